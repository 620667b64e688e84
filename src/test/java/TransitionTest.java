import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TransitionTest extends Phone
{
	static final int SCROLL = 0, SLIDE = 1, STRIPES = 2, WIPE = 3;
	static int theme;

	@BeforeClass
	public static void menu()
	{
		startToMenu();
		// Four rights from page 1 reach page 5, the transition tab.
		for(int i = 0; i < 4; i++) press(RIGHT);
	}

	/**
	 * Key 3 to the next theme; tells the kind from the frames on the way by which of the top-left,
	 * top-right, bottom-left and centre points (bits 0 to 3) show the new theme: scroll brings it in
	 * from the right, slide opens from the centre, wipe starts at the top-left cell and stripes come
	 * down from the top.
	 */
	static int next()
	{
		// theme tracks the theme on screen; key 3 steps forward one, wrapping at 8.
		int target = G[1 + (theme = (theme + 1) % 8)];
		Set<Integer> seen = new HashSet<>();
		onFrame = () -> {
			// Top-left 5,5; top-right 122,5; bottom-left 5,138; centre 64,80.
			int[] at = {5 * 128 + 5, 5 * 128 + 122, 138 * 128 + 5, 80 * 128 + 64};
			int bits = 0;
			for(int i = 0; i < 4; i++)
				if((frame[at[i]] & 0xFFFFFF) == target) bits |= 1 << i;
			seen.add(bits);
		};
		press('3');
		theme(theme);
		onFrame = () -> {};
		// The checks run in this order, so a kind is reported as stripes only when no frame
		// matched an earlier pattern. The final frames have all bits set and match none of them.
		for(int bits : seen)
			if((bits & 3) == 2) return SCROLL;
		for(int bits : seen)
			if((bits & 11) == 8) return SLIDE;
		for(int bits : seen)
			if((bits & 3) == 1) return WIPE;
		for(int bits : seen)
			if((bits & 7) == 3) return STRIPES;
		return -1;
	}

	static int kindIcon(int kind, int column)
	{
		// The kind's entry is 2 × kind + 1 in slotMap, for example 7 for wipe.
		return G[9 + GameCanvas.tileMap[GameCanvas.slotMap[(kind << 1) + 1]][column]];
	}

	@Test
	public void selectCyclesTheKindsEachEndsOnItsThemeAndTheListPicksOne()
	{
		for(int kind = SCROLL; kind <= WIPE; kind++)
		{
			assertEquals(kindIcon(kind,1), tab(5));
			assertEquals(kind, next());
			// Key 1 steps back, so every kind starts from the same theme; select then moves on to
			// the next kind.
			press('1');
			theme(theme = (theme + 7) % 8);
			press(SELECT);
		}
		assertEquals(kindIcon(SCROLL,1), tab(5));
		// Up opens the list of four over the tab; the right soft key closes it.
		press(UP);
		assertEquals(kindIcon(SLIDE,0), pixel(102,137));
		assertEquals(kindIcon(WIPE,0), pixel(102,109));
		press(RIGHT_SOFT);
		// Once the list is closed, its area shows the theme again.
		assertEquals(G[1 + theme], pixel(102,109));
		assertEquals(G[1 + theme], pixel(64,80));
		// Up opens the list on its first entry; up moves one on, down one back, wrapping: to wipe.
		press(UP);
		press(UP);
		press(DOWN);
		press(DOWN);
		press(SELECT);
		assertEquals(kindIcon(WIPE,1), tab(5));
		assertEquals(WIPE, next());
		// Select cycles from wipe back round to scroll.
		press(SELECT);
		assertEquals(kindIcon(SCROLL,1), tab(5));
		assertEquals(SCROLL, next());
	}
}

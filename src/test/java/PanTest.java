import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PanTest extends Phone
{
	static final int ARROW = G[9 + 36];

	@BeforeClass
	public static void menu()
	{
		startToMenu();
		// Three rights from page 1 reach page 4, the pan page.
		for(int i = 0; i < 3; i++) press(RIGHT);
	}

	/** The right arrow blinks 8 frames in 16; over 16 frames it shows unless the view is at the edge. */
	static boolean rightArrow()
	{
		boolean shown = false;
		// Sampling 16 frames covers a whole blink, so false means the view is at the edge, not
		// that the arrow is in its off phase.
		for(int i = 0; i < 16; i++, frames(1)) shown |= pixel(122,74) == ARROW;
		return shown;
	}

	@Test
	public void selectEntersPanModeKeysMoveToTheEdgesAndTheListResets()
	{
		press(SELECT);
		until(() -> pixel(122,74) == ARROW && pixel(5,74) == ARROW);
		press(RIGHT);
		// One press moves one step from the starting 70.
		assertEquals(71, field("panX"));
		hold(RIGHT,12);
		// The right limit at zoom 10000: 1400000 / 10000 - 64 - 1 = 75.
		assertEquals(75, field("panX"));
		assertFalse(rightArrow());
		hold(LEFT,16);
		assertEquals(64, field("panX"));
		hold(UP,14);
		assertEquals(80, field("panY"));
		hold(DOWN,16);
		// The bottom limit at zoom 10000: 1760000 / 10000 - 80 - 1 = 95.
		assertEquals(95, field("panY"));
		press(SELECT);
		frames(6);
		assertFalse(rightArrow());
		assertEquals(95, field("panY"));
		// The list over page 4 is pan, reset position.
		press(UP);
		press(UP);
		press(SELECT);
		frames(6);
		assertEquals(70, field("panX"));
		assertEquals(88, field("panY"));
		// The left edge met at zoom level 8000 (panX 52) is not kept as the limit at 10000.
		for(int key : new int[] {'7', '7', SELECT})
		{
			press(key);
			frames(6);
		}
		hold(LEFT,16);
		assertEquals(52, field("panX"));
		for(int key : new int[] {SELECT, '9', '9', SELECT})
		{
			press(key);
			frames(6);
		}
		// Moving right first makes the left edge be met again at 10000, so 64 shows that limit was
		// worked out afresh.
		hold(RIGHT,4);
		hold(LEFT,16);
		assertEquals(64, field("panX"));
	}
}

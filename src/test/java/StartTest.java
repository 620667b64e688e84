/*
 * Watches every frame from launch and records each change of the centre pixel among the loading,
 * two intro and theme-0 colours, to check the screens come in that order and a key skips to the
 * menu.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends Phone
{
	@Test
	public void loadingScreenIntrosThenMenuAndAKeySkipsTheIntro()
	{
		List<Integer> known = Arrays.asList(G[0], S[0], S[1], G[1]);
		List<Integer> seen = new ArrayList<>();
		boolean[] fullBar = new boolean[1];
		onFrame = () -> {
			int centre = frame[80 * 128 + 64] & 0xFFFFFF;
			// Adds a colour only when it differs from the last one recorded, so each screen counts
			// once.
			if(known.contains(centre) && (seen.isEmpty() || seen.get(seen.size() - 1) != centre))
				seen.add(centre);
			// The bar's end pixel counts only while the loading screen shows.
			fullBar[0] |= centre == G[0] && (frame[120 * 128 + 115] & 0xFFFFFF) == 0xFFFF66;
		};
		start();
		assertTrue("the loading bar reaches its end", fullBar[0]);
		until(() -> pixel(64,80) == S[1]);
		int keyFrame = frameCount;
		press('0');
		until(() -> pixel(64,80) == G[1] && pixel(50,143) == G[9 + 35]);
		assertTrue("a key goes straight to the menu", frameCount - keyFrame < 20);
		assertEquals(Arrays.asList(G[0], S[0], S[1], G[1]), seen);
	}
}

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SlideshowTest extends Phone
{
	@BeforeClass
	public static void menu()
	{
		startToMenu();
	}

	@Test
	public void selectOnPageOneShowsTheNextThemeEvery40FramesUntilLeft()
	{
		// Each theme scrolls in from the right; from one to the next are 40 frames of menu and the
		// scroll's (58 in all here).
		press(SELECT);
		// x 122 shows the new theme first, since it scrolls in from the right.
		until(() -> pixel(122,80) == G[2]);
		int start = frameCount;
		until(() -> pixel(122,80) == G[3]);
		int frames = frameCount - start;
		// 58 frames are expected; the window allows a few frames of slack either way.
		assertTrue(frames + " frames", frames >= 50 && frames <= 62);
		theme(2);
		press(LEFT);
		frames(60);
		assertEquals(G[3], pixel(64,80));
	}
}

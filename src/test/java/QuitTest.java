import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class QuitTest extends Phone
{
	@BeforeClass
	public static void menu()
	{
		startToMenu();
	}

	/**
	 * Waits for the fully grown pop-up, its left edge at x 29, with its two entries in the look of
	 * the given cursor: images 38, 39 or 37, 40.
	 */
	static void entries(int cursor)
	{
		// x 29 shows the pop-up's edge colour only once the pop-up is fully grown.
		until(() -> pixel(29,80) == 0xB7BFFF && pixel(48,78) == G[9 + 38 - cursor]
			&& pixel(78,78) == G[9 + 39 + cursor]);
	}

	@Test
	public void rightSoftKeyOpensThePopupSelectOnTheFirstClosesItAndTwiceMoreQuits() throws Exception
	{
		press(RIGHT_SOFT);
		entries(0);
		press(RIGHT);
		entries(1);
		press(LEFT);
		entries(0);
		press(SELECT);
		// The pop-up shrinks over 5 frames, its shade last of all, and closes on the frame after.
		until(() -> pixel(48,78) == G[1] && pixel(64,80) == G[1]);
		// Two more frames, so that the pop-up has closed before the next key.
		frames(2);
		press(RIGHT_SOFT);
		entries(0);
		// With the pop-up open, the right soft key moves to the second entry, and a further press
		// there quits.
		press(RIGHT_SOFT);
		entries(1);
		assertEquals(DiamondMIDlet.class, MIDletBridge.getCurrentMIDlet().getClass());
		press(RIGHT_SOFT);
		// Quitting finishes on another thread, so this polls for up to 5 s (100 × 50 ms).
		for(int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof DiamondMIDlet; i++)
			Thread.sleep(50);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DiamondMIDlet);
	}
}

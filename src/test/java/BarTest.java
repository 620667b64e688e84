import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BarTest extends Phone
{
	@BeforeClass
	public static void menu()
	{
		startToMenu();
	}

	/** Waits for the end of the bar's slide: in, its top row at y 142; out, gone below y 157. */
	static void bar(boolean shown)
	{
		// The slide counts as in once the bar's top row shows image 35, and as out once y 157
		// shows theme 0 behind it.
		until(() -> shown ? pixel(50,143) == G[9 + 35] : pixel(50,157) == G[1]);
	}

	@Test
	public void hashAndPageSixToggleTheBarAndTheStatusIconFadesAfterFiveSeconds()
	{
		press('#');
		bar(false);
		assertEquals(icon(1,1), pixel(8,152));
		press(RIGHT);
		assertEquals(icon(2,1), pixel(8,152));
		long lastKey = System.currentTimeMillis();
		// The status icon fades to theme 0's colour. Timing starts at the last key, so the fade
		// must come 5 to 7 s after it.
		until(() -> pixel(8,152) == G[1]);
		long faded = System.currentTimeMillis() - lastKey;
		assertTrue(faded + " ms", faded >= 5000 && faded < 7000);
		press('#');
		bar(true);
		// Four rights from page 2 reach page 6, where select toggles the bar as '#' does.
		for(int i = 0; i < 4; i++) press(RIGHT);
		press(SELECT);
		bar(false);
		press(SELECT);
		bar(true);
	}
}

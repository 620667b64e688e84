import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ZoomTest extends Phone
{
	@BeforeClass
	public static void menu()
	{
		startToMenu();
	}

	/** Presses a key and waits out the four zoom passes. */
	static int zoom(int... keys)
	{
		for(int key : keys) press(key);
		frames(6);
		return field("zoomLevel");
	}

	@Test
	public void nineAndSevenZoomToTheirLimitsAndTheListAppliesItsChoice()
	{
		// 10936 is the upper limit; a second 9 leaves the level there.
		assertEquals(10936, zoom('9'));
		assertEquals(10936, zoom('9'));
		// From the limit, 7 goes to 10000, then down in steps of 1000 to 1000, where it stops.
		assertEquals(10000, zoom('7'));
		for(int level = 9000; level >= 1000; level -= 1000)
			assertEquals(level, zoom('7'));
		assertEquals(1000, zoom('7'));
		press(RIGHT);
		press(RIGHT);
		// The list over page 3 is zoom out, zoom in, reset; the chosen entry moves to the front.
		assertEquals(10000, zoom(UP, UP, UP, SELECT));
		// The order is now reset, zoom out, zoom in, so two ups pick zoom in.
		assertEquals(10936, zoom(UP, UP, SELECT));
		// The order is now zoom in, reset, zoom out, so two ups pick reset.
		assertEquals(10000, zoom(UP, UP, SELECT));
	}
}

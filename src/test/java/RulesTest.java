import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs, on the running canvas, with the paint thread held off. */
public class RulesTest extends Phone
{
	@BeforeClass
	public static void menu()
	{
		startToMenu();
	}

	static void set(String name, int value) throws Exception
	{
		declared(name).setInt(canvas,value);
	}

	static int[] slots(int row) throws Exception
	{
		return ((int[][]) declared("slots").get(canvas))[row];
	}

	@Test
	public void assignSlotMovesTheChoiceToTheFrontAndRefillsTheRestInTableOrder() throws Exception
	{
		// Every call and check runs under the canvas's lock, so no frame runs between them.
		synchronized(canvas)
		{
			canvas.assignSlot(0,0,5);
			assertArrayEquals(new int[] {5,1,6,0,7,0,8,0}, slots(0));
			// Slot 2 holds 7: 7 moves to the front flagged 1, and the rest follow in table order
			// as 5, 6, 8.
			canvas.assignSlot(0,2,5);
			assertArrayEquals(new int[] {7,1,5,0,6,0,8,0}, slots(0));
			assertEquals(7, canvas.items[6][0]);
			assertEquals(1, canvas.items[6][1]);
			canvas.assignSlot(0,3,5);
			assertArrayEquals(new int[] {8,1,5,0,6,0,7,0}, slots(0));
			// Page 3 is items row 4 and its list is slots row 2.
			canvas.assignSlot(2,1,3);
			assertArrayEquals(new int[] {11,1,10,0,9,0}, slots(2));
			assertEquals(11, canvas.items[4][0]);
		}
	}

	/** Sets the scale and its limits as updateLimits does, and the position, then clamps. */
	static void clamp(int level, int x, int y, int expectedX, int expectedY) throws Exception
	{
		set("zoomLevel",level);
		set("maxPanX",1400000 / level - 64 - 1);
		set("maxPanY",1760000 / level - 80 - 1);
		set("panX",x);
		set("panY",y);
		canvas.clampPan();
		assertEquals("x at " + level, expectedX, field("panX"));
		assertEquals("y at " + level, expectedY, field("panY"));
	}

	@Test
	public void clampPanSnapsToTheScaledLimitsOrTheCentreAbove10000() throws Exception
	{
		// At 10000 the limits are x 64 to 75 and y 80 to 95. Below 10000 they scale by level /
		// 10000: at 5000 x runs 32 to 107 (215 × 0.5) and y 40 to 135 (271 × 0.5). Above 10000
		// both snap to the centre, 70 and 88. The last lines put back 10000 and its limits for
		// later tests in this class.
		synchronized(canvas)
		{
			clamp(10000,70,88,70,88);
			clamp(10000,63,79,64,80);
			clamp(10000,76,96,75,95);
			clamp(5000,50,60,50,60);
			clamp(5000,20,30,32,40);
			clamp(5000,120,150,107,135);
			clamp(13000,60,70,70,88);
			set("zoomLevel",10000);
			set("maxPanX",75);
			set("maxPanY",95);
		}
	}

	@Test
	public void nextRandomMultipliesBy125ModuloAndReturnsAbsoluteValuesBelowTheModulus()
		throws Exception
	{
		Field seed = declared("randomSeed");
		synchronized(canvas)
		{
			// randomSeed is static, so null is the target.
			seed.setInt(null,1);
			assertEquals(125, GameCanvas.nextRandom());
			// 125 × 125 = 15625.
			assertEquals(15625, GameCanvas.nextRandom());
			seed.setInt(null,-1);
			// Seed -1 gives 125, because the result is taken as an absolute value.
			assertEquals(125, GameCanvas.nextRandom());
			seed.setInt(null,0);
			// Multiplying a zero seed would stay zero forever, so a nonzero seed must take its
			// place.
			assertNotEquals(0, GameCanvas.nextRandom());
			assertNotEquals(0, seed.getInt(null));
			for(int i = 0; i < 1000; i++)
			{
				int r = GameCanvas.nextRandom();
				assertTrue(r + "", r >= 0 && r < 0x2AAAAB);
			}
		}
	}

	/** Runs one frame of one sparkle from the given state on black; returns the 24x24 pixels. */
	static int[] sparkle(int[] f)
	{
		Image image = Image.createImage(24,24);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0,0,24,24);
		// A 1x1 area puts any respawn at 0,0, away from the sparkle at 10,10.
		GameCanvas.drawSparkles(g,f,1,0,0,1,1,1,1);
		int[] pixels = new int[24 * 24];
		image.getRGB(pixels,0,24,0,0,24,24);
		return pixels;
	}

	static boolean white(int[] pixels, int x, int y)
	{
		return (pixels[y * 24 + x] & 0xFFFFFF) == 0xFFFFFF;
	}

	@Test
	public void drawSparklesRespawnsWaitsThenGrowsAndShrinks()
	{
		Image image = Image.createImage(8,8);
		int[] f = new int[12];
		GameCanvas.drawSparkles(image.getGraphics(),f,3,100,50,20,10,5,4);
		// Each sparkle is four ints: delay, life, x, y. An all-zero state respawns with a delay of
		// 5 to 8, life 16, x in 100 to 119 and y in 50 to 59.
		for(int p = 0; p < 12; p += 4)
		{
			assertTrue("delay", f[p] >= 5 && f[p] <= 8);
			assertEquals(16, f[p + 1]);
			assertTrue("x", f[p + 2] >= 100 && f[p + 2] < 120);
			assertTrue("y", f[p + 3] >= 50 && f[p + 3] < 60);
		}
		// Waiting: the delay counts down and nothing is drawn.
		f = new int[] {3,7,10,10};
		int[] pixels = sparkle(f);
		assertArrayEquals(new int[] {2,7,10,10}, f);
		for(int i = 0; i < pixels.length; i++) assertEquals(0, pixels[i] & 0xFFFFFF);
		// Life 6 and 7: the large plus with a filled centre, 7 wide.
		pixels = sparkle(new int[] {0,7,10,10});
		// The plus is centred at 11,11 for a sparkle at 10,10; all three sizes share that centre.
		assertTrue(white(pixels,8,11) && white(pixels,14,11) && white(pixels,10,10));
		assertTrue(!white(pixels,7,11) && !white(pixels,9,9));
		// Life 4 and 5: the large plus, 5 wide, open.
		pixels = sparkle(new int[] {0,5,10,10});
		assertTrue(white(pixels,9,11) && white(pixels,13,11) && !white(pixels,8,11));
		assertTrue(!white(pixels,10,10));
		// Life 2 and 3: the small plus, 3 wide.
		pixels = sparkle(new int[] {0,3,10,10});
		assertTrue(white(pixels,10,11) && white(pixels,11,10) && !white(pixels,9,11));
		// Life 0 and 1: nothing, and the sparkle respawns only once its life has run out.
		f = new int[] {0,1,10,10};
		pixels = sparkle(f);
		// Life steps down one per frame; here it reaches 0 and the delay becomes -1.
		assertArrayEquals(new int[] {-1,0,10,10}, f);
		for(int i = 0; i < pixels.length; i++) assertEquals(0, pixels[i] & 0xFFFFFF);
	}
}

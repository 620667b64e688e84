import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Runs DiamondMIDlet in MicroEmulator's headless runner, as the phone does: one MIDlet per JVM,
 * so one per test class. Keys go in as the phone sends them; each finished frame of the screen is
 * copied, so tests read whole frames and count them.
 */
abstract class Phone
{
	/**
	 * Negative codes are the phone's direction, select and soft keys. Digits and '#' go in as
	 * their characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7;
	/** Colour of each placeholder picture in /g: 0 loading screen, 1 + t theme t, 9 + i images[i]. */
	static final int[] G = colours("/g", 53);
	/** Colour of the two intro pictures in /s. */
	static final int[] S = colours("/s", 2);
	/** x of the tab icon of each page on the menu bar; the icons span y 144 to 157. */
	static final int[] TAB_X = {2, 19, 36, 61, 78, 95, 112};
	/**
	 * The last finished frame as ARGB, 128 ints per row. Its monitor guards it and also signals
	 * each new frame.
	 */
	static final int[] frame = new int[128 * 160];
	static volatile int frameCount;
	/** Called on the paint thread after each frame is copied. */
	static volatile Runnable onFrame = () -> {};
	static GameCanvas canvas;

	static int[] colours(String name, int count)
	{
		// Each entry is a two-byte length and then that many bytes of PNG. Only the top-left pixel
		// is kept, so each picture must be one colour.
		try(DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(name)))
		{
			int[] colours = new int[count];
			for(int i = 0; i < count; i++)
			{
				byte[] png = new byte[in.readShort()];
				in.readFully(png);
				// Alpha is masked off so these values compare directly with pixel().
				colours[i] = ImageIO.read(new ByteArrayInputStream(png)).getRGB(0,0) & 0xFFFFFF;
			}
			return colours;
		} catch(Exception e)
		{
			// A missing or short resource fails the static initialization of every test class.
			throw new IllegalStateException(e);
		}
	}

	/** Starts the MIDlet; returns once startApp has, which is after the loading screen. */
	static void start()
	{
		// The hook needs its own thread: Headless.main returns only after startApp, by which time
		// the loading screen would have been missed.
		Thread hook = new Thread(Phone::listen);
		hook.start();
		// The system class loader makes the cast to GameCanvas and the instanceof checks see the
		// same classes as the tests.
		Headless.main(new String[] {"--usesystemclassloader", "DiamondMIDlet"});
		canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Hooks the screen as soon as Headless has made it, before the loading screen is drawn. */
	private static void listen()
	{
		// Until the device and its display exist, the lookup throws and the loop retries, for up
		// to 10 s. If it never hooks, no frames arrive and frames() fails.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;)
			try
			{
				Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
				context.setAccessible(true);
				((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
					.getDisplayComponent().addDisplayRepaintListener(image -> {
						// Copying and counting under the lock keeps readers from seeing half a
						// frame and wakes every waiter once per frame.
						synchronized(frame)
						{
							((BufferedImage) ((J2SEMutableImage) image).getImage())
								.getRGB(0,0,128,160,frame,0,128);
							frameCount++;
							// onFrame runs on the paint thread. It must not call frames(), which
							// would wait for a frame that only this thread can deliver.
							onFrame.run();
							frame.notifyAll();
						}
					});
				return;
			} catch(Exception e)
			{
				Thread.yield();
			}
	}

	/** Starts the MIDlet, skips the intro with a key and waits for theme 0 behind the menu bar. */
	static void startToMenu()
	{
		start();
		// The key goes in only once the intro is showing.
		until(() -> pixel(64,80) == S[0]);
		press('0');
		// Theme 0 at the centre together with the bar's top row means the menu is up.
		until(() -> pixel(64,80) == G[1] && pixel(50,143) == G[9 + 35]);
	}

	static int pixel(int x, int y)
	{
		synchronized(frame)
		{
			return frame[y * 128 + x] & 0xFFFFFF;
		}
	}

	/** Presses and releases a key, then waits for the frame that handles it and one more. */
	static void press(int keyCode)
	{
		hold(keyCode,0);
	}

	/** Holds a key for some frames (a held direction repeats while panning), then as press. */
	static void hold(int keyCode, int frames)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		frames(frames);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		// Two frames: the one that handles the release, and one more so that its result has been
		// drawn.
		frames(2);
	}

	static void frames(int n)
	{
		synchronized(frame)
		{
			try
			{
				// With n of 0 this returns at once.
				for(int end = frameCount + n; frameCount < end;)
				{
					int before = frameCount;
					frame.wait(2000);
					if(frameCount == before) fail("no frame for 2 s");
				}
			} catch(InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits up to 200 frames (9 s) for the condition. */
	static void until(BooleanSupplier condition)
	{
		for(int i = 0; !condition.getAsBoolean(); i++)
		{
			// The condition is checked before each wait, so one that already holds costs no frame.
			if(i == 200) fail("the screen never got there");
			frames(1);
		}
	}

	/** Waits until theme t fills the screen above the bar, then for the transition's last frames. */
	static void theme(int t)
	{
		until(() -> {
			// Nine points, x 5, 63, 121 by y 5, 71, 137, all above the bar.
			for(int x = 5; x < 128; x += 58)
				for(int y = 5; y < 140; y += 66)
					if(pixel(x,y) != G[1 + t]) return false;
			return true;
		});
		// The points can match before the transition ends; 10 more frames let it finish.
		frames(10);
	}

	/** The colour of the tab icon of a page, as the menu bar shows it. */
	static int tab(int page)
	{
		// The offset of 7 and y 151 land inside the icon.
		return pixel(TAB_X[page] + 7,151);
	}

	/** The colour of a page's icon in a tileMap column: 0 plain, 1 active, 2 pressed. */
	static int icon(int page, int column)
	{
		// items skips a row after page 1: pages 0 and 1 are rows 0 and 1, later pages one row
		// further on (page 3 is row 4).
		return G[9 + GameCanvas.tileMap[canvas.items[page < 2 ? page : page + 1][0]][column]];
	}

	/** A private field, for what the one-colour art cannot show (zoom level, pan). */
	static Field declared(String name)
	{
		try
		{
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch(NoSuchFieldException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static int field(String name)
	{
		try
		{
			return declared(name).getInt(canvas);
		} catch(IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

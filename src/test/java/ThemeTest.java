/*
 * Keys 3 and 1 step the theme forward and back, wrapping between 7 and 0; select on page 2 steps
 * forward, on page 0 back.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ThemeTest extends Phone
{
	@BeforeClass
	public static void menu()
	{
		startToMenu();
	}

	@Test
	public void keysAndTabsStepThroughTheEightThemesAndWrap()
	{
		press('3');
		theme(1);
		press('1');
		theme(0);
		press('1');
		theme(7);
		press(RIGHT);
		press(SELECT);
		theme(0);
		press(LEFT);
		press(LEFT);
		press(SELECT);
		theme(7);
		assertEquals(icon(0,1), tab(0));
	}
}

/*
 * Steps right through all seven tabs, then left twice across the wrap, matching each tab's colour
 * to its page's active or plain icon.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TabTest extends Phone
{
	@BeforeClass
	public static void menu()
	{
		startToMenu();
	}

	@Test
	public void leftAndRightMoveTheActiveTabAndWrap()
	{
		assertEquals(icon(1,1), tab(1));
		for(int page = 1, i = 0; i < 7; i++)
		{
			press(RIGHT);
			// Seven presses from page 1 pass 6 to 0 and end back on 1.
			int next = (page + 1) % 7;
			assertEquals("page " + next + " active", icon(next,1), tab(next));
			assertEquals("page " + page + " plain", icon(page,0), tab(page));
			page = next;
		}
		press(LEFT);
		press(LEFT);
		assertEquals(icon(6,1), tab(6));
		assertEquals(icon(0,0), tab(0));
		assertEquals(icon(1,0), tab(1));
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends Harness
{
    @Test
    public void arrowsDigitsAndSoftKeysOpenTheSevenRows() throws Exception
    {
        startInMenu(0);
        // Each digit opens its row's screen at once, and the right soft key comes back.
        int[] targets = {8, 4, 7, 3, 6, 5, 20};
        for (int row = 0; row < 7; row++)
        {
            press('1' + row);
            assertEquals("row " + (row + 1), targets[row], screenState());
            press(RIGHT_SOFT);
            assertEquals(1, screenState());
        }
        press('8');
        assertEquals(1, screenState());

        // The arrows stop at the first and the last row, and the left soft key opens the
        // selected one.
        press(UP);
        assertEquals(0, intField(menu(), "selectedRow"));
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(6, intField(menu(), "selectedRow"));
        press(UP, UP, UP);
        press(LEFT_SOFT);
        assertEquals(3, screenState());
        press(RIGHT_SOFT);
        assertEquals(0, intField(menu(), "selectedRow"));
        press(RIGHT_SOFT);
        assertEquals(20, screenState());
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends Harness
{
    @Test
    public void nineTopicsLeftAndRightPagesUpAndDown() throws Exception
    {
        startInMenu(0);
        press('5');
        assertEquals(6, screenState());
        assertEquals(9, ((String[]) field(menu(), "messageLabels")).length);
        int pages = ((java.util.Vector[]) field(menu(), "itemLists"))[0].size();
        assertEquals(3, pages);

        // Down stops at the last page, up at the first.
        press(DOWN, DOWN, DOWN);
        assertEquals(2, intField(menu(), "pageIndex"));
        press(UP);
        assertEquals(1, intField(menu(), "pageIndex"));
        press(UP, UP);
        assertEquals(0, intField(menu(), "pageIndex"));

        // Left and right wrap through the topics and start each at its first page.
        press(DOWN, RIGHT);
        assertEquals(1, intField(menu(), "itemIndex"));
        assertEquals(0, intField(menu(), "pageIndex"));
        press(LEFT, LEFT);
        assertEquals(8, intField(menu(), "itemIndex"));
        press(RIGHT);
        assertEquals(0, intField(menu(), "itemIndex"));
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
    }
}

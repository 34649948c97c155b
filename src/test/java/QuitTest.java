/*
 * Row 7 asks in state 20; the right soft key returns to the menu with the MIDlet alive, the left
 * one ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest extends Harness
{
    @Test
    public void quitAsksFirstThenEndsTheMidlet() throws Exception
    {
        startInMenu(0);
        press('7');
        assertEquals(20, screenState());
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
        assertFalse(GameMidlet.instance.destroyed);
        press(RIGHT_SOFT);
        assertEquals(20, screenState());
        press(LEFT_SOFT);
        waitUntil("the MIDlet ends", () -> GameMidlet.instance.destroyed);
    }
}

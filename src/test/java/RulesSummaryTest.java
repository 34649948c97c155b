/*
 * With option 6 on, row 1 and a custom game first show the chosen type's rules summary in state 8.
 * The right soft key goes back to the menu. With option 6 off, both rows start the game at once.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class RulesSummaryTest extends Harness
{
    @Test
    public void theSummaryOfTheChosenTypeComesFirstOnlyWhileOptionSixIsOn() throws Exception
    {
        startInMenu(0);
        press('1');
        assertEquals(8, screenState());
        assertEquals("Classic", firstLine());
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
        // Right twice on the type row chooses type 2, whose summary begins "Colours".
        press('2', RIGHT, RIGHT, LEFT_SOFT);
        assertEquals(8, screenState());
        assertEquals("Colours", firstLine());
        press(RIGHT_SOFT);

        // Option 6 off: both rows start the game at once.
        press('4', '6', RIGHT, LEFT_SOFT);
        assertEquals(1, screenState());
        press('2', RIGHT, RIGHT, LEFT_SOFT);
        assertEquals(2, started().gameType);
        press(RIGHT_SOFT, '5', LEFT_SOFT);
        assertEquals(1, screenState());
        press('1');
        assertEquals(0, started().gameType);
    }

    private static GameState started()
    {
        return ((GameScreen) GameMidlet.instance.currentScreen).game;
    }

    private static String firstLine() throws Exception
    {
        // The first string of the first entry in the menu's first item list.
        return (String) ((Vector) ((Vector[]) field(menu(), "itemLists"))[0].elementAt(0)).elementAt(0);
    }
}

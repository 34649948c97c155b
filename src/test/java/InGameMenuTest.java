import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest extends Harness
{
    @Test
    public void theRightSoftKeySavesAndOpensTheMenuWithItsSixRows() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
        Yahtzee2.optionFlags[2] = false;
        queueFaces(1, 2, 3, 4, 6);
        // quick game, past the rules summary
        press('1', LEFT_SOFT);
        awaitPlay();
        press('3');
        press(RIGHT_SOFT);
        awaitMenu(2);
        assertEquals(6, ((String[]) field(menu(), "rowLabels")).length);
        // record 100 holds the game as it was: play state, first roll, die 3 held
        GameState saved = new GameState(false, 1, 0, 0, 0, true);
        saved.loadState();
        assertEquals(3, saved.phase);
        assertEquals(1, saved.getRollNumber());
        assertArrayEquals(new int[] {1, 2, 3, 4, 6}, faces(saved));
        assertArrayEquals(new boolean[] {false, false, true, false, false}, saved.dice.kept);

        // Continue resumes the saved game
        press('1');
        awaitPlay();
        assertEquals(1, game().game.getRollNumber());
        assertArrayEquals(new int[] {1, 2, 3, 4, 6}, faces(game().game));
        assertEquals(1, game().dieKeep[2]);
        press(RIGHT_SOFT);
        awaitMenu(2);
        // help, options, new game (16), quit (20): each goes back to the menu with the right soft key
        int[][] rows = {{'2', 6}, {'3', 3}, {'4', 16}, {'6', 20}};
        for (int[] row : rows)
        {
            press(row[0]);
            awaitMenu(row[1]);
            press(RIGHT_SOFT);
            awaitMenu(2);
        }
        // main menu (17), confirmed: the main menu, the game kept in record 100
        press('5');
        awaitMenu(17);
        press(LEFT_SOFT);
        awaitMenu(1);
        assertTrue(Yahtzee2.quickGameSaved);
        assertTrue(GameMidlet.accessRecord((byte) 1, "100", null) != null);
    }

    private static void awaitMenu(int state) throws Exception
    {
        waitUntil("menu state " + state, () -> current() instanceof GameMenuScreen && intField(menu(), "state") == state && idle());
    }
}

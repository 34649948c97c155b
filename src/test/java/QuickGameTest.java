/*
 * Starts a one-player type 0 game from row 1, stored as 100, and saves it through the in-game
 * menu. It then returns to row 1, where a question in state 11 appears. Yes restores the dice and
 * the held die, and no starts a fresh first roll.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest extends Harness
{
    @Test
    public void rowOneStartsAOnePlayerClassicGameAndOffersToResumeTheSavedOne() throws Exception
    {
        startInMenu(0);
        press('1', LEFT_SOFT);
        GameState game = rolled();
        assertEquals(1, game.playerCount);
        assertEquals(0, game.computerCount);
        assertEquals(0, game.gameType);
        assertEquals(100, game.storeId);
        assertNull(GameMidlet.accessRecord((byte) 1, "100", null));

        // Hold die 2, then save through the in-game menu and go back to the main menu.
        press('2');
        int[] faces = faces(game);
        // Opening the in-game menu writes the saved game record.
        press(RIGHT_SOFT);
        assertEquals(2, screenState());
        assertNotNull(GameMidlet.accessRecord((byte) 1, "100", null));
        press('5', LEFT_SOFT);
        assertEquals(1, screenState());

        // Row 1 asks first; yes resumes the saved game.
        press('1');
        assertEquals(11, screenState());
        // The first left soft key answers yes; the second leaves the rules summary that row 1
        // shows next.
        press(LEFT_SOFT, LEFT_SOFT);
        game = rolled();
        assertTrue(game.resumeSaved);
        assertArrayEquals(faces, faces(game));
        assertTrue(game.dice.kept[1]);

        // Saved again; no starts a new game.
        press(RIGHT_SOFT, '5', LEFT_SOFT, '1');
        assertEquals(11, screenState());
        // The right soft key answers no.
        press(RIGHT_SOFT, LEFT_SOFT);
        game = rolled();
        assertFalse(game.resumeSaved);
        assertEquals(1, game.rollNumber);
        assertFalse(game.dice.kept[1]);
    }
}

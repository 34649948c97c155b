import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComputerPlayersTest extends Harness
{
    @Test
    public void theLastSeatsPlayByThemselvesAndTheLeftSoftKeySkipsTheirRoll() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
        queueFaces(1, 2, 3, 4, 6);
        customGame(0, 3, 2, 2);
        GameScreen s = game();
        GameState g = s.game;
        // three seats, the last two computers, Hard
        assertEquals(3, g.playerCount);
        assertEquals(2, g.computerCount);
        assertEquals(2, g.difficulty);
        awaitPlay();
        assertFalse(g.isComputerTurn());
        // the human scores the hinted Small straight; seat 2's first roll is five 6s
        queueFaces(6, 6, 6, 6, 6);
        press(DOWN, LEFT_SOFT);

        // seat 2 rolls by itself; the left soft key (Skip) ends the roll animation
        awaitSeat(s, 1);
        assertEquals(30, g.players[0].getScoreSheet().categoryScore(10));
        assertTrue(s.rolling && g.isComputerTurn());
        assertEquals("Skip", s.softKeyLabels[0]);
        press(LEFT_SOFT);
        synchronized (GameMidlet.lock)
        {
            assertFalse(s.rolling);
        }
        // the skipped roll is the one judged: five 6s go to Five of a kind
        assertEquals(17, awaitPick(s));
        queueFaces(6, 6, 6, 6, 6);
        press(LEFT_SOFT);

        // seat 3 plays its roll through, to the same choice
        awaitSeat(s, 2);
        assertScoredOnly(g.players[1].getScoreSheet(), 17, 50);
        assertEquals(17, awaitPick(s));
        press(LEFT_SOFT);
        // then the human's turn again
        awaitSeat(s, 0);
        assertScoredOnly(g.players[2].getScoreSheet(), 17, 50);
        assertFalse(g.isComputerTurn());
    }

    /** Waits until the seat's turn has begun and the game takes keys. */
    private static void awaitSeat(GameScreen s, int seat) throws Exception
    {
        waitUntil("seat " + (seat + 1) + "'s turn", () -> {
            synchronized (GameMidlet.lock)
            {
                return s.game.getCurrentPlayer().index() == seat && idle();
            }
        });
    }

    /** Waits for the seat's choice (state 3, the OK key) and returns its category. */
    private static int awaitPick(GameScreen s) throws Exception
    {
        waitUntil("the computer's choice", () -> {
            synchronized (GameMidlet.lock)
            {
                return s.state == 3 && !s.rolling && s.game.getPickedCategory() != 0 && idle();
            }
        });
        assertEquals("OK", s.softKeyLabels[0]);
        return s.game.getPickedCategory();
    }

    private static void assertScoredOnly(ScoreSheet sheet, int cat, int score)
    {
        for (int c = 1; c <= 17; c++)
        {
            assertEquals("category " + c, c == cat ? score : -1, sheet.categoryScore(c));
        }
    }
}

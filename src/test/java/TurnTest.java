import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TurnTest extends Harness
{
    @Test
    public void threeRollsWithHoldsThenACategoryThenTheNextPlayer() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
        queueFaces(6, 2, 6, 5, 6);
        customGame(0, 2, 0, 0);
        GameScreen s = game();
        GameState g = s.game;
        // option 3 (roll animation) is on: the first roll runs the animation before play
        assertTrue(s.rolling);
        assertEquals(2, s.state);
        awaitPlay();
        assertEquals(1, g.getRollNumber());
        assertArrayEquals(new int[] {6, 2, 6, 5, 6}, faces(g));
        // option 5 (hints): the best rows blink, Three of a kind and Chance (25)
        assertEquals("[7, 12]", hinted(s));
        int shown = s.rowState[6];
        waitUntil("the hint to blink", () -> s.rowState[6] != shown && s.rowState[11] == s.rowState[6]);
        // the other rolls without the animation, as with option 3 off (the screen copies it when built)
        s.rollAnimation = false;
        synchronized (GameMidlet.lock)
        {
            for (int cat = 1; cat <= 5; cat++)
            {
                g.players[0].getScoreSheet().setScore(cat, 3 * cat);
            }
        }

        // hold with keys 1..5, then with the cursor (left wraps from die 1 to die 5) and the left soft key
        type("1322");
        press(LEFT, LEFT, LEFT_SOFT);
        awaitPlay();
        assertArrayEquals(new boolean[] {true, false, true, false, true}, g.dice.kept);
        assertArrayEquals(new int[] {1, 0, 1, 0, 1}, s.dieKeep);
        queueFaces(6, 1);
        press('0');
        awaitPlay();
        assertEquals(2, g.getRollNumber());
        assertArrayEquals(new int[] {6, 6, 6, 1, 6}, faces(g));
        press('2');
        queueFaces(2);
        press('0');
        awaitPlay();
        assertEquals(3, g.getRollNumber());
        assertArrayEquals(new int[] {6, 6, 6, 2, 6}, faces(g));
        // no roll left: the categories have the focus, holding and rolling do nothing
        type("40");
        awaitPlay();
        assertEquals(3, g.getRollNumber());
        assertTrue(s.categoryFocus && !g.dice.kept[3]);
        assertEquals(11, s.selectedRow);

        // up from Chance to Sixes, left to Fives (scored: no Score key), right back to Sixes
        press(UP, LEFT);
        awaitPlay();
        assertEquals(4, s.selectedRow);
        assertEquals("", s.softKeyLabels[0]);
        press(RIGHT);
        awaitPlay();
        assertEquals("Score", s.softKeyLabels[0]);
        synchronized (GameMidlet.lock)
        {
            g.players[1].getScoreSheet().setScore(17, 50);
            g.players[0].getScoreSheet().setScore(17, 50);
        }
        queueFaces(4, 4, 4, 4, 4, 5, 5, 5, 5, 5);
        press(LEFT_SOFT);
        awaitPlay();
        ScoreSheet first = g.players[0].getScoreSheet();
        assertEquals(24, first.categoryScore(6));
        // 45 + 24 in the upper section reaches 63: the bonus of 35 (and 50 set in Five of a kind)
        assertEquals(35, first.upperBonus());
        assertEquals(45 + 24 + 35 + 50, first.totalScore());

        // player 2's turn: five 4s with 50 in Five of a kind must go to Fours, with 100 more
        assertEquals(1, g.getCurrentPlayer().index());
        assertEquals(1, g.getRollNumber());
        assertTrue(s.bonusMode && !s.navEnabled);
        assertEquals("[4]", hinted(s));
        press(DOWN);
        awaitPlay();
        assertEquals(3, s.selectedRow);
        press(LEFT_SOFT);
        awaitPlay();
        assertEquals(20 + 100, g.players[1].getScoreSheet().categoryScore(4));

        // player 1 again: five 5s with Fives filled are a joker, Full house 25 (+100)
        assertEquals(0, g.getCurrentPlayer().index());
        assertTrue(s.bonusMode && s.navEnabled);
        press(DOWN);
        awaitPlay();
        assertEquals(10, s.selectedRow);
        press(LEFT, LEFT);
        awaitPlay();
        assertEquals(8, s.selectedRow);
        press(LEFT_SOFT);
        awaitPlay();
        assertEquals(25 + 100, first.categoryScore(9));
        assertEquals(1, g.getCurrentPlayer().index());
    }

    /** The categories whose rows blink as hints. */
    private static String hinted(GameScreen s)
    {
        List<Integer> rows = new ArrayList<Integer>();
        for (int row = 0; row < 17; row++)
        {
            if (s.rowLocked[row] == 1)
            {
                rows.add(row + 1);
            }
        }
        return rows.toString();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoreSheetTest extends Harness
{
    @Test
    public void starBrowsesThePlayersMovesThroughTheCategoriesScoresAndGoesBack() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
        Yahtzee2.optionFlags[2] = false;
        queueFaces(3, 3, 3, 5, 5);
        // Classic: two players and a computer at Hard
        customGame(0, 3, 1, 2);
        awaitPlay();
        GameScreen s = game();
        GameState g = s.game;
        press('*');
        awaitSheet();
        assertTrue(s.playerFocus);
        assertEquals(0, s.shownPlayer);
        // the player box: right to player 2, left back, left round to player 3
        press(RIGHT);
        awaitSheet();
        assertEquals(1, s.shownPlayer);
        press(LEFT);
        awaitSheet();
        assertEquals(0, s.shownPlayer);
        press(LEFT);
        awaitSheet();
        assertEquals(2, s.shownPlayer);
        // another player's sheet takes no category cursor
        press(DOWN);
        awaitSheet();
        assertTrue(s.playerFocus);
        press(RIGHT, DOWN);
        awaitSheet();
        // down on the own sheet: the cursor on the hinted Full house (column 2, row 3)
        assertTrue(s.cellFocus && !s.playerFocus);
        assertEquals(1, s.sheetColumn);
        assertEquals(2, s.sheetRow);
        // a Classic sheet has two columns: right stays in the lower one
        press(RIGHT);
        awaitSheet();
        assertEquals(1, s.sheetColumn);
        // left to the upper column, down to Fives, and score it from the sheet
        press(LEFT, DOWN, DOWN);
        awaitSheet();
        assertEquals(0, s.sheetColumn);
        assertEquals(4, s.sheetRow);
        assertEquals("Score", s.softKeyLabels[0]);
        press(LEFT_SOFT);
        awaitPlay();
        assertEquals(10, g.players[0].getScoreSheet().categoryScore(5));
        assertEquals(1, g.getCurrentPlayer().index());

        // player 2: the sheet, then back to play with the right soft key, nothing scored
        press('*');
        awaitSheet();
        assertEquals(1, s.shownPlayer);
        press(RIGHT_SOFT);
        awaitPlay();
        assertEquals(1, g.getRollNumber());
        assertFalse(g.players[1].getScoreSheet().isFull(0));
        for (int cat = 1; cat <= 17; cat++)
        {
            assertFalse(g.players[1].getScoreSheet().isScored(cat));
        }
    }

    @Test
    public void anUpperJokerBelow63GetsNoBonus()
    {
        // Fives 15 and Sixes 30 scored as a joker (stored 130): 45 of the upper rows' own points
        ScoreSheet sheet = new ScoreSheet();
        sheet.setScore(5, 15);
        sheet.setScore(6, 130);
        assertEquals(0, sheet.upperBonus());
        assertEquals(145, sheet.totalScore());
    }

    private static void awaitSheet() throws Exception
    {
        waitUntil("the score sheet (game state 6)", () -> {
            synchronized (GameMidlet.lock)
            {
                return game().state == 6 && idle();
            }
        });
    }
}

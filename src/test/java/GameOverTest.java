/*
 * Plays the last turn of a two-player game whose sheets are filled but for Chance, then goes
 * through the ranking, the final sheets, a host pause and resume, and name entry. Each step waits
 * with waitUntil for the expected state and idle() before pressing keys, and sheets are written
 * under GameMidlet.lock. The high-score record is read at the end to see where both new scores
 * landed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameOverTest extends Harness
{
    @Test
    public void theLastCategoryEndsTheGameWithTheRankingTheFinalSheetAndNameEntry() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
        Yahtzee2.optionFlags[2] = false;
        queueFaces(6, 6, 6, 6, 5);
        customGame(0, 2, 0, 0);
        awaitPlay();
        GameScreen s = game();
        GameState g = s.game;
        // both sheets full but for Chance: 283 for player 1, 287 for player 2
        synchronized (GameMidlet.lock)
        {
            // Rows 1..6 add to 63, which earns the 35 bonus; with 20, 20, 25, 30, 40 and 50 that
            // makes 283, while Chance and rows 13..16 stay open at -1.
            int[] scores = {0, 3, 6, 9, 12, 15, 18, 20, 20, 25, 30, 40, -1, -1, -1, -1, -1, 50};
            for (int p = 0; p < 2; p++)
            {
                for (int cat = 1; cat <= 17; cat++)
                {
                    // Row 8 gets 24 for player 2, four more than player 1, so the game cannot end
                    // in a tie.
                    g.players[p].getScoreSheet().setScore(cat, cat == 8 ? 20 + 4 * p : scores[cat]);
                }
            }
        }
        // a second roll brings the hints up to date; both score Chance
        queueFaces(6, 6, 6, 6, 5, 6, 6, 6, 5, 5);
        press('0');
        awaitPlay();
        press(DOWN, LEFT_SOFT);
        awaitPlay();
        // Player 1's second roll, 6 6 6 6 5, adds 29 in Chance; player 2 then rolls 6 6 6 5 5 for
        // 28, so 287 + 28 = 315 wins.
        assertEquals(283 + 29, g.players[0].getScoreSheet().totalScore());
        press(DOWN, LEFT_SOFT);

        // results (state 5): the ranking
        waitUntil("the results", () -> {
            synchronized (GameMidlet.lock)
            {
                return s.state == 5 && s.pageData != null && idle();
            }
        });
        // text() ends every line with '|', so the empty line after the heading shows as '||'.
        assertEquals("Player 2 wins!||Score :|Player 2 : 315|Player 1 : 312|", text((Vector) s.pageData.elementAt(0)));
        // the final sheet opens on the winner; right to the other player
        press(LEFT_SOFT);
        awaitFinalSheet(s);
        assertTrue(s.resultsShown);
        assertEquals("Final", s.statusMsg);
        // shownPlayer counts from 0, so 1 is player 2, the winner.
        assertEquals(1, s.shownPlayer);
        press(RIGHT);
        awaitFinalSheet(s);
        assertEquals(0, s.shownPlayer);
        // paused and resumed by the host there, Continue opens the final sheet again
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.instance);
        host.pauseApp();
        waitUntil("the pause", () -> GameMidlet.instance.suspended);
        host.startApp();
        waitUntil("the in-game menu", () -> current() instanceof GameMenuScreen && intField(menu(), "state") == 2 && idle());
        press('1');
        waitUntil("the final sheet again", () -> current() instanceof GameScreen && game().state == 6 && idle());
        assertEquals("Final", game().statusMsg);

        // name entry (state 9) for each score that enters the Classic table, the winner first
        press(LEFT_SOFT);
        waitUntil("name entry", () -> current() instanceof GameMenuScreen && intField(menu(), "state") == 9 && idle());
        assertTrue(text((Vector) ((Vector[]) field(menu(), "itemLists"))[0].elementAt(0)).startsWith("Player 2"));
        // an empty name cannot be confirmed
        press(LEFT_SOFT);
        assertEquals(0, intField(menu(), "insertIndex"));
        // multi-tap: 2 gives A, 3 then 3 gives D then E
        type("233");
        press(LEFT_SOFT);
        // insertIndex moves to 1 for the second score that enters the table, player 1's 312.
        waitUntil("the second name", () -> intField(menu(), "insertIndex") == 1 && intField(menu(), "state") == 9 && idle());
        type("4");
        press(LEFT_SOFT);
        waitUntil("the main menu", () -> intField(menu(), "state") == 1 && idle());

        // The "H" record of store 1 is read as five pairs of short score and UTF name, highest
        // first; the two new scores come above the other three entries.
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(GameMidlet.accessRecord((byte) 1, "H", null)));
        StringBuilder classic = new StringBuilder();
        for (int i = 0; i < 5; i++)
        {
            classic.append(table.readShort()).append(' ').append(table.readUTF()).append(',');
        }
        assertEquals("315 AE,312 G,270 ALDO,240 BREE,200 CYRUS,", classic.toString());
    }

    private static void awaitFinalSheet(GameScreen s) throws Exception
    {
        waitUntil("the final sheet", () -> {
            synchronized (GameMidlet.lock)
            {
                return s.state == 6 && idle();
            }
        });
    }

    /**
     * Appends '|' after every element, so an empty element shows as an empty field between bars.
     */
    private static String text(Vector lines)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.size(); i++)
        {
            text.append(lines.elementAt(i)).append('|');
        }
        return text.toString();
    }
}

/*
 * Works on the game classes directly: dice scoring for every category, sheet totals and fullness,
 * the five-of-a-kind joker rules on the game screen, a save and load round trip, the computer's
 * choices and the results ranking. Dice are built by feeding bytes to DiceSet.load, single-seat
 * games come from seat(), and sheets are filled through setScore so each check starts from known
 * numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the game classes directly (the host started for the record stores and canvases). */
public class GameRulesTest extends Harness
{
    @BeforeClass
    public static void host() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
    }

    @Test
    public void diceScoreEveryCategoryOfBothGameTypes() throws Exception
    {
        // Each string lists rows 1..17: rows 1..6 add the dice of that face, 7 and 8 add all five
        // when three or four match, 9 is 25 for three of one face with two of another, 10 and 11
        // are 30 and 40 for runs of four and five, 12 adds all dice and 17 is 50 for five alike.
        assertEquals("5,0,0,0,0,0,5,5,0,0,0,5,0,0,0,0,50", scores(dice(0, 1, 1, 1, 1, 1)));
        assertEquals("0,4,3,4,5,0,0,0,0,30,0,16,0,0,0,0,0", scores(dice(0, 2, 3, 4, 5, 2)));
        // 6,5,4,3,2 holds runs of four and of five, so it scores both 30 and 40; 1,2,3,5,6 below
        // has no run of four and scores neither.
        assertEquals("0,2,3,4,5,6,0,0,0,30,40,20,0,0,0,0,0", scores(dice(0, 6, 5, 4, 3, 2)));
        assertEquals("1,2,3,0,5,6,0,0,0,0,0,17,0,0,0,0,0", scores(dice(0, 1, 2, 3, 5, 6)));
        assertEquals("0,0,3,4,5,12,0,0,0,30,0,24,0,0,0,0,0", scores(dice(0, 3, 4, 5, 6, 6)));
        assertEquals("0,6,0,0,10,0,16,0,25,0,0,16,0,0,0,0,0", scores(dice(0, 5, 5, 2, 2, 2)));
        assertEquals("1,0,0,0,0,24,25,25,0,0,0,25,0,0,0,0,0", scores(dice(0, 6, 6, 6, 6, 1)));
        assertEquals("1,0,9,0,0,6,16,0,0,0,0,16,0,0,0,0,0", scores(dice(0, 3, 3, 3, 1, 6)));
        // the colour categories only in type 2: of a colour, colour house, flush
        assertEquals("0,0,0,0", scores(dice(0, 1, 2, 3, 4, 5, 2, 2, 2, 2, 2), 13));
        // The faces 1..5 sum to 15; five dice of colour 2 give 15 in rows 13 and 14 and 40 in 16,
        // while the same colours under type 0 above give nothing in 13..16.
        assertEquals("15,15,0,40", scores(dice(2, 1, 2, 3, 4, 5, 2, 2, 2, 2, 2), 13));
        assertEquals("15,15,0,0", scores(dice(2, 1, 2, 3, 4, 5, 1, 1, 0, 1, 1), 13));
        // Three of colour 0 with two of colour 1 give 15 in row 13 and 25 in row 15; the 2-2-1
        // split below scores no colour row.
        assertEquals("15,0,25,0", scores(dice(2, 1, 2, 3, 4, 5, 0, 1, 0, 1, 0), 13));
        assertEquals("0,0,0,0", scores(dice(2, 1, 2, 3, 4, 5, 0, 0, 1, 1, 2), 13));
        // five of a kind: its face, and the joker scores of the fixed categories
        DiceSet fours = dice(0, 4, 4, 4, 4, 4);
        assertEquals(4, fours.getFiveOfAKindFace());
        StringBuilder joker = new StringBuilder();
        for (int cat = 1; cat <= 17; cat++)
        {
            joker.append(fours.jokerScore(cat)).append(cat < 17 ? "," : "");
        }
        // Five 4s pay every fixed row in full: 25, 30 and 40 in rows 9..11 with no run present, 20
        // in each row that sums the dice, 0 elsewhere.
        assertEquals("0,0,0,20,0,0,20,20,25,30,40,20,0,0,0,0,50", joker.toString());
        DiceSet four = dice(0, 4, 4, 1, 4, 4);
        assertEquals(0, four.getFiveOfAKindFace());
        // Four 4s and a 1 are not five alike, so the face is 0 and rows 9..11 get no joker value.
        assertEquals(0, four.jokerScore(9) + four.jokerScore(10) + four.jokerScore(11));
        assertEquals(6, dice(0, 6, 6, 6, 6, 6).getFiveOfAKindFace());
    }

    @Test
    public void sheetTotalsTheUpperBonusAndWhenItIsFullByGameType()
    {
        ScoreSheet sheet = new ScoreSheet();
        assertFalse(sheet.isScored(1));
        assertEquals(0, sheet.totalScore());
        int[] upper = {0, 2, 6, 9, 12, 15, 18};
        for (int cat = 1; cat <= 6; cat++)
        {
            sheet.setScore(cat, upper[cat]);
        }
        // 2+6+9+12+15+18 = 62, one short of 63, so no bonus; row 1 at 3 then makes exactly 63 and
        // earns 35.
        assertEquals(0, sheet.upperBonus());
        sheet.setScore(1, 3);
        assertEquals(35, sheet.upperBonus());
        sheet.setScore(7, 0);
        sheet.setScore(12, 22);
        sheet.setScore(17, 150);
        // Row 17's 150 counts whole in the total, since only upperBonus drops hundreds and only
        // for rows 1..6; the 0 in row 7 adds nothing but marks it scored.
        assertEquals(63 + 35 + 22 + 150, sheet.totalScore());
        for (int cat = 8; cat <= 11; cat++)
        {
            assertFalse(sheet.isFull(0));
            sheet.setScore(cat, 0);
        }
        // full for Classic and Versus once 1..12 and 17 are scored; Colours needs 13..16 too
        assertTrue(sheet.isFull(0) && sheet.isFull(1));
        assertFalse(sheet.isFull(2));
        for (int cat = 13; cat <= 16; cat++)
        {
            sheet.setScore(cat, 0);
        }
        assertTrue(sheet.isFull(2));
    }

    @Test
    public void fiveOfAKindWithFiveOfAKindScoredForcesItsUpperRowOrIsAJoker() throws Exception
    {
        GameState g = new GameState(false, 1, 0, 0, 0, false);
        GameScreen s = new GameScreen(g);
        g.players = new Player2[] {new Player2(0, 0)};
        g.currentPlayer = g.players[0];
        g.dice = dice(0, 4, 4, 4, 4, 4);
        g.rollNumber = 1;
        ScoreSheet sheet = g.getScoreSheet();
        // With row 17 open the five 4s score normally: no bonus, no joker, free movement, 50 in
        // row 17 and 0 in row 9.
        assertModes(s, "false false true");
        assertEquals(50, s.potentialScore(17));
        assertEquals(0, s.potentialScore(9));
        // 50 in Five of a kind: Fours only, with the 100 bonus
        sheet.setScore(17, 50);
        assertModes(s, "true true false");
        // 120 is the Fours row's 20 plus the 100 bonus; with Fours open, navEnabled is false and
        // that row is the only choice.
        assertEquals(120, s.potentialScore(4));
        // Fours filled: a joker anywhere, with the 100 bonus
        sheet.setScore(4, 12);
        assertModes(s, "true true true");
        // Each joker value gets 100 added: 25, 30 and 40 in rows 9..11, the sum 20 in rows 7 and
        // 12, and 0 in row 1, which has no 1s.
        assertEquals("125,130,140,120,120,100", potential(s, 9, 10, 11, 7, 12, 1));
        // 0 in Five of a kind: the same rule without the bonus
        sheet.setScore(17, 0);
        assertModes(s, "false true true");
        // With 0 in row 17, bonusMode is off and the same joker values come without the 100.
        assertEquals("25,30,40,20,0", potential(s, 9, 10, 11, 12, 1));
        sheet.setScore(4, -1);
        assertModes(s, "false true false");
        assertEquals(20, s.potentialScore(4));
        // after the third roll the forced row takes the focus from the dice
        g.rollNumber = 3;
        s.choosingDie = true;
        // After the third roll with Fours forced, refreshRows clears choosingDie and moves
        // focusRow to 4.
        s.refreshRows();
        assertFalse(s.choosingDie);
        assertEquals(4, s.focusRow);
        g.dice = dice(0, 4, 4, 4, 4, 1);
        assertModes(s, "false false true");
    }

    @Test
    public void savedGameLoadsBackWithItsDiceHoldsTurnAndSheets() throws Exception
    {
        GameState g = new GameState(true, 3, 1, 2, 2, true);
        g.players = new Player2[] {new Player2(2, 0), new Player2(2, 1), new Player2(2, 2)};
        g.currentPlayer = g.players[2];
        g.dice = dice(2, 6, 1, 5, 2, 6, 1, 0, 2, 2, 1);
        g.dice.hold(1);
        g.dice.hold(4);
        g.rollNumber = 2;
        g.phase = 3;
        g.players[0].getScoreSheet().setScore(4, 120);
        g.players[1].getScoreSheet().setScore(12, 0);
        g.players[2].getScoreSheet().setScore(16, 40);
        // The saved bytes go straight into record "101" of store 0, where loadState on a new
        // GameState reads them back.
        GameMidlet.accessRecord((byte) 0, "101", g.saveState().toByteArray());

        // back starts with one player and zero settings, so every value that matches afterwards
        // has come from the record.
        GameState back = new GameState(true, 1, 0, 0, 0, true);
        back.loadState();
        assertEquals("3 1 2 2 2 3", back.playerCount + " " + back.computerCount + " " + back.difficulty + " " + back.gameType + " " + back.rollNumber + " " + back.phase);
        // The current player comes back as the very element of players, not a separate object.
        assertSame(back.players[2], back.currentPlayer);
        for (int i = 0; i < 5; i++)
        {
            assertEquals(g.dice.getFace(i), back.dice.getFace(i));
            assertEquals(g.dice.look(i), back.dice.look(i));
        }
        assertArrayEquals(new boolean[] {false, true, false, false, true}, back.dice.kept);
        assertEquals(scores(g.dice), scores(back.dice));
        for (int p = 0; p < 3; p++)
        {
            for (int cat = 1; cat <= 17; cat++)
            {
                assertEquals(g.players[p].getScoreSheet().categoryScore(cat), back.players[p].getScoreSheet().categoryScore(cat));
            }
        }
    }

    @Test
    public void computerSeatsPickOnlyOpenLegalCategoriesAtEachDifficulty() throws Exception
    {
        // GameMidlet's private static random is replaced by a generator seeded with 5, so each run
        // sees the same sequence from it.
        Field random = GameMidlet.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(5));
        for (int difficulty = 0; difficulty <= 2; difficulty++)
        {
            // whole games of both types: a category every turn, after the third roll at the latest
            for (int type = 0; type <= 2; type += 2)
            {
                GameState g = seat(type, difficulty);
                for (int turn = 0; turn < (type == 2 ? 17 : 13); turn++)
                {
                    g.dice.reset();
                    g.rollNumber = 0;
                    int cat = 0;
                    // pickCategory returns 0 to ask for another roll; any other value ends the
                    // turn.
                    while (cat == 0)
                    {
                        assertTrue("difficulty " + difficulty + " rolls a fourth time", g.getRollNumber() < 3);
                        g.rollDice();
                        cat = g.history.pickCategory();
                        assertFalse("all five held for another roll", cat == 0 && !hasFalse(g.dice.kept));
                    }
                    assertLegal(g, cat);
                    g.getScoreSheet().setScore(cat, g.dice.getScore(cat));
                }
                assertTrue(g.getScoreSheet().isFull(type));
            }
            // the joker rule: five 4s with Five of a kind scored must go to Fours while it is open
            for (int fiveOfAKind = 0; fiveOfAKind <= 50; fiveOfAKind += 50)
            {
                GameState g = seat(0, difficulty);
                g.getScoreSheet().setScore(17, fiveOfAKind);
                g.dice = dice(0, 4, 4, 4, 4, 4);
                g.rollNumber = 1;
                assertEquals(4, g.history.pickCategory());
                g.getScoreSheet().setScore(4, 8);
                g.rollNumber = 3;
                // With Fours filled by the 8 the joker rule forces no row, and any legal open row
                // will do.
                assertLegal(g, g.history.pickCategory());
            }
            // a zero after the third roll goes to an open category of Classic
            GameState g = seat(0, difficulty);
            for (int cat : new int[] {1, 2, 3, 8, 11, 12, 17})
            {
                g.getScoreSheet().setScore(cat, 0);
            }
            // Every open row, 4..7, 9 and 10, scores 0 for 1,1,2,3,3, so the third-roll pick must
            // still be an open Classic row.
            g.dice = dice(0, 1, 1, 2, 3, 3);
            g.rollNumber = 3;
            assertLegal(g, g.history.pickCategory());
        }
    }

    @Test
    public void resultsRateOnePlayerAndRankSeveralWithTies() throws Exception
    {
        // Rating thresholds per type, highest first; index 1 is empty as only types 0 and 2 are
        // checked. A lone total one above threshold i gets message Ri, exactly the threshold gets
        // R(i+1): in type 0, 311 gives R0 and 310 gives R1.
        int[][] above = {{310, 280, 240, 190}, {}, {360, 330, 290, 240}};
        for (int type = 0; type <= 2; type += 2)
        {
            for (int i = 0; i < 4; i++)
            {
                assertTrue(results(type, 0, above[type][i] + 1).text.endsWith("R" + i));
                assertTrue(results(type, 0, above[type][i]).text.endsWith("R" + (i + 1)));
            }
        }
        Results tie = results(0, 0, 200, 250, 250);
        // Players 2 and 3 both have 250 and are listed in that order, before player 1.
        assertEquals("TIE\n\nRANK :\nP 2 : 250\nP 3 : 250\nP 1 : 200\n", tie.text);
        assertArrayEquals(new int[] {2, 3, 1}, tie.screen.sortedIndex);
        assertArrayEquals(new int[] {250, 250, 200}, tie.screen.sortedScores);
        // two computers in seats 3 and 4: ranked, but only the humans go on to the high scores
        Results win = results(0, 2, 120, 300, 200, 310);
        assertEquals("P 4 wins!\n\nRANK :\nP 4 : 310\nP 2 : 300\nP 3 : 200\nP 1 : 120\n", win.text);
        // The sorted arrays keep only the humans, seats 1 and 2, in score order, while the text
        // ranks all four.
        assertArrayEquals(new int[] {2, 1}, win.screen.sortedIndex);
        assertArrayEquals(new int[] {300, 120}, win.screen.sortedScores);
    }

    /** Dice of the game type set through DiceSet.load: five faces, then five colours if given. */
    private static DiceSet dice(int type, int... faces) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) type, 1, 0, 0, 0, 1, 0});
        for (int i = 0; i < 5; i++)
        {
            out.writeByte(faces[i]);
            out.writeByte(faces.length > 5 ? faces[5 + i] : 0);
            out.writeBoolean(false);
        }
        DiceSet dice = new DiceSet();
        dice.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return dice;
    }

    private static String scores(DiceSet dice)
    {
        return scores(dice, 1);
    }

    private static String scores(DiceSet dice, int from)
    {
        StringBuilder scores = new StringBuilder();
        for (int cat = from; cat <= (from == 13 ? 16 : 17); cat++)
        {
            scores.append(scores.length() > 0 ? "," : "").append(dice.getScore(cat));
        }
        return scores.toString();
    }

    private static void assertModes(GameScreen s, String bonusExtraNav)
    {
        s.refreshRows();
        assertEquals(bonusExtraNav, s.bonusMode + " " + s.jokerMode + " " + s.navEnabled);
    }

    private static String potential(GameScreen s, int... cats)
    {
        StringBuilder scores = new StringBuilder();
        for (int cat : cats)
        {
            scores.append(scores.length() > 0 ? "," : "").append(s.potentialScore(cat));
        }
        return scores.toString();
    }

    private static GameState seat(int type, int difficulty)
    {
        // A single-seat game at the given difficulty and type, with setupGame run before the turn
        // loop rolls.
        GameState g = new GameState(false, 1, 1, difficulty, type, false);
        g.players = new Player2[] {new Player2(type, 0)};
        g.currentPlayer = g.players[0];
        g.setupGame();
        return g;
    }

    private static boolean hasFalse(boolean[] kept)
    {
        for (boolean k : kept)
        {
            if (!k)
            {
                return true;
            }
        }
        return false;
    }

    private static void assertLegal(GameState g, int cat)
    {
        String where = "difficulty " + g.difficulty + " type " + g.gameType + " category " + cat;
        ScoreSheet sheet = g.getScoreSheet();
        assertTrue(where + " is one of the type's", cat >= 1 && cat <= 17 && (g.gameType == 2 || cat < 13 || cat > 16));
        assertFalse(where + " is open", sheet.isScored(cat));
        int face = g.dice.getFiveOfAKindFace();
        // The joker rule binds only when all five dice match, row 17 is scored and that face's
        // upper row is still open.
        if (face > 0 && sheet.isScored(17) && !sheet.isScored(face))
        {
            assertEquals(where + " follows the joker rule", face, cat);
        }
    }

    private static class Results
    {
        GameScreen screen;

        String text;
    }

    /** The results text for players with these totals (in Chance), the last seats computers. */
    private static Results results(int type, int computers, int... totals)
    {
        GameState g = new GameState(false, totals.length, computers, 0, type, false);
        Results r = new Results();
        r.screen = new GameScreen(g);
        g.players = new Player2[totals.length];
        for (int p = 0; p < totals.length; p++)
        {
            g.players[p] = new Player2(type, p);
            // Each total sits in Chance alone, so totalScore equals it: no other row counts and
            // the upper bonus stays 0.
            g.players[p].getScoreSheet().setScore(12, totals[p]);
        }
        r.screen.yourScoreText = "";
        r.screen.pointsText = "points";
        r.screen.resultMsg = new String[] {"R0", "R1", "R2", "R3", "R4"};
        r.screen.tieText = "TIE";
        r.screen.resultPlayerText = "P";
        r.screen.winsText = "wins";
        r.screen.scoreLabel = "RANK";
        r.text = r.screen.buildResultText();
        return r;
    }
}

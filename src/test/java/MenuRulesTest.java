/*
 * Exercises the menu screen through key presses and checks its private fields by reflection. The
 * custom game settings rows keep type, player, computer and difficulty counts consistent with one
 * another. A multi-tap name entry feeds a new high score into the stored tables. The options and
 * high-score records are written and read back in a fixed layout. All tests share the main menu
 * started once before the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest extends Harness
{
    @BeforeClass
    public static void startInTheMainMenu() throws Exception
    {
        startInMenu(0);
    }

    @Test
    public void customGameSettingsKeepTheirRules() throws Exception
    {
        press('2');
        // Row 2 opens the custom settings: type 0, one player, no computers, and only two rows
        // shown.
        assertSettings(0, 1, 0, 0, 2);
        // Versus needs two players; its players wrap 2..4.
        press(RIGHT);
        assertSettings(1, 2, 0, 0, 3);
        // Left from 2 players wraps to 4.
        press('2', LEFT);
        assertSettings(1, 4, 0, 0, 3);
        // Computers stay below the players; the difficulty shows with one or more.
        press('3', LEFT);
        assertSettings(1, 4, 3, 0, 4);
        press('4', RIGHT);
        assertSettings(1, 4, 3, 1, 4);
        // Dropping to 3 players pulls the computers down from 3 to 2.
        press('2', LEFT);
        assertSettings(1, 3, 2, 1, 4);
        // No computer sets the difficulty back.
        press('3', LEFT, LEFT);
        assertSettings(1, 3, 0, 0, 3);
        // Right twice from type 1 gives type 0, so the types wrap among three; type 0 keeps 3
        // players.
        press('1', RIGHT, RIGHT);
        assertSettings(0, 3, 0, 0, 3);
        // In type 0 players wrap 3, 4, 1, and one player hides the computers row.
        press('2', RIGHT, RIGHT);
        assertSettings(0, 1, 0, 0, 2);
        // Row 3 is not shown, so the selection stays on the players row, index 1.
        press('3');
        assertEquals(1, intField(menu(), "selectedRow"));
        // Left twice from type 0 (0, 2, 1) reaches type 1 again, raising the single player to 2.
        press('1', LEFT, LEFT);
        assertSettings(1, 2, 0, 0, 3);
        // The right soft key leaves the settings for screen state 1.
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
    }

    /** Game type, players, computers, difficulty, the rows shown, and the labels that show them. */
    private static void assertSettings(int type, int players, int computers, int difficulty, int rows) throws Exception
    {
        GameMenuScreen menu = menu();
        assertArrayEquals(new int[] {type, players, computers, difficulty, rows}, new int[] {intField(menu, "gameType"),
            intField(menu, "playerCount"), intField(menu, "computerCount"), intField(menu, "difficulty"), intField(menu, "windowRows")});
        assertArrayEquals(new String[] {((String[]) field(menu, "gameTypeNames"))[type], "" + players, "" + computers,
            ((String[]) field(menu, "difficultyNames"))[difficulty]}, (String[]) field(menu, "valueLabels"));
    }

    @Test
    public void namesAreTypedByMultiTapAndAnEmptyOneIsNotTaken() throws Exception
    {
        // Takes up to 8 letters; the test uses -9997 as its delete key.
        TextInput name = new TextInput(8, "", true, -9997, Yahtzee2.textFont, 120, 0, 0);
        assertTrue(name.isEmpty());
        String seen = "";
        // Each press of 2 steps A, B, C, 2 and back to A, so the texts read after each press join
        // to "ABC2A".
        for (int i = 0; i < 5; i++)
        {
            name.handleKey('2');
            seen += name.getText();
        }
        assertEquals("ABC2A", seen);
        // Another key ends the pending A and starts D.
        name.handleKey('3');
        assertEquals("AD", name.getText());
        name.handleKey(-9997);
        assertEquals("A", name.getText());
        name.handleKey(-9997);
        assertTrue(name.isEmpty());
        // A second without a key ends the letter too; then at most 8 letters.
        name.handleKey('7');
        // Moving the last key time back 1001 ms and calling update commits the pending P without
        // another key.
        Field last = TextInput.class.getDeclaredField("lastKeyTime");
        last.setAccessible(true);
        last.setLong(name, System.currentTimeMillis() - 1001);
        name.update(0);
        name.handleKey('7');
        // After "PP", ten alternating keys would add ten letters, but only six fit under the limit
        // of 8.
        for (int i = 0; i < 10; i++)
        {
            name.handleKey(i % 2 == 0 ? '2' : '3');
        }
        assertEquals("PPADADAD", name.getText());

        // A score of 300 for table 0: the name entry, through the keys.
        GameMenuScreen entry = new GameMenuScreen(0, new int[] {1}, new int[] {300});
        synchronized (GameMidlet.lock)
        {
            ((Yahtzee2) GameMidlet.instance).setBoard(entry);
        }
        // setBoard runs under the lock; the wait lets the screen take over and settle before keys
        // are sent.
        waitUntil("the name entry", () -> GameMidlet.instance.currentScreen == entry && idle());
        assertEquals(9, screenState());
        // Copies of table 0 taken before the entry, to compare the shifted entries with
        // afterwards.
        int[] scores = ((int[][]) field(entry, "scoreValues"))[0].clone();
        String[] names = ((String[][]) field(entry, "scoreNames"))[0].clone();
        // With the name empty the left soft key does nothing; after 2 the right soft key empties
        // the name again, and the left label stays blank.
        press(LEFT_SOFT, '2', RIGHT_SOFT, LEFT_SOFT);
        assertEquals(9, screenState());
        assertEquals("", entry.softKeyLabels[0]);
        press('2', '3', LEFT_SOFT);
        assertEquals(1, screenState());
        // The record: three tables of five (score, name), the new name first.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.accessRecord((byte) 1, "H", null)));
        // The new 300 with "AD" heads table 0 and the old first four follow, the fifth being
        // dropped.
        assertEquals(300, in.readShort());
        assertEquals("AD", in.readUTF());
        for (int slot = 0; slot < 4; slot++)
        {
            assertEquals(scores[slot], in.readShort());
            assertEquals(names[slot], in.readUTF());
        }
        // Tables 1 and 2 are skipped; nothing must remain, so the record holds exactly 15 entries.
        for (int i = 5; i < 15; i++)
        {
            in.readShort();
            in.readUTF();
        }
        assertEquals(0, in.available());
    }

    @Test
    public void savedRecordsAreReadBackInTheirLayout() throws Exception
    {
        // Options: six toggles, then the quick and the custom game's saved flags.
        byte[] record = {0, 1, 0, 1, 0, 1, 1, 0};
        // Byte 6 set and byte 7 clear read as custom saved and quick not saved.
        assertOptionsRead(record, new boolean[] {false, true, false, true, false, true}, true, false);
        Yahtzee2.saveOptions();
        // Saving writes back the same eight bytes.
        assertArrayEquals(record, GameMidlet.accessRecord((byte) 1, "OS", null));
        // A short record: what it holds, the defaults for the rest.
        assertOptionsRead(new byte[] {0, 0, 0}, new boolean[] {false, false, false, true, true, true}, false, false);
        // No record: the defaults, saved.
        RecordStore.deleteRecordStore("OS");
        // With the store deleted, loading yields all toggles on and stores that default record.
        assertOptionsRead(null, new boolean[] {true, true, true, true, true, true}, false, false);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 0, 0}, GameMidlet.accessRecord((byte) 1, "OS", null));

        // High scores: a record broken after the first entry keeps it and the defaults after.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One entry followed by a lone byte, too short for a second entry.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(280);
        out.writeUTF("ZOE");
        out.writeByte(1);
        GameMidlet.accessRecord((byte) 0, "H", bytes.toByteArray());
        GameMenuScreen menu = new GameMenuScreen(null);
        synchronized (GameMidlet.lock)
        {
            ((Yahtzee2) GameMidlet.instance).setBoard(menu);
        }
        waitUntil("a new main menu", () -> GameMidlet.instance.currentScreen == menu && screenState() == 1 && idle());
        int[][] scores = (int[][]) field(menu, "scoreValues");
        String[][] names = (String[][]) field(menu, "scoreNames");
        // The readable first entry is kept and the following slots, up to table 2's last, hold the
        // defaults.
        assertEquals(280, scores[0][0]);
        assertEquals("ZOE", names[0][0]);
        assertEquals(240, scores[0][1]);
        assertEquals("BREE", names[0][1]);
        assertEquals(230, scores[2][4]);
    }

    /**
     * Writes the record when one is given, then reruns loading stage 4 under the lock and compares
     * the resulting flags.
     */
    private static void assertOptionsRead(byte[] record, boolean[] toggles, boolean customSaved, boolean quickSaved) throws Exception
    {
        if (record != null)
        {
            GameMidlet.accessRecord((byte) 0, "OS", record);
        }
        synchronized (GameMidlet.lock)
        {
            Canvas2.selectPack((short) 0);
            Yahtzee2.loadStage(4);
        }
        assertArrayEquals(toggles, Yahtzee2.optionFlags);
        assertEquals(customSaved, Yahtzee2.customGameSaved);
        assertEquals(quickSaved, Yahtzee2.quickGameSaved);
    }
}

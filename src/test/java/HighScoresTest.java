/*
 * Stores three saved high-score tables before the main menu opens, then checks the high-score
 * screen (state 7). It checks the first name and score of each table, that left and right wrap
 * between the tables, and that clearing them needs a confirmation (state 15). After a confirmed
 * reset it reads the saved record back and expects the defaults. The test uses accessRecord with
 * mode 0 to write the record "H" and mode 1 with null to read it.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

public class HighScoresTest extends Harness
{
    @Test
    public void threeTablesLeftAndRightClearedOnlyAfterConfirmation() throws Exception
    {
        start("");
        // Saved tables from an earlier run: names A0..A4, B0.., C0.., scores 500 down.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int table = 0; table < 3; table++)
        {
            for (int slot = 0; slot < 5; slot++)
            {
                out.writeShort(500 - slot);
                out.writeUTF("" + (char) ('A' + table) + slot);
            }
        }
        // Written while the language form still waits, so the tables are in the record before the
        // menu screens are built.
        GameMidlet.accessRecord((byte) 0, "H", bytes.toByteArray());
        chooseLanguage(0);
        toMainMenu();

        press('3');
        assertEquals(7, screenState());
        assertEquals("Classic", shownTable()[0]);
        assertEquals("A0", shownTable()[1]);
        assertEquals("500", shownTable()[2]);
        // Right from table 0 shows table 1, then table 2 (named "Colours"); a third right wraps to
        // table 0, and left from 0 wraps to table 2.
        press(RIGHT);
        assertEquals("B0", shownTable()[1]);
        press(RIGHT);
        assertEquals("Colours", shownTable()[0]);
        press(RIGHT);
        assertEquals("A0", shownTable()[1]);
        press(LEFT);
        assertEquals("C0", shownTable()[1]);

        // Cancel keeps the tables, reset brings back the defaults and saves them.
        press(LEFT_SOFT);
        assertEquals(15, screenState());
        press(RIGHT_SOFT);
        assertEquals(7, screenState());
        assertEquals("A0", shownTable()[1]);
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals(7, screenState());
        assertEquals("ALDO", shownTable()[1]);
        assertEquals("270", shownTable()[2]);
        // The saved record keeps the layout written above, so its first short and string are the
        // top default entry.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameMidlet.accessRecord((byte) 1, "H", null)));
        assertEquals(270, in.readShort());
        assertEquals("ALDO", in.readUTF());
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
    }

    /** The shown table's name, its first name and its first score. */
    private static String[] shownTable() throws Exception
    {
        int table = intField(menu(), "itemIndex");
        // Each table's item and score lists hold one Vector per page, and the test uses the first
        // page.
        Vector names = (Vector) ((Vector[]) field(menu(), "itemLists"))[table].elementAt(0);
        Vector scores = (Vector) ((Vector[]) field(menu(), "scoreLists"))[table].elementAt(0);
        return new String[] {((String[]) field(menu(), "messageLabels"))[table],
            (String) names.elementAt(0), (String) scores.elementAt(0)};
    }
}

/*
 * Opens the About page from the menu with key 6 and expects its first item list to hold "Version "
 * plus the MIDlet-Version read from the built JAD file; the right soft key then leaves to state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.junit.Test;

public class AboutTest extends Harness
{
    @Test
    public void theAboutTextGivesTheVersionOfTheJad() throws Exception
    {
        String version = null;
        BufferedReader jad = new BufferedReader(new FileReader("target/fivedice.jad"));
        for (String line = jad.readLine(); line != null; line = jad.readLine())
        {
            if (line.startsWith("MIDlet-Version:"))
            {
                // 15 is the length of "MIDlet-Version:", so the trimmed rest is the value; a later
                // matching line would replace an earlier one.
                version = line.substring(15).trim();
            }
        }
        jad.close();
        startInMenu(0);
        press('6');
        assertEquals(5, screenState());
        Vector lines = (Vector) ((Vector[]) field(menu(), "itemLists"))[0].elementAt(0);
        assertTrue(lines.toString(), lines.contains("Version " + version));
        press(RIGHT_SOFT);
        assertEquals(1, screenState());
    }
}

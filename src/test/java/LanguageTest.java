/*
 * Starts the game once for the class on a German locale with the language property set to
 * "detect". It checks each menu screen and the game screen against the texts of pack files, looked
 * up by numeric id. The second test runs the private language choice again, in-process, for
 * several property and locale pairs. It restores the German setup afterwards, so the first test's
 * expectations hold in either test order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Attributes;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

public class LanguageTest extends Harness
{
    @BeforeClass
    public static void startOnAGermanPhone() throws Exception
    {
        // Set before the MIDlet starts, so the detection at start sees a German locale.
        System.setProperty("microedition.locale", "de-DE");
        start("MIDlet-Language: detect\n");
        toMainMenu();
    }

    @Test
    public void theLocaleLanguageIsUsedOnEveryScreen() throws Exception
    {
        assertEquals("de", GameMidlet.language);
        assertTexts(3, new String[] {(String) field(menu(), "titleText"), menu().softKeyLabels[0], menu().softKeyLabels[1]}, 0, 47, 45);
        assertTexts(3, (String[]) field(menu(), "rowLabels"), 60, 1, 2, 3, 4, 5, 6);
        press('4');
        assertTexts(3, (String[]) field(menu(), "rowLabels"), 61, 62, 15, 63, 16, 17);
        assertTexts(3, (String[]) field(menu(), "checkLabels"), 38, 39);
        // The right soft key goes back to the main menu before each digit opens the next row's
        // screen.
        press(RIGHT_SOFT, '2');
        assertTexts(3, (String[]) field(menu(), "rowLabels"), 19, 20, 21, 22);
        assertTexts(3, (String[]) field(menu(), "gameTypeNames"), 40, 41, 59);
        press(RIGHT_SOFT, '3');
        assertTexts(3, (String[]) field(menu(), "messageLabels"), 40, 41, 59);
        press(RIGHT_SOFT, '5');
        assertTexts(7, (String[]) field(menu(), "messageLabels"), 1, 2, 3, 4, 5, 6, 7, 8, 9);
        press(RIGHT_SOFT, '6');
        assertTexts(5, new String[] {(String) field(menu(), "titleText")}, 0);
        press(RIGHT_SOFT, '7');
        // The high-score screen's first name on its first page comes from text 36 of pack 3.
        assertEquals(pack(3).get("36"), ((Vector) ((Vector[]) field(menu(), "itemLists"))[0].elementAt(0)).elementAt(0));
        press(RIGHT_SOFT, '1');
        assertTexts(27, new String[] {(String) field(menu(), "titleText")}, 0);
        press(LEFT_SOFT);
        rolled();
        // Text 8 of pack 29 is a '|'-separated list that must match the game's key labels one for
        // one; the third of these is also the right soft key label.
        assertArrayEquals(((String) pack(29).get("8")).split("\\|"), game().keyLabels);
        assertEquals(game().keyLabels[2], game().softKeyLabels[1]);
    }

    @Test
    public void thePropertyPicksTheCodeTheSavedChoiceTheLocaleOrTheForm() throws Exception
    {
        // The emulator's JAD attributes are reached by reflection so that pick can change the
        // language property between runs.
        Attributes jad = ((JadProperties) field(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
        Method select = GameMidlet.class.getDeclaredMethod("selectLanguage");
        select.setAccessible(true);
        // A saved choice of "es", which only the "auto" case is expected to return.
        GameMidlet.accessRecord((byte) 0, "lang", "es".getBytes());
        try
        {
            assertEquals("it", pick(jad, select, "it", "de-DE", -1));
            assertEquals("es", pick(jad, select, "auto", "de-DE", -1));
            assertEquals("fr", pick(jad, select, "detect", "fr-CA", -1));
            // A locale of none of the five, or "menu": the form, whose choice is kept.
            assertEquals("it", pick(jad, select, "detect", "pt-BR", 3));
            assertEquals("en", pick(jad, select, "menu", "de-DE", 0));
            assertEquals("en", new String(GameMidlet.accessRecord((byte) 1, "lang", null)));
        }
        finally
        {
            // Brings back the class's starting setup.
            jad.putValue("MIDlet-Language", "detect");
            System.setProperty("microedition.locale", "de-DE");
            GameMidlet.language = "de";
        }
    }

    /** Runs the start's language choice with the given property and locale, choosing on the form if one is given. */
    private static String pick(Attributes jad, Method select, String property, String locale, int formChoice) throws Exception
    {
        jad.putValue("MIDlet-Language", property);
        System.setProperty("microedition.locale", locale);
        // Cleared so that the returned language can only come from this run of the choice.
        GameMidlet.language = null;
        // The choice runs on its own thread, because when it shows the form it blocks until the
        // test thread picks an entry.
        Thread picking = new Thread(() -> {
            try
            {
                select.invoke(GameMidlet.instance);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        picking.setDaemon(true);
        picking.start();
        if (formChoice >= 0)
        {
            chooseLanguage(formChoice);
        }
        picking.join(5000);
        // A thread still alive after five seconds means the choice is still waiting for a form
        // entry.
        assertFalse(property + " " + locale + " waits for a choice", picking.isAlive());
        return GameMidlet.language;
    }

    private static void assertTexts(int pack, String[] shown, int... ids) throws Exception
    {
        Hashtable texts = pack(pack);
        String[] expected = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            expected[i] = (String) texts.get("" + ids[i]);
        }
        assertArrayEquals(expected, shown);
    }

    /** The texts of a pack file by id, line breaks as in the game. */
    private static Hashtable pack(int id) throws Exception
    {
        Hashtable texts = new Hashtable();
        // Empty lines and lines starting with '#' are skipped. The id is the text before the first
        // space, and the text starts three characters after that space. A literal backslash-n pair
        // becomes a line break.
        BufferedReader in = new BufferedReader(new InputStreamReader(LanguageTest.class.getResourceAsStream("/packs/" + id + ".txt"), "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (line.length() > 0 && line.charAt(0) != '#')
            {
                texts.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 3).replace("\\n", "\n"));
            }
        }
        in.close();
        return texts;
    }
}

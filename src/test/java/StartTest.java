/*
 * With an empty descriptor, startup asks for a language on a five-choice form and then shows the
 * splash screen, where a key advances the frame. It then reaches the seven-row main menu. Choice 1
 * sets and stores "fr".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest extends Harness
{
    @Test
    public void withNoLanguageKnownTheFormThenSplashThenMainMenu() throws Exception
    {
        start("");
        waitUntil("the language form", () -> current() instanceof Form);
        assertEquals(5, ((ChoiceGroup) ((Form) current()).get(0)).size());
        chooseLanguage(1);
        waitUntil("the splash screen", () -> current() instanceof SplashScreen);
        assertEquals(0, intField(current(), "frameIndex"));
        // Press and release of 1 moves the splash from frame 0 to frame 1.
        display().keyPressed('1');
        display().keyReleased('1');
        waitUntil("the second splash frame", () -> intField(current(), "frameIndex") == 1);
        toMainMenu();
        assertEquals("fr", GameMidlet.language);
        assertEquals("fr", new String(GameMidlet.accessRecord((byte) 1, "lang", null)));
        assertEquals(7, ((String[]) field(menu(), "rowLabels")).length);
        assertTrue(menu().softKeyLabels[0].length() > 0);
    }
}

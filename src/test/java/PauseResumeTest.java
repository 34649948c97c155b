/*
 * Pauses the host in the middle of a quick game while a sound is playing and the left soft key is
 * held down. Pausing sets the suspended flag, brings the started player back to prefetched, and
 * draws the key in its released style. It also stores the game so that a fresh GameState can load
 * it. Resuming opens the in-game menu in state 2, and the release of the key held before the pause
 * does not act on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest extends Harness
{
    @Test
    public void pauseStopsSoundsLetsTheSoftKeyGoAndSavesResumeShowsTheMenu() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
        Yahtzee2.optionFlags[2] = false;
        queueFaces(2, 3, 4, 5, 5);
        press('1', LEFT_SOFT);
        awaitPlay();
        // No quick game is stored before the pause.
        assertNull(GameMidlet.accessRecord((byte) 1, "100", null));
        Player sound = fakePlayer();
        SoundManager.players.setElementAt(sound, Yahtzee2.scoreSound);
        GameMidlet.getSoundManager().playSound(Yahtzee2.scoreSound, 1, 2);
        assertEquals(Player.STARTED, sound.getState());
        // the left soft key held down when the host pauses
        display().keyPressed(LEFT_SOFT);
        waitUntil("the key drawn pressed", () -> game().softKeyStyles[0] == 3);

        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.instance);
        host.pauseApp();
        waitUntil("the pause", () -> {
            synchronized (GameMidlet.lock)
            {
                return GameMidlet.instance.suspended;
            }
        });
        assertEquals(Player.PREFETCHED, sound.getState());
        assertEquals(5, game().softKeyStyles[0]);
        // A new GameState loading store 100 shows the first roll, with the fifth die at its queued
        // 5.
        GameState saved = new GameState(false, 1, 0, 0, 0, true);
        saved.loadState();
        assertEquals(1, saved.getRollNumber());
        assertEquals(5, saved.dice.getFace(4));

        host.startApp();
        waitUntil("the in-game menu", () -> current() instanceof GameMenuScreen && intField(menu(), "state") == 2 && idle());
        // the release of the key pressed before the pause does not reach the menu
        display().keyReleased(LEFT_SOFT);
        // Time for the release to be handled; the menu state and the key queue stay unchanged.
        Thread.sleep(300);
        assertEquals(2, intField(menu(), "state"));
        assertEquals(0, intField(GameMidlet.instance, "queueSize"));
    }
}

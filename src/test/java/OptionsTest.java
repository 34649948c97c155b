import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class OptionsTest extends Harness
{
    /** The game's sound manager, noting the samples asked for (the test host has no audio line). */
    static class HeardSounds extends SoundManager
    {
        Vector played = new Vector();

        public void playSound(int soundId, int loopCount, int flags)
        {
            played.addElement(Integer.valueOf(soundId));
            super.playSound(soundId, loopCount, flags);
        }
    }

    @Test
    public void sixTogglesSavedInTheRecordAndReadAtTheNextStart() throws Exception
    {
        startInMenu(0);
        HeardSounds sounds = new HeardSounds();
        Field manager = GameMidlet.class.getDeclaredField("soundManager");
        manager.setAccessible(true);
        manager.set(null, sounds);

        press('4');
        assertEquals(3, screenState());
        assertArrayEquals(new boolean[] {true, true, true, true, true, true}, (boolean[]) field(menu(), "checkStates"));
        // Music and sounds off, then on again: each plays its sample.
        press(RIGHT);
        sounds.played.removeAllElements();
        press(RIGHT);
        assertTrue(sounds.played.contains(Integer.valueOf(Yahtzee2.resultsMusic)));
        press(DOWN, RIGHT);
        sounds.played.removeAllElements();
        press(RIGHT);
        assertTrue(sounds.played.contains(Integer.valueOf(Yahtzee2.scoreSound)));
        // Vibration off and on vibrates.
        press('4', RIGHT);
        long before = System.currentTimeMillis();
        press(RIGHT);
        assertTrue(((Long) field(SoundManager.class, null, "vibrateUntil")).longValue() >= before + 500);
        // Hints and rules summary off, kept by OK.
        press('5', RIGHT, '6', RIGHT, LEFT_SOFT);
        assertEquals(1, screenState());
        boolean[] chosen = {true, true, true, true, false, false};
        assertArrayEquals(chosen, Yahtzee2.optionFlags);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 0, 0, 0, 0}, GameMidlet.accessRecord((byte) 1, "OS", null));

        // Cancel forgets the change.
        press('4', RIGHT, RIGHT_SOFT);
        assertArrayEquals(chosen, Yahtzee2.optionFlags);

        // The next start reads them back.
        synchronized (GameMidlet.lock)
        {
            Canvas2.selectPack((short) 0);
            Yahtzee2.loadStage(4);
        }
        assertArrayEquals(chosen, Yahtzee2.optionFlags);
    }
}

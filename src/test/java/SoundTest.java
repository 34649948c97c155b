import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest extends Harness
{
    @Test
    public void soundsPlayThroughAtMostThreePlayersAndTheGameEndVibrates() throws Exception
    {
        start("MIDlet-Language: en\n");
        toMainMenu();
        Yahtzee2.optionFlags[2] = false;
        List<Integer> vibrations = new ArrayList<Integer>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate"))
            {
                vibrations.add((Integer) args[0]);
            }
            return method.invoke(device, args);
        }));
        // three players open: the menu music, the menu key and the score sounds
        Player music = fakePlayer();
        Player key = fakePlayer();
        Player score = fakePlayer();
        SoundManager.players.setElementAt(music, Yahtzee2.menuMusic);
        SoundManager.players.setElementAt(key, Yahtzee2.selectSound);
        SoundManager.players.setElementAt(score, Yahtzee2.scoreSound);

        // a menu key plays its sound (option 2 on), realized, prefetched and started
        press('1');
        assertEquals(Player.STARTED, key.getState());
        press(LEFT_SOFT);
        awaitPlay();
        // a one-player game with all but Chance scored: scoring it stops and rewinds the key sound
        synchronized (GameMidlet.lock)
        {
            for (int cat = 1; cat <= 17; cat++)
            {
                game().game.players[0].getScoreSheet().setScore(cat, cat == 12 || (cat > 12 && cat < 17) ? -1 : 10);
            }
        }
        press('0');
        awaitPlay();
        press(DOWN, LEFT_SOFT);
        assertEquals(Player.PREFETCHED, key.getState());
        assertEquals(0, key.getMediaTime());

        // the game ends: it vibrates (option 4 on) and plays the results music, a fourth sound,
        // which closes the player played least recently
        waitUntil("the results", () -> {
            synchronized (GameMidlet.lock)
            {
                return game().state == 5 && idle();
            }
        });
        assertEquals("[500]", vibrations.toString());
        assertEquals(Player.CLOSED, music.getState());
        assertNull(SoundManager.players.elementAt(Yahtzee2.menuMusic));
        assertSame(key, SoundManager.players.elementAt(Yahtzee2.selectSound));
        assertSame(score, SoundManager.players.elementAt(Yahtzee2.scoreSound));
        assertEquals(Player.PREFETCHED, score.getState());
    }
}

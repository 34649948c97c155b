import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SecretSequenceTest extends Harness
{
    @Test
    public void theSequenceOnAMenuTogglesTheDieChangingKeys() throws Exception
    {
        startInMenu(0);
        type("#*0**00***000");
        assertFalse("toggled before the 1000 ms pause", Yahtzee2.autoRoll);
        waitUntil("the keys on", () -> Yahtzee2.autoRoll);

        // In a game 7 turns the selected die (the one just held) up a face and 9 down.
        press('1', LEFT_SOFT);
        GameState game = rolled();
        press('3');
        int face = game.dice.getFace(2);
        press('7');
        assertEquals(face % 6 + 1, game.dice.getFace(2));
        press('9', '9');
        assertEquals((face + 4) % 6 + 1, game.dice.getFace(2));

        // The same sequence on the in-game menu turns them off again.
        press(RIGHT_SOFT);
        assertEquals(2, screenState());
        type("#*0**00***000");
        waitUntil("the keys off", () -> !Yahtzee2.autoRoll);
        press('1');
        game = rolled();
        int[] faces = faces(game);
        press('7', '9', '9');
        assertArrayEquals(faces, faces(game));
    }
}

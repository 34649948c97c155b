/*
 * Sets a Colours game with four players, three computers and Normal in the custom editor, starts
 * it, then leaves and checks that the settings were stored. Choosing row 2 again shows those saved
 * settings: declining reopens the editor, while confirming resumes the saved game with the same
 * dice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class CustomGameTest extends Harness
{
    @Test
    public void theChosenSettingsStartTheGameAndAreOfferedWithTheSavedGame() throws Exception
    {
        startInMenu(0);
        press('2');
        assertEquals(4, screenState());
        // Colours, 4 players, 3 computers, Normal.
        press(LEFT, DOWN, LEFT, DOWN, LEFT, DOWN, RIGHT);
        press(LEFT_SOFT);
        assertEquals(8, screenState());
        press(LEFT_SOFT);
        GameState game = rolled();
        assertEquals(4, game.playerCount);
        assertEquals(3, game.computerCount);
        assertEquals(1, game.difficulty);
        assertEquals(2, game.gameType);
        assertEquals(101, game.storeId);

        // The first roll's faces, kept so the resumed game can be shown to restore them rather
        // than roll anew.
        int[] faces = faces(game);
        press(RIGHT_SOFT);
        // The "R" record of store 1 holds the four settings as bytes, in the order players,
        // computers, difficulty, type.
        assertArrayEquals(new byte[] {4, 3, 1, 2}, GameMidlet.accessRecord((byte) 1, "R", null));
        press('5', LEFT_SOFT);

        // Row 2 now shows the saved settings; no goes to the editor, yes resumes.
        press('2');
        assertEquals(10, screenState());
        String text = "";
        for (Object line : (Vector) ((Vector[]) field(menu(), "itemLists"))[0].elementAt(0))
        {
            text += line + "\n";
        }
        assertTrue(text, text.contains("Game type : Colours\nPlayers : 4\nComputer players : 3\nDifficulty : Normal"));
        press(RIGHT_SOFT);
        assertEquals(4, screenState());
        press(RIGHT_SOFT, '2', LEFT_SOFT);
        assertEquals(8, screenState());
        press(LEFT_SOFT);
        game = rolled();
        assertTrue(game.resumeSaved);
        assertEquals(101, game.storeId);
        assertEquals(4, game.players.length);
        assertArrayEquals(faces, faces(game));
    }
}

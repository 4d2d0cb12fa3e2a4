/*
 * Starts the game, takes the title screen that SceneSwitcher shows, and checks that key -2 moves
 * the menu's first value from 0 to 1 and key -1 moves it back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleScreenTest {
    @Test
    public void startsAtTheStartMenuAndTheDownKeyMovesItsCursor() throws Exception {
        GameCanvas game = Play.start();
        TitleScreen title = (TitleScreen) Play.child(game);
        assertEquals(0, title.menu.valueAt(0));
        Play.press(game, -2);
        // Polls for up to two seconds because the game reads keys on its own ticks, not inside
        // press.
        assertTrue(Emulator.waitFor(() -> title.menu.valueAt(0) == 1, 2000));
        Play.press(game, -1);
        assertTrue(Emulator.waitFor(() -> title.menu.valueAt(0) == 0, 2000));
    }
}

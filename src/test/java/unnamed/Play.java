package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/** Test helper: starts the game and plays it through its canvas. */
final class Play {
    private Play() {
    }

    static GameCanvas start() {
        Emulator.start("engine.GameMIDlet", false);
        assertTrue(Emulator.waitFor(() -> Emulator.current() instanceof GameCanvas, 10000));
        return (GameCanvas) Emulator.current();
    }

    /** Presses and releases a key, then waits two ticks so the game has read it. */
    static void press(GameCanvas game, int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    static Screen top(GameCanvas game) {
        return (Screen) game.screens.lastElement();
    }

    /** The screen SceneSwitcher shows. */
    static Screen child(GameCanvas game) throws Exception {
        Field current = SceneSwitcher.class.getDeclaredField("current");
        current.setAccessible(true);
        return (Screen) current.get(top(game));
    }
}

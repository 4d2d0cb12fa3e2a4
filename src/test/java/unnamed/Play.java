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
        GameCanvas game = (GameCanvas) Emulator.current();
        // Headless MicroEmulator paints nothing, so this thread stands in for the phone's display.
        Thread display = new Thread(() -> {
            javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
            while (true) {
                game.paint(g);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        display.setDaemon(true);
        display.start();
        return game;
    }

    /** Presses and releases a key, then waits two ticks so the game has read it. */
    static void press(GameCanvas game, int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Confirms message boxes until none is open. */
    static void closeMessages(GameCanvas game) throws InterruptedException {
        for (int i = 0; i < 40 && (game.modalCount > 0 || game.isScriptRunning()); i++) {
            Thread.sleep(200);
            press(game, -5);
        }
        assertTrue(game.modalCount == 0 && !game.isScriptRunning());
    }

    /** The open message box's text, or null. */
    static String message(GameCanvas game) throws Exception {
        Field text = MessageBox.class.getDeclaredField("text");
        text.setAccessible(true);
        return game.messageBox.isClosed() ? null : (String) text.get(game.messageBox);
    }

    /** Starts a new game from the start menu and closes the opening message. */
    static GameCanvas newGame() throws Exception {
        GameCanvas game = start();
        press(game, -5);
        assertTrue(Emulator.waitFor(() -> game.player != null, 3000));
        closeMessages(game);
        return game;
    }

    static Actor actor(GameCanvas game, String label) {
        for (int i = 0; i < game.actors.size(); i++) {
            Actor a = (Actor) game.actors.elementAt(i);
            if (a.label.equals(label)) {
                return a;
            }
        }
        return null;
    }

    /** Returns to the field and loads a scene, between two ticks of the game. */
    static void scene(GameCanvas game, int id, int x, int y, int dir) {
        synchronized (game) {
            game.setScene(4, 0);
            game.loadScene(id, x, y, dir);
        }
    }

    /** A private field of a first-commit object. */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Presses a key several times. */
    static void press(GameCanvas game, int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(game, keyCode);
        }
    }

    static Screen top(GameCanvas game) {
        synchronized (game) {
            return (Screen) game.screens.lastElement();
        }
    }

    /** The screen SceneSwitcher shows, or the top screen. */
    static Screen child(GameCanvas game) {
        if (!(top(game) instanceof SceneSwitcher)) {
            return top(game);
        }
        try {
            return (Screen) field(top(game), "current");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

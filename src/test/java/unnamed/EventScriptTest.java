/*
 * Checks scripted events on one shared game: talking to characters through talk, the gatekeeper's
 * item check and remembered state, the condition parser's operator order, and one-shot against
 * toggleable state flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventScriptTest {
    private static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = Play.newGame();
    }

    /** Walks from x, y in direction dir into the character standing there. */
    private static String talk(int x, int y, int dir, int key) throws Exception {
        // Places the player facing the character, walks into it with key, waits for a modal
        // message and 400 ms more so the text is on screen before it is read.
        Play.scene(game, 1, x, y, dir);
        Play.press(game, key);
        assertTrue(Emulator.waitFor(() -> game.modalCount > 0, 3000));
        Thread.sleep(400);
        return Play.message(game);
    }

    @Test
    public void aQuestionIsAnsweredByTheChosenOption() throws Exception {
        assertTrue(talk(2, 5, 2, -2).endsWith("喜欢冒险吗？"));
        // -5 takes the first option, so lastSelected becomes 0; the second talk presses -4 first
        // to pick option 1.
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> game.modalCount > 0 && game.lastSelected == 0, 3000));
        Thread.sleep(300);
        assertTrue(Play.message(game).indexOf("太好了") > 0);
        Play.closeMessages(game);
        talk(2, 5, 2, -2);
        Play.press(game, -4);
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> game.modalCount > 0 && game.lastSelected == 1, 3000));
        Thread.sleep(300);
        assertTrue(Play.message(game).indexOf("真可惜") > 0);
        Play.closeMessages(game);
    }

    @Test
    public void theGatekeeperChecksTheKeyAndRemembersTakingIt() throws Exception {
        assertTrue(talk(10, 9, 1, -4).indexOf("没有钥匙") > 0);
        Play.closeMessages(game);
        synchronized (game) {
            // Gives one item 30 directly; the next talk takes it and turns state 2 on, and the
            // third talk sees that state and thanks instead.
            game.runScript(new String[] {"item", "30", "1"}, true);
        }
        assertTrue(talk(10, 9, 1, -4).indexOf("北门的钥匙") > 0);
        Play.closeMessages(game);
        assertTrue(GameData.isStateOn(2));
        assertFalse(GameData.hasItemCount(30, 1));
        assertTrue(talk(10, 9, 1, -4).indexOf("谢谢你的钥匙") > 0);
        Play.closeMessages(game);
    }

    @Test(timeout = 10000)
    public void conditionsFollowTheOperatorTable() {
        ConditionParser parser = new ConditionParser(game);
        assertTrue(parser.evaluate("1<2"));
        assertFalse(parser.evaluate("2<1"));
        assertTrue(parser.evaluate("2>1&(3=3)"));
        // The results fix the order: 0&1=0 is false, so = binds before &; 1|0&0 is false while
        // 1|(0&0) is true, so it reads as (1|0)&0. An unclosed bracket or a space before an
        // operator yields false.
        assertFalse(parser.evaluate("0&1=0"));
        assertFalse(parser.evaluate("1|0&0"));
        assertTrue(parser.evaluate("1|(0&0)"));
        assertTrue(parser.evaluate("!0&!(1<0)"));
        assertFalse(parser.evaluate("(1"));
        assertFalse(parser.evaluate("1 <2"));
        // money reads game.coins, so with 40 coins both comparisons hold.
        game.coins = 40;
        assertTrue(parser.evaluate("money<41&money>39"));
        assertTrue(parser.evaluate("money=40&money>39"));
        assertTrue(parser.evaluate("register=0"));
    }

    @Test
    public void aOneShotEventRunsOnceAndAToggleableOneFlips() {
        // After one toggle, a second toggle of state 1 returns null and the state still reads on;
        // state 4 flips on each call and returns non-null.
        GameData.toggleState(1);
        assertNull(GameData.toggleState(1));
        assertTrue(GameData.isStateOn(1));
        boolean on = GameData.isStateOn(4);
        assertTrue(GameData.toggleState(4) != null);
        assertEquals(!on, GameData.isStateOn(4));
        assertTrue(GameData.toggleState(4) != null);
        assertEquals(on, GameData.isStateOn(4));
    }
}

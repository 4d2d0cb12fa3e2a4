/*
 * Tests walking and events on the field: some press keys on the shared game in scene 1, others
 * build a lone Actor with place on a small map and call tick directly, without the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FieldTest {
    private static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = Play.newGame();
    }

    @Test
    public void theArrowKeysWalkThePlayerAndTheWallStopsIt() throws Exception {
        // From cell 2, 2, -4 steps to x 3 and -1 to y 1; a further -1 leaves the player where it
        // is.
        Play.scene(game, 1, 2, 2, 2);
        Play.press(game, -4);
        assertTrue(Emulator.waitFor(() -> game.player.cellX == 3 && !game.player.moving, 2000));
        Play.press(game, -1);
        assertTrue(Emulator.waitFor(() -> game.player.cellY == 1 && !game.player.moving, 2000));
        Play.press(game, -1);
        Thread.sleep(500);
        assertEquals(1, game.player.cellY);
        assertEquals(3, game.player.cellX);
    }

    @Test
    public void walkingIntoACharacterShowsItsMessage() throws Exception {
        // Walking into the character from 4, 2 opens its message and sets its animGroup to 3, and
        // the player stays at x 4.
        Play.scene(game, 1, 4, 2, 1);
        Play.press(game, -4);
        assertTrue(Emulator.waitFor(() -> game.modalCount > 0, 2000));
        assertTrue(Play.message(game), Play.message(game).indexOf("你好，年轻人") > 0);
        assertEquals(3, Play.actor(game, "老人").animGroup);
        Play.closeMessages(game);
        assertEquals(4, game.player.cellX);
    }

    @Test
    public void aPageFilledToTheLastCharacterWaitsForItsLastPage() throws Exception {
        synchronized (game) {
            // Twenty-one characters: once the page has shown, one -5 must not close the box, since
            // the last character waits on a further page.
            game.showMessage(-1, "一二三四五六七八九十一二三四五六七八九十完", null, false);
        }
        Thread.sleep(1000);
        Play.press(game, -5);
        Thread.sleep(300);
        assertFalse(game.messageBox.isClosed());
        Play.closeMessages(game);
    }

    @Test
    public void aStepTriggerRunsItsEventOnce() throws Exception {
        Play.scene(game, 1, 2, 2, 2);
        // The trigger at 12, 10 fires on the first call only and 3, 3 has none; its event gives
        // item 30.
        assertTrue(game.triggerAt(12, 10));
        assertFalse(game.triggerAt(12, 10));
        assertFalse(game.triggerAt(3, 3));
        Play.closeMessages(game);
        assertTrue(GameData.hasItemCount(30, 1));
    }

    @Test
    public void theScriptedCharacterRunsItsQueue() throws Exception {
        Play.scene(game, 1, 2, 2, 2);
        Actor guard = Play.actor(game, "卫兵");
        boolean before = GameData.isStateOn(3);
        // The guard's queue runs by itself once the scene loads; it ends at 3, 8 and flips state
        // 3.
        assertTrue(Emulator.waitFor(() -> guard.queueDone, 10000));
        assertEquals(3, guard.cellX);
        assertEquals(8, guard.cellY);
        assertTrue(before != GameData.isStateOn(3));
    }

    private static Actor place(Mover mover, byte[] tiles, int x, int y, byte behavior, Queue queue) {
        // Actor id 0 for a PlayerMover and 9 otherwise; setMap must follow so the actor has the
        // 5x5 grid to move on.
        Actor actor = new Actor(mover instanceof PlayerMover ? 0 : 9, "a", x, y, (byte) 1, (byte) 0, (byte) 2, (byte) 2,
                new AnimationPattern("4*2*2"), "actor_2", mover, queue, behavior, null);
        actor.setMap(5, 5, tiles);
        return actor;
    }

    private static byte[] map() {
        // Built fresh on each call, so each actor gets its own array.
        return new byte[] {7, 7, 7, 7, 7, 7, 0, 0, 7, 7, 7, 0, 0, 7, 7, 7, 0, 0, 0, 7, 7, 7, 7, 7, 7};
    }

    @Test
    public void aWallBlocksThePlayerAndACornerSlidesItRound() {
        // Holding -4 for 20 ticks from 2, 1 leaves the actor in place; from 2, 2 the same key ends
        // at 3, 3, round the corner. clearKeys stops the held key reaching later tests.
        Actor blocked = place(new PlayerMover(game), map(), 2, 1, (byte) 0, null);
        KeyState.setKey(true, -4);
        for (int i = 0; i < 20; i++) {
            blocked.tick();
        }
        assertEquals(2, blocked.cellX);
        assertEquals(1, blocked.cellY);
        Actor sliding = place(new PlayerMover(game), map(), 2, 2, (byte) 0, null);
        KeyState.setKey(true, -4);
        for (int i = 0; i < 20; i++) {
            sliding.tick();
        }
        KeyState.clearKeys();
        assertEquals(3, sliding.cellX);
        assertEquals(3, sliding.cellY);
    }

    @Test
    public void aWandererStaysWithinItsRange() {
        // Every one of 3000 ticks is checked, so a single step more than two cells from 10, 10 on
        // either axis fails.
        byte[] open = new byte[400];
        Actor actor = new Actor(9, "w", 10, 10, (byte) 0, (byte) 0, (byte) 2, (byte) 2, new AnimationPattern("4*2*2"),
                "actor_2", new WanderMover(game), null, (byte) 2, null);
        actor.setMap(20, 20, open);
        for (int i = 0; i < 3000; i++) {
            actor.tick();
            assertTrue(Math.abs(actor.cellX - 10) <= 2 && Math.abs(actor.cellY - 10) <= 2);
        }
    }

    @Test
    public void queueCommandsMoveTurnAndStop() {
        // From 1, 1: xmove 1 goes to 2, 1, ymoveto 3 to 2, 3, cspeed 4 picks
        // SpeedTable.moveSpeeds[4] = 16, xmoveto 1 to 1, 3, turn 0 sets animGroup 0, and over
        // stops, so the last xmove stays waiting and size is 1.
        Queue queue = new Queue(GameUtil.parseTable("xmove 1;ymoveto 3;cspeed 4;xmoveto 1;turn 0;over;xmove 1;", ';', ' '));
        Actor actor = place(new ScriptCommandHandler(game), map(), 1, 1, (byte) 0, queue);
        for (int i = 0; i < 60; i++) {
            actor.tick();
        }
        assertTrue(actor.queueDone);
        assertEquals(16, actor.speed);
        assertEquals(1, actor.cellX);
        assertEquals(3, actor.cellY);
        assertEquals(0, actor.animGroup);
        assertEquals(1, queue.size);
    }
}

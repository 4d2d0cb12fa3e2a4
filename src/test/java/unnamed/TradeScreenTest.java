/*
 * Checks buying and selling on a single game that newGame creates once, before any test, so all
 * tests share its coins and item counts. The first test reaches the shop by talking to the
 * shopkeeper in scene 1. The other tests open the buy or sell screen directly by running a stage
 * script and a trade script together. Each trade is two presses of key -5: one picks the first row
 * and one confirms. Each test then checks the coin total, the item count and the message box text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TradeScreenTest {
    private static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = Play.newGame();
    }

    /**
     * Both script lines run while the game's lock is held, so no tick falls between returning to
     * the stage and opening the trade screen; the sleep gives the screen time to appear before any
     * key is pressed.
     */
    private static void open(String... line) throws Exception {
        synchronized (game) {
            game.runScript(new String[] {"stage", "4", "0"}, true);
            game.runScript(line, true);
        }
        Thread.sleep(200);
    }

    /** Chooses the first row, then the confirm list's first entry. */
    private static void tradeFirstRow() throws Exception {
        Play.press(game, -5);
        Play.press(game, -5);
    }

    @Test
    public void theShopkeeperOpensTheShopAndBuyingSpendsCoins() throws Exception {
        Play.scene(game, 1, 5, 9, 2);
        Play.press(game, -2);
        assertTrue(Emulator.waitFor(() -> game.modalCount > 0, 3000));
        Thread.sleep(400);
        assertTrue(Play.message(game).endsWith("要买什么？"));
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof TradeScreen, 3000));
        // Buying this shop's first row must cost 20 coins and add one of item 1.
        int coins = game.coins;
        int held = GameData.getItem(1).count;
        tradeFirstRow();
        assertEquals(coins - 20, game.coins);
        assertEquals(held + 1, GameData.getItem(1).count);
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen, 3000));
    }

    @Test
    public void buyingIsRefusedWhenCoinsAreShortOrNineAreHeld() throws Exception {
        open("buy", "3");
        // With 29 coins the first row of shop 3 is refused, and no coins are spent.
        game.coins = 29;
        tradeFirstRow();
        assertEquals(29, game.coins);
        assertTrue(Play.message(game).indexOf("银币不足") >= 0);
        Thread.sleep(2000);
        game.coins = 1000;
        while (GameData.getItem(3).count < 9) {
            tradeFirstRow();
        }
        tradeFirstRow();
        assertEquals(9, GameData.getItem(3).count);
        assertTrue(Play.message(game).indexOf("已达该物品上限") >= 0);
    }

    @Test
    public void sellingPaysSeventyPercentAndDropsASoldOutRow() throws Exception {
        // Adding one of item 13 under the lock keeps the sell list from being empty.
        synchronized (game) {
            GameData.adjustItemCount(13, 1);
        }
        open("sell");
        TradeScreen trade = (TradeScreen) Play.top(game);
        int rows = trade.entries.size();
        int first = ((FrameKey) trade.entries.elementAt(0)).id;
        GoodsItem item = GameData.getItem(first);
        int held = item.count;
        int coins = game.coins;
        tradeFirstRow();
        // Selling pays price * 70 / 100 in integer division, so a price of 25 pays 17.
        assertEquals(coins + item.price * 70 / 100, game.coins);
        assertEquals(held - 1, item.count);
        // When the last unit is sold, the row leaves the list; otherwise the row count stays the
        // same.
        assertEquals(held == 1 ? rows - 1 : rows, trade.entries.size());
    }
}

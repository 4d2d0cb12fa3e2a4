/*
 * Runs the start menu's network screens end to end against a local GameServer, routing the game's
 * HTTP through it by the proxy properties. The tests share one game and one server and run in name
 * order, since later ones use what earlier ones leave: b logs in with the id a stored, d downloads
 * what it uploaded, y points the proxy at a second server and z stops the first. Payment is driven
 * by the static paid flag of the sms Connection class, whose sent list gives the last message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The network screens against the server's stand-in, reached through the proxy setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    private static GameServer server;
    private static GameCanvas game;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Port 0 lets the server pick a free port, which the proxy port property then takes from
        // server.port().
        server = GameServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        game = Play.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // paid is static, so it is put back for classes run later in the same JVM.
        org.microemu.cldc.sms.Connection.paid = false;
    }

    /** Chooses a start menu entry and waits for the screen it opens. */
    private static ScrollPanel open(int entry) throws Exception {
        // The cast holds only for entries that open a ScrollPanel; new game (entry 0) goes through
        // choose.
        return (ScrollPanel) choose(entry);
    }

    private static Screen choose(int entry) throws Exception {
        synchronized (game) {
            // The reset script brings back the start menu as the child screen; from is read
            // because the menu keeps its last row, so going from row 2 to row 5 presses -2 three
            // times.
            game.runScript(new String[] {"reset"}, true);
        }
        TitleScreen title = (TitleScreen) Play.child(game);
        int from = title.menu.valueAt(0);
        Play.press(game, entry > from ? -2 : -1, Math.abs(entry - from));
        Play.press(game, -5);
        return Play.child(game);
    }

    /** Waits until the screen's text holds a phrase. */
    private static void expect(ScrollPanel screen, String phrase) {
        // Polls up to five seconds for the text to change; a failure prints the text the screen
        // reached.
        assertTrue(phrase + " in " + screen.message, Emulator.waitFor(() -> screen.message != null && screen.message.indexOf(phrase) >= 0, 5000));
    }

    @Test
    public void a_registerShowsTheServersSmsDetailsRetriesUnpaidSmsAndStoresTheIssuedId() throws Exception {
        // -7 advances each step. The first two attempts run unpaid and show the SMS terms, then
        // two messages left; with paid set the third succeeds, the id the server issued is stored
        // as the name and the last SMS ends with it.
        ScrollPanel register = open(3);
        expect(register, "欢迎注册");
        Play.press(game, -7);
        expect(register, "缴费需发送 2条费用为 1元");
        Play.press(game, -7);
        expect(register, "还剩 2条短信");
        org.microemu.cldc.sms.Connection.paid = true;
        Play.press(game, -7);
        expect(register, "并可使用官方提供的(网络服务)");
        String id = (String) server.issuedIds().get(0);
        assertEquals(id, GameUtil.loadName());
        assertTrue(((String) org.microemu.cldc.sms.Connection.sent.lastElement()).endsWith("regI" + id + "I1001I1"));
        Play.press(game, -6);
        // Leaving must adopt the id as game.memberId and bring pauseCount back to 0.
        assertTrue(Emulator.waitFor(() -> id.equals(game.memberId) && game.pauseCount == 0, 3000));
    }

    @Test
    public void b_loginWithTheStoredId() throws Exception {
        ScrollPanel login = open(2);
        expect(login, "登陆成功");
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.child(game) instanceof TitleScreen, 3000));
    }

    /** Starts a new game from the start menu and closes its opening message. */
    private static void newGame() throws Exception {
        choose(0);
        assertTrue(Emulator.waitFor(() -> game.player != null, 3000));
        Play.closeMessages(game);
    }

    @Test
    public void c_backupASlotThenRestoreItOverAChangedSlotAndLoadIt() throws Exception {
        // Slot 1 is saved and backed up, then record1 is overwritten with three bytes; restoring
        // and loading slot 1 must bring back the coins and x 2, and coins is zeroed first so the
        // load must be what sets it.
        newGame();
        synchronized (game) {
            assertEquals(null, game.saveSlot(1, null));
        }
        int coins = game.coins;
        ScrollPanel backup = open(6);
        expect(backup, "备份存档");
        Play.press(game, -7);
        expect(backup, "选择备份的存档");
        Play.press(game, -5);
        expect(backup, "确定要继续么");
        Play.press(game, -7);
        expect(backup, "(备份存档)成功");
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.child(game) instanceof TitleScreen, 3000));
        GameUtil.saveRecord("record1", new byte[] {1, 2, 3}, 3);
        ScrollPanel restore = open(7);
        Play.press(game, -7);
        expect(restore, "选择恢复的存档");
        Play.press(game, -5);
        Play.press(game, -7);
        expect(restore, "(恢复存档)成功");
        Play.press(game, -6);
        game.coins = 0;
        synchronized (game) {
            assertEquals(null, game.loadSlot(1, null));
        }
        assertEquals(coins, game.coins);
        assertEquals(2, game.player.cellX);
    }

    /** Starts a new game and picks an option of the messenger's question. */
    private static ScrollPanel askMessenger(int option) throws Exception {
        // Walks from 8, 6 into the messenger; -4 pressed option times picks that answer and -5
        // opens the screen it leads to.
        newGame();
        Play.scene(game, 1, 8, 6, 1);
        Play.press(game, -4);
        assertTrue(Emulator.waitFor(() -> game.modalCount > 0, 3000));
        Thread.sleep(500);
        Play.press(game, -4, option);
        Play.press(game, -5);
        assertTrue(Emulator.waitFor(() -> Play.child(game) instanceof ScrollPanel, 3000));
        return (ScrollPanel) Play.child(game);
    }

    @Test
    public void d_uploadFromTheFieldThenDownloadAndPlayFromIt() throws Exception {
        // Option 0 uploads; success sends the game back to the start menu with an empty party, and
        // downloading then puts the player back at 8, 6 with both members.
        ScrollPanel upload = askMessenger(0);
        assertTrue(upload instanceof ArchiveSyncPanel);
        expect(upload, "上传存档");
        Play.press(game, -7);
        expect(upload, "重新启动");
        Play.press(game, -7);
        expect(upload, "(上传存档)成功");
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.child(game) instanceof TitleScreen, 3000));
        assertEquals(0, game.party.size());
        ScrollPanel download = open(5);
        Play.press(game, -7);
        expect(download, "下载存档)之后");
        Play.press(game, -7);
        expect(download, "还剩 2次下载机会");
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen && game.player != null, 3000));
        assertEquals(8, game.player.cellX);
        assertEquals(6, game.player.cellY);
        assertEquals(2, game.party.size());
    }

    @Test
    public void e_buyInTheOnlineShopFromTheField() throws Exception {
        ScrollPanel shop = askMessenger(1);
        assertTrue(shop instanceof ShopScreen);
        expect(shop, "继续");
        Play.press(game, -7);
        expect(shop, "请选择商品目录");
        Play.press(game, -5);
        expect(shop, "选择要买的商品");
        Play.press(game, -5);
        expect(shop, "物品价值30银币");
        // The first purchase costs 30 coins and adds item 301. With the count raised to 9 by hand,
        // a further choose leaves state at 2 and the count at 9, and the server records one sale
        // of g301.
        int coins = game.coins;
        Play.press(game, -7);
        expect(shop, "(购买成功)");
        assertEquals(coins - 30, game.coins);
        assertTrue(GameData.hasItemCount(301, 1));
        Play.press(game, -7);
        expect(shop, "选择要买的商品");
        GameData.adjustItemCount(301, 8);
        Thread.sleep(300);
        Play.press(game, -5);
        assertEquals(2, shop.state);
        assertEquals(9, GameData.getItem(301).count);
        Play.press(game, -6);
        expect(shop, "请选择商品目录");
        Thread.sleep(300);
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.top(game) instanceof StageScreen, 3000));
        assertEquals(Integer.valueOf(1), server.sales().get("g301"));
    }

    @Test
    public void f_recoverEndsUnpaidOrAfterTheRefusedVerification() throws Exception {
        // Unpaid, recovery ends in failure. Paid, it reaches verification; pollCount is then set
        // to 2800 by reflection, after which the screen must report failure.
        org.microemu.cldc.sms.Connection.paid = false;
        ScrollPanel recover = open(4);
        expect(recover, "以前(成功注册)过游戏");
        Play.press(game, -7);
        expect(recover, "免费解决");
        Play.press(game, -7);
        expect(recover, "发送一条免费短信");
        Play.press(game, -7);
        expect(recover, "申请失败");
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.child(game) instanceof TitleScreen && game.pauseCount == 0, 3000));
        org.microemu.cldc.sms.Connection.paid = true;
        recover = open(4);
        Play.press(game, -7);
        Play.press(game, -7);
        expect(recover, "发送一条免费短信");
        Play.press(game, -7);
        expect(recover, "用户验证");
        Thread.sleep(3000);
        java.lang.reflect.Field polls = RecoverScreen.class.getDeclaredField("pollCount");
        polls.setAccessible(true);
        polls.setInt(recover, 2800);
        expect(recover, "找回失败");
        Play.press(game, -6);
        assertTrue(Emulator.waitFor(() -> Play.child(game) instanceof TitleScreen && game.pauseCount == 0, 3000));
    }

    @Test
    public void y_aRestoreReplyCutShortLeavesTheSlotAlone() throws Exception {
        // A second server on a free port answers with true and, for a restore query, an int and
        // ten bytes; with the proxy pointed at it, the restore must show an error and leave
        // record1 at three bytes.
        com.sun.net.httpserver.HttpServer fake = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeBoolean(true);
            if (exchange.getRequestURI().getQuery().indexOf("restore") >= 0) {
                out.writeInt(1004);
                out.write(new byte[10]);
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        fake.start();
        System.setProperty("http.proxyPort", String.valueOf(fake.getAddress().getPort()));
        GameUtil.saveRecord("record1", new byte[] {1, 2, 3}, 3);
        ScrollPanel restore = open(7);
        Play.press(game, -7);
        expect(restore, "选择恢复的存档");
        Play.press(game, -5);
        Play.press(game, -7);
        expect(restore, "出现错误");
        assertEquals(3, GameUtil.loadRecord("record1").length);
        fake.stop(0);
    }

    @Test
    public void z_withTheServerStoppedEachScreenSaysSoAndRegisteringFallsBackToTheLocalId() throws Exception {
        // With the server stopped, entries 2 to 8 must each say they cannot connect; entries 4 to
        // 7 need one -7 first and entry 4 a second, and entry 3 is not checked in the loop.
        server.stop();
        for (int entry = 2; entry <= 8; entry++) {
            ScrollPanel screen = open(entry);
            if (entry >= 4 && entry <= 7) {
                Play.press(game, -7);
            }
            if (entry == 4) {
                Play.press(game, -7);
            }
            if (entry != 3) {
                expect(screen, "无法连接网络");
            }
        }
        // After the member store is deleted, registering with no server asks for 8 messages,
        // stores the local id 0000000000000001 as the name and ends the last SMS with it.
        javax.microedition.rms.RecordStore.deleteRecordStore("member");
        ScrollPanel register = open(3);
        expect(register, "欢迎注册");
        Play.press(game, -7);
        expect(register, "缴费需发送 8条");
        org.microemu.cldc.sms.Connection.paid = true;
        Play.press(game, -7);
        expect(register, "暂不可使用");
        assertEquals("0000000000000001", GameUtil.loadName());
        assertTrue(((String) org.microemu.cldc.sms.Connection.sent.lastElement()).endsWith("locI0000000000000001I1001I1"));
    }
}

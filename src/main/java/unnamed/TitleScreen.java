/*
 * Shows the start menu as one centred list and acts on the row the player chooses: row 0 starts a
 * game, row 1 loads the slot held in game.playTimes[0], rows 2 to 8 switch scenes and row 9 flips
 * the network setting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The start menu: a new game, the last save, the network screens and the network setting.
 */
public final class TitleScreen extends Screen {
    /**
     * Static, so the setting outlives any one title screen; it starts false, and each choice of
     * row 9 flips it and passes it to NetworkThread.
     */
    private static boolean onlineHost;
    /**
     * Scene modes for rows 2 to 8, read at value - 2: row 4 opens setScene(0, modes[2]), which is
     * mode 7.
     */
    private static final int[] modes = {2, 3, 7, 5, 9, 10, 6};
    private Vector entries = new Vector();
    MenuList menu;

    public TitleScreen(GameCanvas game) {
        super(game);
        GameUtil.fillItems(entries, new String[] {"新游戏", "继续游戏", "登录", "注册", "找回信息", "下载存档",
            "备份存档", "恢复存档", "网上商店", "网络设置"}, null, null);
        // With x -1 on level 0 the panel is centred at (176 - 96) / 2 = 40; ten entries with ten
        // rows shown means no scroll bar is drawn.
        menu = new MenuList(new Vector[] {entries}, new short[][] {{96, 10, 0, 1, 1, -1, 14}});
        menu.padding = 2;
    }

    public final void update() {
        // The message box is checked first, so while it is open the menu reads no keys.
        if (!game.messageBox.isClosed() || menu.action() != 2) {
            return;
        }
        int value = menu.valueAt(0);
        if (value == 0) {
            game.startNewGame();
        } else if (value == 1) {
            String error = game.loadSlot((int) game.playTimes[0], null);
            if (error != null) {
                game.showMessage(-1, error, null, true);
            }
        } else if (value < 9) {
            game.setScene(0, modes[value - 2]);
        } else {
            onlineHost = !onlineHost;
            NetworkThread.setOnlineHost(onlineHost);
            game.showMessage(-1, onlineHost ? "网络设置：代理接入" : "网络设置：直接接入", null, true);
        }
    }

    public final void paint(Graphics g) {
        menu.paint(this, g);
    }
}

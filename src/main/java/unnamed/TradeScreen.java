/*
 * Lets the player buy listed goods for coins, or sell owned goods at 70 percent of price,
 * depending on isBuying when the screen is activated. A three-level menu holds the goods list plus
 * a two-item confirm list for each mode. update takes the item selected on level 0 and applies the
 * confirmed trade to coins and item counts. paintOverlay draws a price and coin panel under the
 * list, and paintRow adds stars and, when selling, a spare-count badge.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TradeScreen extends Screen {
    public boolean isBuying;
    /**
     * Item ids offered for sale; they must be set before the screen is activated in buying mode.
     */
    public int[] goodsIds;
    /**
     * The level 0 list, holding one FrameKey per item id.
     */
    public Vector entries;
    private Vector buyMenuItems;
    private Vector sellMenuItems;
    private MenuList menu;
    private short[] sellTypes;

    public TradeScreen(final GameCanvas game) {
        super(game);
        this.isBuying = true;
        this.entries = new Vector();
        this.buyMenuItems = new Vector();
        this.sellMenuItems = new Vector();
        final Vector[] containers = { this.entries, this.buyMenuItems, this.sellMenuItems };
        final short[][] menuParams = { { 168, 6, 2, 1, 0, 4, 4 }, { 51, 2, 0, 0, 1, -1, -1 }, { 51, 2, 0, 0, 1, -1, -1 } };
        this.menu = new MenuList(containers, menuParams);
        // Item types gathered into the sell list.
        this.sellTypes = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 };
        GameUtil.fillItems(this.buyMenuItems, new String[] { "购买", "取消" }, null, null);
        GameUtil.fillItems(this.sellMenuItems, new String[] { "卖出", "取消" }, null, null);
        this.menu.padding = 2;
    }

    @Override
    public void onActiveChanged(final boolean active) {
        if (active) {
            // Each activation resets the menu and rebuilds the list for the current mode before
            // setting level 0's value to 0.
            this.menu.reset();
            if (this.isBuying) {
                this.loadBuyList();
            }
            else {
                this.loadSellList();
            }
            this.menu.setValueAt(0, 0);
        }
    }

    private void loadBuyList() {
        this.entries.removeAllElements();
        for (int i = 0; i < this.goodsIds.length; ++i) {
            final GoodsItem item = GameData.getItem(this.goodsIds[i]);
            item.listMode = 1;
            this.entries.addElement(new FrameKey(item.id));
        }
    }

    private void loadSellList() {
        GameData.collectItemsByType(this.sellTypes, this.entries, 2);
        for (int i = 0; i < this.entries.size(); ++i) {
            final GoodsItem item = GameData.getItem(((FrameKey)this.entries.elementAt(i)).id);
            if (item.count == item.status) {
                // The post-decrement keeps i on the element that shifts into the removed slot.
                // Items with no unused count left (count equals status) are dropped.
                this.entries.removeElementAt(i--);
            }
        }
    }

    @Override
    public void update() {
        // Menu input is ignored while a message box is open, so a warning must close before the
        // next choice is read.
        if (this.game.messageBox.isClosed()) {
            final int action = this.menu.action();
            final int type = this.menu.typeAt(this.menu.index);
            final int value = this.menu.valueAt(this.menu.index);
            // The goods item always comes from level 0, even while a confirm level is active.
            final GoodsItem item = (GoodsItem)this.menu.objectAt(0);
            switch (type) {
                case 0: {
                    if (action == 2 && this.isBuying) {
                        // A purchase is refused with a centered message when coins are short or
                        // the player already holds more than 8; in both cases the menu's closing
                        // flag is set.
                        if (this.game.coins < item.price) {
                            this.menu.closing = 1;
                            this.game.showMessage(-1, "银币不足", null, true);
                        }
                        else if (item.count > 8) {
                            this.menu.closing = 1;
                            this.game.showMessage(-1, "已达该物品上限", null, true);
                        }
                    }
                    if (action == 3) {
                        // Cancelling the goods list switches to scene 4.
                        this.game.setScene(4, 0);
                        return;
                    }
                    break;
                }
                case 1:
                case 2: {
                    if (action == 2) {
                        // Value 0 is the buy or sell entry and value 1 is cancel; both close the
                        // confirm level.
                        if (value == 0) {
                            if (this.isBuying) {
                                this.game.coins -= item.price;
                                GameData.adjustItemCount(item.id, 1);
                            }
                            else {
                                // Integer math truncates the sale price: a price of 25 pays 25 *
                                // 70 / 100 = 17 coins.
                                this.game.coins += item.price * 70 / 100;
                                GameData.adjustItemCount(item.id, -1);
                                // The list is rebuilt after a sale, so an item with nothing left
                                // to sell disappears.
                                this.loadSellList();
                            }
                        }
                        this.menu.closing = 1;
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        this.menu.paint(this, g);
    }

    @Override
    public boolean paintOverlay(final Graphics g, final int level) {
        final int type = this.menu.typeAt(level);
        if (type > 0) {
            return false;
        }
        GoodsItem item = null;
        // An empty list makes objectAt fail; then no panel is drawn.
        try {
            item = (GoodsItem)this.menu.objectAt(level);
        }
        catch (Exception e) {
            return false;
        }
        final int panelW = this.menu.panelWidth;
        // The panel starts at the menu height plus twice the padding plus 10, and its bottom
        // always lands at 220 minus twice the padding, which is 216 with padding 2.
        final int panelH = 220 - this.menu.height - this.menu.padding * 4 - 10;
        final int panelY = this.menu.height + this.menu.padding * 2 + 10;
        final int panelX = this.menu.panelX;
        int lineY = panelY + 6;
        GameUtil.drawPanel(g, panelX, panelY, panelW, panelH, this.menu.padding);
        if (item != null) {
            g.setColor(16777215);
            String label;
            int price;
            if (this.isBuying) {
                label = "买入价格";
                price = item.price;
            }
            else {
                label = "卖出价格";
                price = item.price * 70 / 100;
            }
            g.drawString(label, 3 + panelX, lineY, 0);
            GameUtil.drawNumber(price, false, 0, g, 72 + panelX, lineY);
        }
        // The coin line goes 20 pixels below the price line, after a divider that extends one
        // padding past the panel on each side.
        lineY += 20;
        g.setColor(7630661);
        g.drawLine(this.menu.panelX - this.menu.padding, lineY, this.menu.panelX + this.menu.panelWidth + this.menu.padding, lineY);
        lineY += 4;
        g.setColor(16777215);
        g.drawString("剩余银币", 3 + panelX, lineY, 0);
        GameUtil.drawNumber(this.game.coins, false, 0, g, 72 + panelX, lineY);
        GameUtil.drawFrame(g, panelX, panelY, panelW, panelH, this.menu.padding);
        return false;
    }

    @Override
    public void paintRow(final Graphics g, final int level, final Object entry, final int row, final int x, final int y) {
        final int type = this.menu.typeAt(level);
        if (type == 0) {
            final GoodsItem item = (GoodsItem)entry;
            // Stars are right-aligned, ending 2 pixels before the value column.
            GameUtil.drawStars(item, g, x + this.menu.panelWidth - this.menu.padding - this.menu.valueWidth - 2, y);
            if (!this.isBuying) {
                // Only the spare count (count minus status) is shown, and only when it is above 1;
                // frame count - 1 is used, so 3 spare draws frame 2.
                final int count = item.count - item.status;
                if (count > 1) {
                    GameData.getImage("goodsnum").drawFrame(g, count - 1, x + 8, y + 6);
                    g.setClip(0, 0, 176, 220);
                }
            }
        }
    }
}

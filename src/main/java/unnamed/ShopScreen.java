/*
 * Runs a server shop through update, one subStep per call, while paint draws the current message.
 * List requests build entries. Directory mode reads an id and two texts for each entry. Goods mode
 * reads an id and a length-prefixed block, which GameData.readItem parses. The names and
 * descriptions of the entries are copied into items, the only vector that list shows, so row
 * positions index entries directly. A purchase checks coins and the owned count locally, charges
 * the coins and adds one item, and only then tells the server.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Server shop: state 0 tests the connection, 1 logs in, 2 browses directories and goods, 3
 * confirms and buys. Each entry is {id, name, second text, GoodsItem}; the fourth field is set
 * only for goods.
 */
public final class ShopScreen extends ScrollPanel {

    /**
     * Single-level menu over items. paintOverlay places it each frame, and paintRowBase draws the
     * goods rows.
     */
    private MenuList list;

    /**
     * Refilled from entries in subStep 3. The list holds this same vector, so refilling it changes
     * the rows shown.
     */
    private Vector items;

    /**
     * Last list reply, one row per entry. It is emptied when state 2 starts and when a reply is
     * rejected or fails, so later indexing sees zero rows rather than stale ones.
     */
    private Object entries[][];

    /**
     * Field 0 of the chosen directory entry, placed after directory_id= in the goods list request.
     */
    private String directoryId;

    /**
     * Index into entries of the goods chosen in state 2. State 3 reads the price, the item and the
     * goods id from it.
     */
    private int selectedIndex;

    /**
     * In state 0 it records a refused or failed connection test. In state 3 it records a refused
     * purchase, which also skips the buy request.
     */
    private boolean failed;

    /**
     * Chooses the list request, the entry layout and whether paintRowBase draws the rows itself.
     */
    private boolean inDirectory;

    private int subStep;

    public ShopScreen(GameCanvas game)
    {
        super(game);

        items = new Vector();

        list = new MenuList(
                new Vector[] {
                    items
                }, new short[][] {
                    {
                    		176 - 8, 6, 2, 1, 0, -1, -1
                    }
                });

        list.padding = 2;
    }

    /**
     * Each activation restarts at the connection test. Entries are rebuilt once state 2 begins.
     */
    public final void onActiveChanged(boolean active)
    {
        if (active) {
            accountId = GameUtil.loadName();

            state = 0;
            failed = false;
            subStep = 0;
        }
    }

    private void goToMenu()
    {
        game.runScript(new String[] { "stage", "4", "0" }, false);
    }

    /**
     * Reads exactly length bytes, looping because read may return fewer than asked. For example,
     * length 2500 is read in chunks of at most 1024, such as 1024, 1024 and 452. Length 0 returns
     * an empty array without reading. A negative length, or the end of the stream before all bytes
     * arrive, throws. The output buffer starts at min(length, 1024), so a small block gets a small
     * buffer.
     */
    private static byte[] readBlock(DataInputStream in, int length) throws IOException
    {
        if (length < 0) {
            throw new IOException();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        byte chunk[] = new byte[1024];

        while (length > 0) {
            int n = in.read(chunk, 0, Math.min(length, chunk.length));

            if (n < 0) {
                throw new EOFException();
            }

            out.write(chunk, 0, n);
            length -= n;
        }

        return out.toByteArray();
    }

    public final void update()
    {
        switch (state) {
            case 0:

                if (subStep == 0) {
                    message = "\u6b63\u5728\u6d4b\u8bd5\u670d\u52a1\u5668\u8fde\u63a5\uff0c\u8bf7\u7a0d\u7b49\u2026\u2026";

                    ++subStep;
                } else if (subStep == 1) {
                    String url = NetworkThread.getBaseUrl() + "/BusinessServlet?action=connect";

                    try {
                        DataInputStream in = NetworkThread.getInstance().request(url, null, false);

                        // The reply's text is shown whatever its boolean is. A false boolean or an
                        // exception only changes what key 4 does: it retests instead of going on.
                        failed = !in.readBoolean();

                        message = new StringBuffer(in.readUTF()).append("||").append(leftSoftKey)
                                .append("\u7ee7\u7eed|").append(rightSoftKey).append("\u9000\u51fa").toString();
                    } catch (Exception exception) {
                        message = "(\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc)\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u624b\u673a\u7684\u7f51\u7edc\u529f\u80fd\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|" + "(\u53d6\u6d88\u952e)\u9000\u51fa";

                        failed = true;
                    }

                    ++subStep;
                } else {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        // With failed set, state stays 0 and subStep 0 runs the test again.
                        if (!failed) {
                            state = 1;
                        }

                        subStep = 0;
                    }

                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        goToMenu();

                        return;
                    }
                }

                break;
            case 1:

                if (subStep == 0) {
                    message = "\u6b63\u5728\u767b\u9646\u670d\u52a1\u5668\u9a8c\u8bc1\u7528\u6237\uff0c\u8bf7\u7a0d\u7b49\u2026\u2026";

                    ++subStep;
                } else if (subStep == 1) {
                    try {
                        String url = NetworkThread.getBaseUrl() + "/BusinessServlet?action=login";

                        String data = new StringBuffer("member_id=").append(accountId).toString();

                        DataInputStream in = NetworkThread.getInstance().request(url, data.getBytes(), false);

                        // Same login exchange as ArchiveScreen2. Success goes to browsing, and
                        // failure or an exception waits for key 4 to retry or key 5 to leave.
                        if (in.readBoolean()) {
                            subStep = 0;

                            state = 2;
                        } else {
                            message = "(\u7528\u6237\u9a8c\u8bc1\u5931\u8d25)\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u9519\u8bef\u6216\u5c1a\u672a\u6ce8\u518c\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";

                            scrollOffset = 0;
                            ++subStep;
                        }
                    } catch (Exception exception) {
                        message = "(\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc)\uff0c\u8bf7\u91cd\u65b0\u8bbe\u7f6e\u624b\u673a\u7684\u7f51\u7edc\u529f\u80fd\u3002||(\u786e\u5b9a\u952e)\u91cd\u8bd5|(\u53d6\u6d88\u952e)\u9000\u51fa";

                        scrollOffset = 0;
                        ++subStep;
                    }
                } else {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        subStep = 0;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        goToMenu();

                        return;
                    }
                }

                break;
            case 2:

                if (subStep == 0) {
                    message = "\u8bfb\u53d6\u6570\u636e\u4e2d\u2026\u2026";

                    // Browsing always starts at the directory level with no rows.
                    entries = new Object[0][];
                    inDirectory = true;

                    ++subStep;
                } else if (subStep == 1) {
                    // Re-entry point when switching between directories and goods. It keeps the
                    // inDirectory value set by the caller and shows the loading text for one frame
                    // before the blocking request.
                    message = "\u8bfb\u53d6\u6570\u636e\u4e2d\u2026\u2026";

                    ++subStep;
                } else if (subStep == 2) {
                    StringBuffer url = new StringBuffer();

                    url.append(NetworkThread.getBaseUrl()).append("/BusinessServlet?action=list");

                    if (inDirectory) {
                        url.append("&mode=directory");
                    } else {
                        url.append("&mode=goods&directory_id=").append(directoryId);
                    }

                    try {
                        DataInputStream in = NetworkThread.getInstance().request(url.toString(), null, false);

                        if (in.readBoolean()) {
                            int count = in.readInt();

                            // A negative count is turned into an exception, so the catch below
                            // leaves the list empty.
                            if (count < 0) {
                                throw new IOException();
                            }

                            Vector received = new Vector();

                            for (int i = 0; i < count; ++i) {
                                Object entry[] = new Object[4];

                                entry[0] = in.readUTF();

                                if (inDirectory) {
                                    entry[1] = in.readUTF();
                                    entry[2] = in.readUTF();
                                } else {
                                    // Each goods item is parsed from its own stream over its
                                    // block, so readItem cannot read past it into the next entry.
                                    byte buffer[] = readBlock(in, in.readInt());

                                    GoodsItem item = GameData.readItem(new DataInputStream(new ByteArrayInputStream(buffer)));

                                    entry[1] = item.name;
                                    entry[2] = item.description;
                                    entry[3] = item;

                                    System.gc();
                                }

                                received.addElement(entry);
                            }

                            entries = new Object[received.size()][];
                            received.copyInto(entries);
                        } else {
                            entries = new Object[0][];
                        }
                    } catch (Exception exception) {
                        // Any error leaves an empty list rather than part of a reply.
                        entries = new Object[0][];
                    }

                    ++subStep;
                } else if (subStep == 3) {
                    if (inDirectory) {
                        message = "\u8bf7\u9009\u62e9\u5546\u54c1\u76ee\u5f55";
                    } else {
                        message = "\u9009\u62e9\u8981\u4e70\u7684\u5546\u54c1";
                    }

                    // Parallel arrays for fillItems, with every mode set to -1.
                    String names[] = new String[entries.length];
                    String descriptions[] = new String[names.length];
                    int listModes[] = new int[names.length];

                    for (int i = 0; i < names.length; ++i) {
                        names[i] = (String) entries[i][1];
                        descriptions[i] = (String) entries[i][2];
                        listModes[i] = -1;
                    }

                    GameUtil.fillItems(items, names, descriptions, listModes);

                    ++subStep;
                } else if (subStep == 4) {
                    // valueAt maps the cursor position to the index of an entry. Action 2 opens
                    // the row and action 3 goes back.
                    int action = list.action();
                    int index = list.valueAt(list.index);

                    if (action == 2) {
                        if (inDirectory) {
                            directoryId = (String) entries[index][0];
                            inDirectory = false;
                            // Going to subStep 1 rather than 0 keeps inDirectory false, so the
                            // next request loads goods.
                            subStep = 1;
                        } else {
                            GoodsItem item = (GoodsItem) entries[index][3];

                            // Goods whose server copy has a count of 9 or more cannot be picked.
                            if (!(item != null && item.count >= 9)) {
                                selectedIndex = index;
                                state = 3;
                                subStep = 0;
                            }
                        }
                    }

                    if (action == 3) {
                        if (inDirectory) {
                            goToMenu();

                            return;
                        }

                        // Backing out of goods reloads the directory list. At the directory level,
                        // backing out leaves the shop.
                        inDirectory = true;
                        subStep = 1;
                    }
                }

                break;
            case 3:

                if (subStep == 0) {
                    GoodsItem item = (GoodsItem) entries[selectedIndex][3];

                    message = new StringBuffer("\u7269\u54c1\u4ef7\u503c").append(item.price).append("\u94f6\u5e01\uff0c\u60a8\u786e\u5b9a\u8981\u8d2d\u4e70\u4e48\uff1f||").append(leftSoftKey).append("\u8d2d\u4e70|")
                            .append(rightSoftKey).append("\u653e\u5f03").toString();

                    scrollOffset = 0;
                    ++subStep;
                } else if (subStep == 1) {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        ++subStep;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        // Declining returns to subStep 3, which refills the rows from the stored
                        // entries without a new request.
                        state = 2;
                        subStep = 3;

                        return;
                    }
                } else if (subStep == 2) {
                    GoodsItem item = (GoodsItem) entries[selectedIndex][3];

                    if (game.coins >= item.price) {
                        // When no local item has this id, the server copy is cached first, and
                        // then the local copy is read back.
                        if (GameData.getItem(item.id) == null) {
                            GameData.cacheItem(item);
                        }

                        GoodsItem owned = GameData.getItem(item.id);

                        // The limit is on the local count. An owned count of 8 can be bought up to
                        // 9, and a count of 9 is refused.
                        if (owned.count > 8) {
                            message = new StringBuffer("(\u8d2d\u4e70\u5931\u8d25)\uff0c\u8be5\u7269\u54c1\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650\u3002||").append(leftSoftKey).append("\u7ee7\u7eed").toString();
                            failed = true;
                        } else {
                            // Coins and the count change locally before the server is told.
                            game.coins -= item.price;

                            GameData.adjustItemCount(owned.id, +1);

                            message = new StringBuffer("(\u8d2d\u4e70\u6210\u529f)\uff0c\u8bf7\u9000\u51fa\u6e38\u620f\u524d\u52a1\u5fc5\u5b58\u6863\u3002||").append(leftSoftKey).append("\u7ee7\u7eed").toString();
                            failed = false;
                        }
                    } else {
                        message = new StringBuffer("(\u8d2d\u4e70\u5931\u8d25)\uff0c\u60a8\u7684\u94b1\u4e0d\u591f\u4e86\uff0c\u52aa\u529b\u5730\u6323\u5427\u2026\u2026||").append(leftSoftKey).append("\u7ee7\u7eed").toString();
                        failed = true;
                    }

                    if (!failed) {
                        // Sent only after a local success, with field 0 of the entry as goods_id.
                        // The reply is not read.
                        String url = NetworkThread.getBaseUrl() + "/BusinessServlet?action=buy&goods_id=" + entries[selectedIndex][0];

                        NetworkThread.getInstance().request(url, null, false);
                    }

                    ++subStep;
                } else {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();

                        // Returns to the goods rows through subStep 3, without reloading them.
                        state = 2;
                        inDirectory = false;
                        subStep = 3;
                    }
                    if (KeyState.isKeyDown(5)) {
                        KeyState.clearKeys();

                        goToMenu();

                        return;
                    }
                }

                break;
        }
    }

    /**
     * In state 2 the message box takes the height left above the list. For example, list.height
     * 100 gives a box 220 - 100 - 18 = 102 pixels high. The other states use the scrolling panel.
     */
    public final void paint(Graphics g)
    {
        if (state == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);

            GameUtil.drawPanel(g, originX, originY, width, 220 - list.height - 18, 2);
            GameUtil.drawFrame(g, originX, originY, width, 220 - list.height - 18, 2);

            g.setColor(16777215);

            GameUtil.drawText(message, width, 0, 99, g, originX + 2, originY + 2);

            list.paint(this, g);
        } else {
            scrollInput();
            drawPanel(g, message);
        }
    }

    /**
     * Draws goods rows only once the list is showing them. It puts the name on the left and the
     * stars at panelWidth - padding - valueWidth - 2 from the row's x. Then it resets the clip to
     * the full 176 by 220 screen.
     */
    public final boolean paintRowBase(Graphics g, int level, Object entry, int row, int x, int y)
    {
        if (!inDirectory && subStep == 4) {
            g.setColor(16777215);
            g.drawString((String) entries[row][1], x, y, 0);

            GameUtil.drawStars((GoodsItem) entries[row][3], g, x + list.panelWidth - list.padding - list.valueWidth - 2, y);

            g.setClip(0, 0, 176, 220);

            return true;
        } else {
            return false;
        }
    }

    public final boolean paintOverlay(Graphics g, int level)
    {
        // Puts the list 4 pixels above the bottom of the 220-pixel screen: list.height 100 gives
        // listY 116.
        list.listY = 220 - list.height - 4;

        return false;
    }
}

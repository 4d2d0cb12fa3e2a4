package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stack of open levels, each showing one of the lists. A chosen row opens the list named by its
 * object's listMode (GameCharacter.listIndex for party rows) on the next call to action. The spec of
 * a list is: width, rows shown, value width, scroll bar (1), centred labels (1), x and y, where -1
 * places the list beside the chosen row of the level below it.
 */
public final class MenuList {
    public int index;
    public int closing;
    public int padding;
    public int height;
    public int listY;
    public int panelWidth;
    public int panelX;
    public int valueWidth;
    public int textScroll;
    private Vector[] lists;
    private short[][] spec;
    private int[] types = new int[8];
    private boolean[] enabled = new boolean[8];
    private int[] levelX = new int[8];
    private int[] levelY = new int[8];
    private int[] rows;
    private int[] tops;
    private int opening = -1;
    private int holdTicks;
    private int ticks;

    public MenuList(Vector[] lists, short[][] spec) {
        this.lists = lists;
        this.spec = spec;
        rows = new int[lists.length];
        tops = new int[lists.length];
    }

    public final void reset() {
        index = 0;
        types[0] = 0;
        opening = -1;
        closing = 0;
        enabled[0] = false;
    }

    public final int typeAt(int level) {
        return types[level];
    }

    public final int valueAt(int level) {
        return rows[types[level]];
    }

    /**
     * The object of the chosen row, with an item id resolved to its item; null for an empty list.
     */
    public final Object objectAt(int level) {
        return rowObject(lists[types[level]], valueAt(level));
    }

    public final void setValueAt(int list, int row) {
        rows[list] = Math.max(row, 0);
        tops[list] = 0;
    }

    /**
     * An enabled level has every row chosen at once.
     */
    public final void setEnabledAt(int level, boolean on) {
        enabled[level] = on;
    }

    /**
     * Opens or closes what the last call or the screen asked for, then reads the keys: up and down
     * move the row, key 4 chooses it (2) and key 5 backs out (3); 0 when nothing happened.
     */
    public final int action() {
        if (opening >= 0) {
            types[++index] = opening;
            opening = -1;
        }
        if (closing == 1) {
            closing = 0;
            if (index > 0) {
                enabled[index--] = false;
            }
        }
        int type = types[index];
        int size = lists[type].size();
        if (rows[type] >= size) {
            rows[type] = Math.max(size - 1, 0);
        }
        int move = KeyState.isKeyDown(0) ? -1 : KeyState.isKeyDown(2) ? 1 : 0;
        if (move == 0) {
            holdTicks = 0;
        } else if (holdTicks++ == 0 || holdTicks > 4 && holdTicks % 2 == 0) {
            if (size > 0) {
                rows[type] = (rows[type] + move + size) % size;
            }
            textScroll = 0;
            ticks = 0;
        }
        if (++ticks % 15 == 0) {
            textScroll++;
        }
        if (KeyState.isKeyDown(4)) {
            KeyState.clearKeys();
            Object chosen = objectAt(index);
            if (chosen == null) {
                return 0;
            }
            int next = chosen instanceof GoodsItem ? ((GoodsItem) chosen).listMode
                    : chosen instanceof GameCharacter ? ((GameCharacter) chosen).listIndex : -1;
            if (next >= 0) {
                opening = next;
            }
            return 2;
        }
        if (KeyState.isKeyDown(5)) {
            KeyState.clearKeys();
            if (index > 0) {
                closing = 1;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Paints every open level from the bottom up. The screen's paintOverlay runs before each level
     * with the level's size set and may move listY; returning true leaves the list unpainted.
     */
    public final void paint(Screen screen, Graphics g) {
        for (int level = 0; level <= index; level++) {
            int type = types[level];
            short[] s = spec[type];
            Vector list = lists[type];
            int shown = Math.max(Math.min(list.size(), s[1]), 1);
            panelWidth = s[0];
            valueWidth = s[2];
            height = shown * 18;
            if (level == 0 || s[5] >= 0) {
                panelX = s[5] >= 0 ? s[5] : (176 - panelWidth) / 2;
                listY = s[6] >= 0 ? s[6] : 4;
            } else {
                int below = types[level - 1];
                panelX = Math.min(levelX[level - 1] + spec[below][0] + padding * 2 + 4, 172 - panelWidth);
                listY = Math.min(levelY[level - 1] + (rows[below] - tops[below]) * 18, 216 - height);
                if (s[6] >= 0) {
                    listY = s[6];
                }
            }
            if (screen.paintOverlay(g, level)) {
                continue;
            }
            levelX[level] = panelX;
            levelY[level] = listY;
            int row = rows[type];
            if (row < tops[type]) {
                tops[type] = row;
            } else if (row >= tops[type] + shown) {
                tops[type] = row - shown + 1;
            }
            GameUtil.drawPanel(g, panelX, listY, panelWidth, height, padding);
            boolean cursor = screen.isCursorAt(level);
            for (int i = tops[type]; i < list.size() && i < tops[type] + shown; i++) {
                int y = listY + (i - tops[type]) * 18;
                Object o = rowObject(list, i);
                if (cursor && (i == row || enabled[level])) {
                    g.setColor(9530440);
                    g.fillRect(panelX, y, panelWidth, 18);
                }
                if (!screen.paintRowBase(g, level, o, i, panelX + 2, y)) {
                    String label = o instanceof GoodsItem ? ((GoodsItem) o).name
                            : o instanceof GameCharacter ? ((GameCharacter) o).name : String.valueOf(o);
                    int x = s[4] == 1 ? panelX + (panelWidth - GameUtil.textWidth(label)) / 2 : panelX + 2;
                    GameUtil.drawText(label, 0, 0, 1, g, x, y);
                }
                screen.paintRow(g, level, o, i, panelX + 2, y);
            }
            if (s[3] == 1 && list.size() > shown) {
                g.setColor(11184810);
                g.fillRect(panelX + panelWidth - 3, listY + tops[type] * height / list.size(), 3, shown * height / list.size());
            }
            GameUtil.drawFrame(g, panelX, listY, panelWidth, height, padding);
        }
    }

    private static Object rowObject(Vector list, int row) {
        if (row >= list.size()) {
            return null;
        }
        Object o = list.elementAt(row);
        return o instanceof FrameKey ? GameData.getItem(((FrameKey) o).id) : o;
    }
}

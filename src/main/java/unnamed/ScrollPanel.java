/*
 * Base for text screens: draws a string in a bordered 168 by 212 panel at (4,4) with a vertical
 * scroll bar. scrollInput turns keys 0 and 2 into a scroll direction and hold counter, and
 * drawPanel applies it after measuring the text, so scrollInput should run first each frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollPanel extends Screen {
    public String accountId;
    public int state;
    public int width = 168;
    public int height = 212;
    public int originX = 4;
    public int originY = 4;
    public int scrollBarX = originX + width - 3;
    public int minThumb = height / 18;
    public int borderStyle = 2;
    public String message;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
    public int scrollOffset;
    public int scrollDir;
    public int holdTicks;
    public String rightSoftKey;
    public String leftSoftKey;

    public ScrollPanel(GameCanvas game) {
        super(game);
        rightSoftKey = "(右软键)";
        leftSoftKey = "(左软键)";
    }

    /**
     * A press sets holdTicks to 3 and the increment below makes it 4, so drawPanel scrolls and
     * sets it to 1. On the next frame the count is not 0, so the key is ignored and the count
     * resets. While a key is held, the text thus moves 1 px every other frame; key 0 moves toward
     * the top.
     */
    public final void scrollInput() {
        if (KeyState.isKeyDown(0) && holdTicks == 0) {
            scrollDir = 1;
            holdTicks = 3;
        } else if (KeyState.isKeyDown(2) && holdTicks == 0) {
            scrollDir = -1;
            holdTicks = 3;
        } else {
            scrollDir = 0;
        }
        if (scrollDir != 0) {
            holdTicks++;
        } else {
            holdTicks = 0;
        }
    }

    public final void drawPanel(Graphics g, String text) {
        GameUtil.drawPanel(g, originX, originY, width, height, borderStyle);
        int totalHeight = GameUtil.drawText(text, width - 4, -scrollOffset, 11, g, originX + 2, originY + 2);

        if (holdTicks > 3) {
            scrollOffset += scrollDir;
            // scrollOffset stays between minThumb - totalHeight and 0; e.g. with minThumb 212 / 18
            // = 11 and 300 px of text, the lowest offset is -289.
            if (scrollOffset < minThumb - totalHeight) {
                scrollOffset = minThumb - totalHeight;
            }
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            holdTicks = 1;
        }

        // The clip is reset to the full 176 by 220 area before the bar is drawn.
        g.setClip(0, 0, 176, 220);
        g.setColor(6710886);
        g.fillRect(scrollBarX, originY, 3, height);
        if (totalHeight > minThumb) {
            g.setColor(11184810);
            // Example: totalHeight 300 and offset -150 give thumbY 150 * 212 / 300 = 106 and
            // thumbH 11 * 212 / 300 = 7. A thumb ending within 2 px of the bottom is stretched to
            // reach it.
            int thumbY = -scrollOffset * height / totalHeight;
            int thumbH = minThumb * height / totalHeight;
            if (Math.abs(thumbY + thumbH - height) < 2) {
                thumbH = height - thumbY;
            }
            g.fillRect(scrollBarX, originY + thumbY, 3, thumbH);
        }
        GameUtil.drawFrame(g, originX, originY, width, height, borderStyle);
    }
}

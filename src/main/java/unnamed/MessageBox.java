/*
 * Shows one modal text box at a time. It is either a centered box that closes by itself, or a
 * bottom box that reveals text a few characters per frame, pages it two lines at a time and may
 * offer a row of choices. show fills the state and raises the canvas's modalCount and
 * repaintCount. update reads keys and dismisses the box, lowering both counts and storing the
 * chosen option in lastSelected. paint draws the text and also advances the reveal. Text in
 * parentheses gets a second color, '|' forces a line break, and '"' is not drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a generic message window
public final class MessageBox {
    public GameCanvas canvas;
    private boolean active;
    public int boxX;
    public int boxY;
    private String text;
    private String options;
    private Vector optionList;
    private int selected;
    /**
     * Index of the first character of the current page; paint skips drawing the characters before
     * it.
     */
    private int revealEnd;
    /**
     * Number of characters of text revealed so far.
     */
    private int visibleChars;
    private boolean centered;
    private boolean revealing;
    private int tick;
    /**
     * Updates counted since a centered box opened.
     */
    private int autoCloseTicks;
    private int boxWidth;
    private int boxHeight;

    public MessageBox(final GameCanvas canvas) {
        this.optionList = new Vector();
        this.canvas = canvas;
    }

    public final boolean isClosed() {
        return !this.active;
    }

    public final void show(final String title, final String body, final String options, final boolean centered) {
        // A call while a box is open is ignored, so the counters are raised at most once per box.
        if (this.active) {
            return;
        }
        ++this.canvas.modalCount;
        ++this.canvas.repaintCount;
        final StringBuffer builder = new StringBuffer();
        if (title != null) {
            // The title is wrapped in parentheses with a full-width colon, so paint draws it in
            // the highlight color.
            builder.append('(').append(title).append('\uff1a').append(')');
        }
        if (body.length() > 0) {
            builder.append(body);
        }
        this.text = builder.toString();
        this.options = options;
        this.centered = centered;
        // While revealing, the text is still being shown; after that the box waits for a key.
        this.revealing = true;
        this.active = true;
        this.autoCloseTicks = 0;
        this.visibleChars = 0;
        this.revealEnd = 0;
        // A centered box is sized to the body, shown in full at once, and placed in the middle of
        // a 176 by 220 area; for a body 60 pixels wide it is 64 by 20 at (56, 100).
        if (centered) {
            this.boxWidth = GameUtil.textWidth(body) + 4;
            this.boxHeight = 20;
            this.boxX = (176 - this.boxWidth) / 2;
            this.boxY = (220 - this.boxHeight) / 2;
            this.visibleChars = body.length();
        }
        else {
            // Other boxes are 168 by 36 at (4, 180), 4 pixels in from the edges of that area.
            this.boxWidth = 176 - 8;
            this.boxHeight = 36;
            this.boxX = 4;
            this.boxY = 220 - this.boxHeight - 4;
        }
        if (options != null) {
            this.selected = 0;
            this.optionList.removeAllElements();
            int index = 0;
            // Options are split on '|', and the text after the last '|' is always added, so
            // "Yes|No" gives two options and a trailing '|' gives an empty last one.
            for (int i = 0; i < options.length(); ++i) {
                if (options.charAt(i) == '|') {
                    this.optionList.addElement(options.substring(index, i));
                    index = i + 1;
                }
            }
            this.optionList.addElement(options.substring(index, options.length()));
        }
    }

    public final void update() {
        if (!this.active) {
            return;
        }
        boolean dismiss = false;
        if (this.centered) {
            // The counter rises before the test, so a centered box closes on its 17th update
            // without any key.
            if (++this.autoCloseTicks > 16) {
                dismiss = true;
            }
        }
        else if (!this.revealing) {
            if (KeyState.isKeyDown(4)) {
                // Key 4 starts the next page from where drawing stopped, or closes the box if the
                // whole text is already shown.
                this.revealing = true;
                this.revealEnd = this.visibleChars;
                if (this.visibleChars == this.text.length()) {
                    dismiss = true;
                }
                KeyState.clearKeys();
            }
            if (this.options != null) {
                // Key 3 moves the choice back and key 1 moves it forward, clamped to the first and
                // last option.
                if (KeyState.isKeyDown(3)) {
                    if (--this.selected < 0) {
                        this.selected = 0;
                    }
                    KeyState.clearKeys();
                }
                if (KeyState.isKeyDown(1)) {
                    if (++this.selected >= this.optionList.size()) {
                        this.selected = this.optionList.size() - 1;
                    }
                    KeyState.clearKeys();
                }
            }
        }
        if (dismiss) {
            if (this.options != null) {
                this.canvas.lastSelected = this.selected;
            }
            this.active = false;
            --this.canvas.modalCount;
            --this.canvas.repaintCount;
        }
        ++this.tick;
    }

    public final void paint(final Graphics g) {
        if (!this.active) {
            return;
        }
        GameUtil.drawPanel(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 2);
        int lines = 0;
        int index = 0;
        int textX = this.boxX;
        int textY = this.boxY;
        char ch = '\0';
        g.setColor(16777215);
        if (!this.centered) {
            final Bitmap ascii = GameData.getImage("ascii");
            textX += 3;
            while (true) {
                // Characters before revealEnd are walked through without drawing, but their color
                // markers still apply, so a colored span that crosses a page break keeps its
                // color.
                while (index < this.visibleChars) {
                    ch = this.text.charAt(index);
                    if (ch == '(') {
                        g.setColor(16773250);
                    }
                    else if (ch == ')') {
                        g.setColor(16777215);
                    }
                    else if (ch == '|' && index >= this.revealEnd) {
                        // Adding a whole box width makes the next drawn character fail the width
                        // test and start a new line.
                        textX += this.boxWidth;
                    }
                    else if (ch != '\"' && index >= this.revealEnd) {
                        // A line wraps once the pen is more than boxWidth minus 19 pixels in; with
                        // width 168 that means past 149. Only two lines fit on one page.
                        if (textX - this.boxX > this.boxWidth - 16 - 3) {
                            ++lines;
                            if (lines < 2) {
                                textX = this.boxX + 3;
                                textY += 18;
                            }
                            else {
                                // box is full: stop here, before the character that did not fit,
                                // until the next key press
                                this.visibleChars = index;
                                this.revealing = false;
                                break;
                            }
                        }
                        if (ch > 0xFF) {
                            // full-width glyph
                            g.drawChar(ch, textX, textY, 0);
                            textX += 16;
                        }
                        else {
                            // half-width glyph
                            ascii.drawFrame(g, ch - 33, textX, textY + 1);
                            // The full clip is set again after each glyph frame is drawn.
                            g.setClip(0, 0, 176, 220);
                            textX += 8;
                        }
                    }
                    ++index;
                }
                break;
            }
            if (!this.revealing) {
                if (this.options == null) {
                    final Bitmap flag = GameData.getImage("flag");
                    // With no options, a waiting marker cycles through four vertical positions as
                    // tick advances.
                    flag.drawFrame(g, 11, 83, 211 + this.tick % 4);
                }
                else {
                    // Options are laid out in one row under the last text line, each 8 pixels
                    // wider than its text, with the selected one on a filled background.
                    textX = this.boxX + 3;
                    textY += 18;
                    final int optionSpacing = 8;
                    index = 0;
                    while (index < this.optionList.size()) {
                        String optText;
                        final int optWidth = GameUtil.textWidth(optText = (String)this.optionList.elementAt(index));
                        if (index == this.selected) {
                            g.setColor(9530440);
                            g.fillRect(textX, textY, optWidth + optionSpacing, 18);
                        }
                        g.setColor(16777215);
                        g.drawString(optText, textX + optionSpacing / 2, textY, 0);
                        textX += optWidth + optionSpacing;
                        ++index;
                    }
                }
            }
            else {
                final int len = this.text.length();
                if (this.visibleChars < len) {
                    // Each paint while revealing shows two more characters, capped at the text
                    // length; once all are shown, the box starts waiting for a key.
                    this.visibleChars += 2;
                    if (this.visibleChars >= len) {
                        this.visibleChars = len;
                    }
                }
                else {
                    this.revealing = false;
                }
            }
        }
        else {
            // Centered boxes draw the whole text in one call.
            GameUtil.drawText(this.text, 0, 0, 0, g, textX + 2, textY + 1);
        }
        GameUtil.drawFrame(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 2);
    }
}

package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A PNG cut into equal frames, numbered row by row. Without a frame size the whole image is one
 * frame.
 */
public final class Bitmap {
    private Image image;
    private int frameWidth;
    private int frameHeight;

    public Bitmap(DataInputStream in, int index) {
        this(in, index, 0, 0);
    }

    public Bitmap(DataInputStream in, int index, int level) {
        this(in, index, 0, 0);
    }

    public Bitmap(DataInputStream in, int index, int sliceW, int sliceH) {
        try {
            image = Image.createImage(in);
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        frameWidth = sliceW > 0 ? sliceW : image.getWidth();
        frameHeight = sliceH > 0 ? sliceH : image.getHeight();
    }

    public final int getFrameWidth() {
        return frameWidth;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Leaves the clip set to the frame; callers put the full screen clip back.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        int columns = image.getWidth() / frameWidth;
        if (frame < 0 || frame >= columns * (image.getHeight() / frameHeight)) {
            return;
        }
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, 0);
    }
}

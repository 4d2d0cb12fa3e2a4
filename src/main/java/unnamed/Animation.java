package unnamed;

/**
 * An animation entry read by GameData.loadAnimations: its name, run-length data, frame rectangles,
 * mount points and bounding boxes.
 */
public final class Animation {
    public String name;
    public int[] rle;
    public short[] rect;
    public short[] mnt;
    public short[] bb;

    public Animation(String name, int[] rle, short[] rect, short[] mnt, short[] bb) {
        this.name = name;
        this.rle = rle;
        this.rect = rect;
        this.mnt = mnt;
        this.bb = bb;
    }
}

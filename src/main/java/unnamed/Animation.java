package unnamed;

/**
 * An animation entry read by GameData.loadAnimations: its name, run-length data, frame rectangles,
 * mount points and bounding boxes.
 */
public final class Animation {
    public String name;
    public int[] rle;
    public short[] rect;
    public short[] mountPoints;
    public short[] boundingBoxes;

    public Animation(String name, int[] rle, short[] rect, short[] mountPoints, short[] boundingBoxes) {
        this.name = name;
        this.rle = rle;
        this.rect = rect;
        this.mountPoints = mountPoints;
        this.boundingBoxes = boundingBoxes;
    }
}

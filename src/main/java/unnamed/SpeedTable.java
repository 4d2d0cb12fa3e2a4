package unnamed;

/**
 * Index tables for actor speeds: pixels per tick (each divides 16, so a step ends on a cell) and
 * ticks per animation frame.
 */
public final class SpeedTable {
    public static final byte[] moveSpeeds = {1, 2, 4, 8, 16};
    public static final byte[] animSpeeds = {8, 6, 4, 2, 1};
}

package unnamed;

/**
 * An integer id used as a hashtable key: items, states and animation frames are looked up by it.
 */
public final class FrameKey {
    public int id;

    public FrameKey() {
    }

    public FrameKey(int id) {
        this.id = id;
    }

    public final int hashCode() {
        return id;
    }

    public final boolean equals(Object other) {
        return other instanceof FrameKey && ((FrameKey) other).id == id;
    }
}

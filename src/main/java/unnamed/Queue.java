package unnamed;

import java.util.Vector;

/**
 * First in, first out: the network thread's buffers and an actor's queue of script lines. size
 * counts the waiting entries.
 */
public final class Queue {
    public int size;
    private Vector entries;

    public Queue(int capacity) {
        entries = new Vector(capacity);
    }

    public Queue(Object[] rows) {
        this(rows.length);
        for (int i = 0; i < rows.length; i++) {
            put(rows[i]);
        }
    }

    public final synchronized void put(Object entry) {
        entries.addElement(entry);
        size = entries.size();
    }

    public final synchronized Object take() {
        Object entry = entries.elementAt(0);
        entries.removeElementAt(0);
        size = entries.size();
        return entry;
    }
}

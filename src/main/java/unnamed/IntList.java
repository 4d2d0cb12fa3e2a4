/*
 * Stores ints in an array that grows when full; clear only resets the count, so the array keeps
 * its capacity.
 */
package unnamed;

/**
 * A growable list of ints; size counts the stored values.
 */
public final class IntList {
    public int size;
    private int[] values;

    public IntList(int capacity) {
        values = new int[capacity];
    }

    public final void add(int value) {
        if (size == values.length) {
            // Doubling plus one lets a zero capacity grow too: 0, then 1, 3, 7.
            int[] grown = new int[size * 2 + 1];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
    }

    public final int get(int index) {
        return values[index];
    }

    public final void clear() {
        size = 0;
    }
}

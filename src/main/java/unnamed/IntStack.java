/*
 * Pushes and pops ints on an array that doubles when full; clear resets the top and keeps the
 * array.
 */
package unnamed;

/**
 * A stack of ints for ConditionParser's operators and operands.
 */
public final class IntStack {
    private int[] values;
    private int top;

    public IntStack(int capacity) {
        values = new int[capacity];
    }

    public final void push(int value) {
        if (top == values.length) {
            int[] grown = new int[top * 2];
            System.arraycopy(values, 0, grown, 0, top);
            values = grown;
        }
        values[top++] = value;
    }

    public final int pop() {
        return values[--top];
    }

    public final int peek() {
        // Reads the top value without removing it, so at least one value must have been pushed.
        return values[top - 1];
    }

    public final void clear() {
        top = 0;
    }
}

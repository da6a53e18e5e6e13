/*
 * Fixed-size array stack: top indexes the last pushed item and is -1 when empty, so size is top +
 * 1. Nothing grows or checks bounds, so pushing past capacity, or peeking or popping an empty
 * stack, throws ArrayIndexOutOfBoundsException.
 */
package app.graph2;

import app.util.Marker;

@Marker
@Deprecated
public class ObjectStack {
    public ObjectStack(int capacity) {
        items = new Object[capacity];
        top = -1;
    }

    public Object peek() {
        return items[top];
    }

    public Object pop() {
        return items[top--];
    }

    public void push(Object item) {
        items[++top] = item;
    }

    public void clear() {
        top = -1;
    }

    public int size() {
        return top + 1;
    }

    public int capacity() {
        return items.length;
    }

    public boolean isEmpty() {
        return top < 0;
    }

    private Object items[];
    private int top;
}

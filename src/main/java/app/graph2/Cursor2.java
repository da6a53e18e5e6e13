package app.graph2;

import javax.annotation.Nullable;

public interface Cursor2 {
    public void reset();
    public boolean hasMore();
    public void advance();
    /**
     * May be null; removeElementsFrom rejects anything not a node or edge.
     */
    public @Nullable Object current();
    public int position();
    public void release();
    public void remove3();
}

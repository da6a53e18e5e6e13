/*
 * Carries an item event together with a locked flag fixed by the constructor, since its setter is
 * private.
 */
package app.view;

import app.util.ItemEvent;

public final class LockableItem<T> extends ItemEvent<T> {
    public LockableItem(T item, boolean locked) {
        super(item);
        setLocked(locked);
    }

    public final boolean isLocked() {
        return locked;
    }

    private final void setLocked(boolean value) {
        locked = value;
    }

    private boolean locked;
}

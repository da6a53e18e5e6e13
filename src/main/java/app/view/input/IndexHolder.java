/*
 * Mutable event argument that carries one integer index, written and read only within this
 * package.
 */
package app.view.input;

import app.util.EventArgs;

final class IndexHolder implements EventArgs {
    final int getIndex() {
        return this.index;
    }

    private int index;

    final void setIndex(final int v) {
        this.index = v;
    }
}

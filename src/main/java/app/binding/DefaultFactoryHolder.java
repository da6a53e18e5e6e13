/*
 * Holds a replaceable, process-wide SelectionFactory whose built-in instance makes an
 * EdgeEndHandle for the owner with the given flag and ignores the tool context.
 */
package app.binding;

import app.view.input.EdgeEndHandle;
import app.view.input.Handle;
import app.view.input.SelectionFactory;
import app.view.input.ToolContext;

final class DefaultFactoryHolder implements SelectionFactory {
    private static SelectionFactory defaultInstance = new DefaultFactoryHolder();

    @Override
    public final Handle createSelection(ToolContext context, Component2 owner, boolean keepAlive) {
        return new EdgeEndHandle(null, owner, keepAlive);
    }

    public static final SelectionFactory getDefault() {
        return defaultInstance;
    }

    /**
     * Replaces the shared instance for every later getDefault caller; the value is stored as
     * given.
     */
    public static final void setDefault(SelectionFactory value) {
        defaultInstance = value;
    }
}

/*
 * Event argument carrying one mutable boolean, false unless the constructor is given true, which
 * callers read and change through the accessors.
 */
package app.view.input;

import app.util.EventArgs;

class FlagHolder implements EventArgs {

    private boolean enabled;

    public FlagHolder() {
        // No-argument form delegates with false, so both constructors share one initialisation
        // path.
        this(false);
    }

    public FlagHolder(boolean enable) {
        this.enabled = enable;
    }

    /**
     * @return the enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

package app.util;

/**
 * Base type of the arguments that listeners receive with an event.
 */
public interface EventArgs {

    /**
     * Arguments of an event that carries no data.
     */
    EventArgs EMPTY = new EventArgs() {
    };
}

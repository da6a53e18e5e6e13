package app.view.input;

import app.util.EventArgs;

/**
 * The arguments a state machine hands to the handlers of a transition it takes.
 */
public class SnapArgs implements EventArgs {
}

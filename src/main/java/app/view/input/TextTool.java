package app.view.input;

/**
 * An input mode that edits the text of an item in place. While such a mode is the current one,
 * the items under it take the pointer on their whole area (see the node styles' hit tests).
 */
public interface TextTool extends InputMode {
}

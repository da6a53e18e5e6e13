package app.view;

/**
 * Installs the focus indicator of an item, looked up on the focused item.
 */
public interface Chain extends StyleProvider {
}

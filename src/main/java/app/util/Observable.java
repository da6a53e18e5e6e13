package app.util;

/**
 * Registers listeners for enter and exit changes. Both methods take the same listener type.
 */
interface Observable {
    void onEnter(ChangeListener<ChangeEvent> listener);
    void onExit(ChangeListener<ChangeEvent> listener);
}

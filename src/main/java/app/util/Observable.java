package app.util;

/**
 * Registers and removes change listeners. Both methods take the same listener type.
 */
interface Observable {
    void addChangeListener(ChangeListener<ChangeEvent> listener);
    void removeChangeListener(ChangeListener<ChangeEvent> listener);
}

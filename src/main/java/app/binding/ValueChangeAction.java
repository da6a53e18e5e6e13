/*
 * An undoable action that replays stored values through setter callbacks: invalidate passes the
 * undo value to the undo setter, and refresh passes the redo value to the redo setter. Every
 * shorter constructor ends in the five-argument one, which fills missing values from
 * DefaultValues.defaultOf() and uses a single consumer as both setters. The values are fixed at
 * construction, so each undo or redo passes the same value again.
 */
package app.binding;

import java.util.function.Consumer;

import app.util.DefaultValues;
import javax.annotation.Nonnull;

/**
 * An undo/redo action that passes stored values to setters.
 */
public final class ValueChangeAction<T> extends NamedUndoableAction {

    /**
     * Creates a new instance.
     */
    public ValueChangeAction(@Nonnull String name, @Nonnull Consumer<T> consumer, T value) {
        // Only the undo value is given; the redo value falls back to the default.
        this(name, consumer, value, DefaultValues.defaultOf());
    }

    /**
     * Creates a new instance.
     */
    public ValueChangeAction(@Nonnull String name, @Nonnull Consumer<T> consumer) {
        this(name, consumer, DefaultValues.<T>defaultOf(), DefaultValues.<T>defaultOf());
    }

    /**
     * Creates a new instance.
     */
    public ValueChangeAction(@Nonnull String name, @Nonnull Consumer<T> consumer, T undoValue, T redoValue) {
        // The one consumer serves as both the undo and the redo setter.
        this(name, consumer, consumer, undoValue, redoValue);
    }

    /**
     * Creates a new instance.
     */
    public ValueChangeAction(@Nonnull String name, @Nonnull Consumer<T> undoSetter, @Nonnull Consumer<T> redoSetter, T undoValue) {
        this(name, undoSetter, redoSetter, undoValue, DefaultValues.defaultOf());
    }

    /**
     * Creates a new instance.
     */
    public ValueChangeAction(@Nonnull String name, @Nonnull Consumer<T> undoSetter, @Nonnull Consumer<T> redoSetter) {
        this(name, undoSetter, redoSetter, DefaultValues.defaultOf(), DefaultValues.defaultOf());
    }

    /**
     * Creates a new instance.
     */
    public ValueChangeAction(@Nonnull String name, @Nonnull Consumer<T> undoSetter, @Nonnull Consumer<T> redoSetter, T undoValue, T redoValue) {
        // The cast chooses the superclass constructor that takes a String as its second parameter.
        super(name, (String) null);
        this.undoConsumer = undoSetter;
        this.redoConsumer = redoSetter;
        this.undoValue = undoValue;
        this.redoValue = redoValue;
    }

    @Override
    public void invalidate() {
        undoConsumer.accept(undoValue);
    }

    @Override
    public void refresh() {
        redoConsumer.accept(redoValue);
    }

    private final Consumer<T> undoConsumer, redoConsumer;
    private final T undoValue, redoValue;
}

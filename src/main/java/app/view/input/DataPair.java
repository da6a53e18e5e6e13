package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pairs a {@link ContextUtil} with an {@link InputState2} and holds an optional value.
 */
class DataPair {

    /**
     * Both halves are fixed at construction; only the value can change, starting as null.
     */
    private final ContextUtil first;

    private Object value;

    @Nullable
    public final Object getValue() {
        return value;
    }

    public final void setValue(@Nullable
                                       Object value) {
        this.value = value;
    }

    public final ContextUtil getFirst() {
        return first;
    }

    private final InputState2 second;
    InputState2 getSecond() {
        return second;
    }

    /**
     * Creates a new pair.
     */
    public DataPair(@Nonnull ContextUtil first, @Nonnull InputState2 second) {
        this.first = first;
        this.second = second;
    }
}

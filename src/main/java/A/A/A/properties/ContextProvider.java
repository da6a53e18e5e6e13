package A.A.A.properties;

import javax.annotation.Nullable;

/**
 * A context that carries the value currently being converted.
 */
public interface ContextProvider {

    /**
     * @return The value currently being converted, or {@code null}.
     */
    @Nullable
    Object getValue();
}

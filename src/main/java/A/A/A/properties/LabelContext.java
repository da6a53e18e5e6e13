package A.A.A.properties;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes one kind of GraphML data: the {@code key} element that declares it and the {@code data}
 * element of each item that has a value other than the default.
 */
public interface LabelContext
{
    /** @return Whether the data is written before or after the content of its item. */
    @Nonnull
    Priority getPriority();

    /** @return The attributes of the {@code key} element besides its id. */
    @Nonnull
    Iterable<OwnedName> getKeyAttributes();

    /** @return The attributes of each {@code data} element besides its key. */
    @Nonnull
    Iterable<OwnedName> getDataAttributes();

    /** Writes the content of the {@code key} element, such as the default value. */
    void writeKeyDefinition(@Nonnull ViewContext context) throws IOException;

    /** @return True if the current item has the default value, so no {@code data} element is written. */
    boolean isDefaultValue(@Nonnull ViewContext context);

    /** Writes the content of the {@code data} element for the current item. */
    void writeValue(@Nonnull ViewContext context) throws IOException;
}

package layout.routing;

import javax.annotation.Nonnull;

/**
 * Builds connections between arbitrary objects; every call returns a Ranked wrapper whose rank can
 * be adjusted.
 */
public interface PathBuilder
{
    /**
     * Creates a new context.
     *
     * @return Object denoting the current context.
     */
    @Nonnull
    Object createContext();

    /**
     * Prepares for another context.
     */
    void reset();

    /**
     * Connects the two given objects.
     *
     * @param source The source object.
     * @param target The target object.
     * @return Wrapper object for the connection with a rank attribute.
     */
    @Nonnull
    Ranked connectNodes(@Nonnull final Object source, @Nonnull final Object target);

    /**
     * Connects the two given objects with the given index and offset.
     *
     * @param source The source object.
     * @param target The target object.
     * @param index The index of the connection.
     * @param offset The offset of the connection.
     * @return Wrapper object for the connection with a rank attribute.
     */
    @Nonnull
    Ranked connectWithIndexAndOffset(@Nonnull final Object source, @Nonnull final Object target, final int index, final int offset);

    /**
     * Connects the two given objects with the given index and offset 0.
     *
     * @param source The source object.
     * @param target The target object.
     * @param index The index of the connection.
     * @return Wrapper object for the connection with a rank attribute.
     */
    @Nonnull
    default Ranked connectWithIndex(@Nonnull final Object source, @Nonnull final Object target, final int index) {
        // Same as connectWithIndexAndOffset with offset 0.
        return this.connectWithIndexAndOffset(source, target, index, 0);
    }

    /**
     * Disconnects the two given objects.
     *
     * @param source The source object.
     * @param target The target object.
     * @return Wrapper object for the connection with a rank attribute.
     */
    @Nonnull
    Ranked disconnectNodes(@Nonnull final Object source, @Nonnull final Object target);

    /**
     * Disconnects the two given objects with the given index and offset.
     *
     * @param source The source object.
     * @param target The target object.
     * @param index The index of the connection.
     * @param offset The offset of the connection.
     * @return Wrapper object for the connection with a rank attribute.
     */
    @Nonnull
    Ranked disconnectWithIndexAndOffset(@Nonnull final Object source, @Nonnull final Object target, final int index, final int offset);

    /**
     * Disconnects the two given objects with the given index and offset 0.
     *
     * @param source The source object.
     * @param target The target object.
     * @param index The index of the connection.
     * @return Wrapper object for the connection with a rank attribute.
     */
    @Nonnull
    default Ranked disconnectWithIndex(@Nonnull final Object source, @Nonnull final Object target, final int index) {
        // Same as disconnectWithIndexAndOffset with offset 0.
        return this.disconnectWithIndexAndOffset(source, target, index, 0);
    }

    /**
     * Links the two given objects.
     *
     * @param source The source object.
     * @param target The target object.
     * @return Wrapper object for the link with a rank attribute.
     */
    @Nonnull
    Ranked linkNodes(@Nonnull final Object source, @Nonnull final Object target);

    /**
     * Adds a wrapper for the given object.
     *
     * @param node The object to wrap.
     * @return Wrapper object with a rank attribute.
     */
    @Nonnull
    Ranked addNode(@Nonnull final Object node);

    /**
     * Returns the wrapper for the given object.
     *
     * @param node The object to look up.
     * @return Wrapper object with a rank attribute.
     */
    @Nonnull
    Ranked findNode(@Nonnull final Object node);

    /**
     * Removes the wrapper for the given object.
     *
     * @param node The object to remove the wrapper for.
     */
    void removeNode(@Nonnull final Object node);
}

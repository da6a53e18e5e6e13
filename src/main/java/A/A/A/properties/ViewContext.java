package A.A.A.properties;

import app.binding.Graph;
import app.binding.Lookup;
import app.util.ListEnumerable;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to the context used during serialization of model elements.
 */
public interface ViewContext extends Lookup {

    /**
     * @return A non-null list of objects held by this context.
     */
    @Nonnull
    ListEnumerable<Object> getGraph();

    /**
     * Looks up an object of the specified type within the context.
     *
     * @param type The class type to look up.
     * @param <T>  The type parameter for the lookup.
     * @return An object of the specified type or {@code null} if no match is found.
     */
    @Nullable
    <T> T lookupInContext(Class<T> type);

    /**
     * @return A non-null {@link GraphMLElementVisitor}.
     */
    @Nonnull
    GraphMLElementVisitor getSettings();

    /**
     * Gets the serializer associated with the current context.
     *
     * @return A non-null {@link GraphMLWriterChain} instance.
     */
    @Nonnull
    GraphMLWriterChain getSerializer();

    /**
     * Retrieves the graph used within the context.
     *
     * @return A non-null {@link Graph} that represents the current graph.
     */
    @Nonnull
    Graph getContext();

    /**
     * Looks up a value in the context using a strongly typed key.
     *
     * @param key The typed key associated with the value.
     * @param <T> The type of value to retrieve.
     * @return The retrieved value, or {@code null} if the key is not found.
     */
    @Nullable
    <T> T lookupKey(@Nonnull TypedKey<T> key);

    /**
     * Writes an item using the specified type.
     *
     * @param formatSpecifier The type used for writing.
     * @param lookup    The context to write with.
     * @param item        The item to be written, may be {@code null}.
     * @throws WriteException If a writing error occurs.
     */
    void writeItem(Type formatSpecifier, @Nonnull ViewContext lookup, @Nullable Object item) throws WriteException;

    /**
     * Serializes {@code context} using the given type.
     *
     * @param formatSpecifier The type used for serialization.
     * @param context    The object to serialize.
     * @throws WriteException If an error occurs during serialization.
     */
    default void serialize(Type formatSpecifier, Object context) throws WriteException {
        // Serializes context with this view context, delegating to ViewContextSupport.
        ViewContextSupport.serialize(formatSpecifier, this, context);
    }

    /**
     * Processes {@code target} with the given type.
     *
     * @param target The object to process.
     * @param formatSpecifier The type to be used.
     * @throws WriteException If an error occurs.
     */
    default void deserialize(Object target, Type formatSpecifier) throws WriteException {
        // Delegates to ViewContextSupport with this context first, whereas the parameter order of
        // this method puts the target first.
        ViewContextSupport.deserialize(this, target, formatSpecifier);
    }

    /**
     * Serializes {@code context} together with {@code target} using the given type.
     *
     * @param formatSpecifier The type used for serialization.
     * @param context    The object to serialize.
     * @param target     The additional object passed along.
     * @throws WriteException If an error occurs during serialization.
     */
    default void serializeWith(Type formatSpecifier, Object context, Object target) throws WriteException {
        // Like serialize, but also passes target along to ViewContextSupport.
        ViewContextSupport.serializeWith(formatSpecifier, this, context, target);
    }

}

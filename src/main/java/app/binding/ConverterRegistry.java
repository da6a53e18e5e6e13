/*
 * Defines a registry that records converters per converter type, with default helpers that turn a
 * function, a two-argument function or a fixed value into a Registration through Lookups, passing
 * this registry along.
 */
package app.binding;

import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;

public interface ConverterRegistry {
    boolean hasConverter(@Nonnull Class converterType);

    void register(@Nonnull Class converterType, @Nonnull Registration binding);

    void unregister(@Nonnull Class converterType, @Nonnull Registration binding);

    /**
     * Without an explicit flag, existing converters are overridden: true is passed on to
     * Lookups.bindFunctionFlagged.
     */
    default <TContext, TResult> Registration createConverter(Class<TContext> source, Class<TResult> target, Function<TContext, TResult> action) {
        return Lookups.bindFunctionFlagged(source, target, this, action, true);
    }

    default <TContext, TResult> Registration createConverter(Class<TContext> source, Class<TResult> target, Function<TContext, TResult> action, boolean overrideExisting) {
        return Lookups.bindFunctionFlagged(source, target, this, action, overrideExisting);
    }

    /**
     * The action gets the source value and a TResult and returns the TResult to use. As with
     * createConverter, the override flag defaults to true.
     */
    default <TContext, TResult> Registration createBiConverter(Class<TContext> source, Class<TResult> target, BiFunction<TContext, TResult, TResult> action) {
        return Lookups.bindBiFunctionFlagged(source, target, this, action, true);
    }

    default <TContext, TResult> Registration createBiConverter(Class<TContext> source, Class<TResult> target, BiFunction<TContext, TResult, TResult> action, boolean overrideExisting) {
        return Lookups.bindBiFunctionFlagged(source, target, this, action, overrideExisting);
    }

    /**
     * Binds the constant rv for the source and target pair; this form takes no override flag.
     */
    default <TContext, TResult> Registration createConstantConverter(Class<TContext> source, Class<TResult> target, TResult rv) {
        return Lookups.bindValue(source, target, this, rv);
    }
}

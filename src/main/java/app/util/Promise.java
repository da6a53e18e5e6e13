/*
 * Wraps a CompletableFuture that callers settle by complete, cancel or fail, while static helpers
 * build or chain CompletionStage values. map and flatMap each create a fresh Promise and register
 * a whenComplete action on the source stage, which settles the new promise from the source outcome
 * or from what the functor returns. Every settling method forwards to the one future, so only the
 * first settle takes effect.
 */
package app.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@Marker @Deprecated
public class Promise<TResult>
{
    private CompletableFuture<TResult> future;

    public Promise()
    {
        this.future = new CompletableFuture<TResult>();
    }


    /**
     * Produces an already finished stage, so non-async actions chained on it run at once in the
     * registering thread.
     */
    @Marker @Deprecated
    public static final <TResult> CompletionStage<TResult> completedWith(TResult result)
    {
        CompletableFuture<TResult> future = new CompletableFuture<TResult>();
        future.complete(result);
        return future;
    }

    /**
     * supplyAsync with no executor runs the supplier on the common ForkJoinPool; an exception from
     * it fails the returned stage.
     */
    public static final <TResult> CompletionStage<TResult> supply(Supplier<TResult> functor)
    {
        return CompletableFuture.supplyAsync(functor);
    }

    public static final void onComplete(CompletionStage stage, Consumer<CompletionStage> consumer)
    {
        // The consumer receives the stage itself, not the result or error, and runs on success and
        // failure alike.
        stage.whenComplete((result, e) -> consumer.accept(stage));
    }

    @Marker @Deprecated
    public static final <TResult, TNewResult> Promise<TNewResult> map(CompletionStage<TResult> future, Function<TResult, TNewResult> functor)
    {
        final Promise<TNewResult> promise = new Promise<TNewResult>();

        // The action runs once the source settles, in whichever thread completes it, or at once
        // here if it is already done.
        future.whenComplete((result, e) ->
        {
            //Must be in the same order as below!
            try
            {
                // Checked before the general e != null branch below, since a CancellationException
                // is also non-null and must take the cancel path.
                if(e instanceof CancellationException)
                {
                    // The functor still runs with null on cancellation and failure, after the
                    // promise is settled.
                    promise.cancel();
                    functor.apply(null);
                    return;
                }
            }
            catch(final CancellationException cancellationException)
            {
                // unwrap returns its argument, so a CancellationException raised by the functor is
                // rethrown as is.
                throw unwrap(cancellationException);
            }

            //Else if we failed, immediately complete now:
            {
                try
                {
                    // Any other exception from the functor in this branch leaves the action, since
                    // promise is already failed and cannot take it.
                    if(e != null)
                    {
                        promise.completeExceptionally(e);
                        functor.apply(null);
                        return;
                    }
                }
                catch(final CancellationException cancellationException)
                {
                    throw unwrap(cancellationException);
                }

                // A result from the functor completes the promise; if the functor throws, the
                // promise fails with that exception.
                try
                {
                    promise.complete(functor.apply(result));
                }
                catch(final Throwable t)
                {
                    promise.completeExceptionally(t);
                }
            }
        });

        return promise;
    }


    @Marker @Deprecated
    public static final <TResult, TNewResult> Promise<TNewResult> flatMap(CompletionStage<TResult> future, Function<TResult, CompletionStage<TNewResult>> functor)
    {
        final Promise<TNewResult> promise = new Promise<TNewResult>();

        // Settles promise from an outcome: cancellation cancels it, another error fails it, and
        // otherwise the inner stage's value completes it.
        final BiConsumer<TNewResult, Throwable> consumer = (result, e) ->
        {
            //Must be in the same order as below!
            try
            {
                if(e instanceof CancellationException)
                {
                    promise.cancel();
                    return;
                }
            }
            catch(final CancellationException cancellationException)
            {
                throw unwrap(cancellationException);
            }


            try
            {
                if(e != null)            //If we failed, immediately complete now:
                {
                    promise.completeExceptionally(e);
                    return;
                }
            }
            catch(final CancellationException cancellationException)
            {
                throw unwrap(cancellationException);
            }

            promise.complete(result);
        };

        // On failure the promise takes the error first, as in map, and the functor still runs with
        // null. Otherwise its returned stage decides the outcome; a null stage or a throwing functor
        // fails the promise.
        future.whenComplete((result, e) ->
        {
            try
            {
                if(e != null)
                {
                    consumer.accept(null, e);
                }
                // On failure this still calls the functor with null and attaches consumer to its
                // stage, but promise is already settled, so that later outcome is ignored.
                functor.apply(e != null ? null : result).whenComplete(consumer);
            }
            catch(final Throwable t)
            {
                promise.completeExceptionally(t);
            }
        });

        return promise;
    }


    @Marker @Deprecated
    public final void complete(TResult result)
    {
        future.complete(result);
    }

    /**
     * CompletableFuture ignores the interrupt flag, so true only settles the future with a
     * CancellationException.
     */
    public final void cancel()
    {
        future.cancel(true);
    }

    @Marker @Deprecated
    public final void completeExceptionally(Throwable e)
    {
        future.completeExceptionally(e);
    }


    /**
     * completeNow, cancelNow and failNow behave exactly like complete, cancel and
     * completeExceptionally.
     */
    public final void completeNow(TResult result)
    {
        future.complete(result);
    }

    public final void cancelNow()
    {
        future.cancel(true);
    }

    public final void failNow(Throwable e)
    {
        future.completeExceptionally(e);
    }

    @Marker @Deprecated
    public final CompletionStage<TResult> getFuture()
    {
        return this.future;
    }


    private static CancellationException unwrap(CancellationException e)
    {
        return e;
    }
}

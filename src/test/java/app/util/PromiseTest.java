/*
 * Checks that a Promise built by flatMap fails with the exact exception of a failed upstream
 * future.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.Test;

class PromiseTest {

    @Test
    void flatMapFailsWithTheUpstreamError() {
        CompletableFuture<String> upstream = new CompletableFuture<>();
        Promise<String> promise = Promise.flatMap(upstream, r -> Promise.completedWith("ok"));
        IllegalStateException error = new IllegalStateException("boom");

        // The upstream fails only after flatMap has been set up, so the failure must be passed on
        // later and not read from an already failed future.
        upstream.completeExceptionally(error);

        ExecutionException thrown = assertThrows(ExecutionException.class,
            () -> ((CompletableFuture<String>) promise.getFuture()).get());
        // get wraps the failure in ExecutionException, and its cause must be the same instance as
        // the upstream error.
        assertSame(error, thrown.getCause());
    }
}

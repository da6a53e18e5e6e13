/*
 * Runs batches of Runnable tasks through an Executor taken from a process-wide current runner,
 * which starts as the thread-pool runner. A caller gets an Executor from newExecutor, passes a
 * list to execute, which returns only after the tasks are done, and then closes it. The pooled
 * form spreads tasks over worker threads, while the inline form runs them one by one on the
 * calling thread.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import app.util.Marker;

/**
 * Abstracts the details of parallelization.
 */
@Marker
@Deprecated
@SuppressWarnings("WeakerAccess")
public abstract class TaskRunner
{
    /**
     * Gets the task runner in use.
     *
     * @return The task runner to use.
     */
    public static final TaskRunner getCurrent()
    {
        return current_;
    }

    /**
     * Sets the task runner to use.
     *
     * @param taskRunner The task runner to use.
     */
    public static final void setCurrent(TaskRunner taskRunner)
    {
        current_ = taskRunner;
    }

    /**
     * Creates a new executor for running a batch of tasks.
     */
    public abstract Executor newExecutor();

    /**
     * Task runner that executes synchronously on the main thread.
     */
    public static final TaskRunner INLINE = new InlineTaskRunner();
    /**
     * Default task runner that maintains a fixed thread pool.
     */
    public static final TaskRunner POOLED = new PooledTaskRunner();
    /**
     * Static fields initialize in textual order, so POOLED must be declared above this line or
     * current_ would start as null.
     */
    private static TaskRunner current_ = POOLED;

    private static class PooledTaskRunner extends TaskRunner
    {
        @Override
        public Executor newExecutor()
        {
            return new PoolExecutor();
        }

        private static class PoolExecutor implements Executor
        {
            @Override
            public void execute(List tasks)
            {
                List<FutureTask> future_tasks = new ArrayList<>();
                for(Object item : tasks) {
                    Runnable task = (Runnable)item;
                    // The wrapper's result is fixed at true, and get() is used only to wait and to
                    // surface a task's exception.
                    FutureTask ft = new FutureTask<>(task, true);
                    future_tasks.add(ft);
                    pool_.execute(ft);
                }

                // Waits in submission order; the first failed task's exception is rethrown wrapped
                // in a RuntimeException, and tasks still running are no longer waited for.
                for(FutureTask ftt : future_tasks) {
                    try {
                        ftt.get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void close()
            {
                pool_.shutdown();
                // Once closed, pool_ is null, so execute must not be called again on this
                // executor.
                pool_ = null;
            }

            private static InterruptedException unwrap(InterruptedException e)
            {
                return e;
            }

            /**
             * Each executor owns its own pool sized to the processor count, so each newExecutor
             * call needs a matching close to shut that pool down.
             */
            private ExecutorService pool_ = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new NamedThreadFactory());

            /**
             * Creates daemon threads.
             */
            static class NamedThreadFactory implements ThreadFactory
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread th = delegate_.newThread(r);
                    // Daemon threads do not keep the JVM alive when a pool is never closed.
                    th.setDaemon(true);
                    return th;
                }

                private final ThreadFactory delegate_ = Executors.defaultThreadFactory();
            }
        }
    }

    private static final class InlineTaskRunner extends TaskRunner
    {
        @Override
        public Executor newExecutor()
        {
            return new InlineExecutor();
        }

        private static class InlineExecutor implements Executor
        {
            @Override
            public void execute(List<Object> tasks)
            {
            // A thrown exception leaves this loop at once, so later tasks in the list are not run.
            for(Object tt : tasks)
                    ((Runnable)tt).run();
            }

            @Override
            public void close()
            {
            }
        }
    }
}

package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Base of the listener chains: one chain either wraps a single listener or holds a list of
 * single-listener chains, which it calls in the order they were added. Chains are immutable;
 * {@link #add} and {@link #remove} return new chains, or null for an empty one.
 *
 * @param <TChain> the chain type itself
 * @param <TListener> the listener type the chain stands for
 */
public abstract class ArrayUtil<TChain extends ArrayUtil<TChain, TListener>, TListener> {

    /**
     * Flow guard read by the bulk helpers; a value other than 0 makes them stop early.
     */
    private static int mode;

    /**
     * Identify a single chain together: two singles are equal when their lock (the owner, or the
     * listener itself) and monitor (the key) are equal, so that a chain made again for removal
     * matches.
     */
    private final Object lock;
    private final Object monitor;
    final TListener listener;
    /**
     * The single-listener chains of a combined chain, or null for a single.
     */
    private final TChain[] chains;

    /**
     * A single chain: lock and monitor decide equality, while the listener does not.
     */
    protected ArrayUtil(final Object lock, final Object monitor, final TListener listener) {
        this.lock = lock;
        this.monitor = monitor;
        this.listener = listener;
        this.chains = null;
    }

    /**
     * Every element must be a single chain: invokeAll reads each element's listener, which is null
     * for a combined chain.
     */
    protected ArrayUtil(final TChain[] chains) {
        this.lock = null;
        this.monitor = null;
        this.listener = null;
        this.chains = chains;
    }

    /**
     * Calls one listener with the packed arguments.
     */
    protected abstract Object invoke(TListener listener, Object... args);

    protected abstract TChain[] newChainArray(int size);

    protected abstract TListener[] newListenerArray(int size);

    /**
     * Creates a combined chain over the given single-listener chains.
     */
    protected abstract TChain wrap(TChain[] chains);

    /**
     * Calls every listener of this chain in order and returns the result of the last one.
     */
    protected final Object invokeAll(final Object[] args) {
        if (chains == null) {
            return invoke(listener, args);
        }
        Object result = null;
        // Every listener gets the same args array, so a change one makes to it is seen by the
        // later ones.
        for (final TChain chain : chains) {
            result = invoke(chain.listener, args);
        }
        return result;
    }

    /**
     * Calls every listener of this chain in order with the packed arguments, from any package;
     * returns the result of the last one.
     */
    public final Object apply(final Object... args) {
        return invokeAll(args);
    }

    /**
     * The listeners of this chain, in calling order.
     */
    public final TListener[] getListeners() {
        final TChain[] singles = singles();
        final TListener[] result = newListenerArray(singles.length);
        for (int i = 0; i < singles.length; i++) {
            result[i] = singles[i].listener;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    TChain[] singles() {
        if (chains != null) {
            return chains;
        }
        // A single is wrapped in a one-element array, so add and remove treat both kinds alike.
        final TChain[] result = newChainArray(1);
        result[0] = (TChain) this;
        return result;
    }

    boolean sameSingle(final ArrayUtil<?, ?> other) {
        return Objects.equals(lock, other.lock) && Objects.equals(monitor, other.monitor);
    }

    @Override
    public boolean equals(final Object obj) {
        // Chains of different subclasses never compare equal, even with the same listeners.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final ArrayUtil<?, ?> other = (ArrayUtil<?, ?>) obj;
        // Combined chains compare element by element, so order matters, and a single never equals
        // a combined chain.
        return chains == null ? other.chains == null && sameSingle(other) : Arrays.equals(chains, other.chains);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal chains hash alike.
        return chains == null ? Objects.hash(lock, monitor) : Arrays.hashCode(chains);
    }

    /**
     * Returns a chain that calls the listeners of first, then those of second. Either may be null.
     */
    public static <TChain extends ArrayUtil<TChain, TListener>, TListener> TChain add(final TChain first,
            final TChain second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        final TChain[] a = first.singles();
        final TChain[] b = second.singles();
        // Both sides are flattened first: two singles plus one give a combined chain of three, and
        // no chain ever nests.
        final TChain[] all = first.newChainArray(a.length + b.length);
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        // The result is built by first, so it has first's chain type.
        return first.wrap(all);
    }

    /**
     * Returns source without the last run of the listeners of value; null when nothing is left.
     * Source is returned as it is when it does not hold that run.
     */
    public static <TChain extends ArrayUtil<TChain, TListener>, TListener> TChain remove(final TChain source,
            final TChain value) {
        if (source == null || value == null) {
            return source;
        }
        final TChain[] all = source.singles();
        final TChain[] part = value.singles();
        // Scanning from the end removes the last run: taking b from a, b, c, b leaves a, b, c. A
        // longer part leaves start negative, so source returns.
        for (int start = all.length - part.length; start >= 0; start--) {
            boolean match = true;
            for (int i = 0; i < part.length && match; i++) {
                match = all[start + i].sameSingle(part[i]);
            }
            if (match) {
                final List<TChain> rest = new ArrayList<>();
                for (int i = 0; i < all.length; i++) {
                    if (i < start || i >= start + part.length) {
                        rest.add(all[i]);
                    }
                }
                if (rest.isEmpty()) {
                    return null;
                }
                // A lone remainder is returned bare rather than wrapped, so it equals that single.
                if (rest.size() == 1) {
                    return rest.get(0);
                }
                return source.wrap(rest.toArray(source.newChainArray(rest.size())));
            }
        }
        // When nothing matched, the same instance returns, so callers can test for a change by
        // identity.
        return source;
    }

    /**
     * Flow guard of the bulk helpers: 0 lets them run to the end.
     */
    public static int getMode() {
        return mode;
    }

    /**
     * Flow guard of the bulk helpers, in the opposite sense: anything but 0 lets them run to the
     * end.
     */
    public static int modeCode() {
        // Example: mode 0 yields 1, and any other mode yields 0.
        return mode == 0 ? 1 : 0;
    }
}

package layout.routing;

import app.graph2.CachedState;
import app.graph2.Guard;
import app.layout.Graph;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

/**
 * The bookkeeping of the barycenter sequencer's sweeps: which layers a sweep reordered, and how
 * many layer orderings were made.
 */
class EventCounter {

    private final boolean[] changed;
    private int count;
    private boolean stable = true;

    // the sequencer hands over its whole run state; the bookkeeping needs only the layer count
    EventCounter(Graph graph, Lookup lookup, Guard[] layers, int[] order, CrossingRule rule,
            int[] levelCounts, int[] penalties, double[] costs, long bestCost, CachedState state) {
        // Only the layer count is used, giving one changed flag per layer, all false at first; the
        // other arguments are not stored.
        this.changed = new boolean[layers.length];
    }

    /** Marks a layer changed or not; state 0 (untouched; 1 and 2 ordered from the layer before or after, 3 a sweep's start) makes the sweeps stable again. */
    void setLayerState(int layer, int state, boolean changedNow) {
        changed[layer] = changedNow;
        // Only state 0 clears the instability; states 1 to 3 leave the flag as record last set it.
        if (state == 0) {
            stable = true;
        }
    }

    /** Counts a layer ordering (from the given direction); a change marks the layer and the sweeps unstable. */
    void record(int layer, int direction, boolean changedNow) {
        if (changedNow) {
            changed[layer] = true;
            stable = false;
        }
        // Every ordering counts, whether or not it changed the layer.
        count++;
    }

    /** The number of layer orderings made. */
    int getCount() {
        return count;
    }

    /** True when no layer was ordered since the layer states were last reset. */
    boolean isStable() {
        return stable;
    }

    boolean hasChanges() {
        for (boolean c : changed) {
            if (c) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layer must lie within the layer count given at construction, or the array access throws.
     */
    boolean hasChanged(int layer) {
        return changed[layer];
    }

    /**
     * Compares by the given comparator, reversed on request; with a random source its ties are
     * broken by a random key of each element, drawn once.
     */
    Comparator<Object> createComparator(final Comparator<Object> order, final boolean reversed, final Random random) {
        // Keys are held by identity, so equal but distinct elements get keys of their own. Each
        // key is drawn on first use and reused afterwards, which keeps the order consistent for
        // the comparator's life.
        final Map<Object, Integer> keys = new IdentityHashMap<>();
        return new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                int c = order.compare(a, b);
                if (c == 0 && random != null) {
                    c = Integer.compare(keys.computeIfAbsent(a, k -> random.nextInt()),
                            keys.computeIfAbsent(b, k -> random.nextInt()));
                }
                // Reversal also applies to the random tie-break, so ties come out in the opposite
                // order too.
                return reversed ? -c : c;
            }
        };
    }
}

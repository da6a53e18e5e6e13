package layout.routing;

import app.graph2.AttributeMap;
import app.graph2.Guard;
import app.graph2.Reader;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ties the layer constraints of the keys that a node stands for to that node's own key while its
 * layering runs, and puts them back afterwards. The constraints are those of the store that
 * {@link RelationFactory} fills: a list of {@link EdgeAnnotation}s for each constrained key.
 */
class TabularGroupSorter {

    private TabularGroupSorter() {
    }

    /** The layer constraints that the graph holds; null when it holds none. */
    @Nullable
    static AttributeMap create(@Nonnull Graph graph) {
        // Anything stored that is not an AttributeMap counts as no store.
        final Reader reader = graph.getProperty(Keys.NOOP_LISTENER);
        final Object store = reader != null ? reader.read(graph) : null;
        return store instanceof AttributeMap ? (AttributeMap) store : null;
    }

    /**
     * Moves the constraints of each key of <code>keyMap</code> to the key it maps to, and points
     * the constraints of the given keys that name such a key at the key it maps to. Returns what
     * restore needs to put the store back: each changed key with its former list, in the order
     * of the changes; null without a store.
     */
    @Nullable
    static ArrayList sortNodes(@Nonnull ArrayList keys, @Nullable AttributeMap store, @Nonnull HashMap keyMap) {
        if (store == null) {
            return null;
        }
        // the former list of every key taken part, the owners of bound keys included
        final Map<Object, Object> former = new LinkedHashMap<>();
        for (Object key : keys) {
            // putIfAbsent keeps the list read before any change, even when a key is listed twice
            // or is also an owner.
            former.putIfAbsent(key, store.read(key));
            if (keyMap.containsKey(key)) {
                former.putIfAbsent(keyMap.get(key), store.read(keyMap.get(key)));
            }
        }
        final Map<Object, Guard> merged = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> entry : former.entrySet()) {
            // Keys without a list add nothing; a stored value must be a List.
            final List list = (List) entry.getValue();
            if (list == null) {
                continue;
            }
            final Object key = entry.getKey();
            // A bound key's list goes into its owner's list, next to the owner's own constraints,
            // in the order the keys were first met.
            final Object owner = keyMap.containsKey(key) ? keyMap.get(key) : key;
            merged.computeIfAbsent(owner, o -> new Guard());
            // Annotations attached to a bound key are replaced by copies attached to its owner,
            // with the same kind, index, offset and rank; the others are added as they are.
            addRedirected(merged.get(owner), list, keyMap);
        }
        final ArrayList changes = new ArrayList();
        for (Map.Entry<Object, Object> entry : former.entrySet()) {
            final Object key = entry.getKey();
            // Owners get the merged list. A bound key that is not itself an owner gets null, so
            // its constraints stand only at its owner.
            if (merged.containsKey(key) || entry.getValue() != null && keyMap.containsKey(key)) {
                // The former value, possibly null, is recorded before the store is overwritten.
                changes.add(new Object[]{key, entry.getValue()});
                store.set(key, merged.get(key));
            }
        }
        // Empty when nothing changed; null only without a store.
        return changes;
    }

    private static void addRedirected(Guard target, List list, Map keyMap) {
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            final EdgeAnnotation a = (EdgeAnnotation) it.next();
            final Object other = a.getAttachedObject();
            if (other != null && keyMap.containsKey(other)) {
                final EdgeAnnotation moved = new EdgeAnnotation(a.getKind(), keyMap.get(other), a.getIndex(), a.getOffset());
                moved.setRank(a.getRank());
                target.add(moved);
            } else {
                target.add(a);
            }
        }
    }

    /** Puts back the lists that sortNodes changed. */
    static void restore(@Nonnull AttributeMap store, @Nullable ArrayList changes) {
        if (changes == null) {
            return;
        }
        for (Object change : changes) {
            // A key that had no list is set back to null.
            store.set(((Object[]) change)[0], ((Object[]) change)[1]);
        }
    }
}

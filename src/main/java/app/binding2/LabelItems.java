/*
 * Static helpers that turn item sequences into keyed forms the builders use: entries that pair
 * each item with a key, and triples of key, neighbor item and edge data. A null sequence yields
 * the shared empty iterable.
 */
package app.binding2;

import app.util.Stream2;
import app.util.QueryIterable;
import app.util.MapUtils;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class LabelItems {
    private static final Class functionType = Function.class;
    private static final Class dataFunctionType = DataFunction.class;

    private LabelItems() {
    }

    static final <TDataItem, TValue> TValue applyOrNull(@Nullable Function<TDataItem, TValue> function, @Nonnull TDataItem item) {
        // A missing function gives null instead of failing, and callers read that as no key.
        return function != null ? function.apply(item) : null;
    }

    static final <TItem> Iterable<Map.Entry<Object, TItem>> keyedEntries(@Nullable Iterable<TItem> iterable, @Nullable final DataFunction<TItem> keyFunction) {
        if (iterable != null) {
            return Stream2.select(iterable, new Function<TItem, Map.Entry<Object, TItem>>() {
                public Map.Entry<Object, TItem> apply(TItem item) {
                    // Example: with a filter that returns an item's id, item X with id 3 becomes
                    // entry (3, X); without a filter it becomes (X, X).
                    return ((MapUtils) null).entry(keyFunction != null ? keyFunction.apply(item) : item, item);
                }
            });
        }
        return QueryIterable.EMPTY;
    }

    static final <TIntermediate, TNeighborDataItem, TEdgeData> Iterable<Triple<Object, TNeighborDataItem, TEdgeData>> keyedNeighbors(@Nullable Iterable<TIntermediate> iterable, @Nonnull final Function<TIntermediate, TNeighborDataItem> neighborFunction, @Nonnull final Function<TIntermediate, TEdgeData> edgeFunction, @Nullable final DataFunction<TNeighborDataItem> keyFunction) {
        if (iterable != null) {
            return Stream2.where(Stream2.select(iterable, new Function<TIntermediate, Triple<Object, TNeighborDataItem, TEdgeData>>() {
                public Triple<Object, TNeighborDataItem, TEdgeData> apply(TIntermediate item) {
                    TNeighborDataItem neighbor = neighborFunction.apply(item);
                    TEdgeData edgeData = edgeFunction.apply(item);
                    // Items that lack either the neighbor or the edge data map to null here and
                    // are dropped by the where step below, so the result holds only complete
                    // triples.
                    if (neighbor == null || edgeData == null) {
                        return null;
                    }
                    // The key comes from the neighbor, not from the intermediate item.
                    Object key = keyFunction != null ? keyFunction.apply(neighbor) : neighbor;
                    return new Triple<>(key, neighbor, edgeData);
                }
            }), new Function<Triple<Object, TNeighborDataItem, TEdgeData>, Boolean>() {
                public Boolean apply(Triple<Object, TNeighborDataItem, TEdgeData> triple) {
                    return triple != null;
                }
            });
        }
        return QueryIterable.EMPTY;
    }
}

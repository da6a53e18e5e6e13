/*
 * Checks the listener handling behind ObservableCollection: added-item handlers run in the order
 * they were registered, a removed handler stops firing, and clear reports each removed item. The
 * second test checks that removing a ListenerChain from a chain built with ArrayUtil takes out
 * only the last matching run, and that removing every member leaves null.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObservableCollectionTest {

    @Test
    void reportsAddedAndRemovedItemsToItsListenersInOrder() {
        final ObservableCollection<String> collection = new ObservableCollection<>();
        final List<String> log = new ArrayList<>();
        final ChangeListener<ItemEvent<String>> first = (sender, args) -> log.add("1+" + args.getValue());
        final ChangeListener<ItemEvent<String>> second = (sender, args) -> log.add("2+" + args.getValue());
        collection.addItemAddedHandler(first);
        collection.addItemAddedHandler(second);
        collection.addItemRemovedHandler((sender, args) -> log.add("-" + args.getValue()));

        collection.add("a");
        collection.removeItemAddedHandler(first);
        collection.add("b");
        collection.clear();

        // Once first is removed, only "2+b" appears for "b"; clear then reports "b" before "a".
        assertEquals(List.of("1+a", "2+a", "2+b", "-b", "-a"), log);
    }

    @Test
    void removingAChainTakesOutItsLastRunOnly() {
        final List<String> log = new ArrayList<>();
        final ChangeListener<EventArgs> a = (sender, args) -> log.add("a");
        final ChangeListener<EventArgs> b = (sender, args) -> log.add("b");
        // The chain starts as null, and ArrayUtil.add returns the new chain, so each result must
        // be assigned back.
        ChangeListener.ListenerChain<EventArgs> chain = null;
        chain = ArrayUtil.add(chain, ChangeListener.ListenerChain.of(a));
        chain = ArrayUtil.add(chain, ChangeListener.ListenerChain.of(b));
        chain = ArrayUtil.add(chain, ChangeListener.ListenerChain.of(a));

        // Of a, b, a, the last a is removed, which leaves a followed by b.
        chain = ArrayUtil.remove(chain, ChangeListener.ListenerChain.of(a));
        chain.onChanged(this, EventArgs.EMPTY);
        assertEquals(List.of("a", "b"), log);

        chain = ArrayUtil.remove(chain, ChangeListener.ListenerChain.of(b));
        // The second removal of b finds nothing to remove and leaves the chain unchanged.
        chain = ArrayUtil.remove(chain, ChangeListener.ListenerChain.of(b));
        chain = ArrayUtil.remove(chain, ChangeListener.ListenerChain.of(a));
        assertNull(chain);
    }
}

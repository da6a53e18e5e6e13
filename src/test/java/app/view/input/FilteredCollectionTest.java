/*
 * Checks that a FilteredCollection shows only the inner items passing its predicate and that
 * refilter brings it up to date after the predicate's outcome changes, in both directions.
 */
package app.view.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.util.ObservableCollection;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class FilteredCollectionTest {

    @Test
    void refilteringDropsTheItemsThatNoLongerPassAndAddsTheNewOnes() {
        final ObservableCollection<Integer> inner = new ObservableCollection<>();
        inner.add(1);
        inner.add(2);
        inner.add(3);
        // The limit sits in an array so the predicate lambda reads its current value each time it
        // is tested.
        final int[] limit = {2};
        final FilteredCollection<Integer> filtered = new FilteredCollection<>(inner, i -> i <= limit[0]);
        assertEquals(List.of(1, 2), new ArrayList<>(filtered));

        limit[0] = 3;
        // Changing the limit alone does not update the view; refilter re-tests every inner item.
        filtered.refilter();
        assertEquals(List.of(1, 2, 3), new ArrayList<>(filtered));
        limit[0] = 1;
        filtered.refilter();
        assertEquals(List.of(1), new ArrayList<>(filtered));
    }
}

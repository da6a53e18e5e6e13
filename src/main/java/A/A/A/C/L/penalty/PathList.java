package A.A.A.C.L.penalty;

import app.graph2.Guard;

import java.util.Comparator;

/**
 * The segments ({@link LaneBundle}) of one channel in their order across it; a group of segments
 * stands in it as its representative while the channel is ordered.
 */
class PathList extends Guard {

    /**
     * Puts the value at the index; the values from there on move back by one.
     */
    void insert(int index, Object value) {
        add(index, value);
    }

    /**
     * Counterpart of insert: it takes out the value at the index and returns it.
     */
    Object removeAt(int index) {
        return remove(index);
    }

    /**
     * Sorts the segments by the comparator, keeping the order of equal ones.
     */
    void sortPrimary(Comparator<Object> comparator) {
        // Called while groups stand in by their representatives.
        sort(comparator);
    }
}

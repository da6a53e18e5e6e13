package app.graph2;

import app.util.Marker;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Static factories for comparators over nodes, edges and keys read through a Reader, plus sort
 * helpers that choose between NodeBounds and the JDK sorts depending on whether the comparator or
 * the first element carries NaturalMarker.
 */
public final class Sorting {

    /**
     * Private constructor so the class is only used through its static members.
     */
    private Sorting() {
    }

    // Comparators carrying this marker are sorted by NodeBounds instead of the JDK sort.
    @Deprecated
    @Marker
    public interface NaturalMarker {
    }

    /**
     * Joins Comparator with NaturalMarker so that the natural-order comparator is routed to
     * NodeBounds by the sort helpers below.
     */
    private interface NaturalComparator extends Comparator<Object>, NaturalMarker {
    }

    /**
     * The returned comparator casts both arguments to Edge and compares the int read from each
     * edge's source node, so anything other than an Edge throws ClassCastException.
     */
    @Nonnull
    public static final Comparator<Object> comparingBySecondaryA(@Nonnull Reader get) {
        return new SecondaryAComparator(get);
    }

    /**
     * Like comparingBySecondaryA, but compares the int read from each edge's target node.
     */
    @Nonnull
    public static final Comparator<Object> comparingByPrimaryA(@Nonnull Reader get) {
        return new PrimaryComparator(get);
    }

    /**
     * Edge comparator on the source node's double value, compared through compareDoubles.
     */
    @Nonnull
    public static final Comparator<Object> comparingBySecondaryC(@Nonnull Reader get) {
        return new SecondaryCComparator(get);
    }

    /**
     * Edge comparator on the target node's double value.
     */
    @Nonnull
    public static final Comparator<Object> comparingByPrimaryC(@Nonnull Reader get) {
        return new PrimaryCComparator(get);
    }

    /**
     * Compares the elements themselves, not edge endpoints, by the int the Reader returns for
     * each.
     */
    @Nonnull
    public static final Comparator<Object> comparingByA(@Nonnull Reader get) {
        return new FunctionAComparator(get);
    }

    @Nonnull
    public static final Comparator<Object> comparingByC(@Nonnull Reader get) {
        return new FunctionCComparator(get);
    }

    /**
     * Returns a new instance on every call; it carries NaturalMarker, so sorting with it goes
     * through NodeBounds.
     */
    @Nonnull
    public static final Comparator<Object> naturalOrder() {
        return new NaturalOrderComparator();
    }

    private static final class NaturalOrderComparator implements NaturalComparator {
        @SuppressWarnings("unchecked")
        @Override
        public final int compare(Object x, Object y) {
            // x must implement Comparable, otherwise the cast throws ClassCastException; y is
            // passed through unchecked.
            return ((Comparable) x).compareTo(y);
        }
    }

    @Nonnull
    public static final Comparator<Object> comparingByKey(@Nonnull Reader get) {
        return new KeyComparator(get);
    }

    /**
     * Unlike the Function and edge comparators, this one carries NaturalMarker, so the sort
     * helpers hand it to NodeBounds.
     */
    private static class KeyComparator implements Comparator<Object>, NaturalMarker {
        Reader keyExtractor;

        public KeyComparator(Reader get) {
            this.keyExtractor = get;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object o1, Object o2) {
            // Both extracted keys must be Comparable; a null key read from o1 fails on the
            // compareTo call.
            return ((Comparable) this.keyExtractor.read(o1)).compareTo((Comparable) this.keyExtractor.read(o2));
        }
    }

    private static class FunctionAComparator implements Comparator<Object> {
        Reader keyExtractor;

        public FunctionAComparator(Reader get) {
            this.keyExtractor = get;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareInts(this.keyExtractor.readInt(o1), this.keyExtractor.readInt(o2));
        }
    }

    private static class FunctionCComparator implements Comparator<Object> {
        Reader keyExtractor;

        public FunctionCComparator(Reader get) {
            this.keyExtractor = get;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareDoubles(this.keyExtractor.readDouble(o1), this.keyExtractor.readDouble(o2));
        }
    }

    private static class PrimaryCComparator implements Comparator<Object> {
        Reader keyExtractor;

        public PrimaryCComparator(Reader get) {
            this.keyExtractor = get;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Only the target endpoints are compared; the edges' sources play no part.
            Node2 first = ((Edge) o1).target();
            Node2 second = ((Edge) o2).target();
            return compareDoubles(this.keyExtractor.readDouble(first), this.keyExtractor.readDouble(second));
        }
    }

    private static class SecondaryCComparator implements Comparator<Object> {
        Reader keyExtractor;

        public SecondaryCComparator(Reader get) {
            this.keyExtractor = get;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Orders by source endpoint, the counterpart of PrimaryCComparator.
            Node2 first = ((Edge) o1).source();
            Node2 second = ((Edge) o2).source();
            return compareDoubles(this.keyExtractor.readDouble(first),
                    this.keyExtractor.readDouble(second));
        }
    }

    private static class PrimaryComparator implements Comparator<Object> {
        Reader keyExtractor;

        public PrimaryComparator(Reader get) {
            this.keyExtractor = get;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Node2 first = ((Edge) o1).target();
            Node2 second = ((Edge) o2).target();
            return compareInts(this.keyExtractor.readInt(first), this.keyExtractor.readInt(second));
        }
    }

    private static class SecondaryAComparator implements Comparator<Object> {
        Reader keyExtractor;

        public SecondaryAComparator(Reader get) {
            this.keyExtractor = get;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Node2 first = ((Edge) o1).source();
            Node2 second = ((Edge) o2).source();
            return compareInts(this.keyExtractor.readInt(first), this.keyExtractor.readInt(second));
        }
    }

    @Deprecated
    @Marker
    public static final int compareInts(int x, int y) {
        // Returns -1, 0 or 1 instead of x - y, which would overflow: with x = Integer.MIN_VALUE
        // and y = 1, x - y wraps to a positive number.
        return x < y ? -1 : x > y ? 1 : 0;
    }

    public static final int compareDoubles(double x, double y) {
        // Any comparison with NaN is false, so NaN compares as 0 against every value, and -0.0 and
        // 0.0 also compare as 0.
        return x < y ? -1 : x > y ? 1 : 0;
    }

    @Deprecated
    @Marker
    public static final void sortList(List list) {
        // A null comparator means natural order; whether NodeBounds is used then depends on the
        // first element carrying NaturalMarker.
        sortListWith(list, null);
    }

    @Deprecated
    @Marker
    public static final void sortListWith(List list, Comparator comparator) {
        // Lists with fewer than two elements are already sorted, and returning here also keeps
        // list.get(0) from running on an empty list.
        if (list.size() < 2) {
            return;
        }
        // Only the first element is inspected, so a list whose first element is marked goes to
        // NodeBounds even if later elements are not.
        if ((comparator instanceof NaturalMarker) || (comparator == null && list.get(0) instanceof NaturalMarker))
            NodeBounds.sort(list, comparator);
        else {
            Collections.sort(list, comparator);
        }
    }

    @Deprecated
    @Marker
    public static final void sortArrayWith(Object[] arr, Comparator comparator) {
        // The length guard keeps arr[0] from being read on an empty array.
        if (arr.length < 2) {
            return;
        }
        if ((comparator instanceof NaturalMarker) || (comparator == null && arr[0] instanceof NaturalMarker))
            NodeBounds.sort(arr, comparator);
        else {
            Arrays.sort(arr, comparator);
        }
    }

    @Deprecated
    @Marker
    public static final void sortArrayRange(Object[] arr, int fromIndex, int toIndex, Comparator comparator) {
        // The range is validated before arr[fromIndex] is read, and the empty-range return also
        // covers fromIndex == toIndex == arr.length, where that read would be out of bounds.
        rangeCheck(arr, fromIndex, toIndex);
        if (fromIndex == toIndex) {
            return;
        }
        if ((comparator instanceof NaturalMarker) || (comparator == null && arr[fromIndex] instanceof NaturalMarker))
            NodeBounds.sortRange(arr, fromIndex, toIndex, comparator);
        else {
            Arrays.sort(arr, fromIndex, toIndex, comparator);
        }
    }

    /**
     * Checks run in order: a reversed range fails first with IllegalArgumentException, so from 5
     * to 3 on a length-2 array reports the reversal, not the index.
     */
    private static void rangeCheck(Object[] arr, int fromIndex, int toIndex) {
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException(
                    "fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        }
        if (fromIndex < 0) {
            throw indexOutOfBounds(fromIndex);
        }
        if (toIndex > arr.length) {
            throw indexOutOfBounds(toIndex);
        }
    }

    /**
     * Builds the exception without throwing it, so each caller writes its own throw.
     */
    private static IndexOutOfBoundsException indexOutOfBounds(int index) {
        return new IndexOutOfBoundsException("Array index out of range: " + index);
    }

}

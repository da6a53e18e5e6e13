package app.graph2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Finds the pairs of {@link Boundable}s whose boxes intersect or touch, by a sweep along x: the boxes are
 * taken in order of their left side, and each is compared with those still open at that x.
 */
public final class Sorter {

  private Sorter() {
  }

  /** Receives the pairs of intersecting elements. */
  public interface PairCallback {
    /** a is the element whose box starts first (or comes first among equals). */
    void accept(Object a, Object b);
  }

  /** Calls callback once for each pair of elements of boundables whose boxes intersect. */
  public static void sort(@Nonnull Collection<?> boundables, @Nonnull PairCallback callback) {
    List<Boundable> items = new ArrayList<Boundable>();
    for (Object o : boundables) {
      // Throws ClassCastException for any element that is not a Boundable.
      items.add((Boundable) o);
    }
    final List<Rect> boxes = new ArrayList<Rect>();
    // Sorting indices keeps items and boxes paired. Arrays.sort on objects is stable, so boxes
    // with equal min x keep their input order.
    Integer[] order = new Integer[items.size()];
    for (int i = 0; i < items.size(); i++) {
      boxes.add(items.get(i).getBox());
      order[i] = i;
    }
    java.util.Arrays.sort(order, new Comparator<Integer>() {
      @Override
      public int compare(Integer a, Integer b) {
        return Double.compare(boxes.get(a).getMinX(), boxes.get(b).getMinX());
      }
    });
    List<Integer> open = new ArrayList<Integer>();
    for (Integer i : order) {
      Rect box = boxes.get(i);
      for (int k = open.size() - 1; k >= 0; k--) {
        // Drops only boxes that end strictly left of this one. A box ending exactly at this min x
        // stays, so touching boxes are paired.
        if (boxes.get(open.get(k)).getMaxX() < box.getMinX()) {
          open.remove(k);
        }
      }
      // Every open box starts at or before this min x and reaches it, so the x ranges overlap and
      // only y needs testing.
      for (Integer j : open) {
        Rect other = boxes.get(j);
        // Touching boxes count, so that the zero-width boxes of straight segments meet too.
        if (other.getMinY() <= box.getMaxY() && box.getMinY() <= other.getMaxY()) {
          // j was opened earlier, so it is the first element, as PairCallback promises.
          callback.accept(items.get(j), items.get(i));
        }
      }
      // Added after the comparisons, so a box is never paired with itself.
      open.add(i);
    }
  }

  /** Same as {@link #sort(Collection, PairCallback)}. */
  public static void findIntersections(@Nonnull Collection<?> boundables,
      @Nonnull PairCallback callback) {
    sort(boundables, callback);
  }

  /** Same as {@link #sort(Collection, PairCallback)}. */
  public static void reportPairs(@Nonnull Collection<?> boundables,
      @Nonnull PairCallback callback) {
    sort(boundables, callback);
  }
}

/*
 * Merge sort for object arrays, array ranges and lists that switches to insertion sort on short
 * ranges and uses natural Comparable order when the comparator is null. Every entry point reaches
 * mergeSort with one scratch buffer sized to the range.
 */
package app.graph2;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

class NodeBounds {
  private static final int INSERTION_SORT_THRESHOLD = 8;

  
  private static final Comparator NATURAL_ORDER = new NaturalOrder();

  private NodeBounds() {
  }

  
  /**
   * Sorts an array copy of the list, then writes it back through ListIterator.set, so the list
   * must support set.
   */
  public static final void sort(List list, Comparator comparator) {
    
    Object a[] = list.toArray();
    
    int[] _guard = Guard.getGuard();
    
    sortRangeImpl(a, 0, a.length, comparator);
    
    ListIterator i = list.listIterator();
    for (int j=0; j<a.length; j++) {
      i.next();
      i.set(a[j]);
      if (_guard == null) break;
    }
  }

  
  public static final void sort(Object[] values, Comparator comparator) {
    sortRangeImpl(values, 0, values.length, comparator);
  }

  public static final void sortRange(Object[] values, int start, int end, Comparator order) {
    sortRangeImpl(values, start, end, order);
  }

  /**
   * delta = -start shifts buffer indices so the range begins at slot 0. For example,
   * sortRange(values, 4, 20) gets a 16-slot buffer, and values[4] maps to valuesResult[0]. end is
   * exclusive here but inclusive in mergeSort.
   */
  private static void sortRangeImpl(Object[] values, int start, int end, Comparator order) {
    mergeSort(values, new Object[end - start], start, end - 1, -start,
              order == null ? NATURAL_ORDER : order);
  }

  
  private static void mergeSort(Object values[], Object valuesResult[], int start, int end,
                                int delta, Comparator order) {
    int[] _guard = Guard.getGuard();
    // Insertion sort on smallest arrays
    if (end - start < INSERTION_SORT_THRESHOLD) {
      // Since end is inclusive, ranges of up to eight elements land here. The <= 0 test stops at
      // an equal element, so equal elements keep their input order.
      for (int i=start+1, i2 = end+1; i<i2; i++) {
        Object t = values[i];
        if (_guard == null) return;
        int j = i;
        while (j>start) {
          if (order.compare(values[j - 1],t)<=0) {
            break;
          }
          values[j]=values[j-1];
          j--;
          if (_guard == null) break;
        }
        values[j] = t;
        if (_guard == null) break;
      }
      return;
    }

    // Recursively sort both halves
    int middle = (start+end) / 2;
    mergeSort(values, valuesResult, start, middle, delta, order);
    mergeSort(values, valuesResult, middle+1, end, delta, order);
    // Halves already in order: nothing to merge
    if (order.compare(values[middle], values[middle+1]) > 0) {
      // Copy the first half into the buffer as is and the second half behind it
      // in reverse order.
      System.arraycopy(values, start, valuesResult, delta+start, middle-start+1);
      for (int i=middle+1; i<=end; i++) {
        valuesResult[delta+end-i+middle+1] = values[i];
        if (_guard == null) break;
      }
      // Merge the first half with the (now reversed) second half back into values
      int k = delta + start;
      int leftEnd = delta + middle;
      int j = delta + end;
      // With the second half reversed, the buffer rises then falls, so j reading down from the end
      // needs no bound check. Once the right half runs out, j reaches the top of the left half,
      // which is never smaller than valuesResult[k], so k keeps being taken. Ties also take the
      // left element.
      for (int i = start, z = end + 1; i < z; i++) {
        values[i] = k<=leftEnd && order.compare(valuesResult[k], valuesResult[j])<=0 ? valuesResult[k++] :
                    valuesResult[j--];
        if (_guard == null) break;
      }
    }
  }

  private static final class NaturalOrder implements Comparator {
    
    @Override
    public final int compare(Object o1, Object o2) {
      return ((Comparable) o1).compareTo(o2);
    }
  }
}

package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class SearchCoreTest {

  private static final Comparator<Object> BY_VALUE = (a, b) -> Double.compare((Double) a, (Double) b);

  @Test
  void heapHandsOutTheSmallestKeyAfterRemoveAndUpdate() {
    BinaryHeap heap = new BinaryHeap(2, BY_VALUE);
    BinaryHeap.HeapNode five = heap.insert(5.0, "five");
    heap.insert(3.0, "three");
    BinaryHeap.HeapNode eight = heap.insert(8.0, "eight");
    heap.insert(1.0, "one");
    assertEquals("one", heap.peek().getValue());
    heap.remove(heap.peek());
    assertEquals("three", heap.peek().getValue());
    heap.update(eight, 2.0);
    assertEquals("eight", heap.peek().getValue());
    heap.update(eight, 9.0);
    heap.remove(five);
    assertEquals("three", heap.peek().getValue());
    assertEquals(2, heap.getSize());
    assertEquals(2, heap.values().size());
  }
}

package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.layout.Alignment;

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

  @Test
  void aPathLeavesACellOnTheSideItMovesTowardAndEntersOnTheOpposite() {
    Constraint cell = new Constraint(10, 40, 30, 20);
    Domain exit = cell.domainAt(Constraint.AnchorKind.endOf(Alignment.RIGHT));
    assertFalse(exit.isHorizontal());
    assertEquals(30, exit.getValue());
    assertEquals(20, exit.getMin());
    assertEquals(40, exit.getMax());
    Domain entry = cell.domainAt(Constraint.AnchorKind.startOf(Alignment.DOWN));
    assertTrue(entry.isHorizontal());
    assertEquals(20, entry.getValue());
    assertEquals(10, entry.getMin());
    assertEquals(30, entry.getMax());
  }
}

/*
 * Exercises two search parts. A BinaryHeap orders entries by a comparator over their keys, and is
 * checked through insert, peek, remove and key updates. LaneLink sorts a way through a rectangular
 * cell by comparing the entry and exit border ranges.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.layout.Alignment;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class SearchCoreTest {

  /**
   * Keys are cast to Double, so every key inserted must be a Double.
   */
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
    // After 1.0 is removed the keys are 5, 3 and 8; lowering eight to 2.0 puts it ahead of three.
    heap.update(eight, 2.0);
    assertEquals("eight", heap.peek().getValue());
    // Raising eight to 9.0 and removing five leaves keys 3 and 9, so three is on top again and two
    // entries remain.
    heap.update(eight, 9.0);
    heap.remove(five);
    assertEquals("three", heap.peek().getValue());
    assertEquals(2, heap.getSize());
    assertEquals(2, heap.values().size());
  }

  @Test
  void aStraightWayThroughACellBetweenBordersOfTheSameRangeIsStraight() {
    // the way down through the cell [0,10]x[0,20], in by its top border and out by its bottom one
    Constraint cell = new Constraint(0, 0, 10, 20);
    // Both borders span x 0 to 10, at y 0 and y 20, so the way needs no segments.
    LaneLink straight = new LaneLink(null, cell, new Domain(0, 10, 0, true), new Domain(0, 10, 20, true),
        Alignment.DOWN, Alignment.DOWN, 0);
    assertEquals(EdgeShape.STRAIGHT, straight.linkKind());
    assertEquals(0, straight.segmentCount());
    // The exit border now spans only x 0 to 4, so the ranges differ and the way counts as bending.
    LaneLink jog = new LaneLink(null, cell, new Domain(0, 10, 0, true), new Domain(0, 4, 20, true),
        Alignment.DOWN, Alignment.DOWN, 0);
    assertEquals(EdgeShape.STRAIGHT_BENDING, jog.linkKind());
  }
}

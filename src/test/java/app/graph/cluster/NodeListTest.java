/*
 * Checks that NodeList.appendReversed adds another list's elements to the end in reverse order and
 * empties that list.
 */
package app.graph.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NodeListTest {

  /**
   * An Element3 whose toString returns the name, so the list's toString shows each element as
   * (name).
   */
  private static Element3 named(String name) {
    return new Element3() {
      @Override
      public String toString() {
        return name;
      }
    };
  }

  @Test
  void appendingReversedTurnsTheOtherListRoundAndEmptiesIt() {
    NodeList list = new NodeList();
    list.addLast(named("a"));
    list.addLast(named("b"));
    NodeList other = new NodeList();
    other.addLast(named("c"));
    other.addLast(named("d"));

    list.appendReversed(other);

    assertEquals("[(a), (b), (d), (c)]", list.toString());
    assertTrue(other.isEmpty());
    // Removing from both ends confirms the order: c is last and a first.
    assertEquals("c", list.removeLast().toString());
    assertEquals("a", list.removeFirst().toString());
  }
}

/*
 * Exercises NodeQueue as a queue ordered by integer index. insertAt assigns an index, moveTo
 * changes it, pollFirst removes the entry with the lowest index, and clear empties the queue so
 * that contains turns false.
 */
package app.cache.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Factory;
import app.graph2.NodeMap;

import org.junit.jupiter.api.Test;

class NodeQueueTest {

  @Test
  void pollsByIndexAndKeepsItsEntriesInStep() {
    NodeMap entries = Factory.createSourceReadable();
    NodeQueue queue = new NodeQueue(4, entries, entries);
    queue.insertAt("a", 5);
    queue.insertAt("b", 2);
    queue.insertAt("c", 7);
    // This lowers c from 7 to 1, so the indices become c 1, b 2 and a 5.
    queue.moveTo("c", 1);

    assertEquals(1, queue.firstIndex());
    assertEquals(2, queue.indexOf("b"));
    // Polling returns c and then b, and each polled entry leaves the queue, so only a remains.
    assertEquals("c", queue.pollFirst());
    assertFalse(queue.contains("c"));
    assertEquals("b", queue.pollFirst());
    assertEquals(1, queue.size());

    queue.clear();
    assertTrue(queue.isEmpty());
    assertFalse(queue.contains("a"));
  }
}

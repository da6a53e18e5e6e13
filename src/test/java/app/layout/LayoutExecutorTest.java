package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.binding.DefaultGraphContext;
import app.geometry.Bounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The layout executor on a model graph, which takes no element without a licence key: the node
 * the test makes is refused, so the layout runs on the copy of an empty graph.
 */
class LayoutExecutorTest {

  @Test
  void aRunLaysOutACopyOfTheModelGraphAndFinishes() throws Exception {
    DefaultGraphContext graph = new DefaultGraphContext();
    graph.createNode(new Bounds(0, 0, 30, 30));
    // The model refuses the node, so the run starts from an empty graph.
    assertEquals(0, graph.getNodes().size());

    List<Graph> laidOut = new ArrayList<>();
    List<ErrorState> finished = new ArrayList<>();
    // laidOut::add receives the laid-out copy; exactly one call is expected per run.
    LayoutExecutor executor = new LayoutExecutor(graph, laidOut::add);
    executor.addLayoutFinishedListener((sender, state) -> finished.add(state));
    // The timeout makes a run that never completes fail the test instead of blocking it.
    executor.start2().toCompletableFuture().get(10, TimeUnit.SECONDS);

    assertEquals(1, laidOut.size());
    assertEquals(0, laidOut.get(0).nodeCount());
    assertEquals(1, finished.size());
    // The finished listener fires once with a non-null state, and by then the executor must report
    // it is not running.
    assertNotNull(finished.get(0));
    assertFalse(executor.isRunning());
  }
}

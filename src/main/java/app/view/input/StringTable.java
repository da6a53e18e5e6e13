package app.view.input;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.Node2;
import app.util.CollectionUtils;

/**
 * The shared {@link RouteProvider}s: the candidates of every node of the graph, no candidates,
 * and the current ports of an edge.
 */
final class StringTable {
  private StringTable() {
  }

  /** The candidates that the {@link PathSource} of each node of the context's graph offers. */
  @Nonnull
  static RouteProvider defaultProvider() {
    // Each call creates a new provider, and none of them holds state of its own.
    return new RouteProvider() {
      @Override
      public Iterable<SnapPoint> segmentsOf(ToolContext context) {
        // Segments stand for the source end. Both methods walk the graph again on every call.
        return collect(context, true);
      }

      @Override
      public Iterable<SnapPoint> pointsOf(ToolContext context) {
        // Points stand for the target end, so the two lists never mix.
        return collect(context, false);
      }
    };
  }

  /** Offers no candidates. */
  @Nonnull
  static RouteProvider emptyProvider() {
    return new RouteProvider() {
      @Override
      public Iterable<SnapPoint> segmentsOf(ToolContext context) {
        return Collections.emptyList();
      }

      @Override
      public Iterable<SnapPoint> pointsOf(ToolContext context) {
        return Collections.emptyList();
      }
    };
  }

  /** The edge's current source port for its source end and its target port for its target end. */
  @Nonnull
  static RouteProvider fromRoute(@Nonnull final Component2 edge) {
    return new RouteProvider() {
      @Override
      public Iterable<SnapPoint> segmentsOf(ToolContext context) {
        // Always exactly one candidate, read from the edge when called, so it follows later
        // changes to the edge.
        return Collections.<SnapPoint>singletonList(new ModelListItem(edge.getHead()));
      }

      @Override
      public Iterable<SnapPoint> pointsOf(ToolContext context) {
        return Collections.<SnapPoint>singletonList(new ModelListItem(edge.getTail()));
      }
    };
  }

  /**
   * Returns an empty list when the context has no graph. Nodes without a PathSource add nothing.
   * Candidates keep the order of graph.getNodes(), and within one node the order of its source.
   */
  private static List<SnapPoint> collect(ToolContext context, boolean sourceEnd) {
    final List<SnapPoint> result = new ArrayList<>();
    final Graph graph = ControlFlags.findGraph(context);
    if (graph != null) {
      for (Node2 node : graph.getNodes()) {
        final PathSource source = node.lookup(PathSource.class);
        if (source != null) {
          CollectionUtils.addAll(result, sourceEnd ? source.segments(context) : source.points(context));
        }
      }
    }
    return result;
  }
}

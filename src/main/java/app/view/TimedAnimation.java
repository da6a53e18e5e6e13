/*
 * Animates an edge's bends toward the given anchor locations. start tops up the bend list with new
 * bends on the source-to-target line and records each bend's location as its start. seek moves the
 * recorded bends linearly from those starts to their targets, and reset drops surplus bends from
 * the end. seek moves nothing until start has filled starts.
 */
package app.view;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.GraphNode;
import app.geometry.AnchorLocation;
import app.geometry.Point;

import java.time.Duration;

import javax.annotation.Nonnull;

/**
 * Moves the bends of an edge to new locations. Bends that are missing at the start are added on
 * the straight line from the source to the target point, bends beyond the new count are removed
 * at the end.
 */
final class TimedAnimation implements Layer
{
  private final Graph graph;
  private final Component2 edge;
  private final AnchorLocation[] targets;
  private final Point source;
  private final Point target;
  private final Duration duration;
  private Point[] starts = new Point[0];

  TimedAnimation(@Nonnull Graph graph, @Nonnull Component2 edge, @Nonnull AnchorLocation[] targets, @Nonnull Point source,
      @Nonnull Point target, @Nonnull Duration duration)
  {
    this.graph = graph;
    this.edge = edge;
    this.targets = targets;
    this.source = source;
    this.target = target;
    this.duration = duration;
  }

  @Override
  public void start()
  {
    int existing = edge.getChildren().size();
    for (int i = existing; i < targets.length; i++)
    {
      // Example: with 3 targets and 1 existing bend, the new bends go at t = 2/4 and 3/4, spaced
      // as if all targets were placed evenly.
      double t = (i + 1.0) / (targets.length + 1.0);
      graph.createBend(edge, Point.interpolate(source, target, t), i);
    }
    // Capped at targets.length, so bends beyond the new count are not animated; they stay until
    // reset.
    int count = Math.min(targets.length, edge.getChildren().size());
    starts = new Point[count];
    for (int i = 0; i < count; i++)
    {
      starts[i] = new Point(edge.getChildren().getAt(i).getLocation());
    }
  }

  @Override
  public void seek(double alpha)
  {
    // alpha is clamped to 0..1, so a value past the ends never moves a bend beyond its start or
    // target.
    double t = Math.max(0, Math.min(1, alpha));
    for (int i = 0; i < starts.length && i < edge.getChildren().size(); i++)
    {
      GraphNode bend = edge.getChildren().getAt(i);
      graph.setNodeLocation(bend, Point.interpolate(starts[i], new Point(targets[i]), t));
    }
  }

  @Override
  public void reset()
  {
    // Removes from the last bend, so the indices of the kept, animated bends do not shift.
    while (edge.getChildren().size() > targets.length)
    {
      graph.removeItem(edge.getChildren().getAt(edge.getChildren().size() - 1));
    }
  }

  @Override
  @Nonnull
  public Duration getDuration()
  {
    return duration;
  }
}

package app.view.input;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;

/**
 * Represents host data for snapping operations.
 *
 */
public class SnapHost extends ContextHolder
{
  private final /*non-null*/ Point start;

  private final /*non-null*/ Point end;

  @Nonnull
  private final Collection<PrioritizedOperation> candidates;

  /**
   * Stored as given; nothing checks that minExtent is not greater than maxExtent.
   */
  private final double minExtent;

  private final double maxExtent;

  private final /*non-null*/ Point span;

  /**
   * Initializes a new instance of the SnapHost class.
   * @param context the context.
   * @param start the start.
   * @param end the end.
   * @param minExtent the minExtent.
   * @param maxExtent the maxExtent.
   * @param candidates the candidates.
   */
  public SnapHost(@Nonnull ToolContext context, @Nonnull Point start, @Nonnull Point end, double minExtent, double maxExtent, @Nonnull Collection<PrioritizedOperation> candidates)
  {
    super(context);

    this.start = start;
    this.end = end;
    this.candidates = candidates;
    this.minExtent = minExtent;
    this.maxExtent = maxExtent;
    // Computed once at construction as end minus start. For start (1, 2) and end (4, 6) the span
    // is (3, 4).
    this.span = Point.subtract(end, start);
  }

  /**
   * Gets the start.
   */
  @Nonnull public final Point getStart()
  {
    return this.start;
  }

  /**
   * Gets the end.
   */
  @Nonnull public final Point getEnd()
  {
    return this.end;
  }

  /**
   * Gets the span.
   */
  @Nonnull public final Point getSpan()
  {
    return this.span;
  }

  /**
   * Adds a candidate to the candidate collection, ignoring null and the empty operation.
   * @param candidate the candidate.
   */
  public void addCandidate(@Nullable PrioritizedOperation candidate)
  {
    // The empty operation is skipped by identity, so an equal but distinct instance would still be
    // added.
    if (candidate == null || candidate == PrioritizedOperation.empty())
    {
      return;
    }

    // Adds to the caller's own collection, so the caller sees each accepted candidate. Duplicates
    // are kept if the collection allows them.
    this.candidates.add(candidate);
  }

  /**
   * Gets the min extent.
   */
  public final double getMinExtent()
  {
    return this.minExtent;
  }

  /**
   * Gets the max extent.
   */
  public final double getMaxExtent()
  {
    return this.maxExtent;
  }

}

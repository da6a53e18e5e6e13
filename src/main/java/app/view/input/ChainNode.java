package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.EditableItem;
import app.geometry.AnchorLocation;
import app.geometry.Point;

/**
 * Node in a doubly linked chain. The links are set independently, so keeping previous and next
 * consistent with each other is up to the caller.
 */
public abstract class ChainNode {

  private MoveConstraint2 state;

  private final EditableItem layout;

  private final Point bounds;

  private ChainNode previous;

  private ChainNode next;

  protected ChainNode(@Nonnull Point bounds, @Nonnull MoveConstraint2 state, @Nonnull EditableItem support) {
    this.state = state;
    layout = support;
    this.bounds = bounds;
  }

  @Nonnull
  public final EditableItem getLayout() {
    return layout;
  }

  @Nullable
  public final ChainNode getPrevious() {
    return previous;
  }

  public final void setPrevious(@Nullable ChainNode value) {
    previous = value;
  }

  @Nullable
  public final ChainNode getNext() {
    return next;
  }

  public final void setNext(@Nullable ChainNode value) {
    next = value;
  }

  @Nonnull
  public final Point getBounds() {
    return bounds;
  }

  @Nonnull
  public abstract AnchorLocation getRoute();

  /**
   * Combines the previous-axis state and the next-axis state, taken from the linked nodes where present.
   *
   * @return the combined state.
   */
  @Nonnull
  public final MoveConstraint2 getEffectiveState() {
    // When fast path is on, the linked neighbours are ignored and only this node's own state is
    // used for both axes.
    boolean fastPath = FeatureFlags.isFastPath();
    // Walks the previous links recursively, so the cost grows with chain length. A cycle in the
    // links would not terminate.
    MoveConstraint2 aligned = previousAxisState();

    if (fastPath) {
      aligned = getPrevious() != null ? state.and(MoveConstraint2.MOVEMENT_X) : state.and(MoveConstraint2.MOVEMENT_X);
    }
    MoveConstraint2 vertical = nextAxisState();

    if (fastPath) {
      vertical = getNext() != null ? state.and(MoveConstraint2.MOVEMENT_Y) : state.and(MoveConstraint2.MOVEMENT_Y);
    }
    return aligned.combine(vertical);
  }

  @Nonnull
  private MoveConstraint2 previousAxisState() {
    return getPrevious() != null ? getPrevious().previousAxisState() : state.and(MoveConstraint2.MOVEMENT_X);
  }

  @Nonnull
  private MoveConstraint2 nextAxisState() {
    return getNext() != null ? getNext().nextAxisState() : state.and(MoveConstraint2.MOVEMENT_Y);
  }

  public final void setState(@Nonnull MoveConstraint2 value) {
    state = value;
  }

  /**
   * Follows next links first. Only when neither node has a next link does it fall back to
   * comparing NEXT axis states.
   */
  public boolean isBefore(@Nonnull ChainNode cp) {
    if (getNext() != null) {
      return cp == getNext() || getNext().isBefore(cp);
    }

    if (cp.getNext() != null) {
      return cp.getNext() == this || cp.getNext().isBefore(this);
    }
    MoveConstraint2 start = state.and(MoveConstraint2.MOVEMENT_Y);
    MoveConstraint2 end = cp.getEffectiveState().and(MoveConstraint2.MOVEMENT_Y);

    // With no links, FIXED matches only FIXED and LINEAR_MOVE_Y matches only LINEAR_MOVE_Y. Any other
    // start value returns false.
    if (MoveConstraint2.FIXED.equals(start)) {
      return MoveConstraint2.FIXED.equals(end);
    }

    if (MoveConstraint2.LINEAR_MOVE_Y.equals(start)) {
      return MoveConstraint2.LINEAR_MOVE_Y.equals(end);
    }
    return false;
  }

  public boolean isAfter(@Nonnull ChainNode cp) {
    if (getPrevious() != null) {
      return cp == getPrevious() || getPrevious().isAfter(cp);
    }

    if (cp.getPrevious() != null) {
      return cp.getPrevious() == this || cp.getPrevious().isAfter(this);
    }
    MoveConstraint2 start = state.and(MoveConstraint2.MOVEMENT_X);
    MoveConstraint2 end = cp.getEffectiveState().and(MoveConstraint2.MOVEMENT_X);

    // Mirrors isBefore on the PREVIOUS axis, with LINEAR_MOVE_X taking the place of LINEAR_MOVE_Y.
    if (MoveConstraint2.FIXED.equals(start)) {
      return MoveConstraint2.FIXED.equals(end);
    }

    if (MoveConstraint2.LINEAR_MOVE_X.equals(start)) {
      return MoveConstraint2.LINEAR_MOVE_X.equals(end);
    }
    return false;
  }

  public final boolean isStartAligned() {
    return MoveConstraint2.FIXED.equals(getEffectiveState().and(MoveConstraint2.MOVEMENT_Y));
  }

  public final boolean isEndAligned() {
    return MoveConstraint2.FIXED.equals(getEffectiveState().and(MoveConstraint2.MOVEMENT_X));
  }

  @Nonnull
  final Point translateBounds(@Nonnull Point p) {
    return new Point(adjustX(p.x), adjustY(p.y));
  }

  /**
   * The x offset comes from the first node reached through previous links. When that node is
   * horizontally FIXED, the input x is ignored: with bounds.x 10 and x 5 the result is 10,
   * otherwise 15.
   */
  public final double adjustX(double x) {
    if (getPrevious() != null) {
      return getPrevious().adjustX(x);
    }

    if (MoveConstraint2.FIXED.equals(state.and(MoveConstraint2.LINEAR_MOVE_X))) {
      return bounds.x;
    }
    return bounds.x + x;
  }

  /**
   * The y offset comes from the last node reached through next links, following the same rule on
   * the y axis.
   */
  public final double adjustY(double y) {
    if (getNext() != null) {
      return getNext().adjustY(y);
    }

    if (MoveConstraint2.FIXED.equals(state.and(MoveConstraint2.LINEAR_MOVE_Y))) {
      return bounds.y;
    }
    return bounds.y + y;
  }
}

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

  private AxisState state;

  private final EditableItem layout;

  private final Point bounds;

  private ChainNode previous;

  private ChainNode next;

  protected ChainNode(@Nonnull Point bounds, @Nonnull AxisState state, @Nonnull EditableItem support) {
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
  public final AxisState getEffectiveState() {
    // When fast path is on, the linked neighbours are ignored and only this node's own state is
    // used for both axes.
    boolean fastPath = FeatureFlags.isFastPath();
    // Walks the previous links recursively, so the cost grows with chain length. A cycle in the
    // links would not terminate.
    AxisState aligned = getPrevious() != null ? getPrevious().getEffectiveState().get(AxisState.PREVIOUS) : state.get(AxisState.PREVIOUS);

    if (fastPath) {
      aligned = getPrevious() != null ? state.get(AxisState.PREVIOUS) : state.get(AxisState.PREVIOUS);
    }
    AxisState vertical = getNext() != null ? getNext().getEffectiveState().get(AxisState.NEXT) : state.get(AxisState.NEXT);

    if (fastPath) {
      vertical = getNext() != null ? state.get(AxisState.NEXT) : state.get(AxisState.NEXT);
    }
    return aligned.combine(vertical);
  }

  public final void setState(@Nonnull AxisState value) {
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
    AxisState start = state.get(AxisState.NEXT);
    AxisState end = cp.getEffectiveState().get(AxisState.NEXT);

    // With no links, ALIGNED matches only ALIGNED and VERTICAL matches only VERTICAL. Any other
    // start value returns false.
    if (AxisState.ALIGNED.equals(start)) {
      return AxisState.ALIGNED.equals(end);
    }

    if (AxisState.VERTICAL.equals(start)) {
      return AxisState.VERTICAL.equals(end);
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
    AxisState start = state.get(AxisState.PREVIOUS);
    AxisState end = cp.getEffectiveState().get(AxisState.PREVIOUS);

    // Mirrors isBefore on the PREVIOUS axis, with HORIZONTAL taking the place of VERTICAL.
    if (AxisState.ALIGNED.equals(start)) {
      return AxisState.ALIGNED.equals(end);
    }

    if (AxisState.HORIZONTAL.equals(start)) {
      return AxisState.HORIZONTAL.equals(end);
    }
    return false;
  }

  public final boolean isStartAligned() {
    return AxisState.ALIGNED.equals(getEffectiveState().get(AxisState.NEXT));
  }

  public final boolean isEndAligned() {
    return AxisState.ALIGNED.equals(getEffectiveState().get(AxisState.PREVIOUS));
  }

  @Nonnull
  final Point translateBounds(@Nonnull Point p) {
    return new Point(adjustX(p.x), adjustY(p.y));
  }

  /**
   * The x offset comes from the first node reached through previous links. When that node is
   * horizontally ALIGNED, the input x is ignored: with bounds.x 10 and x 5 the result is 10,
   * otherwise 15.
   */
  public final double adjustX(double x) {
    if (getPrevious() != null) {
      return getPrevious().adjustX(x);
    }

    if (AxisState.ALIGNED.equals(state.get(AxisState.HORIZONTAL))) {
      return bounds.x;
    }
    return bounds.x + x;
  }

  /**
   * The y offset comes from the last node reached through next links, following the same rule on
   * the VERTICAL axis.
   */
  public final double adjustY(double y) {
    if (getNext() != null) {
      return getNext().adjustY(y);
    }

    if (AxisState.ALIGNED.equals(state.get(AxisState.VERTICAL))) {
      return bounds.y;
    }
    return bounds.y + y;
  }
}

/*
 * Supplies a start anchor, an end anchor and a bounds rectangle from three stored values, ignoring
 * the node passed to each create method. Each call converts the current field, so a setter takes
 * effect on the next create call.
 */
package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Bounds;
import app.geometry.Dimension2;
import app.geometry.Geometry;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.binding.Node2;

public class LinkStyleProvider implements AnchorProvider {

  private Dimension2 source;
  private Dimension2 target;
  private PointView style;

  public LinkStyleProvider(@Nonnull Dimension2 sourceAnchor, @Nonnull Dimension2 targetAnchor) {
    this(sourceAnchor, targetAnchor, (PointView) null);
  }

  public LinkStyleProvider(@Nonnull Dimension2 sourceAnchor, @Nonnull Dimension2 targetAnchor, @Nullable PointView preview) {
    this.source = sourceAnchor;
    this.target = targetAnchor;
    // A null preview becomes Bounds.EMPTY, so createBounds has a value to convert even when no
    // preview is given.
    this.style = preview != null ? preview : Bounds.EMPTY;
  }

  /**
   * Gets the target anchor.
   */
  @Nonnull
  public final Dimension2 getTarget() {
    return target;
  }

  public final void setTarget(@Nonnull Dimension2 value) {
    target = value;
  }

  @Nonnull
  public final PointView getStyle() {
    return style;
  }

  public final void setStyle(@Nonnull PointView value) {
    style = value;
  }

  @Nonnull
  public final Dimension2 getSource() {
    return this.source;
  }

  public final void setSource(@Nonnull Dimension2 value) {
    this.source = value;
  }

  @Override
  @Nonnull
  public SizeD createStartAnchor(Node2 node) {
    // Converts the source dimension to a size through SizeUtils; createEndAnchor does the same
    // with the target.
    return SizeUtils.toSize(source);
  }

  @Override
  @Nonnull
  public SizeD createEndAnchor(Node2 node) {
    return SizeUtils.toSize(target);
  }

  @Override
  @Nonnull
  public Bounds createBounds(Node2 node) {
    return Geometry.toRect(style);
  }
}

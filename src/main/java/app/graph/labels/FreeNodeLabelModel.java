package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.binding.ItemCollectionProvider;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.geometry.Transformable;
import app.graph.labeling.RatioAnchoredLabelModelParameter;
import app.util.Errors;
import app.view.input.SnapDirection;
import app.view.input.SnapEventHandler;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places a label at an arbitrary position relative to a node, specified by a given angle.
 * <p>
 * A {@link FreeNodeLabelModelParameter} is used to define where the label can be placed.
 * </p>
 */
@app.properties.Binding(name = "FreeNodeLabelModel")
@Attributes(required = true, nullable = false, deprecated = false)
public class FreeNodeLabelModel implements LabelModel, LabelPlacer {

  /**
   * Gets a shared instance of the {@code FreeNodeLabelModel} implementation.
   */
  @app.properties.Binding(name = "Instance")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final FreeNodeLabelModel INSTANCE = new FreeNodeLabelModel();

  /**
   * {@inheritDoc}
   */
  @Override
  public final OrientedRect computeBounds(Binding item, Appearance labelParameter) {
    // Placeholder geometry that apply overwrites when the owner is a node. For any other owner,
    // apply only sets width and height to -1, so the caller gets this position and orientation
    // with a negative size instead of an exception. The cast throws ClassCastException for a
    // parameter that is not an AbstractLabelParameter.
    OrientedRect2 layout = new OrientedRect2(0.0, 0.0, 10.0, 10.0, 0, -1);
    ((AbstractLabelParameter<FreeNodeLabelModel>)labelParameter).apply(this, item, layout);
    return layout;
  }

  /**
   * {@inheritDoc}
   * <p>Returns a {@link FreeNodeLabelModelParameter} placing the label's center at the
   * node's center.
   * </p>
   */
  @Override
  public final Appearance createDefaultPosition() {
    // Layout ratio (0.5, 0.5) puts the anchor at the node's center, and label ratio (0.5, 0.5)
    // moves the label's own center onto it, with no offsets and no rotation.
    return createAngledParameter(
            new Point(0.5, 0.5), Point.ORIGIN,
            new Point(0.5, 0.5), Point.ORIGIN, 0.0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Lookup getVisibility(Binding item, Appearance labelParameter) {
    // No visibility information is offered for any label or parameter.
    return Lookup.EMPTY;
  }

  /**
   * Instantiates a {@link FreeNodeLabelModelParameter} that places the label at an arbitrary
   * position above, below or on the node, depending on the supplied parameters.
   * @param layoutRatio the ratio that describes the position of the label's layout relative
   * to the node's layout
   * @param layoutOffset the offset that describes the position of the label's layout relative
   * to the node's layout
   * @param labelRatio the ratio that describes a relative position of the label's layout
   * @param labelOffset the offset that describes a relative position of the label's layout
   * @return a parameter instance that configures this model accordingly.
   */
  @Nonnull
  public final Appearance createParameter(
          @Nonnull Point layoutRatio,
          @Nonnull Point layoutOffset,
          @Nonnull Point labelRatio,
          @Nonnull Point labelOffset) {
    // Delegates with angle 0, so the NaN checks for all factory methods run in one place.
    return createAngledParameter(
            layoutRatio,
            layoutOffset,
            labelRatio,
            labelOffset,
            0.0);
  }

  /**
   * Instantiates a {@link FreeNodeLabelModelParameter} that places the label at an arbitrary
   * position above, below or on the node, depending on the supplied parameters.
   * @param layoutRatio the ratio that describes the position of the label's layout relative
   * to the node's layout
   * @param layoutOffset the offset that describes the position of the label's layout relative
   * to the node's layout
   * @param labelRatio the ratio that describes a relative position of the label's layout
   * @return a parameter instance that configures this model accordingly.
   */
  @Nonnull
  public final Appearance createLabelRatioParameter(
          @Nonnull Point layoutRatio,
          @Nonnull Point layoutOffset,
          @Nonnull Point labelRatio) {
    return createAngledParameter(
            layoutRatio,
            layoutOffset,
            labelRatio,
            new Point(),
            0.0);
  }

  /**
   * Instantiates a {@link FreeNodeLabelModelParameter} that places the label at an arbitrary
   * position above, below or on the node, depending on the supplied parameters.
   * @param layoutRatio the ratio that describes the position of the label's layout relative
   * to the node's layout
   * @param layoutOffset the offset that describes the position of the label's layout relative
   * to the node's layout
   * @param labelRatio the ratio that describes a relative position of the label's layout
   * @param labelOffset the offset that describes a relative position of the label's layout
   * @param angle the rotation angle of the label in radians
   * @return a parameter instance that configures this model accordingly.
   */
  @Nonnull
  public final Appearance createAngledParameter(
          @Nonnull Point layoutRatio,
          @Nonnull Point layoutOffset,
          @Nonnull Point labelRatio,
          @Nonnull Point labelOffset,
          double angle) {
    // All four points are checked before the parameter is built, so a stored ratio or offset is
    // never NaN; the angle is passed through as given. The first failing argument is the one named
    // in the error.
    if (PointUtils.isNaN(layoutRatio)) {
      throw Errors.invalidArgument("The ratio must not contain a NaN value.", "layoutRatio");
    }
    if (PointUtils.isNaN(layoutOffset)) {
      throw Errors.invalidArgument("The offset must not contain a NaN value.", "layoutOffset");
    }
    if (PointUtils.isNaN(labelRatio)) {
      throw Errors.invalidArgument("The ratio must not contain a NaN value.", "labelRatio");
    }
    if (PointUtils.isNaN(labelOffset)) {
      throw Errors.invalidArgument("The offset must not contain a NaN value.", "labelOffset");
    }
    return new FreeNodeLabelModelParameter(this,
            layoutRatio.x, layoutRatio.y,
            layoutOffset.x, layoutOffset.y,
            labelRatio.x, labelRatio.y,
            labelOffset.x, labelOffset.y, angle);
  }

  /**
   * Instantiates a {@link FreeNodeLabelModelParameter} that places the label at an arbitrary
   * position above, below or on the node, depending on the supplied parameters.
   * @param nodeLayout the layout of the node that is the label's owner.
   * @param labelLayout the layout of the label. If the returned parameter is later applied
   * to the label given by this bounds instance, the label will have the same layout.
   * @return a parameter instance that places a label with the given layout.
   */
  @Nonnull
  public final Appearance createParameterForLayout(@Nonnull Bounds nodeLayout, @Nonnull OrientedRect labelLayout) {
    // A null reference location selects placement relative to the node alone.
    return createParameterForLayoutAt(nodeLayout, labelLayout, (Point) null);
  }

  /**
   * Instantiates a {@link FreeNodeLabelModelParameter} that places the label at an arbitrary
   * position above, below or on the node, depending on the supplied parameters.
   * @param nodeLayout the layout of the node that is the label's owner.
   * @param labelLayout the layout of the label. If the returned parameter is later applied
   * to the label given by this bounds instance, the label will have the same layout.
   * @param referenceLocation an absolute reference location in world units around which the
   * label should be placed
   * @return a parameter instance that places a label with the given layout.
   */
  @Nonnull
  public final Appearance createParameterForLayoutAt(@Nonnull Bounds nodeLayout, @Nonnull OrientedRect labelLayout, @Nullable Point referenceLocation) {
    // labelLayout is checked for null here, while nodeLayout is checked only for NaN values.
    if (labelLayout == null) {
      throw Errors.nullNamed("labelLayout");
    }
    if (Geometry.hasNaN(nodeLayout)) {
      throw Errors.invalidArgument("The layout must not contain a NaN value.", "nodeLayout");
    }
    // The NaN check for the reference location runs only when one is given.
    if (referenceLocation == null) {
      return FreeNodeLabelPlacer.placeOnNode(this, nodeLayout, labelLayout);
    }
    if (PointUtils.isNaN(referenceLocation)) {
      throw Errors.invalidArgument("The location must not contain a NaN value.", "referenceLocation");
    }
    return FreeNodeLabelPlacer.placeWithOffset(this, nodeLayout, labelLayout, referenceLocation);
  }

  /**
   * Places the label using a {@link FreeNodeLabelModelParameter} that describes
   * the same layout as the given label layout.
   */
  @Override
  public final Appearance placeLabel(
          Binding owner,
          LabelModel model,
          OrientedRect labelLayout) {
    // The parameter is created through the given model, not through this placer, so that model
    // owns it. A model that is not a FreeNodeLabelModel fails with ClassCastException.
    FreeNodeLabelModel laneLabelModel = (FreeNodeLabelModel)model;

    ItemCollectionProvider target = owner.getOwner();
    Node2 node = target instanceof Node2 ? (Node2)target : null;

    // Only node owners are supported; any other owner ends in an invalid-argument error naming
    // "label".
    if (node != null) {
      // Works on a copy, so the given layout is not modified. The copy takes the label's preferred
      // size from getPreferredSize and is then moved so its top-right corner matches the top-right
      // corner of the given layout.
      OrientedRect2 tmp = new OrientedRect2(labelLayout);
      SizeD size = owner.getPreferredSize();
      tmp.setWidth(size.width);
      tmp.setHeight(size.height);

      OrientedRectUtils.setCenter(tmp, OrientedRectUtils.getCenter(labelLayout));

      // The bottom-right corner of the adjusted copy, measured from the node's x and y, becomes
      // the layout offset. Both ratios are the origin, so the node's size does not enter the
      // parameter.
      Point br = OrientedRectUtils.getBottomRight(tmp);
      // Turns the copy's orientation back into an angle in radians, the unit createAngledParameter
      // expects.
      double angle = Math.atan2(tmp.getCos(), -tmp.getSin());
      Point offset = new Point(
              br.x - node.getPointView().getX(),
              br.y - node.getPointView().getY());

      return laneLabelModel.createAngledParameter(
              Point.ORIGIN,
              offset,
              Point.ORIGIN,
              Point.ORIGIN,
              angle);
    } else {
      throw Errors.invalidArgument("The owner needs to be a node.", "label");
    }
  }

  // Only LabelPlacer, served by this model, and SnapEventHandler, served by SnapDirection.DEFAULT,
  // are offered; every other type yields null.
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    if (type == LabelPlacer.class) {
      return (TLookup)this;
    }
    if (type == SnapEventHandler.class) {
      return (TLookup)SnapDirection.DEFAULT;
    }
    return null;
  }

  /**
   * Places a label at an arbitrary position relative to a node.
   * <p>
   * The label can be placed above, below or on a node, rotated by an angle.
   * </p>
   */
  static class FreeNodeLabelModelParameter
          extends AbstractLabelParameter<FreeNodeLabelModel>
          implements Validator {

    private double layoutRatioX;
    private double layoutRatioY;

    private double layoutOffsetX;
    private double layoutOffsetY;

    private double labelRatioX;
    private double labelRatioY;

    private double labelOffsetX;
    private double labelOffsetY;

    private double angle;

    /**
     * Cached from angle by setParameters, their only writer; apply reads these instead of
     * recomputing cos and sin.
     */
    private double negatedCos;
    private double sin;

    public FreeNodeLabelModelParameter(
            FreeNodeLabelModel owner,
            double layoutRatioX,
            double layoutRatioY,
            double layoutOffsetX,
            double layoutOffsetY,
            double labelRatioX,
            double labelRatioY,
            double labelOffsetX,
            double labelOffsetY,
            double angle) {
      super(owner);
      setParameters(
              layoutRatioX,
              layoutRatioY,
              layoutOffsetX,
              layoutOffsetY,
              labelRatioX,
              labelRatioY,
              labelOffsetX,
              labelOffsetY,
              angle);
    }

    /**
     * All fields are written only here, so the cached negatedCos and sin always match angle.
     */
    final void setParameters(
            double layoutRatioX,
            double layoutRatioY,
            double layoutOffsetX,
            double layoutOffsetY,
            double labelRatioX,
            double labelRatioY,
            double labelOffsetX,
            double labelOffsetY,
            double angle) {
      this.layoutRatioX = layoutRatioX;
      this.layoutRatioY = layoutRatioY;

      this.layoutOffsetX = layoutOffsetX;
      this.layoutOffsetY = layoutOffsetY;

      this.labelRatioX = labelRatioX;
      // Stored flipped: a label ratio y of 0.25 is kept as 0.75. apply uses the flipped value
      // directly and createValue flips it back, so both must change together.
      this.labelRatioY = 1 - labelRatioY;

      this.labelOffsetX = labelOffsetX;
      this.labelOffsetY = labelOffsetY;

      this.angle = angle;

      // For angle 0 this gives negatedCos -1 and sin 0. apply turns these into the orientation (0,
      // -1), the same pair the placeholder in computeBounds starts with.
      negatedCos = -Math.cos(angle);
      sin = Math.sin(angle);
    }

    /**
     * Gets the ratio that describes the position of the label's layout relative
     * to the node's layout.
     * @return a point describing a relative position of the label's layout
     * @see #getLayoutOffset()
     */
    @Nonnull
    public final Point getLayoutRatio() {
      return new Point(layoutRatioX, layoutRatioY);
    }

    /**
     * Gets the offset that describes the position of the label's layout relative
     * to the node's layout.
     * @return an offset describing the position of the label's layout
     * @see #getLayoutRatio()
     */
    @Nonnull
    public final Point getLayoutOffset() {
      return new Point(layoutOffsetX, layoutOffsetY);
    }

    @Override
    public void apply(FreeNodeLabelModel context, Binding item, Transformable layout) {
      ItemCollectionProvider target = item.getOwner();
      Node2 node = target instanceof Node2 ? (Node2)target : null;

      // For a target that is not a node, only the size is set to -1; position and orientation are
      // left as they were.
      if (node == null) {
        layout.setWidth(-1);
        layout.setHeight(-1);
        return;
      }

      PointView nodeLayout = node.getPointView();

      // Anchor point on the node. Example: a node at (100, 50) sized 80 by 40, with layout ratio
      // (0.5, 0.5) and no offset, gives (140, 70).
      double layoutX = nodeLayout.getX() + nodeLayout.getWidth() * layoutRatioX + layoutOffsetX;
      double layoutY = nodeLayout.getY() + nodeLayout.getHeight() * layoutRatioY + layoutOffsetY;

      SizeD size = item.getPreferredSize();
      double width = size.width;
      double height = size.height;

      // Offset of the label's anchor corner from that point before rotation, using the flipped y
      // ratio. Example: a 20 by 10 label with label ratio (0.5, 0.5) and no offset gives labelX
      // -10 and labelY 5.
      double labelX = -width * labelRatioX - labelOffsetX;
      double labelY = height * labelRatioY - labelOffsetY;

      // Rotates that offset by the angle and subtracts it. With angle 0 the example gives x = 140
      // - 10 = 130 and y = 70 + 5 = 75, the lower-left corner of a 20 by 10 box centered on (140,
      // 70).
      double x = layoutX - labelX * negatedCos - labelY * sin;
      double y = layoutY - labelY * negatedCos + labelX * sin;

      layout.setAnchorX(x);
      layout.setAnchorY(y);
      layout.setWidth(width);
      layout.setHeight(height);
      // Orientation vector (sin, -cos); at angle 0 it is (0, -1).
      layout.setDimensions(sin, negatedCos);
    }

    /**
     * Only node owners can use this parameter, matching the checks in apply and placeLabel.
     */
    @Override
    public boolean accepts(Binding context) {
      return context.getOwner() instanceof Node2;
    }

    @Override
    public final boolean accepts(ViewContext context, Object data) {
      return true;
    }

    /**
     * Undoes the y flip of the label ratio, so the value reports the ratio originally passed in.
     * The owner is given as null when it is the shared INSTANCE.
     */
    @Override
    public final ValueConverter createValue(ViewContext context, Object source) {
      return new RatioAnchoredLabelModelParameter(
              new Point(layoutRatioX, layoutRatioY),
              new Point(layoutOffsetX, layoutOffsetY),
              new Point(labelRatioX, 1 - labelRatioY),
              new Point(labelOffsetX, labelOffsetY),
              angle,
              getModel() == INSTANCE ? null : getModel());
    }

    /**
     * Returns the same instance, so a later setParameters call is visible through every reference
     * obtained from clone.
     */
    @Override
    public FreeNodeLabelModelParameter clone() {
      return this;
    }
  }

}

package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import A.A.A.properties.Validator;
import app.binding.Lookup;
import app.geometry.AnchorLocation;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.SizeUtils;
import app.geometry.Transformable;
import app.graph.labeling.AnchoredLabelModelParameter;
import app.graph.labeling.FixedLabelModelParameter;
import app.util.Errors;
import app.view.input.SnapDirection;
import app.view.input.SnapEventHandler;

import javax.annotation.Nonnull;

/**
 * This label model places labels anywhere in the plane, independent from
 * their labeled item.
 */
@app.properties.Binding(name = "FreeLabelModel")
@Attributes(deprecated = false, required = true, nullable = false)
public class Painter implements LabelPlacer, LabelModel {

  /**
   * A singleton instance of this label model. 
   */
  @app.properties.Binding(name = "Instance")
  @Attributes(deprecated = false, required = true)
  @Nonnull
  public static final Painter INSTANCE = new Painter();

  /**
   * Computes the layout for a label which was placed at a fixed point in space.
   */
  private static class PointPlacement extends AbstractLabelParameter<Painter> implements Validator {

    private final double x, y, angle;

    /**
     * Creates a new instance for the given owner that places the label at the given point
     * with the given rotation angle.
     * @param owner the model to be associated with
     * @param x the x coordinate of the placement
     * @param y the y coordinate of the placement
     * @param angle the rotation angle of the label
     */
    PointPlacement( final Painter owner, final double x, final double y, final double angle ) {
      super(owner);
      this.x = x;
      this.y = y;
      this.angle = angle;
    }

    @Override
    public void apply( final Painter model, final Binding label, final Transformable result ) {
      // The label size is read from the label on every call rather than stored, so a resized label
      // keeps its anchor point and angle.
      final Transformable layout = result;
      layout.setAnchorX(this.x);
      layout.setAnchorY(this.y);
      layout.setWidth(label.getPreferredSize().width);
      layout.setHeight(label.getPreferredSize().height);
      // The up vector is derived from the angle as (sin a, -cos a). For angle 0 this gives (0,
      // -1), the same up vector computeBounds starts from.
      layout.setDimensions(Math.sin(this.angle), ( ( -1 ) * Math.cos(this.angle) ) );
    }

    @Override
    public boolean accepts( final Binding label ) {
      return true;
    }

    @Override
    public PointPlacement clone() {
      // All fields are final, so the same instance is shared instead of copied.
      return this;
    }

    @Override
    public final boolean accepts( final ViewContext context, final Object value ) {
      return true;
    }

    @Override
    public final ValueConverter createValue( final ViewContext context, final Object value ) {
      // The owner is written only when it is not the shared INSTANCE, so null here stands for the
      // singleton.
      return new FixedLabelModelParameter(new Point(x, y), angle, this.getModel() != INSTANCE ? this.getModel() : null);
    }
  }

  /**
   * Fixed layout placement
   */
  private static class LayoutPlacement extends AbstractLabelParameter<Painter> {

    private final OrientedRect layout;

    /**
     * Creates a new instance for the given owner that places the label at the given layout.
     * @param owner the model to be associated with
     * @param layout the layout of this placement
     */
    public LayoutPlacement( final Painter owner, final OrientedRect layout ) {
      super(owner);
      this.layout = layout;
    }

    @Override
    public boolean accepts( final Binding label ) {
      return true;
    }

    @Override
    public void apply( final Painter context, final Binding context2, final Transformable result ) {
      OrientedRectUtils.setPosition(result, OrientedRectUtils.getTopLeft(this.layout));
      result.setDimensions(this.layout.getCos(), this.layout.getSin());
      SizeUtils.setLocation(result, this.layout);
    }

    @Override
    public LayoutPlacement clone() {
      return this;
    }
  }

  /**
   * Computes the layout for a label which was placed at a given location.
   */
  private static class LocationPlacement extends AbstractLabelParameter<Painter> implements Validator {

    private final AnchorLocation location;
    private final double angle;

    /**
     * Creates a new instance for the given owner with the given location.
     * @param owner the model to be associated with
     * @param location the location of the new placement
     * @param angle the rotation angle of the label
     */
    LocationPlacement( final Painter owner, final AnchorLocation location, final double angle ) {
      super(owner);
      this.location = location;
      this.angle = angle;
    }

    @Override
    public void apply( final Painter context, final Binding context2, final Transformable result ) {
      final Transformable layout = result;
      layout.setAnchorX(this.location.getX());
      layout.setAnchorY(this.location.getY());
      layout.setWidth(context2.getPreferredSize().width);
      layout.setHeight(context2.getPreferredSize().height);
      // This uses the same angle-to-up-vector rule as PointPlacement, so angle 0 gives (0, -1).
      layout.setDimensions(Math.sin(this.angle), ( ( -1 ) * Math.cos(this.angle) ) );
    }

    @Override
    public boolean accepts( final Binding label ) {
      return true;
    }

    @Override
    public LocationPlacement clone() {
      return this;
    }

    @Override
    public final boolean accepts( final ViewContext context, final Object value ) {
      return true;
    }

    @Override
    public final ValueConverter createValue( final ViewContext context, final Object value ) {
      // As with PointPlacement, a null owner stands for INSTANCE.
      return new AnchoredLabelModelParameter(location, angle, this.getModel() != INSTANCE ? this.getModel() : null);
    }
  }

  /**
   * Returns an empty lookup for every label.
   */
  @Override
  public Lookup getVisibility( final Binding context, final Appearance value ) {
    return Lookup.EMPTY;
  }


  @Override
  public final Appearance createDefaultPosition() {
    // The default placement is the world origin with no rotation.
    return createOffsetPlacement(Point.ORIGIN, 0);
  }

  /**
   * Retrieves the placement of a label that is place exactly at the specified point.
   * @param absolute the location in world coordinates.
   * @return the label placement at this label model.
   */
  @Nonnull
  public final Appearance createPointPlacement( @Nonnull final Point absolute ) {
    return createOffsetPlacement(absolute, 0 );
  }

  /**
   * Retrieves the placement of a label.
   * @param absolute the location in world coordinates.
   * @param angle the rotation angle of the label
   * @return the label placement at this label model.
   */
  @Nonnull
  public final Appearance createOffsetPlacement( @Nonnull final Point absolute, final double angle ) {
    return new PointPlacement(this, absolute.x, absolute.y, angle );
  }

  /**
   * Retrieves the placement of a label that explicitly defined in the given layout.
   * @param tLayout the layout.
   * @return the label placement at this label model.
   */
  @Nonnull
  public final Appearance createLayoutPlacement( @Nonnull final OrientedRect tLayout ) {
    // @Nonnull is not enforced at run time, so a null layout fails here rather than later in
    // apply.
    if ( tLayout == null ) {
      throw Errors.nullNamed("layout");
    }
    return new LayoutPlacement(this, tLayout );
  }

  /**
   * Retrieves the placement of a label that is place exactly at the specified location.
   * @param location the location.
   * @return the label placement at this label model.
   */
  @Nonnull
  public final Appearance createDefaultLocationPlacement( @Nonnull final AnchorLocation location ) {
    return createLocationPlacement(location, 0);
  }

  /**
   * Retrieves the placement of a label that is place exactly at the specified location.
   * @param location the location.
   * @param position the rotation angle of the label
   * @return the label placement at this label model.
   */
  @Nonnull
  public final Appearance createLocationPlacement( @Nonnull final AnchorLocation location, final double position ) {
    // @Nonnull is not enforced at run time, so a null location fails here rather than later in
    // apply.
    if ( location == null ) {
      throw Errors.nullNamed("location");
    }
    return new LocationPlacement(this, location, position );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings( "unchecked" )
  public <TLookup> TLookup lookup( final Class<TLookup> value ) {
    if ( value == LabelPlacer.class ) {
      return (TLookup) this;
    }
    else if ( value==SnapEventHandler.class ) {
      // Snapping support is served by SnapDirection.INSTANCE. Any type other than LabelPlacer or
      // SnapEventHandler yields null.
      return (TLookup) SnapDirection.INSTANCE;
    } else {
      return null;
    }
  }

  /**
   * Computes a placement of the given model that places the label at the given layout.
   * @param label the label
   * @param model the label model to create the placement for
   * @param anchor the layout the label should be placed at
   * @return the placement of the label at the given model.
   */
  @Override
  public final Appearance placeLabel( final Binding label, final LabelModel model, final OrientedRect anchor ) {
    Painter m;
    // This throws ClassCastException if the model is not a Painter.
    m = (Painter) model;
    // The copy keeps the anchor's orientation, and only the size is replaced with the label's own.
    OrientedRect2 result = new OrientedRect2(anchor);
    result.setWidth(label.getPreferredSize().width);
    result.setHeight(label.getPreferredSize().height);
    OrientedRectUtils.setCenter(result, OrientedRectUtils.getCenter(anchor));
    return m.createOffsetPlacement(OrientedRectUtils.getTopLeft(result), Math.atan2(result.getCos(), ( -1 ) * result.getSin()));
  }

  @Override
  public final OrientedRect computeBounds( final Binding context, final Appearance value ) {
    // This starting value uses the up vector (0, -1), which matches angle 0 in apply.
    OrientedRect2 result = new OrientedRect2(0, 0, 10, 10, 0, -1);
    ( (AbstractLabelParameter) value ).apply(this, context, result);
    return result;
  }
}

package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import A.A.A.properties.Validator;
import app.binding.ControlFlags;
import app.binding.Endpoint2;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.OrientedRect;
import app.geometry.Point;
import app.graph.labeling.PortOutsideLabelModelParameter;
import app.graph2.SlotNode;
import app.util.QueryIterable;
import app.util.Views;

import javax.annotation.Nonnull;

/**
 * Binding model that generates label placements either inside of or outside of a node.
 * Place the label inside or outside of the associated node's layout.
 */
@app.properties.Binding(name = "InsideOutsidePortLabelModel")
@Attributes(deprecated = false, required = true, nullable = false)
public class InsideOutsidePortLabelModel implements LabelModel, LabelParameterProvider {


  private double distance;

  /** Creates a new instance with a distance of 5. */
  public InsideOutsidePortLabelModel() {
    // The default of 5 matches the defaultValue declared on the Distance property.
    setDistance(5);
  }


  @app.properties.Binding(name = "Distance")
  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 5.0)
  @Attributes(deprecated = false, required = true)
  public final double getDistance() {
    return distance;
  }

  @app.properties.Binding(name = "Distance")
  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 5.0)
  @Attributes(deprecated = false, required = true)
  public final void setDistance( final double distance ) {
    this.distance = distance;
  }

  /**
   * Computes the layout of the label next to its port, inside or outside of the owning node's layout,
   * at the side of the node the port is closest to.
   * <p>The label keeps a distance of {@link InsideOutsidePortLabelModel#getDistance()} to the port.</p>
   */
  @Override
  public final OrientedRect computeBounds( final Binding context, final Appearance value ) {    
    PortPlacement p;
    // This throws ClassCastException for placements of other models. Only targets passing
    // PortPlacement.isApplicable, meaning ports owned by a node, reach the casts below.
    p = (PortPlacement) value;
    String[] tmp = EdgeSegmentLabelModel.getLookupStrings();
    Endpoint2 port;
    port = (Endpoint2) context.getOwner();
    Node2 node;
    node = (Node2) port.getOwner();
    final Point portLocation = ControlFlags.getPortLocation(port);
    final Bounds nodeLayout = Geometry.toRect(node.getPointView());
    // the port is closer to the left or right border than to the top or bottom border
    boolean isLeftOrRight;
    // This compares the port's distance to the nearer x border with its distance to the nearer y
    // border. A tie counts as top or bottom because of the strict comparison.
    isLeftOrRight = Math.min(Math.abs(nodeLayout.minX-portLocation.x), Math.abs(nodeLayout.getLength()-portLocation.x)) <
                    Math.min(Math.abs(nodeLayout.minY-portLocation.y), Math.abs(nodeLayout.getAngle()-portLocation.y));
    double check;
    // The check is positive only when the port lies strictly before nodeLayout.getFloored() on the
    // chosen axis, and that selects the negative-direction branch.
    check = isLeftOrRight != false ? nodeLayout.getFloored().x-portLocation.x : nodeLayout.getFloored().y-portLocation.y;
    final boolean isInNegativeDirection = check > 0.0;
    boolean inside;
    inside = p.isInside();
    if( isLeftOrRight ) {
      if( isInNegativeDirection != false ) {
        // Within each side, inside and outside use mirrored offsets of getDistance() and mirrored
        // ratios on the same axis. For example, (-5, 0) with (1, 0.5) is mirrored by (5, 0) with
        // (0, 0.5).
        return FreePortLabelModel.INSTANCE.computeBounds(context, inside != false ? FreePortLabelModel.INSTANCE.createParameter(new Point(-getDistance(), 0), new Point(1, 0.5), Point.ORIGIN, 0) : FreePortLabelModel.INSTANCE.createParameter(new Point(getDistance(), 0), new Point(0, 0.5), Point.ORIGIN, 0));
      } else {
        return FreePortLabelModel.INSTANCE.computeBounds(context, inside != false ? FreePortLabelModel.INSTANCE.createParameter(new Point(getDistance(), 0), new Point(0, 0.5), Point.ORIGIN, 0) : FreePortLabelModel.INSTANCE.createParameter(new Point(-getDistance(), 0), new Point(1, 0.5), Point.ORIGIN, 0));
      }
    } else {
      // The top and bottom case applies the same mirroring on the y axis, with ratios (0.5, 1) and
      // (0.5, 0).
      if( isInNegativeDirection != false ) {
        return FreePortLabelModel.INSTANCE.computeBounds(context, inside != false ? FreePortLabelModel.INSTANCE.createParameter(new Point(0, -getDistance()), new Point(0.5, 1), Point.ORIGIN, 0) : FreePortLabelModel.INSTANCE.createParameter(new Point(0, getDistance()), new Point(0.5, 0), Point.ORIGIN, 0));
    } else {
      final OrientedRect result = FreePortLabelModel.INSTANCE.computeBounds(context, inside != false ? FreePortLabelModel.INSTANCE.createParameter(new Point(0, getDistance()), new Point(0.5, 0), Point.ORIGIN, 0) : FreePortLabelModel.INSTANCE.createParameter(new Point(0, -getDistance()), new Point(0.5, 1), Point.ORIGIN, 0));
      if( SlotNode.isDisabled() ) {
        EdgeSegmentLabelModel.setLookupStrings(new String[4]);
      }
      return result;
    }
  } }

  /**
   * Local helper class implementing the layout for {@link InsideOutsidePortLabelModel}.
   */
  private static class PortPlacement implements Appearance, Validator {


    private LabelModel owner;

    private boolean inside;

    /**
     * Creates a new instance for the given owner.
     * @param owner the model for this label placement
     */
    public PortPlacement( final InsideOutsidePortLabelModel owner, final boolean inside ) {
      this.setOwner(owner);
      this.setInside(inside);
    }

    /**
     * @see Appearance#getOwner()
     */
    @Override
    public final LabelModel getModel() {
      return this.owner;
    }

    private final void setOwner( final LabelModel value ) {
      this.owner = value;
    }

    /**
     * Retrieves true if the label has to be placed inside of the associated node's layout.
     * @return true if the label has to be placed inside of the associated node's layout.
     */
    public final boolean isInside() {
      return this.inside;
    }

    /**
     * Sets the information whether the label has to be placed inside of the associated node's layout.
     * @param value true if the label has to be placed inside of the associated node's layout.
     */
    public final void setInside( final boolean value ) {
      this.inside = value;
    }

    /**
     * Determines whether this placement is applicable for the given label.
     * <p>This placement can be applied to the label if the labeled item is a port that is owned by a node.</p>
     * 
     * @param label the label to place
     * @return <code>true</code> if this placement is applicable for the given label, <code>false</code> otherwise
     */
    @Override
    public final boolean accepts( final Binding label ) {
      // Both conditions are needed because computeBounds casts the target to Endpoint2 and its
      // owner to Node2.
      return ( label.getOwner() instanceof Endpoint2 ) && ( ((Endpoint2) label.getOwner()).getOwner() instanceof Node2 );
    }

    /**
     * Returns a clone of this instance.
     * @return this
     */
    @Override
    public final PortPlacement clone() {
      return this;
    }

    /**
     * @see Validator#accepts(ViewContext, Object)
     */
    @Override
    public final boolean accepts( final ViewContext context, final Object value ) {
      return true;
    }

    /**
     * @see Validator#createValue(ViewContext, Object)
     */
    @Override
    public final ValueConverter createValue( final ViewContext context, final Object value ) {
      PortOutsideLabelModelParameter y;
      y = new PortOutsideLabelModelParameter();
      y.setModel((InsideOutsidePortLabelModel) this.getModel());
      y.setOutside(!this.isInside());
      return y;
    } 
  }

  /**
   * A lookup for the {@link LabelParameterProvider} interface.
   * @return this for the {@link LabelParameterProvider} interface, <code>null</code> otherwise
   */
  @Override
  public final <TLookup> TLookup lookup( final Class<TLookup> value ) {
    if ( value == LabelParameterProvider.class ) {
      return (TLookup) this;
    }
    else {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   * @param label The item for which to model parameters are to be queried.
   */
  @Override
  public final QueryIterable<Appearance> getParameters( final Binding label, final LabelModel model ) {
    InsideOutsidePortLabelModel m;
    m = (InsideOutsidePortLabelModel) model;
    // The candidates come from the model argument, not from this instance, and are listed with
    // inside first and then outside.
    return Views.asQuery( Views.asList(new Appearance[]{m.createInsidePlacement(), m.createOutsidePlacement()}));
  }

  /**
   * Creates a new label placement at this label model.
   * The returned placement will place label inside of the associated node's layout near ot the corresponding edge's port.
   * @return the label placement at this label model that places a label next to the corresponding port position inside of the associated node's layout.
   */
  @Nonnull
  public final Appearance createInsidePlacement() {
    return new PortPlacement(this, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Appearance createDefaultPosition() {
    // A new label defaults to the inside placement.
    return createInsidePlacement();
  }

  /**
   * Returns an empty lookup for every label.
   */
  @Override
  public final Lookup getVisibility( final Binding context, final Appearance value ) {
    return Lookup.EMPTY;
  }

   /**
   * Creates a new label placement at this label model.
   * The returned placement will place label outside of the associated node's layout near ot the corresponding edge's port.
   * @return the label placement at this label model that places a label next to the corresponding port position outside of the associated node's layout.
   */
  @Nonnull
  public final Appearance createOutsidePlacement() {
    return new PortPlacement(this, false);
  }
}

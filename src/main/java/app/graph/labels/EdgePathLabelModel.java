package app.graph.labels;

import app.binding.Binding;
import app.binding.Component2;
import app.geometry.OrientedRect2;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.binding.Lookup;
import app.binding.QuintConsumer;
import app.graph.labeling.EdgePathLabelModelParameter;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.util.Errors;
import app.util.Holder;
import app.util.MutableDouble;
import app.util.QueryIterable;
import app.util.Symbol;
import app.util.Views;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * A model that places a label at a relative position along the path of an edge.
 * The placement of the label can be varied with distance, offset, side and angle settings.
 * 
 * The location of the label is described by two parameters. The first
 * parameter specifies the relative location along the edge path. The second
 * parameter describes the side of the edge on which the label is placed:
 * on the edge, left or right of it, or above or below it.
 */
@app.properties.Binding(name = "EdgePathLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class EdgePathLabelModel implements LabelModel, LabelParameterProvider, LabelPlacer {

	/**
	 * Tolerance for coincident path points and for nudging positions off segment ends.
	 */
	private static final double EPSILON = 0.0001;
	
  /**
   * Null only until the constructor calls setSideOfEdge. Unlike a parameter's side, this may be a
   * combination of sides.
   */
  private EdgeSides sideOfEdge = null;

  private double distance;

  private double offset;

  private boolean autoRotationEnabled;

  private double angle;
  
  /**
   * The symbol for create parameter
   */
  static final Symbol CREATE_PARAMETER =  Symbol.intern("com.yworks.yfiles.graph.labelmodels.EdgePathLabelModel#CreateParameter(int,double,double,com.yworks.yfiles.graph.labelmodels.EdgeSides,com.yworks.yfiles.graph.labelmodels.PlaceAlongEdge)");
	
	 /**
   * Creates a new instance of this class with default parameters.
   */
  public EdgePathLabelModel() {
		 // Default: distance, offset and angle 0, auto-rotation on, and labels allowed on the edge
		 // and on either side of it.
		 this(0, 0, 0, true, EdgeSides.ON_EDGE.combine(EdgeSides.LEFT_OF_EDGE).combine(EdgeSides.RIGHT_OF_EDGE));
  }

  /**
   * Creates a new instance with the desired parameters.
   * @param distance The distance of the label.
   * @param offset The offset of the label.
   * @param angle The angle of the label.
   * @param autoRotationEnabled Whether the label rotates with the edge.
   * @param sideOfEdge The side of the edge on which to place the label.
   */
  public EdgePathLabelModel(double distance, double offset, double angle, boolean autoRotationEnabled, @Nonnull EdgeSides sideOfEdge ) {
    setDistance(distance);
    setOffset(offset);
    setAngle(angle);
    setAutoRotationEnabled(autoRotationEnabled);
    setSideOfEdge(sideOfEdge);
  }

  /**
   * Returns the sides of the edge on which the label may be placed.
   * Several sides can be combined.
   */
  @DefaultValue( classValue = EdgeSides.class, stringValue = "ON_EDGE, LEFT_OF_EDGE, RIGHT_OF_EDGE")
  @app.properties.Binding(name = "SideOfEdge")
  @Nonnull
  @Attributes(nullable = false, required = true)
  public final EdgeSides getSideOfEdge() {
    return this.sideOfEdge;
  }

  /**
   * Sets the sides of the edge on which the label may be placed.
   * Several sides can be combined.
   */
  @DefaultValue( classValue = EdgeSides.class, stringValue = "ON_EDGE, LEFT_OF_EDGE, RIGHT_OF_EDGE")
  @app.properties.Binding(name = "SideOfEdge")
  @Attributes(nullable = false, required = true)
  public final void setSideOfEdge(@Nonnull EdgeSides value) {
    this.sideOfEdge = value;
  }

  /**
   * Returns the distance of the label.
   */
  @DefaultValue(doubleValue = 0.0, type=DefaultValue.AttributeType.DOUBLE_TYPE)
  @app.properties.Binding(name = "Distance")
  @Attributes(nullable = false, required = true)
  public final double getDistance() {
    return this.distance;
  }

  /**
   * Sets the distance of the label.
   */
  @DefaultValue(doubleValue = 0.0, type=DefaultValue.AttributeType.DOUBLE_TYPE)
  @app.properties.Binding(name = "Distance")
  @Attributes(nullable = false, required = true)
  public final void setDistance(double value) {
    this.distance = value;
  }

  /**
   * Returns the offset of the label.
   */
  @DefaultValue(doubleValue = 0.0, type=DefaultValue.AttributeType.DOUBLE_TYPE)
  @app.properties.Binding(name = "Offset")
  @Attributes(nullable = false, required = true)
  public final double getOffset() {
    return this.offset;
  }

  /**
   * Sets the offset of the label.
   */
  @DefaultValue(doubleValue = 0.0, type=DefaultValue.AttributeType.DOUBLE_TYPE)
  @app.properties.Binding(name = "Offset")
  @Attributes(nullable = false, required = true)
  public final void setOffset(double value) {
    this.offset = value;
  }

  /**
   * Whether the label rotates with the edge.
   */
  @DefaultValue(booleanValue = true, type=DefaultValue.AttributeType.BOOLEAN_TYPE)
  @app.properties.Binding(name = "AutoRotationEnabled")
  @Attributes(nullable = false, required = true)
  public final boolean isAutoRotationEnabled() {
    return this.autoRotationEnabled;
  }

  /**
   * Whether the label rotates with the edge.
   */
  @DefaultValue(booleanValue = true, type=DefaultValue.AttributeType.BOOLEAN_TYPE)
  @app.properties.Binding(name = "AutoRotationEnabled")
  @Attributes(nullable = false, required = true)
  public final void setAutoRotationEnabled(boolean value) {
    this.autoRotationEnabled = value;
  }

  /**
   * Returns the angle of the label.
   */
  @DefaultValue(doubleValue = 0.0, type=DefaultValue.AttributeType.DOUBLE_TYPE)
  @app.properties.Binding(name = "Angle")
  @Attributes(nullable = false, required = true)
  public final double getAngle() {
    return this.angle;
  }

  /**
   * Sets the angle of the label.
   */
  @DefaultValue(doubleValue = 0.0, type=DefaultValue.AttributeType.DOUBLE_TYPE)
  @app.properties.Binding(name = "Angle")
  @Attributes(nullable = false, required = true)
  public final void setAngle(double value) {
    this.angle = value;
  }

  /**
   * Returns this model when a parameter provider or a label placer is requested, otherwise null.
   */
  @Override
  public final <TLookup> TLookup lookup(Class<TLookup> lookup) {
  	// The model itself serves as parameter provider and label placer; every other lookup type
  	// yields null.
  	if(lookup == LabelParameterProvider.class) {
      return (TLookup)((Object)this);
    }
    if(lookup == LabelPlacer.class) {
      return (TLookup)((Object)this);
    }
    return null;    
  }

  /**
   * This model contributes nothing to visibility, whatever the label or parameter.
   */
  @Override
  public final Lookup getVisibility(Binding target, Appearance parameter) {
    return Lookup.EMPTY;
  }

  @Override
  public final Appearance createDefaultPosition() {
    // Default position is the middle of the path (0.5). The side is passed through
    // EdgeSegmentLabelModel.normalizeSide because the model setting may combine sides, and this
    // path skips the check in createParameter.
    return new EdgePathParameter(this, 0.5, EdgeSegmentLabelModel.normalizeSide(getSideOfEdge()));
  }

  /**
   * Creates a new parameter instance with the specified position on the edge.
	 * @param position The position to place the label along the edge.
	 * @see EdgePathLabelModel.EdgePathParameter
	 * @returns A new EdgePathLabelModel.EdgePathParameter instance.
   */
  @Nonnull
  public final Appearance createParameter(double position) {
    return createParameter(position, EdgeSides.ON_EDGE);
  }

  /**
   * Creates a new parameter instance with the specified position.
   * @param position The position to place the label along the edge.
   * @param side The side of the edge on which to place the label, 
   * @see EdgePathLabelModel.EdgePathParameter
	 * @returns A new EdgePathLabelModel.EdgePathParameter instance.
   * @throws IllegalArgumentException if side is not a single enum value
   */
  @Nonnull
  public final Appearance createParameter(double position, @Nonnull EdgeSides side) {
    // A parameter holds exactly one side; a combination such as ON_EDGE with LEFT_OF_EDGE is
    // rejected with IllegalArgumentException.
    if(!EdgeSides.ON_EDGE.equals(side) && !EdgeSides.LEFT_OF_EDGE.equals(side) && !EdgeSides.RIGHT_OF_EDGE.equals(side) && !EdgeSides.ABOVE_EDGE.equals(side) && !EdgeSides.BELOW_EDGE.equals(side)) {
      throw Errors.invalidArgument("Side of edge must be a single enum value", "sideOfEdge");
    }
    return new EdgePathParameter(this, position, side);
  }

  /**
   * Calculates the geometry of the label as given by the label model parameter.
   * @param labelOwner The label to return the geometry for.
   * @param parameter The parameter to calculate the label geometry
   * @return The layout geometry.
   */
  @Override
  public final OrientedRect computeBounds(Binding labelOwner, Appearance parameter) {
    EdgePathLabelModel.EdgePathParameter edgePathLabelModelParameter;
    if(parameter instanceof EdgePathLabelModel.EdgePathParameter) {
      edgePathLabelModelParameter = (EdgePathLabelModel.EdgePathParameter)parameter;
    }
    else {
      // A parameter of a foreign type is not rejected; the label is placed as with the default
      // position instead.
      edgePathLabelModelParameter = (EdgePathLabelModel.EdgePathParameter) createDefaultPosition();
    }

    // The label's target must be an Component2; unlike placeLabel there is no check here, so any other
    // target fails the cast.
    Component2 edge = ((Component2)labelOwner.getOwner());

    Point[] polyline = EdgeSegmentLabelModel.pathToPoints(edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings()).getPortModel());
    // A path counts as degenerate when it has fewer than two points, or exactly two points closer
    // than EPSILON. Such a path has no usable segment, so the label keeps its own size and the
    // model angle and is only positioned, never laid along the path.
    if((polyline.length < 2) || (polyline.length == 2 && polyline[0].distance(polyline[polyline.length - 1]) < EPSILON)) {
      OrientedRect2 rect = new OrientedRect2(0, 0, labelOwner.getPreferredSize().width, labelOwner.getPreferredSize().height, 0, -1);
      rect.setAngle(getAngle());
      // With no path points at all, the head's label rectangle is the anchor: the label's bounding
      // box gets its top-left corner at that rectangle's min corner. Width 40 and height 20 give a
      // center of (minX + 20, minY + 10).
      if(polyline.length < 2) {
        Bounds bounds = OrientedRectUtils.getBounds(rect);
        Bounds rectangle = EdgeSegmentLabelModel.getLabelRectangle(edge.getHead());
        OrientedRectUtils.setCenter(rect, new Point(rectangle.minX + (bounds.width * 0.5), rectangle.minY + (bounds.height * 0.5)));
      }
      else {
        // Two coincident points: center the label on the first point.
        OrientedRectUtils.setCenter(rect, polyline[0]);
      }
      return rect;
    }

    // Maps the position along the whole path to a segment index and the fraction within that
    // segment.
    EdgeSegmentLabelModel.SegmentPosition sp = EdgeSegmentLabelModel.getSegmentAt(polyline, edgePathLabelModelParameter.getPosition());
    int segmentIndex = sp.getSegmentIndex();
    double ratioOnSegment = sp.getRatio();
    EdgeSegmentLabelModel.PathSegment segment = EdgeSegmentLabelModel.getSegment(polyline, segmentIndex);
    EdgeSegmentLabelModel.ParameterContext context = new EdgeSegmentLabelModel.ParameterContext(
      segment,
      ratioOnSegment,
      getDistance(),
      getOffset(),
      edgePathLabelModelParameter.getSideOfEdge(),
      getAngle(),
      isAutoRotationEnabled(),
      segmentIndex == 0,
      segmentIndex >= polyline.length - 2,
      labelOwner
    );

    return EdgeSegmentLabelModel.buildPath(context);
  }

  /**
   * The parameters for this model. These contain the relative position along the
   * edge path and the side of the edge on which to place the label.
   * @see EdgePathLabelModel.EdgePathParameter
   */
  @Override
  public final QueryIterable<Appearance> getParameters(Binding edgeLabelOwner, LabelModel model) {
    EdgeSegmentLabelModel.ParameterFactory factory = createFactory(this, CREATE_PARAMETER);
    // The model's side setting, which may combine several sides, is handed to the enumeration as
    // it stands; each created parameter gets a single side.
    return Views.asQuery(EdgeSegmentLabelModel.enumerateParameters(getDistance(), getOffset(), this.sideOfEdge, getAngle(), isAutoRotationEnabled(), factory, edgeLabelOwner, model));
  }
  
  
  /**
   * Creates the factory that builds parameters of the given model while the candidate positions are enumerated.
   */
    /*package*/ static EdgeSegmentLabelModel.ParameterFactory createFactory(
      final EdgePathLabelModel model,
      final Symbol symbol) { 	  		 	  

    return new EdgeSegmentLabelModel.ParameterFactory() {
      @Override
      public Appearance createParameter(int segmentIndex, double ratioOnSegment, double distanceOnSegment, EdgeSides side, PlaceAlongEdge placeAlongEdge) {   				        
        // The factory serves only the CREATE_PARAMETER symbol; any other symbol throws
        // IllegalArgumentException.
        if(symbol != CREATE_PARAMETER) {
          throw new IllegalArgumentException();
        }
        return model.createAdjustedParameter(segmentIndex, ratioOnSegment, distanceOnSegment, side, placeAlongEdge);
      }
    };
  }

  private Appearance createAdjustedParameter(
       int segmentIndex,
        double ratioOnSegment,
        double distanceOnSegment,
        @Nonnull EdgeSides preferredSide,
        @Nonnull PlaceAlongEdge best) {
		// A candidate exactly at a segment end is moved EPSILON inward, so 0 becomes 0.0001 and 1
		// becomes 0.9999. The stored position then never sits exactly on a segment boundary. The
		// distanceOnSegment value, not the ratio, becomes the parameter's position.
		if(ratioOnSegment == 0) {
			distanceOnSegment += EPSILON;
		}
		if(ratioOnSegment == 1) {
			distanceOnSegment -= EPSILON;
		}

    return new EdgePathParameter(this, distanceOnSegment, preferredSide);
    
	}
  
 	

  /**
   * Finds an edge path parameter which places the label
   * as close as possible to the preferred location.
   * @param item The label.
   * @param model The label model.
   * @param preferredLocation A preferred location for the label.
   * @returns An appropriate parameter.
   */  
  @Override
  public final Appearance placeLabel(Binding item, LabelModel model,
                            OrientedRect preferredLocation) {
    if (!(item.getOwner() instanceof Component2)) {
      throw new IllegalArgumentException("EdgePathLabelModel.findBestParameter() can only handle edge labels.");
    }
    if (!(model instanceof EdgePathLabelModel)) {                           
      throw new IllegalArgumentException("EdgePathLabelModel.findBestParameter() can only handle EdgePathLabelModel.");
    }

    // The result is built by the given model, while the search uses this model's distance, offset,
    // angle, rotation and sides.
    final EdgePathLabelModel edgePathLabelModel = (EdgePathLabelModel) model;

    // Anonymous callbacks can only capture effectively final locals, so results travel out through
    // these mutable holders.
    final MutableDouble pathLength = new MutableDouble(0);
    final MutableDouble ratioPos = new MutableDouble(0);
    final MutableDouble bestParam = new MutableDouble(0);
    final Holder<EdgeSides> side = new Holder<EdgeSides>(EdgeSides.ON_EDGE);

    EdgeSegmentLabelModel plm = new EdgeSegmentLabelModel();
    
    plm.setAngle(getAngle());    
    plm.setAutoRotation(isAutoRotationEnabled());    
    plm.setDistance(getDistance());    
    plm.setOffset(getOffset());    
    plm.setSide(getSideOfEdge());
    
    if (!plm.findBestPlacement(item, preferredLocation, new QuintConsumer<EdgeSegmentLabelModel.PathSegment, Double, EdgeSides, Integer, Integer>() {
				@Override
				public void accept(EdgeSegmentLabelModel.PathSegment best, Double bestPosition, EdgeSides bestSide, Integer bestSegment, Integer segmentCount) {   					
					// A negative position is kept only on the first segment, where it lies before
					// the path start. On a later segment it is clamped to that segment's start.
					if(bestPosition < 0) { 			
  	      	bestParam.value = bestSegment > 0 ? 0.0 : bestPosition;
  				  // ratioPos is an absolute distance along the path: the length accumulated so far
  				  // plus the fraction of the best segment. After 100 counted units and 0.4 of a
  				  // 50-long segment, that is 100 + 20 = 120.
  				  ratioPos.value = pathLength.value + (bestParam.value * best.getLength());
  					side.value = bestSide;
  					return;
  				}
          if (bestPosition <= 1 - EPSILON) {
          	bestParam.value = bestPosition;
            ratioPos.value = pathLength.value + (bestParam.value * best.getLength());
            side.value = bestSide;
          }else{
          	// Past 1 - EPSILON the position is clamped to 1 - EPSILON on every segment but the
          	// last. Only on the last segment, index segmentCount - 2, may it stay above 1 and lie
          	// beyond the path end.
          	bestParam.value = bestSegment < (segmentCount - 2) ? 1 - EPSILON : bestPosition;
          	ratioPos.value = pathLength.value + (bestParam.value * best.getLength());
  					side.value = bestSide;
          }
            
				}
		}, new Consumer<EdgeSegmentLabelModel.PathSegment>() {
	      	@Override
	      	public void accept(EdgeSegmentLabelModel.PathSegment segment) {
	      		// Sums every segment length reported during the search; after the search this
	      		// holds the whole path length used for the relative position.
	      		pathLength.value += segment.getLength();
	      	}
	     })
	    ) {
    	// If the search finds nothing, the label falls back to the middle of the path.
    	return edgePathLabelModel.createDefaultPosition();
    }
    
    // values outside [0;1] are used as they are, all others are taken relative to the whole path
    if(!(bestParam.value < 0) && !(1 < bestParam.value)) {
    	// Turns the absolute distance into a fraction of the whole path. A distance of 120 on a
    	// 150-long path gives 0.8.
    	bestParam.value = (ratioPos.value / pathLength.value);
    }

    return edgePathLabelModel.createParameter(bestParam.value, side.value);

  }  
  
  /**
   * The setters are private, so a parameter does not change after construction. clone therefore
   * returns a shallow copy that shares the owner model.
   */
  private static final class EdgePathParameter implements Appearance, Validator, Cloneable {
      private double position;
      
      private EdgeSides sideOfEdge = null;


      private LabelModel labelModel;

      /**
       * Creates a new instance with the given values.
       * @param model The corresponding label model.
       * @param position The parameter position.
       * @param sideOfEdge The side of the edge.
       */
      public EdgePathParameter(@Nonnull EdgePathLabelModel model, double position, @Nonnull EdgeSides sideOfEdge) {
        setLabelModel(model);
        setPosition(position);
        setSideOfEdge(sideOfEdge);
      }

      /**
       * Returns the position of this parameter.
       * The position can be used to place the label on the path.
       */
      public final double getPosition() {
        return this.position;
      }

      /**
       * Sets the position of this parameter.
       * The position can be used to place the label on the path.
       */
      private final void setPosition(double value) {
        this.position = value;
      }

      /**
       * Returns the side of the edge on which to place the label.
       * One of the possible EdgeSide values.
       */
      @Nonnull
      public final EdgeSides getSideOfEdge() {
        return this.sideOfEdge;
      }

      /**
       * Sets the side of the edge on which to place the label.
       * One of the possible EdgeSide values.
       */
      private final void setSideOfEdge(@Nonnull EdgeSides value) {
        this.sideOfEdge = value;
      }

      /**
       * Returns the label model which created this parameter.
       */
      @Override
      public final LabelModel getModel() {
        return this.labelModel;
      }

      /**
       * Sets the label model which created this parameter.
       */
      private final void setLabelModel(LabelModel value) {
        this.labelModel = value;
      }

      /**
       * Creates a copy of this instance.
       */
      @Override
      public final EdgePathParameter clone() {
        try {
          // The class implements Cloneable, so Object.clone does not throw here and the catch
          // branch cannot be reached.
          return (EdgePathParameter)super.clone();
        } catch (CloneNotSupportedException e) {
          throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
      }

      /**
       * Determines whether this parameter can be used for the given label.
       * @param model the label
       * @returns true if the label belongs to an edge.
       */
      @Override
      public final boolean accepts(Binding model) {
        return model.getOwner() instanceof Component2;
      }

      /**
       * Determines whether this instance accepts the provided model.
       * @param targetModel the model to validate
       * @param value the instance to validate
       * @returns true
       */
      @Override
      public final boolean accepts(ViewContext targetModel, Object value) {
        // Every value is accepted, whatever the context.
        return true;
      }

      /**
       * Creates a converter for the provided instance.
       * @param targetModel the model to validate
       * @param value the instance to validate
       * @returns an EdgePathLabelModelParameter holding the side, position and owner of this parameter.
       */
      @Override
      public final ValueConverter createValue(ViewContext targetModel, Object value) {
        // The converter carries this parameter's side, position and owning model.
        return new EdgePathLabelModelParameter(getSideOfEdge(), getPosition(), getModel());
      }
    }
}

/*
 * Places a label outside a node by turning one of eight compass positions, plus this model's
 * insets, into values for a FreeNodeLabelModel parameter and letting that model compute the
 * bounds. The public constants are locations bound to one shared StaticExteriorLabelModel, whose
 * insets cannot be set; ordinary instances create fresh locations bound to themselves.
 * computeBounds overwrites one mutable parameter per model before delegating, and locations also
 * check acceptance through that same parameter. lookup exposes the model as its own parameter
 * provider, and getParameters lists all eight positions for a given model.
 */
package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.binding.Lookup;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.graph.labeling.ExteriorLabelModelParameter;
import app.util.QueryIterable;
import app.util.Views;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link LabelModel} that allows to place an owner label outside the node bounds.
 * The exact location is specified using one of the {@link SandwichPosition} values.
 * You may specify the distance between a node and the owner label using the insets property.
 */
@app.properties.Binding(name = "ExteriorLabelModel")
@Attributes(
    nullable = false, required = true, deprecated = false)
public class ExteriorLabelModel implements LabelModel, LabelParameterProvider {
  /**
   * Bound to the shared static model, so getVisibility gives these constants the external lookup
   * only when asked on that static model.
   */
  @app.properties.Binding(name = "North")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance NORTH;
  @app.properties.Binding(name = "East")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance EAST;
  @app.properties.Binding(name = "South")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance SOUTH;
  @app.properties.Binding(name = "SouthEast")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance SOUTH_EAST;
  @app.properties.Binding(name = "SouthWest")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance SOUTH_WEST;
  @app.properties.Binding(name = "West")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance WEST;
  @app.properties.Binding(name = "NorthEast")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance NORTH_EAST;
  @app.properties.Binding(name = "NorthWest")
  @Nonnull
  @Attributes(
      nullable = false, required = true)
  public static final Appearance NORTH_WEST;

  static {
    // All eight constants share this one instance, so their getModel() results are identical and
    // its getPosition can hand back the constants instead of new objects.
    StaticExteriorLabelModel instance = new StaticExteriorLabelModel();
    NORTH = new ExteriorLabelModelLocation(instance, SandwichPosition.NORTH);
    NORTH_EAST = new ExteriorLabelModelLocation(instance, SandwichPosition.NORTH_EAST);
    NORTH_WEST = new ExteriorLabelModelLocation(instance, SandwichPosition.NORTH_WEST);
    EAST = new ExteriorLabelModelLocation(instance, SandwichPosition.EAST);
    SOUTH = new ExteriorLabelModelLocation(instance, SandwichPosition.SOUTH);
    WEST = new ExteriorLabelModelLocation(instance, SandwichPosition.WEST);
    SOUTH_EAST = new ExteriorLabelModelLocation(instance, SandwichPosition.SOUTH_EAST);
    SOUTH_WEST = new ExteriorLabelModelLocation(instance, SandwichPosition.SOUTH_WEST);
  }

  /**
   * The positions of a label relative to the labeled owner.
   */
  @app.properties.Binding(name = "ExteriorLabelModelPosition")
  @Attributes(
      nullable = false, required = true, deprecated = false)
  public enum SandwichPosition {
    /**
     * Computes an appearance that positions the owner label above the labeled owner in the center.
     */
    @app.properties.Binding(name = "North")
    @Attributes(
        required = true, nullable = false)
    NORTH(0),
    /**
     * Computes a bounds that positions the owner label right of the labeled owner in the center.
     */
    @app.properties.Binding(name = "East")
    @Attributes(
        required = true, nullable = false)
    EAST(1),
    /**
     * Computes a bounds that positions the owner label below the labeled owner in the center.
     */
    @app.properties.Binding(name = "South")
    @Attributes(
        required = true, nullable = false)
    SOUTH(2),

    /**
     * Computes a bounds that positions the owner label left of the labeled owner in the center.
     */
    @app.properties.Binding(name = "West")
    @Attributes(
        required = true, nullable = false)
    WEST(3),
    /**
     * Computes a bounds that positions the owner label above and to the right of the labeled owner.
     */
    @app.properties.Binding(name = "NorthEast")
    @Attributes(
        required = true, nullable = false)
    NORTH_EAST(4),
    /**
     * Computes a bounds that positions the owner label below and to the right of the labeled owner.
     */
    @app.properties.Binding(name = "SouthEast")
    @Attributes(
        required = true, nullable = false)
    SOUTH_EAST(5),
    /**
     * Computes a bounds that positions the owner label above and to the left of the labeled owner.
     */
    @app.properties.Binding(name = "NorthWest")
    @Attributes(
        required = true, nullable = false)
    NORTH_WEST(6),
    /**
     * Computes a bounds that positions the owner label below and to the left of the labeled owner.
     */
    @app.properties.Binding(name = "SouthWest")
    @Attributes(
        required = true, nullable = false)
    SOUTH_WEST(7);
    /**
     * Integer code of the position, matched by fromValue.
     */
    private final int value;

    SandwichPosition(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Linear scan over all eight constants, e.g. fromValue(5) returns SOUTH_EAST, while 8 or -1
     * match nothing and throw IllegalArgumentException.
     */
    public static final SandwichPosition fromValue(int value) {
      for (SandwichPosition e : SandwichPosition.values()) {
        if (value == e.value) {
          return e;
        }
      }
      throw new IllegalArgumentException("Enum has no value " + value);
    }
  }

  /**
   * Overwritten by every computeBounds call, so it holds whatever position was computed last.
   */
  private FreeNodeLabelModel.FreeNodeLabelModelParameter constraints;
  /**
   * The distance from the exterior of a node.
   */
  private Insets insets = new Insets();

  /**
   * Returns the stored Insets object itself, so the values computeBounds reads are whatever that
   * object holds at the time of the call.
   */
  @app.properties.Binding(name = "Insets")
    @Nonnull
  @Attributes(
      nullable = false, required = true)
  @DefaultValue( classValue = Insets.class, stringValue = "0")
  public Insets getInsets() {
    return insets;
  }

  /**
   * Modifier for property {@linkplain #getInsets()}.
   * 
   * @param val the new property value
   */
  @app.properties.Binding(name = "Insets")
  @Attributes(
      nullable = false, required = true)
  @DefaultValue( classValue = Insets.class, stringValue = "0")
  public void setInsets(@Nonnull Insets val) {
    // Takes effect on the next computeBounds call, because the inset fields are read only there.
    insets = val;
  }

  /**
   * Starts with a FreeNodeLabelModel of its own and all-zero values; computeBounds replaces them
   * before each use.
   */
  public ExteriorLabelModel() {
    constraints = new FreeNodeLabelModel.FreeNodeLabelModelParameter(
        new FreeNodeLabelModel(), 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * The cast throws ClassCastException for any Appearance that is not an
   * ExteriorLabelModelLocation, and the insets used are this model's, not those of the location's
   * owner.
   */
  @Override
  public final OrientedRect computeBounds(Binding labelCandidateDescriptor, Appearance parameter) {
    ExteriorLabelModelLocation location = (ExteriorLabelModelLocation) parameter;
    switch (location.position) {
    case NORTH: {
      // In each case the fifth and sixth values equal one minus the first two, top and left insets
      // are negated while right and bottom stay positive, and the last three are zero; with a top
      // inset of 5, NORTH sets 0.5, 0, 0, -5, 0.5, 1, 0, 0, 0.
      constraints.setParameters(0.5, 0, 0, -insets.top, 0.5, 1.0, 0, 0, 0);
      break;
    }
    case EAST: {
      constraints.setParameters(1, 0.5, insets.right, 0, 0, 0.5, 0, 0, 0);
      break;
    }
    case SOUTH: {
      constraints.setParameters(0.5, 1, 0, insets.bottom, 0.5, 0, 0, 0, 0);
      break;
    }
    case WEST: {
      constraints.setParameters(0, 0.5, -insets.left, 0, 1, 0.5, 0, 0, 0);
      break;
    }
    case NORTH_EAST: {
      constraints.setParameters(1, 0, insets.right, -insets.top, 0, 1, 0, 0, 0);
      break;
    }
    case SOUTH_EAST: {
      constraints.setParameters(1, 1, insets.right, insets.bottom, 0, 0, 0, 0, 0);
      break;
    }
    case NORTH_WEST: {
      constraints.setParameters(0, 0, -insets.left, -insets.top, 1, 1, 0, 0, 0);
      break;
    }
    case SOUTH_WEST: {
      constraints.setParameters(0, 1, -insets.left, insets.bottom, 1, 0, 0, 0, 0);
      break;
    }
    default: {
      break;
    }
    }
    // Delegates to the model held by the parameter, which is the FreeNodeLabelModel made in the
    // constructor.
    return constraints.getModel().computeBounds(labelCandidateDescriptor, constraints);
  }

  @Override
  public Appearance createDefaultPosition() {
    // Each call returns a new location bound to this instance.
    return new ExteriorLabelModelLocation(this, SandwichPosition.NORTH);
  }

  @Override
  public Lookup getVisibility(Binding labelCandidateDescriptor, Appearance parameter) {
    // Only parameters whose model is this exact instance get the external lookup; a location from
    // another instance, including a static constant asked on an ordinary model, gets Lookup.EMPTY.
    return (parameter.getModel() == this) ? LabelCandidateDescriptor.externalLookup
        : Lookup.EMPTY;
  }

  @Nonnull
  public Appearance getPosition(@Nonnull SandwichPosition position) {
    // Each call builds a new location, so two calls for the same position give distinct objects
    // with equal content.
    return new ExteriorLabelModelLocation(
        this,
        position);
  }

  /**
   * Shared instance whose insets cannot be changed.
   */
  private static class StaticExteriorLabelModel extends ExteriorLabelModel {
    @Override
    @Nonnull
    public Insets getInsets() {
      return super.getInsets();
    }

    @Override
    public void setInsets(@Nonnull Insets val) {
      // Any attempt fails here, which keeps the insets behind the shared constants fixed.
      throw new IllegalStateException("Cannot change the state of a static model!");
    }

    @Override
    public Appearance createDefaultPosition() {
      // Returns the shared constant rather than a new location bound to this instance.
      return ExteriorLabelModel.NORTH;
    }

    @Override
    public Appearance getPosition(@Nonnull SandwichPosition position) {
      switch (position) {
      case NORTH:
        return ExteriorLabelModel.NORTH;
      case EAST:
        return ExteriorLabelModel.EAST;
      case SOUTH:
        return ExteriorLabelModel.SOUTH;
      case WEST:
        return ExteriorLabelModel.WEST;
      case NORTH_EAST:
        return ExteriorLabelModel.NORTH_EAST;
      case SOUTH_EAST:
        return ExteriorLabelModel.SOUTH_EAST;
      case NORTH_WEST:
        return ExteriorLabelModel.NORTH_WEST;
      case SOUTH_WEST:
        return ExteriorLabelModel.SOUTH_WEST;
      default:
        return ExteriorLabelModel.NORTH;
      }
    }

  }

  @Override
    public <TLookup extends Object> TLookup lookup(Class<TLookup> type) {
    // Types are compared with ==, so only these three exact classes match, and any other type
    // yields null.
    if (type == LabelParameterProvider.class) {
      return ((TLookup) this);
    } else if (type == LabelPlacer.class) {
      return ((TLookup) LabelBuilder.INSTANCE); 
    } else if (type == DescriptorProvider.class) {
      return ((TLookup) FixedDescriptorProvider.EXTERNAL);
    }
    return null;
  }

  @Override
  public QueryIterable<Appearance> getParameters(Binding labelCandidateDescriptor, LabelModel labelModel) {
    // Works on the passed model, not on this one: for the static model the shared constants are
    // returned, for other instances eight new locations, in the order N, NE, NW, S, SE, SW, E, W
    // rather than enum order.
    ExteriorLabelModel model = ((ExteriorLabelModel) labelModel);
    List<Appearance> result = new ArrayList<>();
    result.add(model.getPosition(SandwichPosition.NORTH));
    result.add(model.getPosition(SandwichPosition.NORTH_EAST));
    result.add(model.getPosition(SandwichPosition.NORTH_WEST));
    result.add(model.getPosition(SandwichPosition.SOUTH));
    result.add(model.getPosition(SandwichPosition.SOUTH_EAST));
    result.add(model.getPosition(SandwichPosition.SOUTH_WEST));
    result.add(model.getPosition(SandwichPosition.EAST));
    result.add(model.getPosition(SandwichPosition.WEST));
    return Views.asQuery(result);
  }

  /**
   * @see ExteriorLabelModel
   */
  @app.properties.Binding()
  private static class ExteriorLabelModelLocation implements Appearance, Validator {
    /**
     * The model whose constraints decide acceptance and that getModel reports.
     */
    private final ExteriorLabelModel owner;
    final SandwichPosition position;

    public ExteriorLabelModelLocation(ExteriorLabelModel owner, @Nonnull SandwichPosition position) {
      this.owner = owner;
      this.position = position;
    }

    @Override
    public final LabelModel getModel() {
      return owner;
    }

    @Override
    public final boolean accepts(Binding descriptor) {
      // Checks against the owner's single mutable parameter, whatever values its last
      // computeBounds call left there.
      return owner.constraints.accepts(descriptor);
    }

    @Override
    public final ExteriorLabelModelLocation clone() {
      // Both fields are final, so returning the same instance serves as the copy.
      return this;
    }

    @Override
    public String toString() {
      return this.position.toString();
    }

    @Override
    public final boolean accepts(ViewContext ctx, Object value) {
      // Accepts any context and value without checking them.
      return true;
    }

    @Override
    public final ValueConverter createValue(ViewContext ctx, Object value) {
      // Builds a new ExteriorLabelModelParameter from this location's position and owner on every
      // call.
      return new ExteriorLabelModelParameter(position, owner);
    }

  }
}

package app.graph.labels;

import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.graph.labeling.InteriorStretchLabelModelParameter;
import app.util.QueryIterable;
import app.util.Views;
import app.view.input.AnchorProvider;
import app.view.input.ItemPositionProvider;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implements a model that places the label relative to the edges of the node's bounds.
 * <p>
 * The label will receive a full width or full height placement inside a node. The width or height
 * is calculated by the label's preferred size. If the label is larger than the node's layout in the
 * respective dimension, the label is truncated to the required size. Insets can be set to influence
 * the placement relative to node bounds to achieve a padding between the label and the node's
 * bounds.
 * </p>
 */
@app.properties.Binding(name = "InteriorStretchLabelModel")
@Attributes(required = true, nullable = false, deprecated = false)
public class InteriorStretchLabelModel implements LabelModel, LabelParameterProvider {

  /**
   * A constant defining that a node's label should be placed to the north side of a node and
   * stretched over the entire node's width.
   * @see InteriorModelParameter
   * @see #createParameter(InteriorStretchPosition)
   */
  @app.properties.Binding(name = "North")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final Appearance NORTH_PARAMETER;

  /**
   * A constant defining that a node's label should be placed to the east side of a node and stretched over
   * the entire node's height.
   * @see InteriorModelParameter
   * @see #createParameter(InteriorStretchPosition)
   */
  @app.properties.Binding(name = "East")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final Appearance EAST_PARAMETER;

  /**
   * A constant defining that a node's label should be placed to the south side of a node and
   * stretched over the entire node's width.
   * @see InteriorModelParameter
   * @see #createParameter(InteriorStretchPosition)
   */
  @app.properties.Binding(name = "South")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final Appearance SOUTH_PARAMETER;

  /**
   * A constant defining that a node's label should be placed to the west side of a node and stretched over
   * the entire node's height.
   * @see InteriorModelParameter
   * @see #createParameter(InteriorStretchPosition)
   */
  @app.properties.Binding(name = "West")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final Appearance WEST_PARAMETER;


  /**
   * A constant defining that a node's label should be placed in the center of a node.
   * @see InteriorModelParameter
   * @see #createParameter(InteriorStretchPosition)
   */
  @app.properties.Binding(name = "Center")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final Appearance CENTER_PARAMETER;

  /**
   * A constant defining that a node's label should be placed in the center of a node and stretched over
   * the entire node's width.
   * @see InteriorModelParameter
   * @see #createParameter(InteriorStretchPosition)
   */
  @app.properties.Binding(name = "CenterHorizontal")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final Appearance CENTER_HORIZONTAL_PARAMETER;

  /**
   * A constant defining that a node's label should be placed in the center of a node and stretched over
   * the entire node's height.
   * @see InteriorModelParameter
   * @see #createParameter(InteriorStretchPosition)
   */
  @app.properties.Binding(name = "CenterVertical")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public static final Appearance CENTER_VERTICAL_PARAMETER;

  static {
    // All seven constants share one model whose setInsets throws, so their geometry always uses
    // that model's initial insets. The same model's createParameter hands these instances back.
    SharedInteriorStretchModel shared = new SharedInteriorStretchModel();
    NORTH_PARAMETER = new InteriorModelParameter(shared, InteriorStretchPosition.NORTH);
    EAST_PARAMETER = new InteriorModelParameter(shared, InteriorStretchPosition.EAST);
    SOUTH_PARAMETER = new InteriorModelParameter(shared, InteriorStretchPosition.SOUTH);
    WEST_PARAMETER = new InteriorModelParameter(shared, InteriorStretchPosition.WEST);
    CENTER_PARAMETER = new InteriorModelParameter(shared, InteriorStretchPosition.CENTER);
    CENTER_HORIZONTAL_PARAMETER = new InteriorModelParameter(shared, InteriorStretchPosition.CENTER_HORIZONTAL);
    CENTER_VERTICAL_PARAMETER = new InteriorModelParameter(shared, InteriorStretchPosition.CENTER_VERTICAL);
  }

  private Insets insets = new Insets();

  /**
   * Gets the insets from the node's bounds.
   * <p>The default insets are 0 on all sides.</p>
   * @see #setInsets(Insets)
   */
  @DefaultValue(classValue = Insets.class, stringValue = "0")
  @app.properties.Binding(name = "Insets")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public Insets getInsets() {
    return insets;
  }

  /**
   * Sets the insets from the node's bounds.
   * @see #getInsets()
   */
  @DefaultValue(classValue = Insets.class, stringValue = "0")
  @app.properties.Binding(name = "Insets")
  @Attributes(required = true, nullable = false)
  public void setInsets(@Nonnull Insets value) {
    insets = value;
  }

  @Override
  public final OrientedRect computeBounds(Binding item, Appearance labelParameter) {
    // Any parameter that is not an InteriorModelParameter fails with ClassCastException; an owner
    // that is not a node gets OrientedRect.IDENTITY.
    InteriorModelParameter parameter = (InteriorModelParameter)labelParameter;
    if (item.getOwner() instanceof Node2) {
      PointView bounds = ((Node2)item.getOwner()).getPointView();
      double labelHeight = item.getPreferredSize().height;
      // The label height is capped to the node's height minus the top and bottom insets. The
      // label's preferred width is never used, because the stretched side comes from the node.
      // Example: node height 30, insets 5 and 5 and preferred height 25 give 20. Insets larger
      // than the node make the result negative.
      labelHeight = Math.min(labelHeight, (bounds.getHeight() - (insets.bottom + insets.top)));

      switch (parameter.position) {
        case NORTH:
          // The strip starts insets.top below the node's top; the y passed is that start plus
          // labelHeight, with the unrotated orientation (0, -1).
          return new OrientedRect2(bounds.getX() + insets.left, bounds.getY() + labelHeight + insets.top,
                  bounds.getWidth() - (insets.left + insets.right), labelHeight, 0, -1);
        case EAST:
          // East and west use the node's inner height as the rectangle width and a sideways
          // orientation, (1, 0) here and (-1, 0) for west, so the label runs along that side.
          return new OrientedRect2(bounds.getX() + bounds.getWidth() - labelHeight - insets.right,
                  bounds.getY() + insets.top,
                  bounds.getHeight() - (insets.top + insets.bottom),
                  labelHeight, 1, 0);
        case SOUTH:
          return new OrientedRect2(bounds.getX() + insets.left,
                  bounds.getY() + bounds.getHeight() - insets.bottom,
                  bounds.getWidth() - (insets.left + insets.right),
                  Math.min(labelHeight, bounds.getHeight() - (insets.bottom + insets.top)),
                  0, -1);
        case WEST:
          return new OrientedRect2(bounds.getX() + labelHeight + insets.left,
                  bounds.getY() + bounds.getHeight() - insets.bottom,
                  bounds.getHeight() - (insets.top + insets.bottom),
                  labelHeight, -1, 0);
        // y is the node's middle plus half the label height: for y 0, height 100 and label height
        // 20 it is 60.
        case CENTER_HORIZONTAL:
          return new OrientedRect2(bounds.getX() + insets.left,
                  bounds.getY() + (bounds.getHeight() + labelHeight) / 2,
                  bounds.getWidth() - (insets.left + insets.right),
                  labelHeight, 0, -1);
        case CENTER_VERTICAL:
          return new OrientedRect2(bounds.getX() + (bounds.getWidth() + labelHeight) / 2,
                  bounds.getY() + bounds.getHeight() - insets.bottom,
                  bounds.getHeight() - (insets.top + insets.bottom),
                  labelHeight, -1, 0);
        case CENTER:
        default:
          // Fills the node minus all insets; the label's own height is ignored.
          return new OrientedRect2(bounds.getX() + insets.left,
                  bounds.getY() + bounds.getHeight() - insets.bottom,
                  bounds.getWidth() - (insets.left + insets.right),
                  bounds.getHeight() - (insets.top + insets.bottom),
                  0, -1);
      }
    }
    return OrientedRect.IDENTITY;

  }

  /**
   * Instantiates a {@code NORTH} parameter for this model.
   * @see InteriorModelParameter
   */
  @Override
  public final Appearance createDefaultPosition() {
    // A new parameter owned by this model, so getVisibility on this model accepts it.
    return new InteriorModelParameter(this, InteriorStretchPosition.NORTH);
  }

  /**
   * Checks whether the owner of the given label parameter is <code>this</code>.
   * @return {@link LabelCandidateDescriptor#internalLookup} if the owner of the parameter is
   * <code>this</code>; {@link Lookup#EMPTY} otherwise.
   */
  @Override
  public Lookup getVisibility(Binding item, Appearance labelParameter) {
    // Ownership is checked by instance. A parameter from another InteriorStretchLabelModel is not
    // visible here, and that includes the static constants unless this is their shared model.
    return labelParameter.getModel() == this ? LabelCandidateDescriptor.internalLookup :
            Lookup.EMPTY;
  }

  /**
   * Retrieves the {@link InteriorModelParameter} instance for the given position and ownership of this model.
   * <p>
   * There exist fixed position parameters which can be used instead of this method:
   * <ol>
   * <li>{@link #NORTH_PARAMETER}</li>
   * <li>{@link #SOUTH_PARAMETER}</li>
   * <li>{@link #EAST_PARAMETER}</li>
   * <li>{@link #WEST_PARAMETER}</li>
   * <li>{@link #CENTER_PARAMETER}</li>
   * <li>{@link #CENTER_HORIZONTAL_PARAMETER}</li>
   * <li>{@link #CENTER_VERTICAL_PARAMETER}</li>
   * </ol>
   * </p>
   * @param position the position to retrieve the parameter instance for.
   * @return the <code>InteriorModelParameter</code> instance for the given position.
   */
  @Nonnull
  public Appearance createParameter(@Nonnull InteriorStretchPosition position) {
    // Every call returns a new instance; the shared model overrides this to return the constants.
    return new InteriorModelParameter(this, position);
  }


  /**
   * {@inheritDoc}
   * <p>
   * This implementation provides the following instances:
   * <ol>
   * <li>{@link LabelParameterProvider LabelParameterProvider} - this model.</li>
   * <li>{@link LabelPlacer LabelPlacer} - the shared {@link DefaultLabelPlacer}.</li>
   * <li>{@link ItemPositionProvider ItemPositionProvider} - reserves insets in the owner node
   * for the labels that use this model.</li>
   * <li>{@link AnchorProvider AnchorProvider} - provides the size the owner node needs
   * for the labels that use this model.</li>
   * </ol>
   * </p>
   */
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    // The insets and size providers are stateless singletons that inspect all labels of a node,
    // not only the labels using this instance.
    if (type == LabelParameterProvider.class) {
      return (TLookup)this;
    } else if (type == LabelPlacer.class) {
      return (TLookup)LabelBuilder.INSTANCE;
    } else if (type == ItemPositionProvider.class) {
      return (TLookup)GroupInsetsProvider.INSTANCE;
    } else if (type == AnchorProvider.class) {
      return (TLookup)GroupSizeProvider.INSTANCE;
    }
    return null;
  }

  /**
   * Retrieves all available label model parameter instances for the given item.
   * <p>
   * The simple implementation here provides instances for all {@linkplain
   * InteriorStretchPosition inner stretch positions}.
   * </p>
   * @param item the item to retrieve the parameters for.
   * @param context the model to obtain the parameters from.
   * @return an iterable that yields the label model parameter instances.
   */
  @Override
  public QueryIterable<Appearance> getParameters(Binding item, LabelModel context) {
    // Parameters are created through the given model, so that model owns them; for the shared
    // model this yields the constants. The order is fixed: north, south, east, west, center,
    // center horizontal, center vertical.
    InteriorStretchLabelModel decorator = (InteriorStretchLabelModel)context;

    List<Appearance> result = new ArrayList<Appearance>();
    result.add(decorator.createParameter(InteriorStretchPosition.NORTH));
    result.add(decorator.createParameter(InteriorStretchPosition.SOUTH));
    result.add(decorator.createParameter(InteriorStretchPosition.EAST));
    result.add(decorator.createParameter(InteriorStretchPosition.WEST));
    result.add(decorator.createParameter(InteriorStretchPosition.CENTER));
    result.add(decorator.createParameter(InteriorStretchPosition.CENTER_HORIZONTAL));
    result.add(decorator.createParameter(InteriorStretchPosition.CENTER_VERTICAL));

    return Views.asQuery(result);
  }

  /**
   * Retrieves the insets the label needs in its owner node: the label height plus the matching
   * inset from {@link #getInsets()} on the side of the north, east, south and west positions.
   * @param item the given item to retrieve the insets for.
   * @param context the label parameter of the item.
   * @return the insets needed for the label; empty insets for other positions or parameters.
   */
  @Nonnull
  public Insets getPositionInsets(@Nonnull Binding item, @Nonnull Appearance context) {
    // The Insets.create arguments run left, top, right, bottom, as the inset added to each shows.
    // The label's height is reserved on its side; east and west also use the height because the
    // label lies rotated there. Example: label height 15 with a top inset of 5 reserves 20 at the
    // top for NORTH. Center positions and other parameter types reserve nothing.
    if (context instanceof InteriorModelParameter) {
      InteriorModelParameter interiorModelParameter = context instanceof  InteriorModelParameter ? (InteriorModelParameter)context : null;
      double spaceNeeded = item.getPreferredSize().height;
      switch (interiorModelParameter.position) {
        case NORTH:
          return Insets.create(0, spaceNeeded + insets.top, 0, 0);
        case EAST:
          return Insets.create(0, 0, spaceNeeded + insets.right, 0);
        case SOUTH:
          return Insets.create(0, 0, 0, spaceNeeded + insets.bottom);
        case WEST:
          return Insets.create(spaceNeeded + insets.left, 0, 0, 0);
        default:
           return Insets.EMPTY;
      }
    }
    return Insets.EMPTY;

  }

  /**
   * Gets the size that is needed for the given item, including the insets.
   * <p>
   * This value is based on the preferred size of the label; for the vertical positions
   * width and height are swapped.
   * </p>
   * @param item the given item to get the size for.
   * @param context the label parameter of the item.
   * @return the needed size, or an empty size for other parameters.
   */
  @Nonnull
  public SizeD getPositionSize(@Nonnull Binding item, @Nonnull Appearance context) {
    // Vertical positions swap width and height because the label is rotated. Example: a 60 by 15
    // label with insets of 2 on every side needs 19 by 64 for EAST and 64 by 19 for NORTH. Other
    // parameter types need no size.
    if (context instanceof InteriorModelParameter) {
      InteriorModelParameter interiorModelParameter = context instanceof  InteriorModelParameter ? (InteriorModelParameter)context : null;

      SizeD requiredSize = item.getPreferredSize();
      double spaceNeeded = requiredSize.height;
      double anotherSpaceNeeded = requiredSize.width;

      switch (interiorModelParameter.position) {
        case EAST:
        case WEST:
        case CENTER_VERTICAL:
          return new SizeD(spaceNeeded + insets.left + insets.right, anotherSpaceNeeded + insets.top + insets.bottom);
        case CENTER_HORIZONTAL:
        case NORTH:
        case SOUTH:
        case CENTER:
        default:
          return new SizeD(anotherSpaceNeeded + insets.left + insets.right, spaceNeeded + insets.top + insets.bottom);
      }
    }
    return new SizeD(0.0, 0.0);
  }

  /**
   * An interior label model position.
   * <p>
   * A node label positioned by an <code>InteriorStretchPosition</code> is placed within the
   * bounds of a node and stretches over the entire width or height according to position.
   * </p>
   */
  @app.properties.Binding(name = "InteriorStretchLabelModelPosition")
  @Attributes(required = true, nullable = false, deprecated = false)
  public enum InteriorStretchPosition {
    /**
     * Indicates that the label is located at the north of the node and stretches over the nodes entire width.
     */
    @app.properties.Binding(name = "North")
    @Attributes(required = true, nullable = false)
    NORTH(0),
    /**
     * Indicates that the label is located at the east of the node and stretches over the nodes entire height.
     */
    @app.properties.Binding(name = "East")
    @Attributes(required = true, nullable = false)
    EAST(1),
    /**
     * Indicates that the label is located at the south of the node and stretches over the nodes entire width.
     */
    @app.properties.Binding(name = "South")
    @Attributes(required = true, nullable = false)
    SOUTH(2),
    /**
     * Indicates that the label is located at the west of the node and stretches over the nodes entire height.
     */
    @app.properties.Binding(name = "West")
    @Attributes(required = true, nullable = false)
    WEST(3),
    /**
     * Indicates that the label is located at the center of the node.
     */
    @app.properties.Binding(name = "Center")
    @Attributes(required = true, nullable = false)
    CENTER(4),
    /**
     * Indicates that the label is located at the center of the node and stretches over the nodes entire width.
     */
    @app.properties.Binding(name = "CenterHorizontal")
    @Attributes(required = true, nullable = false)
    CENTER_HORIZONTAL(5),

    /**
     * Indicates that the label is located at the center of the node and stretches over the nodes entire height.
     */
    @app.properties.Binding(name = "CenterVertical")
    @Attributes(required = true, nullable = false)
    CENTER_VERTICAL(6);

    /**
     * Matches the declaration order 0 to 6. fromValue returns the first constant with a matching
     * value, so the values must stay unique.
     */
    private final int value;

    private InteriorStretchPosition(int value) {
      this.value = value;
    }

    /**
     * Gets the value for this enum.
     * @return the value of the enum value.
     */
    public int getValue() {
      return value;
    }


    /**
     * For the given <code>value</code> this method returns the
     * corresponding enum value or throws an <code>IllegalArgumentException</code>
     * if there is no enum value for that
     * constant.
     * @param value an integer value of an enum constant.
     * @return the {@link InteriorStretchPosition} instance
     */
    public static final InteriorStretchPosition fromValue(final int value) {
      // Linear search over all constants; an unknown value ends in IllegalArgumentException.
      for (InteriorStretchPosition t: values()) {
        try {
          if (value == t.value) {
            return t;
          }
        } catch (IllegalArgumentException e) {
          throw wrapError(e);
        }
      }
      throw new IllegalArgumentException("Enum has no value " + value);
    }
  }

  private static IllegalArgumentException wrapError(IllegalArgumentException e) {
    return e;
  }
  /**
   * Parameter that stores a position and the model that owns it.
   */
  @app.properties.Binding(types = InteriorStretchLabelModel.class)
  private static class InteriorModelParameter
          implements Appearance, Validator {

    /**
     * Both fields are final, so sharing one instance through clone is equivalent to copying it.
     */
    private final InteriorStretchLabelModel owner;
    final InteriorStretchPosition position;

    public InteriorModelParameter(InteriorStretchLabelModel owner, @Nonnull InteriorStretchPosition position) {
      this.owner = owner;
      this.position = position;
    }

    @Override
    public final LabelModel getModel() {
      return owner;
    }

    @Override
    public final boolean accepts(Binding context) {
      return context.getOwner() instanceof Node2;
    }

    @Override
    public final InteriorModelParameter clone() {
      return this;
    }

    @Override
    public final boolean accepts(ViewContext context, Object data) {
      return true;
    }

    @Override
    public final ValueConverter createValue(ViewContext context, Object source) {
      // Carries both the position and the owning model into the converted value.
      return new InteriorStretchLabelModelParameter(position, owner);
    }

  }


  private static class GroupSizeProvider
          implements AnchorProvider {
    static final AnchorProvider INSTANCE = new GroupSizeProvider();

    /**
     * Combines the position sizes of all labels of the node that use an
     * {@link InteriorStretchLabelModel}.
     */
    @Override
    @Nonnull
    public final SizeD createStartAnchor(Node2 context) {
      // Starts from zero, so a node without such labels needs no size. Each label is measured with
      // the insets of its own model, and labels of other models are skipped.
      SizeD result = SizeD.ZERO;
      for (Binding item : context.getItems()) {
        LabelModel owner = item.getLayoutParameter().getModel();
        InteriorStretchLabelModel decorator = owner instanceof InteriorStretchLabelModel ? (InteriorStretchLabelModel)owner : null;
        if (decorator != null) {
          result = SizeD.max(result, decorator.getPositionSize(item, item.getLayoutParameter()));
        }
      }

      return result;
    }

    @Override
    @Nonnull
    public final SizeD createEndAnchor(Node2 context) {
      // No upper limit on the node's size.
      return SizeD.INFINITE;
    }

    @Override
    @Nonnull
    public final Bounds createBounds(Node2 context) {
      return Bounds.EMPTY;
    }
  }

  /**
   * An <code>ItemPositionProvider</code> instance is used to
   * supply insets for {@link Node2 nodes} that have labels
   * using this model.
   * <p>
   *    Additional insets are used to reserve space for the label content based on the
   *    placement of the label.
   * </p>
   * <p>
   *    Note that multiple labels can be associated with this model and that the label's size as well as the
   *    placement parameter influence the resulting insets.
   * </p>
   */
  private static class GroupInsetsProvider
          implements ItemPositionProvider {
    static final ItemPositionProvider INSTANCE = new GroupInsetsProvider();

    /**
     * Combines the {@link InteriorStretchLabelModel#getPositionInsets(Binding,Appearance) position insets}
     * of all labels of the node that use an {@link InteriorStretchLabelModel}.
     */
    @Override
    @Nonnull
    public final Insets provide(Node2 context) {
      // Starts from empty insets and combines through Insets.max instead of adding, so several
      // labels on the same side do not add their reservations together.
      Insets result = Insets.EMPTY;
      for (Binding item : context.getItems()) {
        LabelModel owner = item.getLayoutParameter().getModel();
        InteriorStretchLabelModel decorator = owner instanceof InteriorStretchLabelModel ? (InteriorStretchLabelModel)owner : null;
        if (decorator != null) {
          result = result.max(decorator.getPositionInsets(item, item.getLayoutParameter()));
        }
      }

      return result;
    }
  }

  /**
   * The model shared by the static parameter constants; its insets cannot be changed.
   */
  private static class SharedInteriorStretchModel extends InteriorStretchLabelModel {
    @Override
    @Nonnull
    public Insets getInsets() {
      return super.getInsets();
    }

    @Override
    public void setInsets(@Nonnull Insets value) {
      // Every user shares the constants, so changing their model's insets would move all labels
      // that use them; the change is refused with IllegalStateException.
      throw new IllegalStateException("Cannot change the insets of the shared static instance.");
    }

    @Override
    public Appearance createParameter(@Nonnull InteriorStretchPosition position) {
      // Returns the static constants instead of new instances, so the shared model's candidates
      // are the same objects as the public fields. Any other position falls through to
      // CENTER_PARAMETER.
      switch (position) {
        case NORTH:
          return NORTH_PARAMETER;
        case EAST:
          return EAST_PARAMETER;
        case SOUTH:
          return SOUTH_PARAMETER;
        case WEST:
          return WEST_PARAMETER;
        case CENTER_HORIZONTAL:
          return CENTER_HORIZONTAL_PARAMETER;
        case CENTER_VERTICAL:
          return CENTER_VERTICAL_PARAMETER;
        default:
          return CENTER_PARAMETER;
      }
    }
  }

}

package app.binding;

import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;
import app.util.Errors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract base class for a style that is bound to an owner and a location parameter.
 */
public abstract class AbstractOwnedStyle extends UndoStack {

  private ShapeHolder owner;
  private Overlay context;

  /**
   * Creates a new style instance.
   */
  AbstractOwnedStyle(@Nonnull ShapeHolder owner, @Nonnull Overlay context) {
    // The constructor does not null-check, unlike the setters.
    this.owner = owner;
    this.context = context;
  }

  /**
   * Gets the current owner for the style.
   */
  @Nonnull
  public ShapeHolder getOwner() {
    return owner;
  }

  /**
   * Sets the current owner for the style.
   */
  public void setOwner(@Nonnull ShapeHolder value) {
    // The field changes only if the subclass's applyOwner calls assignOwner; the same holds for
    // applyOwnerStyle and assignOwnerStyle.
    if(value == null) throw Errors.nullNamed("value");
    applyOwner(value);
  }

  /**
   * Assigns the internal state for the owner of this style.
   */
  final void assignOwner(ShapeHolder value) { owner = value; }

  /**
   * Package-private and abstract, so only subclasses in this package can be created.
   */
  abstract void applyOwner(ShapeHolder node);

  /**
   * Gets the context for the current style.
   */
  @Nonnull
  public Overlay getOwnerStyle() {
    return context;
  }

  /**
   * Sets the context for the current style.
   */
  public void setOwnerStyle(@Nonnull Overlay value) {
    if(value == null) throw Errors.nullNamed("value");
    applyOwnerStyle(value);
  }

  /**
   * Assigns the internal state for the context of this style.
   */
  final void assignOwnerStyle(Overlay parameter) { context = parameter; }

  abstract void applyOwnerStyle(final Overlay parameter);

  /**
   * Gets the tag associated with the style instance.
   */
  @Nullable public abstract Object getValue();

  /**
   * Sets the tag associated with the style instance.
   */
  public abstract void setValue(@Nullable Object value);

  /**
   * Gets the port associated with the style.
   */
  @Nonnull
  public abstract Endpoint2 getPort();
}

package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Binding;
import app.geometry.OrientedRect;

/**
 * The label snapping of the free label models: a free label may stand anywhere, so there are no
 * references to collect and no candidates to add; the label follows the pointer unsnapped.
 */
public final class SnapDirection implements SnapEventHandler {

  /** Labels of the free node label model. */
  public static final SnapDirection DEFAULT = new SnapDirection();
  /** Labels of the free edge label model. */
  public static final SnapDirection EDGE_LABELS = new SnapDirection();
  /** Labels of the free label model of any owner. */
  public static final SnapDirection INSTANCE = new SnapDirection();

  /**
   * The constructor is private, so the three shared instances are the only ones. They behave alike
   * and can be told apart only by reference.
   */
  private SnapDirection() {
  }

  /**
   * Nothing is collected, so a drag of a free label keeps no references.
   */
  @Override
  public void handleSnap(@Nonnull SnapDispatcher owner, @Nonnull ToolContext context, @Nonnull Binding label) {
    // a free position has no snap references
  }

  @Override
  public void handleSnapTo(@Nonnull SnapDispatcher owner, @Nonnull SnapHost host, @Nonnull OrientedRect bounds,
      @Nonnull Binding label) {
    // a free position adds no candidates, so the host keeps the pointer location
  }
}

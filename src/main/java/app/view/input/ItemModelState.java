/*
 * Holds reshape settings for one node model and drag handler and turns them into a freshly
 * configured NodeReshapeHandler each time createState runs. Cursor and spacing overrides made
 * through the setters are remembered by flags, so createState only copies the values that were
 * explicitly set and otherwise leaves the handler's own values alone. The position and size
 * recognizers start as the key-up and key-typed states and reject null.
 */
package app.view.input;

import app.binding.Node2;
import app.geometry.Dimension2;
import app.geometry.PointView;
import app.util.Errors;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ItemModelState extends AbstractHandleProvider {

  private final Node2 model;
  private final DragHandler bounds;
  private InputState2 positionRecognizer;
  private InputState2 sizeRecognizer;
  private ExtremeMode orientation = ExtremeMode.PROJECTION;
  /**
   * Set once the move cursor is assigned and never cleared, so every later createState forwards it
   * as the start limit.
   */
  private boolean modelChanged;
  /**
   * Set by setResizeCursor; makes createState forward the resize cursor as the end limit.
   */
  private boolean boundsChanged;
  /**
   * Set by setSpacing; makes createState forward the spacing as the minimum size.
   */
  private boolean styleChanged;

  private AnchorProvider handler;

  @Nonnull
  public final Node2 getModel() {
    return model;
  }

  @Nonnull
  public final DragHandler getBounds() {
    return bounds;
  }

  @Nonnull
  public final InputState2 getPositionRecognizer() {
    return positionRecognizer;
  }

  public final void setPositionRecognizer(@Nonnull InputState2 positionRecognizer) {
    if (positionRecognizer == null)
      throw Errors.nullArgument();
    this.positionRecognizer = positionRecognizer;
  }

  @Nonnull
  public final InputState2 getSizeRecognizer() {
    return sizeRecognizer;
  }

  public final void setSizeRecognizer(@Nonnull InputState2 sizeRecognizer) {
    if (sizeRecognizer == null)
      throw Errors.nullArgument();
    this.sizeRecognizer = sizeRecognizer;
  }

  @Nonnull
  public final ExtremeMode getOrientation() {
    return orientation;
  }

  public final void setOrientation(@Nonnull ExtremeMode orientation) {
    this.orientation = orientation;
  }

  @Nonnull
  @Override
  public Dimension2 getMoveCursor() {
    return super.getMoveCursor();
  }

  @Override
  public void setMoveCursor(@Nonnull Dimension2 value) {
    super.setMoveCursor(value);
    modelChanged = true;
  }

  @Nonnull
  @Override
  public Dimension2 getResizeCursor() {
    return super.getResizeCursor();
  }

  @Override
  public void setResizeCursor(@Nonnull Dimension2 value) {
    super.setResizeCursor(value);
    boundsChanged = true;
  }

  @Nonnull
  @Override
  public PointView getSpacing() {
    return super.getSpacing();
  }

  @Override
  public void setSpacing(@Nonnull PointView value) {
    super.setSpacing(value);
    styleChanged = true;
  }

  @Nullable
  public final AnchorProvider getHandler() {
    return handler;
  }

  public final void setHandler(@Nullable AnchorProvider value) {
    handler = value;
  }

  public ItemModelState(@Nonnull Node2 model, @Nonnull DragHandler bounds, @Nonnull Alignment owner) {
    positionRecognizer = InputState2.keyUp;
    sizeRecognizer = InputState2.keyTyped;
    this.bounds = bounds;
    this.model = model;
    setMode(owner);
  }


  @Override
  public Handle createState(ToolContext canvasContext, Alignment owner) {
    // A new handler per call, so settings changed afterwards don't reach handlers already created.
    NodeReshapeHandler options = new NodeReshapeHandler(model, bounds, owner);
    if (modelChanged) {
      options.setStartLimit(getMoveCursor());
    }
    if (boundsChanged) {
      options.setEndLimit(getResizeCursor());
    }
    if (styleChanged) {
      options.setMinSize(getSpacing());
    }
    options.setContext(getHandler());
    // The maximum bounds are always passed on.
    options.setMaxSize(getInsets());
    options.setHorizontalAlignment(getPositionRecognizer());
    options.setVerticalAlignment(getSizeRecognizer());
    // Owner values 2 and 128 force vertical resizing, 8 and 32 force horizontal; any other value
    // uses the configured orientation, which is PROJECTION unless changed.
    switch (owner.getValue()) {
      case 2:
      case 128:
        options.setResizeMode(ExtremeMode.VERTICAL);
        break;
      case 8:
      case 32:
        options.setResizeMode(ExtremeMode.HORIZONTAL);
        break;
      default:
        options.setResizeMode(getOrientation());
        break;
    }
    return options;
  }
}

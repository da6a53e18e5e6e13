package app.view.input;

import app.binding.Node2;
import app.geometry.Dimension2;
import app.geometry.PointView;
import app.util.Errors;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ItemModelState extends BaseState {

  private final Node2 model;
  private final Node3 bounds;
  private InputState2 positionRecognizer;
  private InputState2 sizeRecognizer;
  private Alignment orientation = Alignment.PROJECTION;
  /**
   * These flags record which sizes or location were set, so createHandle copies only values set
   * explicitly.
   */
  private boolean modelChanged;
  private boolean boundsChanged;
  private boolean styleChanged;

  private AnchorProvider handler;

  @Nonnull
  public final Node2 getModel() {
    return model;
  }

  @Nonnull
  public final Node3 getBounds() {
    return bounds;
  }

  @Nonnull
  public final InputState2 getPositionRecognizer() {
    return positionRecognizer;
  }

  /**
   * A null argument throws, so the recognizers are never null after construction.
   */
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
  public final Alignment getOrientation() {
    return orientation;
  }

  public final void setOrientation(@Nonnull Alignment orientation) {
    this.orientation = orientation;
  }

  @Nonnull
  @Override
  public Dimension2 getMinimumSize() {
    return super.getMinimumSize();
  }

  @Override
  public void setMinimumSize(@Nonnull Dimension2 value) {
    super.setMinimumSize(value);
    modelChanged = true;
  }

  @Nonnull
  @Override
  public Dimension2 getPreferredSize() {
    return super.getPreferredSize();
  }

  @Override
  public void setPreferredSize(@Nonnull Dimension2 value) {
    super.setPreferredSize(value);
    boundsChanged = true;
  }

  @Nonnull
  @Override
  public PointView getLocation() {
    return super.getLocation();
  }

  @Override
  public void setLocation(@Nonnull PointView value) {
    super.setLocation(value);
    styleChanged = true;
  }

  @Nullable
  public final AnchorProvider getHandler() {
    return handler;
  }

  public final void setHandler(@Nullable AnchorProvider value) {
    handler = value;
  }

  public ItemModelState(@Nonnull Node2 model, @Nonnull Node3 bounds, @Nonnull Container2 owner) {
    // Default recognizers: position reacts to keyUp, size to keyTyped.
    positionRecognizer = InputState2.keyUp;
    sizeRecognizer = InputState2.keyTyped;
    this.bounds = bounds;
    this.model = model;
    setContainer(owner);
  }


  @Override
  public Handle createHandle(ToolContext canvasContext, Container2 owner) {
    RequestOptions options = new RequestOptions(model, bounds, owner);
    // Inherited values not set on this state are not copied into the options.
    if (modelChanged) {
      options.setMinimumSize(getMinimumSize());
    }
    if (boundsChanged) {
      options.setPreferredSize(getPreferredSize());
    }
    if (styleChanged) {
      options.setLocation(getLocation());
    }
    options.setHandler(getHandler());
    // Runs after the optional minimum size, so the default size always replaces it.
    options.setMinimumSize(getDefaultSize());
    options.setPositionRecognizer(getPositionRecognizer());
    options.setSizeRecognizer(getSizeRecognizer());
    // Kinds 2 and 128 force vertical, 8 and 32 force horizontal; all other kinds use this state's
    // orientation.
    switch (owner.getKind()) {
      case 2:
      case 128:
        options.setOrientation(Alignment.VERTICAL);
        break;
      case 8:
      case 32:
        options.setOrientation(Alignment.HORIZONTAL);
        break;
      default:
        options.setOrientation(getOrientation());
        break;
    }
    return options;
  }
}

package app.view.input;

import java.util.concurrent.CompletionStage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Point;

public class PendingOperation extends ContextHolder {

  private final Point location;

  private String label;
  private CompletionStage<Object> stage;
  private boolean done;


  /**
   * Creates a new instance from the given input at a given location.
   * @param context the related context
   * @param location the location of the operation
   */
  public PendingOperation(@Nonnull ToolContext context, @Nonnull Point location) {
    super(context);
    this.location = location;
  }

  /** Gets the location where the operation should take place. */
  @Nonnull
  public final Point getLocation() {
    return location;
  }

  /** Gets the final label. */
  @Nullable
  public final String getLabel() {
    return this.label;
  }

  /** Sets the final label and marks the operation as handled. */
  public final void setLabel(@Nullable String value) {
    this.label = value;
    // Setting a label or a stage marks the operation done, even when the value is null; only
    // setDone(false) clears the flag.
    this.done = true;
  }

  /** Gets the stage of this operation. */
  @Nullable
  public final CompletionStage<Object> getStage() {
    return this.stage;
  }

  /** Sets the stage of this operation and marks the operation as handled. */
  public final void setStage(@Nullable CompletionStage<Object> value) {
    this.stage = value;
    this.done = true;
  }

  /** Gets a value indicating whether the operation has been handled. */
  public final boolean isDone() {
    return this.done;
  }

  /** Sets a value indicating whether the operation has been handled. */
  public final void setDone(boolean value) {
    // Label and stage are left as they are, so clearing the flag keeps any value already set.
    this.done = value;
  }
}

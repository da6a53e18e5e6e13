package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;

/**
 * Represents host data for an interaction with a pointer device.
 *
 */
public class PointerInteraction extends ContextHolder
{
  private final Object payload;

  private boolean dirty;

  /**
   * A new interaction starts enabled and not dirty.
   */
  private boolean enabled = true;

  private final InputDeviceType inputType;

  /**
   * Non-null from the start; the constructor then replaces it with the caller's Point by
   * reference.
   */
  private /*non-null*/ Point snapLines = new Point();

  /**
   * Initializes a new instance of the PointerInteraction class.
   * @param context the context.
   * @param snapLines the snapLines.
   * @param payload the payload.
   * @param inputType the inputType.
   */
  public PointerInteraction(
    @Nonnull final ToolContext context,
    @Nonnull final Point snapLines,
    @Nonnull final Object payload,
    @Nonnull final InputDeviceType inputType)
  {
    super(context);

    this.setSnapLines(snapLines);
    this.payload = payload;
    this.inputType = inputType;
  }

  /**
   * Gets the snap lines.
   * @return the snap lines.
   */
  @Nonnull
  public final Point getSnapLines()
  {
    return this.snapLines;
  }

  /**
   * Sets the snap lines.
   * @param value the value.
   */
  final void setSnapLines(
    @Nonnull final Point value)
  {
    // Package-private, so only code in this package can replace the snap lines after construction.
    this.snapLines = value;
  }

  /**
   * Gets the type of device that provided this interaction.
   * @return the type enum value.
   */
  @Nonnull
  public final InputDeviceType getInputType()
  {
    return this.inputType;
  }

  /**
   * Gets the payload.
   * @return the payload.
   */
  @Nonnull
  public final Object getPayload()
  {
    return this.payload;
  }

  /**
   * Gets a value indicating whether this instance is dirty.
   * @return true if this instance is dirty; otherwise, false.
   */
  public final boolean isDirty()
  {
    return this.dirty;
  }

  /**
   * Sets a value indicating whether this instance is dirty.
   * @param value true if this instance is dirty; otherwise, false.
   */
  public final void setDirty(
    final boolean value)
  {
    this.dirty = value;
  }

  /**
   * Gets a value indicating whether this instance is enabled.
   * @return true if this instance is enabled; otherwise, false.
   */
  public final boolean isEnabled()
  {
    return this.enabled;
  }

  /**
   * Sets a value indicating whether this instance is enabled and marks it dirty.
   * @param value true if this instance is enabled; otherwise, false.
   */
  public final void setEnabled(
    final boolean value)
  {
    this.enabled = value;
    // Every call marks the instance dirty, even when the value is unchanged. Only setDirty(false)
    // clears the flag.
    this.dirty = true;
  }
}

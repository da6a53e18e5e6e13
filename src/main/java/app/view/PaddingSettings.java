package app.view;

import app.geometry.Point;
import app.properties.DefaultValue;
import app.util.Errors;

import javax.annotation.Nonnull;
import java.util.Objects;

/**
 * Horizontal and vertical spacing together with an offset.
 */
public class PaddingSettings {

  private double horizontalSpacing;
  private double verticalSpacing;
  private Point offset = new Point();

  /**
   * Default spacing is 25 in both directions with the offset at the origin.
   */
  public PaddingSettings() {
    this(25.0);
  }

  public PaddingSettings(double spacing) {
    this(spacing, spacing, Point.ORIGIN);
  }

  /**
   * Both spacings go through the setters, so a zero or negative value throws here as well.
   */
  public PaddingSettings(double horizontalSpacing, double verticalSpacing, @Nonnull Point offset) {
    setHorizontalSpacing(horizontalSpacing);
    setVerticalSpacing(verticalSpacing);
    setOffset(offset);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    PaddingSettings that = (PaddingSettings) other;

    // Double.compare treats NaN as equal to NaN and tells -0.0 from 0.0, unlike ==.
    return Double.compare(that.horizontalSpacing, horizontalSpacing) ==
      0 && Double.compare(that.verticalSpacing, verticalSpacing) == 0 && offset.equals(that.offset);

  }

  @Override
  public int hashCode() {
    return Objects.hash(horizontalSpacing, verticalSpacing, offset);
  }

  /**
   * Gets the horizontal spacing.
   */
  @DefaultValue(
    doubleValue = 25.0,
    type = DefaultValue.AttributeType.DOUBLE_TYPE
  )
  public final double getHorizontalSpacing() {
    return horizontalSpacing;
  }

  /**
   * Sets the horizontal spacing.
   * @see #getHorizontalSpacing()
   * @throws IllegalArgumentException if <code>value</code> is less than or equal to 0.
   */
  @DefaultValue(
    doubleValue = 25.0,
    type = DefaultValue.AttributeType.DOUBLE_TYPE
  )
  public final void setHorizontalSpacing(double value) {
    // Zero is rejected as well as negatives; NaN is not caught by this test.
    if (value <= 0.0) {
      throw Errors.invalidArgument("value", "Value must be positive.");
    }
    horizontalSpacing = value;
  }

  /**
   * Gets the vertical spacing.
   */
  @DefaultValue(
    doubleValue = 25.0,
    type = DefaultValue.AttributeType.DOUBLE_TYPE
  )
  public final double getVerticalSpacing() {
    return verticalSpacing;
  }

  /**
   * Sets the vertical spacing.
   * @see #getVerticalSpacing()
   * @throws IllegalArgumentException if <code>value</code> is less than or equal to 0.
   */
  @DefaultValue(
    doubleValue = 25.0,
    type = DefaultValue.AttributeType.DOUBLE_TYPE
  )
  public final void setVerticalSpacing(double value) {
    if (value <= 0.0) {
      throw Errors.invalidArgument("value", "Value must be positive.");
    }
    verticalSpacing = value;
  }

  /**
   * Gets the offset.
   */
  @DefaultValue(
    stringValue = "0,0",
    classValue = Point.class
  )
  @Nonnull
  public final Point getOffset() {
    return offset;
  }

  /**
   * Sets the offset.
   */
  @DefaultValue(
    stringValue = "0,0",
    classValue = Point.class
  )
  public final void setOffset(@Nonnull Point value) {
    // The offset is stored as given, without a null check or copy.
    offset = value;
  }

}

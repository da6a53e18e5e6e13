package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Node2;
import app.geometry.Point;
import app.view.Anchor;

/**
 * Represents a guide line/segment.
 */
public class SnapEdgeSegment extends BaseItem
{
  /**
   * Start and end points are stored as given. Nothing checks that they differ or that they agree
   * with the orientation.
   */
  private final Node2 startPoint;

  private final Node2 endPoint;

  /**
   * Initializes a new instance of the SnapEdgeSegment class.
   * @param startPoint startPoint
   * @param endPoint endPoint
   * @param orientation orientation
   * @param view view
   * @param key key
   * @param anchor anchor
   * @param userData userData
   * @param threshold threshold
   */
  public SnapEdgeSegment(@Nonnull Node2 startPoint, @Nonnull Node2 endPoint, @Nonnull Orientation orientation, @Nonnull GuideStyle view, @Nonnull Anchor key, @Nonnull Point anchor, @Nullable Object userData, double threshold)
  {
    // The two constructors differ only in whether lowerValue and upperValue are passed on to
    // BaseItem. Both store the end points the same way.
    super(orientation, view, key, anchor, userData, threshold);
    this.startPoint = startPoint;
    this.endPoint = endPoint;
  }

  /**
   * Initializes a new instance of the SnapEdgeSegment class.
   * @param startPoint startPoint
   * @param endPoint endPoint
   * @param orientation orientation
   * @param view view
   * @param key key
   * @param anchor anchor
   * @param lowerValue lowerValue
   * @param upperValue upperValue
   * @param userData userData
   * @param threshold threshold
   */
  public SnapEdgeSegment(@Nonnull Node2 startPoint, @Nonnull Node2 endPoint, @Nonnull Orientation orientation, @Nonnull GuideStyle view, @Nonnull Anchor key, @Nonnull Point anchor, double lowerValue, double upperValue, @Nullable Object userData, double threshold)
  {
    // Nothing here checks that lowerValue is not greater than upperValue.
    super(orientation, view, key, anchor, lowerValue, upperValue, userData, threshold);
    this.startPoint = startPoint;
    this.endPoint = endPoint;
  }

  /**
   * Gets the startPoint.
   * @return the startPoint
   */
  @Nonnull 
  public final Node2 getStartPoint()
  {
    return this.startPoint;
  }

  /**
   * Gets the endPoint.
   * @return the endPoint
   */
  @Nonnull 
  public final Node2 getEndPoint()
  {
    return this.endPoint;
  }
}

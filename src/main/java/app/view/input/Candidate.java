package app.view.input;

import app.util.Attributes;

import app.geometry.Point;
import app.view.Anchor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes a snapping candidate.
 */
@Attributes(required = true, nullable = false)
public class Candidate
{
  /**
   * Only getUserData may return null; every other field here is non-null by contract, and nothing
   * in this class checks that.
   */
  private final GuideStyle view;

  private final Point anchor;

  private final Object userData;

  /**
   * Stored as given with no range check, so a negative or NaN threshold passes through unchanged.
   */
  private final double threshold;

  /**
   * The static Anchor keys below are the values this class declares for the key; each pairs this
   * class with a distinct name string.
   */
  private final Anchor key;
  /**
   * FixedLine
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor fixedLineKey = new Anchor(Candidate.class, "SnapLineFixedLineKey");
  /**
   * EdgeSegment
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor edgeSegmentKey = new Anchor(Candidate.class, "SnapLineEdgeSegmentKey");
  /**
   * GridFixedLine
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor gridFixedLineKey = new Anchor(Candidate.class, "GridLineFixedLineKey");
  /**
   * VariableLine
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor variableLineKey = new Anchor(Candidate.class, "SnapLineVariableLineKey");
  /**
   * BlankVariableLine
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor blankVariableLineKey = new Anchor(Candidate.class, "SnapLineBlankVariableLineKey");
  /**
   * ExtendedVariableLine
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor extendedVariableLineKey = new Anchor(Candidate.class, "SnapLineExtendedVariableLineKey");
  /**
   * FixedDistance
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor fixedDistanceKey = new Anchor(Candidate.class, "SnapLineFixedDistanceKey");
  /**
   * CenterBetweenBounds
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor centerBetweenBoundsKey = new Anchor(Candidate.class, "SnapLineCenterBetweenBoundsKey");
  /**
   * CenterBetweenCenters
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor centerBetweenCentersKey = new Anchor(Candidate.class, "SnapLineCenterBetweenCentersKey");
  /**
   * EqualDistanceBetweenBounds
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor equalDistanceBetweenBoundsKey = new Anchor(Candidate.class, "SnapLineEqualDistanceBetweenBoundsKey");
  /**
   * EqualDistanceBetweenCenters
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor equalDistanceBetweenCentersKey = new Anchor(Candidate.class, "SnapLineEqualDistanceBetweenCentersKey");
  /**
   * EqualWidth
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor equalWidthKey = new Anchor(Candidate.class, "SnapLineEqualWidthKey");
  /**
   * EqualHeight
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor equalHeightKey = new Anchor(Candidate.class, "SnapLineEqualHeightKey");
  /**
   * Grid
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor snapToGridKey = new Anchor(Candidate.class, "SnapToGridKey");
  /**
   * Pen
   */
  @Nonnull 
  @Attributes(nullable = false, required = true) 
  public static final Anchor snapLinePenKey = new Anchor(Candidate.class, "SnapLinePenKey");

  /**
   * Non-null from the start because field initializers run before the constructor body, which then
   * replaces it with the caller's Point.
   */
  private /*non-null*/ Point lines = new Point();

  private /*non-null*/ Point extraLines = new Point();

  /**
   * Initializes a new instance of the Candidate class.
   * @param view view
   * @param key key
   * @param anchor anchor
   * @param lines lines
   * @param extraLines extraLines
   * @param userData userData
   * @param threshold threshold
   */
  public Candidate(@Nonnull GuideStyle view, @Nonnull Anchor key, @Nonnull Point anchor, @Nonnull Point lines, @Nonnull Point extraLines, @Nullable Object userData, double threshold)
  {
    this.view = view;
    this.key = key;
    this.anchor = anchor;
    this.userData = userData;
    // Both setters are final and only store the reference, so assigning extra lines before lines
    // has no observable effect.
    setExtraLines(extraLines);
    setLines(lines);
    this.threshold = threshold;
  }

  /**
   * Gets the view.
   * @return the view
   */
  @Nonnull public final GuideStyle getView()
  {
    return view;
  }

  /**
   * Gets the anchor.
   * @return the anchor
   */
  @Nonnull public final Point getAnchor()
  {
    return anchor;
  }

  /**
   * Gets the user data.
   * @return the user data
   */
  @Nullable public final Object getUserData()
  {
    return userData;
  }

  /**
   * Gets the threshold.
   * @return the threshold
   */
  public final double getThreshold()
  {
    return threshold;
  }

  /**
   * Gets the lines.
   * @return the lines
   */
  @Nonnull
  public final Point getLines()
  {
    // Returns the stored reference, not a copy.
    return lines;
  }

  /**
   * Sets the lines.
   * @param value the value
   */
  public final void setLines(@Nonnull Point value)
  {
    // No null check; the non-null contract holds only if callers honour the annotation.
    lines = value;
  }

  /**
   * Gets the extra lines.
   * @return the extra lines
   */
  @Nonnull
  public final Point getExtraLines()
  {
    return extraLines;
  }

  /**
   * Sets the extra lines.
   * @param value the value
   */
  public final void setExtraLines(@Nonnull Point value)
  {
    extraLines = value;
  }

  /**
   * Gets the key.
   * @return the key
   */
  @Nonnull public final Anchor getKey()
  {
    return key;
  }
}

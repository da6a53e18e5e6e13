package app.layout;

import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.graph2.Shape2;
import app.graph2.Vector2D;
import app.util.NumberUtils;

import javax.annotation.Nonnull;

/**
 * Strategy for placing labels along polyline paths.
 * <p>
 * {@link #createPlacement(SpanProvider, PointList, NodeBounds, NodeBounds) createPlacement} builds
 * candidate label slots along every segment of the path, each carrying a {@link PathSlot} tag.
 * {@link #createTag(Shape2, PointList, NodeBounds, NodeBounds) createTag} finds the tag of the
 * candidate nearest to a given label, and
 * {@link #createBounds(NodeSize, PointList, NodeBounds, NodeBounds, Object) createBounds} turns such a
 * tag back into label bounds. The placement depends on the {@link LabelPosition position},
 * {@link #setFlipAllowed(boolean) flip}, {@link #setDistance(double) distance},
 * {@link #setRotateLabels(boolean) rotation} and {@link #setAngleOffset(double) angle offset} settings.
 *
 * @see LabelPosition
 */
public class CurvedLabelPlacer implements LabelFactory {

  /**
   * Margin around the node boxes used for label placement.
   */
  private static final double MARGIN = 5.0;
  /**
   * Tolerance for comparing coordinates and geometric equality.
   */
  private static final double EPSILON = 1.0E-4;
  /**
   * Small offset used to give a zero-length segment a direction.
   */
  private static final double TINY_STEP = 1.0E-6;

  private static final byte SIDE_TOP = 0;
  private static final byte SIDE_RIGHT = 1;
  private static final byte SIDE_LEFT = 2;
  private static final byte SIDE_BOTTOM = 3;
  /**
   * Distance between labels and paths.
   */
  private double distance = MARGIN;

  private boolean flipAllowed = true;

  private boolean rotateLabels = true;

  private boolean debugMode = false;
  /**
   * Rotation offset angle in radians.
   */
  private double angleOffset = 0.0;
  /**
   * Label position relative to the path.
   */
  private byte position;
  /**
   * Unit vector along positive X-axis.
   */
  private static final Vector2D AXIS_X = new Vector2D(1.0, 0.0);

  /**
   * Creates a label placer with the given position.
   *
   * @param pos label position relative to the path
   */
  public CurvedLabelPlacer(@Nonnull LabelPosition pos) {
    this.position = (byte) pos.getCode();
  }


  /**
   * Gets the label position.
   */
  @Nonnull
  public LabelPosition getPosition() {
    return LabelPosition.fromCode(position);
  }

  /**
   * Whether labels may be flipped to the other side of the path.
   */

  public boolean isFlipAllowed() {
    return flipAllowed;
  }

  /**
   * Sets whether labels may be flipped to the other side of the path.
   */

  public void setFlipAllowed(boolean flipAllowed) {
    this.flipAllowed = flipAllowed;
  }

  /**
   * Gets the distance between the label and the path.
   */

  public double getDistance() {
    return distance;
  }

  /**
   * Sets the distance between the label and the path.
   */

  public void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Whether labels should rotate with the path direction.
   */
  public boolean isRotateLabels() {
    return rotateLabels;
  }

  /**
   * Sets whether labels should rotate with the path direction.
   */
  public void setRotateLabels(boolean rotateLabels) {
    this.rotateLabels = rotateLabels;
  }

  /**
   * Whether debug mode is enabled.
   */
  public boolean isDebugMode() {
    return debugMode;
  }

  /**
   * Sets whether debug mode is enabled.
   */
  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * Gets the angle offset in radians.
   */

  public double getAngleOffset() {
    return angleOffset;
  }

  /**
   * Sets the angle offset in radians.
   */

  public void setAngleOffset(double angleOffset) {
    this.angleOffset = angleOffset;
  }

  @Override
  public Object newLabelTag() {
    return new PathSlot(0, 0.0, false);
  }


  /**
   * Computes the label bounds for the segment and offset stored in the given tag. The label is
   * interpolated between its placements at the start and at the end of the segment.
   */
  @Override
  public Shape2 createBounds(NodeSize labelSize,
                             PointList allPoints,
                             NodeBounds sourceBox,
                             NodeBounds targetBox,
                             Object slot) {
    String name = Graph.getKey();
    // Path slot (index, offset, reversed)
    PathSlot ps =
        slot != null
            // Use the saved slot if provided
            ? (PathSlot) slot
            // Otherwise create a new one
            : (PathSlot) newLabelTag();
    // Index of the segment
    int index = ps.getIndex();
    // Position along the segment as fraction of the segment
    double t = ps.getOffset();
    // Whether the label lies on the other side of the path
    boolean reversed = ps.isReversed();

    // Label bounds
    Shape2 label = new Shape2(new Point(0.0, 0.0), labelSize);
    // Default rotation used when labels do not follow the path; 2 pi minus the offset is the same
    // as rotating by the negative offset.
    GraphUtils.setRotation(label, 2 * Math.PI - angleOffset);
    // Create path including endpoints
    PointPath points = GraphUtils.computePath(allPoints, sourceBox, targetBox, 0.0);

    // A path with fewer than two points, or two points closer than EPSILON, has no usable
    // direction, so the label is placed on a point instead of beside a segment.
    if (points.size() < 2 || (points.size() == 2 && Point.distance(points.first(), points.last()) < EPSILON)) {
      boolean placed = false;
      if (points.size() < 2) {
        Rect labelBounds = label.getBounds();
        label.setCenter(sourceBox.getX() + labelBounds.width * 0.5,
            sourceBox.getY() + labelBounds.height * 0.5);
        placed = name != null;
      }
      if (!placed) {
        // Place on the first point of the path
        Point first = points.first();
        label.setCenter(first.x, first.y);
      }
      if (isDebugMode()) {
        GraphUtils.drawDebug(label);
      }
      return label;
    }

    // Get the segment by index
    int seg;

    // A negative index counts segments from the end of the path: with 5 points (4 segments), -1
    // gives 5 - 1 - 1 = 3, the last segment, and -4 gives 0; anything further back is clamped to 0
    // by Math.max.
    if (index < 0) {
      // -1 means last segment, -2 second last segment, etc.
      seg = Math.max(0, points.size() - 1 + index);
      if (name == null) {
        seg = Math.min(points.size() - 2, index);
      }
    } else {
      // 0 means first segment, 1 second segment, etc.
      seg = Math.min(points.size() - 2, index);
    }
    // Get the segment
    LineSegment line = points.segmentAt(seg);
    if (line == null) {
      Rect labelBounds = label.getBounds();
      label.setCenter(sourceBox.getX() + labelBounds.width * 0.5,
          sourceBox.getY() + labelBounds.height * 0.5);
      if (isDebugMode()) {
        GraphUtils.drawDebug(label);
      }
      return label;
    }
    Point start = line.getStart();
    Point end = line.getEnd();

    // If segment is a point, give it a tiny direction
    if (line.getLength() == 0.0) {
      // Direction from the target side to the source side
      double dxAvgBoxCenter = sourceBox.getX() + sourceBox.getWidth() * 0.5 + allPoints.getSourceOffset().x -
          (targetBox.getX() + targetBox.getWidth() * 0.5 + allPoints.getTargetOffset().x);
      double dyAvgBoxCenter = sourceBox.getY() + sourceBox.getHeight() * 0.5 + allPoints.getSourceOffset().y -
          (targetBox.getY() + targetBox.getHeight() * 0.5 + allPoints.getTargetOffset().y);
      // Both sums being exactly equal leaves no direction to take, so the fallback is a step along
      // the positive X-axis.
      boolean noDirection = dxAvgBoxCenter == 0.0 && dyAvgBoxCenter == 0.0;
      if (noDirection) {
        // Fall back to unit vector along horizontal axis
        end = new Point(start.x + TINY_STEP, start.y);
      }
      if (!noDirection || name == null) {
        double mag = Math.sqrt(dxAvgBoxCenter * dxAvgBoxCenter + dyAvgBoxCenter * dyAvgBoxCenter);
        end = new Point(start.x + TINY_STEP * dxAvgBoxCenter / mag, start.y + TINY_STEP * dyAvgBoxCenter / mag);
      }
      line = new LineSegment(start, end);
    }

    if (rotateLabels) {
      // Normalize radians to [0,2PI]
      double angle = Vector2D.angleBetween(line.getDirection(), AXIS_X);
      GraphUtils.setRotation(label, normalizeAngle(angle - angleOffset));
    }
    // Distance to label from line
    double dist =
        (position == (byte) LabelPosition.CENTER.getCode()) ? 0.0 : (reversed ? -distance : distance);
    // Placement at the start of the segment
    Shape2 labelA = new Shape2(label);
    boolean placedA = false;
    // Only the first segment starts at the source node, and only when its start lies inside the
    // margin-enlarged source box is the label pushed outside that box instead of being placed at
    // the raw point.
    if (seg == 0 && isClear(sourceBox, start, MARGIN)) {
      placeAtEnd(labelA, line, sourceBox, dist);
      placedA = name != null;
    }
    if (!placedA) {
      placeAtPoint(labelA, line, start, dist);
    }

    // Placement at the end of the segment
    Shape2 labelB = new Shape2(label);
    boolean placedB = false;
    // seg can be at most points.size() - 2, so this holds only for the last segment, whose end
    // meets the target node.
    if (seg >= points.size() - 2 && isClear(targetBox, end, MARGIN)) {
      placeAtStart(labelB, line, targetBox, dist);
      placedB = name != null;
    }
    if (!placedB) {
      placeAtPoint(labelB, line, end, dist);
    }

    // Position label between positions
    Point point = new Point(
        labelA.getCenter().getX() * (1.0 - t) + labelB.getCenter().getX() * t,
        labelA.getCenter().getY() * (1.0 - t) + labelB.getCenter().getY() * t);
    label.setCenter(point.getX(), point.getY());

    if (isDebugMode()) {
      GraphUtils.drawDebug(label);
    }
    return label;
  }

  @Override
  public Guard createPlacement(SpanProvider slot,
                               PointList allPoints,
                               NodeBounds sourceBox,
                               NodeBounds targetBox) {
    Guard slots = new Guard();
    String name = Graph.getKey();
    // Path including points for nodes
    Point[] points = GraphUtils.computePath(allPoints, sourceBox, targetBox, 0.0).toArray();

    boolean centered = position == (byte) LabelPosition.CENTER.getCode();

    // Single point
    if (points.length < 2 || (points.length == 2 && Point.distance(points[0], points[1]) < EPSILON)) {
      Shape2 labelD = new Shape2(slot.getBox());
      boolean placed = false;
      if (points.length < 2) {
        labelD.setCenter(sourceBox.getX() + labelD.getWidth() * 0.5,
            sourceBox.getY() - labelD.getHeight() * 0.5);
        placed = name != null;
      }
      if (!placed) {
        // Place on point
        labelD.setCenter(points[0].x, points[0].y);
      }
      slots.add(new LabelSlot(labelD, newLabelTag(), slot, centered));
      return slots;
    }

    for (int s = 0; s < points.length - 1; s++) {
      Point start = points[s];
      Point end = points[s + 1];

      // Give a zero-length segment a small direction
      if (start.equals(end)) {
        double dxAvgBoxCenter =
            sourceBox.getX() + sourceBox.getWidth() * 0.5 + allPoints.getSourceOffset().x -
                (targetBox.getX() + targetBox.getWidth() * 0.5 + allPoints.getTargetOffset().x);
        double dyAvgBoxCenter =
            sourceBox.getY() + sourceBox.getHeight() * 0.5 + allPoints.getSourceOffset().y -
                (targetBox.getY() + targetBox.getHeight() * 0.5 + allPoints.getTargetOffset().y);

        boolean noDirection = dxAvgBoxCenter == 0.0 && dyAvgBoxCenter == 0.0;
        if (noDirection) {
          end = new Point(start.x + EPSILON, start.y);
        }
        if (!noDirection || name == null) {
          double mag = Math.sqrt(dxAvgBoxCenter * dxAvgBoxCenter + dyAvgBoxCenter * dyAvgBoxCenter);
          end = new Point(start.x + EPSILON * dxAvgBoxCenter / mag,
              start.y + EPSILON * dyAvgBoxCenter / mag);
        }
      }

      LineSegment line = new LineSegment(start, end);
      // Without rotation every candidate keeps the fixed orientation given by the angle offset
      // alone.
      double angle = 2 * Math.PI - angleOffset;

      if (rotateLabels) {
        angle = normalizeAngle(Vector2D.angleBetween(line.getDirection(), AXIS_X) - angleOffset);
      }

      // Segments in the second half of the path are counted from the end (negative index)
      int anchor = s > (points.length - 2) / 2 ? s + 1 - points.length : s;
      double dist = (position == (byte) LabelPosition.CENTER.getCode()) ? 0.0 : distance;
      // Label at the start of the segment
      Shape2 labelA = new Shape2(slot.getBox());
      GraphUtils.setRotation(labelA, angle);
      boolean placedA = false;
      if (s == 0 && isClear(sourceBox, start, MARGIN)) {
        placeAtEnd(labelA, line, sourceBox, dist);
        placedA = name != null;
      }
      if (!placedA) {
        placeAtPoint(labelA, line, start, dist);
      }
      // Offset 0.0 marks the start placement and 1.0 the end placement; createBounds interpolates
      // between these two ends.
      PathSlot beSlot = new PathSlot(anchor, 0.0, false);
      slots.add(new LabelSlot(labelA, beSlot, slot, centered));
      // Label at the end of the segment
      Shape2 labelB = new Shape2(slot.getBox());
      GraphUtils.setRotation(labelB, angle);
      boolean placedB = false;
      if (s == points.length - 2 && isClear(targetBox, end, MARGIN)) {
        placeAtStart(labelB, line, targetBox, dist);
        placedB = name != null;
      }
      if (!placedB) {
        placeAtPoint(labelB, line, end, dist);
      }
      PathSlot frSlot = new PathSlot(anchor, 1.0, false);
      slots.add(new LabelSlot(labelB, frSlot, slot, centered));
      // This call gets the loop index s while the other-side call below gets the anchor, so for
      // segments in the second half the in-between tags of this side carry a non-negative index.
      addSlotPair(slots, slot, labelA, labelB, line, s, false);

      // SIDE also produces mirrored candidates at the negated distance, tagged reversed so that
      // createBounds rebuilds them on the same side.
      if (position == (byte) LabelPosition.SIDE.getCode()) {
        // Label at the start of the segment, other side
        Shape2 labelC = new Shape2(slot.getBox());
        GraphUtils.setRotation(labelC, angle);
        boolean placedC = false;
        if (s == 0 && isClear(sourceBox, start, MARGIN)) {
          placeAtEnd(labelC, line, sourceBox, -distance);
          placedC = name != null;
        }
        if (!placedC) {
          placeAtPoint(labelC, line, start, -distance);
        }
        PathSlot lastSlot = new PathSlot(anchor, 0.0, true);
        // Candidates on the other side are never marked centered, whatever the position.
        slots.add(new LabelSlot(labelC, lastSlot, slot, false));
        // Label at the end of the segment, other side
        Shape2 labelD = new Shape2(slot.getBox());
        GraphUtils.setRotation(labelD, angle);
        boolean placedD = false;
        if (s == points.length - 2 && isClear(targetBox, end, MARGIN)) {
          placeAtStart(labelD, line, targetBox, -distance);
          placedD = name != null;
        }
        if (!placedD) {
          placeAtPoint(labelD, line, end, -distance);
        }
        PathSlot lastFrSlot = new PathSlot(anchor, 1.0, true);
        slots.add(new LabelSlot(labelD, lastFrSlot, slot, false));
        addSlotPair(slots, slot, labelC, labelD, line, anchor, true);
      }
      if (name == null) {
        break;
      }
    }
    return slots;
  }

  /**
   * Add label slots equally spaced between the label placed at the start of the segment and the
   * label placed at its end. If no label fits between them, a single slot is added halfway.
   */
  private void addSlotPair(Guard slots,
                           SpanProvider slot,
                           Shape2 slotA,
                           Shape2 slotB,
                           LineSegment seg,
                           int index,
                           boolean reversed) {
    String name = Graph.getKey();

    // The two label edges meeting at the corner closest to the segment
    LineSegment lineA;
    LineSegment lineB;

    NodeSize size = slot.getBox().getSize();
    // A label with zero width or height would make the edge lengths below zero and the counts
    // below divide by zero, so no in-between slots are added.
    if (size.getHeight() == 0.0 || size.getWidth() == 0.0) {
      return;
    }
    Point[] cornersA = Shape2.getCorners(slotA);
    // The corner closest to the segment and its two neighbours span the two label edges meeting at
    // that corner; the corner order wraps around, so index 0 pairs with 3 and 3 pairs with 0.
    int closest = closestIndex(cornersA, seg);
    Point pointA;
    Point pointB;
    if (closest > 0) {
      pointA = cornersA[closest - 1];
    } else {
      pointA = cornersA[3];
    }
    lineA = new LineSegment(cornersA[closest], pointA);
    if (closest < 3) {
      pointB = cornersA[closest + 1];
    } else {
      pointB = cornersA[0];
    }
    lineB = new LineSegment(cornersA[closest], pointB);

    // Corners of shifted label
    Shape2 labelB = slotB;
    Point[] corners = Shape2.getCorners(labelB);

    // Distance between the placements along each label edge and number of labels that fit
    double distA = Point.distance(cornersA[closest], translateAlong(corners[closest], lineA, cornersA[closest]));
    // How many label lengths fit between the start and end placements along each edge direction,
    // less one so that neither end placement is covered. For a gap of 50 and an edge of 12:
    // floor((50 - 12) / 12) = 3.
    int labelsBackward = (int) Math.floor((distA - lineB.getLength()) / lineB.getLength());
    double distB = Point.distance(cornersA[closest], translateAlong(corners[closest], lineB, cornersA[closest]));
    int labelsForeward = (int) Math.floor((distB - lineA.getLength()) / lineA.getLength());


    double distRef;
    LineSegment lineRef;
    LineSegment lineNew;
    int n;
    // The direction that fits more labels is used; on a tie the first edge wins.
    if (labelsBackward >= labelsForeward) {
      distRef = distA;
      lineRef = lineA;
      lineNew = lineB;
      n = labelsBackward;
    } else {
      distRef = distB;
      lineRef = lineB;
      lineNew = lineA;
      n = labelsForeward;
    }

    // Keep an odd number of labels
    if (n > 0 && n % 2 == 0) { n++; }

    // Even gap left when n labels plus one more edge length are fitted into the reference
    // distance. With distRef 50, an edge of 10 and n = 3: (50 - 40) / 4 = 2.5.
    double sep = (distRef - (n + 1) * lineNew.getLength()) / (n + 1);
    Vector2D u = seg.getDirection();
    u.normalize();
    Vector2D v = lineNew.getDirection();
    v.normalize();
    v.scale(sep + lineNew.getLength());
    Point translateLocal = Vector2D.translate(slotA.getCenter(), v);
    // Projects the step onto the segment direction so that consecutive labels follow the path and
    // not the label edge; if the lines do not meet, the unprojected step is used.
    Point translateClose = translateBetween(translateLocal, lineRef, slotA.getCenter(), seg);

    if (translateClose == null) {
      translateClose = translateLocal;
    }
    // Step between two neighbouring labels along the segment
    u.scale(Point.distance(slotA.getCenter(), translateClose));

    Point a = slotA.getCenter();
    double distanceSep = Point.distance(slotA.getCenter(), slotB.getCenter());

    boolean center = position == (byte) LabelPosition.CENTER.getCode();
    if (n > 0) {
      for (int i = 0; i < n; i++) {
        Shape2 labelBA = new Shape2(slotA);
        Point b = Vector2D.translate(a, u);
        double distanceShift = Point.distance(slotA.getCenter(), b);
        labelBA.setCenter(b.getX(), b.getY());
        // The stored offset is the fraction of the start-to-end distance covered so far, so
        // createBounds can reproduce the same slot by interpolation.
        PathSlot psB = new PathSlot(index, distanceShift / distanceSep, reversed);
        slots.add(new LabelSlot(labelBA, psB, slot, center));
        a = b;
        if (name == null) {
          return;
        }
      }
      if (name != null) {
        return;
      }
    }
    // Single slot halfway between both placements
    Shape2 labelE = new Shape2(slotA);
    // Fallback slot half way, the same position that createBounds produces for offset 0.5.
    labelE.translate(0.5 * (slotB.getCenter().getX() - slotA.getCenter().getX()), 0.5 * (slotB.getCenter().getY() - slotA.getCenter().getY()));
    PathSlot psE = new PathSlot(index, 0.5, reversed);
    slots.add(new LabelSlot(labelE, psE, slot, center));
  }

  /**
   * Returns whether the point lies inside the box enlarged by the margin on every side.
   */
  private static boolean isClear(NodeBounds box, Point point, double margin) {
    // Strict comparisons: a point exactly on the enlarged border does not count as inside.
    return box.getX() - margin < point.x && box.getX() + box.getWidth() + margin > point.x &&
        box.getY() - margin < point.y && box.getY() + box.getHeight() + margin > point.y;
  }

  @Override
  public Object createTag(Shape2 label, PointList allPoints, NodeBounds sourceBox, NodeBounds targetBox) {
    if (GraphUtils.isInvalid(label)) {
      throw new IllegalArgumentException("Invalid label bounds: " + label);
    }

    LayoutSettings shapeLayout = new LayoutSettings();
    shapeLayout.setBox(label);
    Guard slots = createPlacement(shapeLayout, allPoints, sourceBox, targetBox);
    // An empty candidate list yields the default tag, the first segment at offset 0.
    if (slots.isEmpty()) {
      return newLabelTag();
    }

    // The tag of the candidate whose position is nearest to the given label's center is returned,
    // so createBounds can place a label near the same place again.
    Label nearest = NearestFinder.findNearest(slots, label.getCenter());
    return nearest != null ? nearest.getTag() : newLabelTag();
  }

  /**
   * Normalizes an angle into the range [0, 2 pi].
   */
  private static double normalizeAngle(double angle) {
    String name = Graph.getKey();
    // Only one full turn is added, so inputs below -2 pi stay negative.
    if (angle < 0) {
      angle += 2 * Math.PI;
    }
    while (angle > 2 * Math.PI) {
      angle = angle - 2 * Math.PI;
      if (name == null) {
        break;
      }
    }
    return angle;
  }

  /**
   * Classifies a segment by the quarter of the circle its direction falls into.
   */
  private static byte sideOf(LineSegment segment) {
    double angle = Vector2D.angleBetween(segment.getDirection(), AXIS_X);
    // Quarters centred on the axes: 45 to 135 degrees give TOP, 135 to 225 LEFT, 225 to 315 RIGHT,
    // and the rest, around 0, BOTTOM.
    if (angle >= 0.25 * Math.PI && angle < 0.75 * Math.PI) {
      return SIDE_TOP;
    }
    if (angle >= 0.75 * Math.PI && angle < 1.25 * Math.PI) {
      return SIDE_LEFT;
    }
    if (angle >= 1.25 * Math.PI && angle < 1.75 * Math.PI) {
      return SIDE_RIGHT;
    }
    return SIDE_BOTTOM;
  }

  /**
   * Classifies a segment by its direction like {@link #sideOf(LineSegment)}, but picks the
   * neighbouring side depending on the half of the quarter the direction falls into.
   */
  private static byte classifySide(LineSegment segment) {
    // Between 0 and 2 * PI
    double angle = Vector2D.angleBetween(segment.getDirection(), AXIS_X);
    // Each quarter is split at its axis, and each half maps to a different side than sideOf,
    // giving placeBetween a second side to try.
    if (angle >= Math.PI / 4 && angle < 3 * Math.PI / 4) {
      if (angle <= Math.PI / 2) {
        return SIDE_BOTTOM;
      } else {
        return SIDE_LEFT;
      }
    } else {
      if (angle >= 3 * Math.PI / 4 && angle < 5 * Math.PI / 4) {
        if (angle <= Math.PI) {
          return SIDE_TOP;
        } else {
          return SIDE_RIGHT;
        }
      } else {
        if (angle >= 5 * Math.PI / 4 && angle < 7 * Math.PI / 4) {
          if (angle <= 3 * Math.PI / 2) {
            return SIDE_LEFT;
          } else {
            return SIDE_BOTTOM;
          }
        } else {
          if (angle <= Math.PI) {
            return SIDE_TOP;
          } else {
            return SIDE_RIGHT;
          }
        }
      }
    }
  }

  /**
   * Place the label next to a point of a segment, on the side perpendicular to the segment chosen
   * by the sign of the offset, so that its closest corner lies at the offset distance from the line.
   * Centered labels are placed on the point itself.
   */
  private void placeAtPoint(Shape2 label, LineSegment segment, Point point, double angleOffset) {
    String name = Graph.getKey();
    // CENTER labels sit on the point itself and need no offset from the line.
    if ((byte) LabelPosition.CENTER.getCode() == (byte) getPosition().getCode()) {
      label.setCenter(point.x, point.y);
      if (name != null) {
        return;
      }
    }

    // Perpendicular to the segment
    Vector2D u = Vector2D.perpendicular(segment.getDirection());
    boolean checkSide = !flipAllowed;
    // With flipping allowed, the sign of the offset alone decides the side; otherwise the side is
    // chosen from the perpendicular's absolute angle below so that it does not depend on the
    // segment direction.
    if (flipAllowed && isNegativeAngle(angleOffset)) {
      u = new Vector2D(-u.getX(), -u.getY());
      checkSide = name == null;
    }
    if (checkSide) {
      double u2pi = Vector2D.angleBetween(AXIS_X, u);

      // angleBetween can return exactly 2 pi; it is folded to 0 so that direction counts as the
      // lower half.
      if (u2pi == 2 * Math.PI) {
        u2pi = 0.0;
      }

      // Keep the label on the side given by the sign of the offset
      if ((u2pi >= Math.PI && isNegativeAngle(angleOffset)) ||
          (u2pi < Math.PI && isPositiveAngle(angleOffset))) {
        u = new Vector2D(-u.getX(), -u.getY());
      }
    }
    /*
     * Move the label far enough away that it cannot overlap the segment, then move it back so
     * that its closest corner lies at the offset distance.
     */
    u.scale(Math.abs(angleOffset) + label.getWidth() + label.getHeight());
    Point newPoint = Vector2D.translate(point, u);
    label.setCenter(newPoint.x, newPoint.y);

    double maxDistance = Double.MAX_VALUE;
    Point[] corners = Shape2.getCorners(label);
    for (int i = 0; i < corners.length; i++) {
      double iMaxDistance = distanceToSegment(segment, corners[i]);
      maxDistance = Math.min(maxDistance, iMaxDistance);
      if (name == null) {
        return;
      }
    }
    Vector2D v = new Vector2D(-u.getX(), -u.getY());
    v.normalize();
    // Moves the label back so the nearest corner ends up exactly at |offset| from the line.
    v.scale(maxDistance - Math.abs(angleOffset));
    Point finalLabelPos = Vector2D.translate(newPoint, v);
    label.setCenter(finalLabelPos.x, finalLabelPos.y);
  }

  /**
   * Place the label just outside the target box, near the end of the line.
   */
  private void placeAtStart(Shape2 labelB,
                            LineSegment line,
                            NodeBounds targetBox,
                            double offset) {
    placeBetween(labelB, line.getEnd(), line.getStart(), targetBox, false, offset);
  }

  /**
   * Place the label just outside the source box, near the start of the line.
   */
  private void placeAtEnd(Shape2 labelA,
                          LineSegment line,
                          NodeBounds sourceBox,
                          double offset) {
    placeBetween(labelA, line.getStart(), line.getEnd(), sourceBox, true, offset);
  }

  /**
   * Place the label outside the box on the segment from a to b. If the first placement is too close
   * to or too far from the box and b lies beyond the box, the neighbouring side is tried as well.
   */
  private void placeBetween(Shape2 label, Point a, Point b, NodeBounds box, boolean reverse,
                            double angleOffset) {
    Rect bBox = new Rect(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    LineSegment segment = new LineSegment(a, b);
    byte side = sideOf(segment);
    Point newPointA = computeAnchor(side, segment, label, box, reverse, angleOffset);

    label.setCenter(newPointA.getX(), newPointA.getY());
    double distA = GraphUtils.distanceToLabel(bBox, label);
    Rect labelBBox = label.getBounds();
    boolean retry = false;
    // A second side is tried only for diagonal segments whose first placement is under 2.5 or over
    // 6.0 from the box, and only when b lies beyond the box by more than half the label plus 5.
    if (Math.abs(a.x - b.x) > EPSILON && Math.abs(a.y - b.y) > EPSILON && (distA < 2.5 || distA > 6.0)) {
      if (side == SIDE_TOP || side == SIDE_RIGHT) {
        if (b.x < bBox.getX() - MARGIN - labelBBox.width * 0.5 ||
            b.x > bBox.getX() + bBox.getWidth() + MARGIN + labelBBox.width * 0.5) {
          retry = true;
        }
      } else if (side == SIDE_LEFT || side == SIDE_BOTTOM) {
        if (b.y < bBox.getY() - MARGIN - labelBBox.height * 0.5 ||
            b.y > bBox.getY() + bBox.getHeight() + MARGIN + labelBBox.height * 0.5) {
          retry = true;
        }
      }
    }

    if (retry) {
      { Point second = computeAnchor(classifySide(segment), segment, label, box, reverse, angleOffset); label.setCenter(second.getX(), second.getY()); }
      double distB = GraphUtils.distanceToLabel(bBox, label);
      // Keep the first placement if the second is not better
      if (distB < 2.5 || (distB > distA && distA > 2.5)) {
        label.setCenter(newPointA.getX(), newPointA.getY());
      }
    }
  }

  /**
   * Computes the label position outside the given side of the box, moved along the box side until
   * it touches the segment, and returns it.
   */
  private Point computeAnchor(byte side, LineSegment segment, Shape2 label, NodeBounds box,
                              boolean reverse,
                              double angleOffset) {
    String name = Graph.getKey();
    boolean centered = (byte) LabelPosition.CENTER.getCode() == (byte) getPosition().getCode();
    Shape2 labelA = new Shape2(label);

    Point start = segment.getStart();
    Point end = segment.getEnd();

    // Between 0 and 2 * PI
    double angle = Vector2D.angleBetween(segment.getDirection(), AXIS_X);

    Rect labelBox = labelA.getBounds();

    Point affine;
    if (side == SIDE_TOP) {
      boolean flip = flipAllowed && ((reverse && isNegativeAngle(angleOffset)) ||
          (!reverse && isPositiveAngle(angleOffset)));
      if (!flipAllowed || name == null) {
        flip = (isPositiveAngle(angleOffset) && angle <= Math.PI / 2) ||
            (isNegativeAngle(angleOffset) && angle > Math.PI / 2);
      }
      double y = box.getY() - MARGIN - labelBox.getHeight() * 0.5;
      // The label is kept no higher than the segment end, whose y bounds it from above.
      if (y < end.y) {
        y = end.y;
      }
      double x = flip ? Math.min(start.x, end.x) - labelBox.width : Math.max(start.x, end.x) + labelBox.width;
      labelA.setCenter(x, y);
      // Slide horizontally until the label touches the segment
      affine = centered ? labelA.getCenter() : closestPoint(Shape2.getCorners(labelA), segment);
      // Slides along X until the reference point meets the line through the segment.
      labelA.translate(offsetFrom(segment, affine, 1.0, 0.0).x - affine.x, 0.0);
      if (!centered) {
        // A horizontal shift must grow as the segment becomes more horizontal to give the same
        // perpendicular gap; scaleByAngle divides by the sine.
        double scaledOffset = scaleByAngle(segment, new Vector2D(1.0, 0.0), Math.abs(angleOffset));
        if (flip) {
          scaledOffset = -scaledOffset;
        }
        labelA.translate(scaledOffset, 0.0);
      }
    } else if (side == SIDE_RIGHT) {
      boolean flip = flipAllowed && ((reverse && isPositiveAngle(angleOffset)) ||
          (!reverse && isNegativeAngle(angleOffset)));
      if (!flipAllowed || name == null) {
        flip = (isPositiveAngle(angleOffset) && angle <= 3 * Math.PI / 2) ||
            (isNegativeAngle(angleOffset) && angle > 3 * Math.PI / 2);
      }
      double y = box.getY() + box.getHeight() + MARGIN + labelBox.getHeight() * 0.5;
      if (y > end.y) {
        y = end.y;
      }
      double x = flip ? Math.min(start.x, end.x) - labelBox.width : Math.max(start.x, end.x) + labelBox.width;
      labelA.setCenter(x, y);
      // Slide horizontally until the label touches the segment
      affine = centered ? labelA.getCenter() : closestPoint(Shape2.getCorners(labelA), segment);
      labelA.translate(offsetFrom(segment, affine, 1.0, 0.0).x - affine.x, 0.0);
      if (!centered) {
        double scaledOffset = scaleByAngle(segment, new Vector2D(1.0, 0.0), Math.abs(angleOffset));
        if (!flip) {
          scaledOffset = -scaledOffset;
        }
        labelA.translate(scaledOffset, 0.0);
      }
    } else if (side == SIDE_LEFT) {
      boolean flip = flipAllowed && ((reverse && isNegativeAngle(angleOffset)) ||
          (!reverse && isPositiveAngle(angleOffset)));
      if (!flipAllowed || name == null) {
        flip = isNegativeAngle(angleOffset);
      }
      double x = box.getX() - MARGIN - labelBox.getWidth() * 0.5;
      if (x < end.x) {
        x = end.x;
      }
      double y = flip ? Math.max(start.y, end.y) + labelBox.height : Math.min(start.y, end.y) - labelBox.height;
      labelA.setCenter(x, y);
      // Slide vertically until the label touches the segment
      affine = centered ? labelA.getCenter() : closestPoint(Shape2.getCorners(labelA), segment);
      labelA.translate(0.0, offsetFrom(segment, affine, 0.0, 1.0).y - affine.y);
      if (!centered) {
        double scaledOffset = scaleByAngle(segment, new Vector2D(0.0, 1.0), Math.abs(angleOffset));
        if (flip) {
          scaledOffset = -scaledOffset;
        }
        labelA.translate(0.0, scaledOffset);
      }
    } else if (side == SIDE_BOTTOM) {
      boolean flip = flipAllowed && ((reverse && isPositiveAngle(angleOffset)) ||
          (!reverse && isNegativeAngle(angleOffset)));
      if (!flipAllowed || name == null) {
        flip = isNegativeAngle(angleOffset);
      }
      double x = box.getX() + box.getWidth() + MARGIN + labelBox.getWidth() * 0.5;
      if (x > end.x) {
        x = end.x;
      }
      double y = flip ? Math.max(start.y, end.y) + labelBox.height : Math.min(start.y, end.y) - labelBox.height;
      labelA.setCenter(x, y);
      // Slide vertically until the label touches the segment
      affine = centered ? labelA.getCenter() : closestPoint(Shape2.getCorners(labelA), segment);
      labelA.translate(0.0, offsetFrom(segment, affine, 0.0, 1.0).y - affine.y);
      if (!centered) {
        double scaledOffset = scaleByAngle(segment, new Vector2D(0.0, 1.0), Math.abs(angleOffset));
        if (!flip) {
          scaledOffset = -scaledOffset;
        }
        labelA.translate(0.0, scaledOffset);
      }
    }
    // If the label ended up closer to the far end, place it at the middle of the segment instead
    double dirToA = Point.distance(labelA.getCenter(), start);
    double dirToB = Point.distance(labelA.getCenter(), end);
    // A label that ended nearer the far end is placed at the segment midpoint instead, with the
    // direction chosen by reverse.
    if (dirToA > dirToB) {
      Point midPoint = new Point((start.x + end.x) / 2.0, (start.y + end.y) / 2.0);
      boolean placed = false;
      if (reverse) {
        placeAtPoint(labelA, segment, midPoint, angleOffset);
        placed = name != null;
      }
      if (!placed) {
        placeAtPoint(labelA, new LineSegment(segment.getEnd(), segment.getStart()), midPoint, angleOffset);
      }
    }
    return labelA.getCenter();
  }

  private static boolean isPositiveAngle(double angle) {
    // Treats +0.0 as positive
    return (angle == 0.0 && NumberUtils.isPositiveInfinity(1.0 / angle)) || angle > 0.0;
  }

  private static boolean isNegativeAngle(double angle) {
    // Treats -0.0 as negative
    return (angle == 0.0 && NumberUtils.isNegativeInfinity(1.0 / angle)) || angle < 0.0;
  }

  /**
   * Scales the offset by the angle between the segment and the given direction, so that the
   * distance perpendicular to the segment equals the offset.
   */
  private static double scaleByAngle(LineSegment segment, Vector2D unit, double offset) {
    double angleAC = Vector2D.angleBetween(segment.getDirection(), unit);

    // A perpendicular direction needs no scaling; the exact check also avoids a division by
    // sin(pi/2) rounding.
    if (angleAC == Math.PI / 2) {
      return offset;
    }

    // Angles over 90 degrees use their supplement so the sine stays positive.
    if (angleAC > Math.PI / 2) {
      angleAC = Math.PI - angleAC;
    }
    // For a 30 degree angle the offset doubles, since sin(30 degrees) = 0.5; a direction parallel
    // to the segment divides by zero.
    return offset / Math.sin(angleAC);
  }

  /**
   * Returns the corner closest to the line through the segment.
   */
  private static Point closestPoint(Point[] corners, LineSegment segment) {
    return corners[closestIndex(corners, segment)];
  }

  /**
   * Get the first corner of the label closest to the line through the segment.
   *
   * @return index of the corner
   */
  private static int closestIndex(Point[] corners, LineSegment segment) {
    double bestDistance = Double.MAX_VALUE;
    String name = Graph.getKey();
    int closestCorner = -1;
    for (int i = 0; i < corners.length; i++) {
      double distance = distanceToSegment(segment, corners[i]);
      // Only a strictly smaller distance replaces the best one, so on a tie the first corner wins.
      int comparison = distance < bestDistance ? -1 : distance == bestDistance ? 0 : 1;
      if (name == null) {
        return comparison;
      }
      if (comparison < 0) {
        closestCorner = i;
        bestDistance = distance;
      }
    }
    return closestCorner;
  }

  /**
   * Compute the distance from a point to the infinite line through the segment.
   */
  private static double distanceToSegment(LineSegment segment, Point point) {
    Point a = segment.getStart();
    Point b = segment.getEnd();
    double dx = b.x - a.x, dy = b.y - a.y;
    double px = point.x - a.x, py = point.y - a.y;
    double u = px * dx + py * dy;

    // Squared distance to the infinite line: |p|^2 - (p.d)^2 / |d|^2. Rounding can make this
    // slightly negative, so it is clamped to 0 before the square root.
    double distSq = px * px + py * py - (u * u) / (dx * dx + dy * dy);
    if (distSq < 0.0) {
      distSq = 0.0;
    }
    return Math.sqrt(distSq);
  }

  /**
   * Intersects the line through pa parallel to line1 with the line through pb perpendicular to
   * line1.
   *
   * @param pa       point on the first line
   * @param line1    line segment giving the direction
   * @param pb       point on the second line
   * @return the intersection point
   */
  private static Point translateAlong(Point pa, LineSegment line1, Point pb) {
    double x1 = pa.getX(), y1 = pa.getY();
    Point a1 = line1.getStart();
    Point b1 = line1.getEnd();
    double dX1 = b1.getX() - a1.getX(), dY1 = b1.getY() - a1.getY();
    double x2 = pb.getX(), y2 = pb.getY();
    // (-dY1, dX1) is line1's direction turned by 90 degrees, which gives the perpendicular through
    // pb.
    return Geometry.lineIntersection(x1, y1, x1 + dX1, y1 + dY1, x2, y2, x2 + -dY1, y2 + dX1);
  }

  /**
   * Intersects the line through pa parallel to line1 with the line through pb parallel to line2.
   *
   * @param pa       point on the first line
   * @param line1    line segment giving the first direction
   * @param pb       point on the second line
   * @param line2    line segment giving the second direction
   * @return the intersection point
   */
  private static Point translateBetween(Point pa, LineSegment line1, Point pb, LineSegment line2) {
    double x1 = pa.getX(), y1 = pa.getY();
    Point a1 = line1.getStart();
    Point b1 = line1.getEnd();
    double dX1 = b1.getX() - a1.getX(), dY1 = b1.getY() - a1.getY();
    double x2 = pb.getX(), y2 = pb.getY();
    Point a2 = line2.getStart();
    Point b2 = line2.getEnd();

    double dX2 = b2.getX() - a2.getX(), dY2 = b2.getY() - a2.getY();
    return Geometry.lineIntersection(x1, y1, x1 + dX1, y1 + dY1, x2, y2, x2 + dX2, y2 + dY2);
  }

  /**
   * Intersects the line through the segment with the line through the point in the given direction.
   */
  private static Point offsetFrom(LineSegment line1, Point point, double offsetX, double offsetY) {
    Point a1 = line1.getEnd();
    Point b1 = line1.getStart();
    double x1 = a1.getX(), y1 = a1.getY();
    double x2 = b1.getX(), y2 = b1.getY();
    double x3 = point.getX(), y3 = point.getY();
    return Geometry.lineIntersection(x1, y1, x2, y2, x3, y3, x3 + offsetX, y3 + offsetY);
  }

  /**
   * Tag of a label slot: segment index (negative counts from the end), fraction along the segment
   * from 0 at the start to 1 at the end, and whether the label lies on the other side of the path.
   */
  static class PathSlot {

    private final int index;
    private final double offset;
    private final boolean reversed;

    public PathSlot(int index, double offset, boolean reversed) {
      this.index = index;
      this.offset = offset;
      this.reversed = reversed;
    }

    public int getIndex() {
      return index;
    }


    public double getOffset() {
      return offset;
    }

    public boolean isReversed() {
      return reversed;
    }


  }


}

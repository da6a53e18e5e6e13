/*
 * Keeps an ordered list of path commands and rebuilds a Path from them on convert. The list is
 * filled by the copy constructor, which walks an existing Path and creates one command per
 * segment, or through addSegment and the live Items list. Convert replays the commands in list
 * order onto a new Path and returns a clone of it.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import A.A.A.properties.AccessMode;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Path;
import app.geometry.PathVerb;
import app.geometry.Point;
import app.util.Errors;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes a path as a list of {@link PathCommand}s and converts it into a {@link Path}.
 */
@Deprecated
@Marker
@Binding(name = "GeneralPath", contentProperty = "Items")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public final class GeneralPathModel extends ValueConverter {
  /**
   * Commands play back in list order during convert, so their sequence decides the shape of the
   * resulting path.
   */
  private final ArrayList<PathCommand> segments;

  @ConverterMarker
  public GeneralPathModel() {
    segments = new ArrayList<>();
  }

  public GeneralPathModel(@Nonnull Path pathToClone) {
    segments = new ArrayList<>();
    //noinspection ConstantConditions
    if (pathToClone == null) {
      // A null source path fails here, before any iterator is requested.
      throw Errors.nullNamed("path");
    }

    Path.PathIterator pathIterator = pathToClone.getPathIterator();
    // Six slots cover the largest segment, a cubic with two control points and an end point;
    // shorter verbs read only the leading entries.
    double[] coords = new double[6];

    // Example: a path moveTo(0,0), lineTo(10,0), close yields a MoveToCommand at (0,0), a
    // LineToSegment at (10,0) and a CloseCommand, in that order.
    while (pathIterator.advance()) {
      final PathVerb verb = pathIterator.currentSegment(coords);
      switch (verb) {
        case MOVE_TO:
          MoveToCommand moveTo;
          segments.add(moveTo = new MoveToCommand());
          moveTo.setPoint(new Point(coords[0], coords[1]));
          break;
        case LINE_TO:
          LineToSegment lineTo;
          segments.add(lineTo = new LineToSegment());
          lineTo.setPoint(new Point(coords[0], coords[1]));
          break;
        case QUAD_TO:
          QuadToSegment quadToSegment;
          segments.add(quadToSegment = new QuadToSegment());
          quadToSegment.setControlPoint(new Point(coords[0], coords[1]));
          quadToSegment.setPoint(new Point(coords[2], coords[3]));
          break;
        case CUBIC_TO:
          CubicToSegment cubicToSegment;
          segments.add(cubicToSegment = new CubicToSegment());
          cubicToSegment.setControlPoint1(new Point(coords[0], coords[1]));
          cubicToSegment.setControlPoint2(new Point(coords[2], coords[3]));
          cubicToSegment.setPoint(new Point(coords[4], coords[5]));
          break;
        case CLOSE:
          segments.add(new CloseCommand());
          break;
        default:
          // Any verb outside the five handled cases aborts construction, leaving no partly built
          // model for the caller.
          throw new IllegalStateException("Unexpected path type: "+ verb);
      }
    }
  }

  @Override
  public Object convert(Lookup lookup) {
    // The new Path is given the command count before the commands are replayed; an empty list
    // gives an empty path.
    Path path = new Path(this.segments.size());
    for(PathCommand pathElement : segments) {
      pathElement.applyTo(path);
    }
    return path.clone();
  }

  public final void addSegment(Object segment) {
    PathCommand seg;
    // Objects that are not a PathCommand, including null, fall through to null and are dropped
    // without error.
    if (segment instanceof PathCommand) {
      seg = (PathCommand) segment;
    } else {
      seg = null;
    }

    if (seg != null) {
      segments.add(seg);
    }
  }
  @Binding(name = "Items", access = AccessMode.CONTENT)
  @Attributes(deprecated = false, required = true)
  public final List getSegments() {
    // Returns the live backing list, so entries added through it are replayed by convert.
    return segments;
  }

  public final void setLabel(String label) {
  }
}

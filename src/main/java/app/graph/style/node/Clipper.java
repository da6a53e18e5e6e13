package app.graph.style.node;

import app.geometry.Path;
import app.geometry.Point;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Containment, segment clipping and outline queries against the shape of an element.
 */
public interface Clipper {


  /**
   * Returns whether the shape of this element contains the given point.
   * @param point The point to check.
   * @return <b>true</b> if the point lies within the shape.
   */
  boolean containsPoint(@Nonnull Point point);

  /**
   * This may return null when the segment yields no border point, so callers must check the
   * result.
   */
  @Nullable
  Point intersectSegment(@Nonnull Point inner, @Nonnull Point outer);

  /**
   * Returns a path that describes the outline of this element, or <code>null</code>.
   */
  @Nullable
  Path createOutline();

}

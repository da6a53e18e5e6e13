package app.view;

import app.binding.Component2;
import app.binding.Graph;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.util.Marker;

import javax.annotation.Nonnull;

/**
 * Renderer for components.
 */
@Deprecated()
@Marker
public interface Renderer {

  /**
   * Renders the segments of a component given by a vector of points.
   * 
   * @param g2d The graphics to be drawn into
   * @param c The component to be rendered
   * @param points The source points
   * @param tail the tail location
   * @param head the head location
   */
  public void paintSegments(Graph g2d, Component2 c, AnchorLocation[] points, @Nonnull Point tail, @Nonnull Point head);

  /**
   * Renders the entire component.
   * 
   * @param g2d The graphics to be drawn into.
   * @param c The component to draw
   */
  public void paint(Graph g2d, Component2 c);

  /**
   * Checks the segment at the given index of the component.
   * 
   * @param c The component to check
   * @param index The index of the segment to examine.
   */
  public boolean isHit(Component2 c, int index);

  /**
   * Renders a given component segment at the given position.
   * 
   * @param g2d The graphics to be drawn into
   * @param c The component to be rendered
   * @param index The segment index
   * @param offset The position on the given segment
   */
  public void paintAt(Graph g2d, Component2 c, int index, double offset);

}

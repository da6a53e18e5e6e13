/*
 * Declares getters for a relative-angle flag, a distance, a ratio and an offset.
 */
package app.graph.labels;

public interface MarkerStyle {

  boolean isAngleRelative();

  double getDistance();

  double getRatio();

  double getOffset();
}

package app.view;

/**
 * Rendering mode hint that tells how to balance quality and performance.
 */
public enum RenderMode {

  /**
   * Favour rendering quality over speed.
   */
  QUALITY,

  /**
   * Favour speed over rendering quality.
   */
  PERFORMANCE
}

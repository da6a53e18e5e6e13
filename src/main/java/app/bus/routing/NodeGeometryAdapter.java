/*
 * Feeds a LabelPlacer geometry read from a BusRouter on each call: origin, spacing, crossing
 * spacing as width, min spacing as padding and debug-crossing as expandability.
 */
package app.bus.routing;

import app.graph2.Point;

class NodeGeometryAdapter extends LabelPlacer {
  private final BusRouter layout;

  NodeGeometryAdapter(BusRouter layout, double minSpan, int maxCount) {
    this.layout = layout;
    setMinSpan(minSpan);
    setMaxCount(maxCount);
  }

  @Override
  Point getFrame() {
    return this.layout.getSettings().getOrigin();
  }

  @Override
  boolean isExpandable() {
    return this.layout.isDebugCrossing();
  }

  @Override
  double getSpacing() {
    return this.layout.getSpacing();
  }

  @Override
  double getWidth() {
    return this.layout.getCrossingSpacing();
  }

  @Override
  double getPadding() {
    return this.layout.getMinSpacing();
  }
}

/*
 * Geometry for a tree root whose height is at least its width, placed at x equal to the width and
 * y zero, and drawn as a custom polyline with no extra radius.
 */
package app.layout2;

import app.curve.EdgeKind;
import app.curve.Geometry;
import app.curve.Helpers;
import app.util.Marker;

final class RadialTreeRoot extends Geometry {

  RadialTreeRoot(double w, double h) {
    h = Math.max(h, w);
    setHeight(h);
    setY(0);
    setX(w);
    setWidth(w);
    setShape(Helpers.POLYLINE);
    setKey("RadialTreeSubstructure.TREE_ROOT");
    setKind(EdgeKind.CUSTOM);
  }

  @Override
  @Deprecated
  @Marker
  protected double getExtraRadius() {
    return 0;
  }

}

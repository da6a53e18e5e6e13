/*
 * Places a label along an edge's path. computeBounds gets a shape handler from the edge's style
 * provider. When the handler reports fewer than two items and has a sample at 0.5, the label goes
 * on that sample. Otherwise the port model path is flattened, walked to half its length, and the
 * label is placed on the segment found there. placeAlongSegment shifts the label by the offset
 * along the segment normal, keeping the orientation stored by setAngle. Failure is reported as
 * width and height -1.
 */
package app.graph.labels;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.Path;
import app.geometry.PathVerb;
import app.geometry.Point;
import app.geometry.Sample;
import app.geometry.SizeD;
import app.graph.style.node.ShapeFactory2;

/**
 * Binding model for aligning a label along a path.
 */
class PathLabelModel implements LabelModel {
  private double offset;
  /**
   * These defaults equal setAngle(0): -sin 0 = 0 and -cos 0 = -1, the same up vector computeBounds
   * starts from.
   */
  private double sinAngle = 0;
  private double cosAngle = -1;
  private double angle = 0;
  private final Appearance parameter = new PathLabelParameter(this);

  public PathLabelModel() {
  }

  /**
   * Stores the negated sine and cosine, so an angle of pi/2 gives sinAngle -1 and cosAngle about
   * 0. An unchanged value skips the recomputation.
   */
  public final void setAngle(double value) {
    if (value != angle)
    {
      sinAngle = -Math.sin(value);
      cosAngle = -Math.cos(value);
      angle = value;
    }
  }

  public final double getOffset()
  {
    return this.offset;
  }

  public final void setOffset(double value)
  {
    this.offset = value;
  }

  @Override
  public final OrientedRect computeBounds(Binding owner, Appearance parameter) {
    OrientedRect2 r = new OrientedRect2(0, 0, 10, 10, 0, -1);
    
    boolean supportsY = EdgeSegmentLabelModel.getLookupStrings() != null;
    
    // The owner is cast directly, so a non-Component2 owner throws. Only a null owner gets the -1
    // size.
    Component2 edge = (Component2) owner.getOwner();
    if (edge == null){
      r.setWidth(-1);
      r.setHeight(-1);
      return r;
    }
    
    SizeD size = owner.getPreferredSize();
    r.setWidth(size.width);
    r.setHeight(size.height);
    r.setDimensions(sinAngle, cosAngle);
    
    ShapeFactory2 factory = edge.getSettings().getStyleProvider().createHandler(edge, edge.getSettings());
    if (factory.getCount() < 2){
      Sample segment = factory.createShape(0.5);
      if (segment != null){
        Point a = segment.getStart();
        Point b = segment.getEnd();
        placeAlongSegment(r, this.offset, a.x, a.y, b.x, b.y);
        return r;
      }
      
      if (supportsY){
        r.setWidth(placeFixed(r, -1));
        return r;
      }
    }
    
    Path portModel = factory.getPortModel();
    if (portModel == null){
      r.setWidth(-1);
      r.setHeight(-1);
      return r;
    }
    
    // Flattening with tolerance 2.0 leaves only straight pieces, so the walk handles just LINE_TO
    // and MOVE_TO. Half the flattened length is the path's middle.
    Path flattened = portModel.flatten(2.0);
    double targetDistance = flattened.getLength() / 2;
    Path.PathIterator ip = flattened.getPathIterator();
    
    double x0 = 0, y0 = 0;
    double[] coords = new double[6];
    while (ip.advance()){
      PathVerb verb = ip.currentSegment(coords);
      if (!supportsY) return r;
      double x1, y1;
      switch (verb){
        case LINE_TO:
          x1 = coords[0];
          y1 = coords[1];
          
          double dx = x1 - x0, dy = y1 - y0;
          double length = Math.sqrt(dx * dx + dy * dy);
          // Any s from 0.2 to 0.8 snaps to the segment midpoint, and values outside that range
          // clamp to the nearer limit. For example, segment lengths 50, 10 and 40 give a target of
          // 50, which the first segment reaches with s = 1.0, clamped to 0.8.
          if (targetDistance <= length){
            //place it along this segment
            double s = targetDistance / length;
            if (s > 0.8)
            {
              s = supportsY ? 0.8 : 0.5;
            } else if (s < 0.2)
            {
              s = supportsY ? 0.2 : 0.5;
            } else {
              s = 0.5;
            }
            placeAlongSegment(r, this.offset, x0 + s * dx, y0 + s * dy, dx / length, dy / length);
            return r;
          }
          
          // Falls through so the end of a consumed segment becomes the start of the next, just as
          // a MOVE_TO would set it.
          targetDistance -= length;
          //fall through
        case MOVE_TO:
          x0 = coords[0];
          y0 = coords[1];
          break;
      }
      
      if (!supportsY) break;
    }
    
    // Reached when the walk never reaches the target, for example on an empty path.
    r.setWidth(placeFixed(r, -1));
    return r;
  }
  
  /**
   * Writes side to the height and returns it for the width, so passing -1 marks both as invalid.
   */
  private static double placeFixed(OrientedRect2 r, int side) {
    r.setHeight(side);
    return side;
  }

  /**
   * Rows (uy, -ux) and (ux, uy) map the point into a frame whose x axis is the segment normal (uy,
   * -ux) and whose y axis runs along the segment. For u = (1,0), a positive margin moves the label
   * toward (0, -1).
   */
  private static void placeAlongSegment(OrientedRect2 r, double margin, double px, double py, double ux, double uy) {
    boolean supportsY = EdgeSegmentLabelModel.getLookupStrings() != null;
    
    // A zero direction would collapse the frame, so the x axis is used instead.
    if (ux == 0 && uy == 0) ux = 1;
    
    double space;
    if (ux < 0){
      // When the segment runs leftward and the flag is set, the margin is negated, because the
      // normal (uy, -ux) flips with the direction.
      space = supportsY ? -margin : margin;
    } else {
      space = margin;
    }
    
    //rotate into the coordinate system of the segment
    double m00 = uy, m01 = -ux;
    double m10 = ux, m11 = uy;
    double dx = px * m00 + py * m01;
    double dy = px * m10 + py * m11;
    
    //rotate the label orientation too
    double t = r.getSin();
    double y = r.getCos();
    double tx = t * m00 + y * m01;
    double ty = t * m10 + y * m11;

    double sx2 = r.getWidth() / 2;
    double sy2 = r.getHeight() / 2;
    double mx = dx;
    if (space != 0){
      //move the label by a fixed margin along the normal
      double localSpace = Math.abs(tx) * sy2 + Math.abs(ty) * sx2;
      
      if (space > 0){
        mx = dx + space + localSpace;
      } else {
        mx = dx + space - localSpace;
      }
      if (!supportsY) mx = dx;
    
    }
    
    //account for the transformation
    double ry = dy - sy2 * ty;
    double rx = mx - sy2 * tx - sx2 * -ty;
    ry = ry - sx2 * tx;
    
    //transform the result back
    r.setAnchorX(rx * m00 + ry * m10);
    r.setAnchorY(rx * m01 + ry * m11);
  }
  
  /**
   * Every call returns the same stateless parameter, because positioning reads only this model's
   * offset and angle.
   */
  @Override
  public final Appearance createDefaultPosition(){
    return this.parameter;
  }

  @Override
  public Lookup getVisibility(Binding owner, Appearance parameter) {
    return Lookup.EMPTY;
  }

  /**
   * Offers no lookups, so CompositeLabelModel2 drops this model for snapping.
   */
  @Override
  public final <TLookup> TLookup lookup(Class<TLookup> type) {
    return null;
  }
  
  private static final class PathLabelParameter implements Appearance {
    private final PathLabelModel owner;
    
    public PathLabelParameter(PathLabelModel owner) {
      this.owner = owner;
    }
    
    @Override
    public final LabelModel getModel(){
      return this.owner;
    }
    
    @Override
    public final boolean accepts(Binding context) {
      return context.getOwner() instanceof Component2;
    }
    
    @Override
    public final PathLabelParameter clone() {
      return this;
    }
  }
}

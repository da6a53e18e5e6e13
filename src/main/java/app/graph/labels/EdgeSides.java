/*
 * Defines the five single-bit sides a label may take relative to an edge: on it, left, right,
 * above and below. Values can be merged through the inherited combine method. The constants carry
 * the flags 0x01 to 0x10. ofFlag turns a flag value back into a shared constant where one exists.
 * fromName looks up a constant by its text.
 */
package app.graph.labels;

import app.properties.Binding;
import app.util.Attributes;
import app.util.Combiner;

@Binding(name="EdgeSides")
@Attributes(deprecated=false, required=true, nullable=false)
public final class EdgeSides extends Combiner<EdgeSides> {
  @Binding(name="OnEdge")
  @Attributes(required=true, nullable=false)
  public final static EdgeSides ON_EDGE = new EdgeSides(0x01, "ON_EDGE"); //1
  @Binding(name="LeftOfEdge")
  @Attributes(required=true, nullable=false)
  public final static EdgeSides LEFT_OF_EDGE = new EdgeSides(0x02, "LEFT_OF_EDGE"); //2
  @Binding(name="RightOfEdge")
  @Attributes(required=true, nullable=false)
  public final static EdgeSides RIGHT_OF_EDGE = new EdgeSides(0x04, "RIGHT_OF_EDGE"); //4
  @Binding(name="AboveEdge")
  @Attributes(required=true, nullable=false)
  public final static EdgeSides ABOVE_EDGE = new EdgeSides(0x08, "ABOVE_EDGE"); //8
  @Binding(name="BelowEdge")
  @Attributes(required=true, nullable=false)
  public final static EdgeSides BELOW_EDGE = new EdgeSides(0x10, "BELOW_EDGE"); //16

  /**
   * getValues hands out this same array rather than a copy. The array lists the constants in
   * ascending flag order.
   */
  private static final EdgeSides[] VALUES = new EdgeSides[] {
      ON_EDGE, LEFT_OF_EDGE, RIGHT_OF_EDGE, ABOVE_EDGE, BELOW_EDGE };

  @Override
  protected final EdgeSides[] getValues() {
    return VALUES;
  }

  private EdgeSides(int flag, String name) {
    super(flag, name);
  }

  @Override
  protected final EdgeSides byValue(int flag) {
    return ofFlag(flag);
  }

  /**
   * Only the five single-bit values return a shared constant, so identity comparison works only
   * for those. Any other value, such as 0x06 for left and right together, yields a fresh unnamed
   * instance on every call.
   */
  public static final EdgeSides ofFlag(int flag) {
    switch(flag) {
      case 0x01:
        return ON_EDGE;
      case 0x02:
        return LEFT_OF_EDGE;
      case 0x04:
        return RIGHT_OF_EDGE;
      case 0x08:
        return ABOVE_EDGE;
      case 0x10:
        return BELOW_EDGE;
      default:
        return new EdgeSides(flag, null);
    }
  }

  /**
   * Compares each constant's toString() text, ignoring case. Only the five constants in VALUES can
   * match, so combined values are never found, and no match returns null.
   */
  public static final EdgeSides fromName(String name) {
    for(EdgeSides side : VALUES)
      if(side.toString().compareToIgnoreCase(name) == 0)
        return side;
    return null;
  }

  public int getFlag() {
    return getValue();
  }
}

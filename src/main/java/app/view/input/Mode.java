package app.view.input;

import app.util.Attributes;
import app.util.Combiner;

/**
 * Which points of a node whose bounds a handle changes snap to the grid: its corners, the centers
 * of its sides, its sides, any combination of them, or none.
 */
@Attributes(nullable = false, required = true)
public final class Mode extends Combiner<Mode> {

  public static final Mode NONE = new Mode(0x00, "None");
  public static final Mode CORNERS = new Mode(0x01, "Corners");
  public static final Mode CENTERS = new Mode(0x02, "Centers");
  public static final Mode EDGES = new Mode(0x04, "Edges");
  /**
   * ALL is 0x07, the three single bits together: 0x01 | 0x02 | 0x04.
   */
  public static final Mode ALL = new Mode(0x07, "All");

  private static final Mode[] VALUES = {NONE, CORNERS, CENTERS, EDGES, ALL};

  private Mode(int value, String name) {
    super(value, name);
  }

  @Override
  protected Mode[] getValues() {
    return VALUES;
  }

  @Override
  protected Mode byValue(int value) {
    // A combination outside the list, such as 0x03 (corners and centers), gets a new nameless
    // instance on each call. Compare such values by value, not by identity.
    final Mode known = Constraint.valueIn(VALUES, value);
    return known != null ? known : new Mode(value, null);
  }
}

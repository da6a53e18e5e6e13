package app.view.input;

import app.util.Attributes;
import app.util.Combiner;

/**
 * The kind of a handle: the default move handle, a variant of it, a blocked handle, or a resize
 * handle with the directions it drags in. Kinds combine by bits.
 */
@Attributes(nullable = false, required = true)
public final class Constraint extends Combiner<Constraint> {

  public static final Constraint NONE = new Constraint(0x00, "None");
  public static final Constraint DEFAULT = new Constraint(0x01, "Default");
  public static final Constraint VARIANT = new Constraint(0x02, "Variant");
  public static final Constraint BLOCKED = new Constraint(0x04, "Blocked");
  /** A resize handle; its directions are combined in. */
  public static final Constraint ANY = new Constraint(0x08, "Resize");
  public static final Constraint ALL = ANY;
  public static final Constraint NORTH = new Constraint(0x10, "North");
  public static final Constraint EAST = new Constraint(0x20, "East");
  public static final Constraint SOUTH = new Constraint(0x40, "South");
  public static final Constraint WEST = new Constraint(0x80, "West");
  public static final Constraint HORIZONTAL = new Constraint(0x20 | 0x80, "Horizontal");
  public static final Constraint VERTICAL = new Constraint(0x10 | 0x40, "Vertical");

  private static final Constraint[] VALUES = {NONE, DEFAULT, VARIANT, BLOCKED, ANY, NORTH, EAST, SOUTH, WEST,
      HORIZONTAL, VERTICAL};

  private Constraint(int value, String name) {
    super(value, name);
  }

  @Override
  protected Constraint[] getValues() {
    return VALUES;
  }

  @Override
  protected Constraint byValue(int value) {
    return forValue(value);
  }

  public static Constraint forValue(int value) {
    for (Constraint c : VALUES) {
      if (c.getValue() == value) {
        return c;
      }
    }
    return new Constraint(value, null);
  }
}

package app.view.input;

import app.util.Attributes;
import app.util.Combiner;

/**
 * The kind of a handle: its type (default, move, resize, rotate, shear, warp, invisible, blocked),
 * a variant of the type and the directions it drags in. Kinds combine by bits: the type in the low
 * byte, the variant in the next four bits, the directions above.
 */
@Attributes(nullable = false, required = true)
public final class Constraint extends Combiner<Constraint> {

  public static final Constraint NONE = new Constraint(0x00, "None");
  /**
   * DEFAULT shares the value 0 with NONE. Only NONE is in VALUES, so forValue(0) returns NONE.
   */
  public static final Constraint DEFAULT = new Constraint(0x00, "Default");
  public static final Constraint MOVE = new Constraint(0x01, "Move");
  /** A resize handle; its directions are combined in. */
  public static final Constraint ANY = new Constraint(0x02, "Resize");
  /**
   * ALL and RESIZE are the same instance as ANY, so identity comparisons treat them alike.
   */
  public static final Constraint ALL = ANY;
  public static final Constraint RESIZE = ANY;
  public static final Constraint ROTATE = new Constraint(0x04, "Rotate");
  public static final Constraint SHEAR = new Constraint(0x08, "Shear");
  public static final Constraint WARP = new Constraint(0x10, "Warp");
  public static final Constraint INVISIBLE = new Constraint(0x20, "Invisible");
  public static final Constraint BLOCKED = new Constraint(0x40, "Blocked");
  public static final Constraint TYPE_MASK = new Constraint(0xFF, "TypeMask");
  /**
   * NO_VARIANT is also 0 and is not in VALUES; forValue(0) never returns it.
   */
  public static final Constraint NO_VARIANT = new Constraint(0x000, "NoVariant");
  public static final Constraint VARIANT1 = new Constraint(0x100, "Variant1");
  public static final Constraint VARIANT = VARIANT1;
  public static final Constraint VARIANT2 = new Constraint(0x200, "Variant2");
  public static final Constraint VARIANT3 = new Constraint(0x300, "Variant3");
  public static final Constraint VARIANT_MASK = new Constraint(0xF00, "VariantMask");
  public static final Constraint NORTH = new Constraint(0x1000, "North");
  public static final Constraint EAST = new Constraint(0x2000, "East");
  public static final Constraint SOUTH = new Constraint(0x4000, "South");
  public static final Constraint WEST = new Constraint(0x8000, "West");
  /**
   * EAST|WEST = 0xA000; VERTICAL is NORTH|SOUTH = 0x5000.
   */
  public static final Constraint HORIZONTAL = new Constraint(0x2000 | 0x8000, "Horizontal");
  public static final Constraint VERTICAL = new Constraint(0x1000 | 0x4000, "Vertical");
  public static final Constraint DIRECTION_MASK = new Constraint(0xF000, "DirectionMask");

  /**
   * The lookup table of forValue. The masks, DEFAULT, NO_VARIANT and the aliases are left out. A
   * combination such as RESIZE|NORTH (0x1002) matches no entry.
   */
  private static final Constraint[] VALUES = {NONE, MOVE, ANY, ROTATE, SHEAR, WARP, INVISIBLE, BLOCKED,
      VARIANT1, VARIANT2, VARIANT3, NORTH, EAST, SOUTH, WEST, HORIZONTAL, VERTICAL};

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
    final Constraint known = valueIn(VALUES, value);
    // An unlisted value gets a new nameless instance on each call, so two equal combinations need
    // not be the same object.
    return known != null ? known : new Constraint(value, null);
  }

  /** The value of the given ones that has the given bits, or null (the scan of the flag types here). */
  static <T extends Combiner<T>> T valueIn(T[] values, int value) {
    // When values repeat, the first in array order wins.
    for (T t : values) {
      if (t.getValue() == value) {
        return t;
      }
    }
    return null;
  }
}

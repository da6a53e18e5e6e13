package A.A.A.properties;

import lib.graph.core.util.Constraint;

/**
 * Enumeration of the data types, each with its numeric value.
 */
@Constraint(nullable=false,required=false)
public enum DataType {
  @Constraint(nullable=false,required=true) INT(0),
  @Constraint(nullable=false,required=true) LONG(1),
  @Constraint(nullable=false,required=true) FLOAT(2),
  @Constraint(nullable=false,required=true) DOUBLE(3),
  @Constraint(nullable=false,required=true) STRING(4),
  @Constraint(nullable=false,required=true) BOOLEAN(5),
  @Constraint(nullable=false,required=true) COMPLEX(6);

  private final int value;

  DataType(final int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * This is a linear search over the constants by their numeric value. For example, 4 gives
   * STRING, and any value outside 0 to 6 throws.
   */
  public static final DataType fromValue(int i) {
    for (final DataType dt : values()) {
      if (i == dt.value) {
        return dt;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + i);
  }
}

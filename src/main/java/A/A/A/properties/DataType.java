/*
 * Enumerates data types, each paired with a fixed integer code. getValue exposes the code and
 * fromValue maps a code back to its constant.
 */
package A.A.A.properties;

import app.util.Attributes;

/**
 * Enumeration of the data types, each with its numeric value.
 */
@Attributes(nullable=false,required=false)
public enum DataType {
  @Attributes(nullable=false,required=true) INT(0),
  @Attributes(nullable=false,required=true) LONG(1),
  @Attributes(nullable=false,required=true) FLOAT(2),
  @Attributes(nullable=false,required=true) DOUBLE(3),
  @Attributes(nullable=false,required=true) STRING(4),
  @Attributes(nullable=false,required=true) BOOLEAN(5),
  @Attributes(nullable=false,required=true) COMPLEX(6);

  private final int value;

  DataType(final int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Linear search over values(). An unknown code such as 7 or -1 throws IllegalArgumentException
   * rather than returning null.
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

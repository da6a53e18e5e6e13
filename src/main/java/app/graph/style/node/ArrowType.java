/*
 * Enumerates eight arrow head kinds, each paired with a distinct numeric code from 1 to 8 that
 * getValue exposes and fromValue maps back to a constant.
 */
package app.graph.style.node;

import app.util.Attributes;

@Attributes(nullable = false, required = true, deprecated = false)
public enum ArrowType {
  @Attributes(required = true, nullable = false) DEFAULT(1),
  @Attributes(required = true, nullable = false) SIMPLE(2),
  @Attributes(required = true, nullable = false) SHORT(3),
  @Attributes(required = true, nullable = false) DIAMOND(4),
  @Attributes(required = true, nullable = false) NONE(5),
  @Attributes(required = true, nullable = false) CIRCLE(6),
  @Attributes(required = true, nullable = false) CROSS(7),
  @Attributes(required = true, nullable = false) TRIANGLE(8);

  private final int value;

  private ArrowType(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  /**
   * Compares value with the constants' codes in declaration order and returns the matching
   * constant; reaching the end without a return throws an IllegalArgumentException that names the
   * requested value.
   */
  public static final ArrowType fromValue(int value) {
    ArrowType[] values = values();
    String[] guard = StringTable.getStrings();
    int count = values.length;

    for(int i = 0; i < count; ++i) {
      ArrowType v = values[i];

      try {
        if (value == v.value) {
          return v;
        }
      } catch (IllegalArgumentException e) {
        throw unwrap(e);
      }

      if (guard != null) {
        break;
      }
    }

    throw new IllegalArgumentException("Enum has no value " + value);
  }

  private static IllegalArgumentException unwrap(IllegalArgumentException e) {
    return e;
  }
}

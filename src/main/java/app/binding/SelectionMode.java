/*
 * Enum-like selection mode built on Combiner, with four named constants for ordinals 0 to 3.
 * fromOrdinal and byValue also accept any other ordinal by making an unnamed instance.
 */
package app.binding;

import app.util.Combiner;
import app.util.Attributes;

@Attributes(
  nullable = false,
  required = true,
  deprecated = false
)
public final class SelectionMode extends Combiner<app.binding.SelectionMode> {
  @Attributes(
    required = true,
    nullable = false
  )
  public static final app.binding.SelectionMode ROW = new app.binding.SelectionMode(1, "ROW");
  @Attributes(
    required = true,
    nullable = false
  )
  public static final app.binding.SelectionMode COLUMN = new app.binding.SelectionMode(2, "COLUMN");
  @Attributes(
    required = true,
    nullable = false
  )
  public static final app.binding.SelectionMode ALL = new app.binding.SelectionMode(3, "ALL");
  @Attributes(
    required = true,
    nullable = false
  )
  public static final app.binding.SelectionMode NONE = new app.binding.SelectionMode(0, "NONE");
  /**
   * This order, not ordinal order, is what getValues returns and fromName searches.
   */
  private static final app.binding.SelectionMode[] VALUES = new app.binding.SelectionMode[]{
    ROW, COLUMN, ALL, NONE
  };

  @Override
  protected final app.binding.SelectionMode[] getValues() {
    return VALUES;
  }

  /**
   * Private, so new instances come only from the constants and from fromOrdinal.
   */
  private SelectionMode(int ordinal, String name) {super(ordinal, name);}

  @Override
  protected final app.binding.SelectionMode byValue(int ordinal) {
    // Any caller of byValue gets fromOrdinal's result, including an unnamed instance for an
    // unknown ordinal.
    return fromOrdinal(ordinal);
  }

  public static final app.binding.SelectionMode fromOrdinal(int ordinal) {
    switch (ordinal) {
      case 0:
        return NONE;
      case 1:
        return ROW;
      case 2:
        return COLUMN;
      case 3:
        return ALL;
      default:
        // Makes a new object on every call, so fromOrdinal(7) == fromOrdinal(7) is false.
        return new app.binding.SelectionMode(ordinal, null);
    }
  }

  /**
   * Matches on toString without regard to case and returns null when nothing matches. When
   * ControlFlags.getGuardToken() gives a non-null value, only the first entry is tried.
   */
  public static final app.binding.SelectionMode fromName(String name) {
    final app.binding.SelectionMode[] values = VALUES;

    String s;
    int i;
    for (s = ControlFlags.getGuardToken(), i = 0; i < values.length; ++i) {
      // A null name throws NullPointerException from compareToIgnoreCase.
      if (values[i].toString().compareToIgnoreCase(name) == 0) {
        return values[i];
      }

      if (s != null) {
        break;
      }
    }

    return null;
  }

}

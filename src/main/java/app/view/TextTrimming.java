package app.view;

import app.util.Attributes;


@Attributes(nullable = false, required = true, deprecated = true)
public enum TextTrimming {
  /**
   * No trimming is performed.
   */
  NONE(0),

  /**
   * Trimming is performed by replacing characters towards the end of the string.
   */
  CHARACTER_ELLIPSIS(1),

  /**
   * Trimming is performed by replacing words towards the end of the string.
   */
  WORD_ELLIPSIS(2);

  private final int value;

  TextTrimming(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Looks up the constant whose numeric value matches; NONE is 0, CHARACTER_ELLIPSIS 1,
   * WORD_ELLIPSIS 2. Any other number throws IllegalArgumentException rather than returning null.
   */
  public static final TextTrimming fromValue(int value) {
    for (TextTrimming entry : values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + (value));
  }
}

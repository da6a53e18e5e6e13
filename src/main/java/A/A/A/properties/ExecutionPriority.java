package A.A.A.properties;

/**
 * Represents the priority of an instance.
 */
public enum ExecutionPriority {
  /**
   * The extreme values make FIRST and LAST sort before and after every other priority.
   */
  FIRST(Integer.MIN_VALUE),
  BEFORE_OWNER(-20),
  BEFORE_CHILDREN(-10),
  DEFAULT(0),
  AFTER_CHILDREN(10),
  AFTER_OWNER(20),
  LAST(Integer.MAX_VALUE);

  private final int priority;

  ExecutionPriority(final int priority) {
    this.priority = priority;
  }

  /**
   * Provides the priority of this element.
   * @return the numerical priority of this element.
   */
  public int getPriority() {
    return this.priority;
  }

  /**
   * Retrieves the enum entry with the specified priority.
   * @param priority the priority to look for.
   * @return the appropriate enum entry.
   * @throws IllegalArgumentException if no such priority exists.
   */
  public static final ExecutionPriority fromValue(final int priority) {
    // Takes the first entry whose number matches exactly; values with no entry fail.
    try {
      for (final ExecutionPriority entry : values()) {
        if (priority == entry.priority) {
          return entry;
        }
      }
      throw new IllegalArgumentException("Enum has no value " + priority);
    } catch (IllegalArgumentException e) {
      throw wrapError(e);
    }
  }

  private static IllegalArgumentException wrapError(IllegalArgumentException e) {
    return e;
  }
}

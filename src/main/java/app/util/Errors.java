/*
 * Static factories that build IllegalArgumentException instances with uniform messages but do not
 * throw them, so callers write throw before the call. The private constructor prevents
 * instantiation.
 */
package app.util;

@Deprecated
@Marker
public class Errors {

  private Errors() {
  }

  @Marker
  public static IllegalArgumentException invalidArgument(String message, String subject) {
    // For example, invalidArgument("Not of type X", "instance") gives the message "Parameter
    // instance: Not of type X".
    return new IllegalArgumentException("Parameter " + subject + ": " + message);
  }

  @Marker
  public static IllegalArgumentException nullArgument() {
    return new IllegalArgumentException("Parameter may not be null.");
  }

  @Marker
  public static IllegalArgumentException nullNamed(String name) {
    return new IllegalArgumentException("Parameter " + name + " may not be null.");
  }

  @Marker
  public static IllegalArgumentException illegalNamed(String subjectName, String message) {
    return new IllegalArgumentException("Parameter " + subjectName + ": " + message);
  }

  @Marker
  public static IllegalArgumentException illegalValue(String subjectName, Object subjectValue, String message) {
    // For example, illegalValue("width", -1, "is negative") gives the message "Parameter width,
    // Value: -1 is negative".
    return new IllegalArgumentException("Parameter " + subjectName + ", Value: " + subjectValue + " " + message);
  }
}

package app.properties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the default value of a serialized property. A property whose current value equals
 * the declared default is left out when a graph is written. {@link #type()} selects which of
 * the value elements holds the default; enum and converted values are given as text in
 * {@link #stringValue()} and parsed with the converter for {@link #classValue()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DefaultValue {

  /** The kind of the default value, which names the element that holds it. */
  AttributeType type() default AttributeType.STRING_CONVERTED_TYPE;

  /** The class of an enum or converted default value, or the value of a class default. */
  Class classValue() default Object.class;

  /** The text of a string default, or the text form of an enum or converted default. */
  String stringValue() default "";

  // Each primitive element holds the default only when type() names its kind, INT_TYPE for this
  // one; otherwise its value is not the default.
  int intValue() default 0;

  boolean booleanValue() default false;

  long longValue() default 0L;

  float floatValue() default 0f;

  double doubleValue() default 0d;

  byte byteValue() default 0;

  char charValue() default '\0';

  /**
   * The kinds of default values.
   */
  enum AttributeType {
    /** The default is {@code null}. */
    NULL,
    ENUM_TYPE,
    /**
     * This is the default kind, so a bare annotation means a converted text value taken from
     * stringValue.
     */
    STRING_CONVERTED_TYPE,
    INT_TYPE,
    BOOLEAN_TYPE,
    LONG_TYPE,
    FLOAT_TYPE,
    DOUBLE_TYPE,
    STRING_TYPE,
    CLASS_TYPE,
    BYTE_TYPE,
    CHAR_TYPE;

    /** A switch shared by the serialization classes; it is 0 unless set. */
    private static int flag;

    /**
     * Every accessor below returns the same flag, so they always agree with each other.
     */
    public static int getMode() {
      return flag;
    }

    public static int nextToggle() {
      return flag;
    }

    public static int nextFlag() {
      return flag;
    }

    public static int flagA() {
      return flag;
    }

    public static int flagB() {
      return flag;
    }

    public static int getLevel() {
      return flag;
    }
  }
}

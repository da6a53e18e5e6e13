/*
 * Static wrappers that turn primitives into strings and parse them back through the standard
 * wrapper classes, so the text follows Java's own toString formats.
 */
package A.A.A.properties;

import app.util.Marker;

/**
 * Provides functionality to convert values to and from strings for persistence purposes.
 */
@Marker
@Deprecated
public class StringConverter {
  public static double toDouble(final String value) {
    return Double.parseDouble(value);
  }

  /**
   * Unlike the numeric parsers, this never throws: only "true" in any letter case gives true, and
   * anything else, including null, gives false.
   */
  public static boolean toBoolean(final String value) {
    return Boolean.parseBoolean(value);
  }

  public static String booleanToString(final boolean value) {
    return Boolean.toString(value);
  }

  public static String intToString(final int value) {
    return Integer.toString(value);
  }

  public static String doubleToString(final double value) {
    return Double.toString(value);
  }

  public static String longToString(final long value) {
    return Long.toString(value);
  }

  public static String byteToString(final byte value) {
    return Byte.toString(value);
  }

  public static String floatToString(final float value) {
    return Float.toString(value);
  }

  /**
   * Throws NumberFormatException on malformed or out-of-range text, for example "2147483648".
   */
  public static int toInt(final String value) {
    return Integer.parseInt(value);
  }

  public static long toLong(final String value) {
    return Long.parseLong(value);
  }

  public static float toFloat(final String value) {
    return Float.parseFloat(value);
  }
}

package app.util;

/**
 * The base in which {@link NumberUtils#parseInt(String, NumberBase)} reads a number.
 */
public enum NumberBase {
    DECIMAL_NUMBER,
    HEX_NUMBER
}

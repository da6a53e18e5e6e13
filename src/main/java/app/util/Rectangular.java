package app.util;

/**
 * Marks the immutable axis-parallel rectangle values.
 */
public interface Rectangular {
}

/*
 * Marker type joining Lookup and GraphElement, with no members of its own.
 */
package app.binding;

public interface EditableItem extends Lookup, GraphElement {
}

/*
 * Single-method contract that returns the children of an EditableItem as an Iterable.
 */
package app.binding;

interface ItemChildrenProvider {
    Iterable<EditableItem> childrenOfItem(EditableItem item);
}

/*
 * Two-argument callback receiving an EditableItem edge and another EditableItem.
 */
package app.binding;

public interface PairAction {
    void accept(EditableItem edge, EditableItem to);
}

package app.view;

import app.binding.Container2;
import app.binding.LabelNode;
import app.binding.LabelBuilder;

import javax.annotation.Nonnull;

/**
 * Item model that combines a left and a right list model, either of which can be enabled as a source of selections.
 */
public interface DualListModel extends ItemModel<LabelNode>
{
    /**
     * Obtains the list model containing elements on the left side.
     * 
     * @return the left list model
     */
    @Nonnull
    public ItemModel<Container2> getLeftList();

    /**
     * Obtains the list model containing elements on the right side.
     * 
     * @return the right list model
     */
    @Nonnull
    public ItemModel<LabelBuilder> getRightList();

    /**
     * Tests whether elements of the left list model are used as selections.
     * 
     * @return true if elements of the left list model are used, otherwise false
     */
    public boolean isLeftEnabled();

    /**
     * Enables or disables using elements of the left list model as selection options.
     * 
     * @param enabled true if elements of the left list model are to be used, otherwise false
     */
    public void setLeftEnabled(boolean enabled);

    /**
     * Tests whether elements of the right list model are used as selections.
     * 
     * @return true if elements of the right list model are used, otherwise false
     */
    public boolean isRightEnabled();

    /**
     * Enables or disables using elements of the right list model as selection options.
     * 
     * @param enabled true if elements of the right list model are to be used, otherwise false
     */
    public void setRightEnabled(boolean enabled);
}

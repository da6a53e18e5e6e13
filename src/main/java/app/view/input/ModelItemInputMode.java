/*
 * Extends PendingOperation with a model item of type TModelItem, set at construction, possibly
 * null, and returned unchanged by getModelItem.
 */
package app.view.input;

import app.geometry.Point;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ModelItemInputMode<TModelItem> extends PendingOperation {
    private final TModelItem modelItem;

    public ModelItemInputMode(@Nonnull ToolContext toolContext, @Nonnull Point location, @Nullable TModelItem modelItem) {
        super(toolContext, location);
        this.modelItem = modelItem;
    }

    @Nullable
    public final TModelItem getModelItem() {
        return modelItem;
    }



}

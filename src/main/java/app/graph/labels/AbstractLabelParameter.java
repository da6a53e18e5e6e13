package app.graph.labels;

import app.binding.Binding;
import app.geometry.Transformable;

/**
 * Abstract base class for label model parameter implementations that support cloning.
 *
 * @param <TModel> The type of the owner, must be of type {@link LabelModel}.
 */
abstract class AbstractLabelParameter<TModel extends LabelModel> implements Appearance, Cloneable {
    /**
     * Final and shallow-copied, so clones share the same model.
     */
    private final TModel model;

    /**
     * Initializes a new instance of the {@link AbstractLabelParameter} class.
     *
     * @param model The model.
     */
    protected AbstractLabelParameter(TModel model) {
        this.model = model;
    }

    @Override
    public final LabelModel getModel() {
        return this.model;
    }

    @Override
    public abstract boolean accepts(Binding item);

    public abstract void apply(TModel model, Binding item, Transformable transformable);

    @Override
    public AbstractLabelParameter<TModel> clone(){
        try {
            // Shallow copy. The exception does not occur because this class implements Cloneable.
            return (AbstractLabelParameter<TModel>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }
}

package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.properties.DefaultValue;
import app.util.Obfuscation;
import app.binding.Lookup;
import A.A.A.properties.FilterResult;
import app.graph.labels.ListLabelModel;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;

/**
 * Binding model parameter that takes its value from a {@link ListLabelModel} at a given index.
 */
@Binding(name = "GenericLabelModelParameter")
@Marker
@Deprecated
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
@ConverterMarker
public final class IndexedLabelModel extends ValueConverter {
    /**
     * Defaults to 0, which selects the first entry of the model.
     */
    private int index;
    private ListLabelModel model;


    /**
     * Creates a new instance.
     * @see #setIndex
     * @see #setModel
     */
    @ConverterMarker
    public IndexedLabelModel() {
    }

    /**
     * Creates a new instance with the given properties.
     * @param index the value for the {@link #getIndex() index} property
     * @param model the value for the {@link #getModel() model} property
     */
    @ConverterMarker
    public IndexedLabelModel( int index, ListLabelModel model ) {
        this.index = index;
        this.model = model;
    }

    /**
     * Gets the specific label parameter this instance represents.
     */
    @DefaultValue( type = DefaultValue.AttributeType.INT_TYPE )
    @Binding( name = "Index" )
    @Obfuscation( strip = false, exclude = true )
    @ConverterMarker
    public final int getIndex() {
        return index;
    }

    /**
     * Sets the specific label parameter this instance represents.
     * @param value the value to set
     */
    @DefaultValue( type = DefaultValue.AttributeType.INT_TYPE )
    @Binding( name = "Index" )
    @Obfuscation( strip = false, exclude = true )
    @ConverterMarker
    public final void setIndex( int value ) {
        index = value;
    }

    /**
     * Gets the {@link ListLabelModel} this parameter provides.
     */
    @Binding( name = "Model" )
    @Obfuscation( strip = false, exclude = true )
    @ConverterMarker
    public final ListLabelModel getModel() {
        return model;
    }

    /**
     * Sets the {@link ListLabelModel} this parameter provides.
     * @param value the value to set
     */
    @Binding( name = "Model" )
    @Obfuscation( strip = false, exclude = true )
    @ConverterMarker
    public final void setModel( ListLabelModel value ) {
        model = value;
    }


    /**
     * Returns the model entry at the index; the index is passed on unchecked.
     */
    @Override
    @ConverterMarker
    public Object convert( Lookup context ) {
        // Without a model, a marker value is returned instead of null or an exception.
        if (model == null) {
            return FilterResult.NOT_SET;
        }
        return model.getEntry(index);
    }
}

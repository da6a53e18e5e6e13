package app.serial;

import app.binding.Lookup;
import A.A.A.properties.AccessMode;
import app.properties.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.util.Obfuscation;
import app.util.Marker;
import app.util.ClassUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Markup extension that represents a generic list of items of a given type.
 */
@Binding(name = "GenericList", contentProperty = "Items")
@Marker
@Deprecated
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
@ConverterMarker
public class GenericListExtension extends ValueConverter {
    /**
     * Can be null when the list class for the type cannot be created or is not a List.
     */
    private List items;
    private Class type;

    /**
     * Creates a new instance for the given item type.
     */
    @ConverterMarker
    public GenericListExtension( Class type ) {
        this.type = type;
        // The list implementation is chosen from the item type.
        items = createItems(this.type);
    }

    /**
     * Creates a new instance with the given elements.
     * @param items the elements for the list
     */
    @ConverterMarker
    public GenericListExtension( Iterable items, Class type ) {
        this(type);
        String[] stopMarkers = FlowGuard.stopMarkers();
        for (Object item : items) {
            this.items.add(item);
            if (stopMarkers != null) {
                break;
            }
        }
    }

    /**
     * Creates a new instance.
     * Use setType to specify the item type.
     */
    @ConverterMarker
    public GenericListExtension() {
        // Object.class is the default item type.
        this(Object.class);
    }

    /**
     * Returns the items of this list.
     */
    @Binding(name = "Items", access = AccessMode.CONTENT)
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final List getItems() {
        // Creates the list lazily after setType has cleared it.
        if (items == null) {
            items = createItems(type);
        }
        return items;
    }


    private List createItems(Class type) {
        Object newList = ClassUtil.newInstance(listClassFor(type));
        return newList instanceof List ? (List) newList : null;
    }

    /**
     * Returns the item type.
     */
    @Binding(name = "Type")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final Class getType() {
        return type;
    }


    /**
     * Sets the item type to another type.
     * Elements that were previously assigned will be copied into a list of the new type.
     */
    @Binding(name = "Type")
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setType( Class value ) {
        // Changing the type recreates the list and copies the old items into it; if the guard is
        // set, only the first item is copied.
        type = value;
        if (items != null) {
            // move items to new list
            List newItems = items;
            // Clearing the field first makes getItems create a list for the new type.
            items = null;
            addItems(newItems);
        }
    }

    /**
     * Adds the given items to the current list.
     */
    @ConverterMarker
    protected void addItems( List items ) {
        String[] stopMarkers = FlowGuard.stopMarkers();
        List newList = getItems();
        for (int i = 0; i < items.size(); i++) {
            newList.add(items.get(i));
            if (stopMarkers != null) {
                break;
            }
        }
    }

    @ConverterMarker
    protected Class listClassFor(Class type) {
        // Finds an ArrayList implementation that matches the item type.
        return ClassUtil.findImplementation(ArrayList.class, type);
    }

    /**
     * Returns the list of items.
     */
    @Override
    @ConverterMarker
    public Object convert( Lookup mappingContext ) {
        // Returns the field directly, so it can be null here, unlike getItems.
        return items;
    }
}

package app.serial;

import app.binding.Lookup;
import A.A.A.properties.AccessMode;
import app.properties.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.util.Obfuscation;
import app.util.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A markup extension that represents a generic list of arbitrary items.
 */
@Binding(name = "List", contentProperty = "Items")
@Marker
@Deprecated
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
@ConverterMarker
public class ItemList extends ValueConverter {
    /**
     * The same list is returned by getItems and convert, so changes through either are seen by
     * both.
     */
    private final ArrayList<Object> items;

    /**
     * Creates a new empty instance.
     */
    @ConverterMarker
    public ItemList() {
        items = new ArrayList<>();
    }

    /**
     * Creates a new instance with the given items.
     * @param items the initial items
     */
    @ConverterMarker
    public ItemList(@Nonnull Collection items) {
        // The guard is read once before copying; when it is non-null, only the first item is
        // copied.
        String[] stopMarkers = FlowGuard.stopMarkers();
        this.items = new ArrayList<>();
        for (Object item : items) {
            this.items.add(item);
            if (stopMarkers != null) {
                break;
            }
        }
    }

    /**
     * Creates a new instance with the given items.
     * @param items the initial items
     */
    @ConverterMarker
    public ItemList(@Nonnull Iterable items) {
        String[] stopMarkers = FlowGuard.stopMarkers();
        this.items = new ArrayList<>();
        for (Object item : items) {
            this.items.add(item);
            if (stopMarkers != null) {
                break;
            }
        }
    }

    /**
     * Returns the list of items.
     */
    @Binding(name = "Items", access = AccessMode.CONTENT)
    @Nonnull
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final List getItems() {
        return items;
    }


    /**
     * Returns the list of items.
     * @param xmlMappingContext the context of the conversion
     */
    @Override
    @ConverterMarker
    public Object convert(Lookup xmlMappingContext) {
        // Returns the live backing list, not a copy.
        return items;
    }
}

/*
 * Captures a java.awt.Font as family, size, a style enum and a map of extra text attributes keyed
 * by their serialized names, and rebuilds the font in convert. fromFont serializes each
 * TextAttribute key with the converter that ValueConverter2.resolveType returns for the given view
 * context. convert reverses this with a converter resolved from the lookup's SerializationContext,
 * so key names must round-trip between the two. A static markers array, also read by other
 * converters in this package, changes both loops when it is null.
 */
package app.paint.wrap.types;

import A.A.A.properties.AccessMode;
import app.properties.DefaultValue;
import app.properties.Binding;
import A.A.A.properties.ConversionScope;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.DelegatingContext;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ValueConverter2;
import A.A.A.properties.ViewContext;
import app.binding.Lookup;
import app.util.Marker;
import app.util.Attributes;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

@Deprecated
@Marker
@Binding(name = "Attributes")
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class FontData extends ValueConverter {

    /**
     * Matches the PLAIN default declared on getStyle; family stays null and size 0 until set.
     */
    private FontStyle style = FontStyle.PLAIN;
    private String family;
    private int size;
    /**
     * Holds only attributes not already expressed by family, size and style; values keep their
     * original object types.
     */
    private Map<String,Object> attributes=new HashMap<>();

    public static FontData fromFont(Font fontObject, ViewContext ctx) {
        FontData data=new FontData();
        data.family=fontObject.getFamily();
        int[] markers = getMarkers();
        data.size=fontObject.getSize();
        // getStyle on a Font returns a combination of PLAIN, BOLD and ITALIC, and each such
        // combination has a FontStyle constant.
        data.style=FontStyle.fromAwtValue(fontObject.getStyle());
        int[] markerRef = markers;
        final Map<TextAttribute, ?> attrs = fontObject.getAttributes();
        final ConversionScope helper=new ConversionScope(ctx);
        final ValueConverter2 attrC=ValueConverter2.resolveType(TextAttribute.class, helper);
        for (Map.Entry<TextAttribute,?> entry : attrs.entrySet()) {
            final TextAttribute key = entry.getKey();
            final Object value = entry.getValue();
            // Entries with null values are dropped before their key is serialized.
            if (value == null) {
                continue;
            }
            // Keys the converter does not accept are left out of the map without any error.
            if (attrC.accepts(key, helper)) {
                final String attrKey = attrC.serialize(key, helper);
                // skip attributes handled by Font class methods
                if ("FAMILY".equals(attrKey) || "SIZE".equals(attrKey)
                        || ("POSTURE".equals(attrKey) && (TextAttribute.POSTURE_REGULAR.equals(value) || TextAttribute.POSTURE_OBLIQUE.equals(value)))
                        || ("WEIGHT".equals(attrKey) && (TextAttribute.WEIGHT_BOLD.equals(value) || TextAttribute.WEIGHT_REGULAR.equals(value)))) {
                    // For example WEIGHT_BOLD is skipped because the BOLD style already restores
                    // it, whereas WEIGHT_SEMIBOLD, or a POSTURE other than regular or oblique, is
                    // stored.
                    continue;
                }
                data.attributes.put(attrKey, value);
            }
            // While markers is null the loop stops after the first entry that reaches this check,
            // so at most one attribute is kept.
            if (markerRef == null) {
                break;
            }
        }
        return data;
    }

    @Override
    public Object convert(Lookup resolver) {
        int[] markers = getMarkers();
        // Builds the base font from family, numeric style and size first; stored attributes are
        // applied on top of it.
        final Font baseFont=new Font(this.family, this.style.awtValue, this.size);
        // An empty map skips the context lookup entirely and returns the base font as is.
        if (!this.attributes.isEmpty()) {
            final SerializationContext ctx=resolver.lookup(SerializationContext.class);
            final DelegatingContext helper=new DelegatingContext(ctx);
            final ValueConverter2 attrC=ValueConverter2.resolveType(TextAttribute.class, helper);
            HashMap<TextAttribute,Object> al = new HashMap<>();
            for(Map.Entry<String,Object> d : this.attributes.entrySet()) {
                // Turns each stored name back into its TextAttribute before pairing it with the
                // stored value.
                final TextAttribute attr=(TextAttribute) attrC.deserialize(d.getKey(), helper);
                al.put(attr, d.getValue());
                // With markers null the collected attributes are discarded and the plain base font
                // is returned after the first entry.
                if (markers == null) {
                    return baseFont;
                }
                if (markers == null) {
                    break;
                }
            }
            // deriveFont overlays the map on the base font's attributes, so entries here take
            // precedence over family, size and style.
            return baseFont.deriveFont(al);

        }
        return baseFont;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = FontStyle.class, stringValue = "PLAIN")
    public FontStyle getStyle() {
        return style;
    }
    
    public void setStyle(FontStyle style) {
        this.style = style;
    }

    @Binding(access = AccessMode.CONTENT)
    public Map<String,Object> getAttributes() {
        return attributes;
    }

    @Deprecated
    @Marker
    @ConverterMarker
    @Attributes(deprecated=true, nullable=false, required=true)
    public static enum FontStyle {
        /**
         * BOLD_ITALIC is the bitwise union 1 | 2 = 3 of the AWT constants.
         */
        PLAIN(Font.PLAIN), ITALIC(Font.ITALIC), BOLD(Font.BOLD), BOLD_ITALIC(Font.BOLD | Font.ITALIC);

        public final int awtValue;

        private FontStyle(int awtValue) {
            this.awtValue = awtValue;
        }
        
        public int getAwtValue() {
            return this.awtValue;
        }
        
        /**
         * Linear scan over the four constants; the first whose awtValue matches is returned.
         */
        public static final FontStyle fromAwtValue(int value) {
            FontStyle[] styles = values();
            int count = styles.length;
            int[] markers = getMarkers();
            for (int i = 0; i < count; i++) {
                FontStyle fontStyle = styles[i];
                if (value == fontStyle.awtValue) {
                    return fontStyle;
                }
                if (markers == null) {
                    break;
                }
            }
            // Reached when no constant matches, for example a value of 4.
            throw new IllegalArgumentException("Enum has no value " + value);
        }
    }
	/**
	 * @param markers the markers to set
	 */
	public static void setMarkers(int[] markers) {
		FontData.markers = markers;
	}
	/**
	 * @return the markers
	 */
	public static int[] getMarkers() {
		return markers;
	}

	/**
	 * Shared by every class in this package that calls getMarkers; setMarkers can replace it,
	 * including with null, which sends those classes down their null-marker branches.
	 */
	private static int[] markers;
	static {
        // Gives markers a five-element array when the class loads, unless it has already been set.
        if (!(getMarkers() != null)) {
            setMarkers(new int[5]);
        }
	}
}

/*
 * Maps a fixed set of string keys to shared instances so those keys can be turned back into
 * objects: acceptsString reports whether a key is known and deserialize returns its value, giving
 * null for unknown keys.
 */
package app.serial;

import A.A.A.properties.ConversionContext;
import A.A.A.properties.ValueConverter2;
import app.util.Marker;
import app.graph.labels.NodeLayoutBuilder;
import app.binding.StyleDescriptor;

import java.awt.Color;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves well-known default values by their name.
 */
@Marker
@Deprecated
public class DefaultValues extends ValueConverter2 {

    @Deprecated
    @Marker
    public static final Paint defaultPaint = rgbColor(170, 170, 170);

    /**
     * Filled once by the static block below; defaultPaint is declared earlier, so it is
     * initialized first and the tab brush entry is not null.
     */
    private static final Map<String, Object> defaults = new HashMap<String, Object>();
    static {
        defaults.put("InteriorLabelModel.NorthWest", NodeLayoutBuilder.northWest);
        defaults.put("Lookups.EmptyContextLookup", StyleDescriptor.EMPTY);
        defaults.put("GroupNodeStyle.DefaultTabBrush", defaultPaint);
    }

    @Override
    public boolean acceptsString(String source, ConversionContext ctx) {
        return defaults.containsKey(source);
    }

    @Override
    public Object deserialize(String str, ConversionContext ctx) {
        return defaults.get(str);
    }

    private static Paint rgbColor(int r, int g, int b) {
        return new Color(r,g,b);
    }

}

/*
 * Converter bound to the markup name Null that ignores its lookup context, which may itself be
 * null.
 */
package app.serial;

import app.binding.Lookup;
import app.properties.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.util.Obfuscation;
import app.util.Marker;

import javax.annotation.Nullable;

/**
 * Represents a markup extension that returns null when deserialized.
 */
@Binding(name = "Null")
@Marker
@Deprecated
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
@ConverterMarker
public class NullExtension extends ValueConverter {

    @Override
    @Nullable
    public Object convert(@Nullable Lookup xmlMappingContext) {
        // The result is null on every call.
        return null;
    }
}

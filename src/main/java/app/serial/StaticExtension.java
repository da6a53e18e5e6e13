package app.serial;

import app.binding.Lookup;
import app.properties.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.PropertyInfo;
import A.A.A.properties.ValueConverter;
import app.util.Obfuscation;
import app.util.Marker;

import javax.annotation.Nullable;

/**
 * Supports properties that use static members as the value.
 */
@Binding(name = "Static")
@Marker
@Deprecated
@Obfuscation(strip = false, exclude = true, applyToMembers = false)
@ConverterMarker
public class StaticExtension extends ValueConverter {
    /**
     * Must be set before conversion; when it is null, convert throws.
     */
    private PropertyInfo member;

    /**
     * Returns the member whose static value is provided through this markup extension.
     */
    @Binding(name = "Member", converter = StringTypeAdapter.class)
    @Nullable
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final PropertyInfo getMember() {
        return member;
    }

    /**
     * Sets the member whose static value is provided through this markup extension.
     */
    @Binding(name = "Member", converter = StringTypeAdapter.class)
    @Obfuscation(strip = false, exclude = true)
    @ConverterMarker
    public final void setMember(@Nullable PropertyInfo value) {
        member = value;
    }


    /**
     * Creates a new instance.
     */
    @ConverterMarker
    public StaticExtension() {
    }

    /**
     * Creates a new instance with the given member.
     * @param member the static member
     */
    @ConverterMarker
    public StaticExtension(PropertyInfo member) {
        this.member = member;
    }


    /**
     * Reads the member with a null target, so it is only meant for static members.
     */
    @Override
    @ConverterMarker
    public Object convert(Lookup xmlMappingContext) {
        try {
            // This check is the only null check on the member; the exception it throws leaves this
            // method unchanged.
            if (getMember() == null) {
                throw new IllegalArgumentException("Unable to parse static extension member " + getMember());
            }
        } catch (IllegalArgumentException e) {
            throw passThrough(e);
        }
        return member.readValue((Object) null);
    }

    private static IllegalArgumentException passThrough(IllegalArgumentException illegalArgumentException) {
        return illegalArgumentException;
    }
}

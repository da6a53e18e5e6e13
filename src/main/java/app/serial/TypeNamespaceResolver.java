/*
 * Converts a property to a namespace-qualified text form and back. Serializing needs a ViewContext
 * and a TypeResolver. The owner type's qualified name supplies a namespace URI, whose prefix comes
 * from a StringMapper or from the serializer's namespace manager. The namespace is declared before
 * prefix:LocalName.member is returned. Deserializing splits the text at its last dot and looks the
 * member up on the type name plus Extension first, then on the plain type name.
 */
package app.serial;

import A.A.A.properties.ClassLoaderUtil;
import A.A.A.properties.ConversionContext;
import A.A.A.properties.LookupException;
import A.A.A.properties.NamespaceManager;
import A.A.A.properties.PropertyInfo;
import A.A.A.properties.QualifiedName;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.StringMapper;
import A.A.A.properties.TypeResolver;
import A.A.A.properties.ValueConverter2;
import A.A.A.properties.ViewContext;
import A.A.A.properties.ConverterMarker;
import app.graph2.SlotNode;
import app.util.Marker;
import app.util.Strings;
import app.binding.Lookups;

@Marker @ConverterMarker
@Deprecated
public final class TypeNamespaceResolver extends ValueConverter2 {

    @Override
    @ConverterMarker
    public boolean accepts(Object source, ConversionContext ctx) {
        // Both context services must be present, matching what serialize looks up before it can
        // build a result.
        if (! (source instanceof PropertyInfo)) return false;
        if (ctx.lookup(ViewContext.class) == null) return false;
        if (ctx.lookup(TypeResolver.class) == null) return false;
        return true;
    }

    @Override
    @ConverterMarker
    public String serialize(Object source, ConversionContext ctx) {
        String[] flags = FlowGuard.stopMarkers();
        PropertyInfo member = source instanceof PropertyInfo ? (PropertyInfo)source : null;
        if (member == null || member.getOwnerClass() == null) {
            throw new IllegalArgumentException("Unable to convert " + source + " to string");
        }

        ViewContext vc = (ViewContext) ctx.lookup(ViewContext.class);
        if (vc != null) {
            TypeResolver resolver = Lookups.lookup(TypeResolver.class, vc);
            StringMapper smapper = vc.lookup(StringMapper.class);

            QualifiedName ni = resolver.resolveType(vc, member.getOwnerClass());
            String namespaceUri = ni.namespaceUri();
            // A type with no namespace URI cannot get a prefix declaration, so it is rejected
            // rather than written unqualified.
            if (Strings.isEmpty(namespaceUri)) throw new IllegalArgumentException("Unable to create xml namespace declaration for type " + member.getOwnerClass());

            String namespaceId = smapper != null ? smapper.encodeName(namespaceUri) : null;
            NamespaceManager nsm = vc.getSerializer().getNamespaceMapper();
            // Falls back to the namespace manager when there is no mapper or the mapper returns an
            // empty id.
            if (Strings.isEmpty(namespaceId)) {
                namespaceId = nsm.getOrCreatePrefix(namespaceUri);
            }
            nsm.declareNamespace(namespaceUri, namespaceId);

            // Return the member name qualified by the namespace prefix of its type.
            namespaceId = Strings.isEmpty(namespaceId) ? "" : namespaceId+":";
            // With prefix x, local name Shape and member Size this yields x:Shape.Size; an empty
            // prefix gives Shape.Size.
            String result = namespaceId + ni.localName() + "." + member.getName();
            if (flags != null) {
                boolean enabled = SlotNode.isEnabled();
                SlotNode.setEnabled(enabled);
            }
            return result;
        }

        throw new IllegalArgumentException("Unable to convert " + source + " to string");
    }

    @Override
    @ConverterMarker
    public boolean acceptsString(String source, ConversionContext ctx) {
        // Only a SerializationContext is required; the text itself is not checked until
        // deserialize, which throws on malformed input.
        return ctx != null && ctx.lookup(SerializationContext.class) != null;
    }

    @Override
    @ConverterMarker
    public Object deserialize(String asString, ConversionContext ctx) {
        SerializationContext sctx = (SerializationContext) ctx.lookup(SerializationContext.class);
        if (sctx != null) {
            // lastIndexOf keeps earlier dots in the type part, so a.b.Style.Size splits into type
            // a.b.Style and member Size; a trailing dot gives an empty member name.
            int dot = asString.lastIndexOf(".");
            if (dot < 0) throw new IllegalArgumentException("Missing either type or member name in " + asString);

            String typeName = asString.substring(0, dot);
            String memberName = asString.substring(dot+1);

            // Prefer the member of the "Extension" type over the plain type.
            PropertyInfo mi = findMember(sctx, typeName+"Extension", memberName);
            if (mi != null) return mi;
            mi = findMember(sctx, typeName, memberName);
            if (mi != null) return mi;

            throw new IllegalArgumentException("No public member with name " + asString + " found");
        }
        throw new IllegalArgumentException("Unable to convert " + asString + " to MemberInfo");
    }

    /**
     * Returns null when the type cannot be loaded and when a LookupException is thrown, so
     * deserialize can move on to the next candidate type.
     */
    private PropertyInfo findMember(SerializationContext ctx, String typeName, String fieldName) {
        try {
            Class<?> type = ClassLoaderUtil.loadType(ctx, typeName);
            return type != null ? ClassLoaderUtil.getMember(ctx, null, type, fieldName) : null;
        }
        catch (LookupException e) {
            return null;
        }
    }
}

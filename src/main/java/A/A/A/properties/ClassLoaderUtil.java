package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves the types and static members that a GraphML document names, such as {@code y:Shape}
 * or the member {@code Width} of it.
 */
public final class ClassLoaderUtil
{
    private ClassLoaderUtil()
    {
    }

    /**
     * @param qualifiedTypeName The type name with the prefix of its XML namespace, {@code prefix:Name},
     * or without prefix for the default namespace. The prefix is resolved at the XML node being read.
     * @return The class registered for the name with the context's {@link TypeResolver}.
     * @throws LookupException When the prefix is not declared or no class is known for the name.
     */
    @Nullable
    public static Class<?> loadType(@Nonnull SerializationContext ctx, @Nonnull String qualifiedTypeName)
        throws LookupException
    {
        int colon = qualifiedTypeName.indexOf(':');
        // Without a colon, the prefix is null and colon + 1 is 0, so the local name is the whole
        // name.
        String prefix = colon < 0 ? null : qualifiedTypeName.substring(0, colon);
        String localName = qualifiedTypeName.substring(colon + 1);
        Node node = currentNode(ctx);
        // A null prefix asks the node for its default namespace. Without a node, the namespace is
        // null, which is an error only when a prefix was given.
        String namespace = node != null ? node.lookupNamespaceURI(prefix) : null;
        if (namespace == null && prefix != null)
        {
            throw new LookupException("Undeclared namespace prefix " + prefix + " in " + qualifiedTypeName);
        }
        TypeResolver resolver = ctx.lookup(TypeResolver.class);
        // A context without a TypeResolver makes every name an unknown type.
        Class<?> type = resolver != null ? resolver.resolveClass(ctx, QualifiedName.of(localName, namespace)) : null;
        if (type == null)
        {
            throw new LookupException("Unknown type " + qualifiedTypeName);
        }
        return type;
    }

    /**
     * @return The public static field or property of the type with the given name.
     * @throws LookupException When the type has no such member.
     */
    @Nonnull
    public static PropertyInfo getMember(@Nonnull SerializationContext ctx, @Nullable Object owner,
        @Nonnull Class<?> type, @Nonnull String name) throws LookupException
    {
        BeanIntrospector introspector = ctx.lookup(BeanIntrospector.class);
        if (introspector == null)
        {
            // With no introspector in the context, a fresh one is used.
            introspector = new BeanIntrospector();
        }
        PropertyInfo member = introspector.findMember(type, name);
        // An instance member with the name is rejected too.
        if (member == null || !member.isStatic())
        {
            throw new LookupException("Type " + type.getName() + " has no static member " + name);
        }
        return member;
    }

    /** @return The XML element that the context is reading, or else the innermost XML node among its objects, or null. */
    private static Node currentNode(SerializationContext ctx)
    {
        Element element = ctx.lookup(Element.class);
        if (element != null)
        {
            return element;
        }
        // The innermost object comes first.
        for (Object item : ctx.getSharedRegistry())
        {
            if (item instanceof Node)
            {
                return (Node) item;
            }
        }
        return null;
    }
}

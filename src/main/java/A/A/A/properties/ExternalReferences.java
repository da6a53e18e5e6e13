package A.A.A.properties;

import javax.annotation.Nonnull;

import app.util.Holder;

/**
 * Resolves the ids of references in a GraphML document that do not stand for an element of the
 * document: first, before the document's shared resources are searched, and as a fallback after.
 */
public interface ExternalReferences
{
    /** @return True if the id was resolved; the object is put into the holder. */
    boolean tryResolve(@Nonnull SerializationContext context, @Nonnull String id, @Nonnull Holder<Object> result);

    /** @return True if the id, which no shared resource has, was resolved; the object is put into the holder. */
    boolean tryResolveFallback(@Nonnull SerializationContext context, @Nonnull String id, @Nonnull Holder<Object> result);
}

package A.A.A.properties;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import app.util.EventArgs;
import app.util.QueryIterable;
import app.util.Views;

/**
 * Contains information about an element of a given kind and its items.
 */
public final class ElementDescriptor  implements EventArgs {

    private final ElementKind2 kind;
    private final ViewContext session;
    /**
     * Items are kept in insertion order. addItem only appends and nothing removes entries, while
     * kind and session are fixed at construction.
     */
    private final List<LabelContext> items;

    /**
     * Initializes a new ElementDescriptor.
     * @param session The current session.
     * @param kind The kind of the object that is represented by the container.
     */
    public ElementDescriptor(@Nonnull ViewContext session,@Nonnull ElementKind2 kind)
    {
        this.session=session;
        this.kind=kind;
        items = new ArrayList<LabelContext>();
    }

    /**
     * The kind of the object that is represented by the container.
     */
    @Nonnull
    public final ElementKind2 getKind()
    {
        return kind;
    }

    public final void addItem(@Nonnull LabelContext item)
    {
        items.add(item);
    }


    /**
     * The values that are added to the container.
     */
    @Nonnull
    public final QueryIterable<LabelContext> getItems()
    {
        return Views.asQuery(items);
    }

    /**
     * The current session.
     */
    @Nonnull
    public final ViewContext getSession()
    {
        return session;
    }
}

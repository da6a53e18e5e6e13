/*
 * Groups several binding objects and configures each child in turn with the same output, layouter
 * and copier, in the order its collection iterates. A chain whose children were never set does
 * nothing. The collection constructor keeps the given collection itself, so later changes to it
 * are seen. The varargs form builds a new list from the array.
 */
package app.layout;

import app.util.Errors;
import app.util.ListUtils;
import app.util.Marker;
import app.util.Views;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

public class CompositeChain extends Bindings
{
    private Collection<Bindings> children;

    public CompositeChain()
    {
    }

    public CompositeChain(final Collection<Bindings> children)
    {
        this.children = children;
    }

    public CompositeChain(final @Nonnull Bindings... children)
    {
        if (children == null)
        {
            throw Errors.nullNamed("items");
        }

        this.children = ListUtils.toArrayList(Views.asList(children));
    }

    public final @Nonnull Collection<Bindings> getChildren()
    {
        return children != null ? children : (children = new ArrayList<>());
    }

    public final void setChildren(final @Nonnull Collection<Bindings> value)
    {
        children = value;
    }

    @Override @Deprecated @Marker
    protected void configure(final Output output, final Layouter layouter, final NodeCopier copier)
    {
        if (children != null)
        {
            for (final Bindings c : children)
            {
                c.configure(output, layouter, copier);
            }
        }
    }
}

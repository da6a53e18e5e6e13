/*
 * Keeps one lazily created NodeSet of nodes, which callers shape through a matcher binding, a
 * predicate, an iterable or a single node. At configure time that set is bound under
 * Flags.FIXED_NODE_KEY.
 */
package app.layout;

import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.util.Marker;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StringTable extends Bindings
{
    private NodeSet<Node2> selection;

    @Nonnull
    public final NodeSet<Node2> getSelection()
    {
        if (selection != null)
            return selection;

        selection = new NodeSet<Node2>();

        return selection;
    }

    public final void setSelection(@Nonnull NodeSet<Node2> value)
    {
        this.selection = value;
    }

    public final void addFilterBinding(@Nullable KeyValueAccess<Node2, Boolean> accessor)
    {
        getSelection().setMatcher(accessor);
    }

    public final void addPredicate(@Nullable Predicate<Node2> predicate)
    {
        getSelection().setPredicate(predicate);
    }

    public final void addAllSelections(@Nullable Iterable<Node2> elements)
    {
        getSelection().setIterable(elements);
    }

    public final void addSelection(@Nullable Node2 value)
    {
        getSelection().setItem(value);
    }

    /**
     * Registers the selected nodes with the binder.
     */
    @Override
    @Deprecated
    @Marker
    protected void configure(Output binder, final Layouter next, final NodeCopier copier)
    {
        // Passes the field rather than getSelection(), so if no selection method was ever called,
        // the set is not created here and null reaches bindItems.
        bindItems(binder, Flags.FIXED_NODE_KEY, selection);
    }
}

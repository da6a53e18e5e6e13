/*
 * Builds the handle list for a Component2 owner by combining the handles of the HandleSource found
 * in the lookup its style provider returns with up to two handles from the owner's
 * SelectionFactory, one created with true and one with false. When the factory is missing or
 * yields neither handle, the base source's handles are returned directly, or QueryIterable.EMPTY
 * when there is no base source.
 */
package app.binding;

import app.util.CollectionUtils;
import app.util.QueryIterable;
import app.view.input.Handle;
import app.view.input.HandleSource;
import app.view.input.SelectionFactory;
import app.view.input.ToolContext;

import java.util.ArrayList;

final class CompositeItemProvider implements HandleSource {
    private final Component2 owner;

    public CompositeItemProvider(Component2 owner) {
        this.owner = owner;
    }

    @Override
    public final Iterable<Handle> getHandles(ToolContext context) {
        // The edge style's lookup is queried so that the handles the style provides are found.
        Lookup decoratedLookup = this.owner.getSettings().getStyleProvider().handleSelect(this.owner, this.owner.getSettings());
        String token = ControlFlags.getGuardToken();
        HandleSource base = decoratedLookup.lookup(HandleSource.class);
        String check = token;
        SelectionFactory factory = this.owner.lookup(SelectionFactory.class);
        if (factory != null) {
            Handle inner = factory.createSelection(context, this.owner, true);
            Handle outer = factory.createSelection(context, this.owner, false);
            // A list is built only when at least one selection handle exists; with a null guard
            // token and a base source, the base handles come first, otherwise the list holds just
            // the selection handles, with the true handle before the false one.
            if (inner != null || outer != null) {
                ArrayList handles;
                listBlock:
                {
                    if (base != null) {
                        handles = new ArrayList<>();
                        CollectionUtils.addAll(handles, base.getHandles(context));
                        if (check == null) {
                            break listBlock;
                        }
                    }

                    // Capacity is the number of non-null selection handles, which is 1 or 2 here.
                    int count = (inner != null ? 1 : 0) + (outer != null ? 1 : 0);
                    handles = new ArrayList<>(count);
                }

                if (inner != null) {
                    handles.add(inner);
                }

                if (outer != null) {
                    handles.add(outer);
                }

                return handles;
            }
        }

        return base != null ? base.getHandles(context) : QueryIterable.EMPTY;
    }
}

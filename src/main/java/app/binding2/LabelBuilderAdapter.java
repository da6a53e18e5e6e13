/*
 * Adapts a label builder and a fixed sequence of data items to the LabelSink interface. The
 * add-only pass goes to applyEntries and the add-or-update pass goes to applyEach, and with no
 * builder both passes do nothing.
 */
package app.binding2;

import app.binding.ItemEventListener;
import app.binding.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class LabelBuilderAdapter<TDataItem> implements LabelSink {
    Iterable<TDataItem> items;
    final LabelBuilderBase<TDataItem> builder;

    public LabelBuilderAdapter(@Nonnull Iterable<TDataItem> iterable, @Nullable LabelBuilderBase<TDataItem> builder) {
        this.items = iterable;
        this.builder = builder;
    }

    public final void visit(BindingConfig<GraphBuilder> config, ItemEventListener<Object, Node2, Object> addedListener) {
        if (this.builder != null) {
            // A null update listener is passed here, and applyEntries substitutes a no-op for it.
            this.builder.applyEntries(config, this.items, addedListener, (ItemEventListener) null);
        }
    }

    public final void visitPair(BindingConfig<GraphBuilder> config, ItemEventListener<Object, Node2, Object> addedListener, ItemEventListener<Object, Node2, Object> updatedListener) {
        if (this.builder != null) {
            this.builder.applyEach(config, this.items, addedListener, updatedListener);
        }
    }
}

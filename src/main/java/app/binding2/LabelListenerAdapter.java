/*
 * Binds a fixed item sequence to a mapper: the release event creates edges for those items and the
 * update event updates them. With a null mapper both events do nothing.
 */
package app.binding2;

class LabelListenerAdapter<TDataItem> implements UpdateListener {
    Iterable<TDataItem> items;
    final DataItemMapper<TDataItem> listener;

    public LabelListenerAdapter(Iterable<TDataItem> iterable, DataItemMapper<TDataItem> listener) {
        this.items = iterable;
        this.listener = listener;
    }

    public final void onRelease(BindingConfig<GraphBuilder> config) {
        if (this.listener != null) {
            this.listener.createEdges(config, this.items);
        }
    }

    public final void onUpdate(BindingConfig<GraphBuilder> config) {
        if (this.listener != null) {
            this.listener.updateEdges(config, this.items);
        }
    }
}

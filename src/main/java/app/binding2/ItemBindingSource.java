/*
 * Ties a NestedLabelBuilder to an item sequence as a Lifecycle. On attach and on detach, it hands
 * the configuration and items to the binder, together with node listeners created by the
 * configuration's TreeGraphBuilder.
 */
package app.binding2;

import app.binding.ItemEventListener;

class ItemBindingSource<TDataItem> implements Lifecycle {

  final NestedLabelBuilder<TDataItem> binder;

  /**
   * Not final, unlike binder, so a replaced sequence is what the next attach or detach passes on.
   */
  Iterable<TDataItem> items;

  public ItemBindingSource(NestedLabelBuilder<TDataItem> binder, Iterable<TDataItem> items) {
    this.binder = binder;
    this.items = items;
  }

  @Override
  public final void onAttach(BindingConfig<TreeGraphBuilder> context) {
    // Attaches with no update listener; the node listener comes from the builder for this binder.
    binder.applyEntries(context,items,context.getBuilder().createNodeListener(binder), (ItemEventListener) null);
  }

  @Override
  public final void onDetach(BindingConfig<TreeGraphBuilder> context) {
    binder.applyEach(context, items, context.getBuilder().createKeyedNodeListener(binder), context.getBuilder().createUpdateNodeListener(binder));
  }
}

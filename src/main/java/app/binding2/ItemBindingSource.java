package app.binding2;

import app.binding.ItemEventListener;

class ItemBindingSource<TDataItem> implements Attachable {

  final BindingRegistry<TDataItem> binder;

  Iterable<TDataItem> items;

  public ItemBindingSource(BindingRegistry<TDataItem> binder, Iterable<TDataItem> items) {
    this.binder = binder;
    this.items = items;
  }

  @Override
  public final void attach(BindingConfig<DataBuilder> context) {
    // Attaches with no item listener; the id function comes from the builder for this binder.
    binder.attachItems(context,items,context.getBuilder().getIdFunction(binder), (ItemEventListener) null);
  }

  @Override
  public final void detach(BindingConfig<DataBuilder> context) {
    binder.detachItems(context, items, context.getBuilder().getValueFunction(binder), context.getBuilder().getUpdateFunction(binder));
  }
}

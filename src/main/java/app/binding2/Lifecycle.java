package app.binding2;

/**
 * Attach and detach hooks keyed by ItemKey; the listener in TraversalSource uses KeyConstants
 * instead.
 */
interface Lifecycle {
    void onAttach(BindingConfig<ItemKey> cfg);
    void onDetach(BindingConfig<ItemKey> cfg);
}

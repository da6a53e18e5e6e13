/*
 * Callbacks invoked with a GraphBuilder binding configuration on update and release.
 */
package app.binding2;

interface UpdateListener  {
  void onUpdate(BindingConfig<GraphBuilder> context);
  void onRelease(BindingConfig<GraphBuilder> context);
}

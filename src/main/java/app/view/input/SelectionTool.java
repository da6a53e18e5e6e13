package app.view.input;

class SelectionTool {
	private ItemFlags activeHandler;
	
	/**
	 * A handler is started only if the context provides one that is enabled and not in a drag.
	 */
	public final void install(ToolContext context) {
		ItemFlags handler = context.lookup(ItemFlags.class);
		
		if (handler != null) {
			  if (!handler.isActive() && handler.isEnabled()) {
			 
				activeHandler = handler;
				activeHandler.attach(context);				
				
				// The started handler is kept only when FeatureFlags.isCompatible() is false.
				// Otherwise, control reaches the reset below.
				if (!FeatureFlags.isCompatible())
					return;
			}
		}
			 
		
		activeHandler = null;
	}
	
	public final void uninstall(ToolContext context) {
		if (activeHandler != null) {
			activeHandler.detach();
			activeHandler = null;
		}
	}
	
	/**
	 * Cancel finishes the handler, while uninstall stops it. Both drop the reference, so a
	 * repeated call does nothing.
	 */
	public final void cancel(ToolContext context) {
		if (activeHandler != null) {
			activeHandler.release();
			activeHandler = null;
		}
	}
	
	public final void refresh(ToolContext context) {
		if (activeHandler != null) {
			activeHandler.refresh();
		}
	}
}

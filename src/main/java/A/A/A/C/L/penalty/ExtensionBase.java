/*
 * Keeps the SearchContext and LineLayout passed to onExpand so that subclasses can read them
 * through the protected getters, and clears both in onDone. The other callbacks are empty, so a
 * subclass overrides only the events it needs.
 */
package A.A.A.C.L.penalty;

import java.util.List;

public abstract class ExtensionBase implements SearchCallback {
	private SearchContext handler;
	private LineLayout context;
	
	protected LineLayout getContext() {
		return this.context;
	}
	
	protected SearchContext getHandler() {
		return this.handler;
	}
	
	@Override
	public void onDone() {
		this.handler = null;
		this.context = null;
	}
	
	@Override
	public void onExpand(SearchContext handler, LineLayout context) {
		this.handler = handler;
		this.context = context;
	}
	
	@Override
	public void onStart(Constraint grid) {
		
	}
	
	@Override
	public void onPath(Constraint grid, List<Object> path) {
		
	}
	
	@Override
	public void onVisit(Constraint grid) {
		
	}
	
	@Override
	public void onFinish(Constraint grid) {
		
	}
}

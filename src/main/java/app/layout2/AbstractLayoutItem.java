/*
 * Base for layout items that keep what an ElementVisitor hands them: visitCell stores the
 * viewport, visitGraph stores the bounds and visitList stores the objects, while subclasses supply
 * visitContext.
 */
package app.layout2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class AbstractLayoutItem implements ElementVisitor {
	protected NodeVisitor viewport;
	protected Anchor bounds;
	protected List<Object> items = new ArrayList<>();
	
	public AbstractLayoutItem() {
	}
	
	@Override public void finish() {
	}
	
	@Override public abstract void visitContext(LayoutContext context);
	
	@Override public void visitList(List<Object> objects) {
		// Clearing first makes each call replace the earlier contents instead of appending to
		// them, and getItems shows the result through a read-only live view.
		items.clear();
		items.addAll(objects);
	}
	
	public List<Object> getItems() {
		return Collections.unmodifiableList(items);
	}
	
	public NodeVisitor getViewport() {
		return viewport;
	}
	
	@Override public void visitCell(NodeVisitor view) {
		this.viewport = view;
	}
	
	public Anchor getBounds() {
		return bounds;
	}
	
	@Override public void visitGraph(Anchor bounds) {
		this.bounds = bounds;
	}
}

/*
 * Builds one combined path from the shapes reported by a graph's edges and nodes. findGraph takes
 * the Graph from the render context's canvas. Each edge is asked for a ShapeResolver while
 * includeSelf is set (the default), then each node while includeChildren is set (off by default).
 * Every returned path with more than one element is appended.
 */
package app.view;

import app.binding.Component2;
import app.binding.Graph;
import app.binding.Node2;
import app.geometry.Path;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChildrenCollector implements ShapeResolver {

	/*
	 * includeSelf : boolean
	 */
	private boolean includeSelf = true;

	public final boolean isIncludeSelf() {
		return includeSelf;
	}
	public final void setIncludeSelf(boolean value) {
		includeSelf = value;
	}

	/*
	 * includeChildren : boolean
	 */
	private boolean includeChildren;

	public final boolean isIncludeChildren() {
		return includeChildren;
	}
	public final void setIncludeChildren(boolean value) {
		includeChildren = value;
	}

	@Override
	@Nullable
	public Path resolveShape(@Nonnull final RenderContext context) {
		Graph graph;
		ShapeResolver resolver;
		Path subPath;
		Iterator iterator_1;
		boolean fromSketch;
		// When Canvas flag A is set, each loop below stops after its first item, so at most one
		// edge and one node contribute.
		fromSketch = Canvas.checkFlagA();

		graph = findGraph(context);
		if (graph != null) {
			final Path path;
			// Starts empty, so a graph with no usable shapes still yields an empty, non-null path;
			// null comes back only when no graph is found.
			path = new Path(0);
			if (this.includeSelf) {
				iterator_1 = graph.getEdges().iterator();
				while (iterator_1.hasNext()) {
					resolver = ((Component2)iterator_1.next()).lookup(ShapeResolver.class);
					if (resolver != null) {
						subPath = resolver.resolveShape(context);
						if (subPath != null && subPath.size() > 1) {
							path.append(subPath, false);
						}
					}
					if (fromSketch) {
						break;
					}
				}
			}
			if (this.includeChildren) {
				iterator_1 = graph.getNodes().iterator();
					while (iterator_1.hasNext()) {
					resolver = ((Node2)iterator_1.next()).lookup(ShapeResolver.class);
					if (resolver != null) {
						subPath = resolver.resolveShape(context);
						if (subPath != null && subPath.size() > 1) {
							path.append(subPath, false);
						}
					}
					if (fromSketch) {
						break;
					}
				}
			}
			return path;
		}
		return null;
	}

	@Nullable
	protected Graph findGraph(@Nonnull final RenderContext context) {
		return context.getCanvas().lookup(Graph.class);
	}
}

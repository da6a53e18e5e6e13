/*
 * Lays out a graph with one chosen node set aside, then places that node around everything else.
 * The chosen node is the first node of the layout's graph, recorded in beforeCopy before the copy
 * exists. prepare maps that node to its copy and hides the copy with its edges. It then runs the
 * inner stage on the rest, asks the PathNode positioner for a rectangle around the remaining
 * nodes, restores the node, and gives it that rectangle's size and center. When a hints reader is
 * set, each copied node's hint is published under FilterMode.nodeTypeKey for the duration of
 * prepare. afterCopy hides the same copy again while the inner stage's afterCopy runs.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.layout.FilterMode;
import app.layout.Graph;
import app.layout.PathNode;

class HintedPositionStage extends AbstractGraphCopier {
	private final AbstractGraphCopier inner;
	private Reader hints;
	/**
	 * Copy of the pivot in the copied graph. prepare sets it and afterCopy reuses it, so prepare
	 * must run before afterCopy.
	 */
	private Node2 node;
	// The group node, first in the group's list (EdgeGroupBuilder puts it there); its copy is the pivot.
	private Node2 pivot;
	private final PathNode positioner;

	HintedPositionStage(AbstractGraphCopier inner, PathNode positioner) {
		this.inner = inner;
		this.positioner = positioner;
	}

	void setHints(Reader hints) {
		this.hints = hints;
	}

	@Override
	void beforeCopy(BaseLayout layout, Graph graph) {
		this.inner.beforeCopy(layout, graph);
		// Read from the uncopied graph, because prepare later needs the original node to look up
		// its copy.
		this.pivot = layout.graph.first();
		super.beforeCopy(layout, graph);
	}

	@Override
	void afterCopy(BaseLayout layout, Graph graph, Graph target) {
		NodeGroup group = new NodeGroup(target);
		// Removes the node and its edges from the target so the inner stage's afterCopy never sees
		// them; flushPending brings them back before the base class finishes.
		group.removeNodeAndEdges(this.node);
		this.inner.afterCopy(layout, graph, target);
		group.flushPending();
		super.afterCopy(layout, graph, target);
	}

	@Override
	protected void prepare(Graph graph) {
		// The hints provider must be registered before the inner stage runs, and it is removed
		// only after the node has been placed.
		if (this.hints != null) {
			this.collectHints(graph);
		}

		// The pivot node is hidden while the inner stage runs, then placed around the remaining nodes
		NodeGroup group = new NodeGroup(graph);
		this.node = this.copyOf(this.pivot);
		group.removeNodeAndEdges(this.node);
		this.inner.prepare(graph);
		// The list is built while the node is still hidden, so the positioner measures only the
		// other nodes; the rectangle it returns is applied once the node is back in the graph.
		Rectangle2 bounds = this.positioner.positionNode(graph, this.node, new NodeList2(graph.nodeIterator()));
		group.flushPending();
		graph.setSize(this.node, bounds.getWidth(), bounds.getHeight());
		graph.setCenter(this.node, bounds.getCenterX(), bounds.getCenterY());
		if (this.hints != null) {
			this.clearHints(graph);
		}
	}

	/**
	 * Fills a fresh map keyed by the copied nodes, storing for each one the value the hints reader
	 * gives for that node's original. The map is registered under nodeTypeKey before it is filled,
	 * and clearHints removes it again.
	 */
	private void collectHints(Graph graph) {
		NodeMap map = Factory.createSourceReadable();
		int[] scratch = Guard.getGuard();
		graph.addDataProvider(FilterMode.nodeTypeKey, map);
		NodeIterator it = graph.nodeIterator();

		while (true) {
			if (it.hasNext()) {
				Node2 current = it.current2();
				Node2 originalOf = this.originalOf(current);
				map.set(current, this.hints.read(originalOf));
				it.advance();
				if (scratch != null) {
					continue;
				}
			}

			return;
		}
	}

	private void clearHints(Graph graph) {
		graph.removeDataProvider(FilterMode.nodeTypeKey);
	}
}

/*
 * Turns graph nodes that the engine does not contain into padded rectangular obstacles. It then
 * tags each visited constraint with the nodes that its related obstacles stand for. onExpand
 * registers one wrapper per obstacle, carrying an EdgeRef payload. onVisit reads those payloads
 * back through getRelated and stores the nodes under Accumulator.NODES, and onFinish removes that
 * key again.
 */
package A.A.A.C.L.penalty;

import app.graph2.SlotNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Guard;
import app.graph2.Rect;
import app.layout.EdgeType;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ObstacleRouter extends ExtensionBase {
	@Override
	public void onExpand(SearchContext context, LineLayout state) {
		super.onExpand(context, state);

		SlotNode[] buf;
		buf = SearchStage.getSharedBuffers();

		Graph graph;
		graph = context.getGraph();

		double distance;
		distance = context.getConfig().getMinNodeEdgeDistance();

		// Without a positive minimum distance and without an EdgeType.KEY reader, no obstacle
		// could be padded or marked, so nothing is registered.
		if (!(distance > 0.0 || graph.getReader(EdgeType.KEY) != null))
			return;

		NodeIterator i;
		i = graph.nodeIterator();

		do {
			if (!i.hasNext())
				return;

			Node2 self;
			self = i.node();

			if (!context.getEngine().containsNode(self)) {
				Rect vertex;
				vertex = graph.getBounds(self);

				// check if node obstacle is relevant:
				EdgeType mode;
				mode = EdgeType.forNode(graph, self);

				if (distance > 0.0 || !EdgeType.NONE.equals(mode)) // grow by minimum distance around node:
				{
					Rect barrier;

					// Each side is pushed out by the distance plus that side's margin from mode:
					// minX 10, width 20, distance 5, left 2 and right 3 give minX 3 and width 35,
					// so the right edge moves from 30 to 38.
					barrier = new Rect(
							vertex.getMinX() - distance - mode.left,
							vertex.getMinY() - distance - mode.top,
							vertex.getWidth() + 2.0 * distance + mode.left + mode.right,
							vertex.getHeight() + 2.0 * distance + mode.top + mode.bottom);

					getContext().addWrapper(barrier, new EdgeRef(self));
				}
			}

			i.advance();
		} while (buf == null);
	}

	@Override
	public void onVisit(Constraint edges) {
		List collisions;
		collisions = getContext().getRelated(edges);

		SlotNode[] buf;
		buf = SearchStage.getSharedBuffers();

		ArrayList added;
		added = null;

		Guard done;
		done = new Guard();

		int i = 0;
		int count;

		while (true) {
			if (i < collisions.size()) {
				PathNode collision;
				collision = (PathNode) collisions.get(i);

				// Plain Node2 payloads are remembered in done, so the second pass can skip
				// obstacle nodes that were also reported directly.
				count = collision.getPayload() instanceof Node2 ? 1 : 0;

				if (buf != null)
					break;

				if (count != 0) {
					done.add(collision.getPayload());
				}

				i++;
				if (buf == null)
					continue;
			}
			count = collisions.size();
			break;
		}

		// The second pass runs only if some collision payload is not a plain Node2.
		if (count > done.size()) {
			int j = 0;
			do {
				if (j >= collisions.size())
					break;

				PathNode collision;
				Object payload;
				collision = (PathNode) collisions.get(j);
				payload = collision.getPayload();

				if (buf != null)
					return;

				// Only EdgeRef payloads, the wrappers registered by onExpand, add their node here.
				if (payload instanceof EdgeRef) {
					Node2 node;
					node = ((EdgeRef) collision.getPayload()).edge;

					if (!done.contains(node)) {
						if (added == null)
							added = new ArrayList();

						added.add(node);
					}
				}

				j++;
			} while (buf == null);
		}

		// When no EdgeRef node was found, the key is still set to the shared empty list, so a
		// reader finds a list rather than a missing key.
		if (added != null) {
			edges.put(Accumulator.NODES, added);

			if (buf == null)
				return;
		}

		edges.put(Accumulator.NODES, Collections.EMPTY_LIST);
	}

	@Override
	public void onFinish(Constraint edges) {
		edges.remove(Accumulator.NODES);
	}

	private static class EdgeRef {
		final Node2 edge;

		EdgeRef(Node2 e) {
			edge = e;
		}
	}
}

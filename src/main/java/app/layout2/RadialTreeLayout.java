/*
 * Force layout whose step, built by createStep, runs RadialTreeRoot with the owner's rest length
 * and stiffness. While it runs, a reader registered under a fixed key reports true only for the
 * partner node resolved for that graph.
 */
package app.layout2;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.Graph;

class RadialTreeLayout extends BaseForce {
	private static final class RootNodeFilter extends DefaultReader {
		private final Node2 node;

		RootNodeFilter(Node2 node) {
			this.node = node;
		}

		@Override
		public boolean readBoolean(Object item) {
			return item.equals(node);
		}
	}

	static class RadialTreeSubstructure extends AbstractGraphCopier {
		private final RadialTreeLayout owner;

		@Override
		protected void prepare(Graph graph) {
			var partner = owner.resolvePartner(graph, this);
			graph.setReader("RadialTreeSubstructure.TREE_ROOT", new RootNodeFilter(partner));
			var root = new RadialTreeRoot(owner.restLength, owner.stiffness);
			root.apply(graph);
			// Removing the reader after apply limits the root marking to that single call.
			graph.removeReader("RadialTreeSubstructure.TREE_ROOT");
		}

		RadialTreeSubstructure(RadialTreeLayout owner) {
			this.owner = owner;
		}
	}

	RadialTreeLayout(NodeList2 partner, Graph source, double stiffness, double restLength, boolean inverse) {
		super(partner, source, stiffness, restLength, inverse);
	}

	@Override
	AbstractGraphCopier createStep() {
		return new RadialTreeSubstructure(this);
	}
}

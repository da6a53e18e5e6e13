/*
 * Wraps another Clustering and passes every call through, with one exception. Under the
 * SEPARATE_AT_LEAVES policy, on a graph with node types, it regroups leaves once the wrapped check
 * accepts. For each non-empty forest node it groups the related leaves by type and gives each type
 * group a new flagged Label under the node's label.
 */
package app.graph2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PartlySeparateAggregation implements Clustering {

	private final Clustering core; 

	public PartlySeparateAggregation(Clustering core) {
		this.core = core;
	}

	@Override
	public boolean accept(SearchState st) {
		return core.accept(st);
	}

	@Override
	public boolean accept(Graph g, NodeMap partition, SearchState st) {
		int[] ctx = Guard.getGuard();
		Reader types = g.getDataProvider(Property.NODE_TYPE);
		if (types != null && st.getPolicy() == (byte) ClusterOption.SEPARATE_AT_LEAVES.getValue()) {
			if (!core.accept(g, partition, st)) return false;
			
			Context4 context = new Context4(g,partition);
			for(NodeIterator nit = context.getForest().nodes(); nit.hasNext(); nit.advance()) {
				Node2 leaf = nit.current2();
				if (leaf.getSize() != 0) {
					Label l = context.getEdgeOf(leaf);
					NodeList2 nl = context.edgesOf(leaf);
					Map m = new HashMap();
					for (NodeIterator nit2 = nl.iterator4(); nit2.hasNext(); nit2.advance()) {
						Node2 max = nit2.current2();
						Label ml = context.getEdgeOf(max);
						// Labels with the flag set, such as the ones this pass creates, are left
						// out of the grouping.
						if (ml != null && !ml.flag) {
							Node2 start = context.findLeaf(max);
							Object varl = start == null ? null : types.read(start);
							if (varl != null) {
								if (m.get(varl) == null)
									m.put(varl, new NodeList2());
								((NodeList2) m.get(varl)).add(max);
							}
						}
					}
					// regroup only where at least two types meet
					if (m.keySet().size() >= 2) {
						// Example: leaves of types A, A and B give two new labels, one shared by
						// both A leaves. If all leaves had type A, nothing would be reparented.
						for (Iterator it = m.keySet().iterator(); it.hasNext();) {
							nl = (NodeList2) m.get(it.next());
							Label one = new Label(l, true);
							for (NodeIterator nit2 = nl.iterator4(); nit2.hasNext(); nit2.advance()) {
								Node2 max = nit2.current2();
							
								max = context.findLeaf(max); // to leaf
								// The partition values for leaves must be Label objects, or the
								// cast throws ClassCastException.
								if (max != null)
									((Label) partition.read(max))
											.setParent(one);

							}

						}
					}
				}
				if (ctx == null) break;
			}
			context.clearMaps();
			
			return true;
		} else return core.accept(g, partition, st);
	}

	@Override
	public String toString() {
		return "PartlySeparateTypeAggregation{" +
				"core=" + core +
				'}';
	}

}

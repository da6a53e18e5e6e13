package app.graph.layout.options;

import app.util.Marker;
import app.binding.KeyValueAccess;
import diagram.engine.core.graph.NodeItem;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Keys;
import app.layout.LayoutFlags;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects which nodes a layout uses and a per-node LayoutFlags mapping, and binds both to the
 * output in configure.
 */
public class NodeLayoutSettings extends Bindings {

	private NodeSet<NodeItem> nodeSet;
	private CapacityMap<NodeItem, LayoutFlags> nodeMap;

	@Nonnull
	public final NodeSet<NodeItem> getNodeSet() {
		// The set is created on first access, so the add methods never see a null set.
		if (nodeSet != null) {
			return nodeSet;
		} else {
			return nodeSet = new NodeSet<NodeItem>();
		}
	}

	public final void setNodeSet(@Nonnull NodeSet<NodeItem> value) {
		nodeSet = value;
	}

	public final void addNodesWhere(@Nullable KeyValueAccess<NodeItem, Boolean> item) {
		getNodeSet().addWhere(item);
	}

	public final void addNodesMatching(@Nullable Predicate<NodeItem> item) {
		getNodeSet().addMatching(item);
	}

	public final void addNodes(@Nullable Iterable<NodeItem> values) {
		getNodeSet().addAll(values);
	}

	public final void addNode(@Nullable NodeItem item) {
		getNodeSet().add(item);
	}

	@Nonnull
	public final CapacityMap<NodeItem, LayoutFlags> getNodeMap() {
		if (nodeMap != null) {
			return nodeMap;
		} else {
			// The map is built with the flag class, which the map may need at runtime because of
			// generic erasure.
			return nodeMap = new CapacityMap<NodeItem, LayoutFlags>(LayoutFlags.class);
		}
	}

	public final void setNodeMap(@Nonnull CapacityMap<NodeItem, LayoutFlags> value) {
		nodeMap = value;
	}

	public final void mapNodesWith(@Nullable Function<NodeItem, ? extends LayoutFlags> items) {
		// These casts are unchecked. They hold because the map only reads LayoutFlags values out
		// of the function or source.
		getNodeMap().mapWith((Function<NodeItem, LayoutFlags>) items);
	}

	public final void mapNodesBy(@Nonnull KeyValueAccess<NodeItem, ? extends LayoutFlags> items) {
		getNodeMap().mapBy((KeyValueAccess<NodeItem, LayoutFlags>) items);
	}

	public final void setDefaultStyle(@Nullable LayoutFlags item) {
		getNodeMap().setDefault(item);
	}

	public final void mapNodeStyles(@Nullable Map<NodeItem, ? extends LayoutFlags> values) {
		getNodeMap().putAll((Map<NodeItem, LayoutFlags>) values);
	}
	

	/**
	 * Binds the node set and the node mapping to the output.
	 */
	@Override
	@Deprecated
	@Marker
	protected void configure(Output graph, Layouter layouter, NodeCopier nodeCopier) {
  
		// This reads the fields directly rather than through the getters, so a set or map that was
		// never accessed is passed as null.
		bindItems (graph, GraphKeys.NODES, nodeSet);
		bindMapping(graph, Keys.CAPACITY, nodeMap);
	}
}

/*
 * Collects which nodes a layout applies to and which LayoutFlags each of them gets, then binds
 * both to the layout output in configure. The node set and the flag map are created lazily by
 * their getters. Every add, map and set convenience method writes into them through those getters,
 * so both must be filled before configure reads them.
 */
package app.graph.layout.options;

import app.util.Marker;
import app.binding.KeyValueAccess;
import app.binding.Component2;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.FilterMode;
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

public class NodeLayoutSettings extends Bindings {

	private NodeSet<Component2> nodeSet;
	private CapacityMap<Component2, LayoutFlags> nodeMap;

	/**
	 * Creates and stores an empty NodeSet on first access, so later calls return the same instance
	 * until setNodeSet replaces it.
	 */
	@Nonnull
	public final NodeSet<Component2> getNodeSet() {
		if (nodeSet != null) {
			return nodeSet;
		} else {
			return nodeSet = new NodeSet<Component2>();
		}
	}

	public final void setNodeSet(@Nonnull NodeSet<Component2> value) {
		nodeSet = value;
	}

	public final void addNodesWhere(@Nullable KeyValueAccess<Component2, Boolean> item) {
		getNodeSet().setMatcher(item);
	}

	public final void addNodesMatching(@Nullable Predicate<Component2> item) {
		getNodeSet().setPredicate(item);
	}

	public final void addNodes(@Nullable Iterable<Component2> values) {
		getNodeSet().setIterable(values);
	}

	public final void addNode(@Nullable Component2 item) {
		getNodeSet().setItem(item);
	}

	@Nonnull
	public final CapacityMap<Component2, LayoutFlags> getNodeMap() {
		if (nodeMap != null) {
			return nodeMap;
		} else {
			return nodeMap = new CapacityMap<Component2, LayoutFlags>(LayoutFlags.class);
		}
	}

	public final void setNodeMap(@Nonnull CapacityMap<Component2, LayoutFlags> value) {
		nodeMap = value;
	}

	/**
	 * The unchecked cast narrows the wildcard type so the function fits the map's
	 * Function<Component2, LayoutFlags> slot; the casts in the methods below work the same way.
	 */
	public final void mapNodesWith(@Nullable Function<Component2, ? extends LayoutFlags> items) {
		getNodeMap().setFunction((Function<Component2, LayoutFlags>) items);
	}

	public final void mapNodesBy(@Nonnull KeyValueAccess<Component2, ? extends LayoutFlags> items) {
		getNodeMap().setMapper((KeyValueAccess<Component2, LayoutFlags>) items);
	}

	public final void setDefaultStyle(@Nullable LayoutFlags item) {
		getNodeMap().setValue(item);
	}

	public final void mapNodeStyles(@Nullable Map<Component2, ? extends LayoutFlags> values) {
		getNodeMap().setMap((Map<Component2, LayoutFlags>) values);
	}
	

	/**
	 * Binds the node set and the node mapping to the output.
	 */
	@Override
	@Deprecated
	@Marker
	protected void configure(Output graph, Layouter layouter, NodeCopier nodeCopier) {
  
		// Reads the fields, not the getters, so a set or map never created through a getter or
		// setter is passed here as null.
		bindItems (graph, FilterMode.affectedEdgesKey, nodeSet);
		bindMapping(graph, Keys.EDGE_BUNDLE_DESCRIPTOR_KEY, nodeMap);
	}
}

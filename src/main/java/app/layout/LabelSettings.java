/*
 * Collects the label nodes a layout stage works on, plus two EdgeLabel mappings keyed by
 * Component2, and binds all three in configure. The label set is a lazily created NodeSet of
 * Node2, fed through matcher, predicate, iterable or single-item setters. The node and edge
 * mappings are lazily created CapacityMap holders; each setter replaces any earlier source in its
 * holder. configure binds the set to FilterMode.affectedNodesKey, the node mapping to the source
 * port-constraint key and the edge mapping to the target one.
 */
package app.layout;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LabelSettings extends Bindings {

	private NodeSet<Node2> labelItems;

	@Nonnull
	public final NodeSet<Node2> getLabelItems() {
		// Created on first use, so the filter and add methods below always have a set to write to.
		return labelItems != null ? labelItems : (labelItems = new NodeSet<>());
	}

	public final void setLabelItems(@Nonnull NodeSet<Node2> set) {
		this.labelItems = set;
	}

	public final void filterLabels(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
		getLabelItems().setMatcher(matcher);
	}

	public final void removeLabelsMatching(@Nullable Predicate<Node2> predicate) {
		// Only hands the predicate to the set; what the set does with it is decided by NodeSet,
		// not here.
		getLabelItems().setPredicate(predicate);
	}

	public final void addLabels(@Nullable Iterable<Node2> nodes) {
		getLabelItems().setIterable(nodes);
	}

	public final void addLabel(@Nullable Node2 nodes) {
		getLabelItems().setItem(nodes);
	}

	private CapacityMap<Component2, EdgeLabel> nodeMapping;

	@Nonnull
	public final CapacityMap<Component2, EdgeLabel> getNodeMapping() {
		// Lazy like the label set, with the default value derived from EdgeLabel.class.
		return nodeMapping != null ? nodeMapping : (nodeMapping = new CapacityMap<>(EdgeLabel.class));
	}

	public final void setNodeMapping(@Nonnull CapacityMap<Component2, EdgeLabel> value) {
		this.nodeMapping = value;
	}

	public final void setNodeFunction(@Nullable Function<Component2, ? extends EdgeLabel> func) {
		// The unchecked cast widens the accepted function to EdgeLabel subtypes; values read back
		// are still EdgeLabels.
		getNodeMapping().setFunction((Function<Component2, EdgeLabel>) func);
	}

	public final void setNodeMapper(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> map) {
		getNodeMapping().setMapper((KeyValueAccess<Component2, EdgeLabel>) map);
	}

	public final void setNodeValue(@Nullable EdgeLabel value) {
		getNodeMapping().setValue(value);
	}

	public final void setNodeMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
		getNodeMapping().setMap((Map<Component2, EdgeLabel>) map);
	}

	private CapacityMap<Component2, EdgeLabel> edgeMapping;

	@Nonnull
	public final CapacityMap<Component2, EdgeLabel> getEdgeMapping() {
		return edgeMapping != null ? edgeMapping : (edgeMapping = new CapacityMap<>(EdgeLabel.class));
	}

	public final void setEdgeMapping(@Nonnull CapacityMap<Component2, EdgeLabel> value) {
		// Replacing the holder drops whatever was set through the earlier one.
		this.edgeMapping = value;
	}

	public final void setEdgeFunction(@Nullable Function<Component2, ? extends EdgeLabel> func) {
		getEdgeMapping().setFunction((Function<Component2, EdgeLabel>) func);
	}

	public final void setEdgeMapper(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> map) {
		getEdgeMapping().setMapper((KeyValueAccess<Component2, EdgeLabel>) map);
	}

	public final void setEdgeValue(@Nullable EdgeLabel value) {
		getEdgeMapping().setValue(value);
	}

	public final void setEdgeMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
		getEdgeMapping().setMap((Map<Component2, EdgeLabel>) map);
	}

	@Override
	@Deprecated
	@Marker
	protected void configure(Output context, Layouter layouter, NodeCopier copier) {
		// Uses the fields directly, so any part never touched is passed as null, and no set or
		// holder is created here.
		bindItems(context, FilterMode.affectedNodesKey, labelItems);
		bindMapping(context, Keys.SOURCE_PORT_CONSTRAINT_KEY, nodeMapping);
		bindMapping(context, Keys.TARGET_PORT_CONSTRAINT_KEY, edgeMapping);
	}
}

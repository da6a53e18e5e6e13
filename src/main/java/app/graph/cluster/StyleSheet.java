package app.graph.cluster;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.layout.PathValue;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds data mappings that are bound to the output on configuration.
 */
public class StyleSheet extends Bindings {
	/**
	 * Each mapping stays null until its getter, or a setter that goes through it, runs. configure
	 * reads the fields directly, so an untouched mapping is bound as null.
	 */
	private CapacityMap<Component2 ,LabelStyle>	labels;

	private NodeSet<Component2> nodes;

	private CapacityMap<Component2, Double>	weights;

	private CapacityMap<Component2, Double>	costs;

	private CapacityMap<Component2, Double>	limits;

	private CapacityMap<Component2, Object> tags;

	private CapacityMap<Component2, Object> notes;

	private CapacityMap<Node2, Object> zones;

	private CapacityMap<Node2, EdgeType> links;

	private CachedState theme;

	private CapacityMap<Binding, PathValue> icons;

	/**
	 * Returns the label style mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Component2 ,LabelStyle> getLabels() {
		// Created on first call with LabelStyle as value type. Later calls return the same
		// instance until setLabels replaces it.
		return labels != null ? labels : (labels = new CapacityMap<>( (LabelStyle.class) ));
	}

	/**
	 * Sets a custom label style mapping.
	 * 
	 * @param labels the new value to use
	 */
	public final void setLabels(@Nonnull CapacityMap<Component2, LabelStyle> labels) {
		// Replaces the whole object. A function, mapper, value or map set on the previous mapping
		// is not carried over.
		this.labels = labels;
	}

    /**
	 * Lets the given function provide the label styles.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setLabelFunction(@Nullable Function<Component2 ,? extends LabelStyle> mapping) {
		// The cast only drops the wildcard. A function returning a subtype still yields LabelStyle
		// values.
		getLabels().setFunction((Function<Component2, LabelStyle>) mapping);
	}

	/**
	 * Lets the given mapper provide the label styles.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setLabelMapper(@Nonnull KeyValueAccess<Component2, ? extends LabelStyle> mapping) {
		getLabels().setMapper((KeyValueAccess<Component2, LabelStyle>) mapping);
	}

	/**
	 * Sets a single label style.
	 * 
	 * @param value the new value to use
	 */
	public final void addLabel(@Nullable LabelStyle value) {
		// Despite the name, this calls setValue, the same as setWeight and setCost.
		getLabels().setValue(value);
	}

	/**
	 * Takes the label styles from the given map.
	 * 
	 * @param labels the new value to use
	 */
	public final void setLabelMap(@Nullable Map<Component2 ,? extends LabelStyle> labels) {
		getLabels().setMap((Map<Component2, LabelStyle>) labels);
	}

	/**
	 * Returns the node set, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final NodeSet<Component2> getNodes() {
		// Created on first call and then kept until setNodes replaces it.
		return nodes != null ? nodes : (nodes = new NodeSet<Component2>()	);
	}

	/**
	 * Sets a custom node set.
	 * 
	 * @param nodes the new value to use
	 */
	public final void setNodes(@Nonnull NodeSet<Component2>  nodes) {
		// Matcher, predicate or items set on the previous node set are not carried over.
		this.nodes	= nodes;
	}

	/**
	 * Lets the given matcher select the nodes.
	 * 
	 * @param matcher the matcher to use
	 */
	public final void setNodeMatcher(@Nullable KeyValueAccess<Component2 ,Boolean> matcher) {
		getNodes().setMatcher(matcher);
	}

	/**
	 * Lets the given predicate select the nodes.
	 * 
	 * @param filter the filter to use
	 */
	public final void setNodePredicate(@Nullable Predicate<Component2> filter) {
		getNodes().setPredicate(filter);
	}

	/**
	 * Selects the given nodes.
	 * 
	 * @param nodes the new value to use
	 */
	public final void setNodeItems(@Nullable Iterable<Component2 > nodes) {
		getNodes().setIterable(nodes);
	}

	/**
	 * Selects the given node.
	 * 
	 * @param node the new value to use
	 */
	public final void setNodeItem(@Nullable Component2 node) {
		getNodes().setItem(node);
	}

	/**
	 * Returns the weight mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Component2 ,Double> getWeights() {
		// Unlike costs and limits, weights get no default value.
		return weights != null ? weights : (weights = new CapacityMap<>( (Double.class) ));
	}

	/**
	 * Sets a custom weight mapping.
	 * 
	 * @param weights the new value to use
	 */
	public final void setWeights(@Nonnull CapacityMap<Component2, Double>  weights) {
		this.weights	= weights;
	}

    /**
	 * Lets the given function provide the weights.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setWeightFunction(@Nullable Function<Component2 ,Double> mapping) {
		getWeights().setFunction(mapping);
	}

	/**
	 * Lets the given mapper provide the weights.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setWeightMapper(@Nonnull KeyValueAccess<Component2, Double> mapping) {
		getWeights().setMapper(mapping);
	}

	/**
	 * Sets a single weight.
	 * 
	 * @param value the new value to use
	 */
	public final void setWeight(double value) {
		// The primitive is boxed, so NaN and infinities reach the mapping unchanged.
		getWeights().setValue(Double.valueOf(value));
	}

	/**
	 * Takes the weights from the given map.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setWeightMap(@Nullable Map<Component2, Double> mapping) {
		getWeights().setMap(mapping);
	}

	/**
	 * Sets 1.0 as the default value of the given map.
	 * 
	 * @param result the map to configure
	 * @return the given map
	 */
	private static CapacityMap<Component2 ,Double> withCostDefault(CapacityMap<Component2 ,Double> result) {
		// Applied only when getCosts creates the mapping. A mapping passed to setCosts keeps its
		// own default.
		result.setDefaultValue(Double.valueOf(1.0 ));
		return result;
	}

	/**
	 * Returns the cost mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Component2 ,Double> getCosts() {
		// The 1.0 default is set once, here, at creation.
		return costs != null ? costs : (costs = withCostDefault(new CapacityMap<>( (Double.class) )));
	}

	/**
	 * Sets a custom cost mapping.
	 * 
	 * @param costs the new value to use
	 */
	public final void setCosts(@Nonnull CapacityMap<Component2, Double>  costs) {
		// withCostDefault is not applied to the given mapping.
		this.costs	= costs;
	}

    /**
	 * Lets the given function provide the costs.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setCostFunction(@Nullable Function<Component2 ,Double> mapping) {
		getCosts().setFunction(mapping);
	}

	/**
	 * Lets the given mapper provide the costs.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setCostMapper(@Nonnull KeyValueAccess<Component2, Double> mapping) {
		getCosts().setMapper(mapping);
	}

	/**
	 * Sets a single cost.
	 * 
	 * @param value the new value to use
	 */
	public final void setCost(double value) {
		getCosts().setValue(Double.valueOf(value));
	}

	/**
	 * Takes the costs from the given map.
	 * 
	 * @param costs the new value to use
	 */
	public final void setCostMap(@Nullable Map<Component2 ,Double> costs) {
		getCosts().setMap(costs);
	}

	/**
	 * Sets 1.0 as the default value of the given map.
	 * 
	 * @param result the map to configure
	 * @return the given map
	 */
	private static CapacityMap<Component2 ,Double> withLimitDefault(CapacityMap<Component2 ,Double> result) {
		// Applied only when getLimits creates the mapping. A mapping passed to setLimits keeps its
		// own default.
		result.setDefaultValue(Double.valueOf(1.0 ));
		return result;
	}

	/**
	 * Returns the limit mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Component2 ,Double> getLimits() {
		// The 1.0 default is set once, here, at creation.
		return limits != null ? limits : (limits = withLimitDefault(new CapacityMap<>( (Double.class) )));
	}

	/**
	 * Sets a custom limit mapping.
	 * 
	 * @param limits the new value to use
	 */
	public final void setLimits(@Nonnull CapacityMap<Component2, Double>  limits) {
		// withLimitDefault is not applied to the given mapping.
		this.limits	= limits;
	}

    /**
	 * Lets the given function provide the limits.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setLimitFunction(@Nullable Function<Component2 ,Double> mapping) {
		getLimits().setFunction(mapping);
	}

	/**
	 * Lets the given mapper provide the limits.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setLimitMapper(@Nonnull KeyValueAccess<Component2, Double> mapping) {
		getLimits().setMapper(mapping);
	}

	/**
	 * Sets a single limit.
	 * 
	 * @param value the new value to use
	 */
	public final void setLimit(double value) {
		getLimits().setValue(Double.valueOf(value));
	}

	/**
	 * Takes the limits from the given map.
	 * 
	 * @param limits the new value to use
	 */
	public final void setLimitMap(@Nullable Map<Component2 ,Double> limits) {
		getLimits().setMap(limits);
	}

	/**
	 * Returns the tag mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Component2 ,Object> getTags() {
		// Object values with no default. notes is created the same way.
		return tags != null ? tags : (tags = new CapacityMap<>( (Object.class) ));
	}

	/**
	 * Sets a custom tag mapping.
	 * 
	 * @param tags the new value to use
	 */
	public final void setTags(@Nonnull CapacityMap<Component2, Object>  tags) {
		this.tags	= tags;
	}

    /**
	 * Lets the given function provide the tags.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setTagFunction(@Nullable Function<Component2 ,? extends Object> mapping) {
		getTags().setFunction((Function<Component2, Object>) mapping);
	}

	/**
	 * Lets the given mapper provide the tags.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setTagMapper(@Nonnull KeyValueAccess<Component2,? extends Object > mapping) {
		getTags().setMapper((KeyValueAccess<Component2, Object>) mapping);
	}

	/**
	 * Sets a single tag.
	 * 
	 * @param value the new value to use
	 */
	public final void setTag(@Nullable Object value) {
		getTags().setValue(value);
	}

	/**
	 * Takes the tags from the given map.
	 * 
	 * @param tags the new value to use
	 */
	public final void setTagMap(@Nullable Map<Component2 ,? extends Object> tags) {
		getTags().setMap((Map<Component2, Object>) tags);
	}

	/**
	 * Returns the note mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Component2 ,Object> getNotes() {
		return notes != null ? notes : (notes = new CapacityMap<>( (Object.class) ));
	}

	/**
	 * Sets a custom note mapping.
	 * 
	 * @param notes the new value to use
	 */
	public final void setNotes(@Nonnull CapacityMap<Component2, Object>  notes) {
		this.notes	= notes;
	}

    /**
	 * Lets the given function provide the notes.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setNoteFunction(@Nullable Function<Component2 ,? extends Object> mapping) {
		getNotes().setFunction((Function<Component2, Object>) mapping);
	}

	/**
	 * Lets the given mapper provide the notes.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setNoteMapper(@Nonnull KeyValueAccess<Component2,? extends Object > mapping) {
		getNotes().setMapper((KeyValueAccess<Component2, Object>) mapping);
	}

	/**
	 * Sets a single note.
	 * 
	 * @param value the new value to use
	 */
	public final void setNote(@Nullable Object value) {
		getNotes().setValue(value);
	}

	/**
	 * Takes the notes from the given map.
	 * 
	 * @param notes the new value to use
	 */
	public final void setNoteMap(@Nullable Map<Component2 ,? extends Object> notes) {
		getNotes().setMap((Map<Component2, Object>) notes);
	}

	/**
	 * Returns the zone mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Node2 ,Object> getZones() {
		// Keyed by Node2 rather than Component2, as are the link types.
		return zones != null ? zones : (zones = new CapacityMap<>( (Object.class) ));
	}

	/**
	 * Sets a custom zone mapping.
	 * 
	 * @param zones the new value to use
	 */
	public final void setZones(@Nonnull CapacityMap<Node2, Object>  zones) {
		this.zones	= zones;
	}

    /**
	 * Lets the given function provide the zones.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setZoneFunction(@Nullable Function<Node2 ,? extends Object> mapping) {
		getZones().setFunction((Function<Node2, Object>) mapping);
	}

	/**
	 * Lets the given mapper provide the zones.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setZoneMapper(@Nonnull KeyValueAccess<Node2,? extends Object > mapping) {
		getZones().setMapper((KeyValueAccess<Node2, Object>) mapping);
	}

	/**
	 * Sets a single zone.
	 * 
	 * @param value the new value to use
	 */
	public final void setZone(@Nullable Object value) {
		getZones().setValue(value);
	}

	/**
	 * Takes the zones from the given map.
	 * 
	 * @param zones the new value to use
	 */
	public final void setZoneMap(@Nullable Map<Node2 ,? extends Object> zones) {
		getZones().setMap((Map<Node2, Object>) zones);
	}

	/**
	 * Returns the link type mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Node2 ,EdgeType> getLinks() {
		return links != null ? links : (links = new CapacityMap<>( (EdgeType.class) ));
	}

	/**
	 * Sets a custom link type mapping.
	 * 
	 * @param links the new value to use
	 */
	public final void setLinks(@Nonnull CapacityMap<Node2, EdgeType>  links) {
		this.links	= links;
	}

    /**
	 * Lets the given function provide the link types.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setLinkFunction(@Nullable Function<Node2 ,? extends EdgeType> mapping) {
		getLinks().setFunction((Function<Node2, EdgeType>) mapping);
	}

	/**
	 * Lets the given mapper provide the link types.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setLinkMapper(@Nonnull KeyValueAccess<Node2,? extends EdgeType > mapping) {
		getLinks().setMapper((KeyValueAccess<Node2, EdgeType>) mapping);
	}

	/**
	 * Sets a single link type.
	 * 
	 * @param value the new value to use
	 */
	public final void setLink(@Nullable EdgeType value) {
		getLinks().setValue(value);
	}

	/**
	 * Takes the link types from the given map.
	 * 
	 * @param links the new value to use
	 */
	public final void setLinkMap(@Nullable Map<Node2 ,? extends EdgeType> links) {
		getLinks().setMap((Map<Node2, EdgeType>) links);
	}

	/**
	 * Returns the theme, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nullable
	public final CachedState getTheme() {
		// Always creates an instance when none is held, so after setTheme(null) the next call
		// returns a new CachedState.
		return theme != null ? theme : (theme = new CachedState());
	}

	/**
	 * Sets the theme.
	 * 
	 * @param theme the new value to use
	 */
	public final void setTheme(@Nullable CachedState theme) {
		// null is accepted. configure then binds null unless getTheme runs again first.
		this.theme	= theme;
	}

	/**
	 * Returns the icon mapping, creating it on first use.
	 * 
	 * @return as specified
	 */
	@Nonnull
	public final CapacityMap<Binding ,PathValue> getIcons() {
		return icons != null ? icons : (icons = new CapacityMap<>( (PathValue.class) ));
	}

	/**
	 * Sets a custom icon mapping.
	 * 
	 * @param icons the new value to use
	 */
	public final void setIcons(@Nonnull CapacityMap<Binding, PathValue>  icons) {
		this.icons	= icons;
	}

    /**
	 * Lets the given function provide the icons.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setIconFunction(@Nullable Function<Binding ,? extends PathValue> mapping) {
		getIcons().setFunction((Function<Binding, PathValue>) mapping);
	}

	/**
	 * Lets the given mapper provide the icons.
	 * 
	 * @param mapping the mapping to use
	 */
	public final void setIconMapper(@Nonnull KeyValueAccess<Binding,? extends PathValue > mapping) {
		getIcons().setMapper((KeyValueAccess<Binding, PathValue>) mapping);
	}

	/**
	 * Sets a single icon.
	 * 
	 * @param value the new value to use
	 */
	public final void setIcon(@Nullable PathValue value) {
		getIcons().setValue(value);
	}

	/**
	 * Takes the icons from the given map.
	 * 
	 * @param icons the new value to use
	 */
	public final void setIconMap(@Nullable Map<Binding ,? extends PathValue> icons) {
		getIcons().setMap((Map<Binding, PathValue>) icons);
	}

	/**
	 * Binds all mappings of this object to the output.
	 */
	@Override
	@Deprecated
	@Marker
	protected void configure(Output output, Layouter layout, NodeCopier copier) {
		// Binds the fields, not the getters, so lazy creation and the 1.0 defaults apply only to
		// mappings accessed before this call.
		bindMapping(output, OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY, this.labels);
		bindMapping(output, EdgeType.KEY, this.links);
		bindMapping(output, FilterMode.nodeTypeKey, this.zones);
		bindValue(output, CachedState.KEY, this.theme);
		// The node set is bound as items rather than as a mapping.
		bindItems(output, OrthogonalLayout.DIRECTED_EDGE_DP_KEY, this.nodes);
		bindMapping(output, OrthogonalLayout.EDGE_DIRECTEDNESS_DP_KEY, this.weights);
		bindMapping(output, OrthogonalLayout.EDGE_CROSSING_COST_DP_KEY, this.costs);
		bindMapping(output, OrthogonalLayout.EDGE_BEND_COST_DP_KEY, this.limits);
		bindMapping(output, Keys.SOURCE_GROUP_KEY, this.tags);
		bindMapping(output, Keys.TARGET_GROUP_KEY, this.notes);
		bindMapping(output, Output.LABELS_KEY, this.icons);
	}
}

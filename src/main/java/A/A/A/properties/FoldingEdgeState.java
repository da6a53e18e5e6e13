/*
 * Holds the parts of a folded edge, namely its label list, bend list, style, source and target
 * ports and a tag, as a bindable value for serialization. The two lists are created once and
 * handed out live by their getters, so callers fill them in place, while the other parts go
 * through setters. convert reads the SerializationContext from the given lookup. When the
 * context's writer properties disable edge styles, edge labels, edge or bend geometry, or edge
 * user tags, convert returns a reduced copy; otherwise it returns this same instance.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.binding.Binding;
import app.binding.Endpoint2;
import app.binding.GraphElementType;
import app.binding.GraphNode;
import app.binding.Lookup;
import app.graph.style.node.FillStyle;
import app.util.CollectionUtils;
import app.util.Attributes;
import app.util.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the labels, bends, style, ports and tag of a folded edge.
 */
@Deprecated
@app.properties.Binding(name = "FoldingEdgeState")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class FoldingEdgeState extends ValueConverter
{
	/**
	 * Final and never replaced; getLabels returns this list itself, so labels added by a reader
	 * land here directly.
	 */
	private final ArrayList<Binding> labels;
	private final ArrayList<GraphNode> bends;
	private FillStyle style;
	private Endpoint2 sourcePort;
	private Endpoint2 targetPort;
	private Object tag;

	/**
	 * Creates an instance of this class.
	 */
	public FoldingEdgeState()
	{
		labels = new ArrayList<>();
		bends = new ArrayList<>();
		// The tag starts as FilterResult.NOT_SET rather than null, matching the NotSet default
		// declared on getTag.
		tag = FilterResult.NOT_SET;
	}

	@app.properties.Binding(name = "Labels", access = AccessMode.CONTENT)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final List<Binding> getLabels()
	{
		return this.labels;
	}

	@app.properties.Binding(name = "Style")
	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final FillStyle getStyle()
	{
		return style;
	}

	@app.properties.Binding(name = "Style")
	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setStyle(FillStyle style)
	{
		this.style = style;
	}

	@app.properties.Binding(name = "Bends", access = AccessMode.CONTENT)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final List<GraphNode> getBends()
	{
		return this.bends;
	}

	@app.properties.Binding(name = "SourcePort")
	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Endpoint2 getSourcePort()
	{
		return this.sourcePort;
	}

	@app.properties.Binding(name = "SourcePort")
	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setSourcePort(Endpoint2 sourcePort)
	{
		this.sourcePort = sourcePort;
	}

	@app.properties.Binding(name = "TargetPort")
	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Endpoint2 getTargetPort()
	{
		return this.targetPort;
	}

	@app.properties.Binding(name = "TargetPort")
	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setTargetPort(Endpoint2 targetPort)
	{
		this.targetPort = targetPort;
	}

	@DefaultValue(classValue = FilterResult.class, stringValue = "NotSet")
	@app.properties.Binding(name = "Tag")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Object getTag()
	{
		return this.tag;
	}

	@DefaultValue(classValue = FilterResult.class, stringValue = "NotSet")
	@app.properties.Binding(name = "Tag")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setTag(Object tag)
	{
		this.tag = tag;
	}

	/**
	 * Returns this instance, or a copy without the parts that the context's writer properties disable.
	 */
	@Override
	public Object convert(Lookup type)
	{
		// context stays null when the lookup holds no SerializationContext; then every flag stays
		// false and this instance is returned unchanged.
		SerializationContext context = null;
		Object s;
		if ((s = type.lookup(SerializationContext.class)) instanceof SerializationContext)
			context = (SerializationContext)s;

		boolean disableEdgeStyle = false;
		boolean disableLabel = false;
		boolean disableGeometry = false;
		boolean disableUserData = false;
		if (context != null)
		{
			// Each flag is true when the writer property, narrowed with and() to one element type,
			// equals that type.
			disableEdgeStyle = GraphElementType.EDGE.equals(context.getProperty(WriterProperties.disableStyles).and(GraphElementType.EDGE));
			disableLabel = GraphElementType.EDGE_LABEL.equals(context.getProperty(WriterProperties.disableItems).and(GraphElementType.EDGE_LABEL));
			// Geometry is dropped when edge geometry or bend geometry is disabled, or when bends
			// are disabled as items; any of the three empties the copy's bend list.
			disableGeometry = GraphElementType.EDGE.equals(context.getProperty(WriterProperties.disableGeometry).and(GraphElementType.EDGE)) ||
				GraphElementType.BEND.equals(context.getProperty(WriterProperties.disableGeometry).and(GraphElementType.BEND)) ||
				GraphElementType.BEND.equals(context.getProperty(WriterProperties.disableItems).and(GraphElementType.BEND));
			disableUserData = GraphElementType.EDGE.equals(context.getProperty(WriterProperties.disableUserTags).and(GraphElementType.EDGE));
		}

		// A copy is built only when at least one part is dropped, so the stored instance itself is
		// never modified.
		if ((disableLabel || disableEdgeStyle || disableGeometry || disableUserData))
		{
			FoldingEdgeState b = new FoldingEdgeState();
			// Ports are always carried over; none of the flags checked here removes them.
			b.setSourcePort(getSourcePort());
			b.setTargetPort(getTargetPort());
			// The copy gets its own list holding the same bend objects, so later changes to either
			// list do not affect the other.
			if (!disableGeometry)
				CollectionUtils.addAll(b.bends, getBends());

			if (!disableEdgeStyle)
				b.setStyle(getStyle());

			if (!disableLabel)
				CollectionUtils.addAll(b.labels, getLabels());

			// When skipped, the copy's tag stays at FilterResult.NOT_SET from its constructor.
			if (!disableUserData)
				b.setTag(getTag());

			return b;
		}

		return this;
	}
}

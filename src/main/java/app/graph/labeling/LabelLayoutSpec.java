/*
 * Describes one row of a table-like layout (its size, insets, style, tag, labels and nested rows)
 * and builds a group node from it in convert. The labels and rows lists are filled in place
 * through their getters. Convert copies the sizes, insets and tag onto a new node, picks a style
 * it can use, creates each label through the node's label binder and adds the rows as children. A
 * serialization context found through the lookup can switch off styles, tags or labels for rows,
 * and the shared initialized flag of LabelLocation changes how many labels and rows are taken.
 */
package app.graph.labeling;

import app.util.Marker;
import app.binding.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.AccessMode;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;
import app.binding.GroupNode;
import app.binding.Lookup;
import app.binding.Lookups;
import app.binding.LabelBinder;
import app.binding.Container2;
import app.binding.SelectionMode;
import app.geometry.Insets;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeStyleWrapper;
import app.graph.style.node.TableOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

@Deprecated
@app.properties.Binding(name = "Row", contentProperty = "Rows")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class LabelLayoutSpec extends ValueConverter
{
	/**
	 * Final and returned as-is by getLabels, so entries are added to this list directly; convert
	 * creates labels in the list's order.
	 */
	private final List<Binding> labels = new ArrayList<Binding>();
	/**
	 * Filled through getRows, the content property named in the class binding. Each entry must be
	 * a Container2, since convert casts it when adding children.
	 */
	private final Collection<Container2> rows = new ArrayList<Container2>();
	private double minimumSize;
	private double size;
	private Insets insets = new Insets();
	private Object style;
	private Object tag;

	@app.properties.Binding(name = "Rows")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Collection<Container2> getRows()
	{
		return rows;
	}

	@ConverterMarker
	public LabelLayoutSpec()
	{
		// Both sizes start at -1, the declared default, and are copied to the node's height and
		// width unchanged, so -1 reaches the node when no size is set.
		setMinimumSize(-1);
		setSize(-1);
	}

	@DefaultValue(doubleValue = -1, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@app.properties.Binding(name = "MinimumSize")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final double getMinimumSize()
	{
		return minimumSize;
	}

	@DefaultValue(doubleValue = -1, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@app.properties.Binding(name = "MinimumSize")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setMinimumSize(double value)
	{
		minimumSize = value;
	}

	@DefaultValue(doubleValue = -1, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@app.properties.Binding(name = "Size")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final double getSize()
	{
		return size;
	}

	@DefaultValue(doubleValue = -1, type = DefaultValue.AttributeType.DOUBLE_TYPE)
	@app.properties.Binding(name = "Size")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setSize(double value)
	{
		size = value;
	}

	@DefaultValue(stringValue = "0", classValue = Insets.class)
	@app.properties.Binding(name = "Insets")
	@Nonnull
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Insets getInsets()
	{
		return insets;
	}

	@DefaultValue(stringValue = "0", classValue = Insets.class)
	@app.properties.Binding(name = "Insets")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setInsets(@Nonnull Insets insets)
	{
		this.insets = insets;
	}

	@app.properties.Binding(name = "Labels")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Collection<Binding> getLabels()
	{
		return labels;
	}

	@app.properties.Binding(name = "Style")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Object getStyle()
	{
		return style;
	}

	@app.properties.Binding(name = "Style")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setStyle(Object style)
	{
		this.style = style;
	}

	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@app.properties.Binding(name = "Tag")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final Object getTag()
	{
		return tag;
	}

	@DefaultValue(type = DefaultValue.AttributeType.NULL)
	@app.properties.Binding(name = "Tag")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setTag(Object tag)
	{
		this.tag = tag;
	}

	/**
	 * Creates the row described by this instance, with its labels and child rows.
	 */
	@Override
	@ConverterMarker
	public Object convert(Lookup context)
	{
		boolean disableStyles = false;
		boolean initialized = LabelLocation.isInitialized();
		boolean disableTags = false;
		boolean disableLabels = false;
		// With no SerializationContext in the lookup, nothing is disabled, and styles, tags and
		// labels are all carried over.
		Object lookupResult = context.lookup(SerializationContext.class);
		SerializationContext ctx = lookupResult instanceof SerializationContext ? (SerializationContext) lookupResult : null;
		if (ctx != null) {
			// Each writer property is masked with ROW, and only a result equal to ROW disables
			// that part; a property that does not include ROW leaves it enabled.
			disableStyles = SelectionMode.ROW.equals(ctx.getProperty(WriterProperties.disableStripeStyles).and(SelectionMode.ROW));
			disableTags = SelectionMode.ROW.equals(ctx.getProperty(WriterProperties.disableStripeUserTags).and(SelectionMode.ROW));
			disableLabels = SelectionMode.ROW.equals(ctx.getProperty(WriterProperties.disableStripeLabels).and(SelectionMode.ROW));
		}
		GroupNode groupNode = new GroupNode();
		// Minimum size goes to the node's height and size to its width.
		groupNode.setHeight(getMinimumSize());
		groupNode.setLayout(getInsets());
		groupNode.setWidth(getSize());
		// When tags are disabled, the node's value is set to null instead of the tag.
		groupNode.setValue(disableTags ? null : getTag());
		if (!disableStyles) {
			TableOptions stripeStyle = null;
			Object styleValue = getStyle();
			// A TableOptions style is used as it is and a NodeStyle is wrapped. Any other style
			// object, or null, leaves the node's style untouched.
			TableOptions tableOptions = styleValue instanceof TableOptions ? (TableOptions) styleValue : null;
			if (tableOptions != null) {
				stripeStyle = tableOptions;
			} else {
				Object nodeStyleValue = getStyle();
				NodeStyle nodeStyle = nodeStyleValue instanceof NodeStyle ? (NodeStyle) nodeStyleValue : null;
				if (nodeStyle != null) {
					stripeStyle = new NodeStyleWrapper(nodeStyle);
				}
			}
			if (stripeStyle != null) {
				groupNode.setStyle(stripeStyle);
			}
		}
		Iterator<?> iterator;
		// With the initialized flag clear, every label is created in list order and the rows
		// iterator then replaces the labels iterator. With the flag set, at most the first label
		// is created and the iterator stays on the labels.
		addLabels: {
			if (!disableLabels) {
				iterator = getLabels().iterator();
				while (iterator.hasNext()) {
					Binding label = (Binding) iterator.next();
					// The label binder is looked up from the group node for every label. Labels are
					// added in collection order.
					LabelBinder binder = Lookups.lookup(LabelBinder.class, groupNode);
					binder.createLabel(label.getLayoutParameter(), label.getStyle(), label.getName(), label.getPreferredSize(), label.getValue());
					// with the initialized flag set, the label iterator is kept for the row loop below
					if (initialized) {
						break addLabels;
					}
				}
			}
			iterator = getRows().iterator();
		}
		// With the flag clear, rows are added as children in collection order. With the flag set,
		// the first remaining element makes the method return at once, so no row is added.
		while (iterator.hasNext()) {
			Object row = iterator.next();
			if (initialized) {
				return groupNode;
			}
			groupNode.addChild((Container2) row);
			if (initialized) {
				break;
			}
		}
		return groupNode;
	}
}

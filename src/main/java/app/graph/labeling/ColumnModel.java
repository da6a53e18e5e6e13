/*
 * Holds the settings of one table column (child columns, labels, style, sizes, insets and tag) as
 * bound properties, and in convert() builds a CompositeElement from them. A SerializationContext
 * found through the Lookup may turn off writing of styles, user tags or labels for columns, each
 * tested by a WriterProperties flag combined with SelectionMode.COLUMN. The element gets minimum
 * size, insets, size and tag first, then an optional style, then labels created through its
 * LabelBinder, and last the child columns added with addChild.
 */
package app.graph.labeling;

import app.util.Marker;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.AccessMode;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;
import app.binding.Binding;
import app.binding.CompositeElement;
import app.binding.LabelBinder;
import app.binding.LabelBuilder;
import app.binding.Lookup;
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

/**
 * Defines a Column.
 *
 */
@Deprecated
@app.properties.Binding( name = "Column", contentProperty = "Columns" )
@Marker
@Attributes( nullable = false, required = true, deprecated = false)
@ConverterMarker
public class ColumnModel extends ValueConverter
{

	/**
	 * Child column builders, exposed live by getColumns, so content binding adds entries to this
	 * list rather than replacing it.
	 */
	private final Collection<LabelBuilder> columns = new ArrayList<LabelBuilder>();

	/**
	 * Label bindings, exposed live by getLabels; each becomes a label on the element before any
	 * column is added.
	 */
	private final List<Binding> labels = new ArrayList<Binding>();

	/**
	 * Only a TableOptions or a NodeStyle value has an effect in convert(); other types are
	 * ignored.
	 */
	private Object style;

	/**
	 * Starts at -1 from the constructor and is passed unchanged to setHeight.
	 */
	private double minimumSize;

	/**
	 * Starts at -1 from the constructor and is passed unchanged to setWidth.
	 */
	private double size;

	/**
	 * Starts as a new Insets and is handed to setLayout in convert().
	 */
	private Insets insets = new Insets();

	/**
	 * Written as the element value unless user tags are disabled for columns.
	 */
	private Object tag;

	//=== CONSTRUCTION =======================================

	/**
	 * Constructs a new ColumnModel.
	 */
	@ConverterMarker
	public ColumnModel()
	{
		// Both sizes start at -1, matching their declared DefaultValue of -1.0.
		setMinimumSize( -1 );
		setSize( -1 );
	}

	//=== PROPERTIES =========================================

	/**
	 * Value for Columns
	 */
	@app.properties.Binding( name = "Columns", access = AccessMode.CONTENT )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Collection<LabelBuilder> getColumns()
	{
		return columns;
	}

	/**
	 * Value for Style
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@app.properties.Binding( name = "Style" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Object getStyle()
	{
		return style;
	}

	/**
	 * Value for Style
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@app.properties.Binding( name = "Style" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setStyle( Object value )
	{
		this.style = value;
	}

	/**
	 * Value for MinimumSize
	 */
	@DefaultValue( doubleValue = -1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@app.properties.Binding( name = "MinimumSize" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final double getMinimumSize()
	{
		return minimumSize;
	}

	/**
	 * Value for MinimumSize
	 */
	@DefaultValue( doubleValue = -1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@app.properties.Binding( name = "MinimumSize" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setMinimumSize( double value )
	{
		this.minimumSize = value;
	}

	/**
	 * Value for Size
	 */
	@DefaultValue( doubleValue = -1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@app.properties.Binding( name = "Size" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final double getSize()
	{
		return size;
	}

	/**
	 * Value for Size
	 */
	@DefaultValue( doubleValue = -1.0, type = DefaultValue.AttributeType.DOUBLE_TYPE )
	@app.properties.Binding( name = "Size" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setSize( double value )
	{
		this.size = value;
	}

	/**
	 * Value for Insets
	 */
	@DefaultValue( stringValue = "0", classValue = Insets.class )
	@app.properties.Binding( name = "Insets" )
	@Nonnull
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Insets getInsets()
	{
		return insets;
	}

	/**
	 * Value for Insets
	 */
	@DefaultValue( stringValue = "0", classValue = Insets.class )
	@app.properties.Binding( name = "Insets" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setInsets( @Nonnull Insets value )
	{
		this.insets = value;
	}

	/**
	 * Value for Labels
	 */
	@app.properties.Binding( name = "Labels", access = AccessMode.CONTENT )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Collection<Binding> getLabels()
	{
		return labels;
	}

	/**
	 * Value for Tag
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@app.properties.Binding( name = "Tag" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Object getTag()
	{
		return tag;
	}

	/**
	 * Value for Tag
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@app.properties.Binding( name = "Tag" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setTag( Object value )
	{
		this.tag = value;
	}

	//=== TYPE METHODS =======================================

	@Override
	@ConverterMarker
	public Object convert( Lookup _define )
	{
		boolean b = false;
		// h and g both hold LabelLocation.isNotInitialized(); g steers the early exits in both
		// loops below, while h is not read again.
		boolean h = LabelLocation.isNotInitialized(), g = h;
		Object context = _define
				.lookup( SerializationContext.class );
		// A lookup result that is not a SerializationContext, including null, leaves c null, so
		// none of the three skip flags is set and everything is written.
		SerializationContext c = context instanceof SerializationContext ? (SerializationContext) context
				: null;
		boolean skipTag = false;
		boolean skipLabels = false;
		if( c != null )
		{
			// Each flag is set only when the property value combined through and() with COLUMN
			// equals COLUMN; here that flag disables styles.
			b = SelectionMode.COLUMN
					.equals( c
							.getProperty( WriterProperties.disableStripeStyles )
							.and( SelectionMode.COLUMN ) );
			// Same test for user tags; when it holds, the element value is set to null below.
			skipTag = SelectionMode.COLUMN
					.equals( c
							.getProperty(
									WriterProperties.disableStripeUserTags )
							.and( SelectionMode.COLUMN ) );
			// Same test for labels; when it holds, the label loop below is skipped entirely.
			skipLabels = SelectionMode.COLUMN
					.equals( c
							.getProperty(
									WriterProperties.disableStripeLabels )
							.and( SelectionMode.COLUMN ) );
		}
		CompositeElement builder = new CompositeElement();
		// Minimum size goes to setHeight and size to setWidth.
		builder.setHeight( getMinimumSize() );
		builder.setLayout( getInsets() );
		builder.setWidth( getSize() );
		builder.setValue( skipTag ? null : getTag() );
		// With styles disabled, no setStyle call is made at all.
		if( !b )
		{
			TableOptions options = null;
			// A TableOptions style is used directly, a NodeStyle is wrapped in NodeStyleWrapper,
			// and any other value, or null, sets no style.
			TableOptions style = getStyle() instanceof TableOptions ? (TableOptions) getStyle()
					: null;
			if( style != null )
			{
				options = style;
			} else
			{
				NodeStyle style2 = getStyle() instanceof NodeStyle ? (NodeStyle) getStyle() : null;
				if( style2 != null )
				{
					options = new NodeStyleWrapper( style2 );
				}
			}
			if( options != null )
			{
				builder.setStyle( options );
			}
		}
		// Labels are placed first, then the columns are added.
		Iterator iterator;
		// Leaving this block early skips the assignment of the column iterator, so the later loop
		// resumes on the label iterator, whose labels are ItemSpec objects, not LabelBuilder; the
		// loop is only reached that way when g is false, and that path returns before the cast.
		labelsBlock:
		{
			if( !skipLabels )
			{
				iterator = getLabels().iterator();
				while( iterator.hasNext() )
				{
					// Each entry is cast to Binding, and its layout parameter, style, name,
					// preferred size and value become one label.
					Binding l = (Binding) iterator.next();
					// The binder is fetched from the element itself for every label.
					LabelBinder binder = builder.lookup( LabelBinder.class );
					binder.createLabel( l.getLayoutParameter(), l.getStyle(), l.getName(), l.getPreferredSize(), l.getValue() );
					if( !g )
					{
						break labelsBlock;
					}
				}
			}
			// Reached when labels are skipped or all processed; the iterator then switches to the
			// child columns.
			iterator = getColumns().iterator();
		}
		while( iterator.hasNext() )
		{
			Object spec = iterator.next();
			// When g is false the element is returned with its labels but without any child
			// column.
			if( !g )
			{
				return builder;
			}
			// Each column entry is cast to LabelBuilder and appended in collection order.
			builder.addChild( (LabelBuilder) spec );
			if( !g )
			{
				break;
			}
		}
		// Reached after every column is added, or at once when there are no columns.
		return builder;
	}
}

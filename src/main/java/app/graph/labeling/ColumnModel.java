package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.AccessMode;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;
import app.binding.ColumnBuilder;
import app.binding.ColumnSpec;
import app.binding.LabelFactory;
import app.binding.LabelPlacement;
import app.binding.LabelSpec;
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
@Binding( name = "Column", contentProperty = "Columns" )
@Marker
@Attributes( nullable = false, required = true, deprecated = false)
@ConverterMarker
public class ColumnModel extends ValueConverter
{

	/**
	 * Both collections are final and exposed directly as content properties, so readers fill them
	 * through the getters instead of through setters.
	 */
	private final Collection<ColumnSpec> columns = new ArrayList<ColumnSpec>();

	private final List<LabelSpec> labels = new ArrayList<LabelSpec>();

	private Object style;

	private double minimumSize;

	private double size;

	private Insets insets = new Insets();

	private Object tag;

	//=== CONSTRUCTION =======================================

	/**
	 * Constructs a new ColumnModel.
	 */
	@ConverterMarker
	public ColumnModel()
	{
		// Minus one matches the declared default for both sizes and is passed unchanged to the
		// builder, which interprets it.
		setMinimumSize( -1 );
		setSize( -1 );
	}

	//=== PROPERTIES =========================================

	/**
	 * Value for Columns
	 */
	@Binding( name = "Columns", access = AccessMode.CONTENT )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Collection<ColumnSpec> getColumns()
	{
		return columns;
	}

	/**
	 * Value for Style
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@Binding( name = "Style" )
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
	@Binding( name = "Style" )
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
	@Binding( name = "MinimumSize" )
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
	@Binding( name = "MinimumSize" )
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
	@Binding( name = "Size" )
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
	@Binding( name = "Size" )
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
	@Binding( name = "Insets" )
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
	@Binding( name = "Insets" )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final void setInsets( @Nonnull Insets value )
	{
		this.insets = value;
	}

	/**
	 * Value for Labels
	 */
	@Binding( name = "Labels", access = AccessMode.CONTENT )
	@Attributes( nullable = false, required = true)
	@ConverterMarker
	public final Collection<LabelSpec> getLabels()
	{
		return labels;
	}

	/**
	 * Value for Tag
	 */
	@DefaultValue( type = DefaultValue.AttributeType.NULL )
	@Binding( name = "Tag" )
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
	@Binding( name = "Tag" )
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
		// When set, the style is left off the built column entirely.
		boolean b = false;
		// g is a copy of the flag taken once here; if it is off, only the first label is placed
		// and no columns are added.
		boolean h = LabelLocation.isEnabled(), g = h;
		Object context = _define
				.get( SerializationContext.class );
		SerializationContext c = context instanceof SerializationContext ? (SerializationContext) context
				: null;
		boolean skipTag = false;
		boolean skipLabels = false;
		// Without a serialization context, nothing is suppressed: style, tag and labels are all
		// kept.
		if( c != null )
		{
			// Each switch counts as set when its property equals COLUMN, and an absent property
			// defaults to COLUMN, so by default style, tag and labels are all suppressed whenever
			// a context exists.
			b = SelectionMode.COLUMN
					.equals( c
							.getProperty( WriterProperties.disableStripeStyles )
							.orDefault( SelectionMode.COLUMN ) );
			skipTag = SelectionMode.COLUMN
					.equals( c
							.getProperty(
									WriterProperties.disableStripeUserTags )
							.orDefault( SelectionMode.COLUMN ) );
			skipLabels = SelectionMode.COLUMN
					.equals( c
							.getProperty(
									WriterProperties.disableStripeLabels )
							.orDefault( SelectionMode.COLUMN ) );
		}
		ColumnBuilder builder = new ColumnBuilder();
		builder.setMinimumSize( getMinimumSize() );
		builder.setInsets( getInsets() );
		builder.setSize( getSize() );
		builder.setTag( skipTag ? null : getTag() );
		if( !b )
		{
			TableOptions options = null;
			// The style may be a TableOptions, used as is, or a NodeStyle, wrapped to act as one;
			// any other value, including null, leaves the builder's options untouched.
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
				builder.setOptions( options );
			}
		}
		// Labels are placed first, then the columns are added.
		Iterator iterator;
		// Leaving this block early skips the assignment of the column iterator, so the later loop
		// resumes on the label iterator, whose labels are ItemSpec objects, not ColumnSpec; the
		// loop is only reached that way when g is false, and that path returns before the cast.
		labelsBlock:
		{
			// With labels skipped, the block goes straight to the columns.
			if( !skipLabels )
			{
				iterator = getLabels().iterator();
				while( iterator.hasNext() )
				{
					LabelSpec l = (LabelSpec) iterator.next();
					// Labels are placed on the builder before any column is added, so label
					// placement cannot depend on the columns.
					LabelFactory.create( LabelPlacement.class, builder )
							.place( l.getSource(), l.getSourcePort(), l.getTarget(),
									l.getTargetPort(), l.getLabel() );
					if( !g )
					{
						break labelsBlock;
					}
				}
			}
			iterator = getColumns().iterator();
		}
		while( iterator.hasNext() )
		{
			ColumnSpec spec = (ColumnSpec) iterator.next();
			// When g is false, the method returns before adding a column, so the builder holds no
			// columns.
			if( !g )
			{
				return builder;
			}
			builder.addColumn( spec );
			if( !g )
			{
				break;
			}
		}
		return builder;
	}
}

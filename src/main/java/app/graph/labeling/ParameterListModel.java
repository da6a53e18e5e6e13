/*
 * Collects label parameters, each either an Appearance or a GenericLabelModelParameterPair, and
 * builds a ListLabelModel from them in convert. The default index picks the entry that becomes the
 * model's first parameter, and the other entries are added after it in list order. Entries that do
 * not resolve to a parameter fall back to one shared parameter. The LabelLocation initialized flag
 * changes which entries are used.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.AccessMode;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Point;
import app.graph.labels.Appearance;
import app.graph.labels.ListLabelModel;
import app.graph.labels.CandidateDescriptor;
import app.graph.labels.Painter;
import app.util.MapUtils;

import java.util.ArrayList;

@Deprecated
@Binding(name = "GenericLabelModel", contentProperty = "Parameters")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class ParameterListModel extends ValueConverter
{
	/**
	 * Fallback parameter shared by all instances, created once by the painter from the origin
	 * point and 0.0. It is used for an empty list, unknown entry types and null parameters.
	 */
	static final Appearance defaultParameter = Painter.INSTANCE.createOffsetPlacement(Point.ORIGIN, 0.0);

	/**
	 * Returned directly by getParameters so entries are added in place; it may mix Appearance and
	 * pair entries.
	 */
	private ArrayList<Object> parameters = new ArrayList<Object>();
	private int defaultIndex;

	@Binding(name = "Parameters")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final ArrayList<Object> getParameters()
	{
		return parameters;
	}

	@ConverterMarker
	public ParameterListModel()
	{
	}

	@ConverterMarker
	public ParameterListModel(Appearance parameter, ArrayList<Appearance> additionalParameters)
	{
		parameters.add(parameter);
		// With the initialized flag set, only the first additional parameter is added.
		boolean initialized = LabelLocation.isInitialized();
		for (Appearance it : additionalParameters) {
			parameters.add(it);
			if (initialized) {
				break;
			}
		}
	}

	@ConverterMarker
	public ParameterListModel(Appearance parameter)
	{
		parameters.add(parameter);
	}

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "Default")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final int getDefaultIndex()
	{
		return defaultIndex;
	}

	@DefaultValue(intValue = 0, type = DefaultValue.AttributeType.INT_TYPE)
	@Binding(name = "Default")
	@Attributes(nullable = false, required = true)
	@ConverterMarker
	public final void setDefaultIndex(int index)
	{
		defaultIndex = index;
	}

	/**
	 * Creates a list label model that starts with the default parameter and contains the other parameters.
	 */
	@Override
	@ConverterMarker
	public Object convert(Lookup context)
	{
		boolean notInitialized = LabelLocation.isNotInitialized();
		Object defaultEntry;
		// An index that is negative or at least the list size falls back to the first entry when
		// the flag is clear; for example, index 5 with three entries picks entry 0. An empty list
		// uses defaultParameter.
		if (defaultIndex >= parameters.size() || defaultIndex < 0) {
			defaultEntry = parameters.size() > 0 ? parameters.get(0) : defaultParameter;
			if (!notInitialized) {
				defaultEntry = parameters.get(defaultIndex);
			}
		} else {
			defaultEntry = parameters.get(defaultIndex);
		}
		Appearance parameter;
		CandidateDescriptor descriptor;
		resolveDefault: {
			// A pair supplies both a parameter and a descriptor, a bare Appearance has no
			// descriptor, and anything else becomes defaultParameter. With the flag set, every
			// entry resolves to defaultParameter.
			if (defaultEntry instanceof GenericLabelModelParameterPair) {
				parameter = ((GenericLabelModelParameterPair) defaultEntry).getParameter();
				descriptor = ((GenericLabelModelParameterPair) defaultEntry).getDescriptor();
				if (notInitialized) {
					break resolveDefault;
				}
			}
			if (defaultEntry instanceof Appearance) {
				parameter = (Appearance) defaultEntry;
				descriptor = null;
				if (!notInitialized) {
					parameter = defaultParameter;
					descriptor = null;
				}
			} else {
				parameter = defaultParameter;
				descriptor = null;
			}
		}
		// A pair holding a null parameter falls back to defaultParameter with no descriptor.
		if (parameter == null) {
			parameter = defaultParameter;
			descriptor = null;
		}
		ListLabelModel listLabelModel = new ListLabelModel(parameter, descriptor);
		// Resolves each entry the same way as the default. The check below skips the default by
		// reference, so entries a, b, c with default index 1 yield b followed by a and c, and null
		// parameters are skipped.
		for (Object entry : parameters) {
			Appearance entryParameter;
			CandidateDescriptor entryDescriptor;
			resolveEntry: {
				if (entry instanceof GenericLabelModelParameterPair) {
					entryParameter = ((GenericLabelModelParameterPair) entry).getParameter();
					entryDescriptor = ((GenericLabelModelParameterPair) entry).getDescriptor();
					if (notInitialized) {
						break resolveEntry;
					}
				}
				if (entry instanceof Appearance) {
					entryParameter = (Appearance) entry;
					entryDescriptor = null;
					if (!notInitialized) {
						entryParameter = defaultParameter;
						entryDescriptor = null;
					}
				} else {
					entryParameter = defaultParameter;
					entryDescriptor = null;
				}
			}
			// the default parameter is already the first entry of the model
			if (parameter != entryParameter && entryParameter != null) {
				listLabelModel.addEntryWithParameters(entryParameter, entryDescriptor);
			}
			// With the flag set, the loop stops after the first entry, which resolves to
			// defaultParameter and is skipped, so the model holds only its first parameter.
			if (!notInitialized) {
				break;
			}
		}
		return listLabelModel;
	}

}

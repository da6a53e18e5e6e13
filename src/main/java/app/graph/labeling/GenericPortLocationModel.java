/*
 * Collects overlay parameters, given to the constructor or added to the live content list, and on
 * each convert builds a new MultiParameterLocationModel with every parameter added in list order.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import A.A.A.properties.AccessMode;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.diagram.ports.location.MultiParameterLocationModel;
import app.diagram.ports.location.Overlay;
import app.util.CollectionUtils;

import java.util.ArrayList;

@Deprecated
@Marker
@Binding(name = "GenericPortLocationModel", contentProperty = "LocationParameters")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public class GenericPortLocationModel extends ValueConverter {
  /**
   * Final and returned directly by the getter, so binding code fills it in place and it is never
   * replaced.
   */
  private final ArrayList<Overlay> locationParameters = new ArrayList<>();

  @ConverterMarker
  public GenericPortLocationModel() {
  }

  @ConverterMarker
  public GenericPortLocationModel(Iterable<Overlay> parameters) {
    // Entries of the given iterable are appended to the still empty list.
    CollectionUtils.addAll(this.locationParameters, parameters);
  }

  @Binding(name = "LocationParameters", access = AccessMode.CONTENT)
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final ArrayList<Overlay> getLocationParameters() {
    return this.locationParameters;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    // A new model is created per call, so repeated conversions do not share one instance; an empty
    // list gives a model with no parameters.
    MultiParameterLocationModel model = new MultiParameterLocationModel();
    for (Overlay parameter : this.locationParameters) {
      model.addParameter(parameter);
    }

    return model;
  }
}

package app.graph.labeling;

import app.diagram.core.geometry.Path;
import app.diagram.core.properties.Binding;
import A.A.A.properties.ConverterMarker;
import app.util.Marker;
import app.diagram.core.util.PropertyFlags;

/**
 * {@code Close} command of a path.
 */
@Deprecated
@Binding(name = "Close")
@Marker
@PropertyFlags(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class CloseCommand implements PathCommand {

  @Override
  public final void apply(Path path) {
    path.close();
  }
}

/*
 * Represents the path step that closes a path; applyTo calls close on whatever path it is given.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.geometry.Path;
import A.A.A.properties.ConverterMarker;

/**
 * {@code Close} command of a path.
 */
@Deprecated
@Binding(name = "Close")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class CloseCommand implements PathCommand {

  @Override
  public final void applyTo(Path path) {
    // The command holds no state, so every call does the same thing on the given path.
    path.close();
  }
}

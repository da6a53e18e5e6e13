package app.serial;

import app.graph.core.properties.Binding;
import app.util.Marker;

/**
 * Carries annotations only; it has no members.
 */
@Binding(target = Guide.class)
@Marker
@Deprecated
public class ExtensionMarker {
}

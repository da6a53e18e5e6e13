/*
 * Empty type carrying only the Binding, Marker and Deprecated annotations.
 */
package app.serial;

import app.properties.Binding;
import app.util.Marker;

@Binding
@Marker
@Deprecated
public class ExtensionMarker {
}

/*
 * Contract for one path step that replays itself onto a given Path.
 */
package app.graph.labeling;

import app.util.Attributes;
import app.util.Marker;
import app.geometry.Path;

@Deprecated
@Marker
@Attributes(
   nullable = false,
   required = true)
interface PathCommand {
   void applyTo( Path path );
}

package app.graph.labeling;

import app.geometry.Path;
import app.properties.BOMConverter;
import app.util.Constraints;
import app.util.Marker;

@Deprecated
@Marker
@Constraints(
   nullable = false,
   required = true,
   fixedContent = false
)
@BOMConverter
interface PathCommand {
   /**
    * Appends this command to the given path; CubicToSegment adds one curve segment.
    */
   void applyTo( Path path );
}

/*
 * Declares an ordering step over a layout graph. applyPhase and finishPhase act on an EdgeSection
 * with a Lookup, and measureGap returns a double for a Branch between two nodes, either of which
 * may be null.
 */
package layout.routing;

import app.graph2.Node2;
import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface OrderingPhase {

    //================================================
    // interface

    public void applyPhase(@Nonnull Graph graph, @Nonnull EdgeSection selectedSection, @Nonnull Lookup data);

    public double measureGap(@Nonnull Graph ctx, @Nonnull Branch info,
            @Nonnull Lookup data, @Nullable Node2 target, @Nullable Node2 source);

    public void finishPhase(@Nonnull Graph ctx, @Nonnull EdgeSection info, @Nonnull Lookup data);

}

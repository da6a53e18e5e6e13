package layout.routing;

import org.graphlayout.core.base.Node2;
import org.graphlayout.core.layout.LayoutGraph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Phase contract. For measureGap, target and source may each be null, and implementations must
 * accept either being absent.
 */
public interface OrderingPhase {

    //================================================
    // interface

    public void applyPhase(@Nonnull LayoutGraph graph, @Nonnull EdgeSection selectedSection, @Nonnull Lookup data);

    public double measureGap(@Nonnull LayoutGraph ctx, @Nonnull Branch info,
            @Nonnull Lookup data, @Nullable Node2 target, @Nullable Node2 source);

    public void finishPhase(@Nonnull LayoutGraph ctx, @Nonnull EdgeSection info, @Nonnull Lookup data);

}

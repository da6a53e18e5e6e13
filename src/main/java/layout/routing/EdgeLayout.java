/*
 * Describes how one edge is to be routed: its ports and port candidates, groups, size limits and
 * priority, with a lock flag as the only state callers can change.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.EdgeLabel;

import java.util.Collection;

import javax.annotation.Nonnull;

public interface EdgeLayout {

    /**
     * Must never return null, as the annotation marks.
     */
    @Nonnull
    EdgeType getType();

    Node2 getNode();

    Edge getChild();

    EdgeLabel getSourcePort();

    Object getPayload();

    Collection<Object> getSourcePortCandidates();

    EdgeLabel getTargetPort();

    Object getExtra();

    Collection<Object> getTargetPortCandidates();

    Object getSourceGroup();

    Object getTargetGroup();

    Object getValueOf();

    boolean isReversed();

    boolean isEnabled();

    RouterSettings getRouterSettings();

    boolean isLocked();

    void setLocked(boolean lck);

    double getMinLength();

    double getWidth();

    int getPriority();
}

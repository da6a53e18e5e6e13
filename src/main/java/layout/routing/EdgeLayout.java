package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.EdgeLabel;

import java.util.Collection;

import javax.annotation.Nonnull;

public interface EdgeLayout {

    /**
     * Never null.
     */
    @Nonnull
    EdgeType getEdgeType();

    Node2 getSegmentInfo();

    Edge getStartNode();

    EdgeLabel getSourcePort();

    Object getSourceKey();

    Collection<Object> getSourceLabels();

    EdgeLabel getTargetPort();

    Object getTargetKey();

    Collection<Object> getTargetLabels();

    Object getSourceGroup();

    Object getTargetGroup();

    Object getSharedGroup();

    boolean isReversed();

    boolean isFixedDirection();

    RouterSettings getOwner();

    boolean isFlagged();

    /**
     * Sets the value read by isFlagged.
     */
    void setFlagged(boolean lck);

    double getMinLength();

    double getWidth();

    int getPriority();
}

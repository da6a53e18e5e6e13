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
    EdgeType getConfig();

    Node2 getNode();

    Edge getChild();

    EdgeLabel getStyle();

    Object getPayload();

    Collection<Object> getChildren();

    EdgeLabel getMetrics();

    Object getExtra();

    Collection<Object> getItems();

    Object getTag();

    Object getKey();

    Object getValueOf();

    boolean isVisible();

    boolean isEnabled();

    RouterSettings getMode();

    boolean isLocked();

    /**
     * Sets the value read by isLocked.
     */
    void setLocked(boolean lck);

    double getMainSize();

    double getCrossSize();

    int getIndex();
}

/*
 * Declares sixteen pairs of add and remove methods, one pair for each kind of read event. Every
 * method takes a ChangeListener of GraphEvent, so each listener receives the read context and the
 * XML element being read. Each remove method belongs to the add method just above it.
 */
package A.A.A.properties;

import javax.annotation.Nonnull;

import app.util.ChangeListener;

/**
 * The events of reading a GraphML document, one listener chain for each kind of event.
 */
public interface ReadEventHub
{
    /**
     * GraphEvent allows a null element, so a listener on this chain or on any other must handle an
     * event that has no element.
     */
    void addDragListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeDragListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addMoveListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeMoveListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addResizeListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeResizeListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addBoundsListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeBoundsListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addSelectionListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeSelectionListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addLabelListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeLabelListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addPortListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removePortListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addBendListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeBendListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addEdgeListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeEdgeListener(@Nonnull ChangeListener<GraphEvent> listener);

    /**
     * Node, edge, port, bend and label listeners all take the same GraphEvent type. One listener
     * object can therefore be added to several chains, and it can only tell the events apart by
     * the element it receives.
     */
    void addNodeListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeNodeListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addGroupListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeGroupListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addStateListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeStateListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addViewportListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeViewportListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addClickListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeClickListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addHoverListener(@Nonnull ChangeListener<GraphEvent> listener);

    void removeHoverListener(@Nonnull ChangeListener<GraphEvent> listener);

    void addFocusListener(@Nonnull ChangeListener<GraphEvent> listener);

    /**
     * Every pair has the same signature, so the types alone cannot stop a listener from being
     * added to one chain and removed from another.
     */
    void removeFocusListener(@Nonnull ChangeListener<GraphEvent> listener);
}

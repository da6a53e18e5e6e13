package app.binding;

import javax.annotation.Nonnull;

/**
 * The folding view's item model as the folding undo (UndoableEditSupport) reads it: a view context
 * that tells for a view node and a view edge whether the manager's state stands for it.
 */
interface ItemModel extends GraphEditorContext {

    /**
     * A view node's master node, valid when the view shows it collapsed, i.e. by its node state.
     */
    final class Entry {
        final Node2 node;
        private final boolean valid;

        Entry(Node2 node, boolean valid) {
            this.node = node;
            this.valid = valid;
        }

        boolean isValid() {
            return valid;
        }
    }

    /**
     * A view edge's master edge, available when the edge is shown by an edge state (an end sits
     * at a collapsed node).
     */
    final class Status {
        final boolean available;
        private final Component2 item;

        Status(boolean available, Component2 item) {
            this.available = available;
            this.item = item;
        }

        Component2 getItem() {
            return item;
        }
    }

    @Nonnull
    default Entry entryFor(@Nonnull Node2 viewNode) {
        // Valid exactly when the view node is collapsed; the master item is looked up either way.
        return new Entry(getMasterItem(viewNode), !isExpanded(viewNode));
    }

    @Nonnull
    default Status statusOf(@Nonnull Component2 viewEdge) {
        Node2 source = ControlFlags.getSourceNode(viewEdge);
        Node2 target = ControlFlags.getTargetNode(viewEdge);
        // Folded when either end is a collapsed node; a null end counts as not collapsed, so an
        // edge with no ends is never folded.
        boolean folded = source != null && !isExpanded(source) || target != null && !isExpanded(target);
        // The master edge is taken even when the edge is not folded.
        return new Status(folded, getMasterItem(viewEdge));
    }
}

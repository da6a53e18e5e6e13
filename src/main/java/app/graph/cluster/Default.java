package app.graph.cluster;

/** An edge between two {@link AbstractNode}s, which may be a shortcut. */
class Default {
    private final AbstractNode source;

    private final AbstractNode target;

    private final boolean shortcut;

    Default(AbstractNode source, AbstractNode target, boolean shortcut) {
        this.source = source;
        this.target = target;
        this.shortcut = shortcut;
    }

    boolean isShortcut() {
        return shortcut;
    }

    /** Same as {@link #isShortcut()}. */
    boolean hasShortcut() {
        return shortcut;
    }

    /** The end other than the given one. */
    AbstractNode opposite(AbstractNode node) {
        // Compares by identity: any node other than the source, even one that is not on the edge,
        // yields the source.
        return node == source ? target : source;
    }
}

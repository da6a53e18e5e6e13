package app.graph.cluster;

/**
 * A chain of {@link LinkNode}s held by its two ends. The end nodes' outer links are null until
 * {@link #linkFirst} and {@link #linkLast} join the chain to its new neighbours, as
 * {@link LinkNode#transferLink} does before it empties the pair.
 */
class LinkPair {
    private LinkNode first;

    private LinkNode last;

    LinkPair() {
    }

    /** The chain from first to last, already linked among themselves. */
    LinkPair(LinkNode first, LinkNode last) {
        this.first = first;
        this.last = last;
    }

    boolean isEmpty() {
        return first == null;
    }

    LinkNode getFirst() {
        return first;
    }

    LinkNode getLast() {
        return last;
    }

    /** Sets the outer (free) link of the first node to the given neighbour. */
    void linkFirst(LinkNode neighbour) {
        // A one-node chain has both links free: first uses link 0 and last uses link 1, so neither
        // overwrites the other.
        first.setLink(first == last ? 0 : outerSide(first), neighbour);
    }

    /** Sets the outer (free) link of the last node to the given neighbour. */
    void linkLast(LinkNode neighbour) {
        last.setLink(first == last ? 1 : outerSide(last), neighbour);
    }

    /** Forgets the chain; its nodes keep their links. */
    void clear() {
        first = last = null;
    }

    private static int outerSide(LinkNode end) {
        // The link still null is the outer one, so this must run before that link is set.
        return end.getLink(0) == null ? 0 : 1;
    }
}

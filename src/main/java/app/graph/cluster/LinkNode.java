/*
 * Element of a doubly linked chain of NodeData whose links have no fixed direction: side 0 is left
 * and side 1 right, and methods find which side a neighbour is on by identity, throwing a
 * RuntimeException when the given node is not a neighbour. detach, spliceIn, transferLink and
 * swapLink each rewrite this node's links and the neighbours' back links, so the chain stays
 * consistent in both directions.
 */
package app.graph.cluster;

class LinkNode {
    LinkNode left;

    LinkNode right;

    NodeData element;

    LinkNode(NodeData element, LinkNode left, LinkNode right) {
        this.element = element;
        this.left = left;
        this.right = right;
    }

    NodeData getElement() {
        return this.element;
    }

    /**
     * Lets a walk continue: given the neighbour it came from, returns the one on the other side.
     */
    LinkNode getOtherLink(LinkNode link) {
        if (link == this.left) {
            return this.right;
        } else if (link == this.right) {
            return this.left;
        } else {
            throw new RuntimeException("Link not known!");
        }
    }

    LinkNode getLink(int side) {
        return side == 0 ? this.left : this.right;
    }

    void setLink(int side, LinkNode node) {
        if (side == 0) {
            this.left = node;
        } else {
            this.right = node;
        }

    }

    void replaceLink(LinkNode oldLink, LinkNode newLink) {
        // Left is checked first, so if both links are the same node only left is replaced.
        if (oldLink == this.left) {
            this.left = newLink;
        } else {
            if (oldLink != this.right) {
                throw new RuntimeException("Link not known!");
            }

            this.right = newLink;
        }

    }

    int indexOfLink(LinkNode link) {
        if (link == this.left) {
            return 0;
        } else if (link == this.right) {
            return 1;
        } else {
            throw new RuntimeException("Element not adjacent to this element!");
        }
    }

    /**
     * Joins the two neighbours to each other; at an end of the chain the remaining neighbour gets
     * null in place of this node.
     */
    LinkNode detach() {
        if (this.left != null) {
            this.left.replaceLink(this, this.right);
        }

        if (this.right != null) {
            this.right.replaceLink(this, this.left);
        }

        this.right = this.left = null;
        return this;
    }

    /**
     * Puts node between this and the neighbour opposite link; that neighbour must not be null,
     * since its link is rewritten.
     */
    void spliceIn(LinkNode link, LinkNode node) {
        if (link == this.left) {
            this.right.replaceLink(this, node);
            node.setLink(1, this.right);
            this.right = node;
            node.setLink(0, this);
        } else {
            if (link != this.right) {
                throw new RuntimeException("Link not known!");
            }

            this.left.replaceLink(this, node);
            node.setLink(0, this.left);
            this.left = node;
            node.setLink(1, this);
        }

    }

    // Splices the whole chain in on the side away from the given link, then empties the chain.
    void transferLink(LinkNode link, LinkPair chain) {
        if (!chain.isEmpty()) {
            if (link == this.left) {
                // The chain's first element is joined to the old neighbour and its last element to
                // this node.
                this.right.replaceLink(this, chain.getFirst());
                chain.linkFirst(this.right);
                this.right = chain.getLast();
                chain.linkLast(this);
            } else {
                if (link != this.right) {
                    throw new RuntimeException("Link not known!");
                }

                this.left.replaceLink(this, chain.getFirst());
                chain.linkFirst(this.left);
                this.left = chain.getLast();
                chain.linkLast(this);
            }

            chain.clear();
        }
    }

    /**
     * side ^ 1 turns 0 into 1 and 1 into 0, so node gets this node's old neighbour on side and
     * this node on the other side; the old neighbour must not be null.
     */
    LinkNode swapLink(int side, LinkNode node) {
        LinkNode neighbour = this.getLink(side);
        node.setLink(side, neighbour);
        node.setLink(side ^ 1, this);
        neighbour.replaceLink(this, node);
        this.setLink(side, node);
        return node;
    }

    LinkNode attachNew(int side, NodeData element) {
        return this.swapLink(side, new LinkNode(element, null, null));
    }
}

/*
 * A tree node holding a value, a depth byte and links to its parent and two children; setLeft and
 * setRight also set the child's parent link, while direct field writes do not.
 */
package app.graph2;

class BinaryNode {
    BinaryNode parent;
    BinaryNode left;
    BinaryNode right;
    Object value;
    byte depth;

    public BinaryNode(Object value) {
        this.value = value;
    }

    void setLeft(BinaryNode child) {
        left = child;
        if (child != null) {
            child.parent = this;
        }
    }

    void setRight(BinaryNode child) {
        right = child;
        if (child != null) {
            child.parent = this;
        }
    }
    public BinaryNode getLeft(){
        return left;
    }
    public BinaryNode getRight(){
        return right;
    }

    @Override
    public String toString() {
        return value.toString() + " / " + depth;
    }
}

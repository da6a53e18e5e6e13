package app.curve;

/**
 * A curve node that stands for a real node of the graph, with the extent (offset) it takes along
 * the layers.
 */
class NormalNode extends CurveNode
{
    final double offset;
    
    NormalNode(final int index, final double height, final double offset) {
        // Placed like any curve node; smooth tells it apart only by its type.
        super(index, height);
        this.offset = offset;
    }
}

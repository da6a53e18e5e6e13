package app.curve;

/**
 * A node that a curve passes: the index of its layer (its control vertex) and its height across
 * the layers.
 */
class CurveNode
{
    /**
     * Index into the control vertex array given to smooth; it must lie within that array.
     */
    final int index;
    final double height;
    
    CurveNode(final int index, final double height) {
        this.index = index;
        this.height = height;
    }
}

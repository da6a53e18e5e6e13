package app.layout.table;

/**
 * How TabularLayout places a node inside its cell when the cell is larger than the node: the share
 * of the spare width left of the node and of the spare height above it (0.5 centers it).
 */
public class NodeDescriptor
{
    /**
     * Both default to 0.5, which centers the node in its cell.
     */
    private double horizontalAlignment = 0.5;
    private double verticalAlignment = 0.5;

    public double getHorizontalAlignment()
    {
        return horizontalAlignment;
    }

    /**
     * A value outside [0, 1] throws.
     */
    public void setHorizontalAlignment(double value)
    {
        // The negated test also rejects NaN, for which both comparisons are false.
        if (!(value >= 0 && value <= 1))
        {
            throw new IllegalArgumentException("Alignment must lie in [0,1]: " + value);
        }
        // A spare width of 40 at 0.25 leaves 10 left of the node and 30 right of it.
        horizontalAlignment = value;
    }

    public double getVerticalAlignment()
    {
        return verticalAlignment;
    }

    /**
     * A value outside [0, 1] throws.
     */
    public void setVerticalAlignment(double value)
    {
        if (!(value >= 0 && value <= 1))
        {
            throw new IllegalArgumentException("Alignment must lie in [0,1]: " + value);
        }
        verticalAlignment = value;
    }
}

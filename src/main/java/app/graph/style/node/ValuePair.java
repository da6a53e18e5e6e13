/*
 * Immutable pairing of an integer index with a double value, both fixed at construction.
 */
package app.graph.style.node;

class ValuePair
{

    private final int index;
    private final double value;

    public ValuePair(int i, double v)
    {
        index = i;
        value = v;
    }

    public final int getIndex()
    {
        return index;
    }

    public final double getValue()
    {
        return value;
    }
}

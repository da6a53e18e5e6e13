package app.layout;

/**
 * How {@link NodeStyleKey} places the connected components of a graph.
 */
public enum NodeStyleMode
{
    /**
     * The components are put directly side by side in the order they are found, in rows that keep
     * the drawing about as wide as it is high.
     */
    DIRECT
}

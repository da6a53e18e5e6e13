package layout.routing;

import app.layout.EdgeLabel;

/**
 * Adds write access for the reversed flag to an edge layout, and creates further edge layouts.
 */
interface EdgeBuilder extends EdgeLayout{
    /**
     * Sets the reversed edge flag.
     *
     * @param value the reversed edge flag.
     */
    void setReversed(boolean value);

    /**
     * Creates an edge layout for the given flag and label.
     */
    EdgeLayout createEdge(boolean value, EdgeLabel target);
}

/*
 * Read-only width/height pair whose defaults convert it to a SizeD or a NodeSize.
 */
package app.geometry;

import app.graph2.NodeSize;

public interface Dimension2
{
    double getWidth();
    double getHeight();
    default SizeD getSize()
    { return SizeUtils.toSize(this); }
    default NodeSize toPoint2D2()
    { return new NodeSize(getWidth(), getHeight()); }
}

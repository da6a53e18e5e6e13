/*
 * Picks the label in a guard that lies closest to a point. It also copies a shape's size and
 * anchor into a new shape.
 */
package app.layout;

import app.graph2.Cursor2;
import app.graph2.Guard;
import app.graph2.Point;
import app.graph2.Shape2;

class NearestFinder
{
    /**
     * A label whose bounds lie at the point, with zero tolerance, wins over one that is merely
     * closer by anchor distance. Anchor distance breaks ties within each group. An empty guard
     * returns null, and every item must be a Label.
     */
    public static final Label findNearest(final Guard guard, final Point pt)
    {
        double min1 = Double.MAX_VALUE, min2 = min1;
        Label nearest = null, containing = null;
        double r;

        for(final Cursor2 cursor = guard.cursor(); cursor.hasNext(); cursor.next())
        {
            final Label label = (Label)cursor.current();
            r = Point.distance(pt, label.getBounds().getAnchor());

            if(r < min1)
            {
                nearest = label;
                min1 = r;
            }

            if(r < min2 && Shape2.isNear(label.getBounds(), pt, 0.0D))
            {
                containing = label;
                min2 = r;
            }
        }

        if(containing != null)
        {
            return containing;
        }
        else
        {
            return nearest;
        }
    }

    public static final Shape2 copyRect(final Shape2 shape)
    {
        final Point location = shape.getAnchor();
        // Built at the origin with the source size, then moved so its anchor matches the source
        // anchor.
        final Shape2 copy = new Shape2(0.0D, 0.0D, shape.getWidth(), shape.getHeight());
        copy.setAnchor(location.x, location.y);
        return copy;
    }
}

package layout.routing;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Point;

/**
 * A slot on one side of a node that hands out positions to the edges entering it, one after
 * another at a fixed spacing from an offset.
 */
interface SpacingModel {

    /** The position of the first entry. */
    double getStart();

    /** The position of the last entry, including any extra spacing. */
    double getEnd();

    /** Returns the next position and moves on by the spacing. */
    double next();

    void setOffset(double value);

    void setSpacing(double value);

    void addEntry(Edge item);

    void removeEntry(Edge item);

    /** The number of entries. */
    int size();

    /** The entries. */
    ElementSet getList();

    /** The end and the start value at the given position, as a point. */
    Point range(double d);

    /** The point of the slot at the given position. */
    Point pointAt(double d);

    double endAt(double d);

    double startAt(double d);

    /** The value, at most half the spacing of two entries, so that neighbouring entries keep apart. */
    double scale(double value);
}

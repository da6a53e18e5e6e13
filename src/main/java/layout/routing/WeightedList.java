/*
 * Guard list that carries a numeric weight and serves as a cursor collection.
 */
package layout.routing;

import app.graph2.Guard;
import app.util.CursorCollection;

class WeightedList extends Guard implements CursorCollection<Object> {

    double weight;

}

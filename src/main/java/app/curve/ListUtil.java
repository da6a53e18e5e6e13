/*
 * Builds a connector polyline for a chain of curve nodes whose two ends lie on different layers of
 * the control vertex array. smooth reads layer values through each node's index into the array and
 * reorders the caller's list in place with reverse when the ends come in descending order. When
 * both ends share a height it returns an empty Guard.
 */
package app.curve;

import app.graph2.Guard;
import app.graph2.Point;
import app.graph2.ListNode;

import java.util.List;

class ListUtil implements CurveBuilder
{
    private static final double EPSILON = 0.000001;
    
    /**
     * Builds the points of a connector between the first and last node of the list: it runs at the middle
     * between the first node's layer value and the next one, stepping from the start height to the end height.
     */
    @Override
    public List<Object> smooth(final List<Object> list, final ControlVertex[] array) {
        final Guard points = new Guard();
        final String[] tokens = Helpers.tokens();
        // The list needs at least two CurveNodes, or get(1) throws, and each node's index must be
        // a valid position in the array.
        CurveNode first = (CurveNode)list.get(0);
        CurveNode second = (CurveNode)list.get(1);
        CurveNode last = (CurveNode)list.get(list.size() - 1);
        double start = array[first.index].getValue();
        final double value = array[last.index].getValue();
        boolean reversed = false;
        // The caller's list is reversed in place, not copied, and the end nodes and start value
        // are reread from its new order. reversed records this so the output can still follow the
        // original order.
        if (value < start) {
            reverse(list);
            first = (CurveNode)list.get(0);
            second = (CurveNode)list.get(1);
            last = (CurveNode)list.get(list.size() - 1);
            start = array[first.index].getValue();
            reversed = true;
        }
        // Heights are read after any reversal, which is why the point calls below swap them when
        // reversed is set.
        final double height = first.height;
        final double lastHeight = last.height;
        // Ends closer than EPSILON in height produce no points, and the empty Guard is returned.
        if (Math.abs(height - lastHeight) > EPSILON) {
            final int index = array[first.index].getIndex();
            final int index2 = array[second.index].getIndex();
            double next;
            found: {
                // To find the next layer value: a second node more than one layer above takes the
                // array entry after the first node's; a second node exactly one layer above gives
                // its own value; otherwise half a layer gap is added to start.
                if (index2 > index + 1) {
                    next = array[first.index + 1].getValue();
                    if (tokens != null) {
                        break found;
                    }
                }
                if (index2 == index + 1) {
                    next = array[second.index].getValue();
                    if (tokens != null) {
                        break found;
                    }
                }
                double max;
                // At the last layer there is no following entry. The step is then the larger of
                // half the largest NormalNode offset among the vertex's edges and half the gap
                // back to the previous layer.
                if (array[first.index].getIndex() == array.length - 1) {
                    double max2 = 0.0;
                    ListNode listNode = array[first.index].getHead();
                    while (listNode != null) {
                        final CurveNode curveNode = (CurveNode)listNode.getValue();
                        if (tokens == null) {
                            return points;
                        }
                        if (curveNode instanceof NormalNode) {
                            max2 = Math.max(max2, ((NormalNode)curveNode).offset * 0.5);
                        }
                        listNode = listNode.getPrev();
                        if (tokens == null) {
                            break;
                        }
                    }
                    max = Math.max(max2, (start - array[index - 1].getValue()) * 0.5);
                    if (tokens == null) {
                        max = (array[index + 1].getValue() - start) * 0.5;
                    }
                }
                else {
                    max = (array[index + 1].getValue() - start) * 0.5;
                }
                next = start + max;
            }
            // Example: start 100 and next 140 put the connector at 120.
            final double mid = start + (next - start) * 0.5;
            points.add(new Point(mid, reversed ? lastHeight : height));
            double current = reversed ? lastHeight : height;
            final double abs = Math.abs(height - lastHeight);
            // The point count grows with the height difference times the position and uses a
            // coarser divisor past 200. A difference of 0.5 at 120 gives ceil(60 / 10) = 6; at 300
            // it gives 150 / 30 = 5.
            final int count = (int)Math.ceil(abs * mid / ((mid > 200.0) ? 30 : 10));
            int i = 1;
            while (i < count) {
                final int order = (height < lastHeight) ? -1 : ((height == lastHeight) ? 0 : 1);
                if (tokens == null) {
                    return points;
                }
                step: {
                    // Each step moves current by abs/count from the starting height toward the
                    // other end. With heights 0 and 0.6 and a count of 3, the inner points are 0.2
                    // and 0.4, before the end point at 0.6.
                    if (order < 0) {
                        if (reversed) {
                            current -= abs / count;
                            if (tokens != null) {
                                break step;
                            }
                        }
                        current += abs / count;
                        if (tokens != null) {
                            break step;
                        }
                    }
                    if (reversed) {
                        current += abs / count;
                        if (tokens == null) {
                            current -= abs / count;
                        }
                    }
                    else {
                        current -= abs / count;
                    }
                }
                points.add(new Point(mid, current));
                i++;
                if (tokens == null) {
                    break;
                }
            }
            // The last point takes the original last node's height, mirroring the choice made for
            // the first point.
            points.add(new Point(mid, reversed ? height : lastHeight));
            return points;
        }
        return points;
    }
    
    /**
     * Null lists and lists of fewer than two entries are left unchanged. A Guard uses its own
     * reverse. Any other list moves its last element to position n for each n in turn: [a, b, c]
     * becomes [c, a, b], then [c, b, a].
     */
    final static void reverse(final List<Object> list) {
        final String[] tokens = Helpers.tokens();
        if (list != null && list.size() >= 2) {
            if (list instanceof Guard) {
                ((Guard)list).reverse();
                if (tokens != null) {
                    return;
                }
            }
            int n = 0;
            final int i = list.size() - 1;
            while (n < i) {
                list.add(n, list.remove(i));
                n++;
                if (tokens == null) {
                    break;
                }
            }
        }
    }
}

/*
 * Builds a convex hull from points in natural sort order, keeping result as a cyclic list walked
 * both ways with cyclicNext and cyclicPrev. Each new point unlinks the hull nodes it makes
 * obsolete and becomes candidateNode for the next one. Empty input gives an empty result; points
 * all equal to the first give one point.
 */
package app.graph2;

import javax.annotation.Nonnull;

class GrahamScan 
{
    

    @Nonnull
    public static final Guard grahamScan(@Nonnull Guard points)
    {
        Guard input = new Guard(points.cursor());
        Guard result = new Guard();
        input.sortNatural();
        if (input.isEmpty())
            return result;
        Point firstPoint = (Point) input.pollFirst();
        result.addLast(firstPoint);
        // Skip duplicates of the first point
        while (!input.isEmpty() && firstPoint.equals(input.peekFirstValue()))
            input.pollFirst();
        if (input.isEmpty())
            return result;
        Point previousPoint = (Point) input.pollFirst();
        ListNode candidateNode = result.addLast(previousPoint);
        for (Cursor2 c = input.cursor(); c.hasMore(); c.advance())
        {
            Point p = (Point) c.current();
            // Only repeats of the immediately preceding point are skipped.
            if (p.equals(previousPoint))
                continue;
            previousPoint = p;
            // While the hull has two points and p lies on their line, p replaces the second point.
            if (result.size() == 2 && Geometry.isCollinear((Point) result.peekFirstValue(), (Point) 
                result.peekLastValue(), p))
            {
                candidateNode.setValue(p);
                continue;
            }
            ListNode turnNode = candidateNode;
            // turnNode walks forward until next, turnNode, p is a right turn; firstDeletion then
            // walks backward until prev, firstDeletion, p is a left turn.
            for (; !Geometry.isRightTurn((Point) result.cyclicNext(turnNode).getValue(), 
                (Point) turnNode.getValue(), p); turnNode = result.cyclicNext(turnNode));
            ListNode firstDeletion = candidateNode;
            for (; !Geometry.isLeftTurn((Point) result.cyclicPrev(firstDeletion).
                getValue(), (Point) firstDeletion.getValue(), p); firstDeletion = result.cyclicPrev(firstDeletion));
            // Drop the hull nodes between firstDeletion and turnNode
            for (; firstDeletion != result.cyclicPrev(turnNode); result.unlink(result.cyclicPrev(turnNode)));
            candidateNode = result.insertAfter(p, turnNode);
        }
        return result;
    }
}

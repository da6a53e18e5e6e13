/*
 * Adapts a Cursor2 taken from a Guard to SegmentIterator by forwarding each call and casting
 * elements to PathCandidate, so it works only over collections holding PathCandidate objects.
 */
package app.graph.cluster;

import app.graph2.Cursor2;
import app.graph2.Guard;

class EdgeCursor implements SegmentIterator {
    Cursor2 cursor;
    
    EdgeCursor(Guard coll) {
        cursor = coll.cursor();
    }
    
    @Override
    public PathCandidate currentSegment() {
        return (PathCandidate) cursor.current();
    }
    
    /**
     * Removes the current element, then releases the cursor once nothing remains.
     */
    public void advanceGroup() {
        remove3();
        if (!hasMore()) {
            release();
        }
    }
    
    /**
     * Steps forward and calls reset once the end is passed.
     */
    public void retreatGroup() {
        advance();
        if (!hasMore()) {
            reset();
        }
    }
    
    @Override
    public boolean hasMore() {
        return cursor.hasMore();
    }
    
    @Override
    public void advance() {
        cursor.advance();
    }
    
    @Override
    public void remove3() {
        cursor.remove3();
    }
    
    @Override
    public void reset() {
        cursor.reset();
    }
    
    @Override
    public void release() {
        cursor.release();
    }
    
    @Override
    public PathCandidate current() {
        return (PathCandidate) cursor.current();
    }
    
    @Override
    public int position() {
        return cursor.position();
    }
}

package app.graph.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

  /**
   * Sweep-line arrangement of exact segments. In MODE_BUILD each event becomes a graph node and
   * each piece of a segment between two consecutive events becomes an edge. In MODE_REUSE no graph
   * is built and every ordered pair of segments through an event goes to the handler.
   */
  class Attribute
  {
    // region data fields
    protected static final int MODE_BUILD = 0;
    protected static final int MODE_REUSE = 1;
    
    private GeometryFactory context;
    
    /** Listener that is notified of each processed event. */
    @Nullable
    private Listener listener;

    /**
     * Graph that receives a node per event and the edges between them (MODE_BUILD only).
     */
    private app.graph2.Graph structure;

    /**
     * Edge mapping from created graph edges to their sweep segments.
     */
    private app.graph2.EdgeMap sourceMap;

    /**
     * Node mapping from created graph nodes to their event points.
     */
    private app.graph2.NodeMap kernel;

    /** Current operation mode: MODE_BUILD (0) or MODE_REUSE (1). */
    protected int mode;

    /** Handler called for pairs of segments meeting at an event (MODE_REUSE). */
    private OverlapHandler handler;
    
    // endregion
    
    // region methods
    
    /**
     * Registers a listener to receive sweep events.
     */
    public void setListener(@Nullable Listener newListener)
    {
      listener = newListener;
    }
    
    /**
     * Switches to MODE_REUSE: stores the handler and clears the output graph and maps.
     */
    public void reset(GeometryFactory newContext, Collection<Object> origin, OverlapHandler newHandler)
    {
      // Only the handler is kept here. The graph and both maps are cleared because in this mode
      // the sweep only reads them inside its MODE_BUILD branches.
      handler = newHandler;
      
      structure = null;
      sourceMap = null;
      kernel = null;
      
      mode = 1;
    }
    
    /**
     * BUILD MODE: Builds the arrangement of the segment set into the diagram's graph
     * and maps every resulting edge to its original segment.
     */
    public void buildOutput(@Nonnull GeometryFactory extractContext, @Nonnull Collection<Object> input, @Nonnull EditableDiagram emulatedStructure, @Nonnull app.graph2.NodeMap inputNodes, @Nonnull app.graph2.EdgeMap inputEdges)
    {
      // The graph is reset before the sweep, so it holds only nodes and edges created by this
      // call.
      structure = emulatedStructure.getGraph();
      structure.clear();
      
      kernel = inputNodes;
      sourceMap = inputEdges;
      mode = MODE_BUILD;

      sweep(extractContext, input);
      
      List<app.graph2.Edge> edgeList = new ArrayList<app.graph2.Edge>(structure.edgeCount());
      
      app.graph2.EdgeIterator edgeIterator = structure.edgeIterator();
      while (edgeIterator.hasMore())
      {
        app.graph2.Edge edge = edgeIterator.currentEdge();
        edgeList.add(edge);
        edgeIterator.advance();
      }
      
      // Sorting by mapped sweep segment must come before the loop below, because the loop
      // overwrites each edge's mapping with the original segment.
      app.graph2.Sorting.sortListWith(edgeList, new SegmentComparator(inputEdges));
      
      for (int i = 0; i < edgeList.size(); i++)
      {
        app.graph2.Edge edge = edgeList.get(i);
        // Each edge gets a twin running the other way, and the two are linked. One of the
        // pair is then removed, chosen by whether the sweep kept the input's endpoint order.
        app.graph2.Edge reverseEdge = structure.createEdge(edge.getTarget(), edge.getTarget().getHead(), edge.getSource(), null, app.graph2.Placement.BEFORE, app.graph2.Placement.BEFORE);
        
        emulatedStructure.linkEdges(edge, reverseEdge);
        
        // This read must happen before the map entries are overwritten below. Every edge created
        // by the sweep maps to a SweepSegment until then.
        SweepSegment castedMapped = (SweepSegment) inputEdges.read(edge);
        if (castedMapped.startsAtSource())
        {
          emulatedStructure.removeEdge(edge);
        }
        else
        {
          emulatedStructure.removeEdge(reverseEdge);
        }
        
        // Both the kept edge and its removed twin end up mapped to the original input segment.
        inputEdges.set(edge, castedMapped.edge);
        inputEdges.set(reverseEdge, castedMapped.edge);
      }
    }
    
    /**
     * BUILD MODE: Builds the arrangement of the segment set into the given graph
     * and maps every resulting edge to its original segment.
     */
    public void processStructure(@Nonnull GeometryFactory updateContext, @Nonnull Collection<Object> input, @Nonnull app.graph2.Graph targetStructure, @Nonnull app.graph2.NodeMap sourceNodes, @Nonnull app.graph2.EdgeMap sourceEdges)
    {
      structure = targetStructure;
      
      // This resets a graph supplied by the caller, so any prior content is discarded.
      structure.clear();
      
      kernel = sourceNodes;
      sourceMap = sourceEdges;
      mode = MODE_BUILD;
      
      sweep(updateContext, input);
      
      app.graph2.EdgeIterator updateEdgeIterator = structure.edgeIterator();
      while (updateEdgeIterator.hasMore())
      {
        app.graph2.Edge updateEdge = updateEdgeIterator.currentEdge();
        // After the sweep each edge maps to its SweepSegment. The loop replaces that with the
        // original input segment.
        SweepSegment segmentReference = (SweepSegment) sourceEdges.read(updateEdge);
        sourceEdges.set(updateEdge, segmentReference.edge);
        updateEdgeIterator.advance();
      }
    }
    
    /**
     * Executes the sweep-line algorithm on the given segment collection.
     */
    public void sweep(@Nonnull GeometryFactory sweepContext, @Nonnull Collection<Object> segments)
    {
      context = sweepContext;
      
      // Events are ordered by the context's lexicographic comparator (x, then y). A point shared by several segments gets
      // a single event node.
      TreeMap<ExactPoint, EventNode> treeSorter = new TreeMap<ExactPoint, EventNode>(context.lexicographicComparator());
      
      SweepList sweepList = new SweepList();
      
      // The context must be assigned before this call and before the SweepList is built.
      // SweepSegment and ReverseComparator read it in their constructors.
      createSegments(segments, treeSorter, sweepList);
      
      // This array and the list below are reused for every event. findNeighbors clears and refills
      // them.
      SweepSegment[] neighbors = new SweepSegment[2];
      
      ArrayList<SweepSegment> editableList = new ArrayList<SweepSegment>();
      // In MODE_REUSE this stays null, so segments there never hold a graph node.
      app.graph2.Node2 sweepCursor = null;

      // The loop terminates because insertIntersections only queues points strictly after the
      // current event.
      while (!treeSorter.isEmpty())
      {
        Object initKey = treeSorter.firstKey();
        EventNode initNode = treeSorter.get(initKey);
        ExactPoint initPoint = initNode.point;

        treeSorter.remove(initKey);
        
        if (listener != null)
        {
          listener.onEvent(initNode);
        }
        
        // This runs before ending segments are removed, so segments ending here are still
        // collected and get their final edge to this node.
        sweepList.findNeighbors(initPoint, editableList, neighbors);

        if (mode == MODE_BUILD)
        {
          // One node per event. Each segment through the point gets an edge between this node and
          // the node where it was last seen, and then moves its cursor here.
          sweepCursor = structure.createNode();
          
          kernel.set(sweepCursor, initPoint);
          
          for (int i = 0; i < editableList.size(); i++)
          {
            SweepSegment tempSegment = editableList.get(i);
            
            app.graph2.Edge sweepEdge = structure.createEdge(sweepCursor, sweepCursor.getHead(), tempSegment.sweepCursor, null, app.graph2.Placement.BEFORE, app.graph2.Placement.BEFORE);

            sourceMap.set(sweepEdge, tempSegment);
                        
            tempSegment.sweepCursor = sweepCursor;
          }
        }
                
        // Ending segments leave the list before the reversal, so splitAt only reorders segments
        // that continue past the point.
        for (int i = 0; i < initNode.endingSegments.size(); ++i)
        {
          SweepSegment segment = initNode.endingSegments.get(i);
          sweepList.removeSegment(segment);
        }
        
        // Segments crossing at this point swap their above/below order past it, so their entries
        // are reversed before new segments are inserted.
        sweepList.splitAt(initPoint);
        for (int i = 0; i < initNode.startingSegments.size(); ++i)
        {
          SweepSegment segment = initNode.startingSegments.get(i);
          segment.sweepCursor = sweepCursor;
          sweepList.insertSegment(initPoint, segment);
        }
        
        // Every ordered pair is reported, including each segment with itself. With 3 segments
        // through the point the handler is called 9 times, and both (a,b) and (b,a) appear.
        if (mode == MODE_REUSE)
        {
          editableList.addAll(initNode.startingSegments);
          for (int i = 0; i < editableList.size(); ++i)
          {
            Object pivotSegment = editableList.get(i);
            for (int j = 0; j < editableList.size(); ++j)
            {
              Object neighborSegment = editableList.get(j);
              handler.handleOverlap(pivotSegment, neighborSegment);
            }
          }
        }
                  
        // The boundary segments always lie above and below every event, so both neighbours exist.
        // Only the two newly adjacent pairs can yield new crossings.
        SweepSegment leftBranch = neighbors[0];
        SweepSegment rightBranch = sweepList.getNext(leftBranch);
                
        SweepSegment leftExtension = rightBranch;
        insertIntersections(initPoint, treeSorter, leftBranch, leftExtension);
        
        SweepSegment rightExtension = neighbors[1];
        SweepSegment rightBranchSource = sweepList.getPrevious(rightExtension);
          
        insertIntersections(initPoint, treeSorter, rightBranchSource, rightExtension);
      }
    }
      
    /**
     * Converts input segments to the internal sweep segment representation.
     * Also registers event nodes for both endpoints and adds
     * top and bottom boundary segments.
     */
    private void createSegments(@Nonnull Collection<Object> segments, @Nonnull TreeMap<ExactPoint, EventNode> treeSorter, @Nonnull SweepList treeTraversal)
    {
      int edgeCount = 0;
          
      // Doubled until it exceeds every absolute coordinate. For a largest |coordinate| of 5.3 it
      // goes 1, 2, 4, 8. A coordinate of exactly 4 also gives 8, since the test uses >=.
      double boundingValue = 1.0;
      
      Iterator<Object> iterator = segments.iterator();
      
      Comparator<Object> coordinateComparator = context.lexicographicComparator();
      
      while (iterator.hasNext())
      {
        // Every element must be an ExactSegment, or the cast fails.
        ExactSegment datumCallback = (ExactSegment) iterator.next();
        
        ExactPoint extractFirst = datumCallback.getStart();
        ExactPoint extractSecond = datumCallback.getEnd();
        
        // ensure X ordering so that first is always left-most
        
        ExactPoint sweepFirstNode = extractFirst;
        ExactPoint sweepSecondNode = extractSecond;
        
        // Endpoints are swapped so the first is never after the second in sweep order.
        // startsAtSource later detects this swap.
        if (coordinateComparator.compare(sweepFirstNode, sweepSecondNode) > 0)
        {
          ExactPoint tempPoint = sweepSecondNode;
          sweepSecondNode = sweepFirstNode;
          sweepFirstNode = tempPoint;
        }
                
        // grow the bounding value until it exceeds every coordinate
        
        double v1 = context.getX(sweepFirstNode);
        double v2 = context.getY(sweepFirstNode);
        double v3 = context.getX(sweepSecondNode);
        double v4 = context.getY(sweepSecondNode);
        
        if (v1 < 0) v1 = - v1;
        if (v2 < 0) v2 = - v2;
        if (v3 < 0) v3 = - v3;
        if (v4 < 0) v4 = - v4;
        
        while ((v1 >= boundingValue) || (v2 >= boundingValue) || (v3 >= boundingValue) || (v4 >= boundingValue))
        {
          boundingValue *= 2.0;
        }
                
        // create (or reuse) nodes in the event tree
        
        EventNode startingNode = treeSorter.get(sweepFirstNode);
        
        // Event nodes are registered before the degenerate check. A zero-length segment therefore
        // still yields an event with no segments.
        if(startingNode == null)
        {
          startingNode = new EventNode(sweepFirstNode);
          treeSorter.put(sweepFirstNode, startingNode);
        }
        
        EventNode endingNode = treeSorter.get(sweepSecondNode);
        
        if (endingNode == null)
        {
          endingNode = new EventNode(sweepSecondNode);
          treeSorter.put(sweepSecondNode, endingNode);
        }
        
        // create sweep edge (skip degenerate segments)
        
        if (sweepFirstNode.equals(sweepSecondNode))
          continue;
        
        // create segment node
        
        SweepSegment sweepNode = new SweepSegment(sweepFirstNode, sweepSecondNode, datumCallback, edgeCount++);
        
        // link with starting and ending nodes
        
        startingNode.startingSegments.add(sweepNode);
        
        // Indices count only non-degenerate segments, and the two boundaries take the last two.
        // For 3 inputs with one degenerate, the indices are 0, 1, then 2 and 3 for the boundaries.
        endingNode.endingSegments.add(sweepNode);
      }
      
      // add top and bottom boundary segments
      
      ExactPoint topLeft = context.fromDoubles(- boundingValue, boundingValue);
      // Top and bottom lines lie strictly outside every input coordinate. They give each event a
      // neighbour on both sides.
      ExactPoint topRight = context.fromDoubles(boundingValue, boundingValue);
      ExactPoint bottomLeft = context.fromDoubles(- boundingValue, - boundingValue);
      ExactPoint bottomRight = context.fromDoubles(boundingValue, -boundingValue);
      
      ExactSegment topLine = context.createSegment(topLeft, topRight);
      ExactSegment bottomLine = context.createSegment(bottomLeft, bottomRight);
     
      SweepSegment linearSweep = new SweepSegment(topLeft, topRight, topLine, edgeCount++);
      SweepSegment planeSweep = new SweepSegment(bottomLeft, bottomRight, bottomLine, edgeCount++);
      
      // The boundaries go straight into the sweep list with no event node, so they are never
      // removed during the sweep.
      treeTraversal.insertSegment(topLeft, linearSweep);
      treeTraversal.insertSegment(bottomLeft, planeSweep);
    }
    
    /**
     * Adds the intersection point of two segment chains as a new event if it lies after the pivot
     * and before the end of some segment in each chain.
     */
    protected void insertIntersections(@Nonnull Object pivot, @Nonnull TreeMap<ExactPoint, EventNode> treeSorter, @Nonnull SweepSegment frontBranch, @Nonnull SweepSegment backBranch)
    {
      // A null result means the two bounds do not meet and no event is added.
      ExactPoint firstPoint = frontBranch.bound.intersect(backBranch.bound);
      if (firstPoint == null)
      {
        return;
      }
      
      // Points at or before the current event are skipped. They have already been processed, and
      // queuing them again would revisit them.
      if(context.lexicographicComparator().compare(pivot, firstPoint) >= 0)
      {
        return;
      }
      
      boolean validFirst = false;
      boolean validSecond = false;
      
      // look for a segment in each chain that ends after the intersection point
      
      while(true)
      {
        // Each chain is walked through next until a segment ending after the point is found or the
        // chain runs out.
        if (context.lexicographicComparator().compare(firstPoint, frontBranch.end) < 0)
        {
          validFirst = true;
        }
        
        frontBranch = frontBranch.next;
        
        if (frontBranch == null || validFirst)
        {
          break;
        }
      }
      
      while(true)
      {
        if (context.lexicographicComparator().compare(firstPoint, backBranch.end) < 0)
        {
          validSecond = true;
        }
        
        backBranch = backBranch.next;
        
        if (backBranch == null || validSecond)
        {
          break;
        }
      }
      
      if (validFirst && validSecond)
      {
        // An event already queued at this point is kept as is. The new point is not queued a
        // second time.
        if (! treeSorter.containsKey(firstPoint))
        {
          EventNode redirectNode = new EventNode(firstPoint);
          treeSorter.put(firstPoint, redirectNode);
        }
      }
    }
    // endregion
    
    // region frontend
    
    /**
     * Ordered list of the segments crossed by the sweep line. Segments that share a
     * list position are chained through their next reference.
     */
    private class SweepList
    {
      PositionComparator positionComparator;
      
      private app.graph2.Guard nodes;
      
      /**
       * This must be constructed after the context is set, since PositionComparator builds a
       * ReverseComparator from it.
       */
      SweepList()
      {
        nodes = new app.graph2.Guard();
        
        positionComparator = new PositionComparator();
      }
      
      /**
       * Collects all segments passing through the cursor and finds the last list entry
       * above the cursor (front-branch) and the first entry below it (backside-branch).
       */
      void findNeighbors(@Nonnull ExactPoint cursor, @Nonnull ArrayList<SweepSegment> segments, @Nonnull SweepSegment[] neighbors)
      {
        segments.clear();
        
        app.graph2.ListNode referenceNode = nodes.head();
        
        app.graph2.ListNode frontBranch = null;
        app.graph2.ListNode backsideBranch = null;
        
        // Entries are walked from the head using prevNode. Entries on the positive side come
        // first, then those through the cursor, then those on the negative side.
        boolean isBelow = false;
        
        while (referenceNode != null)
        {
          SweepSegment tempSegment = (SweepSegment) nodes.valueOf(referenceNode);
          
          // The last positive entry before the cursor becomes neighbors[0]. The first negative
          // entry becomes neighbors[1].
          int tempCondition = context.sideOfSegment(tempSegment.bound, cursor);
          
          if (tempCondition > 0)
          {
            frontBranch = referenceNode;
          }
          
          if (tempCondition == 0)
          {
            // A segment through the cursor appearing after one below it means the list is out of
            // order.
            if (isBelow)
            {
              throw new RuntimeException("YStruct not correct on get !");
            }
            
            // collect every segment chained at this position
            while (tempSegment != null)
            {
              segments.add(tempSegment);
              tempSegment = tempSegment.next;
            }
          }
          else if (tempCondition < 0)
          {
            if (! isBelow)
            {
              backsideBranch = referenceNode;
            }
            
            isBelow = true;
          }
          
          referenceNode = nodes.prevNode(referenceNode);
        }

        neighbors[0] = (SweepSegment) nodes.valueOf(frontBranch);
        neighbors[1] = (SweepSegment) nodes.valueOf(backsideBranch);
      }
      
      /**
       * Inserts a segment into the sweep list at the position given by the position comparator.
       * Segments at an equal position are chained in index order.
       */
      void insertSegment(@Nonnull ExactPoint cursor, @Nonnull SweepSegment segment)
      {
        app.graph2.ListNode referenceNode = nodes.head();
        
        int spatialCondition = -1;

        // Positions are compared at the current event point. The reference must be set before any
        // compare.
        positionComparator.setReference(cursor);
        
        while (referenceNode != null)
        {
          SweepSegment tempSegment = (SweepSegment) nodes.valueOf(referenceNode);
          
          spatialCondition = positionComparator.compare(segment, tempSegment);
          
          if (spatialCondition == 0)
          {
            SweepSegment swapSegment = null;
            
            // Chains stay sorted by ascending index. For a chain 2→5, inserting 4 gives 2→4→5.
            // Inserting 1 gives 1→2→5, and the list entry then holds 1.
            while (tempSegment.getIndex() < segment.getIndex())
            {
              swapSegment = tempSegment;
              tempSegment = tempSegment.next;
                
              if (tempSegment == null)
              {
                break;
              }
            }
            
            if (swapSegment != null)
            {
              segment.next = swapSegment.next;
              swapSegment.setNext(segment);
            }
            else
            {
              // A new smallest index becomes the chain head stored in the list entry. The other
              // members already point at that entry.
              segment.setNext((SweepSegment) nodes.valueOf(referenceNode));
              nodes.setValue(referenceNode, segment);
            }
            
            segment.setTreeNode(referenceNode);
            
            return;
          }
          
          // The segment goes before the first entry it compares greater than. If no entry
          // qualifies, it is appended by insertAfter with no anchor.
          if (spatialCondition > 0)
          {
            segment.setTreeNode(nodes.insertBefore(segment, referenceNode));
            
            return;
          }
          
          referenceNode = nodes.prevNode(referenceNode);
        }
        
        app.graph2.ListNode inserted = nodes.insertAfter(segment, null);
        
        segment.setTreeNode(inserted);
      }
      
      /** Removes a segment from the sweep list. */
      void removeSegment(@Nonnull SweepSegment segment)
      {
        // The segment must currently be in the list, or the chain walk below runs past its end.
        SweepSegment referenceSegment = (SweepSegment) nodes.valueOf(segment.treeNode);
        
        if (referenceSegment == segment)
        {
          if (segment.next == null)
          {
            nodes.unlink(referenceSegment.treeNode);
          }
          else
          {
            // Promoting the next chain member keeps the entry. That member already refers to the
            // same entry.
            nodes.setValue(segment.treeNode, segment.next);
          }
          
          return;
        }
        
        while (referenceSegment.next != segment)
        {
          referenceSegment = referenceSegment.next;
        }
        
        referenceSegment.next = segment.next;
      }

      /**
       * Reverses the order of the consecutive list entries whose segments contain the cursor.
       */
      void splitAt(@Nonnull ExactPoint cursor)
      {
        boolean isChanged = false;

        ArrayList<SweepSegment> inversionSet = new ArrayList<SweepSegment>();
        
        app.graph2.ListNode referenceNode = nodes.head();
        
        app.graph2.ListNode trailingNode = null;

        while (referenceNode != null)
        {
          SweepSegment tempSegment = (SweepSegment) nodes.valueOf(referenceNode);

          // The entries containing the cursor must be consecutive, otherwise this throws. Entries
          // A, B, C through the point become C, B, A, and each chain moves as a whole.
          boolean tempCondition = tempSegment.bound.contains(cursor);
          if (tempCondition)
          {
            if (isChanged)
            {
              throw new RuntimeException("YStruct not correct on swap !");
            }
            
            trailingNode = referenceNode;
            
            inversionSet.add(tempSegment);
          }
          else if (trailingNode != null)
          {
            isChanged = true;
          }
          
          referenceNode = nodes.prevNode(referenceNode);
        }

        replaceSegments(inversionSet);
      }
      
      /**
       * Writes the given segments back in reverse order, starting at the entry that holds
       * the first one, and updates the list entries of all chained segments.
       */
      void replaceSegments(@Nonnull ArrayList<SweepSegment> replacingCollection)
      {
        if (replacingCollection.size() == 0)
          return;
        
        app.graph2.ListNode tempNode = nodes.head();
        
        Object head = replacingCollection.get(0);
        
        while (nodes.valueOf(tempNode) != head)
        {
          tempNode = nodes.prevNode(tempNode);
        }
        
        // The entry at offset k must hold the k-th collected segment and then receives the segment
        // from the mirrored end. This check throws if the entries do not match the collected
        // order.
        for (int i = replacingCollection.size() - 1; i >= 0; -- i)
        {
          Object replacingSegment = nodes.valueOf(tempNode);
          
          Object replacedSegment = replacingCollection.get(replacingCollection.size() - 1 - i);
          
          if (! replacingSegment.equals(replacedSegment))
            throw new RuntimeException("Cannot swap segments");
          
          SweepSegment tempSegment = replacingCollection.get(i);
          
          nodes.setValue(tempNode, tempSegment);
          
          // Every chained member is repointed to its new entry, since getNext, getPrevious and
          // removeSegment rely on treeNode.
          while (tempSegment != null)
          {
            tempSegment.setTreeNode(tempNode);
            tempSegment = tempSegment.next;
          }
          
          tempNode = nodes.prevNode(tempNode);
        }
      }
      
      /**
       * Returns the segment of the list entry following the given segment's entry.
       */
      SweepSegment getNext(@Nonnull SweepSegment segment)
      {
        // "Next" follows the same prevNode direction used for every walk from the head. The result
        // is null at the end of the list.
        app.graph2.ListNode nextNode = nodes.prevNode(segment.treeNode);
     
        if (nextNode == null)
          return null;
        
        return (SweepSegment) nodes.valueOf(nextNode);
      }
      
      /**
       * Returns the segment of the list entry preceding the given segment's entry.
       */
      SweepSegment getPrevious(@Nonnull SweepSegment segment)
      {
        app.graph2.ListNode previousNode = nodes.nextNode(segment.treeNode);
        
        if (previousNode == null)
          return null;
        
        return (SweepSegment) nodes.valueOf(previousNode);
      }
    }
    // endregion 
     
    // region listener
    public static interface Listener
    {
      public void onEvent(@Nonnull EventNode eventNode);
    }
    // endregion
    
    // region comparators
    /**
     * Orders segments by the side on which the reference point lies relative to the second segment,
     * falling back to the reverse comparator.
     */
    class PositionComparator implements Comparator<Object>, app.graph2.Sorting.NaturalMarker
    {
      @Nonnull
      Comparator<Object> fallback;
      @Nonnull
      ExactPoint reference;
      
      PositionComparator()
      {
        fallback = new ReverseComparator();
      }
      
      void setReference(@Nonnull ExactPoint reference)
      {
        this.reference = reference;
      }
      
      @Override
      public int compare(@Nonnull Object left, @Nonnull Object right)
      {
        SweepSegment returnLeft = (SweepSegment) left;
        SweepSegment returnRight = (SweepSegment) right;
        
        // The result is the negated orientation of the reference against the right segment.
        // Collinear cases fall back to reversed bound order.
        int casted = context.orientation(returnRight.start, returnRight.end, reference);
        
        if (casted != 0)
          return - casted;
        
        return fallback.compare(left, right);
      }
    }
    
    /**
     * Orders segments by their bounds in reversed order.
     */
    class ReverseComparator implements Comparator<Object>, app.graph2.Sorting.NaturalMarker
    {
      @Nonnull
      Comparator<Object> delegate;
      
      ReverseComparator()
      {
        // This reads the context, so instances can only be built after it is assigned.
        delegate = context.slopeComparator();
      }
      
      @Override
      public int compare(@Nonnull Object left, @Nonnull Object right)
      {
        // Identical objects return 0 without consulting the delegate.
        if (left == right)
          return 0;
        
        SweepSegment returnLeft = (SweepSegment) left;
        SweepSegment returnRight = (SweepSegment) right;
        
        return delegate.compare(returnRight.bound, returnLeft.bound);
      }
    }
    
    /**
     * Orders segments by their bounds.
     */
    class ForwardComparator implements Comparator<Object>, app.graph2.Sorting.NaturalMarker
    {
      @Nonnull
      Comparator<Object> delegate;
      
      public ForwardComparator()
      {
        delegate = context.slopeComparator();
      }
      
      @Override
      public int compare(@Nonnull Object left, @Nonnull Object right)
      {
        if (left == right)
        {
          return 0;
        }
        
        SweepSegment leftSegment = (SweepSegment) left;
        SweepSegment rightSegment = (SweepSegment) right;
        
        return delegate.compare(leftSegment.bound, rightSegment.bound);
      }
    }
    
    /**
     * Orders graph edges by their mapped sweep segments.
     * Ties are broken by the segment indices in descending order.
     */
    class SegmentComparator implements Comparator<Object>, app.graph2.Sorting.NaturalMarker
    {
      @Nonnull
      private app.graph2.EdgeMap map;
      @Nonnull
      private ReverseComparator leftComparator;
      
      public SegmentComparator(@Nonnull app.graph2.EdgeMap inputMap)
      {
        map = inputMap;
        leftComparator = new ReverseComparator();
      }
  
      @Override
      public int compare(@Nonnull Object left, @Nonnull Object right)
      {
        if (left == right)
        {
          return 0;
        }
        
        int casted = leftComparator.compare(map.read(left), map.read(right));
        if (casted != 0)
        {
          return casted;
        }
        
        // Index ties are broken in descending order. With indices 3 and 7, the 7 sorts first.
        return app.graph2.Sorting.compareInts(((SweepSegment) map.read(right)).getIndex(), ((SweepSegment) map.read(left)).getIndex());
      }
    }
    // endregion

    // region containers
    /** Handler interface for pairs of segments reported in MODE_REUSE. */
    public interface OverlapHandler
    {
      public void handleOverlap(@Nonnull Object first, @Nonnull Object second);
    }
    
    /**
     * Represents a sweep event point in the event queue.
     * Contains all segments that start at or end at this point.
     */
    public static class EventNode
    {
      @Nonnull
      ExactPoint point;
      
      @Nonnull
      public ArrayList<SweepSegment> startingSegments;
      
      @Nonnull
      public ArrayList<SweepSegment> endingSegments;
      
      public EventNode(@Nonnull ExactPoint point)
      {
        this.point = point;
        this.startingSegments = new ArrayList<SweepSegment>();
        this.endingSegments = new ArrayList<SweepSegment>();
      }
      
      @Nonnull
      public Object getPoint()
      {
        return point;
      }
      
      @Override @Nonnull
      public String toString()
      {
        return point.toString();
      }
    }
    
    /**
     * Represents a line segment during the sweep algorithm.
     * Maintains a reference to the original segment.
     */
    public class SweepSegment
    {
      @Nonnull
      ExactPoint start;
      
      @Nonnull
      ExactPoint end;
      
      @Nonnull
      ExactSegment edge;
      
      /** Index used to order segments that share a list position. */
      int index;
      
      @Nonnull
      ExactSegment bound;
      
      @Nullable
      SweepSegment next;
      
      /**
       * The list entry holding this segment's chain. It is shared by all chain members.
       */
      app.graph2.ListNode treeNode;
      /**
       * The graph node where this segment was last seen. It is only set in MODE_BUILD.
       */
      app.graph2.Node2 sweepCursor;
      
      /**
       * Creates a new sweep segment between two exact points.
       */
      public SweepSegment(@Nonnull ExactPoint start, @Nonnull ExactPoint end, @Nonnull ExactSegment edge, int index)
      {
        this.start = start;
        this.end = end;
        
        this.index = index;
        
        this.edge = edge;
        
        // Built from the sweep-ordered endpoints, so its direction may differ from the original
        // segment's.
        this.bound = context.createSegment(start, end);
        
        this.next = null;
      }
      
      void setNext(@Nullable SweepSegment next)
      {
        this.next = next;
      }
      
      @Nullable
      public SweepSegment getNext()
      {
        return this.next;
      }
            
      @Nonnull
      public Object getStart()
      {
        return start;
      }
      
      @Nonnull
      public Object getEnd()
      {
        return end;
      }
      
      public boolean hasNext()
      {
        return (next != null);
      }
      
      void setTreeNode(app.graph2.ListNode node)
      {
        treeNode = node;
      }
      
      @Override @Nonnull
      public String toString()
      {
        return start + " " + end;
      }
      
      public boolean startsAtSource()
      {
        // True exactly when createSegments did not swap the input endpoints.
        return start.equals(edge.getStart());
      }
      
      /** Returns the segment index for ordering. */
      int getIndex()
      {
        return index;
      }
    }
    // endregion
  }

/*
 * Represents the search for one edge as an ordered chain of inner SearchState segments that
 * together run from this request's start to its goal. The constructor begins with a single segment
 * that spans the whole route. splitRequest cuts a segment at a node, and combineWithNext and
 * combineWithPrevious merge neighbouring segments. insertRequest keeps this object's start and
 * forward nodes matched to the first segment, and its goal and backward nodes matched to the last.
 * Listener and found-path access on the outer object throw, so callers must use the inner
 * segments.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.SlotNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

class EdgePathRequest extends SearchState {
  /**
   * Segments in route order, each one's goal being the next one's start; requestSet holds the same
   * elements so containsRequest is a hash lookup rather than a list scan.
   */
  private ArrayList subRequests;
  private HashSet requestSet = new HashSet();
  private List<Object> pathList;

  public EdgePathRequest(Edge edgeToCover, PathNode forwardStartNode, PathNode backwardStartNode, Engine planner) {
    super(edgeToCover, forwardStartNode, backwardStartNode,
          planner, planner.getPort(edgeToCover), planner.getOrCreateHandler(edgeToCover));
    pathList = getConfig().getObstacles();
    subRequests = new ArrayList(1);
    ClosedSet emptyClosed = getTracker(); 
    // The first segment gets a copy of the config, so later changes to it stay local, and takes
    // the tracker's filtered true and false views as its forward and backward nodes.
    insertRequest(0, 
        new SearchState(
          edgeToCover,
          forwardStartNode,
          backwardStartNode,
          planner,
          getConfig().copy(),
          emptyClosed.getFiltered(true),
          emptyClosed.getFiltered(false))
        );
  }

  void resetPaths() {
    SlotNode[] data = SearchStage.getSharedBuffers();
    // Clears each segment's result in list order, but stops after the first segment whenever
    // SearchStage returns non-null shared buffers.
    for (int index = 0; index < subRequests.size(); index++) {
      ((SearchState) subRequests.get(index)).setResult(null);
      if (data != null) {
        break;
      }
    }
  }

  @Override
  void setForwardNodes(Collection<Object> collection) {
    // Forward nodes belong to the start of the route, so only the first segment receives them as
    // well.
    super.setForwardNodes(collection);
    ((SearchState) subRequests.get(0)).setForwardNodes(collection);
  }

  @Override
  void setBackwardNodes(Collection<Object> collection) {
    // Backward nodes belong to the goal end, so only the last segment receives them.
    super.setBackwardNodes(collection);
    ((SearchState) subRequests.get(subRequests.size() - 1)).setBackwardNodes(collection);
  }

  List<Object> getSubRequests() {
    return subRequests;
  }

  SearchState getFirstRequest() {
    return (SearchState) subRequests.get(0);
  }

  SearchState getLastRequest() {
    return (SearchState) subRequests.get(subRequests.size() - 1);
  }

  List<Object> getPathList() {
    return pathList;
  }

  /**
   * Splits the given sub-request at the new goal node; the second half is inserted right after it.
   *
   * @return the newly inserted request, or null if the given request is not part of this one
   */
  SearchState splitRequest(SearchState splitOffReq, PathNode newGoalNode) {
    int idx = subRequests.indexOf(splitOffReq);
    if (idx < 0)
      return null;
    // Example: splitting segment A→C at B leaves A→B here and creates B→C, which keeps C's
    // backward nodes and starts with no forward nodes.
    SearchState nextPathReq = new SearchState(
        splitOffReq.getContext(),
        newGoalNode,
        splitOffReq.getGoal(),
        splitOffReq.getOwner(),
        splitOffReq.getConfig().copy(),
        Collections.EMPTY_LIST,
        splitOffReq.getBackwardNodes());
    splitOffReq.setGoal(newGoalNode);
    splitOffReq.setBackwardNodes(Collections.EMPTY_LIST);
    insertRequest(idx + 1, nextPathReq);
    return nextPathReq;
  }

  void insertRequest(int idx, SearchState subReq) {
    // Inserting also registers the segment in requestSet and points it back at this request.
    subRequests.ensureCapacity(subRequests.size() + 1);
    subRequests.add(idx, subReq);
    requestSet.add(subReq);
    subReq.setRequest(this);
    // A new head segment with a different start makes this request adopt its start and forward
    // nodes.
    if (idx == 0 && getStart() != subReq.getStart()) {
      setStart(subReq.getStart());
      setForwardNodes(subReq.getForwardNodes());
    }
    // The size already counts the new element, so this is true when it was appended at the end.
    if (idx == subRequests.size() - 1 && getGoal() != subReq.getGoal()) {
      setGoal(subReq.getGoal());
      setBackwardNodes(subReq.getBackwardNodes());
    }
  }

  void combineWithNext(SearchState prevPathReq) {
    int idx = subRequests.indexOf(prevPathReq);
    if (idx < 0 || idx == subRequests.size() - 1)
      throw new IllegalArgumentException("There is no next path request to combine with!");
    SearchState nextPathReq = (SearchState) subRequests.get(idx + 1);
    SearchState combinedPathReq = new SearchState(
        prevPathReq.getContext(),
        prevPathReq.getStart(),
        nextPathReq.getGoal(),
        prevPathReq.getOwner(),
        prevPathReq.getConfig().copy(),
        prevPathReq.getForwardNodes(),
        nextPathReq.getBackwardNodes());
    requestSet.remove(prevPathReq);
    requestSet.remove(nextPathReq);
    // Removing at idx twice drops prev and then next, because next shifts down into idx after the
    // first removal.
    subRequests.remove(idx);
    subRequests.remove(idx);
    // If the merged segment is now first or last, insertRequest updates this request's start or
    // goal.
    insertRequest(idx, combinedPathReq);
  }

  void combineWithPrevious(SearchState nextPathReq) {
    int idx = subRequests.indexOf(nextPathReq);
    // A result of zero or below covers both a request that is not found (-1) and the first
    // segment.
    if (idx <= 0)
      throw new IllegalArgumentException(
          "There is no previous path request to combine the given request with!");
    SearchState prevPathReq = (SearchState) subRequests.get(idx - 1);
    combineWithNext(prevPathReq);
  }

  boolean containsRequest(SearchState req) {
    return requestSet.contains(req);
  }

  @Override
  Listener2 getListener() {
    throw new IllegalStateException("Should not query pre-routing " +
                                    "result on EdgePathRequest - query on inner PathRequest(s) instead.");
  }

  @Override
  void setListener(Listener2 listener) {
    throw new IllegalStateException("Should not set pre-routing " +
                                    "result on EdgePathRequest - set on inner PathRequest(s) instead.");
  }

  @Override
  void setResult(Bucket path) {
    throw new IllegalStateException("Should not set found path " +
                                    "on EdgePathRequest, but on inner PathRequest(s).");
  }

}

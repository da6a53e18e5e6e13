package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.SlotNode;
import app.layout.Alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered sequence of expansions that represents a candidate path on the lattice, together with
 * the aggregated cost of traversing it.
 */
public class Bucket {

  /**
   * Ordered node sequence composing the bucket.
   */
  private final Guard nodes;

  /**
   * Total cost of the path.
   */
  private final double cost;

  /**
   * Creates a bucket for the provided nodes and cost.
   *
   * @param nodes ordered lanes composing the bucket
   * @param cost      cumulative traversal cost between the start and end of the bucket
   */
  public Bucket(List<Object> nodes, double cost) {
    super();

    // The list is wrapped in a new Guard, so later nodes are appended to that Guard rather
    // than to the caller's list.
    this.nodes = new Guard(nodes);
    this.cost = cost;
  }

  /**
   * Creates a bucket from explicit components.
   *
   * @param nodes ordered lanes composing the bucket
   * @param cost      cumulative traversal cost
   */
  Bucket(Guard nodes, double cost) {
    super();

    // The given Guard is stored as is, so the caller and this bucket see the same node list.
    this.nodes = nodes;
    this.cost = cost;
  }

  /**
   * Converts a collection of path segments of the given edge into a bucket with zero cost.
   *
   * @param edge     edge these segments belong to
   * @param segments ordered path segments of the edge
   */
  Bucket(Edge edge, ArrayList segments) {
    super();

    // Running segment index: each link starts where the previous link ended.
    int nextIndex = 0;

    // At most one expansion is created per segment, because consecutive segments in the same
    // constraint collapse into one.
    this.nodes = new Guard();
    this.cost = 0;

    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    Expansion previous = null;
    Constraint node = null;
    boolean root = true;

    for (int index = 0; index < segments.size(); index++) {
      Chain current = (Chain) segments.get(index);

      // A leading zero-length segment only seeds the predecessor of the first expansion
      if ((node == null) && (current.getBounds().getLength() < 1E-6)) {
        node = current.getConstraint();
        // This seed expansion is never added to nodes. It only serves as the predecessor, and link
        // origin, of the first real expansion.
        previous = new Expansion(node);

        if (runtimeBuffers == null) {
          continue;
        }
      }

      // Consecutive segments inside the same constraint yield a single expansion
      if ((node == null) || (current.getConstraint() != node)) {
        node = current.getConstraint();

        Expansion expansion = new Expansion(current.getConstraint());

        expansion.setPrevious(previous);
        if (previous != null) {
          previous.setNextExpansion(expansion);
        }

        Alignment alignment = current.getDirection();

        expansion.setAlignment(alignment);

        link:
        {
          // The first expansion takes its domain from the bounds of the segment
          if (root) {
            root = false;

            // For RIGHT or DOWN the segment start becomes the domain value, for UP or LEFT the
            // bounds value.
            double value = (alignment == Alignment.RIGHT) || (alignment == Alignment.DOWN) ? current
                .getBounds().getMin() : current.getBounds().getMax();

            expansion.setDomain(new Domain(current.getRange(), value, alignment.isHorizontal()));

            if (runtimeBuffers == null) {
              // The root gets no link. Without a zero-length seed segment, previous is still null
              // here and the link code below could not run.
              break link;
            }
          }

          // A non-root expansion keeps the segment's range but takes its value from the
          // constraint's domain at the end anchor of its alignment.
          Constraint.AnchorKind boundary = Constraint.AnchorKind.endOf(alignment);
          Domain domain = current.getConstraint().domainAt(boundary);

          expansion.setDomain(new Domain(current.getRange(), domain.getValue(), domain.isHorizontal()));
          // Flagged is sticky: once set, every later expansion stays flagged. A change of
          // alignment also sets it.
          expansion.setFlagged(previous.isFlagged() || (previous.getAlignment() != alignment));

          // Compute the hand-over between the lane and the connector
          LaneLink link = new LaneLink(
              edge,
              previous.getConstraint(),
              previous.getDomain(),
              expansion.getDomain(),
              previous.getAlignment(), expansion.getAlignment(), nextIndex);

          expansion.setLink(link);

          // With links of 2 and 3 segments, they start at 0 and 2 and nextIndex ends at 5.
          nextIndex += link.segmentCount();
        }

        previous = expansion;
        nodes.add(expansion);
      }

      if (runtimeBuffers != null) {
        break;
      }
    }
  }

  /**
   * Merges the results of all sub-requests of the given request into a single bucket.
   *
   * @param request  request whose sub-request results are merged
   * @param origin   provides the scale used for the bend costs
   * @param searcher search state that lists the lanes adjacent to a constraint
   * @return merged bucket, or {@code null} if there are no sub-requests or one has no result
   */
  static final Bucket route(
      EdgePathRequest request,
      Grid origin,
      LineLayout searcher) {
    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    Expansion previous = null;
    Bucket bucket;

    List runs = request.getSubRequests();

    // Merge all sub-paths into a single path
    if (runs.isEmpty()) {
      return null;
    } else if (runs.size() == 1) {
      SearchState run = (SearchState) runs.get(0);

      // A single run's result is returned without copying, and it may be null.
      bucket = run.getResult();

      return bucket;
    }

    // The first pass sums run sizes for the capacity and returns null on any missing result before
    // anything is merged.
    int length = 0;

    for (int index = 0; index < runs.size(); index++) {
      SearchState run = (SearchState) runs.get(index);

      bucket = run.getResult();

      if (bucket == null) {
        return null;
      }

      length += bucket.size();

      if (runtimeBuffers != null) {
        break;
      }
    }

    // The capacity is only an estimate: join steps add expansions and dropped duplicates remove
    // them.
    Guard expansions = new Guard();
    LaneLink connector = null;

    // Cost offset added to the costs of each copied run, so costs stay cumulative across runs.
    double cost = 0;
    int startIndex = 0;
    boolean flagged = false;

    for (int index = 0; index < runs.size(); index++) {
      SearchState run = (SearchState) runs.get(index);

      bucket = run.getResult();

      if (runtimeBuffers != null) {
        return bucket;
      }

      int subIndex = 0;

      // Join every run but the first one to the end of the preceding run
      if ((previous != null) && (bucket.size() > 1)) {
        previous.marked = true;

        Expansion boundary = bucket.getNode(0);

        boundary.marked = true;

        // Without a boundary the join uses the second expansion, and copying starts at index 1, so
        // the first expansion is skipped.
        if (boundary.getPrevious() == null) {
          boundary = bucket.getNode(subIndex++ + 1);
        }

        // If the run repeats the last step of the preceding run, drop the duplicate;
        // otherwise extend the preceding path up to the first lane of this run
        if (sameStep(run, (SearchState) runs.get(index - 1), previous, boundary)) {
          // The last copied expansion of the preceding run is dropped, and the boundary's copy
          // takes its place.
          expansions.remove(expansions.size() - 1);
        } else {
          Constraint node = boundary.getPrevious().getConstraint();

          // Steps one lane at a time until the lane named by the boundary is reached. Each step
          // already carries the summed cost and flag.
          while (previous.getConstraint() != node) {
            previous = expandStep(origin, searcher, request, previous, node);

            expansions.add(previous);

            startIndex = previous.getLink().endSegmentIndex();

            cost = previous.getCost();
            flagged = previous.isFlagged();

            if (runtimeBuffers != null) {
              break;
            }
          }

          if (runtimeBuffers != null) {
            continue;
          }

          // Connects the last stepped lane to the boundary expansion. Its cost is added, and any
          // segments it has set the flag.
          connector = new LaneLink(
              request,
              node,
              previous.getDomain(),
              boundary.getDomain(),
              previous.getAlignment(),
              boundary.getAlignment(), startIndex);

          startIndex = connector.endSegmentIndex();
          cost += stepCost(origin, request, connector);
          flagged |= (connector.segmentCount() > 0);
        }
      }

      // Copy the expansions of the run, shifting their costs and link indices
      for (; subIndex < bucket.size(); subIndex++) {
        Expansion cursor = bucket.getNode(subIndex);

        Expansion replacement = new Expansion(cursor.getConstraint());

        replacement.setDomain(cursor.getDomain());
        replacement.setAlignment(cursor.getAlignment());
        // For example, a step cost of 4 within the run and an offset of 10 give 14.
        replacement.setCost(cursor.getCost() + cost);

        flagged |= cursor.isFlagged();

        replacement.setFlagged(flagged);
        replacement.setPrevious(previous);

        // The first copied expansion takes the connector to the preceding run
        if (connector != null) {
          replacement.setLink(connector);
          connector = null;

          // Otherwise shift the segment indices of the existing link
        } else {
          LaneLink link = cursor.getLink();

          if (link != null) {
            replacement.setLink(
                new LaneLink(
                  request,
                  link.geometry(),
                  link.startEdge(),
                  link.endEdge(),
                  link.fromNode(),
                  link.toNode(),
                  startIndex + link.startSegmentIndex()));
          }
        }

        expansions.add(replacement);

        previous = replacement;
      }

      cost += bucket.getCost();

      // The next run's links continue after the last copied link, so that expansion must have a
      // link.
      startIndex = previous.getLink().endSegmentIndex();
    }

    // The total is the last expansion's cost, not the summed offset.
    bucket = new Bucket(expansions, previous.getCost());

    return bucket;
  }

  /**
   * Checks whether the first expansion of the current run repeats the last expansion of the
   * preceding run. This is only possible if one of the runs meets at a default-style port.
   *
   * @param current  current run
   * @param prevpath preceding run
   * @param previous last expansion of the preceding run
   * @param initial  first expansion of the current run
   * @return {@code true} if the two expansions are equivalent
   */
  private static boolean sameStep(
      SearchState current,
      SearchState prevpath,
      Expansion previous,
      Expansion initial) {

    // Only a port node (EdgePortRouter's) at the current run's start or the preceding run's goal
    // allows a match. Otherwise the expansions are not compared.
    if (!(current.getStart().getPayload() instanceof EdgePortRouter.PortMarker)
        && !(prevpath.getGoal().getPayload() instanceof EdgePortRouter.PortMarker)) {
      return false;
    }

    // Constraints must be the same instance, domains approximately equal and alignments equal.
    return (initial.getConstraint() == previous.getConstraint())
        && initial.getDomain().approxEquals(previous.getDomain())
        && (initial.getAlignment()).equals(previous.getAlignment());
  }

  /**
   * Expands the lane by one step toward the requested destination lane and returns the newly
   * generated expansion.
   *
   * @param origin   provides the scale used for the bend costs
   * @param searcher search state that lists the lanes adjacent to a constraint
   * @param request  request of the path currently being reconstructed
   * @param current  expansion to continue from
   * @param target   destination lane
   * @return created expansion
   */
  private static Expansion expandStep(
      Grid origin,
      LineLayout searcher,
      EdgePathRequest request,
      Expansion current,
      Constraint target) {
    Constraint node = current.getConstraint();
    SlotNode[] runtimeBuffers = SearchStage.getSharedBuffers();

    Alignment parallel = current.getAlignment();
    Domain domain = current.getDomain();

    Domain next = null;
    Alignment resume = null;
    Constraint channel = null;

    double cost = Double.POSITIVE_INFINITY;
    boolean illegible = false;
    boolean forward = false;
    boolean backward = false;

    // Each block classifies the target lane against the current lane with a 1E-6 tolerance, for
    // the current alignment.
    if (parallel == Alignment.UP) {
      forward = node.getMinX() >= (target.getMaxX() - 1E-6);
      illegible = node.getMaxY() <= (target.getMinY() + 1E-6);
      backward = node.getMinY() >= (target.getMaxY() - 1E-6);
    }

    if (parallel == Alignment.RIGHT) {
      forward = node.getMaxY() <= (target.getMinY() + 1E-6);
      illegible = node.getMaxX() <= (target.getMinX() + 1E-6);
      backward = node.getMinX() >= (target.getMaxX() - 1E-6);
    }

    if (parallel == Alignment.DOWN) {
      forward = node.getMaxX() <= (target.getMinX() + 1E-6);
      illegible = node.getMinY() >= (target.getMaxY() - 1E-6);
      backward = node.getMaxY() <= (target.getMinY() + 1E-6);
    }

    if (parallel == Alignment.LEFT) {
      forward = node.getMinY() >= (target.getMaxY() - 1E-6);
      illegible = node.getMinX() >= (target.getMaxX() - 1E-6);
      backward = (node.getMaxX() <= (target.getMinX() + 1E-6));
    }

    // Priority: keep the alignment, then turn right, then turn left, and only if none applies
    // reverse.
    resume
        = forward ? parallel
            : illegible ? parallel.turnRight()
                : backward ? parallel.turnLeft()
                    : parallel.opposite();

    Constraint.AnchorKind first = Constraint.AnchorKind.startOf(resume);
    Constraint.AnchorKind last = Constraint.AnchorKind.endOf(resume);

    Domain startDomain = node.domainAt(first);
    Domain endDomain = target.domainAt(last);

    // Trim the backtracking to the current start domain
    if (parallel.isHorizontal() == resume.isHorizontal()) {
      // When the new direction turns, the full anchor domain of the current lane is kept.
      startDomain = Domain.intersect(domain, startDomain);
    }

    List paths = searcher.listLanes(node);

    for (int index = 0; index < paths.size(); index++) {
      Constraint path = (Constraint) paths.get(index);

      if (runtimeBuffers != null) {
        break;
      }

      // Only lanes reached in the chosen alignment are candidates.
      if (resume != AttributeKeys.alignmentBetween(current, path)) {
        continue;
      }

      Domain exitDomain = path.domainAt(last);

      // A candidate must overlap the start domain (zero tolerance).
      if (startDomain.overlaps(exitDomain, 0)) {
        Domain enterDomain = Domain.intersect(startDomain, exitDomain);

        // Prefer to enter the next lane leading to the target lane
        if (enterDomain.overlaps(endDomain, 0)) {
          enterDomain = Domain.intersect(endDomain, enterDomain);

          // Among lanes reaching the target overlap, a later lane replaces the choice only if its
          // entry domain reports a higher getCost(). A cost of 0 marks such a choice.
          if ((next == null) || (next.getInterval().getLength() < enterDomain.getInterval().getLength())) {
            next = enterDomain;
            channel = path;
            cost = 0;
          }

          continue;
        }

        // Otherwise enter at the end of the overlap that faces the target domain
        double value
            = (enterDomain.getMin() < endDomain.getMin()) ? enterDomain.getMax()
                : enterDomain.getMin();

        // The entry is narrowed to the single chosen point.
        enterDomain = new Domain(value, value, enterDomain.getValue(), enterDomain.isHorizontal());

        double stepCost = enterDomain.getInterval().gapTo(endDomain.getInterval());

        // A lane that misses the target replaces the choice only while the chosen domain's own
        // cost is zero and its gap is smaller.
        if ((next == null) || ((next.getInterval().getLength() == 0) && (cost > stepCost))) {
          next = enterDomain;
          channel = path;
          cost = stepCost;
        }
      }
    }

    // The connector's segment numbering continues from the end of the current link.
    LaneLink connector = new LaneLink(request, node, domain, next, parallel, resume,
        current.getLink().endSegmentIndex());
    Expansion expansion = new Expansion(channel);

    expansion.setDomain(next);
    expansion.setAlignment(resume);
    expansion.setCost(current.getCost() + stepCost(origin, request, connector));
    expansion.setFlagged(current.isFlagged() || (connector.segmentCount() > 0));
    expansion.setPrevious(current);
    expansion.setLink(connector);

    return expansion;
  }

  /**
   * Computes the cost of traversing the provided link from its number of segments and the bend
   * cost between its start and end domains.
   *
   * @param origin  provides the scale the bend cost is divided by
   * @param request request whose settings provide the cost weights
   * @param link    traversed link
   * @return cost of the link
   */
  private static double stepCost(
      Grid origin,
      EdgePathRequest request,
      LaneLink link) {
    final CostWeights weights = request.getConfig().getPenaltySettings();

    // For example, 3 segments with length weight 2, plus a bend cost of 40 at scale 10 with
    // heading weight 0.5, give 6 + 2 = 8.
    return (link.segmentCount() * weights.getLengthWeight())
        + ((link.startEdge().bendCost(link.endEdge()) / origin.getSpacing()) * weights.getHeadingWeight());
  }

  /**
   * Returns the ordered list of expansions composing this bucket.
   *
   * @return node list referenced by the bucket (not a copy)
   */
  Guard getNodes() {
    return nodes;
  }

  /**
   * Returns the aggregated cost of traversing the bucket.
   *
   * @return total cost
   */
  public double getCost() {
    return cost;
  }

  /**
   * Returns the expansion node located at the specified index.
   *
   * @param index index of the requested node
   * @return expansion at the given index
   */
  public Expansion getNode(int index) {
    return (Expansion) nodes.get(index);
  }

  /**
   * Replaces the expansion located at the provided index.
   *
   * @param index index to overwrite
   * @param expansion replacement expansion
   */
  public void setNode(int index, Expansion expansion) {
    nodes.set(index, expansion);
  }

  /**
   * Returns the position of the supplied expansion within the bucket.
   *
   * @param expansion expansion to look up
   * @return index of the expansion
   */
  public int indexOf(Expansion expansion) {
    return nodes.indexOf(expansion);
  }

  /**
   * Returns the number of expansions stored in the bucket.
   *
   * @return number of nodes composing the bucket
   */
  public int size() {
    return nodes.size();
  }
}

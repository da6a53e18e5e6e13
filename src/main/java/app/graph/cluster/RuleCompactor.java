/*
 * Compacts each path segment of a layout by rewriting its sequence of direction states with
 * pattern rules, and records each rewrite as a link between ports in two distance matrices.
 * compact stores the context and both matrices in fields that collectMoves, addLinks and the
 * nested rules read, so it must run before any of them. For each segment not in the candidate set,
 * collectMoves turns its edges into a list of ImageStates, and a first pass of reducing rules
 * shrinks that list by two states per match. If the list did not end at exactly four states, a
 * start state is picked, appendChain rebuilds the list from merged ports, and a second pass
 * applies the cheapest 001, 100 and 101 matches. When random is set, the choice of rule order and
 * of start state is random; when it is null, the first choice found is used.
 */
package app.graph.cluster;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.SafeRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The nested rules keep a reference back to this instance and write into its sourceLinks and
 * targetLinks fields, which compact replaces on each call.
 */
class RuleCompactor implements Compactor
{
    /**
     * Set on each compact call; collectMoves queries edge types, orientations, segments and vertex
     * fixedness from it.
     */
    private LayoutContext graph;
    /**
     * One of the two matrices every Port.link call in this class writes to; in collectMoves it
     * supplies the start vertex of EAST or WEST edges and the source vertex of all other edges.
     */
    private DistanceMatrix sourceLinks;
    /**
     * The mirror of sourceLinks: it supplies the source vertex of EAST or WEST edges and the start
     * vertex of all other edges, and receives the other half of the links.
     */
    private DistanceMatrix targetLinks;
    /**
     * Optional set of segments that compact leaves untouched; null means every segment is
     * compacted.
     */
    private Guard           candidates;
    /**
     * Switches between fixed and random choices: null makes findStartState return the first start
     * it meets and applyRules use first-match order; otherwise starts are drawn from it and a coin
     * flip picks the rule order.
     */
    private SafeRandom      random;

    /**
     * Stored by reference and read on the next compact call, so a change to the set between calls
     * changes which segments are skipped.
     */
    public void setCandidates(Guard candidates)
    {
        this.candidates = candidates;
    }

    public SafeRandom getRandom()
    {
        return random;
    }

    public void setRandom(SafeRandom random)
    {
        this.random = random;
    }

    @Override
    public void compact(LayoutContext graph, DistanceMatrix sourceLinks, DistanceMatrix targetLinks)
    {
        this.graph = graph;
        this.sourceLinks = sourceLinks;
        this.targetLinks = targetLinks;

        for (SegmentIterator it = this.graph.segments(); it.hasCurrent();)
        {
            // entries contained in the candidate set are skipped
            if (candidates == null || !candidates.contains(it.current()))
            {
                compactNode(it.current());
            }
            // The iterator advances whether or not the segment was skipped, so a skipped segment
            // cannot stall the loop.
            it.advance();
        }
    }

    /**
     * Runs the two passes for one segment: first the reducing rules, where each success removes
     * two states, then, only if other than four states remain, the chain rebuild and the
     * cost-ordered rules. The flag true selects first-match or random application; false selects
     * applyAllRules.
     */
    private void compactNode(PathCandidate candidate)
    {
        Guard cluster = collectMoves(candidate);
        Guard filtered1 = new Guard();
        boolean applied = false;

        // applyFirstRule tries these in the Guard's cursor order at each position, so where two
        // could match only the one tried first rewrites.
        filtered1.add(new Rule0xxLeft(this));
        filtered1.add(new Rule0xxRight(this));
        filtered1.add(new RuleDispatcher(this));

        applyRules(cluster, filtered1, true);

        // Exactly four remaining states count as done; applyRules has already linked them if all
        // four have direction 0.
        applied = (cluster.size() == 4);

        if (!applied)
        {
            // findStartState rotates the cluster while it searches, and appendChain then rotates
            // again until the chosen start sits last.
            StartState start = findStartState(cluster);
            cluster = appendChain(start, cluster);

            // These three rules reach the cluster only through collectMatches and applyMatch,
            // because applyRules with false uses applyAllRules.
            Guard filtered2 = new Guard();
            filtered2.add(new Rule001(this));
            filtered2.add(new Rule100(this));
            filtered2.add(new Rule101(this));

            applyRules(cluster, filtered2, false);
        }
    }

    /**
     * Turns the segment's edges into ImageStates in edge order, skipping type 2: type 1 yields one
     * state with direction 0, type 3 one with direction 1, type 4 two states with direction 1, and
     * any other type none. The fifth constructor argument is 0 for a fixed source, 1 for a
     * semi-fixed one and 2 otherwise.
     */
    private Guard collectMoves(PathCandidate candidate)
    {
        Guard guard = new Guard();

        for (EdgeIterator it = candidate.edges(); it.hasCurrent();)
        {
            Edge edge = it.edge();

            if (graph.edgeType(edge) != 2)
            {
                DistanceMatrix sl, tl;

                // Horizontal edges take their start vertex from sourceLinks and their source
                // vertex from targetLinks; all other orientations swap the two matrices.
                if (graph.orientation(edge) == NodeOrientation.EAST || graph.orientation(edge) == NodeOrientation.WEST)
                {
                    sl = this.sourceLinks;
                    tl = this.targetLinks;
                } else
                {
                    sl = this.targetLinks;
                    tl = this.sourceLinks;
                }

                // to wraps the edge source's vertex and from the edge's start vertex; the states
                // below are mostly built as (to, from), so they begin at the source side.
                Port from = new Port(sl.startVertexOf(edge));
                Port to = new Port(tl.vertexOf(edge.source()));

                // Fixed is tested after semi-fixed so that a source that is both ends up with 0.
                int oriState = 2;

                if (graph.isSemiFixed(edge.source()))
                    oriState = 1;
                if (graph.isFixed(edge.source()))
                    oriState = 0;

                switch (graph.edgeType(edge))
                {
                    case 1:
                        guard.add(new ImageState(to, from, 0, graph.orientation(edge), oriState));
                        break;

                    case 3:
                        ImageState image = new ImageState(to, from, 1, graph.orientation(edge),
                                oriState);

                        // Free flags are set only on corner sources: setFree follows this edge's
                        // segment and setOppositeFree the segment of the reverse edge.
                        if (graph.isCorner(edge.source()))
                        {
                            if (graph.isFree(graph.segmentOf(edge)))
                            {
                                image.setFree(true);
                            }
                            if (graph.isFree(graph.segmentOf(graph.reverseOf(
                                    edge))))
                            {
                                image.setOppositeFree(true);
                            }
                        }

                        guard.add(image);
                        break;

                    case 4:
                        // The first state runs from to to with the opposite orientation and the
                        // second to to from with the edge's own orientation, so a type-4 edge adds
                        // a pair in both directions.
                        NodeOrientation ori = graph.orientation(edge).opposite();

                        guard.add(new ImageState(from, to, 1, ori, oriState));
                        guard.add(new ImageState(to, from, 1, graph.orientation(edge), oriState));

                        break;
                }
            }
            it.advance();
        }

        return guard;
    }

    /**
     * Rotates the cluster one state per step and uses matchState to track directions. It records a
     * start at each kind-2 state (state 0) and at each direction-0 state that follows a
     * direction-0 state and then exactly one, or three or more, direction-1 states (state 2, 4 or
     * 5). Without random it returns the first start at once, leaving that state last in the
     * cluster. With random it scans one full turn and picks a recorded start uniformly.
     */
    private StartState findStartState(Guard cluster)
    {
        Guard startStates = new Guard();
        StartState firstState = null;
        StartState start = null;
        int matchState = 0;
        ImageState prev = null;
        ImageState it0 = null;

        while (true)
        {
            // prev is the state handled on the previous step and is null on the first; appendChain
            // reads it only for non-zero states, which cannot arise on the first step.
            prev = it0;
            it0 = (ImageState) cluster.elementAt(0);

            // firstState is only set when random is present, so this stop after one full turn
            // applies only to the random case.
            if (firstState != null && firstState.getFrom() == it0)
            {
                break;
            }
            // Reading element 0 and then popping and re-adding it both advances the scan and
            // rotates the cluster by one.
            cluster.pop();
            cluster.add(it0);

            if (it0.getKind() == 2)
            {
                matchState = 0;
                start = new StartState(it0, prev, matchState);

                if (random == null)
                {
                    return start;
                }

                if (firstState == null)
                {
                    firstState = start;
                }
                startStates.add(start);
            }

            // Example: directions 0,1,0 take matchState 0→1→2, so the third state becomes a start
            // with state 2 and matchState drops to 1, letting it open the next pattern; directions
            // 0,1,1,0 reach 3, and the final 0 only resets matchState to 1.
            if (it0.getDir() == 0 && (matchState == 2 || matchState == 4 || matchState == 5))
            {
                start = new StartState(it0, prev, matchState);

                if (random == null)
                {
                    return start;
                }

                if (firstState == null)
                {
                    firstState = start;
                }
                startStates.add(start);
                matchState = 1;
            } else if (it0.getDir() == 1 && (matchState == 4 || matchState == 5))
            {
                matchState = 5;
            } else if (it0.getDir() == 1 && matchState == 3)
            {
                matchState = 4;
            } else if (it0.getDir() == 1 && matchState == 2)
            {
                matchState = 3;
            } else if (it0.getDir() == 1 && matchState == 1)
            {
                matchState = 2;
            } else if (it0.getDir() == 0)
            {
                matchState = 1;
            } else
            {
                matchState = 0;
            }
        }

        // Uniform choice among every start met in the turn; for example, three starts give each
        // one a one-in-three chance.
        start = (StartState) startStates.get(random.nextInt(startStates.size()));

        return start;
    }

    /**
     * Rebuilds the cluster into a new Guard of states between merged ports, starting at the chosen
     * start and going once round while it pops the input. pTo gathers the ports of one run; each
     * finished run is joined to the previous one by a new state, and addLinks records an offset
     * when the run spanned several states. The first run's port is kept as firstPort so that the
     * last run can be closed back onto it.
     */
    Guard appendChain(StartState startState, Guard cluster)
    {
        int pathState = startState.getState();
        ImageState firstState = startState.getFrom();
        ImageState beforeState = startState.getTo();

        // Rotates the cluster until the chosen start state is at its tail (peek reads the last
        // state), so the chain below ends with it. This loops forever if the start state is not in
        // the cluster.
        while (cluster.peek() != firstState)
        {
            cluster.add(cluster.pop());
        }

        ImageState lastState = firstState;

        Port firstPort = null;
        Port pFrom = null;
        NodeOrientation cOri = null;
        Port pTo = new Port();

        // A start found by pattern (state 2, 4 or 5) also merges the end of the state before it; a
        // kind-2 start with state 0 adds only its own start port.
        if (pathState != 0) {
            pTo.merge(beforeState.getEnd().contents());
        }
        pTo.merge(lastState.getStart().contents());

        Guard result = new Guard();

        // cDir and cOri describe the run just closed and are used for the state emitted when the
        // next run closes, or by the closing state after the loop.
        int cDir = -1;
        ImageState curState = null;
        ImageState prevState = null;
        Port lastPort = null;

        // Each pass builds one merged port from a run of states and emits an ImageState joining it
        // to the previous merged port. The loop ends when the state consumed is the start state,
        // which the rotation above put after every other state.
        while (curState != lastState)
        {
            // cState tracks the direction pattern of the current run: 0 wants direction 0, 1 then
            // wants direction 1, 2 accepts another direction 1, and 3 accepts a direction 0 that
            // restarts the pattern. The run ends at the first state that leaves cState unchanged.
            int cState = 0;
            Port to = null;

            // consume states as long as each one advances the pattern state
            while (true)
            {
                prevState = curState;
                curState = (ImageState) cluster.elementAt(0);
                cluster.pop();

                // Holds the start port of the run's first state; it is compared with the last
                // consumed state below to tell a one-state run from a longer one.
                if (to == null)
                {
                    to = curState.getStart();
                }

                // A kind-2 state closes the run at once, before the pattern switch is consulted.
                if (curState.getKind() == 2)
                {
                    cState = -1;
                    break;
                }

                int lastCState = cState;

                switch (cState) {
                    case 0:
                        if (curState.getDir() == 0)
                        {
                            cState = 1;
                        }
                        break;
                    case 1:
                        if (curState.getDir() == 1)
                        {
                            // Merging here and in case 3 folds the start ports of the pattern's
                            // turning states into the current run's port.
                            pTo.merge(curState.getStart().contents());
                            cState = 2;
                        }
                        break;
                    case 2:
                        if (curState.getDir() == 1)
                        {
                            cState = 3;
                        }
                        break;
                    case 3:
                        if (curState.getDir() == 0)
                        {
                            cState = 0;
                            pTo.merge(curState.getStart().contents());
                        }
                        break;
                }

                // Example: directions 0,1,0 go 0→1→2, and the second 0 leaves cState at 2, ending
                // the run; directions 0,1,1,1 go 0→1→2→3, and the fourth state leaves it at 3.
                if (lastCState == cState) {
                    break;
                }
            }

            // The first run is not emitted: its port becomes firstPort and its first start port
            // becomes lastPort, and both are used only by the closing state after the loop.
            if (firstPort == null)
            {
                firstPort = pTo;
                lastPort = to;
            } else
            {
                // Joins the previous run's port to this one with the direction and orientation
                // saved when the previous run closed.
                ImageState is = new ImageState(pFrom, pTo, cDir, cOri, 2);

                result.add(is);
                // Links are added only when the run spanned several states, which shows as its
                // first start port differing from the last consumed state's.
                if (to != curState.getStart())
                {
                    addLinks(cOri, pFrom, to);
                }
            }

            // The current run's port becomes the next state's origin, and a fresh port is seeded
            // below from the state that ended the run.
            pFrom = pTo;
            pTo = new Port();

            switch (cState)
            {
                case -1:
                    pTo.merge(curState.getStart().contents());
                    cOri = curState.getOrientation();
                    cDir = curState.getDir();
                    break;
                case 0:
                case 1:
                    // A run that ends in cState 0 or 1 met a direction-1 state where direction 0
                    // was expected, or two direction-0 states in a row; the chain rejects both
                    // patterns with this exception.
                    throw new RuntimeException("Consistency error: State == "
                            + cState);
                case 2:
                    // The run ended on a direction-0 state, so the new port merges the end of the
                    // state before it with the start of the ending state, and the next state gets
                    // direction 0.
                    pTo.merge(prevState.getEnd().contents());
                    pTo.merge(curState.getStart().contents());
                    cOri = curState.getOrientation();
                    cDir = 0;
                    break;
                case 3:
                {
                    // The run ended on a repeated direction-1 state, so one more state is taken
                    // from the cluster to decide how the next port is formed.
                    pTo.merge(curState.getEnd().contents());
                    ImageState it0 = (ImageState) cluster.elementAt(0);
                    cluster.pop();
                    // A following direction-0 state is folded into the new port, and the next
                    // state will carry direction 1 and that state's orientation.
                    if (it0.getDir() == 0)
                    {
                        pTo.merge(it0.getStart().contents());
                        cDir = 1;
                        cOri = it0.getOrientation();
                        curState = it0;
                    } else {
                        // Otherwise an extra direction-1 state with the opposite orientation is
                        // emitted at once, and the next port combines the start ports of the two
                        // direction-1 states.
                        cDir = 1;
                        cOri = curState.getOrientation();
                        NodeOrientation to_from;
                        to_from = cOri.opposite();

                        ImageState is = new ImageState(pFrom, pTo, 1,
                                to_from, 2);

                        result.add(is);

                        pFrom = pTo;
                        pTo = new Port();

                        pTo.merge(curState.getStart().contents());
                        ImageState igg = (ImageState) cluster.elementAt(0);
                        cluster.pop();

                        pTo.merge(igg.getStart().contents());
                        curState = igg;
                    }
                    break;
                }
            }
        }

        // Closes the chain from the last run's port back to firstPort and links it against the
        // first run's first start port.
        ImageState is = new ImageState(pFrom, firstPort, cDir, cOri, 2);
        result.add(is);
        addLinks(cOri, pFrom, lastPort);

        return result;
    }

    /**
     * Records an offset between two ports for each compass component of the opposite of the given
     * orientation: EAST and WEST write sourceLinks, SOUTH and NORTH write targetLinks, each with
     * the port order that matches the component. An opposite that includes two components writes
     * both links, and a null orientation adds nothing.
     */
    private void addLinks(NodeOrientation oris, Port start, Port dest)
    {
        if (oris == null)
        {
            return;
        }
        NodeOrientation ori = oris.opposite();

        if (ori.includes(NodeOrientation.EAST))
        {
            Port.link(sourceLinks, start, dest, 1);
        }
        if (ori.includes(NodeOrientation.WEST))
        {
            Port.link(sourceLinks, dest, start, 1);
        }
        if (ori.includes(NodeOrientation.SOUTH))
        {
            Port.link(targetLinks, dest, start, 1);
        }
        if (ori.includes(NodeOrientation.NORTH))
        {
            Port.link(targetLinks, start, dest, 1);
        }
    }

    /**
     * Rewrites guard in place, then, if exactly four states remain and all four have direction 0,
     * links the state with an EAST component to its neighbours. With riskyRules set, a random
     * source flips a coin between random and first-match order, and without one first-match order
     * is used; riskyRules false always uses applyAllRules.
     */
    private void applyRules(Guard guard, Guard rules, boolean riskyRules)
    {
        boolean hasRandom = random != null;
        if (riskyRules)
        {
            if (hasRandom && random.nextBoolean())
            {
                applyRandomRule(guard, rules);
            } else
            {
                applyFirstRule(guard, rules);
            }
        } else
        {
            applyAllRules(guard, rules);
        }
        if (guard.size() == 4)
        {
            ImageState[] nodes = new ImageState[4];
            nodes[0] = (ImageState) guard.elementAt(0);
            nodes[1] = (ImageState) guard.elementAt(1);
            nodes[2] = (ImageState) guard.elementAt(2);
            nodes[3] = (ImageState) guard.elementAt(3);
            if (nodes[0].getDir() != 0)
                return;
            if (nodes[1].getDir() != 0)
                return;
            if (nodes[2].getDir() != 0)
                return;
            if (nodes[3].getDir() != 0)
                return;
            // soPos is the first of the four whose orientation includes EAST; (soPos+1)%4 and
            // (soPos+3)%4 are the states after and before it in cyclic order, for example 3 and 1
            // when soPos is 2.
            int soPos = 0;
            for (; soPos < 4; soPos++)
            {
                if (nodes[soPos].getOrientation().includes(NodeOrientation.EAST))
                {
                    break;
                }
            }
            // The next state's start is tied to this state's end in targetLinks, and the previous
            // state's end to this state's start in sourceLinks.
            Port.link(targetLinks, nodes[(soPos + 1) % 4].getStart(),
                    nodes[soPos].getEnd(), 1);
            Port.link(sourceLinks, nodes[(soPos + 3) % 4].getEnd(),
                    nodes[soPos].getStart(), 1);
        }
    }

    /**
     * Tries one randomly drawn rule at every rotation of guard. A success restarts with a fresh
     * random rule and clears the tried set; a full turn with no success marks the rule as tried
     * and draws another from the untried ones. Returns once every rule has failed for a full turn
     * since the last success.
     */
    private void applyRandomRule(Guard guard, Guard rules)
    {
        Rule[] availableRules = new Rule[rules.size()];
        int i = 0;
        // The rules are copied from tail to head, so indices follow reverse list order; the draw
        // is uniform, so this order does not affect the odds.
        for (ListNode lit = rules.tail(); lit != null; lit = lit.prev(), i++)
        {
            availableRules[i] = (Rule) lit.getData();
        }
        int jobs = 0;
        int targetJobs = guard.size();
        int rid = random.nextInt(availableRules.length);
        boolean[] ruleTried = new boolean[availableRules.length];
        int aborts = 0;
        Rule ruleTest = availableRules[rid];
        // jobs counts rotations since the last success or rule switch, and targetJobs is the list
        // length at that point, so reaching it means every position was tried.
        while (jobs < targetJobs)
        {
            if (ruleTest.apply(guard))
            {
                jobs = 0;
                targetJobs = guard.size();
                rid = random.nextInt(availableRules.length);
                ruleTest = availableRules[rid];
                ruleTried = new boolean[availableRules.length];
                aborts = 0;
                continue;
            }
            // No match at this position, so rotate by one to give the rule the next window.
            guard.add(guard.pop());
            jobs++;
            if (jobs != targetJobs)
            {
                continue;
            }
            ruleTried[rid] = true;
            aborts++;
            if (aborts >= availableRules.length)
            {
                return;
            } else
            {
                jobs = 0;
                targetJobs = guard.size();
                // Example: with three rules and one aborted, selector holds the two untried
                // indices and one of them is drawn.
                int[] selector = new int[availableRules.length - aborts];
                int p = 0;
                for (int i2 = 0; i2 < availableRules.length; i2++)
                {
                    if (!ruleTried[i2])
                    {
                        selector[p++] = i2;
                    }
                }
                rid = selector[random.nextInt(selector.length)];
                ruleTest = availableRules[rid];
            }
        }
    }

    /**
     * At each rotation tries the rules in order until one applies; a success resets the count to
     * the new length without rotating, so the changed head is tried again, and a failure rotates
     * by one. It ends after a full turn with no success. Each rule compactNode passes here removes
     * two states per success and needs at least four, so the loop ends.
     */
    private void applyFirstRule(Guard guard, Guard rules)
    {
        int jobs = 0;
        int targetJobs = guard.size();
        while (jobs < targetJobs)
        {
            boolean wayForward = false;
            for (Cursor2 it2 = rules.cursor(); it2
                    .hasCurrent() && !wayForward; it2.advance())
            {
                Rule testRule = (Rule) it2.current();
                wayForward = testRule.apply(guard);
            }
            if (wayForward)
            {
                jobs = 0;
                targetJobs = guard.size();
            } else
            {
                guard.add(guard.pop());
                jobs++;
            }
        }
    }

    /**
     * Repeats rounds: it collects every match of every rule at every rotation, keeps those of
     * lowest cost, ties included, and applies each one whose four states are still active. Rounds
     * continue while any match was found. For example, costs 8, 5 and 5 leave the two matches of
     * cost 5, applied in collection order.
     */
    private void applyAllRules(Guard guard, Guard rules)
    {
        ArrayList<Object> matches = new ArrayList<>();
        do
        {
            matches.clear();
            for (Cursor2 it2 = rules.cursor(); it2.hasCurrent(); it2.advance())
            {
                Rule rule = (Rule) it2.current();
                matches.addAll(rule.collectMatches(guard));
            }

            ArrayList<PendingMatch> tops = new ArrayList<>();
            double best = Double.MAX_VALUE;
            for (Object candidate : matches)
            {
                PendingMatch match = (PendingMatch) candidate;
                if (best > match.cost)
                {
                    best = match.cost;
                    tops.clear();
                    tops.add(match);
                } else if (best == match.cost)
                {
                    tops.add(match);
                }
            }

            if (!tops.isEmpty())
            {
                for (PendingMatch top : tops)
                {
                    // A match that shares a state deactivated by a match applied earlier in this
                    // round fails its check and is skipped.
                    top.applyIfAllMarked(guard);
                }
            }
        } while (!matches.isEmpty());
    }

    /**
     * Steps to the following cell and wraps to the head after the last one, so the guard is walked
     * as a cycle; applyMatch relies on this when a window runs past the list's end.
     */
    static final ListNode nextOrHead(ListNode start, Guard guard)
    {
        ListNode next;
        if ((next = start.next()) == null)
        {
            next = guard.head();
        }
        return next;
    }

    /**
     * Four consecutive states found by collectMatches: first is the state in cell node, and second
     * to fourth follow it cyclically. cost is the summed length of the two middle states, so
     * lengths 3 and 5 give 8, and applyAllRules applies only the lowest-cost matches of each
     * round.
     */
    static class PendingMatch
    {
        final ImageState first;
        final ImageState second;
        final ImageState third;
        final ImageState fourth;
        final ListNode node;
        final double cost;
        private final Rule rule;

        PendingMatch(ImageState first, ImageState second, ImageState third, ImageState fourth, ListNode node, Rule rule)
        {
            this.first = first;
            this.second = second;
            this.third = third;
            this.fourth = fourth;
            this.node = node;
            this.rule = rule;
            this.cost = second.getLength() + third.getLength();
        }

        /**
         * Applies only while all four states are active; applyMatch clears the flag on the three
         * states it replaces or removes.
         */
        void applyIfAllMarked(Guard guard)
        {
            if (first.active && second.active && third.active && fourth.active)
            {
                rule.applyMatch(this, guard);
            }
        }
    }

    /**
     * Base for the rewrite rules over the state list. apply rewrites at the current head and
     * reports success; matches and applyMatch serve applyAllRules, and their defaults match
     * nothing and change nothing, so a rule that does not override them yields no pending matches.
     */
    static abstract class Rule
    {
        public abstract boolean apply(Guard guard);

        void applyMatch(PendingMatch match, Guard guard)
        {
        }

        boolean matches(ImageState first, ImageState second, ImageState third)
        {
            return false;
        }

        /**
         * matches receives the three states after start, and the state at start becomes the
         * match's first, so the window is kept in list order.
         */
        PendingMatch createMatch(ListNode start, ImageState first, ImageState second, ImageState third)
        {
            if (!matches(first, second, third))
            {
                return null;
            }
            ImageState fourth = (ImageState) start.getData();
            return new PendingMatch(fourth, first, second, third, start, this);
        }

        /**
         * Checks the window at each cell once, moving the head cell to the end after each check.
         * After size moves the list is back in its original order, so the saved cells still have
         * the neighbours applyMatch expects.
         */
        List<Object> collectMatches(Guard guard)
        {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < guard.size(); ++i)
            {
                ListNode secondNode = guard.head().next();
                ImageState first = (ImageState) secondNode.getData();
                ListNode thirdNode = secondNode.next();
                ImageState second = (ImageState) thirdNode.getData();
                ImageState third = (ImageState) thirdNode.next().getData();
                PendingMatch match = createMatch(guard.head(), first, second,
                        third);
                if (match != null)
                {
                    list.add(match);
                }
                ListNode stack = guard.head();
                guard.removeCell(stack);
                guard.addCell(stack);
            }
            return list;
        }
    }

    /**
     * Matches a direction-1, kind-2 head followed by two direction-0, kind-1 states and a
     * direction-0 state. It drops the first three and adds one direction-0 state from the fourth's
     * start to the head's start, a net loss of two states, then links the fourth's end to the
     * head's start.
     */
    static class Rule0xxLeft extends Rule
    {
        private final RuleCompactor compactor;

        Rule0xxLeft(RuleCompactor aThis)
        {
            compactor = aThis;
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 4)
            {
                return false;
            }

            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();

            if (is4.getDir() == 0 && is3.getDir() == 0 && is2.getDir() == 0
                    && is1.getDir() == 1 && is1.getKind() == 2 && is3.getKind() == 1
                    && is2.getKind() == 1)
            {
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.add(new ImageState(is4.getStart(), is1.getStart(), 0, is1.getOrientation(),
                        2));

                Port source = is4.getEnd();
                Port target = is1.getStart();

                // The first of SOUTH, NORTH, WEST and EAST included in the second state's
                // orientation chooses the matrix and port order; with none of them the rewrite
                // still counts as a success, with no link.
                if (is2.getOrientation().includes(NodeOrientation.SOUTH))
                {
                    Port.link(compactor.sourceLinks, source, target, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.NORTH))
                {
                    Port.link(compactor.sourceLinks, target, source, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.WEST))
                {
                    Port.link(compactor.targetLinks, target, source, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.EAST))
                {
                    Port.link(compactor.targetLinks, source, target, 1);
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Matches a direction-0 head, two direction-0, kind-1 states and then a direction-1, kind-2
     * state. All four are removed and replaced by a direction-0 state from the fourth's end to the
     * second's start, followed by the old head, so the list shrinks by two and the head moves to
     * the back.
     */
    static class Rule0xxRight extends Rule
    {
        private final RuleCompactor compactor;

        Rule0xxRight(RuleCompactor aThis)
        {
            compactor = aThis;
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 4)
            {
                return false;
            }

            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();

            if (is4.getDir() == 1 && is3.getDir() == 0 && is2.getDir() == 0
                    && is1.getDir() == 0 && is4.getKind() == 2 && is3.getKind() == 1
                    && is2.getKind() == 1)
            {
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.add(new ImageState(is4.getEnd(), is2.getStart(), 0, is2.getOrientation(),
                        2));
                guard.add(is1);

                Port source = is4.getEnd();
                Port target = is1.getStart();

                // Here the fourth state's orientation, not the second's, chooses the matrix and
                // port order for the link from its end to the head's start.
                if (is4.getOrientation().includes(NodeOrientation.SOUTH))
                {
                    Port.link(compactor.sourceLinks, source, target, 1);
                    return true;
                }
                if (is4.getOrientation().includes(NodeOrientation.NORTH))
                {
                    Port.link(compactor.sourceLinks, target, source, 1);
                    return true;
                }
                if (is4.getOrientation().includes(NodeOrientation.WEST))
                {
                    Port.link(compactor.targetLinks, target, source, 1);
                    return true;
                }
                if (is4.getOrientation().includes(NodeOrientation.EAST))
                {
                    Port.link(compactor.targetLinks, source, target, 1);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Same rewrite and linking as Rule0xxLeft, but it also requires the fourth state to have
     * direction 1 and kind 2, the 1-0-0-1 pattern; RuleDispatcher creates and calls it.
     */
    static class Rule1000Left extends Rule
    {
        private final RuleCompactor compactor;

        Rule1000Left(RuleCompactor aThis)
        {
            compactor = aThis;
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 4)
            {
                return false;
            }
            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();
            if (is4.getDir() == 1 && is3.getDir() == 0 && is2.getDir() == 0
                    && is1.getDir() == 1 && is4.getKind() == 2 && is3.getKind() == 1
                    && is2.getKind() == 1 && is1.getKind() == 2)
            {
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.add(new ImageState(is4.getStart(), is1.getStart(), 0, is1.getOrientation(),
                        2));

                Port source = is4.getEnd();
                Port target = is1.getStart();

                if (is2.getOrientation().includes(NodeOrientation.SOUTH))
                {
                    Port.link(compactor.sourceLinks, source, target, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.NORTH))
                {
                    Port.link(compactor.sourceLinks, target, source, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.WEST))
                {
                    Port.link(compactor.targetLinks, target, source, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.EAST))
                {
                    Port.link(compactor.targetLinks, source, target, 1);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * For the same 1-0-0-1 pattern, it rewrites like Rule0xxRight: the four states become a
     * direction-0 state from the fourth's end to the second's start, plus the old head moved to
     * the back. For each orientation of the second state its link runs the other way from
     * Rule1000Left's.
     */
    static class Rule1001Left extends Rule
    {
        private final RuleCompactor compactor;

        Rule1001Left(RuleCompactor aThis)
        {
            compactor = aThis;
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 4)
            {
                return false;
            }
            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();
            if (is4.getDir() == 1 && is3.getDir() == 0 && is2.getDir() == 0
                    && is1.getDir() == 1 && is4.getKind() == 2 && is3.getKind() == 1
                    && is2.getKind() == 1 && is1.getKind() == 2)
            {
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.add(new ImageState(is4.getEnd(), is2.getStart(), 0, is2.getOrientation(),
                        2));
                guard.add(is1);

                Port source = is4.getEnd();
                Port target = is1.getStart();

                if (is2.getOrientation().includes(NodeOrientation.SOUTH))
                {
                    Port.link(compactor.sourceLinks, target, source, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.NORTH))
                {
                    Port.link(compactor.sourceLinks, source, target, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.WEST))
                {
                    Port.link(compactor.targetLinks, source, target, 1);
                    return true;
                }
                if (is2.getOrientation().includes(NodeOrientation.EAST))
                {
                    Port.link(compactor.targetLinks, target, source, 1);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Chooses between the two 1-0-0-1 rewrites: a short-mergeable head selects Rule1000Left,
     * otherwise a long-mergeable fourth state selects Rule1001Left, and with neither an exception
     * is thrown. It needs at least six states, more than the delegates' own minimum of four.
     */
    static class RuleDispatcher extends Rule
    {
        private final RuleCompactor compactor;
        private Rule1000Left        rule1000Left;
        private Rule1001Left        rule1001Left;

        public RuleDispatcher(RuleCompactor aThis)
        {
            compactor = aThis;
            rule1000Left = new Rule1000Left(compactor);
            rule1001Left = new Rule1001Left(compactor);
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 6)
            {
                return false;
            }
            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();
            if (is4.getDir() == 1 && is3.getDir() == 0 && is2.getDir() == 0
                    && is1.getDir() == 1 && is4.getKind() == 2 && is3.getKind() == 1
                    && is2.getKind() == 1 && is1.getKind() == 2)
            {
                if (is1.isShortMergeable())
                {
                    return rule1000Left.apply(guard);
                } else if (is4.isLongMergeable())
                {
                    return rule1001Left.apply(guard);
                } else
                {
                    throw new RuntimeException(
                            "Cannot dispatch 1001 rule in KanCompactor !");
                }
            }
            return false;
        }
    }

    /**
     * Pattern 0-0-1 on the three states after the head. applyMatch keeps the head but shortens it
     * by the third state's length, writes a merged direction-0 state into the second's cell and
     * removes the next two cells.
     */
    static class Rule001 extends Rule
    {
        private final RuleCompactor compactor;

        Rule001(RuleCompactor aThis)
        {
            compactor = aThis;
        }

        @Override
        public String toString()
        {
            return "001";
        }

        @Override
        boolean matches(ImageState first, ImageState second, ImageState third)
        {
            return third.getDir() == 1 && second.getDir() == 0
                    && first.getDir() == 0;
        }

        @Override
        void applyMatch(PendingMatch data, Guard guard)
        {
            // Example: head 10, second 2, third 3 and fourth 4 shorten the head to 7 and give the
            // merged state 2 + 4 = 6.
            data.first.adjustLength(-data.third.getLength());
            double jamsLength = data.second.getLength() + data.fourth.getLength();
            ImageState newState = new ImageState(data.fourth.getEnd(), data.second.getStart(),
                    0, data.second.getOrientation(), 2, jamsLength);
            // Reusing the second's cell keeps the merged state right after the head, and
            // nextOrHead wraps, so windows that cross the list end work too.
            ListNode start = nextOrHead(data.node, guard);
            start.setData(newState);
            start = nextOrHead(start, guard);
            guard.removeCell(start);
            start = nextOrHead(start, guard);
            guard.removeCell(start);
            // Deactivating the three consumed states stops overlapping matches of the same round
            // from applying.
            data.second.active = false;
            data.third.active = false;
            data.fourth.active = false;
            Port secondPoint = data.fourth.getEnd();
            Port endPoint = data.fourth.getStart();
            Port startPoint = data.third.getStart();
            Port middlePoint = data.second.getStart();
            // Two links per match, from the third's start to the fourth's end and from the
            // fourth's start to the second's start; the first of SOUTH, NORTH, WEST and EAST in
            // the fourth's orientation chooses matrices and port order.
            if (data.fourth.getOrientation().includes(NodeOrientation.SOUTH))
            {
                Port.link(compactor.sourceLinks, startPoint, secondPoint, 1);
                Port.link(compactor.targetLinks, endPoint, middlePoint, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.NORTH))
            {
                Port.link(compactor.sourceLinks, secondPoint, startPoint, 1);
                Port.link(compactor.targetLinks, middlePoint, endPoint, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.WEST))
            {
                Port.link(compactor.targetLinks, secondPoint, startPoint, 1);
                Port.link(compactor.sourceLinks, endPoint, middlePoint, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.EAST))
            {
                Port.link(compactor.targetLinks, startPoint, secondPoint, 1);
                Port.link(compactor.sourceLinks, middlePoint, endPoint, 1);
                return;
            }
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 4)
            {
                return false;
            }
            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();
            if (is4.getDir() == 1 && is3.getDir() == 0 && is2.getDir() == 0)
            {
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.add(new ImageState(is4.getEnd(), is2.getStart(), 0, is2.getOrientation(),
                        2));
                guard.add(is1);

                Port core = is4.getEnd();
                Port target1 = is2.getStart();
                Port start = is3.getStart();
                Port target = is4.getStart();

                if (is4.getOrientation().includes(NodeOrientation.SOUTH))
                {
                    Port.link(compactor.sourceLinks, start, core, 1);
                    Port.link(compactor.targetLinks, target, target1, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.NORTH))
                {
                    Port.link(compactor.sourceLinks, core, start, 1);
                    Port.link(compactor.targetLinks, target1, target, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.WEST))
                {
                    Port.link(compactor.targetLinks, core, start, 1);
                    Port.link(compactor.sourceLinks, target, target1, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.EAST))
                {
                    Port.link(compactor.targetLinks, start, core, 1);
                    Port.link(compactor.sourceLinks, target1, target, 1);
                }
                return true;
            }
            return false;
        }

    }

    /**
     * Pattern 1-0-0 on the three states after the head. applyMatch lengthens the head by the
     * third's length and gives the merged direction-0 state the fourth's length minus the
     * second's, clamped at zero.
     */
    static class Rule100 extends Rule
    {
        private final RuleCompactor compactor;

        Rule100(RuleCompactor aThis)
        {
            compactor = aThis;
        }

        @Override
        public String toString()
        {
            return "100";
        }

        @Override
        boolean matches(ImageState first, ImageState second, ImageState third)
        {
            return third.getDir() == 0 && second.getDir() == 0
                    && first.getDir() == 1;
        }

        @Override
        void applyMatch(PendingMatch data, Guard guard)
        {
            data.first.adjustLength(data.third.getLength());

            // Example: fourth 7 and second 4 give 3, while fourth 2 and second 5 give -3, which is
            // clamped to 0.
            double jamsLength = data.fourth.getLength() - data.second.getLength();
            jamsLength = Math.max(0, jamsLength);
            ImageState newState = new ImageState(data.fourth.getEnd(), data.second.getStart(),
                    0, data.second.getOrientation(), 2, jamsLength);
            ListNode start = nextOrHead(data.node, guard);
            start.setData(newState);
            start = nextOrHead(start, guard);
            guard.removeCell(start);
            start = nextOrHead(start, guard);
            guard.removeCell(start);
            data.second.active = false;
            data.third.active = false;
            data.fourth.active = false;

            Port core = data.fourth.getEnd();
            Port target1 = data.second.getStart();
            Port start2 = data.third.getStart();
            Port target = data.fourth.getStart();

            // These are the same two links Rule001 adds for each orientation, written in the other
            // order.
            if (data.fourth.getOrientation().includes(NodeOrientation.SOUTH))
            {
                Port.link(compactor.targetLinks, target, target1, 1);
                Port.link(compactor.sourceLinks, start2, core, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.NORTH))
            {
                Port.link(compactor.targetLinks, target1, target, 1);
                Port.link(compactor.sourceLinks, core, start2, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.WEST))
            {
                Port.link(compactor.sourceLinks, target, target1, 1);
                Port.link(compactor.targetLinks, core, start2, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.EAST))
            {
                Port.link(compactor.sourceLinks, target1, target, 1);
                Port.link(compactor.targetLinks, start2, core, 1);
                return;
            }
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 4)
            {
                return false;
            }
            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();
            if (matches(is2, is3, is4))
            {
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.add(new ImageState(is4.getEnd(), is2.getStart(), 0, is2.getOrientation(),
                        2));
                guard.add(is1);

                Port core = is4.getEnd();
                Port target1 = is2.getStart();
                Port start = is3.getStart();
                Port target = is4.getStart();

                if (is4.getOrientation().includes(NodeOrientation.SOUTH))
                {
                    Port.link(compactor.targetLinks, target, target1, 1);
                    Port.link(compactor.sourceLinks, start, core, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.NORTH))
                {
                    Port.link(compactor.targetLinks, target1, target, 1);
                    Port.link(compactor.sourceLinks, core, start, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.WEST))
                {
                    Port.link(compactor.sourceLinks, target, target1, 1);
                    Port.link(compactor.targetLinks, core, start, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.EAST))
                {
                    Port.link(compactor.sourceLinks, target1, target, 1);
                    Port.link(compactor.targetLinks, start, core, 1);
                }
                return true;
            }
            return false;
        }

    }

    /**
     * Pattern 1-0-1 after the head. applyMatch lengthens the head by the third's length, and the
     * merged state gets direction 1, unlike the other two rules, with the second's plus the
     * fourth's length; its links match Rule100's.
     */
    static class Rule101 extends Rule
    {
        private final RuleCompactor compactor;

        Rule101(RuleCompactor aThis)
        {
            compactor = aThis;
        }

        @Override
        public String toString()
        {
            return "101";
        }

        @Override
        boolean matches(ImageState first, ImageState second, ImageState third)
        {
            return third.getDir() == 1 && second.getDir() == 0
                    && first.getDir() == 1;
        }

        @Override
        void applyMatch(PendingMatch data, Guard guard)
        {
            // Example: head 10, second 2, third 3 and fourth 4 make the head 13 and give the
            // merged state 2 + 4 = 6.
            data.first.adjustLength(data.third.getLength());
            double jamsLength = data.second.getLength() + data.fourth.getLength();
            ImageState newState = new ImageState(data.fourth.getEnd(), data.second.getStart(),
                    1, data.second.getOrientation(), 2, jamsLength);
            ListNode start = nextOrHead(data.node, guard);
            start.setData(newState);
            start = nextOrHead(start, guard);
            guard.removeCell(start);
            start = nextOrHead(start, guard);
            guard.removeCell(start);
            data.second.active = false;
            data.third.active = false;
            data.fourth.active = false;
            Port core = data.fourth.getEnd();
            Port target = data.fourth.getStart();
            Port start2 = data.third.getStart();
            Port target1 = data.second.getStart();
            if (data.fourth.getOrientation().includes(NodeOrientation.SOUTH))
            {
                Port.link(compactor.targetLinks, target, target1, 1);
                Port.link(compactor.sourceLinks, start2, core, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.NORTH))
            {
                Port.link(compactor.targetLinks, target1, target, 1);
                Port.link(compactor.sourceLinks, core, start2, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.WEST))
            {
                Port.link(compactor.sourceLinks, target, target1, 1);
                Port.link(compactor.targetLinks, core, start2, 1);
                return;
            }
            if (data.fourth.getOrientation().includes(NodeOrientation.EAST))
            {
                Port.link(compactor.sourceLinks, target1, target, 1);
                Port.link(compactor.targetLinks, start2, core, 1);
                return;
            }
        }

        @Override
        public boolean apply(Guard guard)
        {
            if (guard.size() < 4)
            {
                return false;
            }
            ListNode node = guard.head();
            ImageState is1 = (ImageState) node.getData();
            ListNode node2 = node.next();
            ImageState is2 = (ImageState) node2.getData();
            ListNode node3 = node2.next();
            ImageState is3 = (ImageState) node3.getData();
            ImageState is4 = (ImageState) node3.next().getData();
            if (matches(is2, is3, is4))
            {
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.removeHead();
                guard.add(new ImageState(is4.getEnd(), is2.getStart(), 1, is2.getOrientation(),
                        2));
                guard.add(is1);
                Port core = is4.getEnd();
                Port target = is4.getStart();
                Port start = is3.getStart();
                Port target1 = is2.getStart();
                if (is4.getOrientation().includes(NodeOrientation.SOUTH))
                {
                    Port.link(compactor.targetLinks, target, target1, 1);
                    Port.link(compactor.sourceLinks, start, core, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.NORTH))
                {
                    Port.link(compactor.targetLinks, target1, target, 1);
                    Port.link(compactor.sourceLinks, core, start, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.WEST))
                {
                    Port.link(compactor.sourceLinks, target, target1, 1);
                    Port.link(compactor.targetLinks, core, start, 1);
                } else if (is4.getOrientation().includes(NodeOrientation.EAST))
                {
                    Port.link(compactor.sourceLinks, target1, target, 1);
                    Port.link(compactor.targetLinks, start, core, 1);
                }
                return true;
            }
            return false;
        }

    }

    /**
     * Marks where appendChain begins. from is the state rotated to the last place before the
     * rebuild, to is the state seen just before it during the scan, and state is the
     * findStartState pattern value: 0 for kind-2 starts and 2, 4 or 5 for pattern starts.
     */
    static class StartState
    {
        private final ImageState from;
        private final ImageState to;
        private final int        state;

        StartState(ImageState from, ImageState to, int state)
        {
            this.from = from;
            this.to = to;
            this.state = state;
        }

        public ImageState getFrom()
        {
            return from;
        }

        public ImageState getTo()
        {
            return to;
        }

        public int getState()
        {
            return state;
        }
    }

}

package app.layout2;

import app.graph2.CircularBuffer;
import app.graph2.Edge;
import app.graph2.Executor;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSorter;
import app.graph2.SafeRandom;
import app.graph2.TaskRunner;
import app.layout.AbstractLayout;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;
import app.layout.NodeStyleKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multilevel force-directed layout. The nodes are grouped into a hierarchy of
 * levels; the coarsest level is placed first, and every finer level is
 * positioned from the level above it and then refined with force iterations.
 */
public class ForceDirectedLayout2 extends AbstractLayout {
    /**
     * For every level L, the first levelSizes[L] entries of nodesByLevel are exactly the nodes
     * whose levelOfNode is at least L, so each level is a prefix of the level below it.
     * levelOfNode is indexed by node.index(). relaxLevel and the placement loop in applyLayout
     * depend on this prefix layout.
     */
    static final class Hierarchy {
        int levelCount; // How many levels there are
        int[] levelSizes; // How many nodes at each level
        Node2[] nodesByLevel; // Nodes sorted by level
        int[] levelOfNode; // Record each node's level
    }
    
    private static class SweepTask implements Runnable {
        private boolean forward;
        private Particle particle;
        private final ForceDirectedLayout2 layout;
        
        SweepTask(ForceDirectedLayout2 layout, int level, boolean forward, int nodeIndex) {
            this.layout = layout;
            this.forward = forward;
            // The particle draws its seed from the shared generator here, on the thread that
            // builds the batch and in task order, never from inside a running task.
            particle = new Particle(this.layout, this.layout.nodes[nodeIndex], level);
        }
        
        @Override
        public void run() {
            layout.moveParticle(forward, particle);
        }
    }
    
    private static class PlacementTask implements Runnable {
        private int index;
        private final ForceDirectedLayout2 layout;
        
        PlacementTask(ForceDirectedLayout2 layout, int index) {
            this.layout = layout;
            this.index = index;
        }
        
        @Override
        public void run() {
            layout.moveNode(index);
        }
    }
    
    private static class Particle {
        private Node2 node;
        private int index;
        private SafeRandom random;
        private final ForceDirectedLayout2 layout;
        
        Particle(ForceDirectedLayout2 layout, Node2 n, int i) {
            this.layout = layout;
            node = n;
            index = i;
            random = new SafeRandom(this.layout.random.nextInt());
        }
        
        public SafeRandom getRandom() {
            return random;
        }
        
        public Node2 getNode() {
            return node;
        }
        
        public int getLevel() {
            return index;
        }
    }

    /**
     * @property firstSolver, secondSolver
     * Executors that run the per-node tasks
     */
    private Executor firstSolver, secondSolver;

    /**
     * @property nodeCount
     * Total node count
     */
    private int nodeCount;

    /**
     * @property stepSize
     * Force times step size are used to update the positions of the nodes
     */
    private double[] stepSize;
    
    private double[] previousMagnitude;

    /**
     * @property forceMagnitude
     * Magnitude of the force vector on each node
     */
    private double[] forceMagnitude;
    private double[] forceX;
    private double[] forceY;
    private double[] previousForceX;
    private double[] previousForceY;

    /**
     * @property lastDirection
     * Cosine between the last two force vectors of each node, used to tell
     * whether a node advances or oscillates
     */
    private double[] lastDirection;
    private double[] posX;
    private double[] posY;
    
    /**
     * @property preferredEdgeLength
     * The preferred graph edge length
     */
    private int preferredEdgeLength = 40;

    /**
     * @property squaredEdgeLength
     * Precompute this to avoid doing it over and over again below
     */
    private double squaredEdgeLength = preferredEdgeLength * preferredEdgeLength;
    private int initialStep = 15;
    
    private int initialCount = 3;
    
    private int maxIterations = 10;
    private int innerIterations = 25;
    
    private int levelCount;
    private int[] levelSizes;
    
    private Node2[] nodes;

    /**
     * @property hierarchy
     * The node hierarchy of the current layout run
     */
    private Hierarchy hierarchy;
    
    private int[] nodeLevels;
    
    private Graph graph;
    private Node2[] orderedNodes;
    private double avgEdgeLength;
    private int[] levelDegrees;
    private NeighborList[][] neighborLists;
    private SafeRandom random;

    private boolean useAlternateSolver;
    
    private double laxity = 2.0;
    private double repulsionCoefficient;
    private double attractionCoefficient;
    
    private static final int ZERO_VALUE = 0;
    private static final int ONE_VALUE = 1;
    
    // Place new nodes from the circle intersections around their nearest coarser neighbors
    private boolean useTriangulation = true;
    
    /**
     * @property useFixedSeed
     * Seed the random generator with a fixed value for reproducible results
     */
    private boolean useFixedSeed = false;
    
    // Add the node sizes to the preferred edge length
    private boolean scaleEdgeLength;
    
    private static final boolean DEFAULT_FLAG = true;
    
    public ForceDirectedLayout2() {
        squaredEdgeLength = preferredEdgeLength * preferredEdgeLength;
        // The levels and neighbor lists assume one connected graph: each component is laid out alone.
        setPartitioningAlgorithm(new NodeStyleKey((Layouter) null));
    }
    
    /**
     * @signature Whether large task batches run on a separate executor
     * @return Flag
     */
    public
    boolean isUseAlternateSolver() {
        return useAlternateSolver;
    }
    
    public
    void setUseAlternateSolver(boolean value) {
        useAlternateSolver = value;
    }
    
    /**
     * @signature Gets the number of relaxation rounds
     * @return Iteration count
     */
    public
    int getMaxIterations() {
        return maxIterations;
    }
    
    /**
     * @signature Defines the number of relaxation rounds per level
     * @param value Number of iterations
     * @return void
     */
    public
    void setMaxIterations(int value) {
        maxIterations = value;
    }
    
    public
    int getInnerIterations() {
        return innerIterations;
    }
    
    public
    void setInnerIterations(int value) {
        innerIterations = value;
    }

    public
    int getPreferredEdgeLength() {
        return preferredEdgeLength;
    }

    /**
     * @signature Defines the preferred edge length between nodes
     * @param preferredEdgeLength Preferred length
     * @return void
     */
    public void setPreferredEdgeLength(int preferredEdgeLength) {
        if (preferredEdgeLength < 0) {
            throw new IllegalArgumentException("The preferred edge length is negative: " + preferredEdgeLength);
        }
        
        // The squared length and the force coefficients follow from this only at the next
        // applyLayout.
        this.preferredEdgeLength = preferredEdgeLength;
    }

    public 
    int getInitialStep() {
        return initialStep;
    }
    
    /**
     * @signature Defines the initial step size of the nodes
     * @param value Initial step size
     * @return void
     */
    public
    void setInitialStep(int value) {
        initialStep = value;
    }
    
    @Override
    public void doLayout(Graph g) {
        if (g == null) {
            return;
        }
        
        // A graph of 0 or 1 nodes is only prepared.
        if (g.nodeCount() < 2) {
            GraphUtils.resetPaths(g, true);
            return;
        }
        
        // Lay out 2-node graph in shortcut mode
        if (g.nodeCount() == 2) {
            GraphUtils.resetPaths(g, true);
            NodeIterator iter = g.nodes();
            
            Node2 n1 = iter.current2();
            g.setCenter(n1, 0.0, 0.0);
            
            iter.next();
            
            Node2 n2 = iter.current2();
            if (scaleEdgeLength) {
                // Heights 20 and 30 with length 40 put the second center at 65, so the vertical
                // gap between the boxes equals the length.
                g.setCenter(n2, 0.0, preferredEdgeLength + g.getHeight(n2) / 2.0 + 
                        g.getHeight(n1) / 2.0);
            } else {
                g.setCenter(n2, 0.0, preferredEdgeLength);
            }
            
            return;
        }
        
        orderedNodes = g.getNodeArray();
        int savedEdgeLength = preferredEdgeLength;
        
        //
        // Optionally widen the preferred edge length
        // by the average node size
        //
        if (scaleEdgeLength) {
            avgEdgeLength = 0.0;
            for (int i = orderedNodes.length - 1 ; i >= 0 ; --i) {
                Node2 n = orderedNodes[i];
                avgEdgeLength += (g.getWidth(n) + g.getHeight(n)) / 4.0;
            }
            
            avgEdgeLength /= orderedNodes.length;
            
            // Example: nodes of 20 by 20 average 10 and raise 40 to 60, with the sum truncated to
            // int. This has to come before initializeLayout, which derives the squared length and
            // the coefficients from it.
            preferredEdgeLength += 2 * avgEdgeLength;
        }
        
        //
        // Initialize the layout engine
        //
        initializeLayout(g);
        
        // secondSolver runs jobs inline. With the option off, both fields name the same executor.
        secondSolver = TaskRunner.INLINE.newExecutor();
        
        // Optionally use a separate executor for large batches
        firstSolver = useAlternateSolver ? TaskRunner.getCurrent().newExecutor() : secondSolver;
        
        // Find the top level
        int levelIndex = levelCount - 1;
        
        // This must precede any relaxLevel, since it fills the neighbor lists of the top-level
        // nodes.
        centerLayout();
        
        //
        // Process the top level
        //
        for (int i = maxIterations - 1 ; i > 0 ; --i) {
            // With the default of 10 this runs 9 passes at the top level.
            relaxLevel(levelIndex, false);
        }
        
        List<Object> jobs = new ArrayList<Object>();
        //
        // Position the next level from the positions of the level before it
        //
        for (levelIndex = levelCount - 2 ; levelIndex >= 0 ; --levelIndex) {
            int last = levelSizes[levelIndex];
            double initStep;
            
            if (levelIndex > 0) {
                // Shift binds weaker than multiply, so this is 4^(levelIndex - 1). The term
                // preferredEdgeLength / 80 is integer division. Example: step 15 and length 40
                // give 60 at level 2, 15 at level 1 and 7.5 at level 0; length 80 doubles each.
                initStep = initialStep * (1 << (levelIndex - 1) * 2) * (1 + preferredEdgeLength / 80);
            } else {
                initStep = initialStep * 0.5f * (1 + preferredEdgeLength / 80);
            }
            
            // Initialize the step sizes at each node
            for (int i = last - 1; i >= 0; --i) {
                // Every node of the level, older ones included, restarts from this step.
                stepSize[nodes[i].index()] = initStep;
            }
            
            // Place the nodes that are new at this level
            for (int i = levelSizes[levelIndex + 1] ; i < last ; ++i) {
                // New nodes of this level sit between the coarser level's size and this level's
                // size in nodes. The nodes before them already have positions and neighbor lists.
                // The index passed is a position in nodes, not node.index().
                jobs.add(new PlacementTask(this, i));
            }
            
            // Small batches go to the second executor
            if (jobs.size() < 10) {
                secondSolver.execute(jobs);
            } else {
                firstSolver.execute(jobs);
            }
            jobs.clear();
            
            //
            // Optimize the positions of the nodes at this level
            //
            if (levelIndex < 1) {
                // 24 passes with edge forces by default, at the finest level only.
                for (int i = innerIterations - 1 ; i > 0 ; --i) {
                    relaxLevel(levelIndex, true);
                }
            } else {
                // That is 9 × (1 + L²) passes with the defaults: 18 at level 1 and 45 at level 2.
                for (int i = (maxIterations - 1) * (1 + levelIndex * levelIndex) ; i > 0 ; --i) {
                    relaxLevel(levelIndex, false);
                }
            }
        }
        
        //
        // Restore the original edge length
        //
        if (scaleEdgeLength) {
            preferredEdgeLength = savedEdgeLength;
        }
        
        //
        // Place the nodes at the computed coordinates
        //
        for (int i = nodeCount - 1 ; i >= 0 ; --i) {
            g.setCenter(orderedNodes[i], posX[i], posY[i]);
        }
        
        //
        // Discard work buffers
        //
        releaseResources();
    }
    
    final void moveNode(int index) {
        //
        // Bring in the node position
        //
        Node2 node = nodes[index];
        int i = node.index();

        //
        // Find the three nearest nodes of coarser levels
        //
        Node2[] list = new Node2[3];
        int[] listLevels = new int[3];

        // Every node written to list already has a position, since it belongs to a coarser level.
        assignLevels(node, list, listLevels);
        
        int a, b, c;
        
        a = list[0].index();
        b = list[1].index();
        c = list[2].index();

        if (useTriangulation) {
            double[][] iterForces = new double[6][2];
            
            //
            // Intersect the circles around each pair of the three neighbors
            //
            computeCircleIntersections(0, 1, 0, list, listLevels, iterForces);
            computeCircleIntersections(0, 2, 2, list, listLevels, iterForces);
            computeCircleIntersections(1, 2, 4, list, listLevels, iterForces);

            placeAtTriangleCentroid(i, iterForces);
        } else {
            // Place at the centroid of the three neighbors
            posX[i]= (posX[a] + posX[b] + posX[c]) / 3.0;
            posY[i] = (posY[a] + posY[b] + posY[c]) / 3.0;
        }
        
        //
        // Place the node using 2 iterations
        //
        int iterations = 2;

        // Unlike relaxLevel, the position changes at once. Placement tasks read only coarser
        // nodes, and none of them moves these.
        while (iterations > 0) {
            // Only the three coarser nodes found above act on the node, pulling it toward hops
            // times the preferred length from each.
            computeForces(node, 3, list, listLevels);
            
            adjustStep(node);

            previousForceX[i] = forceX[i];
            previousForceY[i] = forceY[i];
            previousMagnitude[i] = forceMagnitude[i];
            
            // Project forces into displacements
            forceX[i] *= stepSize[i];
            forceY[i] *= stepSize[i];

            // Normalize: this limits movement to stepSize per iteration
            if (forceMagnitude[i] != 0) {
                forceX[i] /= forceMagnitude[i];
                forceY[i] /= forceMagnitude[i];
            }
            
            // Move the node along the net force
            posX[i] += forceX[i];
            posY[i] += forceY[i];

            --iterations;
        }
    }

    /**
     * @signature Cleans up resources after use
     * @return void
     */
    private
    void releaseResources() {
        orderedNodes = null;
        forceX = null;
        forceY = null;
        stepSize = null;
        previousMagnitude = null;
        forceMagnitude = null;
        previousForceX = null;
        previousForceY = null;
        lastDirection = null;
        posX = null;
        posY = null;
        levelDegrees = null;
        neighborLists = null;
        levelSizes = null;
        nodes = null;
        nodeLevels = null;
        firstSolver.close();
        firstSolver = null;
        secondSolver.close();
        secondSolver = null;
    }

    /**
     * @signature Places the node at the centroid of the three candidate points
     * that lie closest together
     * @param i Node index
     * @param iterForces Candidate points
     * @return void
     */
    private
    void placeAtTriangleCentroid(int i, double[][] iterForces) {
        double[][] distances = new double[6][6];
        
        for (int a = 0 ; a < 6 ; ++a) {
            for (int b = a + 1 ; b < 6 ; ++b) {
                distances[a][b] = distances[b][a] = Math.sqrt((iterForces[a][0] - iterForces[b][0]) * (iterForces[a][0] - iterForces[b][0]) + 
                        (iterForces[a][1] - iterForces[b][1]) * (iterForces[a][1] - iterForces[b][1]));
            }
        }

        // Try every group of 3 of the 6 points and keep the smallest perimeter
        double bestTotalLength = java.lang.Double.MAX_VALUE;
        int[] best = new int[3];
        
        // There are 20 triples of the 6 points. A tie keeps the first triple found, since the
        // comparison is strict.
        for (int a = 0 ; a < 6 ; ++a) {
            for (int b = a + 1 ; b < 6 ; ++b) {
                for (int c = b + 1 ; c < 6 ; ++c) {
                    double totalLength = distances[a][b] + distances[a][c] + distances[b][c];
                    
                    if (totalLength < bestTotalLength) {
                        bestTotalLength = totalLength;
                        best[0] = a;
                        best[1] = b;
                        best[2] = c;
                    }
                }
            }
        }
        
        posX[i] = (iterForces[best[0]][0] + iterForces[best[1]][0] + iterForces[best[2]][0]) / 3.0;
        posY[i] = (iterForces[best[0]][1] + iterForces[best[1]][1] + iterForces[best[2]][1]) / 3.0;
    }

    /**
     * @signature Intersects the circles around two neighbors, whose radii follow
     * their graph distances, and stores the two resulting points
     * @param a First neighbor
     * @param b Second neighbor
     * @param offset Index of the first result point
     * @param orderedNodes Neighbors
     * @param dists Graph distances of the neighbors
     * @param iterForces Result points
     * @return void
     */
    private
    void computeCircleIntersections(int a, int b, int offset, Node2[] orderedNodes, int[] dists, double[][] iterForces) {
        int aDex = orderedNodes[a].index();
        int bDex = orderedNodes[b].index();
        
        double dx = posX[bDex] - posX[aDex];
        double dy = posY[bDex] - posY[aDex];
        
        // The radius is half the preferred length per hop: with length 40, a node 2 hops away
        // gives radius 40.
        double aRadius = dists[a] * preferredEdgeLength * 0.5f;
        double bRadius = dists[b] * preferredEdgeLength * 0.5f;
        
        double h = Math.sqrt(dx * dx + dy * dy);
        
        if (h > 0) {
            // a1 is the distance from a, along the line to b, to the chord through the crossings:
            // (h² + aRadius² - bRadius²) / (2h). h1 is the squared half chord, positive only when
            // the circles cross.
            double a1 = (bRadius * bRadius - aRadius * aRadius - h * h) / (-2.0 * h);
            double h1 = aRadius * aRadius - a1 * a1;
            
            if (h1 > 0) {
                // The two points are the chord foot moved h1 either way along the perpendicular
                // (dy, -dx) / h.
                h1 = Math.sqrt(h1);
                
                // The circles cross in two points
                iterForces[offset][0] = posX[aDex] + (a1 * dx + h1 * dy) / h;
                iterForces[offset][1] = posY[aDex] + (a1 * dy - h1 * dx) / h;
                ++offset;
                
                iterForces[offset][0] = posX[aDex] + (a1 * dx - h1 * dy) / h;
                iterForces[offset][1] = posY[aDex] + (a1 * dy + h1 * dx) / h;
            } else {
                // The circles do not cross; use a point on the line between the neighbors
                double a2 = 0.0;
                
                // a2 is a fraction of the way from a to b, midway between the nearest points of
                // the two circles on that line. Example: h 100 with radii 20 and 40: a reaches 20,
                // b reaches back to 60, so a2 = (20 + 60) / 200 = 0.4.
                if (aRadius > bRadius + h) {
                    a2 = (aRadius + bRadius + h) / (2.0 * h);
                } else if (bRadius > aRadius + h) {
                    a2 = (-aRadius + (h - bRadius)) / (2.0 * h);
                } else {
                    a2 = (aRadius + (h - bRadius)) / (2.0 * h);
                }
                
                // Both slots get the same point, so all six entries that placeAtTriangleCentroid
                // reads are set.
                iterForces[offset][0] = iterForces[offset + 1][0] = posX[aDex] + dx * a2;
                iterForces[offset][1] = iterForces[offset + 1][1] = posY[aDex] + dy * a2;
            }
        } else {
            // Handle the identical neighbor position case
            iterForces[offset][0] = iterForces[offset + 1][0] = posX[aDex];
            iterForces[offset][1] = iterForces[offset + 1][1] = posY[aDex];
        }
    }

    /**
     * @signature Runs one force iteration on all nodes of a level
     * @param levelIndex Level
     * @param firstRun Whether edge-based forces are used instead of the neighbor lists alone
     */
    private
    void relaxLevel(int levelIndex, boolean firstRun) {
        int nodeIndex = 0;
        int first = 0;
        int last = levelSizes[levelIndex];
        
        List<Object> jobs = new ArrayList<Object>(last);
        
        for (int i = first ; i < last ; ++i) {
            jobs.add(new SweepTask(this, levelIndex, firstRun, i));
        }
        
        // Small batches go to the second executor
        if (jobs.size() < 10) {
            secondSolver.execute(jobs);
        } else {
            firstSolver.execute(jobs);
        }
        
        // Positions move only after every task of the batch has run. Each task reads its
        // neighbors' current positions and writes only the entries of its own node, so no task
        // sees a neighbor half moved. This relies on execute returning after all jobs have
        // finished.
        for (int i = 0 ; i < last ; ++i) {
            nodeIndex = nodes[i].index();
            
            // Advance the node
            posX[nodeIndex] += forceX[nodeIndex];
            posY[nodeIndex] += forceY[nodeIndex];
        }
    }

    /**
     * @signature Computes the displacement of a particle
     * @param forward Whether edge-based forces are used
     * @param p Particle
     * @return void
     */
    private
    void moveParticle(boolean forward, Particle p) {
        if (forward) {
            accumulateAdjacencyForce(p);
        } else {
            accumulateNeighborForce(p);
        }
        
        adjustStep(p.getNode());
        
        // Find the position to update
        int nodeIndex = p.getNode().index();
        
        // The raw force is saved before it is scaled, so the next adjustStep compares forces, not
        // steps. After this method, forceX and forceY hold the displacement that relaxLevel adds.
        previousForceX[nodeIndex] = forceX[nodeIndex];
        previousForceY[nodeIndex] = forceY[nodeIndex];
        previousMagnitude[nodeIndex] = forceMagnitude[nodeIndex];
        
        // Project forces into displacements
        forceX[nodeIndex] *= stepSize[nodeIndex];
        forceY[nodeIndex] *= stepSize[nodeIndex];
        
        // Dividing by the magnitude makes the displacement exactly stepSize long, whatever the
        // force strength. A zero force leaves a zero displacement.
        if (forceMagnitude[nodeIndex] != 0) {
            forceX[nodeIndex] = forceX[nodeIndex] / forceMagnitude[nodeIndex];
            forceY[nodeIndex] = forceY[nodeIndex] / forceMagnitude[nodeIndex];
        }
    }

    /**
     * @signature Positions the nodes in the top level
     * @return void
     */
    private
    void centerLayout() {
        int topLevel = levelCount - 1;
        int last = levelSizes[topLevel];
        
        double midX = 0.0;
        double midY = 0.0;

        // Seed with starting nodes on a circle
        double radius = (1 << levelCount) * (preferredEdgeLength / 4);

        Node2[] neighborCache = new Node2[3];
        int[] neighborLevels = new int[3];
        
        // The radius above doubles per level: 3 levels and length 40 give 8 × 10 = 80, the quarter
        // being integer division. The top level holds exactly initialCount nodes, so this places
        // all of them evenly on the circle.
        for (int i = 0 ; i < initialCount ; ++i) {
            Node2 node = nodes[i];
            
            posX[node.index()] = Math.sin(i * 3.141592653589793 * 2.0 / initialCount) * radius;
            posY[node.index()] = Math.cos(i * 3.141592653589793 * 2.0 / initialCount) * radius;
            
            // The nearest-coarser output stays empty for top nodes; the call is made for the
            // neighbor lists.
            assignLevels(node, neighborCache, neighborLevels);
        }
        
        // Find the coordinate average of the top-level graph
        for (int i = 0 ; i < last ; ++i) {
            midX += posX[nodes[i].index()];
            midY += posY[nodes[i].index()];
        }
        
        midX /= last;
        midY /= last;

        // Move the coordinate average to the origin
        for (int i = 0 ; i < last ; ++i) {
            posX[nodes[i].index()] -= midX;
            posY[nodes[i].index()] -= midY;
        }
    }

    /**
     * @signature Prepares an upcoming layout run
     * @param g Graph
     * @return void
     */
    private
    void initializeLayout(Graph g) {
        graph = g;
        
        if (useFixedSeed) {
            random = new SafeRandom(42L);
        } else {
            random = new SafeRandom();
        }
        
        GraphUtils.resetPaths(g, true);
        
        // Establish totals
        nodeCount = g.nodeCount();
        squaredEdgeLength = preferredEdgeLength * preferredEdgeLength;
        // Attraction grows with the squared distance and repulsion falls with it. With these
        // coefficients, one edge and one repulsing node balance where d⁴ equals the preferred
        // length to the fourth, so at the preferred length itself.
        repulsionCoefficient = squaredEdgeLength * preferredEdgeLength / (2.0 * laxity);
        attractionCoefficient = 1.0 / (2.0 * laxity * preferredEdgeLength);

        initialCount = Math.min(nodeCount, initialCount);
        
        hierarchy = buildHierarchy(g, initialCount);
        levelCount = hierarchy.levelCount;
        levelSizes = hierarchy.levelSizes;
        nodes = hierarchy.nodesByLevel;
        nodeLevels = hierarchy.levelOfNode;

        stepSize = new double[nodeCount];
        
        previousMagnitude = new double[nodeCount];
        forceMagnitude = new double[nodeCount];
        forceX = new double[nodeCount];
        forceY = new double[nodeCount];
        previousForceX = new double[nodeCount];
        previousForceY = new double[nodeCount];
        lastDirection = new double[nodeCount];
        posX = new double[nodeCount];
        posY = new double[nodeCount];

        computeLevelData();
        
        neighborLists = new NeighborList[nodeCount][levelCount];
        
        // Initialize node parameters
        for (int i = 0 ; i < nodeCount ; ++i) {
            stepSize[i] = initialStep;
            // Starting at 1.0, a first positive cosine counts as the same direction.
            lastDirection[i] = 1.0;
            previousForceX[i] = 0.0;
            previousForceY[i] = 0.0;
            forceX[i] = 0.0;
            forceY[i] = 0.0;
            // Here and in the final setCenter loop, position arrays are indexed by place in
            // orderedNodes, while the force code uses node.index(). The two agree when
            // orderedNodes[i].index() equals i.
            posX[i] = g.getCenterX(orderedNodes[i]);
            posY[i] = g.getCenterY(orderedNodes[i]);
        }
    }

    /**
     * @signature Computes the spring forces between a node and the given
     * neighbors at the given graph distances
     * @param iterNode Node
     * @param nearestCount Number of neighbors to use
     * @param nearestNodes Neighbors
     * @param distances Graph distances of the neighbors
     * @return void
     */
    private
    void computeForces(Node2 iterNode, int nearestCount, Node2[] nearestNodes, int[] distances) {
        int index = iterNode.index();
        double x = posX[index];
        double y = posY[index];
        double nodePriority = 0.0;
        double targetPriority = 0.0;

        for (int i = nearestCount - 1 ; i >= 0 ; --i) {
            int neighborIndex = nearestNodes[i].index();
            double deltaX = posX[neighborIndex] - x;
            double deltaY = posY[neighborIndex] - y;
            double squaredDistance = deltaX * deltaX + deltaY * deltaY;
            
            // A neighbor at the same spot adds nothing, since it gives no direction.
            if (squaredDistance > 0) {
                int level = distances[i];
                
                // This is a spring toward an ideal distance of hops times the preferred length:
                // positive (a pull toward the neighbor) beyond it, negative (a push away) inside
                // it. Example: length 40, one hop, 80 apart: (6400 / 1600 - 1) / 80 = 0.0375,
                // times a delta of 80 gives a pull of 3.
                double springForce = squaredDistance / ((double) level * level * squaredEdgeLength) - 1.0;
                springForce /= Math.sqrt(squaredDistance) * level;
                
                nodePriority += springForce * deltaX;
                targetPriority += springForce * deltaY;
            }
        }
        
        forceX[index] = nodePriority;
        forceY[index] = targetPriority;
        forceMagnitude[index] = Math.sqrt(nodePriority * nodePriority + targetPriority * targetPriority);
    }
    
    /**
     * @signature Computes the spring forces between a particle and the
     * neighbor list of its level
     * @param p Particle
     * @return void
     */
    private
    void accumulateNeighborForce(Particle p) {
        int index = p.getNode().index();
        double nodePriority = 0.0;
        double targetPriority = 0.0;
        
        NeighborList nbrList = neighborLists[index][p.getLevel()];
        int degree = levelDegrees[p.getLevel()];
        Node2[] nbrNodes = nbrList.nodes;
        int[] distances = nbrList.distances;

        for (int i = degree - 1 ; i >= 0 ; --i) {
            int dex = nbrNodes[i].index();
            int level = distances[i];
            
            // Entries at graph distance 0 are skipped, which also keeps the division by level away
            // from zero.
            if (level == ZERO_VALUE) {
                continue;
            }
            
            double dx = posX[dex] - posX[index];
            double dy = posY[dex] - posY[index];
            double distanceSquared = dx * dx + dy * dy;
            
            if (distanceSquared == 0) {
                //
                // If the nodes coincide exactly, use a small
                // random offset to get past it
                //
                SafeRandom rnd = p.getRandom();
                dx = rnd.nextDouble(-0.5, 0.5);
                dy = rnd.nextDouble(-0.5, 0.5);
                
                // The force then uses 0.1 as the distance, whatever offset was drawn.
                distanceSquared = 0.01;
            }
            
            double correction = distanceSquared / (level * level * squaredEdgeLength) - 1.0;
            correction /= Math.sqrt(distanceSquared) * level;
            nodePriority += correction * dx;
            targetPriority += correction * dy;
        }
        
        forceX[index] = nodePriority;
        forceY[index] = targetPriority;
        forceMagnitude[index] = Math.sqrt(nodePriority * nodePriority + targetPriority * targetPriority);
    }

    /**
     * @signature Computes the attractive forces along the edges of a particle
     * and the repulsive forces from its neighbor list
     * @param p Particle
     * @return void
     */
    private
    void accumulateAdjacencyForce(Particle p) {
        Node2 n = p.getNode();
        int nodeIndex = n.index();
        double nodePriority = 0.0;
        double targetPriority = 0.0;
        
        // Attractive forces along the first edge list
        Edge edge = n.firstOutEdge();
        
        while (edge != null) {
            int index = edge.target().index();
            double deltaX = posX[index] - posX[nodeIndex];
            double deltaY = posY[index] - posY[nodeIndex];
            
            // Example with length 40 and laxity 2: attraction 40 × 40 / 160 = 10 and repulsion
            // 16000 / 1600 = 10 at distance 40.
            double factor = attractionCoefficient * Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            
            double correction = deltaX * factor;
            nodePriority += correction;
            
            correction = deltaY * factor;
            targetPriority += correction;
            edge = edge.nextOutEdge();
        }

        // Attractive forces along the second edge list
        edge = n.firstInEdge();
        
        while (edge != null) {
            int index = edge.source().index();
            double deltaX = posX[index] - posX[nodeIndex];
            double deltaY = posY[index] - posY[nodeIndex];
            
            double factor = attractionCoefficient * Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            
            double correction = deltaX * factor;
            nodePriority += correction;
            
            correction = deltaY * factor;
            targetPriority += correction;
            edge = edge.nextInEdge();
        }

        // Repulsive forces from the neighbor list
        NeighborList nbrList = neighborLists[nodeIndex][p.getLevel()];
        int degree = levelDegrees[p.getLevel()];
        Node2[] nbrNodes = nbrList.nodes;
        
        for (int i = degree - 1 ; i >= 0 ; --i) {
            int dex = nbrNodes[i].index();
            double dx = posX[nodeIndex] - posX[dex];
            double dy = posY[nodeIndex] - posY[dex];
            double distanceSquared = dx * dx + dy * dy;
            
            if (distanceSquared == 0) {
                //
                // If the nodes coincide exactly, use a small
                // random offset to get past it
                //
                dx = p.getRandom().nextDouble(-0.5, 0.5);
                dy = p.getRandom().nextDouble(-0.5, 0.5);
                
                distanceSquared = 0.01;
            }
            
            // Every listed node repels, edge neighbors included, and the stored graph distances
            // are not used.
            double factor = repulsionCoefficient / (distanceSquared * Math.sqrt(distanceSquared));
            
            nodePriority += dx * factor;
            targetPriority += dy * factor;
        }
        
        // Update node parameters
        forceX[nodeIndex] = nodePriority;
        forceY[nodeIndex] = targetPriority;
        forceMagnitude[nodeIndex] = Math.sqrt(nodePriority * nodePriority + targetPriority * targetPriority);
    }

    /**
     * @signature Adapts the step size of a node to the change of its force direction:
     * it grows faster while the direction persists and slower when it oscillates.
     * This gets called between force accumulations.
     * @param n Node
     * @return void
     */
    private
    void adjustStep(Node2 n) {
        int nodeIndex = n.index();
        double factor = stepSize[nodeIndex];
        // For a node never moved before, previousMagnitude is still 0 from allocation, so the step
        // stays unchanged.
        double previous = previousMagnitude[nodeIndex];
        
        // Bail when there is no current or previous force
        if (forceMagnitude[nodeIndex] == 0 || previous == 0) {
            return;
        }

        // Cosine between the current and the previous force
        double direction = (forceX[nodeIndex] * previousForceX[nodeIndex] + forceY[nodeIndex] * previousForceY[nodeIndex])
                / (forceMagnitude[nodeIndex] * previous);
        
        // If the force direction keeps advancing
        if (lastDirection[nodeIndex] * direction > 0.0) {
            // A cosine that keeps its sign counts three times as much as one that flips. Example:
            // step 15 with cosine 1 after 1 becomes 15.45. Cosine -1 after 1 gives 14.85, and a
            // further -1 then gives 14.40.
            factor += direction * 0.45;
        } else {
            factor += direction * 0.15;
        }
        
        // Store the current force direction for next time around
        lastDirection[nodeIndex] = direction;
        
        // Update step factor
        stepSize[nodeIndex] = factor;
    }
    
    private
    void computeLevelData() {
        //
        // Levels whose squared size is at most this get full neighbor lists
        //
        int chunkThreshold = 10000;

        // This is max(2 × edges, 10000).
        double targetCount = graph.edgeCount() * 2;

        if (targetCount < chunkThreshold) {
            targetCount = chunkThreshold;
        }

        int superLevelIndex = 0;
        
        //
        // Find the first level that is small enough;
        // if there is none, the index stays 0
        //
        for (int i = 0 ; i < levelCount ; ++i) {
            // A squared size of at most 10000 means at most 100 nodes.
            if ((double) levelSizes[i] * levelSizes[i] <= chunkThreshold) {
                superLevelIndex = i;
                break;
            }
        }

        levelDegrees = new int[levelCount];
        
        //
        // Levels below the small ones get neighbor lists scaled by the
        // target count; the lists are bounded by the level size
        //
        for (int i = 0 ; i < levelCount ; ++i) {
            int levelSize = levelSizes[i];
            
            if (i < superLevelIndex) {
                // interpolate gives 2 at level 0 and just under 2 above, so each node gets about 2
                // × targetCount / levelSize entries. Example: 1000 nodes and 3000 edges give 10000
                // / 1000 × 2 = 20. The level-0 doubling below then raises this to 40, capped at
                // nodeCount - 1.
                int size = (int) (interpolate(i, 0, 2, 10000, 1) * targetCount / levelSize);
                
                levelDegrees[i] = Math.max(initialCount - 1, Math.min(size, levelSize - 1));
            } else {
                // Small levels, and every level when none is small, list all other nodes of the
                // level, at least initialCount - 1.
                levelDegrees[i] = Math.max(levelSizes[i] - 1, initialCount - 1);
            }
        }
        
        //
        // (Adjust the finest level neighbor count upward)
        //
        levelDegrees[0] = Math.min(2 * levelDegrees[0], nodeCount - 1);
    }

    // Linear interpolation from (x0, y0) to (x1, y1), clamped at both ends
    private static
    double interpolate(int x, int x0, int y0, int x1, int y1) {
        if (x <= x0) {
            return y0;
        }
        
        if (x0 <= x && x <= x1) {
            // With the call in computeLevelData, level 3 gives 2 - 3 / 10000 = 1.9997.
            return (double) (y1 - y0) / (x1 - x0) * (x - x0) + y0;
        }
        
        return y1;
    }

    /**
     * @signature Runs a breadth-first search from a node to fill its neighbor
     * lists for every level up to its own, and collects the three nearest
     * nodes of coarser levels
     * @param startingNode Node
     * @param nodeBuffer Receives the nearest coarser nodes
     * @param distances Receives their graph distances
     * @return void
     */
    private
    void assignLevels(Node2 startingNode, Node2[] nodeBuffer, int[] distances) {
        // Marks and depths are fresh per call. The only shared state written is this node's row of
        // neighborLists.
        CircularBuffer branchNodes = new CircularBuffer(nodeCount + 1);
        boolean[] mark = new boolean[nodeCount];
        int[] currentLevels = new int[nodeCount];
        
        int preset = startingNode.index();
        
        // Number of coarser nodes found so far, and how many are wanted
        int found = 0;
        int capacity = 3;

        // Fill count of each neighbor list
        int[] sizes = new int[nodeLevels[preset] + 1];
        
        //
        // Initialize memory for all neighbor levels from 0 up to the node's level
        //
        for (int i = nodeLevels[preset] ; i >= 0 ; --i) {
            // Lists exist only for levels 0 up to the node's own level, which are exactly the
            // levels at which relaxLevel reads them. centerLayout and moveNode therefore have to
            // call this before the node's level is relaxed.
            neighborLists[preset][i] = new NeighborList();
            neighborLists[preset][i].nodes = new Node2[levelDegrees[i]];
            neighborLists[preset][i].distances = new int[levelDegrees[i]];
        }
        
        // Lowest level whose neighbor list may still take nodes
        int endLevel = 0;
        // Graph distance of the nodes found next
        int level = 1;
        // Whether all wanted coarser nodes were found
        boolean full = false;
        
        Node2 node = startingNode;
        
        do {
            mark[node.index()] = true;
            
            // Walk the first edge list, then the second one
            boolean first = true;
            Edge edge = node.firstOutEdge();
            
            if (edge == null) {
                edge = node.firstInEdge();
                first = false;
            }
            
            while (edge != null) {
                Node2 target = first ? edge.target() : edge.source();
                int index = target.index();
                
                // Is it unmarked?
                if (!mark[index]) {
                    mark[index] = true;
                    branchNodes.add(target);
                    
                    currentLevels[index] = level;
                    
                    int priority = Math.min(nodeLevels[index], nodeLevels[preset]);
                    
                    // A reached node enters the lists of every level from endLevel up to the lower
                    // of its own level and the start node's level. The list for level i therefore
                    // only holds nodes that exist at level i. Lists fill in breadth-first order,
                    // nearest graph distance first.
                    for (int i = endLevel ; i <= priority ; ++i) {
                        if (sizes[i] < levelDegrees[i]) {
                            neighborLists[preset][i].nodes[sizes[i]] = target;
                            neighborLists[preset][i].distances[sizes[i]++] = level;
                        } else if (i == endLevel) {
                            // This list is full, skip it from now on
                            ++endLevel;
                        }
                    }

                    // Only strictly coarser nodes count here, and breadth-first order makes them
                    // the nearest ones, stored with their hop distance. For a top-level node
                    // nothing is coarser, so full stays false and the search runs until the queue
                    // is empty, covering its whole connected part of the graph.
                    if (!full && found < capacity && nodeLevels[index] > nodeLevels[preset]) {
                        distances[found] = level;
                        nodeBuffer[found++] = target;
                        
                        if (found == capacity) {
                            full = true;
                        }
                    }
                }
                
                if (first) {
                    edge = edge.nextOutEdge();
                    
                    // Off the end of the first list
                    if (edge == null) {
                        first = false;
                        edge = node.firstInEdge();
                    }
                } else {
                    edge = edge.nextInEdge();
                }
            }
            
            if (branchNodes.isEmpty()) {
                break;//Done searching
            }
            
            //
            // Advance the search and level
            //
            node = (Node2) branchNodes.poll();
            level = currentLevels[node.index()] + 1;
            
            // An early stop needs both the three coarser nodes and endLevel past the start node's
            // level, which means every list this node owns is full.
            if (full && endLevel > nodeLevels[preset]) {
                break;
            }
        } while (branchNodes.size() >= 0);
    }

    public
    boolean isUseTriangulation() {
        return useTriangulation;
    }
    
    public
    void setUseTriangulation(boolean value) {
        useTriangulation = value;
    }
    
    public
    boolean isUseFixedSeed() {
        return useFixedSeed;
    }
    
    public
    void setUseFixedSeed(boolean useFixedSeed) {
        this.useFixedSeed = useFixedSeed;
    }
    
    double getLaxity() {
        return laxity;
    }
    
    void setLaxity(double value) {
        // Laxity divides both force coefficients, so it must be positive; doubling it halves both.
        if (value <= 0.0) {
            throw new IllegalArgumentException("Laxity value needs to be > 0.");
        }
        
        laxity = value;
    }
    
    public
    boolean isScaleEdgeLength() {
        return scaleEdgeLength;
    }
    
    public
    void setScaleEdgeLength(boolean value) {
        scaleEdgeLength = value;
    }

    /**
     * @signature Selects seed nodes so that each seed claims the nodes within
     * its search depth; claimed nodes do not become seeds
     * @param g Graph
     * @param orderedNodes Nodes
     * @param last Number of candidate nodes
     * @param bits The search depth is 2^bits
     * @return [0] = seed count, [i + 1] = 1 if node i is a seed
     */
    static final
    int[] selectLevelNodes(Graph g, Node2[] orderedNodes, int last, int bits) {
        int treeFanoutFactor = 1 << bits;
        int seedCount = 0;
        
        int[] results = new int[last + 1];
        
        // -1 means not yet reached; seeds become 1 and claimed nodes 0.
        Arrays.fill(results, -1);
        
        CircularBuffer nodes = new CircularBuffer(g.nodeCount());
        
        CircularBuffer seeds = new CircularBuffer(g.nodeCount() + treeFanoutFactor + 1);

        // Position of each node in orderedNodes
        int[] rank = new int[g.nodeCount()];
        
        for (int i = 0 ; i < orderedNodes.length ; ++i) {
            rank[orderedNodes[i].index()] = i;
        }
        
        int[] scratch = new int[g.nodeCount()];
        
        for (int i = 0 ; i < last ; ++i) {
            int base = 0;
            
            // Unclaimed nodes become seeds
            if (results[i + 1] == -1) {
                base = i;
                
                // Expand the seed
                traverseLevel(orderedNodes[base], treeFanoutFactor, base + 1, seeds, scratch, nodes);
                
                // Edges are followed in both directions, so reach is symmetric. A later seed was
                // out of reach of every earlier seed and cannot reach one of them, so a 1 is never
                // overwritten by 0. traverseLevel adds the seed to nodes first, which is why one
                // poll discards it.
                ++seedCount;
                results[base + 1] = 1;
                nodes.poll();//Discard the seed itself
                
                // Claim the reached nodes
                while (!nodes.isEmpty()) {
                    Node2 h = (Node2) nodes.poll();
                    
                    // Reached nodes beyond the first last positions are not candidates at this
                    // level and get no entry.
                    if ((base = rank[h.index()]) < last) {
                        results[base + 1] = 0;
                    }
                }
            }
        }
        
        results[0] = seedCount;
        return results;
    }

    /**
     * @signature Breadth-first search from a source node up to a given depth
     * @param source Root
     * @param last Search depth
     * @param index Mark of this search
     * @param seed Search queue
     * @param rank Visit marks
     * @param lastLevel Receives the reached nodes
     */
    static final
    void traverseLevel(Node2 source, int last, int index, CircularBuffer seed, int[] rank, CircularBuffer lastLevel) {
        // The caller's buffer is reused as the queue and must be cleared first.
        CircularBuffer expandedLevel = seed;
        
        expandedLevel.clear();
        
        // null separates the BFS levels
        expandedLevel.add(source);
        expandedLevel.add(null);
        
        while (!expandedLevel.isEmpty()) {
            Node2 node = (Node2) expandedLevel.poll();
            
            if (node == null) {
                // End of a level
                if (--last == 0 || expandedLevel.isEmpty()) {
                    break;
                }
                
                expandedLevel.add(null);
                
                node = (Node2) expandedLevel.poll();
                
                if (node == null) {
                    break;
                }
            }
            
            lastLevel.add(node);
            
            // A mark of index means visited and -index means queued, both for this search only.
            // selectLevelNodes passes base + 1, so every search has its own non-zero mark and old
            // marks never need clearing. A mark of 0 would make both states equal to each other
            // and to untouched entries.
            rank[node.index()] = index;
            
            for (Edge e = node.firstInEdge() ; e != null ; e = e.nextInEdge()) {
                Node2 target = e.source();
                int dex = target.index();
                
                // Is it unmarked?
                if (rank[dex] != index && rank[dex] != -index) {
                    expandedLevel.add(target);
                    rank[dex] = -index;//Mark as queued
                }
            }
            
            for (Edge e = node.firstOutEdge() ; e != null ; e = e.nextOutEdge()) {
                Node2 target = e.target();
                int dex = target.index();
                
                // Is it unmarked?
                if (rank[dex] != index && rank[dex] != -index) {
                    expandedLevel.add(target);
                    rank[dex] = -index;//Mark as queued
                }
            }
        }
    }

    /**
     * @signature Builds the level hierarchy: each level keeps the seed nodes
     * selected from the level below it, moved to the front of the node array
     * @param g Graph
     * @param firstSize Size of the top level
     * @return Hierarchy
     */
    private static
    Hierarchy buildHierarchy(Graph g, int firstSize) {
        int nodeCount = g.nodeCount();
        
        // Example: 500 nodes give floor(2.69) + 2 = 4 levels, and 3 nodes give 2. The loop below
        // may end sooner.
        int levelCount = (int) (Math.log(nodeCount) / Math.log(10.0)) + 2;
        
        int[] levelSizes = new int[levelCount];
        int[] levelOfNode = new int[nodeCount];
        Hierarchy root = new Hierarchy();
        
        // This order decides which nodes become seeds first.
        Node2[] orderedNodes = NodeSorter.sortNodes(g);

        for (int i = 0 ; i < nodeCount ; ++i) {
            levelOfNode[i] = 0;
        }
        
        levelSizes[0] = nodeCount;
        
        for (int i = 1 ; i < levelCount ; ++i) {
            int[] distances = selectLevelNodes(g, orderedNodes, levelSizes[i - 1], i);
            
            levelSizes[i] = distances[0];
            
            int last = 0;
            
            //
            // Move the seeds to the front of the array
            //
            for (int j = 1 ; j <= levelSizes[i - 1] ; ++j) {
                if (distances[j] == ONE_VALUE) {
                    int index = orderedNodes[j - 1].index();
                    levelOfNode[index] = i;
                    
                    // Seeds are swapped forward in scan order, and the slot at last always holds a
                    // non-seed or the current node. The seeds therefore keep their relative order
                    // and fill positions 0 to levelSizes[i] - 1, the prefix the next round selects
                    // from.
                    swapNodes(orderedNodes, last++, j - 1);
                }
            }
            
            //
            // Stop once the level is no larger than the top level size
            //
            if (levelSizes[i] < firstSize + 1) {
                // The level below holds at least firstSize nodes, since the previous round did not
                // stop. The padding therefore raises non-seeds of level i - 1 to the top level.
                // Example: with firstSize 3 and 2 seeds, the node at position 2 is promoted.
                for (int j = levelSizes[i] ; j < firstSize ; ++j) {
                    levelOfNode[orderedNodes[j].index()] = i;
                }
                
                levelSizes[i] = firstSize;
                levelCount = i + 1;
                break;
            }
        }
        
        //
        // Limit the top level to the wanted size
        //
        if (levelSizes[levelCount - 1] > firstSize) {
            // The levels ran out while more than firstSize seeds were left. The surplus drops back
            // one level, so the top level always holds exactly firstSize nodes.
            for (int i = firstSize ; i < levelSizes[levelCount - 1] ; ++i) {
                levelOfNode[orderedNodes[i].index()] = levelCount - 2;
            }
            
            levelSizes[levelCount - 1] = firstSize;
        }
        
        root.levelCount = levelCount;
        root.levelSizes = levelSizes;
        root.nodesByLevel = orderedNodes;
        root.levelOfNode = levelOfNode;
        
        return root;
    }
    
    private static
    void swapNodes(Node2[] values, int i, int j) {
        Node2 t = values[i];
        values[i] = values[j];
        values[j] = t;
    }
    
    static final class NeighborList {
        Node2[] nodes;
        int[] distances;
    }
}

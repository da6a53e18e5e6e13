package app.graph.cluster;

import app.graph2.Node2;

/** Gives the nodes of a {@link LayoutContext} their sizes and answers for them afterwards. */
interface Context {

    boolean isFinished();

    /**
     * Sets the sizes that the per-node getters then answer with.
     */
    void assignSizes(LayoutContext context);

    boolean isInside(Node2 n);

    int getPhase(Node2 n);

    int getSide(Node2 n);

    boolean isValid(Node2 n);

    double getScale();

    int getCount();

    boolean isActive();

    int getSize(Node2 n);

    int getWidth(Node2 n);

    void reset();
}

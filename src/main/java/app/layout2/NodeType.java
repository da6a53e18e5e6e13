package app.layout2;

/**
 * The type of a node that the layout data NodeLayoutConfig binds per node (missing from the first
 * commit; written from its callers, which name only NORMAL, the type of every node without one).
 */
public enum NodeType
{
    NORMAL
}

package app.layout;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Rectangle2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fits the group nodes of a grouped layout graph around their children (inner groups first) with
 * its positioner, then runs its stage, if any and if enabled.
 */
public class PortKeys extends ChainLink
{
    /**
     * The stage a router's pieces are styled with after their group nodes are fitted: none, so
     * styling a piece fits its groups only.
     */
    @Nullable
    public static final Layouter STYLE_KEY = null;

    /**
     * When null, apply fits no group nodes and only runs the stage.
     */
    @Nullable
    private PathNode positioner;

    private boolean enabled = true;

    private boolean tracking;

    /**
     * The positioner encloses the children in the group's insets
     * ({@link GroupingDataKeys#GROUP_NODE_INSETS_KEY}).
     */
    public PortKeys( @Nullable Layouter stage )
    {
        this( stage, new FeatureFlags( GroupingDataKeys.GROUP_NODE_INSETS_KEY, null ) );
    }

    public PortKeys( @Nullable Layouter stage, @Nullable PathNode positioner )
    {
        super( stage );
        this.positioner = positioner;
    }

    @Nullable
    public PathNode getPositioner()
    {
        return positioner;
    }

    public void setPositioner( @Nullable PathNode positioner )
    {
        this.positioner = positioner;
    }

    /** Same as {@link #getPositioner()}. */
    @Nullable
    public PathNode getTool()
    {
        return getPositioner();
    }

    /** Same as {@link #setPositioner(PathNode)}. */
    public void setTool( @Nullable PathNode tool )
    {
        setPositioner( tool );
    }

    @Nullable
    public Layouter getStage()
    {
        return getNext();
    }

    public void setStage( @Nullable Layouter stage )
    {
        setNext( stage );
    }

    /**
     * Whether the stage runs after the group nodes are fitted.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    public boolean isTracking()
    {
        return tracking;
    }

    public void setTracking( boolean tracking )
    {
        this.tracking = tracking;
    }

    @Override
    public void layout( @Nonnull Graph graph )
    {
        apply( graph );
    }

    public void apply( @Nonnull Graph graph )
    {
        // Fitting needs both a positioner and a grouped graph. Otherwise only the stage part below
        // runs.
        if ( positioner != null && CollisionIndex.isGrouped( graph ) )
        {
            CollisionIndex grouping = new CollisionIndex( graph );
            try
            {
                fitChildren( graph, grouping, grouping.getRoot() );
            }
            finally
            {
                // Disposed in finally so the grouping is released even if the positioner throws.
                grouping.dispose();
            }
        }
        // enabled gates only the stage. Group nodes are fitted either way.
        if ( enabled )
        {
            propagate( graph );
        }
    }

    private void fitChildren( Graph graph, CollisionIndex grouping, @Nullable Node2 parent )
    {
        // Only nodes with children are fitted. Leaf nodes keep their bounds.
        for ( NodeIterator it = grouping.getChildren( parent ).nodes(); it.hasMore(); it.advance() )
        {
            Node2 node = it.node();
            if ( grouping.hasChildren( node ) )
            {
                // Inner groups are fitted first, so the positioner sees their final bounds when it
                // fits this group around them.
                fitChildren( graph, grouping, node );
                NodeList2 children = grouping.getChildren( node );
                Rectangle2 box = positioner.positionNode( graph, node, children );
                graph.setSize( node, box.getWidth(), box.getHeight() );
                graph.setLocation( node, box.getX(), box.getY() );
            }
        }
    }
}

package app.flow;

import app.binding.Component2;
import app.binding.Node2;

import javax.annotation.Nonnull;

/**
 Holds a set of nodes and the edges that belong to them.
*/
public final class Selection
{

    /**
     The nodes of this selection.
    */
    private LazySequence<Node2> nodes;
    
    /**
     The edges of this selection.
    */
    private LazySequence<Component2> edges;
    
    /**
     Initializes a new instance of the Selection class.
    */
    Selection()
    {
    }
    
    /**
     The nodes of this selection.
    @return
    The nodes of this selection.
    */
    @Nonnull
    public final LazySequence<Node2> getNodes()
    {
        // Null until setNodes has been called, despite the annotation.
        return this.nodes;
    }
    
    final void setNodes(@Nonnull LazySequence<Node2> value)
    {
        this.nodes = value;
    }

    /**
     The edges of this selection.
    @return
    The edges of this selection.
    */
    @Nonnull
    public final LazySequence<Component2> getEdges()
    {
        // Null until setEdges has been called, despite the annotation.
        return this.edges;
    }
    
    final void setEdges(@Nonnull LazySequence<Component2> value)
    {
        this.edges = value;
    }
}

package app.binding2;

import app.graph2.SlotNode;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.Errors;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Stream2;
import app.util.Symbol;
import app.binding.Binding;
import app.binding.Component2;
import app.binding.DefaultGraphContext;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.ItemEventListener;
import app.binding.Node2;
import app.binding.NodeProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds a graph from registered nodes sources and keeps, for each id, the created item and its
 * data item. build() starts from empty maps. update() reuses them and removes every node or edge
 * whose id was not marked as updated during that pass.
 */
public class AdjacencyGraphBuilder {
  // mapping between the ids assigned by the data function and the created items
  private final Map<Object, Node2> nodeMap = new HashMap<>();
  private final Map<Object, Component2> edgeMap = new HashMap<>();

  // if updatedNodeIds and updatedEdgeIds contain the Id an existing element should be updated, otherwise it is removed
  private final HashSet<Object> updatedNodeIds = new HashSet();
  private final HashSet<Object> updatedEdgeIds = new HashSet();

  // the data items belonging to the ids
  private final Map<Object, Object> nodeDataMap = new HashMap<>();
  private final Map<Object, Object> edgeDataMap = new HashMap<>();

  // lookups between the data items and the created items, built on demand
  private Map<Object, Node2> nodesByData;
  private Map<Node2, Object> nodeKeysByNode;
  private Map<Component2, Object> edgeKeysByEdge;

  /**
   * Sources in registration order. Each pass queues one action per source, and the queue runs
   * last-in first-out.
   */
  private final ArrayList<AttachListener> nodesSources;

  private final Graph graphContext;

  /**
   * Stays false until a build() completes, so until then update() runs a full build instead.
   */
  private boolean finished;
  /**
   * Stack of pending actions, replaced at the start of each build or update. It is null before the
   * first pass, so addDeferred only works during a pass.
   */
  private ArrayList<Consumer<BindingConfig<AdjacencyGraphBuilder>>> deferredActions;

  // callbacks and events to register creation of nodes and edges on the items in the graph, as long as their creation
  // has been deferred to a later point.
  private final ConsumerRegistry delayedCreations = new ConsumerRegistry();
  /**
   * The one config handed to every deferred action. Its pending work runs at the end of each pass,
   * after all deferred actions.
   */
  private final BindingConfig<AdjacencyGraphBuilder> builderQueue;

  /**
   * Each factory below returns a function that dispatches on the symbol it was created with. A
   * symbol the function does not handle throws IllegalArgumentException. The nested wrapException
   * hands back the same exception unchanged.
   */
  static Function<Object, Node2> nodeCallbackFor(final AdjacencyGraphBuilder builder, final Symbol symbol) {
    return new Function<Object, Node2>() {
      @Override
      public Node2 apply(Object id){
        try {
          if (symbol == GET_NODE_CALLBACK) {
            return builder.findNode(id);
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol GET_NODE_CALLBACK = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#GetNodeCallback(java.lang.Object)objectyWorks.Graph.INode");
  private static IllegalStateException wrapException(IllegalStateException error) {
    return error;
  }
  static Function<Object, Component2> edgeCallbackFor(final AdjacencyGraphBuilder builder, final Symbol symbol) {
    return new Function<Object, Component2>() {
      @Override
      public Component2 apply(Object id){
        try {
          if (symbol == GET_EDGE_CALLBACK) {
            return builder.findEdge(id);
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol GET_EDGE_CALLBACK = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#GetEdgeCallback(java.lang.Object)objectyWorks.Graph.IEdge");
  static Function<Object, Boolean> idUpdatedCallbackFor(final AdjacencyGraphBuilder builder, final Symbol symbol) {
    return new Function<Object, Boolean>() {
      @Override
      public Boolean apply(Object id){
        try {
          if (symbol == EDGE_ID_UPDATED) {
            return builder.isEdgeIdUpdated(id);
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        try {
          if (symbol == NODE_ID_UPDATED) {
            return builder.isNodeIdUpdated(id);
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol NODE_ID_UPDATED = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#NodeIdWasUpdated(java.lang.Object)objectbool");
  static final Symbol EDGE_ID_UPDATED = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#EdgeIdWasUpdated(java.lang.Object)objectbool");
  /**
   * Maps edge symbols to builder methods. Created calls registerEdge and does not mark the id,
   * updated calls attachEdge, removed calls removeEdge, and update-graph-created calls addEdge,
   * which marks the id so update() keeps the edge.
   */
  static ItemEventListener<Object, Component2, Object> edgeEventCallbackFor(final AdjacencyGraphBuilder builder, final Symbol symbol) {
    return new ItemEventListener<Object, Component2, Object>() {
      @Override
      public void accept(Object key, Component2 item, Object data){
        try {
          if (symbol == UPDATE_GRAPH_EDGE_CREATED_CALLBACK) {
            builder.addEdge(key, item, data);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        try {
          if (symbol == EDGE_REMOVED_CALLBACK) {
            builder.removeEdge(key, item, data);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        try {
          if (symbol == EDGE_UPDATED_CALLBACK) {
            builder.attachEdge(key, item, data);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        try {
          if (symbol == EDGE_CREATED_CALLBACK) {
            builder.registerEdge(key, item, data);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol EDGE_CREATED_CALLBACK = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#EdgeCreatedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
  static final Symbol EDGE_UPDATED_CALLBACK = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#EdgeUpdatedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
  static final Symbol EDGE_REMOVED_CALLBACK = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#EdgeRemovedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
  static final Symbol UPDATE_GRAPH_EDGE_CREATED_CALLBACK = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#UpdateGraphEdgeCreatedCallback(java.lang.Object,com.yworks.yfiles.graph.IEdge,java.lang.Object)objectyWorks.Graph.IEdgeobject");
  /**
   * Stores the callback under sender and key in the registry, to be run when a node for that key
   * is dispatched.
   */
  static ItemEventListener<Object, Object, Consumer<Node2>> delayedCreationCallbackFor(final ConsumerRegistry registry, final Symbol symbol) {
    return new ItemEventListener<Object, Object, Consumer<Node2>>() {
      @Override
      public void accept(Object sender, Object key, Consumer<Node2> callback){
        try {
          if (symbol == SCHEDULE_DELAYED_CREATION) {
            registry.register(sender, key, callback);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol SCHEDULE_DELAYED_CREATION = Symbol.intern("com.yworks.yfiles.graph.builder.DelayedCreationHelper#ScheduleDelayedCreation(java.lang.Object,java.lang.Object,java.util.function.Consumer)objectobjectSystem.Action<yWorks.Graph.INode>");
  static BiConsumer<Binding, Object> labelCallbackFor(final AdjacencyGraphBuilder builder, final Symbol symbol) {
    return new BiConsumer<Binding, Object>() {
      @Override
      public void accept(Binding binding, Object data){
        try {
          if (symbol == ON_LABEL_REMOVED) {
            builder.fireLabelRemoved(binding, data);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        try {
          if (symbol == ON_LABEL_UPDATED) {
            builder.fireLabelUpdated(binding, data);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        try {
          if (symbol == ON_LABEL_ADDED) {
            builder.fireLabelAdded(binding, data);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol ON_LABEL_ADDED = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#OnLabelAdded(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
  static final Symbol ON_LABEL_UPDATED = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#OnLabelUpdated(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
  static final Symbol ON_LABEL_REMOVED = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#OnLabelRemoved(com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.ILabelobject");
  /**
   * UPDATE_NODES maps to onDetach and CREATE_NODES maps to onAttach. build() queues the latter and
   * update() the former.
   */
  static Consumer<BindingConfig<AdjacencyGraphBuilder>> nodesSourceCallbackFor(final AttachListener listener, final Symbol symbol) {
    return new Consumer<BindingConfig<AdjacencyGraphBuilder>>() {
      @Override
      public void accept(BindingConfig<AdjacencyGraphBuilder> context){
        try {
          if (symbol == UPDATE_NODES) {
            listener.onDetach(context);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        try {
          if (symbol == CREATE_NODES) {
            listener.onAttach(context);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol CREATE_NODES = Symbol.intern("com.yworks.yfiles.graph.builder.IAdjacencyNodesSource#CreateNodes(com.yworks.yfiles.graph.builder.BuilderContext)yWorks.Graph.DataBinding.BuilderContext<yWorks.Graph.DataBinding.AdjacencyGraphBuilder>");
  static final Symbol UPDATE_NODES = Symbol.intern("com.yworks.yfiles.graph.builder.IAdjacencyNodesSource#UpdateNodes(com.yworks.yfiles.graph.builder.BuilderContext)yWorks.Graph.DataBinding.BuilderContext<yWorks.Graph.DataBinding.AdjacencyGraphBuilder>");
  static BiConsumer<Object, Component2> removeEdgeCallbackFor(final AdjacencyGraphBuilder builder, final Symbol symbol) {
    return new BiConsumer<Object, Component2>() {
      @Override
      public void accept(Object key, Component2 edge){
        try {
          if (symbol == REMOVE_EDGE_FROM_MAPS) {
            builder.removeEdgeMaps(key, edge);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol REMOVE_EDGE_FROM_MAPS = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#RemoveEdgeFromMaps(java.lang.Object,com.yworks.yfiles.graph.IEdge)objectyWorks.Graph.IEdge");
  static BiConsumer<Object, Node2> removeNodeCallbackFor(final AdjacencyGraphBuilder builder, final Symbol symbol) {
    return new BiConsumer<Object, Node2>() {
      @Override
      public void accept(Object key, Node2 node){
        try {
          if (symbol == REMOVE_NODE_FROM_MAPS) {
            builder.removeNode(key, node);
            return;
          }
        } catch (IllegalArgumentException error) {
          throw wrapException(error);
        }
        
        throw new IllegalArgumentException();
      }
      private static IllegalArgumentException wrapException(IllegalArgumentException error) {
        return error;
      }
    };
  }
  static final Symbol REMOVE_NODE_FROM_MAPS = Symbol.intern("com.yworks.yfiles.graph.builder.AdjacencyGraphBuilder#RemoveNodeFromMaps(java.lang.Object,com.yworks.yfiles.graph.INode)objectyWorks.Graph.INode");
  /** 
   Creates a new instance of an {@link AdjacencyGraphBuilder} that uses a {@link DefaultGraphContext}.
  */
  public AdjacencyGraphBuilder() {
    this((Graph)null);
  }
  
  /** 
   Creates a new instance of an {@link AdjacencyGraphBuilder}. The {@link Graph} provided will be used as the
   graph's context; if it is null, a {@link DefaultGraphContext} is used.
   @param instance the graph to build into, or null
  */
  public AdjacencyGraphBuilder(@Nullable Graph instance){
    LabelBuilderBase.getToken();
    
    this.nodesSources = new ArrayList<AttachListener>();
    
    if (instance != null) {
      this.graphContext = instance;
    } else {
      this.graphContext = new DefaultGraphContext();
    }
    
    // All callbacks into this builder go through these functions. The enabled check asks whether a
    // node id was updated and the visible check asks the same for an edge id.
    BindingConfig config = new BindingConfig();
    config.setBuilder(this);
    config.setContext(getContext());
    config.setDataFunction(nodeCallbackFor(this, GET_NODE_CALLBACK));
    config.setCellFunction(edgeCallbackFor(this, GET_EDGE_CALLBACK));
    config.setEnabledCheck(idUpdatedCallbackFor(this, NODE_ID_UPDATED));
    config.setVisibleCheck(idUpdatedCallbackFor(this, EDGE_ID_UPDATED));
    config.setContentFactory(edgeEventCallbackFor(this, EDGE_CREATED_CALLBACK));
    config.setAttachFactory(edgeEventCallbackFor(this, EDGE_UPDATED_CALLBACK));
    config.setDetachFactory(edgeEventCallbackFor(this, EDGE_REMOVED_CALLBACK));
    config.setChangeFactory(edgeEventCallbackFor(this, UPDATE_GRAPH_EDGE_CREATED_CALLBACK));
    config.setEventSource(delayedCreationCallbackFor(this.delayedCreations, SCHEDULE_DELAYED_CREATION));
    config.setOnAppear(labelCallbackFor(this, ON_LABEL_ADDED));
    config.setOnDisappear(labelCallbackFor(this, ON_LABEL_UPDATED));
    config.setOnChange(labelCallbackFor(this, ON_LABEL_REMOVED));
    this.builderQueue = config;
    
    if (SlotNode.isDisabled()) {
      LabelBuilderBase.setToken("jiOCAb");
    }
  };
  
  /** 
   The graph that this builder will create nodes and edges in.
   @return the graph
  */
  @Nonnull
  public final Graph getContext(){
    return this.graphContext;
  };
  
  /** 
   Creates a new nodes source for the given data items and registers it with this builder.
   @param iterable the data items for which nodes will be created
   @return the new nodes source
  */
  @Nonnull
  public final <TDataItem> GraphTraverser<TDataItem> createNodes(@Nonnull Iterable<TDataItem> iterable){
    return createNodes(iterable, (DataFunction<TDataItem>)null);
  };
  
  /** 
   Creates a new nodes source for the given data items and registers it with this builder.
   The nodes source takes its node properties from the graph's {@link Graph#getNodeDefaults()}.
   @param iterable the data items for which nodes will be created
   @param dataFunction the function handed to the nodes source, may be null
   @return the new nodes source
  */
  @Nonnull
  public final <TDataItem> GraphTraverser<TDataItem> createNodes(@Nonnull Iterable<TDataItem> iterable,
                                              @Nullable DataFunction<TDataItem> dataFunction){
    NodesSourceBuilder b = new NodesSourceBuilder();
    // The supplier reads the context root each time it is called rather than once here, so it
    // follows getContext() at the time of use.
    b.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
      @Override
      public NodeProperties get(){
        return AdjacencyGraphBuilder.this.getContext().getNodeDefaults();
      }
    }));
    GraphTraverser result = new GraphTraverser(b, dataFunction);
    addNodesSource(iterable, result);
    return result;
  };
  
  /** 
   Creates a new nodes source for the given data items and registers it with this builder.
   @param iterable the data items for which nodes will be created
   @return the new nodes source
  */
  @Nonnull
  public final <TDataItem> GraphTraverser<TDataItem> updateNodes(@Nonnull Iterable<TDataItem> iterable){
    return updateNodes(iterable, (DataFunction<TDataItem>)null);
  };
  
  /** 
   Creates a new nodes source for the given data items and registers it with this builder.
   The nodes source takes its node properties from the graph's {@link Graph#getGroupNodeDefaults()}
   and its predicate accepts every data item.
   @param iterable the data items for which nodes will be created
   @param dataFunction the function handed to the nodes source, may be null
   @return the new nodes source
  */
  @Nonnull
  public final <TDataItem> GraphTraverser<TDataItem> updateNodes(@Nonnull Iterable<TDataItem> iterable,
                                              @Nullable DataFunction<TDataItem> dataFunction){
    NodesSourceBuilder b = new NodesSourceBuilder();
    b.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
      @Override
      public NodeProperties get(){
        return AdjacencyGraphBuilder.this.getContext().getGroupNodeDefaults();
      }
    }));
    // Accepts every data item, so this source filters nothing out.
    b.setFilter(new Predicate<TDataItem>() {
      @Override
      public boolean test(TDataItem data){
        return true;
      }
    });
    GraphTraverser result = new GraphTraverser(b, dataFunction);
    addNodesSource(iterable, result);
    return result;
  };
  
  /** 
   Registers an {@link java.lang.Iterable} source with this builder.
   @param iterable the data items for which nodes will be created
   @param nodesSource the state and configuration to apply to the data items
  */
  public final <TDataItem> void addNodesSource(@Nonnull Iterable<TDataItem> iterable,
                                             @Nonnull GraphTraverser<TDataItem> nodesSource){
    // No duplicate check. Adding the same traverser twice registers two sources, and each pass
    // then processes both.
    this.nodesSources.add(new TraversalSource<TDataItem>(iterable, nodesSource));
  };
  
  /** 
   Replaces the data items of a nodes source that is already registered with this builder.
   @param nodesSource a nodes source registered with this builder
   @param iterable the new data items
   @throws IllegalArgumentException if the nodes source is not part of this builder
  */
  public final <TDataItem> void setNodesSource(@Nonnull final GraphTraverser<TDataItem> nodesSource,
                                             @Nonnull Iterable<TDataItem> iterable){
    // Matches by identity and changes only the first registration found. The new items take effect
    // at the next build or update.
    TraversalSource source = (TraversalSource) Stream2.firstMatchOrNull(this.nodesSources, new Function<AttachListener, Boolean>() {
      @Override
      public Boolean apply(AttachListener one){
        if (!(one instanceof TraversalSource)) return false;
        return ((TraversalSource)one).traverser == nodesSource;
      }
    });
    
    if (source == null) {
      throw Errors.invalidArgument("nodesSource not part of this GraphBuilder", "nodesSource");
    } else {
      source.items = iterable;
    }
  };
  
  /** 
   Builds the graph.
   @return the graph associated with this builder
  */
  @Nonnull
  public Graph build(){
    // Forgets all mappings from earlier passes and resets the lazy lookups. The updated-id sets
    // are not cleared here.
    this.deferredActions = new ArrayList<Consumer<BindingConfig<AdjacencyGraphBuilder>>>();
    this.nodeMap.clear();
    this.nodeDataMap.clear();
    String token = LabelBuilderBase.getToken();
    nodesByData = null;
    nodeKeysByNode = null;
    this.edgeMap.clear();
    this.edgeDataMap.clear();
    edgeKeysByEdge = null;
    this.delayedCreations.clearAll();
    
    // All sources are queued before any runs. Because runDeferred pops the last entry first,
    // sources A then B run as B, then A.
    for (AttachListener nodesSource : this.nodesSources) {
      addDeferred(nodesSourceCallbackFor(nodesSource, CREATE_NODES));
      if (token == null) {
        return this.graphContext;
      }
    }
    
    runDeferred();
    // Runs only after the deferred stack is fully drained, so callbacks registered during the pass
    // could still be dispatched until then.
    this.delayedCreations.clearKeys();
    this.builderQueue.runPending();
    // From now on update() reconciles against the existing maps instead of rebuilding.
    finished = true;
    
    return this.graphContext;
  };
  
  /** 
   Updates the graph using the existing mappings. Builds the graph if it has not been built yet.
  */
  public void update(){
    String token = LabelBuilderBase.getToken();
    if (!finished) {
      build();
    } else {
      this.deferredActions = new ArrayList<Consumer<BindingConfig<AdjacencyGraphBuilder>>>();
      this.delayedCreations.clearAll();
      
      for (AttachListener nodesSource : this.nodesSources) {
        addDeferred(nodesSourceCallbackFor(nodesSource, UPDATE_NODES));
        if (token == null) {
          return;
        }
      }
      
      runDeferred();
      this.delayedCreations.clearKeys();
      // Removes edges first, then nodes. Any id that was not marked during this pass is removed.
      // For example, with nodes a, b and c where the pass marked only a and c, node b is removed.
      removeUnmatched(this.edgeMap, this.updatedEdgeIds, removeEdgeCallbackFor(this, REMOVE_EDGE_FROM_MAPS));
      removeUnmatched(this.nodeMap, this.updatedNodeIds, removeNodeCallbackFor(this, REMOVE_NODE_FROM_MAPS));
      // Clears the marks so the next update starts empty. Otherwise ids kept now would survive the
      // next pass without being seen again.
      clearUpdatedIds();
      this.builderQueue.runPending();
    }
  };
  
  /** 
   Gets the node that was created for the specified id.
   @param nodeKey a unique id that identifies the {@link Node2}
   @return the node, or null if there is none
  */
  @Nullable
  public <TId> Node2 getNode(@Nonnull TId nodeKey){
    // MapUtils.lookup fills the holder and returns whether the key was found. A key mapped to null
    // also yields null.
    Holder node = new Holder();
    if (MapUtils.lookup(nodeMap, nodeKey, (Holder<Node2>)node))
      return (Node2)node.value;
    
    return null;
  };
  
  /** 
   Gets the node that was created for the specified data item.
   @param data the data item
   @return the node, or null if there is none
  */
  @Nullable
  public <TDataItem> Node2 getNodeByData(@Nonnull TDataItem data){
    String token = LabelBuilderBase.getToken();
    
    Holder node = new Holder();
    boolean result;
    
    // On first use, this builds the index by joining nodeMap with nodeDataMap on id. Ids without a
    // data entry are skipped. If two ids share an equal data item, whichever the HashMap iterates
    // last wins.
    if (nodesByData == null) {
      this.nodesByData = new HashMap<Object, Node2>();
      
      for (Map.Entry<Object, Node2> entry : this.nodeMap.entrySet()) {
        Object key = entry.getKey();
        node.value = entry.getValue();
        
        Holder datum = new Holder();
        result = MapUtils.lookup(this.nodeDataMap, key, (Holder<Object>)datum);
        if (token == null) {
          return result ? (Node2)node.value : null;
        }
        if (result) {
          this.nodesByData.put(datum.value, (Node2)node.value);
        }
      }
    }
    
    result = MapUtils.lookup(nodesByData, data, (Holder<Node2>)node);
    if (result)
      return (Node2)node.value;
    
    return null;
  };
  
  /** 
   Gets the data item that the specified node was created for.
   @param node the node
   @return the data item, or null if there is none
  */
  @Nullable
  public Object getNodeKey(@Nonnull Node2 node){
    String token = LabelBuilderBase.getToken();
    
    Holder key = new Holder();
    boolean result;
    
    // Despite the name, this maps node to data item, not to id. It is built on first use the same
    // way as nodesByData.
    if (nodeKeysByNode == null) {
      this.nodeKeysByNode = new HashMap<Node2, Object>();
      
      for (Map.Entry<Object, Node2> entry : this.nodeMap.entrySet()) {
        Object id = entry.getKey();
        Node2 item = entry.getValue();
        
        Holder datum = new Holder();
        result = MapUtils.lookup(this.nodeDataMap, id, (Holder<Object>)datum);
        if (token == null) {
          return result ? datum.value : null;
        }
        if (result) {
          this.nodeKeysByNode.put(item, datum.value);
        }
      }
    }
    
    result = MapUtils.lookup(nodeKeysByNode, node, (Holder<Object>)key);
    if (result)
      return key.value;
    
    return null;
  };
  
  /** 
   Gets the data item that the specified edge was created for.
   @param edge the edge
   @return the data item, or null if there is none
  */
  @Nullable
  public Object getEdgeKey(@Nonnull Component2 edge){
    String token = LabelBuilderBase.getToken();
    
    Holder key = new Holder();
    boolean result;
    
    // Edge to data item, built on first use by joining edgeMap with edgeDataMap on id. Ids without
    // data are skipped.
    if (edgeKeysByEdge == null) {
      this.edgeKeysByEdge = new HashMap<Component2, Object>();
      
      for (Map.Entry<Object, Component2> entry : this.edgeMap.entrySet()) {
        Object id = entry.getKey();
        Component2 item = entry.getValue();
        
        Holder datum = new Holder();
        result = MapUtils.lookup(this.edgeDataMap, id, (Holder<Object>)datum);
        if (token == null) {
          return result ? datum.value : null;
        }
        if (result) {
          this.edgeKeysByEdge.put(item, datum.value);
        }
      }
    }
    
    result = MapUtils.lookup(edgeKeysByEdge, edge, (Holder<Object>)key);
    if (result)
      return key.value;
    
    return null;
  };
  
  /** 
   Notifies the node created listeners.
   @param item the created node
   @param data the data item of the node
  */
  protected void fireNodeCreated(@Nonnull Node2 item, @Nonnull Object data){
    if (this.nodeCreatedEvent != null) {
      this.nodeCreatedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the node updated listeners.
   @param item the updated node
   @param data the data item of the node
  */
  protected void fireNodeUpdated(@Nonnull Node2 item, @Nonnull Object data){
    if (this.nodeUpdatedEvent != null) {
      this.nodeUpdatedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the node removed listeners.
   @param item the removed node
   @param data the data item of the node
  */
  protected void fireNodeRemoved(@Nonnull Node2 item, @Nonnull Object data){
    if (this.nodeRemovedEvent != null) {
      this.nodeRemovedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the edge created listeners.
   @param item the created edge
   @param data the data item of the edge
  */
  protected void fireEdgeCreated(@Nonnull Component2 item, @Nonnull Object data){
    if (this.edgeCreatedEvent != null) {
      this.edgeCreatedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the edge updated listeners.
   @param item the updated edge
   @param data the data item of the edge
  */
  protected void fireEdgeUpdated(@Nonnull Component2 item, @Nonnull Object data){
    if (this.edgeUpdatedEvent != null) {
      this.edgeUpdatedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the edge removed listeners.
   @param item the removed edge
   @param data the data item of the edge
  */
  protected void fireEdgeRemoved(@Nonnull Component2 item, @Nonnull Object data){
    if (this.edgeRemovedEvent != null) {
      this.edgeRemovedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the label added listeners.
   @param item the added label
   @param data the data item of the label
  */
  protected void fireLabelAdded(@Nonnull Binding item, @Nonnull Object data){
    if (this.labelAddedEvent != null) {
      this.labelAddedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the label updated listeners.
   @param item the updated label
   @param data the data item of the label
  */
  protected void fireLabelUpdated(@Nonnull Binding item, @Nonnull Object data){
    if (this.labelUpdatedEvent != null) {
      this.labelUpdatedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /** 
   Notifies the label removed listeners.
   @param item the removed label
   @param data the data item of the label
  */
  protected void fireLabelRemoved(@Nonnull Binding item, @Nonnull Object data){
    if (this.labelRemovedEvent != null) {
      this.labelRemovedEvent.onChanged(this, new MappedItem(this.graphContext, item, data));
    }
  };
  
  /**
   * Records the edge and its data without marking the id, so within an update() pass an edge
   * recorded only this way is treated as unmatched.
   */
  private void registerEdge(Object id, @Nonnull Component2 edge, Object data){
    this.edgeMap.put(id, edge);
    this.edgeDataMap.put(id, data);
    putEdgeKey(data, edge);
    fireEdgeCreated(edge, data);
  };
  
  /**
   * Marks the id before recording, so update() keeps this edge.
   */
  private void addEdge(Object id, @Nonnull Component2 edge, Object data){
    this.updatedEdgeIds.add(id);
    registerEdge(id, edge, data);
  };
  
  /**
   * Keeps the existing edge in edgeMap and replaces only its data, then fires updated instead of
   * created.
   */
  private void attachEdge(Object id, @Nonnull Component2 edge, Object data){
    this.updatedEdgeIds.add(id);
    this.edgeDataMap.put(id, data);
    putEdgeKey(data, edge);
    fireEdgeUpdated(edge, data);
  };
  
  /**
   * A node the context no longer reports as editable is dropped from all maps, with a removed
   * event, and reported as null. Stale entries are thus purged when looked up.
   */
  private Node2 findNode(Object id){
    Holder result = new Holder();
    boolean found = MapUtils.lookup(this.nodeMap, id, (Holder<Node2>)result);
    if (!found)
      return null;
    
    if (this.graphContext.containsItem((Node2)result.value)) {
      return (Node2)result.value;
    } else {
      removeNode(id, (Node2)result.value);
      return null;
    }
  };
  
  /**
   * Order matters here. The id leaves nodeMap first, the data is read before it is removed so the
   * event carries it, and the lazy lookups are cleaned last. With no data entry, null is passed
   * on.
   */
  private void removeNode(Object id, Node2 node){
    this.nodeMap.remove(id);
    
    Object data = this.nodeDataMap.get(id);
    fireNodeRemoved(node, data);
    this.nodeDataMap.remove(id);
    removeNodeData(data);
    removeNodeKey(node);
  };
  
  private void removeNodeData(Object data){
    if (nodesByData != null) {
      nodesByData.remove(data);
    }
  };
  
  private void removeNodeKey(Node2 node){
    if (nodeKeysByNode != null) {
      nodeKeysByNode.remove(node);
    }
  };
  
  private void removeEdgeKey(Component2 edge){
    if (edgeKeysByEdge != null) {
      edgeKeysByEdge.remove(edge);
    }
  };
  
  /**
   * Answers only for marks made in the current update() pass. clearUpdatedIds empties the set at
   * its end.
   */
  private boolean isNodeIdUpdated(Object id){
    return this.updatedNodeIds.contains(id);
  };
  
  private boolean isEdgeIdUpdated(Object id){
    return this.updatedEdgeIds.contains(id);
  };
  
  final <T> ItemEventListener<Object, Node2, Object> createNodeCallback(final GraphTraverser<T> traverser){
    return new ItemEventListener<Object, Node2, Object>() {
      @Override
      public void accept(Object p1, Node2 p2, Object p3){
        final Holder key = new Holder(p1);
        final Holder node = new Holder(p2);
        final Holder data = new Holder(p3);
        
        // The maps are filled before the event and the dispatch, so listeners and delayed
        // callbacks can already look the node up by key.
        AdjacencyGraphBuilder.this.nodeMap.put(key.value, (Node2)node.value);
        AdjacencyGraphBuilder.this.nodeDataMap.put(key.value, data.value);
        AdjacencyGraphBuilder.this.updateNodeData(data.value, (Node2)node.value, null);
        AdjacencyGraphBuilder.this.putNodeKey(data.value, (Node2)node.value);
        
        AdjacencyGraphBuilder.this.fireNodeCreated((Node2)node.value, data.value);
        // Runs the callbacks that were waiting for a node with this key.
        AdjacencyGraphBuilder.this.delayedCreations.dispatch(key.value, (Node2)node.value);
        // The forward callbacks are pushed onto the stack and so run next, before actions queued
        // earlier. Creation therefore proceeds depth-first.
        AdjacencyGraphBuilder.this.addDeferred(new Consumer<BindingConfig<AdjacencyGraphBuilder>>() {
          @Override
          public void accept(BindingConfig<AdjacencyGraphBuilder> context){
            traverser.runForwardCallbacks(context, key.value, (Node2)node.value, data.value);
          }
        });
      }
    };
  };
  
  /**
   * Same steps as createNodeCallback, but it also marks the id so update() keeps the node, and it
   * queues the backward callbacks.
   */
  final <T> ItemEventListener<Object, Node2, Object> updateNodeCallback(final GraphTraverser<T> traverser){
    return new ItemEventListener<Object, Node2, Object>() {
      @Override
      public void accept(Object p1, Node2 p2, Object p3){
        final Holder key = new Holder(p1);
        final Holder node = new Holder(p2);
        final Holder data = new Holder(p3);
        
        AdjacencyGraphBuilder.this.nodeMap.put(key.value, (Node2)node.value);
        AdjacencyGraphBuilder.this.nodeDataMap.put(key.value, data.value);
        AdjacencyGraphBuilder.this.updateNodeData(data.value, (Node2)node.value, null);
        AdjacencyGraphBuilder.this.putNodeKey(data.value, (Node2)node.value);
        // Without this mark, the node would be removed at the end of update().
        AdjacencyGraphBuilder.this.updatedNodeIds.add(key.value);
        
        AdjacencyGraphBuilder.this.fireNodeCreated((Node2)node.value, data.value);
        AdjacencyGraphBuilder.this.delayedCreations.dispatch(key.value, (Node2)node.value);
        AdjacencyGraphBuilder.this.addDeferred(new Consumer<BindingConfig<AdjacencyGraphBuilder>>() {
          @Override
          public void accept(BindingConfig<AdjacencyGraphBuilder> context){
            traverser.runBackwardCallbacks(context, key.value, (Node2)node.value, data.value);
          }
        });
      }
    };
  };
  
  /**
   * For an id already mapped. It passes the previous data so the stale nodesByData entry is
   * dropped, and it fires updated rather than created.
   */
  final <T> ItemEventListener<Object, Node2, Object> replaceNodeCallback(final GraphTraverser<T> traverser){
    return new ItemEventListener<Object, Node2, Object>() {
      @Override
      public void accept(Object p1, Node2 p2, Object p3){
        final Holder key = new Holder(p1);
        final Holder node = new Holder(p2);
        final Holder data = new Holder(p3);
        
        AdjacencyGraphBuilder.this.nodeMap.put(key.value, (Node2)node.value);
        // Read before the put below overwrites it. This is null if the id had no data.
        Object previousData = AdjacencyGraphBuilder.this.nodeDataMap.get(key.value);
        AdjacencyGraphBuilder.this.nodeDataMap.put(key.value, data.value);
        AdjacencyGraphBuilder.this.updateNodeData(data.value, (Node2)node.value, previousData);
        AdjacencyGraphBuilder.this.putNodeKey(data.value, (Node2)node.value);
        AdjacencyGraphBuilder.this.updatedNodeIds.add(key.value);
        
        AdjacencyGraphBuilder.this.fireNodeUpdated((Node2)node.value, data.value);
        AdjacencyGraphBuilder.this.delayedCreations.dispatch(key.value, (Node2)node.value);
        AdjacencyGraphBuilder.this.addDeferred(new Consumer<BindingConfig<AdjacencyGraphBuilder>>() {
          @Override
          public void accept(BindingConfig<AdjacencyGraphBuilder> context){
            traverser.runBackwardCallbacks(context, key.value, (Node2)node.value, data.value);
          }
        });
      }
    };
  };
  
  /**
   * The parameter key is the data item used as the key of nodesByData. It does nothing until that
   * lookup has been built.
   */
  private void updateNodeData(Object key, Node2 node, Object oldData){
    if (nodesByData == null) {
      return;
    }
    if (oldData != null) {
      nodesByData.remove(oldData);
    }
    nodesByData.put(key, node);
  };
  
  private void putNodeKey(Object data, Node2 node){
    if (nodeKeysByNode != null) {
      nodeKeysByNode.put(node, data);
    }
  };
  
  private void putEdgeKey(Object data, Component2 edge){
    if (edgeKeysByEdge != null) {
      edgeKeysByEdge.put(edge, data);
    }
  };
  
  private void clearUpdatedIds(){
    this.updatedNodeIds.clear();
    this.updatedEdgeIds.clear();
  };
  
  /**
   * Removes every entry whose key is not in matches, calling removeCallback for each one.
   */
  private <T extends EditableItem> void removeUnmatched(Map<Object, T> map, Collection<Object> matches, BiConsumer<Object, T> removeCallback){
    String token = LabelBuilderBase.getToken();
    
    T element;
    // Iterates a copy because removeCallback removes entries from this same map. Iterating the
    // live entry set would fail with ConcurrentModificationException.
    for (Map.Entry<Object, T> entry : Stream2.copyToList(map.entrySet())) {
      Object key = entry.getKey();
      element = entry.getValue();
      
      if (!matches.contains(key)) {
        if (this.graphContext.containsItem(element)) {
          this.graphContext.removeItem(element);
        }
        removeCallback.accept(key, element);
      }
      
      if (token == null) {
        break;
      }
    }
  };
  
  /**
   * The data argument is ignored. The removed event carries the data stored for the id.
   */
  private void removeEdge(Object id, @Nonnull Component2 edge, Object data){
    removeEdgeMaps(id, edge);
  };
  
  /**
   * Same purge rule as findNode: an edge that is no longer editable is dropped from the maps and
   * reported as null.
   */
  private Component2 findEdge(Object id){
    Holder result = new Holder();
    boolean found = MapUtils.lookup(this.edgeMap, id, (Holder<Component2>)result);
    if (!found)
      return null;
    
    if (this.graphContext.containsItem((Component2)result.value)) {
      return (Component2)result.value;
    } else {
      removeEdgeMaps(id, (Component2)result.value);
      return null;
    }
  };
  
  /**
   * The data is read before its entry is removed, so the removed event carries it. The data is
   * null if the id had none.
   */
  private void removeEdgeMaps(Object id, Component2 edge){
    this.edgeMap.remove(id);
    
    fireEdgeRemoved(edge, this.edgeDataMap.get(id));
    this.edgeDataMap.remove(id);
    removeEdgeKey(edge);
  };
  
  /**
   * Pushes onto the stack, so this action runs before anything queued earlier in the pass.
   */
  final void addDeferred(Consumer<BindingConfig<AdjacencyGraphBuilder>> deferredAction){
    this.deferredActions.add(deferredAction);
  };
  
  // runs the queued actions, most recently added first, until the queue stays empty
  private void runDeferred(){
    String token = LabelBuilderBase.getToken();
    
    Consumer<BindingConfig<AdjacencyGraphBuilder>> element;
    // 0x400000 is 4,194,304. The counter drops once per action and throws when it reaches zero, so
    // at most 4,194,303 actions run in one pass.
    int recursionDepth = 0x400000;
    while (true) {
      // When the stack is empty, removeStale may queue further actions, so the size is checked
      // again before leaving.
      if (this.deferredActions.size() <= 0) {
        this.delayedCreations.removeStale();
        if (deferredActions.size() <= 0) {
          break;
        }
        continue;
      }
      
      recursionDepth--;
      if (token == null) {
        if (recursionDepth <= 0) {
          break;
        }
        continue;
      }
      if (recursionDepth == 0) {
        throw new IllegalStateException("Recursion limit reached.");
      }
      
      // Last in, first out: the action added most recently runs first.
      element = this.deferredActions.get(deferredActions.size() - 1);
      this.deferredActions.remove(deferredActions.size() - 1);
      element.accept(this.builderQueue);
    }
  };
  
  /** 
   A node was created.
  */
  public final void addNodeCreatedListener(@Nonnull ChangeListener<MappedItem<Node2, Object>> listener){
    // The chain stays null while no listener is registered. The fire methods check for null before
    // notifying.
    this.nodeCreatedEvent = ArrayUtil.add(this.nodeCreatedEvent, ListenerChain.<MappedItem<Node2, Object>>of(listener));
  };
  
  /** 
   A node was created.
  */
  public final void removeNodeCreatedListener(@Nonnull ChangeListener<MappedItem<Node2, Object>> listener){
    this.nodeCreatedEvent = ArrayUtil.remove(this.nodeCreatedEvent, ListenerChain.<MappedItem<Node2, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Node2, Object>> nodeCreatedEvent;
  
  /** 
   A node was updated.
  */
  public final void addNodeUpdatedListener(@Nonnull ChangeListener<MappedItem<Node2, Object>> listener){
    this.nodeUpdatedEvent = ArrayUtil.add(this.nodeUpdatedEvent, ListenerChain.<MappedItem<Node2, Object>>of(listener));
  };
  
  /** 
   A node was updated.
  */
  public final void removeNodeUpdatedListener(@Nonnull ChangeListener<MappedItem<Node2, Object>> listener){
    this.nodeUpdatedEvent = ArrayUtil.remove(this.nodeUpdatedEvent, ListenerChain.<MappedItem<Node2, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Node2, Object>> nodeUpdatedEvent;
  
  /** 
   A node was removed.
  */
  public final void addNodeRemovedListener(@Nonnull ChangeListener<MappedItem<Node2, Object>> listener){
    this.nodeRemovedEvent = ArrayUtil.add(this.nodeRemovedEvent, ListenerChain.<MappedItem<Node2, Object>>of(listener));
  };
  
  /** 
   A node was removed.
  */
  public final void removeNodeRemovedListener(@Nonnull ChangeListener<MappedItem<Node2, Object>> listener){
    this.nodeRemovedEvent = ArrayUtil.remove(this.nodeRemovedEvent, ListenerChain.<MappedItem<Node2, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Node2, Object>> nodeRemovedEvent;
  
  /** 
   An edge was created.
  */
  public final void addEdgeCreatedListener(@Nonnull ChangeListener<MappedItem<Component2, Object>> listener){
    this.edgeCreatedEvent = ArrayUtil.add(this.edgeCreatedEvent, ListenerChain.<MappedItem<Component2, Object>>of(listener));
  };
  
  /** 
   An edge was created.
  */
  public final void removeEdgeCreatedListener(@Nonnull ChangeListener<MappedItem<Component2, Object>> listener){
    this.edgeCreatedEvent = ArrayUtil.remove(this.edgeCreatedEvent, ListenerChain.<MappedItem<Component2, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Component2, Object>> edgeCreatedEvent;
  
  /** 
   An edge was updated.
  */
  public final void addEdgeUpdatedListener(@Nonnull ChangeListener<MappedItem<Component2, Object>> listener){
    this.edgeUpdatedEvent = ArrayUtil.add(this.edgeUpdatedEvent, ListenerChain.<MappedItem<Component2, Object>>of(listener));
  };
  
  /** 
   An edge was updated.
  */
  public final void removeEdgeUpdatedListener(@Nonnull ChangeListener<MappedItem<Component2, Object>> listener){
    this.edgeUpdatedEvent = ArrayUtil.remove(this.edgeUpdatedEvent, ListenerChain.<MappedItem<Component2, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Component2, Object>> edgeUpdatedEvent;
  
  /** 
   An edge was removed.
  */
  public final void addEdgeRemovedListener(@Nonnull ChangeListener<MappedItem<Component2, Object>> listener){
    this.edgeRemovedEvent = ArrayUtil.add(this.edgeRemovedEvent, ListenerChain.<MappedItem<Component2, Object>>of(listener));
  };
  
  /** 
   An edge was removed.
  */
  public final void removeEdgeRemovedListener(@Nonnull ChangeListener<MappedItem<Component2, Object>> listener){
    this.edgeRemovedEvent = ArrayUtil.remove(this.edgeRemovedEvent, ListenerChain.<MappedItem<Component2, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Component2, Object>> edgeRemovedEvent;
  
  /** 
   A label was added.
  */
  public final void addLabelAddedListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener){
    this.labelAddedEvent = ArrayUtil.add(this.labelAddedEvent, ListenerChain.<MappedItem<Binding, Object>>of(listener));
  };
  
  /** 
   A label was added.
  */
  public final void removeLabelAddedListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener){
    this.labelAddedEvent = ArrayUtil.remove(this.labelAddedEvent, ListenerChain.<MappedItem<Binding, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Binding, Object>> labelAddedEvent;
  
  /** 
   A label was updated.
  */
  public final void addLabelUpdatedListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener){
    this.labelUpdatedEvent = ArrayUtil.add(this.labelUpdatedEvent, ListenerChain.<MappedItem<Binding, Object>>of(listener));
  };
  
  /** 
   A label was updated.
  */
  public final void removeLabelUpdatedListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener){
    this.labelUpdatedEvent = ArrayUtil.remove(this.labelUpdatedEvent, ListenerChain.<MappedItem<Binding, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Binding, Object>> labelUpdatedEvent;
  
  /** 
   A label was removed.
  */
  public final void addLabelRemovedListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener){
    this.labelRemovedEvent = ArrayUtil.add(this.labelRemovedEvent, ListenerChain.<MappedItem<Binding, Object>>of(listener));
  };
  
  /** 
   A label was removed.
  */
  public final void removeLabelRemovedListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener){
    this.labelRemovedEvent = ArrayUtil.remove(this.labelRemovedEvent, ListenerChain.<MappedItem<Binding, Object>>of(listener));
  };
  
  private ListenerChain<MappedItem<Binding, Object>> labelRemovedEvent;
  
}

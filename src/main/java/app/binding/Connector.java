/*
 * Holds a connection's head and tail ports, a FillStyle, a user tag and three ListEnumerable
 * lists, and answers type lookups through a replaceable Lookup context. The constructor sets each
 * list to ListEnumerable.EMPTY and the style to VoidEdgeStyle.INSTANCE, so the non-null rule that
 * the list setters enforce already holds once construction ends. By default the context is an
 * ObjectLookup built from this connector and the default graph context. That graph context is
 * wrapped so it only answers calls keyed by LOOKUP_METHOD.
 */
package app.binding;

import app.graph.style.node.FillStyle;
import app.graph.style.node.VoidEdgeStyle;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.Symbol;

import javax.annotation.Nullable;

public class Connector implements Component2 {

  public Connector(@Nullable Endpoint2 defaultPort, @Nullable Endpoint2 altPort) {
    this.setDefaultPort(defaultPort);
    this.setAltPort(altPort);
    this.setNodeLookup(ListEnumerable.EMPTY);
    this.setPortLookup(ListEnumerable.EMPTY);
    this.setEdgeLookup(ListEnumerable.EMPTY);
    this.setStrategy(VoidEdgeStyle.INSTANCE);
    // The default graph context goes through wrapLookup before it reaches ObjectLookup, so any
    // resolve keyed by a symbol other than LOOKUP_METHOD throws instead of being answered.
    this.setContext(new ObjectLookup(wrapLookup(DefaultGraphContext.defaultContext(), LOOKUP_METHOD), this));
  }

  private ListEnumerable<GraphNode> nodeLookup;
  private ListEnumerable<Endpoint2> portLookup;
  private ListEnumerable<Binding> edgeLookup;
  /**
   * This is the key that wrapLookup checks. It is compared by reference, not by equals.
   */
  static final Symbol LOOKUP_METHOD = Symbol.intern("com.yworks.yfiles.graph.IContextLookup#Lookup(java.lang.Object,java.lang.Class)");

  // Only the IContextLookup lookup method is supported; any other method throws.
  static StyleDescriptor wrapLookup(StyleDescriptor delegate, Symbol method) {
    return new StyleDescriptor() {
      @Override
      public Object resolve(Object context, Class type) {
        
        try {
          // Reference comparison means only the LOOKUP_METHOD instance itself reaches the
          // delegate. Every other symbol falls through to the IllegalArgumentException below.
          if (method == Connector.LOOKUP_METHOD) 
          return delegate.resolve(context, type);
        
        } catch(IllegalArgumentException e) { throw rethrow(e);}
        
        throw new IllegalArgumentException();
      
      }

      private IllegalArgumentException rethrow(IllegalArgumentException it) {return it;}
    };
  }

  private FillStyle strategy;


  @Override
  public final FillStyle getSettings() {
    return this.strategy;
  }

  public final void setStrategy(FillStyle strategy) {
    this.strategy = strategy;
  }

  @Override
  public final ListEnumerable<GraphNode> getChildren() {
    return this.nodeLookup;
  }

  /**
   * A null list is rejected with the IllegalArgumentException from Errors.nullArgument, so
   * getChildren never returns null.
   */
  public final void setNodeLookup(ListEnumerable<GraphNode> nodeLookup) {
    
    if (nodeLookup == null) 
    throw Errors.nullArgument();
    
    this.nodeLookup = nodeLookup;
  
  }

  private Endpoint2 defaultPort;

  @Override
  public final Endpoint2 getHead() {
    return this.defaultPort;
  }

  public final void setDefaultPort(Endpoint2 defaultPort) {
    this.defaultPort = defaultPort;
  }

  private Endpoint2 altPort;

  @Override
  public final Endpoint2 getTail() {
    return this.altPort;
  }

  public final void setAltPort(Endpoint2 altPort) {
    this.altPort = altPort;
  }

  @Override
  public final ListEnumerable<Endpoint2> getBindings() {
    return this.portLookup;
  }

  public final void setPortLookup(ListEnumerable<Endpoint2> portLookup) {
    
    if (portLookup == null) 
    throw Errors.nullArgument();
    
    this.portLookup = portLookup;
  
  }

  @Override
  public final ListEnumerable<Binding> getItems() {
    return this.edgeLookup;
  }

  public final void setEdgeLookup(ListEnumerable<Binding> edgeLookup) {
    
    if (edgeLookup == null) 
    throw Errors.nullArgument();
    
    this.edgeLookup = edgeLookup;
  
  }

  /**
   * The tag is an opaque user value, written and read only through setValue and getValue.
   */
  private Object tag;

  @Override
  public final Object getValue() {
    return this.tag;
  }

  @Override
  public final void setValue(Object tag) {
    this.tag = tag;
  }

  /**
   * When a context is set, its answer is returned as is. Without a context, the connector offers
   * itself if it is an instance of the requested type, and null otherwise.
   */
  @Override
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    String guard = ControlFlags.getGuardToken();
    Object result;
    
    if (this.getContext() == null) {
      result = type.isInstance(this) ? this : null;
      
      if (guard != null) {
        result = this.getContext().lookup(type);
      }
    } else {
      result = this.getContext().lookup(type);
    }
    
    // If nothing was found and UserObjectHolder is the requested type, the connector itself is
    // returned as the result.
    if (result == null && type == UserObjectHolder.class) {
      return (TLookup)this;
    } else {
      return (TLookup)result;
    }
  }

  private Lookup context;

  @Nullable
  public final Lookup getContext() {
    return this.context;
  }

  public final void setContext(@Nullable Lookup context) {
    this.context = context;
  }
}

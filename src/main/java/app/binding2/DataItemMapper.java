package app.binding2;

import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.Node2;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates and updates edges for data objects, using two functions
 * that map a data object to the ids of its source and target nodes.
 * Edge creation is delegated to a {@link DataItemBuilder}. The mapper also
 * assigns endpoints to edges.
 * @param <TDataItem> The type parameter of the objects
 * that are handled by this mapper.
 */
public class DataItemMapper<TDataItem> {
  /**
   * The function that maps a data object
   * to the id of the source node.
   */
  @Nonnull
  private final Function<TDataItem, Object> xFunction;
  /**
   * The function that maps a data object
   * to the id of the target node.
   */
  @Nonnull
  private final Function<TDataItem, Object> yFunction;
  /**
   * The optional {@link DataFunction} that is used
   * when the keyed entries of the data objects are created.
   */
  private DataFunction<TDataItem> itemFilter;

  /**
   * The builder that creates and updates the edges.
   */
  private DataItemBuilder<TDataItem> itemHandler;

  /**
   * Creates a new data item mapper instance.
   * @param itemHandler The item handler to
   * forward item creation and update to.
   * @param xFunction The function that maps the data
   * object to the source node id.
   * @param yFunction The function that maps the data
   * object to the target node id.
   */
  public DataItemMapper(
      @Nonnull DataItemBuilder<TDataItem> itemHandler,
      @Nonnull Function<TDataItem, Object> xFunction,
      @Nonnull Function<TDataItem, Object> yFunction) {
    this(itemHandler, xFunction, yFunction, (DataFunction<TDataItem>) null);
  }

  /**
   * Creates a new data item mapper instance.
   * 
   * @param itemHandler The item handler to
   * forward item creation and update to.
   * @param xFunction The function that maps the data
   * object to the source node id.
   * @param yFunction The function that maps the data
   * object to the target node id.
   * @param itemFilter An optional function that is used when the
   * keyed entries of the data objects are created.
   */
  public DataItemMapper(
      @Nonnull DataItemBuilder<TDataItem> itemHandler,
      @Nonnull Function<TDataItem, Object> xFunction,
      @Nonnull Function<TDataItem, Object> yFunction,
      @Nullable DataFunction<TDataItem> itemFilter) {
    setItemHandler(itemHandler);
    setItemFilter(itemFilter);
    this.xFunction = xFunction;
    this.yFunction = yFunction;
  }

  /**
   * The function that maps a data object
   * to the id of the source node.
   */
  @Nonnull
  public final Function<TDataItem, Object> getXFunction() {
    return xFunction;
  }

  /**
   * The function that maps a data object
   * to the id of the target node.
   */
  @Nonnull
  public final Function<TDataItem, Object> getYFunction() {
    return yFunction;
  }

  /**
   * The optional {@link DataFunction} that is used
   * when the keyed entries of the data objects are created.
   */
  @Nullable
  public final DataFunction<TDataItem> getItemFilter() {
    return itemFilter;
  }

  /**
   * Setter for {@linkplain #getItemFilter() item filter}.
   */
  public final void setItemFilter(
      @Nullable DataFunction<TDataItem> itemFilter) {
    this.itemFilter = itemFilter;
  }

  /**
   * The builder that creates and updates the edges.
   */
  @Nonnull
  public final DataItemBuilder<TDataItem> getItemHandler() {
    return itemHandler;
  }

  /**
   * Setter for {@linkplain #getItemHandler() item handler}.
   */
  public final void setItemHandler(
      @Nonnull DataItemBuilder<TDataItem> context) {
    this.itemHandler = context;
  }

  /**
   * Applies this mapper's {@linkplain #getXFunction() source id mapping}.
   * @param dataObject The data object to extract the source id for.
   */
  @Nullable
  protected Object applyXFunction(@Nonnull TDataItem dataObject) {
    return LabelItems.applyOrNull(xFunction, dataObject);
  }

  /**
   * Applies this mapper's {@linkplain #getYFunction() target id mapping}.
   * @param dataObject The data object to extract the target id for.
   */
  @Nullable
  protected Object applyYFunction(@Nonnull TDataItem dataObject) {
    return LabelItems.applyOrNull(yFunction, dataObject);
  }

  /**
   * Pairs each data object with its key. The item filter may be null and is passed on as is.
   */
  final Iterable<Map.Entry<Object, TDataItem>> entries(
      Iterable<TDataItem> dataObjects) {
    return LabelItems.keyedEntries(dataObjects, getItemFilter());
  }

  /**
   * Creates edges for the given data objects.
   */
  final void createEdges(
    BindingConfig<GraphBuilder> parent,
      Iterable<TDataItem> dataObjects) {    
    // Data objects whose ends do not resolve are skipped without error: no edge is created and the
    // content factory is not called.
    parent.registerEventListeners(getItemHandler());
    for (Map.Entry<Object, TDataItem> entry : entries(dataObjects)) {
      Object key = entry.getKey();
      TDataItem dataObject = entry.getValue();
      Component2 edge = createEdge(parent, dataObject);
      if (edge != null) {
        parent.getContentFactory().accept(key, edge, dataObject);
      }
    }
  }

  /**
   * Creates an edge for the given data object, or returns {@code null}
   * if either end node cannot be resolved.
   */
  @Nullable
  private Component2 createEdge(
      BindingConfig<GraphBuilder> parent,
      @Nonnull TDataItem dataObject) {
    // Both ids must be non-null and both must resolve to nodes, otherwise no edge is created. The
    // handler itself may also return null.
    Object idX = applyXFunction(dataObject);
    Object idY = applyYFunction(dataObject);
    if (idX != null && idY != null) {
      Node2 nodeX = parent.getDataFunction().apply(idX);
      Node2 nodeY = parent.getDataFunction().apply(idY);
      if (nodeX != null && nodeY != null) {
        return getItemHandler().createGraphItem(
            parent.getContext(), nodeX, nodeY, dataObject);
      }
    }
    return null;
  }
  
  /**
   * Missing edges are created and reported through the change factory. An existing edge whose ends
   * resolve is relinked, updated and reported through the attach factory. Any other existing edge
   * goes to the detach factory. Keys absent from dataObjects are not touched here.
   */
  final void updateEdges(
    BindingConfig<GraphBuilder> parent,
      Iterable<TDataItem> dataObjects) {
    parent.registerEventListeners(getItemHandler());
    for (Map.Entry<Object, TDataItem> entry : entries(dataObjects)) {
      Object key = entry.getKey();
      TDataItem dataObject = entry.getValue();
      Component2 component = parent.getCellFunction().apply(key);
      if (component == null) {
        Component2 edge = createEdge(parent, dataObject);
        if (edge != null) {
          parent.getChangeFactory().accept(key, edge, dataObject);
        }
        continue;
      }

      Object idX = applyXFunction(dataObject);
      Object idY = applyYFunction(dataObject);
      if (idX != null && idY != null) {
        Node2 nodeX = parent.getDataFunction().apply(idX);
        Node2 nodeY = parent.getDataFunction().apply(idY);
        if (nodeX != null && nodeY != null) {
          // The handler's updateItem runs after the endpoints are relinked, so it sees the edge
          // with its new ends.
          linkEndpoints(parent.getContext(), component, nodeX, nodeY);
          getItemHandler().updateItem(parent.getContext(), component, dataObject);
          parent.getAttachFactory().accept(key, component, dataObject);
          continue;
        }
      }
      // Reached when an id is null or a node cannot be found. The edge is handed to the detach
      // factory rather than removed here.
      parent.getDetachFactory().accept(key, component, dataObject);
    }
  }

  /**
   * Head is the source end and tail the target end. An existing endpoint is kept only if it
   * already belongs to the wanted node; otherwise a new one is added with null location and style.
   * Replaced endpoints are not removed here.
   */
  private void linkEndpoints(Graph graphComponent, Component2 edge, Node2 nodeX, Node2 nodeY) {
    Endpoint2 sourceEndpoint  = edge.getHead()!= null &&nodeX ==
        edge.getHead().getOwner()?
        edge.getHead():
        graphComponent.createPort(nodeX, (Overlay) null, (ShapeHolder) null, null);
    Endpoint2 targetEndpoint  = edge.getTail() != null && nodeY ==
        edge.getTail().getOwner() ?
        edge.getTail():
        graphComponent.createPort(nodeY, (Overlay) null, (ShapeHolder) null, null);
    // setEndpoints is called only if at least one end changed, so an edge with unchanged ends is
    // left alone.
    if (edge.getHead() != sourceEndpoint || edge.getTail() !=
        targetEndpoint) {
      graphComponent
          .reconnectEdge(edge, sourceEndpoint, targetEndpoint);
    }
  }
}

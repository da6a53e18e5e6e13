package layout.routing;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a node set, a map of edge values and four maps of node values and binds them to the
 * layout output.
 */
public class ValueLayerer extends Bindings {
  /**
   * Holds the registered node set.
   */
  private NodeSet<Component2> nodeSet;

  /**
   * Holds the edge values.
   */
  private CapacityMap<Component2, Double> edgeValues;

  /**
   * Holds the node values of the first value dimension.
   */
  private CapacityMap<Component2, Double> nodeValuesA;

  /**
   * Holds the node values of the second value dimension.
   */
  private CapacityMap<Component2, Double> nodeValuesB;

  /**
   * Holds the node values of the third value dimension.
   */
  private CapacityMap<Component2, Double> nodeValuesC;

  /**
   * Holds the node values of the fourth value dimension.
   */
  private CapacityMap<Component2, Double> nodeValuesD;

  /**
   * Returns the registered node set.
   * <p>
   * When none is set, a new instance is created and kept.
   * </p>
   *
   * @return the registered instance
   * @see #setNodeSet(NodeSet)
   * @see #addNodes(Iterable)
   */
  @Nonnull
  public final NodeSet<Component2> getNodeSet() {
    // Created on first access and kept, so every later call returns this same instance.
    if (nodeSet != null) {
      return nodeSet;
    } else {
      NodeSet<Component2> result = new NodeSet<>();
      nodeSet = result;
      return result;
    }
  }

  /**
   * Sets the node set.
   *
   * @param set the instance
   */
  public final void setNodeSet(@Nonnull NodeSet<Component2> set) {
    // Replaces any instance created earlier. Settings made through the replaced instance are not
    // carried over.
    this.nodeSet = set;
  }

  /**
   * Sets a matcher on the node set.
   *
   * @param tester the matcher or {@code null}
   * @see #getNodeSet()
   * @see #setNodeSet(NodeSet)
   */
  public final void selectNodes(@Nullable KeyValueAccess<Component2, Boolean> tester) {
    // Goes through getNodeSet, so a node set is created here if none exists yet.
    getNodeSet().setMatcher(tester);
  }

  /**
   * Sets a predicate on the node set.
   *
   * @param predicate the instance or {@code null}
   * @see #setNodeSet(NodeSet)
   */
  public final void selectNodesWhere(@Nullable Predicate<Component2> predicate) {
    getNodeSet().setPredicate(predicate);
  }

  /**
   * Sets the nodes of the node set from the given iterable.
   *
   * @param values the nodes or {@code null}
   * @see #setNodeSet(NodeSet)
   */
  public final void addNodes(@Nullable Iterable<Component2> values) {
    // Passes the iterable to the node set as it is. Null is forwarded, not treated as an empty
    // list.
    getNodeSet().setIterable(values);
  }

  /**
   * Sets the given node on the node set.
   *
   * @param obj the node or {@code null}
   */
  public final void addNode(@Nullable Component2 obj) {
    getNodeSet().setItem(obj);
  }

  /**
   * Returns the edge value map.
   * <p>
   * When none is set, a new instance is created and kept.
   * </p>
   *
   * @return the configured instance
   */
  @Nonnull
  public final CapacityMap<Component2, Double> getEdgeValues() {
    // Created on first access and kept, so configure binds the same map that the setters below
    // changed.
    if (edgeValues != null) {
      return edgeValues;
    } else {
      // Built with Double.class, which matches the Double values this map is declared to hold.
      CapacityMap<Component2, Double> result = new CapacityMap<>(Double.class);
      edgeValues = result;
      return result;
    }
  }

  /**
   * Sets the edge value map.
   *
   * @param mapper the instance
   * @see #getEdgeValues()
   */
  public final void setEdgeValues(@Nonnull CapacityMap<Component2, Double> mapper) {
    // Replaces any map created earlier. A function, mapper, value or map set on the old instance
    // is lost.
    this.edgeValues = mapper;
  }

  /**
   * Sets a {@link Function} that provides the value of each edge.
   *
   * @param function the instance or {@code null}
   * @see #getEdgeValues()
   * @see CapacityMap#setFunction(Function)
   */
  public final void mapEdgeValues(@Nullable Function<Component2, Double> function) {
    // Goes through getEdgeValues, so calling this before setEdgeValues configures a map that is
    // later replaced.
    getEdgeValues().setFunction(function);
  }

  /**
   * Sets a {@link KeyValueAccess} that provides the value of each edge.
   *
   * @param mapper the instance
   * @see #getEdgeValues()
   * @see CapacityMap#setMapper(KeyValueAccess)
   */
  public final void filterEdgeValues(@Nonnull KeyValueAccess<Component2, Double> mapper) {
    getEdgeValues().setMapper(mapper);
  }

  /**
   * Sets one value for all edges.
   *
   * @param value the value
   * @see #getEdgeValues()
   * @see CapacityMap#setValue(Object)
   */
  public final void addEdgeValue(double value) {
    // The primitive is boxed to Double before it reaches setValue.
    getEdgeValues().setValue(value);
  }

  /**
   * Sets a map containing the edge values to use.
   *
   * @param map the edge values or {@code null}
   * @see #addEdgeValue(double)
   */
  public final void putEdgeValues(@Nullable Map<Component2, Double> map) {
    // Null is forwarded to setMap unchanged.
    getEdgeValues().setMap(map);
  }

  /**
   * Returns the node value map of the first dimension.
   * <p>
   * When none is set, a new instance is created and kept.
   * </p>
   *
   * @return the configured instance
   */
  @Nonnull
  public final CapacityMap<Component2, Double> getNodeValuesA() {
    // Created on first access and kept, like the other value maps.
    if (nodeValuesA != null) {
      return nodeValuesA;
    } else {
      CapacityMap<Component2, Double> result = new CapacityMap<>(Double.class);
      nodeValuesA = result;
      return result;
    }
  }

  /**
   * Sets the node value map of the first dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesA()
   */
  public final void setNodeValuesA(@Nonnull CapacityMap<Component2, Double> mapper) {
    // Replaces any map created earlier. Earlier settings on the old instance do not carry over.
    this.nodeValuesA = mapper;
  }

  /**
   * Sets a {@link Function} that provides the value of each node in the first dimension.
   *
   * @param function the instance or {@code null}
   * @see #getNodeValuesA()
   * @see CapacityMap#setFunction(Function)
   */
  public final void mapNodeValuesA(@Nullable Function<Component2, Double> function) {
    // Calling this before setNodeValuesA configures a map that setNodeValuesA then discards.
    getNodeValuesA().setFunction(function);
  }

  /**
   * Sets a {@link KeyValueAccess} that provides the value of each node in the first dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesA()
   * @see CapacityMap#setMapper(KeyValueAccess)
   */
  public final void filterNodeValuesA(@Nonnull KeyValueAccess<Component2, Double> mapper) {
    getNodeValuesA().setMapper(mapper);
  }

  /**
   * Sets one value of the first dimension for all nodes.
   *
   * @param value the value
   * @see #getNodeValuesA()
   * @see CapacityMap#setValue(Object)
   */
  public final void addNodeValueA(double value) {
    // The primitive is boxed to Double before it reaches setValue.
    getNodeValuesA().setValue(value);
  }

  /**
   * Sets a map containing the node values to use in the first dimension.
   *
   * @param map the node values or {@code null}
   * @see #addNodeValueA(double)
   */
  public final void putNodeValuesA(@Nullable Map<Component2, Double> map) {
    getNodeValuesA().setMap(map);
  }

  /**
   * Returns the node value map of the second dimension.
   * <p>
   * When none is set, a new instance is created and kept.
   * </p>
   *
   * @return the configured instance
   */
  @Nonnull
  public final CapacityMap<Component2, Double> getNodeValuesB() {
    // Created on first access and kept, like the other value maps.
    if (nodeValuesB != null) {
      return nodeValuesB;
    } else {
      CapacityMap<Component2, Double> result = new CapacityMap<>(Double.class);
      nodeValuesB = result;
      return result;
    }
  }

  /**
   * Sets the node value map of the second dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesB()
   */
  public final void setNodeValuesB(@Nonnull CapacityMap<Component2, Double> mapper) {
    // Replaces any map created earlier. Earlier settings on the old instance do not carry over.
    this.nodeValuesB = mapper;
  }

  /**
   * Sets a {@link Function} that provides the value of each node in the second dimension.
   *
   * @param function the instance or {@code null}
   * @see #getNodeValuesB()
   * @see CapacityMap#setFunction(Function)
   */
  public final void mapNodeValuesB(@Nullable Function<Component2, Double> function) {
    getNodeValuesB().setFunction(function);
  }

  /**
   * Sets a {@link KeyValueAccess} that provides the value of each node in the second dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesB()
   * @see CapacityMap#setMapper(KeyValueAccess)
   */
  public final void filterNodeValuesB(@Nonnull KeyValueAccess<Component2, Double> mapper) {
    getNodeValuesB().setMapper(mapper);
  }

  /**
   * Sets one value of the second dimension for all nodes.
   *
   * @param value the value in the second dimension
   * @see #getNodeValuesB()
   * @see CapacityMap#setValue(Object)
   */
  public final void addNodeValueB(double value) {
    // The primitive is boxed to Double before it reaches setValue.
    getNodeValuesB().setValue(value);
  }

  /**
   * Sets a map containing the node values to use in the second dimension.
   *
   * @param map the node values or {@code null}
   * @see #addNodeValueB(double)
   */
  public final void putNodeValuesB(@Nullable Map<Component2, Double> map) {
    getNodeValuesB().setMap(map);
  }

  /**
   * Returns the node value map of the third dimension.
   * <p>
   * When none is set, a new instance is created and kept.
   * </p>
   *
   * @return the configured instance
   */
  @Nonnull
  public final CapacityMap<Component2, Double> getNodeValuesC() {
    // Created on first access and kept, like the other value maps.
    if (nodeValuesC != null) {
      return nodeValuesC;
    } else {
      CapacityMap<Component2, Double> result = new CapacityMap<>(Double.class);
      nodeValuesC = result;
      return result;
    }
  }

  /**
   * Sets the node value map of the third dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesC()
   */
  public final void setNodeValuesC(@Nonnull CapacityMap<Component2, Double> mapper) {
    // Replaces any map created earlier. Earlier settings on the old instance do not carry over.
    this.nodeValuesC = mapper;
  }

  /**
   * Sets a {@link Function} that provides the value of each node in the third dimension.
   *
   * @param function the instance or {@code null}
   * @see #getNodeValuesC()
   * @see CapacityMap#setFunction(Function)
   */
  public final void mapNodeValuesC(@Nullable Function<Component2, Double> function) {
    getNodeValuesC().setFunction(function);
  }

  /**
   * Sets a {@link KeyValueAccess} that provides the value of each node in the third dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesC()
   * @see CapacityMap#setMapper(KeyValueAccess)
   */
  public final void filterNodeValuesC(@Nonnull KeyValueAccess<Component2, Double> mapper) {
    getNodeValuesC().setMapper(mapper);
  }

  /**
   * Sets one value of the third dimension for all nodes.
   *
   * @param value the value in the third dimension
   * @see #getNodeValuesC()
   * @see CapacityMap#setValue(Object)
   */
  public final void addNodeValueC(double value) {
    // The primitive is boxed to Double before it reaches setValue.
    getNodeValuesC().setValue(value);
  }

  /**
   * Sets a map containing the node values to use in the third dimension.
   *
   * @param map the node values or {@code null}
   * @see #addNodeValueC(double)
   */
  public final void putNodeValuesC(@Nullable Map<Component2, Double> map) {
    getNodeValuesC().setMap(map);
  }

  /**
   * Returns the node value map of the fourth dimension.
   * <p>
   * When none is set, a new instance is created and kept.
   * </p>
   *
   * @return the configured instance
   */
  @Nonnull
  public final CapacityMap<Component2, Double> getNodeValuesD() {
    // Created on first access and kept, like the other value maps.
    if (nodeValuesD != null) {
      return nodeValuesD;
    } else {
      CapacityMap<Component2, Double> result = new CapacityMap<>(Double.class);
      nodeValuesD = result;
      return result;
    }
  }

  /**
   * Sets the node value map of the fourth dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesD()
   */
  public final void setNodeValuesD(@Nonnull CapacityMap<Component2, Double> mapper) {
    // Replaces any map created earlier. Earlier settings on the old instance do not carry over.
    this.nodeValuesD = mapper;
  }

  /**
   * Sets a {@link Function} that provides the value of each node in the fourth dimension.
   *
   * @param function the instance or {@code null}
   * @see #getNodeValuesD()
   * @see CapacityMap#setFunction(Function)
   */
  public final void mapNodeValuesD(@Nullable Function<Component2, Double> function) {
    getNodeValuesD().setFunction(function);
  }

  /**
   * Sets a {@link KeyValueAccess} that provides the value of each node in the fourth dimension.
   *
   * @param mapper the instance
   * @see #getNodeValuesD()
   * @see CapacityMap#setMapper(KeyValueAccess)
   */
  public final void filterNodeValuesD(@Nonnull KeyValueAccess<Component2, Double> mapper) {
    getNodeValuesD().setMapper(mapper);
  }

  /**
   * Sets one value of the fourth dimension for all nodes.
   *
   * @param value the value in the fourth dimension
   * @see #getNodeValuesD()
   * @see CapacityMap#setValue(Object)
   */
  public final void addNodeValueD(double value) {
    // The primitive is boxed to Double before it reaches setValue.
    getNodeValuesD().setValue(value);
  }

  /**
   * Sets a map containing the node values to use in the fourth dimension.
   *
   * @param map the node values or {@code null}
   * @see #addNodeValueD(double)
   */
  public final void putNodeValuesD(@Nullable Map<Component2, Double> map) {
    getNodeValuesD().setMap(map);
  }

  /**
   * Reads the fields directly, not through the getters. A container that was never requested or
   * set is therefore bound as null rather than created here.
   */
  @Deprecated
  @Marker
  @Override
  protected void configure(Output output, Layouter layouter, NodeCopier copier) {
    // Associate the registered container instances with the passed output object.
    bindItems(output, Direction2.NODE_SET, nodeSet);
    // Each map is bound under its own Direction2 key. Swapping two keys would hand one dimension's
    // values to another.
    bindMapping(output, Direction2.EDGE_VALUES, edgeValues);
    bindMapping(output, Direction2.NODE_VALUES_A, nodeValuesA);
    bindMapping(output, Direction2.NODE_VALUES_B, nodeValuesB);
    bindMapping(output, Direction2.NODE_VALUES_C, nodeValuesC);
    bindMapping(output, Direction2.NODE_VALUES_D, nodeValuesD);
  }

}

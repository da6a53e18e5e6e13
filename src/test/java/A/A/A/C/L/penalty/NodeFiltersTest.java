/*
 * Checks that NodeFilters.configure publishes its edge descriptor, path weight and bus descriptor
 * on the output under the keys the router reads.
 */
package A.A.A.C.L.penalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.binding.Component2;
import app.binding.Graph;
import app.layout.Output;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class NodeFiltersTest {

  @Test
  void descriptorsWeightsAndBusesReachTheKeysTheRouterReads() {
    Output output = new Output();
    // Dynamic proxies whose every method returns null supply a graph and an edge object; only the
    // edge's identity is compared.
    output.setGraph((Graph) Proxy.newProxyInstance(Graph.class.getClassLoader(), new Class<?>[] {Graph.class},
        (proxy, method, args) -> null));
    Component2 edge = (Component2) Proxy.newProxyInstance(Component2.class.getClassLoader(),
        new Class<?>[] {Component2.class}, (proxy, method, args) -> null);
    NodeFilters data = new NodeFilters();
    NodeState descriptor = new NodeState();
    data.addNodeLabel(descriptor);
    data.addPathWeight(2.5);
    RoutingOptions bus = new RoutingOptions();
    // The bus descriptor is bound to the edge proxy, so the bus key must return it for that edge.
    data.getNodeCaches().addItem(bus).setItem(edge);

    data.configure(output, null, null);
    // The descriptor and the weight are read for a new Object, so they do not depend on which edge
    // is asked.
    assertSame(descriptor, output.getReader(Settings.EDGE_LAYOUT_KEY).read(new Object()));
    assertEquals(2.5, output.getReader(Settings.WEIGHT_KEY).readDouble(new Object()));
    assertSame(bus, output.getReader(Settings.BUS_DESCRIPTOR_KEY).read(edge));
  }
}

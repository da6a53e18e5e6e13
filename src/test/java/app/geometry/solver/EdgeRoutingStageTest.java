/*
 * Checks that configure publishes the source and target port groups added to EdgeRoutingStage as
 * readers under the routing Settings keys.
 */
package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import A.A.A.C.L.penalty.Settings;
import app.binding.Graph;
import app.layout.Output;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class EdgeRoutingStageTest {

  @Test
  void portGroupsReachTheKeysTheRoutingSearchReads() {
    Output output = new Output();
    // The proxy answers null to every Graph method, so configure runs without any real graph data.
    output.setGraph((Graph) Proxy.newProxyInstance(Graph.class.getClassLoader(), new Class<?>[] {Graph.class},
        (proxy, method, args) -> null));
    EdgeRoutingStage data = new EdgeRoutingStage();
    data.addSourcePort("top");
    data.addTargetPort("bottom");

    data.configure(output, null, null);
    // The reader returns the group for any object, so a fresh Object is enough.
    assertEquals("top", output.getReader(Settings.SOURCE_PORT_GROUP_KEY).read(new Object()));
    assertEquals("bottom", output.getReader(Settings.TARGET_PORT_GROUP_KEY).read(new Object()));
  }
}

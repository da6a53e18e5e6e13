/*
 * Checks that NodeLayoutConfig.configure registers a reader on the Output only for the values that
 * were set, each under the key its layout reads. It also checks that each such reader returns the
 * set value for any item.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.binding.Graph;
import app.layout.Keys;
import app.layout.Output;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class NodeLayoutConfigTest {

  @Test
  void bindsOnlyTheMapsThatWereSetUnderTheKeysTheLayoutsRead() {
    Output output = new Output();
    // A JDK dynamic proxy implements Graph with a handler that returns null for every call.
    output.setGraph((Graph) Proxy.newProxyInstance(Graph.class.getClassLoader(), new Class<?>[] {Graph.class},
        (proxy, method, args) -> null));
    NodeLayoutConfig data = new NodeLayoutConfig();
    data.addXTag("left");
    data.addXLabel("right");
    data.addNodeScale(15.0);

    data.configure(output, null, null);
    Object item = new Object();
    assertEquals("left", output.getReader(Keys.SOURCE_GROUP_KEY).read(item));
    assertEquals("right", output.getReader(Keys.TARGET_GROUP_KEY).read(item));
    assertEquals(15.0, output.getReader(ShuffleLayout.minimumDistanceKey).read(item));
    assertNull(output.getReader(Attribute.nodeTypesKey));
  }
}

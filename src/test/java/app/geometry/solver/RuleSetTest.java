/*
 * Checks that an attribute stored in a RuleSet is exposed by configure as the reader under
 * FillAreaLayout.COMPONENT_ID_KEY in the given Output.
 */
package app.geometry.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.binding.Graph;
import app.layout.Output;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class RuleSetTest {

  @Test
  void componentIdsReachTheKeyTheFillAreaLayoutReads() {
    Output output = new Output();
    // The proxy answers every Graph method with null, giving the output a graph with no behaviour
    // of its own.
    output.setGraph((Graph) Proxy.newProxyInstance(Graph.class.getClassLoader(), new Class<?>[] {Graph.class},
        (proxy, method, args) -> null));
    RuleSet data = new RuleSet();
    data.putAttribute("left part");

    data.configure(output, null, null);
    // A fresh Object as the key shows the reader gives back the stored attribute for any element.
    assertEquals("left part", output.getReader(FillAreaLayout.COMPONENT_ID_KEY).read(new Object()));
  }
}

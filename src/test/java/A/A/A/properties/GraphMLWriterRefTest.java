/*
 * Checks GraphMLWriterRef, which records objects met while writing and decides how each is
 * referenced. An object registered twice becomes one shared item with a generated name. A
 * registered wrapper resolves to its target's item. An object seen once stays unreferenced. A
 * handler that sets an id during registration makes the object an external reference, and it is
 * left out of the shared items.
 */
package A.A.A.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphMLWriterRefTest {

  @Test
  void objectsMetTwiceAreSharedOnceAndWrappersStandForTheirTarget() {
    GraphMLWriterRef refs = new GraphMLWriterRef();
    Object shared = new Object();
    Object single = new Object();
    Object wrapper = new Object();
    assertSame(RegistrationResult.NEW, refs.registerItem(null, shared));
    assertSame(RegistrationResult.NEW, refs.registerItem(null, single));
    // A second registration of the same object reports DUPLICATE.
    assertSame(RegistrationResult.DUPLICATE, refs.registerItem(null, shared));
    refs.registerWrapper(null, shared, wrapper);

    List<WriteItem> items = new ArrayList<>();
    refs.getItems().forEach(items::add);
    // Only the object met twice is listed; single was registered once and is not.
    assertEquals(1, items.size());
    assertSame(shared, items.get(0).getValue());
    // The first shared item is named "1".
    assertEquals("1", items.get(0).getName());
    // The wrapper's reference is the same item as its target's.
    assertSame(items.get(0), refs.getReference(null, wrapper));
    assertNull(refs.getReference(null, single));
    assertSame(ResolvedItem.NONE, refs.resolveItem(null, single));
  }

  @Test
  void aHandlerGivingAnIdMakesTheObjectAnExternalReference() {
    GraphMLWriterRef refs = new GraphMLWriterRef();
    List<Object> asked = new ArrayList<>();
    refs.addHandler((sender, query) -> { asked.add(query.getValue()); query.setId("ext:1"); });
    refs.addHandler((sender, query) -> asked.add("second"));
    Object resource = new Object();
    refs.registerItem(null, resource);
    // asked holds only resource, so the second handler was not run once the first gave an id.
    assertEquals(List.of(resource), asked);
    assertSame(ResolvedItem.EXTERNAL, refs.resolveItem(null, resource));
    assertEquals("ext:1", refs.getReference(null, resource).getName());
    // External objects are not among the shared items.
    assertEquals(false, refs.getItems().iterator().hasNext());
  }
}

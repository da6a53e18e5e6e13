package app.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The graph's mapper registry: mappers registered under tags with their key and value types.
 */
class MapperRegistryTest {

    @Test
    void registeredMapperIsFoundByItsTagAndTyped() {
        TagRegistry registry = new TagRegistry();
        // The mapper is registered under the tag together with its key and value types.
        DefaultValueMap<String, Integer> sizes = registry.registry(String.class, Integer.class, "sizes");
        sizes.put2("a", 4);

        assertSame(sizes, registry.lookupMapper(String.class, Integer.class, "sizes"));
        assertEquals(String.class, registry.lookupTag("sizes").getKeyType());

        // The untyped view reaches the same mapper.
        KeyValueAccess<Object, Object> untyped = registry.lookupMapper("sizes");
        assertEquals(4, untyped.get("a"));
        // A key of the wrong type reads as null and a wrongly typed write is dropped.
        assertNull(untyped.get(Integer.valueOf(1)));
        untyped.put2("a", "not a number");
        // The typed mapper still holds 4.
        assertEquals(4, sizes.get("a"));

        registry.unregister("sizes");
        assertNull(Registries.lookupMapper(registry, "sizes"));
    }

    @Test
    void updatingATagWithOtherTypesIsRefused() {
        TagRegistry registry = new TagRegistry();
        Registries.createRegistry(String.class, Integer.class, registry, "sizes");

        // A tag already registered cannot be given other types.
        assertThrows(IllegalArgumentException.class,
            () -> registry.updateTag("sizes", new TagMapper(String.class, String.class)));
    }
}

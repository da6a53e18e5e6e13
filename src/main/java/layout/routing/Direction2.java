package layout.routing;

import app.graph2.TypeKey;

import javax.annotation.Nonnull;

/**
 * The keys under which {@link ValueLayerer} binds its node set, its edge values and its four
 * dimensions of node values to the layout output.
 */
final class Direction2 {

    /**
     * Binding code and reading code must use these same key instances.
     */
    @Nonnull
    static final TypeKey<Object> NODE_SET = new TypeKey<>(
            Object.class, Direction2.class, "ValueLayerer", "NodeSetDpKey");

    @Nonnull
    static final TypeKey<Object> EDGE_VALUES = new TypeKey<>(
            Object.class, Direction2.class, "ValueLayerer", "EdgeValuesDpKey");

    @Nonnull
    static final TypeKey<Object> NODE_VALUES_A = new TypeKey<>(
            Object.class, Direction2.class, "ValueLayerer", "NodeValuesADpKey");

    @Nonnull
    static final TypeKey<Object> NODE_VALUES_B = new TypeKey<>(
            Object.class, Direction2.class, "ValueLayerer", "NodeValuesBDpKey");

    @Nonnull
    static final TypeKey<Object> NODE_VALUES_C = new TypeKey<>(
            Object.class, Direction2.class, "ValueLayerer", "NodeValuesCDpKey");

    @Nonnull
    static final TypeKey<Object> NODE_VALUES_D = new TypeKey<>(
            Object.class, Direction2.class, "ValueLayerer", "NodeValuesDDpKey");

    /**
     * Only holds keys and cannot be instantiated.
     */
    private Direction2() {
    }
}

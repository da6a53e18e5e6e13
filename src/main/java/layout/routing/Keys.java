package layout.routing;

import app.graph2.TypeKey2;

import javax.annotation.Nonnull;

final class Keys {

    /**
     * This refers to the same key object as HierarchicHelper.layerConstraintsMementoKey.
     */
    @Nonnull
    public final static TypeKey2<Object> NOOP_LISTENER = HierarchicHelper.layerConstraintsMementoKey;
    
    private Keys() {
    }
}

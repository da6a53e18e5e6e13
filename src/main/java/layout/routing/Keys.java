package layout.routing;

import app.graph2.TypeKey2;

import javax.annotation.Nonnull;

final class Keys {

    /**
     * This refers to the same key object as Anchor.layerConstraintsMementoKey.
     */
    @Nonnull
    public final static TypeKey2<Object> NOOP_LISTENER = Anchor.layerConstraintsMementoKey;
    
    private Keys() {
    }
}

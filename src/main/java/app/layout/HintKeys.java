package app.layout;

import app.graph2.Key;

import javax.annotation.Nonnull;

/**
 * Keys of the hints that incremental layouts read: for each node or edge, a hint for the layer it
 * goes into and one for its place in the sequence within its layer.
 */
public final class HintKeys
{
    /**
     * No instances; the class only holds the keys.
     */
    private HintKeys()
    {
    }

    /**
     * Typed as Object, so whoever reads a hint must check and cast it.
     */
    @Nonnull
    public static final Key<Object> layerHintsKey = new Key<>(Object.class, HintKeys.class, "IncrementalHintsKeys", "LayerHintsDpKey");

    @Nonnull
    public static final Key<Object> sequenceHintsKey = new Key<>(Object.class, HintKeys.class, "IncrementalHintsKeys", "SequenceHintsDpKey");
}

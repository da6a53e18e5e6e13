/*
 * Callback interface that receives a snap source together with an input state, plus a deprecated
 * composite that lets several such listeners act as one. PairListenerSet supplies ArrayUtil with
 * typed arrays and a factory for resized sets. Its onPair packs both arguments into an Object
 * array for invokeAll, and invoke casts them back in the same order for a single handler.
 */
package app.view.input;

import app.util.ArrayUtil;
import app.util.Marker;

interface PairListener2 {
    void onPair(SnapSource2 sender,
                InputState state);

    @Deprecated
    @Marker
    static final class PairListenerSet
            extends ArrayUtil<PairListenerSet, PairListener2>
            implements PairListener2 {

        public PairListenerSet(Object handlerA,
                               Object handlerB,
                               PairListener2 other) {
            super(handlerA, handlerB, other);
        }

        private PairListenerSet(PairListenerSet[] other) {
            super(other);
        }

        @Override
        protected PairListener2[] newListenerArray(int size) {
            return new PairListener2[size];
        }

        @Override
        protected PairListenerSet[] newChainArray(int size) {
            return new PairListenerSet[size];
        }

        @Override
        protected PairListenerSet wrap(PairListenerSet[] resized) {
            return new PairListenerSet(resized);
        }

        @Override
        public void onPair(SnapSource2 sender, InputState state) {
            invokeAll(new Object[]{sender, state});
        }

        @Override
        protected Object invoke(PairListener2 handler, Object... args) {
            handler.onPair((SnapSource2) args[0], (InputState) args[1]);
            return null;
        }

        /**
         * A set comes back unchanged and null comes back as null. Any other listener is passed to
         * the three-argument constructor as both the first and the third argument.
         */
        public static PairListenerSet wrap(PairListener2 other) {
            if (!(other instanceof PairListenerSet) && (null != other)) {
                return new PairListenerSet(other, null, other);
            }
            return (PairListenerSet) other;
        }
    }
}

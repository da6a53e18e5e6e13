/*
 * Callback interface for a pair of input states named left and right, along with a deprecated
 * composite, StatePairListenerSet, that lets one call reach several listeners through ArrayUtil.
 * The set's onPair boxes both states into an Object array for invokeAll. invoke unboxes them in
 * the same order, so index 0 is always left and index 1 is always right.
 */
package app.view.input;

import app.util.ArrayUtil;
import app.util.Marker;

interface StatePairListener {
    void onPair(InputState left,
                InputState right);

    @Marker
    @Deprecated
    static final class StatePairListenerSet
            extends ArrayUtil<StatePairListenerSet, StatePairListener>
            implements StatePairListener {

        public StatePairListenerSet(Object handlerA,
                                    Object handlerB,
                                    StatePairListener other) {
            super(handlerA, handlerB, other);
        }

        private StatePairListenerSet(StatePairListenerSet[] other) {
            super(other);
        }

        @Override
        protected StatePairListener[] newListenerArray(int size) {
            return new StatePairListener[size];
        }

        @Override
        protected StatePairListenerSet[] newChainArray(int size) {
            return new StatePairListenerSet[size];
        }

        @Override
        protected StatePairListenerSet wrap(StatePairListenerSet[] resized) {
            return new StatePairListenerSet(resized);
        }

        @Override
        public void onPair(InputState left, InputState right) {
            this.invokeAll(new Object[]{left, right});
        }

        @Override
        protected Object invoke(StatePairListener handler, Object... args) {
            handler.onPair((InputState) args[0], (InputState) args[1]);
            return null;
        }

        /**
         * A set comes back unchanged and null comes back as null. Any other listener goes to the
         * three-argument constructor as both its first and its third argument.
         */
        public static StatePairListenerSet wrap(StatePairListener other) {
            if (!(other instanceof StatePairListenerSet) && (null != other)) {
                return new StatePairListenerSet(other, null, other);
            }
            return (StatePairListenerSet) other;
        }
    }
}

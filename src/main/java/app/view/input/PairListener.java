/*
 * Callback taking two InputState values, plus a Multicast class that chains several listeners into
 * one object through ArrayUtil. Multicast supplies the typed arrays and the wrapping that
 * ArrayUtil needs. Its accept packs both arguments into an array for invokeAll, and invoke unpacks
 * them again for a single listener.
 */
package app.view.input;

import app.util.ArrayUtil;
import app.util.Marker;

interface PairListener {

    void accept(InputState first, InputState second);

    @Deprecated
    @Marker
    public static final class Multicast extends ArrayUtil<Multicast, PairListener> implements PairListener {
        public Multicast(Object first, Object second, PairListener listener) {
            super(first, second, listener);
        }

        private Multicast(Multicast[] parts) {
            super(parts);
        }

        @Override
        protected PairListener[] newListenerArray(int size) {
            return new PairListener[size];
        }

        @Override
        protected Multicast[] newChainArray(int size) {
            return new Multicast[size];
        }

        @Override
        protected Multicast wrap(Multicast[] parts) {
            return new Multicast(parts);
        }

        @Override
        public void accept(InputState first, InputState second) {
            this.invokeAll(new Object[] { first, second });
        }

        @Override
        protected Object invoke(PairListener listener, Object ... args) {
            // The args are cast back to InputState, so they must arrive in the order accept packed
            // them. It returns null because the listener has no result.
            listener.accept((InputState)args[0], (InputState)args[1]);
            return null;
        }

        /**
         * Returns null for null and returns an existing Multicast unchanged; any other listener is
         * wrapped in a new Multicast built from it.
         */
        public static Multicast of(PairListener listener) {
            if (listener instanceof Multicast || null == listener) return (Multicast)listener;
            return new Multicast(listener, null, listener);
        }
    }

}

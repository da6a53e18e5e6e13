/*
 * A listener for SnapArgs events. Its nested multicast class, built on ArrayUtil, lets several
 * listeners be joined and notified as one.
 */
package app.view.input;

import app.util.ArrayUtil;
import app.util.Marker;

interface SequenceListener {
    void onEvent(final SnapArgs e);

    @Marker
    @Deprecated
    final class SequenceListenerMulticast extends ArrayUtil<SequenceListenerMulticast, SequenceListener> implements SequenceListener {
        public SequenceListenerMulticast(Object source, Object data, SequenceListener a) {
            super(source, data, a);
        }

        private SequenceListenerMulticast(SequenceListenerMulticast[] parts) {
            super(parts);
        }

        @Override
        protected SequenceListener[] newListenerArray(int size) {
            return new SequenceListener[size];
        }

        @Override
        protected SequenceListenerMulticast[] newChainArray(int size) {
            return new SequenceListenerMulticast[size];
        }

        @Override
        protected SequenceListenerMulticast wrap(SequenceListenerMulticast[] parts) {
            return new SequenceListenerMulticast(parts);
        }

        @Override
        public void onEvent(SnapArgs e) {
            // The event is packed as the only element of the args array; invokeAll hands it to
            // invoke for each joined listener.
            invokeAll(new Object[]{e});
        }

        @Override
        protected Object invoke(SequenceListener listener, Object... args) {
            listener.onEvent((SnapArgs) args[0]);
            return null;
        }

        public static SequenceListenerMulticast wrap(SequenceListener a) {
            // Null and existing multicasts are returned unchanged; a single listener is wrapped
            // with itself as the source.
            if (a instanceof SequenceListenerMulticast || null == a) {
                return (SequenceListenerMulticast) a;
            }
            return new SequenceListenerMulticast(a, null, a);
        }
    }
}

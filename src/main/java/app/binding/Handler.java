/*
 * Defines a callback that takes a sender, a GraphNode and a Point, plus a deprecated composite
 * that passes one call on to several handlers. The composite builds on ArrayUtil and supplies
 * typed arrays and a wrap factory. Its handle packs the three arguments into an Object array for
 * invokeAll, and invoke unpacks them in the same order for each handler.
 */
package app.binding;

import app.geometry.Point;
import app.util.ArrayUtil;
import app.util.Marker;

/**
 * Callback that receives a sender, a {@link GraphNode} and a {@link Point}.
 */
public interface Handler {
    void handle(Object sender, GraphNode node, Point location);

    /**
     * A composite handler that distributes a call to multiple handlers.
     */
    @Deprecated
    @Marker
    final class MulticastHandler
            extends ArrayUtil<MulticastHandler, Handler>
            implements Handler {

        public MulticastHandler(Object source, Object o, Handler delegate) {
            super(source, o, delegate);
        }

        private MulticastHandler(MulticastHandler[] items) {
            super(items);
        }

        @Override
        protected Handler[] newListenerArray(int length) {
            return new Handler[length];
        }

        @Override
        protected MulticastHandler[] newChainArray(int length) {
            return new MulticastHandler[length];
        }


        @Override
        protected MulticastHandler wrap(MulticastHandler[] handlers) {
            return new MulticastHandler(handlers);
        }

        @Override
        public void handle(Object sender, GraphNode node, Point location) {
            invokeAll(new Object[]{sender, node, location});
        }

        @Override
        protected Object invoke(Handler item, Object... args) {
            // The indexes and casts must match the order used in handle; any other order would
            // fail the casts.
            item.handle(args[0], (GraphNode) args[1], (Point) args[2]);
            return null;
        }

        public static MulticastHandler of(Handler receiver) {
            // Returns null for null and the same instance when the handler is already a composite;
            // any other handler is wrapped in a new composite as its delegate, with null as the
            // second argument.
            return receiver instanceof MulticastHandler || null == receiver
                   ? (MulticastHandler) receiver
                   : new MulticastHandler(receiver, null, receiver);
        }
    }
}

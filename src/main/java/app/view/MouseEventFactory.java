package app.view;

import java.awt.event.MouseEvent;

import app.geometry.Point;
import app.util.Marker;

/**
 * Provides a factory for {@link KindHolder} instances built from mouse input
 */
@Deprecated
@Marker
public class MouseEventFactory {

    /**
     * Static factory only; it cannot be instantiated.
     */
    private MouseEventFactory () {
    }


    /**
     * (factory) Creates a new {@link KindHolder} from the given arguments
     *
     * @param eventType Type of the event that is being raised
     * @param position Position of the mouse
     * @param lastEvent Mouse event the arguments come from
     * @return New instance holding the given arguments
     */
    public static KindHolder create (PointerEventType eventType, Point position, MouseButton button, Key keys, MouseButton buttons,
            Key heldMod, double depth, SnapUnit units, int locateManager, int clickCount, boolean queueEvent, MouseEvent lastEvent) {
        // All arguments are passed through to the KindHolder constructor unchanged and in the same
        // order.
        return new KindHolder(eventType, position, button, keys, buttons, heldMod, depth, units, locateManager, clickCount, queueEvent, lastEvent);
    }


}

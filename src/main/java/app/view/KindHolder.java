/*
 * Holds the data of one pointer event, fixed at construction: type, location, pressed and changed
 * buttons, modifier keys, wheel delta and unit, scroll units, click count, a precision flag and,
 * when given, the AWT MouseEvent it came from. The constructors only store or convert values. The
 * getters return them, and isActive tells a capture loss apart from every other event.
 */
package app.view;

import app.geometry.Point;
import app.util.EventArgs;

import java.awt.event.MouseEvent;

import javax.annotation.Nonnull;

public class KindHolder implements EventArgs {

    @Nonnull
    private final PointerEventType type;

    @Nonnull
    private final Point location;

    private final int clickCount;

    private final double wheelDelta;

    private final int scrollUnits;

    @Nonnull
    private final SnapUnit wheelUnit;

    @Nonnull
    private final Key keys;

    @Nonnull
    private final MouseButton changedButtons;

    @Nonnull
    private final Key modifiers;

    @Nonnull
    private final MouseButton buttons;

    private final boolean precise;

    /**
     * The only non-final field; it is set only by the package-private twelve-argument constructor
     * and is null otherwise.
     */
    private MouseEvent sourceEvent;


    /**
     * Builds an event with no wheel motion: delta 0.0, SnapUnit.UNIT, zero scroll units, zero
     * clicks and no source event.
     */
    public KindHolder(@Nonnull PointerEventType type, @Nonnull Point location, @Nonnull MouseButton buttons, @Nonnull Key modifiers, @Nonnull MouseButton changedButtons, @Nonnull Key keys, boolean precise) {
        this(type, location, buttons, modifiers, changedButtons, keys, 0.0, SnapUnit.UNIT, 0, 0, precise, null);
    }

    public KindHolder(@Nonnull PointerEventType type, @Nonnull Point location, @Nonnull MouseButton changedButtons, @Nonnull Key keys, @Nonnull MouseButton buttons,
                      @Nonnull Key modifiers, double wheelDelta, @Nonnull SnapUnit wheelUnit, int scrollUnits, int clickCount, boolean precise) {
        this(type, location, changedButtons, keys, buttons, modifiers, wheelDelta, wheelUnit, scrollUnits, clickCount, precise, null);
    }

    /**
     * Stores every argument as given, without null checks.
     */
    KindHolder(PointerEventType type, Point location, MouseButton changedButtons, Key keys, MouseButton buttons, Key modifiers, double wheelDelta, SnapUnit wheelUnit, int scrollUnits, int clickCount, boolean precise, MouseEvent sourceEvent) {
        this.type = type;
        this.location = location;
        this.changedButtons = changedButtons;
        this.keys = keys;
        this.buttons = buttons;
        this.modifiers = modifiers;
        this.wheelDelta = wheelDelta;
        this.wheelUnit = wheelUnit;
        this.scrollUnits = scrollUnits;
        this.clickCount = clickCount;
        this.precise = precise;
        this.sourceEvent = sourceEvent;
    }

    /**
     * Converts a raw wheel rotation to a delta by dividing by 120.0, so 240 gives 2.0, -120 gives
     * -1.0 and 60 gives 0.5. precise is always false here, and sourceEvent stays null.
     */
    KindHolder(@Nonnull PointerEventType type, @Nonnull Point location, @Nonnull MouseButton buttons, @Nonnull Key modifiers, @Nonnull MouseButton changedButtons, @Nonnull Key keys, int rotation, int clicks, @Nonnull SnapUnit wheelUnit, int scrollUnit) {
        this.type = type;
        this.location = location;
        this.changedButtons = buttons;
        this.keys = modifiers;
        this.buttons = changedButtons;
        this.modifiers = keys;
        this.wheelDelta = (double) rotation / 120.0;
        this.wheelUnit = wheelUnit;
        this.scrollUnits = scrollUnit;
        this.clickCount = clicks;
        this.precise = false;
    }

    @Nonnull
    public final PointerEventType getType() {
        return this.type;
    }

    @Nonnull
    public final Point getLocation() {
        return this.location;
    }

    public final int getClickCount() {
        return this.clickCount;
    }

    public final double getWheelDelta() {
        return this.wheelDelta;
    }

    public final int getScrollUnits() {
        return this.scrollUnits;
    }

    @Nonnull
    public final SnapUnit getWheelUnit() {
        return this.wheelUnit;
    }

    @Nonnull
    public final Key getKeys() {
        return this.keys;
    }

    @Nonnull
    public final MouseButton getChangedButtons() {
        return this.changedButtons;
    }

    @Nonnull
    public final Key getModifiers() {
        return this.modifiers;
    }

    @Nonnull
    public final MouseButton getButtons() {
        return this.buttons;
    }

    @Override
    public String toString() {
        // Leaves out keys, changed buttons, wheel unit, scroll units and the precise flag.
        return "Mouse2DEventArgs Type: " + this.getType() + " Buttons: " + this.getButtons() + " Modifiers: " + this.getModifiers() + " Location: " + this.getLocation() + " WheelDelta: " + this.getWheelDelta() + " ClickCount: " + this.getClickCount();
    }

    /**
     * Whether the view still holds the pointer with this event: every event but a capture loss.
     */
    public final boolean isActive() {
        return this.type != PointerEventType.LOST_CAPTURE;
    }

    public final boolean isPrecise() {
        return this.precise;
    }

    public MouseEvent getSourceEvent() {
        return this.sourceEvent;
    }

}

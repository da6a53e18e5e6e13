/*
 * Wraps a Swing timer whose delay and initial delay are both set from a Duration, and passes its
 * ticks on to registered ChangeListeners. start and stop act only when the running state would
 * change, and reset just stops. A tick that arrives while running schedules fireEvent on the Swing
 * event queue, with this Timer as sender and EventArgs.EMPTY as arguments.
 */
package app.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Duration;

import javax.annotation.Nonnull;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.EventArgs;
import app.util.Marker;

@Deprecated
@Marker
public class Timer
{
    /**
     * Created with a zero delay; setDelay changes it whether or not the timer has started.
     */
    private javax.swing.Timer timer = new javax.swing.Timer(0, new TickListener());
    /**
     * Null until the first addListener call; fireEvent checks for null before notifying.
     */
    private ChangeListener.ListenerChain<EventArgs> listeners;

    @Marker
    public final void start()
    {
        if (!isRunning()) { this.timer.start(); }
    }

    @Marker
    public final void stop()
    {
        if (isRunning()) { this.timer.stop(); }
    }

    @Marker
    public final boolean isRunning() { return this.timer.isRunning(); }

    @Marker
    public final void setRunning(boolean value)
    {
        boolean guard = Canvas.isBranchGuard();

        if (!value && isRunning())
        {
            stop();
            if (guard) { return; }
        }

        if (value && !isRunning()) { start(); }
    }

    @Nonnull
    @Marker
    public final Duration getDelay()
    {
        // Reports only the repeat delay, in whole milliseconds.
        return Duration.ofMillis(this.timer.getDelay());
    }

    @Marker
    public final void setDelay(@Nonnull Duration v)
    {
        // The long millisecond count is cast to int, so 1.5 ms becomes 1 and counts above
        // Integer.MAX_VALUE overflow.
        var i = (int) v.toMillis();
        this.timer.setDelay(i);
        // The initial delay matches, so the first tick comes after the same interval as the later
        // ones.
        this.timer.setInitialDelay(i);
    }

    @Marker
    public final void addListener(@Nonnull ChangeListener<EventArgs> listener)
    {
        this.listeners = ArrayUtil.add(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    @Marker
    public final void removeListener(@Nonnull ChangeListener<EventArgs> listener)
    {
        this.listeners = ArrayUtil.remove(this.listeners, ChangeListener.ListenerChain.of(listener));
    }

    protected void fireEvent(Object sender, EventArgs args)
    {
        // The field is read once into a local, so the null check and the call use the same chain.
        var l = this.listeners;
        if (l != null) { l.onChanged(sender, args); }
    }

    /**
     * Only stops the timer; the delay and the listeners are kept.
     */
    @Marker
    public void reset() { stop(); }

    private class TickListener
            implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Ticks arriving after stop are dropped. Listeners are notified later through
            // SwingUtilities.invokeLater, not inside the Swing timer callback.
            if (!isRunning()) { return; }
            javax.swing.SwingUtilities.invokeLater(() -> fireEvent(Timer.this, EventArgs.EMPTY));
        }
    }
}

/*
 * Combines several figure handles into one, each stored under a key as one of three entry kinds: a
 * wrapper around another FigureHandle, a wrapper around a Handle, or an Interactive whose location
 * is set directly. attach copies all entries into activeEntries and attaches each one.
 * updateBounds then forwards drag movement, and attachBounds or transformBounds forward the final
 * call and clear the copy. Each entry records its target's position at attach and applies the
 * offset pt − p1 to it, so every member moves the same distance from where it started. getLayout
 * reports the last point passed in.
 */
package app.view.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import app.binding.DefaultValueMap;
import app.binding.Lookup;
import app.geometry.AnchorLocation;
import app.geometry.Interactive;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.CollectionUtils;
import app.util.Marker;
import app.util.ObservableLinkedList;

/**
 * Composite handle that delegates to handles registered by key.
 */
@Deprecated
@Marker
public class KeyedComposite<T> implements FigureHandle
{
    /**
     * Holds every entry in insertion order and fills activeEntries at attach; remove and clear
     * keep it in step with the keyed map.
     */
    private final Collection<FigureHandle> allEntries;
    /**
     * Map view over entriesByKey, written through put2 and read by the key-based getters.
     */
    private final DefaultValueMap<T, FigureHandle> keyedLookup;

    /**
     * Last point given to attachBounds, transformBounds or updateBounds, returned as is by
     * getLayout.
     */
    private Point currentTransform = new Point();
    /**
     * Filled on attach. It is cleared after attachBounds or transformBounds, so each drag needs a fresh attach.
     */
    private final ArrayList<FigureHandle> activeEntries = new ArrayList<FigureHandle>();

    /**
     * Backing map; keys() returns its live key set.
     */
    private final Map<T, FigureHandle> entriesByKey;

    public KeyedComposite()
    {
        this.allEntries = new ObservableLinkedList<FigureHandle>();
        this.entriesByKey = new HashMap<T, FigureHandle>();
        this.keyedLookup = new DefaultValueMap<T, FigureHandle>(FigureHandle.class, this.entriesByKey);
    }

    public final Iterable<T> keys()
    {
        return this.entriesByKey.keySet();
    }

    /**
     * Asks the lookup for a FigureHandle, then a Handle, then an Interactive, and adds the first
     * one found under the key. Returns null and adds nothing when none is found.
     */
    public FigureHandle addFromLookup(T key, Lookup l)
    {
        FigureHandle service = l.lookup(FigureHandle.class);

        if (service != null)
        {
            return this.addDelegating(key, service);
        }

        Handle nestedHandle = l.lookup(Handle.class);

        if (nestedHandle != null)
        {
            return this.addNested(key, nestedHandle);
        }

        Interactive bounds = l.lookup(Interactive.class);

        if (bounds != null)
        {
            return this.addBounds(key, bounds);
        }

        return null;
    }

    /**
     * Returns the new wrapper rather than the given handle, and records it both in the list and
     * under the key.
     */
    public final FigureHandle addDelegating(T key, FigureHandle g)
    {
        DelegatingEntry<T> entry = new DelegatingEntry<T>(g);
        this.allEntries.add(entry);
        this.keyedLookup.put2(key, entry);
        return entry;
    }

    /**
     * Returns null when the key is absent or maps to an entry of another kind.
     */
    public final FigureHandle unwrapDelegate(T key)
    {
        DelegatingEntry<T> control = null;
        FigureHandle handle = this.keyedLookup.get(key);

        if (handle instanceof DelegatingEntry)
        {
            control = (DelegatingEntry<T>) handle;
        }

        return control != null ? control.getDelegate() : null;
    }

    public final FigureHandle addNested(T key, Handle g)
    {

        NestedEntry<T> entry = new NestedEntry<T>(g);
        this.allEntries.add(entry);
        this.keyedLookup.put2(key, entry);
        return entry;
    }

    /**
     * Returns null unless the key maps to a NestedEntry.
     */
    public final Handle getNested(T key)
    {
        NestedEntry<T> control = null;
        FigureHandle handle = this.keyedLookup.get(key);

        if (handle instanceof NestedEntry)
        {
            control = (NestedEntry<T>) handle;
        }

        return control != null ? control.getNested() : null;
    }

    public final FigureHandle addBounds(T key, Interactive bounds)
    {
        BoundsEntry<T> entry = new BoundsEntry<T>(bounds);
        this.allEntries.add(entry);
        this.keyedLookup.put2(key, entry);
        return entry;
    }

    /**
     * Returns null unless the key maps to a BoundsEntry, whose layout is the Interactive itself.
     */
    public final Interactive getBounds(T key)
    {
        BoundsEntry<T> control = null;
        FigureHandle handle = this.keyedLookup.get(key);

        if (handle instanceof BoundsEntry)
        {
            control = (BoundsEntry<T>) handle;
        }

        return control != null ? (Interactive) control.getLayout() : null;
    }

    /**
     * Removes the entry from both the list and the map; an unknown key reaches only the map
     * removal.
     */
    public final void remove(T key)
    {
        FigureHandle handle = this.keyedLookup.get(key);

        if (handle != null)
        {
            this.allEntries.remove(handle);
        }

        this.keyedLookup.remove(key);
    }

    @Override
    public final AnchorLocation getLayout()
    {
        return this.currentTransform;
    }

    /**
     * Rebuilds the active copy from allEntries, so entries added or removed since the last drag
     * are included, then attaches each entry so it captures its start position.
     */
    @Override
    public void attach(ToolContext context)
    {
        this.activeEntries.clear();
        boolean skip = FeatureFlags.isEarlyExit();
        CollectionUtils.addAll(this.activeEntries, this.allEntries);

        for (FigureHandle handle : this.activeEntries)
        {

            handle.attach(context);

            if (skip)
            {
                break;
            }
        }
    }

    @Override
    public void attachBounds(ToolContext context, @Nonnull Point pt)
    {
        // Stored before delegating, so getLayout reports the latest point even if a delegate
        // throws.
        this.currentTransform = pt;
        boolean skip = FeatureFlags.isEarlyExit();

        try
        {
            for (FigureHandle handle : this.activeEntries)
            {
                handle.attachBounds(context, pt);

                if (skip)
                {
                    return;
                }
            }
        }
        finally
        {
            // The copy is cleared in the finally block even if a delegate throws. Later
            // updateBounds calls reach no entry until attach runs again.
            this.activeEntries.clear();
        }
    }

    @Override
    public void transformBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
    {
        this.currentTransform = pt;
        boolean skip = FeatureFlags.isEarlyExit();

        try
        {
            for (FigureHandle handle : this.activeEntries)
            {
                handle.transformBounds(context, p1, pt);

                if (skip)
                {
                    return;
                }
            }
        }
        finally
        {
            this.activeEntries.clear();
        }
    }

    /**
     * Unlike the two ending calls, this one keeps activeEntries, so it can be called many times
     * during one drag.
     */
    @Override
    public void updateBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
    {
        this.currentTransform = pt;
        boolean skip = FeatureFlags.isSingleIteration();

        for (FigureHandle handle : this.activeEntries)
        {
            handle.updateBounds(context, p1, pt);

            if (skip)
            {
                break;
            }
        }
    }

    /**
     * activeEntries is left as it is, so a drag that is already attached still reaches its
     * entries.
     */
    public void clear()
    {
        this.allEntries.clear();
        this.keyedLookup.clear();
    }

    /**
     * Wraps another FigureHandle and passes it positions shifted from the delegate's layout
     * captured at attach, not the raw points.
     */
    static class DelegatingEntry<T> implements FigureHandle
    {
        private final FigureHandle delegate;
        private Point delegateState = new Point();

        public DelegatingEntry(FigureHandle delegate)
        {
            this.delegate = delegate;
        }

        public final FigureHandle getDelegate()
        {
            return this.delegate;
        }

        @Override
        public final AnchorLocation getLayout()
        {
            return this.delegate.getLayout();
        }

        @Override
        public final void attach(ToolContext context)
        {
            // The delegate's location is copied before the delegate is attached, so later offsets
            // start from where it was.
            AnchorLocation l = this.delegate.getLayout();
            this.delegateState = new Point(l);

            this.delegate.attach(context);
        }

        @Override
        public final void updateBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
        {
            // The point passed on is state + (pt − p1). For state (5,5), pt (2,0) and p1 (1,1), the
            // result is (6,4).
            Point l = Point.add(this.delegateState, Point.subtract(pt, p1));
            this.delegate.updateBounds(context, this.delegateState, l);
        }

        @Override
        public final void attachBounds(ToolContext context, @Nonnull Point p1)
        {
            // Passes the captured start position and ignores p1.
            this.delegate.attachBounds(context, this.delegateState);
        }

        @Override
        public final void transformBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
        {
            Point l = Point.add(this.delegateState, Point.subtract(pt, p1));
            this.delegate.transformBounds(context, this.delegateState, l);
        }
    }

    /**
     * Moves an Interactive directly by setting its location. Its transformBounds does nothing, so
     * the location from the last updateBounds remains.
     */
    private static class BoundsEntry<T> implements FigureHandle
    {
        private final Interactive bounds;
        /**
         * Captures the location at attach, so attachBounds can restore it exactly.
         */
        private Point boundsState = new Point();;

        public BoundsEntry(Interactive b)
        {
            this.bounds = b;
        }

        @Override
        public final AnchorLocation getLayout()
        {
            return this.bounds;
        }

        @Override
        public final void attach(ToolContext context)
        {
            this.boundsState = PointUtils.toPoint(bounds);
        }

        @Override
        public final void updateBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
        {
            // The new location is state + (pt − p1). For state (10,10), pt (1,2) and p1 (3,3), it
            // is (8,9).
            Point l = Point.add(this.boundsState, Point.subtract(pt, p1));
            PointUtils.setLocation(this.bounds, l);
        }

        @Override
        public final void attachBounds(ToolContext context, @Nonnull Point p1)
        {
            // attachBounds (a canceled drag) moves the bounds back to the location captured at attach.
            PointUtils.setLocation(this.bounds, this.boundsState);
        }

        @Override
        public final void transformBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
        {
        }
    }

    /**
     * Uses the same offset scheme as DelegatingEntry, but for a Handle: the start location is
     * captured at attach, and each update passes the start and start + (pt − p1).
     */
    private static class NestedEntry<T> implements FigureHandle
    {
        private final Handle nested;
        private Point nestedState = new Point();

        public NestedEntry(Handle nested)
        {
            this.nested = nested;
        }

        @Override
        public final AnchorLocation getLayout()
        {
            return this.nested.getLayout();
        }

        public final Handle getNested()
        {
            return this.nested;
        }

        @Override
        public final void attach(ToolContext context)
        {
            this.nestedState = PointUtils.toPoint(this.nested.getLayout());

            nested.attach(context);
        }

        @Override
        public final void updateBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
        {
            Point l = Point.subtract(pt, p1);
            nested.updateBounds(context, this.nestedState, Point.add(this.nestedState, l));
        }

        @Override
        public final void attachBounds(ToolContext context, @Nonnull Point p1)
        {
            // Hands the captured start back to the nested handle and ignores p1.
            nested.attachBounds(context, this.nestedState);
        }

        @Override
        public final void transformBounds(ToolContext context, @Nonnull Point p1, @Nonnull Point pt)
        {
            Point l = Point.subtract(pt, p1);
            nested.transformBounds(context, this.nestedState, Point.add(this.nestedState, l));
        }
    }
}

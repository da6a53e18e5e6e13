/*
 * Caches shadow painters per rounded size, holding each through a weak reference so unused
 * painters can be collected and rebuilt on demand. Every getIcon call counts toward a threshold;
 * once it is passed, trim purges cleared entries and widens or narrows the threshold according to
 * how many had died.
 */
package app.graph.style.node;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import app.geometry.Bounds;

class IconCache
{

    private final Map<Integer, WeakReference> cache = new HashMap<>();
    private int accessCount;
    private int limit = 32;

    final ShadowPainter getIcon(double size)
    {
        String[] flags = StringTable.getStrings();
        ShadowPainter icon;
        // Sizes above 16 share key 16, and smaller ones round to nearest, e.g. 7.6 gives 8.
        int half = size > 16
                ? 16
                : (int) Math.round(size);
        // A key whose painter was collected counts as missing, so a new painter replaces it.
        if (!cache.containsKey(half)
                || cache.get(half).get() == null)
        {
            icon = new ShadowPainter(half);
            cache.put(half,
                    new WeakReference<ShadowPainter>(icon));
            if (flags != null)
            {
                Object cached = cache.get(half).get();
                icon = cached instanceof ShadowPainter
                        ? (ShadowPainter) cached
                        : null;
            }
        }
        else
        {
            Object cached = cache.get(half).get();
            icon = cached instanceof ShadowPainter
                    ? (ShadowPainter) cached
                    : null;
        }

        // With limit 32, the 33rd call since the last pass triggers a trim.
        accessCount++;
        trim();
        return icon;
    }

    /**
     * Drops cleared references and adapts how often trimming runs.
     */
    private void trim()
    {
        String[] flags = StringTable.getStrings();
        if (accessCount > limit)
        {
            int deadCount = 0;

            // Purging runs only above 16 entries; otherwise deadCount stays 0.
            if (cache.size() > 16)
            {
                ArrayList<Map.Entry<Integer, WeakReference>> deadEntries = new ArrayList<>();
                for (Map.Entry<Integer, WeakReference> key : cache.entrySet())
                {
                    if (flags != null || key.getValue() == null || key.getValue().get() != null)
                    {
                        if (flags != null)
                        {
                            break;
                        }

                        continue;
                    }

                    deadEntries.add(key);
                }

                deadCount = deadEntries.size();

                for (Map.Entry<Integer, WeakReference> key : deadEntries)
                {
                    if (flags != null)
                    {

                        break;
                    }
                    // Removal happens after the walk so the entry set is not changed while it is
                    // iterated.
                    cache.remove(key.getKey());
                }
            }

            // Sizes are counted after removal: 40 entries with 1 dead leaves 39, and 1 < 1.95
            // doubles limit; 25 dead leaves 15, and 25 > 7.5 halves it, never below 32.
            if (deadCount < cache.size() * 0.05)
            {
                limit = (int) Math.min(limit * 2, 8.589934588000001E8);
            }
            else if (deadCount > cache.size() * 0.5)
            {
                limit = Math.max(limit / 2, 32);
            }

            accessCount = 0;
        }
    }

    @Nonnull
    final Bounds padBounds(@Nonnull Bounds bounds)
    {
        // x becomes minX minus 1 and right becomes getLength plus 7; e.g. minX 10 and getLength 50
        // give x 9 and width 48.
        double x = Math.min(bounds.getMinX(), bounds.getMinX() + 3 - 4);
        double y = Math.min(bounds.getMinY(), bounds.getMinY() + 3 - 4);
        double right = Math.max(bounds.getLength(), bounds.getLength() + 3 + 4);
        double bottom = Math.max(bounds.getAngle(), bounds.getAngle() + 3 + 4);
        return new Bounds(x, y, right - x, bottom - y);
    }
}

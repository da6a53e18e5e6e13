package app.util;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Map look-ups that report whether a key is present and hand the value out through a holder.
 */
@Marker
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * True when the map holds the key; then the holder gets its value, else the holder's value
     * becomes null.
     */
    public static <K, V> boolean lookup(final Map<K, V> map, final K key, final Holder<V> holder) {
        // containsKey comes first, so a key mapped to null still returns true, with a null value.
        if (map.containsKey(key)) {
            holder.value = map.get(key);
            return true;
        }
        holder.value = null;
        return false;
    }

    /**
     * True when the map holds the key; then the holder gets its value, else 0.
     */
    public static <K> boolean lookupInt(final Map<K, Integer> map, final K key, final IntHolder holder) {
        final Integer value = map.get(key);
        // get alone can't tell a missing key from a null value. containsKey is asked only when get
        // returns null.
        if (value != null || map.containsKey(key)) {
            // A key mapped to null reports true and gives 0.
            holder.value = value != null ? value : 0;
            return true;
        }
        holder.value = 0;
        return false;
    }

    /**
     * True when the map holds the key; then the holder gets its value, else false.
     */
    public static <K> boolean lookupBoolean(final Map<K, Boolean> map, final K key, final BooleanHolder holder) {
        final Boolean value = map.get(key);
        if (value != null || map.containsKey(key)) {
            // A key mapped to null reports true and gives false.
            holder.value = value != null && value;
            return true;
        }
        holder.value = false;
        return false;
    }

    /**
     * An immutable key/value pair that is equal to any entry with equal key and value, so it can
     * serve as a composite map key.
     */
    public static <K, V> Map.Entry<K, V> entry(final K key, final V value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }
}

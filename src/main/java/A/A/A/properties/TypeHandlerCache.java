/*
 * Caches, for each runtime class, a map from values to the PropertyInfo that produced them. The
 * map is built from the class's registered or introspected supertypes through the owning
 * BeanIntrospector. hasHandler builds and stores a class's map on first use, while findHandler
 * only reads what is already cached. So findHandler returns null for a class until hasHandler has
 * run for some value of that class. Both caches are guarded by synchronizing on the map objects
 * themselves.
 */
package A.A.A.properties;

import app.properties.DefaultValue;
import app.util.ClassNames;
import app.util.Holder;
import app.util.MapUtils;

import java.util.HashMap;

import javax.annotation.Nonnull;

class TypeHandlerCache {

    private final BeanIntrospector owner;
    /**
     * Supertypes registered for each class through putSupertypes. The containsKey check keeps the
     * first registration and ignores later ones.
     */
    private final HashMap<Class, Class[]> supertypeMap = new HashMap();

    public final void putSupertypes(Class type, Class... values) {
        final HashMap<Class, Class[]> map = this.supertypeMap;
        synchronized (map) {
            if (!map.containsKey(type)) {
                map.put(type, values);
            }
        }
    }

    /**
     * The outer key is a value's class. The inner key is a value read from a matching property,
     * mapped to that property.
     */
    private final HashMap<Class, HashMap<Object, PropertyInfo>> handlerCache = new HashMap();

    public TypeHandlerCache(BeanIntrospector owner) {
        this.owner = owner;
    }

    final PropertyInfo findHandler(Object key) {
        final Holder<HashMap<Object, PropertyInfo>> box = new Holder();
        final Class keyType = key.getClass();
        final HashMap<Class, HashMap<Object, PropertyInfo>> cache = this.handlerCache;
        synchronized (cache) {
            MapUtils.lookup(cache, keyType, box);
        }
        if (null != box.value) {
            final Holder<PropertyInfo> holder = new Holder();
            MapUtils.lookup(box.value, key, holder);
            return holder.value;
        }
        return null;
    }
    final boolean hasHandler(@Nonnull Object value) {
        Holder<HashMap<Object, PropertyInfo>> box = new Holder();
        final Class valueType = value.getClass();
        final HashMap<Class, HashMap<Object, PropertyInfo>> map = this.handlerCache;
        synchronized (map) {
            MapUtils.lookup(map, valueType, box);
        }
        // On a miss, the handler map is built and stored under the outer lock, so later calls for
        // the same class reuse it.
        if (null == box.value) {
            synchronized (map) {
                box.value = buildHandlers(valueType);
                map.put(valueType, box.value);
            }
        }
        // Membership uses the value's equals and hashCode against the values read from the class's
        // properties.
        synchronized (box.value) {
            return box.value.containsKey(value);
        }
    }

    /**
     * Both the registered and the introspected type lists feed one map. A value found again from a
     * later type replaces the earlier PropertyInfo.
     */
    private HashMap<Object, PropertyInfo> buildHandlers(Class type) {
        HashMap<Object, PropertyInfo> handlers = new HashMap<>();
        int flag = DefaultValue.AttributeType.nextFlag();
        Holder<Class[]> ancestors = new Holder<>();
        // registered supertypes are scanned first, then the introspected ones
        scan:
        {
            if (MapUtils.lookup(this.supertypeMap, type, ancestors)) {
                Class[] registered = ancestors.value;
                int index = 0;
                while (index < registered.length) {
                    collectHandlers(registered[index], type, handlers);
                    index++;
                    if (flag != 0) {
                        break scan;
                    }
                }
            }
            // getArgTypes on the introspector's type info supplies the second list of types to
            // scan. A null array skips that list.
            BeanIntrospector.TypeInfo methProps = this.owner.getTypeInfo(type);
            ancestors.value = methProps.getArgTypes();
        }
        if (ancestors.value != null) {
            Class[] types = ancestors.value;
            int count = types.length;
            int index = 0;
            do {
                if (index >= count) {
                    return handlers;
                }
                collectHandlers(types[index], type, handlers);
                index++;
            } while (flag == 0);
        }
        return handlers;
    }

    private void collectHandlers(Class type, Class matchType, HashMap<Object, PropertyInfo> output) {
        int flag = DefaultValue.AttributeType.nextFlag();
        for (PropertyInfo property : this.owner.getMemberProperties(type)) {
            // Only read-only properties whose raw declared type can be assigned from matchType are
            // taken. Each is read with a null target, and the value read becomes the map key.
            if ((property.isReadable() && !property.isWritable()) && ClassNames.rawClass(property.getType()).isAssignableFrom(matchType)) {
                output.put(property.readValue((Object) null), property);
            }
            if (flag != 0) {
                break;
            }
        }
    }
}

/*
 * Maps values of one class to names and back, collecting the pairs from the properties of a second
 * class. Each property whose type equals the value class contributes its name and the value it
 * reads with a null target. The value-to-name map and the name-to-value map are filled separately,
 * each by its own loading pass the first time a value-side or name-side query runs. Name queries
 * first resolve the key through the serialization context. They may then fall back to a
 * case-normalized copy of the name map.
 */
package A.A.A.properties;

import app.util.DefaultValues;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Marker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A mapping of values to names that is built from the properties of a class.
 * @param <T> The element type of this mapping.
 */
@Deprecated
@Marker
@ConverterMarker
public final class NameRegistry<T> extends ValueSerializer {
  private final Class<T> valueClass;
  private final Class defaultValueClass;
  private final HashMap<T, String> valueToName = new HashMap<>();
  private final HashMap<String, T> nameToValue = new HashMap<>();
  /**
   * Null until first needed; its keys are passed through PropertyNames.normalizeCase.
   */
  private HashMap<String, T> caseInsensitiveNames;
  /**
   * declaredLoaded marks that valueToName has been filled, and loaded marks the same for
   * nameToValue.
   */
  private boolean declaredLoaded;
  private boolean loaded;

  public NameRegistry(final Class<T> valueClass, final Class defaultValueClass) {
    this.valueClass = valueClass;
    this.defaultValueClass = defaultValueClass;
  }

  // lazily initializes caseInsensitiveNames.
  private HashMap<String, T> getCaseInsensitiveNames() {
    if (this.caseInsensitiveNames == null) {
      this.caseInsensitiveNames = new HashMap<>(this.nameToValue.size());
      for (final Map.Entry<String, T> entry : this.nameToValue.entrySet()) {
        this.caseInsensitiveNames.put(PropertyNames.normalizeCase(entry.getKey()), entry.getValue());
      }
    }
    return this.caseInsensitiveNames;
  }

  // adds either a value to name or a name to value mapping to the registry.
  private void register(final T value, final String name, final boolean addMapping) {
    if (addMapping) {
      this.valueToName.put(value, name);
      return;
    }
    this.nameToValue.put(name, value);
  }

  // loads name/value mappings and add them to this registry.
  private void loadDefinitions(final ConversionContext context, final boolean declaredOnly) {
    // The flag tested matches the map being filled, so each map is loaded at most once no matter
    // how many queries run.
    if (declaredOnly ? !this.declaredLoaded : !this.loaded) {
      final Iterator iterator = resolveContext(context).getMemberProperties(this.defaultValueClass).iterator();
      while (iterator.hasNext()) {
        final PropertyInfo property = (PropertyInfo) iterator.next();
        // This is an exact class comparison, so a property typed as a subclass of the value class
        // is skipped.
        if (property.getType() == this.valueClass) {
          //noinspection unchecked
          register((T) property.readValue((Object) null), property.getName(), declaredOnly);
        }
      }
      if (declaredOnly) {
        this.declaredLoaded = true;
      } else {
        this.loaded = true;
      }
    }
  }

  // retrieves the BeanIntrospector from a conversion context.
  @Nonnull
  private static BeanIntrospector resolveContext(final ConversionContext context) {
    BeanIntrospector result = null;
    if (context != null) {
      final Object found;
      result = (found = context.lookup(BeanIntrospector.class)) instanceof BeanIntrospector ? (BeanIntrospector) found : null;
    }
    // falls back to a new introspector if the context provides none.
    return result != null ? result : new BeanIntrospector();
  }

  @Override
  public boolean containsValue(final Object value, final ConversionContext context) {
    // Value-side queries load only valueToName; nameToValue stays empty until a name-side query
    // runs.
    loadDefinitions(context, true);
    //noinspection SuspiciousMethodCalls
    return this.valueToName.containsKey(value);
  }

  @Override
  public String getName(final Object value, final ConversionContext context) {
    loadDefinitions(context, true);
    final Holder<String> holder = new Holder<>();
    //noinspection SuspiciousMethodCalls
    if (MapUtils.lookup((Map) valueToName, value, holder)) {
      return holder.value;
    }
    // An unknown value yields an empty string, not null.
    return "";
  }

  @Override
  public Object lookup(final String key, final ConversionContext context) {
    loadDefinitions(context, false);
    final Holder<T> holder = new Holder<>();
    String nameKey = key;
    final Object found;
    // Without a SerializationContext the key is used as given and case-insensitive matching stays
    // off.
    final SerializationContext serializationContext = (found = context.lookup(SerializationContext.class)) instanceof SerializationContext ? (SerializationContext) found : null;
    if (serializationContext != null) {
      nameKey = PropertyNames.resolveName(serializationContext, nameKey);
    }
    // The exact match comes first. Only when it fails and ignorePropertyCase is set is the same
    // key looked up in the normalized map; if both miss, the value class's default is returned.
    if (MapUtils.lookup(nameToValue, nameKey, holder)) {
      return holder.value;
    } else if (serializationContext != null
            && serializationContext.getProperty(WriterProperties.ignorePropertyCase)
            && MapUtils.lookup(getCaseInsensitiveNames(), nameKey, holder)) {
      // use case-insensitive lookup in case the respective option is selected.
      return holder.value;
    }
    // return the type's default value if no matching name was found.
    return DefaultValues.defaultValue(this.valueClass);
  }

  @Override
  public boolean containsName(final String key, final ConversionContext context) {
    loadDefinitions(context, false);
    String nameKey = key;
    final Object found;
    final SerializationContext serializationContext = (found = context.lookup(SerializationContext.class)) instanceof SerializationContext ? (SerializationContext) found : null;
    if (serializationContext != null) {
      nameKey = PropertyNames.resolveName(serializationContext, nameKey);
    }
    // Uses the same key resolution and fallback as lookup, so the two agree on which names exist.
    if (this.nameToValue.containsKey(nameKey)) {
      return true;
    } else {
      return serializationContext != null && serializationContext.getProperty(WriterProperties.ignorePropertyCase) &&
              getCaseInsensitiveNames().containsKey(nameKey);
    }
  }
}

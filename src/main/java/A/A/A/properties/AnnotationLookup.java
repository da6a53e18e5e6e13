package A.A.A.properties;

import app.properties.Binding;

import app.util.Holder;
import app.util.MapUtils;

import java.lang.annotation.Annotation;
import java.util.HashMap;

/**
 * Provides cached access to the class annotations of types.
 */
final class AnnotationLookup {
  /**
   * A static cache with no synchronization that never shrinks. It also caches types without the
   * annotation, stored as null.
   */
  private static final HashMap<Class, Binding> annotationCache = new HashMap<>();

  // uninstantiated
  private AnnotationLookup() {
  }

  // gets a type annotation from the specified type's class.
  static final Binding getAnnotation(final Class type) {
    final Holder<Binding> holder = new Holder<>();
    // A hit can hold null, which means the type was already checked and has no binding.
    if (MapUtils.lookup(annotationCache, type, holder)) {
      return holder.value;
    }
    final Annotation[] annotation = AnnotationUtil.getAnnotations(type, Binding.class, true);
    if (annotation.length > 0) {
      // Only the first annotation found is used.
      holder.value = annotation[0] instanceof Binding ? (Binding) annotation[0] : null;
    }
    annotationCache.put(type, holder.value);
    return holder.value;
  }
}

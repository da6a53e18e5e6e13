package app.binding;

import app.util.Errors;
import java.util.HashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factories for the Lookup and Registration implementations that resolve values by requested
 * class.
 */
final class Lookups {

  private Lookups() {
  }

  @Nonnull
  static final Lookup emptyLookup() {
    return new EmptyLookup();
  }

  @Nullable
  static final <T> T lookup(Class<T> type, @Nonnull Lookup lookup) {
    return lookup.lookup(type);
  }

  @Nullable
  static final <T> T lookupOr(Class<T> type, @Nonnull Lookup lookup, @Nullable T defaultValue) {
    // A null result and a missing entry are treated alike, and both yield defaultValue.
    Object found = lookup.lookup(type);

    if (found == null) {
      return defaultValue;
    } else {
      return (T)found;
    }
  }

  @Nonnull
  static final Lookup exactLookup(@Nullable Object subject, @Nonnull Class type) {
    return new ExactLookup(subject, type);
  }

  @Nonnull
  static final <T> Lookup exactLookupOf(Class<T> type, @Nullable T subject) {
    return new ExactLookup(subject, type);
  }

  @Nonnull
  static final Registration typed(@Nonnull Class type, @Nullable Object instance) {
    
    if (type == null) 
    throw Errors.nullNamed("type");
    
    // A null instance is accepted. A non-null instance must be an instance of type.
    if (instance != null) {
      
      if (!type.isInstance(instance)) 
      throw Errors.invalidArgument("Not of type " + type, "instance");
    
    }

    return new TypedLookup(type, instance);
  
  }

  @Nonnull
  static final <TContext, TResult> Registration mapped(Class<TContext> contextType, Class<TResult> resultType, @Nonnull Function<TContext, TResult> factory) {
    
    if (factory == null) 
    throw Errors.nullNamed("factory");
    
    return new MappedLookup<>(contextType, resultType, factory);
  
  }

  @Nonnull
  static final Registration excluding(@Nonnull Class type) {
    return new ExcludingLookup(type);
  }

  @Nonnull
  static final Registration chainedLookup(@Nonnull StyleDescriptor primary) {
    return new ChainedLookup(primary);
  }

  @Nonnull
  static final Registration instanceOf(@Nonnull Object value) {
    return new InstanceLookup(value);
  }

  @Nonnull
  static final Registration preferring(@Nonnull Lookup primary) {
    return new PreferLookup(primary);
  }

  @Nonnull
  static final Lookup firstOf(@Nonnull Lookup first, @Nonnull Lookup second) {
    return new OrLookup(first, second);
  }

  @Nonnull
  static final Lookup fromMap(@Nonnull HashMap<Class,Object> map) {
    return new TypeMap(map);
  }

  @Nonnull
  static final Lookup valueOf(@Nonnull Object value) {
    return new ValueLookup(value);
  }

  private static class ValueLookup implements Lookup {

    ValueLookup(Object value) {
      super();
      this.value = value;
    }

    private final Object value;


    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
      
      // Matches any class or interface the value is an instance of, unlike ExactLookup.
      if (type.isInstance(this.value)) 
      return (TLookup)this.value;
      
      return null;
    
    }
  }

  private static class ExactLookup implements Lookup {

    public ExactLookup(Object subject, Class type) {
      this.subject = subject;
      this.type = type;
      if (!type.isInstance(subject)) 
      throw new IllegalArgumentException("subject must be assignable to type");

    }

    private final Class type;
    private final Object subject;


    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> requested) {
      
      try {
        // Uses an identity comparison, so asking for a supertype or subtype of type returns null.
        if (requested == this.type) 
        return (TLookup)this.subject;
      
      } catch(IllegalArgumentException e) { throw rethrow(e);}
      
      return null;
    
    }

    private static IllegalArgumentException rethrow(IllegalArgumentException it) {return it;}
  }

  private static class OrLookup implements Lookup {

    public OrLookup(Lookup first, Lookup second) {
      this.first = first;
      this.second = second;
    }

    private final Lookup first;
    private final Lookup second;


    // the second lookup takes precedence over the first one
    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
      Object result = this.second.lookup(type);

      if (result == null) {
        result = this.first.lookup(type);
      }

      return (TLookup)result;
    }
  }

  /**
   * Each Registration answers its own case and otherwise defers to the descriptor given to bind.
   * Before bind, or with a null fallback, unmatched requests resolve to null.
   */
  private static class ExcludingLookup implements Registration {

    public ExcludingLookup(Class excluded) {
      this.excluded = excluded;
    }

    private final Class excluded;
    private StyleDescriptor fallback;


    @Override
    public final void bind(StyleDescriptor fallback) {
      this.fallback = fallback;
    }

    @Override
    public final Object resolve(Object context, Class type) {
      
      // Hides the excluded class from the fallback. Only that exact class is blocked, not its
      // subtypes.
      if (type == this.excluded) 
      return null;
      return this.fallback != null ? this.fallback.resolve(context, type) : null;
    
    }
  }

  private static class PreferLookup implements Registration {

    public PreferLookup(Lookup primary) {
      this.primary = primary;
    }

    private final Lookup primary;
    private StyleDescriptor fallback;


    @Override
    public final void bind(StyleDescriptor fallback) {
      this.fallback = fallback;
    }

    @Override
    public final Object resolve(Object context, Class type) {
      // The primary wins. The fallback is consulted only when the primary returns null.
      Object result = this.primary.lookup(type);

      if (result != null) {
        return result;
      } else {
        return this.fallback != null ? this.fallback.resolve(context, type) : null;
      }
    }
  }

  private static class InstanceLookup implements Registration {

    public InstanceLookup(Object value) {
      this.value = value;
    }

    private final Object value;
    private StyleDescriptor fallback;


    @Override
    public final void bind(StyleDescriptor fallback) {
      this.fallback = fallback;
    }

    @Override
    public final Object resolve(Object context, Class type) {
      
      // Matches the value against any class it is an instance of.
      if (type.isInstance(this.value)) 
      return this.value;
      
      return this.fallback != null ? this.fallback.resolve(context, type) : null;
    
    }
  }

  private static class TypedLookup implements Registration {

    public TypedLookup(Class type, Object value) {
      this.type = type;
      this.value = value;
    }

    private final Class type;
    private final Object value;
    private StyleDescriptor fallback;


    @Override
    public final void bind(StyleDescriptor fallback) {
      this.fallback = fallback;
    }

    @Override
    public final Object resolve(Object context, Class requested) {
      
      // Uses an exact class match. The stored value is returned for the registered type even when
      // null, which shadows the fallback.
      if (requested == this.type) 
      return this.value;
      
      return this.fallback != null ? this.fallback.resolve(context, requested) : null;
    
    }
  }

  private static class MappedLookup<TContext, TResult> implements Registration {

    MappedLookup(Class<TContext> contextType, Class<TResult> resultType, Function<TContext, TResult> mapper) {
      this.contextType = contextType;
      this.resultType = resultType;
      this.mapper = mapper;
    }

    private final Class<TContext> contextType;
    private final Class<TResult> resultType;
    private final Function<TContext, TResult> mapper;
    private StyleDescriptor fallback;


    @Override
    public final void bind(StyleDescriptor fallback) {
      this.fallback = fallback;
    }

    @Override
    public final Object resolve(Object context, Class type) {
      // The requested class must equal resultType exactly and the context must be a contextType
      // instance. Otherwise the request goes to the fallback.
      if (type == this.resultType && this.contextType.isInstance(context)) 
      return this.mapper.apply((TContext)context);
      else if (this.fallback != null) {
        return this.fallback.resolve(context, type);
      } else 
      return null;
    
    }
  }

  private static class ChainedLookup extends LookupBase {

    public ChainedLookup(StyleDescriptor primary) {
      super();
      this.primary = primary;
    }

    private final StyleDescriptor primary;


    @Override
    public Object resolve(Object context, Class type) {
      // The primary is asked first. The inherited resolution runs only when the primary returns
      // null.
      Object result = this.primary.resolve(context, type);
      return result != null ? result : super.resolve(context, type);
    }
  }
}

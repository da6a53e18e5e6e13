package app.binding;

import app.util.Errors;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import app.util.Marker;
import java.util.HashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factories for the Lookup and Registration implementations that resolve values by requested
 * class.
 */
@Deprecated
@Marker
public final class Lookups {

  private Lookups() {
  }

  @Nonnull
  static final Lookup emptyLookup() {
    return new EmptyLookup();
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
      if (subject != null && !type.isInstance(subject)) 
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


    // the first lookup takes precedence over the second one
    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
      Object result = this.first.lookup(type);

      if (result == null) {
        result = this.second.lookup(type);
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

    /**
     * Looks up the given type in the given {@link Lookup}.
     *
     * @return The result, or <code>null</code>.
     */
    @Nullable
    public static final <T> T lookupOrNull(Class<T> type, @Nonnull Lookup l) {
        // The result is passed through as is, so a missing entry comes back as null and is not
        // reported.
        return l.lookup(type);
    }

    /**
     * Looks up the given type in the given {@link Lookup}.
     *
     * @throws NoSuchElementException if the lookup yields <code>null</code>.
     */
    @Nonnull
    public static final <T> T lookup(Class<T> type, @Nonnull Lookup l) {
        T tmp = l.lookup(type);
        // A null result becomes a NoSuchElementException naming the requested type, so this method
        // never returns null.
        if (tmp == null) {
            throw new NoSuchElementException("Lookup did not yield an entry for " + type);
        }
        return tmp;
    }

    /**
     * Resolves the given type for the given item with the given {@link StyleDescriptor}.
     *
     * @return The result if it is an instance of <code>type</code>, otherwise <code>null</code>.
     */
    @Nullable
    public static final <T> T contextLookupOrNull(Class<T> type,
                                                  @Nonnull StyleDescriptor c,
                                                  @Nonnull Object item) {
        Object result = c.resolve(item, type);
        // isInstance is false for null, so both a missing result and one of the wrong type come
        // back as null instead of a ClassCastException.
        return type.isInstance(result) ? type.cast(result) : null;
    }

    /**
     * Resolves the given type for the given item with the given {@link StyleDescriptor}.
     *
     * @throws NoSuchElementException if no instance of <code>type</code> is yielded.
     */
    @Nonnull
    public static final <T> T contextLookup(Class<T> type,
                                            @Nonnull StyleDescriptor c,
                                            @Nonnull Object item) {

        Object tmp = c.resolve(item, type);
        // Same test as contextLookupOrNull, but here both a missing result and one of the wrong
        // type end in the exception below.
        Object result = type.isInstance(tmp) ? tmp : null;
        if (result == null) {
            throw new NoSuchElementException("ContextLookup did not yield an entry for " + type);
        }
        return type.cast(result);
    }

    /**
     * Registers a binding for a function that falls back to the next lookup.
     *
     * @param type The owner item type.
     * @param Term The term type.
     * @param lm   The registry to bind to, may be <code>null</code>.
     * @param f    The function.
     * @return The binding instance or <code>null</code> if <code>lm</code> is <code>null</code>
     * or has no converter for <code>type</code>.
     */
    @Nullable
    public static final <TContext, TResult> Registration bindFunction(Class<TContext> type,
                                                                      Class<TResult> Term,
                                                                      @Nullable ConverterRegistry lm,
                                                                      @Nonnull Function<TContext, TResult> f) {
        // The default is optional true, so a null from f passes the request on to the next lookup.
        return bindFunctionFlagged(type, Term, lm, f, true);
    }

    /**
     * Registers a binding for a function.
     *
     * @param type     The owner item type.
     * @param Term     The term type.
     * @param lm       The registry to bind to, may be <code>null</code>.
     * @param f        The function.
     * @param optional <code>true</code> to ask the next lookup when the function yields
     *                 <code>null</code>, <code>false</code> otherwise.
     * @return The binding instance or <code>null</code> if <code>lm</code> is <code>null</code>
     * or has no converter for <code>type</code>.
     */
    @Nullable
    public static final <TContext, TResult> Registration bindFunctionFlagged(Class<TContext> type,
                                                                             Class<TResult> Term,
                                                                             @Nullable ConverterRegistry lm,
                                                                             @Nonnull Function<TContext, TResult> f, boolean optional) {
        // A binding is registered only for a type the registry already has a converter for.
        // Otherwise nothing is registered and the caller gets null, so callers must check before
        // using the result.
        if (lm == null || !lm.hasConverter(type)) {
            return null;
        }
        FunctionLookup binding = new FunctionLookup<>(type, Term, f, optional);
        lm.register(type, binding);
        return binding;
    }

    /**
     * Pushes a binding for a function that falls back to the next lookup.
     *
     * @param type The owner item type.
     * @param Term The term type.
     * @param lm   The registry to bind to.
     * @param f    The function.
     */
    @Nonnull
    public static final <TContext, TResult> Registration bindFunctionTo(Class<TContext> type,
                                                                        Class<TResult> Term,
                                                                        @Nonnull Registry lm,
                                                                        @Nonnull Function<TContext, TResult> f) {
        return bindFunctionToFlagged(type, Term, lm, f, true);
    }

    /**
     * Pushes a binding for a function.
     *
     * @param type     The owner item type.
     * @param Term     The term type.
     * @param lm       The registry to bind to.
     * @param f        The function.
     * @param optional <code>true</code> to ask the next lookup when the function yields
     *                 <code>null</code>, <code>false</code> otherwise.
     */
    @Nonnull
    public static final <TContext, TResult> Registration bindFunctionToFlagged(Class<TContext> type,
                                                                               Class<TResult> Term,
                                                                               @Nonnull Registry lm,
                                                                               @Nonnull Function<TContext, TResult> f, boolean optional) {
        // There is no converter check here, unlike the register variants, so this always pushes a
        // binding and returns it.
        FunctionLookup binding = new FunctionLookup<>(type, Term, f, optional);
        lm.push(binding);
        return binding;
    }

    /**
     * Registers a binding for a function that also receives the next lookup's result.
     *
     * @param type The owner item type.
     * @param Term The term type.
     * @param lm   The registry to bind to, may be <code>null</code>.
     * @param f    The function.
     * @return The binding instance or <code>null</code> if <code>lm</code> is <code>null</code>
     * or has no converter for <code>type</code>.
     */
    @Nullable
    public static final <TContext, TResult> Registration bindBiFunction(Class<TContext> type,
                                                                        Class<TResult> Term,
                                                                        @Nullable ConverterRegistry lm,
                                                                        @Nonnull BiFunction<TContext, TResult, TResult> f) {
        // The default is optional true, so f is also called when the next lookup yields null, and
        // receives null as its second argument.
        return bindBiFunctionFlagged(type, Term, lm, f, true);
    }

    /**
     * Registers a binding for a function that also receives the next lookup's result.
     *
     * @param type     The owner item type.
     * @param Term     The term type.
     * @param lm       The registry to bind to, may be <code>null</code>.
     * @param f        The function.
     * @param optional <code>true</code> to call the function also when the next lookup yields
     *                 <code>null</code>, <code>false</code> otherwise.
     * @return The binding instance or <code>null</code> if <code>lm</code> is <code>null</code>
     * or has no converter for <code>type</code>.
     */

    @Nullable
    public static final <TContext, TResult> Registration bindBiFunctionFlagged(Class<TContext> type,
                                                                               Class<TResult> Term,
                                                                               @Nullable ConverterRegistry lm,
                                                                               @Nonnull BiFunction<TContext, TResult, TResult> f,
                                                                               boolean optional) {
        if (lm == null || !lm.hasConverter(type)) {
            return null;
        }
        BiFunctionLookup binding = new BiFunctionLookup<>(type, Term, f, optional);
        lm.register(type, binding);
        return binding;
    }

    /**
     * Pushes a binding for a function that also receives the next lookup's result.
     * The function is not called when the next lookup yields <code>null</code>.
     *
     * @param type The owner item type.
     * @param Term The term type.
     * @param lm   The registry to bind to.
     * @param f    The function.
     */
    @Nonnull
    public static final <TContext, TResult> Registration bindBiFunctionTo(Class<TContext> type,
                                                                          Class<TResult> Term,
                                                                          @Nonnull Registry lm,
                                                                          @Nonnull BiFunction<TContext, TResult, TResult> f) {
        // The default here is false, unlike bindBiFunction, so f is skipped and null is returned
        // when the next lookup yields null.
        return bindBiFunctionToFlagged(type, Term, lm, f, false);
    }


    /**
     * Pushes a binding for a function that also receives the next lookup's result.
     *
     * @param type     The owner item type.
     * @param Term     The term type.
     * @param lm       The registry to bind to.
     * @param f        The function.
     * @param optional <code>true</code> to call the function also when the next lookup yields
     *                 <code>null</code>, <code>false</code> otherwise.
     */
    @Nonnull
    public static final <TContext, TResult> Registration bindBiFunctionToFlagged(Class<TContext> type,
                                                                                 Class<TResult> Term,
                                                                                 @Nonnull Registry lm,
                                                                                 @Nonnull BiFunction<TContext, TResult, TResult> f,
                                                                                 boolean optional) {
        BiFunctionLookup binding = new BiFunctionLookup<>(type, Term, f, optional);
        lm.push(binding);
        return binding;
    }

    /**
     * Registers a binding for a constant value.
     *
     * @param type  The owner item type.
     * @param Term  The term type.
     * @param list  The registry to bind to, may be <code>null</code>.
     * @param value The value.
     * @return The binding instance or <code>null</code> if <code>list</code> is <code>null</code>
     * or has no converter for <code>type</code>.
     * @see #bindValueTo(Class, Registry, Object)
     */
    @Nullable
    public static final <TContext, TResult> Registration bindValue(Class<TContext> type,
                                                                   Class<TResult> Term,
                                                                   @Nullable ConverterRegistry list,
                                                                   @Nullable TResult value) {
        if (list == null || !list.hasConverter(type)) {
            return null;
        }
        // The binding keeps only Term. type is used just for the converter check, so the constant
        // answers for any item that reaches this binding.
        ConstantLookup binding = new ConstantLookup(Term, value);
        list.register(type, binding);
        return binding;
    }

    /**
     * Pushes a binding for a constant value.
     *
     * @param type  The term type.
     * @param list  The registry to bind to.
     * @param value The value.
     */
    @Nonnull
    public static final <TResult> Registration bindValueTo(Class<TResult> type,
                                                           @Nonnull Registry list,
                                                           @Nullable TResult value) {
        // type is the term type here. The value is returned whenever the requested class is
        // exactly this one, whatever the item.
        ConstantLookup binding = new ConstantLookup(type, value);
        list.push(binding);
        return binding;
    }

    /**
     * One link in a lookup chain. It answers requests for exactly outputType on items of inputType
     * and hands every other request to the lookup set by bind.
     */
    private static final class FunctionLookup<T, T1> implements Registration {

        private StyleDescriptor next;

        public FunctionLookup(Class<T> inputType, Class<T1> outputType, Function<T, T1> function, boolean fallback) {
            this.inputType = inputType;
            this.outputType = outputType;
            this.function = function;
            this.fallback = fallback;
        }

        @Override
        public final void bind(StyleDescriptor n) {
            this.next = n;
        }

        @Override
        public final Object resolve(Object item, Class Term) {
            // The term is compared by identity, so a request for a supertype or subtype of
            // outputType is not answered here and goes to next.
            if (Term == outputType && inputType.isInstance(item)) {
                // The unchecked cast holds because isInstance was tested just above.
                T1 tmp = function.apply((T) item);
                if (tmp != null) {
                    return tmp;
                } else {
                    // With fallback true, a null from the function lets later lookups answer. With
                    // fallback false, the null is final and hides them.
                    if (fallback) {
                        return next != null ? next.resolve(item, Term) : null;
                    } else {
                        return null;
                    }
                }
            } else {
                // With no next lookup, whether bind was never called or this is the end of the
                // chain, an unmatched request yields null.
                return next != null ? next.resolve(item, Term) : null;
            }
        }

        private final Class<T> inputType;
        private final Class<T1> outputType;
        private final Function<T, T1> function;
        private final boolean fallback;
    }


    /**
     * A chain link that resolves the next lookup first and lets the function replace that result
     * for matching requests.
     */
    private static final class BiFunctionLookup<T, T1> implements Registration {

        private StyleDescriptor next;

        public BiFunctionLookup(Class<T> inputType,
                                Class<T1> outputType,
                                BiFunction<T, T1, T1> function,
                                boolean optional) {
            this.inputType = inputType;
            this.outputType = outputType;
            this.function = function;
            this.optional = optional;
        }

        @Override
        public final void bind(StyleDescriptor n) {
            this.next = n;
        }

        @Override
        public final Object resolve(Object item, Class Term) {
            // The next lookup is asked for every request, including ones this binding does not
            // answer, so its cost is always paid.
            Object c = this.next != null ? next.resolve(item, Term) : null;
            boolean b = inputType.isInstance(item);
            // For a matching request, optional true always calls the function, possibly with a
            // null c. Optional false leaves a null c as null. A request that does not match
            // returns c unchanged.
            return b && Term == outputType ? (optional || c != null ?
                    function.apply((T) item, (T1) c) :
                    null) : c;
        }

        private final BiFunction<T, T1, T1> function;
        private final boolean optional;
        private final Class<T> inputType;
        private final Class<T1> outputType;

    }


    /**
     * A chain link that answers a single term class with a fixed value.
     */
    private static final class ConstantLookup implements Registration {

        private StyleDescriptor next;

        public ConstantLookup(Class type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public final void bind(StyleDescriptor n) {
            this.next = n;
        }

        @Override
        public final Object resolve(Object item, Class Term) {
            // The value may be null. A null constant still ends the chain for that term and is not
            // passed on to next.
            return type == Term ? value : (next != null ? next.resolve(item, Term) : null);
        }

        private final Class type;
        private final Object value;
    }
}

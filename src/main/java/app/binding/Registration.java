/*
 * Declares a StyleDescriptor that can be bound to a connection source. Its static factories pass
 * their arguments unchanged to one Lookups method each and return that result, so a Registration
 * can be built from a source, a type, a function, a typed value, a plain value or a Lookup.
 */
package app.binding;

import java.util.function.Function;

import javax.annotation.Nonnull;

public interface Registration extends StyleDescriptor
{
  void bind( @Nonnull StyleDescriptor connectionSource );

  static Registration fromSource( StyleDescriptor defaultsSource )
  {
    return Lookups.chainedLookup( defaultsSource );
  }

  static Registration fromType( Class type )
  {
    return Lookups.excluding( type );
  }

  static <TContext, TResult> Registration fromFunction( Class<TContext> inType, Class<TResult> outType, Function<TContext, TResult> lookupMethod )
  {
    return Lookups.mapped( inType, outType, lookupMethod );
  }

  static Registration fromTypedValue( Class forClass, Object value )
  {
    return Lookups.typed( forClass, value );
  }

  static Registration fromValue( Object value )
  {
    return Lookups.instanceOf( value );
  }

  static Registration fromResolver( Lookup source )
  {
    return Lookups.preferring( source );
  }
}

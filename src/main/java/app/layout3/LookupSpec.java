/*
 * Holds a Node2-to-Option rule map and binds it under LookupKeys.OPTION when the framework calls
 * configure. The map is created lazily by getLookups and filled through a function, a key-value
 * accessor, a single value or a plain map, each forwarded to the matching CapacityMap setter.
 */
package app.layout3;

import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LookupSpec extends Bindings
{

   private CapacityMap<Node2, Option> lookups;

   public LookupSpec()
   {
   }

   /* ----- Options ------------------------------------------------------- */

   public final @Nonnull CapacityMap<Node2, Option> getLookups()
   {
      return lookups != null ? lookups : (lookups = new CapacityMap<Node2, Option>( Option.class ));
   }
   public final void setLookups(   @Nonnull CapacityMap<Node2, Option> options   )
   {
      this.lookups = options;
   }

   public final void setLookupFunction(   @Nullable Function<Node2, ? extends Option> option   )
   {
      // The unchecked cast widens the wildcard to the exact type; erased generics mean no runtime
      // check.
      getLookups().setFunction( (Function<Node2, Option>) option );
   }

   public final void addLookupSource(   @Nonnull KeyValueAccess<Node2, ? extends Option> omegaOption   )
   {
      getLookups().setMapper( (KeyValueAccess<Node2, Option>) omegaOption );
   }

   public final void addLookup(   @Nullable Option option   )
   {
      getLookups().setValue( option );
   }

   public final void putAllLookups(   @Nullable Map<Node2, ? extends Option> options   )
   {
      getLookups().setMap( (Map<Node2, Option>) options );
   }

   /* --------------------------------------------------------------------- */

   @SuppressWarnings( "deprecation" )
   @Override
   @Deprecated
   @Marker
   protected void configure(   Output output, Layouter layouter, NodeCopier copier   )
   {
      // Reads the field directly, so a spec never touched passes null rather than forcing an empty
      // map.
      bindMapping( output, LookupKeys.OPTION, lookups );
   }

}

/*
 * Defines three single-bit flags (1, 2 and 4) that the Combiner base class can combine, with
 * lookups by integer and by name. fromInt returns the shared constant for a single-bit value; any
 * other value, such as 3 for multi-edges plus directions, becomes a new unnamed instance holding
 * the raw bits. fromName compares names without regard to case and returns null when no name
 * matches.
 */
package app.cache.index;

import app.util.Combiner;

public final class EdgeDistinction extends Combiner<EdgeDistinction> {
   public static final EdgeDistinction MULTI_EDGES_FLAG = new EdgeDistinction(1, "DISTINGUISH_MULTI_EDGES");
   public static final EdgeDistinction DIRECTIONS_FLAG = new EdgeDistinction(2, "DISTINGUISH_DIRECTIONS");
   public static final EdgeDistinction TYPES_FLAG = new EdgeDistinction(4, "DISTINGUISH_TYPES");
   /**
    * The constants in bit order; both getValues and fromName read this array.
    */
   private static final EdgeDistinction[] VALUES = new EdgeDistinction[]{MULTI_EDGES_FLAG, DIRECTIONS_FLAG, TYPES_FLAG};

   @Override
   protected final EdgeDistinction[] getValues() {
      return VALUES;
   }

   private EdgeDistinction(int mask, String name) {
      super(mask, name);
   }

   @Override
   protected final EdgeDistinction byValue(int flags) {
      // The base class turns combined bits back into an instance through this method, which reuses
      // the lookup in fromInt.
      return fromInt(flags);
   }

   public static final EdgeDistinction fromInt(int flags) {
      switch(flags) {
      case 1:
         return MULTI_EDGES_FLAG;
      case 2:
         return DIRECTIONS_FLAG;
      case 4:
         return TYPES_FLAG;
      default:
         // Each call here creates a new object, so two calls with the same mask, for example 6,
         // return distinct instances. Compare them by intValue, not by identity.
         return new EdgeDistinction(flags, (String)null);
      }
   }

   public static final EdgeDistinction fromName(String name) {
      EdgeDistinction[] values = VALUES;
      String[] table = GraphIndex.getStringTable();
      int length = values.length;
      String[] flags = table;
      int i = 0;
      while(i < length) {
         EdgeDistinction d = values[i];
         // Compares against toString while ignoring case, so "distinguish_types" and
         // "DISTINGUISH_TYPES" give the same result.
         if(d.toString().compareToIgnoreCase(name) == 0) {
            return d;
         }

         ++i;
         if(flags != null) {
            break;
         }
      }

      return null;
   }

   public int intValue() {
      return this.getValue();
   }
}

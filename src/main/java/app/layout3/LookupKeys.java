package app.layout3;

import app.graph2.Key;

/**
 * The data keys of the family layout's layout data.
 */
public final class LookupKeys
{
   /** The {@link Option} of each node, as {@link LookupSpec} binds it. */
   public static final Key<Option> OPTION = new Key<Option>( Option.class, LookupKeys.class, "FamilyLayout", "OptionDpKey" );

   /**
    * The class holds only the key constant and is never instantiated.
    */
   private LookupKeys()
   {
   }
}

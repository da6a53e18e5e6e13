/*
 * Interns names in a static map so each distinct string, null included, maps to one Symbol,
 * letting symbols be compared by reference.
 */
package app.util;

import java.util.HashMap;

@Marker @Deprecated
public class Symbol
{
    private String name;
    /**
     * Only grows; nothing removes entries.
     */
    private static HashMap<String, Symbol> cache = new HashMap<String, Symbol>();
    private Symbol(String name)
    {
        this.name = name;
    }
    
    @Marker
    public static Symbol intern(String name)
    {
        Symbol symbol = cache.get(name);
        if(symbol == null)
        {
            cache.put(name, symbol = new Symbol(name));
        }
        
        return symbol;
    }
    
    @Override
    public String toString()
    {
        return this.name;
    }
}

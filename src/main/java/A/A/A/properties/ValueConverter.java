/*
 * Abstract base whose single method derives a value from a Lookup supplied by the caller.
 */
package A.A.A.properties;

import app.binding.Lookup;

public abstract class ValueConverter {
   public abstract Object convert(Lookup lookup);
}

/*
 * A callback that receives NodeInfo entries one at a time; every entry it is given is non-null.
 */
package app.cache.index;

import javax.annotation.Nonnull;

public interface ElementVisitor {
   void visit(@Nonnull NodeInfo entry);
}

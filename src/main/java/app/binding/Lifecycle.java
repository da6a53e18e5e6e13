/*
 * Disposable that is also told when it starts and stops.
 */
package app.binding;

import app.util.Disposable;

public interface Lifecycle extends Disposable {
   void onStart();

   void onStop();
}

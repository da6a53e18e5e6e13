/*
 * Interface that fixes LocationProvider's type argument to Component2.
 */
package app.view.input;

import app.binding.Component2;

public interface ItemProvider extends LocationProvider<Component2> {
}

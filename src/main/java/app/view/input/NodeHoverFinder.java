/*
 * Narrows LocationProvider to Binding results without adding members.
 */
package app.view.input;

import app.binding.Binding;

public interface NodeHoverFinder extends LocationProvider<Binding>
{

}

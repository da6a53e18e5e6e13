/*
 * Click event that carries a typed value next to the context, point, key, button and priority
 * passed on to ClickEvent. The shorter constructors default the button to MouseButton.LEFT and the
 * priority to 1, and use Key.NONE when no key is given.
 */
package app.view.input;

import app.geometry.Point;
import app.view.Key;
import app.view.MouseButton;
import javax.annotation.Nonnull;

public class ValueInputMode<T> extends ClickEvent {
   private T value;

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Key key, @Nonnull MouseButton policy, int priority) {
      super(ctx, p, key, policy, priority);
      this.setValue(value);
   }

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Key key) {
      this(value, ctx, p, key, MouseButton.LEFT, 1);
   }

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p) {
      this(value, ctx, p, Key.NONE, MouseButton.LEFT, 1);
   }

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Key key, @Nonnull MouseButton policy) {
      this(value, ctx, p, key, policy, 1);
   }

   public final T getValue() {
      return this.value;
   }

   /**
    * Private, so the value is fixed once the constructor has set it.
    */
   private void setValue(T value) {
      this.value = value;
   }
}

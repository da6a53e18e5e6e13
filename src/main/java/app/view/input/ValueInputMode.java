package app.view.input;

import app.geometry.Point;
import app.view.Key;
import app.view.Policy;
import javax.annotation.Nonnull;

/**
 * Input mode entry carrying a fixed value; the shorter constructors default key, policy and
 * priority 1.
 */
public class ValueInputMode<T> extends BaseEntry {
   private T value;

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Key key, @Nonnull Policy policy, int priority) {
      super(ctx, p, key, policy, priority);
      this.setValue(value);
   }

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Key key) {
      this(value, ctx, p, key, Policy.DEFAULT, 1);
   }

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p) {
      this(value, ctx, p, Key.DEFAULT, Policy.DEFAULT, 1);
   }

   public ValueInputMode(T value, @Nonnull ToolContext ctx, @Nonnull Point p, @Nonnull Key key, @Nonnull Policy policy) {
      this(value, ctx, p, key, policy, 1);
   }

   public final T getValue() {
      return this.value;
   }

   /**
    * Private, so the value is fixed after construction.
    */
   private void setValue(T value) {
      this.value = value;
   }
}

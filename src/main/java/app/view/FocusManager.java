package app.view;

import app.binding.Lookup;
import app.properties.DefaultValue;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ContentRectEventArgs;
import app.util.DefaultValues;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps track of which item on the canvas is currently focused.
 * @see StyleProvider
 */
public class FocusManager<T extends Lookup> extends ItemCache<T> {

  private static final ContentRectEventArgs FOCUSED_ITEM_KEY = new ContentRectEventArgs("FocusedItem");
  private T focusedItem;
  private boolean focusable = true;
  private FocusPolicy focusPolicy = FocusPolicy.ONLY_WHEN_FOCUSED;
  private CanvasObject pendingUpdate;
  private ChangeListener.ListenerChain<ContentRectEventArgs> focusChangedHandler;

  @Override
  protected void onEnable() {
    updateFocusState();
  }

  @Override
  protected void onDisable() {
    updateFocusState();
  }

  @Override
  protected CanvasObject getOrCreate(T item) {
    return null;
  }

  @Override
  protected void remove(T user) {

  }

  public final void addFocusChangedListener(@Nonnull ChangeListener<ContentRectEventArgs> listener) {
    focusChangedHandler = ArrayUtil.add(focusChangedHandler, ChangeListener.ListenerChain.of(listener));
  }

  public final void removeFocusChangedListener(@Nonnull ChangeListener<ContentRectEventArgs> listener) {
    focusChangedHandler = ArrayUtil.remove(focusChangedHandler, ChangeListener.ListenerChain.of(listener));
  }

  /**
   * Returns the currently focused item.
   *  
   * @return the currently focused item
   */
  @Nullable
  public final T getFocusedItem() {
    return focusedItem;
  }

  /**
   * Sets the currently focused item.
   * The previous {@link #getFocusedItem()} will be released from focus
   * and the new {@link #getFocusedItem()} will be bound.
   */
  public final void setFocusedItem(@Nullable T value) {
    // Order matters: the old item's style is removed while focusedItem still names it, and only
    // then is the new item assigned and styled.
    if (!Objects.equals(value, focusedItem)) {
      applyFocus(false);
      focusedItem = value;
      updateFocusState();
      fireFocusChanged(FOCUSED_ITEM_KEY);
      Canvas canvas = getCanvas();
      if (canvas != null) {
        canvas.repaint();
      }
    }
  }

  private void updateFocusState() {
    // An item gets a style only when the manager is enabled and either focusable is set or the policy is
    // ALWAYS.
    boolean canFocus = isEnabled() && (getFocusable() || getFocusPolicy() == FocusPolicy.ALWAYS);
    applyFocus(canFocus);
  }

  /**
   * Returns the current focus policy.
   * 
   * @return the current focus policy
   */
  @DefaultValue(
    type = DefaultValue.AttributeType.ENUM_TYPE,
    classValue = FocusPolicy.class,
    stringValue = "ONLY_WHEN_FOCUSED"
  )
  @Nonnull
  public final FocusPolicy getFocusPolicy() {
    return focusPolicy;
  }

  /**
   * Sets the current focus policy.
   * 
   * @param value the new policy
   */
  @DefaultValue(
    type = DefaultValue.AttributeType.ENUM_TYPE,
    classValue = FocusPolicy.class,
    stringValue = "ONLY_WHEN_FOCUSED"
  )
  public final void setFocusPolicy(@Nonnull FocusPolicy value) {
    if (focusPolicy != value) {
      focusPolicy = value;
      updateFocusState();
    }
  }

  /**
   * At most one style exists at a time: pendingUpdate guards against creating a second one, and
   * clearing it after removal lets the next call create a fresh style.
   */
  private void applyFocus(boolean canFocus) {
    if (canFocus) {
      if (pendingUpdate != null) {
        return;
      }
      // No style is created for the default value, so a null focused item leaves pendingUpdate
      // empty.
      if (!Objects.equals(focusedItem, DefaultValues.<T>defaultOf())) {
        pendingUpdate = create(focusedItem);
      }
    } else if (pendingUpdate != null) {
      dispose(pendingUpdate);
      pendingUpdate = null;
    }
  }

  public final boolean getFocusable() {
    return focusable;
  }

  /**
   * Only a real change re-evaluates focus, which may add or remove the focus style.
   */
  public final void setFocusable(boolean value) {
    if (value != focusable) {
      focusable = value;
      invalidateFocus();
    }
  }

  protected void invalidateFocus() {
    updateFocusState();
  }

  protected void fireFocusChanged(@Nonnull ContentRectEventArgs args) {
    if (focusChangedHandler != null) {
      focusChangedHandler.onChanged(this, args);
    }
  }

  @Override
  @Nullable
  protected StyleProvider createPainter(@Nonnull T user) {
    // The style provider is looked up on the item itself; items without a Chain yield null.
    return user.lookup(Chain.class);
  }

  @Override
  @Nullable
  protected CanvasObjectGroup createStyle(T item) {
    Canvas c = getCanvas();
    return c != null ? c.getFocusGroup() : null;
  }
}

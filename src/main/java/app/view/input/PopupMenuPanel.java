/*
 * Adapts PopupMenuInputMode to a Swing JPopupMenu. It creates a fresh menu, shows it over the
 * canvas component, hides it when visible, treats it as empty when it has no child components, and
 * clears its items on refresh. A single hide listener per instance runs the supplied callback when
 * the menu is about to become invisible.
 */
package app.view.input;

import app.geometry.Point;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Manages the display of a context menu.
 */
public class PopupMenuPanel extends PopupMenuInputMode<JPopupMenu> {
    /**
     * Runs the action only in popupMenuWillBecomeInvisible; the other two events do nothing.
     */
    private static final class HideListener implements PopupMenuListener {
        private final Runnable action;

        HideListener(Runnable action) {
            this.action = action;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Do nothing
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            action.run();
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            // Do nothing
        }
    }

    private PopupMenuListener hideListener;

    /**
     * Initializes a new instance which has no target menu.
     */
    public PopupMenuPanel() {
        this(null);
    }

    /**
     * Initializes a new instance.
     */
    public PopupMenuPanel(JPopupMenu popupMenu) {
        super(popupMenu);
    }

    @Override
    protected JPopupMenu createPopupMenu() {
        return new JPopupMenu();
    }

    @Override
    protected void addMenuCloseListener(JPopupMenu target, Runnable hideActionCallback) {
        // The previous listener is detached before a new one is attached, so at most one
        // HideListener from this instance is registered. A null callback only detaches.
        if (hideListener != null) {
            target.removePopupMenuListener(hideListener);
            hideListener = null;
        }

        if (hideActionCallback != null) {
            hideListener = new HideListener(hideActionCallback);
            target.addPopupMenuListener(hideListener);
        }
    }

    @Override
    protected void displayMenu(JPopupMenu target, Point location) {
        // Fractional coordinates are truncated to int, and the menu appears one pixel right of and
        // below the location.
        target.show(getContext().getCanvas().getCanvasComponent(), 1 + (int) location.getX(), 1 + (int) location.getY());
    }

    @Override
    protected void hideMenu(JPopupMenu target) {
        // Tolerates a null menu and only hides a visible one.
        if (target != null && target.isVisible()) {
            target.setVisible(false);
        }
    }

    @Override
    protected boolean isMenuEmpty(JPopupMenu menu) {
        return menu.getComponentCount() == 0;
    }

    @Override
    protected void refreshMenu(JPopupMenu menu) {
        menu.removeAll();
    }
}

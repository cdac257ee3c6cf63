package quarivia;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Passes the popup-opening event on to MainFrame; closing and cancelling need nothing.
 */
class PopupListener implements PopupMenuListener {
    private MainFrame adaptee;
    PopupListener(MainFrame adaptee) {
        this.adaptee = adaptee;
    }
    /**
     * Called before the menu is shown, so MainFrame can still change or enable its items.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        adaptee.popupMenuWillBecomeVisible(e);
    }
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // nothing to do when the popup closes
    }
    public void popupMenuCanceled(PopupMenuEvent e) {
        // nothing to do when the popup is cancelled
    }
}

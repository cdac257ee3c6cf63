/*
 * Builds a frame that shows one combo box along its top edge and registers a PopupListener built
 * with this frame; each call to popupMenuWillBecomeVisible appends the same fixed item.
 */
package quarivia;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.event.PopupMenuEvent;

public class MainFrame extends JFrame {

    BorderLayout borderLayout = new BorderLayout();
    JComboBox itemCombo = new JComboBox();

    public MainFrame() {
        // A failure while building the content is printed and swallowed, so the frame is still
        // created, possibly without its combo box.
        try {
            initComponents();//ウインドウ初期化時に呼び出されるメソッド

        } catch (Throwable ex) {

            ex.printStackTrace();
        }
    }

    private void initComponents() throws Throwable {
        this.getContentPane().setLayout(borderLayout);

        this.getContentPane().add(itemCombo, BorderLayout.NORTH);

        itemCombo.addPopupMenuListener(new PopupListener(this));

    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

        // Nothing removes earlier entries, so every call adds one more duplicate of the same
        // string.
        itemCombo.addItem("alma");

    }


}

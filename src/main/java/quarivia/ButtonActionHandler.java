/*
 * Forwards each action event it receives to the QuariVia instance's jButton1_actionPerformed
 * method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionHandler implements ActionListener {
    private QuariVia adaptee;
    ButtonActionHandler(QuariVia adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.jButton1_actionPerformed(e);
    }
}

/*
 * Forwards each action event it receives to jButton4_actionPerformed on the QuariVia instance
 * given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton4Listener
    implements ActionListener
{

    JButton4Listener(QuariVia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton4_actionPerformed(e);
    }

    private QuariVia adaptee;
}

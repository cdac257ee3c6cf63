/*
 * Forwards each action event it receives to jButton29_actionPerformed on the QuariVia instance
 * given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton29Listener
    implements ActionListener
{

    JButton29Listener(QuariVia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton29_actionPerformed(e);
    }

    private QuariVia adaptee;
}

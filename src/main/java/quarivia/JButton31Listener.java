/*
 * Forwards each action event it receives to jButton31_actionPerformed on the QuariVia instance
 * given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton31Listener
    implements ActionListener
{

    JButton31Listener(QuariVia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton31_actionPerformed(e);
    }

    private QuariVia adaptee;
}

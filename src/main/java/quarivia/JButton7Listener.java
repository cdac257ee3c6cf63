/*
 * Forwards each action event it receives to jButton7_actionPerformed on the QuariVia instance
 * given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton7Listener
    implements ActionListener
{

    JButton7Listener(QuariVia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.jButton7_actionPerformed(e);
    }

    private QuariVia adaptee;
}

/*
 * Forwards each action event it receives to button5_actionPerformed on the QuariVia instance given
 * at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button5Listener
    implements ActionListener
{

    Button5Listener(QuariVia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.button5_actionPerformed(e);
    }

    private QuariVia adaptee;
}

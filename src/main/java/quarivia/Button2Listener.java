/*
 * Forwards each action event it receives to button2_actionPerformed on the QuariVia instance given
 * at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button2Listener
    implements ActionListener
{

    Button2Listener(QuariVia adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.button2_actionPerformed(e);
    }

    private QuariVia adaptee;
}

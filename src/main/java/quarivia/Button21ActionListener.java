/*
 * Passes every action event from the button it is registered on straight to
 * jButton21_actionPerformed on the stored QuariVia instance.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button21ActionListener implements ActionListener
{
  private QuariVia adaptee;

  Button21ActionListener(QuariVia adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.jButton21_actionPerformed(e);
  }
}

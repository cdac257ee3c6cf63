/*
 * Adapter that keeps one QuariVia reference and passes every ActionEvent it receives, unchanged,
 * to that object's handler.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to QuariVia.jButton9_actionPerformed.
 */
class Button9ActionListener
  implements ActionListener
{
  private QuariVia adaptee;
  
  Button9ActionListener(QuariVia adaptee)
  {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    this.adaptee.jButton9_actionPerformed(e);
  }
}

/*
 * Adapter that keeps one QuariVia reference and passes every ActionEvent it receives, unchanged,
 * to that object's handler.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to QuariVia.jButton24_actionPerformed.
 */
class Button24ActionListener
  implements ActionListener
{
  private QuariVia adaptee;
  
  Button24ActionListener(QuariVia adaptee)
  {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    this.adaptee.jButton24_actionPerformed(e);
  }
}

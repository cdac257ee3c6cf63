/*
 * Passes mouse clicks on the component it is registered on to label7_mouseClicked on the stored
 * QuariVia instance; other mouse events are ignored.
 */
package quarivia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class Label7MouseListener extends MouseAdapter
{
  private QuariVia adaptee;

  Label7MouseListener(QuariVia adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    adaptee.label7_mouseClicked(e);
  }
}

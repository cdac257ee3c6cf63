/*
 * Adapter that keeps one QuariVia reference and hands each ChangeEvent, unchanged, to its handler
 * method.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider changes to QuariVia.jSlider1_stateChanged.
 */
class Slider1ChangeListener
  implements ChangeListener
{
  private QuariVia adaptee;
  
  Slider1ChangeListener(QuariVia adaptee)
  {
    this.adaptee = adaptee;
  }
  
  public void stateChanged(ChangeEvent e)
  {
    this.adaptee.jSlider1_stateChanged(e);
  }
}

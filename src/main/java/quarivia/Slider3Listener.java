/*
 * Adapts the QuariVia form to a ChangeListener, sending each change event to its
 * jSlider3_stateChanged method.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slider3Listener implements ChangeListener {
  private QuariVia form;
  Slider3Listener(QuariVia adaptee) {
    this.form = adaptee;
  }
  public void stateChanged(ChangeEvent e) {
    form.jSlider3_stateChanged(e);
  }

}

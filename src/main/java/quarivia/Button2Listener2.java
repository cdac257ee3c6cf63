package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button's action events to the form.
 */
class Button2Listener2 implements ActionListener {
  private QuariVia form;
  Button2Listener2(QuariVia adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton2_actionPerformed(e);
  }
}

/*
 * Adapts the QuariVia form to an ActionListener, sending each action event to its
 * jButton8_actionPerformed method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button8Listener implements ActionListener {
  private QuariVia form;
  Button8Listener(QuariVia adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton8_actionPerformed(e);
  }
}

/*
 * Adapts the QuariVia form to an ActionListener, sending each action event to its
 * jButton17_actionPerformed method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button17Listener implements ActionListener {
  private QuariVia form;
  Button17Listener(QuariVia adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton17_actionPerformed(e);
  }
}

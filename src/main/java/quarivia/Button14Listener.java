/*
 * Adapts the QuariVia form to an ActionListener, sending each action event to its
 * jButton14_actionPerformed method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button14Listener implements ActionListener {
  private QuariVia form;
  Button14Listener(QuariVia adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton14_actionPerformed(e);
  }
}

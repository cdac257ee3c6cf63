/*
 * Adapts the QuariVia form to an ActionListener, sending each action event to its
 * jButton11_actionPerformed method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button11Listener implements ActionListener {
  private QuariVia form;
  Button11Listener(QuariVia adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton11_actionPerformed(e);
  }
}

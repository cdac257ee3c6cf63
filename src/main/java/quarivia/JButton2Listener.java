/*
 * Adapts the QuariVia form to an ActionListener, sending each action event to its
 * jButton2_actionPerformed method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JButton2Listener implements ActionListener {
  private QuariVia form;
  JButton2Listener(QuariVia adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton2_actionPerformed(e);
  }
}

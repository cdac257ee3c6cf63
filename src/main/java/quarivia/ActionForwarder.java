/*
 * Adapts an ActionHandler to an AWT ActionListener, passing each action event unchanged to its
 * onAction method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {
  private ActionHandler handler;
  ActionForwarder (ActionHandler adaptee) {
    this.handler = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    handler.onAction(e);
  }
}

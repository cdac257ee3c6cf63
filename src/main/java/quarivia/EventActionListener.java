/*
 * Adapts a ConfigDialog to an AWT ActionListener, passing each action event unchanged to its
 * onAction method.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EventActionListener implements ActionListener {
  private ConfigDialog handler;
  EventActionListener (ConfigDialog adaptee) {
    this.handler = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    handler.onAction(e);
  }
}

/*
 * Adapts a ConfigDialog to a Swing ChangeListener, passing each change event unchanged to its
 * onStateChanged method.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EventChangeListener implements ChangeListener {
  private ConfigDialog handler;
  EventChangeListener (ConfigDialog adaptee) {
    this.handler = adaptee;
  }
  public void stateChanged(ChangeEvent e) {
    handler.onStateChanged(e);
  }

}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button's action events to the form.
 */
class Button5Listener2 implements ActionListener {
  private quarivia_2 form;
  Button5Listener2(quarivia_2 adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton5_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the button's action events to the form.
 */
class Button2Listener2 implements ActionListener {
  private quarivia_2 form;
  Button2Listener2(quarivia_2 adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    form.jButton2_actionPerformed(e);
  }
}

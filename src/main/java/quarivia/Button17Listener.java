package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button17Listener implements ActionListener {
  private quarivia_2 form;
  Button17Listener(quarivia_2 adaptee) {
    this.form = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    // Forwards the button's action events to the form.
    form.jButton17_actionPerformed(e);
  }
}

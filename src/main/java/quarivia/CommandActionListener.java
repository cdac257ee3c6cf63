package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CommandActionListener implements ActionListener {
  private CommandHandler handler;
  CommandActionListener (CommandHandler adaptee) {
    this.handler = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    // Forwards action events to the command handler.
    handler.onAction(e);
  }
}

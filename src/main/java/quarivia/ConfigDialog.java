package quarivia;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;

/**
 * The settings dialog (also called PhoneDialog) that the dialog listeners forward to. Nothing
 * opens it yet.
 */
class ConfigDialog extends JDialog implements ActionHandler, CommandHandler {
  public void onAction(ActionEvent e) {
    throw new UnsupportedOperationException("not written yet");
  }

  public void onStateChanged(ChangeEvent e) {
    throw new UnsupportedOperationException("not written yet");
  }

  public void buttonActionPerformed(ActionEvent e) {
    throw new UnsupportedOperationException("not written yet");
  }
}

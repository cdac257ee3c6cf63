package quarivia;

import java.awt.event.ActionEvent;

/**
 * Receives the action events that CommandActionListener passes on.
 */
interface CommandHandler {
  void onAction(ActionEvent e);
}

package quarivia;

import java.awt.event.ActionEvent;

/**
 * Receives the action events that ActionForwarder and CommandActionListener pass on.
 */
interface ActionHandler {
  void onAction(ActionEvent e);
}

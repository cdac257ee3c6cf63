package quarivia;

import java.awt.event.ActionEvent;

/**
 * Receives the action events that ActionForwarder passes on.
 */
interface ActionHandler {
  void onAction(ActionEvent e);
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards actions to ConfigDialog.buttonActionPerformed and holds no other state.
 */
class PhoneDialogListener implements ActionListener {
      private ConfigDialog target;

      PhoneDialogListener(ConfigDialog target) {
            this.target = target;
      }

      public void actionPerformed(ActionEvent e) {
            this.target.buttonActionPerformed(e);
      }
}

/*
 * Passes each action event unchanged to ConfigDialog.buttonActionPerformed, so one listener can
 * serve any button of that dialog.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigDialogListener implements ActionListener {
      private ConfigDialog target;

      ConfigDialogListener(ConfigDialog target) {
            this.target = target;
      }

      public void actionPerformed(ActionEvent e) {
            this.target.buttonActionPerformed(e);
      }
}

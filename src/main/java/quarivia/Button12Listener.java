package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton12_actionPerformed and holds no other state.
 */
class Button12Listener implements ActionListener {
      private QuariVia target;

      Button12Listener(QuariVia target) {
            this.target = target;
      }

      public void actionPerformed(ActionEvent e) {
            this.target.jButton12_actionPerformed(e);
      }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton15_actionPerformed and holds no other state.
 */
class Button15Listener implements ActionListener {
      private QuariVia target;

      Button15Listener(QuariVia target) {
            this.target = target;
      }

      public void actionPerformed(ActionEvent e) {
            this.target.jButton15_actionPerformed(e);
      }
}

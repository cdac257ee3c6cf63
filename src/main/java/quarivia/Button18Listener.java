package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to QuariVia.jButton18_actionPerformed and holds no other state.
 */
class Button18Listener implements ActionListener {
      private QuariVia target;

      Button18Listener(QuariVia target) {
            this.target = target;
      }

      public void actionPerformed(ActionEvent e) {
            this.target.jButton18_actionPerformed(e);
      }
}

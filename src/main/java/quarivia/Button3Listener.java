package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to the owning QuariVia instance. It holds no state of its own.
 */
class Button3Listener implements ActionListener{
     private QuariVia owner;
     Button3Listener(QuariVia wp){
          owner = wp;
     }
     public void actionPerformed(ActionEvent e){
          owner.button3_actionPerformed(e);
     }
}

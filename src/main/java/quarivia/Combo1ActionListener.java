/*
 * Adapter that keeps one QuariVia reference and hands each combo box ActionEvent, unchanged, to
 * its handler.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards combo box actions to QuariVia.jComboBox1_actionPerformed.
 */
class Combo1ActionListener
  implements ActionListener
{
  private QuariVia adaptee;
  
  Combo1ActionListener(QuariVia adaptee)
  {
    this.adaptee = adaptee;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    this.adaptee.jComboBox1_actionPerformed(e);
  }
}

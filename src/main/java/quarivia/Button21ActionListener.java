package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button21ActionListener implements ActionListener
{
  private quarivia_2 adaptee;

  Button21ActionListener(quarivia_2 adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.jButton21_actionPerformed(e);
  }
}

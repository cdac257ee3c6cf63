/*
 * Timer listener that calls the form's QuariviaTick only while wpthreadrunning is false. On every
 * event it raises runtimerdone to at least 3.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuariviaTickListener implements ActionListener {
  private QuariVia form = null;

  QuariviaTickListener(QuariVia adaptee) {
    if (adaptee!=null) {
      this.form = adaptee;
    }
  }
  public void actionPerformed(ActionEvent e) {
    if (form != null) {
      if (form.wpthreadrunning == false) {
        form.QuariviaTick();
      }
      if (form.runtimerdone < 3) {
        form.runtimerdone = 3;
      }
    }
  }
}

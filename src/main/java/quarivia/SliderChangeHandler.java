/*
 * Passes every change event to the QuariVia instance's jSlider2_stateChanged method.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SliderChangeHandler implements ChangeListener {

    private QuariVia adaptee;
    SliderChangeHandler(QuariVia adaptee) {
        this.adaptee = adaptee;
    }
    public void stateChanged(ChangeEvent e) {
        adaptee.jSlider2_stateChanged(e);
    }
}

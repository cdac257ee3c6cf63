/*
 * Adapts input method events from a slider for QuariVia.
 */
package quarivia;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

/**
 * Forwards caret position changes to QuariVia.jSlider2_caretPositionChanged.
 */
class Slider2InputListener implements InputMethodListener {
      private QuariVia target;

      Slider2InputListener(QuariVia target) {
            this.target = target;
      }

      /**
       * Text changes are not forwarded; only caret moves reach QuariVia.
       */
      public void inputMethodTextChanged(InputMethodEvent e) {
      }

      public void caretPositionChanged(InputMethodEvent e) {
            this.target.jSlider2_caretPositionChanged(e);
      }
}

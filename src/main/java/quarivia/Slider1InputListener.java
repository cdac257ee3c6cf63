/*
 * Relays caret-position changes from input-method events to the frame's
 * jSlider1_caretPositionChanged handler.
 */
package quarivia;

class Slider1InputListener implements java.awt.event.InputMethodListener {
  private QuariVia frame;
  Slider1InputListener(QuariVia frame) { this.frame = frame; }
  /**
   * Text changes are ignored, so only caret moves reach the frame.
   */
  public void inputMethodTextChanged(java.awt.event.InputMethodEvent event) { }
  public void caretPositionChanged(java.awt.event.InputMethodEvent event) { frame.jSlider1_caretPositionChanged(event); }
}

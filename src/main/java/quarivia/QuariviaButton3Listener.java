/*
 * Relays each action event, unchanged, to the frame's jButton3_actionPerformed handler.
 */
package quarivia;

class QuariviaButton3Listener implements java.awt.event.ActionListener {
  /**
   * Frame that receives every forwarded event; fixed at construction.
   */
  private QuariVia frame;
  QuariviaButton3Listener(QuariVia frame) { this.frame = frame; }
  public void actionPerformed(java.awt.event.ActionEvent event) { frame.jButton3_actionPerformed(event); }
}

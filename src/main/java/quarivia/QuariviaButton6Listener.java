/*
 * Relays each action event, unchanged, to the frame's jButton6_actionPerformed handler.
 */
package quarivia;

class QuariviaButton6Listener implements java.awt.event.ActionListener {
  /**
   * Frame that receives every forwarded event; fixed at construction.
   */
  private QuariVia frame;
  QuariviaButton6Listener(QuariVia frame) { this.frame = frame; }
  public void actionPerformed(java.awt.event.ActionEvent event) { frame.jButton6_actionPerformed(event); }
}

package quarivia;

/**
 * Routes clicks of this button to the frame's handler without adding logic.
 */
class QuariviaButton6Listener implements java.awt.event.ActionListener {
  private QuariviaFrame frame;
  QuariviaButton6Listener(QuariviaFrame frame) { this.frame = frame; }
  public void actionPerformed(java.awt.event.ActionEvent event) { frame.jButton6_actionPerformed(event); }
}

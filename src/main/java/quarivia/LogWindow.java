package quarivia;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The log window: a read-only text area that log lines are appended to.
 */
public class LogWindow extends JFrame {
  JTextArea logArea = new JTextArea();

  public LogWindow() {
    logArea.setEditable(false);
    getContentPane().add(new JScrollPane(logArea));
  }

  /** Appends one line; may be called from any thread. */
  public void appendLine(String line) {
    // The line is appended on the event thread, because Swing components must only be changed
    // there.
    SwingUtilities.invokeLater(() -> logArea.append(line + "\n"));
  }
}

/*
 * Shuts the whole program down when the main window is closing. It sets the stop flag, hides the
 * frame, and hides the applet, which it then flags to stop and terminate, stops and destroys.
 * After that it disposes the frame, clears the static references and terminates all sessions.
 * Every step sits in its own try block, so a failure in one step does not skip the rest.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainframeCloser extends WindowAdapter
{
  final MainframeCloseTarget owner;

  MainframeCloser(MainframeCloseTarget owner) { super(); this.owner = owner; }

  @Override
  public void windowClosing(WindowEvent e)
  {
    QuariVia.stopfromapi = 2;
    try
    {
      if (QuariVia.mainframe != null) {
        try {
          QuariVia.mainframe.setVisible(false);
        } catch (Throwable ignored) {
        }
      }
      // The owner's applet is shut down only when the static appletx reference is set.
      if (QuariVia.appletx != null)
      {
        try {
          this.owner.applet.setVisible(false);
        } catch (Throwable ignored) {
        }
        if (this.owner.applet.common != null) {
          try {
            this.owner.applet.common.stopRequested = true;
            if (this.owner.applet.common != null)
              this.owner.applet.common.terminateRequested = true;
          }
          catch (Throwable ignored) {
          }
        }
        try {
          this.owner.applet.stop();
        }
        catch (Throwable ignored) {
        }
        try {
          this.owner.applet.destroy();
        } catch (Throwable ignored) {
        }
      }
    } catch (Throwable ignored) {
    }
    try { if (QuariVia.mainframe != null) {
        QuariVia.mainframe.dispose();
      } } catch (Throwable ignored) {
    }
    // The statics are cleared after dispose, so later code sees neither a frame nor an applet.
    try
    {
      QuariVia.appletx = null;
      QuariVia.mainframe = null;
    } catch (Throwable ignored) {
    }
    try {
      Session.terminateAll();
    }
    catch (Throwable ignored)
    {
    }
  }
}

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
        } catch (Throwable localThrowable) {
        }
      }
      if (QuariVia.appletx != null)
      {
        try {
          this.owner.applet.setVisible(false);
        } catch (Throwable localThrowable2) {
        }
        if (this.owner.applet.common != null) {
          try {
            this.owner.applet.common.stopRequested = true;
            if (this.owner.applet.common != null)
              this.owner.applet.common.terminateRequested = true;
          }
          catch (Throwable localThrowable3) {
          }
        }
        try {
          this.owner.applet.stop();
        }
        catch (Throwable localThrowable4) {
        }
        try {
          this.owner.applet.destroy();
        } catch (Throwable localThrowable5) {
        }
      }
    } catch (Throwable localThrowable6) {
    }
    try { if (QuariVia.mainframe != null) {
        QuariVia.mainframe.dispose();
      } } catch (Throwable localThrowable7) {
    }
    try
    {
      QuariVia.appletx = null;
      QuariVia.mainframe = null;
    } catch (Throwable localThrowable8) {
    }
    try {
      NetUtil.terminateAll();
    }
    catch (Throwable localThrowable9)
    {
    }
  }
}

package quarivia;

/**
 * Holds the applet that the main window's close handler, MainframeCloser, stops and destroys.
 */
class MainframeCloseTarget
{
  /**
   * Set once. MainframeCloser stops and destroys this applet when the window closes.
   */
  final QuariVia applet;

  MainframeCloseTarget(QuariVia applet) { this.applet = applet; }
}

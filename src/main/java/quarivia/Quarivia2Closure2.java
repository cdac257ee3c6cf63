package quarivia;

/**
 * Holds the applet that the main window's close handler, Quarivia2Closure2x1, stops and destroys.
 */
class Quarivia2Closure2
{
  final QuariVia applet;

  Quarivia2Closure2(QuariVia applet) { this.applet = applet; }
}

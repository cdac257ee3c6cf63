// Stands in for JBuilder's absolute layout (com.borland.jbcl.layout), which no package registry serves.
package com.borland.jbcl.layout;

/**
 * Position and size of one child of an XYLayout; a width or height <= 0 means the preferred one.
 */
public class XYConstraints {
  public int x;
  public int y;
  public int width;
  public int height;

  public XYConstraints(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}

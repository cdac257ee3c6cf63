// Stands in for JBuilder's absolute layout (com.borland.jbcl.layout), which no package registry serves.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each child at its XYConstraints inside the insets. The preferred size is the one set with
 * setWidth/setHeight, or else the extent of the children.
 */
public class XYLayout implements LayoutManager2 {
  private int width = -1;
  private int height = -1;
  private final Map<Component, XYConstraints> constraints = new HashMap<>();

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void addLayoutComponent(Component comp, Object c) {
    if (c instanceof XYConstraints) {
      constraints.put(comp, (XYConstraints) c);
    }
  }

  public void addLayoutComponent(String name, Component comp) {
    // a child added without constraints sits at 0,0 in its preferred size
  }

  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  private Rectangle bounds(Component comp) {
    XYConstraints c = constraints.getOrDefault(comp, new XYConstraints(0, 0, -1, -1));
    Dimension pref = comp.getPreferredSize();
    return new Rectangle(c.x, c.y, c.width > 0 ? c.width : pref.width, c.height > 0 ? c.height : pref.height);
  }

  public Dimension preferredLayoutSize(Container parent) {
    int w = 0;
    int h = 0;
    for (Component comp : parent.getComponents()) {
      Rectangle r = bounds(comp);
      w = Math.max(w, r.x + r.width);
      h = Math.max(h, r.y + r.height);
    }
    Insets in = parent.getInsets();
    return new Dimension((width > 0 ? width : w) + in.left + in.right, (height > 0 ? height : h) + in.top + in.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container parent) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container parent) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container parent) {
    return 0.5f;
  }

  public void invalidateLayout(Container parent) {
    // nothing is cached
  }

  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    for (Component comp : parent.getComponents()) {
      Rectangle r = bounds(comp);
      comp.setBounds(in.left + r.x, in.top + r.y, r.width, r.height);
    }
  }
}

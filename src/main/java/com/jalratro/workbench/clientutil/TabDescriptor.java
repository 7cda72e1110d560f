/*
 * Holds a tab's title, icon and tooltip in a Component under a component name, so layout code that
 * places components by name can place tabs too; the values are fixed when it is built.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Component;

import javax.swing.Icon;

/**
 * Stands for a tab of a tabbed pane (title, icon, tooltip) among the named components a screen
 * layout places; see {@link LayoutUtilities}.
 */
public class TabDescriptor extends Component {
  private static final long serialVersionUID = 1L;

  private final String title;
  private final Icon icon;
  private final String tip;

  public TabDescriptor(String name, String title, Icon icon, String tip) {
    setName(name);
    this.title = title;
    this.icon = icon;
    this.tip = tip;
  }

  public String getTitle() {
    return title;
  }

  public Icon getIcon() {
    return icon;
  }

  public String getTip() {
    return tip;
  }
}

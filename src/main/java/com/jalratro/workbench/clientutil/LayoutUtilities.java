/*
 * Rebuilds a screen from a text layout. clear() empties the listed containers; then layout() reads
 * the resource line by line and looks up parent and child by name in the map. It either adds a tab
 * or adds the child with grid-bag constraints, and validates the root once at the end. layout()
 * only adds, so call clear() first when a screen is laid out again.
 */
package com.jalratro.workbench.clientutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;

/**
 * Lays a screen out again from a layout resource, placing named components into named containers.
 * One placement a line ('#' starts a comment):
 * <pre>PARENT CHILD gridx gridy [gridwidth gridheight [weightx weighty]]</pre>
 * PARENT "." is the root. A child that is a {@link TabDescriptor} placed into a tabbed pane adds the
 * tab of the component named like the descriptor without its "Tab" suffix (the grid numbers are then
 * ignored); other children go into a grid-bag layout.
 */
public class LayoutUtilities {
  /** Empties the containers (tabbed panes lose their tabs) before a new layout is applied. */
  public static void clear(Container root, List<? extends Component> containers) {
    for (Component component : containers) {
      if (component instanceof Container) {
        ((Container) component).removeAll();
      }
    }
    // Invalidated so the emptied containers are laid out again at the next validation.
    root.invalidate();
  }

  public static void layout(Container root, InputStream stream, Map<String, ? extends Component> components) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      int number = 0;
      while ((line = reader.readLine()) != null) {
        number++;
        int hash = line.indexOf('#');
        // Text after '#' is cut off, and blank or comment-only lines give fewer than two words and
        // are skipped.
        String[] words = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
        if (words.length < 2) {
          continue;
        }
        Component parent = words[0].equals(".") ? root : components.get(words[0]);
        Component child = components.get(words[1]);
        if (!(parent instanceof Container) || child == null) {
          throw new IllegalArgumentException("Layout line " + number + " names an unknown component: " + line);
        }
        if (child instanceof TabDescriptor && parent instanceof JTabbedPane) {
          TabDescriptor tab = (TabDescriptor) child;
          // Drops the last three characters, so the descriptor "ordersTab" adds the component
          // "orders" as its tab.
          String name = tab.getName().substring(0, tab.getName().length() - 3);
          ((JTabbedPane) parent).addTab(tab.getTitle(), tab.getIcon(), components.get(name), tab.getTip());
          continue;
        }
        int[] grid = { 0, 0, 1, 1 };
        double[] weights = { 0, 0 };
        // Words 3 to 6 set gridx, gridy, gridwidth and gridheight (defaults 0, 0, 1, 1), and words
        // 7 and 8 set the weights (default 0). Further words are ignored, and a word that is not a
        // number throws NumberFormatException.
        for (int i = 2; i < words.length && i < 8; i++) {
          if (i < 6) {
            grid[i - 2] = Integer.parseInt(words[i]);
          } else {
            weights[i - 6] = Double.parseDouble(words[i]);
          }
        }
        Container container = (Container) parent;
        // A parent with another layout manager is switched to GridBagLayout before the add.
        if (!(container.getLayout() instanceof GridBagLayout)) {
          container.setLayout(new GridBagLayout());
        }
        // "main buttons 0 3 2 1 1 0" places buttons at column 0, row 3, two columns wide, with
        // weightx 1 and weighty 0, so it fills horizontally. Only when both weights are above zero
        // does it fill both ways.
        container.add(child, new GridBagConstraints(grid[0], grid[1], grid[2], grid[3], weights[0], weights[1],
            GridBagConstraints.WEST, weights[0] > 0 && weights[1] > 0 ? GridBagConstraints.BOTH
                : GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    root.validate();
  }
}

/*
 * Adds check boxes to a JTree by wrapping its existing renderer so each row draws a box left of
 * the original label, toggling a row's path in a separate selection model when that box is
 * clicked, and repainting the tree whenever the model changes. The tree's own selection is
 * untouched; callers read or watch the checked paths through getSelectionModel or
 * getSelectionPaths.
 */
package com.jalratro.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Gives every node of a tree a check box. The checked paths are kept in their own selection model,
 * apart from the tree's selection; clicking a check box toggles its path.
 */
public class CheckTreeManager {
  /** getSelectionPaths: only the first checked path. */
  public static final int SINGLE = 1;
  /** getSelectionPaths: every checked path. */
  public static final int MULTIPLE = 2;

  private final JTree tree;
  /**
   * DISCONTIGUOUS mode lets any set of rows be checked at once.
   */
  private final DefaultTreeSelectionModel checked = new DefaultTreeSelectionModel();

  public CheckTreeManager(JTree tree) {
    this.tree = tree;
    checked.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    // The old renderer is fetched before it is replaced, because the wrapper delegates to it for
    // the label.
    final TreeCellRenderer renderer = tree.getCellRenderer();
    // One box and one panel serve every row, since a renderer component is only used to paint a
    // row and is reconfigured for the next.
    final JCheckBox box = new JCheckBox();
    final JPanel cell = new JPanel(new BorderLayout());
    cell.setOpaque(false);
    box.setOpaque(false);
    tree.setCellRenderer(new TreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected, boolean expanded,
          boolean leaf, int row, boolean hasFocus) {
        Component label = renderer.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, hasFocus);
        TreePath path = t.getPathForRow(row);
        box.setSelected(path != null && checked.isPathSelected(path));
        // Cleared first, because the delegated label may differ between calls and the panel must
        // not collect old ones.
        cell.removeAll();
        cell.add(box, BorderLayout.WEST);
        cell.add(label, BorderLayout.CENTER);
        return cell;
      }
    });
    // The box width separates clicks on the box from clicks on the label; e.g. with a box 20 wide
    // and a row starting at x=40, clicks at 40 to 59 toggle and clicks from 60 on do nothing.
    final int boxWidth = box.getPreferredSize().width;
    tree.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TreePath path = CheckTreeManager.this.tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
          return;
        }
        Rectangle bounds = CheckTreeManager.this.tree.getPathBounds(path);
        // bounds.x is the row's left edge, where the box sits because it is placed WEST in the
        // cell.
        if (bounds != null && e.getX() < bounds.x + boxWidth) {
          if (checked.isPathSelected(path)) {
            checked.removeSelectionPath(path);
          } else {
            checked.addSelectionPath(path);
          }
        }
      }
    });
    checked.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        // Box states are painted from the model, so the tree must repaint to show a change.
        CheckTreeManager.this.tree.repaint();
      }
    });
  }

  /** The model of the checked paths. */
  public TreeSelectionModel getSelectionModel() {
    return checked;
  }

  /** The checked paths (SINGLE: at most the first one); null when none is checked. */
  public TreePath[] getSelectionPaths(int mode) {
    TreePath[] paths = checked.getSelectionPaths();
    // SINGLE narrows to the first path in the model's order; any other mode returns all of them.
    if (paths != null && mode == SINGLE && paths.length > 1) {
      return new TreePath[] { paths[0] };
    }
    return paths;
  }
}

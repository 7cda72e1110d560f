/*
 * Wraps an internal frame in an application-modal JDialog that holds its own desktop pane, so
 * showAsDialog blocks until the frame closes or hides. Closing either side closes the other: the
 * dialog's close button asks the frame to close, and the frame's closed or hidden events dispose
 * the dialog, which releases the blocked call.
 */
package com.jalratro.workbench.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Shows an internal frame as a modal dialog over a component (a screen opened from another screen
 * to pick something): the call returns when the frame is closed.
 */
public class JInternalDialog {
  public static void showAsDialog(Component parent, final JInternalFrame frame) {
    // A null parent gives a dialog with no owner; a component that is not a window uses the window
    // it sits in.
    Window owner = parent == null ? null : (parent instanceof Window ? (Window) parent
        : SwingUtilities.getWindowAncestor(parent));
    final JDialog dialog = new JDialog(owner, frame.getTitle(), Dialog.ModalityType.APPLICATION_MODAL);
    JDesktopPane desktop = new JDesktopPane();
    if (frame.getParent() != null) {
      // The frame is taken out of the container it was in so it can live in the dialog's pane.
      frame.getParent().remove(frame);
    }
    if (frame.getUI() instanceof BasicInternalFrameUI) {
      // The dialog's own title bar replaces the frame's.
      ((BasicInternalFrameUI) frame.getUI()).setNorthPane(null);
    }
    frame.setBorder(null);
    desktop.add(frame);
    // A frame that has never been sized (width 0) uses its preferred size; a frame already 800x600
    // keeps that size.
    Dimension size = frame.getSize().width > 0 ? frame.getSize() : frame.getPreferredSize();
    desktop.setPreferredSize(size);
    dialog.getContentPane().add(desktop, BorderLayout.CENTER);
    // The window's close goes through the frame, so the frame's own close handling, including any
    // veto, decides. The dialog goes away only through the listeners below.
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        frame.doDefaultCloseAction();
      }
    });
    frame.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosed(InternalFrameEvent e) {
        dialog.dispose();
      }
    });
    frame.setVisible(true);
    // Covers frames that hide instead of closing.
    frame.addComponentListener(new ComponentAdapter() {
      public void componentHidden(ComponentEvent e) {
        dialog.dispose();
      }
    });
    try {
      // Maximizing makes the frame fill the desktop pane, which pack sizes to the frame's size.
      frame.setMaximum(true);
      frame.setSelected(true);
    } catch (PropertyVetoException e) {
      // A frame refusing to be maximized or selected still shows in the dialog.
    }
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    // Because the dialog is modal, the call waits here until one of the listeners disposes the
    // dialog.
    dialog.setVisible(true);
  }
}

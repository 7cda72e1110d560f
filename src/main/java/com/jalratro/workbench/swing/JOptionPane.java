/*
 * Shows the standard Swing message, confirm and input dialogs through static methods that first
 * pick an owner and then prepare the message. owner falls back to the desktop frame when no parent
 * is given. content turns null into empty text and long strings into a read-only scroll pane, and
 * leaves other message objects as they are.
 */
package com.jalratro.workbench.swing;

import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The client's message boxes: javax.swing.JOptionPane's, placed over the desktop when no parent
 * is given, with long text messages (server errors, stack traces) shown in a scrollable,
 * selectable text area and a null message shown as empty.
 */
public class JOptionPane extends javax.swing.JOptionPane {
  private static final long serialVersionUID = 1L;

  private static final int LONG_TEXT = 200;

  public static void showMessageDialog(Component parent, Object message) {
    javax.swing.JOptionPane.showMessageDialog(owner(parent), content(message));
  }

  public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
    javax.swing.JOptionPane.showMessageDialog(owner(parent), content(message), title, messageType);
  }

  public static int showConfirmDialog(Component parent, Object message) {
    return javax.swing.JOptionPane.showConfirmDialog(owner(parent), content(message));
  }

  public static int showConfirmDialog(Component parent, Object message, String title, int optionType,
      int messageType) {
    return javax.swing.JOptionPane.showConfirmDialog(owner(parent), content(message), title, optionType,
        messageType);
  }

  public static String showInputDialog(Object message) {
    return javax.swing.JOptionPane.showInputDialog(owner(null), content(message));
  }

  private static Component owner(Component parent) {
    // A null parent places the dialog over the desktop frame. showInputDialog always passes null,
    // so its dialog always appears there.
    return parent != null ? parent : Workbench.desktopFrame;
  }

  private static Object content(Object message) {
    if (message == null) {
      return "";
    }
    if (message instanceof String) {
      String text = (String) message;
      // Text counts as long past 200 characters or past 12 lines, so short notes of a few lines
      // still show as plain labels.
      if (text.length() > LONG_TEXT || text.split("\n").length > 12) {
        // The row count estimates the wrapped height, capped at 15. For example, 300 characters on
        // 3 lines give 3 + 300/60 + 1 = 9 rows.
        JTextArea area = new JTextArea(text, Math.min(15, text.split("\n").length + text.length() / 60 + 1), 60);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Puts the caret at the start, so the scroll view opens at the first line.
        area.setCaretPosition(0);
        return new JScrollPane(area);
      }
    }
    return message;
  }
}

/*
 * Builds a grid of buttons from a layout formula and turns each click into synthetic key events
 * for whatever component owns the keyboard focus. build parses every key into a KeyStroke once,
 * and each button's listener captures that stroke and its character. On a click, press replays
 * them as pressed, typed and released events.
 */
package com.jalratro.workbench.client;

import com.jalratro.workbench.clientutil.KeyStrokeHelper;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * An on-screen keypad for touch screens. Its keys press keys on the component that has the focus;
 * the keys never take the focus themselves. The layout is a formula: rows separated by ';', keys by
 * ','; a key is a key name as KeyStrokeHelper reads it ("7", ".", "ENTER", "CTRL+A"), optionally
 * preceded by its caption and '=' ("OK=ENTER"); an empty key leaves a gap.
 */
public class KeypadPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /** The layout used when the formula is blank: a numeric pad. */
  public static final String DEFAULT_FORMULA = "7,8,9,BACK_SPACE;4,5,6,DELETE;1,2,3,TAB;0,.,ESC,ENTER";

  public void build(String formula) {
    // Rebuilding drops the previous keys first, so build can be called again with a new formula.
    removeAll();
    if (formula == null || formula.trim().length() == 0) {
      formula = DEFAULT_FORMULA;
    }
    String[] rows = formula.split(";");
    int columns = 0;
    for (String row : rows) {
      // The grid is as wide as the longest row. The -1 limit keeps trailing empty keys, so "1,2,"
      // counts three columns.
      columns = Math.max(columns, row.split(",", -1).length);
    }
    setLayout(new GridLayout(rows.length, columns, 2, 2));
    for (String row : rows) {
      String[] keys = row.split(",", -1);
      for (int i = 0; i < columns; i++) {
        // Short rows are padded with gaps so each row fills exactly columns cells, since
        // GridLayout places cells row by row.
        String key = i < keys.length ? keys[i].trim() : "";
        int eq = key.indexOf('=');
        // For "OK=ENTER", eq is 2, the name is ENTER and the caption is OK. Without '=', the name
        // is also the caption.
        String name = (eq >= 0 ? key.substring(eq + 1) : key).trim();
        final KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(name);
        // Any name for which KeyStrokeHelper returns null becomes a blank label cell, not only an
        // empty key.
        if (stroke == null) {
          add(new JLabel());
          continue;
        }
        // Only one-character names such as "7" or "." carry a typed character. Names like "ENTER"
        // or "CTRL+A" get CHAR_UNDEFINED.
        final char typed = name.length() == 1 ? name.charAt(0) : KeyEvent.CHAR_UNDEFINED;
        JButton button = new JButton(eq >= 0 ? key.substring(0, eq).trim() : name);
        // If the button took the focus on a click, press would find the button as focus owner and
        // send the keys to it.
        button.setFocusable(false);
        button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            press(stroke, typed);
          }
        });
        add(button);
      }
    }
    // Needed because the panel may already be showing when it is rebuilt.
    revalidate();
    repaint();
  }

  /** Sends the key (pressed, typed for a character, released) to the focus owner. */
  static void press(KeyStroke stroke, char typed) {
    Component target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    // With no focus owner in this application, a click does nothing.
    if (target == null) {
      return;
    }
    long when = System.currentTimeMillis();
    int modifiers = stroke.getModifiers();
    target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, modifiers, stroke.getKeyCode(), typed));
    // KEY_TYPED, the event text components insert characters from, goes out only for a character
    // key without modifiers.
    if (typed != KeyEvent.CHAR_UNDEFINED && modifiers == 0) {
      target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, typed));
    }
    target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, modifiers, stroke.getKeyCode(), typed));
  }
}

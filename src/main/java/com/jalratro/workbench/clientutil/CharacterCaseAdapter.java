/*
 * A key listener that rewrites each typed character in the key event to upper or lower case before
 * the component gets it, according to the mode given at construction.
 */
package com.jalratro.workbench.clientutil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Turns the characters typed into a field into upper case (1) or lower case (2); 0 leaves them.
 */
public class CharacterCaseAdapter extends KeyAdapter {
  public static final int NORMAL = 0;
  public static final int UPPER = 1;
  public static final int LOWER = 2;

  private final int characterCase;

  public CharacterCaseAdapter(int characterCase) {
    this.characterCase = characterCase;
  }

  /**
   * Any mode other than UPPER or LOWER leaves the character as typed.
   */
  public void keyTyped(KeyEvent e) {
    char c = e.getKeyChar();
    if (characterCase == UPPER) {
      e.setKeyChar(Character.toUpperCase(c));
    } else if (characterCase == LOWER) {
      e.setKeyChar(Character.toLowerCase(c));
    }
  }
}

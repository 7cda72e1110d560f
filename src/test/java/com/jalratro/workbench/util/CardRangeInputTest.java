/*
 * Drives the card input panel on the Swing event thread as a user would. It ticks the multi-line
 * box, types a from/to range and an exclude pattern, and presses submit. The panel's listener
 * collects the CARD_NUM of every record it is handed. A refused input goes to a one-slot array
 * instead of a dialog. After invokeAndWait returns, the test fails on a refusal or else compares
 * the collected list.
 */
package com.jalratro.workbench.util;

import static org.junit.Assert.assertEquals;

import com.jalratro.crosslink.assistant.client.CardInputPanel;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The card input panel expands a typed card number range (CodeInRangeGenerator) and drops the
 * excluded cards before handing the cards on.
 */
public class CardRangeInputTest {
  @Test
  public void rangeIsExpandedWithoutExcludedCards() throws Exception {
    ServerFixture.start();
    // Both holders are final so the event-thread lambda can capture them. The array lets the
    // lambda hand an exception back to the test thread.
    final List<String> cards = new ArrayList<String>();
    final Exception[] refused = new Exception[1];
    // invokeAndWait blocks until the block has run on the event thread. An exception thrown inside
    // it comes back wrapped in an InvocationTargetException.
    EventQueue.invokeAndWait(() -> {
      try {
        CardInputPanel panel = new CardInputPanel();
        panel.listener = (RecordSet list) -> {
          for (int i = 0; i < list.recordCount(); i++) {
            cards.add(list.getRecord(i).getField("CARD_NUM").getString());
          }
        };
        // A refused input then reaches the test instead of a modal message box on the event thread.
        panel.exceptionListener = e -> refused[0] = e;
        ((AbstractButton) get(panel, "multiLineCheckBox")).doClick();
        ((JTextField) get(panel, "fromField")).setText("vip0098");
        ((JTextField) get(panel, "toField")).setText("VIP0102");
        ((JTextField) get(panel, "excludeField")).setText("%0100");
        ((AbstractButton) get(panel, "submitButton")).doClick();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    if (refused[0] != null) {
      throw new AssertionError("input refused: " + refused[0].getMessage(), refused[0]);
    }
    // The range 0098 to 0102 gives five cards, and the lower-case start comes back upper-case.
    // %0100 drops VIP0100, which leaves four cards in range order.
    assertEquals(Arrays.asList("VIP0098", "VIP0099", "VIP0101", "VIP0102"), cards);
  }

  /**
   * The field is looked up with getDeclaredField on the runtime class, so it must be declared by
   * that class and not inherited.
   */
  private static Object get(Object target, String name) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }
}

/*
 * Starts the shared desktop and inserts one active brand, T30A, so the list cannot come back
 * empty. It then opens the brand screen, refreshes it and checks that rows are listed while the
 * report action stays disabled. The finally block deletes the brand even when an assertion fails.
 */
package com.jalratro.workbench.framebase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;

import javax.swing.Action;

import org.junit.Test;

/**
 * A master-data list screen without a report list (brands) lists its rows from the desktop but
 * offers no print.
 */
public class EntityFramePrintTest {
  @Test
  public void brandsOfferNoPrint() throws Exception {
    ScreenFixture.desktop();
    ScreenFixture.sql("INSERT INTO BRAND (BRAND_ID, BRAND_NAME, BRAND_STATUS) VALUES ('T30A', 'Print-less brand', 'A')");
    try {
      BrandFrame frame = ScreenFixture.launch(BrandFrame.class);
      ScreenFixture.waitIdle(frame);
      ScreenFixture.act(frame, "refreshAction", 0);
      ScreenFixture.waitIdle(frame);
      assertTrue(ScreenFixture.onEdt(() -> ((DataSet) ScreenFixture.field(frame, "dataSet")).getRowCount() > 0));
      // Read after the refresh, so a disabled report action is not merely its state before any
      // rows arrived.
      assertFalse(ScreenFixture.onEdt(() -> ((Action) ScreenFixture.field(frame, "reportAction")).isEnabled()));
      EventQueue.invokeAndWait(frame::dispose);
    } finally {
      ScreenFixture.sql("DELETE FROM BRAND WHERE BRAND_ID = 'T30A'");
    }
  }
}

/*
 * Opens the collection list frame on a desktop pane with the SA user and HQ owner in the session
 * context, and waits for its worker to load its lookups. It then fills one area row and one detail
 * line and clicks print, all in a single EDT task. The report captured by
 * `CapturingPrintServiceLookup` must be exactly one, and its text must contain the area, the bin
 * and the product.
 */
package com.jalratro.workbench.clientutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.delivering.client.CollectionListFrame;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.session.Context;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JDesktopPane;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.Test;

/**
 * The collection list screen, opened on a desktop, loads its lookups on its worker and prints the
 * area and its lines through its report list (CollectionList.rpl, CollectionList.jrxml).
 */
public class CollectionListPrintTest {
  @Test
  public void printsTheCollectionList() throws Exception {
    ServerFixture.start();
    Context context = Consumer.getDefaultConsumer().getSession().getContext();
    context.registerTopic("USER_ID", Global.SA_ID);
    context.registerTopic("OWNER_ID", Global.HQ_ID);
    // A one-element array lets the EDT lambda hand the frame back, since a lambda can only capture
    // effectively final locals.
    final CollectionListFrame[] frame = new CollectionListFrame[1];
    EventQueue.invokeAndWait(() -> {
      frame[0] = new CollectionListFrame();
      new JDesktopPane().add(frame[0]);
      frame[0].setVisible(true);
    });
    VisibleWireWorker worker = (VisibleWireWorker) get(frame[0], "wireWorker");
    // Polls at most 100 times at 100 ms, about 10 seconds; if the worker is still busy after that,
    // the test carries on regardless.
    for (int i = 0; i < 100 && !worker.isIdle(); i++) {
      Thread.sleep(100);
    }
    // Cleared only after the lookups have loaded, so the single report expected below can only
    // come from the print click.
    CapturingPrintServiceLookup.printed.clear();
    EventQueue.invokeAndWait(() -> {
      StorageDataSet area = (StorageDataSet) get(frame[0], "areaDataSet");
      area.insertRow(false);
      area.setString("CLN_AREA_NUM", "A-07");
      area.post();
      StorageDataSet lines = (StorageDataSet) get(frame[0], "detailDataSet");
      lines.insertRow(false);
      lines.setString("CLN_BIN_NUM", "B12");
      lines.setString("PROD_CODE", "P-3310");
      lines.setBigDecimal("EXPD_QTY", new BigDecimal("4"));
      lines.post();
      ((JButton) get(frame[0], "printButton")).doClick();
    });
    // The click ran inside `invokeAndWait`, so by the time control returns here the print is
    // expected to have already reached the capturing service.
    assertEquals(1, CapturingPrintServiceLookup.printed.size());
    StringBuilder text = new StringBuilder();
    for (JRPrintPage page : CapturingPrintServiceLookup.printed.get(0).getPages()) {
      for (JRPrintElement element : page.getElements()) {
        if (element instanceof JRPrintText) {
          // Collects the text of every text element on every page, one per line, so the check
          // below does not depend on layout or page breaks.
          text.append(((JRPrintText) element).getFullText()).append('\n');
        }
      }
    }
    assertTrue(text.toString(), text.indexOf("Area A-07") >= 0 && text.indexOf("B12") >= 0
        && text.indexOf("P-3310") >= 0);
  }

  /**
   * Looks only at fields declared on the target's own class, not its superclasses. Reflection
   * failures become an unchecked `IllegalStateException`, so the EDT lambdas can call this without
   * handling checked exceptions.
   */
  private static Object get(Object target, String name) {
    try {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}

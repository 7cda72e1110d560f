/*
 * Inserts one card maintain bill, T38C-CTB for unit 1, opens its screen, refreshes it, moves the
 * master data set to that bill and clicks reportButton. It then polls the open windows for a
 * showing JasperViewer and reaches the JasperPrint through the viewer's private viewer and
 * viewerContext fields. The text elements of the first page are searched for the bill number. The
 * bill row and any viewer are removed in finally.
 */
package com.jalratro.crosslink.customer.card.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;

import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.JButton;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.Test;

/**
 * A saved card maintain bill, listed on its screen from the desktop as SA, prints through the screen's print
 * button, and the preview (CardMaintainBill.jrxml) shows the bill's number.
 */
public class CardMaintainBillPrintTest {
  @Test
  public void printPreviewShowsTheBillNumber() throws Exception {
    ScreenFixture.desktop();
    ScreenFixture.sql("INSERT INTO CTB (UNIT_ID, CTB_NUM, DOC_DATE, CARD_NUM, EFFECTIVE, PROGRESS, CANCELLED) "
        + "VALUES (1, 'T38C-CTB', CURDATE(), 'T38C0001', 'F', 'PG', 'F')");
    JasperViewer viewer = null;
    try {
      CardMaintainBillFrame frame = ScreenFixture.launch(CardMaintainBillFrame.class);
      ScreenFixture.waitIdle(frame);
      ScreenFixture.act(frame, "refreshAction", 0);
      ScreenFixture.waitIdle(frame);
      EventQueue.invokeAndWait(() -> {
        DataSet bills = (DataSet) ScreenFixture.field(frame, "masterDataSet");
        // Checks the current row before moving, so the loop stops on the bill: with the bill at
        // row 2, passes move to rows 0, 1 and 2, and the next check finds the match.
        for (int row = 0; row < bills.getRowCount() && !bills.getString("CTB_NUM").equals("T38C-CTB"); row++) {
          bills.goToRow(row);
        }
      });
      // Waits for any work the row change started before the print button is used.
      ScreenFixture.waitIdle(frame);
      JButton button = (JButton) ScreenFixture.field(frame, "reportButton");
      EventQueue.invokeAndWait(button::doClick);
      // Polls up to 100 × 100 ms, about 10 s, for the preview window.
      for (int i = 0; i < 100 && viewer == null; i++) {
        for (Window w : Window.getWindows()) {
          if (w instanceof JasperViewer && w.isShowing()) {
            viewer = (JasperViewer) w;
          }
        }
        Thread.sleep(100);
      }
      // The message includes any message box shown, so a refusal to print is visible in the
      // failure.
      assertNotNull("no print preview; shown: " + ScreenFixture.shownMessage(), viewer);
      JasperPrint print = ((JRViewerController) ScreenFixture.field(ScreenFixture.field(viewer, "viewer"),
          "viewerContext")).getJasperPrint();
      StringBuilder text = new StringBuilder();
      // Only the first page is read; the bill number is expected there.
      for (JRPrintElement element : print.getPages().get(0).getElements()) {
        if (element instanceof JRPrintText) {
          text.append(((JRPrintText) element).getFullText()).append('\n');
        }
      }
      assertTrue(text.toString(), text.indexOf("T38C-CTB") >= 0);
      // The frame is disposed only when the checks pass; the viewer and the bill row are removed
      // in every case.
      EventQueue.invokeAndWait(frame::dispose);
    } finally {
      if (viewer != null) {
        viewer.dispose();
      }
      ScreenFixture.sql("DELETE FROM CTB WHERE CTB_NUM = 'T38C-CTB'");
    }
  }
}

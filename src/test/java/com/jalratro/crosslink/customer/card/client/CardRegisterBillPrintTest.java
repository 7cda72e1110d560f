/*
 * Inserts card register bill T30A-CRB for 15 cards in two lines: T30A0001 to T30A0010 (10 cards)
 * and T30A0101 to T30A0105 (5 cards). It opens the bill's screen, refreshes it and moves to the
 * bill. After checking that reportButton is enabled, it clicks it, waits for a showing
 * JasperViewer and collects the text of every page of the preview's JasperPrint. The preview must
 * hold the bill number and the card numbers of both lines. The finally block deletes the lines
 * before the bill.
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
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.Test;

/**
 * A saved card register bill, listed on its screen from the desktop as SA, prints through its screen's print
 * button (enabled once the screen's jobs are done): the report list (CardRegisterBill.rpl) previews
 * the bill with the lines its detailIndex (ReportBuilder.def) picks.
 */
public class CardRegisterBillPrintTest {
  @Test
  public void printPreviewShowsTheBillAndItsLines() throws Exception {
    ScreenFixture.desktop();
    ScreenFixture.sql("INSERT INTO CRB (UNIT_ID, CRB_NUM, DOC_DATE, TTL_QTY, EFFECTIVE, PROGRESS, SUSPENDED, CANCELLED) "
        + "VALUES (1, 'T30A-CRB', CURDATE(), 15, 'F', 'PG', 'F', 'F')",
        "INSERT INTO CRB_DTL (UNIT_ID, CRB_NUM, FROM_CARD_NUM, TO_CARD_NUM, LINE_NUM, QTY) VALUES "
        + "(1, 'T30A-CRB', 'T30A0001', 'T30A0010', 1, 10), (1, 'T30A-CRB', 'T30A0101', 'T30A0105', 2, 5)");
    JasperViewer viewer = null;
    try {
      CardRegisterBillFrame frame = ScreenFixture.launch(CardRegisterBillFrame.class);
      ScreenFixture.waitIdle(frame);
      ScreenFixture.act(frame, "refreshAction", 0);
      ScreenFixture.waitIdle(frame);
      EventQueue.invokeAndWait(() -> {
        DataSet bills = (DataSet) ScreenFixture.field(frame, "masterDataSet");
        // Stops once the current row is the bill; each pass checks the row the previous pass moved
        // to.
        for (int row = 0; row < bills.getRowCount() && !bills.getString("CRB_NUM").equals("T30A-CRB"); row++) {
          bills.goToRow(row);
        }
      });
      // The row change may start work, so the test waits for idle before isEnabled is read.
      ScreenFixture.waitIdle(frame);
      JButton button = (JButton) ScreenFixture.field(frame, "reportButton");
      // Read on the event thread through onEdt.
      assertTrue(ScreenFixture.onEdt(button::isEnabled));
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
      assertNotNull("no print preview; shown: " + ScreenFixture.shownMessage(), viewer);
      JasperPrint print = ((JRViewerController) ScreenFixture.field(ScreenFixture.field(viewer, "viewer"),
          "viewerContext")).getJasperPrint();
      StringBuilder text = new StringBuilder();
      // Every page is read, so lines printed on a later page still count.
      for (JRPrintPage page : print.getPages()) {
        for (JRPrintElement element : page.getElements()) {
          if (element instanceof JRPrintText) {
            text.append(((JRPrintText) element).getFullText()).append('\n');
          }
        }
      }
      assertTrue(text.toString(), text.indexOf("T30A-CRB") >= 0 && text.indexOf("T30A0001") >= 0
          && text.indexOf("T30A0010") >= 0 && text.indexOf("T30A0105") >= 0);
      EventQueue.invokeAndWait(frame::dispose);
    } finally {
      if (viewer != null) {
        viewer.dispose();
      }
      // Detail lines are deleted before their bill.
      ScreenFixture.sql("DELETE FROM CRB_DTL WHERE CRB_NUM = 'T30A-CRB'", "DELETE FROM CRB WHERE CRB_NUM = 'T30A-CRB'");
    }
  }
}

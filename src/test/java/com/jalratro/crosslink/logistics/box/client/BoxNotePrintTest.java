/*
 * Reprints a stored box note from the daily box-up frame and inspects what was sent to the
 * capturing print service. The test writes its own product, box, box line, box note and warehouse
 * rows over JDBC, starts the server, registers the administrator and head office owner in the
 * default consumer's session, and builds the frame on the event thread inside a detached desktop
 * pane. It sets the warehouse and the last note's key on the frame, fires its reprint action,
 * waits for the frame's worker, then reads the captured JasperPrint list through reflection and
 * searches the first page's text. Rows are deleted before the test and after it.
 */
package com.jalratro.crosslink.logistics.box.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.clientutil.CapturingPrintServiceLookup;
import com.jalratro.workbench.types.Global;

import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import javax.swing.JDesktopPane;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.After;
import org.junit.Test;

/**
 * The daily box-up screen reprints a stored box note through its own path: with a warehouse
 * chosen, the server reads the box (BoxNoteWaiter.get) and the screen fills the bundled
 * BoxNote.jrxml with its note and lines and prints it (on the test printer).
 */
public class BoxNotePrintTest {
  /**
   * The database URL can be overridden with the test.db.url system property; the default is a
   * local MariaDB database.
   */
  private static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/crosslink");

  @Test
  public void reprintsTheLastBoxNote() throws Exception {
    // Clears rows left by an earlier run; the same cleanup runs again after the test.
    cleanUp();
    // Negative ids keep the test's rows apart from regular data; the box, its single line and the
    // note all refer to each other by the codes TSTBOX1 and TSTBXN1.
    sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, UNIT_WGT, UNIT_VOL)"
            + " VALUES (-901, 'TSTCLS', 'Test shirt', 0.3, 0.002)",
        "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (-901, 'TSTPROD-M', -901)",
        "INSERT INTO BOX (BOX_CODE, PROD_CLS_ID, TTL_QTY) VALUES ('TSTBOX1', -901, 6)",
        "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, ROW_NUM, PROD_ID, QTY) VALUES ('TSTBOX1', 1, 1, -901, 6)",
        "INSERT INTO BXN (UNIT_ID, BXN_NUM, DOC_DATE, BOX_CODE, BOX_KIND, CANCELLED)"
            + " VALUES (1, 'TSTBXN1', CURRENT_DATE, 'TSTBOX1', 'B', 'F')",
        "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS)"
            + " VALUES (-902, 'TSTWH', 'Test warehouse', 'A')",
        "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (-902, 1, 'TSTWH', 'F')",
        "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (-902, 1, 'WH')",
        "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS, LOC_ADOPTED, BOX_UID_REQD)"
            + " VALUES (-902, 1, 'A', 'F', 'F')");
    ServerFixture.start();
    // The user and owner go both into the session context and into the consumer's environment
    // before any frame is created.
    Consumer.getDefaultConsumer().getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
    Consumer.getDefaultConsumer().getSession().getContext().registerTopic("OWNER_ID", Global.HQ_ID);
    Consumer.getDefaultConsumer().registerEnv("OWNER_ID", Global.HQ_ID);
    // A one-element array lets the event-thread lambda hand the frame back to the test thread.
    final BoxUpFrame[] frame = new BoxUpFrame[1];
    EventQueue.invokeAndWait(() -> {
      frame[0] = new DailyBoxUpFrame();
      // The pane is never placed in a window; it only gives the internal frame a parent.
      new JDesktopPane().add(frame[0]);
      frame[0].setVisible(true);
    });
    idle(frame[0]);
    // Empties the captured list, so the count below covers only this reprint.
    printed().clear();
    EventQueue.invokeAndWait(() -> {
      frame[0].optionsDataSet.setString("WAREH_NUM", "TSTWH");
      // The key is the head office owner id followed by the note number inserted above.
      frame[0].lastKey = new Object[] {Global.HQ_ID, "TSTBXN1"};
      frame[0].reprintLastAction.actionPerformed(null);
    });
    idle(frame[0]);
    assertEquals(1, printed().size());
    StringBuilder text = new StringBuilder();
    // Joins every text element of the first page with '|', so "TSTPROD-M|Test shirt" needs the
    // product code element directly followed by the product name element.
    for (JRPrintElement element : printed().get(0).getPages().get(0).getElements()) {
      if (element instanceof JRPrintText) {
        text.append(((JRPrintText) element).getFullText()).append('|');
      }
    }
    // The collected text is the failure message, so a failing run shows what was printed.
    assertTrue(text.toString(), text.indexOf("Box note") >= 0 && text.indexOf("TSTBXN1") >= 0
        && text.indexOf("TSTBOX1") >= 0 && text.indexOf("TSTPROD-M|Test shirt") >= 0);
  }

  @After
  public void cleanUp() throws Exception {
    sql("DELETE FROM BXN WHERE BXN_NUM = 'TSTBXN1'", "DELETE FROM BOX_DTL WHERE BOX_CODE = 'TSTBOX1'",
        "DELETE FROM BOX WHERE BOX_CODE = 'TSTBOX1'", "DELETE FROM PRODUCT WHERE PROD_ID = -901",
        "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = -901", "DELETE FROM WAREH WHERE WAREH_ID = -902",
        "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = -902", "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = -902",
        "DELETE FROM SYS_UNIT WHERE UNIT_ID = -902");
  }

  /**
   * Polls the worker up to 200 times at 50 ms, about 10 seconds, and does not fail when it stays
   * busy; the empty invokeAndWait then lets events queued before it finish.
   */
  private static void idle(BoxUpFrame frame) throws Exception {
    for (int i = 0; i < 200 && !frame.worker.isIdle(); i++) {
      Thread.sleep(50);
    }
    EventQueue.invokeAndWait(() -> { });
  }

  /**
   * Reads the static "printed" field of the capture lookup by reflection, hence get(null); the
   * returned list is the live one, so clear() empties it.
   */
  @SuppressWarnings("unchecked")
  private static List<JasperPrint> printed() throws Exception {
    java.lang.reflect.Field field = CapturingPrintServiceLookup.class.getDeclaredField("printed");
    field.setAccessible(true);
    return (List<JasperPrint>) field.get(null);
  }

  /**
   * Opens a fresh connection per call and runs the statements one by one in the given order; both
   * the connection and the statement are closed on exit.
   */
  private static void sql(String... statements) throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "crosslink", "crosslink");
        Statement s = c.createStatement()) {
      for (String statement : statements) {
        s.executeUpdate(statement);
      }
    }
  }
}

package com.jalratro.crosslink.sales.fair.client;

import static com.jalratro.econnect.ScreenFixture.act;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.frame;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;

import java.awt.EventQueue;

import javax.swing.JInternalFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * A sales fair saved on the fair screen over the default unit hierarchy is listed again by its
 * refresh (the fair number filter starts empty) and opens its participant tree: the vendees of the
 * hierarchy, all three joined from the selectable list at once, are saved as participants.
 */
public class SalesFairParticipantTreeFrameTest {

    @Test
    public void selectableVendeesJoinTheFair() throws Exception {
        desktop();
        for (int id = 992671; id <= 992673; id++) {
            sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (" + id + ", 'T" + id + "', 'T" + id + "', 'A', 1)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (" + id + ", 1, 'T" + id + "', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (" + id + ", 1, 'VE')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (" + id + ", 1, 'A')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS) VALUES (" + id + ", 1, 'A')",
                    "INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('DEFAULT', " + id + ", 1, '1|')");
        }
        JInternalFrame[] frames = new JInternalFrame[2];
        try {
            frames[0] = launch(SalesFairFrame.class);
            Thread.sleep(1500);
            act(frames[0], "newAction", 1500);
            StorageDataSet fair = (StorageDataSet) field(frames[0], "masterDataSet");
            EventQueue.invokeAndWait(() -> {
                fair.setString("TFR_NAME", "T992671");
                fair.setString("UNIT_HIER_ID", "DEFAULT");
            });
            act(frames[0], "saveAction", 1500);
            act(frames[0], "refreshAction", 1500);
            DataRow key = new DataRow(fair, "TFR_NAME");
            key.setString("TFR_NAME", "T992671");
            assertTrue(onEdt(() -> fair.locate(key, Locate.FIRST)));
            act(frames[0], "participantTreeAction", 1500);
            frames[1] = frame(SalesFairParticipantTreeFrame.class);
            Thread.sleep(3000);
            EventQueue.invokeAndWait(() -> ((JdbTable) field(frames[1], "selectableTable")).selectAll());
            act(frames[1], "joinAction", 1500);
            act(frames[1], "saveAction", 1500);
            Thread.sleep(1000);
            assertEquals("3", value("SELECT COUNT(*) FROM TFR A INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM) "
                    + "WHERE A.TFR_NAME = 'T992671' AND B.PTP_TYPE = 'VE' AND B.PTP_ID BETWEEN 992671 AND 992673"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                for (JInternalFrame f : frames) {
                    if (f != null) {
                        f.dispose();
                    }
                }
            });
            sql("DELETE FROM TFR_PTP WHERE TFR_NUM IN (SELECT TFR_NUM FROM TFR WHERE TFR_NAME = 'T992671')",
                    "DELETE FROM TFR WHERE TFR_NAME = 'T992671'",
                    "DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM VENDEE WHERE VENDEE_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM PARTNER WHERE PTNR_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID BETWEEN 992671 AND 992673",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID BETWEEN 992671 AND 992673");
        }
    }

    /** Two participants selected together and finished are both finished on the server. */
    @Test
    public void selectedParticipantsAreFinished() throws Exception {
        desktop();
        for (int id = 992674; id <= 992675; id++) {
            sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES (" + id + ", 'T" + id + "', 'T" + id + "', 'A', 1)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (" + id + ", 1, 'T" + id + "', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (" + id + ", 1, 'VE')",
                    "INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('DEFAULT', " + id + ", 1, '1|')",
                    "INSERT INTO TFR_PTP (TFR_NUM, PTP_TYPE, PTP_ID, FINISHED, ORD_TYPE) VALUES ('T992674', 'VE', " + id + ", 'F', '*')");
        }
        sql("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, UNIT_HIER_ID, MULTI_COLOR, MULTI_EDITION, MULTI_SPEC, DELETED, "
                + "CHECKED, CLOSED) VALUES ('T992674', 'T992674', 1, 'DEFAULT', 'F', 'F', 'F', 'F', 'T', 'F')");
        SalesFairParticipantTreeFrame[] frame = new SalesFairParticipantTreeFrame[1];
        try {
            EventQueue.invokeAndWait(() -> {
                frame[0] = new SalesFairParticipantTreeFrame();
                frame[0].showByNumber("T992674");
            });
            Thread.sleep(3000);
            EventQueue.invokeAndWait(() -> {
                JTree tree = (JTree) field(frame[0], "participantTree");
                java.util.ArrayList<TreePath> paths = new java.util.ArrayList<TreePath>();
                for (java.util.Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot())
                        .depthFirstEnumeration(); e.hasMoreElements();) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                    if (node.toString().contains("T99267")) {
                        paths.add(new TreePath(node.getPath()));
                    }
                }
                tree.setSelectionPaths(paths.toArray(new TreePath[0]));
            });
            Thread.sleep(1500);
            act(frame[0], "finishAction", 3000);
            assertEquals("2", value("SELECT COUNT(*) FROM TFR_PTP WHERE TFR_NUM = 'T992674' AND FINISHED = 'T'"));
        } finally {
            EventQueue.invokeAndWait(() -> {
                if (frame[0] != null) {
                    frame[0].dispose();
                }
            });
            sql("DELETE FROM TFR_PTP WHERE TFR_NUM = 'T992674'", "DELETE FROM TFR WHERE TFR_NUM = 'T992674'",
                    "DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID BETWEEN 992674 AND 992675",
                    "DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID BETWEEN 992674 AND 992675",
                    "DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID BETWEEN 992674 AND 992675",
                    "DELETE FROM SYS_UNIT WHERE UNIT_ID BETWEEN 992674 AND 992675");
        }
    }
}

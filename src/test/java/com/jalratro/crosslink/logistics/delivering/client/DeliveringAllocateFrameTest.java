package com.jalratro.crosslink.logistics.delivering.client;

import static com.jalratro.econnect.ScreenFixture.close;
import static com.jalratro.econnect.ScreenFixture.desktop;
import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Action;

import org.junit.Test;

/**
 * The delivering allocation screen with a data collector (the stand-in, its file named in the
 * client settings) and its format set for the detail lines: the import is offered, and it lists
 * the product the collector read with its quantity.
 */
public class DeliveringAllocateFrameTest {

    @Test
    public void collectorImportIsOffered() throws Exception {
        desktop();
        Path data = Paths.get("target", "T996310.txt");
        Files.write(data, "T996310,3\n".getBytes("UTF-8"));
        Files.write(Paths.get("target", "T996310.format"), "fields=PROD_CODE:STRING:60,QTY:NUMBER:20:4\n".getBytes("UTF-8"));
        Path settings = Paths.get("target", "T996310.properties");
        Files.write(settings, ("device.T996DC.port=" + data.toAbsolutePath()).getBytes("UTF-8"));
        String oldSettings = System.getProperty("workbench.settings");
        System.setProperty("workbench.settings", settings.toString());
        sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'DOC_DTL=T996DC' WHERE PARM_ID = 'DATA_COLLECTOR_DEVICE'",
                "UPDATE SYS_PARAMETER SET PARM_VALUE = 'DOC_DTL=target/T996310' WHERE PARM_ID = 'DATA_COLLECTOR_FORMAT_FILE'",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, QTY_DIGIT, PROD_STATUS, SHARED) VALUES (996310, 'T996310', 0, 'A', 'T')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (996310, 'T996310', 996310, 'F')");
        SysParameterHelper.clear();
        DeliveringAllocateFrame frame = null;
        try {
            frame = launch(DeliveringAllocateFrame.class);
            idle(frame, "wireWorker");
            Action importAction = (Action) field(frame, "deliverImportFromDcAction");
            DataSet alloc = (DataSet) field(frame, "allocDataSet");
            assertTrue(onEdt(() -> importAction.isEnabled()));
            EventQueue.invokeLater(() -> importAction.actionPerformed(null));
            for (int i = 0; i < 200 && onEdt(() -> alloc.getRowCount() < 1 && shownMessage() == null); i++) {
                Thread.sleep(50);
            }
            assertNull(onEdt(() -> shownMessage()));
            assertEquals("T996310 3", onEdt(() -> {
                alloc.goToRow(0);
                return alloc.getString("PROD_CODE") + " " + alloc.getBigDecimal("DELIV_QTY").intValue();
            }));
        } finally {
            if (frame != null) {
                close(frame);
            }
            if (oldSettings == null) {
                System.clearProperty("workbench.settings");
            } else {
                System.setProperty("workbench.settings", oldSettings);
            }
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '' WHERE PARM_ID IN ('DATA_COLLECTOR_DEVICE', 'DATA_COLLECTOR_FORMAT_FILE')",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 996310", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 996310");
            SysParameterHelper.clear();
        }
    }
}

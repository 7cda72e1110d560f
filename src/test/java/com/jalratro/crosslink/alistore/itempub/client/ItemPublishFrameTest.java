package com.jalratro.crosslink.alistore.itempub.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.idle;
import static com.jalratro.econnect.ScreenFixture.launch;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.shownMessage;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.clientutil.BufferPool;

import java.awt.Component;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JDialog;

import org.junit.Test;

import standin.taobaotop.TopServer;

/**
 * Item publish as SA uses it: the category code type ITEMPUB_CAT is one Sys Code offers, so its
 * categories entered there fill the screen's pick list; a row of a product class with a category
 * chosen from that list is published to the TOP stand-in (taobao.item.add with the category's code
 * as cid). Its rows are deleted afterwards.
 */
public class ItemPublishFrameTest {

    @Test
    public void itemIsPublishedWithTheCategoryPicked() throws Exception {
        TopServer top = new TopServer(0, "T991881", "secret");
        top.start();
        // Saved before the update so the finally block can write it back.
        String setting = value("SELECT PARM_VALUE FROM SYS_PARAMETER WHERE PARM_ID = 'ALISTORE_SETTING'");
        try {
            // Checked first, since the category list the screen loads is of this code type.
            assertEquals("Sys Code offers the type", "ITEMPUB_CAT", value("SELECT CODE_TYPE FROM SYS_CODE WHERE CODE_TYPE = 'ITEMPUB_CAT'"));
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'URL=http://localhost:" + top.getPort()
                    + "/router/rest;APP_KEY=T991881;APP_SECRET=secret;SESSION=s' WHERE PARM_ID = 'ALISTORE_SETTING'",
                    "INSERT INTO SYS_CODE_DTL (CODE_TYPE, UNIT_ID, CODE, DESCRIPTION, SEQ_NUM) VALUES ('ITEMPUB_CAT', 0, '50010', 'T991881 Shirts', 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, LST_PRICE, PROD_STATUS, CTRL_UNIT_ID) VALUES (991881, 'T991881', 'Shirt', 99, 'A', 1)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (991881, 'T991881A', 991881, 'F')");
            ScreenFixture.desktop();
            ItemPublishFrame frame = launch(ItemPublishFrame.class);
            // opened: the pick lists are loaded
            for (int i = 0; i < 200 && onEdt(() -> ((DataSet) field(frame, "catIdDataSet")).getRowCount()) == 0; i++) {
                Thread.sleep(50);
            }
            // Then waits for the worker to go idle, so loading is complete before the row is
            // entered.
            idle(frame, "worker");
            // newAction adds the row that the following setters fill in.
            onEdt(() -> {
                ((Action) field(frame, "newAction")).actionPerformed(null);
                DataSet rows = (DataSet) field(frame, "listDataSet");
                rows.setString("PROD_CLS_CODE", "T991881");
                rows.setString("PROD_CODE", "T991881A");
                rows.setBigDecimal("SALE_PRICE", new BigDecimal("89.50"));
                rows.setString("SUB_TITLE", "Cotton");
                rows.setString("DESCRIPTION", "Shirt");
                return null;
            });
            onEdt(() -> {
                // the category chosen from the pick list of the row's category column: the pick writes its code
                DataSet rows = (DataSet) field(frame, "listDataSet");
                DataSet categories = rows.getColumn("CAT_ID_DESC").getPickList().getPickListDataSet();
                // locate with Locate.FIRST moves the pick list's cursor to the first row whose
                // DESCRIPTION matches, so getString("CODE") below reads 50010 from that row.
                DataRow category = new DataRow(categories, "DESCRIPTION");
                category.setString("DESCRIPTION", "T991881 Shirts");
                assertTrue("the pick list offers it", categories.locate(category, Locate.FIRST));
                rows.setString("CAT_ID", categories.getString("CODE"));
                // CAT_ID_DESC follows from CAT_ID and shows the description of the chosen code.
                assertEquals("T991881 Shirts", rows.getString("CAT_ID_DESC"));
                ((Action) field(frame, "publishAction")).actionPerformed(null);
                return null;
            });
            idle(frame, "worker");
            // The done sentence is read from the dictionary, so the check holds in any language.
            assertEquals(DataModel.getDefault().getSentence("MSG_DONE"), onEdt(() -> shownMessage()));
            Map<String, String> item = top.getReceived("taobao.item.add").get(0);
            // cid is the category code, price the entered sale price, and outer_id the product
            // class code.
            assertEquals("50010 Shirt 89.50 T991881", item.get("cid") + " " + item.get("title") + " " + item.get("price") + " "
                    + item.get("outer_id"));
            onEdt(() -> {
                // Showing dialogs, such as the done message, are disposed before the frame is
                // closed.
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        w.dispose();
                    }
                }
                frame.setClosed(true);
                return null;
            });
        } finally {
            top.stop();
            // Puts the saved setting back and deletes the seeded rows and any sync task row for
            // the product class.
            sql("UPDATE SYS_PARAMETER SET PARM_VALUE = '" + setting + "' WHERE PARM_ID = 'ALISTORE_SETTING'",
                    "DELETE FROM SYS_CODE_DTL WHERE CODE_TYPE = 'ITEMPUB_CAT' AND CODE = '50010'",
                    "DELETE FROM PRODUCT WHERE PROD_ID = 991881", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 991881",
                    "DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = 991881");
        }
    }

    /** The list, held by the worker while the screen loads, is usable once it has loaded (each time it opens). */
    @Test
    public void listIsEnabledOnceLoaded() throws Exception {
        ScreenFixture.desktop();
        for (int n = 0; n < 10; n++) {
            ItemPublishFrame frame = launch(ItemPublishFrame.class);
            // Waits up to about 10 seconds while firstOpened is still true, then waits for the
            // worker to go idle.
            for (int i = 0; i < 200 && (Boolean) onEdt(() -> field(frame, "firstOpened")); i++) {
                Thread.sleep(50);
            }
            idle(frame, "worker");
            // Checked on every one of the ten openings, with n in the failure message.
            assertTrue("opening " + n, onEdt(() -> ((Component) field(frame, "listTable")).isEnabled()));
            onEdt(() -> {
                frame.setClosed(true);
                return null;
            });
        }
        // the lists the screen read (its categories among them) are read afresh by the next screen
        BufferPool.clear();
    }
}

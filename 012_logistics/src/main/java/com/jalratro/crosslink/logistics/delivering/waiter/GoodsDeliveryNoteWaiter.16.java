package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.ScanTableQueueHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.CheckingReportHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.CollectionAreaHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {

    // Reverses the fetch step of a note, undoing the related stock location,
    // picking, checking, box and collection-area work.
    public boolean reverseFetch(Object arg, VariantHolder<Object> new_arg,
                               VariantHolder<String> return_desc) {
    	try {
            Object[] params_arg = (Object[]) arg;
            BigDecimal gdn_UNIT_ID = (BigDecimal) params_arg[0];
            String gdn_GDN_NUM = (String) params_arg[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The update is also the state check: it only matches a note still at progress "FD"
            // whose STB row is neither suspended nor cancelled, and it moves it to "FI" while
            // clearing the fetcher and fetch finish time. Doing this first means a second
            // concurrent reverse finds zero rows and fails before any related work is undone.
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, FTCHR_ID = NULL, " +
                         "FTCH_FIN_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND " +
                         "PROGRESS = :PROGRESS AND EXISTS(" +
                         "SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND " +
                         "STB_NUM = GDN.GDN_NUM AND " +
                         "SUSPENDED = 'F' AND " +
                         "CANCELLED = 'F')");
            stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
            stmt.setString("GDN_NUM", gdn_GDN_NUM);
            stmt.setString("PROGRESS", "FD");
            stmt.setString("NEW_PROGRESS", "FI");

            // Zero rows means the note is missing, not at "FD", or its STB row is suspended or
            // cancelled. All of these are reported with the same "cannot reverse" message.
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format
                                           (DataModel.getDefault().getSentence(
                                                   "MSG_DOC_CAN_NOT_REVERSE_ACTION"),
                                            DataModel.getDefault().getCaption(
                                                    "GDN"), gdn_GDN_NUM,
                                            DataModel.getDefault().getCaption(
                                                    "FETCH")));
            }

            stmt.prepare("SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, A.LOC_ID, " +
                         "B.LOC_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED, " +
                         "C.PICK_REQD, C.RCK_REQD, C.RCV_UNIT_ID, C.RCV_WAREH_ID, " +
                         "A.CLN_AREA_ID FROM ((STB A " +
                         "INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                         "INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND " +
                         "A.STB_NUM = C.GDN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND " +
                         "A.STB_NUM = :STB_NUM");
            stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
            stmt.setString("STB_NUM", gdn_GDN_NUM);

            ResultSet rs = stmt.executeQuery();

            // The result of next() is not checked. The update above only succeeded if a matching
            // STB row exists, but the GDN and WAREH joins must also match for this row to be
            // readable.
            rs.next();

            BigDecimal stb_WAREH_ID = rs.getBigDecimal("WAREH_ID");
            BigDecimal gdn_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
            BigDecimal gdn_RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
            boolean gdn_PICK_REQD = BoolStr.getBoolean(rs.getString("PICK_REQD"));
            boolean stb_BOX_SCHD = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            boolean gdn_RCK_REQD = BoolStr.getBoolean(rs.getString("RCK_REQD"));
            boolean stb_BOX_REQD = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            boolean stb_BXI_ENABLED = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean waereh_LOC_ADOPTED = BoolStr.getBoolean(rs.getString(
                    "LOC_ADOPTED"));
            BigDecimal stb_CLN_AREA_ID = rs.getBigDecimal("CLN_AREA_ID");

            rs.close();

            // Permission is checked against the STB warehouse, so it can only run after the query.
            // The progress update already made is undone by the rollback in the catch block if
            // validation fails.
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null,
                         "GOODS_DELIVERY_NOTE_UNFETCH",
                         stb_WAREH_ID, return_desc)) {
                throw new Exception((String) return_desc.value);
            }

            // Pending location registrations filed under "CM"/"GDN" for this note are released in
            // boxed, assorted and plain stock, in that order. Any failure aborts the whole
            // reversal.
            if (waereh_LOC_ADOPTED) {
                if (!((BoxedStockHome) WaiterFactory.getWaiter(BoxedStockHome.class)).
                    deregisterLocationPending(stb_WAREH_ID,
                                              "CM", "GDN",
                                              gdn_UNIT_ID, gdn_GDN_NUM,
                                              return_desc)) {
                    throw new Exception((String) return_desc.value);
                }

                if (!((AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class)).
                    deregisterLocationPending(stb_WAREH_ID,
                                              "CM", "GDN",
                                              gdn_UNIT_ID, gdn_GDN_NUM,
                                              return_desc)) {
                    throw new Exception((String) return_desc.value);
                }

                if (!((StockHome) WaiterFactory.getWaiter(StockHome.class)).
                    deregisterLocationPending(stb_WAREH_ID,
                                              "CM", "GDN",
                                              gdn_UNIT_ID, gdn_GDN_NUM,
                                              return_desc)) {
                    throw new Exception((String) return_desc.value);
                }
            }

            if (gdn_PICK_REQD) {
                if (!((PickingNoteHome) WaiterFactory.getWaiter(PickingNoteHome.class)).
                    reverseExecuteByGdn(gdn_UNIT_ID, gdn_GDN_NUM,
                                        return_desc)) {
                    throw new Exception((String) return_desc.value);
                }
            }

            if (gdn_RCK_REQD) {
                if (!((CheckingReportHome) WaiterFactory.getWaiter(CheckingReportHome.class)).
                    reverseExecuteByGdn( gdn_UNIT_ID, gdn_GDN_NUM, return_desc)) {
                    throw new Exception((String) return_desc.value);
                }
            }

            // Box rows are removed only when boxing was not scheduled. Scheduled boxes are kept as
            // they are.
            if (!stb_BOX_SCHD) {
                stmt.prepare(
                        "DELETE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND " +
                        "STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
                stmt.setString("STB_NUM", gdn_GDN_NUM);
                stmt.executeUpdate();
            }

            // Box item rows are removed only when item-level boxing is off and boxing was not
            // scheduled. With item-level boxing on, they survive the reversal.
            if (!stb_BXI_ENABLED && !stb_BOX_SCHD) {
                stmt.prepare(
                        "DELETE FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND " +
                        "STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
                stmt.setString("STB_NUM", gdn_GDN_NUM);
                stmt.executeUpdate();
            }

            // A note that requires boxing but has no schedule is queued again on the scan table
            // for its warehouse and receiver. The new queue id is not used here.
            if (stb_BOX_REQD && !stb_BOX_SCHD) {
                VariantHolder new_SQ_ID = new VariantHolder();

                if (!((ScanTableQueueHome) WaiterFactory.getWaiter(
                        ScanTableQueueHome.class)).queue(stb_WAREH_ID,
                        "GDN", gdn_UNIT_ID, gdn_GDN_NUM,
                        gdn_RCV_UNIT_ID, gdn_RCV_WAREH_ID, new_SQ_ID,
                        return_desc)) {
                    throw new Exception((String) return_desc.value);
                }
            }
            
            // When the STB names a collection area, the note and its source documents (STB_DOC,
            // renamed to DOC_* columns) are put back on hold there. An empty document set is still
            // passed on.
            if (stb_CLN_AREA_ID != null) {
                CollectionAreaHome home = (CollectionAreaHome)
                        WaiterFactory.getWaiter(CollectionAreaHome.class);
                RecordSet rs2 = new RecordSet();
                stmt.prepare(
                        "SELECT SRC_DOC_TYPE AS DOC_TYPE, SRC_DOC_UNIT_ID AS DOC_UNIT_ID, SRC_DOC_NUM AS DOC_NUM " +
                        "FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND " +
                        "STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
                stmt.setString("STB_NUM", gdn_GDN_NUM);
                RecordSetHelper
                        .loadFromResultSet(stmt.executeQuery(), rs2);
                if (!home.hold(stb_CLN_AREA_ID,
                		"GDN", gdn_UNIT_ID,
                        gdn_GDN_NUM, rs2,
                         return_desc)) {
                    throw new Exception((String) return_desc.value);
                }
            }

            stmt.close();

            // Extension hooks registered under this method name run only after every step above
            // has succeeded, inside the same transaction.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() +
                             ".reverseFetch", arg);

            // If the caller gives no holder, the method just reports success. Otherwise it reloads
            // the note through the home interface so the caller sees its post-reversal state.
            return (new_arg == null) ? true :
                   ((GoodsDeliveryNoteHome) WaiterFactory.getWaiter(
                           GoodsDeliveryNoteHome.class)).
                   get(
                           arg, new_arg, return_desc);
        } catch (Exception ex) {
            // Every failure, including the messages returned by the called services, ends here.
            // The error goes into return_desc and the whole transaction is marked for rollback, so
            // partial undo steps do not persist.
            ExceptionFormat.format(ex, return_desc);
            TxUnit.setRollback();

            return false;
        }
    }

}

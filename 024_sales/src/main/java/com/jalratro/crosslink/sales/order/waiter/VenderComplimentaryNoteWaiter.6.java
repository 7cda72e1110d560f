package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class VenderComplimentaryNoteWaiter implements
		VenderComplimentaryNoteHome {
    public boolean startDeliver(Object key, VariantHolder<String> msg) {
        try {
            /* Get Key */
            Object[] realKey = (Object[]) key;
            BigDecimal unitId = (BigDecimal) realKey[0];
            String cprNum = (String) realKey[1];

            /* Get DB Connection */
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            /* Check State */
            ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ns.setString("SUSPENDED", "F");
            int count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_START_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Get CPN_NUM */
            ns
                    .prepare("SELECT CPN_NUM FROM CPR WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();

            /* Update State */
            ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("NEW_PROGRESS", "DG");
            ns.setString("PROGRESS", "CK");
            ns.setString("CANCELLED", "F");
            count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_START_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            // This runs only after both state checks pass, so a failure in them never reaches it.
            deregisterDelivery(key);

            /* Return Successed */
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);

            /* Rollback Transaction */
            TxUnit.setRollback();

            /* Return Failed */
            return false;
        }
    }

    /**
     * This is the reverse of startDeliver. It accepts only a non-suspended CPR whose note is in
     * "DG", and moves it back to "CK".
     */
    public boolean stopDeliver(Object key, VariantHolder<String> msg) {
        try {
            /* Get Key */
            Object[] realKey = (Object[]) key;
            BigDecimal unitId = (BigDecimal) realKey[0];
            String cprNum = (String) realKey[1];

            /* Get DB Connection */
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            /* Check State */
            ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ns.setString("SUSPENDED", "F");
            int count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Get CPN_NUM */
            ns
                    .prepare("SELECT CPN_NUM FROM CPR WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();

            /* Update State */
            ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("NEW_PROGRESS", "CK");
            ns.setString("PROGRESS", "DG");
            ns.setString("CANCELLED", "F");
            count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            // This is called with false only after the note has been returned to "CK".
            registerDelivery(key, false);

            /* Return Successed */
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);

            /* Rollback Transaction */
            TxUnit.setRollback();

            /* Return Failed */
            return false;
        }
    }

    /**
     * The data argument must be a RecordSet array with the detail rows at index 0 and the box rows
     * at index 1. The same array is passed on unchanged to the vendee note when CPE_GEN is set.
     */
    public boolean deliver(Object key, Object data, VariantHolder<String> msg) {
        try {
            /* Get Key */
            Object[] realKey = (Object[]) key;
            BigDecimal unitId = (BigDecimal) realKey[0];
            String cprNum = (String) realKey[1];

            /* Get DB Connection */
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            /* Check State */
            ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ns.setString("SUSPENDED", "F");
            int count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Get Current Information */
            ns
                    .prepare("SELECT A.CPN_NUM, B.VENDER_ID, B.VENDEE_ID, B.CPE_GEN, B.PROGRESS, B.BXI_ENABLED, B.DELIV_WAREH_ID "
                            + "FROM (CPR A "
                            + "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ResultSet rs = ns.executeQuery();
            // The result of next() is not checked. The row is expected to exist because the
            // suspended check above already matched this CPR.
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            boolean bxiEnabled = BoolStr
                    .getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            // When the note names no delivery warehouse, the vender's own ID is used as the
            // warehouse for the pending-stock release below.
            if (delivWarehId == null) {
                delivWarehId = venderId;
            }
            rs.close();

            /* Update State */
            ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("NEW_PROGRESS", "DD");
            ns.setString("PROGRESS", "DG");
            ns.setString("CANCELLED", "F");
            count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Is Global Edition Enabled */
            SysParameterHome parameterHome = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String productGlobalEdition = parameterHome
                    .getValue("PRODUCT_GLOBAL_EDITION");
            // A global edition applies only when PRODUCT_GLOBAL_EDITION is non-empty and the CPR
            // entry of DOC_GLOBAL_EDITION_ENABLED is true. The value is read once and captured by
            // the adapter below.
            boolean isGlobalEditionEnabled = productGlobalEdition.length() > 0
                    ? BoolStr
                            .getBoolean(new PatternedCodeTable(
                                    parameterHome
                                            .getValue("DOC_GLOBAL_EDITION_ENABLED")).get(
                                    new String[] { "CPR" },
                                    null))
                    : false;

            /* Initialize */
            RecordSet detailRecordSet = ((RecordSet[]) data)[0];
            RecordSet bxiRecordSet = ((RecordSet[]) data)[1];

            /* Helper */
            ResolveHelper helper = new ResolveHelper();
            HashMap rename = new HashMap();
            helper.db = TxUnit.getConnection();
            helper.table = "CPN_DTL";
            HashMap key_fields = new HashMap();
            key_fields.put("CPN_NUM", cpnNum);
            helper.foreignKeyValues = key_fields;

            /* Fill In */
            HashMap init_fields = new HashMap();

            // This adapter is called for detail rows that do not yet exist in CPN_DTL. It allows
            // such a row only when an existing line of the same product class, color and spec in
            // the global edition can supply the prices. Any other new row rejects the whole
            // delivery with MSG_DOC_IS_NOT_SPL_ENABLED.
            class _1DetailAdapter extends ResolveAdapter {
                NamedStatement CPN_DTL = new NamedStatement(TxUnit
                        .getConnection());

                ResultSet PRODUCT;
                
                RecordSet RS_CPN_DTL = null;

                BigDecimal PROD_CLS_ID = null;
                
                BigDecimal COLOR_ID = null;
                
                BigDecimal SPEC_ID = null;

                public _1DetailAdapter() throws Exception {
                    CPN_DTL.prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
                }

                public boolean beforeInsert(Record record)
                        throws com.jalratro.econnect.dataformat.DataException {
                    try {
                        // Without a global edition, every new detail row falls through to the
                        // exception below.
                        if (isGlobalEditionEnabled) {
                            CPN_DTL.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
                            PRODUCT = CPN_DTL.executeQuery();
                            if (PRODUCT.next()) {
                                PROD_CLS_ID = PRODUCT.getBigDecimal("PROD_CLS_ID");
                                COLOR_ID = PRODUCT.getBigDecimal("COLOR_ID");
                                SPEC_ID = PRODUCT.getBigDecimal("SPEC_ID");
                            }
                            else {
                                PROD_CLS_ID = null;
                                COLOR_ID = null;
                                SPEC_ID = null;
                            }
                            PRODUCT.close();
                            
                            // The reference lines are loaded once per deliver call and reused for
                            // every inserted row. Rows inserted during the fill are therefore not
                            // in this cache.
                            if (RS_CPN_DTL == null) {
                                NamedStatement NS_CPN_DTL = new NamedStatement(TxUnit
                                        .getConnection());
                                NS_CPN_DTL.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.CPN_NUM = :CPN_NUM AND B.EDITION = :EDITION");
                                NS_CPN_DTL.setString("CPN_NUM", cpnNum);
                                NS_CPN_DTL.setString("EDITION", productGlobalEdition);
                                ResultSet resultSet = NS_CPN_DTL.executeQuery();
                                RS_CPN_DTL = new RecordSet();
                                RecordSetHelper.loadFromResultSet(resultSet, RS_CPN_DTL);
                                NS_CPN_DTL.close();
                            }
                            
                            int index = RS_CPN_DTL.locate(
                                    0, 
                                    new String[] {
                                            "PROD_CLS_ID",
                                            "COLOR_ID",
                                            "SPEC_ID"
                                    }, 
                                    new Object[] {
                                            PROD_CLS_ID,
                                            COLOR_ID,
                                            SPEC_ID
                                    },
                                    0
                            );
                            
                            // init_fields is the same map given to helper.initValues, so the
                            // prices copied here become the initial values of the row being
                            // inserted. The quantity, value, tax and MKV are zeroed so only the
                            // delivered amounts renamed below apply.
                            if (index >= 0) {
                                Record rec = RS_CPN_DTL.getRecord(index);
            
                                /* Populate Values Of Columns Cannot Be Input */
                                init_fields.put("UNIT_PRICE", rec.getField("UNIT_PRICE").getNumber());
                                init_fields.put("DISC_RATE", rec.getField("DISC_RATE").getNumber());
                                init_fields.put("FNL_PRICE", rec.getField("FNL_PRICE").getNumber());
                                init_fields.put("TAX_RATE", rec.getField("TAX_RATE").getNumber());
                                init_fields.put("MK_UNIT_PRICE", rec.getField("MK_UNIT_PRICE").getNumber());
                                init_fields.put("VAL", BigDecimal.ZERO);
                                init_fields.put("QTY", BigDecimal.ZERO);
                                init_fields.put("TAX", BigDecimal.ZERO);
                                init_fields.put("MKV", BigDecimal.ZERO);
                                
                                // Returning false here lets the fill continue with the prepared
                                // init_fields. Reaching the throw below means no matching
                                // reference line was found.
                                return false;
                            }
                        }
                        
                        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel.getDefault().getCaption("CPR"), cprNum));
                    }
                    catch (Exception throwable) {
                        // The cause is kept only as its message, because beforeInsert may only
                        // throw DataException.
                        throw new DataException(throwable.getMessage());
                    }
                }
            }

            helper.listener = new _1DetailAdapter();

            helper.initValues = init_fields;
            helper.map = rename;

            /* Get Quantity */
            rename.put("DELIV_QTY", "QTY");

            rename.put("DELIV_VAL", "VAL");

            helper.fillIn(detailRecordSet, new String[] { "QTY", "VAL" }, null);
            // The rename map is shared with helper.map, so it is cleared before the next fill to
            // keep the detail mapping from applying to CPN_BXI.
            rename.clear();

            /* Get Summary Value */
            helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                            "DELIV_QTY", "TTL_DELIV_QTY"),
                    new ResolveHelper.Aggregate(0,
                            "DELIV_VAL", "TTL_DELIV_VAL") }, "CPN");

            // Box rows are filled only when BXI_ENABLED is set, and the index 1 record set is
            // ignored otherwise. The helper keeps the CPN_NUM foreign key, so only the table
            // changes.
            if (bxiEnabled) {
                /* Helper */
                helper.table = "CPN_BXI";

                /* Fill In */
                rename.put("DELIV_BOX", "QTY");
                helper.fillIn(bxiRecordSet, new String[] { "QTY" }, null);
                rename.clear();

                /* Get Summary Value */
                helper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                        0, "DELIV_BOX", "TTL_DELIV_BOX") }, "CPN");
            }

            /* Deregister Pending */
            if (bxiEnabled) {
                AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory
                        .getWaiter(AssortedStockHome.class);
                if (!assortedStockHome.deregisterPending(delivWarehId, "BK;CM", "CPR", unitId, cprNum, msg)) {
                    throw new Exception((String) msg.value);
                }
            } else {
                StockHome stockHome = (StockHome) WaiterFactory
                        .getWaiter(StockHome.class);
                if (!stockHome.deregisterPending(delivWarehId, "BK;CM", "CPR", unitId, cprNum, msg)) {
                    throw new Exception((String) msg.value);
                }
            }

            /* Register Demand */
            RecordSet rs_demand = new RecordSet();
            if (bxiEnabled) {
                ns
                        .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX AS QTY "
                                + "FROM CPN_BXI "
                                + "WHERE CPN_NUM = :CPN_NUM AND ($IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX) <> 0");
                ns.setString("CPN_NUM", cpnNum);
                rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, rs_demand);
                DemandBxiHome demandBxiHome = (DemandBxiHome) WaiterFactory
                        .getWaiter(DemandBxiHome.class);
                if (!demandBxiHome.register(unitId, "CPR", cprNum, rs_demand, msg)) {
                    throw new Exception((String) msg.value);
                }
            } else {
                ns
                        .prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY "
                                + "FROM CPN_DTL A "
                                + "WHERE A.CPN_NUM = :CPN_NUM AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");
                ns.setString("CPN_NUM", cpnNum);
                rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, rs_demand);
                DemandHome demandHome = (DemandHome) WaiterFactory
                        .getWaiter(DemandHome.class);
                if (!demandHome.register(unitId, "CPR", cprNum, rs_demand, msg)) {
                    throw new Exception((String) msg.value);
                }
            }

            /* Unattach Boxes From Document */
            BoxHome boxHome = (BoxHome) WaiterFactory
                    .getWaiter(BoxHome.class);
            // The boxes are detached only after stock and demand are settled. A false result rolls
            // back everything done so far in this call.
            if (!boxHome.unattachByDoc("CPR", unitId, cprNum, null, "CM", msg)) {
                throw new Exception((String) msg.value);
            }

            /* Deliver Vendee Complimentary Note */
            if (cpeGen) {
                SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    /* Set Key */
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);

                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome = (VendeeComplimentaryNoteHome) WaiterFactory
                    .getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.venderDelivered(
                            cpnNum,
                            data,
                            msg)) {
                        throw new Exception((String) msg.value);
                    }
                }
                finally {
					// The passkey is revoked only if this call granted it. A passkey the session
					// already had is left in place.
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					/* Set Key */
	                WaiterFactory.getSession().getContext().registerTopic(
	                        "OWNER_ID", unitId);
				}
            } else {
                // Without a generated vendee note, receipt equals delivery. The received columns
                // are copied directly from the delivered ones at line, box and header level.
                ns
                        .prepare("UPDATE CPN_DTL SET RCV_QTY = DELIV_QTY,RCV_VAL = DELIV_VAL WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();

                ns
                        .prepare("UPDATE CPN_BXI SET RCV_BOX = DELIV_BOX WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();

                ns
                        .prepare("UPDATE CPN SET TTL_RCV_QTY = TTL_DELIV_QTY,TTL_RCV_VAL = TTL_DELIV_VAL,TTL_RCV_BOX = TTL_DELIV_BOX WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();
            }
            
            // The broadcast is sent after all writes succeed. An exception here still reaches the
            // catch block and rolls back the delivery.
            SysMessageHome messageHome = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
            messageHome.broadcast("VENDER_COMPLIMENTARY_NOTE_DELIVERED", unitId, vendeeId, new Object[] {cprNum}, "UNIT_ID=" + unitId + ";CPR_NUM=" + cprNum);

            /* Return Successed */
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);

            /* Rollback Transaction */
            TxUnit.setRollback();

            /* Return Failed */
            return false;
        }
    }

}

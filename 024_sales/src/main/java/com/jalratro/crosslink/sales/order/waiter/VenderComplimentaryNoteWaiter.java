package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class VenderComplimentaryNoteWaiter implements VenderComplimentaryNoteHome {
    /**
     * Only the joins to CPN (B) and the checking unit (C) are inner joins, so a CPR row is dropped
     * only when its note or unit is missing. Every other lookup is a left outer join, so a missing
     * warehouse, vendee, person or fiscal unit yields nulls instead of removing the row. The
     * vendee number (R) is looked up under the vender as owner, and the checker number (K) under
     * the CPR unit.
     */
    static private final String headerQuery = "SELECT " + "A.UNIT_ID, "
            + "C.UNIT_CODE, " 
            + "C.UNIT_NAME, "
            + "A.CPR_NUM, "
            + "A.CPN_NUM, "
            + "B.DOC_DATE, "
            + "A.CPR_TYPE, "
            + "B.CPN_TYPE, "
            + "B.CPR_AUTO_GEN, "
            + "B.CPR_AUTO_CHK, "
            + "B.VENDEE_ID, "
            + "F.UNIT_NAME AS VENDEE_NAME, "
            + "R.UNIT_NUM AS VENDEE_NUM, "
            + "B.VDE_FSCL_UNIT_ID, "
            + "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, "
            + "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, "
            + "B.RCV_WAREH_ID, " 
            + "D.UNIT_NUM AS RCV_WAREH_NUM, "
            + "E.UNIT_CODE AS RCV_WAREH_CODE, " 
            + "E.UNIT_NAME AS RCV_WAREH_NAME, "
            + "B.VDE_INVD, "
            + "B.VDR_INVD, "
            + "B.CPE_AUTO_GEN, "
            + "B.CPE_GEN, "
            + "B.CPE_AUTO_CHK, " 
            + "B.VDR_FSCL_UNIT_ID, "
            + "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, "
            + "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, "
            + "B.DELIV_WAREH_ID, " 
            + "G.UNIT_NUM AS DELIV_WAREH_NUM, "
            + "H.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "B.DR_DIFF_JGD, " + "B.DELIV_MTHD, "
            + "B.DELIV_PSTD, " 
            + "B.DELIV_PVN, "
            + "B.DELIV_CTY, " 
            + "B.DELIV_DIST, " 
            + "B.DELIV_ADDR, " 
            + "B.RCVR_NAME, "
            + "B.RCVR_TEL_NUM, " 
            + "B.BXI_ENABLED, " 
            + "B.TTL_QTY, " 
            + "B.TTL_BOX, " 
            + "B.TTL_VAL, " 
            + "B.TTL_DELIV_QTY, " 
            + "B.TTL_DELIV_BOX, " 
            + "B.TTL_DELIV_VAL, " 
            + "B.TTL_RCV_QTY, "
            + "B.TTL_RCV_BOX, " 
            + "B.TTL_RCV_VAL, " 
            + "B.OPR_ID, "
            + "J.PRSNL_CODE AS OPR_CODE, " 
            + "J.FULL_NAME AS OPR_NAME, " 
            + "B.OP_TIME, "
            + "B.EFFECTIVE, " 
            + "B.PROGRESS, " 
            + "B.CANCELLED, "
            + "B.REMARKS, " 
            + "A.CHKR_ID, " + " K.PRSNL_NUM AS CHKR_NUM, "
            + "L.FULL_NAME AS CHKR_NAME, " 
            + "A.CHK_TIME, " 
            + "A.SUSPENDED " 
            + "FROM ((((((((((((((( "
            + "CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) "
            + "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))";

    /**
     * All joins here are inner joins, so a detail line whose product or product class row is
     * missing does not appear in the result.
     */
    static private final String detailQuery = "SELECT "
            + "B.PROD_ID, "
            + "C.PROD_CODE, "
            + "D.PROD_CLS_ID, "
            + "D.PROD_CLS_CODE, "
            + "D.PROD_NAME, "
            + "D.QTY_DIGIT, "
            + "C.COLOR_ID, "
            + "C.EDITION, "
            + "D.SPEC_GRP_ID, "
            + "C.SPEC_ID, "
            + "B.LINE_NUM, "
            + "B.ROW_NUM, "
            + "B.UNIT_PRICE, "
            + "B.DISC_RATE, "
            + "B.FNL_PRICE, "
            + "B.QTY, "
            + "B.VAL, "
            + "B.DELIV_QTY, "
            + "B.DELIV_VAL, "
            + "B.RCV_QTY, "
            + "B.RCV_VAL, "
            + "B.REMARKS FROM (((CPR A INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

    /**
     * The join to G reads the unit id from the part of EGN_STR after the first '@'; when EGN_STR
     * has no '@' the condition is NULL, so no unit matches and BXI_UNIT_CODE and BXI_UNIT_NAME
     * come back null. This string ends in a space, so getStructure can append its WHERE clause
     * without a leading space.
     */
    static private final String bxiQuery = "SELECT "
            + "B.PROD_CLS_ID, "
            + "C.PROD_CLS_CODE, "
            + "C.PROD_NAME, "
            + "C.SPEC_GRP_ID, "
            + "C.QTY_DIGIT, "
            + "B.COLOR_ID, "
            + "B.EDITION, "
            + "B.EGN_STR, "
            + "B.LINE_NUM, "
            + "B.SAT_ID, "
            + "E.SAT_NUM, "
            + "B.UNIT_QTY,  "
            + "B.BOX, "
            + "B.DELIV_BOX, "
            + "B.RCV_BOX, "
            + "B.REMARKS, "
            + "G.UNIT_CODE AS BXI_UNIT_CODE, "
            + "G.UNIT_NAME AS BXI_UNIT_NAME,  "
            + "D.UNIT_PRICE, "
            + "D.DISC_RATE, "
            + "D.FNL_PRICE "
            + "FROM (((((CPR A INNER JOIN CPN_BXI B  ON (A.CPN_NUM = B.CPN_NUM))"
            + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN (SELECT  A.CPN_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, "
            + "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE "
            + "FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
            + "GROUP BY A.CPN_NUM, B.PROD_CLS_ID) D ON (B.CPN_NUM = D.CPN_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))  "
            + "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  "
            + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) " ;

    /**
     * aKey is an Object[] of {unit id as BigDecimal, CPR number as String}. Any failing step
     * throws, the message goes into aErrMsg, and the transaction is marked for rollback, so a
     * partial cancel is not kept. Returns true only when every step succeeded.
     */
    private boolean cancelNote(Object aKey, VariantHolder<String> aErrMsg) {
        try {
            BigDecimal aSubjUnitId = (BigDecimal) ((Object[]) aKey)[0];
            String aDocNum = (String) ((Object[]) aKey)[1];
            String query = "SELECT A.CPN_NUM, B.VENDER_ID, B.BXI_ENABLED, B.DELIV_WAREH_ID "
                    + "FROM (CPR A INNER JOIN CPN B " 
                    + "ON (A.CPN_NUM = B.CPN_NUM))"
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(query);
            ns.setBigDecimal("UNIT_ID", aSubjUnitId);
            ns.setString("CPR_NUM", aDocNum);
            ResultSet rs =  ns.executeQuery();
            rs.next();
            BigDecimal aUnitId = rs.getBigDecimal("VENDER_ID");
            boolean aBxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal aLocId = rs.getBigDecimal("DELIV_WAREH_ID");
            // A note with no delivery warehouse keeps its pending stock under the vender itself.
            if (aLocId == null) aLocId = aUnitId;
            rs.close();
            
            // Box-enabled notes keep pending stock and demand in the assorted and box-level
            // stores. Plain notes use the item-level stores, so the deregister calls must go to
            // the same store the note was registered in.
            if (aBxiEnabled) {
                if (!((AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class)).
                        deregisterPending(aLocId, "BK;CM", "CPR", aSubjUnitId, aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
                
                if (!((DemandBxiHome) WaiterFactory.getWaiter(DemandBxiHome.class)).
                        deregister(aSubjUnitId, "CPR", aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
            } else {
                if (!((StockHome) WaiterFactory.getWaiter(StockHome.class)).
                        deregisterPending(aLocId, "BK;CM", "CPR", aSubjUnitId, aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
                
                if (!((DemandHome) WaiterFactory.getWaiter(DemandHome.class)).
                        deregister(aSubjUnitId, "CPR", aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
            }
            
            // Boxes are released after stock and demand, and the delivery task is removed last.
            // Any exception from deregisterDelivery is caught below and also rolls the transaction
            // back.
            if (!((BoxHome) WaiterFactory.getWaiter(BoxHome.class)).unattachByDoc(
                    "CPR", aSubjUnitId, aDocNum, null, "CM", aErrMsg)) {
                throw new Exception(aErrMsg.value);
            }
            deregisterDelivery(aKey);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, aErrMsg);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    
    /**
     * aKey has the same {unit id, CPR number} layout as in cancelNote. When no matching row
     * exists, nothing is registered and no error is raised. A failed registration throws with the
     * callee's message.
     */
    private void registerDelivery(Object aKey, Boolean aAutoExec) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) aKey)[0];
        String docNum = (String) ((Object[]) aKey)[1];

        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        String query = "SELECT B.DOC_DATE, B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID, B.VENDEE_ID, B.RCV_WAREH_ID, B.TTL_QTY, B.TTL_VAL, B.REMARKS "
                + "FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) "
                + "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";
        ns.prepare(query);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("CPR_NUM", docNum);
        ResultSet rs = ns.executeQuery();
        if (rs.next()) {
            HashMap<String, Object> args;
            args = new HashMap<String, Object>();
            args.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
            args.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            args.put("DELIV_MODE", "PRES");
            args.put("RCV_UNIT_ID", rs.getBigDecimal("VENDEE_ID"));
            args.put("RCV_WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
            args.put("MULTI_IMPL", "F");
            args.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
            args.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
            // AUTO_EXEC is sent only when the caller gives a value, so a null leaves the delivery
            // task's own default in place.
            if (aAutoExec != null) args.put("AUTO_EXEC", BoolStr.getString(aAutoExec));
            args.put("REMARKS", rs.getString("REMARKS"));

            // The owner of the delivery warehouse registers the task. With no delivery warehouse,
            // or one that has no WAREH row, the CPR unit is used instead.
            BigDecimal aLocUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            if (aLocUnitId == null) aLocUnitId = unitId; 
            
            // The result set is closed before the delivery task waiter is called, which may run
            // its own statements on the same transaction connection.
            rs.close();

            GoodsDeliveryTaskHome home;
            home = (GoodsDeliveryTaskHome) WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder<String> aErrMsg = new VariantHolder<String>();
            if (!home.register(aLocUnitId, "CPR", unitId, docNum, args, aErrMsg)) {
                throw new Exception(aErrMsg.value);
            }
        }
        ns.close();
    }
    
    /**
     * This mirrors registerDelivery and resolves the owning unit the same way, so the task is
     * looked up under the unit that registered it. When no matching row exists, nothing is
     * removed.
     */
    private void deregisterDelivery(Object aKey) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) aKey)[0];
        String docNum = (String) ((Object[]) aKey)[1];

        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        String query = "SELECT C.OWNER_ID AS DELIV_UNIT_ID "
                + "FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) "
                + "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";
        ns.prepare(query);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("CPR_NUM", docNum);
        ResultSet rs = ns.executeQuery();
        if (rs.next()) {
            BigDecimal aLocUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            if (aLocUnitId == null) aLocUnitId = unitId; 
            rs.close();

            GoodsDeliveryTaskHome home;
            home = (GoodsDeliveryTaskHome) WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder<String> aErrMsg = new VariantHolder<String>();
            if (!home.deregister(aLocUnitId, "CPR", unitId, docNum, aErrMsg)) {
                throw new Exception(aErrMsg.value);
            }
        }
        ns.close();
    }
    
    /**
     * aValue holds RecordSet[3] in the order {header, detail, bxi}. A null aValue gets three new
     * transient sets. A null entry in a supplied array skips that set, so a caller can ask for
     * only some layouts. Only the column layout is loaded and no rows.
     */
    public boolean getStructure(VariantHolder<Object> aValue, VariantHolder<String> aErrMsg) throws RemoteException {
        try {
            if (aValue.value == null) {
                aValue.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet() };
            }
            RecordSet header = ((RecordSet[]) aValue.value)[0];
            RecordSet detail = ((RecordSet[]) aValue.value)[1];
            RecordSet bxi = ((RecordSet[]) aValue.value)[2];

            // "WHERE 1 = 2" returns no rows, only the column layout
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            if (header != null) {
                ns.prepare(headerQuery + " WHERE 1 = 2");
                ResultSet rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, header);
            }

            if (detail != null) {
                ns.prepare(detailQuery + " WHERE 1 = 2");
                ResultSet rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, detail);
            }

            if (bxi != null) {
                // No space is needed here because bxiQuery already ends with one. The other two
                // queries end in ")" and need the leading space.
                ns.prepare(bxiQuery + "WHERE 1 = 2");
                ResultSet rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, bxi);
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, aErrMsg);
            return false;
        }
    }

}

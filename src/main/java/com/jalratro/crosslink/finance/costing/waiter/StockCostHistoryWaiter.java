/*
 * Reads STK_COST_H cost-history rows joined with the unit and product-class tables. get looks up
 * one row by a four-part key, or only checks that it exists. list returns the session owner's
 * rows, filtered by criteria and ordered by product class. Both methods share BASE_SQL, which ends
 * at the FROM clause so that a condition can follow.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHistoryHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class StockCostHistoryWaiter implements StockCostHistoryHome {
    /**
     * Ends with a trailing space after the joins, so get can append "WHERE ..." directly. Its
     * output columns match the keys list maps.
     */
    private static final String BASE_SQL = "SELECT"
            + "  A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME,"
            + "  A.COST_GRP_ID, A.FSCL_YEAR, A.FSCL_PERD, A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, A.INIT_UNIT_COST, A.INIT_PG_VAL,"
            + "  A.ADJ_VAL, A.FNL_UNIT_COST, A.FNL_PG_VAL" + "  FROM ((STK_COST_H A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + " INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)) ";      
@Override
public boolean get(Object key, VariantHolder<Object> body,
        VariantHolder<String> message) throws RemoteException {
    try {
        // key must be an Object[] of unit ID, fiscal-year date, fiscal-period date and
        // product-class ID, in that order. A wrong type surfaces as a RemoteException.
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        Date fsclYear = (Date) ((Object[]) key)[1];
        Date fsclPerd = (Date) ((Object[]) key)[2];
        BigDecimal prodClsId = (BigDecimal) ((Object[]) key)[3];
        // If body holds null, a new TransientRecordSet is created so the caller receives the
        // loaded row. If body itself is null, only existence is checked, without loading.
        if (body != null && body.value == null) {
            body.value = (Object) new TransientRecordSet();
        }
        RecordSet rs = null;
        if (body != null) {
            rs = (RecordSet) body.value;
        }
        NamedStatement ns = new NamedStatement(
                TxUnit.getConnection());

        ns.prepare(BASE_SQL + "WHERE A.UNIT_ID = :UNIT_ID AND A.FSCL_YEAR = :FSCL_YEAR "
                + "AND A.FSCL_PERD = :FSCL_PERD AND A.PROD_CLS_ID= :PROD_CLS_ID");


        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setDate("FSCL_YEAR", fsclYear);
        ns.setDate("FSCL_PERD", fsclPerd);
        ns.setBigDecimal("PROD_CLS_ID", prodClsId);
        ResultSet rsx = ns.executeQuery();
        boolean exist = false;
        // With a RecordSet, existence means at least one loaded record. Without one, it means a
        // first row exists.
        if (rs != null) {
            RecordSetHelper.loadFromResultSet(rsx, rs);
            exist = rs.recordCount() > 0;
        } else {
            exist = rsx.next();
            rsx.close();
        }
        if (!exist) {
            // message is set only when the row is missing, so it must be non-null in that case.
            // The text names the STK_COST caption and the product-class ID.
            message.value = MessageFormat.format(
                    DataModel.getDefault().getSentence(
                            "MSG_DOC_DOES_NOT_EXIST"),
                    DataModel.getDefault().getCaption("STK_COST"),
                    prodClsId);
        }
        ns.close();
        return exist;
    } catch (Exception x) {
        // Unlike list, get reports failures by throwing RemoteException rather than returning
        // false.
        throw new RemoteException(ExceptionFormat.format(x));
    }
}
@Override
public boolean list(Object criteria, VariantHolder<Object> result, VariantHolder<String> message)
        throws RemoteException {
    try {
        RecordSet rs = (RecordSet) result.value;
        SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
        // A failed permission check is rethrown with validate's message, so the catch block
        // reports it and returns false.
        if (!sup.validate(null, "STOCK_COST_HISTORY_VIEW", Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
        }
        // Maps criteria field names to the table-qualified columns of BASE_SQL for the filters
        // composeSql builds.
        HashMap map = new HashMap();
        map.put("UNIT_ID", "A.UNIT_ID");
        map.put("UNIT_CODE", "B.UNIT_CODE");
        map.put("UNIT_NAME", "B.UNIT_NAME");
        map.put("FSCL_YEAR", "A.FSCL_YEAR");
        map.put("FSCL_PERD", "A.FSCL_PERD");
        map.put("PROD_CLS_ID", "A.PROD_CLS_ID");
        map.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
        map.put("PROD_NAME", "D.PROD_NAME");
        map.put("INIT_UNIT_COST", "A.INIT_UNIT_COST");
        map.put("INIT_PG_VAL", "A.INIT_PG_VAL");
        map.put("ADJ_VAL", "A.ADJ_VAL");
        map.put("FNL_UNIT_COST", "A.FNL_UNIT_COST");
        map.put("FNL_PG_VAL", "A.FNL_PG_VAL");
        NamedStatement ns = new NamedStatement(
                TxUnit.getConnection());
        // The fixed condition keeps only rows of :UNIT_ID, and results are ordered by
        // A.PROD_CLS_ID. The parameter is bound afterwards because composeSql prepares the
        // statement.
        ProvideHelper.composeSql(ns, BASE_SQL, "A.UNIT_ID = :UNIT_ID", "", "", "A.PROD_CLS_ID", criteria, map);
        
       
        // UNIT_ID always comes from the session's OWNER_ID, so criteria can narrow the rows but
        // never reach another unit's history.
        ns.setBigDecimal("UNIT_ID", (BigDecimal) (WaiterFactory.getSession().getContext())
                .getTopic("OWNER_ID"));
        ResultSet rsx = ns.executeQuery();

        RecordSetHelper.loadFromResultSet(rsx, rs);

        ns.close();
        return true;
    } catch (Exception x) {
        // Errors are reported only through message, and the method returns false.
        ExceptionFormat.format(x, message);
    }
    return false;
}
}

/*
 * Returns deposit settlement log rows from DSL for the session's OWNER_ID unit in one hierarchy,
 * after checking the feature flag and the log view permission. Each row carries a net value, the
 * settled unit's name, code and number, and the fiscal date of its settlement document when one
 * exists.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.DepositSettleLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

public class DepositSettleLogWaiter implements DepositSettleLogHome {
    
    /**
     * Outer joins keep log rows that have no matching unit, owner link or document, leaving those
     * columns null. NET_VAL is deposits minus payments; for example, 150 and 40 give 110.
     */
    private static final String logSql = "SELECT A.UNIT_ID, A.UNIT_HIER_ID, A.TX_DATE, A.STL_UNIT_ID, A.DEP_VAL, A.PAY_VAL, (A.DEP_VAL - A.PAY_VAL) AS NET_VAL, A.POSTED, B.UNIT_NAME AS STL_UNIT_NAME, B.UNIT_CODE AS STL_UNIT_CODE, C.UNIT_NUM AS STL_UNIT_NUM, A.GEN_DATE, A.STL_DOC_NUM, D.FSCL_DATE AS STL_DATE FROM (((DSL A LEFT OUTER JOIN SYS_UNIT B ON(B.UNIT_ID = A.STL_UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.UNIT_ID = A.STL_UNIT_ID AND C.OWNER_ID = A.UNIT_ID))LEFT OUTER JOIN CAV D ON (A.UNIT_ID = D.UNIT_ID AND A.STL_DOC_NUM = D.CAV_NUM))";
    
    public boolean list(String unitHierId, Object where, VariantHolder<Object> result, VariantHolder<String> error) throws RemoteException {
        try {
            AttributeJudger.checkEnabled("CUSTOMER.SETTLE");
            BigDecimal rootUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // Permission is checked against Global.UNKNOWN_ID rather than against the root unit
            // id.
            if (! WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "DEPOSIT_SETTLE_LOG_VIEW", Global.UNKNOWN_ID, error))
                throw new Exception(error.value);
            RecordSet resultRS = (RecordSet) result.value;
            // Maps each result field to the SQL behind it. NET_VAL has no column, so it maps to
            // the subtraction itself.
            HashMap<String, Object> decodes = new HashMap<String, Object>();
            decodes.put("UNIT_ID", "A.UNIT_ID");
            decodes.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
            decodes.put("TX_DATE", "A.TX_DATE");
            decodes.put("STL_UNIT_ID", "A.STL_UNIT_ID");
            decodes.put("DEP_VAL", "A.DEP_VAL");
            decodes.put("PAY_VAL", "A.PAY_VAL");
            decodes.put("NET_VAL", "A.DEP_VAL - A.PAY_VAL");
            decodes.put("POSTED", "A.POSTED");
            decodes.put("STL_UNIT_NAME", "B.UNIT_NAME");
            decodes.put("STL_UNIT_CODE", "B.UNIT_CODE");
            decodes.put("STL_UNIT_NUM", "C.UNIT_NUM");
            decodes.put("STL_DOC_NUM", "A.STL_DOC_NUM");
            decodes.put("STL_DATE", "D.FSCL_DATE");
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // Unlike the control list, this returns only rows logged for the root unit itself, not
            // rows for its subordinates.
            ProvideHelper.composeSql(
                    ps,
                    logSql,
                    "A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID",
                    "",
                    "",
                    "A.TX_DATE, C.UNIT_NUM",
                    where,
                    decodes
            );
            // Parameters are bound after composeSql has built the statement.
            ps.setString("UNIT_HIER_ID", unitHierId);
            ps.setBigDecimal("UNIT_ID", rootUnitId);
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), resultRS);
            ps.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
    
}

/*
 * Serves the print log listing after checking the DOC_PRINT_LOG_VIEW privilege. It translates
 * client field names to qualified columns so the caller's constraint can be composed into the
 * query. Rows are limited to those whose unit is the session's owner or a shop owned by it.
 * Results are loaded into the caller's RecordSet, and errors come back through message with a
 * false return.
 */
package com.jalratro.crosslink.business.waiter;

import com.jalratro.crosslink.business.homeintf.DocPrintLogHome;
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
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * @explanation 打印记录的查询
 */
public class DocPrintLogWaiter implements DocPrintLogHome {
    /**
     * Left joins keep log rows even when the operator, shop or unit is missing, leaving those
     * columns null; SHOP is joined only for the ownership filter.
     */
    private static final String SELECT_SQL = "SELECT A.DOC_TYPE, A.DOC_UNIT_ID, D.UNIT_CODE AS DOC_UNIT_CODE, D.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM, A.PRN_SN, A.OPR_ID, A.OP_TIME, B.PRSNL_CODE AS OPR_CODE, B.FULL_NAME AS OPR_NAME FROM ((DOC_PRN_LOG A LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID=B.PRSNL_ID)) LEFT OUTER JOIN SHOP C ON (A.DOC_UNIT_ID = C.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT D ON (A.DOC_UNIT_ID = D.UNIT_ID)";

    @SuppressWarnings("unchecked")
    public boolean list(Object constraint, VariantHolder<Object> resultSet, VariantHolder<String> message) throws RemoteException {
        try {
        	if(!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "DOC_PRINT_LOG_VIEW", Global.UNKNOWN_ID, message)) {
            	throw new Exception(message.value);
            }
        	
            // Maps each client-side field name to its aliased column so constraints and ordering
            // refer to the right table.
            HashMap fieldMap = new HashMap();
            fieldMap.put("DOC_TYPE", "A.DOC_TYPE");
            fieldMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
            fieldMap.put("DOC_NUM", "A.DOC_NUM");
            fieldMap.put("PRN_SN", "A.PRN_SN");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("OPR_CODE", "B.PRSNL_CODE");
            fieldMap.put("OPR_NAME", "B.FULL_NAME");
            fieldMap.put("DOC_UNIT_CODE", "D.UNIT_CODE");
            fieldMap.put("DOC_UNIT_NAME", "D.UNIT_NAME");

            // The caller supplies the RecordSet, which is filled in place rather than replaced.
            RecordSet rs = (RecordSet)resultSet.value;
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // Both placeholders take the same owner id, matching either the unit itself or any
            // shop it owns, and results are ordered by type, unit, number and serial.
            ProvideHelper.composeSql(ps, SELECT_SQL, "DOC_UNIT_ID = :DOC_UNIT_ID_1 OR C.OWNER_ID = :DOC_UNIT_ID_2", "", "", "A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.PRN_SN", constraint, fieldMap);
            ps.setBigDecimal("DOC_UNIT_ID_1", ownerId);
            ps.setBigDecimal("DOC_UNIT_ID_2", ownerId);
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
            ps.close();
            return true;
        } catch (Exception e) {
            // Errors, including a denied privilege, are reported only through message, and the
            // method then returns false.
            ExceptionFormat.format(e, message);
        }

        return false;
    }
}

/*
 * Lists the precomputed material consumption rows of BOM_CALC for the session owner's unit, each
 * joined with its material's product code, class name, BOM number and description. list first
 * checks the MATERIAL feature and the MATERIAL_BOM_VIEW permission. ProvideHelper.composeSql then
 * combines the fixed query, a unit filter, the caller's criteria and ordering by unit and BOM
 * number, and the rows are loaded into the caller's RecordSet. Failures are reported through
 * message with a false return rather than thrown.
 */
package com.jalratro.crosslink.material.document.waiter;

import com.jalratro.crosslink.material.document.homeintf.MaterialBOMHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class MaterialBOMWaiter implements MaterialBOMHome {
    /**
     * Every join is a left outer join, so a calculation row with no matching product, class or BOM
     * still appears, with null code, name or BOM columns.
     */
    private static final String MATERIAL_BOM_QUERY =
            "SELECT A.UNIT_ID, A.BOM_ID, D.BOM_NUM, D.DESCRIPTION, "
                    + "A.MTRL_ID, B.PROD_CODE AS MTRL_CODE, C.PROD_NAME AS MTRL_NAME, "
                    + "A.MTRL_SRC, A.FLTR_COND, A.BOM_QTY_BASE, A.MIN_BASE, A.MAX_BASE, "
                    + "A.COMP_QTY, A.REQD_QTY FROM "
                    + "(((BOM_CALC A  LEFT OUTER JOIN PRODUCT B "
                    + "ON(A.MTRL_ID = B.PROD_ID)) "
                    + "LEFT OUTER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN BOM D ON(A.BOM_ID = D.BOM_ID)) ";

    // 查询某类产品的物料消耗估算
    public boolean list(Object objparams, VariantHolder<Object> resultset,
                        VariantHolder<String> message) {
        try {
            AttributeJudger.checkEnabled("MATERIAL");

            // resultset.value must already hold a RecordSet, because this method does not create
            // one before filling it.
            RecordSet rst = (RecordSet) resultset.value;
            BigDecimal binUnitId = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");

            // Pairs each result column name with the qualified column behind it in
            // MATERIAL_BOM_QUERY, and is handed to composeSql together with objparams.
            HashMap htableFieldMap = new HashMap();
            htableFieldMap.put("UNIT_ID", "A.UNIT_ID");
            htableFieldMap.put("BOM_ID", "A.BOM_ID");
            htableFieldMap.put("BOM_NUM", "D.BOM_NUM");
            htableFieldMap.put("DESCRIPTION", "D.DESCRIPTION");
            htableFieldMap.put("MTRL_ID", "A.MTRL_ID");
            htableFieldMap.put("MTRL_CODE", "B.PROD_CODE");
            htableFieldMap.put("MTRL_NAME", "C.PROD_NAME");
            htableFieldMap.put("MTRL_SRC", "A.MTRL_SRC");
            htableFieldMap.put("COMP_QTY", "A.COMP_QTY");
            htableFieldMap.put("REQD_QTY", "A.REQD_QTY");
            htableFieldMap.put("FLTR_COND", "A.FLTR_COND");
            htableFieldMap.put("BOM_QTY_BASE", "A.BOM_QTY_BASE");
            htableFieldMap.put("MIN_BASE", "A.MIN_BASE");
            htableFieldMap.put("MAX_BASE", "A.MAX_BASE");

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // A denied permission leaves its reason in message, which is rethrown so the single
            // catch reports it.
            if (!sysUserPaHome.validate(null, "MATERIAL_BOM_VIEW", Global.UNKNOWN_ID,
                    message)) {
                throw new Exception(message.value);
            }
            Connection connection = TxUnit.getConnection();
            NamedStatement namedStatement = new NamedStatement(connection);
            ProvideHelper.composeSql(namedStatement, MATERIAL_BOM_QUERY,
                    "A.UNIT_ID = :UNIT_ID", "", "", "A.UNIT_ID,D.BOM_NUM", objparams,
                    htableFieldMap);
            // The unit comes from the session's OWNER_ID, not from objparams, so the list is
            // limited to the caller's own unit. It is bound only after composeSql has built the
            // text that contains :UNIT_ID.
            namedStatement.setBigDecimal("UNIT_ID", binUnitId);
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), rst);

            namedStatement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}

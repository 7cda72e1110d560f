/*
 * Reads and saves product bill-of-material assignments in PROD_BOM, where each row links a
 * product, class or category to a BOM within a unit. getStructure returns the empty column layout,
 * and get looks up one product by id or code. list runs a filtered, permission-checked query whose
 * extra category column is driven by the PRODUCT_BOM_MAPPING_FIELD system parameter. flush checks
 * add, modify and delete permissions for the kinds of change present, saves the delta through
 * ResolveHelper and audits deletions. get throws a RemoteException on failure, while the other
 * methods return false with a message.
 */
package com.jalratro.crosslink.material.document.waiter;

import com.jalratro.crosslink.material.document.homeintf.ProductBOMHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ProductBOMWaiter implements ProductBOMHome {
    /**
     * Product name and class code fall back from the product's own class (C) to the class set
     * directly on the row (K) whenever the former is null.
     */
    private static final String PRODUCT_BOM_QUERY =
            "SELECT A.UNIT_ID, A.PROD_ID, B.PROD_CODE, "
                    + " $IIF$(C.PROD_NAME IS NULL, K.PROD_NAME, C.PROD_NAME) AS PROD_NAME, A.PROD_CLS_ID, A.PROD_CAT_ID, E.PROD_CAT_NAME, $IIF$(C.PROD_CLS_CODE IS NULL, K.PROD_CLS_CODE, C.PROD_CLS_CODE) AS PROD_CLS_CODE, A.BOM_ID, D.BOM_NUM, D.DESCRIPTION FROM "
                    + "(((((PROD_BOM A  LEFT OUTER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
                    + "LEFT OUTER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) " + "LEFT OUTER JOIN PROD_CLS K ON (A.PROD_CLS_ID = K.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN PROD_CAT E ON (A.PROD_CAT_ID = E.PROD_CAT_ID)) "
                    + "LEFT OUTER JOIN BOM D ON(A.BOM_ID = D.BOM_ID)) ";

    // 获取BOM结构
    public boolean getStructure(VariantHolder<Object> vhResultset,
                                VariantHolder<String> vhMessage) {
        try {
            // A null holder value is replaced by a new TransientRecordSet, so the caller gets a
            // set back even if it passed none; the holder itself must not be null.
            if (vhResultset.value == null) {
                vhResultset.value = new TransientRecordSet();
            }
            RecordSet rsResultset = (RecordSet) vhResultset.value;
            Connection db = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(db);
            // WHERE 1 = 2 matches no row, so only the column layout of PRODUCT_BOM_QUERY is loaded
            // into the set.
            ns.prepare(PRODUCT_BOM_QUERY + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsResultset);
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            return false;
        }
    }

    // 查询指定产品的物料清单
    public boolean get(Object objparams, VariantHolder<Object> resultset,
                       VariantHolder<String> message) throws RemoteException {

        try {

            // A null holder means the caller only wants to know whether the product exists. In
            // that case rst stays null and the final check just tests for a first row.
            if (resultset != null && resultset.value == null) {
                resultset.value = new TransientRecordSet();
            }
            RecordSet rst = resultset != null ? (RecordSet) resultset.value : null;

            Connection connection = TxUnit.getConnection();
            NamedStatement namedStatement = new NamedStatement(connection);
            BigDecimal binUnitid = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");
            String sql = PRODUCT_BOM_QUERY + "WHERE A.UNIT_ID = :UNIT_ID AND ";
            // A BigDecimal argument is taken as PROD_ID and anything else as PROD_CODE. A value
            // that is neither BigDecimal nor String fails the String cast below and comes back as
            // a RemoteException.
            if (objparams instanceof BigDecimal) {
                sql += "A.PROD_ID = :PROD_ID";
            } else {
                sql += "B.PROD_CODE = :PROD_CODE";
            }
            namedStatement.prepare(sql);
            namedStatement.setBigDecimal("UNIT_ID", binUnitid);
            if (objparams instanceof BigDecimal) {
                namedStatement.setBigDecimal("PROD_ID", (BigDecimal) objparams);
            } else {
                namedStatement.setString("PROD_CODE", (String) objparams);
            }

            ResultSet dataset = namedStatement.executeQuery();

            boolean bln;

            if (rst != null) {
                RecordSetHelper.loadFromResultSet(dataset, rst);
                // A product counts as found when at least one row was loaded; an unknown code
                // yields 0 records and so false.
                bln = rst.recordCount() > 0;
            } else {
                bln = dataset.next();
                dataset.close();
            }

            namedStatement.close();

            // The message is written only on a miss and names the field caption for id or code
            // plus the value searched. For example, MSG_UNKNOWN_OBJECT is filled with the
            // PRODUCT.PROD_CODE caption and the code.
            if (!bln) {
                message.value = MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"),
                        objparams instanceof BigDecimal ? DataModel.getDefault()
                                .getCaption("PRODUCT.PROD_ID") : DataModel.getDefault()
                                .getCaption("PRODUCT.PROD_CODE"), objparams);
            }

            return bln;

        } catch (Exception e) {
            // Unlike the other methods, get does not report failures through message but throws
            // them as a RemoteException carrying the formatted text.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    // 查询某类产品的物料清单
    public boolean list(Object objparams, VariantHolder<Object> resultset,
                        VariantHolder<String> message) {
        try {
            AttributeJudger.checkEnabled("MATERIAL");

            // As in MaterialBOMWaiter.list, the RecordSet must already be supplied in
            // resultset.value.
            RecordSet rst = (RecordSet) resultset.value;
            BigDecimal binUnitId = (BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");

            HashMap htableFieldMap = new HashMap();
            htableFieldMap.put("UNIT_ID", "A.UNIT_ID");
            htableFieldMap.put("PROD_ID", "A.PROD_ID");
            htableFieldMap.put("PROD_CODE", "B.PROD_CODE");
            htableFieldMap.put("PROD_NAME", "C.PROD_NAME");
            htableFieldMap.put("BOM_ID", "A.BOM_ID");
            htableFieldMap.put("BOM_NUM", "D.BOM_NUM");
            htableFieldMap.put("DESCRIPTION", "D.DESCRIPTION");
            // This second PROD_NAME entry replaces the C.PROD_NAME mapping above, so PROD_NAME
            // criteria apply to the same fallback expression the query selects.
            htableFieldMap.put("PROD_NAME", "$IIF$(C.PROD_NAME IS NULL, K.PROD_NAME, C.PROD_NAME)");
            htableFieldMap.put("PROD_CLS_CODE", "$IIF$(C.PROD_CLS_CODE IS NULL, K.PROD_CLS_CODE, C.PROD_CLS_CODE)");

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "PRODUCT_BOM_VIEW", Global.UNKNOWN_ID,
                    message)) {
                throw new Exception(message.value);
            }

            //Parameter
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // The parameter holds entries separated by ';', for example PROD_CAT_ID@3 as its first
            // entry.
            String mappingFieldString = sysParameterHome.getValue("PRODUCT_BOM_MAPPING_FIELD");
            String[] mappingFields = mappingFieldString.split(";");
            String sSelectClause = "";

            // only the first mapping entry is taken into account
            if (mappingFields.length != 0) {
                String mappingField = mappingFields[0];
                // Only an entry starting with PROD_CAT_ID@ adds a column. The number after @ runs
                // up to '{' when both braces appear and to the end otherwise; whatever follows '{'
                // is ignored here.
                if (mappingField.startsWith("PROD_CAT_ID@")) {
                    String indexOrIdString;
                    int indexOfPLeft = -1;
                    if (mappingField.contains("{") && mappingField.contains("}")) {
                        indexOfPLeft = mappingField.indexOf("{");
                        indexOrIdString = mappingField.substring(mappingField.indexOf("@") + 1,
                                indexOfPLeft);
                    } else {
                        indexOfPLeft = mappingField.length();
                        indexOrIdString = mappingField.substring(mappingField.indexOf("@") + 1,
                                indexOfPLeft);
                    }

                    // For example, PROD_CAT_ID@3{x} gives "3" and adds ", E.PROD_CAT_ID AS
                    // PROD_CAT_ID_3". A non-numeric id throws NumberFormatException and a zero or
                    // negative id throws IllegalArgumentException, and both end in a false return.
                    int id = Integer.parseInt(indexOrIdString);
                    if (id <= 0) {
                        throw new IllegalArgumentException();
                    }

                    sSelectClause += ", E.PROD_CAT_ID AS PROD_CAT_ID_" + id;
                }
            }

            // This is the same text as PRODUCT_BOM_QUERY except that the optional category column
            // is inserted before FROM, so its joins and aliases must stay in step with that
            // constant.
            String sql = "SELECT A.UNIT_ID, A.PROD_ID, B.PROD_CODE,"
                         +" $IIF$(C.PROD_NAME IS NULL, K.PROD_NAME, C.PROD_NAME) AS PROD_NAME, A.PROD_CLS_ID, A.PROD_CAT_ID, E.PROD_CAT_NAME,"
                         +" $IIF$(C.PROD_CLS_CODE IS NULL, K.PROD_CLS_CODE, C.PROD_CLS_CODE) AS PROD_CLS_CODE,"
                         +" A.BOM_ID, D.BOM_NUM, D.DESCRIPTION" + sSelectClause + " FROM "
                         + "(((((PROD_BOM A  LEFT OUTER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
                         + "LEFT OUTER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                         + "LEFT OUTER JOIN PROD_CLS K ON (A.PROD_CLS_ID = K.PROD_CLS_ID)) "
                         + "LEFT OUTER JOIN PROD_CAT E ON (A.PROD_CAT_ID = E.PROD_CAT_ID)) "
                         + "LEFT OUTER JOIN BOM D ON(A.BOM_ID = D.BOM_ID)) ";

            Connection connection = TxUnit.getConnection();
            NamedStatement namedStatement = new NamedStatement(connection);
            ProvideHelper.composeSql(namedStatement, sql, "A.UNIT_ID = :UNIT_ID", "", "",
                    "A.UNIT_ID, B.PROD_CODE", objparams, htableFieldMap);
            // The unit filter is bound after composeSql, as in MaterialBOMWaiter, and comes from
            // the session. Results are ordered by unit and then by product code.
            namedStatement.setBigDecimal("UNIT_ID", binUnitId);
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), rst);
            namedStatement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    // 保存某类产品的物料清单
    public boolean flush(Object changes, VariantHolder<Object> returnvalue,
                         VariantHolder<String> vhMessage) {
        try {

            // Each flag makes sure a permission is checked at most once, however many rows share
            // that change state.
            boolean bAdd = false, bModify = false, bDelete = false;
            DeltaRecordSet deltaRecordSet = (DeltaRecordSet) changes;
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
                // Rows in state 1 need PRODUCT_BOM_ADD, state 2 needs PRODUCT_BOM_MODIFY and state
                // 3 needs PRODUCT_BOM_DELETE. A denial throws before anything is saved.
                if (deltaRecordSet.getState(i) == 1 && !bAdd) {
                    if (!sysUserPaHome.validate(null, "PRODUCT_BOM_ADD",
                            Global.UNKNOWN_ID, vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }
                    bAdd = true;
                }
                if (deltaRecordSet.getState(i) == 2 && !bModify) {
                    if (!sysUserPaHome.validate(null, "PRODUCT_BOM_MODIFY",
                            Global.UNKNOWN_ID, vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }
                    bModify = true;
                }
                if (deltaRecordSet.getState(i) == 3 && !bDelete) {
                    if (!sysUserPaHome.validate(null, "PRODUCT_BOM_DELETE",
                            Global.UNKNOWN_ID, vhMessage)) {
                        throw new Exception(vhMessage.value);
                    }
                    bDelete = true;
                }

                // Once all three permissions have passed, the remaining rows cannot add a check,
                // so the scan stops early.
                if (bAdd && bModify && bDelete) {
                    break;
                }
            }
            // -----权限判断结束---
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "PROD_BOM";
            resolveHelper.childTables = null;
            resolveHelper.option = 1;

            // Saving happens only after every needed permission has passed; changes is the same
            // object as deltaRecordSet.
            resolveHelper.save((DeltaRecordSet) changes);

            returnvalue.value = null;
            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            // Deleted rows are audited after the save, using the owner code and the row's
            // PROD_CODE taken from getNewRecord.
            for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
                if (deltaRecordSet.getState(i) == 3) {
                    sysAuditHome.audit(null, "PRODUCT_BOM_DELETE", new Object[]{
                            WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                            deltaRecordSet.getNewRecord(i).getField("PROD_CODE").getString()});
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhMessage);
            // Any failure, including one in the audit after the save has run, requests a rollback
            // of the current transaction before false is returned.
            TxUnit.setRollback();
            return false;
        }
    }
}

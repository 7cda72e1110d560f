/*
 * Maintains EX_SYS_CUST, which pairs an external system id and external customer code with an
 * internal customer and owner. Reads join each pair to CUST, SYS_PRSNL_OWNER and SYS_PRSNL to add
 * the customer code, number, name and type. getStructure returns only the column layout, and get
 * fetches one pair by its two keys. list returns the current owner's pairs after a feature check
 * and a permission check. flush checks permission once per kind of change, saves the delta to
 * EX_SYS_CUST and writes an audit entry for each deleted row. Every method works on
 * TxUnit.getConnection(), and only flush, the one method that writes, flags the transaction for
 * rollback on failure.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.ExternalSystemCustomerHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ExternalSystemCustomerWaiter implements ExternalSystemCustomerHome {
    /**
     * Inner joins throughout, so a pair whose customer, owner link or personnel row is absent is
     * never returned. CUST must match on both CUST_ID and OWNER_ID.
     */
    private final static String BASE_SQL =
            "SELECT A.EX_SYS_ID, A.EX_CUST_CODE, A.CUST_ID, A.CUST_OWNER_ID, Y1.PRSNL_CODE AS CUST_CODE, Y.PRSNL_NUM AS CUST_NUM, Y1.FULL_NAME AS CUST_NAME, B.CUST_TYPE FROM (((EX_SYS_CUST A INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL_OWNER Y ON (B.OWNER_ID = Y.OWNER_ID AND B.CUST_ID = Y.PRSNL_ID)) INNER JOIN SYS_PRSNL Y1 ON (A.CUST_ID = Y1.PRSNL_ID)) ";

    /**
     * With a null holder nothing is queried and the result is still true. Otherwise the result
     * set's columns are loaded into the holder's RecordSet, which is created if the holder's value
     * is null.
     */
    public boolean getStructure(VariantHolder<Object> structure,
            VariantHolder<String> errText) {
        try {
            // 返回值Table指针初始化
            if (structure != null && structure.value == null) {
                structure.value = new TransientRecordSet();
            }
            RecordSet ds = structure != null ? (RecordSet) structure.value
                    : null;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // 创建返回取得的数据Table结构
            if (ds != null) {
                // WHERE 1 = 2 matches no row, so loading the result gives the caller the columns
                // with no records.
                String sql =
                        "SELECT A.EX_SYS_ID, A.EX_CUST_CODE, A.CUST_ID, A.CUST_OWNER_ID, Y1.PRSNL_CODE AS CUST_CODE, Y.PRSNL_NUM AS CUST_NUM, Y1.FULL_NAME AS CUST_NAME, B.CUST_TYPE FROM (((EX_SYS_CUST A INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL_OWNER Y ON (B.OWNER_ID = Y.OWNER_ID AND B.CUST_ID = Y.PRSNL_ID)) INNER JOIN SYS_PRSNL Y1 ON (A.CUST_ID = Y1.PRSNL_ID))  WHERE 1 = 2";
                ns.prepare(sql);
                ResultSet rs = ns.executeQuery();

                RecordSetHelper.loadFromResultSet(rs, ds);
            }

            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);

            return false;
        }
    }

    /**
     * objParam must be an Object[] of two Strings, the external system id at index 0 and the
     * external customer code at index 1. A miss is thrown, never returned, so this method either
     * returns true or raises a RemoteException; errText is left untouched.
     */
    public boolean get(Object objParam, VariantHolder<Object> structure,
            VariantHolder<String> errText) throws RemoteException {
        try {
            // 返回值Table指针初始化
            if (structure != null && structure.value == null) {
                structure.value = new TransientRecordSet();
            }
            RecordSet ds = structure != null ? (RecordSet) structure.value
                    : null;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            String sql =
                    "SELECT A.EX_SYS_ID, A.EX_CUST_CODE, A.CUST_ID, A.CUST_OWNER_ID, Y1.PRSNL_CODE AS CUST_CODE, Y.PRSNL_NUM AS CUST_NUM, Y1.FULL_NAME AS CUST_NAME, B.CUST_TYPE FROM (((EX_SYS_CUST A INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)) INNER JOIN SYS_PRSNL_OWNER Y ON (B.OWNER_ID = Y.OWNER_ID AND B.CUST_ID = Y.PRSNL_ID)) INNER JOIN SYS_PRSNL Y1 ON (A.CUST_ID = Y1.PRSNL_ID)) WHERE A.EX_SYS_ID = :EX_SYS_ID AND A.EX_CUST_CODE = :EX_CUST_CODE";
            ns.prepare(sql);

            ns.setString("EX_SYS_ID", (String) ((Object[]) objParam)[0]);
            ns.setString("EX_CUST_CODE", (String) ((Object[]) objParam)[1]);

            boolean ret = false;

            ResultSet rs = ns.executeQuery();

            if (ds != null) {
                RecordSetHelper.loadFromResultSet(rs, ds);
                ret = ds.recordCount() > 0;
            } else {
                // Here only existence matters, and the result set is closed directly because no
                // loader reads it.
                ret = rs.next();
                rs.close();
            }

            ns.close();

            // The unknown-object message takes the EX_SYS_CUST caption as argument 0 and the
            // external customer code as argument 1.
            if (ret == false) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault()
                                .getCaption("EX_SYS_CUST"),
                        (String) ((Object[]) objParam)[1]));
            }

            return ret;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Fails with false and text in errText when the RETAIL.EXTERNAL check throws or the view
     * permission is refused. list.value must already hold a RecordSet; objParam goes through to
     * composeSql unchanged.
     */
    public boolean list(Object objParam, VariantHolder<Object> list,
            VariantHolder<String> errText) {
        try {

            AttributeJudger.checkEnabled("RETAIL.EXTERNAL");

            RecordSet ds = (RecordSet) list.value;

            // A refused permission leaves its reason in errText, and rethrowing it routes it
            // through the common catch block, which formats it back into errText.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "EXTERNAL_SYSTEM_CUSTOMER_VIEW",
                            Global.UNKNOWN_ID, errText))
                throw new Exception(errText.value);

            // 字段映射Map
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("EX_SYS_ID", "A.EX_SYS_ID");
            map.put("CUST_ID", "A.CUST_ID");
            map.put("EX_CUST_CODE", "A.EX_CUST_CODE");
            map.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
            map.put("CUST_NUM", "Y.PRSNL_NUM");
            map.put("CUST_NAME", "Y1.FULL_NAME");
            map.put("CUST_CODE", "Y1.PRSNL_CODE");
            map.put("CUST_TYPE", "B.CUST_TYPE");

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Keeps only rows of the session owner whose customer status and personnel status both
            // differ from D; the three named parameters are bound after this call has put them in
            // the statement.
            ProvideHelper.composeSql(ns, BASE_SQL,
                    "CUST_OWNER_ID = :CUST_OWNER_ID AND B.CUST_STATUS <> :CUST_STATUS AND Y1.PRSNL_STATUS <> :PRSNL_STATUS",
                    "",
                    "",
                    "A.EX_SYS_ID, A.EX_CUST_CODE",
                    objParam,
                    map);

            // The session context topic OWNER_ID must be a BigDecimal, or the cast fails and list
            // returns false.
            ns
                    .setBigDecimal("CUST_OWNER_ID", (BigDecimal) WaiterFactory
                            .getSession().getContext().getTopic("OWNER_ID"));

            ns.setString("CUST_STATUS", "D");
            ns.setString("PRSNL_STATUS", "D");

            ResultSet rs = ns.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, ds);

            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);

            return false;
        }
    }

    /**
     * dataSet must be a DeltaRecordSet, with each record's state read as 1, 2 or 3 to pick the
     * add, modify or delete permission. After a successful save list.value is set to null.
     */
    public boolean flush(Object dataSet, VariantHolder<Object> list,
            VariantHolder<String> errText) {
        try {
            // Each flag makes its permission check run at most once per flush. For example, states
            // 1,1,2,1,3 check ADD at record 0, MODIFY at record 2 and DELETE at record 4, and the
            // loop then breaks.
            boolean hasAdd = false, hasModify = false, hasDelete = false;

            DeltaRecordSet ds = (DeltaRecordSet) dataSet;

            SysUserPaHome userPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            for (int i = 0; i < ds.recordCount(); i++) {
                if (ds.getState(i) == 1
                        && !hasAdd) {
                    if (!userPa.validate(null, "EXTERNAL_SYSTEM_CUSTOMER_ADD",
                            Global.UNKNOWN_ID, errText))
                        throw new Exception(errText.value);
                    hasAdd = true;
                }

                if (ds.getState(i) == 2
                        && !hasModify) {
                    if (!userPa.validate(null,
                            "EXTERNAL_SYSTEM_CUSTOMER_MODIFY",
                            Global.UNKNOWN_ID, errText))
                        throw new Exception(errText.value);
                    hasModify = true;
                }

                if (ds.getState(i) == 3
                        && !hasDelete) {
                    if (!userPa.validate(null,
                            "EXTERNAL_SYSTEM_CUSTOMER_DELETE",
                            Global.UNKNOWN_ID, errText))
                        throw new Exception(errText.value);
                    hasDelete = true;
                }

                if (hasAdd && hasModify && hasDelete)
                    break;
            }
            // All rows are saved to EX_SYS_CUST only after every permission the delta needs has
            // passed.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();

            // 表名
            rh.table = "EX_SYS_CUST";

            // 操作选项
            rh.option = 1;

            rh.save((DeltaRecordSet) dataSet);

            list.value = null;

            // 写删除审计
            SysAuditHome _audit = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            // Audit entries are written after the save, so they are reached only if the save did
            // not throw. Each deleted record yields one entry carrying the EX_CUST_CODE read
            // through getNewRecord.
            for (int i = 0; i < ds.recordCount(); i++) {
                if (ds.getState(i) == 3) {
                    _audit.audit(null, "EXTERNAL_SYSTEM_CUSTOMER_DELETE", ds
                            .getNewRecord(i).getField("EX_CUST_CODE")
                            .getString());
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);
            // Flags the TxUnit transaction for rollback, so a failed permission check, save or
            // audit returns false with the transaction marked.
            TxUnit.setRollback();

            return false;
        }
    }
}

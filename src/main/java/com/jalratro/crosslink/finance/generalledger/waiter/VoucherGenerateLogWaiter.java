/*
 * Reads voucher-generation log records for the session's owner unit, either alone or together with
 * units below it in a named unit hierarchy, and fetches one log with its source documents and
 * resulting vouchers. Every method takes its connection from TxUnit and writes rows into
 * RecordSets the caller passes in a VariantHolder. Failures never propagate: any exception is
 * turned into errorMessage by ExceptionFormat, and the method returns false. The two list methods
 * first check the general-ledger feature and the VOUCHER_GENERATE_LOG_VIEW permission; get does no
 * such check.
 */
package com.jalratro.crosslink.finance.generalledger.waiter;

import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherGenerateLogHome;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class VoucherGenerateLogWaiter implements VoucherGenerateLogHome {
    public VoucherGenerateLogWaiter() {
    }

    /**
     * Base log query with no WHERE clause; callers append one or pass it to composeSql. The inner
     * join drops logs whose unit has no SYS_UNIT row. The outer joins leave the operator and
     * modifier number and name null when no personnel row matches. The personnel number is taken
     * per owner unit, A.UNIT_ID.
     */
    private static final String voucherGenLogSql =
        "SELECT A.UNIT_ID, B.UNIT_NAME, B.UNIT_CODE, A.VCH_GEN_ID, A.OPR_ID," +
            "D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CANCELLED, " +
            "A.MDR_ID, F.PRSNL_NUM AS MDR_NUM, G.FULL_NAME AS MDR_NAME, A.REMARKS " +
            "FROM (((((VCH_GEN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.MDR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL G ON (A.MDR_ID = G.PRSNL_ID)) ";
    private static final String voucherGenSrcSql =
        "SELECT A.UNIT_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, B.UNIT_NAME AS SRC_DOC_UNIT_NAME, " +
            "B.UNIT_CODE AS SRC_DOC_UNIT_CODE, A.SRC_DOC_NUM  " +
            "FROM (VCH_GEN_SRC A INNER JOIN SYS_UNIT B ON(A.SRC_DOC_UNIT_ID = B.UNIT_ID))";
    /**
     * B joins on A.UNIT_ID, so UNIT_NAME and UNIT_CODE describe the log's unit, not the unit in
     * VCH_UNIT_ID.
     */
    private static final String voucherGenRsltSql =
        "SELECT A.UNIT_ID, A.VCH_GEN_ID,A.VCH_UNIT_ID, B.UNIT_NAME, B.UNIT_CODE, A.VCH_NUM " +
            "FROM (VCH_GEN_RSLT A INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID))";

    /**
     * With upperUnitCode null, lists only the owner unit's logs. Otherwise it lists the owner unit
     * and every unit below it in hierarchy upperUnitCode, and without full access it narrows that
     * set further. data.value must already hold a RecordSet that receives the rows, ordered by
     * unit code and then log ID.
     */
    public boolean listLower(String upperUnitCode, Object condition,
                             VariantHolder<Object> data,
                             VariantHolder<String> errorMessage) throws
        RemoteException {
        try {
            AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
            VariantHolder authenticationPassed = new VariantHolder(), bossIDs =
                new VariantHolder();
            // After this call the code reads authenticationPassed as a Boolean full-access flag
            // and bossIDs as a BigDecimal[]. A false result is rethrown so that the catch block
            // reports it and the method returns false.
            boolean authenticationResult = WaiterFactory.
                getWaiter(SysUserPaHome.class).
                examine(null, "VOUCHER_GENERATE_LOG_VIEW",
                        authenticationPassed, bossIDs, errorMessage);
            if (!authenticationResult) {
                throw new Exception(errorMessage.value);
            }

            RecordSet designatedRecords = (RecordSet) data.value;

            // Handed to composeSql together with condition; keys are caller field names and values
            // are the table-qualified columns they stand for.
            HashMap fieldMap = new HashMap();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("VCH_GEN_ID", "A.VCH_GEN_ID");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("MDR_ID", "A.MDR_ID");
            fieldMap.put("REMARKS", "A.REMARKS");
            fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
            fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
            fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
            fieldMap.put("VCH_UNIT_ID", "C.VCH_UNIT_ID");
            fieldMap.put("VCH_NUM", "C.VCH_NUM");

            NamedStatement nSt = new NamedStatement(TxUnit.getConnection());
            BigDecimal ownID = (BigDecimal) (WaiterFactory.getSession().
                                             getContext().getTopic("OWNER_ID"));
            // Holds the owner unit's HIERARCHY path; it stays null when the owner unit has no row
            // in that hierarchy.
            String hier = null;
            StringBuilder sb = new StringBuilder(voucherGenLogSql);
            // Z is joined only when a hierarchy is given, because only that branch's WHERE text
            // refers to Z.
            if (upperUnitCode != null) {
                sb.append(" INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_ID = Z.UNIT_ID)");
            }
            String SW = sb.toString();
            StringBuffer AW = new StringBuffer();
            if (upperUnitCode == null) {
                AW.append("A.UNIT_ID = :UNIT_ID");
            }
            else {
                // This lookup runs on nSt before the main query is composed, so the main query's
                // prepare replaces it.
                nSt.prepare(
                    "SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
                nSt.setString("UNIT_HIER_ID", upperUnitCode);
                nSt.setBigDecimal("UNIT_ID", ownID);
                ResultSet rs = nSt.executeQuery();
                if (rs.next()) {
                    hier = rs.getString("HIERARCHY");
                }
                rs.close();

                // A row matches when it is the owner unit, or when its path starts with the
                // owner's path plus its ID and '|'. For example, hier "1|5|" with owner 9 gives
                // the pattern "1|5|9|%", which matches "1|5|9|" and "1|5|9|12|".
                AW.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND (Z.UNIT_ID=:UNIT_ID");
                AW.append(" OR Z.HIERARCHY LIKE :HIERARCHY)");
            }
            // Without full access, restrict to the units (and their subordinates) the user may view
            if ( !( (Boolean) authenticationPassed.value).booleanValue() &&
                upperUnitCode != null) {
                // IDs are written into the IN list as literal text; IDs 3 and 7 give "IN (3,7)".
                BigDecimal[] IDs = (BigDecimal[]) bossIDs.value;

                StringBuffer hierarchyStatement = new StringBuffer();
                hierarchyStatement.append("SELECT A.UNIT_ID, A.HIERARCHY ");
                hierarchyStatement.append("FROM SYS_UNIT_HIER_DTL A ");
                hierarchyStatement.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");

                for (int Index = 0; Index < IDs.length; Index++) {
                    if (Index > 0) {
                        hierarchyStatement.append(",");
                    }
                    hierarchyStatement.append(IDs[Index]);
                }

                hierarchyStatement.append(")");

                nSt.prepare(hierarchyStatement.toString());
                nSt.setString("UNIT_HIER_ID", upperUnitCode);
                RecordSet hierarchyTable = new RecordSet();
                RecordSetHelper.loadFromResultSet(nSt.executeQuery(),
                                                  hierarchyTable);

                // Adds a further ANDed condition: the owner unit, or any boss unit, or any unit
                // below a boss unit. Boss unit 7 with path "1|" adds "OR Z.UNIT_ID = 7 OR
                // Z.HIERARCHY LIKE '1|7|%'". These values are inlined, so they need no bound
                // parameters.
                AW.append(" AND (Z.UNIT_ID = " + ownID);

                for (int Index2 = 0; Index2 < hierarchyTable.recordCount();
                             Index2++) {
                    BigDecimal ID = hierarchyTable.getRecord(Index2)
                        .getField("UNIT_ID").
                        getNumber();
                    String hierarchy = hierarchyTable.getRecord(Index2).
                        getField("HIERARCHY").
                        getString();

                    AW.append(" OR Z.UNIT_ID = " + ID + " OR Z.HIERARCHY LIKE '" +
                              hierarchy + ID + '|' + "%'");
                }
                AW.append(")");

            }
            // composeSql receives nSt, and the placeholders in AW are bound only after it returns.
            // Rows are ordered by unit code and then log ID.
            ProvideHelper.composeSql(nSt, SW, AW.toString(),
                                     "", "", "B.UNIT_CODE, A.VCH_GEN_ID",
                                     condition, fieldMap);

            // These bindings must match the placeholders chosen by the same upperUnitCode test
            // above: UNIT_ID alone, or UNIT_HIER_ID, UNIT_ID and HIERARCHY.
            if (upperUnitCode == null) {
                nSt.setBigDecimal("UNIT_ID", ownID);
            }
            else {
                nSt.setString("UNIT_HIER_ID", upperUnitCode);
                nSt.setBigDecimal("UNIT_ID", ownID);
                nSt.setString("HIERARCHY",
                              hier + ownID + '|' + "%");
            }

            // Loads the rows into the RecordSet passed in data.value.
            RecordSetHelper.loadFromResultSet(nSt.executeQuery(),
                                              designatedRecords);

            nSt.close();
            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    /**
     * key must be an Object[] of {unit ID, log ID}. With data null, only existence is checked.
     * With data.value null, three new TransientRecordSets are created for log, sources and results
     * and handed back in data. A caller-supplied array is used as it stands, and a null element
     * skips that query.
     */
    public boolean get(Object key, VariantHolder<Object> data,
                       VariantHolder<String> errorMessage) throws
        RemoteException {
        try {
            Object[] compositeID = (Object[]) key;
            BigDecimal unitID = (BigDecimal) compositeID[0];
            BigDecimal vchgenID = (BigDecimal) compositeID[1];

            if (data != null && data.value == null) {
                data.value = new RecordSet[] {
                             new TransientRecordSet(),
                             new TransientRecordSet(),
                             new TransientRecordSet()};
            }
            RecordSet logRecord = data == null ? null : ( (RecordSet[]) data.
                value)[0];
            RecordSet srcRecord = data == null ? null : ( (RecordSet[]) data.
                value)[1];
            RecordSet rsltRecord = data == null ? null : ( (RecordSet[]) data.
                value)[2];

            Connection junction = TxUnit.getConnection();

            NamedStatement nSt = new NamedStatement(junction);
            nSt.prepare(voucherGenLogSql
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.VCH_GEN_ID = :VCH_GEN_ID");
            nSt.setBigDecimal("UNIT_ID", unitID);
            nSt.setBigDecimal("VCH_GEN_ID", vchgenID);
            ResultSet rS = nSt.executeQuery();
            boolean exist;
            // Existence comes from the loaded row count, or from rS.next() when no log set is
            // wanted.
            if (logRecord != null) {

                RecordSetHelper.loadFromResultSet(rS, logRecord);
                exist = logRecord.recordCount() > 0;
            }
            else {
                exist = rS.next();
            }

            // The source and result queries run even when the log is missing; they simply return
            // empty sets.
            if (srcRecord != null) {
                nSt.prepare(voucherGenSrcSql
                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.VCH_GEN_ID = :VCH_GEN_ID");
                nSt.setBigDecimal("UNIT_ID", unitID);
                nSt.setBigDecimal("VCH_GEN_ID", vchgenID);
                RecordSetHelper.loadFromResultSet(nSt.executeQuery(),
                                                  srcRecord);

            }

            if(rsltRecord != null){
              nSt.prepare(voucherGenRsltSql
                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.VCH_GEN_ID = :VCH_GEN_ID");
                nSt.setBigDecimal("UNIT_ID", unitID);
                nSt.setBigDecimal("VCH_GEN_ID", vchgenID);
                RecordSetHelper.loadFromResultSet(nSt.executeQuery(),
                                                  rsltRecord);
            }

            // A missing log is not an exception. The method fills errorMessage from the
            // MSG_UNKNOWN_OBJECT sentence, with the VCH_GEN caption and the log ID, and returns
            // false.
            if (! (exist)) {
                errorMessage.value = MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_UNKNOWN_OBJECT"),
                    new Object[] {
                    DataModel.getDefault().getCaption("VCH_GEN"),
                    vchgenID});
            }
            nSt.close();
            return exist;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    /**
     * Lists only the owner unit's logs, ordered by log ID, with no hierarchy handling. The
     * permission is validated against Global.UNKNOWN_ID rather than the examine call used by
     * listLower.
     */
    public boolean list(Object condition, VariantHolder<Object> data,
                        VariantHolder<String> errorMessage) throws
        RemoteException {
        try {
            AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
            if (! WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "VOUCHER_GENERATE_LOG_VIEW",
                         Global.UNKNOWN_ID, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            HashMap fieldMap = new HashMap();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("VCH_GEN_ID", "A.VCH_GEN_ID");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("MDR_ID", "A.MDR_ID");
            fieldMap.put("REMARKS", "A.REMARKS");
            fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
            fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
            fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
            fieldMap.put("VCH_UNIT_ID", "C.VCH_UNIT_ID");
            fieldMap.put("VCH_NUM", "C.VCH_NUM");

            RecordSet designatedRecord = (RecordSet) data.value;
            NamedStatement nSt = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(nSt,
                                     voucherGenLogSql,
                                     "A.UNIT_ID = :UNIT_ID"
                                     , "", "", "A.VCH_GEN_ID",
                                     condition, fieldMap);
            // Binds the UNIT_ID placeholder from the fixed WHERE text to the session's OWNER_ID;
            // this must come after composeSql.
            nSt.setBigDecimal("UNIT_ID",
                              (BigDecimal) (WaiterFactory.getSession().
                                            getContext().
                                            getTopic("OWNER_ID")));
            RecordSetHelper.loadFromResultSet(nSt.executeQuery(),
                                              designatedRecord);

            nSt.close();
            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }
}

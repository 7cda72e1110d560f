package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.DelivererTdfEventHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class DelivererTdfEventWaiter implements DelivererTdfEventHome {
    public boolean list(Object condition, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            // The permission check runs first and its failure text is rethrown, so an unauthorized
            // caller gets the validator's message and no query is run.
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "DELIVERER_TDF_EVENT_VIEW", Global.UNKNOWN_ID, message)) {
                throw new Exception((String)message.value);
            }
            
            BigDecimal currentUnitId = (BigDecimal)
             WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            RecordSet result1 = (RecordSet)result.value;
            // This maps the client-side field names to qualified SQL expressions so that
            // composeSql can translate filter and order conditions. DOC_DATE maps to an alias R
            // that the FROM clause never joins, and TDF_STL_MTHD is selected but has no entry
            // here.
            HashMap fMap = new HashMap();
            fMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
            fMap.put("DELIV_DOC_TYPE", "A.DELIV_DOC_TYPE");
            fMap.put("DELIV_DOC_NUM", "A.DELIV_DOC_NUM");
            fMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
            fMap.put("RCV_DOC_TYPE", "A.RCV_DOC_TYPE");
            fMap.put("RCV_DOC_NUM", "A.RCV_DOC_NUM");
            fMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
            fMap.put("TTL_RCV_QTY", "A.TTL_RCV_QTY");
            fMap.put("DR_DIFF_JGD", "A.DR_DIFF_JGD");
            fMap.put("RSP_UNIT", "A.RSP_UNIT");
            fMap.put("PROGRESS", "A.PROGRESS");
            fMap.put("JOIN_TIME", "A.JOIN_TIME");
            fMap.put("DELIV_CHKR_ID", "A.DELIV_CHKR_ID");
            fMap.put("DELIV_CHK_TIME", "A.DELIV_CHK_TIME");
            fMap.put("RCV_CHKR_ID", "A.RCV_CHKR_ID");
            fMap.put("RCV_CHK_TIME", "A.RCV_CHK_TIME");
            fMap.put("HDLR_ID", "A.HDLR_ID");
            fMap.put("HDL_TIME", "A.HDL_TIME");
            fMap.put("CLSR_ID", "A.CLSR_ID");
            fMap.put("CLS_TIME", "A.CLS_TIME");
            fMap.put("REMARKS", "A.REMARKS");
            fMap.put("DELIV_UNIT_NAME", "B.UNIT_NAME");
            fMap.put("DELIV_UNIT_NUM", "C.UNIT_NUM");
            fMap.put("RCV_UNIT_NAME", " D.UNIT_NAME");
            fMap.put("RCV_UNIT_NUM", "E.UNIT_NUM");
            fMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
            fMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
            fMap.put("RCV_WAREH_NAME", "H.UNIT_NAME");
            fMap.put("RCV_WAREH_NUM", "I.UNIT_NUM");
            fMap.put("DELIV_CHKR_NAME", "J.FULL_NAME");
            fMap.put("DELIV_CHKR_NUM", "K.PRSNL_NUM");
            fMap.put("RCV_CHKR_NAME", "L.FULL_NAME");
            fMap.put("RCV_CHKR_NUM", "M.PRSNL_NUM");
            fMap.put("HDLR_NAME", "N.FULL_NAME");
            fMap.put("HDLR_NUM", "O.PRSNL_NUM");
            fMap.put("CLSR_NAME", "P.FULL_NAME");
            fMap.put("CLSR_NUM", "Q.PRSNL_NUM");
            fMap.put("DOC_DATE", "R.DOC_DATE");
            
            StringBuffer callerStatement = new StringBuffer();
            // The sixteen opening parentheses in the $@ACCESS@ token must match the sixteen joins
            // below, each ending in ")$@ACCESS@)$". If you add or remove a join, change this count
            // too.
            callerStatement.append("SELECT A.DELIV_UNIT_ID, A.DELIV_DOC_TYPE, A.DELIV_DOC_NUM, A.RCV_UNIT_ID, A.RCV_DOC_TYPE, A.RCV_DOC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.TTL_DELIV_QTY, A.TTL_RCV_QTY, A.DR_DIFF_JGD, A.RSP_UNIT, A.TDF_STL_MTHD, A.PROGRESS, A.JOIN_TIME, A.DELIV_CHKR_ID, A.DELIV_CHK_TIME, A.RCV_CHKR_ID, A.RCV_CHK_TIME, A.HDLR_ID, A.HDL_TIME, A.CLSR_ID, A.CLS_TIME, A.REMARKS, B.UNIT_NAME AS DELIV_UNIT_NAME, C.UNIT_NUM AS DELIV_UNIT_NUM, D.UNIT_NAME AS RCV_UNIT_NAME, E.UNIT_NUM AS RCV_UNIT_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS RCV_WAREH_NAME, I.UNIT_NUM AS RCV_WAREH_NUM, J.FULL_NAME AS DELIV_CHKR_NAME, K.PRSNL_NUM AS DELIV_CHKR_NUM, L.FULL_NAME AS RCV_CHKR_NAME, M.PRSNL_NUM AS RCV_CHKR_NUM, N.FULL_NAME AS HDLR_NAME, O.PRSNL_NUM AS HDLR_NUM, P.FULL_NAME AS CLSR_NAME, Q.PRSNL_NUM AS CLSR_NUM, Z.OWNER_ID FROM $@ACCESS@((((((((((((((((($");
            // The derived UNIT_ID is DELIV_UNIT_ID when RSP_UNIT is 'D' and RCV_UNIT_ID otherwise.
            // The joins to the handler (O) and closer (Q) owner records use it, so their numbers
            // come from the responsible unit's side.
            callerStatement.append("(SELECT DELIV_UNIT_ID, DELIV_DOC_TYPE, DELIV_DOC_NUM, RCV_UNIT_ID, RCV_DOC_TYPE, RCV_DOC_NUM, DELIV_WAREH_ID, RCV_WAREH_ID, TTL_DELIV_QTY, TTL_RCV_QTY, DR_DIFF_JGD, RSP_UNIT, $IIF$(RSP_UNIT ='D', DELIV_UNIT_ID, RCV_UNIT_ID) AS UNIT_ID, TDF_STL_MTHD, PROGRESS, JOIN_TIME, DELIV_CHKR_ID, DELIV_CHK_TIME, RCV_CHKR_ID, RCV_CHK_TIME, HDLR_ID, HDL_TIME, CLSR_ID, CLS_TIME, REMARKS FROM TRAN_DIFF_EVT");
            callerStatement.append(") A");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT B ON (B.UNIT_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT_OWNER C ON (C.UNIT_ID = A.DELIV_UNIT_ID AND C.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT D ON (D.UNIT_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT_OWNER E ON (E.UNIT_ID = A.RCV_UNIT_ID AND E.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT F ON (F.UNIT_ID = A.DELIV_WAREH_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT_OWNER G ON (G.UNIT_ID = A.DELIV_WAREH_ID AND G.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("WAREH Z ON (Z.WAREH_ID = A.DELIV_WAREH_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT H ON (H.UNIT_ID = A.RCV_WAREH_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_UNIT_OWNER I ON (I.UNIT_ID = A.RCV_WAREH_ID AND I.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL J ON (J.PRSNL_ID = A.DELIV_CHKR_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL_OWNER K ON (K.PRSNL_ID = A.DELIV_CHKR_ID AND K.OWNER_ID = A.DELIV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL L ON (L.PRSNL_ID = A.RCV_CHKR_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL_OWNER M ON (M.PRSNL_ID = A.RCV_CHKR_ID AND M.OWNER_ID = A.RCV_UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL N ON (N.PRSNL_ID = A.HDLR_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL_OWNER O ON (O.PRSNL_ID = A.HDLR_ID AND O.OWNER_ID = A.UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL P ON (P.PRSNL_ID = A.CLSR_ID)$@ACCESS@)$");
            callerStatement.append(" LEFT OUTER JOIN ");
            callerStatement.append("SYS_PRSNL_OWNER Q ON (Q.PRSNL_ID = A.CLSR_ID AND Q.OWNER_ID = A.UNIT_ID)$@ACCESS@)$");
            callerStatement.append(" ");
            
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            String temp = callerStatement.toString();
            StringBuffer calleeWhere = new StringBuffer();
            // The rows are limited to events whose delivering warehouse belongs to the session
            // owner through Z. Any event without a matching WAREH row has a null Z.OWNER_ID and is
            // therefore never listed.
            calleeWhere.append("Z.OWNER_ID = ");
            calleeWhere.append(currentUnitId);
            calleeWhere.append(" ");
            String calleeOrder = "";
            String defaultOrder = "";
            String dctName = "A.DELIV_DOC_NUM";
            Object finalCondition = condition;
            ProvideHelper.composeSql(namedStatement, temp, calleeWhere.toString(), calleeOrder, defaultOrder, dctName, finalCondition, fMap);
            java.sql.ResultSet expResult = namedStatement.executeQuery();
            // The rows are loaded into the RecordSet the caller passed in result.value, so that
            // value must already hold a RecordSet.
            RecordSetHelper.loadFromResultSet(expResult, result1);
            namedStatement.close();
            return true;
        } catch (Exception paramName) {
            ExceptionFormat.format(paramName, message);
            return false;
        }
    }
    
    public boolean judge(Object key, Object fields, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "DELIVERER_TDF_EVENT_JUDGE", Global.UNKNOWN_ID, message)) {
                throw new Exception((String)message.value);
            }
            
            // Key layout shared by every mutator here: [0] is DELIV_UNIT_ID as BigDecimal, [1] is
            // DELIV_DOC_TYPE, and [2] is DELIV_DOC_NUM. A key with any other shape fails on the
            // cast and is reported through message.
            BigDecimal callerDelivUnitId = (BigDecimal)((Object[])key)[0];
            String calleeDelivUnitId = (String)((Object[])key)[1];
            String expResult = (String)((Object[])key)[2];
            // fields must be a HashMap. A missing RSP_UNIT or REMARKS entry writes NULL to that
            // column.
            HashMap paramName = (HashMap)fields;
            NamedStatement message_ = new NamedStatement(TxUnit.getConnection());
            // Moves an event from PG to JD only. The WHERE keeps rows whose DR_DIFF_JGD is null or
            // 'D'; with any other value, or with a PROGRESS other than PG, no row is updated and
            // the call fails and rolls back.
            message_.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, RSP_UNIT = :RSP_UNIT, REMARKS = :REMARKS WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)");
            message_.setString("NEW_PROGRESS", "JD");
            message_.setString("RSP_UNIT", (String)paramName.get("RSP_UNIT"));
            message_.setString("REMARKS", (String)paramName.get("REMARKS"));
            message_.setBigDecimal("DELIV_UNIT_ID", callerDelivUnitId);
            message_.setString("DELIV_DOC_TYPE", calleeDelivUnitId);
            message_.setString("DELIV_DOC_NUM", expResult);
            message_.setString("PROGRESS", "PG");
            message_.setString("DR_DIFF_JGD", "D");
            // Zero rows updated means the key matched nothing or the event was not in the expected
            // state. Throwing lets the catch block mark the transaction for rollback.
            if (message_.executeUpdate() == 0) {
                throw new Exception("judge fail！");
            } else {
                message_.close();
                // When result is null the caller wants no refreshed row, so true is returned
                // without a re-read. Otherwise the updated event is fetched through the home
                // interface, and that call's own outcome becomes the return value.
                return result == null ? true : ((DelivererTdfEventHome)WaiterFactory.getWaiter(DelivererTdfEventHome.class)).get(key, result, message);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, message);
            // Each mutator marks the whole transaction for rollback on any failure, including a
            // failed permission check, so earlier work in the same transaction is undone as well.
            TxUnit.setRollback();
            return false;
        }
    }
    
    public boolean unjudge(Object key, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "DELIVERER_TDF_EVENT_UNJUDGE", Global.UNKNOWN_ID, message)) {
                throw new Exception((String)message.value);
            }
            
            BigDecimal object = (BigDecimal)((Object[])key)[0];
            String paramName = (String)((Object[])key)[1];
            String mapFld = (String)((Object[])key)[2];
            NamedStatement message_ = new NamedStatement(TxUnit.getConnection());
            // Exact inverse of judge: it returns JD to PG and clears RSP_UNIT and REMARKS, under
            // the same DR_DIFF_JGD rule.
            message_.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, RSP_UNIT = :RSP_UNIT, REMARKS = :REMARKS WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)");
            message_.setString("NEW_PROGRESS", "PG");
            message_.setString("RSP_UNIT", null);
            message_.setString("REMARKS", null);
            message_.setBigDecimal("DELIV_UNIT_ID", object);
            message_.setString("DELIV_DOC_TYPE", paramName);
            message_.setString("DELIV_DOC_NUM", mapFld);
            message_.setString("PROGRESS", "JD");
            message_.setString("DR_DIFF_JGD", "D");
            if (message_.executeUpdate() == 0) {
                throw new Exception("unjudge fail！");
            } else {
                message_.close();
                return result == null ? true : ((DelivererTdfEventHome)WaiterFactory.getWaiter(DelivererTdfEventHome.class)).get(key, result, message);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, message);
            TxUnit.setRollback();
            return false;
        }
    }
    
    public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "DELIVERER_TDF_EVENT_CHECK", Global.UNKNOWN_ID, message)) {
                throw new Exception((String)message.value);
            }
            
            BigDecimal calleeDelivUnitId = (BigDecimal)((Object[])key)[0];
            String callerDelivUnitId = (String)((Object[])key)[1];
            String expResult = (String)((Object[])key)[2];
            BigDecimal paramName = (BigDecimal)
             WaiterFactory.getSession().getContext().getTopic("USER_ID");
            Date message_ = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class)).now();
            String dData;
            String mapFld = dData = "";
            Object item = null;
            NamedStatement endTime = new NamedStatement(TxUnit.getConnection());
            endTime.prepare("SELECT DR_DIFF_JGD, PROGRESS FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM ");
            endTime.setBigDecimal("DELIV_UNIT_ID", calleeDelivUnitId);
            endTime.setString("DELIV_DOC_TYPE", callerDelivUnitId);
            endTime.setString("DELIV_DOC_NUM", expResult);
            java.sql.ResultSet endTime1 = endTime.executeQuery();
            // A missing event is reported as an IllogicException before any update is tried, so
            // the caller sees "not found" rather than "can not be checked".
            if (!endTime1.next()) {
                throw new IllogicException("The result is not found！");
            } else {
                dData = endTime1.getString("PROGRESS");
                String paramName1 = endTime1.getString("DR_DIFF_JGD");
                endTime1.close();
                // The same NamedStatement is reused here, so the result set is closed before it is
                // prepared again.
                endTime.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS," + "DELIV_CHKR_ID = :DELIV_CHKR_ID, "+ 
                                "DELIV_CHK_TIME = :DELIV_CHK_TIME " +
                                "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM "
                                + "AND ((PROGRESS = :PROGRESS_JUDGED AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)) OR PROGRESS = :PROGRESS_RECEIVER_CHECKED)");
                // The next state depends on the state read above: from JD it goes to DK when
                // DR_DIFF_JGD is null and to CK otherwise, and from RK (already checked by the
                // receiver) it goes straight to CK. The UPDATE's WHERE repeats the allowed states,
                // so a row changed between the SELECT and this statement updates zero rows and
                // fails.
                endTime.setString("NEW_PROGRESS", dData.equals("JD") ? (paramName1 == null ? "DK" : "CK") : "CK");
                endTime.setBigDecimal("DELIV_UNIT_ID", calleeDelivUnitId);
                endTime.setString("DELIV_DOC_TYPE", callerDelivUnitId);
                endTime.setString("DELIV_DOC_NUM", expResult);
                endTime.setString("PROGRESS_JUDGED", "JD");
                endTime.setString("DR_DIFF_JGD", "D");
                endTime.setString("PROGRESS_RECEIVER_CHECKED", "RK");
                endTime.setBigDecimal("DELIV_CHKR_ID", paramName);
                // The check time comes from SysInformationHome.now() rather than the local clock.
                endTime.setTimestamp("DELIV_CHK_TIME", new Timestamp(message_.getTime()));
                if (endTime.executeUpdate() == 0) {
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), new Object[] {DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), expResult}));
                } else {
                    endTime.close();
                    return result == null ? true : ((DelivererTdfEventHome)WaiterFactory.getWaiter(DelivererTdfEventHome.class)).get(key, result, message);
                }
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, message);
            TxUnit.setRollback();
            return false;
        }
    }
    
    public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "DELIVERER_TDF_EVENT_UNCHECK", Global.UNKNOWN_ID, message)) {
                throw new Exception((String)message.value);
            }
            
            BigDecimal object = (BigDecimal)((Object[])key)[0];
            String paramName = (String)((Object[])key)[1];
            String mapFld = (String)((Object[])key)[2];
            String calleeOrderClause;
            String stmtPremiss = calleeOrderClause = "";
            Object condition = null;
            NamedStatement message_ = new NamedStatement(TxUnit.getConnection());
            message_.prepare("SELECT DR_DIFF_JGD, PROGRESS FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM ");
            message_.setBigDecimal("DELIV_UNIT_ID", object);
            message_.setString("DELIV_DOC_TYPE", paramName);
            message_.setString("DELIV_DOC_NUM", mapFld);
            java.sql.ResultSet endTime = message_.executeQuery();
            if (!endTime.next()) {
                throw new IllogicException("The result is not found！");
            } else {
                stmtPremiss = endTime.getString("PROGRESS");
                String paramName1 = endTime.getString("DR_DIFF_JGD");
                endTime.close();
                message_.prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, " + 
                                 "DELIV_CHKR_ID = :DELIV_CHKR_ID, " +
                                 "DELIV_CHK_TIME = :DELIV_CHK_TIME " +                                 
                                 "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM " + 
                                 "AND ((PROGRESS = :PROGRESS_CHECKED AND (DR_DIFF_JGD IS NULL OR DR_DIFF_JGD = :DR_DIFF_JGD)) OR PROGRESS = :PROGRESS_DELIVERER_CHECKED)");
                // Reverses check: if the row is at CK, it goes back to DK when DR_DIFF_JGD is null
                // and to JD otherwise; a row at DK (checked by the deliverer only) goes back to
                // JD. The UPDATE repeats the state test, so a row that moved since the SELECT is
                // left unchanged and the zero-row branch raises the error.
                message_.setString("NEW_PROGRESS", stmtPremiss.equals("CK") ? (paramName1 == null ? "DK" : "JD") : "JD");
                message_.setBigDecimal("DELIV_UNIT_ID", object);
                message_.setString("DELIV_DOC_TYPE", paramName);
                message_.setString("DELIV_DOC_NUM", mapFld);
                message_.setString("PROGRESS_CHECKED", "CK");
                message_.setString("DR_DIFF_JGD", "D");
                message_.setString("PROGRESS_DELIVERER_CHECKED", "DK");
                // Unchecking clears the deliverer checker and check time together with the state
                // change.
                message_.setBigDecimal("DELIV_CHKR_ID", null);
                message_.setTimestamp("DELIV_CHK_TIME", null);
                if (message_.executeUpdate() == 0) {
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), new Object[] {DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), mapFld}));
                } else {
                    message_.close();
                    return result == null ? true : ((DelivererTdfEventHome)WaiterFactory.getWaiter(DelivererTdfEventHome.class)).get(key, result, message);
                }
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, message);
            TxUnit.setRollback();
            return false;
        }
    }
}

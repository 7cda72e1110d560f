/*
 * Records and manages customer grade change events in CUST_GRD_EVT. register writes an unchecked,
 * uncancelled event only when the grade value really changes and the system parameter
 * CUSTOMER_GRADES_MONITORED lists the grade being examined. get reads one event by unit id and
 * event id. list returns events filtered by the session user's access rights and unit hierarchy.
 * check marks an event checked and, when the event is cancelled, puts the customer's former grade
 * and discount back. Every method runs on the transaction unit's connection, and check and
 * register mark the transaction for rollback when they fail.
 */
package com.jalratro.crosslink.customer.transaction.waiter;

import com.jalratro.crosslink.customer.config.homeintf.CustomerGradeHome;
import com.jalratro.crosslink.customer.transaction.homeintf.CustomerGradeEventHome;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class CustomerGradeEventWaiter implements CustomerGradeEventHome{
    
    //--Static variable definition begin------------
    private static final String selectSql;
    
    static{
        // Builds the shared SELECT with no WHERE clause, so each caller appends its own condition;
        // get appends "WHERE ..." straight after the closing parenthesis. The left outer joins
        // keep an event even when its customer, person, owner or service unit row is missing, and
        // the columns from that row come back null. CHG_DATE is derived from CHG_TIME through the
        // $DATEVALUE$ marker.
        StringBuilder selectSqlBuilder = new StringBuilder();
        selectSqlBuilder.append("SELECT A.UNIT_ID, A.CUST_GRD_EVT_ID, A.CUST_ID, D.PRSNL_CODE AS CUST_CODE, E.PRSNL_NUM AS CUST_NUM, ")
                        .append("D.FULL_NAME AS CUST_NAME, A.BRAND_ID, A.FROM_CUST_GRD, A.TO_CUST_GRD, C.UNIT_HIER_ID, ")
                        .append("C.CUST_GRD, C.SV_UNIT_ID, F.UNIT_CODE AS SV_UNIT_CODE, F.UNIT_NAME AS SV_UNIT_NAME, A.CHG_RSN, A.CANCELLED, ")
                        .append("A.CNCL_RSN, A.CHECKED, A.CHKR_ID, A.CHK_TIME, A.CHG_TIME, $DATEVALUE$(CHG_TIME) AS CHG_DATE, ")
                        .append("A.REMARKS  FROM ((((CUST_GRD_EVT A  LEFT OUTER JOIN CUST C ON (A.UNIT_ID = C.OWNER_ID AND A.CUST_ID = C.CUST_ID)) ")
                        .append(" LEFT OUTER JOIN SYS_PRSNL D ON (A.CUST_ID = D.PRSNL_ID)) ")
                        .append(" LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.CUST_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT F ON(C.SV_UNIT_ID = F.UNIT_ID))");
        selectSql = selectSqlBuilder.toString();
    }
    //--Static variable definition end--------------
    
    @Override
    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            // The key must be an Object[] of {unit id, event id}, both BigDecimal. Any other shape
            // fails the cast and is rethrown as RemoteException.
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            BigDecimal custGrdEvtId = (BigDecimal) ((Object[]) key)[1];
            // A holder with no value gets a new TransientRecordSet so the rows can be handed back.
            // A null holder turns the call into an existence check only.
            if(result != null && result.value == null){
                result.value = new TransientRecordSet();
            }
            RecordSet recordSet = result != null ? (RecordSet) result.value : null;
            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            nst.prepare(selectSql+"WHERE A.UNIT_ID = :UNIT_ID AND A.CUST_GRD_EVT_ID = :CUST_GRD_EVT_ID");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setBigDecimal("CUST_GRD_EVT_ID", custGrdEvtId);
            ResultSet rs = nst.executeQuery();
            boolean rt = false;
            // With a record set, all rows are loaded and success means at least one row. Without
            // one, only the first row is probed.
            if(recordSet != null){
                RecordSetHelper.loadFromResultSet(rs, recordSet);
                rt = recordSet.recordCount() > 0;
            } else {
                rt = rs.next();
            }
            // The not-found text is built from the MSG_DOC_DOES_NOT_EXIST pattern, filled with the
            // CUST_GRD_EVT_ID caption and the requested id.
            if(!rt){
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                     DataModel.getDefault().getCaption("CUST_GRD_EVT_ID"),
                                                     custGrdEvtId);
            }
            return rt;
        } catch(Exception e) {
            // Every failure, including a bad key or an SQL error, is thrown as RemoteException.
            // The message holder is not used for errors here, unlike list.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    @Override
    public boolean list(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try{
            // The session's OWNER_ID chooses the filtering. When it is null, no access or
            // hierarchy condition is built and only the status conditions apply.
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            String or = "";
            StringBuffer buf = new StringBuffer();
            if (ownerId != null) {
                SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);
                VariantHolder accessible = new VariantHolder();
                VariantHolder userUnitIds = new VariantHolder();
                // examine with the CUSTOMER_GRADE_EVENT_VIEW right reports whether the user has
                // full access and, if not, which unit ids they may see. A failed call aborts the
                // listing with its message.
                if(!paHome.examine(null, "CUSTOMER_GRADE_EVENT_VIEW", accessible, userUnitIds, message)){
                    throw new Exception(message.value);
                }
                // Without full access, rows are limited to the permitted service units. For
                // example, ids 3 and 7 produce " C.SV_UNIT_ID IN (3,7)".
                if(!((Boolean)accessible.value).booleanValue()){
                    BigDecimal[] unitIds = (BigDecimal[])userUnitIds.value;
                    buf.append(" C.SV_UNIT_ID IN (");
                    for (int i = 0; i < unitIds.length; i++){
                        if(i > 0){
                            buf.append(",");
                        }
                        buf.append(unitIds[i]);
                    }
                    buf.append(")");
                }
                
                SysUnitHierarchyHome unitHierHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
                VariantHolder unitHierHolder = new VariantHolder();
                unitHierHolder.value = new RecordSet();
                // or holds extra hierarchy alternatives and starts as " OR ". Each hierarchy id
                // joined to the owner is appended. For example, H1 and H2 give " OR
                // C.UNIT_HIER_ID = 'H1' OR C.UNIT_HIER_ID = 'H2'".
                or = " OR ";
                // A failed hierarchy lookup aborts the listing with the lookup's message.
                if(!unitHierHome.listJoined(ownerId, unitHierHolder, message)){
                    throw new Exception(message.value);
                }
                RecordSet rs = (RecordSet)unitHierHolder.value;
                for(int i = 0; i < rs.recordCount(); i++){
                    // 单引号转义，避免拼接进SQL后破坏语句
                    String unitHierId = rs.getRecord(i).getField("UNIT_HIER_ID").getString().replace("'", "''");
                    if(i == 0){
                        or += " C.UNIT_HIER_ID = '" + unitHierId + "'";  
                    } else {
                        or += " OR C.UNIT_HIER_ID = '" + unitHierId + "'";
                    }
                }
                // When there are no hierarchy rows, the lone " OR " is dropped so the clause built
                // below stays valid SQL.
                if (or.equals(" OR ")) {
                    or = "";
                }
            }
            // Maps each field name a caller may use to the qualified column or expression behind
            // it in selectSql. The map is passed with key to ProvideHelper.composeSql, so field
            // names in the key can refer to columns of the joined tables.
            HashMap<String, String> columnMap = new HashMap<String, String>();
            columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("CUST_GRD_EVT_ID", "A.CUST_GRD_EVT_ID");
            columnMap.put("CUST_ID", "A.CUST_ID");
            columnMap.put("CUST_CODE", "D.PRSNL_CODE");
            columnMap.put("CUST_NUM", "E.PRSNL_NUM");
            columnMap.put("CUST_NAME", "D.FULL_NAME");
            columnMap.put("BRAND_ID", "A.BRAND_ID");
            columnMap.put("FROM_CUST_GRD", "A.FROM_CUST_GRD");
            columnMap.put("TO_CUST_GRD", "A.TO_CUST_GRD");
            columnMap.put("UNIT_HIER_ID", "C.UNIT_HIER_ID");
            columnMap.put("CHG_RSN", "A.CHG_RSN");
            columnMap.put("CANCELLED", "A.CANCELLED");
            columnMap.put("CNCL_RSN", "A.CNCL_RSN");
            columnMap.put("CHECKED", "A.CHECKED");
            columnMap.put("CHKR_ID", "A.CHKR_ID");
            columnMap.put("SV_UNIT_ID", "F.UNIT_ID");
            columnMap.put("SV_UNIT_CODE", "F.UNIT_CODE");
            columnMap.put("SV_UNIT_NAME", "F.UNIT_NAME");
            columnMap.put("CHK_TIME", "A.CHK_TIME");
            columnMap.put("CHG_TIME", "A.CHG_TIME");
            columnMap.put("CHG_DATE", "$DATEVALUE$(CHG_TIME)");
            columnMap.put("REMARKS", "A.REMARKS");
            // The caller must supply the RecordSet in result.value. list loads rows into it and
            // never creates one.
            RecordSet rs = (RecordSet)result.value;
            
            // Joins the access condition to the fixed conditions. With an owner and restricted
            // access the text becomes " C.SV_UNIT_ID IN (3,7) AND C.CUST_STATUS <> :CUST_STATUS
            // AND D.PRSNL_STATUS <> :PRSNL_STATUS AND ((E.OWNER_ID = :OWNER_ID  AND C.UNIT_HIER_ID
            // IS NULL)  OR  C.UNIT_HIER_ID = 'H1' )". This means an event passes if its customer
            // has no hierarchy and belongs to the owner, or sits in one of the owner's
            // hierarchies.
            if (buf.length()>0) {
                buf.append(" AND ");
            }
            buf.append("C.CUST_STATUS <> :CUST_STATUS AND D.PRSNL_STATUS <> :PRSNL_STATUS" + ((ownerId != null) ? " AND ((E.OWNER_ID = :OWNER_ID "
                         + " AND C.UNIT_HIER_ID IS NULL) " + or + " )" : ""));
            ProvideHelper.composeSql(nst, selectSql, buf.toString(), "",
                    "", "A.UNIT_ID, A.CUST_GRD_EVT_ID, A.CUST_ID ", key,
                    columnMap);
            // Customers and persons with status 'D' are excluded. Because NULL <> 'D' is not true
            // in SQL, events whose customer or person row is missing are excluded too, despite the
            // outer joins.
            nst.setString("CUST_STATUS", "D");
            nst.setString("PRSNL_STATUS", "D");
            // OWNER_ID is bound only when the condition above contains its placeholder.
            if (ownerId != null) {
                nst.setBigDecimal("OWNER_ID", ownerId);
            }
            ResultSet lrs = nst.executeQuery();
            RecordSetHelper.loadFromResultSet(lrs, rs);
            nst.close();
            return true;
        } catch (Exception e) {
            // Failures come back as false with the formatted error in message, rather than as an
            // exception.
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    @Override
    public boolean check(Object key, Object obj, VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException {
        try {
            // The key has the same {unit id, event id} shape that get takes.
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            BigDecimal custGrdEvtId = (BigDecimal) ((Object[]) key)[1];
            // The session's OWNER_ID is stored as the checker id.
            BigDecimal chkrId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // obj must be a HashMap carrying CANCELLED, CNCL_RSN and REMARKS. An absent entry
            // yields null for that column.
            HashMap map = (HashMap)obj;
            String cancelled = (String)map.get("CANCELLED");
            String cnclRsn = (String)map.get("CNCL_RSN");
            String remarks = (String)map.get("REMARKS");
            
            SysInformationHome infoHome = WaiterFactory.getWaiter(SysInformationHome.class);
            // One timestamp is used both for CHK_TIME in the table and in the returned map, so the
            // two match.
            Date now = infoHome.now();
                
            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            // CHECKED = 'F' limits the update to unchecked events. Checking an event twice updates
            // nothing and fails without running the steps below.
            nst.prepare("UPDATE CUST_GRD_EVT "
                        + "SET CANCELLED = :CANCELLED ,"
                        + "CNCL_RSN = :CNCL_RSN, "
                        + "REMARKS = :REMARKS, "
                        + "CHECKED = :CHECKED , "
                        + "CHKR_ID = :CHKR_ID, "
                        + "CHK_TIME = :CHK_TIME "
                        + "WHERE UNIT_ID = :UNIT_ID AND CUST_GRD_EVT_ID= :CUST_GRD_EVT_ID AND CHECKED = 'F'");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setBigDecimal("CUST_GRD_EVT_ID", custGrdEvtId);
            nst.setString("CANCELLED", cancelled);
            nst.setString("CNCL_RSN", cnclRsn);
            nst.setString("REMARKS", remarks);
            nst.setString("CHECKED", "T");
            nst.setBigDecimal("CHKR_ID", chkrId);
            nst.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            // A missing event and an already checked one both end here with the same not-found
            // message. The catch block then marks the transaction for rollback.
            if(nst.executeUpdate() == 0){
                nst.close();
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                         DataModel.getDefault().getCaption("CUST_GRD_EVT_ID"),
                                                         custGrdEvtId));
            }
            nst.close();
            /*
             * 当此事件被取消时，更新客户资料中的客户等级和折扣信息
             */
            if(BoolStr.getBoolean(cancelled)){
                // Reverting happens in three steps: read the event's customer and former grade,
                // read that grade's discount rate, then write both to the customer row. If the
                // grade row is not found, discRate stays null and DISC_RATE is written as null.
                String fromCustGrd = "";
                BigDecimal custId = null;
                BigDecimal discRate = null;
                nst.prepare("SELECT CUST_ID, FROM_CUST_GRD FROM CUST_GRD_EVT WHERE UNIT_ID = :UNIT_ID "
                            + "AND CUST_GRD_EVT_ID = :CUST_GRD_EVT_ID");
                nst.setBigDecimal("UNIT_ID", unitId);
                nst.setBigDecimal("CUST_GRD_EVT_ID", custGrdEvtId);
                ResultSet rs = nst.executeQuery();
                if (rs.next()){
                    custId = rs.getBigDecimal("CUST_ID");
                    fromCustGrd = rs.getString("FROM_CUST_GRD");
                }
                rs.close();
                nst.prepare("SELECT CUST_GRD, CUST_GRD_NAME, DISC_RATE, GRD_VAL FROM CUST_GRD WHERE CUST_GRD = :CUST_GRD");
                nst.setString("CUST_GRD", fromCustGrd);
                ResultSet fromGradeRs = nst.executeQuery();
                if (fromGradeRs.next()) {
                    discRate = fromGradeRs.getBigDecimal("DISC_RATE");
                }
                fromGradeRs.close();
                nst.prepare("UPDATE CUST SET CUST_GRD = :CUST_GRD ,DISC_RATE = :DISC_RATE WHERE CUST_ID = :CUST_ID AND  OWNER_ID = :OWNER_ID");
                // OWNER_ID is bound from the event's UNIT_ID, so only the customer row owned by
                // that unit changes.
                nst.setBigDecimal("OWNER_ID", unitId);
                nst.setBigDecimal("CUST_ID", custId);
                nst.setString("CUST_GRD", fromCustGrd);
                nst.setBigDecimal("DISC_RATE", discRate);
                nst.executeUpdate();
            }
            // The wedge hook runs under this method's qualified name with the event key, after the
            // updates and inside the same try. An exception from it is therefore reported and
            // rolled back like any other.
            WedgeManager.run("com.jalratro.crosslink.customer.transaction.waiter.CustomerGradeEventWaiter.check", key);
            // The result map repeats the new CHKR_ID, CHECKED and CHK_TIME values.
            HashMap rt = new HashMap();
            rt.put("CHKR_ID",chkrId);
            rt.put("CHECKED","T");
            rt.put("CHK_TIME",new Timestamp(new Long(now.getTime()).longValue()));
            result.value = rt;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marking rollback means a partial check, such as the event update without the
            // customer revert, is not committed.
            TxUnit.setRollback();
            return false;
        }
        return true;
    }
    
    @Override
    public boolean register(Object obj, VariantHolder<Object> result, VariantHolder<String> message) {
        try{
            // obj must be a HashMap carrying UNIT_ID, CUST_ID, BRAND_ID, FROM_CUST_GRD,
            // TO_CUST_GRD and CHG_RSN.
            HashMap map = (HashMap)obj;
            BigDecimal unitId = (BigDecimal)map.get("UNIT_ID");
            BigDecimal custId = (BigDecimal)map.get("CUST_ID");
            String brandId = (String)map.get("BRAND_ID");
            String fromCustGrd = (String)map.get("FROM_CUST_GRD");
            String toCustGrd = (String)map.get("TO_CUST_GRD");
            String chgRsn = (String)map.get("CHG_RSN");
            // result.value stays null whenever no event is written, so the caller can tell a
            // skipped change from a registered one.
            result.value = null;
            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            CustomerGradeHome home = WaiterFactory.getWaiter(CustomerGradeHome.class);
            VariantHolder fromGrade = new VariantHolder();
            VariantHolder toGrade = new VariantHolder();
            fromGrade.value = new RecordSet();
            toGrade.value = new RecordSet();
            // Both grades must exist in the grade configuration; if either is missing, get's
            // message is returned with false and rollback. Only the GRD_VAL of record 0 is used.
            if(!home.get(fromCustGrd, fromGrade, message)){
                throw new Exception(message.value);
            }
            if(!home.get(toCustGrd, toGrade, message)){
                throw new Exception(message.value);
            }
            BigDecimal fromValue = ((RecordSet)fromGrade.value).getRecord(0).getField("GRD_VAL").getNumber();
            BigDecimal toValue = ((RecordSet)toGrade.value).getRecord(0).getField("GRD_VAL").getNumber();
            // ud is the sign of the target value minus the original value. For example, GRD_VAL 10
            // to 20 gives 1, 20 to 10 gives -1, and equal values give 0, even when the grade codes
            // differ.
            int ud = toValue.subtract(fromValue).compareTo(new BigDecimal(0));     // 目标-原始
            //客户等级值未变化时，不处理
            if (ud == 0){
                return true;
            }
            /*
             * 系统参数CUSTOMER_GRADES_MONITORED以‘;’分隔多项，每项格式为 键=等级1,等级2,...
             * UF：等级上升时，检查原来的等级
             * UT：等级上升时，检查变化后的等级
             * DF：等级下降时，检查原来的等级
             * DT：等级下降时，检查变化后的等级
             * 只有所检查的等级在列表中时才登记此变化事件
             */
            String cusGradsMitted = WaiterFactory.getWaiter(SysParameterHome.class).getValue("CUSTOMER_GRADES_MONITORED");
            boolean exist = false;
            // Every entry is examined, and a match in any one entry is enough. Entries without "="
            // or with a key that does not fit the direction are skipped. Keys are upper-cased, but
            // grades are compared exactly with no trimming. For example, "UT=G1,G2;DF=G3" with an
            // upgrade to G2 matches through UT. A null parameter value fails here and returns
            // false.
            for (String s : cusGradsMitted.split(";")) {
                String[] parts = s.split("=");
                if(parts.length >= 2){
                    String ruleKey = parts[0].toUpperCase();
                    String[] grades = parts[1].split(",");
                    String custGrd = "";
                    if ((ruleKey.equals("UF") && ud>0 ) || (ruleKey.equals("DF") && ud<0)) {
                        custGrd = fromCustGrd;
                    } else if ((ruleKey.equals("UT") && ud>0 ) || (ruleKey.equals("DT") && ud<0)) {
                        custGrd = toCustGrd;
                    } else {
                        continue;
                    }
                    for (String string : grades) {
                        if (string!=null && string.equals(custGrd)) {
                            exist = true;
                            break;
                        }
                    }
                }
            }
            // A grade change that no entry monitors is accepted without writing an event.
            if (!exist) {
                return true;
            }
            SysInformationHome infoHome = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = infoHome.now();
            
            SysRefNumberHome homeRefNumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
            // The event id is fetched for CUST_GRD_EVT within the unit. The pair (unit id, fetched
            // id) becomes the key that get and check take.
            BigDecimal id = (BigDecimal) homeRefNumber.fetch("CUST_GRD_EVT", unitId, 1);
            nst.prepare("INSERT INTO CUST_GRD_EVT (UNIT_ID, CUST_GRD_EVT_ID, CUST_ID, "
                        + "BRAND_ID, FROM_CUST_GRD, TO_CUST_GRD, CHG_RSN, "
                        + "CANCELLED, CHECKED, CHG_TIME) VALUES (:UNIT_ID, "
                        + ":CUST_GRD_EVT_ID, :CUST_ID, :BRAND_ID, :FROM_CUST_GRD, "
                        + ":TO_CUST_GRD, :CHG_RSN, :CANCELLED, :CHECKED, :CHG_TIME) ");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setBigDecimal("CUST_GRD_EVT_ID", id);
            nst.setBigDecimal("CUST_ID", custId);
            nst.setString("BRAND_ID", brandId);
            nst.setString("FROM_CUST_GRD", fromCustGrd);
            nst.setString("TO_CUST_GRD", toCustGrd);
            // New events start with CANCELLED and CHECKED set to 'F', which is the state check's
            // update condition requires.
            nst.setString("CANCELLED", "F");
            nst.setString("CHG_RSN", chgRsn);
            nst.setString("CHECKED", "F");
            nst.setTimestamp("CHG_TIME", new Timestamp(now.getTime()));
            nst.executeUpdate();
            nst.close();
            // The returned {unitId, id} array has the key shape that get and check expect.
            result.value = new Object[]{unitId, id};
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marking rollback discards the fetched reference number use and any partial insert
            // together with the error.
            TxUnit.setRollback();
            return false;
        }
        return true;
    }
    
}

/*
 * Serves the workshop transfer note to remote callers: a header row in WST with its detail rows in
 * WST_DTL. Callers can read the column layout, load one note, list notes, save a new or changed
 * note, and move a note through its PROGRESS, SUSPENDED and CANCELLED columns. The two SQL texts
 * built in the static block are shared by getStructure, get and list, so those methods always
 * return the same columns. Every method runs on the connection from TxUnit, and the writing
 * methods call TxUnit.setRollback on any exception, so statements already run in that call are
 * undone. Each status change is a guarded UPDATE whose WHERE clause names the allowed current
 * state. Most of them end by reloading the note through get.
 */
package com.jalratro.crosslink.manufacture.job.waiter;

import com.jalratro.crosslink.manufacture.job.homeintf.WorkshopTransferNoteHome;
import com.jalratro.crosslink.manufacture.order.homeintf.ManufactureOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Keeps no instance state, only the two static SQL texts. Each call gets its connection, session
 * context and helper waiters (permissions, numbering, audit, messages) fresh from TxUnit and
 * WaiterFactory. Keys are always passed as Object[] {unit id as BigDecimal, note number as
 * String}.
 */
public class WorkshopTransferNoteWaiter implements WorkshopTransferNoteHome {
    

    /**
     * Header query: WST aliased A, joined to unit, source and target workshop and WPC, and
     * operator and checker personnel. It ends in a space, so callers can append a WHERE clause
     * without a separator.
     */
    private static final String transferNoteHeaderSelect;
    /**
     * Detail query over WST_DTL aliased A, PRODUCT aliased B and PROD_CLS aliased C. get hands
     * these aliases to DocProductClassSQLExtender as "C;B", so renaming them means changing that
     * call too.
     */
    private static final String transferNoteLineSelect;

    static {
        StringBuffer transferNoteHeaderSelectSQL = new StringBuffer();

        transferNoteHeaderSelectSQL.append(
                "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, ");

        transferNoteHeaderSelectSQL.append("A.WST_NUM, A.DOC_DATE, A.MFO_NUM, ");

        transferNoteHeaderSelectSQL.append(
                "A.FROM_WS_ID, C.WS_NUM AS FROM_WS_NUM, C.WS_NAME AS FROM_WS_NAME, ");
        transferNoteHeaderSelectSQL.append(
                "A.FROM_WPC_ID, D.WPC_NUM AS FROM_WPC_NUM, D.WPC_NAME AS FROM_WPC_NAME,");

        transferNoteHeaderSelectSQL.append(
                "A.TO_WS_ID, E.WS_NUM AS TO_WS_NUM, E.WS_NAME AS TO_WS_NAME, ");
        transferNoteHeaderSelectSQL.append(
                "A.TO_WPC_ID, F.WPC_NUM AS TO_WPC_NUM, F.WPC_NAME AS TO_WPC_NAME,");
        
        transferNoteHeaderSelectSQL.append("A.TTL_QTY, ");
        transferNoteHeaderSelectSQL.append("A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, ");
        transferNoteHeaderSelectSQL.append("A.OP_TIME, ");
        transferNoteHeaderSelectSQL.append("A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, ");
        transferNoteHeaderSelectSQL.append("A.CHK_TIME, ");
        transferNoteHeaderSelectSQL.append("A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, ");
        transferNoteHeaderSelectSQL.append("A.REMARKS ");
        // The nine opening parentheses pair with the nine joins B through J: each ON clause closes
        // one. Adding or dropping a join means changing this count as well.
        transferNoteHeaderSelectSQL.append("FROM (((((((((WST A ");

        // This is the only inner join in the header query. A note whose UNIT_ID has no SYS_UNIT
        // row drops out of getStructure, get and list alike.
        transferNoteHeaderSelectSQL.append("INNER JOIN SYS_UNIT B ");

        transferNoteHeaderSelectSQL.append("ON (A.UNIT_ID = B.UNIT_ID)) ");

        // The workshop and WPC lookups are left outer joins on both unit and id. A note with a
        // null or unmatched source or target id is still returned, with null number and name
        // columns.
        transferNoteHeaderSelectSQL.append("LEFT OUTER JOIN WORKSHOP C ");

        transferNoteHeaderSelectSQL.append(
                "ON (A.UNIT_ID = C.UNIT_ID AND A.FROM_WS_ID = C.WS_ID)) ");
                
        // D and F join the same WPC table, once for the source id and once for the target id. The
        // aliases keep the FROM_ and TO_ column pairs apart.
        transferNoteHeaderSelectSQL.append("LEFT OUTER JOIN WPC D ");
        transferNoteHeaderSelectSQL.append(
                "ON (A.UNIT_ID = D.UNIT_ID AND A.FROM_WPC_ID = D.WPC_ID)) ");
                
        transferNoteHeaderSelectSQL.append("LEFT OUTER JOIN WORKSHOP E ");
        transferNoteHeaderSelectSQL.append(
                "ON (A.UNIT_ID = E.UNIT_ID AND A.TO_WS_ID = E.WS_ID)) ");

        transferNoteHeaderSelectSQL.append("LEFT OUTER JOIN WPC F ");
        transferNoteHeaderSelectSQL.append(
                "ON (A.UNIT_ID = F.UNIT_ID AND A.TO_WPC_ID = F.WPC_ID))");

        transferNoteHeaderSelectSQL.append("\tLEFT OUTER JOIN SYS_PRSNL_OWNER G ");
        transferNoteHeaderSelectSQL.append(
                "ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) ");

        // The operator and checker are each joined twice: PRSNL_NUM comes from SYS_PRSNL_OWNER
        // within the note's unit, and FULL_NAME comes from SYS_PRSNL.
        transferNoteHeaderSelectSQL.append("LEFT OUTER JOIN SYS_PRSNL H ");
        transferNoteHeaderSelectSQL.append(
                "ON (A.OPR_ID = H.PRSNL_ID)) ");
        transferNoteHeaderSelectSQL.append("LEFT OUTER JOIN SYS_PRSNL_OWNER I ");
        transferNoteHeaderSelectSQL.append(
                "ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) ");
        transferNoteHeaderSelectSQL.append("LEFT OUTER JOIN SYS_PRSNL J ");
        transferNoteHeaderSelectSQL.append(
                "ON (A.CHKR_ID = J.PRSNL_ID)) ");

                
        // Built once at class load. Because the result is an immutable String, all concurrent
        // callers share it.
        transferNoteHeaderSelect = transferNoteHeaderSelectSQL.toString();

        

        StringBuffer transferNoteLineSelectSQL = new StringBuffer();

        // Product columns come from B: code, color, edition and spec. Class columns come from C:
        // class id and code, name, QTY_DIGIT and spec group. Quantity, line and row numbers and
        // remarks come from the detail row itself.
        transferNoteLineSelectSQL.append(
                "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, " +
                "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, " +
                "A.QTY, A.REMARKS ");
        transferNoteLineSelectSQL.append("FROM (WST_DTL A ");

        // Both are inner joins, so a detail row whose product or product class no longer exists
        // never appears in getStructure or get.
        transferNoteLineSelectSQL.append("INNER JOIN PRODUCT B ");
        transferNoteLineSelectSQL.append(
                "ON (A.PROD_ID = B.PROD_ID)) ");

        transferNoteLineSelectSQL.append("INNER JOIN PROD_CLS C ");
        // The trailing spaces let get append its WHERE clause directly.
        transferNoteLineSelectSQL.append(
                "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)  ");

        transferNoteLineSelect = transferNoteLineSelectSQL.toString();
    }

    /**
     * Fills the column layout of the header and detail record sets without loading rows. A caller
     * may supply its own pair and set either element to null to skip that half. Failures return
     * false with the text in message instead of throwing.
     */
    public boolean getStructure(VariantHolder<Object> dataRecordSetArray,
                                VariantHolder<String> message) throws
            RemoteException {
        try {
            // Only an empty holder receives a new pair, and the holder keeps it, so the caller
            // gets the built structures back through the same object.
            if (dataRecordSetArray.value == null) {
                dataRecordSetArray.value = new RecordSet[] {
                                           new TransientRecordSet(),
                                           new TransientRecordSet(), };

            }
            // 先引用 TRSet
            RecordSet docrs = ( (RecordSet[]) dataRecordSetArray.value)[0];
            RecordSet itemrs = ( (RecordSet[]) dataRecordSetArray.value)[1];

            // One statement serves both queries. It is prepared again before the detail query, so
            // the header result is fully loaded before that happens.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (docrs != null) {
                StringBuffer sql = new StringBuffer(
                        WorkshopTransferNoteWaiter.transferNoteHeaderSelect);
                // 1=2此子句用于取得数据结构
                sql.append(" WHERE 1 = 2");

                // The header query only returns columns here. loadFromResultSet takes the column
                // definitions from the result set's metadata, and the always-false filter brings
                // back no rows.
                ns.prepare(sql.toString());
                ResultSet resultSet = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(resultSet, docrs);
            }

            if (itemrs != null) {
                StringBuffer sql = new StringBuffer(
                        WorkshopTransferNoteWaiter.transferNoteLineSelect);
                // 1=2此子句用于取得数据结构
                sql.append(" WHERE 1 = 2");

                ns.prepare(sql.toString());

                ResultSet resultSet = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(resultSet, itemrs);
            }

            return true;
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           return false;
        }
    }

    /**
     * Loads one note by key into the record sets the caller supplies. The return value is true
     * only when the header row exists. With a null holder, the method only checks that the note
     * exists. Unlike the other methods, any failure is rethrown as a RemoteException rather than
     * reported through message.
     */
    public boolean get(Object docKey, VariantHolder<Object> dataRecordSetArray,
                       VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            // A holder whose value is already set is used as given. Either element may be null to
            // skip loading that part.
            if (dataRecordSetArray != null && dataRecordSetArray.value == null) {
                // dataRecordSetArray 初始化, 创建 TransientRecordSet
                dataRecordSetArray.value = new RecordSet[] {
                                           new TransientRecordSet(),
                                           new TransientRecordSet()};
            }

            RecordSet docrs = null;
            RecordSet itemrs = null;
            if (dataRecordSetArray != null) {
                docrs = ( (RecordSet[]) dataRecordSetArray.value)[0];
                itemrs = ( (RecordSet[]) dataRecordSetArray.value)[1];
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            boolean exists = false;
            ResultSet resultSet;

            // 单据Get
            StringBuffer sql = new StringBuffer(WorkshopTransferNoteWaiter.
                                                transferNoteHeaderSelect);
            // No leading space is needed, because the header query ends with one.
            sql.append("WHERE A.UNIT_ID = :UNIT_ID AND A.WST_NUM = :WST_NUM");

            ns.prepare(sql.toString());

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("WST_NUM", wstNum);

            resultSet = ns.executeQuery();
            // With a header set, existence is judged by the loaded row count. Without one, the
            // first resultSet.next() answers the same question without loading anything.
            if (docrs != null) {
                RecordSetHelper.loadFromResultSet(resultSet, docrs);
                exists = docrs.recordCount() > 0;
            }
            else {
                exists = resultSet.next();
            }

            // 明细Get
            if (itemrs != null) {
                // The detail query, its alias list "C;B" and the formula that
                // DocProductClassSQLExtender has for "WST" go into extend. The SQL it returns then
                // gets the same unit and number filter as the header.
                sql = new StringBuffer(DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula(
                                "WST"),
                        WorkshopTransferNoteWaiter.transferNoteLineSelect,
                        "C;B"));
                sql.
                        append("WHERE A.UNIT_ID = :UNIT_ID AND A.WST_NUM = :WST_NUM");

            // The same statement object is prepared with the new text, so both key parameters are
            // bound again here.
            ns.prepare(sql.toString());                
            
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("WST_NUM", wstNum);

                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  itemrs);

            }

            // Detail rows are loaded even when the header is missing, which leaves the detail set
            // empty. The message is then built from the MSG_DOC_DOES_NOT_EXIST sentence, the "WST"
            // caption and the requested number.
            if (!exists) {

                message.value = MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("WST"), wstNum);
            }
            return exists;

        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists note headers into the single RecordSet held in dataRecordSetArray.value; unlike the
     * other methods, this is not an array. The caller's filterData is merged by
     * ProvideHelper.composeSql with a base clause that limits rows to the session's unit, the
     * viewable units and the user's starting date. Errors return false with the text in message.
     */
    public boolean list(Object filterData,
                        VariantHolder<Object> dataRecordSetArray,
                        VariantHolder<String> message) throws RemoteException {
        try {
            // Runs before any query. If the MANUFACTURE attribute is not enabled, the method ends
            // in the catch block and returns false.
            AttributeJudger.checkEnabled("MANUFACTURE");

            RecordSet rs = (RecordSet) dataRecordSetArray.value;

            // 共用部分
            // 字段映射
            HashMap map = new HashMap();

            // Maps field names, as filterData uses them, to qualified SQL columns. Joined fields
            // point at their table alias: filtering on FROM_WS_NUM, for example, tests C.WS_NUM in
            // the source workshop join.
            map.put("UNIT_ID", "A.UNIT_ID");
            map.put("UNIT_CODE", "B.UNIT_CODE");
            map.put("UNIT_NAME", "B.UNIT_NAME");

            map.put("WST_NUM","A.WST_NUM");
            map.put("DOC_DATE", "A.DOC_DATE");
            map.put("MFO_NUM","A.MFO_NUM");

            map.put("FROM_WS_ID", "A.FROM_WS_ID");
            map.put("FROM_WS_NUM", "C.WS_NUM");
            map.put("FROM_WS_NAME", "C.WS_NAME");
            map.put("FROM_WPC_ID", "A.FROM_WPC_ID");
            map.put("FROM_WPC_NUM", "D.WPC_NUM");
            map.put("FROM_WPC_NAME", "D.WPC_NAME");
            map.put("TO_WS_ID", "A.TO_WS_ID");
            map.put("TO_WS_NUM", "E.WS_NUM");
            map.put("TO_WS_NAME", "E.WS_NAME");
            map.put("TO_WPC_ID", "A.TO_WPC_ID");
            map.put("TO_WPC_NUM", "F.WPC_NUM");
            map.put("TO_WPC_NAME", "F.WPC_NAME");

            map.put("TTL_QTY", "A.TTL_QTY");

            map.put("OPR_ID", "A.OPR_ID");
            map.put("OPR_NUM", "G.PRSNL_NUM");
            map.put("OPR_NAME", "H.FULL_NAME");
            map.put("OP_TIME", "A.OP_TIME");
            map.put("CHKR_ID", "A.CHKR_ID");
            map.put("CHKR_NUM", "I.PRSNL_NUM");
            map.put("CHKR_NAME", "J.FULL_NAME");
            map.put("CHK_TIME", "A.CHK_TIME");

            map.put("EFFECTIVE", "A.EFFECTIVE");
            map.put("PROGRESS", "A.PROGRESS");
            map.put("SUSPENDED", "A.SUSPENDED");
            map.put("CANCELLED", "A.CANCELLED");
            map.put("REMARKS", "A.REMARKS");

            // 作业权限控制
            StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            VariantHolder allViewable = new VariantHolder(); // boolean
            VariantHolder viewableUnits = new VariantHolder(); // BigDecimal[]
            SysUserPaHome userPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // examine checks WORKSHOP_TRANSFER_NOTE_VIEW and fills allViewable with a Boolean and
            // viewableUnits with a BigDecimal[]. A false result ends the call with examine's
            // message.
            if (!userPa.examine(null, "WORKSHOP_TRANSFER_NOTE_VIEW", allViewable,
                                viewableUnits, message)) {
                throw new Exception(message.value);
            }
            // When the user may not view all units, the listed ids are written straight into the
            // clause. For units 3 and 7 the clause becomes "A.UNIT_ID = :UNIT_ID AND (A.UNIT_ID IN
            // (3,7))". The length test is always true, because where starts non-empty.
            if (! (Boolean) allViewable.value) {
                BigDecimal[] checkUnits = (BigDecimal[]) viewableUnits.value;
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("(A.UNIT_ID IN (");
                // The comma goes before every id except the first, so n ids produce n-1 commas.
                for (int i = 0; i < checkUnits.length; i++) {
                    if (i > 0) {
                        where.append(",");
                    }
                    where.append(checkUnits[i]);
                }
                where.append("))");
            }

            // 取得工作起始日期
            VariantHolder startingDate = new VariantHolder();
            // getStartingDate may leave the value null. In that case no date restriction is added.
            if (!userPa.getStartingDate(null, startingDate, message)) {
                throw new Exception(message.value);
            }
            // The starting date is written as an eight-digit yyyyMMdd literal inside the
            // $STRTODATE$ token, so notes dated before it are excluded. The time of day is dropped
            // by that format.
            if (startingDate.value != null) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("(A.DOC_DATE >= $STRTODATE$('" +
                             new SimpleDateFormat("yyyyMMdd").
                             format( (Date) startingDate.value) +
                             "'))");
            }

            
            // 单据主表LIST
            StringBuffer sql = new StringBuffer(WorkshopTransferNoteWaiter.
                                                transferNoteHeaderSelect);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The statement is prepared inside composeSql from the header query, the where text
            // and the filter. That is why :UNIT_ID can only be bound afterwards, on the composed
            // statement.
            ProvideHelper.composeSql(ns, sql.toString(), where.toString(), "",
                                     "", "WST_NUM", filterData, map);
            // The bound unit is the session's OWNER_ID, so even a user who may view all units only
            // lists notes of the unit they are logged into.
            ns.setBigDecimal("UNIT_ID",
                             (BigDecimal) WaiterFactory.getSession().
                             getContext().getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            return true;
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           return false;
        }
    }

    /**
     * Inserts one new note. dataDeltaRecordSetArray is a DeltaRecordSet[] holding the header at
     * index 0 and the details at index 1. docUK may carry a chosen number at index 1. On success
     * docKey holds the new key, and dataDeltaRecordSetArrayAfterChange holds the header with its
     * filled defaults and total, plus the details. Any failure, including numbering, flags
     * rollback.
     */
    public boolean add(Object docUK, Object dataDeltaRecordSetArray,
                       VariantHolder<Object> docKey,
                       VariantHolder<Object> dataDeltaRecordSetArrayAfterChange,
                       VariantHolder<String> message) throws RemoteException {

        try {
            DeltaRecordSet docrs = ( (DeltaRecordSet[])
                                     dataDeltaRecordSetArray)[0];
            DeltaRecordSet itemrs = ( (DeltaRecordSet[])
                                     dataDeltaRecordSetArray)[1];

            // Exactly one header record with state code 1 is accepted. Anything else raises
            // IllegalArgumentException, which ends in the catch block as a false result.
            if (! (docrs.recordCount() == 1 &&
                   docrs.getState(0) == 1)) {
                throw new IllegalArgumentException();
            }

            // The unit always comes from the session's OWNER_ID. docUK[0] is never read, so a note
            // cannot be created for another unit.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().
                                getContext().getTopic("OWNER_ID");

			
            SysUserPaHome userPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);			

            // The permission check comes before the note number is fetched and before any row is
            // written.
            if (!userPa.validate(null, "WORKSHOP_TRANSFER_NOTE_ADD", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            // 可传入文件编号,未传入时自动编码并占用文件编号
          
             Object wstPK = null;
             String wstNum;
             
             // A supplied number is used as given. Only when it is absent does SysRefNumberHome
             // issue the next "WST_NUM" value for this unit, asking for one number.
             if (docUK != null && ((Object[]) docUK)[1] != null) {
                 wstNum = (String) ( (Object[]) docUK)[1];
             }
             else {            
                 SysRefNumberHome refNumberHome = WaiterFactory
                         .getWaiter(SysRefNumberHome.class);
                 wstNum = (String) refNumberHome.fetch("WST_NUM", unitId, 1);
             }             
             
             // docKey is set before the save. If a later step fails, false is returned with
             // docKey.value already filled in.
             docKey.value = new Object[] {
                            unitId,
                            wstNum, };                                
            
            // 取得当前时间
            Date now = WaiterFactory
                        .getWaiter(SysInformationHome.class).now();

            // 设置单据主表项目缺省值
            if (docrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
                docrs.getNewRecord(0).getField("DOC_DATE").setDate(
                        now);
            }
            // The total starts at zero and is replaced below only when detail records are present.
            // A note saved with no details keeps TTL_QTY at zero.
            docrs.getNewRecord(0).getField("TTL_QTY").setNumber(
                    BigDecimal.ZERO);
            docrs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            docrs.getNewRecord(0).getField("OPR_NUM").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            docrs.getNewRecord(0).getField("OPR_NAME").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            docrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // These four values are the starting state (PG, not suspended, not cancelled) that
            // modify, confirm, remove and abolish require before they act.
            docrs.getNewRecord(0).getField("EFFECTIVE").setString("F");
            docrs.getNewRecord(0).getField("PROGRESS").setString("PG");
            docrs.getNewRecord(0).getField("SUSPENDED").setString("F");
            docrs.getNewRecord(0).getField("CANCELLED").setString("F");


            // A single helper saves both tables. foreignKeyValues and omitFields are set once
            // before the header save and stay in effect when the same helper saves WST_DTL.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            // 单据主表
            helper.table = "WST";
            helper.option = 1;
            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

           foreignKeyValues.put("UNIT_ID", unitId);
           foreignKeyValues.put("WST_NUM", wstNum);
           
            helper.foreignKeyValues = foreignKeyValues;
            // The checker columns are skipped because only check writes them and only uncheck
            // clears them.
            helper.omitFields = new String[] {"CHKR_ID", "CHK_TIME"};
            helper.save(docrs);

            // 单据明细
            if (itemrs.recordCount() > 0) {
                helper.table = "WST_DTL";
                helper.save(itemrs);
                // The aggregate uses code 0 over detail QTY into TTL_QTY on WST. Its first result
                // is copied into the returned header record, so the caller sees the stored total
                // without reloading. The count test always passes after the entry check.
                Object[] aggregate = helper.aggregate(new ResolveHelper.Aggregate[] {
                                                      new ResolveHelper.Aggregate(0,
                        "QTY", "TTL_QTY")},
                        "WST");
                if (docrs.recordCount() == 1) {
                    docrs.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) aggregate[0]);
                }
            }

            // 保存为DeltaRecordSet之后传回
            DeltaRecordSet[] wrappedDocrsArray = new DeltaRecordSet[] {
                    new DeltaRecordSet(),
                    new DeltaRecordSet(),
                    new DeltaRecordSet(),
            };
            // Three delta sets are allocated but only the first two are filled. The third is
            // returned empty.
            RecordSetHelper.saveToDeltaRecordSet(docrs, wrappedDocrsArray[0]);
            RecordSetHelper.saveToDeltaRecordSet(itemrs, wrappedDocrsArray[1]);
            dataDeltaRecordSetArrayAfterChange.value = wrappedDocrsArray;

            return true;
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback();
           return false;
        }
    }

    /**
     * Saves changes to one existing note. docUK is the key the caller sends now, and docKey.value,
     * when not null, is the key the note had before. A difference between the two is applied with
     * changeKey before saving. The header record must have state code 2, and the note must still
     * be PG, not suspended and not cancelled.
     */
    public boolean modify(Object docUK, Object dataDeltaRecordSetArray,
                          VariantHolder<Object> docKey,
                          VariantHolder<Object> dataDeltaRecordSetArrayAfterChange,
                          VariantHolder<String> message) throws RemoteException {

        try {
            DeltaRecordSet docrs = ( (DeltaRecordSet[])
                                     dataDeltaRecordSetArray)[0];
            DeltaRecordSet itemrs = ( (DeltaRecordSet[])
                                     dataDeltaRecordSetArray)[1];

            if (! (docrs.recordCount() == 1 &&
                   docrs.getState(0) == 2)) {
                throw new IllegalArgumentException();
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
                    
            if (!userPa.validate(null, "WORKSHOP_TRANSFER_NOTE_MODIFY", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            BigDecimal newUnitId;
            String newWstNum;

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            // docUK must belong to the session's unit. The key read back from docKey.value is
            // checked again against the session further down.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(((Object[]) docUK)[0])) {
                throw new IllegalArgumentException();
            }

            // 检查并改变单据编号(变更Key)
            if (docKey.value == null) {
                // 尚未发生变更Key
                docKey.value = docUK;
            }
            else {
                // BigDecimal.compareTo ignores scale, so unit ids 5 and 5.0 count as equal.
                // Example: with docKey.value {5, "A001"} and docUK {5, "A002"}, the numbers
                // differ, so changeKey runs with docUK first, docKey.value second and WST_DTL as
                // the child table.
                BigDecimal oldUnitId = (BigDecimal) ( (Object[]) docKey.value)[0];
                String oldWstNum = (String) ( (Object[]) docKey.value)[1];
                newUnitId = (BigDecimal) ( (Object[]) docUK)[0];
                newWstNum = (String) ( (Object[]) docUK)[1];

                if (newUnitId.compareTo(oldUnitId) != 0 ||
                    !newWstNum.equals(oldWstNum)) {
                    // 本次存储时发生变更Key
                    helper.table = "WST";
                   helper.childTables = new String[] {"WST_DTL"};                    
                    helper.changeKey(docUK, docKey.value);
                    // childTables is cleared so that the later save calls on this same helper do
                    // not carry the child table setting.
                    helper.childTables = null;
                }
            }

            // 取得变更Key之后新的Key
            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey.value)[0];
            // When docKey.value was null on entry it was set to docUK above, so the key is always
            // read from docKey.value.
            String wstNum = (String) ( (Object[]) docKey.value)[1];
                   
            
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(unitId)) {
                throw new IllegalArgumentException();
            }

            // 检查是否可修改(加锁)
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Setting PROGRESS to itself changes no data, but the row only matches while it is PG,
            // not suspended and not cancelled. In databases that lock updated rows, it also holds
            // the row until the transaction ends. Exactly one matched row is required.
            ns.prepare(
                    "UPDATE WST " +
                    "SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("PROGRESS", "PG");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            // 取得当前时间
            Date now = WaiterFactory
                        .getWaiter(SysInformationHome.class).now();

            // 设置单据主表项目缺省值
            if (docrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
                docrs.getNewRecord(0).getField("DOC_DATE").setDate(
                        now);
            }
            docrs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            docrs.getNewRecord(0).getField("OPR_NUM").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            docrs.getNewRecord(0).getField("OPR_NAME").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            docrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            // 单据主表
            helper.table = "WST";
            helper.option = 1;
            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();

            
           foreignKeyValues.put("UNIT_ID", unitId);
           foreignKeyValues.put("WST_NUM", wstNum);
           
            
            helper.foreignKeyValues = foreignKeyValues;
            // Besides the checker columns, all four status columns are omitted, so a modify can
            // never change the state of a note. Only the dedicated transition methods do that.
            helper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};
            helper.save(docrs);

            // 单据明细
            if (itemrs.recordCount() > 0) {
                helper.table = "WST_DTL";
                helper.save(itemrs);
                Object[] aggregate = helper.aggregate(new ResolveHelper.Aggregate[] {
                                                      new ResolveHelper.Aggregate(0,
                        "QTY", "TTL_QTY")},
                        "WST");
                // No record-count guard is needed here, because the entry check ensures exactly
                // one header record.
                docrs.getNewRecord(0).getField("TTL_QTY").setNumber(
                        (BigDecimal) aggregate[0]);
            }

            // 保存为DeltaRecordSet之后传回
            DeltaRecordSet[] wrappedDocrsArray = new DeltaRecordSet[] {
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
            };
            RecordSetHelper.saveToDeltaRecordSet(docrs, wrappedDocrsArray[0]);
            RecordSetHelper.saveToDeltaRecordSet(itemrs, wrappedDocrsArray[1]);
            dataDeltaRecordSetArrayAfterChange.value = wrappedDocrsArray;

            return true;
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback();
           return false;
        }
    }

    /**
     * Deletes a note and its details. It requires the session's unit and a note in PG or CN that
     * is neither suspended nor cancelled. The guarded update runs before the permission check. If
     * the permission is refused, the exception path rolls that update back along with everything
     * else.
     */
    public boolean remove(Object docKey, VariantHolder<String> message) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];           
            String wstNum = (String) ((Object[]) docKey)[1];
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                    equals(unitId)) {
                throw new IllegalArgumentException();
            }

            // 检查是否可删除(加锁)
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Two allowed states are bound as :PROG_1 and :PROG_2. A checked note (CK) cannot be
            // deleted, and neither can a suspended or cancelled one.
            ns.prepare(
                    "UPDATE WST " +
                    "SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                    "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("PROG_1", "PG");
                ns.setString("PROG_2", "CN");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
                
            if (!userPa.validate(null, "WORKSHOP_TRANSFER_NOTE_DELETE", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }



            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
			
            helper.table = "WST";
            helper.childTables = new String[] {"WST_DTL"};
            // removeByKey deletes by the given key on WST, with WST_DTL named as the child table.
            // The audit entry below is written only after the delete succeeds.
            helper.removeByKey(docKey);

            // The audit parameters are the session's OWNER_CODE and the note number. The unit id
            // is passed separately to audit.
            Object[] Params = new Object[] {
                                WaiterFactory.getSession().
                              getContext().getTopic("OWNER_CODE"), wstNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
                      audit(unitId, "WORKSHOP_TRANSFER_NOTE_DELETE", Params);
            
            return true;
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback();
           return false;
        }
    }


    /**
     * Moves a note from PG to CN. After the state update it checks permission, the global edition,
     * the zero-line cleanup and the empty-note rule, then broadcasts and reloads. Any exception
     * after the update rolls back the state change as well.
     */
    public boolean confirm(Object docKey,
                           VariantHolder<Object> dataRecordSetArrayAfterChange,
                           VariantHolder<String> message) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            // 检查是否可确认(加锁)
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(
                    "UPDATE WST SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("PROGRESS", "PG");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");
                ns.setString("NEW_PROGRESS", "CN");

            // Failure is judged by zero rows updated rather than by a count other than one. Any
            // match passes.
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            // 检查权限
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "WORKSHOP_TRANSFER_NOTE_CONFIRM", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            // 控制全局版本
            SysParameterHome sysParam = WaiterFactory.
                                        getWaiter(SysParameterHome.class);
            // The edition check runs only when PRODUCT_GLOBAL_EDITION has a non-empty value.
            String edition = sysParam.getValue("PRODUCT_GLOBAL_EDITION");
            if (edition.length() > 0) {
                ns.prepare(
                        "SELECT COUNT(*) AS CNT FROM WST_DTL A INNER JOIN PRODUCT B " +
                        "ON (A.PROD_ID = B.PROD_ID) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.WST_NUM = :WST_NUM " +
                        "AND B.EDITION = :EDITION");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("EDITION", edition);
                ResultSet rs = ns.executeQuery();
                // Any detail line whose product EDITION equals the parameter blocks confirmation.
                // Example: with three lines, one of them on that edition, CNT is 1 and confirm
                // fails.
                if (rs.next() && rs.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(DataModel.
                            getDefault().
                            getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            DataModel.getDefault().getCaption("WST"), wstNum));
                }
            }

            // 按设置清除零行
            String clearZeroWhenConfirmed = sysParam.getValue(
                    "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED");
            String emptyCheckWhenConfirmed = sysParam.getValue(
                    "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED");
            // Each parameter value is read as a PatternedCodeTable, the entry under "TLN" is
            // looked up, and BoolStr turns it into a boolean.
            boolean doClearZero = BoolStr.getBoolean(new PatternedCodeTable(
                    clearZeroWhenConfirmed).
                    get(new String[] {"TLN"}, null));
            boolean doEmptyCheck = BoolStr.getBoolean(new PatternedCodeTable(
                    emptyCheckWhenConfirmed).
                    get(new String[] {"TLN"}, null));
            // Zero-quantity lines are deleted before the empty check runs. Example: lines with QTY
            // 5, 0 and 0 leave one line and pass the check, while lines that are all zero leave
            // CNT 0 and confirmation is refused when the empty check is on.
            if (doClearZero) {
                ns.prepare(
                        "DELETE FROM WST_DTL " +
                        "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM AND QTY = 0");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.executeUpdate();
            }
            if (doEmptyCheck) {
                ns.prepare(
                        "SELECT COUNT(*) AS CNT FROM WST_DTL " +
                        "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ResultSet rs = ns.executeQuery();
                // If the count query returns no row, that counts as empty too. message is set
                // explicitly and the same text is thrown, so the catch block formats it again.
                if (! (rs.next() && rs.getInt("CNT") > 0)) {
                    message.value = MessageFormat.format(DataModel.getDefault().
                            getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("WST"), wstNum);
                    throw new Exception(message.value);
                }
                rs.close();
            }
            // The statement is closed here because it is not used again in this method. The reload
            // below runs through get, which opens its own statement.
            ns.close();

            // 广播消息
            SysMessageHome sysMessage = WaiterFactory.getWaiter(
                    SysMessageHome.class);
            // The broadcast carries the number as its parameter and a context string in the form
            // "UNIT_ID=5;WST_NUM=A001" for unit 5 and note A001.
            sysMessage.broadcast("WORKSHOP_TRANSFER_NOTE_CONFIRMED", unitId, Global.UNKNOWN_ID,
                                 new Object[] {wstNum},
                                 "UNIT_ID=" + unitId + ";WST_NUM=" + wstNum);

            // With a null holder the method just returns true. Otherwise it reloads through the
            // WorkshopTransferNoteHome waiter from WaiterFactory rather than calling this
            // instance, and returns get's result.
            return dataRecordSetArrayAfterChange == null ? true :
                    WaiterFactory.
                     getWaiter(WorkshopTransferNoteHome.class).
                    get(docKey, dataRecordSetArrayAfterChange, message);
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback(); // 隐含实现整单级回退
           return false;
        }
    }

    /**
     * Reverses confirm, moving a note from CN back to PG while it is not suspended and not
     * cancelled. The permission check follows the update, so a refusal is undone by the rollback
     * in the catch block.
     */
    public boolean redo(Object docKey,
                        VariantHolder<Object> dataRecordSetArrayAfterChange,
                        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            // 检查是否可还原(加锁)
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(
                    "UPDATE WST SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("PROGRESS", "CN");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");
                ns.setString("NEW_PROGRESS", "PG");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            // 检查权限
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "WORKSHOP_TRANSFER_NOTE_REDO", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            return dataRecordSetArrayAfterChange == null ? true :
                    WaiterFactory.
                     getWaiter(WorkshopTransferNoteHome.class).
                    get(docKey, dataRecordSetArrayAfterChange, message);
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback(); // 隐含实现整单级回退
           return false;
        }
    }

    /**
     * Moves a confirmed note (CN) to CK and sets EFFECTIVE to T. It records the session user as
     * checker and the server time from SysInformationHome as check time. Here the permission is
     * checked before anything is written.
     */
    public boolean check(Object docKey,
                         VariantHolder<Object> dataRecordSetArrayAfterChange,
                         VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            // 检查权限
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "WORKSHOP_TRANSFER_NOTE_CHECK", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            Date now = WaiterFactory.
                        getWaiter(SysInformationHome.class).now();

            // 检查是否可审核(加锁)
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(
                    "UPDATE WST SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
                    "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("PROGRESS", "CN");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");
                ns.setString("NEW_PROGRESS", "CK");
                ns.setString("NEW_EFFECTIVE", "T");
                ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.
                                 getSession().getContext().getTopic("USER_ID"));
                ns.setTimestamp("CHK_TIME",
                                new Timestamp(now.getTime()));

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }


            // MFO_NUM and TO_WPC_ID are read back after the update, within the same transaction.
            ns.prepare(
                "SELECT MFO_NUM, TO_WPC_ID FROM WST " +
                "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("WST_NUM", wstNum);
            ResultSet rs = ns.executeQuery();
            if (rs.next()) {
                String mfoNum = rs.getString("MFO_NUM");
                // When TO_WPC_ID is set, check only changes the state and skips the production
                // call.
                if (rs.getBigDecimal("TO_WPC_ID")==null) { // 不经过WPC才执行本操作
                    // Each detail line gives its product, quantity and value, where VAL = QTY
                    // times the UNIT_PRICE of that product on the order's MFO_DTL rows. Example:
                    // QTY 10 at UNIT_PRICE 2.5 gives VAL 25. Because of the left outer join, VAL
                    // is null when the order has no line for the product. The unit id is written
                    // into the subquery text, while the outer filter binds it.
                    ns.prepare(            
                        "SELECT A.PROD_ID, A.QTY, A.QTY * B.UNIT_PRICE AS VAL FROM WST_DTL A " +
                        "LEFT OUTER JOIN (SELECT PROD_ID, UNIT_PRICE FROM MFO_DTL " +
                        "WHERE UNIT_ID = " + unitId + " AND MFO_NUM = :MFO_NUM) B " +
                        "ON (A.PROD_ID = B.PROD_ID) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.WST_NUM = :WST_NUM ");
                    ns.setBigDecimal("UNIT_ID",unitId);
                    ns.setString("WST_NUM",wstNum);                
                    ns.setString("MFO_NUM", mfoNum);
                    // produce receives a two-element array: the loaded product set at index 0 and
                    // null at index 1. If it fails, its message is thrown and the check is rolled
                    // back.
                    RecordSet[] paramSet = new RecordSet[] {
                        new RecordSet(), null
                    };
                    RecordSet prodset = paramSet[0];
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodset);
                    Object orderUK = new Object[] {unitId, mfoNum};
                    
                    if (!WaiterFactory.getWaiter(
                        ManufactureOrderHome.class).produce(orderUK, paramSet, message)) {
                        throw new Exception(message.value);
                    }
                }
            }

            // 广播消息
            SysMessageHome sysMessage = WaiterFactory.getWaiter(
                    SysMessageHome.class);
            // The broadcast and audit run only after the production call succeeds, so a
            // rolled-back check sends neither.
            sysMessage.broadcast("WORKSHOP_TRANSFER_NOTE_CHECKED", unitId, Global.UNKNOWN_ID,
                    new Object[] {wstNum},
                                 "UNIT_ID=" + unitId + ";WST_NUM=" + wstNum);
            Object[] Params = new Object[] {
                     WaiterFactory.getSession().
                        getContext().getTopic("OWNER_CODE"), wstNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
            audit(unitId, "WORKSHOP_TRANSFER_NOTE_CHECK", Params);

            return dataRecordSetArrayAfterChange == null ? true :
                    WaiterFactory.
                     getWaiter(WorkshopTransferNoteHome.class).
                    get(docKey, dataRecordSetArrayAfterChange, message);
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback(); // 隐含实现整单级回退
           return false;
        }
    }

    /**
     * Reverses check, moving CK back to CN. It sets EFFECTIVE to F, clears the checker and check
     * time, and, for notes without TO_WPC_ID, passes negated quantities and values to
     * reverseProduce. The permission check comes before any write.
     */
    public boolean uncheck(Object docKey,
                           VariantHolder<Object> dataRecordSetArrayAfterChange,
                           VariantHolder<String> message) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            // 检查权限
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "WORKSHOP_TRANSFER_NOTE_UNCHECK", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            // 检查是否可反审核(加锁)
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(
                    "UPDATE WST SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL " +
                    "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("PROGRESS", "CK");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");
                ns.setString("NEW_PROGRESS", "CN");
                ns.setString("NEW_EFFECTIVE", "F");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            ns.prepare(
                "SELECT MFO_NUM, TO_WPC_ID FROM WST " +
                "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("WST_NUM", wstNum);
            ResultSet rs = ns.executeQuery();
            // The row exists, because the guarded update above just matched it within this
            // transaction.
            rs.next(); // 必有
            BigDecimal toWpcId = rs.getBigDecimal("TO_WPC_ID");
            String mfoNum = rs.getString("MFO_NUM");
            rs.close();

            if (toWpcId==null) { // 不经过WPC才执行本操作
                // The same query as in check, with QTY and VAL negated. Example: QTY 10 at
                // UNIT_PRICE 2.5 gives -10 and -25, the opposite of what check sent to produce.
                ns.prepare(            
                    "SELECT A.PROD_ID, -A.QTY AS QTY, -A.QTY * B.UNIT_PRICE AS VAL FROM WST_DTL A " +
                    "LEFT OUTER JOIN (SELECT PROD_ID, UNIT_PRICE FROM MFO_DTL " +
                    "WHERE UNIT_ID = " + unitId + " AND MFO_NUM = :MFO_NUM) B " +
                    "ON (A.PROD_ID = B.PROD_ID) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.WST_NUM = :WST_NUM ");
                ns.setBigDecimal("UNIT_ID",unitId);
                ns.setString("WST_NUM",wstNum);                
                ns.setString("MFO_NUM", mfoNum);
                RecordSet[] paramSet = new RecordSet[] {
                    new RecordSet(), null
                };
                RecordSet prodset = paramSet[0];
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodset);
                Object orderUK = new Object[] {unitId, mfoNum};
                
                // If reverseProduce fails, its message is thrown, which rolls back the uncheck
                // update too.
                if (!WaiterFactory.getWaiter(
                    ManufactureOrderHome.class).reverseProduce(orderUK, paramSet, message)) {
                    throw new Exception(message.value);
                }
            }

            Object[] Params = new Object[] {
                     WaiterFactory.getSession().
                        getContext().getTopic("OWNER_CODE"), wstNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
            audit(unitId, "WORKSHOP_TRANSFER_NOTE_UNCHECK", Params);

            return dataRecordSetArrayAfterChange == null ? true :
                    WaiterFactory.
                     getWaiter(WorkshopTransferNoteHome.class).
                    get(docKey, dataRecordSetArrayAfterChange, message);
        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback(); // 隐含实现整单级回退
           return false;
        }
    }

    /**
     * Sets SUSPENDED to T on a note that is neither suspended nor cancelled. PROGRESS is not
     * tested, so a note at any stage can be suspended. The permission check after the update is
     * undone by rollback when it is refused.
     */
    public boolean suspend(Object docKey,
                           VariantHolder<Object> dataRecordSetArrayAfterChange,
                           VariantHolder<String> message) throws
            RemoteException {
        try {

            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(
                 "UPDATE WST SET SUSPENDED = :NEW_SUSPENDED " +
                 "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                 "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                 ns.setBigDecimal("UNIT_ID", unitId);
                 ns.setString("WST_NUM", wstNum);
                 ns.setString("SUSPENDED", "F");
                 ns.setString("CANCELLED", "F");
                 ns.setString("NEW_SUSPENDED", "T");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!userPa.validate(null, "WORKSHOP_TRANSFER_NOTE_SUSPEND", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            Object[] Params = new Object[] {
                     WaiterFactory.getSession().
                        getContext().getTopic("OWNER_CODE"), wstNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
            audit(unitId, "WORKSHOP_TRANSFER_NOTE_SUSPEND", Params);

            return dataRecordSetArrayAfterChange == null ? true :
                    WaiterFactory.
                     getWaiter(WorkshopTransferNoteHome.class).
                    get(docKey, dataRecordSetArrayAfterChange, message);

        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback();
           return false;
        }
    }

    /**
     * Sets SUSPENDED back to F on a suspended, uncancelled note. Because suspend left PROGRESS
     * alone, the note returns to the same stage it had before.
     */
    public boolean resume(Object docKey,
                          VariantHolder<Object> dataRecordSetArrayAfterChange,
                          VariantHolder<String> message) throws RemoteException {
        try {

            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(
                     "UPDATE WST SET SUSPENDED = :NEW_SUSPENDED " +
                     "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                     "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                     ns.setBigDecimal("UNIT_ID", unitId);
                     ns.setString("WST_NUM", wstNum);
                     ns.setString("SUSPENDED", "T");
                     ns.setString("CANCELLED", "F");
                     ns.setString("NEW_SUSPENDED", "F");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!userPa.validate(null, "WORKSHOP_TRANSFER_NOTE_RESUME", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            Object[] Params = new Object[] {
                     WaiterFactory.getSession().
                        getContext().getTopic("OWNER_CODE"), wstNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
            audit(unitId, "WORKSHOP_TRANSFER_NOTE_RESUME", Params);

            return dataRecordSetArrayAfterChange == null ? true :
                    WaiterFactory.
                     getWaiter(WorkshopTransferNoteHome.class).
                    get(docKey, dataRecordSetArrayAfterChange, message);

        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback();
           return false;
        }

    }

    /**
     * Cancels a note in PG or CN that is not suspended, setting CANCELLED to T and EFFECTIVE to F.
     * A checked note (CK) does not match and fails with MSG_DOC_CAN_NOT_BE_ABOLISHED.
     */
    public boolean abolish(Object docKey,
                           VariantHolder<Object> dataRecordSetArrayAfterChange,
                           VariantHolder<String> message) throws
            RemoteException {
        try {

            BigDecimal unitId = (BigDecimal) ( (Object[]) docKey)[0];
            String wstNum = (String) ( (Object[]) docKey)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(
                    "UPDATE WST " +
                    "SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE " +
                    "WHERE UNIT_ID = :UNIT_ID AND WST_NUM = :WST_NUM " +
                    "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("WST_NUM", wstNum);
                ns.setString("PROG_1", "PG");
                ns.setString("PROG_2", "CN");
                ns.setString("SUSPENDED", "F");
                ns.setString("CANCELLED", "F");
                ns.setString("NEW_CANCELLED", "T");
                ns.setString("NEW_EFFECTIVE", "F");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("WST"), wstNum));
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!userPa.validate(null, "WORKSHOP_TRANSFER_NOTE_ABOLISH", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            Object[] Params = new Object[] {
                     WaiterFactory.getSession().
                        getContext().getTopic("OWNER_CODE"), wstNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
            audit(unitId, "WORKSHOP_TRANSFER_NOTE_ABOLISH", Params);

            return dataRecordSetArrayAfterChange == null ? true :
                    WaiterFactory.
                     getWaiter(WorkshopTransferNoteHome.class).
                    get(docKey, dataRecordSetArrayAfterChange, message);

        } catch (Exception ex) {
           ExceptionFormat.format(ex, message);
           TxUnit.setRollback();
           return false;
        }
    }      

    public boolean enquireTodo(Object docKey, String todoClass, BigDecimal[] ids, VariantHolder<Integer> todoCount, VariantHolder<String> todoFilter, VariantHolder<String> notUsed) {
        try {
            BigDecimal unitId = null;
            unitId = (BigDecimal) ( (Object[]) docKey)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ConditionTree tree = new ConditionTree();

            tree.setRoot(new ConditionJointNode("AND"));

            if (todoClass.endsWith(
                    "TO_CONFIRM")) {
                ConditionLeafNode firstNode = new ConditionLeafNode(
                        "PROGRESS", RecordFieldFormat.STRING, "=");
                firstNode.setString("PG");
                tree.addChildLast(tree.getRoot(), firstNode);
            }
            else {
                if (todoClass.endsWith("TO_CHECK")) {
                    ConditionLeafNode firstNode = new ConditionLeafNode(
                        "PROGRESS", RecordFieldFormat.STRING, "=");
                    firstNode.setString("CN");
                    tree.addChildLast(tree.
                            getRoot(), firstNode);
                }
                else {
                    // Every other class gets a PROGRESS leaf with the "ISN" operator and no value
                    // set.
                    ConditionLeafNode firstNode = new ConditionLeafNode(
                        "PROGRESS", RecordFieldFormat.STRING, "ISN");                   
                    tree.addChildLast(tree.
                            getRoot(), firstNode);
                }
            }

            // Under the AND root, the progress leaf is always joined by CANCELLED = F and
            // SUSPENDED = F, so cancelled and suspended notes are never counted.
            ConditionLeafNode cancelled = new ConditionLeafNode(
                    "CANCELLED", RecordFieldFormat.STRING, "=");
            cancelled.setString("F");
            tree.addChildLast(tree.getRoot(), cancelled);
            ConditionLeafNode suspended = new ConditionLeafNode(
                    "SUSPENDED", RecordFieldFormat.STRING, "=");
            suspended.setString("F");
            tree.addChildLast(tree.getRoot(), suspended);

            HashMap fieldMap = new HashMap();
            // The tree goes in under the "filter" key, and composeSql receives this map as its
            // filter with a null field map. Field names in the tree are therefore used as they
            // are, against the unaliased WST table.
            fieldMap.put("filter", tree);

            ProvideHelper.composeSql(ns,"SELECT COUNT(*) AS CNT FROM WST",
                    "UNIT_ID = :UNIT_ID", "", "", "", fieldMap, null);
            ns.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = ns.executeQuery();
            // COUNT(*) always returns a row, so the else branch only covers a result set with no
            // rows at all, setting the count to 0.
            if (rs.next()) {
                todoCount.value = rs.getInt("CNT");
            }
            else {
                todoCount.value = 0;
            }
            ns.close();
            todoFilter.value = new String(tree.marshal());
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
 
}

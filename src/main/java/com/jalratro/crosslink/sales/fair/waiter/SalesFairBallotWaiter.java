/*
 * Serves fair-ballot records stored in TFB, with detail lines in TFB_DTL, each ballot tied to a
 * TFR row whose VENDER_ID must equal the session's OWNER_ID before it can be read or changed.
 * Reads rest on two shared SELECT texts: getStructure, get and list use the ballot query, and
 * listDetail uses the detail query widened by DocProductClassSQLExtender. Most writes share a
 * pattern, all on the TxUnit connection. A SysUserPaHome right is checked where called, then a
 * guarded UPDATE must touch exactly one row to prove the required ISSUED/VOTED/CANCELLED state,
 * then the owning vendor is looked up. Every failing write fills pErrBuffer, calls
 * TxUnit.setRollback and returns false. The state methods end by reloading the ballot through get
 * when a holder is passed, so their result obeys the same vendor filter.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairBallotHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/*
 * 会展券Waiter
 */
public class SalesFairBallotWaiter implements SalesFairBallotHome {

    /**
     * Named after this class's package plus ".Res" and loaded once at class initialisation, so a
     * missing bundle fails class loading rather than a single call. It supplies the MSG_TFB_*
     * texts used by issue, unissue, vote and unvote, each formatted with the ballot number as its
     * only argument, whereas the other methods take their texts from DataModel.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(SalesFairBallotWaiter.class.getPackage().getName() + ".Res");

    /**
     * Every join here is a left outer join, so a ballot row comes back even when its fair, a
     * person or the vote unit has no match; those display columns are then null. Both voter and
     * operator numbers are looked up in SYS_PRSNL_OWNER scoped by the ballot's VOTE_UNIT_ID, while
     * names come from SYS_PRSNL by id alone. The text ends without a WHERE clause so each caller
     * appends its own filter.
     */
    private static final String ballotSelectSql = "SELECT " +
                                                  "A.TFB_NUM, A.TFR_NUM, C.TFR_NAME, C.UNIT_HIER_ID, C.WGT_ENABLED, "+
                                                  "C.MULTI_COLOR, C.MULTI_EDITION, C.MULTI_SPEC, C.RVT_ENABLED, " +
                                                  "A.GNT_QTY, A.VOTED_QTY, A.WEIGHT,  " +
                                                  "A.VOTER_ID, H.PRSNL_NUM AS VOTER_NUM, I.FULL_NAME AS VOTER_NAME, " +
                                                  "A.VOTE_UNIT_ID, K.UNIT_CODE AS VOTE_UNIT_CODE, K.UNIT_NAME AS VOTE_UNIT_NAME, " +
                                                  "A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, " +
                                                  "E.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
                                                  "A.ISSUED, A.VOTED, A.CANCELLED "+
                                                  "FROM (((((("+
                                                  "TFB A LEFT OUTER JOIN TFR C ON (A.TFR_NUM = C.TFR_NUM)) "+
                                                  "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.VOTE_UNIT_ID = D.OWNER_ID AND A.OPR_ID = D.PRSNL_ID)) "+
                                                  "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) "+
                                                  "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.VOTE_UNIT_ID = H.OWNER_ID AND A.VOTER_ID = H.PRSNL_ID)) "+
                                                  "LEFT OUTER JOIN SYS_PRSNL I ON (A.VOTER_ID = I.PRSNL_ID)) "+
                                                  "LEFT OUTER JOIN SYS_UNIT K ON (A.VOTE_UNIT_ID = K.UNIT_ID))";

    /**
     * The inner join to PROD_CLS drops detail lines whose class row is missing. The left join to
     * PRODUCT matches class, color, edition and spec together, so PROD_ID and PROD_CODE are null
     * when no product has that exact combination. Alias B is the PROD_CLS alias that listDetail
     * hands to DocProductClassSQLExtender.
     */
    private static final String ballotDetailSelectSql = "SELECT " +
                                                        "A.TFB_NUM, C.PROD_ID, C.PROD_CODE, " +
                                                        "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, A.COLOR_ID, " +
                                                        "A.EDITION, A.SPEC_ID, A.LINE_NUM, A.QTY "+
                                                        "FROM ((TFB_DTL A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) "+
                                                        "LEFT OUTER JOIN PRODUCT C ON "+
                                                        "(A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND "+
                                                        "A.EDITION = C.EDITION AND A.SPEC_ID = C.SPEC_ID))";



    /**
     * Holds no instance fields; every call takes its connection from TxUnit and its user and
     * vendor from the WaiterFactory session, so one instance can serve any caller.
     */
    public SalesFairBallotWaiter() {
    }

/**
     * getStructure 取得会展券数据结构
     *
     * @param pRecordSet VariantHolder 提供返回结构化的RecordSet
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
 */
    public boolean getStructure(VariantHolder<Object> pRecordSet,
                                VariantHolder<String> pErrBuffer) throws RemoteException{
        try {
            // Creates a record set when the caller sent an empty holder, so the column layout
            // always has somewhere to go.
            if(pRecordSet.value == null) {
                pRecordSet.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet)pRecordSet.value;
            NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());

            if (rs != null) {
                // A condition that is never true returns zero rows but a full column description,
                // which loadFromResultSet uses to shape the record set the client later fills.
                namedstatement.prepare(ballotSelectSql+" WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(), rs);
            }

            namedstatement.close();
            return true;
        }
        catch (Exception e) {
            // Failures, including a holder value that is not a RecordSet and so fails the cast,
            // come back as false with the text in pErrBuffer rather than as a thrown exception.
            ExceptionFormat.format(e, pErrBuffer);
            return false;
        }
    }

     /**
     * get 取得会展券数据
     *
     * @param pKey Object 主键,TFB_NUM
     * @param pRecordSet VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean get(Object pKey, VariantHolder<Object> pRecordSet,
                        VariantHolder<String> pErrBuffer) throws RemoteException
    {
        try {
            // The key must be the ballot number as a String; any other type fails the cast and
            // ends in the RemoteException below.
            String ballotNum = (String) pKey;

            // A null pRecordSet turns the call into an existence check: no record set is made, rs
            // stays null and only the first row is probed.
            if (pRecordSet != null && pRecordSet.value == null) {
                pRecordSet.value = new TransientRecordSet();
            }

            RecordSet rs = pRecordSet != null ? (RecordSet) pRecordSet.value : null;
            NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
            // The vendor filter limits the read to ballots whose fair belongs to the session's
            // OWNER_ID. Because TFR is outer-joined, a ballot with no matching TFR row has a null
            // C.VENDER_ID and is never returned. The state methods reload through this method, so
            // the same limit decides what they hand back.
            namedstatement.prepare(ballotSelectSql+
                                   "WHERE A.TFB_NUM = :TFB_NUM AND C.VENDER_ID = :VENDER_ID");
            namedstatement.setString("TFB_NUM", ballotNum);
            namedstatement.setBigDecimal("VENDER_ID",
                                         (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                                                 "OWNER_ID"));
            ResultSet resultset = namedstatement.executeQuery();
            boolean flag = false;

            // With a record set, success means at least one row was loaded into it; without one,
            // success means the cursor had a first row, and the cursor is closed at once.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(resultset, rs);
                flag = rs.recordCount() > 0;
            }
            else {
                flag = resultset.next();
                resultset.close();
            }

            namedstatement.close();

            // A ballot that is missing or belongs to another vendor is not an exception:
            // MSG_DOC_DOES_NOT_EXIST is filled with the TFB caption and the number and false is
            // returned. For example, number X held by another vendor yields false with that
            // message naming X.
            if (flag == false) {
                pErrBuffer.value = MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("TFB"),
                        ballotNum);
            }

            return flag;
        }
        catch (Exception e) {
            // Unlike the other methods, get turns failures into a RemoteException instead of
            // filling pErrBuffer and returning false.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

     /**
     * list 取得会展券列表
     *
     * @param pCondition Object
     * @param pRecordSet VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
     public boolean list(Object pCondition, VariantHolder<Object> pRecordSet,
                         VariantHolder<String> pErrBuffer) throws RemoteException
     {

         try {
             /*校验会展功能是否启用
             */
             AttributeJudger.checkEnabled("SALES.FAIR");


             // The holder must already carry a RecordSet; list does not create one, unlike get and
             // getStructure.
             RecordSet rs = (RecordSet) pRecordSet.value;
             // Maps each field name a caller may use in pCondition to its column expression in the
             // ballot query, so composeSql can place conditions on the right joined alias. For
             // example, a condition on VOTER_NAME is written against I.FULL_NAME and one on
             // VOTE_UNIT_CODE against K.UNIT_CODE.
             HashMap map = new HashMap();

             map.put("TFB_NUM", "A.TFB_NUM");
             map.put("TFR_NUM", "A.TFR_NUM");
             map.put("TFR_NAME", "C.TFR_NAME");
             map.put("GNT_QTY", "A.GNT_QTY");
             map.put("VOTED_QTY", "A.VOTED_QTY");
             map.put("WEIGHT", "A.WEIGHT");
             map.put("VOTER_ID", "A.VOTER_ID");
             map.put("VOTER_NUM", "H.PRSNL_NUM");
             map.put("VOTER_NAME", "I.FULL_NAME");
             map.put("VOTE_UNIT_ID", "A.VOTE_UNIT_ID");
             map.put("VOTE_UNIT_CODE", "K.UNIT_CODE");
             map.put("VOTE_UNIT_NAME", "K.UNIT_NAME");
             map.put("OPR_ID", "A.OPR_ID");
             map.put("OPR_NUM", "D.PRSNL_NUM");
             map.put("OPR_NAME", " E.FULL_NAME");
             map.put("OP_TIME", "A.OP_TIME");
             map.put("ISSUED", "A.ISSUED");
             map.put("VOTED", "A.VOTED");
             map.put("CANCELLED", "A.CANCELLED");

             // The vendor id comes from the session, not from the caller, and is bound to the
             // :VENDER_ID placeholder of the fixed filter once the statement has been composed.
             BigDecimal venderId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                     "OWNER_ID");

            /*******************功能权限判断************************/
             SysUserPaHome userpa = WaiterFactory.getWaiter(
                     SysUserPaHome.class);
             // Global.UNKNOWN_ID is passed as the object id. On refusal validate leaves its text
             // in pErrBuffer; it is rethrown so that the catch reformats it into the same buffer
             // and returns false.
             if (!userpa.validate(null, "SALES_FAIR_BALLOT_VIEW",
                                  Global.UNKNOWN_ID, pErrBuffer)) {
                 throw new Exception(pErrBuffer.value);
             }
             /*******************************************************/

             NamedStatement namedstatement = new NamedStatement(
                     TxUnit.getConnection());

             // The vendor condition is handed to composeSql as its own argument next to
             // pCondition, together with the ballot query, TFB_NUM and the field map.
             ProvideHelper.composeSql(
                     namedstatement,
                     ballotSelectSql,
                     "C.VENDER_ID = :VENDER_ID",
                     "",
                     "",
                     "TFB_NUM",
                     pCondition,
                     map);
             namedstatement.setBigDecimal("VENDER_ID", venderId);
             RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                                               rs);
             namedstatement.close();
         }
         catch (Exception e) {
             ExceptionFormat.format(e,
                                    pErrBuffer);
             return false;
         }
         return true;
     }

     /**
     * add 新增会展券资料
     *
     * @param pPrefix Object
     * @param pChanges Object 是DeltaRecordSet型数据
     * @param pKey VariantHolder
     * @param pResult VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */

    public boolean add(Object pPrefix, Object pChanges, VariantHolder<Object> pKey,
        VariantHolder<Object> pResult, VariantHolder<String> pErrBuffer) throws RemoteException{

        try{
            // pChanges must be a DeltaRecordSet carrying the one new ballot; another type fails
            // the cast and is reported through the catch.
            DeltaRecordSet changes = (DeltaRecordSet) pChanges;

            // Only exactly one record whose state is 1 is accepted; any other count or state
            // raises IllegalArgumentException, which the catch reports with a rollback.
            if (changes.recordCount() != 1 ||
                changes.getState(0) != 1) {
                throw new IllegalArgumentException();
            }


            /*******************功能权限判断************************/
             SysUserPaHome userpa = WaiterFactory.getWaiter(SysUserPaHome.class);
             // The right is checked before a number is drawn, so a refused call consumes no ballot
             // number.
             if (!userpa.validate(null,"SALES_FAIR_BALLOT_ADD", Global.UNKNOWN_ID, pErrBuffer))
             {
                 throw new Exception(pErrBuffer.value);
             }
             /****************************************************/
             /*************************************取会展券编码*/
             String ballotNum = null;
             // When given, pPrefix is an Object[] whose second element is a caller-chosen ballot
             // number. Only when pPrefix or that element is null is one number fetched through
             // SysRefNumberHome under TFB_NUM and Global.GLOBAL_ID. For example, a prefix of {x,
             // "B001"} saves B001 without any fetch.
             if (pPrefix != null && ((Object[])pPrefix)[1] != null) {
                 ballotNum = (String)((Object[])pPrefix)[1];
             }
             else {
                 SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
                 ballotNum = (String)sysRefNumberHome.fetch("TFB_NUM", Global.GLOBAL_ID, 1);
             }
             // The key goes back to the caller before the save, so pKey holds the number even when
             // a later step fails and false is returned.
             pKey.value = ballotNum;
             /****************************************/

            /*************************************** 取得系统当前时间*/
             SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
             // OP_TIME is stamped with the time from SysInformationHome, not with a time supplied
             // by the client.
             Date curDatetime = sysInformationHome.now();
            /****************************************/
             if(changes.getNewRecord(0).getField("WEIGHT").isNull())
            {changes.getNewRecord(0).getField("WEIGHT").setNumber(BigDecimal.ONE);}
             // Like WEIGHT, GNT_QTY defaults to 1 when left null, while VOTED_QTY is reset to 0
             // whatever the client sent. For example, a record with GNT_QTY 3 and no WEIGHT is
             // stored with weight 1, granted 3 and voted 0.
             if(changes.getNewRecord(0).getField("GNT_QTY").isNull())
             {changes.getNewRecord(0).getField("GNT_QTY").setNumber(BigDecimal.ONE);}
             changes.getNewRecord(0).getField("VOTED_QTY").setNumber(BigDecimal.ZERO);


             // The operator id, number and name are taken from the session topics USER_ID,
             // USER_NUMBER and USER_NAME and overwrite the client's values. The number and name
             // also fill the display columns of the delta returned in pResult.
             changes.getNewRecord(0).getField("OPR_ID").setNumber(
                     (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                             "USER_ID"));
             changes.getNewRecord(0).getField("OPR_NUM").setString(
                    (String)WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER") );

             changes.getNewRecord(0).getField("OPR_NAME").setString(
                    (String)WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME") );
             changes.getNewRecord(0).getField("OP_TIME").setTimestamp(
                     curDatetime);
             // A ballot created by add starts with ISSUED, VOTED and CANCELLED all F; the state
             // methods below move these flags later, each through its guarded UPDATE.
             changes.getNewRecord(0).getField("ISSUED").setString(
                     "F");
             changes.getNewRecord(0).getField("VOTED").setString(
                     "F");
             changes.getNewRecord(0).getField("CANCELLED").setString(
                      "F");


             // ResolveHelper writes the delta into TFB on the transaction's connection.
             // foreignKeyValues carries the drawn or supplied number under TFB_NUM into the save,
             // and the fields in omitFields are left out of it.
             ResolveHelper resolvehelpers = new ResolveHelper();
             resolvehelpers.db = TxUnit.getConnection();
             resolvehelpers.table = "TFB";
             resolvehelpers.option = 1;

             HashMap fkValues = new HashMap();
             fkValues.put("TFB_NUM",
                         ballotNum);
             resolvehelpers.foreignKeyValues = fkValues;
             resolvehelpers.omitFields = new String[] {
                     "CHKR_ID", "CHK_TIME"};

             resolvehelpers.save(changes);

             // The saved changes are copied into a fresh DeltaRecordSet for pResult, so the caller
             // receives the record with the defaults, flags and operator fields that were set
             // here.
             DeltaRecordSet tmp_result = new DeltaRecordSet();
             RecordSetHelper.saveToDeltaRecordSet(changes, tmp_result);
             pResult.value = tmp_result;

         }
         catch(Exception e)
         {
             ExceptionFormat.format(e, pErrBuffer);
             // The rollback covers the number drawn and anything already written in this call; the
             // caller learns of the failure only through false and pErrBuffer.
             TxUnit.setRollback();
             return false;
         }
         return true;
    }
    /**
     * modify 修改会展券资料
     *
     * @param pPrefix Object
     * @param pChanges Object 是DeltaRecordSet 型数据
     * @param pKey VariantHolder
     * @param pResult VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean modify(Object pPrefix, Object pChanges, VariantHolder<Object> pKey,
        VariantHolder<Object> pResult, VariantHolder<String> pErrBuffer) throws RemoteException{
        try {
             // Same single-record rule as add, but the record's state must be 2.
             DeltaRecordSet changes = (DeltaRecordSet) pChanges;

             if (changes.recordCount() != 1 ||
                changes.getState(0) != 2) {
                throw new IllegalArgumentException();
             }

             /*******************功能权限判断************************/
             SysUserPaHome userpa = WaiterFactory.getWaiter(
                     SysUserPaHome.class);
             if (!userpa.validate(null, "SALES_FAIR_BALLOT_MODIFY", Global.UNKNOWN_ID, pErrBuffer))
             {
                 throw new Exception(pErrBuffer.value);
             }
             /***********************************************/

             /*********************************************** 尝试进行key值修改*/
             ResolveHelper resolvehelpers = new ResolveHelper();
             resolvehelpers.db = TxUnit.getConnection();

             // pPrefix carries the ballot's current number and pKey.value the number it should
             // have. With no new number the current one is kept. With a different one, changeKey
             // renames the TFB key before any check, so every later statement works on the new
             // number. For example, prefix B001 with key B002 renames the ballot and then checks
             // and saves B002, while equal values skip the rename.
             if (pKey.value == null)
             {
                 pKey.value = pPrefix;
             }
             else if (!pPrefix.toString().equals(pKey.value.toString()))
             {
                 resolvehelpers.table = "TFB";
                 resolvehelpers.changeKey(pPrefix, pKey.value);
             }
             String ballotNum = (String)pKey.value;
             /**********************************************/

             /*********************************************/
             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // The UPDATE sets CANCELLED to itself, so no data changes; its row count only tells
             // whether the ballot exists, is still unissued and is not cancelled. Since a key
             // change may already have run, a failed check relies on the rollback in the catch to
             // undo it.
             namedstatement.prepare("UPDATE TFB SET "+
                                    "CANCELLED = CANCELLED "+
                                    "WHERE TFB_NUM = :TFB_NUM "+
                                    "AND ISSUED = :ISSUED "+
                                    "AND CANCELLED = :CANCELLED ");
             namedstatement.setString("TFB_NUM", ballotNum);
             namedstatement.setString("ISSUED", "F");
             namedstatement.setString("CANCELLED", "F");

             // Any count other than 1 stops the modify with MSG_DOC_CAN_NOT_BE_MODIFIED. A missing
             // ballot, an issued one and a cancelled one all get this same text.
             if(namedstatement.executeUpdate() != 1)
             {
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                             DataModel.getDefault().getCaption("TFB"),
                             ballotNum));
             }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) WHERE B.TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM", ballotNum);

             // The statement object is reused to read the vendor of the ballot's fair. A ballot
             // whose TFR row is missing returns no row, leaves venderId null and is refused just
             // like one of another vendor.
             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
             }
             // equals is called on the session's OWNER_ID topic, so that topic must be present. A
             // refusal reuses the modify message, so a caller cannot tell a vendor mismatch from a
             // wrong state.
             if(venderId == null ||
                !WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId))
             {
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                             DataModel.getDefault().getCaption("TFB"),
                             ballotNum));

             }
             /********************************************/


             /********************************************* 取得系统当前时间*/

             SysInformationHome sysInformationHome = WaiterFactory.getWaiter(
                     SysInformationHome.class);
             // Taken after both checks, so a refused call makes no call to SysInformationHome.
             Date curDatetime = sysInformationHome.now();

             /******************************************************/

             if(changes.getNewRecord(0).getField("WEIGHT").isNull())
              {changes.getNewRecord(0).getField("WEIGHT").setNumber(BigDecimal.ONE);}
              // As in add, WEIGHT and GNT_QTY default to 1 when null, but VOTED_QTY is left as the
              // client sent it.
              if(changes.getNewRecord(0).getField("GNT_QTY").isNull())
              {changes.getNewRecord(0).getField("GNT_QTY").setNumber(BigDecimal.ONE);}

            // The session user overwrites the operator fields, so the ballot records its last
            // editor and, below, the time of that edit.
            changes.getNewRecord(0).getField("OPR_ID").setNumber(
                     (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                             "USER_ID"));
            changes.getNewRecord(0).getField("OPR_NUM").setString(
                    (String)WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER") );

            changes.getNewRecord(0).getField("OPR_NAME").setString(
                   (String)WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME") );
             changes.getNewRecord(0).getField("OP_TIME").setTimestamp(
                     curDatetime);

             resolvehelpers.table = "TFB";
             resolvehelpers.option = 1;

             HashMap fkValues = new HashMap();
             fkValues.put("TFB_NUM",
                         ballotNum);
             resolvehelpers.foreignKeyValues = fkValues;
             // Besides the check fields, ISSUED, VOTED and CANCELLED are left out of the save, so
             // editing them through modify has no effect and the status flags are left to the
             // state methods.
             resolvehelpers.omitFields = new String[] {
                                          "CHKR_ID","CHK_TIME","ISSUED","VOTED","CANCELLED"};

             resolvehelpers.save(changes);

             DeltaRecordSet tmp_result = new DeltaRecordSet();
             // The saved delta is copied for the caller as in add.
             RecordSetHelper.saveToDeltaRecordSet(changes, tmp_result);

             pResult.value = tmp_result;
         }
         catch (Exception pe) {
             ExceptionFormat.format(pe, pErrBuffer);
             TxUnit.setRollback();
             return false;
         }
         return true;
     }

    /**
     * remove 删除会展券
     *
     * @param pKey Object 是主键
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
    */
     public boolean remove(Object pKey, VariantHolder<String> pErrBuffer) throws RemoteException
     {
         try {
             // The key must be the ballot number as a String; it is used both for the checks and
             // for removeByKey.
             String ballotNum = (String) pKey;

            /*******************功能权限判断************************/
             SysUserPaHome userpa = WaiterFactory.getWaiter(
                     SysUserPaHome.class);
             // Deleting needs its own right, separate from modify.
             if (!userpa.validate(null, "SALES_FAIR_BALLOT_DELETE", Global.UNKNOWN_ID, pErrBuffer))
             {
                 throw new Exception(pErrBuffer.value);
             }
             /***********************************************/


             /********************************************/
             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // Same unchanging UPDATE as in modify: only an existing, unissued and uncancelled
             // ballot may be deleted, otherwise MSG_DOC_CAN_NOT_BE_DELETED is raised.
             namedstatement.prepare("UPDATE TFB SET "+
                                    "CANCELLED = CANCELLED "+
                                    "WHERE TFB_NUM = :TFB_NUM "+
                                    "AND ISSUED = :ISSUED "+
                                    "AND CANCELLED = :CANCELLED ");
             namedstatement.setString("TFB_NUM", ballotNum);
             namedstatement.setString("ISSUED", "F");
             namedstatement.setString("CANCELLED", "F");

             if(namedstatement.executeUpdate() != 1)
             {
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_DOC_CAN_NOT_BE_DELETED"),
                             DataModel.getDefault().getCaption("TFB"),
                             ballotNum));
             }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) WHERE B.TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM", ballotNum);

             // Vendor lookup as in modify; a missing fair or another vendor is refused with the
             // delete message.
             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
             }
             if(venderId == null ||
                !WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId))
             {
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_DOC_CAN_NOT_BE_DELETED"),
                             DataModel.getDefault().getCaption("TFB"),
                             ballotNum));

             }
             /********************************************/

             ResolveHelper resolvehelpers = new ResolveHelper();
             resolvehelpers.db = TxUnit.getConnection();
             resolvehelpers.table = "TFB";
             // TFB_DTL is named as the child table of TFB for removeByKey, which is given the same
             // key that passed both checks above.
             resolvehelpers.childTables = new String[] {
                                          "TFB_DTL"};
             resolvehelpers.removeByKey(pKey);
             // The audit entry, keyed by the ballot number, is written only after the removal. If
             // auditing throws, the catch rolls back the removal as well.
             WaiterFactory.getWaiter(
                     SysAuditHome.class).
               audit(null, "SALES_FAIR_BALLOT_DELETE", ballotNum);

         }
         catch (Exception pex) {
             ExceptionFormat.format(pex, pErrBuffer);
             TxUnit.setRollback();
             return false;
         }
         return true;
     }
     /**
     * abolish 作废会展券
     *
     * @param pKey Object 是主键
     * @param pResult VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */

    public boolean abolish(Object pKey, VariantHolder<Object> pResult, VariantHolder<String> pErrBuffer) throws
            RemoteException{
        try {
            // No right is checked here; the state condition and the vendor check below are what
            // gate the cancellation.
            String ballotNum = (String) pKey;

             /********************************************/
             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // Unlike modify and remove, this UPDATE really changes the flag: CANCELLED goes from
             // F to T. Only CANCELLED is tested, so issued and voted ballots may be abolished too,
             // while an already abolished one matches no row and is refused with
             // MSG_DOC_CAN_NOT_BE_ABOLISHED.
             namedstatement.prepare("UPDATE TFB SET "+
                                    "CANCELLED = :NEW_CANCELLED  "+
                                    "WHERE TFB_NUM = :TFB_NUM "+
                                    "AND CANCELLED = :CANCELLED ");
             namedstatement.setString("TFB_NUM", ballotNum);
             namedstatement.setString("NEW_CANCELLED", "T");
             namedstatement.setString("CANCELLED", "F");

             if(namedstatement.executeUpdate() != 1)
             {
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                             DataModel.getDefault().getCaption("TFB"),
                             ballotNum));
             }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) WHERE B.TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM", ballotNum);

             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
             }
             // The flag is already set when the vendor check runs, so a refusal depends on the
             // catch's rollback to restore CANCELLED to F.
             if(venderId == null ||
                !WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId))
             {
                 // On success the method returns true at once when pResult is null. Otherwise it
                 // reloads the ballot through the SalesFairBallotHome waiter's get, whose
                 // vendor-filtered read and not-found message decide the returned value.
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                             DataModel.getDefault().getCaption("TFB"),
                             ballotNum));

             }
             /********************************************/


             /********************************************/

             return pResult == null ||
                 WaiterFactory.getWaiter(
                         SalesFairBallotHome.class).
                 get(pKey, pResult, pErrBuffer);
             }

             catch(Exception ex)
             {
             // Both a state refusal and a vendor refusal end here, as false with the formatted
             // text and the rollback requested.
             ExceptionFormat.format(ex, pErrBuffer);
             TxUnit.setRollback();
             return false;
             }
    }
     /**
     * generate 生成会展券
     *
     * @param param HashMap 包含生成会展券的所必须的参数
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
     public boolean generate(HashMap<String, Object> param, VariantHolder<String> pErrBuffer) throws RemoteException
     {
         try{

             /*******************功能权限判断************************/
             SysUserPaHome userpa = WaiterFactory.getWaiter(
                     SysUserPaHome.class);
             // Generation has its own right; it is checked before any number is fetched, so a
             // refused call uses up no numbers.
             if (!userpa.validate(null, "SALES_FAIR_BALLOT_GENERATE", Global.UNKNOWN_ID, pErrBuffer))
             {
                 throw new Exception(pErrBuffer.value);
             }
             /********************************************/

             String tfrNum = (String)param.get("TFR_NUM");
             // Values are read from the map without checks and cast to the types shown. COPIES
             // must be an Integer; when it is missing, the unboxing fails and the catch reports
             // it.
             BigDecimal gntQty = (BigDecimal)param.get("GNT_QTY");
             BigDecimal wgt = (BigDecimal)param.get("WEIGHT");

             BigDecimal voteUnitId = (BigDecimal)param.get("VOTE_UNIT_ID");
             BigDecimal voterId = (BigDecimal)param.get("VOTER_ID");

             // ISSUED is taken from the caller, so generated ballots may start issued already,
             // unlike those from add, which always start with F.
             String isSued = (String)param.get("ISSUED");

             int issueQty = ((Integer)param.get("COPIES")).intValue();

             /*************************************取会展券编码*/
             SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);

             String ballotNum = null;
             Object ballotNums[] = null;

             // Several copies ask SysRefNumberHome for a block of numbers returned as an array,
             // and a single copy asks for one String. For example, COPIES 3 fetches an array of
             // three numbers.
             if (issueQty > 1) {
                 ballotNums = (Object[])sysRefNumberHome.fetch("TFB_NUM",
                         Global.GLOBAL_ID, issueQty);
             }
             else {
                 ballotNum = (String)sysRefNumberHome.fetch("TFB_NUM",
                         Global.GLOBAL_ID, 1);
             }

             /********************************************/

             /********************************************* 取得系统当前时间*/
             SysInformationHome sysInformationHome = WaiterFactory.getWaiter(
                     SysInformationHome.class);
             // One timestamp is taken for the whole batch, so every copy gets the same OP_TIME.
             Date curDatetime = sysInformationHome.now();
             /**********************************************/
             //新生成的会展券已投数量为零，投票标志为未投票
             BigDecimal votedQty = BigDecimal.ZERO;
             String votedFlag = "F";

             // Only the operator id is written to TFB; read queries derive the operator's number
             // and name through their joins.
             BigDecimal oprId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                             "USER_ID");

             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // One prepared insert serves every copy. All columns except TFB_NUM are bound once,
             // and only TFB_NUM is rebound per copy, so the copies share fair, quantities, weight,
             // voter, unit, ISSUED and timestamp.
             namedstatement.prepare(
                     "INSERT INTO TFB (TFB_NUM, TFR_NUM, GNT_QTY, VOTED_QTY, WEIGHT, VOTE_UNIT_ID, VOTER_ID, ISSUED, VOTED, CANCELLED, OPR_ID, OP_TIME) "+
                     "VALUES(:TFB_NUM, :TFR_NUM, :GNT_QTY, :VOTED_QTY, :WEIGHT, :VOTE_UNIT_ID, :VOTER_ID, :ISSUED, :VOTED, :CANCELLED, :OPR_ID, :OP_TIME)");
             namedstatement.setString("TFR_NUM", tfrNum);
             namedstatement.setBigDecimal("GNT_QTY", gntQty);
             namedstatement.setBigDecimal("VOTED_QTY", votedQty);
             namedstatement.setBigDecimal("WEIGHT", wgt);

             namedstatement.setBigDecimal("VOTE_UNIT_ID", voteUnitId);
             namedstatement.setBigDecimal("VOTER_ID", voterId);
             namedstatement.setString("ISSUED", isSued);
             namedstatement.setString("VOTED", votedFlag);
             namedstatement.setString("CANCELLED", "F");
             namedstatement.setBigDecimal("OPR_ID", oprId);
             namedstatement.setTimestamp("OP_TIME", new Timestamp(
                                                           curDatetime.getTime()));
             // For example, COPIES 3 runs three inserts, one for each fetched number in array
             // order, while COPIES 1 runs one insert with the single number.
             if (issueQty != 1) {
                 for (int i = 0; i < issueQty; i++) {
                     namedstatement.setString("TFB_NUM", (String)ballotNums[i]);
                     namedstatement.executeUpdate();
                 }
             }
             else {
                 namedstatement.setString("TFB_NUM", ballotNum);
                 namedstatement.executeUpdate();
             }
             namedstatement.close();

             //产生日志
             String refNum = "";
             // One audit entry is written per call. With several copies its reference is the first
             // and last number joined by "-", for example N1-N3 for N1, N2 and N3; with one copy
             // it is that number.
             if (issueQty > 1) {
                 refNum = ballotNums[0] + "-" + ballotNums[ballotNums.length - 1];
             }
             else {
                 refNum = ballotNum;
             }
             WaiterFactory.getWaiter(
                     SysAuditHome.class).
             audit(null, "SALES_FAIR_BALLOT_GENERATE", refNum);

         }
         catch(Exception pe){

             ExceptionFormat.format(pe, pErrBuffer);
             // A failing insert partway through a batch is rolled back together with the copies
             // inserted before it.
             TxUnit.setRollback();
             return false;
         }

         return true;
     }
     /**
     * issue 会展券发放
     *
     * @param pKey Object 是主键
     * @param pRecordSet VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
     public boolean issue(Object pKey, VariantHolder<Object> pRecordSet, VariantHolder<String> pErrBuffer) throws RemoteException
     {
         try {
             String ballotNum = (String) pKey;


             /********************************************/
             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // ISSUED goes from F to T only on an unissued, uncancelled ballot. A count other than
             // 1 means the ballot is missing, already issued or cancelled, and is reported with
             // MSG_TFB_CAN_NOT_BE_ISSUED from the package bundle.
             namedstatement.prepare("UPDATE TFB SET "+
                                    "ISSUED  = :NEW_ISSUED "+
                                    "WHERE TFB_NUM = :TFB_NUM "+
                                    "AND ISSUED = :ISSUED "+
                                    "AND CANCELLED = :CANCELLED ");
             namedstatement.setString("TFB_NUM", ballotNum);
             namedstatement.setString("NEW_ISSUED", "T");
             namedstatement.setString("ISSUED", "F");
             namedstatement.setString("CANCELLED", "F");

             if(namedstatement.executeUpdate() != 1)
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_ISSUED"), ballotNum));

             }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID, B.VOTE_UNIT_ID "+
                     "FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) "+
                     "WHERE B.TFB_NUM = :TFB_NUM");
             // This lookup also reads the ballot's VOTE_UNIT_ID, which the check below requires.
             namedstatement.setString("TFB_NUM", ballotNum);

             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             BigDecimal voteUnitId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
                 voteUnitId = rs.getBigDecimal("VOTE_UNIT_ID");
             }
             // Besides matching the vendor, issuing needs a vote unit on the ballot. A ballot
             // without one is refused after its flag was set, and the rollback in the catch
             // reverts it; on success the ballot is reloaded through get when a holder was passed.
             if(venderId == null ||
                voteUnitId == null||!WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId) )
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_ISSUED"), ballotNum));


             }
             /********************************************/

             return pRecordSet == null ||
                 WaiterFactory.getWaiter(
                         SalesFairBallotHome.class).
                 get(pKey, pRecordSet, pErrBuffer);

         }
         catch (Exception ex) {
             ExceptionFormat.format(ex, pErrBuffer);
             TxUnit.setRollback();
             return false;
         }
    }

     /**
     * unissue 撤消会展券发放
     *
     * @param pKey Object 是主键
     * @param pRecordSet VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
     public boolean unissue(Object pKey, VariantHolder<Object> pRecordSet, VariantHolder<String> pErrBuffer) throws RemoteException
     {
        try {
            String ballotNum = (String) pKey;



             /********************************************/
             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // Reverses issue: ISSUED goes from T to F on an uncancelled ballot. Expected old
             // value and new value are separate parameters, so a single statement both tests and
             // sets the flag.
             namedstatement.prepare("UPDATE TFB SET "+
                                    "ISSUED  = :NEW_ISSUED "+
                                    "WHERE TFB_NUM = :TFB_NUM "+
                                    "AND ISSUED = :ISSUED "+
                                    "AND CANCELLED = :CANCELLED ");
             namedstatement.setString("TFB_NUM", ballotNum);
             namedstatement.setString("NEW_ISSUED", "F");
             namedstatement.setString("ISSUED", "T");
             namedstatement.setString("CANCELLED", "F");

             if(namedstatement.executeUpdate() != 1)
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_UNISSUED"), ballotNum));

             }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) WHERE B.TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM", ballotNum);

             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
             }
             // Vendor check as in issue, but without the vote-unit requirement; the flag change
             // already made is undone by the rollback on refusal.
             if(venderId == null ||
                !WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId) )
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_UNISSUED"), ballotNum));


             }
             /********************************************/

             return pRecordSet == null ||
                 WaiterFactory.getWaiter(
                         SalesFairBallotHome.class).
                 get(pKey, pRecordSet, pErrBuffer);

         }
         catch (Exception ex) {
             ExceptionFormat.format(ex, pErrBuffer);
             TxUnit.setRollback();
             return false;
         }
     }

     /**
     * unvote 撤消会展券投票
     *
     * @param pKey Object 是主键
     * @param pRecordSet VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
      public boolean unvote(Object pKey, VariantHolder<Object> pRecordSet,
                             VariantHolder<String> pErrBuffer) throws RemoteException
      {
          try {
              String ballotNum = (String) pKey;

              /********************************************/
             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // VOTED goes from T to F, and only on an uncancelled ballot that is currently voted;
             // any other state gives MSG_TFB_CAN_NOT_BE_UNVOTED.
             namedstatement.prepare("UPDATE TFB SET "+
                                    "VOTED = :NEW_VOTED "+
                                    "WHERE TFB_NUM = :TFB_NUM "+
                                    "AND VOTED  = :VOTED  "+
                                    "AND CANCELLED = :CANCELLED ");
             namedstatement.setString("TFB_NUM", ballotNum);
             namedstatement.setString("NEW_VOTED", "F");
             namedstatement.setString("VOTED", "T");
             namedstatement.setString("CANCELLED", "F");

             if(namedstatement.executeUpdate() != 1)
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_UNVOTED"), ballotNum));

             }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) WHERE B.TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM", ballotNum);

             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
             }
             // A vendor mismatch is refused after the flag change, which the catch's rollback then
             // reverts.
             if(venderId == null ||
                !WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId) )
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_UNVOTED"), ballotNum));


             }
             /********************************************/


              return pRecordSet == null ||
                  WaiterFactory.getWaiter(
                          SalesFairBallotHome.class).
                  get(pKey, pRecordSet, pErrBuffer);

          }
          catch (Exception ex) {
              ExceptionFormat.format(ex, pErrBuffer);
              TxUnit.setRollback();
              return false;
          }
      }

     /**
     * vote 会展券投票
     *
     * @param pKey Object 是主键
     * @param pRecordSet VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */
      public boolean vote(Object pKey, VariantHolder<Object> pRecordSet,
                             VariantHolder<String> pErrBuffer) throws RemoteException
      {
          try {
              String ballotNum = (String) pKey;



             /********************************************/
             NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
             // Voting needs a ballot that is issued, not yet voted and not cancelled. For example,
             // a ballot generated with ISSUED F must go through issue first; otherwise the count
             // is 0 and MSG_TFB_CAN_NOT_BE_VOTED is raised.
             namedstatement.prepare("UPDATE TFB SET "+
                                    "VOTED   = :NEW_VOTED  "+
                                    "WHERE TFB_NUM = :TFB_NUM "+
                                    "AND VOTED  = :VOTED  "+
                                    "AND ISSUED = :ISSUED "+
                                    "AND CANCELLED = :CANCELLED ");
             namedstatement.setString("TFB_NUM", ballotNum);
             namedstatement.setString("NEW_VOTED", "T");
             namedstatement.setString("ISSUED", "T");
             namedstatement.setString("VOTED", "F");
             namedstatement.setString("CANCELLED", "F");

             if(namedstatement.executeUpdate() != 1)
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_VOTED"), ballotNum));

             }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) WHERE B.TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM", ballotNum);

             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
             }
             // As in the other state methods, a refusal here relies on the rollback to reset VOTED
             // to F.
             if(venderId == null ||
                !WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId) )
             {
                 throw new IllogicException(MessageFormat.format(messages.getString(
                             "MSG_TFB_CAN_NOT_BE_VOTED"), ballotNum));


             }
             /********************************************/


              return pRecordSet == null ||
                  WaiterFactory.getWaiter(
                          SalesFairBallotHome.class).
                  get(pKey, pRecordSet, pErrBuffer);

          }
          catch (Exception ex) {
              ExceptionFormat.format(ex, pErrBuffer);
              TxUnit.setRollback();
              return false;
          }
      }
      /**listDetail 查看会展券业务明细(此方法中sql使用DocProductClassSQLExtender进行扩展)
     *
     * @param pKey Object 是主键,TFB_NUM
     * @param pCondition Object
     * @param pRecordSet VariantHolder
     * @param pErrBuffer VariantHolder
     * @return boolean
     * @throws RemoteException
     */

      public boolean listDetail(Object pKey, Object pCondition, VariantHolder<Object> pRecordSet,
                               VariantHolder<String> pErrBuffer) throws RemoteException
      {
              try {
                  String ballotNum = (String) pKey;
                  // As in list, the holder must already carry a RecordSet.
                  RecordSet rs = (RecordSet) pRecordSet.value;
                  NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());

                  // The extender takes the SFB formula, the detail query and alias B, the PROD_CLS
                  // alias, and returns the base query. The only fixed filter is the ballot number,
                  // and C.PROD_CODE is passed in as well.
                  ProvideHelper.composeSql(
                          namedstatement,
                          DocProductClassSQLExtender.extend(
                                  DocProductClassSQLExtender.getFormula("SFB"),
                                  ballotDetailSelectSql,
                                  "B"),
                          "A.TFB_NUM = :TFB_NUM",
                          "",
                          "",
                          "C.PROD_CODE",
                          pCondition,
                          null);
                  namedstatement.setString("TFB_NUM", ballotNum);


                  // Nothing is written here, so failures only fill pErrBuffer and return false,
                  // with no rollback.
                  RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                                                    rs);

              }
              catch (Exception ex) {
                  ExceptionFormat.format(ex, pErrBuffer);
                  return false;
              }
              return true;

      }
       /**flushDetail 更新会展券业务明细
      *
      * @param pKey Object 是主键,TFB_NUM
      * @param pChanges Object
      * @param pResult VariantHolder
      * @param pErrBuffer VariantHolder()
      * @return boolean
      * @throws RemoteException
      */
      public boolean flushDetail(Object pKey, Object pChanges, VariantHolder<Object> pResult,
                             VariantHolder<String> pErrBuffer) throws RemoteException
      {
          try {
              String ballotNum = (String) pKey;

             /*******************功能权限判断************************/
             SysUserPaHome userpa = WaiterFactory.getWaiter(
                     SysUserPaHome.class);
             // Detail edits are gated by the same right as modify.
             if (!userpa.validate(null, "SALES_FAIR_BALLOT_MODIFY", Global.UNKNOWN_ID, pErrBuffer))
             {
                 throw new Exception(pErrBuffer.value);
             }
             /***********************************************/

              /********************************************* 检验单据状态*/
              NamedStatement namedstatement = new NamedStatement(TxUnit.getConnection());
              // An unchanging UPDATE checks the state: details may be flushed only for a ballot
              // that is issued, not yet voted and not cancelled, which is the reverse of modify,
              // where the ballot must be unissued. Any mismatch is reported as
              // MSG_DOC_DOES_NOT_EXIST, the same text as for a missing ballot.
              namedstatement.prepare("UPDATE TFB SET "+
                                     "ISSUED = ISSUED "+
                                     "WHERE TFB_NUM = :TFB_NUM "+
                                     "AND ISSUED = :ISSUED "+
                                     "AND VOTED = :VOTED "+
                                     "AND CANCELLED = :CANCELLED");
              namedstatement.setString("TFB_NUM", ballotNum);
              namedstatement.setString("ISSUED", "T");
              namedstatement.setString("VOTED", "F");
              namedstatement.setString("CANCELLED", "F");

              if(namedstatement.executeUpdate() != 1)
              {
                  throw new IllogicException(
                              MessageFormat.format(
                              DataModel.getDefault().getSentence(
                                      "MSG_DOC_DOES_NOT_EXIST"),
                              DataModel.getDefault().getCaption("TFB"),
                              ballotNum));

              }

            /********************************************* 检验用户是否有权限对原单据进行修改*/
             namedstatement.prepare(
                     "SELECT A.VENDER_ID FROM (TFR A INNER JOIN TFB B ON (A.TFR_NUM = B.TFR_NUM)) WHERE B.TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM", ballotNum);

             ResultSet rs = namedstatement.executeQuery();
             BigDecimal venderId = null;
             if(rs.next())
             {
                 venderId = rs.getBigDecimal("VENDER_ID");
             }
             // A vendor mismatch is also reported as a missing ballot, so callers see one message
             // for all three refusals.
             if(venderId == null ||
                !WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_ID").equals(venderId))
             {
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_DOC_DOES_NOT_EXIST"),
                             DataModel.getDefault().getCaption("TFB"),
                             ballotNum));

             }
              /********************************************/

              ResolveHelper helpers = new ResolveHelper();
             helpers.db = TxUnit.getConnection();
             helpers.table = "TFB_DTL";
             helpers.option = 1;
             DeltaRecordSet detailchanges = (DeltaRecordSet)pChanges;
             HashMap fkvalues = new HashMap();
             fkvalues.put("TFB_NUM",
                         ballotNum);
             helpers.foreignKeyValues = fkvalues;
             // The detail lines are saved into TFB_DTL with the ballot number under TFB_NUM, and
             // only after both checks, so a refused call writes no detail.
             helpers.save(detailchanges );


             /********************************************
              *sum voted qty of detail lines
              */
             ResolveHelper.Aggregate aggregates[] ={
             new ResolveHelper.Aggregate(1,
             "TFB_NUM",
             "VOTED_QTY") };
             // The first element of the aggregate result is cast to BigDecimal and taken as the
             // voted total; it is computed after the save so that it includes the lines just
             // written.
             BigDecimal votedQty = (BigDecimal) helpers.aggregate(aggregates, "TFB")[0];
             /*******************************************
             * 检验投票数量是否小于等于获的票数量
             */
             namedstatement.prepare("SELECT GNT_QTY FROM TFB WHERE TFB_NUM = :TFB_NUM");
             namedstatement.setString("TFB_NUM",
                                      ballotNum);
             ResultSet resultset = namedstatement.executeQuery();
             resultset.next(); //至少会返回一行
             BigDecimal guarantQty = resultset.getBigDecimal("GNT_QTY");
             // The save has already happened when this test runs, so a total above the granted
             // quantity is undone by the rollback in the catch. For example, GNT_QTY 5 with a
             // voted total of 6 fails with MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2, while a total
             // of exactly 5 passes.
             if(guarantQty.compareTo(votedQty) < 0 )
             {
                 throw new IllogicException(
                             MessageFormat.format(
                             DataModel.getDefault().getSentence(
                                     "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                             DataModel.getDefault().getCaption("TFB.VOTED_QTY"),
                             DataModel.getDefault().getCaption("TFB.GNT_QTY")));

             }




             DeltaRecordSet tmp_result = new DeltaRecordSet();
             // The saved detail delta is copied for the caller, as the header methods do with
             // theirs.
             RecordSetHelper.saveToDeltaRecordSet(detailchanges, tmp_result);
             pResult.value = tmp_result;



          }
          catch (Exception pe) {
              ExceptionFormat.format(pe, pErrBuffer);
              // The rollback covers the saved detail lines when the quantity test or any earlier
              // step fails.
              TxUnit.setRollback();
              return false;

          }

          return true;
      }

}

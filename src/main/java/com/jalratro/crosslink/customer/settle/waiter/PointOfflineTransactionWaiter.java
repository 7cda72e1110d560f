/*
 * Serves listing, reversal and checking of offline point transactions kept in PA_OF_TX. list runs
 * a query over PA_TX, joined to its offline record and to lookup tables, and limits it to the
 * session's OWNER_ID. reverse and check both pick a transaction by REF_NUM and flip a T/F flag
 * only where it still holds its old value. Each then recounts the flagged rows and treats any
 * mismatch as failure. reverse also books the negated points through PointAccountBookerHome, and
 * both request a TxUnit rollback on any exception.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.customer.settle.homeintf.PointOfflineTransactionHome;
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
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PointOfflineTransactionWaiter implements PointOfflineTransactionHome {
  
  /**
   * Messages come from the Res bundle in this class's package; a missing key throws, and the
   * callers' catch blocks turn that into a false result.
   */
  private static final ResourceBundle messages = 
      ResourceBundle.getBundle(PointOfflineTransactionWaiter.class.getPackage().getName() + ".Res");
  /**
   * Every join sits in its own parentheses, so the eight joins nest strictly left to right; B
   * comes first because M joins on B.MDR_ID, and the text has no WHERE clause of its own.
   */
  private static final String listQuery =  
      "SELECT A.UNIT_ID, J.UNIT_CODE, J.UNIT_NAME, A.PA_TX_ID, B.REF_NUM, A.FSCL_DATE, A.TX_TIME, A.CUST_ID, " +
      "G.PRSNL_NUM AS CUST_NUM, H.FULL_NAME AS CUST_NAME, A.CUST_OWNER_ID, I.UNIT_NUM AS CUST_OWNER_NUM, " +
      "J.UNIT_NAME AS CUST_OWNER_NAME, A.BRAND_ID, A.CARD_NUM, A.DOC_TYPE, A.DOC_UNIT_ID, " +
      "K.UNIT_CODE AS DOC_UNIT_CODE, A.DOC_NUM, A.PNT_PS, A.PNT_ENC, A.PNT_AVL, " +
      "B.CANCELLED, B.MDR_ID, M.PRSNL_CODE AS MDR_CODE, M.FULL_NAME AS MDR_NAME, B.CHECKED, A.REMARKS, " +
      "$DATEVALUE$(TX_TIME) AS TX_DATE " +
      "FROM ((((((((" +
      "PA_TX A " +
      " LEFT OUTER JOIN PA_OF_TX B ON (A.PA_TX_ID = B.PA_TX_ID)" +
      ")" +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)" +
      ") " +
      "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID)" +
      ") " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.CUST_OWNER_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID)" +
      ") " +
      "LEFT OUTER JOIN SYS_UNIT J ON(A.CUST_OWNER_ID = J.UNIT_ID)" +
      ") " +
      "LEFT OUTER JOIN SYS_UNIT K ON (A.DOC_UNIT_ID = K.UNIT_ID)" +
      ") " +
      "LEFT OUTER JOIN CUST C ON (A.CUST_ID = C.CUST_ID AND A.CUST_OWNER_ID = C.OWNER_ID)" +
      ")" +
      "LEFT OUTER JOIN SYS_PRSNL M ON (B.MDR_ID = M.PRSNL_ID)" +
      ")";


  public PointOfflineTransactionWaiter() {
  }
  
  /* (non-Javadoc)
   * @see com.jalratro.crosslink.customer.settle.homeintf.PointOfflineTransactionHome#list(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean list(Object reqDef, VariantHolder<Object> respDat,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // Unlike reverse and check, list first requires the CUSTOMER.SETTLE attribute to be enabled.
      AttributeJudger.checkEnabled("CUSTOMER.SETTLE");
      //取出当前用户所属的UNITOWNER
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      // 权限检查
      if (!WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "POINT_OFFLINE_TRANSACTION_VIEW", ownerId, errorHolder)) {
        // The refusal is rethrown with the message validate left in errorHolder, so the caller
        // gets it through the common catch block.
        throw new Exception(errorHolder.value);
      }

      // Maps each field name a request may use onto the SQL expression that yields it in
      // listQuery, and it is handed to ProvideHelper.composeSql together with reqDef.
      HashMap fieldMap1 = new HashMap();
      fieldMap1.put("UNIT_ID", "A.UNIT_ID");
      fieldMap1.put("UNIT_CODE", "J.UNIT_CODE");
      fieldMap1.put("UNIT_NAME", "J.UNIT_NAME");
      fieldMap1.put("PA_TX_ID", "A.PA_TX_ID");
      fieldMap1.put("REF_NUM", "B.REF_NUM");
      fieldMap1.put("FSCL_DATE", "A.FSCL_DATE");
      fieldMap1.put("TX_TIME", "A.TX_TIME");
      fieldMap1.put("TX_DATE", "$DATEVALUE$(TX_TIME)");
      fieldMap1.put("CUST_ID", "A.CUST_ID");
      fieldMap1.put("CUST_NUM", "G.PRSNL_NUM");
      fieldMap1.put("CUST_NAME", "H.FULL_NAME");
      fieldMap1.put("CUST_OWNER_ID", "A.CUST_OWNER_ID");
      fieldMap1.put("CUST_OWNER_NUM", "I.UNIT_NUM");
      fieldMap1.put("CUST_OWNER_NAME", "J.UNIT_NAME ");
      fieldMap1.put("BRAND_ID", "A.BRAND_ID");
      fieldMap1.put("CARD_NUM", "A.CARD_NUM");
      fieldMap1.put("DOC_TYPE", "A.DOC_TYPE");
      fieldMap1.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
      fieldMap1.put("DOC_UNIT_CODE", "K.UNIT_CODE");
      fieldMap1.put("DOC_NUM", "A.DOC_NUM");
      fieldMap1.put("PNT_PS", "A.PNT_PS");
      fieldMap1.put("PNT_ENC", "A.PNT_ENC");
      fieldMap1.put("PNT_AVL", "A.PNT_AVL");
      fieldMap1.put("CANCELLED", "B.CANCELLED");
      fieldMap1.put("MDR_ID", "B.MDR_ID");
      fieldMap1.put("MDR_CODE", "M.PRSNL_CODE");
      fieldMap1.put("MDR_NAME", "M.FULL_NAME");
      fieldMap1.put("CHECKED", "B.CHECKED");
      fieldMap1.put("REMARKS", "A.REMARKS");

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // respDat.value must already hold a RecordSet from the caller; the rows are loaded into that
      // object, not into a new one.
      RecordSet dataRs = (RecordSet) respDat.value;
      ProvideHelper.composeSql(ns,
                               listQuery,
                               "((A.CUST_OWNER_ID = :OWNER_ID))",
                               "", "", "A.UNIT_ID, A.PA_TX_ID", reqDef,
                               fieldMap1);
      ns.setBigDecimal("OWNER_ID", ownerId);
      ResultSet rs = ns.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, dataRs);
      ns.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }

  }

  /* (non-Javadoc)
   * @see com.jalratro.crosslink.customer.settle.homeintf.PointOfflineTransactionHome#reverse(java.lang.String, com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean reverse(String refNum, VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      //取出当前用户所属的UNITOWNER
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      // 权限检查
      if (!WaiterFactory
          .getWaiter(SysUserPaHome.class).validate(null,
          "POINT_OFFLINE_TRANSACTION_REVERSE", ownerId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // Only rows still at 'F' are cancelled, so reversing the same REF_NUM a second time updates
      // nothing and fails below.
      ns.prepare("UPDATE PA_OF_TX SET CANCELLED = :NEW_CANCELLED " +
                 "WHERE CANCELLED = :CANCELLED " +
                 "AND REF_NUM = :REF_NUM");
      ns.setString("REF_NUM", refNum);
      ns.setString("NEW_CANCELLED", "T");
      ns.setString("CANCELLED", "F");
      int updateCnt = ns.executeUpdate();

      //取出更新的条数
      ns.prepare(
          "SELECT COUNT(1) AS COUNT FROM PA_OF_TX WHERE CANCELLED = :CANCELLED AND REF_NUM = :REF_NUM");
      ns.setString("REF_NUM", refNum);
      ns.setString("CANCELLED", "T");
      ResultSet rs = ns.executeQuery();

      int count = 0;
      if (rs.next()) {
        count = rs.getInt("COUNT");
      }
      rs.close();

      // updateCnt == 0 covers an unknown or already reversed REF_NUM; either failure reaches the
      // catch block, which requests rollback of the cancellation just made.
      if (updateCnt == 0 || updateCnt != count) {
        throw new Exception(MessageFormat.format(messages.getString(
            "MSG_FAILED_TO_REVERSE_POINT_OFFLINE_TRANSACTION"), refNum));
      }

      //取出退单的记录，修改点数余额
      ns.prepare(
          "SELECT A.UNIT_ID, A.REF_NUM, B.FSCL_DATE, B.CUST_ID, B.CUST_OWNER_ID, B.CARD_NUM, B.BRAND_ID, B.DOC_TYPE, B.DOC_UNIT_ID, B.DOC_NUM, B.PNT_PS, B.PNT_ENC, B.REMARKS "
          +
          "FROM PA_OF_TX A LEFT OUTER JOIN PA_TX B ON A.PA_TX_ID = B.PA_TX_ID " +
          "WHERE A.REF_NUM = :REF_NUM");
      ns.setString("REF_NUM", refNum);
      RecordSet rs1 = new RecordSet();
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs1);
      PointAccountBookerHome pointAccountBooker = WaiterFactory.getWaiter(PointAccountBookerHome.
                                  class);
      int rs1Cnt = rs1.recordCount();

      // Each row's PNT_PS and PNT_ENC are passed negated, so a row that recorded 20 points is
      // booked as -20.
      for (int i = 0; i < rs1Cnt; i++) {
        pointAccountBooker.updateBalance(rs1.getRecord(i).getField("UNIT_ID").
                                         getNumber(),
                                         rs1.getRecord(i).getField("CUST_ID").
                                         getNumber(),
                                         rs1.getRecord(i).getField(
            "CUST_OWNER_ID").getNumber(),
                                         rs1.getRecord(i).getField("BRAND_ID").
                                         getString(), null,
                                         rs1.getRecord(i).getField("FSCL_DATE").
                                         getDate(),
                                         rs1.getRecord(i).getField("CARD_NUM").
                                         getString(),
                                         rs1.getRecord(i).getField("DOC_TYPE").
                                         getString(),
                                         rs1.getRecord(i).getField("DOC_UNIT_ID").
                                         getNumber(),
                                         "*",
                                         rs1.getRecord(i).getField("PNT_PS").
                                         getNumber().negate(),
                                         rs1.getRecord(i).getField("PNT_ENC").
                                         getNumber().negate(),
                                         rs1.getRecord(i).getField("DOC_NUM").
                                         getString(),
                                         errorHolder);
      }
      ns.close();

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      // Rollback is requested because earlier statements in this call may already have changed
      // PA_OF_TX and the point balances.
      TxUnit.setRollback();
      return false;
    }
  }

  /* (non-Javadoc)
   * @see com.jalratro.crosslink.customer.settle.homeintf.PointOfflineTransactionHome#check(java.lang.String, com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean check(String refNum, VariantHolder<String> errorHolder) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // As in reverse, only unchecked rows are flipped, so checking an already checked REF_NUM
      // updates nothing and is reported as a failure.
      ns.prepare("UPDATE PA_OF_TX SET CHECKED = :NEW_CHECKED " +
                 "WHERE REF_NUM = :REF_NUM AND CHECKED = :CHECKED");
      ns.setString("NEW_CHECKED", "T");
      ns.setString("REF_NUM", refNum);
      ns.setString("CHECKED", "F");
      int cntUpdate = ns.executeUpdate();

      //更新后的数量
      ns.prepare("SELECT COUNT(*) AS CNT FROM PA_OF_TX " +
                 "WHERE REF_NUM = :REF_NUM AND CHECKED = :CHECKED");
      ns.setString("REF_NUM", refNum);
      ns.setString("CHECKED", "T");
      ResultSet rs = ns.executeQuery();

      int cntChecked = 0;
      if (rs.next()) {
        cntChecked = rs.getInt("CNT");
      }

      rs.close();

      // The statement is closed before the comparison, so the throw below does not leave it open.
      ns.close();
      if (cntUpdate == 0 || cntUpdate != cntChecked) {
        throw new Exception(MessageFormat.format(messages.getString(
            "MSG_FAILED_TO_CHECK_POINT_OFFLINE_TRANSACTION"), refNum));
      }

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      // Rollback of the CHECKED update made above is requested whenever the counts disagree or any
      // statement fails.
      TxUnit.setRollback();
      return false;
    }
  }

}

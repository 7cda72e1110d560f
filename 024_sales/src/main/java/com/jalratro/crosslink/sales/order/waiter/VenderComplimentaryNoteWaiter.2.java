package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class VenderComplimentaryNoteWaiter implements VenderComplimentaryNoteHome {

  /**
   * The header is the CPR row joined to its CPN note. All lookups after SYS_UNIT C are outer
   * joins, so a missing warehouse, person or fiscal unit gives null names and does not drop the
   * row.
   */
  private static final String SQL_GET = "SELECT " +
      "A.UNIT_ID, " + /* OWNER */
      "C.UNIT_CODE, " +
      "C.UNIT_NAME, " +
      "A.CPR_NUM, " +
      "A.CPN_NUM, " +

      "B.DOC_DATE, " +
      "A.CPR_TYPE, " +
      "B.CPN_TYPE, " +
      "B.CPR_AUTO_GEN, " +
      "B.CPR_AUTO_CHK, " +

      "B.VENDEE_ID, " + /* VENDEE */
      "F.UNIT_NAME AS VENDEE_NAME, " +
      "R.UNIT_NUM AS VENDEE_NUM, " +

      "B.VDE_FSCL_UNIT_ID, " + /* VDE_FSCL_UNIT */
      "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
      "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +

      "B.RCV_WAREH_ID, " + /* RCV_WAREH */
      "D.UNIT_NUM AS RCV_WAREH_NUM, " +
      "E.UNIT_CODE AS RCV_WAREH_CODE, " +
      "E.UNIT_NAME AS RCV_WAREH_NAME, " +

      "B.VDE_INVD, " +
      "B.VDR_INVD, " +
      "B.CPE_AUTO_GEN, " +
      "B.CPE_GEN, " +
      "B.CPE_AUTO_CHK, " +

      "B.VDR_FSCL_UNIT_ID, " +
      "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
      "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +

      "B.DELIV_WAREH_ID, " +
      "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
      "H.UNIT_NAME AS DELIV_WAREH_NAME, " +

      "B.DR_DIFF_JGD, " +

      "B.DELIV_MTHD, " +
      "B.DELIV_PSTD, " +
      "B.DELIV_PVN, " +
      "B.DELIV_CTY, " +
      "B.DELIV_DIST, " +
      "B.DELIV_ADDR, " +
      "B.RCVR_NAME, " +
      "B.RCVR_TEL_NUM, " +
      "B.BXI_ENABLED, " +

      "B.TTL_QTY, " +
      "B.TTL_BOX, " +
      "B.TTL_VAL, " +

      "B.TTL_DELIV_QTY, " +
      "B.TTL_DELIV_BOX, " +
      "B.TTL_DELIV_VAL, " +

      "B.TTL_RCV_QTY, " +
      "B.TTL_RCV_BOX, " +
      "B.TTL_RCV_VAL, " +

      "B.OPR_ID, " + /* OPERATOR */
      "J.PRSNL_CODE AS OPR_CODE, " +
      "J.FULL_NAME AS OPR_NAME, " +
      "B.OP_TIME, " +
      "B.EFFECTIVE, " +
      "B.PROGRESS, " +
      "B.CANCELLED, " +
      "B.REMARKS, " +

      "A.CHKR_ID, " /* CHECKER */ +
      " K.PRSNL_NUM AS CHKR_NUM, " +
      "L.FULL_NAME AS CHKR_NAME, " +
      "A.CHK_TIME, " +
      "A.SUSPENDED " +
      "FROM ((((((((((((((( " +
      "CPR A " +
      "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
      "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
      "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) " +
      "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))" +
      "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";

  private static final String SQL_GET_DETAILS = "SELECT " +
      "B.PROD_ID, " + /* PRODUCT */
      "C.PROD_CODE, " +

      "D.PROD_CLS_ID, " + /* PRODUCT_CLASS */
      "D.PROD_CLS_CODE, " +
      "D.PROD_NAME, " +
      "D.QTY_DIGIT, " +

      "C.COLOR_ID, " +
      "C.EDITION, " +

      "D.SPEC_GRP_ID, " +
      "C.SPEC_ID, " +

      "B.LINE_NUM, " +
      "B.ROW_NUM, " +

      "B.UNIT_PRICE, " +
      "B.DISC_RATE, " +
      "B.FNL_PRICE, " +

      "B.QTY, " +
      "B.VAL, " +

      "B.DELIV_QTY, " +
      "B.DELIV_VAL, " +

      "B.RCV_QTY, " +
      "B.RCV_VAL, " +

      "B.REMARKS " +

      "FROM (((CPR A " +
      "INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) " +
      "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
      "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

  /**
   * This is the alias of PROD_CLS in SQL_GET_DETAILS, passed to DocProductClassSQLExtender. It
   * must change if that alias changes.
   */
  private static final String PRD_CLS_FCTTBL = "D";

  /**
   * Prices for each box line come from a subquery that takes the MAX of each price column over all
   * detail rows of the same note and product class. If those rows differ, the three columns may
   * come from different rows. A class with no detail rows gets null prices.
   */
  private static final String SQL_GET_BXIS = "SELECT " +
      "B.PROD_CLS_ID, " + /* BXI */
      "C.PROD_CLS_CODE, " +
      "C.PROD_NAME, " +
      "C.SPEC_GRP_ID, " +
      "C.QTY_DIGIT, " +

      "B.COLOR_ID, " +
      "B.EDITION, " +
      "B.EGN_STR, " +

      "B.LINE_NUM, " +
      "B.SAT_ID, " +
      "E.SAT_NUM, " +
      "B.UNIT_QTY, " +

      " B.BOX, " +
      "B.DELIV_BOX, " +
      "B.RCV_BOX, " +
      "B.REMARKS, " +

      "G.UNIT_CODE AS BXI_UNIT_CODE, " +
      "G.UNIT_NAME AS BXI_UNIT_NAME, " +

      " D.UNIT_PRICE, " +
      "D.DISC_RATE, " +
      "D.FNL_PRICE " +

      "FROM (((((CPR A " +
      "INNER JOIN CPN_BXI B " +
      " ON (A.CPN_NUM = B.CPN_NUM))" +
      "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
      "LEFT OUTER JOIN (SELECT " +
      " A.CPN_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.CPN_NUM, B.PROD_CLS_ID) D ON (B.CPN_NUM = D.CPN_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
      " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
      " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

  /**
   * This is the alias of PROD_CLS in SQL_GET_BXIS, where it is C rather than D.
   */
  private static final String BXI_PRD_CLS_FCTTBL = "C";

  public boolean get(Object key,
                     VariantHolder<Object> dataHolder,
                     VariantHolder<String> msgHolder) throws RemoteException {
    boolean got = false;

    try {
      // The key must be an Object array holding the owner unit id as a BigDecimal at index 0 and
      // the CPR number as a String at index 1. Any other shape fails the casts and is rethrown as
      // RemoteException.
      Object[] objs = (Object[]) key;
      BigDecimal unitId = (BigDecimal) objs[0];
      String cprNum = (String) objs[1];

      RecordSet r, r2, r3;

      // The caller may pass a holder that already has three record sets, in the order header,
      // details, boxes, and they are filled in place. A holder with a null value gets three new
      // transient sets. A null holder skips all loading.
      if (dataHolder != null && dataHolder.value == null) {
        dataHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      r = dataHolder != null ? ( (RecordSet[]) dataHolder.value)[0] :
          null;
      r2 = dataHolder != null ? ( (RecordSet[]) dataHolder.value)[1] :
          null;
      r3 = dataHolder != null ? ( (RecordSet[]) dataHolder.value)[2] :
          null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ResultSet rs;

      stmt.prepare(SQL_GET);
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CPR_NUM", cprNum);
      // If dataHolder is null, get only checks that the header row exists, by advancing the cursor
      // once, and loads nothing.
      rs = stmt.executeQuery();
      if (r != null) {
        RecordSetHelper.loadFromResultSet(rs, r);
        // The result comes only from the header query. If the header is missing, the details and
        // boxes queries still run and simply load no rows.
        got = r.recordCount() > 0;
      }
      else {
        got = rs.next();
      }

      if (r2 != null) {
        // The WHERE clause is appended after extend, so whatever extend adds to the statement
        // lands before these owner and number filters. The same statement object is prepared again
        // for each query, and the parameters must be bound after every prepare.
        stmt.prepare(DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("CPR"),
            SQL_GET_DETAILS, PRD_CLS_FCTTBL) +
                     "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("CPR_NUM", cprNum);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, r2);
      }

      if (r3 != null) {
        stmt.prepare(DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("CPR"),
            SQL_GET_BXIS, BXI_PRD_CLS_FCTTBL) +
                     "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("CPR_NUM", cprNum);
        rs = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, r3);
      }

      // msgHolder is dereferenced only when nothing was found, so a caller passing a null
      // msgHolder gets a NullPointerException on a missing document, and it is rethrown as
      // RemoteException.
      if (!got) {
        msgHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("CPR"),
            cprNum);
      }
    }
    catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }

    return got;
  }

  /**
   * This uses the same select and join list as SQL_GET but has no WHERE clause. list builds the
   * condition, and fieldMap must keep a matching entry for each output column.
   */
  private static final String SQL_LIST = "SELECT " +
      "A.UNIT_ID, " + /* OWNER */
      "C.UNIT_CODE, " +
      "C.UNIT_NAME, " +
      "A.CPR_NUM, " +
      "A.CPN_NUM, " +

      "B.DOC_DATE, " +
      "A.CPR_TYPE, " +
      "B.CPN_TYPE, " +
      "B.CPR_AUTO_GEN, " +
      "B.CPR_AUTO_CHK, " +

      "B.VENDEE_ID, " + /* VENDEE */
      "F.UNIT_NAME AS VENDEE_NAME, " +
      "R.UNIT_NUM AS VENDEE_NUM, " +

      "B.VDE_FSCL_UNIT_ID, " + /* VDE_FSCL_UNIT */
      "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
      "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +

      "B.RCV_WAREH_ID, " + /* RCV_WAREH */
      "D.UNIT_NUM AS RCV_WAREH_NUM, " +
      "E.UNIT_CODE AS RCV_WAREH_CODE, " +
      "E.UNIT_NAME AS RCV_WAREH_NAME, " +

      "B.VDE_INVD, " +
      "B.VDR_INVD, " +
      "B.CPE_AUTO_GEN, " +
      "B.CPE_GEN, " +
      "B.CPE_AUTO_CHK, " +

      "B.VDR_FSCL_UNIT_ID, " +
      "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
      "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +

      "B.DELIV_WAREH_ID, " +
      "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
      "H.UNIT_NAME AS DELIV_WAREH_NAME, " +

      "B.DR_DIFF_JGD, " +

      "B.DELIV_MTHD, " +
      "B.DELIV_PSTD, " +
      "B.DELIV_PVN, " +
      "B.DELIV_CTY, " +
      "B.DELIV_DIST, " +
      "B.DELIV_ADDR, " +
      "B.RCVR_NAME, " +
      "B.RCVR_TEL_NUM, " +
      "B.BXI_ENABLED, " +

      "B.TTL_QTY, " +
      "B.TTL_BOX, " +
      "B.TTL_VAL, " +

      "B.TTL_DELIV_QTY, " +
      "B.TTL_DELIV_BOX, " +
      "B.TTL_DELIV_VAL, " +

      "B.TTL_RCV_QTY, " +
      "B.TTL_RCV_BOX, " +
      "B.TTL_RCV_VAL, " +

      "B.OPR_ID, " + /* OPERATOR */
      "J.PRSNL_CODE AS OPR_CODE, " +
      "J.FULL_NAME AS OPR_NAME, " +
      "B.OP_TIME, " +
      "B.EFFECTIVE, " +
      "B.PROGRESS, " +
      "B.CANCELLED, " +
      "B.REMARKS, " +

      "A.CHKR_ID, " /* CHECKER */ +
      " K.PRSNL_NUM AS CHKR_NUM, " +
      "L.FULL_NAME AS CHKR_NAME, " +
      "A.CHK_TIME, " +
      "A.SUSPENDED " +
      "FROM ((((((((((((((( " +
      "CPR A " +
      "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
      "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
      "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) " +
      "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))";

  @SuppressWarnings("unchecked")
  public boolean list(Object key,
                      VariantHolder<Object> dataHolder,
                      VariantHolder<String> msgHolder) throws RemoteException {
    try {
      RecordSet r = (RecordSet) dataHolder.value;
      // This maps record field names to qualified SQL columns so that ProvideHelper can turn
      // filters and sorts in the key into SQL. RCV_WAREH_CODE is selected but has no entry here.
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("CPR_NUM", "A.CPR_NUM");
      fieldMap.put("CPN_NUM", "A.CPN_NUM");

      fieldMap.put("DOC_DATE", "B.DOC_DATE");
      fieldMap.put("CPR_TYPE", "A.CPR_TYPE");
      fieldMap.put("CPN_TYPE", "B.CPN_TYPE");
      fieldMap.put("CPR_AUTO_GEN", "B.CPR_AUTO_GEN");
      fieldMap.put("CPR_AUTO_CHK", "B.CPR_AUTO_CHK");

      fieldMap.put("VENDEE_ID", "B.VENDEE_ID");
      fieldMap.put("VENDEE_NAME", "F.UNIT_NAME");
      fieldMap.put("VENDEE_NUM", "R.UNIT_NUM");

      fieldMap.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
      fieldMap.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE");
      fieldMap.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");

      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");

      fieldMap.put("VDE_INVD", "B.VDE_INVD");
      fieldMap.put("VDR_INVD", "B.VDR_INVD");
      fieldMap.put("CPE_AUTO_GEN", "B.CPE_AUTO_GEN");
      fieldMap.put("CPE_GEN", "B.CPE_GEN");
      fieldMap.put("CPE_AUTO_CHK", "B.CPE_AUTO_CHK");

      fieldMap.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
      fieldMap.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
      fieldMap.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");

      fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");

      fieldMap.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");

      fieldMap.put("DELIV_MTHD", "B.DELIV_MTHD");
      fieldMap.put("DELIV_PSTD", "B.DELIV_PSTD");
      fieldMap.put("DELIV_PVN", "B.DELIV_PVN");
      fieldMap.put("DELIV_CTY", "B.DELIV_CTY");
      fieldMap.put("DELIV_DIST", "B.DELIV_DIST");
      fieldMap.put("DELIV_ADDR", "B.DELIV_ADDR");
      fieldMap.put("RCVR_NAME", "B.RCVR_NAME");
      fieldMap.put("RCVR_TEL_NUM", "B.RCVR_TEL_NUM");
      fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");

      fieldMap.put("TTL_QTY", "B.TTL_QTY");
      fieldMap.put("TTL_BOX", "B.TTL_BOX");
      fieldMap.put("TTL_VAL", "B.TTL_VAL");

      fieldMap.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
      fieldMap.put("TTL_DELIV_BOX", "B.TTL_DELIV_BOX");
      fieldMap.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");

      fieldMap.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
      fieldMap.put("TTL_RCV_BOX", "B.TTL_RCV_BOX");
      fieldMap.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");

      fieldMap.put("OPR_ID", "B.OPR_ID");
      fieldMap.put("OPR_CODE", "J.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "J.FULL_NAME");
      fieldMap.put("OP_TIME", "B.OP_TIME");
      fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
      fieldMap.put("PROGRESS", "B.PROGRESS");
      fieldMap.put("CANCELLED", "B.CANCELLED");
      fieldMap.put("REMARKS", "B.REMARKS");

      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "L.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");

      String dataPrivilegeField =
          ( (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.
          class)).
          getValue("SALES_DATA_PRIVILEGE_FIELD");

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The owner always comes from the session OWNER_ID topic, not from the key, so the list
      // never shows another owner's notes.
      StringBuffer conditionExpr = new StringBuffer(" A.UNIT_ID = :UNIT_ID");

      SysUserPaHome sysUserPaHome = (SysUserPaHome)
                                    WaiterFactory.getWaiter(SysUserPaHome.class);
      VariantHolder allHolder = new VariantHolder(), unitHolder = new
          VariantHolder();
      BigDecimal[] unitIds;

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic(
          "OWNER_ID");

      // A null unit filter is passed here. If the check fails, its message is thrown and list
      // returns false, with that message formatted into msgHolder.
      if (!sysUserPaHome.
          examine(null, "VENDER_COMPLIMENTARY_NOTE_VIEW", allHolder, unitHolder,
                  msgHolder)) {
        throw new Exception( (String) msgHolder.value);
      }
      // Without full access, the permitted unit ids are written into the SQL as a literal comma
      // list. For example, ids 3 and 7 give "B.VENDEE_ID IN (3,7)". An empty array gives "IN ()".
      if (!(Boolean) allHolder.value) {
        unitIds = (BigDecimal[]) unitHolder.value;
        if (conditionExpr.length() > 0) {
          conditionExpr.append(" AND ");
        }
        StringBuffer fnm = new StringBuffer(); // filtered unit ids string
        for (int i = 0; i < unitIds.length; i++) {
          if (i > 0) {
            fnm.append(",");
          }
          fnm.append(unitIds[i]);
        }
        conditionExpr.append("(");
        // The parameter selects the rule. VENDEE matches on the vendee and WAREHOUSE on the
        // delivery warehouse. "VENDEE AND WAREHOUSE" needs both, and any other value accepts
        // either. The parentheses around the whole clause keep an OR from escaping the owner
        // condition. A null parameter throws a NullPointerException here.
        if (dataPrivilegeField.equals("VENDEE")) {
          conditionExpr.append("B.VENDEE_ID IN (");
          conditionExpr.append(fnm + ")");
        }
        else if (dataPrivilegeField.equals("WAREHOUSE")) {
          conditionExpr.append("B.DELIV_WAREH_ID IN (");
          conditionExpr.append(fnm + ")");
        }
        else if (dataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
          conditionExpr.append("B.VENDEE_ID IN (");
          conditionExpr.append(fnm + ") ");
          conditionExpr.append("AND B.DELIV_WAREH_ID IN (");
          conditionExpr.append(fnm + ")");
        }
        else {
          conditionExpr.append("B.VENDEE_ID IN (");
          conditionExpr.append(fnm + ") ");
          conditionExpr.append("OR B.DELIV_WAREH_ID IN (");
          conditionExpr.append(fnm + ")");
        }
        conditionExpr.append(")");
      }

      VariantHolder dateHolder = new VariantHolder();
      if (!sysUserPaHome.
          getStartingDate(null, dateHolder, msgHolder)) {
        throw new Exception( (String) msgHolder.value);
      }
      // A starting date cuts off older documents. For example, a date in March 2024 becomes
      // "B.DOC_DATE >= $STRTODATE$('20240301')".
      if (dateHolder.value != null) {
        if (conditionExpr.length() > 0) {
          conditionExpr.append(" AND ");
        }
        conditionExpr.append("(B.DOC_DATE >= $STRTODATE$('").append(new
            SimpleDateFormat("yyyyMMdd").format( (Date) dateHolder.value)).
            append("'))");
      }

      // The default order is by CPR number. UNIT_ID is bound after composeSql because that call
      // prepares the statement text.
      ProvideHelper.composeSql(stmt,
                               SQL_LIST, conditionExpr.toString(),
                               "", "", "A.CPR_NUM", key, fieldMap);
      stmt.setBigDecimal("UNIT_ID", ownerId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, msgHolder);
      return false;
    }

    return true;
  }

}

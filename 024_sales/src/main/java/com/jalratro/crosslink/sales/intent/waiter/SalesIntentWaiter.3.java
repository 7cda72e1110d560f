package com.jalratro.crosslink.sales.intent.waiter;

import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SalesIntentWaiter implements SalesIntentHome {

  //~ Static fields/initializers ---------------------------------------------

  private final static ResourceBundle B =
    ResourceBundle.getBundle(SalesIntentWaiter.class.getPackage().getName()
        + ".Res");

  //~ Methods ----------------------------------------------------------------

  /**
   * 获取单据
   * @param args
   * 0: BigDecimal  单位号码
   * 1: String 单据号码
   * @param records
   * [0]:RecordSet 单据头信息
   * [1]:RecordSet 单据详细信息
   * [2]:RecordSet 包装信息
   * @param message
   * @return boolean 获取成功与否
   * @throws RemoteException
   */
  public boolean get(Object args, VariantHolder<Object> records,
      VariantHolder<String> message) throws RemoteException {

    try {

      BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
      String sliNum = (String) ((Object[]) args)[1];

      // A caller may pass a holder with a null value to get all three sets created. A null holder
      // skips detail and box loading and only checks existence.
      if ((records != null) && (records.value == null)) {
        records.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet() };
      }

      // The caller's array must hold at least three RecordSet elements. Any element may be null to
      // skip that part.
      RecordSet sliRecords = (records != null) ? ((RecordSet[]) records.value)[0]
                                               : null;
      RecordSet detailRecords = (records != null) ? ((RecordSet[]) records.value)[1]
                                                  : null;
      RecordSet bxiRecords = (records != null) ? ((RecordSet[]) records.value)[2]
                                               : null;

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      String tfrNum = null;

      // Header query. Nearly all joins are LEFT OUTER, so a missing warehouse, operator, checker,
      // transfer, start or end PSI, or category still returns the row with null names. Only PSI
      // and the owning SYS_UNIT are required.
      statement.prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME,"
          + " A.SLI_NUM, A.PSI_NUM, B.DOC_DATE, A.SLI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME,"
          + " B.VDE_INVD, B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, B.PUI_GEN, B.SLI_GEN, B.VENDER_ID, "
          + " B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME,"
          + " B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME,"
          + " B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, M.TTL_ELTD_QTY, B.RQD_CTRL,"
          + " B.REQD_DATE, B.BXI_ENABLED, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, Q.UNIT_NAME AS SRC_DOC_UNIT_NAME,"
          + " B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE, "
          + " B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME,"
          + " B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.ST_PSI_NUM, B.END_PSI_NUM,"
          + " SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME, SF1.UNIT_NUM AS ST_UNIT_NUM, SP.DELIV_WAREH_ID AS ST_WAREH_ID,"
          + " SG.UNIT_NUM AS ST_WAREH_NUM, SH.UNIT_NAME AS ST_WAREH_NAME,"
          + " EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME, EF1.UNIT_NUM AS END_UNIT_NUM, EP.RCV_WAREH_ID AS END_WAREH_ID,"
          + " EG.UNIT_NUM AS END_WAREH_NUM, EH.UNIT_NAME AS END_WAREH_NAME,"
          + " B.TRAN_UNIT_ID, O.UNIT_NUM AS TRAN_UNIT_NUM, P.UNIT_NAME AS TRAN_UNIT_NAME,"
          + " A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME,"
          + " A.SUSPENDED, B.REMARKS"
          + " FROM ((((((((((((((((((((((((((((SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
          + " INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))"
          + " LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID))"
          + " LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM)) "
          + " LEFT OUTER JOIN SYS_UNIT_OWNER O ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT P ON (B.TRAN_UNIT_ID = P.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID))"
          + " LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM)) "
          + " LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID))"
          + " LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID))"
          + " LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM)) "
          + " LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID))"
          + " LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID))"
          + " LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID))"
          + " LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))"
          + " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");

      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("SLI_NUM", sliNum);

      ResultSet rs = statement.executeQuery();
      boolean found;

      // The header must be read before the detail and box queries, because they are filtered by
      // the TFR_NUM it yields.
      if (sliRecords != null) {
        RecordSetHelper.loadFromResultSet(rs, sliRecords);
        found = sliRecords.recordCount() > 0;

        if (found) {
          tfrNum = sliRecords.getRecord(0).getField("TFR_NUM").getString();
        }

      } else {
        // With no header record set, only the first row is read, to decide "found" and pick up
        // TFR_NUM. The cursor is closed here because nothing else consumes it.
        found = rs.next();

        if (found) {
          tfrNum = rs.getString("TFR_NUM");
        }

        rs.close();
      }

      if (detailRecords != null) {
        // Detail rows are keyed by the document's PSI_NUM, reached through SLI, so the WHERE
        // clause is appended after the extender has rewritten the join text. Alias "D" tells the
        // extender which alias is the product class table.
        statement.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLI"), 
            "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME,"
            + " D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM,"
            + " B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE,"
            + " B.QTY, B.VAL, B.TAX, B.MKV, B.REMARKS, E.ELECTED FROM ((((SLI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM))"
            + " INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
            + " LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR,"
            + " B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) E"
            + " ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') AND (C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND (C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F')))", 
        "D") + " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");

        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("SLI_NUM", sliNum);
        // tfrNum is null when the header was not found or has no TFR_NUM. The E subquery then
        // matches no rows and ELECTED comes back null on every line.
        statement.setString("TFR_NUM", tfrNum);

        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            detailRecords);
      }

      if (bxiRecords != null) {
        // Box lines carry no price of their own. Subquery D takes the MAX of each price field over
        // PSI_DTL rows of the same product class, so differing prices within one class collapse to
        // the largest. Alias "C" is the product class table for the extender.
        statement.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLI"), 
            "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM,"
            + " B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.REQD_DATE, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS, D.UNIT_PRICE,"
            + " D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, F.ELECTED"
            + " FROM ((((((SLI A INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN "
            + " PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID,"
            + " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE,"
            + " MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX"
            + " , MAX(A.MKV) AS MKV"
            + " FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D ON"
            + " (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))"
            + " LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, B.MULTI_COLOR,"
            + " B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) F"
            + " ON (B.PROD_CLS_ID = F.PROD_CLS_ID AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') AND (F.MULTI_SPEC = 'F')))"
            + " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1,"
            + " $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))",
        "C") + " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");

        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("SLI_NUM", sliNum);
        statement.setString("TFR_NUM", tfrNum);

        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            bxiRecords);
      }

      // The detail and box queries still run when the header is missing, and return nothing for an
      // unknown document. message is written only in this case, so a non-null holder is needed
      // whenever the document may be absent.
      if (!found) {
        message.value = MessageFormat.format(B.getString("MSG_UNKNOWN_SLI"),
            sliNum);
      }

      statement.close();

      return found;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }
}

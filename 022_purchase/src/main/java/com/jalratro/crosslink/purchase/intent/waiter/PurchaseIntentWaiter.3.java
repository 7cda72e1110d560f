package com.jalratro.crosslink.purchase.intent.waiter;

import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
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

/**
 * Implements the purchase intent home; each call reads one PUI row plus its linked PSI data inside
 * the connection supplied by TxUnit.
 */
public class PurchaseIntentWaiter implements PurchaseIntentHome {
  // Looks up a purchase intent document and fills the header, product detail and BXI detail
  // record sets.
  public boolean get(Object arguments, VariantHolder<Object> resultSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      // The arguments must be an Object array holding the unit id at index 0 and the PUI number at
      // index 1; any other shape throws and is rethrown as RemoteException.
      BigDecimal unitId = (BigDecimal) ((Object[]) arguments)[0];
      String puiNum = (String) ((Object[]) arguments)[1];

      // A holder with no value gets three fresh record sets, so the caller can pass an empty
      // holder and read header, product and BXI results back by index 0, 1 and 2.
      if (resultSets != null && resultSets.value == null) {
        resultSets.value = new RecordSet[] {new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()
        };
      }

      // With a null holder all three targets stay null, and the method only checks whether the
      // document exists.
      RecordSet headerRS = resultSets != null ? ((RecordSet[]) resultSets.value)[0] :
          null;
      RecordSet productRS = resultSets != null ? ((RecordSet[]) resultSets.value)[1] :
          null;
      RecordSet bxiRS = resultSets != null ? ((RecordSet[]) resultSets.value)[2] :
          null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      boolean found = false;
      // TFR_NUM from the header feeds both detail queries; it stays null when the document is not
      // found or the header has no TFR, so the TFR subqueries then match no rows and ELECTED comes
      // back null.
      String tfrNum = null;

      // PUI and PSI are inner joins, so a PUI whose PSI row is missing counts as not found. Every
      // lookup after that is an outer join, so missing units, warehouses, staff, TFR or start and
      // end PSI rows only leave those columns null.
      ns.prepare("SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.PUI_NUM, " +
                 "A.PSI_NUM, B.DOC_DATE, A.PUI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, " +
                 "D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, B.PUI_GEN, " +
                 "B.PUI_AUTO_GEN, B.PUI_AUTO_CHK, B.VENDEE_ID,  B.VENDER_ID, " +
                 "F.UNIT_CODE AS VENDER_CODE, F.UNIT_NAME AS VENDER_NAME, A1.UNIT_NUM AS VENDER_NUM, " +
                 " B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                 "B.VDR_INVD, B.SLI_GEN, B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, B.RQD_CTRL, " +
                 "B.REQD_DATE, B.BXI_ENABLED, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, " +
                 "Q.UNIT_NAME AS SRC_DOC_UNIT_NAME, B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE, " +
                 " B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, " +
                 "J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.ST_PSI_NUM, " +
                 "B.END_PSI_NUM, SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME, " +
                 "SF1.UNIT_NUM AS ST_UNIT_NUM, SP.DELIV_WAREH_ID AS ST_WAREH_ID, SG.UNIT_NUM AS ST_WAREH_NUM, " +
                 "SH.UNIT_NAME AS ST_WAREH_NAME, EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME, " +
                 "EF1.UNIT_NUM AS END_UNIT_NUM, EP.RCV_WAREH_ID AS END_WAREH_ID, EG.UNIT_NUM AS END_WAREH_NUM, " +
                 "EH.UNIT_NAME AS END_WAREH_NAME, B.TRAN_UNIT_ID, N.UNIT_NUM AS TRAN_UNIT_NUM, " +
                 "O.UNIT_NAME AS TRAN_UNIT_NAME, A.CHKR_ID,  K.PRSNL_NUM AS CHKR_NUM, " +
                 "L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED, B.REMARKS " +
                 "FROM ((((((((((((((((((((((((((((((" +
                 "PUI A " +
                 "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) " +
                 "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
                 "LEFT OUTER JOIN WAREH E1 ON (B.RCV_WAREH_ID = E1.WAREH_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (B.VENDEE_ID = A1.OWNER_ID AND B.VENDER_ID = A1.UNIT_ID)) " +
                 "LEFT OUTER JOIN WAREH H1 ON (B.DELIV_WAREH_ID = H1.WAREH_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (H1.OWNER_ID = G.OWNER_ID AND H1.WAREH_ID = G.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
                 "LEFT OUTER JOIN TFR M ON (B.TFR_NUM = M.TFR_NUM))  " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.OWNER_ID AND B.TRAN_UNIT_ID = N.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT O ON (B.TRAN_UNIT_ID = O.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT Q ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID)) " +
                 "LEFT OUTER JOIN PSI SP ON (B.ST_PSI_NUM = SP.PSI_NUM))  " +
                 "LEFT OUTER JOIN SYS_UNIT SF ON (SP.VENDER_ID = SF.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER SF1 ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID)) " +
                 "LEFT OUTER JOIN WAREH SW ON (SP.DELIV_WAREH_ID = SW.WAREH_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER SG ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT SH ON (SP.DELIV_WAREH_ID = SH.UNIT_ID)) " +
                 "LEFT OUTER JOIN PSI EP ON (B.END_PSI_NUM = EP.PSI_NUM))  " +
                 "LEFT OUTER JOIN SYS_UNIT EF ON (EP.VENDER_ID = EF.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER EF1 ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID)) " +
                 "LEFT OUTER JOIN WAREH EW ON (EP.RCV_WAREH_ID = EW.WAREH_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER EG ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT EH ON (EP.RCV_WAREH_ID = EH.UNIT_ID)) " +
                 "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID)) " +
                 "WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("PUI_NUM", puiNum);
      ResultSet rs = ns.executeQuery();
      // Found is judged by the loaded row count when a header set is given, and by a single
      // rs.next() otherwise; either way the header query must run first because it supplies
      // tfrNum.
      if (headerRS != null) {
        RecordSetHelper.loadFromResultSet(rs, headerRS);
        found = headerRS.recordCount() > 0;
        if (found) {
          tfrNum = headerRS.getRecord(0).getField("TFR_NUM").getString();
        }
      } else {
        found = rs.next();
        if (found) {
          tfrNum = rs.getString("TFR_NUM");
        }
      }

      // Product detail is PSI_DTL for the same PSI. A TFR_DTL row matches on product class, and on
      // colour, edition and spec unless the TFR marks that dimension with 'F', in which case any
      // value matches.
      if (productRS != null) {
        // The extender rewrites the SELECT with the PUI product class formula using alias D, so
        // the WHERE clause has to be added after extend returns.
        ns.prepare(DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("PUI"),
            "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
            "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, " +
            "C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, " +
            "B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, B.QTY, B.VAL, " +
            "B.TAX, B.MKV, B.REMARKS, E.ELECTED FROM ((((PUI A " +
            "INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) " +
            "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
            "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.ELECTED, " +
            "B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC FROM (TFR_DTL A " +
            "INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) WHERE A.TFR_NUM = :TFR_NUM) E " +
            "ON (C.PROD_CLS_ID = E.PROD_CLS_ID AND (C.COLOR_ID = E.COLOR_ID OR E.MULTI_COLOR = 'F') AND " +
            "(C.EDITION = E.EDITION OR E.MULTI_EDITION = 'F') AND (C.SPEC_ID = E.SPEC_ID OR E.MULTI_SPEC = 'F')))",
            "D") +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PUI_NUM", puiNum);
        ns.setString("TFR_NUM", tfrNum);
        rs = ns.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, productRS);
      }

      // BXI rows take their prices from PSI_DTL grouped by PSI and product class, using MAX per
      // column, so each class gets one price row even when its products differ. The TFR match here
      // ignores spec and requires MULTI_SPEC = 'F'.
      if (bxiRS != null) {
        ns.prepare(DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("PUI"),
            "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, " +
            "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, " +
            "B.SAT_ID, E.SAT_NUM, B.UNIT_QTY, B.REQD_DATE, G.UNIT_CODE AS BXI_UNIT_CODE, " +
            "G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, " +
            "D.TAX_RATE, D.MK_UNIT_PRICE, D.TAX, D.MKV, F.ELECTED FROM ((((((PUI A " +
            "INNER JOIN PSI_BXI B ON (A.PSI_NUM = B.PSI_NUM)) " +
            "INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN (SELECT A.PSI_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
            "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, " +
            "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV FROM " +
            "PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
            "GROUP BY A.PSI_NUM, B.PROD_CLS_ID) D " +
            "ON (B.PSI_NUM = D.PSI_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
            "LEFT OUTER JOIN (SELECT A.TFR_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, " +
            "A.SPEC_ID, A.ELECTED, B.MULTI_COLOR, B.MULTI_EDITION, B.MULTI_SPEC " +
            "FROM (TFR_DTL A INNER JOIN TFR B ON (B.TFR_NUM = A.TFR_NUM)) " +
            "WHERE A.TFR_NUM = :TFR_NUM) F " +
            "ON (B.PROD_CLS_ID = F.PROD_CLS_ID AND (B.COLOR_ID = F.COLOR_ID OR F.MULTI_COLOR = 'F') " +
            "AND (B.EDITION = F.EDITION OR F.MULTI_EDITION = 'F') AND (F.MULTI_SPEC = 'F'))) " +
            "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, " +
            "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))",
            "C") +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PUI_NUM", puiNum);
        ns.setString("TFR_NUM", tfrNum);
        rs = ns.executeQuery();
        RecordSetHelper.loadFromResultSet(rs, bxiRS);
      }

      // A missing document still returns normally with false and a formatted message, so message
      // must not be null when the lookup can miss. The detail sets are still queried, and they
      // come back empty.
      if (!found) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
                                             new Object[] {DataModel.getDefault().getCaption("PUI"),
                                             puiNum});
      }
      ns.close();
      return found;
    } catch (Exception e) {
      // Every failure, including a bad argument cast, reaches the caller as a RemoteException
      // carrying the formatted text. The statement is not closed on this path.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }
}

package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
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
import java.util.HashMap;

// Waiter for regulation applications: builds the empty record set structures
// and runs the filtered list query, applying the user's data privilege rules.
public class RegulationApplicationWaiter implements RegulationApplicationHome {
  /**
   * Returns the three empty record sets that describe the header, detail and box layouts. A caller
   * may pass its own array and set any slot to null to skip that layout; if the holder is empty,
   * three new transient record sets are created. Failures return false with the formatted error in
   * message rather than throwing.
   */
  public boolean getStructure(VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (recordSets.value == null) {
        recordSets.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      RecordSet   gba_dso = ((RecordSet[])recordSets.value)[0],
                  gbad    = ((RecordSet[])recordSets.value)[1],
                  gbab    = ((RecordSet[])recordSets.value)[2];
      NamedStatement    nst = new NamedStatement(TxUnit.getConnection());

      if (gba_dso != null) {
        // The join chain and column list must stay the same as the query in list, so the structure
        // built here matches the rows that list loads into it.
        nst.prepare(
  "SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
         "A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, " +
         "A.TRAN_UNIT_ID, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, " +
         "A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME," +
         "A.RGA_AUTO_GEN, A.RGA_GEN,  " +
         "A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, " +
         "A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, " +
         "A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
         "A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, " +
         "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
         "A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, A.RIA_AUTO_CHK, " +
         "A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, " +
         "A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, " +
         "A.OP_TIME, " +
         "A.EFFECTIVE, " +
         "A.PROGRESS, B.SUSPENDED, A.CANCELLED, " +
         "A.REMARKS, " +
         "B.RGA_NUM, B.RGA_TYPE, " +
         "B.CHECKED, B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, B.CHK_TIME " +
  "FROM ((((((((((((((((GBA A " +
  "INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) " +
  "INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
  "INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND " +
         "A.TRAN_UNIT_ID = D.OWNER_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND " +
                                        "A.TRAN_UNIT_ID = F1.OWNER_ID))" +
  "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND " +
         "A.SRC_UNIT_ID = G.OWNER_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND " +
                                        "A.TRAN_UNIT_ID = II.OWNER_ID))" +
  "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND " +
         "A.DEST_UNIT_ID = J.OWNER_ID)) " +
  "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID))  " +

       "LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) " +
  "LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND " +
                                        "B.UNIT_ID = T.OWNER_ID))" +

  "LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) " +
  " WHERE 1 = 2");

        // Loading an empty result still gives the record set its columns, which is all this method
        // needs.
        RecordSetHelper.loadFromResultSet(nst.executeQuery(), gba_dso);
      }

      if (gbad != null) {
        nst.prepare(
  "SELECT B.PROD_ID, C.PROD_CODE, " +
         "D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.QTY_DIGIT, " +
         "C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, " +
         "B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS " +
  "FROM (((RGA A INNER JOIN GBA_DTL B ON(A.GBA_NUM = B.GBA_NUM)) " +
  "LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
  "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  " +
  " WHERE 1 = 2");

        RecordSetHelper.loadFromResultSet(nst.executeQuery(), gbad);
      }

      if (gbab != null) {
        // The box unit code is taken from the part of EGN_STR after the first '@', converted to a
        // number and joined to SYS_UNIT. For example, "X@12" joins unit 12. When there is no '@',
        // POS gives a value below 1, the IIF yields NULL, and the BXI unit columns stay empty.
        nst.prepare(
  "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, " +
         "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, " +
         "B.SAT_ID, D.SAT_NUM, " +
         "B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
         "B.BOX, " +
         "B.REMARKS " +
  "FROM ((((RGA A INNER JOIN GBA_BXI B ON (A.GBA_NUM = B.GBA_NUM)) " +
  "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
  "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID))  " +
        "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = " +
          "$IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) " +
  "WHERE 1 = 2");

        RecordSetHelper.loadFromResultSet(nst.executeQuery(), gbab);
      }

      // One statement is reused for all three prepares, so it is closed only once, after the last
      // load.
      nst.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

  /**
   * Lists regulation applications for the session's owner unit. The rows are narrowed first by the
   * caller's dataCondition and then by the user's data privilege. recordSets.value must already
   * hold the record set to fill.
   */
  public boolean list(Object dataCondition, VariantHolder<Object> recordSets,
      VariantHolder<String> message) throws RemoteException {
    try {
      RecordSet             gab_rso = (RecordSet)recordSets.value;
      // Maps the field names the client uses in dataCondition to the SQL columns, so composeSql
      // can turn client filters into qualified column references.
      HashMap<String, String>  fm      = new HashMap<String, String>();

      fm.put("UNIT_ID",
             "B.UNIT_ID");
      fm.put("UNIT_CODE",
             "C.UNIT_CODE");
      fm.put("UNIT_NAME",
             "C.UNIT_NAME");
      fm.put("TRAN_UNIT_ID",
             "A.TRAN_UNIT_ID");
      fm.put("TRAN_UNIT_CODE",
             "TC.UNIT_CODE");
      fm.put("TRAN_UNIT_NAME",
             "TC.UNIT_NAME");
      fm.put("RGA_TYPE",
             "B.RGA_TYPE");
      fm.put("GBA_TYPE",
             "A.GBA_TYPE");
      fm.put("TRAN_WAREH_ID",
             "A.TRAN_WAREH_ID");
      fm.put("TRAN_WAREH_NUM",
             "D.UNIT_NUM");
      fm.put("TRAN_WAREH_NAME",
             "E.UNIT_NAME");
      fm.put("RGA_AUTO_GEN",
             "A.RGA_AUTO_GEN");
      fm.put("RGA_GEN",
             "RGA_GEN");

      fm.put("DEST_UNIT_INVD",
             "A.DEST_UNIT_INVD");
      fm.put("ROQ_BND",
             "A.ROQ_BND");
      fm.put("ROA_AUTO_GEN",
             "ROA_AUTO_GEN");
      fm.put("ROA_GEN",
             "A.ROA_GEN");
      fm.put("ROA_AUTO_CHK",
             "A.ROA_AUTO_CHK");
      fm.put("RGA_AUTO_CHK",
             "A.RGA_AUTO_CHK");

      fm.put("SRC_UNIT_ID",
             "A.SRC_UNIT_ID");
      fm.put("SRC_UNIT_CODE",
             "F.UNIT_CODE");
      fm.put("SRC_UNIT_NUM",
             "F1.UNIT_NUM");
      fm.put("SRC_UNIT_NAME",
             "F.UNIT_NAME");
      fm.put("DELIV_WAREH_ID",
             "A.DELIV_WAREH_ID");
      fm.put("DELIV_WAREH_NUM",
             "G.UNIT_NUM");
      fm.put("DELIV_WAREH_NAME",
             "H.UNIT_NAME");
      fm.put("DEST_UNIT_ID",
             "A.DEST_UNIT_ID");
      fm.put("DEST_UNIT_CODE",
             "I.UNIT_CODE");
      fm.put("DEST_UNIT_NUM",
             "II.UNIT_NUM");
      fm.put("DEST_UNIT_NAME",
             "I.UNIT_NAME");
      fm.put("RCV_WAREH_ID",
             "A.RCV_WAREH_ID");
      fm.put("RCV_WAREH_NUM",
             "J.UNIT_NUM");
      fm.put("RCV_WAREH_NAME",
             "K.UNIT_NAME");
      fm.put("SRC_UNIT_INVD",
             "A.SRC_UNIT_INVD");
      fm.put("RIQ_BND",
             "A.RIQ_BND");
      fm.put("RIA_AUTO_GEN",
             "RIA_AUTO_GEN");
      fm.put("RIA_GEN",
             "A.RIA_GEN");
      fm.put("RIA_AUTO_CHK",
             "A.RIA_AUTO_CHK");
      fm.put("BXI_ENABLED",
             "A.BXI_ENABLED");
      fm.put("TTL_QTY",
             "A.TTL_QTY");
      fm.put("TTL_BOX",
             "A.TTL_BOX");

      fm.put("OPR_ID",
             "A.OPR_ID");
      fm.put("OPR_CODE",
             "A18.PRSNL_CODE");
      fm.put("OPR_NAME",
             "A18.FULL_NAME");
      fm.put("OP_TIME",
             "A.OP_TIME");
      fm.put("EFFECTIVE",
             "A.EFFECTIVE");
      fm.put("PROGRESS",
             "A.PROGRESS");
      fm.put("CANCELLED",
             "A.CANCELLED");
      fm.put("REMARKS",
             "A.REMARKS");
      fm.put("CHKR_ID",
             "B.CHKR_ID");
      fm.put("CHKR_NUM",
             "T.PRSNL_NUM");
      fm.put("CHKR_NAME",
             "S.FULL_NAME");
      fm.put("CHK_TIME",
             "B.CHK_TIME");
      fm.put("SUSPENDED",
             "B.SUSPENDED");
      fm.put("CHECKED",
             "B.CHECKED");
      fm.put("RGB_NUM",
             "B.RGB_NUM");
      fm.put("GBA_NUM",
             "A.GBA_NUM");

      SysUserPaHome              supwh = (SysUserPaHome)WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Always restricts rows to the unit bound from the session's OWNER_ID topic. This means the
      // privilege clause below is always joined with AND.
      StringBuffer                where = new StringBuffer("B.UNIT_ID = :UNIT_ID");
      VariantHolder allSet = new VariantHolder();
	  VariantHolder ownerIds = new VariantHolder();

      // The examine call reports whether the user may see every owner (allSet). If not, it also
      // returns the owner ids the user is allowed to see (ownerIds).
      if (!supwh.examine(null, "REGULATION_APPLICATION_VIEW", allSet, ownerIds,
                         message)) {
        throw new Exception((String)message.value);
      }

      // Full access adds no further condition. Otherwise the rows are limited to the permitted
      // owner ids.
      if (!(Boolean)allSet.value) {
        BigDecimal[]  owner_ids = (BigDecimal[])ownerIds.value;

        if (where.length() > 0) {
          where.append(" AND ");
        }

        StringBuffer  ids_sb = new StringBuffer();

        // Builds a comma-separated id list for the IN clauses. For example, ids 3, 7 and 9 give
        // "3,7,9".
        for (int i = 0; i < owner_ids.length; i++) {
          if (i > 0) {
            ids_sb.append(",");
          }

          ids_sb.append(owner_ids[i]);
        }

        SysParameterHome spwh = (SysParameterHome)WaiterFactory.getWaiter(
            SysParameterHome.class);
        // This system parameter decides which side of the application the owner ids are checked
        // against.
        String           prv_field = spwh.getValue(
            "REGULATION_DATA_PRIVILEGE_FIELD");

        where.append("(");

        // DELIVER checks only the source unit, and RECEIVER checks only the destination unit.
        // "DELIVER AND RECEIVER" requires both sides to be permitted. Any other value lets either
        // side match. The whole test is wrapped in parentheses so it stays grouped when it is
        // joined by AND to the unit condition.
        if (prv_field.equals("DELIVER")) {
          where.append("A.SRC_UNIT_ID IN (");
          where.append(ids_sb + ")");
        } else if (prv_field.equals("RECEIVER")) {
          where.append("A.DEST_UNIT_ID IN (");
          where.append(ids_sb + ")");
        } else if (prv_field.equals("DELIVER AND RECEIVER")) {
          where.append("A.SRC_UNIT_ID IN (");
          where.append(ids_sb + ") ");
          where.append("AND A.DEST_UNIT_ID IN (");
          where.append(ids_sb + ")");
        } else {
          where.append("A.SRC_UNIT_ID IN (");
          where.append(ids_sb + ") ");
          where.append("OR A.DEST_UNIT_ID IN (");
          where.append(ids_sb + ")");
        }

        where.append(")");
      }

      NamedStatement nst = new NamedStatement(TxUnit.getConnection());

      // composeSql merges this base query with the privilege WHERE clause and the client's
      // dataCondition, translated through fm. It orders the rows by B.RGA_NUM. The select list has
      // to match the structure that getStructure returns.
      ProvideHelper.composeSql(nst,
         "SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
                "A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, " +
                "A.TRAN_UNIT_ID, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, " +
                "A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME," +
                "A.RGA_AUTO_GEN, A.RGA_GEN,  " +
                "A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, " +
                "A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, " +
                "A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                "A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, " +
                "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
                "A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, A.RIA_AUTO_CHK, " +
                "A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, " +
                "A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, " +
                "A.OP_TIME, " +
                "A.EFFECTIVE, " +
                "A.PROGRESS, B.SUSPENDED, A.CANCELLED, " +
                "A.REMARKS, " +
                "B.RGA_NUM, B.RGA_TYPE, " +
                "B.CHECKED, B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, B.CHK_TIME " +
         "FROM ((((((((((((((((GBA A " +
         "INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) " +
         "INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
         "INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND " +
                "A.TRAN_UNIT_ID = D.OWNER_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND " +
                                               "A.TRAN_UNIT_ID = F1.OWNER_ID))" +
         "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND " +
                "A.SRC_UNIT_ID = G.OWNER_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND " +
                                               "A.TRAN_UNIT_ID = II.OWNER_ID))" +
         "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND " +
                "A.DEST_UNIT_ID = J.OWNER_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID))  " +
         "LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) " +
         "LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND " +
                                               "B.UNIT_ID = T.OWNER_ID))" +
         "LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) ",
         where.toString(), "", "", "B.RGA_NUM", dataCondition, fm);
      // The parameter is bound after composeSql because the named parameter only exists once the
      // SQL has been composed. The value comes from the session context, not from the caller.
      nst.setBigDecimal("UNIT_ID",
                        (BigDecimal)WaiterFactory.getSession().getContext().
                        getTopic("OWNER_ID"));
      // The rows are loaded into the caller's record set, and then the statement is closed on the
      // success path.
      RecordSetHelper.loadFromResultSet(nst.executeQuery(), gab_rso);
      nst.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);

      return false;
    }
  }

}

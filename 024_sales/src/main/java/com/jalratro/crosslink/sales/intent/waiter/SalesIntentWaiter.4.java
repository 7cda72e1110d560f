package com.jalratro.crosslink.sales.intent.waiter;

import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This is the server-side implementation of SalesIntentHome. list joins each sales intent (SLI) to
 * its PSI document, and to the start and end PSI documents, to present one flat row per intent.
 */
public class SalesIntentWaiter implements SalesIntentHome {

  // Builds the sales intent query with the user's data-privilege restrictions
  // and fills the caller's record set.
  public boolean list(Object filter, VariantHolder<Object> result, VariantHolder<String> error)
      throws RemoteException {

    try {
      // The caller must supply an existing RecordSet in result.value. Rows are loaded into it
      // rather than into a new object.
      RecordSet recSet = (RecordSet) result.value;
      // This maps the client-side field names used in filter to the aliased columns of the joined
      // query below. Every name a filter may use needs an entry here, and its alias must exist in
      // the FROM clause.
      HashMap fieldMap = new HashMap();

      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("SLI_NUM", "A.SLI_NUM");
      fieldMap.put("PSI_NUM", "A.PSI_NUM");
      fieldMap.put("DOC_DATE", "B.DOC_DATE");
      fieldMap.put("SLI_TYPE", "A.SLI_TYPE");
      fieldMap.put("PSI_TYPE", "B.PSI_TYPE");
      fieldMap.put("VENDEE_ID", "B.VENDEE_ID");
      fieldMap.put("VENDEE_NUM", "N.UNIT_NUM");
      fieldMap.put("VENDEE_CODE", "F.UNIT_CODE");
      fieldMap.put("VENDEE_NAME", "F.UNIT_NAME");
      fieldMap.put("VDE_INVD", "B.VDE_INVD");
      fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      fieldMap.put("PUI_AUTO_GEN", "B.PUI_AUTO_GEN");
      fieldMap.put("PUI_AUTO_CHK", "B.PUI_AUTO_CHK");
      fieldMap.put("PUI_GEN", "B.PUI_GEN");
      fieldMap.put("SLI_GEN", "B.SLI_GEN");
      fieldMap.put("VENDER_ID", "B.VENDER_ID");
      fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
      fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
      fieldMap.put("SLI_AUTO_GEN", "B.SLI_AUTO_GEN");
      fieldMap.put("SLI_AUTO_CHK", "B.SLI_AUTO_CHK");
      fieldMap.put("TFR_NUM", "B.TFR_NUM");
      fieldMap.put("TFR_NAME", "M.TFR_NAME");
      fieldMap.put("TTL_ELTD_QTY", "M.TTL_ELTD_QTY");
      fieldMap.put("RQD_CTRL", "B.RQD_CTRL");
      fieldMap.put("REQD_DATE", "B.REQD_DATE");
      fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");
      fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
      fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
      fieldMap.put("SRC_DOC_UNIT_CODE", "Q.UNIT_CODE");
      fieldMap.put("SRC_DOC_UNIT_NAME", "Q.UNIT_NAME");
      fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
      fieldMap.put("PROD_CAT_ID", "B.PROD_CAT_ID");
      fieldMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
      fieldMap.put("ORD_TYPE", "B.ORD_TYPE");
      fieldMap.put("TTL_QTY", "B.TTL_QTY");
      fieldMap.put("TTL_BOX", "B.TTL_BOX");
      fieldMap.put("TTL_VAL", "B.TTL_VAL");
      fieldMap.put("TTL_TAX", "B.TTL_TAX");
      fieldMap.put("TTL_MKV", "B.TTL_MKV");
      fieldMap.put("OPR_ID", "B.OPR_ID");
      fieldMap.put("OPR_CODE", "J.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "J.FULL_NAME");
      fieldMap.put("OP_TIME", "B.OP_TIME");

      fieldMap.put("ST_PSI_NUM", "B.ST_PSI_NUM");
      fieldMap.put("END_PSI_NUM", "B.END_PSI_NUM");
      fieldMap.put("END_UNIT_ID", "EP.VENDEE_ID");
      fieldMap.put("END_UNIT_NAME", "EF.UNIT_NAME");
      fieldMap.put("END_UNIT_NUM", "EF1.UNIT_NUM");
      fieldMap.put("END_WAREH_ID", "EP.RCV_WAREH_ID");
      fieldMap.put("END_WAREH_NUM", "EG.UNIT_NUM");
      fieldMap.put("END_WAREH_NAME", "EH.UNIT_NAME");
      fieldMap.put("ST_UNIT_ID", "SP.VENDER_ID");
      fieldMap.put("ST_UNIT_NAME", "SF.UNIT_NAME");
      fieldMap.put("ST_UNIT_NUM", "SF1.UNIT_NUM");
      fieldMap.put("ST_WAREH_ID", "SP.RCV_WAREH_ID");
      fieldMap.put("ST_WAREH_NUM", "SG.UNIT_NUM");
      fieldMap.put("ST_WAREH_NAME", "SH.UNIT_NAME");
      fieldMap.put("REMARKS", "B.REMARKS");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "L.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
      fieldMap.put("PROGRESS", "B.PROGRESS");
      fieldMap.put("CANCELLED", "B.CANCELLED");
      fieldMap.put("DELETED", "M.DELETED");
      fieldMap.put("CHECKED", "M.CHECKED");
      fieldMap.put("CLOSED", "M.CLOSED");

      fieldMap.put("TRAN_UNIT_ID", "B.TRAN_UNIT_ID");
      fieldMap.put("TRAN_UNIT_NUM", "O.UNIT_NUM");
      fieldMap.put("TRAN_UNIT_NAME", "P.UNIT_NAME");

      String fieldName =
          ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
              .getValue("SALES_DATA_PRIVILEGE_FIELD");
      // Every query is limited to the session owner's unit. The named parameter is bound only
      // after composeSql has built the statement.
      StringBuffer qry = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      BigDecimal ownerId =
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
              "OWNER_ID");

      SysUserPaHome sysUserPa =
          (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      VariantHolder isAdmin = new VariantHolder();
      VariantHolder unitID = new VariantHolder();

      // examine fills isAdmin and the permitted unit ids for the SALES_INTENT_VIEW right. A false
      // return is turned into an exception so the catch below reports the message through error.
      if (!sysUserPa.
          examine(null, "SALES_INTENT_VIEW", isAdmin, unitID, error)) {
        throw new Exception( (String) error.value);
      }

      // Admins see every row of the owner's unit. unitID is read only for non-admins.
      if (! ( (Boolean) isAdmin.value).booleanValue()) {
        BigDecimal[] unitIds = (BigDecimal[]) unitID.value;


        // qry already holds the unit condition at this point, so this always adds " AND ". The
        // check keeps appends uniform if the base condition changes.
        if (qry.length() > 0) {
          qry.append(" AND ");
        }

        StringBuffer ID = new StringBuffer();
        // The ids are joined with commas and no spaces. For example, 10 and 20 give "10,20", which
        // is spliced straight into the IN lists below.
        for (int i = 0; i < unitIds.length; i++) {
          if (i > 0) {
            ID.append(",");
          }
          ID.append(unitIds[i]);
        }

        // The outer parentheses keep the OR form of the privilege clause from escaping the
        // preceding AND. With ids 10 and 20 and the default branch, the added text is
        // "(B.VENDEE_ID IN (10,20) OR B.DELIV_WAREH_ID IN (10,20))".
        qry.append("(");
        // fieldName must not be null here, since equals is called on it. Only non-admin users
        // reach this point.
        if (fieldName.equals("VENDEE")) {
          qry.append("B.VENDEE_ID IN (");
          qry.append(ID + ")");
        }
        else if (fieldName.equals("WAREHOUSE")) {
          qry.append("B.DELIV_WAREH_ID IN (");
          qry.append(ID + ")");
        }
        else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
          qry.append("B.VENDEE_ID IN (");
          qry.append(ID + ") ");
          qry.append("AND B.DELIV_WAREH_ID IN (");
          qry.append(ID + ")");
        }
        else {
          qry.append("B.VENDEE_ID IN (");
          qry.append(ID + ") ");
          qry.append("OR B.DELIV_WAREH_ID IN (");
          qry.append(ID + ")");
        }
        qry.append(")");
      }

      VariantHolder date = new VariantHolder();
      // A null starting date means the user has no lower bound on document dates, and no date
      // clause is added.
      if (!sysUserPa.getStartingDate(null, date, error)) {
        throw new Exception( (String) error.value);
      }

      if (date.value != null) {
        if (qry.length() > 0) {
          qry.append(" AND ");
        }
        // The date is written as eight digits, year then month then day, inside the $STRTODATE$
        // token. The clause is parenthesised like the privilege clause.
        qry.append("(B.DOC_DATE >= $STRTODATE$('" +
                   new SimpleDateFormat("yyyyMMdd").format( ( (Date) date.value)) + "'))");

      }

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      // Each join closes one of the leading open parentheses, so adding or removing a join means
      // adjusting that run of "(" to match. Several joins go through SYS_UNIT_OWNER on an
      // owner/unit pair, so those number columns stay null when no owner row exists, because they
      // are outer joins.
      String sql = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLI_NUM, " +
          "A.PSI_NUM, B.DOC_DATE, A.SLI_TYPE, B.PSI_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM," +
          " E.UNIT_NAME AS RCV_WAREH_NAME, B.VDE_INVD, B.PUI_AUTO_GEN," +
          " B.PUI_AUTO_CHK, B.PUI_GEN, B.SLI_GEN, B.VENDER_ID, " +
          " B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME," +
          " B.SLI_AUTO_GEN, B.SLI_AUTO_CHK, B.TFR_NUM, M.TFR_NAME, M.TTL_ELTD_QTY, B.RQD_CTRL, B.REQD_DATE, B.BXI_ENABLED, B.SRC_DOC_TYPE," +
          " B.SRC_DOC_UNIT_ID, Q.UNIT_CODE AS SRC_DOC_UNIT_CODE, Q.UNIT_NAME AS SRC_DOC_UNIT_NAME," +
          " B.SRC_DOC_NUM, B.PROD_CAT_ID, CA.PROD_CAT_NAME, B.ORD_TYPE, " +
          " B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_TAX, B.TTL_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE," +
          " J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS," +
          " B.CANCELLED, B.ST_PSI_NUM, B.END_PSI_NUM," +
          " SP.VENDER_ID AS ST_UNIT_ID, SF.UNIT_NAME AS ST_UNIT_NAME," +
          " SF1.UNIT_NUM AS ST_UNIT_NUM," +
          " SP.DELIV_WAREH_ID AS ST_WAREH_ID, SG.UNIT_NUM AS ST_WAREH_NUM," +
          " SH.UNIT_NAME AS ST_WAREH_NAME," +
          " EP.VENDEE_ID AS END_UNIT_ID, EF.UNIT_NAME AS END_UNIT_NAME," +
          " EF1.UNIT_NUM AS END_UNIT_NUM," +
          " EP.RCV_WAREH_ID AS END_WAREH_ID, EG.UNIT_NUM AS END_WAREH_NUM," +
          " EH.UNIT_NAME AS END_WAREH_NAME," +
          " B.TRAN_UNIT_ID, O.UNIT_NUM AS TRAN_UNIT_NUM, P.UNIT_NAME AS TRAN_UNIT_NAME," +
          " A.CHKR_ID, K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME," +
          " A.SUSPENDED, B.REMARKS" +
          " FROM ((((((((((((((((((((((((((((SLI A" +
          " INNER JOIN PSI B" +
          " ON (A.PSI_NUM = B.PSI_NUM))" +
          " INNER JOIN SYS_UNIT C" +
          " ON (A.UNIT_ID = C.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT_OWNER D" +
          " ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT E" +
          " ON (B.RCV_WAREH_ID = E.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT F" +
          " ON (B.VENDEE_ID = F.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT_OWNER N" +
          " ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID))"+
          " LEFT OUTER JOIN SYS_UNIT_OWNER G" +
          " ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT H" +
          " ON (B.DELIV_WAREH_ID = H.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_PRSNL J" +
          " ON (B.OPR_ID = J.PRSNL_ID))" +
          " LEFT OUTER JOIN SYS_PRSNL_OWNER K" +
          " ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID))" +
          " LEFT OUTER JOIN SYS_PRSNL L" +
          " ON (A.CHKR_ID = L.PRSNL_ID))" +
          " LEFT OUTER JOIN TFR M" +
          " ON (B.TFR_NUM = M.TFR_NUM)) " +

          " LEFT OUTER JOIN SYS_UNIT_OWNER O" +
          " ON (B.VENDER_ID = O.OWNER_ID AND B.TRAN_UNIT_ID = O.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT P" +
          " ON (B.TRAN_UNIT_ID = P.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT Q" +
          " ON (B.SRC_DOC_UNIT_ID = Q.UNIT_ID))" +
          " LEFT OUTER JOIN PSI SP" +
          " ON (B.ST_PSI_NUM = SP.PSI_NUM)) " +

          " LEFT OUTER JOIN SYS_UNIT SF" +
          " ON (SP.VENDER_ID = SF.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT_OWNER SF1" +
          " ON (SP.VENDEE_ID = SF1.OWNER_ID AND SP.VENDER_ID = SF1.UNIT_ID))" +
          " LEFT OUTER JOIN WAREH SW" +
          " ON (SP.DELIV_WAREH_ID = SW.WAREH_ID))" +
          " LEFT OUTER JOIN SYS_UNIT_OWNER SG" +
          " ON (SW.OWNER_ID = SG.OWNER_ID AND SW.WAREH_ID = SG.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT SH" +
          " ON (SP.DELIV_WAREH_ID = SH.UNIT_ID))" +
          " LEFT OUTER JOIN PSI EP" +
          " ON (B.END_PSI_NUM = EP.PSI_NUM)) " +

          " LEFT OUTER JOIN SYS_UNIT EF" +
          " ON (EP.VENDER_ID = EF.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT_OWNER EF1" +
          " ON (EP.VENDER_ID = EF1.OWNER_ID AND EP.VENDEE_ID = EF1.UNIT_ID))" +
          " LEFT OUTER JOIN WAREH EW" +
          " ON (EP.RCV_WAREH_ID = EW.WAREH_ID))" +
          " LEFT OUTER JOIN SYS_UNIT_OWNER EG" +
          " ON (EW.OWNER_ID = EG.OWNER_ID AND EW.WAREH_ID = EG.UNIT_ID))" +
          " LEFT OUTER JOIN SYS_UNIT EH" +
          " ON (EP.RCV_WAREH_ID = EH.UNIT_ID))" +
          " LEFT OUTER JOIN PROD_CAT CA" +
          " ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))";
      // The privilege and date conditions in qry are combined with the caller's filter. fieldMap
      // is used to translate the filter's field names.
      ProvideHelper.composeSql(stmt, sql, qry.toString(), "",
                               "", "SLI_NUM", filter, fieldMap);
      stmt.setBigDecimal("UNIT_ID", ownerId);

      // Execute query
      ResultSet rst = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rst, recSet);
      // The statement is closed only on success. An exception before this line leaves it to the
      // catch, which does not close it.
      stmt.close();

      return true;
    }
    catch (Exception e) {
      // Every failure, including the examine and starting-date errors thrown above, ends here as
      // text in error with a false return, not as a RemoteException.
      ExceptionFormat.format(e, error);
      return false;
    }
  }

}

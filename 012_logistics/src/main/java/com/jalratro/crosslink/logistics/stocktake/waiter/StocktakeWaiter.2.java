package com.jalratro.crosslink.logistics.stocktake.waiter;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves a stocktake document (STT) and its scope detail rows, and lists stocktake headers visible
 * to the current session's owner unit.
 */
public class StocktakeWaiter implements StocktakeHome {
  /**
   * criteria must be an Object[] whose first element is the unit id (BigDecimal) and second the
   * stocktake number. Returns true only when the header row exists. Detail sets are still loaded
   * when it does not, and simply come back empty.
   */
  public boolean get(Object criteria, VariantHolder<Object> recordSetsHolder,
      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
      String sttNum = (String) ((Object[]) criteria)[1];
      // A caller passing a holder with a null value gets six fresh record sets, so every section
      // is loaded. A caller that supplies its own array controls which sections load: any null
      // slot is skipped.
      if (recordSetsHolder != null&&recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] {
            new com.jalratro.econnect.dataformat.TransientRecordSet(),
            new com.jalratro.econnect.dataformat.TransientRecordSet(),
            new com.jalratro.econnect.dataformat.TransientRecordSet(),
            new com.jalratro.econnect.dataformat.TransientRecordSet(),
            new com.jalratro.econnect.dataformat.TransientRecordSet(),
            new com.jalratro.econnect.dataformat.TransientRecordSet()};
      }

      // With a null recordSetsHolder every set is null, so the call only checks whether the
      // document exists.
      RecordSet dataSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
          value)[0] : null;
      RecordSet zoneSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
          value)[1] : null;
      RecordSet locSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
          value)[2] : null;
      RecordSet prodcatSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
          value)[3] : null;
      RecordSet prodclsSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
          value)[4] : null;
      RecordSet brandSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
          value)[5] : null;
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      // The joins are all outer except SYS_UNIT B, so a header whose warehouse, fiscal unit or
      // personnel rows are missing still loads, with those name and number columns null. A header
      // whose UNIT_ID has no SYS_UNIT row is not found at all.
      namedStatement.prepare(
          "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STT_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, " +
          "D.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, " +
          "E.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED, " +
          "A.STT_AREA_SCP, A.STT_PROD_SCP, A.IS_FRML, A.SNPT_TIME, A.TTL_EXPD_QTY, A.TTL_EXPD_BOX, " +
          "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.OPR_ID, F.PRSNL_NUM AS OPR_NUM, " +
          "G.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, H.PRSNL_NUM AS CHKR_NUM, " +
          "I.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, J.PRSNL_NUM AS ACCK_NUM, " +
          "K.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
          "FROM (((((((((((STT A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH L ON (A.WAREH_ID = L.WAREH_ID)) " +
          "LEFT OUTER JOIN " + "SYS_UNIT_OWNER C ON (L.WAREH_ID = C.UNIT_ID AND L.OWNER_ID = C.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.FSCL_UNIT_ID = E.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.CHKR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL I ON (A.CHKR_ID = I.PRSNL_ID))" +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.ACCK_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL K ON (A.ACCK_ID = K.PRSNL_ID))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("STT_NUM", sttNum);
      ResultSet resultSet = namedStatement.executeQuery();

      boolean successful;
      if (dataSet != null) {
        RecordSetHelper.loadFromResultSet(resultSet, dataSet);
        successful = dataSet.recordCount() > 0;
      } else {
        // Existence check only: no header data is wanted, so one next() answers it and the cursor
        // is closed here.
        successful = resultSet.next();
        resultSet.close();
      }

      // The same statement object is re-prepared for each section. Parameters must be bound again
      // after every prepare.
      if (zoneSet != null) {
        namedStatement.prepare(
            "SELECT A.ZONE_ID, B.ZONE_NUM, B.ZONE_NAME, B.FLOOR, B.LOCATION, B.DESCRIPTION " +
            "FROM STT_ZONE A LEFT OUTER JOIN WAREH_ZONE B " +
            "ON (A.ZONE_ID = B.ZONE_ID) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STT_NUM", sttNum);
        RecordSetHelper
            .loadFromResultSet(namedStatement.executeQuery(), zoneSet);
      }

      if (locSet != null) {
        namedStatement.prepare(
            "SELECT A.LOC_ID, B.LOC_NUM, B.LOC_NAME "+
            "FROM STT_LOC A LEFT OUTER JOIN WAREH_LOC B "+
            "ON (A.LOC_ID = B.LOC_ID) "+
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STT_NUM", sttNum);
        RecordSetHelper.
            loadFromResultSet(namedStatement.executeQuery(), locSet);
      }

      // Inner join: a category id with no PROD_CAT row is dropped from the result. The zone and
      // location sections instead keep unmatched ids, with null names.
      if (prodcatSet != null) {
        namedStatement.prepare("SELECT A.PROD_CAT_ID, B.PROD_CAT_NAME FROM STT_PROD_CAT A " +
                               "INNER JOIN PROD_CAT B ON (A.PROD_CAT_ID = B.PROD_CAT_ID) " +
                               "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STT_NUM", sttNum);
        RecordSetHelper.
            loadFromResultSet(namedStatement.executeQuery(), prodcatSet);
      }

      if (prodclsSet != null) {
        // The WHERE clause is appended after the extender's output. So the extended SQL must end
        // in the FROM/JOIN part, with no WHERE of its own, or the statement becomes invalid.
        namedStatement.prepare(
            DocProductClassSQLExtender.
            extend(DocProductClassSQLExtender.getFormula("STT"),
                   "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME , B.LST_PRICE " +
                   "FROM STT_PROD_CLS A INNER JOIN " + "PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ",
                   "B") +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STT_NUM", sttNum);
        RecordSetHelper.
            loadFromResultSet(namedStatement.executeQuery(), prodclsSet);
      }

      if (brandSet != null) {
        namedStatement.prepare(
            "SELECT A.BRAND_ID FROM STT_BRAND A " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STT_NUM", sttNum);
        RecordSetHelper.
            loadFromResultSet(namedStatement.executeQuery(), brandSet);
      }

      // messageHolder is only dereferenced here. So it may be null only when the document is
      // found.
      if (! successful) {
        messageHolder.value = MessageFormat.format(DataModel.getDefault().

            getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                   DataModel.getDefault().getCaption("STT"),
                                                   sttNum);
      }

      namedStatement.close();
      return successful;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  @Override
  public boolean list(Object criteria,
                      VariantHolder<Object> resultHolder,
                      VariantHolder<String> messageHolder) throws RemoteException {
    try {
      RecordSet result = (RecordSet) resultHolder.value;
      // Maps the client-visible column names to qualified SQL expressions. ProvideHelper uses
      // these to translate criteria, so each key must match an alias in the select list below.
      HashMap<String, String> fieldMap = new HashMap<String, String> ();
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("STT_NUM", "A.STT_NUM");
      fieldMap.put("DOC_DATE", "A.DOC_DATE");
      fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
      fieldMap.put("WAREH_ID", "A.WAREH_ID");
      fieldMap.put("WAREH_NUM", "C.UNIT_NUM");
      fieldMap.put("WAREH_NAME", "D.UNIT_NAME");
      fieldMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
      fieldMap.put("FSCL_UNIT_CODE", "E.UNIT_CODE");
      fieldMap.put("FSCL_UNIT_NAME", "E.UNIT_NAME");
      fieldMap.put("LOC_ADOPTED", "A.LOC_ADOPTED");
      fieldMap.put("AST_ADOPTED", "A.AST_ADOPTED");
      fieldMap.put("BST_ADOPTED", "A.BST_ADOPTED");
      fieldMap.put("STT_AREA_SCP", "A.STT_AREA_SCP");
      fieldMap.put("STT_PROD_SCP", "A.STT_PROD_SCP");
      fieldMap.put("IS_FRML", "A.IS_FRML");
      fieldMap.put("SNPT_TIME", "A.SNPT_TIME");
      fieldMap.put("TTL_EXPD_QTY", "A.TTL_EXPD_QTY");
      fieldMap.put("TTL_EXPD_BOX", "A.TTL_EXPD_BOX");
      fieldMap.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
      fieldMap.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_NUM", "F.PRSNL_NUM");
      fieldMap.put("OPR_NAME", "G.FULL_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("CHKR_ID", "A.CHKR_ID");
      fieldMap.put("CHKR_NUM", "H.PRSNL_NUM");
      fieldMap.put("CHKR_NAME", "I.FULL_NAME");
      fieldMap.put("CHK_TIME", "A.CHK_TIME");
      fieldMap.put("ACCK_ID", "A.ACCK_ID");
      fieldMap.put("ACCK_NUM", "J.PRSNL_NUM");
      fieldMap.put("ACCK_NAME", "K.FULL_NAME");
      fieldMap.put("POST_TIME", "A.POST_TIME");
      fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      fieldMap.put("PROGRESS", "A.PROGRESS");
      fieldMap.put("SUSPENDED", "A.SUSPENDED");
      fieldMap.put("CANCELLED", "A.CANCELLED");
      fieldMap.put("REMARKS", "A.REMARKS");

      // Always starts with the unit condition. The length checks below therefore always add " AND
      // ".
      StringBuffer docAuthFilter = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // The unit filter is bound to the session's owner, not to anything in criteria. Listing is
      // confined to the caller's own unit.
      BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.plant.
          WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      VariantHolder viewAllHolder = new VariantHolder();
      VariantHolder warehIDsHolder = new VariantHolder();
      if (!sysUserPa.examine(null, "STOCKTAKE_VIEW", viewAllHolder, warehIDsHolder, messageHolder)) {throw new Exception(messageHolder.value);}

      // Without view-all rights, only the warehouses granted by examine() are allowed. An empty
      // array yields "IN ()", which is not valid SQL on most databases.
      if (! (Boolean) viewAllHolder.value) {
        BigDecimal[] warehIDs = (BigDecimal[]) warehIDsHolder.value;

        if (docAuthFilter.length() > 0) {
          docAuthFilter.append(" AND ");
        }
        docAuthFilter.append("(A.WAREH_ID IN (");
        for (int i = 0; i < warehIDs.length; i++) {
          if (i > 0) {
            docAuthFilter.append(",");
          }
          // Ids are written into the SQL text rather than bound. This relies on them being
          // BigDecimal values from the permission check, e.g. 101 and 205 give "(A.WAREH_ID IN
          // (101,205))".
          docAuthFilter.append(warehIDs[i]);
        }
        docAuthFilter.append("))");
      }

      VariantHolder startingDateHolder = new VariantHolder();
      if (!sysUserPa.getStartingDate(null, startingDateHolder, messageHolder)) {throw new Exception(messageHolder.value);}
      if(startingDateHolder.value != null){
        if (docAuthFilter.length() > 0) {
          docAuthFilter.append(" AND ");
        }
        // $STRTODATE$ is a placeholder left for the SQL layer to expand. The date is written as
        // yyyyMMdd, so 3 Feb 2024 becomes '20240203'.
        docAuthFilter.append("(A.DOC_DATE >= $STRTODATE$('");
        docAuthFilter.append(new java.text.SimpleDateFormat("yyyyMMdd").format((Date) startingDateHolder.value));
        docAuthFilter.append("'))");
      }

      NamedStatement NS = new NamedStatement(TxUnit.getConnection());

      // STT_NUM is passed as the sort/key field. The criteria-derived conditions are combined with
      // docAuthFilter, so the permission and date limits always apply.
      ProvideHelper.composeSql(NS,
          "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STT_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, " +
          "D.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, " +
          "E.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED, " +
          "A.STT_AREA_SCP, A.STT_PROD_SCP, A.IS_FRML, A.SNPT_TIME, A.TTL_EXPD_QTY, A.TTL_EXPD_BOX, " +
          "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.OPR_ID, F.PRSNL_NUM AS OPR_NUM, " +
          "G.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, H.PRSNL_NUM AS CHKR_NUM, " +
          "I.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, J.PRSNL_NUM AS ACCK_NUM, " +
          "K.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
          "FROM (((((((((((STT A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
          "LEFT OUTER JOIN WAREH L ON (A.WAREH_ID = L.WAREH_ID)) " +
          "LEFT OUTER JOIN " + "SYS_UNIT_OWNER C ON (L.WAREH_ID = C.UNIT_ID AND L.OWNER_ID = C.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.FSCL_UNIT_ID = E.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.CHKR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL I ON (A.CHKR_ID = I.PRSNL_ID))" +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.ACCK_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL K ON (A.ACCK_ID = K.PRSNL_ID))",
          docAuthFilter.toString(), "", "", "STT_NUM", criteria, fieldMap);
      // Bound after composeSql, because the :UNIT_ID name only exists once the filter has been
      // merged into the statement.
      NS.setBigDecimal("UNIT_ID", ownerId);
      RecordSetHelper.loadFromResultSet(NS.executeQuery(), result);
      NS.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }
}

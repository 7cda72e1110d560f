/*
 * Saves and reads one collection list keyed by a unit id and a number, passed as a two-element
 * array. save writes the detail and UID delta rows under that key, then runs count queries over
 * the stored rows and rolls back if any row breaks a quantity or matching rule; it may then reload
 * the document through get. get fills up to three record sets (header, detail, UID) from the fixed
 * selects below and reports whether the header exists.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.CollectionListHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CollectionListWaiter implements CollectionListHome {
  /**
   * Messages come from the Res bundle in this class's package; if that bundle is absent, the class
   * fails to initialise.
   */
  private static final ResourceBundle messageBundle = ResourceBundle.getBundle(
      CollectionListWaiter.class.getPackage().getName() + ".Res");

  /**
   * The inner join to GDN on the same unit and number means a document without a matching GDN row
   * yields no header, so get reports it as missing; area and warehouse data are left joins and
   * come back null when absent.
   */
  private static final String stbHeaderSelectSql = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.DOC_DATE, A.WAREH_ID, E1.UNIT_NUM AS WAREH_NUM, E2.UNIT_NAME AS WAREH_NAME, E.UID_ADOPTED, B.GDN_NUM, A.CLN_AREA_ID, D.CLN_AREA_NUM, D.CLN_AREA_NAME, D.SYN_ALLOC, D.OPT_ALLOC FROM ((((((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN CLN_AREA D ON (A.CLN_AREA_ID = D.CLN_AREA_ID)) LEFT OUTER JOIN WAREH E ON (A.WAREH_ID = E.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E1 ON (E.WAREH_ID = E1.UNIT_ID AND E.OWNER_ID = E1.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E2 ON (A.WAREH_ID =E2.UNIT_ID)) ";

  /**
   * Inner joins to CLN_BIN on the source document key and to product and class drop any detail row
   * that lacks those rows.
   */
  private static final String stbDetailSelectSql = "SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.PROD_ID, C.PROD_CODE, D.PROD_NAME, B.CLN_BIN_ID, B.CLN_BIN_NUM, B.CLN_BIN_NAME, A.EXPD_QTY, A.QTY, A.PG_QTY, A.CLT_QTY, A.RCK_QTY FROM (((STB_DOC_DTL A INNER JOIN CLN_BIN B ON (A.SRC_DOC_TYPE = B.TASK_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.TASK_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.TASK_DOC_NUM)) INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) ";

  /**
   * Unlike the two strings above, this one has no trailing space, so an appended clause must start
   * with one.
   */
  private static final String stbUidSelectSql = "SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.PROD_UID, A.PROD_ID, A.QTY FROM STB_DOC_UID A";

  /**
   * criteria is {unit id, number}; deltaRecordSets holds the detail delta at index 0 and the UID
   * delta at index 1. On failure it returns false and fills errorMessage.
   */
  public boolean save(
      Object criteria,
      Object deltaRecordSets,
      VariantHolder<Object> result,
      VariantHolder<String> errorMessage) {
    try {
      // Runs inside the try, so anything it throws is reported through errorMessage and rolls the
      // transaction back.
      AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

      // STB_DOC_DTL
      DeltaRecordSet stbDocDtlDeltaRecordSet = ((DeltaRecordSet[]) deltaRecordSets)[0];
      // STB_DOC_UID
      DeltaRecordSet stbDocUidDeltaRecordSet = ((DeltaRecordSet[]) deltaRecordSets)[1];

      NamedStatement namedStatement = new NamedStatement(
          TxUnit.getConnection());
      BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
      String stbNum = (String) ((Object[]) criteria)[1];

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      if (stbDocDtlDeltaRecordSet.recordCount() > 0) {
        resolveHelper.table = "STB_DOC_DTL";
        resolveHelper.option = 1;
        HashMap<String, Object> params;
        params = new HashMap<String, Object>();
        params.put("UNIT_ID", unitId);
        params.put("STB_NUM", stbNum);
        resolveHelper.foreignKeyValues = params;
        resolveHelper.save(stbDocDtlDeltaRecordSet);
      }

      // UID rows are saved with the same helper and get UNIT_ID and STB_NUM from the criteria as
      // their foreign key, like the detail rows.
      if (stbDocUidDeltaRecordSet.recordCount() > 0) {
        resolveHelper.table = "STB_DOC_UID";
        resolveHelper.omitFields = null;
        HashMap<String, Object> uidParams = new HashMap<String, Object>();
        uidParams.put("UNIT_ID", unitId);
        uidParams.put("STB_NUM", stbNum);
        resolveHelper.foreignKeyValues = uidParams;
        resolveHelper.save(stbDocUidDeltaRecordSet);
      }

      // Checks run after the writes and so see the saved rows. This one rejects any detail row
      // whose PG_QTY (null counted as 0) plus CLT_QTY exceeds EXPD_QTY; e.g. PG_QTY null, CLT_QTY
      // 5, EXPD_QTY 4 gives 5 > 4 and the save fails.
      namedStatement.prepare(
          "SELECT COUNT(*) AS CNT FROM STB_DOC_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND ($IIF$(PG_QTY IS NULL, 0, PG_QTY) + CLT_QTY) > EXPD_QTY");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("STB_NUM", stbNum);
      ResultSet rs = namedStatement.executeQuery();
      if (rs.next() && rs.getInt("CNT") > 0) {
        // Thrown inside the try, so the catch formats this message and marks the transaction for
        // rollback, undoing the writes above.
        throw new IllogicException(
            messageBundle.getString("MSG_INVALID_COLLECTION_LIST"));
      }

      // The two UID checks run only when this call saved UID rows.
      if (stbDocUidDeltaRecordSet.recordCount() > 0) {
        // For each source document and product, compares the detail CLT_QTY with the summed UID
        // QTY; MAX is used because the join repeats the detail row once per matching UID row. E.g.
        // CLT_QTY 3 with UID rows of 1 and 1 gives 3 <> 2 and fails; with no UID rows QTY_2 counts
        // as 0, so CLT_QTY must be 0.
        namedStatement.prepare(
            "SELECT COUNT(*) AS CNT FROM (SELECT A.PROD_ID, MAX(A.CLT_QTY) AS QTY, SUM(B.QTY) AS QTY_2 FROM STB_DOC_DTL A LEFT OUTER JOIN STB_DOC_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM AND A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM GROUP BY A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.PROD_ID) A WHERE A.QTY <> $IIF$(A.QTY_2 IS NULL, 0, A.QTY_2)");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", stbNum);
        rs = namedStatement.executeQuery();
        if (rs.next() && rs.getInt("CNT") > 0) {
          throw new IllogicException(
              messageBundle.getString("MSG_INVALID_COLLECTION_LIST"));
        }

        // Rejects UID rows whose source document and product match no detail row of the same
        // document.
        namedStatement.prepare(
            "SELECT COUNT(*) AS CNT FROM STB_DOC_UID A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND NOT EXISTS (SELECT 1 FROM STB_DOC_DTL B WHERE A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM AND A.PROD_ID = B.PROD_ID)");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", stbNum);
        rs = namedStatement.executeQuery();
        if (rs.next() && rs.getInt("CNT") > 0) {
          throw new IllogicException(
              messageBundle.getString("MSG_INVALID_COLLECTION_LIST"));
        }
      }

      rs.close();
      namedStatement.close();

      // With a result holder, the saved document is read back through the CollectionListHome
      // waiter using criteria as its key, and that call's boolean is returned; an exception there
      // also rolls back.
      return result == null ? true : WaiterFactory
          .getWaiter(CollectionListHome.class).get(
              criteria,
              result,
              errorMessage);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * keyValues is {unit id, number}. Loads into whichever record sets records provides and returns
   * true only when the header row exists; otherwise errorMessage gets the document-does-not-exist
   * text.
   */
  public boolean get(
      Object keyValues,
      VariantHolder<Object> records,
      VariantHolder<String> errorMessage)
      throws RemoteException {
    try {
      AttributeJudger.checkEnabled("LOGISTICS.SCATTERED-ORDER");

      boolean result = false;
      BigDecimal unitId = (BigDecimal) ((Object[]) keyValues)[0];
      String stbNum = (String) ((Object[]) keyValues)[1];

      // An empty holder gets fresh header, detail and UID record sets
      if (records != null && records.value == null)
        records.value = new RecordSet[] { new TransientRecordSet(),
                                          new TransientRecordSet(),
                                          new TransientRecordSet() };

      // With records null, only the header's existence is checked; index 0 is the header set and
      // index 1 the detail set.
      RecordSet stbHeaderRecordSet = records != null ? ((RecordSet[]) records.value)[0]
                                                     : null;
      RecordSet stbDetailRecordSet = records != null ? ((RecordSet[]) records.value)[1]
                                                     : null;
      // A caller array shorter than three entries gets no UID rows loaded.
      RecordSet stbUidRecordSet = records != null && ((RecordSet[]) records.value).length >= 3
                                                     ? ((RecordSet[]) records.value)[2]
                                                     : null;

      NamedStatement namedStatement = new NamedStatement(
          TxUnit.getConnection());

      namedStatement.prepare(
          stbHeaderSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("STB_NUM", stbNum);

      ResultSet rs = namedStatement.executeQuery();

      // With a header set, every header row is loaded and existence means at least one was;
      // without it, only the first row is probed.
      if (stbHeaderRecordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, stbHeaderRecordSet);
        result = stbHeaderRecordSet.recordCount() > 0;
      } else {
        result = rs.next();
      }

      if (stbDetailRecordSet != null) {
        namedStatement.prepare(
            stbDetailSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", stbNum);

        RecordSetHelper.loadFromResultSet(namedStatement
            .executeQuery(), stbDetailRecordSet);
      }

      if (stbUidRecordSet != null) {
        namedStatement.prepare(
            stbUidSelectSql + " WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("STB_NUM", stbNum);

        RecordSetHelper.loadFromResultSet(namedStatement
            .executeQuery(), stbUidRecordSet);
      }

      // Detail and UID sets are still filled when the header is missing, so they come back with
      // whatever rows match the key.
      if (!result) {
        errorMessage.value = MessageFormat.format(
            DataModel.getDefault()
                .getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("STB"),
            stbNum);
      }

      namedStatement.close();

      return result;
    } catch (Exception ex) {
      // Unlike save, failures are thrown as a RemoteException carrying the formatted text, and
      // neither errorMessage nor rollback is touched.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }
}

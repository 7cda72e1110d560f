/*
 * Serves stocktake list documents. Each list is one STL header keyed by unit id and list number,
 * with STL_DTL product lines, STL_BXI lines, STL_BOX box codes and STL_UID product UIDs, always
 * handled as an array of record sets in that order. getStructure and get load those sets, list
 * fills a filtered header listing, and add, modify and remove write or delete through
 * ResolveHelper. State moves only through guarded UPDATE statements: add starts at PG and F,
 * confirm moves PG to CN, redo moves CN back to PG, and suspend and resume flip SUSPENDED.
 * Confirm, redo and remove pass the counted lines to StocktakeHome.fillIn for an attached
 * stocktake, and post creates a stocktake of its own by chaining redo and confirm.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeListHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call state apart from the shared resource bundle. Every method opens its own
 * NamedStatement on the connection from TxUnit. Keys are an Object[] holding the unit id as a
 * BigDecimal and the list number as a String; add also accepts a null key. Write methods report
 * failure through the error holder and call TxUnit.setRollback instead of throwing.
 */
public class StocktakeListWaiter
    implements StocktakeListHome {
  /**
   * The base name is the package of StocktakeWaiter plus .Res. StocktakeWaiter is named without an
   * import, so it lives in this package. The bundle is loaded during class initialisation, so a
   * missing bundle fails the whole class, not a single call. Only the UID-duplicate message and
   * the missing-stocktake-number message come from this bundle; every other message comes from
   * DataModel sentences.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
      StocktakeWaiter.class.getPackage().getName() + ".Res");

  public StocktakeListWaiter() {
  }

  /**
   * Fills each record set with its table's column layout and no rows, so a client can build an
   * empty document in the same slot order that get, add and modify use. Anything that throws is
   * formatted into error and turns into a false return.
   */
  public boolean getStructure(VariantHolder<Object> resultSets, VariantHolder<String>
                              error) throws RemoteException {
    try {
      // A caller may pass its own array. Only the slots that hold a non-null set are filled, so a
      // caller can ask for just some of the layouts.
      if (resultSets.value == null) {
        resultSets.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()};
      }
      RecordSet stlHeaderRs = ( (RecordSet[]) resultSets.value) [0];
      RecordSet stlDetailRs = ( (RecordSet[]) resultSets.value) [1];
      RecordSet stlBxiRs = ( (RecordSet[]) resultSets.value) [2];
      RecordSet stlBoxRs  = ( (RecordSet[]) resultSets.value) [3];
      
      // A four-element array is accepted. Without a fifth slot the UID layout query is never run.
      RecordSet stlUidRs = (( (RecordSet[]) resultSets.value).length >= 5) ? ( (
          RecordSet[]) resultSets.value) [4] : null;
     
      // One NamedStatement serves all five queries. Each query is prepared and executed before the
      // next one is prepared.
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // STL_HEADER
      if (stlHeaderRs != null) {
        // for STL Header
        String stlHeaderSql =
            "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STL_NUM, A.DOC_DATE, A.WAREH_ID, "
            + "C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, A.TTL_QTY, A.TTL_BOX ,A.STT_NUM, "
            + "A.LOC_ADOPTED, A.STK_FORM,A.STKR_ID, E.PRSNL_NUM AS STKR_NUM, F.FULL_NAME AS STKR_NAME, "
            + "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS "
            +
            "FROM ((((((((STL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            +
            "LEFT OUTER JOIN WAREH I ON (A.WAREH_ID = I.WAREH_ID)) "
            +
            "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (I.WAREH_ID = C.UNIT_ID AND I.OWNER_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.STKR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL F ON (A.STKR_ID = F.PRSNL_ID))" +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) ";

        // Appending WHERE 1 = 2 makes the query return no rows, so loadFromResultSet takes only
        // the columns. Only SYS_UNIT is an inner join, so only the unit row must exist. The
        // warehouse number comes from SYS_UNIT_OWNER for the warehouse's owner. The stocktaker and
        // operator numbers come from SYS_PRSNL_OWNER within the list's unit. All of these are
        // outer joins, so a missing row gives null columns instead of dropping the header.
        ns.prepare(stlHeaderSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), stlHeaderRs);
      }

      // for STL Detail
      if (stlDetailRs != null) {
        // Product lines are inner-joined to PRODUCT and PROD_CLS, so a line whose product or class
        // row is missing would not appear; the location is outer-joined. This layout query uses
        // the plain text, while get passes the same query through DocProductClassSQLExtender.
        String stlDetailSql =
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, "
            +
            "C.PROD_NAME, C.QTY_DIGIT, C.LST_PRICE, B.COLOR_ID, B.EDITION, "
            + "C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.QTY, A.REMARKS, "
            + "A.LOC_ID, D.LOC_NUM, D.LOC_NAME " +
            "FROM (((STL_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
            +
            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
            "LEFT OUTER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID)) ";

        ns.prepare(stlDetailSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), stlDetailRs);
      }

      // for STL BXI record set
      if (stlBxiRs != null) {
        // When EGN_STR contains '@', the SYS_UNIT join compares the unit id with the number that
        // follows the first '@'. For a value X@12, the position of '@' is 2 and the substring from
        // 3 is 12, so BXI_UNIT_CODE and BXI_UNIT_NAME come from unit 12. Without an '@' the
        // comparison is with NULL, and both columns are null.
        String stlBxiSql =
            "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.QTY_DIGIT, A.COLOR_ID, "
            + "A.EDITION, A.EGN_STR, A.LINE_NUM, "
            + " A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, A.BOX, A.REMARKS, "
            + "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
            + "A.LOC_ID, C.LOC_NUM, C.LOC_NAME "
            + "FROM ((((STL_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
            "LEFT OUTER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)) " +
            "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) " +
            " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) "
            ;

        // The same empty-result trick is used, so only the BXI column layout is loaded.
        ns.prepare(stlBxiSql + " WHERE 1 = 2");

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), stlBxiRs);
      }

      // for STL BOX
      if (stlBoxRs != null) {
        // STL_BOX rows are left-joined to BOX, so a box code with no BOX row still appears, with
        // null box columns.
        String stlBoxSql =
            "SELECT A.BOX_CODE, A.LOC_ID, D.LOC_NUM, D.LOC_NAME, A.LINE_NUM, B.BXI_ENABLED, "
            + "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY "
            + "FROM ((STL_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))" +
            "LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))";

        ns.prepare(stlBoxSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), stlBoxRs);
      }

      // for STL UID record set
      if (stlUidRs != null) {
        // product UIDs with the location of their detail line
        String stlUidSql = "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID "
            + "FROM STL_UID A LEFT OUTER JOIN STL_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STL_NUM = B.STL_NUM AND A.LINE_NUM = B.LINE_NUM)";

        // Each UID row is outer-joined to the detail line with the same unit, list number and line
        // number to pick up its LOC_ID. A UID whose line is absent gets a null location.
        ns.prepare(stlUidSql + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), stlUidRs);
      }

      ns.close();

      // Reached only after every requested layout has been loaded.
      return true;
    }
    catch (Exception e) {
      // Errors never leave this method as exceptions. The formatted message goes into error, and
      // the caller sees false.
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Loads one list by its key into the five-slot layout of getStructure, using the extended detail
   * and BXI queries. It returns whether the header exists. When the header does not exist, error
   * gets the document-does-not-exist message, but the child sets are still queried. Unlike the
   * other methods, exceptions here are rethrown as RemoteException instead of being reported
   * through error.
   */
  public boolean get(Object key, VariantHolder<Object> resultSets,
                     VariantHolder<String> error) throws RemoteException {
    try {
      Object[] keyV = (Object[]) key;

      // The key is a two-element array of unit id and list number. A key of another shape fails
      // the cast and ends in the catch.
      BigDecimal unitId = (BigDecimal) keyV[0];
      String stlNum = (String) keyV[1];

      // A null holder means only existence is checked. A holder with a null value gets five fresh
      // sets, which the caller then reads back from the holder.
      if ( (resultSets != null) && (resultSets.value == null)) {
        resultSets.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()};
      }

      RecordSet stlHeaderRs = (resultSets != null) ?
          ( (RecordSet[]) resultSets.value) [0] : null;
      RecordSet stlDetailRs = (resultSets != null) ?
          ( (RecordSet[]) resultSets.value) [1] : null;
      RecordSet stlBxiRs = (resultSets != null) ?
          ( (RecordSet[]) resultSets.value) [2] : null;
      RecordSet stlBoxRs = (resultSets != null) ?
          ( (RecordSet[]) resultSets.value) [3] : null;
      // The UID set is read only when the array has a fifth slot.
      RecordSet stlUidRs = ( (resultSets != null) &&
                            (( (RecordSet[]) resultSets.value).length >= 5)) ? ( (
          RecordSet[]) resultSets.value) [4] : null;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      boolean found = false;

      // STL_HEADER
      String stlHeaderSql =
          "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STL_NUM, A.DOC_DATE, A.WAREH_ID, "
          + "C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, A.TTL_QTY, A.TTL_BOX ,A.STT_NUM, "
          + "A.LOC_ADOPTED, A.STK_FORM,A.STKR_ID, E.PRSNL_NUM AS STKR_NUM, F.FULL_NAME AS STKR_NAME, "
          + "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS "
          +
          "FROM ((((((((STL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
          +
          "LEFT OUTER JOIN WAREH I ON (A.WAREH_ID = I.WAREH_ID)) "
          +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (I.WAREH_ID = C.UNIT_ID AND I.OWNER_ID = C.OWNER_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.STKR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL F ON (A.STKR_ID = F.PRSNL_ID))" +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) ";
      // The WHERE text is appended without a leading space. This relies on the join string ending
      // with a space, as it does now; keep that space if the joins are edited.
      ns.prepare(stlHeaderSql +
                 "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      // Without a header record set only the existence is checked.
      ResultSet rs = ns.executeQuery();
      // With a header set, found comes from the loaded record count. Without one, found is a
      // single rs.next() on the raw result, which is then closed because no loader consumes it.
      if (stlHeaderRs != null) {
        RecordSetHelper.loadFromResultSet(rs, stlHeaderRs);
        found = stlHeaderRs.recordCount() > 0;
      }
      else {
        found = rs.next();
        rs.close();
      }

      // STL_DETAIL
      if (stlDetailRs != null) {
        // The detail query is rewritten through DocProductClassSQLExtender with the STL formula.
        // C;B lists the aliases this query gives to PROD_CLS and PRODUCT. The WHERE appended below
        // must keep using alias A for STL_DTL.
        String stlDetailSql = DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("STL"),
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, "
            + "C.PROD_NAME, C.QTY_DIGIT, C.LST_PRICE, B.COLOR_ID, B.EDITION, "
            + "C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.QTY, A.REMARKS, "
            + "A.LOC_ID, D.LOC_NUM, D.LOC_NAME " +
            "FROM (((STL_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
            + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
            "LEFT OUTER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID)) ",
            "C;B");
        ns.prepare(stlDetailSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                          stlDetailRs);
      }

      // STL_BXI
      if (stlBxiRs != null) {
        // The same extension step is applied to BXI lines, here with only B, the PROD_CLS alias,
        // because STL_BXI rows carry a product class rather than a product.
        String stlBoxedSql = DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("STL"),
            "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SPEC_GRP_ID, B.QTY_DIGIT, A.COLOR_ID, "
            + "A.EDITION, A.EGN_STR, A.LINE_NUM, "
            + " A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, A.BOX, A.REMARKS, "
            + "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
            + "A.LOC_ID, C.LOC_NUM, C.LOC_NAME "
            + "FROM ((((STL_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
            "LEFT OUTER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)) " +
            "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) " +
            " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ",
            "B");

        ns.prepare(stlBoxedSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                          stlBxiRs);
      }

      // STL_BOX
      if (stlBoxRs != null) {
        // Box codes of the list are loaded with their BOX attributes. The query has no extension
        // step.
        String stlBoxSql = "SELECT A.BOX_CODE, A.LOC_ID, D.LOC_NUM, D.LOC_NAME, A.LINE_NUM, B.BXI_ENABLED, "
            + "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY "
            + "FROM ((STL_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))" +
            "LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))";

        ns.prepare(stlBoxSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                          stlBoxRs);
      }

      // STL_UID
      if (stlUidRs != null) {
        // product UIDs with the location of their detail line
        String stlUidSql = "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID "
            + "FROM STL_UID A LEFT OUTER JOIN STL_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STL_NUM = B.STL_NUM AND A.LINE_NUM = B.LINE_NUM)";

        // This query keeps the leading space before WHERE because its text ends with a closing
        // parenthesis.
        ns.prepare(stlUidSql + " WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                          stlUidRs);
      }

      // For list number N the message is the not-exist sentence filled with the STL caption and N.
      // Because found is also the return value, a caller can tell a false with this message apart
      // from a RemoteException.
      if (!found) {
        error.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_DOC_DOES_NOT_EXIST"),
                                           DataModel.getDefault().getCaption(
                                               "STL"), stlNum);
      }

      ns.close();

      return found;
    }
    catch (Exception e) {
      // ExceptionFormat.format builds the text that is wrapped into RemoteException, so callers of
      // get must handle both a false return and the exception.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Fills the caller's record set with the headers of the session owner's lists that the user may
   * view. The filter starts at A.UNIT_ID = :UNIT_ID, bound to the session OWNER_ID. It then gains
   * a warehouse restriction and a starting-date restriction, both taken from SysUserPaHome.
   * ProvideHelper.composeSql combines the header query, this filter, the key and STL_NUM into the
   * statement that is run.
   */
  public boolean list(Object key, VariantHolder<Object> listRs,
                      VariantHolder<String> error) throws RemoteException {
    try {
      // listRs must already hold a RecordSet. This method fills it and never allocates one.
      RecordSet listRecordSet = (RecordSet) listRs.value;

      // Maps each output column alias of the header query to the qualified expression behind it,
      // for composeSql, which also receives the raw key. Keep the entries in step with the select
      // list whenever a column is added or renamed, or that alias will have no expression.
      HashMap listFields = new HashMap();

      listFields.put("UNIT_ID", "A.UNIT_ID");
      listFields.put("UNIT_CODE", "B.UNIT_CODE");
      listFields.put("UNIT_NAME", "B.UNIT_NAME");
      listFields.put("STL_NUM", "A.STL_NUM");
      listFields.put("DOC_DATE", "A.DOC_DATE");
      listFields.put("WAREH_ID", "A.WAREH_ID");
      listFields.put("WAREH_NUM", "C.UNIT_NUM");
      listFields.put("WAREH_NAME", "D.UNIT_NAME");
      listFields.put("TTL_QTY", "A.TTL_QTY");
      listFields.put("TTL_BOX", "A.TTL_BOX");
      listFields.put("STT_NUM", "A.STT_NUM");
      listFields.put("LOC_ADOPTED", "A.LOC_ADOPTED");
      listFields.put("STK_FORM", "A.STK_FORM");
      listFields.put("STKR_ID", "A.STKR_ID");
      listFields.put("STKR_NUM", "E.PRSNL_NUM");
      listFields.put("STKR_NAME", "F.FULL_NAME");
      listFields.put("OPR_ID", "A.OPR_ID");
      listFields.put("OPR_NUM", "G.PRSNL_NUM");
      listFields.put("OPR_NAME", "H.FULL_NAME");
      listFields.put("OP_TIME", "A.OP_TIME");
      listFields.put("PROGRESS", "A.PROGRESS");
      listFields.put("SUSPENDED", "A.SUSPENDED");
      listFields.put("REMARKS", "A.REMARKS");

      StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      // The owner id comes from the session context, not from the key. The listing is therefore
      // always for the current owner's unit.
      BigDecimal ownerId = (BigDecimal) (WaiterFactory.getSession().getContext().
                                         getTopic("OWNER_ID"));

      String stlHeaderSql =
          "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STL_NUM, A.DOC_DATE, A.WAREH_ID, "
          + "C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, A.TTL_QTY, A.TTL_BOX ,A.STT_NUM, "
          + "A.LOC_ADOPTED, A.STK_FORM,A.STKR_ID, E.PRSNL_NUM AS STKR_NUM, F.FULL_NAME AS STKR_NAME, "
          + "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, A.REMARKS "
          +
          "FROM ((((((((STL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
          +
          "LEFT OUTER JOIN WAREH I ON (A.WAREH_ID = I.WAREH_ID)) "
          +
          "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (I.WAREH_ID = C.UNIT_ID AND I.OWNER_ID = C.OWNER_ID)) "
          + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.STKR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL F ON (A.STKR_ID = F.PRSNL_ID))" +
          "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
          "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) ";

      // *** Data Auth
      // Examining Stocktake Permission
      VariantHolder v1 = new VariantHolder();
      VariantHolder v2 = new VariantHolder();
      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);

      // examine reports in v1 whether the view permission covers every warehouse, and in v2 the
      // warehouse ids allowed when it does not. A false return means the lookup itself failed, and
      // its message is rethrown, ending in a false result.
      if (!su.examine(null, "STOCKTAKE_LIST_VIEW", v1, v2, error)) {
        throw new Exception(error.value);
      }

      // With v1 false and ids 3 and 7 in v2, where becomes A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN
      // (3,7)). The ids are written into the SQL text as their BigDecimal strings rather than
      // bound as parameters.
      if (!( (Boolean) (v1.value))) {
        BigDecimal[] warehIds = ( (BigDecimal[]) (v2.value));

        if (where.length() > 0) {
          where.append(" AND ");
        }

        where.append("(");
        where.append("A.WAREH_ID");
        where.append(" IN (");

        for (int i = 0; i < warehIds.length; ++i) {
          if (i > 0) {
            where.append(",");
          }

          where.append(warehIds[i]);
        }

        where.append("))");
      }

      // Examining Starting Date
      v1 = new VariantHolder();
      // getStartingDate leaves v1 null when no start limit applies. Otherwise the date is
      // formatted as yyyyMMdd text inside $STRTODATE$, giving A.DOC_DATE >=
      // $STRTODATE$('yyyyMMdd') with the actual digits, so older lists are hidden.
      if (!su.getStartingDate(null, v1, error)) {
        throw new Exception(error.value);
      }

      if (v1.value != null) {
        if (where.length() > 0) {
          where.append(" AND ");
        }

        where.append("(");
        where.append("A.DOC_DATE");
        where.append(" >= $STRTODATE$('");
        where.append(new SimpleDateFormat("yyyyMMdd").format( (Date) (v1.value)));
        where.append("'))");
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The key is passed through unchanged together with STL_NUM and listFields. composeSql
      // prepares the statement that the executeQuery below runs.
      ProvideHelper.composeSql(ns, stlHeaderSql,
                               where.toString(), "", "", "STL_NUM", key,
                               listFields);
      // The :UNIT_ID placeholder that starts the where text is bound here to the session owner id.
      ns.setBigDecimal("UNIT_ID", ownerId);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), listRecordSet);

      ns.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Inserts a new list from delta sets in the five-slot order. The header must be a single
   * inserted record. The list number comes from key[1], or from SysRefNumberHome when key or
   * key[1] is null. newKey always uses the session OWNER_ID as the unit, whatever key[0] holds.
   * Header defaults are filled in before saving, child tables are saved with the same key values,
   * and the header totals are updated from ResolveHelper aggregates.
   */
  public boolean add(Object key, Object resultSets,
                     VariantHolder<Object> newKey, VariantHolder<Object>
                     returnRs,
                     VariantHolder<String> error) throws RemoteException {
    try {
      DeltaRecordSet stlHeaderDrs = ( (DeltaRecordSet[]) resultSets) [0];
      DeltaRecordSet stlDetailDrs = ( (DeltaRecordSet[]) resultSets) [1];
      DeltaRecordSet stlBxiDrs = ( (DeltaRecordSet[]) resultSets) [2];
      DeltaRecordSet stlBoxDrs = ( (DeltaRecordSet[]) resultSets) [3];
      // The UID slot is optional. A four-element array simply saves no UIDs.
      DeltaRecordSet stlUidDrs = (( (DeltaRecordSet[]) resultSets).length >= 5) ? ( (
          DeltaRecordSet[]) resultSets) [4] : null;

      // exactly one inserted header record (state 1) is expected
      if ( ( (stlHeaderDrs.recordCount() != 1) ||
            (stlHeaderDrs.getState(0) != 1))) {
        // State 1 marks an inserted record. Zero or several header records, or any other state,
        // throw IllegalArgumentException, which the catch turns into false with a rollback.
        throw new IllegalArgumentException();
      }

      BigDecimal ownerId = (BigDecimal) (WaiterFactory.getSession().getContext().
                                         getTopic("OWNER_ID"));

      // The add permission is checked per warehouse, using the WAREH_ID of the incoming header,
      // before anything is written.
      BigDecimal warehId = stlHeaderDrs.getNewRecord(0).getField("WAREH_ID").
          getNumber();
      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!su.validate(null, "STOCKTAKE_LIST_ADD", warehId, error)) {
        throw new Exception(error.value);
      }

      Object newRefNum = null;
      String stlNum;

      if ( (key == null) || ( ( (Object[]) key)[1] == null)) {
        SysRefNumberHome ref = WaiterFactory.getWaiter(
            SysRefNumberHome.class);
        // A number is drawn from the reference sequence named STL_NUM for the session owner. This
        // happens before any save, so the later steps all share that one number.
        stlNum = (String) ref.fetch("STL_NUM", ownerId, 1);
      }
      else {
        stlNum = (String) ( (Object[]) key)[1];
      }

      // Set newKey
      newKey.value = new Object[] {
          ownerId,
          stlNum};

      // set default value for stlHeader
      SysInformationHome si = WaiterFactory.getWaiter(
          SysInformationHome.class);
      // now comes from SysInformationHome rather than the local clock. It fills DOC_DATE only when
      // the client left it null, and it always fills OP_TIME.
      Date now = si.now();

      if (stlHeaderDrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
        stlHeaderDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      // TTL_QTY starts at zero, so a list saved without detail lines still carries a total. It is
      // overwritten below when detail lines exist.
      stlHeaderDrs.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.
          ZERO);

      // The operator id, number and name always come from the session user and overwrite whatever
      // the client sent.
      stlHeaderDrs.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) (WaiterFactory.getSession().getContext().getTopic(
              "USER_ID")));
      stlHeaderDrs.getNewRecord(0).getField("OPR_NUM").setString(
          (String) (WaiterFactory.getSession().getContext().getTopic(
              "USER_NUMBER")));
      stlHeaderDrs.getNewRecord(0).getField("OPR_NAME").setString(
          (String) (WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME")));
      stlHeaderDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      stlHeaderDrs.getNewRecord(0).getField("PROGRESS").setString(
          "PG"); // A recorded stocktake list is in preparing
      stlHeaderDrs.getNewRecord(0).getField("SUSPENDED").setString(
          "F"); // and not suspended.

      // resolve data
      ResolveHelper rh = new ResolveHelper();
      // Every table in this call is saved through one ResolveHelper on the transaction's
      // connection. Its table field is switched before each save.
      rh.db = TxUnit.getConnection();

      // resolve main and sub tables.
      rh.table = "STL";
      rh.option = 1;

      HashMap pk = new HashMap();
      pk.put("UNIT_ID", ownerId);
      pk.put("STL_NUM", stlNum);
      // The same pk map, holding the session owner id and the chosen list number, stays attached
      // for every table saved below.
      rh.foreignKeyValues = pk;

      // The header is saved first, so the child rows are written after their parent.
      rh.save(stlHeaderDrs);

      if (stlDetailDrs.recordCount() > 0) {
        // The map is refilled with the same two values, so it still holds the header key when the
        // detail table is saved.
        pk.clear();
        pk.put("UNIT_ID", ownerId);
        pk.put("STL_NUM", stlNum);

        rh.table = "STL_DTL";
        rh.save(stlDetailDrs);

        ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
        // The aggregate pairs QTY on the detail side with TTL_QTY of table STL. result[0] is
        // copied into the in-memory header so that the returned deltas show the new total.
        a[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");

        Object[] result = rh.aggregate(a, "STL");

        // The header count was already forced to 1 above, so this test always holds here.
        if (stlHeaderDrs.recordCount() == 1) {
          stlHeaderDrs.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) result[0]);
        }
      }

      // resolve for bxi grid
      if (stlBxiDrs.recordCount() > 0) {
        rh.table = "STL_BXI";
        // The listener from EigenStringHome is set only around the STL_BXI save and reset to null
        // right after. The box and UID saves therefore run without it.
        rh.listener = WaiterFactory.getWaiter(
            EigenStringHome.class).getResolveListener();
        rh.save(stlBxiDrs);
        rh.listener = null;

        ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
        // This time BOX is paired with TTL_BOX. TTL_BOX has no zero default, so it is set here
        // only when BXI lines are sent.
        a[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

        Object[] result = rh.aggregate(a, "STL");

        if (stlHeaderDrs.recordCount() == 1) {
          stlHeaderDrs.getNewRecord(0).getField("TTL_BOX").setNumber(
              (BigDecimal) result[0]);
        }

      }

      // resolve for box grid
      if (stlBoxDrs.recordCount() > 0) {
        rh.table = "STL_BOX";
        // Box rows are saved with the same key map. No total is derived from them.
        rh.save(stlBoxDrs);
      }
      
      // resolve for uid grid
      if (stlUidDrs != null && stlUidDrs.recordCount() > 0) {
        // The UID set is saved only when it was sent and holds records.
        rh.table = "STL_UID";
        rh.save(stlUidDrs);
      }
      
      // for return
      if (returnRs != null) {

        // The returned deltas copy the saved sets, including the header with its server defaults
        // and totals. The UID slot stays an empty DeltaRecordSet when no UID set was sent.
        DeltaRecordSet[] drsArray = {
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet()};

        RecordSetHelper.saveToDeltaRecordSet(stlHeaderDrs, drsArray[0]);
        RecordSetHelper.saveToDeltaRecordSet(stlDetailDrs, drsArray[1]);
        RecordSetHelper.saveToDeltaRecordSet(stlBxiDrs, drsArray[2]);
        RecordSetHelper.saveToDeltaRecordSet(stlBoxDrs, drsArray[3]);

        if (stlUidDrs != null) {
          RecordSetHelper.saveToDeltaRecordSet(stlUidDrs, drsArray[4]);
        }
        returnRs.value = drsArray;
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Earlier saves in this call may already have run, so the transaction is marked for rollback
      // besides reporting the message.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves client changes to an existing list. The header must be a single modified record. The
   * list must belong to the session owner, pass the warehouse permission, and still be in PG and
   * not suspended. storedKey carries the key the client loaded; when it differs from key, the key
   * is changed on STL and all four child tables before saving.
   */
  public boolean modify(Object key, Object resultSets,
                        VariantHolder<Object> storedKey, VariantHolder<Object>
                        returnRs,
                        VariantHolder<String> error) throws RemoteException {
    try {
      DeltaRecordSet stlHeaderDrs = ( (DeltaRecordSet[]) resultSets) [0];
      DeltaRecordSet stlDetailDrs = ( (DeltaRecordSet[]) resultSets) [1];
      DeltaRecordSet stlBxiDrs = ( (DeltaRecordSet[]) resultSets) [2];
      DeltaRecordSet stlBoxDrs = ( (DeltaRecordSet[]) resultSets) [3];
      DeltaRecordSet stlUidDrs = (( (DeltaRecordSet[]) resultSets).length >= 5) ? ( (
          DeltaRecordSet[]) resultSets) [4] : null;

      // exactly one modified header record (state 2) is expected
      if( (stlHeaderDrs.recordCount() != 1) ||
          (stlHeaderDrs.getState(0) != 2)) {
        // State 2 marks a modified record. Any other header shape is refused before anything is
        // touched.
        throw new IllegalArgumentException();
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();

      BigDecimal oldUnitId;
      String oldStlNum;

      // Change Primary Key

      if (storedKey.value == null) {
        // With no stored key the incoming key is taken as current, and storedKey returns it to the
        // caller.
        storedKey.value = key;
      }
      else {
        oldUnitId = (BigDecimal) ( (Object[]) storedKey.value)[0];
        oldStlNum = (String) ( (Object[]) storedKey.value)[1];

        // Unit ids are compared with compareTo, so 1 and 1.0 count as equal. List numbers are
        // compared with equals, which is case-sensitive.
        if ( ( ( (BigDecimal) ( (Object[]) key)[0]).compareTo(oldUnitId) != 0) ||
            !( (String) ( (Object[]) key)[1]).equals(oldStlNum)) {
          rh.table = "STL";
          // childTables makes changeKey carry the key change into STL_DTL, STL_BXI, STL_BOX and
          // STL_UID as well. It is reset to null right after, before any save runs.
          rh.childTables = new String[] {
              "STL_DTL",
              "STL_BXI",
              "STL_BOX", "STL_UID"};
          rh.changeKey(key, storedKey.value);
          rh.childTables = null;
        }
      }

      // unitId and stlNum are read from storedKey.value. All checks and saves that follow use
      // these values.
      BigDecimal unitId = (BigDecimal) ( (Object[]) storedKey.value)[0];
      String stlNum = (String) ( (Object[]) storedKey.value)[1];

      // Check Owner_Id
      if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
         equals(unitId)) {
        // BigDecimal.equals also compares scale, so an OWNER_ID of 5 does not match a key unit of
        // 5.00 here, and the call is refused.
        throw new IllegalArgumentException();
      }

      //check Permission;
      BigDecimal warehId = stlHeaderDrs.getNewRecord(0).getField("WAREH_ID").
          getNumber();
      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The modify permission is checked against the warehouse of the incoming header, so moving a
      // list to another warehouse needs permission on the new one.
      if (!su.validate(null, "STOCKTAKE_LIST_MODIFY", warehId, error)) {
        throw new Exception(error.value);
      }

      VariantHolder v1 = new VariantHolder();
      VariantHolder v2 = new VariantHolder();
      StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // examine must also succeed for STOCKTAKE_LIST_MODIFY; its results feed a where clause
      // shaped like the one in list.
      if (!su.examine(null, "STOCKTAKE_LIST_MODIFY", v1, v2, error)) {
        throw new Exception(error.value);
      }

      if (!( (Boolean) (v1.value))) {
        BigDecimal[] warehIds = ( (BigDecimal[]) (v2.value));

        if (where.length() > 0) {
          where.append(" AND ");
        }

        where.append("(");
        where.append("A.WAREH_ID");
        where.append(" IN (");

        for (int i = 0; i < warehIds.length; ++i) {
          if (i > 0) {
            where.append(",");
          }

          where.append(warehIds[i]);
        }

        where.append("))");
      }

      // Examining Starting Date
      v1 = new VariantHolder();
      if (!su.getStartingDate(null, v1, error)) {
        throw new Exception(error.value);
      }

      if (v1.value != null) {
        if (where.length() > 0) {
          where.append(" AND ");
        }

        where.append("(");
        where.append("A.DOC_DATE");
        where.append(" >= $STRTODATE$('");
        where.append(new SimpleDateFormat("yyyyMMdd").format( (Date) (v1.value)));
        where.append("'))");
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // This UPDATE changes no value. It touches the header only if it is still PG and not
      // suspended. An affected count other than 1 means the list is missing, confirmed or
      // suspended, and the modify is refused with the cannot-be-modified message.
      ns.prepare(
          "UPDATE STL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM"
          + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      // set default value for stlHeader
      SysInformationHome si = WaiterFactory.getWaiter(
          SysInformationHome.class);
      // The defaults match add, except that TTL_QTY is not reset, so the total keeps its stored
      // value unless detail lines are sent.
      Date now = si.now();

      if (stlHeaderDrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
        stlHeaderDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      stlHeaderDrs.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) (WaiterFactory.getSession().getContext().getTopic(
              "USER_ID")));
      stlHeaderDrs.getNewRecord(0).getField("OPR_NUM").setString(
          (String) (WaiterFactory.getSession().getContext().getTopic(
              "USER_NUMBER")));
      stlHeaderDrs.getNewRecord(0).getField("OPR_NAME").setString(
          (String) (WaiterFactory.getSession().getContext().getTopic(
              "USER_NAME")));
      stlHeaderDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // resolve main and sub tables.
      rh.table = "STL";

      // progress and suspension are changed only by their own actions
      rh.omitFields = new String[] {
          "PROGRESS",
          "SUSPENDED"
      };

      // option is set as in add before the header save.
      rh.option = 1;

      HashMap pk = new HashMap();
      pk.put("UNIT_ID", unitId);
      pk.put("STL_NUM", stlNum);
      rh.foreignKeyValues = pk;

      // The header is saved with PROGRESS and SUSPENDED left out, so only confirm, redo, suspend
      // and resume move those columns.
      rh.save(stlHeaderDrs);

      if (stlDetailDrs.recordCount() > 0) {
        rh.table = "STL_DTL";
        // omitFields is cleared so that the detail save writes every field.
        rh.omitFields = null;
        rh.save(stlDetailDrs);

        ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
        a[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");

        // The total is recomputed only when detail deltas were sent. A modify that touches only
        // the header keeps the stored TTL_QTY.
        Object[] result = rh.aggregate(a, "STL");

        if (stlHeaderDrs.recordCount() == 1) {
          stlHeaderDrs.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) result[0]);
        }
      }

      // resolve for bxi grid
      if (stlBxiDrs.recordCount() > 0) {
        rh.table = "STL_BXI";
        // omitFields is cleared again for the BXI save, since this branch can run without the
        // detail branch.
        rh.omitFields = null;

        rh.listener = WaiterFactory.getWaiter(
            EigenStringHome.class).getResolveListener();

        rh.save(stlBxiDrs);
        // The listener is reset right after the BXI save, as in add.
        rh.listener = null;

        ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[1];
        a[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

        Object[] result = rh.aggregate(a, "STL");

        if (stlHeaderDrs.recordCount() == 1) {
          stlHeaderDrs.getNewRecord(0).getField("TTL_BOX").setNumber(
              (BigDecimal) result[0]);
        }

      }

      // resolve for box grid
      if (stlBoxDrs.recordCount() > 0) {
        rh.table = "STL_BOX";
        // The box save also runs with no omitted fields.
        rh.omitFields = null;
        rh.save(stlBoxDrs);
      }

      // resolve for uid grid
      if (stlUidDrs != null && stlUidDrs.recordCount() > 0) {
        rh.table = "STL_UID";
        // The UID set is saved only when it was sent and holds records.
        rh.save(stlUidDrs);
      }

      // for return
      if (true) {
        // Slots 0 to 4 receive the saved header, detail, BXI, box and UID sets. returnRs must be
        // non-null, because its value is always set here.
        DeltaRecordSet[] drsArray = {
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet()
        };

        RecordSetHelper.saveToDeltaRecordSet(stlHeaderDrs, drsArray[0]);
        RecordSetHelper.saveToDeltaRecordSet(stlDetailDrs, drsArray[1]);
        RecordSetHelper.saveToDeltaRecordSet(stlBxiDrs, drsArray[2]);
        RecordSetHelper.saveToDeltaRecordSet(stlBoxDrs, drsArray[3]);
        if (stlUidDrs != null) {
          RecordSetHelper.saveToDeltaRecordSet(stlUidDrs, drsArray[4]);
        }
        returnRs.value = drsArray;
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Any failure, including a refused state guard or a failed key change, leads to a rollback
      // request and a false return.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a list and its child rows after several checks. The list must match the session owner
   * and exist, the user needs delete permission for its warehouse, its state must be PG or CN and
   * not suspended, and an attached stocktake must be CN, not suspended and not cancelled. A CN
   * list with detail lines first has its counts passed to StocktakeHome.fillIn with true. The
   * delete is audited with the owner code and the list number.
   */
  public boolean remove(Object key, VariantHolder<String> error) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String stlNum = (String) ( (Object[]) key)[1];

      // Check Owner_Id
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
          equals(unitId)) {
        // The same scale-sensitive owner comparison as in modify applies here.
        throw new IllegalArgumentException();
      }

      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // This first no-op update has no state condition, so a count other than 1 only means the
      // list does not exist.
      ns.prepare(
          "UPDATE STL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);

      if (ns.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      // The warehouse, progress and stocktake number are read before the permission check, because
      // that check needs the warehouse. The update above already found the row, so rs.next() is
      // not tested.
      ns.prepare(
          "SELECT WAREH_ID, PROGRESS, STT_NUM FROM STL WHERE UNIT_ID = :UNIT_ID"
          + " AND STL_NUM = :STL_NUM ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);

      ResultSet rs = ns.executeQuery();
      rs.next();

      String progress = rs.getString("PROGRESS");
      String sttNum = rs.getString("STT_NUM");
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      if (!su.validate(null, "STOCKTAKE_LIST_DELETE", warehId, error)) {
        throw new Exception(error.value);
      }

      VariantHolder v1 = new VariantHolder();
      VariantHolder v2 = new VariantHolder();
      StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // examine must succeed for STOCKTAKE_LIST_DELETE; the where clause below is shaped like the
      // one in list.
      if (!su.examine(null, "STOCKTAKE_LIST_DELETE", v1, v2, error)) {
        throw new Exception(error.value);
      }

      if (! ( (Boolean) (v1.value))) {
        BigDecimal[] warehIds = ( (BigDecimal[]) (v2.value));

        if (where.length() > 0) {
          where.append(" AND ");
        }

        where.append("(");
        where.append("A.WAREH_ID");
        where.append(" IN (");

        for (int i = 0; i < warehIds.length; ++i) {
          if (i > 0) {
            where.append(",");
          }

          where.append(warehIds[i]);
        }

        where.append("))");
      }

      // Examining Starting Date
      v1 = new VariantHolder();
      if (!su.getStartingDate(null, v1, error)) {
        throw new Exception(error.value);
      }

      if (v1.value != null) {
        if (where.length() > 0) {
          where.append(" AND ");
        }

        where.append("(");
        where.append("A.DOC_DATE");
        where.append(" >= $STRTODATE$('");
        where.append(new SimpleDateFormat("yyyyMMdd").format( (Date) (v1.value)));
        where.append("'))");
      }

      // Now the state is guarded. Both PG and CN lists may be deleted, but a suspended list may
      // not.
      ns.prepare(
          "UPDATE STL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM"
          + " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      // If attached to a stocktake, that stocktake must be confirmed and active.
      if ( (sttNum != null) && (sttNum.trim().length() > 0)) {
        // Attached with a stocktake list
        ns.prepare("SELECT PROGRESS, SUSPENDED, CANCELLED FROM STT WHERE "
                   + "UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STT_NUM", sttNum);

        rs = ns.executeQuery();
        // A missing STT row skips this check, and the delete then goes on as for an unattached
        // list.
        if (rs.next()) {
          String p = rs.getString("PROGRESS");
          boolean s = BoolStr.getBoolean(rs.getString("SUSPENDED"));
          boolean c = BoolStr.getBoolean(rs.getString("CANCELLED"));

          rs.close();

          // Deleting needs the stocktake to be CN with SUSPENDED and CANCELLED false. Any other
          // stocktake state throws the cannot-be-deleted message.
          if ( (s == true) || (c == true) || !p.equals("CN")) {
            // Can not be unattached from a stocktake.
            throw new Exception(MessageFormat.format(DataModel.getDefault().
                getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                                     DataModel.getDefault().
                                                     getCaption("STL"), stlNum));
          }
        }
      }

      // Fill In Stt_next
      if (progress.equals("CN")) {
        // Get detail data
        RecordSet detailRs = new RecordSet();
        // Only PROD_ID, LOC_ID and QTY are loaded, the same columns that confirm and redo hand to
        // fillIn for product lines.
        ns.prepare(
            "SELECT PROD_ID, LOC_ID, QTY FROM STL_DTL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs);

        // Get bxi data
        RecordSet bxiRs = new RecordSet();
        // BOX is aliased to QTY, so the BXI set carries its count under the same column name as
        // the detail set.
        ns.prepare(
            "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, LOC_ID, BOX AS QTY FROM STL_BXI "
            + "WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiRs);

        // Get box data
        RecordSet boxRs = new RecordSet();
        // Each box row is given a QTY of 1. The inner join to BOX drops box codes that have no BOX
        // row.
        ns.prepare(
            "SELECT A.BOX_CODE, A.LOC_ID, 1 AS QTY, B.BXI_ENABLED FROM STL_BOX A "
            + "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxRs);

        // fillIn runs only when detail lines exist, even if BXI or box rows are present. The array
        // order detail, BXI, box is the same order that confirm and redo use.
        if (detailRs.recordCount() > 0) {
          Object[] stlInfo = {
              unitId,
              sttNum};

          RecordSet[] rs2 = {
              detailRs,
              bxiRs,
              boxRs};

          // The flag is true here, as in redo's call, while confirm passes false.
          if (!WaiterFactory.getWaiter(StocktakeHome.class).
              fillIn(stlInfo, rs2, true, error)) {
            throw new Exception(error.value);
          }
        }
      }

      // Execute deleting action

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();

      rh.table = "STL";
      // removeByKey deletes the header along with STL_DTL, STL_BXI, STL_BOX and STL_UID for the
      // key.
      rh.childTables = new String[] {
          "STL_DTL",
          "STL_BXI",
          "STL_BOX", "STL_UID"};
      // The original key object is used, and only after every check has passed.
      rh.removeByKey(key);

      Object[] before = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          stlNum
      };
      // The audit entry records the session owner code and the list number under the delete
      // action.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          unitId, "STOCKTAKE_LIST_DELETE", before);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a list from PG to CN and, when it is attached to a stocktake, hands its counts to
   * StocktakeHome.fillIn. Between those two steps it checks permission, the global edition, zero
   * and empty lines as set by parameters, whether an unattached list may be confirmed, the
   * attached stocktake's state, duplicate UIDs across lists of that stocktake and, for assorted
   * lists, BXI against detail. Any failure throws, and the rollback also undoes the state change
   * made first.
   */
  public boolean confirm(Object key, VariantHolder<Object> returnRs,
                         VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String stlNum = (String) ( (Object[]) key)[1];

      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The state change comes first and doubles as the guard. Zero rows means the list is
      // missing, not PG, or suspended.
      ns.prepare(
          "UPDATE STL SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM"
          + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_PROGRESS", "CN");

      if (ns.executeUpdate() == 0) {
        // can not be confirmed
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      // get warehouse, stocktake number and stock form
      ns.prepare(
          "SELECT WAREH_ID, STT_NUM, STK_FORM FROM STL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);

      ResultSet tempRs = ns.executeQuery();
      // next() is not tested, since the update above proved the row exists.
      tempRs.next();

      String sttNum = tempRs.getString("STT_NUM");
      String stkForm = tempRs.getString("STK_FORM");
      BigDecimal warehId = tempRs.getBigDecimal("WAREH_ID");
      // Only the ASSORTED form triggers the BXI-against-detail check below. The box and BXI loads
      // further down test the form separately.
      boolean assorted = stkForm.equals(StockForm.ASSORTED);

      tempRs.close();

      // The permission is checked after the state change, so a refusal relies on the rollback to
      // put PROGRESS back to PG.
      if (!su.validate(null, "STOCKTAKE_LIST_CONFIRM", warehId, error)) {
        throw new Exception(error.value);
      }

      SysParameterHome param = WaiterFactory.getWaiter(
          SysParameterHome.class);
      String globalEdition = param.getValue("PRODUCT_GLOBAL_EDITION");

      // An empty PRODUCT_GLOBAL_EDITION disables this check. Otherwise any detail line whose
      // product EDITION equals it blocks confirmation; with the parameter set to E and two such
      // lines, CNT is 2 and the edition message is thrown.
      if (globalEdition.length() > 0) {
        ns.prepare("SELECT COUNT(*) AS CNT FROM STL_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                   + "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM AND B.EDITION = :EDITION");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        ns.setString("EDITION", globalEdition);

        tempRs = ns.executeQuery();

        if (tempRs.next()) {
          if (tempRs.getInt("CNT") > 0) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().
                getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                                     DataModel.getDefault().
                                                     getCaption("STL"), stlNum));
          }
        }
      }

      // The parameter is read as a PatternedCodeTable and looked up with the single code STL.
      // BoolStr turns the found value into the flag that decides whether zero lines are deleted.
      PatternedCodeTable table = new PatternedCodeTable(param.getValue(
          "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
      boolean clearZero = BoolStr.getBoolean(table.get(new String[] {
                                                       "STL"}, null));
      table = new PatternedCodeTable(param.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
      boolean emptyCheck = BoolStr.getBoolean(table.get(new String[] {
          "STL"}, null));

      boolean postEnabled = BoolStr.getBoolean(param.
                                               getValue(
          "STOCKTAKE_LIST_POST_ENABLED"));

      // An unattached list can be confirmed only when STOCKTAKE_LIST_POST_ENABLED is true. An
      // attached list skips this test.
      if ( ( (sttNum == null) || (sttNum.length() == 0)) && !postEnabled) {
        // if the stocktake list is not attached to a stocktake and posting on its own is not enabled.
        throw new Exception(MessageFormat.format(resourceBundle.getString(
            "MSG_STT_NUM_CAN_NOT_BE_NULL_WHEN_CONFIRM_STL"), stlNum));
      }

      // Zero lines are removed before the empty check. A list whose every line had QTY 0 therefore
      // counts as empty when both parameters are on.
      if (clearZero) { // Clear zero detail and bxi lines
        ns.prepare(
            "DELETE FROM STL_DTL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM AND QTY = 0");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        ns.executeUpdate();

        ns.prepare(
            "DELETE FROM STL_BXI WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM AND BOX = 0");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        ns.executeUpdate();
      }

      if (emptyCheck) { // check for emptied detail grid
        ns.prepare(
            "SELECT COUNT(*) AS CNT FROM STL_DTL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        tempRs = ns.executeQuery();

        // A count of zero, or no count row at all, refuses the confirmation. The message is also
        // left in error before it is thrown.
        if (!tempRs.next() || tempRs.getInt("CNT") == 0) {
          error.value = MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("STL"), stlNum);
          throw new Exception(error.value);
        }
        tempRs.close();
      }

      // For an attached list, the stocktake must be CN, not suspended and not cancelled; otherwise
      // the confirm is refused.
      if ( ( (sttNum != null) && (sttNum.length() > 0))) { // if Attach to stt
        ns.prepare("SELECT PROGRESS, SUSPENDED, CANCELLED FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STT_NUM",sttNum);
        tempRs = ns.executeQuery();

        if (tempRs.next()) {
          String p = tempRs.getString("PROGRESS");
          boolean s = BoolStr.getBoolean(tempRs.getString("SUSPENDED"));
          boolean c = BoolStr.getBoolean(tempRs.getString("CANCELLED"));

          tempRs.close();
          if ( (s == true) || (c == true) || !p.equals("CN")) {

            // i.E. related stt is not confirmed or suspended,
            throw new Exception(MessageFormat.format(DataModel.getDefault().
                getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                     DataModel.getDefault().
                                                     getCaption("STL"), stlNum));
          
          }
          // check for product UIDs counted in other lists of the same stocktake
          if (BoolStr.getBoolean(new PatternedCodeTable(param.getValue("DOC_UID_ENABLED"))
              .get(new String[] {"STL"}, null))) {
            // Returns each UID of this list that also appears in STL_UID of another list with the
            // same unit and STT_NUM. The STL_NUM column holds this list's number, not the other
            // list's number.
            ns.prepare("SELECT A.STL_NUM, C.PROD_UID FROM (STL A INNER JOIN STL_UID C " +
                      "ON (A.UNIT_ID = C.UNIT_ID AND A.STL_NUM = C.STL_NUM)) " +
                      "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM AND " +
                      "EXISTS(SELECT 1 FROM STL D INNER JOIN STL_UID E ON(D.UNIT_ID = E.UNIT_ID " +
                      "AND D.STL_NUM = E.STL_NUM) WHERE A.UNIT_ID = D.UNIT_ID AND A.STT_NUM = D.STT_NUM " +
                      "AND A.STL_NUM <> D.STL_NUM AND E.PROD_UID = C.PROD_UID)");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STL_NUM", stlNum);
            
            RecordSet rs = new RecordSet();
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            if (rs.recordCount() > 0) {
              int i = 0;
              ArrayList list = new ArrayList();
              for(i = 0; i < rs.recordCount(); i++){
                // Each entry is UID@list number. Duplicates are dropped with list.contains, which
                // scans the list, so the cost grows with the square of the number of hits.
                String str = rs.getRecord(i).getField("PROD_UID").getString().concat("@").concat(rs.getRecord(i).getField("STL_NUM").getString());
                if(!list.contains(str)){
                  list.add(str);
                }
              }
              if(list.size() > 0){
                // The message text is followed by the entries, five per line. With seven entries
                // u1 to u7 it reads the text, then u1; u2; u3; u4; u5, a line separator, then u6;
                // u7. The first entry follows the resource text directly, with no separator.
                StringBuffer sb = new StringBuffer(resourceBundle.getString("MSG_PRODUCT_UID_DUPLICATED"));
                for(i = 0; i < list.size(); i++) {
                  if (i % 5 == 0) {
                    if (i != 0)
                      sb.append(System.getProperty("line.separator"));
                  }
                  else {
                    sb.append("; ");
                  }
                  sb.append( (String) list.get(i));
                }         
                throw new IllogicException(sb.toString());
              }
            }
          }
        }
        else {
          // An attached stocktake number with no STT row refuses the confirm with the not-exist
          // message under the STT caption.
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                   DataModel.getDefault().
                                                   getCaption("STT"), sttNum));
        }
      }

      if (assorted) { // Assorted stocktake list
        // Compares STL_BXI against STL_DTL for this list, matched on LOC_ID, with BOX on the BXI
        // side and QTY on the detail side. A mismatch surfaces as an exception and rolls the
        // confirm back.
        DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
        "STL_BXI",
        "STL_DTL",
        new String[] {"UNIT_ID", "STL_NUM"},
        new Object[] { unitId, stlNum},
        new String[] {"LOC_ID"},
        new String[] {"BOX"},
        new String[] {"QTY"});
      }
      
      // Get detail data
      RecordSet detailRs = new RecordSet();
      ns.prepare(
          "SELECT PROD_ID, LOC_ID, QTY FROM STL_DTL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      // These are the same three columns that remove and redo send to fillIn.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs);

      // Get bxi data
      RecordSet bxiRs = null;
      // BXI rows are loaded only for the assorted forms; for other forms bxiRs stays null in the
      // array passed to fillIn.
      if(stkForm.equals(StockForm.ASSORTED_BOXED) || stkForm.equals(StockForm.ASSORTED)) {
        bxiRs = new RecordSet();
        ns.prepare(
            "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, LOC_ID, BOX AS QTY FROM STL_BXI "
            + "WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
  
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiRs);
      }

      // Get box data
      RecordSet boxRs = null;
      // Box rows are loaded only for the boxed forms, so boxRs is null for the other forms.
      if(stkForm.equals(StockForm.ASSORTED_BOXED) || stkForm.equals(StockForm.BULK_BOXED)) {
        boxRs = new RecordSet();
        ns.prepare(
            "SELECT A.BOX_CODE, A.LOC_ID, 1 AS QTY, B.BXI_ENABLED FROM STL_BOX A "
            + "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
  
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxRs);
      }

      // Execute Fill In
      if ( ( (sttNum != null) && (sttNum.length() > 0)) && detailRs.recordCount() > 0) {

        Object[] stlInfo = {
            unitId,
            sttNum};

        RecordSet[] rs2 = {
            detailRs,
            bxiRs,
            boxRs};

        // The flag is false here, while remove and redo pass true for the same three sets.
        if (!WaiterFactory.getWaiter(StocktakeHome.class).
            fillIn(stlInfo, rs2, false, error)) {
          throw new Exception(error.value);
        }
      }

      // The reload goes through the waiter from WaiterFactory with the same key, so returnRs gets
      // the confirmed state. A false from get, with its message, becomes this method's result.
      return (returnRs == null) ? true :
          WaiterFactory.getWaiter(StocktakeListHome.class).
          get(key, returnRs, error);
    }

    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Moves a list from CN back to PG. For an attached list, the stocktake must still be CN, not
   * suspended and not cancelled, and the list's counts are passed to StocktakeHome.fillIn with
   * true, the flag that remove also uses. An unattached list only changes state.
   */
  public boolean redo(Object key, VariantHolder<Object> returnRs,
                      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String stlNum = (String) ( (Object[]) key)[1];

      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The guarded update is also the existence check. Zero rows means the list is missing, not
      // CN, or suspended.
      ns.prepare(
          "UPDATE STL SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM"
          + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_PROGRESS", "PG");

      if (ns.executeUpdate() == 0) {
        // can not be redone
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      ns.prepare(
          "SELECT WAREH_ID, STT_NUM FROM STL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);

      ResultSet tempRs = ns.executeQuery();

      tempRs.next();
      BigDecimal warehId = tempRs.getBigDecimal("WAREH_ID");
      String sttNum = tempRs.getString("STT_NUM");

      tempRs.close();
      // The permission is checked after the state change, so a refusal relies on the rollback to
      // restore CN.
      if (!su.validate(null, "STOCKTAKE_LIST_REDO", warehId, error)) {
        throw new Exception(error.value);
      }
      //check sttNum
      if ( (sttNum != null) && (sttNum.length() > 0)) {
        ns.prepare(
            "SELECT PROGRESS, SUSPENDED, CANCELLED FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STT_NUM", sttNum);

        tempRs = ns.executeQuery();
        // Unlike remove, a missing STT row here is an error, thrown with the not-exist message.
        if (tempRs.next()) {
          String p = tempRs.getString("PROGRESS");
          boolean s = BoolStr.getBoolean(tempRs.getString("SUSPENDED"));
          boolean c = BoolStr.getBoolean(tempRs.getString("CANCELLED"));

          tempRs.close();
          if ( (s == true) || (c == true) || !p.equals("CN")) {
            // i.E. related stt is not confirmed or suspended, can not be redo.
            throw new Exception(MessageFormat.format(DataModel.getDefault().
                getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                                     DataModel.getDefault().
                                                     getCaption("STL"), stlNum));
          }
        }
        else {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                   DataModel.getDefault().
                                                   getCaption("STT"), sttNum));
        }

        // Fill In Stt_next

        // Get detail data
        RecordSet detailRs = new RecordSet();
        ns.prepare(
            "SELECT PROD_ID, LOC_ID, QTY FROM STL_DTL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs);

        // Get bxi data
        RecordSet bxiRs = new RecordSet();
        ns.prepare(
            "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, LOC_ID, BOX AS QTY FROM STL_BXI "
            + "WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");

        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);

        // The BXI and box sets are always loaded here, whatever the stock form, unlike in confirm.
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiRs);

        // Get box data
        RecordSet boxRs = new RecordSet();
        ns.prepare(
            "SELECT A.BOX_CODE, A.LOC_ID, 1 AS QTY, B.BXI_ENABLED FROM STL_BOX A "
            + "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STL_NUM = :STL_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxRs);

        // fillIn runs only when detail lines exist.
        if (detailRs.recordCount() > 0) {
          Object[] stlInfo = {
              unitId,
              sttNum};

          RecordSet[] rs2 = {
              detailRs,
              bxiRs,
              boxRs};

          if (!WaiterFactory.getWaiter(StocktakeHome.class).
              fillIn(stlInfo, rs2, true, error)) {
            throw new Exception(error.value);
          }
        }
      }

      // With returnRs given, the list is reloaded so the caller sees PG.
      return (returnRs == null) ? true :
          WaiterFactory.getWaiter(StocktakeListHome.class).
          get(key, returnRs, error);
    }

    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Sets SUSPENDED from F to T, whatever the progress. It then checks permission and, for an
   * attached list, that the stocktake is CN, not suspended and not cancelled; a failure rolls the
   * flag change back. A successful suspension is audited.
   */
  public boolean suspend(Object key, VariantHolder<Object> returnRs,
                         VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String stlNum = (String) ( (Object[]) key)[1];

      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // A list that is already suspended, or does not exist, updates zero rows and gets the
      // cannot-be-suspended message.
      ns.prepare(
          "UPDATE STL SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM"
          + " AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      ns.setString("SUSPENDED", "F");
      ns.setString("NEW_SUSPENDED", "T");

      if (ns.executeUpdate() == 0) {
        // Can not be suspended
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      ns.prepare(
          "SELECT WAREH_ID, STT_NUM FROM STL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);

      ResultSet tempRs = ns.executeQuery();

      tempRs.next();
      String sttNum = tempRs.getString("STT_NUM");
      BigDecimal warehId = tempRs.getBigDecimal("WAREH_ID");

      tempRs.close();

      //Check permission.
      if (!su.validate(null, "STOCKTAKE_LIST_SUSPEND", warehId, error)) {
        throw new Exception(error.value);
      }
      //check sttNum
      if ( (sttNum != null) && (sttNum.length() > 0)) {
        ns.prepare(
            "SELECT PROGRESS, SUSPENDED, CANCELLED FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STT_NUM", sttNum);

        tempRs = ns.executeQuery();
        tempRs.next();

        String p = tempRs.getString("PROGRESS");
        boolean s = BoolStr.getBoolean(tempRs.getString("SUSPENDED"));
        boolean c = BoolStr.getBoolean(tempRs.getString("CANCELLED"));

        tempRs.close();
        if ( (s == true) || (c == true) || !p.equals("CN")) {
          // i.E. related stt is not confirmed or suspended, can not be suspended.
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                                   DataModel.getDefault().
                                                   getCaption("STL"), stlNum));
        }
      }

      // Audit
      Object[] before = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          stlNum
      };
      // The audit entry records the session owner code and the list number under the suspend
      // action.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          unitId, "STOCKTAKE_LIST_SUSPEND", before);

      return (returnRs == null) ? true :
          WaiterFactory.getWaiter(StocktakeListHome.class).
          get(key, returnRs, error);
    }

    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Mirrors suspend: it sets SUSPENDED from T back to F, applies the same permission and stocktake
   * checks, and audits the change under the resume action.
   */
  public boolean resume(Object key, VariantHolder<Object> returnRs,
                        VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String stlNum = (String) ( (Object[]) key)[1];

      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // A list that is not suspended, or does not exist, updates zero rows and gets the
      // cannot-be-resumed message.
      ns.prepare(
          "UPDATE STL SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM"
          + " AND SUSPENDED = :SUSPENDED ");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      ns.setString("SUSPENDED", "T");
      ns.setString("NEW_SUSPENDED", "F");

      if (ns.executeUpdate() == 0) {
        // can not be resumed
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      ns.prepare(
          "SELECT WAREH_ID, STT_NUM FROM STL WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);

      ResultSet tempRs = ns.executeQuery();

      tempRs.next();
      BigDecimal warehId = tempRs.getBigDecimal("WAREH_ID");
      String sttNum = tempRs.getString("STT_NUM");

      tempRs.close();

      //Check permission.
      if (!su.validate(null, "STOCKTAKE_LIST_RESUME", warehId, error)) {
        throw new Exception(error.value);
      }
      //check sttNum
      if ( (sttNum != null) && (sttNum.length() > 0)) {
        ns.prepare(
            "SELECT PROGRESS, SUSPENDED, CANCELLED FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STT_NUM", sttNum);

        tempRs = ns.executeQuery();
        tempRs.next();

        String p = tempRs.getString("PROGRESS");
        boolean s = BoolStr.getBoolean(tempRs.getString("SUSPENDED"));
        boolean c = BoolStr.getBoolean(tempRs.getString("CANCELLED"));

        tempRs.close();
        if ( (s == true) || (c == true) || !p.equals("CN")) {
          // i.E. related stt is not confirmed or suspended, can not be resumed.
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                                   DataModel.getDefault().
                                                   getCaption("STL"), stlNum));
        }
      }

      // Audit
      Object[] before = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          stlNum
      };
      // The resume is audited only after every check has passed.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          unitId, "STOCKTAKE_LIST_RESUME", before);

      return (returnRs == null) ? true :
          WaiterFactory.getWaiter(StocktakeListHome.class).
          get(key, returnRs, error);
    }

    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Posts a confirmed, unattached list by creating a stocktake for it. It adds and confirms a
   * stocktake on the list's warehouse, returns the list to PG, attaches the new stocktake number,
   * and confirms the list again so its counts go through fillIn. Finally it checks and posts the
   * stocktake. All of this runs with a passkey granted for the duration.
   */
  public boolean post(Object key, VariantHolder<Object> returnRs,
                      VariantHolder<String> error) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String stlNum = (String) ( (Object[]) key)[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The guard accepts only a CN, not-suspended list whose STT_NUM is null or empty, so a list
      // is never posted twice this way.
      ns.prepare(
          "UPDATE STL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM "
          + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
          + "(STT_NUM IS NULL OR STT_NUM = '')");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");

      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_POST"),
                                                 DataModel.getDefault().
                                                 getCaption("STL"), stlNum));
      }

      // The warehouse and its AST_ADOPTED and BST_ADOPTED flags, together with the list's
      // LOC_ADOPTED, are read to seed the new stocktake header.
      ns.prepare("SELECT A.WAREH_ID, A.LOC_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED FROM "
                 + "(STL A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("STL_NUM", stlNum);

      ResultSet tempRs = ns.executeQuery();
      tempRs.next();

      BigDecimal warehId = tempRs.getBigDecimal("WAREH_ID");
      String locAdopted = tempRs.getString("LOC_ADOPTED");
      String astAdopted = tempRs.getString("AST_ADOPTED");
      String bstAdopted = tempRs.getString("BST_ADOPTED");

      tempRs.close();
      //Validate first
      SysUserPaHome su = WaiterFactory.getWaiter(SysUserPaHome.class);
      // The caller's STOCKTAKE_POST permission is checked before the passkey is granted.
      if (!su.validate(null, "STOCKTAKE_POST", warehId, error)) {
        throw new Exception(error.value);
      }

      // Remembers whether a passkey was already held, so the finally block revokes only one
      // granted here and an outer holder keeps its own.
      boolean has = su.hasPasskey();

      // The passkey covers the stocktake and list calls below.
      su.grantPasskey();

      try {
        // Create stocktake
        StocktakeHome st = WaiterFactory.getWaiter(
            StocktakeHome.class);

        VariantHolder holder = new VariantHolder();
        // The stocktake uses six record sets. The sixth holds the scope list, which the list side
        // does not have.
        holder.value = new RecordSet[] {
            new RecordSet(),
            new RecordSet(),
            new RecordSet(),
            new RecordSet(),
            new RecordSet(),
            new RecordSet()};

        DeltaRecordSet[] stt = {
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet(),
            new DeltaRecordSet()};

        // getStructure fills the six sets with StocktakeHome's column layouts before a header row
        // is appended.
        if (!st.getStructure(holder, error)) {
          throw new Exception(error.value);
        }

        RecordSet sttHeader = ( (RecordSet[]) holder.value)[0];
        RecordSet sttDetail = ( (RecordSet[]) holder.value)[1];
        RecordSet sttBxi = ( (RecordSet[]) holder.value)[2];
        RecordSet sttBox = ( (RecordSet[]) holder.value)[3];
        RecordSet sttUid = ( (RecordSet[]) holder.value)[4];
        RecordSet sttScpList = ( (RecordSet[]) holder.value)[5];

        // Build Stocktake Header
        Record headerRecord = sttHeader.append();
        // The header gets the list's warehouse and adoption flags, STT_AREA_SCP and STT_PROD_SCP
        // set to A, and IS_FRML set to T. All other header fields are left to StocktakeHome.add.
        headerRecord.getField("WAREH_ID").setNumber(warehId);
        headerRecord.getField("LOC_ADOPTED").setString(locAdopted);
        headerRecord.getField("AST_ADOPTED").setString(astAdopted);
        headerRecord.getField("BST_ADOPTED").setString(bstAdopted);
        headerRecord.getField("STT_AREA_SCP").setString("A");
        headerRecord.getField("STT_PROD_SCP").setString("A");
        headerRecord.getField("IS_FRML").setString("T");
        // post() completes the appended record before it is turned into a delta.
        headerRecord.post();

        // Every set, including the five empty ones, is converted, so st.add receives the header as
        // its only insert.
        RecordSetHelper.saveToDeltaRecordSet(sttHeader, stt[0]);
        RecordSetHelper.saveToDeltaRecordSet(sttDetail, stt[1]);
        RecordSetHelper.saveToDeltaRecordSet(sttBxi, stt[2]);
        RecordSetHelper.saveToDeltaRecordSet(sttBox, stt[3]);
        RecordSetHelper.saveToDeltaRecordSet(sttUid, stt[4]);
        RecordSetHelper.saveToDeltaRecordSet(sttScpList, stt[5]);

        VariantHolder sttKey = new VariantHolder();

        // add runs with a null key, so StocktakeHome assigns the key returned in sttKey, and
        // confirm then uses that key.
        if ( (!st.add(null, stt, sttKey, null, error)) ||
            !st.confirm(sttKey.value, null, error)) {
          throw new Exception(error.value);
        }

        // redo stl
        StocktakeListHome stlh = WaiterFactory.getWaiter(
            StocktakeListHome.class);

        // redo moves this list from CN back to PG. STT_NUM is still empty at this point, so redo
        // only changes the state and skips fillIn. It must run before STT_NUM is set, or redo
        // would call fillIn for the new stocktake.
        if (!stlh.redo(key, null, error)) {
          throw new Exception(error.value);
        }

        ns.prepare(
            "UPDATE STL SET STT_NUM = :STT_NUM WHERE UNIT_ID = :UNIT_ID AND STL_NUM = :STL_NUM");
        // Element 1 of the stocktake key is its number. It is written into the list directly,
        // without a state guard.
        ns.setString("STT_NUM", (String) ( (Object[]) sttKey.value)[1]);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("STL_NUM", stlNum);
        ns.executeUpdate();
        // confirm/distribute stl
        if (!stlh.confirm(key, null, error)) {
          // confirm now sees the list attached to the CN stocktake just created, passes the
          // stocktake-state check and hands the counts to fillIn.
          throw new Exception(error.value);
        }
        // Check/Distribute stt
        if (!st.check(sttKey.value, null, error) ||
            !st.post(sttKey.value, null, error)) {

          // check and then post on the stocktake finish the posting. Either failure throws, and
          // the whole call rolls back.
          throw new Exception(error.value);
        }

      }
      finally {
        // Runs even when a step throws, so a passkey granted here never outlives the call.
        if (!has) {
          su.revokePasskey();
        }
      }

      // With returnRs given, the list is reloaded after posting, so the caller sees its attached
      // stocktake number.
      return (returnRs == null) ? true :
          WaiterFactory.getWaiter(StocktakeListHome.class).
          get(key, returnRs, error);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();

      return false;
    }
  }
}

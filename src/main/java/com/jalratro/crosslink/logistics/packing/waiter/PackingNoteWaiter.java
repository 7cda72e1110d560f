/*
 * Manages a packing-note document: a master row in PCK, detail lines in PCK_DTL and box lines in
 * PCK_BXI, exposed through the PackingNoteHome interface for reading, listing, creating, editing,
 * deleting and moving through a lifecycle. Reads return an array of three record sets in the order
 * master, detail, bxi, filled from the three SELECT constants. Writes take three DeltaRecordSets
 * in the same order and save them with ResolveHelper on the shared TxUnit connection. PROGRESS
 * moves PG to CN (confirm), CN back to PG (redo) and CN to EX (execute), while the SUSPENDED and
 * CANCELLED flags gate each transition through conditional UPDATEs whose row count shows whether
 * the move was allowed. Write methods check warehouse permission through SysUserPaHome, and on
 * failure put the message into voExMessage, mark the transaction for rollback and return false.
 */
package com.jalratro.crosslink.logistics.packing.waiter;

import com.jalratro.crosslink.logistics.packing.homeintf.PackingNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no per-call state besides the three SQL constants, so every method builds its own
 * NamedStatement and ResolveHelper on the connection that TxUnit supplies.
 */
public class PackingNoteWaiter
    implements PackingNoteHome {
  /**
   * Master SELECT with no WHERE clause; callers append one. Only the owner-unit join is inner, so
   * a note whose warehouse, location, operator or packer is missing still comes back, with nulls
   * in those lookup columns. Operator and packer numbers are looked up per owner because
   * SYS_PRSNL_OWNER is joined on both the person ID and A.UNIT_ID. The table aliases here (B, C,
   * D, E, G, H, K, L) are what the order-by map in list points at, so an alias renamed here must
   * be renamed there too.
   */
  private final static String packingNoteQuery =
      "SELECT " +
      "A.UNIT_ID, " +
      "B.UNIT_CODE, " +
      "B.UNIT_NAME, " +
      "A.PCK_NUM, " +
      "A.DOC_DATE, " +
      " " +
      "A.WAREH_ID, " +
      "C.UNIT_NUM AS WAREH_NUM, " +
      "D.UNIT_NAME AS WAREH_NAME, " +
      "A.LOC_ID, " +
      "E.LOC_NUM, " +
      "E.LOC_NAME, " +
      "A.LOC_ADOPTED, " +
      "A.TTL_QTY, " +
      "A.TTL_BOX,  " +
      "A.OPR_ID, " +
      "G.PRSNL_NUM AS OPR_NUM, " +
      "H.FULL_NAME AS OPR_NAME, " +
      "A.OP_TIME, " +
      "A.PCKR_ID, " +
      "K.PRSNL_NUM AS PCKR_NUM, " +
      "L.FULL_NAME AS PCKR_NAME, " +
      "A.PCK_TIME, " +
      "A.EFFECTIVE, " +
      "A.PROGRESS, " +
      "A.SUSPENDED, " +
      "A.CANCELLED, " +
      "A.REMARKS " +
      "FROM " +
      "(((((((((PCK A " +
      "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
      "LEFT OUTER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
      "LEFT OUTER JOIN WAREH_LOC E ON (A.WAREH_ID = E.WAREH_ID AND A.LOC_ID = E.LOC_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.PCKR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) " +
      "LEFT OUTER JOIN SYS_PRSNL L ON (A.PCKR_ID = L.PRSNL_ID))";
  /**
   * Detail SELECT with no WHERE clause. Both joins are inner, so a PCK_DTL line whose product or
   * product-class row is missing is left out of the result. In get, C (PROD_CLS) and B (PRODUCT)
   * are the aliases handed to DocProductClassSQLExtender.
   */
  private final static String packingDetailQuery =
      "SELECT " +
      "A.PROD_ID, " +
      "B.PROD_CODE, " +
      "C.PROD_CLS_ID, " +
      "C.PROD_CLS_CODE, " +
      "C.PROD_NAME, " +
      "C.QTY_DIGIT, " +
      "B.COLOR_ID, " +
      "B.EDITION, " +
      "C.SPEC_GRP_ID, " +
      "B.SPEC_ID, " +
      "A.LINE_NUM, " +
      "A.ROW_NUM,  " +
      "A.QTY, " +
      "A.REMARKS " +
      "FROM " +
      "(PCK_DTL A " +
      "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
      "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";
  /**
   * Box-line SELECT with no WHERE clause. The last join takes the text after the first '@' in
   * EGN_STR, converts it to a number and matches it to SYS_UNIT.UNIT_ID. For an EGN_STR of
   * 'ABC@12' the '@' sits at position 4, the substring from position 5 is '12', and unit 12
   * supplies BXI_UNIT_CODE and BXI_UNIT_NAME. When EGN_STR has no '@', the join key is NULL and
   * both columns come back null.
   */
  private final static String packingBxiQuery =
      "SELECT " +
      "A.PROD_CLS_ID, " +
      "B.PROD_CLS_CODE, " +
      "B.PROD_NAME, " +
      "B.QTY_DIGIT, " +
      "A.COLOR_ID, " +
      "A.EDITION, " +
      "B.SPEC_GRP_ID, " +
      "A.EGN_STR, " +
      "A.LINE_NUM, " +
      "A.SAT_ID, " +
      "D.SAT_NUM, " +
      "A.UNIT_QTY, " +
      "A.BOX, " +
      "A.REMARKS, " +
      "G.UNIT_CODE AS BXI_UNIT_CODE, " +
      "G.UNIT_NAME AS BXI_UNIT_NAME " +
      "FROM " +
      "(((PCK_BXI A " +
      "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
      "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) " +
      "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";

  public PackingNoteWaiter() {
  }

  /**
   * Returns empty record sets that carry the column layout of master, detail and bxi. A caller may
   * pass its own array and leave a slot null to skip that set; when the holder is empty, three
   * TransientRecordSets are created.
   */
  public boolean getStructure(VariantHolder<Object> voOutput,
                              VariantHolder<String> voExMessage) throws RemoteException {
    try {
      if (voOutput.value == null) {
        voOutput.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      RecordSet masterRecordSet = ( (RecordSet[]) voOutput.value)[0];
      RecordSet detailRecordSet = ( (RecordSet[]) voOutput.value)[1];
      RecordSet bxiRecordSet = ( (RecordSet[]) voOutput.value)[2];

      // One statement is prepared again for each query, so only the most recent query's text and
      // parameters are live at any time.
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      if (masterRecordSet != null) {
        // The condition 1 = 2 matches no row, so the query returns only column metadata. Loading
        // that gives the record set exactly the columns that get later fills, with zero records.
        statement.prepare(packingNoteQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          masterRecordSet);
      }

      if (detailRecordSet != null) {
        statement.prepare(packingDetailQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          detailRecordSet);
      }

      if (bxiRecordSet != null) {
        statement.prepare(packingBxiQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          bxiRecordSet);
      }

      return true;
    }
    catch (Exception e) {
      // Unlike get, a failure here is reported as a false return with the message in voExMessage
      // rather than as a thrown exception.
      ExceptionFormat.format(e, voExMessage);
      return false;
    }
  }

  /**
   * The key is an Object[] of {owner ID as BigDecimal, note number as String}. voOutput may be
   * null, which turns the call into an existence check that only runs the master query. A note
   * that is not found is reported by throwing, not by returning false.
   */
  public boolean get(Object voKey, VariantHolder<Object> voOutput,
                     VariantHolder<String> voExMessage) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      // A holder whose value is already set is filled as it is; slots the caller left null in that
      // array are skipped.
      if (voOutput != null && voOutput.value == null) {
        voOutput.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()
        };
      }

      // With no output holder, all three sets stay null, so the detail and bxi branches below
      // never run.
      RecordSet masterRecordSet = voOutput != null ?
          ( (RecordSet[]) voOutput.value)[0] : null;
      RecordSet detailRecordSet = voOutput != null ?
          ( (RecordSet[]) voOutput.value)[1] : null;
      RecordSet bxiRecordSet = voOutput != null ?
          ( (RecordSet[]) voOutput.value)[2] : null;

      boolean result;

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // UNIT_ID and PCK_NUM together form the note's key, so at most one master row matches.
      statement.prepare(packingNoteQuery +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);

      // The same result set either loads the master set or is only probed with next() when no
      // master set was asked for.
      ResultSet rs = statement.executeQuery();

      if (masterRecordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, masterRecordSet);

        // Found means at least one master record was loaded.
        result = masterRecordSet.recordCount() > 0;
      }
      else {
        result = rs.next();
      }

      if (detailRecordSet != null) {
        // The detail query is first extended with the formula configured for "PCK", using aliases
        // C and B, the product-class and product tables in packingDetailQuery. The WHERE clause is
        // appended after the extension, so the extender sees the base query without filters.
        statement.
            prepare( (DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("PCK"),
            packingDetailQuery, "C;B")) +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.PCK_NUM = :PCK_NUM");
        statement.setBigDecimal("UNIT_ID", ownerId);
        statement.setString("PCK_NUM", pckNum);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          detailRecordSet);
      }

      if (bxiRecordSet != null) {
        // Same pattern as the detail query, but alias B is the product-class table in
        // packingBxiQuery.
        statement.
            prepare( (DocProductClassSQLExtender.extend(
            DocProductClassSQLExtender.getFormula("PCK"),
            packingBxiQuery, "B")) +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.PCK_NUM = :PCK_NUM");
        statement.setBigDecimal("UNIT_ID", ownerId);
        statement.setString("PCK_NUM", pckNum);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                          bxiRecordSet);
      }

      // The detail and bxi sets are already loaded by this point, but a missing master row still
      // fails the whole call, with a message built from MSG_UNKNOWN_OBJECT, the PCK caption and
      // the requested number.
      if (!result) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("PCK"),
            pckNum));
      }

      return result;
    }
    catch (Exception e) {
      // Every failure, including a missing note, comes out as a RemoteException carrying the
      // formatted text. Callers such as confirm call get inside their own try, so it surfaces
      // there as their failure.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists master rows for the session's owner into the RecordSet held by voOutput.value, which
   * must already exist. voParam carries the caller's filter and sort request for
   * ProvideHelper.composeSql. The module switch "LOGISTICS.PACKING" is checked before anything
   * else runs.
   */
  public boolean list(Object voParam, VariantHolder<Object> voOutput,
                      VariantHolder<String> voExMessage) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("LOGISTICS.PACKING");

      RecordSet recordSet = (RecordSet) voOutput.value;

      // Maps each column name of the listed record set to its qualified expression in
      // packingNoteQuery. For example, a sort on WAREH_NAME becomes D.UNIT_NAME and a sort on
      // PCKR_NAME becomes L.FULL_NAME.
      HashMap orderByFields = new HashMap();
      orderByFields.put("UNIT_ID", "A.UNIT_ID");
      orderByFields.put("UNIT_CODE", "B.UNIT_CODE");
      orderByFields.put("UNIT_NAME", "B.UNIT_NAME");
      orderByFields.put("PCK_NUM", "A.PCK_NUM");
      orderByFields.put("DOC_DATE", "A.DOC_DATE");
      orderByFields.put("WAREH_ID", "A.WAREH_ID");
      orderByFields.put("WAREH_NUM", "C.UNIT_NUM");
      orderByFields.put("WAREH_NAME", "D.UNIT_NAME");
      orderByFields.put("LOC_ID", "A.LOC_ID");
      orderByFields.put("LOC_NUM", "E.LOC_NUM");
      orderByFields.put("LOC_NAME", "E.LOC_NAME");
      orderByFields.put("LOC_ADOPTED", "A.LOC_ADOPTED");
      orderByFields.put("TTL_QTY", "A.TTL_QTY");
      orderByFields.put("TTL_BOX", "A.TTL_BOX");
      orderByFields.put("OPR_ID", "A.OPR_ID");
      orderByFields.put("OPR_NUM", "G.PRSNL_NUM");
      orderByFields.put("OPR_NAME", "H.FULL_NAME");
      orderByFields.put("OP_TIME", "A.OP_TIME");
      orderByFields.put("PCKR_ID", "A.PCKR_ID");
      orderByFields.put("PCKR_NUM", "K.PRSNL_NUM");
      orderByFields.put("PCKR_NAME", "L.FULL_NAME");
      orderByFields.put("PCK_TIME", "A.PCK_TIME");
      orderByFields.put("EFFECTIVE", "A.EFFECTIVE");
      orderByFields.put("PROGRESS", "A.PROGRESS");
      orderByFields.put("SUSPENDED", "A.SUSPENDED");
      orderByFields.put("CANCELLED", "A.CANCELLED");
      orderByFields.put("REMARKS", "A.REMARKS");

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // The base filter always limits rows to one owner, so the length checks before each " AND "
      // below always find text and always add the connector.
      StringBuffer whereClause = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      // 数据过滤规则
      VariantHolder vhAll = new VariantHolder();
      VariantHolder vhAuthorizedIds = new VariantHolder();
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // examine fills vhAll with whether the user may view every warehouse. When that is false,
      // vhAuthorizedIds holds the warehouse IDs the user may see, and a false return aborts the
      // listing with the message it set.
      if (!sysUserPaHome.examine(null, "PACKING_NOTE_VIEW", vhAll, vhAuthorizedIds, voExMessage)) {
        throw new Exception(voExMessage.value);
      }
      // Builds an IN list from the authorized warehouse IDs. For IDs 3 and 7 the filter becomes
      // "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (3,7))".
      if (!((Boolean) vhAll.value).booleanValue()) {
        BigDecimal[] authorizedIds = (BigDecimal[]) vhAuthorizedIds.value;

        if(whereClause.length() > 0) {
          whereClause.append(" AND ");
        }
        whereClause.append("(A.WAREH_ID IN (");

        for (int i = 0; i < authorizedIds.length; i++){
          if (i > 0){
            whereClause.append(",");
          }
          whereClause.append(authorizedIds[i]);
        }
        whereClause.append("))");
      }

      VariantHolder vhStartingDate = new VariantHolder();
      // A non-null starting date hides notes dated before it. The date is written as an
      // eight-digit yyyyMMdd string and converted back by $STRTODATE$ in the SQL.
      if (!sysUserPaHome.getStartingDate(null, vhStartingDate, voExMessage)) {
        throw new Exception(voExMessage.value);
      }
      if (vhStartingDate.value != null) {
        if(whereClause.length() > 0) {
          whereClause.append(" AND ");
        }
        whereClause.append("(A.DOC_DATE >= $STRTODATE$('");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        whereClause.append(dateFormat.format((Date) vhStartingDate.value));
        whereClause.append("'))");
      }

      // composeSql prepares the statement from the base query, the permission and date filter, the
      // caller's parameters and the order-by map, with PCK_NUM passed alongside as the key field.
      ProvideHelper.composeSql(statement,
                               packingNoteQuery,
                               whereClause.toString(),
                               "",
                               "",
                               "PCK_NUM",
                               voParam,
                               orderByFields);

      // UNIT_ID is bound only after composeSql has prepared the final text containing :UNIT_ID. It
      // comes from the session's OWNER_ID topic, so a caller can never list another owner's notes.
      statement.setBigDecimal("UNIT_ID",
                              (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

      RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                        recordSet);
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      return false;
    }
  }

  /**
   * Creates a note from exactly one inserted master row (delta state 1) plus optional detail and
   * bxi rows. voOutput receives the new key {owner ID, note number}, and voObsolete receives the
   * deltas as saved, including server-set fields and totals. The requested PROGRESS may chain a
   * confirm or a confirm-then-execute inside the same transaction.
   */
  public boolean add(Object voParam, Object voInput,
                     VariantHolder<Object> voOutput,
                     VariantHolder<Object> voObsolete,
                     VariantHolder<String> voExMessage) throws RemoteException {
    try {
      DeltaRecordSet masterChanges = ( (DeltaRecordSet[]) voInput)[0];
      DeltaRecordSet detailChanges = ( (DeltaRecordSet[]) voInput)[1];
      DeltaRecordSet bxiChanges = ( (DeltaRecordSet[]) voInput)[2];

      // State 1: inserted record.
      if (masterChanges.recordCount() != 1
          || masterChanges.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      // The owner always comes from the session, never from the input, so a new note belongs to
      // the caller's owner.
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      // 数据权限判断
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Permission is checked against the warehouse chosen in the incoming master row, before any
      // number is fetched or any row is written.
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_ADD", masterChanges.getNewRecord(0).getField("WAREH_ID").getNumber(),
                                  voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      String pckNum = null;
      // A number supplied at index 1 of voParam is used as given. Otherwise the next "PCK_NUM"
      // number for this owner is fetched from SysRefNumberHome.
      if (voParam != null && ( (Object[]) voParam)[1] != null) {
        pckNum = (String) ( (Object[]) voParam)[1];
      }
      else {
        SysRefNumberHome sysRefNumberHome = WaiterFactory.
            getWaiter(SysRefNumberHome.class);
        pckNum = (String) sysRefNumberHome.
            fetch("PCK_NUM", ownerId, 1);
      }
      // The key is published before saving because the confirm and execute calls below receive it
      // through voOutput.value.
      voOutput.value = new Object[] {
          ownerId, pckNum};

      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(
          SysInformationHome.class);
      // One server time is used for both the DOC_DATE default and OP_TIME, so a note created
      // without a date shows the same instant in both fields.
      java.util.Date now = sysInformationHome.now();

      // Perform common preprocess.
      if (masterChanges.getNewRecord(0).getField("DOC_DATE").isNull()) {
        masterChanges.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      // Totals start at zero and are recomputed below only when detail or bxi rows are sent, so a
      // note with no lines keeps TTL_QTY and TTL_BOX at zero.
      masterChanges.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
      masterChanges.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
      // Operator fields are overwritten from the session context, so any values sent by the client
      // are ignored.
      masterChanges.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      masterChanges.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      masterChanges.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      masterChanges.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      masterChanges.getNewRecord(0).getField("EFFECTIVE").setString("F");
      String progress = null;
      // The requested PROGRESS is read before it is forced to PG. The row is always inserted as
      // PG, and the requested value only decides which transitions run after the save.
      progress = masterChanges.getNewRecord(0).getField("PROGRESS").getString();
      masterChanges.getNewRecord(0).getField("PROGRESS").
          setString("PG");
      masterChanges.getNewRecord(0).getField("SUSPENDED").
          setString("F");
      masterChanges.getNewRecord(0).getField("CANCELLED").
          setString("F");

      // One helper serves all three tables. Only table and listener change between saves, while
      // foreignKeyValues holding UNIT_ID and PCK_NUM stays set for the master, detail and bxi
      // saves.
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      // Save master recordset.
      resolveHelper.table = "PCK";
      resolveHelper.option = 1;
      HashMap auxFieldValues = new HashMap();
      auxFieldValues.put("UNIT_ID", ownerId);
      auxFieldValues.put("PCK_NUM", pckNum);
      resolveHelper.foreignKeyValues = auxFieldValues;
      resolveHelper.save(masterChanges);

      if (detailChanges.recordCount() > 0) {
        resolveHelper.table = "PCK_DTL";
        resolveHelper.save(detailChanges);

        // Update master's summary.
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        // Aggregates detail QTY into the master's TTL_QTY through the "PCK" master table. The
        // first returned value is also written into the in-memory master row, so the returned
        // delta shows the new total.
        aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        Object[] sums = resolveHelper.aggregate(aggregates, "PCK");
        // Always true here, because the guard at the top requires exactly one master record.
        if (masterChanges.recordCount() == 1) { // in case of insert action
          masterChanges.getNewRecord(0).getField("TTL_QTY").
              setNumber( (BigDecimal) sums[0]);
        }
      }

      if (bxiChanges.recordCount() > 0) {
        resolveHelper.table = "PCK_BXI";

        EigenStringHome eigenStringHome =
            WaiterFactory.
            getWaiter(EigenStringHome.class);
        // The EigenStringHome resolve listener is attached only for the bxi save and cleared right
        // after, so it never acts on any other table saved by this helper.
        resolveHelper.listener = eigenStringHome.getResolveListener();
        resolveHelper.save(bxiChanges);
        resolveHelper.listener = null;

        // Update master's summary.
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
        Object[] sums = resolveHelper.aggregate(aggregates, "PCK");
        if (masterChanges.recordCount() == 1) { // in case of insert action
          masterChanges.getNewRecord(0).getField("TTL_BOX").
              setNumber( (BigDecimal) sums[0]);
        }
      }

      // Only slot 0 is non-null, so the get that confirm and execute call at their end reloads
      // just the master row and skips the detail and bxi queries.
      VariantHolder<Object> vhOutput = new VariantHolder<Object>();
      vhOutput.value = new RecordSet[] {
          new RecordSet(), null, null
      };

      // Execute the document target if the progress is non-PG (like CN).
      if (progress != null && progress.equals("CN")) {
        PackingNoteHome home = WaiterFactory.getWaiter(
            PackingNoteHome.class);
        if (!home.
            confirm(voOutput.value, vhOutput, voExMessage)) {
          throw new Exception(voExMessage.value);
        }
        ( (RecordSet[]) vhOutput.value)[0].getRecord(0).
            copyTo(masterChanges.getNewRecord(0), null);
      }
      else if (progress != null && progress.equals("EX")) {
        // With EX requested, the note goes PG to CN through confirm and then CN to EX through
        // execute, which also moves stock and registers supply and demand. A failure in either
        // call throws, and the catch rolls back the insert as well.
        PackingNoteHome home = WaiterFactory.getWaiter(
            PackingNoteHome.class);
        if (!home.
            confirm(voOutput.value, vhOutput, voExMessage)) {
          throw new Exception(voExMessage.value);
        }
        if (!home.
            execute(voOutput.value, vhOutput, voExMessage)) {
          throw new Exception(voExMessage.value);
        }
        ( (RecordSet[]) vhOutput.value)[0].getRecord(0).
            copyTo(masterChanges.getNewRecord(0), null);
      }

      // The returned deltas are built from the in-memory sets only after totals and any status
      // copy-back, so they show what was stored.
      DeltaRecordSet[] output = new DeltaRecordSet[] {
          new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()
      };
      RecordSetHelper.saveToDeltaRecordSet(masterChanges, output[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailChanges, output[1]);
      RecordSetHelper.saveToDeltaRecordSet(bxiChanges, output[2]);
      voObsolete.value = output;
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      // Marks the shared transaction for rollback, so the master insert, the saved lines and any
      // partial confirm or execute are all undone together.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Edits a note from exactly one modified master row (delta state 2). voKey is the current key;
   * voOutput.value may carry a new key and holds the key in effect on return. The note must still
   * be at PG, and status columns are never taken from the input.
   */
  public boolean modify(Object voKey, Object voInput,
                        VariantHolder<Object> voOutput,
                        VariantHolder<Object> voObsolete,
                        VariantHolder<String> voExMessage) throws RemoteException {
    try {
      DeltaRecordSet masterChanges = ( (DeltaRecordSet[]) voInput)[0];
      DeltaRecordSet detailChanges = ( (DeltaRecordSet[]) voInput)[1];
      DeltaRecordSet bxiChanges = ( (DeltaRecordSet[]) voInput)[2];

      // State 2: modified record.
      if (masterChanges.recordCount() != 1
          || masterChanges.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      // 数据权限判断
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Permission is checked against the warehouse in the edited master row, so moving a note to
      // another warehouse needs modify rights on the target warehouse.
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_MODIFY", masterChanges.getNewRecord(0).getField("WAREH_ID").getNumber(),
                                  voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();

      // With no new key supplied, the old key is reused, and voOutput.value ends up holding it in
      // both cases.
      if (voOutput.value == null) {
        voOutput.value = voKey;
      }
      else {
        BigDecimal ownerIdNew = (BigDecimal) ( (Object[]) voOutput.value)[0];
        String pckNumNew = (String) ( (Object[]) voOutput.value)[1];
        BigDecimal ownerIdOld = (BigDecimal) ( (Object[]) voKey)[0];
        String pckNumOld = (String) ( (Object[]) voKey)[1];

        // Check primary key of master's new record.
        if (ownerIdOld.compareTo(ownerIdNew) != 0
            || !pckNumOld.equals(pckNumNew)) {
          // Change primary key of master.
          resolveHelper.table = "PCK";
          // The key change runs across the master and both child tables; childTables is reset
          // straight after so the saves below don't cascade.
          resolveHelper.childTables = new String[] {"PCK_DTL","PCK_BXI"};
          resolveHelper.changeKey(voKey, voOutput.value);
          resolveHelper.childTables = null;
        }
      }

      BigDecimal ownerId = (BigDecimal) ( (Object[]) voOutput.value)[0];
      String pckNum = (String) ( (Object[]) voOutput.value)[1];
      // The effective owner must be the session's owner. This runs after any key change, so a
      // rejected owner throws and the rollback in the catch also undoes the changeKey.
      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
        throw new IllegalArgumentException();
      }
      // Make sure that the progress of specified document is [PG].
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // A no-op UPDATE used as a guarded check: it matches only a note that is at PG, not
      // suspended and not cancelled. Anything other than exactly one affected row, including a
      // missing note, means the note cannot be edited.
      statement.prepare(
          "UPDATE PCK SET PROGRESS = PROGRESS " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND PROGRESS = :PROGRESS " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("PROGRESS", "PG");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      SysInformationHome sysInformationHome = WaiterFactory.getWaiter(
          SysInformationHome.class);
      // The server time is stamped into OP_TIME, along with the session's operator fields, on
      // every edit.
      java.util.Date now = sysInformationHome.now();

      // Perform common preprocess.
      if (masterChanges.getNewRecord(0).getField("DOC_DATE").isNull()) {
        masterChanges.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }
      masterChanges.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      masterChanges.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      masterChanges.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      masterChanges.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // Save master recordset.
      resolveHelper.table = "PCK";
      resolveHelper.option = 1;
      HashMap auxFieldValues = new HashMap();
      auxFieldValues.put("UNIT_ID", ownerId);
      auxFieldValues.put("PCK_NUM", pckNum);
      resolveHelper.foreignKeyValues = auxFieldValues;
      // The status columns are left out of the master save, so a client cannot change EFFECTIVE,
      // PROGRESS, SUSPENDED or CANCELLED through modify; only the transition methods change them.
      resolveHelper.omitFields = new String[] {
          "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"
          };
      resolveHelper.save(masterChanges);

      if (detailChanges.recordCount() > 0) {
        resolveHelper.table = "PCK_DTL";
        resolveHelper.save(detailChanges);

        // Update master's summary.
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
        Object[] sums = resolveHelper.aggregate(aggregates, "PCK");
        // Totals are recomputed only when that kind of line was changed. Without detail or bxi
        // changes, TTL_QTY and TTL_BOX keep whatever the master delta carries.
        masterChanges.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal)
            sums[0]);
      }

      if (bxiChanges.recordCount() > 0) {
        resolveHelper.table = "PCK_BXI";

        EigenStringHome eigenStringHome =
            WaiterFactory.
            getWaiter(EigenStringHome.class);
        resolveHelper.listener = eigenStringHome.getResolveListener();
        // As in add, the listener applies only to the bxi save and is cleared straight after.
        resolveHelper.save(bxiChanges);
        resolveHelper.listener = null;

        // Update master's summary.
        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];
        aggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
        Object[] sums = resolveHelper.aggregate(aggregates, "PCK");
        masterChanges.getNewRecord(0).getField("TTL_BOX").setNumber( (BigDecimal)
            sums[0]);
      }

      DeltaRecordSet[] output = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(),
          new DeltaRecordSet()
      };
      // The returned deltas include the recomputed totals set on the in-memory master row.
      RecordSetHelper.saveToDeltaRecordSet(masterChanges, output[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailChanges, output[1]);
      RecordSetHelper.saveToDeltaRecordSet(bxiChanges, output[2]);
      voObsolete.value = output;
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a note with its detail and bxi lines. This is allowed only for the session's owner,
   * with delete permission on the note's stored warehouse, and while the note is at PG or CN, not
   * suspended and not cancelled. A successful delete is audited.
   */
  public boolean remove(Object voKey, VariantHolder<String> voExMessage) throws
      RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
        throw new IllegalArgumentException();
      }

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // 数据权限判断
      statement.prepare("SELECT WAREH_ID FROM PCK WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);

      // The stored WAREH_ID is read so permission is checked against the warehouse in the
      // database, not a client-supplied value.
      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_DELETE", wareh_id, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      // Make sure that the progress of specified document is [PG] or [CN].
      statement.prepare(
          "UPDATE PCK SET PROGRESS = PROGRESS " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND PROGRESS IN (:PROG_1, :PROG_2) " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_DELETED"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "PCK";
      // Passing both child tables makes removeByKey delete the note's PCK_DTL and PCK_BXI lines
      // under the same key together with the master.
      resolveHelper.childTables = new String[] {
          "PCK_DTL", "PCK_BXI"};
      resolveHelper.removeByKey(voKey);

      // The audit arguments are the session's OWNER_CODE and the note number, the same pair that
      // suspend, resume, abolish and execute record.
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pckNum
      };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      sysAuditHome.audit(ownerId, "PACKING_NOTE_DELETE", args);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a note from PG to CN. In order: checks confirm permission, blocks products of the global
   * edition, optionally deletes zero lines, optionally rejects an empty note, switches the status,
   * then checks box lines against detail lines. Any failure rolls back every step, including the
   * deletions. When voOutput is given, the confirmed note is reloaded through get.
   */
  public boolean confirm(Object voKey, VariantHolder<Object> voOutput,
                         VariantHolder<String> voExMessage) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // 数据权限判断
      statement.prepare("SELECT WAREH_ID FROM PCK WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_CONFIRM", wareh_id, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      // Check for product global edition.
      SysParameterHome sysParameterHome = WaiterFactory.
          getWaiter(SysParameterHome.class);
      // When the parameter PRODUCT_GLOBAL_EDITION is non-empty, a single detail line whose product
      // has that edition blocks confirmation. An empty value skips the check.
      String globalEdition = sysParameterHome.getValue(
          "PRODUCT_GLOBAL_EDITION");
      if (globalEdition.length() > 0) {
        statement.prepare(
            "SELECT COUNT(*) AS CNT FROM PCK_DTL A " +
            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PCK_NUM = :PCK_NUM AND B.EDITION = :EDITION");
        statement.setBigDecimal("UNIT_ID", ownerId);
        statement.setString("PCK_NUM", pckNum);
        statement.setString("EDITION", globalEdition);

        ResultSet rst = statement.executeQuery();
        if (rst.next() && rst.getInt("CNT") > 0) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().
              getSentence(
              "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
              DataModel.getDefault().getCaption("PCK"),
              pckNum));
        }
      }

      // Check zero detail line.
      PatternedCodeTable pct = new PatternedCodeTable(sysParameterHome.getValue(
          "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
      boolean clearZeroDtl = BoolStr.getBoolean(pct.get(new String[] {
                                                        "PCK"}, null));
      pct = new PatternedCodeTable(sysParameterHome.getValue(
          "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
      boolean emptyDtlCheck = BoolStr.getBoolean(pct.get(new String[] {
                                                         "PCK"}, null));
      // Detail lines with QTY 0 and box lines with BOX 0 are deleted before the empty check. With
      // both switches on, a note whose only lines have QTY 0 therefore ends up empty and is
      // refused.
      if (clearZeroDtl) {
        statement.prepare(
            "DELETE FROM PCK_DTL " +
            "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND QTY = 0");
        statement.setBigDecimal("UNIT_ID", ownerId);
        statement.setString("PCK_NUM", pckNum);
        statement.executeUpdate();

        statement.prepare(
            "DELETE FROM PCK_BXI " +
            "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND BOX = 0");
        statement.setBigDecimal("UNIT_ID", ownerId);
        statement.setString("PCK_NUM", pckNum);
        statement.executeUpdate();
      }

      if (emptyDtlCheck) {
        statement.prepare(
            "SELECT COUNT(*) AS CNT FROM PCK_DTL " +
            "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM");
        statement.setBigDecimal("UNIT_ID", ownerId);
        statement.setString("PCK_NUM", pckNum);

        ResultSet rst = statement.executeQuery();
        // No row or a count of 0 counts as empty. The message is also placed in voExMessage
        // directly, but the catch reformats it from the thrown exception.
        if (!rst.next() || rst.getInt("CNT") == 0) {
          // Empty document can not be confirmed.
          voExMessage.value = MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("PCK"),
              pckNum);
          throw new Exception(voExMessage.value);
        }
        rst.close();
      }

      // Switches PG to CN only for a note that is neither suspended nor cancelled. Zero affected
      // rows means the note is missing or not in that state.
      statement.prepare(
          "UPDATE PCK SET PROGRESS = :NEW_PROGRESS " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND PROGRESS = :PROGRESS " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("PROGRESS", "PG");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CN");
      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      // Detail size check.
      DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                                            "PCK_BXI",
                                            "PCK_DTL",
                                            new String[] {"UNIT_ID", "PCK_NUM"},
                                            new Object[] {ownerId, pckNum},
                                            new String[] {"BOX"},
                                            new String[] {"QTY"});

      // A null holder skips the reload. Otherwise the result of get becomes the result here, and a
      // get failure is caught below and rolls back the confirmation.
      if (voOutput == null) {
        return true;
      }
      else {
        PackingNoteHome home =
            WaiterFactory.getWaiter(PackingNoteHome.class);
        return home.get(voKey, voOutput, voExMessage);
      }
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a confirmed note from CN back to PG, checked against PACKING_NOTE_REDO on the stored
   * warehouse. It writes no audit record. When voOutput is given, the note is reloaded through
   * get.
   */
  public boolean redo(Object voKey, VariantHolder<Object> voOutput,
                      VariantHolder<String> voExMessage) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // 数据权限判断
      statement.prepare("SELECT WAREH_ID FROM PCK WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_REDO", wareh_id, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      // Only a note at CN, not suspended and not cancelled is affected. Zero affected rows means
      // it could not be redone.
      statement.prepare(
          "UPDATE PCK SET PROGRESS = :NEW_PROGRESS " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND PROGRESS = :PROGRESS " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "PG");
      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_REDONE"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      if (voOutput == null) {
        return true;
      }
      else {
        PackingNoteHome home =
            WaiterFactory.getWaiter(PackingNoteHome.class);
        return home.get(voKey, voOutput, voExMessage);
      }
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED to T for any progress value, as long as the note is not already suspended and
   * not cancelled. The change is audited, and when voOutput is given the note is reloaded through
   * get.
   */
  public boolean suspend(Object voKey, VariantHolder<Object> voOutput,
                         VariantHolder<String> voExMessage) throws
      RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // 数据权限判断
      statement.prepare("SELECT WAREH_ID FROM PCK WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_SUSPEND", wareh_id, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      // While SUSPENDED is T, the other transitions, which all require SUSPENDED = F, match no row
      // and fail.
      statement.prepare(
          "UPDATE PCK SET SUSPENDED = :NEW_SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_SUSPENDED", "T");
      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pckNum
      };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      sysAuditHome.audit(ownerId, "PACKING_NOTE_SUSPEND", args);

      if (voOutput == null) {
        return true;
      }
      else {
        PackingNoteHome home =
            WaiterFactory.getWaiter(PackingNoteHome.class);
        return home.get(voKey, voOutput, voExMessage);
      }
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED back to F, but only on a suspended note that is not cancelled. The change is
   * audited, and when voOutput is given the note is reloaded through get.
   */
  public boolean resume(Object voKey, VariantHolder<Object> voOutput,
                        VariantHolder<String> voExMessage) throws
      RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // 数据权限判断
      statement.prepare("SELECT WAREH_ID FROM PCK WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_RESUME", wareh_id, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      statement.prepare(
          "UPDATE PCK SET SUSPENDED = :NEW_SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("SUSPENDED", "T");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_SUSPENDED", "F");
      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_RESUMED"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pckNum
      };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      sysAuditHome.audit(ownerId, "PACKING_NOTE_RESUME", args);

      if (voOutput == null) {
        return true;
      }
      else {
        PackingNoteHome home =
            WaiterFactory.getWaiter(PackingNoteHome.class);
        return home.get(voKey, voOutput, voExMessage);
      }
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED to T on a note that is not suspended and not already cancelled. The change is
   * audited, and when voOutput is given the note is reloaded through get.
   */
  public boolean abolish(Object voKey, VariantHolder<Object> voOutput,
                         VariantHolder<String> voExMessage) throws
      RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // 数据权限判断
      statement.prepare("SELECT WAREH_ID FROM PCK WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_ABOLIS", wareh_id, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      // PG and CN are bound for the progress list, so a note already at EX is not matched by those
      // two values.
      statement.prepare(
          "UPDATE PCK SET CANCELLED = :NEW_CANCELLED " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_CANCELLED", "T");
      // Because every other transition requires CANCELLED = F, an abolished note can no longer be
      // modified, removed, confirmed, redone, suspended, resumed or executed.
      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pckNum
      };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      sysAuditHome.audit(ownerId, "PACKING_NOTE_ABOLISH", args);

      if (voOutput == null) {
        return true;
      }
      else {
        PackingNoteHome home =
            WaiterFactory.getWaiter(PackingNoteHome.class);
        return home.get(voKey, voOutput, voExMessage);
      }
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a confirmed note from CN to EX, marks it EFFECTIVE, stamps PCK_TIME, then posts box
   * lines to stock, registers supply from box lines and demand from detail lines, and writes an
   * audit record. All of this shares the transaction, so a failure in any registration rolls back
   * the status change as well.
   */
  public boolean execute(Object voKey, VariantHolder<Object> voOutput,
                         VariantHolder<String> voExMessage) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) voKey)[0];
      String pckNum = (String) ( (Object[]) voKey)[1];

      // One server time is used both for PCK_TIME and as the timestamp passed to the stock
      // posting.
      java.util.Date timestamp =
          WaiterFactory.getWaiter(SysInformationHome.class).
          now();

      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      statement.prepare(
          "UPDATE PCK SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, PCK_TIME = :PCK_TIME " +
          "WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM AND PROGRESS = :PROGRESS " +
          "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "EX");
      statement.setString("NEW_EFFECTIVE", "T");
      statement.setTimestamp("PCK_TIME", new Timestamp(timestamp.getTime()));

      // Zero affected rows means the note is missing, not at CN, suspended or cancelled.
      if (statement.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_DOC_CAN_NOT_BE_EXECUTED"),
                                                 DataModel.getDefault().
                                                 getCaption("PCK"), pckNum));
      }

      // The warehouse, the location flag and the location are read after the status update, from
      // the same row.
      statement.prepare("SELECT WAREH_ID, LOC_ADOPTED, LOC_ID FROM PCK WHERE UNIT_ID = :UNIT_ID AND PCK_NUM = :PCK_NUM ");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      ResultSet rs = statement.executeQuery();
      rs.next();
      BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
      boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
      BigDecimal locId = rs.getBigDecimal("LOC_ID");
      rs.close();

      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Permission is checked after the status update. A refusal throws, and the rollback in the
      // catch undoes that update.
      if (!sysUserPaHome.validate(null, "PACKING_NOTE_EXECUTE", wareh_id, voExMessage)) {
       throw new Exception(voExMessage.value);
     }

     // Pack product bxi.
     RecordSet packDataRecordSet = new RecordSet();
     AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);

      // When locations are adopted, the note's LOC_ID value is written into the SQL as a constant
      // column, so every box row carries the same location. BOX is exposed as QTY in both cases
      // for the stock call.
      statement.prepare(
          "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, " +
          (locAdopted?locId+" AS LOC_ID, ":"") + "A.BOX AS QTY " +
          "FROM PCK_BXI A " +
          "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.PCK_NUM = :PCK_NUM");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), packDataRecordSet);
      // The location-aware packLocation is used when LOC_ADOPTED is true, otherwise pack. Both
      // receive the warehouse, the "PCK" document type, the key, the timestamp and the rows.
      if (locAdopted) {
        if (!assortedStockHome.packLocation(wareh_id, "PCK", ownerId, pckNum, timestamp, packDataRecordSet, false, voExMessage)) {
          throw new Exception(voExMessage.value);
        }
      } else {
        if (!assortedStockHome.pack(wareh_id, "PCK", ownerId, pckNum, timestamp, packDataRecordSet, false, voExMessage)) {
          throw new Exception(voExMessage.value);
        }
      }

      // Supply product.
      statement.prepare(
          "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, SUM(A.BOX) AS QTY " +
          "FROM PCK_BXI A " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.PCK_NUM = :PCK_NUM " +
          "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      // The same record set object is reused and loaded with the grouped rows before being handed
      // to the supply registration.
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), packDataRecordSet);

      SupplyBxiHome supplyBxiHome = WaiterFactory.getWaiter(SupplyBxiHome.class);
      if (!supplyBxiHome.register(ownerId, "PCK", pckNum, packDataRecordSet, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      // Detail quantities are summed per product. For example, two lines of one product with QTY 2
      // and 3 register a demand of 5.
      statement.prepare(
          "SELECT A.PROD_ID, SUM(A.QTY) AS QTY " +
          "FROM PCK_DTL A " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.PCK_NUM = :PCK_NUM " +
          "GROUP BY A.PROD_ID");
      statement.setBigDecimal("UNIT_ID", ownerId);
      statement.setString("PCK_NUM", pckNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), packDataRecordSet);
      DemandHome demandHome = WaiterFactory.getWaiter(DemandHome.class);
      if (!demandHome.register(ownerId, "PCK", pckNum, packDataRecordSet, voExMessage)) {
        throw new Exception(voExMessage.value);
      }

      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pckNum
      };
      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      // The audit records the session's OWNER_CODE and the note number under PACKING_NOTE_EXECUTE.
      sysAuditHome.audit(ownerId, "PACKING_NOTE_EXECUTE", args);

      if (voOutput == null) {
        return true;
      }
      else {
        PackingNoteHome home =
            WaiterFactory.getWaiter(PackingNoteHome.class);
        // When voOutput is given, the executed note is reloaded through get, and its result
        // becomes this method's result.
        return home.get(voKey, voOutput, voExMessage);
      }
    }
    catch (Exception e) {
      ExceptionFormat.format(e, voExMessage);
      // Rolling back here also undoes the stock posting and the supply and demand registrations
      // made earlier in this call.
      TxUnit.setRollback();
      return false;
    }
  }
}

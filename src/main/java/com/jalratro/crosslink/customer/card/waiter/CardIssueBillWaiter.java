package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.homeintf.CardIssueBillHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Holds no fields, so each call gets its own connection, session context and helper waiters, and
 * nothing carries over between calls.
 */
public class CardIssueBillWaiter implements CardIssueBillHome {
  /**
   * Fills the holder with record sets that carry only the column layout of the master and detail
   * queries. If the holder is empty, it creates a new pair. If the caller supplies an array with a
   * null slot, that table is skipped.
   */
  public boolean getStructure(VariantHolder<Object> result,
      VariantHolder<String> error) throws RemoteException {
    try {
      if (result.value == null) {
        result.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet() };
      }

      // The holder value must be a RecordSet array of at least two elements; any other shape fails
      // the cast and is reported through the catch block as a false result.
      RecordSet rsMaster = ((RecordSet[]) result.value)[0];
      RecordSet rsDetails = ((RecordSet[]) result.value)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Extract structure of master table (CIB)
      if (rsMaster != null) {
        // The WHERE 1 = 2 condition never matches, so the query returns the master columns and no
        // rows. The select list and joins are the same as in get and list, so structures built
        // here fit the data those methods load. The personnel joins are LEFT OUTER, so a bill with
        // no checker or executor still appears with null names. Each personnel number comes from
        // SYS_PRSNL_OWNER matched on both the person and the bill's unit.
        stmt.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CIB_NUM, A.DOC_DATE, A.PAR_VAL, A.TTL_QTY "
            + ", A.TTL_PAR_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME"
            + ", A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED"
            + ", A.CANCELLED, A.REMARKS FROM (((((((CIB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
            + " LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))"
            + " LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)"
            + ") LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID)) WHERE 1 = 2");

        ResultSet rs = stmt.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, rsMaster);
      }

      // Extract structure of detail table (CIB_DTL)
      if (rsDetails != null) {
        // This uses the same no-row trick for the detail columns and reuses one NamedStatement, so
        // the master result must be fully loaded before this prepare replaces the statement.
        stmt.prepare("SELECT A.UNIT_ID, A.CIB_NUM, A.FROM_CARD_NUM, A.TO_CARD_NUM, A.LINE_NUM, A.QTY, A.REMARKS"
            + " FROM CIB_DTL A " + " WHERE 1 = 2");

        ResultSet rs = stmt.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, rsDetails);
      }

      return true;
    } catch (Exception ex) {
      // A failure here returns false with the formatted message in error, while get wraps its
      // failures in a RemoteException instead.
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  /**
   * The key must be an Object array holding a BigDecimal unit ID and a String bill number, in that
   * order. A null result turns the call into an existence check: the master query runs, but
   * nothing is loaded and no details are read.
   */
  public boolean get(Object key, VariantHolder<Object> result,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      // A caller-supplied array is filled in place. Only an empty holder gets a fresh pair of
      // record sets.
      if ((result != null) && (result.value == null)) {
        result.value = new RecordSet[] { new TransientRecordSet(),
            new TransientRecordSet() };
      }

      RecordSet rsMaster = (result != null) ? ((RecordSet[]) result.value)[0]
          : null;
      RecordSet rsDetails = (result != null) ? ((RecordSet[]) result.value)[1]
          : null;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Load from master table (CIB)
      stmt.prepare("SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CIB_NUM, A.DOC_DATE, A.PAR_VAL, A.TTL_QTY "
          + ", A.TTL_PAR_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME"
          + ", A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED"
          + ", A.CANCELLED, A.REMARKS FROM (((((((CIB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
          + " LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))"
          + " LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)"
          + ") LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))"
          + "WHERE A.UNIT_ID = " + ":UNIT_ID AND A.CIB_NUM = :CIB_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);

      boolean succ = false;
      ResultSet rs = stmt.executeQuery();

      // With a master record set, success means at least one row was loaded. Without one, the
      // first rs.next() decides it.
      if (rsMaster != null) {
        RecordSetHelper.loadFromResultSet(rs, rsMaster);
        succ = rsMaster.recordCount() > 0;
      } else {
        succ = rs.next();
      }

      // Load from detail table (CIB_DTL)
      if (rsDetails != null) {
        // The details load even when the master was not found, in which case the detail set simply
        // gets no rows.
        stmt.prepare("SELECT A.UNIT_ID, A.CIB_NUM, A.FROM_CARD_NUM, A.TO_CARD_NUM, A.LINE_NUM, A.QTY, A.REMARKS"
            + " FROM CIB_DTL A "
            + "WHERE A.UNIT_ID = "
            + ":UNIT_ID AND A.CIB_NUM = :CIB_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("CIB_NUM", cibNum);

        rs = stmt.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, rsDetails);
      }

      // Not found
      if (!succ) {
        error.value = MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault()
            .getCaption("CIB"), cibNum);
      }

      return succ;
    } catch (Exception ex) {
      // Unlike the other methods, get rethrows every exception as a RemoteException and writes
      // nothing to error.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Loads a page of bill headers for the session's unit into the RecordSet that the caller must
   * already have placed in result.value. Rows dated before the user's starting date are excluded.
   */
  public boolean list(Object pageKey, VariantHolder<Object> result,
      VariantHolder<String> error) throws RemoteException {
    try {
      RecordSet rs = (RecordSet) result.value;
      // The map links caller-facing field names to alias-qualified columns, such as OPR_NUM to
      // G.PRSNL_NUM. It is handed to ProvideHelper.composeSql with pageKey, so names the caller
      // uses resolve against the right joined table. A field missing here has no column mapping
      // when composeSql looks it up.
      HashMap allFieldMap = new HashMap();
      allFieldMap.put("UNIT_ID", "A.UNIT_ID");
      allFieldMap.put("UNIT_CODE", "B.UNIT_CODE");
      allFieldMap.put("UNIT_NAME", "B.UNIT_NAME");
      allFieldMap.put("CIB_NUM", "A.CIB_NUM");
      allFieldMap.put("DOC_DATE", "A.DOC_DATE");
      allFieldMap.put("PAR_VAL", "A.PAR_VAL");
      allFieldMap.put("TTL_QTY", "A.TTL_QTY");
      allFieldMap.put("TTL_PAR_VAL", "A.TTL_PAR_VAL");
      allFieldMap.put("OPR_ID", "A.OPR_ID");
      allFieldMap.put("OPR_NUM", "G.PRSNL_NUM");
      allFieldMap.put("OPR_NAME", "H.FULL_NAME");
      allFieldMap.put("OP_TIME", "A.OP_TIME");
      allFieldMap.put("CHKR_ID", "A.CHKR_ID");
      allFieldMap.put("CHKR_NUM", "I.PRSNL_NUM");
      allFieldMap.put("CHKR_NAME", "J.FULL_NAME");
      allFieldMap.put("CHK_TIME", "A.CHK_TIME");
      allFieldMap.put("EXTR_ID", "A.EXTR_ID");
      allFieldMap.put("EXTR_NUM", "E.PRSNL_NUM");
      allFieldMap.put("EXTR_NAME", "F.FULL_NAME");
      allFieldMap.put("EXEC_TIME", "A.EXEC_TIME");
      allFieldMap.put("EFFECTIVE", "A.EFFECTIVE");
      allFieldMap.put("PROGRESS", "A.PROGRESS");
      allFieldMap.put("SUSPENDED", "A.SUSPENDED");
      allFieldMap.put("CANCELLED", "A.CANCELLED");
      allFieldMap.put("REMARKS", "A.REMARKS");

      // The unit condition is always present and bound only after composeSql has prepared the
      // statement. The unit comes from the session OWNER_ID, not from pageKey.
      StringBuffer topCond = new StringBuffer("A.UNIT_ID = :UNIT_ID");
      BigDecimal unitId = (BigDecimal) (WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID"));
      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // The view permission check writes its message into error; rethrowing it sends that same
      // text back through the catch block.
      if (!userPa.validate(null, "CARD_ISSUE_BILL_VIEW", Global.UNKNOWN_ID,
          error)) {
        throw new Exception(error.value);
      }

      VariantHolder date = new VariantHolder();

      // A null starting date adds no lower bound on DOC_DATE.
      if (!userPa.getStartingDate(null, date, error)) {
        throw new Exception(error.value);
      }

      if (date.value != null) {
        // This test always passes here, because topCond starts with the unit condition.
        if (topCond.length() > 0) {
          topCond.append(" AND ");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        // The date goes into the condition text as an eight-digit yyyyMMdd literal inside the
        // $STRTODATE$ token, not as a bound parameter. The lower bound is inclusive.
        topCond.append("(A.DOC_DATE >= $STRTODATE$('")
            .append(sdf.format((java.util.Date) date.value)).append("'))");
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The base SELECT carries no WHERE clause; composeSql receives the unit and date condition
      // separately, together with CIB_NUM, pageKey and the field map.
      ProvideHelper
          .composeSql(
              stmt,
              "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CIB_NUM, A.DOC_DATE, A.PAR_VAL, A.TTL_QTY "
                  + ", A.TTL_PAR_VAL, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME"
                  + ", A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED"
                  + ", A.CANCELLED, A.REMARKS FROM (((((((CIB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
                  + " LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))"
                  + " LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)"
                  + ") LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))",
              topCond.toString(), "", "", "CIB_NUM", pageKey, allFieldMap);
      // The unit ID must be bound after composeSql, because composeSql prepares the statement text
      // that contains :UNIT_ID.
      stmt.setBigDecimal("UNIT_ID", unitId);

      ResultSet rss = stmt.executeQuery();

      RecordSetHelper.loadFromResultSet(rss, rs);

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);

      return false;
    }
  }

  // Add, modify, remove
  public boolean add(Object newPageKey, Object delta,
      VariantHolder<Object> newKey, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    // Inserts one new bill and its detail lines. delta[0] is the master and delta[1] is the
    // details; a null details entry fails on its first use.
    try {
      DeltaRecordSet deltaMaster = ((DeltaRecordSet[]) delta)[0];
      DeltaRecordSet deltaDetails = ((DeltaRecordSet[]) delta)[1];

      // Exactly one master record in state 1 is accepted. Any other count or state raises
      // IllegalArgumentException, which the catch turns into a false result with rollback.
      if ((deltaMaster.recordCount() != 1)
          || (deltaMaster.getState(0) != 1)) {
        throw new IllegalArgumentException();
      }

      // The unit always comes from the session, so a new bill belongs to the caller's own unit
      // whatever the delta holds.
      BigDecimal unitId = (BigDecimal) (WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID"));
      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_ADD", Global.UNKNOWN_ID,
          error)) {
        throw new Exception(error.value);
      }

      String cibNum;

      cibNum = null;

      // A non-null second element of newPageKey is used as the bill number as given. Otherwise the
      // next number is fetched from SysRefNumberHome under "CIB_NUM" for the unit.
      if ((newPageKey == null) || (((Object[]) newPageKey)[1] == null)) {
        SysRefNumberHome refNum = WaiterFactory
            .getWaiter(SysRefNumberHome.class);

        cibNum = (String) refNum.fetch("CIB_NUM", unitId, 1);
      } else {
        cibNum = (String) ((Object[]) newPageKey)[1];
      }

      // newKey is set before anything is written, so on a later failure it still holds the key
      // even though the method returns false.
      newKey.value = new Object[] { unitId, cibNum };

      SysInformationHome info = WaiterFactory
          .getWaiter(SysInformationHome.class);
      java.util.Date now = info.now();
      BigDecimal parValue;

      parValue = null;

      // TTL_PAR_VAL is computed only when PAR_VAL is set and there is at least one detail line;
      // otherwise it is stored as null.
      if (!deltaMaster.getNewRecord(0).getField("PAR_VAL").isNull()
          && (deltaDetails.recordCount() > 0)) {
        parValue = deltaMaster.getNewRecord(0).getField("PAR_VAL").getNumber();

        BigDecimal ttlQty = null;
        BigDecimal ttlParVal = BigDecimal.ZERO;

        for (int i = 0; i < deltaDetails.recordCount(); i++) {
          ttlQty = deltaDetails.getNewRecord(i).getField("QTY").getNumber();
          // Each line's QTY times PAR_VAL is multiplied as double, rounded HALF_UP to 2 places,
          // then added. For example, PAR_VAL 12.5 with lines of QTY 3 and 4 gives 37.50 + 50.00 =
          // 87.50.
          ttlParVal = ttlParVal.add(new BigDecimal((ttlQty.doubleValue()
              * parValue.doubleValue()))
              .setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        deltaMaster.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(ttlParVal);
      } else {
        deltaMaster.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(null);
      }

      // Process master table (CIB)
      if (deltaMaster.getNewRecord(0).getField("DOC_DATE").isNull()) {
        deltaMaster.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      // Set SOME fields to default values
      // Total quantity
      deltaMaster.getNewRecord(0).getField("TTL_QTY")
          .setNumber(BigDecimal.ZERO);

      // Operator ID
      deltaMaster
          .getNewRecord(0)
          .getField("OPR_ID")
          .setNumber(
              (BigDecimal) WaiterFactory.getSession().getContext()
                  .getTopic("USER_ID"));

      // The operator ID, number and name come from the session's USER_ID, USER_NUMBER and
      // USER_NAME topics. The returned data therefore already shows who entered the bill without a
      // reload.
      deltaMaster
          .getNewRecord(0)
          .getField("OPR_NUM")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_NUMBER"));

      // OPR_NAME is filled for the returned data, like OPR_NUM; both are joined columns in the
      // reads.
      deltaMaster
          .getNewRecord(0)
          .getField("OPR_NAME")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_NAME"));

      // Operate time
      deltaMaster.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // Effective
      deltaMaster.getNewRecord(0).getField("EFFECTIVE")
          .setString("F");

      // Progress
      deltaMaster.getNewRecord(0).getField("PROGRESS")
          .setString("PG");

      // Suspended
      deltaMaster.getNewRecord(0).getField("SUSPENDED")
          .setString("F");

      // Cancelled
      deltaMaster.getNewRecord(0).getField("CANCELLED")
          .setString("F");

      // By this point the master carries fixed defaults: TTL_QTY 0, EFFECTIVE "F", PROGRESS "PG",
      // SUSPENDED "F" and CANCELLED "F". Every new bill therefore starts in "PG", the only
      // progress that modify, confirm and remove's lock all accept.
      ResolveHelper resolver = new ResolveHelper();

      // The resolver writes on the same transactional connection as the rest of the call, so the
      // rollback in the catch covers its work.
      resolver.db = TxUnit.getConnection();

      resolver.table = "CIB";
      resolver.option = 1;

      HashMap foreignKeys = new HashMap();

      // The unit and bill number go to the resolver as key values and stay set for the detail save
      // below, so master and lines get the same key.
      foreignKeys.put("UNIT_ID", unitId);
      foreignKeys.put("CIB_NUM", cibNum);
      resolver.foreignKeyValues = foreignKeys;
      // The checker and executor columns are left out of the insert; only check and execute fill
      // them.
      resolver.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID",
          "EXEC_TIME" };
      resolver.save(deltaMaster);

      // Process detail table (CIB_DTL)
      if (deltaDetails.recordCount() > 0) {
        // The same resolver is pointed at CIB_DTL and keeps the foreignKeyValues and omitFields
        // set for the master save.
        resolver.table = "CIB_DTL";
        resolver.save(deltaDetails);

        ResolveHelper.Aggregate aggrs[] = new ResolveHelper.Aggregate[1];

        aggrs[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");

        // After the lines are saved, the aggregate computes TTL_QTY from the detail QTY column
        // against CIB. Its first value replaces the zero placed in the master earlier.
        Object values[] = resolver.aggregate(aggrs, "CIB");

        // Update the total quantity of master table
        if (deltaMaster.recordCount() == 1) {
          // This test always passes here, because the method already rejected any master count
          // other than 1.
          deltaMaster.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) values[0]);
        }
      }

      // The result is three fresh delta sets: the saved master, the saved details and a third that
      // is left empty.
      DeltaRecordSet[] deltas = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

      RecordSetHelper.saveToDeltaRecordSet(deltaMaster, deltas[0]);
      RecordSetHelper.saveToDeltaRecordSet(deltaDetails, deltas[1]);
      newData.value = deltas;

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      // The formatted error stays in error and the transaction is marked for rollback, so the
      // insert is not committed along with a false result.
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Updates an existing bill, optionally changing its key, while it is still in "PG" and neither
   * suspended nor cancelled. The master must be one record in state 2.
   */
  public boolean modify(Object pageKey, Object delta,
      VariantHolder<Object> newKey, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      DeltaRecordSet deltaMaster = ((DeltaRecordSet[]) delta)[0];
      DeltaRecordSet deltaDetails = ((DeltaRecordSet[]) delta)[1];

      if ((deltaMaster.recordCount() != 1)
          || (deltaMaster.getState(0) != 2)) {
        throw new IllegalArgumentException();
      }

      ResolveHelper resolver = new ResolveHelper();

      resolver.db = TxUnit.getConnection();

      // Process key
      if (newKey.value == null) {
        newKey.value = pageKey;
      } else {
        BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
        String cibNum = (String) ((Object[]) newKey.value)[1];

        // Changed
        if ((((BigDecimal) ((Object[]) pageKey)[0]).compareTo(unitId) != 0)
            || !((String) ((Object[]) pageKey)[1]).equals(cibNum)) {
          // Change the key, cascading to the detail table
          resolver.table = "CIB";
          // childTables is set only for changeKey, so CIB_DTL lines follow the new key. It is
          // cleared again so the saves below do not carry it.
          resolver.childTables = new String[] { "CIB_DTL" };
          resolver.changeKey(pageKey, newKey.value);
          resolver.childTables = null;
        }
      }

      // Security
      BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
      String cibNum = (String) ((Object[]) newKey.value)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_MODIFY", Global.UNKNOWN_ID,
          error)) {
        throw new Exception(error.value);
      }

      // Lock
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // This no-op update matches only a bill in "PG" that is neither suspended nor cancelled.
      // Requiring exactly one affected row rejects missing or advanced bills. The row it touches
      // stays locked for the rest of the transaction, so a concurrent workflow step cannot move it
      // mid-edit.
      stmt.prepare("UPDATE CIB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      if (stmt.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // Process master table (CIB)
      SysInformationHome info = WaiterFactory
          .getWaiter(SysInformationHome.class);
      java.util.Date now = info.now();

      // Only an empty DOC_DATE is replaced by the server time; a date the client sent is kept.
      if (deltaMaster.getNewRecord(0).getField("DOC_DATE").isNull()) {
        deltaMaster.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      // Operator ID
      deltaMaster
          .getNewRecord(0)
          .getField("OPR_ID")
          .setNumber(
              (BigDecimal) WaiterFactory.getSession().getContext()
                  .getTopic("USER_ID"));

      // The operator fields are overwritten with the current session user, so the last modifier
      // replaces the original operator.
      deltaMaster
          .getNewRecord(0)
          .getField("OPR_NUM")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_NUMBER"));

      deltaMaster
          .getNewRecord(0)
          .getField("OPR_NAME")
          .setString(
              (String) WaiterFactory.getSession().getContext()
                  .getTopic("USER_NAME"));

      // Operate time
      deltaMaster.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // Process master table (CIB)
      resolver.table = "CIB";
      resolver.option = 1;

      HashMap foreignKeys = new HashMap();

      foreignKeys.put("UNIT_ID", unitId);
      foreignKeys.put("CIB_NUM", cibNum);
      resolver.foreignKeyValues = foreignKeys;
      // TTL_QTY is omitted along with the checker and executor fields, so a client-sent total is
      // never written; it is set only by the aggregate below.
      resolver.omitFields = new String[] { "TTL_QTY", "CHKR_ID", "CHK_TIME",
          "EXTR_ID", "EXEC_TIME" };
      resolver.save(deltaMaster);

      // Process detail table (CIB_DTL)
      if (deltaDetails.recordCount() > 0) {
        resolver.table = "CIB_DTL";
        // Detail changes are saved under the key already set in foreignKeyValues, then the total
        // quantity is recomputed from all stored lines.
        resolver.save(deltaDetails);

        ResolveHelper.Aggregate aggrs[] = new ResolveHelper.Aggregate[1];

        aggrs[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");

        Object values[] = resolver.aggregate(aggrs, "CIB");

        // Update the total quantity of master table
        if (deltaMaster.recordCount() == 1) {
          deltaMaster.getNewRecord(0).getField("TTL_QTY").setNumber(
              (BigDecimal) values[0]);
        }
      }

      // Update the total par value
      BigDecimal parValue = null;

      // The total par value is PAR_VAL times TTL_QTY, rounded HALF_UP to 2 places on the total
      // rather than per line as in add. For example, 12.5 times 7 gives 87.50. If either value is
      // null, null is stored.
      if (!deltaMaster.getNewRecord(0).getField("PAR_VAL").isNull()
          && !deltaMaster.getNewRecord(0).getField("TTL_QTY").isNull()) {
        parValue = deltaMaster.getNewRecord(0).getField("PAR_VAL")
            .getNumber();

        parValue = new BigDecimal((parValue.doubleValue() * deltaMaster
            .getNewRecord(0).getField("TTL_QTY").getNumber().doubleValue()))
            .setScale(2, BigDecimal.ROUND_HALF_UP);
      }

      // The returned master gets the same value that the next update writes.
      deltaMaster.getNewRecord(0).getField("TTL_PAR_VAL").setNumber(
          parValue);

      // TTL_PAR_VAL is written by a separate update because it depends on the quantity aggregated
      // after the detail save. The update keeps the same state guard as the lock.
      stmt.prepare("UPDATE CIB SET TTL_PAR_VAL = :TTL_PAR_VAL WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setBigDecimal("TTL_PAR_VAL", parValue);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      if (stmt.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // The result has the same shape as in add: the saved master, the saved details and an empty
      // third delta set.
      DeltaRecordSet[] deltas = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

      RecordSetHelper.saveToDeltaRecordSet(deltaMaster, deltas[0]);
      RecordSetHelper.saveToDeltaRecordSet(deltaDetails, deltas[1]);
      newData.value = deltas;

      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Deletes a bill and its lines. The pageKey holds a unit ID and a bill number, and the unit must
   * match the session's OWNER_ID.
   */
  public boolean remove(Object pageKey, VariantHolder<String> error)
      throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) pageKey)[0];
      String cibNum = (String) ((Object[]) pageKey)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_DELETE", Global.UNKNOWN_ID,
          error)) {
        throw new Exception(error.value);
      }

      // Lock
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The lock accepts a bill in "PG" or "CN" that is neither suspended nor cancelled, so
      // checked or executed bills cannot be removed.
      stmt.prepare("UPDATE CIB SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      if (stmt.executeUpdate() != 1) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      ResolveHelper resolver = new ResolveHelper();

      resolver.db = TxUnit.getConnection();

      resolver.table = "CIB";
      resolver.childTables = new String[] { "CIB_DTL" };
      // Naming CIB_DTL as a child table makes removeByKey remove the detail lines with the master
      // row.
      resolver.removeByKey(pageKey);

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), cibNum };

      // The audit records the session OWNER_CODE and the bill number under the delete action.
      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "CARD_ISSUE_BILL_DELETE", args);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }

    // This line is reached only when every step above succeeded; every failure returns false from
    // the catch.
    return true;
  }

  // Work flow methods
  public boolean confirm(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    // Moves a bill from "PG" to "CN", optionally refusing bills without lines, then broadcasts the
    // event and reloads the bill.
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_CONFIRM",
          Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      SysParameterHome param = WaiterFactory
          .getWaiter(SysParameterHome.class);
      // The system parameter DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a PatternedCodeTable
      // and looked up for "CIB". BoolStr turns the entry into the flag that decides whether empty
      // bills are refused.
      PatternedCodeTable aPct = new PatternedCodeTable(param
          .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
      boolean needCheck = BoolStr.getBoolean(aPct
          .get(new String[] { "CIB" }, null));

      if (needCheck) {
        stmt.prepare("SELECT COUNT(*) AS CNT FROM CIB_DTL WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("CIB_NUM", cibNum);

        ResultSet detailRs = stmt.executeQuery();
        boolean nullDetail = true;

        // A count query with no row is treated the same as zero lines.
        if (detailRs.next()) {
          nullDetail = (detailRs.getInt("CNT") == 0);
        }

        if (nullDetail) {
          error.value = MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
              DataModel.getDefault().getCaption("CIB"), cibNum);

          throw new Exception(error.value);
        }

        detailRs.close();
      }

      // Only "PG" bills that are neither suspended nor cancelled match, so zero updated rows
      // covers both a missing bill and a wrong state.
      stmt.prepare("UPDATE CIB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROGRESS", "PG");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // The broadcast carries the unit, the bill number and a key string; for unit 7 and bill
      // "C001", that string is "UNIT_ID=7;CIB_NUM=C001".
      WaiterFactory.getWaiter(SysMessageHome.class)
          .broadcast("CARD_ISSUE_BILL_CONFIRMED", unitId,
              Global.UNKNOWN_ID, new Object[] { cibNum }, "UNIT_ID="
                  + unitId + ";CIB_NUM=" + cibNum);

      // The reload goes through WaiterFactory, not this instance. Its result becomes the return
      // value, so a reload that finds nothing makes a successful confirm return false.
      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean redo(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_REDO", Global.UNKNOWN_ID,
          error)) {
        throw new Exception(error.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Reverses confirm, moving "CN" back to "PG" so the bill can be modified again. Unlike
      // confirm and check, it sends no broadcast and writes no audit entry.
      stmt.prepare("UPDATE CIB SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PG");

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean check(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_CHECK", Global.UNKNOWN_ID,
          error)) {
        throw new Exception(error.value);
      }

      SysInformationHome info = WaiterFactory
          .getWaiter(SysInformationHome.class);
      java.util.Date now = info.now();
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Moves "CN" to "CK" and stamps the session user as checker together with the server time;
      // these columns are omitted from add and modify.
      stmt.prepare("UPDATE CIB SET PROGRESS = :NEW_PROGRESS, "
          + " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CK");
      stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      // The check time comes from SysInformationHome.now(), so all timestamps here follow the
      // server clock.
      stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // Broadcast
      WaiterFactory.getWaiter(SysMessageHome.class)
          .broadcast("CARD_ISSUE_BILL_CHECKED", unitId, Global.UNKNOWN_ID,
              new Object[] { cibNum }, "UNIT_ID=" + unitId + ";CIB_NUM="
                  + cibNum);

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), cibNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "CARD_ISSUE_BILL_CHECK", args);

      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean uncheck(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_UNCHECK",
          Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Reverses check, moving "CK" to "CN" and clearing the checker ID and time set by check.
      stmt.prepare("UPDATE CIB SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), cibNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "CARD_ISSUE_BILL_UNCHECK", args);

      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean suspend(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_SUSPEND",
          Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Any progress except "EX" can be suspended. Every other step except resume requires
      // SUSPENDED "F", so a suspended bill is frozen until it is resumed.
      stmt.prepare("UPDATE CIB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROGRESS", "EX");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "T");

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), cibNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "CARD_ISSUE_BILL_SUSPEND", args);

      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean resume(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_RESUME",
          Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Resume has no progress condition; it only needs the bill to be suspended and not
      // cancelled, and the bill returns to the progress it had.
      stmt.prepare("UPDATE CIB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("SUSPENDED", "T");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "F");

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), cibNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "CARD_ISSUE_BILL_RESUME", args);

      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean abolish(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_ABOLISH",
          Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Cancelling is allowed from "PG", "CN" or "CK". Executed bills, suspended bills and bills
      // already cancelled do not match.
      stmt.prepare("UPDATE CIB SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_CANCELLED", "T");

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // Audit
      Object[] args = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), cibNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "CARD_ISSUE_BILL_ABOLISH", args);

      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  public boolean execute(Object key, VariantHolder<Object> newData,
      VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String cibNum = (String) ((Object[]) key)[1];

      if (!(WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID").equals(unitId))) {
        throw new IllegalArgumentException();
      }

      SysUserPaHome userPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      if (!userPa.validate(null, "CARD_ISSUE_BILL_EXECUTE",
          Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      SysInformationHome info = WaiterFactory
          .getWaiter(SysInformationHome.class);
      java.util.Date now = info.now();
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID");
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Moves "CK" to "EX", sets EFFECTIVE to "T" and records the session user and server time as
      // executor. The cards are issued only after this update succeeds.
      stmt.prepare("UPDATE CIB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
          + "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "EX");
      stmt.setString("NEW_EFFECTIVE", "T");
      stmt.setBigDecimal("EXTR_ID", userId);
      stmt.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));

      int result = stmt.executeUpdate();

      if (result == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel
            .getDefault().getCaption("CIB"), cibNum));
      }

      // The par value is read after the update, in the same transaction, and applies to every card
      // range issued below.
      stmt.prepare("SELECT PAR_VAL FROM CIB WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);

      ResultSet parRs = stmt.executeQuery();

      parRs.next();

      BigDecimal parVal = parRs.getBigDecimal("PAR_VAL");
      CardHome card = WaiterFactory.getWaiter(CardHome.class);
      HashMap params = new HashMap();

      /* Issue the cards of each detail line */
      stmt.prepare("SELECT FROM_CARD_NUM, TO_CARD_NUM FROM CIB_DTL WHERE UNIT_ID = :UNIT_ID AND CIB_NUM = :CIB_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("CIB_NUM", cibNum);

      ResultSet rs = stmt.executeQuery();

      params.put("PAR_VAL", parVal);

      Object[] args = null;

      // The params map is reused: PAR_VAL is set once, and the card range is overwritten for each
      // line. Any failed issue throws, so the transaction, including the progress change, is
      // marked for rollback.
      while (rs.next()) {
        params.put("FROM_CARD_NUM", rs.getString("FROM_CARD_NUM"));
        params.put("TO_CARD_NUM", rs.getString("TO_CARD_NUM"));

        if (!card.issue(params, error)) {
          throw new Exception(error.value);
        }
      }

      rs.close();


      // Broadcast
      WaiterFactory.getWaiter(SysMessageHome.class)
          .broadcast("CARD_ISSUE_BILL_EXECUTED", unitId,
              Global.UNKNOWN_ID, new Object[] { cibNum }, "UNIT_ID="
                  + unitId + ";CIB_NUM=" + cibNum);

      // Audit
      args = new Object[] {
          WaiterFactory.getSession().getContext()
              .getTopic("OWNER_CODE"), cibNum };

      WaiterFactory.getWaiter(SysAuditHome.class).audit(
          null, "CARD_ISSUE_BILL_EXECUTE", args);

      // As in the other steps, the reloaded bill's get result becomes the return value when
      // newData is supplied.
      return (newData == null) ? true : WaiterFactory
          .getWaiter(CardIssueBillHome.class).get(key, newData, error);
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Counts bills awaiting the step named by the figureId suffix and returns the filter used as
   * marshalled text in textTag.
   */
  public boolean enquireTodo(Object key, String figureId, BigDecimal[] armIds,
      VariantHolder<Integer> count, VariantHolder<String> textTag,
      VariantHolder<String> error) {
    try {
      // The second element of key is bound as :UNIT_ID in the count query.
      BigDecimal userId = (BigDecimal) ((Object[]) key)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ConditionTree ct = new ConditionTree();
      ConditionLeafNode node = null;
      HashMap params = new HashMap();

      // All leaves hang under one AND node, so a counted bill must meet the progress leaf,
      // CANCELLED "F" and SUSPENDED "F" together.
      ct.setRoot(new ConditionJointNode("AND"));

      // PROGRESS
      if (figureId.endsWith("TO_CONFIRM")) {
        // A figureId ending in "TO_CONFIRM" counts "PG" bills, one ending in "TO_CHECK" counts
        // "CN" bills, and one ending in "TO_EXECUTE" counts "CK" bills.
        node = new ConditionLeafNode("PROGRESS", 22, "=");
        node.setString("PG");
        ct.addChildLast(ct.getRoot(), node);
      } else if (figureId.endsWith("TO_CHECK")) {
        node = new ConditionLeafNode("PROGRESS", 22, "=");
        node.setString("CN");
        ct.addChildLast(ct.getRoot(), node);
      } else if (figureId.endsWith("TO_EXECUTE")) {
        node = new ConditionLeafNode("PROGRESS", 22, "=");
        node.setString("CK");
        ct.addChildLast(ct.getRoot(), node);
      } else {
        // Any other suffix adds a PROGRESS leaf with the operator "ISN" and no value.
        node = new ConditionLeafNode("PROGRESS", 22, "ISN");
        ct.addChildLast(ct.getRoot(), node);
      }

      // CANCELLED
      node = new ConditionLeafNode("CANCELLED", 22, "=");
      node.setString("F");
      ct.addChildLast(ct.getRoot(), node);

      // SUSPENDED
      node = new ConditionLeafNode("SUSPENDED", 22, "=");
      node.setString("F");
      ct.addChildLast(ct.getRoot(), node);

      // Statement
      params.put("filter", ct);

      // The condition tree is passed under "filter" in params, and composeSql combines it with the
      // unit condition in the count query.
      ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM CIB",
          "UNIT_ID = :UNIT_ID", "", "", "", params, null);
      stmt.setBigDecimal("UNIT_ID", userId);

      ResultSet rs = stmt.executeQuery();

      // A query that returns no row reports a count of 0.
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      } else {
        count.value = 0;
      }

      stmt.close();

      // textTag gets the same tree that was counted, marshalled into a String.
      textTag.value = new String(ct.marshal());

      return true;
    } catch (Exception ex) {
      // Failures here return false without writing to error or marking the transaction for
      // rollback.
      return false;

    }
  }
}

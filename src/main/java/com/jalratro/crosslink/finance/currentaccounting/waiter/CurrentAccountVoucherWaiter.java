/*
 * Serves voucher documents kept as a CAV header row with CAV_DTL line rows: it reads their column
 * layout, fetches, lists, counts, inserts, edits, deletes, and moves a voucher through a progress
 * workflow. Each workflow step is one conditional UPDATE whose WHERE clause names the states it
 * may start from, and the affected-row count decides success. Apart from get, which throws,
 * failures put a formatted message in the message holder, mark the transaction for rollback and
 * return false. Posting, unposting, closing and reusing also book every line through
 * CurrentAccountBookerHome. Posting a voucher with no counterpart number creates and runs
 * counterpart vouchers in partner units, which temporarily switches the session's OWNER_ID topic
 * and passkey.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CurrentAccountVoucherWaiter implements CurrentAccountVoucherHome {
  /**
   * Resource bundle named after this class's package plus ".Res". It supplies the MSG_ILLEGAL_UNIT
   * text and the end-unit monitoring error text; the other messages come from DataModel sentences.
   */
  private final static ResourceBundle bundle = ResourceBundle
      .getBundle(CurrentAccountVoucherWaiter.class.getPackage().getName() +
                  ".Res");

  /**
   * Header select with no WHERE clause, so callers can append one directly. Only the SYS_UNIT join
   * for the voucher's own unit is INNER, so a voucher whose UNIT_ID has no SYS_UNIT row never
   * comes back. Operator, checker and ACCK_ID each join SYS_PRSNL for the full name and
   * SYS_PRSNL_OWNER for the personnel number, scoped to the voucher's unit. Missing people
   * therefore give nulls rather than dropping the row. The aliases OPR_NUM and OPR_NAME match the
   * fields that add fills in.
   */
  private final static String voucherQuery =
    "SELECT A.UNIT_ID, A2.UNIT_CODE, A2.UNIT_NAME, A.CAV_NUM, A.DOC_DATE, A.FSCL_DATE, A.CAV_TYPE, A.CA_VAL_FORM, " +
         "A.IS_MEMO, A.CA_TX_KIND, A.CA_TX_TYPE, A.EXPD_DATE, A.TTL_DB_VAL, A.TTL_CR_VAL, " +
         "A.OPR_ID, C.PRSNL_NUM AS OPR_NUM, B.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, E.PRSNL_NUM AS CHKR_NUM, D.FULL_NAME AS CHKR_NAME, " +
         "A.CHK_TIME, A.ACCK_ID, G.PRSNL_NUM AS ACCK_NUM, F.FULL_NAME AS ACCK_NAME, A.POST_TIME, " +
         "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " +
         "A.CPD_DOC_TYPE, A.CPD_DOC_UNIT_ID, A1.UNIT_CODE AS CPD_DOC_UNIT_CODE, A1.UNIT_NAME AS CPD_DOC_UNIT_NAME, " +
         "A.CPD_DOC_NUM, A.REMARKS" +
    " FROM ((((((((CAV A INNER JOIN SYS_UNIT A2 ON (A.UNIT_ID = A2.UNIT_ID))" +
         "LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID)) " +
         "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.OPR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
         "LEFT OUTER JOIN SYS_PRSNL D ON (A.CHKR_ID = D.PRSNL_ID)) " +
         "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.CHKR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
         "LEFT OUTER JOIN SYS_PRSNL F ON (A.ACCK_ID = F.PRSNL_ID)) " +
         "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.ACCK_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT A1 ON (A.CPD_DOC_UNIT_ID = A1.UNIT_ID))";
  /**
   * Line select, also without WHERE. All joins are outer, so a CAV_DTL row is returned even when
   * its CA_ID matches no CA row, with null account fields. CA_UNIT_NUM comes from SYS_UNIT_OWNER
   * and is scoped to the line's unit.
   */
  private final static String voucherLineQuery =
    "SELECT A.CA_ID, B.CA_TYPE, B.CA_UNIT_ID, D.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, " +
         "A.BND_DOC_TYPE, A.BND_DOC_UNIT_ID, A.BND_DOC_NUM, " +
         "A.LINE_NUM, A.DB_VAL, A.CR_VAL, A.REMARKS FROM (((CAV_DTL A " +
         "LEFT OUTER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT C ON (B.CA_UNIT_ID = C.UNIT_ID)) " +
         "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.CA_UNIT_ID = D.UNIT_ID AND B.UNIT_ID = D.OWNER_ID))";

  /**
   * Builds empty record sets whose columns match voucherQuery and voucherLineQuery. A caller may
   * pass its own array, and a null slot skips that query. generatePartnerVouchers passes three
   * slots, of which only the first two are used.
   */
  public boolean getStructure(VariantHolder<Object> result,
                              VariantHolder<String> message) throws RemoteException {
    try {
      // With no array supplied, two fresh TransientRecordSets are created and returned through
      // result.
      if (result.value == null)
        result.value = new RecordSet[] {new TransientRecordSet(),
                                        new TransientRecordSet()};
      RecordSet recordset = ((RecordSet[]) result.value)[0];
      RecordSet dtlrs = ((RecordSet[]) result.value)[1];

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      // "1 = 2" matches no row, so the query returns only column metadata, which loadFromResultSet
      // turns into field definitions. Adding a column to voucherQuery therefore changes the
      // structure automatically.
      statement.prepare(voucherQuery + " WHERE 1 = 2");
      ResultSet rs = statement.executeQuery();
      if (recordset != null)
        RecordSetHelper.loadFromResultSet(rs, recordset);

      if (dtlrs != null) {
        statement.prepare(voucherLineQuery + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), dtlrs);
      }
      statement.close();

      return true;
    }
    catch (Exception e) {
      // Errors go back through message with a false return. No rollback is marked because nothing
      // was written.
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  /**
   * The key is Object[]{unitId, cavNum}. It returns true only when the header exists. Lines are
   * loaded whenever a line set is supplied, even if the header is missing. A null result turns the
   * call into a pure existence test. Unlike the other methods, any exception is rethrown as
   * RemoteException, which workflow methods that end with get then catch and treat as failure.
   */
  public boolean get(Object key,
                     VariantHolder<Object> result,
                     VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      // When the holder is present but empty, fresh sets are allocated. Otherwise the caller's
      // sets are filled in place.
      if (result != null && result.value == null)
        result.value = new RecordSet[] {new TransientRecordSet(),
                                        new TransientRecordSet()};
      RecordSet headerSet = result != null ? ( (RecordSet[]) result.value)[0] : null;
      RecordSet lineSet = result != null ? ( (RecordSet[]) result.value)[1] : null;
      boolean retval = true;

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare(voucherQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      ResultSet rs = statement.executeQuery();
      // Existence is taken from the header row count, so a voucher without lines still counts as
      // found.
      if (headerSet != null) {
        RecordSetHelper.loadFromResultSet(rs, headerSet);
        retval = headerSet.recordCount() > 0;
      }
      else
        retval = rs.next();

      if (lineSet != null) {
        statement.prepare(voucherLineQuery +
                          " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("CAV_NUM", cavNum);
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), lineSet);
      }

      // The message is set only on a miss. It uses the DataModel caption for CAV and the voucher
      // number as the two format arguments.
      if (!retval)
        message.value = MessageFormat.format(DataModel.getDefault()
                                             .getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                             DataModel.getDefault().getCaption("CAV"),
                                             cavNum);

      statement.close();

      return retval;
    }
    catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists for the session's own OWNER_ID. Because that equals the id listMonitored compares
   * against, its monitoring check never triggers on this path.
   */
  public boolean list(Object filter,
                      VariantHolder<Object> result,
                      VariantHolder<String> message) throws RemoteException {
    return listMonitored( (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("OWNER_ID"),
                         filter,
                         result,
                         message);
  }

  /**
   * The key may be null, or {unitId, cavNum} with either part null. The dataset is
   * DeltaRecordSet[]{header, lines}. The header must hold exactly one record in delta state 1, and
   * anything else raises IllegalArgumentException, which is reported through message. The steps
   * run in this order: resolve the unit, check monitoring and permission, pick a number, stamp
   * server fields, save the header, save the lines, copy in the totals, and optionally return the
   * saved sets.
   */
  public boolean add(Object key,
                     Object dataset,
                     VariantHolder<Object> newKey,
                     VariantHolder<Object> newset,
                     VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = key == null ? null : (BigDecimal) ( (Object[])
          key)[0];
      String cavNum = null;
      DeltaRecordSet headerSet = ( (DeltaRecordSet[]) dataset)[0];
      DeltaRecordSet lineSet = ( (DeltaRecordSet[]) dataset)[1];

      // State 1 is the only header state accepted here; modify demands state 2 instead.
      if (headerSet.recordCount() != 1
          || headerSet.getState(0) != 1)
        throw new IllegalArgumentException();

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // A null unit means the voucher is written to the session owner's unit.
      // generatePartnerVouchers relies on this after switching OWNER_ID.
      if (unitId == null)
        unitId = ownerId;
      // A voucher for another unit needs a MonitoredAccountBookHome entry for the pair (ownerId,
      // unitId). If that lookup fails, add stops with MSG_ILLEGAL_UNIT. compareTo is used so that
      // ids equal in value but different in scale count as the same unit.
      if (unitId.compareTo(ownerId) != 0) {
        MonitoredAccountBookHome abcHome = WaiterFactory.getWaiter(
            MonitoredAccountBookHome.class);
        VariantHolder<Object> ret = new VariantHolder<Object> ();
        ret.value = new RecordSet();
        if (!abcHome.get(new Object[] {ownerId, unitId}, ret, message))
          throw new Exception(bundle.getString("MSG_ILLEGAL_UNIT"));
      }

      // The permission is checked against the target unit. On refusal, message.value already holds
      // the reason, and rethrowing it lets the catch block format it the same way as other errors.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_ADD", unitId, message))
        throw new Exception(message.value);

      // With no number supplied, the next value of the "CAV_NUM" sequence for the unit is fetched.
      // For example, a key of {u, null} receives a fresh number, while {u, "X1"} keeps "X1".
      if (key == null || ( (Object[]) key)[1] == null)
        cavNum = (String) WaiterFactory.getWaiter(
            SysRefNumberHome.class).fetch("CAV_NUM", unitId, 1);
      else
        cavNum = (String) ( (Object[]) key)[1];

      // newKey is filled before anything is saved. If a later step fails, the holder still carries
      // the key even though the transaction is rolled back.
      newKey.value = new Object[] {unitId, cavNum};

      Date date = WaiterFactory.getWaiter(
          SysInformationHome.class).now();
      // These server-controlled fields overwrite whatever the client sent: document date, operator
      // id, number, name and operation time from the session, and zero totals until the lines are
      // summed. The starting flags EFFECTIVE "F", PROGRESS "PG", SUSPENDED "F" and CANCELLED "F"
      // are exactly what the UPDATE guards in confirm, modify and remove expect to find.
      headerSet.getNewRecord(0).getField("DOC_DATE").setDate(date);
      headerSet.getNewRecord(0).getField("TTL_DB_VAL").setNumber(BigDecimal.ZERO);
      headerSet.getNewRecord(0).getField("TTL_CR_VAL").setNumber(BigDecimal.ZERO);
      headerSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
          WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      headerSet.getNewRecord(0).getField("OPR_NUM").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      headerSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
          WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      headerSet.getNewRecord(0).getField("OP_TIME").setTimestamp(date);
      headerSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
      headerSet.getNewRecord(0).getField("PROGRESS").setString("PG");
      headerSet.getNewRecord(0).getField("SUSPENDED").setString("F");
      headerSet.getNewRecord(0).getField("CANCELLED").setString("F");
      // A fiscal date sent by the client is kept. Only a null one falls back to the current time.
      if (headerSet.getNewRecord(0).getField("FSCL_DATE").isNull())
        headerSet.getNewRecord(0).getField("FSCL_DATE").setTimestamp(date);

      // One ResolveHelper serves both tables. Its table is switched to CAV_DTL below, while the
      // same connection, option and foreignKeyValues map carrying the resolved UNIT_ID and CAV_NUM
      // stay in place.
      ResolveHelper resolve = new ResolveHelper();
      resolve.db = TxUnit.getConnection();
      resolve.table = "CAV";
      resolve.option = 1;

      HashMap<String, Object> values = new HashMap<String, Object> ();
      values.put("UNIT_ID", unitId);
      values.put("CAV_NUM", cavNum);
      resolve.foreignKeyValues = values;
      resolve.save(headerSet);

      // Only the first line record has a null DB_VAL or CR_VAL replaced by zero. Any other lines
      // are saved exactly as sent.
      if (lineSet.recordCount() > 0) {
        if (lineSet.getNewRecord(0).getField("DB_VAL").isNull())
          lineSet.getNewRecord(0).getField("DB_VAL").setNumber(BigDecimal.ZERO);
        if (lineSet.getNewRecord(0).getField("CR_VAL").isNull())
          lineSet.getNewRecord(0).getField("CR_VAL").setNumber(BigDecimal.ZERO);

        resolve.table = "CAV_DTL";
        resolve.save(lineSet);
        // After the lines are saved, aggregate is asked for the DB_VAL and CR_VAL figures feeding
        // TTL_DB_VAL and TTL_CR_VAL on CAV. The results come back in argument order, totals[0] for
        // debits and totals[1] for credits, and are copied into the header record so the returned
        // sets carry them.
        Object[] totals = resolve.aggregate(new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0, "DB_VAL",
                                        "TTL_DB_VAL")
            , new ResolveHelper.Aggregate(0, "CR_VAL",
                                          "TTL_CR_VAL")
        }, "CAV");
        // The check at the top already guarantees one header record, so this branch always runs
        // when there are lines. With no lines, both totals stay at the zero set above.
        if (headerSet.recordCount() == 1) {
          headerSet.getNewRecord(0).getField("TTL_DB_VAL").setNumber( ( (
              BigDecimal) totals[0]));
          headerSet.getNewRecord(0).getField("TTL_CR_VAL").setNumber( ( (
              BigDecimal) totals[1]));
        }
      }

      // newset is optional; generatePartnerVouchers passes null. When it is given, both sets are
      // returned, even an empty line set.
      if (newset != null) {
        DeltaRecordSet[] newsets = new DeltaRecordSet[] {new DeltaRecordSet(),
                                   new DeltaRecordSet()};
        RecordSetHelper.saveToDeltaRecordSet(headerSet, newsets[0]);
        RecordSetHelper.saveToDeltaRecordSet(lineSet, newsets[1]);
        newset.value = newsets;
      }

      return true;
    }
    catch (Exception e) {
      // Any failure marks the transaction for rollback, so the header and lines saved earlier in
      // this call are undone together.
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The header must hold one record in delta state 2. The order of steps is: permission, optional
   * key change, monitoring check on the resulting unit, a guard that the voucher is still "PG" and
   * not cancelled, then saving the header and lines and recomputing totals as add does.
   */
  public boolean modify(Object key,
                        Object dataset,
                        VariantHolder<Object> newKey,
                        VariantHolder<Object> newset,
                        VariantHolder<String> message) throws RemoteException {
    try {
      DeltaRecordSet headerSet = ( (DeltaRecordSet[]) dataset)[0];
      DeltaRecordSet lineSet = ( (DeltaRecordSet[]) dataset)[1];
      if (headerSet.recordCount() != 1 ||
          headerSet.getState(0) != 2)
        throw new IllegalArgumentException();

      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      // The permission is checked against the unit in the original key, before any renaming.
      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_MODIFY", unitId, message))
        throw new Exception(message.value);

      ResolveHelper resolve = new ResolveHelper();
      resolve.db = TxUnit.getConnection();

      // A null newKey means the key does not change. Every step after this point reads the unit
      // and number from newKey.value.
      if (newKey.value == null)
        newKey.value = key;
      else {
        BigDecimal newUnitId = (BigDecimal) ( (Object[]) newKey.value)[0];
        String newCAVNum = (String) ( (Object[]) newKey.value)[1];
        // compareTo compares by value, so a unit of 1 and 1.0 counts as unchanged, whereas
        // BigDecimal.equals would call them different. Only a real change in unit or number
        // triggers changeKey, which is given CAV_DTL as a child table.
        if ( ( (BigDecimal) ( (Object[]) key)[0]).compareTo(newUnitId) != 0 ||
            ! ( (String) ( (Object[]) key)[1]).equals(newCAVNum)) {
          resolve.table = "CAV";
          resolve.childTables = new String[] {"CAV_DTL"};
          resolve.changeKey(key, newKey.value);
          // childTables is cleared so the header and line saves below run with no child tables
          // set.
          resolve.childTables = null;
        }
      }

      unitId = (BigDecimal) ( (Object[]) newKey.value)[0];
      String cavNum = (String) ( (Object[]) newKey.value)[1];

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      if (unitId.compareTo(ownerId) != 0) {
        MonitoredAccountBookHome abcHome = WaiterFactory.getWaiter(
            MonitoredAccountBookHome.class);
        VariantHolder<Object> ret = new VariantHolder<Object> ();
        ret.value = new RecordSet();
        if (!abcHome.get(new Object[] {ownerId, unitId}, ret, message))
          throw new Exception(bundle.getString("MSG_ILLEGAL_UNIT"));
      }

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      // PROGRESS = PROGRESS writes nothing. The statement exists for its row count, which is 1
      // only while the voucher under the new key is "PG" and not cancelled. Any other count
      // rejects the edit. If the key was renamed above, the rejection's rollback undoes the rename
      // as well.
      statement.prepare(
          "UPDATE CAV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
          "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      resolve.table = "CAV";
      resolve.option = 1;

      HashMap<String, Object> values = new HashMap<String, Object> ();
      values.put("UNIT_ID", unitId);
      values.put("CAV_NUM", cavNum);
      resolve.foreignKeyValues = values;
      resolve.save(headerSet);

      // Lines get the same defaults and total recomputation as in add, so totals always reflect
      // the saved CAV_DTL rows, not the client's figures.
      if (lineSet.recordCount() > 0) {
        if (lineSet.getNewRecord(0).getField("DB_VAL").isNull())
          lineSet.getNewRecord(0).getField("DB_VAL").setNumber(BigDecimal.ZERO);
        if (lineSet.getNewRecord(0).getField("CR_VAL").isNull())
          lineSet.getNewRecord(0).getField("CR_VAL").setNumber(BigDecimal.ZERO);

        resolve.table = "CAV_DTL";
        resolve.save(lineSet);
        Object[] totals = resolve.aggregate(new ResolveHelper.Aggregate[] {
            new ResolveHelper.Aggregate(0, "DB_VAL",
                                        "TTL_DB_VAL")
            , new ResolveHelper.Aggregate(0, "CR_VAL",
                                          "TTL_CR_VAL")
        }, "CAV");
        if (headerSet.recordCount() == 1) {
          headerSet.getNewRecord(0).getField("TTL_DB_VAL").setNumber( ( (
              BigDecimal) totals[0]));
          headerSet.getNewRecord(0).getField("TTL_CR_VAL").setNumber( ( (
              BigDecimal) totals[1]));
        }
      }

      // Unlike add, newset is required here and is always filled.
      DeltaRecordSet[] newsets = new DeltaRecordSet[] {new DeltaRecordSet(),
                                 new DeltaRecordSet()};
      RecordSetHelper.saveToDeltaRecordSet(headerSet, newsets[0]);
      RecordSetHelper.saveToDeltaRecordSet(lineSet, newsets[1]);
      newset.value = newsets;

      statement.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a voucher only while it is "PG" or "CN" and not cancelled. The monitoring check runs
   * before the permission check, the reverse of add. removeByKey deletes the CAV row together with
   * its CAV_DTL children, and an audit entry is written afterwards.
   */
  public boolean remove(Object key, VariantHolder<String> message) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      if (unitId.compareTo(ownerId) != 0) {
        MonitoredAccountBookHome abcHome =
            WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
        VariantHolder<Object> ret = new VariantHolder<Object> ();
        ret.value = new RecordSet();
        if (!abcHome.get(new Object[] {ownerId, unitId}, ret, message))
          throw new Exception(bundle.getString("MSG_ILLEGAL_UNIT"));
      }
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_DELETE", unitId, message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      // This is the same no-op guard as in modify, but it admits two progress values through the
      // IN list, and the row count must be exactly 1.
      statement.prepare("UPDATE CAV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() != 1)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      ResolveHelper resolve = new ResolveHelper();
      resolve.db = TxUnit.getConnection();
      resolve.table = "CAV";
      resolve.childTables = new String[] {"CAV_DTL"};
      resolve.removeByKey(key);

      // The audit profile holds the session's OWNER_CODE, not the deleted voucher's unit code.
      // These differ when a monitored unit's voucher is deleted.
      Object[] profile = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_DELETE", profile);

      statement.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves a voucher from "PG" to "CN" if it is not cancelled. Only the permission is checked here,
   * with no monitoring lookup. A broadcast then announces the change. With a non-null result, the
   * voucher is re-read through the home lookup, and that read's return value becomes this method's
   * result.
   */
  public boolean confirm(Object key,
                         VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_CONFIRM", unitId, message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "PG");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CN");
      // Zero affected rows means the voucher is not in "PG" or is cancelled. The same rejection
      // pattern, == 0, is used by every later workflow step.
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      SysMessageHome msgHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      // The broadcast passes the unit twice, the number as its only parameter, and a locator
      // string. For unit 12 and number V001, the locator is "UNIT_ID=12;CAV_NUM=V001".
      msgHome.broadcast("CURRENT_ACCOUNT_VOUCHER_CONFIRMED", unitId, unitId,
                        new Object[] {cavNum},
                        "UNIT_ID=" + unitId + ";" + "CAV_NUM=" + cavNum);

      statement.close();

      // The refresh goes through WaiterFactory rather than this.get. A RemoteException thrown by
      // get is caught below and rolls back the confirmation that already succeeded. A get that
      // returns false (not found) returns false without a rollback.
      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key,
                                                result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses confirm, moving "CN" back to "PG" when not cancelled. It sends no broadcast and
   * writes no audit entry.
   */
  public boolean redo(Object key,
                      VariantHolder<Object> result,
                      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_REDO", unitId, message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "PG");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key,
                                                result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves "CN" to "CK". It sets EFFECTIVE "T" and records the current user and time as checker. It
   * requires the voucher to be neither suspended nor cancelled.
   */
  public boolean check(Object key,
                       VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_CHECK", unitId, message))
        throw new Exception(message.value);

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, " +
                        "CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "CN");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CK");
      statement.setString("NEW_EFFECTIVE", "T");
      statement.setBigDecimal("CHKR_ID",
                              (BigDecimal) WaiterFactory.getSession().getContext().
                              getTopic("USER_ID"));
      // The java.util.Date from SysInformationHome is converted to a JDBC Timestamp using its
      // millisecond value, so the time of day is kept.
      statement.setTimestamp("CHK_TIME", new java.sql.Timestamp(now.getTime()));
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      SysMessageHome msgHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      msgHome.broadcast("CURRENT_ACCOUNT_VOUCHER_CHECKED", unitId, unitId,
                        new Object[] {cavNum},
                        "UNIT_ID=" + unitId + ";" + "CAV_NUM=" + cavNum);

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_CHECK", profile);

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key,
                                                result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check, moving "CK" back to "CN", clearing checker and check time, and setting
   * EFFECTIVE back to "F". Like check, it refuses suspended or cancelled vouchers.
   */
  public boolean uncheck(Object key,
                         VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_UNCHECK", unitId, message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, " +
                        "CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "CK");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CN");
      statement.setString("NEW_EFFECTIVE", "F");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_UNCHECK", profile);

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key,
                                                result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets SUSPENDED "T" for any progress except "PS", if the voucher is not already suspended or
   * cancelled. While suspended, check, uncheck and post are refused because their guards require
   * SUSPENDED "F". Confirm, redo, modify and remove do not test that flag.
   */
  public boolean suspend(Object key,
                         VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_SUSPEND", unitId, message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare(
          "UPDATE CAV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
          "AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "PS");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_SUSPENDED", "T");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_SUSPEND", profile);

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key,
                                                result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Clears SUSPENDED from "T" to "F". It has no progress or cancellation condition, so a cancelled
   * voucher can still be resumed.
   */
  public boolean resume(Object key,
                        VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_RESUME", unitId, message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare(
          "UPDATE CAV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
          "AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("SUSPENDED", "T");
      statement.setString("NEW_SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_RESUME", profile);

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key,
                                                result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Sets CANCELLED "T" when the progress is "PG", "CN" or "CK". Nothing in this class clears the
   * flag again. Every guard that requires CANCELLED "F" then refuses the voucher.
   */
  public boolean abolish(Object key,
                         VariantHolder<Object> result,
                         VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_ABOLISH", unitId, message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROG_1", "PG");
      statement.setString("PROG_2", "CN");
      statement.setString("PROG_3", "CK");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_CANCELLED", "T");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_ABOLISH", profile);

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key,
                                                result, message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves "CK" to "PS", sets EFFECTIVE "T", and records the current user as ACCK_ID with the
   * posting time. It then books every line according to CA_VAL_FORM and may generate partner
   * vouchers. After that it runs the registered wedge, broadcasts and audits. Any booking failure
   * throws, so the status change and all earlier bookings roll back together.
   */
  public boolean post(Object key,
                      VariantHolder<Object> result,
                      VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_POST", unitId, message))
        throw new Exception(message.value);

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).now();

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = :ACCK_ID, " +
                        "POST_TIME = :POST_TIME WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "CK");
      statement.setString("SUSPENDED", "F");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "PS");
      statement.setString("NEW_EFFECTIVE", "T");
      statement.setBigDecimal("ACCK_ID",
                              (BigDecimal) WaiterFactory.getSession().getContext().
                              getTopic("USER_ID"));
      statement.setTimestamp("POST_TIME", new java.sql.Timestamp(now.getTime()));
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_POST"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      // The header is re-read after the update, in the same transaction, to obtain the booking
      // parameters. prepare on the same NamedStatement replaces the earlier UPDATE text.
      statement.prepare(voucherQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      ResultSet rs = statement.executeQuery();
      // The result of next() is not checked. The UPDATE above has just matched this very row, so
      // it exists.
      rs.next();
      java.sql.Date businessDate = rs.getDate("FSCL_DATE");
      String caValForm = rs.getString("CA_VAL_FORM");
      boolean isMemo = BoolStr.getBoolean(rs.getString("IS_MEMO"));
      String caTxType = rs.getString("CA_TX_TYPE");
      String caTxKind = rs.getString("CA_TX_KIND");
      String cpdDocNum = rs.getString("CPD_DOC_NUM");

      statement.prepare(voucherLineQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      rs = statement.executeQuery();

      CurrentAccountBookerHome caBookerHome = WaiterFactory.getWaiter(
          CurrentAccountBookerHome.class);
      // Dispatch on CA_VAL_FORM: "FZ" calls freeze, "AC" calls accredit, "BL" calls
      // updateMemoBalance or updateBalance depending on IS_MEMO, and "PG" calls updatePending. Any
      // other value books nothing. Every call receives the voucher unit, the line's CA_ID,
      // FSCL_DATE, "CAV" with the voucher key, the transaction kind and type, and the line
      // amounts. Only freeze and accredit also receive the line's bound-document fields.
      if (caValForm.equals("FZ")) {
        while (rs.next()) {
          // Amounts pass through getDouble and BigDecimal.valueOf. A SQL NULL reads as 0 and
          // arrives as 0.0, and valueOf uses the double's shortest decimal text, so a stored 0.10
          // arrives as 0.1.
          if (!caBookerHome.freeze(unitId, rs.getBigDecimal("CA_ID"),
                                   businessDate, "CAV", unitId,
                                   cavNum, caTxKind, caTxType,
                                   BigDecimal.valueOf(rs.getDouble("DB_VAL")),
                                   BigDecimal.valueOf(rs.getDouble("CR_VAL")),
                                   rs.getString("BND_DOC_TYPE"),
                                   rs.getBigDecimal("BND_DOC_UNIT_ID"),
                                   rs.getString("BND_DOC_NUM"),
                                   rs.getString("REMARKS"), message))
            throw new Exception(message.value);
        }
      }
      else if (caValForm.equals("AC")) {
        while (rs.next()) {
          if (!caBookerHome.accredit(unitId, rs.getBigDecimal("CA_ID"),
                                     businessDate, "CAV", unitId,
                                     cavNum, caTxKind, caTxType,
                                     BigDecimal.valueOf(rs.getDouble("DB_VAL")),
                                     BigDecimal.valueOf(rs.getDouble("CR_VAL")),
                                     rs.getString("BND_DOC_TYPE"),
                                     rs.getBigDecimal("BND_DOC_UNIT_ID"),
                                     rs.getString("BND_DOC_NUM"),
                                     rs.getString("REMARKS"), message))
            throw new Exception(message.value);
        }
      }
      else if (caValForm.equals("BL")) {
        if (isMemo) {
          while (rs.next()) {
            if (!caBookerHome.updateMemoBalance(unitId, rs.getBigDecimal("CA_ID"),
                                                businessDate, "CAV",
                                                unitId, cavNum, caTxKind, caTxType,
                                                BigDecimal.valueOf(rs.getDouble("DB_VAL")),
                                                BigDecimal.valueOf(rs.getDouble("CR_VAL")),
                                                rs.getString("REMARKS"), message))
              throw new Exception(message.value);
          }
        }
        else {
          while (rs.next()) {
            if (!caBookerHome.updateBalance(unitId, rs.getBigDecimal("CA_ID"),
                                            businessDate, "CAV",
                                            unitId, cavNum, caTxKind, caTxType,
                                            BigDecimal.valueOf(rs.getDouble("DB_VAL")),
                                            BigDecimal.valueOf(rs.getDouble("CR_VAL")),
                                            rs.getString("REMARKS"), message))
              throw new Exception(message.value);
          }
        }
      }
      else if (caValForm.equals("PG")) {
        while (rs.next()) {
          if (!caBookerHome.updatePending(unitId, rs.getBigDecimal("CA_ID"),
                                          businessDate, "CAV",
                                          unitId, cavNum, caTxKind, caTxType,
                                          BigDecimal.valueOf(rs.getDouble("DB_VAL")),
                                          BigDecimal.valueOf(rs.getDouble("CR_VAL")),
                                          rs.getString("REMARKS"), message))
            throw new Exception(message.value);
        }
      }

      // Only a voucher with no counterpart reference spawns partner vouchers. Vouchers created by
      // generatePartnerVouchers carry this voucher's number in CPD_DOC_NUM, so posting them does
      // not recurse any further.
      if (cpdDocNum == null || cpdDocNum.length() == 0)
        generatePartnerVouchers(unitId, cavNum, false);

      // Runs whatever is registered under this method's fully qualified name, passing the key. It
      // runs after booking and before the broadcast, so an exception from it still rolls back the
      // whole post.
      WedgeManager.run(
          "com.jalratro.crosslink.finance.currentaccounting.waiter.CurrentAccountVoucherWaiter.post",
          key);

      SysMessageHome msgHome = WaiterFactory.getWaiter(
          SysMessageHome.class);
      msgHome.broadcast("CURRENT_ACCOUNT_VOUCHER_POSTED", unitId, unitId,
                        new Object[] {cavNum},
                        "UNIT_ID=" + unitId + ";" + "CAV_NUM=" + cavNum);

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_POST",
          profile);

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key, result,
                                                message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves "PS" back to "CK", sets EFFECTIVE "F", and clears ACCK_ID and POST_TIME. Unlike post,
   * the guard does not test SUSPENDED. It then reverses each line's booking and, for source
   * vouchers, creates reversing partner vouchers. It writes an audit entry but sends no broadcast.
   */
  public boolean unpost(Object key,
                        VariantHolder<Object> result,
                        VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      if (! WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "CURRENT_ACCOUNT_VOUCHER_UNPOST", unitId, message))
        throw new Exception(message.value);

      // SysInformationHome.date() supplies the date for defreeze and revoke. The balance and
      // pending reversals below use the voucher's FSCL_DATE instead.
      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).date();

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, ACCK_ID = NULL, " +
                        "POST_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "PS");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CK");
      statement.setString("NEW_EFFECTIVE", "F");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      statement.prepare(voucherQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      ResultSet rs = statement.executeQuery();
      rs.next();
      java.sql.Date businessDate = rs.getDate("FSCL_DATE");
      String caValForm = rs.getString("CA_VAL_FORM");
      boolean isMemo = BoolStr.getBoolean(rs.getString("IS_MEMO"));
      String caTxType = rs.getString("CA_TX_TYPE");
      String caTxKind = rs.getString("CA_TX_KIND");
      String cpdDocNum = rs.getString("CPD_DOC_NUM");

      // The header result set is closed before the statement is re-prepared for the line query.
      rs.close();

      statement.prepare(voucherLineQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      rs = statement.executeQuery();

      // The "UNPOSTING" environment entry is registered only when it is absent, and the finally
      // block removes it only in that case. A nested call therefore leaves an outer caller's entry
      // in place. The entry stays set during the reversing bookings and the partner-voucher
      // generation.
      Object env = WaiterFactory.getEnv("UNPOSTING");
      try {
        if (env == null)
          WaiterFactory.registerEnv("UNPOSTING", Boolean.TRUE);

      CurrentAccountBookerHome caBookerHome = WaiterFactory.getWaiter(
          CurrentAccountBookerHome.class);
      if (caValForm.equals("FZ")) {
        while (rs.next()) {
          // defreeze and revoke take only the account, date, document key, kind, type and remarks.
          // They receive no amounts, unlike the balance and pending branches.
          if (!caBookerHome.defreeze(unitId, rs.getBigDecimal("CA_ID"), now,
                                     "CAV", unitId, cavNum, caTxKind,
                                     caTxType, rs.getString("REMARKS"), message))
            throw new Exception(message.value);
        }
      }
      else if (caValForm.equals("AC")) {
        while (rs.next()) {
          if (!caBookerHome.revoke(unitId, rs.getBigDecimal("CA_ID"), now,
                                   "CAV", unitId, cavNum, caTxKind,
                                   caTxType, rs.getString("REMARKS"), message))
            throw new Exception(message.value);
        }
      }
      else if (caValForm.equals("BL")) {
        if (isMemo) {
          while (rs.next()) {
            // The reversal posts the same line amounts negated. A line of DB 100, CR 0 is booked
            // as -100.0 and 0.0, because a BigDecimal zero stays zero when negated.
            if (!caBookerHome.updateMemoBalance(unitId, rs.getBigDecimal("CA_ID"),
                                                businessDate, "CAV",
                                                unitId, cavNum, caTxKind, caTxType,
                                                BigDecimal.valueOf(rs.getDouble("DB_VAL")).
                                                negate(),
                                                BigDecimal.valueOf(rs.getDouble("CR_VAL")).
                                                negate(),
                                                rs.getString("REMARKS"), message))
              throw new Exception(message.value);
          }
        }
        else {
          while (rs.next()) {
            if (!caBookerHome.updateBalance(unitId, rs.getBigDecimal("CA_ID"),
                                            businessDate, "CAV",
                                            unitId, cavNum, caTxKind, caTxType,
                                            BigDecimal.valueOf(rs.getDouble("DB_VAL")).
                                            negate(),
                                            BigDecimal.valueOf(rs.getDouble("CR_VAL")).
                                            negate(),
                                            rs.getString("REMARKS"), message))
              throw new Exception(message.value);
          }
        }
      }
      else if (caValForm.equals("PG")) {
        while (rs.next()) {
          if (!caBookerHome.updatePending(unitId, rs.getBigDecimal("CA_ID"),
                                          businessDate, "CAV",
                                          unitId, cavNum, caTxKind, caTxType,
                                          BigDecimal.valueOf(rs.getDouble("DB_VAL")).
                                          negate(),
                                          BigDecimal.valueOf(rs.getDouble("CR_VAL")).
                                          negate(),
                                          rs.getString("REMARKS"), message))
            throw new Exception(message.value);
        }
      }
      rs.close();

      // Reversal does not touch the partner vouchers created at posting time. It creates and
      // processes new ones with negated amounts.
      if (cpdDocNum == null || cpdDocNum.length() == 0){
        generatePartnerVouchers(unitId, cavNum, true);
      }
      }finally{
        if (env == null)
          WaiterFactory.deregisterEnv("UNPOSTING");
      }

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_UNPOST", profile);

      statement.close();

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key, result,
                                                message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  // Creates the counterpart vouchers in the partner units' books; reverse negates the amounts.
  private void generatePartnerVouchers(BigDecimal unitId,
                                       String cavNum,
                                       boolean reverse) throws Exception {

    // The session owner is saved so the finally block can restore it after the loop has switched
    // OWNER_ID to each target unit.
    BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");

    SysUserPaHome userPaHome = WaiterFactory.getWaiter(
        SysUserPaHome.class);
    // The passkey is granted for the nested add, confirm, check and post calls. It is revoked
    // afterwards only if the session did not already hold one, so an outer grant survives.
    boolean hadPasskey = userPaHome.hasPasskey();
    try {
      userPaHome.grantPasskey();

      SysParameterHome paramHome = WaiterFactory.getWaiter(
          SysParameterHome.class);
      AccountBookHome abHome = WaiterFactory.getWaiter(
          AccountBookHome.class);
      CurrentAccountHome caHome = WaiterFactory.getWaiter(
          CurrentAccountHome.class);
      CurrentAccountVoucherHome cavHome = WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class);
      VariantHolder<String> message = new VariantHolder<String> ();
      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      DeltaRecordSet cavds = new DeltaRecordSet();
      DeltaRecordSet cavdtlds = new DeltaRecordSet();

      VariantHolder<Object> cavStruct = new VariantHolder<Object> ();
      // Three slots are passed and getStructure fills the first two. cavrs and cavdtlrs then act
      // as empty templates that every generated voucher appends to, and both are cleared at the
      // end of each pass.
      cavStruct.value = new RecordSet[] {
          new RecordSet(), new RecordSet(),
          new RecordSet()};
      if (!cavHome.getStructure(cavStruct, message))
        throw new RemoteException(message.value);

      RecordSet cavrs = ( (RecordSet[]) cavStruct.value)[0];
      RecordSet cavdtlrs = ( (RecordSet[]) cavStruct.value)[1];

      // These header fields of the source voucher are copied unchanged into each partner voucher.
      statement.prepare("SELECT CAV_TYPE, CA_VAL_FORM, IS_MEMO, CA_TX_KIND, " +
                        "CA_TX_TYPE, FSCL_DATE, EXPD_DATE FROM CAV WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String cavType = rs.getString("CAV_TYPE");
      String caValForm = rs.getString("CA_VAL_FORM");
      String isMemo = rs.getString("IS_MEMO");
      String caTxKind = rs.getString("CA_TX_KIND");
      String caTxType = rs.getString("CA_TX_TYPE");
      java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
      java.sql.Date expdDate = rs.getDate("EXPD_DATE");
      rs.close();

      RecordSet rs1 = new RecordSet();
      // Because the join with CA is INNER, lines whose CA_ID has no CA row produce no partner
      // voucher. Each remaining line supplies the account's unit, its optional end unit, and the
      // amounts and remarks.
      statement.prepare(
          "SELECT B.CA_UNIT_ID, B.END_UNIT_ID " +
          ", A.DB_VAL, A.CR_VAL, A.REMARKS " +
          "FROM CAV_DTL A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs1);

      // The statement is closed before the loop. Each nested call opens its own statements.
      statement.close();

      for (int i = 0; i < rs1.recordCount(); i++) {
        BigDecimal caUnitId = rs1.getRecord(i).getField("CA_UNIT_ID").getNumber();
        BigDecimal endUnitId = null;
        // When an end unit is set, the account unit's book is looked up. If AB_STATUS is present
        // and not "C", the account unit must be monitored by the source unit, or generation
        // aborts. If the book lookup itself fails, this check is skipped.
        if (!rs1.getRecord(i).getField("END_UNIT_ID").isNull()) {
          endUnitId = rs1.getRecord(i).getField("END_UNIT_ID").getNumber();

          VariantHolder<Object> abcExList = new VariantHolder<Object> ();
          abcExList.value = new RecordSet[] {new RecordSet(), null, null};
          MonitoredAccountBookHome abcHome = WaiterFactory.getWaiter(
              MonitoredAccountBookHome.class);
          VariantHolder<Object> abcDs = new VariantHolder<Object> ();
          abcDs.value = new RecordSet();

          if (abHome.get(caUnitId, abcExList, message)) {
            RecordSet abc = ( (RecordSet[]) abcExList.value)[0];
            if (!abc.getRecord(0).getField("AB_STATUS").isNull() &&
                !abc.getRecord(0).getField("AB_STATUS").getString().equals("C")
                && !abcHome.get(new Object[] {unitId, caUnitId}, abcDs, message)) {
              throw new Exception(bundle.getString(
                  "MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED"));
            }
          }
        }

        // Each line yields up to three partner vouchers. Take a line of DB 100, CR 0 in unit U,
        // with account unit P and end unit E. Entry 0: P books DB 0, CR 100 against U. Entry 1: P
        // books DB 100, CR 0 against E. Entry 2: E books DB 0, CR 100 against P. Entries 1 and 2
        // exist only when E is set.
        BigDecimal[] collectiveUnitIds = new BigDecimal[] {null, null, null};
        BigDecimal[] livingUnitIds = new BigDecimal[] {null, null, null};
        boolean[] swaps = new boolean[] {false, false, false};

        collectiveUnitIds[0] = caUnitId;
        livingUnitIds[0] = unitId;
        swaps[0] = true;

        if (endUnitId != null) {
          collectiveUnitIds[1] = caUnitId;
          livingUnitIds[1] = endUnitId;
          swaps[1] = false;
          collectiveUnitIds[2] = endUnitId;
          livingUnitIds[2] = caUnitId;
          swaps[2] = true;
        }

        for (int j = 0; j < collectiveUnitIds.length; j++) {
          BigDecimal cantonUnitId = collectiveUnitIds[j];
          BigDecimal localUnitId = livingUnitIds[j];
          boolean swap = swaps[j];
          // Slots left null when there is no end unit are skipped.
          if (cantonUnitId == null || localUnitId == null)
            continue;

          // cavStruct is reused as a scratch holder for book and account lookups. The templates
          // were already taken out into cavrs and cavdtlrs above.
          cavStruct.value = new RecordSet[] {new RecordSet(), null, null};
          if (!abHome.get(cantonUnitId, cavStruct, message))
            throw new Exception(message.value);
          RecordSet abcRecordSet = ( (RecordSet[]) cavStruct.value)[0];
          // Target units whose book has no FSCL_UNIT_ID or no AB_STATUS are skipped silently.
          if (abcRecordSet.getRecord(0).getField("FSCL_UNIT_ID").isNull() ||
              abcRecordSet.getRecord(0).getField("AB_STATUS").isNull())
            continue;

          // OWNER_ID is switched before the parameter read and the add call. add's null key then
          // makes the target unit the voucher's unit.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              cantonUnitId);

          // When CURRENT_ACCOUNT_VOUCHER_AUTO_GENERATE_FROM_PARTNER is not true, this target is
          // skipped and nothing is written for it.
          if (!BoolStr.getBoolean(paramHome.getValue("CURRENT_ACCOUNT_VOUCHER_AUTO_GENERATE_FROM_PARTNER")))
            continue;

          cavStruct.value = new RecordSet();
          // If the target unit has no account for the other unit, the target is skipped without
          // error. Otherwise the first returned record's CA_ID becomes the partner line's account.
          if (!caHome.getByUnit(cantonUnitId, localUnitId, null, cavStruct, message))
            continue;

          BigDecimal caId = ( (RecordSet) cavStruct.value).getRecord(0).getField("CA_ID").getNumber();

          Record cavRec = cavrs.append();
          cavRec.getField("CAV_TYPE").setString(cavType);
          cavRec.getField("IS_MEMO").setString(isMemo);
          cavRec.getField("CA_VAL_FORM").setString(caValForm);
          cavRec.getField("CA_TX_KIND").setString(caTxKind);
          cavRec.getField("CA_TX_TYPE").setString(caTxType);
          cavRec.getField("CPD_DOC_TYPE").setString("CAV");
          cavRec.getField("CPD_DOC_UNIT_ID").setNumber(unitId);
          cavRec.getField("CPD_DOC_NUM").setString(cavNum);
          cavRec.getField("FSCL_DATE").setDate(fsclDate);
          cavRec.getField("EXPD_DATE").setDate(expdDate);

          Record cavdtlRec = cavdtlrs.append();
          cavdtlRec.getField("CA_ID").setNumber(caId);
          // Every partner voucher has exactly one line, numbered 1, regardless of how many lines
          // the source voucher had.
          cavdtlRec.getField("LINE_NUM").setNumber(BigDecimal.ONE);
          cavdtlRec.getField("DB_VAL").setNumber(rs1.getRecord(i).getField(swap ? "CR_VAL" : "DB_VAL").getNumber());
          cavdtlRec.getField("CR_VAL").setNumber(rs1.getRecord(i).getField(swap ? "DB_VAL" : "CR_VAL").getNumber());
          // Negation is applied after the swap. With reverse set, entry 0 of the example becomes
          // DB 0, CR -100.
          if (reverse){
            cavdtlRec.getField("DB_VAL").setNumber(cavdtlRec.getField("DB_VAL").getNumber().negate());
            cavdtlRec.getField("CR_VAL").setNumber(cavdtlRec.getField("CR_VAL").getNumber().negate());
          }
          cavdtlRec.getField("REMARKS").setString(rs1.getRecord(i).getField("REMARKS").getString());

          // post commits the appended rows into the templates. saveToDeltaRecordSet then converts
          // them into the delta sets that add consumes.
          cavrs.post();
          RecordSetHelper.saveToDeltaRecordSet(cavrs, cavds);
          cavdtlrs.post();
          RecordSetHelper.saveToDeltaRecordSet(cavdtlrs, cavdtlds);

          VariantHolder<Object> keyset = new VariantHolder<Object> ();
          // add is called with a null key, so the unit comes from the switched OWNER_ID and the
          // number from the sequence. The voucher is then confirmed. If
          // CURRENT_ACCOUNT_VOUCHER_AUTO_POST_BY_PARTNER is true, it is also checked and posted.
          // The && short-circuits, so a failed check skips post and message holds the check's
          // reason.
          if (!cavHome.add(null, new DeltaRecordSet[] {cavds, cavdtlds}, keyset, null, message))
            throw new Exception(message.value);
          if (!cavHome.confirm(keyset.value, null, message))
            throw new Exception(message.value);
          if (BoolStr.getBoolean(paramHome.getValue("CURRENT_ACCOUNT_VOUCHER_AUTO_POST_BY_PARTNER")) &&
              !(cavHome.check(keyset.value, null, message) &&
                cavHome.post(keyset.value, null, message)))
            throw new Exception(message.value);

          // The templates are emptied so the next target starts from a blank record set.
          cavrs.clear();
          cavdtlrs.clear();
        }
      }
    }
    finally {
      // Runs even when generation throws, so the passkey and OWNER_ID are always put back before
      // the outer post or unpost handles the error.
      if (!hadPasskey)
        userPaHome.revokePasskey();
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
    }
  }

  /**
   * Moves "PS" to "CL" only for CA_VAL_FORM "AC" or "FZ", then defreezes or revokes each line. It
   * then closes every effective partner voucher that points back to this one, each under its own
   * unit as OWNER_ID. Finally it audits and optionally re-reads the voucher.
   */
  public boolean close(Object key,
                       VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "CURRENT_ACCOUNT_VOUCHER_CLOSE", unitId,
                               message))
        throw new Exception(message.value);

      Date now = WaiterFactory.getWaiter(
          SysInformationHome.class).date();

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      // CA_VAL_FORM is part of the WHERE clause, so "BL" and "PG" vouchers can never be closed and
      // the booking branches below cover every form that reaches them.
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND CA_VAL_FORM IN (:CA_VAL_FORM1, :CA_VAL_FORM2)");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "PS");
      statement.setString("NEW_PROGRESS", "CL");
      statement.setString("CA_VAL_FORM1", "AC");
      statement.setString("CA_VAL_FORM2", "FZ");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      statement.prepare(voucherQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String caValForm = rs.getString("CA_VAL_FORM");
      String caTxType = rs.getString("CA_TX_TYPE");
      String caTxKind = rs.getString("CA_TX_KIND");

      statement.prepare(voucherLineQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      rs = statement.executeQuery();

      CurrentAccountBookerHome caBookerHome = WaiterFactory.getWaiter(
          CurrentAccountBookerHome.class);
      if (caValForm.equals("FZ")) {
        while (rs.next())
          if (!caBookerHome.defreeze(unitId, rs.getBigDecimal("CA_ID"), now,
                                "CAV", unitId,
                                cavNum, caTxKind, caTxType,
                                rs.getString("REMARKS"), message))
            throw new Exception(message.value);
      }
      else if (caValForm.equals("AC")) {
        while (rs.next())
          if (!caBookerHome.revoke(unitId, rs.getBigDecimal("CA_ID"), now,
                              "CAV", unitId,
                              cavNum, caTxKind, caTxType,
                              rs.getString("REMARKS"), message))
            throw new Exception(message.value);
      }

      // This finds partner vouchers generated from this one that are EFFECTIVE "T" and not yet
      // "CL". A partner still in "CK", or one with form "BL", fails its own close guard. The
      // exception then aborts and rolls back this close as well.
      statement.prepare(
          "SELECT UNIT_ID, CAV_NUM FROM CAV WHERE CPD_DOC_TYPE = :CPD_DOC_TYPE AND CPD_DOC_UNIT_ID = :CPD_DOC_UNIT_ID " +
          "AND CPD_DOC_NUM = :CPD_DOC_NUM AND EFFECTIVE = :EFFECTIVE AND PROGRESS <> :PROGRESS");
      statement.setString("CPD_DOC_TYPE", "CAV");
      statement.setBigDecimal("CPD_DOC_UNIT_ID", unitId);
      statement.setString("CPD_DOC_NUM", cavNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("PROGRESS", "CL");
      RecordSet rs1 = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs1);
      statement.close();

      boolean hadPasskey = userPaHome.hasPasskey();
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      try {
        CurrentAccountVoucherHome cavHome = WaiterFactory.getWaiter(
            CurrentAccountVoucherHome.class);
        // The nested close calls run with a granted passkey and each partner's unit as OWNER_ID.
        // Each call runs its own cascade query for its own number.
        userPaHome.grantPasskey();
        for (int i = 0; i < rs1.recordCount(); i++) {
          Record rec = rs1.getRecord(i);
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              rec.getField("UNIT_ID").getNumber());
          if (!cavHome.close(new Object[] {
                             rec.getField("UNIT_ID").getNumber(),
                             rec.getField("CAV_NUM").getString()}, null, message))
            throw new
                Exception(message.value);
        }
      }
      finally {
        if (!hadPasskey)
          userPaHome.revokePasskey();
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            ownerId);
      }

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_CLOSE", profile);

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key, result,
                                                message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses close, moving "CL" back to "PS" for "AC" or "FZ" vouchers. It re-freezes or
   * re-accredits each line at FSCL_DATE, then reuses every effective closed partner voucher that
   * points back to this one. These freeze and accredit calls pass no bound-document fields, unlike
   * those in post.
   */
  public boolean reuse(Object key,
                       VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
      String cavNum = (String) ( (Object[]) key)[1];

      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "CURRENT_ACCOUNT_VOUCHER_REUSE", unitId,
                               message))
        throw new Exception(message.value);

      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      statement.prepare("UPDATE CAV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CAV_NUM = :CAV_NUM " +
                        "AND PROGRESS = :PROGRESS AND CA_VAL_FORM IN (:CA_VAL_FORM1, :CA_VAL_FORM2)");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      statement.setString("PROGRESS", "CL");
      statement.setString("NEW_PROGRESS", "PS");
      statement.setString("CA_VAL_FORM1", "AC");
      statement.setString("CA_VAL_FORM2", "FZ");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_REUSEED"),
            DataModel.getDefault().getCaption("CAV"),
            cavNum));

      statement.prepare(voucherQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      ResultSet rs = statement.executeQuery();
      rs.next();
      String caValForm = rs.getString("CA_VAL_FORM");
      java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
      String caTxType = rs.getString("CA_TX_TYPE");
      String caTxKind = rs.getString("CA_TX_KIND");

      statement.prepare(voucherLineQuery +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.CAV_NUM = :CAV_NUM");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("CAV_NUM", cavNum);
      rs = statement.executeQuery();

      CurrentAccountBookerHome caBookerHome = WaiterFactory.getWaiter(
          CurrentAccountBookerHome.class);
      if (caValForm.equals("FZ")) {
        while (rs.next())
          if (!caBookerHome.freeze(unitId, rs.getBigDecimal("CA_ID"), fsclDate,
                              "CAV", unitId, cavNum,
                              caTxKind, caTxType,
                              BigDecimal.valueOf(rs.getDouble("DB_VAL")),
                              BigDecimal.valueOf(rs.getDouble("CR_VAL")),
                              rs.getString("REMARKS"), message))
            throw new Exception(message.value);
      }
      else if (caValForm.equals("AC")) {
        while (rs.next())
          if (!caBookerHome.accredit(unitId, rs.getBigDecimal("CA_ID"), fsclDate,
                                "CAV", unitId, cavNum,
                                caTxKind, caTxType,
                                BigDecimal.valueOf(rs.getDouble("DB_VAL")),
                                BigDecimal.valueOf(rs.getDouble("CR_VAL")),
                                rs.getString("REMARKS"), message))
            throw new Exception(message.value);
      }

      // Only partners that are still "CL" are selected. A partner that cannot be reused makes the
      // nested call return false and aborts the whole operation.
      statement.prepare(
          "SELECT UNIT_ID, CAV_NUM FROM CAV WHERE CPD_DOC_TYPE = :CPD_DOC_TYPE AND CPD_DOC_UNIT_ID = :CPD_DOC_UNIT_ID " +
          "AND CPD_DOC_NUM = :CPD_DOC_NUM AND EFFECTIVE = :EFFECTIVE AND PROGRESS = :PROGRESS");
      statement.setString("CPD_DOC_TYPE", "CAV");
      statement.setBigDecimal("CPD_DOC_UNIT_ID", unitId);
      statement.setString("CPD_DOC_NUM", cavNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("PROGRESS", "CL");
      RecordSet rs1 = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs1);
      statement.close();

      boolean hadPasskey = userPaHome.hasPasskey();
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      try {
        CurrentAccountVoucherHome cavHome = WaiterFactory.getWaiter(
            CurrentAccountVoucherHome.class);
        userPaHome.grantPasskey();

        for (int i = 0; i < rs1.recordCount(); i++) {
          Record rec = rs1.getRecord(i);
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              rec.getField("UNIT_ID").getNumber());
          if (!cavHome.reuse(new Object[] {
                             rec.getField("UNIT_ID").getNumber(),
                             rec.getField("CAV_NUM").getString()}, null, message))
            throw new
                Exception(message.value);
        }
      }
      finally {
        if (!hadPasskey)
          userPaHome.revokePasskey();
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            ownerId);
      }

      Object[] profile = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cavNum};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
          "CURRENT_ACCOUNT_VOUCHER_REUSE", profile);

      return result == null ? true :
          WaiterFactory.getWaiter(
          CurrentAccountVoucherHome.class).get(key, result,
                                                message);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean enquireTodo(Object key,
                             String todoType,
                             BigDecimal[] unitIds,
                             VariantHolder<Integer> todoCount,
                             VariantHolder<String> condition,
                             VariantHolder<String> message) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) key)[1];
      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());

      ConditionTree filter = new ConditionTree();
      filter.setRoot(new ConditionJointNode("AND"));
      // Suffix selection: "TO_CONFIRM" gives "PG", "TO_CHECK" gives "CN" and "TO_POST" gives "CK".
      // For example, "X_TO_CHECK" counts "CN" vouchers. Any other suffix adds an "ISN" node on
      // PROGRESS with no value.
      if (todoType.endsWith("TO_CONFIRM")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("PG");
        filter.addChildLast(filter.getRoot(), node);
      }
      else if (todoType.endsWith("TO_CHECK")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("CN");
        filter.addChildLast(filter.getRoot(), node);
      }
      else if (todoType.endsWith("TO_POST")) {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
        node.setString("CK");
        filter.addChildLast(filter.getRoot(), node);
      }
      else {
        ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
        filter.addChildLast(filter.getRoot(), node);
      }

      ConditionLeafNode node = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING,
          "=");
      node.setString("F");
      filter.addChildLast(filter.getRoot(), node);

      ConditionLeafNode node2 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING,
          "=");
      node2.setString("F");
      filter.addChildLast(filter.getRoot(), node2);

      HashMap<String, Object> customConditions = new HashMap<String, Object> ();
      customConditions.put("filter", filter);
      // The condition tree goes in under the "filter" key, and composeSql combines it with the
      // base count query and the UNIT_ID condition.
      ProvideHelper.composeSql(statement,
                               "SELECT COUNT(*) AS CNT FROM CAV",
                               "UNIT_ID = :UNIT_ID", "", "", "", customConditions, null);
      statement.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = statement.executeQuery();
      if (rs.next())
        todoCount.value = rs.getInt("CNT");
      else
        todoCount.value = 0;

      statement.close();

      // The marshalled text of the exact filter used for the count is returned, so the count and a
      // later listing can use the same conditions.
      condition.value = new String(filter.marshal());
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Lists headers of the given unit, ordered by CAV_NUM and narrowed by the client filter. A unit
   * other than the session owner must be monitored by it. The VIEW permission is checked without a
   * specific unit, and a per-user starting date, when set, hides older documents.
   */
  public boolean listMonitored(BigDecimal ownerId,
                               Object filter,
                               VariantHolder<Object> result,
                               VariantHolder<String> message) throws RemoteException {
    try {
      // result.value must already hold a RecordSet. It is filled in place and is never created
      // here.
      RecordSet recordset = (RecordSet) result.value;
      // Maps the field names used by client filters to SQL expressions over the aliases in
      // voucherQuery, so a filter on OPR_NAME becomes B.FULL_NAME. DTL_RMK maps to an ANY subquery
      // over the voucher's line remarks, so a comparison can match a remark on any line.
      HashMap<String, Object> customConditions = new HashMap<String, Object> ();
      customConditions.put("UNIT_ID", "A.UNIT_ID");
      customConditions.put("UNIT_CODE", "A2.UNIT_CODE");
      customConditions.put("UNIT_NAME", "A2.NAME");
      customConditions.put("CAV_NUM", "A.CAV_NUM");
      customConditions.put("DOC_DATE", "A.DOC_DATE");
      customConditions.put("FSCL_DATE", "A.FSCL_DATE");
      customConditions.put("CAV_TYPE", "A.CAV_TYPE");
      customConditions.put("CA_VAL_FORM", "A.CA_VAL_FORM");
      customConditions.put("IS_MEMO", "A.IS_MEMO");
      customConditions.put("CA_TX_KIND", "A.CA_TX_KIND");
      customConditions.put("CA_TX_TYPE", "A.CA_TX_TYPE");
      customConditions.put("EXPD_DATE", "A.EXPD_DATE");
      customConditions.put("TTL_DB_VAL", "A.TTL_DB_VAL");
      customConditions.put("TTL_CR_VAL", "A.TTL_CR_VAL");
      customConditions.put("OPR_ID", "A.OPR_ID");
      customConditions.put("OPR_NUM", "C.PRSNL_NUM");
      customConditions.put("OPR_NAME", "B.FULL_NAME");
      customConditions.put("OP_TIME", "A.OP_TIME");
      customConditions.put("CHKR_ID", "A.CHKR_ID");
      customConditions.put("CHKR_NUM", "E.PRSNL_NUM");
      customConditions.put("CHKR_NAME", "D.FULL_NAME");
      customConditions.put("CHK_TIME", "A.CHK_TIME");
      customConditions.put("ACCK_ID", "A.ACCK_ID");
      customConditions.put("ACCK_NUM", "G.PRSNL_NUM");
      customConditions.put("ACCK_NAME", "F.FULL_NAME");
      customConditions.put("POST_TIME", "A.POST_TIME");
      customConditions.put("EFFECTIVE", "A.EFFECTIVE");
      customConditions.put("PROGRESS", "A.PROGRESS");
      customConditions.put("SUSPENDED", "A.SUSPENDED");
      customConditions.put("CANCELLED", "A.CANCELLED");
      customConditions.put("CPD_DOC_TYPE", "A.CPD_DOC_TYPE");
      customConditions.put("CPD_DOC_UNIT_ID", "A.CPD_DOC_UNIT_ID");
      customConditions.put("CPD_DOC_UNIT_CODE", "A1.UNIT_CODE");
      customConditions.put("CPD_DOC_UNIT_NAME", "A1.UNIT_NAME");
      customConditions.put("CPD_DOC_NUM", "A.CPD_DOC_NUM");
      customConditions.put("REMARKS", "A.REMARKS");
      customConditions.put("DTL_RMK",
                           "ANY(SELECT REMARKS FROM CAV_DTL WHERE A.UNIT_ID = CAV_DTL.UNIT_ID AND A.CAV_NUM = CAV_DTL.CAV_NUM)");

      BigDecimal ownerId1 = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      // This is the same monitored-book test as in add and modify, with the session owner as
      // monitor and the requested unit as target.
      if (ownerId.compareTo(ownerId1) != 0) {
        MonitoredAccountBookHome abcHome = WaiterFactory.getWaiter(
            MonitoredAccountBookHome.class);
        VariantHolder<Object> ret = new VariantHolder<Object> ();
        ret.value = new RecordSet();
        if (!abcHome.get(new Object[] {ownerId1, ownerId}, ret, message))
          throw new Exception(bundle.getString("MSG_ILLEGAL_UNIT"));
      }
      NamedStatement statement = new
                                 NamedStatement(TxUnit.getConnection());
      StringBuffer condition = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      SysUserPaHome userPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!userPaHome.validate(null, "CURRENT_ACCOUNT_VOUCHER_VIEW",
                               Global.UNKNOWN_ID,
                               message))
        throw new Exception(message.value);

      VariantHolder<Date> startingDate = new VariantHolder<Date> ();
      if (!userPaHome.getStartingDate(null, startingDate, message))
        throw new Exception(message.value);
      // The starting-date condition is ANDed onto the UNIT_ID condition. The date is formatted as
      // an eight-digit yyyyMMdd string inside $STRTODATE$(...).
      if (startingDate.value != null) {
        if (condition.length() > 0)
          condition.append(" AND ");
        condition.append("(A.DOC_DATE >= $STRTODATE$('" +
                         new SimpleDateFormat("yyyyMMdd").format(startingDate.value) +
                         "')" +
                         ")");
      }

      ProvideHelper.composeSql(statement,
                               voucherQuery, condition.toString(), "", "",
                               "A.CAV_NUM",
                               filter,
                               customConditions);
      // UNIT_ID is bound after composeSql has built the statement text, using the requested unit
      // rather than the session owner.
      statement.setBigDecimal("UNIT_ID", ownerId);

      RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordset);

      statement.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }
}

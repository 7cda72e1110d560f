/*
 * Keeps each owning unit's opening account balances in GEN_LEDG_I, with per-item rows in
 * SUB_LEDG_I, and moves them into the live ledger. getStructure, get and list read those balances
 * joined to ACCOUNT for the account number and name, and flush saves client edits while the
 * account book is still in its opening state. Once editing is done, stop throws the staged rows
 * away, while finish posts one voucher carrying the difference between the staged balances and the
 * current GEN_LEDG and SUB_LEDG balances, then clears the staged rows. Every method except get
 * takes its unit from the session topic OWNER_ID. Failures are written into the error holder and
 * return false, and the methods that write also mark the transaction for rollback.
 */
package com.jalratro.crosslink.finance.initialization.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.finance.generalledger.homeintf.VoucherHome;
import com.jalratro.crosslink.finance.initialization.homeintf.GeneralLedgerInitializeHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements GeneralLedgerInitializeHome. The only per-instance state is in locals, so all shared
 * state is the transaction connection from TxUnit and the session context.
 */
public class GeneralLedgerInitializeWaiter implements GeneralLedgerInitializeHome {

  /**
   * Shared SELECT over GEN_LEDG_I aliased A and ACCOUNT aliased B. Callers append WHERE clauses
   * that must use these aliases.
   */
  private final static String accountBalanceSelectSql = "SELECT A.AC_ID, B.AC_NUM, B.AC_NAME, A.DB_BAL, A.CR_BAL " +
      "FROM (GEN_LEDG_I A INNER JOIN ACCOUNT B ON (A.AC_ID = B.AC_ID))";

  public GeneralLedgerInitializeWaiter() {
  }

  /**
   * Fills the holder's record set with the columns of the balance query but no rows. A new
   * TransientRecordSet is created when the caller passes none.
   */
  public boolean getStructure(VariantHolder<Object> recordSetHolder,
                              VariantHolder<String> error) throws RemoteException {
    try {
      if (recordSetHolder.value == null) {
        recordSetHolder.value = new TransientRecordSet();
      }
      RecordSet recordSet = (RecordSet)recordSetHolder.value;
      Connection db = TxUnit.getConnection();
      NamedStatement namedStatement = new NamedStatement(db);
      // The condition 1 = 2 matches no row, so only the result set's column layout is loaded.
      String sql = accountBalanceSelectSql + " WHERE 1 = 2";
      namedStatement.prepare(sql);
      ResultSet rs = namedStatement.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, recordSet);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      return false;
    }
  }

  /**
   * Looks up one staged balance row by unit and account. The caller supplies the unit in
   * condition, which must be an Object[] of {unitId, acId}, instead of taking it from the session.
   * It returns false with a message when no row matches.
   */
  public boolean get(Object condition, VariantHolder<Object> recordSetHolder,
                     VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal ownerId = (BigDecimal) ( (Object[]) condition)[0];
      BigDecimal acId = (BigDecimal) ( (Object[]) condition)[1];
      // A null holder is allowed and switches the method to an existence check that loads nothing.
      if (recordSetHolder != null && recordSetHolder.value == null) {
        recordSetHolder.value = new TransientRecordSet();
      }
      RecordSet recordSet = recordSetHolder != null ? (RecordSet)
          recordSetHolder.value : null;
      Connection db = TxUnit.getConnection();
      NamedStatement namedStatement = new NamedStatement(db);
      String sql = accountBalanceSelectSql + " WHERE A.AC_ID = :AC_ID AND A.UNIT_ID = :UNIT_ID";
      namedStatement.prepare(sql);
      namedStatement.setBigDecimal("AC_ID", acId);
      namedStatement.setBigDecimal("UNIT_ID", ownerId);
      ResultSet rs = namedStatement.executeQuery();
      boolean result;
      if (recordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, recordSet);
        result = recordSet.recordCount() > 0;
      }
      else {
        // Without a record set the result is just whether the cursor has a first row.
        result = rs.next();
      }
      // The message names the GEN_LEDG_I caption and the account id. It is built only for the
      // not-found case, so on success error is left as it was.
      if (! result) {
        error.value = MessageFormat.format(DataModel.getDefault().
                                           getSentence("MSG_UNKNOWN_OBJECT"),
                                           DataModel.getDefault().
                                           getCaption("GEN_LEDG_I"),
                                           acId);
      }
      return result;
    }
    catch (Exception ex) {
      // Unlike the other methods, get reports failures by throwing rather than by returning false.
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Lists all staged balances of the session's unit, ordered by account number, with the client's
   * condition added to the filter. The caller must put a record set in the holder, because none is
   * created here.
   */
  public boolean list(Object condition, VariantHolder<Object> recordSetHolder,
                      VariantHolder<String> error) throws RemoteException {
    try {
      // This feature check and the SysUserPaHome validation both run before any query, and either
      // one failing ends in the catch with error set.
      AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      {
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        if(!sysUserPaHome.validate(null, "GENERAL_LEDGER_INITIALIZE", unitId, error))
          throw new Exception(error.value);
      }
      // Maps client field names to qualified column names so that ProvideHelper can turn the
      // client's condition into SQL on the aliased tables.
      HashMap inMap = new HashMap();
      inMap.put("AC_ID", "A.AC_ID");
      inMap.put("AC_NUM", "B.AC_NUM");
      inMap.put("AC_NAME", "B.AC_NAME");
      inMap.put("DB_BAL", "A.DB_BAL");
      inMap.put("CR_BAL", "A.CR_BAL");
      RecordSet recordSet = (RecordSet) recordSetHolder.value;
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // The fixed filter A.UNIT_ID = :UNIT_ID limits the rows to the session's unit, and B.AC_NUM
      // is the ordering.
      ProvideHelper.composeSql(
          namedStatement,
          accountBalanceSelectSql,
          "A.UNIT_ID = :UNIT_ID", "", "", "B.AC_NUM", condition, inMap);
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = namedStatement.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, recordSet);
      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      return false;
    }
  }

  /**
   * Applies a DeltaRecordSet of client edits to GEN_LEDG_I for the session's unit. It returns the
   * resulting delta through the holder so the client can sync its copy.
   */
  public boolean flush(Object changes, VariantHolder<Object> recordSetHolder,
                       VariantHolder<String> error) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
      DeltaRecordSet deltaRecordSet = (DeltaRecordSet) changes;
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      {
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        if(!sysUserPaHome.validate(null, "GENERAL_LEDGER_INITIALIZE", unitId, error))
          throw new Exception(error.value);
      }
      {
        // Edits are refused unless the account book reports it is in its opening state, so
        // balances cannot change once the book is running.
        AccountBookReadmeHome accountBookReadmeHome = WaiterFactory.getWaiter(AccountBookReadmeHome.class);
        if(!accountBookReadmeHome.isOpening(error))
          throw new IllogicException(error.value);
      }
      ResolveHelper resolveHelper = new ResolveHelper();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "GEN_LEDG_I";
      resolveHelper.foreignKeyValues = new HashMap();
      // The unit id is given as a foreign-key value so that saved rows are stamped with the
      // session's unit rather than with a client value.
      resolveHelper.foreignKeyValues.put("UNIT_ID", unitId);
      resolveHelper.option = 1;
      resolveHelper.save(deltaRecordSet);
      // The saved delta is copied into a new DeltaRecordSet, and that copy is what goes back to
      // the caller.
      DeltaRecordSet deltaRecordSet0 = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, deltaRecordSet0);
      recordSetHolder.value = deltaRecordSet0;
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      // Rolling back undoes any rows that ResolveHelper wrote before the failure.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Throws away all staged general and sub-ledger balances of the session's unit without posting
   * anything.
   */
  public boolean stop(VariantHolder<String> error) {
    try {
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // SUB_LEDG_I is cleared before GEN_LEDG_I, the same order finish uses.
      namedStatement.prepare(
          "DELETE FROM SUB_LEDG_I " +
          "WHERE UNIT_ID = :UNIT_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.executeUpdate();
      namedStatement.prepare(
          "DELETE FROM GEN_LEDG_I " +
          "WHERE UNIT_ID = :UNIT_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.executeUpdate();
      namedStatement.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Posts one voucher that brings GEN_LEDG and SUB_LEDG into line with the staged balances, then
   * deletes the staged rows. It is all one transaction, so any failure rolls back both the voucher
   * and the deletes.
   */
  public boolean finish(VariantHolder<String> error) {
    try {
      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      RecordSet generalLedgerDiffRecordSet = new RecordSet();
      RecordSet subLedgerDiffRecordSet = new RecordSet();
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      {
        AccountBookHome accountBookHome = WaiterFactory.getWaiter(AccountBookHome.class);
        VariantHolder recordSetHolder = new VariantHolder();
        // AccountBookHome.get expects an array of three record sets, but only the first one, which
        // holds the book header, is allocated and read here.
        recordSetHolder.value = new RecordSet[3];
        ((RecordSet[])recordSetHolder.value)[0] = new RecordSet();
        if(!accountBookHome.get(unitId, recordSetHolder, error))
          throw new Exception(error.value);
        Record accountBookRecord = ((RecordSet[])recordSetHolder.value)[0].getRecord(0);
        // The book's current fiscal year and period select the FiscalPeriodHome row, and that
        // row's FROM_DATE becomes the voucher date.
        BigDecimal fiscalYear = accountBookRecord.getField("CUR_FSCL_YEAR").getNumber();
        BigDecimal fiscalPeriod = accountBookRecord.getField("CUR_FSCL_PERD").getNumber();
        FiscalPeriodHome fiscalPeriodHome = WaiterFactory.getWaiter(FiscalPeriodHome.class);
        recordSetHolder.value = new RecordSet();
        if(!fiscalPeriodHome.get(new Object[]{fiscalYear, fiscalPeriod}, recordSetHolder, error))
          throw new Exception(error.value);
        Date fiscalDate = ((RecordSet) recordSetHolder.value).getRecord(0).getField("FROM_DATE").getDate();
        // The first branch gives the staged minus current balance for each staged account whose
        // balances differ, and a missing GEN_LEDG row counts as zero. For example, DB_BAL 500
        // against FNL_DB_BAL 300 gives DB_VAL 200. The second branch negates the balances of
        // accounts in GEN_LEDG that have no staged row, so FNL_CR_BAL 80 gives CR_VAL -80.
        namedStatement.prepare(
            "SELECT A.AC_ID, (A.DB_BAL - $IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL)) AS DB_VAL, (A.CR_BAL - $IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL)) AS CR_VAL " +
            "FROM (GEN_LEDG_I A LEFT OUTER JOIN GEN_LEDG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID_1 AND (A.DB_BAL <> $IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL) OR A.CR_BAL <> $IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL)) " +
            "UNION ALL " +
            "SELECT A.AC_ID, (0 - A.FNL_DB_BAL) AS DB_VAL, (0 - A.FNL_CR_BAL) AS CR_VAL " +
            "FROM (GEN_LEDG A LEFT OUTER JOIN GEN_LEDG_I B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ID = B.AC_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID_2 AND B.AC_ID IS NULL AND (A.FNL_DB_BAL <> 0 OR A.FNL_CR_BAL <> 0)");
        namedStatement.setBigDecimal("UNIT_ID_1", unitId);
        namedStatement.setBigDecimal("UNIT_ID_2", unitId);
        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), generalLedgerDiffRecordSet);
        // Works the same way per account item, with AC_ITEM_ID added to the join key on both
        // branches.
        namedStatement.prepare(
            "SELECT A.AC_ID, A.AC_ITEM_ID, (A.DB_BAL - $IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL)) AS DB_VAL, (A.CR_BAL - $IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL)) AS CR_VAL " +
            "FROM (SUB_LEDG_I A LEFT OUTER JOIN SUB_LEDG B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ITEM_ID = B.AC_ITEM_ID AND A.AC_ID = B.AC_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID_1 AND (A.DB_BAL <> $IIF$(B.FNL_DB_BAL IS NULL, 0, B.FNL_DB_BAL) OR A.CR_BAL <> $IIF$(B.FNL_CR_BAL IS NULL, 0, B.FNL_CR_BAL)) " +
            "UNION ALL " +
            "SELECT A.AC_ID, A.AC_ITEM_ID, (0 - A.FNL_DB_BAL) AS DB_VAL, (0 - A.FNL_CR_BAL) AS CR_VAL " +
            "FROM (SUB_LEDG A LEFT OUTER JOIN SUB_LEDG_I B ON (A.UNIT_ID = B.UNIT_ID AND A.AC_ITEM_ID = B.AC_ITEM_ID AND A.AC_ID = B.AC_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID_2 AND B.AC_ID IS NULL AND (A.FNL_DB_BAL <> 0 OR A.FNL_CR_BAL <> 0)");
        namedStatement.setBigDecimal("UNIT_ID_1", unitId);
        namedStatement.setBigDecimal("UNIT_ID_2", unitId);
        RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), subLedgerDiffRecordSet);
        // Any account difference that has no sub-ledger difference for the same AC_ID is added as
        // an extra line, so accounts without item detail still reach the voucher. A negative
        // locate result is taken to mean no such row.
        for(int i = 0; i < generalLedgerDiffRecordSet.recordCount(); i ++) {
          if(subLedgerDiffRecordSet.locate(0, "AC_ID", generalLedgerDiffRecordSet.getRecord(i).getField("AC_ID").getNumber(), 0) < 0) {
            Record resultRecord = subLedgerDiffRecordSet.append();
            resultRecord.copyFrom(generalLedgerDiffRecordSet.getRecord(i), null);
            // A null item id marks these lines as account-only, so no item row is created for them
            // further down.
            resultRecord.getField("AC_ITEM_ID").setNumber(null);
            resultRecord.post();
          }
        }
        // When nothing differs, no voucher is created and the method goes straight to clearing the
        // staged tables.
        if(subLedgerDiffRecordSet.recordCount() > 0) {
          VoucherHome voucherHome = WaiterFactory.getWaiter(VoucherHome.class);
          recordSetHolder.value = new RecordSet[3];
          ((RecordSet[]) recordSetHolder.value)[0] = new RecordSet();
          ((RecordSet[]) recordSetHolder.value)[1] = new RecordSet();
          ((RecordSet[]) recordSetHolder.value)[2] = new RecordSet();
          if(!voucherHome.getStructure(recordSetHolder, error))
            throw new Exception(error.value);
          // The new record sets copy only the formats of VoucherHome's header, line and item sets
          // and start empty, so every record in the deltas is an append.
          RecordSet headerRecordSet = new RecordSet(((RecordSet[])recordSetHolder.value)[0].getFormat());
          RecordSet lineRecordSet = new RecordSet(((RecordSet[])recordSetHolder.value)[1].getFormat());
          RecordSet itemRecordSet = new RecordSet(((RecordSet[])recordSetHolder.value)[2].getFormat());
          DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[]{
              new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
          };
          //deltaRecordSets[0]
          {
            Record headerRecord = headerRecordSet.append();
            headerRecord.getField("FSCL_DATE").setDate(fiscalDate);
            headerRecord.getField("VCH_KIND").setString("#");
            headerRecord.getField("ATTACHMENTS").setNumber(BigDecimal.ZERO);
            headerRecord.post();
            RecordSetHelper.saveToDeltaRecordSet(headerRecordSet, deltaRecordSets[0]);
          }
          //deltaRecordSets[1], deltaRecordSets[2]
          for(int i = 0; i < subLedgerDiffRecordSet.recordCount(); i ++) {
            Record lineRecord = lineRecordSet.append();
            lineRecord.copyFrom(subLedgerDiffRecordSet.getRecord(i), null);
            // Line numbers start at 1 and follow the order of the difference rows. The item row
            // uses the same number to point back to its line.
            lineRecord.getField("LINE_NUM").setNumber(BigDecimal.valueOf(i + 1));
            lineRecord.post();
            // Item rows are made only for differences that carry an AC_ITEM_ID, which leaves out
            // the account-only lines added above.
            if(!subLedgerDiffRecordSet.getRecord(i).getField("AC_ITEM_ID").isNull()) {
              Record itemRecord = itemRecordSet.append();
              itemRecord.getField("AC_ITEM_ID").setNumber(subLedgerDiffRecordSet.getRecord(i).getField("AC_ITEM_ID").getNumber());
              itemRecord.getField("LINE_NUM").setNumber(BigDecimal.valueOf(i + 1));
              itemRecord.post();
            }
          }
          RecordSetHelper.saveToDeltaRecordSet(lineRecordSet, deltaRecordSets[1]);
          RecordSetHelper.saveToDeltaRecordSet(itemRecordSet, deltaRecordSets[2]);
          {
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Records whether the passkey was already held, so the finally block revokes only a
            // passkey granted by this method.
            boolean hasPasskey = sysUserPaHome.hasPasskey();
            try {
              sysUserPaHome.grantPasskey();
              VariantHolder voucherHolder = new VariantHolder();
              // add, confirm, check and post run in that order on the voucher returned by add. The
              // || chain stops at the first call that fails, and the error text is then rethrown.
              if(!voucherHome.add(null, deltaRecordSets, voucherHolder, null, error) ||
                 !voucherHome.confirm(voucherHolder.value, null, error) ||
                 !voucherHome.check(voucherHolder.value, null, error) ||
                 !voucherHome.post(voucherHolder.value, null, error)) {
                throw new Exception(error.value);
              }
            }
            finally {
              if(!hasPasskey)
                sysUserPaHome.revokePasskey();
            }
          }
        }
      }
      // These deletes run whether or not a voucher was posted, so a successful finish always
      // leaves the unit with no staged balances.
      namedStatement.prepare(
          "DELETE FROM SUB_LEDG_I " +
          "WHERE UNIT_ID = :UNIT_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.executeUpdate();
      namedStatement.prepare(
          "DELETE FROM GEN_LEDG_I " +
          "WHERE UNIT_ID = :UNIT_ID");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.executeUpdate();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

}

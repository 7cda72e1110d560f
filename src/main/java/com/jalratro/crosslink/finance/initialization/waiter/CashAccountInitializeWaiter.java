/*
 * Manages the opening balances held in HA_I for the session's owner unit. getStructure, get and
 * list read HA_I joined to HA into record sets; flush saves delta changes to HA_I; stop deletes
 * the unit's HA_I rows; finish turns each gap between an account's HA balance and its HA_I balance
 * into a cash bill that is added, confirmed, checked and posted, then deletes the HA_I rows. list,
 * flush, stop and finish take the unit from the session topic OWNER_ID and validate the user
 * against CASH_ACCOUNT_INITIALIZE, and list, flush and finish also check that FINANCE.CASHBOOK is
 * enabled. On failure flush, stop and finish write the error into the holder and mark the
 * transaction for rollback.
 */
package com.jalratro.crosslink.finance.initialization.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountRpBillHome;
import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookReadmeHome;
import com.jalratro.crosslink.finance.initialization.homeintf.CashAccountInitializeHome;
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

public class CashAccountInitializeWaiter implements CashAccountInitializeHome{
   /**
    * The inner join means an HA_I row with no HA row for the same unit and id is left out of every
    * read built on this query; HA supplies the number and type columns.
    */
   final private static String BASE_SELECT =
      "SELECT A.HA_ID, B.HA_NUM, B.HA_TYPE, A.BALANCE " +
     "FROM HA_I A " +
     "INNER JOIN HA B ON (A.UNIT_ID = B.UNIT_ID AND A.HA_ID = B.HA_ID)";

  public CashAccountInitializeWaiter() {
  }

  /**
   * Fills the result record set with the columns of BASE_SELECT and no rows, because the added
   * condition 1 = 2 is never true; a new TransientRecordSet is created when the holder is empty.
   */
  public boolean getStructure(VariantHolder<Object> resultHolder,
                              VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      if(resultHolder.value == null) {
        resultHolder.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) resultHolder.value;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt=new NamedStatement(db);
      stmt.prepare(BASE_SELECT+" WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      return true;
    } catch(Exception e) {
      // Errors are written into the holder and reported by returning false rather than by
      // throwing.
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Looks up one HA_I row from a condition array of unit id and account id, both BigDecimal, for
   * example new Object[]{unitId, haId}. With a null resultHolder it only tests existence through
   * rowSet.next(); otherwise it loads the rows and succeeds when at least one was loaded.
   */
  public boolean get(Object condition, VariantHolder<Object> resultHolder,
                     VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
      // The condition is cast directly, so a non-array or a wrong element type ends in the catch
      // and surfaces as a RemoteException.
      BigDecimal unitId = (BigDecimal)((Object[])condition)[0];
      BigDecimal haId = (BigDecimal)((Object[])condition)[1];

      if(resultHolder != null) {
        if(resultHolder.value == null) {
          resultHolder.value = new TransientRecordSet();
        }
      }
      RecordSet rs = (resultHolder == null) ? null :
          (RecordSet)resultHolder.value;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      stmt.prepare(BASE_SELECT+" WHERE A.HA_ID = :HA_ID AND A.UNIT_ID = :UNIT_ID");
      stmt.setBigDecimal("HA_ID",haId);
      stmt.setBigDecimal("UNIT_ID",unitId);
      ResultSet rowSet = stmt.executeQuery ();
      boolean result;
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rowSet, rs);
        result = (rs.recordCount() > 0);
      }
      else
          result = rowSet.next();
      rowSet.close();
      // A missing row is not an exception: the method returns false with the unknown-object
      // message, filled with the CA_I caption and the account id.
      if (!result) {
          errorHolder.value =  MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                             new Object[] {DataModel.getDefault().getCaption("CA_I"),haId});
      }
      return result;
    } catch(Exception e) {
      // Unlike the other methods here, get rethrows any exception as a RemoteException instead of
      // filling errorHolder.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Lists the owner unit's HA_I rows; ProvideHelper.composeSql combines BASE_SELECT, the fixed
   * unit filter, B.HA_NUM and the caller's condition, and fieldMap maps condition field names to
   * qualified columns, for example HA_NUM to B.HA_NUM.
   */
  public boolean list(Object condition, VariantHolder<Object> resultHolder,
                      VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
        //检查权限
        AttributeJudger.checkEnabled("FINANCE.CASHBOOK");
        // The unit comes from the session and is bound to :UNIT_ID after the SQL is composed, not
        // taken from the condition.
        BigDecimal ownerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
        // validate puts its refusal text into errorHolder; throwing with that text sends it
        // through the common catch, which formats it back into the holder and returns false.
        if (!sysUserHome.validate(null, "CASH_ACCOUNT_INITIALIZE", ownerId, errorHolder))
            throw new Exception(errorHolder.value);
      HashMap fieldMap = new HashMap();
      fieldMap.put("UNIT_ID","A.UNIT_ID");
      fieldMap.put("HA_ID", "A.HA_ID");
      fieldMap.put("HA_NUM", "B.HA_NUM");
      fieldMap.put("BALANCE", "A.BALANCE");
      fieldMap.put("HA_TYPE", "B.HA_TYPE");
      // resultHolder.value must already hold a RecordSet, because list does not create one the way
      // getStructure and get do.
      RecordSet rs = (RecordSet) resultHolder.value;
      Connection db = TxUnit.getConnection();
      NamedStatement
          stmt = new NamedStatement(db);
      ProvideHelper.composeSql(stmt,
                               BASE_SELECT,
                               "A.UNIT_ID = :UNIT_ID",
                               "", "", "B.HA_NUM", condition, fieldMap);
      stmt.setBigDecimal("UNIT_ID",ownerId);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch(Exception e) {
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Saves a DeltaRecordSet of HA_I changes for the owner unit and hands the saved state back as a
   * new DeltaRecordSet in resultHolder.
   */
  public boolean flush(Object changes, VariantHolder<Object> resultHolder,
                       VariantHolder<String> errorHolder) throws
      RemoteException {
    try {
        AttributeJudger.checkEnabled("FINANCE.CASHBOOK");
      // changes must be a DeltaRecordSet; anything else fails the cast and is reported through
      // errorHolder with a rollback.
      DeltaRecordSet drs = (DeltaRecordSet) changes;
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!sysUserHome.validate(null, "CASH_ACCOUNT_INITIALIZE",
                                ownerId, errorHolder))
        throw new Exception(errorHolder.value);
        //验证是否处于初始化状态
        AccountBookReadmeHome abReadme = WaiterFactory.getWaiter(AccountBookReadmeHome.class);
        // Opening balances can be changed only while the account book reports that it is opening;
        // otherwise an IllogicException carries the holder's message.
        if (!abReadme.isOpening(errorHolder))
            throw new IllogicException(errorHolder.value);

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "HA_I";
      // The session owner is passed as the UNIT_ID foreign-key value for the HA_I save.
      rh.foreignKeyValues = new HashMap();
      rh.foreignKeyValues.put("UNIT_ID", ownerId);
      rh.option = 1;
      rh.save(drs);

      // The saved changes are copied into a new DeltaRecordSet for the caller instead of handing
      // back the input object.
      DeltaRecordSet result = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, result);
      resultHolder.value = result;
      return true;
    } catch(Exception e) {
      ExceptionFormat.format(e, errorHolder);
      // Marks the transaction for rollback so rows written before the failure are not kept.
      TxUnit.setRollback();
      return false;
    }
  }
  /**
   * Abandons initialization by deleting all HA_I rows of the owner unit without posting any
   * adjustment; its only check is the CASH_ACCOUNT_INITIALIZE validation.
   */
  public boolean stop(VariantHolder<String> errorHolder){
    try {
          BigDecimal ownerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
          SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
          if (!sysUserHome.validate(null, "CASH_ACCOUNT_INITIALIZE", ownerId, errorHolder))
              throw new Exception(errorHolder.value);
          Connection db = TxUnit.getConnection();
          NamedStatement stmt=new NamedStatement(db);
          stmt.prepare("DELETE FROM HA_I WHERE UNIT_ID = :UNIT_ID");
          stmt.setBigDecimal("UNIT_ID",ownerId);
          stmt.executeUpdate();
          stmt.close();
        return true;
    }catch(Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Completes initialization: each HA account whose balance differs from its HA_I opening balance
   * gets one posted cash bill for the difference, and after that all HA_I rows of the owner unit
   * are deleted.
   */
  public boolean finish(VariantHolder<String> errorHolder){
    try {
          AttributeJudger.checkEnabled("FINANCE.CASHBOOK");
          BigDecimal ownerId=(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
          SysUserPaHome sysUserHome = WaiterFactory.getWaiter(SysUserPaHome.class);
          if (!sysUserHome.validate(null, "CASH_ACCOUNT_INITIALIZE", ownerId, errorHolder))
              throw new Exception(errorHolder.value);
          Connection db = TxUnit.getConnection();
          NamedStatement stmt=new NamedStatement(db);

          RecordSet rs=new RecordSet();
          // ADJ_VAL is the opening balance minus the current HA balance, with a missing HA_I row
          // counted as 0, and only accounts whose two balances differ are selected. For example HA
          // 100 and HA_I 150 give 50, and HA 80 with no HA_I row gives -80.
          stmt.prepare(
          "SELECT A.HA_ID, A.CURR_ID, $IIF$(B.BALANCE IS NULL, 0, B.BALANCE) - A.BALANCE AS ADJ_VAL " +
          "FROM HA A " +
          "LEFT OUTER JOIN HA_I B ON (A.UNIT_ID = B.UNIT_ID AND A.HA_ID = B.HA_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.BALANCE <> $IIF$(B.BALANCE IS NULL, 0, B.BALANCE)");
          stmt.setBigDecimal("UNIT_ID",ownerId);
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
          // With no differences the whole bill step is skipped and only the HA_I delete runs.
          if(rs.recordCount() > 0){
              AccountBookHome abHome = WaiterFactory.getWaiter(AccountBookHome.
                  class);
              VariantHolder resultHolder1 = new VariantHolder();
              // Only slot 0 is filled before the call; its first record supplies the current
              // fiscal year and period.
              RecordSet[] bookSets = new RecordSet[3];
              bookSets[0] = new RecordSet();
              resultHolder1.value = bookSets;
              if (!abHome.get(ownerId, resultHolder1, errorHolder))
                  throw new Exception(errorHolder.value);
              Record dcAccount = ( (RecordSet[]) resultHolder1.value)[0].
                  getRecord(0);
              BigDecimal fsclYear = dcAccount.getField("CUR_FSCL_YEAR").
                  getNumber();
              BigDecimal fsclPeriod = dcAccount.getField("CUR_FSCL_PERD").
                  getNumber();
              FiscalPeriodHome fiscalPeriodHome = WaiterFactory.getWaiter(
                      FiscalPeriodHome.class);
              // The FROM_DATE of that fiscal period becomes the date of every bill this method
              // creates.
              resultHolder1.value = new RecordSet();
              if (!fiscalPeriodHome.get(new Object[] {fsclYear, fsclPeriod},
                                        resultHolder1, errorHolder))
                  throw new Exception(errorHolder.value);
              Date fsclDate = ( (RecordSet) resultHolder1.value).getRecord(0).
                  getField("FROM_DATE").getDate();
              SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
                      SysUserPaHome.class);
              // The passkey is granted for the bill operations and revoked in finally only if it
              // was not held before, so a grant the caller already had is kept.
              boolean granted = sysUserPaHome.hasPasskey();
              try {
                  sysUserPaHome.grantPasskey();
                  CashAccountRpBillHome cashRpHome = WaiterFactory.getWaiter(CashAccountRpBillHome.class);
                  // getStructure gives the three sets their bill layout: slot 0 takes date,
                  // account and currency, slot 1 receipt lines and slot 2 payment lines.
                  resultHolder1.value = new RecordSet[] {new RecordSet(),new RecordSet(),new RecordSet()};
                  if (!cashRpHome.getStructure(resultHolder1, errorHolder))
                      throw new Exception(errorHolder.value);
                  for(int i=0;i<rs.recordCount();i++){
                      Record rhaI= rs.getRecord(i);
                      RecordSet rs1=( (RecordSet[]) resultHolder1.value)[0];
                      // The sets are cleared on each pass so every account gets its own bill with
                      // exactly one line.
                      rs1.clear();
                      Record rh=rs1.append();
                      rh.getField("FSCL_DATE").setDate(fsclDate);
                      rh.getField("HA_ID").setNumber(rhaI.getField("HA_ID").getNumber());
                      rh.getField("CURR_ID").setNumber(rhaI.getField("CURR_ID").getNumber());
                      rh.post();

                     rs1=( (RecordSet[]) resultHolder1.value)[1];
                     rs1.clear();
                     RecordSet rp=( (RecordSet[]) resultHolder1.value)[2];
                     rp.clear();
                     BigDecimal adjVal = rhaI.getField("ADJ_VAL").getNumber();
                     // A positive difference becomes a receipt for that amount and a negative one
                     // a payment for the negated amount, so ADJ_VAL 50 gives RCV_VAL 50 and
                     // ADJ_VAL -80 gives PAY_VAL 80; zero cannot reach here because the query
                     // excludes equal balances.
                     if (adjVal.compareTo(BigDecimal.ZERO) > 0) {
                         Record rcs = rs1.append();
                         rcs.getField("CS_RCV_ITEM").setString("*");
                         rcs.getField("RCV_VAL").setNumber(adjVal);
                         rcs.post();
                     } else {
                         Record rps = rp.append();

                         rps.getField("CS_PAY_ITEM").setString("*");
                         rps.getField("PAY_VAL").setNumber(adjVal.negate());
                         rps.post();
                     }
                     DeltaRecordSet[] drsArray = new DeltaRecordSet[] {
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet()};

                     VariantHolder vh = new VariantHolder();
                     VariantHolder eh = new VariantHolder();
                     // Each set's records are turned into delta form so add receives them as
                     // changes.
                     RecordSetHelper.saveToDeltaRecordSet(((RecordSet[]) resultHolder1.
                         value)[0],
                         drsArray[0]);
                     RecordSetHelper.saveToDeltaRecordSet(((RecordSet[]) resultHolder1.
                         value)[1],
                         drsArray[1]);
                     RecordSetHelper.saveToDeltaRecordSet(((RecordSet[]) resultHolder1.
                         value)[2],
                         drsArray[2]);
                    
                     // The value add places in vh is passed to confirm, check and post in that
                     // order; any false return aborts finish through the catch.
                     if (!cashRpHome.add(null, drsArray, vh, eh,errorHolder))
                         throw new Exception(errorHolder.value);
                     if (!cashRpHome.confirm(vh.value, null, errorHolder))
                         throw new Exception(errorHolder.value);
                     if (!cashRpHome.check(vh.value, null, errorHolder))
                         throw new Exception(errorHolder.value);
                     if (!cashRpHome.post(vh.value, null, errorHolder))
                         throw new Exception(errorHolder.value);

                  }
              }finally {
                  if (!granted)
                      sysUserPaHome.revokePasskey();
              }
          }
          // HA_I is cleared only after every bill has gone through all four steps, reusing the
          // same statement object.
          stmt.prepare("DELETE FROM HA_I WHERE UNIT_ID = :UNIT_ID");
          stmt.setBigDecimal("UNIT_ID",ownerId);
          stmt.executeUpdate();
          stmt.close();
        return true;
    }catch(Exception e) {
      ExceptionFormat.format(e, errorHolder);
      // Marks the transaction for rollback after a failure in any check, bill step or the delete.
      TxUnit.setRollback();
      return false;
        }
    }
}

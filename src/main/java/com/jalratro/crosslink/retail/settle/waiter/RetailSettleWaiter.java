/*
 * Settles a unit's retail documents for an RCC up to a business date, and undoes such settlements,
 * keeping RSL summary rows, RSL_IS and RSL_OS note links and RST_CTRL.LAST_STL_DATE in step.
 * settle first settles the units it owns, then writes per-date RSL sums and posts goods receipt
 * and delivery notes through the note homes, recording each note. unsettle posts negated copies of
 * the recorded notes and moves the control date back. post and unpost flip RSL.POSTED and book or
 * reverse a current-account voucher through generateSettleVoucher, while the remaining methods
 * read or adjust control dates. Statements share TxUnit's connection, and the session's OWNER_ID
 * topic and the passkey are swapped and restored in finally blocks.
 */
package com.jalratro.crosslink.retail.settle.waiter;

import com.jalratro.crosslink.retail.settle.homeintf.RetailSettleHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

// Settlement status lookups: loading a record set for a unit under a retail
// control center, and checking whether a unit's transactions were already settled
// on or after a given date.
public class RetailSettleWaiter implements RetailSettleHome {
  /**
   * Loaded once, when the class is initialised, from a bundle named Res in this class's own
   * package. Every user-facing error thrown in this class takes its text from this bundle by key.
   * A key that is absent makes getString throw MissingResourceException, and the enclosing catch
   * of the public method reports it like any other failure.
   */
  static private final ResourceBundle messageBundle = ResourceBundle
      .getBundle(RetailSettleWaiter.class.getPackage().getName() + ".Res");

  /**
   * Flags the RSL rows of the given dates as posted and books one voucher for their net amounts.
   * unitId is matched against RSL.UNIT_ID, the owner under which settle files its lines, and
   * stlUnitId against RSL.STL_UNIT_ID, the settled unit. Returns true on success. On any failure
   * the message goes into result, the transaction is marked for rollback and false is returned. An
   * empty date list skips both loops, and generateSettleVoucher then compares zero with zero and
   * makes no voucher.
   */
  public boolean post(
    String rccId,
    BigDecimal unitId,
    BigDecimal stlUnitId,
    Date[] txDateList,
    VariantHolder<String> result) {
    try {
      // The feature switch is checked inside the try. Anything it throws therefore comes back to
      // the caller as a false result with a formatted message, before any permission check or
      // database work happens.
      AttributeJudger.checkEnabled("RETAIL.SETTLE"); // NOI18N

      // Permission check
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);

      // Global.UNKNOWN_ID is passed in place of a document id, so the check is on the
      // RETAIL_SETTLE_POST right alone. The text validate leaves in result becomes the exception
      // message, and the catch formats it back into result for the caller.
      if (!uph.validate(null, "RETAIL_SETTLE_POST", Global.UNKNOWN_ID, result)) {
        throw new Exception(result.value);
      }

      // Built on the transaction's connection, the same one generateSettleVoucher and the voucher
      // homes work under. The flag updates and the voucher are therefore committed or rolled back
      // together.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      if (txDateList.length > 0) {
        // Prepared once for the whole batch. The fixed keys and both flag values are bound here,
        // and only TX_DATE is rebound inside the loop, so each execution targets only that date's
        // row for this owner and settled unit.
        stmt.prepare("UPDATE RSL SET POSTED = :NEW_POSTED WHERE " +
          "RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED");
        // NEW_POSTED is the value written and POSTED the value required beforehand. unpost runs
        // the same statement text with 'F' and 'T' swapped. A second post of a date that is
        // already 'T' therefore matches no row and fails, instead of passing silently.
        stmt.setString("NEW_POSTED", "T");
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);
        stmt.setString("POSTED", "F");

        // Dates are updated in the order given. The first date whose update matches nothing stops
        // the loop, and the dates flagged before it are undone only by the rollback that the catch
        // requests.
        for (Date txDate : txDateList) {
          stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

          // The POSTED = 'F' filter makes a date that is missing or already posted update no row;
          // throwing here rolls back every date updated so far, so posting is all or nothing.
          if (stmt.executeUpdate() == 0) {
            throw new Exception(messageBundle.getString("MSG_RSL_CAN_NOT_BE_POSTED"));
          }
        } // for tx dates
      }

      // Receives the voucher key from generateSettleVoucher, or null when no voucher was needed.
      // Only a non-null value leads to the RSL_OS link rows below.
      Object[] oids = null;

      // The voucher is built after the flags are set, inside the same transaction, so a voucher
      // failure also undoes the posting.
      if ((oids = (Object[]) generateSettleVoucher(rccId, unitId, stlUnitId, txDateList,
          false)) != null) {
        // Every date of the batch links to the one voucher that covers their summed amounts.
        if (txDateList.length > 0) {
          // Each row ties one posted date to the voucher, with DOC_TYPE CAV. unpost removes these
          // rows again by date. unsettle's reversal loop reads RSL_OS but acts only on GDN and GRN
          // rows, so it does not reverse a CAV row, although its per-date DELETE still removes it.
          stmt.prepare("INSERT INTO RSL_OS (" +
            "RCC_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, DOC_UNIT_ID, DOC_TYPE, DOC_NUM" +
            ") VALUES (" +
            ":RCC_ID, :UNIT_ID, :TX_DATE, :STL_UNIT_ID, :DOC_UNIT_ID, :DOC_TYPE, :DOC_NUM" +
            ")");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);
          stmt.setString("RCC_ID", rccId);
          stmt.setString("DOC_TYPE", "CAV");

          for (Date txDate : txDateList) {
            // oids[0] is cast to the voucher's unit id and oids[1] to its document number. Both
            // values are the same for every date, so rebinding them inside the loop only repeats
            // them.
            stmt.setBigDecimal("DOC_UNIT_ID", (BigDecimal) oids[0]);
            stmt.setString("DOC_NUM", (String) oids[1]);
            stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));
            // The insert's row count is not checked. An insert that fails raises an SQL exception,
            // and the catch turns it into a rollback and a false result.
            stmt.executeUpdate();
          } // for
        }
      }

      // Reached only when every step succeeded. An exception jumps straight to the catch and skips
      // this close.
      stmt.close();

      return true;
    } catch (Exception e) {
      // ExceptionFormat writes the failure text into result for the caller. The exception itself
      // is not rethrown, so callers must check the boolean.
      ExceptionFormat.format(e, result);
      // Marks the shared transaction for rollback. That undoes every RSL flag changed in this
      // call, together with anything the voucher homes wrote before the failure.
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Reverses post for the given dates. Each RSL row must currently be 'T' and is set back to 'F'.
   * Each date must also have an RSL_OS link row, which is then deleted. Afterwards a voucher with
   * negated sums is booked. Results and rollback work as in post. An empty date list skips both
   * loops, and the voucher step again sees equal zero sums and books nothing.
   */
  public boolean unpost(
    String rccId,
    BigDecimal unitId,
    BigDecimal stlUnitId,
    Date[] txDateList,
    VariantHolder<String> result) {
    try {
      // Same feature switch as post. A failure here returns false before the RETAIL_SETTLE_UNPOST
      // permission is even checked.
      AttributeJudger.checkEnabled("RETAIL.SETTLE"); // NOI18N

      // Permission check
      SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);

      // Unposting has its own right, RETAIL_SETTLE_UNPOST, separate from the one post checks. The
      // validator's text becomes the thrown message.
      if (!uph.validate(null, "RETAIL_SETTLE_UNPOST", Global.UNKNOWN_ID, result)) {
        throw new Exception(result.value);
      }

      // As in post, this statement uses the transaction connection. The flag reset, the link
      // deletes and the reversing voucher therefore roll back together.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      if (txDateList.length > 0) {
        stmt.prepare("UPDATE RSL SET POSTED = :NEW_POSTED WHERE " +
          "RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE AND POSTED = :POSTED");
        // The target and required values are the reverse of post's: only rows still at 'T' are
        // switched to 'F', and a row already at 'F' matches nothing.
        stmt.setString("NEW_POSTED", "F");
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);
        stmt.setString("POSTED", "T");

        // All dates are reset before any link row is deleted. A single date that cannot be
        // unposted therefore aborts before the delete loop runs at all.
        for (Date txDate : txDateList) {
          stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

          // Only rows currently posted may be unposted; any date that fails rolls back the whole
          // batch.
          if (stmt.executeUpdate() == 0) {
            throw new Exception(messageBundle.getString("MSG_RSL_CAN_NOT_BE_UNPOSTED"));
          }
        } // for tx dates

        // The same statement object is re-prepared with the DELETE text. For that reason RCC_ID,
        // UNIT_ID and STL_UNIT_ID are bound again before the loop rebinds TX_DATE.
        stmt.prepare("DELETE FROM RSL_OS WHERE RCC_ID = :RCC_ID AND " +
          "UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);

        // The DELETE removes every RSL_OS row of the date for this owner and settled unit, not
        // only the CAV link. A date with no link row at all counts as a failure.
        for (Date txDate : txDateList) {
          stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

          // Each unposted date must have had a link row; a missing one aborts and rolls back.
          if (stmt.executeUpdate() == 0) {
            throw new Exception(messageBundle.getString("MSG_RSL_CAN_NOT_BE_UNPOSTED"));
          }
        } // for
      }

      // generateSettleVoucher opens its own statement on the same connection, so this one is
      // closed first.
      stmt.close();
      // Reversal runs after the flags are cleared; it books a voucher with negated sums instead of
      // deleting the original one.
      generateSettleVoucher(rccId, unitId, stlUnitId, txDateList, true);

      // The voucher key returned here is not kept. Unlike post, unpost writes no link rows for the
      // reversing voucher.
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, result);
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * Sums the settle rows of the given dates and, when debit and credit differ and the two units
   * belong to different fiscal units, adds, confirms, checks and posts one current-account
   * voucher. reverse negates every sum first.
   */
  private Object generateSettleVoucher(
    String rccId,
    BigDecimal unitId,
    BigDecimal stlUnitId,
    Date[] txDateList,
    boolean reverse
  ) throws Exception {
    // Only the RSL SELECT below uses this statement. All voucher work goes through the finance
    // homes.
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    // Both parameters are read before any amount is summed, even when the sums later turn out
    // equal and no voucher is made. caType selects the current account in getByUnit, and txType
    // goes on the voucher header as CA_TX_TYPE.
    SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
    String caType = sph.getValue("RETAIL_SETTLE_CA_TYPE");
    String txType = sph.getValue("RETAIL_SETTLE_CA_TX_TYPE");
    // The running sums map to columns as follows: fscTotal collects RT_VAL, tariffs RT_FEE,
    // serviceFee SV_CMS, total PAY_VAL and payTariffs RT_CMS. Each starts at zero, so a date with
    // no RSL row leaves them unchanged.
    BigDecimal fscTotal = BigDecimal.ZERO;
    BigDecimal tariffs = BigDecimal.ZERO;
    BigDecimal serviceFee = BigDecimal.ZERO;
    BigDecimal total = BigDecimal.ZERO;
    BigDecimal payTariffs = BigDecimal.ZERO;

    // Keyed exactly like the flag updates in post and unpost, so it reads the rows those methods
    // just changed. POSTED is not filtered, so the amounts are summed whatever the flag now holds.
    stmt.prepare("SELECT RT_VAL, RT_FEE, SV_CMS, PAY_VAL, RT_CMS FROM RSL " +
      "WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND STL_UNIT_ID = :STL_UNIT_ID AND TX_DATE = :TX_DATE");
    stmt.setString("RCC_ID", rccId);
    stmt.setBigDecimal("UNIT_ID", unitId);
    stmt.setBigDecimal("STL_UNIT_ID", stlUnitId);

    // One query per date, rebinding only TX_DATE. The order of the date list does not matter,
    // because the amounts are only added together.
    for (Date txDate : txDateList) {
      stmt.setDate("TX_DATE", new java.sql.Date(txDate.getTime()));

      ResultSet rs = stmt.executeQuery();

      // A date with no RSL row adds nothing; only the first row per date is read.
      if (rs.next()) {
        fscTotal = fscTotal.add(rs.getBigDecimal("RT_VAL"));
        tariffs = tariffs.add(rs.getBigDecimal("RT_FEE"));
        serviceFee = serviceFee.add(rs.getBigDecimal("SV_CMS"));
        total = total.add(rs.getBigDecimal("PAY_VAL"));
        payTariffs = payTariffs.add(rs.getBigDecimal("RT_CMS"));
      }

      rs.close();
    } // for

    // With reverse set, every sum changes sign before debit and credit are formed. Example: sums
    // giving debit 95 and credit 93 become -95 and -93. Since -95 is below -93, the voucher below
    // is booked as kind OI instead of OO, with the same difference of 2.
    if (reverse) {
      fscTotal = fscTotal.negate();
      tariffs = tariffs.negate();
      total = total.negate();
      serviceFee = serviceFee.negate();
      payTariffs = payTariffs.negate();
    }

    // Stays null unless every voucher step through post succeeds. The callers treat null as
    // meaning no voucher was made.
    Object oid = null;
    // Debit is PAY_VAL + RT_CMS, credit is RT_VAL + RT_FEE + SV_CMS; e.g. 90 + 5 = 95 against 80 +
    // 10 + 3 = 93 gives a voucher for a difference of 2.
    BigDecimal db = total.add(payTariffs);
    BigDecimal cr = tariffs.add(fscTotal).add(serviceFee);

    // Equal sums, including an empty date list where both stay zero, give no voucher and a null
    // result.
    if (db.compareTo(cr) != 0) // A voucher is only needed when debit and credit differ
     {
      // The account book home is looked up only when debit and credit differ, so equal sums never
      // reach the finance modules.
      AccountBookHome abh = WaiterFactory.getWaiter(AccountBookHome.class);
      // result receives a home's failure text, which is cast to String and rethrown. rslList
      // carries the record sets each home call fills.
      VariantHolder result = new VariantHolder();
      VariantHolder rslList = new VariantHolder();
      // Three slots are passed, but only slot 0 is pre-filled with an empty RecordSet, and only
      // slot 0 is read afterwards.
      rslList.value = new RecordSet[3];
      ((RecordSet[]) rslList.value)[0] = new RecordSet();

      // Loads the account book of the unit that owns the RSL lines. A false return throws its
      // message and aborts the whole post or unpost.
      if (!abh.get(unitId, rslList, result)) {
        throw new Exception((String) result.value);
      }

      // Record 0 of slot 0 is read directly, as the first row get returned for the unit's book. A
      // NULL FSCL_UNIT_ID becomes a Java null rather than zero, and it is tested just below.
      BigDecimal fsclUnitId = ((RecordSet[]) rslList.value)[0].getRecord(0).getField(
          "FSCL_UNIT_ID").isNull() ? null
        : ((RecordSet[]) rslList.value)[0].getRecord(0).getField("FSCL_UNIT_ID").getNumber();
      // Without a fiscal unit on the settled unit no voucher is made.
      boolean generate = fsclUnitId != null; // The unit needs a fiscal unit

      if (generate) {
        // pass receives precheck's verdict as a Boolean. It is unboxed below, so a successful
        // precheck has to set it.
        VariantHolder pass = new VariantHolder();

        // precheck runs against the fiscal unit, not against unitId itself. A false return is a
        // failure and aborts the call. A true return that also sets pass to true only skips the
        // voucher.
        if (!abh.precheck(fsclUnitId, null, pass, result)) {
          throw new Exception((String) result.value);
        }

        // When precheck sets pass to true the voucher is skipped.
        if ((Boolean) pass.value) {
          generate = false;
        }
      }

      // Stays null when an earlier step has already cancelled generation, and in that case it is
      // never read.
      BigDecimal stlFsclUnitId = null;

      if (generate) {
        // A fresh array is supplied, so the second lookup's rows land in new record sets, not in
        // the ones holding the first unit's book.
        rslList.value = new RecordSet[3];
        ((RecordSet[]) rslList.value)[0] = new RecordSet();

        // Looks up the settling unit's book. A failure aborts the call in the same way as the
        // first lookup.
        if (!abh.get(stlUnitId, rslList, result)) {
          throw new Exception((String) result.value);
        }

        // As in the first lookup, a missing fiscal unit is read as null.
        stlFsclUnitId = ((RecordSet[]) rslList.value)[0].getRecord(0).getField(
            "FSCL_UNIT_ID").isNull() ? null
          : ((RecordSet[]) rslList.value)[0].getRecord(0).getField("FSCL_UNIT_ID").getNumber();

        // No voucher when the settling unit has no fiscal unit or both units share the same one
        if (stlFsclUnitId == null || fsclUnitId.compareTo(stlFsclUnitId) == 0) {
          generate = false;
        }
      }

      if (generate) {
        // From here on the session is switched to another unit. Everything that changes session
        // state is therefore undone in the finally below.
        SysUserPaHome uph = WaiterFactory.getWaiter(SysUserPaHome.class);
        // The caller's OWNER_ID topic is saved before the switch and written back in the finally,
        // whatever happens in between.
        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                                                       .getContext()
                                                       .getTopic("OWNER_ID");
        // Captured before grantPasskey, so the finally can tell whether this method or an earlier
        // caller provided the passkey.
        boolean hasPasskey = uph.hasPasskey();

        try {
          // Voucher calls run as the fiscal unit of the settled unit with a granted passkey, so
          // they pass the owner and permission checks of the caller's own unit.
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            fsclUnitId);
          uph.grantPasskey();

          // getStructure fills two record sets: slot 0 for the voucher header and slot 1 for its
          // detail lines.
          CurrentAccountVoucherHome cavh = WaiterFactory.getWaiter(CurrentAccountVoucherHome.class);
          rslList.value = new RecordSet[] { new RecordSet(), new RecordSet() };

          if (!cavh.getStructure(rslList, result)) {
            throw new Exception((String) result.value);
          }

          RecordSet cav = ((RecordSet[]) rslList.value)[0];
          RecordSet dtl = ((RecordSet[]) rslList.value)[1];
          VariantHolder totalCount = new VariantHolder();
          VariantHolder saved = new VariantHolder();
          // Both sets are cleared after getStructure has supplied the field layout, so exactly one
          // header and one detail line are sent.
          cav.clear();
          dtl.clear();

          // CA_VAL_FORM BL and IS_MEMO F are the same for every settlement voucher. Only
          // CA_TX_TYPE comes from the RETAIL_SETTLE_CA_TX_TYPE parameter.
          Record cavRec = cav.append();
          cavRec.getField("CA_VAL_FORM").setString("BL");
          cavRec.getField("IS_MEMO").setString("F");
          cavRec.getField("CA_TX_TYPE").setString(txType);

          // Debit below credit books kind OI, otherwise OO; equality never reaches here.
          if (db.compareTo(cr) < 0)
           {
            cavRec.getField("CA_TX_KIND").setString("OI");
          } else {
            cavRec.getField("CA_TX_KIND").setString("OO");
          }

          // The header is posted into its set before the detail is built. This follows the append,
          // set fields, post order used for every record in this class.
          cavRec.post();

          // One detail line carries both totals, DB_VAL and CR_VAL, instead of separate debit and
          // credit lines. Example: the earlier figures 95 and 93 give one line with DB_VAL 95 and
          // CR_VAL 93.
          Record dtlRec = dtl.append();
          dtlRec.getField("DB_VAL").setNumber(db);
          dtlRec.getField("CR_VAL").setNumber(cr);

          // carlList wraps the RecordSet that getByUnit fills with the current accounts of type
          // caType between the two fiscal units.
          VariantHolder carlList = new VariantHolder();
          RecordSet carl = new RecordSet();
          carlList.value = carl;

          // The account is looked up with the settled unit's fiscal unit first and the settling
          // unit's second, in that argument order.
          if (!WaiterFactory.getWaiter(CurrentAccountHome.class).getByUnit(
              fsclUnitId, stlFsclUnitId, caType, carlList, result)) {
            throw new Exception((String) result.value);
          }

          // Assumes getByUnit returns at least one current account between the two fiscal units.
          BigDecimal caId = carl.getRecord(0).getField("CA_ID").getNumber();
          // The CA_ID of the first account found is the only account link the voucher carries.
          dtlRec.getField("CA_ID").setNumber(caId);
          dtlRec.post();

          // Slot 0 takes the header changes and slot 1 the detail changes, the pair add expects
          // for one voucher.
          DeltaRecordSet[] confirmCmds = {
            new DeltaRecordSet(),
            new DeltaRecordSet()
          };
          RecordSetHelper.saveToDeltaRecordSet(cav, confirmCmds[0]);
          RecordSetHelper.saveToDeltaRecordSet(dtl, confirmCmds[1]);

          // add returns the new voucher's key through totalCount. That key, not a count, is what
          // confirm, check and post receive next.
          if (!cavh.add(null, confirmCmds, totalCount, saved, result)) {
            throw new Exception((String) result.value);
          }

          // The voucher moves through confirm, check and post in that order, each using the key
          // from add. If any step fails, its message is thrown, the finally still restores the
          // session, and the caller's catch rolls back the stages already done.
          if (!cavh.confirm(totalCount.value, null, result)) {
            throw new Exception((String) result.value);
          }

          if (!cavh.check(totalCount.value, null, result)) {
            throw new Exception((String) result.value);
          }

          if (!cavh.post(totalCount.value, null, result)) {
            throw new Exception((String) result.value);
          }

          // The value from add (not the header record) is returned and becomes oids in post, which
          // reads it as [unit id, document number] for RSL_OS rows; null means no voucher was
          // made.
          oid = totalCount.value;
        } finally {
          // Only revoke a passkey this method granted, so a caller that already held one keeps it;
          // restoring OWNER_ID afterwards undoes the switch to the fiscal unit even when a step
          // throws.
          if (!hasPasskey) {
            uph.revokePasskey();
          }

          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            ownerId);
        }
      } // if generate
    }

    // Reached whether or not a voucher was made. An exception from the steps above skips it.
    stmt.close();

    // Returns the voucher key from add. It is null when debit equals credit, when either unit
    // lacks a fiscal unit, when precheck set pass, or when both units share one fiscal unit.
    return oid;
  }

  /**
   * 撤消零售结算。
   * 
   * @param rccId
   *            零售结算规则ID
   * @param unitId
   *            商业单位ID
   * @param settleDate
   *            结算日期
   * @param cascade
   *            级联操作
   * @param errorHolder
   *            错误
   * @return boolean
   */

  public boolean unsettle(String rccId, BigDecimal unitId, Date settleDate,
      boolean cascade, VariantHolder<String> errorHolder) {
    // Declared outside the try because the finally revokes the passkey through it.
    SysUserPaHome suph=null;
    // Starts as true, so any exit before the passkey is granted, including a failed permission
    // check, leaves the finally with nothing to revoke.
    boolean hadPasskey=true;
    try {
    // As in the other public methods, a disabled feature surfaces as a false result through the
    // catch.
    AttributeJudger.checkEnabled("RETAIL.SETTLE");

    suph = WaiterFactory
        .getWaiter(SysUserPaHome.class);
    // Unsettling has its own right, RETAIL_UNSETTLE. The validator's message becomes the exception
    // text that the catch reports.
    if (!suph.validate(null, "RETAIL_UNSETTLE", Global.UNKNOWN_ID,
          errorHolder)) {
      throw new Exception(errorHolder.value);
    }

		
    // The caller's owner is read before any topic change. Besides being restored in the inner
    // finally, it stands in as UNIT_ID for the RSL_OS and RSL_IS lookups when the unit has no
    // parent.
    BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
        .getContext().getTopic("OWNER_ID");
    // Every statement here runs on the transaction's connection, so the control-row insert just
    // below is rolled back with everything else on failure.
    NamedStatement statement = new NamedStatement(
        TxUnit.getConnection());
    // The no-op UPDATE only tests whether the control row exists; when it touches no row, the
    // row is inserted with no LAST_STL_DATE so the SELECT below always finds one.
    statement.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = LAST_STL_DATE WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
    statement.setString("RCC_ID", rccId);
    statement.setBigDecimal("UNIT_ID", unitId);
    if (statement.executeUpdate() == 0) {
      statement.prepare("INSERT INTO RST_CTRL (RCC_ID, UNIT_ID) VALUES (:RCC_ID, :UNIT_ID)");
      statement.setString("RCC_ID", rccId);
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.executeUpdate();
    }
    // Stays null when the row was inserted a moment ago, because that insert sets no date.
    java.sql.Date lastStlDate = null;
    statement.prepare("SELECT LAST_STL_DATE FROM RST_CTRL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
    statement.setString("RCC_ID", rccId);
    statement.setBigDecimal("UNIT_ID", unitId);
    ResultSet resultSet = statement.executeQuery();
    if (resultSet.next()) {
      lastStlDate = resultSet.getDate("LAST_STL_DATE");
    }
    resultSet.close();
    // A missing or null LAST_STL_DATE becomes the epoch, so a unit that was never settled
    // takes the early return below.
    if (lastStlDate == null) {
      lastStlDate = new java.sql.Date(0);
    }
    // Nothing is undone when the unit is settled only up to settleDate or earlier. For
    // example, LAST_STL_DATE 2 and settleDate 5 returns true with no changes.
    if (lastStlDate.compareTo(settleDate) <= 0) {
      // Returning here happens before grantPasskey. hadPasskey still holds its initial true, so
      // the finally revokes nothing and the caller gets true with no changes made.
      return true;
    }
    // Read from the RCC row. It stays null when rccId matches no RCC, and the parent lookup below
    // then matches nothing.
    String unitHierId = null;
    statement.prepare("SELECT UNIT_HIER_ID FROM RCC WHERE RCC_ID = :RCC_ID");
    statement.setString("RCC_ID", rccId);
    resultSet = statement.executeQuery();
    if (resultSet.next()) {
      unitHierId = resultSet.getString("UNIT_HIER_ID");
    }
    resultSet.close();
    // parentUnitId is the unit's OWNER_ID in the RCC's hierarchy. settle files this unit's RSL
    // lines and RSL_OS links under that owner, which is why the lookups below key RSL, RSL_OS and
    // RSL_IS on it.
    BigDecimal parentUnitId = null;
    statement.prepare("SELECT OWNER_ID FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
    statement.setString("UNIT_HIER_ID", unitHierId);
    statement.setBigDecimal("UNIT_ID", unitId);
    resultSet = statement.executeQuery();
    if (resultSet.next()) {
      parentUnitId = resultSet.getBigDecimal("OWNER_ID");
    }
    resultSet.close();
    // The passkey is granted for the inner document calls. It is revoked in the outer finally
    // only when it was not held on entry, so a passkey held by a caller stays in place.
    hadPasskey = suph.hasPasskey();
    // Granted after the early return and the hierarchy lookups. A failure from here on is covered
    // by the outer finally, which revokes the grant when hadPasskey was false.
    suph.grantPasskey();
    if (parentUnitId != null) {
      // The unit cannot be unsettled past a date the parent has already settled beyond,
      // because the parent's settlement rows depend on this unit's days.
      statement.prepare("SELECT 1 FROM RST_CTRL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND LAST_STL_DATE > :LAST_STL_DATE");
      // Example: the parent's LAST_STL_DATE is the 10th and settleDate is the 8th, so the row
      // matches and the unsettle is refused. With settleDate on the 10th, the strict > finds
      // nothing and the call proceeds.
      statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
          .getTime()));
      statement.setString("RCC_ID", rccId);
      statement.setBigDecimal("UNIT_ID", parentUnitId);
      resultSet = statement.executeQuery();
      boolean exceedsLimit = resultSet.next();
      resultSet.close();
      if (exceedsLimit) {
        // The message pattern receives settleDate as argument 0.
        throw new Exception(
            MessageFormat.format(messageBundle
                .getString("MSG_UNSETTLE_DATE_EXCEEDS_LIMIT"),
                new Object[] { settleDate }));
      }
    }
    // Receives the key of each reversal note from add and passes it on to confirm and then to
    // deliver or receive. It is reused for every document.
    VariantHolder variantHolder = new VariantHolder();
    VariantHolder structHolder = new VariantHolder();
    // Both note homes are fetched once and serve the outgoing and incoming loops alike.
    GoodsDeliveryNoteHome gdnh = WaiterFactory
        .getWaiter(GoodsDeliveryNoteHome.class);
    GoodsReceiptNoteHome grnh = WaiterFactory
        .getWaiter(GoodsReceiptNoteHome.class);

    // Only slots 0 (header) and 1 (detail) are filled by getStructure; the empty record sets
    // obtained here are reused as templates for every reversal document below.
    structHolder.value = new RecordSet[] { new RecordSet(),
        new RecordSet(), null, null, null };
    if (!grnh.getStructure(structHolder,
        errorHolder)) {
      throw new Exception(errorHolder.value);
    }
    RecordSet grnRshHeader = ((RecordSet[]) structHolder.value)[0];
    RecordSet grnRshDetail = ((RecordSet[]) structHolder.value)[1];

    structHolder.value = new RecordSet[] { new RecordSet(),
        new RecordSet(), null, null, null };
    if (!gdnh.getStructure(structHolder,
        errorHolder)) {
      throw new Exception(errorHolder.value);
    }
    RecordSet gdnRshHeader = ((RecordSet[]) structHolder.value)[0];
    RecordSet gdnRshDetail = ((RecordSet[]) structHolder.value)[1];

    RecordSet rsOS = null;
    try {
      // Outgoing documents recorded after settleDate are read under the parent's unit, or
      // under the session owner when there is no parent. Each one is reversed by posting a
      // copy with negated amounts.
      statement.prepare("SELECT TX_DATE, DOC_UNIT_ID, DOC_TYPE, DOC_NUM FROM RSL_OS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
      statement.setString("RCC_ID", rccId);
      // When the unit has no parent, the session owner captured above stands in as RSL_OS.UNIT_ID.
      statement.setBigDecimal("UNIT_ID",
          (parentUnitId == null) ? ownerId : parentUnitId);
      // STL_UNIT_ID is the unit being unsettled, matching the STL_UNIT_ID that settle writes with
      // its RSL_OS rows.
      statement.setBigDecimal("STL_UNIT_ID", unitId);
      // Strictly later than settleDate, so a link row dated exactly settleDate stays, because that
      // day remains settled.
      statement.setDate("TX_DATE", new java.sql.Date(settleDate.getTime()));
      rsOS = new RecordSet();
      // The rows are copied into rsOS before any reversal runs. The deletes below therefore work
      // from this snapshot, not from a cursor over rows that are being changed.
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsOS);
      if (rsOS.recordCount() > 0) {
        for (int i = 0; i < rsOS.recordCount(); i++) {
          // DOC_UNIT_ID is the unit that owns the note. It keys the note lookup and becomes the
          // OWNER_ID topic.
          BigDecimal documentUnitId = rsOS.getRecord(i).getField(
              "DOC_UNIT_ID").getNumber();
          String docNum = rsOS.getRecord(i).getField("DOC_NUM")
              .getString();
          // Five delta slots with the last one null, the same shape settle passes to add. Only
          // slots 0 and 1 are filled below.
          DeltaRecordSet[] drs = { new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(), null };
          // OWNER_ID is switched to the document's own unit so the note is read and the
          // reversal is created under that unit. The outer finally restores the original
          // owner even when a reversal fails.
          WaiterFactory.getSession().getContext().registerTopic(
              "OWNER_ID", documentUnitId);
          // Rows of any other DOC_TYPE, such as the CAV voucher links written by post, match
          // neither branch and are not reversed. The date-based DELETE below still removes them.
          if (rsOS.getRecord(i).getField("DOC_TYPE").getString()
              .equals("GDN")) {
            structHolder.value = new RecordSet[] { new RecordSet(),
                new RecordSet(), null, null, null };
            // The key is the pair of owning unit and document number, which matches the
            // DOC_UNIT_ID and DOC_NUM stored in RSL_OS.
            if (!gdnh.get(new Object[] { documentUnitId, docNum }, structHolder,
                errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
            RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
            // The templates are cleared so each reversal carries only the header and
            // lines of the current document.
            gdnRshHeader.clear();
            gdnRshDetail.clear();
            // No header field of the copy is altered after copyFrom, so only the negated lines set
            // the reversal apart from the original note.
            Record record = gdnRshHeader.append();
            // Only the first header record is copied, so the note is assumed to have
            // exactly one header.
            record.copyFrom(headerTable.getRecord(0), null);
            record.post();
            // Every detail line is copied and negated, including lines whose amounts are already
            // zero.
            for (int j = 0; j < detailTable.recordCount(); j++) {
              record = gdnRshDetail.append();
              record.copyFrom(detailTable.getRecord(j), null);
              // Every quantity and amount column is negated so the new note cancels
              // the original. For example, QTY 3 and VAL 30 become -3 and -30.
              record.getField("EXPD_QTY").setNumber(
                  record.getField("EXPD_QTY").getNumber()
                      .negate());
              record.getField("QTY").setNumber(
                  record.getField("QTY").getNumber()
                      .negate());
              record.getField("VAL").setNumber(
                  record.getField("VAL").getNumber()
                      .negate());
              record.getField("TAX").setNumber(
                  record.getField("TAX").getNumber()
                      .negate());
              record.getField("COST").setNumber(
                  record.getField("COST").getNumber()
                      .negate());
              record.getField("MKV").setNumber(
                  record.getField("MKV").getNumber()
                      .negate());
              record.getField("RWD").setNumber(
                  record.getField("RWD").getNumber()
                      .negate());
              record.post();
            }
            RecordSetHelper.saveToDeltaRecordSet(gdnRshHeader, drs[0]);
            RecordSetHelper.saveToDeltaRecordSet(gdnRshDetail, drs[1]);
            // A reversal is complete only after add, confirm and deliver all succeed.
            // Short-circuit evaluation stops at the first failure, and the thrown
            // exception rolls back the transaction.
            if (!gdnh.add(null, drs, variantHolder, null, errorHolder)
                || (!gdnh.confirm(variantHolder.value, null, errorHolder))
                || (!gdnh.deliver(variantHolder.value, null, errorHolder))) {
              throw new Exception(errorHolder.value);
            }
          } else if (rsOS.getRecord(i).getField("DOC_TYPE").getString()
              .equals("GRN")) {
            structHolder.value = new RecordSet[] { new RecordSet(),
                new RecordSet(), null, null, null };
            if (!grnh.get(new Object[] { documentUnitId, docNum }, structHolder,
                errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
            RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
            grnRshHeader.clear();
            grnRshDetail.clear();
            Record record = grnRshHeader.append();
            record.copyFrom(headerTable.getRecord(0), null);
            record.post();
            for (int j = 0; j < detailTable.recordCount(); j++) {
              record = grnRshDetail.append();
              // Each GRN line is negated in the same way as a GDN line.
              record.copyFrom(detailTable.getRecord(j), null);
              record.getField("EXPD_QTY").setNumber(
                  record.getField("EXPD_QTY").getNumber()
                      .negate());
              record.getField("QTY").setNumber(
                  record.getField("QTY").getNumber()
                      .negate());
              record.getField("VAL").setNumber(
                  record.getField("VAL").getNumber()
                      .negate());
              record.getField("TAX").setNumber(
                  record.getField("TAX").getNumber()
                      .negate());
              record.getField("COST").setNumber(
                  record.getField("COST").getNumber()
                      .negate());
              record.getField("MKV").setNumber(
                  record.getField("MKV").getNumber()
                      .negate());
              record.getField("RWD").setNumber(
                  record.getField("RWD").getNumber()
                      .negate());
              record.post();
            }
            RecordSetHelper.saveToDeltaRecordSet(grnRshHeader, drs[0]);
            RecordSetHelper.saveToDeltaRecordSet(grnRshDetail, drs[1]);
            // A GRN reversal has to be received rather than delivered to take effect.
            if (!grnh.add(null, drs, variantHolder, null, errorHolder)
                || (!grnh.confirm(variantHolder.value, null, errorHolder))
                || (!grnh.receive(variantHolder.value, null, errorHolder))) {
              throw new Exception(errorHolder.value);
            }
          }
        }
        // Rows are deleted one TX_DATE at a time, using the dates read above, so only the
        // rows that were reversed are removed.
        statement.prepare("DELETE FROM RSL_OS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
        statement.setString("RCC_ID", rccId);
        statement.setBigDecimal("UNIT_ID",
            (parentUnitId == null) ? ownerId : parentUnitId);
        statement.setBigDecimal("STL_UNIT_ID", unitId);
        // Each pass binds one TX_DATE read into rsOS. When several rows share a date, the same
        // DELETE runs again, and those later runs match nothing, because the first run already
        // removed every row of that date.
        for (int i = 0; i < rsOS.recordCount(); i++) {
          statement.setDate("TX_DATE", new java.sql.Date(
              ((rsOS.getRecord(i).getField("TX_DATE")).getDate())
                  .getTime()));
          statement.executeUpdate();
        }
      }
      // Incoming documents are read the same way, but they belong to unitId, so OWNER_ID is
      // set once for the whole loop rather than per document.
      statement.prepare("SELECT DOC_TYPE, DOC_NUM, TX_DATE FROM RSL_IS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
      statement.setString("RCC_ID", rccId);
      statement.setBigDecimal("UNIT_ID",
          (parentUnitId == null) ? ownerId : parentUnitId);
      statement.setBigDecimal("STL_UNIT_ID", unitId);
      statement.setDate("TX_DATE", new java.sql.Date(settleDate.getTime()));
      // The incoming side is read into its own RecordSet; rsOS is not reused.
      RecordSet rsIS = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsIS);
      if (rsIS.recordCount() > 0) {
        WaiterFactory.getSession().getContext().registerTopic(
            "OWNER_ID", unitId);
        for (int i = 0; i < rsIS.recordCount(); i++) {
          String docNum = rsIS.getRecord(i).getField("DOC_NUM")
              .getString();
          DeltaRecordSet[] drs = { new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(), null };
          if (rsIS.getRecord(i).getField("DOC_TYPE").getString()
              .equals("GDN")) {
            structHolder.value = new RecordSet[] { new RecordSet(),
                new RecordSet(), null, null, null };
            // RSL_IS rows carry no document unit, so each note is fetched under unitId together
            // with DOC_NUM.
            if (!gdnh.get(new Object[] { unitId, docNum }, structHolder, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
            RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
            gdnRshHeader.clear();
            gdnRshDetail.clear();
            Record record = gdnRshHeader.append();
            record.copyFrom(headerTable.getRecord(0), null);
            record.post();
            for (int j = 0; j < detailTable.recordCount(); j++) {
              record = gdnRshDetail.append();
              record.copyFrom(detailTable.getRecord(j), null);
              record.getField("EXPD_QTY").setNumber(
                  record.getField("EXPD_QTY").getNumber()
                      .negate());
              record.getField("QTY").setNumber(
                  record.getField("QTY").getNumber()
                      .negate());
              record.getField("VAL").setNumber(
                  record.getField("VAL").getNumber()
                      .negate());
              record.getField("TAX").setNumber(
                  record.getField("TAX").getNumber()
                      .negate());
              record.getField("COST").setNumber(
                  record.getField("COST").getNumber()
                      .negate());
              record.getField("MKV").setNumber(
                  record.getField("MKV").getNumber()
                      .negate());
              record.getField("RWD").setNumber(
                  record.getField("RWD").getNumber()
                      .negate());
              record.post();
            }
            RecordSetHelper.saveToDeltaRecordSet(gdnRshHeader, drs[0]);
            RecordSetHelper.saveToDeltaRecordSet(gdnRshDetail, drs[1]);
            // The GDN reversal goes through the same add, confirm and deliver chain as on the
            // outgoing side. The first false stops the chain and its message is thrown.
            if (!gdnh.add(null, drs, variantHolder, null, errorHolder)
                || (!gdnh.confirm(variantHolder.value, null, errorHolder))
                || (!gdnh.deliver(variantHolder.value, null, errorHolder))) {
              throw new Exception(errorHolder.value);
            }
          } else if (rsIS.getRecord(i).getField("DOC_TYPE").getString()
              .equals("GRN")) {
            structHolder.value = new RecordSet[] { new RecordSet(),
                new RecordSet(), null, null, null };
            if (!grnh.get(new Object[] { unitId, docNum }, structHolder, errorHolder)) {
              throw new Exception(errorHolder.value);
            }
            RecordSet headerTable = ((RecordSet[]) structHolder.value)[0];
            RecordSet detailTable = ((RecordSet[]) structHolder.value)[1];
            grnRshHeader.clear();
            grnRshDetail.clear();
            Record record = grnRshHeader.append();
            record.copyFrom(headerTable.getRecord(0), null);
            record.post();
            for (int j = 0; j < detailTable.recordCount(); j++) {
              record = grnRshDetail.append();
              record.copyFrom(detailTable.getRecord(j), null);
              record.getField("EXPD_QTY").setNumber(
                  record.getField("EXPD_QTY").getNumber()
                      .negate());
              record.getField("QTY").setNumber(
                  record.getField("QTY").getNumber()
                      .negate());
              record.getField("VAL").setNumber(
                  record.getField("VAL").getNumber()
                      .negate());
              record.getField("TAX").setNumber(
                  record.getField("TAX").getNumber()
                      .negate());
              record.getField("COST").setNumber(
                  record.getField("COST").getNumber()
                      .negate());
              record.getField("MKV").setNumber(
                  record.getField("MKV").getNumber()
                      .negate());
              record.getField("RWD").setNumber(
                  record.getField("RWD").getNumber()
                      .negate());
              record.post();
            }
            RecordSetHelper.saveToDeltaRecordSet(grnRshHeader, drs[0]);
            RecordSetHelper.saveToDeltaRecordSet(grnRshDetail, drs[1]);
            if (!grnh.add(null, drs, variantHolder, null, errorHolder)
                || (!grnh.confirm(variantHolder.value, null, errorHolder))
                || (!grnh.receive(variantHolder.value, null, errorHolder))) {
              throw new Exception(errorHolder.value);
            }
          }
        }
        // Deletion again goes by TX_DATE for the same RCC, unit and settled unit, and covers every
        // RSL_IS row on each date that was read.
        statement.prepare("DELETE FROM RSL_IS WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
        statement.setString("RCC_ID", rccId);
        statement.setBigDecimal("UNIT_ID",
            (parentUnitId == null) ? ownerId : parentUnitId);
        statement.setBigDecimal("STL_UNIT_ID", unitId);
        for (int i = 0; i < rsIS.recordCount(); i++) {
          statement.setDate("TX_DATE", new java.sql.Date(
              ((rsIS.getRecord(i).getField("TX_DATE")).getDate())
                  .getTime()));
          statement.executeUpdate();
        }
      }
    } finally {
      // The caller's owner is restored here even when a reversal throws. Otherwise later
      // code in the session would run under another unit.
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          ownerId);
    }
    // The parent's settlement rows are cleared only when a parent exists. Vouchers for posted
    // days are generated first, with the final true argument, and the rows are deleted
    // afterwards.
    if (parentUnitId != null) {
      // Collects the parent's RSL rows for this unit dated after settleDate, whatever their POSTED
      // flag, so that all of them are deleted below.
      RecordSet rsl = new RecordSet();
      statement.prepare("SELECT TX_DATE, POSTED FROM RSL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE > :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
      statement.setString("RCC_ID", rccId);
      statement.setBigDecimal("UNIT_ID", parentUnitId);
      statement.setBigDecimal("STL_UNIT_ID", unitId);
      statement.setDate("TX_DATE", new java.sql.Date(settleDate.getTime()));
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsl);
      // A raw ArrayList of java.util.Date values, turned into an array only for the
      // generateSettleVoucher call.
      ArrayList postedDates = new ArrayList();
      // Only days marked POSTED are passed to the voucher step. All rows after settleDate
      // are deleted whatever their POSTED flag.
      for (int i = 0; i < rsl.recordCount(); i++) {
        if (BoolStr.getBoolean(rsl.getRecord(i).getField("POSTED")
            .getString())) {
          postedDates.add(rsl.getRecord(i).getField("TX_DATE")
              .getDate());
        }
      }
      // generateSettleVoucher sums the RSL rows of the posted dates, so it must run while those
      // rows still exist. With an empty list both sums stay zero and no voucher is booked.
      generateSettleVoucher(rccId, parentUnitId, unitId,
          (Date[]) postedDates.toArray(new Date[0]), true);
      statement.prepare("DELETE FROM RSL WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID");
      statement.setString("RCC_ID", rccId);
      statement.setBigDecimal("UNIT_ID", parentUnitId);
      statement.setBigDecimal("STL_UNIT_ID", unitId);
      for (int i = 0; i < rsl.recordCount(); i++) {
        Date settleDate1 = rsl.getRecord(i).getField("TX_DATE")
            .getDate();
        statement.setDate("TX_DATE", new java.sql.Date(settleDate1
            .getTime()));
        statement.executeUpdate();
      }
    }
    // The settled-up-to date moves back to settleDate. A later unsettle to the same date or
    // later then returns early.
    statement.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
    // This point is reached only when LAST_STL_DATE was later than settleDate, so the update can
    // only move the date back, never forward.
    statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
        .getTime()));
    statement.setString("RCC_ID", rccId);
    statement.setBigDecimal("UNIT_ID", unitId);
    statement.executeUpdate();
    // The statement is closed here but still prepared again in the cascade branch below, and
    // closed a second time after that query.
    statement.close();
    if (cascade) {
      // Fetched through the factory rather than calling this method directly. Each child therefore
      // goes through the full public method, with its own feature check, permission check and
      // passkey handling.
      RetailSettleHome retailsettlewaiter = WaiterFactory
          .getWaiter(RetailSettleHome.class);
      // Child units of this unit under the rule's hierarchy are selected if they have shops
      // or warehouses below them and are either never settled or settled past settleDate.
      // Each one is unsettled recursively with the same settleDate.
      statement.prepare("SELECT A.UNIT_ID FROM ((SELECT A.UNIT_HIER_ID, A.HIERARCHY, A.UNIT_ID, A.OWNER_ID, B.RCC_ID FROM SYS_UNIT_HIER_DTL A INNER JOIN RCC B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) WHERE A.OWNER_ID = :OWNER_ID AND B.RCC_ID = :RCC_ID AND (EXISTS (SELECT 1 FROM RCC_SHOP RS, SYS_UNIT_HIER_DTL S1 WHERE S1.UNIT_HIER_ID = A.UNIT_HIER_ID AND RS.RCC_ID = B.RCC_ID AND S1.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%') OR EXISTS(SELECT 1 FROM RCC_WAREH RW, SYS_UNIT_HIER_DTL S2 WHERE S2.UNIT_HIER_ID = A.UNIT_HIER_ID AND RW.RCC_ID = B.RCC_ID AND S2.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%'))) A LEFT OUTER JOIN RST_CTRL B ON (A.RCC_ID = B.RCC_ID AND A.UNIT_ID = B.UNIT_ID)) WHERE B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE > :LAST_STL_DATE");
      // Children are the units whose OWNER_ID is unitId in the same RCC hierarchy.
      statement.setBigDecimal("OWNER_ID", unitId);
      statement.setString("RCC_ID", rccId);
      statement.setDate("LAST_STL_DATE", new java.sql.Date(settleDate
          .getTime()));
      RecordSet rs = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
      statement.close();
      // Children are unsettled in query order. cascade is passed on, so each call may in turn
      // descend further down.
      for (int i = 0; i < rs.recordCount(); i++) {
        // The nested call reports failure through errorHolder. That failure is rethrown so
        // this call also rolls back and returns false.
        if (!retailsettlewaiter.unsettle(rccId, rs.getRecord(i)
            .getField("UNIT_ID").getNumber(), settleDate, cascade,
            errorHolder)) {
          throw new Exception(errorHolder.value);
        }
      }
    }
    // The audit and the broadcast run only after every step, including the cascade, has succeeded.
    // A failure in them still lands in the catch and rolls back the unsettle.
    SysUnitHome unitHome = WaiterFactory
        .getWaiter(SysUnitHome.class);
    // The audit context holds the rule, the unit code and the date, in that order.
    Object[] context = { rccId, unitHome.getCode(unitId), settleDate };
    SysAuditHome auditHome = WaiterFactory
        .getWaiter(SysAuditHome.class);
    auditHome.audit(null, "RETAIL_UNSETTLE", context);
    SysMessageHome msgHome=WaiterFactory.getWaiter(SysMessageHome.class);
    // RETAIL_UNSETTLED is broadcast for unitId with rccId and settleDate as its arguments.
    msgHome.broadcast("RETAIL_UNSETTLED", unitId, Global.UNKNOWN_ID,new Object[]{rccId,settleDate}, 
    null);

    } catch (Exception e) {
     // Any failure is formatted into errorHolder and the transaction is marked for rollback. The
     // caller sees false instead of an exception.
     ExceptionFormat.format(e,errorHolder);
     TxUnit.setRollback();
     return false;
  }
  finally{
    // suph is null only when the feature check failed before the waiter was obtained.
    if (!hadPasskey && suph != null){
      // Revokes only a passkey that was granted in this call. A grant the caller already held, and
      // any exit before the grant, both leave it in place.
      suph.revokePasskey();
    }
       
  }
  // Reached after the finally on success. Failures have already returned false from the catch.
  return true;
  }

  /**
   * Settles a unit of a retail control center up to the given date: settles the units it owns
   * first, writes the settlement lines, posts the goods receipt and delivery notes of the period
   * and records the new settlement date.
   */
  public boolean settle(String rccID, BigDecimal unitID, Date bizDate, VariantHolder<String> msg) {
    try {
      // A disabled feature aborts before any statement is created.
      AttributeJudger.checkEnabled("RETAIL.SETTLE");
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
      // Settlement requires the RETAIL_SETTLE permission, and the validator's message is
      // thrown as the failure reason.
      if (!sysUserPaHome.validate(null, "RETAIL_SETTLE", Global.UNKNOWN_ID, msg))
        throw new Exception(msg.value);

      // One statement is reused for most queries in this method. Each time it is re-prepared with
      // new text and given fresh bindings.
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ResultSet rs;
      java.sql.Date lastStlDate = null;
      stmt.prepare("SELECT LAST_STL_DATE FROM RST_CTRL " +
          "WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
      stmt.setString("RCC_ID", rccID);
      stmt.setBigDecimal("UNIT_ID", unitID);
      // Reads this unit's control date. A missing row and a NULL date both count as never settled.
      rs = stmt.executeQuery();
      if (rs.next())
        lastStlDate = rs.getDate("LAST_STL_DATE");
      rs.close();
      if (lastStlDate == null)
        lastStlDate = new java.sql.Date(0L);
      // The method returns early when the unit has already been settled up to or past the
      // business date, so a repeated call is a no-op and a recursive call for an already
      // settled child does nothing.
      if (lastStlDate.compareTo(bizDate) >= 0)
        return true;
      // Used only for GEN_DATE on the RSL rows this call inserts.
      SysInformationHome sysInfoHome = WaiterFactory.getWaiter(SysInformationHome.class);
      // The period runs from the day after the last settlement to the business date
      Calendar calendar = Calendar.getInstance();
      // Example: a last settlement on the 9th gives a period from the 10th to bizDate
      // inclusive, since all queries use BETWEEN.
      calendar.setTimeInMillis(lastStlDate.getTime());
      // Calendar.add carries across month and year ends, so a last settlement on a month's final
      // day gives a fromDate on the first of the next month. A never-settled unit starts one day
      // after the epoch, so its window covers every earlier document.
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      java.sql.Date fromDate = new java.sql.Date(calendar.getTimeInMillis());
      java.sql.Date toDate = new java.sql.Date(bizDate.getTime());

      // Selects the units owned by unitID in this center's hierarchy that have a shop or
      // warehouse of the center below them and are not yet settled up to the business date.
      // The LIKE on HIERARCHY plus the unit id plus '|' matches only descendants of that
      // unit.
      stmt.prepare("SELECT A.UNIT_ID FROM (" +
          "(SELECT A.UNIT_HIER_ID, A.HIERARCHY, A.UNIT_ID, A.OWNER_ID, B.RCC_ID FROM " +
          "SYS_UNIT_HIER_DTL A " +
          "INNER JOIN RCC B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) " +
          "WHERE A.OWNER_ID = :OWNER_ID AND B.RCC_ID = :RCC_ID AND " +
          "(EXISTS (SELECT 1 FROM RCC_SHOP RS, SYS_UNIT_HIER_DTL S1 " +
          "WHERE S1.UNIT_HIER_ID = A.UNIT_HIER_ID AND " +
          "RS.RCC_ID = B.RCC_ID AND RS.SHOP_ID = S1.UNIT_ID AND " +
          "S1.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%') OR " +
          "EXISTS(SELECT 1 FROM RCC_WAREH RW, SYS_UNIT_HIER_DTL S2 " +
          "WHERE S2.UNIT_HIER_ID = A.UNIT_HIER_ID AND " +
          "RW.RCC_ID = B.RCC_ID AND RW.WAREH_ID = S2.UNIT_ID AND " +
          "S2.HIERARCHY LIKE A.HIERARCHY $+$ $NUMBERTOSTR$(A.UNIT_ID) $+$ '|%'))) A " +
          "LEFT OUTER JOIN RST_CTRL B ON (A.RCC_ID = B.RCC_ID AND A.UNIT_ID = B.UNIT_ID)) " +
          "WHERE B.LAST_STL_DATE IS NULL OR " +
          "B.LAST_STL_DATE < :LAST_STL_DATE");
      // OWNER_ID is this unit, so only direct children are selected. Each recursive settle then
      // selects its own children in turn.
      stmt.setBigDecimal("OWNER_ID", unitID);
      stmt.setString("RCC_ID", rccID);
      // Strictly earlier than bizDate, so a child already settled to bizDate or later is skipped.
      // For such a child the recursive call would return at once anyway.
      stmt.setDate("LAST_STL_DATE", new java.sql.Date(bizDate.getTime()));
      RecordSet forSettleRS = new RecordSet();
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), forSettleRS);
      // Through the home, a child's failure comes back as false with msg filled in, and the loop
      // rethrows it.
      RetailSettleHome home = WaiterFactory.getWaiter(RetailSettleHome.class);
      for (int i = 0; i < forSettleRS.recordCount(); i++) {
        // Units that own this unit's shops or warehouses are settled first, through the
        // home so each one runs the same checks. Their RSL lines must exist before this
        // unit's summary query adds them up under STL_OWNER_ID. A failing child aborts the
        // whole settlement.
        if (!home.settle(rccID, forSettleRS.getRecord(i).getField(
            "UNIT_ID").getNumber(), bizDate, msg))
          throw new Exception(msg.value);
      }
      // rtSite drives every unit and shop column choice below. It stays empty when the RCC row is
      // missing, and an empty or unknown site takes the final else of each of those choices.
      stmt.prepare("SELECT UNIT_HIER_ID, RT_SITE FROM " +
          "RCC WHERE RCC_ID = :RCC_ID");
      stmt.setString("RCC_ID", rccID);
      rs = stmt.executeQuery();
      String unitHierID = null;
      String rtSite = "";
      if (rs.next()) {
        unitHierID = rs.getString("UNIT_HIER_ID");
        rtSite = rs.getString("RT_SITE");
      }
      rs.close();
      // The owner is this unit's OWNER_ID in the RCC's hierarchy. It becomes RSL.UNIT_ID for the
      // lines written here.
      stmt.prepare("SELECT OWNER_ID FROM " +
          "SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
      stmt.setString("UNIT_HIER_ID", unitHierID);
      stmt.setBigDecimal("UNIT_ID", unitID);
      rs = stmt.executeQuery();
      BigDecimal ownerID = null;
      if (rs.next()) {
        ownerID = rs.getBigDecimal("OWNER_ID");
      }
      rs.close();
      // Summary lines are written only for a unit that has an owner in the center's
      // hierarchy. A top unit gets no RSL lines but still has its notes posted below.
      if (ownerID != null) {
        // Both rates start at zero, so a missing RCC row or an empty formula adds no commission at
        // all.
        BigDecimal svCMSPct = BigDecimal.ZERO;
        BigDecimal rtCMSPct = BigDecimal.ZERO;
        // The FML columns are parsed as plain decimal rates. Example: RT_CMS_FML 0.05, with
        // deliveries of 200 and a return of 40 on one date, gives RT_CMS 10 and -2 from the two
        // branches, netting to 8.
        stmt.prepare("SELECT SV_CMS_FML, " +
            "RT_CMS_FML FROM RCC WHERE RCC_ID = :RCC_ID");
        stmt.setString("RCC_ID", rccID);
        rs = stmt.executeQuery();
        if (rs.next()) {
          String svCMSFormula = rs.getString("SV_CMS_FML");
          // An empty, unparsable or negative commission rate counts as 0. The rate is
          // concatenated into the SQL text, so only a value that BigDecimal accepted
          // ever reaches it.
          if (svCMSFormula != null && svCMSFormula.length() > 0) {
            try {
              svCMSPct = new BigDecimal(svCMSFormula);
              if (svCMSPct.compareTo(BigDecimal.ZERO) < 0)
                svCMSPct = BigDecimal.ZERO;
            }
            catch (NumberFormatException nfe) {}
          }
          String rtCMSFormula = rs.getString("RT_CMS_FML");
          if (rtCMSFormula != null && rtCMSFormula.length() > 0) {
            try {
              rtCMSPct = new BigDecimal(rtCMSFormula);
              if (rtCMSPct.compareTo(BigDecimal.ZERO) < 0)
                rtCMSPct = BigDecimal.ZERO;
            }
            catch (NumberFormatException nfe) {}
          }
        }
        rs.close();

        // Stays zero when the site is not MS or no main store is found. The zero is then written
        // into the SQL text as it is.
        BigDecimal demandID = BigDecimal.ZERO;
        // For a main-store site, sales and returns are matched by the main store's fiscal
        // unit id. That id is placed into the SQL as a literal, and it stays 0 when no
        // main store row is found.
        if (rtSite.equals("MS")) {
          stmt.prepare("SELECT C.FSCL_UNIT_ID FROM " +
              "((RCC A INNER JOIN SHOP B ON(A.MAIN_STORE_ID = B.SHOP_ID)) " +
              "INNER JOIN WAREH C ON (B.SHOP_ID = C.WAREH_ID)) WHERE A.RCC_ID = :RCC_ID");
          stmt.setString("RCC_ID", rccID);
          rs = stmt.executeQuery();
          if (rs.next()) {
            demandID = rs.getBigDecimal("FSCL_UNIT_ID");
          }
          rs.close();
        }

        // Each branch returns per-date totals for one column and zeros for the others. The
        // UNION ALL is then summed per date below. RT values count deliveries positive and
        // returns negative; the commission is the value times the rate.
        String sqlInfo = "SELECT A.FSCL_DATE, SUM(A.TTL_DELIV_VAL) AS RT_VAL, " +
            "0 AS RT_FEE, 0 AS TX_VAL, 0 AS TX_FEE, 0 AS PAY_VAL, SUM(A.TTL_DELIV_VAL * "
            + rtCMSPct + ") AS RT_CMS, 0 AS SV_CMS " +
            "FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
            "WHERE "
            + (rtSite.equals("SH") ? "B.FSCL_UNIT_ID" : (rtSite.equals("WH") ? "A.DELIV_FSCL_UNIT_ID" : demandID)) +
            " = :CDO_UNIT_ID AND B.RCC_ID = :CDO_RCC_ID AND " +
            "A.FSCL_DATE BETWEEN :CDO_FROM_DATE AND :CDO_TO_DATE " +
            "AND ((A.DELIV_WAY = :DELIV_WAY1 AND A.PROGRESS = :CDO_PROG1) OR " +
            "(A.DELIV_WAY = :DELIV_WAY2 AND A.PROGRESS IN (:CDO_PROG2, :CDO_PROG3, :CDO_PROG4))) " +
            "GROUP BY A.FSCL_DATE " +
            "UNION ALL " +
            "SELECT A.FSCL_DATE, -SUM(A.TTL_RCV_VAL) AS RT_VAL, 0 AS RT_FEE, 0 AS TX_VAL, " +
            "0 AS TX_FEE, 0 AS PAY_VAL, -SUM(A.TTL_RCV_VAL * "
            + rtCMSPct + ") AS RT_CMS, " +
            "0 AS SV_CMS " +
            "FROM (CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
            "WHERE "
            + (rtSite.equals("SH") ? "B.FSCL_UNIT_ID" :
            (rtSite.equals("WH") ? "A.RCV_FSCL_UNIT_ID" : demandID)) +
            " = :CRO_UNIT_ID AND B.RCC_ID = :CRO_RCC_ID AND " +
            "A.FSCL_DATE BETWEEN :CRO_FROM_DATE AND :CRO_TO_DATE " +
            "AND (A.PROGRESS = :CRO_PROG1 OR (A.RTN_WAY = :RTN_WAY AND A.RCV_WAREH_ID = A.REG_WAREH_ID " +
            "AND A.PROGRESS IN (:CRO_PROG2, :CRO_PROG3, :CRO_PROG4))) " +
            "GROUP BY A.FSCL_DATE " +
            "UNION ALL " +
            "SELECT A.FSCL_DATE, " +
            "0 AS RT_VAL, SUM(A.FREIGHT) AS RT_FEE, 0 AS TX_VAL, 0 AS TX_FEE, 0 AS PAY_VAL, 0 AS RT_CMS, 0 AS SV_CMS " +
            "FROM CRR A  " +
            "WHERE A.FSCL_UNIT_ID = :CRR_UNIT_ID AND A.RCC_ID = :CRR_RCC_ID AND " +
            "A.FREE_PSTG = :FREE_PSTG AND A.EFFECTIVE = :EFFECTIVE AND " +
            "A.FSCL_DATE BETWEEN :CRR_FROM_DATE AND :CRR_TO_DATE " +
            "GROUP BY A.FSCL_DATE " +
            "UNION ALL " +
            "SELECT A.FSCL_DATE, " +
            "0 AS RT_VAL, 0 AS RT_FEE, SUM(A.TTL_DELIV_VAL) AS TX_VAL, 0 AS TX_FEE, 0 AS PAY_VAL, 0 AS RT_CMS, " +
            "SUM(A.TTL_DELIV_VAL * " + svCMSPct + ") AS SV_CMS " +
            "FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
            "WHERE B.FSCL_UNIT_ID = :SV_CDO_UNIT_ID AND B.RCC_ID = :SV_CDO_RCC_ID " +
            "AND A.FSCL_DATE BETWEEN :SV_CDO_FROM_DATE AND :SV_CDO_TO_DATE " +
            "AND ((A.DELIV_WAY = :SV_DELIV_WAY1 AND A.PROGRESS =:SV_CDO_PROG1) OR " +
            "(A.DELIV_WAY = :SV_DELIV_WAY2 AND A.PROGRESS IN (:SV_CDO_PROG2, :SV_CDO_PROG3, :SV_CDO_PROG4))) " +
            "GROUP BY A.FSCL_DATE " +
            "UNION ALL " +
            "SELECT A.FSCL_DATE, " +
            "0 AS RT_VAL, 0 AS RT_FEE, -SUM(A.TTL_RCV_VAL) AS TX_VAL, 0 AS TX_FEE, 0 AS PAY_VAL, 0 AS RT_CMS, " +
            "-SUM(A.TTL_RCV_VAL * " + svCMSPct + ") AS SV_CMS " +
            "FROM (CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
            "WHERE B.FSCL_UNIT_ID = :SV_CRO_UNIT_ID AND B.RCC_ID = :SV_CRO_RCC_ID " +
            "AND A.FSCL_DATE BETWEEN :SV_CRO_FROM_DATE AND :SV_CRO_TO_DATE " +
            "AND (A.PROGRESS = :SV_CRO_PROG1 OR (A.RTN_WAY = :SV_RTN_WAY AND A.RCV_WAREH_ID = A.REG_WAREH_ID " +
            "AND A.PROGRESS IN (:SV_CRO_PROG2, :SV_CRO_PROG3, :SV_CRO_PROG4))) " +
            "GROUP BY A.FSCL_DATE " +
            "UNION ALL " +
            "SELECT A.FSCL_DATE, " +
            "0 AS RT_VAL, 0 AS RT_FEE, 0 AS TX_VAL, SUM(A.FREIGHT) AS TX_FEE, 0 AS PAY_VAL, 0 AS RT_CMS, 0 AS SV_CMS " +
            "FROM CUO A  " +
            "WHERE A.FSCL_UNIT_ID = :CUO_UNIT_ID AND A.RCC_ID = :CUO_RCC_ID AND " +
            "A.FREE_PSTG = :CUO_FREE_PSTG AND A.EFFECTIVE = :CUO_EFFECTIVE AND " +
            "A.FSCL_DATE BETWEEN :CUO_FROM_DATE AND :CUO_TO_DATE " +
            "GROUP BY A.FSCL_DATE " +
            "UNION ALL " +
            "SELECT A.FSCL_DATE, " +
            "0 AS RT_VAL, 0 AS RT_FEE, 0 AS TX_VAL, 0 AS TX_FEE, SUM(A.TTL_PAY_VAL) AS PAY_VAL, 0 AS RT_CMS, 0 AS SV_CMS " +
            "FROM CPO A  " +
            "WHERE A.FSCL_UNIT_ID = :CPO_UNIT_ID AND A.RCC_ID = :CPO_RCC_ID AND " +
            "A.EFFECTIVE = :CPO_EFFECTIVE AND A.FSCL_DATE BETWEEN :CPO_FROM_DATE AND :CPO_TO_DATE " +
            "GROUP BY A.FSCL_DATE ";

        // This adds the already settled lines of the child units settled above, for the
        // same dates, so that this unit's lines include them.
        sqlInfo += " UNION ALL SELECT B.TX_DATE AS FSCL_DATE, SUM(B.RT_VAL) AS RT_VAL, " +
            "SUM(B.RT_FEE) AS RT_FEE, SUM(B.TX_VAL) AS TX_VAL, SUM(B.TX_FEE) AS TX_FEE, " +
            "SUM(B.PAY_VAL) AS PAY_VAL, SUM(B.RT_CMS) AS RT_CMS, SUM(B.SV_CMS) AS SV_CMS FROM " +
            "((SELECT A.UNIT_ID, A.OWNER_ID, B.RCC_ID FROM " +
            "SYS_UNIT_HIER_DTL A INNER JOIN RCC B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) WHERE " +
            "B.RCC_ID = :STL_RCC_ID AND A.OWNER_ID = :STL_OWNER_ID) A INNER JOIN RSL B ON " +
            "(A.RCC_ID = B.RCC_ID AND A.UNIT_ID = B.UNIT_ID)) " +
            "WHERE (B.TX_DATE BETWEEN :STL_FROM_DATE AND :STL_TO_DATE) " +
            "GROUP BY B.TX_DATE";

        // This wraps the union so that each date yields exactly one row, ordered by date.
        sqlInfo = "SELECT A.FSCL_DATE, " +
            "SUM(A.RT_VAL) AS RT_VAL, " +
            "SUM(A.RT_FEE) AS RT_FEE, " +
            "SUM(A.TX_VAL) AS TX_VAL, " +
            "SUM(A.TX_FEE) AS TX_FEE, " +
            "SUM(A.PAY_VAL) AS PAY_VAL, " +
            "SUM(A.RT_CMS) AS RT_CMS, " +
            "SUM(A.SV_CMS) AS SV_CMS " +
            "FROM (" + sqlInfo + ") A GROUP BY A.FSCL_DATE ORDER BY A.FSCL_DATE";

        // For SH the CUO's fiscal unit must equal unitID, and for WH the CDO's delivering or the
        // CRO's receiving fiscal unit must. Otherwise the literal demandID is compared, so an MS
        // center's RT lines count only when demandID equals unitID. The SV, CRR, CUO and CPO
        // branches always key on their own FSCL_UNIT_ID. Example: deliveries 200 and a return of
        // 40 give RT_VAL 160.
        stmt.prepare(sqlInfo);
        // Every union branch has its own prefixed parameter names, so values repeated across
        // branches, such as the dates and progress codes, are bound once for each prefix.
        stmt.setString("CDO_RCC_ID", rccID);
        stmt.setBigDecimal("CDO_UNIT_ID", unitID);
        stmt.setDate("CDO_FROM_DATE", fromDate);
        stmt.setDate("CDO_TO_DATE", toDate);
        // The DELIV_WAY and progress codes bound here are the same ones prepareSettle counts with,
        // so both methods look at the same CDO and CRO documents.
        stmt.setString("DELIV_WAY1", "D");
        stmt.setString("DELIV_WAY2", "S");
        stmt.setString("CDO_PROG1", "DD");
        stmt.setString("CDO_PROG2", "PK");
        stmt.setString("CDO_PROG3", "PI");
        stmt.setString("CDO_PROG4", "PS");
        stmt.setString("CRO_RCC_ID", rccID);
        stmt.setBigDecimal("CRO_UNIT_ID", unitID);
        stmt.setDate("CRO_FROM_DATE", fromDate);
        stmt.setDate("CRO_TO_DATE", toDate);
        stmt.setString("RTN_WAY", "S");
        stmt.setString("CRO_PROG1", "RD");
        stmt.setString("CRO_PROG2", "SB");
        stmt.setString("CRO_PROG3", "PI");
        stmt.setString("CRO_PROG4", "PS");
        stmt.setString("CRR_RCC_ID", rccID);
        stmt.setBigDecimal("CRR_UNIT_ID", unitID);
        stmt.setString("EFFECTIVE", "T");
        stmt.setDate("CRR_FROM_DATE", fromDate);
        stmt.setDate("CRR_TO_DATE", toDate);
        stmt.setString("FREE_PSTG", "F");
        stmt.setString("SV_CDO_RCC_ID", rccID);
        stmt.setBigDecimal("SV_CDO_UNIT_ID", unitID);
        stmt.setDate("SV_CDO_FROM_DATE", fromDate);
        stmt.setDate("SV_CDO_TO_DATE", toDate);
        stmt.setString("SV_DELIV_WAY1", "D");
        stmt.setString("SV_DELIV_WAY2", "S");
        stmt.setString("SV_CDO_PROG1", "DD");
        stmt.setString("SV_CDO_PROG2", "PK");
        stmt.setString("SV_CDO_PROG3", "PI");
        stmt.setString("SV_CDO_PROG4", "PS");
        stmt.setString("SV_CRO_RCC_ID", rccID);
        stmt.setBigDecimal("SV_CRO_UNIT_ID", unitID);
        stmt.setDate("SV_CRO_FROM_DATE", fromDate);
        stmt.setDate("SV_CRO_TO_DATE", toDate);
        stmt.setString("SV_RTN_WAY", "S");
        stmt.setString("SV_CRO_PROG1", "RD");
        stmt.setString("SV_CRO_PROG2", "SB");
        stmt.setString("SV_CRO_PROG3", "PI");
        stmt.setString("SV_CRO_PROG4", "PS");
        stmt.setString("CUO_RCC_ID", rccID);
        stmt.setBigDecimal("CUO_UNIT_ID", unitID);
        stmt.setString("CUO_EFFECTIVE", "T");
        stmt.setDate("CUO_FROM_DATE", fromDate);
        stmt.setDate("CUO_TO_DATE", toDate);
        stmt.setString("CUO_FREE_PSTG", "F");
        stmt.setString("CPO_RCC_ID", rccID);
        stmt.setBigDecimal("CPO_UNIT_ID", unitID);
        stmt.setString("CPO_EFFECTIVE", "T");
        stmt.setDate("CPO_FROM_DATE", fromDate);
        stmt.setDate("CPO_TO_DATE", toDate);
        // STL_OWNER_ID selects the units whose OWNER_ID is unitID. The STL branch then sums the
        // RSL rows that carry one of those units as RSL.UNIT_ID, dated inside the window.
        stmt.setBigDecimal("STL_OWNER_ID", unitID);
        stmt.setString("STL_RCC_ID", rccID);
        stmt.setDate("STL_FROM_DATE", fromDate);
        stmt.setDate("STL_TO_DATE", toDate);

        // The outer GROUP BY yields one row per date in date order, so the inserts below run date
        // by date.
        RecordSet TXInfo = new RecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), TXInfo);
        if (TXInfo.recordCount() > 0) {
          // RO_VAL and RI_VAL start at zero. The transfer flows at the end of this method add note
          // totals into them through an UPDATE on the same key.
          stmt.prepare("INSERT INTO RSL " +
              "(RCC_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, RT_VAL, " +
              "RT_FEE, TX_VAL, TX_FEE, PAY_VAL, RT_CMS, SV_CMS, " +
              "RO_VAL, RI_VAL, GEN_DATE, POSTED) " +
              "VALUES (:RCC_ID, :UNIT_ID, :TX_DATE, :STL_UNIT_ID, " +
              ":RT_VAL, :RT_FEE, :TX_VAL, :TX_FEE, :PAY_VAL, " +
              ":RT_CMS, :SV_CMS, " +
              "0, 0, :GEN_DATE, :POSTED)");
          stmt.setString("RCC_ID", rccID);
          // The line is filed under the owner, with the settled unit as STL_UNIT_ID.
          // That is the key later used to find and update it.
          stmt.setBigDecimal("UNIT_ID", ownerID);
          stmt.setBigDecimal("STL_UNIT_ID", unitID);
          // GEN_DATE is the system date from SysInformationHome, not bizDate.
          stmt.setDate("GEN_DATE", new java.sql.Date(sysInfoHome.date().getTime()));
          // Every new line starts unposted, so post can later switch it from 'F' to 'T'.
          stmt.setString("POSTED", "F");
          for (int i = 0; i < TXInfo.recordCount(); i++) {
            BigDecimal rtVal = TXInfo.getRecord(i).getField("RT_VAL").getNumber(),
                rtCMS = TXInfo.getRecord(i).getField("RT_CMS").getNumber(),
                rtFee = TXInfo.getRecord(i).getField("RT_FEE").getNumber(),
                txVal = TXInfo.getRecord(i).getField("TX_VAL").getNumber(),
                txFee = TXInfo.getRecord(i).getField("TX_FEE").getNumber(),
                payVal = TXInfo.getRecord(i).getField("PAY_VAL").getNumber(),
                svCMS = TXInfo.getRecord(i).getField("SV_CMS").getNumber();

            // Dates where every amount nets to zero get no RSL line.
            if (rtVal.compareTo(BigDecimal.ZERO) != 0 || rtCMS.compareTo(BigDecimal.ZERO) != 0 ||
                rtFee.compareTo(BigDecimal.ZERO) != 0 || txVal.compareTo(BigDecimal.ZERO) != 0 ||
                txFee.compareTo(BigDecimal.ZERO) != 0 || payVal.compareTo(BigDecimal.ZERO) != 0 ||
                svCMS.compareTo(BigDecimal.ZERO) != 0) {

              stmt.setDate("TX_DATE", new java.sql.Date(TXInfo.getRecord(i)
                  .getField("FSCL_DATE").getDate().getTime()));
              stmt.setBigDecimal("RT_VAL", rtVal);
              stmt.setBigDecimal("RT_CMS", rtCMS);
              stmt.setBigDecimal("RT_FEE", rtFee);
              stmt.setBigDecimal("TX_VAL", txVal);
              stmt.setBigDecimal("TX_FEE", txFee);
              stmt.setBigDecimal("PAY_VAL", payVal);
              stmt.setBigDecimal("SV_CMS", svCMS);
              stmt.executeUpdate();
            }
          }
        }
      }
      // This is the session's OWNER_ID topic before any changes. Each note below
      // re-registers the topic as its document owner, and the finally block restores this
      // value.
      BigDecimal topicOwnerID =
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // A separate statement is kept for RSL_IS, because the main statement is re-prepared for
      // each query while RCC_ID and UNIT_ID stay bound here for every note link.
      NamedStatement stmtRslIs = new NamedStatement(TxUnit.getConnection());
      stmtRslIs.prepare("INSERT INTO RSL_IS (RCC_ID, UNIT_ID, TX_DATE, " +
          "STL_UNIT_ID, DOC_TYPE, DOC_NUM) VALUES (:RCC_ID, :UNIT_ID, :TX_DATE, " +
          ":STL_UNIT_ID, :DOC_TYPE, :DOC_NUM)");
      stmtRslIs.setString("RCC_ID", rccID);
      // A top unit has no owner, so its note links are filed under the session owner instead.
      stmtRslIs.setBigDecimal("UNIT_ID",
          ownerID == null ? topicOwnerID : ownerID);
      // The passkey is granted for the duration of the note posting. It is revoked in the
      // finally block only when the caller did not already hold one, so an existing grant
      // survives.
      boolean hasPasskey = sysUserPaHome.hasPasskey();
      try {
        sysUserPaHome.grantPasskey();

        GoodsDeliveryNoteHome gdnHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
        GoodsReceiptNoteHome grnHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);

        // struct carries the structure arrays. docNum receives each new note's key from add, and
        // element 1 of that key is the number stored in RSL_IS or RSL_OS.
        VariantHolder struct = new VariantHolder(), docNum = new VariantHolder();

        // Five slots with only the first two created, the same shape unsettle uses. grnH and grnD
        // become the reusable header and detail sets for every receipt note below.
        RecordSet[] grnStruct = new RecordSet[5];
        grnStruct[0] = new RecordSet();
        grnStruct[1] = new RecordSet();
        struct.value = grnStruct;
        if (!grnHome.getStructure(struct, msg))
          throw new Exception(msg.value);
        RecordSet grnH = ((RecordSet[]) struct.value)[0];
        RecordSet grnD = ((RecordSet[]) struct.value)[1];

        RecordSet[] gdnStruct = new RecordSet[5];
        gdnStruct[0] = new RecordSet();
        gdnStruct[1] = new RecordSet();
        struct.value = gdnStruct;
        if (!gdnHome.getStructure(struct, msg))
          throw new Exception(msg.value);
        RecordSet gdnH = ((RecordSet[]) struct.value)[0];
        RecordSet gdnD = ((RecordSet[]) struct.value)[1];

        SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

        BigDecimal taxRate = BigDecimal.ZERO;
        try {
          // A missing or unparsable DEFAULT_TAX_RATE leaves the rate at zero, so every
          // line's tax becomes 0.
          taxRate = new BigDecimal(sysParameterHome.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception ignored) {
        }

        // detailRS, curDate and oldDate are shared by all the note blocks that follow. Each block
        // clears detailRS and seeds oldDate from its own first row before use.
        RecordSet detailRS = new RecordSet();
        Date curDate = null;
        Date oldDate = null;

        // Column holding the fiscal unit and column holding the shop, by retail site
        String unitCol = rtSite.equals("SH") ? "B.FSCL_UNIT_ID" : (rtSite.equals("MS") ? "W.FSCL_UNIT_ID" : "O.DELIV_FSCL_UNIT_ID");
        String whse = rtSite.equals("SH") ? "B.SHOP_ID" : (rtSite.equals("MS") ? "C.MAIN_STORE_ID" : "O.DELIV_WAREH_ID");

        // fisc holds the shop-and-date list of whichever per-shop block is running, and each block
        // reloads it.
        RecordSet fisc = new RecordSet();

        // Returns received by the shops: one receipt note per shop and date
        {
          // Lists each shop and date in the window with returns whose original delivery came from
          // another warehouse. Each pair becomes one receipt note for the shop's owning unit.
          stmt.prepare("SELECT DISTINCT A.FSCL_DATE, " + whse + " AS SHOP_ID, W.OWNER_ID, W.LOC_ADOPTED, W.RCV_LOC_ID " +
              "FROM ((((CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
              "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
              "WHERE " + unitCol + " = :UNIT_ID AND C.RCC_ID = :RCC_ID AND O.DELIV_WAREH_ID <> " + whse +
              " AND (A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND (A.PROGRESS = :PROG1 OR " +
              "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4)))");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            // Prepared once before the loop and rebound for each shop and date. Only products
            // whose class has STK_ADOPTED 'T' are included, valued at the raw RCV_VAL.
            stmt.prepare("SELECT X.PROD_ID, SUM(X.RCV_QTY) AS QTY, SUM(X.RCV_VAL) AS VAL " +
                "FROM (((((((CRO_DTL X INNER JOIN CRO A ON (A.CRO_NUM = X.CRO_NUM)) " +
                "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON " +
                "(B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
                "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
                "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
                "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE " + unitCol + " = :UNIT_ID AND " + whse +
                " = :SHOP_ID AND C.RCC_ID = :RCC_ID AND O.DELIV_WAREH_ID <> " + whse +
                " AND F.STK_ADOPTED = :STK_ADOPTED AND A.FSCL_DATE = :FSCL_DATE AND (A.PROGRESS = :PROG1 OR " +
                "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
                "GROUP BY X.PROD_ID ORDER BY X.PROD_ID");

            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal rcvLocID = fisc.getRecord(i).getField(
                  "RCV_LOC_ID").getNumber();
              // A warehouse that uses locations must have a receiving location, or
              // the note cannot be posted. Such a warehouse stops the settlement
              // with the bundled message.
              if (hasLoc && (rcvLocID == null || rcvLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_RCV_LOC_ID_HAS_NOT_BEEN_SET"));

              // whOwnerID is the warehouse's OWNER_ID. It is both the note's UNIT_ID and the
              // OWNER_ID topic while the note is posted.
              BigDecimal shopID = fisc.getRecord(i).getField("SHOP_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("SHOP_ID", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("RTN_WAY", "S");
              stmt.setString("PROG1", "RD");
              stmt.setString("PROG2", "SB");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              // Cleared before each load, so the note holds only this shop and date's products.
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              // A shop and date whose lines are all on products outside
              // stock-adopting classes gets no note.
              if (detailRS.recordCount() == 0)
                continue;

              // The topic is set to the owner of the note's warehouse before the
              // note is added. This keeps the owner context of the GRN call aligned
              // with UNIT_ID in the header.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);
              grnH.clear();
              grnD.clear();

              // DELIV_UNIT_ID and DELIV_WAREH_ID are null, so the receipt names no sending side.
              // Every note this method builds carries CNTR_NUM RT_STL and FSCL_DATE_APTD 'T'.
              Record r = grnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("DELIV_UNIT_ID").setNumber(null);
              r.getField("DELIV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              // LOC_ID is set only for a warehouse that uses locations. The check above has
              // already ensured that its location id is present and nonzero.
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(rcvLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("ACPT_REQD").setString("F");
              r.getField("PA_REQD").setString("F");
              r.getField("RCV_MODE").setString("RTRT");
              r.getField("SRC_DOC_TYPE").setString("CRO");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();

              // One line per product. Quantity and value are the sums for that product from the
              // grouped query.
              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("VAL").getNumber();
                // Unit price is value over quantity to 4 places, with rounding
                // mode 4 (half up). Example: 100 / 3 = 33.3333. A zero quantity
                // gives price 0 and avoids division by zero.
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                // The tax is taken out of a tax-inclusive value to 2 places,
                // rounding half up. Example: 113 at rate 0.13 gives 113 * 0.13 /
                // 1.13 = 13.00.
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = grnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                // Every line has DISC_RATE 1, FNL_PRICE equal to UNIT_PRICE and EXPD_QTY equal to
                // QTY. Any discount formula applied in the SQL is already part of VAL.
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }

              // Slot 0 takes the header changes and slot 1 the detail changes. Slots 2 and 3 stay
              // empty and slot 4 is null.
              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
              // Each note is added, confirmed and then received or delivered in
              // turn. The chain stops at the first false, whose message is then
              // thrown, so the whole settlement rolls back.
              if (!grnHome.add(null, deltas, docNum, null, msg) ||
                  !grnHome.confirm(docNum.value, null, msg) ||
                  !grnHome.receive(docNum.value, null, msg))
                throw new Exception(msg.value);
              // Each note gets one RSL_IS row keyed by its date. In the per-shop blocks,
              // STL_UNIT_ID is the warehouse owner whOwnerID, not unitID.
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GRN");
              // Element 1 of the returned key is the document number that is
              // recorded in RSL_IS.
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Returns passed on from the shops: one delivery note per shop and date
        {
          // Covers the same shops and dates as the block above, but leaves out a shop equal to
          // unitID. Each pair becomes a delivery note from the shop's owner.
          stmt.prepare("SELECT DISTINCT A.FSCL_DATE, " + whse + " AS SHOP_ID, W.OWNER_ID, W.LOC_ADOPTED, W.RCV_LOC_ID " +
              "FROM ((((CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
              "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
              "WHERE " + unitCol + " = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
              whse + "<> O.DELIV_WAREH_ID AND " + whse +
              "<>:UNIT_ID1 AND (A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND (A.PROGRESS = :PROG1 OR " +
              "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4)))");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");

          // fisc is shared between blocks and is cleared before each reload.
          fisc.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            // VAL applies the shop's RI_DISC_FML from RCC_SHOP when it is set, else the RCC's
            // RI_DISC_FML, else 1. Example: RCV_VAL 100 with a shop formula of 0.9 gives 90,
            // whatever the RCC formula holds.
            stmt.prepare("SELECT X.PROD_ID, SUM(X.RCV_QTY) AS QTY, SUM(X.RCV_VAL * " +
                "$IIF$(RS.RI_DISC_FML IS NULL, " +
                "$IIF$(C.RI_DISC_FML IS NULL, 1, " +
                "$STRTONUMBER$(C.RI_DISC_FML)), " +
                "$STRTONUMBER$(RS.RI_DISC_FML))) AS VAL " +
                "FROM ((((((((CRO_DTL X INNER JOIN CRO A ON (A.CRO_NUM = X.CRO_NUM)) " +
                "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON " +
                "(B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
                "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
                "LEFT OUTER JOIN RCC_SHOP RS ON (B.RCC_ID = RS.RCC_ID AND RS.SHOP_ID = :CUR_SHOP_ID)) " +
                "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
                "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE " + unitCol + " = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " + whse +
                " = :SHOP_ID AND " + whse + "<> O.DELIV_WAREH_ID AND " + whse +
                "<>:UNIT_ID1 AND F.STK_ADOPTED = :STK_ADOPTED AND A.FSCL_DATE = :FSCL_DATE AND (A.PROGRESS = :PROG1 OR " +
                "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
                "GROUP BY X.PROD_ID ORDER BY X.PROD_ID");

            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal rcvLocID = fisc.getRecord(i).getField(
                  "RCV_LOC_ID").getNumber();
              if (hasLoc && (rcvLocID == null || rcvLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_RCV_LOC_ID_HAS_NOT_BEEN_SET"));

              BigDecimal shopID = fisc.getRecord(i).getField("SHOP_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("UNIT_ID1", unitID);
              stmt.setBigDecimal("SHOP_ID", shopID);
              // CUR_SHOP_ID feeds the LEFT OUTER JOIN to RCC_SHOP, so the shop's own formula row
              // is used when it exists, and nulls fall through to the RCC formula when it does
              // not.
              stmt.setBigDecimal("CUR_SHOP_ID", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("RTN_WAY", "S");
              stmt.setString("PROG1", "RD");
              stmt.setString("PROG2", "SB");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              if (detailRS.recordCount() == 0)
                continue;

              // OWNER_ID switches to the shop's owner just before the note is built and posted,
              // and the outer finally restores the caller's value.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);
              gdnH.clear();
              gdnD.clear();

              Record r = gdnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("RCV_UNIT_ID").setNumber(null);
              r.getField("RCV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(rcvLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("PICK_REQD").setString("F");
              r.getField("RCK_REQD").setString("F");
              r.getField("VEH_REQD").setString("F");
              r.getField("CNSN_REQD").setString("F");
              r.getField("DELIV_MODE").setString("TRAN");
              r.getField("SRC_DOC_TYPE").setString("CRO");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();

              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = gdnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }

              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
              if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                  !gdnHome.confirm(docNum.value, null, msg) ||
                  !gdnHome.deliver(docNum.value, null, msg))
                throw new Exception(msg.value);

              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GDN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Returns passed on from the shops, received by the settled unit: one receipt note per date
        {
          // Takes the same returns as the shop delivery block, summed by date and product into
          // receipts by unitID itself. The shop formula from RCC_SHOP wins; otherwise the inner
          // A.RI_DISC_FML applies, which is the RCC's formula as a number, or 1.
          stmt.prepare("SELECT A.FSCL_DATE, X.PROD_ID, SUM(X.RCV_QTY) AS QTY, " +
              "SUM(X.RCV_VAL * " +
              "$IIF$(RS.RI_DISC_FML IS NULL, " +
              "A.RI_DISC_FML, " +
              "$STRTONUMBER$(RS.RI_DISC_FML))) AS VAL FROM ((((CRO_DTL X " +
              "INNER JOIN (SELECT A.CRO_NUM, A.FSCL_DATE, C.RCC_ID, " +
              "$IIF$(C.RI_DISC_FML IS NULL, 1, " +
              "$STRTONUMBER$(C.RI_DISC_FML)) AS RI_DISC_FML, " +
              whse + " AS SHOP_ID " +
              "FROM ((((CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
              "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
              "WHERE " + unitCol + " = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
              whse + "<> O.DELIV_WAREH_ID AND " + whse +
              "<>:UNIT_ID1 AND (A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND (A.PROGRESS = :PROG1 OR " +
              "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
              ") A ON (A.CRO_NUM = X.CRO_NUM)) " +
              "LEFT OUTER JOIN RCC_SHOP RS ON (A.RCC_ID = RS.RCC_ID AND A.SHOP_ID = RS.SHOP_ID)) " +
              "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
              "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
              "WHERE F.STK_ADOPTED = :STK_ADOPTED " +
              "GROUP BY A.FSCL_DATE, X.PROD_ID ORDER BY A.FSCL_DATE, X.PROD_ID");

          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          stmt.setString("STK_ADOPTED", "T");
          detailRS.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
          if (detailRS.recordCount() > 0) {
            // The settled unit owns every note of this block, so the topic is set once before the
            // loop rather than once per note.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitID);
            int seq = 0;
            grnH.clear();
            grnD.clear();

            // The loop runs one step past the last row so that the final date's note
            // is still flushed. When a row with a new date closes the previous note,
            // i-- makes the same row be read again, now as the first line of the next
            // note. Example: dates 1,1,2 give a note for date 1 at i=2, then i is set
            // back to 2 and a note for date 2 is made at i=3.
            for (int i = 0; i <= detailRS.recordCount(); i++) {
              // The extra step at i == recordCount skips this block and reaches only the flush
              // check.
              if (i < detailRS.recordCount()) {
                Record rr = detailRS.getRecord(i);
                curDate = rr.getField("FSCL_DATE").getDate();

                // A row is added only when it belongs to the date of the note
                // being built. A row for a different date is skipped here and
                // picked up again after the flush below.
                if (i == 0 || curDate.compareTo(oldDate) == 0) {
                  // oldDate is seeded from the first row only. After that it is advanced at the
                  // bottom of each iteration.
                  if (i == 0)
                    oldDate = curDate;

                  BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                  BigDecimal qty = rr.getField("QTY").getNumber();
                  BigDecimal val = rr.getField("VAL").getNumber();
                  BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                  BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                  Record r = grnD.append();
                  r.getField("PROD_ID").setNumber(prodID);
                  r.getField("LINE_NUM").setNumber(new BigDecimal(seq));
                  r.getField("UNIT_PRICE").setNumber(price);
                  r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  r.getField("FNL_PRICE").setNumber(price);
                  r.getField("TAX_RATE").setNumber(taxRate);
                  r.getField("EXPD_QTY").setNumber(qty);
                  r.getField("QTY").setNumber(qty);
                  r.getField("VAL").setNumber(val);
                  r.getField("TAX").setNumber(tax);
                  r.post();
                }
              }
              // A new date or the end of the rows closes the note being built
              if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                  && grnD.recordCount() > 0) {
                // The header is added at flush time and dated oldDate, the date shared by the
                // lines already in grnD. curDate may already belong to the next note.
                Record r = grnH.append();
                r.getField("UNIT_ID").setNumber(unitID);
                r.getField("FSCL_DATE").setDate(oldDate);
                // The settled unit's own id is used as WAREH_ID, so these notes treat unitID as
                // its own warehouse.
                r.getField("WAREH_ID").setNumber(unitID);
                r.getField("DELIV_UNIT_ID").setNumber(null);
                r.getField("DELIV_WAREH_ID").setNumber(null);
                r.getField("LOC_ADOPTED").setString("F");
                r.getField("UID_ADOPTED").setString("F");
                r.getField("BXI_ENABLED").setString("F");
                r.getField("BOX_REQD").setString("F");
                r.getField("BOX_SCHD").setString("F");
                r.getField("ACPT_REQD").setString("F");
                r.getField("PA_REQD").setString("F");
                r.getField("RCV_MODE").setString("TRAN");
                r.getField("SRC_DOC_TYPE").setString("CRO");
                r.getField("CNTR_NUM").setString("RT_STL");
                r.getField("FSCL_DATE_APTD").setString("T");
                r.post();

                DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(), null};
                RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
                if (!grnHome.add(null, deltas, docNum, null, msg) ||
                    !grnHome.confirm(docNum.value, null, msg) ||
                    !grnHome.receive(docNum.value, null, msg))
                  throw new Exception(msg.value);
                // Date-grouped notes are linked with STL_UNIT_ID unitID, the value that unsettle's
                // RSL_IS lookup binds.
                stmtRslIs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                stmtRslIs.setBigDecimal("STL_UNIT_ID", unitID);
                stmtRslIs.setString("DOC_TYPE", "GRN");
                stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
                stmtRslIs.executeUpdate();

                // Cleared after each flush, so the next date starts from empty header and detail
                // sets.
                grnH.clear();
                grnD.clear();
                // seq is reset but never incremented, so every LINE_NUM in a note
                // is 0.
                seq = 0;
                if (i != detailRS.recordCount())
                  i--;
              }
              // oldDate only moves forward while real rows remain. At the end step
              // curDate still holds the last row's date, and it must not be
              // overwritten before the flush has used it.
              if (i != detailRS.recordCount())
                oldDate = curDate;
            }
          }
        }

        // Returns delivered out by the settled unit: one delivery note per date
        {
          // Returns whose original delivery came from a warehouse of unitID's fiscal unit, other
          // than unitID itself, summed by date and product into delivery notes out of unitID. VAL
          // uses the shop's RCC_WAREH RO formula, else the RCC's, else 1.
          stmt.prepare("SELECT A.FSCL_DATE, X.PROD_ID, SUM(X.RCV_QTY) AS QTY, " +
              "SUM(X.RCV_VAL * " +
              "$IIF$(RW.RO_DISC_FML IS NULL, " +
              "A.RO_DISC_FML, " +
              "$STRTONUMBER$(RW.RO_DISC_FML))) AS VAL " +
              "FROM ((((CRO_DTL X INNER JOIN (SELECT A.CRO_NUM, A.FSCL_DATE, C.RCC_ID, " +
              "$IIF$(C.RO_DISC_FML IS NULL, 1, " +
              "$STRTONUMBER$(C.RO_DISC_FML)) AS RO_DISC_FML, " +
              whse + " AS SHOP_ID " +
              "FROM (((CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM))" +
              "WHERE O.DELIV_FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
              whse + "<> O.DELIV_WAREH_ID AND O.DELIV_WAREH_ID <> :UNIT_ID1 AND " +
              "(A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "(A.PROGRESS = " +
              ":PROG1 OR (A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
              ") A ON (A.CRO_NUM = X.CRO_NUM)) " +
              "LEFT OUTER JOIN RCC_WAREH RW ON (A.RCC_ID = RW.RCC_ID AND A.SHOP_ID = RW.WAREH_ID)) " +
              "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
              "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
              "WHERE F.STK_ADOPTED = :STK_ADOPTED " +
              "GROUP BY A.FSCL_DATE, X.PROD_ID ORDER BY A.FSCL_DATE, X.PROD_ID");

          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          stmt.setString("STK_ADOPTED", "T");
          detailRS.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
          if (detailRS.recordCount() > 0) {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitID);
            int seq = 0;
            gdnH.clear();
            gdnD.clear();

            for (int i = 0; i <= detailRS.recordCount(); i++) {
              if (i < detailRS.recordCount()) {
                Record rr = detailRS.getRecord(i);
                curDate = rr.getField("FSCL_DATE").getDate();

                if (i == 0 || curDate.compareTo(oldDate) == 0) {
                  if (i == 0)
                    oldDate = curDate;

                  BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                  BigDecimal qty = rr.getField("QTY").getNumber();
                  BigDecimal val = rr.getField("VAL").getNumber();
                  BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                  BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                  Record r = gdnD.append();
                  r.getField("PROD_ID").setNumber(prodID);
                  r.getField("LINE_NUM").setNumber(new BigDecimal(seq));
                  r.getField("UNIT_PRICE").setNumber(price);
                  r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  r.getField("FNL_PRICE").setNumber(price);
                  r.getField("TAX_RATE").setNumber(taxRate);
                  r.getField("EXPD_QTY").setNumber(qty);
                  r.getField("QTY").setNumber(qty);
                  r.getField("VAL").setNumber(val);
                  r.getField("TAX").setNumber(tax);
                  r.post();
                }
              }
              if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                  && gdnD.recordCount() > 0) {
                Record r = gdnH.append();
                r.getField("UNIT_ID").setNumber(unitID);
                r.getField("FSCL_DATE").setDate(oldDate);
                r.getField("WAREH_ID").setNumber(unitID);
                r.getField("RCV_UNIT_ID").setNumber(null);
                r.getField("RCV_WAREH_ID").setNumber(null);
                r.getField("LOC_ADOPTED").setString("F");
                r.getField("UID_ADOPTED").setString("F");
                r.getField("BXI_ENABLED").setString("F");
                r.getField("BOX_REQD").setString("F");
                r.getField("BOX_SCHD").setString("F");
                r.getField("PICK_REQD").setString("F");
                r.getField("RCK_REQD").setString("F");
                r.getField("VEH_REQD").setString("F");
                r.getField("CNSN_REQD").setString("F");
                // This block alone gives its notes DELIV_MODE OTHR; the other date-grouped
                // deliveries use TRAN.
                r.getField("DELIV_MODE").setString("OTHR");
                r.getField("SRC_DOC_TYPE").setString("CRO");
                r.getField("CNTR_NUM").setString("RT_STL");
                r.getField("FSCL_DATE_APTD").setString("T");
                r.post();

                DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(), null};
                RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
                if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                    !gdnHome.confirm(docNum.value, null, msg) ||
                    !gdnHome.deliver(docNum.value, null, msg))
                  throw new Exception(msg.value);

                stmtRslIs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                stmtRslIs.setBigDecimal("STL_UNIT_ID", unitID);
                stmtRslIs.setString("DOC_TYPE", "GDN");
                stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
                stmtRslIs.executeUpdate();

                gdnH.clear();
                gdnD.clear();
                seq = 0;
                if (i != detailRS.recordCount())
                  i--;
              }
              if (i != detailRS.recordCount())
                oldDate = curDate;
            }
          }
        }

        // Returns received back by the delivering warehouses: one receipt note per warehouse and date
        {
          // For each delivering warehouse and date, finds returns whose goods came from a
          // warehouse of unitID's fiscal unit but were received elsewhere. Each pair becomes a
          // receipt note for that warehouse's owner.
          stmt.prepare("SELECT DISTINCT A.FSCL_DATE, O.DELIV_WAREH_ID, W.OWNER_ID," +
              " O.DELIV_UNIT_ID, W.LOC_ADOPTED, W.RCV_LOC_ID FROM " +
              "((((CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON " +
              "(A.CDO_NUM = O.CDO_NUM)) INNER JOIN WAREH W ON " +
              "(O.DELIV_WAREH_ID = W.WAREH_ID)) " +
              "WHERE O.DELIV_FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
              whse + "<> O.DELIV_WAREH_ID AND " +
              "A.RCV_WAREH_ID <> O.DELIV_WAREH_ID AND O.DELIV_WAREH_ID <> :UNIT_ID1 " +
              "AND (A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "(A.PROGRESS = :PROG1 OR " +
              "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND " +
              "A.PROGRESS IN (:PROG2, :PROG3, :PROG4)))");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");

          fisc.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            // The RO formula is looked up in RCC_WAREH for the delivering warehouse through
            // CUR_WAREH_ID, falling back to the RCC's formula and then to 1.
            stmt.prepare("SELECT X.PROD_ID, SUM(X.RCV_QTY) AS QTY, SUM(X.RCV_VAL * " +
                "$IIF$(RW.RO_DISC_FML IS NULL, " +
                "$IIF$(C.RO_DISC_FML IS NULL, 1, " +
                "$STRTONUMBER$(C.RO_DISC_FML)), " +
                "$STRTONUMBER$(RW.RO_DISC_FML))) AS VAL " +
                "FROM (((((((CRO_DTL X INNER JOIN CRO A ON (A.CRO_NUM = X.CRO_NUM)) " +
                "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON " +
                "(B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
                "LEFT OUTER JOIN RCC_WAREH RW ON (B.RCC_ID = RW.RCC_ID AND RW.WAREH_ID = :CUR_WAREH_ID)) " +
                "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
                "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE O.DELIV_FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
                "O.DELIV_WAREH_ID = :WAREH_ID AND " +
                whse + "<> O.DELIV_WAREH_ID AND " +
                "A.RCV_WAREH_ID <> O.DELIV_WAREH_ID AND O.DELIV_WAREH_ID <> :UNIT_ID1 " +
                "AND F.STK_ADOPTED = :STK_ADOPTED AND A.FSCL_DATE = :FSCL_DATE AND (A.PROGRESS = :PROG1 OR " +
                "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
                "GROUP BY X.PROD_ID ORDER BY X.PROD_ID");

            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal rcvLocID = fisc.getRecord(i).getField(
                  "RCV_LOC_ID").getNumber();
              if (hasLoc && (rcvLocID == null || rcvLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_RCV_LOC_ID_HAS_NOT_BEEN_SET"));

              // Here shopID holds the delivering warehouse, not a shop, and the note is a receipt
              // into that warehouse.
              BigDecimal shopID = fisc.getRecord(i).getField("DELIV_WAREH_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("UNIT_ID1", unitID);
              stmt.setBigDecimal("WAREH_ID", shopID);
              stmt.setBigDecimal("CUR_WAREH_ID", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("RTN_WAY", "S");
              stmt.setString("PROG1", "RD");
              stmt.setString("PROG2", "SB");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              if (detailRS.recordCount() == 0)
                continue;

              grnH.clear();
              grnD.clear();
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);

              Record r = grnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("DELIV_UNIT_ID").setNumber(null);
              r.getField("DELIV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(rcvLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("ACPT_REQD").setString("F");
              r.getField("PA_REQD").setString("F");
              r.getField("RCV_MODE").setString("TRAN");
              r.getField("SRC_DOC_TYPE").setString("CRO");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();

              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = grnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }

              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
              if (!grnHome.add(null, deltas, docNum, null, msg) ||
                  !grnHome.confirm(docNum.value, null, msg) ||
                  !grnHome.receive(docNum.value, null, msg))
                throw new Exception(msg.value);

              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GRN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Returns transferred on by the delivering warehouses: one delivery note per warehouse and date
        {
          // Unlike the block above, the settled unit's shop column is not compared with the
          // delivering warehouse, so this list can include pairs the previous block skipped. Each
          // pair becomes a delivery note from the warehouse's owner.
          String sql = "SELECT DISTINCT A.FSCL_DATE, O.DELIV_WAREH_ID, W.OWNER_ID, O.DELIV_UNIT_ID, W.LOC_ADOPTED, " +
              "W.RCV_LOC_ID FROM ((((CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON " +
              "(A.CDO_NUM = O.CDO_NUM)) INNER JOIN WAREH W ON " +
              "(O.DELIV_WAREH_ID = W.WAREH_ID)) " +
              "WHERE O.DELIV_FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
              "A.RCV_WAREH_ID <> O.DELIV_WAREH_ID AND O.DELIV_WAREH_ID <> :UNIT_ID1 " +
              "AND (A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "(A.PROGRESS = :PROG1 OR " +
              "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND " +
              "A.PROGRESS IN (:PROG2, :PROG3, :PROG4)))";

          stmt.prepare(sql);
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");

          fisc.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            // DISC_RATE is selected here but not read. The lines use the raw RCV_VAL.
            sql = "SELECT X.PROD_ID, " +
                "SUM(X.RCV_QTY) AS QTY, " +
                "SUM(X.RCV_VAL) AS VAL, " +
                "MAX($IIF$(C.TF_DISC_FML IS NULL, 1, $STRTONUMBER$(C.TF_DISC_FML))) AS DISC_RATE " +
                "FROM ((((((CRO_DTL X INNER JOIN CRO A ON (A.CRO_NUM = X.CRO_NUM)) " +
                "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON " +
                "(B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
                "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
                "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE O.DELIV_FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
                "O.DELIV_WAREH_ID = :WAREH_ID AND O.DELIV_WAREH_ID <> :UNIT_ID1 AND " +
                "A.RCV_WAREH_ID <> O.DELIV_WAREH_ID AND " +
                "F.STK_ADOPTED = :STK_ADOPTED AND " +
                "A.FSCL_DATE = :FSCL_DATE AND " +
                "(A.PROGRESS = :PROG1 OR " +
                "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND " +
                "A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
                "GROUP BY X.PROD_ID ORDER BY X.PROD_ID";
            // Prepared once and rebound for each warehouse and date in the loop.
            stmt.prepare(sql);

            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal rcvLocID = fisc.getRecord(i).getField(
                  "RCV_LOC_ID").getNumber();
              if (hasLoc && (rcvLocID == null || rcvLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_RCV_LOC_ID_HAS_NOT_BEEN_SET"));

              BigDecimal shopID = fisc.getRecord(i).getField("DELIV_WAREH_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("UNIT_ID1", unitID);
              stmt.setBigDecimal("WAREH_ID", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("RTN_WAY", "S");
              stmt.setString("PROG1", "RD");
              stmt.setString("PROG2", "SB");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              if (detailRS.recordCount() == 0)
                continue;

              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);
              gdnH.clear();
              gdnD.clear();

              Record r = gdnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("RCV_UNIT_ID").setNumber(null);
              r.getField("RCV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(rcvLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("PICK_REQD").setString("F");
              r.getField("RCK_REQD").setString("F");
              r.getField("VEH_REQD").setString("F");
              r.getField("CNSN_REQD").setString("F");
              r.getField("DELIV_MODE").setString("TRAN");
              r.getField("SRC_DOC_TYPE").setString("CRO");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();

              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = gdnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }

              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
              if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                  !gdnHome.confirm(docNum.value, null, msg) ||
                  !gdnHome.deliver(docNum.value, null, msg))
                throw new Exception(msg.value);

              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GDN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Transferred returns received by the settled unit: one receipt note per date
        {
          // Sums the same transferred returns by date and product, valued with the RCC's
          // TF_DISC_FML or 1, and builds one receipt per date for unitID.
          String sql = "SELECT A.FSCL_DATE, X.PROD_ID, " +
              "SUM(X.RCV_QTY) AS QTY, " +
              "SUM(X.RCV_VAL * " +
              "$IIF$(C.TF_DISC_FML IS NULL, 1, " +
              "$STRTONUMBER$(C.TF_DISC_FML))) AS VAL " +
              "FROM ((((((CRO_DTL X INNER JOIN CRO A ON (A.CRO_NUM = X.CRO_NUM)) " +
              "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON " +
              "(B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
              "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
              "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
              "WHERE O.DELIV_FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
              "O.DELIV_WAREH_ID <> :UNIT_ID1 AND " +
              "A.RCV_WAREH_ID <> O.DELIV_WAREH_ID AND " +
              "F.STK_ADOPTED = :STK_ADOPTED AND " +
              "(A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "(A.PROGRESS = :PROG1 OR " +
              "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND " +
              "A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
              "GROUP BY A.FSCL_DATE, X.PROD_ID ORDER BY A.FSCL_DATE, X.PROD_ID";
          stmt.prepare(sql);

          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          stmt.setString("STK_ADOPTED", "T");
          detailRS.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
          if (detailRS.recordCount() > 0) {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitID);
            int seq = 0;
            grnH.clear();
            grnD.clear();

            for (int i = 0; i <= detailRS.recordCount(); i++) {
              if (i < detailRS.recordCount()) {
                Record rr = detailRS.getRecord(i);
                curDate = rr.getField("FSCL_DATE").getDate();

                if (i == 0 || curDate.compareTo(oldDate) == 0) {
                  if (i == 0)
                    oldDate = curDate;

                  BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                  BigDecimal qty = rr.getField("QTY").getNumber();
                  BigDecimal val = rr.getField("VAL").getNumber();
                  BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                  BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                  Record r = grnD.append();
                  r.getField("PROD_ID").setNumber(prodID);
                  r.getField("LINE_NUM").setNumber(new BigDecimal(seq));
                  r.getField("UNIT_PRICE").setNumber(price);
                  r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  r.getField("FNL_PRICE").setNumber(price);
                  r.getField("TAX_RATE").setNumber(taxRate);
                  r.getField("EXPD_QTY").setNumber(qty);
                  r.getField("QTY").setNumber(qty);
                  r.getField("VAL").setNumber(val);
                  r.getField("TAX").setNumber(tax);
                  r.post();
                }
              }
              if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                  && grnD.recordCount() > 0) {
                Record r = grnH.append();
                r.getField("UNIT_ID").setNumber(unitID);
                r.getField("FSCL_DATE").setDate(oldDate);
                r.getField("WAREH_ID").setNumber(unitID);
                r.getField("DELIV_UNIT_ID").setNumber(null);
                r.getField("DELIV_WAREH_ID").setNumber(null);
                r.getField("LOC_ADOPTED").setString("F");
                r.getField("UID_ADOPTED").setString("F");
                r.getField("BXI_ENABLED").setString("F");
                r.getField("BOX_REQD").setString("F");
                r.getField("BOX_SCHD").setString("F");
                r.getField("ACPT_REQD").setString("F");
                r.getField("PA_REQD").setString("F");
                r.getField("RCV_MODE").setString("TRAN");
                r.getField("SRC_DOC_TYPE").setString("CRO");
                r.getField("CNTR_NUM").setString("RT_STL");
                r.getField("FSCL_DATE_APTD").setString("T");
                r.post();

                DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(), null};
                RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
                if (!grnHome.add(null, deltas, docNum, null, msg) ||
                    !grnHome.confirm(docNum.value, null, msg) ||
                    !grnHome.receive(docNum.value, null, msg))
                  throw new Exception(msg.value);

                stmtRslIs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                stmtRslIs.setBigDecimal("STL_UNIT_ID", unitID);
                stmtRslIs.setString("DOC_TYPE", "GRN");
                stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
                stmtRslIs.executeUpdate();

                grnH.clear();
                grnD.clear();
                seq = 0;
                if (i != detailRS.recordCount())
                  i--;
              }
              if (i != detailRS.recordCount())
                oldDate = curDate;
            }
          }
        }

        // Returns received into other warehouses, delivered by the settled unit: one delivery note per date
        {
          // Returns that unitID received into a warehouse other than unitID and other than the
          // original delivering one, summed by date and product into deliveries out of unitID at
          // the TF value.
          String sql = "SELECT A.FSCL_DATE, X.PROD_ID, " +
              "SUM(X.RCV_QTY) AS QTY, " +
              "SUM(X.RCV_VAL * " +
              "$IIF$(C.TF_DISC_FML IS NULL, 1, " +
              "$STRTONUMBER$(C.TF_DISC_FML))) AS VAL " +
              "FROM ((((((CRO_DTL X INNER JOIN CRO A ON (A.CRO_NUM = X.CRO_NUM)) " +
              "INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON " +
              "(B.RCC_ID = C.RCC_ID)) INNER JOIN CDO O ON (A.CDO_NUM = O.CDO_NUM)) " +
              "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
              "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
              "WHERE A.RCV_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND " +
              "A.RCV_WAREH_ID <> :UNIT_ID1 AND " +
              "A.RCV_WAREH_ID <> O.DELIV_WAREH_ID AND " +
              "F.STK_ADOPTED = :STK_ADOPTED AND " +
              "(A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "(A.PROGRESS = :PROG1 OR " +
              "(A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND " +
              "A.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
              "GROUP BY A.FSCL_DATE, X.PROD_ID ORDER BY A.FSCL_DATE, X.PROD_ID";
          stmt.prepare(sql);

          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          stmt.setString("STK_ADOPTED", "T");
          detailRS.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
          if (detailRS.recordCount() > 0) {
            int seq = 0;
            gdnH.clear();
            gdnD.clear();
            // The topic is set after the sets are cleared but before the loop, so every note of
            // this block is added as unitID.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitID);

            for (int i = 0; i <= detailRS.recordCount(); i++) {
              if (i < detailRS.recordCount()) {
                Record rr = detailRS.getRecord(i);
                curDate = rr.getField("FSCL_DATE").getDate();

                if (i == 0 || curDate.compareTo(oldDate) == 0) {
                  if (i == 0)
                    oldDate = curDate;

                  BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                  BigDecimal qty = rr.getField("QTY").getNumber();
                  BigDecimal val = rr.getField("VAL").getNumber();
                  BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                  BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                  Record r = gdnD.append();
                  r.getField("PROD_ID").setNumber(prodID);
                  r.getField("LINE_NUM").setNumber(new BigDecimal(seq));
                  r.getField("UNIT_PRICE").setNumber(price);
                  r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  r.getField("FNL_PRICE").setNumber(price);
                  r.getField("TAX_RATE").setNumber(taxRate);
                  r.getField("EXPD_QTY").setNumber(qty);
                  r.getField("QTY").setNumber(qty);
                  r.getField("VAL").setNumber(val);
                  r.getField("TAX").setNumber(tax);
                  r.post();
                }
              }
              if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                  && gdnD.recordCount() > 0) {
                Record r = gdnH.append();
                r.getField("UNIT_ID").setNumber(unitID);
                r.getField("FSCL_DATE").setDate(oldDate);
                r.getField("WAREH_ID").setNumber(unitID);
                r.getField("RCV_UNIT_ID").setNumber(null);
                r.getField("RCV_WAREH_ID").setNumber(null);
                r.getField("LOC_ADOPTED").setString("F");
                r.getField("UID_ADOPTED").setString("F");
                r.getField("BXI_ENABLED").setString("F");
                r.getField("BOX_REQD").setString("F");
                r.getField("BOX_SCHD").setString("F");
                r.getField("PICK_REQD").setString("F");
                r.getField("RCK_REQD").setString("F");
                r.getField("VEH_REQD").setString("F");
                r.getField("CNSN_REQD").setString("F");
                r.getField("DELIV_MODE").setString("TRAN");
                r.getField("SRC_DOC_TYPE").setString("CRO");
                r.getField("CNTR_NUM").setString("RT_STL");
                r.getField("FSCL_DATE_APTD").setString("T");
                r.post();

                DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(), null};
                RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
                if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                    !gdnHome.confirm(docNum.value, null, msg) ||
                    !gdnHome.deliver(docNum.value, null, msg))
                  throw new Exception(msg.value);

                stmtRslIs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                stmtRslIs.setBigDecimal("STL_UNIT_ID", unitID);
                stmtRslIs.setString("DOC_TYPE", "GDN");
                stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
                stmtRslIs.executeUpdate();

                gdnH.clear();
                gdnD.clear();
                seq = 0;
                if (i != detailRS.recordCount())
                  i--;
              }
              if (i != detailRS.recordCount())
                oldDate = curDate;
            }
          }
        }

        // Customer deliveries from the shops, delivered by the settled unit: one delivery note per date
        {
          // Customer deliveries made from a shop other than unitID and other than the CDO's
          // delivering warehouse, summed by date and product. VAL uses the shop's RI formula, else
          // the RCC's, else 1.
          stmt.prepare("SELECT A.FSCL_DATE, X.PROD_ID, SUM(X.DELIV_QTY) AS QTY, " +
              "SUM(X.DELIV_VAL * $IIF$(RS.RI_DISC_FML IS NULL, A.RI_DISC_FML, $STRTONUMBER$(RS.RI_DISC_FML))) AS VAL " +
              "FROM ((((CDO_DTL X INNER JOIN (SELECT O.CDO_NUM, O.FSCL_DATE, C.RCC_ID, " +
              whse + " AS SHOP_ID, $IIF$(C.RI_DISC_FML IS NULL, 1, $STRTONUMBER$(C.RI_DISC_FML)) AS RI_DISC_FML " +
              "FROM (((CDO O INNER JOIN CUO B ON(O.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
              "WHERE " + unitCol + " = :UNIT_ID AND " + whse + " <> :UNIT_ID1 AND " + whse +
              " <> O.DELIV_WAREH_ID AND C.RCC_ID = :RCC_ID AND (O.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "((O.DELIV_WAY = :DELIV_WAY1 AND O.PROGRESS = :PROG1) OR (O.DELIV_WAY = :DELIV_WAY2 AND O.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
              ") A ON (A.CDO_NUM = X.CDO_NUM)) " +
              "LEFT OUTER JOIN RCC_SHOP RS ON (A.RCC_ID = RS.RCC_ID AND A.SHOP_ID = RS.SHOP_ID)) " +
              "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
              "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
              "WHERE F.STK_ADOPTED = :STK_ADOPTED " +
              "GROUP BY A.FSCL_DATE, X.PROD_ID ORDER BY A.FSCL_DATE, X.PROD_ID");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("DELIV_WAY1", "D");
          stmt.setString("DELIV_WAY2", "S");
          stmt.setString("PROG1", "DD");
          stmt.setString("PROG2", "PK");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          stmt.setString("STK_ADOPTED", "T");
          detailRS.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
          if (detailRS.recordCount() > 0) {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitID);
            int seq = 0;
            gdnH.clear();
            gdnD.clear();

            for (int i = 0; i <= detailRS.recordCount(); i++) {
              if (i < detailRS.recordCount()) {
                Record rr = detailRS.getRecord(i);
                curDate = rr.getField("FSCL_DATE").getDate();

                if (i == 0 || curDate.compareTo(oldDate) == 0) {
                  if (i == 0)
                    oldDate = curDate;

                  BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                  BigDecimal qty = rr.getField("QTY").getNumber();
                  BigDecimal val = rr.getField("VAL").getNumber();
                  BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                  BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                  Record r = gdnD.append();
                  r.getField("PROD_ID").setNumber(prodID);
                  r.getField("LINE_NUM").setNumber(new BigDecimal(seq));
                  r.getField("UNIT_PRICE").setNumber(price);
                  r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  r.getField("FNL_PRICE").setNumber(price);
                  r.getField("TAX_RATE").setNumber(taxRate);
                  r.getField("EXPD_QTY").setNumber(qty);
                  r.getField("QTY").setNumber(qty);
                  r.getField("VAL").setNumber(val);
                  r.getField("TAX").setNumber(tax);
                  r.post();
                }
              }
              if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                  && gdnD.recordCount() > 0) {
                Record r = gdnH.append();
                r.getField("UNIT_ID").setNumber(unitID);
                r.getField("FSCL_DATE").setDate(oldDate);
                r.getField("WAREH_ID").setNumber(unitID);
                r.getField("RCV_UNIT_ID").setNumber(null);
                r.getField("RCV_WAREH_ID").setNumber(null);
                r.getField("LOC_ADOPTED").setString("F");
                r.getField("UID_ADOPTED").setString("F");
                r.getField("BXI_ENABLED").setString("F");
                r.getField("BOX_REQD").setString("F");
                r.getField("BOX_SCHD").setString("F");
                r.getField("PICK_REQD").setString("F");
                r.getField("RCK_REQD").setString("F");
                r.getField("VEH_REQD").setString("F");
                r.getField("CNSN_REQD").setString("F");
                r.getField("DELIV_MODE").setString("TRAN");
                // SRC_DOC_TYPE CDO marks the notes built from deliveries; the notes built from
                // returns above use CRO.
                r.getField("SRC_DOC_TYPE").setString("CDO");
                r.getField("CNTR_NUM").setString("RT_STL");
                r.getField("FSCL_DATE_APTD").setString("T");
                r.post();

                DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(), null};
                RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
                if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                    !gdnHome.confirm(docNum.value, null, msg) ||
                    !gdnHome.deliver(docNum.value, null, msg))
                  throw new Exception(msg.value);

                stmtRslIs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                stmtRslIs.setBigDecimal("STL_UNIT_ID", unitID);
                stmtRslIs.setString("DOC_TYPE", "GDN");
                stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
                stmtRslIs.executeUpdate();

                gdnH.clear();
                gdnD.clear();
                seq = 0;
                if (i != detailRS.recordCount())
                  i--;
              }
              if (i != detailRS.recordCount())
                oldDate = curDate;
            }
          }
        }

        // Customer deliveries received by the shops: one receipt note per shop and date
        {
          // Shops other than unitID that made customer deliveries from another warehouse, listed
          // by date. Each pair gets a receipt at the shop's owner, placed at the shop's
          // DELIV_LOC_ID when it uses locations.
          stmt.prepare("SELECT DISTINCT " + whse + " AS SHOP_ID, W.OWNER_ID, O.FSCL_DATE, W.LOC_ADOPTED, W.DELIV_LOC_ID " +
              "FROM (((CDO O INNER JOIN CUO B ON (O.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
              "WHERE " + unitCol + " = :UNIT_ID AND " + whse +
              " <> :UNIT_ID1 AND C.RCC_ID = :RCC_ID AND O.DELIV_WAREH_ID <> " + whse +
              " AND O.FSCL_DATE BETWEEN :F_DATE AND :T_DATE AND ((O.DELIV_WAY = :DELIV_WAY1 AND O.PROGRESS = :PROG1)" +
              " OR (O.DELIV_WAY = :DELIV_WAY2 AND O.PROGRESS IN (:PROG2, :PROG3, :PROG4)))");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("DELIV_WAY1", "D");
          stmt.setString("DELIV_WAY2", "S");
          stmt.setString("PROG1", "DD");
          stmt.setString("PROG2", "PK");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          fisc.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            stmt.prepare("SELECT X.PROD_ID, SUM(X.DELIV_QTY) AS QTY, " +
                "SUM(X.DELIV_VAL * $IIF$(RS.RI_DISC_FML IS NULL, $IIF$(C.RI_DISC_FML IS NULL, 1, $STRTONUMBER$(C.RI_DISC_FML)), $STRTONUMBER$(RS.RI_DISC_FML))) AS VAL " +
                "FROM (((((((CDO_DTL X INNER JOIN CDO O ON (O.CDO_NUM = X.CDO_NUM)) " +
                "INNER JOIN CUO B ON(O.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
                "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
                "LEFT OUTER JOIN RCC_SHOP RS ON (B.RCC_ID = RS.RCC_ID AND RS.SHOP_ID = :CUR_SHOP_ID)) " +
                "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
                "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE " + unitCol + " = :UNIT_ID AND " + whse + " <> :UNIT_ID1 AND " + whse +
                " = :SHOP_ID AND C.RCC_ID = :RCC_ID AND O.DELIV_WAREH_ID <> :SHOP_ID1 " +
                "AND O.FSCL_DATE = :FSCL_DATE AND F.STK_ADOPTED = :STK_ADOPTED " +
                "AND ((O.DELIV_WAY = :DELIV_WAY1 AND O.PROGRESS = :PROG1)" +
                " OR (O.DELIV_WAY = :DELIV_WAY2 AND O.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
                "GROUP BY X.PROD_ID ORDER BY X.PROD_ID");
            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal delivLocID = fisc.getRecord(i).getField(
                  "DELIV_LOC_ID").getNumber();
              if (hasLoc && (delivLocID == null || delivLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_DELIV_LOC_ID_HAS_NOT_BEEN_SET"));

              BigDecimal shopID = fisc.getRecord(i).getField("SHOP_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("UNIT_ID1", unitID);
              stmt.setBigDecimal("SHOP_ID", shopID);
              // The shop id is bound under three names, because the query text uses SHOP_ID,
              // SHOP_ID1 and CUR_SHOP_ID in different places.
              stmt.setBigDecimal("SHOP_ID1", shopID);
              stmt.setBigDecimal("CUR_SHOP_ID", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("DELIV_WAY1", "D");
              stmt.setString("DELIV_WAY2", "S");
              stmt.setString("PROG1", "DD");
              stmt.setString("PROG2", "PK");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              if (detailRS.recordCount() == 0)
                continue;

              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);
              grnH.clear();
              grnD.clear();

              Record r = grnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("DELIV_UNIT_ID").setNumber(null);
              r.getField("DELIV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(delivLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("ACPT_REQD").setString("F");
              r.getField("PA_REQD").setString("F");
              r.getField("RCV_MODE").setString("TRAN");
              r.getField("SRC_DOC_TYPE").setString("CDO");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();

              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = grnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }

              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
              if (!grnHome.add(null, deltas, docNum, null, msg) ||
                  !grnHome.confirm(docNum.value, null, msg) ||
                  !grnHome.receive(docNum.value, null, msg))
                throw new Exception(msg.value);

              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GRN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Retail sales delivered by the shops: one delivery note per shop and date
        {
          // Every shop of unitID's fiscal unit with deliveries from another warehouse, by date,
          // including a shop equal to unitID. Each pair becomes a RETL delivery note at the raw
          // DELIV_VAL.
          stmt.prepare("SELECT DISTINCT " + whse + " AS SHOP_ID, W.OWNER_ID, O.FSCL_DATE, W.LOC_ADOPTED, W.DELIV_LOC_ID " +
              "FROM (((CDO O INNER JOIN CUO B ON (O.CUO_NUM = B.CUO_NUM)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
              "WHERE " + unitCol + " = :UNIT_ID AND C.RCC_ID = :RCC_ID AND O.DELIV_WAREH_ID <> " + whse +
              " AND O.FSCL_DATE BETWEEN :F_DATE AND :T_DATE AND ((O.DELIV_WAY = :DELIV_WAY1 AND O.PROGRESS = :PROG1)" +
              " OR (O.DELIV_WAY = :DELIV_WAY2 AND O.PROGRESS IN (:PROG2, :PROG3, :PROG4)))");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("DELIV_WAY1", "D");
          stmt.setString("DELIV_WAY2", "S");
          stmt.setString("PROG1", "DD");
          stmt.setString("PROG2", "PK");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          fisc.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            stmt.prepare("SELECT X.PROD_ID, SUM(X.DELIV_QTY) AS QTY, SUM(X.DELIV_VAL) AS VAL " +
                "FROM ((((((CDO_DTL X INNER JOIN CDO O ON (O.CDO_NUM = X.CDO_NUM)) " +
                "INNER JOIN CUO B ON(O.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
                "INNER JOIN WAREH W ON (" + whse + " = W.WAREH_ID)) " +
                "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
                "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE " + unitCol + " = :UNIT_ID AND " + whse +
                " = :SHOP_ID AND C.RCC_ID = :RCC_ID AND O.DELIV_WAREH_ID <> :SHOP_ID1 " +
                "AND O.FSCL_DATE = :FSCL_DATE AND F.STK_ADOPTED = :STK_ADOPTED " +
                "AND ((O.DELIV_WAY = :DELIV_WAY1 AND O.PROGRESS = :PROG1) " +
                "OR (O.DELIV_WAY = :DELIV_WAY2 AND O.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
                "GROUP BY X.PROD_ID ORDER BY X.PROD_ID");
            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal delivLocID = fisc.getRecord(i).getField(
                  "DELIV_LOC_ID").getNumber();
              if (hasLoc && (delivLocID == null || delivLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_DELIV_LOC_ID_HAS_NOT_BEEN_SET"));

              BigDecimal shopID = fisc.getRecord(i).getField("SHOP_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("SHOP_ID", shopID);
              stmt.setBigDecimal("SHOP_ID1", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("DELIV_WAY1", "D");
              stmt.setString("DELIV_WAY2", "S");
              stmt.setString("PROG1", "DD");
              stmt.setString("PROG2", "PK");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              if (detailRS.recordCount() == 0)
                continue;

              gdnH.clear();
              gdnD.clear();
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);

              Record r = gdnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("RCV_UNIT_ID").setNumber(null);
              r.getField("RCV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(delivLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("PICK_REQD").setString("F");
              r.getField("RCK_REQD").setString("F");
              r.getField("VEH_REQD").setString("F");
              r.getField("CNSN_REQD").setString("F");
              r.getField("DELIV_MODE").setString("RETL");
              r.getField("SRC_DOC_TYPE").setString("CDO");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();

              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = gdnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }

              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
              if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                  !gdnHome.confirm(docNum.value, null, msg) ||
                  !gdnHome.deliver(docNum.value, null, msg))
                throw new Exception(msg.value);

              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GDN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Customer deliveries from other warehouses, received by the settled unit: one receipt note per date
        {
          // Customer deliveries shipped from a warehouse of unitID's fiscal unit for other shops,
          // summed by date and product into receipts by unitID. They are valued with the
          // delivering warehouse's RO formula, else the RCC's, else 1.
          stmt.prepare("SELECT A.FSCL_DATE, X.PROD_ID, SUM(X.DELIV_QTY) AS QTY, " +
              "SUM(X.DELIV_VAL* $IIF$(RW.RO_DISC_FML IS NULL, A.RO_DISC_FML, $STRTONUMBER$(RW.RO_DISC_FML))) AS VAL " +
              "FROM ((((CDO_DTL X INNER JOIN (SELECT O.CDO_NUM, O.FSCL_DATE, O.DELIV_WAREH_ID, C.RCC_ID, " +
              "$IIF$(C.RO_DISC_FML IS NULL, 1, $STRTONUMBER$(C.RO_DISC_FML)) AS RO_DISC_FML " +
              "FROM ((CDO O INNER JOIN CUO B ON(O.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "WHERE O.DELIV_FSCL_UNIT_ID = :UNIT_ID AND O.DELIV_WAREH_ID <> " + whse +
              " AND O.DELIV_WAREH_ID <> :UNIT_ID1 AND C.RCC_ID = :RCC_ID AND (O.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "((O.DELIV_WAY = :DELIV_WAY1 AND O.PROGRESS = :PROG1) OR (O.DELIV_WAY = :DELIV_WAY2 AND O.PROGRESS IN (:PROG2, :PROG3, :PROG4))) " +
              ")A ON (A.CDO_NUM = X.CDO_NUM)) " +
              "LEFT OUTER JOIN RCC_WAREH RW ON (A.RCC_ID = RW.RCC_ID AND A.DELIV_WAREH_ID = RW.WAREH_ID)) " +
              "INNER JOIN PRODUCT E ON (X.PROD_ID = E.PROD_ID)) " +
              "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
              "WHERE F.STK_ADOPTED = :STK_ADOPTED " +
              "GROUP BY A.FSCL_DATE, X.PROD_ID ORDER BY A.FSCL_DATE, X.PROD_ID");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("DELIV_WAY1", "D");
          stmt.setString("DELIV_WAY2", "S");
          stmt.setString("PROG1", "DD");
          stmt.setString("PROG2", "PK");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          stmt.setString("STK_ADOPTED", "T");
          detailRS.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
          if (detailRS.recordCount() > 0) {
            int seq = 0;
            grnH.clear();
            grnD.clear();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitID);

            for (int i = 0; i <= detailRS.recordCount(); i++) {
              if (i < detailRS.recordCount()) {
                Record rr = detailRS.getRecord(i);
                curDate = rr.getField("FSCL_DATE").getDate();

                if (i == 0 || curDate.compareTo(oldDate) == 0) {
                  if (i == 0)
                    oldDate = curDate;

                  BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                  BigDecimal qty = rr.getField("QTY").getNumber();
                  BigDecimal val = rr.getField("VAL").getNumber();
                  BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                  BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                  Record r = grnD.append();
                  r.getField("PROD_ID").setNumber(prodID);
                  r.getField("LINE_NUM").setNumber(new BigDecimal(seq));
                  r.getField("UNIT_PRICE").setNumber(price);
                  r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                  r.getField("FNL_PRICE").setNumber(price);
                  r.getField("TAX_RATE").setNumber(taxRate);
                  r.getField("EXPD_QTY").setNumber(qty);
                  r.getField("QTY").setNumber(qty);
                  r.getField("VAL").setNumber(val);
                  r.getField("TAX").setNumber(tax);
                  r.post();
                }
              }
              if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                  && grnD.recordCount() > 0) {
                Record r = grnH.append();
                r.getField("UNIT_ID").setNumber(unitID);
                r.getField("FSCL_DATE").setDate(oldDate);
                r.getField("WAREH_ID").setNumber(unitID);
                r.getField("DELIV_UNIT_ID").setNumber(null);
                r.getField("DELIV_WAREH_ID").setNumber(null);
                r.getField("LOC_ADOPTED").setString("F");
                r.getField("UID_ADOPTED").setString("F");
                r.getField("BXI_ENABLED").setString("F");
                r.getField("BOX_REQD").setString("F");
                r.getField("BOX_SCHD").setString("F");
                r.getField("ACPT_REQD").setString("F");
                r.getField("PA_REQD").setString("F");
                r.getField("RCV_MODE").setString("OTHR");
                r.getField("SRC_DOC_TYPE").setString("CDO");
                r.getField("CNTR_NUM").setString("RT_STL");
                r.getField("FSCL_DATE_APTD").setString("T");
                r.post();

                DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(), null};
                RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
                if (!grnHome.add(null, deltas, docNum, null, msg) ||
                    !grnHome.confirm(docNum.value, null, msg) ||
                    !grnHome.receive(docNum.value, null, msg))
                  throw new Exception(msg.value);

                stmtRslIs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                stmtRslIs.setBigDecimal("STL_UNIT_ID", unitID);
                stmtRslIs.setString("DOC_TYPE", "GRN");
                stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
                stmtRslIs.executeUpdate();

                grnH.clear();
                grnD.clear();
                seq = 0;
                if (i != detailRS.recordCount())
                  i--;
              }
              if (i != detailRS.recordCount())
                oldDate = curDate;
            }
          }
        }

        // Main-store site, returns: notes passed between the shop's fiscal unit and its owner
        {
          // Only RT_SITE MS centers qualify, and only shops other than the main store and other
          // than unitID. Each shop and date yields four notes: two at the RI value and two at the
          // RO value.
          stmt.prepare("SELECT DISTINCT A.FSCL_DATE, B.SHOP_ID, W.OWNER_ID, W.FSCL_UNIT_ID, W.LOC_ADOPTED, W.RCV_LOC_ID " +
              "FROM (((CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "INNER JOIN WAREH W ON (B.SHOP_ID = W.WAREH_ID)) " +
              "WHERE B.FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND B.SHOP_ID <> C.MAIN_STORE_ID AND " +
              "B.SHOP_ID <> :UNIT_ID1 AND C.RT_SITE = :RT_SITE AND (A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE) AND " +
              "(A.PROGRESS = :PROG1 OR (A.RTN_WAY = :RTN_WAY AND A.REG_WAREH_ID = A.RCV_WAREH_ID AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4)))");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RT_SITE", "MS");
          stmt.setString("RTN_WAY", "S");
          stmt.setString("PROG1", "RD");
          stmt.setString("PROG2", "SB");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          fisc.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            // RI_VAL uses the main store's RCC_SHOP formula, else the RCC's numeric RI formula,
            // else 1. RO_VAL uses the receiving warehouse's RCC_WAREH formula, else the RCC's RO
            // formula, else 1. Example: RCV_VAL 100 with RI 0.9 and RO 0.8 gives RI_VAL 90 and
            // RO_VAL 80.
            stmt.prepare("SELECT A.PROD_ID, SUM(A.RCV_QTY) AS QTY, " +
                "SUM(A.RCV_VAL * $IIF$(RS.RI_DISC_FML IS NULL, $IIF$(B.RI_DISC_FML IS NULL, 1, B.RI_DISC_FML), $STRTONUMBER$(RS.RI_DISC_FML))) AS RI_VAL, " +
                "SUM(A.RCV_VAL*$IIF$(RW.RO_DISC_FML IS NULL, $IIF$(B.RO_DISC_FML IS NULL, 1, B.RO_DISC_FML), $STRTONUMBER$(RW.RO_DISC_FML))) AS RO_VAL " +
                "FROM ((((((SELECT B.CRO_NUM, C.RCC_ID, C.SHOP_ID, D.MAIN_STORE_ID, B.RCV_WAREH_ID, " +
                "$STRTONUMBER$(D.RI_DISC_FML) AS RI_DISC_FML, $STRTONUMBER$(D.RO_DISC_FML) AS RO_DISC_FML " +
                "FROM ((CRO B INNER JOIN CUO C ON(B.CUO_NUM = C.CUO_NUM)) INNER JOIN RCC D ON (C.RCC_ID = D.RCC_ID)) " +
                "WHERE C.SHOP_ID = :SHOP_ID AND C.SHOP_ID <> :UNIT_ID AND D.RCC_ID = :RCC_ID AND C.SHOP_ID <> D.MAIN_STORE_ID AND " +
                "B.FSCL_DATE = :FSCL_DATE AND D.RT_SITE = :RT_SITE AND (B.PROGRESS = :PROG1 OR " +
                "(B.RTN_WAY = :RTN_WAY AND B.REG_WAREH_ID = B.RCV_WAREH_ID AND B.PROGRESS IN (:PROG2, :PROG3, :PROG4)))) B " +
                "INNER JOIN CRO_DTL A ON (A.CRO_NUM = B.CRO_NUM)) " +
                "LEFT OUTER JOIN RCC_SHOP RS ON (B.RCC_ID = RS.RCC_ID AND B.MAIN_STORE_ID = RS.SHOP_ID)) " +
                "LEFT OUTER JOIN RCC_WAREH RW ON (B.RCC_ID = RW.RCC_ID AND B.RCV_WAREH_ID = RW.WAREH_ID)) " +
                "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE F.STK_ADOPTED = :STK_ADOPTED GROUP BY A.PROD_ID ORDER BY A.PROD_ID");
            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal rcvLocID = fisc.getRecord(i).getField(
                  "RCV_LOC_ID").getNumber();
              if (hasLoc && (rcvLocID == null || rcvLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_RCV_LOC_ID_HAS_NOT_BEEN_SET"));

              // fsclUnitID is the shop warehouse's fiscal unit and whOwnerID its owner. The four
              // notes pass the goods between these two units.
              BigDecimal shopID = fisc.getRecord(i).getField("SHOP_ID").getNumber(),
                  fsclUnitID = fisc.getRecord(i).getField("FSCL_UNIT_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("SHOP_ID", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("RT_SITE", "MS");
              stmt.setString("RTN_WAY", "S");
              stmt.setString("PROG1", "RD");
              stmt.setString("PROG2", "SB");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              if (detailRS.recordCount() == 0)
                continue;

              // Delivery from the fiscal unit at the inbound value
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", fsclUnitID);
              gdnH.clear();
              gdnD.clear();
              Record r = gdnH.append();
              // The fiscal unit serves both as the note's unit and as its warehouse.
              r.getField("UNIT_ID").setNumber(fsclUnitID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(fsclUnitID);
              r.getField("RCV_UNIT_ID").setNumber(null);
              r.getField("RCV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString("F");
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("PICK_REQD").setString("F");
              r.getField("RCK_REQD").setString("F");
              r.getField("VEH_REQD").setString("F");
              r.getField("CNSN_REQD").setString("F");
              r.getField("DELIV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                // The first delivery is valued at RI_VAL. The second pair below uses RO_VAL for
                // the same products and quantities.
                BigDecimal val = rr.getField("RI_VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = gdnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }
              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
              if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                  !gdnHome.confirm(docNum.value, null, msg) ||
                  !gdnHome.deliver(docNum.value, null, msg))
                throw new Exception(msg.value);
              // Each of the four notes gets its own RSL_IS row, keyed by the unit that owns that
              // note.
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", fsclUnitID);
              stmtRslIs.setString("DOC_TYPE", "GDN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();

              // Receipt by the shop's owner
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);
              grnH.clear();
              grnD.clear();
              r = grnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("DELIV_UNIT_ID").setNumber(null);
              r.getField("DELIV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(rcvLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("ACPT_REQD").setString("F");
              r.getField("PA_REQD").setString("F");
              r.getField("RCV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              // The receipt copies the delivery lines just built, so both sides book
              // the same values.
              for (int j = 0; j < gdnD.recordCount(); j++) {
                Record copy = grnD.append();
                copy.copyFrom(gdnD.getRecord(j), null);
                copy.post();
              }
              deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
              if (!grnHome.add(null, deltas, docNum, null, msg) ||
                  !grnHome.confirm(docNum.value, null, msg) ||
                  !grnHome.receive(docNum.value, null, msg))
                throw new Exception(msg.value);
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GRN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();

              // Delivery back from the shop's owner at the outbound value
              gdnH.clear();
              // The delivery lines were already copied into the receipt just posted, so clearing
              // them here does not affect that note.
              gdnD.clear();
              r = gdnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("RCV_UNIT_ID").setNumber(null);
              r.getField("RCV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(rcvLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("PICK_REQD").setString("F");
              r.getField("RCK_REQD").setString("F");
              r.getField("VEH_REQD").setString("F");
              r.getField("CNSN_REQD").setString("F");
              r.getField("DELIV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("RO_VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = gdnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }
              deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
              if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                  !gdnHome.confirm(docNum.value, null, msg) ||
                  !gdnHome.deliver(docNum.value, null, msg))
                throw new Exception(msg.value);
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GDN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();

              // Receipt back by the fiscal unit
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", fsclUnitID);
              grnH.clear();
              grnD.clear();
              r = grnH.append();
              r.getField("UNIT_ID").setNumber(fsclUnitID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(fsclUnitID);
              r.getField("DELIV_UNIT_ID").setNumber(null);
              r.getField("DELIV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString("F");
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("ACPT_REQD").setString("F");
              r.getField("PA_REQD").setString("F");
              r.getField("RCV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              for (int j = 0; j < gdnD.recordCount(); j++) {
                Record copy = grnD.append();
                copy.copyFrom(gdnD.getRecord(j), null);
                copy.post();
              }
              deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
              if (!grnHome.add(null, deltas, docNum, null, msg) ||
                  !grnHome.confirm(docNum.value, null, msg) ||
                  !grnHome.receive(docNum.value, null, msg))
                throw new Exception(msg.value);
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", fsclUnitID);
              stmtRslIs.setString("DOC_TYPE", "GRN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Main-store site, deliveries: notes passed between the shop's fiscal unit and its owner
        {
          // Mirrors the MS returns block for customer deliveries. Here the fiscal unit first
          // delivers at RO_VAL, and the owner later delivers back at RI_VAL.
          stmt.prepare("SELECT DISTINCT A.FSCL_DATE, B.SHOP_ID, W.OWNER_ID, W.FSCL_UNIT_ID, W.LOC_ADOPTED, W.DELIV_LOC_ID " +
              "FROM (((CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) INNER JOIN WAREH W ON (B.SHOP_ID = W.WAREH_ID)) " +
              "INNER JOIN RCC C ON (B.RCC_ID = C.RCC_ID)) " +
              "WHERE B.FSCL_UNIT_ID = :UNIT_ID AND C.RCC_ID = :RCC_ID AND B.SHOP_ID <> C.MAIN_STORE_ID AND " +
              "B.SHOP_ID <> :UNIT_ID1 AND C.RT_SITE = :RT_SITE AND A.FSCL_DATE BETWEEN :F_DATE AND :T_DATE AND " +
              "((A.DELIV_WAY = :DELIV_WAY1 AND A.PROGRESS = :PROG1) OR (A.DELIV_WAY = :DELIV_WAY2 AND A.PROGRESS IN (:PROG2, :PROG3, :PROG4)))");
          stmt.setBigDecimal("UNIT_ID", unitID);
          stmt.setBigDecimal("UNIT_ID1", unitID);
          stmt.setString("RCC_ID", rccID);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setString("RT_SITE", "MS");
          stmt.setString("DELIV_WAY1", "D");
          stmt.setString("DELIV_WAY2", "S");
          stmt.setString("PROG1", "DD");
          stmt.setString("PROG2", "PK");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          fisc.clear();
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), fisc);
          if (fisc.recordCount() > 0) {
            // Uses the same formula choices as the returns block, with DELIV_VAL in place of
            // RCV_VAL and the CDO's delivering warehouse for the RCC_WAREH lookup.
            stmt.prepare("SELECT A.PROD_ID, SUM(A.DELIV_QTY) AS QTY, " +
                "SUM(A.DELIV_VAL * $IIF$(RS.RI_DISC_FML IS NULL, $IIF$(B.RI_DISC_FML IS NULL, 1, B.RI_DISC_FML), $STRTONUMBER$(RS.RI_DISC_FML))) AS RI_VAL, " +
                "SUM(A.DELIV_VAL * $IIF$(RW.RO_DISC_FML IS NULL, $IIF$(B.RO_DISC_FML IS NULL, 1, B.RO_DISC_FML), $STRTONUMBER$(RW.RO_DISC_FML))) AS RO_VAL " +
                "FROM ((((((SELECT B.CDO_NUM, B.FSCL_DATE, C.RCC_ID, C.SHOP_ID, D.MAIN_STORE_ID, B.DELIV_WAREH_ID, " +
                "$STRTONUMBER$(D.RI_DISC_FML) AS RI_DISC_FML, $STRTONUMBER$(D.RO_DISC_FML) AS RO_DISC_FML " +
                "FROM ((CDO B INNER JOIN CUO C ON(B.CUO_NUM = C.CUO_NUM)) INNER JOIN RCC D ON (C.RCC_ID = D.RCC_ID)) " +
                "WHERE C.SHOP_ID = :SHOP_ID AND C.SHOP_ID <> :UNIT_ID AND D.RCC_ID = :RCC_ID AND C.SHOP_ID <> D.MAIN_STORE_ID AND " +
                "B.FSCL_DATE = :FSCL_DATE AND D.RT_SITE = :RT_SITE AND ((B.DELIV_WAY = :DELIV_WAY1 AND B.PROGRESS = :PROG1) OR " +
                "(B.DELIV_WAY = :DELIV_WAY2 AND B.PROGRESS IN (:PROG2, :PROG3, :PROG4)))) B " +
                "INNER JOIN CDO_DTL A ON (A.CDO_NUM = B.CDO_NUM)) " +
                "LEFT OUTER JOIN RCC_SHOP RS ON (B.RCC_ID = RS.RCC_ID AND B.MAIN_STORE_ID = RS.SHOP_ID)) " +
                "LEFT OUTER JOIN RCC_WAREH RW ON (B.RCC_ID = RW.RCC_ID AND B.DELIV_WAREH_ID = RW.WAREH_ID)) " +
                "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) " +
                "WHERE F.STK_ADOPTED = :STK_ADOPTED GROUP BY A.PROD_ID ORDER BY A.PROD_ID");
            for (int i = 0; i < fisc.recordCount(); i++) {
              boolean hasLoc = BoolStr.getBoolean(fisc.getRecord(i).getField(
                  "LOC_ADOPTED").getString());
              BigDecimal delivLocID = fisc.getRecord(i).getField(
                  "DELIV_LOC_ID").getNumber();
              if (hasLoc && (delivLocID == null || delivLocID.compareTo(BigDecimal.ZERO) == 0))
                throw new Exception(messageBundle.getString("MSG_DELIV_LOC_ID_HAS_NOT_BEEN_SET"));

              BigDecimal shopID = fisc.getRecord(i).getField("SHOP_ID").getNumber(),
                  fsclUnitID = fisc.getRecord(i).getField("FSCL_UNIT_ID").getNumber(),
                  whOwnerID = fisc.getRecord(i).getField("OWNER_ID").getNumber();
              curDate = fisc.getRecord(i).getField("FSCL_DATE").getDate();
              stmt.setBigDecimal("UNIT_ID", unitID);
              stmt.setBigDecimal("SHOP_ID", shopID);
              stmt.setString("RCC_ID", rccID);
              stmt.setDate("FSCL_DATE", new java.sql.Date(curDate.getTime()));
              stmt.setString("RT_SITE", "MS");
              stmt.setString("DELIV_WAY1", "D");
              stmt.setString("DELIV_WAY2", "S");
              stmt.setString("PROG1", "DD");
              stmt.setString("PROG2", "PK");
              stmt.setString("PROG3", "PI");
              stmt.setString("PROG4", "PS");
              stmt.setString("STK_ADOPTED", "T");
              detailRS.clear();
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
              if (detailRS.recordCount() == 0)
                continue;

              // Delivery from the fiscal unit at the outbound value
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", fsclUnitID);
              gdnH.clear();
              gdnD.clear();
              Record r = gdnH.append();
              r.getField("UNIT_ID").setNumber(fsclUnitID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(fsclUnitID);
              r.getField("RCV_UNIT_ID").setNumber(null);
              r.getField("RCV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString("F");
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("PICK_REQD").setString("F");
              r.getField("RCK_REQD").setString("F");
              r.getField("VEH_REQD").setString("F");
              r.getField("CNSN_REQD").setString("F");
              r.getField("DELIV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                // Example: DELIV_VAL 100 with RO 0.8 gives a line value of 80 for this first
                // delivery and its receipt, while the later pair carries the RI value for the same
                // quantity.
                BigDecimal val = rr.getField("RO_VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = gdnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }
              DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
              if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                  !gdnHome.confirm(docNum.value, null, msg) ||
                  !gdnHome.deliver(docNum.value, null, msg))
                throw new Exception(msg.value);
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", fsclUnitID);
              stmtRslIs.setString("DOC_TYPE", "GDN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();

              // Receipt by the shop's owner
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);
              grnH.clear();
              grnD.clear();
              r = grnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("DELIV_UNIT_ID").setNumber(null);
              r.getField("DELIV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(delivLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("ACPT_REQD").setString("F");
              r.getField("PA_REQD").setString("F");
              r.getField("RCV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              for (int j = 0; j < gdnD.recordCount(); j++) {
                Record copy = grnD.append();
                copy.copyFrom(gdnD.getRecord(j), null);
                copy.post();
              }
              deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
              if (!grnHome.add(null, deltas, docNum, null, msg) ||
                  !grnHome.confirm(docNum.value, null, msg) ||
                  !grnHome.receive(docNum.value, null, msg))
                throw new Exception(msg.value);
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GRN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();

              // Delivery from the shop's owner at the inbound value
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", whOwnerID);
              // The topic already holds whOwnerID after the receipt above, so the registration
              // just before this line leaves it unchanged.
              gdnH.clear();
              gdnD.clear();
              r = gdnH.append();
              r.getField("UNIT_ID").setNumber(whOwnerID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(shopID);
              r.getField("RCV_UNIT_ID").setNumber(null);
              r.getField("RCV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString(fisc.getRecord(i).getField("LOC_ADOPTED").getString());
              if (hasLoc) {
                r.getField("LOC_ID").setNumber(delivLocID);
              }
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("PICK_REQD").setString("F");
              r.getField("RCK_REQD").setString("F");
              r.getField("VEH_REQD").setString("F");
              r.getField("CNSN_REQD").setString("F");
              r.getField("DELIV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              for (int j = 0; j < detailRS.recordCount(); j++) {
                Record rr = detailRS.getRecord(j);
                BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                BigDecimal qty = rr.getField("QTY").getNumber();
                BigDecimal val = rr.getField("RI_VAL").getNumber();
                BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                r = gdnD.append();
                r.getField("PROD_ID").setNumber(prodID);
                r.getField("UNIT_PRICE").setNumber(price);
                r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                r.getField("FNL_PRICE").setNumber(price);
                r.getField("TAX_RATE").setNumber(taxRate);
                r.getField("EXPD_QTY").setNumber(qty);
                r.getField("QTY").setNumber(qty);
                r.getField("VAL").setNumber(val);
                r.getField("TAX").setNumber(tax);
                r.post();
              }
              deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
              if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                  !gdnHome.confirm(docNum.value, null, msg) ||
                  !gdnHome.deliver(docNum.value, null, msg))
                throw new Exception(msg.value);
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", whOwnerID);
              stmtRslIs.setString("DOC_TYPE", "GDN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();

              // Receipt back by the fiscal unit
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", fsclUnitID);
              grnH.clear();
              grnD.clear();
              r = grnH.append();
              r.getField("UNIT_ID").setNumber(fsclUnitID);
              r.getField("FSCL_DATE").setDate(curDate);
              r.getField("WAREH_ID").setNumber(fsclUnitID);
              r.getField("DELIV_UNIT_ID").setNumber(null);
              r.getField("DELIV_WAREH_ID").setNumber(null);
              r.getField("LOC_ADOPTED").setString("F");
              r.getField("UID_ADOPTED").setString("F");
              r.getField("BXI_ENABLED").setString("F");
              r.getField("BOX_REQD").setString("F");
              r.getField("BOX_SCHD").setString("F");
              r.getField("ACPT_REQD").setString("F");
              r.getField("PA_REQD").setString("F");
              r.getField("RCV_MODE").setString("TRAN");
              r.getField("CNTR_NUM").setString("RT_STL");
              r.getField("FSCL_DATE_APTD").setString("T");
              r.post();
              for (int j = 0; j < gdnD.recordCount(); j++) {
                Record copy = grnD.append();
                copy.copyFrom(gdnD.getRecord(j), null);
                copy.post();
              }
              deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(), null};
              RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
              RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
              if (!grnHome.add(null, deltas, docNum, null, msg) ||
                  !grnHome.confirm(docNum.value, null, msg) ||
                  !grnHome.receive(docNum.value, null, msg))
                throw new Exception(msg.value);
              stmtRslIs.setDate("TX_DATE", new java.sql.Date(curDate.getTime()));
              stmtRslIs.setBigDecimal("STL_UNIT_ID", fsclUnitID);
              stmtRslIs.setString("DOC_TYPE", "GRN");
              stmtRslIs.setString("DOC_NUM", (String) ((Object[]) docNum.value)[1]);
              stmtRslIs.executeUpdate();
            }
          }
        }

        // Flows between the settled unit and its owner along the retail transfer paths
        if (ownerID == null)
          ownerID = topicOwnerID;
        // The vender record, keyed by owner then unit, and the vendee record, keyed by unit then
        // owner, decide which kind of transfer notes are posted below.
        VariantHolder venderHolder = new VariantHolder();
        venderHolder.value = new TransientRecordSet();
        WaiterFactory.getWaiter(VenderHome.class)
            .get(new Object[] {ownerID, unitID}, venderHolder, msg);
        VariantHolder vendeeHolder = new VariantHolder();
        vendeeHolder.value = new TransientRecordSet();
        WaiterFactory.getWaiter(VendeeHome.class)
            .get(new Object[] {unitID, ownerID}, vendeeHolder, msg);
        RecordSet venders = (RecordSet) venderHolder.value;
        RecordSet vendees = (RecordSet) vendeeHolder.value;
        // Both sides keep consignment warehouses: the flows are consignment moves, else sales
        boolean consignment = venders.recordCount() > 0 && !venders.getRecord(0).getField("CMSD_WAREH_ID").isNull()
            && vendees.recordCount() > 0 && !vendees.getRecord(0).getField("CMS_WAREH_ID").isNull();
        // stmtRslIns is created only when an update finds no RSL row. stmtRslUpd is re-prepared
        // for every note, because its SET column depends on the pass.
        NamedStatement stmtRslIns = null;
        NamedStatement stmtRslUpd = new NamedStatement(TxUnit.getConnection());
        NamedStatement stmtRslOs = new NamedStatement(TxUnit.getConnection());
        // These RSL_OS rows use UNIT_ID ownerID and STL_UNIT_ID unitID, the same pair unsettle
        // queries with the parent as UNIT_ID. DOC_UNIT_ID names the unit that owns each note.
        stmtRslOs.prepare("INSERT INTO RSL_OS (RCC_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, DOC_UNIT_ID, DOC_TYPE, DOC_NUM) " +
            "VALUES (:RCC_ID, :UNIT_ID, :TX_DATE, :STL_UNIT_ID, :DOC_UNIT_ID, :DOC_TYPE, :DOC_NUM)");
        stmtRslOs.setBigDecimal("UNIT_ID", ownerID);
        stmtRslOs.setBigDecimal("STL_UNIT_ID", unitID);
        stmtRslOs.setString("RCC_ID", rccID);
        // Like seq in the other loops, lineNum is only ever reset to 0, so every consignment line
        // gets LINE_NUM 0.
        int lineNum = 0;
        // valHolder receives the posted note's record sets from whichever deliver or receive call
        // it is passed to, and only TTL_VAL in record 0 of slot 0 is read.
        VariantHolder valHolder = new VariantHolder();
        // Deliveries linked to this owner and unit through RTT_PATH rows; DR_TYPE stays unbound
        // here and is set per pass. VAL uses the RI formula when RT_TF_DIR is D, the RO formula
        // when it is U, and the TF formula otherwise. Example: DELIV_VAL 100, direction D and an
        // RI formula of 0.9 give 90.
        String cdoSql = "SELECT B.FSCL_DATE, A.PROD_ID, SUM(A.DELIV_QTY) AS QTY, " +
            "SUM(A.DELIV_VAL * $IIF$(R.RT_TF_DIR = :CDO_RT_TF_DIR_DOWN, ($IIF$(RS.RI_DISC_FML IS NULL, $IIF$(B.RI_DISC_FML IS NULL, 1, B.RI_DISC_FML), $STRTONUMBER$(RS.RI_DISC_FML))), " +
            "$IIF$(R.RT_TF_DIR = :CDO_RT_TF_DIR_UP, $IIF$(RW.RO_DISC_FML IS NULL, $IIF$(B.RO_DISC_FML IS NULL, 1, B.RO_DISC_FML), $STRTONUMBER$(RW.RO_DISC_FML)), " +
            "$IIF$(B.TF_DISC_FML IS NULL, 1, $STRTONUMBER$(B.TF_DISC_FML))))) AS VAL " +
            "FROM ((((RTT_PATH R INNER JOIN (SELECT 'CDO' AS DOC_TYPE, B.CDO_NUM, B.FSCL_DATE, C.RCC_ID, C.SHOP_ID, D.MAIN_STORE_ID, B.DELIV_WAREH_ID, " +
            "$STRTONUMBER$(D.RI_DISC_FML) AS RI_DISC_FML, $STRTONUMBER$(D.RO_DISC_FML) AS RO_DISC_FML, D.TF_DISC_FML " +
            "FROM ((CDO B INNER JOIN CUO C ON(B.CUO_NUM = C.CUO_NUM)) INNER JOIN RCC D ON (C.RCC_ID = D.RCC_ID)) " +
            "WHERE D.RCC_ID = :RCC_ID1 AND B.FSCL_DATE BETWEEN :F_DATE AND :T_DATE AND ((B.DELIV_WAY = :DELIV_WAY1 AND B.PROGRESS = :PROG1) OR " +
            "(B.DELIV_WAY = :DELIV_WAY2 AND B.PROGRESS IN (:PROG2, :PROG3, :PROG4)))) B " +
            "ON(R.RCC_ID = B.RCC_ID AND R.DOC_TYPE = B.DOC_TYPE AND R.DOC_NUM = B.CDO_NUM)) " +
            "INNER JOIN CDO_DTL A ON (A.CDO_NUM = B.CDO_NUM)) LEFT OUTER JOIN RCC_SHOP RS ON (B.RCC_ID = RS.RCC_ID AND " +
            (rtSite.equals("MS") ? "B.MAIN_STORE_ID" : "B.SHOP_ID") + " = RS.SHOP_ID)) " +
            "LEFT OUTER JOIN RCC_WAREH RW ON (B.RCC_ID = RW.RCC_ID AND B.DELIV_WAREH_ID = RW.WAREH_ID)) " +
            "WHERE R.RCC_ID =  :CDO_RCC_ID AND R.UNIT_ID = :OWNER_ID1 AND R.TX_DATE BETWEEN :CDO_FROM_DATE AND :CDO_TO_DATE " +
            "AND R.CPD_UNIT_ID = :CUR_UNIT_ID1 AND R.DR_TYPE = :CDO_DR_TYPE " +
            "GROUP BY B.FSCL_DATE, A.PROD_ID";
        // Returns are linked through RTT_PATH in the same way, but the direction codes map the
        // other way round: U selects the RI formula, D the RO formula, and anything else TF.
        String croSql = "SELECT B.FSCL_DATE, A.PROD_ID, SUM(A.RCV_QTY) AS QTY, " +
            "SUM(A.RCV_VAL * $IIF$(R.RT_TF_DIR = :CRO_RT_TF_DIR_UP, $IIF$(RS.RI_DISC_FML IS NULL, $IIF$(B.RI_DISC_FML IS NULL, 1, B.RI_DISC_FML), $STRTONUMBER$(RS.RI_DISC_FML)), " +
            "($IIF$(R.RT_TF_DIR = :CRO_RT_TF_DIR_DOWN, $IIF$(RW.RO_DISC_FML IS NULL, $IIF$(B.RO_DISC_FML IS NULL, 1, B.RO_DISC_FML), $STRTONUMBER$(RW.RO_DISC_FML)), " +
            "$IIF$(B.TF_DISC_FML IS NULL, 1, $STRTONUMBER$(B.TF_DISC_FML)))))) AS VAL " +
            "FROM ((((RTT_PATH R INNER JOIN (SELECT 'CRO' AS DOC_TYPE, B.CRO_NUM, C.RCC_ID, C.SHOP_ID, B.FSCL_DATE, D.MAIN_STORE_ID, O.DELIV_WAREH_ID, " +
            "$STRTONUMBER$(D.RI_DISC_FML) AS RI_DISC_FML, $STRTONUMBER$(D.RO_DISC_FML) AS RO_DISC_FML, D.TF_DISC_FML " +
            "FROM (((CRO B INNER JOIN CUO C ON(B.CUO_NUM = C.CUO_NUM)) INNER JOIN RCC D ON (C.RCC_ID = D.RCC_ID)) " +
            "INNER JOIN CDO O ON (B.CDO_NUM = O.CDO_NUM)) " +
            "WHERE D.RCC_ID = :RCC_ID2 AND B.FSCL_DATE BETWEEN :F_DATE2 AND :T_DATE2 AND (B.PROGRESS = :CRO_PROG1 OR " +
            "(B.RTN_WAY = :RTN_WAY AND B.REG_WAREH_ID = B.RCV_WAREH_ID AND B.PROGRESS IN (:CRO_PROG2, :CRO_PROG3, :CRO_PROG4)))) B " +
            "ON(R.RCC_ID = B.RCC_ID AND R.DOC_TYPE = B.DOC_TYPE AND R.DOC_NUM = B.CRO_NUM)) " +
            "INNER JOIN CRO_DTL A ON (A.CRO_NUM = B.CRO_NUM)) LEFT OUTER JOIN RCC_SHOP RS ON (B.RCC_ID = RS.RCC_ID AND " +
            (rtSite.equals("MS") ? "B.MAIN_STORE_ID" : "B.SHOP_ID") + " = RS.SHOP_ID)) " +
            "LEFT OUTER JOIN RCC_WAREH RW ON (B.RCC_ID = RW.RCC_ID AND B.DELIV_WAREH_ID = RW.WAREH_ID)) " +
            "WHERE R.RCC_ID =  :CRO_RCC_ID AND R.UNIT_ID = :OWNER_ID2 AND R.TX_DATE BETWEEN :CRO_FROM_DATE AND :CRO_TO_DATE " +
            "AND R.CPD_UNIT_ID = :CUR_UNIT_ID2 AND R.DR_TYPE = :CRO_DR_TYPE " +
            "GROUP BY B.FSCL_DATE, A.PROD_ID";
        // Both halves run as one union and are summed per date and product, ordered by date as the
        // grouping loop requires.
        if (consignment) {
          stmt.prepare("SELECT A.FSCL_DATE, A.PROD_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL FROM (" +
              cdoSql + " UNION ALL " + croSql + ") A " +
              "GROUP BY A.FSCL_DATE, A.PROD_ID " + "ORDER BY A.FSCL_DATE");
          stmt.setBigDecimal("OWNER_ID1", ownerID);
          stmt.setBigDecimal("OWNER_ID2", ownerID);
          stmt.setString("CDO_RCC_ID", rccID);
          stmt.setString("CRO_RCC_ID", rccID);
          stmt.setString("RCC_ID1", rccID);
          stmt.setString("RCC_ID2", rccID);
          stmt.setBigDecimal("CUR_UNIT_ID1", unitID);
          stmt.setBigDecimal("CUR_UNIT_ID2", unitID);
          stmt.setString("CDO_RT_TF_DIR_UP", "U");
          stmt.setString("CDO_RT_TF_DIR_DOWN", "D");
          stmt.setString("CRO_RT_TF_DIR_UP", "U");
          stmt.setString("CRO_RT_TF_DIR_DOWN", "D");
          stmt.setString("DELIV_WAY1", "D");
          stmt.setString("DELIV_WAY2", "S");
          stmt.setString("RTN_WAY", "S");
          stmt.setString("CRO_PROG1", "RD");
          stmt.setString("CRO_PROG2", "SB");
          stmt.setString("CRO_PROG3", "PI");
          stmt.setString("CRO_PROG4", "PS");
          stmt.setString("PROG1", "DD");
          stmt.setString("PROG2", "PK");
          stmt.setString("PROG3", "PI");
          stmt.setString("PROG4", "PS");
          stmt.setDate("CDO_FROM_DATE", fromDate);
          stmt.setDate("CDO_TO_DATE", toDate);
          stmt.setDate("CRO_FROM_DATE", fromDate);
          stmt.setDate("CRO_TO_DATE", toDate);
          stmt.setDate("F_DATE", fromDate);
          stmt.setDate("T_DATE", toDate);
          stmt.setDate("F_DATE2", fromDate);
          stmt.setDate("T_DATE2", toDate);
          // Pass 0 moves goods from the settled unit to its owner, pass 1 back again
          for (int pass = 0; pass < 2; pass++) {
            detailRS.clear();
            gdnH.clear();
            gdnD.clear();
            grnH.clear();
            grnD.clear();
            // DR_TYPE R on pass 0 and D on pass 1 choose which RTT_PATH rows feed each direction.
            stmt.setString("CDO_DR_TYPE", pass == 0 ? "R" : "D");
            stmt.setString("CRO_DR_TYPE", pass == 0 ? "R" : "D");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
            if (detailRS.recordCount() > 0) {
              for (int i = 0; i <= detailRS.recordCount(); i++) {
                if (i < detailRS.recordCount()) {
                  Record rr = detailRS.getRecord(i);
                  curDate = rr.getField("FSCL_DATE").getDate();
                  if (i == 0 || curDate.compareTo(oldDate) == 0) {
                    if (i == 0)
                      oldDate = curDate;
                    BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                    BigDecimal qty = rr.getField("QTY").getNumber();
                    BigDecimal val = rr.getField("VAL").getNumber();
                    BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                    BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                    Record r = gdnD.append();
                    r.getField("PROD_ID").setNumber(prodID);
                    r.getField("LINE_NUM").setNumber(new BigDecimal(lineNum));
                    r.getField("UNIT_PRICE").setNumber(price);
                    r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                    r.getField("FNL_PRICE").setNumber(price);
                    r.getField("TAX_RATE").setNumber(taxRate);
                    r.getField("EXPD_QTY").setNumber(qty);
                    r.getField("QTY").setNumber(qty);
                    r.getField("VAL").setNumber(val);
                    r.getField("TAX").setNumber(tax);
                    r.post();
                  }
                }
                if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                    && gdnD.recordCount() > 0) {
                  // The delivering side's unit is the topic while the GDN is added: unitID on pass
                  // 0, ownerID on pass 1.
                  WaiterFactory.getSession().getContext()
                      .registerTopic("OWNER_ID", pass == 0 ? unitID : ownerID);
                  Record r = gdnH.append();
                  r.getField("UNIT_ID").setNumber(pass == 0 ? unitID : ownerID);
                  r.getField("FSCL_DATE").setDate(oldDate);
                  r.getField("WAREH_ID").setNumber(pass == 0 ? unitID : ownerID);
                  r.getField("RCV_UNIT_ID").setNumber(pass == 1 ? unitID : ownerID);
                  r.getField("RCV_WAREH_ID").setNumber(pass == 1 ? unitID : ownerID);
                  r.getField("LOC_ADOPTED").setString("F");
                  r.getField("UID_ADOPTED").setString("F");
                  r.getField("BXI_ENABLED").setString("F");
                  r.getField("BOX_REQD").setString("F");
                  r.getField("BOX_SCHD").setString("F");
                  r.getField("PICK_REQD").setString("F");
                  r.getField("RCK_REQD").setString("F");
                  r.getField("VEH_REQD").setString("F");
                  r.getField("CNSN_REQD").setString("F");
                  // Pass 0 delivers with mode CDPR and receives with CMSR. Pass 1 delivers with
                  // CMSL and receives with CDPU.
                  r.getField("DELIV_MODE").setString(pass == 0 ? "CDPR" : "CMSL");
                  r.getField("SRC_DOC_TYPE").setString("*");
                  r.getField("CNTR_NUM").setString("RT_STL");
                  r.getField("FSCL_DATE_APTD").setString("T");
                  r.post();
                  DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                      new DeltaRecordSet(), new DeltaRecordSet(), null};
                  RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
                  RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
                  if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                      !gdnHome.confirm(docNum.value, null, msg) ||
                      !gdnHome.deliver(docNum.value, pass == 0 ? null : valHolder, msg))
                    throw new Exception(msg.value);
                  stmtRslOs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                  // DOC_UNIT_ID is the unit that owns this GDN. unsettle later uses it as the
                  // OWNER_ID topic and as the lookup key for the reversal.
                  stmtRslOs.setBigDecimal("DOC_UNIT_ID", pass == 0 ? unitID : ownerID);
                  stmtRslOs.setString("DOC_TYPE", "GDN");
                  stmtRslOs.setString("DOC_NUM", ((Object[]) docNum.value)[1].toString());
                  stmtRslOs.executeUpdate();

                  WaiterFactory.getSession().getContext()
                      .registerTopic("OWNER_ID", pass == 0 ? ownerID : unitID);
                  r = grnH.append();
                  r.getField("UNIT_ID").setNumber(pass == 0 ? ownerID : unitID);
                  r.getField("FSCL_DATE").setDate(oldDate);
                  r.getField("WAREH_ID").setNumber(pass == 0 ? ownerID : unitID);
                  r.getField("DELIV_UNIT_ID").setNumber(pass == 0 ? unitID : ownerID);
                  r.getField("DELIV_WAREH_ID").setNumber(pass == 0 ? unitID : ownerID);
                  r.getField("LOC_ADOPTED").setString("F");
                  r.getField("UID_ADOPTED").setString("F");
                  r.getField("BXI_ENABLED").setString("F");
                  r.getField("BOX_REQD").setString("F");
                  r.getField("BOX_SCHD").setString("F");
                  r.getField("ACPT_REQD").setString("F");
                  r.getField("PA_REQD").setString("F");
                  r.getField("RCV_MODE").setString(pass == 0 ? "CMSR" : "CDPU");
                  r.getField("SRC_DOC_TYPE").setString("*");
                  r.getField("CNTR_NUM").setString("RT_STL");
                  r.getField("FSCL_DATE_APTD").setString("T");
                  r.post();
                  // The receipt mirrors the delivery line for line, so both
                  // notes carry the same products, quantities and values.
                  for (int j = 0; j < gdnD.recordCount(); j++) {
                    Record copy = grnD.append();
                    copy.copyFrom(gdnD.getRecord(j), null);
                    copy.post();
                  }
                  deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                      new DeltaRecordSet(), new DeltaRecordSet(), null};
                  RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
                  RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
                  if (!grnHome.add(null, deltas, docNum, null, msg) ||
                      !grnHome.confirm(docNum.value, null, msg) ||
                      !grnHome.receive(docNum.value, pass == 1 ? null : valHolder, msg))
                    throw new Exception(msg.value);

                  // valHolder is filled only by the call given it. In the
                  // consignment path that is the receipt on pass 0 and the
                  // delivery on pass 1. It is read here as the note total that
                  // goes into RO_VAL or RI_VAL.
                  BigDecimal ttlVal = ((RecordSet[]) valHolder.value)[0].getRecord(0)
                      .getField("TTL_VAL").getNumber();
                  // RO_VAL grows on pass 0 and RI_VAL on pass 1. A row written earlier by the
                  // summary step starts both at 0, so a note total of 500 leaves RO_VAL at 500.
                  stmtRslUpd.prepare((pass == 0
                      ? "UPDATE RSL SET RO_VAL = RO_VAL + :RO_VAL "
                      : "UPDATE RSL SET RI_VAL = RI_VAL + :RI_VAL ")
                      .concat("WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID"));
                  stmtRslUpd.setBigDecimal("UNIT_ID", ownerID);
                  stmtRslUpd.setBigDecimal("STL_UNIT_ID", unitID);
                  stmtRslUpd.setString("RCC_ID", rccID);
                  stmtRslUpd.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                  if (pass == 0) {
                    stmtRslUpd.setBigDecimal("RO_VAL", ttlVal);
                  } else {
                    stmtRslUpd.setBigDecimal("RI_VAL", ttlVal);
                  }
                  // No RSL row for this owner, date and settled unit may exist
                  // when the summary query wrote nothing for that date. A fresh
                  // row is then inserted with all other amounts zero.
                  if (stmtRslUpd.executeUpdate() == 0) {
                    // The insert statement is created lazily, only when some
                    // update finds no row, and it is closed after the loops
                    // only if it was created.
                    if (stmtRslIns == null) {
                      stmtRslIns = new NamedStatement(TxUnit.getConnection());
                    }
                    stmtRslIns.prepare("INSERT INTO RSL (RCC_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, RT_VAL, RT_FEE, TX_VAL, TX_FEE, " +
                        "PAY_VAL, RT_CMS, SV_CMS, RO_VAL, RI_VAL, GEN_DATE, POSTED) VALUES (:RCC_ID, :UNIT_ID, :TX_DATE, " +
                        ":STL_UNIT_ID, 0, 0, 0, 0, 0, 0, 0, :RO_VAL, :RI_VAL, :GEN_DATE, :POSTED)");
                    stmtRslIns.setBigDecimal("UNIT_ID", ownerID);
                    stmtRslIns.setBigDecimal("STL_UNIT_ID", unitID);
                    stmtRslIns.setString("RCC_ID", rccID);
                    stmtRslIns.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                    stmtRslIns.setDate("GEN_DATE", new java.sql.Date(sysInfoHome.date().getTime()));
                    stmtRslIns.setString("POSTED", "F");
                    if (pass == 0) {
                      stmtRslIns.setBigDecimal("RO_VAL", ttlVal);
                      stmtRslIns.setBigDecimal("RI_VAL", BigDecimal.ZERO);
                    } else {
                      stmtRslIns.setBigDecimal("RO_VAL", BigDecimal.ZERO);
                      stmtRslIns.setBigDecimal("RI_VAL", ttlVal);
                    }
                    stmtRslIns.executeUpdate();
                  }
                  stmtRslOs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                  stmtRslOs.setBigDecimal("DOC_UNIT_ID", pass == 0 ? ownerID : unitID);
                  stmtRslOs.setString("DOC_TYPE", "GRN");
                  stmtRslOs.setString("DOC_NUM", ((Object[]) docNum.value)[1].toString());
                  stmtRslOs.executeUpdate();
                  gdnH.clear();
                  gdnD.clear();
                  grnH.clear();
                  grnD.clear();
                  lineNum = 0;
                  if (i != detailRS.recordCount())
                    i--;
                }
                if (i != detailRS.recordCount())
                  oldDate = curDate;
              }
            }
          }
        } else {
          // The deliveries and returns are queried separately here. Both must be ordered
          // by date for the per-date grouping loop to cut notes correctly.
          String cdoSqlOrdered = cdoSql + " ORDER BY B.FSCL_DATE";
          String croSqlOrdered = croSql + " ORDER BY B.FSCL_DATE";
          // Passes 0 and 1 cover the deliveries, 2 and 3 the returns;
          // even passes move goods from the settled unit to its owner, odd passes back
          for (int pass = 0; pass < 4; pass++) {
            // fromUnitID sends the goods and toUnitID receives them. Both are fixed for the whole
            // pass, not chosen per note.
            BigDecimal fromUnitID;
            BigDecimal toUnitID;
            // Odd passes reverse the direction: goods go from the owner back to the
            // settled unit.
            if (pass != 0 && pass != 2) {
              fromUnitID = ownerID;
              toUnitID = unitID;
            } else {
              fromUnitID = unitID;
              toUnitID = ownerID;
            }
            if (pass <= 1) {
              // The CDO query is prepared and bound only on pass 0. Pass 1 re-executes the same
              // prepared text with only CDO_DR_TYPE changed, and passes 2 and 3 do the same with
              // the CRO query.
              if (pass == 0) {
                stmt.prepare(cdoSqlOrdered);
                stmt.setBigDecimal("OWNER_ID1", ownerID);
                stmt.setString("CDO_RCC_ID", rccID);
                stmt.setString("RCC_ID1", rccID);
                stmt.setBigDecimal("CUR_UNIT_ID1", unitID);
                stmt.setString("CDO_RT_TF_DIR_UP", "U");
                stmt.setString("CDO_RT_TF_DIR_DOWN", "D");
                stmt.setString("DELIV_WAY1", "D");
                stmt.setString("DELIV_WAY2", "S");
                stmt.setString("PROG1", "DD");
                stmt.setString("PROG2", "PK");
                stmt.setString("PROG3", "PI");
                stmt.setString("PROG4", "PS");
                stmt.setDate("CDO_FROM_DATE", fromDate);
                stmt.setDate("CDO_TO_DATE", toDate);
                stmt.setDate("F_DATE", fromDate);
                stmt.setDate("T_DATE", toDate);
              }
              stmt.setString("CDO_DR_TYPE", pass == 0 ? "R" : "D");
            } else {
              if (pass == 2) {
                stmt.prepare(croSqlOrdered);
                stmt.setBigDecimal("OWNER_ID2", ownerID);
                stmt.setString("CRO_RCC_ID", rccID);
                stmt.setString("RCC_ID2", rccID);
                stmt.setBigDecimal("CUR_UNIT_ID2", unitID);
                stmt.setString("CRO_RT_TF_DIR_UP", "U");
                stmt.setString("CRO_RT_TF_DIR_DOWN", "D");
                stmt.setString("RTN_WAY", "S");
                stmt.setString("CRO_PROG1", "RD");
                stmt.setString("CRO_PROG2", "SB");
                stmt.setString("CRO_PROG3", "PI");
                stmt.setString("CRO_PROG4", "PS");
                stmt.setDate("CRO_FROM_DATE", fromDate);
                stmt.setDate("CRO_TO_DATE", toDate);
                stmt.setDate("F_DATE2", fromDate);
                stmt.setDate("T_DATE2", toDate);
              }
              stmt.setString("CRO_DR_TYPE", pass == 2 ? "R" : "D");
            }
            detailRS.clear();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
            if (detailRS.recordCount() != 0) {
              int seq = 0;
              gdnH.clear();
              gdnD.clear();
              grnH.clear();
              grnD.clear();
              for (int i = 0; i <= detailRS.recordCount(); i++) {
                if (i < detailRS.recordCount()) {
                  Record rr = detailRS.getRecord(i);
                  curDate = rr.getField("FSCL_DATE").getDate();
                  if (i == 0 || curDate.compareTo(oldDate) == 0) {
                    if (i == 0)
                      oldDate = curDate;
                    BigDecimal prodID = rr.getField("PROD_ID").getNumber();
                    BigDecimal qty = rr.getField("QTY").getNumber();
                    BigDecimal val = rr.getField("VAL").getNumber();
                    BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : val.divide(qty, 4, 4);
                    BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2, 4);

                    Record r = gdnD.append();
                    r.getField("PROD_ID").setNumber(prodID);
                    r.getField("LINE_NUM").setNumber(new BigDecimal(seq));
                    r.getField("UNIT_PRICE").setNumber(price);
                    r.getField("DISC_RATE").setNumber(BigDecimal.ONE);
                    r.getField("FNL_PRICE").setNumber(price);
                    r.getField("TAX_RATE").setNumber(taxRate);
                    r.getField("EXPD_QTY").setNumber(qty);
                    r.getField("QTY").setNumber(qty);
                    r.getField("VAL").setNumber(val);
                    r.getField("TAX").setNumber(tax);
                    r.post();
                  }
                }
                if ((i != 0 && curDate.compareTo(oldDate) != 0 || i == detailRS.recordCount())
                    && gdnD.recordCount() > 0) {
                  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", fromUnitID);
                  Record r = gdnH.append();
                  r.getField("UNIT_ID").setNumber(fromUnitID);
                  r.getField("FSCL_DATE").setDate(oldDate);
                  r.getField("WAREH_ID").setNumber(fromUnitID);
                  r.getField("RCV_UNIT_ID").setNumber(toUnitID);
                  r.getField("RCV_WAREH_ID").setNumber(toUnitID);
                  r.getField("LOC_ADOPTED").setString("F");
                  r.getField("UID_ADOPTED").setString("F");
                  r.getField("BXI_ENABLED").setString("F");
                  r.getField("BOX_REQD").setString("F");
                  r.getField("BOX_SCHD").setString("F");
                  r.getField("PICK_REQD").setString("F");
                  r.getField("RCK_REQD").setString("F");
                  r.getField("VEH_REQD").setString("F");
                  r.getField("CNSN_REQD").setString("F");
                  // Deliveries, on passes 0 and 1, use SELL and are received as PURC. Returns, on
                  // passes 2 and 3, use PURT and are received as SLRT.
                  r.getField("DELIV_MODE").setString(pass <= 1 ? "SELL" : "PURT");
                  r.getField("SRC_DOC_TYPE").setString("*");
                  r.getField("CNTR_NUM").setString("RT_STL");
                  r.getField("FSCL_DATE_APTD").setString("T");
                  r.post();
                  DeltaRecordSet[] deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                      new DeltaRecordSet(), new DeltaRecordSet(), null};
                  RecordSetHelper.saveToDeltaRecordSet(gdnH, deltas[0]);
                  RecordSetHelper.saveToDeltaRecordSet(gdnD, deltas[1]);
                  if (!gdnHome.add(null, deltas, docNum, null, msg) ||
                      !gdnHome.confirm(docNum.value, null, msg) ||
                      !gdnHome.deliver(docNum.value, pass != 1 && pass != 3 ? valHolder : null, msg))
                    throw new Exception(msg.value);
                  stmtRslOs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                  stmtRslOs.setBigDecimal("DOC_UNIT_ID", fromUnitID);
                  stmtRslOs.setString("DOC_TYPE", "GDN");
                  stmtRslOs.setString("DOC_NUM", ((Object[]) docNum.value)[1].toString());
                  stmtRslOs.executeUpdate();

                  WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", toUnitID);
                  r = grnH.append();
                  r.getField("UNIT_ID").setNumber(toUnitID);
                  r.getField("FSCL_DATE").setDate(oldDate);
                  r.getField("WAREH_ID").setNumber(toUnitID);
                  r.getField("DELIV_UNIT_ID").setNumber(fromUnitID);
                  r.getField("DELIV_WAREH_ID").setNumber(fromUnitID);
                  r.getField("LOC_ADOPTED").setString("F");
                  r.getField("UID_ADOPTED").setString("F");
                  r.getField("BXI_ENABLED").setString("F");
                  r.getField("BOX_REQD").setString("F");
                  r.getField("BOX_SCHD").setString("F");
                  r.getField("ACPT_REQD").setString("F");
                  r.getField("PA_REQD").setString("F");
                  r.getField("RCV_MODE").setString(pass <= 1 ? "PURC" : "SLRT");
                  r.getField("SRC_DOC_TYPE").setString("*");
                  r.getField("CNTR_NUM").setString("RT_STL");
                  r.getField("FSCL_DATE_APTD").setString("T");
                  r.post();
                  for (int j = 0; j < gdnD.recordCount(); j++) {
                    Record copy = grnD.append();
                    copy.copyFrom(gdnD.getRecord(j), null);
                    copy.post();
                  }
                  deltas = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(),
                      new DeltaRecordSet(), new DeltaRecordSet(), null};
                  RecordSetHelper.saveToDeltaRecordSet(grnH, deltas[0]);
                  RecordSetHelper.saveToDeltaRecordSet(grnD, deltas[1]);
                  if (!grnHome.add(null, deltas, docNum, null, msg) ||
                      !grnHome.confirm(docNum.value, null, msg) ||
                      !grnHome.receive(docNum.value, pass != 0 && pass != 2 ? valHolder : null, msg))
                    throw new Exception(msg.value);

                  // Even passes pass valHolder to deliver, and odd passes pass
                  // it to receive. Either way it holds the total of the note
                  // just posted, and that total is added to RO_VAL (even passes)
                  // or RI_VAL (odd passes).
                  BigDecimal ttlVal = ((RecordSet[]) valHolder.value)[0].getRecord(0)
                      .getField("TTL_VAL").getNumber();
                  // Even passes add to RO_VAL and odd passes to RI_VAL, so deliveries and returns
                  // in the same direction build up in one column. Example: a pass 0 note of 500
                  // and a pass 2 note of 200 on the same date add up to RO_VAL 700 when the row
                  // started at 0.
                  stmtRslUpd.prepare((pass != 0 && pass != 2
                      ? "UPDATE RSL SET RI_VAL = RI_VAL + :RI_VAL "
                      : "UPDATE RSL SET RO_VAL = RO_VAL + :RO_VAL ")
                      .concat("WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID AND TX_DATE = :TX_DATE AND STL_UNIT_ID = :STL_UNIT_ID"));
                  stmtRslUpd.setBigDecimal("UNIT_ID", ownerID);
                  stmtRslUpd.setBigDecimal("STL_UNIT_ID", unitID);
                  stmtRslUpd.setString("RCC_ID", rccID);
                  stmtRslUpd.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                  if (pass != 0 && pass != 2) {
                    stmtRslUpd.setBigDecimal("RI_VAL", ttlVal);
                  } else {
                    stmtRslUpd.setBigDecimal("RO_VAL", ttlVal);
                  }
                  // This is the same upsert as in the consignment path: update
                  // first, and insert only when no row matched.
                  if (stmtRslUpd.executeUpdate() == 0) {
                    if (stmtRslIns == null) {
                      stmtRslIns = new NamedStatement(TxUnit.getConnection());
                    }
                    stmtRslIns.prepare("INSERT INTO RSL (RCC_ID, UNIT_ID, TX_DATE, STL_UNIT_ID, RT_VAL, RT_FEE, TX_VAL, TX_FEE, " +
                        "PAY_VAL, RT_CMS, SV_CMS, RO_VAL, RI_VAL, GEN_DATE, POSTED) VALUES (:RCC_ID, :UNIT_ID, :TX_DATE, " +
                        ":STL_UNIT_ID, 0, 0, 0, 0, 0, 0, 0, :RO_VAL, :RI_VAL, :GEN_DATE, :POSTED)");
                    stmtRslIns.setBigDecimal("UNIT_ID", ownerID);
                    stmtRslIns.setBigDecimal("STL_UNIT_ID", unitID);
                    stmtRslIns.setString("RCC_ID", rccID);
                    stmtRslIns.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                    stmtRslIns.setDate("GEN_DATE", new java.sql.Date(sysInfoHome.date().getTime()));
                    stmtRslIns.setString("POSTED", "F");
                    if (pass != 0 && pass != 2) {
                      stmtRslIns.setBigDecimal("RO_VAL", BigDecimal.ZERO);
                      stmtRslIns.setBigDecimal("RI_VAL", ttlVal);
                    } else {
                      stmtRslIns.setBigDecimal("RO_VAL", ttlVal);
                      stmtRslIns.setBigDecimal("RI_VAL", BigDecimal.ZERO);
                    }
                    stmtRslIns.executeUpdate();
                  }
                  stmtRslOs.setDate("TX_DATE", new java.sql.Date(oldDate.getTime()));
                  stmtRslOs.setBigDecimal("DOC_UNIT_ID", toUnitID);
                  stmtRslOs.setString("DOC_TYPE", "GRN");
                  stmtRslOs.setString("DOC_NUM", ((Object[]) docNum.value)[1].toString());
                  stmtRslOs.executeUpdate();
                  gdnH.clear();
                  gdnD.clear();
                  grnH.clear();
                  grnD.clear();
                  seq = 0;
                  if (i != detailRS.recordCount())
                    i--;
                }
                if (i != detailRS.recordCount())
                  oldDate = curDate;
              }
            }
          }
        }
        // These closes sit inside the try, so they run only after both transfer paths have
        // finished without an exception.
        stmtRslUpd.close();
        stmtRslOs.close();
        if (stmtRslIns != null) {
          stmtRslIns.close();
        }
      } finally {
        // The passkey is revoked only if this call granted it.
        if (!hasPasskey)
          sysUserPaHome.revokePasskey();
        // This restores the session topic, even on failure, because every block above
        // overwrote it with the owner of the note it posted.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", topicOwnerID);
      }
      stmtRslIs.close();
      // The settlement date is written last, so a failure anywhere above leaves it
      // unchanged, and the transaction is rolled back in the catch.
      stmt.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
      // Only this unit's date is written here; each child wrote its own date in its recursive
      // call.
      stmt.setDate("LAST_STL_DATE", new java.sql.Date(bizDate.getTime()));
      stmt.setString("RCC_ID", rccID);
      stmt.setBigDecimal("UNIT_ID", unitID);
      // Zero rows updated means this unit has never been settled, so a control row is
      // created.
      if (stmt.executeUpdate() == 0) {
        stmt.prepare("INSERT INTO RST_CTRL (RCC_ID, UNIT_ID, LAST_STL_DATE) VALUES (:RCC_ID, :UNIT_ID, :LAST_STL_DATE)");
        stmt.setString("RCC_ID", rccID);
        stmt.setBigDecimal("UNIT_ID", unitID);
        stmt.setDate("LAST_STL_DATE", new java.sql.Date(bizDate.getTime()));
        stmt.executeUpdate();
      }
      stmt.close();
      // The audit records the rule, the unit's code and bizDate after everything else has
      // succeeded. A failure here still rolls back the whole settlement.
      SysUnitHome sysUnitHome = WaiterFactory.getWaiter(SysUnitHome.class);
      Object[] auditParams = {rccID, sysUnitHome.getCode(unitID), bizDate};
      WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "RETAIL_SETTLE", auditParams);
      // RETAIL_SETTLED goes out for unitID with the rule and the date. Each recursive child
      // settlement broadcasts its own.
      WaiterFactory.getWaiter(SysMessageHome.class)
          .broadcast("RETAIL_SETTLED", unitID, Global.UNKNOWN_ID, new Object[] {rccID, bizDate}, null);
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, msg);
      // Any failure, including one from a child settlement, marks the transaction for
      // rollback and reports false, with the message formatted into msg.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Loads, into the caller's RecordSet, the row for unitId in the RCC's unit hierarchy: UNIT_ID,
   * UNIT_HIER_ID and the LAST_STL_DATE recorded for the RCC's own OWNER_ID, not for unitId. Unlike
   * the settle methods it checks no feature or permission and does not request a rollback on
   * failure.
   */
  public boolean getStatus(String rccId, BigDecimal unitId,
      VariantHolder<Object> recordSetHolder,
      VariantHolder<String> errorHolder) {
    try {
      // The caller must put a RecordSet into recordSetHolder beforehand. The rows are loaded into
      // that object rather than into a new one.
      RecordSet rs = (RecordSet) recordSetHolder.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // The LEFT OUTER JOIN keeps the unit's row even when RST_CTRL has no entry for the RCC
      // owner; LAST_STL_DATE is then null.
      stmt.prepare("SELECT B.UNIT_ID, A.UNIT_HIER_ID, C.LAST_STL_DATE "
          + " FROM ((RCC A INNER JOIN SYS_UNIT_HIER_DTL B ON "
          + "(A.UNIT_HIER_ID = B.UNIT_HIER_ID)) LEFT OUTER JOIN RST_CTRL C ON"
          + "(A.RCC_ID = C.RCC_ID AND A.OWNER_ID = C.UNIT_ID)) "
          + "WHERE A.RCC_ID = :RCC_ID AND B.UNIT_ID = :UNIT_ID");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("RCC_ID", rccId);

      // loadFromResultSet fills rs, which is the caller's own object, so the rows reach the caller
      // without recordSetHolder.value being reassigned.
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();

      return true;
    } catch (Exception e) {
      // Any failure, including a SQL error, is reported through errorHolder, and the method
      // returns false instead of throwing.
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * Returns false, with the bundled message in errorHolder, when the first control row of the unit
   * and its descendants in descending HIERARCHY order is dated on or after settleDate; otherwise
   * it returns true. No rollback is requested and no feature or permission check runs.
   */
  public boolean checkStatus(String rccId, BigDecimal unitId,
      java.util.Date settleDate, VariantHolder<String> errorHolder) {
    try {
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      String unitHierId = null;
      String hierarchy = null;

      // Get UNIT_HIER_ID
      stmt.prepare("SELECT A.UNIT_HIER_ID, B.HIERARCHY FROM RCC A "
          + "INNER JOIN SYS_UNIT_HIER_DTL B ON "
          + "(A.UNIT_HIER_ID = B.UNIT_HIER_ID) "
          + "WHERE A.RCC_ID = :RCC_ID AND B.UNIT_ID = :UNIT_ID");
      stmt.setString("RCC_ID", rccId);
      stmt.setBigDecimal("UNIT_ID", unitId);

      ResultSet rs = stmt.executeQuery();
      // Only the first matching row is read. When nothing matches, unitHierId stays null and the
      // descendant check is skipped, so the method returns true.
      if (rs.next()) {
        unitHierId = rs.getString("UNIT_HIER_ID");
        hierarchy = rs.getString("HIERARCHY");
      }
      rs.close();

      // If UNIT_HIER_ID not empty
      if (unitHierId != null && unitHierId.length() > 0) {
        // Get LAST_STL_DATE of the unit itself or any unit below it
        stmt.prepare("SELECT A.HIERARCHY, B.LAST_STL_DATE "
            + " FROM SYS_UNIT_HIER_DTL A INNER JOIN RST_CTRL B ON "
            + "(A.UNIT_ID = B.UNIT_ID) "
            + "WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND B.RCC_ID = :RCC_ID AND "
            + "B.LAST_STL_DATE IS NOT NULL AND (A.UNIT_ID = :UNIT_ID OR A."
            + "HIERARCHY LIKE :HIERARCHY_PATTERN) "
            + "ORDER BY A.HIERARCHY DESC");
        // Only units in the same hierarchy that have a control row for this RCC with a non-null
        // date are compared.
        stmt.setString("UNIT_HIER_ID", unitHierId);
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        // The pattern is the unit's own HIERARCHY path followed by its id and '|', so it matches
        // every unit nested below this one. If HIERARCHY is null, the pattern starts with the text
        // "null".
        stmt.setString("HIERARCHY_PATTERN", hierarchy + unitId + '|' + "%");

        // Rows are ordered by HIERARCHY descending, not by date, so the row checked is the one
        // whose path sorts last.
        rs = stmt.executeQuery();

        // Just need check the first record
        if (rs.next()) {
          // LAST_STL_DATE cannot be null here because the query excludes null dates.
          java.sql.Date lastSettleDate = rs.getDate("LAST_STL_DATE");
          // The match is rejected when the latest settlement is on or after settleDate. Equal
          // dates count as already settled, so a settlement dated the same day blocks the check.
          if (lastSettleDate.compareTo(settleDate) >= 0) {
            // MessageFormat receives lastSettleDate as argument 0 of the bundled pattern.
            throw new Exception(MessageFormat.format(messageBundle
                .getString("MSG_PREVIOUS_TRANSACTION_HAS_BEEN_SETTLED"),
                lastSettleDate));
          }
        }
        rs.close();
      }

      stmt.close();

      return true;
    } catch (Exception e) {
      // The "already settled" message built above also ends up here and is returned as false.
      ExceptionFormat.format(e, errorHolder);
      return false;
    }
  }

  /**
   * 结算之前数量调整 统计卖场之间调货
   * 
   * @param rccId
   * @param unitId
   *            当前需处理单位
   * @param settleDate
   *            当前需处理日期
   * @throws Exception
   */
  public void prepareSettle(String rccId, BigDecimal unitId, Date settleDate)
      throws Exception {
    // The same connection from TxUnit is used for every statement, so the updates and inserts
    // belong to the caller's transaction.
    NamedStatement st = new NamedStatement(TxUnit.getConnection());
    // Left null so that a unit missing from the RCC's hierarchy, or one without a control row,
    // falls through to the epoch default below.
    java.sql.Date lastSettleDate = null;
    String unitHierId = null;
    String hierarchy = null;

    // The inner select finds this unit's RST_CTRL row for the RCC. The LEFT OUTER JOIN keeps the
    // hierarchy row even when no control row exists, leaving LAST_STL_DATE null.
    st.prepare("SELECT A.UNIT_HIER_ID, A.HIERARCHY, B.LAST_STL_DATE FROM "
        + "SYS_UNIT_HIER_DTL A LEFT OUTER JOIN (SELECT A.UNIT_ID, A.LAST_STL_DATE, B.UNIT_HIER_ID "
        + "FROM (RST_CTRL A INNER JOIN RCC B ON (A.RCC_ID = B.RCC_ID)) WHERE A.RCC_ID = :RCC_ID AND "
        + "A.UNIT_ID = :UNIT_ID) B ON (A.UNIT_ID = B.UNIT_ID AND A.UNIT_HIER_ID = B.UNIT_HIER_ID) "
        + "WHERE A.UNIT_ID = :HIER_UNIT_ID AND A.UNIT_HIER_ID IN "
        + "(SELECT UNIT_HIER_ID FROM RCC WHERE RCC_ID = :HIER_RCC_ID)");

    // 获取统计单位的信息
    st.setString("RCC_ID", rccId);
    // The RCC and unit ids are bound twice under different names, because the subquery and the
    // outer query each refer to them.
    st.setBigDecimal("UNIT_ID", unitId);
    st.setString("HIER_RCC_ID", rccId);
    st.setBigDecimal("HIER_UNIT_ID", unitId);

    ResultSet rs = st.executeQuery();
    if (rs.next()) {
      unitHierId = rs.getString("UNIT_HIER_ID");
      // Appending unitId, '|' and '%' makes a LIKE pattern that matches the unit's own
      // hierarchy path and every path below it. If no row is found, hierarchy stays null and
      // the pattern becomes the text "null".
      hierarchy = rs.getString("HIERARCHY")
          + unitId + '|' + "%";
      lastSettleDate = rs.getDate("LAST_STL_DATE");
    }
    st.close();

    // A unit with no control row, or with no row at all, is treated as never settled, so the
    // window starts the day after the epoch.
    if (lastSettleDate == null)
      lastSettleDate = new java.sql.Date(0);

    // 判断出单据的日期
    if (lastSettleDate.compareTo(settleDate) >= 0)
      return;

    // The window starts the day after the last settlement. Example: last settled 2 March gives
    // fromDate 3 March and a window of 3 March through settleDate, both ends inclusive through
    // BETWEEN.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(lastSettleDate.getTime());
    cal.add(Calendar.DAY_OF_MONTH, 1);
    java.sql.Date fromDate = new java.sql.Date(cal.getTimeInMillis());
    java.sql.Date toDate = new java.sql.Date(settleDate.getTime());
    // dateStr is toDate as eight digits, year, then month, then day. It is written into the final
    // query as a $STRTODATE$ literal instead of being bound as a parameter.
    String dateStr = new SimpleDateFormat("yyyyMMdd").format(toDate);

    // 需要判断当前RCC中相关的卖场信息
    st.prepare("SELECT RT_SITE FROM RCC WHERE RCC_ID = :RCC_ID");
    // An RCC with no row leaves rtSite empty, and the count subqueries then use the literal
    // supErpUnitUp.
    st.setString("RCC_ID", rccId);
    rs = st.executeQuery();
    String rtSite = "";
    if (rs.next()) {
      rtSite = rs.getString("RT_SITE");
    }
    rs.close();
    // 上级总仓库
    BigDecimal supErpUnitUp = BigDecimal.ZERO;

    // 主力店
    if (rtSite.equals("MS")) {
      // supErpUnitUp stays zero unless the site is MS and the main store's warehouse has a fiscal
      // unit. The main store id comes from RCC and is joined through SHOP to WAREH to find that
      // fiscal unit.
      st.prepare("SELECT C.FSCL_UNIT_ID FROM ((RCC A INNER JOIN SHOP B ON"
          + "(A.MAIN_STORE_ID = B.SHOP_ID)) INNER JOIN WAREH C ON (B.SHOP_ID = C.WAREH_ID)) "
          + "WHERE A.RCC_ID = :RCC_ID");
      st.setString("RCC_ID", rccId);
      rs = st.executeQuery();
      if (rs.next()) {
        supErpUnitUp = rs.getBigDecimal("FSCL_UNIT_ID");
      }
      rs.close();
    }

    /** 取出统计范围内各种单据的信息 */
    StringBuilder sb = new StringBuilder();
    // The unit id column of the first two subqueries depends on RT_SITE. For SH it is the
    // CUO's fiscal unit, for WH the delivering or receiving fiscal unit, and otherwise the
    // constant supErpUnitUp. That constant is zero unless the site is MS and a main store row
    // exists.
    sb.append("SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, SUM(C.CNT) AS CNT FROM ("
        + "(SYS_UNIT_HIER_DTL A LEFT OUTER JOIN RST_CTRL B ON (B.RCC_ID = :RCC_ID AND A.UNIT_ID = B.UNIT_ID)"
        + ") LEFT OUTER JOIN (SELECT ").append(
        rtSite.equals("SH") ? "B.FSCL_UNIT_ID" : rtSite
            .equals("WH") ? "A.DELIV_FSCL_UNIT_ID" : supErpUnitUp)
        .append(" AS UNIT_ID, COUNT(1) AS CNT ");

    // 向分站出货 消费和提货
    sb
        .append("FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
        .append(
            "WHERE B.RCC_ID = :CDO_RCC_ID AND A.FSCL_DATE BETWEEN :CDO_FROM_DATE AND :CDO_TO_DATE "
                + "AND ((A.DELIV_WAY = :DELIV_WAY1 AND A.PROGRESS = :CDO_PROG1) OR ")
        .append(
            "(A.DELIV_WAY = :DELIV_WAY2 AND A.PROGRESS IN (:CDO_PROG2, :CDO_PROG3, :CDO_PROG4))) ")
        .append(
            rtSite.equals("MS") ? "" : "GROUP BY "
                + (rtSite.equals("SH") ? "B.FSCL_UNIT_ID"
                    : "A.DELIV_FSCL_UNIT_ID")).append(" ");

    // 消费返回(不包括返回消费)
    sb
        .append("UNION ALL ")
        .append("SELECT ")
        .append(
            rtSite.equals("SH") ? "B.FSCL_UNIT_ID"
                : rtSite.equals("WH") ? "A.RCV_FSCL_UNIT_ID"
                    : supErpUnitUp).append(
            " AS UNIT_ID, COUNT(1) AS CNT ")
        .append("FROM (CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
        .append(
            "WHERE B.RCC_ID = :CRO_RCC_ID AND A.FSCL_DATE BETWEEN :CRO_FROM_DATE AND :CRO_TO_DATE "
                + "AND (A.PROGRESS = :CRO_PROG1 OR (A.RTN_WAY = :RTN_WAY AND "
                + "A.RCV_WAREH_ID = A.REG_WAREH_ID AND A.PROGRESS IN (:CRO_PROG2, :CRO_PROG3, :CRO_PROG4))) ")
        .append(
            rtSite.equals("MS") ? "" : "GROUP BY "
                + (rtSite.equals("SH") ? "B.FSCL_UNIT_ID"
                    : "A.RCV_FSCL_UNIT_ID")).append(" ");

    // 消费返回(包括返回消费)
    sb
        .append("UNION ALL ")
        .append("SELECT A.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
        .append("FROM CRR A  ")
        .append(
            "WHERE A.RCC_ID = :CRR_RCC_ID AND A.FREE_PSTG = :FREE_PSTG AND A.EFFECTIVE = :EFFECTIVE AND "
                + "A.FSCL_DATE BETWEEN :CRR_FROM_DATE AND :CRR_TO_DATE ")
        .append("GROUP BY A.FSCL_UNIT_ID ");

    // CO调整
    sb
        .append("UNION ALL ")
        .append("SELECT A.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
        .append("FROM CPO A  ")
        .append(
            "WHERE A.RCC_ID = :CPO_RCC_ID AND A.EFFECTIVE = :CPO_EFFECTIVE AND A.FSCL_DATE BETWEEN :CPO_FROM_DATE AND :CPO_TO_DATE ")
        .append("GROUP BY A.FSCL_UNIT_ID ");

    // CUO调整
    sb
        .append("UNION ALL ")
        .append("SELECT A.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
        .append("FROM CUO A  ")
        .append(
            "WHERE A.RCC_ID = :CUO_RCC_ID AND A.FREE_PSTG = :CUO_FREE_PSTG AND A.EFFECTIVE = :CUO_EFFECTIVE AND "
                + "A.FSCL_DATE BETWEEN :CUO_FROM_DATE AND :CUO_TO_DATE ")
        .append("GROUP BY A.FSCL_UNIT_ID ");

    // 在结算中卖场调货时需要承接方和发送方的是统计周期内还有结
    // 的卖场统计，但统计周期内直接被更新削的单据在关帐时就已导入库存变存调整单)
    // 需要把加在关帐后的数据统计进来，才能平衡。
    sb
        .append("UNION ALL ")
        .append(
            "SELECT B.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
        .append("FROM (CDO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
        .append(
            "WHERE B.RCC_ID = :SV_CDO_RCC_ID AND A.FSCL_DATE BETWEEN :SV_CDO_FROM_DATE AND :SV_CDO_TO_DATE "
                + "AND ((A.DELIV_WAY = :SV_DELIV_WAY1 AND A.PROGRESS =:SV_CDO_PROG1) OR ")
        .append(
            "(A.DELIV_WAY = :SV_DELIV_WAY2 AND A.PROGRESS IN (:SV_CDO_PROG2, :SV_CDO_PROG3, :SV_CDO_PROG4))) ")
        .append("GROUP BY B.FSCL_UNIT_ID ");

    // These two blocks repeat the CDO and CRO counts keyed by the CUO's fiscal unit. Under SH
    // this counts the same documents twice, but only whether the total is zero matters for the
    // loop.
    sb
        .append("UNION ALL ")
        .append(
            "SELECT B.FSCL_UNIT_ID AS UNIT_ID, COUNT(1) AS CNT ")
        .append("FROM (CRO A INNER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) ")
        .append(
            "WHERE B.RCC_ID = :SV_CRO_RCC_ID AND A.FSCL_DATE BETWEEN :SV_CRO_FROM_DATE AND :SV_CRO_TO_DATE "
                + "AND (A.PROGRESS = :SV_CRO_PROG1 OR (A.RTN_WAY = :SV_RTN_WAY AND "
                + "A.RCV_WAREH_ID = A.REG_WAREH_ID AND A.PROGRESS IN (:SV_CRO_PROG2, :SV_CRO_PROG3, :SV_CRO_PROG4))) ")
        .append("GROUP BY B.FSCL_UNIT_ID ");
    // The LEFT OUTER JOINs keep every unit in the subtree even when it has no documents, so
    // its CNT comes out null. The final filter only considers units not already settled
    // through toDate.
    sb.append(") C ON (A.UNIT_ID = C.UNIT_ID)) ").append(
        "WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND " + "A.HIERARCHY "
            + "LIKE '").append(hierarchy).append("' AND ").append(
        "(B.LAST_STL_DATE IS NULL OR B.LAST_STL_DATE < $STRTODATE$('"
            + dateStr + "')) ").append(
        "GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID ").append(
        "ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID");
    // For an MS site the first two branches have no GROUP BY, so each yields one row counting all
    // matching documents under supErpUnitUp's id. Other sites group by the fiscal unit column.
    st.prepare(sb.toString());
    // UNIT_HIER_ID and RCC_ID are bound by name, while the hierarchy pattern and the date are
    // already part of the text.
    st.setString("UNIT_HIER_ID", unitHierId);
    st.setString("RCC_ID", rccId);

    // 提货消费(向分店出货)
    st.setString("CDO_RCC_ID", rccId);
    st.setDate("CDO_FROM_DATE", fromDate);
    st.setDate("CDO_TO_DATE", toDate);
    st.setString("DELIV_WAY1", "D");
    st.setString("DELIV_WAY2", "S");
    st.setString("CDO_PROG1", "DD");
    st.setString("CDO_PROG2", "PK");
    st.setString("CDO_PROG3", "PI");
    st.setString("CDO_PROG4", "PS");

    // 消费返回（不包括返回消费）
    st.setString("CRO_RCC_ID", rccId);
    st.setDate("CRO_FROM_DATE", fromDate);
    st.setDate("CRO_TO_DATE", toDate);
    st.setString("RTN_WAY", "S");
    st.setString("CRO_PROG1", "RD");
    st.setString("CRO_PROG2", "SB");
    st.setString("CRO_PROG3", "PI");
    st.setString("CRO_PROG4", "PS");

    // 变存调整单
    st.setString("CRR_RCC_ID", rccId);
    st.setString("EFFECTIVE", "T");
    st.setDate("CRR_FROM_DATE", fromDate);
    st.setDate("CRR_TO_DATE", toDate);
    st.setString("FREE_PSTG", "F");

    // 提货消费(卖场同步调整)
    // CDO(卖场)
    st.setString("SV_CDO_RCC_ID", rccId);
    st.setDate("SV_CDO_FROM_DATE", fromDate);
    st.setDate("SV_CDO_TO_DATE", toDate);
    st.setString("SV_DELIV_WAY1", "D");
    st.setString("SV_DELIV_WAY2", "S");
    st.setString("SV_CDO_PROG1", "DD");
    st.setString("SV_CDO_PROG2", "PK");
    st.setString("SV_CDO_PROG3", "PI");
    st.setString("SV_CDO_PROG4", "PS");

    // CRO(卖场)
    st.setString("SV_CRO_RCC_ID", rccId);
    st.setDate("SV_CRO_FROM_DATE", fromDate);
    st.setDate("SV_CRO_TO_DATE", toDate);
    st.setString("SV_RTN_WAY", "S");
    st.setString("SV_CRO_PROG1", "RD");
    st.setString("SV_CRO_PROG2", "SB");
    st.setString("SV_CRO_PROG3", "PI");
    st.setString("SV_CRO_PROG4", "PS");

    // CUO调整
    st.setString("CUO_RCC_ID", rccId);
    st.setString("CUO_EFFECTIVE", "T");
    st.setDate("CUO_FROM_DATE", fromDate);
    st.setDate("CUO_TO_DATE", toDate);
    st.setString("CUO_FREE_PSTG", "F");

    // CPO
    st.setString("CPO_RCC_ID", rccId);
    st.setString("CPO_EFFECTIVE", "T");
    st.setDate("CPO_FROM_DATE", fromDate);
    st.setDate("CPO_TO_DATE", toDate);

    // 执行查询
    RecordSet unitRecord = new RecordSet();
    // Every named parameter in the union must be bound before this runs. CUO and CRR share the
    // EFFECTIVE and FREE_PSTG values, but they use separately named parameters.
    RecordSetHelper.loadFromResultSet(st.executeQuery(), unitRecord);

    // One prepared UPDATE and one prepared INSERT are reused for each unit. Only UNIT_ID
    // changes per row.
    st
        .prepare("UPDATE RST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE "
            + "WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
    // Every unit marked below gets settleDate as its control date.
    st.setDate("LAST_STL_DATE", new java.sql.Date(settleDate.getTime()));
    st.setString("RCC_ID", rccId);
    // A second statement holds the INSERT, so the UPDATE stays prepared for the whole loop.
    NamedStatement ist = new NamedStatement(TxUnit.getConnection());
    ist
        .prepare("INSERT INTO RST_CTRL (RCC_ID, UNIT_ID, LAST_STL_DATE) "
            + "VALUES (:RCC_ID, :UNIT_ID, :LAST_STL_DATE)");
    ist.setString("RCC_ID", rccId);
    ist.setDate("LAST_STL_DATE", new java.sql.Date(settleDate.getTime()));
    // Walks rows from last to first. The query orders by HIERARCHY, so a unit's owner sorts
    // ahead of the unit itself; a nonzero child count is added to the nearest earlier row
    // whose UNIT_ID equals its OWNER_ID, so by the time the loop reaches a parent its count
    // already includes every descendant.
    for (int i = unitRecord.recordCount() - 1; i >= 0; i--) {
      BigDecimal ownerId = unitRecord.getRecord(i).getField("OWNER_ID")
          .getNumber();
      BigDecimal id = unitRecord.getRecord(i).getField("UNIT_ID")
          .getNumber();
      BigDecimal cnt = unitRecord.getRecord(i).getField("CNT")
          .getNumber();
      // A unit with no documents and no rolled-up descendant counts arrives with a null CNT from
      // the outer join, and is treated as zero.
      if (cnt == null)
        cnt = BigDecimal.ZERO;

      // A unit is marked settled through settleDate only when its own count plus all
      // rolled-up descendant counts is zero; any unit with pending documents in the window,
      // or with a descendant that has them, keeps its old LAST_STL_DATE.
      if (cnt.compareTo(
          BigDecimal.ZERO) != 0) {
        // Example: rows C (owned by unitId, no documents), G1 (owned by C, no documents) and G2
        // (owned by C, CNT 3), in that order. The loop reaches G2 first and adds 3 to C. G1 gets
        // settleDate and is removed. C now holds 3, finds no owner row before it, and keeps its
        // old date.
        for (int j = i - 1; j >= 0; j--) {
          BigDecimal uid = unitRecord.getRecord(j).getField("UNIT_ID")
              .getNumber();
          if (uid.compareTo(ownerId) == 0) {
            // The owner's CNT may still be null from the outer join. In that case the child's
            // count replaces it instead of being added to it.
            BigDecimal ownerCnt = unitRecord.getRecord(j).getField("CNT").getNumber();
            unitRecord.getRecord(j).getField("CNT").setNumber(
                ownerCnt == null ? cnt : ownerCnt.add(cnt));
            break;
          }
        }
      } else {
        st.setBigDecimal("UNIT_ID", id);
        // Update first and insert only when no RST_CTRL row matched, so a unit that has
        // never been settled gets its control row created here.
        if (st.executeUpdate() == 0) {
          ist.setBigDecimal("UNIT_ID", id);
          ist.executeUpdate();
        }
        // Deleting index i is safe because the loop only reads indexes below i afterwards.
        unitRecord.delete(i);
      }
    }
    // This method has no catch, so any failure is thrown to the caller instead of being reported
    // through a holder or a rollback request.
    st.close();
    ist.close();
  }

  /**
   * 反结算之前调整各单位的结算控制日期
   * 
   * @param rccId
   * @param unitId
   *            当前需处理单位
   * @param unsettleDate
   *            当前需处理日期
   * @throws Exception
   */
  public void prepareUnsettle(String rccId, BigDecimal unitId, Date unsettleDate)
    throws Exception {

    // Runs on the transaction's connection and throws on failure, leaving the rollback to the
    // caller.
    NamedStatement st = new NamedStatement(TxUnit.getConnection());
    String unitHierId = null;
    String hierarchy = null;

    // 获取统计单位的信息
    st.prepare("SELECT A.UNIT_HIER_ID, A.HIERARCHY FROM "
        + "SYS_UNIT_HIER_DTL A INNER JOIN RCC B ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID) "
        + "WHERE A.UNIT_ID = :UNIT_ID AND B.RCC_ID = :RCC_ID");
    st.setString("RCC_ID", rccId);
    st.setBigDecimal("UNIT_ID", unitId);
    ResultSet rs = st.executeQuery();
    // As in prepareSettle, the pattern appends unitId and '|' to the unit's own path. It stays
    // null when the unit is not in the RCC's hierarchy.
    if (rs.next()) {
      unitHierId = rs.getString("UNIT_HIER_ID");
      hierarchy = rs.getString("HIERARCHY")
          + unitId + '|' + "%";
    }
    st.close();

    // 格式化日期
    String dateStr = new SimpleDateFormat("yyyyMMdd").format(unsettleDate);

    /** 取出统计范围内各种单据的信息 */
    StringBuilder sb = new StringBuilder();
    // Here CNT counts RSL rows posted after unsettleDate for each owner and unit pair. Only
    // units settled later than unsettleDate are candidates to be rolled back.
    sb
        .append(
            "SELECT A.HIERARCHY, A.OWNER_ID, A.UNIT_ID, COUNT(C.UNIT_ID) AS CNT FROM ("
                + "(SYS_UNIT_HIER_DTL A INNER JOIN RST_CTRL B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN RSL C "
                + "ON (C.RCC_ID = :RSL_RCC_ID").append(
            " AND A.OWNER_ID = C.UNIT_ID AND ").append(
            "A.UNIT_ID = C.STL_UNIT_ID AND C.TX_DATE > $STRTODATE$('"
                + dateStr + "'))) ").append("WHERE A.UNIT_HIER_ID = '")
        .append(unitHierId).append("' AND B.RCC_ID = :RCC_ID")
        .append(" AND ").append("A.HIERARCHY LIKE '").append(hierarchy)
        .append("' AND ").append(
            "(B.LAST_STL_DATE > $STRTODATE$('" + dateStr + "')) ")
        .append("GROUP BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID ").append(
            "ORDER BY A.HIERARCHY, A.OWNER_ID, A.UNIT_ID");

    // 执行查询
    st.prepare(sb.toString());
    // RSL_RCC_ID scopes the counted RSL rows and RCC_ID scopes the control rows. unitHierId, the
    // pattern and the date are already part of the text.
    st.setString("RSL_RCC_ID", rccId);
    st.setString("RCC_ID", rccId);
    RecordSet unitRecord = new RecordSet();
    RecordSetHelper.loadFromResultSet(st.executeQuery(), unitRecord);

    st.prepare("UPDATE RST_CTRL SET LAST_STL_DATE = :LAST_STL_DATE "
        + "WHERE RCC_ID = :RCC_ID AND UNIT_ID = :UNIT_ID");
    // Matching units get unsettleDate as their new control date.
    st.setDate("LAST_STL_DATE", new java.sql.Date(unsettleDate.getTime()));
    st.setString("RCC_ID", rccId);
    NamedStatement ist = new NamedStatement(TxUnit.getConnection());
    ist.prepare("INSERT INTO RST_CTRL (RCC_ID, UNIT_ID, LAST_STL_DATE) "
        + "VALUES (:RCC_ID, :UNIT_ID, :LAST_STL_DATE)");
    ist.setString("RCC_ID", rccId);
    ist.setDate("LAST_STL_DATE", new java.sql.Date(unsettleDate.getTime()));

    // This uses the same bottom-up roll-up as prepareSettle. A unit's date moves back to
    // unsettleDate only when neither it nor any descendant has later settlement rows.
    for (int i = unitRecord.recordCount() - 1; i >= 0; i--) {
      BigDecimal ownerId = unitRecord.getRecord(i).getField("OWNER_ID")
          .getNumber();
      BigDecimal id = unitRecord.getRecord(i).getField("UNIT_ID")
          .getNumber();
      BigDecimal cnt = unitRecord.getRecord(i).getField("CNT")
          .getNumber();

      // CNT comes from COUNT, so it is a number even for a unit with no later RSL rows, and it can
      // be compared with zero directly.
      if (unitRecord.getRecord(i).getField("CNT").getNumber().compareTo(
          BigDecimal.ZERO) != 0) {
        // If no earlier row holds the owner, for example because the owner's own date is
        // not past unsettleDate, the child's count is dropped and no parent is blocked.
        for (int j = i - 1; j >= 0; j--) {
          // Example: owner P, child C with 2 RSL rows after unsettleDate, and sibling D with none,
          // in that order. D's date moves back to unsettleDate, C adds 2 to P, and both C and P
          // keep their later dates.
          BigDecimal uid = unitRecord.getRecord(j).getField("UNIT_ID")
              .getNumber();
          if (uid.compareTo(ownerId) == 0) {
            // Unlike prepareSettle, the owner's CNT is added to without a null test, since COUNT
            // gives every row a number.
            unitRecord.getRecord(j).getField("CNT").setNumber(
                unitRecord.getRecord(j).getField("CNT")
                    .getNumber().add(cnt));
            break;
          }
        }
      } else {
        // Updates first and inserts when nothing matched, the same pattern prepareSettle uses.
        st.setBigDecimal("UNIT_ID", id);
        if (st.executeUpdate() == 0) {
          ist.setBigDecimal("UNIT_ID", id);
          ist.executeUpdate();
        }
        unitRecord.delete(i);
      }
    }
    st.close();
    ist.close();
  }
}

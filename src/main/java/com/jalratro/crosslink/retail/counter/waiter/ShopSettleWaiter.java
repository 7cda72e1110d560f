/*
 * Moves a shop's fiscal date one day at a time and settles the business day being closed. The
 * entry points carryForward, carryBackward and adjust each check a permission first. The two carry
 * methods then set the shop's status to "I" through lockShop, call doCarryForward or
 * doCarryBackward through the ShopSettleHome waiter, and restore the status through unlockShop;
 * adjust repeats those carries until it reaches the target date. doCarryForward runs settle before
 * it moves the date, and settle turns the day's documents marked "PI" into confirmed goods receipt
 * and delivery notes, releases pending stock, books cash and marks the documents "PS". Every
 * statement here uses the connection from TxUnit, each public entry point marks the transaction
 * for rollback when it fails, and settle switches the session's OWNER_ID topic and the user's
 * passkey for a while, restoring both before it returns.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositBillHome;
import com.jalratro.crosslink.customer.point.homeintf.PointEncashBillHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.order.homeintf.CommissionedSettleHome;
import com.jalratro.crosslink.retail.cashbook.homeintf.ShopCashBookerHome;
import com.jalratro.crosslink.retail.config.homeintf.PaymentModeHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopCashVoucherHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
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
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import java.util.Calendar;

/**
 * Shop settlement waiter: carries a shop's fiscal date forward or backward,
 * adjusts it to a target date, and checks the new date against the allowed
 * fiscal range.
 */
public class ShopSettleWaiter implements ShopSettleHome {
  /**
   * The bundle is named after this class's package with ".Res" appended and is loaded once, when
   * the class is initialised. Keys such as MSG_INVALID_SHOP_TYPE and MSG_UNMATCHED_SHOP_FSCL_DATE
   * are looked up here when an error is raised. A missing key makes getString throw a
   * MissingResourceException, and the callers' catch blocks turn that into a failed result like
   * any other exception.
   */
  private static final ResourceBundle messages = ResourceBundle.getBundle(
      ShopSettleWaiter.class.getPackage().getName()+".Res");

  /**
   * Moves the shop's fiscal date one day ahead after settling the day it leaves. It throws instead
   * of returning a flag, so carryForward must wrap it to get the permission check, the status lock
   * and the rollback. The model argument is the date the caller believes is current. It is checked
   * twice: settle's locking update requires it, and the final conditional update matches on it.
   */
  @Override
  public void doCarryForward(BigDecimal shopId, Date model)
      throws Exception {
    // One NamedStatement is prepared again for each query in turn. Each prepare replaces the
    // previous SQL, so the parameters are set again after every prepare, and a named parameter
    // bound for one statement is not carried over to the next.
    NamedStatement st = new NamedStatement(TxUnit.getConnection());
    // This no-op update locks the shop row for the rest of the transaction, so concurrent
    // settlements of the same shop run one after another. A count of zero means the shop does
    // not exist.
    st.prepare("UPDATE SHOP SET FSCL_DATE = FSCL_DATE WHERE SHOP_ID"
        + " = :SHOP_ID");
    st.setBigDecimal("SHOP_ID", shopId);
    if (st.executeUpdate() == 0)
      throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
          .getCaption("SHOP"), shopId));
    // The date and type are read only after the locking update has matched the row, so they come
    // from the row this transaction now holds.
    st
        .prepare("SELECT FSCL_DATE, SHOP_TYPE FROM SHOP WHERE SHOP_ID"
            + " = :SHOP_ID");
    st.setBigDecimal("SHOP_ID", shopId);
    ResultSet rs = st.executeQuery();
    // The row is known to exist because the locking update above matched it, so next() is not
    // checked here.
    rs.next();
    Date fsclDate = rs.getDate("FSCL_DATE");
    String shopType = rs.getString("SHOP_TYPE");
    rs.close();
    // Only shop types ML and SS can be settled. Any other type is rejected before the date is
    // touched.
    if (!shopType.equals("ML") && !shopType.equals("SS"))
      throw new Exception(messages.getString("MSG_INVALID_SHOP_TYPE"));
    // Calendar.getInstance uses the JVM's default time zone, so the day arithmetic below follows
    // local calendar days of the stored date.
    Calendar fsclCal = Calendar.getInstance();
    fsclCal.setTime(fsclDate);
    // The calendar is lenient, so adding one to the day rolls over month and year ends. For
    // example, Jan 31 becomes Feb 1.
    fsclCal.set(Calendar.DATE, fsclCal.get(Calendar.DATE) + 1);
    // The unchanged date is kept for two uses: the range check, which needs the direction of the
    // move, and the wedge hook, which receives the date before the move.
    Date origFsclDate = fsclDate;
    fsclDate = fsclCal.getTime();
    // The range check sees both the stored date and the proposed one, so it can judge the
    // direction of the move.
    checkFiscalDateRange(shopId, origFsclDate, fsclDate);
    // settle is reached through the waiter that WaiterFactory returns, not by a direct call on
    // this object. settle receives model rather than the stored date, and its own locking update
    // requires FSCL_DATE = model, so a stale model already fails inside settle.
    ShopSettleHome settleHome = WaiterFactory
        .getWaiter(ShopSettleHome.class);
    // settle reports failure by returning false and putting its text into this holder, not by
    // throwing.
    VariantHolder<String> msg = new VariantHolder<String>();
    // The day is settled before the fiscal date moves. A failed settlement aborts the carry
    // and leaves the date unchanged.
    if (!settleHome.settle(shopId, model, msg)) {
      // The text from settle is rethrown here so that carryForward's catch block turns it back
      // into the caller's message and marks the rollback.
      throw new Exception(msg.value);
    }
    // The update matches only when the stored date equals the caller's model date. A caller
    // working from a stale date gets MSG_UNMATCHED_SHOP_FSCL_DATE instead of moving the shop.
    st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE WHERE"
        + " SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE");
    // Both dates are bound as java.sql.Date. The WHERE clause pairs SHOP_ID with the caller's
    // model date, and the SET clause uses the day computed above. For example, with stored and
    // model date Mar 1, the row moves to Mar 2.
    st.setBigDecimal("SHOP_ID", shopId);
    st.setDate("FSCL_DATE", new java.sql.Date(model.getTime()));
    st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
    if (st.executeUpdate() == 0)
      throw new Exception(messages
          .getString("MSG_UNMATCHED_SHOP_FSCL_DATE"));
    // For an ML shop, every shop whose PARN_SHOP_ID is this shop is moved to the same new
    // date. An SS shop moves alone.
    if (shopType.equals("ML")) {
      // The child update's count is not checked, so a mall shop with no child shops moves only
      // itself and no error is raised.
      st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE"
          + " WHERE PARN_SHOP_ID = :PARN_SHOP_ID");
      st.setBigDecimal("PARN_SHOP_ID", shopId);
      st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
      st.executeUpdate();
    }
    // The statement is closed before the hooks run, so hook code works with its own statements.
    st.close();
    // Wedge hooks receive the fiscal date as it was before the move.
    WedgeManager.run(ShopSettleWaiter.class.getName() + ".carryForward",
        new Object[] { shopId, origFsclDate });
  }

  /**
   * Public entry for a forward step. It checks the SHOP_SETTLE_FORWARD permission, sets the shop's
   * status to "I" through lockShop, runs doCarryForward, and then tries to restore the status. It
   * returns true on success, or false with message filled; every failure marks the transaction for
   * rollback.
   */
  @Override
  public boolean carryForward(BigDecimal shopId, Date model,
      VariantHolder<String> message) throws RemoteException {
    try {
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // validate is passed null as its first argument and the shop id as the object. On refusal it
      // has already put its text into message, and that text becomes the exception caught below.
      if (!sysUserPaHome.validate(null, "SHOP_SETTLE_FORWARD", shopId,
          message))
        throw new Exception(message.value);
      // The ShopSettleHome used for the lock, the carry and the unlock comes from WaiterFactory
      // rather than from this object.
      ShopSettleHome home = WaiterFactory.getWaiter(ShopSettleHome.class);
      // The lock id returned here must be passed back to unlockShop.
      String lockId = home.lockShop(shopId);
      try {
        // If doCarryForward throws, the finally block still runs the unlock attempts before the
        // exception reaches the outer catch.
        home.doCarryForward(shopId, model);
      } finally {
        // Release the lock, trying up to five times.
        for (int i = 0; i < 5; ++i)
          try {
            // unlockShop receives the status lockShop returned (held here as lockId), so the shop
            // goes back to the status it had before the carry.
            home.unlockShop(shopId, lockId);
            // After the first successful unlock the loop stops. A Throwable from unlockShop is
            // dropped, so the carry's own result or exception is what reaches the caller.
            break;
          } catch (Throwable e) {
          }
      }
      return true;
    } catch (Exception e) {
      // The caught exception's text is written into message for the caller.
      ExceptionFormat.format(e, message);
      // Any failure, including a refused permission, marks the whole transaction for
      // rollback. When adjust calls this, a failed step undoes the earlier steps as well.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves the shop's fiscal date one day back. It uses the same locking update, shop-type test,
   * range check, conditional update and child-shop update as doCarryForward. carryBackward wraps
   * it with the permission check, the status lock and the rollback.
   */
  @Override
  public void doCarryBackward(BigDecimal shopId, Date model)
      throws Exception {
    // The no-op update locks the shop row for the rest of the transaction, and a count of zero
    // means the shop does not exist.
    NamedStatement st = new NamedStatement(TxUnit.getConnection());
    st.prepare("UPDATE SHOP SET FSCL_DATE = FSCL_DATE WHERE SHOP_ID"
        + " = :SHOP_ID");
    st.setBigDecimal("SHOP_ID", shopId);
    if (st.executeUpdate() == 0)
      throw new Exception(MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
          .getCaption("SHOP"), shopId));
    st
        .prepare("SELECT FSCL_DATE, SHOP_TYPE FROM SHOP WHERE SHOP_ID"
            + " = :SHOP_ID");
    st.setBigDecimal("SHOP_ID", shopId);
    ResultSet rs = st.executeQuery();
    // next() is not checked because the locking update above already counted the row.
    rs.next();
    Date fsclDate = rs.getDate("FSCL_DATE");
    String shopType = rs.getString("SHOP_TYPE");
    rs.close();
    // Only "ML" and "SS" shops can move. Any other type is rejected before the date is touched.
    if (!shopType.equals("ML") && !shopType.equals("SS"))
      throw new Exception(messages.getString("MSG_INVALID_SHOP_TYPE"));
    Calendar fsclCal = Calendar.getInstance();
    fsclCal.setTime(fsclDate);
    // This mirrors the forward carry, but no settlement is run when stepping back.
    fsclCal.set(Calendar.DATE, fsclCal.get(Calendar.DATE) - 1);
    // For example, a stored date of Mar 1 gives a new date of Feb 28 (or Feb 29 in a leap year),
    // since the lenient calendar rolls back across the month start.
    Date origFsclDate = fsclDate;
    fsclDate = fsclCal.getTime();
    // On a backward move the stored date is later than the new one. Only the MIN part of the range
    // test can refuse it, and the account-book precheck, which runs only for forward moves, is
    // skipped.
    checkFiscalDateRange(shopId, origFsclDate, fsclDate);
    // The update matches only while the stored date equals the caller's model. A stale model gives
    // MSG_UNMATCHED_SHOP_FSCL_DATE, and the shop is not moved.
    st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE WHERE"
        + " SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE");
    st.setBigDecimal("SHOP_ID", shopId);
    st.setDate("FSCL_DATE", new java.sql.Date(model.getTime()));
    st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
    if (st.executeUpdate() == 0)
      throw new Exception(messages
          .getString("MSG_UNMATCHED_SHOP_FSCL_DATE"));
    // For an "ML" shop, every shop whose PARN_SHOP_ID is this shop follows it to the same earlier
    // date. An "SS" shop moves alone.
    if (shopType.equals("ML")) {
      st.prepare("UPDATE SHOP SET FSCL_DATE = :NEW_FSCL_DATE"
          + " WHERE PARN_SHOP_ID = :PARN_SHOP_ID");
      st.setBigDecimal("PARN_SHOP_ID", shopId);
      st.setDate("NEW_FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
      st.executeUpdate();
    }
    st.close();
    // Hooks registered under the ".carryBackward" name receive the shop id and the date as it was
    // before the move.
    WedgeManager.run(ShopSettleWaiter.class.getName() + ".carryBackward",
        new Object[] { shopId, origFsclDate });
  }

  /**
   * Public entry for a backward step, the mirror of carryForward. It checks the
   * SHOP_SETTLE_BACKWARD permission, sets the shop's status to "I", runs doCarryBackward, and then
   * tries to restore the status. It returns false with message filled on any failure.
   */
  @Override
  public boolean carryBackward(BigDecimal shopId, Date model,
      VariantHolder<String> message) throws RemoteException {
    try {
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "SHOP_SETTLE_BACKWARD", shopId,
          message))
        throw new Exception(message.value);
      ShopSettleHome home = WaiterFactory.getWaiter(ShopSettleHome.class);
      // The returned status must go back to unlockShop so the shop leaves "I" again.
      String lockId = home.lockShop(shopId);
      try {
        // No settlement runs on this path; only the date and, for a mall shop, its children's
        // dates change.
        home.doCarryBackward(shopId, model);
      } finally {
        // Release the lock, trying up to five times.
        for (int i = 0; i < 5; ++i)
          try {
            // The loop stops after the first unlock that does not throw; up to five attempts are
            // made.
            home.unlockShop(shopId, lockId);
            break;
          } catch (Throwable e) {
          }
      }
      return true;
    } catch (Exception e) {
      // The exception's text is copied into message for the caller.
      ExceptionFormat.format(e, message);
      // The rollback mark covers the date change and the status change made in this transaction.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Moves the shop's fiscal date to model by repeated single-day carries, so each forward day is
   * settled in turn. It checks SHOP_SETTLE_ADJUST, and each step also checks its own carry
   * permission and takes and releases the shop's status lock. Because every step runs in the same
   * transaction, a failed step's rollback mark also undoes the steps already done.
   */
  @Override
  public boolean adjust(BigDecimal shopId, Date model,
      VariantHolder<String> message) throws RemoteException {
    try {
      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "SHOP_SETTLE_ADJUST", shopId,
          message))
        throw new Exception(message.value);

      // This read takes no lock. The stored date and type are used only to plan the steps, while
      // each carry locks and checks the row again.
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      Date fsclDate = null;
      String shopType = null;
      st
          .prepare("SELECT FSCL_DATE, SHOP_TYPE FROM SHOP"
              + " WHERE SHOP_ID = :SHOP_ID");
      st.setBigDecimal("SHOP_ID", shopId);
      ResultSet rs = st.executeQuery();
      // A missing shop leaves both values null, and the null-type test below reports it as an
      // unknown object.
      if (rs.next()) {
        fsclDate = rs.getDate("FSCL_DATE");
        shopType = rs.getString("SHOP_TYPE");
      }
      rs.close();
      st.close();
      // A null type means no row was found. The type is taken as non-null for any existing
      // shop.
      if (shopType == null)
        throw new Exception(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SHOP"), shopId));
      if (!shopType.equals("ML") && !shopType.equals("SS"))
        throw new Exception(messages
            .getString("MSG_INVALID_SHOP_TYPE"));
      // The range is checked once, against the final target, before any step is taken.
      checkFiscalDateRange(shopId, fsclDate, model);
      // The calendar starts at the stored date and advances in step with the carries, so it always
      // holds the date the next step expects.
      Calendar fsclCal = Calendar.getInstance();
      fsclCal.setTime(fsclDate);
      // Each step calls the waiter's public carry method, not doCarryForward or doCarryBackward,
      // so it gets the permission check and the status lock.
      ShopSettleHome home = WaiterFactory.getWaiter(ShopSettleHome.class);
      // Step one day at a time towards the target date.
      if (fsclDate.compareTo(model) < 0) {
        // Whole days come from the millisecond difference, truncated. For example, Mar 1
        // to Mar 4 is 259,200,000 ms / 86,400,000 = 3 steps.
        long days = (model.getTime() - fsclDate.getTime()) / 86400000l;
        // Truncated division drops any partial day. For example, a gap of 2 days and 23 hours
        // gives 2 steps.
        for (int i = 0; i < days; ++i) {
          // The calendar's current date is passed as the model, so each step's
          // conditional update matches the date the previous step left behind.
          if (!home.carryForward(shopId, fsclCal.getTime(), message))
            throw new Exception(message.value);
          // Adding one to DAY_OF_YEAR on the lenient calendar rolls over into the next year after
          // Dec 31, which matches the DATE increment in doCarryForward.
          fsclCal.set(Calendar.DAY_OF_YEAR, fsclCal
              .get(Calendar.DAY_OF_YEAR) + 1);
        }
      } else {
        // Reached also when model equals the stored date. Then days is 0, no step runs, and adjust
        // returns true without changing anything.
        long days = (fsclDate.getTime() - model.getTime()) / 86400000l;
        for (int i = 0; i < days; ++i) {
          // A failed step has already put its text into message and marked the rollback, and the
          // exception carries that text to the catch below.
          if (!home.carryBackward(shopId, fsclCal.getTime(), message))
            throw new Exception(message.value);
          // Subtracting from DAY_OF_YEAR rolls back into the previous year before Jan 1, matching
          // the DATE decrement in doCarryBackward.
          fsclCal.set(Calendar.DAY_OF_YEAR, fsclCal
              .get(Calendar.DAY_OF_YEAR) - 1);
        }
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // All carries that already succeeded in this call are undone along with the failed one,
      // because they share the transaction.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Raises an exception when a move from fsclDate to newFsclDate is not allowed.
   */
  private void checkFiscalDateRange(BigDecimal shopId, Date fsclDate,
      Date newFsclDate) throws Exception {
    // The range and OFFLINE parameters are read again on every call, so a changed parameter takes
    // effect on the next move.
    SysParameterHome sysParameterHome = WaiterFactory
        .getWaiter(SysParameterHome.class);
    // The parameter is "min,max": day offsets from the system date. With "-7,3" and today Jun
    // 10, MIN is Jun 3 and MAX is Jun 13. With fewer than two parts, no range check is made.
    String range = sysParameterHome.getValue("SHOP_FISCAL_DATE_RANGE");
    // A null or blank range parameter skips the range test entirely, and only the account-book
    // precheck below can still refuse the move.
    if (range != null && range.trim().length() > 0) {
      // Each part must be a plain integer. parseInt throws NumberFormatException on anything else,
      // including spaces around the comma, and that exception ends the move. Parts after the
      // second are ignored.
      String[] sub = range.trim().split(",");
      if (sub.length > 1) {
        SysInformationHome sysInformationHome = WaiterFactory
            .getWaiter(SysInformationHome.class);
        // Today's date comes from SysInformationHome, not from the JVM clock.
        Date today = sysInformationHome.date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // add on DAY_OF_MONTH rolls across month and year ends. For example, Jan 30 plus 3 gives
        // Feb 2.
        cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(sub[0]));
        // The bounds keep the time of day of the date that SysInformationHome returned, and
        // Date.compareTo compares full timestamps.
        Date MIN_FSCL_DATE = cal.getTime();
        cal.setTime(today);
        cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(sub[1]));
        // For example, with MIN Jun 3 and MAX Jun 13, a forward move from Jun 13 to Jun 14 is
        // refused, and a backward move from Jun 14 to Jun 13 passes. A forward move from May 30 to
        // May 31 also passes, because only backward moves are tested against MIN.
        Date MAX_FSCL_DATE = cal.getTime();
        // The move is rejected when the new date is below MIN and earlier than the current
        // date, or above MAX and later than it. Other moves pass this check.
        if ((newFsclDate.compareTo(MIN_FSCL_DATE) < 0 && fsclDate
            .compareTo(newFsclDate) > 0)
            || (newFsclDate.compareTo(MAX_FSCL_DATE) > 0 && fsclDate
                .compareTo(newFsclDate) < 0))
          throw new Exception(messages
              .getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
      }
    }
    // BoolStr decides whether the OFFLINE text counts as true.
    boolean OFFLINE = BoolStr.getBoolean(sysParameterHome
        .getValue("OFFLINE"));
    // Only forward moves are prechecked, and only when the system is not offline.
    if (!OFFLINE && fsclDate.compareTo(newFsclDate) < 0) {
      // This statement is local to the check and closed before the account-book call, so it does
      // not disturb the caller's statement.
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      st
          .prepare("SELECT FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID"
              + " = :WAREH_ID");
      // The shop id is used as the warehouse id to find its fiscal unit. A shop with no
      // warehouse row, or with a null unit, skips the precheck.
      st.setBigDecimal("WAREH_ID", shopId);
      ResultSet rs = st.executeQuery();
      // fsclUnitId stays null when the warehouse row is missing or its FSCL_UNIT_ID column is
      // null, and the precheck is then skipped.
      BigDecimal fsclUnitId = null;
      if (rs.next())
        fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
      rs.close();
      st.close();
      if (fsclUnitId != null) {
        // A separate holder receives the account book's refusal text, which becomes the exception
        // message.
        VariantHolder<String> message = new VariantHolder<String>();
        AccountBookHome accountBookHome = WaiterFactory
            .getWaiter(AccountBookHome.class);
        // The account book precheck runs against the current date, before it moves. A
        // refusal aborts with the book's message.
        if (!accountBookHome
            .precheck(fsclUnitId, fsclDate,
                (VariantHolder) new VariantHolder<BigDecimal>(), message))
          throw new Exception(message.value);
      }
    }
  }

  /**
   * Lock the shop and return its previous status.
   */
  public String lockShop(BigDecimal shopId) throws Exception {
    // The update keeps the row unchanged but locks it. It affects no row when the shop is missing
    // or its status is "D", and that case throws.
    NamedStatement statement = new NamedStatement(
        TxUnit.getConnection());

    // The SHOP_STATUS value is bound to "D" below, so a shop in status "D" cannot be locked.
    statement.prepare(
        "UPDATE SHOP " +
        "SET SHOP_STATUS = SHOP_STATUS " +
        "WHERE SHOP_ID = :SHOP_ID AND SHOP_STATUS <> :SHOP_STATUS");
    statement.setBigDecimal("SHOP_ID", shopId);
    statement.setString("SHOP_STATUS", "D");
    // Any count other than one throws IllogicException, so a missing shop and a shop in status "D"
    // both fail here, before the status is read.
    if (statement.executeUpdate() != 1) {
      throw new IllogicException();
    }

    // The status is read after the locking update, from the row this transaction now holds.
    statement.prepare(
        "SELECT SHOP_STATUS " +
        "FROM SHOP " +
        "WHERE SHOP_ID = :SHOP_ID");
    statement.setBigDecimal("SHOP_ID", shopId);
    ResultSet rs = statement.executeQuery();
    // next() is not checked because the update above counted exactly one row.
    rs.next();
    String shopStatus = rs.getString("SHOP_STATUS");
    rs.close();

    // The shop is switched to "I" unless it already is. The status read before the change is
    // returned so that unlockShop can restore it.
    if (!shopStatus.equals("I")) {
      statement.prepare(
          "UPDATE SHOP " +
          "SET SHOP_STATUS = :SHOP_STATUS " +
          "WHERE SHOP_ID = :SHOP_ID");
      statement.setString("SHOP_STATUS", "I");
      statement.setBigDecimal("SHOP_ID", shopId);
      // For example, a shop in status "X" becomes "I" and "X" is returned. A shop already in "I"
      // is left as it is and "I" is returned, so unlockShop later leaves it in "I".
      statement.executeUpdate();
    }

    statement.close();

    // The returned status is what carryForward and carryBackward pass back to unlockShop as
    // lockId.
    return shopStatus;
  }

  /**
   * Unlock the shop.
   */
  public void unlockShop(BigDecimal shopId, String status) throws Exception {
    // This statement uses the same transaction connection, so the restore commits or rolls back
    // with the carry it follows.
    NamedStatement statement = new NamedStatement(
        TxUnit.getConnection());

    // The old status is restored only while the shop is still "I", so this never overwrites a
    // status set by someone else.
    statement.prepare(
        "UPDATE SHOP " +
        "SET SHOP_STATUS = :SHOP_STATUS " +
        "WHERE SHOP_ID = :SHOP_ID AND SHOP_STATUS = :OLD_SHOP_STATUS");
    // When lockShop found the shop already in "I", this writes "I" over "I": one row matches and
    // nothing changes.
    statement.setString("SHOP_STATUS", status);
    statement.setBigDecimal("SHOP_ID", shopId);
    statement.setString("OLD_SHOP_STATUS", "I");
    // The count is not checked, so a shop whose status is no longer "I" is left as it is without
    // an error.
    statement.executeUpdate();

    statement.close();
  }

  /**
   * Settle.
   * @see com.jalratro.crosslink.retail.counter.homeintf.ShopSettleHome#settle(java.math.BigDecimal,
   * java.util.Date, com.jalratro.econnect.dataformat.VariantHolder)
   */
  public boolean settle(BigDecimal shopId, Date fsclDate, VariantHolder<String> error) throws RemoteException {
    // Settles one fiscal day of a shop, or of one counter when the shop id belongs to a "CT" shop.
    // The steps run in a fixed order: check the permission, lock the row against the expected
    // date, check the caller's scope, mark the day's documents "PI", release pending stock, post
    // the receipt and delivery notes, book cash, mark the documents "PS", and then broadcast and
    // audit. It returns true only when every step succeeds; any exception becomes false in error,
    // with the transaction marked for rollback.
    try {
      // The permission check uses the shop id. A refusal throws with the validator's message.
      SysUserPaHome sysUserPaHome =
          WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!sysUserPaHome.validate(null, "SHOP_SETTLE", shopId,
                                  error)) {
        throw new Exception(error.value);
      }

      // Parameters are read through parameterHome throughout settle, and each read returns the
      // current setting.
      SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
      // The caller's OWNER_ID topic is saved here. The finally block restores it, and it is the
      // owner used for the scope test, the commissioned-settle filter and the broadcast.
      BigDecimal callerOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // The left joins keep the shop row even when there is no WAREH row with the same id, or no
      // parent shop. In those cases UID_ADOPTED and FSCL_UNIT_ID, or PARN_OWNER_ID, come back
      // null.
      statement.prepare(
          "SELECT A.OWNER_ID, A.SHOP_TYPE, A.PARN_SHOP_ID, " +
          "       C.OWNER_ID AS PARN_OWNER_ID, " +
          "       B.UID_ADOPTED, B.FSCL_UNIT_ID " +
          "FROM ((SHOP A LEFT OUTER JOIN WAREH B ON (A.SHOP_ID = B.WAREH_ID)) " +
          "        LEFT OUTER JOIN SHOP C ON (A.PARN_SHOP_ID = C.SHOP_ID)) " +
          "WHERE A.SHOP_ID = :SHOP_ID");
      statement.setBigDecimal("SHOP_ID", shopId);
      ResultSet rs = statement.executeQuery();

      // Defaults to the caller's owner apply when the shop row is missing. In that case shopType
      // stays null and the "CT" test below throws.
      BigDecimal shopOwnerId = callerOwnerId;
      String shopType = null;
      BigDecimal parnShopId = null;
      // parnOwnerId is used only when a counter is settled through its parent below.
      BigDecimal parnOwnerId = callerOwnerId;
      BigDecimal fsclUnitId = null;
      boolean uidAdopted = false;

      if (rs.next()) {
        shopOwnerId = rs.getBigDecimal("OWNER_ID");
        shopType = rs.getString("SHOP_TYPE");
        parnShopId = rs.getBigDecimal("PARN_SHOP_ID");
        parnOwnerId = rs.getBigDecimal("PARN_OWNER_ID");
        uidAdopted = BoolStr.getBoolean(rs.getString("UID_ADOPTED"));
        // fsclUnitId is used again later, as the deferred-settle counterpart and for the "UC"
        // stock-cost lookup.
        fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
      }
      rs.close();

      // Records whether the passkey was already held before grantPasskey, so the finally block
      // knows whether to revoke it.
      boolean hasPasskey = sysUserPaHome.hasPasskey();

      try {
        // From here on the session acts as the shop owner, until a note loop or the finally block
        // switches the topic again.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", shopOwnerId);

        // The passkey is granted so that the note services called below run without per-user
        // checks. It is revoked in the finally block.
        sysUserPaHome.grantPasskey();

        // This no-op update locks the shop row and also checks that the shop's fiscal date equals
        // fsclDate. It fails when they differ.
        statement.prepare(
            "UPDATE SHOP SET FSCL_DATE = FSCL_DATE " +
            "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE");
        statement.setBigDecimal("SHOP_ID", shopId);
        statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        if (statement.executeUpdate() == 0) {
          throw new Exception(messages.getString("MSG_UNMATCHED_SHOP_FSCL_DATE"));
        }

        // A caller from another owner may settle only shops under its hierarchy.
        if (shopOwnerId.compareTo(callerOwnerId) != 0) {
          // The first argument is null, and the question is whether the shop lies under the
          // caller's owner. A false answer refuses the settle with MSG_SHOP_EXCEED_SCOPE_LIMIT.
          if (!WaiterFactory.getWaiter(SysUnitHierarchyHome.class).
                isSubordinate(null, callerOwnerId,
                              shopId)) {
            throw new Exception(messages.getString(
                "MSG_SHOP_EXCEED_SCOPE_LIMIT"));
          }
        }

        // counterId stays null for a whole-shop settle. Many steps below test it to choose between
        // shop-wide and counter-only SQL.
        BigDecimal counterId = null;

        // A counter is settled through its parent shop. From here on, shopId is the parent and
        // counterId filters rows. Tables keyed by warehouse use the counter id instead.
        if (shopType.equals("CT")) {
          // For example, settling counter 501 of shop 500 gives counterId 501 and shopId 500, and
          // bill queries add COUNTER_ID = 501.
          counterId = shopId;
          shopId = parnShopId;
          shopOwnerId = parnOwnerId;
          // With the type set to "ML", every later warehouse-owner lookup in the note loops runs,
          // as it does for a mall shop.
          shopType = "ML";
        }

        // In offline mode no documents are processed; only the hooks run.
        if (! BoolStr.getBoolean(parameterHome.getValue("OFFLINE"))) {
          // equalsIgnoreCase accepts "d" and "e" as well as the upper-case codes.
          String resPendingDocSetting = parameterHome.getValue(
              "SHOP_SETTLE_DOC_PENDING_RESPONSE");
          // The setting "D" deletes pending documents and "E" refuses to settle while they exist.
          // Any other value ignores them.
          boolean deletePendingDoc = resPendingDocSetting.equalsIgnoreCase("D");
          boolean notifyPendingDoc = resPendingDocSetting.equalsIgnoreCase("E");
          // docTypeName holds the caption placed into the refusal message for pending documents.
          String docTypeName = null;

          if (deletePendingDoc || notifyPendingDoc) {
            ArrayList<String> numList;

            // Bills whose progress is still "PG" or "CN" are looked up. The caption of the first
            // document type found pending is used in the refusal message.
            statement.prepare(
                "SELECT RLB_NUM " +
                "FROM RLB " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
                "      PROGRESS IN (:PROG1, :PROG2) " + (counterId == null ? "" :
                " AND COUNTER_ID = :COUNTER_ID"));
            // The COUNTER_ID parameter is bound only when the counter condition was appended to
            // the SQL text.
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.setString("PROG1", "PG");
            statement.setString("PROG2", "CN");
            // The pending bill numbers are collected first. The removals and the refusal happen
            // after the result set is closed.
            rs = statement.executeQuery();
            numList = new ArrayList<String>();
            while (rs.next()) {
              numList.add(rs.getString("RLB_NUM"));
            }
            rs.close();

            if (numList.size() > 0) {
              if (deletePendingDoc) {
                RetailBillHome retailBillHome = WaiterFactory.getWaiter(RetailBillHome.class);

                // Each pending bill is removed by its key {shopId, bill number}, and the first
                // failed removal ends the settle with that removal's message.
                for (int i = 0; i < numList.size(); i++) {
                  if (!retailBillHome.remove(new Object[]{
                                             shopId,
                                             numList.get(i)
                                             },
                                             error)) {
                    throw new Exception(error.value);
                  }
                }
              } else if (notifyPendingDoc) {
                if (docTypeName == null) {
                  docTypeName = DataModel.getDefault().getCaption("RLB");
                }

                // The refusal message names the document type caption and stops the settle before
                // anything is marked.
                throw new Exception(
                    MessageFormat.format(
                    messages.getString("MSG_DOC_PENDING_IS_NOT_ALLOWED_WHEN_SETTLE"),
                    docTypeName));
              }
            }
          }

          // Only sale-kind bills at "EX" move to "PI" here. Every later step selects rows at "PI",
          // so this marking defines what gets settled.
          statement.prepare(
              "UPDATE RLB " +
              "SET PROGRESS = :NEW_PROGRESS " +
              "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
              "      PROGRESS = :PROGRESS AND RLB_KIND = :RLB_KIND" + (counterId == null ? "" :
              " AND COUNTER_ID = :COUNTER_ID"));
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "EX");
          statement.setString("NEW_PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.setString("RLB_KIND", "S");
          // The count is not checked. A day with no matching bills marks nothing, and the later
          // steps then find no "PI" rows.
          statement.executeUpdate();

          if (deletePendingDoc || notifyPendingDoc) {
            ArrayList<String> numList;

            // Pending point-encash bills are found like the retail bills, but only rows with
            // CANCELLED "F" are considered.
            statement.prepare(
                "SELECT PEB_NUM " +
                "FROM PEB " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND CANCELLED = :CANCELLED AND " +
                "      PROGRESS IN (:PROG1, :PROG2) " + (counterId == null ? "" :
                " AND COUNTER_ID = :COUNTER_ID"));
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            // CANCELLED is bound to "F" here and in the PEB, SCV and DPB steps; the RLB and CPO
            // steps have no such filter.
            statement.setString("CANCELLED", "F");
            statement.setString("PROG1", "PG");
            statement.setString("PROG2", "CN");
            rs = statement.executeQuery();
            numList = new ArrayList<String>();
            while (rs.next()) {
              numList.add(rs.getString("PEB_NUM"));
            }
            rs.close();

            if (numList.size() > 0) {
              if (deletePendingDoc) {
                PointEncashBillHome pointEncashBillHome = WaiterFactory.getWaiter(PointEncashBillHome.class);

                // Removal uses the key {shopId, bill number}, and the first failure ends the
                // settle.
                for (int i = 0; i < numList.size(); i++) {
                  if (!pointEncashBillHome.remove(new Object[]{
                                                  shopId,
                                                  numList.get(i)
                                                  },
                                                  error)) {
                    throw new Exception(error.value);
                  }
                }
              } else if (notifyPendingDoc) {
                if (docTypeName == null) {
                  docTypeName = DataModel.getDefault().getCaption("PEB");
                }

                throw new Exception(
                    MessageFormat.format(
                    messages.getString("MSG_DOC_PENDING_IS_NOT_ALLOWED_WHEN_SETTLE"),
                    docTypeName));
              }
            }
          }

          // Uncancelled PEB rows at "EX" move to "PI" for the same shop, date and optional counter
          // as the retail bills.
          statement.prepare(
              "UPDATE PEB " +
              "SET PROGRESS = :NEW_PROGRESS " +
              "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
              "      PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED" + (counterId == null ? "" :
              " AND COUNTER_ID = :COUNTER_ID"));
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "EX");
          statement.setString("CANCELLED", "F");
          statement.setString("NEW_PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.executeUpdate();

          // Customer delivery and return orders are marked only when the shop's own warehouse both
          // registered and handled them.
          statement.prepare(
              "UPDATE CDO " +
              "SET PROGRESS = :NEW_PROGRESS " +
              "WHERE DELIV_WAREH_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
              "      DELIV_WAY = :DELIV_WAY AND DELIV_WAREH_ID = FCH_SHOP_ID AND " +
              "      PROGRESS = :PROGRESS");
          // On a counter settle the counter id is bound as DELIV_WAREH_ID, so only orders
          // delivered from that counter are marked.
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.setString("DELIV_WAY", "S");
          // CDO rows start from "PK" and CRO rows from "SB", unlike the bills, which start from
          // "EX"; all of them end at "PI".
          statement.setString("PROGRESS", "PK");
          statement.setString("NEW_PROGRESS", "PI");
          statement.executeUpdate();

          // Return orders are marked only when RCV_WAREH_ID equals REG_WAREH_ID and RTN_WAY is
          // "S".
          statement.prepare(
              "UPDATE CRO " +
              "SET PROGRESS = :NEW_PROGRESS " +
              "WHERE RCV_WAREH_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
              "      RTN_WAY = :RTN_WAY AND RCV_WAREH_ID = REG_WAREH_ID AND " +
              "      PROGRESS = :PROGRESS");
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.setString("RTN_WAY", "S");
          statement.setString("PROGRESS", "SB");
          statement.setString("NEW_PROGRESS", "PI");
          statement.executeUpdate();

          // CPO, SCV and DPB are handled only on a whole-shop settle.
          if (counterId == null) {
            statement.prepare(
                "UPDATE CPO " +
                "SET PROGRESS = :NEW_PROGRESS " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
                "      PROGRESS = :PROGRESS");
            // Inside this block counterId is null, so this binds shopId.
            statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.setString("PROGRESS", "EX");
            statement.setString("NEW_PROGRESS", "PI");
            statement.executeUpdate();
          }

          if (counterId == null) {
            if (deletePendingDoc || notifyPendingDoc) {
              ArrayList<String> numList;

              // SCV rows are checked only on a whole-shop settle, so a pending SCV never blocks a
              // counter settle.
              statement.prepare(
                  "SELECT SCV_NUM " +
                  "FROM SCV " +
                  "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND CANCELLED = :CANCELLED AND " +
                  "      PROGRESS IN (:PROG1, :PROG2) ");
              statement.setBigDecimal("SHOP_ID", shopId);
              statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
              statement.setString("CANCELLED", "F");
              statement.setString("PROG1", "PG");
              statement.setString("PROG2", "CN");
              rs = statement.executeQuery();
              numList = new ArrayList<String>();
              while (rs.next()) {
                numList.add(rs.getString("SCV_NUM"));
              }
              rs.close();

              if (numList.size() > 0) {
                if (deletePendingDoc) {
                  ShopCashVoucherHome shopCashVoucherHome = WaiterFactory.getWaiter(ShopCashVoucherHome.class);

                  // Each pending voucher is removed by {shopId, voucher number}, and the first
                  // failed removal ends the settle.
                  for (int i = 0; i < numList.size(); i++) {
                    if (!shopCashVoucherHome.remove(new Object[]{
                                                    shopId,
                                                    numList.get(i)
                                                    },
                                                    error)) {
                      throw new Exception(error.value);
                    }
                  }
                } else if (notifyPendingDoc) {
                  if (docTypeName == null) {
                    docTypeName = DataModel.getDefault().getCaption("SCV");
                  }

                  throw new Exception(
                      MessageFormat.format(
                      messages.getString("MSG_DOC_PENDING_IS_NOT_ALLOWED_WHEN_SETTLE"),
                      docTypeName));
                }
              }
            }

            // SCV rows at "EX" move to "PI" for the shop and date, without a CANCELLED filter in
            // this update.
            statement.prepare(
                "UPDATE SCV " +
                "SET PROGRESS = :NEW_PROGRESS " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
                "      PROGRESS = :PROGRESS");
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setString("PROGRESS", "EX");
            statement.setString("NEW_PROGRESS", "PI");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.executeUpdate();
          }

          if (counterId == null) {
            if (deletePendingDoc || notifyPendingDoc) {
              ArrayList<String> numList;

              // Pending DPB rows are handled like the vouchers: removed with "D", refused with
              // "E".
              statement.prepare(
                  "SELECT DPB_NUM " +
                  "FROM DPB " +
                  "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND CANCELLED = :CANCELLED AND " +
                  "      PROGRESS IN (:PROG1, :PROG2)");
              statement.setBigDecimal("SHOP_ID", shopId);
              statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
              statement.setString("CANCELLED", "F");
              statement.setString("PROG1", "PG");
              statement.setString("PROG2", "CN");
              rs = statement.executeQuery();
              numList = new ArrayList<String>();
              while (rs.next()) {
                numList.add(rs.getString("DPB_NUM"));
              }
              rs.close();

              if (numList.size() > 0) {
                if (deletePendingDoc) {
                  DepositBillHome depositBillHome = WaiterFactory.getWaiter(DepositBillHome.class);

                  for (int i = 0; i < numList.size(); i++) {
                    if (!depositBillHome.remove(new Object[]{
                                                shopId,
                                                numList.get(i)
                                                },
                                                error)) {
                      throw new Exception(error.value);
                    }
                  }
                } else if (notifyPendingDoc) {
                  if (docTypeName == null) {
                    docTypeName = DataModel.getDefault().getCaption("DPB");
                  }

                  throw new Exception(
                      MessageFormat.format(
                      messages.getString("MSG_DOC_PENDING_IS_NOT_ALLOWED_WHEN_SETTLE"),
                      docTypeName));
                }
              }
            }

            // DPB rows at "EX" move to "PI"; this update has no CANCELLED filter either.
            statement.prepare(
                "UPDATE DPB " +
                "SET PROGRESS = :NEW_PROGRESS " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND " +
                "      PROGRESS = :PROGRESS");
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setString("PROGRESS", "EX");
            statement.setString("NEW_PROGRESS", "PI");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.executeUpdate();
          }

          // The commissioned settlement sums each warehouse's net movement per product. It caps
          // the quantity at the negated stock of the consigning warehouse through $IIF$.
          if (BoolStr.getBoolean(parameterHome.getValue(
              "COMMISSIONED_SETTLE_WHEN_SHOP_SETTLE"))) {
            // freeSettle is called once per warehouse group, or once for all rows when only one
            // warehouse appears.
            CommissionedSettleHome commissionedSettleHome = WaiterFactory.getWaiter(CommissionedSettleHome.class);
            HashMap<String,Object> userParameters = new HashMap<String,Object>();

            // FSCL_DATE is the only entry passed to freeSettle in userParameters.
            userParameters.put("FSCL_DATE", fsclDate);

            //分供应商批量处理结算
            statement.prepare("SELECT A.WAREH_ID, A.PROD_ID, B.PROD_CLS_ID, $IIF$(A.QTY < - (S.STK_ON_HAND + S.QTY_HLDN), A.QTY, - (S.STK_ON_HAND + S.QTY_HLDN)) AS QTY FROM (((((SELECT X.WAREH_ID, X.PROD_ID, SUM(X.QTY) AS QTY FROM (SELECT $IIF$(B.SHOP_TYPE = 'ML', A.COUNTER_ID, B.SHOP_ID) AS WAREH_ID, A.PROD_ID, A.QTY FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) WHERE B.SHOP_ID = :SHOP_ID_1 AND " +
                                  (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID_1 AND ") +
                                  "B.FSCL_DATE = :FSCL_DATE_1 AND B.PROGRESS = :PROGRESS_1 " +
                                  "UNION ALL SELECT $IIF$(B.SHOP_TYPE = '" + "ML" +
                                  "', A.COUNTER_ID, B.SHOP_ID) AS WAREH_ID, A.PROD_ID, A.QTY " +
                                  "FROM (PEB_DTL A INNER JOIN PEB B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) " +
                                  "WHERE B.SHOP_ID = :SHOP_ID_2 AND " +
                                  (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID_2 AND ") +
                                  "B.FSCL_DATE = :FSCL_DATE_2 AND B.PROGRESS = :PROGRESS_2 " +
                                  "UNION ALL SELECT B.DELIV_WAREH_ID AS WAREH_ID, A.PROD_ID, A.DELIV_QTY AS QTY " +
                                  "FROM (CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) " +
                                  "WHERE B.DELIV_WAREH_ID = :SHOP_ID_3 AND B.FSCL_DATE = :FSCL_DATE_3 AND B.PROGRESS = :PROGRESS_3 " +
                                  "UNION ALL SELECT B.RCV_WAREH_ID AS WAREH_ID, A.PROD_ID, - A.RCV_QTY AS QTY " +
                                  "FROM (CRO_DTL A INNER JOIN CRO B ON (A.CRO_NUM = B.CRO_NUM)) " +
                                  "WHERE B.RCV_WAREH_ID = :SHOP_ID_4 AND B.FSCL_DATE = :FSCL_DATE_4 AND B.PROGRESS = :PROGRESS_4" +
                                  ") X GROUP BY X.WAREH_ID, X.PROD_ID " +
                                  ") A INNER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID)) " +
                                  "INNER JOIN VENDER V ON (W.PROP_OWNER_ID = V.VENDER_ID)) " +
                                  "INNER JOIN WAREH_STK S ON (S.PROD_ID = A.PROD_ID)) " +
                                  "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                                  "WHERE V.OWNER_ID = :OWNER_ID AND V.CMSD_WAREH_ID = S.WAREH_ID " +
                                  "ORDER BY A.WAREH_ID, A.PROD_ID");
            // The filter uses the caller's owner, not the shop owner that is now in the session.
            statement.setBigDecimal("OWNER_ID", callerOwnerId);
            // The inner union gathers "PI" lines from RLB and PEB details (the counter is the
            // warehouse for "ML" bills), delivered CDO quantities and negated CRO received
            // quantities, summed per warehouse and product. The QTY column is the smaller of that
            // sum and -(STK_ON_HAND + QTY_HLDN). For example, a sum of 5 with STK_ON_HAND 2 and
            // QTY_HLDN 0 gives -2, and a sum of -4 stays -4.
            statement.setBigDecimal("SHOP_ID_1", shopId);
            statement.setBigDecimal("SHOP_ID_2", shopId);
            // The CDO and CRO parts match on warehouse id, so a counter settle binds the counter
            // id there.
            statement.setBigDecimal("SHOP_ID_3", counterId != null ? counterId : shopId);
            statement.setBigDecimal("SHOP_ID_4", counterId != null ? counterId : shopId);
            statement.setDate("FSCL_DATE_1", new java.sql.Date(fsclDate.getTime()));
            statement.setDate("FSCL_DATE_2", new java.sql.Date(fsclDate.getTime()));
            statement.setDate("FSCL_DATE_3", new java.sql.Date(fsclDate.getTime()));
            statement.setDate("FSCL_DATE_4", new java.sql.Date(fsclDate.getTime()));
            statement.setString("PROGRESS_1", "PI");
            statement.setString("PROGRESS_2", "PI");
            statement.setString("PROGRESS_3", "PI");
            statement.setString("PROGRESS_4", "PI");
            // The COUNTER_ID parameters are bound only when the counter conditions were appended
            // to the SQL text.
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID_1", counterId);
              statement.setBigDecimal("COUNTER_ID_2", counterId);
            }

            RecordSet cmsLinesSet = new RecordSet();
            // The whole result is loaded into memory before grouping, in the order WAREH_ID,
            // PROD_ID.
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), cmsLinesSet);
            
            // Splitting is needed only when the ordered rows span more than one warehouse.
            // Comparing the first and last rows is enough because the rows are sorted by
            // warehouse.
            boolean needSplit = cmsLinesSet.recordCount() >= 2 &&
                cmsLinesSet.getRecord(0).getField("WAREH_ID").getNumber().compareTo(
                    cmsLinesSet.getRecord(cmsLinesSet.recordCount() - 1).getField("WAREH_ID").getNumber()) != 0;
            
            // Without a split, the full set is handed to freeSettle as is. With a split, a new
            // empty set with the same format collects one warehouse at a time.
            RecordSet cmsLinesSub = needSplit ? new RecordSet(cmsLinesSet.getFormat()) : cmsLinesSet;
            
            //分组结算:把相同发货仓库的行复制到子集RecordSet，结算
            cmsLinesSub.setTrace(false);
            // i advances inside the loop. The do-while consumes one warehouse's run. Without a
            // split, all rows go through at once.
            for(int i =0; i < cmsLinesSet.recordCount();) {
              // The first row of the current run gives the warehouse that the inner loop consumes.
              BigDecimal wareh_id = cmsLinesSet.getRecord(i).getField("WAREH_ID").getNumber();
              BigDecimal prop_owner_id = null;
              // The warehouse's PROP_OWNER_ID decides which vendor freeSettle settles for. When
              // the warehouse row is missing, it stays null.
              statement.prepare("SELECT PROP_OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
              statement.setBigDecimal("WAREH_ID", wareh_id);
              rs = statement.executeQuery();
              if(rs.next()) {
                prop_owner_id = rs.getBigDecimal("PROP_OWNER_ID");
              }
              rs.close();
              if(needSplit) {
                // For example, rows for warehouses 10, 10 and 20: the first pass copies both rows
                // of 10 and settles them, then clears the subset; the second pass copies the row
                // of 20.
                do {
                  // Rows of a warehouse without an owner are skipped and no settlement call is
                  // made for them.
                  if(prop_owner_id != null) {
                    cmsLinesSub.append().copyFrom(cmsLinesSet.getRecord(i), null);
                  }
                  i++;
                } while(i<cmsLinesSet.recordCount() &&  cmsLinesSet.getRecord(i).getField("WAREH_ID").getNumber().compareTo(wareh_id) == 0);
              } else i+=cmsLinesSet.recordCount();
              if(prop_owner_id != null) {
                // A false return ends the settle with the commissioned settlement's message.
                if(!commissionedSettleHome.freeSettle(prop_owner_id, userParameters, cmsLinesSub, error)) {
                  throw new Exception(error.value);
                }
                // The subset is cleared only after a successful call, so the next warehouse starts
                // empty.
                if(needSplit) cmsLinesSub.clear();
              }
            }//分供应商循环                              
          }

          // One StockHome serves the RLB and PEB releases here and the CRO and CDO releases
          // further down.
          StockHome stockHome = WaiterFactory.getWaiter(
              StockHome.class);

          // On a whole-shop settle, each bill's pending stock is released for every warehouse that
          // appears in its details. A counter settle uses the counter only.
          if (counterId == null) {
            // DISTINCT gives one row per bill and warehouse, so a bill whose lines span two
            // counters is released once for each counter.
            statement.prepare(
                "SELECT DISTINCT $IIF$(A.SHOP_TYPE = 'ML', B.COUNTER_ID, B.SHOP_ID) AS WAREH_ID, " +
                "       A.LOC_ADOPTED, A.RLB_NUM " +
                "FROM RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM) " +
                "WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS");
          } else {
            // On a counter settle the warehouse is the bill header's COUNTER_ID, and one row is
            // produced per bill.
            statement.prepare(
                "SELECT A.COUNTER_ID AS WAREH_ID, A.LOC_ADOPTED, A.RLB_NUM " +
                "FROM RLB A " +
                "WHERE A.SHOP_ID = :SHOP_ID AND A.COUNTER_ID = :COUNTER_ID AND " +
                "      A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS");
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setBigDecimal("SHOP_ID", shopId);
          statement.setString("PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          RecordSet billSet = new RecordSet();
          // The whole bill list is loaded before any release, so the releases do not run against
          // an open cursor of this statement.
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), billSet);

          for (int i = 0; i < billSet.recordCount(); i++) {
            String docNum = billSet.getRecord(i).getField("RLB_NUM").getString();
            String locAdopted = billSet.getRecord(i).getField("LOC_ADOPTED").
                getString();
            BigDecimal warehId = billSet.getRecord(i).getField("WAREH_ID").getNumber();
            // Location-level pending entries are released before warehouse-level ones, and only
            // when the bill used locations.
            if (BoolStr.getBoolean(locAdopted)) {
              if (!stockHome.deregisterLocationPending(
                  warehId, "CM", "RLB",
                  shopId, docNum, error)) {
                throw new Exception(error.value);
              }
            }
            // The pending entry is addressed by warehouse, the codes "CM" and "RLB", the shop id
            // and the bill number. A false return ends the settle.
            if (!stockHome.deregisterPending(
                warehId, "CM", "RLB",
                shopId, docNum, error)) {
              throw new Exception(error.value);
            }
          }

          if (counterId == null) {
            // For "ML" shops a detail line without a counter falls back to the shop id as
            // warehouse. The inner join with WAREH drops lines whose warehouse has no row and
            // supplies LOC_ADOPTED per warehouse.
            statement.prepare(
                "SELECT X.WAREH_ID, X.PEB_NUM, Y.LOC_ADOPTED " +
                "FROM " +
                "((SELECT DISTINCT $IIF$(A.SHOP_TYPE = 'ML', $IIF$(B.COUNTER_ID IS NULL, B.SHOP_ID, B.COUNTER_ID), B.SHOP_ID) AS WAREH_ID, " +
                "       A.PEB_NUM " +
                "FROM PEB A INNER JOIN PEB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM) " +
                "WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS) X " +
                "INNER JOIN WAREH Y ON (X.WAREH_ID = Y.WAREH_ID)) ");

          } else {
            // On a counter settle the PEB header's COUNTER_ID is the warehouse, and its
            // LOC_ADOPTED comes from the WAREH row.
            statement.prepare(
                "SELECT X.WAREH_ID, X.PEB_NUM, Y.LOC_ADOPTED " +
                "FROM " +
                "((SELECT A.COUNTER_ID AS WAREH_ID, A.PEB_NUM " +
                "FROM PEB A WHERE A.SHOP_ID = :SHOP_ID AND A.COUNTER_ID = :COUNTER_ID AND " +
                "     A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS) X " +
                "INNER JOIN WAREH Y ON (X.WAREH_ID = Y.WAREH_ID)) ");
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setBigDecimal("SHOP_ID", shopId);
          statement.setString("PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          RecordSet disbSet = new RecordSet();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), disbSet);

          // Each point-encash bill is released like a retail bill: location-level first when the
          // warehouse uses locations, then warehouse-level.
          for (int i = 0; i < disbSet.recordCount(); i++) {
            String docNum = disbSet.getRecord(i).getField("PEB_NUM").getString();
            BigDecimal warehId = disbSet.getRecord(i).getField("WAREH_ID").getNumber();
            String locAdopted = disbSet.getRecord(i).getField("LOC_ADOPTED").
                                getString();
            if (BoolStr.getBoolean(locAdopted)) {
              if (!stockHome.deregisterLocationPending(
                  warehId,
                  "CM", "PEB",
                  shopId, docNum, error)) {
                throw new Exception(error.value);
              }
            }
            if (!stockHome.deregisterPending(warehId, "CM", "PEB",
                                             shopId,
                                             docNum, error)) {
              throw new Exception(error.value);
            }
          }

          // One holder is refilled before each getStructure call. The sets it returns are kept
          // under separate names for each note kind.
          VariantHolder<RecordSet[]> structuresHolder = new VariantHolder<RecordSet[]>();
          GoodsDeliveryNoteHome deliveryNoteHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
          GoodsReceiptNoteHome receiptNoteHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
          boolean shopDeferredSettleEnabled;
          RecordSet deliveryNoteSet = null;
          DeltaRecordSet[] deltaRecordSets;
          // isFirstInGroup is shared by all the note loops below and is set again at each loop's
          // first row.
          boolean isFirstInGroup = true;
          // The four note numbers are written to the bills when they are marked "PS". They stay
          // empty when no note of that kind is posted.
          String goodsReceiptNoteNum = "";
          String goodsDeliveryNoteNum = "";
          String pebReceiptNoteNum = "";
          String pebDeliveryNoteNum = "";
          // Zero tax is used unless DEFAULT_TAX_RATE parses, or a CMS sales agreement supplies its
          // own rate below.
          BigDecimal taxRate = BigDecimal.ZERO;

          try {
            // A default tax rate that is not a number leaves the rate at zero.
            taxRate = new BigDecimal(parameterHome.getValue(
                "DEFAULT_TAX_RATE"));
          } catch (Exception ex) {
            // keep zero when the parameter is not a number
          }

          shopDeferredSettleEnabled = BoolStr.getBoolean(parameterHome.getValue(
              "SHOP_DEFERRED_SETTLE_ENABLED"));

          // The shop row is read again for settle-only columns. On a counter settle shopId is the
          // parent, so these settings come from the parent shop.
          statement.prepare(
              "SELECT SHOP_TYPE, IS_CMS, CMS_UNIT_ID, UNIV_SP_FML, SP_FML, CT_DEP " +
              "FROM SHOP WHERE SHOP_ID = :SHOP_ID");
          statement.setBigDecimal("SHOP_ID", shopId);
          RecordSet rsVender = new RecordSet();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                            rsVender);
          // The record at index 0 is read without a count check, so a missing shop row fails here.
          boolean ctDep = BoolStr.getBoolean(rsVender.getRecord(0).getField("CT_DEP")
                                             .getString());

          // deliveryUnitId stays null unless deferred mode or a CMS unit sets it, and it is then
          // written as null into DELIV_UNIT_ID and RCV_UNIT_ID.
          BigDecimal deliveryUnitId = null;
          boolean isCms;

          // In deferred-settle mode the counterpart is the fiscal unit, or the shop owner when no
          // fiscal unit is set. CMS handling is off in this mode.
          if (!ctDep && shopDeferredSettleEnabled) {
            if (fsclUnitId == null) {
              deliveryUnitId = shopOwnerId;
            } else {
              deliveryUnitId = fsclUnitId;
            }
            isCms = false;
          } else {
            // Outside deferred mode, IS_CMS decides the counterpart and the receive and delivery
            // modes of every note below.
            isCms = BoolStr.getBoolean(rsVender.getRecord(0).getField(
                "IS_CMS").getString());
          }

          // For CMS shops the counterpart is the CMS unit, and its sales agreement's default tax
          // rate takes priority when that rate is set.
          if (isCms &&
              !rsVender.getRecord(0).getField("CMS_UNIT_ID").isNull()) {
            deliveryUnitId = rsVender.getRecord(0).getField("CMS_UNIT_ID").
                getNumber();
            SalesAgreementHome saHome = WaiterFactory.
                getWaiter(SalesAgreementHome.class);
            VariantHolder<RecordSet[]> rsDocHolder = new VariantHolder<RecordSet[]>();
            rsDocHolder.value = new RecordSet[5];
            rsDocHolder.value[0] = new RecordSet();
            // getByVender fills rsDocHolder.value[0]. When it returns false, the tax rate stays as
            // it was and no error is raised.
            if (saHome.getByVender(deliveryUnitId, (VariantHolder) rsDocHolder, error)) {
              // Only the first agreement row's DFLT_TAX_RATE is used, and a null value leaves the
              // rate as it was.
              if (!rsDocHolder.value[0].getRecord(0).getField(
                  "DFLT_TAX_RATE").isNull()) {
                taxRate = rsDocHolder.value[0].getRecord(0).getField(
                    "DFLT_TAX_RATE").
                    getNumber();
              }
            }
          }

          boolean useSettleValWithoutDiscount = false;
          PatternedCodeTable pct = new PatternedCodeTable(parameterHome.
              getValue(
              "SHOP_SETTLE_BASE_VALUE")
              );
          // The settle-base rule is looked up by the shop's CT_DEP value. "TH_VAL" switches to
          // per-bill settle-base ratios and skips the rate calculation.
          String stldFlag = pct.get(new String[] {
                                    rsVender.getRecord(0).getField("CT_DEP")
                                    .getString()
          }, null);
          if (stldFlag != null && stldFlag.equals("TH_VAL")) {
            useSettleValWithoutDiscount = true;
          }

          //sp_fml and high/low rate
          BigDecimal discRate = BigDecimal.ONE;
          BigDecimal rate1 = null; //rate for positive sales values
          BigDecimal rate2 = null; //rate for negative sales values

          // discRate, rate1 and rate2 are only computed when no settle-base rule matched.
          if (stldFlag == null || stldFlag.length() == 0) {
            boolean univSpFml = false;
            if (!rsVender.getRecord(0).getField("UNIV_SP_FML").isNull()) {
              // UNIV_SP_FML marks a single shop-wide SP_FML, and a null column counts as false.
              univSpFml = BoolStr.getBoolean(rsVender.getRecord(0).
                                             getField(
                  "UNIV_SP_FML").getString());
            }
            // Rates from payment modes apply only when the shop is neither a counter department
            // nor in deferred settle mode. Counter departments use the parameter formula instead.
            if (!ctDep && !shopDeferredSettleEnabled) {
              BigDecimal spFml;
              try {
                // A missing SP_FML column or text that is not a number makes spFml zero, which
                // gives a rate of 1.
                spFml = new BigDecimal(rsVender.getRecord(0).getField(
                    "SP_FML").getString());
              } catch (Exception ex0) {
                spFml = BigDecimal.ZERO;
              }
              if (univSpFml) {
                // For example, SP_FML 0.03 gives discRate 0.97 for every payment mode.
                discRate = BigDecimal.ONE.subtract(spFml);
              } else {
                // Two active SP_FML rows for the same payment mode on one date would make the
                // per-mode join ambiguous, so settling stops instead of picking one.
                statement.prepare(
                    "SELECT PAY_MODE_ID, COUNT(*) " +
                    "FROM SHOP_SP_FML WHERE SHOP_ID = :SHOP_ID AND FROM_DATE <= :DATE_1 AND TO_DATE >= :DATE_2 " +
                    "GROUP BY PAY_MODE_ID HAVING COUNT(*) > 1");
                statement.setBigDecimal("SHOP_ID", shopId);
                statement.setDate("DATE_1",
                                  new java.sql.Date(fsclDate.getTime()));
                statement.setDate("DATE_2",
                                  new java.sql.Date(fsclDate.getTime()));
                rs = statement.executeQuery();
                // Any row returned means some payment mode has more than one active row on this
                // date.
                if (rs.next()) {
                  rs.close();
                  throw new Exception(messages.getString(
                      "MSG_DUPLICATED_SHOP_SP_FML_SETTING"));
                }
                rs.close();

                // Per-mode rates are only computed when a non-global row is active for this date.
                // Otherwise the global row alone sets a flat rate, in the else branch.
                statement.prepare(
                    "SELECT COUNT(*) AS CNT " +
                    "FROM SHOP_SP_FML WHERE SHOP_ID = :SHOP_ID AND FROM_DATE <= :DATE_1 AND TO_DATE >= :DATE_2 " +
                    "AND PAY_MODE_ID <> :PAY_MODE_ID");
                statement.setBigDecimal("SHOP_ID", shopId);
                statement.setDate("DATE_1",
                                  new java.sql.Date(fsclDate.getTime()));
                statement.setDate("DATE_2",
                                  new java.sql.Date(fsclDate.getTime()));
                // Global.GLOBAL_ID marks the shop-wide SHOP_SP_FML row, which this count leaves
                // out.
                statement.setBigDecimal("PAY_MODE_ID", Global.GLOBAL_ID);
                rs = statement.executeQuery();
                // The result set is closed first in both branches, before the statement is
                // prepared again.
                if (rs.next() && rs.getInt("CNT") > 0) {
                  rs.close();

                  // C is the per-mode SHOP_SP_FML row and D is the global row active on the bill's
                  // date. Payments are split into positive and negative totals for each mode, and
                  // the result is grouped by mode and both SP_FML values.
                  statement.prepare(
                      "SELECT A.PAY_MODE_ID, C.SP_FML AS SP_FML_1, D.SP_FML AS SP_FML_2, " +
                      "       SUM($IIF$(A.PAY_VAL > 0, A.PAY_VAL, 0)) AS TTL_PAY_VAL_1, " +
                      "       SUM($IIF$(A.PAY_VAL < 0, A.PAY_VAL, 0)) AS TTL_PAY_VAL_2 " +
                      "FROM ((SELECT A.SHOP_ID, A.COUNTER_ID, A.FSCL_DATE, A.PROGRESS, " +
                      "        B.PAY_MODE_ID, B.PAY_VAL " +
                      "        FROM RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM) " +
                      "       ) A " +
                      "   LEFT OUTER JOIN SHOP_SP_FML C ON (A.SHOP_ID = C.SHOP_ID AND A.PAY_MODE_ID = C.PAY_MODE_ID AND C.FROM_DATE <= A.FSCL_DATE AND C.TO_DATE >= A.FSCL_DATE)) " +
                      "   LEFT OUTER JOIN SHOP_SP_FML D ON (A.SHOP_ID = D.SHOP_ID AND D.PAY_MODE_ID = :GLOBAL_ID AND D.FROM_DATE <= A.FSCL_DATE AND D.TO_DATE >= A.FSCL_DATE) " +
                      "WHERE A.SHOP_ID = :SHOP_ID " +
                      (counterId != null ?
                       "AND A.COUNTER_ID = :COUNTER_ID " : "") +
                      "AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS " +
                      "GROUP BY A.PAY_MODE_ID, C.SP_FML, D.SP_FML");
                  if (counterId != null) {
                    statement.setBigDecimal("COUNTER_ID", counterId);
                  }
                  statement.setBigDecimal("SHOP_ID", shopId);
                  statement.setString("PROGRESS", "PI");
                  statement.setDate("FSCL_DATE",
                                    new java.sql.Date(fsclDate.getTime()));
                  statement.setBigDecimal("GLOBAL_ID", Global.GLOBAL_ID);

                  RecordSet paySet = new RecordSet();
                  RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                      paySet);
                  Record payRecord;
                  String spFmlStr;
                  BigDecimal payRate;
                  // Each total accumulates one term per payment-mode row, rounded as it goes.
                  BigDecimal ttlPayVal1 = BigDecimal.ZERO;
                  BigDecimal ttlPayVal2 = BigDecimal.ZERO;

                  // For example, a mode with positive total 500 and SP_FML_1 0.02 adds 490.00 to
                  // ttlPayVal1.
                  for (int j = 0; j < paySet.recordCount(); j++) {
                    payRecord = paySet.getRecord(j);
                    // The per-mode setting takes priority, then the global one. If neither is set,
                    // the shop-level SP_FML is used. A value that is not a number makes the rate
                    // 1, which means no deduction.
                    spFmlStr = payRecord.getField("SP_FML_1").getString();
                    if (spFmlStr.length() == 0) {
                      spFmlStr = payRecord.getField("SP_FML_2").getString();
                    }
                    if (spFmlStr.length() == 0) {
                      payRate = BigDecimal.ONE.subtract(spFml);
                    } else {
                      try {
                        payRate = BigDecimal.ONE.subtract(new BigDecimal(spFmlStr));
                      } catch (Exception ex) {
                        payRate = BigDecimal.ONE;
                      }
                    }
                    // Each payment mode's positive and negative totals are scaled by that mode's
                    // rate and rounded to 2 places on every step. Because of this, the order of
                    // rows can shift the sum by cents.
                    ttlPayVal1 = ttlPayVal1.add(payRecord.getField(
                        "TTL_PAY_VAL_1").getNumber().multiply(payRate)).
                        setScale(2, BigDecimal.ROUND_HALF_UP);
                    ttlPayVal2 = ttlPayVal2.add(payRecord.getField(
                        "TTL_PAY_VAL_2").getNumber().multiply(payRate)).
                        setScale(2, BigDecimal.ROUND_HALF_UP);
                  }

                  // The detail totals stay zero when the sums come back null, which happens when
                  // no detail rows match.
                  BigDecimal ttlVal1 = BigDecimal.ZERO;
                  BigDecimal ttlVal2 = BigDecimal.ZERO;
                  // Detail values are split by sign, like the payments, so positive and negative
                  // rates can be worked out separately.
                  statement.prepare(
                      "SELECT SUM($IIF$(VAL > 0, VAL, 0)) AS TTL_VAL_1, SUM($IIF$(VAL < 0, VAL, 0)) AS TTL_VAL_2 " +
                      "FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                      "WHERE B.SHOP_ID = :SHOP_ID AND " +
                      (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                      "B.FSCL_DATE = :FSCL_DATE AND " +
                      "B.PROGRESS = :PROGRESS");
                  statement.setBigDecimal("SHOP_ID", shopId);
                  if (counterId != null) {
                    statement.setBigDecimal("COUNTER_ID", counterId);
                  }
                  statement.setString("PROGRESS", "PI");
                  statement.setDate("FSCL_DATE",
                                    new java.sql.Date(fsclDate.getTime()));
                  rs = statement.executeQuery();
                  if (rs.next()) {
                    ttlVal1 = rs.getBigDecimal("TTL_VAL_1");
                    ttlVal2 = rs.getBigDecimal("TTL_VAL_2");

                    if (ttlVal1 == null)
                      ttlVal1 = BigDecimal.ZERO;
                    if (ttlVal2 == null)
                      ttlVal2 = BigDecimal.ZERO;
                  }
                  rs.close();

                  // The blended rate is the discounted payment total divided by the detail value
                  // total, rounded to 4 places. For example, payments of 1000 at rate 0.95 and
                  // -100 at rate 0.95 give 855, and with detail totals of 1000 and -100 the rate
                  // is 855 / 900 = 0.9500. When both sides sum to zero, discRate stays 1.
                  if (ttlVal1.add(ttlVal2).compareTo(BigDecimal.ZERO) != 0) {
                    discRate = ttlPayVal1.add(ttlPayVal2).
                        divide(ttlVal1.add(ttlVal2), 4, BigDecimal.ROUND_HALF_UP);
                    // Setting rate1 and rate2 to null makes the note queries use the single
                    // blended rate.
                    rate1 = null;
                    rate2 = null;
                  }

                  // A blended rate outside 0..1 can come from positive and negative totals nearly
                  // cancelling. In that case separate rates for sales and returns are used
                  // instead. This division throws if ttlVal1 or ttlVal2 is zero, which rolls back
                  // the settle.
                  if (discRate.compareTo(BigDecimal.ZERO) < 0 ||
                      discRate.compareTo(BigDecimal.ONE) > 0) {
                    rate1 = ttlPayVal1.divide(ttlVal1, 4,
                                              BigDecimal.ROUND_HALF_UP);
                    rate2 = ttlPayVal2.divide(ttlVal2, 4,
                                              BigDecimal.ROUND_HALF_UP);
                  }
                } else {
                  // No per-mode row is active, so only the global row, if any, sets the rate.
                  rs.close();

                  statement.prepare(
                      "SELECT SP_FML " +
                      "FROM SHOP_SP_FML WHERE SHOP_ID = :SHOP_ID AND FROM_DATE <= :DATE_1 AND TO_DATE >= :DATE_2 " +
                      "AND PAY_MODE_ID = :PAY_MODE_ID");
                  statement.setBigDecimal("SHOP_ID", shopId);
                  statement.setDate("DATE_1",
                                    new java.sql.Date(fsclDate.getTime()));
                  statement.setDate("DATE_2",
                                    new java.sql.Date(fsclDate.getTime()));
                  statement.setBigDecimal("PAY_MODE_ID", Global.GLOBAL_ID);

                  rs = statement.executeQuery();
                  // When the global row's SP_FML is not a number, spFml becomes zero and the rate
                  // is 1.
                  if (rs.next()) {
                    try {
                      spFml = new BigDecimal(rs.getString("SP_FML"));
                    } catch (Exception ex1) {
                      spFml = BigDecimal.ZERO;
                    }
                  }
                  rs.close();
                  // If no global row is active, spFml keeps the shop-level value read above, so
                  // the rate becomes 1 minus SP_FML.
                  discRate = BigDecimal.ONE.subtract(spFml);
                }
              }
            } else {
              // Counter departments and deferred-settle shops take their rates from this parameter
              // instead of SHOP_SP_FML.
              String payModeIncomeDiscountFormula = parameterHome.getValue(
                  "PAY_MODE_INCOME_DISCOUNT_FORMULA");
              if (payModeIncomeDiscountFormula != null &&
                  payModeIncomeDiscountFormula.length() > 0) {
                HashMap<String,BigDecimal> payModeIncomeDiscountFormulaMap = new HashMap<String,BigDecimal>();
                // The formula is a ';'-separated list of "code=rate" entries. An entry with no '='
                // sets the default rate under key "*". The list is scanned from the end, so for a
                // repeated code the earlier entry wins. A rate that is not a number throws and
                // rolls back the settle.
                String[] fmlArray = payModeIncomeDiscountFormula.split(String.
                    valueOf(
                        ';'));
                // For example, "CASH=1;CARD=0.98;0.99" fills the map with CARD 0.98, CASH 1 and
                // "*" 0.99.
                for (int j = fmlArray.length - 1; j >= 0; j--) {
                  String[] fml = fmlArray[j].split("=");
                  if (fml.length == 1) {
                    payModeIncomeDiscountFormulaMap.put(
                        "*",
                        new BigDecimal(fml[0]));
                  } else {
                    payModeIncomeDiscountFormulaMap.put(
                        fml[0],
                        new BigDecimal(fml[1]));
                  }
                }

                // The first branch sums the payments on the day's bills. The second branch spreads
                // the payments of each bill referenced by BK_RLB_NUM over that bill's share of the
                // referenced bill's total. The outer query merges both per payment mode.
                String sql =
                    "SELECT A.PAY_MODE_ID, A.PAY_MODE_CODE, " +
                    "       SUM(A.PAY_VAL_1) AS PAY_VAL_1, SUM(A.PAY_VAL_2) AS PAY_VAL_2 " +
                    "FROM ( " +
                    "SELECT B.PAY_MODE_ID, C.PAY_MODE_CODE, " +
                    "       SUM($IIF$(B.PAY_VAL > 0, B.PAY_VAL, 0)) AS PAY_VAL_1, " +
                    "       SUM($IIF$(B.PAY_VAL < 0, B.PAY_VAL, 0)) AS PAY_VAL_2 " +
                    "FROM ((RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                    "      INNER JOIN PAY_MODE C ON (B.PAY_MODE_ID = C.PAY_MODE_ID)) " +
                    "WHERE A.SHOP_ID = :SHOP_ID " +
                    (counterId != null ?
                     "AND A.COUNTER_ID = :COUNTER_ID " : "") +
                    "AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS " +
                    "GROUP BY B.PAY_MODE_ID, C.PAY_MODE_CODE" +
                    " UNION ALL " +
                    "SELECT D.PAY_MODE_ID, D.PAY_MODE_CODE, " +
                    "       SUM($IIF$(A.TTL_VAL > 0, C.PAY_VAL * A.TTL_VAL / B.TTL_VAL, 0)) AS PAY_VAL_1, " +
                    "       SUM($IIF$(A.TTL_VAL < 0, C.PAY_VAL * A.TTL_VAL / B.TTL_VAL, 0)) AS PAY_VAL_2 " +
                    "FROM (((RLB A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.BK_RLB_NUM = B.RLB_NUM)) " +
                    "      INNER JOIN RLB_PAY C ON (B.SHOP_ID = C.SHOP_ID AND B.RLB_NUM = C.RLB_NUM)) " +
                    "      INNER JOIN PAY_MODE D ON (C.PAY_MODE_ID = D.PAY_MODE_ID)) " +
                    "WHERE A.SHOP_ID = :SHOP_ID1 " +
                    (counterId != null ? "AND A.COUNTER_ID = :COUNTER_ID1 " : "")
                    +
                    "AND A.FSCL_DATE = :FSCL_DATE1 AND A.PROGRESS = :PROGRESS1 AND A.BK_RLB_NUM IS NOT NULL " +
                    "GROUP BY D.PAY_MODE_ID, D.PAY_MODE_CODE" +
                    ")A GROUP BY A.PAY_MODE_ID, A.PAY_MODE_CODE";
                // The two branches use separate parameter names (SHOP_ID and SHOP_ID1, and so on),
                // so each must be bound.
                statement.prepare(sql);
                statement.setBigDecimal("SHOP_ID", shopId);
                if (counterId != null) {
                  statement.setBigDecimal("COUNTER_ID", counterId);
                }
                statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
                statement.setString("PROGRESS", "PI");
                statement.setBigDecimal("SHOP_ID1", shopId);
                if (counterId != null) {
                  statement.setBigDecimal("COUNTER_ID1", counterId);
                }
                statement.setDate("FSCL_DATE1", new java.sql.Date(fsclDate.getTime()));
                statement.setString("PROGRESS1", "PI");

                RecordSet paySet = new RecordSet();
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    paySet);
                String payModeCode;
                BigDecimal payVal1, payVal2, payModeDiscountRate;
                BigDecimal ttlSpVal1 = BigDecimal.ZERO;
                BigDecimal ttlSpVal2 = BigDecimal.ZERO;
                BigDecimal ttlVal1 = BigDecimal.ZERO;
                BigDecimal ttlVal2 = BigDecimal.ZERO;

                // Each row is one payment mode with its merged positive and negative totals.
                for (int i = 0; i < paySet.recordCount(); i++) {
                  payModeCode = paySet.getRecord(i).getField("PAY_MODE_CODE").
                      getString();
                  payVal1 = paySet.getRecord(i).getField("PAY_VAL_1").getNumber();
                  payVal2 = paySet.getRecord(i).getField("PAY_VAL_2").getNumber();

                  // The lookup order is the exact payment mode code, then "*", then 1. A rate of 1
                  // makes the deducted amount zero for that mode.
                  payModeDiscountRate = payModeIncomeDiscountFormulaMap.get(payModeCode);
                  if (payModeDiscountRate == null) {
                    payModeDiscountRate = payModeIncomeDiscountFormulaMap.get("*");
                    if (payModeDiscountRate == null) {
                      payModeDiscountRate = BigDecimal.ONE;
                    }
                  }

                  // ttlVal1 and ttlVal2 collect the gross payments, before deduction, by sign.
                  ttlVal1 = ttlVal1.add(payVal1);
                  ttlVal2 = ttlVal2.add(payVal2);
                  // ttlSpVal holds the deducted part, val * (1 - rate), rounded to 2 places per
                  // mode. For example, 500 at rate 0.98 deducts 10.00.
                  ttlSpVal1 = ttlSpVal1.add(payVal1.multiply(BigDecimal.ONE.subtract(
                      payModeDiscountRate)).setScale(2, BigDecimal.ROUND_HALF_UP));
                  ttlSpVal2 = ttlSpVal2.add(payVal2.multiply(BigDecimal.ONE.subtract(
                      payModeDiscountRate)).setScale(2, BigDecimal.ROUND_HALF_UP));
                }

                //only when there is a discount amount, query the detail totals
                if (ttlSpVal1.compareTo(BigDecimal.ZERO) != 0 ||
                    ttlSpVal2.compareTo(BigDecimal.ZERO) != 0) {
                  // Skipped when nothing is deducted. Then discRate stays 1 and rate1 and rate2
                  // stay null.
                  sql =
                      "SELECT SUM($IIF$(B.VAL > 0, B.VAL, 0)) AS TTL_VAL_1, " +
                      "SUM($IIF$(B.VAL < 0, B.VAL, 0)) AS TTL_VAL_2 " +
                      "FROM RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM) " +
                      "WHERE A.SHOP_ID = :SHOP_ID " +
                      (counterId != null ?
                       "AND A.COUNTER_ID = :COUNTER_ID " : "") +
                      "AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS";
                  statement.prepare(sql);
                  statement.setBigDecimal("SHOP_ID", shopId);
                  if (counterId != null) {
                    statement.setBigDecimal("COUNTER_ID", counterId);
                  }
                  statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
                  statement.setString("PROGRESS", "PI");
                  rs = statement.executeQuery();
                  // This reads the sums without a null check. If no detail rows match, the add
                  // below would fail on null and roll back the settle.
                  if (rs.next()) {
                    BigDecimal ttlDtlVal1 = rs.getBigDecimal("TTL_VAL_1");
                    BigDecimal ttlDtlVal2 = rs.getBigDecimal("TTL_VAL_2");

                    // The net rate is (paid - deducted) / detail value. For example, paid 1000,
                    // deducted 20 and detail 1000 give 0.9800. If the detail sums cancel to zero,
                    // separate rates are computed for each sign, and only for signs that have a
                    // non-zero total.
                    if (ttlDtlVal1.add(ttlDtlVal2).compareTo(BigDecimal.ZERO) != 0) {
                      discRate = ttlVal1.add(ttlVal2).subtract(
                          ttlSpVal1.add(
                                      ttlSpVal2))
                          .divide(ttlDtlVal1.add(ttlDtlVal2), 4,
                                  BigDecimal.ROUND_HALF_UP);
                      // Clearing both sign rates makes the note queries use discRate for sales and
                      // returns alike.
                      rate1 = null;
                      rate2 = null;
                    } else {
                      // A sign whose detail total is zero keeps a null rate, and the note query
                      // for that sign then uses discRate, which is still 1 here.
                      if (ttlDtlVal1.compareTo(BigDecimal.ZERO) != 0) {
                        rate1 = ttlVal1.subtract(ttlSpVal1).divide(ttlDtlVal1, 4,
                            BigDecimal.ROUND_HALF_UP);
                      }
                      if (ttlDtlVal2.compareTo(BigDecimal.ZERO) != 0) {
                        rate2 = ttlVal2.subtract(ttlSpVal2).divide(ttlDtlVal2, 4,
                            BigDecimal.ROUND_HALF_UP);
                      }

                    }
                  }
                  rs.close();
                }
              }
            }
          }

          // prevWarehId and prevLocId track the open note group. Each note section resets them
          // before its loop.
          BigDecimal prevWarehId = null;
          BigDecimal prevLocId = null;
          Record structureRecord;
          // idx is the UID cursor. It is reset to 0 before each section's loop and only moves
          // forward inside it.
          int idx = 0;
          // lineCountA counts receipt lines posted for returns and lineCountB counts delivery
          // lines posted for sales. Each is compared with its query's row count.
          int lineCountA = 0;
          int lineCountB = 0;
          BigDecimal qty;
          Record dataRecord;
          BigDecimal warehId;
          String locAdopted;
          BigDecimal locId;
          BigDecimal prodId;
          BigDecimal prodClsId;
          BigDecimal lstPrice;
          BigDecimal val;
          // The posted quantity totals are checked against the bills' own sums after each section.
          BigDecimal ttlGrnQty = BigDecimal.ZERO;
          BigDecimal ttlGdnQty = BigDecimal.ZERO;
          // Each error code collects bits 1 and 2, and a non-zero code stops the settle.
          int errorCode = 0;
          int gdnErrorCode = 0;
          // dataSet and uidDataSet are cleared and reloaded for each section.
          RecordSet dataSet = new RecordSet();
          RecordSet uidDataSet = new RecordSet();

          //create GRN and auto receive for the returned goods
          if (stldFlag != null && stldFlag.length() > 0) {
            // Returned goods (negative quantities) are negated so that receipt lines are positive.
            // Under a settle-base rule, each bill's STL_TH_VAL / TTL_VAL ratio scales the value,
            // and the line rate is 1.
            statement.prepare(
                "SELECT A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, " +
                "       SUM(0 - A.VAL * A.DISC_RATE) / SUM(0 - A.QTY) AS UNIT_PRICE, " +
                "       1 AS DISC_RATE, " +
                "       SUM(0 - A.VAL * A.DISC_RATE) / SUM(0 - A.QTY) AS FNL_PRICE, " +
                "       SUM(0 - A.QTY) AS QTY, SUM(0 - A.VAL * A.DISC_RATE) AS VAL " +
                "FROM (SELECT $IIF$(B.SHOP_TYPE = 'ML', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID, " +
                "             A.PROD_ID, B.LOC_ADOPTED, A.LOC_ID, A.QTY, A.VAL, " +
                (useSettleValWithoutDiscount ?
                 "             $IIF$(B.TTL_VAL IS NULL OR B.STL_TH_VAL IS NULL, 1, B.STL_TH_VAL / B.TTL_VAL) " : "1 ") +
                "             AS DISC_RATE " +
                "      FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "      WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "            B.FSCL_DATE = :FSCL_DATE AND " +
                "            B.PROGRESS = :PROGRESS AND A.QTY < 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID " +
                "ORDER BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID");
          } else {
            // This mirrors the delivery query for returned goods. QTY and VAL are negated so the
            // receipt lines carry positive numbers, and rate2 (the rate for negative values) takes
            // priority over discRate when it is set.
            statement.prepare(
                "SELECT A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, " +
                "       SUM(0 - A.VAL) / SUM(0 - A.QTY) AS UNIT_PRICE, " +
                ((rate2 != null) ? rate2 : discRate) + " AS DISC_RATE, " +
                "       SUM(0 - A.VAL) / SUM(0 - A.QTY) * " +
                ((rate2 != null) ? rate2 : discRate) + " AS FNL_PRICE, " +
                "       SUM(0 - A.QTY) AS QTY, " +
                "       SUM(0 - A.VAL) * " +
                ((rate2 != null) ? rate2 : discRate) + " AS VAL " +
                "FROM " +
                "(" +
                "SELECT $IIF$(B.SHOP_TYPE = '" + "ML" +
                "', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID, A.PROD_ID, B.LOC_ADOPTED, A.LOC_ID, " +
                "       A.QTY, A.VAL " +
                "FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "      B.FSCL_DATE = :FSCL_DATE AND " +
                "      B.PROGRESS = :PROGRESS AND A.QTY < 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID " +
                "ORDER BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID");
          }
          // For example, return lines of -2 and -3 with values -20 and -30 for one product become
          // one row with QTY 5, VAL 50 and UNIT_PRICE 10 (with rate 1). Both SQL variants bind the
          // same four parameters.
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          dataSet.clear();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                            dataSet);

          // The row count is kept to compare with the number of lines actually posted.
          int dataSetRecordCount = dataSet.recordCount();
          uidDataSet.clear();
          // UID rows are read only when the shop's warehouse uses UIDs, joined on bill number and
          // line number, and ordered like the data rows.
          if (uidAdopted) {
            statement.prepare(
                "SELECT A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, A.PROD_UID, SUM(0 - A.QTY) AS QTY " +
                "FROM " +
                "(SELECT $IIF$(B.SHOP_TYPE = 'ML', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID, " +
                "A.PROD_ID, B.LOC_ADOPTED, A.LOC_ID, C.PROD_UID, C.QTY " +
                "FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "     INNER JOIN RLB_UID C ON (A.SHOP_ID = C.SHOP_ID AND A.RLB_NUM = C.RLB_NUM AND A.LINE_NUM = C.LINE_NUM) " +
                "WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "     B.FSCL_DATE = :FSCL_DATE AND " +
                "     B.PROGRESS = :PROGRESS AND A.QTY < 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, A.PROD_UID " +
                "ORDER BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, A.PROD_UID");
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setString("PROGRESS", "PI");
            statement.setDate("FSCL_DATE",
                              new java.sql.Date(fsclDate.getTime()));
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              uidDataSet);
          }

          // The structure call fills five empty sets: header, lines, lots, serials and UIDs, in
          // that order.
          structuresHolder.value = new
              RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(),
              new RecordSet(), new RecordSet()};
          if (!receiptNoteHome.
              getStructure((VariantHolder) structuresHolder, error)) {
            throw new Exception(error.value);
          }
          RecordSet receiptNoteHeaderSet = structuresHolder.value[0];
          RecordSet receiptNoteLineSet = structuresHolder.value[1];
          RecordSet receiptNoteLotSet = structuresHolder.value[2];
          RecordSet receiptNoteSerialSet = structuresHolder.value[3];
          RecordSet receiptNoteUIDSet = structuresHolder.value[4];

          // In deferred mode only the delivery header set is taken. The receipt's body sets serve
          // as the paired delivery's body.
          if (!ctDep && shopDeferredSettleEnabled) {
            structuresHolder.value = new RecordSet[5];
            structuresHolder.value[0] = new RecordSet();
            if (!deliveryNoteHome.getStructure((VariantHolder) structuresHolder, error)) {
              throw new Exception(error.value);
            }
            deliveryNoteSet = structuresHolder.value[0];
          }

          idx = 0;
          for (int i = 0; i < dataSet.recordCount(); i++) {
            dataRecord = dataSet.getRecord(i);
            warehId = dataRecord.getField("WAREH_ID").getNumber();
            locAdopted = dataRecord.getField("LOC_ADOPTED").getString();
            // locId is null when the warehouse does not use locations, so such rows group by
            // warehouse alone.
            locId = BoolStr.getBoolean(locAdopted) ? dataRecord.getField("LOC_ID").getNumber() : null;
            prodId = dataRecord.getField("PROD_ID").getNumber();
            qty = dataRecord.getField("QTY").getNumber();
            val = dataRecord.getField("VAL").getNumber();

            // Rows arrive ordered by warehouse, location adoption, location and product. A change
            // of warehouse, or of location (including null against non-null), closes the note
            // being built and starts a new one.
            if (prevWarehId == null) {
              isFirstInGroup = true;
            } else if (prevWarehId.compareTo(warehId) != 0 ||
                       locId != null && prevLocId != null &&
                       prevLocId.compareTo(locId) != 0 ||
                       locId != null && prevLocId == null ||
                       locId == null && prevLocId != null) {
              // A new group starts here, but the previous group's sets are still filled and are
              // posted just below, before being cleared.
              isFirstInGroup = true;

              // In deferred-settle mode, each returned-goods group first produces a transfer
              // delivery out of the delivery unit. The receipt's line, lot, serial and UID sets
              // are reused as that delivery's body, so both notes carry identical lines.
              if (!ctDep && shopDeferredSettleEnabled) {
                deltaRecordSets = new DeltaRecordSet[] {
                                  new DeltaRecordSet(),
                                  new DeltaRecordSet(), new DeltaRecordSet(),
                                  new DeltaRecordSet(),
                                  uidAdopted ? new DeltaRecordSet() : null
                };
                RecordSetHelper.saveToDeltaRecordSet(deliveryNoteSet,
                                                     deltaRecordSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(receiptNoteLineSet,
                    deltaRecordSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(receiptNoteLotSet,
                    deltaRecordSets[2]);
                RecordSetHelper.saveToDeltaRecordSet(receiptNoteSerialSet,
                    deltaRecordSets[3]);
                if (uidAdopted) {
                  RecordSetHelper.saveToDeltaRecordSet(receiptNoteUIDSet,
                      deltaRecordSets[4]);
                }

                VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
                VariantHolder<Throwable> wrapHolder = new VariantHolder<Throwable>();
                // add, confirm and deliver run in order. The || chain stops at the first false,
                // leaving error set by that call.
                if (!deliveryNoteHome.
                    add(null, deltaRecordSets, (VariantHolder) pkHolderL, (VariantHolder) wrapHolder, error)
                    ||
                    !deliveryNoteHome.
                    confirm(
                        pkHolderL.value, null, error) ||
                    !deliveryNoteHome.deliver(
                        pkHolderL.value, null, error)
                    ) {
                  throw new Exception(error.value);
                }
              }

              // The receipt note is posted after its paired transfer delivery, with the header and
              // body sets of the group just closed.
              deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(),
                                uidAdopted ? new DeltaRecordSet() : null
              };
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteHeaderSet,
                                                   deltaRecordSets[0]);
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteLineSet,
                                                   deltaRecordSets[1]);
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteLotSet,
                                                   deltaRecordSets[2]);
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteSerialSet,
                                                   deltaRecordSets[3]);
              if (uidAdopted) {
                RecordSetHelper.saveToDeltaRecordSet(receiptNoteUIDSet,
                                                     deltaRecordSets[4]);
              }

              VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
              VariantHolder<Throwable> wrapHolder = new VariantHolder<Throwable>();
              // add returns the new note's key in pkHolderL. confirm and receive then act on that
              // key, and index 1 of the key is used as the note number.
              if (!receiptNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                       (VariantHolder) wrapHolder, error)) {
                throw new Exception(error.value);
              } else if (!receiptNoteHome.confirm(pkHolderL.
                                                  value, null,
                                                  error)) {
                throw new Exception(error.value);
              } else if (!receiptNoteHome.
                         receive(pkHolderL.value,
                                 null, error)) {
                throw new Exception(error.value);
              }
              // Only the first receipt note number is kept here. The flush after the loop appends
              // "..." when more than one note was created.
              if (goodsReceiptNoteNum.length() == 0) {
                goodsReceiptNoteNum = (String) pkHolderL.value[1];
              }
              // lineCountA counts the lines actually posted. It is later compared with the number
              // of query rows to detect lines that were dropped.
              lineCountA += deltaRecordSets[1].recordCount();
            }

            if (isFirstInGroup) {
              // For a mall shop the note belongs to the owner of the counter's warehouse. The
              // session OWNER_ID is switched so that the note services act as that owner. It is
              // restored in the finally block.
              BigDecimal nUnitId = shopOwnerId;
              // For shops that are not "ML", nUnitId stays the shop owner, and the session already
              // holds that owner.
              if (shopType.equals("ML")) {
                statement.prepare(
                    "SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                statement.setBigDecimal("WAREH_ID", warehId);
                rs = statement.executeQuery();
                if (rs.next()) {
                  nUnitId = rs.getBigDecimal("OWNER_ID");
                }
                rs.close();
                WaiterFactory.getSession().getContext().registerTopic(
                    "OWNER_ID", nUnitId);
              }

              // The group keys are recorded before the sets are cleared and the new header is
              // built.
              isFirstInGroup = false;
              prevWarehId = warehId;
              prevLocId = locId;
              // The header and body sets are reused for each group, so they must be cleared before
              // the next group's rows are appended.
              receiptNoteHeaderSet.clear();
              if (deliveryNoteSet != null) {
                deliveryNoteSet.clear();
              }
              receiptNoteLineSet.clear();
              receiptNoteLotSet.clear();
              receiptNoteSerialSet.clear();
              receiptNoteUIDSet.clear();

              structureRecord = receiptNoteHeaderSet.
                  append();
              // UNIT_ID and FSCL_UNIT_ID both take the group's owner.
              structureRecord.getField("UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_DATE").setDate(fsclDate);
              structureRecord.getField("WAREH_ID").setNumber(warehId);
              // DELIV_UNIT_ID is the counterpart chosen above and can be null.
              structureRecord.getField("DELIV_UNIT_ID").setNumber(
                  deliveryUnitId);
              if (!ctDep && shopDeferredSettleEnabled) {
                structureRecord.getField("DELIV_WAREH_ID").setNumber(
                    deliveryUnitId);
              }
              structureRecord.getField("LOC_ADOPTED").setString(locAdopted);
              if (BoolStr.getBoolean(locAdopted)) {
                structureRecord.getField("LOC_ID").setNumber(locId);
              }
              structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
              structureRecord.getField("BXI_ENABLED").setString("F");
              structureRecord.getField("BOX_REQD").setString("F");
              structureRecord.getField("BOX_SCHD").setString("F");
              structureRecord.getField("ACPT_REQD").setString("F");
              structureRecord.getField("PA_REQD").setString("F");
              // The receive mode depends on the flags: deferred settle gives a transfer; otherwise
              // IS_CMS chooses between the two return modes.
              structureRecord.getField("RCV_MODE").setString(
                  !ctDep && shopDeferredSettleEnabled ? "TRAN" : isCms ? "SLRT" : "RTRT");
              structureRecord.getField("SRC_DOC_TYPE").setString("RLB");
              // SRC_DOC_UNIT_ID stays the shop owner even when the note's owner is a counter's
              // warehouse owner.
              structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
              structureRecord.getField("FSCL_DATE_APTD").setString("T");
              structureRecord.post();

              if (!ctDep && shopDeferredSettleEnabled) {
                // The paired transfer delivery moves goods out of deliveryUnitId, used here as the
                // warehouse id, into the group's shop warehouse.
                structureRecord = deliveryNoteSet.append();
                structureRecord.getField("UNIT_ID").setNumber(nUnitId);
                structureRecord.getField("FSCL_UNIT_ID").setNumber(nUnitId);
                structureRecord.getField("FSCL_DATE").setDate(fsclDate);
                structureRecord.getField("WAREH_ID").setNumber(deliveryUnitId);
                structureRecord.getField("RCV_UNIT_ID").setNumber(shopOwnerId);
                structureRecord.getField("RCV_WAREH_ID").setNumber(warehId);
                structureRecord.getField("LOC_ADOPTED").setString(locAdopted);
                if (BoolStr.getBoolean(locAdopted)) {
                  structureRecord.getField("LOC_ID").setNumber(locId);
                }
                structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
                structureRecord.getField("BXI_ENABLED").setString("F");
                structureRecord.getField("BOX_REQD").setString("F");
                structureRecord.getField("BOX_SCHD").setString("F");
                structureRecord.getField("PICK_REQD").setString("F");
                structureRecord.getField("RCK_REQD").setString("F");
                structureRecord.getField("VEH_REQD").setString("F");
                structureRecord.getField("CNSN_REQD").setString("F");
                structureRecord.getField("DELIV_MODE").setString("TRAN");
                structureRecord.getField("SRC_DOC_TYPE").setString("RLB");
                structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
                structureRecord.getField("FSCL_DATE_APTD").setString("T");
                structureRecord.post();
              }
            }

            // One receipt line is appended for each grouped row, with prices and value taken from
            // the query.
            structureRecord = receiptNoteLineSet.append();
            structureRecord.getField("PROD_ID").setNumber(prodId);
            structureRecord.getField("UNIT_PRICE").setNumber(dataRecord.getField(
                "UNIT_PRICE").getNumber());
            // DISC_RATE is rounded to 4 places, while UNIT_PRICE and FNL_PRICE are stored as the
            // query returned them.
            structureRecord.getField("DISC_RATE").setNumber(dataRecord.getField(
                "DISC_RATE").getNumber().setScale(4,
                BigDecimal.ROUND_HALF_UP));
            structureRecord.getField("FNL_PRICE").setNumber(dataRecord.getField(
                "FNL_PRICE").getNumber());
            structureRecord.getField("TAX_RATE").setNumber(taxRate);
            structureRecord.getField("EXPD_QTY").setNumber(qty);
            structureRecord.getField("QTY").setNumber(qty);
            structureRecord.getField("VAL").setNumber(val);
            // Tax is taken out of a tax-inclusive value: val * r / (1 + r), rounded to 2 places.
            // For example, val 113 at rate 0.13 gives 13.00. The calculation goes through double,
            // so tiny binary errors can move a half-cent boundary.
            structureRecord.getField("TAX").setNumber(new BigDecimal(val.
                doubleValue() *
                taxRate.doubleValue() / (1 + taxRate.doubleValue())).setScale(
                2,
                BigDecimal.ROUND_HALF_UP));
            structureRecord.post();

            // ttlGrnQty sums the positive quantities put on receipt lines, for the total check
            // below.
            ttlGrnQty = ttlGrnQty.add(qty);

            // UID rows are sorted like the data rows, so one cursor (idx) walks them across all
            // groups without restarting. Rows with a warehouse or location behind the current
            // group are skipped. The first row beyond the group stops the walk until the next
            // group.
            if (uidAdopted) {
              for (; idx < uidDataSet.recordCount(); idx++) {
                Record uidRecord = uidDataSet.getRecord(idx);

                // The test passes when the UID row is at or past the current warehouse and, within
                // the same warehouse with locations, at or past the current location. Earlier rows
                // are stepped over by idx++.
                if (uidRecord.getField("WAREH_ID").getNumber().compareTo(
                    warehId) >= 0 &&
                    (uidRecord.getField("WAREH_ID").getNumber().compareTo(
                        warehId) != 0 ||
                     !BoolStr.getBoolean(locAdopted) ||
                     uidRecord.getField("LOC_ID").getNumber().compareTo(locId) >= 0)) {
                  // For example, a group in warehouse 10 with products 1 and 2: product 1's line
                  // appends the UID rows of both products and stops at warehouse 20's first row,
                  // and product 2's line then appends nothing.
                  if (uidRecord.getField("WAREH_ID").getNumber().compareTo(
                      warehId) != 0 ||
                      BoolStr.getBoolean(locAdopted) && uidRecord.getField("LOC_ID").getNumber().compareTo(locId)
                      != 0) {
                    break;
                  }

                  structureRecord = receiptNoteUIDSet.append();
                  structureRecord.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
                  structureRecord.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
                  structureRecord.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
                  structureRecord.post();
                }
              }
            }
          }

          // This posts the last open group, which the loop never closes because closing only
          // happens on a group change.
          if (receiptNoteHeaderSet.recordCount() > 0) {
            // In deferred mode the last group's transfer delivery is posted before its receipt, as
            // in the loop.
            if (!ctDep && shopDeferredSettleEnabled) {
              deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(),
                                uidAdopted ? new DeltaRecordSet() : null
              };
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteSet,
                                                   deltaRecordSets[0]);

              RecordSetHelper.saveToDeltaRecordSet(receiptNoteLineSet,
                  deltaRecordSets[1]);
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteLotSet,
                  deltaRecordSets[2]);
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteSerialSet,
                  deltaRecordSets[3]);
              if (uidAdopted) {
                RecordSetHelper.saveToDeltaRecordSet(receiptNoteUIDSet,
                    deltaRecordSets[4]);
              }

              VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
              VariantHolder<Throwable> wrapHolder = new VariantHolder<Throwable>();
              if (!deliveryNoteHome.
                  add(null, deltaRecordSets, (VariantHolder) pkHolderL, (VariantHolder) wrapHolder, error)
                  ||
                  !deliveryNoteHome.
                  confirm(
                      pkHolderL.value, null, error) ||
                  !deliveryNoteHome.deliver(
                      pkHolderL.value, null, error)
                  ) {
                throw new Exception(error.value);
              }
            }

            deltaRecordSets = new DeltaRecordSet[] {
                              new DeltaRecordSet(),
                              new DeltaRecordSet(), new DeltaRecordSet(),
                              new DeltaRecordSet(),
                              uidAdopted ? new DeltaRecordSet() : null
            };
            RecordSetHelper.saveToDeltaRecordSet(receiptNoteHeaderSet,
                                                 deltaRecordSets[0]);

            RecordSetHelper.saveToDeltaRecordSet(receiptNoteLineSet,
                                                 deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(receiptNoteLotSet,
                                                 deltaRecordSets[2]);
            RecordSetHelper.saveToDeltaRecordSet(receiptNoteSerialSet,
                                                 deltaRecordSets[3]);
            if (uidAdopted) {
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteUIDSet,
                                                   deltaRecordSets[4]);
            }

            VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
            VariantHolder<Throwable> wrapHolder = new VariantHolder<Throwable>();
            if (!receiptNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                     (VariantHolder) wrapHolder, error)) {
              throw new Exception(error.value);
            } else if (!receiptNoteHome.confirm(pkHolderL.
                                                value, null,
                                                error)) {
              throw new Exception(error.value);
            } else if (!receiptNoteHome.
                       receive(pkHolderL.value,
                               null, error)) {
              throw new Exception(error.value);
            }
            // One note gives its own number. Two or more give the first number followed by "...".
            if (goodsReceiptNoteNum.length() == 0) {
              goodsReceiptNoteNum = (String) pkHolderL.value[1];
            } else {
              goodsReceiptNoteNum += "...";
            }
            // Posted lines are counted from the delta set that went to the note service.
            lineCountA += deltaRecordSets[1].recordCount();
          }

          // errorCode bit 1 means posted lines differ from grouped rows. Bit 2 means the posted
          // quantity differs from the document total. Either one aborts the settle with a message
          // that names the shop, date and code.
          if (dataSetRecordCount != lineCountA) {
            // For example, 4 grouped rows with only 3 posted lines set bit 1.
            errorCode |= 1;
          }

          //differences of the quantity of the Document should be found
          if (dataSetRecordCount >= 0) {
            statement.prepare(
                "SELECT SUM(0 - A.QTY) AS QTY " +
                "FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "B.FSCL_DATE = :FSCL_DATE AND " +
                "B.PROGRESS = :PROGRESS AND A.QTY < 0");
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setString("PROGRESS", "PI");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            rs = statement.executeQuery();
            // SUM over no rows is null in SQL, so docQty is set to zero when no return lines
            // exist.
            BigDecimal docQty = null;
            if (rs.next()) {
              docQty = rs.getBigDecimal("QTY");
            }
            rs.close();
            if (docQty == null)
              docQty = BigDecimal.ZERO;
            // ttlGrnQty sums the negated quantities that were posted, so it must equal the
            // document's own negated sum. For example, returns of -2 and -3 require a total of 5.
            if (docQty.compareTo(ttlGrnQty) != 0) {
              errorCode |= 2;
            }
          }

          if (errorCode != 0) {
            // The fixed text is followed by the shop id, the date in the default locale's format,
            // the document type GRN and the code. For example, both bits give CODE=3.
            throw new Exception(
                "日结错误，请截屏上报系统管理员！" +
                "\nSHOP_ID = " + shopId +
                ", FSCL_DATE = " +
                SimpleDateFormat.
                getDateInstance().
                format(fsclDate) +
                ", DOC_TYPE=GRN, CODE=" +
                errorCode);
          }

          //create GDN and auto delivery for the sold goods
          if (stldFlag != null && stldFlag.length() > 0) {
            // Sold goods (positive quantities) are grouped by warehouse, location and product
            // here. When a settle-base rule applies, each bill's value is scaled by its own
            // STL_TH_VAL / TTL_VAL ratio, which falls back to 1 when either column is null. The
            // line rate is then fixed at 1, so the scaled value becomes the whole price.
            statement.prepare(
                "SELECT A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, " +
                "       SUM(A.VAL * A.DISC_RATE) / SUM(A.QTY) AS UNIT_PRICE, " +
                "       1 AS DISC_RATE, " +
                "       SUM(A.VAL * A.DISC_RATE) / SUM(A.QTY) AS FNL_PRICE, " +
                "       SUM(A.QTY) AS QTY, SUM(A.VAL * A.DISC_RATE) AS VAL " +
                "FROM (SELECT $IIF$(B.SHOP_TYPE = 'ML', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID, " +
                "             A.PROD_ID, B.LOC_ADOPTED, A.LOC_ID, A.QTY, A.VAL, " +
                (useSettleValWithoutDiscount ?
                 "             $IIF$(B.TTL_VAL IS NULL OR B.STL_TH_VAL IS NULL, 1, B.STL_TH_VAL / B.TTL_VAL) " : "1 ") +
                "             AS DISC_RATE " +
                "      FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "      WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "            B.FSCL_DATE = :FSCL_DATE AND " +
                "            B.PROGRESS = :PROGRESS AND A.QTY > 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID " +
                "ORDER BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID");
          } else {
            // Without a settle-base rule, the single discRate (or rate1 when the sign-split rates
            // were computed) is written into the SQL text as a literal. For example, with discRate
            // 0.9500, a group with VAL 200 and QTY 4 gets UNIT_PRICE 50, FNL_PRICE 47.5 and VAL
            // 190.
            statement.prepare(
                "SELECT A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, " +
                "       SUM(A.VAL) / SUM(A.QTY) AS UNIT_PRICE, " +
                ((rate1 != null) ? rate1 : discRate) + " AS DISC_RATE, " +
                "       SUM(A.VAL) / SUM(A.QTY) * " +
                ((rate1 != null) ? rate1 : discRate) + " AS FNL_PRICE, " +
                "       SUM(A.QTY) AS QTY, " +
                "       SUM(A.VAL) * " +
                ((rate1 != null) ? rate1 : discRate) + " AS VAL " +
                "FROM " +
                "(" +
                "SELECT $IIF$(B.SHOP_TYPE = '" + "ML" +
                "', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID, A.PROD_ID, B.LOC_ADOPTED, A.LOC_ID, " +
                "       A.QTY, A.VAL " +
                "FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "      B.FSCL_DATE = :FSCL_DATE AND " +
                "      B.PROGRESS = :PROGRESS AND A.QTY > 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID " +
                "ORDER BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID");
          }
          // Both sales SQL variants bind the same four parameters.
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          dataSet.clear();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                            dataSet);

          // The count is kept again, this time to compare with lineCountB.
          dataSetRecordCount = dataSet.recordCount();
          uidDataSet.clear();
          // UID rows for sales come from lines with positive quantity, in the same order as the
          // data rows.
          if (uidAdopted) {
            statement.prepare(
                "SELECT A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, A.PROD_UID, SUM(A.QTY) AS QTY " +
                "FROM " +
                "(SELECT $IIF$(B.SHOP_TYPE = 'ML', A.COUNTER_ID, A.SHOP_ID) AS WAREH_ID, " +
                "A.PROD_ID, B.LOC_ADOPTED, A.LOC_ID, C.PROD_UID, C.QTY " +
                "FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "     INNER JOIN RLB_UID C ON (A.SHOP_ID = C.SHOP_ID AND A.RLB_NUM = C.RLB_NUM AND A.LINE_NUM = C.LINE_NUM) " +
                "WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "     B.FSCL_DATE = :FSCL_DATE AND " +
                "     B.PROGRESS = :PROGRESS AND A.QTY > 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, A.PROD_UID " +
                "ORDER BY A.WAREH_ID, A.LOC_ADOPTED, A.LOC_ID, A.PROD_ID, A.PROD_UID");
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setString("PROGRESS", "PI");
            statement.setDate("FSCL_DATE",
                              new java.sql.Date(fsclDate.getTime()));
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              uidDataSet);
          }

          // A new set of five empty record sets is passed, so the delivery structures replace the
          // receipt ones in the holder.
          structuresHolder.value = new
              RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(),
              new RecordSet(), new RecordSet()};
          if (!deliveryNoteHome.
              getStructure((VariantHolder) structuresHolder, error)) {
            throw new Exception(error.value);
          }
          RecordSet deliveryNoteHeaderSet = structuresHolder.value[0];
          RecordSet deliveryNoteLineSet = structuresHolder.value[1];
          RecordSet deliveryNoteLotSet = structuresHolder.value[2];
          RecordSet deliveryNoteSerialSet = structuresHolder.value[3];
          RecordSet deliveryNoteUIDSet = structuresHolder.value[4];
          // The group keys and the UID cursor are reset so the sales loop starts its own first
          // group.
          prevWarehId = null;
          prevLocId = null;
          idx = 0;

          for (int i = 0; i < dataSet.recordCount(); i++) {
            dataRecord = dataSet.getRecord(i);
            warehId = dataRecord.getField("WAREH_ID").getNumber();
            locAdopted = dataRecord.getField("LOC_ADOPTED").getString();
            locId = BoolStr.getBoolean(locAdopted) ? dataRecord.getField("LOC_ID").getNumber() : null;
            prodId = dataRecord.getField("PROD_ID").getNumber();
            qty = dataRecord.getField("QTY").getNumber();
            val = dataRecord.getField("VAL").getNumber();
            if (prevWarehId == null) {
              isFirstInGroup = true;
            } else if (prevWarehId.compareTo(warehId) != 0 ||
                       locId != null && prevLocId != null &&
                       prevLocId.compareTo(locId) != 0 ||
                       locId != null && prevLocId == null ||
                       locId == null && prevLocId != null) {
              // The previous group's delivery is posted here, before the new group's header is
              // built.
              isFirstInGroup = true;

              // For sales, the delivery note is posted first. In deferred-settle mode, a matching
              // transfer receipt into the delivery unit then reuses the same body sets.
              deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(),
                                uidAdopted ? new DeltaRecordSet() : null
              };
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteHeaderSet,
                                                   deltaRecordSets[0]);

              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLineSet,
                  deltaRecordSets[1]);
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLotSet,
                  deltaRecordSets[2]);
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteSerialSet,
                  deltaRecordSets[3]);
              if (uidAdopted) {
                RecordSetHelper.saveToDeltaRecordSet(deliveryNoteUIDSet,
                    deltaRecordSets[4]);
              }

              VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
              VariantHolder<Throwable> wrapHolder = new VariantHolder<Throwable>();
              // Each closed group is added, confirmed and delivered in order, and the first false
              // return ends the settle.
              if (!deliveryNoteHome.
                  add(null, deltaRecordSets, (VariantHolder) pkHolderL, (VariantHolder) wrapHolder, error)
                  ||
                  !deliveryNoteHome.
                  confirm(
                      pkHolderL.value, null, error) ||
                  !deliveryNoteHome.deliver(
                      pkHolderL.value, null, error)
                  ) {
                throw new Exception(error.value);
              }
              // Only the first sales delivery number is kept here. The flush after the loop
              // appends "..." when there are more.
              if (goodsDeliveryNoteNum.length() == 0) {
                goodsDeliveryNoteNum = (String) pkHolderL.value[1];
              }
              lineCountB += deltaRecordSets[1].recordCount();

              if (!ctDep && shopDeferredSettleEnabled) {
                deltaRecordSets = new DeltaRecordSet[] {
                                  new DeltaRecordSet(),
                                  new DeltaRecordSet(), new DeltaRecordSet(),
                                  new DeltaRecordSet(),
                                  uidAdopted ? new DeltaRecordSet() : null
                };
                // The receipt header set from the returns section is reused as the paired transfer
                // receipt header, and the group-start block below fills it.
                RecordSetHelper.saveToDeltaRecordSet(receiptNoteHeaderSet,
                                                     deltaRecordSets[0]);

                RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLineSet,
                    deltaRecordSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLotSet,
                    deltaRecordSets[2]);
                RecordSetHelper.saveToDeltaRecordSet(deliveryNoteSerialSet,
                    deltaRecordSets[3]);
                if (uidAdopted) {
                  RecordSetHelper.saveToDeltaRecordSet(deliveryNoteUIDSet,
                      deltaRecordSets[4]);
                }

                // pkHolderL and wrapHolder are reused from the delivery just posted, so the
                // delivery's key is overwritten by the receipt's key.
                if (!receiptNoteHome.
                    add(null, deltaRecordSets, (VariantHolder) pkHolderL, (VariantHolder) wrapHolder, error)) {
                  throw new Exception(error.value);
                } else if (!receiptNoteHome.confirm(pkHolderL.value,
                                                    null,
                                                    error)) {
                  throw new Exception(error.value);
                } else if (!receiptNoteHome.receive(pkHolderL.value,
                    null, error)) {
                  throw new Exception(error.value);
                }
              }
            }

            if (isFirstInGroup) {
              // The group's owner is the shop owner, or for an "ML" shop the owner of the
              // warehouse row.
              BigDecimal nUnitId = shopOwnerId;
              if (shopType.equals("ML")) {
                statement.prepare(
                    "SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                statement.setBigDecimal("WAREH_ID", warehId);
                rs = statement.executeQuery();
                if (rs.next()) {
                  nUnitId = rs.getBigDecimal("OWNER_ID");
                }
                rs.close();
                WaiterFactory.getSession().getContext().registerTopic(
                    "OWNER_ID",
                    nUnitId);
              }

              isFirstInGroup = false;
              prevWarehId = warehId;
              prevLocId = locId;
              // The receipt header set is cleared here too, because in deferred mode it serves as
              // the paired transfer receipt header.
              receiptNoteHeaderSet.clear();
              // The delivery header set is never null here, since getStructure filled it.
              if (deliveryNoteHeaderSet != null) {
                deliveryNoteHeaderSet.clear();
              }
              deliveryNoteLineSet.clear();
              deliveryNoteLotSet.clear();
              deliveryNoteSerialSet.clear();
              deliveryNoteUIDSet.clear();

              structureRecord = deliveryNoteHeaderSet.append();
              structureRecord.getField("UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_DATE").setDate(fsclDate);
              structureRecord.getField("WAREH_ID").setNumber(warehId);
              // RCV_UNIT_ID is the counterpart chosen above and can be null outside deferred and
              // CMS modes.
              structureRecord.getField("RCV_UNIT_ID").setNumber(deliveryUnitId);
              if (!ctDep && shopDeferredSettleEnabled) {
                structureRecord.getField("RCV_WAREH_ID").setNumber(deliveryUnitId);
              }
              structureRecord.getField("LOC_ADOPTED").setString(locAdopted);
              if (BoolStr.getBoolean(locAdopted)) {
                structureRecord.getField("LOC_ID").setNumber(locId);
              }
              structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
              structureRecord.getField("BXI_ENABLED").setString("F");
              structureRecord.getField("BOX_REQD").setString("F");
              structureRecord.getField("BOX_SCHD").setString("F");
              structureRecord.getField("PICK_REQD").setString("F");
              structureRecord.getField("RCK_REQD").setString("F");
              structureRecord.getField("VEH_REQD").setString("F");
              structureRecord.getField("CNSN_REQD").setString("F");
              // The delivery mode depends on the flags: deferred settle gives a transfer;
              // otherwise IS_CMS chooses between the two sale modes.
              structureRecord.getField("DELIV_MODE").setString(
                  !ctDep && shopDeferredSettleEnabled ? "TRAN" : isCms ? "SELL" : "RETL");
              structureRecord.getField("SRC_DOC_TYPE").setString("RLB");
              structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
              structureRecord.getField("FSCL_DATE_APTD").setString("T");
              structureRecord.post();

              if (!ctDep && shopDeferredSettleEnabled) {
                // The paired receipt brings the goods into deliveryUnitId, used as the warehouse
                // id, from the group's shop warehouse.
                structureRecord = receiptNoteHeaderSet.append();
                structureRecord.getField("UNIT_ID").setNumber(nUnitId);
                structureRecord.getField("FSCL_UNIT_ID").setNumber(nUnitId);
                structureRecord.getField("FSCL_DATE").setDate(fsclDate);
                structureRecord.getField("WAREH_ID").setNumber(deliveryUnitId);
                structureRecord.getField("DELIV_UNIT_ID").setNumber(shopOwnerId);
                structureRecord.getField("DELIV_WAREH_ID").setNumber(warehId);
                structureRecord.getField("LOC_ADOPTED").setString(locAdopted);
                if (BoolStr.getBoolean(locAdopted)) {
                  structureRecord.getField("LOC_ID").setNumber(locId);
                }
                structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
                structureRecord.getField("BXI_ENABLED").setString("F");
                structureRecord.getField("BOX_REQD").setString("F");
                structureRecord.getField("BOX_SCHD").setString("F");
                structureRecord.getField("ACPT_REQD").setString("F");
                structureRecord.getField("PA_REQD").setString("F");
                structureRecord.getField("RCV_MODE").setString("TRAN");
                structureRecord.getField("SRC_DOC_TYPE").setString("RLB");
                structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
                structureRecord.getField("FSCL_DATE_APTD").setString("T");
                structureRecord.post();
              }
            }

            // One delivery line is appended for each grouped sales row.
            structureRecord = deliveryNoteLineSet.append();
            structureRecord.getField("PROD_ID").setNumber(prodId);
            structureRecord.getField("UNIT_PRICE").setNumber(dataRecord.getField(
                "UNIT_PRICE").getNumber());
            structureRecord.getField("DISC_RATE").setNumber(dataRecord.getField(
                "DISC_RATE").getNumber().setScale(4,
                BigDecimal.ROUND_HALF_UP));
            structureRecord.getField("FNL_PRICE").setNumber(dataRecord.getField(
                "FNL_PRICE").getNumber());
            structureRecord.getField("TAX_RATE").setNumber(taxRate);
            structureRecord.getField("EXPD_QTY").setNumber(qty);
            structureRecord.getField("QTY").setNumber(qty);
            structureRecord.getField("VAL").setNumber(val);
            // The tax uses the same double-based formula as the receipt lines. For example, VAL
            // 226 at rate 0.13 gives 26.00.
            structureRecord.getField("TAX").setNumber(new BigDecimal(val.
                doubleValue() *
                taxRate.doubleValue() / (1 + taxRate.doubleValue())).setScale(
                2,
                BigDecimal.ROUND_HALF_UP));
            structureRecord.post();

            // ttlGdnQty sums the quantities put on delivery lines, for the total check below.
            ttlGdnQty = ttlGdnQty.add(qty);

            // The UID walk for sales follows the same rules as for returns, appending to the
            // delivery UID set.
            if (uidAdopted) {
              for (; idx < uidDataSet.recordCount(); idx++) {
                Record uidRecord = uidDataSet.getRecord(idx);

                if (uidRecord.getField("WAREH_ID").getNumber().compareTo(
                    warehId) >= 0 &&
                    (uidRecord.getField("WAREH_ID").getNumber().compareTo(
                        warehId) != 0 ||
                     !BoolStr.getBoolean(locAdopted) ||
                     uidRecord.getField("LOC_ID").getNumber().compareTo(locId) >= 0)) {
                  if (uidRecord.getField("WAREH_ID").getNumber().compareTo(
                      warehId) != 0 ||
                      BoolStr.getBoolean(locAdopted) && uidRecord.getField("LOC_ID").getNumber().compareTo(locId)
                      != 0) {
                    break;
                  }

                  structureRecord = deliveryNoteUIDSet.append();
                  structureRecord.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
                  structureRecord.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
                  structureRecord.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
                  structureRecord.post();
                }
              }
            }
          }

          // Posts the last open sales group, which the loop never closes on its own.
          if (deliveryNoteHeaderSet.recordCount() > 0) {
            deltaRecordSets = new DeltaRecordSet[] {
                              new DeltaRecordSet(),
                              new DeltaRecordSet(), new DeltaRecordSet(),
                              new DeltaRecordSet(),
                              uidAdopted ? new DeltaRecordSet() : null
            };
            RecordSetHelper.saveToDeltaRecordSet(deliveryNoteHeaderSet,
                                                 deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLineSet,
                                                 deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLotSet,
                                                 deltaRecordSets[2]);
            RecordSetHelper.saveToDeltaRecordSet(deliveryNoteSerialSet,
                                                 deltaRecordSets[3]);
            if (uidAdopted) {
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteUIDSet,
                                                   deltaRecordSets[4]);
            }

            VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
            VariantHolder<Throwable> wrapHolder = new VariantHolder<Throwable>();
            if (!deliveryNoteHome.
                add(null, deltaRecordSets, (VariantHolder) pkHolderL, (VariantHolder) wrapHolder, error)
                ||
                !deliveryNoteHome.
                confirm(
                    pkHolderL.value, null, error) ||
                !deliveryNoteHome.deliver(
                    pkHolderL.value, null, error)
                ) {
              throw new Exception(error.value);
            }
            // For example, sales spread over three warehouses give the first delivery number
            // followed by "...".
            if (goodsDeliveryNoteNum.length() == 0) {
              goodsDeliveryNoteNum = (String) pkHolderL.value[1];
            } else {
              goodsDeliveryNoteNum += "...";
            }
            lineCountB += deltaRecordSets[1].recordCount();

            if (!ctDep && shopDeferredSettleEnabled) {
              deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(),
                                uidAdopted ? new DeltaRecordSet() : null
              };
              RecordSetHelper.saveToDeltaRecordSet(receiptNoteHeaderSet,
                                                   deltaRecordSets[0]);
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLineSet,
                                                   deltaRecordSets[1]);
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteLotSet,
                                                   deltaRecordSets[2]);
              RecordSetHelper.saveToDeltaRecordSet(deliveryNoteSerialSet,
                                                   deltaRecordSets[3]);
              if (uidAdopted) {
                RecordSetHelper.saveToDeltaRecordSet(deliveryNoteUIDSet,
                                                     deltaRecordSets[4]);
              }

              // In deferred mode the paired receipt reuses the delivery's key holder, so pkHolderL
              // ends up holding the receipt's key.
              if (!receiptNoteHome.
                  add(null, deltaRecordSets, (VariantHolder) pkHolderL, (VariantHolder) wrapHolder, error)
                  ||
                  !receiptNoteHome.confirm(pkHolderL.value, null, error) ||
                  !receiptNoteHome.receive(pkHolderL.value, null, error)) {
                throw new Exception(error.value);
              }
            }
          }

          // For example, 2 grouped rows with 2 posted lines leave bit 1 clear.
          if (dataSetRecordCount != lineCountB) {
            gdnErrorCode |= 1;
          }

          if (dataSetRecordCount >= 0) {
            statement.prepare(
                "SELECT SUM(A.QTY) AS QTY " +
                "FROM (RLB_DTL A INNER JOIN RLB B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "WHERE B.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "B.COUNTER_ID = :COUNTER_ID AND ") +
                "B.FSCL_DATE = :FSCL_DATE AND " +
                "B.PROGRESS = :PROGRESS AND A.QTY > 0");
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setString("PROGRESS", "PI");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            rs = statement.executeQuery();
            BigDecimal docQty = null;
            if (rs.next()) {
              docQty = rs.getBigDecimal("QTY");
            }
            rs.close();
            if (docQty == null)
              docQty = BigDecimal.ZERO;
            // gdnErrorCode uses the same bits as errorCode, for deliveries. Bit 2 compares the sum
            // of positive detail quantities with the posted total.
            if (docQty.compareTo(ttlGdnQty) != 0) {
              gdnErrorCode |= 2;
            }
          }

          // A delivery mismatch uses the same fixed message, with DOC_TYPE=GDN and its own code.
          if (gdnErrorCode != 0) {
            throw new Exception(
                "日结错误，请截屏上报系统管理员！" +
                "\nSHOP_ID = " + shopId +
                ", FSCL_DATE = " +
                SimpleDateFormat.
                getDateInstance().
                format(fsclDate) +
                ", DOC_TYPE=GDN, CODE=" +
                gdnErrorCode);
          }

          //price source of the point encash goods
          String priceSource = parameterHome.getValue("POINT_ENCASH_PRICE_SOURCE");
          // Only the holder and service for the chosen source are created. The others stay null
          // and are not used.
          VariantHolder<PriceValue> priceHolder = null;
          RetailPriceHome retailPriceHome = null;
          VariantHolder<BigDecimal> costHolder = null;
          StockCostHome stockCostHome = null;
          // The price source for point-encash lines is "TP" for the class list price, "RP" for the
          // retail price lookup or "UC" for stock cost. Any other value is turned into "" and
          // leaves prices at zero. A missing parameter would throw on equals and roll back the
          // settle.
          if (!priceSource.equals("TP")) {
            if (priceSource.equals("RP")) {
              priceHolder = new VariantHolder<PriceValue>();
              retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
            } else if (priceSource.equals("UC")) {
              costHolder = new VariantHolder<BigDecimal>();
              stockCostHome = WaiterFactory.getWaiter(StockCostHome.class);
            } else {
              // An unknown source is turned into "", so none of the price branches below match.
              priceSource = "";
            }
          }

          //GRN for the goods returned on point encash bills
          statement.prepare(
              "SELECT X.WAREH_ID, X.PROD_ID, X.QTY, Y.LOC_ADOPTED, Y.RCV_LOC_ID AS LOC_ID, Z.PROD_CLS_ID, Z2.LST_PRICE " +
              "FROM (((SELECT A.WAREH_ID, A.PROD_ID, (0-SUM(A.QTY)) AS QTY " +
              "FROM (SELECT $IIF$(B.SHOP_TYPE = 'ML', $IIF$(A.COUNTER_ID IS NULL, A.SHOP_ID, A.COUNTER_ID), A.SHOP_ID) AS WAREH_ID, " +
              "A.PROD_ID, B.FSCL_DATE, B.PROGRESS, A.QTY " +
              "FROM (PEB_DTL A INNER JOIN PEB B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) " +
              "WHERE A.SHOP_ID = :SHOP_ID AND " +
              (counterId == null ? "" : "A.COUNTER_ID = :COUNTER_ID AND ") +
              "B.FSCL_DATE = :FSCL_DATE AND " +
              "B.PROGRESS = :PROGRESS AND A.QTY < 0" +
              ") A " +
              "GROUP BY A.WAREH_ID, A.PROD_ID) X " +
              "INNER JOIN WAREH Y ON (X.WAREH_ID = Y.WAREH_ID)) " +
              "INNER JOIN PRODUCT Z ON (X.PROD_ID = Z.PROD_ID)) " +
              "INNER JOIN PROD_CLS Z2 ON (Z.PROD_CLS_ID = Z2.PROD_CLS_ID) " +
              "ORDER BY X.WAREH_ID, Z.PROD_CLS_ID, X.PROD_ID");
          // QTY is the negated sum for each warehouse and product. LOC_ID is the warehouse's
          // RCV_LOC_ID, LST_PRICE comes from the product class, and rows are ordered by warehouse,
          // class and product.
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          dataSet.clear();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
          uidDataSet.clear();
          // The UID join matches on product rather than line number, and the rows are ordered by
          // warehouse, product and UID.
          if (uidAdopted) {
            statement.prepare(
                "SELECT X.WAREH_ID, X.PROD_ID, X.PROD_UID, Y.LOC_ADOPTED, Y.RCV_LOC_ID AS LOC_ID, X.QTY " +
                "FROM (SELECT A.WAREH_ID, A.PROD_ID, A.PROD_UID, (0 - SUM(A.QTY)) AS QTY " +
                "FROM (SELECT $IIF$(B.SHOP_TYPE = 'ML', $IIF$(A.COUNTER_ID IS NULL, A.SHOP_ID, A.COUNTER_ID), A.SHOP_ID) AS WAREH_ID, " +
                "A.PROD_ID, C.PROD_UID, C.QTY " +
                "FROM (PEB_DTL A INNER JOIN PEB B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) " +
                "INNER JOIN PEB_UID C ON (A.SHOP_ID = C.SHOP_ID AND A.PEB_NUM = C.PEB_NUM AND A.PROD_ID = C.PROD_ID) " +
                "WHERE A.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "A.COUNTER_ID = :COUNTER_ID AND ") +
                "B.FSCL_DATE = :FSCL_DATE AND " +
                "B.PROGRESS = :PROGRESS AND A.QTY < 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.PROD_ID, A.PROD_UID) X " +
                "INNER JOIN WAREH Y ON (X.WAREH_ID = Y.WAREH_ID) " +
                "ORDER BY X.WAREH_ID, X.PROD_ID, X.PROD_UID");
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setString("PROGRESS", "PI");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), uidDataSet);
          }

          structuresHolder.value = new
              RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(),
              new RecordSet(), new RecordSet()};
          if (!receiptNoteHome.getStructure((VariantHolder) structuresHolder, error)) {
            throw new Exception(error.value);
          }
          RecordSet pebReceiptHeaderSet = structuresHolder.value[0];
          RecordSet pebReceiptLineSet = structuresHolder.value[1];
          RecordSet pebReceiptLotSet = structuresHolder.value[2];
          RecordSet pebReceiptSerialSet = structuresHolder.value[3];
          RecordSet pebReceiptUIDSet = structuresHolder.value[4];
          // Only prevWarehId is reset here, since the point-encash groups split by warehouse
          // alone.
          prevWarehId = null;
          idx = 0;

          for (int i = 0; i < dataSet.recordCount(); i++) {
            dataRecord = dataSet.getRecord(i);
            warehId = dataRecord.getField("WAREH_ID").getNumber();
            locAdopted = dataRecord.getField("LOC_ADOPTED").getString();
            locId = BoolStr.getBoolean(locAdopted) ? dataRecord.getField("LOC_ID").getNumber() : null;
            prodId = dataRecord.getField("PROD_ID").getNumber();
            prodClsId = dataRecord.getField("PROD_CLS_ID").getNumber();
            lstPrice = dataRecord.getField("LST_PRICE").getNumber();
            qty = dataRecord.getField("QTY").getNumber();
            // A location-adopting warehouse with no receive location set, or with location 0,
            // cannot take these lines, so settling stops with a message.
            if (BoolStr.getBoolean(locAdopted) &&
                (locId == null || locId.compareTo(BigDecimal.ZERO) == 0)) {
              throw new Exception(messages.getString("MSG_RCV_LOC_ID_HAS_NOT_BEEN_SET"));
            }

            // Point-encash notes are split by warehouse only. The location comes from the
            // warehouse's receive location, not from each line.
            if (prevWarehId == null) {
              isFirstInGroup = true;
            } else if (prevWarehId.compareTo(warehId) != 0) {
              isFirstInGroup = true;

              deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(),
                                uidAdopted ? new DeltaRecordSet() : null
              };
              RecordSetHelper.saveToDeltaRecordSet(pebReceiptHeaderSet, deltaRecordSets[0]);
              RecordSetHelper.saveToDeltaRecordSet(pebReceiptLineSet, deltaRecordSets[1]);
              RecordSetHelper.saveToDeltaRecordSet(pebReceiptLotSet, deltaRecordSets[2]);
              RecordSetHelper.saveToDeltaRecordSet(pebReceiptSerialSet, deltaRecordSets[3]);
              if (uidAdopted) {
                RecordSetHelper.saveToDeltaRecordSet(pebReceiptUIDSet, deltaRecordSets[4]);
              }

              VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
              // A fresh Throwable holder is passed on each call, and its value is not read
              // afterwards.
              if (!receiptNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                       (VariantHolder) new VariantHolder<Throwable>(), error) ||
                  !receiptNoteHome.confirm(pkHolderL.value, null, error) ||
                  !receiptNoteHome.receive(pkHolderL.value, null, error)) {
                throw new Exception(error.value);
              }
            }

            if (isFirstInGroup) {
              BigDecimal nUnitId = shopOwnerId;
              // For "ML" shops the group's note belongs to the warehouse row's owner, which is
              // also set as the session OWNER_ID.
              if (shopType.equals("ML")) {
                statement.prepare(
                    "SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                statement.setBigDecimal("WAREH_ID", warehId);
                rs = statement.executeQuery();
                if (rs.next()) {
                  nUnitId = rs.getBigDecimal("OWNER_ID");
                }
                rs.close();
                WaiterFactory.getSession().getContext().registerTopic(
                    "OWNER_ID", nUnitId);
              }

              isFirstInGroup = false;
              prevWarehId = warehId;
              pebReceiptHeaderSet.clear();
              pebReceiptLineSet.clear();
              pebReceiptLotSet.clear();
              pebReceiptSerialSet.clear();
              pebReceiptUIDSet.clear();

              structureRecord = pebReceiptHeaderSet.append();
              structureRecord.getField("UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_DATE").setDate(fsclDate);
              structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
              structureRecord.getField("WAREH_ID").setNumber(warehId);
              structureRecord.getField("LOC_ADOPTED").setString(locAdopted);
              if (BoolStr.getBoolean(locAdopted)) {
                structureRecord.getField("LOC_ID").setNumber(locId);
              }
              structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
              structureRecord.getField("BXI_ENABLED").setString("F");
              structureRecord.getField("BOX_REQD").setString("F");
              structureRecord.getField("BOX_SCHD").setString("F");
              structureRecord.getField("ACPT_REQD").setString("F");
              structureRecord.getField("PA_REQD").setString("F");
              // Point-encash receipts use IS_CMS alone. Deferred-settle mode does not turn them
              // into transfers.
              structureRecord.getField("RCV_MODE").setString(isCms ? "SLRT" : "RTRT");
              structureRecord.getField("SRC_DOC_TYPE").setString("PEB");
              structureRecord.getField("FSCL_DATE_APTD").setString("T");
              structureRecord.post();
            }

            structureRecord = pebReceiptLineSet.append();
            structureRecord.getField("PROD_ID").setNumber(prodId);
            BigDecimal unitPrice = BigDecimal.ZERO;
            BigDecimal lineDiscRate = BigDecimal.ONE;
            BigDecimal finalPrice = BigDecimal.ZERO;
            // With "TP", a null class list price becomes 0, so the line carries zero value.
            if (priceSource.equals("TP")) {
              unitPrice = lstPrice;
              if (unitPrice == null) {
                unitPrice = BigDecimal.ZERO;
              }
              lineDiscRate = BigDecimal.ONE;
              finalPrice = unitPrice;
            } else if (priceSource.equals("RP")) {
              // Retail and cost prices are looked up per product class, so every product in a
              // class gets the same price.
              if (!retailPriceHome.get(shopOwnerId, shopId, "PB", prodClsId, priceHolder, error)) {
                throw new Exception(error.value);
              }
              // The unit, discount and final prices come from the PriceValue that
              // retailPriceHome.get filled in.
              unitPrice = priceHolder.value.unitPrice;
              lineDiscRate = priceHolder.value.discountRate;
              finalPrice = priceHolder.value.finalPrice;
            } else if (priceSource.equals("UC")) {
              // The cost is looked up by the fiscal unit read at the start. That value is null
              // when the shop has no warehouse row.
              if (!stockCostHome.getByUnit(fsclUnitId, Global.GLOBAL_ID, prodClsId, costHolder, error)) {
                throw new Exception(error.value);
              }
              unitPrice = costHolder.value;
              lineDiscRate = BigDecimal.ONE;
              finalPrice = unitPrice;
            }
            structureRecord.getField("UNIT_PRICE").setNumber(unitPrice);
            structureRecord.getField("DISC_RATE").setNumber(lineDiscRate);
            // For example, a final price of 12.345 and a quantity of 3 give a VAL of 37.035, which
            // rounds to 37.04.
            structureRecord.getField("FNL_PRICE").setNumber(finalPrice);
            structureRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
            structureRecord.getField("EXPD_QTY").setNumber(qty);
            structureRecord.getField("QTY").setNumber(qty);
            // Point-encash lines carry no tax. The value is final price times quantity, rounded to
            // 2 places.
            structureRecord.getField("VAL").setNumber(finalPrice.multiply(qty).setScale(2,
                BigDecimal.ROUND_HALF_UP));
            structureRecord.getField("TAX").setNumber(BigDecimal.ZERO);
            structureRecord.post();

            // The point-encash UID walk appends every UID row of the current warehouse on that
            // warehouse's first line.
            if (uidAdopted) {
              for (; idx < uidDataSet.recordCount(); idx++) {
                Record uidRecord = uidDataSet.getRecord(idx);
                // The UID cursor matches on warehouse only. It stops at the first row of a later
                // warehouse.
                if (uidRecord.getField("WAREH_ID").getNumber().compareTo(warehId) >= 0) {
                  if (uidRecord.getField("WAREH_ID").getNumber().compareTo(warehId) != 0) {
                    break;
                  }
                  structureRecord = pebReceiptUIDSet.append();
                  structureRecord.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
                  structureRecord.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
                  structureRecord.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
                  structureRecord.post();
                }
              }
            }
          }

          // Posts the last point-encash receipt group.
          if (pebReceiptHeaderSet.recordCount() > 0) {
            deltaRecordSets = new DeltaRecordSet[] {
                              new DeltaRecordSet(),
                              new DeltaRecordSet(), new DeltaRecordSet(),
                              new DeltaRecordSet(),
                              uidAdopted ? new DeltaRecordSet() : null
            };
            RecordSetHelper.saveToDeltaRecordSet(pebReceiptHeaderSet, deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(pebReceiptLineSet, deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(pebReceiptLotSet, deltaRecordSets[2]);
            RecordSetHelper.saveToDeltaRecordSet(pebReceiptSerialSet, deltaRecordSets[3]);
            if (uidAdopted) {
              RecordSetHelper.saveToDeltaRecordSet(pebReceiptUIDSet, deltaRecordSets[4]);
            }

            VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
            if (!receiptNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                     (VariantHolder) new VariantHolder<Throwable>(), error) ||
                !receiptNoteHome.confirm(pkHolderL.value, null, error) ||
                !receiptNoteHome.receive(pkHolderL.value, null, error)) {
              throw new Exception(error.value);
            }
            // Only the last posted point-encash receipt number is kept, unlike the RLB notes,
            // which mark multiples with "...".
            pebReceiptNoteNum = (String) pkHolderL.value[1];
          }

          //GDN for the goods given out on point encash bills
          statement.prepare(
              "SELECT X.WAREH_ID, X.PROD_ID, X.QTY, Y.LOC_ADOPTED, Y.DELIV_LOC_ID AS LOC_ID, Z.PROD_CLS_ID, Z2.LST_PRICE " +
              "FROM (((SELECT A.WAREH_ID, A.PROD_ID, SUM(A.QTY) AS QTY " +
              "FROM (SELECT $IIF$(B.SHOP_TYPE = 'ML', $IIF$(A.COUNTER_ID IS NULL, A.SHOP_ID, A.COUNTER_ID), A.SHOP_ID) AS WAREH_ID, " +
              "A.PROD_ID, B.FSCL_DATE, B.PROGRESS, A.QTY " +
              "FROM (PEB_DTL A INNER JOIN PEB B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) " +
              "WHERE A.SHOP_ID = :SHOP_ID AND " +
              (counterId == null ? "" : "A.COUNTER_ID = :COUNTER_ID AND ") +
              "B.FSCL_DATE = :FSCL_DATE AND " +
              "B.PROGRESS = :PROGRESS AND A.QTY > 0" +
              ") A " +
              "GROUP BY A.WAREH_ID, A.PROD_ID) X " +
              "INNER JOIN WAREH Y ON (X.WAREH_ID = Y.WAREH_ID)) " +
              "INNER JOIN PRODUCT Z ON (X.PROD_ID = Z.PROD_ID)) " +
              "INNER JOIN PROD_CLS Z2 ON (Z.PROD_CLS_ID = Z2.PROD_CLS_ID) " +
              "ORDER BY X.WAREH_ID, Z.PROD_CLS_ID, X.PROD_ID");
          // The delivery rows mirror the receipt rows, with positive sums and the warehouse's
          // DELIV_LOC_ID as the location.
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "PI");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          dataSet.clear();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
          uidDataSet.clear();
          if (uidAdopted) {
            // Delivery UID rows are read with the warehouse's receive location. That column feeds
            // only LOC_ID, which the UID loop does not use.
            statement.prepare(
                "SELECT X.WAREH_ID, X.PROD_ID, X.PROD_UID, Y.LOC_ADOPTED, Y.RCV_LOC_ID AS LOC_ID, X.QTY " +
                "FROM (SELECT A.WAREH_ID, A.PROD_ID, A.PROD_UID, SUM(A.QTY) AS QTY " +
                "FROM (SELECT $IIF$(B.SHOP_TYPE = 'ML', $IIF$(A.COUNTER_ID IS NULL, A.SHOP_ID, A.COUNTER_ID), A.SHOP_ID) AS WAREH_ID, " +
                "A.PROD_ID, C.PROD_UID, C.QTY " +
                "FROM (PEB_DTL A INNER JOIN PEB B ON (A.SHOP_ID = B.SHOP_ID AND A.PEB_NUM = B.PEB_NUM)) " +
                "INNER JOIN PEB_UID C ON (A.SHOP_ID = C.SHOP_ID AND A.PEB_NUM = C.PEB_NUM AND A.PROD_ID = C.PROD_ID) " +
                "WHERE A.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "A.COUNTER_ID = :COUNTER_ID AND ") +
                "B.FSCL_DATE = :FSCL_DATE AND " +
                "B.PROGRESS = :PROGRESS AND A.QTY > 0" +
                ") A " +
                "GROUP BY A.WAREH_ID, A.PROD_ID, A.PROD_UID) X " +
                "INNER JOIN WAREH Y ON (X.WAREH_ID = Y.WAREH_ID) " +
                "ORDER BY X.WAREH_ID, X.PROD_ID, X.PROD_UID");
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setString("PROGRESS", "PI");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), uidDataSet);
          }

          structuresHolder.value = new
              RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(),
              new RecordSet(), new RecordSet()};
          // The holder is refilled with the delivery note structure for the point-encash
          // deliveries.
          if (!deliveryNoteHome.getStructure((VariantHolder) structuresHolder, error)) {
            throw new Exception(error.value);
          }
          RecordSet pebDeliveryHeaderSet = structuresHolder.value[0];
          RecordSet pebDeliveryLineSet = structuresHolder.value[1];
          RecordSet pebDeliveryLotSet = structuresHolder.value[2];
          RecordSet pebDeliverySerialSet = structuresHolder.value[3];
          RecordSet pebDeliveryUIDSet = structuresHolder.value[4];
          prevWarehId = null;
          idx = 0;

          for (int i = 0; i < dataSet.recordCount(); i++) {
            dataRecord = dataSet.getRecord(i);
            warehId = dataRecord.getField("WAREH_ID").getNumber();
            locAdopted = dataRecord.getField("LOC_ADOPTED").getString();
            locId = BoolStr.getBoolean(locAdopted) ? dataRecord.getField("LOC_ID").getNumber() : null;
            prodId = dataRecord.getField("PROD_ID").getNumber();
            prodClsId = dataRecord.getField("PROD_CLS_ID").getNumber();
            lstPrice = dataRecord.getField("LST_PRICE").getNumber();
            qty = dataRecord.getField("QTY").getNumber();
            // A location-adopting warehouse without a delivery location, or with location 0, stops
            // the settle with MSG_DELV_LOC_ID_HAS_NOT_BEEN_SET.
            if (BoolStr.getBoolean(locAdopted) &&
                (locId == null || locId.compareTo(BigDecimal.ZERO) == 0)) {
              throw new Exception(messages.getString("MSG_DELV_LOC_ID_HAS_NOT_BEEN_SET"));
            }

            // Delivery groups change only with the warehouse, as for point-encash receipts.
            if (prevWarehId == null) {
              isFirstInGroup = true;
            } else if (prevWarehId.compareTo(warehId) != 0) {
              isFirstInGroup = true;

              deltaRecordSets = new DeltaRecordSet[] {
                                new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(),
                                uidAdopted ? new DeltaRecordSet() : null
              };
              RecordSetHelper.saveToDeltaRecordSet(pebDeliveryHeaderSet, deltaRecordSets[0]);
              RecordSetHelper.saveToDeltaRecordSet(pebDeliveryLineSet, deltaRecordSets[1]);
              RecordSetHelper.saveToDeltaRecordSet(pebDeliveryLotSet, deltaRecordSets[2]);
              RecordSetHelper.saveToDeltaRecordSet(pebDeliverySerialSet, deltaRecordSets[3]);
              if (uidAdopted) {
                RecordSetHelper.saveToDeltaRecordSet(pebDeliveryUIDSet, deltaRecordSets[4]);
              }

              VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
              if (!deliveryNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                        (VariantHolder) new VariantHolder<Throwable>(), error) ||
                  !deliveryNoteHome.confirm(pkHolderL.value, null, error) ||
                  !deliveryNoteHome.deliver(pkHolderL.value, null, error)) {
                throw new Exception(error.value);
              }
            }

            if (isFirstInGroup) {
              BigDecimal nUnitId = shopOwnerId;
              if (shopType.equals("ML")) {
                statement.prepare(
                    "SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                statement.setBigDecimal("WAREH_ID", warehId);
                rs = statement.executeQuery();
                if (rs.next()) {
                  nUnitId = rs.getBigDecimal("OWNER_ID");
                }
                rs.close();
                WaiterFactory.getSession().getContext().registerTopic(
                    "OWNER_ID", nUnitId);
              }

              isFirstInGroup = false;
              prevWarehId = warehId;
              pebDeliveryHeaderSet.clear();
              pebDeliveryLineSet.clear();
              pebDeliveryLotSet.clear();
              pebDeliverySerialSet.clear();
              pebDeliveryUIDSet.clear();

              structureRecord = pebDeliveryHeaderSet.append();
              structureRecord.getField("UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_UNIT_ID").setNumber(nUnitId);
              structureRecord.getField("FSCL_DATE").setDate(fsclDate);
              structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
              structureRecord.getField("WAREH_ID").setNumber(warehId);
              structureRecord.getField("LOC_ADOPTED").setString(locAdopted);
              if (BoolStr.getBoolean(locAdopted)) {
                structureRecord.getField("LOC_ID").setNumber(locId);
              }
              structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
              structureRecord.getField("BXI_ENABLED").setString("F");
              structureRecord.getField("BOX_REQD").setString("F");
              structureRecord.getField("BOX_SCHD").setString("F");
              structureRecord.getField("PICK_REQD").setString("F");
              structureRecord.getField("RCK_REQD").setString("F");
              structureRecord.getField("VEH_REQD").setString("F");
              structureRecord.getField("CNSN_REQD").setString("F");
              // Point-encash deliveries use IS_CMS alone to choose between "SELL" and "RETL".
              structureRecord.getField("DELIV_MODE").setString(isCms ? "SELL" : "RETL");
              structureRecord.getField("SRC_DOC_TYPE").setString("PEB");
              structureRecord.getField("FSCL_DATE_APTD").setString("T");
              structureRecord.post();
            }

            structureRecord = pebDeliveryLineSet.append();
            structureRecord.getField("PROD_ID").setNumber(prodId);
            BigDecimal unitPrice = BigDecimal.ZERO;
            BigDecimal lineDiscRate = BigDecimal.ONE;
            BigDecimal finalPrice = BigDecimal.ZERO;
            if (priceSource.equals("TP")) {
              unitPrice = lstPrice;
              if (unitPrice == null) {
                unitPrice = BigDecimal.ZERO;
              }
              lineDiscRate = BigDecimal.ONE;
              finalPrice = unitPrice;
            } else if (priceSource.equals("RP")) {
              // Prices are looked up per product class with the codes "PB" and shop, as on the
              // receipt side.
              if (!retailPriceHome.get(shopOwnerId, shopId, "PB", prodClsId, priceHolder, error)) {
                throw new Exception(error.value);
              }
              unitPrice = priceHolder.value.unitPrice;
              lineDiscRate = priceHolder.value.discountRate;
              finalPrice = priceHolder.value.finalPrice;
            } else if (priceSource.equals("UC")) {
              // The cost comes from the fiscal unit read at the start, with Global.GLOBAL_ID as
              // the second argument.
              if (!stockCostHome.getByUnit(fsclUnitId, Global.GLOBAL_ID, prodClsId, costHolder, error)) {
                throw new Exception(error.value);
              }
              unitPrice = costHolder.value;
              lineDiscRate = BigDecimal.ONE;
              finalPrice = unitPrice;
            }
            structureRecord.getField("UNIT_PRICE").setNumber(unitPrice);
            structureRecord.getField("DISC_RATE").setNumber(lineDiscRate);
            structureRecord.getField("FNL_PRICE").setNumber(finalPrice);
            structureRecord.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
            structureRecord.getField("EXPD_QTY").setNumber(qty);
            structureRecord.getField("QTY").setNumber(qty);
            // The value is the final price times quantity, rounded to 2 places, with zero tax.
            structureRecord.getField("VAL").setNumber(finalPrice.multiply(qty).setScale(2,
                BigDecimal.ROUND_HALF_UP));
            structureRecord.getField("TAX").setNumber(BigDecimal.ZERO);
            structureRecord.post();

            if (uidAdopted) {
              for (; idx < uidDataSet.recordCount(); idx++) {
                Record uidRecord = uidDataSet.getRecord(idx);
                if (uidRecord.getField("WAREH_ID").getNumber().compareTo(warehId) >= 0) {
                  if (uidRecord.getField("WAREH_ID").getNumber().compareTo(warehId) != 0) {
                    break;
                  }
                  structureRecord = pebDeliveryUIDSet.append();
                  structureRecord.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
                  structureRecord.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
                  structureRecord.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
                  structureRecord.post();
                }
              }
            }
          }

          // Posts the last point-encash delivery group.
          if (pebDeliveryHeaderSet.recordCount() > 0) {
            deltaRecordSets = new DeltaRecordSet[] {
                              new DeltaRecordSet(),
                              new DeltaRecordSet(), new DeltaRecordSet(),
                              new DeltaRecordSet(),
                              uidAdopted ? new DeltaRecordSet() : null
            };
            RecordSetHelper.saveToDeltaRecordSet(pebDeliveryHeaderSet, deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(pebDeliveryLineSet, deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(pebDeliveryLotSet, deltaRecordSets[2]);
            RecordSetHelper.saveToDeltaRecordSet(pebDeliverySerialSet, deltaRecordSets[3]);
            if (uidAdopted) {
              RecordSetHelper.saveToDeltaRecordSet(pebDeliveryUIDSet, deltaRecordSets[4]);
            }

            VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
            if (!deliveryNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                      (VariantHolder) new VariantHolder<Throwable>(), error) ||
                !deliveryNoteHome.confirm(pkHolderL.value, null, error) ||
                !deliveryNoteHome.deliver(pkHolderL.value, null, error)) {
              throw new Exception(error.value);
            }
            // Only the last posted point-encash delivery number is kept.
            pebDeliveryNoteNum = (String) pkHolderL.value[1];
          }

          //GRN for the customer return orders received in the shop
          statement.prepare(
              "SELECT RCV_UNIT_ID, CRO_NUM FROM CRO " +
              "WHERE RCV_WAREH_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS");
          // On a counter settle, return orders are found by the counter as receiving warehouse.
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.setString("PROGRESS", "PI");
          RecordSet croSet = new RecordSet();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), croSet);
          // Each return order is released before its goods are received on the single receipt
          // below.
          for (int i = 0; i < croSet.recordCount(); i++) {
            BigDecimal rcvUnitId = croSet.getRecord(i).getField("RCV_UNIT_ID").getNumber();
            String croNum = croSet.getRecord(i).getField("CRO_NUM").getString();
            // Each CRO's pending stock was registered twice, under the global id and under the
            // receiving unit. Both entries are removed before the goods are received.
            if (!stockHome.deregisterPending(counterId != null ? counterId : shopId, "EP", "CRO", Global.GLOBAL_ID, croNum, error)) {
              throw new Exception(error.value);
            }
            if (!stockHome.deregisterPending(counterId != null ? counterId : shopId, "EP", "CRO", rcvUnitId, croNum, error)) {
              throw new Exception(error.value);
            }
          }
          // With settle-base values, rows are summed per bill first so that each bill's STL_TH_VAL
          // is counted once, then summed again per product. Only stock-tracked classes are
          // included.
          if (useSettleValWithoutDiscount) {
            // The inner query sums each return order's lines separately, so its STL_TH_VAL is
            // added once per product and order before the outer sum per product.
            statement.prepare("SELECT A.PROD_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL, SUM(A.STL_TH_VAL) AS TH_VAL FROM (((SELECT A.PROD_ID, SUM(A.RCV_QTY) AS QTY, SUM(A.RCV_VAL) AS VAL, B.CRO_NUM, B.STL_TH_VAL FROM (CRO_DTL A INNER JOIN CRO B ON (A.CRO_NUM = B.CRO_NUM)) WHERE B.RCV_WAREH_ID = :SHOP_ID AND B.FSCL_DATE = :FSCL_DATE AND B.PROGRESS = :PROGRESS GROUP BY A.PROD_ID, B.CRO_NUM, B.STL_TH_VAL)A INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) WHERE F.STK_ADOPTED = :STK_ADOPTED GROUP BY A.PROD_ID ORDER BY A.PROD_ID");
          } else {
            // Without settle-base values the received lines are summed straight per product.
            statement.prepare("SELECT A.PROD_ID, SUM(A.RCV_QTY) AS QTY, SUM(A.RCV_VAL) AS VAL FROM (((CRO_DTL A INNER JOIN CRO B ON (A.CRO_NUM = B.CRO_NUM)) INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) WHERE B.RCV_WAREH_ID = :SHOP_ID AND B.FSCL_DATE = :FSCL_DATE AND B.PROGRESS = :PROGRESS AND F.STK_ADOPTED = :STK_ADOPTED GROUP BY A.PROD_ID ORDER BY A.PROD_ID");
          }
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.setString("PROGRESS", "PI");
          // STK_ADOPTED "T" keeps only classes that track stock, so other goods on these orders
          // get no receipt line.
          statement.setString("STK_ADOPTED", "T");
          dataSet.clear();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
          // All returned CRO goods go on one receipt into the settled warehouse (the counter's on a
          // counter settle) at its receive location.
          if (dataSet.recordCount() > 0) {
            // The receipt belongs to the shop owner, or to the parent's owner on a counter settle.
            BigDecimal nUnitId = shopOwnerId;
            // When the warehouse row is missing, location use defaults to "F" and no location is
            // set.
            String warehLocAdopted = "F";
            BigDecimal warehLocId = null;
            statement.prepare("SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
            statement.setBigDecimal("WAREH_ID", counterId != null ? counterId : shopId);
            rs = statement.executeQuery();
            if (rs.next()) {
              warehLocAdopted = rs.getString("LOC_ADOPTED");
              warehLocId = rs.getBigDecimal("RCV_LOC_ID");
            }
            rs.close();
            // A location-adopting warehouse without a receive location, or with location 0, stops
            // the settle.
            if (BoolStr.getBoolean(warehLocAdopted) &&
                (warehLocId == null || warehLocId.compareTo(BigDecimal.ZERO) == 0)) {
              throw new Exception(messages.getString("MSG_RCV_LOC_ID_HAS_NOT_BEEN_SET"));
            }
            // The UID rows use the same warehouse, date, progress and stock filters as the lines,
            // without grouping.
            if (uidAdopted) {
              statement.prepare("SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM (((CRO_UID A INNER JOIN CRO B ON (A.CRO_NUM = B.CRO_NUM)) INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) WHERE B.RCV_WAREH_ID = :SHOP_ID AND B.FSCL_DATE = :FSCL_DATE AND B.PROGRESS = :PROGRESS AND F.STK_ADOPTED = :STK_ADOPTED ORDER BY A.PROD_UID");
              statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
              statement.setString("PROGRESS", "PI");
              statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
              statement.setString("STK_ADOPTED", "T");
              uidDataSet.clear();
              RecordSetHelper.loadFromResultSet(statement.executeQuery(), uidDataSet);
            }
            // OWNER_ID is reset to the shop owner, because the loops above may have left it on a
            // counter's owner.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", nUnitId);
            structuresHolder.value = new
                RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(),
                new RecordSet(), new RecordSet()};
            if (!receiptNoteHome.getStructure((VariantHolder) structuresHolder, error)) {
              throw new Exception(error.value);
            }
            RecordSet croReceiptHeaderSet = structuresHolder.value[0];
            RecordSet croReceiptLineSet = structuresHolder.value[1];
            RecordSet croReceiptLotSet = structuresHolder.value[2];
            RecordSet croReceiptSerialSet = structuresHolder.value[3];
            RecordSet croReceiptUIDSet = structuresHolder.value[4];

            structureRecord = croReceiptHeaderSet.append();
            // This header sets UNIT_ID only, unlike the grouped notes, which also set
            // FSCL_UNIT_ID.
            structureRecord.getField("UNIT_ID").setNumber(nUnitId);
            structureRecord.getField("FSCL_DATE").setDate(fsclDate);
            structureRecord.getField("WAREH_ID").setNumber(counterId != null ? counterId : shopId);
            structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
            // DELIV_UNIT_ID and DELIV_WAREH_ID are set to null explicitly, so the receipt has no
            // delivering counterpart.
            structureRecord.getField("DELIV_UNIT_ID").setNumber(null);
            structureRecord.getField("DELIV_WAREH_ID").setNumber(null);
            structureRecord.getField("LOC_ADOPTED").setString(warehLocAdopted);
            if (BoolStr.getBoolean(warehLocAdopted)) {
              structureRecord.getField("LOC_ID").setNumber(warehLocId);
            }
            structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
            structureRecord.getField("BXI_ENABLED").setString("F");
            structureRecord.getField("BOX_REQD").setString("F");
            structureRecord.getField("BOX_SCHD").setString("F");
            structureRecord.getField("ACPT_REQD").setString("F");
            structureRecord.getField("PA_REQD").setString("F");
            structureRecord.getField("RCV_MODE").setString(isCms ? "SLRT" : "RTRT");
            structureRecord.getField("SRC_DOC_TYPE").setString("CRO");
            structureRecord.getField("FSCL_DATE_APTD").setString("T");
            structureRecord.post();

            // One receipt line is made per product, with its summed quantity and value.
            for (int i = 0; i < dataSet.recordCount(); i++) {
              dataRecord = dataSet.getRecord(i);
              prodId = dataRecord.getField("PROD_ID").getNumber();
              qty = dataRecord.getField("QTY").getNumber();
              val = dataRecord.getField("VAL").getNumber();
              BigDecimal lineDiscRate = BigDecimal.ONE;
              if (useSettleValWithoutDiscount) {
                BigDecimal thVal = dataRecord.getField("TH_VAL").getNumber();
                // The line rate is the settle-base value over the received value, rounded to 4
                // places. If either value is zero, the rate stays 1.
                if (val.compareTo(BigDecimal.ZERO) != 0 && thVal.compareTo(BigDecimal.ZERO) != 0) {
                  // For example, VAL 200 with TH_VAL 180 gives a line rate of 0.9000.
                  lineDiscRate = thVal.divide(val, 4, BigDecimal.ROUND_HALF_UP);
                }
              }
              // A zero quantity gives a unit price of 0 instead of a division error.
              BigDecimal unitPrice = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                  : val.divide(qty, 4, BigDecimal.ROUND_HALF_UP);
              // Tax here is computed in BigDecimal: val * r / (1 + r), rounded to 2 places.
              BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2,
                  BigDecimal.ROUND_HALF_UP);
              structureRecord = croReceiptLineSet.append();
              structureRecord.getField("PROD_ID").setNumber(prodId);
              structureRecord.getField("UNIT_PRICE").setNumber(unitPrice);
              structureRecord.getField("DISC_RATE").setNumber(lineDiscRate);
              // FNL_PRICE is the unit price times the line rate and is not rounded.
              structureRecord.getField("FNL_PRICE").setNumber(unitPrice.multiply(lineDiscRate));
              structureRecord.getField("TAX_RATE").setNumber(taxRate);
              structureRecord.getField("EXPD_QTY").setNumber(qty);
              structureRecord.getField("QTY").setNumber(qty);
              structureRecord.getField("VAL").setNumber(val);
              structureRecord.getField("TAX").setNumber(tax);
              structureRecord.post();
            }

            if (uidAdopted) {
              // Every UID row found for the return orders goes on the one receipt, without
              // matching to lines.
              for (int i = 0; i < uidDataSet.recordCount(); i++) {
                Record uidRecord = uidDataSet.getRecord(i);
                structureRecord = croReceiptUIDSet.append();
                structureRecord.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
                structureRecord.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
                structureRecord.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
                structureRecord.post();
              }
            }
            deltaRecordSets = new DeltaRecordSet[] {
                              new DeltaRecordSet(),
                              new DeltaRecordSet(), new DeltaRecordSet(),
                              new DeltaRecordSet(),
                              uidAdopted ? new DeltaRecordSet() : null
            };
            RecordSetHelper.saveToDeltaRecordSet(croReceiptHeaderSet, deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(croReceiptLineSet, deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(croReceiptLotSet, deltaRecordSets[2]);
            RecordSetHelper.saveToDeltaRecordSet(croReceiptSerialSet, deltaRecordSets[3]);
            if (uidAdopted) {
              RecordSetHelper.saveToDeltaRecordSet(croReceiptUIDSet, deltaRecordSets[4]);
            }
            VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
            // A single receipt for all return orders is added, confirmed and received; any false
            // return ends the settle.
            if (!receiptNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                     (VariantHolder) new VariantHolder<Throwable>(), error) ||
                !receiptNoteHome.confirm(pkHolderL.value, null, error) ||
                !receiptNoteHome.receive(pkHolderL.value, null, error)) {
              throw new Exception(error.value);
            }
          }

          //GDN for the customer delivery orders delivered from the shop
          statement.prepare(
              "SELECT DELIV_UNIT_ID, CDO_NUM FROM CDO " +
              "WHERE DELIV_WAREH_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS");
          // On a counter settle, customer delivery orders are found by the counter as delivering
          // warehouse.
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.setString("PROGRESS", "PI");
          RecordSet cdoSet = new RecordSet();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), cdoSet);
          // Each delivery order is released before the single delivery note below is posted.
          for (int i = 0; i < cdoSet.recordCount(); i++) {
            BigDecimal delivUnitId = cdoSet.getRecord(i).getField("DELIV_UNIT_ID").getNumber();
            String cdoNum = cdoSet.getRecord(i).getField("CDO_NUM").getString();
            // This mirrors the CRO block: both pending registrations of each CDO are removed
            // before one delivery note is posted from the shop warehouse.
            if (!stockHome.deregisterPending(counterId != null ? counterId : shopId, "CM", "CDO", Global.GLOBAL_ID, cdoNum, error)) {
              throw new Exception(error.value);
            }
            if (!stockHome.deregisterPending(counterId != null ? counterId : shopId, "CM", "CDO", delivUnitId, cdoNum, error)) {
              throw new Exception(error.value);
            }
          }
          if (useSettleValWithoutDiscount) {
            // The inner query sums each delivery order's lines separately, so each order's
            // STL_TH_VAL is counted once per product.
            statement.prepare("SELECT A.PROD_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL, SUM(A.STL_TH_VAL) AS TH_VAL FROM (((SELECT A.PROD_ID, SUM(A.DELIV_QTY) AS QTY, SUM(A.DELIV_VAL) AS VAL, B.CDO_NUM, B.STL_TH_VAL FROM (CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) WHERE B.DELIV_WAREH_ID = :SHOP_ID AND B.FSCL_DATE = :FSCL_DATE AND B.PROGRESS = :PROGRESS GROUP BY A.PROD_ID, B.CDO_NUM, B.STL_TH_VAL)A INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) WHERE F.STK_ADOPTED = :STK_ADOPTED GROUP BY A.PROD_ID ORDER BY A.PROD_ID");
          } else {
            statement.prepare("SELECT A.PROD_ID, SUM(A.DELIV_QTY) AS QTY, SUM(A.DELIV_VAL) AS VAL FROM (((CDO_DTL A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) WHERE B.DELIV_WAREH_ID = :SHOP_ID AND B.FSCL_DATE = :FSCL_DATE AND B.PROGRESS = :PROGRESS AND F.STK_ADOPTED = :STK_ADOPTED GROUP BY A.PROD_ID ORDER BY A.PROD_ID");
          }
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.setString("PROGRESS", "PI");
          statement.setString("STK_ADOPTED", "T");
          dataSet.clear();
          RecordSetHelper.loadFromResultSet(statement.executeQuery(), dataSet);
          // No delivery note is posted when no stock-tracked lines were found.
          if (dataSet.recordCount() > 0) {
            BigDecimal nUnitId = shopOwnerId;
            String warehLocAdopted = "F";
            BigDecimal warehLocId = null;
            // The delivery location comes from the warehouse's DELIV_LOC_ID, and missing rows
            // default to no locations.
            statement.prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
            statement.setBigDecimal("WAREH_ID", counterId != null ? counterId : shopId);
            rs = statement.executeQuery();
            if (rs.next()) {
              warehLocAdopted = rs.getString("LOC_ADOPTED");
              warehLocId = rs.getBigDecimal("DELIV_LOC_ID");
            }
            rs.close();
            if (BoolStr.getBoolean(warehLocAdopted) &&
                (warehLocId == null || warehLocId.compareTo(BigDecimal.ZERO) == 0)) {
              throw new Exception(messages.getString("MSG_DELV_LOC_ID_HAS_NOT_BEEN_SET"));
            }
            if (uidAdopted) {
              statement.prepare("SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM (((CDO_UID A INNER JOIN CDO B ON (A.CDO_NUM = B.CDO_NUM)) INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) WHERE B.DELIV_WAREH_ID = :SHOP_ID AND B.FSCL_DATE = :FSCL_DATE AND B.PROGRESS = :PROGRESS AND F.STK_ADOPTED = :STK_ADOPTED ORDER BY A.PROD_UID");
              statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
              statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
              statement.setString("PROGRESS", "PI");
              statement.setString("STK_ADOPTED", "T");
              uidDataSet.clear();
              RecordSetHelper.loadFromResultSet(statement.executeQuery(), uidDataSet);
            }
            // OWNER_ID is set to the shop owner before the delivery service runs.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", nUnitId);
            structuresHolder.value = new
                RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet(),
                new RecordSet(), new RecordSet()};
            if (!deliveryNoteHome.getStructure((VariantHolder) structuresHolder, error)) {
              throw new Exception(error.value);
            }
            RecordSet cdoDeliveryHeaderSet = structuresHolder.value[0];
            RecordSet cdoDeliveryLineSet = structuresHolder.value[1];
            RecordSet cdoDeliveryLotSet = structuresHolder.value[2];
            RecordSet cdoDeliverySerialSet = structuresHolder.value[3];
            RecordSet cdoDeliveryUIDSet = structuresHolder.value[4];

            structureRecord = cdoDeliveryHeaderSet.append();
            structureRecord.getField("UNIT_ID").setNumber(nUnitId);
            structureRecord.getField("FSCL_DATE").setDate(fsclDate);
            structureRecord.getField("WAREH_ID").setNumber(counterId != null ? counterId : shopId);
            structureRecord.getField("SRC_DOC_UNIT_ID").setNumber(shopOwnerId);
            // RCV_UNIT_ID and RCV_WAREH_ID are set to null, so the delivery has no receiving
            // counterpart.
            structureRecord.getField("RCV_UNIT_ID").setNumber(null);
            structureRecord.getField("RCV_WAREH_ID").setNumber(null);
            structureRecord.getField("LOC_ADOPTED").setString(warehLocAdopted);
            if (BoolStr.getBoolean(warehLocAdopted)) {
              structureRecord.getField("LOC_ID").setNumber(warehLocId);
            }
            structureRecord.getField("UID_ADOPTED").setString(BoolStr.getString(uidAdopted));
            structureRecord.getField("BXI_ENABLED").setString("F");
            structureRecord.getField("BOX_REQD").setString("F");
            structureRecord.getField("BOX_SCHD").setString("F");
            structureRecord.getField("PICK_REQD").setString("F");
            structureRecord.getField("RCK_REQD").setString("F");
            structureRecord.getField("VEH_REQD").setString("F");
            structureRecord.getField("CNSN_REQD").setString("F");
            // The delivery mode follows IS_CMS only, as for the point-encash deliveries.
            structureRecord.getField("DELIV_MODE").setString(isCms ? "SELL" : "RETL");
            structureRecord.getField("SRC_DOC_TYPE").setString("CDO");
            structureRecord.getField("FSCL_DATE_APTD").setString("T");
            structureRecord.post();

            for (int i = 0; i < dataSet.recordCount(); i++) {
              dataRecord = dataSet.getRecord(i);
              prodId = dataRecord.getField("PROD_ID").getNumber();
              qty = dataRecord.getField("QTY").getNumber();
              val = dataRecord.getField("VAL").getNumber();
              // A zero quantity gives a unit price of 0 instead of a division error.
              BigDecimal unitPrice = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                  : val.divide(qty, 4, BigDecimal.ROUND_HALF_UP);
              BigDecimal tax = val.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 2,
                  BigDecimal.ROUND_HALF_UP);
              // The settle-base rate applies only when both values are non-zero; otherwise the
              // line rate is 1.
              BigDecimal lineDiscRate = BigDecimal.ONE;
              if (useSettleValWithoutDiscount) {
                BigDecimal thVal = dataRecord.getField("TH_VAL").getNumber();
                if (val.compareTo(BigDecimal.ZERO) != 0 && thVal.compareTo(BigDecimal.ZERO) != 0) {
                  lineDiscRate = thVal.divide(val, 4, BigDecimal.ROUND_HALF_UP);
                }
              }
              structureRecord = cdoDeliveryLineSet.append();
              structureRecord.getField("PROD_ID").setNumber(prodId);
              structureRecord.getField("UNIT_PRICE").setNumber(unitPrice);
              structureRecord.getField("DISC_RATE").setNumber(lineDiscRate);
              structureRecord.getField("FNL_PRICE").setNumber(unitPrice.multiply(lineDiscRate));
              structureRecord.getField("TAX_RATE").setNumber(taxRate);
              structureRecord.getField("EXPD_QTY").setNumber(qty);
              structureRecord.getField("QTY").setNumber(qty);
              structureRecord.getField("VAL").setNumber(val);
              structureRecord.getField("TAX").setNumber(tax);
              structureRecord.post();
            }

            if (uidAdopted) {
              for (int i = 0; i < uidDataSet.recordCount(); i++) {
                Record uidRecord = uidDataSet.getRecord(i);
                structureRecord = cdoDeliveryUIDSet.append();
                structureRecord.getField("PROD_UID").setString(uidRecord.getField("PROD_UID").getString());
                structureRecord.getField("PROD_ID").setNumber(uidRecord.getField("PROD_ID").getNumber());
                structureRecord.getField("QTY").setNumber(uidRecord.getField("QTY").getNumber());
                structureRecord.post();
              }
            }
            deltaRecordSets = new DeltaRecordSet[] {
                              new DeltaRecordSet(),
                              new DeltaRecordSet(), new DeltaRecordSet(),
                              new DeltaRecordSet(),
                              uidAdopted ? new DeltaRecordSet() : null
            };
            RecordSetHelper.saveToDeltaRecordSet(cdoDeliveryHeaderSet, deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(cdoDeliveryLineSet, deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(cdoDeliveryLotSet, deltaRecordSets[2]);
            RecordSetHelper.saveToDeltaRecordSet(cdoDeliverySerialSet, deltaRecordSets[3]);
            if (uidAdopted) {
              RecordSetHelper.saveToDeltaRecordSet(cdoDeliveryUIDSet, deltaRecordSets[4]);
            }
            VariantHolder<Object[]> pkHolderL = new VariantHolder<Object[]>();
            // A single delivery for all customer delivery orders is added, confirmed and
            // delivered.
            if (!deliveryNoteHome.add(null, deltaRecordSets, (VariantHolder) pkHolderL,
                                      (VariantHolder) new VariantHolder<Throwable>(), error) ||
                !deliveryNoteHome.confirm(pkHolderL.value, null, error) ||
                !deliveryNoteHome.deliver(pkHolderL.value, null, error)) {
              throw new Exception(error.value);
            }
          }

          //book the cash income of the counter department
          if (ctDep) {
            // Excluded payment modes are given as ';'-separated codes. Each code must resolve, or
            // the settle fails. The ids are joined into an IN list that is built directly into the
            // SQL.
            String excludedPayModeIds = "";
            // An empty parameter means that no payment modes are excluded.
            String excludedPayModes = parameterHome.getValue("SHOP_CASH_EXCLUDED_PAY_MODES");
            if (excludedPayModes.length() > 0) {
              String[] payModeCodes = excludedPayModes.split(";");
              VariantHolder<RecordSet[]> payModeHolder = new VariantHolder<RecordSet[]>();
              payModeHolder.value = new RecordSet[2];
              payModeHolder.value[0] = new RecordSet();
              PaymentModeHome paymentModeHome = WaiterFactory.getWaiter(PaymentModeHome.class);
              for (int i = 0; i < payModeCodes.length; i++) {
                // get fills payModeHolder.value[0] for the code, and the first record's
                // PAY_MODE_ID is taken.
                if (!paymentModeHome.get(payModeCodes[i], (VariantHolder) payModeHolder, error)) {
                  throw new Exception(error.value);
                }
                BigDecimal payModeId = payModeHolder.value[0].getRecord(0)
                    .getField("PAY_MODE_ID").getNumber();
                if (excludedPayModeIds.length() > 0) {
                  excludedPayModeIds += ",";
                }
                // For example, two codes that resolve to ids 7 and 9 give the list "7,9".
                excludedPayModeIds += payModeId;
              }
            }
            ShopCashBookerHome cashBookerHome = WaiterFactory.getWaiter(ShopCashBookerHome.class);
            PatternedCodeTable cfCodeTable = new PatternedCodeTable(
                parameterHome.getValue("SHOP_SETTLE_CF_CODE_FORMULA"));
            // get returns the cash-flow code set for "RLB", or null when none is set.
            String rlbCfCode = cfCodeTable.get(new String[]{"RLB"}, null);
            // Payments are summed per currency using ORG_PAY_VAL, leaving out the excluded modes.
            statement.prepare(
                "SELECT B.CURR_ID, SUM(B.ORG_PAY_VAL) AS TTL_PAY_VAL " +
                "FROM (RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) " +
                "WHERE A.SHOP_ID = :SHOP_ID AND " +
                (counterId == null ? "" : "A.COUNTER_ID = :COUNTER_ID AND ") +
                "A.FSCL_DATE = :FSCL_DATE " +
                "AND A.PROGRESS = :PROGRESS " +
                (excludedPayModeIds.length() > 0 ?
                 "AND B.PAY_MODE_ID NOT IN (" + excludedPayModeIds + ") " : "") +
                "GROUP BY B.CURR_ID ");
            statement.setBigDecimal("SHOP_ID", shopId);
            if (counterId != null) {
              statement.setBigDecimal("COUNTER_ID", counterId);
            }
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.setString("PROGRESS", "PI");
            RecordSet rlbCashSet = new RecordSet();
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rlbCashSet);
            // One balance update is made per currency with a non-zero total.
            for (int i = 0; i < rlbCashSet.recordCount(); i++) {
              BigDecimal ttlPayVal = rlbCashSet.getRecord(i).getField("TTL_PAY_VAL").getNumber();
              BigDecimal currId = rlbCashSet.getRecord(i).getField("CURR_ID").getNumber();
              // Zero totals are skipped. Each currency is booked separately under the cash-flow
              // code set for that document type.
              if (ttlPayVal.compareTo(BigDecimal.ZERO) != 0 &&
                  !cashBookerHome.updateBalance(shopOwnerId, shopId, fsclDate, "RLB", shopId, "*",
                                                currId, ttlPayVal, BigDecimal.ZERO, rlbCfCode, null, error)) {
                throw new Exception(error.value);
              }
            }
            // SCV, DPB and CPO belong to the shop as a whole, so they are booked only when a whole
            // shop is settled, not a single counter.
            if (counterId == null) {
              // Shop cash vouchers are booked with the code set for "SCV".
              String cfCode = cfCodeTable.get(new String[]{"SCV"}, null);
              statement.prepare(
                  "SELECT B.CURR_ID, SUM(B.ORG_PAY_VAL) AS TTL_PAY_VAL " +
                  "FROM (SCV A INNER JOIN SCV_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.SCV_NUM = B.SCV_NUM)) " +
                  "WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS " +
                  (excludedPayModeIds.length() > 0 ?
                   "AND B.PAY_MODE_ID NOT IN (" + excludedPayModeIds + ") " : "") +
                  "GROUP BY B.CURR_ID ");
              statement.setBigDecimal("SHOP_ID", shopId);
              statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
              statement.setString("PROGRESS", "PI");
              RecordSet cashSet = new RecordSet();
              RecordSetHelper.loadFromResultSet(statement.executeQuery(), cashSet);
              for (int i = 0; i < cashSet.recordCount(); i++) {
                BigDecimal ttlPayVal = cashSet.getRecord(i).getField("TTL_PAY_VAL").getNumber();
                BigDecimal currId = cashSet.getRecord(i).getField("CURR_ID").getNumber();
                if (ttlPayVal.compareTo(BigDecimal.ZERO) != 0 &&
                    !cashBookerHome.updateBalance(shopOwnerId, shopId, fsclDate, "SCV", shopId, "*",
                                                  currId, ttlPayVal, BigDecimal.ZERO, cfCode, null, error)) {
                  throw new Exception(error.value);
                }
              }
            }
            if (counterId == null) {
              // Deposit bills are booked with the code set for "DPB".
              String cfCode = cfCodeTable.get(new String[]{"DPB"}, null);
              statement.prepare(
                  "SELECT B.CURR_ID, SUM(B.ORG_PAY_VAL) AS TTL_PAY_VAL " +
                  "FROM (DPB A INNER JOIN DPB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.DPB_NUM = B.DPB_NUM)) " +
                  "WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS " +
                  (excludedPayModeIds.length() > 0 ?
                   "AND B.PAY_MODE_ID NOT IN (" + excludedPayModeIds + ") " : "") +
                  "GROUP BY B.CURR_ID ");
              statement.setBigDecimal("SHOP_ID", shopId);
              statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
              statement.setString("PROGRESS", "PI");
              RecordSet cashSet = new RecordSet();
              RecordSetHelper.loadFromResultSet(statement.executeQuery(), cashSet);
              for (int i = 0; i < cashSet.recordCount(); i++) {
                BigDecimal ttlPayVal = cashSet.getRecord(i).getField("TTL_PAY_VAL").getNumber();
                BigDecimal currId = cashSet.getRecord(i).getField("CURR_ID").getNumber();
                if (ttlPayVal.compareTo(BigDecimal.ZERO) != 0 &&
                    !cashBookerHome.updateBalance(shopOwnerId, shopId, fsclDate, "DPB", shopId, "*",
                                                  currId, ttlPayVal, BigDecimal.ZERO, cfCode, null, error)) {
                  throw new Exception(error.value);
                }
              }
            }
            if (counterId == null) {
              // CPO payments are joined on CPO_NUM alone and booked with the code set for "CPO".
              String cfCode = cfCodeTable.get(new String[]{"CPO"}, null);
              statement.prepare(
                  "SELECT B.CURR_ID, SUM(B.ORG_PAY_VAL) AS TTL_PAY_VAL " +
                  "FROM (CPO A INNER JOIN CPO_PAY B ON ( A.CPO_NUM = B.CPO_NUM)) " +
                  "WHERE A.SHOP_ID = :SHOP_ID AND A.FSCL_DATE = :FSCL_DATE AND A.PROGRESS = :PROGRESS " +
                  (excludedPayModeIds.length() > 0 ?
                   "AND B.PAY_MODE_ID NOT IN (" + excludedPayModeIds + ") " : "") +
                  "GROUP BY B.CURR_ID ");
              statement.setBigDecimal("SHOP_ID", shopId);
              statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
              statement.setString("PROGRESS", "PI");
              RecordSet cashSet = new RecordSet();
              RecordSetHelper.loadFromResultSet(statement.executeQuery(), cashSet);
              for (int i = 0; i < cashSet.recordCount(); i++) {
                BigDecimal ttlPayVal = cashSet.getRecord(i).getField("TTL_PAY_VAL").getNumber();
                BigDecimal currId = cashSet.getRecord(i).getField("CURR_ID").getNumber();
                if (ttlPayVal.compareTo(BigDecimal.ZERO) != 0 &&
                    !cashBookerHome.updateBalance(shopOwnerId, shopId, fsclDate, "CPO", shopId, "*",
                                                  currId, ttlPayVal, BigDecimal.ZERO, cfCode, null, error)) {
                  throw new Exception(error.value);
                }
              }
            }
          }

          // Bills move from "PI" to "PS" and record the first note number, followed by "..." when
          // several notes were posted. Only rows still at "PI" are touched.
          statement.prepare(
              "UPDATE RLB " +
              "SET PROGRESS = :NEW_PROGRESS, GDN_NUM = :GDN_NUM, GRN_NUM = :GRN_NUM " +
              "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS" +
              (counterId == null ? "" : " AND COUNTER_ID = :COUNTER_ID"));
          // On a counter settle, only that counter's bills move to "PS".
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "PI");
          statement.setString("NEW_PROGRESS", "PS");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          // The note numbers are empty strings when no note of that kind was posted.
          statement.setString("GDN_NUM", goodsDeliveryNoteNum);
          statement.setString("GRN_NUM", goodsReceiptNoteNum);
          statement.executeUpdate();

          statement.prepare(
              "UPDATE PEB " +
              "SET PROGRESS = :NEW_PROGRESS, GDN_NUM = :GDN_NUM, GRN_NUM = :GRN_NUM " +
              "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS" +
              (counterId == null ? "" : " AND COUNTER_ID = :COUNTER_ID"));
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setString("PROGRESS", "PI");
          statement.setString("NEW_PROGRESS", "PS");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          // PEB rows get the point-encash note numbers, which are the last ones posted, not the
          // first.
          statement.setString("GDN_NUM", pebDeliveryNoteNum);
          statement.setString("GRN_NUM", pebReceiptNoteNum);
          statement.executeUpdate();

          // CDO and CRO are matched by the counter id on a counter settle, as in the earlier
          // marking step.
          statement.prepare(
              "UPDATE CDO " +
              "SET PROGRESS = :NEW_PROGRESS " +
              "WHERE DELIV_WAREH_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS");
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setString("PROGRESS", "PI");
          statement.setString("NEW_PROGRESS", "PS");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.executeUpdate();

          statement.prepare(
              "UPDATE CRO " +
              "SET PROGRESS = :NEW_PROGRESS " +
              "WHERE RCV_WAREH_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS");
          statement.setBigDecimal("SHOP_ID", counterId != null ? counterId : shopId);
          statement.setString("PROGRESS", "PI");
          statement.setString("NEW_PROGRESS", "PS");
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          statement.executeUpdate();

          // CPO, SCV and DPB move to "PS" only on a whole-shop settle, matching their earlier
          // marking.
          if (counterId == null) {
            statement.prepare(
                "UPDATE CPO " +
                "SET PROGRESS = :NEW_PROGRESS " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS");
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setString("PROGRESS", "PI");
            statement.setString("NEW_PROGRESS", "PS");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.executeUpdate();
          }

          if (counterId == null) {
            statement.prepare(
                "UPDATE SCV " +
                "SET PROGRESS = :NEW_PROGRESS " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS");
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setString("PROGRESS", "PI");
            statement.setString("NEW_PROGRESS", "PS");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.executeUpdate();
          }

          if (counterId == null) {
            statement.prepare(
                "UPDATE DPB " +
                "SET PROGRESS = :NEW_PROGRESS " +
                "WHERE SHOP_ID = :SHOP_ID AND FSCL_DATE = :FSCL_DATE AND PROGRESS = :PROGRESS");
            statement.setBigDecimal("SHOP_ID", shopId);
            statement.setString("PROGRESS", "PI");
            statement.setString("NEW_PROGRESS", "PS");
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.executeUpdate();
          }

          // The total includes every bill of the date, whatever its progress. It is sent only in
          // the broadcast below.
          BigDecimal ttlSellVal = BigDecimal.ZERO;
          // The sum is taken over all of the date's bills, for the shop or the counter.
          statement.prepare(
              "SELECT SUM(TTL_VAL) AS TTL_SELL_VAL FROM RLB WHERE SHOP_ID = :SHOP_ID AND " +
              (counterId != null ? "COUNTER_ID = :COUNTER_ID AND " : "") +
              "FSCL_DATE = :FSCL_DATE");
          statement.setBigDecimal("SHOP_ID", shopId);
          if (counterId != null) {
            statement.setBigDecimal("COUNTER_ID", counterId);
          }
          statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
          rs = statement.executeQuery();
          if (rs.next()) {
            // SUM over no rows is null, so ttlSellVal can be null when it is broadcast.
            ttlSellVal = rs.getBigDecimal("TTL_SELL_VAL");
          }
          rs.close();
          // The shared statement is closed here, before the broadcast, the audit and the hooks.
          statement.close();

          // The broadcast names the settled unit (the counter, or the shop), its code, the
          // formatted date and the sales total, on behalf of the caller's owner.
          WaiterFactory.getWaiter(SysMessageHome.class)
              .broadcast("SHOP_SETTLED", callerOwnerId, counterId == null ? shopId : counterId,
                         new Object[]{WaiterFactory.getWaiter(SysUnitHome.class)
                         .getCode(counterId == null ? shopId : counterId),
                         new SimpleDateFormat(Pattern.DATE).format(fsclDate), ttlSellVal}, null);
          // OWNER_ID may still hold a counter owner at this point, and that owner is used to
          // resolve the unit number.
          String unitNumber = WaiterFactory.getWaiter(SysUnitOwnerHome.class)
              .getNumber(shopId,
                         (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
          // The audit records the unit number and the settled date under "SHOP_SETTLE".
          WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "SHOP_SETTLE",
              new Object[]{unitNumber, fsclDate});
        } else {
          // In offline mode the statement is closed here, since no document step ran.
          statement.close();
        }

        // Extension hooks run after the settle work and before the passkey and OWNER_ID are
        // restored, so they see the settle context.
        WedgeManager.run(ShopSettleWaiter.class.getName() + ".settle",
                         new Object[]{shopId, fsclDate});
      } finally {
        // The passkey is revoked only if this call granted it, so a caller that already held it
        // keeps it.
        if (!hasPasskey) {
          // revokePasskey runs only when hasPasskey was false before grantPasskey.
          sysUserPaHome.revokePasskey();
        }
        // The caller's OWNER_ID is always restored, because the method switches it several times.
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", callerOwnerId);
      }
    } catch (Exception ex) {
      // Any failure turns into a false return with the message in error, and the transaction is
      // marked for rollback. All document postings above happen in the same transaction.
      ExceptionFormat.format(ex, error);
      // All document postings and status changes in this call are undone with the rollback.
      TxUnit.setRollback();
      return false;
    }

    // Reached only when every step succeeded and the finally block has restored the passkey and
    // OWNER_ID.
    return true;
  }
}

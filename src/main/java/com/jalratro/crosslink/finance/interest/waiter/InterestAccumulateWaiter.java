/*
 * Accrues day-weighted interest sums for a unit's accounts. accumulate checks the SysUserPaHome
 * validation and the date range against the unit's IN_CTRL row, has calculate work out a
 * balance-times-days sum per account for the days after the last accrual date up to TO_DATE, adds
 * those sums to CA.DB_IN_BASE or CR_IN_BASE, and moves the control date to TO_DATE. register
 * corrects an account's accrued sums when a posting is dated on or before that control date: it
 * runs the same backward walk with and without the new amount and adds the difference. Every
 * method runs on the current TxUnit connection; on any exception it fills errmsg, marks the
 * transaction for rollback and returns false.
 */
package com.jalratro.crosslink.finance.interest.waiter;

import com.jalratro.crosslink.finance.interest.homeintf.InterestAccumulateHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Has no fields; each call builds its own NamedStatement objects, so calls share only database
 * state.
 */
public class InterestAccumulateWaiter implements InterestAccumulateHome {


  /**
   * param must be a HashMap whose TO_DATE is a java.util.Date; if it is missing, the compareTo
   * call fails inside the try block and the error is reported through errmsg. Returns true only
   * after the control-date update has run.
   */
  public boolean accumulate(Object param, VariantHolder<String> errmsg) throws
      RemoteException {

    try {

      HashMap h = (HashMap) param;

      Date toDate = (Date) h.get("TO_DATE");

      BigDecimal oid = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      Date lastIbDate = null;
      Date sysDate = WaiterFactory.getWaiter(
          SysInformationHome.class).date();

      // A failed validation leaves its message in errmsg; rethrowing it sends it through the same
      // catch path as any other failure.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "INTEREST_ACCUMULATE", oid, errmsg)) {
        throw new Exception(errmsg.value);
      }

      // TO_DATE must be strictly earlier than the system date, so the current day is never
      // accrued.
      if (toDate.compareTo(sysDate) >= 0) {
    	  throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption("TO_DATE"), MessageFormat.format(DataModel.getDefault().getCaption("CURRENT_OBJECT"), DataModel.getDefault().getCaption("DATE")))); 
      }

      ns.prepare("SELECT A.DB_LAST_IB_DATE FROM IN_CTRL A"
          + " WHERE A.UNIT_ID = :UNIT_ID");
      ns.setBigDecimal("UNIT_ID", oid);

      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        lastIbDate = rs.getDate("DB_LAST_IB_DATE");
      }
      else {
        // With no control row yet, one is created with a zero DB_DAILY_IR and lastIbDate stays
        // null.
        ns.prepare(
            "INSERT INTO IN_CTRL(UNIT_ID, DB_DAILY_IR, OPR_ID, OP_TIME)"
            + " VALUES (:UNIT_ID, :DB_DAILY_IR, :OPR_ID, :OP_TIME)");
        ns.setBigDecimal("UNIT_ID", oid);
        ns.setBigDecimal("DB_DAILY_IR", BigDecimal.ZERO);
        ns.setBigDecimal("OPR_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("USER_ID"));
        ns.setTimestamp("OP_TIME", new Timestamp(sysDate.getTime()));

        ns.executeUpdate();
      }

      // A new row or a null column starts the range at new Date(0), so the first run covers every
      // posting after that instant up to toDate.
      if (lastIbDate == null) {
        lastIbDate = new Date(0);
      }

      // toDate equal to lastIbDate passes this check; calculate then finds no postings and its
      // final stretch counts daysBetween(lastIbDate, lastIbDate + 1) - 1 = 0 days, so each account
      // gets zero added.
      if (toDate.compareTo(lastIbDate) < 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"), new java.sql.Date(lastIbDate.getTime()).toString(), DataModel.getDefault().getCaption("TO_DATE")));
      }

      // Sets CA_STATUS to its own value, so no data changes; the statement's only effect is the
      // update itself on the unit's non-D accounts.
      ns.prepare("UPDATE CA SET CA_STATUS = CA_STATUS"
          + " WHERE UNIT_ID = :UNIT_ID AND CA_STATUS <> :CA_STATUS");
      ns.setBigDecimal("UNIT_ID", oid);
      ns.setString("CA_STATUS", "D");

      ns.executeUpdate();

      InterestAccumulateHome waiter = WaiterFactory.
          getWaiter(InterestAccumulateHome.class);

      // calculate casts result.value to a RecordSet and clears it with its own format, so an empty
      // RecordSet is enough here.
      VariantHolder value = new VariantHolder();
      value.value = new RecordSet();
      HashMap h0 = new HashMap();
      h0.put("TO_DATE", toDate);
      h0.put("LAST_IB_DATE", lastIbDate);
      if (!waiter.calculate(h0, value, errmsg)) {
        throw new Exception(errmsg.value);
      }

      // Adds to the stored sums rather than replacing them, so successive runs accumulate. UNIT_ID
      // is bound once before the loop; only CA_ID and the two amounts change per row.
      ns.prepare("UPDATE CA SET DB_IN_BASE = DB_IN_BASE + :DB_IN_BASE, "
          + "CR_IN_BASE = CR_IN_BASE + :CR_IN_BASE "
          + "WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
      ns.setBigDecimal("UNIT_ID", oid);

      RecordSet rs0 = (RecordSet) value.value;
      for (int row = 0; row < rs0.recordCount(); row++) {
        BigDecimal caId = rs0.getRecord(row).getField("CA_ID").getNumber();
        BigDecimal dbIB = rs0.getRecord(row).getField("DB_IN_BASE").getNumber();
        BigDecimal crIB = rs0.getRecord(row).getField("CR_IN_BASE").getNumber();
        ns.setBigDecimal("CA_ID", caId);
        ns.setBigDecimal("DB_IN_BASE", dbIB);
        ns.setBigDecimal("CR_IN_BASE", crIB);

        ns.executeUpdate();
      }

      // After this, the next accumulate starts the day after toDate, and register treats postings
      // dated up to toDate as back-dated. Only DB_LAST_IB_DATE is read back in this class.
      ns.prepare(
          "UPDATE IN_CTRL SET DB_LAST_IB_DATE = :DB_LAST_IB_DATE, "
          + "CR_LAST_IB_DATE = :CR_LAST_IB_DATE"
          + " WHERE UNIT_ID = :UNIT_ID");
      ns.setBigDecimal("UNIT_ID", oid);
      ns.setDate("DB_LAST_IB_DATE", new java.sql.Date(toDate.getTime()));
      ns.setDate("CR_LAST_IB_DATE", new java.sql.Date(toDate.getTime()));

      ns.executeUpdate();

      ns.close();
    }
    catch (Exception ex) {
      // The message goes back through errmsg; setRollback also undoes the control-row insert and
      // any CA updates already made in this call.
      com.jalratro.econnect.util.
          ExceptionFormat.format(ex, errmsg);

      TxUnit.setRollback();

      return false;
    }
    return true;
  }


  /**
   * result.value must already hold a RecordSet; it is cleared and refilled with one record per
   * account not in status D, in CA_ID order, carrying the debit and credit day-weighted sums in
   * DB_IN_BASE and CR_IN_BASE. Only SELECTs are run here.
   */
  public boolean calculate(Object param, VariantHolder<Object> result,
                           VariantHolder<String> errmsg) throws RemoteException {

    try {
      BigDecimal oid = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      HashMap h = (HashMap) param;

      Date toDate = (Date) h.get("TO_DATE");
      Date lastIbDate = (Date) h.get("LAST_IB_DATE");

      NamedStatement ns1 = new NamedStatement(TxUnit.getConnection());
      NamedStatement ns2 = new NamedStatement(TxUnit.getConnection());
      NamedStatement ns3 = new NamedStatement(TxUnit.getConnection());

      RecordSet caSet = (RecordSet) result.value;

      RecordFormat rf2 = new RecordFormat("@");

      rf2.appendField(new RecordFieldFormat("CA.UNIT_ID"));
      rf2.appendField(new RecordFieldFormat("CA.CA_ID"));
      rf2.appendField(new RecordFieldFormat("CA.DB_IN_BASE"));
      rf2.appendField(new RecordFieldFormat("CA.CR_IN_BASE"));

      caSet.clear(rf2);

      RecordSet rs = new RecordSet();

      ns1.prepare("SELECT * FROM CA WHERE UNIT_ID = :UNIT_ID"
                  + " AND CA_STATUS <> :CA_STATUS ORDER BY CA_ID");
      ns1.setBigDecimal("UNIT_ID", oid);
      ns1.setString("CA_STATUS", "D");

      RecordSetHelper.loadFromResultSet(ns1.executeQuery(), rs);

      // Sums of balance-form, non-memo postings dated after toDate; subtracting them from the
      // current balances rolls each account back to its balance at the end of toDate.
      ns2.prepare("SELECT SUM(A.DB_VAL) AS DB_VAL_SUM, SUM(A.CR_VAL) AS CR_VAL_SUM"
                  +
                  " FROM CA_TX A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID"
                  + " AND A.FSCL_DATE > :END_DATE AND A.CA_VAL_FORM = :CA_VAL_FORM"
                  + " AND A.IS_MEMO = :IS_MEMO");
      ns2.setBigDecimal("UNIT_ID", oid);
      ns2.setDate("END_DATE", new java.sql.Date(toDate.getTime()));
      ns2.setString("CA_VAL_FORM", "BL");
      ns2.setString("IS_MEMO", "F");

      // Daily net sums in the range (lastIbDate, toDate], oldest first; the walk below reads them
      // from the newest back.
      ns3.prepare(
          "SELECT A.FSCL_DATE, SUM(A.DB_VAL) AS DB_VAL, SUM(A.CR_VAL) AS CR_VAL"
          +
          " FROM CA_TX A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID"
          + " AND A.FSCL_DATE > :LAST_IB_DATE AND A.FSCL_DATE <= :END_DATE"
          + " AND A.CA_VAL_FORM = :CA_VAL_FORM AND A.IS_MEMO = :IS_MEMO"
          + " GROUP BY A.FSCL_DATE ORDER BY A.FSCL_DATE");
      ns3.setBigDecimal("UNIT_ID", oid);
      ns3.setDate("LAST_IB_DATE", new java.sql.Date(lastIbDate.getTime()));
      ns3.setDate("END_DATE", new java.sql.Date(toDate.getTime()));
      ns3.setString("CA_VAL_FORM", "BL");
      ns3.setString("IS_MEMO", "F");

      BigDecimal dbValSum = BigDecimal.ZERO;
      BigDecimal crValSum = BigDecimal.ZERO;
      ResultSet rset = null;

      Calendar c0, c1;
      c0 = Calendar.getInstance();
      c1 = Calendar.getInstance();

      for (int row = 0; row < rs.recordCount(); row++) {
        BigDecimal caId = rs.getRecord(row).getField("CA_ID").getNumber();
        BigDecimal dbBal = rs.getRecord(row).getField("DB_BAL").getNumber();
        BigDecimal crBal = rs.getRecord(row).getField("CR_BAL").getNumber();
        BigDecimal dbIB = rs.getRecord(row).getField("DB_IN_BAL").getNumber();
        BigDecimal crIB = rs.getRecord(row).getField("CR_IN_BAL").getNumber();

        ns2.setBigDecimal("CA_ID", caId);
        rset = ns2.executeQuery();
        // Reset for each account, so a missing row or a SQL NULL sum (no later postings) counts as
        // zero instead of reusing the previous account's sums.
        dbValSum = null;
        crValSum = null;
        if (rset.next()) {
          dbValSum = rset.getBigDecimal("DB_VAL_SUM");
          crValSum = rset.getBigDecimal("CR_VAL_SUM");
        }
        if (dbValSum == null) {
          dbValSum = BigDecimal.ZERO;
        }
        if (crValSum == null) {
          crValSum = BigDecimal.ZERO;
        }

        // db0 and cr0 are always negatives of each other: debit 500 and credit 200 after rollback
        // give db0 = 300 and cr0 = -300.
        BigDecimal db0 = dbBal.subtract(dbValSum).subtract(crBal.subtract(
            crValSum));
        BigDecimal cr0 = crBal.subtract(crValSum).subtract(dbBal.subtract(
            dbValSum));

        BigDecimal dbInBase = BigDecimal.ZERO;
        BigDecimal crInBase = BigDecimal.ZERO;
        // Puts a positive net on one side and zero on the other; a zero net leaves both bases at
        // zero.
        if (db0.compareTo(cr0) > 0) {
          dbInBase = db0;
          crInBase = BigDecimal.ZERO;
        }
        else if (db0.compareTo(cr0) == 0) {
          dbInBase = BigDecimal.ZERO;
          crInBase = BigDecimal.ZERO;
        }
        else {
          dbInBase = BigDecimal.ZERO;
          crInBase = cr0;
        }

        BigDecimal dbInterest = BigDecimal.ZERO;
        BigDecimal crInterest = BigDecimal.ZERO;
        long txInterval = 0;

        // date0 is the exclusive end of the current interval; starting it the day after toDate
        // makes the newest interval include toDate.
        c0.setTime(toDate);
        c0.add(Calendar.DAY_OF_YEAR, 1);
        Date date0 = c0.getTime();
        RecordSet txSet = new RecordSet();

        ns3.setBigDecimal("CA_ID", caId);
        RecordSetHelper.loadFromResultSet(ns3.executeQuery(), txSet);

        c1.setTime(lastIbDate);
        c1.add(Calendar.DAY_OF_YEAR, 1);

        // Example: toDate Jan 10, lastIbDate Dec 31, debit base 100, threshold 0, one net debit of
        // 40 on Jan 5. Pass 0 counts Jan 5 to Jan 11 = 6 days, adding 600, then unwinds the base
        // to 60. The extra pass with nrow = -1 counts Jan 1 to Jan 4 = 4 days, adding 240, for a
        // total of 840.
        for (int nrow = txSet.recordCount() - 1; nrow >= -1; nrow--) {
          if (nrow >= 0) {
            Date fsclDate = txSet.getRecord(nrow).getField("FSCL_DATE").getDate();
            // Clamps the start at the day after lastIbDate, so no interval reaches back into the
            // already accrued period.
            txInterval = daysBetween(fsclDate.compareTo(c1.getTime()) > 0 ? fsclDate : c1.getTime(), date0);
          }
          else {
            // daysBetween(lastIbDate, date0) - 1 counts the days from the day after lastIbDate up
            // to date0, exclusive.
            txInterval = daysBetween(lastIbDate, date0) - 1;
          }
          // Only the part of the base above DB_IN_BAL earns; a base below it adds nothing for this
          // interval, and a base equal to it adds zero.
          if (dbInBase.compareTo(dbIB) >= 0) {
            dbInterest = dbInterest.add(
                dbInBase.subtract(dbIB).multiply(new BigDecimal(txInterval)));
          }
          if (crInBase.compareTo(crIB) >= 0) {
            crInterest = crInterest.add(
                crInBase.subtract(crIB).multiply(new BigDecimal(txInterval)));
          }
          // Undoes this date's net movement so the base for the next older interval reflects the
          // balance before that posting. The net result is then split onto whichever side is
          // positive, matching how the base was split at the start.
          if (nrow >= 0) {
            date0 = txSet.getRecord(nrow).getField("FSCL_DATE").getDate();
            BigDecimal dbVal = txSet.getRecord(nrow).getField("DB_VAL").
                getNumber();
            BigDecimal crVal = txSet.getRecord(nrow).getField("CR_VAL").
                getNumber();

            BigDecimal db1 = dbVal.subtract(crVal);
            BigDecimal cr1 = crVal.subtract(dbVal);

            if (db1.compareTo(cr1) > 0) {
              dbInBase = dbInBase.subtract(db1);
              crInBase = crInBase.subtract(BigDecimal.ZERO);
            }
            else if (db1.compareTo(cr1) == 0) {
              dbInBase = dbInBase.subtract(BigDecimal.ZERO);
              crInBase = crInBase.subtract(BigDecimal.ZERO);
            }
            else {
              dbInBase = dbInBase.subtract(BigDecimal.ZERO);
              crInBase = crInBase.subtract(cr1);
            }
            BigDecimal net1 = dbInBase.subtract(crInBase);
            dbInBase = net1.max(BigDecimal.ZERO);
            crInBase = net1.negate().max(BigDecimal.ZERO);
          }
        }

        // Every active account gets a record, even when both sums are zero.
        Record r0 = caSet.append();
        r0.getField("UNIT_ID").setNumber(oid);
        r0.getField("CA_ID").setNumber(caId);
        r0.getField("DB_IN_BASE").setNumber(dbInterest);
        r0.getField("CR_IN_BASE").setNumber(crInterest);

        r0.post();
      }

      ns1.close();
      ns2.close();
      ns3.close();
    }
    catch (Exception ex) {
      com.jalratro.econnect.util.
          ExceptionFormat.format(ex, errmsg);

      TxUnit.setRollback();

      return false;
    }
    return true;
  }

  /**
   * db, currId and cr are not read. The result is a correction to DB_IN_BASE and CR_IN_BASE for a
   * posting of dbAmt or crAmt dated txDate.
   */
  public boolean register(java.math.BigDecimal unitId,
                          java.math.BigDecimal caId, java.util.Date txDate,
                          String db, java.math.BigDecimal currId, String cr,
                          java.math.BigDecimal dbAmt, java.math.BigDecimal crAmt,
                          VariantHolder<String> errmsg) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ResultSet rs = null;

      ns.prepare("SELECT A.DB_LAST_IB_DATE FROM IN_CTRL A"
                 + " WHERE A.UNIT_ID = :UNIT_ID");
      ns.setBigDecimal("UNIT_ID", unitId);

      Date lastIbDate = null;
      rs = ns.executeQuery();
      if (rs.next()) {
        lastIbDate = rs.getDate("DB_LAST_IB_DATE");
        rs.close();
      }
      else {
        // No control row means nothing has been accrued for the unit yet, so there is nothing to
        // correct.
        rs.close();
        ns.close();
        return true;
      }

      if (lastIbDate == null) {
        lastIbDate = new Date(0);
      }

      // A posting dated after the last accrual date falls in the range the next accumulate will
      // cover.
      if (txDate.compareTo(lastIbDate) > 0) {
        ns.close();
        return true;
      }

      ns.prepare("SELECT A.DB_BAL, A.CR_BAL, A.DB_IN_BAL, A.CR_IN_BAL"
                 + " FROM CA A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setBigDecimal("CA_ID", caId);

      BigDecimal dbBalance = BigDecimal.ZERO;
      BigDecimal crBalance = BigDecimal.ZERO;
      BigDecimal dbInBal = BigDecimal.ZERO;
      BigDecimal crInBal = BigDecimal.ZERO;
      rs = ns.executeQuery();
      // With no CA row the balances stay zero. A SQL NULL column gives null from getBigDecimal,
      // and the arithmetic below then fails into the catch path.
      if (rs.next()) {
        dbBalance = rs.getBigDecimal("DB_BAL");
        crBalance = rs.getBigDecimal("CR_BAL");
        dbInBal = rs.getBigDecimal("DB_IN_BAL");
        crInBal = rs.getBigDecimal("CR_IN_BAL");
      }

      BigDecimal DB0 = BigDecimal.ZERO;
      BigDecimal CR0 = BigDecimal.ZERO;
      BigDecimal DB1 = BigDecimal.ZERO;
      BigDecimal CR1 = BigDecimal.ZERO;
      ResultSet rset = null;

      // Postings after lastIbDate are subtracted from the current balances to get the balance at
      // the end of lastIbDate.
      ns.prepare("SELECT SUM(A.DB_VAL) AS DB_VAL_SUM, SUM(A.CR_VAL) AS CR_VAL_SUM"
                 + " FROM CA_TX A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID"
                 + " AND A.FSCL_DATE > :LAST_IB_DATE AND A.CA_VAL_FORM = :CA_VAL_FORM"
                 + " AND A.IS_MEMO = :IS_MEMO");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setBigDecimal("CA_ID", caId);
      ns.setDate("LAST_IB_DATE", new java.sql.Date(lastIbDate.getTime()));
      ns.setString("CA_VAL_FORM", "BL");
      ns.setString("IS_MEMO", "F");

      rset = ns.executeQuery();
      BigDecimal dbValSum = null;
      BigDecimal crValSum = null;
      if (rset.next()) {
        dbValSum = rset.getBigDecimal("DB_VAL_SUM");
        crValSum = rset.getBigDecimal("CR_VAL_SUM");
      }
      rset.close();
      if (dbValSum == null) {
        dbValSum = BigDecimal.ZERO;
      }
      if (crValSum == null) {
        crValSum = BigDecimal.ZERO;
      }

      BigDecimal db0 = dbBalance.subtract(dbValSum).subtract(crBalance.
          subtract(crValSum));
      BigDecimal cr0 = crBalance.subtract(crValSum).subtract(dbBalance.
          subtract(dbValSum));

      // The 0 values are the base without the new amount and the 1 values the base with it. dbAmt
      // is added only when the base is on the debit side and crAmt only when it is on the credit
      // side; a zero base leaves both scenarios at zero.
      if (db0.compareTo(cr0) > 0) {
        DB0 = db0;
        CR0 = BigDecimal.ZERO;
        DB1 = db0.add(dbAmt);
        CR1 = BigDecimal.ZERO;
      }
      else if (db0.compareTo(cr0) == 0) {
        DB0 = BigDecimal.ZERO;
        CR0 = BigDecimal.ZERO;
        DB1 = BigDecimal.ZERO;
        CR1 = BigDecimal.ZERO;
      }
      else {
        DB0 = BigDecimal.ZERO;
        CR0 = cr0;
        DB1 = BigDecimal.ZERO;
        CR1 = cr0.add(crAmt);
      }

      Calendar c0;
      c0 = Calendar.getInstance();
      c0.setTime(lastIbDate);
      c0.add(Calendar.DAY_OF_YEAR, 1);

      Date date0 = c0.getTime();

      RecordSet txSet = new RecordSet();

      // Postings strictly after txDate through lastIbDate, by day; a posting on txDate itself is
      // excluded, so the oldest stretch starts on txDate.
      ns.prepare(
          "SELECT A.FSCL_DATE, SUM(A.DB_VAL) AS DB_VAL, SUM(A.CR_VAL) AS CR_VAL"
          +
          " FROM CA_TX A WHERE A.UNIT_ID = :UNIT_ID AND A.CA_ID = :CA_ID"
          + " AND A.FSCL_DATE > :FSCL_DATE AND A.FSCL_DATE <= :LAST_IB_DATE"
          + " AND A.CA_VAL_FORM = :CA_VAL_FORM AND A.IS_MEMO = :IS_MEMO"
          + " GROUP BY A.FSCL_DATE ORDER BY A.FSCL_DATE");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setBigDecimal("CA_ID", caId);
      ns.setDate("FSCL_DATE", new java.sql.Date(txDate.getTime()));
      ns.setDate("LAST_IB_DATE", new java.sql.Date(lastIbDate.getTime()));
      ns.setString("CA_VAL_FORM", "BL");
      ns.setString("IS_MEMO", "F");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), txSet);

      // Example: lastIbDate Jan 10, txDate Jan 3, base 100, dbAmt 20, threshold 0, one net debit
      // of 30 on Jan 6. The Jan 6 to Jan 11 interval is 5 days (500 vs 600). The bases then unwind
      // to 70 and 90, and Jan 3 to Jan 6 is 3 days (210 vs 270). The totals are 710 and 870.
      BigDecimal dbInterest0 = BigDecimal.ZERO;
      BigDecimal crInterest0 = BigDecimal.ZERO;
      BigDecimal dbInterest1 = BigDecimal.ZERO;
      BigDecimal crInterest1 = BigDecimal.ZERO;
      long txInterval = 0;

      // Same backward walk as calculate, but limited to postings after txDate up to lastIbDate,
      // with date0 starting the day after lastIbDate.
      for (int nrow = txSet.recordCount() - 1; nrow >= -1; nrow--) {
        long tmpInterval;
        if (nrow >= 0) {
          Date fsclDate = txSet.getRecord(nrow).getField("FSCL_DATE").getDate();
          // No clamp is needed here: the query only returns dates after txDate.
          tmpInterval = daysBetween(fsclDate, date0);
        }
        else {
          // The oldest stretch runs from txDate itself, where the new amount takes effect, up to
          // the oldest later posting.
          tmpInterval = daysBetween(txDate, date0);
        }

        if (DB0.compareTo(dbInBal) >= 0) {
          dbInterest0 = dbInterest0.add(DB0.subtract(dbInBal).multiply(new
              BigDecimal(tmpInterval)));
        }
        if (CR0.compareTo(crInBal) >= 0) {
          crInterest0 = crInterest0.add(CR0.subtract(crInBal).multiply(new
              BigDecimal(tmpInterval)));
        }

        // The with-amount scenario uses the same DB_IN_BAL and CR_IN_BAL thresholds as the
        // scenario without it.
        if (DB1.compareTo(dbInBal) >= 0) {
          dbInterest1 = dbInterest1.add(DB1.subtract(dbInBal).multiply(new
              BigDecimal(tmpInterval)));
        }
        if (CR1.compareTo(crInBal) >= 0) {
          crInterest1 = crInterest1.add(CR1.subtract(crInBal).multiply(new
              BigDecimal(tmpInterval)));
        }

        if (nrow >= 0) {
          date0 = txSet.getRecord(nrow).getField("FSCL_DATE").getDate();

          BigDecimal dbVal = txSet.getRecord(nrow).getField("DB_VAL").getNumber();
          BigDecimal crVal = txSet.getRecord(nrow).getField("CR_VAL").getNumber();

          BigDecimal db00 = dbVal.subtract(crVal);
          BigDecimal cr00 = crVal.subtract(dbVal);

          // Each posting is unwound in both scenarios alike, so the two bases keep differing only
          // by the new amount until renormalising moves one of them across zero.
          if (db00.compareTo(cr00) > 0) {
            DB0 = DB0.subtract(db00);
            CR0 = CR0.subtract(BigDecimal.ZERO);

            DB1 = DB1.subtract(db00);
            CR1 = CR1.subtract(BigDecimal.ZERO);
          }
          else if (db00.compareTo(cr00) == 0) {
            DB0 = DB0.subtract(BigDecimal.ZERO);
            CR0 = CR0.subtract(BigDecimal.ZERO);

            DB1 = DB1.subtract(BigDecimal.ZERO);
            CR1 = CR1.subtract(BigDecimal.ZERO);
          }
          else {
            DB0 = DB0.subtract(BigDecimal.ZERO);
            CR0 = CR0.subtract(cr00);

            DB1 = DB1.subtract(BigDecimal.ZERO);
            CR1 = CR1.subtract(cr00);
          }
          BigDecimal net0 = DB0.subtract(CR0);
          DB0 = net0.max(BigDecimal.ZERO);
          CR0 = net0.negate().max(BigDecimal.ZERO);
          BigDecimal net1 = DB1.subtract(CR1);
          DB1 = net1.max(BigDecimal.ZERO);
          CR1 = net1.negate().max(BigDecimal.ZERO);
        }
      }
      // Adds only the difference; in the example above the debit sum rises by 870 - 710 = 160,
      // which is 20 times the 8 days from Jan 3 to Jan 10.
      if (dbInterest0.compareTo(dbInterest1) != 0 ||
          crInterest0.compareTo(crInterest1) != 0) {

        ns.prepare("UPDATE CA SET DB_IN_BASE = DB_IN_BASE + :DB_IN_BASE, "
                   + "CR_IN_BASE = CR_IN_BASE + :CR_IN_BASE "
                   + "WHERE UNIT_ID = :UNIT_ID AND CA_ID = :CA_ID");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setBigDecimal("CA_ID", caId);
        ns.setBigDecimal("DB_IN_BASE",
                         dbInterest1.subtract(dbInterest0));
        ns.setBigDecimal("CR_IN_BASE",
                         crInterest1.subtract(crInterest0));
        ns.executeUpdate();
      }

      ns.close();
    }
    catch (Exception ex) {

      com.jalratro.econnect.util.ExceptionFormat.format(ex, errmsg);

      TxUnit.setRollback();

      return false;
    }
    return true;
  }

  /**
   * Counts calendar days in the default time zone from YEAR and DAY_OF_YEAR, ignoring the time of
   * day. The result is negative when startDate is later than endDate.
   */
  private int daysBetween(Date startDate, Date endDate) {
    int days = 0;
    boolean flag = false;
    if (startDate.compareTo(endDate) > 0) {
      Date temp = startDate;
      startDate = endDate;
      endDate = temp;
      flag = true;
    }
    Calendar c1 = Calendar.getInstance();
    c1.setTime(startDate);
    int year1 = c1.get(Calendar.YEAR);
    int dayOfYear1 = c1.get(Calendar.DAY_OF_YEAR);
    Calendar c2 = Calendar.getInstance();
    c2.setTime(endDate);
    int year2 = c2.get(Calendar.YEAR);
    int dayOfYear2 = c2.get(Calendar.DAY_OF_YEAR);
    // Within one year this is the whole answer. For Dec 31 of a 365-day year to Jan 5 of the next
    // year it starts at 5 - 365 = -360.
    days = dayOfYear2 - dayOfYear1;
    if (year1 != year2) {
      Calendar c = (Calendar) c1.clone();
      // Adds the length of every year from the start year up to the year before the end year; in
      // the example that adds 365, giving 5. getActualMaximum gives 366 for leap years.
      do {
        days += c.getActualMaximum(Calendar.DAY_OF_YEAR);
        c.add(Calendar.YEAR, 1);
      }
      while (c.get(Calendar.YEAR) != year2);
    }
    // Restores the sign removed by the swap above, so daysBetween(b, a) == -daysBetween(a, b).
    if (flag) {
      days = -days;
    }
    return days;
  }

}

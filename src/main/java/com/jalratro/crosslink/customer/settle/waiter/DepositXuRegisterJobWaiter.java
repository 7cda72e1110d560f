/*
 * Moves the deposit and payment totals of unregistered DA_XU_TX rows into per-unit DST_CTRL
 * balances. register reads the distinct (UNIT_HIER_ID, OWNER_ID, STL_UNIT_ID) groups still at
 * REGISTERED = 'F', either across all hierarchies or for one, and passes each group to
 * registerByUnit through the waiter that WaiterFactory returns. registerByUnit first claims rows
 * by setting REGISTERING = 'T', then sums only the claimed rows and adds the sums to DST_CTRL.
 * Last, it flips exactly those claimed rows to REGISTERED = 'T'.
 */
package com.jalratro.crosslink.customer.settle.waiter;

import com.jalratro.crosslink.customer.settle.homeintf.DepositXuRegisterJobHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.HashMap;

public class DepositXuRegisterJobWaiter implements DepositXuRegisterJobHome {

  public DepositXuRegisterJobWaiter() {
  }

  /**
   * jobParam must be a HashMap whose GLOBAL entry is a Boolean; a missing GLOBAL fails on
   * unboxing, and that failure, like any failure while handling a group, becomes errorHolder text
   * and a false return.
   */
  public boolean register(Object jobParam, VariantHolder<String> errorHolder) {
    try {
      HashMap<String, Object> argMap = (HashMap<String, Object>)jobParam;
      boolean global = (Boolean)argMap.get("GLOBAL");
      String unitHierId = (String)argMap.get("UNIT_HIER_ID");
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // When GLOBAL is true the UNIT_HIER_ID condition is left out of the text, so that parameter
      // is bound only in the non-global case.
      ns.prepare("SELECT DISTINCT UNIT_HIER_ID, OWNER_ID, STL_UNIT_ID FROM DA_XU_TX " +
                 "WHERE REGISTERED = :REGISTERED " +
                 (global ? "" : "AND UNIT_HIER_ID = :UNIT_HIER_ID"));
      ns.setString("REGISTERED", "F");
      if (!global) {
        ns.setString("UNIT_HIER_ID", unitHierId);
      }
      RecordSet rs1 = new RecordSet();
      // The whole result is buffered and the statement closed before any group is processed, so
      // the per-group updates never run while this query is open.
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs1);
      ns.close();
      DepositXuRegisterJobHome selfWaiter = WaiterFactory.getWaiter(DepositXuRegisterJobHome.class);
      for (int i = 0; i < rs1.recordCount(); i++) {
        Record rec1 = rs1.getRecord(i);
        selfWaiter.registerByUnit(rec1.getField("UNIT_HIER_ID").getString(),
                                  rec1.getField("OWNER_ID").getNumber(),
                                  rec1.getField("STL_UNIT_ID").getNumber());
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  /**
   * unitId is the group's STL_UNIT_ID, and it is also the UNIT_ID of the DST_CTRL row that
   * receives the totals.
   */
  public void registerByUnit(String unitHierId, BigDecimal ownerId, BigDecimal unitId) throws
      Exception {
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    // Claim step: only unregistered rows are marked, so the sum and the final flip cover the same
    // rows; rows that appear later lack REGISTERING = 'T' and are skipped.
    ns.prepare("UPDATE DA_XU_TX SET REGISTERING = :NEW_REGISTERING " +
               "WHERE UNIT_HIER_ID = :UNIT_HIER_ID " +
               "AND OWNER_ID = :OWNER_ID " +
               "AND STL_UNIT_ID = :STL_UNIT_ID " +
               "AND REGISTERED = :REGISTERED");
    ns.setString("NEW_REGISTERING", "T");
    ns.setString("UNIT_HIER_ID", unitHierId);
    ns.setBigDecimal("OWNER_ID", ownerId);
    ns.setBigDecimal("STL_UNIT_ID", unitId);
    ns.setString("REGISTERED", "F");
    ns.executeUpdate();


    BigDecimal depTotal = null, payTotal = null;
    // SUM always returns one row, but with nulls when nothing joins; claimed rows with DEP_VAL 100
    // and 50 give 150, while no matching DA_TX rows give null, which becomes zero below.
    ns.prepare("SELECT SUM(B.DEP_VAL) AS DEP_VAL, SUM(B.PAY_VAL) AS PAY_VAL " +
               "FROM DA_XU_TX A " +
               "INNER JOIN DA_TX B " +
               "ON (A.UNIT_ID = B.UNIT_ID AND A.DA_TX_ID = B.DA_TX_ID) " +
               "WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID " +
               "AND A.OWNER_ID = :OWNER_ID " +
               "AND A.STL_UNIT_ID = :STL_UNIT_ID " +
               "AND A.REGISTERING = :REGISTERING " +
               "AND A.REGISTERED = :REGISTERED");
    ns.setString("UNIT_HIER_ID", unitHierId);
    ns.setBigDecimal("OWNER_ID", ownerId);
    ns.setBigDecimal("STL_UNIT_ID", unitId);
    ns.setString("REGISTERING", "T");
    ns.setString("REGISTERED", "F");
    ResultSet rs = ns.executeQuery();
    if (rs.next()) {
      depTotal = rs.getBigDecimal("DEP_VAL");
      payTotal = rs.getBigDecimal("PAY_VAL");
    }
    rs.close();
    if (depTotal == null) {
      depTotal = BigDecimal.ZERO;
    }
    if (payTotal == null) {
      payTotal = BigDecimal.ZERO;
    }

    // When both totals are zero, DST_CTRL is left untouched, but the rows are still marked
    // registered below.
    if (depTotal.compareTo(BigDecimal.ZERO) != 0 || payTotal.compareTo(BigDecimal.ZERO) != 0) {
      // $IIF$ treats a null balance as 0, so a null PG_DEP_VAL plus 150 becomes 150 instead of
      // staying null.
      ns.prepare("UPDATE DST_CTRL SET " +
                 "PG_DEP_VAL = $IIF$(PG_DEP_VAL IS NULL, 0, PG_DEP_VAL) + :DEP_VAL, " +
                 "PG_PAY_VAL = $IIF$(PG_PAY_VAL IS NULL, 0, PG_PAY_VAL) + :PAY_VAL " +
                 "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
      ns.setBigDecimal("DEP_VAL", depTotal);
      ns.setBigDecimal("PAY_VAL", payTotal);
      ns.setString("UNIT_HIER_ID", unitHierId);
      ns.setBigDecimal("UNIT_ID", unitId);
      // If no row was updated, the unit has no DST_CTRL entry yet, so one is created with both
      // flags 'T', LAST_STL_DATE at new Date(0L), and the totals as its opening balances.
      if (ns.executeUpdate() == 0) {
        ns.prepare("INSERT INTO DST_CTRL (UNIT_HIER_ID, UNIT_ID, " +
                   "LAST_STL_DATE, DEP_ENABLED, PAY_ENABLED, PG_DEP_VAL, PG_PAY_VAL) " +
                   "VALUES (:UNIT_HIER_ID, :UNIT_ID, :LAST_STL_DATE, :DEP_ENABLED, " +
                   ":PAY_ENABLED, :PG_DEP_VAL, :PG_PAY_VAL)");
        ns.setString("UNIT_HIER_ID", unitHierId);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setDate("LAST_STL_DATE", new Date(0L));
        ns.setString("DEP_ENABLED", "T");
        ns.setString("PAY_ENABLED", "T");
        ns.setBigDecimal("PG_DEP_VAL", depTotal);
        ns.setBigDecimal("PG_PAY_VAL", payTotal);
        ns.executeUpdate();
      }
    }

    // Only rows still in the claimed state are released and marked registered, which matches
    // exactly the rows that were summed.
    ns.prepare("UPDATE DA_XU_TX SET REGISTERING = :NEW_REGISTERING, " +
               "REGISTERED = :NEW_REGISTERED " +
               "WHERE UNIT_HIER_ID = :UNIT_HIER_ID " +
               "AND OWNER_ID = :OWNER_ID " +
               "AND STL_UNIT_ID = :STL_UNIT_ID " +
               "AND REGISTERING = :REGISTERING " +
               "AND REGISTERED = :REGISTERED");
    ns.setString("NEW_REGISTERING", "F");
    ns.setString("NEW_REGISTERED", "T");
    ns.setString("UNIT_HIER_ID", unitHierId);
    ns.setBigDecimal("OWNER_ID", ownerId);
    ns.setBigDecimal("STL_UNIT_ID", unitId);
    ns.setString("REGISTERING", "T");
    ns.setString("REGISTERED", "F");
    ns.executeUpdate();

    ns.close();
  }
}

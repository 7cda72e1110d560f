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

// Settlement status lookups: loading a record set for a unit under a retail
// control center, and checking whether a unit's transactions were already settled
// on or after a given date.
public class RetailSettleWaiter implements RetailSettleHome {
  static private final ResourceBundle messageBundle = ResourceBundle
      .getBundle(RetailSettleWaiter.class.getPackage().getName() + ".Res");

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
        stmt.setString("UNIT_HIER_ID", unitHierId);
        stmt.setString("RCC_ID", rccId);
        stmt.setBigDecimal("UNIT_ID", unitId);
        // The pattern is the unit's own HIERARCHY path followed by its id and '|', so it matches
        // every unit nested below this one. If HIERARCHY is null, the pattern starts with the text
        // "null".
        stmt.setString("HIERARCHY_PATTERN", hierarchy + unitId + '|' + "%");

        rs = stmt.executeQuery();

        // Just need check the first record
        if (rs.next()) {
          // LAST_STL_DATE cannot be null here because the query excludes null dates.
          java.sql.Date lastSettleDate = rs.getDate("LAST_STL_DATE");
          // The match is rejected when the latest settlement is on or after settleDate. Equal
          // dates count as already settled, so a settlement dated the same day blocks the check.
          if (lastSettleDate.compareTo(settleDate) >= 0) {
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
}

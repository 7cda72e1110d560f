/*
 * Blocks a warehouse operation while the shop still has effective RLB rows with PROGRESS "EX". It
 * counts those rows and throws an exception with a localized message when any exist.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.logistics.document.waiter.WarehouseValidator;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ResourceBundle;

public class UnpostRetailBillChecker
    implements WarehouseValidator {

  /**
   * Loaded once from the package's Res bundle when the class is first used.
   */
  private static final ResourceBundle messageBundle = ResourceBundle.
      getBundle(UnpostRetailBillChecker.class.getPackage().getName() + ".Res");

  public UnpostRetailBillChecker() {
  }

  /**
   * Returns normally when the count is zero and throws otherwise.
   */
  public void validate(BigDecimal warehId, String unpostTable, String docNum) throws
      Exception {
    NamedStatement statement = new NamedStatement(TxUnit.getConnection());
    statement.prepare("SELECT COUNT(*) AS CNT FROM RLB WHERE " +
                      "SHOP_ID = :SHOP_ID AND " +
                      "EFFECTIVE = :EFFECTIVE AND " +
                      "PROGRESS = :PROGRESS");
    statement.setBigDecimal("SHOP_ID", warehId);
    statement.setString("EFFECTIVE", "T");
    statement.setString("PROGRESS", "EX");
    boolean unpostedBillFound = false;
    ResultSet rs = statement.executeQuery();
    // COUNT(*) returns one row, and the next() guard treats an empty result as no rows found.
    if (rs.next() && rs.getInt("CNT") > 0) {
      unpostedBillFound = true;
    }
    rs.close();
    statement.close();
    if (unpostedBillFound) {
      throw new Exception(messageBundle.getString("MSG_UNPOST_RETAIL_BILL_FOUND"));
    }
  }
}

/*
 * Reads, writes and locks per-shop settings rows in EX_SYS_CTRL, keyed by external system id and
 * shop id. Every method runs on the current transaction's connection from TxUnit and reports
 * failure by returning false with a formatted message in errMsg instead of throwing. store updates
 * the row first and inserts only when nothing matched, while lock takes a write lock on an
 * existing row for the rest of the transaction.
 */
package com.jalratro.crosslink.retail.external.waiter;

import com.jalratro.crosslink.retail.external.homeintf.ExternalSystemControlHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

public class ExternalSystemControlWaiter implements ExternalSystemControlHome {
  /**
   * Returns true even when no row exists, and leaves str.value unchanged when fldName is neither
   * null nor one of the two column names.
   */
  public boolean fetch(String exSysId, BigDecimal shopId, String fldName,
                       VariantHolder<String> str, VariantHolder<String> errMsg) {
    try {
      // If this check throws, the catch below turns it into a false result with the message in
      // errMsg.
      AttributeJudger.checkEnabled("RETAIL.EXTERNAL");

      if (str == null)str = new VariantHolder<String>();

      NamedStatement ps = new NamedStatement(TxUnit.getConnection());
      ps.prepare("SELECT CON_STR, CTRL_STR FROM EX_SYS_CTRL WHERE EX_SYS_ID = :EX_SYS_ID AND SHOP_ID = :SHOP_ID");
      ps.setString("EX_SYS_ID", exSysId);
      ps.setBigDecimal("SHOP_ID", shopId);
      ResultSet rs = ps.executeQuery();

      String connStr = "";
      String ctrlStr = "";

      // Only the first matching row is read; with no row both values stay empty, so a null fldName
      // yields "".
      if (rs.next()) {
        connStr = rs.getString("CON_STR");
        ctrlStr = rs.getString("CTRL_STR");
      }

      if (fldName == null) {
        // With no field named, both columns are joined: CON_STR "a" and CTRL_STR "b" give "a;b",
        // while an empty CON_STR gives just "b" with no leading separator.
        str.value = (connStr.length() > 0? connStr + ";" : "") + ctrlStr;
      }
      else if (fldName != null && fldName.equals("CON_STR")) {
        str.value = connStr;
      }
      else if (fldName != null && fldName.equals("CTRL_STR")) {
        str.value = ctrlStr;
      }

      ps.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  public boolean store(String exSysId, BigDecimal shopId, String fldName,
                       String str, VariantHolder<String> errMsg) {
    try {
      // The column name is spliced into the SQL, so only the known columns are accepted.
      if (!"CON_STR".equals(fldName) && !"CTRL_STR".equals(fldName)) {
        throw new IllegalArgumentException("Invalid field name: " + fldName);
      }

      NamedStatement psUpdate = new NamedStatement(TxUnit.getConnection());
      NamedStatement psInsert = new NamedStatement(TxUnit.getConnection());

      // Only the named column changes, along with the operator id and time.
      psUpdate.prepare("UPDATE EX_SYS_CTRL SET " + fldName +
                        " = :STR, OPR_ID = :OPR_ID, OP_TIME = :OP_TIME " +
                        "WHERE EX_SYS_ID = :EX_SYS_ID AND SHOP_ID = :SHOP_ID ");

      psInsert.prepare("INSERT INTO EX_SYS_CTRL (EX_SYS_ID, SHOP_ID, CON_STR, CTRL_STR, OPR_ID, OP_TIME) " +
                       "VALUES (:EX_SYS_ID, :SHOP_ID, :CON_STR, :CTRL_STR, :OPR_ID, :OP_TIME)");

      // One timestamp is taken so the update and the insert record the same operation time.
      Date now = WaiterFactory.getWaiter(
            SysInformationHome.class).now();

      psUpdate.setString("STR", str);
      psUpdate.setBigDecimal("OPR_ID",
                             (BigDecimal) WaiterFactory.getSession().
                             getContext().getTopic("USER_ID"));
      psUpdate.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
      psUpdate.setString("EX_SYS_ID", exSysId);
      psUpdate.setBigDecimal("SHOP_ID", shopId);

      // Zero updated rows means no row exists for this key, so a new one is inserted with the
      // other column set to "". For example, storing CTRL_STR "x" for a new key inserts CON_STR ""
      // and CTRL_STR "x".
      if (psUpdate.executeUpdate() == 0) {
        String connStr = "";
        String ctrlStr = "";
        if (fldName != null && fldName.equals("CON_STR")) connStr = str;
        if (fldName != null && fldName.equals("CTRL_STR")) ctrlStr = str;

        psInsert.setString("EX_SYS_ID", exSysId);
        psInsert.setBigDecimal("SHOP_ID", shopId);
        psInsert.setString("CON_STR", connStr);
        psInsert.setString("CTRL_STR", ctrlStr);
        psInsert.setBigDecimal("OPR_ID",
                             (BigDecimal) WaiterFactory.getSession().
                             getContext().getTopic("USER_ID"));
        psInsert.setTimestamp("OP_TIME", new Timestamp(now.getTime()));

        psInsert.executeUpdate();
      }

      psUpdate.close();
      psInsert.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  public boolean lock(String exSysId, BigDecimal shopId, VariantHolder<String> errMsg){
    try {
      NamedStatement ps = new NamedStatement(TxUnit.getConnection());
      // Setting OPR_ID to itself changes no data, but the update makes the database lock the
      // matched row until the transaction ends.
      ps.prepare("UPDATE EX_SYS_CTRL SET OPR_ID = OPR_ID WHERE EX_SYS_ID = :EX_SYS_ID AND SHOP_ID = :SHOP_ID");
      ps.setString("EX_SYS_ID", exSysId);
      ps.setBigDecimal("SHOP_ID", shopId);

      // A missing row is treated as an error, so lock fails instead of silently locking nothing.
      if(ps.executeUpdate() == 0) {
        throw new IllogicException();
      }
      ps.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      // Unlike fetch and store, a failed lock also marks the whole transaction for rollback.
      TxUnit.setRollback();
      return false;
    }

  }

}

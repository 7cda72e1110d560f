/*
 * Computes per-document amounts. paymentTakeHome sets a rate on each payment detail line and adds
 * the resulting total to the header row, and weigh totals a document's weight into its header.
 * Both build their WHERE clauses from parallel key column and key value arrays, run on the
 * caller's connection, and reuse one NamedStatement across their queries. The rates in
 * paymentTakeHome come either from a system parameter or from the shop's own discount settings,
 * depending on the shop's CT_DEP flag.
 */
package com.jalratro.crosslink.waiterutil;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DocumentCalculator {
  /**
   * Messages come from the Res bundle in this class's package; getBundle throws at class
   * initialisation if that bundle cannot be found.
   */
  private final static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(DocumentCalculator.class.getPackage().getName() +
                               ".Res");

  public DocumentCalculator() {}

  /**
   * Chooses a rate r for each payment line, stores it in TH_RATE when it differs, and sums PAY_VAL
   * × r; a nonzero sum is added to takeHomeFieldName of the header row in paymentTableName.
   * keyValues[i] binds keyFields[i], so both arrays need the same length. Returns without writing
   * when the shop or its payment lines are missing.
   */
  public static void paymentTakeHome(Connection connection,
                                     BigDecimal shopId,
                                     String paymentTableName,
                                     String paymentTakeHomeTableName,
                                     String[] keyFields,
                                     Object[] keyValues,
                                     String takeHomeFieldName) throws Exception {
    NamedStatement stmt = new NamedStatement(connection);

    // 先查询门店信息，并检查是否要计算返利？
    stmt.prepare(
        "SELECT FSCL_DATE, UNIV_SP_FML, SP_FML, CT_DEP " +
        "FROM SHOP " +
        "WHERE SHOP_ID = :SHOP_ID");
    stmt.setBigDecimal("SHOP_ID", shopId);

    RecordSet shops = new RecordSet();
    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), shops);

    if (shops.recordCount() == 0) {
      return; // 门店信息都不存在，无法计算返利
    }

    // CT_DEP true takes rates from the PAY_MODE_INCOME_DISCOUNT_FORMULA parameter; false derives
    // them as one minus the shop's discount rates.
    boolean countTakeHome = BoolStr.getBoolean(
        shops.getRecord(0).getField("CT_DEP").getString());

    Date fsclDate = shops.getRecord(0).getField("FSCL_DATE").getDate();

    SysParameterHome sph =
        WaiterFactory.getWaiter(SysParameterHome.class);
    HashMap maps = sph.getKeysMap(new String[] {
                                  "PAY_MODE_INCOME_DISCOUNT_FORMULA",
                                  "DEPOSIT_PAY_MODE_CODE"});
    String payment_income_discount = (String) maps.get(
        "PAY_MODE_INCOME_DISCOUNT_FORMULA");
    HashMap payModeRates = new HashMap();
    // Default rate for pay modes without their own entry; it stays 1 unless a setting replaces it.
    BigDecimal rate = BigDecimal.ONE;

    if (countTakeHome) {
      if (payment_income_discount != null && payment_income_discount.length() > 0) {
        String[] pms = payment_income_discount.split(String.valueOf(';'));
        // 从后向前记录，这样发现重复的设置，则后面的会被前面的冲掉
        for (int pm = pms.length - 1; pm >= 0; --pm) {
          // Entries are "CODE=rate", or a bare rate for the default. For "0.9;CASH=0.95;CASH=0.8"
          // the backward pass stores CASH 0.8, then 0.95, then sets the default to 0.9, so CASH
          // ends at 0.95. A non-numeric rate throws NumberFormatException.
          String[] pmr = pms[pm].split("=");
          if (pmr.length == 1) {
            rate = new BigDecimal(pmr[0]);
          }
          else {
            payModeRates.put(pmr[0], new BigDecimal(pmr[1]));
          }
        }
      }
    }
    else { // 返门店
      boolean univSpFml = false; // 是否采用统一折扣率
      // A null UNIV_SP_FML counts as false, and an unparsable SP_FML counts as zero.
      if (!shops.getRecord(0).getField("UNIV_SP_FML").isNull()) {
        univSpFml = BoolStr.getBoolean(shops.getRecord(0).getField(
            "UNIV_SP_FML").getString());
      }
      BigDecimal sp_fml = null;
      try {
        sp_fml = new BigDecimal(shops.getRecord(0).getField("SP_FML").getString()); // 门店上折扣率
      }
      catch (Exception ex) {
        sp_fml = BigDecimal.ZERO;
      }
      if (univSpFml) { // 采用门店上设置的折扣率
        // For example, SP_FML 0.03 gives a uniform rate of 1 − 0.03 = 0.97.
        rate = rate.subtract(sp_fml);
      }
      else {
        // 检查从设置是否有重复，如果有重复的，则折扣金额就无法计算
        stmt.prepare(
            "SELECT PAY_MODE_ID, COUNT(*) " +
            "FROM SHOP_SP_FML " +
            "WHERE SHOP_ID = :SHOP_ID AND FROM_DATE <= :DATE_1 AND TO_DATE >= :DATE_2 " +
            "GROUP BY PAY_MODE_ID " +
            "HAVING COUNT(*) > 1");
        // Two or more settings for one pay mode valid on the fiscal date make the rate ambiguous,
        // so the method closes the statement and stops with MSG_DUPLICATED_SHOP_SP_FML_SETTING.
        stmt.setBigDecimal("SHOP_ID", shopId);
        // Both date placeholders take the shop's fiscal date, which selects settings whose
        // FROM_DATE to TO_DATE range contains it.
        stmt.setDate("DATE_1", new java.sql.Date(fsclDate.getTime()));
        stmt.setDate("DATE_2", new java.sql.Date(fsclDate.getTime()));

        ResultSet duplicated = stmt.executeQuery();
        if (duplicated.next()) { // 有重复
          duplicated.close();
          stmt.close();
          throw new Exception(resourceBundle.getString(
              "MSG_DUPLICATED_SHOP_SP_FML_SETTING"));
        }
        else {
          duplicated.close();
        }
        // 查询门店在会计日期有效的各支付方式折扣率设置
        stmt.prepare(
            "SELECT A.PAY_MODE_ID, A.SP_FML, B.PAY_MODE_CODE " +
            "FROM (" +
            "SHOP_SP_FML A INNER JOIN PAY_MODE B ON (A.PAY_MODE_ID = B.PAY_MODE_ID)" +
            ") " +
            "WHERE A.SHOP_ID = :SHOP_ID AND A.FROM_DATE <= :DATE_1 AND A.TO_DATE >= :DATE_2"
            );
        stmt.setBigDecimal("SHOP_ID", shopId);
        stmt.setDate("DATE_1", new java.sql.Date(fsclDate.getTime()));
        stmt.setDate("DATE_2", new java.sql.Date(fsclDate.getTime()));

        RecordSet shopSpFmls = new RecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), shopSpFmls);

        if (shopSpFmls.recordCount() > 0) {
          for (int i = 0; i < shopSpFmls.recordCount(); ++i) {
            String payModeCode = shopSpFmls.getRecord(i).getField("PAY_MODE_CODE").getString();
            try {
              sp_fml = new BigDecimal(shopSpFmls.getRecord(i).getField("SP_FML").getString());
            }
            catch (Exception ex1) {
              sp_fml = BigDecimal.ZERO;
            }
            // A setting for pay mode code '*' replaces the default rate, and any other code gets
            // its own rate; both are computed as 1 − SP_FML.
            if (payModeCode.equals("*")) {
              rate = BigDecimal.ONE.subtract(sp_fml);
            }
            else {
              payModeRates.put(payModeCode, BigDecimal.ONE.subtract(sp_fml));
            }
          }
        }
      } // 对采用各设置从设置
    } // 计算门店返利

    // Each key column is qualified with A. for the detail query; for example, keys {DOC_ID} give
    // "A.DOC_ID = :DOC_ID".
    String where = "";
    for (String fld : keyFields) {
      if (where.length() > 0) {
        where += " AND ";
      }
      where += "A." + fld + " = :" + fld;
    }

    // 查询支付明细及其支付方式编码
    stmt.prepare(
        "SELECT A.LINE_NUM, A.PAY_MODE_ID, B.PAY_MODE_CODE, A.PAY_VAL, A.TH_RATE " +
        "FROM (" +
        paymentTakeHomeTableName + " A INNER JOIN PAY_MODE B ON (A.PAY_MODE_ID = B.PAY_MODE_ID)" +
        ") " +
        "WHERE " + where
        );
    for (int i = 0; i < keyFields.length; ++i) {
      ResolveHelper.setParameter(stmt, keyFields[i], keyValues[i]);
    }

    RecordSet paymentTakeHomes = new RecordSet();
    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), paymentTakeHomes);

    if (paymentTakeHomes.recordCount() == 0) {
      return; // 从表都为空，只能返回
    }

    // 取用于存款的支付方式编码
    String[] depositPayMode = maps.get("DEPOSIT_PAY_MODE_CODE") == null ? new String[0] :
        ( (String) maps.get("DEPOSIT_PAY_MODE_CODE")).split(";");
    // Only the trimmed code before any '=' of each DEPOSIT_PAY_MODE_CODE entry is kept, and empty
    // entries are skipped.
    ArrayList depositPayMode1 = new ArrayList();
    for (String dpm : depositPayMode) {
      String dpm1 = dpm.split("=")[0].trim();
      if (dpm1.length() == 0) {
        continue;
      }
      depositPayMode1.add(dpm1);
    }

    where = "";
    // The UPDATE uses the key columns unqualified.
    for (String fld : keyFields) {
      if (where.length() > 0) {
        where += " AND ";
      }
      where += fld + " = :" + fld;
    }
    stmt.prepare(
        "UPDATE " + paymentTakeHomeTableName + " " +
        "SET TH_RATE = :TH_RATE " +
        "WHERE LINE_NUM = :LINE_NUM AND " + where
        );
    // The key parameters are bound once here; only LINE_NUM and TH_RATE change per line before
    // each executeUpdate.
    for (int i = 0; i < keyFields.length; ++i) {
      ResolveHelper.setParameter(stmt, keyFields[i], keyValues[i]);
    }

    // 计算每个支付方式的返利
    BigDecimal totalPaymentTakeHome = BigDecimal.ZERO;
    for (int i = 0; i < paymentTakeHomes.recordCount(); ++i) {
      String payModeCode = paymentTakeHomes.getRecord(i).getField("PAY_MODE_CODE").
          getString();
      // Rate precedence: the pay mode's own entry first, then, only in CT_DEP mode, a deposit pay
      // mode's existing non-null TH_RATE, then the default rate.
      BigDecimal r = (BigDecimal) payModeRates.get(payModeCode);
      if (r == null) {
        if (countTakeHome) { // 未单独设置时，存款类支付方式沿用明细上已有的返利率
          if (depositPayMode1.contains(payModeCode)) {
            if (!paymentTakeHomes.getRecord(i).getField("TH_RATE").isNull()) {
              r = paymentTakeHomes.getRecord(i).getField("TH_RATE").getNumber();
            }
          }
        }

        if (r == null) {
          r = rate; // 采用默认的返利率
        }
      }

      // compareTo ignores scale, so a stored 0.90 against 0.9 counts as unchanged and triggers no
      // update.
      if (paymentTakeHomes.getRecord(i).getField("TH_RATE").isNull() ||
          paymentTakeHomes.getRecord(i).getField("TH_RATE").getNumber().compareTo(r) != 0) {
        // 返利率有变化时更新明细
        stmt.setBigDecimal("LINE_NUM", paymentTakeHomes.getRecord(i).getField("LINE_NUM")
                           .getNumber());
        stmt.setBigDecimal("TH_RATE", r);
        stmt.executeUpdate();
      }

      // 计算从属金额，累加到总从属金额中
      totalPaymentTakeHome = totalPaymentTakeHome.add(
          paymentTakeHomes.getRecord(i).getField("PAY_VAL").getNumber().
          multiply(r));
    }

    // For example, CASH 100 at 0.95 plus CARD 200 at the default 0.9 sums to 95 + 180 = 275. That
    // total is added to the header field, with a null field treated as 0 through $IIF$; a zero
    // total writes nothing to the header.
    if (totalPaymentTakeHome.compareTo(BigDecimal.ZERO) != 0) {
      where = "";
      for (String fld : keyFields) {
        if (where.length() > 0) {
          where += " AND ";
        }
        where += fld + " = :" + fld;
      }

      // 把返利总额累加到主表
      stmt.prepare(
          "UPDATE " + paymentTableName + " " +
          "SET " + takeHomeFieldName + " = $IIF$(" + takeHomeFieldName + " IS NULL, 0, " +
          takeHomeFieldName +
          ") + :PAY_TH_VAL " +
          "WHERE " + where
          );
      for (int i = 0; i < keyFields.length; ++i) {
        ResolveHelper.setParameter(stmt, keyFields[i], keyValues[i]);
      }
      stmt.setBigDecimal("PAY_TH_VAL", totalPaymentTakeHome); // 累加从属金额
      stmt.executeUpdate();
    }

    stmt.close();
  }

  /**
   * Recomputes a document's weight: the sum over its detail lines of qtyColumn times the unit
   * weight of the line's product class (PROD_CLS.UNIT_WGT, lines without one weigh nothing),
   * writes it into weightColumn of the header row named by keyColumns/keyValues (the same
   * columns on header and detail) and returns it.
   */
  public static BigDecimal weigh(Connection connection, String table, String detailTable,
                                 String[] keyColumns, Object[] keyValues,
                                 String weightColumn, String qtyColumn) throws Exception {
    // Key columns are prefixed with A., which matches the detail alias in the SELECT and the
    // header alias in the UPDATE, so one WHERE text serves both statements.
    StringBuilder where = new StringBuilder();
    for (String column : keyColumns) {
      where.append(where.length() > 0 ? " AND " : "").append("A.").append(column)
          .append(" = :").append(column);
    }
    NamedStatement stmt = new NamedStatement(connection);
    // The inner joins leave out detail lines whose product or product class has no matching row.
    stmt.prepare("SELECT SUM(A." + qtyColumn + " * C.UNIT_WGT) AS WGT FROM ((" + detailTable +
        " A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE " + where);
    for (int i = 0; i < keyColumns.length; ++i) {
      ResolveHelper.setParameter(stmt, keyColumns[i], keyValues[i]);
    }
    ResultSet rs = stmt.executeQuery();
    // SUM yields null when no line matches, and that null becomes zero, so the header is still
    // written.
    BigDecimal weight = rs.next() ? rs.getBigDecimal("WGT") : null;
    rs.close();
    if (weight == null) {
      weight = BigDecimal.ZERO;
    }
    stmt.prepare("UPDATE " + table + " A SET A." + weightColumn + " = :WGT WHERE " + where);
    stmt.setBigDecimal("WGT", weight);
    stmt.executeUpdate();
    stmt.close();
    return weight;
  }
}

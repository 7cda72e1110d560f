/*
 * Loads department-store settlement data for a shop and issues an invoice from rows the caller
 * picks. bill checks the DEPARTMENT_STORE_SETTLE right and reads the shop's type. It then fills up
 * to three caller-supplied record sets (digest, borrow, integral) from date-range queries whose
 * joins and filters depend on that type. issue resolves the shop's fiscal unit and switches the
 * session OWNER_ID to it for the duration. It then builds an invoice header, detail and borrow
 * rows with a tax-derived BILL_VAL and passes them to InvoiceHome.add. Both methods report failure
 * by returning false with the exception formatted into message instead of throwing.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceHome;
import com.jalratro.crosslink.retail.counter.homeintf.DepartmentStoreBillHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DepartmentStoreBillWaiter implements DepartmentStoreBillHome {
  /**
   * Resolved from the Res bundle in this class's package; issue reads it only for the missing
   * fiscal unit error.
   */
  private static final ResourceBundle messageBundle = ResourceBundle.getBundle(
      DepartmentStoreBillWaiter.class.getPackage().getName() + ".Res");

  public DepartmentStoreBillWaiter() {
  }

  public boolean bill(BigDecimal shopID, Object params,
                      VariantHolder<Object> contents,
                      VariantHolder<String> message) throws RemoteException {
    try {
      //检查用户权限
      SysUserPaHome userHome = WaiterFactory.getWaiter(SysUserPaHome.
          class);
      // On refusal, validate has already put the reason into message, so it is rethrown for the
      // shared catch to report.
      if (!userHome.validate(null, "DEPARTMENT_STORE_SETTLE", shopID, message)) {
        throw new Exception(message.value);
      }

      // contents.value must be a RecordSet array of at least three; a null slot skips that query,
      // and a shorter array fails here and makes bill return false.
      RecordSet digest = ((RecordSet[]) contents.value)[0];
      RecordSet borrow = ((RecordSet[]) contents.value)[1];
      RecordSet integral = ((RecordSet[]) contents.value)[2];

      HashMap p = (HashMap)params;
      // Both dates are required only when at least one record set is non-null, since they are
      // dereferenced only inside the query blocks.
      Date fromDate = (Date)p.get("FROM_DATE");
      Date toDate = (Date)p.get("TO_DATE");

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      // 获取门店类型
      statement.prepare("SELECT SHOP_TYPE FROM SHOP WHERE SHOP_ID = :SHOP_ID");
      statement.setBigDecimal("SHOP_ID", shopID);
      ResultSet rs = statement.executeQuery();
      // With no SHOP row the type stays "SS", so digest filters on A.SHOP_ID and borrow and
      // integral on A.WAREH_ID.
      String shopType = "SS";
      if (rs.next())
        shopType = rs.getString("SHOP_TYPE");
      // Closed before the statement is re-prepared for the queries below.
      rs.close();

      // Counter shops ("CT") match on the detail line's B.COUNTER_ID instead of the header's shop,
      // so lines rung at the counter are picked up. Rows are summed per product, colour, spec and
      // edition and sorted by PROD_CODE.
      String d_sql = "SELECT B.PROD_ID, D.PROD_CLS_ID, C.PROD_CODE, " +
          "D.PROD_CLS_CODE, D.PROD_NAME, C.COLOR_ID, C.SPEC_ID, C.EDITION, " +
          "SUM(B.QTY) AS QTY, SUM(B.VAL) AS VAL " +
          "FROM (((RLB A INNER JOIN RLB_DTL B ON (A.RLB_NUM = B.RLB_NUM AND " +
          "A.SHOP_ID = B.SHOP_ID)) LEFT OUTER JOIN PRODUCT C ON " +
          "(B.PROD_ID = C.PROD_ID)) LEFT OUTER JOIN PROD_CLS D ON " +
          "(C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
          "WHERE " + (shopType.equals("CT") ? "B.COUNTER_ID" : "A.SHOP_ID") +
          " = :SHOP_ID AND A.EFFECTIVE = :EFFECTIVE AND " +
          "A.RLB_KIND = :RLB_KIND AND A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE " +
          "GROUP BY B.PROD_ID, D.PROD_CLS_ID, C.PROD_CODE, D.PROD_CLS_CODE, D.PROD_NAME, " +
          "C.COLOR_ID, C.SPEC_ID, C.EDITION " +
          "ORDER BY C.PROD_CODE";

      // DR_TYPE 'D' lines count positive and any other type negative, so 10 units on a 'D' bill
      // and 3 on another give QTY 7.
      String qty_exp = "SUM($IIF$(A.DR_TYPE = 'D', B.QTY, 0 - B.QTY))";
      String tran_val_exp = "SUM(B.UNIT_PRICE * $IIF$(A.DR_TYPE = 'D', B.QTY, 0 - B.QTY))";
      String val_exp = "SUM($IIF$(A.DR_TYPE='D', B.VAL, 0 - B.VAL))";

      // DISC_RATE is VAL over LST_VAL and is 0 when LST_VAL is 0; LST_VAL 200 with VAL 160 gives
      // 0.8. For "ML" shops, stock bills are reached through warehouses whose SHOP row has this
      // shop as PARN_SHOP_ID. Only bills whose GDN delivery mode or GRN receive mode matches are
      // kept.
      String b_sql = "SELECT B.PROD_ID, D.PROD_CLS_ID, C.PROD_CODE, " +
          "D.PROD_CLS_CODE, D.PROD_NAME, C.COLOR_ID, C.SPEC_ID, C.EDITION, " +
          qty_exp + " AS QTY, " + tran_val_exp + " AS LST_VAL, " +
          "$IIF$(" + tran_val_exp + " <> 0, " + val_exp + " / " + tran_val_exp + ", 0) " +
          "AS DISC_RATE, " + val_exp + " AS VAL " +
          "FROM (((((" + (shopType.equals("ML") ? "(SHOP X INNER JOIN STB A ON (X.SHOP_ID = A.WAREH_ID)) " : "STB A ") +
          "INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
          "LEFT OUTER JOIN GDN M ON (A.UNIT_ID = M.UNIT_ID AND A.STB_NUM = M.GDN_NUM)) " +
          "LEFT OUTER JOIN GRN N ON (A.UNIT_ID = N.UNIT_ID AND A.STB_NUM = N.GRN_NUM)) " +
          "LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
          "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
          "WHERE " + (shopType.equals("ML") ? "X.PARN_SHOP_ID" : "A.WAREH_ID") + " = :SHOP_ID AND " +
          "A.EFFECTIVE = :EFFECTIVE AND " +
          "A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE AND " +
          "(M.DELIV_MODE = :DELIV_MODE OR N.RCV_MODE = :RCV_MODE) " +
          "GROUP BY B.PROD_ID, D.PROD_CLS_ID, C.PROD_CODE, D.PROD_CLS_CODE, D.PROD_NAME, " +
          "C.COLOR_ID, C.SPEC_ID, C.EDITION";

      // Lists open quota rows owned by the session's unit and sums their signed unit price times
      // quantity into SELL_VAL, using the same "ML" parent-shop join as b_sql.
      String c_sql = "SELECT B.STB_UNIT_ID, B.STB_NUM, B.INV_QTA, B.USED_QTA, " +
          "SUM($IIF$(A.DR_TYPE = 'D', C.UNIT_PRICE * C.QTY, 0 - C.UNIT_PRICE * C.QTY)) " +
          "AS SELL_VAL FROM ((" +
          (shopType.equals("ML") ? "(SHOP X INNER JOIN STB A ON (X.SHOP_ID = A.WAREH_ID)) " : "STB A ") +
          "INNER JOIN INV_QTA B ON (A.UNIT_ID = B.STB_UNIT_ID AND A.STB_NUM = B.STB_NUM)) INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM))" +
          "WHERE B.UNIT_ID = :UNIT_ID AND " +
          (shopType.equals("ML") ? "X.PARN_SHOP_ID" : "A.WAREH_ID") + " = :SHOP_ID AND " +
          "A.FSCL_DATE BETWEEN :FROM_DATE AND :TO_DATE AND " +
          "B.CLOSED = :CLOSED " +
          "GROUP BY B.STB_UNIT_ID, B.STB_NUM, B.INV_QTA, B.USED_QTA";

      // One statement is re-prepared for each query, so every named parameter is set again each
      // time.
      if (digest != null) {
        statement.prepare(d_sql);
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("EFFECTIVE", "T");
        statement.setString("RLB_KIND", "S");
        statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), digest);
      }

      if (borrow != null) {
        statement.prepare(b_sql);
        statement.setBigDecimal("SHOP_ID", shopID);
        statement.setString("EFFECTIVE", "T");
        statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        statement.setString("DELIV_MODE", "RETL");
        statement.setString("RCV_MODE", "RTRT");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), borrow);
      }

      if (integral != null) {
        statement.prepare(c_sql);
        statement.setBigDecimal("SHOP_ID", shopID);
        // The unit comes from the session's OWNER_ID topic, so the result depends on the caller's
        // current owner.
        statement.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().
                               getContext().getTopic("OWNER_ID"));
        statement.setString("CLOSED", "F");
        statement.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        statement.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), integral);
      }

      // Also reached when all three slots are null, in which case only the permission check and
      // the type lookup ran.
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * params must carry TAX_RATE and CMS_UNIT_ID, and contents must be a RecordSet array with detail
   * rows at 0 and borrow rows at 1. On success retval receives the value add places in its third
   * argument.
   */
  public boolean issue(BigDecimal shopID, Object params, Object contents,
                       VariantHolder<Object> retval,
                       VariantHolder<String> message) {
    try {
      HashMap p = (HashMap)params;
      BigDecimal taxRate = (BigDecimal)p.get("TAX_RATE");
      BigDecimal unitID = (BigDecimal)p.get("CMS_UNIT_ID");

      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      BigDecimal fscl_unit_id = null;

      //读取发票开具单位
      statement.prepare(
          "SELECT FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
      statement.setBigDecimal("WAREH_ID", shopID);
      ResultSet rs = statement.executeQuery();
      if (rs.next())
        fscl_unit_id = rs.getBigDecimal("FSCL_UNIT_ID");

      // Reached both when the WAREH row is absent and when its FSCL_UNIT_ID is null.
      if (fscl_unit_id == null)
        throw new Exception(messageBundle.getString(
            "MSG_INCOMPLETE_SHOP_FISCAL_INFORMATION"));

      // 暂时修改用户个人域的OWNER_ID
      BigDecimal oldOwnerId = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");
      // The invoice waiter runs under the fiscal unit as owner; finally puts back the saved value
      // even when getStructure or add fails.
      try {
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            fscl_unit_id);

        InvoiceHome invoiceHome = WaiterFactory.
            getWaiter(InvoiceHome.class);
        VariantHolder holder = new VariantHolder();
        // getStructure fills five empty sets; only the header, detail and borrow sets at 0 to 2
        // are used here.
        holder.value = new RecordSet[] {
            new RecordSet(), new RecordSet(), new RecordSet(),
            new RecordSet(), new RecordSet()};
        if (invoiceHome.getStructure(holder, message)) {
          RecordSet frame = ((RecordSet[]) holder.value)[0];
          Record hdr = frame.append();
          hdr.getField("SHOP_ID").setNumber(shopID);
          hdr.getField("VENDEE_ID").setNumber(unitID);
          hdr.getField("INV_RCVR_TYPE").setString("SH");
          hdr.getField("INV_DTL_TYPE").setString("SB");
          hdr.getField("TAX_RATE").setNumber(taxRate);

          RecordSet details = ((RecordSet[]) holder.value)[1];
          RecordSetHelper.appendFromRecordSet(details, ( (RecordSet[]) contents)[0]);
          // BILL_VAL is INV_VAL × rate / (rate + 1), the tax share of a tax-inclusive amount:
          // INV_VAL 117 at rate 0.17 gives 117 × 0.17 / 1.17 = 17. It is computed in double and
          // wrapped in a new BigDecimal.
          for(int i = 0; i < details.recordCount(); i++){
            details.getRecord(i).getField("BILL_VAL").setNumber(new BigDecimal(
                details.getRecord(i).getField("INV_VAL").getNumber().doubleValue()*
                taxRate.doubleValue()/(taxRate.doubleValue()+1)));
          }
          details.post();

          RecordSet borrows = ((RecordSet[]) holder.value)[2];
          RecordSetHelper.appendFromRecordSet(borrows, ( (RecordSet[]) contents)[1]);
          // Same formula as the detail rows, applied to DDT_VAL.
          for (int i = 0; i < borrows.recordCount(); i++) {
            borrows.getRecord(i).getField("BILL_VAL").setNumber(new BigDecimal(
                borrows.getRecord(i).getField("DDT_VAL").getNumber().
                doubleValue() *
                taxRate.doubleValue() / (taxRate.doubleValue() + 1)));
          }
          borrows.post();

          // Only the first three deltas are filled; the other two go to add empty.
          DeltaRecordSet[] r = new DeltaRecordSet[] {
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
          VariantHolder holder1 = new VariantHolder();
          RecordSetHelper.saveToDeltaRecordSet(frame, r[0]);
          RecordSetHelper.saveToDeltaRecordSet(details, r[1]);
          RecordSetHelper.saveToDeltaRecordSet(borrows, r[2]);

          VariantHolder holder2 = new VariantHolder();
          // The id or result add returns in holder2 becomes retval; holder1 is not read
          // afterwards.
          if (invoiceHome.add(null, r, holder2, holder1, message)) {
            retval.value = holder2.value;
            return true;
          } else {
            throw new Exception(message.value);
          }
        } else {
          throw new Exception(message.value);
        }
      }finally{
        // 还原用户个人域OWNER_ID
        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
            oldOwnerId);
      }
    } catch (Exception ex) {
      // Runs after the inner finally, so OWNER_ID is already restored when the failure is
      // reported.
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

}

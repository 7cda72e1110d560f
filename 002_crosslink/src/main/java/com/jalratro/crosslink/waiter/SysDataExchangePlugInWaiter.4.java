package com.jalratro.crosslink.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SysDataExchangePlugInWaiter
    extends com.jalratro.workbench.exchange.waiter.SysDataExchangePlugInWaiter {

  /**
   * Deletes the rows of one object type whose keys fall in the inclusive range FROM_KEY..TO_KEY,
   * using the connection of the current transaction unit.
   */
  public void remove(String subsysId, String objType, Object data) throws Exception {
    Record rec = (Record)data;
    BigDecimal unitId = rec.getField("UNIT_ID").getNumber();
    String fromKey = rec.getField("FROM_KEY").getString();
    String toKey = rec.getField("TO_KEY").getString();

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    // An object type not listed here deletes nothing and only closes the statement.
    if (objType.equals("CUSTOMER_MARKETING_ACTIVITY")) {
      // FROM_KEY and TO_KEY are compared as strings, so BETWEEN follows the database's string
      // ordering rather than numeric order; "10" sorts before "9".
      ns.prepare("DELETE FROM CMA_CUST WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CMA_CGD WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CMA_SHOP WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      // Child rows in CMA_CUST, CMA_CGD and CMA_SHOP are deleted before the CMA header rows, so no
      // detail rows are left pointing at a removed header.
      ns.prepare("DELETE FROM CMA WHERE RETAILER_ID = :UNIT_ID AND CMA_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("GIFT")) {
      // GIFT has no key column of its own here, so the key range is matched on PROD_CLS_CODE
      // through PROD_CLS, and no retailer filter is applied.
      ns.prepare("DELETE FROM GIFT WHERE EXISTS (SELECT 1 FROM PROD_CLS WHERE PROD_CLS.PROD_CLS_ID = GIFT.GIFT_ID AND PROD_CLS_CODE BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("DEPARTMENT_STORE")) {
      ns.prepare("DELETE FROM DPS WHERE OWNER_ID = :UNIT_ID AND DPS_ID BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("CASH_REGISTER")) {
      ns.prepare("DELETE FROM CASH_REG WHERE CASH_REG_ID BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("SELLER_GROUP")) {
      // SHOP_SG_DTL is cleared before SHOP_SG, and both match on the owner's PRSNL_NUM range
      // joined through SYS_UNIT_OWNER and SYS_PRSNL_OWNER.
      ns.prepare("DELETE FROM SHOP_SG_DTL WHERE EXISTS (SELECT 1 FROM SYS_UNIT_OWNER INNER JOIN SYS_PRSNL_OWNER ON (SYS_UNIT_OWNER.OWNER_ID = SYS_PRSNL_OWNER.OWNER_ID) WHERE SHOP_SG_DTL.SHOP_ID = SYS_UNIT_OWNER.UNIT_ID AND SHOP_SG_DTL.SG_ID = SYS_PRSNL_OWNER.PRSNL_ID AND SYS_UNIT_OWNER.OWNER_ID = :UNIT_ID AND SYS_PRSNL_OWNER.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
      ns.prepare("DELETE FROM SHOP_SG WHERE EXISTS (SELECT 1 FROM SYS_UNIT_OWNER INNER JOIN SYS_PRSNL_OWNER ON (SYS_UNIT_OWNER.OWNER_ID = SYS_PRSNL_OWNER.OWNER_ID) WHERE SHOP_SG.SHOP_ID = SYS_UNIT_OWNER.UNIT_ID AND SHOP_SG.SG_ID = SYS_PRSNL_OWNER.PRSNL_ID AND SYS_UNIT_OWNER.OWNER_ID = :UNIT_ID AND SYS_PRSNL_OWNER.PRSNL_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("RETAIL_PROMOTION_POLICY")) {
      ns.prepare("DELETE FROM TPP_CUST WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM TPP_CGD WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM TPP_SHOP WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      ns.prepare("DELETE FROM TPP_DTL WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();

      // The TPP header is deleted last, after the customer, goods, shop and detail rows that carry
      // the same RETAILER_ID and TPP_NUM.
      ns.prepare("DELETE FROM TPP WHERE RETAILER_ID = :UNIT_ID AND TPP_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }
    else if (objType.equals("RETAIL_SUITE")) {
      // The TSU_SHOP and TSU_DTL deletes find their rows through TSU, so they must run before TSU
      // itself is deleted; once TSU is gone, both subqueries match nothing.
      ns.prepare("DELETE FROM TSU_SHOP WHERE EXISTS (SELECT 1 FROM TSU WHERE TSU.RETAILER_ID = TSU_SHOP.RETAILER_ID AND TSU.TSU_ID = TSU_SHOP.TSU_ID AND TSU.RETAILER_ID = :UNIT_ID AND TSU.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
      ns.prepare("DELETE FROM TSU_DTL WHERE EXISTS (SELECT 1 FROM TSU WHERE TSU.RETAILER_ID = TSU_DTL.RETAILER_ID AND TSU.TSU_ID = TSU_DTL.TSU_ID AND TSU.RETAILER_ID = :UNIT_ID AND TSU.TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
      ns.prepare("DELETE FROM TSU WHERE RETAILER_ID = :UNIT_ID AND TSU_NUM BETWEEN :FROM_KEY AND :TO_KEY");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("FROM_KEY", fromKey);
      ns.setString("TO_KEY", toKey);
      ns.executeUpdate();
    }

    ns.close();
  }

  /**
   * Builds, for each object type in the list below, a cutoff date and a sync serial per offline
   * unit of the subsystem. cleanList receives an empty list when the subsystem has no such units.
   */
  public void getCleanList(String subsysId,
                           VariantHolder<Object> cleanList) throws Exception {
    RecordFormat fmt = new RecordFormat("@");
    fmt.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
    fmt.appendField(new RecordFieldFormat("COL_MDL.DOC_DATE"));
    fmt.appendField(new RecordFieldFormat("COL_MDL.SYN_SN"));

    Date curDate =
        ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class)).
        date();
    Calendar cal = Calendar.getInstance();

    NamedStatement ns = new NamedStatement(TxUnit.getConnection());

    // Only subsystems with DATA_DAYS of zero or more take part; a negative value excludes every
    // unit from cleaning.
    ns.prepare(
        "SELECT B.UNIT_ID, A.DATA_DAYS FROM SYS_SUBSYS A INNER JOIN SYS_OFFLINE_UNIT B ON (A.SUBSYS_ID = B.SUBSYS_ID) WHERE A.SUBSYS_ID = :SUBSYS_ID AND A.DATA_DAYS >= 0");
    ns.setString("SUBSYS_ID", subsysId);
    RecordSet unitList = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(ns.executeQuery(), unitList);

    ArrayList list = new ArrayList();

    if (unitList.recordCount() > 0) {
      ns.prepare(
          "SELECT FROM_KEY FROM SYS_UCT WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = :UNIT_ID AND OBJ_TYPE = :OBJ_TYPE AND TO_KEY = :TO_KEY");
      ns.setString("SUBSYS_ID", subsysId);
      // Only the SYS_UCT row whose TO_KEY is "*" is read, and its FROM_KEY is treated as a number.
      ns.setString("TO_KEY", "*");

      String[] objTypeList =
          new String[] {
          "POINT_ENCASH_BILL", "RETAIL_BILL", "GIFT_COUPON_BILL", "SHOP_CASH_VOUCHER",
          "SHOP_WEATHER", "SHOP_CUSTOMER_FLOW", "MARKET_FEEDBACK_NOTE", "COMPETITOR_INFORMATION_NOTE",
          "CASHIER_DR_BILL"};

      for (int i = 0; i < objTypeList.length; i++) {
        String objType = objTypeList[i];

        RecordSet cleanInfo = new RecordSet(fmt);

        for (int k = 0; k < unitList.recordCount(); k++) {
          Record rec = cleanInfo.append();
          BigDecimal unitId = unitList.getRecord(k).getField("UNIT_ID").getNumber();

          rec.getField("UNIT_ID").setNumber(unitId);

          // The calendar is reset from curDate for each unit, so one unit's offset does not carry
          // into the next. With DATA_DAYS = 30 and a current date of day 100, DOC_DATE falls on
          // day 70.
          cal.setTime(curDate);
          cal.add(Calendar.DAY_OF_YEAR,
                  -(unitList.getRecord(k).getField("DATA_DAYS").getNumber().intValue()));

          rec.getField("DOC_DATE").setDate(cal.getTime());

          ns.setBigDecimal("UNIT_ID", unitId);
          ns.setString("OBJ_TYPE", objType);

          ResultSet rs = ns.executeQuery();
          BigDecimal synSn;

          if (rs.next()) {
            // SYN_SN is one below the stored FROM_KEY; a FROM_KEY of "501" gives 500. FROM_KEY
            // must parse as a decimal number, or a NumberFormatException is thrown.
            synSn = new BigDecimal(rs.getString("FROM_KEY")).subtract(BigDecimal.
                ONE);
          }
          else {
            // When no matching SYS_UCT row exists, SYN_SN is 0.
            synSn = BigDecimal.ZERO;
          }

          rs.close();

          rec.getField("SYN_SN").setNumber(synSn);
          rec.post();
        }

        // Each entry is a pair of the object type and its RecordSet, which holds one record per
        // unit.
        list.add(new Object[] {objType, cleanInfo});
      }
    }

    ns.close();

    cleanList.value = list;
  }
}

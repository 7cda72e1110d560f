package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverableEx;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {

  /**
   * Returns null when the account book check reports it closed; otherwise returns the CA_ID of the
   * first current account between the two units for the PS_CA_TYPE parameter.
   */
  private BigDecimal getCurrentAccountId(BigDecimal unitId,
                                       BigDecimal partyUnitId) throws Exception {
    VariantHolder vmessage = new VariantHolder();
    AccountBookHome accountBook = (AccountBookHome) WaiterFactory.getWaiter(AccountBookHome.class);
    VariantHolder vclosed = new VariantHolder();
    // A failed precheck aborts with its message before the closed flag is read.
    if (!accountBook.precheck(unitId, null, vclosed, vmessage)) {
      throw new Exception((String) vmessage.value);
    }
    if (((Boolean) vclosed.value).booleanValue()) {
      return null;
    } else {
      String caType = ( (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.
          class)).getValue("PS_CA_TYPE");
      // Get CA_ID from CA
      CurrentAccountHome currentAccount = (CurrentAccountHome) WaiterFactory.
          getWaiter(CurrentAccountHome.class);
      VariantHolder vaccount = new VariantHolder();
      RecordSet recordset = new RecordSet();
      vaccount.value = recordset;
      if (!currentAccount.getByUnit(unitId, partyUnitId, caType, vaccount, vmessage)) {
        throw new Exception((String) vmessage.value);
      } else {
        // Takes record 0 only, so it relies on getByUnit returning at least one row.
        return recordset.getRecord(0).getField("CA_ID").getNumber();
      }
    }
  }

  private static final String STB_UID_QUERY =
      "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM STB_UID A";

  /**
   * Tells the source document's home that delivery has started; excluded types, "*" type or
   * number, and an empty number do nothing.
   */
  private void startDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                               String SRC_DOC_NUM, VariantHolder<String> vmessage) throws Exception {

    // Document types and numbers that need no delivery tracking are skipped
    if (SRC_DOC_TYPE.equals("SAN") ||
        SRC_DOC_TYPE.equals("STT") ||
        SRC_DOC_TYPE.equals("ASN") ||
        SRC_DOC_TYPE.equals("DAN") ||
        SRC_DOC_TYPE.equals("RLB") ||
        SRC_DOC_TYPE.equals("GRN") ||
        SRC_DOC_TYPE.equals("GDN") ||
        SRC_DOC_TYPE.equals("RTI") ||
        SRC_DOC_TYPE.equals("RTO") ||
        SRC_DOC_TYPE.equals("RPS") ||
        SRC_DOC_TYPE.equals("RGO")) {
      return;
    } else if (SRC_DOC_TYPE.trim().equals("*")) {
      return;
    } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
      return;
    } else if (SRC_DOC_NUM.equals("*")) {
      return;
    }

    // OWNER_ID is switched to UNIT_ID only for the call to the source document's home, and the
    // finally block always puts the previous value back, even when the call throws.
    BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    try {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

      // Create the corresponding home interface
      DocDeliverable sub = (DocDeliverable)
          WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
      Object qkey = null;

      // CDO documents are keyed by number alone; every other type uses the pair {UNIT_ID,
      // SRC_DOC_NUM}.
      if (SRC_DOC_TYPE.equals("CDO")) {
        qkey = SRC_DOC_NUM;
      } else {
        qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
      }

      if (sub.startDeliver(qkey, vmessage) == false) {
        throw new Exception( (String) vmessage.value);
      }
    }
    finally {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          oldUnitId);
    }
  }

  /**
   * Counterpart of startDocDeliver with the same skip rules.
   */
  private void stopDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                              String SRC_DOC_NUM, VariantHolder<String> vmessage) throws Exception {

    // Document types and numbers that need no delivery tracking are skipped
    if (SRC_DOC_TYPE.equals("SAN") ||
        SRC_DOC_TYPE.equals("STT") ||
        SRC_DOC_TYPE.equals("ASN") ||
        SRC_DOC_TYPE.equals("DAN") ||
        SRC_DOC_TYPE.equals("RLB") ||
        SRC_DOC_TYPE.equals("GRN") ||
        SRC_DOC_TYPE.equals("GDN") ||
        SRC_DOC_TYPE.equals("RTI") ||
        SRC_DOC_TYPE.equals("RTO") ||
        SRC_DOC_TYPE.equals("RPS") ||
        SRC_DOC_TYPE.equals("RGO")) {
      return;
    } else if (SRC_DOC_TYPE.trim().equals("*")) {
      return;
    } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
      return;
    } else if (SRC_DOC_NUM.equals("*")) {
      return;
    }

    BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    try {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

      // Create the corresponding home interface
      DocDeliverable sub = (DocDeliverable)
          WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
      Object qkey = null;

      if (SRC_DOC_TYPE.equals("CDO")) {
        qkey = SRC_DOC_NUM;
      } else {
        qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
      }

      if (sub.stopDeliver(qkey, vmessage) == false) {
        throw new Exception( (String) vmessage.value);
      }
    }
    finally {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          oldUnitId);
    }
  }

  /**
   * Passes the delivered data to the source document's home with the same skip rules; a false
   * result is turned into an exception carrying its message.
   */
  private void deliverDoc(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                          String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
      Exception {

    // Document types and numbers that need no delivery tracking are skipped
    if (SRC_DOC_TYPE.equals("SAN") ||
        SRC_DOC_TYPE.equals("STT") ||
        SRC_DOC_TYPE.equals("ASN") ||
        SRC_DOC_TYPE.equals("DAN") ||
        SRC_DOC_TYPE.equals("RLB") ||
        SRC_DOC_TYPE.equals("GRN") ||
        SRC_DOC_TYPE.equals("GDN") ||
        SRC_DOC_TYPE.equals("RTI") ||
        SRC_DOC_TYPE.equals("RTO") ||
        SRC_DOC_TYPE.equals("RPS") ||
        SRC_DOC_TYPE.equals("RGO")) {
      return;
    } else if (SRC_DOC_TYPE.trim().equals("*")) {
      return;
    } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
      return;
    } else if (SRC_DOC_NUM.equals("*")) {
      return;
    }

    BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    try {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

      // Create the corresponding home interface
      DocDeliverable sub = (DocDeliverable)
          WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
      Object qkey = null;

      if (SRC_DOC_TYPE.equals("CDO")) {
        qkey = SRC_DOC_NUM;
      } else {
        qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
      }

      if (sub.deliver(qkey, data, vmessage) == false) {
        throw new Exception( (String) vmessage.value);
      }
    }
    finally {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          oldUnitId);
    }
  }

  private void reverseDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                          String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
      Exception {

      // RGO returns quietly here, while the other excluded types, a "*" type, and an empty or "*"
      // number are rejected with an error, because a reverse delivery needs a real source
      // document.
      if (SRC_DOC_TYPE.equals("RGO")) {
           return;
      }

    // Documents that cannot be reverse delivered are rejected
    if (SRC_DOC_TYPE.equals("SAN") ||
        SRC_DOC_TYPE.equals("STT") ||
        SRC_DOC_TYPE.equals("ASN") ||
        SRC_DOC_TYPE.equals("DAN") ||
        SRC_DOC_TYPE.equals("RLB") ||
        SRC_DOC_TYPE.equals("GRN") ||
        SRC_DOC_TYPE.equals("GDN") ||
        SRC_DOC_TYPE.equals("RTI") ||
        SRC_DOC_TYPE.equals("RTO") ||
        SRC_DOC_TYPE.equals("RPS") ||
        SRC_DOC_TYPE.trim().equals("*") ||
        SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0 ||
        SRC_DOC_NUM.equals("*")
        ) {
          // A "*" type or an empty number is shown as "*" in the message instead of a caption or
          // number.
          throw new IllogicException(MessageFormat.format(
          DataModel.getDefault().getSentence(
                  "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
          SRC_DOC_TYPE.trim().equals("*") ? "*" : DataModel.getDefault().getCaption(
                  SRC_DOC_TYPE),
            (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) ? "*" : SRC_DOC_NUM));
    }

    BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    try {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

      // Create the corresponding home interface
      DocDeliverable sub = (DocDeliverable)
          WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
      Object qkey = null;

      if (SRC_DOC_TYPE.equals("CDO")) {
        qkey = SRC_DOC_NUM;
      } else {
        qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
      }

      if (sub.reverseDeliver(qkey, data, vmessage) == false) {
        throw new Exception( (String) vmessage.value);
      }
    }
    finally {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          oldUnitId);
    }
  }

  private void postDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                              String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
      Exception {

    // Document types and numbers that need no delivery tracking are skipped
    if (SRC_DOC_TYPE == null ||
        SRC_DOC_TYPE.equals("SAN") ||
        SRC_DOC_TYPE.equals("STT") ||
        SRC_DOC_TYPE.equals("ASN") ||
        SRC_DOC_TYPE.equals("DAN") ||
        SRC_DOC_TYPE.equals("RLB") ||
        SRC_DOC_TYPE.equals("GRN") ||
        SRC_DOC_TYPE.equals("GDN") ||
        SRC_DOC_TYPE.equals("RTI") ||
        SRC_DOC_TYPE.equals("RTO") ||
        SRC_DOC_TYPE.equals("RPS") ||
        SRC_DOC_TYPE.equals("RGO")) {
      return;
    } else if (SRC_DOC_TYPE.trim().equals("*")) {
      return;
    } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
      return;
    } else if (SRC_DOC_NUM.equals("*")) {
      return;
    }

    BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    try {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

      // Create the corresponding home interface
      DocDeliverableEx sub = (DocDeliverableEx)
          WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
      Object qkey = null;

      if (SRC_DOC_TYPE.equals("CDO")) {
        qkey = SRC_DOC_NUM;
      } else {
        qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
      }

      if (sub.postDeliver(qkey, data, vmessage) == false) {
        throw new Exception( (String) vmessage.value);
      }
    }
    finally {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          oldUnitId);
    }
  }

  private void postReverseDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                              String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
      Exception {

    // Document types and numbers that need no delivery tracking are skipped
    if (SRC_DOC_TYPE == null ||
        SRC_DOC_TYPE.equals("SAN") ||
        SRC_DOC_TYPE.equals("STT") ||
        SRC_DOC_TYPE.equals("ASN") ||
        SRC_DOC_TYPE.equals("DAN") ||
        SRC_DOC_TYPE.equals("RLB") ||
        SRC_DOC_TYPE.equals("GRN") ||
        SRC_DOC_TYPE.equals("GDN") ||
        SRC_DOC_TYPE.equals("RTI") ||
        SRC_DOC_TYPE.equals("RTO") ||
        SRC_DOC_TYPE.equals("RPS") ||
        SRC_DOC_TYPE.equals("RGO")) {
      return;
    } else if (SRC_DOC_TYPE.trim().equals("*")) {
      return;
    } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
      return;
    } else if (SRC_DOC_NUM.equals("*")) {
      return;
    }

    BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
        getTopic("OWNER_ID");
    try {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

      // Create the corresponding home interface
      DocDeliverableEx sub = (DocDeliverableEx)
          WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
      Object qkey = null;

      if (SRC_DOC_TYPE.equals("CDO")) {
        qkey = SRC_DOC_NUM;
      } else {
        qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
      }

      if (sub.postReverseDeliver(qkey, data, vmessage) == false) {
        throw new Exception( (String) vmessage.value);
      }
    }
    finally {
      WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
          oldUnitId);
    }
  }

  /**
   * Rebuilds the STB detail lines, the header totals and, when the warehouse uses unique codes,
   * the unique-code list from the documents linked in STB_DOC.
   */
  private void refreshStbDetail(BigDecimal UNIT_ID, String STB_NUM
                                ) throws Exception {
    NamedStatement db = new NamedStatement(TxUnit.getConnection());

    //得到单据对应库房是否启用唯一码管理
    db.prepare(
          "SELECT C.UID_ADOPTED FROM (STB A INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
    db.setBigDecimal("UNIT_ID", UNIT_ID);
    db.setString("STB_NUM", STB_NUM);
    ResultSet rs = db.executeQuery();
    // The result of next() is not checked, so this relies on the STB row and its warehouse
    // existing.
    rs.next();
    boolean stockControlByUnitId = BoolStr.getBoolean(rs.getString("UID_ADOPTED"));
    rs.close();

    // Reset the old detail lines first;
    db.prepare(
        "UPDATE STB_DTL SET QTY = 0, VAL = 0, TAX = 0, MKV = NULL, COST = NULL " +
        "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
    db.setBigDecimal("UNIT_ID", UNIT_ID);
    db.setString("STB_NUM", STB_NUM);
    db.executeUpdate();

    // Delete the old uid list;
    db.prepare(
        "DELETE FROM STB_UID " +
        "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
    db.setBigDecimal("UNIT_ID", UNIT_ID);
    db.setString("STB_NUM", STB_NUM);
    db.executeUpdate();

    //得到来源单据明细汇总
    RecordSet srcDocDtlGroupBy = new RecordSet();
    // Sums the detail lines of all source documents linked to this STB, grouped by product; lines
    // with zero QTY are left out.
    db.prepare("SELECT B.PROD_ID, "+
                 "SUM(B.EXPD_QTY) AS EXPD_QTY, SUM(B.QTY) AS QTY, SUM(B.VAL) AS VAL, SUM(B.TAX) AS TAX "+
                 "FROM (STB_DOC A "+
                "INNER JOIN STB_DOC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM)) "+
                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.QTY <> 0 GROUP BY B.PROD_ID");
    db.setBigDecimal("UNIT_ID", UNIT_ID);
    db.setString("STB_NUM", STB_NUM);
    RecordSetHelper.loadFromResultSet(db.executeQuery(), srcDocDtlGroupBy);

    // With no source detail lines, STB_DTL stays zeroed and neither the header totals nor STB_UID
    // are rebuilt.
    if (srcDocDtlGroupBy.recordCount() > 0) {
      //更新STB明细表，未更新到的行则插入
      NamedStatement updatedb = new NamedStatement(TxUnit.getConnection());
      updatedb.prepare("UPDATE STB_DTL SET UNIT_PRICE = :UNIT_PRICE, DISC_RATE = :DISC_RATE, FNL_PRICE = :FNL_PRICE, TAX_RATE = :TAX_RATE, EXPD_QTY = :EXPD_QTY, QTY = :QTY, VAL = :VAL, TAX = :TAX "
                     +"WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID");
       // db is re-prepared with the INSERT here while updatedb holds the UPDATE, so both
       // statements stay ready for the whole loop.
       db.prepare("INSERT INTO STB_DTL (UNIT_ID, STB_NUM, PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE,TAX_RATE, EXPD_QTY, QTY, VAL, TAX) "
                     +"VALUES (:UNIT_ID, :STB_NUM, :PROD_ID, :UNIT_PRICE, :DISC_RATE, :FNL_PRICE, :TAX_RATE, :EXPD_QTY, :QTY, :VAL, :TAX)");
     //单价
     BigDecimal unitPrice;
     //税率
     BigDecimal taxRate;
     //金额
     BigDecimal val;
     //数量
     BigDecimal qty;

     int i=0;
     Record rcd = null;
     for (i = 0; i < srcDocDtlGroupBy.recordCount(); i++) {
       rcd = srcDocDtlGroupBy.getRecord(i);
        //计算单价
       val = rcd.getField("VAL").getNumber();
       qty = rcd.getField("QTY").getNumber();
       // Average unit price is total VAL over total QTY, rounded half-up to 2 places, e.g. VAL
       // 105.00 / QTY 4 = 26.25; a zero QTY gives price 0 instead of dividing by zero.
       unitPrice=(qty.compareTo(BigDecimal.ZERO)==0?BigDecimal.ZERO:val.divide(qty, 2, BigDecimal.ROUND_HALF_UP));
       //计算税率
       taxRate=(val.subtract(rcd.getField("TAX").getNumber()).compareTo(BigDecimal.ZERO)==0?BigDecimal.ZERO
               :(rcd.getField("TAX").getNumber().divide(val.subtract(rcd.getField("TAX").getNumber()),
                 2, BigDecimal.ROUND_HALF_UP)));
         // Save detail to STB_DTL
       updatedb.setBigDecimal("UNIT_ID", UNIT_ID);
       updatedb.setString("STB_NUM", STB_NUM);
       updatedb.setBigDecimal("PROD_ID", rcd.getField("PROD_ID").getNumber());
       updatedb.setBigDecimal("UNIT_PRICE", unitPrice);
       // No discount is applied, so the final price always equals the unit price.
       updatedb.setBigDecimal("DISC_RATE", BigDecimal.ONE);
       updatedb.setBigDecimal("FNL_PRICE", unitPrice);
       updatedb.setBigDecimal("TAX_RATE", taxRate);
       updatedb.setBigDecimal("EXPD_QTY", qty);
       updatedb.setBigDecimal("QTY", qty);
       updatedb.setBigDecimal("VAL", val);
       updatedb.setBigDecimal("TAX", rcd.getField("TAX").getNumber());
       // Update first and insert only when no row matched, so lines zeroed by the earlier reset
       // are reused and products new to the source documents get a fresh row.
       int nrows= updatedb.executeUpdate();
        if(nrows == 0){
            db.setBigDecimal("UNIT_ID", UNIT_ID);
            db.setString("STB_NUM", STB_NUM);
            db.setBigDecimal("PROD_ID", rcd.getField("PROD_ID").getNumber());
            db.setBigDecimal("UNIT_PRICE", unitPrice);
            db.setBigDecimal("DISC_RATE", BigDecimal.ONE);
            db.setBigDecimal("FNL_PRICE", unitPrice);
            db.setBigDecimal("TAX_RATE", taxRate);
            db.setBigDecimal("EXPD_QTY", qty);
            db.setBigDecimal("QTY", qty);
            db.setBigDecimal("VAL", val);
            db.setBigDecimal("TAX", rcd.getField("TAX").getNumber());
          db.executeUpdate();
        }

     }
      updatedb.close();

      // 汇总明细到STB表头
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "STB_DTL";
      HashMap map = new HashMap();
      map.put("UNIT_ID", UNIT_ID);
      map.put("STB_NUM", STB_NUM);
      helper.foreignKeyValues = map;

      // The header totals are recomputed from STB_DTL after the loop, so they include the zeroed
      // lines as well as the refreshed ones.
      helper.aggregate(new ResolveHelper.Aggregate[] {
              new ResolveHelper.Aggregate(0, "EXPD_QTY",
                                          "TTL_EXPD_QTY"),
              new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
              new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
              new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
              new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"),
              new ResolveHelper.Aggregate(0, "COST",
                                          "TTL_COST")
              }, "STB");
     }

    // The unique-code list is rebuilt only when the warehouse has UID_ADOPTED set; otherwise
    // STB_UID stays empty after the delete above.
    if (srcDocDtlGroupBy.recordCount() > 0 && stockControlByUnitId==true) {
        //按来源单据唯一码汇总写入STB_UID
        db.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "+
                       "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID, "+
                       "SUM(B.QTY) AS QTY "+
                       "FROM (STB_DOC A "+
                       "INNER JOIN STB_DOC_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM)) "+
                       "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "+
                       "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID");
         db.setBigDecimal("UNIT_ID", UNIT_ID);
         db.setString("STB_NUM", STB_NUM);
         db.executeUpdate();
    }
    db.close();
  }
}

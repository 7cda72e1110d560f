package com.jalratro.crosslink.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.NamedStatement;

/**
 * Extends the workbench plug-in waiter of the same name, adding cleanup for store document types
 * keyed by shop.
 */
public class SysDataExchangePlugInWaiter extends com.jalratro.workbench.exchange.waiter.SysDataExchangePlugInWaiter {
  /*
   * Removes previously exchanged rows for a given unit, document date and sync serial,
   * choosing the delete statements by document type.
   */
  public void clean(String unitType, String XmlName, Object head) throws Exception {
    Record Head = (Record)head;
    java.math.BigDecimal UnitID = Head.getField("UNIT_ID").getNumber();
    java.util.Date DocDate = Head.getField("DOC_DATE").getDate();
    java.math.BigDecimal SynSn = Head.getField("SYN_SN").getNumber();
    // One NamedStatement is re-prepared for each delete. All deletes share whatever transaction
    // TxUnit's connection is in, so nothing here commits.
    NamedStatement ns = new NamedStatement(com.jalratro.econnect.plant.TxUnit.getConnection());
    // 以下删除上传时业务单据
    if (XmlName.equals("POINT_ENCASH_BILL")) { //积分兑现单
      // Detail rows have no date or serial of their own, so they are matched to their header
      // through SHOP_ID plus the document number. They must be deleted before the header rows in
      // PEB that they depend on.
      ns.prepare("DELETE FROM PEB_DTL WHERE EXISTS (SELECT 1 FROM PEB WHERE PEB.SHOP_ID = PEB_DTL.SHOP_ID AND PEB.PEB_NUM = PEB_DTL.PEB_NUM AND PEB.SHOP_ID = :UNIT_ID AND PEB.DOC_DATE <= :DOC_DATE AND PEB.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      // DOC_DATE is bound as java.sql.Date, so every row dated on or before that day matches. Any
      // time of day on DocDate is not carried into the comparison.
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      // SYN_SN is an upper bound. A row is removed only if it falls at or below both the date and
      // the serial, so rows from a later sync survive even when their date is older.
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM PEB_UID WHERE EXISTS (SELECT 1 FROM PEB WHERE PEB.SHOP_ID = PEB_UID.SHOP_ID AND PEB.PEB_NUM = PEB_UID.PEB_NUM AND PEB.SHOP_ID = :UNIT_ID AND PEB.DOC_DATE <= :DOC_DATE AND PEB.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      // The header is deleted last, using the same three bounds as the child deletes. If this ran
      // earlier, the EXISTS checks above would find no parent and leave orphaned detail and UID
      // rows.
      ns.prepare("DELETE FROM PEB WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("RETAIL_BILL")) { //零售单
      // Retail rows are kept while they are kind 'B', not closed ('CL') and not reversed ('T'). A
      // row that points to an original bill through BK_RLB_NUM is also kept while that original is
      // not closed. Only rows failing both checks are removed.
      ns.prepare("DELETE FROM RLB_DTL WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_DTL.SHOP_ID AND RLB.RLB_NUM = RLB_DTL.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_PAY WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_PAY.SHOP_ID AND RLB.RLB_NUM = RLB_PAY.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_UID WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_UID.SHOP_ID AND RLB.RLB_NUM = RLB_UID.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_SLR WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_SLR.SHOP_ID AND RLB.RLB_NUM = RLB_SLR.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_BRAND WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_BRAND.SHOP_ID AND RLB.RLB_NUM = RLB_BRAND.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_CII WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_CII.SHOP_ID AND RLB.RLB_NUM = RLB_CII.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM RLB_TPP WHERE EXISTS (SELECT 1 FROM RLB WHERE RLB.SHOP_ID = RLB_TPP.SHOP_ID AND RLB.RLB_NUM = RLB_TPP.RLB_NUM AND RLB.SHOP_ID = :UNIT_ID AND RLB.DOC_DATE <= :DOC_DATE AND RLB.SYN_SN <= :SYN_SN AND (RLB.RLB_KIND <> 'B' OR RLB.PROGRESS = 'CL' OR RLB.REVERSED = 'T') AND (RLB.BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL')))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      // This header delete repeats the exact filter of the child deletes above it. The children
      // must go first because they find their rows through RLB; once the header is gone, matching
      // children could no longer be located.
      ns.prepare("DELETE FROM RLB WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN AND (RLB_KIND <> 'B' OR PROGRESS = 'CL' OR REVERSED = 'T') AND (BK_RLB_NUM IS NULL OR NOT EXISTS (SELECT 1 FROM RLB ORG_RLB WHERE RLB.SHOP_ID = ORG_RLB.SHOP_ID AND RLB.BK_RLB_NUM = ORG_RLB.RLB_NUM AND ORG_RLB.PROGRESS <> 'CL'))");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    }else if (XmlName.equals("SHOP_CASH_VOUCHER")) { //店铺收银凭证
      ns.prepare("DELETE FROM SCV_PAY WHERE EXISTS (SELECT 1 FROM SCV WHERE SCV.SHOP_ID = SCV_PAY.SHOP_ID AND SCV.SCV_NUM = SCV_PAY.SCV_NUM AND SCV.SHOP_ID = :UNIT_ID AND SCV.DOC_DATE <= :DOC_DATE AND SCV.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM SCV WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("GIFT_COUPON_BILL")) { //礼券兑现单
      ns.prepare("DELETE FROM GCB_DTL WHERE EXISTS (SELECT 1 FROM GCB WHERE GCB.SHOP_ID = GCB_DTL.SHOP_ID AND GCB.GCB_NUM = GCB_DTL.GCB_NUM AND GCB.SHOP_ID = :UNIT_ID AND GCB.DOC_DATE <= :DOC_DATE AND GCB.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM GCB WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("SHOP_WEATHER")) { //天气狀況清單
      // Weather entries are dated by REG_DATE rather than DOC_DATE, but they are compared against
      // the same DOC_DATE parameter.
      ns.prepare("DELETE FROM SHOP_WTHR WHERE SHOP_ID = :UNIT_ID AND REG_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("SHOP_CUSTOMER_FLOW")) { //客流登錄單
      // Customer-flow entries are also bounded by REG_DATE against the DOC_DATE parameter.
      ns.prepare("DELETE FROM SHOP_CF WHERE SHOP_ID = :UNIT_ID AND REG_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("MARKET_FEEDBACK_NOTE")) { //市場部門反饋單
      // MKF has no child tables here, so the header filter alone decides which rows are removed.
      ns.prepare("DELETE FROM MKF WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("COMPETITOR_INFORMATION_NOTE")) { //競爭對手情報通報單
      ns.prepare("DELETE FROM CSG_DTL WHERE EXISTS (SELECT 1 FROM CSG WHERE CSG.SHOP_ID = CSG_DTL.SHOP_ID AND CSG.CSG_NUM = CSG_DTL.CSG_NUM AND CSG.SHOP_ID = :UNIT_ID AND CSG.DOC_DATE <= :DOC_DATE AND CSG.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CSG WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    } else if (XmlName.equals("CASHIER_DR_BILL")) { //出納單
      ns.prepare("DELETE FROM CDR_DTL WHERE EXISTS (SELECT 1 FROM CDR WHERE CDR.SHOP_ID = CDR_DTL.SHOP_ID AND CDR.CDR_NUM = CDR_DTL.CDR_NUM AND CDR.SHOP_ID = :UNIT_ID AND CDR.DOC_DATE <= :DOC_DATE AND CDR.SYN_SN <= :SYN_SN)");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();

      ns.prepare("DELETE FROM CDR WHERE SHOP_ID = :UNIT_ID AND DOC_DATE <= :DOC_DATE AND SYN_SN <= :SYN_SN");
      ns.setBigDecimal("UNIT_ID", UnitID);
      ns.setDate("DOC_DATE", new java.sql.Date(DocDate.getTime()));
      ns.setBigDecimal("SYN_SN", SynSn);
      ns.executeUpdate();
    }
    // The statement is closed only on the normal path. If any executeUpdate throws, this line is
    // skipped.
    ns.close();
  }
}

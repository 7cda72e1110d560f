/*
 * Maintains per-class returnable quota rows in RTQ_QTA, addressed by vender, vendee, PSA_CTLR and
 * product class, and treats RTQ_QTA + ADJ_QTA - USED_QTY - FRZ_QTY as a row's available balance.
 * calculate rebuilds RTQ_QTA and/or USED_QTY from document totals over a date range. accumulate,
 * consume and freeze each add a caller-supplied amount per class to one column. freeze also logs
 * each amount per document in RTQ_QTA_PG, so that defreeze can later subtract exactly that amount
 * and delete the log. Every method runs on the connection from TxUnit.getConnection(), and on any
 * exception it fills errorHolder, calls TxUnit.setRollback and returns false instead of throwing.
 * consume and freeze raise such a failure themselves when a positive amount leaves a class expired
 * or below zero.
 */
package com.jalratro.crosslink.partner.returnable.waiter;

import com.jalratro.crosslink.partner.returnable.homeintf.PsRtqQuotaHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call state apart from RES. Each method creates its own NamedStatement objects, so
 * calls share only the connection handed out by TxUnit.
 */
public class PsRtqQuotaWaiter implements PsRtqQuotaHome {

  /**
   * The bundle name is this class's package plus ".Res". consume and freeze read
   * MSG_DEFICIENT_RTQ_QTA from it for their failure message. A missing bundle makes class
   * initialisation fail.
   */
  private static final ResourceBundle RES = ResourceBundle.getBundle(PsRtqQuotaWaiter.class
      .getPackage().getName()
      + ".Res");

  /**
   * Recomputes quota columns for one vender, vendee and psaCtlr from documents dated inside the
   * range. CALC_RTQ_QTA alone rebuilds RTQ_QTA from PSC lines and returns. CALC_USED_QTY alone
   * rebuilds USED_QTY from invoiced returns. Both flags run the two passes in that order. Only
   * classes found in the source documents are written, so RTQ_QTA rows of other classes keep their
   * old values.
   */
  public boolean calculate(BigDecimal venderId, BigDecimal vendeeId,
      String psaCtlr, HashMap<String, Object> params,
      VariantHolder<String> errorHolder) {

    try {
      Date fromDate = (Date) params.get("FROM_DATE");
      Date toDate = (Date) params.get("TO_DATE");
      // Both flags are unboxed in the branch tests, so a missing CALC_RTQ_QTA or CALC_USED_QTY
      // throws and ends in the catch with false. FROM_DATE and TO_DATE are likewise dereferenced
      // by whichever branch runs.
      Boolean calcRtqQuota = (Boolean) params.get("CALC_RTQ_QTA");
      Boolean calcUsedQty = (Boolean) params.get("CALC_USED_QTY");
      Date expdDate = (Date) params.get("EXPD_DATE");
      // A null PROD_CLS_LIST lets every class through. An empty array matches no class, so nothing
      // is written.
      BigDecimal[] prodClsIdArray = (BigDecimal[]) params.get("PROD_CLS_LIST");

      BigDecimal deliQuantity;
      BigDecimal rcvQuantity;
      // Chosen per class from psaCtlr. With a psaCtlr other than "R" or "E", the quota pass leaves
      // it null on the first class and the multiply below throws.
      BigDecimal consumeQuantity = null;
      BigDecimal rtqQta;

      // A single statement object serves the whole branch. Each prepare below is followed by
      // binding all of its parameters again before it is executed.
      NamedStatement m_ns = new NamedStatement(TxUnit.getConnection());

      // At most one of three branches runs. When both flags are false, nothing is read or written
      // and the method still returns true.
      if (calcRtqQuota && !calcUsedQty) {
        // 按时间段、（可选）商品分类列表汇总重新计算可退货定额

        boolean isValidProdClass;
        RecordSet rsProdCls = new RecordSet();

        // Sums PSC_DTL lines of PSC headers dated from FROM_DATE to TO_DATE inclusive for this
        // vender and vendee, giving one row per product class. The largest line RTNA_RATE becomes
        // the class's default rate.
        m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY, "
            + " MAX(A.RTNA_RATE) AS RTNA_RATE FROM (((PSC_DTL A INNER JOIN PSC B "
            + "ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE B.DOC_DATE >= :FROM_DATE "
            + "AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID GROUP BY C.PROD_CLS_ID");

        m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        m_ns.setBigDecimal("VENDEE_ID", vendeeId);
        m_ns.setBigDecimal("VENDER_ID", venderId);

        // The class rows are copied into a RecordSet so that m_ns can be re-prepared for the
        // per-class queries inside the loop without touching the outer result.
        RecordSetHelper.loadFromResultSet(m_ns.executeQuery(), rsProdCls);
        BigDecimal prodClsId;
        BigDecimal rtnaRate = null;
        BigDecimal returnInvoiced = null;
        BigDecimal returnNoPsc = null;
        BigDecimal returnPsc = null;

        for (int i = 0; i < rsProdCls.recordCount(); i++) {
          prodClsId = rsProdCls.getRecord(i).getField("PROD_CLS_ID").getNumber();

          // Class filter: with PROD_CLS_LIST present, a class qualifies only if compareTo finds an
          // equal id, so 5 and 5.00 match. With the list null, every class qualifies.
          isValidProdClass = false;

          if (prodClsIdArray != null) {
            for (int j = 0; j < prodClsIdArray.length; j++) {
              if (prodClsId.compareTo(prodClsIdArray[j]) == 0) {
                isValidProdClass = true;
                break;
              }
            }
          }

          if (prodClsIdArray == null) {
            isValidProdClass = true;
          }

          if (isValidProdClass) {
            prodClsId = rsProdCls.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliQuantity = rsProdCls.getRecord(i).getField("DELIV_QTY").getNumber();
            rcvQuantity = rsProdCls.getRecord(i).getField("RCV_QTY").getNumber();

            // On the PSC side, "R" takes delivered quantity and "E" takes received quantity as the
            // base. The return queries below read the opposite column for each value.
            if (psaCtlr != null && psaCtlr.equals("R")) {
              consumeQuantity = deliQuantity;
            } else if (psaCtlr != null && psaCtlr.equals("E")) {
              consumeQuantity = rcvQuantity;
            }

            // The default rate comes from the PSC lines. It is replaced when PROD_RTR holds a row
            // for this pair, psaCtlr and class with INST_CTRL 'T'; only the first such row is
            // read.
            rtnaRate = rsProdCls.getRecord(i).getField("RTNA_RATE").getNumber();

            m_ns.prepare("SELECT RTNA_RATE  FROM PROD_RTR  WHERE "
                + "VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR  "
                + "AND PROD_CLS_ID = :PROD_CLS_ID AND INST_CTRL = :INST_CTRL");

            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setString("PSA_CTLR", psaCtlr);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("INST_CTRL", "T");

            ResultSet rsProdRtnaRate = m_ns.executeQuery();

            if (rsProdRtnaRate.next()) {
              rtnaRate = rsProdRtnaRate.getBigDecimal("RTNA_RATE");
            }

            // Selects returns already invoiced (RTNA_INVD 'T') for this class and range. They are
            // later subtracted at full quantity, not scaled by the rate.
            m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
                + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
                + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
                + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE "
                + "AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
                + "AND B.RTNA_INVD = :RTNA_INVD AND C.PROD_CLS_ID = :PROD_CLS_ID "
                + "GROUP BY C.PROD_CLS_ID");

            m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
            m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("RTNA_INVD", "T");

            // Starts at zero, so a class with no such returns, or a SUM that comes back NULL,
            // subtracts nothing.
            returnInvoiced = BigDecimal.ZERO;
            ResultSet rsReturn = m_ns.executeQuery();

            if (rsReturn.next()) {
              if (psaCtlr != null && psaCtlr.equals("R")) {
                returnInvoiced = rsReturn.getBigDecimal("RCV_QTY");
              } else if (psaCtlr != null && psaCtlr.equals("E")) {
                returnInvoiced = rsReturn.getBigDecimal("DELIV_QTY");
              }

              if (returnInvoiced == null) {
                returnInvoiced = BigDecimal.ZERO;
              }
            }

            // Selects uninvoiced returns whose PSC_REQD is 'F'. The next query takes the 'T' ones,
            // so each uninvoiced return falls into exactly one of the two buckets.
            m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
                + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
                + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
                + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE "
                + "AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
                + "AND B.RTNA_INVD = :RTNA_INVD AND C.PROD_CLS_ID = :PROD_CLS_ID "
                + "AND B.PSC_REQD = :PSC_REQD GROUP BY C.PROD_CLS_ID");

            m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
            m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("RTNA_INVD", "F");
            m_ns.setString("PSC_REQD", "F");

            returnNoPsc = BigDecimal.ZERO;
            ResultSet rsReturnNoPsc = m_ns.executeQuery();

            if (rsReturnNoPsc.next()) {
              if (psaCtlr != null && psaCtlr.equals("R")) {
                returnNoPsc = rsReturnNoPsc.getBigDecimal("RCV_QTY");
              } else if (psaCtlr != null && psaCtlr.equals("E")) {
                returnNoPsc = rsReturnNoPsc.getBigDecimal("DELIV_QTY");
              }

              if (returnNoPsc == null) {
                returnNoPsc = BigDecimal.ZERO;
              }
            }

            // The PSC_REQD 'T' bucket. Both uninvoiced buckets are multiplied by the rate in the
            // formula below, so splitting them changes nothing in the arithmetic.
            m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
                + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
                + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
                + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE "
                + "AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
                + "AND B.RTNA_INVD = :RTNA_INVD AND C.PROD_CLS_ID = :PROD_CLS_ID "
                + "AND B.PSC_REQD = :PSC_REQD GROUP BY C.PROD_CLS_ID");

            m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
            m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("RTNA_INVD", "F");
            m_ns.setString("PSC_REQD", "T");

            returnPsc = BigDecimal.ZERO;
            ResultSet rsReturnPsc = m_ns.executeQuery();

            if (rsReturnPsc.next()) {
              if (psaCtlr != null && psaCtlr.equals("R")) {
                returnPsc = rsReturnPsc.getBigDecimal("RCV_QTY");
              } else if (psaCtlr != null && psaCtlr.equals("E")) {
                returnPsc = rsReturnPsc.getBigDecimal("DELIV_QTY");
              }

              if (returnPsc == null) {
                returnPsc = BigDecimal.ZERO;
              }
            }

            // Quota = base×rate − (PSC_REQD 'F' returns)×rate − (PSC_REQD 'T' returns)×rate −
            // invoiced returns. For example, base 100, rate 0.1, returns 20 and 10, invoiced 3
            // gives 10 − 2 − 1 − 3 = 4. A negative result is stored as is.
            rtqQta = consumeQuantity.multiply(rtnaRate).subtract(returnNoPsc.multiply(rtnaRate)).subtract(returnPsc.multiply(rtnaRate)).subtract(returnInvoiced);

            // Overwrites only RTQ_QTA. ADJ_QTA, USED_QTY, FRZ_QTY and EXPD_DATE of an existing row
            // are kept.
            m_ns.prepare("UPDATE RTQ_QTA SET RTQ_QTA = :RTQ_QTA "
                + " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR "
                + " AND PROD_CLS_ID = :PROD_CLS_ID ");

            m_ns.setBigDecimal("RTQ_QTA", rtqQta);
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setString("PSA_CTLR", psaCtlr);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);

            // Any affected count other than one, typically zero for a class with no row yet, falls
            // through to inserting a fresh row with ADJ_QTA, USED_QTY and FRZ_QTY at zero.
            if (m_ns.executeUpdate() != 1) {
              m_ns.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY, EXPD_DATE) "
                  + "VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, :RTQ_QTA, :ADJ_QTA, :USED_QTY, :FRZ_QTY, :EXPD_DATE)");
              m_ns.setBigDecimal("VENDEE_ID", vendeeId);
              m_ns.setBigDecimal("VENDER_ID", venderId);
              m_ns.setString("PSA_CTLR", psaCtlr);
              m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
              m_ns.setBigDecimal("RTQ_QTA", rtqQta);
              m_ns.setBigDecimal("ADJ_QTA", BigDecimal.ZERO);
              m_ns.setBigDecimal("USED_QTY", BigDecimal.ZERO);
              m_ns.setBigDecimal("FRZ_QTY", BigDecimal.ZERO);

              // EXPD_DATE is written only on rows created here. A null parameter stores NULL.
              if (expdDate == null) {
                m_ns.setDate("EXPD_DATE", null);
              } else {
                m_ns.setDate("EXPD_DATE", new java.sql.Date(expdDate.getTime()));
              }

              m_ns.executeUpdate();
            }
          }
        }

      } else if (!calcRtqQuota && calcUsedQty) {
        // 按时间段、（可选）商品分类列表汇总重新计算已用定额

        boolean isValidProdClass;
        // Used-only pass. It leaves RTQ_QTA untouched on existing rows.
        RecordSet rsProdCls = new RecordSet();

        // Sums only invoiced returns (RTNA_INVD 'T') per class in the range, so uninvoiced returns
        // never count toward USED_QTY.
        m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON "
            + "(A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE B.DOC_DATE >= :FROM_DATE "
            + "AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID AND B.RTNA_INVD = :RTNA_INVD GROUP BY C.PROD_CLS_ID");

        m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        m_ns.setBigDecimal("VENDEE_ID", vendeeId);
        m_ns.setBigDecimal("VENDER_ID", venderId);
        m_ns.setString("RTNA_INVD", "T");

        RecordSetHelper.loadFromResultSet(m_ns.executeQuery(), rsProdCls);
        BigDecimal prodClsId;

        for (int i = 0; i < rsProdCls.recordCount(); i++) {
          prodClsId = rsProdCls.getRecord(i).getField("PROD_CLS_ID").getNumber();

          isValidProdClass = false;

          if (prodClsIdArray != null) {
            for (int j = 0; j < prodClsIdArray.length; j++) {
              if (prodClsId.compareTo(prodClsIdArray[j]) == 0) {
                isValidProdClass = true;
                break;
              }
            }
          }

          if (prodClsIdArray == null) {
            isValidProdClass = true;
          }

          if (isValidProdClass) {
            prodClsId = rsProdCls.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliQuantity = rsProdCls.getRecord(i).getField("DELIV_QTY").getNumber();
            rcvQuantity = rsProdCls.getRecord(i).getField("RCV_QTY").getNumber();

            // Reset for every class, so a psaCtlr other than "R" or "E" binds NULL as USED_QTY
            // here instead of throwing.
            consumeQuantity = null;

            // Matches the return-side queries of the quota pass: "R" reads RCV_QTY and "E" reads
            // DELIV_QTY, the reverse of the PSC base choice.
            if (psaCtlr != null && psaCtlr.equals("R")) {
              consumeQuantity = rcvQuantity;
            } else if (psaCtlr != null && psaCtlr.equals("E")) {
              consumeQuantity = deliQuantity;
            }

            // Overwrites USED_QTY only; the other amounts of an existing row stay as they were.
            m_ns.prepare("UPDATE RTQ_QTA SET USED_QTY = :USED_QTY "
                + " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR "
                + " AND PROD_CLS_ID = :PROD_CLS_ID ");

            m_ns.setBigDecimal("USED_QTY", consumeQuantity);
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setString("PSA_CTLR", psaCtlr);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);

            // A missing row is created with RTQ_QTA, ADJ_QTA and FRZ_QTY zero. This insert does
            // not list EXPD_DATE.
            if (m_ns.executeUpdate() != 1) {
              m_ns.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY) "
                  + "VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, :RTQ_QTA, :ADJ_QTA, :USED_QTY, :FRZ_QTY)");
              m_ns.setBigDecimal("VENDEE_ID", vendeeId);
              m_ns.setBigDecimal("VENDER_ID", venderId);
              m_ns.setString("PSA_CTLR", psaCtlr);
              m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
              m_ns.setBigDecimal("RTQ_QTA", BigDecimal.ZERO);
              m_ns.setBigDecimal("ADJ_QTA", BigDecimal.ZERO);
              m_ns.setBigDecimal("USED_QTY", consumeQuantity);
              m_ns.setBigDecimal("FRZ_QTY", BigDecimal.ZERO);

              m_ns.executeUpdate();
            }
          }
        }
      } else if (calcRtqQuota && calcUsedQty) {
        // 按时间段、（可选）商品分类列表汇总重新计算可退货定额和已用定额
        boolean isValidProdClass;
        // Runs the quota pass first and the used pass second. Classes inserted by the first loop
        // already exist when the second loop runs, so they receive USED_QTY through the update
        // instead of a second insert.
        RecordSet rsProdCls = new RecordSet();

        // Same PSC totals as the quota-only branch. The loop below repeats that branch step for
        // step, including the rate lookup and the three return buckets.
        m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY, "
            + " MAX(A.RTNA_RATE) AS RTNA_RATE FROM (((PSC_DTL A INNER JOIN PSC B "
            + "ON (A.PSC_NUM = B.PSC_NUM)) INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) "
            + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE B.DOC_DATE >= :FROM_DATE "
            + "AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID GROUP BY C.PROD_CLS_ID");

        m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        m_ns.setBigDecimal("VENDEE_ID", vendeeId);
        m_ns.setBigDecimal("VENDER_ID", venderId);

        RecordSetHelper.loadFromResultSet(m_ns.executeQuery(), rsProdCls);
        BigDecimal prodClsId;
        BigDecimal rtnaRate = null;
        BigDecimal returnInvoiced = null;
        BigDecimal returnNoPsc = null;
        BigDecimal returnPsc = null;

        for (int i = 0; i < rsProdCls.recordCount(); i++) {
          prodClsId = rsProdCls.getRecord(i).getField("PROD_CLS_ID").getNumber();

          isValidProdClass = false;

          if (prodClsIdArray != null) {
            for (int j = 0; j < prodClsIdArray.length; j++) {
              if (prodClsId.compareTo(prodClsIdArray[j]) == 0) {
                isValidProdClass = true;
                break;
              }
            }
          }

          if (prodClsIdArray == null) {
            isValidProdClass = true;
          }

          if (isValidProdClass) {
            prodClsId = rsProdCls.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliQuantity = rsProdCls.getRecord(i).getField("DELIV_QTY").getNumber();
            rcvQuantity = rsProdCls.getRecord(i).getField("RCV_QTY").getNumber();

            if (psaCtlr != null && psaCtlr.equals("R")) {
              consumeQuantity = deliQuantity;
            } else if (psaCtlr != null && psaCtlr.equals("E")) {
              consumeQuantity = rcvQuantity;
            }

            rtnaRate = rsProdCls.getRecord(i).getField("RTNA_RATE").getNumber();

            m_ns.prepare("SELECT RTNA_RATE  FROM PROD_RTR  WHERE "
                + "VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR  "
                + "AND PROD_CLS_ID = :PROD_CLS_ID AND INST_CTRL = :INST_CTRL");

            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setString("PSA_CTLR", psaCtlr);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("INST_CTRL", "T");

            ResultSet rsProdRtnaRate = m_ns.executeQuery();

            if (rsProdRtnaRate.next()) {
              rtnaRate = rsProdRtnaRate.getBigDecimal("RTNA_RATE");
            }

            m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
                + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
                + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
                + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE "
                + "AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
                + "AND B.RTNA_INVD = :RTNA_INVD AND C.PROD_CLS_ID = :PROD_CLS_ID "
                + "GROUP BY C.PROD_CLS_ID");

            m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
            m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("RTNA_INVD", "T");

            returnInvoiced = BigDecimal.ZERO;
            ResultSet rsReturn = m_ns.executeQuery();

            if (rsReturn.next()) {
              if (psaCtlr != null && psaCtlr.equals("R")) {
                returnInvoiced = rsReturn.getBigDecimal("RCV_QTY");
              } else if (psaCtlr != null && psaCtlr.equals("E")) {
                returnInvoiced = rsReturn.getBigDecimal("DELIV_QTY");
              }

              if (returnInvoiced == null) {
                returnInvoiced = BigDecimal.ZERO;
              }
            }

            m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
                + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
                + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
                + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE "
                + "AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
                + "AND B.RTNA_INVD = :RTNA_INVD AND C.PROD_CLS_ID = :PROD_CLS_ID "
                + "AND B.PSC_REQD = :PSC_REQD GROUP BY C.PROD_CLS_ID");

            m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
            m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("RTNA_INVD", "F");
            m_ns.setString("PSC_REQD", "F");

            returnNoPsc = BigDecimal.ZERO;
            ResultSet rsReturnNoPsc = m_ns.executeQuery();

            if (rsReturnNoPsc.next()) {
              if (psaCtlr != null && psaCtlr.equals("R")) {
                returnNoPsc = rsReturnNoPsc.getBigDecimal("RCV_QTY");
              } else if (psaCtlr != null && psaCtlr.equals("E")) {
                returnNoPsc = rsReturnNoPsc.getBigDecimal("DELIV_QTY");
              }

              if (returnNoPsc == null) {
                returnNoPsc = BigDecimal.ZERO;
              }
            }

            m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
                + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D "
                + "ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
                + "WHERE B.DOC_DATE >= :FROM_DATE AND B.DOC_DATE <= :TO_DATE "
                + "AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID "
                + "AND B.RTNA_INVD = :RTNA_INVD AND C.PROD_CLS_ID = :PROD_CLS_ID "
                + "AND B.PSC_REQD = :PSC_REQD GROUP BY C.PROD_CLS_ID");

            m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
            m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            m_ns.setString("RTNA_INVD", "F");
            m_ns.setString("PSC_REQD", "T");

            returnPsc = BigDecimal.ZERO;
            ResultSet rsReturnPsc = m_ns.executeQuery();

            if (rsReturnPsc.next()) {
              if (psaCtlr != null && psaCtlr.equals("R")) {
                returnPsc = rsReturnPsc.getBigDecimal("RCV_QTY");
              } else if (psaCtlr != null && psaCtlr.equals("E")) {
                returnPsc = rsReturnPsc.getBigDecimal("DELIV_QTY");
              }

              if (returnPsc == null) {
                returnPsc = BigDecimal.ZERO;
              }
            }

            // Same formula as the quota-only branch. For example, base 50, rate 0.2, uninvoiced
            // returns 5 and 0, invoiced 1 gives 10 − 1 − 0 − 1 = 8.
            rtqQta = consumeQuantity.multiply(rtnaRate).subtract(returnNoPsc.multiply(rtnaRate)).subtract(
                returnPsc.multiply(rtnaRate)).subtract(returnInvoiced);

            m_ns.prepare("UPDATE RTQ_QTA SET RTQ_QTA = :RTQ_QTA "
                + " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR "
                + " AND PROD_CLS_ID = :PROD_CLS_ID ");

            m_ns.setBigDecimal("RTQ_QTA", rtqQta);
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setString("PSA_CTLR", psaCtlr);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);

            if (m_ns.executeUpdate() != 1) {
              m_ns.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY, EXPD_DATE) "
                  + "VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, :RTQ_QTA, :ADJ_QTA, :USED_QTY, :FRZ_QTY, :EXPD_DATE)");
              m_ns.setBigDecimal("VENDEE_ID", vendeeId);
              m_ns.setBigDecimal("VENDER_ID", venderId);
              m_ns.setString("PSA_CTLR", psaCtlr);
              m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
              m_ns.setBigDecimal("RTQ_QTA", rtqQta);
              m_ns.setBigDecimal("ADJ_QTA", BigDecimal.ZERO);
              m_ns.setBigDecimal("USED_QTY", BigDecimal.ZERO);
              m_ns.setBigDecimal("FRZ_QTY", BigDecimal.ZERO);

              if (expdDate == null) {
                m_ns.setDate("EXPD_DATE", null);
              } else {
                m_ns.setDate("EXPD_DATE", new java.sql.Date(expdDate.getTime()));
              }

              m_ns.executeUpdate();
            }
          }
        }

        // 已用定额
        RecordSet rsProdCls2 = new RecordSet();

        // This class list comes from invoiced returns and is independent of the PSC list. A class
        // with returns but no PSC lines therefore still gets USED_QTY, through a new row whose
        // RTQ_QTA is zero.
        m_ns.prepare("SELECT C.PROD_CLS_ID, SUM(A.DELIV_QTY) AS DELIV_QTY, SUM(A.RCV_QTY) AS RCV_QTY  "
            + "FROM (((RTC_DTL A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN PRODUCT C ON "
            + "(A.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE B.DOC_DATE >= :FROM_DATE "
            + "AND B.DOC_DATE <= :TO_DATE AND B.VENDEE_ID = :VENDEE_ID AND B.VENDER_ID = :VENDER_ID AND B.RTNA_INVD = :RTNA_INVD GROUP BY C.PROD_CLS_ID");

        m_ns.setDate("FROM_DATE", new java.sql.Date(fromDate.getTime()));
        m_ns.setDate("TO_DATE", new java.sql.Date(toDate.getTime()));
        m_ns.setBigDecimal("VENDEE_ID", vendeeId);
        m_ns.setBigDecimal("VENDER_ID", venderId);
        m_ns.setString("RTNA_INVD", "T");

        RecordSetHelper.loadFromResultSet(m_ns.executeQuery(), rsProdCls2);

        for (int i = 0; i < rsProdCls2.recordCount(); i++) {
          prodClsId = rsProdCls2.getRecord(i).getField("PROD_CLS_ID").getNumber();

          isValidProdClass = false;

          if (prodClsIdArray != null) {
            for (int j = 0; j < prodClsIdArray.length; j++) {
              if (prodClsId.compareTo(prodClsIdArray[j]) == 0) {
                isValidProdClass = true;
                break;
              }
            }
          }

          if (prodClsIdArray == null) {
            isValidProdClass = true;
          }

          if (isValidProdClass) {
            prodClsId = rsProdCls2.getRecord(i).getField("PROD_CLS_ID").getNumber();
            deliQuantity = rsProdCls2.getRecord(i).getField("DELIV_QTY").getNumber();
            rcvQuantity = rsProdCls2.getRecord(i).getField("RCV_QTY").getNumber();

            consumeQuantity = null;

            if (psaCtlr != null && psaCtlr.equals("R")) {
              consumeQuantity = rcvQuantity;
            } else if (psaCtlr != null && psaCtlr.equals("E")) {
              consumeQuantity = deliQuantity;
            }

            m_ns.prepare("UPDATE RTQ_QTA SET USED_QTY = :USED_QTY "
                + " WHERE VENDEE_ID = :VENDEE_ID AND VENDER_ID = :VENDER_ID AND PSA_CTLR = :PSA_CTLR "
                + " AND PROD_CLS_ID = :PROD_CLS_ID ");

            m_ns.setBigDecimal("USED_QTY", consumeQuantity);
            m_ns.setBigDecimal("VENDEE_ID", vendeeId);
            m_ns.setBigDecimal("VENDER_ID", venderId);
            m_ns.setString("PSA_CTLR", psaCtlr);
            m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);

            if (m_ns.executeUpdate() != 1) {
              m_ns.prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY) "
                  + "VALUES (:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, :RTQ_QTA, :ADJ_QTA, :USED_QTY, :FRZ_QTY)");
              m_ns.setBigDecimal("VENDEE_ID", vendeeId);
              m_ns.setBigDecimal("VENDER_ID", venderId);
              m_ns.setString("PSA_CTLR", psaCtlr);
              m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
              m_ns.setBigDecimal("RTQ_QTA", BigDecimal.ZERO);
              m_ns.setBigDecimal("ADJ_QTA", BigDecimal.ZERO);
              m_ns.setBigDecimal("USED_QTY", consumeQuantity);
              m_ns.setBigDecimal("FRZ_QTY", BigDecimal.ZERO);

              m_ns.executeUpdate();
            }
          }
        }
      }

      m_ns.close();
      return true;
    } catch (Exception e) {
      // Failure is reported, not thrown. The exception goes to ExceptionFormat.format together
      // with errorHolder, TxUnit.setRollback is called, and the caller sees false. Writes already
      // made in this call are left to that rollback flag.
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Adds each record's QTY to RTQ_QTA for its PROD_CLS_ID, creating the row when none exists. Each
   * record of rsProdClsQty must carry QTY and PROD_CLS_ID fields. An empty record set changes
   * nothing and returns true.
   */
  public boolean accumulate(BigDecimal venderId, BigDecimal vendeeId,
      String psaCtlr, RecordSet rsProdClsQty,
      VariantHolder<String> errorHolder) {
    try {
      // 若参数 RETURNABLE_QUOTA_GRANTED_INSTANTLY 为否（F）则不更新返退定额表(RTQ_QTA)
      SysParameterHome sysParam = WaiterFactory
          .getWaiter(SysParameterHome.class);
      // When the setting reads false, the method returns true before opening any statement, so a
      // disabled setting counts as success for the caller.
      if (!BoolStr.getBoolean(sysParam
          .getValue("RETURNABLE_QUOTA_GRANTED_INSTANTLY"))) {
        return true;
      }
      NamedStatement m_ns = new NamedStatement(TxUnit.getConnection());
      // The three fixed keys are bound once here. Only RTQ_QTA and PROD_CLS_ID change per record
      // inside the loop.
      m_ns.prepare("UPDATE RTQ_QTA SET RTQ_QTA = RTQ_QTA + :RTQ_QTA"
          + " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
          + " AND PROD_CLS_ID = :PROD_CLS_ID");
      m_ns.setBigDecimal("VENDER_ID", venderId);
      m_ns.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns.setString("PSA_CTLR", psaCtlr);

      // The insert fallback uses its own statement, so neither statement has to be re-prepared per
      // record. A row created here has ADJ_QTA, USED_QTY and FRZ_QTY at zero and no EXPD_DATE.
      NamedStatement m_ns_ext = new NamedStatement(TxUnit.getConnection());
      m_ns_ext
          .prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, "
              + "RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY) VALUES "
              + "(:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, "
              + ":RTQ_QTA, 0, 0, 0)");
      m_ns_ext.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext.setString("PSA_CTLR", psaCtlr);

      Record record;
      BigDecimal rtqQty;
      BigDecimal prodClsId;
      for (int i = 0; i < rsProdClsQty.recordCount(); ++i) {
        // Rounding is half up away from zero. For example, 2.34565 becomes 2.3457 and −2.34565
        // becomes −2.3457, and the rounded value is used for both the update and the insert.
        record = rsProdClsQty.getRecord(i);
        // 四舍五入取4位小数
        rtqQty = record.getField("QTY").getNumber().setScale(4,
            BigDecimal.ROUND_HALF_UP);
        prodClsId = record.getField("PROD_CLS_ID").getNumber();
        m_ns.setBigDecimal("RTQ_QTA", rtqQty);
        m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
        // Inserts only when the update touched no row. A negative QTY for a class with no row
        // therefore creates a row with a negative RTQ_QTA.
        if (m_ns.executeUpdate() == 0) {
          m_ns_ext.setBigDecimal("RTQ_QTA", rtqQty);
          m_ns_ext.setBigDecimal("PROD_CLS_ID", prodClsId);
          m_ns_ext.executeUpdate();
        }
      }

      m_ns.close();
      m_ns_ext.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Adds each record's QTY to USED_QTY for its class, creating the row if missing. For a positive
   * amount it then rejects classes that are expired or overdrawn. The first failing class aborts
   * the whole call; the rows already processed stay incremented under the rollback flag.
   */
  public boolean consume(BigDecimal venderId, BigDecimal vendeeId,
      String psaCtlr, RecordSet rsProdClsQty,
      VariantHolder<String> errorHolder) {
    try {
      boolean hasException;
      Date serverTime;

      SysInformationHome sysInfo = WaiterFactory
          .getWaiter(SysInformationHome.class);
      // The server time from SysInformationHome is the expiry cutoff. A row whose EXPD_DATE is on
      // or before it counts as expired.
      serverTime = sysInfo.now();

      NamedStatement m_ns = new NamedStatement(TxUnit.getConnection());
      m_ns.prepare("UPDATE RTQ_QTA SET USED_QTY = USED_QTY + :USED_QTY"
          + " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
          + " AND PROD_CLS_ID = :PROD_CLS_ID");
      m_ns.setBigDecimal("VENDER_ID", venderId);
      m_ns.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns.setString("PSA_CTLR", psaCtlr);

      // Fallback for a class with no row. The row starts with RTQ_QTA zero, so any positive usage
      // immediately leaves it overdrawn.
      NamedStatement m_ns_ext = new NamedStatement(TxUnit.getConnection());
      m_ns_ext
          .prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, "
              + "RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY) VALUES "
              + "(:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, "
              + "0, 0, :USED_QTY, 0)");
      m_ns_ext.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext.setString("PSA_CTLR", psaCtlr);

      // Check statement. Its SET is a no-op, so the affected-row count only reports whether the
      // row is expired or its balance is below zero. A NULL EXPD_DATE never satisfies the date
      // test, which leaves only the balance test.
      NamedStatement m_ns_ext1 = new NamedStatement(TxUnit.getConnection());
      m_ns_ext1
          .prepare("UPDATE RTQ_QTA SET USED_QTY = USED_QTY WHERE "
              + "VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR "
              + "AND PROD_CLS_ID = :PROD_CLS_ID AND (EXPD_DATE <= :EXPD_DATE "
              + "OR (RTQ_QTA + ADJ_QTA - USED_QTY - FRZ_QTY < 0))");
      m_ns_ext1.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext1.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext1.setString("PSA_CTLR", psaCtlr);
      m_ns_ext1.setDate("EXPD_DATE", new java.sql.Date(serverTime.getTime()));

      Record record;
      BigDecimal usedQty;
      BigDecimal prodClsId;

      for (int i = 0; i < rsProdClsQty.recordCount(); ++i) {
        record = rsProdClsQty.getRecord(i);
        // 四舍五入取4位小数
        usedQty = record.getField("QTY").getNumber().setScale(4,
            BigDecimal.ROUND_HALF_UP);
        prodClsId = record.getField("PROD_CLS_ID").getNumber();
        m_ns.setBigDecimal("USED_QTY", usedQty);
        m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
        // Inserts only on zero affected rows, unlike calculate, which also inserts on counts above
        // one.
        if (m_ns.executeUpdate() == 0) {
          m_ns_ext.setBigDecimal("USED_QTY", usedQty);
          m_ns_ext.setBigDecimal("PROD_CLS_ID", prodClsId);
          m_ns_ext.executeUpdate();
        }
        hasException = false;
        // The check runs after the increment, so the balance includes this usage. For example, RTQ
        // 10, ADJ 2, FRZ 1 and USED 8 plus 5 gives 10 + 2 − 13 − 1 = −2, which fails. A row just
        // inserted with USED q > 0 gives −q and fails too. Zero or negative amounts skip the
        // check.
        if (usedQty.compareTo(BigDecimal.ZERO) > 0) {
          m_ns_ext1.setBigDecimal("PROD_CLS_ID", prodClsId);
          if (m_ns_ext1.executeUpdate() == 1) {
            hasException = true;
          }
        }
        // The statements are closed here because the catch does not close them. The thrown
        // exception lands in that catch, which returns false. The message carries the raw
        // PROD_CLS_ID.
        if (hasException) {
          m_ns.close();
          m_ns_ext.close();
          m_ns_ext1.close();
          throw new Exception(MessageFormat.format(RES.getString("MSG_DEFICIENT_RTQ_QTA"), prodClsId));
        }
      }

      m_ns.close();
      m_ns_ext.close();
      m_ns_ext1.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Works like consume but on FRZ_QTY, with the same expiry and balance check after each
   * increment. It also adds each amount to the RTQ_QTA_PG row for this document (docType,
   * docUnitId, docNum), which defreeze later reads to release the amount.
   */
  public boolean freeze(BigDecimal venderId, BigDecimal vendeeId,
      String psaCtlr, String docType, BigDecimal docUnitId, String docNum,
      RecordSet rsProdClsQty, VariantHolder<String> errorHolder) {
    try {
      boolean hasException;
      Date serverTime;

      SysInformationHome sysInfo = WaiterFactory
          .getWaiter(SysInformationHome.class);
      serverTime = sysInfo.now();

      NamedStatement m_ns = new NamedStatement(TxUnit.getConnection());
      m_ns.prepare("UPDATE RTQ_QTA SET FRZ_QTY = FRZ_QTY + :FRZ_QTY"
          + " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
          + " AND PROD_CLS_ID = :PROD_CLS_ID");
      m_ns.setBigDecimal("VENDER_ID", venderId);
      m_ns.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns.setString("PSA_CTLR", psaCtlr);

      NamedStatement m_ns_ext = new NamedStatement(TxUnit.getConnection());
      m_ns_ext
          .prepare("INSERT INTO RTQ_QTA (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, "
              + "RTQ_QTA, ADJ_QTA, USED_QTY, FRZ_QTY) VALUES "
              + "(:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, "
              + "0, 0, 0, :FRZ_QTY)");
      m_ns_ext.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext.setString("PSA_CTLR", psaCtlr);

      // Same no-op check as in consume, applied after the FRZ_QTY increment. Freezing 4 against
      // RTQ 5, ADJ 0, USED 2 and FRZ 0 gives 5 − 2 − 4 = −1, which fails.
      NamedStatement m_ns_ext1 = new NamedStatement(TxUnit.getConnection());
      m_ns_ext1
          .prepare("UPDATE RTQ_QTA SET FRZ_QTY = FRZ_QTY WHERE "
              + "VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR "
              + "AND PROD_CLS_ID = :PROD_CLS_ID AND (EXPD_DATE <= :EXPD_DATE "
              + "OR (RTQ_QTA + ADJ_QTA - USED_QTY - FRZ_QTY < 0))");
      m_ns_ext1.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext1.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext1.setString("PSA_CTLR", psaCtlr);
      m_ns_ext1.setDate("EXPD_DATE", new java.sql.Date(serverTime.getTime()));
      // Per-document ledger keyed by vender, vendee, psaCtlr, class and the three document fields.
      // All keys except the class are bound once here.
      NamedStatement m_ns_ext2 = new NamedStatement(TxUnit.getConnection());
      m_ns_ext2.prepare("UPDATE RTQ_QTA_PG SET FRZ_QTY = FRZ_QTY + :FRZ_QTY"
          + " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
          + " AND PROD_CLS_ID = :PROD_CLS_ID" + " AND DOC_TYPE = :DOC_TYPE"
          + " AND DOC_UNIT_ID = :DOC_UNIT_ID" + " AND DOC_NUM = :DOC_NUM");
      m_ns_ext2.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext2.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext2.setString("PSA_CTLR", psaCtlr);
      m_ns_ext2.setString("DOC_TYPE", docType);
      m_ns_ext2.setBigDecimal("DOC_UNIT_ID", docUnitId);
      m_ns_ext2.setString("DOC_NUM", docNum);

      NamedStatement m_ns_ext3 = new NamedStatement(TxUnit.getConnection());
      m_ns_ext3
          .prepare("INSERT INTO RTQ_QTA_PG (VENDER_ID, VENDEE_ID, PSA_CTLR, PROD_CLS_ID, "
              + "DOC_TYPE, DOC_UNIT_ID, DOC_NUM, FRZ_QTY) VALUES "
              + "(:VENDER_ID, :VENDEE_ID, :PSA_CTLR, :PROD_CLS_ID, "
              + ":DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :FRZ_QTY)");
      m_ns_ext3.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext3.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext3.setString("PSA_CTLR", psaCtlr);
      m_ns_ext3.setString("DOC_TYPE", docType);
      m_ns_ext3.setBigDecimal("DOC_UNIT_ID", docUnitId);
      m_ns_ext3.setString("DOC_NUM", docNum);

      Record record;
      BigDecimal frzQty;
      BigDecimal prodClsId;

      for (int i = 0; i < rsProdClsQty.recordCount(); ++i) {
        record = rsProdClsQty.getRecord(i);
        // 四舍五入取4位小数
        frzQty = record.getField("QTY").getNumber().setScale(4,
            BigDecimal.ROUND_HALF_UP);
        prodClsId = record.getField("PROD_CLS_ID").getNumber();

        m_ns.setBigDecimal("FRZ_QTY", frzQty);
        m_ns.setBigDecimal("PROD_CLS_ID", prodClsId);
        if (m_ns.executeUpdate() == 0) {
          m_ns_ext.setBigDecimal("FRZ_QTY", frzQty);
          m_ns_ext.setBigDecimal("PROD_CLS_ID", prodClsId);
          m_ns_ext.executeUpdate();
        }
        hasException = false;
        if (frzQty.compareTo(BigDecimal.ZERO) > 0) {
          m_ns_ext1.setBigDecimal("PROD_CLS_ID", prodClsId);
          if (m_ns_ext1.executeUpdate() == 1) {
            hasException = true;
          }
        }

        // The message names the class through ProductClassHome.getCode rather than the raw id that
        // consume uses. The code is looked up only on this failure path.
        if (hasException) {
          m_ns.close();
          m_ns_ext.close();
          m_ns_ext1.close();
          m_ns_ext2.close();
          m_ns_ext3.close();
          ProductClassHome wrClassHome = WaiterFactory.getWaiter(ProductClassHome.class);
          throw new Exception(MessageFormat.format(RES.getString("MSG_DEFICIENT_RTQ_QTA"), wrClassHome.getCode(prodClsId)));
        }

        // The ledger is written only after the check passes, so a class that fails adds nothing to
        // RTQ_QTA_PG. Repeated freezes under one document add up: 3 then 2 leaves 5 in the ledger
        // for defreeze to subtract in one step.
        m_ns_ext2.setBigDecimal("FRZ_QTY", frzQty);
        m_ns_ext2.setBigDecimal("PROD_CLS_ID", prodClsId);
        if (m_ns_ext2.executeUpdate() == 0) {
          m_ns_ext3.setBigDecimal("FRZ_QTY", frzQty);
          m_ns_ext3.setBigDecimal("PROD_CLS_ID", prodClsId);
          m_ns_ext3.executeUpdate();
        }
      }

      m_ns.close();
      m_ns_ext.close();
      m_ns_ext1.close();
      m_ns_ext2.close();
      m_ns_ext3.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Releases everything frozen under one document. It subtracts each ledger amount from
   * RTQ_QTA.FRZ_QTY for its class and then deletes that document's ledger rows. A document with no
   * ledger rows changes nothing and returns true.
   */
  public boolean defreeze(BigDecimal venderId, BigDecimal vendeeId,
      String psaCtlr, String docType, BigDecimal docUnitId, String docNum,
      VariantHolder<String> errorHolder) {
    try {
      NamedStatement m_ns = new NamedStatement(TxUnit.getConnection());
      m_ns.prepare("SELECT PROD_CLS_ID, FRZ_QTY FROM RTQ_QTA_PG"
          + " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
          + " AND DOC_TYPE = :DOC_TYPE" + " AND DOC_UNIT_ID = :DOC_UNIT_ID"
          + " AND DOC_NUM = :DOC_NUM");
      m_ns.setBigDecimal("VENDER_ID", venderId);
      m_ns.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns.setString("PSA_CTLR", psaCtlr);
      m_ns.setString("DOC_TYPE", docType);
      m_ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
      m_ns.setString("DOC_NUM", docNum);

      RecordSet rsProdCls = new RecordSet();
      // The ledger rows are copied into memory because m_ns is re-prepared as the DELETE
      // afterwards.
      RecordSetHelper.loadFromResultSet(m_ns.executeQuery(), rsProdCls);
      NamedStatement m_ns_ext = new NamedStatement(TxUnit.getConnection());
      m_ns_ext
          .prepare("UPDATE RTQ_QTA SET FRZ_QTY = FRZ_QTY - :FRZ_QTY"
              + " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
              + " AND PROD_CLS_ID = :PROD_CLS_ID");
      m_ns_ext.setBigDecimal("VENDER_ID", venderId);
      m_ns_ext.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns_ext.setString("PSA_CTLR", psaCtlr);

      Record record;
      BigDecimal frzQty;
      BigDecimal prodClsId;

      for (int i = 0; i < rsProdCls.recordCount(); ++i) {
        record = rsProdCls.getRecord(i);

        // Rescaling to four places matches what freeze stored, so the subtracted amount equals the
        // amount frozen.
        frzQty = record.getField("FRZ_QTY").getNumber().setScale(4, BigDecimal.ROUND_HALF_UP);
        prodClsId = record.getField("PROD_CLS_ID").getNumber();

        m_ns_ext.setBigDecimal("FRZ_QTY", frzQty);
        m_ns_ext.setBigDecimal("PROD_CLS_ID", prodClsId);
        // The affected count is not checked, so a class whose RTQ_QTA row no longer exists is
        // passed over without error.
        m_ns_ext.executeUpdate();
      }

      // Deleting after subtracting means a second defreeze of the same document finds no rows and
      // releases nothing more.
      m_ns.prepare("DELETE FROM RTQ_QTA_PG "
          + "WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR"
          + " AND DOC_TYPE = :DOC_TYPE" + " AND DOC_UNIT_ID = :DOC_UNIT_ID"
          + " AND DOC_NUM = :DOC_NUM");

      m_ns.setBigDecimal("VENDER_ID", venderId);
      m_ns.setBigDecimal("VENDEE_ID", vendeeId);
      m_ns.setString("PSA_CTLR", psaCtlr);
      m_ns.setString("DOC_TYPE", docType);
      m_ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
      m_ns.setString("DOC_NUM", docNum);
      m_ns.executeUpdate();

      m_ns_ext.close();
      m_ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}

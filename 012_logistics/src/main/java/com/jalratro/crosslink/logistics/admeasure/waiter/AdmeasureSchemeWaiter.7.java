package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureSchemeHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * Serves admeasure schemes through the AdmeasureSchemeHome contract; each call runs on the
 * connection that TxUnit supplies.
 */
public class AdmeasureSchemeWaiter implements AdmeasureSchemeHome {
  /**
   * Lists the warehouse supply available to an admeasure scheme, together with
   * the quantities already allocated, and loads it into the record set held by
   * inOutRecords.
   */
  public boolean listSupply(Object key, Object options, Object order,
      VariantHolder<Object> inOutRecords, VariantHolder<String> errText)
      throws RemoteException {
    try {
      // The key must be an Object[] whose first element is the unit id as a BigDecimal and whose
      // second is the scheme number as a String. Any other shape throws a cast exception, which
      // the catch below turns into a false result with a message in errText.
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String admNumParam = (String) ((Object[]) key)[1];
      // Single quotes are doubled because admNum is pasted into SQL string literals further down,
      // so O'B becomes O''B. Statements that bind :ADM_NUM use the raw admNumParam instead. Using
      // the escaped value there would look for a scheme number that does not exist.
      String admNum = admNumParam == null ? null : admNumParam.replace("'", "''");

      RecordSet records = (RecordSet) inOutRecords.value;

      HashMap valueMap = (HashMap) options;
      // Both NO_STK_LMT and FULL_SPEC must be present as Booleans. A missing key fails on unboxing
      // and is reported through errText like any other error.
      boolean noStkLmt = ((Boolean) valueMap.get("NO_STK_LMT")).booleanValue();
      boolean fullSpec = ((Boolean) valueMap.get("FULL_SPEC")).booleanValue();

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare("SELECT ADM_DIR, BXI_ENABLED FROM ADM WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("ADM_NUM", admNumParam);

      ResultSet rs = stmt.executeQuery();

      // Only the first row of the scheme header is read. UNIT_ID plus ADM_NUM is expected to pick
      // out a single scheme.
      rs.next();

      boolean bxiEnabled = BoolStr.getBoolean(rs
          .getString("BXI_ENABLED"));
      String admDir = rs.getString("ADM_DIR");
      rs.close();

      boolean hasWareh = false;
      boolean hasProdCls = false;
      BigDecimal seqNum = BigDecimal.ONE;

      // The count tells whether the scheme restricts warehouses at all. MAX(SEQ_NUM) gives the
      // sequence number used when it does not.
      stmt.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS WAREH_MAX_SEQ_NUM FROM ADM_WAREH WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("ADM_NUM", admNumParam);

      rs = stmt.executeQuery();

      int cnt = 0;

      if (rs.next()) {
        cnt = rs.getInt("CNT");

        BigDecimal maxSeqNum = rs.getBigDecimal("WAREH_MAX_SEQ_NUM");

        // With no rows, or a maximum of 0, the sequence starts at 1. Otherwise it is one past the
        // largest, so a maximum of 3 gives 4.
        if (maxSeqNum == null || maxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
          seqNum = BigDecimal.ONE;
        } else {
          seqNum = maxSeqNum.add(BigDecimal.ONE);
        }
      }

      if (cnt > 0) {
        hasWareh = true;
      }

      stmt.prepare("SELECT COUNT(*) AS CNT FROM ADM_PROD_CLS WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("ADM_NUM", admNumParam);

      rs = stmt.executeQuery();

      cnt = 0;

      if (rs.next()) {
        cnt = rs.getInt("CNT");
      }

      if (cnt > 0) {
        hasProdCls = true;
      }

      String fromCls = "";
      String whereCls = "";
      String sql = "";

      // ADM_DIR picks how supply is found. A null value throws here and is reported through
      // errText. A value other than S, D or P leaves sql and fromCls empty, so only the owner
      // condition below is composed.
      if (admDir.equals("S")) {
        if (bxiEnabled) {
          sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, WA.PROD_CLS_ID, WA.COLOR_ID, "
              + "WA.EDITION, WA.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, "
              + (hasWareh ? "AW.SEQ_NUM" : seqNum)
              + " AS SEQ_NUM, B.PROD_CLS_CODE, B.PROD_NAME, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_BOX ";

          // The joins are nested and each one closes its own parenthesis. A leading "(" is added
          // only for each optional join that is actually emitted. Adding or removing a join means
          // changing the count of opening parentheses to match.
          fromCls = "FROM "
              + (hasWareh ? "(" : "")
              + (hasProdCls ? "(" : "")
              + "((((WAREH_AST WA "
              + (hasWareh ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                  + unitId + " AND AW.ADM_NUM = '"
                  + admNum + "' AND WA.WAREH_ID = AW.WAREH_ID)) "
                  : "")
              + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                  + unitId + " AND P.ADM_NUM = '"
                  + admNum + "' AND WA.PROD_CLS_ID = P.PROD_CLS_ID)) "
                  : "") + "INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
              + "INNER JOIN PROD_CLS B ON(WA.PROD_CLS_ID = B.PROD_CLS_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

          // Only stock with more on hand than is already committed counts as supply.
          whereCls = " WA.STK_ON_HAND > WA.QTY_CMTD";
        } else {
          sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, "
              + "WA.PROD_ID, C.PROD_CODE, C.COLOR_ID, C.EDITION, C.SPEC_ID, "
              + (hasWareh ? "AW.SEQ_NUM" : seqNum)
              + " AS SEQ_NUM, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_QTY ";

          fromCls = "FROM "
              + (hasWareh ? "(" : "")
              + (hasProdCls ? "(" : "")
              + "(((((WAREH_STK WA "
              + (hasWareh ? "INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                  + unitId + " AND AW.ADM_NUM = '"
                  + admNum + "' AND WA.WAREH_ID = AW.WAREH_ID)) "
                  : "")
              + "INNER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
              + "INNER JOIN PRODUCT C ON (WA.PROD_ID = C.PROD_ID)) "
              + "INNER JOIN PROD_CLS B ON(C.PROD_CLS_ID = B.PROD_CLS_ID)) "
              + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                  + unitId + " AND P.ADM_NUM = '"
                  + admNum + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) "
                  : "") + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

          whereCls = " WA.STK_ON_HAND > WA.QTY_CMTD";
        }
      } else if (admDir.equals("D")) {
        String whereTask;
        String fromSql;

        boolean hasVde = false;
        boolean hasShop = false;
        boolean hasTask = false;

        BigDecimal vdeSeqNum = BigDecimal.ONE;
        BigDecimal shopSeqNum = BigDecimal.ONE;

        // The vendee, shop and task tables are optional restrictions. Each one is joined only when
        // the scheme has rows in it; an empty table means no restriction. The max-plus-one results
        // are computed the same way as seqNum above.
        stmt.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS VDE_MAX_SEQ_NUM FROM ADM_VDE WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("ADM_NUM", admNumParam);

        rs = stmt.executeQuery();

        cnt = 0;

        if (rs.next()) {
          cnt = rs.getInt("CNT");

          BigDecimal maxSeqNum = rs.getBigDecimal("VDE_MAX_SEQ_NUM");

          if (maxSeqNum == null || maxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
            vdeSeqNum = BigDecimal.ONE;
          } else {
            vdeSeqNum = maxSeqNum.add(BigDecimal.ONE);
          }
        }

        if (cnt > 0) {
          hasVde = true;
        }

        stmt.prepare("SELECT COUNT(*) AS CNT, MAX(SEQ_NUM) AS SHOP_MAX_SEQ_NUM FROM ADM_SHOP WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("ADM_NUM", admNumParam);

        rs = stmt.executeQuery();

        cnt = 0;

        if (rs.next()) {
          cnt = rs.getInt("CNT");

          BigDecimal maxSeqNum = rs.getBigDecimal("SHOP_MAX_SEQ_NUM");

          if (maxSeqNum == null || maxSeqNum.compareTo(BigDecimal.ZERO) == 0) {
            shopSeqNum = BigDecimal.ONE;
          } else {
            shopSeqNum = maxSeqNum.add(BigDecimal.ONE);
          }
        }

        if (cnt > 0) {
          hasShop = true;
        }

        stmt.prepare("SELECT COUNT(*) AS CNT FROM ADM_TASK WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("ADM_NUM", admNumParam);

        rs = stmt.executeQuery();

        cnt = 0;

        if (rs.next()) {
          cnt = rs.getInt("CNT");
        }

        if (cnt > 0) {
          hasTask = true;
        }

        // Demand comes from two kinds of documents. SLC rows are taken through PSC and IBC rows
        // directly. Both are limited to documents that are effective, not cancelled and not
        // suspended, at progress CK and carried out by instruction. Only documents whose
        // BXI_ENABLED flag matches the scheme's are included.
        if (bxiEnabled) {
          whereTask = "WHERE C.UNIT_ID = " + unitId
              + " AND A.IMPL_BY_INS = '" + "T"
              + "' AND A.IS_PU_ITMD = '" + "F"
              + "' AND A.IS_SL_ITMD = '" + "F"
              + "' AND A.PROGRESS = '" + "CK"
              + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled)
              + "' AND C.SUSPENDED = '" + "F"
              + "' AND A.CANCELLED = '" + "F"
              + "' AND A.EFFECTIVE = '" + "T" + "'";

          fromSql = "SELECT '" + "SLC"
              + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX AS DMD_BOX "
              + "FROM "
              + (hasVde ? "(" : "")
              + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
              + "INNER JOIN PSC_BXI B ON(A.PSC_NUM = B.PSC_NUM)) "
              + (hasVde ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId
                  + " AND V.ADM_NUM = '"
                  + admNum + "' AND A.VENDEE_ID = V.VENDEE_ID)) " : "")
              + whereTask
              + " UNION ALL "
              + "SELECT '" + "IBC"
              + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUMB, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX AS DMD_BOX "
              + "FROM "
              + (hasShop ? "(" : "")
              + "(IBC A INNER JOIN IBC_BXI B ON (A.IBC_NUM = B.IBC_NUM)) "
              + (hasShop ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId
                  + " AND S.ADM_NUM = '"
                  + admNum + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) "
                  : "")
              + "WHERE A.UNIT_ID = "
              + unitId
              + " AND A.IMPL_BY_INS = '"
              + "T"
              + "'"
              + " AND A.PROGRESS = '"
              + "CK"
              + "'"
              + " AND A.SUSPENDED = '"
              + "F"
              + "'"
              + " AND A.CANCELLED = '"
              + "F"
              + "'"
              + " AND A.EFFECTIVE = '"
              + "T"
              + "'"
              + " AND A.BXI_ENABLED = '"
              + BoolStr.getString(bxiEnabled) + "'";

          // Demand is summed per product class, color, edition and EGN_STR. When the scheme lists
          // tasks, only the SLC or IBC documents named in ADM_TASK contribute; they are matched on
          // DOC_TYPE and DOC_NUM.
          fromSql = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, SUM(A.DMD_BOX) AS DMD_BOX FROM "
              + (hasTask ? "(" : "")
              + "("
              + fromSql
              + ") A "
              + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId
                  + " AND T.ADM_NUM = '"
                  + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                  : "")
              + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR";

          sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, WA.PROD_CLS_ID, WA.COLOR_ID, "
              + "WA.EDITION, WA.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, "
              + (hasWareh ? "WA.SEQ_NUM" : seqNum)
              + " AS SEQ_NUM, B.PROD_CLS_CODE, B.PROD_NAME, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_BOX FROM "
              + "((((("
              + (hasProdCls ? "(" : "")
              + "("
              + fromSql
              + ") D "
              + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
              + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                  + "A.UNIT_QTY, A.SAT_ID, A.STK_ON_HAND, A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_AST A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                  + unitId + " AND AW.ADM_NUM = '"
                  + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                  : "WAREH_AST")
              + " WA ON (D.PROD_CLS_ID = WA.PROD_CLS_ID AND D.COLOR_ID = WA.COLOR_ID AND D.EDITION = WA.EDITION AND D.EGN_STR = WA.EGN_STR)) "
              + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
              + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                  + unitId + " AND P.ADM_NUM = '"
                  + admNum + "' AND D.PROD_CLS_ID = P.PROD_CLS_ID)) "
                  : "") + " INNER JOIN PROD_CLS B ON (D.PROD_CLS_ID = B.PROD_CLS_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

          // Only groups with positive demand are listed.
          whereCls = "D.DMD_BOX > 0";
        } else {
          // In full-spec mode every product of the same class, color and edition as a demanded
          // product is added with quantity 0. The listing then covers every spec of a demanded
          // line, not only the ones ordered. NOT EXISTS keeps an ordered product from being
          // counted twice.
          if (admDir.equals("D") && fullSpec) {
            whereTask = "WHERE C.UNIT_ID = " + unitId
                + " AND A.IMPL_BY_INS = '" + "T"
                + "' AND A.IS_PU_ITMD = '" + "F"
                + "' AND A.IS_SL_ITMD = '" + "F"
                + "' AND A.PROGRESS = '" + "CK"
                + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled)
                + "' AND C.SUSPENDED = '" + "F"
                + "' AND A.CANCELLED = '" + "F"
                + "' AND A.EFFECTIVE = '" + "T" + "'";

            // Sales demand, padded with zero quantities for the other specs of each product class, color and edition
            String fromTable1 = (hasVde ? "(" : "")
                + (hasTask ? "(" : "")
                + "SELECT C.UNIT_ID, '" + "SLC"
                + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, A.VENDEE_ID, A.VDR_WAREH_ID, A.VDE_WAREH_ID, B.PROD_ID, B.QTY "
                + "FROM ((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
                + "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) "
                + whereTask
                + " UNION ALL "
                + "SELECT A.UNIT_ID, '" + "SLC"
                + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, A.VENDEE_ID, A.VDR_WAREH_ID, A.VDE_WAREH_ID, B.PROD_ID, 0 AS QTY "
                + "FROM (("
                + "SELECT DISTINCT A.PSC_NUM, A.VENDEE_ID, A.VDR_WAREH_ID, A.VDE_WAREH_ID, "
                + "C.UNIT_ID, C.SLC_NUM, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION "
                + "FROM (((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
                + "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) "
                + "INNER JOIN PRODUCT D ON (B.PROD_ID = D.PROD_ID)) "
                + whereTask
                + ") A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION)) "
                + "WHERE B.DELETED = '"
                + "F"
                + "' AND NOT EXISTS (SELECT 1 FROM PSC_DTL C WHERE C.PSC_NUM = A.PSC_NUM AND C.PROD_ID = B.PROD_ID)"
                + ")A "
                + (hasVde ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId
                    + " AND V.ADM_NUM = '"
                    + admNum + "' AND A.VENDEE_ID = V.VENDEE_ID)) "
                    : "")
                + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = "
                    + unitId + " AND T.ADM_NUM = '"
                    + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                    : "");

            // Transfer demand, padded the same way
            String fromTable2 = (hasTask ? "(" : "")
                + (hasShop ? "(" : "")
                + "SELECT A.UNIT_ID, '"
                + "IBC"
                + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, B.QTY "
                + "FROM (IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) "
                + "WHERE A.UNIT_ID = "
                + unitId
                + " AND A.IMPL_BY_INS = '"
                + "T"
                + "'"
                + " AND A.PROGRESS = '"
                + "CK"
                + "'"
                + " AND A.SUSPENDED = '"
                + "F"
                + "'"
                + " AND A.CANCELLED = '"
                + "F"
                + "'"
                + " AND A.EFFECTIVE = '"
                + "T"
                + "'"
                + " AND A.BXI_ENABLED = '"
                + BoolStr.getString(bxiEnabled)
                + "'"
                + " UNION ALL "
                + "SELECT A.UNIT_ID, '"
                + "IBC"
                + "' AS DOC_TYPE, "
                + "A.IBC_NUM AS DOC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_ID, 0 AS QTY "
                + "FROM ("
                + "SELECT A.UNIT_ID, A.IBC_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION "
                + "FROM (IBC A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) "
                + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) WHERE A.UNIT_ID = "
                + unitId
                + " AND A.IMPL_BY_INS = '"
                + "T"
                + "'"
                + " AND A.PROGRESS = '"
                + "CK"
                + "'"
                + " AND A.SUSPENDED = '"
                + "F"
                + "'"
                + " AND A.CANCELLED = '"
                + "F"
                + "'"
                + " AND A.EFFECTIVE = '"
                + "T"
                + "'"
                + " AND A.BXI_ENABLED = '"
                + BoolStr.getString(bxiEnabled)
                + "'"
                + ") A INNER JOIN PRODUCT B "
                + "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION) "
                + "WHERE B.DELETED = '"
                + "F"
                + "' AND NOT EXISTS (SELECT 1 FROM IBC_DTL C WHERE C.UNIT_ID = A.UNIT_ID AND "
                + "C.IBC_NUM = A.IBC_NUM AND C.PROD_ID = B.PROD_ID)"
                + ") A "
                + (hasShop ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = "
                    + unitId + " AND S.ADM_NUM = '"
                    + admNum + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) "
                    : "")
                + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = "
                    + unitId + " AND T.ADM_NUM = '"
                    + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                    : "");

            // The zero rows in the union add nothing to the sums. Their job is to make each padded
            // PROD_ID appear in the grouped result.
            fromSql = "SELECT A.PROD_ID, SUM(A.DMD_QTY) AS DMD_QTY FROM (SELECT A.PROD_ID, A.QTY AS DMD_QTY FROM ("
                + fromTable1
                + " UNION ALL "
                + "SELECT A.PROD_ID, A.QTY AS DMD_QTY "
                + "FROM ("
                + fromTable2
                + ") A GROUP BY A.PROD_ID";
          } else {
            whereTask = "WHERE C.UNIT_ID = " + unitId
                + " AND A.IMPL_BY_INS = '" + "T"
                + "' AND A.IS_PU_ITMD = '" + "F"
                + "' AND A.IS_SL_ITMD = '" + "F"
                + "' AND A.PROGRESS = '" + "CK"
                + "' AND A.BXI_ENABLED = '" + BoolStr.getString(bxiEnabled)
                + "' AND C.SUSPENDED = '" + "F"
                + "' AND A.CANCELLED = '" + "F"
                + "' AND A.EFFECTIVE = '" + "T" + "'";

            fromSql = "SELECT '" + "SLC"
                + "' AS DOC_TYPE, C.SLC_NUM AS DOC_NUM, B.PROD_ID, B.QTY AS DMD_QTY "
                + "FROM "
                + (hasVde ? "(" : "")
                + "((PSC A INNER JOIN SLC C ON(A.PSC_NUM = C.PSC_NUM)) "
                + "INNER JOIN PSC_DTL B ON(A.PSC_NUM = B.PSC_NUM)) "
                + (hasVde ? "INNER JOIN ADM_VDE V ON (V.UNIT_ID = " + unitId
                    + " AND V.ADM_NUM = '"
                    + admNum + "' AND A.VENDEE_ID = V.VENDEE_ID)) "
                    : "")
                + whereTask
                + " UNION ALL "
                + "SELECT '" + "IBC"
                + "' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, B.PROD_ID, B.QTY AS DMD_QTY "
                + "FROM "
                + (hasShop ? "(" : "")
                + "(IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM)) "
                + (hasShop ? "INNER JOIN ADM_SHOP S ON (S.UNIT_ID = " + unitId
                    + " AND S.ADM_NUM = '"
                    + admNum + "' AND A.DELIV_WAREH_ID = S.SHOP_ID)) "
                    : "")
                + "WHERE A.UNIT_ID = "
                + unitId
                + " AND A.IMPL_BY_INS = '"
                + "T"
                + "'"
                + " AND A.PROGRESS = '"
                + "CK"
                + "'"
                + " AND A.SUSPENDED = '"
                + "F"
                + "'"
                + " AND A.CANCELLED = '"
                + "F"
                + "'"
                + " AND A.EFFECTIVE = '"
                + "T"
                + "'"
                + " AND A.BXI_ENABLED = '"
                + BoolStr.getString(bxiEnabled) + "'";

            // When the scheme lists tasks, only demand from the documents in ADM_TASK is summed.
            // Without tasks, all matching SLC and IBC demand is used.
            fromSql = "SELECT A.PROD_ID, SUM(A.DMD_QTY) AS DMD_QTY FROM ("
                + (hasTask ? "(" : "")
                + fromSql
                + ") A "
                + (hasTask ? "INNER JOIN ADM_TASK T ON (T.UNIT_ID = " + unitId
                    + " AND T.ADM_NUM = '"
                    + admNum + "' AND A.DOC_TYPE = T.DOC_TYPE AND A.DOC_NUM = T.DOC_NUM)) "
                    : "") + "GROUP BY A.PROD_ID";
            // Products whose summed demand is zero or less are left out.
            whereCls = "D.DMD_QTY > 0";
          }

          sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, C.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, WA.PROD_ID, C.PROD_CODE, "
              + "C.COLOR_ID, C.EDITION, C.SPEC_ID, "
              + (hasWareh ? "WA.SEQ_NUM" : seqNum)
              + " AS SEQ_NUM, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_QTY FROM "
              + "(((((("
              + (hasProdCls ? "(" : "")
              + "("
              + fromSql
              + ") D "
              + "INNER JOIN PRODUCT C ON (D.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS B ON (C.PROD_CLS_ID = B.PROD_CLS_ID)) "
              + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
              + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_ID, A.STK_ON_HAND, A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_STK A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                  + unitId + " AND AW.ADM_NUM = '"
                  + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                  : "WAREH_STK")
              + " WA ON(D.PROD_ID = WA.PROD_ID)) "
              + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
              + (hasProdCls ? "INNER JOIN ADM_PROD_CLS P ON (P.UNIT_ID = "
                  + unitId + " AND P.ADM_NUM = '"
                  + admNum + "' AND B.PROD_CLS_ID = P.PROD_CLS_ID)) "
                  : "") + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";
        }

        // Without NO_STK_LMT, a row must also have positive available stock, meaning on hand minus
        // committed. For example, 10 on hand with 4 committed gives 6.
        if (!noStkLmt) {
          whereCls += ((whereCls.length() > 0) ? " AND " : "");
          whereCls += " WA.STK_ON_HAND - WA.QTY_CMTD > 0";
        }
      } else if (admDir.equals("P")) {
        if (bxiEnabled) {
          sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, A.PROD_CLS_ID, WA.COLOR_ID, "
              + "WA.EDITION, WA.EGN_STR, WA.UNIT_QTY, WA.SAT_ID, "
              + (hasWareh ? "WA.SEQ_NUM" : seqNum)
              + " AS SEQ_NUM, B.PROD_CLS_CODE, B.PROD_NAME, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_BOX ";

          // In P mode the scheme's own product class list drives the query. Supply is every stock
          // row of those classes; there is no demand side.
          fromCls = "FROM "
              + "(((((ADM_PROD_CLS A "
              + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
              + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
              + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                  + "A.UNIT_QTY, A.SAT_ID, A.STK_ON_HAND, A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_AST A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                  + unitId + " AND AW.ADM_NUM = '"
                  + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                  : "WAREH_AST")
              + " WA ON (B.PROD_CLS_ID = WA.PROD_CLS_ID)) "
              + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";

        } else {
          sql = "SELECT W.WAREH_PROP, W.WAREH_ID, G.UNIT_NUM AS WAREH_NUM, F.UNIT_NAME AS WAREH_NAME, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, C.PROD_ID, "
              + "C.PROD_CODE, C.COLOR_ID, C.EDITION, C.SPEC_ID, "
              + (hasWareh ? "WA.SEQ_NUM" : seqNum)
              + " AS SEQ_NUM, WA.STK_ON_HAND - WA.QTY_CMTD AS SUP_QTY ";

          fromCls = "FROM "
              + "((((((ADM_PROD_CLS A "
              + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
              + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) "
              + (noStkLmt ? "LEFT OUTER JOIN " : "INNER JOIN ")
              + (hasWareh ? "(SELECT A.WAREH_ID, A.PROD_ID, A.STK_ON_HAND, "
                  + "A.QTY_CMTD, AW.SEQ_NUM FROM WAREH_STK A INNER JOIN ADM_WAREH AW ON (AW.UNIT_ID = "
                  + unitId + " AND AW.ADM_NUM = '"
                  + admNum + "' AND A.WAREH_ID = AW.WAREH_ID)) "
                  : "WAREH_STK")
              + " WA ON (C.PROD_ID = WA.PROD_ID)) "
              + "LEFT OUTER JOIN WAREH W ON (WA.WAREH_ID = W.WAREH_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT F ON (W.WAREH_ID = F.UNIT_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (W.WAREH_ID = G.UNIT_ID AND W.OWNER_ID = G.OWNER_ID)) ";
        }

        // The ADM_PROD_CLS alias A is limited to this scheme, so product classes of other schemes
        // are not listed.
        whereCls += ((whereCls.length() > 0) ? " AND " : "");
        whereCls += "A.UNIT_ID = " + unitId + " AND A.ADM_NUM = '"
            + admNum + "'";
        whereCls += (noStkLmt ? "" : " AND WA.STK_ON_HAND - WA.QTY_CMTD > 0");
      }

      // Every direction ends with a condition on the warehouse owner being the unit that owns the
      // scheme.
      whereCls += ((whereCls.length() > 0) ? " AND " : "");
      whereCls += " W.OWNER_ID = " + unitId;

      // The built SELECT/FROM text and the WHERE fragment are joined here with the caller's order.
      // The result is then read back as plain JDBC SQL so it can be wrapped as a subquery.
      ProvideHelper.composeSql(stmt, sql + fromCls, whereCls, "", "", "", order, null);

      sql = stmt.getJdbcSql();

      if (bxiEnabled) {
        // Box allocations already made for this scheme are summed per warehouse and box key and
        // attached as ALLOC_BOX. Rows with no allocation get null.
        stmt.prepare("SELECT A.*, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.ALLOC_BOX FROM (((" + sql + ")A "
            + "LEFT OUTER JOIN (SELECT UNIT_ID, ADM_NUM, WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SUM(BOX) AS ALLOC_BOX "
            + "FROM ADM_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM "
            + "GROUP BY UNIT_ID, ADM_NUM, WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR) B "
            + "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID AND "
            + "A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) "
            + " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, "
            + "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL)))"
            + " ORDER BY A.SEQ_NUM, A.WAREH_PROP, A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR");
      } else {
        // Quantity allocations already made for this scheme are summed per warehouse and product
        // and attached as ALLOC_QTY.
        stmt.prepare("SELECT A.*, B.ALLOC_QTY FROM ((" + sql + ")A "
            + "LEFT OUTER JOIN (SELECT UNIT_ID, ADM_NUM, WAREH_ID, PROD_ID, SUM(QTY) AS ALLOC_QTY "
            + "FROM ADM_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND ADM_NUM = :ADM_NUM "
            + "GROUP BY UNIT_ID, ADM_NUM, WAREH_ID, PROD_ID)B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_ID = B.PROD_ID)) "
            + "ORDER BY A.SEQ_NUM, A.WAREH_PROP, A.WAREH_ID, A.PROD_ID");
      }

      // prepare starts a new statement, so the named parameters of the allocation subquery must be
      // bound again after it.
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("ADM_NUM", admNumParam);

      rs = stmt.executeQuery();

      // The rows are loaded into the caller's RecordSet, which was passed in through inOutRecords.
      RecordSetHelper.loadFromResultSet(rs, records);
      stmt.close();
    } catch (Exception e) {
      // Every failure, including casting, missing options and SQL errors, is reported as text in
      // errText. The method then returns false instead of throwing.
      ExceptionFormat.format(e, errText);

      return false;
    }

    return true;
  }
}

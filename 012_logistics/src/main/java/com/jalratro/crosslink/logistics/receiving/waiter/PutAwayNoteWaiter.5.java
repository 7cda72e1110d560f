package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Builds put-away notes from a goods receipt (STB). Each receipt line gets a storage zone and
 * location where the warehouse uses locations, and notes are split by stock form, zone and product
 * grouping.
 */
public class PutAwayNoteWaiter implements PutAwayNoteHome {

  /**
   * Returns true once the notes are added. On any exception it formats the message into errHolder,
   * marks the transaction for rollback and returns false. The params keys PAN_SPLITTED_BY_ZONE and
   * PAN_DEFAULT_PUT_AWAY_ALL must be present, because a missing key throws and the method returns
   * false.
   */
  public boolean generateByGrn(BigDecimal unitId, String stbNum, HashMap<String, Object> params,
                               VariantHolder<String> errHolder) {

    boolean splittedByZone, putAwayAll, locAdopted;
    BigDecimal warehId = null;
    BigDecimal locId = null;
    BigDecimal zoneId = null;
    BigDecimal dfltLocId = null;
    BigDecimal dfltZoneId = null;
    NamedStatement sqlHeader, prodStk, sqlDtlBxiBulk, sqlDtlBxiAsort;
    String prodSplittedBy;
    String strSql;
    RecordSet rsBulk, rsAssort, rsBulk_Bak, rsAssort_Bak, rsBoxed_Bak,
        rsHeader;
    ResultSet rs;

    try {
      // toString() is called directly on the value, so a missing key throws here and ends in the
      // rollback path.
      splittedByZone = BoolStr.getBoolean(params.get(
          "PAN_SPLITTED_BY_ZONE").toString());
      // The product split key may be absent, which means no split by product. An empty string
      // keeps the later equals() calls free of null checks.
      prodSplittedBy =
          params.get("PAN_PRODUCT_SPLITTED_BY") == null ? "" : params.
          get("PAN_PRODUCT_SPLITTED_BY").toString();
      putAwayAll = BoolStr.getBoolean(params.get(
          "PAN_DEFAULT_PUT_AWAY_ALL").toString());

      // An explicit LOC_ID disables automatic location allocation further down, because locId is
      // no longer null.
      if (params.containsKey("LOC_ID")) {
        locId = new BigDecimal(params.get("LOC_ID").toString());
      }

      if (params.containsKey("ZONE_ID")) {
        zoneId = new BigDecimal(params.get("ZONE_ID").toString());
      }

      // "PROD_CAT@n" splits by the first n characters of the category
      int catClass = -1;
      // The digits after "@" give the prefix length. For example, "PROD_CAT@3" makes catClass 3,
      // so categories are compared by their first 3 characters. A non-numeric suffix throws
      // NumberFormatException and the call fails.
      if (prodSplittedBy.startsWith("PROD_CAT@")) {
        String lenStr = prodSplittedBy.substring("PROD_CAT".length() + 1);
        catClass = Integer.parseInt(lenStr);
        prodSplittedBy = "PROD_CAT";
      }
      // colStr stays empty for any split key other than PROD_CLS, PROD_CAT or BRAND. If such a key
      // is still non-blank, the Index built later is given an empty column name.
      String colStr = "";
      if (prodSplittedBy.equals("PROD_CLS")) {
        colStr = "PROD_CLS_ID";
      }
      else if (prodSplittedBy.equals("PROD_CAT")) {
        colStr = "PROD_CAT_ID";
      }
      else if (prodSplittedBy.equals("BRAND")) {
        colStr = "BRAND_ID";
      }

      // Header of the receipt: warehouse, receipt default location and its zone, and whether the
      // warehouse uses locations. The left join leaves ZONE_ID null when the receipt has no
      // location.
      strSql =
          "SELECT A.WAREH_ID, A.LOC_ID, C.ZONE_ID, A.BXI_ENABLED, A.BOX_REQD, "
          + "B.LOC_ADOPTED " +
          "FROM ((STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID))" +
          "LEFT OUTER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM";
      sqlHeader = new NamedStatement(TxUnit.getConnection());
      sqlHeader.prepare(strSql);
      sqlHeader.setBigDecimal("UNIT_ID", unitId);
      sqlHeader.setString("STB_NUM", stbNum);
      rs = sqlHeader.executeQuery();
      // Assumes the receipt exists. With no row, the reads below throw and the call fails.
      rs.next();
      locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
      warehId = rs.getBigDecimal("WAREH_ID");
      dfltLocId = rs.getBigDecimal("LOC_ID");
      dfltZoneId = rs.getBigDecimal("ZONE_ID");
      rs.close();

      // Fetches the four empty note structures in the order header, bulk lines, assorted lines,
      // boxed lines. The same order is used for the delta array further down.
      PutAwayNoteHome panTx = (PutAwayNoteHome)
          WaiterFactory.getWaiter(PutAwayNoteHome.class);
      VariantHolder outParams = new VariantHolder();
      outParams.value = new RecordSet[]
          {
          new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
      if (!panTx.getStructure(outParams, errHolder)) {
        throw new Exception( (String) errHolder.value);
      }
      rsHeader =
          ( (RecordSet[]) outParams.value)[0];
      RecordSet rsBulk_Str = ( (RecordSet[]) outParams.value)[1];
      RecordSet rsAssort_Str = ( (RecordSet[]) outParams.value)[2];
      RecordSet rsBoxed_Str = ( (RecordSet[]) outParams.value)[3];

      // Clones of the empty structures serve as per-note working sets. The original structures are
      // used to accumulate split groups.
      rsBulk_Bak = (RecordSet) rsBulk_Str.clone();
      rsAssort_Bak = (RecordSet) rsAssort_Str.clone();
      rsBoxed_Bak = (RecordSet) rsBoxed_Str.clone();

      RecordSet rsBxiAsort = new RecordSet();
      RecordSet rsBxiBulk = new RecordSet();
      rsAssort = new RecordSet();
      rsBulk = new RecordSet();

      // Automatic allocation runs only when the warehouse uses locations and the caller did not
      // fix a location. Otherwise the else branch puts everything on the caller's location or
      // GLOBAL_ID.
      if (locAdopted && (locId == null)) {

        // 读取系统级“存储级别”参数
        SysParameterHome sysparamTx = (SysParameterHome) WaiterFactory.
            getWaiter(SysParameterHome.class);
        String wrdProdLevel = sysparamTx.getValue(
            "WAREHOUSE_DEPOSIT_PRODUCT_LEVEL").toUpperCase();
        // Only PRODUCT and PROD_COLOR are honoured as storage levels. Any other value, including
        // an empty one, falls back to product class.
        if (!( (wrdProdLevel.equals("PRODUCT"))
              || (wrdProdLevel.equals("PROD_COLOR")))) {
          wrdProdLevel = "PROD_CLS";
        }

        // 读取系统级“下架存放规则”分片优先规则参数
        String fragFirst = sysparamTx.getValue(
            "PUTTING_AWAY_RULE_FRAGMENT_FIRST").toUpperCase();
        if (!( (fragFirst.equals("F")) || (fragFirst.equals("I")))) {
          fragFirst = "T";
        }

        // An empty value disables the mixed-product check. A value other than PROD_CLS, PRODUCT or
        // PROD_COLOR also disables it (diffProd is set to null below).
        String diffProd = sysparamTx.getValue(
            "PUTTING_AWAY_RULE_DIFFERENT_PRODUCT_SEPARATE").toUpperCase();

        // Whole boxes that are not size-assorted (BXI_ENABLED = 'F'). The default zone and
        // location come from WAREH_PROD_DEP at the chosen storage level. (A.BOX - A.BOX) yields a
        // zero ALLOC_BOX with the same column type as BOX. The ORDER BY groups boxes of the same
        // product together, so they land in neighbouring locations.
        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.PROD_ID, B.TTL_QTY AS UNIT_QTY, " +
            "F.BRAND_ID, " +
            (catClass > 0 ?
             "$SUBSTR$(F.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "F.PROD_CAT_ID, ") +
            "C.DFLT_ZONE_ID AS ZONE_ID, C.DFLT_LOC_ID AS LOC_ID, " +
            "B.BXI_ENABLED, D.STD_LOC_CAP AS BOX_STD_LOC_CAP, E.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "A.BOX, (A.BOX - A.BOX) AS ALLOC_BOX " +
            "FROM (((((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN " +
            (wrdProdLevel.equals("PRODUCT") ?
             "(SELECT A.WAREH_ID, B.PROD_ID, A.DFLT_ZONE_ID, A.DFLT_LOC_ID FROM WAREH_PROD_DEP A " +
             "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
             "A.SPEC_ID = B.SPEC_ID AND A.EDITION = B.EDITION))" : "WAREH_PROD_DEP") +
            " C " +
            "ON (C.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "B.PROD_ID = C.PROD_ID" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND " +
              "C.EDITION = '#' AND C.SPEC_ID = " + Global.UNKNOWN_ID :
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND C.COLOR_ID = " + Global.UNKNOWN_ID +
              " AND C.EDITION = '#' AND C.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")) " +
            "LEFT OUTER JOIN WAREH_BOX_VOL D " +
            "ON (D.WAREH_ID = :WAREH_ID_2 AND B.BOX_STD_ID = D.BOX_STD_ID )) " +
            "LEFT OUTER JOIN WAREH_PROD_VOL E " +
            "ON (E.WAREH_ID = :WAREH_ID_3 AND B.PROD_CLS_ID = E.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN PROD_CLS F ON (B.PROD_CLS_ID = F.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED " +
            "ORDER BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.PROD_ID, A.BOX_CODE";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_3", warehId);
        sqlHeader.setString("BXI_ENABLED", "F");
        // rsBxiBulk is the first of the two whole-box passes.
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(), rsBxiBulk);

        // Size-assorted whole boxes (BXI_ENABLED = 'T'). It is the same query as above, plus
        // EGN_STR and SAT_ID, which the later assort lines need.
        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, " +
            "B.PROD_ID, B.TTL_QTY AS UNIT_QTY, F.BRAND_ID, " +
            (catClass > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "F.PROD_CAT_ID, ") +
            "C.DFLT_ZONE_ID AS ZONE_ID, C.DFLT_LOC_ID AS LOC_ID, " +
            "B.BXI_ENABLED, D.STD_LOC_CAP AS BOX_STD_LOC_CAP, E.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "A.BOX, (A.BOX - A.BOX) AS ALLOC_BOX " +
            "FROM (((((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN " +
            (wrdProdLevel.equals("PRODUCT") ?
             "(SELECT A.WAREH_ID, B.PROD_ID, A.DFLT_ZONE_ID, A.DFLT_LOC_ID FROM WAREH_PROD_DEP A " +
             "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
             "A.SPEC_ID = B.SPEC_ID AND A.EDITION = B.EDITION))" :
             "WAREH_PROD_DEP") + " C " +
            "ON (C.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "B.PROD_ID = C.PROD_ID" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND C.EDITION = " +
              "'#' AND C.SPEC_ID = " + Global.UNKNOWN_ID :
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND C.COLOR_ID = " +
              Global.UNKNOWN_ID + " AND C.EDITION = '#' AND C.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")) " +
            "LEFT OUTER JOIN WAREH_BOX_VOL D ON (D.WAREH_ID = :WAREH_ID_2 AND " +
            "B.BOX_STD_ID = D.BOX_STD_ID )) " +
            "LEFT OUTER JOIN WAREH_PROD_VOL E ON (E.WAREH_ID = :WAREH_ID_3 AND " +
            "B.PROD_CLS_ID = E.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN PROD_CLS F ON (B.PROD_CLS_ID = F.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED " +
            "ORDER BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, " +
            "A.BOX_CODE";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_3", warehId);
        sqlHeader.setString("BXI_ENABLED", "T");
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBxiAsort);

        // Assorted lines still unboxed: receipt assort quantity minus the boxes already counted in
        // STB_BOX for the same class, color, edition and size string. Lines with zero left are
        // dropped. At PRODUCT level the "1 = 2" keeps the default-location join from ever
        // matching, so ZONE_ID and LOC_ID stay null and those lines go to the receipt default.
        strSql =
            "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, " +
            "A.UNIT_QTY, E.BRAND_ID, " +
            (catClass > 0 ?
             "$SUBSTR$(E.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "E.PROD_CAT_ID, ") +
            "C.DFLT_ZONE_ID AS ZONE_ID, C.DFLT_LOC_ID AS LOC_ID, D.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX) AS BOX, (A.BOX - A.BOX) AS ALLOC_BOX " +
            "FROM ((((STB_BXI A " +
            "LEFT OUTER JOIN (" +
            "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, " +
            "$IIF$(SUM(A.BOX) IS NULL, 0, SUM(A.BOX)) AS BOX " +
            "FROM STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)" +
            "WHERE B.BXI_ENABLED = 'T'" +
            "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND " +
            "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND " +
            "A.EGN_STR = B.EGN_STR))" +
            "LEFT OUTER JOIN WAREH_PROD_DEP C " +
            "ON (C.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "B.PROD_CLS_ID = C.PROD_CLS_ID AND 1 = 2" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND C.EDITION = " +
              "'#' AND C.SPEC_ID = " + Global.UNKNOWN_ID :
              "B.PROD_CLS_ID = C.PROD_CLS_ID AND C.COLOR_ID = " +
              Global.UNKNOWN_ID + " AND C.EDITION = '#' AND C.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")) " +
            "LEFT OUTER JOIN WAREH_PROD_VOL D ON (D.WAREH_ID = :WAREH_ID_2 AND " +
            "A.PROD_CLS_ID = D.PROD_CLS_ID)) " +
            "INNER JOIN PROD_CLS E ON (A.PROD_CLS_ID = E.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            "AND (A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX)) <> 0 " +
            "ORDER BY A.PROD_CLS_ID, A.COLOR_ID";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsAssort);

        // Loose bulk quantity per product: detail quantity minus the pieces in assorted lines
        // (boxes × size-table quantity) minus the pieces in non-assorted boxes. For example, 100
        // received, 60 in assort lines and 24 in boxes leaves QTY 16. Products with zero left are
        // dropped.
        strSql =
            "SELECT A.PROD_ID, D.PROD_CLS_ID, I.BRAND_ID, " +
            (catClass > 0 ?
             "$SUBSTR$(I.PROD_CAT_ID, 1, " + catClass + ") AS PROD_CAT_ID, " :
             "I.PROD_CAT_ID, ") +
            "D.COLOR_ID, D.EDITION, E.DFLT_ZONE_ID AS ZONE_ID, E.DFLT_LOC_ID AS LOC_ID, F.STD_LOC_CAP AS PROD_STD_LOC_CAP, " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) AS QTY, 0 AS ALLOC_QTY " +
            "FROM $@ACCESS@(((((($STB_DTL A " +
            "LEFT OUTER JOIN (" +
            "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_ID, A.QTY " +
            "FROM (" +
            "SELECT A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, " +
            "$IIF$(SUM(A.BOX * B.QTY) IS NULL, 0, SUM(A.BOX*B.QTY)) AS QTY " +
            "FROM (STB_BXI A " +
            "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID) A " +
            "INNER JOIN PRODUCT B " +
            "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)" +
            ") B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
            "LEFT OUTER JOIN (" +
            "SELECT A.UNIT_ID, A.STB_NUM, C.PROD_ID, $IIF$(SUM(A.BOX * C.QTY) IS NULL, 0, SUM(A.BOX * C.QTY)) AS QTY " +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) " +
            "WHERE B.BXI_ENABLED = 'F'" +
            "GROUP BY A.UNIT_ID, A.STB_NUM, C.PROD_ID" +
            ") C " +
            "ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM AND A.PROD_ID = C.PROD_ID)$@ACCESS@)$ " +
            "INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
            "LEFT OUTER JOIN WAREH_PROD_DEP E " +
            "ON (E.WAREH_ID = :WAREH_ID_1 AND " +
            (wrdProdLevel.equals("PRODUCT") ? "D.PROD_CLS_ID = E.PROD_CLS_ID AND " +
             "D.COLOR_ID = E.COLOR_ID AND " +
             "D.EDITION = E.EDITION AND D.SPEC_ID = E.SPEC_ID" :
             (wrdProdLevel.equals("PROD_COLOR") ?
              "D.PROD_CLS_ID = E.PROD_CLS_ID AND D.COLOR_ID = E.COLOR_ID AND " +
              "E.EDITION = '#' AND E.SPEC_ID = " + Global.UNKNOWN_ID :
              "D.PROD_CLS_ID = E.PROD_CLS_ID AND " +
              "E.COLOR_ID = " + Global.UNKNOWN_ID + " AND E.EDITION = '#' AND E.SPEC_ID = " +
              Global.UNKNOWN_ID)) + ")$@ACCESS@)$ " +

            "LEFT OUTER JOIN WAREH_PROD_VOL F " +
            "ON (F.WAREH_ID = :WAREH_ID_2 AND " +
            "D.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$ " +
            "INNER JOIN PROD_CLS I ON (D.PROD_CLS_ID = I.PROD_CLS_ID)$@ACCESS@)$ " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) <> 0 " +
            "ORDER BY D.PROD_CLS_ID, D.COLOR_ID";

        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBulk);

        // The statement exists only when a mixed-product rule is configured, and it is closed
        // after allocation. Each branch compares stock already at a location against a different
        // product key.
        NamedStatement prodStorageStatement = diffProd.length() > 0 ?
            new NamedStatement(TxUnit.getConnection()) : null;
        if (diffProd.equals("PROD_CLS")) {
          prodStorageStatement.prepare(
              "SELECT COUNT(*) AS CNT FROM LOC_STK A INNER JOIN PRODUCT B " +
              "ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.LOC_ID = :LOC_ID AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0) " +
              "AND B.PROD_CLS_ID <> :PROD_CLS_ID");
        }
        else if (diffProd.equals("PRODUCT")) {
          prodStorageStatement.prepare(
              "SELECT COUNT(*) AS CNT FROM LOC_STK A " +
              "WHERE A.LOC_ID = :LOC_ID AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0) " +
              "AND A.PROD_ID <> :PROD_ID");
        }
        else if (diffProd.equals("PROD_COLOR")) {
          prodStorageStatement.prepare(
              "SELECT COUNT(*) AS CNT FROM LOC_STK A INNER JOIN PRODUCT B " +
              "ON (A.PROD_ID = B.PROD_ID) " +
              "WHERE A.LOC_ID = :LOC_ID AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0) " +
              "AND (B.PROD_CLS_ID <> :PROD_CLS_ID OR COLOR_ID <> :COLOR_ID)");
        }
        else {
          diffProd = null;
        }

        // 货位剩余容量：箱规容量、配码箱商品容量、散货商品容量三部分已用量之和
        strSql =
            "SELECT A.ZONE_ID, A.LOC_ID, A.LOC_NUM, " +
            (diffProd == null ? "" : "'" + StringUtilities.stringOfChar(' ', 20) + "' AS PROD_KIND_STR, " +
             "$IIF$(B.LOC_CAP_USED IS NULL, 0, -1) AS PROD_KIND_CNT, ") +
            "$IIF$(A.DIMENSION <= 0, 1, A.DIMENSION) - $IIF$(B.LOC_CAP_USED IS NULL, 0, B.LOC_CAP_USED) AS LOC_CAP " +
            "FROM " + (zoneId == null ? "$@ACCESS@($" : "") +
                       "WAREH_LOC A " +
            (zoneId == null ?
             "INNER JOIN (SELECT DISTINCT C.DFLT_ZONE_ID " +
             "FROM (STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
             "INNER JOIN WAREH_PROD_DEP C ON (C.WAREH_ID = :WAREH_ID_SCP AND " +
             "B.PROD_CLS_ID = C.PROD_CLS_ID) " +
             "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM) Z " +
             "ON (A.ZONE_ID = Z.DFLT_ZONE_ID)$@ACCESS@)$ " : "") +
            "LEFT OUTER JOIN (" +
            "SELECT A.ZONE_ID, A.LOC_ID, SUM(A.LOC_CAP_USED) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.ZONE_ID, A.LOC_ID, SUM(A.BOX / " +
            "$IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP <= 0, 100, B.STD_LOC_CAP)) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.WAREH_ID, C.ZONE_ID, A.LOC_ID, A.BOX_CODE, B.BOX_STD_ID, " +
            "A.STK_ON_HAND + A.QTY_EXPD AS BOX " +
            "FROM (LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID_O_1 AND B.BOX_STD_ID IS NOT NULL " +
            "AND (A.STK_ON_HAND + A.QTY_EXPD) > 0" +
            ") A " +
            "LEFT OUTER JOIN WAREH_BOX_VOL B " +
            "ON (A.WAREH_ID = B.WAREH_ID AND A.BOX_STD_ID = B.BOX_STD_ID) " +
            "GROUP BY A.ZONE_ID, A.LOC_ID " +

            "UNION ALL " +
            "SELECT A.ZONE_ID, A.LOC_ID, (A.QTY / " +
            "$IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP <= 0, 10000, B.STD_LOC_CAP)) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.WAREH_ID, C.ZONE_ID, A.LOC_ID, B.PROD_CLS_ID, " +
            "SUM((A.STK_ON_HAND + A.QTY_EXPD) * B.TTL_QTY) AS QTY " +
            "FROM (LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID_O_2 AND A.BXI_ENABLED = 'T' " +
            "AND B.BOX_STD_ID IS NULL AND (A.STK_ON_HAND + A.QTY_EXPD) > 0 " +
            "GROUP BY A.WAREH_ID, C.ZONE_ID, A.LOC_ID, B.PROD_CLS_ID" +
            ") A " +
            "LEFT OUTER JOIN WAREH_PROD_VOL B " +
            "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID) " +

            "UNION ALL " +
            "SELECT A.ZONE_ID, A.LOC_ID, (A.QTY / " +
            "$IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP <= 0, 10000, B.STD_LOC_CAP)) AS LOC_CAP_USED " +
            "FROM (" +
            "SELECT A.WAREH_ID, C.ZONE_ID, A.LOC_ID, D.PROD_CLS_ID, " +
            "(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) AS QTY " +
            "FROM $@ACCESS@(($LOC_STK A LEFT OUTER JOIN (" +
            "SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, " +
            "SUM((A.STK_ON_HAND + A.QTY_EXPD) * B.QTY) AS QTY " +
            "FROM (LOC_BST A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "WHERE (A.STK_ON_HAND + A.QTY_EXPD) > 0 " +
            "GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_ID" +
            ") B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)$@ACCESS@)$ " +
            "INNER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)$@ACCESS@)$ " +
            "INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID_O_3 AND " +
            "(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) > 0" +
            ") A " +
            "LEFT OUTER JOIN WAREH_PROD_VOL B " +
            "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)" +
            ") A GROUP BY A.ZONE_ID, A.LOC_ID" +

            ") B " +
            "ON (A.ZONE_ID = B.ZONE_ID AND A.LOC_ID = B.LOC_ID) " +
            "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP_1, :LOC_PROP_2) " +
            (zoneId == null ? "" : "AND A.ZONE_ID = :ZONE_ID ") +
            "ORDER BY A.ZONE_ID, " +
            (fragFirst.equals("T") || fragFirst.equals("F") ?
             "$IIF$(A.DIMENSION <= 0, 1, A.DIMENSION) - $IIF$(B.LOC_CAP_USED IS NULL, 0, B.LOC_CAP_USED) " +
             (fragFirst.equals("T") ? "ASC" : "DESC") + ", " : "") +
            "A.LOC_NUM";
        // The location query binds UNIT_ID, STB_NUM and WAREH_ID_SCP only when it contains the
        // zone-scope subquery, that is, when zoneId is null.
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("WAREH_ID", warehId);
        // Only locations with property ST or AL are candidates.
        sqlHeader.setString("LOC_PROP_1", "ST");
        sqlHeader.setString("LOC_PROP_2", "AL");
        if (zoneId != null) {
          sqlHeader.setBigDecimal("ZONE_ID", zoneId);
        }
        else {
          sqlHeader.setBigDecimal("UNIT_ID", unitId);
          sqlHeader.setString("STB_NUM", stbNum);
          sqlHeader.setBigDecimal("WAREH_ID_SCP", warehId);
        }
        sqlHeader.setBigDecimal("WAREH_ID_O_1", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_O_2", warehId);
        sqlHeader.setBigDecimal("WAREH_ID_O_3", warehId);
        RecordSet locRcds = new RecordSet();
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(), locRcds);

        // Same-product-together rule: when set, locations already holding stock of the same class,
        // product or class-color are tried first. An unknown value empties sorted, which skips
        // that preference.
        String sorted = sysparamTx.getValue(
            "PUTTING_AWAY_RULE_SAME_PRODUCT_TOGETHER").toUpperCase();
        String loc_sorted = null;
        RecordSet rsDtlLocSorted = null;
        if (sorted.equals("PROD_CLS")) {
          loc_sorted = "B.PROD_CLS_ID";
        }
        else if (sorted.equals("PRODUCT")) {
          loc_sorted = "B.PROD_ID";
        }
        else if (sorted.equals("PROD_COLOR")) {
          loc_sorted = "B.PROD_CLS_ID, B.COLOR_ID";
        }
        else {
          sorted = "";
        }
        if (loc_sorted != null) {
          // Existing stock locations for receipt products that have no default location. DISTINCT
          // is dropped at PRODUCT level because a product and location pair is already unique in
          // LOC_STK. The result feeds collectLocIds.
          sqlHeader.prepare(
              "SELECT " + (sorted.equals("PRODUCT") ? "" : "DISTINCT ") +
              loc_sorted + ", D.LOC_ID " +
              "FROM ((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
              "LEFT OUTER JOIN WAREH_PROD_DEP C " +
              "ON (C.WAREH_ID = :WAREH_ID_1 AND B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
              "INNER JOIN LOC_STK D ON (D.WAREH_ID = :WAREH_ID_2 AND A.PROD_ID = D.PROD_ID) " +
              "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
              "AND C.DFLT_LOC_ID IS NULL AND (D.STK_ON_HAND > 0 OR D.QTY_EXPD > 0) " +
              "ORDER BY " + loc_sorted + ", D.LOC_ID");
          sqlHeader.setBigDecimal("UNIT_ID", unitId);
          sqlHeader.setString("STB_NUM", stbNum);
          sqlHeader.setBigDecimal("WAREH_ID_1", warehId);
          sqlHeader.setBigDecimal("WAREH_ID_2", warehId);
          rsDtlLocSorted = new RecordSet();
          RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                            rsDtlLocSorted);
        }

        // 现在开始分货位地址
        HashSet locIDS = new HashSet();
        // Local to the allocation block. The same-named variable after the block is a separate
        // one.
        int desiredPass = 0;
        // Minimum capacity charged per unit when neither a box nor a product capacity is
        // configured, so every placement still consumes some capacity.
        BigDecimal betterCapNeed = new BigDecimal("0.0001");
        // k = 0 allocates non-assorted whole boxes and k = 1 allocates assorted whole boxes.
        // Earlier passes reduce LOC_CAP for later ones.
        for (int k = 0; k < 2; k++) {

          // 整箱分配：先非配码箱，后配码箱
          locIDS.clear();
          RecordSet rsBxi = (k == 0 ? rsBxiBulk : rsBxiAsort);
          for (int i = 0; i < rsBxi.recordCount(); i++) {
            Record rc = rsBxi.getRecord(i);
            RecordField fPCID = rc.getField("PROD_CLS_ID");
            BigDecimal curProdCls =
                fPCID.isNull() ? null : fPCID.getNumber();

            RecordField fPID = rc.getField("PROD_ID");
            BigDecimal curProd =
                fPID.isNull() ? null : fPID.getNumber();

            RecordField fColor = rc.getField("COLOR_ID");
            BigDecimal curColor =
                fColor.isNull() ? null : fColor.getNumber();

            BigDecimal boxStdCap = rc.getField("BOX_STD_LOC_CAP").getNumber();
            BigDecimal pondStdCap =
                rc.getField("PROD_STD_LOC_CAP").getNumber();
            BigDecimal unitQty = rc.getField("UNIT_QTY").getNumber();
            BigDecimal capNeed;
            // Capacity one box consumes. With a box-standard capacity of 40, capNeed = 1/40 =
            // 0.025. Otherwise it is pieces per box over the product capacity, for example 12/600
            // = 0.02. The result is floored to 8 decimals.
            if (boxStdCap.compareTo(BigDecimal.ZERO) > 0) {
              capNeed = BigDecimal.ONE.divide(boxStdCap, 8,
                                              BigDecimal.ROUND_FLOOR);
            }
            else if (pondStdCap.compareTo(BigDecimal.ZERO) > 0) {
              capNeed = unitQty.divide(pondStdCap, 8, BigDecimal.ROUND_FLOOR);
            }
            else {
              capNeed = betterCapNeed;
            }
            BigDecimal allocBox, box = rc.getField("BOX").getNumber();
            BigDecimal locID = null;
            allocBox = box;

            boolean allocated = false;
            // A line with a default location keeps it without a capacity search. Its capacity is
            // still charged in the block after the search.
            if (!rc.getField("LOC_ID").isNull()) {
              locID = rc.getField("LOC_ID").getNumber();
            }
            else if (!rc.getField("ZONE_ID").isNull() &&
                     (box.compareTo(BigDecimal.ZERO) > 0)) {
              // 先按区域查找
              int idx = locRcds.locate(0, "ZONE_ID",
                                       rc.getField("ZONE_ID").getNumber(),
                                       0);
              if (idx >= 0) {

                // Refills locIDS with locations already holding matching stock for this line.
                if (sorted.length() > 0) {
                  collectLocIds(locIDS, rsDtlLocSorted, sorted, curProdCls,
                                null, curColor);
                }

                // Pass m = 0 tries only locations in locIDS. Pass m = 1 (run only when locIDS is
                // non-empty) tries every location in the zone. With locIDS empty, the single pass
                // accepts any location.
                for (int m = 0; m < (locIDS.isEmpty() ? 1 : 2); m++) {
                  for (int t = idx; t < locRcds.recordCount(); t++) {
                    Record locInfo = locRcds.getRecord(t);
                    BigDecimal dimension =
                        locInfo.getField("ZONE_ID").getNumber();
                    BigDecimal dimension2 =
                        rc.getField("ZONE_ID").getNumber();
                    if (dimension.compareTo(dimension2) != 0) {
                      break;
                    }
                    if (m != 0 ||
                        (locIDS.isEmpty() ||
                         locIDS.contains(locInfo.getField("LOC_ID").
                                         getNumber()))) {
                      BigDecimal thisLoc =
                          locInfo.getField("LOC_ID").getNumber();
                      BigDecimal capLeft =
                          locInfo.getField("LOC_CAP").getNumber();

                      // A location fits when its remaining capacity covers capNeed. A whole-box
                      // line is never split across locations.
                      if (capNeed.compareTo(capLeft) <= 0) {
                        // When a mixed-product rule is set, a location with capacity can still be
                        // refused because it holds other stock.
                        if (diffProd == null ||
                            (checkProdKind(prodStorageStatement, locInfo,
                                           diffProd, thisLoc, curProdCls,
                                           null, curColor, false))) {
                          locID = thisLoc;

                          rc.getField("LOC_ID").setNumber(locID);

                          // Capacity is charged on the location row so later lines and passes see
                          // it as used.
                          locInfo.getField("LOC_CAP").setNumber(capLeft.subtract(capNeed));
                          locInfo.post();
                          allocated = true;
                          break;
                        }
                      }
                    }
                  }
                  if (locID != null) {
                    break;
                  }
                }
              }
            }

            // No zone, no capacity or no accepted location: the line falls back to the receipt's
            // default zone and location.
            if (locID == null) { // 还没找到，就置为默认货位地址
              rc.getField("ZONE_ID").setNumber(dfltZoneId);
              rc.getField("LOC_ID").setNumber(dfltLocId);
              locID = dfltLocId;
            }

            rc.getField("ALLOC_BOX").setNumber(allocBox);
            rc.post();

            // 修改所选区域/货位的剩余容量
            if (!allocated && (allocBox.compareTo(BigDecimal.ZERO) > 0)) {
              int idx = locRcds.locate(0, "LOC_ID", locID, 0);
              if (idx >= 0) {
                Record rLocInfo = locRcds.getRecord(idx);
                if (diffProd != null) {
                  checkProdKind(prodStorageStatement, rLocInfo, diffProd,
                                locID, curProdCls, null, curColor, true);
                }
                BigDecimal capLeft = rLocInfo.getField("LOC_CAP").getNumber();
                capLeft = capLeft.subtract(capNeed);
                rLocInfo.getField("LOC_CAP").setNumber(capLeft);
                rLocInfo.post();
              }
            }
          }
        }

        locIDS.clear();
        // 配码分配
        for (int i = 0; i < rsAssort.recordCount(); i++) {
          Record rc = rsAssort.getRecord(i);
          // Assorted lines can be split across several locations, one cloned row per location.
          BigDecimal curProdCls = rc.getField("PROD_CLS_ID").getNumber();
          BigDecimal curColor = rc.getField("COLOR_ID").getNumber();
          BigDecimal unitQty = rc.getField("UNIT_QTY").getNumber();
          BigDecimal pondStdCap =
              rc.getField("PROD_STD_LOC_CAP").getNumber();
          BigDecimal capNeed;
          if (pondStdCap.compareTo(BigDecimal.ZERO) > 0) {
            capNeed = unitQty.divide(pondStdCap, 8, BigDecimal.ROUND_FLOOR);
          }
          else {
            capNeed = betterCapNeed;
          }
          BigDecimal allocBox, box = rc.getField("BOX").getNumber();
          BigDecimal locID = null;
          // Starts at zero so a line that is neither preset nor in a zone charges nothing until a
          // location is set.
          allocBox = BigDecimal.ZERO;

          boolean allocated = false;
          if (!rc.getField("LOC_ID").isNull()) {
            locID = rc.getField("LOC_ID").getNumber();
            allocBox = box;
            rc.getField("ALLOC_BOX").setNumber(allocBox);
          }
          else if (!rc.getField("ZONE_ID").isNull() &&
                   (box.compareTo(BigDecimal.ZERO) > 0)) {
            int justOne = 0;
            int idx = locRcds.locate(0, "ZONE_ID",
                                     rc.getField("ZONE_ID").getNumber(),
                                     0);
            if (idx >= 0) {

              if (sorted.length() > 0) {
                collectLocIds(locIDS, rsDtlLocSorted, sorted, curProdCls,
                              null, curColor);
              }

              for (int m = 0; m < (locIDS.isEmpty() ? 1 : 2); m++) {
                for (int t = idx; t < locRcds.recordCount(); t++) {
                  Record locInfo = locRcds.getRecord(t);
                  BigDecimal dimension =
                      locInfo.getField("ZONE_ID").getNumber();
                  BigDecimal dimension2 =
                      rc.getField("ZONE_ID").getNumber();
                  if (dimension.compareTo(dimension2) != 0) {
                    break;
                  }
                  if (m != 0 ||
                      (locIDS.isEmpty() ||
                       locIDS.contains(locInfo.getField("LOC_ID").
                                       getNumber()))) {

                    BigDecimal thisLoc =
                        locInfo.getField("LOC_ID").getNumber();
                    BigDecimal capLeft =
                        locInfo.getField("LOC_CAP").getNumber();

                    if (capNeed.compareTo(capLeft) <= 0) {
                      if (diffProd == null ||
                          (checkProdKind(prodStorageStatement, locInfo,
                                         diffProd, thisLoc, curProdCls,
                                         null, curColor, false))) {
                        locID = thisLoc;
                        // Boxes that fit in this location: floor(capLeft ÷ capNeed), capped at the
                        // boxes still to place. For example, capLeft 0.5 with capNeed 0.02 gives
                        // 25 boxes.
                        allocBox = capLeft.divide(capNeed, 0,
                                                  BigDecimal.ROUND_FLOOR);
                        if (allocBox.compareTo(box) > 0) {
                          allocBox = box;
                        }

                        justOne++;
                        // Each placed portion becomes a clone inserted right after the current row
                        // at i + justOne, so clones stay in order. The original row keeps only
                        // what is left.
                        Record rcNew = (Record) rc.clone();
                        rsAssort.insert(rcNew, i + justOne);
                        rcNew.getField("LOC_ID").setNumber(locID);
                        rcNew.getField("ALLOC_BOX").setNumber(allocBox);
                        rcNew.post();
                        box = box.subtract(allocBox);

                        locInfo.getField("LOC_CAP").setNumber(
                            capLeft.subtract(capNeed.multiply(allocBox)));
                        locInfo.post();
                        allocated = true;
                        if (box.compareTo(BigDecimal.ZERO) <= 0) {
                          break;
                        }
                      }
                    }
                  }
                }
                if (box.compareTo(BigDecimal.ZERO) <= 0) {
                  break;
                }
              }
            }

            // Boxes left after the search stay on the original row at the receipt default
            // location.
            if (box.compareTo(BigDecimal.ZERO) != 0) {
              // 还没找到，就置为默认货位地址
              locID = dfltLocId;
              allocBox = box;
              rc.getField("ZONE_ID").setNumber(dfltZoneId);
              rc.getField("LOC_ID").setNumber(dfltLocId);
              rc.getField("ALLOC_BOX").setNumber(allocBox);
              allocated = false;
            }
            else {
              // A fully placed original row is removed. The decrement keeps i pointing before the
              // inserted clones.
              rsAssort.delete(i);
              --i;
            }
            // Skips the inserted clones so they are not allocated again.
            i += justOne;
          }
          else {
            locID = dfltLocId;
            allocBox = box;
            rc.getField("ZONE_ID").setNumber(dfltZoneId);
            rc.getField("LOC_ID").setNumber(dfltLocId);
            rc.getField("ALLOC_BOX").setNumber(allocBox);
            allocated = false;
          }

          rc.post();
          // 修改所选区域/货位的剩余容量
          if (!allocated && (allocBox.compareTo(BigDecimal.ZERO) > 0)) {
            // Default and preset rows charge capNeed × boxes to their location.
            int idx = locRcds.locate(0, "LOC_ID", locID, 0);
            if (idx >= 0) {
              Record rLocInfo = locRcds.getRecord(idx);
              if (diffProd != null) {
                checkProdKind(prodStorageStatement, rLocInfo, diffProd,
                              locID, curProdCls, null, curColor, true);
              }
              BigDecimal capLeft = rLocInfo.getField("LOC_CAP").getNumber();
              capLeft = capLeft.subtract(capNeed.multiply(allocBox));
              rLocInfo.getField("LOC_CAP").setNumber(capLeft);
              rLocInfo.post();
            }
          }
        }

        locIDS.clear();
        //散货分配
        for (int i = 0; i < rsBulk.recordCount(); i++) {
          Record rc = rsBulk.getRecord(i);
          BigDecimal curProd = rc.getField("PROD_ID").getNumber();
          BigDecimal curProdCls = rc.getField("PROD_CLS_ID").getNumber();
          BigDecimal curColor = rc.getField("COLOR_ID").getNumber();
          BigDecimal pondStdCap =
              rc.getField("PROD_STD_LOC_CAP").getNumber();
          BigDecimal capNeed;
          // For loose goods capNeed is per piece. With a product capacity of 500 pieces, one piece
          // takes 0.002 of a location.
          if (pondStdCap.compareTo(BigDecimal.ZERO) > 0) {
            capNeed = BigDecimal.ONE.divide(pondStdCap, 8,
                                            BigDecimal.ROUND_FLOOR);
          }
          else {
            capNeed = betterCapNeed;
          }
          BigDecimal allocQty, qty = rc.getField("QTY").getNumber();
          BigDecimal locID = null;
          allocQty = BigDecimal.ZERO;

          boolean allocated = false;
          if (!rc.getField("LOC_ID").isNull()) {
            locID = rc.getField("LOC_ID").getNumber();
            allocQty = qty;
            rc.getField("ALLOC_QTY").setNumber(allocQty);
          }
          else if (!rc.getField("ZONE_ID").isNull() &&
                   (qty.compareTo(BigDecimal.ZERO) > 0)) {
            int justOne = 0;
            int idx = locRcds.locate(0, "ZONE_ID",
                                     rc.getField("ZONE_ID").getNumber(),
                                     0);
            if (idx >= 0) {

              if (sorted.length() > 0) {
                collectLocIds(locIDS, rsDtlLocSorted, sorted, curProdCls,
                              curProd, curColor);
              }

              for (int m = 0; m < (locIDS.isEmpty() ? 1 : 2); m++) {
                for (int t = idx; t < locRcds.recordCount(); t++) {
                  Record locInfo = locRcds.getRecord(t);
                  BigDecimal dimension =
                      locInfo.getField("ZONE_ID").getNumber();
                  BigDecimal dimension2 =
                      rc.getField("ZONE_ID").getNumber();
                  if (dimension.compareTo(dimension2) != 0) {
                    break;
                  }
                  if (m != 0 ||
                      (locIDS.isEmpty() ||
                       locIDS.contains(locInfo.getField("LOC_ID").getNumber()))) {
                    BigDecimal thisLoc = locInfo.getField("LOC_ID").getNumber();
                    BigDecimal capLeft = locInfo.getField("LOC_CAP").getNumber();
                    if (capNeed.compareTo(capLeft) <= 0) {
                      if (diffProd == null ||
                          (checkProdKind(prodStorageStatement, locInfo, diffProd, thisLoc, curProdCls, curProd, curColor, false))) {
                        locID = thisLoc;
                        // Pieces that fit: floor(capLeft ÷ capNeed), capped at the remaining
                        // quantity. For example, 0.1 ÷ 0.002 = 50 pieces. Row splitting and
                        // removal follow the same scheme as the assorted lines.
                        allocQty = capLeft.divide(capNeed, 0,
                                                  BigDecimal.ROUND_FLOOR);
                        if (allocQty.compareTo(qty) > 0) {
                          allocQty = qty;
                        }
                        justOne++;
                        Record rcNew = (Record) rc.clone();
                        rsBulk.insert(rcNew, i + justOne);
                        rcNew.getField("LOC_ID").setNumber(locID);
                        rcNew.getField("ALLOC_QTY").setNumber(allocQty);
                        rcNew.post();
                        qty = qty.subtract(allocQty);

                        locInfo.getField("LOC_CAP").setNumber(
                            capLeft.subtract(capNeed.multiply(allocQty)));
                        locInfo.post();
                        allocated = true;
                        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                          break;
                        }
                      }
                    }
                  }
                }
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                  break;
                }
              }
            }

            if (qty.compareTo(BigDecimal.ZERO) != 0) {
              // 还没找到，就置为默认货位地址
              locID = dfltLocId;
              allocQty = qty;
              rc.getField("ZONE_ID").setNumber(dfltZoneId);
              rc.getField("LOC_ID").setNumber(dfltLocId);
              rc.getField("ALLOC_QTY").setNumber(allocQty);
              allocated = false;
            }
            else {
              rsBulk.delete(i);
              --i;
            }
            i += justOne;
          }
          else {
            locID = dfltLocId;
            allocQty = qty;
            rc.getField("ZONE_ID").setNumber(dfltZoneId);
            rc.getField("LOC_ID").setNumber(dfltLocId);
            rc.getField("ALLOC_QTY").setNumber(allocQty);
            allocated = false;
          }

          rc.post();
          // 修改所选区域/货位的剩余容量
          if (!allocated && (allocQty.compareTo(BigDecimal.ZERO) > 0)) {
            int idx = locRcds.locate(0, "LOC_ID", locID, 0);
            if (idx >= 0) {
              Record rLocInfo = locRcds.getRecord(idx);
              if (diffProd != null) {
                checkProdKind(prodStorageStatement, rLocInfo, diffProd,
                              locID, curProdCls, curProd, curColor, true);
              }
              BigDecimal capLeft = rLocInfo.getField("LOC_CAP").getNumber();
              capLeft = capLeft.subtract(capNeed.multiply(allocQty));
              rLocInfo.getField("LOC_CAP").setNumber(capLeft);
              rLocInfo.post();
            }
          }
        }

        if (prodStorageStatement != null) {
          prodStorageStatement.close();
        }
      }
      else {

        // Without automatic allocation, every line carries the caller's zone and location when the
        // warehouse uses locations, and GLOBAL_ID otherwise. The values are concatenated into the
        // SQL text. When LOC_ID or ZONE_ID was not supplied, Java renders the null as the SQL
        // literal null.
        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.PROD_ID, C.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(C.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "C.PROD_CAT_ID, ") +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "B.BXI_ENABLED, B.TTL_QTY AS UNIT_QTY, A.BOX AS ALLOC_BOX " +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setString("BXI_ENABLED", "F");
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(), rsBxiBulk);

        strSql =
            "SELECT A.BOX_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.PROD_ID, B.TTL_QTY AS UNIT_QTY, C.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(C.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "C.PROD_CAT_ID, ") +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "B.BXI_ENABLED, A.BOX AS ALLOC_BOX " +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        sqlHeader.setString("BXI_ENABLED", "T");
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBxiAsort);

        // Assorted lines still unboxed, computed the same way as in the allocation branch. The
        // quantity goes straight into ALLOC_BOX.
        strSql =
            "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, C.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(C.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "C.PROD_CAT_ID, ") +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "(A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX)) AS ALLOC_BOX FROM $@ACCESS@"
            +
            "(($STB_BXI A " +

            "LEFT OUTER JOIN " +
            "(SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, $IIF$(SUM(A.BOX) IS NULL, 0, SUM(A.BOX)) AS BOX "
            +
            "FROM STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) " +
            "WHERE B.BXI_ENABLED = 'T' " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR) B " +
            "ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND " +
            "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " +
            "INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
            "AND (A.BOX - $IIF$(B.BOX IS NULL, 0, B.BOX)) <> 0";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsAssort);

        // Loose bulk remainder, computed as in the allocation branch and placed straight into
        // ALLOC_QTY.
        strSql =
            "SELECT A.PROD_ID, I.PROD_CLS_ID, I.BRAND_ID, "
            +
            (catClass > 0 ? "$SUBSTR$(I.PROD_CAT_ID, 1, " + catClass +
             ") AS PROD_CAT_ID, " :
             "I.PROD_CAT_ID, ") +
            "H.COLOR_ID, H.EDITION, " +
            (locAdopted ? zoneId : Global.GLOBAL_ID) + " AS ZONE_ID, " +
            (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) AS ALLOC_QTY "
            +
            "FROM ((((STB_DTL A " +
            "LEFT OUTER JOIN ( " +
            "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_ID, A.QTY " +
            "FROM (" +
            "SELECT A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, $IIF$(SUM(A.BOX*B.QTY) IS NULL, 0, SUM(A.BOX*B.QTY)) AS QTY "
            +
            "FROM (STB_BXI A " +
            "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID) A "
            +
            "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID " +
            "AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)) "
            +
            "B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.PROD_ID = B.PROD_ID)) "
            +
            "LEFT OUTER JOIN ( " +
            "SELECT A.UNIT_ID, A.STB_NUM, C.PROD_ID, $IIF$(SUM(A.BOX*C.QTY) IS NULL, 0, SUM(A.BOX*C.QTY)) AS QTY "
            +
            "FROM ((STB_BOX A " +
            "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
            "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) " +
            "WHERE B.BXI_ENABLED = 'F' " +
            "GROUP BY A.UNIT_ID, A.STB_NUM, C.PROD_ID) C " +
            "ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM AND A.PROD_ID = C.PROD_ID)) "
            +
            "INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
            "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
            "(A.QTY - $IIF$(B.QTY IS NULL, 0, B.QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) <> 0";
        sqlHeader.prepare(strSql);
        sqlHeader.setBigDecimal("UNIT_ID", unitId);
        sqlHeader.setString("STB_NUM", stbNum);
        RecordSetHelper.loadFromResultSet(sqlHeader.executeQuery(),
                                          rsBulk);
      }

      HashMap hm = new HashMap();
      ArrayList alOut = new ArrayList();
      String curProdStr = "", oldProdStr = "";
      BigDecimal curProdNum = Global.GLOBAL_ID,
          oldProdNum = Global.GLOBAL_ID;
      int desiredPass = 0;

      // 收集散货分类信息
      Index idx = new Index(new String[]
                            {"ZONE_ID"});
      if (prodSplittedBy != null && prodSplittedBy.trim().length() > 0) {
        idx = new Index(new String[]
                        {"ZONE_ID", colStr});
        desiredPass = 1;
      }

      if (rsBulk.recordCount() > 0) {
        idx.build(rsBulk);
        Record[] rc = idx.list();
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        // Product class is compared as a number. Category and brand are compared as strings, and
        // the unused one stays at its initial value, so it never triggers a split.
        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();
          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {

            // Closes the current group as one note's line set and starts a new one.
            alOut.add( (RecordSet) rsBulk_Str.clone());
            rsBulk_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsBulk_Str.append();
          rcSrc.getField("PROD_ID").setNumber(rc[i].getField("PROD_ID").
                                              getNumber());
          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_QTY").setNumber(rc[i].getField("ALLOC_QTY").
                                                getNumber());
          // With PAN_DEFAULT_PUT_AWAY_ALL set, the actual quantity starts equal to the allocated
          // one. Otherwise it starts at zero.
          rcSrc.getField("ACT_QTY").setNumber( (putAwayAll ?
              rc[i].getField("ALLOC_QTY").getNumber() :
              BigDecimal.ZERO));
          rcSrc.post();

        }
        alOut.add( (RecordSet) rsBulk_Str.clone());
        // Each stock form maps to an array of line sets, one per note.
        hm.put(StockForm.BULK, (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
      }

      if (rsAssort.recordCount() >
          0) {
        idx.build(rsAssort);
        Record[] rc = idx.list();
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();

          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {
            alOut.add( (RecordSet) rsAssort_Str.clone());
            rsAssort_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsAssort_Str.append();
          rcSrc.getField("PROD_CLS_ID").setNumber(rc[i].getField("PROD_CLS_ID").
                                                  getNumber());
          rcSrc.getField("COLOR_ID").setNumber(rc[i].getField("COLOR_ID").
                                               getNumber());
          rcSrc.getField("EDITION").setString(rc[i].getField("EDITION").
                                              getString());
          rcSrc.getField("EGN_STR").setString(rc[i].getField("EGN_STR").
                                              getString());
          if (rc[i].getField("SAT_ID").isNull()) {
            // A null SAT_ID is copied as null and not read as a number.
            rcSrc.getField("SAT_ID").setNumber(null);
          }
          else {
            rcSrc.getField("SAT_ID").setNumber(rc[i].getField("SAT_ID").
                                               getNumber());
          }
          rcSrc.getField("UNIT_QTY").setNumber(rc[i].getField("UNIT_QTY").
                                               getNumber());

          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_BOX").setNumber(rc[i].getField("ALLOC_BOX").
                                                getNumber());
          rcSrc.getField("ACT_BOX").setNumber( (putAwayAll ?
              rc[i].getField("ALLOC_BOX").getNumber() :
              BigDecimal.ZERO));
          rcSrc.post();
        }
        alOut.add( (RecordSet) rsAssort_Str.clone());
        hm.put(StockForm.ASSORTED, (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
      }

      // Non-assorted and assorted whole boxes both fill rsBoxed_Str. After BULK_BOXED has been
      // stored, the set is emptied only by the split logic, so the last BULK_BOXED group is still
      // present when the assorted boxes start. A change of the grouping key clears it.
      if (rsBxiBulk.recordCount() >
          0) {
        idx.build(rsBxiBulk);
        Record[] rc = idx.list();
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();
          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {
            alOut.add( (RecordSet) rsBoxed_Str.clone());
            rsBoxed_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsBoxed_Str.append();
          rcSrc.getField("BOX_CODE").setString(rc[i].getField("BOX_CODE").
                                               getString());
          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_BOX").setNumber(rc[i].getField("ALLOC_BOX").
                                                getNumber());
          rcSrc.getField("ACT_BOX").setNumber( (putAwayAll ?
              rc[i].getField("ALLOC_BOX").getNumber() :
              BigDecimal.ZERO));

          rcSrc.post();

        }
        alOut.add( (RecordSet) rsBoxed_Str.clone());
        hm.put(StockForm.BULK_BOXED,
               (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
      }

      if (rsBxiAsort.recordCount() >
          0) {
        idx.build(rsBxiAsort);
        Record[] rc = idx.list();
        BigDecimal oldZoneId = rc[0].getField("ZONE_ID").getNumber();

        if (prodSplittedBy.equals("PROD_CLS")) {
          oldProdNum = (desiredPass != 0 ?
                        rc[0].getField(colStr).getNumber() : oldProdNum);
        }
        else {
          oldProdStr = (desiredPass != 0 ?
                        rc[0].getField(colStr).getString() : oldProdStr);
        }

        for (int i = 0; i < rc.length; i++) {
          BigDecimal newZoneId = rc[i].getField("ZONE_ID").getNumber();
          if (prodSplittedBy.equals("PROD_CLS")) {
            curProdNum = (desiredPass != 0 ?
                          rc[i].getField(colStr).getNumber() : curProdNum);
          }
          else {
            curProdStr = (desiredPass != 0 ?
                          rc[i].getField(colStr).getString() : curProdStr);
          }

          if ( (splittedByZone && (oldZoneId.compareTo(newZoneId) != 0)) ||
              ( (desiredPass != 0) &&
               (!(oldProdStr.equals(curProdStr)) ||
                (oldProdNum.compareTo(curProdNum) != 0)))) {
            alOut.add( (RecordSet) rsBoxed_Str.clone());
            rsBoxed_Str.clear();
            oldZoneId = new BigDecimal(newZoneId.intValue());
            oldProdStr = curProdStr;
            oldProdNum = new BigDecimal(curProdNum.intValue());
          }

          Record rcSrc = rsBoxed_Str.append();
          rcSrc.getField("BOX_CODE").setString(rc[i].getField("BOX_CODE").
                                               getString());
          rcSrc.getField("LOC_ID").setNumber(rc[i].getField("LOC_ID").
                                             getNumber());
          rcSrc.getField("ALLOC_BOX").setNumber(rc[i].getField("ALLOC_BOX").
                                                getNumber());
          rcSrc.getField("ACT_BOX").setNumber(putAwayAll ?
                                              rc[i].getField("ALLOC_BOX").
                                              getNumber() :
                                              BigDecimal.ZERO);
          rcSrc.post();

        }
        alOut.add( (RecordSet) rsBoxed_Str.clone());
        hm.put(StockForm.ASSORTED_BOXED,
               (RecordSet[]) alOut.toArray(new RecordSet[0]));
        alOut.clear();
      }

      Iterator it = hm.keySet().iterator();
      // Delta slots follow the structure order: header, bulk, assorted, boxed.
      DeltaRecordSet[] dra =
          new DeltaRecordSet[]
          {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
          new DeltaRecordSet()};
      VariantHolder dh = new VariantHolder();
      prodStk = new NamedStatement(TxUnit.getConnection());
      sqlDtlBxiBulk = new NamedStatement(TxUnit.getConnection());
      sqlDtlBxiAsort = new NamedStatement(TxUnit.getConnection());

      // With locations, each expansion query takes the location from WAREH_LOC through the bound
      // LOC_ID. Without them, LOC_ID is the GLOBAL_ID literal. Every expanded line gets UNKNOWN_ID
      // as LINE_NUM.
      if (locAdopted) {
        prodStk.prepare("SELECT A.PROD_ID, B.QTY," + Global.UNKNOWN_ID +
                        " AS LINE_NUM " +
                        "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
                        "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
                        "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
        // One row per box, counted as a single box (ALLOC_BOX 1). ACT_BOX is 1 or 0 depending on
        // put-away-all.
        sqlDtlBxiBulk.prepare(
            "SELECT  A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID," +
            " A.TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " + (putAwayAll ? 1 : 0) +
            " AS ACT_BOX, B.LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A ,WAREH_LOC B "
            + "WHERE A.BOX_CODE = :BOX_CODE AND B.LOC_ID = :LOC_ID");

        // One row per piece line of the box. ACT_QTY is the piece count or the literal 0 depending
        // on put-away-all.
        sqlDtlBxiAsort.prepare(
            "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," + (putAwayAll ?
            "B.QTY " : (Object) Integer.valueOf(0)) +
            " AS ACT_QTY, C.LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A INNER JOIN BOX_DTL B " +
            "ON (A.BOX_CODE = B.BOX_CODE), WAREH_LOC C " +
            "WHERE A.BOX_CODE = :BOX_CODE AND C.LOC_ID = :LOC_ID");
      }
      else {
        prodStk.prepare("SELECT A.PROD_ID, B.QTY," + Global.GLOBAL_ID +
                        " AS LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
                        "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)"
                        +
                        "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID "
                        + "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");

        sqlDtlBxiBulk.prepare(
            "SELECT  PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " +
            (putAwayAll ? 1 : 0) + " AS ACT_BOX, " + Global.GLOBAL_ID +
            " AS LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX WHERE BOX_CODE = :BOX_CODE");

        sqlDtlBxiAsort.prepare(
            "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," + (putAwayAll ?
            "B.QTY " : (Object) Integer.valueOf(0)) +
            " AS ACT_QTY, " + Global.GLOBAL_ID + " AS LOC_ID, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A INNER JOIN BOX_DTL B " +
            "ON (A.BOX_CODE = B.BOX_CODE) WHERE A.BOX_CODE = :BOX_CODE");

      }

      // Takes one stock form from the map and writes its header. Each of its line sets is then
      // added as one note.
      if (it.hasNext()) {
        String keyVal = (String) it.next();
        RecordSet[] rca = ( (RecordSet[]) hm.get(keyVal));
        Record rc = rsHeader.append();

        rc.getField("GRN_NUM").setString(stbNum);
        rc.getField("WAREH_ID").setNumber(warehId);

        // Assorted boxes are recorded with allocated form ASSORTED. The actual form keeps
        // ASSORTED_BOXED.
        if (keyVal.equals(StockForm.ASSORTED_BOXED)) {
          rc.getField("ALLOC_STK_FORM").setString(StockForm.ASSORTED);
        }
        else {
          rc.getField("ALLOC_STK_FORM").setString(keyVal);
        }
        rc.getField("ACT_STK_FORM").setString(keyVal);

        rc.post();

        for (int k = 0; k < rca.length; k++) {
          if (keyVal.equals(StockForm.BULK)) {
            // Bulk lines go to the note unchanged.
            rsBulk_Bak = rca[k];
          }
          else if (keyVal.equals(StockForm.ASSORTED)) {
            rsAssort_Bak = rca[k];
            for (int i = 0; i < rsAssort_Bak.recordCount(); i++) {
              // Expands each assorted line into products through the size table, so the note also
              // carries per-product bulk lines.
              prodStk.setBigDecimal("PROD_CLS_ID",
                                    rsAssort_Bak.getRecord(i).getField(
                  "PROD_CLS_ID").getNumber());
              prodStk.setBigDecimal("COLOR_ID",
                                    rsAssort_Bak.getRecord(i).getField(
                  "COLOR_ID").getNumber());
              prodStk.setString("EDITION",
                                rsAssort_Bak.getRecord(i).getField("EDITION").
                                getString());
              prodStk.setString("EGN_STR",
                                rsAssort_Bak.getRecord(i).getField("EGN_STR").
                                getString());
              rs = prodStk.executeQuery();
              while (rs.next()) {
                Record t = rsBulk_Bak.append();
                t.getField("PROD_ID").setNumber(rs.getBigDecimal("PROD_ID"));
                // Pieces = size-table quantity × boxes, rounded half-up to 4 decimals. For
                // example, 2 × 15 boxes = 30.0000.
                t.getField("ALLOC_QTY")
                    .setNumber(
                    new BigDecimal(rs.getBigDecimal("QTY").doubleValue() *
                                   rsAssort_Bak.getRecord(i).getField(
                    "ALLOC_BOX").getNumber().doubleValue()).
                    setScale(4, BigDecimal.ROUND_HALF_UP));

                if (putAwayAll) {
                  t.getField("ACT_QTY").setNumber(t.getField("ALLOC_QTY").
                      getNumber());
                }
                else {
                  t.getField("ACT_QTY").setNumber(BigDecimal.ZERO);
                }
                t.getField("LOC_ID").setNumber(rsAssort_Bak.getRecord(i).
                                               getField("LOC_ID").
                                               getNumber());
                t.getField("LINE_NUM").
                    setNumber(rs.getBigDecimal("LINE_NUM"));

                t.post();
              }
            }
            // Merges the expanded lines so each product and location appears once, with the
            // quantities summed. LINE_NUM is kept as-is.
            rsBulk_Bak = RecordSetHelper.aggregateRecordSet(rsBulk_Bak,
                new String[]
                {"PROD_ID", "LOC_ID"},
                new String[]
                {"ALLOC_QTY", "ACT_QTY"},
                new String[]
                {"LINE_NUM"});
          }
          else if (keyVal.equals(StockForm.BULK_BOXED)) {
            rsBoxed_Bak = rca[k];
            for (int i = 0; i < rsBoxed_Bak.recordCount(); i++) {
              // Non-assorted boxes are expanded into per-product piece lines from BOX_DTL.
              sqlDtlBxiAsort.setString("BOX_CODE",
                                       rsBoxed_Bak.getRecord(i).getField(
                  "BOX_CODE").getString());
              // LOC_ID is bound only when the prepared query has that parameter, which is the case
              // with locations.
              if (locAdopted) {
                sqlDtlBxiAsort.setBigDecimal("LOC_ID",
                                             rsBoxed_Bak.getRecord(i).
                                             getField("LOC_ID").
                                             getNumber());
              }
              RecordSetHelper.appendFromResultSet(sqlDtlBxiAsort.executeQuery(),
                                                  rsBulk_Bak);
            }

            rsBulk_Bak = RecordSetHelper.aggregateRecordSet(rsBulk_Bak,
                new String[]
                {"PROD_ID", "LOC_ID"},
                new String[]
                {"ALLOC_QTY", "ACT_QTY"},
                new String[]
                {"LINE_NUM"});
          }
          else if (keyVal.equals(StockForm.ASSORTED_BOXED)) {
            rsBoxed_Bak = rca[k];
            for (int i = 0; i < rsBoxed_Bak.recordCount(); i++) {
              sqlDtlBxiBulk.setString("BOX_CODE",
                                      rsBoxed_Bak.getRecord(i).getField(
                  "BOX_CODE").getString());
              if (locAdopted) {
                sqlDtlBxiBulk.setBigDecimal("LOC_ID",
                                            rsBoxed_Bak.getRecord(i).getField(
                    "LOC_ID").getNumber());
              }
              // Assorted boxes yield both an assort line (one box each) and their piece lines.
              // Both are then merged by key.
              RecordSetHelper.appendFromResultSet(sqlDtlBxiBulk.executeQuery(),
                                                  rsAssort_Bak);
              sqlDtlBxiAsort.setString("BOX_CODE",
                                       rsBoxed_Bak.getRecord(i).getField(
                  "BOX_CODE").getString());
              if (locAdopted) {
                sqlDtlBxiAsort.setBigDecimal("LOC_ID",
                                             rsBoxed_Bak.getRecord(i).
                                             getField("LOC_ID").
                                             getNumber());
              }
              RecordSetHelper.appendFromResultSet(sqlDtlBxiAsort.executeQuery(),
                  rsBulk_Bak);
            }

            rsBulk_Bak = RecordSetHelper.aggregateRecordSet(rsBulk_Bak,
                new String[]
                {"PROD_ID", "LOC_ID"},
                new String[]
                {"ALLOC_QTY", "ACT_QTY"},
                new String[]
                {"LINE_NUM"});

            // Merges box lines with the same class, color, edition, size string and location,
            // summing the box counts.
            rsAssort_Bak =
                RecordSetHelper.aggregateRecordSet(rsAssort_Bak,
                                                   new String[]
                                                   {
                                                   "PROD_CLS_ID", "COLOR_ID",
                                                   "EDITION",
                                                   "EGN_STR", "LOC_ID"},
                                                   new String[]
                                                   {"ALLOC_BOX", "ACT_BOX"},
                                                   new String[]
                                                   {
                                                   "SAT_ID", "UNIT_QTY",
                                                   "LINE_NUM"});
          }

          // Each note is added with its own header and line sets. A failed add throws, so the
          // whole call rolls back.
          RecordSetHelper.saveToDeltaRecordSet(rsHeader, dra[0]);
          copyToDelta(rsBulk_Bak, dra[1]);
          copyToDelta(rsAssort_Bak, dra[2]);
          copyToDelta(rsBoxed_Bak, dra[3]);
          if (!panTx.add(null, dra, dh, null, errHolder)) {
            throw new Exception( (String) errHolder.value);
          }

          // Clears the working sets so the next note starts empty.
          rsHeader.clear();
          rsBulk_Bak.clear();
          rsAssort_Bak.clear();
          rsBoxed_Bak.clear();

        } // for
      } // if
      sqlHeader.close();
      prodStk.close();
      sqlDtlBxiBulk.close();
      sqlDtlBxiAsort.close();
      return true;
    }
    catch (Exception ex) {
      // Every failure path, including missing params, a missing receipt or a failed add, ends here
      // with the transaction marked for rollback.
      ExceptionFormat.format(ex, errHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}

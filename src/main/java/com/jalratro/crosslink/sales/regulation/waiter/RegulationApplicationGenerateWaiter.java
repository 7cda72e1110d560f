/*
 * Lists RIQ and ROQ document lines that still have unallocated quantity or boxes, and turns a set
 * of matched lines into regulation applications. Both list methods use the same filter: the
 * session's owner, unit type VE, effective, not suspended or cancelled, and inside the date
 * window. Each fills its first result set from detail lines and, when a second set is supplied,
 * fills that set from box lines. generate groups its input rows by source and destination unit and
 * sums each group into header, product and box sets. It then adds, confirms, allocates and
 * optionally checks one application per group, using accumulateProducts to turn boxes into product
 * quantities.
 */
package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.partner.regulation.homeintf.GoodsBalancingApplicationHome;
import com.jalratro.crosslink.sales.config.homeintf.RgaTypeHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationGenerateHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Holds no fields, so each call works only on its arguments, the session context and the
 * transaction connection. Every public method calls AttributeJudger.checkEnabled first inside its
 * try block, so anything thrown there becomes a message in msgOut and a false return.
 */
public class RegulationApplicationGenerateWaiter implements
    RegulationApplicationGenerateHome {

  /**
   * Fills outData with RIQ lines that still have an open remainder. inData carries the filter
   * values that composeSql turns into conditions through fieldmap. Returns true on success; on any
   * exception msgOut holds the formatted error and the result is false.
   */
  public boolean listRiq(Object inData, VariantHolder<Object> outData,
      VariantHolder<String> msgOut) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("SALES.REGULATION");

      // The caller must pass an array with at least two slots: slot 0 receives detail lines and
      // slot 1, if non-null, receives box lines.
      RecordSet resData[] = (RecordSet[]) outData.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      // Owner id comes from the session context and is bound to :OWNER_ID in both queries, so only
      // units of the current owner are listed.
      BigDecimal curOwnerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // Maps filter keys from inData to SQL columns. Here the destination keys point at the RIQ
      // unit, while the source keys are mapped to null instead of a column.
      HashMap fieldmap = new HashMap();
      fieldmap.put("DEST_UNIT_NUM", "D.UNIT_NUM");
      fieldmap.put("DEST_UNIT_ID", "A.UNIT_ID");

      fieldmap.put("SRC_UNIT_NUM", null);
      fieldmap.put("SRC_UNIT_ID", null);

      fieldmap.put("PROD_CAT_ID", "Q.PROD_CAT_ID");
      fieldmap.put("PROD_CODE", "B1.PROD_CODE");
      fieldmap.put("PROD_CLS_CODE", "Q.PROD_CLS_CODE");
      fieldmap.put("SEASON", "Q.SEASON");
      fieldmap.put("YEAR_VAL", "Q.YEAR_VAL");
      fieldmap.put("BRAND_ID", "Q.BRAND_ID");

      // Shared WHERE part. A null EFF_DATE or EXPD_DATE leaves that side of the window open. For
      // example, EFF_DATE null and EXPD_DATE tomorrow passes today, but EXPD_DATE yesterday drops
      // the row.
      String basicContent = " D.UNIT_TYPE = :UNIT_TYPE AND D.OWNER_ID = :OWNER_ID "
          + "AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED "
          + "AND A.CANCELLED= :CANCELLED "
          + "AND (A.EFF_DATE IS NULL OR (A.EFF_DATE IS NOT NULL AND $NOW$ >= A.EFF_DATE)) "
          + "AND (A.EXPD_DATE IS NULL OR (A.EXPD_DATE IS NOT NULL AND $NOW$ <= A.EXPD_DATE)) ";
      // Builds the statement from the select/from text, the WHERE text plus the positive-remainder
      // test, the order column A.RIQ_NUM, and the filter data mapped by fieldmap. A null ALLOC_QTY
      // counts as 0, so QTY 10 with ALLOC_QTY null is kept and QTY 10 with ALLOC_QTY 10 is
      // dropped.
      ProvideHelper
          .composeSql(
              stmt,

              "SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, "
                  + "A.RIQ_NUM, A.DOC_DATE, B.PROD_ID, B1.PROD_CODE, "
                  + "B1.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, "
                  + "Q.QTY_DIGIT, "
                  + "B1.COLOR_ID, B1.EDITION, Q.SPEC_GRP_ID, B1.SPEC_ID, "
                  + "Q.SEASON, Q.YEAR_VAL, Q.BRAND_ID, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) "
                  + "AS QTY_ACBL, B.LINE_NUM, B.ROW_NUM, B.REMARKS "
                  + "FROM "
                  + "(((((RIQ A "
                  + "INNER JOIN SYS_UNIT A1 "
                  + "ON (A.UNIT_ID = A1.UNIT_ID)) "
                  + "INNER JOIN RIQ_DTL B "
                  + "ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                  + "INNER JOIN "
                  + "(SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE "
                  + "FROM ((SYS_UNIT_OWNER A "
                  + "INNER JOIN SYS_UNIT B "
                  + "ON (A.UNIT_ID = B.UNIT_ID)) "
                  + "INNER JOIN SYS_UNIT_CLSF E "
                  + "ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) "
                  + ") D "
                  + "ON (A.UNIT_ID = D.UNIT_ID)) "
                  + "\tLEFT OUTER JOIN PRODUCT B1 "
                  + "ON (B.PROD_ID = B1.PROD_ID)) "
                  + "LEFT OUTER JOIN PROD_CLS Q "
                  + "ON (B1.PROD_CLS_ID = Q.PROD_CLS_ID)) ",

              basicContent
                  + " AND B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) > 0",

              "", "", "A.RIQ_NUM", // order
              inData, fieldmap);
      // Named parameters are bound after composeSql has put the statement text in place; the
      // constants restrict rows to unit type VE, effective T, suspended F and cancelled F.
      stmt.setBigDecimal("OWNER_ID", curOwnerId);
      stmt.setString("UNIT_TYPE", "VE");
      stmt.setString("EFFECTIVE", "T");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), resData[0]);

      // The box query runs only when the caller supplied a second result set.
      if (resData[1] != null) {
        // The box query has no PRODUCT B1 join, so a PROD_CODE filter mapped to B1.PROD_CODE could
        // not resolve and is switched off.
        fieldmap.put("PROD_CODE", null);
        // Box lines come from RIQ_BXI, and the remainder is BOX minus ALLOC_BOX with null as 0.
        // For example, BOX 5 with ALLOC_BOX 2 gives BOX_ACBL 3 and is kept.
        ProvideHelper
            .composeSql(
                stmt,

                "SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, "
                    + "A.RIQ_NUM, A.DOC_DATE, B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) "
                    + "AS BOX_ACBL, B.PROD_CLS_ID, "
                    + "Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, B.COLOR_ID, "
                    + "B.EDITION, Q.BRAND_ID, Q.SPEC_GRP_ID, Q.YEAR_VAL, Q.SEASON, "
                    + "B.EGN_STR, B.LINE_NUM, B.SAT_ID, B2.SAT_NUM, "
                    + "B.UNIT_QTY, B.BOX, B.REMARKS "
                    + "FROM (((((RIQ A "
                    + "INNER JOIN SYS_UNIT A1 "
                    + "ON (A.UNIT_ID = A1.UNIT_ID)) "
                    + "INNER JOIN RIQ_BXI B "
                    + "ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                    + "INNER JOIN "
                    + "(SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE "
                    + "FROM ((SYS_UNIT_OWNER A "
                    + "INNER JOIN SYS_UNIT B "
                    + "ON (A.UNIT_ID = B.UNIT_ID)) "
                    + "INNER JOIN SYS_UNIT_CLSF E "
                    + "ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) "
                    + ") " + "D " + "ON (A.UNIT_ID = D.UNIT_ID)) "
                    + "LEFT OUTER JOIN PROD_CLS Q "
                    + "ON (B.PROD_CLS_ID = Q.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN SAT B2 " + "ON (B.SAT_ID = B2.SAT_ID))",

                basicContent
                    + " AND B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) > 0 ",

                "", "", "A.RIQ_NUM", // order
                inData, fieldmap);
        // Bound again because composeSql set up a new statement text on the same NamedStatement.
        stmt.setBigDecimal("OWNER_ID", curOwnerId);
        stmt.setString("UNIT_TYPE", "VE");
        stmt.setString("EFFECTIVE", "T");
        stmt.setString("SUSPENDED", "F");
        stmt.setString("CANCELLED", "F");

        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), resData[1]);
      }

      stmt.close();
    } catch (Exception e) {
      // Any failure, including a failed enable check, is turned into a message rather than passed
      // to the caller.
      ExceptionFormat.format(e, msgOut);
      return false;
    }
    return true;
  }

  /**
   * Mirrors listRiq for ROQ documents: same filter, same two result slots and same return
   * contract, but keyed on the source unit.
   */
  public boolean listRoq(Object inData, VariantHolder<Object> outData,
      VariantHolder<String> msgOut) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("SALES.REGULATION");

      RecordSet resData[] = (RecordSet[]) outData.value;

      BigDecimal curOwnerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");

      // Same WHERE part as listRiq, so both lists share the VE, owner, status and date-window
      // rules.
      String basicContent = " D.UNIT_TYPE = :UNIT_TYPE AND D.OWNER_ID = :OWNER_ID "
          + "AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED "
          + "AND A.CANCELLED= :CANCELLED "
          + "AND (A.EFF_DATE IS NULL OR (A.EFF_DATE IS NOT NULL AND $NOW$ >= A.EFF_DATE)) "
          + "AND (A.EXPD_DATE IS NULL OR (A.EXPD_DATE IS NOT NULL AND $NOW$ <= A.EXPD_DATE)) ";
      // Differs from the RIQ detail query by also selecting Q.PROD_CAT_ID and by joining ROQ and
      // ROQ_DTL on ROQ_NUM.
      final String stmtSql = "SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, "
          + "A.ROQ_NUM, A.DOC_DATE, B.PROD_ID, B1.PROD_CODE, B1.PROD_CLS_ID, "
          + "Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, Q.SPEC_GRP_ID, "
          + "B1.SPEC_ID, Q.YEAR_VAL, Q.PROD_CAT_ID, "
          + "Q.SEASON, Q.BRAND_ID, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL, "
          + "B.LINE_NUM, B.ROW_NUM, B.REMARKS "
          + "FROM (((((ROQ A "
          + "INNER JOIN SYS_UNIT A1 "
          + "ON (A.UNIT_ID = A1.UNIT_ID)) "
          + "INNER JOIN ROQ_DTL B "
          + "ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) "
          + "INNER JOIN "
          + "(SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE "
          + "FROM ((SYS_UNIT_OWNER A "
          + "INNER JOIN SYS_UNIT B "
          + "ON (A.UNIT_ID = B.UNIT_ID)) "
          + "INNER JOIN SYS_UNIT_CLSF E "
          + "ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) ) D "
          + "ON (A.UNIT_ID = D.UNIT_ID)) "
          + "\tLEFT OUTER JOIN PRODUCT B1 "
          + "ON (B.PROD_ID = B1.PROD_ID)) "
          + "LEFT OUTER JOIN PROD_CLS Q "
          + "ON (B1.PROD_CLS_ID = Q.PROD_CLS_ID)) ";
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      HashMap fieldmap = new HashMap();
      // The reverse of listRiq: source keys point at the ROQ unit and destination keys are mapped
      // to null.
      fieldmap.put("SRC_UNIT_NUM", "D.UNIT_NUM");
      fieldmap.put("SRC_UNIT_ID", "A.UNIT_ID");

      fieldmap.put("DEST_UNIT_ID", null);
      fieldmap.put("DEST_UNIT_NUM", null);

      fieldmap.put("PROD_CAT_ID", "Q.PROD_CAT_ID");
      fieldmap.put("PROD_CODE", "B1.PROD_CODE");
      fieldmap.put("PROD_CLS_CODE", "Q.PROD_CLS_CODE");
      fieldmap.put("SEASON", "Q.SEASON");
      fieldmap.put("YEAR_VAL", "Q.YEAR_VAL");
      fieldmap.put("BRAND_ID", "Q.BRAND_ID");

      // Only detail lines with QTY minus ALLOC_QTY (null as 0) above zero are returned, ordered by
      // A.ROQ_NUM.
      ProvideHelper
          .composeSql(
              stmt,

              stmtSql,

              basicContent
                  + " AND B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) > 0",

              "", "", "A.ROQ_NUM", // order

              inData, fieldmap);
      // Same constant bindings as listRiq, applied after composition.
      stmt.setBigDecimal("OWNER_ID", curOwnerId);
      stmt.setString("UNIT_TYPE", "VE");
      stmt.setString("EFFECTIVE", "T");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), resData[0]);

      if (resData[1] != null) {
        // PROD_CODE is switched off for the box query, which has no PRODUCT join.
        fieldmap.put("PROD_CODE", null);
        // Box lines come from ROQ_BXI with the same positive BOX_ACBL rule as the RIQ box query.
        ProvideHelper
            .composeSql(
                stmt,
                "SELECT A.UNIT_ID, A1.UNIT_CODE, D.UNIT_NUM, A1.UNIT_NAME, "
                    + "A.ROQ_NUM, A.DOC_DATE, B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) "
                    + "AS BOX_ACBL, "
                    + "B.PROD_CLS_ID, Q.PROD_CLS_CODE, Q.PROD_NAME, Q.QTY_DIGIT, "
                    + "B.COLOR_ID, B.EDITION, Q.BRAND_ID, Q.SPEC_GRP_ID, "
                    + "Q.SEASON, Q.YEAR_VAL, "
                    + "B.EGN_STR, B.LINE_NUM, B.SAT_ID, B2.SAT_NUM, "
                    + "B.UNIT_QTY, B.BOX, B.REMARKS "
                    + "FROM (((((ROQ A "
                    + "INNER JOIN SYS_UNIT A1 "
                    + "ON (A.UNIT_ID = A1.UNIT_ID)) "
                    + "INNER JOIN ROQ_BXI B "
                    + "ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) "
                    + "INNER JOIN "
                    + "(SELECT A.UNIT_ID, A.OWNER_ID, A.UNIT_NUM, E.UNIT_TYPE "
                    + "FROM ((SYS_UNIT_OWNER A "
                    + "INNER JOIN SYS_UNIT B "
                    + "ON (A.UNIT_ID = B.UNIT_ID)) "
                    + "INNER JOIN SYS_UNIT_CLSF E "
                    + "ON (A.UNIT_ID = E.UNIT_ID AND A.OWNER_ID = E.OWNER_ID)) "
                    + ") " + "D " + "ON (A.UNIT_ID = D.UNIT_ID)) "
                    + "LEFT OUTER JOIN PROD_CLS Q "
                    + "ON (B.PROD_CLS_ID = Q.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN SAT B2 " + "ON (B.SAT_ID = B2.SAT_ID)) ",
                basicContent
                    + " AND B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) > 0",
                "", "", "A.ROQ_NUM", // order
                inData, fieldmap);
        // Rebinds for the newly composed box statement before it runs.
        stmt.setBigDecimal("OWNER_ID", curOwnerId);
        stmt.setString("UNIT_TYPE", "VE");
        stmt.setString("EFFECTIVE", "T");
        stmt.setString("SUSPENDED", "F");
        stmt.setString("CANCELLED", "F");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), resData[1]);
      }
      stmt.close();
    } catch (Exception e) {
      // Errors become a message and a false return.
      ExceptionFormat.format(e, msgOut);
      return false;
    }
    return true;
  }

  // Expands each box line into product quantities and adds them to the product set.
  private void accumulateProducts(RecordSet bxiSet, RecordSet prodSet)
      throws Exception {
    // For one box line, finds the products of the same class, color and edition whose spec has an
    // EGN_TBL_DTL row for the box's EGN_STR. Each row's QTY is multiplied by the box count.
    // Example: BOX 3 and a per-spec QTY of 2 give QTY 6 for that product.
    String query = "SELECT A.PROD_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A "
        + "LEFT OUTER JOIN EGN_TBL_DTL B " + "ON (A.SPEC_ID = B.SPEC_ID)) "
        + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND "
        + "A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION "
        + "AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID";
    RecordSet tempSet = new RecordSet();
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    // Prepared once, then rebound and run again for each box record.
    stmt.prepare(query);

    for (int i = 0; i < bxiSet.recordCount(); i++) {
      Record bxiRec = bxiSet.getRecord(i);
      stmt.setBigDecimal("PROD_CLS_ID", bxiRec.getField("PROD_CLS_ID")
          .getNumber());
      stmt.setBigDecimal("COLOR_ID", bxiRec.getField("COLOR_ID").getNumber());
      stmt.setString("EDITION", bxiRec.getField("EDITION").getString());
      stmt.setString("EGN_STR", bxiRec.getField("EGN_STR").getString());
      stmt.setBigDecimal("BOX", bxiRec.getField("BOX").getNumber());

      // The products for the current box line are loaded into tempSet and then merged into
      // prodSet.
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), tempSet);
      Record newProdRec = null;
      for (int j = 0; j < tempSet.recordCount(); j++) {
        // Merges by PROD_ID, so two boxes that yield the same product add up. For example, an
        // existing QTY of 4 plus a new 6 gives 10.
        int index = prodSet.locate(0, "PROD_ID", tempSet.getRecord(j)
            .getField("PROD_ID").getNumber(), 0);
        if (index >= 0) {
          BigDecimal totalQty = prodSet.getRecord(index).getField("QTY")
              .getNumber().add(tempSet.getRecord(j).getField("QTY").getNumber());
          prodSet.getRecord(index).getField("QTY").setNumber(totalQty);
        } else {
          // A new product line starts as a copy of the box record's fields, then PROD_ID and QTY
          // are overwritten with the product's values.
          newProdRec = prodSet.append();
          newProdRec.copyFrom(bxiRec, null);
          newProdRec.getField("PROD_ID").setNumber(
              tempSet.getRecord(j).getField("PROD_ID").getNumber());
          newProdRec.getField("QTY").setNumber(
              tempSet.getRecord(j).getField("QTY").getNumber());
        }
      }
    }
    stmt.close();
  }

  /**
   * Builds regulation applications from matched rows in inDataRAQ, one per source and destination
   * unit pair, using the settings from inData. Returns true when every group succeeds. On failure
   * msgOut holds the error, a rollback is requested and the result is false.
   */
  public boolean generate(Object inData, Object inDataRAQ,
      VariantHolder<String> msgOut) throws RemoteException {
    try {
      AttributeJudger.checkEnabled("SALES.REGULATION");
      HashMap p = (HashMap) inData;
      // PROGRESS decides whether each application is also checked. RGA_TYPE selects the type
      // record whose flags are copied to every header.
      String progress = (String) p.get("PROGRESS");
      String RGATYPE = (String) p.get("RGA_TYPE");
      // Warehouse ids are optional and are copied as given, null included, into each header.
      BigDecimal TranWarehId = (p.get("TRAN_WAREH_ID") == null ? null
          : (BigDecimal) p.get("TRAN_WAREH_ID"));
      BigDecimal DelivWarehId = (p.get("DELIV_WAREH_ID") == null ? null
          : (BigDecimal) p.get("DELIV_WAREH_ID"));
      BigDecimal RcvWarehId = (p.get("RCV_WAREH_ID") == null ? null
          : (BigDecimal) p.get("RCV_WAREH_ID"));

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Check bxi enabled
      RgaTypeHome rgAtypeWaiter = WaiterFactory
          .getWaiter(RgaTypeHome.class);

      VariantHolder rgaHolder = new VariantHolder();
      rgaHolder.value = new TransientRecordSet();
      // Loads the type record; a failed lookup is rethrown with its message. Record 0 is then read
      // directly, so the lookup must return at least one row.
      if (!rgAtypeWaiter.get(RGATYPE, rgaHolder, msgOut))
        throw new Exception(msgOut.value);
      Record rgaTypeRec = ((RecordSet) rgaHolder.value).getRecord(0);
      boolean bxiEnabled = BoolStr.getBoolean(rgaTypeRec.getField("BXI_ENABLED")
          .getString());

      SysUserPaHome sysUserPaWaiter = WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // Remembers whether the user already holds the passkey, so the finally block revokes only a
      // passkey this method granted.
      boolean oldAllowAdvanced = sysUserPaWaiter.hasPasskey();

      RecordSet rs = (RecordSet) inDataRAQ;

      // records indexed by source and destination unit
      Index index = new Index(new String[] { "SRC_UNIT_ID", "DEST_UNIT_ID" });
      // The loop below treats a change of the (SRC_UNIT_ID, DEST_UNIT_ID) pair as a group
      // boundary, so rows form one group only while they are next to each other in this list.
      index.build(rs);
      Record[] rawSrcUnitRec = index.list();

      // used later
      Index index2 = new Index(new String[] { "SRC_UNIT_ID", "DEST_UNIT_ID" });
      // Kept separate to list each group's rows again by pair for allocation.
      index2.build(rs);

      try {
        // Granted before any application is added, for the whole loop; the finally block restores
        // the earlier state.
        sysUserPaWaiter.grantPasskey();

        RegulationApplicationHome riaWaiter = WaiterFactory
            .getWaiter(RegulationApplicationHome.class);
        GoodsBalancingApplicationHome gbaWaiter = WaiterFactory
            .getWaiter(GoodsBalancingApplicationHome.class);
        VariantHolder addHolder = new VariantHolder();
        VariantHolder cfmHolder = new VariantHolder();
        VariantHolder stsHolder = new VariantHolder();
        // getStructure fills three empty sets: header, product lines and box lines, read in that
        // order below.
        stsHolder.value = new TransientRecordSet[] { new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet() };

        if (!riaWaiter.getStructure(stsHolder, msgOut))
          throw new Exception(msgOut.value);

        RecordSet stsRs = ((RecordSet[]) stsHolder.value)[0];
        RecordSet prdRs = ((RecordSet[]) stsHolder.value)[1];
        RecordSet bxiRs = ((RecordSet[]) stsHolder.value)[2];

        // Filter and Save to records
        BigDecimal curParaSrcId = Global.UNKNOWN_ID;
        // These track the pair of the group being collected; the src and dest ids hold the pair of
        // the current row.
        BigDecimal curParaDestId = Global.UNKNOWN_ID;
        BigDecimal srcUnitId = Global.UNKNOWN_ID;
        BigDecimal destUnitId = Global.UNKNOWN_ID;

        Record rec = null;
        Record newRec = null;
        int lineNum = 0;
        // Runs one step past the last row so the final group is saved at i == length.
        for (int i = 0; i <= rawSrcUnitRec.length; i++) {
          if (i < rawSrcUnitRec.length) {
            rec = rawSrcUnitRec[i];

            srcUnitId = rec.getField("SRC_UNIT_ID").getNumber();
            destUnitId = rec.getField("DEST_UNIT_ID").getNumber();
            // A row joins the group when it is the first row or has the same pair as the group.
            if (i == 0 || (curParaSrcId.compareTo(srcUnitId) == 0 && curParaDestId.compareTo(destUnitId) == 0)) {
              if (i == 0) {
                curParaSrcId = rec.getField("SRC_UNIT_ID").getNumber();
                curParaDestId = rec.getField("DEST_UNIT_ID").getNumber();
              }

              lineNum++;

              if (bxiEnabled) {
                // Box rows merge on class, color, edition and EGN_STR, and BOX_MATCH is added to
                // the line's BOX.
                int index3 = bxiRs.locate(0, new String[] { "PROD_CLS_ID",
                    "COLOR_ID", "EDITION", "EGN_STR" }, new Object[] {
                    rec.getField("PROD_CLS_ID").getNumber(),
                    rec.getField("COLOR_ID").getNumber(),
                    rec.getField("EDITION").getString(),
                    rec.getField("EGN_STR").getString() }, 0);
                if (index3 >= 0) {
                  BigDecimal totalBox = bxiRs.getRecord(index3).getField("BOX")
                      .getNumber()
                      .add(rec.getField("BOX_MATCH").getNumber());
                  bxiRs.getRecord(index3).getField("BOX").setNumber(totalBox);
                } else {
                  // A new box line takes its identity fields, SAT_ID, UNIT_QTY and BOX_MATCH as
                  // BOX from the row.
                  newRec = bxiRs.append();
                  newRec.getField("PROD_CLS_ID").setNumber(
                      rec.getField("PROD_CLS_ID").getNumber());
                  newRec.getField("COLOR_ID").setNumber(
                      rec.getField("COLOR_ID").getNumber());
                  newRec.getField("SAT_ID").setNumber(
                      rec.getField("SAT_ID").getNumber());
                  newRec.getField("UNIT_QTY").setNumber(
                      rec.getField("UNIT_QTY").getNumber());
                  newRec.getField("BOX").setNumber(
                      rec.getField("BOX_MATCH").getNumber());
                  newRec.getField("EDITION").setString(
                      rec.getField("EDITION").getString());
                  newRec.getField("EGN_STR").setString(
                      rec.getField("EGN_STR").getString());
                  newRec.getField("LINE_NUM").setNumber(
                      new BigDecimal(lineNum));
                }
              } else {
                // Without boxes, rows merge by PROD_ID, and QTY_MATCH is added to the line's QTY.
                int index3 = prdRs.locate(0, "PROD_ID", rec.getField("PROD_ID")
                    .getNumber(), 0);
                if (index3 >= 0) {
                  BigDecimal totalQty = prdRs.getRecord(index3).getField("QTY")
                      .getNumber().add(rec.getField("QTY_MATCH").getNumber());
                  prdRs.getRecord(index3).getField("QTY").setNumber(totalQty);
                } else {
                  newRec = prdRs.append();
                  newRec.getField("PROD_ID").setNumber(
                      rec.getField("PROD_ID").getNumber());
                  newRec.getField("QTY").setNumber(
                      rec.getField("QTY_MATCH").getNumber());
                  newRec.getField("LINE_NUM").setNumber(
                      new BigDecimal(lineNum));
                }
              }
              newRec.post();
            }
          }

          // Saves the collected group at the end of input or when this row's pair differs from the
          // group's pair.
          if ((i == rawSrcUnitRec.length)
              || (i != 0 && (curParaSrcId.compareTo(srcUnitId) != 0 || curParaDestId
                  .compareTo(destUnitId) != 0))) {

            // One header per group, holding the pair, the warehouse ids and the flags copied from
            // the type record.
            newRec = stsRs.append();
            newRec.getField("SRC_UNIT_ID").setNumber(curParaSrcId);
            newRec.getField("DEST_UNIT_ID").setNumber(curParaDestId);
            newRec.getField("TRAN_WAREH_ID").setNumber(TranWarehId);
            newRec.getField("DELIV_WAREH_ID").setNumber(DelivWarehId);
            newRec.getField("RCV_WAREH_ID").setNumber(RcvWarehId);
            newRec.getField("GBA_TYPE").setString(
                rgaTypeRec.getField("GBA_TYPE").getString());
            newRec.getField("RGA_TYPE").setString(RGATYPE);
            newRec.getField("ROQ_BND").setString(
                rgaTypeRec.getField("ROQ_BND").getString());
            newRec.getField("ROA_AUTO_GEN").setString(
                rgaTypeRec.getField("ROA_AUTO_GEN").getString());
            newRec.getField("ROA_AUTO_CHK").setString(
                rgaTypeRec.getField("ROA_AUTO_CHK").getString());
            newRec.getField("RIQ_BND").setString(
                rgaTypeRec.getField("RIQ_BND").getString());
            newRec.getField("RIA_AUTO_GEN").setString(
                rgaTypeRec.getField("RIA_AUTO_GEN").getString());
            newRec.getField("RIA_AUTO_CHK").setString(
                rgaTypeRec.getField("RIA_AUTO_CHK").getString());
            newRec.getField("BXI_ENABLED").setString(
                rgaTypeRec.getField("BXI_ENABLED").getString());
            newRec.post();

            // prepare finished, now begin to load RIA

            // Accumulate real product qty via bxi
            if (bxiEnabled)
              accumulateProducts(bxiRs, prdRs);

            // The three sets are turned into delta sets in header, product, box order for add.
            DeltaRecordSet[] delta = new DeltaRecordSet[] {
                new DeltaRecordSet(), new DeltaRecordSet(),
                new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(stsRs, delta[0]);
            RecordSetHelper.saveToDeltaRecordSet(prdRs, delta[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxiRs, delta[2]);

            // On success, addHolder keeps what add returned; it is then passed to confirm and, for
            // CK, to check.
            if (riaWaiter.add(null, delta, addHolder, null, msgOut)) {

              // confirm, then allocate the goods balancing application
              if (!riaWaiter.confirm(addHolder.value, cfmHolder, msgOut))
                throw new Exception(msgOut.value);

              // Allocation uses the GBA_NUM from the first record of the first confirmed set,
              // together with all input rows of this pair from index2.
              if (!gbaWaiter.allocate(((RecordSet[]) cfmHolder.value)[0]
                  .getRecord(0).getField("GBA_NUM").getString(),
                  index2.list(new Object[] { curParaSrcId, curParaDestId }),
                  msgOut))
                throw new Exception(msgOut.value);

              // check as well when progress is CK
              if (progress.equals("CK")) {
                // Only PROGRESS equal to "CK" triggers the check; any other value stops after
                // allocation.
                if (!riaWaiter.check(addHolder.value, null, msgOut))
                  throw new Exception(msgOut.value);
              }

            } else {
              throw new Exception(msgOut.value);
            }

            // Cleared so the next group starts from empty sets in the same structure.
            stsRs.clear();
            prdRs.clear();
            bxiRs.clear();

            lineNum = 0;
            // process the first row of the next group again
            if (i != rawSrcUnitRec.length)
              i = i - 1;
          }

          if (1 != rawSrcUnitRec.length) {
            curParaSrcId = rec.getField("SRC_UNIT_ID").getNumber();
            curParaDestId = rec.getField("DEST_UNIT_ID").getNumber();
          }
        }

      } finally {
        // Revoked only if the user did not hold the passkey before the call, and this also runs
        // when a group fails.
        if (!oldAllowAdvanced) {
          sysUserPaWaiter.revokePasskey();
        }
      }

      stmt.close();
      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, msgOut);
      // A failure in any group requests a rollback of the transaction unit, which covers the
      // applications already added for earlier groups.
      TxUnit.setRollback();
    }
    return false;
  }
}

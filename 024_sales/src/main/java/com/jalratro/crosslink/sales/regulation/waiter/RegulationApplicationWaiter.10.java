package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Waiter for regulation applications (RGA). sourceUnitChecked runs the follow-up steps for a GBA
 * after its source unit has checked it: it freezes RIQ quota for the RGA lines, auto-checks the
 * RIA and the RGA when asked to, and moves GBA PROGRESS on.
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {

  private static final ResourceBundle resourceBundle =
  ResourceBundle.getBundle(
    RegulationApplicationWaiter.class.getPackage().getName() + ".Res");

  /**
   * Returns true on success. On any exception the message goes into messageHolder, the transaction
   * is marked for rollback and false is returned, so the caller must not commit partial quota
   * freezes. gbaNumber must be a String.
   */
  public boolean sourceUnitChecked(
      Object gbaNumber, VariantHolder<String> messageHolder) {
    try {
      String gbaNum = (String) gbaNumber;
      String docType = "RIQ";
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare("SELECT B.RIQ_BND, B.DEST_UNIT_INVD, B.DEST_UNIT_ID, "
        + "B.BXI_ENABLED, C.UNIT_ID, C.RGA_NUM FROM (GBA B "
        + "INNER JOIN RGA C ON (B.GBA_NUM = C.GBA_NUM)) "
        + "WHERE B.GBA_NUM = :GBA_NUM");
      stmt.setString("GBA_NUM", gbaNum);
      ResultSet gbaRs = stmt.executeQuery();
      // The result of next() is not checked. The GBA must exist and have a matching RGA row (inner
      // join), or the getString calls below throw and the method returns false.
      gbaRs.next();
      boolean riqBnd = BoolStr.getBoolean(gbaRs.getString("RIQ_BND"));
      boolean destUnitInvoiced = BoolStr.getBoolean(
        gbaRs.getString("DEST_UNIT_INVD"));
      BigDecimal destUnitId = gbaRs.getBigDecimal("DEST_UNIT_ID");
      boolean bxiEnabled = BoolStr.getBoolean(gbaRs.getString("BXI_ENABLED"));
      BigDecimal unitId = gbaRs.getBigDecimal("UNIT_ID");
      String rgaNum = gbaRs.getString("RGA_NUM");
      gbaRs.close();

      RegulationApplicationHome regulationApplicationHome =
          (RegulationApplicationHome) WaiterFactory.getWaiter(
          RegulationApplicationHome.class);

      RecordSet riaDtlRecords;
      RecordSet riqDtlRecords;
      RecordSet riaBxiRecords;
      RecordSet riqBxiRecords;
      Record riaDtlAllocRecords;
      Record riaBxiAllocRecords;
      RecordSet dtlAllocRecords;
      RecordSet bxiAllocRecords;

      // Quota is frozen only when the destination unit is invoiced and RIQ binding is on.
      // Otherwise the method goes straight to the auto-check steps.
      if (destUnitInvoiced && riqBnd) {
        riqDtlRecords = new RecordSet();
        riqBxiRecords = new RecordSet();
        dtlAllocRecords = new RecordSet();
        bxiAllocRecords = new RecordSet();
        riaDtlRecords = new RecordSet();
        riaBxiRecords = new RecordSet();

        // Load the RIQ_DTL_ALLOC and RIQ_BXI_ALLOC records of the RGA
        stmt.prepare("SELECT * FROM RIQ_DTL_ALLOC "
                     + "WHERE DOC_TYPE = :DOC_TYPE "
                     + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
        stmt.setString("DOC_NUM", rgaNum);
        stmt.setBigDecimal("DOC_UNIT_ID", unitId);
        stmt.setString("DOC_TYPE", "RGA");
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlAllocRecords);

        if (bxiEnabled) {
          stmt.prepare("SELECT * FROM RIQ_BXI_ALLOC "
                       + "WHERE DOC_TYPE = :DOC_TYPE "
                       + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
          stmt.setString("DOC_NUM", rgaNum);
          stmt.setBigDecimal("DOC_UNIT_ID", unitId);
          stmt.setString("DOC_TYPE", "RGA");
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiAllocRecords);
        }

        // Load RGA
        VariantHolder result = new VariantHolder();
        // Slot 0 stays null: get() is asked only for the detail (1) and box (2) record sets, which
        // are read back below.
        TransientRecordSet[] dataArray = new TransientRecordSet[3];
        dataArray[1] = new TransientRecordSet();
        dataArray[2] = new TransientRecordSet();
        result.value = dataArray;
        if (!regulationApplicationHome.get(
          new Object[]{unitId, rgaNum}, result, messageHolder))
          throw new Exception((String) messageHolder.value);
        RecordSet rgaDtlRecords = ((RecordSet[]) result.value)[1];
        RecordSet rgaBxiRecords = ((RecordSet[]) result.value)[2];

        // Fill RIQ_BXIs and RIQ_DTLs
        int n;
        Record record;
        Record fieldRecord;
        boolean allocRecordsReady = false;
        ArrayList insufficientSatNumList = new ArrayList();
        ArrayList insufficientProdList = new ArrayList();
        // When BXI is enabled, quota is matched per box key (product class, color, edition,
        // EGN_STR) before it is matched per product.
        if (bxiEnabled) {
          stmt.prepare(
            "SELECT COUNT(*) AS CNT FROM GBA_BXI A " +
            "LEFT OUTER JOIN (" +
            "SELECT GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE, " +
            "SUM(BOX) AS ALLOC_BOX FROM GBA_BXI_ALLOC " +
            "GROUP BY GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE) B " +
            "ON (A.GBA_NUM = B.GBA_NUM AND " +
            "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
            "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR) " +
            "WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE " +
            "HAVING SUM(A.BOX) <> SUM($IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX))");
          stmt.setString("GBA_NUM", gbaNum);
          stmt.setString("DOC_TYPE", docType);
          ResultSet rs = stmt.executeQuery();
          // The existing allocations are reused only when every GBA_BXI line is fully allocated
          if (!rs.next() || rs.getBigDecimal("CNT").intValue() <= 0) {
            stmt.prepare(
              "SELECT COUNT(*) AS CNT FROM GBA_BXI A " +
              " WHERE A.GBA_NUM = :GBA_NUM AND " +
              "NOT EXISTS(SELECT 1 FROM GBA_BXI_ALLOC K " +
              "WHERE A.GBA_NUM = K.GBA_NUM AND " +
              "A.PROD_CLS_ID = K.PROD_CLS_ID AND A.COLOR_ID = K.COLOR_ID AND " +
              "A.EDITION = K.EDITION AND A.EGN_STR = K.EGN_STR " +
              "AND K.DOC_TYPE = :DOC_TYPE)");
            stmt.setString("GBA_NUM", gbaNum);
            stmt.setString("DOC_TYPE", docType);
            ResultSet rs2 = stmt.executeQuery();
            if (!rs2.next() || rs2.getBigDecimal("CNT").intValue() <= 0) {
              allocRecordsReady = true;
            }
          }

          // When reused, BOX_ACBL is the box count already allocated to each RIQ, not the
          // remaining balance.
          if (allocRecordsReady) {
            stmt.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                     + "A.DOC_TYPE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS RIQ_NUM, "
                     + "A.BOX AS BOX_ACBL FROM GBA_BXI_ALLOC A "
                     + "LEFT OUTER JOIN PROD_CLS B1 ON "
                     + "(A.PROD_CLS_ID = B1.PROD_CLS_ID) WHERE A.GBA_NUM = :GBA_NUM AND A.DOC_TYPE = :DOC_TYPE ");
            stmt.setString("GBA_NUM", gbaNum);
            stmt.setString("DOC_TYPE", docType);
          }
          else {
            // The delete runs before the quota is read, so the stale GBA allocations of this doc
            // type never count against the new match.
            stmt.prepare("DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM AND "
                         + "DOC_TYPE = :DOC_TYPE");
            stmt.setString("GBA_NUM", gbaNum);
            stmt.setString("DOC_TYPE", docType);
            stmt.executeUpdate();
            stmt.prepare("SELECT A.UNIT_ID, A.RIQ_NUM, "
                     + "B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, "
                     + "B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, "
                     + "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY "
                     + "FROM (((RIQ A INNER JOIN RIQ_BXI B ON "
                     + "(A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                     + "LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) "
                     + "LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID))"
                     + "WHERE A.UNIT_ID = :UNIT_ID "
                     + "AND A.EFFECTIVE = :EFFECTIVE "
                     + "AND A.SUSPENDED = :SUSPENDED "
                     + "AND A.CANCELLED= :CANCELLED "
                     + "AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) "
                     + "AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) "
                     );
          stmt.setBigDecimal("UNIT_ID", destUnitId);
          stmt.setString("EFFECTIVE", "T");
          stmt.setString("SUSPENDED", "F");
          stmt.setString("CANCELLED", "F");
          }

          RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                            riqBxiRecords);
          // Index on the box key. Each RGA box line takes quota from every RIQ row with the same
          // key, in index order.
          Index bxiIndex = new Index(new String[] {"PROD_CLS_ID", "COLOR_ID",
                                     "EDITION", "EGN_STR"});
          bxiIndex.build(riqBxiRecords);
          for (n = 0; n < rgaBxiRecords.recordCount(); n++) {
            record = rgaBxiRecords.getRecord(n);
            BigDecimal acblQty = BigDecimal.ZERO;
            BigDecimal reqQty = record.getField("BOX").getNumber();
            Record[] matchRecord =
                bxiIndex.list(new Object[] {record.getField(
              "PROD_CLS_ID").getNumber(),
                                          record.getField("COLOR_ID").getNumber(),
                                          record.getField("EDITION").getString(),
                                          record.getField("EGN_STR").getString()});
            // Greedy fill. Example: the request is 10 and the matched rows hold 6 and 7. After the
            // first row acblQty is 6. After the second it is 13 > 10, so the second row is cut to
            // 10 - (13 - 7) = 4. Any later row is deleted, because the need is met. Once any line
            // is short, rows are no longer cut or deleted, so the error below lists every short
            // product.
            if (matchRecord != null) {
              for (Record matchRec : matchRecord) {
                if (insufficientProdList.size() > 0 ||
                    reqQty.compareTo(acblQty) > 0) {
                  acblQty = acblQty.add(matchRec.getField("BOX_ACBL").
                                        getNumber());
                  if (insufficientProdList.size() <= 0 &&
                      reqQty.compareTo(acblQty) < 0) {
                    matchRec.getField("BOX_ACBL").setNumber(
                        reqQty.subtract(acblQty.subtract(matchRec.getField(
                        "BOX_ACBL").getNumber())));
                    matchRec.post();
                  }
                  // This list is only filled here and is not read later in the method.
                  if (!allocRecordsReady &&
                      !insufficientSatNumList.contains(
                        matchRec.getField("RIQ_NUM").getString())) {
                    insufficientSatNumList.add(matchRec.getField("RIQ_NUM").
                        getString());
                  }
                }
                else
                  riqBxiRecords.delete(
                    riqBxiRecords.locate(0,
                                      new String[] {"UNIT_ID", "RIQ_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                                      new Object[] {matchRec.getField("UNIT_ID").
                                      getNumber(),
                                      matchRec.getField("RIQ_NUM").getString(),
                                      matchRec.getField("PROD_CLS_ID").
                                      getNumber(),
                                      matchRec.getField("COLOR_ID").getNumber(),
                                      matchRec.getField("EDITION").getString(),
                                      matchRec.getField("EGN_STR").getString()},
                                      0));
              }
              // If the matched quota is short of the RGA boxes, or there is no match at all, the
              // product class code is reported.
              if (acblQty.compareTo(record.getField("BOX").getNumber()) < 0) {
                insufficientProdList.add(record.getField("PROD_CLS_CODE").
                                         getString());
              }
            }
            else {
              insufficientProdList.add(record.getField("PROD_CLS_CODE").
                                       getString());
            }
          }
          // All short lines are reported together in one message, which aborts and rolls back the
          // call.
          if (insufficientProdList.size() > 0) {
            StringBuffer msg = new StringBuffer(resourceBundle.
              getString("MSG_DEFICIENT_RIA_QUOTA"));
            // Ten codes per line
            for (int j = 0; j < insufficientProdList.size(); j++) {
              if (j % 10 == 0) {
                msg.append(System.getProperty("line.separator"));
              }
              else {
                msg.append(", ");
              }
              msg.append(insufficientProdList.get(j));
            }
            throw new Exception(msg.toString());
          }
          // Turns each remaining RIQ box row into an RGA box allocation, adding to FRZ_BOX if the
          // row already exists.
          for (n = 0; n < riqBxiRecords.recordCount(); n++) {
            record = riqBxiRecords.getRecord(n);
            int i = bxiAllocRecords.locate(0,
                                    new String[] {"UNIT_ID", "RIQ_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                                    new Object[] {record.getField("UNIT_ID").getNumber(),
                                    record.getField("RIQ_NUM").getString(),
                                    record.getField("PROD_CLS_ID").getNumber(),
                                    record.getField("COLOR_ID").getNumber(),
                                    record.getField("EDITION").getString(),
                                    record.getField("EGN_STR").getString()},
                                    0);
            if (i >= 0) {
              bxiAllocRecords.getRecord(i).getField("FRZ_BOX").setNumber(
                  bxiAllocRecords.getRecord(i).getField("FRZ_BOX").getNumber()
                  .add(record.getField("BOX_ACBL").
                       getNumber()));
            }
            else {
              riaBxiAllocRecords = bxiAllocRecords.append();
              riaBxiAllocRecords.copyFrom(record, null);
              riaBxiAllocRecords.getField("DOC_TYPE").setString("RGA");
              riaBxiAllocRecords.getField("DOC_UNIT_ID").setNumber(unitId);
              riaBxiAllocRecords.getField("DOC_NUM").setString(rgaNum);
              riaBxiAllocRecords.getField("FRZ_BOX").setNumber(record.
                  getField("BOX_ACBL").getNumber());
              riaBxiAllocRecords.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
              riaBxiAllocRecords.post();
            }
          }
        }
        // Fresh box matching: RIQ_DTL quota is derived from the chosen boxes instead of being
        // read. WHERE 1 = 2 returns no rows and only sets up the column layout of riqDtlRecords.
        if (bxiEnabled && !allocRecordsReady) {
          stmt.prepare("SELECT A.UNIT_ID, A.RIQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY AS QTY_ACBL "
                     + "FROM ((RIQ A INNER JOIN RIQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                     + "\tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) WHERE 1 = 2");

          RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                            riqDtlRecords);

          // Expands boxes to products. Example: BOX_ACBL 3 with an EGN_TBL_DTL QTY of 4 gives 12
          // of that product.
          stmt.prepare(
            "SELECT A.PROD_ID, B.QTY * :BOX AS QTY_ACBL " +
            "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON " +
            "(A.SPEC_ID = B.SPEC_ID)) WHERE " +
            "A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
            "AND A.EDITION = :EDITION AND " +
            "B.EGN_STR = :EGN_STR " +
            "ORDER BY A.PROD_ID");

          RecordSet rs1 = new RecordSet();
          for (n = 0; n < riqBxiRecords.recordCount(); n++) {
            record = riqBxiRecords.getRecord(n);

            stmt.setBigDecimal("PROD_CLS_ID",
                               record.getField("PROD_CLS_ID").getNumber());
            stmt.setBigDecimal("COLOR_ID",
                               record.getField("COLOR_ID").getNumber());
            stmt.setString("EDITION",
                           record.getField("EDITION").getString());
            stmt.setString("EGN_STR",
                           record.getField("EGN_STR").getString());
            stmt.setBigDecimal(
              "BOX", record.getField("BOX_ACBL").getNumber());

            // rs1 is reused for each box. This relies on loadFromResultSet replacing the earlier
            // rows.
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
            Record localRecord = null;
            for (int i = 0; i < rs1.recordCount(); i++) {
              // Quantities for the same RIQ and product coming from different boxes are added into
              // one row.
              int m = riqDtlRecords.locate(0,
                      new String[] {"RIQ_NUM", "PROD_ID"},
                      new Object[] {record.getField("RIQ_NUM").getString(),
                                    rs1.getRecord(i).getField("PROD_ID").
                                    getNumber()},
                      0);
              if (m >= 0) {
                localRecord = riqDtlRecords.getRecord(m);
                BigDecimal qty = localRecord.getField("QTY_ACBL").getNumber().
                                 add(rs1.getRecord(i).getField("QTY_ACBL").
                                     getNumber());
                localRecord.getField("QTY_ACBL").setNumber(qty);
              }
              else {
                localRecord = riqDtlRecords.append();
                localRecord.copyFrom(record, null);
                localRecord.getField("PROD_ID").setNumber(
                  rs1.getRecord(i).getField("PROD_ID").getNumber());
                localRecord.getField("QTY_ACBL").setNumber(
                  rs1.getRecord(i).getField("QTY_ACBL").getNumber());
              }
            }
          }
        }
        else {
          // Same reuse or rebuild choice as for boxes, now per product on GBA_DTL_ALLOC. It is
          // used when BXI is off, or when the box allocations were reused.
          stmt.prepare(
            "SELECT COUNT(*) AS CNT FROM GBA_DTL A " +
            "LEFT OUTER JOIN (" +
            "SELECT GBA_NUM, PROD_ID, DOC_TYPE, " +
            "SUM(QTY) AS ALLOC_QTY FROM GBA_DTL_ALLOC " +
            "GROUP BY GBA_NUM, PROD_ID, DOC_TYPE) B " +
            "ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_ID = B.PROD_ID) " +
            "WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE " +
            "HAVING SUM(A.QTY) <> SUM($IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY))");
          stmt.setString("GBA_NUM", gbaNum);
          stmt.setString("DOC_TYPE", docType);
          ResultSet rs = stmt.executeQuery();
          // The existing allocations are reused only when every GBA_DTL line is fully allocated
          if (!rs.next() || rs.getBigDecimal("CNT").intValue() <= 0) {
            stmt.prepare(
              "SELECT COUNT(*) AS CNT FROM GBA_DTL A " +
              " WHERE A.GBA_NUM = :GBA_NUM AND " +
              "NOT EXISTS(SELECT 1 FROM GBA_DTL_ALLOC K " +
              "WHERE A.GBA_NUM = K.GBA_NUM AND " +
              "A.PROD_ID = K.PROD_ID " +
              "AND K.DOC_TYPE = :DOC_TYPE)");
            stmt.setString("GBA_NUM", gbaNum);
            stmt.setString("DOC_TYPE", docType);
            ResultSet rs2 = stmt.executeQuery();
            if (!rs2.next() || rs2.getBigDecimal("CNT").intValue() <= 0) {
              allocRecordsReady = true;
            }
          }

          if (allocRecordsReady) {
            stmt.prepare(
              "SELECT A.PROD_ID, B1.PROD_CODE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS RIQ_NUM, A.QTY AS QTY_ACBL FROM GBA_DTL_ALLOC A " +
              "LEFT OUTER JOIN PRODUCT B1 ON " +
              "(A.PROD_ID = B1.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND " +
              "A.DOC_TYPE = :DOC_TYPE " +
              " ORDER BY A.PROD_ID");
            stmt.setString("GBA_NUM", gbaNum);
            stmt.setString("DOC_TYPE", docType);
          }
          else {
            stmt.prepare("DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM AND " +
                         "DOC_TYPE = :DOC_TYPE");
            stmt.setString("GBA_NUM", gbaNum);
            stmt.setString("DOC_TYPE", docType);
            stmt.executeUpdate();
            stmt.prepare("SELECT A.UNIT_ID, A.RIQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL "
                     + "FROM ((RIQ A INNER JOIN RIQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                     + "\tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) "
                     + "WHERE A.UNIT_ID = :UNIT_ID "
                     + "AND A.EFFECTIVE = :EFFECTIVE "
                     + "AND A.SUSPENDED = :SUSPENDED "
                     + "AND A.CANCELLED= :CANCELLED "
                     + "AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) "
                     + "AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) "
                     + "ORDER BY B.PROD_ID");
            stmt.setBigDecimal("UNIT_ID", destUnitId);

            stmt.setString("EFFECTIVE", "T");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
          }
          RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                            riqDtlRecords);
        }

        Index dtlIndex = new Index(new String[] {"PROD_ID"});
        dtlIndex.build(riqDtlRecords);
        // The list is cleared so the detail pass starts with no short lines. The box pass threw if
        // it found any.
        insufficientProdList.clear();
        // Same greedy fill as the box pass, keyed by PROD_ID. Surplus quota is trimmed and rows
        // that are not needed are deleted.
        for (n = 0; n < rgaDtlRecords.recordCount(); n++) {
          record = rgaDtlRecords.getRecord(n);
          BigDecimal acblQty = BigDecimal.ZERO;
          BigDecimal reqQty = record.getField("QTY").getNumber();
          if (dtlIndex.list(record.getField("PROD_ID").getNumber()) != null) {
            for (Record matchRec : dtlIndex.list(
              record.getField("PROD_ID").getNumber())) {
              if (insufficientProdList.size() > 0 ||
                  reqQty.compareTo(acblQty) > 0) {
                acblQty = acblQty.add(matchRec.getField("QTY_ACBL").
                                      getNumber());
                if (insufficientProdList.size() <= 0 &&
                    reqQty.compareTo(acblQty) < 0) {
                  matchRec.getField("QTY_ACBL").setNumber(
                      reqQty.subtract(acblQty.subtract(matchRec.getField(
                      "QTY_ACBL").getNumber())));
                  matchRec.post();
                }
              }
              else
                riqDtlRecords.delete(
                  riqDtlRecords.locate(0,
                                       new String[] {"UNIT_ID", "RIQ_NUM", "PROD_ID"},
                                       new Object[] {matchRec.getField("UNIT_ID").
                                       getNumber(),
                                       matchRec.getField("RIQ_NUM").getString(),
                                       matchRec.getField("PROD_ID").getNumber()},
                                       0));
            }
            if (acblQty.compareTo(reqQty) < 0) {
              insufficientProdList.add(record.getField("PROD_CODE").getString());
            }
          }
          else {
            insufficientProdList.add(record.getField("PROD_CODE").getString());
          }
        }
        if (insufficientProdList.size() > 0) {
          StringBuffer msg = new StringBuffer(resourceBundle.
            getString("MSG_DEFICIENT_RIA_QUOTA"));
          // Ten codes per line
          for (int j = 0; j < insufficientProdList.size(); j++) {
            if (j % 10 == 0) {
              msg.append(System.getProperty("line.separator"));
            }
            else {
              msg.append(", ");
            }
            msg.append(insufficientProdList.get(j));
          }
          throw new Exception(msg.toString());
        }
        // Builds the RGA detail allocations. DOC_* fields point at this RGA, and UNIT_ID/RIQ_NUM
        // point at the RIQ the quota came from.
        for (n = 0; n < riqDtlRecords.recordCount(); n++) {
          record = riqDtlRecords.getRecord(n);
          int i = dtlAllocRecords.locate(0,
                                 new String[] {"UNIT_ID", "RIQ_NUM", "PROD_ID"},
                                 new Object[] {record.getField("UNIT_ID").getNumber(),
                                 record.getField("RIQ_NUM").getString(),
                                 record.getField("PROD_ID").getNumber()},
                                 0);
          if (i >= 0) {
            dtlAllocRecords.getRecord(i).getField("FRZ_QTY").setNumber(
                dtlAllocRecords.getRecord(i).getField("FRZ_QTY").getNumber()
                .add(record.getField("QTY_ACBL").
                     getNumber()));
          }
          else {
            riaDtlAllocRecords = dtlAllocRecords.append();
            riaDtlAllocRecords.getField("DOC_TYPE").setString("RGA");
            riaDtlAllocRecords.getField("DOC_UNIT_ID").setNumber(unitId);
            riaDtlAllocRecords.getField("DOC_NUM").setString(rgaNum);
            riaDtlAllocRecords.getField("PROD_ID").setNumber(record.getField(
                "PROD_ID").getNumber());
            riaDtlAllocRecords.getField("FRZ_QTY").setNumber(record.getField(
                "QTY_ACBL").getNumber());
            riaDtlAllocRecords.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
            riaDtlAllocRecords.getField("UNIT_ID").setNumber(record.getField(
                "UNIT_ID").getNumber());
            riaDtlAllocRecords.getField("RIQ_NUM").setString(record.getField(
                "RIQ_NUM").getString());
            riaDtlAllocRecords.post();
          }
        }

        // Save
        DeltaRecordSet[] drsArray = new DeltaRecordSet[2];
        drsArray[0] = new DeltaRecordSet();
        drsArray[1] = new DeltaRecordSet();

        RecordSetHelper.saveToDeltaRecordSet(dtlAllocRecords, drsArray[0]);
        ResolveHelper helper = new ResolveHelper();
        // option 1 is passed through to ResolveHelper unchanged. The same helper is reused below
        // with table, foreign keys and aggregates changed each time.
        helper.option = 1;
        helper.db = TxUnit.getConnection();
        helper.table = "RIQ_DTL_ALLOC";
        helper.save(drsArray[0]);
        if (bxiEnabled) {
          RecordSetHelper.saveToDeltaRecordSet(bxiAllocRecords, drsArray[1]);
          helper.table = "RIQ_BXI_ALLOC";
          helper.save(drsArray[1]);
        }

        HashMap foreignValue = new HashMap();

        ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[1];
        String currentSatNum = "";
        record = null;
        Record[] recArray = null;
        Index satIndex = null;
        // The index groups riqDtlRecords by RIQ_NUM, so rows of one RIQ are next to each other in
        // recArray.
        satIndex = new Index(new String[] {"RIQ_NUM"});
        satIndex.build(riqDtlRecords);
        recArray = satIndex.list();
        RecordSet rs1 = new RecordSet();
        // Each RIQ is checked and frozen once, when its group of records ends
        if (recArray.length > 0) {
          // The loop runs one step past the end. At n == length the last group is flushed, and
          // record still holds the last row.
          for (n = 0; n <= recArray.length; n++) {
            if (n < recArray.length) {
              record = recArray[n];
              if (n == 0) {
                currentSatNum = record.getField("RIQ_NUM").getString();
              }
            }
            if (n == recArray.length ||
                !currentSatNum.equals(record.getField("RIQ_NUM").getString())) {
              // The check is repeated against the database: each frozen amount must still fit the
              // RIQ line's unallocated balance. Otherwise the whole call fails.
              stmt.prepare(
                "SELECT A.PROD_ID, A1.PROD_CODE, A.FRZ_QTY, " +
                "B.QTY -$IIF$( B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) " +
                "AS QTY_ACBL " +
                "FROM ((RIQ_DTL_ALLOC A INNER JOIN RIQ_DTL B ON " +
                "(A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM AND " +
                "A.PROD_ID = B.PROD_ID)) " +
                "LEFT OUTER JOIN PRODUCT A1 ON (A.PROD_ID = A1.PROD_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND " +
                "A.RIQ_NUM = :RIQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND " +
                "A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
              stmt.setBigDecimal("UNIT_ID", destUnitId);
              stmt.setBigDecimal("DOC_UNIT_ID", unitId);
              stmt.setString("DOC_NUM", rgaNum);
              stmt.setString("RIQ_NUM", currentSatNum);
              stmt.setString("DOC_TYPE", "RGA");
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
              insufficientProdList.clear();
              for (int j = 0; j < rs1.recordCount(); j++) {
                fieldRecord = rs1.getRecord(j);
                if (fieldRecord.getField("FRZ_QTY").getNumber().compareTo(
                  fieldRecord.getField("QTY_ACBL").getNumber()) > 0) {
                  insufficientProdList.add(fieldRecord.getField("PROD_CODE").
                                           getString());
                }
              }
              if (insufficientProdList.size() > 0) {
                StringBuffer msg = new StringBuffer(resourceBundle.
                  getString("MSG_DEFICIENT_RIA_QUOTA"));
                // Ten codes per line
                for (int j = 0; j < insufficientProdList.size(); j++) {
                  if (j % 10 == 0) {
                    msg.append(System.getProperty("line.separator"));
                  }
                  else {
                    msg.append(", ");
                  }
                  msg.append(insufficientProdList.get(j));
                }
                throw new Exception(msg.toString());
              }
              for (int j = 0; j < rs1.recordCount(); j++) {
                fieldRecord = rs1.getRecord(j);
                // NULL FRZ_QTY counts as 0, so the first freeze sets the value instead of leaving
                // it NULL.
                stmt.prepare(
                  "UPDATE RIQ_DTL SET FRZ_QTY =  $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + " +
                  ":FRZ_QTY WHERE UNIT_ID = :UNIT_ID AND " +
                  "RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");
                stmt.setBigDecimal("UNIT_ID", destUnitId);
                stmt.setString("RIQ_NUM", currentSatNum);
                stmt.setBigDecimal("PROD_ID",
                                   fieldRecord.getField("PROD_ID").getNumber());
                stmt.setBigDecimal("FRZ_QTY",
                                   fieldRecord.getField("FRZ_QTY").getNumber());
                stmt.executeUpdate();
              }
              helper.table = "RIQ_DTL";
              foreignValue.put("UNIT_ID", destUnitId);
              foreignValue.put("RIQ_NUM", currentSatNum);
              helper.foreignKeyValues = foreignValue;
              // Puts the sum of RIQ_DTL.FRZ_QTY for this RIQ into RIQ.TTL_FRZ_QTY.
              aggs[0] = new ResolveHelper.Aggregate(0,
                  "FRZ_QTY", "TTL_FRZ_QTY");
              helper.aggregate(aggs, "RIQ");
            }
            if (n < recArray.length) {
              currentSatNum = record.getField("RIQ_NUM").getString();
            }
          } // for (n = 0; n <= recArray.length; n++)
        } // if (recArray.length > 0)

        // The same satIndex is rebuilt over the box rows, so it runs the same group-per-RIQ flush
        // for RIQ_BXI and TTL_FRZ_BOX.
        satIndex.build(riqBxiRecords);
        recArray = satIndex.list();
        if (bxiEnabled && recArray.length > 0) {
          for (n = 0; n <= recArray.length; n++) {
            if (n < recArray.length) {
              record = recArray[n];
              if (n == 0) {
                currentSatNum = record.getField("RIQ_NUM").getString();
              }
            }
            if (n == recArray.length ||
                !currentSatNum.equals(record.getField("RIQ_NUM").getString())) {
              stmt.prepare(
                "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                "A1.PROD_CLS_CODE, A.FRZ_BOX, B.BOX-$IIF$( B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) " +
                "AS BOX_ACBL " +
                "FROM ((RIQ_BXI_ALLOC A " +
                "INNER JOIN RIQ_BXI B ON " +
                "(A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM AND " +
                "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                "A.EDITION = B.EDITION AND " +
                "A.EGN_STR = B.EGN_STR)) " +
                "LEFT OUTER JOIN PROD_CLS A1 ON (A.PROD_CLS_ID = A1.PROD_CLS_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND " +
                "A.RIQ_NUM = :RIQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND " +
                "A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
              stmt.setBigDecimal("UNIT_ID", destUnitId);
              stmt.setBigDecimal("DOC_UNIT_ID", unitId);
              stmt.setString("DOC_NUM", rgaNum);
              stmt.setString("RIQ_NUM", currentSatNum);
              stmt.setString("DOC_TYPE", "RGA");
              RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
              insufficientProdList.clear();
              for (int j = 0; j < rs1.recordCount(); j++) {
                fieldRecord = rs1.getRecord(j);
                if (fieldRecord.getField("FRZ_BOX").getNumber().compareTo(
                  fieldRecord.getField("BOX_ACBL").getNumber()) > 0) {
                  insufficientProdList.add(fieldRecord.getField("PROD_CLS_CODE").
                      getString());
                }
              }
              if (insufficientProdList.size() > 0) {
                StringBuffer msg = new StringBuffer(resourceBundle.
                  getString("MSG_DEFICIENT_RIA_QUOTA"));
                // Ten codes per line
                for (int j = 0; j < insufficientProdList.size(); j++) {
                  if (j % 10 == 0) {
                    msg.append(System.getProperty("line.separator"));
                  }
                  else {
                    msg.append(", ");
                  }
                  msg.append(insufficientProdList.get(j));
                }
                throw new Exception(msg.toString());
              }
              for (int j = 0; j < rs1.recordCount(); j++) {
                fieldRecord = rs1.getRecord(j);
                stmt.prepare(
                  "UPDATE RIQ_BXI SET FRZ_BOX= $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :FRZ_BOX " +
                  "WHERE UNIT_ID = :UNIT_ID AND " +
                  "RIQ_NUM = :RIQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND " +
                  "COLOR_ID = :COLOR_ID AND " +
                  "EDITION = :EDITION AND EGN_STR = :EGN_STR");
                stmt.setBigDecimal("UNIT_ID", destUnitId);
                stmt.setString("RIQ_NUM", currentSatNum);
                stmt.setBigDecimal("PROD_CLS_ID",
                                   fieldRecord.getField("PROD_CLS_ID").
                                   getNumber());
                stmt.setBigDecimal("COLOR_ID",
                                   fieldRecord.getField("COLOR_ID").getNumber());
                stmt.setString("EDITION",
                               fieldRecord.getField("EDITION").getString());
                stmt.setString("EGN_STR",
                               fieldRecord.getField("EGN_STR").getString());
                stmt.setBigDecimal(
                  "FRZ_BOX", fieldRecord.getField("FRZ_BOX").getNumber());
                stmt.executeUpdate();
              }
              helper.table = "RIQ_BXI";
              foreignValue.put("UNIT_ID", destUnitId);
              foreignValue.put("RIQ_NUM", currentSatNum);
              helper.foreignKeyValues = foreignValue;
              aggs[0] = new ResolveHelper.Aggregate(0,
                  "FRZ_BOX", "TTL_FRZ_BOX");
              helper.aggregate(aggs, "RIQ");
            }
            if (n < recArray.length) {
              currentSatNum = record.getField("RIQ_NUM").getString();
            }
          } // for (n = 0; n <= recArray.length; n++)
        } // if (bxiEnabled && recArray.length > 0)
      }

      SysUserPaHome passkeyHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      /**
       *   检测成功后，如果RIA_AUTO_CHK=T, 则对发往单位的RIA单据作自动检查
       */
      if (destUnitInvoiced) {
        stmt.prepare("SELECT A.RIA_AUTO_CHK, B.UNIT_ID, B.RIA_NUM, B.CHECKED "
                     + "FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) "
                     + "WHERE A.GBA_NUM = :GBA_NUM");
        stmt.setString("GBA_NUM", gbaNum);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
          boolean riaAutoChk = BoolStr.getBoolean(rs.getString("RIA_AUTO_CHK"));
          BigDecimal ownerId = rs.getBigDecimal("UNIT_ID");
          String riaNum = rs.getString("RIA_NUM");
          boolean checked = BoolStr.getBoolean(rs.getString("CHECKED"));
          rs.close();
          if (riaAutoChk && !checked) {
            // Passkey state is saved first, so the finally block revokes only a passkey that this
            // call granted.
            boolean hasPasskey1 = passkeyHome.hasPasskey();
            try {
              passkeyHome.grantPasskey();
              // The RIA is checked under the owning unit's context. The finally block always
              // switches OWNER_ID back to the RGA unit, even when the check fails.
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
              RegulationIncomeApplicationHome home = (RegulationIncomeApplicationHome)
                      WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class);
              if (!home.check(
                  new Object[] {ownerId, riaNum}, null, messageHolder)) {
                throw new RemoteException((String) messageHolder.value);
              }
            }
            finally {
              if (!hasPasskey1) {
                passkeyHome.revokePasskey();
              }
              WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
            }
          }
        }
        else {
          rs.close();
        }
      }

      /**
       *   检测成功后，如果RGA_AUTO_CHK=T, 则对源业务单据作自动检查
       */
      boolean autoChecked;
      boolean isChecked;
      // Reads after the RIA step, so the RGA checked flag matches what the earlier steps left.
      stmt.prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A " +
                   "LEFT OUTER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) " +
                   "WHERE A.GBA_NUM = :GBA_NUM");
      stmt.setString("GBA_NUM", gbaNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      autoChecked = BoolStr.getBoolean(rs.getString("RGA_AUTO_CHK"));
      isChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
      rs.close();
      if (autoChecked && !isChecked) {
        boolean hasPasskey = passkeyHome.hasPasskey();
        try {
          passkeyHome.grantPasskey();
          if (!regulationApplicationHome.check(
              new Object[]{unitId, rgaNum}, null, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
        }
        finally {
          if (!hasPasskey) {
            passkeyHome.revokePasskey();
          }
        }
      }

      /**
       *   所有自动检查完成后，若 GBA PROGRESS=CN 或 CI, 且 RGA CHECKED=T
       *   （有发往单位时 RIA CHECKED 也为 T），则 GBA PROGRESS=CK, EFFECTIVE=T;
       *   否则 GBA PROGRESS=CI, EFFECTIVE=F
       */
      boolean riqChecked;
      boolean riaChecked;
      String progress;
      // Reads the checked flags again after both auto-checks, so their results decide the new
      // PROGRESS.
      stmt.prepare("SELECT A.PROGRESS, B.CHECKED, C.CHECKED AS RIA_CHECKED " +
                   "FROM ((GBA A LEFT OUTER JOIN RGA B ON " +
                   "(A.GBA_NUM = B.GBA_NUM)) " +
                   "LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM )) " +
                   "WHERE A.GBA_NUM = :GBA_NUM");
      stmt.setString("GBA_NUM", gbaNum);
      rs = stmt.executeQuery();
      rs.next();
      riqChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
      riaChecked = BoolStr.getBoolean(rs.getString("RIA_CHECKED"));
      progress = rs.getString("PROGRESS");
      rs.close();

      // Only GBAs in progress CN or CI are moved on. Other states are left as they are.
      if (progress.equals("CN") ||
          progress.equals("CI")) {
        stmt.prepare("UPDATE GBA SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE GBA_NUM = :GBA_NUM");
        stmt.setString("GBA_NUM", gbaNum);
        // A destination RIA is needed only when the destination unit is invoiced.
        if (riqChecked && (!destUnitInvoiced || riaChecked)) {
          stmt.setString("PROGRESS", "CK");
          stmt.setString("EFFECTIVE", "T");
          stmt.executeUpdate();
          // Runs only after PROGRESS is CK. A failure here rolls back the status change too.
          if (!releaseAllocationsAndAutoGenerateOrder(gbaNum, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
        }
        else {
          stmt.setString("PROGRESS", "CI");
          stmt.setString("EFFECTIVE", "F");
          stmt.executeUpdate();
        }
      }

      // The statement is closed only on the success path.
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

}

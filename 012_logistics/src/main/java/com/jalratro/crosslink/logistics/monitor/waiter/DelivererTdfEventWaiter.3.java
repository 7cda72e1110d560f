package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.DelivererTdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class DelivererTdfEventWaiter implements DelivererTdfEventHome {
  private static final ResourceBundle bundle = ResourceBundle
      .getBundle(new StringBuilder(String.valueOf(DelivererTdfEventWaiter.class
          .getPackage().getName())).append(".Res").toString());

  // Settles a transit difference event: builds and posts the delivery,
  // receipt and adjustment notes for the difference and marks the event
  // as processed.
  public boolean process(Object key, Object options,
      VariantHolder<Object> result, VariantHolder<String> error) {
    try {
      SysUserPaHome modPaHome = (SysUserPaHome)WaiterFactory
          .getWaiter(SysUserPaHome.class);
      BigDecimal unitId = (BigDecimal)((Object[])key)[0];
      String docType = (String)((Object[])key)[1];
      String docNum = (String)((Object[])key)[2];
      String remarks = MessageFormat
          .format(
              bundle.getString("MSG_TRANSIT_DIFFERENCE_PROCESSING"),
              ((SysCodeHome)WaiterFactory
                  .getWaiter(SysCodeHome.class)).getCodeDescription(
                  "DOC_TYPE", docType), unitId.toString(), docNum);
      String tdfStlMthd = (String)((HashMap<?, ?>)options)
          .get("TDF_STL_MTHD");
      BigDecimal handlerId = (BigDecimal)WaiterFactory.getSession()
          .getContext().getTopic("USER_ID");
      Date handleTime = ((SysInformationHome)WaiterFactory
          .getWaiter(SysInformationHome.class)).now();
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());

      statement
          .prepare("UPDATE TRAN_DIFF_EVT SET PROGRESS = :NEW_PROGRESS, TDF_STL_MTHD = :NEW_TDF_STL_MTHD, HDLR_ID = :NEW_HDLR_ID, HDL_TIME = :NEW_HDL_TIME "
              + "WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM AND PROGRESS = :PROGRESS AND RSP_UNIT = :RSP_UNIT");
      statement.setString("NEW_PROGRESS", "PR");
      statement.setString("NEW_TDF_STL_MTHD", tdfStlMthd);
      statement.setBigDecimal("NEW_HDLR_ID", handlerId);
      statement.setTimestamp("NEW_HDL_TIME", new Timestamp(handleTime
          .getTime()));
      statement.setBigDecimal("DELIV_UNIT_ID", unitId);
      statement.setString("DELIV_DOC_TYPE", docType);
      statement.setString("DELIV_DOC_NUM", docNum);
      statement.setString("PROGRESS", "CK");
      statement.setString("RSP_UNIT", "D");
      // The update doubles as a guard: only an event still in progress "CK" whose responsible side
      // is "D" moves to "PR". Zero rows means the event is gone, already handled or not the
      // deliverer's, so we stop before any note is built.
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel
            .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_PROCESSED"),
            DataModel.getDefault().getCaption("TRAN_DIFF_EVT"), docNum));
      }

      BigDecimal ownWarehId = null;

      statement
          .prepare("SELECT DELIV_WAREH_ID FROM TRAN_DIFF_EVT WHERE DELIV_UNIT_ID = :DELIV_UNIT_ID AND DELIV_DOC_TYPE = :DELIV_DOC_TYPE AND DELIV_DOC_NUM = :DELIV_DOC_NUM");
      statement.setBigDecimal("DELIV_UNIT_ID", unitId);
      statement.setString("DELIV_DOC_TYPE", docType);
      statement.setString("DELIV_DOC_NUM", docNum);

      ResultSet resultSet = statement.executeQuery();

      // next() is not checked because the update above just matched this same key, so the row is
      // expected to exist within this transaction.
      resultSet.next();
      ownWarehId = resultSet.getBigDecimal("DELIV_WAREH_ID");
      resultSet.close();
      statement.close();

      // The passkey is granted only for the document calls below. The prior state is saved so the
      // finally block revokes it only if this call granted it.
      boolean hasPasskey = modPaHome.hasPasskey();

      try {
        modPaHome.grantPasskey();

        BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession()
            .getContext().getTopic("OWNER_ID");
        VariantHolder structureHolder = new VariantHolder();

        structureHolder.value = new RecordSet[] { new RecordSet(),
            new RecordSet(), new RecordSet(), new RecordSet() };

        GoodsDeliveryNoteHome gdnHome = (GoodsDeliveryNoteHome)WaiterFactory
            .getWaiter(GoodsDeliveryNoteHome.class);

        if (!gdnHome.getStructure(structureHolder, error)) {
          throw new Exception((String)error.value);
        }

        RecordSet gdnHeaderRS = ((RecordSet[])structureHolder.value)[0];
        RecordSet gdnItemRS = ((RecordSet[])structureHolder.value)[1];
        RecordSet gdnBoxRS = ((RecordSet[])structureHolder.value)[2];
        RecordSet gdnExtraRS = ((RecordSet[])structureHolder.value)[3];
        // These empty clones of the delivery note layout gather lines for the second delivery
        // note, the one issued by the pre-document's counterparty. They are filled only when
        // hasPreDoc is true and stay empty otherwise.
        RecordSet[] rsa = new RecordSet[] {
            (RecordSet)gdnHeaderRS.clone(),
            (RecordSet)gdnItemRS.clone(), (RecordSet)gdnBoxRS.clone(),
            (RecordSet)gdnExtraRS.clone() };
        // Fields keyed to null are the ones this note sets itself, or leaves to the note service,
        // instead of taking them from the source header. A non-null value names the source field
        // to read for the keyed field.
        HashMap copyMap = new HashMap();

        copyMap.put("DOC_DATE", null);
        copyMap.put("FSCL_UNIT_ID", null);
        copyMap.put("RCV_FSCL_UNIT_ID", null);
        copyMap.put("PROGRESS", null);
        copyMap.put("EFFECTIVE", null);
        copyMap.put("SUSPENDED", null);
        copyMap.put("CANCELLED", null);
        copyMap.put("SRC_DOC_UNIT_ID", null);
        copyMap.put("SRC_DOC_NUM", null);
        copyMap.put("TRAN_UNIT_ID", null);

        // The source document is read through the home named for its type, so docType must be one
        // that DocIntf can resolve to a class.
        Object[] srcDocKey = { unitId, docNum };
        EntityMonoReadable monoReadable = (EntityMonoReadable)WaiterFactory
            .getWaiter(Class.forName(DocIntf.getHome(docType)));

        structureHolder.value = new RecordSet[] { new RecordSet(),
            new RecordSet(), new RecordSet(), new RecordSet() };
        if (!monoReadable.get(srcDocKey, structureHolder, error)) {
          throw new Exception((String)error.value);
        }

        RecordSet headerRS = ((RecordSet[])structureHolder.value)[0];
        RecordSet itemRS = ((RecordSet[])structureHolder.value)[1];
        RecordSet boxRS = ((RecordSet[])structureHolder.value)[2];
        boolean hasPreDoc = false;
        BigDecimal refVenderId = null;
        BigDecimal refWarehId = null;
        BigDecimal tranUnitId = null;
        Object[] preDocKey = null;
        Record destHeaderRecord = gdnHeaderRS.append();

        // Each branch maps the source header onto the delivery note header and sets the delivery
        // modes. A transit unit, when present, becomes the receiver and the receiving warehouse is
        // left out. Without one, the buyer or vendor side of the source document is the receiver.
        if (docType.equals("SLC")) {
          if (!headerRS.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
            copyMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
            copyMap.put("RCV_WAREH_ID", null);
          } else {
            copyMap.put("RCV_UNIT_ID", "VENDEE_ID");
            copyMap.put("RCV_WAREH_ID", "VDE_WAREH_ID");
          }

          copyMap.put("BRDG_MODE", "SL_BRDG_MODE");

          boolean isCms = BoolStr.getBoolean(headerRS.getRecord(0)
              .getField("IS_CMS").getString());

          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString(
              (isCms) ? "CMSL" : "SELL");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString(
              (isCms) ? "TRAN" : "SELL");
          destHeaderRecord.post();

          String pscNum = headerRS.getRecord(0).getField("ST_PSC_NUM")
              .getString();

          // A non-blank upstream document number means the goods came through an earlier document.
          // In that case a receipt and a second delivery are also posted further down, between the
          // upstream counterparty and the owner.
          if ((pscNum != null) && (pscNum.trim().length() > 0)) {
            hasPreDoc = true;

            statement
                .prepare("SELECT P.VENDER_ID, P.VDR_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLC_NUM "
                    + "FROM (PSC P INNER JOIN SLC S ON (P.PSC_NUM = S.PSC_NUM)) "
                    + "WHERE P.PSC_NUM = :DOC_NUM");
            statement.setString("DOC_NUM", pscNum);

            ResultSet rs = statement.executeQuery();
            BigDecimal refUnitId = null;
            String refDocNum = null;

            if (rs.next()) {
              refVenderId = rs.getBigDecimal("VENDER_ID");
              refWarehId = rs.getBigDecimal("VDR_WAREH_ID");
              tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
              refUnitId = rs.getBigDecimal("UNIT_ID");
              refDocNum = rs.getString("SLC_NUM");
              preDocKey = new Object[] { refUnitId, refDocNum };
            }
            rs.close();
            // When the upstream document gives no warehouse, fall back to the warehouse of the
            // newest effective "D" stock record written for that document. Only the first row, the
            // latest by OP_TIME, is used.
            if (refWarehId == null) {
              statement
                  .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
              statement.setBigDecimal("SRC_DOC_UNIT_ID", refUnitId);
              statement.setString("SRC_DOC_TYPE", "SLC");
              statement.setString("SRC_DOC_NUM", refDocNum);
              statement.setString("DR_TYPE", "D");
              statement.setString("EFFECTIVE", "T");
              rs = statement.executeQuery();
              if (rs.next()) {
                refWarehId = rs.getBigDecimal("WAREH_ID");
              }
              rs.close();
            }
          }

          // The map is cleared so item lines copy every matching field. Header-only exclusions
          // must not apply to lines.
          copyMap.clear();

          for (int i = 0; i < itemRS.recordCount(); i++) {
            // The difference is received minus delivered, for example 8 received against 10
            // delivered gives -2. Every line with a non-zero difference, of either sign, becomes a
            // line of the settling note.
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            // Comparing through BigDecimal treats 0.0 and -0.0 alike, so lines with no difference
            // are skipped.
            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));

              // Rounding mode 4 is half-up to two places. For example, a final price of 12.5 times
              // a qty of -3 gives -37.50.
              BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
                  .getDouble()
                  * qty).setScale(2, 4);

              destItemRecord.getField("VAL").setNumber(val);
              // The value is tax-inclusive, so tax is taken out of it as val / (1 + rate) * rate.
              // For example, 113.00 at rate 0.13 gives 13.00. A zero value skips the division and
              // yields zero tax.
              destItemRecord
                  .getField("TAX")
                  .setNumber(
                      (val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                          : new BigDecimal(val.doubleValue()
                              / (1 + destItemRecord.getField("TAX_RATE")
                                  .getDouble())
                              * destItemRecord.getField("TAX_RATE")
                                  .getDouble()).setScale(2, 4));
              // Market value follows the same rule as VAL but uses the source line's
              // MK_UNIT_PRICE.
              destItemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "MK_UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.post();

              // The line is kept with its recomputed qty so the upstream note carries the same
              // quantities. Prices are replaced later from the upstream document.
              if (hasPreDoc) {
                Record itemRecord_ = rsa[1].append();

                itemRecord_.copyFrom(destItemRecord, copyMap);
                itemRecord_.post();
              }
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              // LINE_NUM comes from the source position, not the output count, so numbers skip
              // where zero-difference boxes were dropped. Rows 1 and 3 kept give line numbers 1
              // and 3.
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
              if (hasPreDoc) {
                Record boxRecord_ = rsa[2].append();

                boxRecord_.copyFrom(destBoxRecord, copyMap);
                boxRecord_.post();
              }
            }
          }
        } else if (docType.equals("SLO")) {
          if (!headerRS.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
            copyMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
            copyMap.put("RCV_WAREH_ID", null);
          } else {
            // Unlike the SLC branch, no receiving warehouse is mapped here when there is no
            // transit unit.
            copyMap.put("RCV_UNIT_ID", "VENDEE_ID");
          }
          copyMap.put("BRDG_MODE", "SL_BRDG_MODE");

          boolean isCms = BoolStr.getBoolean(headerRS.getRecord(0)
              .getField("IS_CMS").getString());

          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString(
              (isCms) ? "CMSL" : "SELL");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString(
              (isCms) ? "TRAN" : "SELL");
          destHeaderRecord.post();

          String psoNum = headerRS.getRecord(0).getField("ST_PSO_NUM")
              .getString();

          if ((psoNum != null) && (psoNum.trim().length() > 0)) {
            hasPreDoc = true;

            // The upstream vendor comes from the PSC, but the warehouse is the delivering
            // warehouse on the PSO itself.
            statement
                .prepare("SELECT P.VENDER_ID, O.DELIV_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.SLO_NUM "
                    + "FROM ((PSO O INNER JOIN PSC P ON (P.PSC_NUM = O.PSC_NUM)) "
                    + " INNER JOIN SLO S ON (O.PSO_NUM = S.PSO_NUM)) "
                    + "WHERE O.PSO_NUM = :DOC_NUM");
            statement.setString("DOC_NUM", psoNum);

            ResultSet rs = statement.executeQuery();
            BigDecimal refUnitId = null;
            String refDocNum = null;

            if (rs.next()) {
              refVenderId = rs.getBigDecimal("VENDER_ID");
              refWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
              tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
              refUnitId = rs.getBigDecimal("UNIT_ID");
              refDocNum = rs.getString("SLO_NUM");
              preDocKey = new Object[] { refUnitId, refDocNum };
            }
            rs.close();
            if (refWarehId == null) {
              statement
                  .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
              statement.setBigDecimal("SRC_DOC_UNIT_ID", refUnitId);
              statement.setString("SRC_DOC_TYPE", "SLO");
              statement.setString("SRC_DOC_NUM", refDocNum);
              statement.setString("DR_TYPE", "D");
              statement.setString("EFFECTIVE", "T");
              rs = statement.executeQuery();
              if (rs.next()) {
                refWarehId = rs.getBigDecimal("WAREH_ID");
              }
              rs.close();
            }
          }

          copyMap.clear();

          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));

              BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
                  .getDouble()
                  * qty).setScale(2, 4);

              destItemRecord.getField("VAL").setNumber(val);
              destItemRecord
                  .getField("TAX")
                  .setNumber(
                      (val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                          : new BigDecimal(val.doubleValue()
                              / (1 + destItemRecord.getField("TAX_RATE")
                                  .getDouble())
                              * destItemRecord.getField("TAX_RATE")
                                  .getDouble()).setScale(2, 4));
              destItemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "MK_UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.post();

              if (hasPreDoc) {
                Record itemRecord_ = rsa[1].append();

                itemRecord_.copyFrom(destItemRecord, copyMap);
                itemRecord_.post();
              }
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
              if (hasPreDoc) {
                Record boxRecord_ = rsa[2].append();

                boxRecord_.copyFrom(destBoxRecord, copyMap);
                boxRecord_.post();
              }
            }
          }
        } else if (docType.equals("PRC")) {
          if (!headerRS.getRecord(0).getField("TRAN_UNIT_ID").isNull()) {
            copyMap.put("RCV_UNIT_ID", "TRAN_UNIT_ID");
            copyMap.put("RCV_WAREH_ID", null);
          } else {
            copyMap.put("RCV_UNIT_ID", "VENDER_ID");
            copyMap.put("RCV_WAREH_ID", "VDR_WAREH_ID");
          }
          copyMap.put("BRDG_MODE", "PR_BRDG_MODE");

          boolean isCms = BoolStr.getBoolean(headerRS.getRecord(0)
              .getField("IS_CMS").getString());

          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString(
              (isCms) ? "CDPR" : "PURT");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString(
              (isCms) ? "TRAN" : "PURT");
          destHeaderRecord.post();

          String rtcNum = headerRS.getRecord(0).getField("ST_RTC_NUM")
              .getString();

          if ((rtcNum != null) && (rtcNum.trim().length() > 0)) {
            hasPreDoc = true;

            // For returns the roles reverse: the upstream counterparty is the buyer side of the
            // RTC, so its VENDEE_ID and VDE_WAREH_ID fill the same variables the sales branches
            // fill from the vendor side.
            statement
                .prepare("SELECT P.VENDEE_ID, P.VDE_WAREH_ID, P.TRAN_UNIT_ID, S.UNIT_ID, S.PRC_NUM "
                    + "FROM (RTC P INNER JOIN PRC S ON (P.RTC_NUM = S.RTC_NUM)) "
                    + "WHERE P.RTC_NUM = :DOC_NUM");
            statement.setString("DOC_NUM", rtcNum);

            ResultSet rs = statement.executeQuery();
            BigDecimal refUnitId = null;
            String refDocNum = null;

            if (rs.next()) {
              refVenderId = rs.getBigDecimal("VENDEE_ID");
              refWarehId = rs.getBigDecimal("VDE_WAREH_ID");
              tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
              refUnitId = rs.getBigDecimal("UNIT_ID");
              refDocNum = rs.getString("PRC_NUM");
              preDocKey = new Object[] { refUnitId, refDocNum };
            }
            rs.close();
            if (refWarehId == null) {
              statement
                  .prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ORDER BY OP_TIME DESC");
              statement.setBigDecimal("SRC_DOC_UNIT_ID", refUnitId);
              statement.setString("SRC_DOC_TYPE", "PRC");
              statement.setString("SRC_DOC_NUM", refDocNum);
              statement.setString("DR_TYPE", "D");
              statement.setString("EFFECTIVE", "T");
              rs = statement.executeQuery();
              if (rs.next()) {
                refWarehId = rs.getBigDecimal("WAREH_ID");
              }
              rs.close();
            }
          }

          copyMap.clear();

          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));

              BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
                  .getDouble()
                  * qty).setScale(2, 4);

              destItemRecord.getField("VAL").setNumber(val);
              destItemRecord
                  .getField("TAX")
                  .setNumber(
                      (val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                          : new BigDecimal(val.doubleValue()
                              / (1 + destItemRecord.getField("TAX_RATE")
                                  .getDouble())
                              * destItemRecord.getField("TAX_RATE")
                                  .getDouble()).setScale(2, 4));
              destItemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "MK_UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.post();

              if (hasPreDoc) {
                Record itemRecord_ = rsa[1].append();

                itemRecord_.copyFrom(destItemRecord, copyMap);
                itemRecord_.post();
              }
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
              if (hasPreDoc) {
                Record boxRecord_ = rsa[2].append();

                boxRecord_.copyFrom(destBoxRecord, copyMap);
                boxRecord_.post();
              }
            }
          }
        } else if (docType.equals("CPR")) {
          // CPR has no upstream document and no market value. Its lines carry zero tax rate and
          // zero tax, and VAL is simply price times difference.
          copyMap.put("RCV_UNIT_ID", "VENDEE_ID");
          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString("PRES");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString("PRES");
          destHeaderRecord.post();
          copyMap.clear();
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("VAL").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "FNL_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord
                  .getField("TAX_RATE")
                  .setNumber(BigDecimal.ZERO);
              destItemRecord.getField("TAX").setNumber(BigDecimal.ZERO);
              destItemRecord.post();
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
            }
          }
        } else if (docType.equals("IBC")) {
          // Internal document types deliver back to the document's own unit. None of these
          // branches sets hasPreDoc, so only the single delivery note is posted.
          copyMap.put("RCV_UNIT_ID", "UNIT_ID");
          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString("ITOD");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
          destHeaderRecord.post();
          copyMap.clear();
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));

              BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
                  .getDouble()
                  * qty).setScale(2, 4);

              destItemRecord.getField("VAL").setNumber(val);
              destItemRecord
                  .getField("TAX")
                  .setNumber(
                      (val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                          : new BigDecimal(val.doubleValue()
                              / (1 + destItemRecord.getField("TAX_RATE")
                                  .getDouble())
                              * destItemRecord.getField("TAX_RATE")
                                  .getDouble()).setScale(2, 4));
              destItemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "MK_UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.post();
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
            }
          }
        } else if (docType.equals("IBO")) {
          copyMap.put("RCV_UNIT_ID", "UNIT_ID");
          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString("ITOD");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
          destHeaderRecord.post();
          copyMap.clear();
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));

              BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
                  .getDouble()
                  * qty).setScale(2, 4);

              destItemRecord.getField("VAL").setNumber(val);
              destItemRecord
                  .getField("TAX")
                  .setNumber(
                      (val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                          : new BigDecimal(val.doubleValue()
                              / (1 + destItemRecord.getField("TAX_RATE")
                                  .getDouble())
                              * destItemRecord.getField("TAX_RATE")
                                  .getDouble()).setScale(2, 4));
              destItemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "MK_UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.post();
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
            }
          }
        } else if (docType.equals("IRC")) {
          copyMap.put("RCV_UNIT_ID", "UNIT_ID");
          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString("ITRT");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
          destHeaderRecord.post();
          copyMap.clear();
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));

              BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
                  .getDouble()
                  * qty).setScale(2, 4);

              destItemRecord.getField("VAL").setNumber(val);
              destItemRecord
                  .getField("TAX")
                  .setNumber(
                      (val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                          : new BigDecimal(val.doubleValue()
                              / (1 + destItemRecord.getField("TAX_RATE")
                                  .getDouble())
                              * destItemRecord.getField("TAX_RATE")
                                  .getDouble()).setScale(2, 4));
              destItemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "MK_UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.post();
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
            }
          }
        } else if (docType.equals("TFN")) {
          copyMap.put("RCV_UNIT_ID", "UNIT_ID");
          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString("TRAN");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString("TRAN");
          destHeaderRecord.post();
          copyMap.clear();
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));

              BigDecimal val = new BigDecimal(destItemRecord.getField("FNL_PRICE")
                  .getDouble()
                  * qty).setScale(2, 4);

              destItemRecord.getField("VAL").setNumber(val);
              destItemRecord
                  .getField("TAX")
                  .setNumber(
                      (val.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                          : new BigDecimal(val.doubleValue()
                              / (1 + destItemRecord.getField("TAX_RATE")
                                  .getDouble())
                              * destItemRecord.getField("TAX_RATE")
                                  .getDouble()).setScale(2, 4));
              destItemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "MK_UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.post();
            }
          }
          copyMap.clear();
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = gdnBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              destBoxRecord.getField("EXPD_BOX").setNumber(
                  BigDecimal.valueOf(qty));
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              destBoxRecord.post();
            }
          }
        } else if (docType.equals("MRQ")) {
          // MRQ keeps the initial header exclusions in copyMap. Only items are settled: boxes are
          // ignored and BXI_ENABLED is set to "F".
          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString("MTAP");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString("MTAP");
          destHeaderRecord.getField("BXI_ENABLED").setString("F");
          destHeaderRecord.post();
          copyMap.clear();
          // Material lines have no final price, so FNL_PRICE is filled from UNIT_PRICE. They are
          // entered undiscounted (rate 1) and untaxed.
          copyMap.put("FNL_PRICE", "UNIT_PRICE");
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("VAL").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.getField("DISC_RATE").setNumber(
                  BigDecimal.ONE);
              destItemRecord.getField("TAX_RATE").setNumber(
                  BigDecimal.ZERO);
              destItemRecord.getField("TAX").setNumber(BigDecimal.ZERO);
              destItemRecord.post();
            }
          }
        } else if (docType.equals("MGB")) {
          destHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);
          destHeaderRecord.getField("DELIV_MODE").setString("MTGB");
          destHeaderRecord.getField("FSCL_DELIV_MODE").setString("MTGB");
          destHeaderRecord.getField("BXI_ENABLED").setString("F");
          destHeaderRecord.post();
          copyMap.clear();
          // Same item mapping as MRQ: FNL_PRICE from UNIT_PRICE, discount rate 1, no tax.
          copyMap.put("FNL_PRICE", "UNIT_PRICE");
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = gdnItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("EXPD_QTY").setNumber(
                  BigDecimal.valueOf(qty));
              destItemRecord.getField("VAL").setNumber(
                  new BigDecimal(itemRS.getRecord(i).getField(
                      "UNIT_PRICE").getDouble()
                      * qty).setScale(2, 4));
              destItemRecord.getField("DISC_RATE").setNumber(
                  BigDecimal.ONE);
              destItemRecord.getField("TAX_RATE").setNumber(
                  BigDecimal.ZERO);
              destItemRecord.getField("TAX").setNumber(BigDecimal.ZERO);
              destItemRecord.post();
            }
          }
        }

        // These header settings apply to every document type. The note is owned by the session
        // owner and shipped from the event's deliverer warehouse. Boxing, picking, rechecking,
        // vehicle and consignment steps are all switched off.
        destHeaderRecord.getField("UNIT_ID").setNumber(ownerId);
        destHeaderRecord.getField("WAREH_ID").setNumber(ownWarehId);
        destHeaderRecord.getField("BOX_SCHD").setString("F");
        destHeaderRecord.getField("BOX_REQD").setString("F");
        destHeaderRecord.getField("PICK_REQD").setString("F");
        destHeaderRecord.getField("RCK_REQD").setString("F");
        destHeaderRecord.getField("INST_STL").setString("F");
        destHeaderRecord.getField("FSCL_DATE_APTD").setString("F");
        destHeaderRecord.getField("VEH_REQD").setString("F");
        destHeaderRecord.getField("CNSN_REQD").setString("F");
        destHeaderRecord.getField("SRC_DOC_TYPE").setString("*");
        // A warehouse id equal to the owner id is treated as having no locations. Otherwise the
        // warehouse's own location setting and its delivery location are used.
        if (ownWarehId.compareTo(ownerId) == 0) {
          destHeaderRecord.getField("LOC_ADOPTED").setString("F");
        } else {
          statement
              .prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID, BST_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
          statement.setBigDecimal("WAREH_ID", ownWarehId);

          ResultSet rs = statement.executeQuery();

          if (rs.next()) {
            destHeaderRecord.getField("LOC_ADOPTED").setString(
                rs.getString("LOC_ADOPTED"));
            destHeaderRecord.getField("LOC_ID").setNumber(
                rs.getBigDecimal("DELIV_LOC_ID"));
          }
        }
        destHeaderRecord.getField("IS_REV").setString("F");
        destHeaderRecord.getField("REMARKS").setString(remarks);
        // The record is posted again because the fields above were changed after the branch posted
        // it.
        destHeaderRecord.post();

        DeltaRecordSet[] gdn_ = { new DeltaRecordSet(),
            new DeltaRecordSet(), new DeltaRecordSet(),
            new DeltaRecordSet() };

        // Each of the four record sets becomes a delta, in layout order header, items, boxes,
        // extra, which is the order add() expects.
        RecordSetHelper.saveToDeltaRecordSet((RecordSet)gdnHeaderRS,
            gdn_[0]);
        RecordSetHelper.saveToDeltaRecordSet((RecordSet)gdnItemRS,
            gdn_[1]);
        RecordSetHelper.saveToDeltaRecordSet((RecordSet)gdnBoxRS,
            gdn_[2]);
        RecordSetHelper.saveToDeltaRecordSet((RecordSet)gdnExtraRS,
            gdn_[3]);

        VariantHolder option = new VariantHolder();
        VariantHolder key_ = new VariantHolder();

        // The note is added, then confirmed, then delivered. Each step needs the key returned by
        // add(). Any failure throws, which rolls back the whole settlement.
        if (!gdnHome.add(null, gdn_, key_, option, error)) {
          throw new Exception((String)error.value);
        }
        if (!gdnHome.confirm(key_.value, null, error)) {
          throw new Exception((String)error.value);
        }
        if (!gdnHome.deliver(key_.value, null, error)) {
          throw new Exception((String)error.value);
        }

        if (hasPreDoc) {
          RecordSet[] preDocs = new RecordSet[4];

          preDocs[0] = new TransientRecordSet();
          preDocs[1] = new TransientRecordSet();
          structureHolder.value = preDocs;
          // The upstream document is read with the same home as the source document, so it must be
          // of the same type.
          if (!monoReadable.get(preDocKey, structureHolder, error)) {
            throw new Exception((String)error.value);
          }

          // For the second pair of notes the consignment flag comes from the upstream document,
          // not the source document.
          boolean isCms = BoolStr.getBoolean(((RecordSet[])structureHolder.value)[0]
              .getRecord(0).getField("IS_CMS").getString());
          RecordSet refItemRS = ((RecordSet[])structureHolder.value)[1];

          for (int i = 0; i < rsa[1].recordCount(); i++) {
            Record itemRecord = rsa[1].getRecord(i);
            // Only the first line with the same PROD_ID is used. Lines with no match keep the
            // prices copied from the source document.
            int index = refItemRS.locate(0, "PROD_ID", itemRecord
                .getField("PROD_ID").getNumber(), 0);

            if (index >= 0) {
              itemRecord.getField("UNIT_PRICE").setNumber(
                  refItemRS.getRecord(index).getField("UNIT_PRICE")
                      .getNumber());
              itemRecord.getField("DISC_RATE").setNumber(
                  refItemRS.getRecord(index).getField("DISC_RATE")
                      .getNumber());
              itemRecord.getField("FNL_PRICE").setNumber(
                  refItemRS.getRecord(index).getField("FNL_PRICE")
                      .getNumber());
              itemRecord.getField("TAX_RATE").setNumber(
                  refItemRS.getRecord(index).getField("TAX_RATE")
                      .getNumber());
              itemRecord.getField("MK_UNIT_PRICE").setNumber(
                  refItemRS.getRecord(index).getField("MK_UNIT_PRICE")
                      .getNumber());
              // Values are recomputed from the upstream prices with the same half-up, two-place
              // rule. Tax here is not guarded for a zero value.
              itemRecord.getField("VAL").setNumber(
                  new BigDecimal(itemRecord.getField("FNL_PRICE")
                      .getDouble()
                      * itemRecord.getField("QTY").getDouble())
                      .setScale(2, 4));
              itemRecord.getField("TAX").setNumber(
                  new BigDecimal(itemRecord.getField("VAL").getDouble()
                      / (1 + itemRecord.getField("TAX_RATE").getDouble())
                      * itemRecord.getField("TAX_RATE").getDouble())
                      .setScale(2, 4));
              itemRecord.getField("MKV").setNumber(
                  new BigDecimal(itemRecord.getField("MK_UNIT_PRICE")
                      .getDouble()
                      * itemRecord.getField("QTY").getDouble())
                      .setScale(2, 4));
              itemRecord.post();
            }
          }

          Record receiptHeaderRecord = rsa[0].append();

          // The upstream delivery note starts from the owner's note header and is then turned
          // around, so the upstream counterparty delivers to the owner.
          receiptHeaderRecord.copyFrom(destHeaderRecord, null);
          // The same rule as the owner's header: equal warehouse and unit ids mean no locations
          // are used.
          if (refWarehId.compareTo(refVenderId) == 0) {
            receiptHeaderRecord.getField("LOC_ADOPTED").setString("F");
          } else {
            statement
                .prepare("SELECT LOC_ADOPTED, DELIV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
            statement.setBigDecimal("WAREH_ID", refWarehId);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
              receiptHeaderRecord.getField("LOC_ADOPTED").setString(
                  rs.getString("LOC_ADOPTED"));
              receiptHeaderRecord.getField("LOC_ID").setNumber(
                  rs.getBigDecimal("DELIV_LOC_ID"));
            }
          }
          receiptHeaderRecord.getField("UNIT_ID").setNumber(refVenderId);
          receiptHeaderRecord.getField("WAREH_ID").setNumber(refWarehId);
          receiptHeaderRecord.getField("RCV_UNIT_ID")
              .setNumber(ownerId);
          receiptHeaderRecord.getField("RCV_WAREH_ID").setNumber(
              ownWarehId);
          receiptHeaderRecord.getField("TRAN_UNIT_ID").setNumber(
              tranUnitId);
          // Only SLC, SLO and PRC reach here, since only they set hasPreDoc.
          if ((docType.equals("SLC")) || (docType.equals("SLO"))) {
            receiptHeaderRecord.getField("DELIV_MODE")
                .setString((isCms) ? "CMSL" : "SELL");
            receiptHeaderRecord.getField("FSCL_DELIV_MODE").setString(
                (isCms) ? "TRAN" : "SELL");
          } else if (docType.equals("PRC")) {
            receiptHeaderRecord.getField("DELIV_MODE").setString(
                (isCms) ? "CDPR" : "PURT");
            receiptHeaderRecord.getField("FSCL_DELIV_MODE").setString(
                (isCms) ? "TRAN" : "PURT");
          }
          receiptHeaderRecord.post();

          VariantHolder structureHolder_ = new VariantHolder();

          structureHolder.value = new RecordSet[] { new RecordSet(),
              new RecordSet(), new RecordSet(), new RecordSet() };

          GoodsReceiptNoteHome grnHome = (GoodsReceiptNoteHome)WaiterFactory
              .getWaiter(GoodsReceiptNoteHome.class);

          if (!grnHome.getStructure(structureHolder_, error)) {
            throw new Exception((String)error.value);
          }

          // The receipt layout comes from the receipt note service. The receipt is the owner's
          // side of the upstream delivery.
          RecordSet[] rsa_ = (RecordSet[])structureHolder_.value;
          Record headerRecord_ = rsa_[0].append();

          headerRecord_.copyFrom(destHeaderRecord, null);
          // The receipt takes the warehouse's receiving location, while the delivery notes take
          // the delivering location.
          if (ownWarehId.compareTo(ownerId) == 0) {
            headerRecord_.getField("LOC_ADOPTED").setString("F");
          } else {
            statement
                .prepare("SELECT LOC_ADOPTED, RCV_LOC_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID");
            statement.setBigDecimal("WAREH_ID", ownWarehId);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
              headerRecord_.getField("LOC_ADOPTED").setString(
                  rs.getString("LOC_ADOPTED"));
              headerRecord_.getField("LOC_ID").setNumber(
                  rs.getBigDecimal("RCV_LOC_ID"));
            }
          }
          headerRecord_.getField("UNIT_ID").setNumber(ownerId);
          headerRecord_.getField("WAREH_ID").setNumber(ownWarehId);
          headerRecord_.getField("DELIV_UNIT_ID").setNumber(refVenderId);
          headerRecord_.getField("DELIV_WAREH_ID").setNumber(refWarehId);
          headerRecord_.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
          headerRecord_.getField("ACPT_REQD").setString("F");
          headerRecord_.getField("PA_REQD").setString("F");
          // The receipt modes mirror the delivery modes. A sale is received as a purchase and a
          // purchase return as a sales return, with "TRAN" for the fiscal mode under consignment.
          if ((docType.equals("SLC")) || (docType.equals("SLO"))) {
            headerRecord_.getField("RCV_MODE").setString(
                (isCms) ? "CDPU" : "PURC");
            headerRecord_.getField("FSCL_RCV_MODE").setString(
                (isCms) ? "TRAN" : "PURC");
          } else if (docType.equals("PRC")) {
            headerRecord_.getField("RCV_MODE").setString(
                (isCms) ? "CMSR" : "SLRT");
            headerRecord_.getField("FSCL_RCV_MODE").setString(
                (isCms) ? "TRAN" : "SLRT");
          }
          headerRecord_.post();
          // Index 0, the header, is skipped because it was built above. Items, boxes and extra
          // rows go over unchanged, so the receipt lines match the upstream delivery lines.
          for (int i = 1; i < rsa.length; i++) {
            for (int j = 0; j < rsa[i].recordCount(); j++) {
              Record record = rsa_[i].append();

              record.copyFrom(rsa[i].getRecord(j), null);
              record.post();
            }
          }

          // For purchase returns the remarks of both new headers get a "{unit;PRC;number}" suffix
          // naming the upstream return document.
          if (docType.equals("PRC")) {
            BigDecimal refUnitId = (BigDecimal)preDocKey[0];
            String refDocNum = (String)preDocKey[1];

            remarks = (new StringBuilder(String.valueOf(remarks)))
                .append("{").append(refUnitId.toString()).append(";")
                .append("PRC").append(";").append(refDocNum)
                .append("}").toString();
            ((RecordSet)rsa[0]).getRecord(0).getField("REMARKS")
                .setString(remarks);
            ((RecordSet)rsa_[0]).getRecord(0).getField("REMARKS")
                .setString(remarks);
          }

          DeltaRecordSet[] grn_ = { new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet() };

          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa_[0],
              grn_[0]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa_[1],
              grn_[1]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa_[2],
              grn_[2]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa_[3],
              grn_[3]);
          key_ = new VariantHolder();
          if (!grnHome.add(null, grn_, key_, null, error)) {
            throw new Exception((String)error.value);
          }
          if (!grnHome.confirm(key_.value, null, error)) {
            throw new Exception((String)error.value);
          }
          // The receipt is posted before the upstream delivery, in the order add, confirm,
          // receive.
          if (!grnHome.receive(key_.value, null, error)) {
            throw new Exception((String)error.value);
          }

          DeltaRecordSet[] gdn_1 = { new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet() };

          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa[0],
              gdn_1[0]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa[1],
              gdn_1[1]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa[2],
              gdn_1[2]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)rsa[3],
              gdn_1[3]);
          key_ = new VariantHolder();
          // The note services take the owner from the session, so OWNER_ID is switched to the
          // upstream counterparty while its delivery note is created. It is set back to the
          // original owner right after.
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", refVenderId);
          if (!gdnHome.add(null, gdn_1, key_, null, error)) {
            throw new Exception((String)error.value);
          }
          if (!gdnHome.confirm(key_.value, null, error)) {
            throw new Exception((String)error.value);
          }
          if (!gdnHome.deliver(key_.value, null, error)) {
            throw new Exception((String)error.value);
          }
          WaiterFactory.getSession().getContext()
              .registerTopic("OWNER_ID", ownerId);
        }
        // "AD" settles the difference by a stock adjustment in the warehouse that holds the
        // difference. That is the upstream warehouse under the upstream owner when there is an
        // upstream document, and the owner's warehouse otherwise.
        if (tdfStlMthd.equals("AD")) {
          BigDecimal warehId;

          if (hasPreDoc) {
            warehId = refWarehId;
            WaiterFactory.getSession().getContext()
                .registerTopic("OWNER_ID", refVenderId);
          } else {
            warehId = ownWarehId;
          }

          VariantHolder structureHolder_ = new VariantHolder();

          structureHolder_.value = new RecordSet[] { new RecordSet(),
              new RecordSet(), new RecordSet(), new RecordSet() };

          StockAdjustmentNoteHome sadHome = (StockAdjustmentNoteHome)WaiterFactory
              .getWaiter(StockAdjustmentNoteHome.class);

          if (!sadHome.getStructure(structureHolder_, error)) {
            throw new Exception((String)error.value);
          }

          RecordSet sadHeaderRS = ((RecordSet[])structureHolder_.value)[0];
          RecordSet sadItemRS = ((RecordSet[])structureHolder_.value)[1];
          RecordSet sadBoxRS = ((RecordSet[])structureHolder_.value)[2];
          RecordSet sadExtraRS = ((RecordSet[])structureHolder_.value)[3];
          Record sadHeaderRecord = sadHeaderRS.append();

          // The unit, fiscal fields and state flags are kept out of the copy from the source
          // header. The note service and the warehouse lookup below supply them.
          copyMap.clear();
          copyMap.put("UNIT_ID", null);
          copyMap.put("FSCL_UNIT_ID", null);
          copyMap.put("DOC_DATE", null);
          copyMap.put("FSCL_DATE", null);
          copyMap.put("PROGRESS", null);
          copyMap.put("EFFECTIVE", null);
          copyMap.put("SUSPENDED", null);
          copyMap.put("CANCELLED", null);

          sadHeaderRecord.getField("WAREH_ID").setNumber(warehId);
          sadHeaderRecord.copyFrom(headerRS.getRecord(0), copyMap);

          WarehouseHome warehouseHome = (WarehouseHome)WaiterFactory
              .getWaiter(WarehouseHome.class);
          VariantHolder warehouseRS = new VariantHolder();

          warehouseRS.value = new RecordSet();
          if (!warehouseHome.get(warehId, warehouseRS, error)) {
            throw new Exception((String)error.value);
          }

          Record warehouseRecord = ((RecordSet)warehouseRS.value)
              .getRecord(0);

          // The fiscal unit and location setting come from the adjustment warehouse, not from the
          // source document.
          sadHeaderRecord.getField("FSCL_UNIT_ID").setNumber(
              warehouseRecord.getField("FSCL_UNIT_ID").getNumber());
          sadHeaderRecord.getField("LOC_ADOPTED").setString(
              warehouseRecord.getField("LOC_ADOPTED").getString());
          sadHeaderRecord.getField("SAD_TYPE").setString("OTH");
          sadHeaderRecord.getField("REMARKS").setString(remarks);
          copyMap.clear();
          copyMap.put("UNIT_ID", null);
          // The adjustment uses the same signed difference per line as the delivery note, received
          // minus delivered.
          for (int i = 0; i < itemRS.recordCount(); i++) {
            double qty = itemRS.getRecord(i).getField("RCV_QTY")
                .getDouble()
                - itemRS.getRecord(i).getField("DELIV_QTY").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destItemRecord = sadItemRS.append();

              destItemRecord.copyFrom(itemRS.getRecord(i), copyMap);
              destItemRecord.getField("QTY").setNumber(
                  BigDecimal.valueOf(qty));
              // In a warehouse with locations, every line goes to the first location the location
              // service lists for it. Otherwise the line uses the unknown id.
              if (sadHeaderRecord.getField("LOC_ADOPTED").getString()
                  .equals("T")) {
                LocationHome locationHome = (LocationHome)WaiterFactory
                    .getWaiter(LocationHome.class);
                VariantHolder locationRS = new VariantHolder();

                locationRS.value = new RecordSet();
                if (!locationHome.list(warehId, null, locationRS,
                    error)) {
                  throw new Exception((String)error.value);
                }

                Record locationRecord = ((RecordSet)locationRS.value)
                    .getRecord(0);

                destItemRecord.getField("LOC_ID").setNumber(
                    locationRecord.getField("LOC_ID").getNumber());
              } else {
                destItemRecord.getField("LOC_ID").setNumber(
                    Global.UNKNOWN_ID);
              }
              destItemRecord.post();
            }
          }
          copyMap.clear();
          copyMap.put("UNIT_ID", null);
          for (int i = 0; i < boxRS.recordCount(); i++) {
            double qty = boxRS.getRecord(i).getField("RCV_BOX")
                .getDouble()
                - boxRS.getRecord(i).getField("DELIV_BOX").getDouble();

            if (BigDecimal.valueOf(qty).compareTo(BigDecimal.ZERO) != 0) {
              Record destBoxRecord = sadBoxRS.append();

              destBoxRecord.copyFrom(boxRS.getRecord(i), copyMap);
              destBoxRecord.getField("BOX")
                  .setNumber(BigDecimal.valueOf(qty));
              // As in the delivery note, line numbers follow the source box positions.
              destBoxRecord.getField("LINE_NUM").setNumber(
                  new BigDecimal(i + 1));
              if (sadHeaderRecord.getField("LOC_ADOPTED").getString()
                  .equals("T")) {
                LocationHome locationHome = (LocationHome)WaiterFactory
                    .getWaiter(LocationHome.class);
                VariantHolder locationRS = new VariantHolder();

                locationRS.value = new RecordSet();
                if (!locationHome.list(warehId, null, locationRS,
                    error)) {
                  throw new Exception((String)error.value);
                }

                Record locationRecord = ((RecordSet)locationRS.value)
                    .getRecord(0);

                destBoxRecord.getField("LOC_ID").setNumber(
                    locationRecord.getField("LOC_ID").getNumber());
              } else {
                destBoxRecord.getField("LOC_ID").setNumber(
                    Global.UNKNOWN_ID);
              }
              destBoxRecord.post();
            }
          }
          // The stock form is assorted when any box line was kept, and bulk when only item lines
          // remain.
          sadHeaderRecord
              .getField("STK_FORM")
              .setString(
                  (sadBoxRS.recordCount() > 0) ? StockForm.ASSORTED
                      : StockForm.BULK);
          sadHeaderRecord.post();

          DeltaRecordSet[] sad_ = { new DeltaRecordSet(),
              new DeltaRecordSet(), new DeltaRecordSet(),
              new DeltaRecordSet() };

          RecordSetHelper.saveToDeltaRecordSet((RecordSet)sadHeaderRS,
              sad_[0]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)sadItemRS,
              sad_[1]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)sadBoxRS,
              sad_[2]);
          RecordSetHelper.saveToDeltaRecordSet((RecordSet)sadExtraRS,
              sad_[3]);

          VariantHolder option_ = new VariantHolder();
          VariantHolder sadKey = new VariantHolder();

          if (!sadHome.add(null, sad_, sadKey, option_, error)) {
            throw new Exception((String)error.value);
          }
          if (!sadHome.confirm(sadKey.value, null, error)) {
            throw new Exception((String)error.value);
          }
          // The adjustment goes through add, confirm, check and post in that order, each keyed by
          // the id returned from add().
          if (!sadHome.check(sadKey.value, null, error)) {
            throw new Exception((String)error.value);
          }
          if (!sadHome.post(sadKey.value, null, error)) {
            throw new Exception((String)error.value);
          }
          // Restore the session owner that was switched above for the upstream warehouse.
          if (hasPreDoc) {
            WaiterFactory.getSession().getContext()
                .registerTopic("OWNER_ID", ownerId);
          }
        }
        // With "MA" the event is left at progress "PR" and not closed here. Any other method
        // closes it through the event service.
        if ((!tdfStlMthd.equals("MA"))
            && (!((DelivererTdfEventHome)WaiterFactory
                .getWaiter(DelivererTdfEventHome.class)).close(key,
                result, error))) {
          throw new Exception((String)error.value);
        }
      }
      finally {
        // Revoke only when the caller did not already hold the passkey, so an outer caller's grant
        // survives this call.
        if (!hasPasskey)
          modPaHome.revokePasskey();
      }
      // The statement was reused for the later queries after the first close, so it is closed
      // again on success.
      statement.close();
      return true;
    } catch (Exception e) {
      // Failures are reported through error rather than thrown. The transaction is marked for
      // rollback, so the progress update and every note posted so far are undone together.
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false;
    }
  }
}

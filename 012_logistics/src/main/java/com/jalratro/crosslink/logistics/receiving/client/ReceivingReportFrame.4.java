package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import javax.swing.JPanel;

public class ReceivingReportFrame extends MasterDetailFrame {
  private JPanel boxPanel2;

  private TdDataSet boxDataSet3;

  private StorageDataSet dialogDataSet;

  private StorageDataSet acceptMetaDataSet;

  private StorageDataSet boxDataSet2;

  private Record prodRecord = null;

  private RecordSet acceptRecordSet;

  private RecordSet boxRecordSet3;

  private boolean boxCheckEnabled;

  private boolean acceptEnabled;

  protected void detailBatch() {
    RecordSet recordSet;

    // A null result means the dialog was dismissed, and then the detail set is left untouched.
    if ((recordSet = ProductSelectDialog.select(this, null, true, false)) != null) {
      // A new row with no PROD_ID is dropped rather than posted, and any other pending edit is
      // committed before rows are appended.
      if (detailDataSet.isEditingNewRow()
          && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      for (int i = 0; i < recordSet.recordCount(); ++i) {
        prodRecord = recordSet.getRecord(i);

        // Each selected product becomes its own row, received and accepted with a quantity of 1.
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
            prodRecord.getField("PROD_CODE").getString());
        detailDataSet.setBigDecimal("RCV_QTY", new BigDecimal(1));
        detailDataSet.setBigDecimal("ACPT_QTY", new BigDecimal(1));
        detailDataSet.post();
      }
    }
  }

  // Adds (or removes, for a negative count) the boxes of the given box code
  // to the box summary data set; rows whose count drops to zero are deleted.
  private void loadBoxDetails(String boxCode, BigDecimal boxCount,
      String[] dmgInfo, boolean accepted) throws Exception {
    RecordSet boxRecordSet = null;
    Box boxBean = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Box.class);
    VariantHolder recordSetHolder = new VariantHolder();
    // Only slot 2 gets a record set, so only that slot is read back after the call.
    TransientRecordSet[] recordSets = new TransientRecordSet[3];

    recordSets[2] = new TransientRecordSet();
    recordSetHolder.value = recordSets;

    VariantHolder erroutHolder = new VariantHolder();

    // A failed lookup throws with the server's message, before any row in the box summary is
    // changed.
    if (!boxBean.get(boxCode, recordSetHolder, erroutHolder)) {
      throw new RuntimeException((String) erroutHolder.value);
    } else {
      boxRecordSet = ((RecordSet[]) recordSetHolder.value)[2];
    }

    DataRow dataRow = null;

    // Commits any pending edit so that the locate and insert calls below start from a posted row.
    boxDataSet3.post();
    // Null or empty damage values become "#", so they match stored rows in the locate key. The
    // caller's array is changed in place.
    dmgInfo[0] = ((dmgInfo[0] != null) && !"".equals(dmgInfo[0]) ? dmgInfo[0]
        : "#");
    dmgInfo[1] = ((dmgInfo[1] != null) && !"".equals(dmgInfo[1]) ? dmgInfo[1]
        : "#");

    for (int i = 0; i < boxRecordSet.recordCount(); ++i) {
      Record record = boxRecordSet.getRecord(i);

      // The lookup key covers class, colour, edition, size string, damage and accepted flag. Rows
      // that differ in any of these are counted apart.
      dataRow = new DataRow(boxDataSet3, new String[] { "PROD_CLS_ID", "COLOR_ID",
          "EDITION", "EGN_STR", "ACCEPTED", "DMG_TYPE", "DMG_RSN" });

      BigDecimal clsId = record.getField("PROD_CLS_ID").getNumber();
      BigDecimal colorId = record.getField("COLOR_ID").getNumber();
      String edition = record.getField("EDITION").getString();
      String snStr = record.getField("EGN_STR").getString();

      dataRow.setBigDecimal("PROD_CLS_ID", clsId);
      dataRow.setBigDecimal("COLOR_ID", colorId);
      dataRow.setString("EDITION", edition);
      dataRow.setString("EGN_STR", snStr);
      dataRow.setString("DMG_TYPE", dmgInfo[0]);
      dataRow.setString("DMG_RSN", dmgInfo[1]);
      dataRow.setString("ACCEPTED", BoolStr.getString(accepted));
      // 32: locate the first matching row
      if (boxDataSet3.locate(dataRow, 32)) {
        // A negative count takes boxes away. For example, 3 + (-3) = 0, so the row is deleted.
        boxDataSet3.setBigDecimal("BOX", boxDataSet3.getBigDecimal("BOX").add(
            boxCount));
        if (boxDataSet3.getBigDecimal("BOX").intValue() == 0) {
          boxDataSet3.deleteRow();
          continue;
        }
      } else {
        boxDataSet3.insertRow(false);
        boxDataSet3.setString("ACCEPTED", BoolStr.getString(accepted));
        boxDataSet3.setString("PROD_CLS_CODE",
            record.getField("PROD_CLS_CODE").getString());
        boxDataSet3.setBigDecimal("COLOR_ID", colorId);
        boxDataSet3.setString("EDITION", edition);
        boxDataSet3.setString("SAT_NUM",
            record.getField("SAT_NUM").getString());
        boxDataSet3.setString("EGN_STR", snStr);
        boxDataSet3.setString("DMG_TYPE", dmgInfo[0]);
        boxDataSet3.setString("DMG_RSN", dmgInfo[1]);
        boxDataSet3.setBigDecimal("BOX", boxCount);
      }
      boxDataSet3.post();
    }
  }

  // Adds the product quantities of the given box code, multiplied by the box
  // count, to the product data set; rows whose quantity drops to zero are deleted.
  private void loadProdDetails(String boxCode, BigDecimal boxCount,
      String[] dmgInfo, boolean accepted) throws Exception {
    Box boxBean = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Box.class);
    VariantHolder recordSetHolder = new VariantHolder();
    // Only slot 1 gets a record set, so only that slot is read back after the call.
    TransientRecordSet[] recordSets = new TransientRecordSet[3];

    recordSets[1] = new TransientRecordSet();
    recordSetHolder.value = recordSets;

    VariantHolder erroutHolder = new VariantHolder();

    if (!boxBean.get(boxCode, recordSetHolder, erroutHolder)) {
      throw new RuntimeException((String) erroutHolder.value);
    } else {
      RecordSet boxRecordSet = ((RecordSet[]) recordSetHolder.value)[1];

      DataRow dataRow = null;

      // Same "#" placeholder for empty damage values as in loadBoxDetails. The caller's array is
      // changed here as well.
      dmgInfo[0] = ((dmgInfo[0] != null) && !"".equals(dmgInfo[0]) ? dmgInfo[0]
          : "#");
      dmgInfo[1] = ((dmgInfo[1] != null) && !"".equals(dmgInfo[1]) ? dmgInfo[1]
          : "#");
      for (int i = 0; i < boxRecordSet.recordCount(); ++i) {
        Record record = boxRecordSet.getRecord(i);

        // Product rows are keyed by PROD_ID and the accepted flag only. Damage values are written
        // when a row is first inserted and never change afterwards.
        dataRow = new DataRow(boxDataSet2,
            new String[] { "PROD_ID", "ACCEPTED" });
        dataRow.setBigDecimal("PROD_ID",
            record.getField("PROD_ID").getNumber());
        dataRow.setString("ACCEPTED", BoolStr.getString(accepted));
        if (boxDataSet2.locate(dataRow, 32)) {
          // The added quantity is the per-box quantity times the box count. For example, a stored
          // 10 plus 5 × (-2) gives 0, and the row is removed.
          boxDataSet2.setBigDecimal("QTY", boxDataSet2.getBigDecimal("QTY").add(
              record.getField("QTY").getNumber().multiply(boxCount)));
          if (boxDataSet2.getBigDecimal("QTY").intValue() == 0) {
            boxDataSet2.deleteRow();
            continue;
          }
        } else {
          boxDataSet2.insertRow(false);
          boxDataSet2.setBigDecimal("PROD_ID",
              record.getField("PROD_ID").getNumber());
          boxDataSet2.setString("ACCEPTED", BoolStr.getString(accepted));
          boxDataSet2.setString("DMG_TYPE", dmgInfo[0]);
          boxDataSet2.setString("DMG_RSN", dmgInfo[1]);
          boxDataSet2.setBigDecimal("QTY",
              record.getField("QTY").getNumber().multiply(boxCount));
          boxDataSet2.setString("REMARKS",
              record.getField("REMARKS").getString());
        }
        boxDataSet2.post();
      }
    }
  }

  @Override
  protected void afterCancel() {
    // Cached record sets are cleared only when their feature is enabled and they hold rows.
    if (acceptEnabled && (acceptRecordSet != null)
        && (acceptRecordSet.recordCount() > 0)) {
      acceptRecordSet.clear();
    }
    if (boxCheckEnabled && (boxRecordSet3 != null)
        && (boxRecordSet3.recordCount() > 0)) {
      boxRecordSet3.clear();
    }
  }

  private void fillDataSet(StorageDataSet storage, RecordSet rs) {
    // Existing rows are removed first, so the storage reflects only rs afterwards.
    storage.deleteAllRows();

    DataRow dataRow = null;

    // The key columns depend on the target. The dialog set is keyed by line, item and spec, and
    // the accept set by box code and product.
    if (storage == dialogDataSet) {
      dataRow = new DataRow(dialogDataSet, new String[] {
          "LINE_NUM", "ITEM_NUM",
          "SPEC_ID" });
    } else {
      dataRow = new DataRow(acceptMetaDataSet, new String[] {
          "BOX_CODE", "PROD_ID" });
    }

    // One DataRow is reused for every record. Each pass sets every key column, so no value carries
    // over from the previous record.
    for (int i = 0; i < rs.recordCount(); ++i) {
      Record record = rs.getRecord(i);

      if (storage == dialogDataSet) {

        dataRow.setBigDecimal("LINE_NUM",
            record.getField("LINE_NUM").getNumber());
        dataRow.setBigDecimal("ITEM_NUM",
            record.getField("ITEM_NUM").getNumber());
        dataRow.setBigDecimal("SPEC_ID",
            record.getField("SPEC_ID").getNumber());

      } else {
        dataRow.setString("BOX_CODE",
            record.getField("BOX_CODE").getString());
        dataRow.setBigDecimal("PROD_ID",
            record.getField("PROD_ID").getNumber());
      }

      // If rs holds the same key twice, the later record's QTY replaces the earlier one instead of
      // adding to it.
      if (storage.locate(dataRow, 32)) {
        // The row is written only when the quantity really differs, which avoids needless edits.
        if (record.getField("QTY").getNumber().compareTo(
            storage.getBigDecimal("QTY")) != 0) {

          storage.editRow();
          storage.setBigDecimal("QTY",
              record.getField("QTY").getNumber());
          storage.post();
        }
      } else {
        storage.insertRow(false);

        // New keys take every matching column from the record, not just the key and QTY.
        DataSetHelper.loadRowFromRecord(storage, record);

        storage.post();
      }
    }
  }

}

package com.jalratro.crosslink.sales.order.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.intf.EigenString;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContractBatchAdjust;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Batch replacement screen for sales-contract lines. When the header's BXI_ENABLED is null or
 * false, rows are edited by quantity in sourceDataSet; otherwise they are edited by box count in
 * boxDetailSet. Both actions choose their branch on that same flag, so it must not change between
 * a refresh and a replace.
 */
public class SalesContractBatchAdjustFrame extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(SalesContractBatchAdjustFrame.class.getPackage().getName() + ".Res");

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private StorageDataSet sourceDataSet;

  private TdDataSet boxDetailSet;

  private StorageDataSet headerDataSet;

  private Record currentProduct = null;

  private StorageDataSet replaceDataSet;

  private class SourceReplaceButtonAction extends AbstractAction {
    public SourceReplaceButtonAction() {
      super(DataModel.getDefault().getCaption("REPLACE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          String prodClsCode = replaceDataSet.getString("PROD_CLS_CODE");
          BigDecimal colorId = null;
          String edition = "";

          // Both the id and a non-empty code are required before a replacement colour counts.
          // Otherwise colorId stays null and is later taken from the source rows.
          if (!replaceDataSet.isNull("COLOR_ID") &&
              !replaceDataSet.isNull("COLOR_CODE") &&
              replaceDataSet.getString("COLOR_CODE").length() > 0) {
            colorId = replaceDataSet.getBigDecimal("COLOR_ID");
          }
          if (!replaceDataSet.isNull("EDITION") &&
              !replaceDataSet.isNull("EDITION_DESC")) {
            edition = replaceDataSet.getString("EDITION");
          }

          VariantHolder result = new VariantHolder();
          VariantHolder msgtext = new VariantHolder();
          if (headerDataSet.isNull("BXI_ENABLED") ||
              !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
            RecordFormat format = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(sourceDataSet, format);
            RecordSet recordSet = new RecordSet(format);

            // A cloned view is iterated so that the cursor of the visible dataset is not moved
            // while reading. The write-back loops further down do move that cursor.
            DataSetView dsv = sourceDataSet.cloneDataSetView();
            for (dsv.first(); dsv.inBounds(); dsv.next()) {
              if (dsv.isNull("QTY") ||
                  dsv.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                continue;
              }
              Record record = new Record(format);

              // Empty replacement fields fall back to the first non-zero source row, and the value
              // then sticks for all later rows, because the variable itself is overwritten. If the
              // replacement has no class code and the rows span several classes, every row is
              // mapped to the first row's class.
              if (prodClsCode.length() == 0)
                prodClsCode = dsv.getString("PROD_CLS_CODE");
              if (colorId == null)
                colorId = dsv.getBigDecimal("COLOR_ID");
              if (edition.length() == 0)
                edition = dsv.getString("EDITION");

              result.value = new TransientRecordSet();
              Object[] keys = new Object[] {prodClsCode, colorId, "#" +
                  dsv.getString("SPEC_NUM"), edition};
              try {
                if (!ProductHelper.getByNumber(keys, false, null,
                                               result, msgtext))
                  throw new Exception( (String) msgtext.value);
                currentProduct = ( (RecordSet) result.value).getRecord(0);
              }
              catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }

              BigDecimal prodId = currentProduct.getField("PROD_ID").
                  getNumber();
              BigDecimal newQty = dsv.getBigDecimal("QTY");
              String slcNum = dsv.getString("SLC_NUM");

              keys = new Object[] {slcNum, prodId};
              // Source lines that map to the same SLC_NUM and replacement PROD_ID are merged into
              // one record. Their QTY values are summed, so source rows of 3 and 5 produce NEW_QTY
              // 8.
              int i = recordSet.locate(0, new String[] {"SLC_NUM", "PROD_ID"},
                                       keys, 0);
              if (i >= 0) {
                recordSet.getRecord(i).getField("NEW_QTY").setNumber(recordSet.
                    getRecord(i).getField("NEW_QTY").getNumber().
                    add(dsv.getBigDecimal("QTY")));
              }
              else {
                DataSetHelper.saveRowToRecord(dsv, record);
                Record product = loadProductRecord(slcNum,
                    prodId,
                    currentProduct.
                    getField("PROD_CLS_ID").getNumber(), false);
                // The old product code is read before copyFrom overwrites the record with the
                // replacement product. Reading it afterwards would put the new code into REMARKS.
                String prodCode = record.getField("PROD_CODE").getString();
                record.copyFrom(product, null);
                record.getField("NEW_QTY").setNumber(newQty);
                record.getField("REMARKS").setString(resourceBundle.
                    getString("REPLACED_PROD_CODE") + prodCode);
                record.post();
                recordSet.append(record);
              }

            }

            // Every non-zero source line is zeroed before the merged quantities are written back.
            // A line whose product is not produced by the replacement therefore ends with NEW_QTY
            // 0 and is not removed. Zero and null rows are skipped, so they keep their NEW_QTY.
            for (sourceDataSet.first(); sourceDataSet.inBounds(); ) {
              if (sourceDataSet.isNull("QTY") ||
                  sourceDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                sourceDataSet.next();
                continue;
              }
              sourceDataSet.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
              sourceDataSet.next();
            }

            for (int i = 0; i < recordSet.recordCount(); i++) {
              String slcNum = recordSet.getRecord(i).getField("SLC_NUM").
                  getString();
              BigDecimal prodId = recordSet.getRecord(i).getField("PROD_ID").
                  getNumber();
              BigDecimal newQty = recordSet.getRecord(i).getField("NEW_QTY").
                  getNumber();

              // NEW_VAL is recomputed as FNL_PRICE times the merged quantity. For example, a price
              // of 12.50 and a quantity of 8 give 100.00. A null FNL_PRICE on the product record
              // would throw here.
              recordSet.getRecord(i).getField("NEW_VAL").setNumber(recordSet.
                  getRecord(i).
                  getField("FNL_PRICE").
                  getNumber().multiply(newQty));

              DataRow key = new DataRow(sourceDataSet,
                                        new String[] {"SLC_NUM", "PROD_ID"});
              key.setString("SLC_NUM", slcNum);
              key.setBigDecimal("PROD_ID", prodId);
              // If a matching source row exists it is updated in place; otherwise the merged
              // record is appended as a new row. The adjusting flag and the temporarily enabled
              // update and insert permissions are restored in finally, even when loading the row
              // fails.
              if (sourceDataSet.locate(key, 32))
                sourceDataSet.setBigDecimal("NEW_QTY", newQty);
              else {
                adjusting = true;
                boolean change = sourceDataSet.isEnableUpdate();
                boolean add = sourceDataSet.isEnableInsert();
                sourceDataSet.setEnableUpdate(true);
                sourceDataSet.setEnableInsert(true);
                try {
                  sourceDataSet.last();
                  sourceDataSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(sourceDataSet,
                                                  recordSet.getRecord(i), true);

                }
                finally {
                  sourceDataSet.setEnableUpdate(change);
                  sourceDataSet.setEnableInsert(add);
                  adjusting = false;
                }
              }
            }
          }
          else {
            RecordFormat format = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(boxDetailSet, format);
            RecordSet recordSet = new RecordSet(format);

            EigenString eigenStringInterface = (EigenString)
                                               new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).newStub(EigenString.class);
            Object[] keys = new Object[4];

            DataSetView dsv = boxDetailSet.cloneDataSetView();
            for (dsv.first(); dsv.inBounds(); dsv.next()) {
              if (dsv.isNull("BOX") ||
                  dsv.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) == 0) {
                continue;
              }

              Record record = new Record(format);

              String egnStr = dsv.getString("EGN_STR");

              if (prodClsCode.length() == 0) {
                prodClsCode = dsv.getString("PROD_CLS_CODE");
              }
              if (colorId == null) {
                colorId = dsv.getBigDecimal("COLOR_ID");
              }
              if (edition.length() == 0) {
                edition = dsv.getString("EDITION");
              }

              // ProductClassHelper returns an array of record sets; only the first is read, and
              // its first record gives PROD_CLS_ID. A missing class raises a DataSetException that
              // carries the helper's message.
              TransientRecordSet[] classSets = new TransientRecordSet[2];
              classSets[0] = new TransientRecordSet();
              result.value = classSets;
              try {
                if (!ProductClassHelper.get(prodClsCode, false,
                                            SalesContractBatchAdjustFrame.this,
                                            result, msgtext)) {
                  throw new Exception( (String) msgtext.value);
                }
              }
              catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }
              BigDecimal prodClsId = ( (RecordSet[]) result.value)[0].
                  getRecord(0).getField("PROD_CLS_ID").getNumber();
              String slcNum = dsv.getString("SLC_NUM");
              BigDecimal satId = dsv.getBigDecimal("SAT_ID");
              String satNum = dsv.getString("SAT_NUM");
              BigDecimal unitQty = dsv.getBigDecimal("UNIT_QTY");
              BigDecimal newBox = dsv.getBigDecimal("NEW_BOX");
              String replacedProdClsCode = dsv.getString("PROD_CLS_CODE");

              // Box lines are merged on slice, class, colour, edition and eigen string, and their
              // BOX values are summed. A new record instead takes NEW_BOX from the first source
              // row's NEW_BOX rather than from its BOX, so the stored total depends on which path
              // a row takes.
              int i = recordSet.locate(0,
                                       new String[] {"SLC_NUM", "PROD_CLS_ID",
                                       "COLOR_ID", "EDITION", "EGN_STR"},
                                       new Object[] {slcNum, prodClsId, colorId,
                                       edition, egnStr}, 0);
              if (i >= 0) {
                recordSet.getRecord(i).getField("NEW_BOX").setNumber(
                    recordSet.getRecord(i).getField("NEW_BOX").getNumber().add(
                    dsv.getBigDecimal("BOX")));
              }
              else {
                DataSetHelper.saveRowToRecord(dsv, record);
                Record specRecord = loadSpecRecord(slcNum, prodClsId,
                                                   colorId, edition, egnStr
                    );

                if (satNum != null && satNum.length() > 0) {
                  SatHelper.getBySatNumber(
                      specRecord.getField("SPEC_GRP_ID").getString(),
                      satNum);
                }
                // Each size parsed from the eigen string is checked to exist as a product for the
                // replacement class, colour and edition. The first size that is missing aborts the
                // whole replacement with the server message.
                BigDecimal[][] egcDepicts = eigenStringInterface.parse(egnStr);
                keys[0] = prodClsCode;
                keys[1] = colorId;
                keys[3] = edition;
                try {
                  for (int j = 0; j < egcDepicts.length; j++) {
                    keys[2] = egcDepicts[j][0];
                    result.value = new TransientRecordSet();
                    if (!ProductHelper.getByNumber(keys, false,
                                                   null,
                                                   null,
                                                   msgtext)) {
                      throw new Exception( (String) msgtext.value);
                    }
                  }
                }
                catch (Exception ex) {
                  throw new DataSetException(ex.getMessage());
                }
                record.copyFrom(specRecord, null);
                record.getField("COLOR_ID").setNumber(colorId);
                record.getField("COLOR_CODE").setString(ColorHelper.
                    getByColorId(colorId).getField(
                    "COLOR_CODE").getString());
                record.getField("EDITION").setString(edition);
                record.getField("EGN_STR").setString(egnStr);
                record.getField("SAT_ID").setNumber(satId);
                record.getField("SAT_NUM").setString(satNum);
                record.getField("UNIT_QTY").setNumber(unitQty);
                record.getField("NEW_BOX").setNumber(newBox);
                record.getField("REMARKS").setString(resourceBundle.getString(
                    "REPLACED_PROD_CODE") + replacedProdClsCode);
                record.post();
                recordSet.append(record);
              }
            }

            // Every box line, including those with zero boxes, is reset to NEW_BOX 0 and posted
            // before the merged box counts are written back.
            for (int i = 0; i < boxDetailSet.rowCount(); i++) {
              boxDetailSet.goToRow(i);
              boxDetailSet.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
              boxDetailSet.post();
            }

            for (int i = 0; i < recordSet.recordCount(); i++) {

              BigDecimal newBox = recordSet.getRecord(i).getField("NEW_BOX").getNumber();

              DataRow key = new DataRow(boxDetailSet, new String[] {"SLC_NUM",
                                         "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                         "EGN_STR"});
              key.setString("SLC_NUM",
                             recordSet.getRecord(i).getField("SLC_NUM").
                             getString());
              key.setBigDecimal("PROD_CLS_ID",
                                 recordSet.getRecord(i).getField("PROD_CLS_ID").
                                 getNumber());
              key.setBigDecimal("COLOR_ID",
                                 recordSet.getRecord(i).getField("COLOR_ID").
                                 getNumber());
              key.setString("EDITION",
                             recordSet.getRecord(i).getField("EDITION").
                             getString());
              key.setString("EGN_STR",
                             recordSet.getRecord(i).getField("EGN_STR").getString());

              if (boxDetailSet.locate(key, 32)) {
                boxDetailSet.setBigDecimal("NEW_BOX", newBox);
              }
              else {
                adjusting = true;
                boolean change = boxDetailSet.isEnableUpdate();
                boxDetailSet.setEnableUpdate(true);

                try {
                  boxDetailSet.last();
                  boxDetailSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(boxDetailSet,
                                                  recordSet.getRecord(i),
                                                  true);

                }
                catch (Exception ex) {
                  boxDetailSet.deleteRow();
                  throw new Exception(ex.getMessage());
                }
                finally {
                  boxDetailSet.setEnableUpdate(change);
                  adjusting = false;
                }
              }
            }
          }
          // Counts are refreshed only after all write-backs finish. Any exception thrown above
          // skips this call.
          updateCounts();
          return null;
        }
      });
      wireWorker.start();
    }
  }

  private class SourceRefreshButtonAction extends AbstractAction {
    public SourceRefreshButtonAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      // A refresh is ignored while a worker is still running, so that two loads cannot overlap on
      // the same datasets.
      if (!wireWorker.isIdle())
        return;

      headerDataSet.open();

      if (headerDataSet.isNull("BXI_ENABLED") ||
          !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
        // Only the dataset in use for the current mode is cleared; the other one keeps whatever it
        // held before.
        sourceDataSet.empty();
        sourceDataSet.reset();
      }
      else
        boxDetailSet.deleteAllRows();

      conditionTree.clear();
      updateCounts();

      class ListWorker
          implements WireWorker.Worker {
        public Object work() throws Throwable {
          // BXI_ENABLED is sent to the server only when it is set. ELIMINATE_THE_DELIVERED is sent
          // as a Boolean, while INCL_ALL_PROD goes through BoolStr.
          HashMap header = new HashMap();
          if (!headerDataSet.isNull("BXI_ENABLED"))
            header.put("BXI_ENABLED", headerDataSet.getString("BXI_ENABLED"));
          header.put("INCL_ALL_PROD",
                     BoolStr.getString(checkBox.isSelected()));
          header.put("ELIMINATE_THE_DELIVERED",
                     eliminateDeliveredCheck.isSelected());

          HashMap criteria = new HashMap();
          criteria.put("filter", filterPanel2.buildFilterTree());

          SalesContractBatchAdjust consumer = (SalesContractBatchAdjust) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
              SalesContractBatchAdjust.class);

          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          if (!consumer.listSource(header, criteria, result, message)) {
            throw new Exception( (String) message.value);
          }
          return result.value;
        }
      }

      wireWorker.setWorker(new ListWorker());

      class ListHook
          implements WireWorker.Hook {
        public void hook(Object object) {
          // The hook clears itself so that a later replace run on the same worker does not reload
          // the list.
          wireWorker.setHook(null);

          if (headerDataSet.isNull("BXI_ENABLED") ||
              !BoolStr.getBoolean(headerDataSet.getString("BXI_ENABLED"))) {
            DataSetHelper.loadFromRecordSet(sourceDataSet,
                                            (RecordSet) object, false,
                                            null);
            if (!sourceDataSet.isEmpty()) {
              // Moving to the first row is deferred to the event queue so that it runs after the
              // load has settled. The counts are refreshed there, or at once when the result is
              // empty.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!sourceDataSet.atFirst())
                    sourceDataSet.first();
                  updateCounts();
                }
              });
            }
            else
              updateCounts();
          }
          else {
            DataSetHelper.loadFromRecordSet(boxDetailSet,
                                            (RecordSet) object, false,
                                            null);
            if (!boxDetailSet.isEmpty()) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!boxDetailSet.atFirst())
                    boxDetailSet.first();
                  updateCounts();
                }
              });
            }
            else
              updateCounts();
          }
        }
      }

      wireWorker.setHook(new ListHook());
      wireWorker.start();
    }
  }

  private DataSetFilterPanel filterPanel2;

  private ConditionTree conditionTree = new ConditionTree();

  private JCheckBox checkBox;

  private JLabel statusLabel;

  private JCheckBox eliminateDeliveredCheck;
  private JLabel captionLabel5;

  /**
   * Set while rows are being inserted programmatically during a replace, and cleared in finally.
   */
  private boolean adjusting = false;

  private JPanel buttonPanel;

  private JLabel infoLabel;

}

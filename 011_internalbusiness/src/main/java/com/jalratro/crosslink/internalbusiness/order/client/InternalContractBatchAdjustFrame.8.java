package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContractBatchAdjust;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.EigenString;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Batch adjustment frame for internal contract lines. It works in two modes picked by
 * bxiEnabledCheckBox: plain rows in sourceDataSet, or box rows in boxDataSet. Each action reads
 * the checkbox again, so toggling it between refresh and replace makes the replace step work on
 * the other data set.
 */
public class InternalContractBatchAdjustFrame extends FunctionFrame {
  static private ResourceBundle resourceBundle = ResourceBundle.getBundle(
      InternalContractBatchAdjustFrame.class.getPackage().getName() + ".Res");

  private DataSetFilterPanel filterPanel;
  private DataSetFilterPanel filterPanel2;
  private JCheckBox sourceReplaceCheckBox;
  private JCheckBox sourceEliminateCheckBox;
  private JCheckBox bxiEnabledCheckBox;
  private JCheckBox includeAllProdCheckBox;
  private JPanel buttonPanel;
  private JLabel statusLabel;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private ConditionTree conditionTree = new ConditionTree();
  private StorageDataSet sourceDataSet;
  private TdDataSet batchTdDataSet;
  private TdDataSet boxDataSet;
  private StorageDataSet resultDataSet;
  /**
   * Holds the product record from the last lookup in the replace loop. It is overwritten on each
   * qualifying row.
   */
  private Record pendingRecord = null;
  private StorageDataSet searchDataSet;


/**
 * 查询原始行项目动作
 */
  private class SourceRefreshButtonAction
      extends AbstractAction {
    public SourceRefreshButtonAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
      }
    }

    /**
     * Returns at once while a worker is still running, so a second click cannot start a job that
     * overlaps the first.
     */
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      // Only the data set of the current mode is cleared. The other one keeps its old rows.
      if (bxiEnabledCheckBox.isSelected()) {
        boxDataSet.deleteAllRows();
      }
      else {
        sourceDataSet.empty();
      }

      conditionTree.clear();

      class ListSourceWorker
          implements WireWorker.Worker {
        public Object work() throws Throwable {
          HashMap tagData = new HashMap();
          tagData.put("BXI_ENABLED", BoolStr.getString(bxiEnabledCheckBox.isSelected()));
          tagData.put("INCL_ALL_PROD", BoolStr.getString(includeAllProdCheckBox.isSelected()));
          // This value is put in as a raw Boolean, while the two flags above go through BoolStr.
          // The listSource side has to accept both forms.
          tagData.put("ELIMINATE_THE_DELIVERED", sourceEliminateCheckBox.isSelected());

          HashMap optionData = new HashMap();
          optionData.put("filter", filterPanel2.buildFilterTree());

          InternalContractBatchAdjust internalContractBatchAdjust
              = (InternalContractBatchAdjust) new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(
                  InternalContractBatchAdjust.class);
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder errMsg = new VariantHolder();
          // On a false return the server message becomes the exception, so the worker fails
          // instead of loading an empty result.
          if (!internalContractBatchAdjust.listSource(tagData, optionData,
              recordSet, errMsg)) {
            throw new Exception( (String) errMsg.value);
          }

          return recordSet.value;
        }
      }

      wireWorker.setWorker(new ListSourceWorker());

      class ListSourceHook
          implements WireWorker.Hook {
        public void hook(Object result) {
          // The hook is cleared first, so a later start with a different worker does not fire this
          // load again.
          wireWorker.setHook(null);

          if (bxiEnabledCheckBox.isSelected()) {
            DataSetHelper.loadFromRecordSet(boxDataSet, (RecordSet) result, false, null);
            if (!boxDataSet.isEmpty()) {
              // Moving to the first row is deferred to a later event so it runs after the loaded
              // rows reach the bound view. refreshButtonStates then sees the cursor on a valid
              // row.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!boxDataSet.atFirst()) {
                    boxDataSet.first();
                  }
                  refreshButtonStates();
                }
              });
            }
            else {
              refreshButtonStates();
            }
          }
          else {
            DataSetHelper.loadFromRecordSet(sourceDataSet, (RecordSet) result, false, null);
            if (!sourceDataSet.isEmpty()) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!sourceDataSet.atFirst()) {
                    sourceDataSet.first();
                  }
                  refreshButtonStates();
                }
              });
            }
            else {
              refreshButtonStates();
            }
          }
        }
      }

      wireWorker.setHook(new ListSourceHook());
      wireWorker.start();
    }
  }


  private class SourceReplaceButtonAction
      extends AbstractAction {

    public SourceReplaceButtonAction() {
      super(DataModel.getDefault().getCaption("REPLACE"), null);
    }

    /**
     * Replaces the chosen rows by the product described in searchDataSet. Rows whose target key
     * matches are merged by adding their new quantities. The old rows have their new quantities
     * zeroed, and the merged totals are written back onto matching rows or appended as new ones.
     */
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The search fields override each source row only when they are filled. Any field left
          // blank is taken from the first row that qualifies, and that value then stays for every
          // later row because the variable is never reset.
          String pProdClsCode = searchDataSet.getString("PROD_CLS_CODE");
          BigDecimal pColorId = null;
          // A color counts as chosen only when it has both an id and a non-empty code. A stale
          // COLOR_ID with no code is ignored.
          if (!searchDataSet.isNull("COLOR_ID") &&
              !searchDataSet.isNull("COLOR_CODE") &&
              searchDataSet.getString("COLOR_CODE").length() > 0) {
            pColorId = searchDataSet.getBigDecimal("COLOR_ID");
          }
          String pEdition = "";
          if (!searchDataSet.isNull("EDITION") && !searchDataSet.isNull("EDITION_DESC")) {
            pEdition = searchDataSet.getString("EDITION");
          }
          TransientRecordSet trs = null;
          VariantHolder responseData = new VariantHolder();
          VariantHolder message = new VariantHolder();
          if (!bxiEnabledCheckBox.isSelected()) {
            RecordFormat rf = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(sourceDataSet, rf);
            RecordSet sourcePendingRecordSet = new RecordSet(rf);

            // A cloned view lets this pass move through the rows without moving the cursor of
            // sourceDataSet.
            DataSetView dsv = sourceDataSet.cloneDataSetView();
            for (dsv.first(); dsv.inBounds(); ) {

              // Rows with null or zero QTY are not selected for replacement. The same test is used
              // again in the zeroing loop below, so both passes treat the same rows.
              if (dsv.isNull("QTY") ||
                  dsv.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                dsv.next();
                continue;
              }

              String pProdNum = dsv.getString("IBC_NUM");
              BigDecimal pSpecId = dsv.getBigDecimal("SPEC_ID");
              BigDecimal newDetailQty = dsv.getBigDecimal("NEW_QTY");

              if (pProdClsCode.length() == 0) {
                pProdClsCode = dsv.getString("PROD_CLS_CODE");
              }
              if (pColorId == null) {
                pColorId = dsv.getBigDecimal("COLOR_ID");
              }
              if (pEdition.length() == 0) {
                pEdition = dsv.getString("EDITION");
              }

              // The lookup key order is class code, color id, spec id, edition. The spec always
              // comes from the source row, so each size maps to its own product.
              Object key[] = new Object[] {pProdClsCode, pColorId, pSpecId, pEdition};
              trs = new TransientRecordSet();
              responseData.value = trs;

              try {
                if (!ProductHelper.getByNumber(key, false, null, responseData, message)) {
                  throw new Exception( (String) message.value);
                }
              }
              catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }

              pendingRecord = ( (RecordSet) responseData.value).getRecord(0);
              BigDecimal pProdId = pendingRecord.getField("PROD_ID").getNumber();

              // Rows are merged on the pair (IBC_NUM, new PROD_ID). For example, two rows of the
              // same contract with NEW_QTY 3 and 5 that map to one product give one pending row
              // with NEW_QTY 8.
              int loc = sourcePendingRecordSet.locate(0, new String[] {"IBC_NUM", "PROD_ID"},
                  new Object[] {pProdNum, pProdId}, 0);

              if (loc >= 0) { // 相当于汇总 new_qty
                sourcePendingRecordSet.getRecord(loc).getField("NEW_QTY").setNumber(
                    sourcePendingRecordSet.getRecord(loc).getField("NEW_QTY").getNumber().add(
                    dsv.getBigDecimal("NEW_QTY")));
              }
              else {
                Record firstRecord = (Record) lookupProdRecord(pProdNum, pProdId, false);
                Record newRecord = (Record) sourcePendingRecordSet.append();
                String oProdCode = dsv.getString("PROD_CODE");
                newRecord.copyFrom(firstRecord, null);
                newRecord.getField("IBC_NUM").setString(pProdNum);
                newRecord.getField("NEW_QTY").setNumber(newDetailQty);
                newRecord.getField("REMARKS").setString(resourceBundle.getString(
                    "REPLACED_PROD_CODE") + oProdCode);
                newRecord.post();
              }
              dsv.next();
            }
            // 原始数据集的行被更改，对于选择要替换的行，置 NEW_QTY 为 0
            sourceDataSet.first();
            while (sourceDataSet.inBounds()) {
              if (sourceDataSet.isNull("QTY") ||
                  sourceDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                sourceDataSet.next();
                continue;
              }
              sourceDataSet.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
              sourceDataSet.next();
            }

            // 可能会新增替换行
            DataRow dr = null;

            for (int i = 0; i < sourcePendingRecordSet.recordCount(); i++) {

              String pProdNum = sourcePendingRecordSet.getRecord(i).getField("IBC_NUM").getString();
              BigDecimal pProdId = sourcePendingRecordSet.getRecord(i).getField("PROD_ID").
                  getNumber();

              BigDecimal pNewQty = sourcePendingRecordSet.getRecord(i).getField("NEW_QTY").getNumber();

              dr = new DataRow(sourceDataSet, new String[] {"IBC_NUM", "PROD_ID"});
              dr.setString("IBC_NUM", pProdNum);
              dr.setBigDecimal("PROD_ID", pProdId);
              // When the pair already exists, only NEW_QTY is overwritten. Otherwise a row is
              // appended from the pending record.
              if (sourceDataSet.locate(dr, 32)) {
                sourceDataSet.setBigDecimal("NEW_QTY", pNewQty);
              }
              else {
                // Update and insert are switched on only for the append and put back in finally,
                // so the data set keeps its own editing rules even if loading fails.
                boolean bEnableUpdate = sourceDataSet.isEnableUpdate();
                boolean bEnableInsert = sourceDataSet.isEnableInsert();
                sourceDataSet.setEnableUpdate(true);
                sourceDataSet.setEnableInsert(true);
                try {
                  sourceDataSet.last();
                  sourceDataSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(sourceDataSet, sourcePendingRecordSet.getRecord(i),
                                                  true);
                }
                finally {
                  sourceDataSet.setEnableUpdate(bEnableUpdate);
                  sourceDataSet.setEnableInsert(bEnableInsert);
                }
              }
            }

          }
          else {// 盒入离状态
            RecordFormat rf = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(boxDataSet, rf);
            RecordSet sourceRecordSet = new RecordSet(rf);

            EigenString eigenString = (EigenString) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(
                EigenString.class);
            Object key[] = new Object[4];
            DataSetView dsv = boxDataSet.cloneDataSetView();
            for (dsv.first(); dsv.inBounds(); ) {

              String pProdNum = dsv.getString("IBC_NUM");
              String pEgnStr = dsv.getString("EGN_STR");
              BigDecimal pSatId = dsv.getBigDecimal("SAT_ID");
              String pSatNum = dsv.getString("SAT_NUM");
              BigDecimal pUnitQty = dsv.getBigDecimal("UNIT_QTY");
              BigDecimal newBox = dsv.getBigDecimal("NEW_BOX");
              if (pProdClsCode.length() == 0) {
                pProdClsCode = dsv.getString("PROD_CLS_CODE");
              }
              if (pColorId == null) {
                pColorId = dsv.getBigDecimal("COLOR_ID");
              }
              if (pEdition.length() == 0) {
                pEdition = dsv.getString("EDITION");
              }

              TransientRecordSet[] clsTrs = new TransientRecordSet[2];
              clsTrs[0] = new TransientRecordSet();
              responseData.value = clsTrs;

              try {
                // The product class is fetched each time to turn the class code into PROD_CLS_ID,
                // which is part of the merge key. Record 0 is taken without checking, so an empty
                // class result throws.
                if (!ProductClassHelper.get(pProdClsCode, false, InternalContractBatchAdjustFrame.this,
                    responseData, message)) {
                  throw new Exception( (String) message.value);
                }
              }
              catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }
              BigDecimal pProdClsId = ( (RecordSet[]) responseData.value)[0].getRecord(0).getField(
                  "PROD_CLS_ID").getNumber();

              String oProdClsCode = dsv.getString("PROD_CLS_CODE");

              // Box rows are merged on contract number, class, color, edition and the size string
              // EGN_STR. NEW_BOX values of matching rows are added together.
              int loc = sourceRecordSet.locate(0,
                                               new String[] {
                                               "IBC_NUM", "PROD_CLS_ID",
                                               "COLOR_ID", "EDITION", "EGN_STR"},
                                               new Object[] {
                                               pProdNum, pProdClsId, pColorId, pEdition, pEgnStr},
                                               0);

              if (loc >= 0) { // 相当于汇总 new_box
                sourceRecordSet.getRecord(loc).getField("NEW_BOX").setNumber(
                    sourceRecordSet.getRecord(loc).getField("NEW_BOX").getNumber().add(
                    dsv.getBigDecimal("NEW_BOX")));
              }
              else {
                Record firstRecord = (Record) lookupColorRecord(pProdNum, pProdClsId,
                    pColorId, pEdition);
                // The result of this call is not kept. It only has an effect if the call itself
                // fails on an unknown assortment.
                if (pSatNum != null && pSatNum.length() > 0) {
                  SatHelper.getBySatNumber(firstRecord.getField("SPEC_GRP_ID").
                      getString(), pSatNum);
                }

                // Each parsed entry holds a spec id at index 0. Every spec is checked with a
                // product lookup, so a size with no product under the new class, color and edition
                // stops the whole replace.
                BigDecimal sourceNewQty[][] = eigenString.parse(pEgnStr);
                // 检查有没有相同规格的
                key[0] = pProdClsCode;
                key[1] = pColorId;
                key[3] = pEdition;
                try {
                  for (int i = 0; i < sourceNewQty.length; i++) {
                    key[2] = sourceNewQty[i][0];
                    trs = new TransientRecordSet();
                    responseData.value = trs;
                    if (!ProductHelper.getByNumber(key, false, null, null, message)) {
                      throw new Exception( (String) message.value);
                    }
                  }
                }

                catch (Exception ex) {
                  throw new DataSetException(ex.getMessage());
                }

                Record newRecord = (Record) sourceRecordSet.append();

                newRecord.copyFrom(firstRecord, null);
                newRecord.getField("IBC_NUM").setString(pProdNum);
                newRecord.getField("EGN_STR").setString(pEgnStr);

                newRecord.getField("COLOR_ID").setNumber(pColorId);
                newRecord.getField("COLOR_CODE").setString(ColorHelper.getByColorId(pColorId).
                                                           getField("COLOR_CODE").getString());
                newRecord.getField("EDITION").setString(pEdition);

                newRecord.getField("SAT_ID").setNumber(pSatId);
                newRecord.getField("SAT_NUM").setString(pSatNum);
                newRecord.getField("UNIT_QTY").setNumber(pUnitQty);
                newRecord.getField("NEW_BOX").setNumber(newBox);
                newRecord.getField("REMARKS").setString(resourceBundle.getString(
                    "REPLACED_PROD_CODE") + oProdClsCode);

                // The per-size QTY columns are filled from the size string, so the new record
                // carries a quantity for each size.
                SpecHelper.fillInEigenString(pEgnStr, newRecord, "QTY", true);

                newRecord.post();
              }
              dsv.next();
            }

            // 原有行的 NEW_QTY$ 列与 NEW_BOX 清零
            boxDataSet.first();
            while (boxDataSet.inBounds()) {
              for (int i = 0; i < boxDataSet.columnCount(); i++) {
                String colName = boxDataSet.getColumn(i).getColumnName();
                if (colName.startsWith("NEW_QTY$")) {
                  boxDataSet.setBigDecimal(colName, BigDecimal.ZERO);
                }
              }
              boxDataSet.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
              boxDataSet.next();
            }

            DataRow dr = null;

            for (int i = 0; i < sourceRecordSet.recordCount(); i++) {
              String pProdNum = sourceRecordSet.getRecord(i).getField("IBC_NUM").getString();
              BigDecimal pProdClsId = sourceRecordSet.getRecord(i).getField("PROD_CLS_ID").
                  getNumber();

              BigDecimal tmpColorId = sourceRecordSet.getRecord(i).getField("COLOR_ID").getNumber();
              String tmpEdition = sourceRecordSet.getRecord(i).getField("EDITION").getString();
              String tmpEigenStr = sourceRecordSet.getRecord(i).getField("EGN_STR").getString();

              BigDecimal pNewQty = sourceRecordSet.getRecord(i).getField("NEW_BOX").getNumber();

              dr = new DataRow(boxDataSet,
                               new String[] {
                               "IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
              dr.setString("IBC_NUM", pProdNum);
              dr.setBigDecimal("PROD_CLS_ID", pProdClsId);
              dr.setBigDecimal("COLOR_ID", tmpColorId);
              dr.setString("EDITION", tmpEdition);
              dr.setString("EGN_STR", tmpEigenStr);

              // Only NEW_BOX is overwritten on a match. The NEW_QTY$ columns stay zero.
              if (boxDataSet.locate(dr, 32)) {
                boxDataSet.setBigDecimal("NEW_BOX", pNewQty);

              }
              else {
                // Only update is switched on here, not insert. If loading fails, the half-inserted
                // row is deleted before the error is rethrown, so no blank row is left.
                int counter = 0;
                boolean bEnableUpdate = boxDataSet.isEnableUpdate();
                boxDataSet.setEnableUpdate(true);
                try {
                  boxDataSet.last();
                  boxDataSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(boxDataSet, sourceRecordSet.getRecord(i), true);
                }
                catch (Exception ex) {
                  boxDataSet.deleteRow();
                  throw (new Exception(ex.getMessage()));
                }
                finally {
                  boxDataSet.setEnableUpdate(bEnableUpdate);
                }
              }
            }

          }
          // This runs inside the worker, not in the hook, so the buttons are refreshed from the
          // worker's own call.
          refreshButtonStates();

          return null;
        }
      });
      wireWorker.start();
    }
  }


  /**
   * 显示隐藏按钮面板
   */
  private class SourceReplaceCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      buttonPanel.setVisible(sourceReplaceCheckBox.isSelected());
    }
  }

}

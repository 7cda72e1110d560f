package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DeliveringAllocateFrame extends FunctionFrame {

  private JComboBox warehComboBox;
  private JMenuItem allocateMenuItem;
  /**
   * 仓库号.
   */
  private JdbTextField warehNumField;
  private JButton deliverBatchButton;
  private JCheckBox deliverSpreadCheckBox;
  private JCheckBox destinationSpreadCheckBox;
  private JdbTable destinationTable;
  private JdbTable allocTable;
  private JCheckBox autoAllocCheckBox;
  private JCheckBox resultGroupCheckBox;
  private JdbTable resultTable;
  private JLabel boxLabel;
  private JdbLabel totalDelivLabel;
  private JdbLabel totalAllocLabel;
  private JLabel infoLabel;
  private JComboBox typeComboBox;
  private JdbTable sourceTable;
  private StorageDataSet masterDataSet;
  private StorageDataSet allocDataSet;
  private TdDataSet allocDetailDataSet;
  private TdDataSet boxDataSet;
  private StorageDataSet sourceDataSet;
  private TdDataSet allocView;
  private StorageDataSet destinationDataSet;
  private TdDataSet destinationGroupDataSet;
  private StorageDataSet bxiAllocRcvDataSet;
  private TdDataSet bxiAllocRcvTdDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet clsColorDataSet;
  /**
   * 代配明细.
   */
  private TdDataSet boxAllocDetailDataSet;

  private boolean modified = false;
  private boolean allocateMode = false;

  private RecordSet loadedRecords = null;
  private RecordSet batchRecords;

  private String dcCode = null;
  private String dcName = null;
  private String warehNum = null;

  private RefreshAction refreshAction = new RefreshAction();
  private NewAction newAction = new NewAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private RemoveAction removeAction = new RemoveAction();
  private PreprocessAction preprocessAction = new PreprocessAction();
  private GenerateAction generateAction = new GenerateAction();
  private DeliverDeleteAction deliverDeleteAction = new DeliverDeleteAction();
  private DeliverClearAction deliverClearAction = new DeliverClearAction();
  private DeliverAllocateAction deliverAllocateAction = new DeliverAllocateAction();
  private DeliverImportFromDcAction deliverImportFromDcAction = new DeliverImportFromDcAction();
  private DeliverAllocateAllAction deliverAllocateAllAction = new DeliverAllocateAllAction();
  private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
  private ResultClearAction resultClearAction = new ResultClearAction();
  private SourceAssisSelectAction sourceAssisSelectAction = new SourceAssisSelectAction();
  private SourceAssisSelectAllAction sourceAssisSelectAllAction = new SourceAssisSelectAllAction();
  private DtlAllocDeleteAction dtlAllocDeleteAction = new DtlAllocDeleteAction();
  private DtlAllocClearAction dtlAllocClearAction = new DtlAllocClearAction();

  private void updateControlStates() {
    // Swing components may only be touched on the event dispatch thread; calls from other threads
    // return without changing anything.
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    newAction.setEnabled(!modified);
    refreshAction.setEnabled((warehComboBox.getSelectedIndex() >= 0) && !modified);
    saveAction.setEnabled(modified);
    cancelAction.setEnabled(modified);
    // Index 0 of the warehouse combo is excluded here, while refresh accepts it, so remove,
    // preprocess and generate need an actual selection past the first entry.
    removeAction.setEnabled((warehComboBox.getSelectedIndex() > 0) && !masterDataSet.isNull("DLP_NUM"));
    preprocessAction.setEnabled((warehComboBox.getSelectedIndex() > 0) && !modified);
    generateAction.setEnabled((warehComboBox.getSelectedIndex() > 0) && !modified);
    if (sourceTable.getDataSet().rowCount() > 0) {
      sourceAssisSelectAction.setEnabled(true);
      sourceAssisSelectAllAction.setEnabled(true);
    } else {
      sourceAssisSelectAction.setEnabled(false);
      sourceAssisSelectAllAction.setEnabled(false);
    }

    // Box mode needs a master row whose BXI_ENABLED flag is true; with no master row the frame
    // always falls back to quantity mode.
    boolean bxiMode = ((masterDataSet.rowCount() > 0) && BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")));

    if (bxiMode) {
      // Clearing the column name before swapping the dataset keeps the label from binding a column
      // name to a dataset that may not have that column; the new column is set only after the
      // dataset is in place.
      totalDelivLabel.setColumnName(null);
      totalDelivLabel.setDataSet(boxDataSet);
      totalDelivLabel.setColumnName("TTL_DELIV_BOX");
      totalAllocLabel.setColumnName(null);
      totalAllocLabel.setDataSet(boxDataSet);
      totalAllocLabel.setColumnName("TTL_ALLOC_BOX");
    } else {
      totalDelivLabel.setColumnName(null);
      totalDelivLabel.setDataSet(allocDataSet);
      totalDelivLabel.setColumnName("TTL_DELIV_QTY");
      totalAllocLabel.setColumnName(null);
      totalAllocLabel.setDataSet(allocDataSet);
      totalAllocLabel.setColumnName("TTL_ALLOC_QTY");
    }

    // The XOR is true only when the table's current dataset disagrees with the mode, so the
    // rebinding runs just on a switch between box and non-box mode, and the spread checkbox choice
    // is otherwise left alone.
    if (bxiMode ^ (allocTable.getDataSet() == boxDataSet)) {
      if (bxiMode) {
        allocTable.setDataSet(boxDataSet);
        allocTable.setName("receiveBxiTable");
        deliverSpreadCheckBox.setVisible(false);
        deliverBatchButton.setVisible(false);
      } else {
        if (deliverSpreadCheckBox.isSelected()) {
          allocTable.setDataSet(allocDetailDataSet);
        } else {
          allocTable.setDataSet(allocDataSet);
        }
        allocTable.setName("receiveTable");
        deliverSpreadCheckBox.setVisible(true);
        deliverBatchButton.setVisible(true);
      }
    }

    if (bxiMode ^ (sourceTable.getDataSet() == allocView)) {
      if (bxiMode) {
        sourceTable.setDataSet(allocView);
        sourceTable.setName("sourceAssisBxiTable");
      } else {
        sourceTable.setDataSet(sourceDataSet);
        sourceTable.setName("sourceAssisTable");
      }
    }

    if (bxiMode ^ (destinationTable.getDataSet() == bxiAllocRcvTdDataSet)) {
      if (bxiMode) {
        destinationTable.setDataSet(bxiAllocRcvTdDataSet);
        destinationTable.setName("destinationBxiTable");
        destinationSpreadCheckBox.setVisible(false);
      } else {
        if (destinationSpreadCheckBox.isSelected()) {
          destinationTable.setDataSet(destinationGroupDataSet);
        } else {
          destinationTable.setDataSet(destinationDataSet);
        }
        destinationTable.setName("destinationTable");
        destinationSpreadCheckBox.setVisible(true);
      }
    }

    if (bxiMode ^ (resultTable.getDataSet() == boxAllocDetailDataSet)) {
      if (bxiMode) {
        resultTable.setDataSet(boxAllocDetailDataSet);
        resultTable.setName("resultBxiTable");
        resultGroupCheckBox.setVisible(false);
      } else {
        if (resultGroupCheckBox.isSelected()) {
          resultTable.setDataSet(clsColorDataSet);
        } else {
          resultTable.setDataSet(allocDataSet2);
        }
        resultTable.setName("resultTable");
        resultGroupCheckBox.setVisible(true);
      }
    }

    // Outside allocate mode, any destination rows left over are discarded in both the quantity and
    // the box datasets, so no stale destinations show after leaving allocation.
    if (!allocateMode && destinationTable.getDataSet().getRowCount() > 0) {
      destinationDataSet.empty();
      destinationGroupDataSet.empty();
      bxiAllocRcvDataSet.empty();
      bxiAllocRcvTdDataSet.empty();
    }

    if (allocTable.getDataSet().getRowCount() > 0) {
      deliverDeleteAction.setEnabled(true);
      deliverClearAction.setEnabled(true);
    } else {
      deliverDeleteAction.setEnabled(false);
      deliverClearAction.setEnabled(false);
    }

    if ((allocTable.getDataSet().getRowCount() > 0) && allocateMode) {
      deliverAllocateAction.setEnabled(true);
      deliverAllocateAllAction.setEnabled(true);
    } else {
      deliverAllocateAction.setEnabled(false);
      deliverAllocateAllAction.setEnabled(false);
    }
    if (destinationTable.getDataSet().getRowCount() > 0) {
      dtlAllocDeleteAction.setEnabled(true);
      dtlAllocClearAction.setEnabled(true);
    } else {
      dtlAllocDeleteAction.setEnabled(false);
      dtlAllocClearAction.setEnabled(false);
    }
    if (resultTable.getDataSet().getRowCount() > 0) {
      resultDeleteAction.setEnabled(true);
      resultClearAction.setEnabled(true);
    } else {
      resultDeleteAction.setEnabled(false);
      resultClearAction.setEnabled(false);
    }

    if (resultTable.getDataSet().isOpen()) {
      boxLabel.setText(Integer.toString(resultTable.getDataSet().getRowCount()));
    } else {
      boxLabel.setText("0");
    }

    warehComboBox.setEnabled(!modified);

    // The destination import from a distribution center depends on box mode and on both the
    // center's code and name being non-empty.
    boolean disableImportDc = !bxiMode && (dcCode != null) && (dcCode.length() > 0) && (dcName != null) && (dcName.length() > 0);
    deliverImportFromDcAction.setEnabled(!disableImportDc);
    deliverImportFromDcAction.setEnabled(disableImportDc);

    // The dataset may be unset or closed, so the count shows 0 instead of reading rows from it.
    if (allocTable.getDataSet() != null && allocTable.getDataSet().isOpen()) {
      infoLabel.setText(Integer.toString(allocTable.getDataSet().getRowCount()));
    } else {
      infoLabel.setText("0");
    }

  }

  // Only the warehouse id is checked, but the error points at the warehouse number column and
  // field, which is what the user edits.
  private void validateMaster(DataSet dataSet, ReadWriteRow readWriteRow) {
    if (masterDataSet.isNull("WAREH_ID")) {
      throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
    }
  }

  // Row validator for quantity detail rows. Product code and delivered quantity are required; a
  // missing allocated quantity is stored as zero, so later totals never meet a null.
  private void validateDetail(DataSet dataSet, ReadWriteRow readWriteRow) {
    if (readWriteRow.getString("PROD_CODE").length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CODE"), allocTable);
    }
    if (readWriteRow.isNull("DELIV_QTY")) {
      throw new ColumnRequiredException(allocDataSet.getColumn("DELIV_QTY"), allocTable);
    }
    if (readWriteRow.isNull("ALLOC_QTY")) {
      readWriteRow.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
    }
  }

  // Row validator for box detail rows. Class, color and delivered boxes are required, and missing
  // allocated boxes become zero. Box counts are read from boxDataSet's current row, not from the
  // row passed in.
  private void validateBxiDetail(DataSet dataSet, ReadWriteRow readWriteRow) {
    if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CLS_CODE"), allocTable);
    }
    if (readWriteRow.isNull("COLOR_ID")) {
      throw new ColumnRequiredException(readWriteRow.getColumn("COLOR_CODE"), allocTable);
    }
    if (boxDataSet.isNull("DELIV_BOX")) {
      throw new ColumnRequiredException(boxDataSet.getColumn("DELIV_BOX"), allocTable);
    }
    if (boxDataSet.isNull("ALLOC_BOX")) {
      boxDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
    }
    String egnStr;
    // Without a SAT_ID the spec string is built from the per-size QTY columns; with one, the
    // stored EGN_STR is used after stripping its owner part. An empty result is rejected.
    if (readWriteRow.isNull("SAT_ID")) {
      egnStr = SpecHelper.calculateEigenString(readWriteRow, "SPEC_GRP_ID", "QTY");
    } else {
      egnStr = SpecHelper.stripEigenStringOwner(readWriteRow.getString("EGN_STR"));
    }
    if (egnStr.length() == 0) {
      throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"), allocTable);
    }
    // UNIT_QTY takes the summed size quantity, so one box's unit count matches its spec string.
    readWriteRow.setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));
    readWriteRow.setString("EGN_STR", egnStr);
  }

  // Rebuilds the destination list for the current delivery row from batchRecords. Only records
  // with a positive quantity (or box count) are taken, and each one picks up an already allocated
  // amount when a matching result row exists.
  private void populateDestination() {
    if (allocTable.getDataSet().getRowCount() == 0) {
      return; //首先判断是否为空.
    }
    // Auto allocation is switched off by a simulated click, so its listeners run before the
    // destinations are rebuilt.
    if (autoAllocCheckBox.isSelected()) {
      autoAllocCheckBox.doClick();
    }
    destinationDataSet.empty();
    destinationGroupDataSet.empty();
    bxiAllocRcvDataSet.empty();
    bxiAllocRcvTdDataSet.empty();
    long[] rowIds;
    if (allocTable.getDataSet() == allocDataSet || allocTable.getDataSet() == allocDetailDataSet) {
      // Destination datasets stay read-only except during this rebuild; the finally block locks
      // them again even if loading a record throws.
      destinationDataSet.setEnableInsert(true);
      destinationGroupDataSet.setEnableInsert(true);
      destinationGroupDataSet.setEnableDelete(true);
      try {
        DataRow destinationPkRow = new DataRow(allocDataSet2, new String[]{
          "SRC_DOC_UNIT_ID",
          "SRC_DOC_TYPE",
          "SRC_DOC_NUM",
          "PROD_ID"
        });
        // In the plain view only the current delivery row counts; in the spread view every row
        // sharing class, color and edition with the selected row is collected.
        if (allocTable.getDataSet() == allocDataSet) {
          rowIds = new long[]{
            allocDataSet.getInternalRow()
          };
        } else {
          rowIds = findMatchingRows();
        }
        for (long rowId : rowIds) {
          if (allocDataSet2.getInternalRow() != rowId) {
            allocDataSet2.goToInternalRow(rowId);
          }
          if (batchRecords != null) {
            for (int j = 0; j < batchRecords.recordCount(); j++) {
              Record rcd = batchRecords.getRecord(j);
              // With spreading on, records match on class, color and edition; otherwise they match
              // on product id alone. Either way the quantity must be above zero.
              if ((deliverSpreadCheckBox.isSelected()
                ? (rcd.getField("PROD_CLS_ID").getNumber().compareTo(allocDataSet.getBigDecimal("PROD_CLS_ID")) == 0)
                && (rcd.getField("COLOR_ID").getNumber().compareTo(allocDataSet.getBigDecimal("COLOR_ID")) == 0)
                && (rcd.getField("EDITION").getString().equals(allocDataSet.getString("EDITION")))
                : (rcd.getField("PROD_ID").getNumber().compareTo(allocDataSet.getBigDecimal("PROD_ID")) == 0))
                && (rcd.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) > 0)) {
                destinationDataSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(destinationDataSet, rcd);
                destinationPkRow.setBigDecimal("SRC_DOC_UNIT_ID", destinationDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
                destinationPkRow.setString("SRC_DOC_TYPE", destinationDataSet.getString("SRC_DOC_TYPE"));
                destinationPkRow.setString("SRC_DOC_NUM", destinationDataSet.getString("SRC_DOC_NUM"));
                destinationPkRow.setBigDecimal("PROD_ID", destinationDataSet.getBigDecimal("PROD_ID"));
                // The key is source unit, document type, document number and product, so an
                // existing result for that same source line supplies ALLOC_QTY.
                if (allocDataSet2.locate(destinationPkRow, 32)) {
                  destinationDataSet.setBigDecimal("ALLOC_QTY", allocDataSet2.getBigDecimal("QTY"));
                }
                destinationDataSet.post();
              }
            }
          }
        }
      } finally {
        destinationDataSet.setEnableInsert(false);
        destinationGroupDataSet.setEnableInsert(false);
        destinationGroupDataSet.setEnableDelete(false);
      }
    } else if (allocTable.getDataSet() == boxDataSet) {
      bxiAllocRcvDataSet.setEnableInsert(true);
      bxiAllocRcvTdDataSet.setEnableInsert(true);
      try {
        DataRow bxiAllocRcvPkRow = new DataRow(boxAllocDetailDataSet, new String[]{
          "SRC_DOC_UNIT_ID",
          "SRC_DOC_TYPE",
          "SRC_DOC_NUM",
          "PROD_CLS_ID",
          "COLOR_ID",
          "EDITION",
          "EGN_STR"
        });
        if (batchRecords != null) {
          for (int j = 0; j < batchRecords.recordCount(); j++) {
            Record rcd = batchRecords.getRecord(j);
            // Box records match on class, color, edition and spec string, and need a positive box
            // count.
            if (
              (rcd.getField("PROD_CLS_ID").getNumber().compareTo(boxDataSet.getBigDecimal("PROD_CLS_ID")) == 0)
                && (rcd.getField("COLOR_ID").getNumber().compareTo(boxDataSet.getBigDecimal("COLOR_ID")) == 0)
                && (rcd.getField("EDITION").getString().equals(boxDataSet.getString("EDITION")))
                && (rcd.getField("EGN_STR").getString().equals(boxDataSet.getString("EGN_STR")))
                && (rcd.getField("BOX").getNumber().compareTo(BigDecimal.ZERO) > 0)) {
              bxiAllocRcvTdDataSet.insertRow(false);
              DataSetHelper.loadRowFromRecord(bxiAllocRcvTdDataSet, rcd);
              // The spec string is expanded into the per-size QTY columns of the new row.
              SpecHelper.fillInEigenString(bxiAllocRcvTdDataSet.getString("EGN_STR"), bxiAllocRcvTdDataSet, "QTY", true);
              bxiAllocRcvPkRow.setBigDecimal("SRC_DOC_UNIT_ID", bxiAllocRcvTdDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
              bxiAllocRcvPkRow.setString("SRC_DOC_TYPE", bxiAllocRcvTdDataSet.getString("SRC_DOC_TYPE"));
              bxiAllocRcvPkRow.setString("SRC_DOC_NUM", bxiAllocRcvTdDataSet.getString("SRC_DOC_NUM"));
              bxiAllocRcvPkRow.setBigDecimal("PROD_CLS_ID", bxiAllocRcvTdDataSet.getBigDecimal("PROD_CLS_ID"));
              bxiAllocRcvPkRow.setBigDecimal("COLOR_ID", bxiAllocRcvTdDataSet.getBigDecimal("COLOR_ID"));
              bxiAllocRcvPkRow.setString("EDITION", bxiAllocRcvTdDataSet.getString("EDITION"));
              bxiAllocRcvPkRow.setString("EGN_STR", bxiAllocRcvTdDataSet.getString("EGN_STR"));
              if (boxAllocDetailDataSet.locate(bxiAllocRcvPkRow, 32)) {
                bxiAllocRcvTdDataSet.setBigDecimal("ALLOC_BOX", boxAllocDetailDataSet.getBigDecimal("BOX"));
              }
              // Both box destination datasets are posted so the pending row is committed in each.
              bxiAllocRcvDataSet.post();
              bxiAllocRcvTdDataSet.post();
            }
          }
        }
      } finally {
        bxiAllocRcvDataSet.setEnableInsert(false);
        bxiAllocRcvTdDataSet.setEnableInsert(false);
      }
    }
    // Puts the cursor on the first destination so the table opens at the top.
    destinationTable.getDataSet().first();
  }

  // Returns the internal row ids of every allocDataSet row whose class, color and edition match
  // the current spread row. If nothing matches, the array is empty and no destinations are built.
  private long[] findMatchingRows() {
    ArrayList<Long> rowIds = new ArrayList<>();
    DataRow pkRow = new DataRow(allocDataSet, new String[]{
      "PROD_CLS_ID",
      "COLOR_ID",
      "EDITION"
    });
    pkRow.setBigDecimal("PROD_CLS_ID", allocDetailDataSet.getBigDecimal("PROD_CLS_ID"));
    pkRow.setBigDecimal("COLOR_ID", allocDetailDataSet.getBigDecimal("COLOR_ID"));
    pkRow.setString("EDITION", allocDetailDataSet.getString("EDITION"));
    if (allocDataSet.locate(pkRow, 32)) {
      rowIds.add(allocDataSet.getInternalRow());
      // After the first hit the search is repeated until it fails, adding one id per successful
      // locate.
      while (allocDataSet.locate(pkRow, 2)) {
        rowIds.add(allocDataSet.getInternalRow());
      }
    }
    long[] rowIdArray = new long[rowIds.size()];
    for (int i = 0; i < rowIds.size(); i++) {
      rowIdArray[i] = rowIds.get(i);
    }
    return rowIdArray;
  }

}

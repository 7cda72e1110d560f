package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
  private DestinationNewAction destinationNewAction = new DestinationNewAction();

  private JPanel topPanel = null;

  /**
   * Chooses product class columns instead of product columns
   */
  private JCheckBox autoCheckBox = null;

  private JdbTable allocTable = null;

  private JComboBox destTypeCombo = null;

  private JSplitPane allocSplitPane = null;

  private JPanel bottomPanel = null;

  private TableScrollPane allocScrollPane = null;

  /**
   * Groups by unit and PUA number
   */
  private JCheckBox puaCheck = null;

  /**
   * Groups by job document number
   */
  private JCheckBox allocateNewCheckBox = null;

  /**
   * Groups by product
   */
  private JCheckBox prodCheckBox = null;

  private JdbTable detailTable = null;

  private JdbTable venderTable = null;

  private JButton actionButton = null;

  private TableScrollPane tableScrollPane = null;

  private JPanel contentPanel = null;

  private StorageDataSet allocDataSet = null;

  private TdDataSet allocDataSet3 = null;

  private StorageDataSet allocBxiDataSet = null;

  private TdDataSet allocBoxDataSet = null;

  private StorageDataSet destDataSet = null;

  private StorageDataSet allocationData = null;

  private RecordSet[] recordSets = null;

  private RecordSet[] allocRecordSets = null;

  private RecordFormat[] recordFormats = null;

  private StorageDataSet allocDataSet2 = null;

  private StorageDataSet boxLookupDataSet = null;

  /**
   * Selects the box record set instead of the quantity record set
   */
  private boolean batchAllocating = false;

  /**
   * Suppression of events
   */
  private boolean suppressEvents = false;

  private boolean initialized = false;

  /**
   * Set while the quantity allocation rows are being rebuilt
   */
  private boolean allocating = false;

  /**
   * Automatic Allocating data
   */
  private void allocate() {
    boolean mccEnableEditingInvoked = false;
    if (!this.initialized) {
      this.enableEditing();
      mccEnableEditingInvoked = true;
    }
    // All four allocation tables are emptied before the destination check, so with no destinations
    // the frame is left with empty tables rather than stale rows.
    allocDataSet.empty(); //前后清空手工分限分派基表
    allocDataSet3.empty(); //前后清空手工合同数表

    this.allocBxiDataSet.empty(); //前后清空箱限分派基表
    this.allocBoxDataSet.empty(); //前后清空箱型分派表
    if (this.destDataSet.rowCount() <= 0) {
      updateActionStates();
      return;
    }
    // The previous flag is saved and restored in finally, so a nested call does not turn event
    // suppression off for its caller.
    Boolean bool = this.suppressEvents;
    this.suppressEvents = true;
    allocRecordSets[0] = new RecordSet(recordFormats[0]); //建立RecordSet
    allocRecordSets[1] = new RecordSet(recordFormats[1]); //建立RecordSet
    // Selecting every row means every destination gets a copy of each source record, not only the
    // rows the user had highlighted. With 3 destinations and 10 source records this yields 30
    // rows.
    venderTable.selectAll();
    int[] selectedRows = venderTable.getSelectedRows();
    Variant jobDocNum = new Variant(Variant.STRING);
    // Only the quantity tables (allocDataSet, allocDataSet3) and the box table take a branch; for
    // any other detail data set the method returns without restoring suppressEvents or calling
    // disableEditing.
    if (detailTable.getDataSet() == allocDataSet || detailTable.getDataSet() == this.allocDataSet3) {
      // Set only around the quantity rebuild; listeners can test it to ignore the insert and post
      // events that the loop below fires.
      allocating = true;
      try {
        for (int i = 0, n = selectedRows.length; i < n; i++) {
          destDataSet.getVariant("JOB_DOC_NUM", selectedRows[i], jobDocNum);
          for (int k = 0, m = recordSets[0].recordCount(); k < m; k++) {
            Record fromRecord = recordSets[0].getRecord(k);
            Record toRecord = allocRecordSets[0].append();
            toRecord.copyFrom(fromRecord, null);
            toRecord.getField("JOB_DOC_NUM").setString(jobDocNum.getString());
            // The allocation starts at zero, so rows with no match in the lookup keep zero instead
            // of a copied value.
            toRecord.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
            toRecord.post();
          }
        }
        allocRecordSets[0].post();
        DataRow dataRow = new DataRow(allocDataSet2,
                                      new String[] {"UNIT_ID", "PUA_NUM",
                                      "JOB_DOC_NUM", "PROD_ID"});
        for (int i = 0; i < allocRecordSets[0].recordCount(); i++) { //计算定量
          allocDataSet.insertRow(false);
          DataSetHelper.loadRowFromRecord(allocDataSet,
                                          allocRecordSets[0].getRecord(i),
                                          true);
          dataRow.setBigDecimal("UNIT_ID", allocDataSet.getBigDecimal("UNIT_ID"));
          dataRow.setString("PUA_NUM", allocDataSet.getString("PUA_NUM"));
          dataRow.setString("JOB_DOC_NUM",
                            allocDataSet.getString("JOB_DOC_NUM"));
          dataRow.setBigDecimal("PROD_ID", allocDataSet.getBigDecimal("PROD_ID"));
          // Only an exact match on unit, PUA number, job document and product copies TASK_QTY;
          // otherwise ALLOC_QTY stays zero.
          if (allocDataSet2.locate(dataRow, 32)) { //定位
            allocDataSet.setBigDecimal("ALLOC_QTY",
                                       allocDataSet2.getBigDecimal("TASK_QTY"));
          }
          allocDataSet.post();
        }
      }
      finally {
        allocating = false;
        // The quantity tables are refiltered after the bulk load because rows inserted while
        // filtering was pending may not show.
        allocDataSet.refilter();
        allocDataSet3.refilter();
        this.suppressEvents = bool;
        updateActionStates();
        if (mccEnableEditingInvoked) {
          this.disableEditing();
        }
      }
    }
    else if (detailTable.getDataSet() == this.allocBoxDataSet) {
      try {
        for (int i = 0, n = selectedRows.length; i < n; i++) {
          destDataSet.getVariant("JOB_DOC_NUM", selectedRows[i], jobDocNum);

          for (int k = 0, m = recordSets[1].recordCount(); k < m; k++) {
            Record fromRecord = recordSets[1].getRecord(k);

            Record toRecord = allocRecordSets[1].append();
            toRecord.copyFrom(fromRecord, null);
            toRecord.getField("JOB_DOC_NUM").setString(jobDocNum.getString());
            toRecord.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
            toRecord.post();
          }
        }
        allocRecordSets[1].post();
        DataRow dataRow = new DataRow(this.boxLookupDataSet,
                                      new String[] {"UNIT_ID", "PUA_NUM",
                                      "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                      "EDITION", "EGN_STR"});
        for (int i = 0; i < allocRecordSets[1].recordCount(); i++) { //计算定量
          this.allocBoxDataSet.insertRow(false);
          DataSetHelper.loadRowFromRecord(this.allocBoxDataSet,
                                          allocRecordSets[1].getRecord(i));
          // A missing or failing color lookup only leaves COLOR_CODE empty; the row is still
          // posted.
          try {
            String colorCode = ColorHelper.getByColorId(this.allocBoxDataSet.getBigDecimal(
                "COLOR_ID")).getField("COLOR_CODE").getString();
            this.allocBoxDataSet.setString("COLOR_CODE", colorCode);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          // The eigen string is expanded into the per-spec QTY columns of the current box row
          // before it is posted.
          SpecHelper.fillInEigenString(allocRecordSets[1].getRecord(i).getField(
              "EGN_STR").getString(),
                                       allocBoxDataSet, "QTY", true);
          dataRow.setBigDecimal("UNIT_ID",
                                this.allocBoxDataSet.getBigDecimal("UNIT_ID"));
          dataRow.setString("PUA_NUM", this.allocBoxDataSet.getString("PUA_NUM"));
          dataRow.setString("JOB_DOC_NUM",
                            this.allocBoxDataSet.getString("JOB_DOC_NUM"));
          dataRow.setBigDecimal("PROD_CLS_ID",
                                this.allocBoxDataSet.getBigDecimal("PROD_CLS_ID"));
          dataRow.setBigDecimal("COLOR_ID",
                                this.allocBoxDataSet.getBigDecimal("COLOR_ID"));
          dataRow.setString("EDITION", this.allocBoxDataSet.getString("EDITION"));
          dataRow.setString("EGN_STR", this.allocBoxDataSet.getString("EGN_STR"));

          // The box key adds class, color, edition and eigen string, so two rows differing only in
          // spec stay separate.
          if (boxLookupDataSet.locate(dataRow, 32)) { //定位
            this.allocBoxDataSet.setBigDecimal("ALLOC_BOX",
                                               this.boxLookupDataSet.
                                               getBigDecimal("BOX"));
          }
          this.allocBoxDataSet.post();
        }
      }
      finally {
        // Unlike the quantity branch, this branch neither resets allocating nor refilters; it
        // posts allocBxiDataSet, which nothing above fills.
        this.allocBxiDataSet.post();
        this.suppressEvents = bool;
        updateActionStates();
        if (mccEnableEditingInvoked) {
          this.disableEditing();
        }
      }
    }
  }

  /**
   * Rebuilds allocationData as one row per distinct key made from the checked groupings, in the
   * order unit and PUA number, product, job document.
   */
  private void refreshSelection() {
    boolean mccEnableEditingInvoked = false;
    if (!this.initialized) {
      this.enableEditing();
      mccEnableEditingInvoked = true;
    }
    Boolean bool = this.suppressEvents;
    this.suppressEvents = true;
    try {
      if (allocationData.rowCount() > 0) {
        allocationData.deleteAllRows();
      }
      boolean puaSelected = this.puaCheck.isSelected();
      boolean prodSelected = this.prodCheckBox.isSelected();
      // Grouping by job document only counts when there are destinations
      boolean jobSelected = this.allocateNewCheckBox.isSelected() && destDataSet.rowCount() > 0;
      if (puaSelected || prodSelected || jobSelected) {
        // The auto check box swaps both the id and the code column, so the source records must
        // carry the class columns when it is on.
        String _PROD_ID = this.autoCheckBox.isSelected() ? "PROD_CLS_ID" :
            "PROD_ID";
        String _PROD_ID_CODE = this.autoCheckBox.isSelected() ? "PROD_CLS_CODE" :
            "PROD_CODE";

        String sortedColumns[] = null;

        // All seven nonempty combinations of the three flags are covered, so sortedColumns is
        // never null when the DataRow is built.
        if (puaSelected && !prodSelected &&
            !jobSelected) {
          sortedColumns = new String[] {"UNIT_ID", "PUA_NUM"};
        }
        else if (puaSelected && prodSelected &&
                 !jobSelected) {
          sortedColumns = new String[] {"UNIT_ID", "PUA_NUM", _PROD_ID};
        }
        else if (!puaSelected && !prodSelected &&
                 jobSelected) {
          sortedColumns = new String[] {"JOB_DOC_NUM"};
        }
        else if (!puaSelected && prodSelected &&
                 jobSelected) {
          sortedColumns = new String[] {_PROD_ID, "JOB_DOC_NUM"};
        }
        else if (!puaSelected && prodSelected &&
                 !jobSelected) {
          sortedColumns = new String[] {_PROD_ID};
        }
        else if (puaSelected && prodSelected &&
                 jobSelected) {
          sortedColumns = new String[] {"UNIT_ID", "PUA_NUM", _PROD_ID,
              "JOB_DOC_NUM"};
        }
        else if (puaSelected && !prodSelected &&
                 jobSelected) {
          sortedColumns = new String[] {"UNIT_ID", "PUA_NUM", "JOB_DOC_NUM"};
        }

        DataRow dataRow = new DataRow(allocationData, sortedColumns);
        // Without job grouping the loop runs once; with it, once per destination, walking
        // destDataSet from the last row to the first.
        int k = jobSelected ?
            destDataSet.rowCount() : 1;
        // The record set must match the batch mode, or the columns read below may be absent.
        RecordSet _recordSet = this.batchAllocating ? recordSets[1] :
            recordSets[0];
        for (; k > 0; k--) {
          if (jobSelected) {
            destDataSet.goToRow(k -1);
          }
          for (int i = 0; i < _recordSet.recordCount(); i++) {
            for (int iColumn = 0; iColumn < sortedColumns.length; iColumn++) {
              if (sortedColumns[iColumn].equals("PUA_NUM")) {
                dataRow.setString(sortedColumns[iColumn],
                		  _recordSet.getRecord(i).getField(sortedColumns[iColumn]).getString());
              }
              else if (sortedColumns[iColumn].equals("UNIT_ID") ||
                       sortedColumns[iColumn].equals(_PROD_ID)) {
                dataRow.setBigDecimal(sortedColumns[iColumn],
                		  _recordSet.getRecord(i).getField(sortedColumns[iColumn]).getNumber());
              }
              else if (sortedColumns[iColumn].equals("JOB_DOC_NUM")) {
                dataRow.setString(sortedColumns[iColumn],
                                  destDataSet.getString("JOB_DOC_NUM"));
              }
            }
            // locate is skipped on an empty table, and a new row is inserted only when the key is
            // not already present, which removes duplicates.
            if (allocationData.rowCount() == 0 ||
                !allocationData.locate(dataRow, 32)) { //定位
              allocationData.insertRow(false);

              if (puaSelected) {

                allocationData.setBigDecimal("UNIT_ID",
                                             _recordSet.getRecord(i).getField("UNIT_ID").
                                             getNumber());
                allocationData.setString("PUA_NUM",
                                         _recordSet.getRecord(i).getField("PUA_NUM").
                                         getString());
              }
              if (prodSelected) {
                allocationData.setBigDecimal(_PROD_ID,
                		            _recordSet.getRecord(i).getField(_PROD_ID).getNumber());
               allocationData.setString(_PROD_ID_CODE,
               		            _recordSet.getRecord(i).getField(_PROD_ID_CODE).getString());
              }
              if (jobSelected) {
                allocationData.setString("JOB_DOC_NUM",
                                         destDataSet.getString("JOB_DOC_NUM"));
              }
            }
            // post also runs after a successful locate, which only commits the row the locate
            // moved to.
            allocationData.post();
          }
        }
      }
    }
    finally {
      this.suppressEvents = bool;
      // The lower pane is shown only when some grouping is checked and more than one group
      // results; a single group hides it with a zero-width divider.
      if ((this.puaCheck.isSelected() || this.allocateNewCheckBox.isSelected() ||
           this.prodCheckBox.isSelected()) &&
          allocationData.rowCount() > 1) {
        this.allocScrollPane.setVisible(true);

        this.bottomPanel.setVisible(true);
        // A new split pane's default divider size restores the standard width after it was set to
        // zero.
        this.allocSplitPane.setDividerSize(new JSplitPane().getDividerSize());

      }
      else {
        this.allocScrollPane.setVisible(false);

        this.bottomPanel.setVisible(false);
        this.allocSplitPane.setDividerSize(0);
        this.allocSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
      }
      this.allocSplitPane.resetToPreferredSizes();

      if (mccEnableEditingInvoked) {
        this.disableEditing();
      }
    }

  }

}

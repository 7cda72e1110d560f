package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.event.InternalFrameEvent;

public class ReceivingAllocateFrame extends FunctionFrame {
  private JButton clearButton;
  private JdbTable jdbTable1;
  private JCheckBox xxButton;
  private JdbTable jdbTable3;
  private JCheckBox filterButton;
  private JdbTable jdbTable2;

  private StorageDataSet masterDataSet;
  private StorageDataSet rcpDtlDataSet;
  private TdDataSet rcpDtlTdDataSet;
  private StorageDataSet boxStorageDataSet;
  private TdDataSet allocTdDataSet;
  private StorageDataSet allocQtyDataSet;
  private TdDataSet allocQtyTdDataSet;
  private StorageDataSet allocBoxDataSet;
  private TdDataSet allocBoxTdDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet allocView;
  private StorageDataSet allocDataSet;
  private TdDataSet allocTdDataSet2;

  private boolean dirty = false;
  private boolean suppressEvents = false;

  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(ReceivingAllocateFrame.class.getPackage().getName() +
                               ".Res");

  private class BxiAllocDataSetEditListener
      extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) {
      // Deletes made by this frame's own cascading code set suppressEvents, so they skip this
      // handler and are not undone twice.
      if (suppressEvents) {
        return;
      }
      // Matching rows hidden by the active filter could not be located or deleted, so the filter
      // is switched off first.
      if (filterButton.isSelected()) {
        filterButton.doClick(); // toggle filter
      }
      suppressEvents = true;
      try {
        // Delete the matching allocations
        DataRow row = new DataRow(allocTdDataSet2,
                                  new String[] {
                                  "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
                                  "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                  "EDITION", "EGN_STR"});
        row.setBigDecimal("SRC_DOC_UNIT_ID",
                          dataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
        row.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
        row.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
        row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        row.setString("EDITION", dataSet.getString("EDITION"));
        row.setString("EGN_STR", dataSet.getString("EGN_STR"));
        // Deletes every allocation row for this source document and item rather than just the
        // first, since several can match; each deleteRow moves the cursor so locate is repeated
        // until none is left.
        while (jdbTable2.getDataSet().locate(row, 32)) {
          jdbTable2.getDataSet().deleteRow();
        }
        // Give the deleted boxes back to the box line
        DataRow boxRow = new DataRow(allocTdDataSet,
                                     new String[] {
                                     "PROD_CLS_ID", "COLOR_ID",
                                     "EDITION", "EGN_STR"});
        boxRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        boxRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        boxRow.setString("EDITION", dataSet.getString("EDITION"));
        boxRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
        // Subtracts the deleted row's ALLOC_BOX from the box line's running total; if no box line
        // matches, the total is left alone.
        if (allocTdDataSet.locate(boxRow, 32)) {
          allocTdDataSet.setBigDecimal("ALLOC_BOX", allocTdDataSet.getBigDecimal("ALLOC_BOX").subtract(dataSet.getBigDecimal("ALLOC_BOX")));
          allocTdDataSet.post();
        }
      }
      finally {
        suppressEvents = false;
      }
    }
  }

  private class DlpBxiDataSetRcvBoxColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Changing the received boxes makes existing allocations for the item invalid, so they are
      // all dropped and ALLOC_BOX is reset to zero; suppressEvents keeps these edits from
      // re-entering the allocation listeners.
      suppressEvents = true;
      try {
        // Delete allocations;
        DataRow row = new DataRow(allocTdDataSet2,
                                  new String[] {
                                  "PROD_CLS_ID", "COLOR_ID",
                                  "EDITION", "EGN_STR"});
        row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        row.setString("EDITION", dataSet.getString("EDITION"));
        row.setString("EGN_STR", dataSet.getString("EGN_STR"));
        while (allocTdDataSet2.locate(row, 32)) {
          allocTdDataSet2.deleteRow();
        }
        // Reset after the deletes so the box line's ALLOC_BOX matches the now empty allocation
        // set.
        dataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
      }
      finally {
        suppressEvents = false;
      }
    }
  }

  private class BxiAllocTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws
        Exception, DataSetException {
      // Only edits of ALLOC_BOX made by the user are checked here; internal updates set
      // suppressEvents and pass through.
      if (!suppressEvents && column.getColumnName().equals("ALLOC_BOX")) {
        if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                          DataModel.getDefault().
              getCaption("RCP_BOX.ALLOC_BOX"), BigDecimal.ZERO));
        } else if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
          // Zeroing a line hands its whole old value back to the box line total.
          try {
            suppressEvents = true;
            allocTdDataSet.setBigDecimal("ALLOC_BOX", allocTdDataSet.getBigDecimal("ALLOC_BOX").subtract(dataSet.getBigDecimal("ALLOC_BOX")));
          }
          finally {
            suppressEvents = false;
          }
        } else {
          // modAllocBox is the change from the old value and remainBox is what the box line still
          // has unallocated. Example: RCV_BOX 10, total ALLOC_BOX 7, this line 2 going to 5 gives
          // a change of 3 against a remainder of 3, which is allowed; going to 6 gives 4 and is
          // rejected.
          BigDecimal unrevBox = BigDecimal.ZERO,
              remainBox = allocTdDataSet.getBigDecimal("RCV_BOX").subtract(
              allocTdDataSet.getBigDecimal("ALLOC_BOX")),
              modAllocBox = value.getBigDecimal().subtract(dataSet.getBigDecimal("ALLOC_BOX"));
          // The new value must also not exceed this line's own BOX.
          if (modAllocBox.compareTo(remainBox) > 0 ||
              value.getBigDecimal().compareTo(dataSet.getBigDecimal("BOX")) > 0) {
            throw new DataSetException(resourceBundle.getString(
                "MSG_ALLOC_BOX_EXCEEDS_LIMIT"));
          }
          else {
            try {
              suppressEvents = true;
              // The total is adjusted in validate, before the change is posted; if a later step
              // rejects the value, the total has already moved.
              allocTdDataSet.setBigDecimal("ALLOC_BOX", allocTdDataSet.getBigDecimal("ALLOC_BOX").add(modAllocBox));
            }
            finally {
              suppressEvents = false;
            }
          }
        }
      }
    }

    public void changed(DataSet dataSet, Column column, Variant value) {
      // Keeps the allocation table in step with the validated ALLOC_BOX: zero removes the row, and
      // a non-zero value inserts or updates one.
      if (!suppressEvents && column.getColumnName().equals("ALLOC_BOX")) {
        if (filterButton.isSelected()) {
          filterButton.doClick(); // toggle filter
        }
        suppressEvents = true;
        // Inserts are enabled only for the duration of this sync and turned off again in finally,
        // so the user cannot add allocation rows directly.
        allocDataSet.setEnableInsert(true);
        allocTdDataSet2.setEnableInsert(true);
        try {
          DataRow row = new DataRow(allocTdDataSet2,
                                    new String[] {
                                    "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
                                    "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                    "EDITION", "EGN_STR"});
          row.setBigDecimal("SRC_DOC_UNIT_ID",
                            dataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
          row.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
          row.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
          row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
          row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
          row.setString("EDITION", dataSet.getString("EDITION"));
          row.setString("EGN_STR", dataSet.getString("EGN_STR"));
          boolean b = allocTdDataSet2.locate(row, 32);
          if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) { // BOX of allocation is zero
            if (b) { // then delete allocation
              allocTdDataSet2.deleteRow();
            }
          }
          else { // BOX of allocation is not zero
            if (!b) { // then insert allocation
              allocDataSet.insertRow(false);
              // The new allocation takes its key and item columns from the current row; BOX is
              // then set on the row that was located or inserted.
              dataSet.copyTo(allocDataSet);
            }
            allocTdDataSet2.setBigDecimal("BOX", value.getBigDecimal());
          }
        }
        finally {
          suppressEvents = false;
          allocDataSet.setEnableInsert(false);
          allocTdDataSet2.setEnableInsert(false);
        }
        // dirty is set only after the sync completes, so updateControls sees the new state.
        dirty = true;
        updateControls();
      }
    }
  }

  private class BxiAllocDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
      // Rows with a null BOX would throw here; rows with zero or negative BOX are hidden while the
      // filter is on.
      if (readRow.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) > 0) {
        rowFilterResponse.add();
      } else {
        rowFilterResponse.ignore();
      }
    }
  }

  private class DtlAllocClearAction
      extends AbstractAction {
    DtlAllocClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Zeroing every row would otherwise run the per-row allocation listeners once for each line,
      // so they are suppressed and the allocation tables are emptied in bulk afterwards.
      suppressEvents = true;
      try {
        // Saved because walking the data set with first and next moves the cursor; it is restored
        // afterwards when there was a current row.
        int rcpDtlRow = jdbTable1.getDataSet().getRow();
        // The BXI_ENABLED flag on the master row decides whether box allocations or quantity
        // allocations are cleared.
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
          allocTdDataSet.first();
          while (allocTdDataSet.inBounds()) {
            allocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            allocTdDataSet.next();
          }
        } else {
          rcpDtlDataSet.first();
          while (rcpDtlDataSet.inBounds()) {
            rcpDtlDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
            rcpDtlDataSet.next();
          }
        }
        if (rcpDtlRow >= 0) {
          jdbTable1.getDataSet().goToRow(rcpDtlRow);
        }
        jdbTable2.getDataSet().deleteAllRows();
        jdbTable3.getDataSet().deleteAllRows();
      }
      finally {
        suppressEvents = false;
      }
      dirty = true;
      updateControls();
    }
  }

  private class CloseAction
      extends AbstractAction {
    public CloseAction() {
      super(
          DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent ae) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class DestinationSpreadedCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        // Pending edits are posted before the view is switched; if posting fails, the check box is
        // put back to its previous state and the error is reported instead of switching.
        jdbTable3.getDataSet().post();
      }
      catch (DataSetException ex) {
        xxButton.setSelected(!xxButton.isSelected());
        // With no exception listeners registered the error is rethrown to the caller.
        if (DataSetException.getExceptionListeners() == null)
          throw ex;

        DataSetException.getExceptionListeners().
            dispatch(new ExceptionEvent(xxButton.isSelected() ?
                                        allocBoxTdDataSet : allocQtyDataSet,
                                        jdbTable3, ex));
        return;
      }

      // When checked, the table shows allocQtyDataSet through the allocQtyTdDataSet view; when
      // unchecked it shows the raw data set, and the view is detached.
      if (xxButton.isSelected()) {
        allocQtyTdDataSet.setDataSet(allocQtyDataSet);
        jdbTable3.setDataSet(allocQtyTdDataSet);
      }
      else {
        allocQtyTdDataSet.setDataSet(null);
        jdbTable3.setDataSet(allocQtyDataSet);
      }
      if (jdbTable3.getDataSet().rowCount() > 0) {
        // Moving back to the current row refreshes the dependent controls after the data set is
        // swapped.
        jdbTable3.getDataSet().goToRow(jdbTable3.getDataSet().getRow());
      }
    }
  }

  private class CancelAction
      extends AbstractAction {
    public CancelAction() {
      super(
          DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent ae) {
      // The cancel and reset calls fire many column and edit events; suppressEvents keeps the
      // allocation listeners from recomputing totals while the data sets are rolled back.
      suppressEvents = true;
      try {
        masterDataSet.cancel();
        rcpDtlDataSet.cancel();
        rcpDtlTdDataSet.cancel();
        boxStorageDataSet.cancel();
        allocTdDataSet.cancel();
        allocDataSet2.cancel();
        allocView.cancel();
        allocDataSet.cancel();
        allocTdDataSet2.cancel();
        masterDataSet.reset();
        rcpDtlDataSet.reset();
        rcpDtlTdDataSet.reset();
        boxStorageDataSet.reset();
        allocTdDataSet.reset();
        // reset can restore deleted rows, so inserts are briefly enabled on the allocation data
        // sets and always turned off again in finally.
        allocDataSet2.setEnableInsert(true);
        allocView.setEnableInsert(true);
        allocDataSet.setEnableInsert(true);
        allocTdDataSet2.setEnableInsert(true);
        try {
          allocDataSet2.reset();
          allocView.reset();
          allocDataSet.reset();
          allocTdDataSet2.reset();
        }
        finally {
          allocDataSet2.setEnableInsert(false);
          allocView.setEnableInsert(false);
          allocDataSet.setEnableInsert(false);
          allocTdDataSet2.setEnableInsert(false);
        }
        // The views are rebuilt only when they are bound to a source data set.
        if (rcpDtlTdDataSet.getDataSet() != null) {
          rcpDtlTdDataSet.build();
        }
        if (allocView.getDataSet() != null) {
          allocView.build();
        }
      }
      finally {
        suppressEvents = false;
      }
      // Going to the first row repopulates the allocation panes; with no receipt lines they are
      // emptied instead.
      if (jdbTable1.getDataSet().getRowCount() > 0) {
        jdbTable1.getDataSet().goToRow(0);
      }
      else {
        allocQtyDataSet.empty();
        allocQtyTdDataSet.empty();
        allocBoxDataSet.empty();
        allocBoxTdDataSet.empty();
      }
      dirty = false;
      updateControls();
    }
  }
}

package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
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
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Frame for allocating purchase applications.
 */
public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
  static private ResourceBundle resources = ResourceBundle
      .getBundle(PurchaseApplicationAllocatingFrame.class.getPackage()
          .getName()
          + ".Res");

  private JToolBar mainToolBar;
  private JLabel infoLabel;

  private JPanel topPanel;
  private JSplitPane mainSplitPane;
  private JToolBar allocToolBar;
  private JdbTable allocTable;

  private JPanel bottomPanel;
  private JCheckBox prodCheckBox;
  private JPanel bottomPanel2;
  private JToolBar destToolBar;
  // filter control for the result table
  private DataSetFilterPanel resultFilterPanel;
  private JToolBar actionToolBar;
  private JCheckBox autoFillCheckBox;
  private JCheckBox allocCheckBox;
  private TableScrollPane tableScrollPane;
  // table that contains detail data of allocation result
  private JdbTable resultTable;

  private JPanel contentPanel;

  private JCheckBox mfrAsVenderCheck;

  // data set for allocating
  private StorageDataSet allocDataSet;
  private RecordSet[] recordSets;

  private StorageDataSet allocDataSet2;

  // view on allocDataSet2
  private TdDataSet destinationQtyView;

  private StorageDataSet boxLookupDataSet;

  // view on boxLookupDataSet
  private TdDataSet allocTdDataSet;

  private boolean batchAllocating = false;

  // bypass any data changed event
  // to prevent infinite changed event dispatch within event callback
  private boolean suppressEvents = false;

  private ArrayList<JInternalFrame> openFrames;
  private HashMap<String, ArrayList<String>> columnsByTable;
  private String[] docNumbers;

  // whether data is loaded when the frame is opened
  private boolean autoRefresh = true;

  private boolean refreshAfterWork = false;
  private boolean initialized = false;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private GenerateAction generateAction = new GenerateAction();

  // when set, result rows bypass the filter panel
  private boolean busy = false;

  private class ResultDtlDataSetEditListener extends EditAdapter {
    public void deleting(DataSet dataSet) throws Exception {
      // The previous flag is saved and restored in the finally block so nested handlers keep the
      // caller's suppression state.
      boolean oldSuppressEvents = suppressEvents;
      suppressEvents = true;

      boolean autoEdit = false;
      // Before initialization editing may be off, so it is turned on for this delete and turned
      // off again in the finally block.
      if (!initialized) {
        enableEditing();
        autoEdit = true;
      }

      try {
        BigDecimal qty = dataSet.getBigDecimal("QTY");
        DataRow daRow = new DataRow(allocDataSet, new String[] { "UNIT_ID",
            "PUA_NUM", "JOB_DOC_NUM", "PROD_ID" });
        daRow.setBigDecimal("UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
        daRow.setString("PUA_NUM", dataSet.getString("PUA_NUM"));
        daRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
        daRow.setString("JOB_DOC_NUM", dataSet.getString("JOB_DOC_NUM"));
        // The allocating row is matched on all four key columns; when none matches, its ALLOC_QTY
        // stays as it was.
        if (allocDataSet.locate(daRow, 32)) {
          allocDataSet.setAssignedNull("ALLOC_QTY");
        }

        // Mirrors the deleted quantity in the first record set by subtracting it from ALLOC_QTY;
        // the match uses only unit, application and product, not the job document number, and
        // nothing is changed when no record matches.
        int allocTableRow = recordSets[0].locate(0, new String[] {
            "UNIT_ID", "PUA_NUM", "PROD_ID" }, new Object[] {
            dataSet.getBigDecimal("UNIT_ID"), dataSet.getString("PUA_NUM"),
            dataSet.getBigDecimal("PROD_ID") }, 0);
        if (allocTableRow >= 0)
          recordSets[0].getRecord(allocTableRow).getField("ALLOC_QTY")
              .setNumber(
                  recordSets[0].getRecord(allocTableRow).getField("ALLOC_QTY")
                      .getNumber().subtract(qty));
      } finally {
        suppressEvents = oldSuppressEvents;
        if (autoEdit)
          disableEditing();
      }
    }
  }

  private class ResultDtlDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // While busy every row passes, so result rows are not hidden by the filter panel during
      // batch work.
      boolean ok = busy ? true : resultFilterPanel.match(row);

      if (ok)
        response.add();
      else
        response.ignore();
    }
  }

  private class ResultDtlDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      if (suppressEvents)
        return;

      updateActionStates();
    }
  }

  private class ResultDtlTdDataSetRowFilterListener implements
      RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // Same rule as the result data set filter, so both views show the same rows.
      boolean ok = busy ? true : resultFilterPanel.match(row);

      if (ok)
        response.add();
      else
        response.ignore();
    }
  }

  private class ResultSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // Pending edits are posted before the table's data set is swapped; on failure the check
        // box is flipped back and the view stays unchanged.
        if (resultTable.getDataSet() != null)
          resultTable.getDataSet().post();
      } catch (DataSetException exp) {
        autoFillCheckBox.setSelected(!autoFillCheckBox.isSelected());

        // Registered exception listeners receive the error; only when there are none is it
        // rethrown.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(allocDataSet2, resultTable, exp));
          return;
        } else
          throw exp;
      }

      // Swapping data sets fires change events; they are suppressed so updateActionStates does not
      // run against a half-switched table.
      boolean oldSuppressEvents = suppressEvents;
      suppressEvents = true;

      try {
        // Auto fill shows a view: the box lookup view in batch mode, otherwise the destination
        // quantity view over allocDataSet2. Without it the table shows allocDataSet2 directly and
        // the view is detached.
        if (autoFillCheckBox.isSelected()) {
          if (batchAllocating) {
            allocTdDataSet.setDataSet(boxLookupDataSet);
            resultTable.setDataSet(allocTdDataSet);
          } else {
            destinationQtyView.setDataSet(allocDataSet2);
            resultTable.setDataSet(destinationQtyView);
          }
        } else {
          destinationQtyView.setDataSet(null);
          resultTable.setDataSet(allocDataSet2);
        }
      } finally {
        suppressEvents = oldSuppressEvents;
      }

      // Re-entering the current row refreshes the newly bound data set's cursor; skipped when it
      // has no rows.
      if (resultTable.getDataSet().getRowCount() > 0)
        resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());

      refreshVenderColumns();
    }
  }

  private class ResultShieldCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (allocCheckBox.isSelected())
        resultFilterPanel.setVisible(true);
      else
        resultFilterPanel.setVisible(false);
    }
  }

  private class SplittedByMfrCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // The manufacturer-as-vender option only applies when this box is selected; clearing the box
      // also clears the option so no hidden selection is kept.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        mfrAsVenderCheck.setEnabled(true);
      } else {
        mfrAsVenderCheck.setSelected(false);
        mfrAsVenderCheck.setEnabled(false);
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameClosed(InternalFrameEvent e) {
      // dispose the windows holding floating tool bars
      JToolBar[] bars = new JToolBar[] { mainToolBar, allocToolBar,
          destToolBar, actionToolBar };
      for (JToolBar bar : bars) {
        // A floating tool bar lives in its own window, which would outlive this frame unless
        // disposed here.
        Container container = bar.getTopLevelAncestor();
        if (container instanceof Window) {
          ((Window) container).dispose();
        }
      }

      // This frame stops counting as open, and its document numbers are dropped from the "PUA"
      // list so they can be used again.
      openFrames.remove(PurchaseApplicationAllocatingFrame.this);

      // release the document numbers held by this frame
      ArrayList<String> vector = columnsByTable.get("PUA");
      for (int i = 0; i < docNumbers.length; i++)
        vector.remove(docNumbers[i]);
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Closing events with no source are ignored, so no prompt or dispose happens for them.
      if (e.getSource() == null)
        return;

      // Snapshot of whether the displayed result set has rows; the anonymous cleaner below
      // captures this final copy, not a later row count.
      final boolean hasRows = resultTable.getDataSet().rowCount() > 0;

      if (hasRows) {
        String message = resources
            .getString("MSG_EXIT_WITHOUT_GENERATE_PROMPT");

        int answer = JOptionPane.showConfirmDialog(
            PurchaseApplicationAllocatingFrame.this, message, getTitle(),
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        switch (answer) {
        // Both the cleaner and the generate call are guarded by hasRows, which is always true
        // inside this branch, so YES starts generation and the cleaner never disposes the frame
        // itself.
        case JOptionPane.YES_OPTION: {
          wireWorker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
              wireWorker.setCleaner(null);

              if (!hasRows)
                dispose();
            }
          });

          if (hasRows)
            generateAction.actionPerformed(new ActionEvent(generateAction, 0,
                (String) generateAction.getValue(Action.ACTION_COMMAND_KEY)));

          break;
        }
        case JOptionPane.NO_OPTION:
          dispose();
          break;
        case JOptionPane.CANCEL_OPTION:
          break;
        // Any answer other than yes, no or cancel, such as closing the dialog, disposes the frame
        // like NO.
        default:
          dispose();
          break;
        }
      } else
        dispose();
    }

    public void internalFrameOpened(InternalFrameEvent e) {
      // Loading runs only once: the hook clears autoRefresh, so opening the frame again does not
      // reload.
      if (!autoRefresh)
        return;

      wireWorker.attachDesktop(getTitle(), 3, bottomPanel2,
          new Component[] { mainToolBar, mainSplitPane });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object data = loadReferenceData();
          // Authority is checked after the reference data loads, inside the same background work.
          checkResolveAuthority();
          return data;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // Callbacks are removed first so later runs of this shared worker do not reuse them.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          autoRefresh = false;

          boolean successed = true;
          try {
            applyData(data);
          } catch (Exception exp) {
            exp.printStackTrace();

            successed = false;
            JOptionPane.showMessageDialog(
                PurchaseApplicationAllocatingFrame.this,
                ExceptionFormat.format(exp), getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }

          // The frame closes itself when loading fails or refreshAfterWork is false; only a
          // successful load with refreshAfterWork set keeps it open with refreshed action states.
          if (!refreshAfterWork || !successed)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          else
            updateActionStates();
        }
      });
      // A failed or resumed load has no usable data, so the frame closes itself.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable t) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }
  }
}

/*
 * Lets a user list candidate source documents, keyed by MTU_NUM, and confirm selected ones on the
 * server, each confirmation producing a material arrival note number (MAV_NUM). When the frame
 * opens, a shared background worker reads a default day count and seeds the filter panel's date
 * range. The refresh action sends the filter tree to the server and loads the returned records
 * into the candidate data set. The import action confirms each selected candidate, then moves the
 * confirmed ones from the candidate list into the result list. Each job installs its own callbacks
 * on the single worker and clears them when done, and refreshControls re-derives the enabled
 * actions and row count after every change.
 */
package com.jalratro.crosslink.material.customersupply.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.customersupply.intf.MaterialArrivalNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Internal frame holding two in-memory data sets: candidates shown in the main table and generated
 * MAV numbers shown in the side table. All server calls go through the one worker field, so only
 * one job runs at a time.
 */
public class MaterialArrivalNoteImportFrame extends FunctionFrame {
  private JButton showMavButton;
  private JPanel buttonPanel;
  private StorageDataSet resultDataSet;
  private JdbTable resultTable;
  private TableScrollPane resultScrollPane;
  private JPanel resultPanel;
  private StorageDataSet candidateDataSet;
  private JLabel rowCountValue;
  private JLabel rowCountLabel;
  /**
   * Length of the default document-date window in days; -1 until fetchDefaults reads a parsable
   * system parameter, and any value of 0 or less leaves the date filter untouched.
   */
  private int defaultDays = -1;
  private CloseAction closeAction = new
      MaterialArrivalNoteImportFrame.CloseAction();
  private RefreshAction refreshAction = new
      MaterialArrivalNoteImportFrame.RefreshAction();
  private MaterialArrivalNoteImportFrame.ImportAction importAction = new
      MaterialArrivalNoteImportFrame.ImportAction();
  private ShowMavAction showMavAction = new
      MaterialArrivalNoteImportFrame.ShowMavAction();
  private JdbTable candidateTable;
  private TableScrollPane candidateScrollPane;
  private JPanel candidatePanel;
  private DataSetFilterPanel filterPanel;
  private JPanel centerPanel;
  private JPanel summaryPanel;
  private JPanel bottomCenterPanel;
  private JPanel bottomPanel;
  private JButton importButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JToolBar toolBar;
  /**
   * The single background worker shared by the open, refresh and import jobs; each job replaces
   * its worker and callbacks before calling start.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Set on the worker thread by markWorkDone once fetchDefaults returns, and read by the open hook
   * to decide whether the frame may stay open.
   */
  private boolean workDone = false;

  /**
   * Toolbar action that closes the frame by firing the same closing event as the title-bar button,
   * so both paths reach the internalFrameClosing listener.
   */
  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"),
            null);
      putValue("SmallIcon",
               new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/close.png")));
      putValue("ShortDescription",
               DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      MaterialArrivalNoteImportFrame.this.fireInternalFrameEvent(
          InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Toolbar action that confirms every selected candidate on the server; enabled by
   * refreshControls only while at least one candidate row is selected.
   */
  private class ImportAction
      extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"),
            null);
      putValue("SmallIcon",
               new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/import.png")));
      putValue("ShortDescription",
               DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Gathers the selected MTU numbers into a map, runs the confirmations in the background, and
     * lets the cleaner move confirmed rows into the result list.
     */
    public void actionPerformed(ActionEvent e) {
      // Keys are MTU numbers, values start as null and are replaced by the MAV number the server
      // returns; a number selected twice is kept once, and iteration order follows the HashMap,
      // not the table.
      final HashMap candidates = new HashMap();

      // Runs off the event thread: one remote stub serves all confirmations in this run.
      class ImportWorker
          implements WireWorker.Worker {
        public Object work() throws Throwable {
          VariantHolder p1 = new VariantHolder();
          VariantHolder p2 = new VariantHolder();

          MaterialArrivalNote obj = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(MaterialArrivalNote.class);

          // Stops at the first candidate the server rejects, throwing its message; candidates
          // confirmed before that keep their MAV number in the map and later ones stay null.
          for (Iterator i = candidates.keySet().iterator(); i.hasNext(); ) {
            String mtuNum = (String) i.next();
            // confirmCandidate reports success in its return value, fills p1 with the result array
            // and p2 with the error text on failure.
            if (!obj.confirmCandidate(mtuNum, p1, p2)) {
              throw new RemoteException( (String) p2.value);
            }
            // Element 1 of the returned array carries the generated MAV number for this candidate.
            String mavNum = new String( (String) ( (Object[]) p1.value)[1]);
            candidates.put(mtuNum, mavNum);
          }
          return null;
        }
      }

      MaterialArrivalNoteImportFrame.this.worker.setWorker(new ImportWorker());

      // Cleaner that reflects the finished import in both tables on the event side.
      class ImportCleaner
          implements WireWorker.Cleaner {
        public void clean() {
          // Cleared first so this cleaner does not run again after a later refresh or import job
          // on the same worker.
          MaterialArrivalNoteImportFrame.this.worker.setCleaner(null);

          // Key-only row used to locate a candidate by MTU_NUM alone.
          DataRow mtuNumRow = new DataRow(MaterialArrivalNoteImportFrame.this.
                                          candidateDataSet,
                                          new String[] {"MTU_NUM"});

          // For example, with candidates A mapped to M1 and B still null, only A is removed from
          // the candidate list and only M1 is added to the result list.
          for (Iterator i = candidates.keySet().iterator(); i.hasNext(); ) {
            String mtuNum = (String) i.next();
            // A null value means the server never confirmed this number, so its candidate row
            // stays in place.
            if (candidates.get(mtuNum) != null) {
              mtuNumRow.setString("MTU_NUM", mtuNum);
              // The row is deleted only if still present, but the MAV number is recorded either
              // way.
              if (MaterialArrivalNoteImportFrame.this.candidateDataSet.locate(
                  mtuNumRow, Locate.FIRST)) {
                MaterialArrivalNoteImportFrame.this.candidateDataSet.deleteRow();
              }
              // Each confirmed candidate adds one result row holding only its MAV_NUM.
              MaterialArrivalNoteImportFrame.this.resultDataSet.insertRow(false);
              MaterialArrivalNoteImportFrame.this.resultDataSet.setString(
                  "MAV_NUM", (String) candidates.get(mtuNum));
              MaterialArrivalNoteImportFrame.this.resultDataSet.post();
            }
          }

          MaterialArrivalNoteImportFrame.this.refreshControls();
        }
      }

      // The worker and cleaner are installed before the selection check, so an empty selection
      // returns here with the cleaner already set.
      MaterialArrivalNoteImportFrame.this.worker.setCleaner(new ImportCleaner());

      // With no selection there is nothing to confirm, so the worker is not started.
      if (MaterialArrivalNoteImportFrame.this.candidateTable.getSelectedRow() < 0) {
          return;
      }

      DataRow candidateRow = new DataRow(MaterialArrivalNoteImportFrame.this.
                                         candidateDataSet);

      // Selected view indices are read through the table's data set into one reused row,
      // collecting only the MTU_NUM of each.
      for (int i : MaterialArrivalNoteImportFrame.this.candidateTable.getSelectedRows()) {
        MaterialArrivalNoteImportFrame.this.candidateTable.getDataSet().getDataRow(i, candidateRow);
        candidates.put(candidateRow.getString("MTU_NUM"), null);
      }

      MaterialArrivalNoteImportFrame.this.worker.start();
    }
  }

  private class RefreshAction
      extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"),
            null);
      putValue("SmallIcon",
               new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue("ShortDescription",
               DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Clears both lists, then reloads candidates from the server using the current filter
     * conditions.
     */
    public void actionPerformed(ActionEvent e) {
      // Both lists are emptied before the idle check, so pressing refresh while a job runs still
      // clears them without reloading.
      MaterialArrivalNoteImportFrame.this.candidateDataSet.empty();
      MaterialArrivalNoteImportFrame.this.resultDataSet.empty();

      // The server receives a map whose "filter" entry is the condition tree built from the filter
      // panel.
      final Object params = new HashMap();
      ( (Map) params).put("filter",
                          MaterialArrivalNoteImportFrame.this.filterPanel.
                          buildFilterTree());

      // Only one job may run on the shared worker; a refresh during another job is ignored.
      if (!MaterialArrivalNoteImportFrame.this.worker.isIdle()) {
        return;
      }

      class RefreshWorker
          implements WireWorker.Worker {
        /**
         * Fetches the candidate records in the background and returns them to the hook.
         */
        public Object work() throws Throwable {
          VariantHolder p1 = new VariantHolder();
          // p1 is seeded with an empty record set for listCandidate to fill.
          p1.value = new TransientRecordSet();
          VariantHolder p2 = new VariantHolder();

          MaterialArrivalNote obj = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(MaterialArrivalNote.class);

          // A false return means failure, with the message in p2, which surfaces as a
          // RemoteException.
          if (!obj.listCandidate(params, p1, p2)) {
            throw new RemoteException( (String) p2.value);
          }

          return p1.value;
        }
      }

      MaterialArrivalNoteImportFrame.this.worker.setWorker(new RefreshWorker());

      // On success, replaces the candidate list with the returned records and moves to the first
      // row.
      class RefreshHook
          implements WireWorker.Hook {
        public void hook(Object returned) {
          // All three callbacks are cleared so they do not fire for the next job started on the
          // shared worker.
          MaterialArrivalNoteImportFrame.this.worker.setHook(null);
          MaterialArrivalNoteImportFrame.this.worker.setCorrector(null);
          MaterialArrivalNoteImportFrame.this.worker.setResumer(null);

          // The returned value is the record set produced by RefreshWorker.
          DataSetHelper.loadFromRecordSet(MaterialArrivalNoteImportFrame.this.
                                          candidateDataSet,
                                          (RecordSet) returned);
          MaterialArrivalNoteImportFrame.this.candidateDataSet.first();
          MaterialArrivalNoteImportFrame.this.refreshControls();
        }
      }

      MaterialArrivalNoteImportFrame.this.worker.setHook(new RefreshHook());

      // On error, only resets callbacks and controls; the candidate list stays as emptied at the
      // start.
      class RefreshCorrector
          implements WireWorker.Corrector {
        public void correct(Throwable error) {
          MaterialArrivalNoteImportFrame.this.worker.setHook(null);
          MaterialArrivalNoteImportFrame.this.worker.setCorrector(null);
          MaterialArrivalNoteImportFrame.this.worker.setResumer(null);
          MaterialArrivalNoteImportFrame.this.refreshControls();
        }
      }

      MaterialArrivalNoteImportFrame.this.worker.setCorrector(new
          RefreshCorrector());

      // When the worker is resumed, resets callbacks and controls in the same way as the
      // corrector.
      class RefreshResumer
          implements WireWorker.Resumer {
        public void resume() {
          MaterialArrivalNoteImportFrame.this.worker.setHook(null);
          MaterialArrivalNoteImportFrame.this.worker.setCorrector(null);
          MaterialArrivalNoteImportFrame.this.worker.setResumer(null);
          MaterialArrivalNoteImportFrame.this.refreshControls();
        }
      }

      MaterialArrivalNoteImportFrame.this.worker.setResumer(new RefreshResumer());
      MaterialArrivalNoteImportFrame.this.worker.start();
    }
  }

  /**
   * Opens the arrival note frame for the result row that is current in the result table.
   */
  private class ShowMavAction
      extends AbstractAction {
    ShowMavAction() {
      super(DataModel.getDefault().getPopUp("DETAIL"), null);
    }

    /**
     * Does nothing when no MAV number has been generated yet.
     */
    public void actionPerformed(ActionEvent e) {
      if (MaterialArrivalNoteImportFrame.this.resultDataSet.isEmpty()) {
          return;
      }

      MaterialArrivalNoteFrame frame = new MaterialArrivalNoteFrame();
      // Builds a one-condition tree, MAV_NUM equal to the current result row's number, so the
      // opened frame shows only that note.
      ConditionTree tree = new ConditionTree();
      ConditionLeafNode node = new ConditionLeafNode("MAV_NUM",
          RecordFieldFormat.STRING, "=");
      node.setString(MaterialArrivalNoteImportFrame.this.resultDataSet.getString(
          "MAV_NUM"));
      tree.setRoot(node);
      // This frame is passed as the parent of the opened note frame.
      frame.show(MaterialArrivalNoteImportFrame.this, tree);
    }
  }

  /**
   * Builds the layout, loads the saved filter configuration, and wires the frame lifecycle and
   * selection listeners to the shared worker.
   */
  public MaterialArrivalNoteImportFrame() {
    setBounds(0, 0, 600, 400);
    buildLayout();
    // Must follow buildLayout, which creates both the filter panel and the candidate data set; the
    // configuration key is the class name with slashes plus "#filterPanel", for example
    // ".../MaterialArrivalNoteImportFrame#filterPanel".
    this.filterPanel.loadConfig(this.candidateDataSet,
                                MaterialArrivalNoteImportFrame.this.getClass().
                                getName().replace('.', '/') + "#" +
                                filterPanel.getName());
    this.pack();

    // Lifecycle listener: opening starts the default-loading job, closing interrupts the worker
    // and disposes the frame.
    this.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        // Ties the worker to this frame's title, the bottom centre panel, the toolbar and the
        // candidate table; the literal 3 is passed through as given.
        MaterialArrivalNoteImportFrame.this.worker.attachDesktop(
            MaterialArrivalNoteImportFrame.this.getTitle(), 3,
            MaterialArrivalNoteImportFrame.this.bottomCenterPanel,
            new Component[] {MaterialArrivalNoteImportFrame.this.toolBar,
            MaterialArrivalNoteImportFrame.this.candidateScrollPane});

        // Runs after fetchDefaults: applies the result, installs the date-range initializer and
        // initializes the filter; any exception is shown and leads to closing the frame.
        MaterialArrivalNoteImportFrame.this.worker.setHook(new WireWorker.Hook() {
          public void hook(Object returned) {
            MaterialArrivalNoteImportFrame.this.worker.setHook(null);
            MaterialArrivalNoteImportFrame.this.worker.setCorrector(null);
            MaterialArrivalNoteImportFrame.this.worker.setResumer(null);

            // Tracks whether the filter setup succeeded; combined with workDone below to decide
            // between closing the frame and enabling its controls.
            boolean success = true;

            try {
              MaterialArrivalNoteImportFrame.this.applyResult(returned);
              // The initializer must be set before initializeFilter so the date range is filled
              // from the defaultDays value just read.
              MaterialArrivalNoteImportFrame.this.filterPanel.initializer =
                  new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet dataSet) {
                  MaterialArrivalNoteImportFrame.this.applyDateFilter(dataSet);
                }
              };
              MaterialArrivalNoteImportFrame.this.filterPanel.
                  initializeFilter();
            }
            catch (Exception e) {
              success = false;
              JOptionPane.showMessageDialog(MaterialArrivalNoteImportFrame.this,
                                            ExceptionFormat.format(e),
                                            MaterialArrivalNoteImportFrame.this.
                                            getTitle(),
                                            JOptionPane.ERROR_MESSAGE);
            }

            // The frame stays open only if the work step reached markWorkDone and the setup above
            // raised nothing.
            if (!MaterialArrivalNoteImportFrame.this.workDone || !success) {
              MaterialArrivalNoteImportFrame.this.fireInternalFrameEvent(
                  InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
            else {
              MaterialArrivalNoteImportFrame.this.refreshControls();
            }
          }
        });

        // A failure of the opening job closes the frame, since the filter was never initialized.
        MaterialArrivalNoteImportFrame.this.worker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable error) {
            MaterialArrivalNoteImportFrame.this.worker.setHook(null);
            MaterialArrivalNoteImportFrame.this.worker.setCorrector(null);
            MaterialArrivalNoteImportFrame.this.worker.setResumer(null);
            MaterialArrivalNoteImportFrame.this.fireInternalFrameEvent(
                InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // A resume of the opening job also closes the frame after clearing the callbacks.
        MaterialArrivalNoteImportFrame.this.worker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            MaterialArrivalNoteImportFrame.this.worker.setHook(null);
            MaterialArrivalNoteImportFrame.this.worker.setCorrector(null);
            MaterialArrivalNoteImportFrame.this.worker.setResumer(null);
            MaterialArrivalNoteImportFrame.this.fireInternalFrameEvent(
                InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // Reads defaults and then marks the work done; if fetchDefaults throws, markWorkDone is
        // skipped and the hook will close the frame.
        MaterialArrivalNoteImportFrame.this.worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object toReturn = MaterialArrivalNoteImportFrame.this.fetchDefaults();
            MaterialArrivalNoteImportFrame.this.markWorkDone();
            return toReturn;
          }
        });
        MaterialArrivalNoteImportFrame.this.worker.start();
      }

      // Closing is routed here because the default close operation does nothing; a running job is
      // interrupted before disposal.
      public void internalFrameClosing(InternalFrameEvent e) {
        MaterialArrivalNoteImportFrame.this.worker.interrupt();
        MaterialArrivalNoteImportFrame.this.dispose();
      }

      // After closing, disposes the top-level ancestor of the toolbar when that ancestor is a
      // Window.
      public void internalFrameClosed(InternalFrameEvent e) {
        Container toplevel = MaterialArrivalNoteImportFrame.this.toolBar.
                             getTopLevelAncestor();
        if (toplevel instanceof Window) {
          ((Window) toplevel).dispose();
        }
      }
    });

    // Any selection change re-evaluates whether import is enabled.
    this.candidateTable.getSelectionModel().addListSelectionListener(new
        ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        MaterialArrivalNoteImportFrame.this.refreshControls();
      }
    });
  }

  /**
   * Reads the default day count for the document date filter; a missing or non-numeric parameter
   * leaves defaultDays at -1, which disables the default range.
   */
  private Object fetchDefaults() throws Exception {
    try {
      // Any exception from the lookup or the parse is swallowed, so this method returns normally
      // in those cases.
      defaultDays = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception e) {}

    return null;
  }

  private void applyResult(Object returned) throws Exception {}

  /**
   * Called on the worker thread after fetchDefaults returns; the open hook reads the flag later.
   */
  private void markWorkDone() throws Exception {
    this.workDone = true;
  }

  /**
   * Derives control state from the two data sets and the candidate selection; called after every
   * load, import and selection change.
   */
  private void refreshControls() {
    if (this.candidateDataSet.isOpen()) {
      // Import requires both an open candidate set and at least one selected row; the row count
      // label shows the total candidates, not the selection.
      this.importAction.setEnabled(this.candidateTable.getSelectedRowCount() > 0);
      this.rowCountValue.setText(Integer.toString(this.candidateDataSet.
                                                  getRowCount()));
    }
    else {
      this.importAction.setEnabled(false);
      this.rowCountValue.setText("0");
    }

    // A result row must exist before the detail action is useful, since ShowMavAction reads the
    // current result row's MAV_NUM.
    boolean hasResult = this.resultDataSet.isOpen() &&
        this.resultDataSet.getRowCount() > 0;
    this.showMavAction.setEnabled(!hasResult);
    this.showMavAction.setEnabled(hasResult);
  }

  /**
   * Fills the filter's date range so it ends today and spans defaultDays calendar days inclusive;
   * each bound is set only if the filter data set has that column.
   */
  private void applyDateFilter(DataSet dataSet) {
    if (this.defaultDays > 0) {
      Calendar c = Calendar.getInstance();
      String toDateKey = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(toDateKey) != null) {
        dataSet.setDate(toDateKey, new java.sql.Date(c.getTimeInMillis()));
      }
      String fromDateKey = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(fromDateKey) != null) {
        // For example, with defaultDays 7 on the 10th, the to-date is the 10th and the from-date
        // is moved back 6 days to the 4th, giving seven days counting both ends.
        c.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
        dataSet.setDate(fromDateKey, new java.sql.Date(c.getTimeInMillis()));
      }
    }
  }

  /**
   * Creates both in-memory data sets and builds the toolbar, filter panel, candidate table, result
   * table and row-count summary.
   */
  private void buildLayout() {
    this.candidateDataSet = new StorageDataSet();

    Column column_MTU_NUM = new Column();
    column_MTU_NUM.setModel("MTU.MTU_NUM");

    Column column_DOC_DATE = new Column();
    column_DOC_DATE.setModel("MTU.DOC_DATE");

    // ID columns are kept in the data set but hidden from the table; the candidate list shows
    // numbers and names instead.
    Column column_DELIV_UNIT_ID = new Column();
    column_DELIV_UNIT_ID.setVisible(0);
    column_DELIV_UNIT_ID.setModel("MTU.DELIV_UNIT_ID");

    Column column_DELIV_UNIT_NUM = new Column();
    column_DELIV_UNIT_NUM.setModel("DELIV_UNIT.DELIV_UNIT_NUM");

    Column column_DELIV_UNIT_NAME = new Column();
    column_DELIV_UNIT_NAME.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

    Column column_DELIV_WAREH_ID = new Column();
    column_DELIV_WAREH_ID.setVisible(0);
    column_DELIV_WAREH_ID.setModel("MTU.DELIV_WAREH_ID");

    Column column_DELIV_WAREH_NUM = new Column();
    column_DELIV_WAREH_NUM.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column column_DELIV_WAREH_NAME = new Column();
    column_DELIV_WAREH_NAME.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column column_RCV_WAREH_ID = new Column();
    column_RCV_WAREH_ID.setModel("MTU.RCV_WAREH_ID");
    column_RCV_WAREH_ID.setVisible(0);

    Column column_RCV_WAREH_NUM = new Column();
    column_RCV_WAREH_NUM.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column column_RCV_WAREH_NAME = new Column();
    column_RCV_WAREH_NAME.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column column_TTL_QTY = new Column();
    column_TTL_QTY.setModel("MTU.TTL_QTY");

    Column column_TTL_VAL = new Column();
    column_TTL_VAL.setModel("MTU.TTL_VAL");

    Column column_REMARKS = new Column();
    column_REMARKS.setModel("MTU.REMARKS");

    // Column order here is the order the table displays the visible columns.
    candidateDataSet.setColumns(new Column[] {column_MTU_NUM,
                                column_DOC_DATE, column_DELIV_UNIT_ID,
                                column_DELIV_UNIT_NUM, column_DELIV_UNIT_NAME,
                                column_DELIV_WAREH_ID, column_DELIV_WAREH_NUM,
                                column_DELIV_WAREH_NAME, column_RCV_WAREH_ID,
                                column_RCV_WAREH_NUM, column_RCV_WAREH_NAME,
                                column_TTL_QTY, column_TTL_VAL, column_REMARKS});

    candidateDataSet.open();

    // The result set holds only the MAV number of each confirmed candidate.
    this.resultDataSet = new StorageDataSet();

    Column column_RESULT_MAV_NUM = new Column();
    column_RESULT_MAV_NUM.setModel("MAV.MAV_NUM");

    resultDataSet.setColumns(new Column[] {column_RESULT_MAV_NUM});

    resultDataSet.open();

    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "IMPORTER_OF"),
                                       DataModel.getDefault().getCaption("MAV")));
    // Closing does nothing by default; the internalFrameClosing listener handles disposal so the
    // worker can be interrupted first.
    this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    this.setClosable(true);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    toolBar = new javax.swing.JToolBar(DataModel.getDefault().
                                       getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

    this.closeButton = new JButton();
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();

    this.refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();

    this.importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);

    this.bottomPanel = new JPanel();
    bottomPanel.setLayout(new java.awt.BorderLayout());
    getContentPane().add(bottomPanel, java.awt.BorderLayout.PAGE_END);

    this.bottomCenterPanel = new JPanel();
    bottomPanel.add(bottomCenterPanel);
    this.summaryPanel = new JPanel();
    // Outer grid columns and rows of 5 pixels frame the label at cell (1,1) and the value at cell
    // (2,1) with a 5-pixel margin.
    summaryPanel.setLayout(new java.awt.GridBagLayout());
    ( (java.awt.GridBagLayout) summaryPanel.getLayout()).columnWidths = new
        int[] {5, 0, 0, 5};
    ( (java.awt.GridBagLayout) summaryPanel.getLayout()).rowHeights = new
        int[] {5, 0, 5};
    bottomPanel.add(summaryPanel, java.awt.BorderLayout.EAST);

    this.rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getCaption("ROW_COUNT"));
    summaryPanel.add(rowCountLabel,
                     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));

    this.rowCountValue = new JLabel();
    rowCountValue.setText("0");
    summaryPanel.add(rowCountValue,
                     new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));

    this.centerPanel = new JPanel();
    centerPanel.setLayout(new java.awt.BorderLayout());
    getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

    this.filterPanel = new DataSetFilterPanel();
    filterPanel.setName("filterPanel");
    filterPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().
                                           getCaption("FILTER_CONDITIONS"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    centerPanel.add(filterPanel, java.awt.BorderLayout.NORTH);

    this.candidatePanel = new JPanel();
    candidatePanel.setLayout(new java.awt.BorderLayout());
    candidatePanel.setBorder(new TitledBorder(null,
                                              MessageFormat.format(
        DataModel.getDefault().
        getCaption("LIST_OF"),
        DataModel.getDefault().
        getCaption("CANDIDATE")),
                                              TitledBorder.DEFAULT_JUSTIFICATION,
                                              TitledBorder.DEFAULT_POSITION,
                                              null, null));
    centerPanel.add(candidatePanel, java.awt.BorderLayout.CENTER);

    this.candidateScrollPane = new TableScrollPane();
    candidatePanel.add(candidateScrollPane, java.awt.BorderLayout.CENTER);

    this.candidateTable = new JdbTable();
    candidateTable.setName("listTable");
    candidateTable.setEditable(false);
    candidateTable.setDataSet(candidateDataSet);
    candidateScrollPane.setViewportView(candidateTable);
    // Sized in row heights, so with a row height of 16 the candidate area prefers 400 by 240
    // pixels.
    candidateScrollPane.setPreferredSize(new Dimension(candidateTable.
        getRowHeight() * 25,
                                                       candidateTable.
                                                       getRowHeight() * 15));

    this.resultPanel = new JPanel();
    resultPanel.setLayout(new java.awt.BorderLayout());
    resultPanel.setBorder(new TitledBorder(null,
                                           MessageFormat.format(DataModel.
        getDefault().
        getCaption("LIST_OF"),
        DataModel.getDefault().
        getCaption("GENERATE")),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    centerPanel.add(resultPanel, java.awt.BorderLayout.EAST);

    this.resultScrollPane = new TableScrollPane();
    resultPanel.add(resultScrollPane, java.awt.BorderLayout.CENTER);

    this.resultTable = new JdbTable();
    resultTable.setName("resultTable");
    resultTable.setEditable(false);
    resultTable.setDataSet(resultDataSet);
    resultScrollPane.setViewportView(resultTable);
    // The result area is narrower: five row heights wide, for example 80 by 240 pixels with a row
    // height of 16.
    resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() *
        5,
                                                    resultTable.getRowHeight() *
                                                    15));

    // Right-aligned panel under the result table holding the button that opens the selected note.
    this.buttonPanel = new JPanel();
    FlowLayout buttonPanelLayout = new FlowLayout();
    buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(buttonPanelLayout);
    resultPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

    this.showMavButton = new JButton();
    showMavButton.setAction(showMavAction);
    buttonPanel.add(showMavButton);
  }
}

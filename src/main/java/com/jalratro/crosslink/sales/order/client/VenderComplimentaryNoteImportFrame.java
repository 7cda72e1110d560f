/*
 * Provides an internal frame where a user filters a list of candidate documents on the server,
 * selects some and confirms them, moving each confirmed one into a result list of the numbers the
 * server returns. One shared VisibleWireWorker runs every remote call away from the UI thread.
 * When the frame opens it loads a default day span and checks add permission; refresh lists
 * candidates for the current filter; import confirms the selected candidates one by one. Each run
 * installs its own callbacks on the worker, and those callbacks call updateState so that the
 * actions, buttons and row count match both data sets.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Close, refresh, import and detail each go through an action object that the toolbar or result
 * panel buttons are bound to, so enabling or disabling an action also enables or disables its
 * button.
 */
public class VenderComplimentaryNoteImportFrame extends FunctionFrame {

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      putValue(
          SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader()
                  .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * Closing is routed through the frame's closing event so that it runs the same listener as the
     * window's own close control, which interrupts the worker before disposing the frame.
     */
    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      putValue(
          SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader()
                  .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Collects the CPN_NUM of every selected candidate row, confirms each one remotely, and then
     * moves the confirmed rows from the candidate list into the result list.
     */
    public void actionPerformed(ActionEvent e) {
      // Keys are the selected CPN_NUM values and values are the CPR_NUM the server returns for
      // each; a null value marks a candidate that has not been confirmed. Because keys are unique,
      // a number selected twice is confirmed only once.
      final HashMap selectedCodes = new HashMap();

      // With no selection there is nothing to import, so no remote call is made.
      if (candidateTable.getSelectedRow() < 0) {
        return;
      }

      // A single DataRow is reused as a buffer, and each selected table row is copied into it
      // before its CPN_NUM is read.
      DataRow masterRow = new DataRow(candidateDataSet);
      int[] selectedRow = candidateTable.getSelectedRows();
      for (int row : selectedRow) {
        candidateTable.getDataSet().getDataRow(row, masterRow);
        selectedCodes.put(masterRow.getString("CPN_NUM"), null);
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder resultHolder = new VariantHolder();
          VariantHolder noteHolder = new VariantHolder();
          VenderComplimentaryNote remote =
              new RMIProxy(Consumer
                  .getDefaultConsumer().getSession())
                  .newStub(VenderComplimentaryNote.class);

          // Candidates are confirmed one at a time. The first failure throws with the server's
          // note as the message and stops the loop, so candidates after it keep a null value.
          Iterator itr = selectedCodes.keySet().iterator();
          while (itr.hasNext()) {
            String cpnNum = (String) itr.next();
            if (!remote.confirmCandidate(cpnNum, resultHolder, noteHolder)) {
              throw new com.jalratro.econnect.session.RemoteException(
                  (String) noteHolder.value);
            }

            // The confirmed document number is read from index 1 of the result array that the
            // server places in resultHolder.
            Object[] resultEntries = (Object[]) resultHolder.value;

            String cprNum = new String((String) resultEntries[1]);
            selectedCodes.put(cpnNum, cprNum);
          }
          return null;
        }
      });

      // The cleaner uses selectedCodes after the worker has filled it, and it runs its dataset
      // changes in the callback rather than inside work().
      wireWorker.setCleaner(new WireWorker.Cleaner() {
        public void clean() {
          // The cleaner removes itself first so that a later run on the shared worker, such as a
          // refresh, does not repeat this import's cleanup.
          wireWorker.setCleaner(null);

          // The locate row holds only CPN_NUM, so a candidate is matched by its number alone.
          DataRow masterRow = new DataRow(candidateDataSet, new String[] { "CPN_NUM" });

          Iterator entrySet = selectedCodes.keySet().iterator();
          while (entrySet.hasNext()) {
            String cpnNum = (String) entrySet.next();
            // Only candidates that got a CPR_NUM back are moved; a null value means the candidate
            // was not confirmed and it stays in the candidate list.
            if (selectedCodes.get(cpnNum) != null) {
              masterRow.setString("CPN_NUM", cpnNum);

              // 32: locate the first matching row
              if (candidateDataSet.locate(masterRow, 32)) {
                // The confirmed candidate is dropped from the candidate list. The result row below
                // is added even if no matching candidate row is found.
                candidateDataSet.deleteRow();
              }

              // Each confirmed candidate adds one row to the result list, holding only the
              // returned CPR_NUM.
              resultDataSet.insertRow(false);
              resultDataSet.setString("CPR_NUM", (String) selectedCodes
                  .get(cpnNum));
              resultDataSet.post();
            }
          }

          // Recomputes the enabled actions and the row count after rows have moved between the two
          // lists.
          updateState();
        }
      });

      wireWorker.start();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      putValue(
          SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader()
                  .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Clears both lists and reloads the candidates that match the filter panel's current
     * conditions.
     */
    public void actionPerformed(ActionEvent e) {
      candidateDataSet.empty();
      resultDataSet.empty();

      // The filter tree is built now, on the UI thread, and handed to the worker inside a map
      // under the key "filter".
      HashMap params = new HashMap();
      params.put("filter", filterPanel.buildFilterTree());

      if (!wireWorker.isIdle()) {
        return;
      }

      // The local worker class holds the parameter map it is given, so work() reads that captured
      // map rather than the frame's filter panel.
      class CandidateListWorker implements WireWorker.Worker {
        private Object params;

        public CandidateListWorker(Object params) {
          this.params = params;
        }

        public Object work() throws Throwable {
          VariantHolder resultHolder = new VariantHolder();
          // An empty TransientRecordSet is put in the holder before the call, and listCandidate
          // fills it with the matching rows.
          resultHolder.value = new TransientRecordSet();

          VariantHolder noteHolder = new VariantHolder();

          VenderComplimentaryNote remote =
              new RMIProxy(Consumer
                  .getDefaultConsumer().getSession())
                  .newStub(VenderComplimentaryNote.class);
          // A false return means the listing failed, and the server's note becomes the exception
          // message.
          if (!remote.listCandidate(params, resultHolder, noteHolder)) {
            throw new com.jalratro.econnect.session.RemoteException(
                (String) noteHolder.value);
          }

          return resultHolder.value;
        }
      }
      wireWorker.setWorker(new CandidateListWorker(params));

      // The hook, corrector and resumer are three separate endings for this run, and each ending
      // clears all three. This keeps them from firing again on a later run of the shared worker.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // Loads the returned record set into the candidate data set and moves to its first row,
          // so the table shows the new rows.
          DataSetHelper.loadFromRecordSet(candidateDataSet, (RecordSet) result);
          candidateDataSet.first();

          updateState();
        }
      });

      // If the listing fails, both lists stay empty, and updateState disables import and sets the
      // row count to 0.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable error) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          updateState();
        }
      });

      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          updateState();
        }
      });

      wireWorker.start();
    }
  }

  /**
   * Opens the complimentary note detail frame for the result row that is currently selected.
   */
  private class ShowSlcAction extends AbstractAction {
    ShowSlcAction() {
      super(DataModel.getDefault().getPopUp("DETAIL"), null);
    }

    /**
     * With no result rows there is no CPR_NUM to show, so no detail frame is opened.
     */
    public void actionPerformed(ActionEvent e) {
      if (resultDataSet.isEmpty()) {
        return;
      }

      VenderComplimentaryNoteFrame slcFrame =
          new VenderComplimentaryNoteFrame();

      // Builds a one-node condition tree that matches CPR_NUM against the number in the current
      // result row, and passes it to the detail frame.
      ConditionTree conditionTree = new ConditionTree();
      ConditionLeafNode numCondition =
          new ConditionLeafNode("CPR_NUM", 22, "=");
      numCondition.setString(resultDataSet.getString("CPR_NUM"));
      conditionTree.setRoot(numCondition);

      slcFrame.show(VenderComplimentaryNoteImportFrame.this, conditionTree);
    }
  }

  private CloseAction closeAction = new CloseAction();

  private RefreshAction refreshAction = new RefreshAction();

  private ImportAction importAction = new ImportAction();

  private ShowSlcAction showDetailAction = new ShowSlcAction();

  /**
   * One worker is shared by the opening load, refresh and import. Each of them installs its own
   * worker object and callbacks before calling start.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Set by checkPermission while the frame opens; if the user lacks VENDER_COMPLIMENTARY_NOTE_ADD,
   * the frame closes itself once the opening load finishes.
   */
  private boolean canAdd = true;

  /**
   * Number of days, counting today, that the date filter covers by default; it stays 1 if the
   * system parameter cannot be read.
   */
  private int defaultDays = 1;

  public VenderComplimentaryNoteImportFrame() {
    super();

    this.setBounds(0, 0, 600, 400);

    // Components must be built first, because the filter panel setup below uses filterPanel and
    // candidateDataSet.
    this.initComponents();

    filterPanel.topGap = 0;
    filterPanel.bottomGap = 1;
    filterPanel.leftGap = 1;
    filterPanel.rightGap = 1;

    filterPanel.addLayoutListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
      }
    });
    // The filter configuration key is the class name with slashes in place of dots, plus "#" and
    // the panel name, for example
    // "com/jalratro/crosslink/sales/order/client/VenderComplimentaryNoteImportFrame#dataSetFilterPanel".
    filterPanel.loadConfig(candidateDataSet, this.getClass().getName()
        .replace('.', '/')
        + "#" + filterPanel.getName());

    this.pack();

    this.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        // The desktop is attached when the frame opens, not in the constructor, because the worker
        // uses the frame title and the toolbar and candidate scroll pane at that point.
        wireWorker.attachDesktop(getTitle(),
            3, desktopPanel,
            new Component[] { toolBar, candidateScrollPane });
        // Runs once the opening load succeeds. It installs the date defaults on the filter and
        // then applies them; if this fails or add permission is denied, the frame closes.
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            // Tracks whether the filter setup finished; an error here is shown in a dialog, and
            // the frame is then closed instead of being left half set up.
            boolean stageCompleted = true;
            try {
              handleHookResult(result);
              // The initializer is set only after loadDefaultDays has run, so initializeFilter
              // sees the loaded day span rather than the field's initial value.
              filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet dataSet) {
                  initializeFilter(dataSet);
                }
              };
              filterPanel.initializeFilter();
            } catch (Exception err) {
              stageCompleted = false;
              JOptionPane.showMessageDialog(
                  VenderComplimentaryNoteImportFrame.this, ExceptionFormat
                      .format(err), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
            }

            if (!canAdd || !stageCompleted) {
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
              return;
            }

            updateState();
          }
        });
        // If the opening load fails or is stopped, the frame is closed, because it cannot be used
        // without the permission check.
        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable error) {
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

        // Runs away from the UI thread. Its result, always null here, goes to the hook, which
        // passes it to handleHookResult.
        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object result = loadDefaultDays();
            checkPermission();
            return result;
          }
        });

        wireWorker.start();
      }

      // The worker is interrupted before dispose, so that a remote call still running does not
      // later deliver results to a disposed frame.
      public void internalFrameClosing(InternalFrameEvent e) {
        wireWorker.interrupt();
        dispose();
      }

      // After the frame closes, its top-level ancestor is also disposed when that ancestor is a
      // Window.
      public void internalFrameClosed(InternalFrameEvent e) {
        Container topLevelAncestor = toolBar.getTopLevelAncestor();
        if (topLevelAncestor instanceof Window) {
          ((Window) topLevelAncestor).dispose();
        }
      }
    });

    // Selection changes decide whether import is enabled, so each change calls updateState.
    candidateTable.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
            updateState();
          }
        });
  }

  /**
   * Reads DEFAULT_DAYS_IN_DOC_FILTER as an integer. A missing or non-numeric value is swallowed
   * and the previous defaultDays is kept, so the opening load does not fail here.
   */
  private Object loadDefaultDays() throws Exception {
    try {
      this.defaultDays =
          new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
              .intValue();
    } catch (Exception exc) {
      // Ignore the exception
    }
    return null;
  }

  /**
   * Called by the opening hook with the worker's result before the filter is set up; it has an
   * empty body.
   */
  private void handleHookResult(Object result) throws Exception {
  }

  /**
   * Fills DOC_DATE#TO_DATE with today and DOC_DATE#FROM_DATE with the start of a span of
   * defaultDays days that ends today; each field is set only if the filter data set has that
   * column.
   */
  protected void initializeFilter(DataSet dataSet) {
    // A zero or negative day span sets no dates, which leaves the filter's date fields untouched.
    if (defaultDays > 0) {
      Calendar calendar = Calendar.getInstance();

      String toDateColumnName = "DOC_DATE#TO_DATE";

      if (dataSet.hasColumn(toDateColumnName) != null) {
        dataSet.setDate(toDateColumnName, new java.sql.Date(calendar
            .getTimeInMillis()));
      }

      String fromDateColumnName = "DOC_DATE#FROM_DATE";

      if (dataSet.hasColumn(fromDateColumnName) != null) {
        // Goes back defaultDays - 1 days so the span includes today: with defaultDays = 7 the
        // start date is six days before today, and with 1 both dates are today.
        calendar.add(Calendar.DATE, -(defaultDays - 1));

        dataSet.setDate(fromDateColumnName, new java.sql.Date(calendar
            .getTimeInMillis()));
      }
    }
  }

  /**
   * Stores the permission result in canAdd for the opening hook to check; a thrown error instead
   * goes to the corrector, which closes the frame.
   */
  private void checkPermission() throws Exception {
    VariantHolder authorizationHolder = new VariantHolder();
    canAdd = SysUserPaHelper.validate(null,
        "VENDER_COMPLIMENTARY_NOTE_ADD",
        Global.UNKNOWN_ID, authorizationHolder);
  }

  /**
   * Import is enabled only while the candidate set is open and at least one row is selected, and
   * the label shows the candidate count, or 0 when the set is closed. Detail is enabled only when
   * the result set is open and has at least one row.
   */
  private void updateState() {
    if (candidateDataSet.isOpen()) {
      importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
      rowCountValue.setText(Integer.toString(candidateDataSet.getRowCount()));
    } else {
      importAction.setEnabled(false);
      rowCountValue.setText(Integer.toString(0));
    }
    boolean enabled = resultDataSet.isOpen() && resultDataSet.getRowCount() > 0;
    showDetailAction.setEnabled(!enabled);
    showDetailAction.setEnabled(enabled);
  }

  private DataSetFilterPanel filterPanel;

  private JPanel centerPanel;

  private JPanel desktopPanel;

  private JPanel southPanel;

  private JButton importButton;

  private JButton refreshButton;

  private JButton closeButton;

  private JToolBar toolBar;

  /**
   * Holds the candidates listed by refresh; import deletes rows from it once they are confirmed.
   */
  private StorageDataSet candidateDataSet;

  private JLabel rowCountValue;

  private JLabel rowCountLabel;

  private JdbTable candidateTable;

  private TableScrollPane candidateScrollPane;

  private JPanel candidatePanel;

  private JPanel summaryPanel;

  /**
   * Holds one CPR_NUM row for each candidate confirmed in this frame; refresh clears it.
   */
  private StorageDataSet resultDataSet;

  private JdbTable resultTable;

  private TableScrollPane resultScrollPane;

  private JPanel resultPanel;

  private JPanel buttonPanel;

  private JButton detailButton;


  /**
   * Builds both data sets and the layout: toolbar at the top, filter and candidate list in the
   * center, result list on the right, and worker area and row count at the bottom.
   */
  private void initComponents() {
    candidateDataSet = new StorageDataSet();
    Column column0 = new Column();
    column0.setModel("CPN.CPN_NUM");

    Column column1 = new Column();
    column1.setModel("CPN.DOC_DATE");

    Column column2 = new Column();
    // ID columns stay in the data set for the row data but are hidden from the table; only the
    // number and name columns are shown.
    column2.setVisible(0);
    column2.setModel("CPN.VENDEE_ID");

    Column column3 = new Column();
    column3.setModel("VENDEE.VENDEE_NUM");

    Column column4 = new Column();
    column4.setModel("VENDEE.VENDEE_NAME");

    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("CPN.RCV_WAREH_ID");

    Column column6 = new Column();
    column6.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column column7 = new Column();
    column7.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("CPN.DELIV_WAREH_ID");

    Column column9 = new Column();
    column9.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column column10 = new Column();
    column10.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column column11 = new Column();
    column11.setModel("CPN.TTL_QTY");

    Column column12 = new Column();
    column12.setModel("CPN.TTL_BOX");

    Column column13 = new Column();
    column13.setModel("CPN.TTL_VAL");

    Column column14 = new Column();
    column14.setModel("CPN.REMARKS");
    candidateDataSet.setColumns(new Column[] { column0, column1, column2,
        column3, column4, column5, column6, column7, column8, column9,
        column10, column11, column12, column13, column14 });
    candidateDataSet.open();

    resultDataSet = new StorageDataSet();

    Column column15 = new Column();
    column15.setModel("CPR.CPR_NUM");

    resultDataSet.setColumns(new Column[] { column15 });
    resultDataSet.open();

    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "IMPORTER_OF"), DataModel.getDefault().getCaption("CPR")));

    // The default close does nothing, so that closing always goes through internalFrameClosing,
    // which interrupts the worker first.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.setClosable(true);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);

    toolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    this.getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The button text is cleared so the toolbar shows only the action's icon, with the caption as
    // its tooltip.
    closeButton.setText("");

    toolBar.add(closeButton);
    toolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");

    toolBar.add(refreshButton);
    toolBar.addSeparator();

    importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");

    toolBar.add(importButton);

    southPanel = new JPanel();
    southPanel.setLayout(new java.awt.BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.PAGE_END);

    desktopPanel = new JPanel();
    southPanel.add(desktopPanel, java.awt.BorderLayout.CENTER);

    summaryPanel = new JPanel();
    // The 5-pixel first and last rows and columns act as margins around the label and value cells.
    java.awt.GridBagLayout summaryPanelGbl = new java.awt.GridBagLayout();
    summaryPanelGbl.rowHeights = new int[] { 5, 0, 5 };
    summaryPanelGbl.columnWidths = new int[] { 5, 0, 0, 5 };
    summaryPanel.setLayout(summaryPanelGbl);
    southPanel.add(summaryPanel, java.awt.BorderLayout.EAST);

    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

    summaryPanel.add(rowCountLabel, new java.awt.GridBagConstraints(1, 1, 1,
        1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
        0));

    rowCountValue = new JLabel();
    rowCountValue.setText("0");

    summaryPanel.add(rowCountValue, new java.awt.GridBagConstraints(2, 1, 1,
        1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0,
        0));

    centerPanel = new JPanel();
    centerPanel.setLayout(new java.awt.BorderLayout());
    this.getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

    filterPanel = new DataSetFilterPanel();
    filterPanel.setName("dataSetFilterPanel");
    filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("FILTER_OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    centerPanel.add(filterPanel, java.awt.BorderLayout.PAGE_START);

    candidatePanel = new JPanel();
    candidatePanel.setLayout(new java.awt.BorderLayout());
    candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"), DataModel
            .getDefault().getCaption("CANDIDATE")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    centerPanel.add(candidatePanel, java.awt.BorderLayout.CENTER);

    candidateScrollPane = new TableScrollPane();
    candidatePanel.add(candidateScrollPane);

    candidateTable = new JdbTable();
    candidateTable.setName("listTable");
    candidateTable.setEditable(false);
    candidateTable.setDataSet(candidateDataSet);
    candidateScrollPane.setViewportView(candidateTable);
    // The preferred size scales with the row height, 30 rows wide and 18 high; a 16-pixel row
    // gives 480 by 288.
    candidateScrollPane
        .setPreferredSize(new Dimension(candidateTable.getRowHeight() * 30,
            candidateTable.getRowHeight() * 18));

    resultPanel = new JPanel();
    resultPanel.setLayout(new java.awt.BorderLayout());
    resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"), DataModel
            .getDefault().getCaption("RESULT")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    centerPanel.add(resultPanel, java.awt.BorderLayout.EAST);

    resultScrollPane = new TableScrollPane();
    resultPanel.add(resultScrollPane, java.awt.BorderLayout.CENTER);

    resultTable = new JdbTable();
    resultTable.setName("resultTable");
    resultTable.setEditable(false);
    resultTable.setDataSet(resultDataSet);
    resultScrollPane.setViewportView(resultTable);
    // The result list is 6 row heights wide and 18 high, as tall as the candidate list but narrow,
    // since it holds only CPR_NUM.
    resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight()
        * 6, resultTable.getRowHeight() * 18));

    buttonPanel = new JPanel();
    java.awt.FlowLayout buttonPanelFl = new java.awt.FlowLayout();
    buttonPanelFl.setAlignment(java.awt.FlowLayout.RIGHT);
    buttonPanel.setLayout(buttonPanelFl);
    resultPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

    detailButton = new JButton();
    detailButton.setAction(showDetailAction);

    buttonPanel.add(detailButton);
  }
}

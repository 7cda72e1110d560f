/*
 * Swing internal frame that lets a user load candidate records into a table with a filter panel,
 * select rows and confirm each one remotely, moving every confirmed row into a result list of
 * RIA_NUM values. A single shared VisibleWireWorker runs each job: opening the frame, Refresh and
 * Import each install a worker plus hook, corrector, resumer or cleaner callbacks, then call
 * start(). Every hook, corrector and resumer clears all three callbacks first, so a later job on
 * the same worker starts without stale ones. refreshCounts() re-derives the row count label and
 * which actions are enabled after each step.
 */
package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.regulation.intf.RegulationIncomeApplication;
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

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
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

public class RegulationIncomeApplicationImportFrame extends FunctionFrame {

  private JButton showRgaButton;
  private JPanel buttonPanel;
  private StorageDataSet resultSet;
  private JdbTable resultTable;
  private TableScrollPane resultScrollPane;
  private JPanel resultPanel;
  private StorageDataSet candidateSet;
  private JLabel countLabel;
  private JLabel rowCountLabel;
  private JdbTable candidateTable;
  private TableScrollPane candidateScrollPane;
  private JPanel candidatePanel;
  private DataSetFilterPanel filterPanel;
  private JPanel centerPanel;
  private JPanel eastPanel;
  private JPanel mainPanel;
  private JPanel outerPanel;
  private JButton importButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JToolBar toolBar;

  private int defaultDays = 1;

  /**
   * Shared background runner for the startup load, Refresh and Import; Refresh skips its job when
   * this worker is not idle.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Set from inside the startup worker, so the startup hook can tell whether the load ran to its
   * end before it keeps the frame open.
   */
  private boolean workCompleted = false;

  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private ImportAction importAction = new ImportAction();
  private ShowRgaAction showRgaAction = new ShowRgaAction();

  public RegulationIncomeApplicationImportFrame() {
    setBounds(0, 0, 600, 400);
    buildComponents();

    // Gaps and the config key are set before loadConfig so the saved filter layout is loaded for a
    // panel already set up.
    filterPanel.topGap = 0;
    filterPanel.bottomGap = 1;
    filterPanel.leftGap = 1;
    filterPanel.rightGap = 1;
    filterPanel.addLayoutListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
      }
    });
    // The config key is the class name with dots turned into slashes, then "#" and the panel name,
    // e.g. ".../RegulationIncomeApplicationImportFrame#dataSetFilterPanel".
    filterPanel.loadConfig(candidateSet, getClass().getName().replace('.', '/') + "#" + filterPanel.getName());

    pack();

    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent evt) {
        // The worker is tied to the desktop only once the frame is open, with mainPanel and the
        // toolbar and candidate pane passed along.
        wireWorker.attachDesktop(getTitle(), 3, mainPanel, new Component[] {
            toolBar,
            candidateScrollPane
        });

        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            boolean filterOK = true;

            try {
              // A failing filter setup is shown as an error dialog and then closes the frame
              // through the else branch below.
              setupFilter(result);
            } catch (Exception e) {
              filterOK = false;
              JOptionPane.showMessageDialog(RegulationIncomeApplicationImportFrame.this, ExceptionFormat.format(e),
                  getTitle(), JOptionPane.ERROR_MESSAGE);
            }

            // The frame stays open only if the load finished and the filter was set up; otherwise
            // it closes itself.
            if (workCompleted && filterOK) {
              refreshCounts();
            } else {
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          }
        });

        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable t) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            // A failed startup load closes the frame.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            // The resumer also closes the frame, so startup never leaves a half-initialized window
            // open.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object data = loadData();

            // Runs on the worker after loadData returns without throwing, so workCompleted is true
            // only for a load that finished.
            markWorkCompleted();

            return data;
          }
        });

        wireWorker.start();
      }

      // The default close operation is DO_NOTHING_ON_CLOSE, so this listener does the closing: it
      // interrupts any running job before disposing.
      public void internalFrameClosing(InternalFrameEvent evt) {
        wireWorker.interrupt();

        dispose();
      }

      public void internalFrameClosed(InternalFrameEvent evt) {
        // If the toolbar's top-level ancestor is still a Window after the frame is disposed, as
        // with a floated JToolBar's own window, that window is disposed too.
        Container container = toolBar.getTopLevelAncestor();

        if (container instanceof Window) {
          ((Window) container).dispose();
        }
      }
    });

    // Selecting or deselecting candidate rows re-runs refreshCounts, which enables Import only
    // while at least one row is selected.
    candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent evt) {
        refreshCounts();
      }
    });
  }

  private Object loadData() throws Exception {
    return null;
  }

  /**
   * Called from the startup hook; sets the PRIV_RIA filter variable and installs the callback that
   * fills default filter values, then builds the filter.
   */
  private void setupFilter(Object data) throws Exception {
    filterPanel.getVariables().put("PRIV_RIA", "REGULATION_APPLICATION_VIEW");
    filterPanel.initializer = new DataSetFilterPanel.Initializer() {
      public void initialize(DataSet filterDataSet) {
        initializeFilter(filterDataSet);
      }
    };
    filterPanel.initializeFilter();

    try {
      // A missing or non-numeric parameter throws and is ignored, leaving defaultDays unchanged (1
      // unless set earlier). The value is read after filterPanel.initializeFilter() above has
      // already run.
      defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }
  }

  /**
   * Fills defaults into the filter's data set: when defaultDays is positive and the filter has a
   * DOC_DATE column, it is set to today's date. With a parameter of "0", DOC_DATE is left as it
   * was.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    if (defaultDays > 0) {
      Calendar calendar = Calendar.getInstance();

      String columnId = "DOC_DATE";

      if (filterDataSet.hasColumn(columnId) != null) {
        filterDataSet.setDate(columnId, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  private void markWorkCompleted() throws Exception {
    workCompleted = true;
  }

  /**
   * Re-derives the UI state from both data sets. Import is enabled only when candidateSet is open
   * and a row is selected, and the label shows the candidate row count, or "0" when closed. The
   * detail action ends enabled exactly when resultSet is open and holds at least one row.
   */
  private void refreshCounts() {
    if (candidateSet.isOpen()) {
      importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
      countLabel.setText(Integer.toString(candidateSet.getRowCount()));
    } else {
      importAction.setEnabled(false);
      countLabel.setText("0");
    }

    boolean active = resultSet.isOpen() && resultSet.getRowCount() > 0;

    showRgaAction.setEnabled(!active);
    showRgaAction.setEnabled(active);
  }

  /**
   * Toolbar action that closes the frame by firing the same closing event as the frame's close
   * button, so the closing listener interrupts the worker.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      putValue(AbstractAction.SMALL_ICON,
          new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent evt) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      putValue(AbstractAction.SMALL_ICON,
          new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Clears both lists, sends the filter tree to the server and loads the returned records into
     * candidateSet.
     */
    public void actionPerformed(ActionEvent evt) {
      candidateSet.empty();
      resultSet.empty();

      class RefreshWorker implements WireWorker.Worker {
        private Object filter;

        public RefreshWorker(Object filter) {
          this.filter = filter;
        }

        @Override
        public Object work() throws Throwable {
          // listCandidate fills data.value with the records, or info.value with a message when it
          // returns false.
          VariantHolder data = new VariantHolder();

          data.value = new TransientRecordSet();

          VariantHolder info = new VariantHolder();

          if (new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(RegulationIncomeApplication.class).listCandidate(filter, data, info)) {
            return data.value;
          } else {
            // A false result becomes a RemoteException carrying the server's message, which sends
            // control to the corrector.
            throw new RemoteException((String) info.value);
          }
        }
      }

      HashMap filter = new HashMap();

      // The filter travels to the server as a map with one "filter" entry holding the panel's
      // filter tree.
      filter.put("filter", filterPanel.buildFilterTree());

      // Only one job may run on the shared worker; a click during another job does nothing
      // further.
      if (!wireWorker.isIdle()) {
        return;
      }

      wireWorker.setWorker(new RefreshWorker(filter));

      class RefreshHook implements WireWorker.Hook {
        @Override
        public void hook(Object data) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // Replaces candidateSet's rows with the returned record set and moves to the first row
          // before the counts are refreshed.
          DataSetHelper.loadFromRecordSet(candidateSet, (RecordSet) data);
          candidateSet.first();

          refreshCounts();
        }
      }

      wireWorker.setHook(new RefreshHook());

      class RefreshCorrector implements WireWorker.Corrector {
        @Override
        public void correct(Throwable t) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // On failure the candidate list stays empty from the start of the action; counts are
          // refreshed so Import is disabled.
          refreshCounts();
        }
      }

      wireWorker.setCorrector(new RefreshCorrector());

      class RefreshResumer implements WireWorker.Resumer {
        @Override
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          refreshCounts();
        }
      }

      wireWorker.setResumer(new RefreshResumer());

      wireWorker.start();
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      putValue(AbstractAction.SMALL_ICON,
          new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
      putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Confirms each selected candidate on the server, then moves every confirmed row from the
     * candidate list into the result list.
     */
    public void actionPerformed(ActionEvent e) {
      // Maps each selected GBA_NUM to its RIA id. Values start as null and are filled by the
      // worker as each confirmation succeeds, so after a failure only the entries confirmed before
      // it hold an id.
      final HashMap selected = new HashMap();

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder riaBean = new VariantHolder();
          VariantHolder info = new VariantHolder();

          RegulationIncomeApplication stub =
              new RMIProxy(Consumer.getDefaultConsumer().getSession())
                  .newStub(RegulationIncomeApplication.class);

          // The map is filled below before start(), so this loop sees every selected GBA_NUM.
          for (Iterator it = selected.keySet().iterator(); it.hasNext();) {
            String selectedId = (String) it.next();

            // Stops at the first refused confirmation; later keys keep null values and are skipped
            // by the cleaner.
            if (!stub.confirmCandidate(selectedId, riaBean, info)) {
              throw new RemoteException((String) info.value);
            }

            // The RIA id is taken from the second element of the Object[] returned in riaBean.
            String riaId = new String((String) ((Object[]) riaBean.value)[1]);

            // Putting a new value for a key already present does not change the key set, so the
            // ongoing iteration is unaffected.
            selected.put(selectedId, riaId);
          }

          return null;
        }
      });

      wireWorker.setCleaner(new WireWorker.Cleaner() {
        public void clean() {
          wireWorker.setCleaner(null);

          // A one-column DataRow used as the search key for locating candidate rows by GBA_NUM.
          DataRow dataRow = new DataRow(candidateSet, new String[] {
              "GBA_NUM"
          });

          for (Iterator it = selected.keySet().iterator(); it.hasNext();) {
            String selectedId = (String) it.next();
            String riaId = (String) selected.get(selectedId);

            // Only confirmed entries are moved; each one deletes its first matching candidate row,
            // if found, and appends a result row holding its RIA_NUM.
            if (riaId != null) {
              dataRow.setString("GBA_NUM", selectedId);

              if (candidateSet.locate(dataRow, Locate.FIRST)) {
                candidateSet.deleteRow();
              }

              resultSet.insertRow(false);
              resultSet.setString("RIA_NUM", (String) selected.get(selectedId));
              resultSet.post();
            }
          }

          refreshCounts();
        }
      });

      // The worker and cleaner are already installed when this check returns, but without a
      // selection the worker is never started.
      if (candidateTable.getSelectedRow() < 0) {
        return;
      }

      DataRow dataRow = new DataRow(candidateSet);

      // Selected view indexes are resolved through the table's data set, so each key is the
      // GBA_NUM of the row as shown.
      for (int rix : candidateTable.getSelectedRows()) {
        candidateTable.getDataSet().getDataRow(rix, dataRow);
        selected.put(dataRow.getString("GBA_NUM"), null);
      }

      wireWorker.start();
    }
  }

  /**
   * Opens the detail frame for the result row under the cursor, filtered by an equality condition
   * on its RIA_NUM.
   */
  private class ShowRgaAction extends AbstractAction {
    ShowRgaAction() {
      super(DataModel.getDefault().getPopUp("DETAIL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // With no result rows there is no RIA_NUM to search for, so nothing is opened.
      if (resultSet.isEmpty()) {
        return;
      }

      RegulationIncomeApplicationFrame riaFrame = new RegulationIncomeApplicationFrame();
      ConditionTree conditionTree = new ConditionTree();
      ConditionLeafNode nodeId = new ConditionLeafNode("RIA_NUM", RecordFieldFormat.STRING, "=");

      nodeId.setString(resultSet.getString("RIA_NUM"));

      conditionTree.setRoot(nodeId);

      riaFrame.show(RegulationIncomeApplicationImportFrame.this, conditionTree);
    }
  }

  /**
   * Builds both data sets and the full Swing layout; called from the constructor before the filter
   * panel is configured, since that needs filterPanel and candidateSet.
   */
  private void buildComponents() {

    candidateSet = new StorageDataSet();

    Column column1 = new Column();

    column1.setModel("GBA.GBA_NUM"); //$NON-NLS-1$

    Column column2 = new Column();

    column2.setModel("GBA.DOC_DATE"); //$NON-NLS-1$

    Column column3 = new Column();

    column3.setVisible(0);
    column3.setModel("GBA.GBA_TYPE"); //$NON-NLS-1$

    Column column4 = new Column();

    column4.setVisible(0);
    column4.setModel("GBA.TRAN_UNIT_ID"); //$NON-NLS-1$

    Column column5 = new Column();

    column5.setModel("TRAN_UNIT.TRAN_UNIT_NUM"); //$NON-NLS-1$

    Column column6 = new Column();

    column6.setModel("TRAN_UNIT.TRAN_UNIT_NAME"); //$NON-NLS-1$

    Column column7 = new Column();

    column7.setVisible(0);
    column7.setModel("GBA.TRAN_WAREH_ID"); //$NON-NLS-1$

    Column column8 = new Column();

    column8.setModel("TRAN_WAREH.TRAN_WAREH_NUM"); //$NON-NLS-1$

    Column column9 = new Column();

    column9.setModel("TRAN_WAREH.TRAN_WAREH_NAME"); //$NON-NLS-1$

    Column column10 = new Column();

    column10.setVisible(0);
    column10.setModel("GBA.SRC_UNIT_ID"); //$NON-NLS-1$

    Column column11 = new Column();

    column11.setModel("SRC_UNIT.SRC_UNIT_NUM"); //$NON-NLS-1$

    Column column12 = new Column();

    column12.setModel("SRC_UNIT.SRC_UNIT_NAME"); //$NON-NLS-1$

    Column column13 = new Column();

    column13.setVisible(0);
    column13.setModel("GBA.DELIV_WAREH_ID"); //$NON-NLS-1$

    Column column14 = new Column();

    column14.setModel("DELIV_WAREH.DELIV_WAREH_NUM"); //$NON-NLS-1$

    Column column15 = new Column();

    column15.setModel("DELIV_WAREH.DELIV_WAREH_NAME"); //$NON-NLS-1$

    Column column16 = new Column();

    column16.setVisible(0);
    column16.setModel("GBA.RCV_WAREH_ID"); //$NON-NLS-1$

    Column column17 = new Column();

    column17.setModel("RCV_WAREH.RCV_WAREH_NUM"); //$NON-NLS-1$

    Column column18 = new Column();

    column18.setModel("RCV_WAREH.RCV_WAREH_NAME"); //$NON-NLS-1$

    Column column19 = new Column();

    column19.setModel("GBA.TTL_QTY"); //$NON-NLS-1$

    Column column20 = new Column();

    column20.setModel("GBA.TTL_BOX"); //$NON-NLS-1$

    Column column21 = new Column();

    column21.setModel("GBA.REMARKS"); //$NON-NLS-1$

    // Column order here is the table's column order; Import relies on GBA_NUM being present to
    // locate and delete rows.
    candidateSet.setColumns(new Column[] {
        column1,
        column2,
        column3,
        column4,
        column5,
        column6,
        column7,
        column8,
        column9,
        column10,
        column11,
        column12,
        column13,
        column14,
        column15,
        column16,
        column17,
        column18,
        column19,
        column20,
        column21
    });

    // Both sets are opened empty at once so refreshCounts and the tables can read them before any
    // data arrives.
    candidateSet.open();

    resultSet = new StorageDataSet();

    Column column22 = new Column();

    column22.setModel("RIA.RIA_NUM"); //$NON-NLS-1$

    // The result list holds a single RIA_NUM column, written by Import and read by the detail
    // action.
    resultSet.setColumns(new Column[] {
        column22
    });

    resultSet.open();

    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("IMPORTER_OF"), DataModel.getDefault().getCaption(
        "RIA")));

    // Closing is handled by the internal frame listener, which interrupts the worker before
    // disposing.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setClosable(true);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);

    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();

    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves icon-only buttons, with the caption still shown as
    // the tooltip.
    closeButton.setText(""); //$NON-NLS-1$
    toolBar.add(closeButton);
    toolBar.addSeparator();

    refreshButton = new JButton();

    refreshButton.setAction(refreshAction);
    refreshButton.setText(""); //$NON-NLS-1$
    toolBar.add(refreshButton);
    toolBar.addSeparator();

    importButton = new JButton();

    importButton.setAction(importAction);
    importButton.setText(""); //$NON-NLS-1$
    toolBar.add(importButton);

    outerPanel = new JPanel();

    outerPanel.setLayout(new BorderLayout());
    getContentPane().add(outerPanel, BorderLayout.PAGE_END);

    mainPanel = new JPanel();

    outerPanel.add(mainPanel);

    eastPanel = new JPanel();

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    // Rows 5,0,5 and columns 5,0,0,5 put 5-pixel margins around the two labels placed in cells
    // (1,1) and (2,1).
    gridBagLayout1.rowHeights = new int[] {
        5, 0, 5
    };
    gridBagLayout1.columnWidths = new int[] {
        5, 0, 0, 5
    };
    eastPanel.setLayout(gridBagLayout1);
    outerPanel.add(eastPanel, BorderLayout.EAST);

    rowCountLabel = new JLabel();

    rowCountLabel.setText(DataModel.getDefault().getCaption("ROW_COUNT"));
    eastPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    countLabel = new JLabel();

    countLabel.setText("0"); //$NON-NLS-1$
    eastPanel.add(countLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    centerPanel = new JPanel();

    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);

    filterPanel = new DataSetFilterPanel();

    filterPanel.setName("dataSetFilterPanel"); //$NON-NLS-1$
    filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    centerPanel.add(filterPanel, BorderLayout.PAGE_START);

    candidatePanel = new JPanel();

    candidatePanel.setLayout(new BorderLayout());

    TitledBorder titledBorder1 = new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("CANDIDATE")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null);

    candidatePanel.setBorder(titledBorder1);
    centerPanel.add(candidatePanel, BorderLayout.CENTER);

    candidateScrollPane = new TableScrollPane();
    candidatePanel.add(candidateScrollPane);

    candidateTable = new JdbTable();
    candidateTable.setName("listTable"); //$NON-NLS-1$
    candidateTable.setEditable(false);
    candidateTable.setDataSet(candidateSet);
    candidateScrollPane.setViewportView(candidateTable);
    // Sized in row heights: 40 wide by 18 high, e.g. a 16-pixel row gives 640 by 288 pixels.
    candidateScrollPane.setPreferredSize(new Dimension(candidateTable.getRowHeight() * 40, candidateTable.getRowHeight() * 18));

    resultPanel = new JPanel();

    resultPanel.setLayout(new BorderLayout());

    TitledBorder titledBorder2 = new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("RESULT")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null);

    resultPanel.setBorder(titledBorder2);
    centerPanel.add(resultPanel, BorderLayout.EAST);

    resultScrollPane = new TableScrollPane();
    resultPanel.add(resultScrollPane, BorderLayout.CENTER);

    resultTable = new JdbTable();
    resultTable.setName("resultTable"); //$NON-NLS-1$
    resultTable.setEditable(false);
    resultTable.setDataSet(resultSet);
    resultScrollPane.setViewportView(resultTable);
    // Narrow pane for the one-column result list: 6 row heights wide, same 18-row height as the
    // candidate pane.
    resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 6, resultTable.getRowHeight() * 18));

    buttonPanel = new JPanel();

    FlowLayout flowLayout1 = new FlowLayout();

    flowLayout1.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(flowLayout1);
    resultPanel.add(buttonPanel, BorderLayout.SOUTH);

    showRgaButton = new JButton();

    showRgaButton.setAction(showRgaAction);
    buttonPanel.add(showRgaButton);

  }
}

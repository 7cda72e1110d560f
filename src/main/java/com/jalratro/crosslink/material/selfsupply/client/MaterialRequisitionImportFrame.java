/*
 * Lets the user pick candidate records and import them into material requisitions. The frame lists
 * candidates from the remote MaterialRequisition service under the user's filter, and lists the
 * requisition numbers produced by each import. Startup, refresh and import all run on one shared
 * VisibleWireWorker. Each job installs its own worker and callbacks, and each callback clears them
 * once it fires. When the frame opens, a startup job reads the default day span for the date
 * filter. Only after that job succeeds are the filter's initial values set.
 */
package com.jalratro.crosslink.material.selfsupply.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialRequisition;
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
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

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

public class MaterialRequisitionImportFrame extends FunctionFrame {

  /**
   * Each action is created when its field is initialized, before the constructor body runs, so
   * buildComponents can attach them to buttons.
   */
  private CloseAction closeAction = new CloseAction();

  private RefreshAction refreshAction = new RefreshAction();

  private ShowMrqAction showMrqAction = new ShowMrqAction();

  /**
   * Holds the requisition numbers produced by imports in this session; it is emptied on each
   * refresh.
   */
  private StorageDataSet mrqDataSet;

  private ImportAction importAction = new ImportAction();

  private JdbTable candidateTable;

  private TableScrollPane candidateScrollPane;

  /**
   * Holds the candidate rows returned by the last refresh; rows that are imported are removed from
   * it.
   */
  private StorageDataSet candidateDataSet;

  private JLabel rowCountValue;

  private JLabel rowCountLabel;

  private JPanel generatePanel;

  private JPanel rowCountPanel;

  private JPanel candidatePanel;

  private JdbTable resultTable;

  private TableScrollPane resultScrollPane;

  private JPanel centerPanel;

  private JButton closeButton;

  private JPanel eastPanel;

  private JToolBar toolBar;

  private DataSetFilterPanel filterPanel;

  private JPanel desktopPanel;

  private JButton refreshButton;

  private JButton importButton;

  /**
   * Runs every remote call for this frame. A job is assigned with setWorker and the callbacks
   * before start, so only one job is configured at a time.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Set by the startup job only when it reaches its end; the startup hook closes the frame if it
   * is still false.
   */
  private boolean workDone = false;

  private JPanel mrqButtonPanel;

  private JButton showMrqButton;

  /**
   * Number of days the document date filter covers by default. It stays -1 when the system
   * parameter is missing or not numeric, and then no default dates are applied.
   */
  private int defaultDays = -1;

  public MaterialRequisitionImportFrame() {
    super();
    this.setBounds(0, 0, 600, 400);
    this.buildComponents();
    // Must run after buildComponents, which creates filterPanel. The config key is the class name
    // with dots turned into slashes, plus '#' and the panel name, for example
    // com/jalratro/crosslink/material/selfsupply/client/MaterialRequisitionImportFrame#filterPanel.
    this.filterPanel.loadConfig(this.candidateDataSet, this.getClass()
        .getName().replace('.', '/')
        + "#" + this.filterPanel.getName());
    this.pack();

    this.addInternalFrameListener(new InternalFrameAdapter() {
      /*
       * (non-Javadoc)
       * 
       * @see
       * javax.swing.event.InternalFrameListener#internalFrameOpened(javax.swing
       * .event.InternalFrameEvent)
       */
      @Override
      public void internalFrameOpened(InternalFrameEvent e) {
        // The startup job is built only when the frame is first opened, not in the constructor.
        worker.attachDesktop(MaterialRequisitionImportFrame.this.getTitle(),
            3, desktopPanel, new Component[] { toolBar,
                candidateScrollPane });

        worker.setHook(new WireWorker.Hook() {
          /*
           * (non-Javadoc)
           * 
           * @see com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object)
           */
          public void hook(Object obj) {
            // All three callbacks are cleared first, so a later job on the shared worker never
            // fires stale startup callbacks.
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            boolean initialized = true;

            try {
              applyResult(obj);

              // The initializer is set before initializeFilter so the date defaults, which need
              // defaultDays from the startup job, are filled in when the filter builds its values.
              filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet ds) {
                  applyDefaultDates(ds);
                }
              };
              filterPanel.initializeFilter();
            } catch (Exception ex) {
              initialized = false;

              JOptionPane.showMessageDialog(
                  MaterialRequisitionImportFrame.this, ExceptionFormat
                      .format(ex), MaterialRequisitionImportFrame.this
                      .getTitle(), JOptionPane.ERROR_MESSAGE);
            }

            // The frame stays open only if the startup job finished and the filter setup threw
            // nothing; otherwise it goes through the same closing path as the close button.
            if (workDone && initialized) {
              updateStatus();
            } else {
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          }
        });

        // A failed startup job closes the frame, after clearing the callbacks.
        worker.setCorrector(new WireWorker.Corrector() {
          /*
           * (non-Javadoc)
           * 
           * @see
           * com.jalratro.econnect.client.WireWorker.Corrector#correct(java
           * .lang.Throwable)
           */
          public void correct(Throwable th) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        // A cancelled startup job also closes the frame.
        worker.setResumer(new WireWorker.Resumer() {
          /*
           * (non-Javadoc)
           * 
           * @see com.jalratro.econnect.client.WireWorker.Resumer#resume()
           */
          public void resume() {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });

        worker.setWorker(new WireWorker.Worker() {
          /*
           * (non-Javadoc)
           * 
           * @see com.jalratro.econnect.client.WireWorker.Worker#work()
           */
          public Object work() throws Throwable {
            Object result = loadDefaultDays();

            markWorkDone();

            return result;
          }
        });

        worker.start();
      }

      /*
       * (non-Javadoc)
       * 
       * @see
       * javax.swing.event.InternalFrameListener#internalFrameClosing(javax.
       * swing.event.InternalFrameEvent)
       */
      @Override
      public void internalFrameClosing(InternalFrameEvent e) {
        // Closing stops any running job before disposing. Because DO_NOTHING_ON_CLOSE is set,
        // every close, including CloseAction, arrives here.
        worker.interrupt();

        MaterialRequisitionImportFrame.this.dispose();
      }
    });

    {
      // Selecting rows in the candidate table re-enables or disables the import action through
      // updateStatus.
      candidateTable.getSelectionModel().addListSelectionListener(
          new ListSelectionListener() {
            /*
             * (non-Javadoc)
             * 
             * @see
             * javax.swing.event.ListSelectionListener#valueChanged(javax.
             * swing.event.ListSelectionEvent)
             */
            public void valueChanged(ListSelectionEvent e) {
              updateStatus();
            }
          });
    }
  }

  /**
   * Runs on the worker thread during startup. Any failure to read or parse the parameter is
   * ignored, so startup never fails here and defaultDays keeps its previous value.
   */
  private Object loadDefaultDays() throws Exception {
    try {
      defaultDays = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception ex) {
    }

    return null;
  }

  private void applyResult(Object obj) throws Exception {

  }

  private void markWorkDone() throws Exception {
    workDone = true;
  }

  /**
   * Syncs the actions and the row count label with the two datasets. Import needs an open
   * candidate set and at least one selected row. The count label shows 0 when the candidate set is
   * closed.
   */
  private void updateStatus() {

    if (this.candidateDataSet.isOpen()) {
      importAction.setEnabled(this.candidateTable.getSelectedRowCount() > 0);

      this.rowCountValue.setText(Integer
          .toString(this.candidateDataSet.getRowCount()));
    } else {
      importAction.setEnabled(false);

      this.rowCountValue.setText("0");
    }

    // The detail action depends on the requisition list being open and holding at least one row.
    boolean empty = !(this.mrqDataSet.isOpen() && this.mrqDataSet.getRowCount() > 0);

    this.showMrqAction.setEnabled(empty);
    this.showMrqAction.setEnabled(!empty);
  }

  /**
   * Fills the filter's date range so it ends today and spans defaultDays calendar days. With
   * defaultDays = 7, TO_DATE is today and FROM_DATE is today minus 6 days. A range column the
   * filter lacks is skipped. A value of zero or less leaves both dates untouched.
   */
  private void applyDefaultDates(DataSet ds) {
    if (defaultDays > 0) {
      Calendar c = Calendar.getInstance();

      String toDate = "DOC_DATE#TO_DATE";

      if (ds.hasColumn(toDate) != null) {
        ds.setDate(toDate, new Date(c.getTimeInMillis()));
      }

      String fromDate = "DOC_DATE#FROM_DATE";

      if (ds.hasColumn(fromDate) != null) {
        // The offset is one less than the day count because the range includes both end dates.
        c.add(Calendar.DATE, -(defaultDays - 1));

        ds.setDate(fromDate, new Date(c.getTimeInMillis()));
      }
    }
  }

  private void buildComponents() {

    {
      // Candidate columns are bound by table.field models. The rest of the class reads them by
      // field name, such as MTU_NUM. The id columns are hidden with setVisible(0), and only their
      // number and name columns are shown.
      candidateDataSet = new StorageDataSet();
      Column column = null;

      {
        column = new Column();
        column.setModel("MRQ.MTU_NUM");
      }

      Column column1 = null;

      {
        column1 = new Column();
        column1.setModel("MTU.DOC_DATE");
      }

      Column column2 = null;

      {
        column2 = new Column();
        column2.setVisible(0);
        column2.setModel("MTU.RCV_UNIT_ID");
      }

      Column column3 = null;

      {
        column3 = new Column();
        column3.setModel("RCV_UNIT.RCV_UNIT_NUM");
      }

      Column column4 = null;

      {
        column4 = new Column();
        column4.setModel("RCV_UNIT.RCV_UNIT_NAME");
      }

      Column column5 = null;

      {
        column5 = new Column();
        column5.setVisible(0);
        column5.setModel("MTU.RCV_WAREH_ID");
      }

      Column column6 = null;

      {
        column6 = new Column();
        column6.setModel("RCV_WAREH.RCV_WAREH_NUM");
      }

      Column column7 = null;

      {
        column7 = new Column();
        column7.setModel("RCV_WAREH.RCV_WAREH_NAME");
      }

      Column column8 = null;

      {
        column8 = new Column();
        column8.setVisible(0);
        column8.setModel("MTU.DELIV_WAREH_ID");
      }

      Column column9 = null;

      {
        column9 = new Column();
        column9.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
      }

      Column column10 = null;

      {
        column10 = new Column();
        column10.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
      }

      Column column11 = null;

      {
        column11 = new Column();
        column11.setModel("MTU.TTL_QTY");
      }

      Column column12 = null;

      {
        column12 = new Column();
        column12.setModel("MTU.TTL_VAL");
      }

      Column column13 = null;

      {
        column13 = new Column();
        column13.setModel("MTU.REMARKS");
      }
      // The dataset is opened with no rows, so updateStatus and the table work before the first
      // refresh.
      candidateDataSet.setColumns(new Column[] { column, column1, column2,
          column3, column4, column5, column6, column7, column8, column9,
          column10, column11, column12, column13 });
      candidateDataSet.open();
    }

    {
      // The result list has one column, filled by the import cleaner and read by ShowMrqAction.
      mrqDataSet = new StorageDataSet();
      Column column = null;

      {
        column = new Column();
        column.setModel("MRQ.MRQ_NUM");
      }
      mrqDataSet.setColumns(new Column[] { column });
      mrqDataSet.open();
    }

    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "IMPORTER_OF"), DataModel.getDefault().getCaption("MRQ")));

    // Closing is left to the closing listener, so the worker is interrupted before the frame is
    // disposed.
    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    setClosable(true);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);

    {

      {
        toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
            .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
            "BXI")));
        getContentPane().add(toolBar, BorderLayout.NORTH);

        {
          closeButton = new JButton();
          closeButton.setAction(closeAction);
          // Text is cleared after setAction so the toolbar buttons show only the action icon; the
          // caption stays as the tooltip.
          closeButton.setText("");
          toolBar.add(closeButton);
        }
        toolBar.addSeparator();

        {
          refreshButton = new JButton();
          refreshButton.setAction(refreshAction);
          refreshButton.setText("");
          toolBar.add(refreshButton);
        }

        toolBar.addSeparator();

        {
          importButton = new JButton();
          importButton.setAction(importAction);
          importButton.setText("");
          toolBar.add(importButton);
        }
      }

      {
        eastPanel = new JPanel();
        eastPanel.setLayout(new BorderLayout());
        getContentPane().add(eastPanel, BorderLayout.PAGE_END);

        {
          desktopPanel = new JPanel();
          eastPanel.add(desktopPanel);
        }

        {
          rowCountPanel = new JPanel();
          GridBagLayout box4 = new GridBagLayout();
          // The outer rows and columns of 5 pixels pad the label and value, which sit in cell
          // (1,1) and cell (2,1).
          box4.rowHeights = new int[] { 5, 0, 5 };
          box4.columnWidths = new int[] { 5, 0, 0, 5 };
          rowCountPanel.setLayout(box4);
          eastPanel.add(rowCountPanel, BorderLayout.EAST);

          {
            rowCountLabel = new JLabel();
            rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
            rowCountPanel
                .add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            rowCountValue = new JLabel();
            rowCountValue.setText("0");
            rowCountPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1,
                0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
          }
        }
      }

      {
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        {
          filterPanel = new DataSetFilterPanel();
          filterPanel.setName("filterPanel");
          filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
              .getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, null, null));
          centerPanel.add(filterPanel, BorderLayout.NORTH);
        }

        {
          candidatePanel = new JPanel();
          candidatePanel.setLayout(new BorderLayout());
          candidatePanel.setBorder(new TitledBorder(null, MessageFormat
              .format(DataModel.getDefault().getCaption("LIST_OF"),
                  DataModel.getDefault().getCaption("CANDIDATE")),
              TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, null, null));
          centerPanel.add(candidatePanel, BorderLayout.CENTER);

          {
            candidateScrollPane = new TableScrollPane();
            candidatePanel.add(candidateScrollPane, BorderLayout.CENTER);

            {
              candidateTable = new JdbTable();
              candidateTable.setName("listTable");
              candidateTable.setEditable(false);
              candidateTable.setDataSet(candidateDataSet);
              candidateScrollPane.setViewportView(candidateTable);
            }
            // Size scales with the table's row height. A row height of 16 gives 400 by 240 pixels.
            candidateScrollPane.setPreferredSize(new Dimension(
                candidateTable.getRowHeight() * 25, candidateTable
                    .getRowHeight() * 15));
          }
        }

        {
          generatePanel = new JPanel();
          generatePanel.setLayout(new BorderLayout());
          generatePanel.setBorder(new TitledBorder(null, MessageFormat.format(
              DataModel.getDefault().getCaption("LIST_OF"), DataModel
                  .getDefault().getCaption("GENERATE")),
              TitledBorder.DEFAULT_JUSTIFICATION,
              TitledBorder.DEFAULT_POSITION, null, null));
          centerPanel.add(generatePanel, BorderLayout.EAST);

          {
            resultScrollPane = new TableScrollPane();
            generatePanel.add(resultScrollPane, BorderLayout.CENTER);

            {
              resultTable = new JdbTable();
              resultTable.setName("resultTable");
              resultTable.setEditable(false);
              resultTable.setDataSet(mrqDataSet);
              resultScrollPane.setViewportView(resultTable);
            }
            // Narrow panel, five row heights wide, since it shows only requisition numbers.
            resultScrollPane.setPreferredSize(new Dimension(resultTable
                .getRowHeight() * 5, resultTable.getRowHeight() * 15));
          }

          {
            mrqButtonPanel = new JPanel();
            FlowLayout mrqButtonPanelLayout = new FlowLayout();
            mrqButtonPanelLayout.setAlignment(FlowLayout.RIGHT);
            mrqButtonPanel.setLayout(mrqButtonPanelLayout);
            generatePanel.add(mrqButtonPanel, BorderLayout.SOUTH);

            {
              showMrqButton = new JButton();
              showMrqButton.setAction(showMrqAction);
              mrqButtonPanel.add(showMrqButton);
            }
          }
        }
      }
    }
  }

  /**
   * Requests a close through the internal frame closing event rather than disposing directly, so
   * the closing listener interrupts the worker.
   */
  private class CloseAction extends AbstractAction {

    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource(
              "com/jalratro/workbench/resources/buttons/close.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      MaterialRequisitionImportFrame.this
          .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class RefreshAction extends AbstractAction {

    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource(
              "com/jalratro/workbench/resources/buttons/refresh.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Both lists are emptied, and the current filter tree is wrapped in a map under the key
     * "filter". The call is dropped when the shared worker is still busy.
     */
    public void actionPerformed(ActionEvent e) {
      candidateDataSet.empty();
      mrqDataSet.empty();

      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("filter", filterPanel.buildFilterTree());

      if (!worker.isIdle()) {
        return;
      }

      class ListWorker implements WireWorker.Worker {

        /**
         * Holds the parameter map, not the bare filter tree, and passes it unchanged to
         * listCandidate.
         */
        private Object filter;

        public ListWorker(Object filter) {
          super();

          this.filter = filter;
        }

        /*
       * (non-Javadoc)
       *
       * @see com.jalratro.econnect.client.WireWorker.Worker#work()
       */
        public Object work() throws Throwable {
          // The holder is given an empty TransientRecordSet before the call; on success the
          // service returns its rows in it. A false return is turned into a RemoteException
          // carrying the service's message, which sends control to ListCorrector.
          VariantHolder recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();

          MaterialRequisition borr = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(MaterialRequisition.class);

          if (!borr.listCandidate(filter, recordSetHolder, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
          }

          return recordSetHolder.value;
        }

      }

      worker.setWorker(new ListWorker(params));

      class ListHook implements WireWorker.Hook {

        /*
       * (non-Javadoc)
       *
       * @see com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object)
       */
        public void hook(Object obj) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          // Runs when the list job ends. It replaces the candidate rows with the returned record
          // set, moves to the first row, and refreshes the status.
          DataSetHelper.loadFromRecordSet(candidateDataSet, (RecordSet) obj);

          candidateDataSet.first();

          updateStatus();
        }

      }

      worker.setHook(new ListHook());

      class ListCorrector implements WireWorker.Corrector {

        /*
       * (non-Javadoc)
       *
       * @see
       * com.jalratro.econnect.client.WireWorker.Corrector#correct(java.lang
       * .Throwable)
       */
        public void correct(Throwable th) {
          // On failure the candidate list stays empty, as cleared before the job started, and the
          // status shows zero rows.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          updateStatus();
        }

      }

      worker.setCorrector(new ListCorrector());

      class ListResumer implements WireWorker.Resumer {

        /*
       * (non-Javadoc)
       *
       * @see com.jalratro.econnect.client.WireWorker.Resumer#resume()
       */
        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          updateStatus();
        }

      }

      worker.setResumer(new ListResumer());

      worker.start();
    }
  }

  /**
   * Opens a MaterialRequisitionFrame for the requisition at the current row of the result list.
   */
  private class ShowMrqAction extends AbstractAction {

    ShowMrqAction() {
      super(DataModel.getDefault().getPopUp("DETAIL"), null);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent arg0) {
      // Nothing opens when no import has produced a requisition yet, since there is no current row
      // to read.
      if (mrqDataSet.isEmpty()) {
        return;
      }

      MaterialRequisitionFrame frame = new MaterialRequisitionFrame();

      ConditionTree root = new ConditionTree();
      // Builds a single-leaf condition tree, MRQ_NUM equal to the selected number, which the
      // detail frame uses to load that one requisition.
      ConditionLeafNode leaf = new ConditionLeafNode("MRQ_NUM", RecordFieldFormat.STRING, "=");
      leaf.setString(mrqDataSet.getString("MRQ_NUM"));

      root.setRoot(leaf);

      frame.show(MaterialRequisitionImportFrame.this, root);
    }
  }

  /**
   * Imports every selected candidate. Each is confirmed through the remote service, then moved
   * from the candidate list into the requisition list under its new number.
   */
  private class ImportAction extends AbstractAction {

    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .getResource(
              "com/jalratro/workbench/resources/buttons/import.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Keys are the selected MTU_NUM values, mapped to null at first. The worker thread replaces
      // each value with the requisition number produced for it.
      final HashMap<String, String> selected = new HashMap<String, String>();

      worker.setWorker(new WireWorker.Worker() {

        /*
         * (non-Javadoc)
         * 
         * @see com.jalratro.econnect.client.WireWorker.Worker#work()
         */
        public Object work() throws Throwable {
          VariantHolder filledHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();

          MaterialRequisition mtr = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(MaterialRequisition.class);

          // Only values for keys already present are replaced, so the key set does not change
          // during iteration. Keys are confirmed one at a time, and the first refusal stops the
          // loop with the service's message.
          for (Iterator<String> i = selected.keySet().iterator(); i.hasNext();) {
            String key = i.next();

            if (!mtr.confirmCandidate(key, filledHolder, messageHolder)) {
              throw new RemoteException((String) messageHolder.value);
            }

            Object[] values = (Object[]) filledHolder.value;

            // The second element of the filled array is taken as the number of the requisition
            // just created.
            String mrqNum = new String((String) values[1]);

            selected.put(key, mrqNum);
          }

          return null;
        }
      });

      worker.setCleaner(new WireWorker.Cleaner() {
        /*
         * (non-Javadoc)
         * 
         * @see com.jalratro.econnect.client.WireWorker.Cleaner#clean()
         */
        public void clean() {
          // The cleaner clears itself first so later jobs on the shared worker do not run it
          // again.
          worker.setCleaner(null);

          // Locator keyed on MTU_NUM, used to find each imported candidate in the list by number.
          DataRow rowLocator = new DataRow(candidateDataSet,
              new String[] { "MTU_NUM" });

          for (Iterator<String> i = selected.keySet().iterator(); i.hasNext();) {
            String key = i.next();

            String message = selected.get(key);

            // A key still mapped to null was never confirmed, for example after an earlier key
            // failed, so its candidate row stays in the list.
            if (message != null) {
              rowLocator.setString("MTU_NUM", key);

              if (candidateDataSet.locate(rowLocator, Locate.FIRST)) {
                candidateDataSet.deleteRow();
              }

              // Each confirmed candidate adds one row to the result list, holding the requisition
              // number recorded for it.
              mrqDataSet.insertRow(false);

              mrqDataSet.setString("MRQ_NUM", selected.get(key));

              mrqDataSet.post();
            }
          }

          updateStatus();
        }
      });

      // With no selected row the action returns before the worker starts.
      if (candidateTable.getSelectedRow() < 0) {
        return;
      }

      DataRow row = new DataRow(candidateDataSet);

      int[] indices = candidateTable.getSelectedRows();

      // Selected table rows are read by index into one reusable DataRow; only the MTU_NUM of each
      // row is kept. Duplicate numbers collapse into one key.
      for (int index : indices) {
        candidateTable.getDataSet().getDataRow(index, row);

        selected.put(row.getString("MTU_NUM"), null);
      }

      worker.start();
    }
  }
}

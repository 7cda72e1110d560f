/*
 * Lets a user list candidate records from the remote MaterialGiveBackNote service and confirm
 * selected ones into new notes, whose numbers collect in a second table. On opening, a shared
 * VisibleWireWorker reads the default day span, then its hook installs a date initializer on the
 * filter panel, or closes the frame if that setup fails. Refresh sends the filter tree to
 * listCandidate and loads the returned record set into the candidate data set. Import sends each
 * selected MRM_NUM to confirmCandidate and moves confirmed rows into the result data set. Each job
 * sets its own callbacks on the one worker, and updateState recomputes the action states and row
 * count after each change.
 */
package com.jalratro.crosslink.material.customersupply.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.customersupply.intf.MaterialGiveBackNote;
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
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 产生提料返还单。
 */
public class MaterialGiveBackNoteImportFrame extends FunctionFrame {

  /** 单据过滤缺省天数。 */
  private int defaultDays = -1;

  /** 关闭Action。 */
  private Action closeAction = new CloseAction();

  /** 刷新Action。 */
  private Action refreshAction = new RefreshAction();

  /** 产生Action。 */
  private Action importAction = new ImportAction();

  /** 显示提料返还单 Action。 */
  private Action showMgbAction = new ShowMgbAction();;

  /** 构造器。 */
  public MaterialGiveBackNoteImportFrame() {
    super();
    // Only the starting position matters here; pack() below replaces the size with the layout's
    // preferred size.
    this.setBounds(0, 0, 600, 400);
    this.buildUi();

    // Must follow buildUi, which creates filterPanel and candidateDataSet; the config key is the
    // class path plus the panel name, e.g.
    // com/jalratro/crosslink/material/customersupply/client/MaterialGiveBackNoteImportFrame#filterPanel.
    this.filterPanel.loadConfig(this.candidateDataSet, this.getClass()
        .getName().replace('.', '/')
        + "#" + this.filterPanel.getName());

    this.pack();

    this.addInternalFrameListener(new InternalFrameAdapter() {

      // component opened
      public void internalFrameOpened(final InternalFrameEvent e) {
        // Ties the shared worker to this frame's title, the bottom center panel, the toolbar and
        // the candidate scroll pane; the opening job, refresh and import all run through this one
        // worker.
        worker.attachDesktop(MaterialGiveBackNoteImportFrame.this.getTitle(),
            3,
            MaterialGiveBackNoteImportFrame.this.bottomCenterPanel,
            new Component[] {MaterialGiveBackNoteImportFrame.this.toolBar,
                candidateScrollPane});

        // Receives the value returned by the startup work step, which is null from
        // loadDefaultDays.
        worker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {

            // BEGIN setup global wire helper state
            worker.setHook(null);
            // Clearing hook, corrector and resumer first keeps the startup callbacks from firing
            // again when refresh later reuses the same worker.
            worker.setCorrector(null);
            worker.setResumer(null);
            // END setup

            boolean isNormal = true;

            try {
              // acceptConfig has an empty body, so a failure caught below comes from the filter
              // setup.
              acceptConfig(result);

              // The initializer runs after the work step has set defaultDays, so the date range
              // uses the loaded parameter.
              filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet dataSet) {
                  applyDateFilter(dataSet);
                }
              };
              filterPanel.initializeFilter();
            } catch (Exception ex) {
              isNormal = false;

              JOptionPane
                  .showMessageDialog(MaterialGiveBackNoteImportFrame.this,
                      ExceptionFormat.format(ex),
                      MaterialGiveBackNoteImportFrame.this.getTitle(),
                      JOptionPane.ERROR_MESSAGE);
            }

            // check close/open state
            if (!resultsLoaded || !isNormal) {
              // Closing goes through the CLOSING handler, which interrupts the worker and disposes
              // the frame; resultsLoaded stays false only if the work step never reached
              // markResultsLoaded.
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);

              return;
            }

            // Sets the first action states and row-count label for the candidate list as it
            // stands.
            updateState();
          }
        });
        // When the startup job ends through the corrector, which receives a Throwable, the frame
        // closes instead of opening without filter setup.
        worker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable t) {

            // BEGIN setup global wire helper state
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            // END setup

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // The resumer path closes the frame too, rather than leaving it open without the hook's
        // filter setup.
        worker.setResumer(new WireWorker.Resumer() {
          public void resume() {

            // BEGIN setup global wire helper state
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);
            // END setup

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // Reads the day span, then sets resultsLoaded, which the hook checks before keeping the
        // frame open.
        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {

            // do local peer works first
            Object result = loadDefaultDays();
            markResultsLoaded();

            return result;
          }
        });
        // start() comes after all four setters, so the job runs with every callback in place.
        worker.start();
      }

      // component closing
      public void internalFrameClosing(final InternalFrameEvent e) {
        // DO_NOTHING_ON_CLOSE leaves closing to this handler, which the frame's close button,
        // CloseAction and the startup failure paths reach through INTERNAL_FRAME_CLOSING.
        worker.interrupt();
        dispose();
      }

      // component closed
      public void internalFrameClosed(final InternalFrameEvent e) {
        Container ancestor = toolBar.getTopLevelAncestor();

        if (ancestor instanceof Window) {
          ((Window) ancestor).dispose();
        }
      }
    });

    // Reruns updateState so the import action follows the current selection.
    this.candidateTable.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
            updateState();
          }
        });
  }

  /**
   * Apply date filter to provided dataSet.
   * 
   * @param dataSet
   *          provided dataSet.
   */
  private void applyDateFilter(DataSet dataSet) {
    // defaultDays stays -1 when the parameter is missing or unparsable, and zero or a negative
    // value also leaves both dates untouched.
    if (this.defaultDays > 0) {
      Calendar date = Calendar.getInstance();
      // Each key names a filter column; a date is written only if the filter data set has that
      // column.
      String key = "DOC_DATE#TO_DATE";

      if (dataSet.hasColumn(key) != null) {
        dataSet.setDate(key, new Date(date.getTimeInMillis()));
      }

      key = "DOC_DATE#FROM_DATE";

      if (dataSet.hasColumn(key) != null) {
        // The same Calendar, still at today, moves back defaultDays - 1 days so today counts in
        // the range: with 7 the range starts 6 days ago, 7 calendar days inclusive.
        date.add(Calendar.DATE, -(this.defaultDays - 1));
        dataSet.setDate(key, new Date(date.getTimeInMillis()));
      }
    }
  }

  /**
   * Loads default days in document filter. Throws no exception when failed.
   * 
   * @return <code>null</code>
   */
  private Object loadDefaultDays() throws Exception {
    try {
      // Any failure, such as a missing parameter or non-numeric text, leaves defaultDays at -1,
      // which turns the default date range off.
      defaultDays = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) { // ignored
    }

    return null;
  }

  /** 是否已经加载结果。 */
  private boolean resultsLoaded = false;

  /** Accept configurations. */
  private void acceptConfig(Object config) throws Exception {
    ;
  }

  /**
   * Mark results loaded.
   * 
   * @exception Exception
   *              when error.
   */
  private void markResultsLoaded() throws Exception {
    // Set at the end of the startup work step; the hook closes the frame while this is still
    // false.
    this.resultsLoaded = true;
  }

  /**
   * 更新状态。
   */
  private void updateState() {
    // A closed candidate data set counts as empty: import off and a row count of 0.
    if (this.candidateDataSet.isOpen()) {
      // Import needs at least one selected row; the label below shows all candidate rows, not the
      // selection.
      this.importAction
          .setEnabled(this.candidateTable.getSelectedRowCount() > 0);

      this.rowCountValueLabel.setText(Integer.toString(this.candidateDataSet
          .getRowCount()));
    } else {
      this.importAction.setEnabled(false);

      this.rowCountValueLabel.setText("0");
    }

    // The detail action needs a result row to read MGB_NUM from; the second setEnabled call sets
    // the final state, enabled only when the result list holds rows.
    boolean enable = this.resultDataSet.isOpen()
        && this.resultDataSet.getRowCount() > 0;

    this.showMgbAction.setEnabled(!enable);
    this.showMgbAction.setEnabled(enable);
  }

  /** 可见Wire工人。 */
  private VisibleWireWorker worker = new VisibleWireWorker();

  private JToolBar toolBar;

  private JButton closeButton;

  private JButton refreshButton;

  private JButton importButton;

  private JPanel bottomPanel;

  private JPanel bottomCenterPanel;

  private JPanel infoPanel;

  private JPanel centerPanel;

  private DataSetFilterPanel filterPanel;

  private JPanel candidatePanel;

  private TableScrollPane candidateScrollPane;

  private JdbTable candidateTable;

  private StorageDataSet candidateDataSet;

  private JPanel generatePanel;

  private TableScrollPane resultScrollPane;

  private JdbTable resultTable;

  private StorageDataSet resultDataSet;

  private JPanel actionPanel;

  private JButton showMgbButton;

  private JLabel rowCountTitleLabel;

  private JLabel rowCountValueLabel;

  /**
   * Build UI.
   */
  private void buildUi() {

    { // BEGIN build data sets

      // BEGIN build candidate data set
      this.candidateDataSet = new StorageDataSet();

      {
        // Fourteen columns bound by model name; the ID columns c3, c6 and c9 are hidden with
        // setVisible(0) but stay in the data set.
        Column c1 = new Column(), c2 = new Column(), c3 = new Column(), c4 = new Column(), c5 = new Column(), c6 = new Column(), c7 = new Column(), c8 = new Column(), c9 = new Column(), c10 = new Column(), c11 = new Column(), c12 = new Column(), c13 = new Column(), c14 = new Column();

        // Import and its cleaner look up this column as MRM_NUM, so that name must keep matching.
        c1.setModel("MRM.MRM_NUM");
        c2.setModel("MRM.DOC_DATE");
        c3.setVisible(0);
        c3.setModel("MRM.RCV_UNIT_ID");
        c4.setModel("RCV_UNIT.RCV_UNIT_NUM");
        c5.setModel("RCV_UNIT.RCV_UNIT_NAME");
        c6.setModel("MRM.RCV_WAREH_ID");
        c6.setVisible(0);
        c7.setModel("RCV_WAREH.RCV_WAREH_NUM");
        c8.setModel("RCV_WAREH.RCV_WAREH_NAME");
        c9.setModel("MRM.DELIV_WAREH_ID");
        c9.setVisible(0);
        c10.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        c11.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        c12.setModel("MRM.TTL_QTY");
        c13.setModel("MRM.TTL_VAL");
        c14.setModel("MRM.REMARKS");

        this.candidateDataSet.setColumns(new Column[] {c1, c2, c3, c4, c5, c6,
            c7, c8, c9, c10, c11, c12, c13, c14});
      }

      // Opened empty right away so the table can bind to it and updateState finds it open before
      // any refresh.
      this.candidateDataSet.open();
      // END

      // BEGIN build resultDataSet
      this.resultDataSet = new StorageDataSet();

      { // columns
        Column c1 = new Column();

        // The import cleaner writes MGB_NUM and the detail action reads it, both by that name.
        c1.setModel("MGB.MGB_NUM");

        this.resultDataSet.setColumns(new Column[] {c1});
      }

      this.resultDataSet.open();
      // END
    } // END

    { // BEGIN build frame

      // title
      this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
          "IMPORTER_OF"), new Object[] {
          DataModel.getDefault().getCaption("MGB")}));

      // default close operation
      this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      // closable
      this.setClosable(true);

      // resizable
      this.setResizable(true);

      // iconifiable
      this.setIconifiable(true);

      // maximizable
      this.setMaximizable(true);

      // BEGIN build toolBar
      this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
          "TOOL_BAR"));

      this.getContentPane().add(this.toolBar, BorderLayout.NORTH);

      // BEGIN build toolBar components
      // close
      this.closeButton = new JButton();

      this.closeButton.setAction(this.closeAction);
      // Clearing the text after setAction gives an icon-only button; the caption still appears as
      // the tooltip from SHORT_DESCRIPTION.
      this.closeButton.setText("");

      this.toolBar.add(this.closeButton);

      // separator
      this.toolBar.addSeparator();

      // refresh
      this.refreshButton = new JButton();

      this.refreshButton.setAction(this.refreshAction);
      this.refreshButton.setText("");

      this.toolBar.add(this.refreshButton);

      // separator
      this.toolBar.addSeparator();

      // import
      this.importButton = new JButton();

      this.importButton.setAction(this.importAction);
      this.importButton.setText("");

      this.toolBar.add(this.importButton);
      // END build
      // END build

      // BEGIN build components
      this.bottomPanel = new JPanel();

      this.bottomPanel.setLayout(new BorderLayout());

      this.getContentPane().add(this.bottomPanel, BorderLayout.PAGE_END);

      this.bottomCenterPanel = new JPanel();

      this.bottomPanel.add(this.bottomCenterPanel);

      // BEGIN build infoPanel
      this.infoPanel = new JPanel();

      GridBagLayout g = new GridBagLayout();

      // 5-pixel outer rows and columns put a margin around the label cells at columns 1 and 2 of
      // row 1; the zero entries let those cells take their preferred size.
      g.rowHeights = new int[] {5, 0, 5};
      g.columnWidths = new int[] {5, 0, 0, 5};

      this.infoPanel.setLayout(g);

      this.bottomPanel.add(this.infoPanel, BorderLayout.EAST);

      // BEGIN create infoPanel components
      // rowCountTitle
      this.rowCountTitleLabel = new JLabel();

      this.rowCountTitleLabel.setText(DataModel.getDefault().getCaption(
          "ROW_COUNT"));

      this.infoPanel.add(this.rowCountTitleLabel, new GridBagConstraints(1, 1,
          1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      // rowCountValue
      this.rowCountValueLabel = new JLabel();

      // Stays 0 until updateState writes the candidate row count.
      this.rowCountValueLabel.setText("0");

      this.infoPanel.add(this.rowCountValueLabel, new GridBagConstraints(2, 1,
          1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      // END create
      // END build

      // BEGIN build centerPanel
      this.centerPanel = new JPanel();

      this.centerPanel.setLayout(new BorderLayout());

      this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);

      // BEGIN create filter panel
      this.filterPanel = new DataSetFilterPanel();

      this.filterPanel.setName("filterPanel");
      this.filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
          .getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION, null, null));

      this.centerPanel.add(this.filterPanel, BorderLayout.NORTH);

      // END create
      // END build

      // BEGIN build candidatePanel
      this.candidatePanel = new JPanel();

      this.candidatePanel.setLayout(new BorderLayout());
      this.candidatePanel.setBorder(new TitledBorder(null, MessageFormat
          .format(DataModel.getDefault().getCaption("LIST_OF"), new Object[] {
          DataModel.getDefault().getCaption("CANDIDATE")}),
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
          null, null));

      this.centerPanel.add(this.candidatePanel, BorderLayout.CENTER);

      // BEGIN build candidateScrollPane
      this.candidateScrollPane = new TableScrollPane();

      this.candidatePanel.add(this.candidateScrollPane, BorderLayout.CENTER);

      // BEGIN create candidateTable
      this.candidateTable = new JdbTable();

      this.candidateTable.setName("listTable");
      this.candidateTable.setEditable(false);
      this.candidateTable.setDataSet(this.candidateDataSet);

      this.candidateScrollPane.setViewportView(this.candidateTable);
      // Sized in row-height units, 25 wide by 15 high: with a 16-pixel row height that is 400 by
      // 240 pixels.
      this.candidateScrollPane.setPreferredSize(new Dimension(
          this.candidateTable.getRowHeight() * 25, this.candidateTable
              .getRowHeight() * 15));
      // END create

      // END build
      // END build

      // BEGIN build generatePanel
      this.generatePanel = new JPanel();

      this.generatePanel.setLayout(new BorderLayout());
      this.generatePanel.setBorder(new TitledBorder(null, MessageFormat
          .format(DataModel.getDefault().getCaption("LIST_OF"), new Object[] {
          DataModel.getDefault().getCaption("GENERATE")}),
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
          null, null));

      this.centerPanel.add(this.generatePanel, BorderLayout.EAST);

      // BEGIN build resultScrollPane
      this.resultScrollPane = new TableScrollPane();

      this.generatePanel.add(this.resultScrollPane, BorderLayout.CENTER);

      // BEGIN create resultTable
      this.resultTable = new JdbTable();

      this.resultTable.setName("resultTable");
      this.resultTable.setEditable(false);
      this.resultTable.setDataSet(this.resultDataSet);

      this.resultScrollPane.setViewportView(this.resultTable);
      // 5 row heights wide by 15 high keeps the result list narrow beside the candidates, e.g. 80
      // by 240 pixels with 16-pixel rows.
      this.resultScrollPane.setPreferredSize(new Dimension(
          this.resultTable.getRowHeight() * 5, this.resultTable.getRowHeight()
              * 15));
      // END create

      // BEGIN bulid actionPanel
      this.actionPanel = new JPanel();

      FlowLayout f = new FlowLayout();

      f.setAlignment(FlowLayout.RIGHT);

      this.actionPanel.setLayout(f);

      this.generatePanel.add(this.actionPanel, BorderLayout.SOUTH);

      // BEGIN build showMgbButton
      this.showMgbButton = new JButton();

      this.showMgbButton.setAction(this.showMgbAction);

      this.actionPanel.add(this.showMgbButton);
      // END build
      // END build

      // END build
    } // END
  }

  /** 关闭Action。 */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
          .getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/close.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Uses the same CLOSING handler as the frame's close button, so the worker is interrupted
      // before disposal.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /** 刷新Action。 */
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
          .getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/refresh.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // Both lists are cleared before the idle check, so a click while the worker is busy leaves
      // them empty without starting a new load.
      candidateDataSet.empty();
      resultDataSet.empty();

      // build filter parameters
      HashMap parameterMap = new HashMap();

      // The filter tree is built from the panel's current inputs before the job starts, and the
      // whole map, with the tree under the key filter, is passed to listCandidate.
      parameterMap.put("filter", filterPanel.buildFilterTree());

      // The worker is shared with startup and import, so a new job starts only when it is idle.
      if (!worker.isIdle()) return;

      class ListCandidateWorker implements WireWorker.Worker {
        private Object filter;

        public ListCandidateWorker(Object filter) {
          this.filter = filter;
        }

        public Object work() throws Throwable {
          // build arguments
          VariantHolder rs = new VariantHolder();

          // rs and em are out-parameters: rs is preset with an empty TransientRecordSet for
          // listCandidate to fill, and em receives the service's error message.
          rs.value = new TransientRecordSet();

          VariantHolder em = new VariantHolder();
          RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession());
          MaterialGiveBackNote mb = proxy
              .newStub(MaterialGiveBackNote.class);

          // A false return becomes a RemoteException carrying that message, which ends the job
          // through the corrector.
          if (!mb.listCandidate(filter, rs, em)) throw new RemoteException(
              (String) em.value);

          // return loaded recordSet
          return rs.value;
        }
      }

      worker.setWorker(new ListCandidateWorker(parameterMap));

      // Each of the three callbacks clears all callbacks first, as at startup; unlike startup, a
      // failed load only refreshes the action states instead of closing the frame.
      class LoadCandidateHook implements WireWorker.Hook {
        public void hook(Object result) {
          // BEGIN setup global wire helper state
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          // END setup

          DataSetHelper.loadFromRecordSet(candidateDataSet,
              (RecordSet) result);

          candidateDataSet.first();

          updateState();
        }
      }

      worker.setHook(new LoadCandidateHook());

      class ResetCorrector implements WireWorker.Corrector {
        public void correct(Throwable t) {
          // BEGIN setup global wire helper state
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          // END setup

          updateState();
        }
      }

      worker.setCorrector(new ResetCorrector());

      class ResetResumer implements WireWorker.Resumer {
        public void resume() {
          // BEGIN setup global wire helper state
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          // END setup

          updateState();
        }
      }

      worker.setResumer(new ResetResumer());

      worker.start();
    }
  }

  /** 产生Action。 */
  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
          .getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/import.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Maps each selected MRM_NUM to its new note number; keys start at null and get a value only
      // after confirmCandidate succeeds.
      final HashMap selected = new HashMap();

      // Worker and cleaner are set before the selection check below, but start() runs only when a
      // row is selected.
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder noteNum = new VariantHolder();
          VariantHolder em = new VariantHolder();
          RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession());
          MaterialGiveBackNote mb = proxy
              .newStub(MaterialGiveBackNote.class);

          // Keys are confirmed one at a time; a false return throws on that key, so it and the
          // keys not yet reached keep null.
          for (Iterator iter = selected.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();

            if (!mb.confirmCandidate(key, noteNum, em)) throw new RemoteException(
                (String) em.value);

            // noteNum is reused for every call; the string at index 1 of its array value is copied
            // out as the note number.
            String result = new String((String) ((Object[]) noteNum.value)[1]);

            selected.put(key, result);
          }

          return null;
        }
      });

      // The cleaner clears itself, then moves only keys that got a note number: the matching
      // candidate row is deleted and a row with that number is posted to the result list.
      worker.setCleaner(new WireWorker.Cleaner() {
        public void clean() {
          worker.setCleaner(null);

          // A one-column DataRow on MRM_NUM serves as the locate pattern for each key.
          DataRow row = new DataRow(candidateDataSet, new String[] {"MRM_NUM"});

          // remove from candidate and add to result
          for (Iterator i = selected.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();

            if (selected.get(key) != null) {
              row.setString("MRM_NUM", key);

              // If no candidate row matches the key, the result row is still added.
              if (candidateDataSet.locate(row, Locate.FIRST)) {
                candidateDataSet.deleteRow();
              }

              resultDataSet.insertRow(false);
              resultDataSet.setString("MGB_NUM", (String) selected.get(key));
              resultDataSet.post();
            }
          }

          updateState();
        }
      });

      // With no selected row the action returns without starting the worker.
      if (candidateTable.getSelectedRow() < 0) return;

      DataRow transfer = new DataRow(candidateDataSet);

      // Each selected row index is read from the table's data set into transfer; its MRM_NUM
      // becomes a key, so duplicate numbers collapse into one map entry.
      for (int i : candidateTable.getSelectedRows()) {
        candidateTable.getDataSet().getDataRow(i, transfer);
        selected.put(transfer.getString("MRM_NUM"), null);
      }

      worker.start();
    }
  }

  /** 显示提料返还单Action。 */
  private class ShowMgbAction extends AbstractAction {
    ShowMgbAction() {
      super(DataModel.getDefault().getPopUp("DETAIL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // MGB_NUM is read from the result data set's current row, not from any table selection.
      if (resultDataSet.isEmpty()) return;

      MaterialGiveBackNoteFrame frame = new MaterialGiveBackNoteFrame();
      ConditionTree criteria = new ConditionTree();
      // A single-leaf tree, MGB_NUM equal to that number, is the criteria passed with this frame
      // as owner to the note frame.
      ConditionLeafNode condition = new ConditionLeafNode("MGB_NUM",
          RecordFieldFormat.STRING, "=");

      condition.setString(resultDataSet.getString("MGB_NUM"));
      criteria.setRoot(condition);

      frame.show(MaterialGiveBackNoteImportFrame.this, criteria);
    }
  }
}

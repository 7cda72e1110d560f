/*
 * Lets a user search candidate records through a remote PurchaseApplication service, pick rows and
 * confirm them, moving each confirmed candidate out of the candidate table and adding the PUA_NUM
 * it got back to a result table. When the frame opens, a VisibleWireWorker reads a default day
 * count from system parameters in the background. Its hook then installs a filter initializer that
 * presets a date range, and the frame closes if that load or setup does not complete. Refresh and
 * import run through the same worker: each installs a Worker for the remote call and then
 * callbacks that clear themselves and update the buttons. refreshState keeps the import and detail
 * actions and the row count in step with the selection and with what the two tables hold.
 */
package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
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
import javax.swing.Action;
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

public class PurchaseApplicationImportFrame extends FunctionFrame {
  /**
   * Builds the components first, because the filter panel setup and the listeners below refer to
   * fields that initComponents assigns.
   */
  public PurchaseApplicationImportFrame() {
    setBounds(0, 0, 600, 400);
    initComponents();

    filterPanel.topGap = 0;
    filterPanel.bottomGap = 1;
    filterPanel.leftGap = 1;
    filterPanel.rightGap = 1;
    filterPanel.addLayoutListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
      }
    });
    // The saved filter layout is keyed by the class name with dots turned into slashes, then "#"
    // and the panel name, e.g.
    // "com/jalratro/crosslink/purchase/application/client/PurchaseApplicationImportFrame#dataSetFilterPanel".
    filterPanel.loadConfig(
        candidateDataSet,
        this.getClass().getName().replace('.', '/') + "#" + filterPanel.getName());
    // pack resizes the frame to its preferred size, replacing the 600 by 400 size set above, so it
    // fits the loaded filter panel.
    pack();

    // The background load starts only when the frame is first opened, not when it is built, so the
    // worker can attach to a frame that is already showing.
    this.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        worker.attachDesktop(
            PurchaseApplicationImportFrame.this.getTitle(),
            3,
            desktopPanel,
            new Component[] {
                toolBar,
                candidateScrollPane
            });
        // Success path of the opening load; the three callbacks are cleared first so a later
        // refresh or import does not fire these frame-closing handlers.
        worker.setHook(new WireWorker.Hook() {
          public void hook(Object arg) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            boolean success = true;

            try {
              applyResult(arg);

              // The initializer must be set before initializeFilter is called, so the panel calls
              // back into this frame's initializeFilter with its own filter data set.
              filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet dataSet) {
                  initializeFilter(dataSet);
                }
              };
              filterPanel.initializeFilter();
            }
            catch (Exception e) {
              success = false;
              JOptionPane.showMessageDialog(
                  PurchaseApplicationImportFrame.this,
                  ExceptionFormat.format(e),
                  PurchaseApplicationImportFrame.this.getTitle(),
                  JOptionPane.ERROR_MESSAGE);
            }

            // The frame stays open only when the worker ran to markWorkDone and the apply and
            // filter steps threw nothing; otherwise a closing event is fired, which interrupts the
            // worker and disposes the frame.
            if (workCompleted && success) {
              refreshState();
            }
            else {
              fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          }
        });
        // A Throwable from the opening load closes the frame without a message.
        worker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable t) {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // If the worker calls the resumer instead of the hook, the frame closes too.
        worker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            worker.setHook(null);
            worker.setCorrector(null);
            worker.setResumer(null);

            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        });
        // loadDefaultDays handles its own parse errors and returns null, so markWorkDone is
        // reached unless the parameter lookup throws an Error.
        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object error = loadDefaultDays();
            markWorkDone();
            return error;
          }
        });
        worker.start();
      }

      // Closing always goes through here, because the default close operation is set to do
      // nothing; the worker is interrupted before disposal so a pending remote call does not later
      // touch a disposed frame.
      public void internalFrameClosing(InternalFrameEvent e) {
        worker.interrupt();
        dispose();
      }

      public void internalFrameClosed(InternalFrameEvent e) {
        Container top = toolBar.getTopLevelAncestor();
        if (top instanceof Window) {
          ((Window)top).dispose();
        }
      }
    });

    // Any change in the candidate selection re-evaluates whether import is enabled.
    candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        refreshState();
      }
    });
  }

  /**
   * Any failure, such as a missing parameter or text that is not an integer, is swallowed and
   * leaves defaultDays at -1, which turns off date presetting in initializeFilter.
   */
  private Object loadDefaultDays() throws Exception {
    try {
      defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception e) {
    }
    return null;
  }

  private void applyResult(final Object arg) throws Exception {}

  /**
   * Presets an inclusive range of defaultDays days ending today. For example, defaultDays 7 on the
   * 10th gives TO_DATE the 10th and FROM_DATE the 4th, because 10 - (7 - 1) = 4. Each field is set
   * only if the filter data set has that column.
   */
  protected void initializeFilter(DataSet dataSet) {
    if (defaultDays > 0) {
      Calendar now = Calendar.getInstance();

      String fieldName = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(fieldName) != null) {
        dataSet.setDate(fieldName, new Date(now.getTimeInMillis()));
      }

      fieldName = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(fieldName) != null) {
        // The same Calendar is moved back only after TO_DATE has taken today's value, so the order
        // of these two blocks matters.
        now.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
        dataSet.setDate(fieldName, new Date(now.getTimeInMillis()));
      }
    }
  }

  /**
   * Sets the flag the opening hook checks.
   */
  private void markWorkDone() throws Exception {
    workCompleted = true;
  }

  /**
   * -1 means no preset range; it changes only if loadDefaultDays parses the parameter.
   */
  private int defaultDays = -1;
  /**
   * One worker is shared by the opening load, refresh and import, and each of them swaps in its
   * own callbacks before starting it.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  private boolean workCompleted = false;

  /**
   * Import is enabled only when the candidate data set is open and at least one table row is
   * selected; the label shows the candidate row count, or "0" when the set is closed.
   */
  private void refreshState() {
    if (candidateDataSet.isOpen()) {
      importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
      rowCountLabel.setText(Integer.toString(candidateDataSet.getRowCount()));
    }
    else {
      importAction.setEnabled(false);
      rowCountLabel.setText("0");
    }

    // The second setEnabled call wins, so the detail action ends up enabled exactly when the
    // result table is open and holds at least one row.
    boolean pui = resultDataSet.isOpen() && (resultDataSet.getRowCount() > 0);
    showPuiAction.setEnabled(!pui);
    showPuiAction.setEnabled(pui);
  }

  /**
   * Closes by firing a closing event rather than calling dispose, so internalFrameClosing still
   * interrupts the worker.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(
          DataModel.getDefault().getCaption("CLOSE"),
          null);
      putValue(
          AbstractAction.SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader().getResource(
                  "com/jalratro/workbench/resources/buttons/close.png")));
      putValue(
          AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      PurchaseApplicationImportFrame.this.fireInternalFrameEvent(
          InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(
          DataModel.getDefault().getCaption("REFRESH"),
          null);
      putValue(
          AbstractAction.SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader().getResource(
                  "com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(
          AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Both tables are cleared and the filter tree is built before the busy check, so a refresh
     * pressed while the worker runs leaves the tables empty and starts nothing.
     */
    public void actionPerformed(ActionEvent e) {
      candidateDataSet.empty();
      resultDataSet.empty();

      HashMap configs = new HashMap();
      // The filter tree goes into the map under "filter", and the whole map is passed as the
      // filter argument of listCandidate.
      configs.put("filter", filterPanel.buildFilterTree());

      if (! worker.isIdle()) {
        return;
      }

      // Calls listCandidate with VariantHolder out-parameters: the candidate holder starts as an
      // empty TransientRecordSet for the service to fill, and a false return becomes a
      // RemoteException carrying the error holder's text. The record set it returns is what the
      // hook receives.
      class CandidateWorker implements WireWorker.Worker {
        private Object filter;

        public CandidateWorker(Object filter) {
          this.filter = filter;
        }

        public Object work() throws Throwable {
          VariantHolder lpstrCandidate = new VariantHolder();
          lpstrCandidate.value = new TransientRecordSet();

          VariantHolder lpstrError = new VariantHolder();

          boolean rtn =
              new RMIProxy(Consumer.getDefaultConsumer().getSession()).
               newStub(PurchaseApplication.class).
              listCandidate(filter, lpstrCandidate, lpstrError);
          if (!rtn) {
            throw new RemoteException((String)lpstrError.value);
          }
          return lpstrCandidate.value;
        }
      }
      worker.setWorker(new CandidateWorker(configs));

      class CandidateHook implements WireWorker.Hook {
        public void hook(Object arg) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          // Replaces the candidate rows with the fetched record set and moves to the first row
          // before updating the buttons.
          DataSetHelper.loadFromRecordSet(candidateDataSet, (RecordSet)arg);
          candidateDataSet.first();

          refreshState();
        }
      };
      worker.setHook(new CandidateHook());

      // A failed or resumed refresh only updates the buttons, leaving both tables empty, and,
      // unlike the opening load, does not close the frame.
      class CandidateCorrector implements WireWorker.Corrector {
        public void correct(Throwable t) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          refreshState();
        }
      };
      worker.setCorrector(new CandidateCorrector());

      class CandidateResumer implements WireWorker.Resumer {
        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          refreshState();
        }
      }
      worker.setResumer(new CandidateResumer());

      worker.start();
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(
          DataModel.getDefault().getCaption("IMPORT"),
          null);
      putValue(
          AbstractAction.SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader().getResource(
                  "com/jalratro/workbench/resources/buttons/import.png")));
      putValue(
          AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Collects the selected PSX_NUM values as map keys with null values, so a value repeated
     * across selected rows is confirmed once. The worker fills in the returned number for each
     * key, and the cleaner then moves the confirmed rows into the result table.
     */
    public void actionPerformed(ActionEvent e) {
      final HashMap candidates = new HashMap();

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder lpstrError = new VariantHolder();
          VariantHolder lpstrIds = new VariantHolder();

          PurchaseApplication puaAgent = new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(PurchaseApplication.class);
          // If a confirmation fails, the RemoteException stops the loop: keys confirmed before it
          // already hold their number, and the rest stay null.
          for (
              Iterator iterator = candidates.keySet().iterator();
              iterator.hasNext(); ) {
            String psx_num = (String) iterator.next();
            // The same id and error holders are reused for each key, so each result is read
            // straight after its own call.
            if (! puaAgent.confirmCandidate(psx_num, lpstrIds, lpstrError)) {
              throw new RemoteException((String) lpstrError.value);
            }
            // Element 1 of the returned id array is the value kept as the row's PUA_NUM.
            String pua_num = new String((String)((Object[]) lpstrIds.value)[1]);
            candidates.put(psx_num, pua_num);
          }
          return null;
        }
      });
      // Removes itself first; only keys whose value is not null are moved, so unconfirmed
      // candidates stay in the candidate table. HashMap order is unspecified, so result rows need
      // not follow the selection order.
      worker.setCleaner(new WireWorker.Cleaner() {
        public void clean() {
          worker.setCleaner(null);

          DataRow psxRow = new DataRow(candidateDataSet, new String[] {"PSX_NUM"});
          for (
              Iterator iterator = candidates.keySet().iterator();
              iterator.hasNext(); ) {
            String psx_num = (String) iterator.next();
            if (candidates.get(psx_num) == null)
              continue;

            psxRow.setString("PSX_NUM", psx_num);
            // Only the first row with a matching PSX_NUM is deleted, and the result row is added
            // even when no match is found.
            if (candidateDataSet.locate(psxRow, Locate.FIRST)) {
              candidateDataSet.deleteRow();
            }

            resultDataSet.insertRow(false);
            resultDataSet.setString("PUA_NUM", (String) candidates.get(psx_num));
            resultDataSet.post();
          }

          refreshState();
        }
      });
      // With nothing selected the action returns before the worker starts.
      if (candidateTable.getSelectedRow() < 0)
        return;

      // One DataRow is reused as a buffer: getDataRow copies the table's row i into it before its
      // PSX_NUM is read.
      DataRow row = new DataRow(candidateDataSet);
      for (
          int i: candidateTable.getSelectedRows()) {
        candidateTable.getDataSet().getDataRow(i, row);
        candidates.put(row.getString("PSX_NUM"), null);
      }
      worker.start();
    }
  }

  /**
   * Opens a purchase application frame filtered by PUA_NUM equal to the value in the result data
   * set's current row.
   */
  private class ShowPuiAction extends AbstractAction {
    ShowPuiAction() {
      super(DataModel.getDefault().getPopUp("DETAIL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // An empty result table gives no number to filter on, so nothing opens.
      if (resultDataSet.isEmpty())
        return;

      PurchaseApplicationFrame puaFrame = new PurchaseApplicationFrame();
      ConditionTree conTree = new ConditionTree();
      ConditionLeafNode conNode = new ConditionLeafNode(
          "PUA_NUM",
          RecordFieldFormat.STRING,
          "=");
      conNode.setString(resultDataSet.getString("PUA_NUM"));
      conTree.setRoot(conNode);
      puaFrame.show(PurchaseApplicationImportFrame.this, conTree);
    }
  }

  /**
   * Candidate columns take their definitions from "TABLE.COLUMN" model names, and the result table
   * has a single PUA_NUM column. Both data sets are opened here, so refreshState's isOpen checks
   * pass from the start.
   */
  private void initComponents() {
    candidateDataSet = new StorageDataSet();
    Column column1 = new Column();
    column1.setModel("PSX.PSX_NUM");
    Column column2 = new Column();
    column2.setModel("PSX.DOC_DATE");
    Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("PSX.VENDER_ID");
    Column column4 = new Column();
    column4.setModel("VENDER.VENDER_CODE");
    Column column5 = new Column();
    column5.setModel("VENDER.VENDER_NAME");
    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("PSX.RCV_WAREH_ID");
    Column column7 = new Column();
    column7.setModel("RCV_WAREH.RCV_WAREH_NUM");
    Column column8 = new Column();
    column8.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("PSX.DELIV_WAREH_ID");
    Column column10 = new Column();
    column10.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    Column column11 = new Column();
    column11.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column column12 = new Column();
    column12.setModel("PSX.TTL_QTY");
    Column column13 = new Column();
    column13.setModel("PSX.TTL_BOX");
    Column column14 = new Column();
    column14.setModel("PSX.TTL_VAL");
    Column column15 = new Column();
    column15.setModel("PSX.TTL_MKV");
    Column column16 = new Column();
    column16.setModel("PSX.REMARKS");
    candidateDataSet.setColumns(new Column[] { 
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
        column16 });
    candidateDataSet.open();
    resultDataSet = new StorageDataSet();
    Column column17 = new Column();
    column17.setModel("PUA.PUA_NUM");
    resultDataSet.setColumns(new Column[] { 
        column17 });
    resultDataSet.open();
    setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("IMPORTER_OF"),
        DataModel.getDefault().getCaption("PUA")));
    // 0 is do-nothing-on-close, so the close box fires only the closing event handled by the frame
    // listener.
    setDefaultCloseOperation(0);
    setClosable(true);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, "North");
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The text is cleared after setAction so the toolbar buttons show only their icons, with the
    // caption kept as the tooltip.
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
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    // "Last" puts the bottom panel under the content; its centre desktopPanel is handed to the
    // worker, and the east panel shows the row count.
    getContentPane().add(bottomPanel, "Last");
    desktopPanel = new JPanel();
    bottomPanel.add(desktopPanel);
    eastPanel = new JPanel();
    // Column widths {5,0,0,5} and row heights {5,0,5} leave 5-pixel margins around the caption and
    // count cells, which sit at grid (1,1) and (2,1) with anchor 10 (CENTER) and fill 0 (NONE).
    GridBagLayout layout1 = new GridBagLayout();
    int ai1[] = new int[4];
    ai1[0] = 5;
    ai1[3] = 5;
    layout1.columnWidths = ai1;
    int ai2[] = new int[3];
    ai2[0] = 5;
    ai2[2] = 5;
    layout1.rowHeights = ai2;
    eastPanel.setLayout(layout1);
    bottomPanel.add(eastPanel, "East");
    rowCountCaptionLabel = new JLabel();
    rowCountCaptionLabel.setText(DataModel.getDefault().getCaption("ROW_COUNT"));
    eastPanel.add(rowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    rowCountLabel = new JLabel();
    rowCountLabel.setText("0");
    eastPanel.add(rowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, "Center");
    filterPanel = new DataSetFilterPanel();
    filterPanel.setName("dataSetFilterPanel");
    filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"), 0, 0, null, null));
    centerPanel.add(filterPanel, "First");
    candidatePanel = new JPanel();
    candidatePanel.setLayout(new BorderLayout());
    candidatePanel.setBorder(new TitledBorder(
        null,
        MessageFormat.format(
            DataModel.getDefault().getCaption("LIST_OF"),
            DataModel.getDefault().getCaption("CANDIDATE")),
        0, 0, null, null));
    centerPanel.add(candidatePanel, "Center");
    candidateScrollPane = new TableScrollPane();
    candidatePanel.add(candidateScrollPane);
    candidateTable = new JdbTable();
    candidateTable.setName("listTable");
    candidateTable.setEditable(false);
    candidateTable.setDataSet(candidateDataSet);
    candidateScrollPane.setViewportView(candidateTable);
    // The preferred size scales with row height, e.g. 16-pixel rows give 480 by 288 here and 96 by
    // 288 for the result pane below.
    candidateScrollPane.setPreferredSize(new Dimension(candidateTable.getRowHeight() * 30, candidateTable.getRowHeight() * 18));
    resultPanel = new JPanel();
    resultPanel.setLayout(new BorderLayout());
    resultPanel.setBorder(new TitledBorder(
        null,
        MessageFormat.format(
            DataModel.getDefault().getCaption("LIST_OF"),
            DataModel.getDefault().getCaption("RESULT")),
        0, 0, null, null));
    centerPanel.add(resultPanel, "East");
    resultScrollPane = new TableScrollPane();
    resultPanel.add(resultScrollPane, "Center");
    resultTable = new JdbTable();
    resultTable.setName("resultTable");
    resultTable.setEditable(false);
    resultTable.setDataSet(resultDataSet);
    resultScrollPane.setViewportView(resultTable);
    resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 6, resultTable.getRowHeight() * 18));
    buttonPanel = new JPanel();
    FlowLayout layout2 = new FlowLayout();
    // Alignment 2 is FlowLayout.RIGHT, so the detail button sits at the right under the result
    // table.
    layout2.setAlignment(2);
    buttonPanel.setLayout(layout2);
    resultPanel.add(buttonPanel, "South");
    showPuiButton = new JButton();
    showPuiButton.setAction(showPuiAction);
    buttonPanel.add(showPuiButton);
  }

  private JButton showPuiButton;
  private JPanel buttonPanel;
  private StorageDataSet resultDataSet;
  private JdbTable resultTable;
  private TableScrollPane resultScrollPane;
  private JPanel resultPanel;
  private StorageDataSet candidateDataSet;
  private JLabel rowCountCaptionLabel;
  private JLabel rowCountLabel;
  private JdbTable candidateTable;
  private TableScrollPane candidateScrollPane;
  private JPanel candidatePanel;
  private DataSetFilterPanel filterPanel;
  private JPanel centerPanel;
  private JPanel eastPanel;
  private JPanel desktopPanel;
  private JPanel bottomPanel;
  private JButton importButton;
  private JButton refreshButton;
  private JButton closeButton;
  /**
   * Field initializers run before the constructor body, so these actions already exist when
   * initComponents binds them to buttons.
   */
  private Action importAction = new ImportAction();
  private Action refreshAction = new RefreshAction();
  private Action closeAction = new CloseAction();
  private Action showPuiAction = new ShowPuiAction();
  private JToolBar toolBar;
}

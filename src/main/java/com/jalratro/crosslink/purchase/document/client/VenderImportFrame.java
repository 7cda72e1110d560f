/*
 * Lists vendor candidates fetched from the server and lets the user confirm them one at a time. On
 * first open, a background job fetches the PS_ROLE sys codes and checks the VENDER_ADD permission.
 * Its hook loads those codes into sysCodeSet, which backs the description pick list, and then
 * either closes the frame or queues a refresh. Refresh and import each install a worker and a hook
 * on the one shared wireWorker and start it. Their hooks update candidateSet, the import action's
 * enabled state and the row count label. Closing interrupts the worker, disposes the frame and
 * disposes any top-level Window holding it.
 */
package com.jalratro.crosslink.purchase.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * <small>InternalFrame to import new Vendors.</small>
 */
public class VenderImportFrame extends FunctionFrame {
  /**
   * The Set to hold new Vendors.
   */
  private StorageDataSet candidateSet;

  /**
   * The Set to hold the PS_ROLE SysCodes.
   */
  private StorageDataSet sysCodeSet;

  /**
   * Value of the row count.
   */
  private JLabel rowCountValue;

  /**
   * Label of the row count.
   */
  private JLabel rowCountLabel;

  /**
   * Count panel.
   */
  private JPanel countPanel;

  /**
   * Panel to attach the progress indicator.
   */
  private JPanel attachPanel;

  /**
   * Table for the Vender list.
   */
  private JdbTable candidateTable;

  /**
   * Scroll pane for the Vender list.
   */
  private TableScrollPane tableScrollPane;

  /**
   * Tool button to accept a new Vender.
   */
  private JButton importButton;

  /**
   * Tool button to refresh Vender list.
   */
  private JButton refreshButton;

  /**
   * Tool button to close the Frame.
   */
  private JButton closeButton;

  /**
   * Tool bar.
   */
  private JToolBar toolBar;

  /**
   * South panel.
   */
  private JPanel southPanel;

  /**
   * North panel.
   */
  private JPanel northPanel;

  /**
   * Panel to hold the list.
   */
  private JPanel listPanel;

  /**
   * Flag for first open.
   */
  private boolean firstOpen = true;

  /**
   * Flag for "canAdd".
   */
  private boolean canAdd = true;

  /**
   * Wire worker.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Action for "import".
   */
  private VenderImportFrame.ImportAction importAction = new VenderImportFrame.
    ImportAction();

  /**
   * Action for "refresh".
   */
  private VenderImportFrame.RefreshAction refreshAction = new VenderImportFrame.
    RefreshAction();

  /**
   * Action for "close".
   */
  private VenderImportFrame.CloseAction closeAction = new VenderImportFrame.
    CloseAction();

  /**
   * Constructs a VenderImportFrame.
   */
  public VenderImportFrame() {
    // Layout errors are printed rather than thrown, so the constructor still reaches pack() and
    // may leave a partly built frame.
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Sizes the frame from its children's preferred sizes, including the 20-by-15 row-height
    // scroll pane size set in buildLayout.
    pack();
  }

  /**
   * Builds the GUI.
   */
  private void buildLayout() {
    // sysCodeSet must exist before the pick list below refers to it; it stays empty until
    // loadSysCodes fills it after first open.
    sysCodeSet = new StorageDataSet();
    candidateSet = new StorageDataSet();

    Column idColumn = new Column();
    // Hidden, but kept in the set because ImportAction reads VENDER_ID from the current row to
    // confirm a candidate.
    idColumn.setVisible(0);
    idColumn.setModel("VENDER.VENDER_ID");

    Column codeColumn = new Column();
    codeColumn.setModel("VENDER.VENDER_CODE");

    Column nameColumn = new Column();
    nameColumn.setModel("VENDER.VENDER_NAME");

    Column psaCtlrColumn = new Column();
    // The raw PSA_CTLR code is hidden; the user sees its description through the pick list column
    // instead.
    psaCtlrColumn.setVisible(0);
    psaCtlrColumn.setModel("VENDER.PSA_CTLR");

    Column psaCtlrDescColumn = new Column();
    psaCtlrDescColumn.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
    // Maps sysCodeSet's CODE onto this row's PSA_CTLR and shows DESCRIPTION, so descriptions
    // appear only once the PS_ROLE codes are loaded.
    psaCtlrDescColumn.setPickList(new PickListDescriptor(sysCodeSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"PSA_CTLR"},
      "DESCRIPTION",
      true));

    candidateSet.setColumns(new Column[] {
                            idColumn, codeColumn, nameColumn, psaCtlrColumn,
                            psaCtlrDescColumn});
    // Opening the empty set lets the table bind to it now; rows arrive only from the refresh hook.
    candidateSet.open();

    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);
    addInternalFrameListener(new VenderImportFrame.
                             ThisVenderImportFrameListener());
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
      "IMPORT_OBJECT"), DataModel.getDefault().getCaption("VENDER")));
    // The close box does nothing by itself; the listener's internalFrameClosing does the interrupt
    // and dispose, as the close button does.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null,
                                         DataModel.getDefault().getCaption(
      "LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                                         TitledBorder.DEFAULT_POSITION, null,
                                         null));
    listPanel.setLayout(new BorderLayout());
    getContentPane().add(listPanel);
    tableScrollPane = new TableScrollPane();
    listPanel.add(tableScrollPane);
    candidateTable = new JdbTable();
    candidateTable.setName("candidateTable");
    // Read-only, so rows change only when import deletes one or refresh reloads the set.
    candidateTable.setEditable(false);
    candidateTable.setDataSet(candidateSet);
    tableScrollPane.setViewportView(candidateTable);
    // For example, with a 16-pixel row height the preferred size is 320 by 240 pixels.
    tableScrollPane.setPreferredSize(new Dimension(candidateTable.
      getRowHeight() * 20,
      candidateTable.getRowHeight() * 15));
    northPanel = new JPanel();
    northPanel.setLayout(new BorderLayout());
    getContentPane().add(northPanel, BorderLayout.NORTH);
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    northPanel.add(toolBar);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text set by the action leaves an icon-only button; its tooltip still comes from
    // SHORT_DESCRIPTION.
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
    southPanel.setLayout(new BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    // Left empty here; internalFrameOpened hands it to wireWorker.attachDesktop as the place for
    // the progress indicator.
    attachPanel = new JPanel();
    attachPanel.setLayout(new BorderLayout());
    southPanel.add(attachPanel);
    countPanel = new JPanel();
    southPanel.add(countPanel, BorderLayout.EAST);
    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    countPanel.add(rowCountLabel);
    rowCountValue = new JLabel();
    // Starts at "0"; the refresh and import hooks overwrite it with candidateSet's row count.
    rowCountValue.setText("0");
    countPanel.add(rowCountValue);
  }

  /**
   * Fetches the PS_ROLE RecordSet from server.
   * @return The fetched RecordSet.
   * @throws Exception If cannot finish fetching.
   */
  private Object fetchRoleRecordSet() throws Exception {
    // Called inside the first-open worker, not during construction.
    return SysCodeHelper.getRecordSet("PS_ROLE");
  }

  /**
   * Load the PS_ROLE SysCodes.
   * @param recordSet The PS_ROLE RecordSet.
   */
  private void loadSysCodes(Object recordSet) {
    // The cast expects the object returned by fetchRoleRecordSet; if the cast or the load fails,
    // the first-open hook catches it and closes the frame.
    DataSetHelper.loadFromRecordSet(sysCodeSet, (RecordSet)recordSet);
  }

  /**
   * Checks the "canAdd" permission.
   * @throws Exception If cannot finish checking.
   */
  private void checkAddPermission() throws Exception {
    VariantHolder vh = new VariantHolder();
    // The result goes into canAdd, which the first-open hook reads to choose between closing and
    // refreshing.
    canAdd = SysUserPaHelper.validate(null, "VENDER_ADD", Global.UNKNOWN_ID, vh);
  }

  /**
   * <small>Action to close the Frame.</small>
   */
  private class CloseAction extends AbstractAction {
    /**
     * Creates the Action.
     */
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      putValue(SMALL_ICON,
               new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/close.png")));
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * Performs the action.
     * @param event The Action event.
     */
    public void actionPerformed(ActionEvent event) {
      // Goes through the same closing event as the frame's close box, so internalFrameClosing
      // handles both.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * <small>Action to accept a new Vender.</small>
   */
  private class ImportAction extends AbstractAction {
    /**
     * Creates the Action.
     */
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      putValue(SMALL_ICON,
               new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/import.png")));
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Performs the action.
     * @param event The ActionEvent.
     */
    public void actionPerformed(ActionEvent event) {
      // Replaces whatever worker the shared wireWorker held, so first-open, refresh and import all
      // use one worker slot.
      wireWorker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          // With no selected row the job returns false, and the hook then leaves the list
          // unchanged.
          if (candidateTable.getSelectedRow() < 0) {
            return false;
          }

          VariantHolder vh = new VariantHolder();
          // Reads the ID from candidateSet's current row, not from the table's selected row index.
          BigDecimal venderID = candidateSet.getBigDecimal("VENDER_ID");
          RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
          Vender remote = proxy.newStub(Vender.class);
          // When the server refuses, the message it put in vh becomes the exception text.
          if (!remote.confirmCandidate(venderID, vh)) {
            throw new Exception((String)vh.value);
          }

          return true;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook removes itself before acting, as each hook in this frame does.
          wireWorker.setHook(null);
          // Only a true result, meaning a confirmed candidate, removes the row; false or any other
          // value returns early.
          if (!Boolean.TRUE.equals(result)) { return; }

          // The confirmed vendor is dropped locally instead of fetching the whole list again.
          candidateSet.deleteRow();
          // Moving to the current row index after the delete settles the cursor on a remaining
          // row; this is skipped when no rows remain.
          if (!candidateSet.isEmpty()) { candidateSet.goToRow(candidateSet.getRow()); }
          // For example, importing the only row leaves 0 rows, which disables import and sets the
          // label to "0".
          importAction.setEnabled(!candidateSet.isEmpty());
          rowCountValue.setText(Integer.toString(candidateSet.getRowCount()));
        }
      });
      wireWorker.start();
    }
  }

  /**
   * <small>Action to refresh Vender list.</small>
   */
  private class RefreshAction extends AbstractAction {
    /**
     * Creates the Action.
     */
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      putValue(SMALL_ICON,
               new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Performs the action.
     * @param event The ActionEvent.
     */
    public void actionPerformed(ActionEvent event) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder vh1 = new VariantHolder();
          // vh1 starts with an empty TransientRecordSet that listCandidate fills, and that set is
          // returned to the hook.
          vh1.value = new TransientRecordSet();
          VariantHolder vh2 = new VariantHolder();
          RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
          Vender remote = proxy.newStub(Vender.class);

          if (!remote.listCandidate(vh1, vh2)) {
            // A false return raises RemoteException carrying the server message from vh2.
            throw new RemoteException((String)vh2.value);
          }

          return vh1.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          // Emptying first makes a refresh replace the list rather than add to it.
          candidateSet.empty();
          DataSetHelper.loadFromRecordSet(candidateSet, (RecordSet)result);
          // Positions on the first row so ImportAction has a current row to read; import stays
          // enabled only while rows exist.
          if (!candidateSet.isEmpty()) { candidateSet.first(); }
          importAction.setEnabled(!candidateSet.isEmpty());
          rowCountValue.setText(Integer.toString(candidateSet.getRowCount()));
        }
      });
      wireWorker.start();
    }
  }

  /**
   * <small>Listener to handle Frame events.</small>
   */
  private class ThisVenderImportFrameListener
    extends InternalFrameAdapter {
    /**
     * Fetches data if first time opened.
     * @param event The InternalFrameEvent.
     */
    public void internalFrameOpened(InternalFrameEvent event) {
      // firstOpen is cleared only inside the hook, so this setup runs until the first job's hook
      // has run.
      if (!firstOpen) { return; }
      // Binds the shared worker to this frame's title and attachPanel, with the tool bar and table
      // scroll pane as its components; later refresh and import jobs reuse this binding.
      wireWorker.attachDesktop(getTitle(),
                               3,
                               attachPanel,
                               new Component[] {
                               toolBar,
                               tableScrollPane
      });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Both the sys code fetch and the permission check run inside the worker, one after the
          // other.
          Object roleRecordSet = fetchRoleRecordSet();
          checkAddPermission();
          return roleRecordSet;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          firstOpen = false;
          boolean success = true;

          try {
            // loadSysCodes casts result to RecordSet, so a bad result is caught here and reported
            // before the frame closes.
            loadSysCodes(result);
          }
          catch (Exception e) {
            success = false;
            JOptionPane.showMessageDialog(VenderImportFrame.this,
                                          ExceptionFormat.format(e),
                                          getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
          }

          // Without add permission, or after a failed load, the frame closes at once and no list
          // is fetched.
          if (!canAdd || !success) {
            fireInternalFrameEvent(InternalFrameEvent.
                                   INTERNAL_FRAME_CLOSING);
          }
          else {
            // invokeLater defers the refresh until after this hook returns, because the refresh
            // replaces the worker and hook this code is running under.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                refreshAction.actionPerformed(new ActionEvent(refreshAction,
                  0,
                  (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
              }
            });
          }
        }
      });
      wireWorker.start();
    }

    /**
     * Interrupts the worker thread and disposes the Frame.
     * @param event The InternalFrameEvent.
     */
    public void internalFrameClosing(InternalFrameEvent event) {
      // Interrupts whichever job the shared worker is running, then disposes the frame.
      wireWorker.interrupt();
      dispose();
    }

    /**
     * Closes Window.
     * @param event The InternalFrameEvent.
     */
    public void internalFrameClosed(InternalFrameEvent event) {
      // If the frame's top-level ancestor is a Window, that window is disposed along with the
      // frame.
      Container container = toolBar.getTopLevelAncestor();

      if (container instanceof Window) {
        ((Window)container).dispose();
      }
    }
  }
}

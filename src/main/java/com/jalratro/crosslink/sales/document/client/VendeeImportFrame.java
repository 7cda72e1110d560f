/*
 * Shows an internal frame that lists vendee candidates from a remote service and lets the user
 * confirm the selected one. One VisibleWireWorker runs every remote call off the event thread, and
 * the UI is updated in a hook afterwards. On the first open, the worker loads the "PS_ROLE" system
 * codes into the pick list dataset and checks the VENDEE_ADD permission; its hook then either
 * starts a refresh or closes the frame. A refresh fills the candidates dataset through
 * listCandidate. An import calls confirmCandidate with the current row's VENDEE_ID and removes
 * that row once the call succeeds. Each action sets the worker and hook before start, and each
 * hook clears itself.
 */
package com.jalratro.crosslink.sales.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.document.intf.Vendee;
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
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class VendeeImportFrame extends FunctionFrame {


  /**
   * Makes the opened listener load codes and check permission only once; the open hook sets it to
   * false.
   */
  private boolean firstOpen = true;

  /**
   * Written by checkAddPermission on the worker thread and read by the open hook; false makes the
   * frame close instead of refreshing.
   */
  private boolean addAllowed = true;

  /**
   * Backs the candidate table; the refresh hook replaces its rows and the import hook deletes
   * them.
   */
  private StorageDataSet candidates;
  /**
   * Source of the PSA_CTLR_DESC pick list, matched by its CODE column and shown through
   * DESCRIPTION.
   */
  private StorageDataSet psaCtlrCodes;

  /**
   * Shared by open, refresh and import, so only one worker and hook are set at a time.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /** Creates a new instance of VendeeImportFrame */
  public VendeeImportFrame() {
    // A failure in jbInit is only printed, and the frame is still packed with whatever was built.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();
  }

  private void jbInit() throws Exception {
    psaCtlrCodes = new StorageDataSet();
    candidates = new StorageDataSet();

    // Kept hidden but still a column of the dataset, because import reads VENDEE_ID from the
    // current row.
    Column column0 = new Column();
    column0.setVisible(0);
    column0.setModel("VENDEE.VENDEE_ID");

    Column column1 = new Column();
    column1.setModel("VENDEE.VENDEE_CODE");

    Column column2 = new Column();
    column2.setModel("VENDEE.VENDEE_NAME");

    Column column4 = new Column();
    column4.setVisible(0);
    column4.setModel("VENDEE.PSA_CTLR");

    Column column5 = new Column();
    column5.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
    // Finds the psaCtlrCodes row whose CODE equals PSA_CTLR, shows its DESCRIPTION, and writes
    // CODE back into PSA_CTLR.
    column5.setPickList(
        new PickListDescriptor(
            psaCtlrCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
            new String[]{"PSA_CTLR"}, "DESCRIPTION", true));

    candidates.setColumns(new Column[]{
          column0,
          column1,
          column2,
          column4,
          column5
        });
    // Opened here so the table can bind to it and the refresh hook can empty and reload it.
    candidates.open();

    this.setTitle(
        MessageFormat.format(
            DataModel.getDefault().getCaption("IMPORT_OBJECT"),
            DataModel.getDefault().getCaption("VENDEE")
        )
    );
    // Closing does nothing by default, so the close icon and CloseAction both go through
    // internalFrameClosing, which stops the worker before dispose.
    this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    this.setClosable(true);
    this.addInternalFrameListener(new ThisVendeeImportFrameListener());

    listPanel = new JPanel();
    listPanel.setBorder(new TitledBorder(null,DataModel.getDefault().getCaption("LIST"),TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,null,null));
    listPanel.setLayout(new BorderLayout());
    getContentPane().add(listPanel);
    tableScrollPane = new TableScrollPane();
    listPanel.add(tableScrollPane);
    candidateTable = new JdbTable();
    candidateTable.setName("candidateTable");
    candidateTable.setEditable(false);
    candidateTable.setDataSet(candidates);
    tableScrollPane.setViewportView(candidateTable);
    // The size scales with row height; a row height of 16 gives a viewport of 320 by 240 pixels.
    tableScrollPane.setPreferredSize(new Dimension(candidateTable.getRowHeight()*20,candidateTable.getRowHeight()*15));
    northPanel = new JPanel();
    northPanel.setLayout(new BorderLayout());
    getContentPane().add(northPanel,BorderLayout.NORTH);
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    northPanel.add(toolBar);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clears the text the action set, so the button shows only its icon and the tooltip still
    // names it.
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
    getContentPane().add(southPanel,BorderLayout.SOUTH);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    southPanel.add(centerPanel);
    countPanel = new JPanel();
    southPanel.add(countPanel,BorderLayout.EAST);
    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    countPanel.add(rowCountLabel);
    rowCountValue = new JLabel();
    // Each refresh and import hook overwrites this with the dataset's row count.
    rowCountValue.setText("0");
    countPanel.add(rowCountValue);
  }

  /**
   * Runs on the worker thread, and the hook receives what it returns as its result.
   */
  private Object fetchPsRoles() throws Exception {
    return SysCodeHelper.getRecordSet("PS_ROLE");
  }

  private void applyPsaCtlrRecords(Object recordSet) {
    // A result that is not a RecordSet throws here, and the open hook's catch reports it.
    DataSetHelper.loadFromRecordSet(psaCtlrCodes, (RecordSet) recordSet);
  }

  private void checkAddPermission() throws Exception {
    // The denial message goes unused; only the boolean decides whether the frame stays open.
    VariantHolder oMesg = new VariantHolder();

    addAllowed =
        SysUserPaHelper.validate(
            null, "VENDEE_ADD", Global.UNKNOWN_ID, oMesg);
  }

  private JLabel rowCountValue;
  private JLabel rowCountLabel;
  private JPanel countPanel;
  private JPanel centerPanel;
  private JdbTable candidateTable;
  private TableScrollPane tableScrollPane;
  private JButton importButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JToolBar toolBar;
  private JPanel southPanel;
  private JPanel northPanel;
  private JPanel listPanel;
  /**
   * Field initializers run before the constructor body, so these actions exist when jbInit assigns
   * them to buttons.
   */
  private ImportAction importAction = new ImportAction();
  private RefreshAction refreshAction = new RefreshAction();
  private CloseAction closeAction = new CloseAction();

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      this.putValue(
          SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader().
                  getResource("com/jalratro/workbench/resources/buttons/close.png")
          )
      );
      this.putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLOSE")
      );
    }

    public void actionPerformed(ActionEvent e) {
      // Fires the same closing event as the frame's close icon, so both share one shutdown path.
      VendeeImportFrame.this.fireInternalFrameEvent(
          InternalFrameEvent.INTERNAL_FRAME_CLOSING
      );
    }

  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      this.putValue(
          SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader().
                  getResource("com/jalratro/workbench/resources/buttons/refresh.png")
          )
      );
      this.putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("REFRESH")
      );

    }

    public void actionPerformed(ActionEvent e) {
      worker.setWorker(
          new WireWorker.Worker() {
            public Object work() throws Throwable {
              VariantHolder recordSet = new VariantHolder();
              recordSet.value = new TransientRecordSet();

              VariantHolder oMesg = new VariantHolder();

              // A false result turns the server's message into a RemoteException, and the hook is
              // not reached with data.
              if (!new RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).newStub(Vendee.class).
                  listCandidate(recordSet,oMesg)) {
                throw new RemoteException((String) oMesg.value);
              } // if

              return recordSet.value;
            }
          }
      );
      worker.setHook(
          new WireWorker.Hook() {

            public void hook(Object result) {
              // Clears the hook first so it cannot fire again for a later task that sets no hook
              // of its own.
              worker.setHook(null);

              // Emptying first makes a refresh replace the list rather than add to it.
              candidates.empty();
              DataSetHelper.
                  loadFromRecordSet(candidates, (RecordSet) result);

              if (!candidates.isEmpty()) {
                // Puts the cursor on a row so that import has a current VENDEE_ID to read.
                candidates.first();
              } // if

              // Import stays disabled while there are no candidates.
              importAction.setEnabled(!candidates.isEmpty());

              rowCountValue.
                  setText(Integer.toString(candidates.getRowCount()));
            }

          }
      );
      worker.start();
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      this.putValue(
          SMALL_ICON,
          new ImageIcon(
              this.getClass().getClassLoader().
                  getResource("com/jalratro/workbench/resources/buttons/import.png")
          )
      );
      this.putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("IMPORT")
      );
    }

    public void actionPerformed(ActionEvent e) {
      worker.setWorker(
          new WireWorker.Worker() {

            public Object work() throws Throwable {
              // Returns FALSE with no table selection, and the hook then changes nothing.
              if (candidateTable.getSelectedRow() < 0) {
                return Boolean.FALSE;
              } // if

              VariantHolder oMesg = new VariantHolder();

              // Read from the dataset's current row, not from the table's selected index.
              BigDecimal vendeeId = candidates.getBigDecimal("VENDEE_ID");

              if (!new RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).newStub(Vendee.class).
                  confirmCandidate(vendeeId, oMesg)) {
                throw new Exception((String) oMesg.value);
              } // if

              return Boolean.TRUE;
            }

          }
      );
      worker.setHook(
          new WireWorker.Hook() {

            public void hook(Object result) {
              worker.setHook(null);

              // Anything but TRUE leaves the list as it is.
              if (!Boolean.TRUE.equals(result)) {
                return;
              } // if

              // Removes the confirmed row locally instead of reloading the whole list.
              candidates.deleteRow();

              if (!candidates.isEmpty()) {
                // Moves back to the row index the cursor holds after the delete, so a current row
                // exists for the next import.
                candidates.goToRow(candidates.getRow());
              } // if

              importAction.setEnabled(!candidates.isEmpty());

              rowCountValue.
                  setText(Integer.toString(candidates.getRowCount()));
            }

          }
      );
      worker.start();
    }
  }

  private class ThisVendeeImportFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // Later opened events do not reload codes or check permission again.
      if (!firstOpen) {
        return;
      } // if

      // Attached once, on the first open and before the first start.
      worker.attachDesktop(
          VendeeImportFrame.this.getTitle(), 3, centerPanel,
          new Component[] {
            toolBar,
            tableScrollPane
          }
      );
      worker.setWorker(
          new WireWorker.Worker() {
            public Object work() throws Throwable {
              // Both the code fetch and the permission check run on the worker thread; the record
              // set is returned and addAllowed is set as a field.
              Object recordSet = fetchPsRoles();

              checkAddPermission();

              return recordSet;
            }

          }
      );
      worker.setHook(
          new WireWorker.Hook() {
            public void hook(Object result) {
              worker.setHook(null);

              // Cleared here, after the worker has delivered its result.
              firstOpen = false;

              boolean success = true;

              try {
                applyPsaCtlrRecords(result);
              } // try
              catch (Exception ex) {
                // A failed pick list load is shown to the user and then closes the frame through
                // the else branch.
                success = false;

                JOptionPane.showMessageDialog(
                    VendeeImportFrame.this,
                    ExceptionFormat.format(ex),
                    VendeeImportFrame.this.getTitle(),
                    JOptionPane.ERROR_MESSAGE
                );
              } // catch

              if (addAllowed && success) {
                // Deferred so this hook returns before the refresh replaces the shared worker's
                // task and hook.
                SwingUtilities.invokeLater(
                    new Runnable() {

                      public void run() {
                        refreshAction.actionPerformed(
                            new ActionEvent(
                                refreshAction, 0,
                                (String) refreshAction.getValue(
                                    Action.ACTION_COMMAND_KEY
                                )
                            )
                        );
                      }

                    }
                );
              } // if
              else {
                // Reached when the user lacks VENDEE_ADD or the code load failed.
                fireInternalFrameEvent(
                    InternalFrameEvent.INTERNAL_FRAME_CLOSING
                );
              } // else
            }

          }
      );
      worker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Stops any running task before the frame goes away.
      worker.interrupt();

      VendeeImportFrame.this.dispose();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // After the frame closes, disposes the toolbar's top-level container if it is a Window.
      Container container = toolBar.getTopLevelAncestor();

      if (container instanceof Window) {
        ((Window) container).dispose();
      } // if
    }

  }

}

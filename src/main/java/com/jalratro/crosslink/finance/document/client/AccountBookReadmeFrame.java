/*
 * Keeps one account book together with its delivery mode and receive mode lines in three client
 * StorageDataSets, shows them in a tabbed internal frame and sends every change and state
 * transition to the AccountBookReadme remote service. When the frame opens it checks permissions
 * and loads the code pick lists on the shared VisibleWireWorker, then clicks refresh to fetch the
 * book. Each server call follows one pattern: a Worker passes three empty record sets to the stub,
 * and a Hook reloads the master, delivery and receive sets in that order from the returned array.
 * Data set listeners set the dataModified flag on any edit, and updateButtonStates derives every
 * action's enabled state from that flag, the permission flags and the AB_STATUS code. Save posts
 * the three sets, sends their deltas through store, backfills what the server returns and merges
 * the result as the new baseline.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.intf.AccountBook;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Shares one wireWorker between start-up, every toolbar action and closing. Each action installs
 * its own Worker and Hook and then starts the worker, so a hook has to remove itself before
 * another action runs. The fields accountBookSet, costDModeSet, costRModeSet and dataModified are
 * read and written by nearly every inner class, and updateButtonStates is the one place that turns
 * that state into enabled flags.
 */
public class AccountBookReadmeFrame extends FunctionFrame {
  /**
   * Becomes true on any master or detail edit and on any detail data change, loads included.
   * Cancel, the reload hooks and the store hook clear it. It enables either refresh or the save
   * and cancel pair, it blocks every state action while true, and it decides whether closing asks
   * about unsaved changes.
   */
  private boolean dataModified = false;
  /**
   * Read only by internalFrameOpened. While it is true, opening attaches the worker to the
   * desktop, checks permissions, loads the code sets and starts the first refresh.
   */
  private boolean desktopAttachEnabled = true;
  /**
   * The permission flags start false and are filled by checkPermissions on the worker thread.
   * Every action they guard therefore stays disabled until the start-up hook calls
   * updateButtonStates with the real values.
   */
  private boolean canView = false;
  private boolean canCreate = false;
  private boolean canClose = false;
  private boolean canClaim = false;
  private boolean canDiscard = false;
  private boolean canLock = false;
  private boolean canUnlock = false;
  private boolean canChangeCostMode = false;
  /**
   * Holds the unit code read from the TEMPLET_ACCOUNT_BOOK_UNIT_CODE system parameter at start-up.
   * StartAction uses it as the key for reading a template account book when it creates a new one,
   * and a null or empty value skips that prefill.
   */
  private String templetUnitCode = null;
  /**
   * The COST_MODE code records exactly as fetched. ChangeCostModeAction reads their CODE and
   * DESCRIPTION fields on each click to build the popup, while costModeSet holds the same codes as
   * a pick list for the combo.
   */
  private RecordSet costModeRecords;

  /**
   * Runs all remote work of this frame. It is attached to the desktop in internalFrameOpened
   * before the first run, and the closing path also sets a cleaner on it so that the frame can be
   * disposed after a save finishes.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Filled in internalFrameOpened with the components bound to accountBookSet, then handed to
   * DataSetHelper.enableDataAwareComponents on each updateButtonStates call. It is empty until the
   * frame has been opened.
   */
  private HashMap<DataSetAware, Boolean> dataAwareEnabledMap = new HashMap<>();

  /**
   * The Res bundle in this class's package supplies the operating prompt and the cost mode change
   * prompt. It is loaded once when the class initialises, so a missing bundle fails class
   * initialisation before any frame is built.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(AccountBookReadmeFrame.class.getPackage().getName() + ".Res");

  /**
   * The actions are field initialisers, which run before the constructor body, so they already
   * exist when initComponents binds each toolbar button to one of them. Each constructor reads its
   * caption from DataModel.getDefault() at that moment.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private DeleteAction deleteAction = new DeleteAction();
  private LockAction lockAction = new LockAction();
  private UnLockAction unlockAction = new UnLockAction();
  private ClaimAction claimAction = new ClaimAction();
  private DisclaimAction disclaimAction = new DisclaimAction();
  private StartAction startAction = new StartAction();
  private StopAction stopAction = new StopAction();
  private FinishAction finishAction = new FinishAction();
  private ChangeCostModeAction changeCostModeAction = new ChangeCostModeAction();
  private NewDModeAction newDModeAction = new NewDModeAction();
  private RemoveDModeAction removeDModeAction = new RemoveDModeAction();
  private ClearDModeAction clearDModeAction = new ClearDModeAction();
  private NewRModeAction newRModeAction = new NewRModeAction();
  private RemoveRModeAction removeRModeAction = new RemoveRModeAction();
  private ClearRModeAction clearRModeAction = new ClearRModeAction();

  /**
   * The six code sets back the description pick lists, and accountBookSet, costDModeSet and
   * costRModeSet hold the book and its two line lists. All nine are created in initComponents, so
   * any of them may still be null if construction failed part way.
   */
  private StorageDataSet multiCostGrpSet;
  private StorageDataSet rcvModeSet;
  private StorageDataSet delivModeSet;
  private StorageDataSet abStatusSet;
  private StorageDataSet costModeSet;
  private StorageDataSet abTypeSet;
  private StorageDataSet costDModeSet;
  private StorageDataSet costRModeSet;
  private StorageDataSet accountBookSet;
  private JToolBar mainToolBar;
  private JButton closeButton;
  private JButton refreshButton;
  private JButton saveButton;
  private JButton cancelButton;
  private JButton deleteButton;
  private JToolBar dModeToolBar;
  private JButton newDModeButton;
  private JButton removeDModeButton;
  private JButton clearDModeButton;
  private JToolBar rModeToolBar;
  private JButton newRModeButton;
  private JButton removeRModeButton;
  private JButton clearRModeButton;
  private JPanel basicInfoPanel;
  private JdbComboBox abTypeCombo;
  private JLabel abTypeLabel;
  private JdbComboBox costModeCombo;
  private JLabel costModeLabel;
  private JLabel multiCostGrpLabel;
  private JdbComboBox multiCostGrpCombo;
  private JLabel fsclUnitLabel;
  private JdbTextField fsclUnitCodeField;
  private JLabel initFsclYearLabel;
  private JdbTextField initFsclYearField;
  private JLabel initFsclPerdLabel;
  private JdbTextField initFsclPerdField;
  private JLabel curFsclYearLabel;
  private JdbTextField curFsclYearField;
  private JLabel curFsclPerdLabel;
  private JdbTextField curFsclPerdField;
  private JLabel abStatusLabel;
  private JdbTextField abStatusDescField;
  private JPanel basicFillPanel;
  private JPanel costDModePanel;
  private TableScrollPane costDModeScrollPane;
  private JdbTable costDModeTable;
  private JPanel costRModePanel;
  private TableScrollPane costRModeScrollPane;
  private JdbTable costRModeTable;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JdbTextArea remarksArea;
  private JTabbedPane tabbedPane;
  private JPanel southPanel;
  private JPanel eastPanel;
  private JPanel westPanel;
  private JButton startButton;
  private JButton stopButton;
  private JButton finishButton;
  private JdbLabel jdbLabel1;
  private JdbLabel jdbLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JdbLabel jdbLabel4;
  private JButton lockButton;
  private JButton unlockButton;
  private JButton claimButton;
  private JButton disclaimButton;
  private JButton changeCostModeButton;
  private JPopupMenu changeCostModePopup;

  /**
   * Setup errors are only printed and the frame is still packed, so a failure in initComponents
   * leaves a partly built frame.
   */
  public AccountBookReadmeFrame() {
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack() runs even after a setup error and sizes the frame from the preferred sizes set in
    // initComponents, such as the two detail scroll panes of ten row heights each.
    pack();
  }

  /**
   * This runs on the worker thread. The array order here is the order fillCodeSets reads, and
   * index 2 is also kept for the cost mode popup.
   */
  private Object fetchCodeSets() throws Exception {
    // This runs on the worker thread and stores the template code in the field; StartAction reads
    // it later on user action, after the start-up hook has finished.
    templetUnitCode = SysParameterHelper.getValue("TEMPLET_ACCOUNT_BOOK_UNIT_CODE");

    // Slot 5 holds the BOOLEAN codes, which feed the multi cost group pick list.
    RecordSet[] recs = new RecordSet[6];

    // Each SysCodeHelper call fetches one code category. An exception here ends the worker, so
    // none of the six slots reach fillCodeSets.
    recs[0] = SysCodeHelper.getRecordSet("AB_STATUS");
    recs[1] = SysCodeHelper.getRecordSet("AB_TYPE");
    recs[2] = SysCodeHelper.getRecordSet("COST_MODE");
    recs[3] = SysCodeHelper.getRecordSet("DELIV_MODE");
    recs[4] = SysCodeHelper.getRecordSet("RCV_MODE");
    recs[5] = SysCodeHelper.getRecordSet("BOOLEAN");

    // The COST_MODE records are kept as well as loaded into costModeSet, because the popup builder
    // iterates over the records rather than over the data set.
    costModeRecords = recs[2];

    return recs;
  }

  /**
   * Runs in the hook after fetchCodeSets. Each pick list data set is filled from the slot matching
   * fetchCodeSets.
   */
  private void fillCodeSets(Object object) {
    // The cast expects the six-slot array returned by fetchCodeSets. If it or one of the loads
    // throws, the start-up hook catches the exception, shows it and closes the frame.
    RecordSet[] recs = (RecordSet[]) object;

    // Loading these sets gives the PickListDescriptors their rows. Description columns can only
    // resolve codes to text once this has run, which is why the first refresh is queued after this
    // hook.
    DataSetHelper.loadFromRecordSet(abStatusSet, recs[0]);
    DataSetHelper.loadFromRecordSet(abTypeSet, recs[1]);
    DataSetHelper.loadFromRecordSet(costModeSet, recs[2]);
    DataSetHelper.loadFromRecordSet(delivModeSet, recs[3]);
    DataSetHelper.loadFromRecordSet(rcvModeSet, recs[4]);
    DataSetHelper.loadFromRecordSet(multiCostGrpSet, recs[5]);
  }

  /**
   * The master row needs AB_TYPE, COST_MODE, both initial fiscal fields and MULTI_COST_GRP. The
   * exception names the editor to focus. For MULTI_COST_GRP it reports the description column,
   * because the code column is hidden and edited through its combo.
   */
  private void validateMasterRow(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // getString gives an empty string for an unset text column here, so length zero is the
    // "missing" test. The numeric year and period fields use isNull instead.
    if (row.getString("AB_TYPE").length() == 0) {
      // The checks stop at the first missing value. For example, a row missing both AB_TYPE and
      // COST_MODE reports only AB_TYPE, and COST_MODE is reported on the next post attempt once
      // AB_TYPE is filled.
      throw new ColumnRequiredException(this.accountBookSet.getColumn("AB_TYPE"), this.abTypeCombo);
    }
    if (row.getString("COST_MODE").length() == 0) {
      throw new ColumnRequiredException(this.accountBookSet.getColumn("COST_MODE"), this.costModeCombo);
    }
    // isNull is used for both initial fiscal fields, so a zero year or period counts as present
    // and passes this check.
    if (row.isNull("INIT_FSCL_YEAR")) {
      throw new ColumnRequiredException(this.accountBookSet.getColumn("INIT_FSCL_YEAR"), this.initFsclYearField);
    }
    if (row.isNull("INIT_FSCL_PERD")) {
      throw new ColumnRequiredException(this.accountBookSet.getColumn("INIT_FSCL_PERD"), this.initFsclPerdField);
    }
    if (row.isNull("MULTI_COST_GRP")) {
      throw new ColumnRequiredException(accountBookSet.getColumn("MULTI_COST_GRP_DESC"), multiCostGrpCombo);
    }
  }

  /**
   * Delivery mode lines need a mode code, and the table is named as the component to focus. oldRow
   * is not used.
   */
  private void validateDModeRow(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // The same test runs for new lines and for updated ones. An empty code rejects the post, and
    // the line stays in edit until a mode is chosen or the line is removed.
    if (row.getString("DELIV_MODE").length() == 0) {
      throw new ColumnRequiredException(this.costDModeSet.getColumn("DELIV_MODE"), this.costDModeTable);
    }
  }

  /**
   * Receive mode counterpart of validateDModeRow: an empty RCV_MODE rejects the add or update, and
   * the receive table is named for focus.
   */
  private void validateRModeRow(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("RCV_MODE").length() == 0) {
      throw new ColumnRequiredException(this.costRModeSet.getColumn("RCV_MODE"), this.costRModeTable);
    }
  }

  /**
   * Each permission is checked against Global.UNKNOWN_ID. The reason holder is shared and its
   * value is not read afterwards.
   */
  private void checkPermissions() throws Exception {
    VariantHolder reason = new VariantHolder();

    // The flags are assigned in this order. An exception part way through leaves the later flags
    // at their false default and ends the start-up worker.
    this.canView = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_README_VIEW", Global.UNKNOWN_ID, reason);
    this.canCreate = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_README_CREATE", Global.UNKNOWN_ID, reason);
    this.canClose = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_README_CLOSE", Global.UNKNOWN_ID, reason);
    this.canClaim = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_README_CLAIM", Global.UNKNOWN_ID, reason);
    this.canDiscard = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_README_DISCARD", Global.UNKNOWN_ID, reason);
    this.canLock = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_README_LOCK", Global.UNKNOWN_ID, reason);
    this.canUnlock = SysUserPaHelper.validate(null, "ACCOUNT_BOOK_README_UNLOCK", Global.UNKNOWN_ID, reason);
    // The cost mode permission guards the change cost mode button only. The local cost mode combo
    // edit is governed by the data-aware enabling for status O in updateButtonStates.
    this.canChangeCostMode = SysUserPaHelper.validate(null,
    													"ACCOUNT_BOOK_README_CHANGE_COST_MODE",
    													Global.UNKNOWN_ID,
    													reason);
  }

  /**
   * Called after every change of dataModified, after every reload or cancel, from the cost mode
   * column listener and at the end of start-up. A new rule for an action belongs here so that it
   * is recomputed on each of those events.
   */
  private void updateButtonStates() {
    // In each pair of calls the second one sets the final state. Refresh ends up enabled only with
    // no unsaved changes, and save and cancel only with them.
    this.refreshAction.setEnabled(this.dataModified);
    this.refreshAction.setEnabled(!this.dataModified);
    this.saveAction.setEnabled(!this.dataModified);
    this.saveAction.setEnabled(this.dataModified);
    this.cancelAction.setEnabled(!this.dataModified);
    this.cancelAction.setEnabled(this.dataModified);

    // Every action below also requires no unsaved changes, so the state actions are only offered
    // on a saved book.
    String abStatus = this.accountBookSet.getString("AB_STATUS");
    // Delete needs a status that is present and not C.
    boolean deleteAllowed = this.canClose && !this.accountBookSet.isNull("AB_STATUS")
                            && !abStatus.equals("C") && !dataModified;
    // For example, a saved book in status N with lock permission has lock enabled and unlock
    // disabled. After the server reload returns status L the two swap, provided unlock permission
    // is granted.
    boolean lockAllowed = this.canLock && abStatus.equals("N") && !dataModified;
    boolean unlockAllowed = this.canUnlock && abStatus.equals("L") && !dataModified;
    // Claim is possible only while the book has no fiscal unit.
    boolean claimAllowed = this.canClaim && this.accountBookSet.isNull("FSCL_UNIT_ID")
                           && !dataModified;
    // Disclaim and start require FSCL_UNIT_ID to equal UNIT_ID. Both are read with getBigDecimal.
    boolean disclaimAllowed = this.canDiscard
                              && !this.accountBookSet.isNull("FSCL_UNIT_ID")
                              && this.accountBookSet.getBigDecimal("FSCL_UNIT_ID").
                              equals(this.accountBookSet.getBigDecimal("UNIT_ID"))
                              && !dataModified;
    // Start is offered for a null status too, which is the case where StartAction sets status O
    // locally instead of calling the server. A book in O or J offers stop and finish instead of
    // start.
    boolean startAllowed = this.canCreate && !this.accountBookSet.isNull("FSCL_UNIT_ID")
                           && this.accountBookSet.getBigDecimal("FSCL_UNIT_ID").
                           equals(this.accountBookSet.getBigDecimal("UNIT_ID"))
                           && (this.accountBookSet.isNull("AB_STATUS") || abStatus.equals("C") ||
                               abStatus.equals("N")) && !dataModified;
    // Stop and finish share the same rule: status O or J.
    boolean stopAllowed = this.canCreate && (abStatus.equals("O") || abStatus.equals("J")) &&
                          !dataModified;
    boolean finishAllowed = this.canCreate && (abStatus.equals("O") || abStatus.equals("J")) &&
        					!dataModified;
    // Changing the cost mode is offered only for status N or D.
    boolean changeCostModeAllowed = this.canChangeCostMode && (abStatus.equals("N") || abStatus.equals("D")) &&
    								!dataModified;

    // As above, the second call of each pair decides the action's state, so each action ends up
    // enabled exactly when its allowed flag is true.
    this.deleteAction.setEnabled(!deleteAllowed);
    this.deleteAction.setEnabled(deleteAllowed);
    this.lockAction.setEnabled(!lockAllowed);
    this.lockAction.setEnabled(lockAllowed);
    this.unlockAction.setEnabled(!unlockAllowed);
    this.unlockAction.setEnabled(unlockAllowed);
    this.claimAction.setEnabled(!claimAllowed);
    this.claimAction.setEnabled(claimAllowed);
    this.disclaimAction.setEnabled(!disclaimAllowed);
    this.disclaimAction.setEnabled(disclaimAllowed);
    this.startAction.setEnabled(!startAllowed);
    this.startAction.setEnabled(startAllowed);
    this.stopAction.setEnabled(!stopAllowed);
    this.stopAction.setEnabled(stopAllowed);
    this.finishAction.setEnabled(!finishAllowed);
    this.finishAction.setEnabled(finishAllowed);
    this.changeCostModeAction.setEnabled(!changeCostModeAllowed);
    this.changeCostModeAction.setEnabled(changeCostModeAllowed);

    // Detail editing, the data-aware fields and the line buttons are enabled only for status O
    // with create permission.
    boolean detailsEnabled = this.canCreate && this.accountBookSet.getString("AB_STATUS").equals("O");
    DataSetHelper.enableDataAwareComponents(this.dataAwareEnabledMap, detailsEnabled);
    // The initial year and period fields become read-only once they have a value. They are
    // editable only while enabled and still null.
    this.initFsclYearField.setEditable(this.initFsclYearField.isEditable() &&
                                       this.accountBookSet.isNull("INIT_FSCL_YEAR"));
    this.initFsclPerdField.setEditable(this.initFsclPerdField.isEditable() &&
                                       this.accountBookSet.isNull("INIT_FSCL_PERD"));
    // The detail tables are switched directly, because dataAwareEnabledMap holds the components
    // found for accountBookSet and the tables are bound to the detail sets.
    this.costDModeTable.setEditable(detailsEnabled);
    this.costRModeTable.setEditable(detailsEnabled);
    this.newDModeAction.setEnabled(detailsEnabled);
    // Remove and clear follow the same rule: rows or a pending new row must exist.
    this.removeDModeAction.setEnabled(detailsEnabled && (!this.costDModeSet.isEmpty() ||
                                      this.costDModeSet.isEditingNewRow()));
    // Clear copies remove's state. For example, status O with create permission and an empty
    // delivery set with no pending line leaves new enabled but remove and clear disabled.
    this.clearDModeAction.setEnabled(this.removeDModeAction.isEnabled());
    this.newRModeAction.setEnabled(detailsEnabled);
    this.removeRModeAction.setEnabled(detailsEnabled && (!this.costRModeSet.isEmpty() ||
                                      this.costRModeSet.isEditingNewRow()));
    this.clearRModeAction.setEnabled(this.removeRModeAction.isEnabled());
  }

  /**
   * The data sets are built, given columns and listeners and opened first, and the panels,
   * toolbars and bound components follow. Every data-aware component is therefore bound to a data
   * set that already has its columns.
   */
  private void initComponents() throws Exception {
    this.setClosable(true);
    // With this setting the close box only fires the closing event. The frame stays until
    // internalFrameClosing or the start-up hook path calls dispose.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.setIconifiable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    // The title is reused as the caption of every confirmation and error dialog and is passed to
    // attachDesktop.
    this.setTitle(DataModel.getDefault().getCaption("ACCOUNT_BOOK"));
    // This listener drives start-up on open, the unsaved-changes prompt on closing and the
    // disposal of floating toolbars on close.
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.abTypeSet = new StorageDataSet();
    this.costModeSet = new StorageDataSet();
    this.abStatusSet = new StorageDataSet();
    this.delivModeSet = new StorageDataSet();
    this.rcvModeSet = new StorageDataSet();
    this.accountBookSet = new StorageDataSet();
    this.multiCostGrpSet = new StorageDataSet();

    // UNIT_ID is compared with FSCL_UNIT_ID in updateButtonStates. Disclaim and start are enabled
    // only when the two values are equal.
    Column unitIdColumn = new Column();

    unitIdColumn.setModel("AB_PF.UNIT_ID");

    // A null FSCL_UNIT_ID enables claim, while a value equal to UNIT_ID enables disclaim and
    // start.
    Column fsclUnitIdColumn = new Column();

    fsclUnitIdColumn.setModel("COMPANY.FSCL_UNIT_ID");

    Column abTypeColumn = new Column();

    abTypeColumn.setModel("AB_PF.AB_TYPE");

    Column abTypeDescColumn = new Column();

    // Each description column is a pick list. Choosing a description writes the matching CODE into
    // the hidden code column named in the descriptor.
    abTypeDescColumn.setPickList(new PickListDescriptor(this.abTypeSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"AB_TYPE"}, "DESCRIPTION", true));
    abTypeDescColumn.setModel("SYS_CODE_DESC.AB_TYPE_DESC");

    Column costModeColumn = new Column();

    // The code columns are hidden. Users see and edit only the description columns beside them.
    costModeColumn.setVisible(0);
    // Cost mode changes are watched on the column, so both combo edits and programmatic setString
    // calls trigger the detail clearing.
    costModeColumn.addColumnChangeListener(new CostModeColumnChangeListener());
    // COST_MODE is the column watched by CostModeColumnChangeListener, so every value written to
    // it, from the combo, the template prefill or a reload, goes through that listener.
    costModeColumn.setModel("AB_PF.COST_MODE");

    Column costModeDescColumn = new Column();

    costModeDescColumn.setPickList(new PickListDescriptor(this.costModeSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"COST_MODE"}, "DESCRIPTION", true));
    costModeDescColumn.setModel("SYS_CODE_DESC.COST_MODE_DESC");

    Column multiCostGrpColumn = new Column();

    // Hidden like the other code columns. New master rows get F here from
    // MasterDataSetEditListener.inserted, and the BOOLEAN pick list offers its other values.
    multiCostGrpColumn.setVisible(0);
    multiCostGrpColumn.setModel("AB_PF.MULTI_COST_GRP");

    Column multiCostGrpDescColumn = new Column();

    multiCostGrpDescColumn.setPickList(new PickListDescriptor(this.multiCostGrpSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"MULTI_COST_GRP"}, "DESCRIPTION", true));
    multiCostGrpDescColumn.setModel("SYS_CODE_DESC.MULTI_COST_GRP_DESC");

    Column abStatusColumn = new Column();

    // The status code drives all state rules in updateButtonStates. Its description field is
    // read-only, so within this frame the status changes through StartAction's local O or through
    // a server reload.
    abStatusColumn.setVisible(0);
    abStatusColumn.setModel("AB_PF.AB_STATUS");

    Column abStatusDescColumn = new Column();

    abStatusDescColumn.setPickList(new PickListDescriptor(this.abStatusSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"AB_STATUS"}, "DESCRIPTION", true));
    abStatusDescColumn.setModel("SYS_CODE_DESC.AB_STATUS_DESC");

    // The initial fiscal year and period are required on post. updateButtonStates leaves them
    // editable only while they are still null.
    Column initFsclYearColumn = new Column();

    initFsclYearColumn.setModel("AB_PF.INIT_FSCL_YEAR");

    Column initFsclPerdColumn = new Column();

    initFsclPerdColumn.setModel("AB_PF.INIT_FSCL_PERD");

    // The current fiscal year and period come from server loads and are shown in read-only fields.
    Column curFsclYearColumn = new Column();

    curFsclYearColumn.setModel("AB_PF.CUR_FSCL_YEAR");

    Column curFsclPerdColumn = new Column();

    curFsclPerdColumn.setModel("AB_PF.CUR_FSCL_PERD");

    // Operator id, number, name and OP_TIME are displayed by the labels in the south panel and are
    // not bound to any editor here.
    Column oprIdColumn = new Column();

    oprIdColumn.setModel("AB_PF.OPR_ID");

    Column oprNumColumn = new Column();

    oprNumColumn.setModel("OPR.OPR_NUM");

    Column oprNameColumn = new Column();

    oprNameColumn.setModel("OPR.OPR_NAME");

    Column opTimeColumn = new Column();

    opTimeColumn.setModel("AB_PF.OP_TIME");

    Column remarksColumn = new Column();

    remarksColumn.setModel("AB_PF.REMARKS");
    // Nineteen columns make up the master row. Each description column sits right after its hidden
    // code column, and its pick list writes the chosen CODE into that code column.
    this.accountBookSet.setColumns(new Column[] {
        unitIdColumn, fsclUnitIdColumn, abTypeColumn, abTypeDescColumn, costModeColumn,
        costModeDescColumn, multiCostGrpColumn, multiCostGrpDescColumn, abStatusColumn,
        abStatusDescColumn, initFsclYearColumn, initFsclPerdColumn, curFsclYearColumn,
        curFsclPerdColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn, remarksColumn
    });
    // The set opens with no rows. The first row arrives from the refresh hook or from
    // StartAction's insert path.
    this.accountBookSet.open();
    // Posting an unmodified master row is allowed, so Save can post even when only detail lines
    // changed.
    this.accountBookSet.setPostUnmodifiedRow(true);
    // This listener marks the frame modified on edit, gives new rows their MULTI_COST_GRP default
    // and validates each row on post.
    this.accountBookSet.addEditListener(new MasterDataSetEditListener());
    this.costDModeSet = new StorageDataSet();
    // The listener is attached before columns are set and stays attached through every later load.
    // Each reload therefore sets dataModified until its hook clears the flag again.
    this.costDModeSet.addDataChangeListener(new CostDModeDetailDataSetDataChangeListener());
    // Delivery mode lines are kept sorted by DELIV_MODE under the index UIDX$, with the sort flags
    // left at their default false.
    this.costDModeSet.setSort(new SortDescriptor("UIDX$", new String[] {"DELIV_MODE"}, new boolean[1],
        Locale.getDefault().toString(), 3));

    // Delivery mode lines have a hidden code column and a description pick list. The header uses
    // the same activeCaption colour as the highlighted labels on the basic tab.
    Column deliveryModeColumn = new Column();

    deliveryModeColumn.setVisible(0);
    deliveryModeColumn.setModel("COST_DMODE.DELIV_MODE");

    Column deliveryModeDescColumn = new Column();

    deliveryModeDescColumn.setHeaderForeground(SystemColor.activeCaption);
    deliveryModeDescColumn.setPickList(new PickListDescriptor(this.delivModeSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"DELIV_MODE"}, "DESCRIPTION", true));
    deliveryModeDescColumn.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");
    this.costDModeSet.setColumns(new Column[] {
        deliveryModeColumn, deliveryModeDescColumn
    });
    this.costDModeSet.open();
    // The edit listener is added after opening. It validates each delivery line as it is posted
    // and marks the frame modified when editing begins.
    this.costDModeSet.addEditListener(new CostDModeDetailDataSetEditListener());
    this.costRModeSet = new StorageDataSet();
    // Receive mode lines use the same wiring as the delivery lines: a data change listener, a
    // sort, a hidden code with a description pick list, and an edit listener after opening.
    this.costRModeSet.addDataChangeListener(new CostRModeDetailDataSetDataChangeListener());
    // Receive mode lines are sorted by RCV_MODE in the same way.
    this.costRModeSet.setSort(new SortDescriptor("UIDX$", new String[] {"RCV_MODE"}, new boolean[1],
        Locale.getDefault().toString(), 3));

    Column receiveModeColumn = new Column();

    receiveModeColumn.setVisible(0);
    receiveModeColumn.setModel("COST_RMODE.RCV_MODE");

    Column receiveModeDescColumn = new Column();

    receiveModeDescColumn.setHeaderForeground(SystemColor.activeCaption);
    receiveModeDescColumn.setPickList(new PickListDescriptor(this.rcvModeSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RCV_MODE"}, "DESCRIPTION", true));
    receiveModeDescColumn.setModel("SYS_CODE_DESC.RCV_MODE_DESC");
    this.costRModeSet.setColumns(new Column[] {
        receiveModeColumn, receiveModeDescColumn
    });
    this.costRModeSet.open();
    this.costRModeSet.addEditListener(new CostRModeDetailDataSetEditListener());
    // The south panel holds westPanel, which is handed to attachDesktop, and eastPanel, which
    // shows the operator and the operation time.
    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.southPanel, "South");
    this.westPanel = new JPanel();
    this.westPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.westPanel, "West");
    this.eastPanel = new JPanel();

    // The columns alternate 5 pixel spacers with content: operator caption and number at x 1 and
    // 2, name at 4, time caption and value at 6 and 7.
    GridBagLayout jPanel1Layout = new GridBagLayout();

    jPanel1Layout.rowHeights = new int[] {5, 0, 5};
    jPanel1Layout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
    this.eastPanel.setLayout(jPanel1Layout);
    this.southPanel.add(this.eastPanel, "East");
    this.jLabel3 = new JLabel();
    this.jLabel3.setText(DataModel.getDefault().getLabel("OPR"));
    this.eastPanel.add(this.jLabel3,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                                              0, 0));
    this.jdbLabel1 = new JdbLabel();
    this.jdbLabel1.setDataSet(this.accountBookSet);
    this.jdbLabel1.setColumnName("OPR_NUM");
    this.eastPanel.add(this.jdbLabel1,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                                              0, 0));
    this.jdbLabel2 = new JdbLabel();
    this.jdbLabel2.setDataSet(this.accountBookSet);
    this.jdbLabel2.setColumnName("OPR_NAME");
    this.eastPanel.add(this.jdbLabel2,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                                              0, 0));
    this.jLabel4 = new JLabel();
    this.jLabel4.setText(DataModel.getDefault().getLabel("AB_PF.OP_TIME"));
    this.eastPanel.add(this.jLabel4,
                       new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                                              0, 0));
    this.jdbLabel4 = new JdbLabel();
    this.jdbLabel4.setDataSet(this.accountBookSet);
    this.jdbLabel4.setColumnName("OP_TIME");
    this.eastPanel.add(this.jdbLabel4,
                       new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                                              0, 0));
    // The main toolbar is titled with the TOOL_BAR caption, which a toolbar shows as its window
    // title when dragged out; internalFrameClosed disposes such windows.
    this.mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.mainToolBar, "North");

    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // The text is cleared after setAction so that the toolbar shows only the action's icon, with
    // the caption kept as a tooltip.
    this.closeButton.setText("");
    this.mainToolBar.add(this.closeButton);
    this.mainToolBar.addSeparator();
    this.refreshButton = new JButton();
    this.refreshButton.setAction(this.refreshAction);
    this.refreshButton.setText("");
    this.mainToolBar.add(this.refreshButton);
    this.mainToolBar.addSeparator();
    this.saveButton = new JButton();
    this.saveButton.setAction(this.saveAction);
    this.saveButton.setText("");
    this.mainToolBar.add(this.saveButton);
    this.cancelButton = new JButton();
    this.cancelButton.setAction(this.cancelAction);
    this.cancelButton.setText("");
    this.mainToolBar.add(this.cancelButton);
    this.mainToolBar.addSeparator();
    this.deleteButton = new JButton();
    this.deleteButton.setAction(this.deleteAction);
    this.deleteButton.setText("");
    this.mainToolBar.add(this.deleteButton);
    this.mainToolBar.addSeparator();
    this.lockButton = new JButton();
    this.lockButton.setAction(this.lockAction);
    this.lockButton.setText("");
    this.mainToolBar.add(this.lockButton);
    this.unlockButton = new JButton();
    this.unlockButton.setAction(this.unlockAction);
    this.unlockButton.setText("");
    this.mainToolBar.add(this.unlockButton);
    this.claimButton = new JButton();
    this.claimButton.setAction(this.claimAction);
    this.claimButton.setText("");
    this.mainToolBar.add(this.claimButton);
    this.disclaimButton = new JButton();
    this.disclaimButton.setAction(this.disclaimAction);
    this.disclaimButton.setText("");
    this.mainToolBar.add(this.disclaimButton);
    this.startButton = new JButton();
    this.startButton.setAction(this.startAction);
    this.startButton.setText("");
    this.mainToolBar.add(this.startButton);
    this.stopButton = new JButton();
    this.stopButton.setAction(this.stopAction);
    this.stopButton.setText("");
    this.mainToolBar.add(this.stopButton);
    this.finishButton = new JButton();
    this.finishButton.setAction(this.finishAction);
    this.finishButton.setText("");
    this.mainToolBar.add(this.finishButton);
    this.mainToolBar.addSeparator();
    this.changeCostModeButton = new JButton();
    this.changeCostModeButton.setAction(this.changeCostModeAction);
    this.changeCostModeButton.setText("");
    // The popup is left empty here and filled by ChangeCostModeAction on each click, then shown
    // below the button.
    this.changeCostModePopup = new JPopupMenu();
    attachPopupMenu(this.changeCostModeButton, this.changeCostModePopup);
    this.mainToolBar.add(this.changeCostModeButton);
    // The tabbed pane sits in the centre of the content pane and holds four tabs in order: basic
    // info, delivery modes, receive modes and remarks.
    this.tabbedPane = new JTabbedPane();
    this.getContentPane().add(this.tabbedPane);
    this.basicInfoPanel = new JPanel();

    // Rows alternate 5 pixel spacers with content rows 1, 3, 5, 7 and 9; row 10 holds the filler
    // panel that takes the spare height.
    GridBagLayout basicInfoPanelLayout = new GridBagLayout();

    basicInfoPanelLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.basicInfoPanel.setLayout(basicInfoPanelLayout);
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                           this.basicInfoPanel, null);
    this.abTypeLabel = new JLabel();
    this.abTypeLabel.setForeground(SystemColor.activeCaption);
    this.abTypeLabel.setText(DataModel.getDefault().getLabel("AB_PF.AB_TYPE"));
    this.basicInfoPanel.add(this.abTypeLabel,
                            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.abTypeCombo = new JdbComboBox();
    // The prototype string of ten A characters sets each combo's width without depending on
    // descriptions, which arrive only after start-up.
    this.abTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.abTypeCombo.setDataSet(this.accountBookSet);
    this.abTypeCombo.setColumnName("AB_TYPE_DESC");
    this.basicInfoPanel.add(this.abTypeCombo,
                            new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.costModeLabel = new JLabel();
    this.costModeLabel.setForeground(SystemColor.activeCaption);
    this.costModeLabel.setText(DataModel.getDefault().getLabel("AB_PF.COST_MODE"));
    this.basicInfoPanel.add(this.costModeLabel,
                            new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.costModeCombo = new JdbComboBox();
    this.costModeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.costModeCombo.setDataSet(this.accountBookSet);
    this.costModeCombo.setColumnName("COST_MODE_DESC");
    this.basicInfoPanel.add(this.costModeCombo,
                            new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.multiCostGrpLabel = new JLabel();
    this.multiCostGrpLabel.setForeground(SystemColor.activeCaption);
    this.multiCostGrpLabel.setText(DataModel.getDefault().getLabel("AB_PF.MULTI_COST_GRP"));
    this.basicInfoPanel.add(this.multiCostGrpLabel,
                            new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.multiCostGrpCombo = new JdbComboBox();
    this.multiCostGrpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    this.multiCostGrpCombo.setDataSet(this.accountBookSet);
    this.multiCostGrpCombo.setColumnName("MULTI_COST_GRP_DESC");
    this.basicInfoPanel.add(this.multiCostGrpCombo,
                            new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.fsclUnitLabel = new JLabel();
    this.fsclUnitLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
    this.basicInfoPanel.add(this.fsclUnitLabel,
                            new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.fsclUnitCodeField = new JdbTextField();
    this.fsclUnitCodeField.setEditable(false);
    this.fsclUnitCodeField.setDataSet(this.accountBookSet);
    this.fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    this.basicInfoPanel.add(this.fsclUnitCodeField,
                            new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.initFsclYearLabel = new JLabel();
    this.initFsclYearLabel.setForeground(SystemColor.activeCaption);
    this.initFsclYearLabel.setText(DataModel.getDefault().getLabel("AB_PF.INIT_FSCL_YEAR"));
    this.basicInfoPanel.add(this.initFsclYearLabel,
                            new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    // The year field starts editable; updateButtonStates then leaves it editable only while the
    // data-aware enabling allows it and INIT_FSCL_YEAR is null.
    this.initFsclYearField = new JdbTextField();
    this.initFsclYearField.setDataSet(this.accountBookSet);
    this.initFsclYearField.setColumnName("INIT_FSCL_YEAR");
    this.basicInfoPanel.add(this.initFsclYearField,
                            new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.initFsclPerdLabel = new JLabel();
    this.initFsclPerdLabel.setForeground(SystemColor.activeCaption);
    this.initFsclPerdLabel.setText(DataModel.getDefault().getLabel("AB_PF.INIT_FSCL_PERD"));
    this.basicInfoPanel.add(this.initFsclPerdLabel,
                            new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.initFsclPerdField = new JdbTextField();
    this.initFsclPerdField.setDataSet(this.accountBookSet);
    this.initFsclPerdField.setColumnName("INIT_FSCL_PERD");
    this.basicInfoPanel.add(this.initFsclPerdField,
                            new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.curFsclYearLabel = new JLabel();
    this.curFsclYearLabel.setForeground(SystemColor.activeCaption);
    this.curFsclYearLabel.setText(DataModel.getDefault().getLabel("AB_PF.CUR_FSCL_YEAR"));
    this.basicInfoPanel.add(this.curFsclYearLabel,
                            new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    // The current year and period fields are read-only from the start and stay that way, because
    // updateButtonStates only adjusts the two initial fields.
    this.curFsclYearField = new JdbTextField();
    this.curFsclYearField.setDataSet(this.accountBookSet);
    this.curFsclYearField.setEditable(false);
    this.curFsclYearField.setColumnName("CUR_FSCL_YEAR");
    this.basicInfoPanel.add(this.curFsclYearField,
                            new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.curFsclPerdLabel = new JLabel();
    this.curFsclPerdLabel.setForeground(SystemColor.activeCaption);
    this.curFsclPerdLabel.setText(DataModel.getDefault().getLabel("AB_PF.CUR_FSCL_PERD"));
    this.basicInfoPanel.add(this.curFsclPerdLabel,
                            new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.curFsclPerdField = new JdbTextField();
    this.curFsclPerdField.setDataSet(this.accountBookSet);
    this.curFsclPerdField.setEditable(false);
    this.curFsclPerdField.setColumnName("CUR_FSCL_PERD");
    this.basicInfoPanel.add(this.curFsclPerdField,
                            new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.abStatusLabel = new JLabel();
    this.abStatusLabel.setText(DataModel.getDefault().getLabel("AB_PF.AB_STATUS"));
    this.basicInfoPanel.add(this.abStatusLabel,
                            new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.abStatusDescField = new JdbTextField();
    this.abStatusDescField.setEditable(false);
    this.abStatusDescField.setDataSet(this.accountBookSet);
    this.abStatusDescField.setColumnName("AB_STATUS_DESC");
    this.basicInfoPanel.add(this.abStatusDescField,
                            new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    // The filler panel has weighty 1.0, so it absorbs spare height and keeps the field rows packed
    // at the top of the tab.
    this.basicFillPanel = new JPanel();
    this.basicFillPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.basicFillPanel,
                            new GridBagConstraints(1, 10, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    this.costDModePanel = new JPanel();
    this.costDModePanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("COST_DMODE"), null,
                           this.costDModePanel, null);
    // The delivery mode tab puts the table in the centre and its own toolbar, holding new, remove
    // and clear line buttons, on the north side.
    this.costDModeScrollPane = new TableScrollPane();
    this.costDModePanel.add(this.costDModeScrollPane);
    this.costDModeTable = new JdbTable();
    this.costDModeTable.setName("costDModeTable");
    this.costDModeTable.setDataSet(this.costDModeSet);
    this.costDModeScrollPane.setViewportView(this.costDModeTable);
    // The scroll pane's preferred size is ten rows high and ten row-heights wide, for example 160
    // by 160 pixels when a row is 16 pixels.
    this.costDModeScrollPane.setPreferredSize(new Dimension(this.costDModeTable.getRowHeight() * 10,
                                                            this.costDModeTable.getRowHeight() *
                                                            10));
    // TOOL_BAR_OF is a MessageFormat pattern whose {0} receives the detail caption.
    this.dModeToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                                          getCaption("TOOL_BAR_OF"),
                                                          new Object[] {
                                                          DataModel.getDefault().
                                                          getCaption("COST_DMODE")}));
    this.costDModePanel.add(this.dModeToolBar, "North");
    this.newDModeButton = new JButton();
    this.newDModeButton.setAction(this.newDModeAction);
    this.newDModeButton.setText("");
    this.dModeToolBar.add(this.newDModeButton);
    this.removeDModeButton = new JButton();
    this.removeDModeButton.setAction(this.removeDModeAction);
    this.removeDModeButton.setText("");
    this.dModeToolBar.add(this.removeDModeButton);
    this.clearDModeButton = new JButton();
    this.clearDModeButton.setAction(this.clearDModeAction);
    this.clearDModeButton.setText("");
    this.dModeToolBar.add(this.clearDModeButton);
    this.costRModePanel = new JPanel();
    this.costRModePanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("COST_RMODE"), null,
                           this.costRModePanel, null);
    this.costRModeScrollPane = new TableScrollPane();
    this.costRModePanel.add(this.costRModeScrollPane);
    this.costRModeTable = new JdbTable();
    this.costRModeTable.setName("costRModeTable");
    // The receive table starts read-only; after that updateButtonStates sets both tables'
    // editability from the status and create permission.
    this.costRModeTable.setEditable(false);
    this.costRModeTable.setDataSet(this.costRModeSet);
    this.costRModeScrollPane.setViewportView(this.costRModeTable);
    this.costRModeScrollPane.setPreferredSize(new Dimension(this.costRModeTable.getRowHeight() *
                                                            10,
                                                            this.costRModeTable.getRowHeight() *
                                                            10));
    this.rModeToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                                          getCaption("TOOL_BAR_OF"),
                                                          new Object[] {
                                                          DataModel.getDefault().
                                                          getCaption("COST_RMODE")}));
    this.costRModePanel.add(this.rModeToolBar, "North");
    this.newRModeButton = new JButton();
    this.newRModeButton.setAction(this.newRModeAction);
    this.newRModeButton.setText("");
    this.rModeToolBar.add(this.newRModeButton);
    this.removeRModeButton = new JButton();
    this.removeRModeButton.setAction(this.removeRModeAction);
    this.removeRModeButton.setText("");
    this.rModeToolBar.add(this.removeRModeButton);
    this.clearRModeButton = new JButton();
    this.clearRModeButton.setAction(this.clearRModeAction);
    this.clearRModeButton.setText("");
    this.rModeToolBar.add(this.clearRModeButton);
    // The remarks tab binds a text area to REMARKS of the master row, so remark edits go through
    // the master edit listener like any other field.
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("AB_PF.REMARKS"), null,
                           this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.accountBookSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);
  }

  private static void attachPopupMenu(Component aComponent, JPopupMenu aPopupMenu) {
  }

  /**
   * Restores all three data sets to their last merged state and clears dataModified, without any
   * server call.
   */
  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      // Cancel uses a workbench icon and its caption as tooltip; the caption is also the action
      // name shown when a button keeps its text.
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      // Icons are loaded only at run time, so a GUI builder can create the action without the
      // image resources.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Cancel resets each data set to its last merged state. If the reset leaves the cursor past
      // the end, it is moved to the last row, and an empty set gives row -1.
      if (!AccountBookReadmeFrame.this.accountBookSet.isOpen() ||
          !AccountBookReadmeFrame.this.dataModified) {
        return;
      }
      // cancel() first drops the edit in the open row, then reset() restores the set. For example,
      // with three rows and the cursor on row 2, a reset that leaves two rows moves the cursor to
      // row 1.
      AccountBookReadmeFrame.this.accountBookSet.cancel();
      AccountBookReadmeFrame.this.accountBookSet.reset();
      if (AccountBookReadmeFrame.this.accountBookSet.getLongRow() >=
          AccountBookReadmeFrame.this.accountBookSet.getRowCount()) {
        AccountBookReadmeFrame.this.accountBookSet.goToRow(
            AccountBookReadmeFrame.this.accountBookSet.getRowCount() - 1);
      }
      // The detail sets are reset as well, even when they are empty at this moment, so that lines
      // deleted since the last merge come back.
      if (AccountBookReadmeFrame.this.costDModeSet.isOpen()) {
        AccountBookReadmeFrame.this.costDModeSet.cancel();
        AccountBookReadmeFrame.this.costDModeSet.reset();
        if (AccountBookReadmeFrame.this.costDModeSet.getLongRow() >=
            AccountBookReadmeFrame.this.costDModeSet.getRowCount()) {
          AccountBookReadmeFrame.this.costDModeSet.goToRow(
              AccountBookReadmeFrame.this.costDModeSet.getRowCount() - 1);
        }
      }
      if (AccountBookReadmeFrame.this.costRModeSet.isOpen()) {
        AccountBookReadmeFrame.this.costRModeSet.cancel();
        AccountBookReadmeFrame.this.costRModeSet.reset();
        if (AccountBookReadmeFrame.this.costRModeSet.getLongRow() >=
            AccountBookReadmeFrame.this.costRModeSet.getRowCount()) {
          AccountBookReadmeFrame.this.costRModeSet.goToRow(
              AccountBookReadmeFrame.this.costRModeSet.getRowCount() - 1);
        }
      }
      // The flag is cleared only after all three resets. updateButtonStates then enables refresh
      // and disables save and cancel.
      AccountBookReadmeFrame.this.dataModified = false;
      AccountBookReadmeFrame.this.updateButtonStates();
    }
  }

  /**
   * Shows a popup of the other cost modes and, after confirmation, asks the server to switch the
   * book to the chosen one.
   */
  private class ChangeCostModeAction
      extends AbstractAction {
    ChangeCostModeAction() {
      // CHANGE_FOR is a MessageFormat pattern, and its {0} receives the cost mode caption for both
      // the name and the tooltip.
      super(MessageFormat.format(DataModel.getDefault().getCaption("CHANGE_FOR"),
									new Object[] {
                                  DataModel.getDefault().getCaption("AB_PF.COST_MODE")
                                  }),
                                  null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/crosslink/resources/buttons/cost.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               MessageFormat.format(DataModel.getDefault().getCaption("CHANGE_FOR"),
									new Object[] {
									DataModel.getDefault().getCaption("AB_PF.COST_MODE")
									}));
    }

    public void actionPerformed(ActionEvent e) {
      // The popup is rebuilt on every click. Menu items are removed from the end backwards so that
      // removing one does not shift the indexes still to be visited, and components other than
      // JMenuItem are kept.
      int i = AccountBookReadmeFrame.this.changeCostModePopup.getComponentCount() - 1;

      while (i >= 0) {
        if (AccountBookReadmeFrame.this.changeCostModePopup.getComponent(i) instanceof JMenuItem) {
          AccountBookReadmeFrame.this.changeCostModePopup.remove(i);
        }
        i--;
      }
      // costModeRecords is filled only by fetchCodeSets at start-up. Before that has run this
      // field is null.
      int recc = AccountBookReadmeFrame.this.costModeRecords.recordCount();

      for (int r = 0; r < recc; r++) {
        Record rec = AccountBookReadmeFrame.this.costModeRecords.getRecord(r);
        // The code is final so that each menu item's listener keeps its own cost mode.
        final String code = rec.getField("CODE").getString();

        // The current mode is left out, so the popup lists only the others. With three codes and a
        // book on one of them, two items are added.
        if (!AccountBookReadmeFrame.this.accountBookSet.getString("COST_MODE").equals(code)) {
          JMenuItem changeItem = new JMenuItem(rec.getField("DESCRIPTION").getString());

          changeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // The prompt text comes from the Res bundle. Any answer other than Yes leaves the
              // book unchanged.
              if (JOptionPane.showConfirmDialog(
                  AccountBookReadmeFrame.this,
                  AccountBookReadmeFrame.resourceBundle.getString(
                      "MSG_AB_PF_COST_MODE_CHANGE_PROMPT"),
                  AccountBookReadmeFrame.this.getTitle(),
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
              }
              // The switch itself goes through the server. Local data is replaced only when the
              // server returns the reloaded sets.
              changeCostMode(code);
            }
          });
          AccountBookReadmeFrame.this.changeCostModePopup.add(changeItem);
        }
      }
      // The popup is shown just below the button, at an x offset of 0 and a y offset equal to the
      // button's height.
      AccountBookReadmeFrame.this.changeCostModePopup.show(AccountBookReadmeFrame.this.
          changeCostModeButton, 0, AccountBookReadmeFrame.this.changeCostModeButton.getHeight());
    }
  }

  /**
   * Asks the server to claim the book and then reloads all three sets from its answer as the new
   * saved state.
   */
  private class ClaimAction
      extends AbstractAction {
    ClaimAction() {
      super(DataModel.getDefault().getCaption("CLAIM"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/complete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLAIM"));
    }

    public void actionPerformed(ActionEvent e) {
      // Claim, disclaim, start, stop and finish confirm first with the same Res pattern, whose {0}
      // receives the action's caption.
      if (JOptionPane.showConfirmDialog(AccountBookReadmeFrame.this,
                                        MessageFormat.format(resourceBundle.getString(
          "MSG_AB_PF_OPERATING_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("CLAIM")
      }),
          AccountBookReadmeFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      // The worker sends three empty TransientRecordSets in a holder. A false result throws the
      // server's reason string as the exception message.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          // A new RMIProxy stub is built from the default consumer's session on each call; nothing
          // is kept between calls.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).claim(dataSets, reason)) {
            throw new Exception( (String) reason.value);
          }

          // The value is returned from the holder rather than from the local array, so a
          // replacement set there by the call is what the hook receives.
          return dataSets.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Claim and the other server state changes reload all three data sets from the returned
          // record sets in a fixed order: master, delivery modes, receive modes. The merge
          // afterwards makes the loaded rows the clean baseline.
          wireWorker.setHook(null);
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          // After a reload both detail cursors start on their first line; the master cursor is
          // left where loading placed it.
          costDModeSet.first();
          costRModeSet.first();
          // All three merges happen after loading. A later cancel therefore resets to this server
          // state, and the loaded rows are not sent again as changes.
          accountBookSet.mergeChanges(true);
          costDModeSet.mergeChanges(true);
          costRModeSet.mergeChanges(true);
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Deletes every delivery mode line locally. The deletions reach the server only through the
   * delivery delta of a later save.
   */
  private class ClearDModeAction
      extends AbstractAction {
    ClearDModeAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Clearing is allowed when rows exist or when an unposted new row is being edited. Only an
      // empty set with no pending insert is skipped.
      if (!AccountBookReadmeFrame.this.costDModeSet.isOpen() ||
          AccountBookReadmeFrame.this.costDModeSet.isEmpty() &&
          !AccountBookReadmeFrame.this.costDModeSet.isEditingNewRow()) {
        return;
      }
      AccountBookReadmeFrame.this.costDModeSet.deleteAllRows();
    }
  }

  /**
   * Clears the receive mode lines, with the same guard and the same local effect as the delivery
   * clear.
   */
  private class ClearRModeAction
      extends AbstractAction {
    ClearRModeAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * The guard matches ClearDModeAction, so an unposted new line alone is also enough to allow
     * clearing.
     */
    public void actionPerformed(ActionEvent e) {
      if (!AccountBookReadmeFrame.this.costRModeSet.isOpen() ||
          AccountBookReadmeFrame.this.costRModeSet.isEmpty() &&
          !AccountBookReadmeFrame.this.costRModeSet.isEditingNewRow()) {
        return;
      }
      AccountBookReadmeFrame.this.costRModeSet.deleteAllRows();
    }
  }

  /**
   * Close routes through the frame's closing event rather than calling dispose directly.
   */
  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Closing goes through the same closing event as the window close box, so the
      // unsaved-changes prompt applies here too.
      AccountBookReadmeFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class CostDModeDetailDataSetDataChangeListener
      extends DataChangeAdapter {
    /**
     * Any data change in a detail set, including bulk loads and deletes, marks the frame modified.
     */
    public void dataChanged(DataChangeEvent e) {
      AccountBookReadmeFrame.this.dataModified = true;
      AccountBookReadmeFrame.this.updateButtonStates();
    }
  }

  private class CostDModeDetailDataSetEditListener
      extends EditAdapter {
    /**
     * The flag is set as soon as editing of a line begins, before anything is posted, so save and
     * cancel become available at once.
     */
    public void modifying(DataSet dataSet) {
      AccountBookReadmeFrame.this.dataModified = true;
      AccountBookReadmeFrame.this.updateButtonStates();
    }

    /**
     * Validation runs when a new line is posted, and the thrown ColumnRequiredException rejects
     * that post.
     */
    public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
      AccountBookReadmeFrame.this.validateDModeRow(row, null);
    }

    /**
     * The old row is passed along, although validateDModeRow checks only the new values.
     */
    public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow)
        throws Exception {
      AccountBookReadmeFrame.this.validateDModeRow(row, oldRow);
    }
  }

  private class CostModeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * This runs for every change of COST_MODE, including values loaded by the start-up prefill, so
     * a template with another cost mode clears the detail lines before they are inserted.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      // Only the cost modes IWM and PWM keep their delivery and receive mode lines. Any other
      // value wipes both detail sets, and that deletion itself marks the frame as modified through
      // the detail listeners.
      if (!value.getString().equals("IWM") && !value.getString().equals("PWM")) {
        // The local clearing here is separate from changeCostMode's server path, which replaces
        // the detail sets with the server's reloaded rows.
        AccountBookReadmeFrame.this.costDModeSet.deleteAllRows();
        AccountBookReadmeFrame.this.costRModeSet.deleteAllRows();
      }
      // Buttons are refreshed in both branches because remove and clear depend on whether the
      // detail sets still hold lines.
      AccountBookReadmeFrame.this.updateButtonStates();
    }
  }

  /**
   * Receive mode counterpart of the delivery data change listener.
   */
  private class CostRModeDetailDataSetDataChangeListener
      extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      AccountBookReadmeFrame.this.dataModified = true;
      AccountBookReadmeFrame.this.updateButtonStates();
    }
  }

  /**
   * Receive mode counterpart of the delivery edit listener, validating through validateRModeRow.
   */
  private class CostRModeDetailDataSetEditListener
      extends EditAdapter {
    public void modifying(DataSet dataSet) {
      AccountBookReadmeFrame.this.dataModified = true;
      AccountBookReadmeFrame.this.updateButtonStates();
    }

    public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
      AccountBookReadmeFrame.this.validateRModeRow(row, null);
    }

    public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow)
        throws Exception {
      AccountBookReadmeFrame.this.validateRModeRow(row, oldRow);
    }
  }

  /**
   * Deletes the book on the server after confirmation and then reloads through the refresh button.
   */
  private class DeleteAction
      extends AbstractAction {
    DeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/delete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Delete uses the shared MSG_DELETE_PROMPT sentence from the data model, not the Res bundle
      // used by the other state actions.
      if (JOptionPane.showConfirmDialog(AccountBookReadmeFrame.this,
                                        DataModel.getDefault().getSentence(
          "MSG_DELETE_PROMPT"),
                                        AccountBookReadmeFrame.this.getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) !=
          JOptionPane.YES_OPTION) {
        return;
      }
      // A named worker and hook pair instead of anonymous ones; the pair still occupies the same
      // shared wire worker.
      AccountBookReadmeFrame.this.wireWorker.setWorker(new RemoveWorker());
      AccountBookReadmeFrame.this.wireWorker.setHook(new RemoveHook());
      AccountBookReadmeFrame.this.wireWorker.start();
    }

    class RemoveWorker
        implements WireWorker.Worker {
      public Object work() throws Throwable {
        VariantHolder reason = new VariantHolder();

        // remove takes only the reason holder and returns no data sets, so the hook has nothing to
        // load and relies on a refresh instead.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(AccountBookReadme.class).remove(reason)) {
          throw new Exception( (String) reason.value);
        }

        // The result is null and RemoveHook does not read it.
        return null;
      }
    }

    class RemoveHook
        implements WireWorker.Hook {
      public void hook(Object result) {
        // Every hook clears itself first because the single wire worker is shared by all actions,
        // so a stale hook must not fire on the next action's result.
        AccountBookReadmeFrame.this.wireWorker.setHook(null);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // After a delete the view is reloaded with the refresh button. It is queued with
            // invokeLater so it starts after this hook returns, because the shared wire worker is
            // still finishing this run.
            AccountBookReadmeFrame.this.refreshButton.doClick();
          }
        });
      }
    }
  }

  /**
   * Disclaims the book on the server after confirmation and reloads all three sets, merging them
   * as saved.
   */
  private class DisclaimAction
      extends AbstractAction {
    DisclaimAction() {
      super(DataModel.getDefault().getCaption("DISCLAIM"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/complete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DISCLAIM"));
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(AccountBookReadmeFrame.this,
                                        MessageFormat.format(resourceBundle.getString(
          "MSG_AB_PF_OPERATING_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("DISCLAIM")
      }),
          AccountBookReadmeFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      // The worker has the same shape as ClaimAction's and calls disclaim; a false result throws
      // the reason.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).disclaim(dataSets, reason)) {
            throw new Exception( (String) reason.value);
          }

          return dataSets.value;
        }
      });
      // The hook reloads and merges exactly as the claim hook does, then clears the flag.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          costDModeSet.first();
          costRModeSet.first();
          accountBookSet.mergeChanges(true);
          costDModeSet.mergeChanges(true);
          costRModeSet.mergeChanges(true);
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Finishes setup on the server after confirmation and reloads the three sets as saved.
   */
  private class FinishAction
      extends AbstractAction {
    FinishAction() {
      super(DataModel.getDefault().getCaption("FINISH"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/complete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FINISH"));
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(AccountBookReadmeFrame.this,
                                        MessageFormat.format(resourceBundle.getString(
          "MSG_AB_PF_OPERATING_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("FINISH")
      }),
          AccountBookReadmeFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          // finishSetup fills the three sets for the reload, and a false result throws the reason.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).finishSetup(dataSets, reason)) {
            throw new Exception( (String) reason.value);
          }

          return dataSets.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          costDModeSet.first();
          costRModeSet.first();
          accountBookSet.mergeChanges(true);
          costDModeSet.mergeChanges(true);
          costRModeSet.mergeChanges(true);
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Locks the book on the server and reloads the three sets without merging; it runs without a
   * confirmation prompt.
   */
  private class LockAction
      extends AbstractAction {
    LockAction() {
      super(DataModel.getDefault().getCaption("LOCK"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/suspend.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("LOCK"));
    }

    /**
     * Lock is enabled only for a saved book in status N with lock permission, so there are no
     * local edits for the reload to overwrite.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).lock(dataSets, reason)) {
            throw new Exception( (String) reason.value);
          }

          return dataSets.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          // Lock, unlock and refresh load the same three sets but do not merge changes. They still
          // clear dataModified, although the loading itself triggers the detail data-change
          // listeners.
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          // The frame uses DO_NOTHING_ON_CLOSE, so every close, including the close button, goes
          // through internalFrameClosing and its unsaved-changes prompt.
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          costDModeSet.first();
          costRModeSet.first();
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Handles the master row: default on insert, modified flag on edit, required fields on post.
   */
  private class MasterDataSetEditListener
      extends EditAdapter {
    /**
     * A new master row always starts with MULTI_COST_GRP set to F, so the required check in
     * validateMasterRow passes unless the user clears it.
     */
    public void inserted(DataSet dataSet) {
      dataSet.setString("MULTI_COST_GRP", "F");
    }

    /**
     * The flag is set when editing of the master row begins, including edits from StartAction's
     * template prefill.
     */
    public void modifying(DataSet dataSet) {
      AccountBookReadmeFrame.this.dataModified = true;
      AccountBookReadmeFrame.this.updateButtonStates();
    }

    /**
     * The adding and updating callbacks run the checks when a row is posted. The exception they
     * throw rejects the post and reaches SaveAction's catch.
     */
    public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
      AccountBookReadmeFrame.this.validateMasterRow(row, null);
    }

    public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow)
        throws Exception {
      AccountBookReadmeFrame.this.validateMasterRow(row, oldRow);
    }
  }

  /**
   * Adds a delivery mode line before the current one; the line is validated when it is posted.
   */
  private class NewDModeAction
      extends AbstractAction {
    NewDModeAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /**
     * Only an open set is required here. The enabled state from updateButtonStates already limits
     * the action to status O with create permission.
     */
    public void actionPerformed(ActionEvent e) {
      if (!AccountBookReadmeFrame.this.costDModeSet.isOpen()) {
        return;
      }
      // insertRow(false) inserts the new line before the current row instead of appending it.
      AccountBookReadmeFrame.this.costDModeSet.insertRow(false);
    }
  }

  /**
   * Adds a receive mode line before the current one, just like NewDModeAction.
   */
  private class NewRModeAction
      extends AbstractAction {
    NewRModeAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!AccountBookReadmeFrame.this.costRModeSet.isOpen()) {
        return;
      }
      // The new line stays pending until posted, and remove and clear count it as a line to
      // delete.
      AccountBookReadmeFrame.this.costRModeSet.insertRow(false);
    }
  }

  /**
   * Reloads the book and its lines from the server, replacing local data without merging.
   */
  private class RefreshAction
      extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * There is no prompt because refresh is enabled only when nothing is modified, so no local
     * edit is lost. RemoveHook and start-up also reach this action through the button's doClick.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          // refresh returns the current master and detail rows in the three sets; a false result
          // throws the reason.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).refresh(dataSets, reason)) {
            throw new Exception( (String) reason.value);
          }

          return dataSets.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          costDModeSet.first();
          costRModeSet.first();
          // Clearing the flag after loading overrides the dataModified = true set by the detail
          // data-change listeners while the rows were loaded.
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Deletes the current delivery mode line locally; the deletion is sent with the next save.
   */
  private class RemoveDModeAction
      extends AbstractAction {
    RemoveDModeAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // A pending new row counts as a row to delete even though the set reports itself as empty.
      if (!AccountBookReadmeFrame.this.costDModeSet.isOpen() ||
          AccountBookReadmeFrame.this.costDModeSet.isEmpty() &&
          !AccountBookReadmeFrame.this.costDModeSet.isEditingNewRow()) {
        return;
      }
      // deleteRow removes the line under the cursor, and the detail data change listener then
      // marks the frame modified.
      AccountBookReadmeFrame.this.costDModeSet.deleteRow();
    }
  }

  /**
   * Receive mode counterpart of RemoveDModeAction, with the same guard.
   */
  private class RemoveRModeAction
      extends AbstractAction {
    RemoveRModeAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!AccountBookReadmeFrame.this.costRModeSet.isOpen() ||
          AccountBookReadmeFrame.this.costRModeSet.isEmpty() &&
          !AccountBookReadmeFrame.this.costRModeSet.isEditingNewRow()) {
        return;
      }
      AccountBookReadmeFrame.this.costRModeSet.deleteRow();
    }
  }

  /**
   * Posts all three sets, sends their changes to the server with store and makes the result the
   * new saved state.
   */
  private class SaveAction
      extends AbstractAction {
    SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Nothing happens unless there are unsaved changes, which matches the action's enabled
      // state; the closing path also calls this directly.
      if (!AccountBookReadmeFrame.this.accountBookSet.isOpen() ||
          !AccountBookReadmeFrame.this.dataModified) {
        return;
      }
      try {
        // The three posts run in order: master, then delivery modes, then receive modes. If one
        // fails and exception listeners are present, the error goes to them and the save stops
        // there, so nothing is sent to the server. With no listeners the exception is rethrown.
        AccountBookReadmeFrame.this.accountBookSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(new ExceptionEvent(AccountBookReadmeFrame.this.accountBookSet, null, ex));
          return;
        }
        throw ex;
      }
      try {
        AccountBookReadmeFrame.this.costDModeSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(new ExceptionEvent(AccountBookReadmeFrame.this.costDModeSet, null, ex));
          return;
        }
        throw ex;
      }
      try {
        AccountBookReadmeFrame.this.costRModeSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(new ExceptionEvent(AccountBookReadmeFrame.this.costRModeSet, null, ex));
          return;
        }
        throw ex;
      }
      // One delta per set, indexed like the reload hooks: 0 for the master, 1 for delivery lines,
      // 2 for receive lines.
      DeltaRecordSet[] dataSets = new DeltaRecordSet[3];

      for (int i = 0; i < dataSets.length; i++) {
        dataSets[i] = new DeltaRecordSet();
      }
      // Each delta set is filled only after all three data sets have posted, so pending edits in
      // the open rows are part of what is sent.
      DataSetHelper.saveToDeltaRecordSet(AccountBookReadmeFrame.this.accountBookSet, dataSets[0], false, false);
      // The save below always sends a master record, even when nothing in it changed. If the
      // master delta came back empty, one record is built by hand from the current row, so the
      // server still receives the account book alongside any detail changes.
      if (dataSets[0].recordCount() == 0) {
        // An unchanged master row is still sent as an update record
        dataSets[0].setTrace(false);
        // The record is built on the delta set's own format, so its fields line up with what
        // saveToDeltaRecordSet writes.
        Record record = new Record(dataSets[0].getFormat());
        // DataRow takes the master set's structure, and getDataRow copies the current row's values
        // into it before they go into the record.
        DataRow row = new DataRow(AccountBookReadmeFrame.this.accountBookSet);
        AccountBookReadmeFrame.this.accountBookSet.getDataRow(row);
        DataSetHelper.saveRowToRecord(row, record);
        // The current row's internal index and the same record twice (as new and old values, the
        // old one a clone) are passed with the code 2, which is used here for the unchanged row.
        dataSets[0].append( (int) AccountBookReadmeFrame.this.accountBookSet.getInternalRow(), 2,
                           record, (Record) record.clone());
        // Tracing is switched back on so the delta behaves as usual after the manual append.
        dataSets[0].setTrace(true);
      }
      // The detail deltas may be empty when only the master changed; they are sent anyway as their
      // slots.
      DataSetHelper.saveToDeltaRecordSet(AccountBookReadmeFrame.this.costDModeSet, dataSets[1], false, false);
      DataSetHelper.saveToDeltaRecordSet(AccountBookReadmeFrame.this.costRModeSet, dataSets[2], false, false);

      // Carries the delta array to the worker thread through its constructor, instead of capturing
      // the local variable.
      class StoreWorker
          implements WireWorker.Worker {
        private Object dataSets;

        public StoreWorker(Object dataSets) {
          this.dataSets = dataSets;
        }

        public Object work() throws Throwable {
          VariantHolder results = new VariantHolder();
          VariantHolder reason = new VariantHolder();

          // store returns per-set results in the results holder, and a false result throws the
          // server's reason.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).store(dataSets, results, reason)) {
            throw new Exception( (String) reason.value);
          }

          // The hook treats this value as an Object array of three slots, any of which may be
          // null.
          return results.value;
        }
      }

      // Both worker and hook are set before start, so the store hook belongs to this save run.
      AccountBookReadmeFrame.this.wireWorker.setWorker(new StoreWorker(dataSets));

      class StoreHook
          implements WireWorker.Hook {
        public void hook(Object result) {
          AccountBookReadmeFrame.this.wireWorker.setHook(null);
          // Each slot of the server result can be null. Only the data sets with a returned delta
          // are backfilled, but all three have their changes merged below.
          if ( ( (Object[]) result)[0] != null) {
            DataSetHelper.backfillFromDeltaRecordSet(AccountBookReadmeFrame.this.accountBookSet,
                                                     (DeltaRecordSet) ( (Object[]) result)[0]);
          }
          if ( ( (Object[]) result)[1] != null) {
            DataSetHelper.backfillFromDeltaRecordSet(AccountBookReadmeFrame.this.costDModeSet,
                                                     (DeltaRecordSet) ( (Object[]) result)[1]);
          }
          if ( ( (Object[]) result)[2] != null) {
            DataSetHelper.backfillFromDeltaRecordSet(AccountBookReadmeFrame.this.costRModeSet,
                                                     (DeltaRecordSet) ( (Object[]) result)[2]);
          }
          // Merging marks the current rows as the saved baseline, so a later cancel resets to this
          // state and not to the state before the save.
          AccountBookReadmeFrame.this.accountBookSet.mergeChanges(true);
          AccountBookReadmeFrame.this.costDModeSet.mergeChanges(true);
          AccountBookReadmeFrame.this.costRModeSet.mergeChanges(true);
          // Clearing the flag is what lets the close-after-save cleaner dispose the frame; a
          // failed store leaves it set.
          AccountBookReadmeFrame.this.dataModified = false;
          AccountBookReadmeFrame.this.updateButtonStates();
        }
      }

      AccountBookReadmeFrame.this.wireWorker.setHook(new StoreHook());
      AccountBookReadmeFrame.this.wireWorker.start();
    }
  }

  /**
   * Creates a new account book locally when none exists, optionally prefilled from a template
   * unit, or asks the server to start setup for an existing book.
   */
  private class StartAction
      extends AbstractAction {
    StartAction() {
      super(DataModel.getDefault().getCaption("BUILD_AB"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/start.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("BUILD_AB"));
    }

    public void actionPerformed(ActionEvent e) {
      // A closed master set ends the action before the prompt.
      if (!AccountBookReadmeFrame.this.accountBookSet.isOpen()) {
        return;
      }
      if (JOptionPane.showConfirmDialog(AccountBookReadmeFrame.this,
                                        MessageFormat.format(resourceBundle.getString(
          "MSG_AB_PF_OPERATING_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("BUILD_AB")
      }),
          AccountBookReadmeFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      // A null status means no account book exists yet. The status is set to O locally and the
      // frame becomes modified, and nothing reaches the server until the user saves. A non-null
      // status goes straight to the server's start call instead.
      if (AccountBookReadmeFrame.this.accountBookSet.isNull("AB_STATUS")) {
        AccountBookReadmeFrame.this.accountBookSet.setString("AB_STATUS", "O");
        AccountBookReadmeFrame.this.dataModified = true;
        AccountBookReadmeFrame.this.updateButtonStates();
        // Without a template unit code the new book is left blank for the user to fill in. With
        // one, the template's settings are copied in as unsaved edits.
        if ( (templetUnitCode == null) || (templetUnitCode.length() == 0)) {
          return;
        }

        // Prefill the new account book from the template unit's account book
        AccountBookReadmeFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            // The template is read through the AccountBook service, not AccountBookReadme, with
            // the template unit code as its key.
            AccountBook accountBook = new RMIProxy(Consumer.getDefaultConsumer().
                                                                 getSession()).
                                       newStub(AccountBook.class);
            VariantHolder holder = new VariantHolder();
            VariantHolder dataSets = new VariantHolder();

            dataSets.value = new RecordSet[] {
                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
            };
            // Any failure to read the template, whether a false result or an exception, yields
            // null. The hook then skips the prefill quietly instead of showing an error, and the
            // status set above still stands.
            try {
              // get fills the three sets from the template book; holder receives its other output,
              // which is not passed to the hook.
              if (!accountBook.get(templetUnitCode, dataSets, holder)) {
                return null;
              }
            } catch (Exception ex) {
              return null;
            }
            return dataSets.value;
          }
        });
        AccountBookReadmeFrame.this.wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            wireWorker.setHook(null);
            // A null result leaves the new book with status O and otherwise blank, still unsaved.
            if (result == null) {
              return;
            }

            // The prefill reads only record 0 of the template's master set. An empty master set
            // with a true result would make getRecord(0) fail.
            RecordSet abTypeRecords = ( (RecordSet[]) result) [0];

            accountBookSet.setString("AB_TYPE",
                                     abTypeRecords.getRecord(0).getField("AB_TYPE").getString());
            // Setting COST_MODE here fires CostModeColumnChangeListener. For a mode other than IWM
            // or PWM the detail sets are cleared before the template lines below are inserted.
            accountBookSet.setString("COST_MODE",
                                     abTypeRecords.getRecord(0).getField(
                "COST_MODE").getString());
            accountBookSet.setString("MULTI_COST_GRP",
                                     abTypeRecords.getRecord(0).getField(
                "MULTI_COST_GRP").getString());

            RecordSet costDModeRecords = ( (RecordSet[]) result) [1];

            // Each template line is inserted, filled and posted one at a time. Posting runs the
            // detail edit listener's adding check, so a line without a mode code stops the loop
            // with an exception.
            for (int i = 0; i < costDModeRecords.recordCount(); i++) {
              costDModeSet.insertRow(false);
              DataSetHelper.loadRowFromRecord(costDModeSet, costDModeRecords.getRecord(i));
              costDModeSet.post();
            }

            RecordSet costRModeRecords = ( (RecordSet[]) result) [2];

            for (int i = 0; i < costRModeRecords.recordCount(); i++) {
              costRModeSet.insertRow(false);
              DataSetHelper.loadRowFromRecord(costRModeSet, costRModeRecords.getRecord(i));
              costRModeSet.post();
            }
            // Unlike the server-backed actions, this hook does not merge changes or clear
            // dataModified, so the prefilled book stays unsaved until Save.
            costDModeSet.first();
            costRModeSet.first();
          }
        });
        AccountBookReadmeFrame.this.wireWorker.start();
      } else {
        // An existing book goes to the server's startSetup, and the result is reloaded and merged
        // like the other state actions.
        AccountBookReadmeFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            VariantHolder dataSets = new VariantHolder();

            dataSets.value = new RecordSet[] {
                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
            };

            VariantHolder reason = new VariantHolder();

            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(AccountBookReadme.class).startSetup(dataSets, reason)) {
              throw new Exception( (String) reason.value);
            }

            return dataSets.value;
          }
        });
        AccountBookReadmeFrame.this.wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            wireWorker.setHook(null);
            accountBookSet.empty();
            DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
            costDModeSet.empty();
            DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
            costRModeSet.empty();
            DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
            costDModeSet.first();
            costRModeSet.first();
            accountBookSet.mergeChanges(true);
            costDModeSet.mergeChanges(true);
            costRModeSet.mergeChanges(true);
            dataModified = false;
            updateButtonStates();
          }
        });
        AccountBookReadmeFrame.this.wireWorker.start();
      }
    }
  }

  /**
   * Stops setup on the server after confirmation and reloads the three sets as saved.
   */
  private class StopAction
      extends AbstractAction {
    StopAction() {
      super(DataModel.getDefault().getCaption("STOP"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/stop.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("STOP"));
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(AccountBookReadmeFrame.this,
                                        MessageFormat.format(resourceBundle.getString(
          "MSG_AB_PF_OPERATING_PROMPT"),
          new Object[] {
          DataModel.getDefault().getCaption("STOP")
      }),
          AccountBookReadmeFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          // stopSetup fills the sets for the reload, and a false result throws the reason.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).stopSetup(dataSets, reason)) {
            throw new Exception( (String) reason.value);
          }

          return dataSets.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          costDModeSet.first();
          costRModeSet.first();
          accountBookSet.mergeChanges(true);
          costDModeSet.mergeChanges(true);
          costRModeSet.mergeChanges(true);
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Drives the frame's life cycle: start-up on open, unsaved-changes handling on closing, and
   * disposal of floating toolbars on close.
   */
  private class ThisInternalFrameListener
      extends InternalFrameAdapter {
    public void internalFrameClosing(InternalFrameEvent e) {
      // Yes saves first and closes later through a cleaner. The cleaner runs after the wire worker
      // finishes and disposes the frame only if dataModified was cleared, which only the store
      // hook does. A failed or vetoed save therefore leaves the frame open.
      if (AccountBookReadmeFrame.this.dataModified) {
        switch (JOptionPane.showConfirmDialog(AccountBookReadmeFrame.this,
                                              DataModel.getDefault().getSentence(
            "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                              AccountBookReadmeFrame.this.getTitle(),
                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.QUESTION_MESSAGE)) {
          case JOptionPane.YES_OPTION:
            // Close only once the save has gone through
            AccountBookReadmeFrame.this.wireWorker.setCleaner(new WireWorker.Cleaner() {
              public void clean() {
                // The cleaner removes itself so that later wire worker runs, such as a refresh, do
                // not close the frame.
                AccountBookReadmeFrame.this.wireWorker.setCleaner(null);
                if (!AccountBookReadmeFrame.this.dataModified) {
                  AccountBookReadmeFrame.this.dispose();
                }
              }
            });
            // A failed post inside the save returns before starting the wire worker, so the
            // cleaner set above stays installed until some later worker run fires it.
            AccountBookReadmeFrame.this.saveAction.actionPerformed(
                new ActionEvent(AccountBookReadmeFrame.this.saveAction, 0,
                                (String) AccountBookReadmeFrame.this.saveAction
                                .getValue(Action.ACTION_COMMAND_KEY)));
            break;
          case JOptionPane.NO_OPTION:
            // No disposes at once; the unsaved edits are dropped with the frame and nothing is
            // sent to the server.
            AccountBookReadmeFrame.this.dispose();
            break;
          case JOptionPane.CANCEL_OPTION:
            break;
          // Any other dialog result, such as closing the dialog itself, keeps the frame open, the
          // same as Cancel.
          default:
            break;
        }
      } else {
        // With nothing modified the frame closes without a prompt, which is also how the start-up
        // hook closes it.
        AccountBookReadmeFrame.this.dispose();
      }
    }

    /**
     * Opening runs the permission checks and code set loading on the wire worker. The first
     * refresh is queued with invokeLater only after the hook has run, so the status pick lists are
     * filled before any account book data arrives.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      // When desktop attaching is turned off, none of the start-up work runs: no permissions are
      // checked and no data is loaded.
      if (!AccountBookReadmeFrame.this.desktopAttachEnabled) {
        return;
      }
      // The worker is attached to the desktop before the first run and is given westPanel together
      // with the main toolbar and the tabbed pane.
      AccountBookReadmeFrame.this.wireWorker.attachDesktop(
          AccountBookReadmeFrame.this.getTitle(),
          3,
          AccountBookReadmeFrame.this.westPanel,
          new Component[] {
          AccountBookReadmeFrame.this.mainToolBar,
          AccountBookReadmeFrame.this.tabbedPane
      });
      // The map ties the master data set to dataAwareEnabledMap, so listDataAwareComponents
      // records the components bound to accountBookSet. updateButtonStates later enables or
      // disables exactly those components.
      HashMap map = new HashMap();

      map.put(AccountBookReadmeFrame.this.accountBookSet,
              AccountBookReadmeFrame.this.dataAwareEnabledMap);
      DataSetHelper.listDataAwareComponents(AccountBookReadmeFrame.this.getContentPane(), map);
      AccountBookReadmeFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Permissions are checked before the code sets are fetched. An exception in either one
          // stops the worker before the hook runs.
          checkPermissions();
          return fetchCodeSets();
        }
      });
      AccountBookReadmeFrame.this.wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // initializationOK turns false only when fillCodeSets throws. The error is shown with
          // ExceptionFormat before the frame closes.
          boolean initializationOK = true;

          try {
            fillCodeSets(result);
          } catch (Exception ex) {
            initializationOK = false;
            JOptionPane.showMessageDialog(AccountBookReadmeFrame.this, ExceptionFormat.format(ex),
                                          AccountBookReadmeFrame.this.getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
          }
          // Without view permission, or when the code sets fail to load, the frame closes itself
          // through the normal closing path. Since nothing is modified yet, that path disposes it
          // at once.
          if (!AccountBookReadmeFrame.this.canView || !initializationOK) {
            AccountBookReadmeFrame.this.fireInternalFrameEvent(InternalFrameEvent.
                INTERNAL_FRAME_CLOSING);
          } else {
            // Buttons get their first real state from the freshly checked permissions before the
            // first refresh is queued.
            updateButtonStates();
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                AccountBookReadmeFrame.this.refreshButton.doClick();
              }
            });
          }
        }
      });
      // The start-up run begins here; the frame shows no data until the queued refresh completes.
      AccountBookReadmeFrame.this.wireWorker.start();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // Toolbars that were dragged out float in their own windows, which closing the frame does
      // not remove. Those windows are disposed here.
      for (JToolBar toolBar : new JToolBar[] {
           AccountBookReadmeFrame.this.mainToolBar,
           AccountBookReadmeFrame.this.dModeToolBar, AccountBookReadmeFrame.this.rModeToolBar}) {
        Container container = toolBar.getTopLevelAncestor();

        if (container instanceof Window) {
          ( (Window) container).dispose();
        }
      }
    }
  }

  /**
   * Unlocks the book on the server and reloads the three sets without merging; no confirmation is
   * asked.
   */
  private class UnLockAction
      extends AbstractAction {
    UnLockAction() {
      super(DataModel.getDefault().getCaption("UNLOCK"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                                                       .getResource(
            "com/jalratro/workbench/resources/buttons/resume.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("UNLOCK"));
    }

    /**
     * Unlock is enabled only for a saved book in status L with unlock permission.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).unlock(dataSets, reason)) {
            throw new Exception( (String) reason.value);
          }

          return dataSets.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          costDModeSet.first();
          costRModeSet.first();
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();

    }
  }

  /**
   * Asks the server to switch the book to the given cost mode and reloads the result.
   */
  private void changeCostMode(final String costMode) {
    // An empty code or the current cost mode does nothing. The popup already leaves out the
    // current mode, so this also guards any other caller.
    if ((costMode.length() > 0) && (!costMode.equals(accountBookSet.getString("COST_MODE")))) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder dataSets = new VariantHolder();

          dataSets.value = new RecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
          };

          VariantHolder reason = new VariantHolder();

          // The server receives the new code and fills the three sets with the updated book and
          // lines; a false result throws the reason.
          if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                newStub(AccountBookReadme.class).changeCostingMode(costMode,
        		  															  dataSets,
        		  															  reason)) {
            throw new Exception((String) reason.value);
          }

          return dataSets.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          // A null result leaves the current data untouched. The worker above either returns the
          // record sets or throws.
          if (result == null)
            return;
          // The master and detail sets are emptied and reloaded in the same order as the other
          // hooks.
          accountBookSet.empty();
          DataSetHelper.loadFromRecordSet(accountBookSet, ( (RecordSet[]) result)[0]);
          costDModeSet.empty();
          DataSetHelper.loadFromRecordSet(costDModeSet, ( (RecordSet[]) result)[1]);
          costRModeSet.empty();
          DataSetHelper.loadFromRecordSet(costRModeSet, ( (RecordSet[]) result)[2]);
          costDModeSet.first();
          costRModeSet.first();
          // Like lock, unlock and refresh, this reload clears dataModified without merging, so the
          // loaded rows do not become the baseline for cancel.
          dataModified = false;
          updateButtonStates();
        }
      });
      wireWorker.start();

    }
  }
}

/*
 * Maintains sales fair master records (the TFR table) in a list-and-form frame built on
 * MasterDetailFrame. initComponents defines the master data set's columns, pick lists, form and
 * menus, while prepareData and prepared load the code tables those pick lists read.
 * checkPrivileges sets the permission flags, and showStatus and showRowStatus combine them with
 * the CHECKED and CLOSED flags of the current or selected rows to enable the check, uncheck, close
 * and reuse actions and the child-frame actions. Those four state actions go through runOperation,
 * which calls the matching SalesFair method on a worker thread, once per selected row, and reloads
 * each row from its response. Column change listeners keep dependent flags and dates consistent
 * during editing, and every child frame is handed openFrames so that closing this frame can close
 * them.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SalesFairFrame extends MasterDetailFrame {
  /**
   * One shared instance per action. runOperation tells the four state operations apart by the
   * class of the instance passed in, and showStatus and showRowStatus enable or disable these same
   * objects, which also updates the menu items bound to them.
   */
  private SalesFairFrame.CheckAction checkAction = new SalesFairFrame.CheckAction();

  private SalesFairFrame.UncheckAction uncheckAction = new SalesFairFrame.UncheckAction();

  private SalesFairFrame.CloseAction closeAction = new SalesFairFrame.CloseAction();

  private SalesFairFrame.ReuseAction reuseAction = new SalesFairFrame.ReuseAction();

  private SalesFairFrame.DetailAction detailAction = new SalesFairFrame.DetailAction();

  private SalesFairFrame.DetailScpAction detailScpAction = new SalesFairFrame.DetailScpAction();

  /**
   * Besides being disabled, this action's menu item is hidden by showRowStatus whenever PTS_CTRL
   * is true.
   */
  private SalesFairFrame.ParticipantTreeAction participantTreeAction = new SalesFairFrame.ParticipantTreeAction();

  private SalesFairFrame.ParticipantAction participantAction = new SalesFairFrame.ParticipantAction();

  private SalesFairFrame.ParticipantPgpAction participantPgpAction = new SalesFairFrame.ParticipantPgpAction();

  private SalesFairFrame.DtlDvdAction dtlDvdAction = new SalesFairFrame.DtlDvdAction();

  private SalesFairFrame.WaveAction waveAction = new SalesFairFrame.WaveAction();

  private SalesFairFrame.SpctAction spctAction = new SalesFairFrame.SpctAction();

  private SalesFairFrame.PtpSpctAction ptpSpctAction = new SalesFairFrame.PtpSpctAction();

  private JdbLabel chkrNameLabel;

  private JdbLabel oprCodeLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JPanel basicInfoPanel;

  private JPanel basicInfoFillerPanel;

  private JdbTextArea descriptionArea;

  private JScrollPane descriptionScrollPane;

  private JPanel descriptionPanel;

  private JPanel footerInfoPanel;

  private JLabel chkrLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  private JdbTextField tfrNumField;

  private JLabel tfrNumLabel;

  private JdbTextField tfrNameField;

  private JLabel tfrNameLabel;

  private JLabel unitHierLabel;

  /**
   * Bound to the UNIT_HIER_NAME lookup column and not to UNIT_HIER_ID directly; the pick list
   * behind that column writes the chosen UNIT_HIER_ID.
   */
  private JdbComboBox unitHierCombo;

  private JLabel fromDateLabel;

  private JdbDatePicker fromDatePicker;

  private JLabel toDateLabel;

  private JdbDatePicker toDatePicker;

  private JLabel prlnReqdLabel;

  private JdbComboBox prlnReqdCombo;

  private JLabel wgtEnabledLabel;

  private JdbComboBox wgtEnabledCombo;

  private JLabel rvtEnabledLabel;

  private JdbComboBox rvtEnabledCombo;

  private JLabel ptsCtrlLabel;

  private JdbComboBox ptsCtrlCombo;

  private JLabel waveCtrlLabel;

  private JdbComboBox waveCtrlCombo;

  private JLabel swEnabledLabel;

  private JdbComboBox swEnabledCombo;

  private JLabel dvdCtrlLabel;

  private JdbComboBox dvdCtrlCombo;

  /**
   * Made editable by showRowStatus only when wave control is off and DVD_CTRL is "SG"; the
   * DVD_CTRL listener clears the date for any other value.
   */
  private JdbDatePicker deliveryDatePicker;

  private JdbComboBox multiColorCombo;

  private JLabel multiColorLabel;

  private JdbComboBox multiEditionCombo;

  private JLabel multiEditionLabel;

  private JdbComboBox multiSpecCombo;

  private JLabel multiSpecLabel;

  private JTabbedPane tabbedPane;

  private JLabel ttlCandQtyLabel;

  private JLabel ttlPrldQtyLabel;

  private JLabel ttlEltdQtyLabel;

  private JdbTextField ttlCandQtyField;

  private JdbTextField ttlPrldQtyField;

  private JdbTextField ttlEltdQtyField;

  private JMenuItem reuseMenuItem;

  private JMenuItem closeMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem detailMenuItem;

  private JMenuItem participantMenuItem;

  private JMenuItem participantTreeMenuItem;

  private JMenuItem dtlDvdMenuItem;

  private JMenuItem participantPgpMenuItem;

  private JMenuItem detailScpMenuItem;

  private JMenuItem waveMenuItem;

  private JMenuItem spctMenuItem;

  /**
   * Holds the BOOLEAN code set and backs every *_DESC pick list except DVD_CTRL_DESC, so each
   * yes/no column is shown through its DESCRIPTION.
   */
  private StorageDataSet codeDataSet;

  /**
   * Holds the DVD_CTRL code set and backs only the DVD_CTRL_DESC pick list.
   */
  private StorageDataSet dvdCtrlDataSet;

  /**
   * Joined unit hierarchy rows plus one extra row whose UNIT_HIER_ID is null, added in prepared so
   * the combo can offer an empty choice.
   */
  private StorageDataSet unitHierDataSet;

  /**
   * Child frames opened from the extra-operation menu; each action passes this list to bindParent,
   * and the closing listener closes every frame still in it.
   */
  private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();

  /**
   * Read from the DEFAULT_SALES_FAIR_NUMBER parameter in prepareData; initializeFilter puts it
   * into an empty TFR_NUM filter.
   */
  private String defaultFairNumber;

  /**
   * The four permission flags below are set by checkPrivileges and stay false until it runs.
   * showRowStatus ANDs each one with what the selected rows' states allow.
   */
  private boolean canCheck = false;

  private boolean canUncheck = false;

  private boolean canClose = false;

  private boolean canReopen = false;

  private JMenuItem ptpSpctMenuItem;

  /**
   * Footer markers for the current row, shown or hidden by showRowStatus from CHECKED and CLOSED
   * and hidden again each time prepared runs.
   */
  private JLabel checkedStatusLabel;

  private JPanel footerStatusPanel;

  private JLabel closedStatusLabel;

  /**
   * Bundle named "<this package>.Res". It supplies the participant tree caption, which the other
   * actions take from DataModel captions.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(
    SalesFairFrame.class.getPackage().getName() + ".Res");

  /**
   * Links nothing. The detail data is edited in the separate frames opened by the actions, each
   * bound to masterDataSet through bindParent.
   */
  protected void linkDetailDataSets() {
  }

  /**
   * Sets up the form and then attaches the edit and frame listeners. Both need masterDataSet and
   * openFrames, which exist by then.
   */
  public SalesFairFrame() {
    setBounds(0, 0, 800, 660);

    // The form's bottom half becomes an empty hidden panel, so the split pane shows only the
    // master form. initComponents also sets the divider size to 0.
    formPane.setBottomComponent(new JPanel());
    formPane.getBottomComponent().setVisible(false);
    formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    try {
      // A failure while building the form is printed and construction goes on, so the frame can
      // open with part of its columns or controls missing.
      initComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // pack() resizes the frame to its preferred layout size and replaces the bounds set above.
    this.pack();
    // The edit listener fills default values into each inserted row; see
    // MasterDataSetEditListener.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    this.addInternalFrameListener(new ThisInternalFrameListener());
  }

  /**
   * Runs one of the four state operations. Row keys are captured on the Swing thread, the server
   * is called from the worker, and the hook reloads the affected rows on return. With one selected
   * row it works on the current row; with several it works on each selected row in list order and
   * returns one response per row.
   */
  private void runOperation(final Action action) {
    int[] selectedRows = listTable.getSelectedRows();
    long masterRow = masterDataSet.getInternalRow();
    // Stays null for a single selection, which picks the simple path below. With two or more rows
    // it is filled here, on the Swing thread, with each row's internal id, so the hook can find the
    // same records again by id and not by list position.
    final long[] rowKeys = selectedRows.length > 1 ?
                           new long[selectedRows.length] : null;
    // The key of each selected row is read here as well, so the worker never moves the cursor.
    final Object[] keys = rowKeys != null ? new Object[rowKeys.length] : null;
    // One-element array so the anonymous worker below can read an error caught while the keys were
    // gathered.
    final Exception[] keyError = new Exception[1];

    if (rowKeys != null) {
      // masterLoading is saved and set, and data set events are turned off, while the cursor moves
      // across rows, so listeners don't react to the temporary moves. Both are restored in the
      // finally block.
      boolean cachedMasterLoading = masterLoading;

      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);

      try {
        for (int i = 0; i < rowKeys.length; i++) {
          // selectedRows holds view positions in the list. The internal row id is read right
          // after moving, because that id, not the position, is what the hook uses later.
          // buildKey reads the key columns (TFR_NUM) of the current row.
          masterDataSet.goToRow(selectedRows[i]);
          rowKeys[i] = masterDataSet.getInternalRow();
          keys[i] = buildKey();
        }
      } catch (Exception ex) {
        // The exception is not thrown on the Swing thread. It is held and rethrown at the start of
        // work(), so the operation fails there before any server call is made.
        keyError[0] = ex;
      } finally {
        // The cursor always goes back to the row that was current on entry, even when reading a
        // key failed halfway.
        masterDataSet.goToInternalRow(masterRow);
        masterLoading = cachedMasterLoading;
        masterDataSet.enableDataSetEvents(true);
      }
    }

    // work() runs off the Swing thread and only calls the server. All data set changes wait for
    // the hook.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // Set from the action's class. Only the four state actions call runOperation, and for any
        // other action the empty name would make getMethod throw NoSuchMethodException.
        String operationName = "";

        if (action instanceof CheckAction) {
          operationName = "check";

        } else if (action instanceof UncheckAction) {
          operationName = "uncheck";

        } else if (action instanceof CloseAction) {
          operationName = "close";

        } else if (action instanceof ReuseAction) {
          operationName = "reuse";
        }

        // All four SalesFair operations share one signature: key, response holder, result holder.
        // They return a Boolean that is false when the server refuses, with the reason left as a
        // String in the result holder.
        Method method = SalesFair.class.getMethod(
          operationName,
          new Class[] {Object.class, VariantHolder.class,  VariantHolder.class });
        VariantHolder resultHolder = new VariantHolder();
        VariantHolder responseHolder = new VariantHolder();
        // A fresh remote stub is made on each run from the default consumer's session.
        SalesFair entity = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFair.class);

        if (rowKeys != null) {
          // An error from reading the keys is raised here, on the worker, before the first call,
          // so no row is changed on the server.
          if (keyError[0] != null) {
            throw keyError[0];
          }

          // Element i is the response for rowKeys[i], which lets the hook reload each row by its
          // internal id.
          Object[] results = new Object[rowKeys.length];

          for (int i = 0; i < rowKeys.length; i++) {
            // Each call gets its own empty TransientRecordSet, so each row's response is a
            // separate object in results.
            responseHolder.value = new TransientRecordSet();

            // The key was read from the row before the worker started. The first refusal throws
            // and ends the loop. The results gathered so far are then not returned, so no row is
            // reloaded in the hook.
            if (!((Boolean)method.invoke(entity, new Object[] { keys[i], responseHolder, resultHolder })).booleanValue()) {
              throw new RemoteException((String)resultHolder.value);
            }

            results[i] = responseHolder.value;
          }

          // For two or more rows the result is an Object[]. The hook tests rowKeys again to know
          // which form to cast.
          return results;

        } else {
          responseHolder.value = new TransientRecordSet();

          // On this path buildKey runs on the worker thread and reads the key from the current
          // master row.
          if (!((Boolean)method.invoke(entity, new Object[] { buildKey(), responseHolder, resultHolder })).booleanValue()) {
            throw new RemoteException((String)resultHolder.value);
          }

          // A single RecordSet, loaded into the current row by the hook.
          return responseHolder.value;
        }
      }
    });

    // The hook runs with work()'s return value. The shown code does not reach it for a refused
    // call, because work() throws first.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself from the shared worker first, so a later job started on that
        // worker does not run it again unless it sets its own.
        worker.setHook(null);

        if (rowKeys != null) {
          // The same suppression is used as when the keys were read, because loadEntity is called
          // on rows other than the current one.
          boolean cachedMasterLoading = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < rowKeys.length; i++) {
              // Moves by the internal id saved before the call. The rows are found again even if
              // the list order changed while the worker ran.
              masterDataSet.goToInternalRow(rowKeys[i]);
              loadEntity((RecordSet)((Object[])result)[i]);
            }

          } finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = cachedMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }

        } else {
          // With one selected row the response overwrites the current row, which is still the row
          // the key was read from.
          loadEntity((RecordSet)result);
        }

        // The reloaded CHECKED and CLOSED values can change which actions apply, so the enabled
        // states are worked out again.
        showStatus();
      }
    });

    // Returns at once; the server calls and the hook run later through the worker.
    worker.start();
  }

  /**
   * Runs before prepared, which receives the array returned here. The order of its three elements
   * must match the order prepared reads them in.
   */
  protected Object prepareData() throws Exception {
    entityClass = SalesFair.class;
    // TFR_NUM alone identifies a record; runOperation's buildKey calls read these key columns.
    keyColumns = new String[] {
                 "TFR_NUM"
    };
    defaultFairNumber = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");

    // A blank value such as "   " trims to length 0 and leaves refreshWhenOpened unchanged, so the
    // frame does not refresh on opening only to fill a default filter.
    if (defaultFairNumber.trim().length() > 0) {
      this.refreshWhenOpened = true;
    }

    // 0 holds the BOOLEAN codes, 1 the DVD_CTRL codes, 2 the joined unit hierarchy.
    RecordSet[] result = new RecordSet[3];
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");

    result[1] = SysCodeHelper.getRecordSet("DVD_CTRL");
    result[2] = SysUnitHierarchyHelper.getJoinedRecordSet();
    // Registers the number field in masterComponents with a boolean flag. The flag is looked up
    // under the key "TFR" in the code table parsed from the DOC_NUMBER_EDITABLE parameter, with
    // null as the default.
    masterComponents.put(tfrNumField,
                         BoolStr.getBoolean(
                           new PatternedCodeTable(SysParameterHelper.
      getValue("DOC_NUMBER_EDITABLE")).
                           get(new String[] {
      "TFR"
    }, null)));

    return result;
  }

  /**
   * Loads the three lookup data sets that the *_DESC pick lists read, using the array built in
   * prepareData.
   */
  protected void prepared(Object result) {
    RecordSet[] prepareData = (RecordSet[])result;
    DataSetHelper.loadFromRecordSet(codeDataSet, prepareData[0]);
    DataSetHelper.loadFromRecordSet(dvdCtrlDataSet, prepareData[1]);

    DataSetHelper.loadFromRecordSet(unitHierDataSet, prepareData[2]);
    // Inserts and posts a row whose UNIT_HIER_ID is assigned null. Picking it through the
    // UNIT_HIER_NAME pick list clears the fair's unit hierarchy.
    unitHierDataSet.insertRow(true);
    unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
    unitHierDataSet.post();

    // Both markers start hidden; showRowStatus shows them once a row's flags are known.
    checkedStatusLabel.setVisible(false);
    closedStatusLabel.setVisible(false);

  }

  /**
   * Each privilege is validated for an unknown id and no document. The shared reason holder is
   * overwritten on each call and only the boolean results are kept.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder reason = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SALES_FAIR_VIEW", Global.
                                       UNKNOWN_ID, reason);
    canInsert = SysUserPaHelper.validate(null, "SALES_FAIR_ADD", Global.
                                         UNKNOWN_ID, reason);
    canModify = SysUserPaHelper.validate(null, "SALES_FAIR_MODIFY", Global.
                                         UNKNOWN_ID, reason);
    canDelete = SysUserPaHelper.validate(null, "SALES_FAIR_DELETE", Global.
                                         UNKNOWN_ID, reason);
    canCheck = SysUserPaHelper.validate(null, "SALES_FAIR_CHECK", Global.
                                        UNKNOWN_ID, reason);
    canUncheck = SysUserPaHelper.validate(null, "SALES_FAIR_UNCHECK", Global.
                                          UNKNOWN_ID, reason);
    canClose = SysUserPaHelper.validate(null, "SALES_FAIR_CLOSE", Global.
                                        UNKNOWN_ID, reason);
    canReopen = SysUserPaHelper.validate(null, "SALES_FAIR_REOPEN", Global.
                                         UNKNOWN_ID, reason);

  }

  /**
   * Runs the base status update and then turns off actions that need a row. showRowStatus turns
   * them on again per row.
   */
  protected void showStatus() {
    super.showStatus();

    // With no rows and no new row being edited there is nothing to check, uncheck, close or reuse.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      closeAction.setEnabled(false);
      reuseAction.setEnabled(false);
    }

    //detail
    if (masterDataSet.isEditing() || masterDataSet.isEmpty()) {
      // Child frames bind to the current saved master row, so they are not offered while a row is
      // being edited or when none exists.
      detailAction.setEnabled(false);
      dtlDvdAction.setEnabled(false);
      participantAction.setEnabled(false);
      participantTreeAction.setEnabled(false);
      participantPgpAction.setEnabled(false);
      detailScpAction.setEnabled(false);
      waveAction.setEnabled(false);
      spctAction.setEnabled(false);
      ptpSpctAction.setEnabled(false);
    }

  }

  /**
   * A row may be modified only while it is unchecked, open and not deleted. Example: CHECKED "T"
   * with CLOSED "F" gives false.
   */
  protected boolean canModifyRow() {
    boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
    boolean closed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));
    boolean deleted = BoolStr.getBoolean(masterDataSet.getString("DELETED"));

    if (!checked && !closed && !deleted) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Same rule as canModifyRow: a checked, closed or deleted fair cannot be deleted.
   */
  protected boolean canDeleteRow() {
    boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
    boolean closed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));
    boolean deleted = BoolStr.getBoolean(masterDataSet.getString("DELETED"));

    if (!checked && !closed && !deleted) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Refreshes controls and actions for the current row. Field enabling follows the row's flags,
   * the state actions follow every selected row, and the child-frame actions follow the current
   * row.
   */
  protected void showRowStatus() {
    boolean ptsCtrl = BoolStr.getBoolean(masterDataSet.getString("PTS_CTRL"));
    boolean prlnReqd = BoolStr.getBoolean(masterDataSet.getString("PRLN_REQD"));
    boolean waveCtrl = BoolStr.getBoolean(masterDataSet.getString("WAVE_CTRL"));

    // Dependent fields are enabled or disabled only when the row may be edited. Otherwise this
    // block leaves them as they are.
    if (canModify && canModifyRow()) {
      wgtEnabledCombo.setEnabled(prlnReqd);
      rvtEnabledCombo.setEnabled(prlnReqd);
      swEnabledCombo.setEnabled(waveCtrl);
      dvdCtrlCombo.setEnabled(!waveCtrl);

      // The delivery date is editable only under DVD_CTRL "SG" with wave control off; the DVD_CTRL
      // listener clears it for other values.
      deliveryDatePicker.setEditable(!waveCtrl &&
                                     masterDataSet.getString("DVD_CTRL").equals(
        "SG"));

    }

    boolean checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
    boolean closed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));
    checkedStatusLabel.setVisible(checked);
    closedStatusLabel.setVisible(closed);

    // All four stay false while the row has unsaved changes, so no state operation runs on an
    // unsaved row.
    boolean checkAvailable = false;
    boolean uncheckAvailable = false;
    boolean closeAvailable = false;
    boolean reopenAvailable = false;

    if (!isModified()) {
      // With several rows selected, an action is offered only if it fits every selected row. The
      // same cursor and event suppression as runOperation is used while visiting them.
      if (listTable.getSelectedRowCount() > 1) {
        boolean cachedMasterLoading = masterLoading;

        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        // Saved as a position, not an internal id, because the loop below also moves by the list's
        // selected positions.
        int masterRow = masterDataSet.getRow();

        try {
          int[] selectedRows = listTable.getSelectedRows();
          // Each flag starts true and is ANDed with every row's state, so one row that doesn't fit
          // turns it off.
          checkAvailable = true;
          uncheckAvailable = true;
          reopenAvailable = true;
          closeAvailable = true;

          for (int i : selectedRows) {
            masterDataSet.goToRow(i);

            boolean docChecked = BoolStr.getBoolean(masterDataSet.
                getString("CHECKED"));
            boolean docClosed = BoolStr.getBoolean(masterDataSet.getString(
              "CLOSED"));

            // Example: one row checked and open, one unchecked and open. check becomes false from
            // the first, uncheck false from the second, close stays true, and reopen becomes
            // false.
            checkAvailable &= !docChecked && !docClosed;
            uncheckAvailable &= docChecked && !docClosed;
            closeAvailable &= !docClosed;
            reopenAvailable &= docClosed;
          }

        } finally {
          // Returns to the saved position before events are turned on again, so listeners see only
          // the original row.
          masterDataSet.goToRow(masterRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = cachedMasterLoading;
        }

      } else {
        // Single row: check needs unchecked and open, uncheck needs checked and open, close needs
        // open, and reopen needs closed.
        checkAvailable = !checked && !closed;
        uncheckAvailable = checked && !closed;
        closeAvailable = !closed;
        reopenAvailable = closed;
      }
    }

    // Each action needs both the row state and the user's permission from checkPrivileges.
    checkAction.setEnabled(checkAvailable && canCheck);
    uncheckAction.setEnabled(uncheckAvailable && canUncheck);
    closeAction.setEnabled(closeAvailable && canClose);
    reuseAction.setEnabled(reopenAvailable && canReopen);

    //detail
    if (masterDataSet.isEditing() || masterDataSet.isEmpty()) {
      // Same rule as in showStatus: no child frames while editing or with no rows.
      detailAction.setEnabled(false);
      participantAction.setEnabled(false);
      participantTreeAction.setEnabled(false);
      dtlDvdAction.setEnabled(false);
      participantPgpAction.setEnabled(false);
      detailScpAction.setEnabled(false);
      waveAction.setEnabled(false);
      spctAction.setEnabled(false);
      ptpSpctAction.setEnabled(false);
    } else {
      detailAction.setEnabled(true);
      participantAction.setEnabled(true);
      // The tree view needs a unit hierarchy on the fair and PTS_CTRL off.
      participantTreeAction.setEnabled(!masterDataSet.isNull("UNIT_HIER_ID") &&
                                       !BoolStr.getBoolean(masterDataSet.
        getString("PTS_CTRL")));

      // The delivery date detail applies only with wave control off and DVD_CTRL "FR". The
      // delivery date field on this form applies under "SG".
      dtlDvdAction.setEnabled(!waveCtrl &&
                              masterDataSet.getString("DVD_CTRL").equals("FR"));
      participantPgpAction.setEnabled(true);
      detailScpAction.setEnabled(true);
      // Waves are offered only when WAVE_CTRL is true.
      waveAction.setEnabled(waveCtrl);
      spctAction.setEnabled(true);
      ptpSpctAction.setEnabled(true);
    }

    // When PTS_CTRL is true the tree menu item is hidden as well as disabled. Otherwise it is
    // shown, and its enabled state comes from the code above.
    if (ptsCtrl) {
      participantTreeMenuItem.setVisible(false);
      participantTreeAction.setEnabled(false);
    } else {
      participantTreeMenuItem.setVisible(true);
    }

  }

  /**
   * Fills an empty TFR_NUM filter, whether null or "", with the default fair number. When the
   * parameter was empty, the filter stays an empty string.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    if (filterDataSet.isNull("TFR_NUM") ||
        (filterDataSet.getString("TFR_NUM").length() == 0)) {
      filterDataSet.setString("TFR_NUM", defaultFairNumber);
    }

  }

  /**
   * Checks the required master fields in a fixed order. The first missing one throws
   * ColumnRequiredException with the column to report (the *_DESC column for coded fields) and the
   * control to focus.
   */
  protected void validateMaster(ReadWriteRow masterRow,
                                ReadRow originMasterRow) throws Exception {

    // A name of length 0 counts as missing.
    if (masterRow.getString("TFR_NAME").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("TFR_NAME"),
                                        tfrNameField);
    }

    if (masterRow.isNull("PRLN_REQD")) {
      throw new ColumnRequiredException(masterRow.getColumn("PRLN_REQD_DESC"),
                                        prlnReqdCombo);
    }

    if (masterRow.isNull("MULTI_EDITION")) {
      throw new ColumnRequiredException(masterRow.getColumn(
        "MULTI_EDITION_DESC"), multiEditionCombo);
    }

    if (masterRow.isNull("MULTI_SPEC")) {
      throw new ColumnRequiredException(masterRow.getColumn("MULTI_SPEC_DESC"),
                                        multiSpecCombo);
    }

    if (masterRow.isNull("PTS_CTRL")) {
      throw new ColumnRequiredException(masterRow.getColumn("PTS_CTRL_DESC"),
                                        ptsCtrlCombo);
    }

    if (masterRow.isNull("WAVE_CTRL")) {
      throw new ColumnRequiredException(masterRow.getColumn("WAVE_CTRL_DESC"),
                                        waveCtrlCombo);
    }

    // SW_ENABLED is required only with wave control on. The wave listener sets it to "F" when
    // WAVE_CTRL becomes "T" and clears it otherwise.
    if (BoolStr.getBoolean(masterRow.getString("WAVE_CTRL")) &&
        masterRow.isNull("SW_ENABLED")) {
      throw new ColumnRequiredException(masterRow.getColumn("SW_ENABLED_DESC"),
                                        swEnabledCombo);
    }

    // DVD_CTRL is required only with wave control off. The wave listener clears it when WAVE_CTRL
    // becomes "T" and sets it to "SG" otherwise.
    if (!BoolStr.getBoolean(masterRow.getString("WAVE_CTRL")) &&
        masterRow.isNull("DVD_CTRL")) {
      throw new ColumnRequiredException(masterRow.getColumn("DVD_CTRL_DESC"),
                                        dvdCtrlCombo);
    }

    // WGT_ENABLED and RVT_ENABLED are always required, even though their combos are disabled when
    // PRLN_REQD is false. The PRLN_REQD listener fills both from that flag.
    if (masterRow.isNull("WGT_ENABLED")) {
      throw new ColumnRequiredException(masterRow.getColumn("WGT_ENABLED_DESC"),
                                        wgtEnabledCombo);
    }

    if (masterRow.isNull("RVT_ENABLED")) {
      throw new ColumnRequiredException(masterRow.getColumn("RVT_ENABLED_DESC"),
                                        rvtEnabledCombo);
    }

    if (masterRow.isNull("MULTI_COLOR")) {
      throw new ColumnRequiredException(masterRow.getColumn("MULTI_COLOR_DESC"),
                                        multiColorCombo);
    }

  }

  /**
   * Builds the master data set's columns and then the form, tabs, menus and footer bound to it.
   * Each coded field has a code column carrying the change listener and a *_DESC column that the
   * combo binds to.
   */
  private void initComponents() throws Exception {
    codeDataSet = new StorageDataSet();
    dvdCtrlDataSet = new StorageDataSet();
    unitHierDataSet = new StorageDataSet();

    // Each setModel string names the table and column that DataModel maps this column to.
    Column tfrNumCol = new Column();
    tfrNumCol.setModel("TFR.TFR_NUM");

    Column tfrNameCol = new Column();
    tfrNameCol.setModel("TFR.TFR_NAME");

    Column venderIdCol = new Column();
    // setVisible(0) is applied to the id and code columns, which back a description or lookup
    // column shown in their place.
    venderIdCol.setVisible(0);
    venderIdCol.setModel("TFR.VENDER_ID");

    Column unitHierIdCol = new Column();
    unitHierIdCol.setModel("TFR.UNIT_HIER_ID");

    Column unitHierNameCol = new Column();
    // A lookup on unitHierDataSet: rows match on UNIT_HIER_ID, UNIT_HIER_NAME is shown, and a pick
    // copies the chosen UNIT_HIER_ID into the master row. The final true is DataExpress's
    // enforce-integrity flag.
    unitHierNameCol.setPickList(new PickListDescriptor(unitHierDataSet,
      new String[] {
      "UNIT_HIER_ID"
    }, new String[] {
      "UNIT_HIER_NAME"
    }, new String[] {
      "UNIT_HIER_ID"
    }, "UNIT_HIER_NAME", true));
    unitHierNameCol.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    unitHierNameCol.setVisible(0);

    Column fromDateCol = new Column();
    fromDateCol.setModel("TFR.FROM_DATE");

    Column toDateCol = new Column();
    toDateCol.setModel("TFR.TO_DATE");

    Column prlnReqdCol = new Column();
    // The listener sits on the code column and not the description column. Picking a description
    // writes the code, and that code change triggers the listener.
    prlnReqdCol.addColumnChangeListener(new MasterDataSetPrlnReqdColumnChangeListener());
    prlnReqdCol.setVisible(0);
    prlnReqdCol.setModel("TFR.PRLN_REQD");

    Column prlnReqdDescCol = new Column();
    // The pattern used for every coded field: codeDataSet's CODE is matched to the master code
    // column (here PRLN_REQD), DESCRIPTION is displayed, and a pick writes CODE back into that
    // column.
    prlnReqdDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "PRLN_REQD"
    }, "DESCRIPTION", true));
    prlnReqdDescCol.setModel("SYS_CODE_DESC.PRLN_REQD_DESC");

    Column ptsCtrlCol = new Column();
    ptsCtrlCol.setVisible(0);
    ptsCtrlCol.setModel("TFR.PTS_CTRL");

    Column ptsCtrlDescCol = new Column();
    ptsCtrlDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "PTS_CTRL"
    }, "DESCRIPTION", true));
    ptsCtrlDescCol.setModel("SYS_CODE_DESC.PTS_CTRL_DESC");

    Column waveCtrlCol = new Column();
    waveCtrlCol.addColumnChangeListener(new MasterDataSetWaveCtrlColumnChangeListener());
    waveCtrlCol.setVisible(0);
    waveCtrlCol.setModel("TFR.WAVE_CTRL");

    Column waveCtrlDescCol = new Column();
    waveCtrlDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "WAVE_CTRL"
    }, "DESCRIPTION", true));
    waveCtrlDescCol.setModel("SYS_CODE_DESC.WAVE_CTRL_DESC");

    Column swEnabledCol = new Column();
    swEnabledCol.setVisible(0);
    swEnabledCol.setModel("TFR.SW_ENABLED");

    Column swEnabledDescCol = new Column();
    swEnabledDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "SW_ENABLED"
    }, "DESCRIPTION", true));
    swEnabledDescCol.setModel("SYS_CODE_DESC.SW_ENABLED_DESC");

    Column wgtEnabledCol = new Column();
    wgtEnabledCol.setVisible(0);
    wgtEnabledCol.setModel("TFR.WGT_ENABLED");

    Column wgtEnabledDescCol = new Column();
    wgtEnabledDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "WGT_ENABLED"
    }, "DESCRIPTION", true));
    wgtEnabledDescCol.setModel("SYS_CODE_DESC.WGT_ENABLED_DESC");

    Column rvtEnabledCol = new Column();
    rvtEnabledCol.setVisible(0);
    rvtEnabledCol.setModel("TFR.RVT_ENABLED");

    Column rvtEnabledDescCol = new Column();
    rvtEnabledDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "RVT_ENABLED"
    }, "DESCRIPTION", true));
    rvtEnabledDescCol.setModel("SYS_CODE_DESC.RVT_ENABLED_DESC");

    Column multiColorCol = new Column();
    multiColorCol.setVisible(0);
    multiColorCol.addColumnChangeListener(new MasterDataSetMultiColorColumnChangeListener());
    multiColorCol.setModel("TFR.MULTI_COLOR");

    Column multiColorDescCol = new Column();
    multiColorDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "MULTI_COLOR"
    }, "DESCRIPTION", true));
    multiColorDescCol.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

    Column multiEditionCol = new Column();
    multiEditionCol.addColumnChangeListener(new MasterDataSetMultiEditionColumnChangeListener());
    multiEditionCol.setVisible(0);
    multiEditionCol.setModel("TFR.MULTI_EDITION");

    Column multiEditionDescCol = new Column();
    multiEditionDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "MULTI_EDITION"
    }, "DESCRIPTION", true));
    multiEditionDescCol.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

    Column multiSpecCol = new Column();
    multiSpecCol.addColumnChangeListener(new MasterDataSetMultiSpecColumnChangeListener());
    multiSpecCol.setVisible(0);
    multiSpecCol.setModel("TFR.MULTI_SPEC");

    Column multiSpecDescCol = new Column();
    multiSpecDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "MULTI_SPEC"
    }, "DESCRIPTION", true));
    multiSpecDescCol.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

    Column dvdCtrlCol = new Column();
    dvdCtrlCol.addColumnChangeListener(new MasterDataSetDvdCtrlColumnChangeListener());
    dvdCtrlCol.setVisible(0);
    dvdCtrlCol.setModel("TFR.DVD_CTRL");

    Column dvdCtrlDescCol = new Column();
    // Unlike the other coded fields, DVD_CTRL draws its choices from its own code set in
    // dvdCtrlDataSet.
    dvdCtrlDescCol.setPickList(new PickListDescriptor(dvdCtrlDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "DVD_CTRL"
    }, "DESCRIPTION", true));
    dvdCtrlDescCol.setModel("SYS_CODE_DESC.DVD_CTRL_DESC");

    Column deliveryDateCol = new Column();
    deliveryDateCol.setModel("TFR.DELIV_DATE");

    Column ttlCandQtyCol = new Column();
    ttlCandQtyCol.setModel("TFR.TTL_CAND_QTY");

    Column ttlPrldQtyCol = new Column();
    ttlPrldQtyCol.setModel("TFR.TTL_PRLD_QTY");

    Column ttlEltdQtyCol = new Column();
    ttlEltdQtyCol.setModel("TFR.TTL_ELTD_QTY");

    Column oprIdCol = new Column();
    oprIdCol.setVisible(0);
    oprIdCol.setModel("TFR.OPR_ID");

    Column oprCodeCol = new Column();
    oprCodeCol.setModel("OPR.OPR_CODE");

    Column oprNameCol = new Column();
    oprNameCol.setModel("OPR.OPR_NAME");

    Column opTimeCol = new Column();
    opTimeCol.setModel("TFR.OP_TIME");

    Column chkrIdCol = new Column();
    chkrIdCol.setVisible(0);
    chkrIdCol.setModel("TFR.CHKR_ID");

    Column chkrNumCol = new Column();
    chkrNumCol.setModel("CHKR.CHKR_NUM");

    Column chkrNameCol = new Column();
    chkrNameCol.setModel("CHKR.CHKR_NAME");

    Column chkTimeCol = new Column();
    chkTimeCol.setModel("TFR.CHK_TIME");

    Column deletedCol = new Column();
    deletedCol.setVisible(0);
    deletedCol.setModel("TFR.DELETED");

    Column deletedDescCol = new Column();
    deletedDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "DELETED"
    }, "DESCRIPTION", true));
    deletedDescCol.setModel("SYS_CODE_DESC.DELETED_DESC");

    Column checkedCol = new Column();
    checkedCol.setVisible(0);
    checkedCol.setModel("TFR.CHECKED");
    Column checkedDescCol = new Column();
    checkedDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "CHECKED"
    }, "DESCRIPTION", true));
    // Only CHECKED_DESC and CLOSED_DESC are given explicit column names; the others get theirs
    // from setModel.
    checkedDescCol.setColumnName("CHECKED_DESC");
    checkedDescCol.setModel("SYS_CODE_DESC.CHECKED_DESC");

    Column closedCol = new Column();
    closedCol.setVisible(0);
    closedCol.setModel("TFR.CLOSED");
    Column closedDescCol = new Column();
    closedDescCol.setPickList(new PickListDescriptor(codeDataSet,
      new String[] {
      "CODE"
    }, new String[] {
      "DESCRIPTION"
    }, new String[] {
      "CLOSED"
    }, "DESCRIPTION", true));
    closedDescCol.setColumnName("CLOSED_DESC");
    closedDescCol.setModel("SYS_CODE_DESC.CLOSED_DESC");

    Column descriptionCol = new Column();
    descriptionCol.setModel("TFR.DESCRIPTION");

    // The column set must be complete before open(). Every *_DESC pick list here points at a
    // destination column in this same array.
    masterDataSet.setColumns(new Column[] {
                             tfrNumCol, tfrNameCol, venderIdCol, unitHierIdCol, unitHierNameCol,
    fromDateCol, toDateCol, prlnReqdCol, prlnReqdDescCol, wgtEnabledCol,
    wgtEnabledDescCol, rvtEnabledCol, rvtEnabledDescCol, ptsCtrlCol,
    ptsCtrlDescCol, waveCtrlCol, waveCtrlDescCol, swEnabledCol, swEnabledDescCol,
    dvdCtrlCol, dvdCtrlDescCol, deliveryDateCol, multiColorCol, multiColorDescCol,
    multiEditionCol, multiEditionDescCol, multiSpecCol, multiSpecDescCol,
    ttlCandQtyCol, ttlPrldQtyCol, ttlEltdQtyCol, oprIdCol, oprCodeCol,
    oprNameCol, opTimeCol, chkrIdCol, chkrNumCol, chkrNameCol, chkTimeCol,
    deletedCol, deletedDescCol, checkedCol, checkedDescCol, closedCol,
    closedDescCol, descriptionCol});

    // Opening here lets the controls below bind to the named columns.
    masterDataSet.open();

    setTitle(DataModel.getDefault().getCaption("TFR"));
    // The list pane's preferred size is scaled by row height, 10 rows wide by 15 tall. For
    // example, with a 20-pixel row it asks for 200 by 300 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
      listTable.getRowHeight() * 15));
    // With the bottom component hidden and no divider, all extra height goes to the master form.
    formPane.setResizeWeight(1.0);
    formPane.setDividerSize(0);

    GridBagLayout masterPanelLayout = new GridBagLayout();
    // Columns 0, 3, 6 and 9 are 5-pixel gaps, with label/field pairs in 1-2, 4-5 and 7-8. The
    // weights let columns 2 and 5 take the extra width.
    masterPanelLayout.columnWeights = new double[] {
                                      0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0
    };
    masterPanelLayout.columnWidths = new int[] {
                                     5, 0, 0, 5, 0, 0, 5, 0, 0, 5
    };
    // Odd rows are 5-pixel spacers, so the controls sit on rows 0 to 10 and the tabbed pane on row
    // 12.
    masterPanelLayout.rowHeights = new int[] {
                                   0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5
    };
    masterPanel.setLayout(masterPanelLayout);

    tfrNumLabel = new JLabel();
    tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
    masterPanel.add(tfrNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    tfrNumField = new JdbTextField();
    tfrNumField.setDataSet(masterDataSet);
    tfrNumField.setColumnName("TFR_NUM");
    // Starts read-only. prepareData registers this field in masterComponents with the
    // DOC_NUMBER_EDITABLE flag.
    tfrNumField.setEditable(false);
    tfrNumField.setColumns(12);
    masterPanel.add(tfrNumField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    tfrNameLabel = new JLabel();
    // The activeCaption colour marks the labels of fields validateMaster always requires;
    // SW_ENABLED and DVD_CTRL, required only conditionally, keep the default colour.
    tfrNameLabel.setForeground(SystemColor.activeCaption);
    tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    masterPanel.add(tfrNameLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    tfrNameField = new JdbTextField();
    tfrNameField.setDataSet(masterDataSet);
    tfrNameField.setColumnName("TFR_NAME");
    masterPanel.add(tfrNameField,
                    new GridBagConstraints(5, 0, 4, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    unitHierLabel = new JLabel();
    masterPanel.add(unitHierLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));

    unitHierCombo = new JdbComboBox();
    // An empty prototype keeps the combo's preferred width from depending on its longest item, so
    // the grid sets its width.
    unitHierCombo.setPrototypeDisplayValue("");
    masterPanel.add(unitHierCombo,
                    new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    unitHierCombo.setDataSet(masterDataSet);
    // Bound after being added. The bound column's pick list supplies the unit hierarchy choices.
    unitHierCombo.setColumnName("UNIT_HIER_NAME");

    fromDateLabel = new JLabel();
    fromDateLabel.setText(DataModel.getDefault().getLabel("TFR.FROM_DATE"));
    masterPanel.add(fromDateLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    fromDatePicker = new JdbDatePicker();
    fromDatePicker.setDataSet(masterDataSet);
    fromDatePicker.setColumnName("FROM_DATE");
    masterPanel.add(fromDatePicker,
                    new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    toDateLabel = new JLabel();
    toDateLabel.setText(DataModel.getDefault().getLabel("TFR.TO_DATE"));
    masterPanel.add(toDateLabel,
                    new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    toDatePicker = new JdbDatePicker();
    toDatePicker.setDataSet(masterDataSet);
    toDatePicker.setColumnName("TO_DATE");
    masterPanel.add(toDatePicker,
                    new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    prlnReqdLabel = new JLabel();
    prlnReqdLabel.setForeground(SystemColor.activeCaption);
    prlnReqdLabel.setText(DataModel.getDefault().getLabel("TFR.PRLN_REQD"));
    masterPanel.add(prlnReqdLabel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    prlnReqdCombo = new JdbComboBox();
    prlnReqdCombo.setPrototypeDisplayValue("");
    prlnReqdCombo.setDataSet(masterDataSet);
    prlnReqdCombo.setColumnName("PRLN_REQD_DESC");
    masterPanel.add(prlnReqdCombo,
                    new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    wgtEnabledLabel = new JLabel();
    wgtEnabledLabel.setForeground(SystemColor.activeCaption);
    wgtEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.WGT_ENABLED"));
    masterPanel.add(wgtEnabledLabel,
                    new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    wgtEnabledCombo = new JdbComboBox();
    wgtEnabledCombo.setPrototypeDisplayValue("");
    wgtEnabledCombo.setDataSet(masterDataSet);
    wgtEnabledCombo.setColumnName("WGT_ENABLED_DESC");
    masterPanel.add(wgtEnabledCombo,
                    new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    rvtEnabledLabel = new JLabel();
    rvtEnabledLabel.setForeground(SystemColor.activeCaption);
    rvtEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.RVT_ENABLED"));
    masterPanel.add(rvtEnabledLabel,
                    new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    rvtEnabledCombo = new JdbComboBox();
    rvtEnabledCombo.setPrototypeDisplayValue("");
    rvtEnabledCombo.setDataSet(masterDataSet);
    rvtEnabledCombo.setColumnName("RVT_ENABLED_DESC");
    masterPanel.add(rvtEnabledCombo,
                    new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ptsCtrlLabel = new JLabel();
    ptsCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.PTS_CTRL"));
    ptsCtrlLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(ptsCtrlLabel,
                    new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    ptsCtrlCombo = new JdbComboBox();
    ptsCtrlCombo.setPrototypeDisplayValue("");
    ptsCtrlCombo.setDataSet(masterDataSet);
    ptsCtrlCombo.setColumnName("PTS_CTRL_DESC");
    masterPanel.add(ptsCtrlCombo,
                    new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    waveCtrlLabel = new JLabel();
    waveCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.WAVE_CTRL"));
    waveCtrlLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(waveCtrlLabel,
                    new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    waveCtrlCombo = new JdbComboBox();
    waveCtrlCombo.setPrototypeDisplayValue("");
    waveCtrlCombo.setDataSet(masterDataSet);
    waveCtrlCombo.setColumnName("WAVE_CTRL_DESC");
    masterPanel.add(waveCtrlCombo,
                    new GridBagConstraints(5, 6, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    swEnabledLabel = new JLabel();
    swEnabledLabel.setText(DataModel.getDefault().getLabel("TFR.SW_ENABLED"));
    masterPanel.add(swEnabledLabel,
                    new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.EAST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    swEnabledCombo = new JdbComboBox();
    swEnabledCombo.setPrototypeDisplayValue("");
    swEnabledCombo.setDataSet(masterDataSet);
    swEnabledCombo.setColumnName("SW_ENABLED_DESC");
    masterPanel.add(swEnabledCombo,
                    new GridBagConstraints(8, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    dvdCtrlLabel = new JLabel();
    dvdCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.DVD_CTRL"));
    masterPanel.add(dvdCtrlLabel,
                    new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    dvdCtrlCombo = new JdbComboBox();
    dvdCtrlCombo.setPrototypeDisplayValue("");
    dvdCtrlCombo.setDataSet(masterDataSet);
    dvdCtrlCombo.setColumnName("DVD_CTRL_DESC");
    masterPanel.add(dvdCtrlCombo,
                    new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    dvdCtrlLabel = new JLabel();
    dvdCtrlLabel.setText(DataModel.getDefault().getLabel("TFR.DELIV_DATE"));
    masterPanel.add(dvdCtrlLabel,
                    new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    // Editable state is set per row in showRowStatus from WAVE_CTRL and DVD_CTRL.
    deliveryDatePicker = new JdbDatePicker();
    deliveryDatePicker.setDataSet(masterDataSet);
    deliveryDatePicker.setColumnName("DELIV_DATE");
    masterPanel.add(deliveryDatePicker,
                    new GridBagConstraints(5, 8, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    multiColorLabel = new JLabel();
    multiColorLabel.setForeground(SystemColor.activeCaption);
    multiColorLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_COLOR"));
    masterPanel.add(multiColorLabel,
                    new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    multiColorCombo = new JdbComboBox();
    multiColorCombo.setPrototypeDisplayValue("");
    multiColorCombo.setDataSet(masterDataSet);
    multiColorCombo.setColumnName("MULTI_COLOR_DESC");
    masterPanel.add(multiColorCombo,
                    new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    multiEditionLabel = new JLabel();
    multiEditionLabel.setForeground(SystemColor.activeCaption);
    multiEditionLabel.setText(DataModel.getDefault().getLabel(
      "TFR.MULTI_EDITION"));
    masterPanel.add(multiEditionLabel,
                    new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    multiEditionCombo = new JdbComboBox();
    multiEditionCombo.setPrototypeDisplayValue("");
    multiEditionCombo.setDataSet(masterDataSet);
    multiEditionCombo.setColumnName("MULTI_EDITION_DESC");
    masterPanel.add(multiEditionCombo,
                    new GridBagConstraints(5, 10, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    multiSpecLabel = new JLabel();
    multiSpecLabel.setForeground(SystemColor.activeCaption);
    multiSpecLabel.setText(DataModel.getDefault().getLabel("TFR.MULTI_SPEC"));
    masterPanel.add(multiSpecLabel,
                    new GridBagConstraints(7, 10, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    multiSpecCombo = new JdbComboBox();
    multiSpecCombo.setPrototypeDisplayValue("");
    multiSpecCombo.setDataSet(masterDataSet);
    multiSpecCombo.setColumnName("MULTI_SPEC_DESC");
    masterPanel.add(multiSpecCombo,
                    new GridBagConstraints(8, 10, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    // Spans the eight control columns and takes all extra height (weighty 1.0).
    tabbedPane = new JTabbedPane();
    masterPanel.add(tabbedPane,
                    new GridBagConstraints(1, 12, 8, 1, 1.0, 1.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));

    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoPanelLayout = new GridBagLayout();
    // Spacer rows of 5 around the two rows of fields; the filler panel in the last row takes the
    // remaining height.
    basicInfoPanelLayout.rowHeights = new int[] {
                                      5, 0, 5, 0, 5
    };
    basicInfoPanelLayout.columnWidths = new int[] {
                                        5, 0, 0, 5, 0, 0, 5, 0, 0, 5
    };
    basicInfoPanel.setLayout(basicInfoPanelLayout);
    tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);

    ttlCandQtyLabel = new JLabel();
    ttlCandQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_CAND_QTY"));
    basicInfoPanel.add(ttlCandQtyLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlCandQtyField = new JdbTextField();
    ttlCandQtyField.setDataSet(masterDataSet);
    ttlCandQtyField.setColumnName("TTL_CAND_QTY");
    // The three totals and the two timestamps are shown read-only.
    ttlCandQtyField.setEditable(false);
    basicInfoPanel.add(ttlCandQtyField,
                       new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlPrldQtyLabel = new JLabel();
    ttlPrldQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_PRLD_QTY"));
    basicInfoPanel.add(ttlPrldQtyLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlPrldQtyField = new JdbTextField();
    ttlPrldQtyField.setDataSet(masterDataSet);
    ttlPrldQtyField.setColumnName("TTL_PRLD_QTY");
    ttlPrldQtyField.setEditable(false);
    basicInfoPanel.add(ttlPrldQtyField,
                       new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlEltdQtyLabel = new JLabel();
    ttlEltdQtyLabel.setText(DataModel.getDefault().getLabel("TFR.TTL_ELTD_QTY"));
    basicInfoPanel.add(ttlEltdQtyLabel,
                       new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlEltdQtyField = new JdbTextField();
    ttlEltdQtyField.setColumns(10);
    ttlEltdQtyField.setDataSet(masterDataSet);
    ttlEltdQtyField.setColumnName("TTL_ELTD_QTY");
    ttlEltdQtyField.setEditable(false);
    basicInfoPanel.add(ttlEltdQtyField,
                       new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("TFR.OP_TIME"));
    basicInfoPanel.add(opTimeLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumns(10);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("TFR.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumns(10);
    chkTimeField.setEditable(false);

    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField,
                       new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // Takes the spare space so the fields above stay at the top of the tab.
    basicInfoFillerPanel = new JPanel();
    basicInfoPanel.add(basicInfoFillerPanel,
                       new GridBagConstraints(1, 4, 8, 1, 1.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

    descriptionPanel = new JPanel();
    descriptionPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("TFR.DESCRIPTION"), null,
                      descriptionPanel, null);

    descriptionScrollPane = new JScrollPane();
    descriptionPanel.add(descriptionScrollPane);

    // The description tab holds a single scrolling text area bound to DESCRIPTION.
    descriptionArea = new JdbTextArea();
    descriptionArea.setDataSet(masterDataSet);
    descriptionArea.setColumnName("DESCRIPTION");
    descriptionScrollPane.setViewportView(descriptionArea);

    // setAction takes the item's text from the action's name. This replaces the setText captions
    // set before it on the items below with each action's own caption.
    checkMenuItem = new JMenuItem();
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);

    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);

    extOpMenu.addSeparator();
    closeMenuItem = new JMenuItem();
    closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
    closeMenuItem.setAction(closeAction);
    extOpMenu.add(closeMenuItem);

    reuseMenuItem = new JMenuItem();
    reuseMenuItem.setAction(reuseAction);
    // Set after setAction, this text replaces the action's name; both come from the "REUSE"
    // caption.
    reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
    extOpMenu.add(reuseMenuItem);

    extOpMenu.addSeparator();
    participantPgpMenuItem = new JMenuItem();
    participantPgpMenuItem.setText(DataModel.getDefault().getCaption("TFR_PGP"));
    participantPgpMenuItem.setAction(participantPgpAction);
    extOpMenu.add(participantPgpMenuItem);

    participantMenuItem = new JMenuItem();
    participantMenuItem.setText(DataModel.getDefault().getCaption("TFR_PTP"));
    participantMenuItem.setAction(participantAction);
    extOpMenu.add(participantMenuItem);

    participantTreeMenuItem = new JMenuItem();
    // Uses the same resource key as the action's name, so the caption stays the same after
    // setAction.
    participantTreeMenuItem.setText(resources.getString("TFR_PTP_TREE"));
    participantTreeMenuItem.setAction(participantTreeAction);
    extOpMenu.add(participantTreeMenuItem);

    detailMenuItem = new JMenuItem();
    detailMenuItem.setText(DataModel.getDefault().getCaption("TFR_DTL"));
    detailMenuItem.setAction(detailAction);
    extOpMenu.add(detailMenuItem);

    detailScpMenuItem = new JMenuItem();
    detailScpMenuItem.setText(DataModel.getDefault().getCaption("TFR_DTL_SCP"));
    detailScpMenuItem.setAction(detailScpAction);
    extOpMenu.add(detailScpMenuItem);

    dtlDvdMenuItem = new JMenuItem();
    dtlDvdMenuItem.setText(DataModel.getDefault().getCaption("TFR_DTL_DVD"));
    dtlDvdMenuItem.setAction(dtlDvdAction);
    extOpMenu.add(dtlDvdMenuItem);

    waveMenuItem = new JMenuItem();
    waveMenuItem.setText(DataModel.getDefault().getCaption("TFR_WAVE"));
    waveMenuItem.setAction(waveAction);
    extOpMenu.add(waveMenuItem);

    spctMenuItem = new JMenuItem();
    spctMenuItem.setText(DataModel.getDefault().getCaption("TFR_SPCT"));
    spctMenuItem.setAction(spctAction);
    extOpMenu.add(spctMenuItem);

    ptpSpctMenuItem = new JMenuItem();
    ptpSpctMenuItem.setText(DataModel.getDefault().getCaption("TFR_PTP_SPCT"));
    ptpSpctMenuItem.setAction(ptpSpctAction);
    extOpMenu.add(ptpSpctMenuItem);

    mainToolBar.addSeparator();

    // The footer has the row's status markers on the west side and the operator and checker
    // details on the east side.
    footerInfoPanel = new JPanel();
    GridBagLayout footerInfoPanelLayout = new GridBagLayout();
    footerInfoPanelLayout.rowHeights = new int[] {
                                       5, 0, 5
    };
    footerInfoPanelLayout.columnWidths = new int[] {
                                         5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5
    };
    footerInfoPanel.setLayout(footerInfoPanelLayout);
    formFooterPanel.add(footerInfoPanel, BorderLayout.EAST);

    footerStatusPanel = new JPanel();
    formFooterPanel.add(footerStatusPanel, BorderLayout.WEST);
    checkedStatusLabel = new JLabel();
    footerStatusPanel.add(checkedStatusLabel);
    checkedStatusLabel.setText(DataModel.getDefault().getCaption(
      "SYS_CODE_DESC.CHECKED_DESC"));

    closedStatusLabel = new JLabel();
    // The closed marker is drawn in red; both markers start hidden in prepared.
    closedStatusLabel.setForeground(SystemColor.RED);
    closedStatusLabel.setText(DataModel.getDefault().getCaption("CLOSE"));
    footerStatusPanel.add(closedStatusLabel);

    oprLabel = new JLabel();
    footerInfoPanel.add(oprLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    // The footer labels are data-bound and follow the current master row.
    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    footerInfoPanel.add(oprCodeLabel,
                        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    footerInfoPanel.add(oprNameLabel,
                        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);

    oprNameLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    footerInfoPanel.add(chkrLabel,
                        new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // No field keeps this label; once added to the panel it needs no further access.
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    footerInfoPanel.add(chkrNumLabel,
                        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    chkrNameLabel = new JdbLabel();
    footerInfoPanel.add(chkrNameLabel,
                        new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);

    chkrNameLabel.setColumnName("CHKR_NAME");
  }

  /**
   * Every child-frame action follows this pattern: a new frame bound through bindParent to
   * masterDataSet, with openFrames passed along.
   */
  private class DetailAction extends AbstractAction {
    DetailAction() {
      super(DataModel.getDefault().getCaption("TFR_DTL"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairDetailFrame().bindParent(openFrames, masterDataSet);
    }

  }

  private class ParticipantAction extends AbstractAction {
    ParticipantAction() {
      super(DataModel.getDefault().getCaption("TFR_PTP"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairParticipantFrame().bindParent(openFrames, masterDataSet);
    }

  }

  private class DetailScpAction extends AbstractAction {
    DetailScpAction() {
      super(DataModel.getDefault().getCaption("TFR_DTL_SCP"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairDetailScopeFrame().bindParent(openFrames, masterDataSet);
    }

  }

  private class ParticipantPgpAction extends AbstractAction {
    ParticipantPgpAction() {
      super(DataModel.getDefault().getCaption("TFR_PGP"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairParticipantGroupFrame().bindParent(openFrames,
        masterDataSet);
    }

  }

  /**组织树视图*/
  private class ParticipantTreeAction extends AbstractAction {
    ParticipantTreeAction() {
      super(resources.getString("TFR_PTP_TREE"), null);
    }

    /**
     * Offered only when the fair has a unit hierarchy and PTS_CTRL is off; see showRowStatus.
     */
    public void actionPerformed(ActionEvent e) {
      new SalesFairParticipantTreeFrame().bindParent(openFrames, masterDataSet);
    }

  }

  private class DtlDvdAction extends AbstractAction {
    DtlDvdAction() {
      super(DataModel.getDefault().getCaption("TFR_DTL_DVD"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairDeliveryDateFrame().bindParent(openFrames, masterDataSet);
    }

  }

  private class WaveAction extends AbstractAction {
    WaveAction() {
      super(DataModel.getDefault().getCaption("TFR_WAVE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairWaveFrame().bindParent(openFrames, masterDataSet);
    }

  }

  private class SpctAction extends AbstractAction {
    SpctAction() {
      super(DataModel.getDefault().getCaption("TFR_SPCT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairSpecPercentageFrame().bindParent(openFrames, masterDataSet);
    }

  }

  /**
   * The four state actions pass their shared field instance, whose class is all runOperation uses
   * to pick the server method.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(checkAction);
    }

  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(uncheckAction);
    }

  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(closeAction);
    }

  }

  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(reuseAction);
    }

  }

  private class PtpSpctAction extends AbstractAction {
    PtpSpctAction() {
      super(DataModel.getDefault().getCaption("TFR_PTP_SPCT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      new SalesFairParticipantSpecPercentageFrame().bindParent(openFrames,
        masterDataSet);
    }

  }

  /**
   * Defaults applied to each newly inserted master row.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      // The vendor id is the session's OWNER_ID environment value, which is expected to be a
      // BigDecimal.
      dataSet.setBigDecimal("VENDER_ID",
                            (BigDecimal)Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID"));
      // The six required yes/no flags start as "F", so a new row meets those validateMaster checks
      // without further input.
      dataSet.setString("PRLN_REQD", "F");
      dataSet.setString("PTS_CTRL", "F");
      dataSet.setString("WAVE_CTRL", "F");
      dataSet.setString("MULTI_COLOR", "F");
      dataSet.setString("MULTI_SPEC", "F");
      dataSet.setString("MULTI_EDITION", "F");
    }

  }

  /**
   * Keeps the two dependent flags equal to PRLN_REQD, then refreshes the row so their combos
   * follow it.
   */
  private class MasterDataSetPrlnReqdColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant vNew) {
      // Example: PRLN_REQD becomes "T", so WGT_ENABLED and RVT_ENABLED become "T" and
      // showRowStatus enables both combos; "F" sets both to "F" and disables them.
      if (BoolStr.getBoolean(vNew.getString())) {
        dataSet.setString("WGT_ENABLED", "T");
        dataSet.setString("RVT_ENABLED", "T");
      } else {
        dataSet.setString("WGT_ENABLED", "F");
        dataSet.setString("RVT_ENABLED", "F");
      }

      showRowStatus();
    }

  }

  /**
   * Switches the row between wave control and delivery control so the pair of fields
   * validateMaster requires is always filled.
   */
  private class MasterDataSetWaveCtrlColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant vNew) {
      // Only the exact value "T" counts as on here, where other places read flags through BoolStr.
      if (vNew.getString().equals("T")) {
        // Wave control on: SW_ENABLED starts as "F", and DVD_CTRL and the delivery date are
        // cleared, since neither applies.
        dataSet.setString("SW_ENABLED", "F");
        dataSet.setAssignedNull("DVD_CTRL");
        dataSet.setAssignedNull("DELIV_DATE");

      } else {
        // Wave control off: SW_ENABLED is cleared and DVD_CTRL defaults to "SG", which
        // showRowStatus reads to make the delivery date editable.
        dataSet.setAssignedNull("SW_ENABLED");
        dataSet.setString("DVD_CTRL", "SG");
      }

      showRowStatus();
    }

  }

  /**
   * A delivery date is kept only under DVD_CTRL "SG". Any other value, null included, clears it.
   */
  private class MasterDataSetDvdCtrlColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant vNew) {
      if (!"SG".equals(vNew.getString())) {
        dataSet.setAssignedNull("DELIV_DATE");
      }

      showRowStatus();
    }

  }

  /**
   * The three multi-* listeners change no data; they only refresh the row's controls and actions.
   */
  private class MasterDataSetMultiColorColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant vNew) {
      showRowStatus();
    }

  }

  private class MasterDataSetMultiEditionColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant vNew) {
      showRowStatus();
    }

  }

  private class MasterDataSetMultiSpecColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant vNew) {
      showRowStatus();
    }

  }

  /**
   * When this frame closes, every child frame left in openFrames is closed and disposed.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      if ((openFrames.size() != 0)) {
        for (int i = 0; i < openFrames.size(); i++) {
          JInternalFrame frame = openFrames.get(i);

          // An exception from one frame, such as a refused close, is ignored so the loop goes on
          // with the remaining frames.
          try {
            frame.setClosed(true);
            frame.dispose();
          } catch (Exception ex) {
          }
        }
      }
    }

  }

  /**
   * Adds a personnel picker to the OPR_CODE and CHKR_NUM search conditions, limited to the session
   * owner's personnel.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {
                                    "OPR_CODE", "CHKR_NUM"
    },
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> value) {
        Object result = null;

        String itemName = conditionItem.name;
        BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");

        if ((itemName.equals("OPR_CODE") ||
             itemName.equals("CHKR_NUM"))) {
          // The dialog is opened with the owner id and the "US" argument. The two true flags
          // belong to its unshown signature.
          RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
            SalesFairFrame.this, ownerId,
            "US", null, true, true);

          if (recordSet != null) {
            int recordCount = recordSet.recordCount();

            // Several chosen people give an array of codes as the condition value. One gives a
            // single string.
            if (recordCount > 1) {
              String[] values = new String[recordCount];

              for (int i = 0; i < recordCount; i++) {
                // The operator condition takes each person's PRSNL_CODE, and the checker condition
                // takes PRSNL_NUM.
                values[i] = recordSet.getRecord(i).getField(itemName.equals(
                  "OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
              }

              result = values;

            } else {
              result = recordSet.getRecord(0).getField(itemName.equals(
                "OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
            }

          }

        }

        // value is set only when something was picked, and true is returned only then. Cancelling
        // the dialog leaves the condition unchanged and returns false.
        if (result != null) {
          value.value = result;
        }

        if (result != null) {
          return true;
        } else {
          return false;
        }

      }

    });
  }

}

/*
 * Shows payment orders as a list, a form and a grid of current-account detail lines, all read and
 * changed through remote stubs. prepareData fetches code tables, order types and, in supervising
 * mode, monitored account books. prepared loads them into lookup data sets and into the toolbar
 * combo that makes listEntity list one monitored unit's orders. showRowStatus enables nine
 * workflow actions from PROGRESS, SUSPENDED, CANCELLED and privileges, and each action runs
 * invokeOperation, which calls the same-named PaymentOrder method by reflection in a worker and
 * reloads the results. Column listeners resolve account numbers to ids, and PyoTypeControl holds
 * the current type's defaults.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.config.intf.PyoType;
import com.jalratro.crosslink.finance.currentaccounting.intf.PaymentOrder;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.client.CurrentAccountSelectDialog;
import com.jalratro.crosslink.finance.document.client.MonitoredAccountBookFrame;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.finance.document.intf.MonitoredAccountBook;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class PaymentOrderFrame extends MasterDetailFrame {
  /**
   * The nine action instances are the objects that showStatus and showRowStatus enable or disable,
   * and that each action's handler passes to invokeOperation. There, the runtime class of the
   * action picks the remote operation to call.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private PostAction postAction = new PostAction();

  private UnpostAction unpostAction = new UnpostAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  /**
   * One shared instance holds the settings of the payment order type last loaded. showRowStatus
   * reads it to enable the payment method and CF code combos, validateMaster reads it for the cash
   * account rule, and the type validator reads it for the PAY_MTHD and CF_CODE defaults.
   */
  private PyoTypeControl pyoTypeControl = new PyoTypeControl();

  /**
   * True only inside the type validator while it writes PAY_MTHD and CF_CODE. showRowStatus checks
   * it so that the settings just loaded for the incoming type are not replaced by those of the
   * type still stored in the row.
   */
  private boolean pyoTypeUpdating = false;

  private JdbTextField pyoNumField;

  private JLabel pyoNumLabel;

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbComboBox payMthdCombo;

  private JLabel payMthdLabel;

  private JdbLabel payValSumLabel;

  private JLabel summaryTtlLabel;

  private JPanel basicInfoPanel;

  private JdbDatePicker fsclDatePicker;

  private JLabel fsclDateLabel;

  private JdbTextField payHaNumField;

  private JdbButton payHaFindButton;

  private JLabel payHaLabel;

  private JPanel payHaPanel;

  private JLabel basicTtlLabel;

  private JdbTextField ttlPayValField;

  private JdbTextField cpdDocUnitNameField;

  private JLabel cpdDocUnitNameLabel;

  private JdbTextField cpdDocUnitCodeField;

  private JLabel cpdDocUnitCodeLabel;

  private JdbTextField cpdDocTypeField;

  private JdbTextField cpdDocNumField;

  private JLabel cpdDocNumLabel;

  private JLabel cpdDocTypeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField postTimeField;

  private JLabel postTimeLabel;

  private JPanel basicSpacerPanel;

  private JdbTextArea remarksArea;

  private JScrollPane remarksScrollPane;

  private JPanel remarksPanel;

  private JLabel cancelledLabel;

  private JLabel suspendedLabel;

  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  private JMenuItem postMenuItem;

  private JPanel footerInfoPanel;

  private JPanel footerStatusPanel;

  private JdbLabel progressDescLabel;

  private JLabel chkrLabel;

  private JdbLabel chkrNameLabel;

  private JLabel acckLabel;

  private JdbLabel acckNameLabel;

  private JLabel oprLabel;

  private JdbLabel oprNumLabel;

  private JdbLabel oprNameField;

  private JPanel summarySpacerPanel;

  private JPanel footerSpacerPanel;

  private JdbLabel footerTtlPayValLabel;

  private JLabel footerTtlLabel;

  private StorageDataSet pyoProgDataSet;

  private StorageDataSet booleanDataSet;

  private StorageDataSet pyoTypeDataSet;

  private StorageDataSet payMthdDataSet;

  private JMenuItem unpostMenuItem;

  /**
   * Current account record taken from the selection dialog. The CA_UNIT_NUM validator uses it
   * instead of a server lookup when the number matches, and then clears it, so a null here means
   * the next validation goes to the server.
   */
  private Record detailAccountRecord = null;

  private JLabel pyoTypeLabel;

  private JdbComboBox pyoTypeCombo;

  private StorageDataSet cfCodeDataSet;

  private JLabel cfCodeLabel;

  private JdbComboBox cfCodeCombo;

  private JLabel monitoredUnitLabel;

  private JComboBox monitoredUnitCombo;

  private JButton monitoredUnitButton;

  /**
   * Cash account record from the selection dialog, kept for the PAY_HA_NUM validator in the same
   * way. A null value means the next validation must fetch the account from the server.
   */
  private Record payHaRecord = null;

  /**
   * Home currency id read in prepareData. The cash account validator rejects any account whose
   * CURR_ID differs from it, and rejects every account while it is null.
   */
  private BigDecimal homeCurrencyId = null;

  /**
   * The constructor overwrites this from the FINANCE.SUPERVISING attribute. When it is false,
   * prepareData fetches no monitored books, prepared adds only the empty combo entry and the
   * toolbar selector is hidden.
   */
  private boolean supervisingMode = true;

  /**
   * Loaded once for the class from the Res bundle in this package. Only the home-currency message
   * of the cash account validator is read from it.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(PaymentOrderFrame.class.getPackage().getName() + ".Res");

  /**
   * Collects everything the window needs from the server and returns it as one array for prepared.
   * Any failed remote list throws a RemoteException instead of returning partial data.
   */
  protected Object prepareData() throws Exception {
    // The master key is the pair UNIT_ID and PYO_NUM, and rows of detailDataSet are keyed by
    // CA_ID.
    entityClass = PaymentOrder.class;

    keyColumns = new String[] {
        "UNIT_ID", "PYO_NUM"
    };

    detailKeyColumns.put(detailDataSet, new String[] {
        "CA_ID"
    });

    // Default number of days covered by the document date filter
    try {
      defaultDaysInDocFilter = Integer.valueOf(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }

    // The slot order is fixed and matches what prepared() reads: 0 boolean codes, 1 progress, 2
    // payment methods, 3 types, 4 CF codes, 5 monitored books. Slot 5 stays null when supervising
    // mode is off.
    Object[] data = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("PYO_PROG"),
        SysCodeHelper.getRecordSet("PAY_MTHD"), null,
        SysCodeHelper.getRecordSet("CF_CODE"), null
    };

    // Payment order type set
    VariantHolder dataResult = new VariantHolder();

    // A single error holder serves both remote lists, so the message thrown is the one written by
    // the call that failed.
    VariantHolder dataError = new VariantHolder();

    // The result holder must carry an empty TransientRecordSet before the call, because the server
    // fills that set rather than creating one.
    dataResult.value = new TransientRecordSet();

    PyoType pyoType = new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(PyoType.class);

    // Listing with null conditions requests every payment order type. A false return carries the
    // server's message in dataError.
    if (!pyoType.list(null, dataResult, dataError)) {
      throw new RemoteException((String) dataError.value);
    }

    // data[3] keeps a reference to this record set, which is why the monitored list below is given
    // a record set of its own.
    data[3] = dataResult.value;

    // Monitored account book set
    if (supervisingMode) {
      // Replacing the holder's value leaves the type list already stored in data[3] untouched when
      // the same holder is reused.
      dataResult.value = new TransientRecordSet();

      MonitoredAccountBook monitoredAccountBook = new RMIProxy(
          Consumer.getDefaultConsumer().getSession()).newStub(MonitoredAccountBook.class);

      if (!monitoredAccountBook.list(null, dataResult, dataError)) {
        throw new RemoteException((String) dataError.value);
      }

      data[5] = dataResult.value;
    }

    // Home currency id
    homeCurrencyId = CurrencyHelper.getHomeCurrencyId();

    // Whether the document number is editable
    PatternedCodeTable pct = new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_NUMBER_EDITABLE"));

    // Whether the order number field is editable comes from the pattern table entry for PYO.
    masterComponents.put(pyoNumField, BoolStr.getBoolean(pct.get(new String[] {
        "PYO"
    }, null)));

    // Slot 5 is filled only in supervising mode, and prepared reads it only in that mode.
    return data;
  }

  /**
   * Receives the array built by prepareData and loads the five code record sets into the lookup
   * data sets that the pick lists from initComponents read. It then rebuilds the monitored-unit
   * combo and hides the status flags.
   */
  protected void prepared(Object data) {
    Object[] dataArray = (Object[]) data;

    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) dataArray[0]);

    DataSetHelper.loadFromRecordSet(pyoProgDataSet, (RecordSet) dataArray[1]);

    DataSetHelper.loadFromRecordSet(payMthdDataSet, (RecordSet) dataArray[2]);

    DataSetHelper.loadFromRecordSet(pyoTypeDataSet, (RecordSet) dataArray[3]);

    DataSetHelper.loadFromRecordSet(cfCodeDataSet, (RecordSet) dataArray[4]);

    // Items for the monitored-unit combo. Each CodeValue pairs a unit id, as its code, with a
    // display string.
    Vector codeValueItems = new Vector();

    // The first combo entry has a null code and stands for no monitored unit. The code elsewhere
    // selects it by index 0 and treats a null code as the ordinary mode.
    codeValueItems.add(new CodeValue(null, ""));

    if (supervisingMode) {
      // Adds one item per monitored book. The code is its UNIT_ID and the text is UNIT_CODE, a
      // space and UNIT_NAME, so a book with code A01 and name Head Office shows as "A01 Head
      // Office".
      for (int i = 0; i < ((RecordSet) dataArray[5]).recordCount(); i++) {
        codeValueItems.add(new CodeValue(((RecordSet) dataArray[5]).getRecord(
            i).getField("UNIT_ID").getNumber(),
            ((RecordSet) dataArray[5]).getRecord(i).getField("UNIT_CODE")
                .getString()
                + " "
                + ((RecordSet) dataArray[5]).getRecord(i).getField("UNIT_NAME")
                    .getString()));
      }
    }

    // A new model replaces any items from an earlier load, so loading again does not add duplicate
    // entries.
    monitoredUnitCombo.setModel(new DefaultComboBoxModel(codeValueItems));

    // Starting on the empty first entry makes listEntity, and the insert defaults, take the
    // ordinary path that does not use a monitored unit.
    monitoredUnitCombo.setSelectedIndex(0);

    // Both flags stay hidden until showRowStatus shows them for a suspended or cancelled row.
    suspendedLabel.setVisible(false);

    cancelledLabel.setVisible(false);
  }

  /**
   * Lets the operator, checker and accountant conditions take their values from a personnel picker
   * instead of typed text.
   */
  protected void prepareConditions() {
    // Picker
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "OPR_NUM", "CHKR_NUM", "ACCK_NUM"
    }, new ConditionValuePickable() {
      // Fills valueHolder with one personnel number or an array of them, and reports whether
      // anything was picked. Items with any other name give false without opening a dialog.
      public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
        Object value = null;

        if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")
            || item.name.equals("ACCK_NUM")) {
          // The picker is limited to personnel of the unit in the current master row.
          RecordSet rs = SysOwnerPersonnelSelectDialog.select(
              PaymentOrderFrame.this, masterDataSet.getBigDecimal("UNIT_ID"),
              "US", null, true, true);

          if (rs != null) {
            // Several picked people give an array of numbers and one gives a single string.
            // Cancelling returns false and leaves the condition unchanged.
            if (rs.recordCount() > 1) {
              // For example, three people picked give a String array of their three PRSNL_NUM
              // values, in the order the record set returns them.
              value = new String[rs.recordCount()];

              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[]) value)[i] = rs.getRecord(i).getField("PRSNL_NUM")
                    .getString();
              }
            } else {
              value = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }

        // valueHolder is written only when something was picked, so a cancelled pick keeps the
        // previous condition value.
        if (value != null) {
          valueHolder.value = value;
        }

        return (value != null);
      }
    });
  }

  /**
   * Sets the four base-frame permissions from their privilege codes. Each check fills the extra-id
   * holder, but its contents are not read here.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder extraIdHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "PAYMENT_ORDER_VIEW",
        Global.UNKNOWN_ID, extraIdHolder);

    canInsert = SysUserPaHelper.validate(null, "PAYMENT_ORDER_ADD",
        Global.UNKNOWN_ID, extraIdHolder);

    canModify = SysUserPaHelper.validate(null, "PAYMENT_ORDER_MODIFY",
        Global.UNKNOWN_ID, extraIdHolder);

    canDelete = SysUserPaHelper.validate(null, "PAYMENT_ORDER_DELETE",
        Global.UNKNOWN_ID, extraIdHolder);
  }

  protected void showStatus() {
    super.showStatus();

    // With no rows and no new row being edited there is nothing to act on, so every workflow
    // action is turned off after the base class has updated its own state.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);

      redoAction.setEnabled(false);

      checkAction.setEnabled(false);

      uncheckAction.setEnabled(false);

      postAction.setEnabled(false);

      unpostAction.setEnabled(false);

      suspendAction.setEnabled(false);

      resumeAction.setEnabled(false);

      abolishAction.setEnabled(false);
    }

    // The monitored unit selector is locked while a row is being edited or there are unsaved
    // changes, since switching it reloads the list.
    monitoredUnitCombo.setEnabled(!masterDataSet.isEditing() && !isModified());

    monitoredUnitButton.setEnabled(!masterDataSet.isEditing() && !isModified());
  }

  // Only rows in progress PG that are neither suspended nor cancelled can be
  // modified
  protected boolean canModifyRow() {
    // Reads the flags of the current master row. BoolStr turns the stored flag strings into
    // booleans.
    String progress = masterDataSet.getString("PROGRESS");

    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));

    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // For example, a PG row that is suspended gives false, and so does every CN, CK or PS row.
    if (!progress.equals("PG") || suspended || cancelled) {
      return false;
    }

    return true;
  }

  // Only rows in progress PG or CN that are neither suspended nor cancelled
  // can be deleted
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");

    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));

    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // For example, PG and CN rows pass when they are neither suspended nor cancelled, while CK and
    // PS rows give false.
    if ((!progress.equals("PG") && !progress.equals("CN")) || suspended
        || cancelled) {
      return false;
    }

    return true;
  }

  /**
   * Refreshes the form for the current master row. It sets the suspended and cancelled labels, the
   * type settings, the enabled state of the nine workflow actions, the two type-governed combos
   * and the cash account label color.
   */
  protected void showRowStatus() {
    // The single-row branch below uses these three values of the current row.
    String progress = masterDataSet.getString("PROGRESS");

    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));

    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    suspendedLabel.setVisible(suspended);

    cancelledLabel.setVisible(cancelled);

    // Skip reloading the type settings while the type validator below is writing PAY_MTHD and
    // CF_CODE, so that pyoTypeControl keeps the values of the type being applied.
    if (!pyoTypeUpdating) {
      pyoTypeControl.load(masterDataSet.getString("PYO_TYPE"), pyoTypeDataSet);
    }

    // All flags start false, and they keep that value while the form has unsaved changes.
    boolean confirmable = false;

    boolean redoable = false;

    boolean checkable = false;

    boolean uncheckable = false;

    boolean postable = false;

    boolean unpostable = false;

    boolean suspendable = false;

    boolean resumable = false;

    boolean abolishable = false;

    // Every privilege check below fills this holder, and its contents are never read.
    VariantHolder extraIdHolder = new VariantHolder();

    // While the form has unsaved changes, all the flags stay false and every workflow action is
    // disabled.
    if (!isModified()) {
      // With more than one row selected, an action is enabled only if it applies to every one of
      // the selected rows. The loop moves the cursor onto each row with events off and
      // masterLoading set, then restores the cursor and both flags in the finally block.
      if (listTable.getSelectedRowCount() > 1) {
        // Multiple row selected
        boolean masterLoadingBefore = masterLoading;

        // masterLoading is set and data set events are turned off, so that the cursor moves
        // through the selection are treated as loading and raise no data set events.
        masterLoading = true;

        masterDataSet.enableDataSetEvents(false);

        // Display index of the current row, used in the finally block to return to it.
        int row = masterDataSet.getRow();

        try {
          // Display indexes of the selected grid rows, which are passed directly to goToRow.
          int[] selectedRows = listTable.getSelectedRows();

          confirmable = true;

          redoable = true;

          checkable = true;

          uncheckable = true;

          suspendable = true;

          resumable = true;

          abolishable = true;

          postable = true;

          unpostable = true;

          // Each flag starts true and is ANDed with this row's test. For example, if one row is PG
          // and another is CN, confirmable and redoable both end up false.
          for (int selectedRow : selectedRows) {
            // The cursor moves by display index, so the three flags read next belong to that
            // selected row.
            masterDataSet.goToRow(selectedRow);

            String rowProgress = masterDataSet.getString("PROGRESS");

            boolean rowSuspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));

            boolean rowCancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));

            // Confirm applies to PG rows, redo and check to CN rows, uncheck and post to CK rows,
            // and unpost to PS rows. All of these also require the row to be neither suspended nor
            // cancelled and the matching privilege to be granted.
            confirmable = confirmable
                && rowProgress.equals("PG")
                && !rowSuspended
                && !rowCancelled
                && SysUserPaHelper.validate(null, "PAYMENT_ORDER_CONFIRM",
                    Global.UNKNOWN_ID, extraIdHolder);

            // Redo and check share the same CN progress test and differ only in the privilege
            // code.
            redoable = redoable
                && rowProgress.equals("CN")
                && !rowSuspended
                && !rowCancelled
                && SysUserPaHelper
                    .validate(null, "PAYMENT_ORDER_REDO", Global.UNKNOWN_ID,
                        extraIdHolder);

            checkable = checkable
                && rowProgress.equals("CN")
                && !rowSuspended
                && !rowCancelled
                && SysUserPaHelper.validate(null, "PAYMENT_ORDER_CHECK",
                    Global.UNKNOWN_ID, extraIdHolder);

            // Uncheck and post, further down, share the CK progress test and differ only in the
            // privilege code.
            uncheckable = uncheckable
                && rowProgress.equals("CK")
                && !rowSuspended
                && !rowCancelled
                && SysUserPaHelper.validate(null, "PAYMENT_ORDER_UNCHECK",
                    Global.UNKNOWN_ID, extraIdHolder);

            // Suspend is allowed from any progress except PS. Resume needs the row to be
            // suspended. Abolish ignores the suspended flag but needs progress PG, CN or CK.
            suspendable = suspendable
                && !rowSuspended
                && !rowCancelled
                && !rowProgress.equals("PS")
                && SysUserPaHelper.validate(null, "PAYMENT_ORDER_SUSPEND",
                    Global.UNKNOWN_ID, extraIdHolder);

            // Resume does not test progress. A suspended row in any progress passes, as long as it
            // is not cancelled and the privilege is granted.
            resumable = resumable
                && rowSuspended
                && !rowCancelled
                && SysUserPaHelper
                    .validate(null, "PAYMENT_ORDER_RESUME", Global.UNKNOWN_ID,
                        extraIdHolder);

            // For example, a suspended CK row can still be abolished, while a PS row cannot,
            // whatever its suspended flag.
            abolishable = abolishable
                && !rowCancelled
                && (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress
                    .equals("CK"))
                && SysUserPaHelper.validate(null, "PAYMENT_ORDER_ABOLISH",
                    Global.UNKNOWN_ID, extraIdHolder);

            postable = postable
                && rowProgress.equals("CK")
                && !rowSuspended
                && !rowCancelled
                && SysUserPaHelper
                    .validate(null, "PAYMENT_ORDER_POST", Global.UNKNOWN_ID,
                        extraIdHolder);

            // PS is the only progress that allows unpost.
            unpostable = unpostable
                && rowProgress.equals("PS")
                && !rowSuspended
                && !rowCancelled
                && SysUserPaHelper.validate(null, "PAYMENT_ORDER_UNPOST",
                    Global.UNKNOWN_ID, extraIdHolder);
          }
        } finally {
          // The cursor goes back by display index to the row that was current, and then events and
          // the loading flag are restored.
          masterDataSet.goToRow(row);

          masterDataSet.enableDataSetEvents(true);

          masterLoading = masterLoadingBefore;
        }
      } else {
        // Single row selected
        confirmable = progress.equals("PG")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_CONFIRM",
                Global.UNKNOWN_ID, extraIdHolder);

        // The single-row branch applies the same rules as the loop, using the values read at the
        // top of the method.
        redoable = progress.equals("CN")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_REDO",
                Global.UNKNOWN_ID, extraIdHolder);

        checkable = progress.equals("CN")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_CHECK",
                Global.UNKNOWN_ID, extraIdHolder);

        uncheckable = progress.equals("CK")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_UNCHECK",
                Global.UNKNOWN_ID, extraIdHolder);

        suspendable = !suspended
            && !cancelled
            && !progress.equals("PS")
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_SUSPEND",
                Global.UNKNOWN_ID, extraIdHolder);

        resumable = suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_RESUME",
                Global.UNKNOWN_ID, extraIdHolder);

        abolishable = !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress
                .equals("CK"))
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_ABOLISH",
                Global.UNKNOWN_ID, extraIdHolder);

        postable = progress.equals("CK")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_POST",
                Global.UNKNOWN_ID, extraIdHolder);

        unpostable = progress.equals("PS")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null, "PAYMENT_ORDER_UNPOST",
                Global.UNKNOWN_ID, extraIdHolder);
      }
    }

    // Each action is first set to the opposite value and then to the real one, so every call
    // really changes the enabled state and a property change always fires.
    confirmAction.setEnabled(!confirmable);

    // For example, when confirmable is true, the action is first disabled and then enabled, so
    // listeners on the menu item see a change even if the action was already enabled.
    confirmAction.setEnabled(confirmable);

    redoAction.setEnabled(!redoable);

    redoAction.setEnabled(redoable);

    checkAction.setEnabled(!checkable);

    checkAction.setEnabled(checkable);

    uncheckAction.setEnabled(!uncheckable);

    uncheckAction.setEnabled(uncheckable);

    postAction.setEnabled(!postable);

    postAction.setEnabled(postable);

    unpostAction.setEnabled(!unpostable);

    unpostAction.setEnabled(unpostable);

    suspendAction.setEnabled(!suspendable);

    suspendAction.setEnabled(suspendable);

    resumeAction.setEnabled(!resumable);

    resumeAction.setEnabled(resumable);

    abolishAction.setEnabled(!abolishable);

    abolishAction.setEnabled(abolishable);

    // Payment method and CF code can be edited only when the data set allows updates and the
    // current type marks the field as alterable.
    payMthdCombo.setEnabled(masterDataSet.isEnableUpdate()
        && pyoTypeControl.payMthdAlt);

    cfCodeCombo.setEnabled(masterDataSet.isEnableUpdate()
        && pyoTypeControl.cfCodeAlt);

    // The label is highlighted only when the type requires a payment cash account, which is the
    // same condition validateMaster enforces.
    payHaLabel
        .setForeground(pyoTypeControl.payHaRequired ? SystemColor.activeCaption
            : null);
  }

  /**
   * Stays -1 unless prepareData can read a number from the DEFAULT_DAYS_IN_DOC_FILTER parameter.
   */
  private int defaultDaysInDocFilter = -1;

  /**
   * Pre-fills the document date range of a filter data set so that it ends today and spans
   * defaultDaysInDocFilter days.
   */
  protected void initializeFilter(DataSet targetDataSet) {
    // Without a positive DEFAULT_DAYS_IN_DOC_FILTER parameter, the date range is left blank. A
    // missing or unparsable value keeps the default of -1, because the exception is ignored in
    // prepareData.
    if (defaultDaysInDocFilter > 0) {
      Calendar cal = Calendar.getInstance();

      // Each bound is set only when the target data set has that column, because hasColumn returns
      // null for a missing column.
      String toDateColumnName = "DOC_DATE#TO_DATE";

      if (targetDataSet.hasColumn(toDateColumnName) != null) {
        // The same Calendar then gives the start date, so both bounds carry the current time of
        // day.
        targetDataSet.setDate(toDateColumnName, new Date(cal
            .getTimeInMillis()));
      }

      String fromDateColumnName = "DOC_DATE#FROM_DATE";

      if (targetDataSet.hasColumn(fromDateColumnName) != null) {
        // The range includes both ends: a default of 7 days moves the start date back 6 days,
        // covering today and the six days before it.
        cal.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));

        targetDataSet.setDate(fromDateColumnName, new Date(cal
            .getTimeInMillis()));
      }
    }
  }

  /**
   * Fetches the order list for the given conditions through a new PaymentOrder stub and returns
   * the filled record set.
   */
  protected Object listEntity(Object conditions) throws Exception {
    PaymentOrder paymentOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PaymentOrder.class);

    VariantHolder listResult = new VariantHolder();

    // The server fills this empty record set.
    listResult.value = new TransientRecordSet();

    VariantHolder listError = new VariantHolder();

    // A monitored unit chosen in the combo lists that unit's orders through listMonitored. The
    // empty first entry, whose code is null, uses the ordinary list.
    if (monitoredUnitCombo.getSelectedItem() != null
        && (BigDecimal) ((CodeValue) monitoredUnitCombo.getSelectedItem()).code != null) {
      // The combo item's code is the monitored unit's UNIT_ID, placed there by prepared.
      if (!paymentOrder.listMonitored((BigDecimal) ((CodeValue) monitoredUnitCombo
          .getSelectedItem()).code, conditions, listResult, listError)) {
        // A remote failure becomes an Exception that carries the server's message.
        throw new Exception((String) listError.value);
      }
    } else {
      if (!paymentOrder.list(conditions, listResult, listError)) {
        throw new Exception((String) listError.value);
      }
    }

    return listResult.value;
  }

  /**
   * Registers the current order for printing under the PYO document type, keyed by its unit and
   * number. A refusal becomes a RuntimeException with the server's message.
   */
  protected void prepareReport() {
    VariantHolder error = new VariantHolder();

    if (!DocPrintHelper.register("PYO", masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("PYO_NUM"), error)) {
      throw new RuntimeException((String) error.value);
    }
  }

  /**
   * For example, a detailIndex of "1" selects detailDataSets.get(0). A property that is not a
   * number makes Integer.parseInt throw NumberFormatException.
   */
  protected Object buildReportDataSource(String reportAlias) {
    // The report property detailIndex is 1-based, while detailDataSets is 0-based.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("PYO",
        reportAlias, "detailIndex")) - 1);
  }

  /**
   * Rejects a master row with an empty payment method, or with no payment cash account when the
   * loaded type requires one. Each error names both the column and the component to focus.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow extra)
      throws Exception {
    if (row.getString("PAY_MTHD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PAY_MTHD"), payMthdCombo);
    }

    // payHaRequired comes from the type last loaded into pyoTypeControl, which is normally the
    // row's own type through showRowStatus.
    if (pyoTypeControl.payHaRequired && row.isNull("PAY_HA_ID")) {
      throw new ColumnRequiredException(row.getColumn("PAY_HA_ID"),
          payHaNumField);
    }
  }

  /**
   * Requires a current account and a payment value on every detail line, and numbers new lines.
   */
  protected void validateDetail(DataSet detailDataSet,
      ReadWriteRow detailRow, ReadRow extra) throws Exception {
    if (detailRow.getString("CA_UNIT_NUM").length() == 0) {
      // Switch to the detail tab before throwing, so the required-field error appears where the
      // offending cell is visible.
      if (detailPane.getSelectedComponent() != detailPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }

      throw new ColumnRequiredException(detailRow.getColumn("CA_UNIT_NUM"),
          detailTable);
    }

    // Only null is rejected, so a PAY_VAL of zero passes.
    if (detailRow.isNull("PAY_VAL")) {
      if (detailPane.getSelectedComponent() != detailPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }

      throw new ColumnRequiredException(detailRow.getColumn("PAY_VAL"),
          detailTable);
    }

    // New rows, and rows with no line number, get the current maximum line number plus one. For
    // example, with MAX_LINE_NUM 3 the new line is 4. This relies on the MAX_LINE_NUM aggregate
    // column of the detail data set.
    if (detailRow.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
      detailRow.setBigDecimal("LINE_NUM", detailDataSet
          .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }

  /**
   * Runs one workflow action on the current row, or on each selected row when several are
   * selected. The worker picks and calls the remote operation and returns the results. The hook
   * then loads those results back into the matching master rows and refreshes the status.
   */
  private void invokeOperation(final Action action) {
    // The selection is captured before the worker starts, so a later change in the grid does not
    // alter which rows are processed.
    final int[] selectedRows = listTable.getSelectedRows();

    // Save the original data set internal row
    final long masterInternalRow = masterDataSet.getInternalRow();

    // This array is allocated only when more than one row is selected, and its being non-null is
    // what sends both the worker and the hook down the multi-row path. With a single selection the
    // operation runs only on the current row.
    final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
        : null;

    // work() and the hook below share selectedRows, internalRows and masterInternalRow. The hook
    // casts its result to the shape work() returns: an array of per-row entity arrays, or a single
    // entity array.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // The operation name is chosen from the runtime class of the action, so adding a new
        // action class means adding a branch here as well.
        String operationName = "";

        if (action instanceof ConfirmAction) {
          operationName = "confirm";
        } else if (action instanceof RedoAction) {
          operationName = "redo";
        } else if (action instanceof CheckAction) {
          operationName = "check";
        } else if (action instanceof UncheckAction) {
          operationName = "uncheck";
        } else if (action instanceof PostAction) {
          operationName = "post";
        } else if (action instanceof UnpostAction) {
          operationName = "unpost";
        } else if (action instanceof SuspendAction) {
          operationName = "suspend";
        } else if (action instanceof ResumeAction) {
          operationName = "resume";
        } else if (action instanceof AbolishAction) {
          operationName = "abolish";
        }

        // The remote method is looked up by the name derived above. Every operation must therefore
        // exist on PaymentOrder as name(Object, VariantHolder, VariantHolder) and return Boolean.
        // An action not listed above leaves the name empty, and getMethod then throws.
        Method operation = PaymentOrder.class.getMethod(operationName,
            new Class[] {
                Object.class, VariantHolder.class, VariantHolder.class
            });

        PaymentOrder paymentOrder = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(PaymentOrder.class);

        // The slot order matches the reflected signature: slot 0 holds the row key, slot 1 the
        // result holder and slot 2 the error holder.
        Object[] parameters = new Object[3];

        VariantHolder operationResult = new VariantHolder();

        VariantHolder operationError = new VariantHolder();

        parameters[1] = operationResult;

        parameters[2] = operationError;

        if (internalRows != null) {
          // Multiple row selected
          boolean masterLoadingBefore = masterLoading;

          masterLoading = true;

          masterDataSet.enableDataSetEvents(false);

          // results[i] will hold the entity array returned for selected row i.
          Object[] results = new Object[internalRows.length];

          try {
            // Each selected row is sent to the server as its own call. The first failure throws,
            // so rows handled before it have already been changed on the server, while their
            // results are dropped and never loaded into the grid.
            for (int i = 0; i < internalRows.length; i++) {
              // The cursor moves by display index, so buildKey below reads the key of selected row
              // i.
              masterDataSet.goToRow(selectedRows[i]);

              // Record the internal row id of each selected row while it is current, so the hook
              // can find the same record again later when it loads the result back in.
              internalRows[i] = masterDataSet.getInternalRow();

              // Each call gets a new array in the shared result holder, so the arrays already
              // stored in results are not overwritten.
              RecordSet[] entities = new RecordSet[3];

              // Only slot 0 of the entity array is pre-filled with a record set; slots 1 and 2 are
              // left null for the server call to fill.
              entities[0] = new TransientRecordSet();

              operationResult.value = entities;

              // Key
              parameters[0] = buildKey();

              // Invoke the operation
              if (!((Boolean) operation.invoke(paymentOrder, parameters))
                  .booleanValue()) {
                // A false return stops the loop with the server's message, and the finally block
                // still restores the cursor.
                throw new RemoteException((String) operationError.value);
              }

              // The holder's current value is the entity array that the server filled for this
              // row.
              results[i] = operationResult.value;
            }

            // The finally block runs before the array reaches the hook, restoring the cursor, the
            // loading flag and events.
            return results;
          } finally {
            // Put the cursor back on the master row that was current before the loop, using the
            // internal row id saved up front; a display row index may no longer point at the same
            // record once the loop has moved through the data set.
            masterDataSet.goToInternalRow(masterInternalRow);

            masterLoading = masterLoadingBefore;

            masterDataSet.enableDataSetEvents(true);
          }
        }

        // Single-row path: the operation runs once, on the current master row.
        RecordSet[] entities = new RecordSet[3];

        entities[0] = new TransientRecordSet();

        operationResult.value = entities;

        // Key
        parameters[0] = buildKey();

        // Invoke the operation
        if (!((Boolean) operation.invoke(paymentOrder, parameters))
            .booleanValue()) {
          throw new RemoteException((String) operationError.value);
        }

        // The single path returns the entity array itself, not wrapped in an outer array, which is
        // what the hook's else branch casts to.
        return operationResult.value;
      }
    });

    worker.setHook(new WireWorker.Hook() {
      // Loads the returned entities back into the rows they came from, then refreshes the status.
      public void hook(Object result) {
        // Clear the hook before doing any work, so that a later start of the same worker does not
        // run this hook a second time.
        worker.setHook(null); // One-shot hook

        if (internalRows != null) {
          // Multiple row selected
          boolean masterLoadingBefore = masterLoading;

          masterLoading = true;

          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < internalRows.length; i++) {
              // Each result is loaded into the row it was produced for, located by its internal
              // id, because results[i] lines up with internalRows[i].
              masterDataSet.goToInternalRow(internalRows[i]);

              // Each element of the outer result array is the entity array of one processed row.
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            // The cursor returns to the row that was current when the action started.
            masterDataSet.goToInternalRow(masterInternalRow);

            masterLoading = masterLoadingBefore;

            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) result);
        }

        // Refresh status only after every row has been reloaded, so the action enablement reflects
        // the new progress values.
        showStatus();
      }
    });

    // Start the worker
    worker.start();
  }

  /**
   * Reads the supervising attribute and builds the components. It then hides the monitored-unit
   * controls when the attribute is off and turns the CPD document number label into a hyperlink.
   */
  public PaymentOrderFrame() {
    supervisingMode = AttributeChecker.isEnabled("FINANCE.SUPERVISING");

    // Default size
    setBounds(0, 0, 730, 660);

    // Initialize all GUI components
    try {
      // A failure while building is printed, and the constructor carries on with whatever
      // components were created.
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack resizes the window to its components' preferred sizes after setBounds has placed it.
    pack();

    // initComponents adds the separator immediately before monitoredUnitLabel, so the component at
    // the label's index minus one is that separator.
    if (!supervisingMode) {
      // Hide the monitored account book selector and its separator
      mainToolBar
          .getComponent(mainToolBar.getComponentIndex(monitoredUnitLabel) - 1)
          .setVisible(false);

      monitoredUnitLabel.setVisible(false);

      monitoredUnitCombo.setVisible(false);

      monitoredUnitButton.setVisible(false);
    }

    // Enable the hyperlink on the CPD document number label
    UIHelper.enableHyperlink(cpdDocNumLabel, true);
  }

  /**
   * Creates the lookup data sets and defines and opens the master and detail data sets with their
   * listeners. It then lays out the form, the footers, the toolbar selector and the
   * extended-operations menu.
   */
  private void initComponents() throws Exception {
    // The lookup data sets must exist before the pick list descriptors below refer to them.
    // prepared fills their rows later.
    pyoProgDataSet = new StorageDataSet();

    booleanDataSet = new StorageDataSet();

    pyoTypeDataSet = new StorageDataSet();

    payMthdDataSet = new StorageDataSet();

    cfCodeDataSet = new StorageDataSet();

    // Each column is bound to a data model field by its TABLE.COLUMN name through setModel.
    Column column1 = new Column();

    column1.setVisible(0);
    column1.setModel("PYO.UNIT_ID");

    Column column2 = new Column();

    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_CODE");

    Column column3 = new Column();

    column3.setVisible(0);
    column3.setModel("SYS_UNIT.UNIT_NAME");

    Column column4 = new Column();

    column4.setModel("PYO.PYO_NUM");

    Column column5 = new Column();

    column5.setModel("PYO.DOC_DATE");

    Column column6 = new Column();

    column6.setModel("PYO.FSCL_DATE");

    Column column7 = new Column();

    column7.setVisible(0);

    // PYO_TYPE carries the type listener. On validate it applies the type's defaults, and on
    // change it refreshes the row status.
    column7.addColumnChangeListener(new masterDataSetPyoTypeColumnChangeListener());
    column7.setModel("PYO.PYO_TYPE");

    Column column8 = new Column();

    // The pick list copies PYO_TYPE from the chosen pyoTypeDataSet row into this row's PYO_TYPE
    // and shows its DESCRIPTION. Choosing in pyoTypeCombo therefore runs the PYO_TYPE listener.
    column8.setPickList(new PickListDescriptor(pyoTypeDataSet,
        new String[] {
            "PYO_TYPE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "PYO_TYPE"
        }, "DESCRIPTION", true));
    column8.setModel("PYO_TYPE.PYO_TYPE_DESC");

    Column column9 = new Column();

    column9.setVisible(0);
    column9.setModel("PYO.PAY_MTHD");

    Column column10 = new Column();

    // Same pattern for the payment method: the code table's CODE goes into PAY_MTHD, and
    // DESCRIPTION is shown.
    column10.setPickList(new PickListDescriptor(payMthdDataSet,
        new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "PAY_MTHD"
        }, "DESCRIPTION", true));
    column10.setModel("SYS_CODE_DESC.PAY_MTHD_DESC");

    Column column11 = new Column();

    column11.setVisible(0);
    column11.setModel("PYO.CF_CODE");

    Column column12 = new Column();

    // Same pattern for the CF code, with CODE copied into CF_CODE.
    column12.setPickList(new PickListDescriptor(cfCodeDataSet,
        new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "CF_CODE"
        }, "DESCRIPTION", true));
    column12.setModel("SYS_CODE_DESC.CF_CODE_DESC");

    Column column13 = new Column();

    column13.setVisible(0);
    column13.setModel("PYO.PAY_HA_ID");

    Column column14 = new Column();

    // PAY_HA_NUM is custom-editable. Its custom edit listener opens the cash account dialog, and
    // its change listener resolves any entered number into PAY_HA_ID.
    column14.setCustomEditable(true);

    column14.addColumnCustomEditListener(new MasterDataSetPayHaNumColumnCustomEditListener());

    column14.addColumnChangeListener(new MasterDataSetPayHaNumColumnChangeListener());
    column14.setModel("PAY_HA.PAY_HA_NUM");

    Column column15 = new Column();

    column15.setModel("PYO.TTL_PAY_VAL");

    Column column16 = new Column();

    column16.setVisible(0);
    column16.setModel("PYO.OPR_ID");

    Column column17 = new Column();

    column17.setModel("OPR.OPR_NUM");

    Column column18 = new Column();

    column18.setModel("OPR.OPR_NAME");

    Column column19 = new Column();

    column19.setModel("PYO.OP_TIME");

    Column column20 = new Column();

    column20.setVisible(0);
    column20.setModel("PYO.CHKR_ID");

    Column column21 = new Column();

    column21.setModel("CHKR.CHKR_NUM");

    Column column22 = new Column();

    column22.setModel("CHKR.CHKR_NAME");

    Column column23 = new Column();

    column23.setModel("PYO.CHK_TIME");

    Column column24 = new Column();

    column24.setVisible(0);
    column24.setModel("PYO.ACCK_ID");

    Column column25 = new Column();

    column25.setModel("ACCK.ACCK_NUM");

    Column column26 = new Column();

    column26.setModel("ACCK.ACCK_NAME");

    Column column27 = new Column();

    column27.setModel("PYO.POST_TIME");

    Column column28 = new Column();

    column28.setVisible(0);
    column28.setModel("PYO.EFFECTIVE");

    Column column29 = new Column();

    // The boolean code table serves three description columns: EFFECTIVE, SUSPENDED and CANCELLED.
    column29.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "EFFECTIVE"
        }, "DESCRIPTION", true));
    column29.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column column30 = new Column();

    column30.setVisible(0);
    column30.setModel("PYO.PROGRESS");

    Column column31 = new Column();

    // PROGRESS_DESC shows the description of the progress code, which the footer's
    // progressDescLabel displays.
    column31.setPickList(new PickListDescriptor(pyoProgDataSet,
        new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "PROGRESS"
        }, "DESCRIPTION", true));
    column31.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column column32 = new Column();

    column32.setVisible(0);
    column32.setModel("PYO.SUSPENDED");

    Column column33 = new Column();

    column33.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "SUSPENDED"
        }, "DESCRIPTION", true));
    column33.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column column34 = new Column();

    column34.setVisible(0);
    column34.setModel("PYO.CANCELLED");

    Column column35 = new Column();

    column35.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] {
            "CODE"
        }, new String[] {
            "DESCRIPTION"
        }, new String[] {
            "CANCELLED"
        }, "DESCRIPTION", true));
    column35.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column column36 = new Column();

    column36.setModel("PYO.CPD_DOC_TYPE");

    Column column37 = new Column();

    column37.setVisible(0);
    column37.setModel("PYO.CPD_DOC_UNIT_ID");

    Column column38 = new Column();

    column38.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_CODE");

    Column column39 = new Column();

    column39.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_NAME");

    Column column40 = new Column();

    column40.setModel("PYO.CPD_DOC_NUM");

    Column column41 = new Column();

    column41.setModel("PYO.REMARKS");

    Column column42 = new Column();

    // Shares the TTL_PAY_VAL model but is renamed, so the aggregate does not clash with the stored
    // TTL_PAY_VAL column.
    column42.setModel("PYO.TTL_PAY_VAL");
    column42.setColumnName("TTL_PAY_VAL_SUM");
    column42.setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
    // TTL_PAY_VAL_SUM is a sum aggregate over all master rows and is shown in the footer total.
    column42.setCalcType(2);

    // Master table
    masterDataSet.setColumns(new Column[] {
        column1, column2, column3, column4, column5, column6, column7, column8,
        column9, column10, column11, column12, column13, column14, column15,
        column16, column17, column18, column19, column20, column21, column22,
        column23, column24, column25, column26, column27, column28, column29,
        column30, column31, column32, column33, column34, column35, column36,
        column37, column38, column39, column40, column41, column42
    });

    // Load the master data set
    masterDataSet.open();

    // Add editor listener
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Detail columns: CA_ID is the detail key, and the CA_UNIT columns are filled by the
    // CA_UNIT_NUM validator.
    Column column43 = new Column();

    column43.setVisible(0);
    column43.setModel("PYO_DTL.CA_ID");

    Column column44 = new Column();

    column44.setVisible(0);
    column44.setModel("CA.CA_UNIT_ID");

    Column column45 = new Column();

    // As with PAY_HA_NUM, the custom edit listener opens the current account dialog, and the
    // change listener resolves a typed unit number.
    column45.addColumnCustomEditListener(new DetailDataSetCaUnitNumColumnCustomEditListener());

    column45.addColumnChangeListener(new DetailDataSetCaUnitNumColumnChangeListener());
    column45.setCustomEditable(true);
    column45.setModel("CA_UNIT.CA_UNIT_NUM");

    Column column46 = new Column();

    // The name is read-only in the grid and changes only through the CA_UNIT_NUM validator.
    column46.setEditable(false);
    column46.setModel("CA_UNIT.CA_UNIT_NAME");

    Column column47 = new Column();

    column47.setVisible(0);
    column47.setModel("PYO_DTL.LINE_NUM");

    Column column48 = new Column();

    column48.setModel("PYO_DTL.REMIT_DATE");

    Column column49 = new Column();

    column49.setEditable(true);
    column49.setModel("PYO_DTL.PAY_VAL");

    Column column50 = new Column();

    column50.setModel("PYO_DTL.REMARKS");

    Column column51 = new Column();

    column51.setVisible(0);
    // MAX_LINE_NUM holds the highest line number among the detail rows and is used by
    // validateDetail to number new lines.
    column51.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column51.setCalcType(2);
    column51.setWidth(6);
    // Scale 0 with precision 6 holds whole numbers of up to six digits.
    column51.setScale(0);
    column51.setPrecision(6);
    column51.setDataType(10);
    column51.setColumnName("MAX_LINE_NUM");

    Column column52 = new Column();

    // Detail total over every PAY_VAL, shown by payValSumLabel in the summary panel.
    column52.setModel("PYO_DTL.PAY_VAL");
    column52.setColumnName("PAY_VAL_SUM");
    column52.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
    column52.setCalcType(2);

    // Detail table
    detailDataSet.setColumns(new Column[] {
        column43, column44, column45, column46, column47, column48, column49,
        column50, column51, column52
    });

    // Load the detail data set
    detailDataSet.open();

    // Set the title caption
    setTitle(DataModel.getDefault().getCaption("PYO"));

    GridBagLayout panelLayout = new GridBagLayout();

    // Rows and columns of width 5 act as gutters between the label and value cells.
    panelLayout.rowHeights = new int[] {
        5, 0, 5
    };
    panelLayout.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5
    };
    detailSummaryExtendedPanel.setLayout(panelLayout);

    formFooterPanel.setLayout(new BorderLayout());

    formPane.setResizeWeight(0);

    GridBagLayout panelLayout1 = new GridBagLayout();

    // Columns 0, 3, 6 and 9 are 5-pixel gutters, leaving label and field pairs at grid columns
    // 1-2, 4-5 and 7-8, which the gridx values below use. Rows 1, 3 and 5 separate form rows 0, 2
    // and 4.
    panelLayout1.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5
    };
    panelLayout1.rowHeights = new int[] {
        0, 5, 0, 5, 0, 5
    };
    masterPanel.setLayout(panelLayout1);

    // The list pane is sized at ten table rows in each direction.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
        listTable.getRowHeight() * 10));

    GridBagLayout panelLayout2 = new GridBagLayout();

    panelLayout2.columnWidths = new int[] {
        5, 0, 0, 5
    };
    footerExtendedPanel.setLayout(panelLayout2);

    // The detail pane is sized at 25 table rows wide and 13 rows tall.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
        * 25, detailTable.getRowHeight() * 13));

    pyoNumLabel = new JLabel();

    pyoNumLabel.setText(DataModel.getDefault().getLabel("PYO.PYO_NUM"));
    masterPanel.add(pyoNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    pyoNumField = new JdbTextField();

    pyoNumField.setDataSet(masterDataSet);
    pyoNumField.setColumnName("PYO_NUM");
    // The field starts read-only. prepareData stores in masterComponents whether the order number
    // may be edited.
    pyoNumField.setEditable(false);
    pyoNumField.setColumns(8);
    masterPanel.add(pyoNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    docDateLabel = new JLabel();

    docDateLabel.setText(DataModel.getDefault().getLabel("PYO.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    docDateField = new JdbTextField();

    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    fsclDateLabel = new JLabel();

    fsclDateLabel.setText(DataModel.getDefault().getLabel("RCV.FSCL_DATE"));
    masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    fsclDatePicker = new JdbDatePicker();

    ((JTextField) fsclDatePicker.getTextEditor()).setColumns(8);
    fsclDatePicker.setDataSet(masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");
    masterPanel.add(fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    pyoTypeLabel = new JLabel();

    // Same highlight color that showRowStatus gives payHaLabel when a cash account is required.
    // The type and payment method labels use it from the start.
    pyoTypeLabel.setForeground(SystemColor.activeCaption);
    pyoTypeLabel.setText(DataModel.getDefault().getLabel("PYO.PYO_TYPE"));
    masterPanel.add(pyoTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    pyoTypeCombo = new JdbComboBox();

    pyoTypeCombo.setDataSet(masterDataSet);
    // The combo edits the lookup description column, and the pick list turns the choice into
    // PYO_TYPE.
    pyoTypeCombo.setColumnName("PYO_TYPE_DESC");
    pyoTypeCombo
        .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    masterPanel.add(pyoTypeCombo, new GridBagConstraints(2, 2, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    payMthdLabel = new JLabel();

    payMthdLabel.setForeground(SystemColor.activeCaption);
    payMthdLabel.setText(DataModel.getDefault().getLabel("PYO.PAY_MTHD"));
    masterPanel.add(payMthdLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    // Its enabled state is set in showRowStatus from the type's alterable flag.
    payMthdCombo = new JdbComboBox();

    payMthdCombo.setDataSet(masterDataSet);
    payMthdCombo.setColumnName("PAY_MTHD_DESC");
    payMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(payMthdCombo, new GridBagConstraints(5, 2, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    payHaLabel = new JLabel();

    payHaLabel.setText(DataModel.getDefault().getLabel("PAY_HA.PAY_HA_NUM"));
    masterPanel.add(payHaLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    payHaPanel = new JPanel();

    payHaPanel.setLayout(new BorderLayout());
    masterPanel.add(payHaPanel, new GridBagConstraints(8, 2, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    payHaNumField = new JdbTextField();

    payHaNumField.setColumns(15);
    payHaNumField.setDataSet(masterDataSet);
    payHaNumField.setColumnName("PAY_HA_NUM");
    // Typed numbers go through the PAY_HA_NUM validator, which fetches the account and checks its
    // currency.
    payHaNumField.setEditable(true);
    payHaPanel.add(payHaNumField);

    payHaFindButton = new JdbButton();

    // Bound to the same PAY_HA_NUM column as the field beside it.
    payHaFindButton.setDataSet(masterDataSet);
    payHaFindButton.setColumnName("PAY_HA_NUM");
    payHaFindButton.setMargin(new Insets(0, 0, 0, 0));
    payHaFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    payHaPanel.add(payHaFindButton, BorderLayout.EAST);

    cfCodeLabel = new JLabel();

    cfCodeLabel.setText(DataModel.getDefault().getLabel("HRP.CF_CODE"));
    masterPanel.add(cfCodeLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    cfCodeCombo = new JdbComboBox();

    cfCodeCombo.setDataSet(masterDataSet);
    cfCodeCombo.setColumnName("CF_CODE_DESC");
    cfCodeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(cfCodeCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    summaryTtlLabel = new JLabel();

    detailSummaryExtendedPanel.add(summaryTtlLabel, new GridBagConstraints(4,
        1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    summaryTtlLabel.setText(DataModel.getDefault().getLabel("PYO.TTL_PAY_VAL"));

    payValSumLabel = new JdbLabel();

    // Bound to the PAY_VAL_SUM aggregate of the detail data set.
    payValSumLabel.setDataSet(detailDataSet);
    payValSumLabel.setColumnName("PAY_VAL_SUM");
    detailSummaryExtendedPanel.add(payValSumLabel, new GridBagConstraints(5, 1,
        1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    basicInfoPanel = new JPanel();

    GridBagLayout panelLayout3 = new GridBagLayout();

    panelLayout3.rowHeights = new int[] {
        5, 0, 5, 0, 5, 0, 5, 0, 5
    };
    panelLayout3.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5
    };
    basicInfoPanel.setLayout(panelLayout3);

    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        basicInfoPanel, null);

    basicTtlLabel = new JLabel();

    basicTtlLabel.setText(DataModel.getDefault().getLabel("PYO.TTL_PAY_VAL"));
    basicInfoPanel.add(basicTtlLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    ttlPayValField = new JdbTextField();

    ttlPayValField.setDataSet(masterDataSet);
    ttlPayValField.setColumnName("TTL_PAY_VAL");
    ttlPayValField.setEditable(false);
    ttlPayValField.setColumns(8);
    basicInfoPanel.add(ttlPayValField, new GridBagConstraints(2, 1, 1, 1, 1.0,
        0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocUnitCodeLabel = new JLabel();

    cpdDocUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "CPD_DOC_UNIT.CPD_DOC_UNIT_CODE"));
    basicInfoPanel.add(cpdDocUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1,
        0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    // The CPD document fields are read-only and show the linked document's unit, type and number.
    cpdDocUnitCodeField = new JdbTextField();

    cpdDocUnitCodeField.setEditable(false);
    cpdDocUnitCodeField.setDataSet(masterDataSet);
    cpdDocUnitCodeField.setColumnName("CPD_DOC_UNIT_CODE");
    basicInfoPanel.add(cpdDocUnitCodeField, new GridBagConstraints(2, 3, 1, 1,
        0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocUnitNameLabel = new JLabel();

    cpdDocUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "CPD_DOC_UNIT.CPD_DOC_UNIT_NAME"));
    basicInfoPanel.add(cpdDocUnitNameLabel, new GridBagConstraints(4, 3, 1, 1,
        0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    cpdDocUnitNameField = new JdbTextField();

    cpdDocUnitNameField.setEditable(false);
    cpdDocUnitNameField.setDataSet(masterDataSet);
    cpdDocUnitNameField.setColumnName("CPD_DOC_UNIT_NAME");
    // The name spans grid columns 5 to 8 so it can use the full form width.
    basicInfoPanel.add(cpdDocUnitNameField, new GridBagConstraints(5, 3, 4, 1,
        0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocTypeLabel = new JLabel();

    cpdDocTypeLabel.setText(DataModel.getDefault().getLabel("PYO.CPD_DOC_TYPE"));
    basicInfoPanel.add(cpdDocTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0,
        0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    cpdDocTypeField = new JdbTextField();

    cpdDocTypeField.setEditable(false);
    cpdDocTypeField.setDataSet(masterDataSet);
    cpdDocTypeField.setColumnName("CPD_DOC_TYPE");
    basicInfoPanel.add(cpdDocTypeField, new GridBagConstraints(2, 5, 1, 1, 1.0,
        0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocNumLabel = new JLabel();

    cpdDocNumLabel.setText(DataModel.getDefault().getLabel("PYO.CPD_DOC_NUM"));
    basicInfoPanel.add(cpdDocNumLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
            0, 0), 0, 0));

    cpdDocNumField = new JdbTextField();

    cpdDocNumField.setEditable(false);
    cpdDocNumField.setDataSet(masterDataSet);
    cpdDocNumField.setColumnName("CPD_DOC_NUM");
    basicInfoPanel.add(cpdDocNumField, new GridBagConstraints(5, 5, 1, 1, 1.0,
        0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();

    opTimeLabel.setText(DataModel.getDefault().getLabel("PYO.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    opTimeField = new JdbTextField();

    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setColumns(10);
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();

    chkTimeLabel.setText(DataModel.getDefault().getLabel("PYO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    chkTimeField = new JdbTextField();

    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumns(10);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    postTimeLabel = new JLabel();

    postTimeLabel.setText(DataModel.getDefault().getLabel("PYO.POST_TIME"));
    basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 7, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    postTimeField = new JdbTextField();

    postTimeField.setDataSet(masterDataSet);
    postTimeField.setEditable(false);
    postTimeField.setColumns(10);
    postTimeField.setColumnName("POST_TIME");
    basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 7, 1, 1, 1.0,
        0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // The spacer in row 8 takes all the extra vertical space, which keeps the fields at the top of
    // the tab.
    basicSpacerPanel = new JPanel();

    basicInfoPanel.add(basicSpacerPanel, new GridBagConstraints(0, 8, 10, 1,
        0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();

    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PYO.REMARKS"), null,
        remarksPanel, null);

    remarksScrollPane = new JScrollPane();

    remarksPanel.add(remarksScrollPane);

    remarksArea = new JdbTextArea();

    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    // The constructor hides this separator, together with the selector, when supervising mode is
    // off.
    mainToolBar.addSeparator();

    monitoredUnitLabel = new JLabel();

    monitoredUnitLabel.setText(DataModel.getDefault().getLabel("MTRD_AB"));
    mainToolBar.add(monitoredUnitLabel);

    monitoredUnitCombo = new JComboBox();

    monitoredUnitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 10));
    // Selecting an entry changes which unit columns the list shows. listEntity and the insert
    // defaults read the selection directly.
    monitoredUnitCombo.addItemListener(new MtrdAbComboItemListener());
    mainToolBar.add(monitoredUnitCombo);

    monitoredUnitButton = new JButton();

    // The button opens the monitored account book picker and moves the combo to the chosen unit.
    monitoredUnitButton.addActionListener(new MtrdAbButtonActionListener());
    monitoredUnitButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    mainToolBar.add(monitoredUnitButton);

    confirmMenuItem = new JMenuItem();

    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction replaces the text just set with the action's name, which is built from the same
    // caption.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();

    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();

    checkMenuItem = new JMenuItem();

    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);

    uncheckMenuItem = new JMenuItem();

    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();

    postMenuItem = new JMenuItem();

    postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
    postMenuItem.setAction(postAction);
    extOpMenu.add(postMenuItem);

    unpostMenuItem = new JMenuItem();

    unpostMenuItem.setAction(unpostAction);
    // The text is set after setAction, and it matches the name that UnpostAction builds from the
    // same pattern.
    unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault()
        .getCaption("REVERSE_ACTION"), new Object[] {
        DataModel.getDefault().getCaption("POST_ACCOUNT")
    }));
    extOpMenu.add(unpostMenuItem);
    extOpMenu.addSeparator();

    suspendMenuItem = new JMenuItem();

    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);

    resumeMenuItem = new JMenuItem();

    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();

    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    footerStatusPanel = new JPanel();

    formFooterPanel.add(footerStatusPanel, BorderLayout.WEST);

    progressDescLabel = new JdbLabel();

    footerStatusPanel.add(progressDescLabel);
    // Shows the description of the current row's progress code.
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    suspendedLabel = new JLabel();

    // The red flags stay hidden until showRowStatus shows them for a suspended or cancelled row.
    suspendedLabel.setForeground(SystemColor.RED);
    footerStatusPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    cancelledLabel = new JLabel();

    cancelledLabel.setForeground(SystemColor.RED);
    footerStatusPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    footerInfoPanel = new JPanel();

    GridBagLayout panelLayout4 = new GridBagLayout();

    panelLayout4.rowHeights = new int[] {
        5, 0, 5
    };
    panelLayout4.columnWidths = new int[] {
        5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5
    };
    footerInfoPanel.setLayout(panelLayout4);

    formFooterPanel.add(footerInfoPanel, BorderLayout.EAST);

    oprLabel = new JLabel();

    footerInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumLabel = new JdbLabel();

    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    footerInfoPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    oprNameField = new JdbLabel();

    footerInfoPanel.add(oprNameField, new GridBagConstraints(4, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    oprNameField.setDataSet(masterDataSet);
    oprNameField.setColumnName("OPR_NAME");

    chkrLabel = new JLabel();

    footerInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // Kept in a local variable, since nothing else refers to it. The same holds for acckNumLabel
    // below.
    JdbLabel chkrNumLabel = new JdbLabel();

    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    footerInfoPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    chkrNameLabel = new JdbLabel();

    footerInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    acckLabel = new JLabel();

    footerInfoPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

    JdbLabel acckNumLabel = new JdbLabel();

    acckNumLabel.setDataSet(masterDataSet);
    acckNumLabel.setColumnName("ACCK_NUM");
    footerInfoPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    acckNameLabel = new JdbLabel();

    footerInfoPanel.add(acckNameLabel, new GridBagConstraints(14, 1, 1, 1, 0,
        0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    acckNameLabel.setDataSet(masterDataSet);
    acckNameLabel.setColumnName("ACCK_NAME");

    summarySpacerPanel = new JPanel();

    detailSummaryExtendedPanel.add(summarySpacerPanel, new GridBagConstraints(
        8, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerTtlLabel = new JLabel();

    footerTtlLabel.setText(DataModel.getDefault().getLabel("PYO.TTL_PAY_VAL"));
    footerExtendedPanel.add(footerTtlLabel, new GridBagConstraints(1, 0, 1, 1,
        0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    footerTtlPayValLabel = new JdbLabel();

    // "0" is shown until the binding supplies the TTL_PAY_VAL_SUM value.
    footerTtlPayValLabel.setText("0");
    footerTtlPayValLabel.setDataSet(masterDataSet);
    footerTtlPayValLabel.setColumnName("TTL_PAY_VAL_SUM");
    footerExtendedPanel.add(footerTtlPayValLabel, new GridBagConstraints(2, 0,
        1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    footerSpacerPanel = new JPanel();

    // The spacer has weight 1, so it takes the spare width and keeps the total at the left.
    footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0, 1,
        1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Each action class exists so that invokeOperation can pick the remote operation from its
   * runtime class.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // The field holds the only ConfirmAction this frame creates, which is the one bound to the
      // menu item.
      invokeOperation(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      invokeOperation(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      invokeOperation(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      invokeOperation(uncheckAction);
    }
  }

  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      invokeOperation(postAction);
    }
  }

  private class UnpostAction extends AbstractAction {
    UnpostAction() {
      // The name fills the REVERSE_ACTION pattern with the POST_ACCOUNT caption as its argument,
      // matching the menu text.
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"), new Object[] {
          DataModel.getDefault().getCaption("POST_ACCOUNT")
      }), null);
    }

    public void actionPerformed(ActionEvent ae) {
      invokeOperation(unpostAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      invokeOperation(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      invokeOperation(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // Abolish asks for confirmation first. Any answer except Yes, including closing the dialog,
      // leaves the order untouched.
      if (JOptionPane.showConfirmDialog(PaymentOrderFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"), new Object[] {
              DataModel.getDefault().getCaption("PYO")
          }), getTitle(), javax.swing.JOptionPane.YES_NO_OPTION,
          javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION) {
        return;
      }

      invokeOperation(abolishAction);
    }
  }

  /**
   * Opens the cash account dialog when PAY_HA_NUM is custom-edited.
   */
  private class MasterDataSetPayHaNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * A pick is cached in payHaRecord and its HA_NUM is returned as the new value, so the change
     * listener can take the account from the cache instead of the server.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = CashAccountSelectDialog.select(PaymentOrderFrame.this,
          null, false, true);

      if (rs != null) {
        // Only the first record of the dialog's result is used.
        payHaRecord = rs.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(payHaRecord.getField("HA_NUM").getString());

        return value;
      }

      // Returns null when the dialog gives nothing.
      return null;
    }
  }

  /**
   * Resolves the typed or picked cash account number into PAY_HA_ID and PAY_HA_NUM, and enforces
   * the home-currency rule.
   */
  private class MasterDataSetPayHaNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * An empty number clears both the id and the number. Otherwise the account is fetched from the
     * server unless the record already picked in the dialog has the same number.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      // Empty input is stored as an assigned null, and both the id and number columns are cleared.
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("PAY_HA_ID");

        dataSet.setAssignedNull("PAY_HA_NUM");
      } else {
        // For example, typing a number other than the cached pick, or typing with no pick cached,
        // fetches the account from the server.
        if (payHaRecord == null
            || !payHaRecord.getField("HA_NUM").getString().equals(
                value.getString())) {
          CashAccount cashAccount = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(CashAccount.class);

          VariantHolder extra = new VariantHolder();

          extra.value = new TransientRecordSet();

          VariantHolder error = new VariantHolder();

          try {
            // Load the cash account
            BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");

            String haNum = value.getString();

            // The account is looked up by the row's UNIT_ID and the typed number, and the first
            // returned record is used.
            if (!cashAccount.get(new Object[] {
                unitId, haNum
            }, extra, error)) {
              throw new Exception((String) error.value);
            }

            payHaRecord = ((RecordSet) extra.value).getRecord(0);
          } catch (Exception e) {
            // Any lookup failure becomes a data-aware error tied to the column and to the number
            // field.
            throw new DataAwareException(1004,
                e.getMessage(), column, payHaNumField);
          }
        }

        // The currency check below runs on both the cached and the fetched account.
        BigDecimal payHaCurrId = payHaRecord.getField("CURR_ID").getNumber();

        // The payment cash account must be in the home currency. When the home currency id could
        // not be determined, every account is rejected.
        if (homeCurrencyId == null
            || payHaCurrId.compareTo(homeCurrencyId) != 0) {
          throw new DataAwareException(1004, resourceBundle
              .getString("MSG_HA_MUST_BE_OF_HOME_CURRENCY"), column,
              payHaNumField);
        }

        // Update the cash account id and number
        dataSet.setBigDecimal("PAY_HA_ID", payHaRecord.getField("HA_ID")
            .getNumber());

        dataSet.setString("PAY_HA_NUM", payHaRecord.getField("HA_NUM")
            .getString());

        // The cached record is cleared after use, so the next validation will not take a stale
        // dialog pick for the typed value.
        payHaRecord = null;
      }
    }
  }

  /**
   * Opens the current account dialog when CA_UNIT_NUM is custom-edited in the detail grid.
   */
  private class DetailDataSetCaUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * The dialog is scoped to the master row's unit. The first pick is cached in
     * detailAccountRecord and its CA_UNIT_NUM is returned.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = CurrentAccountSelectDialog.select(PaymentOrderFrame.this,
          masterDataSet.getBigDecimal("UNIT_ID"), boundTree, false, true);

      if (rs != null) {
        detailAccountRecord = rs.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value
            .setString(detailAccountRecord.getField("CA_UNIT_NUM").getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Resolves the typed or picked unit number of a detail line into its current account and fills
   * the four account columns.
   */
  private class DetailDataSetCaUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * The same pattern is used for the detail account. An empty value clears all four account
     * columns; otherwise the unit is resolved by its number and its current account is looked up,
     * unless the dialog pick already matches.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("CA_ID");

        dataSet.setAssignedNull("CA_UNIT_ID");

        dataSet.setAssignedNull("CA_UNIT_NUM");

        dataSet.setAssignedNull("CA_UNIT_NAME");
      } else {
        if (detailAccountRecord == null
            || !detailAccountRecord.getField("CA_UNIT_NUM").getString().equals(
                value.getString())) {
          // Load the current account
          VariantHolder extra = new VariantHolder();

          extra.value = new TransientRecordSet();

          VariantHolder error = new VariantHolder();

          try {
            // First look up the current account unit by its number
            BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");

            String caUnitNum = value.toString();

            // The typed number is first resolved to a unit, passing the master row's UNIT_ID.
            if (!SysUnitHelper.get(unitId, caUnitNum, null, true,
                PaymentOrderFrame.this, extra, error)) {
              throw new Exception((String) error.value);
            }

            RecordSet rs = (RecordSet) extra.value;

            // Replace the input value with the number of the first unit
            // found
            value.setString(rs.getRecord(0).getField("UNIT_NUM").getString());

            if (rs.recordCount() > 0
                && !rs.getRecord(0).getField("UNIT_ID").isNull()) {
              BigDecimal caUnitId = rs.getRecord(0).getField("UNIT_ID")
                  .getNumber();

              // Reuse the previous holder
              extra.value = new TransientRecordSet();

              // Reset the error
              error.value = "";

              // The current account that links the order's unit to the resolved unit is then
              // fetched with getByUnit.
              CurrentAccount currentAccount = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).newStub(CurrentAccount.class);

              if (!currentAccount.getByUnit(unitId, caUnitId, null, extra,
                  error)) {
                throw new Exception((String) error.value);
              }

              // The first returned account becomes the record whose fields are copied into the row
              // below.
              detailAccountRecord = ((RecordSet) extra.value).getRecord(0);
            } else {
              // A unit without an id is raised as an exception with no message, which the catch
              // block then wraps.
              throw new RuntimeException();
            }
          } catch (Exception e) {
            // Every failure, including the unit without an id, becomes a data-aware error tied to
            // the column and the detail table.
            throw new DataAwareException(1004, e
                .getMessage(), column, detailTable);
          }
        }

        // Update the current account id
        dataSet.setBigDecimal("CA_ID", detailAccountRecord.getField("CA_ID")
            .getNumber());

        // Update the current account unit id
        dataSet.setBigDecimal("CA_UNIT_ID", detailAccountRecord.getField(
            "CA_UNIT_ID").getNumber());

        // Update the current account unit number
        dataSet.setString("CA_UNIT_NUM", detailAccountRecord.getField(
            "CA_UNIT_NUM").getString());

        // Update the current account unit name
        dataSet.setString("CA_UNIT_NAME", detailAccountRecord.getField(
            "CA_UNIT_NAME").getString());

        // Clear the dialog pick so it is not reused for a later row.
        detailAccountRecord = null;
      }
    }
  }

  /**
   * Fills defaults when the master data set inserts a row.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    // Defaults the unit and the payment order type of a new row
    public void inserted(DataSet dataSet) {
      // A new row takes its unit from the selected monitored unit; otherwise it uses the owner
      // from the session environment. When only one payment order type exists it is preset, which
      // triggers the type validator and its defaults.
      if (monitoredUnitCombo.getSelectedItem() != null
          && (BigDecimal) ((CodeValue) monitoredUnitCombo.getSelectedItem()).code != null) {
        // The unit id is the combo code that prepared set from the monitored book's UNIT_ID.
        dataSet.setBigDecimal("UNIT_ID", (BigDecimal) ((CodeValue) monitoredUnitCombo
            .getSelectedItem()).code);

        dataSet.setString("UNIT_CODE",
            (String) ((CodeValue) monitoredUnitCombo.getSelectedItem()).value);
      } else {
        // Without a monitored unit, the owner id, code and name come from the default consumer's
        // environment.
        dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
            .getDefaultConsumer().getEnv("OWNER_ID"));

        dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
            .getEnv("OWNER_CODE"));

        dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
            .getEnv("OWNER_NAME"));
      }

      // With exactly one type row, the pyoTypeDataSet cursor can only be on it, so getString reads
      // that type.
      if (pyoTypeDataSet.rowCount() == 1) {
        dataSet.setString("PYO_TYPE", pyoTypeDataSet.getString("PYO_TYPE"));
      }
    }
  }

  /**
   * Listener on PYO_TYPE that keeps the type-governed fields and the row status in step with the
   * chosen type.
   */
  private class masterDataSetPyoTypeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Runs after PYO_TYPE is stored. showRowStatus then reloads pyoTypeControl from the row and
     * updates the combos and labels.
     */
    public void changed(DataSet data, Column column, Variant value) {
      showRowStatus();
    }

    /**
     * Apply the type's defaults while the new value is still being validated, so PAY_MTHD and
     * CF_CODE change together with PYO_TYPE. The flag is reset in the finally block even when a
     * set fails.
     */
    public void validate(DataSet data, Column column, Variant value)
        throws Exception, DataSetException {
      // Loads the settings of the incoming value, not the one still in the row. For example,
      // switching from type A to type B writes B's PAY_MTHD and CF_CODE.
      pyoTypeControl.load(value.getString(), pyoTypeDataSet);

      pyoTypeUpdating = true;

      try {
        data.setString("PAY_MTHD", pyoTypeControl.payMthd);

        data.setString("CF_CODE", pyoTypeControl.cfCode);
      } finally {
        pyoTypeUpdating = false;
      }
    }
  }

  /**
   * Switches the list between the ordinary view and the view of a monitored unit.
   */
  private class MtrdAbComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      // A change fires a DESELECTED event for the old item and a SELECTED event for the new one.
      // Only the latter is handled, so the work runs once per change.
      if (ie.getStateChange() != ItemEvent.SELECTED) {
        return;
      }

      // The table is detached while column visibility changes and then re-attached, so it rebuilds
      // its columns. The unit code and name columns are shown only for a monitored unit.
      listTable.setDataSet(null);

      if (monitoredUnitCombo.getSelectedItem() != null
          && ((CodeValue) monitoredUnitCombo.getSelectedItem()).code != null) {
        masterDataSet.getColumn("UNIT_CODE").setVisible(1);

        masterDataSet.getColumn("UNIT_NAME").setVisible(1);
      } else {
        masterDataSet.getColumn("UNIT_CODE").setVisible(0);

        masterDataSet.getColumn("UNIT_NAME").setVisible(0);
      }

      listTable.setDataSet(masterDataSet);

      // Refreshes the enabled state of the actions and the selector after the switch.
      showStatus();
    }
  }

  /**
   * Lets the user choose a monitored book in a picker instead of scrolling the combo.
   */
  private class MtrdAbButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      RecordSet mtrdAb;

      // A new MonitoredAccountBookFrame serves as the picker, and a null result means nothing was
      // chosen.
      if ((mtrdAb = new MonitoredAccountBookFrame().select(
          PaymentOrderFrame.this, null, false)) != null) {
        int index = 0;

        // Get unit id
        BigDecimal unitId = mtrdAb.getRecord(0).getField("UNIT_ID").getNumber();

        // Select corresponding monitored account book
        for (int i = 0; i < monitoredUnitCombo.getItemCount(); i++) {
          // Entry 0 has a null code and is skipped. Ids are compared with compareTo, so values
          // that differ only in scale, such as 5 and 5.0, still match.
          if (((CodeValue) monitoredUnitCombo.getItemAt(i)).code != null
              && ((BigDecimal) ((CodeValue) monitoredUnitCombo.getItemAt(i)).code)
                  .compareTo(unitId) == 0) {
            index = i;

            break;
          }
        }

        // When the picked unit is not in the combo, index stays 0 and the selection falls back to
        // no monitored unit.
        monitoredUnitCombo.setSelectedIndex(index);
      } else {
        // Closing the picker without a choice resets the combo to no monitored unit.
        monitoredUnitCombo.setSelectedIndex(0);
      }
    }
  }

  // Settings of a payment order type
  class PyoTypeControl {

    // The payment order type
    String pyoType;

    // The default payment method
    String payMthd = null;

    // Whether the payment method may be altered
    boolean payMthdAlt = false;

    // The default CF code
    String cfCode = null;

    // Whether the CF code may be altered
    boolean cfCodeAlt = false;

    // Whether a payment cash account is required
    boolean payHaRequired = false;

    /**
     * All settings keep their defaults until load is called.
     */
    public PyoTypeControl() {
    }

    /**
     * Every setting is reset before the lookup, so a type that is not found in the data set, or a
     * null type, leaves no defaults, nothing alterable and no cash account required.
     */
    public void load(String pyoTypeA, DataSet pyoTypeDataSet) {
      this.pyoType = pyoTypeA;

      this.payMthd = null;

      this.payMthdAlt = false;

      this.cfCode = null;

      this.cfCodeAlt = false;

      this.payHaRequired = false;

      // A one-column DataRow serves as the search key for locate.
      DataRow row = new DataRow(pyoTypeDataSet, new String[] {
          "PYO_TYPE"
      });

      row.setString("PYO_TYPE", pyoTypeA);

      // Locate the first matching type
      if (pyoTypeDataSet.locate(row, 32)) {
        // locate moved the pyoTypeDataSet cursor onto the match, so these reads come from that
        // row.
        this.payMthd = pyoTypeDataSet.getString("PAY_MTHD");

        this.payMthdAlt = BoolStr.getBoolean(pyoTypeDataSet
            .getString("PAY_MTHD_ALT"));

        this.cfCode = pyoTypeDataSet.getString("CF_CODE");

        this.cfCodeAlt = BoolStr.getBoolean(pyoTypeDataSet
            .getString("CF_CODE_ALT"));

        this.payHaRequired = BoolStr.getBoolean(pyoTypeDataSet
            .getString("PAY_HA_REQD"));
      }
    }
  }
}

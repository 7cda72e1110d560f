/*
 * Drives a Swing master-detail form for stock cost adjustment bills. It shows a bill list and
 * header with totals, people and times, plus detail lines that set a new unit cost per product
 * class, and it offers eight workflow actions. prepareData fetches code sets, cost groups and
 * parameters, and prepared loads that array into the pick-list data sets. showRowStatus enables
 * each action from the selected rows' PROGRESS, SUSPENDED and CANCELLED values and the user's
 * privileges. runBillAction's worker calls the remote bill method matching the action for one row
 * or every selected row, and its hook loads the returned entities back into those rows; in the
 * detail grid, the custom-edit and change listeners pass the chosen class record between them
 * through selectedProdClsRecord.
 */
package com.jalratro.crosslink.finance.costing.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.costing.intf.StockCostAdjustmentBill;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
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
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Fills in the MasterDetailFrame hooks for one document type, CAB: data preparation, filters,
 * privileges, row status, validation, reports and the extra bill actions on the extOpMenu.
 */
public class StockCostAdjustmentBillFrame extends MasterDetailFrame {
  /**
   * Each bill action takes its caption from the DataModel, and its actionPerformed passes its own
   * field to runBillAction, whose worker matches the action's class to the server method to call.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // The field passed here is the single ConfirmAction instance built below, so runBillAction's
      // instanceof test maps it to confirm.
      runBillAction(confirmAction);
    }
  }
  /**
   * Maps to the server's redo method; showRowStatus enables it only for a bill in CN.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      runBillAction(redoAction);
    }
  }
  /**
   * Maps to the server's check method; like redo, it needs the bill in CN.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      runBillAction(checkAction);
    }
  }
  /**
   * Maps to the server's uncheck method, enabled only for a bill in CK.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      runBillAction(uncheckAction);
    }
  }
  /**
   * Captioned POST_ACCOUNT and mapped to the server's post method; it is the only action whose
   * call gets a second record set for returned detail data.
   */
  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      runBillAction(postAction);
    }
  }
  /**
   * One instance of each action exists, and it is shared by its menu item through setAction, so
   * the setEnabled calls in showStatus and showRowStatus also enable or disable the matching menu
   * item.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private PostAction postAction = new PostAction();

  /**
   * Maps to the server's suspend method; it is offered for any bill not yet suspended or cancelled
   * and not in PS.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      runBillAction(suspendAction);
    }
  }
  /**
   * Maps to the server's resume method, offered only for a suspended bill that is not cancelled.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      runBillAction(resumeAction);
    }
  }
  /**
   * The only action that asks before running, because abolishing cancels the bill.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // The prompt fills the CAB caption into the MSG_ABOLISH_OBJECT_PROMPT pattern; any answer
      // other than yes, including closing the dialog, returns without calling the server.
      if (JOptionPane.showConfirmDialog(StockCostAdjustmentBillFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("CAB")),
          StockCostAdjustmentBillFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        return;
      // Confirmed abolish then runs through the same worker path as the other actions.
      runBillAction(abolishAction);
    }
  }
  /**
   * These field initializers run before the constructor body, so the actions already exist when
   * initComponents binds them to menu items.
   */
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();

  /**
   * Swing components built in initComponents; most are bound to a master or detail column and show
   * its current row's value.
   */
  private JdbTextField cabNumField;
  private JLabel cabNumLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbLabel qtySumLabel;
  private JLabel detailTtlQtyLabel;
  private JPanel basicInfoPanel;
  private JdbDatePicker fsclDatePicker;
  private JLabel fsclDateLabel;
  private JLabel basicTtlQtyLabel;
  private JdbTextField basicTtlQtyField;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField postTimeField;
  private JLabel postTimeLabel;
  private JPanel basicFillerPanel;
  private JdbTextArea remarksArea;
  private JPanel footerFillerPanel;
  private JdbLabel footerTtlMargSumLabel;
  private JLabel footerTtlMargLabel;
  private JdbLabel footerTtlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  /**
   * The red suspended and cancelled labels are hidden in prepared and then shown or hidden per row
   * by showRowStatus.
   */
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  /**
   * Menu items that initComponents adds to extOpMenu, each driven by its action.
   */
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem postMenuItem;
  /**
   * Footer panels: oprPanel on the right holds the operator, checker and accounting checker, and
   * progressPanel on the left holds the progress text and the two red labels.
   */
  private JPanel oprPanel;
  private JPanel progressPanel;
  private JdbLabel progressDescLabel;
  private JLabel chkrCaptionLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprCaptionLabel;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JLabel acckCaptionLabel;
  private JdbLabel acckNameLabel;
  private JPanel detailSummaryFillerPanel;

  /**
   * Lookup sets for the pick lists, created empty in initComponents and filled in prepared.
   */
  private StorageDataSet progressDataSet;
  /**
   * Holds the BOOLEAN code set and is shared by the EFFECTIVE_DESC, SUSPENDED_DESC and
   * CANCELLED_DESC pick lists.
   */
  private StorageDataSet effectiveDataSet;
  private JLabel detailTtlMargLabel;
  private JdbLabel detailMargSumLabel;
  private JLabel basicTtlMargLabel;
  private JdbTextField basicTtlMargField;

  /**
   * Opens the class picker for the code cell and keeps the first picked record, so the change
   * listener can use it without a second lookup. Cancelling returns null and leaves the cell
   * unchanged.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Runs when the user asks to pick a code in the PROD_CLS_CODE cell; the Variant it returns
     * becomes the proposed new cell value, and a null return makes no change.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;
      if ((rs = ProductClassSelectDialog.select(
          StockCostAdjustmentBillFrame.this,
          null,
          false,
          false)) == null)
        return null;
      // Storing the record here lets the change listener's validate skip its server lookup,
      // because the field is no longer null when validate runs.
      selectedProdClsRecord = rs.getRecord(0);
      // Variant type 16 is the string variant the code column is expected to hold.
      Variant modifiedCode = new Variant(16);
      // Only the class code is returned to the cell, and the ID and name are filled later from the
      // stored record.
      modifiedCode.setString(selectedProdClsRecord.getField("PROD_CLS_CODE").getString());
      return modifiedCode;
    }
  }

  /**
   * Resolves a typed or picked product class code into PROD_CLS_ID, PROD_NAME and the extended
   * class columns of the current detail row.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Runs for every change to PROD_CLS_CODE, whether it came from the picker or from typing; an
     * exception here rejects the new value.
     */
    public void validate(DataSet dataSet, Column column, Variant modifiedCode)
        throws Exception {
      String code = modifiedCode.getString();
      // An empty code clears the row's class columns instead of looking one up.
      if (code.length() == 0) {
        // The row's name, ID and extended columns are cleared together, so a blank code never
        // leaves values from an earlier class behind.
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        DocProductClassColumnsExtender.clearExtendedColumnValues(prodClsFormula,
            (StorageDataSet)dataSet);
      }
      else {
        // A null record means no dialog pick came before this validation, so the code is looked up
        // on the server; a lookup failure is raised as a validation error and the edit is
        // rejected.
        if (selectedProdClsRecord == null) {
          /// <i>意味着客户在单元格中直接录入（或粘贴）了代码，但未做选择。</i>
          VariantHolder recordSetsHolder = new VariantHolder(),
              errMsgHolder = new VariantHolder();

          // Only the first slot gets a record set, and the lookup helper fills it; the second slot
          // stays null.
          RecordSet[] recordSets = new RecordSet[2];
          recordSets[0] = new TransientRecordSet();
          recordSetsHolder.value = recordSets;

          // The helper reports failure by returning false and putting its text into errMsgHolder,
          // which becomes the exception message seen by the user.
          if (!ProductClassHelper.get(code, true, StockCostAdjustmentBillFrame.this,
              recordSetsHolder, errMsgHolder))
            throw new Exception((String)errMsgHolder.value);

          // The first record of the first returned set is taken as the class matching the typed
          // code.
          selectedProdClsRecord = ((RecordSet[])recordSetsHolder.value)[0].getRecord(0);
          // The entered code is replaced with the stored class code, so what is kept always
          // matches the record found.
          modifiedCode.setString(selectedProdClsRecord.getField("PROD_CLS_CODE").getString());
        }


        try {
          // The ID and name are written first, and the extended columns are filled next from the
          // same record using the formula read in prepareData.
          dataSet.setBigDecimal("PROD_CLS_ID", selectedProdClsRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_NAME", selectedProdClsRecord.getField("PROD_NAME").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(prodClsFormula,
              (StorageDataSet)dataSet, selectedProdClsRecord);
        } finally {
          // The picked record is cleared in finally, so a stale pick can never be used by the next
          // code edit, even when filling the row throws.
          selectedProdClsRecord = null;
        }
      }
    }
  }

  /**
   * Handoff between the two PROD_CLS_CODE listeners: customEdit or the server lookup sets it, and
   * validate clears it in its finally block.
   */
  private Record selectedProdClsRecord = null;
  /**
   * cadTypeDataSet holds the CAD_TYPE codes and costGrpDataSet the cost groups; both feed master
   * pick lists.
   */
  private StorageDataSet cadTypeDataSet;
  private StorageDataSet costGrpDataSet;
  private JLabel cadTypeLabel;
  private JdbComboBox cadTypeCombo;
  private JLabel costGrpLabel;
  private JdbComboBox costGrpCombo;
  /**
   * The CAB product class column formula, read in prepareData and used to extend, fill and clear
   * the detail set's class columns.
   */
  private String prodClsFormula;
  /**
   * Day count for the default document date filter; it stays -1 unless the parameter parses, and
   * initializeFilter sets dates only when it is above 0.
   */
  private int defaultDaysInDocFilter = -1;

  /**
   * Builds the form and sets the master insert default; the data sets and components exist once
   * initComponents returns.
   */
  public StockCostAdjustmentBillFrame() {
    // pack at the end resizes the frame to its preferred size, so only the 0,0 origin from these
    // bounds is sure to remain.
    setBounds(0, 0, 730, 660);
    try {
      // A failure while building the form is printed and the constructor goes on, so the insert
      // listener and pack still run.
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Every new master row starts in the global cost group.
    masterDataSet.addEditListener(new EditAdapter() {
      public void inserted(DataSet ds) {
        // Every inserted master row starts with COST_GRP_ID set, and the cost group combo then
        // shows that group's name if the cost group set contains it.
        ds.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);
      }
    });

    pack();
  }

  /**
   * Sets the entity type and key columns and gathers the lookup data for prepared; its array is
   * read by index there.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = StockCostAdjustmentBill.class;
    // UNIT_ID and CAB_NUM together identify a bill; the same pair is used when prepareReport
    // registers the bill for printing.
    this.keyColumns = new String[] {
        "UNIT_ID", "CAB_NUM"
    };
    // Rows of the main detail set are identified by PROD_CLS_ID.
    detailKeyColumns.put(detailDataSet, new String[] {"PROD_CLS_ID"});

    // A missing or non-numeric parameter keeps the value at -1, which turns off the default date
    // range in initializeFilter.
    try {
      // For example, a parameter of "7" gives 7, and initializeFilter then sets a seven-day range
      // ending today.
      defaultDaysInDocFilter = new Integer(
          SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
      // ignore
    }

    // The order of this array is a contract with prepared(): 0 boolean codes, 1 progress codes, 2
    // adjustment types, 3 cost groups.
    Object result = new RecordSet[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("CAB_PROG"),
        SysCodeHelper.getRecordSet("CAD_TYPE"),
        CostGroupHelper.getRecordSet(),
    };

    // Whether the bill number field can be edited is looked up per document type CAB from a
    // patterned parameter table.
    masterComponents.put(cabNumField,
        BoolStr.getBoolean(
          new PatternedCodeTable(
              SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).
              get(new String[] {"CAB"}, null)));
    // The formula is needed both by prepared, which adds the extended columns, and by the detail
    // change listener, which fills them.
    prodClsFormula = DocProductClassColumnsExtender.getFormula("CAB");

    // The array goes back to the framework unchanged; prepared unpacks it by position.
    return result;
  }

  protected void prepared(Object results) {
    // Index 2 holds the adjustment types and index 3 the cost groups, so the swapped load order
    // below still puts each set in the right place.
    Object[] resultArray = (Object[])results;
    // BOOLEAN codes feed the EFFECTIVE, SUSPENDED and CANCELLED pick lists at once.
    DataSetHelper.loadFromRecordSet(effectiveDataSet, (RecordSet)resultArray[0]);
    // The progress codes give the PROGRESS_DESC text shown in the footer and in the list.
    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet)resultArray[1]);
    DataSetHelper.loadFromRecordSet(costGrpDataSet, (RecordSet)resultArray[3]);
    DataSetHelper.loadFromRecordSet(cadTypeDataSet, (RecordSet)resultArray[2]);

    // Both red labels start hidden, and showRowStatus makes them visible for a suspended or
    // cancelled row.
    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);

    // The extended product class columns are added to the detail set after setup, using the
    // formula read in prepareData.
    DocProductClassColumnsExtender.extend(
        prodClsFormula,
        detailDataSet, null,
        null);
  }

  /**
   * Binds one personnel picker to the operator, checker and accounting checker filters; a multiple
   * selection gives a String array, a single selection a plain String.
   */
  protected void prepareConditions() {
    // A single picker is bound to all three personnel filters, and the name check inside pick
    // keeps it from opening for any other condition item.
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[]{"OPR_NUM", "CHKR_NUM", "ACCK_NUM"},
        new ConditionValuePickable() {
          public boolean pick(ConditionItem conditionItem,
              VariantHolder<Object> valueHolder) {
            // value stays null when the dialog is cancelled or the condition name is not one of
            // the three.
            Object value = null;
            RecordSet rs = null;
            if ((conditionItem.name.equals("OPR_NUM") ||
                conditionItem.name.equals("CHKR_NUM") ||
                conditionItem.name.equals("ACCK_NUM")) &&
                (rs = SysOwnerPersonnelSelectDialog.select(
                StockCostAdjustmentBillFrame.this,
                (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                "US", null, true, true)) != null) {
              // For example, picking three people gives a String array of three PRSNL_NUM values,
              // and picking one gives a single String.
              if (rs.recordCount() > 1) {
                value = new String[rs.recordCount()];
                for (int i = 0; i < rs.recordCount(); i++)
                  ((String[])value)[i] = rs.getRecord(i).
                      getField("PRSNL_NUM").getString();
              } else {
                value = rs.getRecord(0).
                    getField("PRSNL_NUM").getString();
              }
            }
            // Cancelling the dialog leaves the existing filter value untouched and reports that
            // nothing was picked.
            if (value != null)
              valueHolder.value = value;
            // The return value tells the condition editor whether a new value was stored in
            // valueHolder.
            return value != null;
          }
    });
  }

  /**
   * Table-level rights are checked against UNKNOWN_ID, so they do not depend on any one record.
   */
  protected void checkPrivileges() throws Exception {
    // The same message holder is passed to all four checks, so it ends up holding whatever the
    // last check wrote; only the four booleans are kept.
    VariantHolder privilegeMessageHolder = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                    "STOCK_COST_ADJUSTMENT_BILL_VIEW",
                                    Global.UNKNOWN_ID,
                                    privilegeMessageHolder);
    canInsert = SysUserPaHelper.validate(null, "STOCK_COST_ADJUSTMENT_BILL_ADD",
                                      Global.UNKNOWN_ID,
                                      privilegeMessageHolder);
    canModify = SysUserPaHelper.validate(null,
                                      "STOCK_COST_ADJUSTMENT_BILL_MODIFY",
                                      Global.UNKNOWN_ID,
                                      privilegeMessageHolder);
    canDelete = SysUserPaHelper.validate(null,
                                      "STOCK_COST_ADJUSTMENT_BILL_DELETE",
                                      Global.UNKNOWN_ID,
                                      privilegeMessageHolder);
  }

  @Override
  protected void showStatus() {
    // The base status update runs first, so the disabling below is applied after whatever it set.
    super.showStatus();
    // When the list is empty and no new row is being edited, there is no current bill, so every
    // bill action is disabled after the base status update.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      // Every action is turned off here, so none stays enabled from the last bill shown before the
      // list became empty.
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      postAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }
  /**
   * Only a bill still in PG that is neither suspended nor cancelled can be edited.
   */
  protected boolean canModifyRow() {
    // A new row must have PROGRESS set, since equals is called on the string read here.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    return progress.equals("PG") && !suspended && !cancelled;
  }

  /**
   * Deletion is also allowed in CN, one step later than editing, under the same suspended and
   * cancelled limits.
   */
  protected boolean canDeleteRow() {
    // Unlike canModifyRow, a bill in CN passes here; a suspended or cancelled bill fails both
    // checks.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    return (progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled;
  }

  /**
   * Computes, for the current row or every selected row, which of the eight actions are allowed,
   * and shows or hides the red suspended and cancelled labels for the current row.
   */
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // authOtfcId is never changed from UNKNOWN_ID in this method, so every privilege check below
    // is table-level, as in checkPrivileges.
    BigDecimal authOtfcId = Global.UNKNOWN_ID;

    // The labels follow the current row even when several rows are selected and the flags come
    // from the whole selection.
    this.suspendedLabel.setVisible(suspended);
    this.cancelledLabel.setVisible(cancelled);
    // All flags start false, which is what keeps every action disabled while the row is modified.
    boolean canConfirm = false, canRedo = false, canCheck = false,
            canUncheck = false, canPost = false, canSuspend = false,
            canResume = false, canAbolish = false;
    VariantHolder privilegeMessageHolder = new VariantHolder();

    // While the row has unsaved edits, every bill action stays disabled, because all flags keep
    // their false defaults.
    if (!isModified()) {
      // With several rows selected, an action is enabled only when every selected row allows it;
      // each flag starts true and is ANDed per row.
      if (listTable.getSelectedRowCount() > 1) {
        // Events are turned off and masterLoading is set while the cursor walks the selection, so
        // moving rows does not fire row-change handling or recurse into this method.
        boolean masterLoading0 = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        // The current view position is saved so the finally block can return to it after the
        // cursor walks the selection.
        int row = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          // Starting at true makes each flag the AND over all selected rows.
          canConfirm = canRedo = canCheck = canUncheck = canSuspend
              = canResume = canAbolish = canPost = true;
          // For example, with one bill in PG and one in CN selected, canConfirm stays true on the
          // PG row and turns false on the CN row, canCheck turns false on the PG row, while
          // canAbolish and canSuspend can stay true for both.
          for (int selectedRow : selectedRows) {
            // listTable's selected indexes are used as master row positions, so the list view and
            // masterDataSet must list rows in the same order.
            masterDataSet.goToRow(selectedRow);
            authOtfcId = Global.UNKNOWN_ID;
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            // The progress codes used below form a chain: PG allows confirm, CN allows redo or
            // check, CK allows uncheck or post, and PS blocks suspend. None of these apply to a
            // suspended or cancelled bill, except resume, which needs suspended.
            canConfirm = canConfirm && progress.equals("PG") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null,
                    "STOCK_COST_ADJUSTMENT_BILL_CONFIRM",
                    authOtfcId,
                    privilegeMessageHolder);
            // Because && short-circuits, once a flag is false, its privilege check is skipped for
            // every later row.
            canRedo = canRedo && progress.equals("CN") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null,
                    "STOCK_COST_ADJUSTMENT_BILL_REDO",
                    authOtfcId,
                    privilegeMessageHolder);
            // Check needs the same state as redo, so when one is available because of state alone,
            // the other is too.
            canCheck = canCheck && progress.equals("CN") && !suspended &&
                !cancelled && SysUserPaHelper.validate(
                    null,
                    "STOCK_COST_ADJUSTMENT_BILL_CHECK",
                    authOtfcId,
                    privilegeMessageHolder);
            canUncheck = canUncheck && progress.equals("CK") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null,
                    "STOCK_COST_ADJUSTMENT_BILL_UNCHECK",
                    authOtfcId,
                    privilegeMessageHolder);
            // Post needs the same CK state as uncheck; only the privilege can tell them apart.
            canPost = canPost && progress.equals("CK") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null,
                    "STOCK_COST_ADJUSTMENT_BILL_POST",
                    authOtfcId,
                    privilegeMessageHolder);
            // Suspend is not tied to one progress code; it is blocked only in PS and on a bill
            // already suspended or cancelled.
            canSuspend = canSuspend && !suspended &&
                          !cancelled && !progress.equals("PS") &&
                          SysUserPaHelper.validate(
                          null,
                          "STOCK_COST_ADJUSTMENT_BILL_SUSPEND",
                          authOtfcId,
                          privilegeMessageHolder);
            // Resume ignores progress and needs a suspended bill that is not cancelled.
            canResume = canResume && suspended && !cancelled &&
                        SysUserPaHelper.validate(
                        null,
                        "STOCK_COST_ADJUSTMENT_BILL_RESUME",
                        authOtfcId,
                        privilegeMessageHolder);
            // Abolish ignores the suspended flag, so a suspended bill in PG, CN or CK can still be
            // abolished.
            canAbolish = canAbolish &&
                !cancelled &&
                (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
                SysUserPaHelper.validate(
                    null,
                    "STOCK_COST_ADJUSTMENT_BILL_ABOLISH",
                    authOtfcId,
                    privilegeMessageHolder);
          }
        } finally {
          // The original row is restored in finally, so even a failed privilege check leaves the
          // cursor where the user put it.
          masterDataSet.goToRow(row);
          // Events are turned back on only after the cursor has returned, so listeners see just
          // the original row.
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading0;
        }
      } else {
        // The single-row branch uses the progress and flags read at the top of the method, from
        // the current row.
        authOtfcId = Global.UNKNOWN_ID;
        // The state rules here match the batch branch row for row; only the AND across the
        // selection is missing.
        canConfirm = (progress.equals("PG") && !suspended &&
            !cancelled) &&
            SysUserPaHelper.validate(
                null,
                "STOCK_COST_ADJUSTMENT_BILL_CONFIRM",
                authOtfcId,
                privilegeMessageHolder);
        canRedo = (progress.equals("CN") && !suspended &&
            !cancelled) &&
            SysUserPaHelper.validate(
                null,
                "STOCK_COST_ADJUSTMENT_BILL_REDO",
                authOtfcId,
                privilegeMessageHolder);
        canCheck = (progress.equals("CN") && !suspended &&
            !cancelled) &&
            SysUserPaHelper.validate(
                null,
                "STOCK_COST_ADJUSTMENT_BILL_CHECK",
                authOtfcId,
                privilegeMessageHolder);
        canUncheck = (progress.equals("CK") && !suspended &&
            !cancelled) &&
            SysUserPaHelper.validate(
                null,
                "STOCK_COST_ADJUSTMENT_BILL_UNCHECK",
                authOtfcId,
                privilegeMessageHolder);
        canPost = (progress.equals("CK") && !suspended &&
            !cancelled) &&
            SysUserPaHelper.validate(
                null,
                "STOCK_COST_ADJUSTMENT_BILL_POST",
                Global.UNKNOWN_ID,
                privilegeMessageHolder);
        // For example, a bill in CK that is not suspended can be suspended, while a bill in PS
        // cannot.
        canSuspend = (!suspended && !cancelled && !progress.equals("PS")) &&
            SysUserPaHelper.validate(
            null,
            "STOCK_COST_ADJUSTMENT_BILL_SUSPEND",
            authOtfcId,
            privilegeMessageHolder);
        canResume = (suspended && !cancelled) &&
            SysUserPaHelper.validate(
            null,
            "STOCK_COST_ADJUSTMENT_BILL_RESUME",
            authOtfcId,
            privilegeMessageHolder);
        canAbolish = !cancelled &&
            (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
            SysUserPaHelper.validate(
                null,
                "STOCK_COST_ADJUSTMENT_BILL_ABOLISH",
                authOtfcId,
                privilegeMessageHolder);
      }
    }

    // Each action is set to the opposite value and then to the target, so setEnabled always fires
    // a property change and bound menu items refresh even when the value was already equal.
    confirmAction.setEnabled(!canConfirm);
    // The property change events from these calls update every menu item bound through setAction.
    confirmAction.setEnabled(canConfirm);
    redoAction.setEnabled(!canRedo);
    redoAction.setEnabled(canRedo);
    checkAction.setEnabled(!canCheck);
    checkAction.setEnabled(canCheck);
    uncheckAction.setEnabled(!canUncheck);
    uncheckAction.setEnabled(canUncheck);
    postAction.setEnabled(!canPost);
    postAction.setEnabled(canPost);
    suspendAction.setEnabled(!canSuspend);
    suspendAction.setEnabled(canSuspend);
    resumeAction.setEnabled(!canResume);
    resumeAction.setEnabled(canResume);
    abolishAction.setEnabled(!canAbolish);
    abolishAction.setEnabled(canAbolish);
  }

  @Override
  protected void initializeFilter(DataSet filterDataSet) {
    // The range includes today. For example, with 7 days and today the 10th, TO is the 10th and
    // FROM is the 4th.
    if (defaultDaysInDocFilter > 0) {
      // The calendar holds the current moment, so the dates set below keep today's time of day in
      // their millisecond value.
      Calendar calendar = Calendar.getInstance();
      String columnName;
      // The filter columns are named after DOC_DATE with #TO_DATE and #FROM_DATE suffixes; each is
      // set only if the filter data set has that column.
      columnName = "DOC_DATE#TO_DATE";
      // TO is set before the calendar is moved back, because the same Calendar instance is then
      // shifted to compute FROM.
      if (filterDataSet.hasColumn(columnName) != null)
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      columnName = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(columnName) != null) {
        // For example, with a value of 1 the calendar moves back 0 days, so FROM and TO are both
        // today.
        calendar.add(Calendar.DATE,
            /*“defaultDaysInDocFilter”包含了当天。*/-(defaultDaysInDocFilter - 1));
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * The current bill is registered for printing, and a failed registration stops the report with
   * the server's message.
   */
  protected void prepareReport() {
    VariantHolder errMsgHolder = new VariantHolder();
    // The bill is registered under document type CAB with its UNIT_ID and CAB_NUM key from the
    // current master row.
    if (!DocPrintHelper.register("CAB", masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("CAB_NUM"), errMsgHolder))
      throw new RuntimeException((String)errMsgHolder.value);
  }

  /**
   * The report property detailIndex is 1-based, so 1 selects the first detail data set.
   */
  protected Object buildReportDataSource(String reportName) {
    // A missing or non-numeric detailIndex property makes parseInt throw, which stops the report.
    return detailDataSets.get(Integer.parseInt(
            ReportBuilder.getProperty("CAB", reportName, "detailIndex")) - 1);
  }

  /**
   * No header rule is checked on the client; master rows are saved as edited.
   */
  protected void validateMaster(ReadWriteRow masterValues,
      ReadRow oldRow) throws Exception {
  }

  protected void validateDetail(DataSet detailDataSet,
      ReadWriteRow detailValues, ReadRow oldRow) throws Exception {
    // Only the main detail set is checked; the tab is switched first so the required-field error
    // can point at a visible cell.
    if (detailDataSet == this.detailDataSet) {
      // The class code is checked first, so a row missing both values reports the code cell.
      if (detailValues.getString("PROD_CLS_CODE").trim().length() == 0) {
        if (detailPane.getSelectedComponent() != this.detailPanel)
          detailPane.setSelectedComponent(this.detailPanel);
        // The exception names the column and the detail table, so the error can be shown against
        // that cell.
        throw new ColumnRequiredException(detailValues.getColumn("PROD_CLS_CODE"),
            detailTable);
      }
      // Only the current unit cost is required, because ORG_UNIT_COST, QTY and MARG are read-only
      // in the grid.
      if (detailValues.isNull("CUR_UNIT_COST")) {
        if (detailPane.getSelectedComponent() != this.detailPanel)
          detailPane.setSelectedComponent(this.detailPanel);
        throw new ColumnRequiredException(detailValues.getColumn("CUR_UNIT_COST"),
            detailTable);
      }
      // New rows get the largest existing LINE_NUM plus one; with lines 1, 2 and 5 present, the
      // next is 6. This relies on the MAX_LINE_NUM aggregate column.
      if (detailValues.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
        detailValues.setBigDecimal("LINE_NUM",
            detailDataSet.getBigDecimal("MAX_LINE_NUM").add(
            BigDecimal.ONE));
    }
  }

  /**
   * Puts a worker and a hook on the frame's shared worker and starts it; the worker calls the
   * server and the hook loads the results into the master rows.
   */
  private void runBillAction(final Action billAction) {
    // The selection is read when the action fires, so rows selected later do not change which
    // bills are processed.
    final int[] selectedRows = listTable.getSelectedRows();
    // The current internal row is captured before the worker starts, so the cursor can be restored
    // no matter which rows the batch visits.
    final long internalRow = masterDataSet.getInternalRow();
    // A batch array is created only when more than one row is selected; null marks the single-row
    // path in both the worker and the hook.
    final long[] internalRows = (selectedRows.length > 1) ?
        new long[selectedRows.length] : null;

    worker.setWorker(new WireWorker.Worker() {
      // The bill interface method is chosen by name through reflection, so each action subclass
      // must map to a method taking (Object, VariantHolder, VariantHolder) and returning Boolean;
      // an unmatched action leaves the name empty and getMethod throws NoSuchMethodException.
      public Object work() throws Throwable {
        // The error holder is shared by every row of a batch, so its text always comes from the
        // call that failed.
        VariantHolder errMsgHolder = new VariantHolder(),
            recordSetsHolder = new VariantHolder();
        // The name stays empty only for an action type not listed here.
        String method = "";

        if (billAction instanceof ConfirmAction)
          method = "confirm";
        else if (billAction instanceof RedoAction)
          method = "redo";
        else if (billAction instanceof CheckAction)
          method = "check";
        else if (billAction instanceof UncheckAction)
          method = "uncheck";
        else if (billAction instanceof PostAction) {
          // Post prepares two empty record sets here; both the batch and the single-row branches
          // below replace the holder value before the call, and give post its second record set
          // there, so the detail lines whose costs post rewrites come back too.
          recordSetsHolder.value = new RecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              };
          method = "post";
        }
        else if (billAction instanceof SuspendAction)
          method = "suspend";
        else if (billAction instanceof ResumeAction)
          method = "resume";
        else if (billAction instanceof AbolishAction)
          method = "abolish";

        // The lookup is by name and exact parameter types, so the bill interface must declare each
        // method with (Object, VariantHolder, VariantHolder).
        Method invoker = StockCostAdjustmentBill.class.getMethod(method,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});

        // A new remote stub is made for each action run from the default consumer's session.
        StockCostAdjustmentBill bill =
            new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).
                newStub(StockCostAdjustmentBill.class);

        // internalRows is non-null only for a selection of two or more rows, which decides the
        // batch path here and in the hook.
        if (internalRows != null) {
          // As in showRowStatus, masterLoading is raised and events are turned off, so walking the
          // rows for server calls fires no row-change handling.
          boolean masterLoading0 = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          // results keeps one returned RecordSet array per selected row, in selection order.
          Object[] results = new Object[internalRows.length];
          try {
            // Rows are visited by view position and their internal row ids are stored, so the hook
            // can return to the same records by identity after the server results come back.
            for (int i = 0; i < internalRows.length; i++) {
              // buildKey runs after this move, with the cursor on the row just reached, so each
              // call gets that row's key.
              masterDataSet.goToRow(selectedRows[i]);
              internalRows[i] = masterDataSet.getInternalRow();
              // Each call gets its own fresh holder array, because the server fills
              // recordSetsHolder in place and results[i] must keep the arrays from earlier rows.
              RecordSet[] recordSets = new RecordSet[2];
              recordSets[0] = new TransientRecordSet();
              if (billAction instanceof PostAction)
                recordSets[1] = new TransientRecordSet();
              // The holder is reset for each row, because the earlier row's array is already
              // stored in results.
              recordSetsHolder.value = recordSets;
              // The first failing row stops the batch by throwing, which means rows before it are
              // already processed on the server while no result from this batch is loaded into the
              // view.
              if (!((Boolean)invoker.invoke(bill, new Object[] {buildKey(), recordSetsHolder, errMsgHolder})).
                  booleanValue())
                throw new RemoteException((String)errMsgHolder.value);
              // The array the server filled for this row is kept for the hook.
              results[i] = recordSetsHolder.value;
            }
            // The returned value is an Object array of RecordSet arrays, which the hook casts back
            // element by element.
            return results;
          } finally {
            // The cursor goes back to the row that was current before the action, by internal id,
            // because view positions can shift once rows reload.
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = masterLoading0;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // The single-row path builds the same holder array as one batch step and uses the
          // current row's key.
          RecordSet[] recordSets = new RecordSet[2];
          recordSets[0] = new TransientRecordSet();
          if (billAction instanceof PostAction)
            recordSets[1] = new TransientRecordSet();
          recordSetsHolder.value = recordSets;
          if (!((Boolean)invoker.invoke(bill, new Object[] {buildKey(), recordSetsHolder, errMsgHolder})).
              booleanValue())
            throw new RemoteException((String)errMsgHolder.value);
          // Here the hook receives a bare RecordSet array rather than an array of them.
          return recordSetsHolder.value;
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      // The cast on results depends on the same null test of internalRows the worker used.
      public void hook(Object results) {
        // The hook removes itself first, so a later worker run on this frame does not replay this
        // action's reload.
        worker.setHook(null);
        if (internalRows != null) {
          boolean masterLoading0 = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              // loadEntity is called with the cursor on the row that produced this result, found
              // again by its internal id.
              masterDataSet.goToInternalRow(internalRows[i]);
              // Each returned entity is loaded into the row it came from; results[i] lines up with
              // internalRows[i] only because both loops walk selectedRows in the same order.
              loadEntity((RecordSet[])((Object[])results)[i]);
            }
          } finally {
            // The cursor goes back to the row that was current when the action fired.
            masterDataSet.goToInternalRow(internalRow);
            masterLoading = masterLoading0;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity((RecordSet[])results);
        // Action availability is refreshed after the reload, since progress, suspended and
        // cancelled may all have changed.
        showStatus();
      }
    });
    // Nothing is sent before start; the worker and hook set above are used by this run.
    worker.start();
  }

  /**
   * Builds the lookup sets, the master and detail columns and the whole layout; the lookup sets
   * stay empty until prepared fills them.
   */
  private void initComponents() throws Exception {
    effectiveDataSet = new StorageDataSet();
    cadTypeDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    costGrpDataSet = new StorageDataSet();

    // Each Column gets a model string of table and column, and the ID and code columns are given
    // setVisible(0).
    Column UNIT_ID__ = new Column();
    UNIT_ID__.setVisible(0);
    UNIT_ID__.setModel("CAB.UNIT_ID");
    Column UNIT_CODE__ = new Column();
    UNIT_CODE__.setVisible(0);
    UNIT_CODE__.setModel("SYS_UNIT.UNIT_CODE");
    Column UNIT_NAME__ = new Column();
    UNIT_NAME__.setVisible(0);
    UNIT_NAME__.setModel("SYS_UNIT.UNIT_NAME");
    Column CAB_NUM__ = new Column();
    CAB_NUM__.setModel("CAB.CAB_NUM");
    Column DOC_DATE__ = new Column();
    DOC_DATE__.setModel("CAB.DOC_DATE");
    Column FSCL_DATE__ = new Column();
    FSCL_DATE__.setModel("CAB.FSCL_DATE");
    Column CAD_TYPE__ = new Column();
    CAD_TYPE__.setVisible(0);
    CAD_TYPE__.setModel("CAB.CAD_TYPE");
    Column CAD_TYPE_DESC__ = new Column();
    // The description column is a lookup: it shows DESCRIPTION from the row of cadTypeDataSet
    // whose CODE equals CAD_TYPE, and picking a description writes that CODE into CAD_TYPE.
    CAD_TYPE_DESC__.setPickList(
        new PickListDescriptor(cadTypeDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"CAD_TYPE"},
            "DESCRIPTION",
            true));
    CAD_TYPE_DESC__.setModel("SYS_CODE_DESC.CAD_TYPE_DESC");
    Column COST_GRP_ID__ = new Column();
    COST_GRP_ID__.setModel("CAB.COST_GRP_ID");
    Column COST_GRP_NAME__ = new Column();
    COST_GRP_NAME__.setModel("COST_GRP.COST_GRP_NAME");
    // Picking a cost group name copies its COST_GRP_ID into the master row; this is the column
    // behind costGrpCombo.
    COST_GRP_NAME__.setPickList(
        new PickListDescriptor(costGrpDataSet,
            new String[] {"COST_GRP_ID"},
            new String[] {"COST_GRP_NAME"},
            new String[] {"COST_GRP_ID"},
            "COST_GRP_NAME",
            true));
    // TTL_QTY and TTL_MARG are shown on the basic info tab in read-only fields and summed into the
    // list footer.
    Column TTL_QTY__ = new Column();
    TTL_QTY__.setModel("CAB.TTL_QTY");
    Column TTL_MARG__ = new Column();
    TTL_MARG__.setModel("CAB.TTL_MARG");
    Column OPR_ID__ = new Column();
    OPR_ID__.setVisible(0);
    OPR_ID__.setModel("CAB.OPR_ID");
    Column OPR_NUM__ = new Column();
    OPR_NUM__.setModel("OPR.OPR_NUM");
    Column OPR_NAME__ = new Column();
    OPR_NAME__.setModel("OPR.OPR_NAME");
    Column OP_TIME__ = new Column();
    OP_TIME__.setModel("CAB.OP_TIME");
    Column CHKR_ID__ = new Column();
    CHKR_ID__.setVisible(0);
    CHKR_ID__.setModel("CAB.CHKR_ID");
    Column CHKR_NUM__ = new Column();
    CHKR_NUM__.setModel("CHKR.CHKR_NUM");
    Column CHKR_NAME__ = new Column();
    CHKR_NAME__.setModel("CHKR.CHKR_NAME");
    Column CHK_TIME__ = new Column();
    CHK_TIME__.setModel("CAB.CHK_TIME");
    Column ACCK_ID__ = new Column();
    ACCK_ID__.setVisible(0);
    ACCK_ID__.setModel("CAB.ACCK_ID");
    Column ACCK_NUM__ = new Column();
    ACCK_NUM__.setModel("ACCK.ACCK_NUM");
    Column ACCK_NAME__ = new Column();
    ACCK_NAME__.setModel("ACCK.ACCK_NAME");
    Column POST_TIME__ = new Column();
    POST_TIME__.setModel("CAB.POST_TIME");
    // EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED each keep a code column paired with a _DESC
    // column for display.
    Column EFFECTIVE__ = new Column();
    EFFECTIVE__.setVisible(0);
    EFFECTIVE__.setModel("CAB.EFFECTIVE");
    Column EFFECTIVE_DESC__ = new Column();
    EFFECTIVE_DESC__.setPickList(
        new PickListDescriptor(effectiveDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"EFFECTIVE"},
            "DESCRIPTION",
            true));
    EFFECTIVE_DESC__.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    // PROGRESS holds the codes that canModifyRow, canDeleteRow and showRowStatus compare against.
    Column PROGRESS__ = new Column();
    PROGRESS__.setVisible(0);
    PROGRESS__.setModel("CAB.PROGRESS");
    Column PROGRESS_DESC__ = new Column();
    PROGRESS_DESC__.setPickList(
        new PickListDescriptor(progressDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"PROGRESS"},
            "DESCRIPTION",
            true));
    PROGRESS_DESC__.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column SUSPENDED__ = new Column();
    SUSPENDED__.setVisible(0);
    SUSPENDED__.setModel("CAB.SUSPENDED");
    // SUSPENDED and CANCELLED use the BOOLEAN code set for their descriptions, just like
    // EFFECTIVE.
    Column SUSPENDED_DESC__ = new Column();
    SUSPENDED_DESC__.setPickList(
        new PickListDescriptor(effectiveDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"SUSPENDED"},
            "DESCRIPTION",
            true));
    SUSPENDED_DESC__.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column CANCELLED__ = new Column();
    CANCELLED__.setVisible(0);
    CANCELLED__.setModel("CAB.CANCELLED");
    Column CANCELLED_DESC__ = new Column();
    CANCELLED_DESC__.setPickList(
        new PickListDescriptor(effectiveDataSet,
            new String[] {"CODE"},
            new String[] {"DESCRIPTION"},
            new String[] {"CANCELLED"},
            "DESCRIPTION",
            true));
    CANCELLED_DESC__.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column REMARKS__ = new Column();
    REMARKS__.setModel("CAB.REMARKS");

    // TTL_QTY_SUM and TTL_MARG_SUM are aggregates over all loaded master rows, shown in the list
    // footer.
    Column TTL_QTY_SUM__ = new Column();
    // A null grouping makes the sum run over every loaded master row; for example, bills with
    // TTL_QTY 10 and 5 give TTL_QTY_SUM 15.
    TTL_QTY_SUM__.setModel("CAB.TTL_QTY");
    TTL_QTY_SUM__.setColumnName("TTL_QTY_SUM");
    TTL_QTY_SUM__.setAgg(
      new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    TTL_QTY_SUM__.setCalcType(2);

    Column TTL_MARG_SUM__ = new Column();
    TTL_MARG_SUM__.setModel("CAB.TTL_MARG");
    TTL_MARG_SUM__.setColumnName("TTL_MARG_SUM");
    TTL_MARG_SUM__.setAgg(
      new AggDescriptor(null, "TTL_MARG", new SumAggOperator()));
    TTL_MARG_SUM__.setCalcType(2);

    // The column list must include PROGRESS, SUSPENDED and CANCELLED, because showRowStatus and
    // the row checks read them by name.
    masterDataSet.setColumns(new Column[] {UNIT_ID__, UNIT_CODE__, UNIT_NAME__,
                             CAB_NUM__, DOC_DATE__, FSCL_DATE__, CAD_TYPE__,
                             CAD_TYPE_DESC__, COST_GRP_ID__, COST_GRP_NAME__, TTL_QTY__,
                             TTL_MARG__, OPR_ID__, OPR_NUM__, OPR_NAME__,
                             OP_TIME__, CHKR_ID__, CHKR_NUM__, CHKR_NAME__,
                             CHK_TIME__, ACCK_ID__, ACCK_NUM__, ACCK_NAME__,
                             POST_TIME__, EFFECTIVE__, EFFECTIVE_DESC__,
                             PROGRESS__, PROGRESS_DESC__, SUSPENDED__,
                             SUSPENDED_DESC__, CANCELLED__, CANCELLED_DESC__,
                             REMARKS__, TTL_QTY_SUM__, TTL_MARG_SUM__});
    // The master set is opened before the detail columns are built and before any component is
    // bound to it.
    masterDataSet.open();
    // This local copy shadows the field for the layout code below; both refer to the same data
    // set.
    StorageDataSet masterDataSet = this.masterDataSet;
    Column PROD_CLS_ID__ = new Column();
    PROD_CLS_ID__.setVisible(0);
    PROD_CLS_ID__.setModel("CAB_DTL.PROD_CLS_ID");
    Column PROD_CLS_CODE__ = new Column();
    // Being custom-editable lets the cell call the custom edit listener to open the class picker,
    // while typed codes still go through the change listener.
    PROD_CLS_CODE__.setCustomEditable(true);
    PROD_CLS_CODE__.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    PROD_CLS_CODE__.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    PROD_CLS_CODE__.setModel("PROD_CLS.PROD_CLS_CODE");
    Column PROD_NAME__ = new Column();
    // PROD_NAME is read-only and is written only by the code change listener.
    PROD_NAME__.setEditable(false);
    PROD_NAME__.setModel("PROD_CLS.PROD_NAME");
    // ORG_UNIT_COST, QTY and MARG are read-only too, so in the grid the user edits the class code,
    // CUR_UNIT_COST and REMARKS.
    Column ORG_UNIT_COST__ = new Column();
    ORG_UNIT_COST__.setEditable(false);
    ORG_UNIT_COST__.setModel("CAB_DTL.ORG_UNIT_COST");
    Column CUR_UNIT_COST__ = new Column();
    CUR_UNIT_COST__.setModel("CAB_DTL.CUR_UNIT_COST");
    Column QTY__ = new Column();
    QTY__.setEditable(false);
    QTY__.setModel("CAB_DTL.QTY");
    Column MARG__ = new Column();
    MARG__.setEditable(false);
    MARG__.setModel("CAB_DTL.MARG");
    // LINE_NUM is never typed; validateDetail assigns it from MAX_LINE_NUM.
    Column LINE_NUM__ = new Column();
    LINE_NUM__.setVisible(0);
    LINE_NUM__.setModel("CAB_DTL.LINE_NUM");
    Column REMARKS__detail = new Column();
    REMARKS__detail.setModel("CAB_DTL.REMARKS");
    // MAX_LINE_NUM is a hidden whole-number aggregate with scale 0 and precision 6, read by
    // validateDetail to number new lines.
    Column MAX_LINE_NUM__ = new Column();
    MAX_LINE_NUM__.setVisible(0);
    // The maximum runs over every row of the detail set, so each new line is numbered after the
    // highest line in the set.
    MAX_LINE_NUM__.setAgg(
      new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    MAX_LINE_NUM__.setCalcType(2);
    MAX_LINE_NUM__.setScale(0);
    MAX_LINE_NUM__.setPrecision(6);
    MAX_LINE_NUM__.setDataType(10);
    MAX_LINE_NUM__.setColumnName("MAX_LINE_NUM");
    // QTY_SUM and MARG_SUM total the detail lines and appear in the detail summary labels.
    Column QTY_SUM__ = new Column();
    QTY_SUM__.setModel("CAB_DTL.QTY");
    QTY_SUM__.setColumnName("QTY_SUM");
    QTY_SUM__.setAgg(
      new AggDescriptor(null, "QTY", new SumAggOperator()));
    QTY_SUM__.setCalcType(2);
    Column MARG_SUM__ = new Column();
    MARG_SUM__.setModel("CAB_DTL.MARG");
    MARG_SUM__.setColumnName("MARG_SUM");
    MARG_SUM__.setAgg(
      new AggDescriptor(null, "MARG", new SumAggOperator()));
    MARG_SUM__.setCalcType(2);

    // prepared later adds the extended product class columns to this set, after it is opened here.
    detailDataSet.setColumns(new Column[] {PROD_CLS_ID__,
                             PROD_CLS_CODE__, PROD_NAME__,
                             ORG_UNIT_COST__, CUR_UNIT_COST__,
                             QTY__, MARG__,
                             LINE_NUM__,
                             REMARKS__detail,
                             MAX_LINE_NUM__,
                             QTY_SUM__, MARG_SUM__,
    });
    detailDataSet.open();
    // The title uses the same CAB caption that the abolish prompt uses.
    this.setTitle(DataModel.getDefault().getCaption("CAB"));
    GridBagLayout detailSummaryLayout = new GridBagLayout();
    detailSummaryLayout.rowHeights = new int[] {5, 0, 5};
    // Columns 0, 3, 6, 9 and 12 are 5-pixel gaps, leaving label and value pairs at 1-2, 4-5, 7-8
    // and 10-11.
    detailSummaryLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);
    GridBagLayout masterLayout = new GridBagLayout();
    // The master panel has three label and field pairs per row, at columns 1-2, 4-5 and 7-8, and
    // row 1 is a 5-pixel gap between rows 0 and 2.
    masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterLayout.rowHeights = new int[] {0, 5, 0, 5};
    masterPanel.setLayout(masterLayout);
    // The list pane asks for a square of ten row heights on each side.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                                                 listTable.getRowHeight() * 10));
    GridBagLayout footerLayout = new GridBagLayout();
    footerLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(footerLayout);
    // The detail pane asks for 25 row heights of width and 13 of height.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        25, detailTable.getRowHeight() * 13));
    cabNumLabel = new JLabel();
    cabNumLabel.setText(DataModel.getDefault().
                                 getLabel("CAB.CAB_NUM"));
    masterPanel.add(cabNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    cabNumField = new JdbTextField();
    cabNumField.setDataSet(masterDataSet);
    cabNumField.setColumnName("CAB_NUM");
    // The field starts read-only; prepareData puts it in masterComponents with the
    // DOC_NUMBER_EDITABLE flag for CAB.
    cabNumField.setEditable(false);
    cabNumField.setColumns(8);
    masterPanel.add(cabNumField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().
                                  getLabel("CAB.DOC_DATE"));
    masterPanel.add(docDateLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    // The document date is shown but not editable on the form.
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().
                                   getLabel("CAB.FSCL_DATE"));
    masterPanel.add(fsclDateLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    // The fiscal date is the one editable date on the header; its text editor is cast to
    // JTextField to set its width.
    fsclDatePicker = new JdbDatePicker();
    ((JTextField)fsclDatePicker.getTextEditor()).setColumns(8);
    fsclDatePicker.setDataSet(masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");
    masterPanel.add(fsclDatePicker,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    cadTypeLabel = new JLabel();
    cadTypeLabel.setText(DataModel.getDefault().getLabel("CAB.CAD_TYPE"));
    masterPanel.add(cadTypeLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    // The combo is bound to the description column, so a choice writes the code through that
    // column's pick list.
    cadTypeCombo = new JdbComboBox();
    cadTypeCombo.setDataSet(masterDataSet);
    cadTypeCombo.setColumnName("CAD_TYPE_DESC");
    // An eight-character prototype fixes the combo's width, so it does not resize to fit the
    // description list.
    cadTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(cadTypeCombo,
                    new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    costGrpLabel = new JLabel();
    costGrpLabel.setText(DataModel.getDefault().
                                  getLabel("COST_GRP.COST_GRP_NAME"));
    masterPanel.add(costGrpLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(0, 0, 0, 0), 0, 0));
    // Bound to COST_GRP_NAME, so choosing a name sets COST_GRP_ID through the pick list.
    costGrpCombo = new JdbComboBox();
    costGrpCombo.setDataSet(masterDataSet);
    costGrpCombo.setColumnName("COST_GRP_NAME");
    masterPanel.add(costGrpCombo,
                    new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                           new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel.setText(DataModel.getDefault().
                             getLabel("CAB.TTL_QTY"));
    // Shows the QTY_SUM aggregate of the detail lines, which changes as lines change.
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel,
                           new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    detailTtlMargLabel = new JLabel();
    detailTtlMargLabel.setText(DataModel.getDefault().getLabel("CAB.TTL_MARG"));
    detailSummaryExtendedPanel.add(detailTtlMargLabel,
                                 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailMargSumLabel = new JdbLabel();
    detailMargSumLabel.setDataSet(detailDataSet);
    detailMargSumLabel.setColumnName("MARG_SUM");
    detailSummaryExtendedPanel.add(detailMargSumLabel,
                           new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    // The basic info tab shows read-only totals and times from the master row next to the main
    // detail panel.
    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    // Rows 1 and 3 hold the fields, with 5-pixel gaps around them.
    basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5};
    basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
                      null, basicInfoPanel, null);
    basicTtlQtyLabel = new JLabel();
    basicTtlQtyLabel.setText(DataModel.getDefault().
                                      getLabel("CAB.TTL_QTY"));
    basicInfoPanel.add(basicTtlQtyLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    basicTtlQtyField = new JdbTextField();
    basicTtlQtyField.setDataSet(masterDataSet);
    basicTtlQtyField.setColumnName("TTL_QTY");
    basicTtlQtyField.setEditable(false);
    basicInfoPanel.add(basicTtlQtyField,
                       new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    basicTtlMargLabel = new JLabel();
    basicTtlMargLabel.setText(DataModel.getDefault().getLabel("CAB.TTL_MARG"));
    basicInfoPanel.add(basicTtlMargLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    basicTtlMargField = new JdbTextField();
    basicTtlMargField.setDataSet(masterDataSet);
    basicTtlMargField.setColumnName("TTL_MARG");
    basicTtlMargField.setEditable(false);
    basicInfoPanel.add(basicTtlMargField,
                       new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("CAB.OP_TIME"));
    basicInfoPanel.add(opTimeLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(10);
    basicInfoPanel.add(opTimeField,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("CAB.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumns(10);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField,
                       new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    postTimeLabel = new JLabel();
    postTimeLabel.setText(DataModel.getDefault().getLabel("CAB.POST_TIME"));
    basicInfoPanel.add(postTimeLabel,
                       new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    postTimeField = new JdbTextField();
    postTimeField.setDataSet(masterDataSet);
    postTimeField.setEditable(false);
    postTimeField.setColumns(10);
    postTimeField.setColumnName("POST_TIME");
    basicInfoPanel.add(postTimeField,
                       new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    basicFillerPanel = new JPanel();
    // The filler spans all ten columns with weighty 1.0, so it takes the extra height and keeps
    // the fields at the top.
    basicInfoPanel.add(basicFillerPanel,
                       new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0, 0));
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    // This tab edits the master REMARKS, not the REMARKS column of the detail lines.
    detailPane.addTab(DataModel.getDefault().getCaption("CAB.REMARKS"),
                      null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane,
                     BorderLayout.CENTER);
    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction copies the action's name into the item, and it is the same caption as the setText
    // before it.
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    // Separators group the menu into confirm and redo, check and uncheck, post, suspend and
    // resume, and abolish.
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
    postMenuItem.setText(DataModel.getDefault().
                                  getCaption("POST_ACCOUNT"));
    postMenuItem.setAction(postAction);
    extOpMenu.add(postMenuItem);
    extOpMenu.addSeparator();
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);
    resumeMenuItem = new JMenuItem();
    // Here setText comes after setAction, and the text is again the caption the action already
    // carries.
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    // The left side of the form footer shows the bill's progress text and the two red status
    // labels.
    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel,
                        BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    progressPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    // Red text makes the suspended marker stand out next to the progress text.
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.red);
    progressPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.red);
    progressPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    // The right side of the form footer lists operator, checker and accounting checker, each as a
    // caption, a number and a name.
    oprPanel = new JPanel();
    GridBagLayout oprLayout = new GridBagLayout();
    oprLayout.rowHeights = new int[] {5, 0, 5};
    // Each person takes three columns, caption then number then name, with 5-pixel gaps between
    // them.
    oprLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    oprPanel.setLayout(oprLayout);
    formFooterPanel.add(oprPanel,
                        BorderLayout.EAST);
    oprCaptionLabel = new JLabel();
    oprPanel.add(oprCaptionLabel,
                 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    oprPanel.add(oprNumLabel,
                 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprPanel.add(oprNameLabel,
                 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    chkrCaptionLabel = new JLabel();
    oprPanel.add(chkrCaptionLabel,
                 new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    chkrCaptionLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    oprPanel.add(chkrNumLabel,
                 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    oprPanel.add(chkrNameLabel,
                 new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    acckCaptionLabel = new JLabel();
    oprPanel.add(acckCaptionLabel,
                 new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    acckCaptionLabel.setText(DataModel.getDefault().getLabel("ACCK"));
    JdbLabel acckNumLabel = new JdbLabel();
    acckNumLabel.setDataSet(masterDataSet);
    acckNumLabel.setColumnName("ACCK_NUM");
    oprPanel.add(acckNumLabel,
                 new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    acckNameLabel = new JdbLabel();
    oprPanel.add(acckNameLabel,
                 new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER,
                                         GridBagConstraints.NONE,
                                         new Insets(0, 0, 0, 0), 0, 0));
    acckNameLabel.setDataSet(masterDataSet);
    acckNameLabel.setColumnName("ACCK_NAME");
    // The filler takes the extra width of the detail summary row, keeping the two totals on the
    // left.
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
                           new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    // The list footer pairs the TTL_QTY_SUM and TTL_MARG_SUM totals with their labels.
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().
                              getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0, 0));
    // Bound to the master aggregate, so it shows the total over all loaded bills, not just the
    // current one.
    footerTtlQtySumLabel = new JdbLabel();
    // The footer sums show 0 until the aggregate has a value to display.
    footerTtlQtySumLabel.setText("0");
    footerTtlQtySumLabel.setDataSet(masterDataSet);
    footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtySumLabel,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0, 0));
    footerTtlMargLabel = new JLabel();
    footerTtlMargLabel.setText(DataModel.getDefault().getLabel("CAB.TTL_MARG"));
    footerExtendedPanel.add(footerTtlMargLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0, 0));
    footerTtlMargSumLabel = new JdbLabel();
    footerTtlMargSumLabel.setText("0");
    footerTtlMargSumLabel.setDataSet(masterDataSet);
    footerTtlMargSumLabel.setColumnName("TTL_MARG_SUM");
    footerExtendedPanel.add(footerTtlMargSumLabel,
                            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0, 0));
    // The footer filler takes the extra width, keeping the totals on the left.
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel,
                            new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE,
                                                    new Insets(0, 0, 0, 0), 0, 0));
  }
}

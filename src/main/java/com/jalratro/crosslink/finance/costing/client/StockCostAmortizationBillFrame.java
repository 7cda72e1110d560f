/*
 * Drives a master-detail editing frame for stock cost amortization bills: each master row is a
 * bill keyed by UNIT_ID and CMB_NUM, and each detail row assigns an AMOR amount to one product
 * class. prepareData sets the entity metadata and fetches four code record sets, and prepared
 * loads them into the pick-list data sets that initComponents wired into the description columns.
 * showRowStatus enables the eight workflow actions from each bill's PROGRESS, SUSPENDED and
 * CANCELLED values plus user privileges. executeAction runs the matching remote method on the
 * shared worker, whose hook reloads the affected bills. The product class custom edit listener and
 * column change listener share pickedProductClass, so a dialog pick skips the remote lookup that a
 * typed code needs.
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
import com.jalratro.crosslink.finance.costing.intf.StockCostAmortizationBill;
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
 * Supplies MasterDetailFrame's protected methods for one bill type and adds eight workflow actions
 * (confirm, redo, check, uncheck, post, suspend, resume, abolish) to the extended operations menu.
 */
public class StockCostAmortizationBillFrame extends MasterDetailFrame {
  /**
   * Field initializers have already created the eight Action objects when this body runs, so
   * initComponents can bind menu items to them. An exception from initComponents is only printed;
   * the frame still gets its edit listener and is packed.
   */
  public StockCostAmortizationBillFrame() {
    super();
    // pack at the end resizes the frame to its components' preferred sizes, so the width and
    // height given here do not last.
    this.setBounds(0, 0, 730, 660);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // Registered after initComponents has defined the master columns, including COST_GRP_ID, which
    // this listener's inserted callback writes on every new bill.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    this.pack();
   
  }
  
  /**
   * Sets the entity metadata, reads configuration and fetches remote lookups. A failure in any of
   * the four SysCodeHelper or CostGroupHelper lookups propagates to the caller, since only the
   * DEFAULT_DAYS read is wrapped in a try.
   */
  protected Object prepareData() throws Exception {
    // StockCostAmortizationBill is also the remote interface on which executeAction looks up the
    // workflow methods.
    entityClass = StockCostAmortizationBill.class;
    // Master rows are identified by the pair UNIT_ID and CMB_NUM, the same two values
    // prepareReport passes to DocPrintHelper; rows of detailDataSet are keyed by PROD_CLS_ID
    // alone.
    keyColumns = new String[] { "UNIT_ID", "CMB_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] { "PROD_CLS_ID" });

    try {
      // A missing or non-numeric parameter leaves defaultDays at -1, which turns off the default
      // date filter.
      defaultDays = (new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
    } catch (Exception e) {}
    
    Object[] data = new Object[] { 
          SysCodeHelper.getRecordSet("BOOLEAN"),
          SysCodeHelper.getRecordSet("CMB_PROG"),
          SysCodeHelper.getRecordSet("CAM_TYPE"),
          CostGroupHelper.getRecordSet()
          };
    
    // Whether the bill number field may be edited comes from DOC_NUMBER_EDITABLE, looked up under
    // the CMB pattern.
    masterComponents.put(cmbNumField,
        BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
        .get(new String[] { "CMB" }, null)));
    // Fetched once for the CMB document and kept in a field, because prepared and the product
    // class column change listener both pass it to DocProductClassColumnsExtender; it must be set
    // before prepared runs.
    productClassFormula = DocProductClassColumnsExtender.getFormula("CMB");
    return data;
  }
  
  protected void prepared(Object preparedData) {
    Object[] data = (Object[]) preparedData;

    // Indexes follow the array built in prepareData: 0 boolean, 1 progress, 2 type, 3 cost group.
    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) data[0]);
    // progressDataSet backs the PROGRESS_DESC pick list, which is what the footer progress label
    // displays.
    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) data[1]);
    // costGroupDataSet takes index 3 even though it is loaded before camTypeDataSet; the load
    // order here has no effect on which record set lands where.
    DataSetHelper.loadFromRecordSet(costGroupDataSet, (RecordSet) data[3]);
    DataSetHelper.loadFromRecordSet(camTypeDataSet, (RecordSet) data[2]);
    
    // Both status labels start hidden; showRowStatus later sets each from the current bill's
    // SUSPENDED and CANCELLED flags.
    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    // Adds the product class columns named by the CMB formula to the detail data set, which
    // initComponents has already opened; the change listener later fills and clears those same
    // columns.
    DocProductClassColumnsExtender.extend(productClassFormula,
        detailDataSet, null, null);
  }
  
  /**
   * Binds one picker to three filter conditions; the pick method checks the name again, so any
   * other condition leaves pickedValue null and reports no pick.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] { "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
        new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
          VariantHolder<Object> value) {
        Object pickedValue = null;

        // Any of the three personnel conditions opens the personnel picker for the current owner;
        // several picks become a String array, and one pick becomes a single string.
        if (conditionItem.name.equals("OPR_NUM")
            || conditionItem.name.equals("CHKR_NUM")
            || conditionItem.name.equals("ACCK_NUM")) {
          // The dialog is scoped to the OWNER_ID from the default consumer's environment, cast to
          // BigDecimal; a null result is treated as no pick.
          RecordSet recordSet = SysOwnerPersonnelSelectDialog
              .select(StockCostAmortizationBillFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"), "US", null, true, true);

          if (recordSet != null) {
            // Example: picking three people gives a String[3] of their PRSNL_NUM values in the
            // order the record set returns them; picking one gives that number as a plain String.
            if (recordSet.recordCount() > 1) {
              String[] prsnlArray = new String[recordSet.recordCount()];

              for (int i = 0; i < recordSet.recordCount(); ++i)
                prsnlArray[i] = recordSet.getRecord(i).getField("PRSNL_NUM").getString();
              pickedValue = prsnlArray;
            } else pickedValue = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
          }

        }
        // value is left untouched when nothing is picked, and the false return tells the caller
        // nothing was chosen.
        if (pickedValue != null) value.value = pickedValue;
        return pickedValue != null;
      }
    });
  }
  
  /**
   * Sets the four base permission flags, each checked against Global.UNKNOWN_ID rather than a
   * particular bill. The msg holder is reused, so afterwards it holds whatever the last validate
   * left. Workflow permissions are not read here; showRowStatus checks them each time it runs.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder msg = new VariantHolder();

    canView = SysUserPaHelper.validate(null,
        "STOCK_COST_AMORTIZATION_BILL_VIEW", Global.UNKNOWN_ID, msg);
    canInsert = SysUserPaHelper.validate(null,
        "STOCK_COST_AMORTIZATION_BILL_ADD", Global.UNKNOWN_ID, msg);
    canModify = SysUserPaHelper.validate(null,
        "STOCK_COST_AMORTIZATION_BILL_MODIFY", Global.UNKNOWN_ID, msg);
    canDelete = SysUserPaHelper.validate(null,
        "STOCK_COST_AMORTIZATION_BILL_DELETE", Global.UNKNOWN_ID, msg);
  }
  
  /**
   * executeAction's hook calls this after each reload, so action states are refreshed once the
   * server result has been loaded.
   */
  protected void showStatus() {
    super.showStatus();

    // With no record and no new row there is nothing to act on, so all workflow actions are
    // disabled after the base status update.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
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
   * Editing is allowed only in PG progress, when the bill is neither suspended nor cancelled.
   */
  protected boolean canModifyRow() {
    // Example: PROGRESS PG with SUSPENDED and CANCELLED both false allows editing; the same bill
    // at CN, or at PG but suspended, does not.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    if (progress.equals("PG") && !suspended && !cancelled) return true;
    return false;
  }

  /**
   * Deleting is allowed in PG or CN progress, when the bill is neither suspended nor cancelled.
   */
  protected boolean canDeleteRow() {
    // Unlike canModifyRow, a CN bill may still be deleted: PG or CN, not suspended and not
    // cancelled, returns true, while CK or PS never does.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) return true;
    return false;
  }

  /**
   * Recomputes the two status labels and the enabled state of the eight workflow actions for the
   * current selection. Each rule combines a progress test, the two flags and a per-action
   * privilege from SysUserPaHelper. The resulting table is: PG allows confirm; CN allows redo and
   * check; CK allows uncheck and post; suspend needs any progress but PS; resume needs a suspended
   * bill; abolish needs PG, CN or CK.
   */
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // Used as the bill id in the single-row privilege checks, so those checks are also made
    // against Global.UNKNOWN_ID.
    BigDecimal suspnlId = Global.UNKNOWN_ID;

    // The labels are set before the isModified test, so they follow the current bill even while
    // its workflow actions are held disabled.
    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean confirmable = false;
    boolean redoable = false;
    boolean checkable = false;
    boolean uncheckable = false;
    boolean postable = false;
    boolean suspendable = false;
    boolean resumable = false;
    boolean abolishable = false;
    // One message holder is shared by every validate call below; its text is never shown by this
    // method.
    VariantHolder msg = new VariantHolder();

    // Actions stay disabled while the current record has unsaved edits, because every flag keeps
    // its false default unless this branch runs.
    if (!isModified()) {
      // With several list rows selected, an action is enabled only if it is allowed for every
      // selected bill; each flag starts true and is ANDed once per row, so a single failing row
      // disables it.
      if (listTable.getSelectedRowCount() > 1) {
        // Row navigation below must not look like a user move, so loading mode is set and dataset
        // events are off until the finally block puts back the previous flag and the original row.
        boolean ml = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        // The current row position is saved so the finally block can return to it even if a
        // getString or validate call throws in the middle of the loop.
        int row = masterDataSet.getRow();

        try {
          // The selected list-table indexes are passed straight to goToRow as data-set row
          // numbers.
          int[] selectedRows = listTable.getSelectedRows();

          confirmable = true;
          redoable = true;
          checkable = true;
          uncheckable = true;
          postable = true;
          suspendable = true;
          resumable = true;
          abolishable = true;

          for (int i = 0; i < selectedRows.length; ++i) {
            masterDataSet.goToRow(selectedRows[i]);

            // Permissions are checked against Global.UNKNOWN_ID rather than a per-row id, so the
            // privilege result is the same for every selected row.
            BigDecimal eId = Global.UNKNOWN_ID;
            String eProgress = masterDataSet.getString("PROGRESS");
            boolean eSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean eCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

            // Because && short-circuits, once a flag turns false, later rows skip its remaining
            // tests and privilege call. Example with two selected bills at PG and CN: after the
            // first row confirmable is true and redoable false; the second row, at CN, makes
            // confirmable false, so neither confirm nor redo is enabled.
            confirmable = confirmable
                && eProgress.equals("PG")
                && !eSuspended
                && !eCancelled
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_CONFIRM", eId, msg);

            // Redo and check both require CN, so a selection mixing a CN bill with any PG or CK
            // bill disables both.
            redoable = redoable
                && eProgress.equals("CN")
                && !eSuspended
                && !eCancelled
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_REDO", eId, msg);

            checkable = checkable
                && eProgress.equals("CN")
                && !eSuspended
                && !eCancelled
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_CHECK", eId, msg);

            // Uncheck and post both require CK, so they are enabled together or not at all unless
            // a privilege differs.
            uncheckable = uncheckable
                && eProgress.equals("CK")
                && !eSuspended
                && !eCancelled
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_UNCHECK", eId, msg);

            postable = postable
                && eProgress.equals("CK")
                && !eSuspended
                && !eCancelled
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_POST", eId, msg);

            // Suspend is allowed at any progress except PS, as long as the bill is neither
            // suspended nor cancelled.
            suspendable = suspendable
                && !eSuspended
                && !eCancelled
                && !eProgress.equals("PS")
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_SUSPEND", eId, msg);

            // Resume needs only a suspended, uncancelled bill; progress is not tested.
            resumable = resumable
                && eSuspended
                && !eCancelled
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_RESUME", eId, msg);

            // Abolish ignores the suspended flag: a suspended bill in PG, CN or CK can still be
            // abolished.
            abolishable = abolishable && !eCancelled
                && (eProgress.equals("PG") || eProgress.equals("CN") || eProgress.equals("CK"))
                && SysUserPaHelper.validate(null,
                    "STOCK_COST_AMORTIZATION_BILL_ABOLISH", eId, msg);
          }
        } finally {
          // Position is restored before events are turned back on, so listeners never see the rows
          // the loop visited.
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = ml;
        }
      } else {
        // Single-row path: the same progress and flag rules as the multi-row loop, applied to the
        // current master row only.
        confirmable = progress.equals("PG")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_CONFIRM", suspnlId, msg);

        // Redo and check share the same CN test and differ only in the privilege name they
        // validate.
        redoable = progress.equals("CN")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_REDO", suspnlId, msg);

        checkable = progress.equals("CN")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_CHECK", suspnlId, msg);

        // Uncheck and post both need CK, matching the multi-row branch.
        uncheckable = progress.equals("CK")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_UNCHECK", suspnlId, msg);

        // Post passes Global.UNKNOWN_ID directly; suspnlId holds the same value, so the check is
        // made on the same id as its neighbours.
        postable = progress.equals("CK")
            && !suspended
            && !cancelled
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_POST", Global.UNKNOWN_ID, msg);

        // Suspend is allowed at any progress except PS, as long as the bill is neither suspended
        // nor cancelled.
        suspendable = !suspended && !cancelled && !progress.equals("PS")
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_SUSPEND", suspnlId, msg);

        // As in the loop, resume ignores progress and only needs a suspended, uncancelled bill.
        resumable = suspended
            && !cancelled
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_RESUME", suspnlId, msg);

        // Abolish ignores the suspended flag, as in the multi-row branch.
        abolishable = !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
            && SysUserPaHelper.validate(null,
                "STOCK_COST_AMORTIZATION_BILL_ABOLISH", suspnlId, msg);
      }
    }

    // Each action is set to the opposite value first and then to the real one, so the enabled
    // state always changes twice and AbstractAction, which fires a property change only when the
    // value differs, always notifies its bound menu items and buttons.
    confirmAction.setEnabled(!confirmable);
    confirmAction.setEnabled(confirmable);

    redoAction.setEnabled(!redoable);
    redoAction.setEnabled(redoable);

    checkAction.setEnabled(!checkable);
    checkAction.setEnabled(checkable);

    uncheckAction.setEnabled(!uncheckable);
    uncheckAction.setEnabled(uncheckable);

    postAction.setEnabled(!postable);
    postAction.setEnabled(postable);

    suspendAction.setEnabled(!suspendable);
    suspendAction.setEnabled(suspendable);

    resumeAction.setEnabled(!resumable);
    resumeAction.setEnabled(resumable);

    abolishAction.setEnabled(!abolishable);
    abolishAction.setEnabled(abolishable);
  }

  /**
   * Fills the date filter with the last defaultDays days, today included: with 7 days, FROM is
   * today minus 6. Nothing is preset when the parameter is missing or not positive.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    // defaultDays stays -1 unless prepareData parsed DEFAULT_DAYS_IN_DOC_FILTER; a zero or
    // negative parameter also skips the preset.
    if (defaultDays > 0) {
      Calendar date = Calendar.getInstance();
      String key;

      // TO_DATE is written before the calendar is moved back, because the same Calendar then
      // supplies FROM_DATE; swapping the two blocks would give TO the earlier date. hasColumn
      // returns null when the filter lacks the column, and that key is skipped.
      key = "DOC_DATE#TO_DATE";
      if (filterDataSet.hasColumn(key) != null) filterDataSet.setDate(key,
          new Date(date.getTimeInMillis()));

      key = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(key) != null) {
        // Example: with 30 days the calendar moves back 29 days; with 1 day it moves back 0, so
        // FROM equals TO.
        date.add(Calendar.DATE, -(defaultDays - 1));
        filterDataSet.setDate(key, new Date(date.getTimeInMillis()));
      }
    }
  }
  
  //报表
  protected void prepareReport() {
    // Registers the current bill with DocPrintHelper under the CMB document code, using its
    // UNIT_ID and CMB_NUM key.
    VariantHolder msg = new VariantHolder();

    // A failed registration throws with the helper's message, which stops report preparation.
    if (!DocPrintHelper.register(
        "CMB",
        masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("CMB_NUM"), msg))
      throw new RuntimeException((String) msg.value);
  }

  /**
   * The report property detailIndex is 1-based, so a value of 1 selects detailDataSets.get(0).
   */
  protected Object buildReportDataSource(String reportName) {
    // Integer.parseInt throws NumberFormatException when the detailIndex property is missing or
    // not a number, so each CMB report needs that property.
    return detailDataSets.get(
        Integer.parseInt(
            ReportBuilder.getProperty(
                "CMB",
                reportName,
                "detailIndex")) - 1);
  }
  
  /**
   * Only CAM_TYPE is checked; the exception names camTypeComboBox as the component tied to the
   * missing column.
   */
  protected void validateMaster(ReadWriteRow masterRow,
      ReadRow originalMasterRow) throws Exception {
    // CAM_TYPE must be chosen; an empty string counts as missing.
    if (masterRow.getString("CAM_TYPE").length() == 0) {
      throw new ColumnRequiredException(masterRow
          .getColumn("CAM_TYPE"),
          camTypeComboBox);
    }
  }
  
  protected void validateDetail(DataSet detailDataSet,
      ReadWriteRow row, ReadRow originalRow) throws Exception {
    // Rows from any other detail data set pass without checks.
    if (detailDataSet == this.detailDataSet) {
      // Product class code and AMOR are required; the detail tab is brought to front first so the
      // error shows beside the offending table.
      if (row.getString("PROD_CLS_CODE").trim().length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(row
            .getColumn("PROD_CLS_CODE"), this.detailTable);
      }
      
      // AMOR must be present but may be zero or negative; only a null value is rejected. A blank
      // product class code is reported before a missing AMOR.
      if (row.isNull("AMOR")) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("AMOR"),
            this.detailTable);
      }
      
      // LINE_NUM is assigned as MAX_LINE_NUM + 1 for new rows and for rows without one; with lines
      // 1, 2 and 5 present the next line is 6.
      if (row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow()) {
        // Existing rows that already have a LINE_NUM keep it, so numbers are never compacted when
        // lines are deleted.
        row.setBigDecimal("LINE_NUM", detailDataSet
            .getBigDecimal("MAX_LINE_NUM").add(
            BigDecimal.ONE));
      }
    }
  }
  
  /**
   * Runs the remote workflow call that matches the given action on a worker, then reloads the
   * affected bills. With one selected row it acts on the current record; with several it acts on
   * each selected row in order and stops at the first failure.
   */
  private void executeAction(final Action action) {
    // Selection and the current internal row are captured now, on the calling thread, because the
    // worker and hook run later and the selection may change in between.
    final int[] rows = listTable.getSelectedRows();
    // aRow is an internal row id rather than a position; the finally blocks return to it with
    // goToInternalRow.
    final long aRow = masterDataSet.getInternalRow();
    // iRows is non-null only for a multi-row selection; both the worker and the hook use it to
    // choose between the batch path and the single-row path.
    final long[] iRows = rows.length > 1 ? new long[rows.length] : null;

    // Both the work and the hook are installed on the shared worker before worker.start is called.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        VariantHolder msg = new VariantHolder();
        VariantHolder ret = new VariantHolder();
        // methodName would stay empty only for an Action outside the eight classes; executeAction
        // is reached only from those classes' actionPerformed methods.
        String methodName = "";

        // The action class picks the remote method name; each method takes (key, result holder,
        // message holder) and returns a Boolean success flag.
        if (action instanceof ConfirmAction) methodName = "confirm";
        else if (action instanceof RedoAction) methodName = "redo";
        else if (action instanceof CheckAction) methodName = "check";
        else if (action instanceof UncheckAction) methodName = "uncheck";
        else if (action instanceof PostAction) {
          methodName = "post";
          // Post is the only action whose holder gets two TransientRecordSets; both paths below
          // set ret.value again before each call, with the second slot null for every other
          // action.
          ret.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
        } else if (action instanceof SuspendAction) methodName = "suspend";
        else if (action instanceof ResumeAction) methodName = "resume";
        else if (action instanceof AbolishAction) methodName = "abolish";
        
        // Reflection lets one code path call confirm, redo, check, uncheck, post, suspend, resume
        // or abolish with the same signature.
        Method method = StockCostAmortizationBill.class.getMethod(methodName, 
            new Class[] { Object.class,VariantHolder.class,VariantHolder.class });

        // A new stub is created on each run from the default consumer's session.
        StockCostAmortizationBill instance = 
          new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(StockCostAmortizationBill.class);


        if (iRows != null) {
          boolean ml = masterLoading;

          // Loading mode and disabled events keep the row moves made while collecting keys from
          // acting like user navigation, as in showRowStatus.
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          // data has one slot per selected row, filled in selection order.
          Object[] data = new Object[iRows.length];

          try {
            // Internal row ids are stored while visiting each row, so the hook can return to the
            // same records after the server call even if row positions have shifted.
            for (int i = 0; i < iRows.length; ++i) {
              // rows holds the list selection captured when executeAction was called, not the
              // selection when this code runs.
              masterDataSet.goToRow(rows[i]);
              iRows[i] = masterDataSet.getInternalRow();
              // A new result holder is built for each row, so each entry of data keeps its own
              // record sets rather than sharing the last one.
              ret.value = new RecordSet[] { new TransientRecordSet(),
                  action instanceof PostAction ? new TransientRecordSet() : null };

              // The first row the server rejects throws with the server's message; rows already
              // processed stay changed on the server, but the hook does not run for them.
              if (((Boolean) method.invoke(instance, 
                  new Object[] { buildKey(), ret, msg })).booleanValue()) data[i] = ret.value;
              else throw new RemoteException((String) msg.value);
            }

            return data;
          } finally {
            // The cursor is always put back on the row that was current before the batch, even
            // after a failure.
            masterDataSet.goToInternalRow(aRow);
            masterLoading = ml;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // Single-row path: buildKey reads the current master row, and the returned RecordSet[]
          // is what the hook hands to loadEntity.
          ret.value = new RecordSet[] { new TransientRecordSet(),
              action instanceof PostAction ? new TransientRecordSet() : null };
          if (((Boolean) method.invoke(instance, 
              new Object[] { buildKey(), ret, msg })).booleanValue()) return ret.value;

          // A false result throws a RemoteException carrying the server's message instead of
          // returning a result.
          throw new RemoteException((String) msg.value);
        }
      }
    });
    // Reloads the affected bills from the work result, either one per stored internal row id or
    // the current row alone.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself so a later worker run on the shared worker does not reload with
        // this closure.
        worker.setHook(null);

        if (iRows != null) {
          boolean ml = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            // result holds one RecordSet[] per selected row, in the same order as iRows, so index
            // i reloads the matching bill.
            for (int i = 0; i < iRows.length; ++i) {
              // Each goToInternalRow lands on the bill whose id was stored during the work, so
              // loadEntity writes that bill's reloaded data in place.
              masterDataSet.goToInternalRow(iRows[i]);
              loadEntity(((RecordSet[]) ((Object[]) result)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(aRow);
            masterLoading = ml;
            masterDataSet.enableDataSetEvents(true);
          }
        } else loadEntity(((RecordSet[]) result));
        // Action availability is recomputed from the reloaded status columns.
        showStatus();
      }
    });
    worker.start();
  }
  /**
   * Each action class takes its caption from DataModel and no icon, and its actionPerformed passes
   * the frame's matching Action field to executeAction, which picks the remote method by the
   * action's class.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // confirmAction holds an instance of this class, so executeAction's instanceof test resolves
      // to the confirm method.
      executeAction(confirmAction);
    }
  }

  /**
   * Calls the redo remote method; showRowStatus enables it only for CN bills that are neither
   * suspended nor cancelled.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(redoAction);
    }
  }

  /**
   * Calls the check remote method; enabled for CN bills that are neither suspended nor cancelled.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(checkAction);
    }
  }

  /**
   * Calls the uncheck remote method; enabled for CK bills that are neither suspended nor
   * cancelled.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(uncheckAction);
    }
  }

  /**
   * Caption key is POST_ACCOUNT; executeAction gives this action a second TransientRecordSet in
   * its result holder. Enabled for CK bills that are neither suspended nor cancelled.
   */
  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(postAction);
    }
  }


  /**
   * Calls the suspend remote method; enabled at any progress except PS for bills that are neither
   * suspended nor cancelled.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(suspendAction);
    }
  }

  /**
   * Calls the resume remote method; enabled only for suspended bills that are not cancelled.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      executeAction(resumeAction);
    }
  }

  /**
   * The only action that asks the user first; the prompt fills the CMB caption into the abolish
   * sentence and uses the frame title as the dialog title.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Abolish asks for confirmation first; any answer other than 0 (the first option) cancels
      // without calling the server.
      if (JOptionPane.showConfirmDialog(
          StockCostAmortizationBillFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("CMB")),
          getTitle(), 0,
          3) != 0) return;

      executeAction(abolishAction);
    }
  }

  /**
   * Creates the four pick-list data sets empty (prepared fills them), defines and opens the master
   * and detail columns, then builds the panels, tabs, menu items and footer labels. Columns are
   * set and both data sets opened before any bound component is created.
   */
  private void initComponents() throws Exception {
    booleanDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    camTypeDataSet = new StorageDataSet();
    costGroupDataSet = new StorageDataSet();

    // Hidden master columns carry ids and codes such as UNIT_ID, CAM_TYPE, OPR_ID, CHKR_ID,
    // ACCK_ID, EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED; where a visible counterpart exists,
    // it is a name or description column.
    Column column = new Column();
    column.setVisible(0);
    column.setModel("CMB.UNIT_ID");

    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("SYS_UNIT.UNIT_CODE");

    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_NAME");

    Column column3 = new Column();
    column3.setModel("CMB.CMB_NUM");

    Column column4 = new Column();
    column4.setModel("CMB.DOC_DATE");

    Column column5 = new Column();
    column5.setModel("CMB.FSCL_DATE");

    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("CMB.CAM_TYPE");

    Column column12 = new Column();
    // Picking a description for CAM_TYPE_DESC copies the matching CODE from camTypeDataSet into
    // CAM_TYPE.
    column12.setPickList(new PickListDescriptor(camTypeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CAM_TYPE" },
        "DESCRIPTION",
        true));
    column12.setModel("SYS_CODE_DESC.CAM_TYPE_DESC");

    Column column21 = new Column();
    // COST_GRP_ID is left visible, unlike the other id columns, and is the column
    // MasterDataSetEditListener seeds on insert.
    column21.setModel("CAB.COST_GRP_ID");

    Column column22 = new Column();
    column22.setModel("COST_GRP.COST_GRP_NAME");
    // Same pick-list pattern keyed on COST_GRP_ID itself: a chosen COST_GRP_NAME writes its
    // COST_GRP_ID.
    column22.setPickList(new PickListDescriptor(costGroupDataSet,
        new String[] { "COST_GRP_ID" }, new String[] { "COST_GRP_NAME" },
        new String[] { "COST_GRP_ID" },
        "COST_GRP_NAME",
        true));
    
    
    Column column6 = new Column();
    column6.setModel("CMB.TTL_QTY");

    Column column7 = new Column();
    column7.setModel("CMB.TTL_AMOR");

    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("CMB.OPR_ID");

    Column column9 = new Column();
    column9.setModel("OPR.OPR_NUM");

    Column column10 = new Column();
    column10.setModel("OPR.OPR_NAME");

    Column column13 = new Column();
    column13.setModel("CMB.OP_TIME");

    Column column14 = new Column();
    column14.setVisible(0);
    column14.setModel("CMB.CHKR_ID");

    Column column15 = new Column();
    column15.setModel("CHKR.CHKR_NUM");

    Column column16 = new Column();
    column16.setModel("CHKR.CHKR_NAME");

    Column column17 = new Column();
    column17.setModel("CMB.CHK_TIME");

    Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("CMB.ACCK_ID");

    Column column19 = new Column();
    column19.setModel("ACCK.ACCK_NUM");

    Column column20 = new Column();
    column20.setModel("ACCK.ACCK_NAME");

    Column column46 = new Column();
    column46.setModel("CMB.POST_TIME");

    Column column23 = new Column();
    column23.setVisible(0);
    column23.setModel("CMB.EFFECTIVE");

    Column column24 = new Column();
    // EFFECTIVE, SUSPENDED and CANCELLED all decode through booleanDataSet, so one loaded code
    // list serves three description columns.
    column24.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EFFECTIVE" },
        "DESCRIPTION",
        true));
    column24.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column column25 = new Column();
    column25.setVisible(0);
    column25.setModel("CMB.PROGRESS");

    // PROGRESS_DESC is also what progressDescLabel shows in the footer.
    Column column26 = new Column();
    column26.setPickList(new PickListDescriptor(progressDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROGRESS" },
        "DESCRIPTION",
        true));
    column26.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column column27 = new Column();
    column27.setVisible(0);
    column27.setModel("CMB.SUSPENDED");

    Column column28 = new Column();
    column28.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUSPENDED" },
        "DESCRIPTION",
        true));
    column28.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column column29 = new Column();
    column29.setVisible(0);
    column29.setModel("CMB.CANCELLED");

    Column column30 = new Column();
    column30.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CANCELLED" },
        "DESCRIPTION",
        true));
    column30.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column column31 = new Column();
    column31.setModel("CMB.REMARKS");

    Column column32 = new Column();
    // Shares the CMB.TTL_QTY model with column6 but is renamed TTL_QTY_SUM, the name
    // footerQtySumLabel binds to; TTL_AMOR_SUM below follows the same pattern for
    // footerAmorSumLabel.
    column32.setModel("CMB.TTL_QTY");
    column32.setColumnName("TTL_QTY_SUM");
    // Master-level sums over TTL_QTY and TTL_AMOR, shown in the footer.
    column32.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    column32.setCalcType(2);

    Column column33 = new Column();
    column33.setModel("CMB.TTL_AMOR");
    column33.setColumnName("TTL_AMOR_SUM");
    column33.setAgg(new AggDescriptor(null, "TTL_AMOR",
        new SumAggOperator()));
    column33.setCalcType(2);

    // Installs these 35 master columns before the data set is opened.
    this.masterDataSet.setColumns(new Column[] { column, column1, column2,
                          column3, column4,
                          column5, column11,
                          column6, column12, column21,
                          column22, column7,
                          column8, column9,
                          column10, column13,
                          column14, column15,
                          column16, column17,
                          column18, column19,
                          column20, column46,
                          column23, column24,
                          column25, column26,
                          column27, column28,
                          column29, column30,
                          column31, column32,
                          column33 });
    this.masterDataSet.open();

    // The local variables are reused for new Column objects; the master data set keeps the objects
    // it was given, so reassigning these names does not affect it.
    column = new Column();
    column.setVisible(0);
    column.setModel("CMB_DTL.PROD_CLS_ID");

    column1 = new Column();
    // The code column accepts a custom edit (the selection dialog) as well as typed input; both go
    // through the change listener below.
    column1.setCustomEditable(true);
    column1.addColumnChangeListener(new
        DetailDataSetProdClsCodeColumnChangeListener());
    column1.addColumnCustomEditListener(new
        DetailDataSetProdClsCodeColumnCustomEditListener());
    column1.setModel("PROD_CLS.PROD_CLS_CODE");

    column2 = new Column();
    // PROD_NAME is written by the change listener from the chosen product class, so the grid does
    // not allow editing it.
    column2.setEditable(false);
    column2.setModel("PROD_CLS.PROD_NAME");

    column6 = new Column();
    column6.setVisible(0);
    column6.setModel("CMB_DTL.LINE_NUM");
    
    column5 = new Column();
    column5.setModel("CMB_DTL.AMOR");
    
    // ORG_UNIT_COST, CUR_UNIT_COST and QTY are read-only in the grid; besides the product class
    // code, only AMOR and REMARKS are editable.
    column3 = new Column();
    column3.setEditable(false);
    column3.setModel("CMB_DTL.ORG_UNIT_COST");
    
    column4 = new Column();
    column4.setEditable(false);
    column4.setModel("CMB_DTL.CUR_UNIT_COST");
    
    column16 = new Column();
    column16.setEditable(false);
    column16.setModel("CMB_DTL.QTY");

    Column column34 = new Column();
    column34.setModel("CMB_DTL.REMARKS");

    // Hidden aggregate holding the largest LINE_NUM; validateDetail adds one to it to number new
    // lines.
    column7 = new Column();
    column7.setVisible(0);
    column7.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    
    // MAX_LINE_NUM has no model, so its precision 6 and scale 0 are set directly; scale 0 keeps
    // line numbers whole.
    column7.setCalcType(2);
    column7.setScale(0);
    column7.setPrecision(6);
    column7.setDataType(10);
    column7.setColumnName("MAX_LINE_NUM");

    Column column35 = new Column();
    column35.setModel("CMB_DTL.QTY");
    column35.setColumnName("QTY_SUM");
    // Detail sums shown in the summary panel below the detail table.
    column35.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    column35.setCalcType(2);

    column29 = new Column();
    column29.setModel("CMB_DTL.AMOR");
    column29.setColumnName("AMOR_SUM");
    column29.setAgg(new AggDescriptor(null, "AMOR", new SumAggOperator()));
    column29.setCalcType(2);

    // Installs the 12 detail columns, including the hidden MAX_LINE_NUM and the two sum columns,
    // then opens the set.
    this.detailDataSet.setColumns(new Column[] {column, column1,
                          column2, column5,
                          column3,
                          column4, column16,
                          column6, column34, column7,
                          column35, column29 });
    this.detailDataSet.open();
    
    setTitle(DataModel.getDefault().getCaption("CMB"));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // GridBag column widths alternate 5-pixel gaps with pairs of label and field columns.
    int[] gbl_x = {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    int[] gbl_y = {5, 0, 5};
    gridBagLayout.rowHeights = gbl_y;
    gridBagLayout.columnWidths = gbl_x;
    
    this.detailSummaryExtendedPanel.setLayout(gridBagLayout);
    this.formFooterPanel.setLayout(new BorderLayout());
    this.formPane.setResizeWeight(0.0D);

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Master panel grid: gaps at columns 0, 3, 6 and 9, label and field pairs at 1-2, 4-5 and 7-8,
    // and content rows 0 and 2 separated by 5-pixel rows.
    int[] gbl_x1 = { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    int[] gbl_y1 = {0, 5, 0, 5};
    gridBagLayout1.columnWidths = gbl_x1;
    gridBagLayout1.rowHeights = gbl_y1;
    
    this.masterPanel.setLayout(gridBagLayout1);

    // Makes the list pane about ten rows tall and as wide as ten row heights.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 10,
        this.listTable.getRowHeight() * 10));
    
    GridBagLayout gridBagLayout11 = new GridBagLayout();
    gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, };
    this.footerExtendedPanel.setLayout(gridBagLayout11);
    
    // Detail table pane sized to 25 row heights wide and 13 tall.
    this.detailTablePane.setPreferredSize(new Dimension(
        detailTable.getRowHeight() * 25,
        detailTable.getRowHeight() * 13));
    
    this.cmbNumLabel = new JLabel();
    this.cmbNumLabel
        .setText(DataModel.getDefault().getLabel("CMB.CMB_NUM"));
    // Row 0 holds number, document date and fiscal date; row 2 holds CAM_TYPE and cost group.
    this.masterPanel.add(this.cmbNumLabel, new GridBagConstraints(1, 0,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    this.cmbNumField = new JdbTextField();
    this.cmbNumField.setDataSet(this.masterDataSet);
    this.cmbNumField.setColumnName("CMB_NUM");
    // Created read-only; prepareData separately records cmbNumField in masterComponents together
    // with the DOC_NUMBER_EDITABLE flag.
    this.cmbNumField.setEditable(false);
    this.cmbNumField.setColumns(8);
    this.masterPanel.add(this.cmbNumField, new GridBagConstraints(2, 0,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    this.docDateLabel = new JLabel();
    this.docDateLabel.setText(DataModel.getDefault().getLabel("CMB.DOC_DATE"));
    this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    this.docDateField = new JdbTextField();
    this.docDateField.setDataSet(this.masterDataSet);
    this.docDateField.setColumnName("DOC_DATE");
    // The document date is shown read-only, while the fiscal date below uses an editable date
    // picker.
    this.docDateField.setEditable(false);
    this.docDateField.setColumns(10);
    this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    this.fsclDateLabel = new JLabel();
    this.fsclDateLabel.setText(DataModel.getDefault().getLabel("CMB.FSCL_DATE"));
    this.masterPanel.add(this.fsclDateLabel, new GridBagConstraints(7, 0,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    this.fsclDatePicker = new JdbDatePicker();
    ((JTextField) this.fsclDatePicker.getTextEditor()).setColumns(8);
    this.fsclDatePicker.setDataSet(this.masterDataSet);
    this.fsclDatePicker.setColumnName("FSCL_DATE");
    this.masterPanel.add(this.fsclDatePicker, new GridBagConstraints(8, 0,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));
    
    
    
    this.camTypeLabel = new JLabel();
    // Only CAM_TYPE's label gets this colour, and CAM_TYPE is the one master column validateMaster
    // requires.
    this.camTypeLabel.setForeground(SystemColor.activeCaption);
    this.camTypeLabel
       .setText(DataModel.getDefault().getLabel("CMB.CAM_TYPE"));
    this.masterPanel.add(this.camTypeLabel, new GridBagConstraints(1, 2,
      1, 1,
      0.0D, 0.0D,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0),
      0, 0));

    this.camTypeComboBox = new JdbComboBox();
    this.camTypeComboBox.setDataSet(this.masterDataSet);
    // Bound to the description column, so a choice goes through column12's pick list into
    // CAM_TYPE; validateMaster reports missing values against this box.
    this.camTypeComboBox.setColumnName("CAM_TYPE_DESC");
    // An 8-character prototype fixes the combo's preferred width regardless of the descriptions
    // later loaded.
    this.camTypeComboBox.setPrototypeDisplayValue(StringUtilities
        .stringOfChar('A', 8));
    this.masterPanel.add(this.camTypeComboBox, new GridBagConstraints(2, 2,
      1, 1,
      1.0D, 0.0D,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0),
      0, 0));

    this.costGroupLabel = new JLabel();
    this.costGroupLabel.setText(DataModel.getDefault().getLabel("COST_GRP.COST_GRP_NAME"));
    this.masterPanel.add(this.costGroupLabel, new GridBagConstraints(4, 2,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    this.costGroupComboBox = new JdbComboBox();
    this.costGroupComboBox.setDataSet(this.masterDataSet);
    // Bound to COST_GRP_NAME, whose pick list writes COST_GRP_ID.
    this.costGroupComboBox.setColumnName("COST_GRP_NAME");
    this.masterPanel.add(this.costGroupComboBox, new GridBagConstraints(5, 2,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0),
        0, 0));

    
    this.detailQtyLabel = new JLabel();
    this.detailQtyLabel.setText(DataModel.getDefault().getLabel("CMB.TTL_QTY"));
    this.detailSummaryExtendedPanel.add(this.detailQtyLabel,
        new GridBagConstraints(1, 1,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0),
        0, 0));

    this.detailQtySumLabel = new JdbLabel();
    // These labels read the QTY_SUM and AMOR_SUM aggregates, so they total the rows currently in
    // detailDataSet.
    this.detailQtySumLabel.setDataSet(this.detailDataSet);
    this.detailQtySumLabel.setColumnName("QTY_SUM");
    this.detailSummaryExtendedPanel.add(
        this.detailQtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    

    this.detailAmorLabel = new JLabel();
    this.detailAmorLabel.setText(DataModel.getDefault().getLabel(
        "CMB.TTL_AMOR"));
    this.detailSummaryExtendedPanel.add(this.detailAmorLabel,
        new GridBagConstraints(4, 1,
            1, 1,
            0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0, 0));

    this.detailAmorSumLabel = new JdbLabel();
    this.detailAmorSumLabel.setDataSet(this.detailDataSet);
    this.detailAmorSumLabel.setColumnName("AMOR_SUM");
    this.detailSummaryExtendedPanel.add(
        this.detailAmorSumLabel,
        new GridBagConstraints(5, 1,
            1, 1,
            0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0),
            0, 0));


    this.basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout13 = new GridBagLayout();
    int[] gbl_x3 = {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    int[] gbl_y3 = {5, 0, 5, 0, 5};
    // Basic info grid: content rows 1 and 3 between 5-pixel gap rows, with the spacer in row 4.
    gridBagLayout13.rowHeights = gbl_y3;
    gridBagLayout13.columnWidths = gbl_x3;

    this.basicInfoPanel.setLayout(gridBagLayout13);
    // Added to detailPane beside its other tabs, including detailPanel, which validateDetail
    // selects when a detail row fails.
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
        null, this.basicInfoPanel, null);
    

    this.basicQtyLabel = new JLabel();
    this.basicQtyLabel.setText(DataModel.getDefault().getLabel("CMB.TTL_QTY"));
    this.basicInfoPanel
        .add(this.basicQtyLabel,
            new GridBagConstraints(1, 1,
                1, 1,
                0.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

    this.ttlQtyField = new JdbTextField();
    this.ttlQtyField.setDataSet(this.masterDataSet);
    this.ttlQtyField.setColumnName("TTL_QTY");
    // TTL_QTY and TTL_AMOR are shown read-only on this tab; the detail summary panel shows the
    // sums of the detail rows.
    this.ttlQtyField.setEditable(false);
    this.ttlQtyField.setColumns(8);
    this.basicInfoPanel.add(this.ttlQtyField, new GridBagConstraints(2, 1,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.basicAmorLabel = new JLabel();
    this.basicAmorLabel.setText(DataModel.getDefault().getLabel("CMB.TTL_AMOR"));
    this.basicInfoPanel.add(this.basicAmorLabel, new GridBagConstraints(4, 1,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.ttlAmorField = new JdbTextField();
    this.ttlAmorField.setDataSet(this.masterDataSet);
    this.ttlAmorField.setColumnName("TTL_AMOR");
    this.ttlAmorField.setEditable(false);
    this.ttlAmorField.setColumns(8);
    this.basicInfoPanel.add(this.ttlAmorField, new GridBagConstraints(5, 1,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // Row 3 holds the three time stamps: operation, check and post.
    this.opTimeLabel = new JLabel();
    this.opTimeLabel.setText(DataModel.getDefault().getLabel("CMB.OP_TIME"));
    this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 3,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.opTimeField = new JdbTextField();
    this.opTimeField.setDataSet(this.masterDataSet);
    this.opTimeField.setColumnName("OP_TIME");
    this.opTimeField.setEditable(false);
    this.opTimeField.setColumns(10);
    this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 3,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));


    this.chkTimeLabel = new JLabel();
    this.chkTimeLabel.setText(DataModel.getDefault().getLabel("CMB.CHK_TIME"));
    this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 3,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.chkTimeField = new JdbTextField();
    this.chkTimeField.setDataSet(this.masterDataSet);
    this.chkTimeField.setEditable(false);
    this.chkTimeField.setColumnName("CHK_TIME");
    this.chkTimeField.setColumns(10);
    this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 3,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.postTimeLabel = new JLabel();
    this.postTimeLabel.setText(DataModel.getDefault().getLabel("CMB.POST_TIME"));
    this.basicInfoPanel.add(this.postTimeLabel, new GridBagConstraints(7, 3,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.postTimeField = new JdbTextField();
    this.postTimeField.setDataSet(this.masterDataSet);
    this.postTimeField.setEditable(false);
    this.postTimeField.setColumns(10);
    this.postTimeField.setColumnName("POST_TIME");
    this.basicInfoPanel.add(this.postTimeField, new GridBagConstraints(8, 3,
        1, 1,
        1.0D, 0.0D,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.spacerPanel = new JPanel();
    // The spacer spans all ten columns with vertical weight, which pushes the info rows to the top
    // of the tab.
    this.basicInfoPanel.add(this.spacerPanel, new GridBagConstraints(0,
        4, 10,
        1, 0.0D,
        1.0D, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    // Remarks get their own tab with a scrolling text area bound to the master REMARKS column.
    this.detailPane.addTab(DataModel.getDefault().getCaption("CMB.REMARKS"), null, this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);
    
    // setAction copies the action's name into the menu item, so the caption shown comes from the
    // action; setText here and the action's constructor use the same caption key.
    this.confirmMenuItem = new JMenuItem();
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    this.confirmMenuItem.setAction(this.confirmAction);
    this.extOpMenu.add(this.confirmMenuItem);

    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(this.redoAction);
    this.extOpMenu.add(this.redoMenuItem);

    // Separators group the items as confirm and redo, check and uncheck, post alone, suspend and
    // resume, and abolish alone.
    this.extOpMenu.addSeparator();

    this.checkMenuItem = new JMenuItem();
    this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    this.checkMenuItem.setAction(this.checkAction);
    this.extOpMenu.add(this.checkMenuItem);

    this.uncheckMenuItem = new JMenuItem();
    this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    this.uncheckMenuItem.setAction(this.uncheckAction);
    this.extOpMenu.add(this.uncheckMenuItem);

    this.extOpMenu.addSeparator();

    this.postMenuItem = new JMenuItem();
    this.postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
    this.postMenuItem.setAction(this.postAction);
    this.extOpMenu.add(this.postMenuItem);

    this.extOpMenu.addSeparator();

    this.suspendMenuItem = new JMenuItem();
    this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.suspendMenuItem.setAction(this.suspendAction);
    this.extOpMenu.add(this.suspendMenuItem);

    // Here the text is set after setAction, using the same caption key as the action, so the item
    // shows the same caption as the others.
    this.resumeMenuItem = new JMenuItem();
    this.resumeMenuItem.setAction(this.resumeAction);
    this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(this.resumeMenuItem);

    this.extOpMenu.addSeparator();
    
    this.abolishMenuItem = new JMenuItem();
    this.abolishMenuItem.setAction(this.abolishAction);
    this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(this.abolishMenuItem);

    this.footerWestPanel = new JPanel();
    this.formFooterPanel.add(this.footerWestPanel, BorderLayout.WEST);


    // Shows PROGRESS_DESC, the pick-list description of the current bill's PROGRESS code.
    this.progressDescLabel = new JdbLabel();
    this.footerWestPanel.add(this.progressDescLabel);
    this.progressDescLabel.setDataSet(this.masterDataSet);
    this.progressDescLabel.setColumnName("PROGRESS_DESC");

    this.suspendedLabel = new JLabel();
    // Red status labels; their text comes from the SUSPEND and CANCEL captions, and showRowStatus
    // toggles their visibility.
    this.suspendedLabel.setForeground(SystemColor.RED);
    this.footerWestPanel.add(this.suspendedLabel);
    this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    this.cancelledLabel = new JLabel();
    this.cancelledLabel.setForeground(SystemColor.RED);
    this.footerWestPanel.add(this.cancelledLabel);
    this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    

    this.footerEastPanel = new JPanel();
    
    GridBagLayout gridBagLayout12 = new GridBagLayout();
     // Footer grid: label, number and name for the operator sit at gridx 1, 2 and 4, the checker
     // at 6, 7 and 9, and ACCK at 11, 12 and 14, with 5-pixel gaps in columns 0, 3, 5, 8, 10, 13
     // and 15.
     int[] gbl_x2 = {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
      int[] gbl_y2 = {5, 0, 5};
      gridBagLayout12.rowHeights = gbl_y2;
      gridBagLayout12.columnWidths = gbl_x2;

    this.footerEastPanel.setLayout(gridBagLayout12);
    this.formFooterPanel.add(this.footerEastPanel, BorderLayout.EAST);

    this.oprLabel = new JLabel();
    this.footerEastPanel.add(this.oprLabel, new GridBagConstraints(1, 1,
        1, 1,
        0.0D, 0.0D,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    this.oprNumLabel = new JdbLabel();
    this.oprNumLabel.setDataSet(this.masterDataSet);
    this.oprNumLabel.setColumnName("OPR_NUM");
    this.footerEastPanel.add(this.oprNumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    this.oprNameLabel = new JdbLabel();
    this.footerEastPanel.add(this.oprNameLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel.setDataSet(this.masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");
    this.chkrLabel = new JLabel();
    this.footerEastPanel.add(this.chkrLabel,
        new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    
    // The checker and ACCK number labels are locals, not fields, so nothing after this method can
    // reach them; they stay bound to CHKR_NUM and ACCK_NUM.
    final JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(this.masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    this.footerEastPanel.add(chkrNumLabel,
        new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    this.chkrNameLabel = new JdbLabel();
    this.footerEastPanel.add(this.chkrNameLabel,
        new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.chkrNameLabel.setDataSet(this.masterDataSet);
    this.chkrNameLabel.setColumnName("CHKR_NAME");

    this.acckLabel = new JLabel();
    this.footerEastPanel.add(this.acckLabel,
        new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    this.acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));

    final JdbLabel acckNumLabel = new JdbLabel();
    acckNumLabel.setDataSet(this.masterDataSet);
    acckNumLabel.setColumnName("ACCK_NUM");
    this.footerEastPanel.add(acckNumLabel,
        new GridBagConstraints(12, 1, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.acckNameLabel = new JdbLabel();
    this.footerEastPanel.add(this.acckNameLabel,
    new GridBagConstraints(14, 1, 1, 1, 0.0D, 0.0D,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    this.acckNameLabel.setDataSet(this.masterDataSet);
    this.acckNameLabel.setColumnName("ACCK_NAME");
    
    
    this.summarySpacerPanel = new JPanel();
    // Column 8 takes all extra width with weightx 1.0, keeping the two detail sums packed to the
    // left.
    this.detailSummaryExtendedPanel.add(this.summarySpacerPanel,
        new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    this.footerQtyLabel = new JLabel();
    this.footerQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    this.footerExtendedPanel.add(this.footerQtyLabel,
        new GridBagConstraints(1, 0,
            1, 1,
            0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    
    

    this.footerQtySumLabel = new JdbLabel();
    // Starts with the text 0 and is then bound to the master TTL_QTY_SUM aggregate; the
    // amortization sum label below does the same with TTL_AMOR_SUM.
    this.footerQtySumLabel.setText("0");
    this.footerQtySumLabel.setDataSet(this.masterDataSet);
    this.footerQtySumLabel.setColumnName("TTL_QTY_SUM");
    this.footerExtendedPanel.add(this.footerQtySumLabel,
        new GridBagConstraints(2, 0,
            1, 1,
            0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    
    
    this.footerAmorLabel = new JLabel();
    this.footerAmorLabel.setText(DataModel.getDefault().getLabel("CMB.TTL_AMOR"));
    this.footerExtendedPanel.add(this.footerAmorLabel,
        new GridBagConstraints(4, 0,
            1, 1,
            0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    this.footerAmorSumLabel = new JdbLabel();
    this.footerAmorSumLabel.setText("0");
    this.footerAmorSumLabel.setDataSet(this.masterDataSet);
    this.footerAmorSumLabel.setColumnName("TTL_AMOR_SUM");
    this.footerExtendedPanel.add(this.footerAmorSumLabel,
        new GridBagConstraints(5, 0,
            1, 1,
            0.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    
    this.footerFillerPanel = new JPanel();
    // Filler with weightx 1.0 pushes the footer sums to the left, as the summary spacer does for
    // the detail sums.
    this.footerExtendedPanel.add(this.footerFillerPanel,
        new GridBagConstraints(6, 0,
            1, 1,
            1.0D, 0.0D,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * Pick-list source for COST_GRP_NAME, filled in prepared from the CostGroupHelper record set.
   */
  private StorageDataSet costGroupDataSet;

  /**
   * Created by its field initializer before the constructor body runs, like the other seven action
   * fields, so initComponents can attach it to its menu item.
   */
  private Action confirmAction = new ConfirmAction();

  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves a product class code typed or picked into PROD_CLS_ID, PROD_NAME and the extended
     * product class columns of the detail row.
     */
    public void validate(final DataSet detailDataSet,
        final Column column, final Variant value)
        throws Exception {
      // value is the incoming cell value, coming either from typing or from the custom edit
      // dialog.
      String code = value.getString();
      
      // An empty code clears the id, the name and all extended columns instead of looking anything
      // up.
      if (code.length() == 0) {
        detailDataSet.setAssignedNull("PROD_CLS_ID");
        detailDataSet.setAssignedNull("PROD_NAME");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            productClassFormula, (StorageDataSet) detailDataSet);
      } else {
        // A product class picked from the dialog is used as is; a typed code is looked up first
        if (pickedProductClass == null) {
          VariantHolder productClassRecordSet = new VariantHolder();
          
          // The helper gets a two-slot array; slot 0 is the TransientRecordSet it fills, and only
          // that slot is read afterwards.
          productClassRecordSet.value = new RecordSet[] { new TransientRecordSet(), null };
          VariantHolder msg = new VariantHolder();

          // A failed lookup throws with the helper's message, which rejects the new code value.
          if (!ProductClassHelper.get(
              code, true, StockCostAmortizationBillFrame.this,
              productClassRecordSet, msg))
            throw new Exception ((String) msg.value);
          
          // The first record of the lookup result is used, and the cell is rewritten with its
          // canonical code.
          pickedProductClass = ((RecordSet[]) productClassRecordSet.value)[0].getRecord(0);
          // Writing into value replaces the value being validated, so the stored code is the one
          // from the looked-up record.
          value.setString(pickedProductClass.getField("PROD_CLS_CODE").getString());
        }

        try {
          // Id, name and extended columns are all written from the same record, keeping them
          // consistent with the code just stored.
          detailDataSet.setBigDecimal("PROD_CLS_ID",
              pickedProductClass.getField("PROD_CLS_ID").getNumber());
          detailDataSet.setString("PROD_NAME",
              pickedProductClass.getField("PROD_NAME").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              productClassFormula,
              (StorageDataSet) detailDataSet,
              pickedProductClass);
        } finally {
          // The picked record is cleared in every case, so a later typed value is never matched
          // against a stale dialog choice.
          pickedProductClass = null;
        }
      }
    }
  }

  /**
   * Set by the custom edit listener and read once, then cleared, by the column change listener.
   */
  private Record pickedProductClass = null;
  /**
   * Label and combo box for CAM_TYPE; the combo is also passed to ColumnRequiredException in
   * validateMaster.
   */
  private JLabel camTypeLabel;
  private JdbComboBox camTypeComboBox;
  /**
   * Pick-list source for CAM_TYPE_DESC, loaded from the CAM_TYPE code list.
   */
  private StorageDataSet camTypeDataSet;

  /**
   * Product class column formula for CMB; set in prepareData and read by prepared and by the
   * column change listener.
   */
  private String productClassFormula;
  
  /**
   * Number of days the document date filter covers by default; it stays -1 until prepareData reads
   * a valid parameter, and initializeFilter ignores values below 1.
   */
  private int defaultDays = -1;

  /**
   * Installed in the constructor on masterDataSet; only the inserted callback is overridden.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * Every new bill starts with COST_GRP_ID set to Global.GLOBAL_ID.
     */
    public void inserted(final DataSet masterDataSet) {
      masterDataSet.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);
      
    }
  }

  /**
   * Attached to the PROD_CLS_CODE detail column, which initComponents marks as custom-editable.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Opens the product class dialog and hands the chosen code back as the new cell value; the
     * record is kept in pickedProductClass so the change listener can skip a second lookup.
     * Returns null when the dialog is cancelled.
     */
    public Variant customEdit(final DataSet detailDataSet,
        final Column column) {
      RecordSet recordSet = null;
      
      // The dialog result is assigned and tested in one expression; a null result means nothing
      // was chosen and leaves pickedProductClass untouched.
      if ((recordSet = ProductClassSelectDialog.select(
          StockCostAmortizationBillFrame.this, null, false, false)) != null) {
        // Only the first selected record is used.
        pickedProductClass = recordSet.getRecord(0);
        
        // Returned as a STRING Variant holding only the code; the rest of the chosen record
        // travels through pickedProductClass.
        Variant edit = new Variant(Variant.STRING);
        edit.setString(pickedProductClass.getField("PROD_CLS_CODE").getString());
        
        return edit;
      } else return null;
    }
  }

 

  /**
   * Master panel fields for bill number and document date, both created read-only in
   * initComponents.
   */
  private JLabel cmbNumLabel;
  private JdbTextField cmbNumField;

  private JLabel docDateLabel;
  private JdbTextField docDateField;

  /**
   * Container of the basic info tab, holding totals and the three time stamps.
   */
  private JPanel basicInfoPanel;
 
  private JLabel fsclDateLabel;
  private JdbDatePicker fsclDatePicker;
  
  private JLabel opTimeLabel;
  private JdbTextField opTimeField;

  private JLabel chkTimeLabel;
  private JdbTextField chkTimeField;

  private JLabel postTimeLabel;
  private JdbTextField postTimeField;

  private JPanel spacerPanel;

  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;

  /**
   * Footer status labels, hidden in prepared and toggled by showRowStatus.
   */
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;

  /**
   * Footer widgets for the master sums TTL_QTY_SUM and TTL_AMOR_SUM.
   */
  private JPanel footerFillerPanel;
  private JdbLabel footerAmorSumLabel;
  private JLabel footerAmorLabel;
  private JdbLabel footerQtySumLabel;
  private JLabel footerQtyLabel;

  /**
   * Menu items in the extended operations menu; each takes its text and enabled state from its
   * Action.
   */
  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem postMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  /**
   * Remaining action fields; executeAction tells them apart by their class, not by which field
   * holds them.
   */
  private Action checkAction = new CheckAction();

  private Action uncheckAction = new UncheckAction();

  private Action postAction = new PostAction();
  
  private Action suspendAction = new SuspendAction();

  private Action resumeAction = new ResumeAction();

  private Action abolishAction = new AbolishAction();

  private Action redoAction = new RedoAction();

  /**
   * Footer halves: the west side shows progress and status labels, the east side operator, checker
   * and ACCK numbers and names.
   */
  private JPanel footerEastPanel;

  private JPanel footerWestPanel;

  private JdbLabel progressDescLabel;

  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JLabel acckLabel;
  private JdbLabel acckNameLabel;
  private JPanel summarySpacerPanel;
  /**
   * Pick-list sources loaded in prepared: progressDataSet from CMB_PROG and booleanDataSet from
   * BOOLEAN.
   */
  private StorageDataSet progressDataSet;
  private StorageDataSet booleanDataSet; 
  /**
   * Detail summary and basic info widgets for the amortization amount and quantity.
   */
  private JLabel detailAmorLabel;
  private JdbLabel detailAmorSumLabel;
  private JLabel basicAmorLabel;
  private JdbTextField ttlAmorField;
  private JLabel detailQtyLabel;
  private JdbLabel detailQtySumLabel;
  private JLabel basicQtyLabel;
  private JdbTextField ttlQtyField;
  
  /**
   * Cost group label and combo placed in master row 2.
   */
  private JLabel costGroupLabel;
  private JdbComboBox costGroupComboBox;
}

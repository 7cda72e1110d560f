package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
	  private JdbTextField ttlRwdField;
	  private JdbButton endUnitCodeButton;
	  private JdbTextField endUnitCodeField;
	  private JdbButton endWarehNumButton;
	  private JdbTextField endWarehNumField;
	  private JCheckBox businessOptionBox1;
	  private JCheckBox businessOptionBox2;
	  private JCheckBox boxAssisCheckBox;
	  private JdbButton rcvWarehCodeButton;
	  private JdbButton rcvUnitCodeButton;
	  private JdbTextField rcvWarehCodeField;
	  private JdbTextField rcvUnitCodeField;
	  private JLabel srcDocLabel;
	  private JdbTextField srcDocNumField;
	  private JdbButton deliveryRefButton;
	  private JdbButton deliveryModeButton;
	  private JdbTextField warehNumField;
	  private JdbComboBox delivModeCombo;
	  private JLabel boxSchedLabel;
	  private JLabel suspendedLabel;
	  private JdbComboBox srcDocTypeComboBox;
	  private JdbDatePicker fiscalDatePicker;
	  private JPanel boxPanel;
	  private JPanel bxiPanel;
	  private JPanel detailPanel2;
	  private JLabel locationLabel;
	  private JdbTextField locField;
	  private JdbButton locationButton;
	  private JdbTextField lgcWarehNumField;
	  private JdbButton remarksButton;
	  private TdDataSet bxiDataSet;
	  private GdnControl gdnControl = new GdnControl();
	  private boolean detailStatusEnabled = true;
	  private boolean taxEditable = false;
	  private boolean docTaxRateEditableByUnitPrice = false;
	  private String cpdMode = "";
	  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();
	  private ConfirmAction confirmAction = new ConfirmAction();
	  private RedoAction redoAction = new RedoAction();
	  private AbolishAction abolishAction = new AbolishAction();
	  private SuspendAction suspendAction = new SuspendAction();
	  private ResumeAction resumeAction = new ResumeAction();
	  private StartFetchAction startFetchAction = new StartFetchAction();
	  private StopFetchAction stopFetchAction = new StopFetchAction();
	  private FetchAction fetchAction = new FetchAction();
	  private ReverseFetchAction reverseFetchAction = new ReverseFetchAction();
	  private DeliverAction deliverAction = new DeliverAction();
	  private ReverseDeliverAction reverseDeliverAction = new ReverseDeliverAction();
	  private CheckingReportListAction checkingReportListAction = new CheckingReportListAction();
	  private PickListAction pickListAction = new PickListAction();
	  private BoxListAction boxListAction = new BoxListAction();
	  private DeliverScanAction deliverScanAction = new DeliverScanAction();
	  private DeliverCkrAction deliverCkrAction = new DeliverCkrAction();

	  /**
	   * View and add come from loadUserPrivileges. Modify and delete are validated against
	   * Global.UNKNOWN_ID, not a specific unit or warehouse.
	   */
	  protected void checkPrivileges() throws Exception {
	    VariantHolder info = new VariantHolder();
	    canView = this.loadUserPrivileges("GOODS_DELIVERY_NOTE_VIEW");
	    canInsert = this.loadUserPrivileges("GOODS_DELIVERY_NOTE_ADD");
	    canModify = SysUserPaHelper.validate(null, "GOODS_DELIVERY_NOTE_MODIFY", Global.UNKNOWN_ID, info);
	    canDelete = SysUserPaHelper.validate(null, "GOODS_DELIVERY_NOTE_DELETE", Global.UNKNOWN_ID, info);
	  }

	  /**
	   * Checks privilege pcd against the current master row according to cpdMode. "CPD_UNIT"
	   * checks the receiving unit and "WAREHOUSE" checks the warehouse. "CPD_UNIT AND WAREHOUSE"
	   * needs both to pass. Any other mode, including the empty default, passes if either check
	   * succeeds. A null id is checked as Global.UNKNOWN_ID. The same info holder is passed to
	   * every call, so after an OR or AND it holds whatever the last call that ran left in it.
	   */
	  private boolean validatePrivilege(String pcd, VariantHolder<String> info) {
	    if (this.cpdMode.equals("CPD_UNIT")) {
	      return SysUserPaHelper.validate(null, pcd, 
	                                      this.masterDataSet.isNull("RCV_UNIT_ID") ? 
	                                      Global.UNKNOWN_ID : 
	                                      this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), 
	                                      info);
	    } else if (this.cpdMode.equals("WAREHOUSE")) {
	      return SysUserPaHelper.validate(null, pcd, 
	                                      this.masterDataSet.isNull("WAREH_ID") ? 
	                                      Global.UNKNOWN_ID : 
	                                      this.masterDataSet.getBigDecimal("WAREH_ID"), 
	                                      info);
	    } else if (this.cpdMode.equals("CPD_UNIT AND WAREHOUSE")) {
	      // The && stops early, so the warehouse check runs only when the unit check passed.
	      return SysUserPaHelper.validate(null, pcd, 
	                                      this.masterDataSet.isNull("RCV_UNIT_ID") ? 
	                                      Global.UNKNOWN_ID : 
	                                      this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), 
	                                      info) && 
	          SysUserPaHelper.validate(null, pcd, 
	                                   this.masterDataSet.isNull("WAREH_ID") ? 
	                                   Global.UNKNOWN_ID : this.masterDataSet.getBigDecimal("WAREH_ID"), 
	                                   info) ? true : 
	          false;
	    } else if (SysUserPaHelper.validate(null, pcd, 
	                                        this.masterDataSet.isNull("RCV_UNIT_ID") ? 
	                                        Global.UNKNOWN_ID : 
	                                        this.masterDataSet.getBigDecimal("RCV_UNIT_ID"), 
	                                        info) || 
	               SysUserPaHelper.validate(null, pcd, 
	                                        this.masterDataSet.isNull("WAREH_ID") ? 
	                                        Global.UNKNOWN_ID : 
	                                        this.masterDataSet.getBigDecimal("WAREH_ID"), 
	                                        info)) {
	      return true;
	    }

	    return false;
	  }

	  /**
	   * Enables the data-aware components only for a new row or a row that canModifyRow allows.
	   * With an empty set they are all disabled, along with the workflow actions. Outside the
	   * "BUSINESS" schema, new and the business options are disabled.
	   */
	  @Override
	  protected void showStatus() {
	    super.showStatus();

	    if (this.masterDataSet.isEmpty() && 
	        !this.masterDataSet.isEditingNewRow()) {
	      Iterator iterator = this.dataAwareComponents.iterator();

	      while(iterator.hasNext()) {
	        DataSetAware dataAwareComponent = (DataSetAware)iterator.next();
	        DataSetHelper.enableDataAwareComponent(dataAwareComponent, false);
	      }
	    } else {
	      boolean b = this.masterDataSet.isEditingNewRow() || this.canModifyRow();
	      Iterator iterator = this.dataAwareComponents.iterator();

	      while(iterator.hasNext()) {
	        DataSetAware dataAwareComponent = (DataSetAware)iterator.next();
	        DataSetHelper.enableDataAwareComponent(dataAwareComponent, b);
	      }
	    }

	    // An empty master with no new row has no record to act on, so every row action is turned
	    // off.
	    if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
	      this.confirmAction.setEnabled(false);
	      this.redoAction.setEnabled(false);
	      this.suspendAction.setEnabled(false);
	      this.resumeAction.setEnabled(false);
	      this.abolishAction.setEnabled(false);
	      this.startFetchAction.setEnabled(false);
	      this.stopFetchAction.setEnabled(false);
	      this.fetchAction.setEnabled(false);
	      this.reverseFetchAction.setEnabled(false);
	      this.deliverAction.setEnabled(false);
	      this.reverseDeliverAction.setEnabled(false);
	      this.boxSchedLabel.setVisible(false);
	      this.suspendedLabel.setVisible(false);
	      this.pickListAction.setEnabled(false);
	      this.checkingReportListAction.setEnabled(false);
	      this.boxListAction.setEnabled(false);
	      this.deliverScanAction.setEnabled(false);
	    }

	    if (this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("BUSINESS")) {
	      this.businessOptionBox1.setEnabled(true);
	      this.businessOptionBox2.setEnabled(true);
	      this.boxAssisCheckBox.setEnabled(true);
	    } else {
	      // New is disabled outside the "BUSINESS" schema. It is not re-enabled here under
	      // "BUSINESS", so super.showStatus decides that.
	      this.newAction.setEnabled(false);
	      this.businessOptionBox1.setEnabled(false);
	      this.businessOptionBox2.setEnabled(false);
	      this.boxAssisCheckBox.setEnabled(false);
	    }

	  }

	  /**
	   * Deletion is allowed only in "PG" or "CN", when the row is neither suspended nor cancelled,
	   * and under the "BUSINESS" schema.
	   */
	  protected boolean canDeleteRow() {
	    String PROGRESS = this.masterDataSet.getString("PROGRESS");
	    boolean SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean CANCELLED = BoolStr.getBoolean(this.masterDataSet
	        .getString("CANCELLED"));

	    if ((PROGRESS.equals("PG") || PROGRESS.equals("CN")) && !SUSPENDED && 
	        !CANCELLED && this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("BUSINESS")) {
	      return true;
	    } else {
	      return false;
	    }
	  }

	  /**
	   * Editing is allowed only in "PG", not suspended or cancelled, under "BUSINESS", and with
	   * LDG_STB_NUM empty. LDG_STB_NUM and PROGRESS are read with getString and length/equals, so
	   * they are expected to be non-null.
	   */
	  @Override
	  protected boolean canModifyRow() {
	    String PROGRESS = this.masterDataSet.getString("PROGRESS");
	    boolean LDG_STB_SET = this.masterDataSet.getString("LDG_STB_NUM")
	        .length() > 0;
	    boolean SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean CANCELLED = BoolStr.getBoolean(this.masterDataSet
	        .getString("CANCELLED"));

	    if (PROGRESS.equals("PG") && !SUSPENDED && !CANCELLED && 
	        this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("BUSINESS") && 
	        !LDG_STB_SET) {
	      return true;
	    } else {
	      return false;
	    }
	  }

	  /**
	   * Recomputes field editability, tab availability and the enabled state of every workflow
	   * action for the current row or selection.
	   */
	  @Override
	  protected void showRowStatus() {
	    String PROGRESS = this.masterDataSet.getString("PROGRESS");
	    String DELIV_MODE = this.masterDataSet.getString("DELIV_MODE");
	    boolean LDG_STB_SET = this.masterDataSet.getString("LDG_STB_NUM")
	        .length() > 0;
	    boolean SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean CANCELLED = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
	    boolean PICK_REQD = BoolStr.getBoolean(this.masterDataSet.getString("PICK_REQD"));
	    boolean RCK_REQD = BoolStr.getBoolean(this.masterDataSet.getString("RCK_REQD"));
	    boolean BOX_REQD = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
	    boolean BOX_SCHD = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
	    boolean VEH_REQD = BoolStr.getBoolean(this.masterDataSet.getString("VEH_REQD"));
	    boolean CNSN_REQD = BoolStr.getBoolean(this.masterDataSet.getString("CNSN_REQD"));
	    boolean FSCL_DATE_APTD = BoolStr.getBoolean(this.masterDataSet.getString("FSCL_DATE_APTD"));
	    boolean SRC_DOC_EMPTY = this.masterDataSet.getString("SRC_DOC_TYPE").length() <= 0 && this.masterDataSet.getString("SRC_DOC_NUM").length() <= 0;
	    boolean LOC_ADOPTED = BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"));
	    boolean UID_ADOPTED = BoolStr.getBoolean(this.masterDataSet.getString("UID_ADOPTED"));
	    boolean BXI_ENABLED = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));
	    // Each of these controls keeps its current state, narrowed further so it is locked once a
	    // source document type or number is set. They are open only when both are empty.
	    this.rcvUnitCodeButton.setEnabled(this.rcvUnitCodeButton.isEnabled() && 
	                                      SRC_DOC_EMPTY);
	    this.rcvWarehCodeButton.setEnabled(this.rcvWarehCodeButton.isEnabled() && 
	                                       SRC_DOC_EMPTY);
	    this.rcvUnitCodeField.setEditable(this.rcvUnitCodeField.isEditable() && 
	                                      SRC_DOC_EMPTY);
	    this.rcvWarehCodeField.setEditable(this.rcvWarehCodeField.isEditable() && 
	                                       SRC_DOC_EMPTY);
	    this.endUnitCodeButton.setEnabled(this.endUnitCodeButton.isEnabled() && 
	                                      SRC_DOC_EMPTY);
	    this.endUnitCodeField.setEditable(this.endUnitCodeField.isEditable() && 
	                                      SRC_DOC_EMPTY);
	    this.endWarehNumButton.setEnabled(this.endWarehNumButton.isEnabled() && 
	                                      SRC_DOC_EMPTY);
	    this.endWarehNumField.setEditable(this.endWarehNumField.isEditable() && 
	                                      SRC_DOC_EMPTY);
	    // Location editing depends on LOC_ADOPTED and on whether the master data set allows
	    // updates. It ignores the control's prior state.
	    this.locationButton.setEnabled(this.masterDataSet.isEnableUpdate() && 
	                                   LOC_ADOPTED);
	    this.locField.setEditable(this.masterDataSet.isEnableUpdate() && 
	                              LOC_ADOPTED);
	    this.locationLabel.setForeground(LOC_ADOPTED ? 
	                                     SystemColor.activeCaption : 
	                                     null);
	    // An action in the fetch stage is needed when picking or rechecking is required, or when
	    // boxing is required but not yet scheduled. When b is false, a row in "CN" can be
	    // delivered directly.
	    boolean b = PICK_REQD || RCK_REQD || !BOX_SCHD && BOX_REQD;
	    this.suspendedLabel.setVisible(SUSPENDED);
	    this.boxSchedLabel.setVisible(CANCELLED);
	    // The control parameters depend on the row's warehouse and delivery mode. They must be
	    // loaded before the price and reward editability below reads them.
	    this.gdnControl.loadControlParameters(
	                this.masterDataSet.getBigDecimal("WAREH_ID"), DELIV_MODE);
	    this.ttlRwdField.setEditable(this.masterDataSet.isEnableUpdate() && 
	                                 this.gdnControl.displaysTotalReward);
	    this.detailDataSet.getColumn("UNIT_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.detailDataSet.getColumn("DISC_RATE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.detailDataSet.getColumn("FNL_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    // When prices are derived from the unit price, tax rate stays editable only if
	    // docTaxRateEditableByUnitPrice is false.
	    this.detailDataSet.getColumn("TAX_RATE").setEditable(
	                                                       !this.gdnControl.calculatesPriceByUnitPrice || !this.docTaxRateEditableByUnitPrice);
	    // TAX also requires taxEditable. The bxi data set has no TAX rule here.
	    this.detailDataSet.getColumn("TAX").setEditable((!this.gdnControl.calculatesPriceByUnitPrice || !this.docTaxRateEditableByUnitPrice) && this.taxEditable);
	    this.bxiDataSet.getColumn("UNIT_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.bxiDataSet.getColumn("DISC_RATE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.bxiDataSet.getColumn("FNL_PRICE").setEditable(!this.gdnControl.calculatesPriceByUnitPrice);
	    this.bxiDataSet.getColumn("TAX_RATE").setEditable(
	                                                    !this.gdnControl.calculatesPriceByUnitPrice || !this.docTaxRateEditableByUnitPrice);
	    // Once any progress value is set, the delivery mode, warehouse and source document
	    // controls are locked. Before that, the source type needs a delivery mode, and the number
	    // and lookup need a source type.
	    if (PROGRESS.length() > 0) {
	      this.delivModeCombo.setEnabled(false);
	      this.warehNumField.setEditable(false);
	      this.deliveryModeButton.setEnabled(false);
	      this.srcDocTypeComboBox.setEnabled(false);
	      this.srcDocNumField.setEditable(false);
	      this.deliveryRefButton.setEnabled(false);
	    } else {
	      this.srcDocTypeComboBox.setEnabled(DELIV_MODE.length() > 0);
	      this.srcDocNumField.setEditable(this.masterDataSet.getString(
	                                                          "SRC_DOC_TYPE").length() > 0);
	      this.deliveryRefButton.setEnabled(this.masterDataSet.getString(
	                                                              "SRC_DOC_TYPE").length() > 0);
	    }

	    // The logistics warehouse and remarks can still be changed in "PG" or before any progress
	    // is set.
	    this.lgcWarehNumField.setEditable(PROGRESS.length() == 0 || 
	                                      PROGRESS.equals("PG"));
	    this.remarksButton.setEnabled(PROGRESS.length() == 0 || 
	                                  PROGRESS.equals("PG"));
	    // The fiscal date is editable only when the row allows it and it is being edited.
	    this.fiscalDatePicker.setEditable(FSCL_DATE_APTD && this.isModified());
	    boolean confirmButtonEnabled = false;
	    boolean redoButtonEnabled = false;
	    boolean suspendButtonEnabled = false;
	    boolean resumeButtonEnabled = false;
	    boolean abolishButtonEnabled = false;
	    boolean fetchButtonEnabled = false;
	    boolean unfetchButtonEnabled = false;
	    boolean fetchFiButtonEnabled = false;
	    boolean unfetchFdButtonEnabled = false;
	    boolean deliverButtonEnabled = false;
	    boolean undeliverButtonEnabled = false;
	    boolean pickListEnabled = false;
	    boolean boxListEnabled = false;
	    boolean checkingReportEnabled = false;
	    boolean deliverScanEnabled = false;
	    boolean deliverCkrEnabled = false;
	    VariantHolder pi = new VariantHolder();
	    // Workflow actions are evaluated only when there are no unsaved edits. While the row is
	    // modified they all stay disabled.
	    if (!this.isModified()) {
	      if (this.listTable.getSelectedRowCount() > 1) {
	        // For a multi-row selection the master cursor is moved row by row. The loading flag
	        // and the disabled data set events keep those moves from triggering row-change
	        // handling and reentering this method.
	        boolean wasLoading = this.masterLoading;
	        this.masterLoading = true;
	        boolean wasChangeSupported = this.masterDataSet
	            .isEnableDataSetEvents();
	        this.masterDataSet.enableDataSetEvents(false);
	        int currentRow = this.masterDataSet.getRow();

	        try {
	          int[] rows = this.listTable.getSelectedRows();
	          confirmButtonEnabled = true;
	          redoButtonEnabled = true;
	          suspendButtonEnabled = true;
	          resumeButtonEnabled = true;
	          abolishButtonEnabled = true;
	          fetchButtonEnabled = true;
	          unfetchButtonEnabled = true;
	          fetchFiButtonEnabled = true;
	          unfetchFdButtonEnabled = true;
	          deliverButtonEnabled = true;
	          undeliverButtonEnabled = true;
	          int[] selectedRows = rows;
	          int rowCount = rows.length;

	          // An action stays enabled only if every selected row allows it.
	          for(int index = 0; index < rowCount; ++index) {
	            int row = selectedRows[index];
	            this.masterDataSet.goToRow(row);
	            LDG_STB_SET = this.masterDataSet.getString("LDG_STB_NUM")
	                .length() > 0;
	            PROGRESS = this.masterDataSet.getString("PROGRESS");
	            SUSPENDED = BoolStr.getBoolean(this.masterDataSet.getString(
	                                                                   "SUSPENDED"));
	            CANCELLED = BoolStr.getBoolean(this.masterDataSet.getString(
	                                                                   "CANCELLED"));
	            CNSN_REQD = BoolStr.getBoolean(this.masterDataSet.getString(
	                                                                   "CNSN_REQD"));
	            // This recomputes b for the current row with the same rule as above: pick or
	            // recheck required, or boxing required and not yet scheduled. It is used by the
	            // fetch and deliver rules.
	            b = BoolStr.getBoolean(this.masterDataSet.getString("PICK_REQD")) || 
	                BoolStr.getBoolean(this.masterDataSet.getString("RCK_REQD")) || 
	                !BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD")) && 
	                BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
	            VEH_REQD = BoolStr.getBoolean(this.masterDataSet.getString("VEH_REQD"));
	            // An action stays enabled only while every row satisfies its rule. The && also
	            // skips the privilege lookup once a flag is false.
	            confirmButtonEnabled = confirmButtonEnabled && !LDG_STB_SET && 
	                                   PROGRESS.equals("PG") && 
	                                   !SUSPENDED && 
	                                   !CANCELLED && 
	                                   this.validatePrivilege("GOODS_DELIVERY_NOTE_CONFIRM", pi);
	            redoButtonEnabled = redoButtonEnabled && !LDG_STB_SET && 
	                                PROGRESS.equals("CN") && 
	                                !SUSPENDED && 
	                                !CANCELLED && 
	                                this.validatePrivilege("GOODS_DELIVERY_NOTE_REDO", pi);
	            // Suspend is allowed until the row reaches the final stage its flags call for.
	            // That stage is "CD" when CNSN_REQD is set, "VD" when only VEH_REQD is set, and
	            // "DD" otherwise.
	            suspendButtonEnabled = suspendButtonEnabled && !SUSPENDED && 
	                                   !CANCELLED && (CNSN_REQD && 
	                                                      !PROGRESS.equals("CD") || 
	                                                      !CNSN_REQD && 
	                                                      VEH_REQD && 
	                                                      !PROGRESS.equals("VD") || 
	                                                      !CNSN_REQD && 
	                                                      !VEH_REQD && 
	                                                      !PROGRESS.equals("DD")) && 
	                                                                         this.validatePrivilege("GOODS_DELIVERY_NOTE_SUSPEND", pi);
	            resumeButtonEnabled = resumeButtonEnabled && SUSPENDED && 
	                                  !CANCELLED && 
	                                  this.validatePrivilege("GOODS_DELIVERY_NOTE_RESUME", pi);
	            abolishButtonEnabled = abolishButtonEnabled && !LDG_STB_SET && 
	                                   !CANCELLED && 
	                                   (PROGRESS.equals("PG") || 
	                                        PROGRESS.equals("CN")) && 
	                                                               this.validatePrivilege("GOODS_DELIVERY_NOTE_ABOLISH", pi);
	            fetchButtonEnabled = fetchButtonEnabled && !SUSPENDED && 
	                                 !CANCELLED && b && 
	                                 PROGRESS.equals("CN") && 
	                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	            unfetchButtonEnabled = unfetchButtonEnabled && !SUSPENDED && 
	                                   !CANCELLED && b && 
	                                   PROGRESS.equals("FI") && 
	                                   this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	            fetchFiButtonEnabled = fetchFiButtonEnabled && 
	                                   !CANCELLED && 
	                                   !SUSPENDED && b && PROGRESS.equals("FI") && 
	                                   this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	            unfetchFdButtonEnabled = unfetchFdButtonEnabled && 
	                                     !SUSPENDED && 
	                                     !CANCELLED && b && 
	                                     PROGRESS.equals("FD") && 
	                                     this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	            // Deliver needs "FD", or "CN" with no fetch stage needed (b false).
	            deliverButtonEnabled = deliverButtonEnabled && !LDG_STB_SET && 
	                                   !SUSPENDED && 
	                                   !CANCELLED && 
	                                   (PROGRESS.equals("FD") || 
	                                        (PROGRESS.equals("CN") && !b)) && 
	                                                                       this.validatePrivilege("GOODS_DELIVERY_NOTE_DELIVER", pi);
	            undeliverButtonEnabled = undeliverButtonEnabled && 
	                                     !LDG_STB_SET && 
	                                     !SUSPENDED && 
	                                     !CANCELLED && 
	                                     PROGRESS.equals("DD") && 
	                                     this.validatePrivilege("GOODS_DELIVERY_NOTE_UNDELIVER", pi);
	            // These flags are overwritten on every pass, so they end up reflecting only the
	            // last selected row. They use values read before the loop, not the row's own. The
	            // scan action is always off for a multi-row selection.
	            pickListEnabled = PICK_REQD;
	            boxListEnabled = BOX_REQD;
	            checkingReportEnabled = RCK_REQD;
	            deliverScanEnabled = false;
	            deliverCkrEnabled = RCK_REQD;
	          }
	        } finally {
	          // The cursor, the events and the loading flag are restored even if a row read or a
	          // privilege check throws. Events are re-enabled only if they were on before, so a
	          // caller that had them off keeps them off.
	          this.masterDataSet.goToRow(currentRow);
	          if (wasChangeSupported) {
	            this.masterDataSet.enableDataSetEvents(wasChangeSupported);
	          }

	          this.masterLoading = wasLoading;
	        }
	      } else {
	        // With a single selected row, the values read at the top of the method are used
	        // directly.
	        confirmButtonEnabled = PROGRESS.equals("PG") && !LDG_STB_SET && 
	                               !SUSPENDED && 
	                               !CANCELLED && 
	                               this.validatePrivilege("GOODS_DELIVERY_NOTE_CONFIRM", pi);
	        redoButtonEnabled = PROGRESS.equals("CN") && !LDG_STB_SET && 
	                            !SUSPENDED && 
	                            !CANCELLED && 
	                            this.validatePrivilege("GOODS_DELIVERY_NOTE_REDO", pi);
	        // Same suspend rule as in the multi-row loop. The final stage is "CD", "VD" or "DD",
	        // depending on CNSN_REQD and VEH_REQD.
	        suspendButtonEnabled = !SUSPENDED && !CANCELLED && (CNSN_REQD && 
	                                                               !PROGRESS.equals("CD") || 
	                                                               !CNSN_REQD && 
	                                                               VEH_REQD && 
	                                                               !PROGRESS.equals("VD") || 
	                                                               !CNSN_REQD && 
	                                                               !VEH_REQD && 
	                                                               !PROGRESS.equals("DD")) && 
	                                                                                  this.validatePrivilege("GOODS_DELIVERY_NOTE_SUSPEND", pi);
	        resumeButtonEnabled = SUSPENDED && !CANCELLED && 
	                              this.validatePrivilege("GOODS_DELIVERY_NOTE_RESUME", pi);
	        abolishButtonEnabled = !CANCELLED && !LDG_STB_SET && 
	                               (PROGRESS.equals("PG") || 
	                                    PROGRESS.equals("CN")) && 
	                                                           this.validatePrivilege("GOODS_DELIVERY_NOTE_ABOLISH", pi);
	        fetchButtonEnabled = !SUSPENDED && !CANCELLED && b && 
	                             PROGRESS.equals("CN") && 
	                             this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	        unfetchButtonEnabled = !SUSPENDED && !CANCELLED && b && 
	                               PROGRESS.equals("FI") && 
	                               this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	        fetchFiButtonEnabled = !CANCELLED && !SUSPENDED && b && 
	                               PROGRESS.equals("FI") && 
	                               this.validatePrivilege("GOODS_DELIVERY_NOTE_FETCH", pi);
	        unfetchFdButtonEnabled = !SUSPENDED && !CANCELLED && b && 
	                                 PROGRESS.equals("FD") && 
	                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_UNFETCH", pi);
	        // Same deliver rule as in the multi-row loop: "FD", or "CN" when b is false.
	        deliverButtonEnabled = !SUSPENDED && !LDG_STB_SET && 
	                               !CANCELLED && (PROGRESS.equals("FD") || 
	                                                  PROGRESS.equals("CN") && 
	                                                              !b) && 
	                                                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_DELIVER", pi);
	        undeliverButtonEnabled = !SUSPENDED && !LDG_STB_SET && 
	                                 !CANCELLED && PROGRESS.equals("DD") && 
	                                 this.validatePrivilege("GOODS_DELIVERY_NOTE_UNDELIVER", pi);
	        pickListEnabled = PICK_REQD;
	        boxListEnabled = BOX_REQD;
	        checkingReportEnabled = RCK_REQD;
	        deliverCkrEnabled = RCK_REQD;
	        deliverScanEnabled = PROGRESS.equals("FI");
	      }
	    }

	    // Under the "FISCAL" filter schema every workflow action is forced off, whatever the row
	    // state or privileges. The list and report actions are not affected.
	    if (this.dataSetFilterPanel.getSchema() != null && 
	        this.dataSetFilterPanel.getSchema().equals("FISCAL")) {
	      confirmButtonEnabled = false;
	      redoButtonEnabled = false;
	      suspendButtonEnabled = false;
	      resumeButtonEnabled = false;
	      abolishButtonEnabled = false;
	      fetchButtonEnabled = false;
	      unfetchButtonEnabled = false;
	      fetchFiButtonEnabled = false;
	      unfetchFdButtonEnabled = false;
	      deliverButtonEnabled = false;
	      undeliverButtonEnabled = false;
	    }

	    // Each action is first set to the opposite state, then to its final state.
	    this.confirmAction.setEnabled(!confirmButtonEnabled);
	    this.redoAction.setEnabled(!redoButtonEnabled);
	    this.suspendAction.setEnabled(!suspendButtonEnabled);
	    this.resumeAction.setEnabled(!resumeButtonEnabled);
	    this.abolishAction.setEnabled(!abolishButtonEnabled);
	    this.startFetchAction.setEnabled(!fetchButtonEnabled);
	    this.stopFetchAction.setEnabled(!unfetchButtonEnabled);
	    this.fetchAction.setEnabled(!fetchFiButtonEnabled);
	    this.reverseFetchAction.setEnabled(!unfetchFdButtonEnabled);
	    this.deliverAction.setEnabled(!deliverButtonEnabled);
	    this.reverseDeliverAction.setEnabled(!undeliverButtonEnabled);
	    this.pickListAction.setEnabled(!pickListEnabled);
	    this.boxListAction.setEnabled(!boxListEnabled);
	    this.checkingReportListAction.setEnabled(!checkingReportEnabled);
	    this.deliverCkrAction.setEnabled(!deliverCkrEnabled);
	    this.confirmAction.setEnabled(confirmButtonEnabled);
	    this.redoAction.setEnabled(redoButtonEnabled);
	    this.suspendAction.setEnabled(suspendButtonEnabled);
	    this.resumeAction.setEnabled(resumeButtonEnabled);
	    this.abolishAction.setEnabled(abolishButtonEnabled);
	    this.startFetchAction.setEnabled(fetchButtonEnabled);
	    this.stopFetchAction.setEnabled(unfetchButtonEnabled);
	    this.fetchAction.setEnabled(fetchFiButtonEnabled);
	    this.reverseFetchAction.setEnabled(unfetchFdButtonEnabled);
	    this.deliverAction.setEnabled(deliverButtonEnabled);
	    this.reverseDeliverAction.setEnabled(undeliverButtonEnabled);
	    this.pickListAction.setEnabled(pickListEnabled);
	    this.boxListAction.setEnabled(boxListEnabled);
	    this.checkingReportListAction.setEnabled(checkingReportEnabled);
	    // Like the pairs above, this goes to the opposite state and back so the final call always
	    // changes the value. This action is not part of the opposite pass above, so it gets its
	    // own pair here.
	    this.deliverScanAction.setEnabled(!deliverScanEnabled);
	    this.deliverScanAction.setEnabled(deliverScanEnabled);
	    this.deliverCkrAction.setEnabled(deliverCkrEnabled);
	    // If a tab is about to be disabled while it is selected, the pane first switches to the
	    // main detail panel. This keeps a disabled tab from staying in view.
	    if (!BXI_ENABLED && 
	        this.detailPane.getSelectedComponent() == this.bxiPanel) {
	      this.detailPane.setSelectedComponent(this.detailPanel);
	    }

	    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), 
	                                 BXI_ENABLED);
	    if (!BOX_SCHD && !BOX_REQD && 
	        this.detailPane.getSelectedComponent() == this.boxPanel) {
	      this.detailPane.setSelectedComponent(this.detailPanel);
	    }

	    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.boxPanel), 
	                                 BOX_SCHD || BOX_REQD);
	    // The second detail tab stays available while detailStatusEnabled is true, even without
	    // UID adoption.
	    if (!UID_ADOPTED && !this.detailStatusEnabled && 
	        this.detailPane.getSelectedComponent() == this.detailPanel2) {
	      this.detailPane.setSelectedComponent(this.detailPanel);
	    }

	    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.detailPanel2),
	                                 UID_ADOPTED || this.detailStatusEnabled);
	  }
}

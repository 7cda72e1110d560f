package com.jalratro.crosslink.sales.order.client;

import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import javax.swing.JButton;

public class SalesContractFrame extends MasterDetailFrame {
	
	/**
	 * These checks use Global.UNKNOWN_ID, so they are not tied to any vendee or warehouse.
	 */
	protected void checkPrivileges() throws Exception {
		
		// One holder is shared by every check, so each call may overwrite what the previous one
		// put in it.
		VariantHolder vh = new VariantHolder();
		
		canView = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_VIEW", Global.UNKNOWN_ID, vh);
		canInsert = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_ADD", Global.UNKNOWN_ID, vh);
		canModify = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_MODIFY", Global.UNKNOWN_ID, vh);
		canDelete = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_DELETE", Global.UNKNOWN_ID, vh);
		autoCloseFlag = SysUserPaHelper.validate(
				null, "PURCHASE_CONTRACT_ADD", Global.UNKNOWN_ID, vh);
		canAdjust = SysUserPaHelper.validate(
				null, "SALES_CONTRACT_ADJUST", Global.UNKNOWN_ID, vh);
	}
	
	// Validates the privilege against the vendee and/or the vendor warehouse
	// of the master record, depending on the configured scope.
	private boolean checkScopePrivilege(String action,
			VariantHolder<String> vh) {
		
		// Any partyScope other than the three named values, including the default empty string,
		// passes if either the vendee or the vendor warehouse is allowed; a null id is checked as
		// Global.UNKNOWN_ID.
		if (partyScope.equals("VENDEE"))
			
			return SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VENDEE_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"), vh);
		else if (partyScope.equals("WAREHOUSE"))
			
			return SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VDR_WAREH_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID"), vh);
		else if (partyScope.equals("VENDEE AND WAREHOUSE"))
			
			return  (SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VENDEE_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"), vh) &&
					SysUserPaHelper.validate(null, action,
							masterDataSet.isNull("VDR_WAREH_ID") ?
									Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID"), vh)) ?
											true : false;
		else
			
			return  (SysUserPaHelper.validate(null, action,
					masterDataSet.isNull("VENDEE_ID") ?
							Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"), vh) ||
					SysUserPaHelper.validate(null, action,
							masterDataSet.isNull("VDR_WAREH_ID") ?
									Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VDR_WAREH_ID"), vh)) ?
											true : false;
	}
	
	@Override
	protected void showStatus() {
		
		super.showStatus();
		
		// With no master row and no new row being inserted, every workflow, purchase and adjust
		// action and both buttons are turned off; otherwise the superclass state is left as is.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			closeAction.setEnabled(false);
			reuseAction.setEnabled(false);
			
			turnToPurchaseAction.setEnabled(false);
			joinPurchaseAction.setEnabled(false);
			quitPurchaseAction.setEnabled(false);
			finishPurchaseAction.setEnabled(false);
			restartPurchaseAction.setEnabled(false);
			
			adjustAction.setEnabled(false);
			adjustHistoryAction.setEnabled(false);
			
			firstActionButton.setEnabled(false);
			printAllButton.setEnabled(false);
		}
	}
	
	@Override
	protected void showDetailStatus() {
		
		boolean bxiEnabled = BoolStr.getBoolean(
				masterDataSet.getString("BXI_ENABLED"));
		
		// The detail grid is editable only while BXI is off for the master row; this is stored
		// before the superclass refresh runs.
		detailEditables.put(detailDataSet, !bxiEnabled);
		
		super.showDetailStatus();
		
		// Generating from a source document needs either detail insert plus batch entry, or BXI
		// insert, and is refused once BASE_PSC_NUM holds a value.
		srcDocGenerateAction.setEnabled(
				((detailNewAction.isEnabled() && detailBatchAction.isEnabled()) ||
						bxiNewAction.isEnabled()) &&
						masterDataSet.getString("BASE_PSC_NUM").length() == 0);
		
		// Data collector import needs detail insert enabled plus a non-empty device and format
		// file; null and "" both count as missing.
		boolean dcNewEnabled = detailNewAction.isEnabled() &&
				dataCollectorDevice != null && dataCollectorDevice.length() > 0 &&
				dataCollectorFormatFile != null &&
				dataCollectorFormatFile.length() > 0;
		
		detailImportFromDcAction.setEnabled(!dcNewEnabled);
		detailImportFromDcAction.setEnabled(dcNewEnabled);
	}
	
	@Override
	protected boolean canModifyRow() {
		
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(
				masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(
				masterDataSet.getString("CANCELLED"));
		
		// Unlike deletion, modification is limited to PG; suspended or cancelled rows are
		// read-only.
		if (progress.equals("PG") && !suspended && !cancelled)
			
			return true;
		else
			
			return false;
	}
	
	protected boolean canDeleteRow() {
		
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(
				masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(
				masterDataSet.getString("CANCELLED"));
		boolean itmdPscNumFilled = masterDataSet.getString(
				"ITMD_PSC_NUM").length() > 0;
		boolean execPscNumFilled = masterDataSet.getString(
				"EXEC_PSC_NUM").length() > 0;
		boolean isInstallment =
			(BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD")) ||
					BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD")));
		// A base installment is a row that is not itself an installment but already has an
		// ITMD_PSC_NUM.
		boolean isBaseIntallment = (!isInstallment) && itmdPscNumFilled;
		
		// Deletion is allowed in PG or CN only, never while suspended or cancelled, never for an
		// installment that already has an EXEC_PSC_NUM, and never for a base installment.
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended &&
				!cancelled && !(isInstallment && execPscNumFilled) &&
				!isBaseIntallment)
			
			return true;
		else
			
			return false;
	}
	
	/**
	 * Empty by default, which selects the either-party rule in checkScopePrivilege.
	 */
	private String partyScope = "";
	
	private String dataCollectorDevice = null;
	
	private String dataCollectorFormatFile = null;
	
	private boolean canAdjust = false;
	
	private JButton firstActionButton, printAllButton;
	
	private ConfirmAction confirmAction = new ConfirmAction();
	
	private RedoAction redoAction = new RedoAction();
	
	private CheckAction checkAction = new CheckAction();
	
	private UncheckAction uncheckAction = new UncheckAction();
	
	private SuspendAction suspendAction = new SuspendAction();
	
	private ResumeAction resumeAction = new ResumeAction();
	
	private AbolishAction abolishAction = new AbolishAction();
	
	private SrcDocGenerateAction srcDocGenerateAction =
		new SrcDocGenerateAction();
	
	private AdjustAction adjustAction = new AdjustAction();
	
	private AdjustHistoryAction adjustHistoryAction =
		new AdjustHistoryAction();
	
	private TurnToPurchaseAction turnToPurchaseAction =
		new TurnToPurchaseAction();
	
	private JoinPurchaseAction joinPurchaseAction =
		new JoinPurchaseAction();
	
	private RestartPurchaseAction restartPurchaseAction =
		new RestartPurchaseAction();
	
	private QuitPurchaseAction quitPurchaseAction =
		new QuitPurchaseAction();
	
	private FinishPurchaseAction finishPurchaseAction =
		new FinishPurchaseAction();
	
	private boolean autoCloseFlag = false;
	
	private CloseAction closeAction = new CloseAction();
	
	private ReuseAction reuseAction = new ReuseAction();
	
	private BxiNewAction bxiNewAction = new BxiNewAction();
	
	private DetailImportFromDcAction detailImportFromDcAction =
		new DetailImportFromDcAction();
}

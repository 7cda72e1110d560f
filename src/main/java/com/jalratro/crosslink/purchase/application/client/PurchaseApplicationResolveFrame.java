/*
 * Lists checked purchase applications (PUA) that are neither suspended nor cancelled, and lets the
 * user open one or hand several for allocation. prepareData fetches system-code, progress and
 * document-type record sets, and prepared loads them into the lookup datasets behind the
 * description pick lists. On every refresh, beforeRefresh rebuilds the filter from fixed status
 * conditions, "PUA_NUM !=" conditions for the numbers in excludedDocNums, and the user's own
 * conditions; listEntity then fetches rows from the remote PurchaseApplication service. showStatus
 * enables Detail and Allocate from the current selection. Allocate removes the chosen rows locally
 * and passes them, with the shared exclusion map and frame list, to a new allocating frame.
 */
package com.jalratro.crosslink.purchase.application.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class PurchaseApplicationResolveFrame extends SingleDataSetFrame {
	
	private JButton detailButton;
	
	private JButton allocateButton;
	
	/**
	 * Pick-list source for the RQD_CTRL description column, filled in prepared from the RQD_CTRL
	 * system-code record set.
	 */
	private StorageDataSet rqdCtrlSet;
	
	/**
	 * Pick-list source for the PROGRESS description column, filled from the PSX_PROG system-code
	 * record set.
	 */
	private StorageDataSet progressSet;
	
	/**
	 * Filled from the BOOLEAN system codes and shared by every description column whose code is
	 * looked up in the CODE column, such as VDE_INVD, PUA_GEN, EFFECTIVE and CANCELLED.
	 */
	private StorageDataSet sysCodeSet;
	
	/**
	 * Filled from the business types for document type "PUA" and used to look up the PUA_TYPE
	 * description.
	 */
	private StorageDataSet docTypeSet;
	
	/**
	 * Handed to each allocating frame through bindParent; this class never reads it itself.
	 */
	private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();
	
	// document type -> document numbers excluded from the list
	private HashMap<String, ArrayList<String>> excludedDocNums =
			new HashMap<String, ArrayList<String>>();
	
	/**
	 * Stays -1 when the parameter is missing or not an integer, because prepareData swallows the
	 * parse error, and then initializeFilter sets no default date range.
	 */
	private int defaultDaysInFilter = -1;
	
	/**
	 * Created by a field initializer, which runs before the constructor body, so the action
	 * already exists when initColumns binds it to the toolbar button.
	 */
	private DetailAction detailAction = new DetailAction();
	
	private AllocateAction allocateAction = new AllocateAction();
	
	public PurchaseApplicationResolveFrame() {
		try {
			initColumns();
			
			// If initColumns throws, this put is skipped and the map has no "PUA" entry;
			// beforeRefresh checks for null, so the list then simply carries no exclusions.
			excludedDocNums.put("PUA", new ArrayList<String>());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Packing happens after the columns and toolbar are set up, so the preferred size set in
		// initColumns is taken into account.
		pack();
	}
	
	private void initColumns() throws Exception { //DataSet.columns
		docTypeSet = new StorageDataSet();
		sysCodeSet = new StorageDataSet();
		rqdCtrlSet = new StorageDataSet();
		progressSet = new StorageDataSet();
		
		Column unitId = new Column();
		unitId.setVisible(0);
		unitId.setModel("PUA.UNIT_ID");
		
		Column UnitCode = new Column();
		UnitCode.setVisible(0);
		UnitCode.setModel("SYS_UNIT.UNIT_CODE");
		
		Column UnitName = new Column();
		UnitName.setVisible(0);
		UnitName.setModel("SYS_UNIT.UNIT_NAME");
		
		Column puaNum = new Column();
		puaNum.setModel("PUA.PUA_NUM");
		
		Column psxNum = new Column();
		psxNum.setVisible(0);
		psxNum.setModel("PUA.PSX_NUM");
		
		Column puaType = new Column();
		puaType.setVisible(0);
		puaType.setModel("PUA.PUA_TYPE");

		// Finds the docTypeSet row whose PUA_TYPE equals this row's PUA_TYPE and shows that row's
		// DESCRIPTION.
		Column puaTypeDesc = new Column();
		puaTypeDesc.setPickList(new PickListDescriptor(
			docTypeSet,
			new String[] {"PUA_TYPE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PUA_TYPE"},
			"DESCRIPTION",
			true));
		puaTypeDesc.setModel("PUA_TYPE.PUA_TYPE_DESC");
		
		Column docDate = new Column();
		docDate.setModel("PSX.DOC_DATE");
		
		Column psxType = new Column();
		psxType.setVisible(0);
		psxType.setModel("PSX.PSX_TYPE");
		
		Column venderId = new Column();
		venderId.setVisible(0);
		venderId.setModel("PSX.VENDER_ID");
		
		Column venderNum = new Column();
		venderNum.setModel("VENDER.VENDER_NUM");
		
		Column venderName = new Column();
		venderName.setModel("VENDER.VENDER_NAME");
		
		Column rcvWarehId = new Column();
		rcvWarehId.setVisible(0);
		rcvWarehId.setModel("PSX.RCV_WAREH_ID");
		
		Column rcvWarehNum = new Column();
		rcvWarehNum.setCustomEditable(true);
		rcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
		
		Column rcvWarehName = new Column();
		rcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
		
		Column vdeInvd = new Column();
		vdeInvd.setVisible(0);
		vdeInvd.setModel("PSX.VDE_INVD");
		
		Column vdeInvdDesc = new Column();
		vdeInvdDesc.setVisible(0);
		// Each description column below matches its own code column against CODE in sysCodeSet and
		// shows DESCRIPTION.
		vdeInvdDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"VDE_INVD"},
			"DESCRIPTION",
			true));
		vdeInvdDesc.setModel("SYS_CODE_DESC.VDE_INVD_DESC");
		
		Column puaAutoGen = new Column();
		puaAutoGen.setVisible(0);
		puaAutoGen.setModel("PSX.PUA_AUTO_GEN");
		
		Column puaAutoGenDesc = new Column();
		puaAutoGenDesc.setVisible(0);
		puaAutoGenDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PUA_AUTO_GEN"},
			"DESCRIPTION",
			true));
		puaAutoGenDesc.setModel("SYS_CODE_DESC.PUA_AUTO_GEN_DESC");
		
		Column puaGen = new Column();
		puaGen.setVisible(0);
		puaGen.setModel("PSX.PUA_GEN");
		
		Column puaGenDesc = new Column();
		puaGenDesc.setVisible(0);
		puaGenDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PUA_GEN"},
			"DESCRIPTION",
			true));
		puaGenDesc.setModel("SYS_CODE_DESC.PUA_GEN_DESC");
		
		Column puaAutoChk = new Column();
		puaAutoChk.setVisible(0);
		puaAutoChk.setModel("PSX.PUA_AUTO_CHK");
		
		Column puaAutoChkDesc = new Column();
		puaAutoChkDesc.setVisible(0);
		puaAutoChkDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PUA_AUTO_CHK"},
			"DESCRIPTION",
			true));
		puaAutoChkDesc.setModel("SYS_CODE_DESC.PUA_AUTO_CHK_DESC");
		
		Column delivWarehId = new Column();
		delivWarehId.setVisible(0);
		delivWarehId.setModel("PSX.DELIV_WAREH_ID");
		
		Column delivWarehNum = new Column();
		delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		
		Column delivWarehName = new Column();
		delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		
		Column slaAutoGen = new Column();
		slaAutoGen.setVisible(0);
		slaAutoGen.setModel("PSX.PUA_AUTO_GEN");
		
		Column slaAutoGenDesc = new Column();
		slaAutoGenDesc.setVisible(0);
		slaAutoGenDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"SLA_AUTO_GEN"},
			"DESCRIPTION",
			true));
		slaAutoGenDesc.setModel("SYS_CODE_DESC.SLA_AUTO_GEN_DESC");
		
		Column puaGen2 = new Column();
		puaGen2.setVisible(0);
		puaGen2.setModel("PSX.PUA_GEN");
		
		Column puaGenDesc2 = new Column();
		puaGenDesc2.setVisible(0);
		puaGenDesc2.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PUA_GEN"},
			"DESCRIPTION",
			true));
		puaGenDesc2.setModel("SYS_CODE_DESC.PUA_GEN_DESC");
		
		Column puaAutoChk2 = new Column();
		puaAutoChk2.setVisible(0);
		puaAutoChk2.setModel("PSX.PUA_AUTO_CHK");
		
		Column puaAutoChkDesc2 = new Column();
		puaAutoChkDesc2.setVisible(0);
		puaAutoChkDesc2.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PUA_AUTO_CHK"},
			"DESCRIPTION",
			true));
		puaAutoChkDesc2.setModel("SYS_CODE_DESC.PUA_AUTO_CHK_DESC");
		
		Column rqdCtrl = new Column();
		rqdCtrl.setVisible(0);
		rqdCtrl.setModel("PSX.RQD_CTRL");
		
		Column rqdCtrlDesc = new Column();
		rqdCtrlDesc.setVisible(0);
		// Looks up rqdCtrlSet rather than the shared sysCodeSet, since the RQD_CTRL codes are
		// loaded separately.
		rqdCtrlDesc.setPickList(new PickListDescriptor(
			rqdCtrlSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"RQD_CTRL"},
			"DESCRIPTION",
			true));
		rqdCtrlDesc.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
		
		Column reqdDate = new Column();
		reqdDate.setVisible(0);
		reqdDate.setModel("PSX.REQD_DATE");
		
		Column bxiEnabled = new Column();
		bxiEnabled.setVisible(0);
		bxiEnabled.setModel("PSX.BXI_ENABLED");
		
		Column bxiEnabledDesc = new Column();
		bxiEnabledDesc.setVisible(0);
		bxiEnabledDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"BXI_ENABLED"},
			"DESCRIPTION",
			true));
		bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		
		Column ttlQty = new Column();
		ttlQty.setModel("PSX.TTL_QTY");
		
		Column ttlBox = new Column();
		ttlBox.setModel("PSX.TTL_BOX");
		
		Column ttlVal = new Column();
		ttlVal.setModel("PSX.TTL_VAL");
		
		Column ttlMkv = new Column();
		ttlMkv.setModel("PSX.TTL_MKV");
		
		Column oprId = new Column();
		oprId.setVisible(0);
		oprId.setModel("PSX.OPR_ID");
		
		Column oprNum = new Column();
		oprNum.setVisible(0);
		oprNum.setModel("OPR.OPR_NUM");
		
		Column oprName = new Column();
		oprName.setVisible(0);
		oprName.setModel("OPR.OPR_NAME");
		
		Column opTime = new Column();
		opTime.setVisible(0);
		opTime.setModel("PSX.OP_TIME");
		
		Column chkrId = new Column();
		chkrId.setVisible(0);
		chkrId.setModel("PSX.CHKR_ID");
		
		Column chkrNum = new Column();
		chkrNum.setVisible(0);
		chkrNum.setModel("CHKR.CHKR_NUM");
		
		Column chkrName = new Column();
		chkrName.setVisible(0);
		chkrName.setModel("CHKR.CHKR_NAME");
		
		Column chkTime = new Column();
		chkTime.setVisible(0);
		chkTime.setModel("PSX.CHK_TIME");
		
		Column progress = new Column();
		progress.setVisible(0);
		progress.setModel("PSX.PROGRESS");
		
		Column progressDesc = new Column();
		progressDesc.setVisible(0);
		// Uses progressSet, which holds the PSX_PROG codes, instead of sysCodeSet.
		progressDesc.setPickList(new PickListDescriptor(
			progressSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"PROGRESS"},
			"DESCRIPTION",
			true));
		progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		
		Column effective = new Column();
		effective.setVisible(0);
		effective.setModel("PSX.EFFECTIVE");
		
		Column effectiveDesc = new Column();
		effectiveDesc.setVisible(0);
		effectiveDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"EFFECTIVE"},
			"DESCRIPTION",
			true));
		effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		
		Column suspended = new Column();
		suspended.setVisible(0);
		suspended.setModel("SLA.SUSPENDED");
		
		Column suspendedDesc = new Column();
		suspendedDesc.setVisible(0);
		suspendedDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"SUSPENDED"},
			"DESCRIPTION",
			true));
		suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		
		Column cancelled = new Column();
		cancelled.setVisible(0);
		cancelled.setModel("PSX.CANCELLED");
		
		Column cancelledDesc = new Column();
		cancelledDesc.setVisible(0);
		cancelledDesc.setPickList(new PickListDescriptor(
			sysCodeSet,
			new String[] {"CODE"},
			new String[] {"DESCRIPTION"},
			new String[] {"CANCELLED"},
			"DESCRIPTION",
			true));
		cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		
		Column ramarks = new Column();
		ramarks.setModel("PSX.REMARKS");
		
		// An AggDescriptor with no grouping columns sums TTL_QTY over the whole dataset; the
		// result gets its own column name so that it does not clash with TTL_QTY itself.
		Column ttlQtySum = new Column();
		ttlQtySum.setModel("PSX.TTL_QTY");
		ttlQtySum.setColumnName("TTL_QTY_SUM");
		ttlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		ttlQtySum.setCalcType(2);
		
		Column ttlValSum = new Column();
		ttlValSum.setModel("PSX.TTL_VAL");
		ttlValSum.setColumnName("TTL_VAL_SUM");
		ttlValSum.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		ttlValSum.setCalcType(2);
		
		// The position of each column in this array is its position in the dataset; hidden columns
		// still carry values, for example VENDER_ID for the vendor check in showStatus.
		dataSet.setColumns(new Column[] { unitId, UnitCode, UnitName,
			puaNum, psxNum, puaType, puaTypeDesc,
			docDate, psxType, venderId, venderNum, venderName,
			rcvWarehId, rcvWarehNum, rcvWarehName, vdeInvd,
			vdeInvdDesc, puaAutoGen, puaAutoGenDesc, puaGen,
			puaGenDesc, puaAutoChk, puaAutoChkDesc, delivWarehId,
			delivWarehNum, delivWarehName, slaAutoGen, slaAutoGenDesc,
			puaGen2, puaGenDesc2, puaAutoChk2, puaAutoChkDesc2,
			rqdCtrl, rqdCtrlDesc, reqdDate, bxiEnabled, bxiEnabledDesc,
			ttlQty, ttlBox, ttlVal, ttlMkv, oprId, oprNum, oprName,
			opTime, chkrId, chkrNum, chkrName, chkTime, progress,
			progressDesc, effective, effectiveDesc, suspended,
			suspendedDesc, cancelled, cancelledDesc, ramarks, ttlQtySum, ttlValSum });
		
		setTitle(DataModel.getDefault().getCaption("PURCHASE_APPLICATION_RESOLVE"));
		
		// Sizes the list by row height, so a 16-pixel row gives 640 by 288 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 18));
		
		listTable.setEditable(false);
		// Double-clicking a row opens that application's document.
		listTable.addMouseListener(new DocNumMouseListerner());
		// Multiple selection is required, because Allocate works on every selected row at once.
		listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// The frame only reads data, so the standard editing and filter buttons are hidden.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		filterButton.setVisible(false);
		// The component directly after the cancel button is hidden as well, so nothing from the
		// removed editing group stays on the toolbar.
		mainToolBar.getComponent(
			mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
		
		detailButton = new JButton();
		detailButton.setAction(detailAction);
		// Clearing the text leaves only the icon on the button, with the action's
		// SHORT_DESCRIPTION as its tooltip.
		detailButton.setText("");
		mainToolBar.add(detailButton);
		
		mainToolBar.addSeparator();
		
		allocateButton = new JButton();
		allocateButton.setAction(allocateAction);
		allocateButton.setText("");
		mainToolBar.add(allocateButton);
	}
	
	/**
	 * The array positions matter: prepared reads index 0 as the BOOLEAN codes, 1 as RQD_CTRL, 2 as
	 * PSX_PROG and 3 as the PUA document types.
	 */
	protected Object prepareData() throws Exception {
		Object[] result = new Object[] {
			SysCodeHelper.getRecordSet("BOOLEAN"), //0
			SysCodeHelper.getRecordSet("RQD_CTRL"), //1
			SysCodeHelper.getRecordSet("PSX_PROG"), //2
			BusinessTypeHelper.getByUserDocType(null, "PUA") }; //3
		
		try {
			defaultDaysInFilter = (new Integer(
				SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
		}
		catch (Exception ex) {}
		
		return result;
	}
	
	/**
	 * The lookup sets are filled before showStatus runs, so descriptions and action states reflect
	 * the loaded data.
	 */
	protected void prepared(Object result) throws RemoteException {
		Object[] r = (Object[])result;
		
		DataSetHelper.loadFromRecordSet(sysCodeSet, (RecordSet)r[0]);
		DataSetHelper.loadFromRecordSet(rqdCtrlSet, (RecordSet)r[1]);
		DataSetHelper.loadFromRecordSet(progressSet, (RecordSet)r[2]);
		DataSetHelper.loadFromRecordSet(docTypeSet, (RecordSet)r[3]);
		
		showStatus();
	}
	
	@Override
	protected void showStatus() {
		super.showStatus();
		
		// When rows exist but none is selected, the dataset's current row is selected so that the
		// actions can become enabled.
		int rowCount = dataSet.getRowCount();
		if (rowCount > 0 &&
			listTable.getSelectedRow() ==-1)
			listTable.getSelectionModel().setSelectionInterval(dataSet.getRow(), dataSet.getRow());
		
		boolean selectedRowsAsSameVenderFlag = true;
		BigDecimal venderId = null;
		
		DataRow row = new DataRow(dataSet);
		int[] selectedRows = listTable.getSelectedRows();
		
		// Compares each selected row's vendor with the previous one's and stops at the first
		// difference. For vendors 7, 7 and 9, the flag turns false at the third row.
		for (int i = 0; i < selectedRows.length; ++i) {
			listTable.getDataSet().getDataRow(selectedRows[i], row);
			
			if (i > 0 && venderId.compareTo(row.getBigDecimal("VENDER_ID")) != 0) {
				selectedRowsAsSameVenderFlag = false;
				break;
			}
			
			venderId = row.getBigDecimal("VENDER_ID");
		}
		
		// True only when all selected rows share one vendor, the list has rows and at least one
		// row is selected.
		boolean suit = !selectedRowsAsSameVenderFlag
							? false
							: (rowCount > 0 &&
								listTable.getSelectedRow() !=-1
								? true
								: false);
		
		// Detail opens a single document, so it needs exactly one selected row; Allocate accepts
		// any number of rows from the same vendor.
		detailAction.setEnabled(suit &&
								rowCount > 0 &&
								selectedRows.length == 1);
		allocateAction.setEnabled(suit &&
								  rowCount > 0);
	}
	
	@Override
	protected boolean beforeRefresh() {
		// The user's current conditions are captured before setRoot replaces the root, so they can
		// be re-attached under the new AND.
		ConditionTree temp = filterTree.isEmpty() ? null : filterTree.derive(filterTree.getRoot());
		
		filterTree.setRoot(new ConditionJointNode("AND"));
		
		// Only applications with progress "CK" that are not suspended ("F") and not cancelled
		// ("F") are listed.
		ConditionLeafNode pr =new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
		pr.setString("CK");
		filterTree.addChildLast(filterTree.getRoot(), pr);
		
		ConditionLeafNode sp = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
		sp.setString("F");
		filterTree.addChildLast(filterTree.getRoot(), sp);
		
		ConditionLeafNode cc = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
		cc.setString("F");
		filterTree.addChildLast(filterTree.getRoot(), cc);
		
		ArrayList<String> puaNums = excludedDocNums.get("PUA");
		
		// Each excluded number becomes a "PUA_NUM !=" leaf. Exclusions {A, B} give OR(AND(PUA_NUM
		// != A, PUA_NUM != B)), and a single exclusion {A} gives OR(PUA_NUM != A).
		if (puaNums != null &&
			puaNums.size() > 0) {
			ConditionJointNode or = new ConditionJointNode("OR");
			filterTree.addChildLast(filterTree.getRoot(), or);
			
			String[] numItems = puaNums.toArray(new String[0]);
			
			if (numItems.length > 1) {
				ConditionJointNode and = new ConditionJointNode("AND");
				filterTree.addChildLast(or, and);
				
				for (String numItem : numItems) {
					ConditionLeafNode ln =new ConditionLeafNode("PUA_NUM", RecordFieldFormat.STRING, "!=");
					ln.setString(numItem);
					filterTree.addChildLast(and, ln);
				}
			}
			else {
				ConditionLeafNode ln =new ConditionLeafNode("PUA_NUM", RecordFieldFormat.STRING, "!=");
				ln.setString(numItems[0]);
				filterTree.addChildLast(or, ln);
			}
		}
		
		// The user's conditions join the fixed ones under the root AND, so both must hold.
		if (temp != null)
			filterTree.addChildLast(filterTree.getRoot(), temp, temp.getRoot());
		
		filterTree.shear();

		return true;
	}
	
	/**
	 * Sets a date range covering defaultDaysInFilter days, today included: with 7 days and today
	 * being the 10th, FROM_DATE is the 4th and TO_DATE is the 10th. Each date is set only when the
	 * filter has that column.
	 */
	protected void initializeFilter(DataSet filter) {
		if (defaultDaysInFilter > 0) {
			Calendar today = Calendar.getInstance();
			
			String col = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(col) != null)
				filter.setDate(col, new Date(today.getTimeInMillis()));
			
			col = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(col) != null) {
				// Moving back by days minus one keeps today inside the count, so a value of 1
				// makes the range today only.
				today.add(Calendar.DATE, -(defaultDaysInFilter - 1));
				filter.setDate(col, new Date(today.getTimeInMillis()));
			}
		}
	}
	
	/**
	 * The remote list call fills rsh with the rows. When it returns false, result.value holds the
	 * error text, which is thrown as a RemoteException.
	 */
	protected Object listEntity(Object filter) throws Exception {
		VariantHolder result = new VariantHolder();
		VariantHolder rsh = new VariantHolder();
		
		rsh.value = new TransientRecordSet();
		
		if (! new RMIProxy(Consumer
			.getDefaultConsumer().getSession())
			.newStub(PurchaseApplication.class)
			.list(filter, rsh, result))
			throw new RemoteException((String)result.value);
		
		return rsh.value;
	}
	
	/**
	 * Viewing is allowed only if the user holds the PURCHASE_APPLICATION_RESOLVE privilege; the
	 * message left in result is not used.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder result = new VariantHolder();
		
		canView = SysUserPaHelper.validate(
			null,
			"PURCHASE_APPLICATION_RESOLVE",
			Global.UNKNOWN_ID,
			result);
	}
	
	private class AllocateAction extends AbstractAction {
		
		AllocateAction() {
			super(DataModel.getDefault().getPopUp("ALLOCATE"), null);
			// The icon is loaded only at run time, so a visual designer can create the action
			// without the image resource.
			if (! Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(
					this.getClass().getClassLoader().
					getResource(
						"com/jalratro/workbench/resources/buttons/allocate.png")
				));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALLOCATE"));
		}
		
		/**
		 * Collects the numbers and internal row ids of all selected rows before deleting any,
		 * because each deletion shifts the visible row indexes while internal rows stay fixed.
		 */
		public void actionPerformed(ActionEvent e) {
			String[] puaNums = new String[listTable.getSelectedRowCount()];
			long[] internalRows = new long[listTable.getSelectedRowCount()];
			int[] selectedRows = listTable.getSelectedRows();
			boolean isBoxIndispensable = false;
			
			for (int i = 0; i < selectedRows.length; ++i) {
				dataSet.goToRow(selectedRows[i]);
				
				puaNums[i] = dataSet.getString("PUA_NUM");
				internalRows[i] = dataSet.getInternalRow();
				
				// The box flag comes from the first selected row only; showStatus checks that the
				// vendor matches, not BXI_ENABLED.
				if (i == 0)
					isBoxIndispensable = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
			}
			
			for (long internalRow : internalRows) {
				listTable.getDataSet().goToInternalRow(internalRow);
				
				// Deletion is switched on only around each delete, and the finally block switches
				// it off again even when deleteRow throws.
				dataSet.setEnableDelete(true);
				
				try {
				    listTable.getDataSet().deleteRow();
				}
				finally {
					dataSet.setEnableDelete(false);
				}
			}
			
			// Removing the rows is not meant as an unsaved edit, so the modified flag is cleared
			// before the allocating frame opens.
			setModified(false);
			
			BigDecimal ownerId = (BigDecimal)Consumer
				.getDefaultConsumer().getEnv("OWNER_ID");
			PurchaseApplicationAllocatingFrame pawdFrame =
				new PurchaseApplicationAllocatingFrame();
			// The allocating frame receives the same exclusion map that beforeRefresh reads,
			// together with the numbers just removed from the list.
			pawdFrame.bindParent(openFrames, excludedDocNums, puaNums, ownerId, isBoxIndispensable);
		}
	}
	
	private class DetailAction extends AbstractAction {
		
		DetailAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
			if (! Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(
					this.getClass().getClassLoader().
					getResource(
						"com/jalratro/workbench/resources/buttons/detail.png")
				));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DETAIL"));
		}
		
		/**
		 * Works on the dataset's current row. docType is a non-empty constant, so only an empty
		 * document number stops the call.
		 */
		public void actionPerformed(ActionEvent e) {
			if (dataSet.isEmpty())
				return;
			
			String docType = "PUA";
			String docNum = dataSet.getString("PUA_NUM");
			
			if (docType.length() == 0 || docNum.length() == 0)
				return;
			
			Object ownerId =
				Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			
			// In single-task mode the document opens over this frame; otherwise it opens in the
			// workbench work area.
			DocHelper.showByKey(
				Workbench.singleTask ? PurchaseApplicationResolveFrame.this : Workbench.workArea,
				docType,
				new Object[] { ownerId, docNum });
		}
	}
	
	private class DocNumMouseListerner extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double click opens the current row's document only when the list has rows and the
			// number is not blank after trimming.
			if (e.getClickCount() >= 2 &&
				dataSet.getRowCount() > 0 &&
				dataSet.getString("PUA_NUM").trim().length() > 0) {
				
				BigDecimal ownerId =
					(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
				
				DocHelper.showByKey(
					Workbench.singleTask ? PurchaseApplicationResolveFrame.this : Workbench.workArea,
					"PUA",
					new Object[] { ownerId, dataSet.getString("PUA_NUM") });
			}
		}
	}
}

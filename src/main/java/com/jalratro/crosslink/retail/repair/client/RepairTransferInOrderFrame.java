/*
 * Swing master-detail frame for RTI documents: the master row holds a receiving warehouse, a
 * source unit and source warehouse, an RTI_OP code and an IS_REV flag, and each detail row names
 * one repair order by RPO_NUM. prepareData fetches code lists and parameters, and prepared loads
 * the returned array into local lookup datasets that feed the pick lists built in initComponents.
 * Typed codes are checked by column validators that call server lookups, while find buttons open
 * picker dialogs whose chosen record is kept in a field so the validator that follows can skip a
 * second lookup. PROGRESS, SUSPENDED and CANCELLED, together with user privileges, decide in
 * showRowStatus which of eight workflow actions are enabled, and runAction sends the chosen one to
 * the server through a RepairTransferInOrder stub, one call per selected row, then reloads those
 * rows. beforeSave derives the header totals from the detail row count.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocNumberInputListener;
import com.jalratro.crosslink.assistant.client.DocNumberInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
import com.jalratro.crosslink.retail.repair.intf.RepairTransferInOrder;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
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
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RepairTransferInOrderFrame extends MasterDetailFrame {

	/**
	 * Holds the BOOLEAN code list loaded in prepared; one dataset serves four pick lists, mapping
	 * IS_REV, EFFECTIVE, SUSPENDED and CANCELLED codes to their descriptions, so all four flags
	 * share the same code values.
	 */
	private StorageDataSet boolCodeDataSet;

	/**
	 * Holds the RTI_PROG code list; its pick list turns the hidden PROGRESS code into
	 * PROGRESS_DESC, which the footer progressLabel shows.
	 */
	private StorageDataSet progressCodeDataSet;

	private JLabel rtiNumLabel;

	private JdbTextField rtiNumField;

	private JLabel docDateLabel;

	private JdbTextField docDateField;

	private JLabel unitHierLabel;

	/**
	 * Edits UNIT_HIER_NAME; picking an entry writes the matching UNIT_HIER_ID through the pick
	 * list, which starts the hierarchy change listener.
	 */
	private JdbComboBox unitHierComboBox;

	private JLabel warehNumLabel;

	private JPanel warehNumPanel;

	private JdbTextField warehNumField;

	private JdbButton warehFindButton;

	private JLabel warehNameLabel;

	private JdbTextField warehNameField;

	private JLabel rtiOpLabel;

	/**
	 * Edits RTI_OP_DESC; a choice writes its CODE into the hidden RTI_OP column, which starts
	 * MasterDataSetRtiOpColumnChangeListener.
	 */
	private JdbComboBox rtiOpComboBox;

	private JLabel isRevLabel;

	private JdbComboBox isRevComboBox;

	/**
	 * Toggles docNumberPanel through DetailAssisInputCheckItemListener; input from the panel is
	 * still ignored unless the detail table is editable.
	 */
	private JCheckBox assisInputCheckBox;

	private JPanel basicInfoPanel;

	private JLabel ttlDocLabel;

	private JdbTextField ttlDocField;

	private JLabel ttlQtyLabel;

	private JdbTextField ttlQtyField;

	private JLabel opTimeLabel;

	private JdbTextField opTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField chkTimeField;

	private JPanel spacerPanel;

	private JPanel remarksPanel;

	private JScrollPane remarksScrollPane;

	private JdbTextArea remarksArea;

	private JPanel footerNorthPanel;

	/**
	 * Assisted input panel for repair order numbers, hidden until assisInputCheckBox is ticked;
	 * the constructor sets its listener, which adds the detail rows.
	 */
	private DocNumberInputPanel docNumberPanel;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem runMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem abolishMenuItem;

	private JPanel footerWestPanel;

	/**
	 * Shows PROGRESS_DESC, the description the RTI_PROG pick list gives for the current PROGRESS
	 * code.
	 */
	private JdbLabel progressLabel;

	/**
	 * Shown only while the current row's SUSPENDED flag is true; prepared hides it and
	 * showRowStatus sets it for each row. cancelledLabel follows CANCELLED the same way.
	 */
	private JLabel suspendedLabel;

	private JLabel cancelledLabel;

	private JPanel footerEastPanel;

	private JLabel oprLabel;

	private JdbLabel oprNumLabel;

	private JdbLabel oprNameLabel;

	private JLabel chkrLabel;

	private JdbLabel chkrNameLabel;

	private JPanel summaryPanel;

	private JLabel ttlQtyFooterLabel;

	/**
	 * Bound to the TTL_QTY_SUM aggregate column, so it tracks the detail total; the text 0 set in
	 * initComponents covers the time before a row is bound.
	 */
	private JdbLabel ttlQtySumLabel;

	private JPanel footerFillerPanel;

	private JLabel fromUnitNumLabel;

	private JPanel fromUnitNumPanel;

	private JdbTextField fromUnitNumField;

	private JdbButton fromUnitFindButton;

	private JLabel fromUnitNameLabel;

	private JdbTextField fromUnitNameField;

	private JLabel fromWarehNumLabel;

	private JPanel fromWarehNumPanel;

	private JdbTextField fromWarehNumField;

	private JdbButton fromWarehFindButton;

	private JLabel fromWarehNameLabel;

	private JdbTextField fromWarehNameField;

	/**
	 * Guard read by the FROM_UNIT_NUM validator. It is set only inside try blocks that write the
	 * owner's id, code and name together, and reset in finally, so a failing write cannot leave it
	 * on and make later validation skip.
	 */
	private boolean settingOwnerDefaults = false;

	/**
	 * One-shot record passed from the WAREH_NUM picker to the WAREH_NUM validator; the validator
	 * reads it, fills WAREH_ID and WAREH_NAME from it and clears it.
	 */
	private Record warehRecord = null;

	/**
	 * One-shot record for FROM_UNIT_NUM, filled by the picker or by the validator's own lookup,
	 * and cleared at the end of each validate that resolves a code.
	 */
	private Record fromUnitRecord;

	/**
	 * One-shot record for FROM_WAREH_NUM, shared between its picker and its validator in the same
	 * way as warehRecord.
	 */
	private Record fromWarehRecord;

	/**
	 * Unit hierarchies plus one row with a null UNIT_HIER_ID added in prepared; it is the source
	 * of the UNIT_HIER_NAME pick list.
	 */
	private StorageDataSet unitHierDataSet;

	/**
	 * RTI_OP code list that maps each CODE to the DESCRIPTION shown in rtiOpComboBox.
	 */
	private StorageDataSet rtiOpCodeDataSet;

	/**
	 * One-shot record passed from the RPO_NUM picker to the RPO_NUM validator of the detail table.
	 */
	private Record rpoRecord = null;

	/**
	 * Formula read for RTI in prepareData and applied in prepared to add product class columns to
	 * the detail dataset.
	 */
	private String docProductClassFormula;

	/**
	 * Number of days, today included, that initializeFilter puts in the default document date
	 * range; prepareData may replace the 30 with a system parameter value.
	 */
	private int defaultDaysInFilter = 30;

	/**
	 * Builds the components, packs the frame, then wires the master edit listener and the assisted
	 * input panel. An exception from initComponents is only printed, so the steps after it still
	 * run.
	 */
	public RepairTransferInOrderFrame() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		// Fills the owner unit and the default source unit on each inserted master row.
		masterDataSet.addEditListener(new MasterDataSetEditListener());

		// Tells the assisted input panel to collect RPO document numbers in the RPO_NUM field,
		// which is the field the listener below reads from each record.
		docNumberPanel.setDocType("RPO");
		docNumberPanel.setDocNumName("RPO_NUM");
		// Assisted input adds one detail row for each entered repair order number that is not
		// already present. Duplicates, whether in the input or already in the table, are skipped,
		// so each number appears at most once.
		docNumberPanel.listener = new DocNumberInputListener() {
			@Override
			public void input(RecordSet rs) {
				// Input is ignored unless the detail table is in edit mode.
				if (!detailTable.isEditable())
					return;

				// Locate key holding only RPO_NUM; the same DataRow is reused for each input
				// record by overwriting that one value.
				DataRow row = new DataRow(detailDataSet, new String[] { "RPO_NUM" });
				for (int i = 0; i < rs.recordCount(); i++) {
					Record r = rs.getRecord(i);
					String rpoNum = r.getField("RPO_NUM").getString();
					row.setString("RPO_NUM", rpoNum);
					// This checks whether a row with this RPO_NUM already exists.
					if (!detailDataSet.locate(row, Locate.FIRST)) {
						detailDataSet.insertRow(false);
						// Writing RPO_NUM runs DetailDataSetRpoNumColumnChangeListener.validate,
						// and this listener never sets rpoRecord, so each assisted number gets the
						// same server check as a typed one and an unknown number throws there.
						detailDataSet.setString("RPO_NUM", rpoNum);
					}
				}
			}
		};
	}

	/**
	 * Each action instance is created with the frame and attached to its menu item in
	 * initComponents; showStatus and showRowStatus switch them on and off.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	/**
	 * The workflow action classes differ only in caption and in the class test runAction uses to
	 * pick a server method; a new action needs its own class and a matching branch there.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Passes the shared instance so runAction can map ConfirmAction to the server method
			// confirm.
			runAction(confirmAction);
		}
	}

	private RedoAction redoAction = new RedoAction();

	/**
	 * Maps to the server method redo; showRowStatus enables it only in CN.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			runAction(redoAction);
		}
	}

	private CheckAction checkAction = new CheckAction();

	/**
	 * Maps to check, enabled only in CN, the same state that allows redo.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			runAction(checkAction);
		}
	}

	private UncheckAction uncheckAction = new UncheckAction();

	/**
	 * Maps to uncheck, enabled only in CK.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			runAction(uncheckAction);
		}
	}

	private ExecuteAction executeAction = new ExecuteAction();

	/**
	 * Shown with the RUN caption but mapped by runAction to the server method execute; enabled
	 * only in CK.
	 */
	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			runAction(executeAction);
		}
	}

	private SuspendAction suspendAction = new SuspendAction();

	/**
	 * Maps to suspend, enabled for any progress while the row is neither suspended nor cancelled.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			runAction(suspendAction);
		}
	}

	private ResumeAction resumeAction = new ResumeAction();

	/**
	 * Maps to resume, enabled only on a suspended row that is not cancelled.
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			runAction(resumeAction);
		}
	}

	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * The only action that asks first; answering no or closing the dialog returns before
	 * runAction, so nothing reaches the server.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The prompt sentence is formatted with the RTI caption as its first argument, and the
			// frame title is used as the dialog title.
			if (JOptionPane.showConfirmDialog(
					RepairTransferInOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().
							getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("RTI")),
							getTitle(), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return;

			runAction(abolishAction);
		}
	}

	/**
	 * Creates the lookup datasets, defines master and detail columns by model name with their
	 * listeners and pick lists, lays out the master, basic info, remarks and footer panels, and
	 * fills the extra operations menu. The lookup datasets must exist before the pick list
	 * descriptors that name them, though they stay empty until prepared loads them.
	 */
	private void initComponents() throws Exception {
		boolCodeDataSet = new StorageDataSet();
		progressCodeDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		rtiOpCodeDataSet = new StorageDataSet();

		// ------------------------------------
		// Setup masterDataSet columns
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("RTI.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column rtiNumColumn = new Column();
		rtiNumColumn.setModel("RTI.RTI_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("RTI.DOC_DATE");

		Column unitHierIdColumn = new Column();
		unitHierIdColumn.setVisible(0);
		// Changes to UNIT_HIER_ID, usually written by the hierarchy pick list, clear or default
		// the source unit and source warehouse.
		unitHierIdColumn
				.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
		unitHierIdColumn.setModel("RTI.UNIT_HIER_ID");

		Column unitHierNameColumn = new Column();
		// Pick list: the chosen unitHierDataSet row's UNIT_HIER_ID is copied into the master
		// UNIT_HIER_ID, and UNIT_HIER_NAME is the value the combo shows.
		unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" },
				new String[] { "UNIT_HIER_NAME" }, new String[] {
						"UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		unitHierNameColumn
				.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("RTI.WAREH_ID");

		Column warehNumColumn = new Column();
		// Custom editable, so the find button opens the warehouse picker; the value the picker
		// returns still goes through the change listener's validate like a typed code.
		warehNumColumn.setCustomEditable(true);
		warehNumColumn
				.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		warehNumColumn
				.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		warehNumColumn.setModel("WAREH.WAREH_NUM");

		Column warehNameColumn = new Column();
		warehNameColumn.setModel("WAREH.WAREH_NAME");

		Column fromUnitIdColumn = new Column();
		fromUnitIdColumn.setVisible(0);
		fromUnitIdColumn.setModel("RTI.FROM_UNIT_ID");

		Column fromUnitNumColumn = new Column();
		// Same picker and validator pair as the warehouse, but both lookups depend on
		// UNIT_HIER_ID; the header is drawn in the activeCaption colour used for the marked
		// labels.
		fromUnitNumColumn
				.addColumnCustomEditListener(new MasterDataSetFromUnitNumColumnCustomEditListener());
		fromUnitNumColumn
				.addColumnChangeListener(new MasterDataSetFromUnitNumColumnChangeListener());
		fromUnitNumColumn.setCustomEditable(true);
		fromUnitNumColumn.setModel("FROM_UNIT.FROM_UNIT_NUM");
		fromUnitNumColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);

		Column fromUnitNameColumn = new Column();
		// Read only; FROM_UNIT_NAME is written only by the validator, by the owner defaults and by
		// the clearing listeners.
		fromUnitNameColumn.setEditable(false);
		fromUnitNameColumn.setModel("FROM_UNIT.FROM_UNIT_NAME");

		Column fromWarehIdColumn = new Column();
		fromWarehIdColumn.setVisible(0);
		fromWarehIdColumn.setModel("RTI.FROM_WAREH_ID");

		// FROM_WAREH_NUM resolves only under a set FROM_UNIT_ID, so it must be chosen after the
		// source unit.
		Column fromWarehNumColumn = new Column();
		fromWarehNumColumn.setCustomEditable(true);
		fromWarehNumColumn
				.addColumnChangeListener(new MasterDataSetFromWarehNumColumnChangeListener());
		fromWarehNumColumn
				.addColumnCustomEditListener(new MasterDataSetFromWarehNumColumnCustomEditListener());
		fromWarehNumColumn.setModel("FROM_WAREH.FROM_WAREH_NUM");

		Column fromWarehNameColumn = new Column();
		fromWarehNameColumn.setModel("FROM_WAREH.FROM_WAREH_NAME");

		Column rtiOpColumn = new Column();
		// RTI_OP is hidden and set through RTI_OP_DESC; its change listener resets the source unit
		// and warehouse for the chosen operation.
		rtiOpColumn
				.addColumnChangeListener(new MasterDataSetRtiOpColumnChangeListener());
		rtiOpColumn.setVisible(0);
		rtiOpColumn.setModel("RTI.RTI_OP");

		Column rtiOpDescColumn = new Column();
		// The pick list copies CODE into RTI_OP and shows DESCRIPTION; the four BOOLEAN-based
		// description columns below use the same shape.
		rtiOpDescColumn.setPickList(new PickListDescriptor(rtiOpCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RTI_OP" }, "DESCRIPTION",
				true));
		rtiOpDescColumn.setModel("SYS_CODE_DESC.RTI_OP_DESC");

		Column isRevColumn = new Column();
		isRevColumn.setVisible(0);
		isRevColumn.setModel("RTI.IS_REV");

		Column isRevDescColumn = new Column();
		isRevDescColumn.setPickList(new PickListDescriptor(boolCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_REV" }, "DESCRIPTION",
				true));
		isRevDescColumn.setModel("SYS_CODE_DESC.IS_REV_DESC");

		// TTL_DOC and TTL_QTY are not typed by the user; beforeSave sets both from the detail row
		// count.
		Column ttlDocColumn = new Column();
		ttlDocColumn.setModel("RTI.TTL_DOC");

		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("RTI.TTL_QTY");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("RTI.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("RTI.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("RTI.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("RTI.CHK_TIME");

		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("RTI.EXTR_ID");

		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");

		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");

		Column execTimeColumn = new Column();
		execTimeColumn.setModel("RTI.EXEC_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("RTI.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(
				boolCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
				"DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		// PROGRESS drives canModifyRow, canDeleteRow and showRowStatus; the values tested there
		// are PG, CN and CK.
		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("RTI.PROGRESS");

		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(
				progressCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("RTI.SUSPENDED");

		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(
				boolCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
				"DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("RTI.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(
				boolCodeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
				"DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("RTI.REMARKS");

		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("RIQ.TTL_QTY");
		// Renamed TTL_QTY_SUM so it stays apart from the TTL_QTY column defined from RTI.TTL_QTY;
		// the footer label binds to this name.
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		// This sums the detail TTL_QTY into a master total that is shown in the footer.
		ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);

		// setColumns must come before open, and every column later read by name, such as PROGRESS
		// or UNIT_HIER_ID, must be in this array.
		masterDataSet
				.setColumns(new Column[] { unitIdColumn, unitCodeColumn,
						unitNameColumn, docDateColumn, rtiNumColumn,
						unitHierIdColumn, unitHierNameColumn, warehIdColumn,
						warehNumColumn, warehNameColumn, fromUnitIdColumn,
						fromUnitNumColumn, fromUnitNameColumn,
						fromWarehIdColumn, fromWarehNumColumn,
						fromWarehNameColumn, rtiOpColumn, rtiOpDescColumn,
						isRevColumn, isRevDescColumn, ttlDocColumn,
						ttlQtyColumn, oprIdColumn, oprNumColumn, oprNameColumn,
						opTimeColumn, chkrIdColumn, chkrNumColumn,
						chkrNameColumn, chkTimeColumn, progressColumn,
						progressDescColumn, effectiveColumn,
						effectiveDescColumn, suspendedColumn,
						suspendedDescColumn, cancelledColumn,
						cancelledDescColumn, remarksColumn, ttlQtySumColumn });
		masterDataSet.open();
		// ------------------------------------

		// ------------------------------------
		// Setup detailDataSet columns
		Column rpoNumColumn = new Column();
		// RPO_NUM is the detail key set in prepareData; it has a picker and a validator, and it is
		// the value that assisted input and the double-click handler use.
		rpoNumColumn.setCustomEditable(true);
		rpoNumColumn
				.addColumnCustomEditListener(new DetailDataSetRpoNumColumnCustomEditListener());
		rpoNumColumn
				.addColumnChangeListener(new DetailDataSetRpoNumColumnChangeListener());
		rpoNumColumn.setModel("RTI_DTL.RPO_NUM");

		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("RTI_DTL.PROD_ID");

		Column prodCodeColumn = new Column();
		prodCodeColumn.setEditable(false);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodNameColumn = new Column();
		prodNameColumn.setEditable(false);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column detailRemarksColumn = new Column();
		detailRemarksColumn.setModel("RTI_DTL.REMARKS");

		// The detail dataset is opened only after its columns are set; prepared may add product
		// class columns to it later.
		detailDataSet.setColumns(new Column[] { rpoNumColumn, prodIdColumn,
				prodCodeColumn, prodNameColumn, detailRemarksColumn });
		detailDataSet.open();
		// ------------------------------------

		detailTable.addMouseListener(new DetailTableMouseListener());

		setTitle(DataModel.getDefault().getCaption("RTI"));

		// Pane sizes follow the table row height; with a row height of 20 the list pane asks for
		// 240 by 200 pixels and the detail pane for 500 by 240.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));   
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 12));

		GridBagLayout gbl_detailSummaryExtendedPanel = new GridBagLayout();
		// Five-pixel gutter columns and rows surround the content; zero widths let the placed
		// components set their own size.
		gbl_detailSummaryExtendedPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 0 };
		gbl_detailSummaryExtendedPanel.rowHeights = new int[] { 5, 0, 5 };
		detailSummaryExtendedPanel.setLayout(gbl_detailSummaryExtendedPanel);
		formFooterPanel.setLayout(new BorderLayout());
		formPane.setResizeWeight(0);
		// ------------------------------------
		// master panel
		GridBagLayout gbl_masterPanel = new GridBagLayout();
		// Grid columns 1-2, 4-5 and 7-8 hold three label and field pairs with 5-pixel gutters at
		// 0, 3, 6 and 9; content rows 0, 2 and 4 have gaps at 1, 3 and 5.
		gbl_masterPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gbl_masterPanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(gbl_masterPanel);

		rtiNumLabel = new JLabel();
		rtiNumLabel.setText(DataModel.getDefault().getLabel("RTI.RTI_NUM"));
		// Labels take no extra width (weight 0); fields take weight 1 and fill horizontally, so
		// extra width goes to the fields.
		masterPanel.add(rtiNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rtiNumField = new JdbTextField();
		rtiNumField.setDataSet(masterDataSet);
		// Starts read only; prepareData puts this field in masterComponents with a flag read from
		// the DOC_NUMBER_EDITABLE parameter for RTI.
		rtiNumField.setEditable(false);
		rtiNumField.setColumnName("RTI_NUM");
		rtiNumField.setColumns(8);
		masterPanel.add(rtiNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("RTI.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setColumns(8);
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		unitHierLabel = new JLabel();
		unitHierLabel
				.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER.UNIT_HIER_NAME"));
		masterPanel.add(unitHierLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		unitHierComboBox = new JdbComboBox();
		unitHierComboBox.setDataSet(masterDataSet);
		unitHierComboBox.setColumnName("UNIT_HIER_NAME");
		// A prototype of eight A characters fixes the combo's preferred width, so it does not grow
		// with the longest hierarchy name.
		unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(unitHierComboBox, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		warehNumLabel = new JLabel();
		// The activeCaption colour marks this label; the three labels coloured this way name the
		// fields validateMaster requires, WAREH_NUM, RTI_OP and IS_REV.
		warehNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		warehNumPanel = new JPanel();
		masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehNumPanel.setLayout(new BorderLayout());

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);

		// Bound to the same column as warehNumField and placed beside it on the east side of
		// warehNumPanel.
		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(masterDataSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(
				new ImageIcon(
						getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehFindButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		// Spans grid columns 5 to 8, so the name field ends where the hierarchy combo ends.
		masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		rtiOpLabel = new JLabel();
		rtiOpLabel.setForeground(java.awt.SystemColor.activeCaption);
		rtiOpLabel.setText(DataModel.getDefault().getLabel("RTI.RTI_OP"));
		masterPanel.add(rtiOpLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rtiOpComboBox = new JdbComboBox();
		rtiOpComboBox.setDataSet(masterDataSet);
		rtiOpComboBox.setColumnName("RTI_OP_DESC");
		rtiOpComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(rtiOpComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		isRevLabel = new JLabel();
		isRevLabel.setForeground(java.awt.SystemColor.activeCaption);
		isRevLabel.setText(DataModel.getDefault().getLabel("RTI.IS_REV"));
		masterPanel.add(isRevLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		isRevComboBox = new JdbComboBox();
		isRevComboBox.setDataSet(masterDataSet);
		isRevComboBox.setColumnName("IS_REV_DESC");
		isRevComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(isRevComboBox, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// ------------------------------------

		// ------------------------------------
		// detail toolbar
		detailToolBar.addSeparator();

		// Its item listener only shows or hides docNumberPanel; no data changes when it is
		// toggled.
		assisInputCheckBox = new JCheckBox();
		assisInputCheckBox
				.addItemListener(new DetailAssisInputCheckItemListener());
		assisInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		detailToolBar.add(assisInputCheckBox);
		// ------------------------------------

		// ------------------------------------
		// basic info panel
		basicInfoPanel = new JPanel();
		// Seventeen rows alternate 5-pixel gaps with content rows 1, 3, 5 and 7; the spacer placed
		// at row 8 takes the leftover height.
		GridBagLayout gbl_basicInfoPanel = new GridBagLayout();
		gbl_basicInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gbl_basicInfoPanel.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		basicInfoPanel.setLayout(gbl_basicInfoPanel);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel,
				null);

		fromUnitNumLabel = new JLabel();
		fromUnitNumLabel.setText(DataModel.getDefault().getLabel("FROM_UNIT.FROM_UNIT_NUM"));
		basicInfoPanel.add(fromUnitNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromUnitNumPanel = new JPanel();
		basicInfoPanel.add(fromUnitNumPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fromUnitNumPanel.setLayout(new BorderLayout());

		fromUnitNumField = new JdbTextField();
		// The source unit field and its button start disabled; showRowStatus enables them for each
		// row that meets its rule.
		fromUnitNumField.setEditable(false);
		fromUnitNumField.setDataSet(masterDataSet);
		fromUnitNumField.setColumnName("FROM_UNIT_NUM");
		fromUnitNumPanel.add(fromUnitNumField);

		fromUnitFindButton = new JdbButton();
		fromUnitFindButton.setEnabled(false);
		fromUnitFindButton.setDataSet(masterDataSet);
		fromUnitFindButton.setColumnName("FROM_UNIT_NUM");
		fromUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		fromUnitFindButton.setIcon(
				new ImageIcon(
						getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		fromUnitNumPanel.add(fromUnitFindButton, BorderLayout.EAST);

		fromUnitNameLabel = new JLabel();
		fromUnitNameLabel.setText(DataModel.getDefault().getLabel("FROM_UNIT.FROM_UNIT_NAME"));
		basicInfoPanel.add(fromUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromUnitNameField = new JdbTextField();
		fromUnitNameField.setDataSet(masterDataSet);
		fromUnitNameField.setColumnName("FROM_UNIT_NAME");
		fromUnitNameField.setEditable(false);
		basicInfoPanel.add(fromUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		fromWarehNumLabel = new JLabel();
		fromWarehNumLabel.setText(DataModel.getDefault().getLabel("FROM_WAREH.FROM_WAREH_NUM"));
		basicInfoPanel.add(fromWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromWarehNumPanel = new JPanel();
		basicInfoPanel.add(fromWarehNumPanel, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		fromWarehNumPanel.setLayout(new BorderLayout());

		fromWarehNumField = new JdbTextField();
		fromWarehNumField.setDataSet(masterDataSet);
		fromWarehNumField.setColumnName("FROM_WAREH_NUM");
		fromWarehNumPanel.add(fromWarehNumField);

		fromWarehFindButton = new JdbButton();
		fromWarehFindButton.setDataSet(masterDataSet);
		fromWarehFindButton.setColumnName("FROM_WAREH_NUM");
		fromWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		fromWarehFindButton.setIcon(
				new ImageIcon(
						getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		fromWarehNumPanel.add(fromWarehFindButton, BorderLayout.EAST);

		fromWarehNameLabel = new JLabel();
		fromWarehNameLabel.setText(DataModel.getDefault().getLabel("FROM_WAREH.FROM_WAREH_NAME"));
		basicInfoPanel.add(fromWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromWarehNameField = new JdbTextField();
		fromWarehNameField.setDataSet(masterDataSet);
		fromWarehNameField.setColumnName("FROM_WAREH_NAME");
		fromWarehNameField.setEditable(false);
		basicInfoPanel.add(fromWarehNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ttlDocLabel = new JLabel();
		ttlDocLabel.setText(DataModel.getDefault().getLabel("RTI.TTL_DOC"));
		basicInfoPanel.add(ttlDocLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ttlDocField = new JdbTextField();
		ttlDocField.setDataSet(masterDataSet);
		ttlDocField.setColumnName("TTL_DOC");
		ttlDocField.setEditable(false);
		ttlDocField.setColumns(8);
		basicInfoPanel.add(ttlDocField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("RTI.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumns(8);
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("RTI.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setEditable(false);
		opTimeField.setColumns(8);
		opTimeField.setColumnName("OP_TIME");
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("RTI.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// The spacer, with both weights 1 and BOTH fill, absorbs the extra height and keeps the
		// fields above it at the top of the tab.
		basicInfoPanel.add(spacerPanel, new GridBagConstraints(1, 8, 10, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// ------------------------------------

		// ------------------------------------
		// remarks panel
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("RIQ.REMARKS"), null, remarksPanel, null);

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		// ------------------------------------

		// ------------------------------------
		// detail footer
		footerNorthPanel = new JPanel();
		footerNorthPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(footerNorthPanel, BorderLayout.NORTH);

		// Hidden at start; ticking assisInputCheckBox shows it.
		docNumberPanel = new DocNumberInputPanel();
		footerNorthPanel.add(docNumberPanel, BorderLayout.SOUTH);
		docNumberPanel.setVisible(false);
		// ------------------------------------

		// ------------------------------------
		// extOpMenu
		confirmMenuItem = new JMenuItem();
		// setAction copies the action's name into the item text, which is the same caption set
		// here, so the order of setText and setAction does not change what is shown.
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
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

		runMenuItem = new JMenuItem();
		runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
		runMenuItem.setAction(executeAction);
		extOpMenu.add(runMenuItem);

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
		// ------------------------------------

		// ------------------------------------
		// form footer
		footerWestPanel = new JPanel();
		formFooterPanel.add(footerWestPanel, BorderLayout.WEST);

		// Bound to PROGRESS_DESC, so it shows the description and not the code.
		progressLabel = new JdbLabel();
		footerWestPanel.add(progressLabel);
		progressLabel.setDataSet(masterDataSet);
		progressLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new JLabel();
		// Red, and visible only for suspended rows; cancelledLabel below does the same for
		// cancelled rows.
		suspendedLabel.setForeground(java.awt.SystemColor.red);
		footerWestPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(java.awt.SystemColor.red);
		footerWestPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		footerEastPanel = new JPanel();
		GridBagLayout footerEastPanelLayout = new GridBagLayout();
		// Places the operator label and number at columns 1 and 2 and its name at 4, then the
		// checker label and number at 6 and 7 and its name at 9, with 5-pixel gaps between.
		footerEastPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		footerEastPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		footerEastPanel.setLayout(footerEastPanelLayout);
		formFooterPanel.add(footerEastPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		footerEastPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerEastPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		footerEastPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();
		footerEastPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerEastPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		footerEastPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		summaryPanel = new JPanel();
		detailSummaryExtendedPanel.add(summaryPanel, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout footerLayout = new GridBagLayout();
		footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(footerLayout);
		// 总数量
		ttlQtyFooterLabel = new JLabel();
		footerExtendedPanel.add(ttlQtyFooterLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyFooterLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		ttlQtySumLabel = new JdbLabel();
		footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerFillerPanel = new JPanel();
		// A filler with weight 1 takes the leftover width, keeping the total next to its label on
		// the left.
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// ------------------------------------
	}

	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
	}

	/**
	 * Sets the entity class and key columns, then fetches the code lists and parameters the frame
	 * needs. The returned array has a fixed order: index 0 BOOLEAN codes, 1 RTI_PROG, 2 unit
	 * hierarchies, 3 RTI_OP; prepared reads it by these indices, so both must change together.
	 */
	@Override
	protected Object prepareData() throws Exception {
		entityClass = RepairTransferInOrder.class;

		// A master row is identified by its unit together with its document number.
		keyColumns = new String[] { "UNIT_ID", "RTI_NUM" };

		// Detail rows are keyed by RPO_NUM, so one order appears only once per document.
		detailKeyColumns.put(detailDataSet, new String[] { "RPO_NUM" });

		Object[] ret = new Object[] {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("RTI_PROG"),
				SysUnitHierarchyHelper.getJoinedRecordSet(),
				SysCodeHelper.getRecordSet("RTI_OP") };

		// The batch detail action is disabled and its button hidden; detail rows come from typed
		// or picked codes and from assisted input.
		detailBatchAction.setEnabled(false);
		detailBatchButton.setVisible(false);

		// Whether the document number field can be edited is read from a system parameter for RTI.
		masterComponents
				.put(rtiNumField,
						BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
								.getValue("DOC_NUMBER_EDITABLE")).get(
								new String[] { "RTI" }, null)));

		docProductClassFormula = DocProductClassColumnsExtender.getFormula("RTI");

		// A missing or non-numeric parameter is ignored, and the default of 30 days is kept.
		try {
			defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	protected void prepared(Object preparedData) throws Exception {
		// Expects the four-element array from prepareData; each record set is loaded into the
		// lookup dataset whose pick lists need it.
		Object[] data = (Object[]) preparedData;

		DataSetHelper.loadFromRecordSet(boolCodeDataSet, (RecordSet) data[0]);
		DataSetHelper.loadFromRecordSet(progressCodeDataSet,
				(RecordSet) data[1]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet, (RecordSet) data[2]);
		DataSetHelper.loadFromRecordSet(rtiOpCodeDataSet, (RecordSet) data[3]);

		// A row with a null id is added so the hierarchy combo can be set to "none". An empty
		// UNIT_HIER_ID is the state that the other listeners treat as no hierarchy.
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.post();

		// Both state labels start hidden until showRowStatus reads a row.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);

		// Adds product class columns to the detail dataset using the formula read in prepareData.
		DocProductClassColumnsExtender.extend(docProductClassFormula,
				detailDataSet, null, null);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// Each privilege is checked against Global.UNKNOWN_ID, and one operatorId holder is passed
		// to all four checks.
		VariantHolder operatorId = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_IN_ORDER_VIEW", Global.UNKNOWN_ID, operatorId);

		canInsert = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_IN_ORDER_ADD", Global.UNKNOWN_ID, operatorId);

		canModify = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_IN_ORDER_MODIFY", Global.UNKNOWN_ID,
				operatorId);

		canDelete = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_IN_ORDER_DELETE", Global.UNKNOWN_ID,
				operatorId);

	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no current record and no new row being edited, all eight workflow actions are
		// turned off after the base status refresh.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			executeAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
		}
	}

	@Override
	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	/**
	 * Master edits are allowed only in PG, and never on a suspended or cancelled record.
	 */
	@Override
	protected boolean canModifyRow() {
		// These calls assume PROGRESS is never null on the current row.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		if (!progress.equals("PG") || suspended || cancelled)
			return false;

		return true;
	}

	/**
	 * Deletion is also allowed in CN, which is wider than the rule for modifying. Suspended or
	 * cancelled records still cannot be deleted.
	 */
	@Override
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		if (!(progress.equals("PG") || progress.equals("CN")) || suspended
				|| cancelled)
			return false;

		return true;
	}

	/**
	 * Refreshes the state labels, the source field editability and the eight workflow actions for
	 * the current row, or for all selected list rows. PROGRESS, SUSPENDED and CANCELLED are read
	 * once up front; the single-row branch uses these values, while the multi-row branch reads
	 * them again for each row.
	 */
	@Override
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// Each label follows its flag on the current row only, even when several rows are
		// selected.
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		// The from-unit can be edited only when RTI_OP is not AM, a unit hierarchy is chosen, the
		// record is in PG or new, and it is neither suspended nor cancelled. The from-warehouse
		// follows the same rule, except that it needs no hierarchy.
		fromUnitNumField.setEditable(!masterDataSet.getString("RTI_OP").equals("AM")
									&& masterDataSet.getString("UNIT_HIER_ID").length() > 0
									&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
									&& !suspended && !cancelled);
		fromUnitFindButton.setEnabled(!masterDataSet.getString("RTI_OP").equals("AM")
									&& masterDataSet.getString("UNIT_HIER_ID").length() > 0
									&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
									&& !suspended && !cancelled);

		fromWarehNumField.setEditable(!masterDataSet.getString("RTI_OP").equals("AM")
									&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
									&& !suspended && !cancelled);
		fromWarehFindButton.setEnabled(!masterDataSet.getString("RTI_OP").equals("AM")
									&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
									&& !suspended && !cancelled);

		// All flags start false, so when isModified() is true every action ends disabled.
		boolean confirm = false;
		boolean redo = false;
		boolean check = false;
		boolean uncheck = false;
		boolean run = false;
		boolean suspend = false;
		boolean resume = false;
		boolean abolish = false;

		// One holder is passed to every privilege check below.
		VariantHolder operatorId = new VariantHolder();

		// Actions stay disabled while the current record has unsaved edits. With several rows
		// selected, each action is enabled only if it is allowed for every one of those rows.
		if (!isModified()) {
			if (listTable.getSelectedRowCount() > 1) {
				// The cursor is moved across the selected rows with events off, then restored in
				// finally. Without this, showRowStatus would be triggered again for each row
				// visited.
				boolean loadingWas = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// origRow is a plain row number, restored in finally after the loop.
				int origRow = masterDataSet.getRow();
				try {
					int[] rows = listTable.getSelectedRows();

					// Each flag starts true so that the AND over all rows can only turn it off.
					// With one row selected this branch is not taken.
					confirm = true;
					redo = true;
					check = true;
					uncheck = true;
					run = true;
					suspend = true;
					resume = true;
					abolish = true;

					// The selected indices from listTable are used directly as masterDataSet row
					// numbers.
					for (int i : rows) {
						masterDataSet.goToRow(i);

						// For example, with one PG row and one CN row selected, confirm stays true
						// after the PG row but turns false at the CN row, while redo and check are
						// false from the PG row on; suspend and abolish stay true if neither row
						// is suspended or cancelled and the privileges pass.
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						// The state rules run PG, then CN, then CK. Confirm needs PG. Redo and
						// check need CN. Uncheck and execute need CK. None of them is allowed on a
						// suspended or cancelled record.
						confirm = confirm
								&& progress.equals("PG")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_CONFIRM",
										Global.UNKNOWN_ID, operatorId);

						// Because && short-circuits, once a flag is false its privilege check is
						// not called again for the later rows.
						redo = redo
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_REDO",
										Global.UNKNOWN_ID, operatorId);

						check = check
								&& progress.equals("CN")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_CHECK",
										Global.UNKNOWN_ID, operatorId);

						uncheck = uncheck
								&& progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_UNCHECK",
										Global.UNKNOWN_ID, operatorId);

						run = run
								&& progress.equals("CK")
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_EXECUTE",
										Global.UNKNOWN_ID, operatorId);

						// Suspend does not look at PROGRESS; only the suspended and cancelled
						// flags and the privilege decide it.
						suspend = suspend
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_SUSPEND",
										Global.UNKNOWN_ID, operatorId);

						// Resume mirrors suspend: it needs a suspended row that is not cancelled.
						resume = resume
								&& suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_RESUME",
										Global.UNKNOWN_ID, operatorId);

						// Abolish is allowed in any of PG, CN or CK, whether suspended or not, but
						// never once the record is cancelled.
						abolish = abolish
								&& !cancelled
								&& (progress.equals("PG")
										|| progress.equals("CN") || progress
										.equals("CK"))
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_IN_ORDER_ABOLISH",
										Global.UNKNOWN_ID, operatorId);
					}
				} finally {
					masterDataSet.goToRow(origRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = loadingWas;
				}
			} else {
				// Single selection uses the progress, suspended and cancelled values read at the
				// top of the method.
				confirm = progress.equals("PG")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_CONFIRM",
								Global.UNKNOWN_ID, operatorId);

				redo = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_REDO",
								Global.UNKNOWN_ID, operatorId);

				check = progress.equals("CN")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_CHECK",
								Global.UNKNOWN_ID, operatorId);

				uncheck = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_UNCHECK",
								Global.UNKNOWN_ID, operatorId);

				run = progress.equals("CK")
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_EXECUTE",
								Global.UNKNOWN_ID, operatorId);

				suspend = !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_SUSPEND",
								Global.UNKNOWN_ID, operatorId);

				resume = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_RESUME",
								Global.UNKNOWN_ID, operatorId);

				abolish = !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"))
						&& SysUserPaHelper.validate(null,
								"REPAIR_TRANSFER_IN_ORDER_ABOLISH",
								Global.UNKNOWN_ID, operatorId);
			}
		}

		// Each action is set to the opposite value first and then to the real one. This forces the
		// enabled value to change, so a property change is always fired even when the final state
		// equals the old one.
		confirmAction.setEnabled(!confirm);
		confirmAction.setEnabled(confirm);

		redoAction.setEnabled(!redo);
		redoAction.setEnabled(redo);

		checkAction.setEnabled(!check);
		checkAction.setEnabled(check);

		uncheckAction.setEnabled(!uncheck);
		uncheckAction.setEnabled(uncheck);

		executeAction.setEnabled(!run);
		executeAction.setEnabled(run);

		suspendAction.setEnabled(!suspend);
		suspendAction.setEnabled(suspend);

		resumeAction.setEnabled(!resume);
		resumeAction.setEnabled(resume);

		abolishAction.setEnabled(!abolish);
		abolishAction.setEnabled(abolish);
	}

	@Override
	protected void initializeFilter(DataSet filter) {
		// The filter covers defaultDaysInFilter days including today. For example, 30 gives a
		// range from today minus 29 days to today. A value of zero or less leaves the date filter
		// unset.
		if (defaultDaysInFilter > 0) {
			Calendar cal = Calendar.getInstance();
			final String toDateName = "DOC_DATE#TO_DATE";
			// Each bound is set only if the filter has that column, so a filter without date
			// columns is left untouched.
			if (filter.hasColumn(toDateName) != null)
				filter.setDate(
						toDateName,
						new java.sql.Date(cal.getTimeInMillis()));
			final String fromDateName = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(fromDateName) != null) {
				// The calendar is moved back only after the to-date was taken, so the to-date
				// stays today; with a value of 1 both bounds are today.
				cal.add(Calendar.DATE, -(defaultDaysInFilter - 1));
				filter.setDate(
						fromDateName,
						new java.sql.Date(cal.getTimeInMillis()));
			}
		}
	}

	@Override
	protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
			throws Exception {
		// The required checks run in this order, and the first empty one throws, naming the column
		// and the component to focus.
		if (master.getString("WAREH_NUM").length() == 0)
			throw new ColumnRequiredException(master.getColumn("WAREH_NUM"),
					warehNumField);

		if (master.getString("RTI_OP").length() == 0)
			throw new ColumnRequiredException(master.getColumn("RTI_OP"),
					rtiOpComboBox);

		if (master.getString("IS_REV").length() == 0)
			throw new ColumnRequiredException(master.getColumn("IS_REV"),
					isRevComboBox);
	}

	@Override
	protected void validateDetail(DataSet detail, ReadWriteRow detailRow, ReadRow oldDetailRow)
			throws Exception {
		if (detail == detailDataSet) {
			// The detail tab is switched to before validating, so the table named in a
			// required-column error is visible.
			if (detailPane.getSelectedComponent() != detailPanel)
				detailPane.setSelectedComponent(detailPanel);

			// An empty or null RPO_NUM fails here, including one the validator turned into a null.
			if (detailRow.getString("RPO_NUM").length() == 0)
				throw new ColumnRequiredException(detailRow.getColumn("RPO_NUM"), detailTable);
		}
	}

	/**
	 * Runs one workflow action on the server for the selected list rows. With more than one row
	 * selected, every row is processed in selection order, and the first failure stops the loop by
	 * throwing. Rows already sent to the server before the failure are not reloaded, because the
	 * hook only runs on success.
	 */
	private void runAction(final Action action) {
		// The selection and the current internal row are captured when the action starts; the hook
		// uses both after the server work returns.
		final int[] rows = listTable.getSelectedRows();
		final long origRow = masterDataSet.getInternalRow();
		// Stays null for a single selection, which makes both the worker and the hook take the
		// single-row path. When set, it holds the internal row ids, so the hook can find each row
		// again even if the visible order changes.
		final long[] iRows = rows.length > 1 ? new long[rows.length] : null;
		// work() calls the server; it returns one RecordSet array for a single row, or an Object
		// array of them, and the hook below casts its argument to the same shapes.
		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				// The server method is picked by the action's class and called by reflection.
				// Every name listed here must exist on RepairTransferInOrder with the signature
				// (Object, VariantHolder, VariantHolder). If an action fell through, the empty
				// name would make getMethod throw.
				String methodName = "";
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof ExecuteAction)
					methodName = "execute";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";

				Method method = RepairTransferInOrder.class
						.getMethod(methodName, new Class[] { Object.class,
								VariantHolder.class, VariantHolder.class });
				// throwable receives the server's message when a call returns false.
				VariantHolder throwable = new VariantHolder();
				VariantHolder retVal = new VariantHolder();
				// A new stub is made from the default consumer's session for every run.
				RepairTransferInOrder ihis = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(RepairTransferInOrder.class);
				if (iRows != null) {
					// While stepping through the rows, dataset events are off and masterLoading is
					// set. This keeps row-change listeners and status refreshes from firing for
					// each row the loop visits.
					boolean loadingWas = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] ret = new Object[iRows.length];
					try {
						for (int i = 0; i < iRows.length; ++i) {
							// rows[i] is a list index; the internal row id is recorded so the hook
							// can return to the same record later.
							masterDataSet.goToRow(rows[i]);
							iRows[i] = masterDataSet.getInternalRow();
							// The result holder is refilled for every row, so each row's result is
							// a separate array. Sharing one array would leave every slot of ret
							// pointing at the last row's data.
							retVal.value = new RecordSet[] {
									new TransientRecordSet(), null };
							// Each call gets buildKey() for the row now current, so the key
							// follows goToRow. A false result turns the server's message into a
							// RemoteException, which ends the loop.
							if (!((Boolean) method.invoke(ihis, new Object[] {
									buildKey(), retVal, throwable, }))
									.booleanValue())
								throw new RemoteException(
										(String) throwable.value);
							ret[i] = retVal.value;
						}
						return ret;
					} finally {
						// The finally block always puts the cursor back on the row that was
						// current before the action ran, even after a failure.
						masterDataSet.goToInternalRow(origRow);
						masterLoading = loadingWas;
						masterDataSet.enableDataSetEvents(true);
					}
				}

				// Single selection: one call for the current row, keyed by buildKey().
				retVal.value = new RecordSet[] {
						new TransientRecordSet(), null };
				if (!((Boolean) method.invoke(ihis, new Object[] { buildKey(),
						retVal, throwable })).booleanValue())
					throw new RemoteException((String) throwable.value);
				return retVal.value;
			}
		});
		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook removes itself first, so a later worker run started elsewhere does not
				// run this reload again.
				worker.setHook(null);

				// The multi-row reload runs with events off, like the work loop, and puts the
				// cursor back on origRow.
				if (iRows != null) {
					boolean loadingWas = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < iRows.length; ++i) {
							// Moves to the row by the internal id recorded in work, not by its
							// list position.
							masterDataSet.goToInternalRow(iRows[i]);
							// Each result is loaded into the row it came from. The i-th entry of
							// result lines up with iRows[i] because both were filled in the same
							// loop order.
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(origRow);
						masterLoading = loadingWas;
						masterDataSet.enableDataSetEvents(true);
					}
				} else
					loadEntity(((RecordSet[]) result));

				// Refreshes the status after the reload so the actions match the reloaded
				// progress.
				showStatus();
			}
		});
		worker.start();
	}

	/**
	 * The totals are worked out from the number of detail rows, one per repair order. For example,
	 * 3 rows give TTL_DOC 3 and TTL_QTY 3, or -3 when IS_REV is true.
	 */
	@Override
	protected boolean beforeSave() {
		// Posts any pending detail edit, so a row still being edited is counted.
		detailDataSet.post();

		// IS_REV true negates TTL_QTY but not TTL_DOC. With no detail rows both become 0. The
		// method always returns true, so this step never stops a save.
		if (BoolStr.getBoolean(masterDataSet.getString("IS_REV"))) {
			masterDataSet.setBigDecimal("TTL_DOC", new BigDecimal(
					detailDataSet.getRowCount()));
			masterDataSet.setBigDecimal("TTL_QTY", new BigDecimal(
					detailDataSet.getRowCount()).negate());
		} else {
			masterDataSet.setBigDecimal("TTL_DOC", new BigDecimal(
					detailDataSet.getRowCount()));
			masterDataSet.setBigDecimal("TTL_QTY", new BigDecimal(
					detailDataSet.getRowCount()));
		}

		return true;
	}

	@Override
	protected void prepareConditions() {
		// Only the OPR_NUM and CHKR_NUM condition items get this picker, and both open the same
		// personnel dialog.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM", "CHKR_NUM" }, new ConditionValuePickable() {
			@Override
			public boolean pick(ConditionItem item, VariantHolder<Object> criteria) {
				Object ret = null;

				String name = item.name;

				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

				// Several people picked give an array of codes as the condition value, and a
				// single person gives a plain string. Cancelling leaves the criteria unchanged.
				RecordSet prsnl;

				if (name.equals("OPR_NUM")
						|| name.equals("CHKR_NUM")) {
					// The dialog lists personnel of kind US under the owner taken from the session
					// environment.
					if ((prsnl = SysOwnerPersonnelSelectDialog.select(RepairTransferInOrderFrame.this, ownerId, "US",
							null, true, true)) != null) {
						// For example, picking three people sets an array of three PRSNL_NUM
						// codes, while picking one sets that code as a string.
						int cnt = prsnl.recordCount();
						if (cnt > 1) {
							String[] prsnlNum = new String[cnt];
							for (int i = 0; i < cnt; ++i)
								prsnlNum[i] = prsnl.getRecord(i).getField("PRSNL_NUM").getString();
							ret = prsnlNum;
						} else
							ret = prsnl.getRecord(0).getField("PRSNL_NUM").getString();
					}
				}

				if (ret != null) {
					criteria.value = ret;
				}

				// Returns true only when a value was chosen, so a cancelled pick reports no
				// change.
				return ret != null;
			}
		});
	}

	/**
	 * Fills each new master row with the owner unit from the session environment, and with the
	 * owner again as the default source unit.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			// UNIT_ID, UNIT_CODE and UNIT_NAME come from the OWNER_ID, OWNER_CODE and OWNER_NAME
			// environment values.
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

			// While settingOwnerDefaults is set, the FROM_UNIT_NUM validator returns early. This
			// lets the owner's own code be written in without a server lookup, and keeps the owner
			// id and name that are set next to it.
			settingOwnerDefaults = true;
			try {
				dataSet.setBigDecimal("FROM_UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				dataSet.setString("FROM_UNIT_NUM", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
				dataSet.setString("FROM_UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			} finally {
				settingOwnerDefaults = false;
			}
		}
	}

	private class MasterDataSetRtiOpColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			// AM clears the source unit and warehouse. Any other operation either fills in the
			// owner as the source, when no hierarchy is chosen, or clears the source so it must be
			// picked within the chosen hierarchy.
			if (changedTo.getString().equals("AM")) {
				// Under AM only the two codes are nulled here; showRowStatus then makes the source
				// fields read only.
				dataSet.setAssignedNull("FROM_UNIT_NUM");
				dataSet.setAssignedNull("FROM_WAREH_NUM");
			} else {
				// With no hierarchy the owner becomes the source unit again, written under the
				// guard so the validator does not look it up.
				if (dataSet.getString("UNIT_HIER_ID").length() == 0) {
					settingOwnerDefaults = true;
					try {
						dataSet.setBigDecimal("FROM_UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
						dataSet.setString("FROM_UNIT_NUM", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
						dataSet.setString("FROM_UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
					} finally {
						settingOwnerDefaults = false;
					}
				} else {
					dataSet.setAssignedNull("FROM_UNIT_NUM");
					dataSet.setAssignedNull("FROM_WAREH_NUM");
				}
			}

			// Runs after the value change so the source field editability follows the new RTI_OP.
			showRowStatus();
		}
	}

	private class MasterDataSetUnitHierIdColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			// An empty hierarchy only brings back the owner as default source when RTI_OP is TI.
			// Every other case clears all source fields.
			if (changedTo.getString().length() == 0) {
				// This listener restores the owner only for TI, while the RTI_OP listener restores
				// it for any operation other than AM when no hierarchy is set.
				if (dataSet.getString("RTI_OP").equals("TI")) {
					settingOwnerDefaults = true;
					try {
						dataSet.setBigDecimal("FROM_UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
						dataSet.setString("FROM_UNIT_NUM", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
						dataSet.setString("FROM_UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
					} finally {
						settingOwnerDefaults = false;
					}
				} else {
					dataSet.setAssignedNull("FROM_UNIT_NUM");
					dataSet.setAssignedNull("FROM_UNIT_NAME");
					dataSet.setAssignedNull("FROM_WAREH_NUM");
					dataSet.setAssignedNull("FROM_WAREH_NAME");
				}
			} else {
				dataSet.setAssignedNull("FROM_UNIT_NUM");
				dataSet.setAssignedNull("FROM_UNIT_NAME");
				dataSet.setAssignedNull("FROM_WAREH_NUM");
				dataSet.setAssignedNull("FROM_WAREH_NAME");
			}

			// Runs after the source fields change so their editability matches the new hierarchy
			// choice.
			showRowStatus();
		}
	}

	/**
	 * Validator for FROM_UNIT_NUM: resolves the code to a PT unit, through the owner or through
	 * the chosen hierarchy, then fills FROM_UNIT_ID and FROM_UNIT_NAME.
	 */
	private class MasterDataSetFromUnitNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant changedTo) {
			// Owner defaults are set as a whole, so this validator must not resolve or clear them.
			// See MasterDataSetEditListener.
			if (settingOwnerDefaults)
				return;

			// An empty code clears the unit id and name and also the source warehouse, since the
			// warehouse is looked up under FROM_UNIT_ID.
			if (changedTo.getString().length() == 0) {
				changedTo.setAssignedNull();
				dataSet.setAssignedNull("FROM_UNIT_ID");
				dataSet.setAssignedNull("FROM_UNIT_NAME");
				dataSet.setAssignedNull("FROM_WAREH_NUM");
				dataSet.setAssignedNull("FROM_WAREH_ID");
				dataSet.setAssignedNull("FROM_WAREH_NAME");
			} else {
				// If fromUnitRecord already holds the unit chosen in the picker dialog and its
				// code matches, the server lookup is skipped. The record is cleared after use, so
				// text typed later is always looked up again.
				if (fromUnitRecord == null || !fromUnitRecord.getField("UNIT_NUM").getString().equals(changedTo.getString())) {
					try {
						// retVal starts as an empty TransientRecordSet that the lookup fills, and
						// throwable carries the message when the lookup returns false.
						VariantHolder throwable = new VariantHolder();
						VariantHolder retVal = new VariantHolder();
						retVal.value = new TransientRecordSet();
						String unitHierId = masterDataSet
								.getString("UNIT_HIER_ID");
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID");
						// With no hierarchy, the unit is resolved among the owner's PT units.
						// Otherwise it must be a PT node of the chosen hierarchy.
						if (unitHierId.length() == 0) {
							// Searches PT units under the owner by the typed text.
							if (!SysUnitHelper.get(ownerId, changedTo.toString(), "PT", true, RepairTransferInOrderFrame.this, retVal, throwable))
								throw new Exception((String) throwable.value);

							fromUnitRecord = ((RecordSet) retVal.value).getRecord(0);
							// The typed value is replaced with the code the server returned, so
							// the column holds the stored code and not the user's input.
							changedTo.setString(fromUnitRecord.getField("UNIT_NUM")
									.getString());
						} else {
							// Asks the hierarchy service for a PT node of the chosen hierarchy
							// under the owner.
							if (!new RMIProxy(Consumer
									.getDefaultConsumer().getSession())
									.newStub(SysUnitHierarchy.class)
									.getNode(unitHierId, ownerId, changedTo
											.toString(),
											new String[] { "PT" }, retVal,
											throwable))
								throw new Exception((String) throwable.value);

							fromUnitRecord = ((RecordSet) retVal.value)
									.getRecord(0);
							changedTo.setString(fromUnitRecord.getField("UNIT_NUM")
									.getString());
						}
					} catch (Exception e) {
						// Any lookup failure becomes a DataAwareException on this column, so the
						// edit is rejected and the old value stays.
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e
										.getMessage(), column);
					}
				}

				// Whether it came from the picker or from the lookup, fromUnitRecord now supplies
				// UNIT_ID and UNIT_NAME for the row.
				dataSet.setBigDecimal("FROM_UNIT_ID", fromUnitRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("FROM_UNIT_NAME", fromUnitRecord.getField(
						"UNIT_NAME").getString());

				// The cache is cleared after every use, so it only covers the one validate call
				// that follows a dialog pick.
				fromUnitRecord = null;
			}
		}
	}

	/**
	 * Opens a unit picker and returns the chosen UNIT_NUM, or null when cancelled so the column
	 * keeps its value. For example, picking a unit stores its record in fromUnitRecord and returns
	 * its code; the validator then finds the same code in the cache and sets the id and name with
	 * no server call.
	 */
	private class MasterDataSetFromUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

			String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

			RecordSet unit;

			// The picker follows the same split as validation: owner units with no hierarchy, or
			// hierarchy nodes checked against the view privilege when a hierarchy is chosen.
			if (unitHierId.length() == 0) {
				// Lists the owner's PT units.
				if ((unit = SysOwnerUnitSelectDialog.select(RepairTransferInOrderFrame.this, ownerId, "PT", null, false, true)) != null) {
					Variant retVal = new Variant(Variant.STRING);
					fromUnitRecord = unit.getRecord(0);
					retVal.setString(fromUnitRecord.getField("UNIT_NUM").getString());
					return retVal;
				}
			} else {
				if ((unit = SysHierarchyUnitSelectDialog.select(RepairTransferInOrderFrame.this,
						ownerId, unitHierId, new String[] { "PT" },
						null, false, "REPAIR_TRANSFER_IN_ORDER_VIEW", true,
						new String[] { "PT" })) != null) {
					Variant retVal = new Variant(Variant.STRING);
					fromUnitRecord = unit.getRecord(0);
					retVal.setString(fromUnitRecord.getField("UNIT_NUM").getString());
					return retVal;
				}
			}

			return null;
		}
	}

	/**
	 * Resolves WAREH_NUM to a WH unit of the owner and fills WAREH_ID and WAREH_NAME; an empty
	 * value clears both.
	 */
	private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant changedTo) {
			if (changedTo.getString().length() == 0) {
				// setNull with ASSIGNED_NULL marks the empty input as null, as setAssignedNull
				// does for the id and name.
				changedTo.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				// This uses the same pick-then-validate cache as the from-unit: a record chosen in
				// the dialog skips a second lookup when its code matches.
				if (warehRecord == null || !warehRecord.getField("UNIT_NUM").getString().equals(changedTo.getString())) {
					VariantHolder throwable = new VariantHolder();
					VariantHolder retVal = new VariantHolder();
					retVal.value = new TransientRecordSet();

					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
								changedTo.getString(), "WH", true, RepairTransferInOrderFrame.this, retVal, throwable))
							throw new Exception((String) throwable.value);

						warehRecord = ((RecordSet) retVal.value).getRecord(0);
						changedTo.setString(warehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						// The exception names warehNumField as well as the column.
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, warehNumField);
					}
				}

				dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehRecord.getField(
						"UNIT_NAME").getString());

				// Cleared after use, so a later typed code is always looked up again.
				warehRecord = null;
			}
		}
	}

	private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet retVal;

			// Lists the owner's WH units; a cancelled dialog returns null and leaves WAREH_NUM as
			// it was.
			if ((retVal = SysOwnerUnitSelectDialog.select(RepairTransferInOrderFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null,
					false, true)) != null) {
				warehRecord = retVal.getRecord(0);
				Variant rval = new Variant(Variant.STRING);
				rval.setString(warehRecord.getField("UNIT_NUM").getString());
				return rval;
			}

			return null;
		}
	}

	/**
	 * Resolves FROM_WAREH_NUM to a WH unit of the source unit and fills FROM_WAREH_ID and
	 * FROM_WAREH_NAME; empty input clears both.
	 */
	private class MasterDataSetFromWarehNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant changedTo) throws Exception {
			if (changedTo.getString().length() == 0) {
				changedTo.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FROM_WAREH_ID");
				dataSet.setAssignedNull("FROM_WAREH_NAME");
			} else {
				BigDecimal fromUnitId = dataSet.getBigDecimal("FROM_UNIT_ID");
				// A from-warehouse belongs to the from-unit, so a missing or zero FROM_UNIT_ID
				// rejects the input and moves focus to the unit field.
				if (fromUnitId == null || fromUnitId.compareTo(BigDecimal.ZERO) == 0) {
					dataSet.setAssignedNull("FROM_WAREH_ID");
					dataSet.setAssignedNull("FROM_WAREH_NAME");

					// Focus moves to the source unit field before the exception, so the user lands
					// where the missing value must be entered.
					fromUnitNumField.requestFocusInWindow();

					// MSG_FIELD_IS_REQUIRED is formatted with the FROM_UNIT_NUM caption.
					throw new Exception(MessageFormat.format(DataModel.
							getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), 
							DataModel.getDefault().getCaption("FROM_UNIT.FROM_UNIT_NUM")));
				}

				if (fromWarehRecord == null
						|| !fromWarehRecord.getField("UNIT_NUM").getString()
								.equals(changedTo.getString())) {
					VariantHolder throwable = new VariantHolder();
					VariantHolder retVal = new VariantHolder();
					retVal.value = new TransientRecordSet();

					try {
						// The warehouse is looked up under the from-unit, not under the owner.
						if (!SysUnitHelper.get(fromUnitId,
								changedTo.getString(), "WH", true, 
								RepairTransferInOrderFrame.this, retVal, throwable))
							throw new Exception((String) throwable.value);

						fromWarehRecord = ((RecordSet) retVal.value)
								.getRecord(0);
						changedTo.setString(fromWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e
										.getMessage(), column, fromWarehNumField);
					}
				}

				dataSet.setBigDecimal("FROM_WAREH_ID", fromWarehRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("FROM_WAREH_NAME", fromWarehRecord.getField(
						"UNIT_NAME").getString());

				fromWarehRecord = null;
			}

		}
	}

	/**
	 * Opens a warehouse picker limited to the source unit; with no source unit it reports the
	 * missing field instead of opening.
	 */
	private class MasterDataSetFromWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal fromUnitId = dataSet.getBigDecimal("FROM_UNIT_ID");
			// Same guard as the validator, but the picker cannot throw, so it shows a message and
			// returns null, leaving the value unchanged.
			if (fromUnitId == null || fromUnitId.compareTo(BigDecimal.ZERO) == 0) {
				dataSet.setAssignedNull("FROM_WAREH_ID");
				dataSet.setAssignedNull("FROM_WAREH_NAME");
				
				fromUnitNumField.requestFocusInWindow();
				
				JOptionPane.showMessageDialog(
						RepairTransferInOrderFrame.this, MessageFormat
								.format(DataModel.getDefault().getSentence(
										"MSG_FIELD_IS_REQUIRED"), DataModel
										.getDefault().getCaption(
												"FROM_UNIT.FROM_UNIT_NUM")),
						RepairTransferInOrderFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);

				return null;
			}

			RecordSet retVal;

			// Passes fromUnitId in the owner position, so the picker lists WH units of the source
			// unit.
			if ((retVal = SysOwnerUnitSelectDialog.select(RepairTransferInOrderFrame.this,
					fromUnitId, "WH", null,
					false, true)) != null) {
				fromWarehRecord = retVal.getRecord(0);
				Variant rval = new Variant(Variant.STRING);
				rval.setString(fromWarehRecord.getField("UNIT_NUM").getString());
				return rval;
			}

			return null;
		}
	}

	/**
	 * Checks a typed or picked repair order code against the server and replaces it with the
	 * returned RPO_NUM; empty input becomes null, which validateDetail then rejects.
	 */
	private class DetailDataSetRpoNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant changedTo)
				throws Exception {
			if (changedTo.getString().length() == 0) {
				changedTo.setNull(Variant.ASSIGNED_NULL);
			} else {
				// A repair order code is checked against the server unless it was just picked in
				// the dialog. Only element 0, the header, of the returned record set array is
				// used.
				if (rpoRecord == null
						|| !rpoRecord.getField("RPO_NUM").getString().equals(
								changedTo.getString())) {
					// A fresh stub and a fresh result array are built for each lookup.
					RepairOrder repairOrder = new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(RepairOrder.class);

					VariantHolder retVal = new VariantHolder();
					retVal.value = new TransientRecordSet[] { new TransientRecordSet(),
							new TransientRecordSet(), new TransientRecordSet(),
							new TransientRecordSet() };
					VariantHolder throwable = new VariantHolder();

					try {
						if (((Boolean) repairOrder.get(changedTo.getString(), retVal, throwable)).booleanValue()) {
							rpoRecord = ((RecordSet[]) retVal.value)[0].getRecord(0);

							changedTo.setString(rpoRecord.getField("RPO_NUM")
									.getString());

						} else
							throw new Exception((String) throwable.value);
					} catch (Exception e) {
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e
										.getMessage(), column);
					}
				}

				// Only the code is checked and normalised here. Product columns are not filled
				// from the order in this class.
				rpoRecord = null;
			}
		}
	}

	private class DetailDataSetRpoNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rpo;
			// Opens the document picker for RPO; the chosen record is cached so the validator
			// skips the lookup for the same code.
			if ((rpo = DocHelper.select(RepairTransferInOrderFrame.this, "RPO", null, false, false)) != null) {
				rpoRecord = rpo.getRecord(0);

				Variant changedTo = new Variant(Variant.STRING);
				changedTo.setString(rpoRecord.getField("RPO_NUM").getString());
				
				return changedTo;
			}

			return null;
		}
	}

	private class DetailTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Double-clicking opens the repair order only while the master cannot be modified. In
			// an editable record the click goes to the table's own editing.
			if (canModifyRow())
				return;

			// Needs at least a double click and a non-empty detail set, so no field is read from
			// an empty set.
			if (e.getClickCount() >= 2 && detailDataSet.getRowCount() > 0) {
				// Codes that are blank after trimming are ignored; the untrimmed code is the key
				// passed to showByKey.
				if (detailDataSet.getString("RPO_NUM").trim().length() > 0)
					DocHelper.showByKey(RepairTransferInOrderFrame.this, "RPO",
							detailDataSet.getString("RPO_NUM"));
			}
		}
	}

	private class DetailAssisInputCheckItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Shows the panel when ticked and hides it when cleared.
			docNumberPanel.setVisible(assisInputCheckBox.isSelected());
		}
	}

}

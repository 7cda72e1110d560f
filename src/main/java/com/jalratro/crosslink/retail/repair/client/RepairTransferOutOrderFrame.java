/*
 * Provides a Swing master-detail editor for repair transfer-out orders. Each master row is one
 * order, with its owner unit, source warehouse, target unit and warehouse, operation code and
 * workflow status, and each detail row holds one repair order number (RPO_NUM). The constructor
 * builds columns and layout through buildComponents, prepareData fetches code tables and settings,
 * and prepared loads them into the local pick-list data sets. Column listeners turn typed or
 * picked numbers into ids and names; a picker hands its chosen record to the validator that
 * follows through warehRecord, unitRecord, toWarehRecord or rpoRecord, and syncingToUnit mutes the
 * TO_UNIT_NUM validator during fills made by the code itself. showRowStatus derives field
 * editability and eight workflow actions from PROGRESS, SUSPENDED, CANCELLED and privileges, and
 * runAction sends the chosen operation to the server on a worker and reloads the changed rows in a
 * hook.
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
import com.borland.dx.dataset.DataSetException;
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
import com.jalratro.crosslink.retail.repair.intf.RepairTransferOutOrder;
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
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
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

public class RepairTransferOutOrderFrame extends MasterDetailFrame {

	/**
	 * Code table loaded from the BOOLEAN system codes in prepared. One data set backs four pick
	 * lists, turning the IS_REV, EFFECTIVE, SUSPENDED and CANCELLED codes into descriptions.
	 */
	private StorageDataSet booleanCodes;
	/**
	 * Code table loaded from the RTO_PROG system codes. It feeds the PROGRESS_DESC pick list that
	 * progressDescLabel shows in the form footer.
	 */
	private StorageDataSet progressCodes;
	private JLabel rtoNumLabel;
	private JdbTextField rtoNumField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JLabel unitHierLabel;
	private JdbComboBox unitHierCombo;
	private JCheckBox assistInputCheck;
	private JPanel basicInfoPanel;
	private JLabel ttlDocLabel;
	private JdbTextField ttlDocField;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel isRevLabel;
	private JdbComboBox isRevCombo;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	private JPanel spacerPanel;
	private JPanel remarksPanel;
	private JScrollPane remarksScroll;
	private JdbTextArea remarksArea;
	private JPanel docNumHolderPanel;
	/**
	 * Assisted-entry panel configured for RPO documents in the constructor. It starts hidden, and
	 * assistInputCheck shows or hides it.
	 */
	private DocNumberInputPanel docNumInput;
	private JMenuItem confirmItem;
	private JMenuItem redoItem;
	private JMenuItem checkItem;
	private JMenuItem uncheckItem;
	private JMenuItem executeItem;
	private JMenuItem suspendItem;
	private JMenuItem resumeItem;
	private JMenuItem abolishItem;
	private JPanel footerLeftPanel;
	private JdbLabel progressDescLabel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;
	private JPanel footerRightPanel;
	private JLabel oprLabel;
	private JdbLabel oprNumLabel;
	private JdbLabel oprNameLabel;
	private JLabel chkrLabel;
	private JdbLabel chkrNameLabel;
	private JPanel summaryPanel;
	private JLabel footerTtlQtyLabel;
	private JdbLabel ttlQtySumLabel;
	private JPanel footerSpacerPanel;
	private JdbTextField warehNameField;
	private JLabel warehNameLabel;
	private JdbButton warehFindButton;
	private JdbTextField warehNumField;
	private JPanel warehNumPanel;
	private JLabel warehNumLabel;
	private JLabel toUnitNumLabel;
	private JPanel toUnitNumPanel;
	private JdbTextField toUnitNumField;
	private JdbButton toUnitFindButton;
	private JLabel toUnitNameLabel;
	private JdbTextField toUnitNameField;
	private JLabel toWarehNumLabel;
	private JPanel toWarehNumPanel;
	private JdbTextField toWarehNumField;
	private JdbButton toWarehFindButton;
	private JLabel toWarehNameLabel;
	private JdbTextField toWarehNameField;
	private JLabel rtoOpLabel;
	private JdbComboBox rtoOpCombo;
	/**
	 * True only while code copies the owner's unit into the TO_UNIT columns. The TO_UNIT_NUM
	 * validator returns at once while it is set, and every place that raises it lowers it again in
	 * a finally block, so an exception cannot leave validation switched off.
	 */
	private boolean syncingToUnit = false;
	/**
	 * Record handed from the WAREH_NUM picker to the WAREH_NUM validator. It is reused only when
	 * its UNIT_NUM equals the value being validated, and it is set back to null after each
	 * successful validation.
	 */
	private Record warehRecord = null;
	/**
	 * Record handed from the TO_UNIT_NUM picker to its validator, under the same match-then-clear
	 * rule as warehRecord.
	 */
	private Record unitRecord;
	/**
	 * Record handed from the TO_WAREH_NUM picker to its validator, under the same match-then-clear
	 * rule as warehRecord.
	 */
	private Record toWarehRecord;
	/**
	 * Holds the joined unit hierarchy rows plus one extra row whose UNIT_HIER_ID is null, added in
	 * prepared so the combo can show no hierarchy.
	 */
	private StorageDataSet unitHierDataSet;
	/**
	 * Code table loaded from the RTO_OP system codes. The operation pick list maps its CODE into
	 * the RTO_OP column.
	 */
	private StorageDataSet opCodes;
	/**
	 * Record handed from the RPO document picker to the RPO_NUM validator. It is cleared once a
	 * value has been accepted.
	 */
	private Record rpoRecord = null;
	/**
	 * Formula fetched for RTO in prepareData and applied to the detail columns in prepared, after
	 * the code tables have loaded.
	 */
	private String productClassFormula;
	/**
	 * Number of days in the default date filter. It stays at -1 when the
	 * DEFAULT_DAYS_IN_DOC_FILTER parameter is missing or not a number, and initializeFilter then
	 * sets no dates.
	 */
	private int defaultDaysInFilter = -1;

	/**
	 * Builds the UI, then attaches the master edit listener and the assisted-entry listener. An
	 * exception from buildComponents is printed and construction goes on with pack and the
	 * listener setup.
	 */
	public RepairTransferOutOrderFrame() {
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// pack sizes the frame from the preferred sizes set on the list and detail panes in
		// buildComponents.
		pack();

		// The edit listener fills the owner unit and default target unit each time a master row is
		// inserted.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		
		// Configure the panel for RPO documents keyed by RPO_NUM. The listener below reads that
		// same field from each record it is given.
		docNumInput.setDocType("RPO");
		docNumInput.setDocNumName("RPO_NUM");
		docNumInput.listener = new DocNumberInputListener() {
			@Override
			public void input(RecordSet recordSet) {
				// Input is ignored while the detail grid is read-only, which stops assisted entry
				// from changing an order that cannot be edited.
				if (!detailTable.isEditable()) {
					return;
				}
				// A null or empty result from the input panel adds nothing.
				if (null == recordSet || 0 == recordSet.recordCount()) {
					return;
				}
                // One key row over the single RPO_NUM column is reused for every lookup. Only its
                // value changes on each pass.
                DataRow key = new DataRow(detailDataSet, new String[] {"RPO_NUM"});
				// Example: if the detail already holds A and the panel returns A, B, A, only B is
				// inserted, because both lookups for A find the existing row.
				for(int i = 0; i < recordSet.recordCount(); i++) {
					String rpoNum = recordSet.getRecord(i).getField("RPO_NUM").getString();
					key.setString("RPO_NUM", rpoNum);
					// add only document numbers not yet in the detail
					if (!detailDataSet.locate(key, Locate.FIRST)) {
						detailDataSet.insertRow(false);
						detailDataSet.setString("RPO_NUM", rpoNum);
					}
				}
			}
		};
	}

	private void buildComponents() throws Exception {
		booleanCodes = new StorageDataSet();
		progressCodes = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
		opCodes = new StorageDataSet();

		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("RTO.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column rtoNumColumn = new Column();
		rtoNumColumn.setModel("RTO.RTO_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("RTO.DOC_DATE");

		Column unitHierIdColumn = new Column();
		unitHierIdColumn.setVisible(0);
		unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
		unitHierIdColumn.setModel("RTO.UNIT_HIER_ID");

		Column unitHierNameColumn = new Column();
		// The pick list shows UNIT_HIER_NAME values from unitHierDataSet and copies the matching
		// UNIT_HIER_ID into this data set. The combo therefore shows names while the row stores
		// the id, which in turn fires the UNIT_HIER_ID change listener.
		unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"},
				new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
		unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("RTO.WAREH_ID");

		// WAREH_NUM is custom-editable. Its custom edit listener opens a warehouse picker, and its
		// change listener resolves the number into the hidden WAREH_ID and the shown WAREH_NAME.
		Column warehNumColumn = new Column();
		warehNumColumn.setCustomEditable(true);
		warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
		warehNumColumn.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
		warehNumColumn.setModel("WAREH.WAREH_NUM");

		Column warehNameColumn = new Column();
		warehNameColumn.setModel("WAREH.WAREH_NAME");

		Column toUnitIdColumn = new Column();
		toUnitIdColumn.setVisible(0);
		toUnitIdColumn.setModel("RTO.TO_UNIT_ID");

		// TO_UNIT_NUM uses the same picker-then-validate pair as WAREH_NUM, but both halves choose
		// their lookup by whether UNIT_HIER_ID is set.
		Column toUnitNumColumn = new Column();
		toUnitNumColumn.addColumnCustomEditListener(new MasterDataSetToUnitNumColumnCustomEditListener());
		toUnitNumColumn.addColumnChangeListener(new MasterDataSetToUnitNumColumnChangeListener());
		toUnitNumColumn.setCustomEditable(true);
		toUnitNumColumn.setModel("TO_UNIT.TO_UNIT_NUM");
		toUnitNumColumn.setHeaderForeground(SystemColor.activeCaption);

		Column toUnitNameColumn = new Column();
		// The target unit name is filled only by the TO_UNIT_NUM listeners and the owner defaults,
		// never typed.
		toUnitNameColumn.setEditable(false);
		toUnitNameColumn.setModel("TO_UNIT.TO_UNIT_NAME");

		Column toWarehIdColumn = new Column();
		toWarehIdColumn.setVisible(0);
		toWarehIdColumn.setModel("RTO.TO_WAREH_ID");

		// TO_WAREH_NUM is resolved under TO_UNIT_ID rather than under the owner, so a target unit
		// must be chosen first.
		Column toWarehNumColumn = new Column();
		toWarehNumColumn.setCustomEditable(true);
		toWarehNumColumn.addColumnChangeListener(new MasterDataSetToWarehNumColumnChangeListener());
		toWarehNumColumn.addColumnCustomEditListener(new MasterDataSetToWarehNumColumnCustomEditListener());
		toWarehNumColumn.setModel("TO_WAREH.TO_WAREH_NUM");

		Column toWarehNameColumn = new Column();
		toWarehNameColumn.setModel("TO_WAREH.TO_WAREH_NAME");

		Column rtoOpColumn = new Column();
		// A change of operation code refills or clears the target fields and then refreshes their
		// editability.
		rtoOpColumn.addColumnChangeListener(new MasterDataSetRtoOpColumnChangeListener());
		rtoOpColumn.setVisible(0);
		rtoOpColumn.setModel("RTO.RTO_OP");

		Column rtoOpDescColumn = new Column();
		// Choosing a description in rtoOpCombo copies its CODE into RTO_OP, so the combo is how
		// the operation listener gets triggered from the UI.
		rtoOpDescColumn.setPickList(new PickListDescriptor(opCodes,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"RTO_OP"}, "DESCRIPTION", true));
		rtoOpDescColumn.setModel("SYS_CODE_DESC.RTO_OP_DESC");

		Column isRevColumn = new Column();
		isRevColumn.setVisible(0);
		isRevColumn.setModel("RTO.IS_REV");

		Column isRevDescColumn = new Column();
		// The same booleanCodes table serves this pick list and three others, each writing CODE
		// into its own hidden flag column.
		isRevDescColumn.setPickList(new PickListDescriptor(booleanCodes,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"IS_REV"}, "DESCRIPTION", true));
		isRevDescColumn.setModel("SYS_CODE_DESC.IS_REV_DESC");

		Column ttlDocColumn = new Column();
		ttlDocColumn.setModel("RTO.TTL_DOC");

		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("RTO.TTL_QTY");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("RTO.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("RTO.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("RTO.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("RTO.CHK_TIME");

		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("RTO.EXTR_ID");

		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");

		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");

		Column execTimeColumn = new Column();
		execTimeColumn.setModel("RTO.EXEC_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("RTO.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(booleanCodes,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("RTO.PROGRESS");

		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(progressCodes,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"PROGRESS"}, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("RTO.SUSPENDED");

		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(booleanCodes,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"SUSPENDED"}, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("RTO.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(booleanCodes,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"CANCELLED"}, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("RTO.REMARKS");

		Column ttlQtySumColumn = new Column();
		// The column takes its metadata from RIQ.TTL_QTY but is renamed to TTL_QTY_SUM, so it does
		// not clash with the RTO.TTL_QTY column named TTL_QTY.
		ttlQtySumColumn.setModel("RIQ.TTL_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		// This is a calculated aggregate that sums TTL_QTY over the master rows for the footer
		// total.
		ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);

		// TTL_QTY_SUM is listed last and aggregates the TTL_QTY column of this same set, so
		// TTL_QTY must remain a master column.
		masterDataSet.setColumns(new Column[] {unitIdColumn, unitCodeColumn,
				unitNameColumn, docDateColumn, rtoNumColumn, unitHierIdColumn,
				unitHierNameColumn, warehIdColumn, warehNumColumn,
				warehNameColumn, toUnitIdColumn, toUnitNumColumn,
				toUnitNameColumn, toWarehIdColumn, toWarehNumColumn,
				toWarehNameColumn, rtoOpColumn, rtoOpDescColumn, isRevColumn,
				isRevDescColumn, ttlDocColumn, ttlQtyColumn, oprIdColumn,
				oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn,
				chkrNumColumn, chkrNameColumn, chkTimeColumn,
				progressColumn, progressDescColumn, effectiveColumn,
				effectiveDescColumn, suspendedColumn, suspendedDescColumn,
				cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn});
		masterDataSet.open();

		// RPO_NUM is the detail's key, as set in prepareData, and besides REMARKS it is the only
		// value the user edits in a detail row.
		Column rpoNumColumn = new Column();
		rpoNumColumn.setCustomEditable(true);
		rpoNumColumn.addColumnCustomEditListener(new DetailDataSetRpoNumColumnCustomEditListener());
		rpoNumColumn.addColumnChangeListener(new DetailDataSetRpoNumColumnChangeListener());
		rpoNumColumn.setModel("RTO_DTL.RPO_NUM");

		// PROD_ID, PROD_CODE and PROD_NAME are display columns. No code in this class writes them,
		// and the two visible ones are not editable.
		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("RTO_DTL.PROD_ID");

		Column prodCodeColumn = new Column();
		prodCodeColumn.setEditable(false);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodNameColumn = new Column();
		prodNameColumn.setEditable(false);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column detailRemarksColumn = new Column();
		detailRemarksColumn.setModel("RTO_DTL.REMARKS");

		detailDataSet.setColumns(new Column[] {rpoNumColumn, prodIdColumn,
				prodCodeColumn, prodNameColumn, detailRemarksColumn});
		detailDataSet.open();
		// Double-clicks on the detail grid open the referenced repair order, but only when the
		// master row cannot be modified.
		detailTable.addMouseListener(new DetailTableMouseListener());

		setTitle(DataModel.getDefault().getCaption("RTO"));
		// Pane sizes are given in table row heights, so they follow the font. For example, with a
		// row height of 20 pixels the list pane asks for 240 by 200 and the detail pane for 500 by
		// 240.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 12, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable
				.getRowHeight() * 25, detailTable.getRowHeight() * 12));
		detailSummaryExtendedPanel.setLayout(new GridBagLayout());
		GridBagLayout gbLayout = (GridBagLayout) detailSummaryExtendedPanel
				.getLayout();
		// Rows 0 and 2 are 5-pixel gaps around content row 1. In the column widths, 5 marks a gap
		// and 0 a cell that takes its content's size.
		gbLayout.rowHeights = new int[] {5, 0, 5};
		gbLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 0};
		formFooterPanel.setLayout(new BorderLayout());
		formPane.setResizeWeight(0.0d);
		masterPanel.setLayout(new GridBagLayout());
		GridBagLayout gbLayout_1 = (GridBagLayout) masterPanel.getLayout();
		// Columns pair up as label and field at 1–2, 4–5 and 7–8, with 5-pixel gaps at 0, 3, 6 and
		// 9. Content rows are 0, 2 and 4, separated by 5-pixel gaps.
		gbLayout_1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gbLayout_1.rowHeights = new int[] {0, 5, 0, 5, 0, 5};

		rtoNumLabel = new JLabel();
		rtoNumLabel.setText(DataModel.getDefault().getLabel("RTO.RTO_NUM"));
		masterPanel.add(rtoNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rtoNumField = new JdbTextField();
		rtoNumField.setDataSet(masterDataSet);
		// The number is read-only here. prepareData also records this field in masterComponents
		// together with the DOC_NUMBER_EDITABLE setting for RTO.
		rtoNumField.setEditable(false);
		rtoNumField.setColumnName("RTO_NUM");
		rtoNumField.setColumns(8);
		masterPanel.add(rtoNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		docDateLabel = new JLabel();
		docDateLabel
				.setText(DataModel.getDefault().getLabel("RTO.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setColumns(8);
		// The document date is shown but never typed on this form.
		docDateField.setEditable(false);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER.UNIT_HIER_NAME"));
		masterPanel.add(unitHierLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		unitHierCombo = new JdbComboBox();
		unitHierCombo.setDataSet(masterDataSet);
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		// The prototype of eight 'A' characters fixes the combo's preferred width, whatever the
		// longest hierarchy name is.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		masterPanel.add(unitHierCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNumLabel = new JLabel();
		// The activeCaption colour marks the three master fields that validateMaster requires:
		// warehouse number, operation and reversal flag.
		warehNumLabel.setForeground(SystemColor.activeCaption);
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The number field and its find button share a BorderLayout panel, so the button sits at
		// the right edge of the field's grid cell.
		warehNumPanel = new JPanel();
		warehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNumField = new JdbTextField();
		warehNumField.setDataSet(masterDataSet);
		warehNumField.setColumnName("WAREH_NUM");
		warehNumPanel.add(warehNumField);

		warehFindButton = new JdbButton();
		warehFindButton.setDataSet(masterDataSet);
		warehFindButton.setColumnName("WAREH_NUM");
		warehFindButton.setMargin(new Insets(0, 0, 0, 0));
		warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		warehNumPanel.add(warehFindButton, BorderLayout.EAST);

		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNameField = new JdbTextField();
		warehNameField.setDataSet(masterDataSet);
		warehNameField.setColumnName("WAREH_NAME");
		warehNameField.setEditable(false);
		// The warehouse name spans four grid columns, 5 to 8, so it fills the rest of the row
		// after the number.
		masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		rtoOpLabel = new JLabel();
		rtoOpLabel.setForeground(SystemColor.activeCaption);
		rtoOpLabel.setText(DataModel.getDefault().getLabel("RTO.RTO_OP"));
		masterPanel.add(rtoOpLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		rtoOpCombo = new JdbComboBox();
		rtoOpCombo.setDataSet(masterDataSet);
		rtoOpCombo.setColumnName("RTO_OP_DESC");
		rtoOpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(rtoOpCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		isRevLabel = new JLabel();
		isRevLabel.setForeground(SystemColor.activeCaption);
		isRevLabel.setText(DataModel.getDefault().getLabel("RTO.IS_REV"));
		masterPanel.add(isRevLabel, new GridBagConstraints(4, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		isRevCombo = new JdbComboBox();
		isRevCombo.setDataSet(masterDataSet);
		isRevCombo.setColumnName("IS_REV_DESC");
		isRevCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(isRevCombo, new GridBagConstraints(5, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		detailToolBar.addSeparator();
		assistInputCheck = new JCheckBox();
		// Toggling the check box shows or hides docNumInput.
		assistInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
		assistInputCheck
				.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
		detailToolBar.add(assistInputCheck);

		// Seventeen row heights alternate 5-pixel gaps with content rows 1, 3, 5 and 7. The column
		// layout repeats the master panel's label-field pairs.
		basicInfoPanel = new JPanel();
		GridBagLayout gbLayout_2 = new GridBagLayout();
		gbLayout_2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gbLayout_2.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				5, 0, 5, 0, 5};
		basicInfoPanel.setLayout(gbLayout_2);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);

		toUnitNumLabel = new JLabel();
		toUnitNumLabel.setText(DataModel.getDefault().getLabel(
				"TO_UNIT.TO_UNIT_NUM"));
		basicInfoPanel.add(toUnitNumLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		toUnitNumPanel = new JPanel();
		toUnitNumPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(toUnitNumPanel, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Whether this field and its button can be used is set in showRowStatus from RTO_OP,
		// UNIT_HIER_ID, progress and the status flags.
		toUnitNumField = new JdbTextField();
		toUnitNumField.setDataSet(masterDataSet);
		toUnitNumField.setColumnName("TO_UNIT_NUM");
		toUnitNumPanel.add(toUnitNumField);

		toUnitFindButton = new JdbButton();
		toUnitFindButton.setDataSet(masterDataSet);
		toUnitFindButton.setColumnName("TO_UNIT_NUM");
		toUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		toUnitFindButton.setIcon(new ImageIcon(RepairTransferOutOrderFrame.class.getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		toUnitNumPanel.add(toUnitFindButton, BorderLayout.EAST);

		toUnitNameLabel = new JLabel();
		toUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"TO_UNIT.TO_UNIT_NAME"));
		basicInfoPanel.add(toUnitNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		toUnitNameField = new JdbTextField();
		toUnitNameField.setDataSet(masterDataSet);
		toUnitNameField.setColumnName("TO_UNIT_NAME");
		toUnitNameField.setEditable(false);
		basicInfoPanel.add(toUnitNameField, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		toWarehNumLabel = new JLabel();
		toWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"TO_WAREH.TO_WAREH_NUM"));
		basicInfoPanel.add(toWarehNumLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		toWarehNumPanel = new JPanel();
		toWarehNumPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(toWarehNumPanel, new GridBagConstraints(2, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Whether the target warehouse can be edited is also set in showRowStatus, under the same
		// rules as the target unit except for the hierarchy test.
		toWarehNumField = new JdbTextField();
		toWarehNumField.setDataSet(masterDataSet);
		toWarehNumField.setColumnName("TO_WAREH_NUM");
		toWarehNumPanel.add(toWarehNumField);

		toWarehFindButton = new JdbButton();
		toWarehFindButton.setDataSet(masterDataSet);
		toWarehFindButton.setColumnName("TO_WAREH_NUM");
		toWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		toWarehFindButton.setIcon(new ImageIcon(RepairTransferOutOrderFrame.class.getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		toWarehNumPanel.add(toWarehFindButton, BorderLayout.EAST);

		toWarehNameLabel = new JLabel();
		toWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"TO_WAREH.TO_WAREH_NAME"));
		basicInfoPanel.add(toWarehNameLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		toWarehNameField = new JdbTextField();
		toWarehNameField.setDataSet(masterDataSet);
		toWarehNameField.setColumnName("TO_WAREH_NAME");
		toWarehNameField.setEditable(false);
		basicInfoPanel.add(toWarehNameField, new GridBagConstraints(5, 3, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// TTL_DOC and TTL_QTY are read-only because beforeSave computes both from the detail row
		// count.
		ttlDocLabel = new JLabel();
		ttlDocLabel.setText(DataModel.getDefault().getLabel("RTO.TTL_DOC"));
		basicInfoPanel.add(ttlDocLabel, new GridBagConstraints(1, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlDocField = new JdbTextField();
		ttlDocField.setDataSet(masterDataSet);
		ttlDocField.setColumnName("TTL_DOC");
		ttlDocField.setEditable(false);
		ttlDocField.setColumns(8);
		basicInfoPanel.add(ttlDocField, new GridBagConstraints(2, 5, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("RTO.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumns(8);
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 5, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// OP_TIME and CHK_TIME are shown only. No code in this class writes them.
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("RTO.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setEditable(false);
		opTimeField.setColumns(8);
		opTimeField.setColumnName("OP_TIME");
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("RTO.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 7, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 7, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// The spacer sits at row 8 with weight 1.0 in both directions, taking the leftover space
		// so the content rows stay packed at the top.
		basicInfoPanel.add(spacerPanel, new GridBagConstraints(1, 8, 10, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		// The remarks tab takes its caption from the RIQ.REMARKS key while the text area edits
		// this order's REMARKS column.
		detailPane.addTab(DataModel.getDefault().getCaption("RIQ.REMARKS"),
				null, remarksPanel, null);

		remarksScroll = new JScrollPane();
		remarksPanel.add(remarksScroll);

		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScroll.setViewportView(remarksArea);
		
		// The holder sits in the NORTH of the detail footer, and the assisted-entry panel inside
		// it starts hidden until the check box is ticked.
		docNumHolderPanel = new JPanel();
		docNumHolderPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(docNumHolderPanel, BorderLayout.NORTH);
		docNumInput = new DocNumberInputPanel();
		docNumHolderPanel.add(docNumInput, BorderLayout.SOUTH);
		docNumInput.setVisible(false);

		// Each menu item takes its Action, and Swing then copies the action's name and enabled
		// state onto the item. Enabling an action in showRowStatus therefore enables its menu item
		// too.
		confirmItem = new JMenuItem();
		confirmItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		confirmItem.setAction(confirmAction);
		extOpMenu.add(confirmItem);

		redoItem = new JMenuItem();
		redoItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoItem.setAction(redoAction);
		extOpMenu.add(redoItem);
		extOpMenu.addSeparator();

		checkItem = new JMenuItem();
		checkItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkItem.setAction(checkAction);
		extOpMenu.add(checkItem);

		uncheckItem = new JMenuItem();
		uncheckItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckItem.setAction(uncheckAction);
		extOpMenu.add(uncheckItem);
		extOpMenu.addSeparator();

		executeItem = new JMenuItem();
		executeItem.setText(DataModel.getDefault().getCaption("RUN"));
		executeItem.setAction(executeAction);
		extOpMenu.add(executeItem);
		extOpMenu.addSeparator();

		suspendItem = new JMenuItem();
		suspendItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendItem.setAction(suspendAction);
		extOpMenu.add(suspendItem);

		resumeItem = new JMenuItem();
		resumeItem.setAction(resumeAction);
		resumeItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeItem);
		extOpMenu.addSeparator();

		abolishItem = new JMenuItem();
		abolishItem.setAction(abolishAction);
		abolishItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishItem);

		// The left footer shows the progress description and the suspended and cancelled markers.
		// prepared hides both markers and showRowStatus shows them again.
		footerLeftPanel = new JPanel();
		formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

		progressDescLabel = new JdbLabel();
		footerLeftPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		footerLeftPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		// Columns 1, 2 and 4 hold the operator label, number and name, and 6, 7 and 9 hold the
		// same for the checker, with 5-pixel gaps between the groups.
		footerRightPanel = new JPanel();
		GridBagLayout gbLayout_3 = new GridBagLayout();
		gbLayout_3.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		gbLayout_3.rowHeights = new int[] {5, 0, 5};
		footerRightPanel.setLayout(gbLayout_3);
		formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		footerRightPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		footerRightPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		footerRightPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		summaryPanel = new JPanel();
		detailSummaryExtendedPanel.add(summaryPanel, new GridBagConstraints(11,
				1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// The footer grid puts the total-quantity caption at column 1 and the aggregate value at
		// column 2.
		GridBagLayout gbLayout_4 = new GridBagLayout();
		gbLayout_4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		footerExtendedPanel.setLayout(gbLayout_4);

		footerTtlQtyLabel = new JLabel();
		footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// The label is bound to the TTL_QTY_SUM aggregate defined in the master columns.
		ttlQtySumLabel = new JdbLabel();
		ttlQtySumLabel.setText("0");
		ttlQtySumLabel.setDataSet(masterDataSet);
		ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The spacer's weight of 1.0 takes the spare width, so the caption and sum stay at the
		// left.
		footerSpacerPanel = new JPanel();
		footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
	}

	/**
	 * Returns the fetched code record sets in slots 0 to 3 of an Object array, the layout prepared
	 * reads back. It also sets the entity class, key columns, batch controls, number editability,
	 * product-class formula and default filter length.
	 */
	protected Object prepareData() throws Exception {
		entityClass = RepairTransferOutOrder.class;
		// Orders are identified by owner unit plus number, and detail rows by RPO_NUM, so each
		// repair order can appear only once per transfer.
		keyColumns = new String[] {"UNIT_ID","RTO_NUM"};
		// With RPO_NUM as the only detail key, the same repair order number cannot appear in two
		// detail rows of one order.
		detailKeyColumns.put(detailDataSet, new String[] {"RPO_NUM"});
		Object o[] = new Object[9];
		o[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		o[1] = SysCodeHelper.getRecordSet("RTO_PROG");
		o[2] = SysUnitHierarchyHelper.getJoinedRecordSet();
		o[3] = SysCodeHelper.getRecordSet("RTO_OP");
		
		// The detail batch action is turned off and its button hidden, so batch entry is not
		// offered on this frame.
		detailBatchAction.setEnabled(false);
		detailBatchButton.setVisible(false);
		// The document number field is editable only if the DOC_NUMBER_EDITABLE pattern table
		// allows it for RTO.
		masterComponents.put(rtoNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
						"RTO"}, null)));
		
		// The formula is fetched here and applied in prepared, once the detail data set is ready
		// to be extended.
		productClassFormula = DocProductClassColumnsExtender.getFormula("RTO");
		
		// If the parameter is missing or not a number, defaultDaysInFilter stays -1 and no default
		// date range is applied.
		try {
			// Example: a parameter value of "7" sets seven days, while a blank or non-numeric
			// value makes the Integer constructor throw, and the empty catch keeps -1.
			defaultDaysInFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}
		return o;
	}

	/**
	 * Unpacks the array built by prepareData and loads each record set into the matching local
	 * data set, so the pick lists can resolve codes and hierarchy names.
	 */
	protected void prepared(Object result) throws Exception {
		Object o[] = (Object[]) result;
		DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) o[0]);
		DataSetHelper.loadFromRecordSet(progressCodes, (RecordSet) o[1]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet, (RecordSet) o[2]);
		DataSetHelper.loadFromRecordSet(opCodes, (RecordSet) o[3]);
		// A row with a null UNIT_HIER_ID is added so the hierarchy picker can offer "no
		// hierarchy". The TO_UNIT logic relies on that empty value.
		unitHierDataSet.insertRow(true);
		unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		unitHierDataSet.post();
		// Both markers start hidden. showRowStatus then sets them from the current row's flags.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
		
        // Extra product-class columns are added to the detail according to the RTO formula, after
        // the code tables have loaded.
        DocProductClassColumnsExtender.extend(productClassFormula, detailDataSet, null, null);
	}

	/**
	 * Sets the base frame's four permission flags from the named privileges. One holder is reused
	 * across all four validate calls.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_OUT_ORDER_VIEW", Global.UNKNOWN_ID, holder);
		canInsert = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_OUT_ORDER_ADD", Global.UNKNOWN_ID, holder);
		canModify = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_OUT_ORDER_MODIFY", Global.UNKNOWN_ID, holder);
		canDelete = SysUserPaHelper.validate(null,
				"REPAIR_TRANSFER_OUT_ORDER_DELETE", Global.UNKNOWN_ID, holder);
	}

	/**
	 * super.showStatus runs first. This override only forces the extended actions off afterwards
	 * when there is nothing to act on.
	 */
	protected void showStatus() {
		super.showStatus();
		// With no current order and no new row, every extended action is turned off, because
		// showRowStatus has no row to judge.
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

	protected void showDetailStatus() {
		super.showDetailStatus();
	}

	/**
	 * Only orders in progress PG that are neither suspended nor cancelled may be edited.
	 */
	protected boolean canModifyRow() {
		// Example: an order in CN returns false even if it is neither suspended nor cancelled, so
		// it is shown read-only.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if (!(progress.equals("PG") && !suspended && !cancelled)) {
			return false;
		}
		return true;
	}

	/**
	 * Deletion is allowed in PG or CN, and only if the order is neither suspended nor cancelled.
	 */
	protected boolean canDeleteRow() {
		// Example: an order in CN that is not suspended can be deleted, one in CK cannot, and a
		// suspended order in PG cannot.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		if (!((progress.equals("PG") || progress.equals("CN"))
				&& !suspended && !cancelled)) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the current master row's progress and flags, then sets marker visibility, target-field
	 * editability and the enabled state of the eight extended actions. It runs again whenever the
	 * operation or hierarchy changes.
	 */
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);
		// The target unit is editable only when the operation is not RT, a hierarchy is chosen,
		// the order is new or in PG, and it is neither suspended nor cancelled. Without a
		// hierarchy, the unit is fixed to the owner's.
		toUnitNumField.setEditable(!masterDataSet.getString("RTO_OP").equals("RT") && masterDataSet.getString("UNIT_HIER_ID").length()>0
				&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
				&& !suspended && !cancelled);
		toUnitFindButton.setEnabled(!masterDataSet.getString("RTO_OP").equals("RT") && masterDataSet.getString("UNIT_HIER_ID").length()>0
				&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
				&& !suspended && !cancelled);
		// The target warehouse has the same conditions as the target unit, except that it does not
		// need a hierarchy.
		toWarehNumField.setEditable(!masterDataSet.getString("RTO_OP").equals("RT")
				&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
				&& !suspended && !cancelled);
		toWarehFindButton.setEnabled(!masterDataSet.getString("RTO_OP").equals("RT")
				&& (progress.equals("PG") || masterDataSet.isEditingNewRow())
				&& !suspended && !cancelled);
		boolean canConfirm = false;
		boolean canRedo = false;
		boolean canCheck = false;
		boolean canUncheck = false;
		boolean canExecute = false;
		boolean canSuspend = false;
		boolean canResume = false;
		boolean canAbolish = false;
		VariantHolder holder = new VariantHolder();
		// While there are unsaved edits, every extended action stays disabled, because all the
		// flags keep their initial false.
		if (!isModified()) {
			// With two or more rows selected, each action must pass for every row. Otherwise only
			// the current row is judged.
			if (listTable.getSelectedRowCount() > 1) {
				// With several rows selected, each selected row is visited to test it. Row events
				// are switched off and masterLoading is raised so that moving the cursor does not
				// trigger the usual per-row refresh, and the loop does not call showRowStatus
				// again from inside itself.
				final boolean masterLoading_bak = masterLoading;
				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// Remember the current row so the finally block can return the cursor to it, even
				// if a privilege check throws.
				final int row_bak = masterDataSet.getRow();

				try {
					int rows[] = listTable.getSelectedRows();
					// Each flag starts true and is ANDed row by row. Example: with one PG row and
					// one CN row both not suspended, confirm fails on the CN row and redo fails on
					// the PG row, while suspend stays on if the privilege holds. Once a flag is
					// false, && skips its privilege check for the rest of the rows.
					canConfirm = true;
					canRedo = true;
					canCheck = true;
					canUncheck = true;
					canExecute = true;
					canSuspend = true;
					canResume = true;
					canAbolish = true;

					// an operation is enabled only if every selected row allows it
					for (int row : rows) {
						masterDataSet.goToRow(row);
						String rowProgress = masterDataSet.getString("PROGRESS");
						boolean rowSuspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						boolean rowCancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						canConfirm = canConfirm
								&& rowProgress.equals("PG") && !rowSuspended && !rowCancelled 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_CONFIRM",
										Global.UNKNOWN_ID, holder);
						canRedo = canRedo
								&& rowProgress.equals("CN") && !rowSuspended && !rowCancelled 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_REDO",
										Global.UNKNOWN_ID, holder);
						canCheck = canCheck
								&& rowProgress.equals("CN") && !rowSuspended && !rowCancelled 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_CHECK",
										Global.UNKNOWN_ID, holder);
						canUncheck = canUncheck
								&& rowProgress.equals("CK") && !rowSuspended && !rowCancelled 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_UNCHECK",
										Global.UNKNOWN_ID, holder);
						canExecute = canExecute
								&& rowProgress.equals("CK") && !rowSuspended && !rowCancelled 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_EXECUTE",
										Global.UNKNOWN_ID, holder);
						// Suspend and resume depend only on the flags and the privilege, not on
						// progress.
						canSuspend = canSuspend
								&& !rowSuspended && !rowCancelled 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_SUSPEND",
										Global.UNKNOWN_ID, holder);
						canResume = canResume
								&& rowSuspended && !rowCancelled 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_RESUME",
										Global.UNKNOWN_ID, holder);
						// Abolish is allowed in PG, CN or CK while not cancelled, even if the
						// order is suspended.
						canAbolish = canAbolish
								&& !rowCancelled && (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK")) 
								&& SysUserPaHelper.validate(null,
										"REPAIR_TRANSFER_OUT_ORDER_ABOLISH",
										Global.UNKNOWN_ID, holder);
					}
				} finally {
					// Restore the row before turning events back on, so listeners see only the
					// original row and no row from the middle of the loop.
					masterDataSet.goToRow(row_bak);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = masterLoading_bak;
				}
			} else {
				// Same rules as in the loop, applied once to the progress and flags read at the
				// top of the method.
				canConfirm = progress.equals("PG")
						&& !suspended
						&& !cancelled 
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_CONFIRM", Global.UNKNOWN_ID,
								holder);
				canRedo = progress.equals("CN")
						&& !suspended
						&& !cancelled 
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_REDO", Global.UNKNOWN_ID, holder);
				canCheck = progress.equals("CN")
						&& !suspended
						&& !cancelled 
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_CHECK", Global.UNKNOWN_ID, holder);
				canUncheck = progress.equals("CK")
						&& !suspended
						&& !cancelled 
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_UNCHECK", Global.UNKNOWN_ID,
								holder);
				canExecute = progress.equals("CK")
						&& !suspended 
						&& !cancelled
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_EXECUTE", Global.UNKNOWN_ID, holder);
				canSuspend = !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_SUSPEND", Global.UNKNOWN_ID, holder);
				canResume = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_RESUME", Global.UNKNOWN_ID, holder);
				canAbolish = !cancelled 
						&& (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
						&& SysUserPaHelper.validate(null, "REPAIR_TRANSFER_OUT_ORDER_ABOLISH", Global.UNKNOWN_ID,
								holder);
			}
		}
		// Each action is set to the opposite state first and then to the real one. AbstractAction
		// fires a property change only when the value actually changes, so this pair makes bound
		// menu items and buttons always receive an event and refresh.
		confirmAction.setEnabled(!canConfirm);
		confirmAction.setEnabled(canConfirm);
		redoAction.setEnabled(!canRedo);
		redoAction.setEnabled(canRedo);
		checkAction.setEnabled(!canCheck);
		checkAction.setEnabled(canCheck);
		uncheckAction.setEnabled(!canUncheck);
		uncheckAction.setEnabled(canUncheck);
		executeAction.setEnabled(!canExecute);
		executeAction.setEnabled(canExecute);
		suspendAction.setEnabled(!canSuspend);
		suspendAction.setEnabled(canSuspend);
		resumeAction.setEnabled(!canResume);
		resumeAction.setEnabled(canResume);
		abolishAction.setEnabled(!canAbolish);
		abolishAction.setEnabled(canAbolish);
	}

	/**
	 * The default date range ends today and covers defaultDaysInFilter days including today. For
	 * example, 7 sets the start date 6 days back. A value of 0 or less, including the initial -1,
	 * leaves the filter unset.
	 */
	protected void initializeFilter(DataSet filter) {
		// Example: 30 on the first day of a month sets the to-date to today and the from-date 29
		// days earlier, in the previous month, since Calendar carries across month ends.
		if (defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();

			String toDateColumn = "DOC_DATE#TO_DATE";
			// hasColumn returns null when the filter has no such column, so each bound is set only
			// if this filter defines it.
			if (filter.hasColumn(toDateColumn) != null) {
				filter.setDate(toDateColumn, new Date(calendar
						.getTimeInMillis()));
			}

			String fromDateColumn = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(fromDateColumn) != null) {
				// calendar still holds today at this point, so the from-date is today minus (days
				// − 1). With 1 day, both bounds are today.
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
				filter.setDate(fromDateColumn, new Date(calendar
						.getTimeInMillis()));
			}
		}
	}

	/**
	 * Source warehouse, operation and reversal flag are required before saving. Each failure
	 * focuses its own editor.
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// The checks run in this order, so when several values are missing the warehouse error is
		// reported first, then the operation, then the reversal flag.
		if (row.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
					warehNumField);
		}
		
		if (row.getString("RTO_OP").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RTO_OP"),
					rtoOpCombo);
		}
		
		if (row.getString("IS_REV").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IS_REV"),
					isRevCombo);
		}
	}

	protected void validateDetail(DataSet dataSet, ReadWriteRow row,
			ReadRow oldRow) throws Exception {
		// Only the main detail set is checked. Any other data set passed in goes through without
		// checks.
		if (dataSet == detailDataSet) {
			// The detail tab is brought forward before the check, so the offending row is visible
			// when the error is raised.
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}
			if ((row.getString("RPO_NUM").length() == 0)) {
				throw new ColumnRequiredException(row.getColumn("RPO_NUM"),
						detailTable);
			}
		}
	}

	/**
	 * Runs one workflow operation on the selected orders through the shared worker. work() makes
	 * the remote calls and returns one holder array per row, and the hook then loads each array
	 * back into its row and refreshes the status. The worker and hook must both be set before
	 * start.
	 */
	private void runAction(final Action action) {
		// The selection is captured when the action fires, and the worker walks these same view
		// positions.
		final int rows[] = listTable.getSelectedRows();
		// Internal row ids are stored instead of visible positions. The hook runs after the remote
		// calls finish, and by then positions may have shifted, while internal ids still name the
		// same records.
		final long row_bak = masterDataSet.getInternalRow();
		// rows_bak stays null for a single selection, and both the worker and the hook use that
		// null to pick the single-row path.
		final long rows_bak[] = (rows.length > 1) ? new long[rows.length]
				: null;
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Each action class maps to the remote method named in lower case, for example
				// CheckAction to check and AbolishAction to abolish.
				String opName = "";
				if (action instanceof ConfirmAction) {
					opName = "confirm";
				} else if (action instanceof RedoAction) {
					opName = "redo";
				} else if (action instanceof CheckAction) {
					opName = "check";
				} else if (action instanceof UncheckAction) {
					opName = "uncheck";
				} else if (action instanceof ExecuteAction) {
					opName = "execute";
				} else if (action instanceof SuspendAction) {
					opName = "suspend";
				} else if (action instanceof ResumeAction) {
					opName = "resume";
				} else if (action instanceof AbolishAction) {
					opName = "abolish";
				}
				// The remote operation is chosen by name through reflection. Every operation
				// listed must exist on RepairTransferOutOrder with the signature (Object,
				// VariantHolder, VariantHolder) returning Boolean, or getMethod throws.
				Method m = RepairTransferOutOrder.class.getMethod(opName,
						new Class[] {Object.class, VariantHolder.class,
								VariantHolder.class});
				VariantHolder eh = new VariantHolder();
				VariantHolder rh = new VariantHolder();
				Object result = null;
				// One remote stub serves every row of the batch.
				RepairTransferOutOrder ba = new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(RepairTransferOutOrder.class);
				// Batch path: row events are silenced and masterLoading raised, as in
				// showRowStatus, while the cursor moves through the selection.
				if (rows_bak != null) {
					final boolean masterLoading_bak = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					result = new Object[rows_bak.length];
					try {
						for (int i = 0; i < rows_bak.length; i++) {
							masterDataSet.goToRow(rows[i]);
							// The internal id is taken right after moving to the row, so
							// rows_bak[i] names the same record the server processed for rows[i].
							rows_bak[i] = masterDataSet.getInternalRow();
							// Each call gets a fresh holder array. The server fills element 0 with
							// the updated entity, and that array is what loadEntity later
							// receives.
							rh.value = new RecordSet[] {new TransientRecordSet(),
									null};
							// A false result stops the batch at this row. Rows already processed
							// keep their server-side change, but the hook never runs to reload
							// them.
							if (!((Boolean)m.invoke(ba, new Object[] {buildKey(),
									rh, eh})).booleanValue()) {
								// The message the server put into eh becomes the exception text.
								throw new RemoteException((String) eh.value);
							}
							((Object[]) result)[i] = rh.value;
						}
					} finally {
						// Return to the row that was current before the batch and re-enable
						// events, whether the loop finished or threw.
						masterDataSet.goToInternalRow(row_bak);
						masterLoading = masterLoading_bak;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// The single-row path works on the current row without moving the cursor.
					rh.value = new RecordSet[] {new TransientRecordSet(),
							null};
					if (!((Boolean)m.invoke(ba, new Object[] {buildKey(), rh, eh}))
							.booleanValue()) {
						// As in the batch path, a false result turns the server's message into a
						// RemoteException.
						throw new RemoteException((String) eh.value);
					}
					result = rh.value;
				}
				return result;
			}
		});
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself first so that a later worker run does not reuse this
				// batch's row lists.
				worker.setHook(null);
				if (rows_bak != null) {
					final boolean masterLoading_bak = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows_bak.length; i++) {
							// Each result is loaded into the same record it came from, found by
							// the internal id captured in the worker. result[i] lines up with
							// rows_bak[i].
							masterDataSet.goToInternalRow(rows_bak[i]);
							// Example: if view rows 4 and 7 were selected, the hook visits the
							// records with the two stored internal ids and loads result[0] and
							// then result[1] into them.
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(row_bak);
						masterLoading = masterLoading_bak;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// For a single row, the cursor is still on the record that was processed, so
					// the result is loaded in place.
					loadEntity((RecordSet[]) result);
				}
				// Refresh the action states after reloading, because progress, suspension or
				// cancellation may have changed.
				showStatus();
			}
		});
		worker.start();
	}
	
	/**
	 * Totals are derived from the detail rows: one document per row. For example, 3 rows give
	 * TTL_DOC 3 and TTL_QTY 3, or TTL_QTY -3 when IS_REV is true.
	 */
	protected boolean beforeSave() {
		// Post the pending detail edit first, so that the row being typed is counted.
		detailDataSet.post();
		// Both branches set TTL_DOC to the row count, and only the sign of TTL_QTY depends on
		// IS_REV. The method always returns true, so it never blocks a save.
		if (BoolStr.getBoolean(masterDataSet.getString("IS_REV"))) {
			masterDataSet.setBigDecimal("TTL_DOC", new BigDecimal(detailDataSet
					.getRowCount()));
			masterDataSet.setBigDecimal("TTL_QTY", new BigDecimal(detailDataSet
					.getRowCount()).negate());
		} else {
			masterDataSet.setBigDecimal("TTL_DOC", new BigDecimal(detailDataSet
					.getRowCount()));
			masterDataSet.setBigDecimal("TTL_QTY", new BigDecimal(detailDataSet
					.getRowCount()));			
		}
		return true;
	}
	
	/**
	 * Attaches one picker to the OPR_NUM and CHKR_NUM filter conditions. Both open the owner's
	 * personnel dialog with type US and return PRSNL_NUM values.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_NUM", "CHKR_NUM"}, new ConditionValuePickable() {
			public boolean pick(ConditionItem ci,
					VariantHolder<Object> value) {
				Object conditions = null;
				String name = ci.name;
				// The owner id is read from the consumer environment each time the picker runs.
				java.math.BigDecimal OWNER_ID = (java.math.BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID");
				RecordSet recordSet;
				if (name.equals("OPR_NUM")
						|| name.equals("CHKR_NUM")) {
					recordSet = SysOwnerPersonnelSelectDialog.select(
							RepairTransferOutOrderFrame.this, OWNER_ID, "US", null,
							true, true);
					if (recordSet != null) {
						int n = recordSet.recordCount();
						// Picking several people produces a list condition, while a single pick
						// produces a plain value. A cancelled dialog returns false and leaves the
						// condition unchanged.
						if (n > 1) {
							String[] pn = new String[n];
							for (int i = 0; i < n; i++) {
								pn[i] = recordSet.getRecord(i).getField(
										"PRSNL_NUM").getString();
							}
							conditions = pn;
						} else {
							// With exactly one picked person, the condition value is that person's
							// single PRSNL_NUM string.
							conditions = recordSet.getRecord(0).getField(
									"PRSNL_NUM").getString();
						}
					}
				}
				if (conditions != null) {
					value.value = conditions;
				}
				return (conditions != null);
			}
		});
	}

    /**
     * Fills ownership and the default target unit on every inserted master row. The target
     * warehouse is left empty until one is picked.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        @Override
		public void inserted(DataSet dataSet) {
			// A new order belongs to the logged-in owner unit, and by default the owner is also
			// the target unit.
			dataSet.setBigDecimal("UNIT_ID", (java.math.BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			// The hidden UNIT_CODE and UNIT_NAME columns get the owner's code and name next to
			// UNIT_ID.
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
			// syncingToUnit makes the TO_UNIT_NUM validator return early. Without it, the
			// validator would look up the owner's code as a unit number and overwrite the defaults
			// set here.
			syncingToUnit = true;
			try {
				dataSet.setBigDecimal("TO_UNIT_ID", (java.math.BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));
				dataSet.setString("TO_UNIT_NUM", (String) Consumer
						.getDefaultConsumer().getEnv("OWNER_CODE"));
				dataSet.setString("TO_UNIT_NAME", (String) Consumer
						.getDefaultConsumer().getEnv("OWNER_NAME"));
			}finally {
				syncingToUnit = false;
			}
		}
	}

    /**
     * Opens a unit picker and returns the chosen UNIT_NUM as the new column value. A cancelled
     * dialog returns null, which leaves the value unchanged.
     */
    private class MasterDataSetToUnitNumColumnCustomEditListener
    		implements ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
			java.math.BigDecimal OWNER_ID = (java.math.BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID");
			String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
			RecordSet recordSet;
			// Without a hierarchy, any PT unit of the owner can be picked. With one, the choice is
			// limited to that hierarchy node and to units visible under the view privilege.
			if (unitHierId.length() == 0) {
				recordSet = SysOwnerUnitSelectDialog.select(
						RepairTransferOutOrderFrame.this, OWNER_ID, "PT", null, false, true);
				if (recordSet != null) {
					Variant vnum = new Variant(Variant.STRING);
					// The picked record is kept so the validator that follows can use it without a
					// second remote lookup.
					unitRecord = recordSet.getRecord(0);
					// Only the number is returned. The validator then reads the id and name from
					// the cached record.
					vnum.setString(unitRecord.getField("UNIT_NUM")
							.getString());
					return vnum;
				}
				return null;
			} else {
				recordSet = SysHierarchyUnitSelectDialog.select(
						RepairTransferOutOrderFrame.this, OWNER_ID, unitHierId,
						new String[] {"PT"}, null, false, "REPAIR_TRANSFER_OUT_ORDER_VIEW", true,
						new String[] {"PT"});
				if (recordSet != null) {
					Variant vnum = new Variant(Variant.STRING);
					unitRecord = recordSet.getRecord(0);
					vnum.setString(unitRecord.getField("UNIT_NUM")
							.getString());
					return vnum;
				}
				return null;
			}
		}
	}

    /**
     * Resolves a TO_UNIT_NUM change into TO_UNIT_ID and TO_UNIT_NAME, and rejects the value with a
     * column error when the number cannot be found.
     */
    private class MasterDataSetToUnitNumColumnChangeListener
			extends ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column, Variant variant) {
        	// Skip all checks while the code itself is copying the owner's unit into the TO_UNIT
        	// columns. Those values are already resolved, and lookups or clearing would undo them.
        	if (syncingToUnit) {
				return;
        	}
			// An empty number clears the target unit and, with it, the target warehouse, because a
			// warehouse only has meaning under a chosen unit.
			if (variant.getString().length() == 0) {
				// Example: clearing the unit number while TO_WAREH_NUM holds a value also blanks
				// the warehouse number, id and name.
				variant.setAssignedNull();
				dataSet.setAssignedNull("TO_UNIT_ID");
				dataSet.setAssignedNull("TO_UNIT_NAME");
				dataSet.setAssignedNull("TO_WAREH_NUM");
				dataSet.setAssignedNull("TO_WAREH_ID");
				dataSet.setAssignedNull("TO_WAREH_NAME");
			} else {
				// unitRecord is reused only if it was filled by the picker for this same number.
				// Otherwise the typed number is resolved remotely, either across all PT units of
				// the owner or, when a hierarchy is set, within that hierarchy node.
				if (unitRecord == null
						|| !unitRecord.getField("UNIT_NUM").getString().equals(
								variant.getString())) {
					try {
						VariantHolder eh = new VariantHolder();
						VariantHolder rh = new VariantHolder();
						rh.value = new TransientRecordSet();
						// entityName holds the UNIT_HIER_ID, and an empty value selects the
						// owner-wide lookup below.
						String entityName = masterDataSet.getString("UNIT_HIER_ID");
						java.math.BigDecimal OWNER_ID = (java.math.BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");
						if (entityName.length() == 0) {
							if (SysUnitHelper.get(OWNER_ID, variant.toString(), "PT", true,
									RepairTransferOutOrderFrame.this, rh, eh)) {								
								unitRecord = ((RecordSet) rh.value).getRecord(0);
								// The value is replaced by the server's UNIT_NUM, so the stored
								// number takes the server's form of what was typed.
								variant.setString(unitRecord.getField("UNIT_NUM").getString());
							} else {
								throw new Exception((String) eh.value);
							}
						} else {
							if ((new RMIProxy(Consumer.getDefaultConsumer().getSession()))
									.newStub(SysUnitHierarchy.class).getNode(entityName,
									OWNER_ID, variant.toString(), new String[] {"PT"}, rh, eh)) {
								unitRecord = ((RecordSet) rh.value).getRecord(0);
								// The hierarchy lookup also writes back the server's UNIT_NUM
								// before the id and name are set below.
								variant.setString(unitRecord.getField("UNIT_NUM").getString());
							} else {
								throw new Exception((String) eh.value);
							}
						}
					} catch (Exception e) {
						// Any lookup failure is raised as a column error, so the typed value is
						// rejected and the previous one stays.
						throw new DataAwareException(DataAwareException.INVALID_VALUE, e
								.getMessage(), column);
					}
				}
				// At this point unitRecord comes either from the picker for this same number or
				// from the lookup just made.
				dataSet.setBigDecimal("TO_UNIT_ID", unitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("TO_UNIT_NAME", unitRecord.getField("UNIT_NAME").getString());
				// Clearing the cached record makes the next edit resolve again, so a stale pick
				// cannot be applied to a different number.
				unitRecord = null;
			}
		}
	}
    
    /**
     * Runs after UNIT_HIER_ID has changed, which the hierarchy combo causes through its pick list.
     */
    private class MasterDataSetUnitHierIdColumnChangeListener
    		extends ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column, Variant variant) {
        	// With no hierarchy and operation TO, the target unit defaults to the owner's own
        	// unit. In every other case the target unit and warehouse are cleared, because the old
        	// choice may not belong to the new hierarchy.
        	if (variant.getString().length() == 0) {
        		// Example: with RTO_OP TO, clearing the hierarchy fills the owner as target unit.
        		// With RTO_OP RT, the same change empties the target numbers and names instead.
        		if (dataSet.getString("RTO_OP").equals("TO")) {
            		// The flag keeps the TO_UNIT_NUM validator from looking up the owner's code
            		// while these defaults are written.
            		syncingToUnit = true;
        			try {
        				dataSet.setBigDecimal("TO_UNIT_ID", (java.math.BigDecimal) Consumer
        						.getDefaultConsumer().getEnv("OWNER_ID"));
        				dataSet.setString("TO_UNIT_NUM", (String) Consumer
        						.getDefaultConsumer().getEnv("OWNER_CODE"));
        				dataSet.setString("TO_UNIT_NAME", (String) Consumer
        						.getDefaultConsumer().getEnv("OWNER_NAME"));        				
        			}finally {
        				syncingToUnit = false;
        			}
         		} else {
     				dataSet.setAssignedNull("TO_UNIT_NUM");
    				dataSet.setAssignedNull("TO_UNIT_NAME");
     				dataSet.setAssignedNull("TO_WAREH_NUM");
    				dataSet.setAssignedNull("TO_WAREH_NAME");
        		}
         	} else {
         		// A new hierarchy invalidates any earlier target, so the user must pick one within
         		// it.
         		dataSet.setAssignedNull("TO_UNIT_NUM");
				dataSet.setAssignedNull("TO_UNIT_NAME");
 				dataSet.setAssignedNull("TO_WAREH_NUM");
				dataSet.setAssignedNull("TO_WAREH_NAME");
         	}
			// Re-evaluate which target fields are editable, since this depends on UNIT_HIER_ID.
			showRowStatus();
        }
     }
    
	/**
	 * Resolves TO_WAREH_NUM into TO_WAREH_ID and TO_WAREH_NAME as a WH unit found under the
	 * current target unit.
	 */
	private class MasterDataSetToWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("TO_WAREH_ID");
				dataSet.setAssignedNull("TO_WAREH_NAME");
			} else {
				// A target warehouse can only be looked up under a chosen target unit. A null or
				// zero TO_UNIT_ID rejects the value and moves focus to the unit field.
				java.math.BigDecimal bd = dataSet.getBigDecimal("TO_UNIT_ID");
				if (bd == null || bd.compareTo(java.math.BigDecimal.ZERO) == 0) {
					dataSet.setAssignedNull("TO_WAREH_ID");
					dataSet.setAssignedNull("TO_WAREH_NAME");
					toUnitNumField.requestFocusInWindow();
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
									"TO_UNIT.TO_UNIT_NUM")));
				}
				// toWarehRecord is compared by UNIT_NUM. The picker stores the warehouse record
				// there, and typed numbers are resolved as WH units under TO_UNIT_ID.
				if (toWarehRecord == null
						|| !toWarehRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder eh = new VariantHolder();
					VariantHolder rh = new VariantHolder();
					rh.value = new TransientRecordSet();
					try {
						// The target unit id, bd, is the parent for the lookup. For example, a
						// warehouse number typed under unit U1 is accepted only if it is a WH unit
						// of U1.
						if (SysUnitHelper.get(bd, variant.getString(), "WH", true,
								RepairTransferOutOrderFrame.this, rh, eh)) {
							toWarehRecord = ((RecordSet) rh.value).getRecord(0);
							variant.setString(toWarehRecord.getField("UNIT_NUM")
									.getString());
						} else {
							throw new Exception((String) eh.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(), column, toWarehNumField);
					}
				}
				// toWarehRecord here is either the picked record for this same number or the one
				// the lookup just returned.
				dataSet.setBigDecimal("TO_WAREH_ID", toWarehRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("TO_WAREH_NAME", toWarehRecord.getField("UNIT_NAME")
						.getString());
				// Clearing the cache forces a fresh lookup on the next edit.
				toWarehRecord = null;
			}
		}
	}

	/**
	 * Opens a WH picker under the current target unit, after checking that a target unit is set.
	 */
	private class MasterDataSetToWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			java.math.BigDecimal bd = dataSet.getBigDecimal("TO_UNIT_ID");
			// This is the same precondition as the validator, but the picker shows a message and
			// returns null instead of throwing, which leaves the value unchanged.
			if (bd == null || bd.compareTo(java.math.BigDecimal.ZERO) == 0) {
				dataSet.setAssignedNull("TO_WAREH_ID");
				dataSet.setAssignedNull("TO_WAREH_NAME");
				toUnitNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(RepairTransferOutOrderFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
								.getCaption("TO_UNIT.TO_UNIT_NUM")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				return null;
			}
			// The dialog is scoped by TO_UNIT_ID, the same parent the validator uses, so a picked
			// warehouse passes the validator without a second lookup.
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(
					RepairTransferOutOrderFrame.this, bd, "WH", null, false, true);
			if (recordSet != null) {
				toWarehRecord = recordSet.getRecord(0);
				Variant vnum = new Variant(Variant.STRING);
				vnum.setString(toWarehRecord.getField("UNIT_NUM").getString());
				return vnum;
			}
			return null;
		}
	}

	/**
	 * Resolves a source warehouse number into WAREH_ID and WAREH_NAME against the logged-in
	 * owner's WH units.
	 */
	private class MasterDataSetWarehNumColumnChangeListener
			extends ColumnChangeAdapter {
        @Override
		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				// The source warehouse is always resolved under the logged-in owner (OWNER_ID).
				// The picked record is reused only when its number still matches the value.
				if (warehRecord == null
						|| !warehRecord.getField("UNIT_NUM").getString()
								.equals(variant.getString())) {
					VariantHolder eh = new VariantHolder();
					VariantHolder rh = new VariantHolder();
					rh.value = new TransientRecordSet();
					try {
						// Unlike the target warehouse, the parent here is always the owner id from
						// the consumer environment, not a column of the row.
						if (SysUnitHelper.get((java.math.BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								variant.getString(), "WH", true,
								RepairTransferOutOrderFrame.this, rh, eh)) {
							warehRecord = ((RecordSet) rh.value).getRecord(0);
							variant.setString(warehRecord.getField("UNIT_NUM")
									.getString());
						} else {
							throw new Exception((String) eh.value);
						}
					} catch (Exception e) {
						// The error also passes warehNumField as well as the column.
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(), column, warehNumField);
					}
				}
				dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
						.getString());
				// Reset so the next change does not reuse this record.
				warehRecord = null;
			}
		}
	}

	/**
	 * Opens the owner's WH picker and leaves the chosen record in warehRecord for the validator
	 * that follows.
	 */
	private class MasterDataSetWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			recordSet = SysOwnerUnitSelectDialog.select(
					RepairTransferOutOrderFrame.this, (java.math.BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null,
					false, true);
			if (recordSet != null) {
				warehRecord = recordSet.getRecord(0);
				Variant vnum = new Variant(Variant.STRING);
				vnum.setString(warehRecord.getField("UNIT_NUM").getString());
				return vnum;
			}
			return null;
		}
	}

	private class MasterDataSetRtoOpColumnChangeListener
	extends ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column, Variant variant) {
        	// Operation RT has no target, so both target numbers are cleared, and showRowStatus
        	// then locks their fields. For any other operation the owner's unit is filled in when
        	// there is no hierarchy; otherwise the user must pick one.
        	if (variant.getString().equals("RT")) {
        		dataSet.setAssignedNull("TO_UNIT_NUM");
 				dataSet.setAssignedNull("TO_WAREH_NUM");
        	} else {
        		// Example: switching from RT to TO with no hierarchy fills the owner as target
        		// unit, and the target warehouse stays empty.
        		if (dataSet.getString("UNIT_HIER_ID").length() == 0) {
            		syncingToUnit = true;
        			try {
        				dataSet.setBigDecimal("TO_UNIT_ID", (java.math.BigDecimal) Consumer
        						.getDefaultConsumer().getEnv("OWNER_ID"));
        				dataSet.setString("TO_UNIT_NUM", (String) Consumer
        						.getDefaultConsumer().getEnv("OWNER_CODE"));
        				dataSet.setString("TO_UNIT_NAME", (String) Consumer
        						.getDefaultConsumer().getEnv("OWNER_NAME"));        				
        			}finally {
        				syncingToUnit = false;
        			}
         		} else {
     				dataSet.setAssignedNull("TO_UNIT_NUM");
    				dataSet.setAssignedNull("TO_WAREH_NUM");
        		}
         	}
			// showRowStatus then locks or unlocks the target fields for the new operation.
			showRowStatus();			
        }
    }
	
	/**
	 * Opens the document picker for RPO documents and returns the chosen RPO_NUM, keeping the
	 * record for the validator.
	 */
	private class DetailDataSetRpoNumColumnCustomEditListener
			implements ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if ((recordSet = DocHelper.select(RepairTransferOutOrderFrame.this, "RPO", null, false, false)) != null) {
				rpoRecord = recordSet.getRecord(0);
				Variant vo = new Variant(Variant.STRING);
				vo.setString(rpoRecord.getField("RPO_NUM").getString());
				return vo;
			}
			return null;
		}
	}

	/**
	 * Checks an RPO_NUM against the server before it is accepted into a detail row. An empty value
	 * is stored as null.
	 */
	private class DetailDataSetRpoNumColumnChangeListener
			extends ColumnChangeAdapter {
        @Override
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception, DataSetException {
			if (variant.getString().length() == 0) {
				variant.setNull(Variant.ASSIGNED_NULL);
			} else {
				// rpoRecord holds the document chosen in the picker. A typed number is instead
				// checked with RepairOrder.get, and an unknown number is rejected as a column
				// error.
				if (rpoRecord == null
						|| !rpoRecord.getField("RPO_NUM").getString().equals(
								variant.getString())) {
					RepairOrder ro = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(RepairOrder.class);
					VariantHolder rh = new VariantHolder();
					// Four record sets are supplied because RepairOrder.get fills an array. Only
					// the first, the header, is read here.
					rh.value = new TransientRecordSet[] {
							new TransientRecordSet(),new TransientRecordSet(),new TransientRecordSet(),
							new TransientRecordSet()};
					VariantHolder eh = new VariantHolder();
					try {
						// get returns false and puts a message in eh for an unknown number, and
						// that message becomes the column error.
						if (ro.get(variant.getString(), rh, eh)) {
							rpoRecord = ((RecordSet[]) rh.value)[0].getRecord(0);
							// The value is replaced by the server's RPO_NUM, so the stored number
							// takes the server's form of what was typed.
							variant.setString(rpoRecord.getField("RPO_NUM").getString());
						} else {
							throw new Exception((String) eh.value);
						}
					} catch (Exception e) {
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e.getMessage(), column);
					}
				}
				// Only the number is stored in the detail row. The looked-up record is dropped so
				// the next validation starts fresh.
				rpoRecord = null;
			}
		}
	}
	
	/**
	 * Enabled by showRowStatus only for PG orders that are neither suspended nor cancelled and for
	 * users with the CONFIRM privilege. It runs the confirm remote method.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			runAction(confirmAction);
		}
	}

	/**
	 * Enabled only for CN orders that are neither suspended nor cancelled, under the REDO
	 * privilege. It runs the redo remote method.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			runAction(redoAction);
		}
	}

	/**
	 * Enabled only for CN orders that are neither suspended nor cancelled, under the CHECK
	 * privilege. It shares its progress rule with redo.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			runAction(checkAction);
		}
	}

	/**
	 * Enabled only for CK orders that are neither suspended nor cancelled, under the UNCHECK
	 * privilege.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			runAction(uncheckAction);
		}
	}

	/**
	 * Enabled only for CK orders that are neither suspended nor cancelled, under the EXECUTE
	 * privilege. The caption key is RUN while the remote method is execute.
	 */
	private class ExecuteAction extends AbstractAction {
		ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			runAction(executeAction);
		}
	}

	/**
	 * Enabled for any progress while the order is neither suspended nor cancelled, under the
	 * SUSPEND privilege.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			runAction(suspendAction);
		}
	}

	/**
	 * Enabled only for suspended orders that are not cancelled, under the RESUME privilege.
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			runAction(resumeAction);
		}
	}

	/**
	 * Enabled for PG, CN or CK orders that are not cancelled, suspended or not, under the ABOLISH
	 * privilege. It is the only action that asks for confirmation.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}
        @Override
		public void actionPerformed(ActionEvent e) {
			// Abolish asks for confirmation first. Any answer other than the first option cancels
			// it.
			if (JOptionPane.showConfirmDialog(RepairTransferOutOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("RTO")), getTitle(),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			runAction(abolishAction);
		}
	}

	/**
	 * Keeps the assisted-entry panel's visibility in step with the check box.
	 */
	private class DetailAssisInputCheckItemListener implements ItemListener {
        @Override
		public void itemStateChanged(ItemEvent e) {
			// The document number panel is shown only while assisted input is checked.
			docNumInput.setVisible(assistInputCheck.isSelected());
		}		
	}

    /**
     * These are instance field initializers, so they run before the constructor body and the
     * actions already exist when buildComponents binds them to menu items.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private ExecuteAction executeAction = new ExecuteAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();


    /**
     * Opens the referenced repair order from the detail grid for read-only orders.
     */
    private class DetailTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
        	// Double-click opens the referenced repair order only while the row cannot be
        	// modified. In editable rows, clicks are left to normal cell editing.
        	if (canModifyRow()) {
        		return;
        	}
        	// The open is skipped when the detail has no rows or the RPO number is blank.
        	if (e.getClickCount() >= 2
					&& detailDataSet.getRowCount() > 0
					&& detailDataSet.getString("RPO_NUM").trim().length() > 0) {
				// The number comes from the detail data set's current row, and DocHelper opens the
				// RPO document with that key.
				DocHelper.showByKey(RepairTransferOutOrderFrame.this, "RPO",
						detailDataSet.getString("RPO_NUM"));
			}
        }
    }
}

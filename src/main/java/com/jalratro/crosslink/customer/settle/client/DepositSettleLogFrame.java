/*
 * A read-only list frame that shows deposit settlement log rows for a chosen unit hierarchy and
 * lets the user post rows that are not yet posted. prepareData fetches unit hierarchies and
 * BOOLEAN codes, prepared loads them into the combo and lookup set and hides the editing buttons,
 * and listEntity asks the remote DepositSettleLog service for rows of the selected hierarchy.
 * showRowStatus enables PostAction only when the user holds the post privilege and no selected row
 * is already posted. PostAction groups the selected unposted rows by settlement unit and calls
 * DepositSettle.post once per unit on a background worker, then marks the rows posted locally.
 * Changing the hierarchy empties the list.
 */
package com.jalratro.crosslink.customer.settle.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.settle.intf.DepositSettle;
import com.jalratro.crosslink.customer.settle.intf.DepositSettleLog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class DepositSettleLogFrame extends SingleDataSetFrame {

    /**
     * Lookup set of BOOLEAN system codes; column16's pick list matches each row's POSTED value
     * against its CODE column and shows the DESCRIPTION.
     */
    private StorageDataSet postedSet;
    /**
     * Receives the joined unit hierarchy records in prepared; the combo is built from the same
     * record set.
     */
    private StorageDataSet unitHierSet;

    private javax.swing.JLabel unitHierLabel;
    private javax.swing.JComboBox unitHierCombo;
    private JButton runButton;
    private javax.swing.JPanel summaryPanel;
    private JdbLabel depValSumLabel;
    private javax.swing.JLabel depValLabel;
    private JdbLabel payValSumLabel;
    private javax.swing.JLabel payValLabel;
    private JdbLabel netValSumLabel;
    private javax.swing.JLabel netValLabel;

    /**
     * Set from the DEPOSIT_SETTLE_POST privilege in checkPrivileges and read in showRowStatus to
     * gate postAction.
     */
    private boolean canPost = false;

    /**
     * Length of the default TX_DATE range in days, counting today; 1 makes both ends today, and 0
     * or less leaves the filter dates untouched.
     */
    private int filterDays = 1;

    /**
     * Resource bundle named Res in this class's package; it supplies the MSG_SETTLING progress
     * pattern used while posting.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
	    .getBundle(DepositSettleLogFrame.class.getPackage().getName()
		    + ".Res");

    /**
     * Created as a field initializer, so it exists before the constructor calls initComponents,
     * where runButton binds to it.
     */
    private PostAction postAction = new PostAction();

    /**
     * Components are built before pack, which then resizes the window to their preferred sizes.
     */
    public DepositSettleLogFrame() {
	this.setBounds(0, 0, 800, 600);
	initComponents();
	pack();
    }

    /**
     * The array order is fixed: prepared reads index 0 as the unit hierarchies and index 1 as the
     * BOOLEAN codes.
     */
    protected Object prepareData() throws Exception {
	return new RecordSet[] { SysUnitHierarchyHelper.getJoinedRecordSet(),
		SysCodeHelper.getRecordSet("BOOLEAN") };
    }

    /**
     * The frame only lists and posts, so the new, save, cancel and delete actions are disabled and
     * their buttons hidden.
     */
    protected void prepared(Object preparedData) {
	newAction.setEnabled(false);
	newButton.setVisible(false);
	saveAction.setEnabled(false);
	saveButton.setVisible(false);
	cancelAction.setEnabled(false);
	cancelButton.setVisible(false);
	// Hides the toolbar component right after the cancel button, which this code treats as the
	// separator.
	mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton)
		+ 1).setVisible(false); // tool bar separator
	deleteAction.setEnabled(false);
	deleteButton.setVisible(false);

	// ------------------------------------------------------------------------
	// Populate unit hierarchy codes and descriptions
	//
	RecordSet[] data = (RecordSet[]) preparedData;

	// Indexes match prepareData: data[0] fills unitHierSet and data[1] fills postedSet for the
	// POSTED pick list.
	DataSetHelper.loadFromRecordSet(unitHierSet, data[0]);
	DataSetHelper.loadFromRecordSet(postedSet, data[1]);

	Vector items = new Vector();

	// Each hierarchy record becomes a CodeValue built from its UNIT_HIER_ID string and
	// UNIT_HIER_NAME, so PostAction can later cast the code to String.
	for (int i = 0; i < data[0].recordCount(); i++) {
	    items.add(new CodeValue(
		    data[0].getRecord(i).getField("UNIT_HIER_ID").getString(),
		    data[0].getRecord(i).getField("UNIT_HIER_NAME").getString()));
	}

	unitHierCombo.setModel(new javax.swing.DefaultComboBoxModel(items));
	// JComboBox.setSelectedIndex(0) throws IllegalArgumentException on an empty model, hence the
	// size check.
	if (items.size() > 0) {
	    unitHierCombo.setSelectedIndex(0);
	}
	//
	// ------------------------------------------------------------------------
    }

    /**
     * Both ends are set from one Calendar, so TO_DATE is written before the calendar moves back.
     * Example: filterDays = 3 and today is the 10th gives TO_DATE the 10th and FROM_DATE the 10th
     * minus 2, the 8th, an inclusive three-day range. Each end is set only if the filter has that
     * column.
     */
    protected void initializeFilter(DataSet filter) {
	if (filterDays > 0) {
	    Calendar calendar = Calendar.getInstance();

	    String toName = "TX_DATE#TO_DATE";

	    if (filter.hasColumn(toName) != null) {
		filter.setDate(toName, new Date(calendar.getTimeInMillis()));
	    }

	    String fromName = "TX_DATE#FROM_DATE";

	    if (filter.hasColumn(fromName) != null) {
		calendar.add(Calendar.DAY_OF_MONTH, -(filterDays - 1));

		filter.setDate(fromName, new Date(calendar.getTimeInMillis()));
	    }
	}
    }

    /**
     * Binds a picker to the STL_UNIT_NUM condition that opens the owner unit dialog for the
     * session's OWNER_ID. Several picked units give a String[] of UNIT_NUM values and one gives a
     * single String; a null result from the dialog leaves the holder unchanged and returns false.
     */
    protected void prepareConditions() {
	ConditionItemsHelper.bindPicker(conditionItems,
		new String[] { "STL_UNIT_NUM" }, new ConditionValuePickable() {
		    public boolean pick(ConditionItem item,
			    VariantHolder valueHolder) {
			boolean b = true;
			Object value = null;

			if (item.name.equals("STL_UNIT_NUM")) {
			    RecordSet record = SysOwnerUnitSelectDialog
				    .select(DepositSettleLogFrame.this,
					    ((BigDecimal) Consumer
						    .getDefaultConsumer()
						    .getEnv("OWNER_ID")), null,
					    null, true, true);

			    if (null != record) {
				if (record.recordCount() > 1) {
				    String[] logs = new String[record
					    .recordCount()];

				    for (int i = 0; i < record.recordCount(); i++) {
					logs[i] = record.getRecord(i)
						.getField("UNIT_NUM")
						.getString();
				    }
				    value = logs;
				} else {
				    value = record.getRecord(0).getField(
					    "UNIT_NUM").getString();
				}
			    }
			}

			if (null != value) {
			    valueHolder.value = value;
			}

			// b is still true here, so the result is simply whether a value was picked.
			b = b && (null != value);

			return b;
		    }
		});
    }

    /**
     * View and post rights are checked separately; insert, modify and delete are off for every
     * user. Both checks share one message holder.
     */
    protected void checkPrivileges() throws Exception {
	VariantHolder messageHolder = new VariantHolder();

	canView = SysUserPaHelper.validate(null,
		"DEPOSIT_SETTLE_LOG_VIEW", Global.UNKNOWN_ID,
		messageHolder);
	canInsert = false;
	canModify = false;
	canDelete = false;
	canPost = SysUserPaHelper.validate(null, "DEPOSIT_SETTLE_POST",
		Global.UNKNOWN_ID, messageHolder);
    }

    /**
     * An empty list disables posting; otherwise the enabled state is left to showRowStatus.
     */
    protected void showStatus() {
	super.showStatus();

	if (dataSet.isEmpty()) {
	    postAction.setEnabled(false);
	}
    }

    /**
     * Posting stays enabled only if canPost holds and the selected rows are all unposted.
     */
    protected void showRowStatus() {
	super.showRowStatus();

	// ------------------------------------------------------------------------
	// 记账处理
	//
	boolean b1 = true;

	// Without canPost, b1 stays true, but the final canPost && b1 still disables the action.
	if (canPost) {
	    if (listTable.getSelectedRowCount() > 1) {
		// Events are off while reading rows by index, and the saved row is restored in finally, so
		// the scan leaves the cursor and listeners as they were even if a read fails.
		dataSet.enableDataSetEvents(false);

		int i = dataSet.getRow();

		try {
		    b1 = true;

		    // Example: rows 2 and 5 selected with row 5 posted makes b1 false at row 5, the loop
		    // breaks and posting is disabled.
		    for (int j : listTable.getSelectedRows()) {
			Variant value = new Variant();

			dataSet.getVariant("POSTED", j, value);
			b1 = b1 && !BoolStr.getBoolean(value.getString());

			if (!b1) {
			    break;
			}
		    }
		} finally {
		    dataSet.goToRow(i);
		    dataSet.enableDataSetEvents(true);
		}
	    } else {
		// With one or no row selected, only the current row's POSTED flag decides.
		b1 = !BoolStr.getBoolean(dataSet.getString("POSTED"));
	    }
	}

	postAction.setEnabled(canPost && b1);
    }

    /**
     * An empty hierarchy id is sent when nothing is selected in the combo.
     */
    protected Object listEntity(Object condition) throws Exception {
	String unitHierId = "";

	if (unitHierCombo.getSelectedItem() != null) {
	    unitHierId = ((CodeValue) unitHierCombo.getSelectedItem()).code
		    .toString();
	}

	VariantHolder success = new VariantHolder();
	VariantHolder content = new VariantHolder();

	// The holder starts with an empty TransientRecordSet; whatever value it holds after the call
	// is returned as the list.
	content.value = new TransientRecordSet();

	// On a false result the service's message in success.value becomes the exception text.
	if (!(new RMIProxy(Consumer.getDefaultConsumer()
		.getSession())).newStub(DepositSettleLog.class).list(
		unitHierId, condition, content, success)) {
	    throw new Exception((String) success.value);
	}

	return content.value;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
	//GEN-BEGIN:initComponents

	postedSet = new StorageDataSet();
	// Hidden columns carry ids and the POSTED code that PostAction reads by name; the visible ones
	// show unit, dates, amounts and the posted description.
	unitHierSet = new StorageDataSet();
	com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
	column1.setVisible(0);
	column1.setModel("DSL.UNIT_HIER_ID");
	com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
	column2.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
	com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
	column3.setVisible(0);
	column3.setModel("DSL.UNIT_ID");
	com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
	column4.setVisible(0);
	column4.setModel("DSL.STL_UNIT_ID");
	com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
	column5.setModel("STL_UNIT.STL_UNIT_NUM");
	com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
	column6.setModel("STL_UNIT.STL_UNIT_CODE");
	column6.setVisible(0);
	com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
	column7.setModel("STL_UNIT.STL_UNIT_NAME");
	com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
	column8.setModel("DSL.TX_DATE");
	com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
	column9.setModel("DSL.DEP_VAL");
	com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
	column10.setModel("DSL.PAY_VAL");
	com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
	column11.setModel("DSL.NET_VAL");
	com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
	column12.setModel("DSL.GEN_DATE");
	com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
	column13.setModel("DSL.STL_DOC_NUM");
	com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
	column14.setModel("DSL.STL_DATE");
	com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
	column15.setVisible(0);
	column15.setModel("DSL.POSTED");
	com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
	// Lookup column: the row's POSTED value is matched against postedSet's CODE and its
	// DESCRIPTION is shown in place of the raw code.
	column16.setCalcType(3);
	com.borland.dx.dataset.PickListDescriptor pickListDescriptor1 = new com.borland.dx.dataset.PickListDescriptor(
		postedSet,
		new String[] {"CODE"},
		new String[] {"DESCRIPTION"},
		new String[] {"POSTED"},
		"DESCRIPTION",
		true);
	column16.setPickList(pickListDescriptor1);
	column16.setModel("SYS_CODE_DESC.POSTED_DESC");
	com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
	column17.setModel("DSL.DEP_VAL");
	column17.setColumnName("DEP_VAL_SUM");
	// With null grouping columns the sum covers every row in the data set; depValSumLabel displays
	// this total.
	column17.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
	    "DEP_VAL",
	    new com.borland.dx.dataset.SumAggOperator()));
	column17.setCalcType(2);
	com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
	column18.setModel("DSL.PAY_VAL");
	column18.setColumnName("PAY_VAL_SUM");
	column18.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
	    "PAY_VAL",
	    new com.borland.dx.dataset.SumAggOperator()));
	column18.setCalcType(2);
	com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
	column19.setModel("DSL.NET_VAL");
	column19.setColumnName("NET_VAL_SUM");
	column19.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
	    "NET_VAL",
	    new com.borland.dx.dataset.SumAggOperator()));
	column19.setCalcType(2);
	// This array fixes the data set's column order, with PAY_VAL placed before DEP_VAL.
	dataSet.setColumns(new com.borland.dx.dataset.Column[] {column1,
		column3, column4, column5, column6, column7, column8, column10,
		column9, column11, column12, column13, column14, column15,
		column16, column17, column18, column19});

	setTitle(DataModel.getDefault().getCaption("DSL"));

	// Padding list table with empty space
	listTablePane.setPreferredSize(new java.awt.Dimension(listTable
		.getRowHeight() * 40, listTable.getRowHeight() * 18));

	// GEN-BEGIN:GEN DEPOSIT_SETTLE_LOG_FRAME
	java.awt.GridBagLayout layout25 = new java.awt.GridBagLayout();
	// Columns 0 and 3 are 5-pixel margins; the label sits in column 1 and the combo in column 2,
	// whose weightx of 2.0 takes the spare width.
	layout25.columnWidths = new int[] { 5, 0, 0, 5 };
	layout25.rowHeights = new int[] { 0, 5 };
	filterModePanel.setLayout(layout25);

	unitHierLabel = new javax.swing.JLabel();
	filterModePanel.add(unitHierLabel, new java.awt.GridBagConstraints(1, 0,
		1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
		java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
		0), 0, 0));
	unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));

	unitHierCombo = new javax.swing.JComboBox();
	// Every change of hierarchy empties the list, because the loaded rows belong to the previous
	// hierarchy.
	unitHierCombo.addItemListener(new UnitHierComboItemListener());
	// A prototype of twelve 'A' characters fixes the combo's preferred width whatever the
	// hierarchy names are.
	unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
		'A', 12));
	filterModePanel.add(unitHierCombo, new java.awt.GridBagConstraints(2, 0,
		1, 1, 2.0, 0.0, java.awt.GridBagConstraints.CENTER,
		java.awt.GridBagConstraints.HORIZONTAL,
		new java.awt.Insets(0, 0, 0, 0), 0, 0));

	runButton = new JButton();
	runButton.setAction(postAction);
	// Clearing the text leaves an icon-only toolbar button, with the action's short description as
	// tooltip.
	runButton.setText("");
	mainToolBar.add(runButton);

	summaryPanel = new javax.swing.JPanel();
	footerPanel.add(summaryPanel, java.awt.BorderLayout.WEST);

	java.awt.GridBagLayout layout31 = new java.awt.GridBagLayout();
	layout31.rowHeights = new int[] { 5, 0, 5 };
	// Captions go in grid columns 1, 4 and 7 and their totals in 2, 5 and 8, with 5-pixel columns
	// spacing them.
	layout31.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
	summaryPanel.setLayout(layout31);

	depValLabel = new javax.swing.JLabel();
	// ADD_UP_OF is used as a MessageFormat pattern whose {0} is filled with the DEP_VAL caption.
	depValLabel.setText(java.text.MessageFormat.format(
		DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] {
			DataModel.getDefault().getCaption("DSL.DEP_VAL") }));
	summaryPanel.add(depValLabel, new java.awt.GridBagConstraints(1, 1, 1, 1,
		0.0, 0.0, java.awt.GridBagConstraints.WEST,
		java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
			0), 0, 0));

	depValSumLabel = new JdbLabel();
	// Bound to the aggregated DEP_VAL_SUM column, so the label follows the data set's current
	// total.
	depValSumLabel.setDataSet(dataSet);
	depValSumLabel.setColumnName("DEP_VAL_SUM");
	summaryPanel.add(depValSumLabel, new java.awt.GridBagConstraints(2, 1, 1,
		1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
		java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
			0), 0, 0));

	payValLabel = new javax.swing.JLabel();
	payValLabel.setText(java.text.MessageFormat.format(
		DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] {
			DataModel.getDefault().getCaption("DSL.PAY_VAL") }));
	summaryPanel.add(payValLabel, new java.awt.GridBagConstraints(4, 1, 1, 1,
		0.0, 0.0, java.awt.GridBagConstraints.WEST,
		java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
			0), 0, 0));

	payValSumLabel = new JdbLabel();
	payValSumLabel.setDataSet(dataSet);
	payValSumLabel.setColumnName("PAY_VAL_SUM");
	summaryPanel.add(payValSumLabel, new java.awt.GridBagConstraints(5, 1, 1,
		1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
		java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
			0), 0, 0));

	netValLabel = new javax.swing.JLabel();
	netValLabel.setText(java.text.MessageFormat.format(
		DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] {
			DataModel.getDefault().getCaption("DSL.NET_VAL") }));
	summaryPanel.add(netValLabel, new java.awt.GridBagConstraints(7, 1, 1, 1,
		0.0, 0.0, java.awt.GridBagConstraints.WEST,
		java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
			0), 0, 0));

	netValSumLabel = new JdbLabel();
	netValSumLabel.setDataSet(dataSet);
	netValSumLabel.setColumnName("NET_VAL_SUM");
	summaryPanel.add(netValSumLabel, new java.awt.GridBagConstraints(8, 1, 1,
		1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
		java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
			0), 0, 0));
	// GEN-END:GEN DEPOSIT_SETTLE_LOG_FRAME

	// Allow multiple selection of list table row
	listTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	//GEN-END:initComponents

	// End of generated code
	// </editor-fold>
    }

    /**
     * Posts the selected rows; its caption is RUN, its tooltip POST_ACCOUNT, and the icon is
     * loaded only outside design time.
     */
    private class PostAction extends AbstractAction {
	PostAction() {
	    super(DataModel.getDefault().getCaption("RUN"), null);

	    if (!java.beans.Beans.isDesignTime()) {
		putValue(
			SMALL_ICON,
			new ImageIcon(
				getClass()
					.getClassLoader()
					.getResource(
						"com/jalratro/workbench/resources/buttons/run.png")));
	    }

	    putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
		    "POST_ACCOUNT"));
	}

	/**
	 * Returns quietly with no hierarchy or no selected rows. The row indexes are captured once
	 * here and shared by the worker and the hook.
	 */
	public void actionPerformed(ActionEvent evt) {
	    final int[] rows = listTable.getSelectedRows();

	    if (null == unitHierCombo.getSelectedItem() || rows.length == 0) {
		return;
	    }

	    final String unitHierId = (String) ((CodeValue) unitHierCombo
		    .getSelectedItem()).code;

	    worker.setWorker(new WireWorker.Worker() {
		public Object work() throws Throwable {
		    // unitValsMap maps STL_UNIT_NUM to STL_UNIT_ID and unitDatesMap maps it to TX_DATEs.
		    // Example: unposted rows A on the 1st, A on the 2nd and B on the 1st give two calls, A
		    // with two dates and B with one.
		    HashMap unitValsMap = new HashMap();
		    HashMap unitDatesMap = new HashMap();

		    for (int i = 0; i < rows.length; i++) {
			Variant var_STL_UNIT_NUM = new Variant(Variant.STRING);
			Variant var_STL_UNIT_ID = new Variant(Variant.BIGDECIMAL);
			Variant var_TX_DATE = new Variant(Variant.DATE);
			Variant var_POSTED = new Variant(Variant.STRING);

			dataSet.getVariant("STL_UNIT_NUM", rows[i],
				var_STL_UNIT_NUM);
			dataSet.getVariant("STL_UNIT_ID", rows[i],
				var_STL_UNIT_ID);
			dataSet.getVariant("TX_DATE", rows[i], var_TX_DATE);
			dataSet.getVariant("POSTED", rows[i], var_POSTED);

			String stlUnitNum = var_STL_UNIT_NUM.getString();
			BigDecimal stlUnitId = var_STL_UNIT_ID.getBigDecimal();
			Date txDate = var_TX_DATE.getDate();

			// Only rows whose POSTED value equals "F" are collected, so already posted rows are
			// left out of every call.
			if (var_POSTED.getString().equals("F")) {
			    if (!unitValsMap.containsKey(stlUnitNum)) {
				unitValsMap.put(stlUnitNum, stlUnitId);
				unitDatesMap.put(stlUnitNum, new ArrayList());
			    }

			    ((ArrayList) unitDatesMap.get(stlUnitNum))
				    .add(txDate);
			}
		    }

		    VariantHolder messageHolder = new VariantHolder();

		    DepositSettle depositSettleTrans = (new RMIProxy(
			    Consumer.getDefaultConsumer().getSession()))
			    .newStub(DepositSettle.class);

		    // HashMap keys come back in no set order, so the order in which units are posted is
		    // not fixed.
		    for (Iterator iter = unitValsMap.keySet().iterator(); iter
			    .hasNext();) {
			String stlUnitNum = (String) iter.next();

			worker.stepInto(MessageFormat.format(resourceBundle
				.getString("MSG_SETTLING"), stlUnitNum));

			// A false result throws with the server's message and stops the loop; units posted
			// earlier in the loop are not undone here.
			if (!depositSettleTrans
				.post(
					unitHierId,
					(BigDecimal) Consumer
						.getDefaultConsumer().getEnv(
							"OWNER_ID"),
					(BigDecimal) unitValsMap.get(stlUnitNum),
					(java.util.Date[]) ((ArrayList) unitDatesMap
						.get(stlUnitNum))
						.toArray(new java.util.Date[0]),
					messageHolder)) {
			    throw new Exception((String) messageHolder.value);
			}

			// Interruption is checked after each unit, so a cancel takes effect between remote
			// calls, not during one.
			if (Thread.interrupted()) {
			    throw new InterruptedException();
			}
		    }

		    return null;
		}
	    });

	    worker.setHook(new WireWorker.Hook() {
		public void hook(Object content) {
		    // The hook removes itself first so it runs for this post only and not after later
		    // worker runs.
		    worker.setHook(null);

		    for (int i = 0; i < rows.length; i++) {
			dataSet.goToRow(rows[i]);

			// The loading flag and enabled updates let the otherwise read-only data set accept
			// this local change, and finally restores both even if posting the row fails.
			loading = true;
			dataSet.setEnableUpdate(true);

			try {
			    // Every captured row is set to "T", including rows that were skipped as not "F".
			    dataSet.setString("POSTED", "T");
			    dataSet.post();
			} finally {
			    loading = false;
			    dataSet.setEnableUpdate(false);
			}
		    }

		    // Merging the edits as the data set's baseline and clearing the modified flag keeps
		    // them from counting as unsaved changes.
		    dataSet.mergeChanges(false);

		    setModified(false);

		    dataSet.goToRow(dataSet.getRow());

		    showStatus();
		}
	    });

	    // start runs work off the event thread; the hook then updates the rows.
	    worker.start();
	}
    }

    /**
     * Empties the list on any item event from the hierarchy combo, so rows must be listed again
     * for the new hierarchy.
     */
    private class UnitHierComboItemListener implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
	    dataSet.empty();
	    showStatus();
	}
    }

}

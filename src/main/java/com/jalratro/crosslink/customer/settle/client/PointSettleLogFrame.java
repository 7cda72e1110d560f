/*
 * A read-only list screen for point settlement log rows of one unit hierarchy, with footer totals
 * and a toolbar action that posts the selected unposted rows. prepareData fetches the joined unit
 * hierarchy and BOOLEAN code record sets, and prepared loads them into local data sets and fills
 * the hierarchy combo. listEntity passes the combo's hierarchy id and the filter value to the
 * remote PointSettleLog.list call. showRowStatus enables posting only when the user holds the post
 * right and no selected row is posted. PostAction groups the selected unposted rows by settlement
 * unit, calls PointSettle.post once per unit on a worker, then marks the rows posted locally;
 * changing the hierarchy empties the list.
 */
package com.jalratro.crosslink.customer.settle.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.settle.intf.PointSettle;
import com.jalratro.crosslink.customer.settle.intf.PointSettleLog;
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

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class PointSettleLogFrame extends SingleDataSetFrame
{
    /**
     * Holds the BOOLEAN code rows loaded in prepared; it is the lookup source for the POSTED_DESC
     * pick-list column, so it must be loaded before that column can show text.
     */
    private StorageDataSet codeDataSet;
    /**
     * Filled from the joined unit hierarchy record set in prepared, the same rows that feed the
     * combo.
     */
    private StorageDataSet unitHierDataSet;
    private JLabel unitHierLabel;
    /**
     * Its selected CodeValue supplies the unit hierarchy id to both listEntity and PostAction, and
     * any change of selection empties the list.
     */
    private JComboBox unitHierCombo;
    private JButton postButton;
    /**
     * Footer strip of caption/total pairs; each JdbLabel is bound to one of the six sum columns
     * declared in initializeComponents.
     */
    private JPanel footerSumPanel;
    private JdbLabel pntPsSumLabel;
    private JLabel pntPsLabel;
    private JdbLabel pntEncSumLabel;
    private JLabel pntEncLabel;
    private JdbLabel valPsSumLabel;
    private JLabel valPsLabel;
    private JdbLabel valEncSumLabel;
    private JLabel valEncLabel;
    private JdbLabel netPntSumLabel;
    private JLabel netPntLabel;
    private JdbLabel netValSumLabel;
    private JLabel netValLabel;
    
    /**
     * Set only by checkPrivileges from the POINT_SETTLE_POST right, and read by showRowStatus to
     * gate the post action.
     */
    private boolean canPost = false;

	/**
	 * Bundle named after this package plus ".Res"; only the MSG_SETTLING progress text is read
	 * from it.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PointSettleLogFrame.class
			.getPackage().getName() + ".Res");

	public PointSettleLogFrame()
	{
		setBounds(0, 0, 800, 500);
		initializeComponents();
		pack();
	}

	/**
	 * Element 0 is the unit hierarchy record set and element 1 the BOOLEAN codes; prepared reads
	 * them by these same indexes, so the order must stay matched.
	 */
	protected Object prepareData() throws Exception {
		RecordSet[] recordSets = new RecordSet[2];
		recordSets[0] = SysUnitHierarchyHelper.getJoinedRecordSet();
		recordSets[1] = SysCodeHelper.getRecordSet("BOOLEAN"); 	//$NON-NLS-1$
		return recordSets;
	}

	/**
	 * The screen only lists and posts, so the new, save, cancel and delete controls are disabled
	 * and hidden here.
	 */
	protected void prepared(Object result)
	{
		newAction.setEnabled(false);
		newButton.setVisible(false);
		saveAction.setEnabled(false);
		saveButton.setVisible(false);
		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);
        // Takes the toolbar component right after the cancel button to be its separator; moving
        // buttons in the toolbar would hide a different component.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false); // hide separator
		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);

		RecordSet[] recordSets = (RecordSet[])result;

		DataSetHelper.loadFromRecordSet(unitHierDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(codeDataSet, recordSets[1]);

		// Each combo item carries UNIT_HIER_ID as its code and UNIT_HIER_NAME as its shown value;
		// listEntity and PostAction read the code back.
		Vector unitHiers = new Vector();
		for (int i = 0; i < recordSets[0].recordCount(); i++) {
			unitHiers.add(new CodeValue(recordSets[0].getRecord(i).getField(
					"UNIT_HIER_ID").getString(), recordSets[0].getRecord(i) //$NON-NLS-1$
					.getField("UNIT_HIER_NAME").getString())); //$NON-NLS-1$
		}
		unitHierCombo.setModel(new DefaultComboBoxModel(unitHiers));
		// With no hierarchy rows nothing is selected, and listEntity then sends an empty hierarchy
		// id.
		if (unitHiers.size() > 0) {
			unitHierCombo.setSelectedIndex(0);
		}
	}

    /**
     * Sets both TX_DATE bounds of the filter to the current day, so the default query covers
     * today's rows only. Each bound is set only when the filter data set has that column, so a
     * filter without a date range is left as is.
     */
    protected void initializeFilter(DataSet dataSet) {
        Calendar calendar = Calendar.getInstance(); // today

        String name = "TX_DATE#TO_DATE"; //$NON-NLS-1$
        if (dataSet.hasColumn(name) != null) {
            dataSet.setDate(name, new java.sql.Date(calendar.
                                                    getTimeInMillis()));
        }
        name = "TX_DATE#FROM_DATE"; //$NON-NLS-1$
        if (dataSet.hasColumn(name) != null) {
            dataSet.setDate(name, new java.sql.Date(calendar.
                                                    getTimeInMillis()));
        }
    }
	
	protected void prepareConditions()
	{
        // Attaches a picker to the STL_UNIT_NUM condition. It opens the owner unit dialog for the
        // session's OWNER_ID; several chosen units give a String[] of UNIT_NUM values and one
        // gives a single String. A cancelled dialog returns null, so pick returns false and the
        // condition value stays unchanged.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {"STL_UNIT_NUM"}, new ConditionValuePickable() { //$NON-NLS-1$
            public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                Object result = null;

                if (item.name.equals("STL_UNIT_NUM")) { //$NON-NLS-1$
                    RecordSet select = SysOwnerUnitSelectDialog.select(PointSettleLogFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, null, true, true); //$NON-NLS-1$
                    if (select != null) {
                        if (select.recordCount() > 1) {
                            result = new String[select.recordCount()];
                            for (int i = 0; i < select.recordCount(); i++) {
                                ((String[])result)[i] = select.getRecord(i).getField("UNIT_NUM").getString(); //$NON-NLS-1$
                            }
                        } else {
                            result = select.getRecord(0).getField("UNIT_NUM").getString(); //$NON-NLS-1$
                        }
                    }
                }

                if (result != null) {
                    value.value = result;
                    return true;
                }
                return false;
            }
        });
	}

	/**
	 * Only view and post rights are looked up; insert, modify and delete are forced off, which
	 * matches the editing controls hidden in prepared.
	 */
	protected void checkPrivileges() throws Exception {
        VariantHolder denialReason = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "POINT_SETTLE_LOG_VIEW", Global.UNKNOWN_ID, denialReason); //$NON-NLS-1$
        canInsert = false;
        canModify = false;
        canDelete = false;
        canPost = SysUserPaHelper.validate(null, "POINT_SETTLE_POST", Global.UNKNOWN_ID, denialReason); //$NON-NLS-1$
	}

	/**
	 * An empty list disables posting even though showRowStatus may have enabled it for a previous
	 * row.
	 */
	protected void showStatus()
	{
        super.showStatus();

        if (dataSet.isEmpty()) {
            postAction.setEnabled(false);
        }
	}

    /**
     * Recomputes whether posting is allowed for the current selection; post starts true and is
     * cleared by any posted row.
     */
    protected void showRowStatus() {
        super.showRowStatus();

        boolean post = true;
        if (canPost) {
            // With several rows selected, each selected table row index is used as a data set row
            // number and its POSTED value is read in turn. Data set events are switched off during
            // the loop, and the finally block restores the cursor row and turns events back on
            // even if a read throws. Example: rows 2, 5 and 7 are selected and row 5 is "T", so
            // post becomes false at row 5, the loop breaks and the action stays disabled.
            if (listTable.getSelectedRowCount() > 1) {
                dataSet.enableDataSetEvents(false);
                int currentRow = dataSet.getRow();
                try {
                    post = true;
                    for (int i : listTable.getSelectedRows()) {
                        Variant postedVariant = new Variant();
                        dataSet.getVariant("POSTED", i, postedVariant); //$NON-NLS-1$
                        post = post && !BoolStr.getBoolean(postedVariant.getString());
                        if (!post) {
                            break;
                        }
                    }
                } finally {
                    dataSet.goToRow(currentRow);
                    dataSet.enableDataSetEvents(true);
                }
            } else {
                // A single selection reads POSTED from the cursor row directly.
                post = !BoolStr.getBoolean(dataSet.getString("POSTED")); //$NON-NLS-1$
            }
        }
        postAction.setEnabled(canPost && post);
    }

    /**
     * Returns the TransientRecordSet that the server fills for the selected hierarchy and filter
     * value. A false return from list is raised as an Exception carrying the server's message.
     */
    protected Object listEntity(Object value) throws Exception {
        String unitHierId = "";
        if (unitHierCombo.getSelectedItem() != null) {
            unitHierId = ((CodeValue)unitHierCombo.getSelectedItem()).code.toString();
        }

        VariantHolder errorMessage = new VariantHolder();
        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PointSettleLog.class).list(unitHierId, value, recordSet, errorMessage)) {
            throw new Exception((String)errorMessage.value);
        } else {
            return recordSet.value;
        }
    }

	/**
	 * Declares the data set columns, builds the hierarchy filter row and footer totals, and adds
	 * the post button. Columns set with setVisible(0) are kept for the logic but not shown.
	 */
	private void initializeComponents()
	{
		codeDataSet = new StorageDataSet();
		unitHierDataSet = new StorageDataSet();
        Column column11 = new Column();
        column11.setVisible(0);
        column11.setModel("PSL.UNIT_HIER_ID"); //$NON-NLS-1$
        Column column3 = new Column();
        column3.setVisible(0);
        column3.setModel("PSL.UNIT_ID"); //$NON-NLS-1$
        Column column110 = new Column();
        column110.setVisible(0);
        column110.setModel("PSL.STL_UNIT_ID"); //$NON-NLS-1$
        Column column2 = new Column();
        column2.setModel("STL_UNIT.STL_UNIT_NUM"); //$NON-NLS-1$
        Column column8 = new Column();
        column8.setModel("STL_UNIT.STL_UNIT_CODE"); //$NON-NLS-1$
        column8.setVisible(0);
        Column column5 = new Column();
        column5.setModel("STL_UNIT.STL_UNIT_NAME"); //$NON-NLS-1$
        Column column1 = new Column();
        column1.setModel("PSL.TX_DATE"); //$NON-NLS-1$
		Column column6 = new Column();
        column6.setModel("PSL.PNT_PS"); //$NON-NLS-1$
		Column column9 = new Column();
        column9.setModel("PSL.PNT_ENC"); //$NON-NLS-1$
		Column column17 = new Column();
        column17.setModel("PSL.VAL_PS"); //$NON-NLS-1$
		Column column18 = new Column();
        column18.setModel("PSL.VAL_ENC"); //$NON-NLS-1$
		Column column19 = new Column();
        column19.setModel("PSL.NET_PNT"); //$NON-NLS-1$
		Column column20 = new Column();
        column20.setModel("PSL.NET_VAL"); //$NON-NLS-1$
		Column column4 = new Column();
        column4.setModel("PSL.GEN_DATE"); //$NON-NLS-1$
        Column column22 = new Column();
        column22.setModel("PSL.STL_DOC_NUM"); //$NON-NLS-1$
        Column column23 = new Column();
        column23.setModel("PSL.STL_DATE"); //$NON-NLS-1$
        Column column24 = new Column();
        column24.setVisible(0);
        // POSTED stays hidden but is read by showRowStatus and PostAction and written by the post
        // hook.
        column24.setModel("PSL.POSTED"); //$NON-NLS-1$
        Column column25 = new Column();
        column25.setCalcType(3);
        // Looks up this row's POSTED in codeDataSet's CODE column and shows the matching
        // DESCRIPTION as the visible posted status.
        column25.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"POSTED"}, "DESCRIPTION", true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        column25.setModel("SYS_CODE_DESC.POSTED_DESC"); //$NON-NLS-1$
        Column column12 = new Column();
		column12.setModel("PSL.PNT_PS");  //$NON-NLS-1$
		column12.setColumnName("PNT_PS_SUM");  //$NON-NLS-1$
        // The AggDescriptor has no grouping columns and a SumAggOperator, so PNT_PS_SUM holds the
        // total of PNT_PS over the rows in the data set; the five columns below follow the same
        // pattern for their own fields.
        column12.setAgg(new AggDescriptor(null, "PNT_PS", new SumAggOperator())); //$NON-NLS-1$
        column12.setCalcType(2);
		Column column13 = new Column();
		column13.setModel("PSL.PNT_ENC");  //$NON-NLS-1$
		column13.setColumnName("PNT_ENC_SUM");  //$NON-NLS-1$
        column13.setAgg(new AggDescriptor(null, "PNT_ENC", new SumAggOperator())); //$NON-NLS-1$
        column13.setCalcType(2);
		Column column14 = new Column();
		column14.setModel("PSL.VAL_PS");  //$NON-NLS-1$
		column14.setColumnName("VAL_PS_SUM");  //$NON-NLS-1$
        column14.setAgg(new AggDescriptor(null, "VAL_PS", new SumAggOperator())); //$NON-NLS-1$
        column14.setCalcType(2);
		Column column15 = new Column();
		column15.setModel("PSL.VAL_ENC");  //$NON-NLS-1$
		column15.setColumnName("VAL_ENC_SUM");  //$NON-NLS-1$
        column15.setAgg(new AggDescriptor(null, "VAL_ENC", new SumAggOperator())); //$NON-NLS-1$
        column15.setCalcType(2);
		Column column16 = new Column();
		column16.setModel("PSL.NET_PNT");  //$NON-NLS-1$
		column16.setColumnName("NET_PNT_SUM");  //$NON-NLS-1$
        column16.setAgg(new AggDescriptor(null, "NET_PNT", new SumAggOperator())); //$NON-NLS-1$
        column16.setCalcType(2);
		Column column21 = new Column();
		column21.setModel("PSL.NET_VAL");  //$NON-NLS-1$
		column21.setColumnName("NET_VAL_SUM");  //$NON-NLS-1$
        column21.setAgg(new AggDescriptor(null, "NET_VAL", new SumAggOperator())); //$NON-NLS-1$
        column21.setCalcType(2);
		// The array order sets the column order of the data set and the list table.
		dataSet.setColumns(new Column[] {
				column11, column3, column110, column2, column8, column5,
				column1, column6, column9, column17, column18, column19,
				column20, column4, column22, column23, column24, column25, column12, column13,
				column14, column15, column16, column21 });
        setTitle(DataModel.getDefault().getCaption("PSL")); //$NON-NLS-1$
		// Sizes the list to 40 by 18 row heights; with 16-pixel rows that is 640 by 288 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 18));

		GridBagLayout layout = new GridBagLayout();
		// Columns 0 and 3 are 5-pixel margins around the label (column 1) and combo (column 2),
		// and row 1 is a 5-pixel gap under them.
		layout.columnWidths = new int[] { 5, 0, 0, 5 };
		layout.rowHeights = new int[] { 0, 5 };
		filterModePanel.setLayout(layout);


		unitHierLabel = new JLabel();
		filterModePanel.add(unitHierLabel, new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER")); //$NON-NLS-1$

		unitHierCombo = new JComboBox();
        unitHierCombo.addItemListener(new UnitHierComboItemListener());
		// A twelve-character prototype fixes the combo's preferred width instead of measuring
		// every hierarchy name.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 12));
		filterModePanel.add(unitHierCombo, new GridBagConstraints(
                2, 0, 1, 1, 2.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // The button takes its enabled state and icon from postAction, and clearing the text
        // leaves it icon-only like the other toolbar buttons.
        postButton = new JButton();
        postButton.setAction(postAction);
        postButton.setText(""); //$NON-NLS-1$
        mainToolBar.add(postButton);

        footerSumPanel = new JPanel();
        footerPanel.add(footerSumPanel, BorderLayout.WEST);
		GridBagLayout layout2 = new GridBagLayout();
        // columnWidths gives columns 0 through 15 a 5-pixel minimum; columns 0, 3, 6, 9, 12 and 15
        // hold no component and act as gaps between the caption/total pairs placed at columns 1-2,
        // 4-5 and so on up to 16-17.
        layout2.rowHeights = new int[] { 5, 0, 5 };
        layout2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		footerSumPanel.setLayout(layout2);

		// The ADD_UP_OF label is a MessageFormat pattern that gets the column caption as its
		// argument; each caption below is built the same way.
		pntPsLabel = new JLabel();
		pntPsLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("PSL.PNT_PS"))); //$NON-NLS-1$ //$NON-NLS-2$
		footerSumPanel.add(pntPsLabel, new GridBagConstraints(
                1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		pntPsSumLabel = new JdbLabel();
		// Bound to the aggregate column, so the shown total follows the rows currently in the data
		// set, including the list being emptied.
		pntPsSumLabel.setDataSet(dataSet);
        pntPsSumLabel.setColumnName("PNT_PS_SUM"); //$NON-NLS-1$
		footerSumPanel.add(pntPsSumLabel, new GridBagConstraints(
                2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		pntEncLabel = new JLabel();
		pntEncLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("PSL.PNT_ENC"))); //$NON-NLS-1$ //$NON-NLS-2$
		footerSumPanel.add(pntEncLabel, new GridBagConstraints(
                4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		pntEncSumLabel = new JdbLabel();
		pntEncSumLabel.setDataSet(dataSet);
        pntEncSumLabel.setColumnName("PNT_ENC_SUM"); //$NON-NLS-1$
		footerSumPanel.add(pntEncSumLabel, new GridBagConstraints(
                5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		valPsLabel = new JLabel();
		valPsLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("PSL.VAL_PS"))); //$NON-NLS-1$ //$NON-NLS-2$
		footerSumPanel.add(valPsLabel, new GridBagConstraints(
                7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		valPsSumLabel = new JdbLabel();
		valPsSumLabel.setDataSet(dataSet);
        valPsSumLabel.setColumnName("VAL_PS_SUM"); //$NON-NLS-1$
		footerSumPanel.add(valPsSumLabel, new GridBagConstraints(
                8, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		valEncLabel = new JLabel();
		valEncLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("PSL.VAL_ENC"))); //$NON-NLS-1$ //$NON-NLS-2$
		footerSumPanel.add(valEncLabel, new GridBagConstraints(
                10, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		valEncSumLabel = new JdbLabel();
		valEncSumLabel.setDataSet(dataSet);
        valEncSumLabel.setColumnName("VAL_ENC_SUM"); //$NON-NLS-1$
		footerSumPanel.add(valEncSumLabel, new GridBagConstraints(
                11, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		netPntLabel = new JLabel();
		netPntLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("PSL.NET_PNT"))); //$NON-NLS-1$ //$NON-NLS-2$
		footerSumPanel.add(netPntLabel, new GridBagConstraints(
                13, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		netPntSumLabel = new JdbLabel();
		netPntSumLabel.setDataSet(dataSet);
        netPntSumLabel.setColumnName("NET_PNT_SUM"); //$NON-NLS-1$
		footerSumPanel.add(netPntSumLabel, new GridBagConstraints(
                14, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		netValLabel = new JLabel();
		netValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
                "ADD_UP_OF"), DataModel.getDefault().getCaption("PSL.NET_VAL"))); //$NON-NLS-1$ //$NON-NLS-2$
		footerSumPanel.add(netValLabel, new GridBagConstraints(
                16, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

		netValSumLabel = new JdbLabel();
		netValSumLabel.setDataSet(dataSet);
        netValSumLabel.setColumnName("NET_VAL_SUM"); //$NON-NLS-1$
		footerSumPanel.add(netValSumLabel, new GridBagConstraints(
                17, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Multiple selection is what lets PostAction post several rows at once and sends
        // showRowStatus into its multi-row check.
        listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

    /**
     * Instance field initializers run before the constructor body, so postAction already exists
     * when initializeComponents binds the post button to it.
     */
    private PostAction postAction = new PostAction();

    private class PostAction extends AbstractAction {
        PostAction() {
            super(DataModel.getDefault().getCaption("RUN"), null); //$NON-NLS-1$
            // The icon is loaded from the class path only at run time, not in a visual designer.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                                               "com/jalratro/workbench/resources/buttons/run.png"))); //$NON-NLS-1$
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("POST_ACCOUNT")); //$NON-NLS-1$
        }

        /**
         * Captures the selected rows and the hierarchy id before the worker starts; the worker and
         * the hook both use these captured values. With no hierarchy or no selected rows it does
         * nothing.
         */
        public void actionPerformed(ActionEvent e) {
            final int[] rows = listTable.getSelectedRows();
            if (unitHierCombo.getSelectedItem() == null || rows.length == 0) {
                return;
            }
            final String unitHierId = (String)((CodeValue)unitHierCombo.getSelectedItem()).code;
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // Groups the selected rows by STL_UNIT_NUM: unitIds keeps the STL_UNIT_ID of
                    // the first row seen for each number, and txDates collects every TX_DATE of
                    // that unit. Example: rows (A, d1, "F"), (A, d2, "F") and (B, d1, "T") give
                    // unitIds {A} and txDates A=[d1, d2], while B is skipped.
                    HashMap<String, BigDecimal> unitIds = new HashMap<String, BigDecimal>();
                    HashMap<String, ArrayList<java.util.Date>> txDates = new HashMap<String, ArrayList<java.util.Date>>();
                    for (int i = 0; i < rows.length; i++) {
                        Variant stlUnitNumVariant = new Variant(Variant.STRING);
                        Variant stlUnitIdVariant = new Variant(Variant.BIGDECIMAL);
                        Variant txDateVariant = new Variant(Variant.DATE);
                        Variant postedVariant = new Variant(Variant.STRING);
                        dataSet.getVariant("STL_UNIT_NUM", rows[i], stlUnitNumVariant); //$NON-NLS-1$
                        dataSet.getVariant("STL_UNIT_ID", rows[i], stlUnitIdVariant); //$NON-NLS-1$
                        dataSet.getVariant("TX_DATE", rows[i], txDateVariant); //$NON-NLS-1$
                        dataSet.getVariant("POSTED", rows[i], postedVariant); //$NON-NLS-1$
                        java.util.Date date = txDateVariant.getDate();

                        String stlUnitNum = stlUnitNumVariant.getString();
                        BigDecimal unitId = stlUnitIdVariant.getBigDecimal();
                        // Only rows whose POSTED is exactly "F" are sent; any other value leaves
                        // the row out of the grouping.
                        if (postedVariant.getString().equals("F")) { //$NON-NLS-1$
                             if (!unitIds.containsKey(stlUnitNum)) {
                                 unitIds.put(stlUnitNum, unitId);
                                 txDates.put(stlUnitNum, new ArrayList<java.util.Date>());
                             }
                             txDates.get(stlUnitNum).add(date);
                        }
                    }

                    VariantHolder errorMessage = new VariantHolder();
                    // One remote stub is created and reused for every settlement unit.
                    PointSettle settle = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PointSettle.class);
                    // HashMap iteration gives no fixed order, so the units are posted in an
                    // unspecified order.
                    for (String stlUnitNum : unitIds.keySet()) {
                        worker.stepInto(MessageFormat.format(resourceBundle.getString("MSG_SETTLING"), stlUnitNum)); //$NON-NLS-1$
                        // Posts one settlement unit per call, with the session's OWNER_ID and all
                        // its collected dates. A false return stops the loop with the server's
                        // message, and units posted earlier stay posted. The interrupt check after
                        // each successful call lets a cancelled worker stop between units.
                        if (!settle.post(unitHierId, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), unitIds.get(stlUnitNum), txDates.get(stlUnitNum).toArray(new java.util.Date[0]), errorMessage)) { //$NON-NLS-1$
                             throw new Exception((String)errorMessage.value);
                        } else if (Thread.interrupted()) {
                             throw new InterruptedException();
                        }
                    }

                    return null;
                }
            });
            // The hook clears itself first so it runs only once. It then sets POSTED to "T" on
            // every captured row so the list matches the server without a new query.
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object value) {
                    worker.setHook(null);

                    for (int i = 0; i < rows.length; i++) {
                        dataSet.goToRow(rows[i]);

                        // Updates are switched on only around each row change on this read-only
                        // data set, and the finally block turns them off and resets loading even
                        // if post throws.
                        loading = true;
                        dataSet.setEnableUpdate(true);
                        try {
                            dataSet.setString("POSTED", "T"); //$NON-NLS-1$ //$NON-NLS-2$
                            dataSet.post();
                        } finally {
                            loading = false;
                            dataSet.setEnableUpdate(false);
                        }
                    }
                    // Merging the edits as already stored and clearing the modified flag leaves no
                    // pending changes, so the local POSTED updates are never offered for saving.
                    dataSet.mergeChanges(false);
                    setModified(false);

                    // Moves to the current row again and calls showStatus so the action states are
                    // recomputed from the new POSTED values, which disables posting for the
                    // now-posted rows.
                    dataSet.goToRow(dataSet.getRow());
                    showStatus();
                }
            });
            worker.start();
        }
    }
    /**
     * Any item event, whether a deselect or a select, empties the list. This keeps rows loaded for
     * one hierarchy from being shown or posted under another hierarchy's id until the list is
     * reloaded.
     */
    private class UnitHierComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent evt) {
            dataSet.empty();
            showStatus();
        }
    }
}

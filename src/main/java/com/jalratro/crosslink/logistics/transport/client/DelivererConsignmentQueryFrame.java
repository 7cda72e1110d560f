/*
 * A read-only query screen that lists deliverer consignments fetched from the server and can
 * switch between three groupings: by consignment (CSB), by delivery note (GDN) or by box (BOX).
 * The array returned by prepareData is handed to prepared, which fills the lookup datasets and the
 * grouping combo. Each change of the combo runs refreshGroupView, which swaps the filter schema
 * and the visible columns. listEntity sends the same selection to the remote list call as
 * GROUP_BY, so the rows it returns match those columns. The detail button and a double-click open
 * a document keyed from the current row.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.transport.intf.DelivererConsignmentQuery;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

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
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Only viewing is allowed (see checkPrivileges), so the editing buttons are hidden and the dataset
 * is not editable.
 */
public class DelivererConsignmentQueryFrame extends SingleDataSetFrame {

	private JButton detailButton;
	/**
	 * Holds the CSB_PROG code table and backs the PROGRESS_DESC lookup column; it is empty until
	 * prepared loads it, so that description stays blank before then.
	 */
	private StorageDataSet progressDataSet;
	/**
	 * Holds the BOOLEAN code table shared by the PAYED, EFFECTIVE, SUSPENDED and CANCELLED
	 * description lookups.
	 */
	private StorageDataSet booleanDataSet;
	private JLabel groupLabel;
	private JComboBox groupByCombo;
	private JPanel groupSpacerPanel;

	/**
	 * -1 means no default date window; it stays -1 when the system parameter cannot be read, and
	 * initializeFilter then leaves the dates alone.
	 */
	private int defaultDays = -1;

	public DelivererConsignmentQueryFrame() {
		super();
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after initComponents so the window is sized from the preferred list size set there.
		pack();
	}

	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = DelivererConsignmentQuery.class;
		// This pair identifies a row, and the detail action builds the same pair for CSB
		// documents.
		this.keyColumns = new String[] { "DELIV_UNIT_ID", "CSB_NUM" };

		// Slot order must match the casts in prepared: 0 boolean codes, 1 progress codes, 2
		// document types.
		Object data[] = new Object[3];

		data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		data[1] = SysCodeHelper.getRecordSet("CSB_PROG");
		data[2] = SysCodeHelper.getRecordSet("DOC_TYPE");

		try {
			// Any failure here, such as a missing or non-numeric parameter, is swallowed and
			// leaves defaultDays at -1.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}
		return data;
	}

	protected void prepared(Object data) {
		Object parts[] = (Object[]) data;

		DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) parts[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) parts[1]);

		Vector items = new Vector();

		// Only the CSB, GDN and BOX document types become combo items, kept in the order the code
		// table returns them.
		for (int i = 0; i < ((RecordSet) parts[2]).recordCount(); i++) {
			String code = ((RecordSet) parts[2]).getRecord(i).getField("CODE").getString();

			if (code.equals("CSB") || code.equals("GDN") || code.equals("BOX")) {
				items.add(new CodeValue(code, ((RecordSet) parts[2]).getRecord(i).getField("DESCRIPTION").getString()));
			}
		}

		groupByCombo.setModel(new DefaultComboBoxModel(items));
		// Selects the second kept item. JComboBox throws IllegalArgumentException if fewer than
		// two codes matched. Which grouping is chosen depends on the code table's order.
		groupByCombo.setSelectedIndex(1);

		// Called directly so the view matches the selection even if no item event fired.
		refreshGroupView();

	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder ownerId = new VariantHolder();
		// Only the view right is checked; ownerId is an out value that is not read afterwards.
		canView = SysUserPaHelper.validate(null, "DELIVERER_CONSIGNMENT_QUERY", Global.UNKNOWN_ID, ownerId);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// An empty selection maps to an empty code, which turns the detail action off.
		String code = (String) ((groupByCombo.getSelectedItem() != null) ? ((CodeValue) groupByCombo.getSelectedItem()).code : "");

		// Detail is offered only for CSB or BOX groupings with at least one row, because
		// ShowDetailAction has no target for GDN.
		detailAction.setEnabled((dataSet.getRowCount() > 0) && (code.equals("CSB") || code.equals("BOX")));
	}

	@Override
	protected void initializeFilter(DataSet filterDataSet) {
		// Example with defaultDays 7: TO_DATE is set to today, then the calendar moves back 6 days
		// for FROM_DATE, giving a 7-day inclusive window. TO_DATE must be set before the calendar
		// is moved.
		if (defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();

			String column = "DOC_DATE#TO_DATE";

			if (filterDataSet.hasColumn(column) != null) {
				filterDataSet.setDate(column, new Date(calendar.getTimeInMillis()));
			}

			column = "DOC_DATE#FROM_DATE";

			if (filterDataSet.hasColumn(column) != null) {
				calendar.add(Calendar.DATE, -(defaultDays - 1));
				filterDataSet.setDate(column, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	@Override
	protected Object listEntity(Object condition) throws Exception {
		// The grouping code travels to the server as GROUP_BY, so the rows match the columns
		// refreshGroupView made visible.
		String groupBy = ((CodeValue) groupByCombo.getSelectedItem()).code.toString();

		HashMap queryContext = new HashMap();

		queryContext.put("GROUP_BY", groupBy);

		VariantHolder result = new VariantHolder();

		// The server fills this record set; a successful call returns it as the list data.
		result.value = new TransientRecordSet();

		VariantHolder message = new VariantHolder();

		// A false return means the list failed, and the server's message becomes the
		// RemoteException text.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(DelivererConsignmentQuery.class).list(
			queryContext, condition, result, message)) {
			throw new RemoteException((String) message.value);
		}

		return result.value;
	}

	private class GroupByComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			refreshGroupView();
		}

	}

	private void refreshGroupView() {
		// The table is detached while the dataset is emptied and its columns change, then
		// reattached below so it shows the new column set.
		listTable.setDataSet(null);
		dataSet.empty();

		String groupBy = ((CodeValue) groupByCombo.getSelectedItem()).code.toString();

		// The mapping is CSB to CONSIGNMENT and GDN to DELIVER; any other code uses the BOX
		// schema.
		dataSetFilterPanel.setSchema(groupBy.equals("CSB") ? "CONSIGNMENT" : groupBy.equals("GDN") ? "DELIVER" : "BOX");
		// Finer groupings reveal more columns: GDN adds the delivery note number, and BOX adds
		// both the note number and the box code.
		if (groupBy.equals("CSB")) {
			dataSet.getColumn("GDN_NUM").setVisible(0);
			dataSet.getColumn("BOX_CODE").setVisible(0);
		} else if (groupBy.equals("GDN")) {
			dataSet.getColumn("GDN_NUM").setVisible(1);
			dataSet.getColumn("BOX_CODE").setVisible(0);
		} else if (groupBy.equals("BOX")) {
			dataSet.getColumn("GDN_NUM").setVisible(1);
			dataSet.getColumn("BOX_CODE").setVisible(1);
		} else {
			dataSet.getColumn("GDN_NUM").setVisible(0);
			dataSet.getColumn("BOX_CODE").setVisible(0);
		}

		listPane.resetToPreferredSizes();
		listTable.setDataSet(dataSet);
		// Moves to the current row again so the table's cursor lines up with the dataset after
		// reattaching.
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());

		// Re-evaluates the detail action, since whether it is enabled depends on the new grouping.
		showStatus();
	}

	private void initComponents() throws Exception {
		// Create data source components
		booleanDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		final Column column1 = new Column();
		final Column column2 = new Column();
		final Column column3 = new Column();
		final Column column4 = new Column();
		final Column column5 = new Column();
		final Column column6 = new Column();
		final Column column7 = new Column();
		final Column column8 = new Column();
		final Column column9 = new Column();
		final Column column10 = new Column();
		final Column column11 = new Column();
		final Column column12 = new Column();
		final Column column13 = new Column();
		final Column column14 = new Column();
		final Column column15 = new Column();
		final Column column16 = new Column();
		final Column column17 = new Column();
		final Column column18 = new Column();
		final Column column19 = new Column();
		final Column column20 = new Column();
		final Column column21 = new Column();
		final Column column22 = new Column();
		final Column column23 = new Column();
		final Column column24 = new Column();
		final Column column25 = new Column();
		final Column column26 = new Column();
		final Column column27 = new Column();
		final Column column28 = new Column();
		final Column column29 = new Column();
		final Column column30 = new Column();
		final Column column31 = new Column();
		final Column column32 = new Column();
		final Column column33 = new Column();
		final Column column34 = new Column();
		final Column column35 = new Column();
		final Column column36 = new Column();
		final Column column37 = new Column();
		final Column column38 = new Column();
		final Column column39 = new Column();
		final Column column40 = new Column();
		final Column column41 = new Column();
		final Column column42 = new Column();
		final Column column43 = new Column();
		final Column column44 = new Column();

		// Columns whose visibility is set to 0 hold IDs and raw codes; they are hidden but still
		// give keys and lookup inputs to other columns.
		column1.setModel("GRN.DELIV_UNIT_ID");
		column1.setVisible(0);
		column2.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
		column3.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
		column4.setModel("CSB.CSB_NUM");
		column5.setModel("CSB.DOC_DATE");
		column6.setModel("CSB.FSCL_DATE");
		column7.setVisible(0);
		column7.setModel("CSB_GDN.GDN_NUM");
		column8.setVisible(0);
		column8.setModel("STB_BOX.BOX_CODE");
		column9.setVisible(0);
		column9.setModel("GRN.DELIV_WAREH_ID");
		column10.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		column11.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		column12.setVisible(0);
		column12.setModel("CSB.RCV_WAREH_ID");
		column13.setModel("RCV_WAREH.RCV_WAREH_NUM");
		column14.setModel("RCV_WAREH.RCV_WAREH_NAME");
		column15.setModel("CSB.RCV_PSTD");
		column16.setModel("CSB.RCV_ADDR");
		column17.setModel("CSB.RCV_TEL_NUM");
		column18.setModel("CSB.RCVR_NAME");
		column19.setVisible(0);
		column19.setModel("CSB.FWDR_ID");
		column20.setModel("FORWARDER.FWDR_CODE");
		column21.setModel("FORWARDER.FWDR_NAME");
		column22.setModel("CSB.FWDR_TEL_NUM");
		column23.setModel("CSB.FWDR_CSB_NUM");
		column24.setModel("CSB.DELIV_MTHD");
		column25.setModel("CSB.UNIT_FRT");
		column26.setModel("CSB.WEIGHT");
		column27.setModel("CSB.PACK_QTY");
		column28.setModel("CSB.VOLUME");
		column29.setModel("CSB.FREIGHT");
		column30.setVisible(0);
		column30.setModel("CSB.PAYED");
		// lookup description of the boolean code
		column31.setCalcType(3);
		column31.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PAYED"}, "DESCRIPTION",
			true));
		column31.setModel("SYS_CODE_DESC.PAYED_DESC");
		column32.setModel("CSB.DELIV_TIME");
		column33.setModel("CSB.ETA");
		column34.setModel("CSB.OP_TIME");
		column35.setModel("CSB.CHK_TIME");
		column36.setModel("CSB.EXEC_TIME");
		column37.setVisible(0);
		column37.setModel("CSB.EFFECTIVE");
		// Each raw-code column is paired with a calculated description column that looks up
		// DESCRIPTION by CODE. EFFECTIVE, SUSPENDED and CANCELLED use booleanDataSet.
		column38.setCalcType(3);
		column38.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},
			"DESCRIPTION", true));
		column38.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		column39.setModel("CSB.PROGRESS");
		column39.setVisible(0);
		// PROGRESS resolves its description through progressDataSet rather than the boolean table.
		column40.setCalcType(3);
		column40.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		column40.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
			"DESCRIPTION", true));
		column41.setVisible(0);
		column41.setModel("CSB.SUSPENDED");
		column42.setCalcType(3);
		column42.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"},
			"DESCRIPTION", true));
		column42.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		column43.setVisible(0);
		column43.setModel("CSB.CANCELLED");
		column44.setCalcType(3);
		column44.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION",
			true));
		column44.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		final Column column45 = new Column();
		column45.setModel("CSB.REMARKS");

		//---- dataSet ----
		dataSet.setEditable(false);
		// The order of this array sets the dataset's column order.
		dataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13,
			column14, column15, column16, column17, column18, column19, column20, column21, column22, column23, column24, column25, column26, column27, column28,
			column29, column30, column31, column32, column33, column34, column35, column36, column37, column38, column39, column40, column41, column42, column43,
			column44, column45});

		//======== this ========
		setTitle(DataModel.getDefault().getCaption("DELIVERER_CONSIGNMENT_QUERY"));

		//======== listTablePane ========
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 42, listTable.getRowHeight() * 18));

		//---- listTable ----
		listTable.addMouseListener(new ListTableMouseListener());
		listTable.setEditable(false);

		//---- newButton ----
		newButton.setVisible(false);

		//---- deleteButton ----
		deleteButton.setVisible(false);

		//---- saveButton ----
		saveButton.setVisible(false);

		//---- cancelButton ----
		cancelButton.setVisible(false);
		// hide the toolbar component that follows the cancel button
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);

		//---- detailButton ----
		detailButton = new JButton();
		// The empty text leaves only the action's icon on the toolbar button; SHORT_DESCRIPTION
		// still gives the tooltip.
		detailButton.setAction(detailAction);
		detailButton.setText("");
		mainToolBar.add(detailButton);

		//======== filterModePanel ========
		final GridBagLayout filterModePanelLayout = new GridBagLayout();
		// 5-pixel outer columns and 5-pixel row gaps frame the label in column 1 and the combo in
		// column 2.
		filterModePanelLayout.columnWidths = new int[] {5, 0, 0, 5};
		filterModePanelLayout.rowHeights = new int[] {0, 5, 0, 5};
		filterModePanel.setLayout(filterModePanelLayout);

		//---- groupLabel ----
		groupLabel = new JLabel();
		filterModePanel.add(groupLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		groupLabel.setText(DataModel.getDefault().getLabel("GROUP_MODE"));

		//---- groupByCombo ----
		groupByCombo = new JComboBox();
		// A prototype of eight 'A' characters fixes the combo width so it does not depend on how
		// long the descriptions are.
		groupByCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		groupByCombo.addItemListener(new GroupByComboItemListener());
		filterModePanel.add(groupByCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		//======== groupSpacerPanel ========
		groupSpacerPanel = new JPanel();
		groupSpacerPanel.setLayout(new BorderLayout());
		// The spacer's vertical weight of 1.0 takes the spare height, which keeps the label and
		// combo at the top.
		filterModePanel.add(groupSpacerPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	protected void prepareConditions() {
		// Replaces free typing for these four conditions with selection dialogs. The picked value
		// is either one string or a String[] when several records are chosen.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {"DELIV_UNIT_CODE", "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "FWDR_CODE"}, new ConditionValuePickable() {

			@Override
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				RecordSet records;

				Object selected = null;

				if (item.name.equals("DELIV_WAREH_NUM") || item.name.equals("RCV_WAREH_NUM")) {
					// Both warehouse conditions use the consumer's OWNER_ID. DELIV_WAREH_NUM
					// passes no type filter, while RCV_WAREH_NUM restricts the dialog to "WH".
					if ((records = SysOwnerUnitSelectDialog.select(DelivererConsignmentQueryFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						(item.name.equals("DELIV_WAREH_NUM")) ? null : "WH", null, true, true)) != null) {
						// Example: picking three warehouses yields a three-element String[] of
						// UNIT_NUM values, while picking one yields a plain string.
						if (records.recordCount() > 1) {
							selected = new String[records.recordCount()];

							for (int i = 0; i < records.recordCount(); i++) {
								((String[]) selected)[i] = records.getRecord(i).getField("UNIT_NUM").getString();
							}
						} else {
							selected = records.getRecord(0).getField("UNIT_NUM").getString();
						}
					}
				} else if (item.name.equals("DELIV_UNIT_CODE") || item.name.equals("FWDR_CODE")) {
					// DELIV_UNIT_CODE opens the unit dialog with type "WH" and FWDR_CODE with type
					// "FW", and both read UNIT_CODE.
					if ((records = SysUnitSelectDialog.select(DelivererConsignmentQueryFrame.this, (item.name.equals("DELIV_UNIT_CODE")) ? "WH" : "FW", null, true, true)) != null) {
						if (records.recordCount() > 1) {
							selected = new String[records.recordCount()];

							for (int i = 0; i < records.recordCount(); i++) {
								((String[]) selected)[i] = records.getRecord(i).getField("UNIT_CODE").getString();
							}
						} else {
							selected = records.getRecord(0).getField("UNIT_CODE").getString();
						}
					}
				}

				// On cancel the condition value is left unchanged, and false tells the caller
				// nothing was picked.
				if (selected != null) {
					value.value = selected;
				}

				return (selected != null);
			}

		});
	}

	/**
	 * Opens the document that matches the current row for the active grouping.
	 */
	private class ShowDetailAction extends AbstractAction {

		ShowDetailAction() {
			super(DataModel.getDefault().getCaption("DETAIL"), null);

			// The icon resource is not loaded at design time.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/log.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("DETAIL"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (dataSet.isEmpty() || groupByCombo.getSelectedItem() == null) {
				return;
			}

			String groupBy = (String) ((CodeValue) groupByCombo.getSelectedItem()).code;

			Object key = null;

			// CSB uses the same DELIV_UNIT_ID and CSB_NUM pair as keyColumns, and BOX uses the box
			// code alone; any other grouping returns without opening anything.
			if (groupBy.equals("CSB")) {
				key = new Object[] {dataSet.getBigDecimal("DELIV_UNIT_ID"), dataSet.getString("CSB_NUM")};
			} else if (groupBy.equals("BOX")) {
				key = dataSet.getString("BOX_CODE");
			} else {
				return;
			}

			// In single-task mode the document opens over this frame, otherwise in the workbench
			// work area.
			DocHelper.showByKey((Workbench.singleTask) ? DelivererConsignmentQueryFrame.this : Workbench.workArea, groupBy, key);
		}

	}

	/**
	 * A double-click always opens the "DCS" document by the DELIV_UNIT_ID and CSB_NUM pair,
	 * whatever the grouping. It does so only while detail is enabled and CSB_NUM is not blank.
	 */
	private class ListTableMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (!detailAction.isEnabled()) {
				return;
			}

			if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0 && (dataSet.getString("CSB_NUM").trim().length() > 0)) {
				DocHelper.showByKey((Workbench.singleTask) ? DelivererConsignmentQueryFrame.this : Workbench.workArea, "DCS",
					new Object[] {dataSet.getBigDecimal("DELIV_UNIT_ID"), dataSet.getString("CSB_NUM")});
			}
		}

	}

	/**
	 * Field initializers run before the constructor body, so this action already exists when
	 * initComponents binds it to detailButton.
	 */
	private ShowDetailAction detailAction = new ShowDetailAction();
}

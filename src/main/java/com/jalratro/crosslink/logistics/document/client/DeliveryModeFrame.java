/*
 * Shows and edits the delivery mode settings of one warehouse in a Swing internal frame built on
 * SingleDataSetFrame. prepareData fetches three system code record sets, and prepared loads them
 * into the pick-list sets used by the description columns. listEntity and flushEntity call the
 * remote DeliveryMode service with warehouseId, which stays null until bindParent copies it from
 * the parent's current row. Column change listeners keep AUTO_EXEC, PICK_REQD, RCK_REQD, BOX_SCHD
 * and BOX_REQD consistent with each other, and an edit listener fills in defaults for each
 * inserted row.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.intf.DeliveryMode;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class DeliveryModeFrame extends SingleDataSetFrame {

	/**
	 * Read-only text fields in the title panel, filled by bindParent with the chosen warehouse's
	 * number and name.
	 */
	private JTextField warehouseNameField;
	private JLabel warehouseNameLabel;
	private JTextField warehouseNumField;
	private JLabel warehouseNumLabel;
	/**
	 * Pick-list sources: deliveryModeSet holds the DELIV_MODE codes, booleanSet the BOOLEAN codes
	 * shared by most flag columns, and cmpTypeSet the CMP_TYPE codes used only by DIFF_CTRL.
	 */
	private StorageDataSet deliveryModeSet;
	private StorageDataSet booleanSet;
	private StorageDataSet cmpTypeSet;
	/**
	 * Shared list owned by the caller of bindParent; this frame adds itself on bind and removes
	 * itself when closed.
	 */
	private ArrayList<JInternalFrame> parentFrames;
	/**
	 * Key of the warehouse whose modes are listed and flushed; null until bindParent runs.
	 */
	private BigDecimal warehouseId;




	/**
	 * setBounds gives an initial size, but pack at the end resizes the frame to its components'
	 * preferred sizes. An exception from initComponents is only printed, so the frame is still
	 * built, possibly without columns or title fields.
	 */
	public DeliveryModeFrame() {
		super();
		setBounds(0, 0, 500, 375);
		try {
			// Init components
			initComponents();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		advancedFilterModeEnabled = false;

		// Registered after initComponents so the inserted-row defaults target columns that already
		// exist.
		dataSet.addEditListener(new DataSetEditListener());
		pack();
	}

	/**
	 * Each setting is stored as a hidden code column (setVisible(0)) paired with a visible
	 * description column. The description column's pick list finds the chosen DESCRIPTION in its
	 * source set and writes the matching CODE into the hidden column, so edits always land on the
	 * code column.
	 */
	private void initComponents() throws Exception {
		booleanSet = new StorageDataSet();
		deliveryModeSet = new StorageDataSet();
		cmpTypeSet = new StorageDataSet();
		Column delivModeColumn = new Column();
		delivModeColumn.setModel("WAREH_DMODE.DELIV_MODE");
		delivModeColumn.setVisible(0);
		Column delivModeDescColumn = new Column();
		delivModeDescColumn.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");
		delivModeDescColumn.setPickList(new PickListDescriptor(deliveryModeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DELIV_MODE" }, "DESCRIPTION", true));
		Column autoExecColumn = new Column();
		autoExecColumn.setModel("WAREH_DMODE.AUTO_EXEC");
		autoExecColumn.setVisible(0);
		// Fires after AUTO_EXEC changes, so a value set here is already stored when the dependent
		// flags are reset.
		autoExecColumn
				.addColumnChangeListener(new DataSetAutoExecColumnChangeListener());
		Column autoExecDescColumn = new Column();
		autoExecDescColumn.setModel("SYS_CODE_DESC.AUTO_EXEC_DESC");
		autoExecDescColumn.setCalcType(3);
		autoExecDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "AUTO_EXEC" }, "DESCRIPTION", true));
		Column pickReqdColumn = new Column();
		// Vetoes a T in PICK_REQD while AUTO_EXEC is T.
		pickReqdColumn
				.addColumnChangeListener(new DataSetPickReqdColumnChangeListener());
		pickReqdColumn.setModel("WAREH_DMODE.PICK_REQD");
		pickReqdColumn.setVisible(0);
		Column pickReqdDescColumn = new Column();
		pickReqdDescColumn.setModel("SYS_CODE_DESC.PICK_REQD_DESC");
		pickReqdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PICK_REQD" }, "DESCRIPTION", true));
		Column rckReqdColumn = new Column();
		// Applies the same AUTO_EXEC rule to RCK_REQD.
		rckReqdColumn
				.addColumnChangeListener(new DataSetChkReqdColumnChangeListener());
		rckReqdColumn.setModel("WAREH_DMODE.RCK_REQD");
		rckReqdColumn.setVisible(0);
		Column rckReqdDescColumn = new Column();
		rckReqdDescColumn.setModel("SYS_CODE_DESC.RCK_REQD_DESC");
		rckReqdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RCK_REQD" }, "DESCRIPTION", true));
		Column boxReqdColumn = new Column();
		// Keeps BOX_REQD equal to BOX_SCHD while AUTO_EXEC is T.
		boxReqdColumn
				.addColumnChangeListener(new DataSetBoxReqdColumnChangeListener());
		boxReqdColumn.setModel("WAREH_DMODE.BOX_REQD");
		boxReqdColumn.setVisible(0);
		Column boxReqdDescColumn = new Column();
		boxReqdDescColumn.setModel("SYS_CODE_DESC.BOX_REQD_DESC");
		boxReqdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BOX_REQD" }, "DESCRIPTION", true));
		Column boxSchdColumn = new Column();
		// Copies every new BOX_SCHD value into BOX_REQD.
		boxSchdColumn
				.addColumnChangeListener(new DataSetBoxExpdColumnChangeListener());
		boxSchdColumn.setModel("WAREH_DMODE.BOX_SCHD");
		boxSchdColumn.setVisible(0);
		Column boxSchdDescColumn = new Column();
		boxSchdDescColumn.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");
		boxSchdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BOX_SCHD" }, "DESCRIPTION", true));
		Column diffMtrdColumn = new Column();
		diffMtrdColumn.setModel("WAREH_DMODE.DIFF_MTRD");
		diffMtrdColumn.setVisible(0);
		Column diffMtrdDescColumn = new Column();
		diffMtrdDescColumn.setModel("SYS_CODE_DESC.DIFF_MTRD_DESC");
		diffMtrdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DIFF_MTRD" }, "DESCRIPTION", true));
		Column diffCtrlColumn = new Column();
		diffCtrlColumn.setModel("WAREH_DMODE.DIFF_CTRL");
		diffCtrlColumn.setVisible(0);
		Column diffCtrlDescColumn = new Column();
		diffCtrlDescColumn.setModel("SYS_CODE_DESC.DIFF_CTRL_DESC");
		// DIFF_CTRL is the only flag drawing its codes from the CMP_TYPE set, so its values are
		// not T or F.
		diffCtrlDescColumn.setPickList(new PickListDescriptor(cmpTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DIFF_CTRL" }, "DESCRIPTION", true));
		Column mnlRwdColumn = new Column();
		mnlRwdColumn.setModel("WAREH_DMODE.MNL_RWD");
		mnlRwdColumn.setVisible(0);
		Column mnlRwdDescColumn = new Column();
		mnlRwdDescColumn.setModel("SYS_CODE_DESC.MNL_RWD_DESC");
		mnlRwdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MNL_RWD" }, "DESCRIPTION", true));
		Column instStlColumn = new Column();
		instStlColumn.setModel("WAREH_DMODE.INST_STL");
		instStlColumn.setVisible(0);
		Column instStlDescColumn = new Column();
		instStlDescColumn.setModel("SYS_CODE_DESC.INST_STL_DESC");
		instStlDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "INST_STL" }, "DESCRIPTION", true));
		Column fixedUnitPriceColumn = new Column();
		fixedUnitPriceColumn.setModel("WAREH_DMODE.FIXED_UNIT_PRICE");
		fixedUnitPriceColumn.setVisible(0);
		Column fixedUnitPriceDescColumn = new Column();
		fixedUnitPriceDescColumn.setModel("SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC");
		fixedUnitPriceDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "FIXED_UNIT_PRICE" }, "DESCRIPTION", true));
		Column rcvUnitReqdColumn = new Column();
		rcvUnitReqdColumn.setModel("WAREH_DMODE.RCV_UNIT_REQD");
		rcvUnitReqdColumn.setVisible(0);
		Column rcvUnitReqdDescColumn = new Column();
		rcvUnitReqdDescColumn.setModel("SYS_CODE_DESC.RCV_UNIT_REQD_DESC");
		rcvUnitReqdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RCV_UNIT_REQD" }, "DESCRIPTION", true));
		Column rcvWarehReqdColumn = new Column();
		rcvWarehReqdColumn.setModel("WAREH_DMODE.RCV_WAREH_REQD");
		rcvWarehReqdColumn.setVisible(0);
		Column rcvWarehReqdDescColumn = new Column();
		rcvWarehReqdDescColumn.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
		rcvWarehReqdDescColumn.setPickList(new PickListDescriptor(booleanSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RCV_WAREH_REQD" }, "DESCRIPTION", true));
		// The array order, not the order of creation, sets the dataset's column order; BOX_SCHD
		// comes before BOX_REQD here even though it is created after it.
		dataSet.setColumns(new Column[] { delivModeColumn, delivModeDescColumn, autoExecColumn, autoExecDescColumn,
				pickReqdColumn, pickReqdDescColumn, rckReqdColumn, rckReqdDescColumn, boxSchdColumn, boxSchdDescColumn,
				boxReqdColumn, boxReqdDescColumn, diffMtrdColumn, diffMtrdDescColumn, diffCtrlColumn, diffCtrlDescColumn,
				mnlRwdColumn, mnlRwdDescColumn, instStlColumn, instStlDescColumn, fixedUnitPriceColumn, fixedUnitPriceDescColumn,
				rcvUnitReqdColumn, rcvUnitReqdDescColumn, rcvWarehReqdColumn, rcvWarehReqdDescColumn });
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		addInternalFrameListener(new ThisInternalFrameListener());
		setTitle(DataModel.getDefault().getCaption("WAREH_DMODE"));
		// The list pane is sized in row heights, so it scales with the table font: a row height of
		// 16 gives a preferred size of 448 by 240 pixels.
		listTablePane.setPreferredSize(new Dimension(
				(listTable.getRowHeight() * 28),
				(listTable.getRowHeight() * 15)));
		
		// Columns 0, 3 and 6 are 5-pixel gaps around two label/field pairs at columns 1–2 and 4–5.
		// Row 1 is a 5-pixel spacer under the single content row. Only the name field has weightx
		// 1.0, so it takes all extra width.
		GridBagLayout layout = new GridBagLayout();
		layout.rowHeights = new int[] {0, 5};
		layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		titlePanel.setLayout(layout);
				warehouseNumLabel = new JLabel();
				warehouseNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
				titlePanel.add(warehouseNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						warehouseNumField = new JTextField();
						warehouseNumField.setColumns(10);
						warehouseNumField.setEditable(false);
						titlePanel.add(warehouseNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						warehouseNameLabel = new JLabel();
						warehouseNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
						titlePanel.add(warehouseNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
								warehouseNameField = new JTextField();
								warehouseNameField.setEditable(false);
								titlePanel.add(warehouseNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	
	}

	/**
	 * Besides fetching the code tables, this sets the entity class and the DELIV_MODE key column
	 * that the base frame uses. The array order (BOOLEAN, DELIV_MODE, CMP_TYPE) is the contract
	 * that prepared reads by index.
	 */
	protected Object prepareData() throws Exception {
		entityClass = DeliveryMode.class;
		keyColumns = new String[] { "DELIV_MODE" };
		refreshWhenOpened = true;
		RecordSet booleanRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
		RecordSet deliveryModeRecordSet = SysCodeHelper.getRecordSet("DELIV_MODE");
		RecordSet cmpTypeRecordSet = SysCodeHelper.getRecordSet("CMP_TYPE");
		RecordSet[] recordSets = new RecordSet[] { booleanRecordSet, deliveryModeRecordSet,
				cmpTypeRecordSet };
		return recordSets;
	}

	/**
	 * Indexes 0, 1 and 2 must match the order built in prepareData; reordering one without the
	 * other loads the wrong codes into each pick list.
	 */
	protected void prepared(Object data) {
		RecordSet booleanRecordSet = ((RecordSet[]) data)[0];
		RecordSet deliveryModeRecordSet = ((RecordSet[]) data)[1];
		RecordSet cmpTypeRecordSet = ((RecordSet[]) data)[2];
		DataSetHelper.loadFromRecordSet(booleanSet, booleanRecordSet);
		DataSetHelper.loadFromRecordSet(deliveryModeSet, deliveryModeRecordSet);
		DataSetHelper.loadFromRecordSet(cmpTypeSet, cmpTypeRecordSet);
	}

	/**
	 * Viewing needs WAREHOUSE_VIEW, while insert, modify and delete all follow the single
	 * WAREHOUSE_MODIFY check. The holder is passed to both calls but never read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
				Global.UNKNOWN_ID, holder);
		canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY",
				Global.UNKNOWN_ID, holder);
		canModify = canInsert;
		canDelete = canInsert;
	}

	/**
	 * The data holder starts with an empty TransientRecordSet before the remote call. When the
	 * stub's list returns false, the error text from errorHolder becomes a RemoteException;
	 * otherwise whatever the server left in dataHolder is returned.
	 */
	protected Object listEntity(Object criteria) throws Exception {
		VariantHolder dataHolder = new VariantHolder();
		dataHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(DeliveryMode.class).list(warehouseId, criteria,
				dataHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		return dataHolder.value;
	}

	/**
	 * Every code column must be non-empty. The exception names the matching description column,
	 * since that is the column the user sees and edits in listTable. Checks run in a fixed order,
	 * so only the first empty column is reported, e.g. a row missing both AUTO_EXEC and DIFF_CTRL
	 * reports AUTO_EXEC_DESC.
	 */
	protected void validateData(ReadWriteRow readWriteRow,
			ReadRow readRow) throws Exception {
		if (readWriteRow.getString("DELIV_MODE").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("DELIV_MODE_DESC"), listTable);
		if (readWriteRow.getString("AUTO_EXEC").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("AUTO_EXEC_DESC"), listTable);
		if (readWriteRow.getString("PICK_REQD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("PICK_REQD_DESC"), listTable);
		if (readWriteRow.getString("RCK_REQD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("RCK_REQD_DESC"), listTable);
		if (readWriteRow.getString("BOX_REQD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("BOX_REQD_DESC"), listTable);
		if (readWriteRow.getString("BOX_SCHD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("BOX_SCHD_DESC"), listTable);
		if (readWriteRow.getString("INST_STL").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("INST_STL_DESC"), listTable);
		if (readWriteRow.getString("MNL_RWD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("MNL_RWD_DESC"), listTable);
		if (readWriteRow.getString("DIFF_MTRD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("DIFF_MTRD_DESC"), listTable);
		if (readWriteRow.getString("DIFF_CTRL").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("DIFF_CTRL_DESC"), listTable);
		if (readWriteRow.getString("FIXED_UNIT_PRICE").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("FIXED_UNIT_PRICE_DESC"), listTable);
		if (readWriteRow.getString("RCV_UNIT_REQD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("RCV_UNIT_REQD_DESC"), listTable);
		if (readWriteRow.getString("RCV_WAREH_REQD").length() == 0)
		    throw new ColumnRequiredException(readWriteRow
		            .getColumn("RCV_WAREH_REQD_DESC"), listTable);
	}

	/**
	 * Returning true lets the base frame send pending changes through flushEntity.
	 */
	protected boolean isEntityFlushable() {
		return true;
	}

	/**
	 * Sends the changed data for the bound warehouse in one remote call. A false result is turned
	 * into a RemoteException carrying the server's error text; on success the server's reply from
	 * dataHolder is returned.
	 */
	protected Object flushEntity(Object data) throws Exception {
		VariantHolder dataHolder = new VariantHolder();
		VariantHolder errorHolder = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(DeliveryMode.class).flush(warehouseId, data,
				dataHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		return dataHolder.value;
	}

	/**
	 * Registers the frame in the caller's list and on the workbench desktop and shows it, then
	 * reads WAREH_ID, WAREH_NUM and WAREH_NAME from the current row of the given set.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet set) {
		this.parentFrames = parentFrames;
		parentFrames.add(this);
		Workbench.workArea.add(this);
		show();
		warehouseId = set.getBigDecimal("WAREH_ID");
		warehouseNumField.setText(set.getString("WAREH_NUM"));
		warehouseNameField.setText(set.getString("WAREH_NAME"));							
	}

	/**
	 * Undoes the registration made in bindParent once the frame closes.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosed(InternalFrameEvent e) {
			parentFrames.remove(DeliveryModeFrame.this);
		}
	}

	/**
	 * Runs after AUTO_EXEC is stored. Setting it to T turns PICK_REQD, RCK_REQD and BOX_SCHD off.
	 * The BOX_SCHD change triggers its own listener, which copies F into BOX_REQD, so all four
	 * flags end up F. Setting AUTO_EXEC to F changes nothing else.
	 */
	private class DataSetAutoExecColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (value.getString().equals("T")) {
				dataSet.setString("PICK_REQD", "F");
				dataSet.setString("RCK_REQD", "F");
				dataSet.setString("BOX_SCHD", "F");
			}
		}
	}

	/**
	 * Runs before PICK_REQD is stored and rewrites the incoming value rather than throwing. With
	 * AUTO_EXEC = T, a user choice of T is stored as F; with AUTO_EXEC null or F, any value passes
	 * unchanged.
	 */
	private class DataSetPickReqdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!dataSet.isNull("AUTO_EXEC")
					&& dataSet.getString("AUTO_EXEC").equals("T")) {
				if (value.getString().equals("T"))
					value.setString("F");
			}
		}
	}

	/**
	 * Same coercion as for PICK_REQD, applied to RCK_REQD: while AUTO_EXEC is T, an incoming T is
	 * stored as F.
	 */
	private class DataSetChkReqdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!dataSet.isNull("AUTO_EXEC")
					&& dataSet.getString("AUTO_EXEC").equals("T")) {
				if (value.getString().equals("T"))
					value.setString("F");
			}
		}
	}

	/**
	 * Runs after BOX_SCHD changes and passes the new value to BOX_REQD, where that column's
	 * validate listener checks it.
	 */
	private class DataSetBoxExpdColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant value) {
			dataSet.setString("BOX_REQD", value.toString());
		}
	}

	/**
	 * Only while AUTO_EXEC is T and BOX_SCHD is set does the incoming value get replaced by
	 * BOX_SCHD. Example: AUTO_EXEC = T and BOX_SCHD = F, so a user choice of T for BOX_REQD is
	 * stored as F. When either column is null or AUTO_EXEC is F, the value passes unchanged.
	 */
	private class DataSetBoxReqdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (!dataSet.isNull("AUTO_EXEC") && !dataSet.isNull("BOX_SCHD")
					&& dataSet.getString("AUTO_EXEC").equals("T"))
				value.setString(dataSet.getString("BOX_SCHD"));
		}
	}

	/**
	 * Fills every code column so a new row passes validateData without further edits. AUTO_EXEC is
	 * set to F first, so the PICK_REQD, RCK_REQD and BOX_REQD validators do not coerce the
	 * defaults that follow. FIXED_UNIT_PRICE is the only flag that starts at T, and DIFF_CTRL
	 * takes NN from the CMP_TYPE codes.
	 */
	private class DataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setString("AUTO_EXEC", "F");
			dataSet.setString("PICK_REQD", "F");
			dataSet.setString("RCK_REQD", "F");
			dataSet.setString("BOX_REQD", "F");
			dataSet.setString("BOX_SCHD", "F");
			dataSet.setString("DIFF_MTRD", "F");
			dataSet.setString("DIFF_CTRL", "NN");
			dataSet.setString("MNL_RWD", "F");
			dataSet.setString("INST_STL", "F");
			dataSet.setString("FIXED_UNIT_PRICE", "T");
			dataSet.setString("RCV_UNIT_REQD", "F");
			dataSet.setString("RCV_WAREH_REQD", "F");
		}
	}
}

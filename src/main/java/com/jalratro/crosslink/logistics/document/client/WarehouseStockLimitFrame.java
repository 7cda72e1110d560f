/*
 * Edits the maximum, minimum and best stock limits of products in one warehouse. bindParent opens
 * the frame: it registers the frame in the caller's list of open frames, adds it to the workbench
 * area, and takes the warehouse ID, number and name from the caller's current row. prepareData
 * fetches the color, spec and edition code sets, and prepared loads them into local datasets that
 * back pick lists showing names for the hidden IDs. listEntity and flushEntity call the remote
 * WarehouseStockLimit stub for warehId, and a false result becomes a RemoteException. Only the
 * three stock columns are editable, and the New and Delete buttons are hidden.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.WarehouseStockLimit;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class WarehouseStockLimitFrame extends SingleDataSetFrame {

	/**
	 * Lookup tables for the color, spec and edition pick lists; they are empty until prepared
	 * loads them.
	 */
	private StorageDataSet colorSet;

	private StorageDataSet specSet;

	private StorageDataSet editionSet;

	/**
	 * Set only in bindParent, and passed to every list and flush call, so it scopes all rows to
	 * one warehouse.
	 */
	private BigDecimal warehId;

	private JTextField warehNameField;

	private JLabel warehNameLabel;

	private JTextField warehNumField;

	private JLabel warehNumLabel;

	/**
	 * List owned by the caller; this frame adds itself in bindParent and removes itself when
	 * closed.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			parentFrames.remove(WarehouseStockLimitFrame.this);
		}
	}

	/**
	 * pack resizes the frame to its preferred size, so only the 0,0 position from setBounds
	 * remains.
	 */
	public WarehouseStockLimitFrame() {
		setBounds(0, 0, 500, 375);
		jbInit();
		pack();
	}

	private void jbInit() {
		colorSet = new StorageDataSet();
		specSet = new StorageDataSet();
		editionSet = new StorageDataSet();

		Column dataSetProdIdColumn = new Column();
		dataSetProdIdColumn.setModel("WAREH_STK_LMT.PROD_ID");
		dataSetProdIdColumn.setVisible(0);
		Column dataSetProdCodeColumn = new Column();
		dataSetProdCodeColumn.setModel("PRODUCT.PROD_CODE");
		dataSetProdCodeColumn.setEditable(false);
		Column dataSetProdClsNameColumn = new Column();
		dataSetProdClsNameColumn.setModel("PROD_CLS.PROD_NAME");
		dataSetProdClsNameColumn.setEditable(false);
		Column dataSetColorIdColumn = new Column();
		dataSetColorIdColumn.setModel("PRODUCT.COLOR_ID");
		dataSetColorIdColumn.setVisible(0);
		Column dataSetColorNameColumn = new Column();
		dataSetColorNameColumn.setModel("COLOR.COLOR_NAME");
		dataSetColorNameColumn.setEditable(false);
		// The row's COLOR_ID is matched against COLOR_ID in colorSet, and that row's COLOR_NAME is
		// shown.
		dataSetColorNameColumn.setPickList(new PickListDescriptor(colorSet,
				new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
				new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		Column dataSetSpecIdColumn = new Column();
		dataSetSpecIdColumn.setModel("PRODUCT.SPEC_ID");
		dataSetSpecIdColumn.setVisible(0);
		Column dataSetSpecNameColumn = new Column();
		dataSetSpecNameColumn.setModel("SPEC.SPEC_NAME");
		dataSetSpecNameColumn.setEditable(false);
		dataSetSpecNameColumn.setPickList(new PickListDescriptor(specSet,
				new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
				new String[] {"SPEC_ID"}, "SPEC_NAME", true));
		Column dataSetEditionColumn = new Column();
		dataSetEditionColumn.setModel("PRODUCT.EDITION");
		dataSetEditionColumn.setVisible(0);
		Column dataSetEditionDescColumn = new Column();
		dataSetEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		dataSetEditionDescColumn.setEditable(false);
		// Here the key names differ: the row's EDITION is matched against CODE in editionSet, and
		// DESCRIPTION is shown.
		dataSetEditionDescColumn.setPickList(new PickListDescriptor(editionSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
				new String[] {"EDITION"}, "DESCRIPTION", true));
		// These three stock columns are the only editable ones; the product columns above are
		// display-only.
		Column dataSetMaxStockColumn = new Column();
		dataSetMaxStockColumn.setModel("WAREH_STK_LMT.MAX_STK");
		Column dataSetMinStockColumn = new Column();
		dataSetMinStockColumn.setModel("WAREH_STK_LMT.MIN_STK");
		Column dataSetBestStockColumn = new Column();
		dataSetBestStockColumn.setModel("WAREH_STK_LMT.BEST_STK");
		dataSet.setColumns(new Column[] {dataSetProdIdColumn,
				dataSetProdCodeColumn, dataSetProdClsNameColumn,
				dataSetColorIdColumn, dataSetColorNameColumn,
				dataSetSpecIdColumn, dataSetSpecNameColumn, dataSetEditionColumn,
				dataSetEditionDescColumn, dataSetMaxStockColumn,
				dataSetMinStockColumn, dataSetBestStockColumn});

		// The frame only edits limits of listed products, so there are no New or Delete actions.
		newButton.setVisible(false);
		addInternalFrameListener(new ThisInternalFrameListener());
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		deleteButton.setVisible(false);
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"CONFIGURER_OF"),
				new Object[] {DataModel.getDefault().getCaption("WAREH_STK_LMT")}));
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 15));

		// Columns 0, 3 and 6 are 5-pixel gaps around the two label and field pairs, and row 1 is a
		// 5-pixel spacer under them.
		GridBagLayout panelLayout = new GridBagLayout();
		panelLayout.rowHeights = new int[2];
		panelLayout.rowHeights[1] = 5;
		panelLayout.columnWidths = new int[7];
		panelLayout.columnWidths[0] = 5;
		panelLayout.columnWidths[3] = 5;
		panelLayout.columnWidths[6] = 5;
		titlePanel.setLayout(panelLayout);

		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		titlePanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNumField = new JTextField();
		warehNumField.setColumns(10);
		warehNumField.setEditable(false);
		titlePanel.add(warehNumField, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNameLabel = new JLabel();
		warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		titlePanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehNameField = new JTextField();
		warehNameField.setEditable(false);
		// A weight of 1.0 gives all extra width to the name field, while the number field stays at
		// its 10-column width.
		titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * The order of the returned array (colors, specs, edition codes) is the order prepared reads
	 * by index.
	 */
	protected Object prepareData() throws Exception {
		entityClass = WarehouseStockLimit.class;

		keyColumns = new String[] {"PROD_ID"};

		return new Object[] {ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(), SysCodeHelper.getRecordSet("EDITION")};
	}

	protected void prepared(Object data) {
		Object[] lookupData = (Object[]) data;

		DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) lookupData[0]);
		DataSetHelper.loadFromRecordSet(specSet, (RecordSet) lookupData[1]);
		DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) lookupData[2]);
	}

	/**
	 * Only two privileges are checked: WAREHOUSE_MODIFY grants insert, modify and delete together.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
				Global.UNKNOWN_ID, errorHolder);
		canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY",
				Global.UNKNOWN_ID, errorHolder);
		canModify = canInsert;
		canDelete = canInsert;
	}

	/**
	 * The stub receives warehId, the list arguments and a holder preset to an empty
	 * TransientRecordSet; on true the filled holder value is returned, otherwise the server
	 * message is thrown.
	 */
	protected Object listEntity(Object data) throws Exception {
		VariantHolder valueHolder = new VariantHolder();
		valueHolder.value = new TransientRecordSet();
		VariantHolder errorHolder = new VariantHolder();

		if (new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(WarehouseStockLimit.class).list(
				warehId, data, valueHolder, errorHolder)) {
			return valueHolder.value;
		} else {
			throw new RemoteException((String) errorHolder.value);
		}
	}

	/**
	 * Sends the edited rows for warehId; unlike listEntity, the result holder starts empty.
	 */
	protected Object flushEntity(Object data) throws Exception {
		VariantHolder valueHolder = new VariantHolder();
		VariantHolder errorHolder = new VariantHolder();

		if (new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(WarehouseStockLimit.class).flush(
				warehId, data, valueHolder, errorHolder)) {
			return valueHolder.value;
		} else {
			throw new RemoteException((String) errorHolder.value);
		}
	}

	/**
	 * The dataSet parameter hides the inherited field, so the warehouse values come from the
	 * caller's current row. The frame is shown before warehId and the header fields are set.
	 */
	public void bindParent(ArrayList<JInternalFrame> parentFrames,
			StorageDataSet dataSet) {
		this.parentFrames = parentFrames;
		parentFrames.add(this);

		Workbench.workArea.add(this);
		show();

		warehId = dataSet.getBigDecimal("WAREH_ID");
		warehNumField.setText(dataSet.getString("WAREH_NUM"));
		warehNameField.setText(dataSet.getString("WAREH_NAME"));
	}
}

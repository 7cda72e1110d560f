/*
 * Read-only internal frame that lists the storage locations of one warehouse, built on the
 * workbench single-dataset frame. prepareData names Location as the entity with LOC_ID as key and
 * fetches the LOC_PROP system codes, which prepared loads into locationData. The
 * property-description column uses that data to look up each row's code. listEntity asks the
 * remote Location service for rows of the warehouse whose id bindParent takes from the header's
 * current row. bindParent also adds the frame to a shared list of open frames, and a frame
 * listener removes it on close.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.Location;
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

public class LocationFrame extends SingleDataSetFrame {

	/**
	 * 上级框架列表
	 */
	private ArrayList<JInternalFrame> parentFrames;

	/**
	 * 当前仓库标识
	 */
	private BigDecimal warehId;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
	 */
	@Override
	protected Object prepareData() throws Exception {

		// Entity class and key column tell the base frame which remote entity and primary key the
		// listed rows use.
		entityClass = Location.class;
		keyColumns = new String[] { "LOC_ID" };
		// Returned as an array so prepared can take the code record set by index.
		return new RecordSet[]{SysCodeHelper.getRecordSet("LOC_PROP")};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.workbench.framebase.SingleDataSetFrame#prepared(java.lang
	 * .Object)
	 */
	@Override
	protected void prepared(Object data) {

		// Casts back to the array shape prepareData returns and loads its first element, the
		// LOC_PROP codes, into the pick-list source.
		DataSetHelper.loadFromRecordSet(locationData, ((RecordSet[]) data)[0]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.workbench.framebase.SingleDataSetFrame#checkPrivileges()
	 */
	@Override
	protected void checkPrivileges() throws Exception {

		VariantHolder errorCode = new VariantHolder();

		// Viewing depends only on the WAREHOUSE_VIEW privilege checked against the unknown id.
		canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
				Global.UNKNOWN_ID, errorCode);
		// Insert, modify and delete are always denied, matching the read-only dataset and the
		// hidden edit buttons.
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.workbench.framebase.SingleDataSetFrame#listEntity(java.
	 * lang.Object)
	 */
	@Override
	protected Object listEntity(Object param) throws Exception {

		VariantHolder resultSet = new VariantHolder();

		// The holder starts with an empty transient record set, which the remote list call fills.
		resultSet.value = new TransientRecordSet();

		VariantHolder errorCode2 = new VariantHolder();

		// Lists rows for warehId, which stays null until bindParent runs; a false return becomes a
		// RemoteException whose message is errorCode2's value.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class).list(warehId,
				param, resultSet, errorCode2))
			throw new RemoteException((String) errorCode2.value);

		return resultSet.value;
	}

	/**
	 * 构造方法
	 * 
	 */
	public LocationFrame() {

		// pack() below replaces this size with the preferred size, which is driven by the table
		// pane size set in buildControls.
		setBounds(0, 0, 500, 375);
		buildControls();
		pack();
	}

	/**
	 * 构造界面控件
	 * 
	 */
	private void buildControls() {

		// Holds the LOC_PROP system codes for the pick list, kept apart from dataSet, which holds
		// the listed locations.
		locationData = new StorageDataSet();
		Column locationIDColumn = new Column();
		locationIDColumn.setModel("WAREH_LOC.LOC_ID");
		// setVisible(0) hides the id columns from the table while keeping them in the dataset
		// rows.
		locationIDColumn.setVisible(0);
		Column zoneIDColumn = new Column();
		zoneIDColumn.setModel("WAREH_LOC.ZONE_ID");
		zoneIDColumn.setVisible(0);
		Column zoneNumColumn = new Column();
		zoneNumColumn.setModel("WAREH_ZONE.ZONE_NUM");
		Column locationNumColumn = new Column();
		locationNumColumn.setModel("WAREH_LOC.LOC_NUM");
		Column locationNameColumn = new Column();
		locationNameColumn.setModel("WAREH_LOC.LOC_NAME");
		Column propertyColumn = new Column();
		propertyColumn.setModel("WAREH_LOC.LOC_PROP");
		propertyColumn.setVisible(0);
		Column propertyDesColumn = new Column();
		propertyDesColumn.setModel("SYS_CODE_DESC.LOC_PROP_DESC");
		// For each row, LOC_PROP is matched against CODE in locationData and the matching
		// DESCRIPTION is shown in this column.
		propertyDesColumn.setPickList(new PickListDescriptor(locationData,
			new String[] { "CODE" }, new String[] { "DESCRIPTION" },
			new String[] { "LOC_PROP" }, "DESCRIPTION", true));
		Column dimensionColumn = new Column();
		dimensionColumn.setModel("WAREH_LOC.DIMENSION");
		Column locationColumn = new Column();
		locationColumn.setModel("WAREH_LOC.LOCATION");
		Column descriptionColumn = new Column();
		descriptionColumn.setModel("WAREH_LOC.DESCRIPTION");
		dataSet.setColumns(new Column[] { locationIDColumn, zoneIDColumn,
			zoneNumColumn, locationNumColumn, locationNameColumn,
			propertyColumn, propertyDesColumn, dimensionColumn, locationColumn,
			descriptionColumn });
		// Read-only together with the denied privileges, so the table cannot be edited.
		dataSet.setReadOnly(true);

		titlePanel.setBorder(new TitledBorder(null,
			DataModel.getDefault().getCaption("INFO"), 0, 0, null, null));

		addInternalFrameListener(new ThisInternalFrameListener());
		newButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component directly after cancelButton, so the result depends on the
		// toolbar's order.
		mainToolBar.getComponent(
			mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
		deleteButton.setVisible(false);

		titlePanel.setVisible(true);
		setTitle(DataModel.getDefault().getCaption("WAREH_LOC"));
		// Sized from the row height: with 16-pixel rows the pane prefers 400 by 240 pixels.
		listTablePane.setPreferredSize(new Dimension(
			listTable.getRowHeight() * 25, listTable.getRowHeight() * 15));

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Row 1 is a 5-pixel gap under the warehouse fields.
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		// Columns 0, 3 and 6 are 5-pixel spacers that separate the number pair from the name pair.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		titlePanel.setLayout(gridBagLayout);
		warehNumLabel = new JLabel();
		warehNumLabel.setText(DataModel.getDefault()
				.getLabel("WAREH.WAREH_NUM"));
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
		warehNameLabel.setText(DataModel.getDefault()
				.getLabel("WAREH.WAREH_NAME"));
		titlePanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		warehNameField = new JTextField();
		warehNameField.setEditable(false);
		// Weight 1.0 makes the name field take the extra width of the title panel.
		titlePanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

	}
	private JTextField warehNameField;
	private JLabel warehNameLabel;
	private JTextField warehNumField;
	private JLabel warehNumLabel;
	private StorageDataSet locationData;

	/**
	 * 与上级框架绑定
	 * 
	 * @param parentFrames 上级框架列表
	 * @param warehHeaderDataSet 仓库表头数据集
	 */
	public void bindParent(
			ArrayList<JInternalFrame> parentFrames,
			StorageDataSet warehHeaderDataSet) {

		this.parentFrames = parentFrames;
		// Registering in the shared list lets the caller track this frame while it is open.
		parentFrames.add(this);
		Workbench.workArea.add(this);
		show();
		// Reads the header's current row, so the caller must position that dataset on the intended
		// warehouse first.
		warehId = warehHeaderDataSet.getBigDecimal("WAREH_ID");
		warehNumField.setText(warehHeaderDataSet.getString("WAREH_NUM"));
		warehNameField.setText(warehHeaderDataSet.getString("WAREH_NAME"));
	}

	/**
	 * 内部框架监听器
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.event.InternalFrameAdapter#internalFrameClosed(javax.swing.
		 * event.InternalFrameEvent)
		 */
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {

			// Removal on close keeps the shared list limited to frames that are still open.
			parentFrames.remove(LocationFrame.this);
		}
	}
}

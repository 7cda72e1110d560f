/*
 * Shows one warehouse's box-standard location capacities as a single client dataset, with rows
 * loaded and saved through the remote BoxVolume service for that warehouse's id. bindParent must
 * run before any listing: it adds the frame to the caller's list of open frames, shows it, and
 * copies the warehouse id, number and name from the parent dataset's current row. A box standard
 * code is entered either through a picker dialog, which stores the chosen record in boxStdRecord,
 * or by typing it. The column change listener then resolves the code, reusing that stored record
 * when the codes match or fetching it from BoxStandard, and writes the standard's id and name into
 * the row. validateData rejects rows that have no box standard or a missing or negative capacity.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.config.client.BoxStandardFrame;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.logistics.document.intf.BoxVolume;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class BoxVolumeFrame extends SingleDataSetFrame {
	private JTextField warehouseNameField;
	private JLabel warehouseNameLabel;
	private JTextField warehouseNumField;
	private JLabel warehouseNumLabel;

	/**
	 * Set only in bindParent and passed to every list and flush call, so it is null until
	 * bindParent has run.
	 */
	private BigDecimal warehouseId;
	/**
	 * Hands the record picked in customEdit to the change listener so it can skip a remote lookup;
	 * the listener always clears it after use.
	 */
	private Record boxStdRecord;
	/**
	 * List owned by the caller: bindParent adds this frame and closing the frame removes it.
	 */
	private ArrayList<JInternalFrame> parentFrames;

	/**
	 * Replaces the action of the inherited delete button in initComponents.
	 */
	BoxVolumeFrame.DeleteAction deleteAction = new BoxVolumeFrame.DeleteAction();

	public BoxVolumeFrame() {
		super();
		this.setBounds(0, 0, 450, 500);
		try {
			// A failure here is only printed; the constructor still goes on to pack.
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
	}

	private void initComponents() throws Exception {

		// A - Create columns
		Column columnForWAREHOUSE = new Column();
		columnForWAREHOUSE.setModel("WAREH_BOX_VOL.WAREH_ID");
		// The id columns are hidden, but they hold the key columns named in prepareData and are
		// filled by bindParent's warehouse and the change listener.
		columnForWAREHOUSE.setVisible(0);
		Column columnForBoxSTD = new Column();
		columnForBoxSTD.setHeaderForeground(SystemColor.activeCaption);
		columnForBoxSTD.setModel("WAREH_BOX_VOL.BOX_STD_ID");
		columnForBoxSTD.setVisible(0);
		Column columnForBoxSTD_BOX_STD_CODE = new Column();
		columnForBoxSTD_BOX_STD_CODE
				.addColumnCustomEditListener(new BoxVolumeFrame.DataSetBoxStdIdCustomerEditListener());
		columnForBoxSTD_BOX_STD_CODE
				.addColumnChangeListener(new BoxVolumeFrame.DataSetBoxStdIdColumnChangedListener());
		columnForBoxSTD_BOX_STD_CODE.setModel("BOX_STD.BOX_STD_CODE");
		// Custom editing makes editing this cell open the box standard picker through the custom
		// edit listener added above.
		columnForBoxSTD_BOX_STD_CODE.setCustomEditable(true);
		Column columnForBoxSTD_BOX_STD_NAME = new Column();
		columnForBoxSTD_BOX_STD_NAME.setModel("BOX_STD.BOX_STD_NAME");
		// Read-only because the change listener fills the name from the resolved box standard.
		columnForBoxSTD_BOX_STD_NAME.setEditable(false);
		Column columnForSTD_LOC_CAP = new Column();
		columnForSTD_LOC_CAP.setModel("WAREH_BOX_VOL.STD_LOC_CAP");

		// B - Config dataSet
		this.dataSet.setColumns(new Column[] { columnForWAREHOUSE, columnForBoxSTD, columnForBoxSTD_BOX_STD_CODE,
				columnForBoxSTD_BOX_STD_NAME, columnForSTD_LOC_CAP });
		// Opened only after the full column set is assigned.
		this.dataSet.open();
		this.addInternalFrameListener(new BoxVolumeFrame.ThisInternalFrameListener());

		// C - Config Frame
		this.titlePanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("INFO"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				null, null));
		this.titlePanel.setVisible(true);

		this.setTitle(DataModel.getDefault().getCaption("WAREH_BOX_VOL"));

		// The size is in table rows: with a row height of 18 this gives 360 pixels wide by 270
		// high.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 20,
				this.listTable.getRowHeight() * 15));

		// D - Create its own three components:
		// 1) GridBagLayout
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		// Columns 0, 3 and 6 are 5-pixel gaps, 1 and 4 hold labels, and 2 and 5 hold fields; the
		// fields have weightx 1.0 and so take any extra width.
		gridBagLayout.columnWidths = new int[] { 5, 0, 5, 5, 5, 5, 5 };
		this.titlePanel.setLayout(gridBagLayout);
		// 2) JLabel
		warehouseNumLabel = new JLabel();
		warehouseNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
		this.titlePanel.add(warehouseNumLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// 3) JTextField
		warehouseNumField = new JTextField();
		warehouseNumField.setColumns(10);
		warehouseNumField.setEditable(false);
		this.titlePanel.add(warehouseNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// 1) JLabel
		warehouseNameLabel = new JLabel();
		warehouseNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
		this.titlePanel.add(warehouseNameLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// 2) JTextField
		warehouseNameField = new JTextField();
		warehouseNameField.setColumns(10);
		warehouseNameField.setEditable(false);
		this.titlePanel.add(warehouseNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// E - Config self buttons
		deleteButton.setAction(deleteAction);
		// The caption is cleared so the button shows only the action's icon.
		deleteButton.setText("");

	}

	@Override
	protected Object prepareData() throws Exception {
		// Rows are identified by the pair of warehouse and box standard; null is returned, so
		// prepared receives nothing to act on.
		this.keyColumns = new String[] { "WAREH_ID", "BOX_STD_ID" };
		return null;
	}

	@Override
	protected void prepared(Object data) {
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder results = new VariantHolder();
		// Both checks share one results holder; modify and delete rights simply follow the insert
		// right.
		this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW", Global.UNKNOWN_ID,
				results);
		this.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY",
				Global.UNKNOWN_ID, results);
		this.canModify = this.canInsert;
		this.canDelete = this.canInsert;
	}

	@Override
	protected Object listEntity(Object conditions) throws Exception {
		VariantHolder result = new VariantHolder();
		// Pre-filled with an empty record set for the remote call to fill.
		result.value = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();
		// A false return means failure, and the service's message becomes the RemoteException
		// text.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxVolume.class)
						.list(this.warehouseId, conditions, result, errorMessage)) {
			throw new RemoteException((String) errorMessage.value);
		}
		return result.value;
	}

	@Override
	protected Object flushEntity(Object object) throws Exception {
		VariantHolder result = new VariantHolder();
		VariantHolder errorMessage = new VariantHolder();
		// Sends the changed data together with the warehouse id and returns whatever the service
		// put into result.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxVolume.class)
						.flush(this.warehouseId, object, result, errorMessage)) {
			throw new RemoteException((String) errorMessage.value);
		}
		return result.value;
	}

	@Override
	protected void validateData(ReadWriteRow rowForProcessing, ReadRow readRow)
			throws Exception {
		// A missing box standard is reported before the capacity is checked.
		if (rowForProcessing.isNull("BOX_STD_ID")) {
			throw new ColumnRequiredException(rowForProcessing.getColumn("BOX_STD_ID"), this.listTable);
		}
		// Zero is accepted; the check uses longValue, so the fraction is dropped before comparing,
		// e.g. 2.7 compares as 2.
		if (rowForProcessing.isNull("STD_LOC_CAP") || (rowForProcessing.getBigDecimal("STD_LOC_CAP")
				.longValue() < 0)) {
			throw new ColumnRequiredException(rowForProcessing.getColumn("STD_LOC_CAP"), this.listTable);
		}
	}

	protected class DeleteAction extends AbstractAction {
		public DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			// The icon is loaded only at run time, not while a GUI builder is in design mode.
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/delete.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			BoxVolumeFrame.this.dataSet.deleteRow();
			// Refreshes the status display after the current row is removed from the dataset.
			BoxVolumeFrame.this.showStatus();
		}
	}

	public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet parentDataSet) {

		this.parentFrames = parentFrames;
		// Adding the frame here pairs with the removal in ThisInternalFrameListener when it
		// closes.
		this.parentFrames.add(this);
		Workbench.workArea.add(this);
		this.show();

		// Reads the parent dataset's current row, so the parent must be positioned on the chosen
		// warehouse before this call.
		this.warehouseId = parentDataSet.getBigDecimal("WAREH_ID");
		this.warehouseNumField.setText(parentDataSet.getString("WAREH_NUM"));
		this.warehouseNameField.setText(parentDataSet.getString("WAREH_NAME"));
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {

		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			BoxVolumeFrame.this.parentFrames.remove(BoxVolumeFrame.this);
		}
	}

	private class DataSetBoxStdIdCustomerEditListener implements ColumnCustomEditListener {

		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// Opens the box standard picker; a null result means nothing was chosen, and only the
			// first record of a selection is used.
			RecordSet recordSet = new BoxStandardFrame().select(BoxVolumeFrame.this, null, false, true);
			if (recordSet != null) {
				Variant variant = new Variant(Variant.STRING);
				// Cached so the change listener, which sees the returned code, can reuse this
				// record without a remote call.
				BoxVolumeFrame.this.boxStdRecord = recordSet.getRecord(0);
				variant.setString(recordSet.getRecord(0).getField("BOX_STD_CODE").getString());
				return variant;
			}
			return null;
		}
	}

	private class DataSetBoxStdIdColumnChangedListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant variant)
				throws Exception {
			// A null value is taken as an empty code, so getString and trim run only on a
			// non-null value.
			String boxStdCode = variant.isNull() ? "" : variant.getString().trim();
			// An empty code clears the id, code and name together, so the row never keeps a name
			// without its id.
			if (variant.isNull() || boxStdCode.length() == 0) {
				dataSet.setAssignedNull("BOX_STD_ID");
				dataSet.setAssignedNull("BOX_STD_CODE");
				dataSet.setAssignedNull("BOX_STD_NAME");
			} else {
				// A remote lookup happens only when nothing is cached or the code differs, e.g.
				// typing A1 after picking B2 fetches A1.
				if (BoxVolumeFrame.this.boxStdRecord == null || !boxStdCode
						.equals(BoxVolumeFrame.this.boxStdRecord.getField("BOX_STD_CODE").getString())) {
					BoxStandard boxStandard = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).newStub(BoxStandard.class);
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder errorMessage = new VariantHolder();
					// The service's error text is thrown from validate, so the change to the code
					// does not complete normally.
					if (!boxStandard.get(boxStdCode, result, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					BoxVolumeFrame.this.boxStdRecord = ((RecordSet) result.value).getRecord(0);
				}
				try {
					dataSet.setBigDecimal("BOX_STD_ID",
							BoxVolumeFrame.this.boxStdRecord.getField("BOX_STD_ID").getNumber());
					dataSet.setString("BOX_STD_NAME",
							BoxVolumeFrame.this.boxStdRecord.getField("BOX_STD_NAME").getString());

				} finally {
					// Cleared in finally so a failed assignment cannot leave a stale record to be
					// reused on the next edit.
					BoxVolumeFrame.this.boxStdRecord = null;
				}
			}
		}
	}
}

/*
 * Lists and edits the activation codes of one retail promotion policy in an internal frame built
 * on the single-dataset frame base. initComponents defines the grid columns; two of them show
 * descriptions looked up in code tables that prepareData fetches and prepared loads. keyValues is
 * set only by bindParent, so listEntity and flushEntity, which send it to a remote
 * RetailPromotionPolicyActivateCode stub, rely on bindParent having run first. bindParent also
 * adds the frame to the caller's frame list, and the close listener takes it out again. A row that
 * already has a document number can be neither modified nor deleted.
 */
package com.jalratro.crosslink.pricing.promotion.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicyActivateCode;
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
import java.awt.SystemColor;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class RetailPromotionPolicyActivateCodeFrame extends SingleDataSetFrame {

	private JLabel numberLabel = null;
	private JTextField numberField = null;
	private JLabel nameLabel = null;
	private JTextField nameField = null;
	/**
	 * Holds the DOC_TYPE code table that column5's pick list reads descriptions from.
	 */
	private StorageDataSet docTypeSet = null;
	/**
	 * Holds the BOOLEAN code table that column11's pick list reads descriptions from.
	 */
	private StorageDataSet closedSet = null;
	// Key of the parent policy: retailer id and policy number
	private Object[] keyValues;

	/**
	 * Starts as an empty list so the close listener works even without bindParent; bindParent
	 * replaces it with the caller's shared list.
	 */
	private ArrayList<JInternalFrame> parentFrames = new ArrayList<>();

	public RetailPromotionPolicyActivateCodeFrame() {
		super();
		// Errors while building the columns and header are only printed, so the frame is still
		// constructed and packed.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On close the frame removes itself from the shared list, so the parent no longer holds a
		// reference to a closed frame.
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent e) {
				super.internalFrameClosed(e);
				if (parentFrames != null) {
					parentFrames.remove(RetailPromotionPolicyActivateCodeFrame.this);
				}
			}
		});

		pack();
	}

	private void initComponents() throws Exception {
		docTypeSet = new StorageDataSet();
		closedSet = new StorageDataSet();
		Column column1 = new Column();
		column1.setModel("TPP_ACT_CODE.RETAILER_ID");
		column1.setVisible(0);
		Column column2 = new Column();
		column2.setModel("TPP_ACT_CODE.TPP_NUM");
		column2.setVisible(0);
		Column column3 = new Column();
		column3.setModel("TPP_ACT_CODE.ACT_CODE");
		column3.setHeaderForeground(SystemColor.activeCaption);
		Column column4 = new Column();
		column4.setVisible(0);
		column4.setModel("TPP_ACT_CODE.DOC_TYPE");
		// Looks up this row's DOC_TYPE against the CODE column of docTypeSet and displays the
		// matching DESCRIPTION; it is read-only because the code column is hidden.
		Column column5 = new Column();
		column5.setPickList(new PickListDescriptor(docTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		column5.setEditable(false);
		column5.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column column6 = new Column();
		column6.setModel("TPP_ACT_CODE.DOC_UNIT_ID");
		column6.setVisible(0);
		Column column7 = new Column();
		column7.setModel("DOC_UNIT.DOC_UNIT_CODE");
		column7.setEditable(false);
		Column column8 = new Column();
		column8.setModel("DOC_UNIT.DOC_UNIT_NAME");
		column8.setEditable(false);
		Column column9 = new Column();
		column9.setModel("TPP_ACT_CODE.DOC_NUM");
		column9.setEditable(false);
		Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("TPP_ACT_CODE.CLOSED");
		Column column11 = new Column();
		// Same lookup as column5, but matching CLOSED against closedSet.
		column11.setPickList(new PickListDescriptor(closedSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CLOSED" }, "DESCRIPTION", true));
		column11.setEditable(false);
		column11.setModel("SYS_CODE_DESC.CLOSED_DESC");
		// The array order fixes the grid order; the hidden key and code columns sit next to the
		// columns that display them.
		dataSet.setColumns(new Column[] { column1, column2, column3, column4,
				column5, column6, column7, column8, column9, column10, column11 });

		setTitle(DataModel.getDefault().getCaption("TPP_ACT_CODE"));

		// Sizes the list to 30 by 15 row heights; for example, a row height of 20 gives 600 by 300
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable
						.getRowHeight() * 15));

		titlePanel.setVisible(true);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0, 3 and 6 are 5-pixel gaps, the labels sit in columns 1 and 4 and the fields in
		// 2 and 5. Only the name field has weight 1.0, so it takes all extra width.
		gridBagLayout.rowHeights = new int[]{0,5};
		gridBagLayout.columnWidths = new int[]{5,0,0,5,0,0,5};
		titlePanel.setLayout(gridBagLayout);
		numberLabel = new JLabel();
		numberLabel.setText(DataModel.getDefault().getLabel("TPP.TPP_NUM"));
		titlePanel.add(numberLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		numberField = new JTextField();
		numberField.setColumns(10);
		numberField.setEditable(false);
		titlePanel.add(numberField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		nameLabel = new JLabel();
		nameLabel.setText(DataModel.getDefault().getLabel("TPP.TPP_NAME"));
		titlePanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		nameField = new JTextField();
		nameField.setEditable(false);
		titlePanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * The record sets are returned as DOC_TYPE then BOOLEAN, and prepared reads them by that
	 * position.
	 */
	protected Object prepareData() throws Exception {
		entityClass = RetailPromotionPolicyActivateCode.class;
		keyColumns = new String[] { "RETAILER_ID", "TPP_NUM", "ACT_CODE" };

		return new RecordSet[] { SysCodeHelper.getRecordSet("DOC_TYPE"),
				SysCodeHelper.getRecordSet("BOOLEAN") };
	}

	protected void prepared(Object data) {
		RecordSet[] rs = (RecordSet[])data;
		DataSetHelper.loadFromRecordSet(docTypeSet, rs[0]);
		DataSetHelper.loadFromRecordSet(closedSet, rs[1]);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder p_message = new VariantHolder();
		// Viewing has its own privilege; insert, modify and delete all depend on the single modify
		// privilege.
		canView = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_VIEW", Global.UNKNOWN_ID, p_message);
		canInsert = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_MODIFY", Global.UNKNOWN_ID, p_message);
		canModify = canInsert;
		canDelete = canInsert;
	}

	protected boolean canModifyRow() {
		// True only when the dataset is open and DOC_NUM is null or empty. For example, an empty
		// DOC_NUM allows editing, while "X1" blocks it.
		if(dataSet.isOpen() && (dataSet.isNull("DOC_NUM") || dataSet.getString("DOC_NUM").length() == 0)) {
			return true;
		}else {
			return false;
		}
	}

	protected boolean canDeleteRow() {
		// Uses the same DOC_NUM test as canModifyRow, so a row becomes deletable exactly when it
		// becomes editable.
		if(dataSet.isOpen() && (dataSet.isNull("DOC_NUM") || dataSet.getString("DOC_NUM").length() == 0)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Creates a fresh stub on each call and passes the parent key with the criteria. A false
	 * return becomes a RemoteException carrying the server's message; otherwise the filled record
	 * set is returned.
	 */
	protected Object listEntity(Object criteria) throws Exception {
		VariantHolder p_errorMessage = new VariantHolder();
		VariantHolder p_list = new VariantHolder();
		p_list.value = new TransientRecordSet();
		if (!((RetailPromotionPolicyActivateCode) new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(RetailPromotionPolicyActivateCode.class)).list(
						keyValues, criteria,
						p_list, p_errorMessage)) {
			throw new com.jalratro.econnect.session.RemoteException(
					(String) p_errorMessage.value);
		} else {
			return p_list.value;
		}
	}

	/**
	 * Follows the same stub pattern as listEntity and returns whatever the server put into
	 * p_success.
	 */
	protected Object flushEntity(Object entity) throws Exception {
		VariantHolder p_success = new VariantHolder();
		VariantHolder p_errorMessage = new VariantHolder();
		if (!((RetailPromotionPolicyActivateCode) new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(RetailPromotionPolicyActivateCode.class)).flush(
						keyValues, entity,
						p_success, p_errorMessage)) {
			throw new com.jalratro.econnect.session.RemoteException(
					(String) p_errorMessage.value);
		} else {
			return p_success.value;
		}
	}
	/**
	 * An empty ACT_CODE is rejected with an exception tied to that column and the list table. An
	 * empty CLOSED is filled with "F" instead of being rejected.
	 */
	protected void validateData(ReadWriteRow readWriteRow, ReadRow readRow) throws Exception{
		if (readWriteRow.getString("ACT_CODE").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("ACT_CODE"), listTable);
		}
		if (readWriteRow.getString("CLOSED").length() == 0) {
			readWriteRow.setString("CLOSED", "F");
		}
	}

	/**
	 * Copies RETAILER_ID and TPP_NUM from the parent's current row, so later moves in the parent
	 * dataset do not change this frame's key. It then registers and shows the frame before filling
	 * the read-only header fields.
	 */
	public void bindParent(ArrayList<JInternalFrame> parent, StorageDataSet parentDataSet) {
		keyValues = new Object[] { parentDataSet.getBigDecimal("RETAILER_ID"),
				parentDataSet.getString("TPP_NUM") };
		parentFrames = parent;
		parentFrames.add(this);
		Workbench.workArea.add(this);

		this.show();

		numberField.setText(parentDataSet.getString("TPP_NUM"));
		nameField.setText(parentDataSet.getString("TPP_NAME"));

	}
}

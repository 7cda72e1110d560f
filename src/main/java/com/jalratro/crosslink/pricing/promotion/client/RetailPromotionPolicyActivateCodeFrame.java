/*
 * Shows and edits the activation codes of one retail promotion policy in a single grid, with the
 * policy's number and name in a read-only header above it. bindParent must run first, because it
 * copies the parent row's retailer id and policy number into keyValues. listEntity and flushEntity
 * then pass keyValues to a remote RetailPromotionPolicyActivateCode stub to fetch and save rows.
 * prepareData fetches the document-type and boolean system codes, and prepared loads them into the
 * two lookup data sets behind the description columns. A row that already has a document number
 * can be neither modified nor deleted.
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
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class RetailPromotionPolicyActivateCodeFrame extends
		SingleDataSetFrame {
	private JTextField nameField;
	private JLabel nameLabel;
	private JTextField numField;
	private JLabel numLabel;
	/**
	 * Lookup source for the document-type description column, filled by prepared from the DOC_TYPE
	 * system codes.
	 */
	private StorageDataSet docTypeDataSet;
	/**
	 * Lookup source for the closed-flag description column, filled by prepared from the BOOLEAN
	 * system codes.
	 */
	private StorageDataSet closedDataSet;
	/**
	 * Retailer id and policy number of the parent row, set by bindParent; until then it is null
	 * and is passed as null to the remote list and flush calls.
	 */
	private Object[] keyValues;
	/**
	 * Starts as a private list and is replaced by the caller's shared list in bindParent, so the
	 * close listener removes this frame from that shared list.
	 */
	private ArrayList<JInternalFrame> openFrames = new ArrayList<JInternalFrame>();

	public RetailPromotionPolicyActivateCodeFrame() {
		super();
		// A failure while building the columns or the header is only printed, so the frame is
		// still created and packed without those parts.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// add an internal frame listener
		this.addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosed(InternalFrameEvent ife) {
				super.internalFrameClosed(ife);
				if (RetailPromotionPolicyActivateCodeFrame.this.openFrames != null) {
					RetailPromotionPolicyActivateCodeFrame.this.openFrames.remove(RetailPromotionPolicyActivateCodeFrame.this);
				}
			}
		});
		pack();
	}

	private void initComponents() throws Exception {
		closedDataSet = new StorageDataSet();

		docTypeDataSet = new StorageDataSet();

		Column tppctL_RetailerId = new Column();
		tppctL_RetailerId.setModel("TPP_ACT_CODE.RETAILER_ID");
		tppctL_RetailerId.setVisible(0);

		Column tppctL_TPPNum = new Column();
		tppctL_TPPNum.setModel("TPP_ACT_CODE.TPP_NUM");
		tppctL_TPPNum.setVisible(0);

		Column tppctL_ActCode = new Column();
		tppctL_ActCode.setModel("TPP_ACT_CODE.ACT_CODE");
		tppctL_ActCode.setHeaderForeground(SystemColor.activeCaption);

		Column tppctL_CustId = new Column();
		tppctL_CustId.setVisible(0);
		tppctL_CustId.setModel("TPP_ACT_CODE.CUST_ID");

		Column tppctL_CustOwnerId = new Column();
		tppctL_CustOwnerId.setVisible(0);
		tppctL_CustOwnerId.setModel("TPP_ACT_CODE.CUST_OWNER_ID");

		Column custL_CustNum = new Column();
		custL_CustNum.setEditable(false);
		custL_CustNum.setModel("CUST.CUST_NUM");

		Column custL_CustName = new Column();
		custL_CustName.setEditable(false);
		custL_CustName.setModel("CUST.CUST_NAME");

		Column tppctL_DocType = new Column();
		tppctL_DocType.setVisible(0);
		tppctL_DocType.setModel("TPP_ACT_CODE.DOC_TYPE");

		// Shows a description for DOC_TYPE by matching its value against the CODE column of
		// docTypeDataSet and displaying that row's DESCRIPTION.
		Column tppctL_DocType_Desc = new Column();
		tppctL_DocType_Desc.setPickList(new PickListDescriptor(docTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		tppctL_DocType_Desc.setEditable(false);
		tppctL_DocType_Desc.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column tppctL_DocUnitId = new Column();
		tppctL_DocUnitId.setModel("TPP_ACT_CODE.DOC_UNIT_ID");
		tppctL_DocUnitId.setVisible(0);

		Column docl_DocUnitCode = new Column();
		docl_DocUnitCode.setModel("DOC_UNIT.DOC_UNIT_CODE");
		docl_DocUnitCode.setEditable(false);

		Column docl_DocUnitName = new Column();
		docl_DocUnitName.setModel("DOC_UNIT.DOC_UNIT_NAME");
		docl_DocUnitName.setEditable(false);

		Column tppctL_DocNum = new Column();
		tppctL_DocNum.setModel("TPP_ACT_CODE.DOC_NUM");
		tppctL_DocNum.setEditable(false);

		Column tppctL_Closed = new Column();
		tppctL_Closed.setVisible(0);
		tppctL_Closed.setModel("TPP_ACT_CODE.CLOSED");

		// Same lookup as the document type, but CLOSED is matched against the boolean codes in
		// closedDataSet.
		Column tppctL_Closed_Desc = new Column();
		tppctL_Closed_Desc.setPickList(new PickListDescriptor(closedDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CLOSED" }, "DESCRIPTION", true));
		tppctL_Closed_Desc.setEditable(false);
		tppctL_Closed_Desc.setModel("SYS_CODE_DESC.CLOSED_DESC");

		// The order of this array is the column order in the grid.
		dataSet.setColumns(new Column[] { tppctL_RetailerId, tppctL_TPPNum,
				tppctL_ActCode, tppctL_CustId, tppctL_CustOwnerId, custL_CustNum, custL_CustName,
				tppctL_DocType, tppctL_DocType_Desc, tppctL_DocUnitId, 
				docl_DocUnitCode, docl_DocUnitName, tppctL_DocNum,
				tppctL_Closed, tppctL_Closed_Desc });

		setTitle(DataModel.getDefault().getCaption("TPP_ACT_CODE"));
		// Sizes the grid in row heights, so it scales with the font; for example, a row height of
		// 20 gives a 600 by 300 pixel pane.
		int lineH = listTable.getRowHeight();
		listTablePane.setPreferredSize(new Dimension(30 * lineH, 15 * lineH));

		titlePanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("TPP"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		titlePanel.setVisible(true);

		// Columns 0, 3 and 6 are 5-pixel gaps, so the number label and field sit in columns 1 and
		// 2 and the name label and field sit in columns 4 and 5.
		GridBagLayout titlePanelLayout = new GridBagLayout();
		titlePanelLayout.rowHeights = new int[] { 0, 5 };
		titlePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		titlePanel.setLayout(titlePanelLayout);

		numLabel = new JLabel();
		numLabel.setText(DataModel.getDefault().getLabel("TPP.TPP_NUM"));
		titlePanel.add(numLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		numField = new JTextField();
		numField.setColumns(10);
		numField.setEditable(false);
		titlePanel.add(numField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		nameLabel = new JLabel();
		nameLabel.setText(DataModel.getDefault().getLabel("TPP.TPP_NAME"));
		titlePanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		nameField = new JTextField();
		nameField.setEditable(false);
		// Only the name field has a horizontal weight, so it takes all the extra width when the
		// frame is resized.
		titlePanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	protected Object prepareData() throws Exception {
		entityClass = RetailPromotionPolicyActivateCode.class;
		// Rows are identified by retailer, policy number and activation code together.
		keyColumns = new String[] { "RETAILER_ID", "TPP_NUM", "ACT_CODE" };
		// Slot 0 holds the document types and slot 1 holds the boolean codes; prepared reads them
		// back by these same positions.
		RecordSet[] preparedData = new RecordSet[2];
		preparedData[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
		preparedData[1] = SysCodeHelper.getRecordSet("BOOLEAN");
		return preparedData;
	}

	protected void prepared(Object data) {
		RecordSet[] preparedData = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(docTypeDataSet, preparedData[0]);
		DataSetHelper.loadFromRecordSet(closedDataSet, preparedData[1]);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		// Both checks use the same message holder, so it keeps whatever text the second call
		// leaves in it.
		canView = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_VIEW", Global.UNKNOWN_ID,
				message);
		canInsert = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_POLICY_MODIFY",
				Global.UNKNOWN_ID, message);
		// The single MODIFY privilege grants insert, modify and delete together, while VIEW is
		// checked on its own.
		canModify = canInsert;
		canDelete = canInsert;
	}

	@Override
	protected boolean canModifyRow() {
		// Editing is allowed only while the data set is open and DOC_NUM is null or empty; a row
		// with DOC_NUM "A1" is locked.
		if (dataSet.isOpen() && (dataSet.isNull("DOC_NUM") || dataSet.getString("DOC_NUM").length() == 0)) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean canDeleteRow() {
		// Applies the same document-number rule as canModifyRow, so a row that has produced a
		// document cannot be removed.
		if (dataSet.isOpen() && (dataSet.isNull("DOC_NUM") || dataSet.getString("DOC_NUM").length() == 0)) {
			return true;
		}
		return false;
	}

	protected Object listEntity(Object criteria) throws Exception {
		VariantHolder status = new VariantHolder();
		// The holder is seeded with an empty transient record set before the remote call; its
		// value after the call is returned.
		RecordSet result = new TransientRecordSet();
		VariantHolder result_h = new VariantHolder();
		result_h.value = result;
		RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession());
		RetailPromotionPolicyActivateCode impl = proxy
				.newStub(RetailPromotionPolicyActivateCode.class);

		// A false return means failure, and the status text becomes the message of the thrown
		// RemoteException.
		if (!impl.list(keyValues, criteria, result_h, status)) {
			throw new RemoteException((String) status.value);
		}

		return result_h.value;
	}

	protected Object flushEntity(Object committingData) throws Exception {
		VariantHolder status = new VariantHolder();
		VariantHolder result = new VariantHolder();

		RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession());
		RetailPromotionPolicyActivateCode impl = proxy
				.newStub(RetailPromotionPolicyActivateCode.class);

		// Like listEntity, this opens a new stub on the default consumer's session and scopes the
		// save to the parent policy through keyValues.
		if (!impl.flush(keyValues, committingData, result, status)) {
			throw new RemoteException((String) status.value);
		}

		return result.value;
	}

	protected void validateData(ReadWriteRow currentRow, ReadRow oldRow)
			throws Exception {
		// An empty activation code stops the save with an error tied to that column in the grid.
		if(currentRow.getString("ACT_CODE").length() == 0){
			throw new ColumnRequiredException(currentRow.getColumn("ACT_CODE"), listTable);
		}
		// A blank closed flag is stored as "F" instead of being rejected.
		if(currentRow.getString("CLOSED").length() == 0){
			currentRow.setString("CLOSED", "F");
		}
	}

	public void bindParent(ArrayList<JInternalFrame> newOpenFrames, StorageDataSet masterDataSet){
		// Reads the current row of the master data set, so the caller must position it on the
		// policy to show first.
		keyValues = new Object[] {
				masterDataSet.getBigDecimal("RETAILER_ID"),
				masterDataSet.getString("TPP_NUM") };
		// Registers the frame in the caller's list before showing it, so the close listener can
		// later remove it from the same list.
		this.openFrames = newOpenFrames;
		this.openFrames.add(this);
		Workbench.workArea.add(this);
		this.show();
		// The header is filled after the frame is shown and repeats the same master row values.
		numField.setText(masterDataSet.getString("TPP_NUM"));
		nameField.setText(masterDataSet.getString("TPP_NAME"));
	}
}

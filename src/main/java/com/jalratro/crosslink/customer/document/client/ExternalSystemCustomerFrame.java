/*
 * Maintains, in a single editable grid, the links between an external system's customer code and
 * an internal customer. prepareData fetches the external-system codes, and prepared loads them
 * into a local dataset that backs the pick list for the description column. The customer number
 * column works in two steps: the custom editor opens a selection dialog and caches the chosen
 * record, then the change listener either uses that cache or fetches the customer from the server.
 * The listener then copies the customer's id, owner and name into hidden or read-only columns.
 * Permissions come from four separate privilege codes.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.ExternalSystemCustomer;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class ExternalSystemCustomerFrame extends SingleDataSetFrame {
	/**
	 * Set by the customer dialog, read by the change listener, and reset to null after each
	 * successful fill, so a number typed later is always looked up on the server.
	 */
	private Record cachedCustomer = null;
	/**
	 * Holds only the EX_SYS_ID system codes; it is the source of the pick list and is filled in
	 * prepared.
	 */
	private StorageDataSet exSysDataSet;

	/**
	 * Construct a <code>ExternalSystemCustomerFrame</code>
	 */
	public ExternalSystemCustomerFrame() {
		try {
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder admin = new VariantHolder();

		canView = SysUserPaHelper.validate(null,
				"EXTERNAL_SYSTEM_CUSTOMER_VIEW", Global.UNKNOWN_ID, admin);
		canInsert = SysUserPaHelper.validate(null,
				"EXTERNAL_SYSTEM_CUSTOMER_ADD", Global.UNKNOWN_ID, admin);
		canModify = SysUserPaHelper.validate(null,
				"EXTERNAL_SYSTEM_CUSTOMER_MODIFY", Global.UNKNOWN_ID, admin);
		canDelete = SysUserPaHelper.validate(null,
				"EXTERNAL_SYSTEM_CUSTOMER_DELETE", Global.UNKNOWN_ID, admin);
	}

	private void initColumns() throws Exception {
		exSysDataSet = new StorageDataSet();

		Column exSysID = new Column();
		exSysID.setModel("EX_SYS_PROD.EX_SYS_ID");
		exSysID.setVisible(0);

		Column exSysDesc = new Column();
		// Picking a DESCRIPTION row from exSysDataSet copies its CODE into EX_SYS_ID; the last
		// argument enforces that only listed codes are accepted.
		exSysDesc.setPickList(new PickListDescriptor(exSysDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EX_SYS_ID" }, "DESCRIPTION", true));
		exSysDesc.setModel("SYS_CODE_DESC.EX_SYS_DESC");
		exSysDesc.setHeaderForeground(SystemColor.activeCaption);

		Column exCustCode = new Column();
		exCustCode.setModel("EX_SYS_CUST.EX_CUST_CODE");
		exCustCode.setHeaderForeground(SystemColor.activeCaption);

		Column custId = new Column();
		custId.setModel("EX_SYS_CUST.CUST_ID");
		custId.setVisible(0);

		Column custCode = new Column();
		custCode.setModel("CUST.CUST_CODE");
		custCode.setVisible(0);

		Column custNum = new Column();
		custNum.setModel("CUST.CUST_NUM");
		// Custom editing routes the cell's editor through the dialog listener, while the change
		// listener validates and fills the dependent columns for both picked and typed numbers.
		custNum.setCustomEditable(true);
		custNum.addColumnCustomEditListener(new MasterDataSetCustNumColumnCustomEditListener());
		custNum.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());

		Column custName = new Column();
		custName.setModel("CUST.CUST_NAME");
		// Read-only because it is always filled from the looked-up customer.
		custName.setEditable(false);

		Column custOwnerId = new Column();
		custOwnerId.setModel("EX_SYS_CUST.CUST_OWNER_ID");
		custOwnerId.setVisible(0);

		dataSet
				.setColumns(new Column[] { exSysID, exSysDesc, exCustCode,
						custId,
						custCode,
						custNum, custName, custOwnerId });

		// Sizes the list to 30 row heights wide by 15 tall; for example, a 16-pixel row gives 480
		// by 240.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 15));

		setTitle(DataModel.getDefault().getCaption("EX_SYS_CUST"));
	}

	protected Object prepareData() throws Exception {
		entityClass = ExternalSystemCustomer.class;
		// The key and the uniqueness rule are both the pair of system id and external code, so an
		// external code may appear once per external system.
		this.keyColumns = new String[] { "EX_SYS_ID", "EX_CUST_CODE" };
		this.uniqueColumns = new String[] { "EX_SYS_ID", "EX_CUST_CODE" };

		this.refreshWhenOpened = true;

		// This record set is the object that prepared receives and casts.
		return SysCodeHelper.getRecordSet("EX_SYS_ID");
	}

	protected void prepared(Object data) throws Exception {
		RecordSet exSysCodes = (RecordSet) data;

		DataSetHelper.loadFromRecordSet(exSysDataSet, exSysCodes);
	}

	protected void validateData(ReadWriteRow readWriteRow, ReadRow readRow)
			throws Exception {
		// The checks run in this order and stop at the first empty column, reporting it against
		// listTable.
		if (readWriteRow.getString("EX_SYS_ID").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("EX_SYS_ID"), listTable);
		}
		if (readWriteRow.getString("CUST_NUM").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("CUST_NUM"), listTable);
		}
		if (readWriteRow.getString("EX_CUST_CODE").length() == 0) {
			throw new ColumnRequiredException(readWriteRow.getColumn("EX_CUST_CODE"), listTable);
		}
	}

	private class MasterDataSetCustNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			RecordSet customers;

			// Only the first selected record is used. If the dialog returns null, no value is
			// supplied and the cache is left untouched.
			if ((customers = CustomerSelectDialog.select(
					ExternalSystemCustomerFrame.this, null, false, false)) != null) {
				cachedCustomer = customers.getRecord(0);

				Variant custNum = new Variant(Variant.STRING);

				custNum.setString(cachedCustomer.getField("CUST_NUM")
						.getString());

				return custNum;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetCustNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal) {
			// Clearing the number nulls the new value and the three columns that were derived from
			// the customer.
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);
				ds.setAssignedNull("CUST_ID");
				ds.setAssignedNull("CUST_OWNER_ID");
				ds.setAssignedNull("CUST_NAME");
			} else {
				// The server is skipped only when the cached dialog record has exactly the number
				// being set; otherwise the record is fetched by number and the consumer's
				// OWNER_ID.
				if (cachedCustomer == null
						|| !cachedCustomer.getField("CUST_NUM").getString()
								.equals(newVal.getString())) {
					Customer customer = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Customer.class);

					VariantHolder cachedCustomerHolder = new VariantHolder();
					// The holder carries a four-slot array whose slot 0 is a TransientRecordSet;
					// after the call, only the first record of slot 0 is read.
					RecordSet[] customerSets = new RecordSet[4];
					customerSets[0] = new TransientRecordSet();
					cachedCustomerHolder.value = customerSets;
					VariantHolder errMsg = new VariantHolder();

					try {
						if (!customer.get(
								new Object[] {
										newVal.getString(),
										(BigDecimal) Consumer
												.getDefaultConsumer().getEnv(
														"OWNER_ID") },
								cachedCustomerHolder, errMsg)) {
							// A false result carries its reason in errMsg. This error and any
							// other exception are rethrown as DataAwareException 1004 on this
							// column, which rejects the edit.
							throw new Exception((String) errMsg.value);
						}

						cachedCustomer = ((RecordSet[]) cachedCustomerHolder.value)[0].getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), col);
					}
				}

				// The OWNER_ID field of the customer record is stored into CUST_OWNER_ID.
				ds.setBigDecimal("CUST_ID", cachedCustomer.getField("CUST_ID")
						.getNumber());
				ds.setBigDecimal("CUST_OWNER_ID", cachedCustomer.getField(
						"OWNER_ID").getNumber());
				ds.setString("CUST_NAME", cachedCustomer.getField("CUST_NAME")
						.getString());

				cachedCustomer = null;
			}
		}
	}
}

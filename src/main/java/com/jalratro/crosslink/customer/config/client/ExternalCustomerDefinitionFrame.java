/*
 * Defines a grid editor for EX_CUST_DEF records, which pair an external customer type with a
 * family and a customer grade. Stored code columns are filled through description picklists backed
 * by three lookup datasets. prepareData fetches two sys code sets and the customer grades.
 * prepared loads them in the same slot order. checkPrivileges derives four permission flags, and
 * validateData requires the type code, its description and the family description.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.config.intf.ExternalCustomerDefinition;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class ExternalCustomerDefinitionFrame extends SingleDataSetFrame {
	/**
	 * Lookup rows for grades, external customer types and families. All three stay empty until
	 * prepared loads them.
	 */
	private StorageDataSet custGradeCodes;
	private StorageDataSet exCustTypeCodes;
	private StorageDataSet exCustFamCodes;

	public ExternalCustomerDefinitionFrame() {
		try {
			// A failure here is only printed. The frame is still packed, possibly with an
			// incomplete column set.
			this.initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		advancedFilterModeEnabled = false;

		pack();
	}

	private void initColumns() throws Exception {
		// These datasets must exist before the picklists capture them; their rows are loaded
		// later.
		exCustTypeCodes = new StorageDataSet();
		exCustFamCodes = new StorageDataSet();
		custGradeCodes = new StorageDataSet();

		Column exCustTypeCol = new Column();
		exCustTypeCol.setVisible(0);
		exCustTypeCol.setModel("EX_CUST_DEF.EX_CUST_TYPE");

		Column exCustTypeDescCol = new Column();
		// Choosing a DESCRIPTION row copies its CODE into EX_CUST_TYPE. The final true turns on
		// the descriptor's integrity enforcement.
		exCustTypeDescCol.setPickList(new PickListDescriptor(exCustTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EX_CUST_TYPE" }, "DESCRIPTION", true));
		exCustTypeDescCol.setModel("SYS_CODE_DESC.EX_CUST_TYPE_DESC");

		Column exCustFamCol = new Column();
		exCustFamCol.setModel("EX_CUST_DEF.EX_CUST_FAM");
		exCustFamCol.setVisible(0);

		Column exCustFamDescCol = new Column();
		// The family list works the same way, writing the chosen CODE into EX_CUST_FAM.
		exCustFamDescCol.setPickList(new PickListDescriptor(exCustFamCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EX_CUST_FAM" }, "DESCRIPTION", true));
		exCustFamDescCol.setModel("SYS_CODE_DESC.EX_CUST_FAM_DESC");

		Column custGradeCol = new Column();
		custGradeCol.setModel("EX_CUST_DEF.CUST_GRD");
		custGradeCol.setVisible(0);

		Column custGradeDescCol = new Column();
		custGradeDescCol.setModel("CUST_GRD.CUST_GRD_NAME");
		// Renamed to CUST_GRD_DESC, while the picklist matches on CUST_GRD and shows CUST_GRD_NAME
		// from the grade rows.
		custGradeDescCol.setColumnName("CUST_GRD_DESC");
		custGradeDescCol.setHeaderForeground(SystemColor.activeCaption);
		custGradeDescCol.setPickList(new PickListDescriptor(custGradeCodes,
				new String[] { "CUST_GRD" }, new String[] { "CUST_GRD_NAME" },
				new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));

		dataSet
				.setColumns(new Column[] { exCustTypeCol, exCustTypeDescCol,
						exCustFamCol, exCustFamDescCol, custGradeCol,
						custGradeDescCol });

		// The dataset is opened only after every column has been defined.
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("EX_CUST_DEF"));

		// The list pane is 35 row heights wide and 18 tall. For example, an 18-pixel row gives a
		// 630 by 324 pixel pane.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 35, listTable.getRowHeight() * 18));
	}

	protected Object prepareData() throws Exception {
		this.entityClass = ExternalCustomerDefinition.class;

		// The key is EX_CUST_TYPE only.
		this.keyColumns = new String[] { "EX_CUST_TYPE" };

		// The array's runtime type is RecordSet[], which lets prepared cast the result back.
		Object[] result = new RecordSet[3];
		result[0] = SysCodeHelper.getRecordSet("EX_CUST_TYPE");
		result[1] = SysCodeHelper.getRecordSet("EX_CUST_FAM");
		result[2] = CustomerGradeHelper.getRecordSet();

		this.refreshWhenOpened = true;

		return result;
	}

	protected void prepared(Object result) throws Exception {
		// Slot order must match prepareData: 0 is EX_CUST_TYPE, 1 is EX_CUST_FAM and 2 is grades.
		RecordSet[] datas = (RecordSet[]) result;

		DataSetHelper.loadFromRecordSet(exCustTypeCodes, datas[0]);
		DataSetHelper.loadFromRecordSet(exCustFamCodes, datas[1]);
		DataSetHelper.loadFromRecordSet(custGradeCodes, datas[2]);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder flags = new VariantHolder();
		// The four checks share one flags holder and Global.UNKNOWN_ID; only the permission name
		// changes.
		canView = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_DEFINITION_VIEW", Global.UNKNOWN_ID, flags);
		canInsert = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_DEFINITION_ADD", Global.UNKNOWN_ID, flags);
		canModify = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_DEFINITION_MODIFY", Global.UNKNOWN_ID, flags);
		canDelete = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_DEFINITION_DELETE", Global.UNKNOWN_ID, flags);
	}

	protected void validateData(ReadWriteRow assistRow, ReadRow modifiedRow)
			throws Exception {
		// Each value is trimmed, so empty or space-only values fail. The checks run in order, so
		// the first missing column is the one reported against listTable. The grade is not
		// required.
		if (assistRow.getString("EX_CUST_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow.getColumn("EX_CUST_TYPE"),
					this.listTable);
		}

		if (assistRow.getString("EX_CUST_TYPE_DESC").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow
					.getColumn("EX_CUST_TYPE_DESC"), this.listTable);
		}

		if (assistRow.getString("EX_CUST_FAM_DESC").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow
					.getColumn("EX_CUST_FAM_DESC"), this.listTable);
		}
	}
}

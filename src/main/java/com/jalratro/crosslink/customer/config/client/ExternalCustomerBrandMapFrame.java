/*
 * Defines a grid editor for EX_CUST_BM records, which map an external customer type to a brand and
 * a customer grade. Each stored id column has a description column whose picklist is fed by one of
 * three lookup datasets. prepareData fetches the external customer type codes, the brands and the
 * customer grades. prepared loads them into those datasets in matching slot order. Permission
 * flags come from four named checks, and validateData requires the external customer type and its
 * description.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.config.intf.ExternalCustomerBrandMap;
import com.jalratro.crosslink.product.config.client.BrandHelper;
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

public class ExternalCustomerBrandMapFrame extends SingleDataSetFrame {
	/**
	 * Lookup rows for customer grades, brands and external customer types. They stay empty until
	 * prepared fills them.
	 */
	private StorageDataSet custGradeCodes;
	private StorageDataSet exCustTypeCodes;
	private StorageDataSet brandCodes;

	public ExternalCustomerBrandMapFrame() {
		// A failure here is only printed. The frame is still packed, possibly with an incomplete
		// column set.
		try {
			this.initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		advancedFilterModeEnabled = false;

		pack();
	}

	private void initColumns() throws Exception {
		// These datasets are created before the picklists below reference them.
		exCustTypeCodes = new StorageDataSet();
		brandCodes = new StorageDataSet();
		custGradeCodes = new StorageDataSet();

		Column exCustTypeCol = new Column();
		exCustTypeCol.setVisible(0);
		exCustTypeCol.setModel("EX_CUST_BM.EX_CUST_TYPE");

		Column exCustTypeDescCol = new Column();
		exCustTypeDescCol.setPickList(new PickListDescriptor(exCustTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EX_CUST_TYPE" }, "DESCRIPTION", true));
		exCustTypeDescCol.setModel("SYS_CODE_DESC.EX_CUST_TYPE_DESC");

		Column brandIdCol = new Column();
		brandIdCol.setVisible(0);
		brandIdCol.setModel("EX_CUST_BM.BRAND_ID");

		Column brandDescCol = new Column();
		brandDescCol.setHeaderForeground(SystemColor.activeCaption);
		// Unlike the sys code lists, this list matches on BRAND_ID and shows BRAND_NAME. Choosing
		// a brand copies its BRAND_ID into the id column above.
		brandDescCol.setPickList(new PickListDescriptor(brandCodes,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandDescCol.setModel("BRAND.BRAND_NAME");
		// Setting the name gives validation and picklist code a fixed column name, BRAND_NAME,
		// independent of the model path.
		brandDescCol.setColumnName("BRAND_NAME");

		Column custGradeCol = new Column();
		custGradeCol.setModel("EX_CUST_BM.CUST_GRD");
		custGradeCol.setVisible(0);

		Column custGradeDescCol = new Column();
		custGradeDescCol.setModel("CUST_GRD.CUST_GRD_NAME");
		// Renamed to CUST_GRD_DESC so the name differs from the CUST_GRD_NAME column it looks up.
		custGradeDescCol.setColumnName("CUST_GRD_DESC");
		custGradeDescCol.setHeaderForeground(SystemColor.activeCaption);
		custGradeDescCol.setPickList(new PickListDescriptor(custGradeCodes,
				new String[] { "CUST_GRD" }, new String[] { "CUST_GRD_NAME" },
				new String[] { "CUST_GRD" }, "CUST_GRD_NAME", true));

		dataSet
				.setColumns(new Column[] { exCustTypeCol, exCustTypeDescCol,
						brandIdCol, brandDescCol, custGradeCol,
						custGradeDescCol });

		// The dataset is opened only after setColumns has defined every column.
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("EX_CUST_BM"));

		// The list pane is 35 row heights wide and 18 tall. For example, a 20-pixel row gives a
		// 700 by 360 pixel pane.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 35, listTable.getRowHeight() * 18));
	}

	protected Object prepareData() throws Exception {
		this.entityClass = ExternalCustomerBrandMap.class;

		// The key is EX_CUST_TYPE alone.
		this.keyColumns = new String[] { "EX_CUST_TYPE" };

		// The array's runtime type is RecordSet[], which is why the cast in prepared succeeds.
		Object[] result = new RecordSet[3];
		result[0] = SysCodeHelper.getRecordSet("EX_CUST_TYPE");
		// Brands and grades come from their own helpers; only slot 0 uses a sys code set.
		result[1] = BrandHelper.getRecordSet();
		result[2] = CustomerGradeHelper.getRecordSet();

		this.refreshWhenOpened = true;

		return result;
	}

	protected void prepared(Object result) throws Exception {
		// Slot order must match prepareData: 0 is external customer types, 1 is brands and 2 is
		// grades.
		RecordSet[] datas = (RecordSet[]) result;

		DataSetHelper.loadFromRecordSet(exCustTypeCodes, datas[0]);
		DataSetHelper.loadFromRecordSet(brandCodes, datas[1]);
		DataSetHelper.loadFromRecordSet(custGradeCodes, datas[2]);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder flags = new VariantHolder();
		// Each check passes null, Global.UNKNOWN_ID and the same flags holder, and differs only by
		// permission name.
		canView = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_BRAND_MAP_VIEW", Global.UNKNOWN_ID, flags);
		canInsert = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_BRAND_MAP_ADD", Global.UNKNOWN_ID, flags);
		canModify = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_BRAND_MAP_MODIFY", Global.UNKNOWN_ID, flags);
		canDelete = SysUserPaHelper.validate(null,
				"EXTERNAL_CUSTOMER_BRAND_MAP_DELETE", Global.UNKNOWN_ID, flags);
	}

	protected void validateData(ReadWriteRow assistRow, ReadRow modifiedRow)
			throws Exception {
		// Values are trimmed, so blank or space-only values fail. The hidden code is checked
		// before its description, so a missing code is reported first.
		if (assistRow.getString("EX_CUST_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow.getColumn("EX_CUST_TYPE"),
					this.listTable);
		}

		if (assistRow.getString("EX_CUST_TYPE_DESC").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow
					.getColumn("EX_CUST_TYPE_DESC"), this.listTable);
		}
	}
}

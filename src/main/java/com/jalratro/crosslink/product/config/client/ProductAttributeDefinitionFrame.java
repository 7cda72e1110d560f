/*
 * Presents product attribute definitions as an editable grid bound to PROD_ATTR_DEF model columns,
 * where four coded fields (data type, character case, value required, default source) are set by
 * picking from system code lists and stored as codes. prepareData fetches the four code lists as
 * one array and prepared loads them, by matching index, into the four code datasets that the pick
 * lists read from. checkPrivileges derives the view, insert, modify and delete flags from four
 * privilege codes. validateData rejects an edited row at the first required field that is blank or
 * null by throwing ColumnRequiredException for that column.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.intf.ProductAttributeDefinition;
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

public class ProductAttributeDefinitionFrame extends SingleDataSetFrame {

	/**
	 * Rows for the VAL_REQD pick list, filled in prepared from recordSets[0].
	 */
	private StorageDataSet booleanCodes;

	private StorageDataSet dataTypeCodes;

	private StorageDataSet attrDfltSrcCodes;

	private StorageDataSet charCaseCodes;

	/**
	 * A failure in initView is only printed, so the frame is still configured and packed even when
	 * its columns were not set up.
	 */
	public ProductAttributeDefinitionFrame() {
		try {
			initView();
		} catch (Exception e) {
			e.printStackTrace();
		}

		advancedFilterModeEnabled = false;
		pack();
	}

	private void initView() throws Exception {
		// The code datasets start empty and are handed to the pick list descriptors below; their
		// rows arrive later in prepared, so these same instances must be the ones that get loaded.
		booleanCodes = new StorageDataSet();
		dataTypeCodes = new StorageDataSet();
		attrDfltSrcCodes = new StorageDataSet();
		charCaseCodes = new StorageDataSet();

		Column columnAttrType = new Column();
		columnAttrType.setHeaderForeground(SystemColor.activeCaption);
		// The columns given the activeCaption header colour are exactly the fields validateData
		// requires, with coded fields marked through their description columns.
		columnAttrType.setModel("PROD_ATTR_DEF.ATTR_TYPE");

		Column columnLineNum = new Column();
		columnLineNum.setModel("PROD_ATTR_DEF.LINE_NUM");

		Column columnAttrName = new Column();
		columnAttrName.setHeaderForeground(SystemColor.activeCaption);
		columnAttrName.setModel("PROD_ATTR_DEF.ATTR_NAME");

		Column columnDataType = new Column();
		columnDataType.setModel("PROD_ATTR_DEF.DATA_TYPE");
		columnDataType.setVisible(0);

		Column columnDataTypeDesc = new Column();
		columnDataTypeDesc.setHeaderForeground(SystemColor.activeCaption);
		columnDataTypeDesc.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
		// Picking a row from dataTypeCodes shows its DESCRIPTION and copies its CODE into the
		// DATA_TYPE column, which is what validateData checks.
		columnDataTypeDesc.setPickList(new PickListDescriptor(dataTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DATA_TYPE" }, "DESCRIPTION", true));

		Column columnDataLen = new Column();
		columnDataLen.setHeaderForeground(SystemColor.activeCaption);
		columnDataLen.setModel("PROD_ATTR_DEF.DATA_LEN");

		Column columnDataDec = new Column();
		columnDataDec.setHeaderForeground(SystemColor.activeCaption);
		columnDataDec.setModel("PROD_ATTR_DEF.DATA_DEC");

		Column columnWidth = new Column();
		columnWidth.setHeaderForeground(SystemColor.activeCaption);
		columnWidth.setModel("PROD_ATTR_DEF.WIDTH");

		Column columnCharCase = new Column();
		columnCharCase.setModel("PROD_ATTR_DEF.CHAR_CASE");
		columnCharCase.setVisible(0);

		Column columnCharCaseDesc = new Column();
		columnCharCaseDesc.setHeaderForeground(SystemColor.activeCaption);
		columnCharCaseDesc.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
		// Same pattern as the data type pick list: CODE from charCaseCodes goes into CHAR_CASE.
		columnCharCaseDesc.setPickList(new PickListDescriptor(charCaseCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CHAR_CASE" }, "DESCRIPTION", true));

		Column columnValReqd = new Column();
		columnValReqd.setModel("PROD_ATTR_DEF.VAL_REQD");
		columnValReqd.setVisible(0);

		Column columnValReqdDesc = new Column();
		columnValReqdDesc.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
		columnValReqdDesc.setHeaderForeground(SystemColor.activeCaption);
		// VAL_REQD takes its code from the BOOLEAN code list.
		columnValReqdDesc.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "VAL_REQD" }, "DESCRIPTION", true));

		Column columnAttrDfltSrc = new Column();
		columnAttrDfltSrc.setModel("PROD_ATTR_DEF.ATTR_DFLT_SRC");
		columnAttrDfltSrc.setVisible(0);

		Column columnAttrDfltSrcDesc = new Column();
		columnAttrDfltSrcDesc.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
		columnAttrDfltSrcDesc.setPickList(new PickListDescriptor(
				attrDfltSrcCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ATTR_DFLT_SRC" },
				"DESCRIPTION", true));
		// Unlike the other three coded fields, default source is not required by validateData and
		// its description column gets no header colour.
		columnAttrDfltSrcDesc.setVisible(0);

		Column columnDfltFml = new Column();
		columnDfltFml.setModel("PROD_ATTR_DEF.DFLT_FML");
		columnDfltFml.setVisible(0);

		Column columnEdtFml = new Column();
		columnEdtFml.setModel("PROD_ATTR_DEF.EDT_FML");

		// The column order in this array is the grid's column order; columns must be set before
		// the dataset is opened.
		dataSet.setColumns(new Column[] { columnAttrType, columnLineNum,
				columnAttrName, columnDataType,
				columnDataTypeDesc, columnDataLen, columnDataDec, columnWidth,
				columnCharCase, columnCharCaseDesc, columnValReqd,
				columnValReqdDesc, columnAttrDfltSrc, columnAttrDfltSrcDesc,
				columnDfltFml, columnEdtFml });
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption(
				"PROD_ATTR_DEF"));

		// The list pane is sized in row heights, 35 wide by 18 tall; for example a row height of
		// 16 gives 560 by 288 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 35, listTable.getRowHeight() * 18));
	}

	protected Object prepareData() throws Exception {
		entityClass = ProductAttributeDefinition.class;

		// ATTR_TYPE is the only key column, and it is also the first field validateData insists
		// on.
		keyColumns = new String[] { "ATTR_TYPE" };

		// The index order is fixed: 0 BOOLEAN, 1 DATA_TYPE, 2 ATTR_DFLT_SRC, 3 CHAR_CASE; prepared
		// reads the same indexes, so a change here must be mirrored there.
		RecordSet[] data = new RecordSet[4];

		data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		data[1] = SysCodeHelper.getRecordSet("DATA_TYPE");
		data[2] = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
		data[3] = SysCodeHelper.getRecordSet("CHAR_CASE");

		refreshWhenOpened = true;
		return data;
	}

	protected void prepared(Object data) throws Exception {
		// Expects the four-element array built by prepareData.
		RecordSet[] recordSets = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(booleanCodes, recordSets[0]);
		DataSetHelper.loadFromRecordSet(dataTypeCodes, recordSets[1]);
		DataSetHelper.loadFromRecordSet(attrDfltSrcCodes, recordSets[2]);
		DataSetHelper.loadFromRecordSet(charCaseCodes, recordSets[3]);
	}

	protected void checkPrivileges() throws Exception {
		// One holder is shared by all four checks and its content is not read here.
		VariantHolder message = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "PRODUCT_ATTR_DEF_VIEW",
				Global.UNKNOWN_ID, message);
		canInsert = SysUserPaHelper.validate(null, "PRODUCT_ATTR_DEF_ADD",
				Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null, "PRODUCT_ATTR_DEF_MODIFY",
				Global.UNKNOWN_ID, message);
		canDelete = SysUserPaHelper.validate(null, "PRODUCT_ATTR_DEF_DELETE",
				Global.UNKNOWN_ID, message);
	}

	protected void validateData(ReadWriteRow editBuffer, ReadRow currentRow)
			throws Exception {
		// Text fields are trimmed first, so a value of only spaces counts as missing; checks run
		// in a fixed order, so only the first missing field is reported.
		if (editBuffer.getString("ATTR_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(editBuffer.getColumn("ATTR_TYPE"),
					listTable);
		}

		if (editBuffer.getString("ATTR_NAME").trim().length() == 0) {
			throw new ColumnRequiredException(editBuffer.getColumn("ATTR_NAME"),
					listTable);
		}

		if (editBuffer.getString("DATA_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(editBuffer.getColumn("DATA_TYPE"),
					listTable);
		}

		// Numeric fields are tested only for null, so zero is accepted, for example DATA_DEC of 0
		// for a whole number.
		if (editBuffer.isNull("DATA_LEN")) {
			throw new ColumnRequiredException(editBuffer.getColumn("DATA_LEN"),
					listTable);
		}

		if (editBuffer.isNull("DATA_DEC")) {
			throw new ColumnRequiredException(editBuffer.getColumn("DATA_DEC"),
					listTable);
		}

		if (editBuffer.isNull("WIDTH")) {
			throw new ColumnRequiredException(editBuffer.getColumn("WIDTH"),
					listTable);
		}

		// CHAR_CASE and VAL_REQD are normally filled by their pick lists, so a blank here means no
		// option was chosen.
		if (editBuffer.getString("CHAR_CASE").trim().length() == 0) {
			throw new ColumnRequiredException(editBuffer
					.getColumn("CHAR_CASE"), listTable);
		}

		if (editBuffer.getString("VAL_REQD").trim().length() == 0) {
			throw new ColumnRequiredException(editBuffer.getColumn("VAL_REQD"),
					listTable);
		}
	}

}

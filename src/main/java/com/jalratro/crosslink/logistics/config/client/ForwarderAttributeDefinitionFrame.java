/*
 * Grid frame for editing forwarder attribute definitions. Each coded field (data type, character
 * case, value required, default source) has a hidden code column plus a visible description
 * column. The description column's pick list is fed from a system code set. prepareData fetches
 * the four code sets, and prepared copies them into local data sets that the pick lists were bound
 * to when the columns were built. validateData refuses rows that lack the required fields.
 */
package com.jalratro.crosslink.logistics.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.config.intf.ForwarderAttributeDefinition;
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

public class ForwarderAttributeDefinitionFrame extends SingleDataSetFrame {
	/**
	 * These four lookup data sets are created empty in initColumns and filled later in prepared.
	 * The pick lists keep references to them, so they must exist before the columns are defined.
	 */
	private StorageDataSet valReqdSet;
	private StorageDataSet dataTypeSet;
	private StorageDataSet attrDfltSrcSet;
	private StorageDataSet charCaseSet;

	public ForwarderAttributeDefinitionFrame() {
		try {
			// A failure here is only printed, and the frame is still packed and shown.
			initColumns();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.advancedFilterModeEnabled = false;
		pack();
	}
	
	private void initColumns() throws Exception{
		valReqdSet = new StorageDataSet();
		dataTypeSet = new StorageDataSet();
		attrDfltSrcSet = new StorageDataSet();
		charCaseSet = new StorageDataSet();
		
		Column column0 = new Column();
		column0.setHeaderForeground(SystemColor.activeCaption);
		column0.setModel("FWDR_ATTR_DEF.ATTR_TYPE");

		Column column1 = new Column();
		column1.setModel("FWDR_ATTR_DEF.LINE_NUM");

		Column column2 = new Column();
		column2.setHeaderForeground(SystemColor.activeCaption);
		column2.setModel("FWDR_ATTR_DEF.ATTR_NAME");

		Column column3 = new Column();
		column3.setModel("FWDR_ATTR_DEF.DATA_TYPE");
		column3.setVisible(0);
		
		
		Column column30 = new Column();
		column30.setHeaderForeground(SystemColor.activeCaption);
		column30.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
		// The user picks a DESCRIPTION from dataTypeSet, and its CODE is written into the hidden
		// DATA_TYPE column. The final true limits entries to values in the list.
		column30.setPickList(new PickListDescriptor(dataTypeSet,new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DATA_TYPE" },
				"DESCRIPTION", true));
		
		Column column4 = new Column();
		column4.setHeaderForeground(SystemColor.activeCaption);
		column4.setModel("FWDR_ATTR_DEF.DATA_LEN");
		
		Column column5 = new Column();
		column5.setHeaderForeground(SystemColor.activeCaption);
		column5.setModel("FWDR_ATTR_DEF.DATA_DEC");
		
		Column column6 = new Column();
		column6.setHeaderForeground(SystemColor.activeCaption);
		column6.setModel("FWDR_ATTR_DEF.WIDTH");
		
		Column column7 = new Column();
		column7.setModel("FWDR_ATTR_DEF.CHAR_CASE");
		column7.setVisible(0);
		
		Column column70 = new Column();
		column70.setHeaderForeground(SystemColor.activeCaption);
		column70.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
		// Works like the data type list but fills CHAR_CASE from charCaseSet.
		column70.setPickList(new PickListDescriptor(charCaseSet,new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "CHAR_CASE" },
				"DESCRIPTION", true));
		
		
		Column column8 = new Column();
		column8.setModel("FWDR_ATTR_DEF.VAL_REQD");
		column8.setVisible(0);
		
		Column column80 = new Column();
		column80.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
		column80.setHeaderForeground(SystemColor.activeCaption);
		// VAL_REQD draws from valReqdSet, which prepared fills from the BOOLEAN code set.
		column80.setPickList(new PickListDescriptor(valReqdSet,new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "VAL_REQD" },
				"DESCRIPTION", true));
		
		Column column9 = new Column();
		column9.setModel("FWDR_ATTR_DEF.ATTR_DFLT_SRC");
		column9.setVisible(0);
		
		Column column90 = new Column();
		column90.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
		// The default source description is hidden too, so ATTR_DFLT_SRC and DFLT_FML cannot be
		// edited in this grid. EDT_FML stays visible.
		column90.setPickList(new PickListDescriptor(attrDfltSrcSet,new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ATTR_DFLT_SRC" },
				"DESCRIPTION", true));
		column90.setVisible(0);
		
		Column column10 = new Column();
		column10.setModel("FWDR_ATTR_DEF.DFLT_FML");
		column10.setVisible(0);
		
		Column column11 = new Column();
		column11.setModel("FWDR_ATTR_DEF.EDT_FML");

		// This array gives the display order. Each hidden code column comes just before its
		// description column.
		dataSet
				.setColumns(new Column[] { column0, column1, column2, column3, column30, column4,
				 column5, column6, column7, column70, column8, column80, column9, column90, column10, column11});
		dataSet.open();
		setTitle(DataModel.getDefault().getCaption("FWDR_ATTR_DEF"));

		// Sizes the pane to 35 row heights wide and 18 high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
				listTable.getRowHeight() * 18));
	}

	protected Object prepareData() throws Exception {
		this.entityClass = ForwarderAttributeDefinition.class;
		// Rows are identified by ATTR_TYPE alone; LINE_NUM is not part of the key.
		this.keyColumns = new String[] { "ATTR_TYPE" };
		// The index order is a contract with prepared: 0 is BOOLEAN for valReqdSet, 1 is
		// DATA_TYPE, 2 is ATTR_DFLT_SRC and 3 is CHAR_CASE. This differs from the order the fields
		// are declared in, so both methods must change together.
		RecordSet[] rs = new RecordSet[4];
		rs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		rs[1] = SysCodeHelper.getRecordSet("DATA_TYPE");
		rs[2] = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
		rs[3] = SysCodeHelper.getRecordSet("CHAR_CASE");
		this.refreshWhenOpened=true;
		return rs;
	}

	protected void prepared(Object data) throws Exception {
		// Expects the four-element array built in prepareData, in the same index order.
		RecordSet[] records = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(valReqdSet, records[0]);
		DataSetHelper.loadFromRecordSet(dataTypeSet, records[1]);
		DataSetHelper.loadFromRecordSet(attrDfltSrcSet, records[2]);
		DataSetHelper.loadFromRecordSet(charCaseSet, records[3]);
		
	}
	
	protected void checkPrivileges() throws Exception {
		VariantHolder erroeMsg = new VariantHolder();

		// Each right is checked separately, and the shared message holder is not read afterwards.
		this.canView = (SysUserPaHelper
				.validate(null, "FORWARDER_ATTR_DEF_VIEW", Global.UNKNOWN_ID,
						erroeMsg));
		this.canInsert = (SysUserPaHelper
				.validate(null, "FORWARDER_ATTR_DEF_ADD", Global.UNKNOWN_ID,
						erroeMsg));
		this.canModify = (SysUserPaHelper
				.validate(null, "FORWARDER_ATTR_DEF_MODIFY", Global.UNKNOWN_ID,
						erroeMsg));
		this.canDelete = (SysUserPaHelper
				.validate(null, "FORWARDER_ATTR_DEF_DELETE", Global.UNKNOWN_ID,
						erroeMsg));
	}

	protected void validateData(ReadWriteRow data, ReadRow originData)
			throws Exception {
		// Trimmed checks cover the text and code columns; the code columns are filled only through
		// their pick lists. Checks stop at the first missing column, so one error is raised per
		// attempt.
		if (data.getString("ATTR_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(data.getColumn("ATTR_TYPE"),
					this.listTable);
		}
		if (data.getString("ATTR_NAME").trim().length() == 0) {
			throw new ColumnRequiredException(data.getColumn("ATTR_NAME"),
					this.listTable);
		}
		if (data.getString("DATA_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(data.getColumn("DATA_TYPE"),
					this.listTable);
		}
		// Numeric columns are checked only for null, so zero is accepted for length, decimals and
		// width.
		if (data.isNull("DATA_LEN")) {
			throw new ColumnRequiredException(data.getColumn("DATA_LEN"),
					this.listTable);
		}
		if (data.isNull("DATA_DEC")) {
			throw new ColumnRequiredException(data.getColumn("DATA_DEC"),
					this.listTable);
		}
		if (data.isNull("WIDTH")) {
			throw new ColumnRequiredException(data.getColumn("WIDTH"),
					this.listTable);
		}
		if (data.getString("CHAR_CASE").trim().length() == 0) {
			throw new ColumnRequiredException(data.getColumn("CHAR_CASE"),
					this.listTable);
		}
		// ATTR_DFLT_SRC, LINE_NUM and both formulas are not required.
		if (data.getString("VAL_REQD").trim().length() == 0) {
			throw new ColumnRequiredException(data.getColumn("VAL_REQD"),
					this.listTable);
		}
	}
}

/*
 * Maintenance screen for IRC_TYPE records, built on the single-dataset frame base. The constructor
 * builds the grid columns. prepareData sets the entity metadata and fetches two system-code sets,
 * which prepared loads into booleanCodes and roleCodes to back the pick lists. The
 * product-category column works through a chooser dialog and a change listener that share
 * productCategoryRecord, so a row picked in the dialog is not fetched again. validateData rejects
 * rows missing required flags and defaults ACTIVE before saving.
 */
package com.jalratro.crosslink.internalbusiness.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.config.intf.IrcType;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class IrcTypeFrame extends SingleDataSetFrame {
	/**
	 * Pick-list source for almost every flag column, filled from the BOOLEAN system codes in
	 * prepared.
	 */
	private StorageDataSet booleanCodes;
	/**
	 * Pick-list source only for the DR_DIFF_JGD column, filled from the DR_ROLE system codes.
	 */
	private StorageDataSet roleCodes;
	/**
	 * Carries the record chosen in the custom editor over to the change listener so it need not be
	 * looked up again; the listener resets it to null after each non-empty change.
	 */
	private Record productCategoryRecord = null;

	private class DataSetProdCatIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the product category chooser modally over this frame and returns only the chosen
		 * PROD_CAT_ID; the name is filled later by the change listener from the cached record.
		 * When select returns null, returns null and leaves the cache untouched.
		 */
		public Variant customEdit(DataSet p0, Column p1) {
			RecordSet ps = new ProductCategoryFrame().select(
					IrcTypeFrame.this, false, false);

			if (ps != null) {
				productCategoryRecord = ps.getRecord(0);

				Variant v = new Variant(16);

				v.setString(ps.getRecord(0).getField("PROD_CAT_ID")
						.getString());

				return v;
			} else {
				return null;
			}
		}
	}

	private class DataSetProdCatIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newval)
				throws Exception {
			// An empty ID clears only PROD_CAT_NAME; the ID column keeps the empty value as
			// entered.
			if (newval.getString().toString().length() == 0) {
				ds.setAssignedNull("PROD_CAT_NAME");
			} else {
				// The cached record is reused only when its ID equals the new value exactly. A
				// typed ID, or one different from the last chooser pick, goes through
				// ProductCategoryHelper.get instead.
				if (productCategoryRecord == null
						|| !productCategoryRecord.getField("PROD_CAT_ID")
								.getString().equals(newval.getString())) {
					productCategoryRecord = ProductCategoryHelper.get(newval
							.getString());
				}

				// Writes the ID back from the record itself, so the stored value is the record's
				// own PROD_CAT_ID rather than the raw input.
				ds.setString("PROD_CAT_ID",
						productCategoryRecord.getField("PROD_CAT_ID")
								.getString());
				ds.setString("PROD_CAT_NAME",
						productCategoryRecord.getField("PROD_CAT_NAME")
								.getString());
				// Clearing the cache makes the next typed value trigger a fresh lookup instead of
				// reusing a stale pick.
				productCategoryRecord = null;
			}
		}
	}

	public IrcTypeFrame() {
		super();

		try {
			// A failure while building columns is only printed; the frame is still configured and
			// packed, possibly with an incomplete grid.
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		advancedFilterModeEnabled = false;
		// Packing runs after initColumns so that the list pane's preferred size is taken into
		// account.
		pack();
	}

	/**
	 * IRC_TYPE serves as both the key and the unique column. The returned array holds BOOLEAN at
	 * index 0 and DR_ROLE at index 1, and prepared relies on that order.
	 */
	protected Object prepareData() throws Exception {
		entityClass = IrcType.class;
		keyColumns = new String[] { "IRC_TYPE" };
		uniqueColumns = new String[] { "IRC_TYPE" };
		refreshWhenOpened = true;

		return new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("DR_ROLE") };
	}

	protected void prepared(Object po) {
		// Casts its argument to the array built by prepareData; swapping the order there would put
		// role codes behind the boolean pick lists.
		DataSetHelper.loadFromRecordSet(booleanCodes,
				((RecordSet[]) po)[0]);
		DataSetHelper.loadFromRecordSet(roleCodes,
				((RecordSet[]) po)[1]);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder vhv = new VariantHolder();

		// Each permission is checked globally (UNKNOWN_ID, no extra context) by its own call, and
		// all four calls pass the same holder.
		canView = SysUserPaHelper.validate(null, "IRC_TYPE_VIEW",
				Global.UNKNOWN_ID, vhv);
		canInsert = SysUserPaHelper.validate(null, "IRC_TYPE_ADD",
				Global.UNKNOWN_ID, vhv);
		canModify = SysUserPaHelper.validate(null, "IRC_TYPE_MODIFY",
				Global.UNKNOWN_ID, vhv);
		canDelete = SysUserPaHelper.validate(null, "IRC_TYPE_DELETE",
				Global.UNKNOWN_ID, vhv);
	}

	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// Checks run in this order, and the first empty column throws, so the user is shown one
		// missing column at a time. DR_DIFF_JGD, FIXED_UNIT_PRICE, SPL_ENABLED, their ALT columns,
		// EXBL_RATE and PROD_CAT_ID are not checked and may be saved empty.
		if (row.getString("IRC_TYPE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IRC_TYPE"),
					listTable);
		}

		if (row.getString("DESCRIPTION").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
					listTable);
		}

		if (row.getString("DELIV_WAREH_REQD").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("DELIV_WAREH_REQD"),
					listTable);
		}

		if (row.getString("RCV_WAREH_REQD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_REQD"),
					listTable);
		}

		if (row.getString("MULTI_IMPL").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("MULTI_IMPL"),
					listTable);
		}

		if (row.getString("MULTI_IMPL_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("MULTI_IMPL_ALT"),
					listTable);
		}
		
		if(row.getString("IBC_REQD").length() == 0){
			throw new ColumnRequiredException(row.getColumn("IBC_REQD"),
					listTable);
		}
		
		if(row.getString("BXI_ENABLED").length() == 0){
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
					listTable);
		}		
		
		if(row.getString("BXI_ENABLED_ALT").length() == 0){
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT"),
					listTable);
		}		

		

		// An empty ACTIVE is not rejected; it is set to "T" on the row being saved.
		if (row.getString("ACTIVE").length() == 0) {
			row.setString("ACTIVE", "T");
		}
	}

	/**
	 * Most flags are built as a pair: a hidden IRC_TYPE code column plus a visible SYS_CODE_DESC
	 * description column. The description column's pick list looks up DESCRIPTION in a code set
	 * and writes the matching CODE into the hidden column.
	 */
	private void initColumns() throws Exception {
		// Both code sets start empty here and are only filled in prepared, so the pick lists are
		// wired up before their data exists.
		booleanCodes = new StorageDataSet();
		roleCodes = new StorageDataSet();

		Column msCol1 = new Column();
		msCol1.setHeaderForeground(SystemColor.activeCaption);
		msCol1.setModel("IRC_TYPE.IRC_TYPE");

		Column msCol2 = new Column();
		msCol2.setModel("IRC_TYPE.DESCRIPTION");

		Column msCol3f1 = new Column();
		msCol3f1.setVisible(0);
		msCol3f1.setModel("IRC_TYPE.DELIV_WAREH_REQD");

		Column msCol3f2 = new Column();
		// Shows DESCRIPTION from booleanCodes; choosing an entry copies that row's CODE into
		// DELIV_WAREH_REQD.
		msCol3f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DELIV_WAREH_REQD" }, "DESCRIPTION", true));
		msCol3f2.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
		msCol3f2.setHeaderForeground(SystemColor.activeCaption);

		Column msCol4f1 = new Column();
		msCol4f1.setVisible(0);
		msCol4f1.setModel("IRC_TYPE.RCV_WAREH_REQD");

		Column msCol4f2 = new Column();
		msCol4f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RCV_WAREH_REQD" }, "DESCRIPTION", true));
		msCol4f2.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
		msCol4f2.setHeaderForeground(SystemColor.activeCaption);

		Column msCol5f1 = new Column();
		msCol5f1.setVisible(0);
		msCol5f1.setModel("IRC_TYPE.MULTI_IMPL");

		Column msCol5f2 = new Column();
		msCol5f2.setHeaderForeground(SystemColor.activeCaption);
		msCol5f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MULTI_IMPL" }, "DESCRIPTION", true));
		msCol5f2.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");

		Column msCol6f1 = new Column();
		msCol6f1.setVisible(0);
		msCol6f1.setModel("IRC_TYPE.MULTI_IMPL_ALT");

		Column msCol6f2 = new Column();
		msCol6f2.setHeaderForeground(SystemColor.activeCaption);
		msCol6f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MULTI_IMPL_ALT" }, "DESCRIPTION", true));
		msCol6f2.setModel("SYS_CODE_DESC.MULTI_IMPL_ALT_DESC");

		Column msCol7f1 = new Column();
		msCol7f1.setVisible(0);
		msCol7f1.setModel("IRC_TYPE.DR_DIFF_JGD");

		Column msCol7f2 = new Column();
		msCol7f2.setHeaderForeground(SystemColor.activeCaption);
		// Unlike the other flags, this pick list reads roleCodes; its ALT counterpart below still
		// uses booleanCodes.
		msCol7f2.setPickList(new PickListDescriptor(roleCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DR_DIFF_JGD" }, "DESCRIPTION", true));
		msCol7f2.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

		Column msCol8f1 = new Column();
		msCol8f1.setVisible(0);
		msCol8f1.setModel("IRC_TYPE.DR_DIFF_JGD_ALT");

		Column msCol8f2 = new Column();
		msCol8f2.setHeaderForeground(SystemColor.activeCaption);
		msCol8f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DR_DIFF_JGD_ALT" }, "DESCRIPTION", true));
		msCol8f2.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");

		Column msCol9f1 = new Column();
		msCol9f1.setVisible(0);
		msCol9f1.setModel("IRC_TYPE.FIXED_UNIT_PRICE");

		Column msCol9f2 = new Column();
		msCol9f2.setHeaderForeground(SystemColor.activeCaption);
		msCol9f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "FIXED_UNIT_PRICE" }, "DESCRIPTION", true));
		msCol9f2.setModel("SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC");

		Column msCol10f1 = new Column();
		msCol10f1.setVisible(0);
		msCol10f1.setModel("IRC_TYPE.SPL_ENABLED");

		Column msCol10f2 = new Column();
		msCol10f2.setHeaderForeground(SystemColor.activeCaption);
		msCol10f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SPL_ENABLED" }, "DESCRIPTION", true));
		msCol10f2.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");

		Column msCol11f1 = new Column();
		msCol11f1.setVisible(0);
		msCol11f1.setModel("IRC_TYPE.SPL_ENABLED_ALT");

		Column msCol11f2 = new Column();
		msCol11f2.setHeaderForeground(SystemColor.activeCaption);
		msCol11f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SPL_ENABLED_ALT" }, "DESCRIPTION", true));
		msCol11f2.setModel("SYS_CODE_DESC.SPL_ENABLED_ALT_DESC");

		Column msCol12 = new Column();
		// EXBL_RATE is a plain editable column with no pick list or hidden code pair.
		msCol12.setModel("IRC_TYPE.EXBL_RATE");
		
		Column msCol13f1 = new Column();
		msCol13f1.setVisible(0);
		msCol13f1.setModel("IRC_TYPE.IBC_REQD");
		
		Column msCol13f2 = new Column();
		msCol13f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IBC_REQD" }, "DESCRIPTION", true));
		msCol13f2.setModel("SYS_CODE_DESC.IBC_REQD_DESC");
		msCol13f2.setHeaderForeground(SystemColor.activeCaption);
		
		Column msCol14f1 = new Column();
		msCol14f1.setVisible(0);
		msCol14f1.setModel("IRC_TYPE.BXI_ENABLED");
		
		Column msCol14f2 = new Column();
		msCol14f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
		msCol14f2.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		msCol14f2.setHeaderForeground(SystemColor.activeCaption);
		
		Column msCol15f1 = new Column();
		msCol15f1.setVisible(0);
		msCol15f1.setModel("IRC_TYPE.BXI_ENABLED_ALT");
		
		Column msCol15f2 = new Column();
		msCol15f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED_ALT" }, "DESCRIPTION", true));
		msCol15f2.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
		msCol15f2.setHeaderForeground(SystemColor.activeCaption);
		
		
		
		Column msCol16f1 = new Column();
		// The ID can be set through the chooser (custom editor) or by typing; either way the
		// change listener validates it and fills PROD_CAT_NAME.
		msCol16f1.setCustomEditable(true);
		msCol16f1.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		msCol16f1.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		msCol16f1.setModel("IRC_TYPE.PROD_CAT_ID");

		Column msCol16f2 = new Column();
		// Read-only, because its value comes only from the change listener.
		msCol16f2.setEditable(false);
		msCol16f2.setModel("PROD_CAT.PROD_CAT_NAME");

		Column msCol17f1 = new Column();
		msCol17f1.setModel("IRC_TYPE.ACTIVE");
		msCol17f1.setVisible(0);

		Column msCol17f2 = new Column();
		// Narrow width, set only for the ACTIVE description column.
		msCol17f2.setWidth(4);
		msCol17f2.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACTIVE" }, "DESCRIPTION", true));
		msCol17f2.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		msCol17f2.setHeaderForeground(SystemColor.activeCaption);

		// Array order sets the column order in the grid. The IBC_REQD pair is shown right after
		// RCV_WAREH_REQD although it is declared later, and each hidden code column precedes its
		// description.
		dataSet.setColumns(new Column[] { msCol1, msCol2, msCol3f1, msCol3f2,
				msCol4f1, msCol4f2, msCol13f1, msCol13f2, msCol5f1, msCol5f2,
				msCol6f1, msCol6f2, msCol7f1, msCol7f2, msCol8f1, msCol8f2,
				msCol9f1, msCol9f2, msCol10f1, msCol10f2, msCol11f1, msCol11f2,
				msCol12,msCol14f1, msCol14f2, msCol15f1, msCol15f2, msCol16f1, msCol16f2, msCol17f1, msCol17f2 });

		// Preferred size is 30 row heights wide by 15 tall; for example, a row height of 16 gives
		// 480 by 240 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 30, listTable.getRowHeight() * 15));

		// The title comes from the data model's caption for IRC_TYPE, not from a literal.
		setTitle(DataModel.getDefault().getCaption("IRC_TYPE"));
	}
}

/*
 * Edits the brand table in a single list frame. Each column is bound to a model field, and hidden
 * id columns sit behind visible code or name columns. prepareData supplies the entity settings and
 * loads two record sets, the brand list and the BRAND_STATUS codes. prepared then loads these into
 * the data sets behind the main-brand and status pick lists. Hold-unit and manager codes are
 * chosen either through a dialog (custom edit) or by typing. A change listener resolves the code,
 * fills the hidden id and the name, and reuses a record the dialog has already cached. Privilege
 * checks, required-field validation and condition pickers complete the frame's hooks.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.product.config.intf.Brand;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class BrandFrame extends SingleDataSetFrame {
	/**
	 * Source for the main-brand pick list, holding all brands plus one blank row.
	 */
	private StorageDataSet brandDataSet;
	/**
	 * Source for the status pick list: CODE and DESCRIPTION rows for BRAND_STATUS.
	 */
	private StorageDataSet statusDataSet;
	/**
	 * Record picked in the hold-unit dialog and kept until the change listener uses it, which
	 * saves a second lookup for the same code.
	 */
	private Record holdUnitRecord;
	/**
	 * Record picked in the manager dialog, shared with its change listener in the same way.
	 */
	private Record manRecord;

	public BrandFrame() {
		super();
		// A column setup error is only printed; the frame is still packed and shown.
		try {
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	private void initColumns() throws Exception {
		brandDataSet = new StorageDataSet();
		statusDataSet = new StorageDataSet();
		Column brandIdColumn = new Column();
		brandIdColumn.setHeaderForeground(SystemColor.activeCaption);
		brandIdColumn.setModel("BRAND.BRAND_ID");
		Column brandNameColumn = new Column();
		brandNameColumn.setHeaderForeground(SystemColor.activeCaption);
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		Column descColumn = new Column();
		descColumn.setModel("BRAND.DESCRIPTION");
		Column logoColumn = new Column();
		logoColumn.setModel("BRAND.LOGO");
		Column mainBrandIdColumn = new Column();
		mainBrandIdColumn.setModel("BRAND.MAIN_BRAND_ID");
		mainBrandIdColumn.setVisible(0);
		Column mainBrandNameColumn = new Column();
		// Picking a BRAND_NAME from brandDataSet copies that row's BRAND_ID into this row's
		// MAIN_BRAND_ID.
		mainBrandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" },
				new String[] { "BRAND_NAME" }, new String[] { "MAIN_BRAND_ID" }, "BRAND_NAME", true));
		mainBrandNameColumn.setModel("MAIN_BRAND.MAIN_BRAND_NAME");
		Column seqCodeColumn = new Column();
		seqCodeColumn.setModel("BRAND.SEQ_NUM");
		Column brandStatusColumn = new Column();
		brandStatusColumn.setModel("BRAND.BRAND_STATUS");
		brandStatusColumn.setVisible(0);
		Column brandStatusDescColumn = new Column();
		// Picking a DESCRIPTION copies the matching CODE into BRAND_STATUS.
		brandStatusDescColumn.setPickList(new PickListDescriptor(statusDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "BRAND_STATUS" }, "DESCRIPTION", true));
		brandStatusDescColumn.setModel("SYS_CODE_DESC.BRAND_STATUS_DESC");
		Column orpIdColumn = new Column();
		orpIdColumn.setVisible(0);
		orpIdColumn.setModel("BRAND.OPR_ID");
		Column orpCodeColumn = new Column();
		orpCodeColumn.setModel("OPR.OPR_CODE");
		orpCodeColumn.setEditable(false);
		Column orpNameColumn = new Column();
		orpNameColumn.setModel("OPR.OPR_NAME");
		orpNameColumn.setEditable(false);
		Column updTimeColumn = new Column();
		updTimeColumn.setModel("BRAND.UPD_TIME");
		updTimeColumn.setEditable(false);

		// HoldUnit
		Column holdUnitIdColumn = new Column();
		holdUnitIdColumn.setVisible(0);
		holdUnitIdColumn.setModel("BRAND.HOLD_UNIT_ID");

		Column holdUnitCodeColumn = new Column();
		// Custom editing opens the unit dialog. The change listener also handles codes typed by
		// hand.
		holdUnitCodeColumn.setCustomEditable(true);
		holdUnitCodeColumn.addColumnChangeListener(new MasterDataSetHoldUnitCodeColumnChangeListener());
		holdUnitCodeColumn.addColumnCustomEditListener(new MasterDataSetHoldUnitCodeColumnCustomEditListener());
		holdUnitCodeColumn.setModel("HOLD_UNIT.HOLD_UNIT_CODE");

		Column holdUnitNameColumn = new Column();
		holdUnitNameColumn.setModel("HOLD_UNIT.HOLD_UNIT_NAME");
		holdUnitNameColumn.setEditable(false);

		// Man
		Column manIdColumn = new Column();
		manIdColumn.setVisible(0);
		manIdColumn.setModel("BRAND.MAN_ID");

		Column manCodeColumn = new Column();
		manCodeColumn.setCustomEditable(true);
		manCodeColumn.addColumnChangeListener(new MasterDataSetManCodeColumnChangeListener());
		manCodeColumn.addColumnCustomEditListener(new MasterDataSetManCodeColumnCustomEditListener());
		manCodeColumn.setModel("MAN.MAN_CODE");

		Column manNameColumn = new Column();
		manNameColumn.setModel("MAN.MAN_NAME");
		manNameColumn.setEditable(false);

		// The order of this array is the column order of the list.
		dataSet.setColumns(new Column[] { brandIdColumn, brandNameColumn, descColumn, logoColumn, mainBrandIdColumn,
				mainBrandNameColumn, holdUnitIdColumn, holdUnitCodeColumn, holdUnitNameColumn, manIdColumn, manCodeColumn,
				manNameColumn, seqCodeColumn, brandStatusColumn, brandStatusDescColumn, orpIdColumn, orpCodeColumn,
				orpNameColumn, updTimeColumn });
		this.setTitle(DataModel.getDefault().getCaption("BRAND"));
		// The list pane is sized from the table's row height, 30 rows wide by 15 rows high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
	}

	protected Object prepareData() {
		entityClass = Brand.class;
		keyColumns = new String[] { "BRAND_ID" };
		uniqueColumns = new String[] { "BRAND_ID" };
		// The order matters: prepared reads element 0 as brands and element 1 as status codes.
		return new RecordSet[] { BrandHelper.getRecordSet(), SysCodeHelper.getRecordSet("BRAND_STATUS") };
	}

	protected void prepared(Object prepared) {
		RecordSet[] rsArr = (RecordSet[]) prepared;
		DataSetHelper.loadFromRecordSet(brandDataSet, rsArr[0]);
		// A row with null id and name is inserted before the first brand so the main-brand pick
		// list offers an empty choice for clearing the link.
		brandDataSet.first();
		brandDataSet.insertRow(true);
		brandDataSet.setString("BRAND_ID", null);
		brandDataSet.setString("BRAND_NAME", null);
		brandDataSet.post();

		DataSetHelper.loadFromRecordSet(statusDataSet, rsArr[1]);

	}

	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		// All four rights are checked with a null first argument and Global.UNKNOWN_ID, and the
		// same holder is reused for each check.
		canView = SysUserPaHelper.validate(null, "BRAND_VIEW", Global.UNKNOWN_ID, holder);
		canInsert = SysUserPaHelper.validate(null, "BRAND_ADD", Global.UNKNOWN_ID, holder);
		canModify = SysUserPaHelper.validate(null, "BRAND_MODIFY", Global.UNKNOWN_ID, holder);
		canDelete = SysUserPaHelper.validate(null, "BRAND_DELETE", Global.UNKNOWN_ID, holder);
	}

	protected void validateData(ReadWriteRow row, ReadRow row2) throws Exception {
		// Brand id and name are required; the exception points at the offending column in
		// listTable.
		if (row.getString("BRAND_ID").length() == 0)
			throw new ColumnRequiredException(row.getColumn("BRAND_ID"), listTable);
		if (row.getString("BRAND_NAME").length() == 0)
			throw new ColumnRequiredException(row.getColumn("BRAND_NAME"), listTable);
		// A missing logo is stored as an empty byte array instead of null.
		if (row.isNull("LOGO"))
			row.setByteArray("LOGO", new byte[0], 0);
	}

	protected void prepareConditions() {
		// Adds dialog pickers to the OPR_CODE and HOLD_UNIT_CODE search conditions. Several
		// selected rows give a String[] of codes, and one row gives a single code.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_CODE", "HOLD_UNIT_CODE" },
				new ConditionValuePickable() {

					@Override
					public boolean pick(ConditionItem citm, VariantHolder<Object> valueHolder) {
						Object v = null;
						RecordSet rs;
						String fieldName = citm.name;
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						if (fieldName.equals("OPR_CODE")) {
							// The operator dialog is scoped to the current OWNER_ID taken from the
							// consumer environment.
							rs = SysOwnerPersonnelSelectDialog.select(BrandFrame.this, ownerId, "US", null, true, true);
							if (rs != null) {
								int rc = rs.recordCount();

								if (rc > 1) {
									String[] codes = new String[rc];
									for (int i = 0; i < rc; i++)
										codes[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
									v = codes;
								} else {
									v = rs.getRecord(0).getField("PRSNL_CODE").getString();
								}
							}
						} else if (fieldName.equals("HOLD_UNIT_CODE")) {
							rs = SysUnitSelectDialog.select(BrandFrame.this, null, false, false);
							if (rs != null) {
								int rc = rs.recordCount();

								if (rc > 1) {
									String[] codes = new String[rc];
									for (int i = 0; i < rc; i++)
										codes[i] = rs.getRecord(i).getField("UNIT_CODE").getString();

									v = codes;
								} else {
									v = rs.getRecord(0).getField("UNIT_CODE").getString();
								}
							}
						}
						// A cancelled dialog leaves the holder untouched and returns false.
						if (v != null)
							valueHolder.value = v;
						if (v != null)
							return true;
						return false;
					}
				});
	}

	/** 手持机构变动事件 **/
	private class MasterDataSetHoldUnitCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Clearing the code nulls the value and also clears HOLD_UNIT_ID and HOLD_UNIT_NAME.
		 */
		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("HOLD_UNIT_ID");
				dataSet.setAssignedNull("HOLD_UNIT_NAME");
			} else {
				// A lookup by code runs only when no dialog record is cached or the cached code
				// differs from the typed one. A failed lookup becomes DataAwareException 1004,
				// which rejects the edit.
				if (holdUnitRecord == null || !holdUnitRecord.getField("UNIT_CODE").getString().equals(variant.getString())) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder exceptionHolder = new VariantHolder();
					try {
						if (!SysUnitHelper.get(null, variant.toString(), null, true, BrandFrame.this, holder, exceptionHolder))
							throw new Exception((String) exceptionHolder.value);
						holdUnitRecord = ((RecordSet) holder.value).getRecord(0);
						// The value is replaced by the code as the lookup returned it.
						variant.setString(holdUnitRecord.getField("UNIT_CODE").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, null);
					}
				}
				dataSet.setBigDecimal("HOLD_UNIT_ID", holdUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("HOLD_UNIT_NAME", holdUnitRecord.getField("UNIT_NAME").getString());
				// The cache is cleared after use, so the next edit resolves its code again unless
				// a dialog fills it first.
				holdUnitRecord = null;
			}
		}
	}

	/** 手持机构自定义 **/
	private class MasterDataSetHoldUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			// Only the first selected unit is used. Its record is cached so the validate call that
			// follows finds a matching code and skips the lookup; a cancelled dialog returns null.
			if ((rs = SysUnitSelectDialog.select(BrandFrame.this, null, false, false)) != null) {
				Variant var = new Variant(Variant.STRING);
				holdUnitRecord = rs.getRecord(0);
				var.setString(holdUnitRecord.getField("UNIT_CODE").getString());
				return var;
			}
			return null;
		}
	}

	/** 经理变动事件 **/
	private class MasterDataSetManCodeColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant variant) {
			// Clearing the code nulls MAN_ID and MAN_NAME along with the value.
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("MAN_ID");
				dataSet.setAssignedNull("MAN_NAME");
			} else {
				// The lookup by PRSNL_CODE is skipped when the cached dialog record matches, and a
				// failure rejects the edit with code 1004.
				if (manRecord == null || !manRecord.getField("PRSNL_CODE").getString().equals(variant.getString())) {
					VariantHolder holder = new VariantHolder();
					holder.value = new TransientRecordSet();
					VariantHolder exceptionHolder = new VariantHolder();
					try {
						if (!SysPersonnelHelper.get(null, variant.toString(), null, true, BrandFrame.this, holder, exceptionHolder))
							throw new Exception((String) exceptionHolder.value);
						manRecord = ((RecordSet) holder.value).getRecord(0);
						variant.setString(manRecord.getField("PRSNL_CODE").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, null);
					}
				}
				// The manager's PRSNL_ID fills MAN_ID and FULL_NAME fills MAN_NAME, after which
				// the cache is cleared.
				dataSet.setBigDecimal("MAN_ID", manRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("MAN_NAME", manRecord.getField("FULL_NAME").getString());
				manRecord = null;
			}
		}
	}

	/** 经理自定义 **/
	private class MasterDataSetManCodeColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			// The dialog opens with type "US" and only the first returned person is used. Caching
			// the record lets the change listener skip its own lookup.
			if ((rs = SysPersonnelSelectDialog.select(BrandFrame.this, "US", null, false, true)) != null) {
				Variant var = new Variant(Variant.STRING);
				manRecord = rs.getRecord(0);
				var.setString(manRecord.getField("PRSNL_CODE").getString());
				return var;
			}
			return null;
		}
	}
}

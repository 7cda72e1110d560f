/*
 * Builds an editing frame for shop stock quantity control rows keyed by two shop and three product
 * property columns. The constructor creates the column definitions, and prepareData reads system
 * parameters and the product category record set. prepared then parses the field spec, adds lookup
 * columns beside the configured key columns, swaps the columns into the data set and applies the
 * global-control mode. The inner listeners keep minimum, best and maximum quantities ordered and
 * copy unit quantities into the effective MAX_QTY, MIN_QTY and BEST_QTY columns.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.retail.config.intf.ShopStockQuantityControl;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Shop Stock Quantity Control Frame
 * 
 */
@SuppressWarnings("serial")
public class ShopStockQuantityControlFrame extends SingleDataSetFrame {

	/**
	 * Sets the entity class and the five key columns and reads two system parameters into fields
	 * that prepared and the listeners use. Returns the array that prepared unpacks.
	 */
	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = ShopStockQuantityControl.class;
		this.keyColumns = new String[] { "SHOP_PROP_1",
				"SHOP_PROP_2", "PROD_PROP_1", "PROD_PROP_2", "PROD_PROP_3" };
		// Retail config system parameters: SHOP_STOCK_QUANTITY_CONTROL_FIELDS
		this.fieldSpec = SysParameterHelper.getValue("SHOP_STOCK_QUANTITY_CONTROL_FIELDS");
		// Retail config system parameters: GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED
		this.globalControlEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED"));
		// prepared reads element 0 as a RecordSet and loads it into categoryDataSet, so keep this
		// index in step if elements are added.
		return new Object[] { ProductCategoryHelper.getRecordSet() };
	}

	/**
	 * Expects the Object[] returned by prepareData. The steps are ordered: categories are loaded,
	 * the spec is parsed, pick list specs are registered, and then columns are configured before
	 * the data set is rebuilt.
	 */
	@Override
	protected void prepared(Object value) throws Exception {
		Object[] recordSets = (Object[]) value;
		DataSetHelper.loadFromRecordSet(this.categoryDataSet,
				((RecordSet) recordSets[0]));
            
		// The spec is a ';'-separated list of KEY=FIELD pairs. For example,
		// "SHOP_PROP_1=SHOP_TYPE;PROD_PROP_1=PROD_CAT_ID@4{$PROD_CAT$}" maps two key columns. An
		// empty or null spec leaves propValues empty, and every key then becomes a wildcard.
		if ((this.fieldSpec != null) && (this.fieldSpec.length() > 0)) {
			String[] aryString = this.fieldSpec.split(";");
			for (String spec1 : aryString) {
				// Only the text between the first and second '=' is kept, so "PROD_PROP_1=A=B"
				// stores A. Entries without a value or with an unknown key are skipped, and a
				// repeated key keeps its last value.
				String[] spec2 = spec1.split("=");
				// Keys match without regard to case but are stored under the upper-case name,
				// which is the name showStatus and the insert listener look up.
				if ((spec2.length >= 2) && (spec2[0].equalsIgnoreCase("SHOP_PROP_1"))) {
					this.propValues.put("SHOP_PROP_1", spec2[1]);
				}
				else if ((spec2.length >= 2)
                        && spec2[0].equalsIgnoreCase("SHOP_PROP_2")) {
					this.propValues.put("SHOP_PROP_2", spec2[1]);
				}
				else if ((spec2.length >= 2)
                        && spec2[0].equalsIgnoreCase("PROD_PROP_1")) {
					this.propValues.put("PROD_PROP_1", spec2[1]);
				}
				else if ((spec2.length >= 2)
                        && spec2[0].equalsIgnoreCase("PROD_PROP_2")) {
					this.propValues.put("PROD_PROP_2", spec2[1]);
				}
				else if ((spec2.length >= 2)
                        && spec2[0].equalsIgnoreCase("PROD_PROP_3")) {
					this.propValues.put("PROD_PROP_3", spec2[1]);
				}
			}
		}

		// Registers a system-code pick list for each listed field. configureColumn looks the
		// mapped field up in pickListSpecs, so these entries must exist before the loop below
		// calls it.
		String[] codeColumns = { "GENDER", "SUITE_PROP", 
				"MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE", 
				"UOM", "SEASON", "MKT_GRD", "MKT_SORT", "MKT_TYPE", "SALES_CHNL", 
				"PRC_LVL", "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", 
				"PROD_LINE", "STORY_LINE", "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN", 
				"UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN", 
				"PROD_STATUS", "SHOP_TYPE", "IS_CMS:BOOLEAN", 
				"SHOP_PROP", "SHOP_MODE", "SHOP_STL_MODE", "ACR_LVL", "SALES_LVL", 
				"UNIV_RENT_VAL:BOOLEAN", "UNIV_SP_FML:BOOLEAN", "VIP_ACPT:BOOLEAN", 
				"DEP_ACPT:BOOLEAN", "CT_DEP:BOOLEAN", "CC_ENABLED:BOOLEAN", "SV_ENABLED:BOOLEAN", 
				"SHOP_STATUS" };
		int i = 0;
		int j = codeColumns.length;
		while (i < j) {
			// "NAME" or "NAME:CODE_TYPE"; the code type defaults to the name
			String[] parts = codeColumns[i].split(":");
			String columnName = parts[0];
			// "IS_SAMPLE:BOOLEAN" gives column IS_SAMPLE with code type BOOLEAN, while "GENDER"
			// uses GENDER for both.
			String codeType = parts.length > 1 ? parts[1]
					: parts[0];

			// Spec layout: source marker, code type to load, pick column in the code data set, and
			// display column.
			this.pickListSpecs
					.put(columnName, new String[] { "SYS_CODE", codeType, "CODE",
                "DESCRIPTION" });

			i++;
		}
		
		// Each configured key column gets its lookup column. The raw spec string is also published
		// to the filter panel as a variable under the key column's name.
		for (Map.Entry<String, String> entry : this.propValues.entrySet()) {
			String key = entry.getKey();
			String propValue = entry.getValue();
			this.configureColumn(key, propValue);
			this.dataSetFilterPanel.getVariables().put(key, propValue);
		}
            
		// The data set is closed while its column set is replaced by columnList, which now holds
		// the lookup columns configureColumn inserted.
		this.dataSet.close();
		this.dataSet.setColumns(this.columnList
				.toArray(new Column[0]));
		this.dataSet.open();
            
		// The filter configuration key is the class name with '/' separators, then '#', then the
		// panel name. It is loaded after the columns are replaced, so the panel receives the data
		// set with its final columns.
		this.dataSetFilterPanel.loadConfig(this.dataSet, getClass().getName()
				.replace('.', '/')
				+ "#"
				+ this.dataSetFilterPanel.getName());
            
            
		// The Boolean is unboxed here, so prepareData must have set it. In global mode rows cannot
		// be added or deleted, and every column except the three UNIT_* ones, lookup columns
		// included, becomes read-only. Edits then reach MAX_QTY, MIN_QTY and BEST_QTY only through
		// the unit listeners' changed handlers.
		if (this.globalControlEnabled.booleanValue()) {
			newButton.setVisible(false);
			deleteButton.setVisible(false);

			for (Column column : this.dataSet.getColumns()) {
				if ((!column.getColumnName().equals("UNIT_MAX_QTY"))
						&& (!column.getColumnName().equals("UNIT_MIN_QTY"))
						&& (!column.getColumnName().equals("UNIT_BEST_QTY")))
					column.setEditable(false);
			}
		} else {
			newButton.setVisible(true);
			deleteButton.setVisible(true);
     	
			// The default and unit columns get visibility value 0, and the effective quantity
			// columns stay editable directly.
			int visible = 0;
			this.dataSet.getColumn("DFLT_MAX_QTY").setVisible(visible);
			this.dataSet.getColumn("UNIT_MAX_QTY").setVisible(visible);
			this.dataSet.getColumn("DFLT_MIN_QTY").setVisible(visible);
			this.dataSet.getColumn("UNIT_MIN_QTY").setVisible(visible);
			this.dataSet.getColumn("DFLT_BEST_QTY").setVisible(visible);
			this.dataSet.getColumn("UNIT_BEST_QTY").setVisible(visible);
		}
	}

	/**
	 * Each flag comes from its own privilege code, checked with a null first argument and
	 * Global.UNKNOWN_ID. One VariantHolder is passed to all four calls.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null,
				"SHOP_STOCK_QUANTITY_CONTROL_VIEW", Global.UNKNOWN_ID,
				holder);
		this.canInsert = SysUserPaHelper.validate(null,
				"SHOP_STOCK_QUANTITY_CONTROL_ADD", Global.UNKNOWN_ID,
				holder);
		this.canModify = SysUserPaHelper.validate(null,
                "SHOP_STOCK_QUANTITY_CONTROL_MODIFY", Global.UNKNOWN_ID,
				holder);
		this.canDelete = SysUserPaHelper.validate(null,
                "SHOP_STOCK_QUANTITY_CONTROL_DELETE", Global.UNKNOWN_ID,
				holder);
	}

	/**
	 * Runs on every status refresh, not once. After the base update, each key column with no entry
	 * in propValues gets visibility value 0.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		if (this.propValues.get("SHOP_PROP_1") == null) {
			this.dataSet.getColumn("SHOP_PROP_1").setVisible(0);
		}
		if (this.propValues.get("SHOP_PROP_2") == null) {
			this.dataSet.getColumn("SHOP_PROP_2").setVisible(0);
		}
		if (this.propValues.get("PROD_PROP_1") == null) {
			this.dataSet.getColumn("PROD_PROP_1").setVisible(0);
		}
		if (this.propValues.get("PROD_PROP_2") == null) {
			this.dataSet.getColumn("PROD_PROP_2").setVisible(0);
		}
		if (this.propValues.get("PROD_PROP_3") == null)
			this.dataSet.getColumn("PROD_PROP_3").setVisible(0);
	}

	/**
	 * All five key columns are required. They are checked in order, so the exception names the
	 * first null one. Unconfigured keys pass because the insert listener fills them with "*",
	 * while configured keys must be filled by the user.
	 */
	@Override
	protected void validateData(ReadWriteRow editingRow, ReadRow originalRow)
			throws Exception {
		if (editingRow.isNull("SHOP_PROP_1")) {
			throw new ColumnRequiredException(
					editingRow.getColumn("SHOP_PROP_1"), this.listTable);
		}
		if (editingRow.isNull("SHOP_PROP_2")) {
			throw new ColumnRequiredException(
					editingRow.getColumn("SHOP_PROP_2"), this.listTable);
		}
		if (editingRow.isNull("PROD_PROP_1")) {
			throw new ColumnRequiredException(
					editingRow.getColumn("PROD_PROP_1"), this.listTable);
		}
		if (editingRow.isNull("PROD_PROP_2")) {
			throw new ColumnRequiredException(
					editingRow.getColumn("PROD_PROP_2"), this.listTable);
		}
		if (editingRow.isNull("PROD_PROP_3"))
			throw new ColumnRequiredException(
					editingRow.getColumn("PROD_PROP_3"), this.listTable);
	}
  
	/**
	 * Turns one key column's field spec into a display column. It registers the category and brand
	 * pick list specs, sets captions for plain fields, then hides the raw column and inserts a
	 * lookup column right after it. columnName is a key column, and fieldName is its spec, e.g.
	 * "SEASON", "BRAND_ID" or "PROD_CAT_ID@4{Caption}".
	 */
	private void configureColumn(String columnName, String fieldName)
			throws Exception {
		Column lColumn = null;
		// i is the insert position: just after the matching column, or the list end when none
		// matches. A match at index 2 gives 3, so the lookup column sits beside its key column
		// whatever order the keys are configured in.
		int i = this.columnList.size();
		for (int j = 0; j < this.columnList.size(); j++) {
			if (this.columnList.get(j).getColumnName().equals(
					columnName)) {
				lColumn = this.columnList.get(j);
				i = j + 1;
				break;
			}
		}
		int k = 0;
		// The untouched spec is kept for the caption, because fieldName is rewritten below.
		String lTemp = fieldName;
		// "PROD_CAT_ID@<level>{<caption>}" selects categories by id length
		if (fieldName.startsWith("PROD_CAT_ID@")) {
			// For "PROD_CAT_ID@4{Category}", l is the index of '{' and k is 4. Without both
			// braces, the level runs to the string end, e.g. "PROD_CAT_ID@2" gives 2. A
			// non-numeric level makes parseInt throw.
			int  l = (fieldName.contains("{"))
                    && (fieldName.contains("}")) ? fieldName
					.indexOf("{") : fieldName.length();
			k = Integer.parseInt(fieldName.substring(
				fieldName.indexOf("@") + 1, l));
			fieldName = "PROD_CAT_ID_" + k;
			// The per-level spec is registered here because the level is known only now. Its first
			// element equals the rewritten field name, which is what the level branch below
			// matches.
			this.pickListSpecs.put(fieldName, new String[] {
				fieldName, "PROD_CAT_NAME", 
				"PROD_CAT_ID",	"PROD_CAT_NAME" });
		}
		else if (fieldName.equals("PROD_CAT_ID")) {
			this.pickListSpecs.put(fieldName, new String[] { fieldName,
                "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME" });
		}
		else if (fieldName.equals("BRAND_ID")) {
			this.pickListSpecs.put(fieldName, new String[] { fieldName,
                "", "BRAND_ID", "BRAND_NAME" });
		}
		else if (columnName.startsWith("SHOP_")) {
			// Plain fields take their caption from the data model under a table prefix, e.g.
			// "SHOP.SHOP_TYPE" or "PRODUCT.SEASON". Category and brand fields skip this and
			// caption their lookup column instead.
			lColumn.setCaption(DataModel.getDefault().getCaption("SHOP." + fieldName));
		} else if (columnName.startsWith("PROD_")) {
			lColumn.setCaption(DataModel.getDefault().getCaption("PRODUCT." + fieldName));
		}

		// A field with no spec keeps its raw column and gets only the caption set above.
		String[] lSpecs = this.pickListSpecs.get(fieldName);
		if (lSpecs == null) {
			return;
		}
		// For a system code, the raw code column is hidden and a description column is added. Its
		// pick list is loaded from the codes of type lSpecs[1].
		if (lSpecs[0].equals("SYS_CODE")) {
			lColumn.setVisible(0);
			Column lSysCodeDescColumn = new Column();
			lSysCodeDescColumn.setModel("SYS_CODE_DESC." + fieldName
				+ "_DESC");
			StorageDataSet  lCodeDataSet = new StorageDataSet();
			DataSetHelper.loadFromRecordSet(lCodeDataSet, SysCodeHelper
				.getRecordSet(lSpecs[1]));
			// Picking a row copies its lSpecs[2] value into the key column and shows lSpecs[3].
			// The final true enforces that the key value exists in the list.
			lSysCodeDescColumn.setPickList(new PickListDescriptor(
				lCodeDataSet, new String[] { lSpecs[2] },
                new String[] { lSpecs[3] }, new String[] { columnName },
                lSpecs[3], true));
			this.columnList.add(i, lSysCodeDescColumn);
		}
		else if (lSpecs[0].equals("PROD_CAT_ID_" + k)) {
			lColumn.setVisible(0);
			// Works on a clone so categoryDataSet keeps every level for other lookups. Rows whose
			// id length differs from k are removed, e.g. with k 4, id "0102" stays and "01" goes.
			// The cursor advances only on rows that are kept.
			StorageDataSet lProdCatIdDataSet = DataSetHelper.cloneDataSet(this.categoryDataSet);
			lProdCatIdDataSet.first();
			while (lProdCatIdDataSet.inBounds()) {
				if (lProdCatIdDataSet.getString("PROD_CAT_ID").length() != k)
					lProdCatIdDataSet.deleteRow();
				else {
					lProdCatIdDataSet.next();
				}
			}
			// Commits the deletions before the clone serves as a pick list.
			lProdCatIdDataSet.post();

			Column lProdCatNameColumn = new Column();
			
			lProdCatNameColumn.setColumnName("PROD_CAT_NAME_" + k);

			// The caption is the text inside the braces. A "$NAME$" form is then resolved through
			// the data model, so "PROD_CAT_ID@4{$PROD_CAT$}" shows the "PROD_CAT" caption. Without
			// braces, the whole spec such as "PROD_CAT_ID@4" becomes the caption.
			if ((lTemp.contains("{")) && (lTemp.endsWith("}"))) {
				lTemp = lTemp.substring(lTemp.indexOf("{") + 1, lTemp
					.length() - 1);
			}
			if ((lTemp.startsWith("$")) && (lTemp.endsWith("$"))) {
				lTemp = DataModel.getDefault().getCaption(lTemp.substring(1, lTemp
					.length() - 1));
			}
			lProdCatNameColumn.setCaption(lTemp);

			lProdCatNameColumn.setDataType(16);
			lProdCatNameColumn.setPickList(new PickListDescriptor(
				lProdCatIdDataSet, new String[] { lSpecs[2] },
                new String[] { lSpecs[3] }, new String[] { columnName },
                lSpecs[3], true));
			// The level's name column gets the name PROD_CAT_NAME_k. Two keys mapped to the same
			// level would therefore produce the same column name.
			this.columnList.add(i, lProdCatNameColumn);
		} else if (lSpecs[0].equals("PROD_CAT_ID")) {
			// An unlevelled category field uses every loaded category as its pick list.
			lColumn.setVisible(0);
			Column  lProdCatNameColumn = new Column();
			lProdCatNameColumn.setColumnName("PROD_CAT_NAME");
			lProdCatNameColumn.setCaption(DataModel.getDefault().getCaption("PROD_CAT"));
			lProdCatNameColumn.setWidth(8);
			lProdCatNameColumn.setDataType(16);
			lProdCatNameColumn.setPickList(new PickListDescriptor(
				this.categoryDataSet, new String[] { lSpecs[2] },
                new String[] { lSpecs[3] }, new String[] { columnName },
                lSpecs[3], true));
			this.columnList.add(i, lProdCatNameColumn);
		} else if (lSpecs[0].equals("BRAND_ID")) {
			// Brand names come from BrandHelper's valid record set. The spec's empty code type is
			// not used in this branch.
			lColumn.setVisible(0);
			Column lBrandNameColumn = new Column();
			lBrandNameColumn.setModel("BRAND.BRAND_NAME");
			StorageDataSet lBrandDataSet = new StorageDataSet();
			DataSetHelper.loadFromRecordSet(lBrandDataSet, BrandHelper
				.getValidRecordSet());
			lBrandNameColumn.setPickList(new PickListDescriptor(
				lBrandDataSet, new String[] { lSpecs[2] },
                new String[] { lSpecs[3] }, new String[] { columnName },
                lSpecs[3], true));
			this.columnList.add(i, lBrandNameColumn);
		}
	}

	/**
	 * On each new row, every key column with no configured field, whether absent or empty in
	 * propValues, is set to "*". This lets validateData accept the row while the user fills only
	 * the configured keys.
	 */
	private class DataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet ds) { 
			if ((ShopStockQuantityControlFrame.this.propValues
					.get("SHOP_PROP_1") == null)
					|| (ShopStockQuantityControlFrame.this.propValues
						.get("SHOP_PROP_1").length() <= 0)) {
				ds.setString("SHOP_PROP_1", "*");
			}
			if ((ShopStockQuantityControlFrame.this.propValues
					.get("SHOP_PROP_2") == null)
					|| (ShopStockQuantityControlFrame.this.propValues
						.get("SHOP_PROP_2").length() <= 0)) {
				ds.setString("SHOP_PROP_2", "*");
			}
			if ((ShopStockQuantityControlFrame.this.propValues
					.get("PROD_PROP_1") == null)
					|| (ShopStockQuantityControlFrame.this.propValues
						.get("PROD_PROP_1").length() <= 0)) {
				ds.setString("PROD_PROP_1", "*");
			}
			if ((ShopStockQuantityControlFrame.this.propValues
					.get("PROD_PROP_2") == null)
					|| (ShopStockQuantityControlFrame.this.propValues
						.get("PROD_PROP_2").length() <= 0)) {
				ds.setString("PROD_PROP_2", "*");
			}
			if ((ShopStockQuantityControlFrame.this.propValues
					.get("PROD_PROP_3") == null)
					|| (ShopStockQuantityControlFrame.this.propValues
						.get("PROD_PROP_3").length() <= 0))
				ds.setString("PROD_PROP_3", "*");
		}
	}

	/**
	 * Zero is accepted without checks. Otherwise the new maximum may not be below BEST_QTY or
	 * MIN_QTY when those are set, and equal values pass. For example, with MIN 5 and BEST 10, a
	 * new MAX of 8 fails against BEST and 10 passes.
	 */
	private class DataSetMaxQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, 	Variant newValue) throws Exception, DataSetException {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;
			BigDecimal lMinQty = dataSet.getBigDecimal("MIN_QTY");
			BigDecimal lBestQty = dataSet.getBigDecimal("BEST_QTY");

			if ((!dataSet.isNull("BEST_QTY"))
					&& (newValue.getBigDecimal().compareTo(lBestQty) < 0)) {
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), new Object[] {
						dataSet.getColumn("MAX_QTY").getCaption(),
                    dataSet.getColumn("BEST_QTY").getCaption() }));
			}
			// Reached only when the best-quantity check passed, so the message names the first
			// bound broken.
			if ((!dataSet.isNull("MIN_QTY")) && (newValue.getBigDecimal().compareTo(lMinQty) < 0))
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), new Object[] {
						dataSet.getColumn("MAX_QTY").getCaption(),
                    dataSet.getColumn("MIN_QTY").getCaption() }));
		}
	}

	/**
	 * Zero skips the checks. A nonzero minimum may not exceed BEST_QTY or MAX_QTY when set. With
	 * BEST 10 and MAX 20, a MIN of 15 or 25 fails, and the message names BEST_QTY in both cases
	 * because that bound is tested first.
	 */
	private class DataSetMinQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;
			BigDecimal lMaxQty = dataSet.getBigDecimal("MAX_QTY");
			BigDecimal lBestQty = dataSet.getBigDecimal("BEST_QTY");

			if (((!dataSet.isNull("BEST_QTY")) && (newValue.getBigDecimal().compareTo(
				lBestQty) > 0))
					|| ((!dataSet.isNull("MAX_QTY")) && (newValue.getBigDecimal()
				.compareTo(lMaxQty) > 0))) {
				throw new DataSetException(MessageFormat.format(DataModel
					.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
						dataSet.getColumn("MIN_QTY").getCaption(),
						(!dataSet.isNull("BEST_QTY")) && newValue.getBigDecimal().compareTo(lBestQty) > 0 ? dataSet
							.getColumn("BEST_QTY")
							.getCaption() : dataSet.getColumn(
							"MAX_QTY").getCaption() }));
			}
		}
	}

	/**
	 * Zero skips the checks. Otherwise the best quantity must lie within MIN_QTY..MAX_QTY, using
	 * whichever bounds are non-null. For example, with MIN 5 and MAX 20, 3 and 25 fail and 5 to 20
	 * pass.
	 */
	private class DataSetBestQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) 
				throws Exception, DataSetException {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;
			BigDecimal lMaxQty = dataSet.getBigDecimal("MAX_QTY");
			BigDecimal lMinQty = dataSet.getBigDecimal("MIN_QTY");
    
			if ((!dataSet.isNull("MAX_QTY"))
				&& (newValue.getBigDecimal().compareTo(lMaxQty) > 0)) {
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
					dataSet.getColumn("BEST_QTY").getCaption(),
                    dataSet.getColumn("MAX_QTY").getCaption() }));
			}
			if ((!dataSet.isNull("MIN_QTY"))
					&& (newValue.getBigDecimal().compareTo(lMinQty) < 0))
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[] {
						dataSet.getColumn("BEST_QTY").getCaption(),
					dataSet.getColumn("MIN_QTY").getCaption() }));
		}
	}

	/**
	 * Applies the maximum rule against the other UNIT_* columns only. The effective columns are
	 * not compared here.
	 */
	private class DataSetUnitMaxQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, 	Column column, Variant newValue) throws Exception,
				DataSetException {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;
			BigDecimal lMinUnitQty = dataSet.getBigDecimal("UNIT_MIN_QTY");
			BigDecimal lBestUnitQty = dataSet.getBigDecimal("UNIT_BEST_QTY");

			if ((!dataSet.isNull("UNIT_BEST_QTY"))
					&& (newValue.getBigDecimal().compareTo(lBestUnitQty) < 0)) {
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), new Object[] {
					dataSet.getColumn("UNIT_MAX_QTY").getCaption(),
                    dataSet.getColumn("UNIT_BEST_QTY").getCaption() }));
			}
			if ((!dataSet.isNull("UNIT_MIN_QTY")) && (newValue.getBigDecimal().compareTo(lMinUnitQty) < 0))
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), new Object[] {
					dataSet.getColumn("UNIT_MAX_QTY").getCaption(),
                    dataSet.getColumn("UNIT_MIN_QTY").getCaption() }));
		}

		/**
		 * Copies the unit value into MAX_QTY, or the default when the unit value is zero. With
		 * DFLT_MAX_QTY 50, a unit value of 0 sets MAX_QTY to 50 and a unit value of 30 sets it to
		 * 30.
		 */
		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				dataSet.setBigDecimal("MAX_QTY", dataSet.getBigDecimal("DFLT_MAX_QTY"));
			else
				dataSet.setBigDecimal("MAX_QTY", newValue.getBigDecimal());
		}
	}

	/**
	 * Applies the minimum rule against UNIT_BEST_QTY and UNIT_MAX_QTY, then feeds MIN_QTY, falling
	 * back to DFLT_MIN_QTY when the unit value is zero.
	 */
	private class DataSetUnitMinQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;
			BigDecimal lMaxUnitQty = dataSet.getBigDecimal("UNIT_MAX_QTY");
			BigDecimal lBestUnitQty = dataSet.getBigDecimal("UNIT_BEST_QTY");

			if (((!dataSet.isNull("UNIT_BEST_QTY")) && (newValue.getBigDecimal().compareTo(
				lBestUnitQty) > 0))
					|| ((!dataSet.isNull("UNIT_MAX_QTY")) && (newValue.getBigDecimal()
								.compareTo(lMaxUnitQty) > 0))) {
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
					dataSet.getColumn("UNIT_MIN_QTY").getCaption(),
							(!dataSet.isNull("UNIT_BEST_QTY")) && newValue.getBigDecimal().compareTo(lBestUnitQty) > 0 ? dataSet
						.getColumn("UNIT_BEST_QTY")
						.getCaption() : dataSet.getColumn(
						"UNIT_MAX_QTY").getCaption() }));
			}
		}

		@Override
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				dataSet.setBigDecimal("MIN_QTY", dataSet.getBigDecimal("DFLT_MIN_QTY"));
			else
				dataSet.setBigDecimal("MIN_QTY", newValue.getBigDecimal());
		}
	}

	/**
	 * Applies the best-quantity bounds against the unit columns, then feeds BEST_QTY, falling back
	 * to DFLT_BEST_QTY when the unit value is zero.
	 */
	private class DataSetUnitBestQtyColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception, DataSetException {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;
			BigDecimal lUnitMaxQty = dataSet.getBigDecimal("UNIT_MAX_QTY");
			BigDecimal lUnitMinQty = dataSet.getBigDecimal("UNIT_MIN_QTY");

			if ((!dataSet.isNull("UNIT_MAX_QTY"))
					&& (newValue.getBigDecimal().compareTo(lUnitMaxQty) > 0)) {
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
					dataSet.getColumn("UNIT_BEST_QTY").getCaption(),
							dataSet.getColumn("UNIT_MAX_QTY").getCaption() }));
			}
			if ((!dataSet.isNull("UNIT_MIN_QTY"))
					&& (newValue.getBigDecimal().compareTo(lUnitMinQty) < 0))
				throw new DataSetException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[] {
					dataSet.getColumn("UNIT_BEST_QTY").getCaption(),
							dataSet.getColumn("UNIT_MIN_QTY").getCaption() }));
		}

		@Override
		public void changed(DataSet dataSet, Column column, 	Variant newValue) {
			if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				dataSet.setBigDecimal("BEST_QTY", dataSet.getBigDecimal("DFLT_BEST_QTY"));
			else
				dataSet.setBigDecimal("BEST_QTY", newValue.getBigDecimal());
		}
	}

	/**
	 * Column definitions built by initColumns and extended by configureColumn. prepared installs
	 * them into the data set in list order.
	 */
	private ArrayList<Column> columnList = new ArrayList<Column>();
	/**
	 * Key column name mapped to its field spec string. Only configured keys are present.
	 */
	private HashMap<String, String> propValues = new HashMap<String, String>();
	/**
	 * Field name mapped to {source, code type, pick column, display column}. The source is
	 * "SYS_CODE" for system codes and equals the field name for category and brand entries.
	 */
	private HashMap<String, String[]> pickListSpecs = new HashMap<String, String[]>();
	/**
	 * Created in initColumns and filled in prepared. It serves as the category pick list source,
	 * directly or through level-filtered clones.
	 */
	private StorageDataSet categoryDataSet;
	private Boolean globalControlEnabled;

	private String fieldSpec;

	/**
	 * An initColumns failure is printed and swallowed, so the frame is still built. pack() then
	 * sizes the frame from its contents' preferred sizes, overriding these bounds.
	 */
	public ShopStockQuantityControlFrame() {
		setBounds(0, 0, 600, 375);
		try {
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Must run before prepared, which reads columnList and categoryDataSet.
	 */
	private void initColumns() throws Exception {
		this.categoryDataSet = new StorageDataSet();

		Column shopPropCol1 = new Column();
		shopPropCol1.setModel("SHOP_STK_Q_CTRL.SHOP_PROP_1");
		Column shopPropCol2 = new Column();
		shopPropCol2.setModel("SHOP_STK_Q_CTRL.SHOP_PROP_2");

		Column prodPropCol1 = new Column();
    prodPropCol1.setModel("SHOP_STK_Q_CTRL.PROD_PROP_1");
    Column prodPropCol2 = new Column();
    prodPropCol2.setModel("SHOP_STK_Q_CTRL.PROD_PROP_2");
    Column prodPropCol3 = new Column();
    prodPropCol3.setModel("SHOP_STK_Q_CTRL.PROD_PROP_3");

    // Each quantity has three columns: a read-only default, an editable unit value whose listener
    // feeds the effective value, and the effective value with its own ordering checks.
    Column dfltMaxQtyCol = new Column();
    dfltMaxQtyCol.setModel("SHOP_STK_Q_CTRL.DFLT_MAX_QTY");
    dfltMaxQtyCol.setEditable(false);
    Column unitMaxQtyCol = new Column();
    unitMaxQtyCol.setModel("SHOP_STK_Q_CTRL.UNIT_MAX_QTY");
    unitMaxQtyCol.addColumnChangeListener(new DataSetUnitMaxQtyColumnChangeListener());
    Column maxQtyCol = new Column();
    maxQtyCol.setModel("SHOP_STK_Q_CTRL.MAX_QTY");
    maxQtyCol.addColumnChangeListener(new DataSetMaxQtyColumnChangeListener());

    Column dfltMinQtyCol = new Column();
    dfltMinQtyCol.setModel("SHOP_STK_Q_CTRL.DFLT_MIN_QTY");
    dfltMinQtyCol.setEditable(false);
    Column unitMinQtyCol = new Column();
    unitMinQtyCol.setModel("SHOP_STK_Q_CTRL.UNIT_MIN_QTY");
    unitMinQtyCol.addColumnChangeListener(new DataSetUnitMinQtyColumnChangeListener());
    Column minQtyCol = new Column();
    minQtyCol.setModel("SHOP_STK_Q_CTRL.MIN_QTY");
    minQtyCol.addColumnChangeListener(new DataSetMinQtyColumnChangeListener());

    Column dfltBestQtyCol = new Column();
    dfltBestQtyCol.setModel("SHOP_STK_Q_CTRL.DFLT_BEST_QTY");
    dfltBestQtyCol.setEditable(false);
    Column unitBestQtyCol = new Column();
    unitBestQtyCol.setModel("SHOP_STK_Q_CTRL.UNIT_BEST_QTY");
    unitBestQtyCol.addColumnChangeListener(new DataSetUnitBestQtyColumnChangeListener());
    Column bestQtyCol = new Column();
    bestQtyCol.setModel("SHOP_STK_Q_CTRL.BEST_QTY");
    bestQtyCol.addColumnChangeListener(new DataSetBestQtyColumnChangeListener());

		
    // The list order sets the column order: keys first, then the max, min and best groups.
    this.columnList.addAll(Arrays.asList(shopPropCol1, shopPropCol2, 
    		prodPropCol1, prodPropCol2, prodPropCol3, 
    		dfltMaxQtyCol, unitMaxQtyCol ,maxQtyCol, 
    		dfltMinQtyCol, unitMinQtyCol, minQtyCol, 
    		dfltBestQtyCol, unitBestQtyCol, bestQtyCol));

		this.dataSet.addEditListener(new DataSetEditListener());

		// The list pane's preferred size is 25 row heights wide by 15 high, e.g. 400 by 240 for a
		// 16-pixel row.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
			.getRowHeight() * 25, this.listTable.getRowHeight() * 15));
		setTitle(DataModel.getDefault().getCaption("SHOP_STK_Q_CTRL"));
	}

}

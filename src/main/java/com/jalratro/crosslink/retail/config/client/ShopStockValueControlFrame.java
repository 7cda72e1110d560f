/*
 * Edits stock value control rows that are keyed by two shop properties and three product
 * properties, each row holding maximum, minimum and best stock values. The constructor builds the
 * fixed columns and attaches listeners. prepareData reads two system parameters and the product
 * category record set. prepared turns the configured key fields into lookup columns and then
 * installs the column list into the data set. Each UNIT_* value column checks a new entry against
 * its sibling values and copies it into the matching MAX_VAL, MIN_VAL or BEST_VAL column, using
 * the default when the entry is zero. A global-control parameter switches the frame between
 * editing only unit values on existing rows and full add, delete and edit of the direct values.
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
import com.jalratro.crosslink.retail.config.intf.ShopStockValueControl;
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

public class ShopStockValueControlFrame extends
		SingleDataSetFrame {
	/**
	 * Raw value of the SHOP_STOCK_VALUE_CONTROL_FIELDS parameter, read in prepareData and parsed
	 * in prepared as semicolon-separated KEY=VALUE pairs.
	 */
	private String configFields;
	/**
	 * Column list in display order. configureColumn inserts lookup columns into it right after
	 * their key column, so it is handed to the data set only after every key column is configured.
	 */
	private ArrayList<Column> columns = new ArrayList<Column>();
	/**
	 * Configured value per key column, filled only for the five key column names. A key column
	 * missing here is hidden in showStatus and set to "*" on insert.
	 */
	private HashMap<String, String> filterValues =
		new HashMap<String, String>();
	/**
	 * Lookup specs by name. Element 0 is the kind (SYS_CODE, PROD_CAT_ID, PROD_CAT_ID_n or
	 * BRAND_ID), followed by a secondary name (the system code type for SYS_CODE), the code column
	 * and the display column.
	 */
	private HashMap<String, String[]> pickListSpecs =
		new HashMap<String, String[]>();
	/**
	 * Full product category list, loaded in prepared. The PROD_CAT_ID lookup uses it directly, and
	 * PROD_CAT_ID_n lookups use filtered clones of it.
	 */
	private StorageDataSet categoryDataSet;
	/**
	 * Set from GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED in prepareData and read in prepared to
	 * choose the edit mode.
	 */
	private Boolean globalControlEnabled;

	public ShopStockValueControlFrame() {
		super();

		this.setBounds(0, 0, 600, 375);

		// Errors while building columns are printed and swallowed, so construction continues even
		// if column setup fails part way.
		try {
			buildColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Creates the five key columns. For each of max, min and best it also creates a read-only
	 * default column, an editable unit column and a direct value column, each bound by model name.
	 * Only the unit and direct columns get listeners. The columns are only collected here and
	 * reach the data set in prepared.
	 */
	private void buildColumns() throws Exception {
		categoryDataSet = new StorageDataSet();

		Column scp1Column = new Column();
		scp1Column.setModel("SHOP_STK_V_CTRL.SHOP_PROP_1");

		Column scp2Column = new Column();
		scp2Column.setModel("SHOP_STK_V_CTRL.SHOP_PROP_2");

		Column pcp1Column = new Column();
		pcp1Column.setModel("SHOP_STK_V_CTRL.PROD_PROP_1");

		Column pcp2Column = new Column();
		pcp2Column.setModel("SHOP_STK_V_CTRL.PROD_PROP_2");

		Column pcp3Column = new Column();
		pcp3Column.setModel("SHOP_STK_V_CTRL.PROD_PROP_3");

		// DFLT_* columns are display-only. The unit listeners read them to refill the direct value
		// when a unit value is set to zero.
		Column dmvColumn = new Column();
		dmvColumn.setModel("SHOP_STK_V_CTRL.DFLT_MAX_VAL");
		dmvColumn.setEditable(false);

		Column mvColumn = new Column();
		mvColumn.setModel("SHOP_STK_V_CTRL.UNIT_MAX_VAL");
		mvColumn.addColumnChangeListener(new DataSetUnitMaxValColumnChangeListener());

		Column tmvColumn = new Column();
		tmvColumn.setModel("SHOP_STK_V_CTRL.MAX_VAL");
		tmvColumn.addColumnChangeListener(new DataSetMaxValColumnChangeListener());

		Column dmnVColumn = new Column();
		dmnVColumn.setModel("SHOP_STK_V_CTRL.DFLT_MIN_VAL");
		dmnVColumn.setEditable(false);

		Column mnVColumn = new Column();
		mnVColumn.setModel("SHOP_STK_V_CTRL.UNIT_MIN_VAL");
		mnVColumn.addColumnChangeListener(new DataSetUnitMinValColumnChangeListener());

		Column tmnVColumn = new Column();
		tmnVColumn.setModel("SHOP_STK_V_CTRL.MIN_VAL");
		tmnVColumn.addColumnChangeListener(new DataSetMinValColumnChangeListener());

		Column dbVColumn = new Column();
		dbVColumn.setModel("SHOP_STK_V_CTRL.DFLT_BEST_VAL");
		dbVColumn.setEditable(false);

		Column bVColumn = new Column();
		bVColumn.setModel("SHOP_STK_V_CTRL.UNIT_BEST_VAL");
		bVColumn.addColumnChangeListener(new DataSetUnitBestValColumnChangeListener());

		Column tbVColumn = new Column();
		tbVColumn.setModel("SHOP_STK_V_CTRL.BEST_VAL");
		tbVColumn.addColumnChangeListener(new DataSetBestValColumnChangeListener());

		// This order is the initial display order, and configureColumn inserts lookup columns
		// relative to it.
		columns.addAll(Arrays.asList(new Column[] { scp1Column, scp2Column, pcp1Column,
				pcp2Column, pcp3Column, dmvColumn, mvColumn, tmvColumn, dmnVColumn, mnVColumn,
				tmnVColumn, dbVColumn, bVColumn, tbVColumn }));

		// Fills unconfigured key columns with "*" on each new row, so the required checks in
		// validateData pass for them.
		dataSet.addEditListener(new DataSetEditListener());

		// Sizes the list pane to 25 by 15 row heights, so it scales with the table's row height.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
				listTable.getRowHeight() * 15));

		this.setTitle(DataModel.getDefault().getCaption("SHOP_STK_V_CTRL"));
	}

	/**
	 * Its return value is what prepared expects: an Object[] whose element 0 is the category
	 * record set. It also fixes the entity class and the key columns, and reads both system
	 * parameters into fields.
	 */
	protected Object prepareData() throws Exception {
		entityClass = ShopStockValueControl.class;
		// The five property columns together form the row key, matching the columns that
		// validateData requires.
		keyColumns = new String[] { "SHOP_PROP_1", "SHOP_PROP_2", "PROD_PROP_1", "PROD_PROP_2",
				"PROD_PROP_3" };
		configFields = SysParameterHelper.getValue("SHOP_STOCK_VALUE_CONTROL_FIELDS");
		globalControlEnabled = BoolStr.getBoolean(SysParameterHelper
				.getValue("GLOBAL_SHOP_STOCK_VALUE_CONTROL_ENABLED"));

		Object filler = new Object[]{
				ProductCategoryHelper.getRecordSet(),
		};

		return filler;
	}

	/**
	 * Loads categories, parses the configured key fields and registers the system code lookups. It
	 * then configures each key column and passes its value to the filter panel, installs the final
	 * column list, and applies global or local mode. configureColumn must run before setColumns,
	 * because it inserts columns into the list.
	 */
	protected void prepared(Object filler) throws Exception {
		RecordSet categoryRecordSet = (RecordSet)((Object[])filler)[0];

		DataSetHelper.loadFromRecordSet(categoryDataSet, categoryRecordSet);

		// Example: "SHOP_PROP_1=SHOP_TYPE;PROD_PROP_1=PROD_CAT_ID@2{Category}" gives two entries.
		// Pieces without "=" and names other than the five key columns are ignored. Names match
		// case-insensitively, the stored key is upper case, and a repeated name keeps its last
		// value.
		if (configFields != null && configFields.length() > 0) {
			for(String field : configFields.split(";")) {
				String[] pair = field.split("=");

				if (pair.length >= 2 && pair[0].equalsIgnoreCase("SHOP_PROP_1"))
					filterValues.put("SHOP_PROP_1", pair[1]);
				else if (pair.length >= 2 && pair[0].equalsIgnoreCase("SHOP_PROP_2"))
					filterValues.put("SHOP_PROP_2", pair[1]);
				else if (pair.length >= 2 && pair[0].equalsIgnoreCase("PROD_PROP_1"))
					filterValues.put("PROD_PROP_1", pair[1]);
				else if (pair.length >= 2 && pair[0].equalsIgnoreCase("PROD_PROP_2"))
					filterValues.put("PROD_PROP_2", pair[1]);
				else if (pair.length >= 2 && pair[0].equalsIgnoreCase("PROD_PROP_3"))
					filterValues.put("PROD_PROP_3", pair[1]);
			}
		}

		// A ":BOOLEAN" suffix makes the spec load the BOOLEAN system code type while the key stays
		// the plain name. For example, "IS_SAMPLE:BOOLEAN" maps IS_SAMPLE to {SYS_CODE, BOOLEAN,
		// CODE, DESCRIPTION}, and "GENDER" maps to {SYS_CODE, GENDER, CODE, DESCRIPTION}.
		for(String tempType : new String[] { "GENDER", "SUITE_PROP", "MAIN_STYLE",
				"ASSIS_STYLE", "SUB_STYLE", "UOM", "SEASON", "MKT_GRD", "MKT_SORT", "MKT_TYPE",
				"SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE",
				"PROD_LINE", "STORY_LINE", "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN",
				"UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN", "PROD_STATUS",
				"SHOP_TYPE", "IS_CMS:BOOLEAN", "SHOP_PROP", "SHOP_MODE", "SHOP_STL_MODE",
				"ACR_LVL", "SALES_LVL", "UNIV_RENT_VAL:BOOLEAN", "UNIV_SP_FML:BOOLEAN",
				"VIP_ACPT:BOOLEAN", "DEP_ACPT:BOOLEAN", "CT_DEP:BOOLEAN", "CC_ENABLED:BOOLEAN",
				"SV_ENABLED:BOOLEAN", "SHOP_STATUS" }) {
			String[] tempTypeParts = tempType.split(":");

			pickListSpecs.put(tempTypeParts[0], new String[] { "SYS_CODE",
					tempTypeParts.length > 1 ? tempTypeParts[1] : tempTypeParts[0], "CODE",
					"DESCRIPTION" });
		}

		// HashMap order is unspecified, but each insertion finds its own key column by name and
		// goes right after it, so the final layout is the same in any order.
		for(Map.Entry<String, String> filterValue : filterValues.entrySet()) {
			String key = filterValue.getKey();
			String value = filterValue.getValue();

			configureColumn(key, value);

			// The same value is handed to the filter panel as a variable under the key column
			// name.
			dataSetFilterPanel.getVariables().put(key, value);
		}

		// The column list, now including the inserted lookup columns, is installed while the data
		// set is closed, and the data set is then reopened.
		dataSet.close();
		dataSet.setColumns(columns.toArray(new Column[] {}));
		dataSet.open();

		// Filter settings are stored under the class name with dots replaced by slashes, followed
		// by "#" and the panel name.
		dataSetFilterPanel.loadConfig(dataSet, new StringBuilder(getClass().getName().replace('.',
				'/')).append("#").append(dataSetFilterPanel.getName()).toString());

		// Global mode allows no adding or deleting, and only the three UNIT_* columns stay
		// editable, so every change goes through the unit listeners.
		if (globalControlEnabled) {
			newButton.setVisible(false);
			deleteButton.setVisible(false);

			for(Column column : dataSet.getColumns()) {
				if (!(column.getColumnName().equals("UNIT_MAX_VAL") ||
						column.getColumnName().equals("UNIT_MIN_VAL") ||
						column.getColumnName().equals("UNIT_BEST_VAL")))
					column.setEditable(false);
			}
		}
		else {
			newButton.setVisible(true);
			deleteButton.setVisible(true);

			// Local mode hides the default and unit columns, leaving the key columns and MAX_VAL,
			// MIN_VAL and BEST_VAL to edit directly.
			int visible = 0;

			dataSet.getColumn("DFLT_MAX_VAL").setVisible(visible);
			dataSet.getColumn("UNIT_MAX_VAL").setVisible(visible);
			dataSet.getColumn("DFLT_MIN_VAL").setVisible(visible);
			dataSet.getColumn("UNIT_MIN_VAL").setVisible(visible);
			dataSet.getColumn("DFLT_BEST_VAL").setVisible(visible);
			dataSet.getColumn("UNIT_BEST_VAL").setVisible(visible);
		}
	}

	/**
	 * Each flag comes from its own privilege code, checked with no object and the unknown id. The
	 * same reason holder is passed to all four calls.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder reason = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SHOP_STOCK_VALUE_CONTROL_VIEW",
				Global.UNKNOWN_ID, reason);
		canInsert = SysUserPaHelper.validate(null, "SHOP_STOCK_VALUE_CONTROL_ADD",
				Global.UNKNOWN_ID, reason);
		canModify = SysUserPaHelper.validate(null, "SHOP_STOCK_VALUE_CONTROL_MODIFY",
				Global.UNKNOWN_ID, reason);
		canDelete = SysUserPaHelper.validate(null, "SHOP_STOCK_VALUE_CONTROL_DELETE",
				Global.UNKNOWN_ID, reason);
	}

	/**
	 * After the base status update, hides each key column that has no configured value. Those
	 * columns carry "*" from the insert listener.
	 */
	protected void showStatus() {
		super.showStatus();

		if (filterValues.get("SHOP_PROP_1") == null)
			dataSet.getColumn("SHOP_PROP_1").setVisible(0);
		if (filterValues.get("SHOP_PROP_2") == null)
			dataSet.getColumn("SHOP_PROP_2").setVisible(0);

		if (filterValues.get("PROD_PROP_1") == null)
			dataSet.getColumn("PROD_PROP_1").setVisible(0);
		if (filterValues.get("PROD_PROP_2") == null)
			dataSet.getColumn("PROD_PROP_2").setVisible(0);
		if (filterValues.get("PROD_PROP_3") == null)
			dataSet.getColumn("PROD_PROP_3").setVisible(0);
	}

	/**
	 * All five key columns are required. Only the first null one in this order is reported,
	 * through a ColumnRequiredException tied to the list table.
	 */
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
		if (row.isNull("SHOP_PROP_1")) {
			throw new ColumnRequiredException(row.getColumn("SHOP_PROP_1"), listTable);
		}
		else if (row.isNull("SHOP_PROP_2")) {
			throw new ColumnRequiredException(row.getColumn("SHOP_PROP_2"), listTable);
		}
		else if (row.isNull("PROD_PROP_1")) {
			throw new ColumnRequiredException(row.getColumn("PROD_PROP_1"), listTable);
		}
		else if (row.isNull("PROD_PROP_2")) {
			throw new ColumnRequiredException(row.getColumn("PROD_PROP_2"), listTable);
		}
		else if (row.isNull("PROD_PROP_3")) {
			throw new ColumnRequiredException(row.getColumn("PROD_PROP_3"), listTable);
		}
	}

	/**
	 * Sets up one configured key column by resolving its value to a lookup spec, hiding the key
	 * column and inserting a display column right after it. Values starting with PROD_CAT_ID@
	 * define a category-level lookup, and PROD_CAT_ID and BRAND_ID have fixed specs. Other values
	 * set the key column's caption from the shop or product caption, then look for a system code
	 * spec.
	 */
	private void configureColumn(String columnName, String value) throws Exception {
		String pickListSpecKey = value;
		Column masterColumn = null;
		// viewIndex defaults to the end of the list. When the key column is found, it becomes one
		// past that column, so the lookup column sits beside it.
		int viewIndex = columns.size();

			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).getColumnName().equals(columnName)) {
					masterColumn = columns.get(i);
					viewIndex = i + 1;
					break;
				}
			}

			String oValue = pickListSpecKey;
			int level = 0;

			// Example: in "PROD_CAT_ID@2{Category}" the number ends at "{", giving level 2 and key
			// PROD_CAT_ID_2. Without both braces the whole remainder is parsed, so "PROD_CAT_ID@3"
			// gives level 3. A non-numeric level throws NumberFormatException.
			if (pickListSpecKey.startsWith("PROD_CAT_ID@")) {
				int prodCatIdEnd = pickListSpecKey.contains("{") &&
						pickListSpecKey.contains("}") ? pickListSpecKey
								.indexOf("{") : pickListSpecKey.length();
				level = Integer.parseInt(pickListSpecKey.substring(pickListSpecKey
						.indexOf("@") + 1, prodCatIdEnd));
				pickListSpecKey = new StringBuilder("PROD_CAT_ID_").append(level).toString();
				pickListSpecs.put(pickListSpecKey, new String[] { pickListSpecKey, "PROD_CAT_NAME",
						"PROD_CAT_ID", "PROD_CAT_NAME" });
			}
			else if (pickListSpecKey.equals("PROD_CAT_ID")) {
				pickListSpecs.put(pickListSpecKey, new String[] { pickListSpecKey, "PROD_CAT_NAME",
						"PROD_CAT_ID", "PROD_CAT_NAME" });
			}
			else if (pickListSpecKey.equals("BRAND_ID")) {
				pickListSpecs.put(pickListSpecKey, new String[] { pickListSpecKey, "", "BRAND_ID",
						"BRAND_NAME" });
			}
			else if (columnName.startsWith("SHOP_")) {
				// Any other value is a plain field name. For example, SHOP_PROP_1=SHOP_TYPE
				// captions the key column with the SHOP.SHOP_TYPE caption, while PROD_* key
				// columns use PRODUCT. captions.
				masterColumn.setCaption(DataModel.getDefault().getCaption(new StringBuilder(
						"SHOP.").append(pickListSpecKey).toString()));
			}
			else if (columnName.startsWith("PROD_")) {
				masterColumn.setCaption(DataModel.getDefault().getCaption(new StringBuilder(
						"PRODUCT.").append(pickListSpecKey).toString()));
			}

			String[] pickListSpec = pickListSpecs.get(pickListSpecKey);

			// With no spec there is no lookup: the key column stays visible with its caption and
			// takes raw codes.
			if (pickListSpec == null)
				return;

			// System code lookup: the key column is hidden, and a description column bound by a
			// SYS_CODE_DESC model picks from that type's codes, writing CODE into the key column
			// and showing DESCRIPTION.
			if (pickListSpec[0].equals("SYS_CODE")) {
				masterColumn.setVisible(0);

				Column column = new Column();

				column.setModel(new StringBuilder("SYS_CODE_DESC.").append(pickListSpecKey)
						.append("_DESC").toString());

				StorageDataSet dataSet = new StorageDataSet();

				DataSetHelper.loadFromRecordSet(dataSet, SysCodeHelper
						.getRecordSet(pickListSpec[1]));

				column.setPickList(new PickListDescriptor(dataSet, new String[] { pickListSpec[2] },
						new String[] { pickListSpec[3] }, new String[] { columnName },
						pickListSpec[3], true));

				columns.add(viewIndex, column);
			}
			else if (pickListSpec[0].equals(new StringBuilder("PROD_CAT_ID_").append(level)
					.toString())) {
				masterColumn.setVisible(0);

				// Works on a clone, so the shared full category set stays intact for the other
				// lookups.
				StorageDataSet dataSet = DataSetHelper.cloneDataSet(categoryDataSet);

				// Keeps only categories whose PROD_CAT_ID is exactly level characters long. With
				// level 2, an id like "01" stays and "0101" goes. The loop advances only when a
				// row is kept, because deleting moves the cursor onto the following row.
				for(dataSet.first(); dataSet.inBounds();) {
					if (dataSet.getString("PROD_CAT_ID").length() != level)
						dataSet.deleteRow();
					else
						dataSet.next();
				}

				dataSet.post();

				Column column = new Column();

				// The level is part of the name, e.g. PROD_CAT_NAME_2, so lookups for different
				// levels get distinct column names.
				column.setColumnName(new StringBuilder("PROD_CAT_NAME_").append(level).toString());
				// Takes the caption from between the braces of the configured value; like the
				// earlier check, no caption is taken when braces are absent.
				if (oValue.contains("{") && oValue.contains("}"))
					column.setCaption(oValue.substring(oValue.indexOf("{") + 1, oValue.indexOf("}")));
				column.setDataType(Variant.STRING);
				column.setPickList(new PickListDescriptor(dataSet, new String[] { pickListSpec[2] },
						new String[] { pickListSpec[3] }, new String[] { columnName },
						pickListSpec[3], true));

				columns.add(viewIndex, column);
			}
			else if (pickListSpec[0].equals("PROD_CAT_ID")) {
				masterColumn.setVisible(0);

				Column column = new Column();

				column.setColumnName("PROD_CAT_NAME");
				column.setCaption(DataModel.getDefault().getCaption("PROD_CAT"));
				column.setWidth(8);
				column.setDataType(Variant.STRING);
				column.setPickList(new PickListDescriptor(categoryDataSet, new String[] {
						pickListSpec[2] }, new String[] { pickListSpec[3] }, new String[] {
						columnName }, pickListSpec[3], true));

				columns.add(viewIndex, column);
			}
			else if (pickListSpec[0].equals("BRAND_ID")) {
				masterColumn.setVisible(0);

				Column column = new Column();

				column.setModel("BRAND.BRAND_NAME");

				StorageDataSet dataSet = new StorageDataSet();

				DataSetHelper.loadFromRecordSet(dataSet, BrandHelper.getValidRecordSet());

				column.setPickList(new PickListDescriptor(dataSet, new String[] { pickListSpec[2] },
						new String[] { pickListSpec[3] }, new String[] { columnName },
						pickListSpec[3], true));

				columns.add(viewIndex, column);
			}
	}

	private class DataSetEditListener extends EditAdapter {
		/**
		 * A key column counts as unconfigured when its value is missing or empty. Such columns get
		 * "*", which then satisfies the required checks in validateData.
		 */
		public void inserted(DataSet dataSet) {
			if (filterValues.get("SHOP_PROP_1") == null ||
					filterValues.get("SHOP_PROP_1").length() <= 0)
				dataSet.setString("SHOP_PROP_1", "*");

			if (filterValues.get("SHOP_PROP_2") == null ||
					filterValues.get("SHOP_PROP_2").length() <= 0)
				dataSet.setString("SHOP_PROP_2", "*");

			if (filterValues.get("PROD_PROP_1") == null ||
					filterValues.get("PROD_PROP_1").length() <= 0)
				dataSet.setString("PROD_PROP_1", "*");

			if (filterValues.get("PROD_PROP_2") == null ||
					filterValues.get("PROD_PROP_2").length() <= 0)
				dataSet.setString("PROD_PROP_2", "*");

			if (filterValues.get("PROD_PROP_3") == null ||
					filterValues.get("PROD_PROP_3").length() <= 0)
				dataSet.setString("PROD_PROP_3", "*");
		}
	}

	/**
	 * Keeps UNIT_MAX_VAL at or above UNIT_BEST_VAL and UNIT_MIN_VAL, and mirrors it into MAX_VAL.
	 */
	private class DataSetUnitMaxValColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception, DataSetException {
			// Zero skips every check, because changed treats zero as a request to fall back to
			// DFLT_MAX_VAL.
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;

			BigDecimal mVal = dataSet.getBigDecimal("UNIT_MIN_VAL");
			BigDecimal bVal = dataSet.getBigDecimal("UNIT_BEST_VAL");

			// Best is checked before minimum, so with min 5 and best 10 an entry of 3 reports the
			// best value. A null sibling is not compared.
			if (!dataSet.isNull("UNIT_BEST_VAL") && changedTo.getBigDecimal().compareTo(bVal) < 0)
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						dataSet.getColumn("UNIT_MAX_VAL").getCaption(), dataSet.getColumn(
								"UNIT_BEST_VAL").getCaption()));

			// Like the best-value check above it, this comparison is skipped when UNIT_MIN_VAL is
			// null.
			if (!dataSet.isNull("UNIT_MIN_VAL") && changedTo.getBigDecimal().compareTo(mVal) < 0) {
				throw new DataSetException(
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
								dataSet.getColumn("UNIT_MAX_VAL").getCaption(), dataSet.getColumn(
										"UNIT_MIN_VAL").getCaption()));
			}
		}

		/**
		 * Example: entering 0 copies DFLT_MAX_VAL into MAX_VAL, and entering 40 sets MAX_VAL to
		 * 40.
		 */
		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				dataSet.setBigDecimal("MAX_VAL", dataSet.getBigDecimal("DFLT_MAX_VAL"));
			else
				dataSet.setBigDecimal("MAX_VAL", changedTo.getBigDecimal());
		}
	}

	/**
	 * Applies the same ordering rules to MAX_VAL against BEST_VAL and MIN_VAL, without copying
	 * anything. It guards direct edits of MAX_VAL.
	 */
	private class DataSetMaxValColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception, DataSetException {
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;

			BigDecimal minVal = dataSet.getBigDecimal("MIN_VAL");
			BigDecimal bVal = dataSet.getBigDecimal("BEST_VAL");

			if (!dataSet.isNull("BEST_VAL") && changedTo.getBigDecimal().compareTo(bVal) < 0)
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
						dataSet.getColumn("MAX_VAL").getCaption(), dataSet.getColumn("BEST_VAL")
								.getCaption()));

			if (!dataSet.isNull("MIN_VAL") && changedTo.getBigDecimal().compareTo(minVal) < 0) {
				throw new DataSetException(
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
								dataSet.getColumn("MAX_VAL").getCaption(), dataSet.getColumn(
										"MIN_VAL").getCaption()));
			}
		}
	}

	private class DataSetUnitMinValColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception, DataSetException {
			// Zero skips the checks, and changed maps zero to DFLT_MIN_VAL.
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;

			BigDecimal maxVal = dataSet.getBigDecimal("UNIT_MAX_VAL");
			BigDecimal bVal = dataSet.getBigDecimal("UNIT_BEST_VAL");

			// UNIT_MIN_VAL must not exceed UNIT_BEST_VAL or UNIT_MAX_VAL. The message names best
			// if that comparison fails, otherwise max. Example: with best 10 and max 15, an entry
			// of 12 names best; with best null and max 15, an entry of 20 names max.
			if ((!dataSet.isNull("UNIT_BEST_VAL") && changedTo.getBigDecimal().compareTo(bVal) > 0) ||
					(!dataSet.isNull("UNIT_MAX_VAL") && changedTo.getBigDecimal()
							.compareTo(maxVal) > 0)) {
				throw new DataSetException(
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
								dataSet.getColumn("UNIT_MIN_VAL").getCaption(), !dataSet.isNull("UNIT_BEST_VAL") && changedTo
										.getBigDecimal().compareTo(bVal) > 0 ? dataSet.getColumn(
										"UNIT_BEST_VAL").getCaption() : dataSet.getColumn(
										"UNIT_MAX_VAL").getCaption()));
			}
		}

		/**
		 * Mirrors UNIT_MIN_VAL into MIN_VAL, or copies DFLT_MIN_VAL when the entry is zero.
		 */
		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				dataSet.setBigDecimal("MIN_VAL", dataSet.getBigDecimal("DFLT_MIN_VAL"));
			else
				dataSet.setBigDecimal("MIN_VAL", changedTo.getBigDecimal());
		}
	}

	/**
	 * A directly edited MIN_VAL must not exceed BEST_VAL or MAX_VAL, and the message is chosen the
	 * same way as for the unit minimum.
	 */
	private class DataSetMinValColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception, DataSetException {
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;

			BigDecimal maxVal = dataSet.getBigDecimal("MAX_VAL");
			BigDecimal bVal = dataSet.getBigDecimal("BEST_VAL");

			if ((!dataSet.isNull("BEST_VAL") && changedTo.getBigDecimal().compareTo(bVal) > 0) ||
					(!dataSet.isNull("MAX_VAL") && changedTo.getBigDecimal().compareTo(maxVal) > 0))
				throw new DataSetException(
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
								dataSet.getColumn("MIN_VAL").getCaption(), !dataSet.isNull("BEST_VAL") && changedTo
										.getBigDecimal().compareTo(bVal) > 0 ? dataSet.getColumn(
										"BEST_VAL").getCaption() : dataSet.getColumn("MAX_VAL")
										.getCaption()));
		}
	}

	/**
	 * Keeps UNIT_BEST_VAL between UNIT_MIN_VAL and UNIT_MAX_VAL, checking max first. It mirrors
	 * the value into BEST_VAL, using DFLT_BEST_VAL for zero.
	 */
	private class DataSetUnitBestValColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception, DataSetException {
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;

			BigDecimal maxVal = dataSet.getBigDecimal("UNIT_MAX_VAL");
			BigDecimal mVal = dataSet.getBigDecimal("UNIT_MIN_VAL");

			// Example: with min 5 and max 20, an entry of 25 fails against max, 3 fails against
			// min, and 12 passes.
			if (!dataSet.isNull("UNIT_MAX_VAL") && changedTo.getBigDecimal().compareTo(maxVal) > 0)
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						dataSet.getColumn("UNIT_BEST_VAL").getCaption(), dataSet.getColumn(
								"UNIT_MAX_VAL").getCaption()));

			if (!dataSet.isNull("UNIT_MIN_VAL") && changedTo.getBigDecimal().compareTo(mVal) < 0) {
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						dataSet.getColumn("UNIT_BEST_VAL").getCaption(), dataSet.getColumn(
								"UNIT_MIN_VAL").getCaption()));
			}
		}

		public void changed(DataSet dataSet, Column column, Variant changedTo) {
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				dataSet.setBigDecimal("BEST_VAL", dataSet.getBigDecimal("DFLT_BEST_VAL"));
			else
				dataSet.setBigDecimal("BEST_VAL", changedTo.getBigDecimal());
		}
	}

	/**
	 * BEST_VAL must lie between MIN_VAL and MAX_VAL wherever those are set. Zero is accepted
	 * without any checks.
	 */
	private class DataSetBestValColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column,
				Variant changedTo) throws Exception, DataSetException {
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0)
				return;

			BigDecimal maxVal = dataSet.getBigDecimal("MAX_VAL");
			BigDecimal minVal = dataSet.getBigDecimal("MIN_VAL");

			if (!dataSet.isNull("MAX_VAL") && changedTo.getBigDecimal().compareTo(maxVal) > 0)
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						dataSet.getColumn("BEST_VAL").getCaption(), dataSet.getColumn("MAX_VAL")
								.getCaption()));

			if (!dataSet.isNull("MIN_VAL") && changedTo.getBigDecimal().compareTo(minVal) < 0) {
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						dataSet.getColumn("BEST_VAL").getCaption(), dataSet.getColumn("MIN_VAL")
								.getCaption()));
			}
		}
	}
}

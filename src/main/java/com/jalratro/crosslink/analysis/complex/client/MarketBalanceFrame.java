/*
 * Implements a read-only market balance query screen: the user picks a date range, a base date, a
 * warehouse grouping and a product grouping, and the frame calls the remote MarketBalance service
 * and shows the returned rows in the inherited list table. The constructor builds every column and
 * control in initComponents. prepareData fetches lookup record sets into an array that prepared
 * then reads back by fixed index to fill pick-list data sets, the grouping combos, the tree key
 * setup and the default dates. Whenever a grouping combo changes, updateColumnVisibility clears
 * the results and shows only the columns that fit that grouping. In spread mode the list table
 * shows treeDataSet, which lays the flat dataSet out with SPEC_NUM expanded into columns.
 */
package com.jalratro.crosslink.analysis.complex.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.analysis.complex.intf.MarketBalance;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Builds on the inherited dataSet, listTable, filter and sort panels and toolbar buttons of
 * SingleDataSetFrame; this class defines the column set, the query options and the two ways of
 * showing results.
 */
public class MarketBalanceFrame extends SingleDataSetFrame {

	private JPanel spacerPanel;

	private JPanel optionPanel;

	private JLabel baseDateLabel;

	private JDatePicker baseDatePicker;

	private JLabel fromDateLabel;

	private JDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JDatePicker toDatePicker;

	private JLabel warehGroupLabel;

	private JComboBox warehGroupCombo;

	private JLabel prodGroupLabel;

	private JComboBox prodGroupCombo;

	private JCheckBox spreadCheckBox;

	/**
	 * Lookup rows for the COLOR_CODE and COLOR_NAME pick lists, matched on COLOR_ID; created in
	 * initComponents and filled in prepared.
	 */
	private StorageDataSet colorDataSet;

	/**
	 * Lookup rows shared by the SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists, all matched on
	 * SPEC_ID.
	 */
	private StorageDataSet specDataSet;

	/**
	 * Lookup rows for the BRAND_NAME pick list, matched on BRAND_ID; prepared loads it from
	 * result[11].
	 */
	private StorageDataSet brandDataSet;

	/**
	 * Lookup rows for the EDITION_DESC pick list, whose CODE is matched against the EDITION column
	 * of dataSet.
	 */
	private StorageDataSet editionDataSet;

	/**
	 * Spread view of dataSet; it is attached to dataSet and shown in the table only while spread
	 * mode is on, and its key columns are rebuilt when the product grouping is PRODUCT.
	 */
	private TdDataSet treeDataSet;

	private JPanel extraPanel;

	private JCheckBox companyCheckBox;

	private JCheckBox lowerUnitCheckBox;

	private JCheckBox summaryCheckBox;

	/**
	 * Footer labels and read-only fields that show the totals of the TTL_* aggregate columns; the
	 * footer starts hidden and the summary check box toggles it.
	 */
	private JLabel ttlRtQtyLabel;

	private JdbTextField ttlRtQtyField;

	private JLabel ttlRtValLabel;

	private JdbTextField ttlRtValField;

	private JLabel ttlAcRtQtyLabel;

	private JdbTextField ttlAcRtQtyField;

	private JLabel ttlAcRtValLabel;

	private JdbTextField ttlAcRtValField;

	private JLabel ttlMktStkLabel;

	private JdbTextField ttlMktStkField;

	private JLabel ttlMktCostLabel;

	private JdbTextField ttlMktCostField;

	/**
	 * Filled in prepared from the product category record set at result[13].
	 */
	private StorageDataSet categoryDataSet;

	/**
	 * Raw system parameter text of semicolon-separated KEY=VALUE entries; read in prepareData and
	 * parsed in prepared.
	 */
	private String propertyFields;

	/**
	 * Value of the PROD_CLS entry of propertyFields, a '+'-separated field list; stays null when
	 * no such entry exists, which turns off the column extension and the extra visibility pass.
	 */
	private String extendedFields;

	private JPanel bottomPanel;

	/**
	 * Semicolon-separated column list used as the value part of the first tree key; prepared
	 * appends the base list and hands the buffer to the column extender.
	 */
	private StringBuffer keyColumnList = new StringBuffer();

	/**
	 * Columns in the order they are given to dataSet, which is also the order the pick-list search
	 * in updateColumnVisibility walks.
	 */
	private ArrayList<Column> columnList = new ArrayList<>();

	public MarketBalanceFrame() {
		// pack below sizes the frame to its preferred size, so these bounds mainly fix the
		// starting location.
		this.setBounds(0, 0, 800, 400);
		// A failure in initComponents is only printed, so the frame may open with controls missing
		// and later null fields.
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.pack();
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder canVaraint = new VariantHolder();
		super.canView = SysUserPaHelper.validate(null, "MARKET_BALANCE_QUERY", Global.UNKNOWN_ID, canVaraint);

		super.canInsert = false;
		super.canModify = false;
		super.canDelete = false;
	}

	@Override
	protected Object prepareData() throws Exception {
		super.entityClass = MarketBalance.class;

		// Slots 0, 1, 11, 12 and 13 fill the lookup data sets, 2 and 3 the grouping combos, and 7
		// to 9 the spec expansion of the tree.
		Object[] result = new Object[14];

		result[0] = ColorHelper.getRecordSet();
		result[1] = SpecHelper.getRecordSet();
		result[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
		result[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		result[5] = BrandHelper.getRecordSet();
		result[6] = SysCodeHelper.getRecordSet("GENDER");
		result[7] = SpecHelper.getSpecValues();
		result[8] = SpecHelper.getSpecCaptions();
		result[9] = SpecHelper.getDefaultSpecNumber();
		result[10] = SysCodeHelper.getRecordSet("MKT_TYPE");
		result[11] = BrandHelper.getRecordSet();
		result[12] = SysCodeHelper.getRecordSet("EDITION");
		result[13] = ProductCategoryHelper.getRecordSet();

		// Kept in a field instead of the array; prepared parses it.
		propertyFields = SysParameterHelper.getValue("MKB_PROPERTY_FIELDS");

		return result;
	}

	@Override
	protected void prepared(Object data) throws Exception {
		Object[] result = (Object[]) data;

		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) result[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) result[1]);
		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) result[11]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) result[12]);
		DataSetHelper.loadFromRecordSet(categoryDataSet, (RecordSet) result[13]);

		// Index into the combo model of the WAREHOUSE code; the +1 skips the blank first entry,
		// and with no such code it stays 0, the blank entry.
		int warehIndex = 0;
		Vector<CodeValue> warehVector = new Vector<>();
		// The blank entry lets the user pick no grouping; its code "" falls to the hide-all
		// branches of updateColumnVisibility.
		warehVector.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) result[2]).recordCount(); i++) {
			if (((RecordSet) result[2]).getRecord(i).getField("CODE").getString().equals("WAREHOUSE")) {
				// Codes [WAREH_OWNER, WAREHOUSE] put WAREHOUSE at model position 2; if the code
				// occurs more than once, the last match wins.
				warehIndex = i + 1;
			}
			warehVector.add(new CodeValue(((RecordSet) result[2]).getRecord(i).getField("CODE").getString(),
					((RecordSet) result[2]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		DefaultComboBoxModel warehModel = new DefaultComboBoxModel(warehVector);
		warehGroupCombo.setModel(warehModel);

		// Same scheme as warehIndex, looking for the PRODUCT code.
		int prodIndex = 0;
		Vector<CodeValue> prodVector = new Vector<>();
		prodVector.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) result[3]).recordCount(); i++) {
			if (((RecordSet) result[3]).getRecord(i).getField("CODE").getString().equals("PRODUCT")) {
				prodIndex = i + 1;
			}
			prodVector.add(new CodeValue(((RecordSet) result[3]).getRecord(i).getField("CODE").getString(),
					((RecordSet) result[3]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		DefaultComboBoxModel model = new DefaultComboBoxModel(prodVector);
		prodGroupCombo.setModel(model);

		// For a parameter such as A=x;PROD_CLS=PROD_CAT_ID@1+BRAND_ID, extendedFields becomes
		// PROD_CAT_ID@1+BRAND_ID; entries without '=' are ignored and a later PROD_CLS entry
		// replaces an earlier one.
		if (propertyFields != null && propertyFields.length() > 0) {
			String[] properties = propertyFields.split(";");
			for (String property : properties) {
				String[] kv = property.split("=");
				// An entry with more than one '=' is split into three or more parts and only the
				// text between the first two is kept.
				if (kv.length >= 2) {
					if (kv[0].equalsIgnoreCase("PROD_CLS")) {
						extendedFields = kv[1];
					}
				}
			}
		}

		// Appended rather than assigned, so each call adds the list again to whatever the buffer
		// holds.
		keyColumnList.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID");
		if (extendedFields != null && extendedFields.length() > 0) {
			// The extender receives the field list, dataSet, the key buffer and PROD_CAT_NAME;
			// updateColumnVisibility later looks up PROD_CAT_ID_n columns that must exist in
			// dataSet.
			DocProductClassColumnsExtender.extend(extendedFields, dataSet, keyColumnList, "PROD_CAT_NAME");
		}

		SysInformation information = new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SysInformation.class);
		// From and to dates come from the server clock, while the base date below comes from the
		// local calendar.
		fromDatePicker.setDate(information.now());
		toDatePicker.setDate(information.now());
		// One month back plus one day: on the 15th of a month the base date is the 16th of the
		// previous month, with the local time of day kept.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		c.add(Calendar.DATE, 1);
		baseDatePicker.setDate(c.getTime());

		// The measure columns are left out of the filter conditions and of the sort choices; both
		// fields share this one array.
		omitConditionItems = new String[] { "RT_QTY", "RT_VAL", "AC_RT_QTY", "AC_RT_VAL", "MKT_STK", "MKT_COST" };
		omitSortItems = omitConditionItems;

		// The table header groups spec columns by the SPEC_GRP_ID of each row, using the spec
		// settings for header mode and fixed line count.
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Initial tree keys that include warehouse and company levels; updateColumnVisibility
		// replaces them whenever the product grouping is PRODUCT.
		treeDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID", "WAREH_NUM:*=WAREH_NAME",
				"COMPANY_CODE:*=COMPANY_NAME", "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "EDITION:#*=EDITION_DESC" });
		treeDataSet.setValueColumns(
				new String[] { "RT_QTY=#s", "RT_VAL=#s", "AC_RT_QTY=#s", "AC_RT_VAL=#s", "MKT_STK=#s", "MKT_COST=#s" });
		treeDataSet.setEnabledValueColumns(
				new String[] { "RT_QTY", "RT_VAL", "AC_RT_QTY", "AC_RT_VAL", "MKT_STK", "MKT_COST" });
		// SPEC_NUM is the key spread into columns, using the spec values, their captions and the
		// default spec number from prepareData.
		treeDataSet.setExpandedKeyValues((ArrayList) result[7]);
		treeDataSet.setExpandedKeyCaptions((HashMap) result[8]);
		treeDataSet.setExpandedKeyName("SPEC_NUM");
		treeDataSet.setDefaultExpandedKeyValue((Variant) result[9]);

		// Filter panel variable carrying the right code, so pickers opened from the filter can
		// check the same privilege.
		dataSetFilterPanel.getVariables().put("PRIV_MARKET_BALANCE_QUERY", "MARKET_BALANCE_QUERY");

		// Runs while both combos still show their blank entries, which hides every grouping
		// column; the selections below can fire the combo listeners, which run it again for the
		// default groupings.
		updateColumnVisibility();
		// JComboBox fires item events for both the deselected and the selected item, so each real
		// change runs updateColumnVisibility twice.
		warehGroupCombo.setSelectedIndex(warehIndex);
		prodGroupCombo.setSelectedIndex(prodIndex);
	}

	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "PROD_CLS_CODE", "WAREH_NUM", "PROD_CODE" }, new ConditionValuePickable() {
					@Override
					public boolean pick(ConditionItem item, VariantHolder<Object> value) {
						RecordSet rs;
						Object result = null;
						if (item.name.equals("PROD_CLS_CODE")) {
							if ((rs = ProductClassSelectDialog.select(MarketBalanceFrame.this,
									null, true, false)) != null) {
								// More than one selected row gives a String array of codes in
								// dialog order; exactly one gives a single String.
								if (rs.recordCount() > 1) {
									result = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) result)[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();
									}
								} else {
									result = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
								}
							}
						} else if (item.name.equals("PROD_CODE")) {
							if ((rs = ProductSelectDialog.select(MarketBalanceFrame.this,
									null, true, false)) != null) {
								if (rs.recordCount() > 1) {
									result = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) result)[i] = rs.getRecord(i).getField("PROD_CODE").getString();
									}
								} else {
									result = rs.getRecord(0).getField("PROD_CODE").getString();
								}
							}
						} else {
							if (item.name.equals("WAREH_NUM")) {
								// Warehouse choices are restricted to units of type WH under the
								// session's OWNER_ID and to the MARKET_BALANCE_QUERY right; the
								// selected UNIT_NUM values become the condition value.
								if ((rs = SysOwnerUnitSelectDialog.select(
										MarketBalanceFrame.this,
										(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null,
										false, true, "MARKET_BALANCE_QUERY")) != null) {
									if (rs.recordCount() > 1) {
										result = new String[rs.recordCount()];
										for (int i = 0; i < rs.recordCount(); i++) {
											((String[]) result)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
										}
									} else {
										result = rs.getRecord(0).getField("UNIT_NUM").getString();
									}
								}
							}
						}
						
						if (result != null) {
							value.value = result;
						}
						return result != null ? true : false;
					}
				});

		// Sort choices are rebuilt from dataSet columns except the omitted measures;
		// updateColumnVisibility does the same after it changes visibility.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);
	}

	@Override
	protected Object listEntity(Object conditions) throws Exception {
		// At least one of company and lower unit must be included, so with both unchecked company
		// is checked again before querying.
		if (!companyCheckBox.isSelected() && !lowerUnitCheckBox.isSelected()) {
			companyCheckBox.setSelected(true);
		}

		Date fromDate = fromDatePicker.getDate();
		Date baseDate = baseDatePicker.getDate();
		Date toDate = toDatePicker.getDate();
		// Required dates are checked in the order from, base, to; the first missing one gets the
		// focus and its localized required-field message is thrown, so no query is sent.
		if (fromDate == null) {
			fromDatePicker.requestFocusInWindow();
			throw new Exception(
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							new Object[] { DataModel.getDefault().getCaption("FROM_DATE") }));
		}
		if (baseDate == null) {
			baseDatePicker.requestFocusInWindow();
			throw new Exception(
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							new Object[] { DataModel.getDefault().getCaption("BASE_DATE") }));
		}
		if (toDate == null) {
			toDatePicker.requestFocusInWindow();
			throw new Exception(
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							new Object[] { DataModel.getDefault().getCaption("TO_DATE") }));
		}

		// The blank combo entry yields "", which is sent as the group code.
		String warehouseGroup = ((CodeValue) warehGroupCombo.getSelectedItem()).code.toString();
		String productGroup = ((CodeValue) prodGroupCombo.getSelectedItem()).code.toString();

		HashMap groupString = new HashMap();
		groupString.put("WAREHOUSE", warehouseGroup);
		groupString.put("PRODUCT", productGroup);

		HashMap dateString = new HashMap();
		dateString.put("FROM_DATE", fromDate);
		dateString.put("BASE_DATE", baseDate);
		dateString.put("TO_DATE", toDate);

		// Bit 1 is company, bit 2 is lower unit: company only gives 1, lower unit only 2, both 3;
		// the check above rules out 0.
		int mode = 0;
		if (companyCheckBox.isSelected())
			mode |= 0x1;
		if (lowerUnitCheckBox.isSelected()) {
			mode |= 0x2;
		}

		// The holder is given an empty TransientRecordSet for the service to fill and is returned
		// as the result.
		VariantHolder periodsHolder = new VariantHolder();
		periodsHolder.value = new TransientRecordSet();
		VariantHolder errMsgHolder = new VariantHolder();

		// A false return from the service becomes a RemoteException carrying the message it put in
		// errMsgHolder.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(MarketBalance.class)
				.list(mode, groupString, dateString, conditions, periodsHolder, errMsgHolder)) {
			throw new RemoteException((String) errMsgHolder.value);
		}

		return (RecordSet) periodsHolder.value;
	}

	/**
	 * Both the table and the tree are detached and dataSet is emptied first, so rows fetched under
	 * the old grouping never show with the new column set and the frame is not flagged as
	 * modified.
	 */
	private void updateColumnVisibility() {
		listTable.setDataSet(null);
		treeDataSet.setDataSet(null);
		dataSet.empty();
		super.setModified(false);

		// The blank entry gives "", which takes the final else branches and hides every warehouse
		// or product grouping column.
		String warehouseGroup = ((CodeValue) warehGroupCombo.getSelectedItem()).code.toString();
		String productGroup = ((CodeValue) prodGroupCombo.getSelectedItem()).code.toString();

		// Exactly one warehouse level is shown: WAREHOUSE shows number and name, WAREH_OWNER the
		// company, FISCAL_UNIT the fiscal unit.
		if (warehouseGroup.equals("WAREHOUSE")) {
			dataSet.getColumn("WAREH_NUM").setVisible(1);
			dataSet.getColumn("WAREH_NAME").setVisible(1);

			dataSet.getColumn("COMPANY_CODE").setVisible(0);
			dataSet.getColumn("COMPANY_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroup.equals("WAREH_OWNER")) {
			dataSet.getColumn("COMPANY_CODE").setVisible(1);
			dataSet.getColumn("COMPANY_NAME").setVisible(1);

			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroup.equals("FISCAL_UNIT")) {
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);

			dataSet.getColumn("COMPANY_CODE").setVisible(0);
			dataSet.getColumn("COMPANY_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
		} else {
			dataSet.getColumn("COMPANY_CODE").setVisible(0);
			dataSet.getColumn("COMPANY_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		}

		// PRODUCT shows all product, color, spec and edition columns; PROD_CLS, PROD_COLOR and
		// PROD_SPEC show class, name, brand and category, plus color or spec columns for the last
		// two.
		if (productGroup.equals("PRODUCT")) {
			dataSet.getColumn("PROD_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NUM").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(1);
		} else if (productGroup.equals("PROD_CLS")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);

			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroup.equals("PROD_CAT")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroup.equals("PROD_COLOR")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);

			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroup.equals("PROD_SPEC")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);

			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NUM").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroup.equals("BRAND")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		}

		// Each '+'-separated field is visible for the PRODUCT, PROD_CLS, PROD_SPEC and PROD_COLOR
		// groupings; a PROD_CAT_ID@n field is also visible for the PROD_CAT@n grouping.
		if (extendedFields != null && extendedFields.length() > 0) {
			String[] fields = extendedFields.split("\\+");
			for (String field : fields) {
				String targetColumn = field;
				int categoryLevel = 0;

				boolean visible = (productGroup.equals("PRODUCT") || productGroup.equals("PROD_CLS")
						|| productGroup.equals("PROD_SPEC") || productGroup.equals("PROD_COLOR"));
				
				// For PROD_CAT_ID@2{x} the level is the text between '@' and '{', 2, giving target
				// PROD_CAT_ID_2; without braces the level runs to the end, and a non-numeric level
				// throws NumberFormatException from this method.
				if (field.startsWith("PROD_CAT_ID@")) {
					int length;
					if (field.contains("{") && field.contains("}")) {
						length = field.indexOf("{");
					} else {
						length = field.length();
					}
					
					categoryLevel = Integer
							.parseInt(field.substring(field.indexOf("@") + 1, length));
					targetColumn = "PROD_CAT_ID_" + categoryLevel;
					
					visible = visible || productGroup.equals("PROD_CAT@" + categoryLevel);
				}

				// Fields whose target column does not exist are skipped without error.
				Column column = dataSet.hasColumn(targetColumn);
				if (column == null) {
					continue;
				}

				// If a pick-list column writes into exactly the target column (PROD_CAT_ID_n),
				// that column's visibility is set instead of the target column. When more than one
				// matches, the last one in column order wins. The target column must exist, or
				// the field is skipped before this search runs.
				for (int i = 0; i < dataSet.getColumnCount(); i++) {
					Column pcol = dataSet.getColumn(i);
					if (pcol.getPickList() != null && pcol.getPickList().getDestinationColumns().length == 1
							&& pcol.getPickList().getDestinationColumns()[0].equals(targetColumn)) {
						column = pcol;
					}
				}

				// Applies the visibility to the target column or the pick-list column found above.
				column.setVisible(visible ? 1 : 0);
			}
		}

		// Visibility decides which columns the sort list offers, so it is rebuilt after every
		// change.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);

		// Only the PRODUCT grouping resets the tree keys, with the warehouse or company level
		// matching the warehouse grouping; other groupings keep whatever keys were set last.
		if (productGroup.equals("PRODUCT")) {
			if (warehouseGroup.equals("WAREHOUSE")) {
				// The first key uses keyColumnList, so columns added by the extender join the
				// product class level.
				treeDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + keyColumnList.toString(),
						"WAREH_NUM:*=WAREH_NAME", "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "EDITION:#*=EDITION_DESC" });
			} else if (warehouseGroup.equals("WAREH_OWNER")) {
				treeDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + keyColumnList.toString(),
						"COMPANY_CODE:*=COMPANY_NAME", "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "EDITION:#*=EDITION_DESC" });
			} else {
				treeDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + keyColumnList.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });
			}

			// Spreading is offered only for PRODUCT; for other groupings the box is disabled and
			// the flat view is used even if it is checked.
			spreadCheckBox.setEnabled(true);
		} else {
			spreadCheckBox.setEnabled(false);
		}

		// Reattaches the table detached at the start of this method, choosing tree or flat view.
		setSpreadMode(spreadCheckBox.isEnabled() && spreadCheckBox.isSelected());

		// Reselects the current row of the table's new data set so the view and the footer follow
		// it.
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
	}

	private void setSpreadMode(boolean spreaded) {
		// Spread mode attaches the tree to dataSet and publishes it through the inherited
		// tdDataSet field; flat mode clears that field and shows dataSet directly.
		if (spreaded) {
			treeDataSet.setDataSet(dataSet);
			tdDataSet = treeDataSet;
			listTable.setDataSet(treeDataSet);
		} else {
			tdDataSet = null;
			listTable.setDataSet(dataSet);
		}

		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		// Refreshes the inherited status display for the data set now shown.
		showStatus();
	}

	private void initComponents() throws Exception {

		colorDataSet = new StorageDataSet();

		specDataSet = new StorageDataSet();

		brandDataSet = new StorageDataSet();

		editionDataSet = new StorageDataSet();

		categoryDataSet = new StorageDataSet();

		// Grouping columns start hidden; updateColumnVisibility shows the ones that fit the chosen
		// groupings.
		Column fuidColumn = new Column();
		fuidColumn.setVisible(0);
		fuidColumn.setModel("STB.FSCL_UNIT_ID");

		Column fucodeColumn = new Column();
		fucodeColumn.setVisible(0);
		fucodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

		Column funameColumn = new Column();
		funameColumn.setVisible(0);
		funameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column companyidColumn = new Column();
		companyidColumn.setVisible(0);
		companyidColumn.setModel("COMPANY.COMPANY_ID");

		Column companycodeColumn = new Column();
		companycodeColumn.setVisible(0);
		companycodeColumn.setModel("COMPANY.COMPANY_CODE");

		Column companynameColumn = new Column();
		companynameColumn.setVisible(0);
		companynameColumn.setModel("COMPANY.COMPANY_NAME");

		Column warehidColumn = new Column();
		warehidColumn.setVisible(0);
		warehidColumn.setModel("WAREH_STK.WAREH_ID");

		Column warehnumColumn = new Column();
		warehnumColumn.setVisible(0);
		warehnumColumn.setModel("WAREH.WAREH_NUM");

		Column warehnameColumn = new Column();
		warehnameColumn.setVisible(0);
		warehnameColumn.setModel("WAREH.WAREH_NAME");

		Column prodclsidColumn = new Column();
		prodclsidColumn.setVisible(0);
		prodclsidColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodclscodeColumn = new Column();
		prodclscodeColumn.setVisible(0);
		prodclscodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodidColumn = new Column();
		prodidColumn.setVisible(0);
		prodidColumn.setModel("WAREH_STK.PROD_ID");

		Column prodcodeColumn = new Column();
		prodcodeColumn.setVisible(0);
		prodcodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodnameColumn = new Column();
		prodnameColumn.setVisible(0);
		prodnameColumn.setModel("PROD_CLS.PROD_NAME");

		Column prodcatidColumn = new Column();
		prodcatidColumn.setVisible(0);
		prodcatidColumn.setModel("PROD_CAT.PROD_CAT_ID");

		Column prodcatnameColumn = new Column();
		prodcatnameColumn.setVisible(0);
		prodcatnameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");

		Column colorCodeColumn = new Column();
		// Shows COLOR_CODE by matching this row's COLOR_ID against COLOR_ID in colorDataSet; the
		// last argument asks DataExpress to enforce that the value exists in the lookup.
		colorCodeColumn.setPickList(
				new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
						new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column colorNameColumn = new Column();
		colorNameColumn.setPickList(
				new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
						new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setVisible(0);
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		Column specgroupidColumn = new Column();
		specgroupidColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		specgroupidColumn.setVisible(0);

		Column specidColumn = new Column();
		specidColumn.setVisible(0);
		specidColumn.setModel("SPEC.SPEC_ID");

		Column specCodeColumn = new Column();
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		specCodeColumn.setPickList(
				new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);

		// SPEC_NUM is also the key treeDataSet spreads into columns.
		Column specNumberColumn = new Column();
		specNumberColumn.setModel("SPEC.SPEC_NUM");
		specNumberColumn.setPickList(
				new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
						new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumberColumn.setVisible(0);

		Column specNameColumn = new Column();
		specNameColumn.setVisible(0);
		specNameColumn.setPickList(
				new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");

		Column editionCodeColumn = new Column();
		editionCodeColumn.setModel("PRODUCT.EDITION");
		editionCodeColumn.setVisible(0);

		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Matches the EDITION column of this data set against CODE in editionDataSet and shows its
		// DESCRIPTION.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));

		Column brandIdColumn = new Column();
		brandIdColumn.setVisible(0);
		brandIdColumn.setModel("PROD_CLS.BRAND_ID");

		Column brandNameColumn = new Column();
		brandNameColumn.setPickList(
				new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
						new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandNameColumn.setModel("BRAND.BRAND_NAME");

		Column mktIdColumn = new Column();
		mktIdColumn.setVisible(0);
		mktIdColumn.setModel("PROD_CLS.MKT_TYPE");

		Column mktDescColumn = new Column();
		mktDescColumn.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");
		mktDescColumn.setVisible(0);

		// Each measure has two columns on one model field: a plain one shown per row and a hidden
		// aggregate one holding the total for the footer.
		Column rtQtyExitangeColumn = new Column();
		rtQtyExitangeColumn.setModel("MKB.RT_QTY");

		Column rtQtyColumn = new Column();
		rtQtyColumn.setModel("MKB.RT_QTY");
		rtQtyColumn.setVisible(0);
		// A null group column list sums RT_QTY over all rows of dataSet; if RT_QTY holds 3 and 5
		// in two rows, TTL_RT_QTY shows 8.
		rtQtyColumn.setAgg(new AggDescriptor(null, "RT_QTY", new SumAggOperator()));
		rtQtyColumn.setCalcType(CalcType.AGGREGATE);
		// The explicit name keeps the total apart from the plain column of the same model, and the
		// footer field binds to this name.
		rtQtyColumn.setColumnName("TTL_RT_QTY");

		Column rtValExitangeColumn = new Column();
		rtValExitangeColumn.setModel("MKB.RT_VAL");

		Column rtValColumn = new Column();
		rtValColumn.setModel("MKB.RT_VAL");
		rtValColumn.setColumnName("TTL_RT_VAL");
		rtValColumn.setVisible(0);
		rtValColumn.setAgg(new AggDescriptor(null, "RT_VAL", new SumAggOperator()));
		rtValColumn.setCalcType(CalcType.AGGREGATE);

		Column acRtQtyExitangeColumn = new Column();
		acRtQtyExitangeColumn.setModel("MKB.AC_RT_QTY");

		Column acRtQtyColumn = new Column();
		acRtQtyColumn.setModel("MKB.AC_RT_QTY");
		acRtQtyColumn.setVisible(0);
		acRtQtyColumn.setAgg(new AggDescriptor(null, "AC_RT_QTY", new SumAggOperator()));
		acRtQtyColumn.setCalcType(CalcType.AGGREGATE);
		acRtQtyColumn.setColumnName("TTL_AC_RT_QTY");

		Column acRtValExitangeColumn = new Column();
		acRtValExitangeColumn.setModel("MKB.AC_RT_VAL");

		Column acRtValColumn = new Column();
		acRtValColumn.setModel("MKB.AC_RT_VAL");
		acRtValColumn.setVisible(0);
		acRtValColumn.setAgg(new AggDescriptor(null, "AC_RT_VAL", new SumAggOperator()));
		acRtValColumn.setCalcType(CalcType.AGGREGATE);
		acRtValColumn.setColumnName("TTL_AC_RT_VAL");

		Column mktStkColumn = new Column();
		mktStkColumn.setModel("MKB.MKT_STK");

		Column ttlMktStkColumn = new Column();
		ttlMktStkColumn.setModel("MKB.MKT_STK");
		ttlMktStkColumn.setVisible(0);
		ttlMktStkColumn.setAgg(new AggDescriptor(null, "MKT_STK", new SumAggOperator()));
		ttlMktStkColumn.setCalcType(CalcType.AGGREGATE);
		ttlMktStkColumn.setColumnName("TTL_MKT_STK");

		Column mktCostExitangeColumn = new Column();
		mktCostExitangeColumn.setModel("MKB.MKT_COST");

		Column mktCostColumn = new Column();
		mktCostColumn.setModel("MKB.MKT_COST");
		mktCostColumn.setVisible(0);
		mktCostColumn.setAgg(new AggDescriptor(null, "MKT_COST", new SumAggOperator()));
		mktCostColumn.setCalcType(CalcType.AGGREGATE);
		mktCostColumn.setColumnName("TTL_MKT_COST");

		// The order here is the column order of dataSet; the totals must come after the columns
		// they sum only as far as DataExpress needs, so keep pairs together when reordering.
		columnList.addAll(Arrays.asList(new Column[] { fuidColumn, fucodeColumn, funameColumn, companyidColumn,
				companycodeColumn, companynameColumn, warehidColumn, warehnumColumn, warehnameColumn, prodclsidColumn,
				prodclscodeColumn, prodidColumn, prodcodeColumn, prodnameColumn, brandIdColumn, brandNameColumn,
				mktIdColumn, mktDescColumn, prodcatidColumn, prodcatnameColumn, colorIdColumn, colorCodeColumn,
				colorNameColumn, specgroupidColumn, specidColumn, specCodeColumn, specNumberColumn, specNameColumn,
				editionCodeColumn, editionDescColumn, rtQtyExitangeColumn, rtQtyColumn, rtValExitangeColumn,
				rtValColumn, acRtQtyExitangeColumn, acRtQtyColumn, acRtValExitangeColumn, acRtValColumn,
				mktStkColumn, ttlMktStkColumn, mktCostExitangeColumn, mktCostColumn }));
		dataSet.setColumns(columnList.toArray(new Column[0]));

		// The data set is opened here so the footer fields and updateColumnVisibility can reach
		// its columns before any query runs.
		dataSet.open();

		// Sized from the row height: with 20-pixel rows the table pane prefers 760 by 300 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 38, listTable.getRowHeight() * 15));

		inletPanel.setBorder(new BevelBorder(1));
		inletPanel.setLayout(new BorderLayout());

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ANALYSIS"),
				new Object[] { DataModel.getDefault().getCaption("MKB") }));
		inletPanel.setLayout(new BorderLayout());
		// This titled border replaces the bevel border set a few lines earlier.
		inletPanel
				.setBorder(new TitledBorder(null,
						MessageFormat
								.format(DataModel.getDefault().getCaption("QUERY_OF"),
										new Object[] { DataModel.getDefault().getCaption("MKB") }),
						0, 0, null, null));

		// Even grid columns and rows are 5-pixel gaps; controls sit in columns 1, 2, 4 and 5 and
		// in rows 0, 2, 4 and 6.
		GridBagLayout panel7Layout = new GridBagLayout();
		panel7Layout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
		panel7Layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		filterModePanel.setLayout(panel7Layout);
		{
			fromDateLabel = new JLabel();
			filterModePanel.add(fromDateLabel,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
							new Insets(0, 0, 0, 0), 0, 0));
			fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		}
		{
			fromDatePicker = new JDatePicker();
			filterModePanel.add(fromDatePicker,
					new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			toDateLabel = new JLabel();
			filterModePanel.add(toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		}
		{
			toDatePicker = new JDatePicker();
			filterModePanel.add(toDatePicker,
					new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			baseDateLabel = new JLabel();
			filterModePanel.add(baseDateLabel,
					new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
							new Insets(0, 0, 0, 0), 0, 0));
			baseDateLabel.setText(DataModel.getDefault().getLabel("BASE_DATE"));
		}
		{
			baseDatePicker = new JDatePicker();
			filterModePanel.add(baseDatePicker,
					new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
							new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			warehGroupLabel = new JLabel();
			filterModePanel.add(warehGroupLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			warehGroupLabel.setText(
					MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"),
							new Object[] { DataModel.getDefault().getCaption("WAREH") }));
		}
		{
			warehGroupCombo = new JComboBox();
			warehGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
			warehGroupCombo.addItemListener(new WarehGroupComboItemListener());
			filterModePanel.add(warehGroupCombo,
					new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			prodGroupLabel = new JLabel();
			filterModePanel.add(prodGroupLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			prodGroupLabel.setText(
					MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"),
							new Object[] { DataModel.getDefault().getCaption("PRODUCT") }));
		}
		{
			prodGroupCombo = new JComboBox();
			prodGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
			prodGroupCombo.addItemListener(new ProdGroupComboItemListener());
			filterModePanel.add(prodGroupCombo,
					new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			extraPanel = new JPanel();
			GridBagLayout jPanel2Layout = new GridBagLayout();
			jPanel2Layout.columnWidths = new int[] { 5, 5, 5 };
			extraPanel.setLayout(jPanel2Layout);
			filterModePanel.add(extraPanel,
					new GridBagConstraints(4, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			// The empty bottom panel in row 7 takes all extra height, which keeps the option rows
			// at the top.
			filterModePanel.add(bottomPanel, new GridBagConstraints(0, 7, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		// The frame is query only, so the edit buttons and the toolbar component right after the
		// cancel button are hidden.
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);

		// Created here, after the data set is opened, because prepared and updateColumnVisibility
		// configure it.
		treeDataSet = new TdDataSet();

		// Starts unchecked, so results first show flat.
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadCheckBox.setSelected(false);
		mainToolBar.add(spreadCheckBox);
		
		{
			optionPanel = new JPanel();
			optionPanel.setLayout(new GridBagLayout());
			filterModePanel.add(optionPanel,
					new GridBagConstraints(1, 6, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			{
				companyCheckBox = new JCheckBox();
				optionPanel.add(companyCheckBox,
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				// Company starts checked, which matches the mode listEntity forces when both boxes
				// are cleared.
				companyCheckBox.setSelected(true);
				companyCheckBox.setText(DataModel.getDefault().getCaption("COMPANY"));
			}
			{
				lowerUnitCheckBox = new JCheckBox();
				// Lower unit changes the filter schema; it also adds bit 2 to the query mode.
				lowerUnitCheckBox.addItemListener(new LowerUnitCheckItemListener());
				optionPanel.add(lowerUnitCheckBox,
						new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				lowerUnitCheckBox.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
			}
			{
				spacerPanel = new JPanel();
				optionPanel.add(spacerPanel,
						new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
		}
		{
			summaryCheckBox = new JCheckBox();
			// The footer starts hidden below, and this box flips its visibility on each click, so
			// both stay in step while nothing else changes the footer.
			summaryCheckBox.addActionListener(new SummaryCheckActionListener());
			summaryCheckBox.setText(
					MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
							new Object[] { DataModel.getDefault().getCaption("SUMMARY") }));
			summaryCheckBox.setSelected(false);
			mainToolBar.add(summaryCheckBox);
		}

		listFooterPanel.setVisible(false);

		GridBagLayout listFooterPanelLayout = new GridBagLayout();
		listFooterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		// Label and field pairs sit in columns 1 and 2, 4 and 5, 7 and 8, 10 and 11, with 5-pixel
		// gaps; the second row holds the market stock and cost totals.
		listFooterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		listFooterPanel
				.setBorder(new TitledBorder(null,
						MessageFormat
								.format(DataModel.getDefault().getCaption("INFO_OF"),
										new Object[] { DataModel.getDefault().getCaption("SUMMARY") }),
						0, 0, null, null));
		listFooterPanel.setLayout(listFooterPanelLayout);
		{
			ttlRtQtyLabel = new JLabel();
			ttlRtQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
					new Object[] { DataModel.getDefault().getCaption("MKB.RT_QTY") }));
			listFooterPanel.add(ttlRtQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			// Bound by name to the aggregate column, so it always shows the total of all rows
			// rather than a per-row value.
			ttlRtQtyField = new JdbTextField();
			ttlRtQtyField.setEditable(false);
			ttlRtQtyField.setColumns(6);
			ttlRtQtyField.setDataSet(dataSet);
			ttlRtQtyField.setColumnName("TTL_RT_QTY");
			listFooterPanel.add(ttlRtQtyField,
					new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlRtValLabel = new JLabel();
			ttlRtValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
					new Object[] { DataModel.getDefault().getCaption("MKB.RT_VAL") }));
			listFooterPanel.add(ttlRtValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlRtValField = new JdbTextField();
			ttlRtValField.setEditable(false);
			ttlRtValField.setColumns(6);
			ttlRtValField.setDataSet(dataSet);
			ttlRtValField.setColumnName("TTL_RT_VAL");
			listFooterPanel.add(ttlRtValField,
					new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlAcRtQtyLabel = new JLabel();
			ttlAcRtQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
					new Object[] { DataModel.getDefault().getCaption("MKB.AC_RT_QTY") }));
			listFooterPanel.add(ttlAcRtQtyLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlAcRtQtyField = new JdbTextField();
			ttlAcRtQtyField.setEditable(false);
			ttlAcRtQtyField.setColumns(6);
			ttlAcRtQtyField.setDataSet(dataSet);
			ttlAcRtQtyField.setColumnName("TTL_AC_RT_QTY");
			listFooterPanel.add(ttlAcRtQtyField,
					new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlAcRtValLabel = new JLabel();
			ttlAcRtValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
					new Object[] { DataModel.getDefault().getCaption("MKB.AC_RT_VAL") }));
			listFooterPanel.add(ttlAcRtValLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlAcRtValField = new JdbTextField();
			ttlAcRtValField.setEditable(false);
			ttlAcRtValField.setColumns(6);
			ttlAcRtValField.setDataSet(dataSet);
			ttlAcRtValField.setColumnName("TTL_AC_RT_VAL");
			listFooterPanel.add(ttlAcRtValField,
					new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlMktStkLabel = new JLabel();
			ttlMktStkLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
					new Object[] { DataModel.getDefault().getCaption("MKB.MKT_STK") }));
			listFooterPanel.add(ttlMktStkLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlMktStkField = new JdbTextField();
			ttlMktStkField.setEditable(false);
			ttlMktStkField.setColumns(6);
			ttlMktStkField.setDataSet(dataSet);
			ttlMktStkField.setColumnName("TTL_MKT_STK");
			listFooterPanel.add(ttlMktStkField,
					new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlMktCostLabel = new JLabel();
			ttlMktCostLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
					new Object[] { DataModel.getDefault().getCaption("MKB.MKT_COST") }));
			listFooterPanel.add(ttlMktCostLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			ttlMktCostField = new JdbTextField();
			ttlMktCostField.setEditable(false);
			ttlMktCostField.setColumns(6);
			ttlMktCostField.setDataSet(dataSet);
			ttlMktCostField.setColumnName("TTL_MKT_COST");
			listFooterPanel.add(ttlMktCostField,
					new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
	}

	private class ProdGroupComboItemListener implements ItemListener {
		/**
		 * Regrouping changes which columns are valid, so the results are cleared and visibility
		 * redone.
		 */
		public void itemStateChanged(ItemEvent evt) {
			updateColumnVisibility();
		}
	}

	private class WarehGroupComboItemListener implements ItemListener {
		/**
		 * Same handling as the product grouping combo.
		 */
		public void itemStateChanged(ItemEvent evt) {
			updateColumnVisibility();
		}
	}

	private class SpreadedCheckActionListener implements ActionListener {
		/**
		 * Uses only the box state; the box is enabled just for the PRODUCT grouping.
		 */
		public void actionPerformed(ActionEvent evt) {
			setSpreadMode(spreadCheckBox.isSelected());
		}
	}

	private class SummaryCheckActionListener implements ActionListener {
		/**
		 * Toggles the footer with the box's clicks rather than reading the box state.
		 */
		public void actionPerformed(ActionEvent evt) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	private class LowerUnitCheckItemListener implements ItemListener {
		/**
		 * Checking lower unit switches the filter panel to the LOWER schema and sets the unit type
		 * variables its pickers use; unchecking only switches back to NORMAL and leaves those
		 * variables in the map.
		 */
		public void itemStateChanged(ItemEvent evt) {
			if (lowerUnitCheckBox.isSelected()) {
				dataSetFilterPanel.setSchema("LOWER");
				dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
				dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE");
				dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE_WAREH", "VE;WH");
				dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE_WAREH", "WH");
			} else {
				dataSetFilterPanel.setSchema("NORMAL");
			}

			// The schema change can alter the filter panel's size, so the split pane is reset to
			// the preferred sizes.
			listPane.resetToPreferredSizes();
		}
	}
}

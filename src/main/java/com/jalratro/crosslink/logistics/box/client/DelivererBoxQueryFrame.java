/*
 * Read-only master/detail query screen for boxes. Master rows carry the box code, the delivering
 * unit and warehouses, product class, color, box standard, status codes and remarks. Detail rows
 * list each product line with its quantity. The constructor builds the columns and the form
 * through buildUi. prepareData fetches six lookup record sets and stores the default filter day
 * count. prepared hides every editing action and copies the lookups into the StorageDataSets that
 * the pick-list columns read. prepareConditions attaches selection dialogs to the query
 * conditions, and initializeFilter presets a date range from the stored day count.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.box.intf.DelivererBoxQuery;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

import javax.swing.JLabel;

/**
 * Query frame over the DelivererBoxQuery entity; the framework base class supplies the datasets,
 * tables, actions and panes used here.
 */
public class DelivererBoxQueryFrame extends MasterDetailFrame {
	/**
	 * Lookup sets filled by prepared from initializeData slots 0 to 5 in this field order.
	 * Pick-list columns in buildUi point at these objects, so buildUi creates them before any
	 * column that uses them.
	 */
	private StorageDataSet booleanCodeSet;
	private StorageDataSet colorSet;
	private StorageDataSet boxStandardSet;
	private StorageDataSet progressCodeSet;
	private StorageDataSet specSet;
	private StorageDataSet editionSet;

	private JLabel boxCodeLabel;
	private JdbTextField boxCodeField;
	private JLabel bxiEnabledLabel;
	private JdbTextField bxiEnabledField;
	private JLabel satNumLabel;
	private JdbTextField satNumField;
	private JLabel prodClsCodeLabel;
	private JdbTextField prodClsCodeField;
	private JLabel prodNameLabel;
	private JdbTextField prodNameField;
	private JLabel colorCodeLabel;
	private JdbTextField colorCodeField;
	private JLabel colorNameLabel;
	private JdbTextField colorNameField;
	private JLabel ttlQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel boxStdNameLabel;
	private JdbTextField boxStdNameField;
	private JLabel egnStrLabel;
	private JdbTextField egnStrField;

	/**
	 * Number of days in the default date filter; -1 means no default range. It stays -1 when the
	 * system parameter is missing or not an integer, because that parse error is swallowed.
	 */
	private int defaultDaysInFilter = -1;

	/**
	 * Errors from buildUi are only printed and pack still runs, so a failure there leaves a partly
	 * built frame instead of stopping construction.
	 */
	public DelivererBoxQueryFrame() {
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Binds one picker callback to five condition names. Each branch opens a selection dialog and
	 * turns the chosen rows into a single String when one row comes back, or a String[] when there
	 * are several.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"DELIV_UNIT_NUM", "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "PROD_CLS_CODE", "PROD_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				RecordSet selectedSet;
				Object v = null;
				// The delivering unit and the receiving warehouse share the owner-unit dialog,
				// scoped to the consumer's OWNER_ID. Only the receiving warehouse passes "WH" as
				// the third argument; the delivering unit passes null. Both read UNIT_NUM.
				if (item.name.equals("DELIV_UNIT_NUM") || item.name.equals("RCV_WAREH_NUM")) {
					selectedSet = SysOwnerUnitSelectDialog
							.select(DelivererBoxQueryFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"),
									item.name.equals("DELIV_UNIT_NUM") ? null
											: "WH", null, true, true);
					if (selectedSet != null) {
						// For example, picking three units gives a String[3] of their UNIT_NUM
						// values, while picking one gives that UNIT_NUM as a plain String.
						if (selectedSet.recordCount() > 1) {
							v = new String[selectedSet.recordCount()];
							for (int i = 0; i < selectedSet.recordCount(); i++) {
								((String[]) v)[i] = selectedSet
										.getRecord(i).getField("UNIT_NUM")
										.getString();

							}
						} else {
							v = selectedSet.getRecord(0).getField("UNIT_NUM")
									.getString();
						}
					}
				} else if (item.name.equals("DELIV_WAREH_NUM")) {
					// Unlike the owner-unit branches, this uses SysUnitSelectDialog and reads
					// UNIT_CODE, not UNIT_NUM, even though the condition is named DELIV_WAREH_NUM.
					selectedSet = SysUnitSelectDialog.select(
							DelivererBoxQueryFrame.this, "WH", null, true, true);
					if (selectedSet != null) {
						if (selectedSet.recordCount() > 1) {
							v = new String[selectedSet.recordCount()];
							for (int i = 0; i < selectedSet.recordCount(); i++) {
								((String[]) v)[i] = selectedSet
										.getRecord(i).getField("UNIT_CODE")
										.getString();
							}
						} else {
							v = selectedSet.getRecord(0)
									.getField("UNIT_CODE").getString();
						}
					}
				} else if (item.name.equals("PROD_CLS_CODE")) {
					// The class and product dialogs pass true, false as their last two arguments,
					// while the unit dialogs pass true, true.
					selectedSet = ProductClassSelectDialog.select(DelivererBoxQueryFrame.this, null, true, false);
					if (selectedSet != null) {
						if (selectedSet.recordCount() > 1) {
							v = new String[selectedSet.recordCount()];
							for (int i = 0; i < selectedSet.recordCount(); i++) {
								((String[]) v)[i] = selectedSet.getRecord(i)
										.getField("PROD_CLS_CODE").getString();
							}
						} else {
							v = selectedSet.getRecord(0)
									.getField("PROD_CLS_CODE").getString();
						}
					}
				} else if (item.name.equals("PROD_CODE")) {
					selectedSet = ProductSelectDialog.select(
							DelivererBoxQueryFrame.this, null, true, false);
					if (selectedSet != null) {
						if (selectedSet.recordCount() > 1) {
							v = new String[selectedSet.recordCount()];
							for (int i = 0; i < selectedSet.recordCount(); i++) {
								((String[]) v)[i] = selectedSet.getRecord(i)
										.getField("PROD_CODE").getString();
							}
						} else {
							v = selectedSet.getRecord(0).getField("PROD_CODE")
									.getString();
						}
					}
				}
				// v stays null when the dialog returns null, so the condition keeps its previous
				// value and the false return tells the caller that nothing was picked.
				if (v != null) {
					value.value = v;
				}
				return v != null;
			}
		});
	}

	/**
	 * Sets the entity and its key columns, reads the day-count parameter, and returns the lookup
	 * data as a six-slot array. prepared unpacks this array by index, so the slot order here must
	 * match the load order there.
	 */
	protected Object prepareData() throws Exception {
		entityClass = DelivererBoxQuery.class;
		keyColumns = new String[] { "BOX_CODE" };
		// Detail rows are keyed by PROD_CODE within the box chosen by the master key BOX_CODE.
		detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });

		try {
			// new Integer(String) throws on a missing or non-numeric value, and the empty catch
			// then keeps the -1 default.
			defaultDaysInFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {}

		Object[] initializeData = new Object[6];

		initializeData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		initializeData[1] = ColorHelper.getRecordSet();

		// The box standards come from a remote BoxStandard stub with null criteria. rsh receives
		// the rows and emh any error text. The raw VariantHolder cast lets the RecordSet holder
		// fit the list signature.
		VariantHolder<RecordSet> rsh = new VariantHolder<RecordSet>();
		VariantHolder<String> emh = new VariantHolder<String>();
		rsh.value = new TransientRecordSet();
		// A false result aborts preparation with the server's message, so no lookup data reaches
		// prepared.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(BoxStandard.class).list(null, (VariantHolder) rsh, emh)) {
			throw new Exception(emh.value);
		}
		initializeData[2] = rsh.value;
		initializeData[3] = SysCodeHelper.getRecordSet("BOX_PROG");
		initializeData[4] = SpecHelper.getRecordSet();
		initializeData[5] = SysCodeHelper.getRecordSet("EDITION");
		return initializeData;
	}

	/**
	 * Makes the screen query-only: the new, save, cancel, delete and detail-edit actions are
	 * disabled and their buttons hidden, then the lookup sets are loaded.
	 */
	protected void prepared(Object data) {

		newAction.setEnabled(false);
		newButton.setVisible(false);
		saveAction.setEnabled(false);
		saveButton.setVisible(false);
		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);
		// Also hides whatever toolbar component sits immediately after the cancel button, so this
		// depends on the toolbar's component order.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);
		detailNewAction.setEnabled(false);
		detailNewButton.setVisible(false);
		detailDeleteAction.setEnabled(false);
		detailDeleteButton.setVisible(false);
		detailClearAction.setEnabled(false);
		detailClearButton.setVisible(false);

		// Slots: 0 boolean codes, 1 colors, 2 box standards, 3 BOX_PROG codes, 4 specs, 5 EDITION
		// codes.
		Object[] initializeData = (Object[]) data;

		DataSetHelper.loadFromRecordSet(booleanCodeSet, (RecordSet) initializeData[0]);
		DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) initializeData[1]);
		DataSetHelper.loadFromRecordSet(boxStandardSet, (RecordSet) initializeData[2]);
		DataSetHelper.loadFromRecordSet(progressCodeSet, (RecordSet) initializeData[3]);
		DataSetHelper.loadFromRecordSet(specSet, (RecordSet) initializeData[4]);
		DataSetHelper.loadFromRecordSet(editionSet,	(RecordSet) initializeData[5]);
	}
	
	/**
	 * Presets an inclusive range ending today. For example, with 7 days on the 10th, TO_DATE is
	 * the 10th and the calendar moves back 6 days, so FROM_DATE is the 4th. A filter without one
	 * of these columns just skips that bound.
	 */
	protected void initializeFilter(DataSet filter) {
		if (defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			String toDateFields = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(toDateFields) != null) {
				// TO_DATE must be set before the shared calendar is moved back for FROM_DATE;
				// swapping the two steps would give both bounds the earlier date.
				filter.setDate(toDateFields, new Date(calendar
						.getTimeInMillis()));
			}
			String fromDateFields = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(fromDateFields) != null) {
				calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
				filter.setDate(fromDateFields, new Date(calendar
						.getTimeInMillis()));
			}
		}
	}
	
	/**
	 * Only canView is set, from the DELIVERER_BOX_QUERY privilege checked against
	 * Global.UNKNOWN_ID. The message left in emh is not used.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder<String> emh = new VariantHolder<String>();
		canView = SysUserPaHelper
				.validate(null, "DELIVERER_BOX_QUERY", Global.UNKNOWN_ID, emh);
	}

	/**
	 * Defines the master and detail columns by model name and lays out a read-only form over the
	 * master row. Columns given setVisible(0) carry ids and raw codes that the visible description
	 * columns depend on.
	 */
	private void buildUi() throws Exception {
		// These are created first because the pick-list descriptors below take them as their
		// lookup source.
		booleanCodeSet = new StorageDataSet();
		colorSet = new StorageDataSet();
		boxStandardSet = new StorageDataSet();
		progressCodeSet = new StorageDataSet();
		specSet = new StorageDataSet();
		editionSet = new StorageDataSet();

		Column gThDelivUnitId = new Column();
		gThDelivUnitId.setModel("GRN.DELIV_UNIT_ID");
		gThDelivUnitId.setVisible(0);

		Column gThDelivUnitNum = new Column();
		gThDelivUnitNum.setModel("DELIV_UNIT.DELIV_UNIT_NUM");

		Column gThDelivUnitName = new Column();
		gThDelivUnitName.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

		Column gThGdnNum = new Column();
		gThGdnNum.setModel("GDN.GDN_NUM");

		Column gThDocDate = new Column();
		gThDocDate.setModel("STB.DOC_DATE");

		Column gThDelivWarehId = new Column();
		gThDelivWarehId.setModel("GRN.DELIV_WAREH_ID");
		gThDelivWarehId.setVisible(0);

		Column gThDelivWarehNum = new Column();
		gThDelivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column gThDelivWarehName = new Column();
		gThDelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column gThRcvWarehId = new Column();
		gThRcvWarehId.setModel("GDN.RCV_WAREH_ID");
		gThRcvWarehId.setVisible(0);

		Column gThRcvWarehNum = new Column();
		gThRcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column gThRcvWarehName = new Column();
		gThRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column boxCode = new Column();
		boxCode.setModel("BOX.BOX_CODE");

		Column bxiEnabled = new Column();
		bxiEnabled.setVisible(0);
		bxiEnabled.setModel("BOX.BXI_ENABLED");

		Column bxiEnabledDesc = new Column();
		// Fills the description by matching this row's BXI_ENABLED against CODE in booleanCodeSet
		// and taking that row's DESCRIPTION.
		bxiEnabledDesc.setPickList(new PickListDescriptor(booleanCodeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
		bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

		Column prodClsId = new Column();
		prodClsId.setModel("BOX.PROD_CLS_ID");
		prodClsId.setVisible(0);

		Column productCls = new Column();
		productCls.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodClsName = new Column();
		prodClsName.setModel("PROD_CLS.PROD_NAME");

		Column colorId = new Column();
		colorId.setModel("BOX.COLOR_ID");
		colorId.setVisible(0);

		Column color = new Column();
		color.setModel("COLOR.COLOR_CODE");
		color.setVisible(0);
		// Color code and color name both resolve COLOR_ID through colorSet, which is why the
		// hidden COLOR_ID column must stay in the master set.
		color.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		color.setCalcType(3);

		Column colorName = new Column();
		colorName.setModel("COLOR.COLOR_NAME");
		colorName.setPickList(new PickListDescriptor(colorSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorName.setCalcType(3);

		Column egnStr = new Column();
		egnStr.setModel("BOX.EGN_STR");

		Column satId = new Column();
		satId.setModel("BOX.SAT_ID");
		satId.setVisible(0);

		Column satNum = new Column();
		satNum.setModel("SAT.SAT_NUM");

		Column boxStdId = new Column();
		boxStdId.setVisible(0);
		boxStdId.setModel("BOX.BOX_STD_ID");

		Column boxStdName = new Column();
		// BOX_STD_NAME is looked up in boxStandardSet by the row's hidden BOX_STD_ID, so it
		// depends on the remote list loaded in prepareData.
		boxStdName.setPickList(new PickListDescriptor(boxStandardSet,
				new String[] { "BOX_STD_ID" }, new String[] { "BOX_STD_NAME" },
				new String[] { "BOX_STD_ID" }, "BOX_STD_NAME", true));
		boxStdName.setModel("BOX_STD.BOX_STD_NAME");

		Column specGrpId = new Column();
		specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		specGrpId.setVisible(0);

		Column ttlQty = new Column();
		ttlQty.setModel("BOX.TTL_QTY");

		Column effective = new Column();
		effective.setModel("BOX.EFFECTIVE");
		effective.setVisible(0);

		Column effectiveDesc = new Column();
		effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// EFFECTIVE and BXI_ENABLED share booleanCodeSet; only the source column in each
		// descriptor differs.
		effectiveDesc.setPickList(new PickListDescriptor(booleanCodeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDesc.setCalcType(3);

		Column progress = new Column();
		progress.setModel("BOX.PROGRESS");
		progress.setVisible(0);

		Column progressDesc = new Column();
		progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		progressDesc.setPickList(new PickListDescriptor(progressCodeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDesc.setCalcType(3);

		Column remarks = new Column();
		remarks.setModel("BOX.REMARKS");

		// The form fields below refer to these columns by the text after the dot in each model
		// string, for example BOX_CODE and BXI_ENABLED_DESC.
		masterDataSet.setColumns(new Column[] { boxCode,
				gThDelivUnitId, gThDelivUnitNum, gThDelivUnitName, gThGdnNum, gThDocDate, gThDelivWarehId,
				gThDelivWarehNum, gThDelivWarehName, gThRcvWarehId, gThRcvWarehNum, gThRcvWarehName,
				bxiEnabled, bxiEnabledDesc, prodClsId,
				productCls, prodClsName, colorId, color, colorName, egnStr, satId, satNum, boxStdId, 
				boxStdName, specGrpId, ttlQty, effective, effectiveDesc, progress, progressDesc, remarks });

		Column prodCode = new Column();
		prodCode.setModel("PRODUCT.PROD_CODE");

		Column prodName = new Column();
		// The detail product name uses the same PROD_CLS.PROD_NAME model as the master column.
		prodName.setModel("PROD_CLS.PROD_NAME");

		Column colorName2 = new Column();
		colorName2.setModel("COLOR.COLOR_NAME");

		Column specName = new Column();
		specName.setModel("SPEC.SPEC_NAME");

		Column edition = new Column();
		edition.setModel("PRODUCT.EDITION");
		edition.setVisible(0);

		Column editionDesc = new Column();
		editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The edition description is resolved from editionSet using the hidden EDITION code.
		editionDesc.setPickList(new PickListDescriptor(editionSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column qty = new Column();
		qty.setModel("BOX_DTL.QTY");
		
		detailDataSet.setColumns(new Column[] { prodCode, prodName, colorName2, specName, edition, editionDesc, qty });
		// The detail set is opened right after its columns are defined, and the next line makes
		// its table read-only.
		detailDataSet.open();

		detailTable.setEditable(false);

		mainPane.setResizeWeight(0.5);
		contentPane.setResizeWeight(1);

		setTitle(DataModel.getDefault().getCaption("DELIVERER_BOX_QUERY"));
		// Sizes scale with row height: with a 16-pixel row the list pane is 160 by 240, and the
		// detail pane is 320 by 160.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*10, listTable.getRowHeight()*15));
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()*20, detailTable.getRowHeight()*10));
		formPane.setResizeWeight(0.0D);

		GridBagLayout masterPanelLayout = new GridBagLayout();
		// Ten 5-pixel columns and eight 5-pixel rows. Label/field pairs sit in columns 1-2, 4-5
		// and 7-8 on rows 0, 2, 4 and 6, leaving the other columns and rows as spacers.
		masterPanelLayout.columnWidths = new int[] {5, 5, 5, 5,5 ,5 ,5 ,5 ,5, 5};
		masterPanelLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5};
		masterPanel.setLayout(masterPanelLayout);

		mainPane.setResizeWeight(0.5);
		formPane.setResizeWeight(0.0D);

		boxCodeLabel = new JLabel();
		boxCodeLabel.setText(DataModel.getDefault().getLabel("BOX.BOX_CODE"));
		masterPanel.add(boxCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		boxCodeField = new JdbTextField();
		boxCodeField.setDataSet(masterDataSet);
		boxCodeField.setColumnName("BOX_CODE");
		boxCodeField.setEditable(false);
		// Row 0 fields and the product class field take weightx 1.0, so extra horizontal space
		// goes to grid columns 2, 5 and 8.
		masterPanel.add(boxCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		bxiEnabledLabel = new JLabel();
		// This label alone gets the activeCaption color, which sets it apart from the other
		// labels.
		bxiEnabledLabel.setForeground(SystemColor.activeCaption);
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel("BOX.BXI_ENABLED"));
		masterPanel.add(bxiEnabledLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		bxiEnabledField = new JdbTextField();
		bxiEnabledField.setDataSet(masterDataSet);
		// Shows the description column, not the hidden BXI_ENABLED code.
		bxiEnabledField.setColumnName("BXI_ENABLED_DESC");
		bxiEnabledField.setEditable(false);
		masterPanel.add(bxiEnabledField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		satNumLabel = new JLabel();
		satNumLabel.setText(DataModel.getDefault().getLabel("SAT.SAT_NUM"));
		masterPanel.add(satNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		satNumField = new JdbTextField();
		satNumField.setDataSet(masterDataSet);
		satNumField.setColumnName("SAT_NUM");
		satNumField.setEditable(false);
		masterPanel.add(satNumField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		prodClsCodeLabel = new JLabel();
		prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
		masterPanel.add(prodClsCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0,
								0, 0, 0), 0, 0));

		prodClsCodeField = new JdbTextField();
		prodClsCodeField.setEditable(false);
		prodClsCodeField.setDataSet(masterDataSet);
		prodClsCodeField.setColumnName("PROD_CLS_CODE");
		masterPanel.add(prodClsCodeField, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		prodNameLabel = new JLabel();
		prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
		masterPanel.add(prodNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		prodNameField = new JdbTextField();
		prodNameField.setDataSet(masterDataSet);
		prodNameField.setColumnName("PROD_NAME");
		prodNameField.setEditable(false);
		// Spans four grid columns, 5 to 8, because the product row has no third label/field pair.
		masterPanel.add(prodNameField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		colorCodeLabel = new JLabel();
		colorCodeLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_CODE"));
		masterPanel.add(colorCodeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		colorCodeField = new JdbTextField();
		colorCodeField.setDataSet(masterDataSet);
		colorCodeField.setColumnName("COLOR_CODE");
		colorCodeField.setEditable(false);
		masterPanel.add(colorCodeField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		colorNameLabel = new JLabel();
		colorNameLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_NAME"));
		masterPanel.add(colorNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		colorNameField = new JdbTextField();
		colorNameField.setDataSet(masterDataSet);
		colorNameField.setColumnName("COLOR_NAME");
		colorNameField.setEditable(false);
		masterPanel.add(colorNameField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
		masterPanel.add(ttlQtyLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setEditable(false);
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		masterPanel.add(ttlQtyField, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		boxStdNameLabel = new JLabel();
		boxStdNameLabel.setText(DataModel.getDefault().getLabel("BOX_STD.BOX_STD_NAME"));
		masterPanel.add(boxStdNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		boxStdNameField = new JdbTextField();
		boxStdNameField.setDataSet(masterDataSet);
		boxStdNameField.setColumnName("BOX_STD_NAME");
		boxStdNameField.setEditable(false);
		masterPanel.add(boxStdNameField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		egnStrLabel = new JLabel();
		egnStrLabel.setText(DataModel.getDefault().getLabel("BOX.EGN_STR"));
		masterPanel.add(egnStrLabel, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		egnStrField = new JdbTextField();
		egnStrField.setDataSet(masterDataSet);
		egnStrField.setEditable(false);
		egnStrField.setColumnName("EGN_STR");
		// Like every field on this form, it is read-only and bound to the current master row.
		masterPanel.add(egnStrField, new GridBagConstraints(8, 6, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
	}
}

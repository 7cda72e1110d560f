/*
 * Provides the editing window for gift records: each master row ties a gift to a product class by
 * code, and two detail lists hold the shops and the shop groups that the gift is limited to.
 * prepareData fetches code lists, the hierarchy list and three system parameters, and prepared
 * loads them into local pick-list datasets and lays out the optional property fields. Column
 * validators look up typed numbers on the server, while custom edit listeners open pickers and
 * cache the picked record in selectedUnitRecord or selectedUgRecord, so that the validator fired
 * by the returned number can reuse it instead of looking it up again. UNLIMITED controls the
 * detail lists: setting it true empties both lists and disables both tabs. Owner and privilege
 * checks decide which parts can be edited.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.intf.Gift;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitGroupFrame;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Extends MasterDetailFrame, whose inherited detailDataSet, detailTable and detail maps serve as
 * the shop list. The group list, shopUgDataSet, is built here and attached as a second detail of
 * the same master row.
 */
public class GiftFrame extends MasterDetailFrame {

	private JLabel giftCodeLabel;

	private JPanel giftCodePanel;

	private JdbTextField giftCodeField;

	private JdbButton findGiftCodeButton;

	private JLabel giftNameLabel;

	private JdbTextField giftNameField;

	private JLabel unlimitedLabel;

	private JdbComboBox unlimitedCombo;

	private JLabel pntNeededLabel;

	private JdbTextField pntNeededField;

	private JLabel psQtyLabel;

	private JdbTextField psQtyField;

	private JLabel unitHierLabel;

	private JdbComboBox unitHierCombo;

	private JLabel publDateLabel;

	private JdbDatePicker publDatePicker;

	private JLabel activeLabel;

	private JdbComboBox activeCombo;

	private JPanel shopUgPanel;

	private JToolBar shopUgToolBar;

	private JButton shopUgNewButton;

	private JButton shopUgDeleteButton;

	private JButton shopUgClearButton;

	private TableScrollPane shopUgScrollPane;

	private JdbTable shopUgTable;

	private JPanel shopUgSouthPanel;

	private JPanel shopUgWestPanel;

	private JPanel shopUgCountPanel;

	private JLabel lineCountLabel;

	private JLabel lineCountValueLabel;

	/**
	 * Holds the BOOLEAN code list and is the pick-list source for both UNLIMITED_DESC and
	 * ACTIVE_DESC. Picking a DESCRIPTION copies its CODE into UNLIMITED or ACTIVE.
	 */
	private StorageDataSet boolCodeDataSet;

	/**
	 * Hierarchies loaded in prepared. They serve as the pick list for UNIT_HIER_NAME and, when no
	 * default is configured, as the source of the first hierarchy given to new gifts.
	 */
	private StorageDataSet unitHierDataSet;

	/**
	 * Group detail list, keyed by UG_ID in prepareData. It is created in initComponents and added
	 * to the base frame's detail maps in linkDetailDataSets.
	 */
	private StorageDataSet shopUgDataSet;

	/**
	 * Code lists GIFT_PROP_1 and GIFT_PROP_2, the pick-list sources for the two property
	 * description columns.
	 */
	private StorageDataSet giftProp1DataSet;

	private StorageDataSet giftProp2DataSet;

	/**
	 * Tab for the optional property combos. prepared either places the combos on it or removes the
	 * whole tab from detailPane.
	 */
	private JPanel propertyPanel;

	private JdbComboBox giftProp1Combo;

	private JLabel giftProp1Label;

	private JdbComboBox giftProp2Combo;

	private JLabel giftProp2Label;

	private JPanel propertyFillerPanel;

	private JLabel actFmlLabel;

	private JdbTextField actFmlField;

	/**
	 * Shop record most recently picked in the shop dialog or in detailBatch. It is handed to the
	 * SHOP_NUM validator, which uses it only when its UNIT_NUM equals the value being validated.
	 * It is null when no pick is pending.
	 */
	private Record selectedUnitRecord = null;

	/**
	 * Group record most recently picked in the group dialog. The UG_NUM validator reads it when
	 * the numbers match and sets it back to null after use.
	 */
	private Record selectedUgRecord = null;

	/**
	 * An exception from initComponents is only printed. Construction still goes on to pack(), so
	 * the frame is sized with whatever components were built.
	 */
	public GiftFrame() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Extends the base registration instead of replacing it. Each map below is keyed by the
	 * dataset, so the base frame can find the group list's new, delete and clear actions and its
	 * row counter.
	 */
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		// The group list is registered as a second detail with its own actions and row counter, so
		// the base frame manages it the same way as the shop list.
		detailDataSets.add(shopUgDataSet);
		detailNewActions.put(shopUgDataSet, shopUgNewAction);
		detailDeleteActions.put(shopUgDataSet, shopUgDeleteAction);
		detailClearActions.put(shopUgDataSet, shopUgClearAction);
		detailRowCountLabels.put(shopUgDataSet, lineCountValueLabel);
	}

	/**
	 * Besides building the record sets, this sets the entity class and the key and unique columns,
	 * and reads three system parameters into fields that are used later by prepared, the insert
	 * listener and the group validator and picker. The returned array is what prepared casts back
	 * to RecordSet[].
	 */
	protected Object prepareData() throws Exception {
		entityClass = Gift.class;

		keyColumns = new String[] {
				"GIFT_ID",
				"OWNER_ID"
		};

		uniqueColumns = new String[] {
				"GIFT_CODE"
		};

		// Shop rows are keyed by SHOP_ID and group rows by UG_ID, so each shop or group can appear
		// only once per gift.
		detailKeyColumns.put(detailDataSet, new String[] { "SHOP_ID" });
		detailKeyColumns.put(shopUgDataSet, new String[] { "UG_ID" });

		// Slot order matters: 0 is the BOOLEAN codes, 1 the hierarchies, 2 and 3 the two property
		// code lists. prepared reads them back by these same indexes.
		RecordSet[] rs = new RecordSet[4];

		rs[0] = SysCodeHelper.getRecordSet("BOOLEAN");

		// The hierarchy list is requested with null as the first argument and the
		// BUSINESS_CUSTOMER scope. Its UNIT_HIER_ID column is searched just below.
		rs[1] = com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper.getRecordSet(
				null,
				CustomerServiceScopeHelper.BUSINESS_CUSTOMER);

		rs[2] = SysCodeHelper.getRecordSet("GIFT_PROP_1");
		rs[3] = SysCodeHelper.getRecordSet("GIFT_PROP_2");

		// The configured default hierarchy is kept only if it appears among the hierarchies loaded
		// for this user. Otherwise new gifts fall back to the first hierarchy in the list.
		defaultUnitHierId = SysParameterHelper.getValue(
				"DEFAULT_UNIT_HIERARCHY_ID").trim();
		// locate searches rs[1] from record 0 for the trimmed ID. A negative result means no
		// match, and the field is cleared so the insert listener falls back to the first
		// hierarchy.
		if (rs[1].locate(0, "UNIT_HIER_ID", defaultUnitHierId,
				0) < 0) {
			defaultUnitHierId = null;
		}
		// Read as-is, without trimming. An empty value makes the group validator and the group
		// picker skip the UG_TYPE test.
		shopUgType = SysParameterHelper.getValue("GIFT_SHOP_UG_TYPE");

		// Raw list of property column names, kept until prepared decides which property fields to
		// show.
		giftProperties = SysParameterHelper.getValue("GIFT_PROPERTIES");

		return rs;
	}

	/**
	 * Loads the four record sets into the local pick-list datasets in the slot order set by
	 * prepareData, then builds or removes the property tab from the GIFT_PROPERTIES parameter.
	 */
	protected void prepared(Object prepareResult) {
		RecordSet boolCodeRs = ((RecordSet[]) prepareResult)[0];

		DataSetHelper.loadFromRecordSet(
				boolCodeDataSet,
				boolCodeRs);

		DataSetHelper.loadFromRecordSet(
				unitHierDataSet,
				((RecordSet[]) prepareResult)[1]);

		DataSetHelper.loadFromRecordSet(
				giftProp1DataSet,
				((RecordSet[]) prepareResult)[2]);

		DataSetHelper.loadFromRecordSet(
				giftProp2DataSet,
				((RecordSet[]) prepareResult)[3]);

		// GIFT_PROPERTIES is a list of property columns separated by ";". Each one named here gets
		// its description column shown. If the parameter is empty, the property tab is removed.
		if (giftProperties != null && giftProperties.length() > 0) {
			int hasColumnIndex = -1;

			for (String column : giftProperties.split(";")) {
				// Every listed name has its _DESC column made visible. Names other than
				// GIFT_PROP_1 and GIFT_PROP_2 get only this, with no label or combo placed for
				// them.
				masterDataSet.getColumn(column + "_DESC").setVisible(1);

				if (column.equals("GIFT_PROP_1")) {
					propertyPanel.add(
							giftProp1Label,
							new GridBagConstraints(
									1,
									1,
									1,
									1,
									0,
									0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0),
									0,
									0));
					propertyPanel.add(
							giftProp1Combo,
							new GridBagConstraints(
									2,
									1,
									1,
									1,
									1,
									0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0),
									0,
									0));

					giftProp1Combo.setVisible(true);
					giftProp1Label.setVisible(true);
					// hasColumnIndex is 2 once GIFT_PROP_1 is placed, and 1 when only GIFT_PROP_2
					// is configured. It decides where property 2 goes: columns 4 and 5 beside
					// property 1, or columns 1 and 2 on its own.
					hasColumnIndex = 2;

				} else if (column.equals("GIFT_PROP_2")) {
					giftProp2Combo.setVisible(true);
					giftProp2Label.setVisible(true);
					// The order of the list does not matter. With "GIFT_PROP_2;GIFT_PROP_1", this
					// first sets 1, then property 1 raises it to 2, so property 2 still lands in
					// columns 4 and 5. With only GIFT_PROP_2, it stays 1 and property 2 takes
					// columns 1 and 2.
					hasColumnIndex = hasColumnIndex == 2 ? hasColumnIndex : 1;

				}
			}

			// Property 2's label and combo are added to the panel whenever either property is
			// configured. They stay hidden unless GIFT_PROP_2 was in the list.
			if (hasColumnIndex != -1) {
				propertyPanel
						.add(
								giftProp2Label,
								new GridBagConstraints(
										hasColumnIndex == 1 ? 1 : 4,
										1,
										1,
										1,
										0,
										0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0),
										0,
										0));
				propertyPanel
						.add(
								giftProp2Combo,
								new GridBagConstraints(
										hasColumnIndex == 1 ? 2 : 5,
										1,
										1,
										1,
										1,
										0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0),
										0,
										0));
			}
		} else {
			// With no properties configured, the tab is removed. The property labels and combos
			// are then never added to any panel.
			detailPane.removeTabAt(detailPane.indexOfComponent(propertyPanel));
		}
	}

	/**
	 * Each flag is checked on its own against the matching GIFT_ privilege with Global.UNKNOWN_ID.
	 * The same vhError holder is passed to all four calls and is not read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder vhError = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "GIFT_VIEW", Global.UNKNOWN_ID,
				vhError);

		canInsert = SysUserPaHelper.validate(null, "GIFT_ADD", Global.UNKNOWN_ID,
				vhError);

		canModify = SysUserPaHelper.validate(null, "GIFT_MODIFY",
				Global.UNKNOWN_ID, vhError);

		canDelete = SysUserPaHelper.validate(null, "GIFT_DELETE",
				Global.UNKNOWN_ID, vhError);
	}

	protected void showRowStatus() {
		// Rows with no owner yet, or owned by the current owner, can be edited. Rows of other
		// owners are read-only even when updates are allowed. A new row being edited is always
		// editable.
		boolean isOwnerUnits = masterDataSet.isNull("OWNER_ID")
				|| masterDataSet.getBigDecimal("OWNER_ID").equals(
						Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"));
		boolean isEnabledUpdate = !masterDataSet.isEmpty()
				&& masterDataSet.isEnableUpdate()
				&& isOwnerUnits
				|| masterDataSet.isEditingNewRow();

		DataSetHelper.enableDataAwareComponents(masterComponents,
				isEnabledUpdate);

		// BoolStr.getBoolean turns the stored UNLIMITED code into a flag. New gifts start with "T"
		// from the insert listener, so their shop tabs begin disabled.
		String unlimited = masterDataSet.getString("UNLIMITED");
		boolean isUnlimited = BoolStr.getBoolean(unlimited);

		// Both shop tabs are disabled for unlimited gifts, because those gifts are not tied to
		// shops.
		detailPane.setEnabledAt(
				detailPane.indexOfComponent(detailPanel),
				!isUnlimited);
		detailPane.setEnabledAt(
				detailPane.indexOfComponent(shopUgPanel),
				!isUnlimited);

		// Detail editability is recomputed right after the tabs are set, so the lists' edit state
		// follows the same master row and UNLIMITED value.
		showDetailStatus();
	}

	protected void showDetailStatus() {
		// The same ownership and update test as in showRowStatus is recomputed here instead of
		// being passed in, so the result does not depend on which caller runs this method.
		boolean isOwnerUnits = masterDataSet.isNull("OWNER_ID")
				|| masterDataSet.getBigDecimal("OWNER_ID").equals(
						Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"));
		boolean isEnabledUpdate = !masterDataSet.isEmpty()
				&& masterDataSet.isEnableUpdate()
				&& isOwnerUnits
				|| masterDataSet.isEditingNewRow();

		String unlimited = masterDataSet.getString("UNLIMITED");
		boolean isUnlimited = BoolStr.getBoolean(unlimited);

		// Detail lists can be edited only when the master row can be edited and the gift is
		// limited.
		for (StorageDataSet dds : (ArrayList<StorageDataSet>) (ArrayList) detailDataSets) {
			detailEditables.put(dds, isEnabledUpdate && !isUnlimited);
		}

		// The base version runs only after every entry in detailEditables has been updated for the
		// current master row.
		super.showDetailStatus();
	}

	/**
	 * Adds many shops at once. A multi-select dialog returns unit records, and one detail row is
	 * inserted per record. The SHOP_NUM validator then fills SHOP_ID and SHOP_NAME from the cached
	 * record instead of querying the server.
	 */
	protected void detailBatch() {
		String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
		RecordSet rs = null;

		// With a hierarchy, shops are picked from within it. Without one, they are picked from all
		// of the owner's units of type "SH". Several shops can be selected in both cases.
		if (unitHierId != null && unitHierId.length() > 0) {
			rs = SysHierarchyUnitSelectDialog.select(
					this,
					(BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
					unitHierId,
					new String[] { "VE", "SH" },
					new String[] { "SH" },
					true);
		} else {
			rs = SysOwnerUnitSelectDialog.select(
					this,
					(BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
					"SH",
					null,
					true,
					true);
		}

		// A null result leaves both the current row and the shop list untouched.
		if (rs != null) {
			// A fresh row with no shop yet is dropped instead of posted, so a blank line is never
			// saved ahead of the batch. Any other pending edit is posted first, so the inserts
			// below start from a settled row.
			if (detailDataSet.isEditingNewRow()
					&& detailDataSet.isNull("SHOP_ID")) {
				detailDataSet.cancel();
			} else {
				detailDataSet.post();
			}

			for (int rowIndex = 0; rowIndex < rs.recordCount(); rowIndex++) {
				// Each picked record is cached before the row is inserted, because setting
				// SHOP_NUM runs the column validator, which takes the ID and name from this cache
				// when the numbers match.
				selectedUnitRecord = rs.getRecord(rowIndex);

				// Each row is inserted and then posted before the next record replaces the cache.
				// This way the validator for one row never sees the next row's record.
				detailDataSet.insertRow(false);

				// Assigning SHOP_NUM fires the column validator. Because the cached UNIT_NUM
				// equals this value, the lookup is skipped, SHOP_ID and SHOP_NAME are copied, and
				// the cache is cleared in the validator's finally block.
				detailDataSet.setString(
						"SHOP_NUM",
						selectedUnitRecord
								.getField("UNIT_NUM")
								.getString());

				detailDataSet.post();
			}
		}
	}

	/**
	 * GIFT_CODE, UNLIMITED and PNT_NEEDED are required. An empty ACTIVE falls back to "T".
	 */
	protected void validateMaster(ReadWriteRow masterRow, ReadRow previousRow)
			throws Exception {
		// The checks run in the order GIFT_CODE, UNLIMITED, PNT_NEEDED. The first missing value is
		// thrown together with its input component, so only one field is reported per attempt.
		if (masterRow.getString("GIFT_CODE").length() == 0) {
			throw new ColumnRequiredException(masterRow.getColumn("GIFT_CODE"),
					giftCodeField);
		}

		if (masterRow.getString("UNLIMITED").length() == 0) {
			throw new ColumnRequiredException(masterRow.getColumn("UNLIMITED"),
					unlimitedCombo);
		}

		if (masterRow.isNull("PNT_NEEDED")) {
			throw new ColumnRequiredException(masterRow.getColumn("PNT_NEEDED"),
					pntNeededField);
		}

		// masterRow is writable here, so the "T" default is saved as part of the same row.
		if (masterRow.getString("ACTIVE").length() == 0) {
			masterRow.setString("ACTIVE", "T");
		}
	}

	/**
	 * Called with the dataset that owns the row. The identity comparisons decide which list's
	 * required column applies, and rows of any other detail dataset pass unchecked.
	 */
	protected void validateDetail(DataSet ds, ReadWriteRow row,
			ReadRow previousRow) throws Exception {
		// Shop and group numbers are required only for limited gifts.
		if (ds == detailDataSet) {
			// UNLIMITED is read from the current master row, not from the detail row. A limited
			// gift therefore requires the number on every shop row.
			if (!BoolStr.getBoolean(masterDataSet.getString("UNLIMITED"))
					&& row.getString("SHOP_NUM").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
						detailTable);
			}
		} else if (ds == shopUgDataSet) {
			if (!BoolStr.getBoolean(masterDataSet.getString("UNLIMITED"))
					&& row.getString("UG_NUM").length() == 0) {
				throw new ColumnRequiredException(row.getColumn("UG_NUM"),
						shopUgTable);
			}
		}
	}

	/**
	 * One picker is attached to both the GIFT_CODE and OPR_CODE search conditions. The callback
	 * tells them apart by ci.name.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "GIFT_CODE", "OPR_CODE" },
				new ConditionValuePickable() {

					// When one record is picked, the condition value is a single code; when
					// several are picked, it is an array of codes. Returning false leaves the
					// condition unchanged if the dialog is cancelled.
					public boolean pick(ConditionItem ci,
							VariantHolder<Object> vhConditionValue) {
						Object conditionValue = null;

						if (ci.name.equals("GIFT_CODE")) {
							// Search values for GIFT_CODE are product class codes. The dialog may
							// return several records, which the branch below turns into an array.
							RecordSet rs = ProductClassSelectDialog.select(
									GiftFrame.this,
									null,
									true,
									true);

							if (rs != null) {
								// Example: picking three classes gives a String[3] of
								// PROD_CLS_CODE values, in the order of the dialog's records.
								// Picking one gives a plain String.
								if (rs.recordCount() > 1) {
									conditionValue = new String[rs
											.recordCount()];

									for (int rowIndex = 0; rowIndex < rs
											.recordCount(); rowIndex++) {
										((String[]) conditionValue)[rowIndex] = rs
												.getRecord(rowIndex)
												.getField(
														"PROD_CLS_CODE")
												.getString();
									}
								} else {
									conditionValue = rs
											.getRecord(0).getField(
													"PROD_CLS_CODE").getString();
								}
							}
						} else if (ci.name.equals("OPR_CODE")) {
							// The personnel picker is called with "US", and its values come from
							// PRSNL_CODE in the same single-or-array form as above.
							RecordSet rs = SysPersonnelSelectDialog.select(
									GiftFrame.this,
									"US",
									null,
									true,
									true);

							if (rs != null) {
								if (rs.recordCount() > 1) {
									conditionValue = new String[rs
											.recordCount()];

									for (int rowIndex = 0; rowIndex < rs
											.recordCount(); rowIndex++) {
										((String[]) conditionValue)[rowIndex] = rs
												.getRecord(rowIndex)
												.getField(
														"PRSNL_CODE")
												.getString();
									}
								} else {
									conditionValue = rs
											.getRecord(0).getField(
													"PRSNL_CODE").getString();
								}
							}
						}

						// A null dialog result, or a condition name other than the two bound here,
						// leaves conditionValue null. The holder then keeps its previous value.
						if (conditionValue != null) {
							vhConditionValue.value = conditionValue;
						}

						return conditionValue != null;
					}

				});
	}

	/**
	 * Trimmed DEFAULT_UNIT_HIERARCHY_ID, or null when that ID was not among the loaded
	 * hierarchies. Read by the insert listener.
	 */
	private String defaultUnitHierId = null;

	/**
	 * Value of GIFT_SHOP_UG_TYPE. Its length is read directly by the group validator and the group
	 * picker.
	 */
	private String shopUgType = null;

	/**
	 * Raw GIFT_PROPERTIES value, kept from prepareData until prepared lays out the property tab.
	 */
	private String giftProperties;

	/**
	 * Defines the master, shop and group columns with their listeners and pick lists, and opens
	 * the three datasets. It then builds the master form, renames the shop tab, and adds the group
	 * tab and the property tab.
	 */
	private void initComponents() throws Exception {
		boolCodeDataSet = new StorageDataSet();

		unitHierDataSet = new StorageDataSet();

		giftProp1DataSet = new StorageDataSet();
		giftProp2DataSet = new StorageDataSet();

		// Each column is bound by a TABLE.COLUMN model name. Columns hidden with setVisible(0)
		// carry IDs and codes behind the visible descriptions.
		Column masterColumn1 = new Column();
		masterColumn1.setVisible(0);
		masterColumn1.setModel("GIFT.GIFT_ID");
		Column masterColumn2 = new Column();
		// GIFT_CODE can be filled two ways: its custom editor opens the product-class picker, and
		// its change listener validates whatever value arrives, typed or picked.
		masterColumn2.setCustomEditable(true);
		masterColumn2
				.addColumnCustomEditListener(new MasterDataSetGiftCodeColumnCustomEditListener());
		masterColumn2.setHeaderForeground(SystemColor.activeCaption);
		masterColumn2
				.addColumnChangeListener(new MasterDataSetGiftCodeColumnChangeListener());
		masterColumn2.setModel("GIFT.GIFT_CODE");
		Column masterColumn3 = new Column();
		masterColumn3.setEditable(false);
		masterColumn3.setModel("GIFT.GIFT_NAME");
		Column masterColumn4 = new Column();
		masterColumn4.setVisible(0);
		masterColumn4.setModel("GIFT.OWNER_ID");
		Column masterColumn5 = new Column();
		masterColumn5.setVisible(0);
		masterColumn5.setModel("GIFT.UNIT_HIER_ID");
		// Any assignment to UNIT_HIER_ID, including the one made by the hierarchy pick list just
		// below, fires this listener and empties both shop lists.
		masterColumn5
				.addColumnChangeListener(new MasterDataSetUnitHierColumnChangeListener());
		Column masterColumn6 = new Column();
		// The pick list finds the chosen UNIT_HIER_NAME in unitHierDataSet and copies that row's
		// UNIT_HIER_ID into this row's UNIT_HIER_ID.
		masterColumn6.setPickList(new PickListDescriptor(unitHierDataSet,
				new String[] { "UNIT_HIER_ID" }, new String[] { "UNIT_HIER_NAME" },
				new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
		masterColumn6.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		Column masterColumn7 = new Column();
		masterColumn7.setVisible(0);
		// The listener sits on the hidden code column, which the UNLIMITED_DESC pick list writes.
		// It therefore fires whether the value comes from the combo or from code.
		masterColumn7
				.addColumnChangeListener(new MasterDataSetUnlimitedColumnChangeListener());
		masterColumn7.setModel("CMA.UNLIMITED");
		Column masterColumn8 = new Column();
		masterColumn8.setPickList(new PickListDescriptor(boolCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "UNLIMITED" }, "DESCRIPTION", true));
		masterColumn8.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
		Column masterColumn9 = new Column();
		masterColumn9.setVisible(0);
		// QTY_DIGIT is filled by the GIFT_CODE validator and read by the PS_QTY validator as its
		// rounding scale.
		masterColumn9.setModel("PROD_CLS.QTY_DIGIT");
		Column masterColumn10 = new Column();
		masterColumn10.setHeaderForeground(SystemColor.activeCaption);
		masterColumn10.setModel("GIFT.PNT_NEEDED");
		Column masterColumn11 = new Column();
		masterColumn11
				.addColumnChangeListener(new MasterDataSetPsQtyColumnChangeListener());
		masterColumn11.setModel("GIFT.PS_QTY");
		Column masterColumn12 = new Column();
		masterColumn12.setModel("GIFT.PUBL_DATE");
		Column masterColumn13 = new Column();
		masterColumn13.setModel("GIFT.ACT_FML");
		Column masterColumn14 = new Column();
		masterColumn14.setVisible(0);
		masterColumn14.setModel("GIFT.ACTIVE");
		Column masterColumn15 = new Column();
		masterColumn15.setHeaderForeground(SystemColor.activeCaption);
		masterColumn15.setPickList(new PickListDescriptor(boolCodeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACTIVE" }, "DESCRIPTION", true));
		masterColumn15.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		Column masterColumn16 = new Column();
		masterColumn16.setVisible(0);
		masterColumn16.setModel("GIFT.GIFT_PROP_1");
		Column masterColumn17 = new Column();
		masterColumn17.setVisible(0);
		// Both property description columns start hidden. prepared makes visible only those listed
		// in GIFT_PROPERTIES.
		masterColumn17.setPickList(new PickListDescriptor(giftProp1DataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GIFT_PROP_1" }, "DESCRIPTION", true));
		masterColumn17.setModel("SYS_CODE_DESC.GIFT_PROP_1_DESC");
		Column masterColumn18 = new Column();
		masterColumn18.setVisible(0);
		masterColumn18.setModel("GIFT.GIFT_PROP_2");
		Column masterColumn19 = new Column();
		masterColumn19.setPickList(new PickListDescriptor(giftProp2DataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GIFT_PROP_2" }, "DESCRIPTION", true));
		masterColumn19.setModel("SYS_CODE_DESC.GIFT_PROP_2_DESC");
		masterColumn19.setVisible(0);
		Column masterColumn20 = new Column();
		masterColumn20.setVisible(0);
		masterColumn20.setModel("GIFT.OPR_ID");
		Column masterColumn21 = new Column();
		// The operator and update-time columns are display only, so the form never writes them.
		masterColumn21.setEditable(false);
		masterColumn21.setModel("OPR.OPR_CODE");
		Column masterColumn22 = new Column();
		masterColumn22.setEditable(false);
		masterColumn22.setModel("OPR.OPR_NAME");
		Column masterColumn23 = new Column();
		masterColumn23.setEditable(false);
		masterColumn23.setModel("GIFT.UPD_TIME");

		// Columns 13 and 12 are listed in swapped order here. This sets the column order of the
		// dataset.
		masterDataSet.setColumns(new Column[] { masterColumn1, masterColumn2,
				masterColumn3, masterColumn4, masterColumn5, masterColumn6,
				masterColumn7, masterColumn8, masterColumn9, masterColumn10,
				masterColumn11, masterColumn13, masterColumn12, masterColumn14,
				masterColumn15, masterColumn16, masterColumn17, masterColumn18,
				masterColumn19, masterColumn20, masterColumn21, masterColumn22,
				masterColumn23 });
		// The dataset is opened only after its full column list is set, and before the edit
		// listener and the data-aware components bind to it.
		masterDataSet.open();
		masterDataSet.addEditListener(new MasterDataSetEditListener());

		Column detailColumn1 = new Column();
		detailColumn1.setModel("GIFT_SHOP.SHOP_ID");
		detailColumn1.setVisible(0);

		Column detailColumn2 = new Column();
		detailColumn2.setCustomEditable(true);
		// Like GIFT_CODE, the shop number has both a picker and a validator. The picker caches its
		// record in selectedUnitRecord for the validator.
		detailColumn2
				.addColumnCustomEditListener(new DetailDataSetShopNumColumnCustomEditListener());
		detailColumn2
				.addColumnChangeListener(new DetailDataSetShopNumColumnChangeListener());
		detailColumn2.setModel("SHOP.SHOP_NUM");

		Column detailColumn3 = new Column();
		detailColumn3.setModel("SHOP.SHOP_NAME");
		detailColumn3.setEditable(false);

		detailDataSet.setColumns(new Column[] {
				detailColumn1,
				detailColumn2,
				detailColumn3
		});
		detailDataSet.open();

		// Unlike detailDataSet, which this class inherits, the group dataset is created here, so
		// it exists before its table and actions are bound below.
		shopUgDataSet = new StorageDataSet();

		Column shopUgColumn1 = new Column();
		shopUgColumn1.setModel("GIFT_SHOP_UG.UG_ID");
		shopUgColumn1.setVisible(0);

		Column shopUgColumn2 = new Column();
		shopUgColumn2.setCustomEditable(true);
		shopUgColumn2
				.addColumnCustomEditListener(new ShopUgDataSetUgNumColumnCustomEditListener());
		shopUgColumn2
				.addColumnChangeListener(new ShopUgDataSetUgNumColumnChangeListener());
		shopUgColumn2.setModel("SYS_UG.UG_NUM");

		Column shopUgColumn3 = new Column();
		shopUgColumn3.setModel("SYS_UG.UG_NAME");
		shopUgColumn3.setEditable(false);

		shopUgDataSet.setColumns(new Column[] {
				shopUgColumn1,
				shopUgColumn2,
				shopUgColumn3
		});
		shopUgDataSet.open();

		// Ten grid columns. The 5-pixel columns at indexes 0, 3, 6 and 9 are spacers, and indexes
		// 2, 5 and 8 take weight 1 so their fields stretch evenly.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWeights = new double[] { 0, 0, 1, 0, 0, 1, 0, 0,
				1, 0 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		// Rows 0, 2, 4 and 6 hold fields, and the odd rows are 5-pixel gaps between them.
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout1);

		giftCodeLabel = new JLabel();
		giftCodeLabel.setForeground(SystemColor.activeCaption);
		giftCodeLabel.setText(DataModel.getDefault().getLabel("GIFT.GIFT_CODE"));
		masterPanel.add(
				giftCodeLabel,
				new GridBagConstraints(
						1,
						0,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		// The code field and its find button share one grid cell through a BorderLayout panel,
		// with the field stretching and the button kept at the east edge.
		giftCodePanel = new JPanel();
		giftCodePanel.setLayout(new BorderLayout());
		masterPanel.add(
				giftCodePanel,
				new GridBagConstraints(
						2,
						0,
						1,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		giftCodeField = new JdbTextField();
		giftCodeField.setDataSet(masterDataSet);
		giftCodeField.setColumnName("GIFT_CODE");
		giftCodePanel.add(giftCodeField, BorderLayout.CENTER);

		findGiftCodeButton = new JdbButton();
		findGiftCodeButton.setDataSet(masterDataSet);
		findGiftCodeButton.setColumnName("GIFT_CODE");
		findGiftCodeButton.setMargin(new Insets(0, 0, 0, 0));
		findGiftCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		giftCodePanel.add(findGiftCodeButton, BorderLayout.EAST);

		giftNameLabel = new JLabel();
		giftNameLabel.setText(DataModel.getDefault().getLabel("GIFT.GIFT_NAME"));
		masterPanel.add(
				giftNameLabel,
				new GridBagConstraints(
						4,
						0,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		giftNameField = new JdbTextField();
		giftNameField.setDataSet(masterDataSet);
		giftNameField.setColumnName("GIFT_NAME");
		giftNameField.setEditable(false);
		// The name field spans four grid columns, 5 through 8, reaching the right-hand spacer.
		masterPanel.add(
				giftNameField,
				new GridBagConstraints(
						5,
						0,
						4,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		masterPanel.add(
				unitHierLabel,
				new GridBagConstraints(
						1,
						2,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		unitHierCombo = new JdbComboBox();
		unitHierCombo.setDataSet(masterDataSet);
		unitHierCombo.setColumnName("UNIT_HIER_NAME");
		// A prototype of ten 'A' characters sets the combo's preferred width, instead of the
		// widest hierarchy name deciding it.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A',
				10));
		masterPanel.add(
				unitHierCombo,
				new GridBagConstraints(
						2,
						2,
						1,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		unlimitedLabel = new JLabel();
		unlimitedLabel.setForeground(SystemColor.activeCaption);
		unlimitedLabel.setText(DataModel.getDefault().getLabel("GIFT.UNLIMITED"));
		masterPanel.add(
				unlimitedLabel,
				new GridBagConstraints(
						4,
						2,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		unlimitedCombo = new JdbComboBox();
		unlimitedCombo.setDataSet(masterDataSet);
		unlimitedCombo.setColumnName("UNLIMITED_DESC");
		unlimitedCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		masterPanel.add(
				unlimitedCombo,
				new GridBagConstraints(
						5,
						2,
						1,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		pntNeededLabel = new JLabel();
		pntNeededLabel.setForeground(SystemColor.activeCaption);
		pntNeededLabel.setText(DataModel.getDefault().getLabel("GIFT.PNT_NEEDED"));
		masterPanel.add(
				pntNeededLabel,
				new GridBagConstraints(
						7,
						2,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		pntNeededField = new JdbTextField();
		pntNeededField.setDataSet(masterDataSet);
		pntNeededField.setColumnName("PNT_NEEDED");
		masterPanel.add(
				pntNeededField,
				new GridBagConstraints(
						8,
						2,
						1,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		psQtyLabel = new JLabel();
		psQtyLabel.setText(DataModel.getDefault().getLabel("GIFT.PS_QTY"));
		masterPanel.add(
				psQtyLabel,
				new GridBagConstraints(
						1,
						4,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		psQtyField = new JdbTextField();
		psQtyField.setDataSet(masterDataSet);
		psQtyField.setColumnName("PS_QTY");
		masterPanel.add(
				psQtyField,
				new GridBagConstraints(
						2,
						4,
						1,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		publDateLabel = new JLabel();
		publDateLabel.setText(DataModel.getDefault().getLabel("GIFT.PUBL_DATE"));
		masterPanel.add(
				publDateLabel,
				new GridBagConstraints(
						4,
						4,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		publDatePicker = new JdbDatePicker();
		publDatePicker.setDataSet(masterDataSet);
		publDatePicker.setColumnName("PUBL_DATE");
		masterPanel.add(
				publDatePicker,
				new GridBagConstraints(
						5,
						4,
						1,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		activeLabel = new JLabel();
		activeLabel.setText(DataModel.getDefault().getLabel("GIFT.ACTIVE"));
		masterPanel.add(
				activeLabel,
				new GridBagConstraints(
						7,
						4,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		activeCombo = new JdbComboBox();
		activeCombo.setDataSet(masterDataSet);
		activeCombo.setColumnName("ACTIVE_DESC");
		activeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A',
				10));
		masterPanel.add(
				activeCombo,
				new GridBagConstraints(
						8,
						4,
						1,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		actFmlLabel = new JLabel();
		actFmlLabel.setText(DataModel.getDefault().getLabel("GIFT.ACT_FML"));
		masterPanel.add(
				actFmlLabel,
				new GridBagConstraints(
						1,
						6,
						1,
						1,
						0,
						0,
						GridBagConstraints.WEST,
						GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0),
						0,
						0));

		actFmlField = new JdbTextField();
		actFmlField.setDataSet(masterDataSet);
		actFmlField.setColumnName("ACT_FML");
		// ACT_FML spans seven grid columns, 2 through 8, the full field width of the form.
		masterPanel.add(
				actFmlField,
				new GridBagConstraints(
						2,
						6,
						7,
						1,
						1,
						0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0),
						0,
						0));

		setTitle(DataModel.getDefault().getCaption("GIFT"));
		// Pane sizes are set in multiples of the row height, so they scale with the table font.
		listTablePane.setPreferredSize(new Dimension(12 * listTable
				.getRowHeight(), 17 * listTable.getRowHeight()));
		detailTablePane.setPreferredSize(new Dimension(20 * detailTable
				.getRowHeight(), 10 * detailTable.getRowHeight()));

		// The inherited detail tab is renamed for shops. The group tab and the property tab are
		// appended after it in that order.
		detailPane.setTitleAt(detailPane.indexOfComponent(detailPanel),
				DataModel.getDefault().getCaption("SHOP"));

		shopUgPanel = new JPanel();
		// The tab title is the GROUP_OF caption formatted with the SHOP caption. The toolbar name
		// below nests the same text inside TOOL_BAR_OF.
		detailPane
				.addTab(
						MessageFormat.format(
								DataModel.getDefault().getCaption(
										"GROUP_OF"),
								DataModel.getDefault().getCaption("SHOP")),
						null,
						shopUgPanel,
						null);
		shopUgPanel.setLayout(new BorderLayout());

		shopUgToolBar = new JToolBar(
				MessageFormat.format(
						DataModel.getDefault().getCaption("TOOL_BAR_OF"),
						MessageFormat.format(
								DataModel.getDefault().getCaption(
										"GROUP_OF"),
								DataModel.getDefault().getCaption("SHOP"))));
		shopUgPanel.add(shopUgToolBar, BorderLayout.NORTH);

		shopUgNewButton = new JButton();
		shopUgNewButton.setAction(shopUgNewAction);
		// setAction copies the action's name into the button text, so the text is cleared
		// afterwards to show only the icon. The caption still appears as the tooltip through
		// SHORT_DESCRIPTION.
		shopUgNewButton.setText("");
		shopUgToolBar.add(shopUgNewButton);

		shopUgDeleteButton = new JButton();
		shopUgDeleteButton.setAction(shopUgDeleteAction);
		shopUgDeleteButton.setText("");
		shopUgToolBar.add(shopUgDeleteButton);

		shopUgClearButton = new JButton();
		shopUgClearButton.setAction(shopUgClearAction);
		shopUgClearButton.setText("");
		shopUgToolBar.add(shopUgClearButton);

		shopUgScrollPane = new TableScrollPane();
		shopUgPanel.add(shopUgScrollPane, BorderLayout.CENTER);

		shopUgTable = new JdbTable();
		shopUgTable.setName("shopUgTable");
		shopUgTable.setDataSet(shopUgDataSet);
		shopUgScrollPane.setViewportView(shopUgTable);

		// Sized like the base detail pane, 20 by 10 table row heights, so both shop tabs open at
		// the same size.
		shopUgPanel.setPreferredSize(new Dimension(20 * shopUgTable
				.getRowHeight(), 10 * shopUgTable.getRowHeight()));

		shopUgSouthPanel = new JPanel();
		shopUgPanel.add(shopUgSouthPanel, BorderLayout.SOUTH);
		shopUgSouthPanel.setLayout(new BorderLayout());

		shopUgWestPanel = new JPanel();
		shopUgSouthPanel.add(shopUgWestPanel, BorderLayout.WEST);

		// The count panel sits on the east of the south strip. Its value label starts at "0" and
		// is the one registered as this list's row counter in linkDetailDataSets.
		shopUgCountPanel = new JPanel();
		shopUgSouthPanel.add(shopUgCountPanel, BorderLayout.EAST);
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
		shopUgCountPanel.setLayout(gridBagLayout2);

		lineCountLabel = new JLabel();
		lineCountLabel
				.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		shopUgCountPanel.add(lineCountLabel, new GridBagConstraints(
				1,
				1,
				1,
				1,
				0,
				0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5),
				0,
				0));

		lineCountValueLabel = new JLabel("0");
		shopUgCountPanel.add(lineCountValueLabel, new GridBagConstraints(
				2,
				1,
				1,
				1,
				0,
				0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));

		// Seven grid columns. Property 1 uses columns 1 and 2, property 2 uses 4 and 5 or falls
		// back to 1 and 2, and 0, 3 and 6 are 5-pixel spacers.
		propertyPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		propertyPanel.setLayout(gridBagLayout3);
		detailPane.addTab(
				MessageFormat.format(
						DataModel
								.getDefault().getCaption("PROPERTY_OF"),
						DataModel.getDefault().getCaption(("GIFT"))),
				null,
				propertyPanel,
				null);

		giftProp1Label = new JLabel();
		giftProp1Label.setText(DataModel.getDefault().getLabel("GIFT.GIFT_PROP_1"));
		giftProp1Label.setVisible(false);

		giftProp1Combo = new JdbComboBox();
		giftProp1Label.setLabelFor(giftProp1Combo);

		// With an empty prototype the combo's width does not depend on its items. Its width comes
		// from the horizontal fill of its grid cell.
		giftProp1Combo.setPrototypeDisplayValue("");
		giftProp1Combo.setDataSet(masterDataSet);
		giftProp1Combo.setColumnName("GIFT_PROP_1_DESC");
		giftProp1Combo.setVisible(false);

		giftProp2Label = new JLabel();
		giftProp2Label.setText(DataModel.getDefault().getLabel("GIFT.GIFT_PROP_2"));
		giftProp2Label.setVisible(false);

		giftProp2Combo = new JdbComboBox();
		giftProp2Label.setLabelFor(giftProp2Combo);

		giftProp2Combo.setPrototypeDisplayValue("");
		giftProp2Combo.setDataSet(masterDataSet);
		giftProp2Combo.setColumnName("GIFT_PROP_2_DESC");
		giftProp2Combo.setVisible(false);

		propertyFillerPanel = new JPanel();
		propertyFillerPanel.setLayout(new BorderLayout());

		// The filler sits in row 2 below the fields and takes weight in both directions, so the
		// property fields stay at the top of the tab.
		propertyPanel.add(propertyFillerPanel, new GridBagConstraints(
				5,
				2,
				1,
				1,
				1,
				1,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
	}

	/**
	 * Fills defaults whenever a master row is inserted, before the user edits it. The fields it
	 * reads were set in prepareData.
	 */
	private class MasterDataSetEditListener extends EditAdapter {

		/**
		 * New gifts default to the configured hierarchy, or to the first one listed if none is
		 * configured. They also default to unlimited, active and the current owner. No hierarchy
		 * is set when the hierarchy list is empty.
		 */
		public void inserted(DataSet ds) {
			if (!unitHierDataSet.isEmpty()) {
				if (defaultUnitHierId == null
						|| defaultUnitHierId.trim().length() == 0) {
					// first() moves the cursor of unitHierDataSet, the same dataset that serves as
					// the hierarchy pick list, to its first row before that ID is read.
					unitHierDataSet.first();
					ds.setString("UNIT_HIER_ID", unitHierDataSet
							.getString("UNIT_HIER_ID"));
				} else {
					ds.setString("UNIT_HIER_ID", defaultUnitHierId);
				}
			}

			ds.setString("UNLIMITED", "T");

			ds.setBigDecimal(
					"OWNER_ID",
					(BigDecimal) Consumer
							.getDefaultConsumer()
							.getEnv("OWNER_ID"));
			ds.setString("ACTIVE", "T");
		}

	}

	/**
	 * Any change of hierarchy empties both shop lists, because the shops that can be picked depend
	 * on the hierarchy.
	 */
	private class MasterDataSetUnitHierColumnChangeListener extends
			ColumnChangeAdapter {

		public void changed(DataSet ds, Column column, Variant dataToChange) {
			detailDataSet.deleteAllRows();
			shopUgDataSet.deleteAllRows();

			showStatus();
		}

	}

	private class MasterDataSetUnlimitedColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Setting UNLIMITED to true discards all shop and group rows, since they apply only to a
		 * limited gift. Turning it back to false keeps the lists as they are. In both cases the
		 * detail tabs are re-enabled or disabled.
		 */
		public void changed(DataSet ds, Column column, Variant dataToChange) {
			// Example: switching to "T" empties both lists, then showRowStatus disables both tabs.
			// Switching to "F" keeps any rows and only re-enables the tabs.
			if (BoolStr.getBoolean(dataToChange.getString())) {
				detailDataSet.deleteAllRows();
				shopUgDataSet.deleteAllRows();
			}

			showRowStatus();
		}

	}

	private class MasterDataSetGiftCodeColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Single-choice product-class picker for GIFT_CODE. It returns null when the dialog gives
		 * no record, and otherwise returns that record's code as a string Variant.
		 */
		public Variant customEdit(DataSet ds, Column column) {
			Variant v = null;
			RecordSet rs = ProductClassSelectDialog.select(
					GiftFrame.this,
					null,
					false,
					false);

			if (rs != null) {
				// The dialog returns only one record, so only the first record's code is used.
				v = new Variant(Variant.STRING);
				v
						.setString(
								rs
										.getRecord(0)
										.getField("PROD_CLS_CODE")
										.getString());
			}

			return v;
		}

	}

	private class MasterDataSetGiftCodeColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * An empty code clears the ID, name and quantity digits. Otherwise the product class is
		 * looked up, and the typed value is replaced by the code the server returns. A failed
		 * lookup is reported against the column.
		 */
		public void validate(DataSet ds, Column column, Variant value) {
			if (value.getString().length() == 0) {
				ds.setAssignedNull("GIFT_ID");
				ds.setAssignedNull("GIFT_NAME");
				ds.setAssignedNull("QTY_DIGIT");
			} else {
				VariantHolder vhError = new VariantHolder();
				VariantHolder vhResult = new VariantHolder();

				// The helper fills the record set placed in slot 0 of this two-slot array. Only
				// slot 0 is read back.
				RecordSet[] rsa = new RecordSet[2];
				rsa[0] = new TransientRecordSet();
				vhResult.value = rsa;

				try {
					if (ProductClassHelper.get(
							value.getString(),
							true,
							GiftFrame.this,
							vhResult,
							vhError)) {
						RecordSet rs = ((RecordSet[]) vhResult.value)[0];

						ds
								.setBigDecimal(
										"GIFT_ID",
										rs
												.getRecord(0)
												.getField("PROD_CLS_ID")
												.getNumber());
						ds.setString("GIFT_NAME", rs
								.getRecord(0).getField("PROD_NAME")
								.getString());
						ds.setBigDecimal("QTY_DIGIT", rs
								.getRecord(0).getField("QTY_DIGIT")
								.getNumber());
						// Writing to value changes what is being stored, so the saved code is the
						// one the server returned rather than the typed text.
						value
								.setString(rs
										.getRecord(0)
										.getField("PROD_CLS_CODE")
										.getString());
					} else {
						throw new Exception((String) vhError.value);
					}
				} catch (Exception e) {
					// A false result from the helper and any exception thrown while copying fields
					// both end here. They are rethrown as a DataAwareException on this column and
					// listTable, so the edit is refused with the message.
					throw new DataAwareException(
							1004,
							e.getMessage(),
							column,
							listTable);
				}
			}
		}

	}

	private class MasterDataSetPsQtyColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * PS_QTY is rounded half-up to the class's QTY_DIGIT scale. For example, with QTY_DIGIT 2,
		 * a value of 3.456 becomes 3.46. This needs QTY_DIGIT to be set, which happens once a gift
		 * code has been validated.
		 */
		public void validate(DataSet ds, Column column, Variant value) {
			// A null PS_QTY stays null. Without QTY_DIGIT, the value keeps the scale it was typed
			// with.
			if (!value.isNull() && !ds.isNull("QTY_DIGIT")) {
				value.setBigDecimal(value.getBigDecimal().setScale(ds
						.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}

	}

	private class DetailDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * An empty shop number clears the row's shop fields instead of raising an error.
		 * validateDetail then rejects the row unless the gift is unlimited.
		 */
		public void validate(DataSet ds, Column column, Variant value) {
			String shopNum = value.getString();

			if (shopNum.length() == 0) {
				value.setNull(1);

				ds.setAssignedNull("SHOP_NUM");
				ds.setAssignedNull("SHOP_NAME");
			} else {
				// A cached record whose unit number matches the typed value was just picked in the
				// dialog or batch, so the server lookup is skipped; any other value is looked up
				// again.
				if (selectedUnitRecord == null
						|| !selectedUnitRecord.getField("UNIT_NUM")
								.getString().equals(shopNum)) {
					VariantHolder vhResult = new VariantHolder();
					vhResult.value = new TransientRecordSet();

					VariantHolder vhError = new VariantHolder();
					try {
						// The typed value is looked up among the current owner's units of type
						// "SH". On success the found record becomes the cache, and the stored
						// value is replaced by the server's UNIT_NUM.
						if (SysUnitHelper.get(
								(BigDecimal) Consumer
										.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								value.toString(),
								"SH",
								true,
								GiftFrame.this,
								vhResult,
								vhError)) {
							selectedUnitRecord = ((RecordSet) vhResult.value)
									.getRecord(0);
							value
									.setString(selectedUnitRecord
											.getField("UNIT_NUM")
											.getString());
						} else {
							throw new Exception((String) vhError.value);
						}
					} catch (Exception e) {

						// Any lookup failure ends as a DataAwareException on the column, so the
						// typed number is rejected and SHOP_ID and SHOP_NAME are not touched.
						throw new DataAwareException(
								1004,
								e.getMessage(),
								column,
								null);
					}
				}

				try {
					ds.setBigDecimal("SHOP_ID", selectedUnitRecord
							.getField("UNIT_ID").getNumber());
					ds.setString("SHOP_NAME", selectedUnitRecord
							.getField("UNIT_NAME").getString());
				} finally {
					// The cache is cleared even if setting SHOP_ID or SHOP_NAME fails, so the next
					// validation never reuses a record that belongs to a different value.
					selectedUnitRecord = null;
				}
			}
		}

	}

	private class DetailDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Uses the same two dialogs as detailBatch, chosen by whether a hierarchy is set, but
		 * passes false where detailBatch passes true. Only record 0 of the result is used.
		 */
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet rs = null;
			String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

			if (unitHierId != null && unitHierId.length() > 0) {
				rs = SysHierarchyUnitSelectDialog.select(
						GiftFrame.this,
						(BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
						unitHierId,
						new String[] { "VE", "SH" },
						new String[] { "SH" },
						false);
			} else {
				rs = SysOwnerUnitSelectDialog.select(
						GiftFrame.this,
						(BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
						"SH",
						null,
						false,
						true);
			}

			Variant v = null;

			if (rs != null) {
				// The picked record is cached so that the following validation of the same number
				// can fill SHOP_ID and SHOP_NAME without a second lookup.
				selectedUnitRecord = rs.getRecord(0);

				v = new Variant(Variant.STRING);
				v.setString(selectedUnitRecord.getField("UNIT_NUM").getString());
			}

			return v;
		}

	}

	/**
	 * Field initializers run before the constructor body, so these actions already exist when
	 * initComponents binds them to the group toolbar buttons.
	 */
	private ShopUgNewAction shopUgNewAction = new ShopUgNewAction();

	private ShopUgDeleteAction shopUgDeleteAction = new ShopUgDeleteAction();

	private ShopUgClearAction shopUgClearAction = new ShopUgClearAction();

	private class ShopUgNewAction extends AbstractAction {

		ShopUgNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			// The icon is loaded from the class path only at run time. In a design tool the action
			// carries just its caption.
			if (!Beans.isDesignTime())
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("NEW_LINE"));
		}

		/**
		 * A DataSetException from the insert is dispatched to the registered exception listeners,
		 * with the group table as the component. Only when none are registered is it rethrown.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				shopUgDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(shopUgDataSet, shopUgTable, ex));
				} else {
					throw ex;
				}
			}
		}

	}

	private class ShopUgDeleteAction extends AbstractAction {

		ShopUgDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE_LINE"));
		}

		/**
		 * When several rows are selected, their internal row ids are collected before anything is
		 * deleted. Deleting by view index would shift the remaining indexes after each deletion.
		 * For example, with rows 2 and 5 selected, deleting row 2 would move the old row 5 to
		 * index 4.
		 */
		public void actionPerformed(ActionEvent e) {
			if (shopUgTable.getSelectedRowCount() > 1) {
				int[] rowIndexes = shopUgTable.getSelectedRows();
				long[] internalRows = new long[rowIndexes.length];

				for (int i = 0; i < rowIndexes.length; i++) {
					// goToRow moves the dataset cursor by the table's row index. The id read here
					// stays valid after other rows are deleted.
					shopUgDataSet.goToRow(rowIndexes[i]);
					internalRows[i] = shopUgDataSet.getInternalRow();
				}

				for (long internalRow : internalRows) {
					shopUgDataSet.goToInternalRow(internalRow);
					shopUgDataSet.deleteRow();
				}
			} else {
				// With one selected row or none, the current row is deleted.
				shopUgDataSet.deleteRow();
			}
		}

	}

	private class ShopUgClearAction extends AbstractAction {

		ShopUgClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue("SmallIcon",
						new ImageIcon(getClass().getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every group row from shopUgDataSet in one call, whatever rows are selected.
			shopUgDataSet.deleteAllRows();
		}

	}

	private class ShopUgDataSetUgNumColumnChangeListener extends
			ColumnChangeAdapter {

		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			// An empty number clears UG_ID and UG_NAME. Unlike the shop column, the empty value
			// itself is kept instead of being set to null.
			String ugNum = value.getString();

			if (ugNum.length() == 0) {
				ds.setAssignedNull("UG_ID");
				ds.setAssignedNull("UG_NAME");
			} else {
				// Like the shop column, a number that matches the group just picked in the dialog
				// is taken from the cache. Any other number is fetched from the server and
				// checked.
				if (selectedUgRecord == null
						|| !selectedUgRecord.getField("UG_NUM")
								.getString().equals(ugNum)) {
					// A new SysUnitGroup stub is built from the default consumer's session each
					// time a number needs a server lookup.
					SysUnitGroup sysUnitGroup = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysUnitGroup.class);

					VariantHolder vhResult = new VariantHolder();

					RecordSet[] rsa = new RecordSet[2];
					rsa[0] = new TransientRecordSet();
					vhResult.value = rsa;

					VariantHolder vhError = new VariantHolder();
					BigDecimal ownerId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");

					// The key is the current owner's ID plus the typed number, so only groups of
					// this owner are found.
					if (sysUnitGroup.get(
							new Object[] { ownerId, ugNum },
							vhResult,
							vhError)) {
						RecordSet rs = ((RecordSet[]) vhResult.value)[0];
						selectedUgRecord = rs.getRecord(0);

						// A group is accepted only if its unit type is "SH" and, when a group type
						// is configured, its UG_TYPE matches that type. The same filter is used in
						// the picker below.
						if (!selectedUgRecord
								.getField("UNIT_TYPE").getString()
								.equals("SH")
								|| shopUgType.length() > 0
								&& !selectedUgRecord
										.getField("UG_TYPE").getString()
										.equals(
												shopUgType)) {
							// Forget the rejected group so the same number is checked again next time
							selectedUgRecord = null;
							// Reached when UNIT_TYPE is not "SH", or when a type is configured and
							// UG_TYPE differs. || binds looser than &&, so a "SH" group of the
							// wrong type lands here too. The message fills MSG_INVALID_OBJECT with
							// the SYS_UG caption and the typed number.
							throw new Exception(
									MessageFormat
											.format(
													DataModel
															.getDefault()
															.getSentence(
																	"MSG_INVALID_OBJECT"),
													DataModel
															.getDefault()
															.getCaption(
																	"SYS_UG"),
													ugNum));
						}
					} else {
						// These exceptions leave validate as plain Exception, which the method
						// declares, instead of being wrapped the way the shop and gift code
						// validators wrap theirs.
						throw new Exception((String) vhError.value);
					}
				}

				// On a cache hit the server check above is skipped. The picker's conditions have
				// already applied the same owner, "SH" and UG_TYPE filter.
				ds.setBigDecimal("UG_ID",
						selectedUgRecord.getField("UG_ID").getNumber());
				ds.setString("UG_NAME", selectedUgRecord.getField("UG_NAME")
						.getString());

				// The cache is cleared after use, so a later edit of the same number is validated
				// against the server again.
				selectedUgRecord = null;
			}
		}

	}

	private class ShopUgDataSetUgNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet ds, Column column) {
			// Builds an AND condition tree that the group picker uses to limit its choices:
			// OWNER_ID equal to the current owner, UNIT_TYPE equal to "SH", and UG_TYPE when it is
			// configured.
			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode cln = new ConditionLeafNode(
					"OWNER_ID",
					1,
					"=");
			cln.setNumber((BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			ct.addChildLast(ct.getRoot(), cln);

			cln = new ConditionLeafNode(
					"UNIT_TYPE",
					22,
					"=");
			cln.setString("SH");
			ct.addChildLast(ct.getRoot(), cln);

			// The group-type filter is added only when the GIFT_SHOP_UG_TYPE parameter is not
			// empty. Otherwise any shop-type group of this owner can be picked.
			if (shopUgType.length() > 0) {
				cln = new ConditionLeafNode(
						"UG_TYPE",
						22,
						"=");
				cln.setString(shopUgType);
				ct.addChildLast(ct.getRoot(), cln);
			}

			Variant v = null;
			RecordSet rs = new SysUnitGroupFrame().select(
					GiftFrame.this,
					ct,
					false);

			// select is called with false, and only record 0 of the result is used.
			if (rs != null) {
				// The picked record is cached for the validator that runs when the returned number
				// is assigned.
				selectedUgRecord = rs.getRecord(0);

				v = new Variant(Variant.STRING);
				v.setString(rs.getRecord(0).getField("UG_NUM").getString());
			}

			return v;
		}

	}

}

/*
 * Edits seller groups as master and detail rows. Each master row holds a shop, a group number and
 * name, an operator, an update time and remarks, and each detail row holds an employee and a
 * weight. The constructor builds the master and detail columns, then the Swing controls bound to
 * them. The overridden hooks supply keys, privileges, required-field checks and a pre-save rule
 * that the weights total exactly one. Shop and employee numbers can be entered two ways, by a
 * picker dialog or by typing. Each picker stores the chosen record in a field that its change
 * listener checks, so a picked value is not looked up again.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.retail.document.intf.SellerGroup;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SellerGroupFrame extends MasterDetailFrame {
	private JLabel shopNumLabel;
	private JPanel shopNumPanel;
	private JdbTextField shopNumField;
	private JdbButton shopNumButton;
	private JLabel shopNameLabel;
	private JdbTextField shopNameField;
	private JLabel sgNumLabel;
	private JdbTextField sgNumField;
	private JLabel sgNameLabel;
	private JdbTextField sgNameField;
	private JPanel oprPanel;
	private JLabel oprLabel;
	private JdbLabel oprCodeLabel;
	private JdbLabel oprNameLabel;
	private JLabel updTimeTitleLabel;
	private JdbLabel updTimeLabel;
	private JPanel remarksPanel;
	private JScrollPane remarksScrollPane;
	private JdbTextArea remarksArea;
	/**
	 * Loaded from the "Res" bundle in this class's package; it supplies the weight-total error
	 * message thrown in beforeSave.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(SellerGroupFrame.class
			.getPackage().getName() + ".Res");

	/**
	 * Any failure in buildComponents is only printed, and pack still runs, so the frame is laid
	 * out even if the build stopped part way.
	 */
	public SellerGroupFrame() {
		try {
			buildComponents();
		} catch(Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * The master key is the composite SHOP_ID plus SG_ID, and detail rows are keyed by EMPL_ID.
	 * Returning null passes no argument on to prepared.
	 */
	protected Object prepareData() {
		entityClass = SellerGroup.class;
		keyColumns = new String[] { "SHOP_ID", "SG_ID" };
		detailKeyColumns.put(detailDataSet, new String[] { "EMPL_ID" });
		return null;
	}

	protected void prepared(Object argument) throws Exception {
		// The privilege name "SHOP_VIEW" is the same one the shop picker dialog receives in the
		// master custom-edit listener.
		dataSetFilterPanel.getVariables().put("PRIV_SELLER_GROUP", "SHOP_VIEW");	
	}

	/**
	 * SHOP_NUM is checked before SG_NUM, so only the first missing field is reported. Trimming
	 * makes an all-blank entry count as empty. Focus moves to the field before the throw so the
	 * user lands on the field named in the error.
	 */
	protected void validateMaster(ReadWriteRow masterRow, ReadRow masterParam)
			throws Exception {
		if (masterRow.getString("SHOP_NUM").trim().length() == 0) {
			shopNumField.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("SHOP_NUM"),
					shopNumField);
		} else if (masterRow.getString("SG_NUM").trim().length() == 0) {
			sgNumField.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("SG_NUM"),
					sgNumField);
		}
	}

	protected void validateDetail(DataSet detailDataSet,
			ReadWriteRow detailRow, ReadRow masterParam) throws Exception {
		// Only rows of the employee detail set are checked here, and EMPL_NUM is not trimmed
		// before its length is tested.
		if (detailDataSet == this.detailDataSet
				&& detailRow.getString("EMPL_NUM").length() == 0) {
			// Switches to the employee tab first so the table named in the exception is visible,
			// for example when the remarks tab is showing.
			if (detailPane.getSelectedComponent() != detailPanel) {
				detailPane.setSelectedComponent(detailPanel);
			}
			throw new ColumnRequiredException(
					detailRow.getColumn("EMPL_NUM"), detailTable);
		}
	}

	/**
	 * Each of the four privileges is checked on its own against the unknown id. The actualId
	 * holder is shared by all four calls, and its value is not read afterwards.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder actualId = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "SELLER_GROUP_VIEW",
				Global.UNKNOWN_ID, actualId);
		canInsert = SysUserPaHelper.validate(null, "SELLER_GROUP_ADD",
				Global.UNKNOWN_ID, actualId);
		canModify = SysUserPaHelper.validate(null, "SELLER_GROUP_MODIFY",
				Global.UNKNOWN_ID, actualId);
		canDelete = SysUserPaHelper.validate(null, "SELLER_GROUP_DELETE",
				Global.UNKNOWN_ID, actualId);
	}

	private void buildComponents() throws Exception {
		// The hidden id columns (SHOP_ID, SG_ID, OPR_ID) carry the keys, while the visible number
		// and name columns beside them are what the user sees and edits.
		Column column = new Column();
		column.setModel("SHOP_SG.SHOP_ID");
		column.setVisible(0);

		Column Sellercolumn = new Column();
		Sellercolumn.setModel("SHOP.SHOP_NUM");
		// The shop number column gets both the picker and the validation of typed text; they share
		// shopRecord.
		Sellercolumn
				.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
		Sellercolumn
				.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());

		Column Sellercolumn2 = new Column();
		Sellercolumn2.setModel("SHOP.SHOP_NAME");

		Column column3 = new Column();
		column3.setModel("SHOP_SG.SG_ID");
		column3.setVisible(0);

		Column column4 = new Column();
		column4.setModel("SG.SG_NUM");

		Column column5 = new Column();
		column5.setModel("SG.SG_NAME");

		Column column6 = new Column();
		column6.setModel("SHOP_SG.OPR_ID");
		column6.setVisible(0);

		Column column7 = new Column();
		column7.setModel("OPR.OPR_CODE");

		Column column8 = new Column();
		column8.setModel("OPR.OPR_NAME");

		Column column9 = new Column();
		column9.setModel("SHOP_SG.UPD_TIME");

		Column column10 = new Column();
		column10.setModel("SHOP_SG.REMARKS");

		// setColumns must come before open, and the bound controls below refer to these columns by
		// name.
		masterDataSet.setColumns(new Column[] { column, Sellercolumn,
				Sellercolumn2, column3, column4, column5, column6, column7,
				column8, column9, column10 });
		masterDataSet.open();

		Column column11 = new Column();
		column11.setModel("SHOP_SG_DTL.EMPL_ID");
		column11.setVisible(0);
		Column column12 = new Column();
		column12.setModel("EMPLOYEE.EMPL_NUM");
		column12.setHeaderForeground(SystemColor.activeCaption);
		// Custom editing lets the detail table offer the employee picker for this column.
		column12.setCustomEditable(true);
		column12
				.addColumnChangeListener(new DetailDataSetEmplNumColumnChangeListener());
		column12
				.addColumnCustomEditListener(new DetailDataSetEmplNumColumnCustomEditListener());
		Column column13 = new Column();
		// The name cannot be edited because it is written only by the employee change listener.
		column13.setEditable(false);
		column13.setModel("EMPLOYEE.EMPL_NAME");
		Column column14 = new Column();
		column14.setModel("SHOP_SG_DTL.WEIGHT");
		column14.setHeaderForeground(SystemColor.activeCaption);
		// WEIGHT_SUM has an aggregate descriptor summing WEIGHT over the detail rows. beforeSave
		// reads it to check the total.
		Column sumcolumn = new Column();
		sumcolumn.setModel("SHOP_SG_DTL.WEIGHT");
		sumcolumn.setColumnName("WEIGHT_SUM");
		sumcolumn.setAgg(new AggDescriptor(null, "WEIGHT", new SumAggOperator()));
		sumcolumn.setCalcType(2);
		detailDataSet.setColumns(new Column[] { column11, column12, column13,
				column14,sumcolumn });
		detailDataSet.open();

		setTitle(DataModel.getDefault().getCaption("SG"));

		// Sizes scale with row height. With 20-pixel rows, the list pane asks for 200 by 200 and
		// the detail pane for 400 by 200.
		listTablePane
				.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
						listTable.getRowHeight() * 10));
		detailTablePane
				.setPreferredSize(new Dimension(detailTable.getRowHeight() * 20,
						detailTable.getRowHeight() * 10));
		// Columns 0, 3 and 6 are 5-pixel spacers, and rows 1 and 3 are 5-pixel gaps. Labels sit at
		// x 1 and 4 and fields at x 2 and 5, in rows 0 and 2.
		masterPanel.setLayout(new GridBagLayout());
		((GridBagLayout) masterPanel.getLayout()).rowHeights = new int[] { 0,
				5, 0, 5 };
		((GridBagLayout) masterPanel.getLayout()).columnWidths = new int[] { 5,
				0, 0, 5, 0, 0, 5 };

		shopNumLabel = new JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		// The required master fields (SHOP_NUM, SG_NUM) have labels in activeCaption, the same
		// colour as the EMPL_NUM and WEIGHT detail headers.
		shopNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// This panel puts the shop number field and its find button together in one grid cell,
		// with the field stretching and the button fixed at the east edge.
		shopNumPanel = new JPanel();
		shopNumPanel.setLayout(new BorderLayout());
		masterPanel.add(shopNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		shopNumField = new JdbTextField();
		shopNumField.setDataSet(masterDataSet);
		shopNumField.setColumnName("SHOP_NUM");
		shopNumField.setColumns(10);
		shopNumPanel.add(shopNumField);

		// The button is bound to the same SHOP_NUM column as the text field beside it.
		shopNumButton = new JdbButton();
		shopNumButton.setDataSet(masterDataSet);
		shopNumButton.setColumnName("SHOP_NUM");
		shopNumButton.setMargin(new Insets(0, 0, 0, 0));
		shopNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		shopNumPanel.add(shopNumButton, BorderLayout.EAST);

		shopNameLabel = new JLabel();
		shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		masterPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		shopNameField = new JdbTextField();
		shopNameField.setDataSet(masterDataSet);
		shopNameField.setColumnName("SHOP_NAME");
		// Read-only because the shop change listener fills SHOP_NAME from the selected unit.
		shopNameField.setEditable(false);
		shopNameField.setColumns(12);
		masterPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		sgNumLabel = new JLabel();
		sgNumLabel.setText(DataModel.getDefault().getLabel(
				"SG.SG_NUM"));
		sgNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(sgNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		sgNumField = new JdbTextField();
		sgNumField.setDataSet(masterDataSet);
		sgNumField.setColumnName("SG_NUM");
		masterPanel.add(sgNumField, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		sgNameLabel = new JLabel();
		sgNameLabel.setText(DataModel.getDefault().getLabel(
				"SG.SG_NAME"));
		masterPanel.add(sgNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		sgNameField = new JdbTextField();
		sgNameField.setDataSet(masterDataSet);
		sgNameField.setColumnName("SG_NAME");
		masterPanel.add(sgNameField, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		formFooterPanel.setLayout(new BorderLayout());

		oprPanel = new JPanel();
		formFooterPanel.add(oprPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprCodeLabel = new JdbLabel();
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_CODE");
		oprPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		oprPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		updTimeTitleLabel = new JLabel();
		updTimeTitleLabel.setText(DataModel.getDefault().getLabel(
				"SHOP_SG.UPD_TIME"));
		oprPanel.add(updTimeTitleLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		updTimeLabel = new JdbLabel();
		updTimeLabel.setDataSet(masterDataSet);
		updTimeLabel.setColumnName("UPD_TIME");
		oprPanel.add(updTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Remarks get their own tab beside the employee table, bound to the master REMARKS column.
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption(
				"SHOP_SG.REMARKS"), null, remarksPanel,
				null);

		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);

		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
	}

	@Override
	protected void showStatus() {
		super.showStatus();
		// The shop can only be chosen while the current master row is new. For saved rows the
		// field is locked, so SHOP_ID, which is part of the key, stays fixed.
		shopNumField.setEditable(masterDataSet.isEditingNewRow());
	}
	@Override
	protected boolean beforeSave() {
		try {
			if(detailDataSet.getRowCount()>0 && detailDataSet.getBigDecimal("WEIGHT_SUM").compareTo(BigDecimal.ONE)!=0) {
				throw new Exception(resourceBundle.getString("MSG_TOTAL_WEIGHT_OF_SELLER_GROUP_MUST_BE_ONE"));
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(ExceptionFormat.format(e));
		}
	}
	
	
	
	private class MasterDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the unit selection dialog for units of type "SH", using the owner id from the
		 * consumer environment. It keeps the first returned record in shopRecord and returns its
		 * UNIT_NUM as the new cell value. It returns null when the dialog yields no record set.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(
					SellerGroupFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"),
					"SH", null, false, true, "SHOP_VIEW");

			if (recordSet != null) {
				shopRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant
						.setString(shopRecord.getField("UNIT_NUM")
								.getString());

				return variant;
			}

			return null;
		}
	}

	/**
	 * Shared by the shop picker and the shop change listener. It is set by a pick or by a lookup,
	 * and cleared once SHOP_ID and SHOP_NAME have been written.
	 */
	private Record shopRecord = null;

	private class MasterDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty value clears the shop number, id and name together. Otherwise a value matching
		 * shopRecord is trusted as just picked; any other value is looked up. For example, picking
		 * "S01" stores a record with UNIT_NUM "S01", so validating "S01" skips the lookup and
		 * writes that record's id and name.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				if (shopRecord == null
						|| !shopRecord.getField("UNIT_NUM").getString()
								.equals(value.getString())) {
					VariantHolder unitRecordSet = new VariantHolder();

					// The holder starts with an empty TransientRecordSet for the helper to fill.
					unitRecordSet.value = new TransientRecordSet();

					VariantHolder errorMessage = new VariantHolder();

					try {
						if (SysUnitHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								value.toString(), "SH", true,
								SellerGroupFrame.this, unitRecordSet,
								errorMessage)) {
							shopRecord = ((RecordSet) unitRecordSet.value)
									.getRecord(0);

							// The typed text is replaced by the number stored on the found unit
							// record.
							value.setString(shopRecord.getField("UNIT_NUM")
									.getString());
						} else {
							throw new Exception((String) errorMessage.value);
						}
					} catch (Exception e) {
						// Both lookup failures and other exceptions become an INVALID_VALUE error
						// tied to the column and to shopNumField.
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e.getMessage(),
								column, shopNumField);
					}
				}

				dataSet.setBigDecimal("SHOP_ID",
						shopRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("SHOP_NAME",
						shopRecord.getField("UNIT_NAME").getString());

				// Cleared so that a later value not produced by the picker is always looked up
				// fresh.
				shopRecord = null;
			}
		}
	}

	private class DetailDataSetEmplNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Works like the shop picker, but for personnel of type "EM". It stores the first record
		 * in emplRecord and returns its PRSNL_NUM.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
					SellerGroupFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"),
					"EM", null, false, true);

			if (recordSet != null) {
				emplRecord = recordSet.getRecord(0);

				Variant variant = new Variant(Variant.STRING);

				variant.setString(emplRecord.getField("PRSNL_NUM").getString());

				return variant;
			}

			return null;
		}
	}

	/**
	 * Shared by the employee picker and the employee change listener in the same way as
	 * shopRecord.
	 */
	private Record emplRecord = null;

	private class DetailDataSetEmplNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Mirrors the shop validation: an empty value clears EMPL_ID and EMPL_NAME, and a value
		 * matching emplRecord skips the SysPersonnelHelper lookup. The id comes from PRSNL_ID and
		 * the name from FULL_NAME.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);

				dataSet.setAssignedNull("EMPL_ID");
				dataSet.setAssignedNull("EMPL_NAME");
			} else {
				if (emplRecord == null
						|| !emplRecord.getField("PRSNL_NUM").getString().equals(
								value.getString())) {
					VariantHolder personnelRecordSet = new VariantHolder();

					personnelRecordSet.value = new TransientRecordSet();

					VariantHolder errorMessage = new VariantHolder();

					try {
						if (SysPersonnelHelper.get(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								value.toString(),
								"EM", true,
								SellerGroupFrame.this, personnelRecordSet,
								errorMessage)) {
							emplRecord = ((RecordSet) personnelRecordSet.value)
									.getRecord(0);

							value.setString(emplRecord
									.getField("PRSNL_NUM").getString());
						} else {
							throw new Exception((String) errorMessage.value);
						}
					} catch (Exception e) {
						// No component is passed here, unlike the shop case, since the employee
						// number is edited in the detail table rather than in a dedicated field.
						throw new DataAwareException(
								DataAwareException.INVALID_VALUE, e.getMessage(),
								column);
					}
				}

				dataSet.setBigDecimal("EMPL_ID", emplRecord.getField("PRSNL_ID").getNumber());
				dataSet.setString("EMPL_NAME", emplRecord.getField(
						"FULL_NAME").getString());

				// Reset so that the next typed employee number is not matched against a stale
				// pick.
				emplRecord = null;
			}
		}
	}

	/**
	 * Binds pickers to the SHOP_NUM and OPR_CODE filter conditions. A pick of several records
	 * yields a String array, for example three shops give String[3], and a single pick yields one
	 * String.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker( // Bind Picker
				conditionItems, // items
				new String[] { // names
				"SHOP_NUM", "OPR_CODE" }, new ConditionValuePickable() { // picker
					public boolean pick(ConditionItem item, // item
							VariantHolder value) { // holder
																					// to
																					// receive
																					// pick
																					// result
						Object result = null; // result value
						String name = item.name; // item name
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
						if (name.equals("SHOP_NUM")) {
							RecordSet records = SysOwnerUnitSelectDialog.select(
									SellerGroupFrame.this,
									ownerId, 
											"SH", null, true,
											true);

									if (records != null) {
										if (records.recordCount() > 1) {
											String[] shopNums = new String[records.recordCount()];

											for (int i = 0; i < records.recordCount(); ++i) {
												shopNums[i] = records.getRecord(i)
														.getField("UNIT_NUM").getString();
											}

											result = shopNums;
										} else {
											result = records.getRecord(0)
													.getField("UNIT_NUM").getString();
										}
									}
								} else if (name.equals("OPR_CODE")) {
									// The operator condition picks personnel of type "US" and
									// returns PRSNL_CODE rather than a number.
									RecordSet users = SysOwnerPersonnelSelectDialog.select(
											SellerGroupFrame.this,
											ownerId,
											"US", null,
											true, false);

									if (users != null) {
										if (users.recordCount() > 1) {
											String[] userCodes = new String[users
													.recordCount()];

											for (int i = 0; i < users
													.recordCount(); ++i) {
												userCodes[i] = users.getRecord(i).
														getField("PRSNL_CODE").getString();
											}

											result = userCodes;
										} else {
											result = users.getRecord(0)
													.getField("PRSNL_CODE").getString();
										}
									}
								}

								// When the dialog returns nothing, the holder is left untouched
								// and false is returned.
								if (result != null) { // pick successfully
									value.value = result; // set result value
								}

								return result != null; // pick success?
							}
						});
	}
}

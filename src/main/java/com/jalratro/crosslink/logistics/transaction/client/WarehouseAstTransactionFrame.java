/*
 * Shows a read-only, filterable list of WAREH_AST_TX rows, joined with warehouse, product class,
 * color, satellite and document unit fields. buildComponents defines the grid columns, hides the
 * editing actions and adds a footer label bound to a summed quantity column. prepareData fetches
 * color, document type and edition lookups plus a default day count. prepared loads those lookups
 * into the three StorageDataSet fields behind the description pick lists. Condition pickers open
 * selection dialogs, and a double-click on a row opens the document behind it.
 */
package com.jalratro.crosslink.logistics.transaction.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.transaction.intf.WarehouseAstTransaction;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WarehouseAstTransactionFrame extends SingleDataSetFrame {
	/**
	 * Lookup sets filled in prepared; the pick lists on the color, edition and document type
	 * description columns take their text from these rows.
	 */
	private StorageDataSet colorSet;
	private StorageDataSet docTypeSet;
	private StorageDataSet editionSet;
	private JLabel qtyLabel;
	private JdbLabel qtySumLabel;
	private JPanel footerSpacer;
	/**
	 * Stays -1 when DEFAULT_DAYS_IN_DOC_FILTER is missing or not an integer, and initializeFilter
	 * then leaves the date range alone.
	 */
	private int defaultDaysInFilter = -1;

	public WarehouseAstTransactionFrame() {
		// pack afterwards resizes the frame to its preferred size, so these bounds are only a
		// starting point. A failure inside buildComponents is only printed, and the frame is still
		// packed.
		this.setBounds(0, 0, 800, 400);

		try {
			this.buildComponents();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		this.pack();
	}

	private void buildComponents() {
		this.colorSet = new StorageDataSet();
		this.docTypeSet = new StorageDataSet();
		this.editionSet = new StorageDataSet();
		// Columns with setVisible(0) stay out of the grid but still hold the ids and codes that
		// the pick lists and the double-click handler read, such as DOC_TYPE and DOC_UNIT_ID.
		Column warehIdColumn = new Column();

		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("WAREH_AST_TX.WAREH_ID");

		Column warehNumColumn = new Column();

		warehNumColumn.setModel("WAREH.WAREH_NUM");

		Column warehNameColumn = new Column();

		warehNameColumn.setModel("WAREH.WAREH_NAME");

		Column warehAstTxIdColumn = new Column();

		warehAstTxIdColumn.setModel("WAREH_AST_TX.WAREH_AST_TX_ID");
		warehAstTxIdColumn.setVisible(0);

		Column fsclDateColumn = new Column();

		fsclDateColumn.setModel("WAREH_AST_TX.FSCL_DATE");

		Column txTimeColumn = new Column();

		txTimeColumn.setModel("WAREH_AST_TX.TX_TIME");

		Column txDateColumn = new Column();

		txDateColumn.setModel("WAREH_AST_TX.TX_DATE");
		txDateColumn.setVisible(0);

		Column prodClsIdColumn = new Column();

		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("WAREH_AST_TX.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();

		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodNameColumn = new Column();

		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column colorIdColumn = new Column();

		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("WAREH_AST_TX.COLOR_ID");

		Column colorCodeColumn = new Column();

		// Both color columns find the colorSet row whose COLOR_ID matches this row's COLOR_ID; one
		// shows its COLOR_CODE and the other its COLOR_NAME.
		colorCodeColumn.setPickList(new PickListDescriptor(this.colorSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column colorNameColumn = new Column();

		colorNameColumn.setPickList(new PickListDescriptor(this.colorSet, new String[]{"COLOR_ID"},
				new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		Column editionColumn = new Column();

		editionColumn.setModel("PROD_CLS.EDITION");
		editionColumn.setVisible(0);

		Column editionDescColumn = new Column();

		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Edition text is found by matching editionSet's CODE against the hidden EDITION column.
		editionDescColumn.setPickList(new PickListDescriptor(this.editionSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));

		Column egnStrColumn = new Column();

		egnStrColumn.setModel("WAREH_AST_TX.EGN_STR");

		Column satIdColumn = new Column();

		satIdColumn.setVisible(0);
		satIdColumn.setModel("WAREH_AST_TX.SAT_ID");

		Column satNumColumn = new Column();

		satNumColumn.setModel("SAT.SAT_NUM");

		Column unitQtyColumn = new Column();

		unitQtyColumn.setModel("WAREH_AST_TX.UNIT_QTY");

		Column txQtyColumn = new Column();

		txQtyColumn.setModel("WAREH_AST_TX.TX_QTY");

		Column stkOnHandColumn = new Column();

		stkOnHandColumn.setModel("WAREH_AST_TX.STK_ON_HAND");

		Column docTypeColumn = new Column();

		docTypeColumn.setVisible(0);
		docTypeColumn.setModel("WAREH_AST_TX.DOC_TYPE");

		Column docTypeDescColumn = new Column();

		docTypeDescColumn.setPickList(new PickListDescriptor(this.docTypeSet, new String[]{"CODE"},
				new String[]{"DESCRIPTION"}, new String[]{"DOC_TYPE"}, "DESCRIPTION", true));
		docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column docUnitIdColumn = new Column();

		docUnitIdColumn.setVisible(0);
		docUnitIdColumn.setModel("WAREH_AST_TX.DOC_UNIT_ID");

		Column docUnitCodeColumn = new Column();

		docUnitCodeColumn.setModel("DOC_UNIT.DOC_UNIT_CODE");

		Column docUnitNameColumn = new Column();

		docUnitNameColumn.setModel("DOC_UNIT.DOC_UNIT_NAME");

		Column docNumColumn = new Column();

		docNumColumn.setModel("WAREH_AST_TX.DOC_NUM");

		Column txQtySumColumn = new Column();
		
		// A second column over TX_QTY, renamed TX_QTY_SUM so it does not clash with txQtyColumn.
		// Its AggDescriptor sums TX_QTY with a null grouping argument. qtySumLabel binds to it by
		// this name, so a rename here must be matched there.
		txQtySumColumn.setModel("WAREH_AST_TX.TX_QTY");
		txQtySumColumn.setColumnName("TX_QTY_SUM");
		txQtySumColumn.setCalcType(2);
		txQtySumColumn.setAgg(new AggDescriptor(null, "TX_QTY", new SumAggOperator()));

		// The grid shows the columns in this order. The names read elsewhere in this class
		// (DOC_TYPE, DOC_UNIT_ID, DOC_NUM, TX_QTY) must stay in this array.
		this.dataSet.setColumns(new Column[]{
				warehIdColumn, warehNumColumn, warehNameColumn, warehAstTxIdColumn,
				prodClsIdColumn, prodClsCodeColumn, prodNameColumn, colorIdColumn,
				colorCodeColumn, colorNameColumn, editionColumn, editionDescColumn,
				egnStrColumn, satIdColumn, satNumColumn, unitQtyColumn,
				fsclDateColumn, txTimeColumn, txDateColumn, txQtyColumn,
				stkOnHandColumn, docTypeColumn, docTypeDescColumn, docUnitIdColumn,
				docUnitCodeColumn, docUnitNameColumn, docNumColumn, txQtySumColumn});
		// Size scales with row height: a 20-pixel row gives 700 by 300 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight()*35, this.listTable.getRowHeight()*15));

		this.setTitle(DataModel.getDefault().getCaption("WAREH_AST_TX"));

		this.listTable.addMouseListener(new WarehouseAstTransactionFrame.DocNumMouseListener());

		// The list is view-only: the new, save, cancel and delete actions are disabled and their
		// buttons hidden, in line with the false flags set in checkPrivileges.
		this.newAction.setEnabled(false);
		this.newButton.setVisible(false);
		this.saveAction.setEnabled(false);
		this.saveButton.setVisible(false);
		this.cancelAction.setEnabled(false);
		this.cancelButton.setVisible(false);
		// The index lookup hides whatever toolbar component directly follows the cancel button, so
		// it depends on the toolbar's order.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
		this.deleteAction.setEnabled(false);
		this.deleteButton.setVisible(false);

		// for displaying qty sum
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 0 and 3 are 5-pixel margins, with the caption in column 1 and the sum in column
		// 2. The spacer added in column 3 has weightx 1.0 and takes the spare width, which keeps
		// caption and sum to the left.
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
		this.footerExtendedPanel.setLayout(gridBagLayout);

		this.qtyLabel = new JLabel();
		// TTL_QTY_OF is used as a MessageFormat pattern, with any {0} filled by an empty string.
		this.qtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TTL_QTY_OF"), ""));
		this.footerExtendedPanel.add(this.qtyLabel, new GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.qtySumLabel = new JdbLabel();
		this.qtySumLabel.setText("0");
		this.qtySumLabel.setDataSet(dataSet);
		this.qtySumLabel.setColumnName("TX_QTY_SUM");
		this.footerExtendedPanel.add(this.qtySumLabel, new GridBagConstraints(
				2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.footerSpacer = new JPanel();
		this.footerExtendedPanel.add(this.footerSpacer,
				new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Returns the lookups in a fixed order (colors, document types, editions), which prepared
	 * reads back as indexes 0, 1 and 2.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = WarehouseAstTransaction.class;
		
		RecordSet colorRecordSet = ColorHelper.getRecordSet();
		RecordSet docTypeRecordSet = SysCodeHelper.getRecordSet("DOC_TYPE");
		RecordSet editionRecordSet = SysCodeHelper.getRecordSet("EDITION");


		try {
			// new Integer throws NumberFormatException for null or non-numeric text. The empty
			// catch turns that into "no default range".
			this.defaultDaysInFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception exception) {
			// nop
		}

		return new RecordSet[] { colorRecordSet, docTypeRecordSet,
				editionRecordSet };
	}

	protected void prepared(Object preparedData) throws Exception {
		// These indexes must stay in step with the array order built in prepareData.
		DataSetHelper.loadFromRecordSet(this.colorSet,
				((RecordSet[]) preparedData)[0]);
		DataSetHelper.loadFromRecordSet(this.docTypeSet,
				((RecordSet[]) preparedData)[1]);
		DataSetHelper.loadFromRecordSet(this.editionSet,
				((RecordSet[]) preparedData)[2]);
		// Puts the same privilege code that checkPrivileges validates into the filter panel
		// variables.
		this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "WAREHOUSE_AST_TRANSACTION_VIEW");
	}

	/**
	 * Presets TX_DATE to the last defaultDaysInFilter days, today included, but only when the
	 * count is positive and the column exists. With 7 days, TO_DATE is now and FROM_DATE is 6 days
	 * back, so day 4 to day 10. Both ends keep the current time of day.
	 */
	protected void initializeFilter(DataSet filter) {
		if (this.defaultDaysInFilter > 0) {
			Calendar calendar = Calendar.getInstance();
			String key = "TX_DATE#TO_DATE";

			if (filter.hasColumn(key) != null) {
				filter.setDate(key, calendar.getTimeInMillis());
			}

			key = "TX_DATE#FROM_DATE";

			if (filter.hasColumn(key) != null) {
				// The calendar is shifted only after TO_DATE has been written. Moving this shift
				// earlier would pull both ends back.
				calendar.add(Calendar.DATE, -this.defaultDaysInFilter + 1);
				filter.setDate(key, calendar.getTimeInMillis());
			}
		}
	}

	/**
	 * Only the view right is checked; insert, modify and delete are forced off for every user.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder privSet = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null,
				"WAREHOUSE_AST_TRANSACTION_VIEW", Global.UNKNOWN_ID, privSet);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[]{
				"WAREH_NUM", "PROD_CLS_CODE", "DOC_UNIT_CODE"},
				new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> valueHolder) {
						Object value = null;

						if (conditionItem.name.equals("WAREH_NUM")
								|| conditionItem.name.equals("DOC_UNIT_CODE")) {
							// WAREH_NUM passes "WH" as the third argument to the owner-unit
							// dialog, and DOC_UNIT_CODE passes null there; both are limited to the
							// session's OWNER_ID.
							RecordSet ownerUnitRecordSet = SysOwnerUnitSelectDialog
									.select(
											WarehouseAstTransactionFrame.this,
											(BigDecimal) Consumer
													.getDefaultConsumer()
													.getEnv("OWNER_ID"),
											conditionItem.name
													.equals("WAREH_NUM") ? "WH"
													: null, null, true, true);

							if (ownerUnitRecordSet != null) {
								// Several records give a String[] of UNIT_NUM values, and a single
								// record gives a plain String. A null result leaves value null.
								if (ownerUnitRecordSet.recordCount() > 1) {
									value = new String[ownerUnitRecordSet
											.recordCount()];

									for (int q = 0; q < ownerUnitRecordSet
											.recordCount(); ++q) {
										((String[]) value)[q] = ownerUnitRecordSet
												.getRecord(q).getField(
														"UNIT_NUM").getString();
									}
								} else {
									value = ownerUnitRecordSet.getRecord(0)
											.getField("UNIT_NUM").getString();
								}
							}
						} else if (conditionItem.name.equals("PROD_CLS_CODE")) {
							RecordSet prodClsRecordSet = ProductClassSelectDialog
									.select(WarehouseAstTransactionFrame.this,
											null, true, false);

							if (prodClsRecordSet != null) {
								if (prodClsRecordSet.recordCount() > 1) {
									value = new String[prodClsRecordSet
											.recordCount()];

									for (int q = 0; q < prodClsRecordSet
											.recordCount(); ++q) {
										((String[]) value)[q] = prodClsRecordSet
												.getRecord(q).getField(
														"PROD_CLS_CODE")
												.getString();
									}
								} else {
									value = prodClsRecordSet.getRecord(0)
											.getField("PROD_CLS_CODE")
											.getString();
								}
							}
						}

						// The holder is written only when something was picked. On a null result
						// the holder is untouched and pick returns false.
						if (value != null) {
							valueHolder.value = value;
						}

						if (value != null) {
							return true;
						} else {
							return false;
						}
					}
				});
	}

	private class DocNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent mouseEvent) {
			// Acts only on two or more clicks, a non-empty data set and a non-blank DOC_NUM in the
			// current row.
			if (mouseEvent.getClickCount() >= 2
					&& WarehouseAstTransactionFrame.this.dataSet.getRowCount() > 0
					&& WarehouseAstTransactionFrame.this.dataSet.getString(
							"DOC_NUM").trim().length() > 0) {
				String docTypeCode = WarehouseAstTransactionFrame.this.dataSet
						.getString("DOC_TYPE");
				BigDecimal docUnitId = WarehouseAstTransactionFrame.this.dataSet
						.getBigDecimal("DOC_UNIT_ID");
				String docNum = WarehouseAstTransactionFrame.this.dataSet
						.getString("DOC_NUM");

				// When DOC_UNIT_ID equals Global.GLOBAL_ID, the document is looked up by number
				// alone. Any other unit gives a two-part key of unit id and number.
				if (docUnitId.compareTo(Global.GLOBAL_ID) == 0) {
					DocHelper.showByKey(WarehouseAstTransactionFrame.this,
							docTypeCode, docNum);
				} else {
					DocHelper.showByKey(WarehouseAstTransactionFrame.this,
							docTypeCode, new Object[]{docUnitId, docNum});
				}
			}
		}
	}

}

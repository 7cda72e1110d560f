/*
 * Shows a read-only, filterable list of WAREH_BST_TX rows with warehouse, box code, quantity,
 * stock and source document fields. buildComponents sets up the columns, hides editing actions and
 * binds a footer label to a summed TX_QTY column. prepareData fetches the document type lookup and
 * a default day count, and prepared loads the lookup into docTypeSet. Warehouse and document unit
 * conditions get an owner-unit picker, and a double-click opens the row's source document.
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
import com.jalratro.crosslink.logistics.transaction.intf.WarehouseBstTransaction;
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

public class WarehouseBstTransactionFrame extends SingleDataSetFrame {
	/**
	 * Filled in prepared; the DOC_TYPE_DESC pick list takes its descriptions from here by matching
	 * CODE against DOC_TYPE.
	 */
	private StorageDataSet docTypeSet;
	private JLabel qtyLabel;
	private JdbLabel qtySumLabel;
	private JPanel footerSpacer;
	/**
	 * Stays -1 when DEFAULT_DAYS_IN_DOC_FILTER is absent or not an integer, and no date range is
	 * preset then.
	 */
	private int defaultDaysInFilter = -1;

	public WarehouseBstTransactionFrame() {
		// pack replaces these bounds with the preferred size. Errors from buildComponents are
		// printed and the frame is still packed.
		this.setBounds(0, 0, 800, 400);

		try {
			this.buildComponents();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		this.pack();
	}

	private void buildComponents() {
		this.docTypeSet = new StorageDataSet();

		// Columns with setVisible(0) are hidden from the grid but hold the DOC_TYPE and
		// DOC_UNIT_ID values the double-click handler reads.
		Column warehIdColumn = new Column();

		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("WAREH_BST_TX.WAREH_ID");

		Column warehNumColumn = new Column();

		warehNumColumn.setModel("WAREH.WAREH_NUM");

		Column warehNameColumn = new Column();

		warehNameColumn.setModel("WAREH.WAREH_NAME");

		Column warehBstTxIdColumn = new Column();

		warehBstTxIdColumn.setVisible(0);
		warehBstTxIdColumn.setModel("WAREH_BST_TX.WAREH_BST_TX_ID");

		Column fsclDateColumn = new Column();

		fsclDateColumn.setModel("WAREH_BST_TX.FSCL_DATE");

		Column txTimeColumn = new Column();

		txTimeColumn.setModel("WAREH_BST_TX.TX_TIME");

		Column txDateColumn = new Column();

		txDateColumn.setModel("WAREH_BST_TX.TX_DATE");
		txDateColumn.setVisible(0);

		Column boxCodeColumn = new Column();

		boxCodeColumn.setModel("WAREH_BST_TX.BOX_CODE");

		Column txQtyColumn = new Column();

		txQtyColumn.setModel("WAREH_BST_TX.TX_QTY");

		Column stkOnHandColumn = new Column();

		stkOnHandColumn.setModel("WAREH_BST_TX.STK_ON_HAND");

		Column docTypeColumn = new Column();

		docTypeColumn.setVisible(0);
		docTypeColumn.setModel("WAREH_BST_TX.DOC_TYPE");

		Column docTypeDescColumn = new Column();

		docTypeDescColumn.setPickList(new PickListDescriptor(this.docTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column docUnitIdColumn = new Column();

		docUnitIdColumn.setVisible(0);
		docUnitIdColumn.setModel("WAREH_BST_TX.DOC_UNIT_ID");

		Column docUnitCodeColumn = new Column();

		docUnitCodeColumn.setModel("DOC_UNIT.DOC_UNIT_CODE");

		Column docUnitNameColumn = new Column();

		docUnitNameColumn.setModel("DOC_UNIT.DOC_UNIT_NAME");

		Column docNumColumn = new Column();

		docNumColumn.setModel("WAREH_BST_TX.DOC_NUM");

		Column txQtySumColumn = new Column();
		
		txQtySumColumn.setModel("WAREH_BST_TX.TX_QTY");
		txQtySumColumn.setColumnName("TX_QTY_SUM");
		txQtySumColumn.setCalcType(2);
		txQtySumColumn.setAgg(new AggDescriptor(null, "TX_QTY", new SumAggOperator()));

		// Column names read later (DOC_TYPE, DOC_UNIT_ID, DOC_NUM, TX_QTY) must remain in this
		// array.
		this.dataSet.setColumns(new Column[] { warehIdColumn, warehNumColumn,
				warehNameColumn, warehBstTxIdColumn, fsclDateColumn,
				txTimeColumn, txDateColumn, boxCodeColumn, txQtyColumn,
				stkOnHandColumn, docTypeColumn, docTypeDescColumn,
				docUnitIdColumn, docUnitCodeColumn, docUnitNameColumn,
				docNumColumn, txQtySumColumn });
		// 35 by 15 row heights; a 20-pixel row gives 700 by 300 pixels.
		this.listTablePane.setPreferredSize(new Dimension(
				this.listTable.getRowHeight() * 35,
				this.listTable.getRowHeight() * 15));

		this.setTitle(DataModel.getDefault().getCaption("WAREH_BST_TX"));
		
		this.listTable
				.addMouseListener(new WarehouseBstTransactionFrame.DocNumMouseListener());

		// Insert, save, cancel and delete are switched off and hidden because the frame only views
		// rows.
		this.newAction.setEnabled(false);
		this.newButton.setVisible(false);
		this.saveAction.setEnabled(false);
		this.saveButton.setVisible(false);
		this.cancelAction.setEnabled(false);
		this.cancelButton.setVisible(false);
		// Hides the component just after the cancel button, found by index, so this relies on the
		// toolbar's order.
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);
		this.deleteAction.setEnabled(false);
		this.deleteButton.setVisible(false);

		// for displaying qty sum
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The spacer added in column 3 gets weightx 1.0 and absorbs extra width, so the caption
		// (column 1) and sum (column 2) stay left between the 5-pixel margins.
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
		this.footerExtendedPanel.setLayout(gridBagLayout);

		this.qtyLabel = new JLabel();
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
	 * The single-element array's position 0 is what prepared reads.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = WarehouseBstTransaction.class;
		
		RecordSet docTypeRecordSet = SysCodeHelper.getRecordSet("DOC_TYPE");
		
		try {
			// A null or non-numeric parameter throws here and is swallowed, leaving the default at
			// -1.
			this.defaultDaysInFilter = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception exception) {
			// nop
		}
		
		return new RecordSet[] {docTypeRecordSet};
	}

	protected void prepared(Object preparedData) throws Exception {
		// This index must match the array built in prepareData.
		DataSetHelper.loadFromRecordSet(this.docTypeSet,
				((RecordSet[]) preparedData)[0]);
		this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "WAREHOUSE_BST_TRANSACTION_VIEW");
	}

	/**
	 * With a positive day count N, TO_DATE becomes now and FROM_DATE now minus N-1 days; N = 3 on
	 * day 10 gives day 8 to day 10. Each key is set only if the filter has it.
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
				// Shifting after TO_DATE was set keeps TO_DATE at the current moment.
				calendar.add(Calendar.DATE, -this.defaultDaysInFilter + 1);
				filter.setDate(key, calendar.getTimeInMillis());
			}
		}
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder privSet = new VariantHolder();

		// Only viewing is checked, and the other rights are fixed to false.
		this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_BST_TRANSACTION_VIEW",
				Global.UNKNOWN_ID, privSet);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"WAREH_NUM", "DOC_UNIT_CODE" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> valueHolder) {
						Object value = null;

						// WAREH_NUM passes "WH" as the dialog's third argument and DOC_UNIT_CODE
						// passes null. More than one record yields a String[] of UNIT_NUM values,
						// and one record yields a String.
						if (conditionItem.name.equals("WAREH_NUM")
								|| conditionItem.name.equals("DOC_UNIT_CODE")) {
							RecordSet ownerUnitRecordSet = SysOwnerUnitSelectDialog
									.select(WarehouseBstTransactionFrame.this,
											(BigDecimal) Consumer
													.getDefaultConsumer().getEnv(
															"OWNER_ID"),
											conditionItem.name.equals("WAREH_NUM") ? "WH"
													: null, null, true, true);

							if (ownerUnitRecordSet != null) {
								if (ownerUnitRecordSet.recordCount() > 1) {
									value = new String[ownerUnitRecordSet
											.recordCount()];

									for (int q = 0; q < ownerUnitRecordSet
											.recordCount(); ++q) {
										((String[]) value)[q] = ownerUnitRecordSet
												.getRecord(q).getField("UNIT_NUM")
												.getString();
									}
								} else {
									value = ownerUnitRecordSet.getRecord(0)
											.getField("UNIT_NUM").getString();
								}
							}
						}

						// A null value means nothing was chosen: the holder is left as it was and
						// false is returned.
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
			// Ignores single clicks, an empty data set and rows whose DOC_NUM is blank after
			// trimming.
			if (mouseEvent.getClickCount() >= 2
					&& WarehouseBstTransactionFrame.this.dataSet.getRowCount() > 0
					&& WarehouseBstTransactionFrame.this.dataSet.getString(
							"DOC_NUM").trim().length() > 0) {
				String docTypeCode = WarehouseBstTransactionFrame.this.dataSet
						.getString("DOC_TYPE");
				BigDecimal docUnitId = WarehouseBstTransactionFrame.this.dataSet
						.getBigDecimal("DOC_UNIT_ID");
				String docNum = WarehouseBstTransactionFrame.this.dataSet
						.getString("DOC_NUM");

				// GLOBAL_ID units open the document by number only; other units use the key pair
				// of unit id and number.
				if (docUnitId.compareTo(Global.GLOBAL_ID) == 0) {
					DocHelper.showByKey(WarehouseBstTransactionFrame.this,
							docTypeCode, docNum);
				} else {
					DocHelper.showByKey(WarehouseBstTransactionFrame.this,
							docTypeCode, new Object[] { docUnitId, docNum });
				}
			}
		}
	}

}

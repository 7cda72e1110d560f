/*
 * Shows a read-only, filterable list of LOC_AST_TX transaction rows, joined with warehouse,
 * location, product class, color, edition and document unit columns, and a footer total of TX_QTY.
 * buildComponents defines the columns, hides the editing toolbar and lays out the footer.
 * prepareData fetches three lookup record sets and the default filter day count. prepared then
 * loads those record sets into the pick-list data sets that the color, edition and document type
 * columns read. initializeFilter pre-fills a date range, prepareConditions opens selection dialogs
 * for condition values, and a double-click on a row opens that row's source document.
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
import com.jalratro.crosslink.logistics.transaction.intf.LocationAstTransaction;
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

public class LocationAstTransactionFrame extends
		SingleDataSetFrame {
	/**
	 * Lookup rows for both color pick-list columns; it stays empty until prepared loads record set
	 * 0 into it.
	 */
	private StorageDataSet colorDataSet;

	private StorageDataSet docTypeDataSet;

	/**
	 * Lookup rows from the EDITION system codes, matched against each row's EDITION value to show
	 * a description.
	 */
	private StorageDataSet editionDataSet;

	private JLabel qtyLabel;

	/**
	 * Bound to the aggregated TX_QTY_SUM column, so the footer shows the current total without any
	 * code updating it.
	 */
	private JdbLabel qtySumLabel;

	private JPanel spacerPanel;

	/**
	 * Length in days of the default TX_DATE filter range; values below 1, including the initial
	 * -1, leave the filter dates unset.
	 */
	private int defaultDays = -1;

	public LocationAstTransactionFrame() {
		// An exception from buildComponents is only printed, so the frame is still packed and
		// returned.
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	private void buildComponents() {
		colorDataSet = new StorageDataSet();

		docTypeDataSet = new StorageDataSet();

		editionDataSet = new StorageDataSet();

		Column column0 = new Column();
		// Visibility 0 hides the column: the raw ID stays in each row while the readable number
		// and name columns are shown.
		column0.setVisible(0);
		column0.setModel("LOC_AST_TX.WAREH_ID");

		Column column1 = new Column();
		column1.setModel("WAREH.WAREH_NUM");

		Column column2 = new Column();
		column2.setModel("WAREH.WAREH_NAME");

		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("LOC_AST_TX.LOC_AST_TX_ID");

		Column column4 = new Column();
		column4.setModel("LOC_AST_TX.FSCL_DATE");

		Column column5 = new Column();
		column5.setModel("LOC_AST_TX.TX_TIME");

		Column column6 = new Column();
		column6.setModel("LOC_AST_TX.TX_DATE");
		column6.setVisible(0);

		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("LOC_AST_TX.PROD_CLS_ID");

		Column column8 = new Column();
		column8.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column9 = new Column();
		column9.setModel("PROD_CLS.PROD_NAME");

		Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("LOC_AST_TX.COLOR_ID");

		Column column11 = new Column();
		// Finds the row's COLOR_ID in colorDataSet's COLOR_ID column and displays the matching
		// COLOR_CODE.
		column11.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column11.setModel("COLOR.COLOR_CODE");

		Column column12 = new Column();
		column12.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column12.setModel("COLOR.COLOR_NAME");

		Column column13 = new Column();
		column13.setModel("PROD_CLS.EDITION");
		column13.setVisible(0);

		Column column14 = new Column();
		column14.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The row's EDITION is looked up in editionDataSet's CODE column to fetch DESCRIPTION.
		column14.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
				"DESCRIPTION", true));

		Column column15 = new Column();
		column15.setModel("LOC_AST_TX.EGN_STR");

		Column column16 = new Column();
		column16.setVisible(0);
		column16.setModel("LOC_AST_TX.SAT_ID");

		Column column17 = new Column();
		column17.setModel("SAT.SAT_NUM");

		Column column18 = new Column();
		column18.setVisible(0);
		column18.setModel("LOC_AST_TX.LOC_ID");

		Column column19 = new Column();
		column19.setModel("WAREH_LOC.LOC_NUM");

		Column column20 = new Column();
		column20.setModel("WAREH_LOC.LOC_NAME");
		column20.setVisible(0);

		Column column21 = new Column();
		column21.setModel("LOC_AST_TX.UNIT_QTY");

		Column column22 = new Column();
		column22.setModel("LOC_AST_TX.TX_QTY");

		Column column23 = new Column();
		column23.setModel("LOC_AST_TX.STK_ON_HAND");

		Column column24 = new Column();
		column24.setVisible(0);
		column24.setModel("LOC_AST_TX.DOC_TYPE");

		Column column25 = new Column();
		// Resolves the row's DOC_TYPE against docTypeDataSet's CODE column to show its
		// DESCRIPTION.
		column25.setPickList(new PickListDescriptor(this.docTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		column25.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column column26 = new Column();
		column26.setVisible(0);
		column26.setModel("LOC_AST_TX.DOC_UNIT_ID");

		Column column27 = new Column();
		column27.setModel("DOC_UNIT.DOC_UNIT_CODE");

		Column column28 = new Column();
		column28.setModel("DOC_UNIT.DOC_UNIT_NAME");

		Column column29 = new Column();
		column29.setModel("LOC_AST_TX.DOC_NUM");

		// Aggregated total of TX_QTY shown in the footer
		Column txQtySum = new Column();
		txQtySum.setModel("LOC_AST_TX.TX_QTY");
		txQtySum.setColumnName("TX_QTY_SUM");
		txQtySum.setCalcType(2);
		// With no grouping columns, the sum covers every row in dataSet, giving one grand total.
		txQtySum.setAgg(new AggDescriptor(null, "TX_QTY",
				new SumAggOperator()));

		// The array order sets the column order, so the date and time columns (column4 to column6)
		// come after UNIT_QTY rather than in declaration order.
		dataSet.setColumns(new Column[] { column0, column1, column2, column3,
				column7, column8, column9, column10, column11, column12,
				column13, column14, column15, column16, column17, column18,
				column19, column20, column21, column4, column5, column6,
				column22, column23, column24, column25, column26, column27,
				column28, column29, txQtySum });

		// The list area is sized in row heights; with a row height of 16 it is 560 wide by 240
		// high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 35, listTable.getRowHeight() * 15));
		setTitle(DataModel.getDefault().getCaption("LOC_AST_TX"));

		listTable.addMouseListener(new DocNumMouseListener());

		// Insert, save, cancel and delete are disabled and their buttons hidden, which matches the
		// false edit flags set in checkPrivileges.
		newAction.setEnabled(false);
		newButton.setVisible(false);

		saveAction.setEnabled(false);
		saveButton.setVisible(false);

		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);
		// Also hides the toolbar component that directly follows the cancel button.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton)
				+ 1).setVisible(false);

		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// The two 5-pixel outer columns pad the label (x 1) and the total (x 2) from the footer
		// edges.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };

		footerExtendedPanel.setLayout(gridBagLayout);

		qtyLabel = new JLabel();
		// Formatting with an empty argument turns any {0} placeholder in the TTL_QTY_OF text into
		// nothing.
		qtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TTL_QTY_OF"), new Object[] { "" }));
		footerExtendedPanel
				.add(qtyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		qtySumLabel = new JdbLabel();
		// Initial text shown until the binding supplies the total.
		qtySumLabel.setText("0");
		qtySumLabel.setDataSet(dataSet);
		qtySumLabel.setColumnName("TX_QTY_SUM");
		footerExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 0, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// Weightx 1 gives the spacer all spare width, so the label and total stay packed to the
		// left.
		footerExtendedPanel.add(spacerPanel, new GridBagConstraints(3, 0, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	protected Object prepareData() throws Exception {
		entityClass = LocationAstTransaction.class;
		// Slot order is 0 colors, 1 DOC_TYPE codes, 2 EDITION codes; prepared unpacks the array by
		// these same indexes.
		RecordSet[] lookupData = new RecordSet[3];
		lookupData[0] = ColorHelper.getRecordSet();
		lookupData[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
		lookupData[2] = SysCodeHelper.getRecordSet("EDITION");
		try {
			// If reading or parsing the parameter fails, the exception is swallowed and
			// defaultDays keeps its current value, -1 on first load, which turns the default range
			// off.
			defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ex) {
		}
		return lookupData;
	}

	protected void prepared(Object lookupData) throws Exception {
		DataSetHelper.loadFromRecordSet(colorDataSet,
				((RecordSet[]) lookupData)[0]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet,
				((RecordSet[]) lookupData)[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				((RecordSet[]) lookupData)[2]);

		// Passes the same privilege code that checkPrivileges validates to the filter panel under
		// PRIV_WAREH.
		dataSetFilterPanel.getVariables().put("PRIV_WAREH",
				"LOCATION_AST_TRANSACTION_VIEW");
	}

	protected void initializeFilter(DataSet filterSet) {
		if (defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String todateColumn = "TX_DATE#TO_DATE";
			// hasColumn yields null when the filter has no such column, so each bound is written
			// only if it exists.
			if (filterSet.hasColumn(todateColumn) != null) {
				filterSet.setDate(todateColumn, calendar.getTimeInMillis());
			}
			String fromdateColumn = "TX_DATE#FROM_DATE";
			if (filterSet.hasColumn(fromdateColumn) != null) {
				// Going back defaultDays - 1 days makes the range inclusive: with 7, the to-date
				// is today and the from-date is six days earlier. The to-date must be written
				// first because this call changes the shared calendar.
				calendar.add(Calendar.DATE, -(defaultDays - 1));
				filterSet.setDate(fromdateColumn, calendar.getTimeInMillis());
			}
		}
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder flags = new VariantHolder();
		// Only the view right comes from the privilege check; the three edit rights are always
		// false, which keeps the frame read-only.
		canView = SysUserPaHelper.validate(null,
				"LOCATION_AST_TRANSACTION_VIEW", Global.UNKNOWN_ID,
				flags);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	protected void prepareConditions() {
		// Attaches a selection dialog to the warehouse, product class and document unit condition
		// fields.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"WAREH_NUM", "PROD_CLS_CODE", "DOC_UNIT_CODE" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem condItem,
							VariantHolder<Object> vh) {
						Object value = null;

						if (condItem.name.equals("WAREH_NUM")
								|| condItem.name.equals("DOC_UNIT_CODE")) {
							// Lists units of the current OWNER_ID; warehouse conditions narrow the
							// list with type "WH", and document-unit conditions pass null.
							RecordSet rs = SysOwnerUnitSelectDialog.select(
									LocationAstTransactionFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"),
									condItem.name.equals("WAREH_NUM") ? "WH"
											: null, null, true, true);

							if (rs != null) {
								// Several picked rows become a String array of UNIT_NUM values,
								// for example three units give a String[3]; a single row becomes a
								// plain String.
								if (rs.recordCount() > 1) {
									String[] codes = new String[rs
											.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										codes[i] = rs.getRecord(i).getField(
												"UNIT_NUM").getString();
									}
									value = codes;
								} else {
									value = rs.getRecord(0).getField("UNIT_NUM")
											.getString();
								}
							}
						} else if (condItem.name.equals("PROD_CLS_CODE")) {
							RecordSet rs = ProductClassSelectDialog.select(
									LocationAstTransactionFrame.this, null,
									true, false);

							if (rs != null) {
								if (rs.recordCount() > 1) {
									String[] codes = new String[rs
											.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										codes[i] = rs.getRecord(i).getField(
												"PROD_CLS_CODE")
												.getString();
									}
									value = codes;
								} else {
									value = rs.getRecord(0).getField(
											"PROD_CLS_CODE").getString();
								}
							}
						}

						// A null result (dialog closed with no selection) leaves the holder
						// untouched and returns false.
						if (value != null) {
							vh.value = value;
						}

						return (value != null);
					}
				});
	}

	private class DocNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double-click opens the source document for the data set's current row, but only
			// when rows exist and DOC_NUM is not blank.
			if (e.getClickCount() >= 2) {
				if ((dataSet.getRowCount() > 0)
						&& (dataSet.getString("DOC_NUM").trim().length() > 0)) {
					String code = dataSet.getString("DOC_TYPE");
					BigDecimal unitId = dataSet.getBigDecimal("DOC_UNIT_ID");
					String num = dataSet.getString("DOC_NUM");

					// Documents under GLOBAL_ID are keyed by number alone; any other unit uses the
					// pair {unitId, num}.
					Object key = (unitId.compareTo(Global.GLOBAL_ID) == 0) ? ((Object) num)
							: ((Object) (new Object[] { unitId, num }));

					DocHelper.showByKey(LocationAstTransactionFrame.this,
							code, key);
				}
			}
		}
	}
}

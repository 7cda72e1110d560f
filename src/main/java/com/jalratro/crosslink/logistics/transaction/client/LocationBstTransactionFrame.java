/*
 * Shows a read-only, filterable list of LOC_BST_TX transaction rows, with box code, warehouse,
 * location and document unit columns, and a footer total of TX_QTY. prepareData fetches the
 * DOC_TYPE codes and the default filter day count. prepared loads those codes into the pick-list
 * data set behind the document type description column. initializeFilter pre-fills a TX_DATE
 * range, prepareConditions adds selection dialogs for warehouse and document unit conditions, and
 * a double-click on a row opens its source document.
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
import com.jalratro.crosslink.logistics.transaction.intf.LocationBstTransaction;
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

public class LocationBstTransactionFrame extends
		SingleDataSetFrame {
	/**
	 * DOC_TYPE system codes, loaded by prepared and used to show each row's document type
	 * description.
	 */
	private StorageDataSet docTypeDataSet;

	private JLabel qtyLabel;

	private JdbLabel qtySumLabel;

	private JPanel spacerPanel;

	/**
	 * Number of days in the default TX_DATE range; it stays -1, which means no preset dates,
	 * unless the system parameter parses.
	 */
	private int defaultDays = -1;

	public LocationBstTransactionFrame() {
		super();

		// pack later resizes the frame to its preferred size, so only the 0,0 location of these
		// bounds is kept.
		this.setBounds(0, 0, 800, 400);

		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	private void buildComponents() {
		docTypeDataSet = new StorageDataSet();

		Column column0 = new Column();
		// The hidden ID columns keep keys in each row while the number and name columns are shown
		// instead.
		column0.setVisible(0);
		column0.setModel("LOC_BST_TX.WAREH_ID");

		Column column1 = new Column();
		column1.setModel("WAREH.WAREH_NUM");

		Column column2 = new Column();
		column2.setModel("WAREH.WAREH_NAME");

		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("LOC_BST_TX.LOC_BST_TX_ID");

		Column column4 = new Column();
		column4.setModel("LOC_BST_TX.FSCL_DATE");

		Column column5 = new Column();
		column5.setModel("LOC_BST_TX.TX_TIME");

		Column column6 = new Column();
		column6.setModel("LOC_BST_TX.TX_DATE");
		column6.setVisible(0);

		Column column7 = new Column();
		column7.setModel("LOC_BST_TX.BOX_CODE");

		Column column8 = new Column();
		column8.setVisible(0);
		column8.setModel("LOC_BST_TX.LOC_ID");

		Column column9 = new Column();
		column9.setModel("WAREH_LOC.LOC_NUM");

		Column column10 = new Column();
		column10.setModel("WAREH_LOC.LOC_NAME");
		column10.setVisible(0);

		Column column11 = new Column();
		column11.setModel("LOC_BST_TX.TX_QTY");

		Column column12 = new Column();
		column12.setModel("LOC_BST_TX.STK_ON_HAND");

		Column column13 = new Column();
		column13.setVisible(0);
		column13.setModel("LOC_BST_TX.DOC_TYPE");

		Column column14 = new Column();
		// The row's DOC_TYPE is matched against docTypeDataSet's CODE column to display
		// DESCRIPTION.
		column14.setPickList(new PickListDescriptor(this.docTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		column14.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("LOC_BST_TX.DOC_UNIT_ID");

		Column column16 = new Column();
		column16.setModel("DOC_UNIT.DOC_UNIT_CODE");

		Column column17 = new Column();
		column17.setModel("DOC_UNIT.DOC_UNIT_NAME");

		Column column18 = new Column();
		column18.setModel("LOC_BST_TX.DOC_NUM");

		// Aggregated total of TX_QTY shown in the footer
		Column txQtySum = new Column();
		txQtySum.setModel("LOC_BST_TX.TX_QTY");
		txQtySum.setColumnName("TX_QTY_SUM");
		txQtySum.setCalcType(2);
		// The null grouping argument sums TX_QTY over all rows, feeding the footer label bound to
		// TX_QTY_SUM.
		txQtySum.setAgg(new AggDescriptor(null, "TX_QTY",
				new SumAggOperator()));

		dataSet.setColumns(new Column[] { column0, column1, column2, column3,
				column4, column5, column6, column7, column8, column9, column10,
				column11, column12, column13, column14, column15, column16,
				column17, column18, txQtySum });

		// Preferred list size is 35 row heights wide by 15 high, for example 560 by 240 with
		// 16-pixel rows.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 35, listTable.getRowHeight() * 15));
		setTitle(DataModel.getDefault().getCaption("LOC_BST_TX"));

		listTable.addMouseListener(new DocNumMouseListener());

		// Editing controls are disabled and hidden to match the false insert, modify and delete
		// flags.
		newAction.setEnabled(false);
		newButton.setVisible(false);

		saveAction.setEnabled(false);
		saveButton.setVisible(false);

		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component that follows the cancel button as well.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton)
				+ 1).setVisible(false);

		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);

		// Footer panel
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };

		footerExtendedPanel.setLayout(gridBagLayout);

		qtyLabel = new JLabel();
		qtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("TTL_QTY_OF"), new Object[] { "" }));
		footerExtendedPanel
				.add(qtyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		qtySumLabel = new JdbLabel();
		qtySumLabel.setText("0");
		qtySumLabel.setDataSet(dataSet);
		qtySumLabel.setColumnName("TX_QTY_SUM");
		footerExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 0, 1, 1,
				0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		// Weightx 1 lets the spacer absorb extra width, so the quantity label and total stay at
		// the left.
		footerExtendedPanel.add(spacerPanel, new GridBagConstraints(3, 0, 1, 1,
				1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	protected Object prepareData() throws Exception {
		entityClass = LocationBstTransaction.class;
		// Holds a single slot, the DOC_TYPE codes, which prepared reads back at index 0.
		RecordSet[] lookupData = new RecordSet[1];
		lookupData[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
		try {
			// A missing or non-numeric parameter throws, and the empty catch keeps the previous
			// value, so no default range is applied.
			defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ex) {
		}
		return lookupData;
	}

	protected void prepared(Object lookupData) throws Exception {
		DataSetHelper.loadFromRecordSet(docTypeDataSet,
				((RecordSet[]) lookupData)[0]);

		// Gives the filter panel the same privilege code that checkPrivileges validates.
		dataSetFilterPanel.getVariables().put("PRIV_WAREH",
				"LOCATION_BST_TRANSACTION_VIEW");
	}

	protected void initializeFilter(DataSet filterSet) {
		if (defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String todateColumn = "TX_DATE#TO_DATE";
			if (filterSet.hasColumn(todateColumn) != null) {
				filterSet.setDate(todateColumn, calendar.getTimeInMillis());
			}
			String fromdateColumn = "TX_DATE#FROM_DATE";
			if (filterSet.hasColumn(fromdateColumn) != null) {
				// Setting the to-date first matters because this call moves the shared calendar
				// back; for defaultDays 3 the range runs from two days ago to today, three days
				// inclusive.
				calendar.add(Calendar.DATE, -(defaultDays - 1));
				filterSet.setDate(fromdateColumn, calendar.getTimeInMillis());
			}
		}
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder flags = new VariantHolder();
		// Only viewing depends on the user's rights; the insert, modify and delete rights are
		// fixed at false.
		canView = SysUserPaHelper.validate(null,
				"LOCATION_BST_TRANSACTION_VIEW", Global.UNKNOWN_ID,
				flags);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	protected void prepareConditions() {
		// Only the warehouse and document unit conditions get a picker here.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"WAREH_NUM", "DOC_UNIT_CODE" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem condItem,
							VariantHolder<Object> vh) {
						Object value = null;

						if (condItem.name.equals("WAREH_NUM")
								|| condItem.name.equals("DOC_UNIT_CODE")) {
							// Dialog over the current OWNER_ID's units, narrowed to type "WH" for
							// the warehouse condition and unfiltered for document units.
							RecordSet rs = SysOwnerUnitSelectDialog.select(
									LocationBstTransactionFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"),
									condItem.name.equals("WAREH_NUM") ? "WH"
											: null, null, true, true);

							if (rs != null) {
								// A multi-row selection produces a String array of UNIT_NUM
								// values, while a single row produces one String.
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
						}

						if (value != null) {
							vh.value = value;
						}

						// True only when something was picked; a cancelled dialog leaves vh
						// unchanged.
						return (value != null);
					}
				});
	}

	private class DocNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				// Requires at least one row and a non-blank DOC_NUM on the current row before
				// opening any document.
				if ((dataSet.getRowCount() > 0)
						&& (dataSet.getString("DOC_NUM").trim().length() > 0)) {
					String code = dataSet.getString("DOC_TYPE");
					BigDecimal unitId = dataSet.getBigDecimal("DOC_UNIT_ID");
					String num = dataSet.getString("DOC_NUM");

					// GLOBAL_ID units use DOC_NUM alone as the key; any other unit uses the pair
					// {unitId, num}.
					Object key = (unitId.compareTo(Global.GLOBAL_ID) == 0) ? ((Object) num)
							: ((Object) (new Object[] { unitId, num }));

					DocHelper.showByKey(LocationBstTransactionFrame.this,
							code, key);
				}
			}
		}
	}
}

/*
 * A read-only report window listing payment amounts per shop, optionally split by cashier, fetched
 * from the remote ShopTellerReport service. buildUi defines the grid columns, including name
 * lookups into two local datasets and a hidden summed total shown in the footer. prepareData
 * fetches payment modes, currencies and a default day count; prepared expects that two-element
 * array and loads the lookups. It also keeps the full condition list and defers ticking the
 * cashier check box. Toggling the box shows or hides the cashier columns, narrows the filter
 * conditions and clears the rows; listEntity sends the box state with each query.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.counter.intf.ShopTellerReport;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ShopTellerReportFrame extends SingleDataSetFrame {
	private JdbLabel totalValueLabel;

	private JLabel addUpLabel;

	private JCheckBox cashierGroupCheck;

	/**
	 * Source for the PAY_MODE_NAME pick list; it stays empty until prepared loads it, so names
	 * only resolve after that.
	 */
	private StorageDataSet payModeDataSet;

	private StorageDataSet currencyDataSet;

	/**
	 * Full condition list captured in prepared; the check box listener builds filtered copies from
	 * it, so it must keep holding the unfiltered list. While it is null the listener leaves the
	 * conditions alone.
	 */
	private ArrayList<ConditionItem> originalConditionItems;

	private JPanel footerSpacerPanel;

	private JPanel filterSpacerPanel;

	/**
	 * A value of -1 or below disables the default date range; initializeFilter acts only when this
	 * is above zero.
	 */
	private int defaultDays = -1;

	public ShopTellerReportFrame() {
		buildUi();

		pack();
	}

	private void buildUi() {
		payModeDataSet = new StorageDataSet();
		currencyDataSet = new StorageDataSet();

		Column shopIdColumn = new Column();

		shopIdColumn.setModel("RLB.SHOP_ID");
		// Id columns are hidden (0) but stay in the dataset as keys beside the visible number and
		// name columns.
		shopIdColumn.setVisible(0);

		Column shopNumColumn = new Column();

		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();

		shopNameColumn.setModel("SHOP.SHOP_NAME");

		Column cashierIdColumn = new Column();

		cashierIdColumn.setModel("CC.CASHIER_ID");
		cashierIdColumn.setVisible(0);

		Column cashierNumColumn = new Column();

		cashierNumColumn.setModel("CASHIER.CASHIER_NUM");

		Column cashierNameColumn = new Column();

		cashierNameColumn.setModel("CASHIER.CASHIER_NAME");

		Column payModeIdColumn = new Column();

		payModeIdColumn.setModel("CC.PAY_MODE_ID");
		payModeIdColumn.setVisible(0);

		Column payModeNameColumn = new Column();

		payModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
		// PAY_MODE_NAME is filled by matching the row's PAY_MODE_ID against payModeDataSet, so the
		// name is blank for an id that dataset lacks.
		payModeNameColumn.setPickList(new PickListDescriptor(
				payModeDataSet, new String[] { "PAY_MODE_ID" },
				new String[] { "PAY_MODE_NAME" }, new String[] { "PAY_MODE_ID" },
				"PAY_MODE_NAME", true));

		Column currIdColumn = new Column();

		currIdColumn.setModel("CC.CURR_ID");
		currIdColumn.setVisible(0);

		Column currNameColumn = new Column();

		currNameColumn.setModel("CURR_TYPE.CURR_NAME");
		// Same lookup scheme as the payment mode: CURR_ID is matched against currencyDataSet to
		// show CURR_NAME.
		currNameColumn.setPickList(new PickListDescriptor(currencyDataSet,
				new String[] { "CURR_ID" }, new String[] { "CURR_NAME" }, new String[] { "CURR_ID" },
				"CURR_NAME", true));

		Column payValColumn = new Column();

		payValColumn.setModel("RLB_PAY.PAY_VAL");

		Column fiscalDateColumn = new Column();

		fiscalDateColumn.setModel("RLB.FSCL_DATE");

		Column ttlPayValColumn = new Column();

		ttlPayValColumn.setVisible(0);
		// Sums PAY_VAL over all rows, because the grouping argument is null; the column is hidden
		// in the grid and shown through totalValueLabel. Precision 12 with scale 4 leaves 8 digits
		// before the decimal point.
		ttlPayValColumn.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
		ttlPayValColumn.setCalcType(2);
		ttlPayValColumn.setScale(4);
		ttlPayValColumn.setPrecision(12);
		ttlPayValColumn.setDataType(10);
		ttlPayValColumn.setColumnName("TTL_PAY_VAL");

		dataSet.setColumns(new Column[] { shopIdColumn, shopNumColumn,
				shopNameColumn, cashierIdColumn, cashierNumColumn,
				cashierNameColumn, payModeIdColumn, payModeNameColumn,
				currIdColumn, currNameColumn, payValColumn, fiscalDateColumn,
				ttlPayValColumn });

		dataSet.open();

		setTitle(
				DataModel.getDefault().getCaption("SHOP_TELLER_REPORT"));
		// The list is sized in row heights, so a 20-pixel row gives a 600 by 300 pixel pane.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));

		GridBagLayout filterLayout = new GridBagLayout();

		// 5-pixel margin columns surround one content column; the spacer in row 1 takes all
		// vertical weight, keeping the check box at the top.
		filterLayout.columnWidths = new int[] { 5, 0, 5 };
		filterLayout.rowHeights = new int[] { 0, 5, 5 };
		filterModePanel.setLayout(filterLayout);

		cashierGroupCheck = new JCheckBox();

		cashierGroupCheck
				.addItemListener(new CashierGroupCheckItemListener());
		cashierGroupCheck.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("GROUP_BY"),
				DataModel.getDefault().getCaption(
				"CASHIER")));
		// Anchor 10 and fill 0 centre the check box at its natural size.
		filterModePanel.add(cashierGroupCheck, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

		filterSpacerPanel = new JPanel();
		filterModePanel.add(filterSpacerPanel, new GridBagConstraints(1, 1, 1,
				1, 0.0, 1.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

		GridBagLayout footerLayout = new GridBagLayout();

		footerLayout.rowHeights = new int[] { 5, 0, 0, 5, 0 };
		footerLayout.columnWidths = new int[] { 5, 0, 5 };
		footerExtendedPanel.setLayout(footerLayout);

		addUpLabel = new JLabel();

		addUpLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault()
				.getCaption("RLB_PAY.PAY_VAL")));
		footerExtendedPanel.add(addUpLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

		totalValueLabel = new JdbLabel();

		totalValueLabel.setDataSet(dataSet);
		totalValueLabel.setColumnName("TTL_PAY_VAL");
		// Shows zero until rows arrive, and again after the listener empties the dataset.
		totalValueLabel.setText("0");
		footerExtendedPanel.add(totalValueLabel, new GridBagConstraints(2, 1, 1,
				1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));

		footerSpacerPanel = new JPanel();
		// The spacer's horizontal weight of 1.0 pushes the label and total to the left edge.
		footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(4, 1,
				1, 1, 1.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		// Hiding the edit buttons and clearing the three flags makes the frame a pure report with
		// no insert, delete or edit path.
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		canInsert = false;
		canDelete = false;
		canModify = false;

		// hide the toolbar component that follows the cancel button
		mainToolBar
				.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
				.setVisible(false);
	}

	protected void prepareConditions() {
		// Replaces typed input for SHOP_NUM and CASHIER_NUM with owner-scoped selection dialogs.
		// Picking several entries stores a String array, picking one stores a plain String, and a
		// cancelled dialog (null) leaves the value unchanged and returns false.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"SHOP_NUM", "CASHIER_NUM" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID");
				Object selected = null;
				RecordSet selectedRecordSet;

				if (item.name.equals("SHOP_NUM")) {
					if ((selectedRecordSet = SysOwnerUnitSelectDialog.select(
							ShopTellerReportFrame.this, ownerId, "SH", null,
							true, true)) != null) {
						int count = selectedRecordSet.recordCount();

						// For example, three shops chosen give a three-element array of UNIT_NUM
						// values, while one shop gives just its string.
						if (count > 1) {
							String[] selection = new String[count];

							for (int i = 0; i < count; i++)
								selection[i] = selectedRecordSet
										.getRecord(i).getField("UNIT_NUM")
										.getString();

							selected = selection;
						} else
							selected = selectedRecordSet.getRecord(0)
									.getField("UNIT_NUM").getString();
					}
				} else if (item.name.equals("CASHIER_NUM")) {
					if ((selectedRecordSet = SysOwnerPersonnelSelectDialog
							.select(ShopTellerReportFrame.this, ownerId, "EM",
									null, true, true)) != null) {
						int count = selectedRecordSet.recordCount();

						if (count > 1) {
							String[] selection = new String[count];

							for (int i = 0; i < count; i++)
								selection[i] = selectedRecordSet
										.getRecord(i)
										.getField("PRSNL_NUM")
										.getString();

							selected = selection;
						} else
							selected = selectedRecordSet.getRecord(0)
									.getField("PRSNL_NUM").getString();
					}

				}

				if (selected != null)
					value.value = selected;

				return selected != null;
			}
		});
		sortItems.clear();
	}

	protected Object prepareData() throws Exception {
		entityClass = ShopTellerReport.class;
		keyColumns = null;

		RecordSet[] prepareData = new RecordSet[] {
				PaymentModeHelper.getRecordSet(),
				CurrencyHelper.getRecordSet() };

		try {
			// Any failure, such as a missing or non-numeric parameter, is swallowed and leaves
			// defaultDays at -1, so no date range is preset.
			defaultDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}

		return prepareData;
	}

	protected void prepared(Object data) throws Exception {
		RecordSet[] results = (RecordSet[]) data;

		DataSetHelper.loadFromRecordSet(payModeDataSet, results[0]);
		DataSetHelper.loadFromRecordSet(currencyDataSet, results[1]);
		// Captured before the check box listener first runs, so it holds every condition, not a
		// narrowed set.
		originalConditionItems = conditionItems;

		// The box starts unticked, so ticking it here fires a SELECTED event that shows the
		// cashier columns and installs the cashier-inclusive condition list. Cashier grouping is
		// therefore the default. The event is queued on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cashierGroupCheck.setSelected(true);
			}
		});

		dataSetFilterPanel.getVariables().put("PRIV_SHOP_TELLER_REPORT",
				"SHOP_TELLER_REPORT");
	}

	@Override
	protected Object listEntity(Object filter) throws Exception {
		// result and errors are out-parameters filled by the remote list call; result starts as an
		// empty record set.
		VariantHolder<Object> result = new VariantHolder<Object>();

		result.value = new TransientRecordSet();

		VariantHolder<String> errors = new VariantHolder<String>();

		ShopTellerReport stub = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(ShopTellerReport.class);
		HashMap<String, String> sortInfo = new HashMap<String, String>();

		// The grouping choice travels as a BoolStr string under CASHIER, so the box state at query
		// time decides the server's grouping.
		sortInfo.put("CASHIER",
				BoolStr.getString(cashierGroupCheck.isSelected()));

		// A false return turns the server's error text into a RemoteException instead of returning
		// partial data.
		if (!stub.list(sortInfo, filter, result, errors))
			throw new RemoteException(errors.value);
		else
			return result.value;
	}

	protected void initializeFilter(DataSet filter) {
		// Example: with defaultDays 7 on the 10th, TO_DATE becomes the 10th and FROM_DATE the 4th,
		// seven days inclusive. TO_DATE must be set before the calendar is moved back. A bound
		// missing from the filter is skipped.
		if (defaultDays > 0) {
			Calendar cal = Calendar.getInstance();
			String columnName = "FSCL_DATE#TO_DATE";

			if (filter.hasColumn(columnName) != null)
				filter.setDate(columnName, new Date(cal.getTimeInMillis()));

			columnName = "FSCL_DATE#FROM_DATE";
			if (filter.hasColumn(columnName) != null) {
				cal.add(Calendar.DATE, -(defaultDays - 1));
				filter.setDate(columnName, new Date(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * Switches the report between shop-and-cashier and shop-only views. It changes column
	 * visibility and the available conditions, then discards the rows already shown.
	 */
	private class CashierGroupCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				dataSet.getColumn("CASHIER_NUM").setVisible(1);
				dataSet.getColumn("CASHIER_NAME").setVisible(1);
				if (originalConditionItems != null) {
					ArrayList<ConditionItem> newItems = new ArrayList<ConditionItem>();
					// Keeps the matching items in their original order; CASHIER_NUM is allowed
					// only when grouping by cashier.
					for (int i = 0; i < originalConditionItems.size(); i++) {
						if (originalConditionItems.get(i).name
								.equals("SHOP_NUM")
								|| originalConditionItems.get(i).name
										.equals("CASHIER_NUM")
								|| originalConditionItems.get(i).name
										.equals("FSCL_DATE")
								|| originalConditionItems.get(i).name
								.equals("PAY_MODE_ID")
								|| originalConditionItems.get(i).name
								.equals("CURR_ID"))
							newItems.add(originalConditionItems.get(i));
					}
					// Assigns a new list rather than editing originalConditionItems, so later
					// toggles still start from the full set.
					conditionItems = newItems;
					conditionTreePanel.setItems(conditionItems);
				}
			} else {
				dataSet.getColumn("CASHIER_NUM").setVisible(0);
				dataSet.getColumn("CASHIER_NAME").setVisible(0);
				if (originalConditionItems != null) {
					ArrayList<ConditionItem> newItems = new ArrayList<ConditionItem>();
					for (int i = 0; i < originalConditionItems.size(); i++) {
						if (originalConditionItems.get(i).name.equals("SHOP_NUM")
								|| originalConditionItems.get(i).name
										.equals("FSCL_DATE")
								|| originalConditionItems.get(i).name
										.equals("PAY_MODE_ID")
								|| originalConditionItems.get(i).name
								.equals("CURR_ID"))
							newItems.add(originalConditionItems.get(i));
					}
					conditionItems = newItems;
					conditionTreePanel.setItems(conditionItems);
				}
			}

			// The existing rows were fetched under the other grouping, so they are cleared and the
			// total reset; the user must query again.
			dataSet.empty();
			dataSet.post();
			totalValueLabel.setText("0");
			showStatus();
		}
	}
}

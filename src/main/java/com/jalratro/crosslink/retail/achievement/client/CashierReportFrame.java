/*
 * Builds a read-only cashier report window: a table of per-shop, per-cashier sale, return and net
 * figures, with a footer that sums the three net columns. Before the window is shown, prepareData
 * asks the remote CashRegister service for this machine's shop and reads the default day span.
 * initializeFilter later uses both values to pre-fill the shop and fiscal-date filters.
 * prepareConditions cuts the filter choices down to shop, cashier and fiscal date, and attaches
 * selection dialogs to the first two. Each query goes through listEntity to the remote
 * CashierReport service, whose rows fill the dataset behind both the table and the footer labels.
 */
package com.jalratro.crosslink.retail.achievement.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.achievement.intf.CashierReport;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CashierReportFrame extends SingleDataSetFrame {

	private JLabel netQtyCaption = null;

	private JdbLabel netQtyValue = null;

	private JLabel netValCaption = null;

	private JdbLabel netValValue = null;

	private JLabel netDiscCaption = null;

	private JdbLabel netDiscValue = null;

	private JPanel footerFiller = null;

	/**
	 * Shop number of the register this machine belongs to, filled by prepareData and copied into
	 * the SHOP_NUM filter by initializeFilter; it keeps its initial value when the register lookup
	 * fails.
	 */
	private String shopNum = ""; //商店

	/**
	 * Number of days, counting today, that the default fiscal-date filter spans; it stays -1 when
	 * the system parameter is missing or not an integer, and any value of 0 or less leaves the
	 * date filter unset.
	 */
	private int defaultDays = -1; // 初值默认使用业务日期，小于等于0

	/**
	 * Builds all columns and footer widgets first, so pack() can size the window from their
	 * preferred sizes.
	 */
	public CashierReportFrame() {
		initLayout();
		pack();
	}

	// Init Layout
	private void initLayout() {

		// The hidden ID and date columns stay in the dataset so their values travel with each row
		// without taking table space.
		Column c1 = new Column();
		c1.setModel("RLB.SHOP_ID");
		c1.setVisible(0);

		Column c2 = new Column();
		c2.setModel("SHOP.SHOP_NUM");

		Column c3 = new Column();
		c3.setModel("SHOP.SHOP_NAME");

		Column c4 = new Column();
		c4.setModel("CC.CASHIER_ID");
		c4.setVisible(0);

		Column c5 = new Column();
		c5.setModel("CASHIER.CASHIER_NUM");

		Column c6 = new Column();
		c6.setModel("CASHIER.CASHIER_NAME");

		Column c7 = new Column();
		c7.setModel("SAV.SELL_QTY");

		Column c8 = new Column();
		c8.setModel("SAV.SELL_VAL");

		Column c9 = new Column();
		c9.setModel("SAV.SELL_DISC_VAL");

		Column c10 = new Column();
		c10.setModel("SAV.RTN_QTY");

		Column c11 = new Column();
		c11.setModel("SAV.RTN_VAL");

		Column c12 = new Column();
		c12.setModel("SAV.RTN_DISC_VAL");

		Column c13 = new Column();
		c13.setModel("SAV.NET_QTY");

		Column c14 = new Column();
		c14.setModel("SAV.NET_VAL");

		Column c15 = new Column();
		c15.setModel("SAV.NET_DISC_VAL");

		Column c16 = new Column();
		c16.setModel("RLB.FSCL_DATE");
		c16.setVisible(0);

		// Hidden calculated column holding the running sum of NET_QTY over all rows; the footer's
		// netQtyValue label displays it, so the footer total follows whatever rows the last query
		// loaded.
		Column c17 = new Column();
		c17.setVisible(0);
		c17.setAgg(new AggDescriptor(null, "NET_QTY", new SumAggOperator()));
		c17.setCalcType(2);
		// Quantity sums keep four decimals, while the two money sums below keep two.
		c17.setScale(4);
		c17.setPrecision(12);
		c17.setDataType(Variant.BIGDECIMAL);
		c17.setColumnName("TTL_NET_QTY_ADD_UP");
		c17.setCaption(MessageFormat.format(DataModel.getDefault().getLabel(
				"ADD_UP_OF"), new Object[] { DataModel.getDefault().getCaption(
				"SAV.NET_QTY") }));

		Column c18 = new Column();
		c18.setVisible(0);
		c18.setAgg(new AggDescriptor(null, "NET_VAL", new SumAggOperator()));
		c18.setCalcType(2);
		c18.setScale(2);
		c18.setPrecision(12);
		c18.setDataType(Variant.BIGDECIMAL);
		c18.setColumnName("TTL_NET_VAL_ADD_UP");
		c18.setCaption(MessageFormat.format(DataModel.getDefault().getCaption(
				"ADD_UP_OF"), new Object[] { DataModel.getDefault().getCaption(
				"SAV.NET_VAL") }));

		Column c19 = new Column();
		c19.setVisible(0);
		c19.setAgg(new AggDescriptor(null, "NET_DISC_VAL", new SumAggOperator()));
		c19.setCalcType(2);
		c19.setScale(2);
		c19.setPrecision(12);
		c19.setDataType(Variant.BIGDECIMAL);
		c19.setColumnName("TTL_NET_DISC_VAL_ADD_UP");
		c19.setCaption(MessageFormat.format(DataModel.getDefault().getCaption(
				"ADD_UP_OF"),
				new Object[] { DataModel.getDefault().getCaption(
						"SAV.NET_DISC_VAL") }));

		// Column order here sets the table order; the three aggregate columns come last and are
		// hidden.
		dataSet.setColumns(new Column[] { c1, c2, c3, c4, c5, c6, c7, c8, c9,
				c10, c11, c12, c13, c14, c15, c16, c17, c18, c19 });

		// The dataset is opened after its columns are set, so the footer labels bound below attach
		// to an open dataset.
		dataSet.open();

		setTitle(DataModel.getDefault().getCaption("CASHIER_REPORT"));

		// Sized in row heights, so 35 by 15 rows scale with the table's font rather than fixed
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 35, listTable.getRowHeight() * 15));

		
		// Columns 0, 3, 6 and 9 are 5-pixel gaps and rows 0 and 2 are 5-pixel margins, so the
		// three caption/value pairs sit in columns 1-2, 4-5 and 7-8 of row 1.
		GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {5, 0, 0,
                5, 0, 0, 5, 0, 0, 5,
                0};
        gridBagLayout.rowHeights = new int[] {5, 0, 5};
       
		footerExtendedPanel.setLayout(gridBagLayout);

		// Each footer caption is the ADD_UP_OF label filled with the caption of the net column it
		// sums.
		netQtyCaption = new JLabel();
		footerExtendedPanel.add(netQtyCaption,
				new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
						0, 0));
		netQtyCaption.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), new Object[] { DataModel.getDefault()
				.getCaption("SAV.NET_QTY") }));

		netQtyValue = new JdbLabel();
		netQtyValue.setDataSet(dataSet);
		netQtyValue.setColumnName("TTL_NET_QTY_ADD_UP");
		footerExtendedPanel.add(netQtyValue, new GridBagConstraints(
				2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		netQtyValue.setText("0");
		
		
		netValCaption = new JLabel();
		footerExtendedPanel.add(netValCaption, new GridBagConstraints(
				4, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		netValCaption.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"ADD_UP_OF"), new Object[] { DataModel.getDefault().getCaption(
				"SAV.NET_VAL") }));

		netValValue = new JdbLabel();
		netValValue.setDataSet(dataSet);
		netValValue.setColumnName("TTL_NET_VAL_ADD_UP");
		footerExtendedPanel.add(netValValue, new GridBagConstraints(5,
				1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		netValValue.setText("0");
		
		
		netDiscCaption = new JLabel();
		footerExtendedPanel.add(netDiscCaption, new GridBagConstraints(
				7, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		netDiscCaption.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), new Object[] { DataModel.getDefault()
				.getCaption("SAV.NET_DISC_VAL") }));
		
		netDiscValue = new JdbLabel();
		netDiscValue.setDataSet(dataSet);
		netDiscValue.setColumnName("TTL_NET_DISC_VAL_ADD_UP");
		footerExtendedPanel.add(netDiscValue, new GridBagConstraints(8,
				1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		netDiscValue.setText("0");
		
		
		// Only this filler has a horizontal weight of 1, so it takes all spare width and keeps the
		// three totals packed to the left.
		footerFiller = new JPanel();
		footerExtendedPanel.add(footerFiller, new GridBagConstraints(9,
				1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);
		
		// Clearing these flags together with hiding the edit buttons makes the report view-only.
		canInsert=false;
		canDelete=false;
		canModify=false;
		
		// Hides whatever component follows the cancel button on the toolbar, so nothing is left
		// over from the hidden edit buttons.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton)+1).setVisible(false);

	}

	/** 准备数据，在对话框构造之后，对话框显示之间调用 */
	protected Object prepareData() throws Exception {

		// The register is looked up by this machine's MACHINE_ID and the session's OWNER_ID from
		// the consumer environment.
		CashRegister cashRegister = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);
		VariantHolder result = new VariantHolder();
		VariantHolder messageBox = new VariantHolder();

		result.value = new TransientRecordSet();

		// The shop number is read only when get returns true, and then always from the first
		// record returned.
		if (cashRegister.get(new Object[] {
				(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
				result, messageBox)) {
			shopNum = ((RecordSet) result.value).getRecord(0).getField(
					"SHOP_NUM").getString();

		}
		// A missing or non-numeric parameter makes the Integer constructor throw; the exception is
		// swallowed so defaultDays keeps -1.
		try {
			defaultDays = new Integer(SysParameterHelper.getValue(
					"DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception e) {
		}

		return null;
	}

	/** 准备数据后调用 */
	protected void prepared(Object result) throws Exception {
		// Adds the report's privilege variable to the filter panel once the data has been
		// prepared.
		dataSetFilterPanel.getVariables().put("PRIV_CASHIER_REPORT",
				"CASHIER_REPORT");
	}

	protected void prepareConditions() {
		java.util.List temp = new ArrayList();

		// Keeps only the SHOP_NUM and CASHIER_NUM items from the inherited conditions, dropping
		// every other field.
		for (int i = 0; i < conditionItems.size(); i++)
			if (conditionItems.get(i).name
					.equals("SHOP_NUM")
					|| conditionItems.get(i).name
							.equals("CASHIER_NUM"))
				temp.add(conditionItems.get(i));

		conditionItems = (ArrayList) temp;
		// Fiscal date is added as a separate condition after the filtering loop, so it is always
		// offered whatever the inherited list held.
		conditionItems.add(new ConditionItem("FSCL_DATE", DataModel
				.getDefault().getCaption("RLB.FSCL_DATE"),
				11, 0, 0, 10, null));
		conditionTreePanel.setItems(conditionItems);

		// Binds the picker to the same list objects just handed to the condition panel.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"SHOP_NUM", "CASHIER_NUM" }, new ConditionValuePickable() {

			// Several selected rows become a String array and a single row becomes a plain String;
			// a null record set, as returned by the dialogs when nothing is picked, leaves v null.
			public boolean pick(ConditionItem item, VariantHolder<Object> result) {
				Object v = null;

				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID");
				if (item.name.equals("SHOP_NUM")) {
					RecordSet rs = null;

					rs = SysOwnerUnitSelectDialog.select(
							CashierReportFrame.this, ownerId, "SH", null,
							true, true);

					if (rs != null)
						if (rs.recordCount() > 1) {
							String[] ns = new String[rs.recordCount()];
							for (int i = 0; i < ns.length; i++)
								ns[i] = rs.getRecord(i).getField("UNIT_NUM")
										.getString();
							v = ns;
						} else {
							v = rs.getRecord(0).getField("UNIT_NUM")
									.getString();
						}
				} else if (item.name.equals("CASHIER_NUM")) {
					RecordSet rs = null;

					rs = SysOwnerPersonnelSelectDialog.select(
							CashierReportFrame.this, ownerId, "EM", null,
							true, true);

					if (rs != null)
						if (rs.recordCount() > 1) {
							String[] ns = new String[rs.recordCount()];
							for (int i = 0; i < ns.length; i++)
								ns[i] = rs.getRecord(i).getField("PRSNL_NUM")
										.getString();
							v = ns;
						} else {
							v = rs.getRecord(0).getField("PRSNL_NUM")
									.getString();
						}
				}

				// The result holder is only written when something was picked, so returning false
				// leaves the condition's previous value untouched.
				if (v != null)
					result.value = v;

				return v != null;
			}

		});

		// With the list cleared, the report offers no sort choices.
		sortItems.clear();
	}

	protected void initializeFilter(DataSet filter) {

		// Example: with defaultDays = 7 run on the 10th, TO_DATE becomes the 10th and FROM_DATE
		// the 4th, a span of seven days counting both ends.
		if (defaultDays > 0) { // 业务日期当天
			Calendar c = Calendar.getInstance();
			// TO_DATE must be set before the calendar is shifted back, because both dates come
			// from the same Calendar instance.
			if ((filter.hasColumn("FSCL_DATE#TO_DATE")) != null) {
				filter.setDate("FSCL_DATE#TO_DATE", new Date(c
								.getTimeInMillis()));
			}
			if ((filter.hasColumn("FSCL_DATE#FROM_DATE")) != null) {
				c.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
				filter.setDate("FSCL_DATE#FROM_DATE", new Date(c
								.getTimeInMillis()));
			}
		}

		// Pre-selects this machine's shop in the filter.
		if ((filter.hasColumn("SHOP_NUM")) != null) {
			filter.setString("SHOP_NUM", shopNum);
		}
	}

	@Override
	protected Object listEntity(Object conditions) throws Exception {
		// The result holder starts with an empty TransientRecordSet and is passed to the remote
		// call along with the message holder.
		VariantHolder result = new VariantHolder();
		result.value = new TransientRecordSet();
		VariantHolder messageBox = new VariantHolder();

		CashierReport report = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashierReport.class);
		// A false return becomes an Exception carrying the service's message text from messageBox.
		if (report.list(conditions, result, messageBox))
			return result.value;
		else
			throw new Exception((String) messageBox.value);
	}
}

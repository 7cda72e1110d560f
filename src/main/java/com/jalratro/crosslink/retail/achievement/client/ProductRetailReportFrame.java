/*
 * Builds a read-only product retail report window: it loads lookup lists, fills the shop and
 * product grouping combos, sends report requests to the ProductRetailReport service, and shows the
 * rows in one grid with totals in the footer. prepareData fetches the lookup record sets, the
 * local shop number and the default filter span, and prepared loads them into the pick-list data
 * sets and combos. initializeFilter presets the date range and shop from that state. listEntity
 * turns the checkboxes and combo codes into the call arguments. The combo listeners change which
 * descriptive columns are shown and rebuild the sort items to match.
 */
package com.jalratro.crosslink.retail.achievement.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.achievement.intf.ProductRetailReport;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Report frame on SingleDataSetFrame; insert, modify and delete are switched off and their toolbar
 * buttons hidden, so it only queries and displays.
 */
public class ProductRetailReportFrame extends SingleDataSetFrame {
	// Display Data Sets
	private StorageDataSet brandDataSet = null;
	/**
	 * Lookup rows for the pick-list columns; they stay empty until prepared loads them, so names
	 * show only after that.
	 */
	private StorageDataSet productCategoryDataSet = null;
	private StorageDataSet colorDataSet = null;
	private StorageDataSet specDataSet = null;
	private StorageDataSet editionDataSet = null;
	// Fields
	private String shopNum = "";
	/**
	 * Day span for the default date filter; -1 means unset or unparsable, and initializeFilter
	 * then leaves the dates alone.
	 */
	private int defaultDays = -1;

	/**
	 * Errors from initComponents are only printed, so the frame is still packed and may be shown
	 * part-built.
	 */
	public ProductRetailReportFrame() {
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pack();
	}

	/**
	 * Declares the grid columns, lays out the filter-mode and footer panels and hides the editing
	 * buttons; the lookup data sets are created first because the pick-list descriptors hold
	 * references to them.
	 */
	private void initComponents() {
		this.brandDataSet = new StorageDataSet();
		this.productCategoryDataSet = new StorageDataSet();
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();

		// The descriptive columns below are created with visibility 0; the two combo listeners
		// later switch most of them to 1 or 0 depending on the chosen grouping.
		Column column03 = new Column();
		column03.setModel("RLB.SHOP_ID");
		column03.setVisible(0);
		Column column04 = new Column();
		column04.setModel("SHOP.SHOP_NUM");
		column04.setVisible(0);
		Column column05 = new Column();
		column05.setModel("SHOP.SHOP_NAME");
		column05.setVisible(0);
		Column column06 = new Column();
		column06.setModel("PROD_CLS.PROD_CLS_ID");
		column06.setVisible(0);
		Column column07 = new Column();
		column07.setModel("PROD_CLS.PROD_CLS_CODE");
		column07.setVisible(0);
		Column column08 = new Column();
		column08.setModel("PRODUCT.PROD_ID");
		column08.setVisible(0);
		Column column09 = new Column();
		column09.setModel("PRODUCT.PROD_CODE");
		column09.setVisible(0);
		Column column10 = new Column();
		column10.setModel("PROD_CLS.PROD_NAME");
		column10.setVisible(0);
		Column column11 = new Column();
		column11.setModel("STB.FSCL_DATE");
		column11.setVisible(0);
		Column column12 = new Column();
		column12.setModel("PROD_CLS.PROD_CAT_ID");
		column12.setVisible(0);
		Column column13 = new Column();
		column13.setModel("PROD_CAT.PROD_CAT_NAME");
		// Looks up PROD_CAT_NAME in productCategoryDataSet by the row's PROD_CAT_ID; the other
		// pick lists follow the same pattern on their own lookup sets.
		column13.setPickList(new PickListDescriptor(
				this.productCategoryDataSet, new String[] { "PROD_CAT_ID" },
				new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" },
				"PROD_CAT_NAME", true));
		column13.setVisible(0);
		Column column14 = new Column();
		column14.setModel("BRAND.BRAND_ID");
		column14.setVisible(0);
		Column column15 = new Column();
		column15.setModel("BRAND.BRAND_NAME");
		column15.setPickList(new PickListDescriptor(this.brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" },
				"BRAND_NAME", true));
		column15.setVisible(0);
		Column column16 = new Column();
		column16.setModel("PRODUCT.COLOR_ID");
		column16.setVisible(0);
		Column column17 = new Column();
		column17.setModel("COLOR.COLOR_CODE");
		// COLOR_CODE and COLOR_NAME both look up in colorDataSet on COLOR_ID, so one loaded color
		// list feeds both columns.
		column17.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column17.setVisible(0);
		Column column18 = new Column();
		column18.setModel("COLOR.COLOR_NAME");
		column18.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column18.setVisible(0);
		Column column19 = new Column();
		column19.setModel("PRODUCT.SPEC_ID");
		column19.setVisible(0);
		Column column20 = new Column();
		column20.setModel("SPEC.SPEC_NAME");
		column20.setVisible(0);
		column20.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		Column column21 = new Column();
		column21.setModel("PRODUCT.EDITION");
		column21.setVisible(0);

		Column column22 = new Column();
		column22.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The join differs from the others: the row's EDITION value is matched against CODE in the
		// EDITION system-code list, and DESCRIPTION is shown.
		column22.setPickList(new PickListDescriptor(this.editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		column22.setVisible(0);
		Column column24 = new Column();
		column24.setModel("PRP.MAX_UNIT_PRICE");

		Column column26 = new Column();
		column26.setModel("PRP.MIN_UNIT_PRICE");

		Column column28 = new Column();
		column28.setModel("PRP.AVG_UNIT_PRICE");

		Column column25 = new Column();
		column25.setModel("PRP.SELL_QTY");

		// Running total of SELL_QTY, an aggregate with no grouping columns; the footer label
		// qtyTotalLabel is bound to it by the column name TTL_QTY_ADD_UP, so renaming one breaks
		// the other.
		Column column73 = new Column();
		column73.setVisible(0);
		column73.setAgg(new AggDescriptor(null, "SELL_QTY", new SumAggOperator()));
		column73.setCalcType(2);
		// Quantity total keeps scale 4, while the three value totals below use scale 2.
		column73.setScale(4);
		column73.setPrecision(12);
		column73.setDataType(10);
		column73.setColumnName("TTL_QTY_ADD_UP");
		column73.setCaption(MessageFormat.format(DataModel.getDefault().getCaption("ADD_UP_OF"),
				DataModel.getDefault().getCaption("RLB_DTL.QTY")));

		Column column27 = new Column();
		column27.setModel("PRP.SELL_VAL");

		// Sum of SELL_VAL for the footer label valueTotalLabel; TTL_VAL_ADD_UP must match the name
		// used there and in the omit lists.
		Column column74 = new Column();
		column74.setVisible(0);
		column74.setAgg(new AggDescriptor(null, "SELL_VAL", new SumAggOperator()));
		column74.setCalcType(2);
		column74.setScale(2);
		column74.setPrecision(12);
		column74.setDataType(10);
		column74.setColumnName("TTL_VAL_ADD_UP");
		column74.setCaption(MessageFormat.format(DataModel.getDefault().getCaption("ADD_UP_OF"),
				DataModel.getDefault().getCaption("RLB_DTL.VAL")));

		Column column29 = new Column();
		column29.setModel("PRP.LST_VAL");

		// Sum of LST_VAL, read by lstValTotalLabel through TTL_LST_VAL_ADD_UP.
		Column column76 = new Column();
		column76.setVisible(0);
		column76.setAgg(new AggDescriptor(null, "LST_VAL", new SumAggOperator()));
		column76.setCalcType(2);
		column76.setScale(2);
		column76.setPrecision(12);
		column76.setDataType(10);
		column76.setColumnName("TTL_LST_VAL_ADD_UP");
		column76.setCaption(MessageFormat.format(DataModel.getDefault().getCaption("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PRP.LST_VAL")));

		Column column30 = new Column();
		column30.setModel("PRP.DISC_VAL");

		// Sum of DISC_VAL, read by discValTotalLabel through TTL_DISC_VAL_ADD_UP.
		Column column78 = new Column();
		column78.setVisible(0);
		column78.setAgg(new AggDescriptor(null, "DISC_VAL", new SumAggOperator()));
		column78.setCalcType(2);
		column78.setScale(2);
		column78.setPrecision(12);
		column78.setDataType(10);
		column78.setColumnName("TTL_DISC_VAL_ADD_UP");
		column78.setCaption(MessageFormat.format(DataModel.getDefault().getCaption("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PRP.DISC_VAL")));

		// Array order sets the column order, so each total column sits right after the column it
		// sums.
		this.dataSet.setColumns(new Column[] { column03, column04, column05, column06, column07, column08, column09,
				column10, column11, column12, column13, column14, column15, column16, column17, column18, column19,
				column20, column21, column22, column24, column26, column28, column25, column73, column27, column74,
				column29, column76, column30, column78 });
		// Sizes the grid from the row height, 35 rows wide and 15 rows high, so it scales with the
		// font.
		this.listTablePane
				.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 15));
		this.setTitle(DataModel.getDefault().getCaption("PRODUCT_RETAIL_REPORT"));

		// Filter-mode grid: columns 1 to 2 hold the shop grouping, 4 to 5 the product grouping,
		// and the 5-pixel entries are gaps.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5 };
		this.filterModePanel.setLayout(gridBagLayout1);

		this.shopGroupLabel = new JLabel();
		this.filterModePanel.add(this.shopGroupLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.shopGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_OF"),
				DataModel.getDefault().getCaption("SHOP")));

		this.shopGroupCombo = new JComboBox();
		// The listener is added before the model is set in prepared, so later selections there
		// already run the column-visibility logic.
		this.shopGroupCombo.addItemListener(new ShopGroupComboItemListener());
		this.filterModePanel.add(this.shopGroupCombo, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));

		this.productFilterLabel = new JLabel();
		this.filterModePanel.add(this.productFilterLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		// The extra ":" argument is used only if the GROUP_OF pattern has a second placeholder.
		this.productFilterLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_OF"),
				DataModel.getDefault().getCaption("PRODUCT"), ":"));

		this.productFilterCombo = new JComboBox();
		this.productFilterCombo.addItemListener(new ProductFilterComboItemListener());
		this.filterModePanel.add(this.productFilterCombo, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));

		// Holds the company and lower-unit checkboxes that listEntity turns into report-type bits.
		this.unitCheckPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 5, 5, 5 };
		this.unitCheckPanel.setLayout(gridBagLayout2);
		this.filterModePanel.add(this.unitCheckPanel, new GridBagConstraints(1, 2, 4, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));

		this.companyCheck = new JCheckBox();
		// Company starts checked; listEntity also re-checks it whenever both boxes are cleared, so
		// a request always has at least one scope bit.
		this.companyCheck.setSelected(true);
		this.unitCheckPanel.add(this.companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		this.lowerUnitCheck = new JCheckBox();
		this.unitCheckPanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 2,
				new Insets(0, 0, 0, 0), 0, 0));
		// Listener is attached before setSelected(true), so that call already fires it and sets
		// the filter panel to the LOWER schema during construction.
		this.lowerUnitCheck.addItemListener(new LowerUnitCheckItemListener());
		this.lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
		this.lowerUnitCheck.setSelected(true);

		// Footer grid pairs a caption and a total label per measure in columns 1-2, 4-5, 7-8 and
		// 10-11, with a weighted spacer in column 12 taking the extra width.
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0 };
		gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
		this.footerExtendedPanel.setLayout(gridBagLayout3);
		this.qtyAddUpLabel = new JLabel();
		this.footerExtendedPanel.add(this.qtyAddUpLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.qtyAddUpLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("RLB_DTL.QTY")));

		this.qtyTotalLabel = new JdbLabel();
		this.qtyTotalLabel.setDataSet(this.dataSet);
		this.qtyTotalLabel.setColumnName("TTL_QTY_ADD_UP");
		this.footerExtendedPanel.add(this.qtyTotalLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		// Placeholder text until the bound aggregate column supplies a value.
		this.qtyTotalLabel.setText("0");

		this.valueAddUpLabel = new JLabel();
		this.footerExtendedPanel.add(this.valueAddUpLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.valueAddUpLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("RLB_DTL.VAL")));

		this.valueTotalLabel = new JdbLabel();
		this.valueTotalLabel.setDataSet(this.dataSet);
		this.valueTotalLabel.setColumnName("TTL_VAL_ADD_UP");
		this.footerExtendedPanel.add(this.valueTotalLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.valueTotalLabel.setText("0");

		this.lstValAddUpLabel = new JLabel();
		this.footerExtendedPanel.add(this.lstValAddUpLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.lstValAddUpLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PRP.LST_VAL")));

		this.lstValTotalLabel = new JdbLabel();
		this.lstValTotalLabel.setDataSet(this.dataSet);
		this.lstValTotalLabel.setColumnName("TTL_LST_VAL_ADD_UP");
		this.footerExtendedPanel.add(this.lstValTotalLabel, new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.lstValTotalLabel.setText("0");

		this.discValAddUpLabel = new JLabel();
		this.footerExtendedPanel.add(this.discValAddUpLabel, new GridBagConstraints(10, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.discValAddUpLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PRP.DISC_VAL")));

		this.discValTotalLabel = new JdbLabel();
		this.discValTotalLabel.setDataSet(this.dataSet);
		this.discValTotalLabel.setColumnName("TTL_DISC_VAL_ADD_UP");
		this.footerExtendedPanel.add(this.discValTotalLabel, new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D, 17, 0,
				new Insets(0, 0, 0, 0), 0, 0));
		this.discValTotalLabel.setText("0");

		this.footerSpacerPanel = new JPanel();
		// Weight 1.0 lets this spacer absorb the extra width so the totals stay packed on the
		// left.
		this.footerExtendedPanel.add(this.footerSpacerPanel, new GridBagConstraints(12, 1, 1, 1, 1.0D, 0.0D, 10, 0,
				new Insets(0, 0, 0, 0), 0, 0));

		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Also hides whatever toolbar component follows the refresh button; it depends on that
		// button's position in the toolbar.
		int index = this.mainToolBar.getComponentIndex(this.refreshButton);
		this.mainToolBar.getComponent(index + 1).setVisible(false);
	}

	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = ProductRetailReport.class;

		// Index order is a contract with prepared: 0 color, 1 spec, 2 shop grouping codes, 3
		// product grouping codes, 4 edition codes, 5 brand, 6 product category.
		RecordSet[] result = new RecordSet[] { ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("SHOP_GRP_BY"),
				SysCodeHelper.getRecordSet("PROD_GRP_BY"),
				SysCodeHelper.getRecordSet("EDITION"), BrandHelper.getRecordSet(),
				ProductCategoryHelper.getRecordSet() };

		CashRegister cr = new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);
		VariantHolder output = new VariantHolder();
		VariantHolder error = new VariantHolder();
		output.value = new TransientRecordSet();
		// Asks the remote cash register service for the register matching this machine's
		// MACHINE_ID and the current OWNER_ID; only on success is the first record's SHOP_NUM
		// kept.
		if (cr.get(new Object[] { (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") }, output, error)) {
			this.shopNum = ((RecordSet) output.value).getRecord(0).getField("SHOP_NUM").getString();
		}

		try {
			// Any failure, whether a missing parameter or a non-numeric value, is swallowed and
			// leaves defaultDays at -1.
			this.defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ignored) {
		}
		return result;
	}

	@Override
	protected void prepared(Object result) throws Exception {
		RecordSet[] record = (RecordSet[]) result;
		DataSetHelper.loadFromRecordSet(this.colorDataSet, record[0]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, record[1]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, record[4]);
		DataSetHelper.loadFromRecordSet(this.brandDataSet, record[5]);
		DataSetHelper.loadFromRecordSet(this.productCategoryDataSet, record[6]);

		// startShop is the combo position of the SHOP code; it is offset by one because the blank
		// entry added below takes position 0, and stays 0 if SHOP is absent.
		int startShop = 0;
		Vector shopGroups = new Vector();
		shopGroups.add(new CodeValue("", ""));
		// Walking the codes: with codes [REGION, SHOP], SHOP is at loop index 1, so startShop
		// becomes 2 in a combo of blank, REGION, SHOP. If SHOP appears twice, the last one wins.
		for (int shop = 0; shop < record[2].recordCount(); shop++) {
			if (record[2].getRecord(shop).getField("CODE").getString().equals("SHOP")) {
				startShop = shop + 1;
			}
			shopGroups.add(new CodeValue(record[2].getRecord(shop).getField("CODE").getString(),
					record[2].getRecord(shop).getField("DESCRIPTION").getString()));
		}
		this.shopGroupCombo.setModel(new DefaultComboBoxModel(shopGroups));

		// Same rule for the product grouping: the combo starts on the PRODUCT entry if present,
		// otherwise on the blank entry.
		int startPro = 0;
		Vector prodGroups = new Vector();
		prodGroups.add(new CodeValue("", ""));
		for (int index = 0; index < record[3].recordCount(); index++) {
			if (record[3].getRecord(index).getField("CODE").getString().equals("PRODUCT")) {
				startPro = index + 1;
			}
			prodGroups.add(new CodeValue(record[3].getRecord(index).getField("CODE").getString(),
					record[3].getRecord(index).getField("DESCRIPTION").getString()));
		}
		this.productFilterCombo.setModel(new DefaultComboBoxModel(prodGroups));

		// Setting the selection fires the item listeners when it changes, so the starting column
		// visibility and sort items follow these defaults.
		this.shopGroupCombo.setSelectedIndex(startShop);
		this.productFilterCombo.setSelectedIndex(startPro);

		// Measure and total columns are left out of both the condition list and the sort list;
		// omitSortItems shares this same array.
		this.omitConditionItems = new String[] { "MAX_UNIT_PRICE", "MIN_UNIT_PRICE", "AVG_UNIT_PRICE", "SELL_QTY",
				"SELL_VAL", "TTL_QTY_ADD_UP", "TTL_VAL_ADD_UP", "LST_VAL", "TTL_LST_VAL_ADD_UP", "DISC_VAL" };
		this.omitSortItems = this.omitConditionItems;

		// doClick toggles the box that initComponents left checked, so it ends unchecked and its
		// listener switches the filter panel to the NORMAL schema.
		this.lowerUnitCheck.doClick();
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder output = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "PRODUCT_RETAIL_REPORT", Global.UNKNOWN_ID, output);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	@Override
	protected void initializeFilter(DataSet dataSet) {
		Calendar cal;
		// With defaultDays = 7, TO_DATE is today and the calendar then moves back 6 days for
		// FROM_DATE, giving a 7-day inclusive range. TO_DATE must be set first because the add
		// changes cal.
		if (this.defaultDays > 0) {
			cal = Calendar.getInstance();
			String name = "FSCL_DATE#TO_DATE";
			if (dataSet.hasColumn(name) != null) {
				dataSet.setDate(name, new Date(cal.getTimeInMillis()));
			}
			name = "FSCL_DATE#FROM_DATE";
			if (dataSet.hasColumn(name) != null) {
				cal.add(5, -(this.defaultDays - 1));
				dataSet.setDate(name, new Date(cal.getTimeInMillis()));
			}
		}
		String name;
		// The shop filter gets the register's shop number, "" if prepareData found none.
		if (dataSet.hasColumn("SHOP_NUM") != null) {
			name = "SHOP_NUM";
			dataSet.setString(name, this.shopNum);
		}
	}

	@Override
	protected Object listEntity(Object conditions) throws Exception {
		// Re-checks company when both boxes are cleared, so reportType below is never 0.
		if ((!this.companyCheck.isSelected()) && (!this.lowerUnitCheck.isSelected())) {
			this.companyCheck.setSelected(true);
		}
		VariantHolder holder = new VariantHolder();
		holder.value = new TransientRecordSet();
		VariantHolder result = new VariantHolder();

		ProductRetailReport proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(ProductRetailReport.class);

		// Bit flags: company adds 1 and lower unit adds 2, so both checked gives 3, company only
		// 1, lower unit only 2.
		int reportType = 0;
		if (this.companyCheck.isSelected()) {
			reportType |= 1;
		}
		if (this.lowerUnitCheck.isSelected()) {
			reportType |= 2;
		}
		// Codes come from the CodeValue combo entries; the blank first entry sends "" for that
		// grouping.
		String shopGroupStr = ((CodeValue) this.shopGroupCombo.getSelectedItem()).code.toString();
		String prodGroupStr = ((CodeValue) this.productFilterCombo.getSelectedItem()).code.toString();
		HashMap groupCodes = new HashMap();
		groupCodes.put("SHOP", shopGroupStr);
		groupCodes.put("PRODUCT", prodGroupStr);

		// The service fills holder with the rows and, on false, leaves an error message in result.
		if (!proxy.list(reportType, groupCodes, conditions, holder, result)) {
			throw new RemoteException((String) result.value);
		}
		return holder.value;
	}

	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "SHOP_NUM", "PROD_CODE" },
				new ConditionValuePickable() {
					@Override
					public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
						Object selected = null;
						if (item.name.equals("SHOP_NUM")) {
							RecordSet shops;
							// Opens the owner-unit dialog limited to OWNER_ID and unit type SH,
							// and reads UNIT_NUM from each chosen unit.
							if ((shops = SysOwnerUnitSelectDialog.select(ProductRetailReportFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "SH", null, true,
									true)) != null) {
								if (shops.recordCount() > 1) {
									selected = new String[shops.recordCount()];
									for (int i = 0; i < shops.recordCount(); i++) {
										((String[]) selected)[i] = shops.getRecord(i).getField("UNIT_NUM").getString();
									}
								} else {
									selected = shops.getRecord(0).getField("UNIT_NUM").getString();
								}
							}

						} else {
							RecordSet products;
							// Any condition other than SHOP_NUM or PROD_CODE falls through here
							// with selected still null, so the picker reports no pick.
							if ((item.name.equals("PROD_CODE")) && ((products = ProductSelectDialog
									.select(ProductRetailReportFrame.this, null, false, false)) != null)) {
								if (products.recordCount() > 1) {
									selected = new String[products.recordCount()];
									for (int i = 0; i < products.recordCount(); i++) {
										((String[]) selected)[i] = products.getRecord(i).getField("PROD_CODE")
												.getString();
									}
								} else {
									selected = products.getRecord(0).getField("PROD_CODE").getString();
								}
							}
						}
						if (selected != null) {
							holder.value = selected;
						}
						// A cancelled dialog leaves holder untouched and returns false.
						return selected != null;
					}
				});

		// Cleared first so repeat calls don't add the columns twice.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
	}

	/**
	 * Switches the filter panel schema when the lower-unit box changes. Both branches set
	 * PRIV_PRODUCT_RETAIL_REPORT, while only the LOWER branch sets the unit-selection variables.
	 */
	private class LowerUnitCheckItemListener implements ItemListener {
		private LowerUnitCheckItemListener() {
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (!ProductRetailReportFrame.this.lowerUnitCheck.isSelected()) {
				ProductRetailReportFrame.this.dataSetFilterPanel.getVariables().put("PRIV_PRODUCT_RETAIL_REPORT",
						"PRODUCT_RETAIL_REPORT");
				ProductRetailReportFrame.this.dataSetFilterPanel.setSchema("NORMAL");
			} else {
				// LOWER schema: the unit variables limit visible unit types to VE and SH and
				// selectable ones to SH, and UNIT_HIER_ID is reset to null.
				ProductRetailReportFrame.this.dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
				ProductRetailReportFrame.this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;SH");
				ProductRetailReportFrame.this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "SH");
				ProductRetailReportFrame.this.dataSetFilterPanel.getVariables().put("PRIV_PRODUCT_RETAIL_REPORT",
						"PRODUCT_RETAIL_REPORT");
				ProductRetailReportFrame.this.dataSetFilterPanel.setSchema("LOWER");
			}
		}
	}

	/**
	 * Shows only the descriptive columns that fit the chosen product grouping, then rebuilds the
	 * sort items and rebinds the grid.
	 */
	private class ProductFilterComboItemListener implements ItemListener {
		private ProductFilterComboItemListener() {
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// The blank entry's code is "", which matches no branch and falls to the final else.
			String tmp = ((CodeValue) ProductRetailReportFrame.this.productFilterCombo.getSelectedItem()).code
					.toString();
			if (tmp.equals("PRODUCT")) {
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CODE").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("BRAND_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_CODE").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("SPEC_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(1);
			} else if (tmp.equals("PROD_CLS")) {
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("BRAND_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("SPEC_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			} else if (tmp.startsWith("PROD_CAT")) {
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("SPEC_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("BRAND_NAME").setVisible(0);
			} else if (tmp.equals("PROD_COLOR")) {
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("BRAND_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_CODE").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			} else if (tmp.equals("PROD_SPEC")) {
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("BRAND_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("SPEC_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			} else if (tmp.equals("BRAND")) {
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("BRAND_NAME").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("SPEC_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			} else {
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("BRAND_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_CODE").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("COLOR_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("SPEC_NAME").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			}

			// Rebuilt here because the sort items come from the data set's current columns.
			ProductRetailReportFrame.this.sortItems.clear();
			SortItemsHelper.load(ProductRetailReportFrame.this.sortItems, ProductRetailReportFrame.this.dataSet,
					ProductRetailReportFrame.this.omitSortItems);
			ProductRetailReportFrame.this.sortListPanel.setItems(ProductRetailReportFrame.this.sortItems);
			// Detaching and then reattaching the data set rebinds the grid after the visibility
			// changes.
			ProductRetailReportFrame.this.listTable.setDataSet(null);
			ProductRetailReportFrame.this.listTable.setDataSet(ProductRetailReportFrame.this.dataSet);
		}
	}

	/**
	 * Shows the shop number and name columns only when the shop grouping code is SHOP, then
	 * rebuilds the sort items and rebinds the grid like the product listener.
	 */
	private class ShopGroupComboItemListener implements ItemListener {
		private ShopGroupComboItemListener() {
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			String tmp = ((CodeValue) ProductRetailReportFrame.this.shopGroupCombo.getSelectedItem()).code.toString();
			if (tmp.equals("SHOP")) {
				ProductRetailReportFrame.this.dataSet.getColumn("SHOP_NUM").setVisible(1);
				ProductRetailReportFrame.this.dataSet.getColumn("SHOP_NAME").setVisible(1);
			} else {
				ProductRetailReportFrame.this.dataSet.getColumn("SHOP_NUM").setVisible(0);
				ProductRetailReportFrame.this.dataSet.getColumn("SHOP_NAME").setVisible(0);
			}
			ProductRetailReportFrame.this.sortItems.clear();
			SortItemsHelper.load(ProductRetailReportFrame.this.sortItems, ProductRetailReportFrame.this.dataSet,
					ProductRetailReportFrame.this.omitSortItems);
			ProductRetailReportFrame.this.sortListPanel.setItems(ProductRetailReportFrame.this.sortItems);
			ProductRetailReportFrame.this.listTable.setDataSet(null);
			ProductRetailReportFrame.this.listTable.setDataSet(ProductRetailReportFrame.this.dataSet);
		}
	}
	/**
	 * Widgets created in initComponents; the combos and checkboxes are read again in listEntity
	 * and in the listeners, and the JdbLabels show the aggregate total columns.
	 */
	private JLabel shopGroupLabel;
	private JComboBox shopGroupCombo;
	private JLabel productFilterLabel;
	private JComboBox productFilterCombo;
	private JPanel unitCheckPanel;
	private JCheckBox companyCheck;
	private JCheckBox lowerUnitCheck;
	private JLabel qtyAddUpLabel;
	private JdbLabel qtyTotalLabel;
	private JLabel valueAddUpLabel;
	private JdbLabel valueTotalLabel;
	private JLabel lstValAddUpLabel;
	private JdbLabel lstValTotalLabel;
	private JLabel discValAddUpLabel;
	private JdbLabel discValTotalLabel;
	private JPanel footerSpacerPanel;
}

/*
 * Provides a Swing frame in which the user picks an IBC or PUC document, a shop and a restock
 * mode, loads suggested restock rows from the ShopRestock remote service, edits the checked
 * quantities and sends them back with the check action. The one-row headerDataSet holds the
 * selection, and the validators on its DOC_NUM and SHOP_NUM columns resolve each other through
 * remote contract and unit lookups, coordinated by autoFillState and by the cached currentDoc and
 * currentUnit records. prepareData gathers lookup tables and parameters, and prepared applies them
 * to the pick-list data sets, the cross-tab view and the saved UI settings. beforeRefresh
 * validates the header and resets summaryValues and resultDataSet, listEntity fills both from the
 * server, and afterRefresh turns them into the footer stock and restock values. The check action
 * runs the remote check on the inherited worker and can then open the checked document.
 */
package com.jalratro.crosslink.retail.restock.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.internalbusiness.order.client.InternalContractFrame;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.client.PurchaseContractFrame;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.retail.restock.intf.ShopRestock;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Frame that reuses the inherited dataSet for the restock detail rows and listTable for their
 * grid, adds a header panel of selection fields and a footer of totals, and hides the new, save,
 * delete, cancel, filter and navigation buttons.
 */
public class ShopRestockCheckerFrame extends SingleDataSetFrame {
	/**
	 * Messages come from a bundle named after the package plus ".Res"; in this class it is read
	 * only for the stock-value checkbox text.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(ShopRestockFrame.class
			.getPackage().getName() + ".Res");

	/**
	 * One-row data set behind the header text fields; DOC_NUM and SHOP_NUM carry the listeners
	 * that resolve documents and shops, and SHOP_ID is the key later sent to the server.
	 */
	private StorageDataSet headerDataSet;
	/**
	 * Lookup tables for the color, spec and edition pick lists of the detail columns; they are
	 * created in initComponents but loaded only in prepared().
	 */
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	/**
	 * Pivoted view over dataSet, attached to the table only while the spread checkbox is selected.
	 */
	private TdDataSet crossTabDataSet;
	/**
	 * Document record from the selection dialog or a server lookup, held just long enough for the
	 * DOC_NUM validator to use it; null means the next validation must fetch the document.
	 */
	private Record currentDoc = null;
	/**
	 * Unit chosen in the shop dialog or found by lookup, consumed and reset to null by the
	 * SHOP_NUM validator.
	 */
	private Record currentUnit = null;
	/**
	 * Server-side totals keyed MAX_STK_VAL, MIN_STK_VAL and STK_VAL; listEntity replaces the whole
	 * map, so a key the server omits is simply absent here.
	 */
	private HashMap<String, BigDecimal> summaryValues = new HashMap<String, BigDecimal>();

	/**
	 * Copy of the rows from the last successful refresh, kept apart from dataSet so afterRefresh
	 * can price RST_QTY whichever view the table shows.
	 */
	private StorageDataSet resultDataSet = new StorageDataSet();

	/**
	 * Sets an initial 700 by 600 bound before building the components; an exception from
	 * initComponents is printed and construction carries on, then pack sizes the frame from its
	 * contents.
	 */
	public ShopRestockCheckerFrame() {
		super();
		this.setBounds(0, 0, 700, 600);
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Advanced filtering is off because buildFilter does nothing and the query comes only from
		// the header fields.
		this.advancedFilterModeEnabled = false;
		this.pack();
	}

	/**
	 * Builds both data sets before any bound widget is created, because the text fields, buttons
	 * and footer label attach to columns by name; the pick-list descriptors likewise need
	 * colorDataSet, specDataSet and editionDataSet to exist, even while they are still empty.
	 */
	private void initComponents() throws Exception {
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.headerDataSet = new StorageDataSet();
		Column DOC_NUM = new Column();
		DOC_NUM.setModel("DOC.DOC_NUM");
		// The custom edit listener supplies a value chosen in a dialog, and the change listener
		// validates it and empties the loaded rows whenever the number changes.
		DOC_NUM.addColumnCustomEditListener(new OptionDocNumColumnCustomEditListener());
		DOC_NUM.addColumnChangeListener(new OptionDocNumColumnChangeListener());
		// Hidden key of the selected shop; it is written only by the SHOP_NUM validator and
		// cleared when the shop number, the document number or the document type is cleared.
		Column SHOP_ID = new Column();
		SHOP_ID.setModel("SHOP.SHOP_ID");
		Column SHOP_NUM = new Column();
		SHOP_NUM.setModel("SHOP.SHOP_NUM");
		// Same pairing for the shop number: a unit dialog on custom edit and a validator that
		// resolves the typed number to an ID and a name.
		SHOP_NUM.addColumnCustomEditListener(new OptionShopNumColumnCustomEditListener());
		SHOP_NUM.addColumnChangeListener(new OptionShopNumColumnChangeListener());
		Column SHOP_NAME = new Column();
		SHOP_NAME.setModel("SHOP.SHOP_NAME");
		this.headerDataSet.setColumns(new Column[] { DOC_NUM, SHOP_ID, SHOP_NUM,
				SHOP_NAME });
		// Opened straight away so prepared() can insert the single header row.
		this.headerDataSet.open();

		Column PROD_ID = new Column();
		PROD_ID.setModel("PRODUCT.PROD_ID");
		// Key columns are hidden with setVisible(0) but still travel with the rows and serve as
		// join keys for the pick lists and the cross-tab grouping.
		PROD_ID.setVisible(0);
		Column PROD_CLS_ID = new Column();
		PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");
		PROD_CLS_ID.setVisible(0);
		Column PROD_CODE = new Column();
		PROD_CODE.setModel("PRODUCT.PROD_CODE");
		PROD_CODE.setEditable(false);
		Column PROD_CLS_CODE = new Column();
		PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
		PROD_CLS_CODE.setVisible(0);
		PROD_CLS_CODE.setEditable(false);
		Column PROD_NAME = new Column();
		PROD_NAME.setModel("PROD_CLS.PROD_NAME");
		PROD_NAME.setEditable(false);
		Column COLOR_ID = new Column();
		COLOR_ID.setModel("COLOR.COLOR_ID");
		COLOR_ID.setVisible(0);
		Column COLOR_CODE = new Column();
		// The shown COLOR_CODE is the colorDataSet entry whose COLOR_ID equals the row's COLOR_ID;
		// for example, a row with COLOR_ID 7 shows the code stored in colorDataSet for ID 7.
		COLOR_CODE.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		COLOR_CODE.setVisible(0);
		COLOR_CODE.setModel("COLOR.COLOR_CODE");
		Column COLOR_NAME = new Column();
		// COLOR_NAME is resolved the same way and is the visible color column, while COLOR_CODE
		// stays hidden.
		COLOR_NAME.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		COLOR_NAME.setModel("COLOR.COLOR_NAME");
		COLOR_NAME.setEditable(false);
		// for spec:
		Column SPEC_GRP_ID = new Column();
		// Group key that both the cross-tab and the multi-line table header read to place each
		// spec column under its spec group.
		SPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
		SPEC_GRP_ID.setVisible(0);
		Column SPEC_ID = new Column();
		SPEC_ID.setModel("SPEC.SPEC_ID");
		SPEC_ID.setVisible(0);
		Column SPEC_CODE = new Column();
		SPEC_CODE.setModel("SPEC.SPEC_CODE");
		// The three spec pick lists all key on SPEC_ID in specDataSet; only SPEC_NAME stays
		// visible in the flat view, while SPEC_NUM is the key the cross-tab spreads into columns.
		SPEC_CODE.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		SPEC_CODE.setVisible(0);
		Column SPEC_NUM = new Column();
		SPEC_NUM.setModel("SPEC.SPEC_NUM");
		SPEC_NUM.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		SPEC_NUM.setVisible(0);
		Column SPEC_NAME = new Column();
		SPEC_NAME.setModel("SPEC.SPEC_NAME");
		SPEC_NAME.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		SPEC_NAME.setEditable(false);
		// for edition
		Column EDITION = new Column();
		EDITION.setModel("PRODUCT.EDITION");
		EDITION.setVisible(0);
		Column EDITION_DESC = new Column();
		EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Edition descriptions come from editionDataSet, matching its CODE column against this
		// row's EDITION and showing DESCRIPTION.
		EDITION_DESC.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		EDITION_DESC.setEditable(false);
		Column LST_PRICE = new Column();
		LST_PRICE.setModel("PROD_CLS.LST_PRICE");
		LST_PRICE.setEditable(false);

		// The stock, sales and limit columns are read-only figures the server supplies with each
		// refresh.
		Column STK_ON_HAND = new Column();
		STK_ON_HAND.setModel("WAREH_STK.STK_ON_HAND");
		STK_ON_HAND.setEditable(false);
		Column QTY_EXPD = new Column();
		QTY_EXPD.setModel("WAREH_STK.QTY_EXPD");
		QTY_EXPD.setEditable(false);
		Column QTY_IN_TRAN = new Column();
		QTY_IN_TRAN.setModel("WAREH_STK.QTY_IN_TRAN");
		QTY_IN_TRAN.setEditable(false);
		Column QTY_BKD = new Column();
		QTY_BKD.setModel("WAREH_STK.QTY_BKD");
		QTY_BKD.setEditable(false);
		Column QTY_CMTD = new Column();
		QTY_CMTD.setModel("WAREH_STK.QTY_CMTD");
		QTY_CMTD.setEditable(false);
		Column SELL_QTY = new Column();// 销量
		SELL_QTY.setModel("PRP.SELL_QTY");
		SELL_QTY.setEditable(false);
		Column MIN_STK = new Column();// 最小库存量
		MIN_STK.setModel("WAREH_STK_LMT.MIN_STK");
		MIN_STK.setEditable(false);
		Column BEST_STK = new Column();// 最优库存量
		BEST_STK.setModel("WAREH_STK_LMT.BEST_STK");
		BEST_STK.setEditable(false);
		Column RCMD_QTY = new Column();// 建议返货数量
		// RCMD_QTY, RST_QTY and CHK_QTY share the PSC_DTL.QTY model and are told apart only by
		// their column names; CHK_QTY is the only editable quantity.
		RCMD_QTY.setModel("PSC_DTL.QTY");
		// Renaming after setModel gives three distinct columns on one model; the cross-tab value
		// columns and the RST_QTY sum refer to them by these names.
		RCMD_QTY.setColumnName("RCMD_QTY");
		RCMD_QTY.setCaption(DataModel.getDefault().getCaption("RCMD_QTY"));
		RCMD_QTY.setEditable(false);
		Column RST_QTY = new Column();// 实际返货数量
		RST_QTY.setModel("PSC_DTL.QTY");
		RST_QTY.setColumnName("RST_QTY");
		RST_QTY.setCaption(DataModel.getDefault().getCaption("RST_QTY"));
		RST_QTY.setEditable(false);
		Column CHK_QTY = new Column();// 审核数量
		CHK_QTY.setModel("PSC_DTL.QTY");
		CHK_QTY.setColumnName("CHK_QTY");
		// Left editable so the user can enter the checked quantity that the check action sends
		// back.
		CHK_QTY.setCaption(DataModel.getDefault().getCaption("CHK_QTY"));
		// aggregated sum of RST_QTY
		Column RST_QTY_SUM = new Column();
		RST_QTY_SUM.setModel("PSC_DTL.QTY");
		RST_QTY_SUM.setColumnName("RST_QTY_SUM");
		// Summing RST_QTY over every row with calc type 2 feeds the footer quantity label bound to
		// RST_QTY_SUM.
		RST_QTY_SUM.setAgg(new AggDescriptor(null, "RST_QTY", new SumAggOperator()));
		RST_QTY_SUM.setCalcType(2);

		this.dataSet.setColumns(new Column[] { PROD_ID, PROD_CLS_ID, PROD_CODE,
				PROD_CLS_CODE, PROD_NAME, COLOR_ID, COLOR_CODE, COLOR_NAME,
				SPEC_GRP_ID, SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, EDITION,
				EDITION_DESC, LST_PRICE, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN,
				QTY_BKD, QTY_CMTD, SELL_QTY, MIN_STK, BEST_STK, RCMD_QTY,
				RST_QTY, CHK_QTY, RST_QTY_SUM });
		// Opened with no rows; refresh results fill it, and mode or document changes empty it
		// again.
		this.dataSet.open();

		// Sizes the grid in row-height units, 42 wide and 15 high; a 20-pixel row height gives 840
		// by 300 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 42, this.listTable.getRowHeight() * 15));

		// Created empty here; its keys and value columns are set in prepared() and its source data
		// set only when spreading.
		this.crossTabDataSet = new TdDataSet();

		this.setTitle(DataModel.getDefault().getCaption("SHOP_RESTOCK_CHECKER"));
		this.titlePanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Columns 0, 3, 6, 9 and 12 are 5-pixel gaps around four label-and-field pairs at 1-2,
		// 4-5, 7-8 and 10-11; rows 1 and 3 are 5-pixel gaps between the shop and document row 0,
		// the mode and date row 2 and the vendor row 4, with row 5 for the delivery warehouse.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		int gridBagLayout1ColumnWidths[] = { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.columnWidths = gridBagLayout1ColumnWidths;
		int gridBagLayout1RowHeights[] = { 0, 5, 0, 5, 0, 0 };
		gridBagLayout1.rowHeights = gridBagLayout1RowHeights;
		this.titlePanel.setLayout(gridBagLayout1);

		// Document type and number sit on the right of row 0, after the shop number and name on
		// the left.
		this.docTypeLabel = new JLabel();
		this.docTypeLabel.setText(DataModel.getDefault().getLabel("DOC.DOC_TYPE"));
		this.docTypeLabel.setForeground(SystemColor.activeCaption);
		this.titlePanel.add(this.docTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		this.docTypeCombo = new JdbComboBox();
		this.docTypeCombo.addItemListener(new DocTypeComboItemListener());
		// A ten-character prototype fixes the combo's preferred width so it does not depend on the
		// item texts loaded later.
		this.docTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		this.titlePanel.add(this.docTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
						0, 0, 0, 0), 0, 0));

		this.docNumLabel = new JLabel();
		this.docNumLabel.setText(DataModel.getDefault().getLabel("DOC.DOC_NUM"));
		this.docNumLabel.setForeground(SystemColor.activeCaption);
		this.titlePanel.add(this.docNumLabel, new GridBagConstraints(10, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		// The number field fills the panel's centre and the find button sits east of it, the same
		// arrangement as the shop panel below.
		this.docNumPanel = new JPanel();
		this.docNumPanel.setLayout(new BorderLayout());
		this.titlePanel.add(this.docNumPanel, new GridBagConstraints(11, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.docNumField = new JdbTextField();
		this.docNumField.setColumns(10);
		this.docNumField.setDataSet(this.headerDataSet);
		this.docNumField.setColumnName("DOC_NUM");
		this.docNumPanel.add(this.docNumField);

		// Bound to the same header column as the text field, with zero margins so the find icon
		// sits tight against the field.
		this.docNumFindButton = new JdbButton();
		this.docNumFindButton.setDataSet(this.headerDataSet);
		this.docNumFindButton.setColumnName("DOC_NUM");
		this.docNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.docNumFindButton.setIcon(new javax.swing.ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.docNumPanel.add(this.docNumFindButton, BorderLayout.EAST);

		this.shopNumLabel = new JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		this.titlePanel.add(this.shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		this.shopNumField = new JdbTextField();
		this.shopNumField.setColumns(10);
		this.shopNumField.setDataSet(this.headerDataSet);
		this.shopNumField.setColumnName("SHOP_NUM");

		this.shopNumFindButton = new JdbButton();
		this.shopNumFindButton.setDataSet(this.headerDataSet);
		this.shopNumFindButton.setColumnName("SHOP_NUM");
		this.shopNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopNumFindButton.setIcon(new javax.swing.ImageIcon(this.getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));

		this.shopNumPanel = new JPanel();
		this.shopNumPanel.setLayout(new BorderLayout());
		this.shopNumPanel.add(this.shopNumField);
		this.shopNumPanel.add(this.shopNumFindButton, BorderLayout.EAST);
		this.titlePanel.add(this.shopNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		this.titlePanel.add(this.shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		this.shopNameField = new JdbTextField();
		this.shopNameField.setColumns(10);
		this.shopNameField.setDataSet(this.headerDataSet);
		this.shopNameField.setColumnName("SHOP_NAME");
		// Read-only because SHOP_NAME is written by the shop validator from the resolved unit.
		this.shopNameField.setEditable(false);
		this.titlePanel.add(this.shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.modeLabel = new JLabel();
		this.modeLabel.setText(DataModel.getDefault().getLabel("MODE"));
		this.modeLabel.setForeground(SystemColor.activeCaption);
		this.titlePanel.add(this.modeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
				0, 0));

		this.modePanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		int gridBagLayout2ColumnWidths[] = { 0, 0, 0, 2 };
		gridBagLayout2.columnWidths = gridBagLayout2ColumnWidths;
		this.modePanel.setLayout(gridBagLayout2);
		// The mode panel spans grid columns 2 to 5 of row 2 and takes spare space in both
		// directions.
		this.titlePanel.add(this.modePanel, new GridBagConstraints(2, 2, 4, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// One group keeps at most one mode selected; moving the selection deselects one radio and
		// selects another, so each switch raises two item events and the rows are emptied twice.
		ButtonGroup modeGroup = new ButtonGroup();

		this.minStkRadio = new JRadioButton();
		this.minStkRadio.setText(DataModel.getDefault().getCaption(
				"WAREH_STK_LMT.MIN_STK"));
		this.minStkRadio.addItemListener(new ModeRadioItemListener());
		modeGroup.add(this.minStkRadio);
		this.modePanel.add(this.minStkRadio, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.bestStkRadio = new JRadioButton();
		// Selected before its listener is attached, so the default BEST_STK mode causes no item
		// event at start-up.
		this.bestStkRadio.setSelected(true);
		this.bestStkRadio.setText(DataModel.getDefault().getCaption(
				"WAREH_STK_LMT.BEST_STK"));
		this.bestStkRadio.addItemListener(new ModeRadioItemListener());
		modeGroup.add(this.bestStkRadio);
		this.modePanel.add(this.bestStkRadio, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		this.rtQtyRadio = new JRadioButton();
		this.rtQtyRadio.setText(DataModel.getDefault().getCaption("PSP_DTL.RT_QTY"));
		this.rtQtyRadio.addItemListener(new ModeRadioItemListener());
		modeGroup.add(this.rtQtyRadio);
		this.modePanel.add(this.rtQtyRadio, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The spacer takes all spare width so the three radios stay packed at the left.
		this.modeSpacerPanel = new JPanel();
		this.modePanel.add(this.modeSpacerPanel, new GridBagConstraints(3, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		this.fromDateLabel.setForeground(SystemColor.activeCaption);
		this.titlePanel.add(this.fromDateLabel, new GridBagConstraints(7, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		// The dates are sent with every refresh but are required only in RT_QTY mode.
		this.fromDatePicker = new JDatePicker();
		this.titlePanel.add(this.fromDatePicker, new GridBagConstraints(8, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.toDateLabel = new JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.toDateLabel.setForeground(SystemColor.activeCaption);
		this.titlePanel.add(this.toDateLabel, new GridBagConstraints(10, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		this.toDatePicker = new JDatePicker();
		this.titlePanel.add(this.toDatePicker, new GridBagConstraints(11, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Vendor and vendor-warehouse fields are display-only; the DOC_NUM validator fills them
		// with setText from a resolved PUC record, and the document type listener shows them only
		// for PUC.
		this.venderNumLabel = new JLabel();
		this.venderNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NUM"));
		this.venderNumField = new JdbTextField();
		this.venderNumField.setDataSet(this.headerDataSet);
		this.venderNumField.setColumnName("VENDER_NUM");
		this.venderNumField.setEditable(false);
		this.venderNameLabel = new JLabel();
		this.venderNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDER.VENDER_NAME"));
		this.vdrWarehNumLabel = new JLabel();
		this.vdrWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NUM"));
		this.vdrWarehNumField = new JdbTextField();
		this.vdrWarehNumField.setDataSet(this.headerDataSet);
		this.vdrWarehNumField.setColumnName("VDR_WAREH_NUM");
		this.vdrWarehNumField.setEditable(false);
		this.vdrWarehNameLabel = new JLabel();
		this.vdrWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"VDR_WAREH.VDR_WAREH_NAME"));
		this.venderNameField = new JdbTextField();
		this.venderNameField.setDataSet(this.headerDataSet);
		this.venderNameField.setColumnName("VENDER_NAME");
		this.venderNameField.setEditable(false);
		this.vdrWarehNameField = new JdbTextField();
		this.vdrWarehNameField.setDataSet(this.headerDataSet);
		this.vdrWarehNameField.setColumnName("VDR_WAREH_NAME");
		this.vdrWarehNameField.setEditable(false);

		this.titlePanel.add(this.venderNumLabel, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		this.titlePanel.add(this.venderNumField, new GridBagConstraints(2, 4, 1, 1,
				1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		this.titlePanel.add(this.venderNameLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		this.titlePanel.add(this.venderNameField, new GridBagConstraints(5, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		this.titlePanel.add(this.vdrWarehNumLabel, new GridBagConstraints(7, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		this.titlePanel.add(this.vdrWarehNumField, new GridBagConstraints(8, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		this.titlePanel.add(this.vdrWarehNameLabel, new GridBagConstraints(10, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		this.titlePanel.add(this.vdrWarehNameField, new GridBagConstraints(11, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// The delivery-warehouse pair takes row 5 and is filled the same way from an IBC record.
		this.delivWarehNumLabel = new JLabel();
		this.titlePanel.add(this.delivWarehNumLabel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 5, 0), 0, 0));
		this.delivWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NUM"));
		this.delivWarehNumLabel.setVisible(false);
		this.delivWarehNumField = new JdbTextField();
		this.delivWarehNumField.setDataSet(this.headerDataSet);
		this.delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
		this.delivWarehNumField.setEditable(false);
		this.titlePanel.add(this.delivWarehNumField, new GridBagConstraints(2, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));
		this.delivWarehNameLabel = new JLabel();
		this.delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NAME"));
		this.delivWarehNameLabel.setVisible(false);
		this.titlePanel.add(this.delivWarehNameLabel, new GridBagConstraints(4, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		this.delivWarehNameField = new JdbTextField();
		this.delivWarehNameField.setDataSet(this.headerDataSet);
		this.delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		this.delivWarehNameField.setEditable(false);
		this.delivWarehNameField.setVisible(false);
		this.titlePanel.add(this.delivWarehNameField, new GridBagConstraints(5, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 0, 0));

		// The frame neither adds, saves nor deletes records, so the inherited editing, filter and
		// navigation buttons are hidden.
		this.newButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.filterButton.setVisible(false);
		this.firstButton.setVisible(false);
		this.priorButton.setVisible(false);
		this.nextButton.setVisible(false);
		this.lastButton.setVisible(false);
		this.deleteButton.setVisible(false);
		// These hide the toolbar separators that follow the cancel and last buttons, which are
		// hidden too.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
		.setVisible(false);
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.lastButton) + 1)
		.setVisible(false);

		// setAction takes the action's caption as button text, so clearing the text afterwards
		// leaves an icon-only button with the action's tooltip.
		this.checkButton = new JButton();
		this.checkButton.setAction(this.checkAction);
		this.checkButton.setText("");
		this.mainToolBar.add(this.checkButton);

		this.mainToolBar.addSeparator();
		// Selected by default, so a successful check opens the checked document unless the user or
		// the DISP_AFTER_CHK setting turns it off.
		this.displayAfterCheckBox = new JCheckBox();
		this.displayAfterCheckBox.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_CHECKED"));
		this.displayAfterCheckBox.setSelected(true);
		this.mainToolBar.add(this.displayAfterCheckBox);

		this.mainToolBar.addSeparator();
		this.spreadCheckBox = new JCheckBox();
		this.spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		// Toggling switches the table between the flat rows and the cross-tab view.
		this.spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
		this.mainToolBar.add(this.spreadCheckBox);

		this.mainToolBar.addSeparator();
		this.stkValCheckBox = new JCheckBox();
		this.stkValCheckBox.setText(bundle.getString("STK_VAL_CHECK"));
		// Starts selected, matching the footer stock-value labels, which are visible when created.
		this.stkValCheckBox.setSelected(true);
		this.stkValCheckBox.addActionListener(new StkValCheckActionListener());
		this.mainToolBar.add(this.stkValCheckBox);

		// Fifteen columns hold six label-and-value pairs at 0 to 11 and a stretching spacer at 12;
		// rows 0 and 2 are 5-pixel padding around the single content row 1.
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		int gridBagLayout3ColumnWidths[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0 };
		gridBagLayout3.columnWidths = gridBagLayout3ColumnWidths;
		int gridBagLayout3RowHeights[] = { 5, 0, 5 };
		gridBagLayout3.rowHeights = gridBagLayout3RowHeights;

		this.footerExtendedPanel.setLayout(gridBagLayout3);

		this.maxValLabel = new JLabel();
		this.maxValLabel.setText(DataModel.getDefault().getLabel(
				"SHOP_STK_V_CTRL.MAX_VAL"));
		// Maximum and minimum stock values sit in columns 4 to 7, after the restock quantity at
		// 0-1 and the restock value at 2-3.
		this.footerExtendedPanel.add(this.maxValLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 5, 0, 0), 0, 0));

		this.maxValValue = new JdbLabel();
		this.maxValValue.setText("");
		this.footerExtendedPanel.add(this.maxValValue, new GridBagConstraints(5, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		this.minValLabel = new JLabel();
		this.minValLabel.setText(DataModel.getDefault().getLabel(
				"SHOP_STK_V_CTRL.MIN_VAL"));
		this.footerExtendedPanel.add(this.minValLabel, new GridBagConstraints(6, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 5, 0, 0), 0, 0));

		this.minValValue = new JdbLabel();
		this.minValValue.setText("");
		this.footerExtendedPanel.add(this.minValValue, new GridBagConstraints(7, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		this.stockValLabel = new JLabel();
		// The label text fills the VAL_OF pattern's placeholder with the STOCK caption through
		// MessageFormat.
		this.stockValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"VAL_OF"), DataModel.getDefault().getCaption("STOCK")));
		this.footerExtendedPanel.add(this.stockValLabel, new GridBagConstraints(8, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 5, 0, 0), 0, 0));

		this.stockValValue = new JdbLabel();
		this.stockValValue.setText("");
		this.footerExtendedPanel.add(this.stockValValue, new GridBagConstraints(9, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.rstValLabel = new JLabel();
		this.rstValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"VAL_OF"), DataModel.getDefault().getCaption("RST_QTY")));
		this.footerExtendedPanel.add(this.rstValLabel, new GridBagConstraints(2, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 5, 0, 0), 0, 0));

		this.rstValValue = new JdbLabel();
		this.rstValValue.setText("");
		this.footerExtendedPanel.add(this.rstValValue, new GridBagConstraints(3, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		this.expectationLabel = new JLabel();
		// The inner format builds a value-of-stock caption, which then fills the EXPECTATION_OF
		// pattern.
		this.expectationLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("EXPECTATION_OF"), MessageFormat.format(
						DataModel.getDefault().getCaption("VAL_OF"),
						DataModel.getDefault().getCaption("STOCK"))));
		this.footerExtendedPanel.add(this.expectationLabel, new GridBagConstraints(10,
				1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));

		this.expectationValue = new JdbLabel();
		this.expectationValue.setText("");
		this.footerExtendedPanel.add(this.expectationValue, new GridBagConstraints(11,
				1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.rstQtyLabel = new JLabel();
		this.rstQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"QTY_OF"), DataModel.getDefault().getCaption("RST_QTY")));
		this.footerExtendedPanel.add(this.rstQtyLabel, new GridBagConstraints(0, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 5, 0, 0), 0, 0));

		// Unlike the other footer values, this one is bound to the aggregate RST_QTY_SUM column,
		// so it follows the data set by itself; the rest are set as text in afterRefresh.
		this.rstQtySumValue = new JdbLabel();
		this.rstQtySumValue.setText("0");
		this.rstQtySumValue.setDataSet(this.dataSet);
		this.rstQtySumValue.setColumnName("RST_QTY_SUM");
		this.footerExtendedPanel.add(this.rstQtySumValue, new GridBagConstraints(1, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.footerSpacerPanel = new JPanel();
		// The spacer in column 12 takes all extra width and keeps the pairs packed at the left.
		this.footerExtendedPanel.add(this.footerSpacerPanel, new GridBagConstraints(12,
				1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	// private fields
	private JLabel docTypeLabel;
	private JdbComboBox docTypeCombo;
	private JLabel docNumLabel;
	private JPanel docNumPanel;
	private JdbTextField docNumField;
	private JdbButton docNumFindButton;

	private JLabel shopNumLabel;
	private JdbTextField shopNumField;
	private JPanel shopNumPanel;
	private JdbButton shopNumFindButton;
	private JLabel shopNameLabel;
	private JdbTextField shopNameField;

	private JLabel modeLabel;
	private JPanel modePanel;
	private JRadioButton minStkRadio;
	private JRadioButton bestStkRadio;
	private JRadioButton rtQtyRadio;
	private JPanel modeSpacerPanel;

	private JLabel fromDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel toDateLabel;
	private JDatePicker toDatePicker;

	// for vender in PUC document
	private JLabel venderNumLabel;
	private JdbTextField venderNumField;
	private JLabel venderNameLabel;
	private JdbTextField venderNameField;
	private JLabel vdrWarehNumLabel;
	private JdbTextField vdrWarehNumField;
	private JLabel vdrWarehNameLabel;
	private JdbTextField vdrWarehNameField;

	// for deliver warehouse in IBC document
	private JLabel delivWarehNumLabel;
	private JdbTextField delivWarehNumField;
	private JLabel delivWarehNameLabel;
	private JdbTextField delivWarehNameField;

	// for stock value
	private JLabel maxValLabel;
	private JdbLabel maxValValue;
	private JLabel minValLabel;
	private JdbLabel minValValue;
	private JLabel stockValLabel;
	private JdbLabel stockValValue;

	private JLabel rstValLabel;
	private JdbLabel rstValValue;

	private JLabel rstQtyLabel;
	private JdbLabel rstQtySumValue;

	private JLabel expectationLabel;
	private JdbLabel expectationValue;

	private JPanel footerSpacerPanel;

	// private controls
	private JButton checkButton;
	private JCheckBox spreadCheckBox;
	private JCheckBox stkValCheckBox;
	private JCheckBox displayAfterCheckBox;

	// private actions
	private CheckAction checkAction = new CheckAction();

	@Override
	protected void showStatus() {
		super.showStatus();
		this.refreshAction.setEnabled(true);
		// Check is available only when detail rows are loaded, while refresh stays available at
		// all times.
		if (this.dataSet.rowCount() > 0) {
			this.checkAction.setEnabled(true);
		} else {
			this.checkAction.setEnabled(false);
		}
	}

	/**
	 * Viewing needs SHOP_RESTOCK_CHECK for an unknown unit, and inserting and deleting are
	 * refused, since the frame only reads and checks rows.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMessage = new VariantHolder();
		// Viewing is checked against no particular unit; the shop-specific check happens in the
		// check action.
		this.canView = SysUserPaHelper.validate(null, "SHOP_RESTOCK_CHECK",
				Global.UNKNOWN_ID, errorMessage);
		this.canInsert = false;
		this.canDelete = false;
	}

	// for prepareData()
	private String multiBrandAllowed = null;
	private String uiSettings;
	// end

	protected Object prepareData() throws Exception {
		// Slot order is read by prepared(): 0 doc types, 1 colors, 2 specs, 3 editions, 4-6 spec
		// expansion data, 7 brands.
		Object values[] = new Object[8];
		// load ctrl values
		Object docTypes = SysCodeHelper.getByCode("DOC_TYPE", "IBC");
		// Only the IBC and PUC document types are offered; their index order here fixes the combo
		// order used by prepared().
		values[0] = new RecordSet();
		((RecordSet) values[0]).clear(((Record) docTypes).getFormat());
		((RecordSet) values[0]).append((Record) ((Record) docTypes).clone());
		((RecordSet) values[0]).append((Record) SysCodeHelper.getByCode("DOC_TYPE",
				"PUC").clone());
		// COLOR_ID,COLOR_CODE,COLOR_NAME,
		values[1] = ColorHelper.getRecordSet();

		// Spec and edition lookups fill the pick-list data sets; index 3 is the EDITION code list
		// from the system codes.
		values[2] = SpecHelper.getRecordSet();
		values[3] = SysCodeHelper.getRecordSet("EDITION");

		// for SPEC_NUM
		values[4] = SpecHelper.getSpecValues();
		values[5] = SpecHelper.getSpecCaptions();
		values[6] = SpecHelper.getDefaultSpecNumber();

		values[7] = BrandHelper.getRecordSet();

		// The parameters go into fields rather than the array, and prepared() reads them from
		// there.
		this.multiBrandAllowed = SysParameterHelper
				.getValue("SHOP_RESTOCK_MULTI_BRAND_ALLOWED");
		// for UI_SHOP_RESTOCK
		this.uiSettings = SysParameterHelper.getValue("UI_SHOP_RESTOCK");

		return values;
	}

	/**
	 * Applies what prepareData loaded, by array position; it inserts the header row and selects
	 * the document type, so it has to run before the header fields can take values.
	 */
	protected void prepared(Object data) {
		Object values[] = (Object[]) data;
		// DOC_TYPE
		Vector<CodeValue> v = new Vector<CodeValue>();
		RecordSet docTypeRS = (RecordSet) values[0];
		// Maps each document type code to its combo index; with IBC loaded first and PUC second,
		// IBC maps to 0 and PUC to 1.
		HashMap<String, Integer> colorsMap = new HashMap<String, Integer>();
		for (int i = 0; i < docTypeRS.recordCount(); i++) {
			v.add(new CodeValue(docTypeRS.getRecord(i).getField("CODE").getString(),
					docTypeRS.getRecord(i).getField("DESCRIPTION").getString()));
			colorsMap.put(docTypeRS.getRecord(i).getField("CODE").getString(), i);
		}
		// Each combo item is a CodeValue whose code is read back as DOC_TYPE by the listeners,
		// listEntity and the check action.
		this.docTypeCombo.setModel(new DefaultComboBoxModel(v));

		// Loading the lookup tables lets the pick-list columns show color, spec and edition text
		// for rows that arrive later.
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) values[1]);

		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) values[2]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) values[3]);

		Vector<Object> brandRows = new Vector<Object>();
		// A blank parameter counts as false.
		if (this.multiBrandAllowed != null && this.multiBrandAllowed.trim().length() > 0
				&& BoolStr.getBoolean(this.multiBrandAllowed)) {
			brandRows.add(new CodeValue("", ""));
		}

		// The table's header layout comes from the spec configuration, grouping spec columns by
		// the SPEC_GRP_ID column.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The cross-tab groups rows by product class, color and edition and spreads SPEC_NUM out
		// into columns, with the value columns summed.
		this.crossTabDataSet
		.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME;LST_PRICE",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
		// The value column names must match the three quantity columns of dataSet exactly, so
		// renaming one of those columns means changing it here too.
		this.crossTabDataSet.setValueColumns(new String[] { "RCMD_QTY=#S", "RST_QTY=#S",
				"CHK_QTY=#S" });
		this.crossTabDataSet.setEnabledValueColumns(new String[] { "RCMD_QTY", "RST_QTY",
		"CHK_QTY" });
		// The expanded-key values and captions are the configured spec list loaded in prepareData,
		// keyed by SPEC_NUM.
		this.crossTabDataSet.setExpandedKeyValues((ArrayList<Variant>) values[4]);
		this.crossTabDataSet.setExpandedKeyCaptions((HashMap<Variant, String>) values[5]);
		this.crossTabDataSet.setExpandedKeyName("SPEC_NUM");
		this.crossTabDataSet.setArrangeType(TdArrangeType.byColumn);
		this.crossTabDataSet.setDefaultExpandedKeyValue((Variant) values[6]);

		// The header needs one row before the bound text fields and the column listeners can store
		// values.
		this.headerDataSet.insertRow(false);

		// settings have the form KEY=VALUE;KEY=VALUE
		String uiDocType = "PUC";
		// uiDocType defaults to PUC when UI_SHOP_RESTOCK has no DOC_TYPE entry; uiDays only
		// records the last DAYS value parsed.
		long uiDays = 0L;
		// For example, "RST_MODE=RT_QTY;DOC_TYPE=IBC;DAYS=7" clicks the RT_QTY radio, chooses IBC
		// after the loop and sets the from-date to seven days before now; keys are matched
		// case-sensitively and unknown keys are skipped.
		if (this.uiSettings != null && this.uiSettings.trim().length() > 0) {
			// Each entry is split on "=" and index 1 is read; entries without "=" or with an empty
			// value are ignored.
			String[] unitUISettings = this.uiSettings.split(";");
			for (String element : unitUISettings) {
				// The limit of -1 keeps trailing empty strings, so "DAYS=" splits into two parts
				// with an empty value and is skipped by the length check below, while "DAYS" alone
				// yields one part.
				String[] oneUISetting = element.split("=", -1);
				if (oneUISetting.length > 1 && oneUISetting[1].trim().length() != 0) {
					// An RST_MODE value other than MIN_STK, BEST_STK or RT_QTY leaves the current
					// radio unchanged.
					if (oneUISetting[0].equals("RST_MODE")) {
						if (oneUISetting[1].equals("MIN_STK")) {
							if (!this.minStkRadio.isSelected()) {
								// doClick fires the mode listener, which empties the detail rows;
								// the isSelected guard avoids a needless click.
								this.minStkRadio.doClick();
							}
						} else if (oneUISetting[1].equals("BEST_STK")) {
							if (!this.bestStkRadio.isSelected()) {
								this.bestStkRadio.doClick();
							}
						} else if (oneUISetting[1].equals("RT_QTY")) {
							if (!this.rtQtyRadio.isSelected()) {
								this.rtQtyRadio.doClick();
							}
						}
					} else if (oneUISetting[0].equals("DOC_TYPE")) {
						// Only remembered here; the combo is set once after the loop, so a
						// DOC_TYPE entry placed anywhere in the string has the same effect.
						uiDocType = oneUISetting[1];
					} else if (oneUISetting[0].equals("DAYS")) {
						// DAYS moves the from-date back that many days from today; for example,
						// DAYS=30 sets it to 30 days before now. A non-numeric value throws
						// NumberFormatException.
						uiDays = Integer.parseInt(oneUISetting[1]);
						Calendar c = Calendar.getInstance();
						c.add(Calendar.DAY_OF_MONTH, (int) -uiDays);
						this.fromDatePicker.setDate(c.getTime());
					} else if (oneUISetting[0].equals("SPREADED")) {
						// SPREADED can only switch the spread view on; a false value leaves the
						// checkbox as it is.
						if (BoolStr.getBoolean(oneUISetting[1])) {
							if (!this.spreadCheckBox.isSelected()) {
								this.spreadCheckBox.doClick();
							}
						}
					} else if (oneUISetting[0].equals("DISP_AFTER_CHK")) {
						// setSelected suffices because this checkbox has no listener; its state is
						// read only when a check finishes.
						this.displayAfterCheckBox
						.setSelected(BoolStr.getBoolean(oneUISetting[1]));
					} else if (oneUISetting[0].equals("STK_VAL_CHK")) {
						boolean b = BoolStr.getBoolean(oneUISetting[1]);
						// doClick is used instead of setSelected so the action listener also runs
						// and the footer value labels are shown or hidden to match.
						if (b && !this.stkValCheckBox.isSelected()
								|| !b && this.stkValCheckBox.isSelected()) {
							this.stkValCheckBox.doClick();
						}
					}
				}
			}
		}
		// dont change docType after execute uiSettings.
		this.docTypeCombo.setSelectedIndex(colorsMap.get(uiDocType));
	}

	/**
	 * Runs before each refresh and stops it with a RuntimeException whose message names the first
	 * missing field, checked in the order document number, shop, then the two dates in RT_QTY
	 * mode.
	 */
	protected boolean beforeRefresh() {
		if (this.headerDataSet.isNull("DOC_NUM")) {
			throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
					.getCaption("DOC.DOC_NUM")));
		}
		if (this.headerDataSet.isNull("SHOP_ID")) {
			throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
					.getCaption("SHOP.SHOP_NUM")));
		}
		if (this.rtQtyRadio.isSelected()) {
			if (this.fromDatePicker.getDate() == null) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
						.getCaption("FROM_DATE")));
			}
			if (this.toDatePicker.getDate() == null) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
						.getCaption("TO_DATE")));
			}
		}
		// Summary values and the result copy are reset before each refresh so afterRefresh cannot
		// show figures from the previous query.
		this.summaryValues.clear();
		// The result set is opened lazily the first time, since deleteAllRows needs an open data
		// set.
		if (!this.resultDataSet.isOpen()) {
			this.resultDataSet.open();
		}
		this.resultDataSet.deleteAllRows();
		// Returning true lets the refresh go ahead once the checks pass and the cached results are
		// cleared.
		return true;
	}

	/**
	 * Sends the header selection, mode and dates to ShopRestock.refresh over an RMI stub for the
	 * current session, passing entityConditions through unchanged; the server fills the holders
	 * with rows, totals and an error code.
	 */
	protected Object listEntity(Object entityConditions) throws Exception {
		VariantHolder errCode = new VariantHolder();
		VariantHolder resultSet = new VariantHolder();
		// The holders are pre-filled with empty containers of the expected types for the server to
		// fill.
		resultSet.value = new TransientRecordSet();
		VariantHolder summary = new VariantHolder();
		summary.value = new HashMap<String, BigDecimal>();
		HashMap<String, Object> propsMap = new HashMap<String, Object>();
		propsMap.put("DOC_TYPE",
				((CodeValue) this.docTypeCombo.getSelectedItem()).code.toString());
		propsMap.put("DOC_NUM", this.headerDataSet.getString("DOC_NUM"));
		propsMap.put("SHOP_ID", this.headerDataSet.getBigDecimal("SHOP_ID"));
		// Since the radios share a group and BEST_STK starts selected, one of these branches
		// applies and MODE names the selected radio.
		if (this.minStkRadio.isSelected()) {
			propsMap.put("MODE", "MIN_STK");
		} else if (this.bestStkRadio.isSelected()) {
			propsMap.put("MODE", "BEST_STK");
		} else if (this.rtQtyRadio.isSelected()) {
			propsMap.put("MODE", "RT_QTY");
		}
		// Dates go in as picked, so in MIN_STK and BEST_STK modes either one can be null.
		Date fromDate = this.fromDatePicker.getDate();
		Date toDate = this.toDatePicker.getDate();
		propsMap.put("FROM_DATE", fromDate);
		propsMap.put("TO_DATE", toDate);
		ShopRestock po = (new RMIProxy(Consumer.getDefaultConsumer()
				.getSession())).newStub(ShopRestock.class);
		// On success the rows are also kept in resultDataSet, which afterRefresh uses for the
		// restock value; the server's summary map replaces the local one.
		if (po.refresh(propsMap, entityConditions, summary, resultSet, errCode)) {
			DataSetHelper.loadFromRecordSet(this.resultDataSet, (RecordSet) resultSet.value);
			this.summaryValues = (HashMap<String, BigDecimal>) summary.value;
		} else {
			// A false return is raised as an Exception carrying the server's error code string as
			// its message.
			throw new Exception((String) errCode.value);
		}
		// The returned record set is the same object copied into resultDataSet above.
		return resultSet.value;
	}

	/**
	 * Fills the footer from summaryValues and resultDataSet; MAX_STK_VAL and MIN_STK_VAL are
	 * written only when present, so otherwise their labels keep earlier text, while a missing
	 * STK_VAL shows 0.00.
	 */
	protected void afterRefresh() {
		// after refresh, calculate qty and values.
		if (this.summaryValues.containsKey("MAX_STK_VAL")
				&& this.summaryValues.get("MAX_STK_VAL") != null) {
			// Rounded half up to two places; for example, 1234.565 shows as 1234.57.
			this.maxValValue.setText(this.summaryValues.get("MAX_STK_VAL")
					.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		}
		if (this.summaryValues.containsKey("MIN_STK_VAL")
				&& this.summaryValues.get("MIN_STK_VAL") != null) {
			this.minValValue.setText(this.summaryValues.get("MIN_STK_VAL")
					.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		}
		if (this.summaryValues.containsKey("STK_VAL")
				&& this.summaryValues.get("STK_VAL") != null) {
			this.stockValValue.setText(this.summaryValues.get("STK_VAL")
					.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		} else {
			this.stockValValue.setText(BigDecimal.ZERO.setScale(2,
					BigDecimal.ROUND_HALF_UP).toString());
		}
		BigDecimal rstVal = BigDecimal.ZERO;
		// Rows are read back through a RecordSet so each field can be fetched by name as a number;
		// with no rows the restock value stays 0 and the expected value equals the stock value.
		if (this.resultDataSet.rowCount() > 0) {
			RecordSet resultRS = new RecordSet();
			DataSetHelper.saveToRecordSet(this.resultDataSet, resultRS, true, null);
			for (int i = 0; i < resultRS.recordCount(); i++) {
				// Each row adds LST_PRICE times RST_QTY and the running total is rounded after
				// every addition; for example, 12.50 x 3 then 7.333 x 1 gives 37.50, then 44.83.
				rstVal = rstVal
						.add(
								resultRS.getRecord(i).getField("LST_PRICE")
								.getNumber()
								.multiply(
										resultRS.getRecord(i).getField("RST_QTY")
										.getNumber())).setScale(2,
												BigDecimal.ROUND_HALF_UP);
			}
		}
		this.rstValValue.setText(rstVal.toString());
		// The expected value is the current stock value (zero when absent) plus the restock value;
		// for example, 1000.00 + 44.83 = 1044.83.
		this.expectationValue.setText((this.summaryValues
				.containsKey("STK_VAL")
				&& this.summaryValues.get("STK_VAL") != null ? this.summaryValues
				.get("STK_VAL") : BigDecimal.ZERO).add(rstVal).setScale(2,
						BigDecimal.ROUND_HALF_UP).toString());
	}

	/**
	 * Empty override: the frame builds no filter conditions of its own.
	 */
	protected void buildFilter() {
		// Not to build.
	}

	// private classes:
	private class DocTypeComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Each change of selection fires DESELECTED for the old item and SELECTED for the new
			// one; returning early on DESELECTED makes the clearing run once per change.
			if (e.getStateChange() == ItemEvent.DESELECTED) {
				return;
			}
			// Changing the document type clears the document number and the shop, because both
			// lookups depend on the type.
			ShopRestockCheckerFrame.this.headerDataSet.setAssignedNull("DOC_NUM");
			ShopRestockCheckerFrame.this.headerDataSet.setAssignedNull("SHOP_ID");
			ShopRestockCheckerFrame.this.headerDataSet.setAssignedNull("SHOP_NUM");
			ShopRestockCheckerFrame.this.headerDataSet.setAssignedNull("SHOP_NAME");
			// PUC shows the vendor fields; any other type shows the delivery-warehouse fields.
			final boolean isPuc = ShopRestockCheckerFrame.this.docTypeCombo
			.getSelectedItem() != null
			&& ((CodeValue) ShopRestockCheckerFrame.this.docTypeCombo
					.getSelectedItem()).code.toString().equals("PUC");
			ShopRestockCheckerFrame.this.venderNumLabel.setVisible(isPuc);
			ShopRestockCheckerFrame.this.venderNumField.setVisible(isPuc);
			ShopRestockCheckerFrame.this.venderNameLabel.setVisible(isPuc);
			ShopRestockCheckerFrame.this.venderNameField.setVisible(isPuc);
			ShopRestockCheckerFrame.this.vdrWarehNumLabel.setVisible(isPuc);
			ShopRestockCheckerFrame.this.vdrWarehNumField.setVisible(isPuc);
			ShopRestockCheckerFrame.this.vdrWarehNameLabel.setVisible(isPuc);
			ShopRestockCheckerFrame.this.vdrWarehNameField.setVisible(isPuc);

			ShopRestockCheckerFrame.this.delivWarehNumLabel.setVisible(!isPuc);
			ShopRestockCheckerFrame.this.delivWarehNumField.setVisible(!isPuc);
			ShopRestockCheckerFrame.this.delivWarehNameLabel.setVisible(!isPuc);
			ShopRestockCheckerFrame.this.delivWarehNameField.setVisible(!isPuc);
		}
	}

	private class ModeRadioItemListener implements ItemListener {
		/**
		 * The listener does not look at which radio changed; listEntity reads the radios directly
		 * at the next refresh.
		 */
		public void itemStateChanged(ItemEvent e) {
			// Switching mode clears the rows loaded for the previous mode, and showStatus then
			// disables the check action.
			ShopRestockCheckerFrame.this.dataSet.emptyAllRows();
			ShopRestockCheckerFrame.this.showStatus();
		}
	};

	private class OptionShopNumColumnCustomEditListener implements
	ColumnCustomEditListener {
		/**
		 * Opens the owner's unit selection dialog for unit kinds SS and ST in the SHOP_RESTOCK
		 * context and returns the chosen UNIT_NUM as a string, or null when nothing was selected.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// Only units of kind SS or ST under the current owner are offered; the first selected
			// record is cached for the validator.
			RecordSet s = SysOwnerUnitSelectDialog.select(
					ShopRestockCheckerFrame.this,
					(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
					"SS;ST", null, false, true, "SHOP_RESTOCK");
			if (s != null) {
				// Only the first selected record is used and cached; the validator then finds
				// UNIT_NUM equal to the returned value and skips its server lookup.
				ShopRestockCheckerFrame.this.currentUnit = s.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(ShopRestockCheckerFrame.this.currentUnit.getField("UNIT_NUM")
						.getString());
				return v;
			}
			return null;
		}
	}

	private class OptionShopNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// An empty shop number becomes null and also clears SHOP_ID and SHOP_NAME, so
			// beforeRefresh and the check action report the shop as missing.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
				return;
			}

			// The dialog in the custom editor caches the chosen unit in currentUnit; a typed
			// number that differs from it is resolved through SysUnitHelper, and a failed lookup
			// is reported against this column.
			if (ShopRestockCheckerFrame.this.currentUnit == null
					|| !ShopRestockCheckerFrame.this.currentUnit.getField("UNIT_NUM")
					.getString().equals(newValue.getString())) {
				VariantHolder errCode = new VariantHolder();
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				try {
					// The lookup uses the same owner and SS;ST unit kinds as the dialog, so a
					// typed number outside those kinds fails and the message is attached to
					// SHOP_NUM.
					if (!SysUnitHelper.get(
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
							newValue.toString(), "SS;ST", true,
							ShopRestockCheckerFrame.this, result, errCode)) {
						throw new Exception((String) errCode.value);
					}
					// The value is replaced with UNIT_NUM from the found record, so the column
					// stores the number as the server returns it.
					ShopRestockCheckerFrame.this.currentUnit = ((RecordSet) result.value)
					.getRecord(0);
					newValue.setString(ShopRestockCheckerFrame.this.currentUnit.getField(
					"UNIT_NUM").getString());
				} catch (Exception e) {
					throw new DataAwareException(DataAwareException.INVALID_VALUE,
							e.getMessage(), column);
				}
			}
			// Writing SHOP_ID and SHOP_NAME inside validate keeps the hidden key and the name in
			// step with the accepted shop number.
			ShopRestockCheckerFrame.this.headerDataSet.setBigDecimal("SHOP_ID",
					ShopRestockCheckerFrame.this.currentUnit.getField("UNIT_ID")
					.getNumber());
			ShopRestockCheckerFrame.this.headerDataSet.setString("SHOP_NAME",
					ShopRestockCheckerFrame.this.currentUnit.getField("UNIT_NAME")
					.getString());

			// Clearing the cached unit here forces the next shop change to look the number up
			// again instead of reusing a stale selection.
			ShopRestockCheckerFrame.this.currentUnit = null;
			// autoFillState is -1 while this listener is being driven by a document-number fill,
			// so the reverse lookup is skipped and the two column listeners cannot call each other
			// in a loop.
			if (ShopRestockCheckerFrame.this.autoFillState == 0) {
				// get doc-number automatically
				String docType = ((CodeValue) ShopRestockCheckerFrame.this.docTypeCombo
						.getSelectedItem()).code.toString();

				// The filter is UNIT_ID = owner AND (PROGRESS = "PG" OR "CN") AND, when a shop is
				// set, the type-specific warehouse = shop AND not suspended AND not cancelled.
				ConditionTree condTree = new ConditionTree();
				ConditionJointNode root = new ConditionJointNode("AND");
				condTree.setRoot(root);

				// The automatic lookup considers only documents owned by the OWNER_ID from the
				// client environment.
				ConditionLeafNode cond = new ConditionLeafNode("UNIT_ID",
						RecordFieldFormat.NUMBER, "=");
				cond.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID"));
				condTree.addChildLast(condTree.getRoot(), cond);

				// The OR node under the AND root accepts either PROGRESS value, PG or CN.
				ConditionJointNode cjn = new ConditionJointNode("OR");
				condTree.addChildLast(condTree.getRoot(), cjn);
				// Both document types use the same PROGRESS values.
				cond = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				if (docType.equals("PUC")) {
					cond.setString("PG");
				} else {
					cond.setString("PG");
				}
				condTree.addChildLast(cjn, cond);
				cond = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
				if (docType.equals("PUC")) {
					cond.setString("CN");
				} else {
					cond.setString("CN");
				}
				condTree.addChildLast(cjn, cond);
				// SHOP_ID
				if (ShopRestockCheckerFrame.this.headerDataSet.isNull("SHOP_NUM")) {
				} else {
					// PUC documents are matched on VDE_WAREH_ID and IBC documents on RCV_WAREH_ID,
					// the ID counterparts of the VDE_WAREH_NUM and RCV_WAREH_NUM numbers the
					// DOC_NUM validator copies into SHOP_NUM.
					cond = new ConditionLeafNode(
							docType.equals("PUC") ? "VDE_WAREH_ID" : "RCV_WAREH_ID",
									1, "=");
					cond.setNumber(ShopRestockCheckerFrame.this.headerDataSet
							.getBigDecimal("SHOP_ID"));
					condTree.addChildLast(condTree.getRoot(), cond);
				}

				cond = new ConditionLeafNode(
						docType.equals("PUC") ? "SUSPENDED" : "SUSPENDED",
								22, "=");
				// Both flags must equal F, which excludes suspended and cancelled documents, the
				// same test the DOC_NUM validator applies to a typed number.
				cond.setString("F");
				condTree.addChildLast(condTree.getRoot(), cond);

				cond = new ConditionLeafNode(
						docType.equals("PUC") ? "CANCELLED" : "CANCELLED",
								22, "=");
				cond.setString("F");
				condTree.addChildLast(condTree.getRoot(), cond);

				HashMap<String, Object> propsMap = new HashMap<String, Object>();
				// The contract list services take the condition tree under the key filter.
				propsMap.put("filter", condTree);
				VariantHolder errCode = new VariantHolder();
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();

				try {
					// PurchaseContract serves PUC and InternalContract serves every other type,
					// here IBC.
					if (docType.equals("PUC")) {
						PurchaseContract ibcProxy = (new RMIProxy(
								Consumer.getDefaultConsumer().getSession()))
								.newStub(PurchaseContract.class);

						if (!ibcProxy.list(propsMap, result, errCode)) {
							throw new Exception((String) errCode.value);
						}
					} else {
						InternalContract ibcProxy = (new RMIProxy(
								Consumer.getDefaultConsumer().getSession()))
								.newStub(InternalContract.class);

						if (!ibcProxy.list(propsMap, result, errCode)) {
							throw new Exception((String) errCode.value);
						}
					}
				} catch (Exception e) {
					// A lookup failure is reported against SHOP_NUM and the document number field,
					// and throwing from validate refuses the shop edit.
					throw new DataAwareException(DataAwareException.INVALID_VALUE,
							e.getMessage(), column,
							ShopRestockCheckerFrame.this.docNumField);
				}

				// if only one docnum found, show that.
				RecordSet retRecordSet = (RecordSet) result.value;
				// The document number is filled in automatically only when exactly one open
				// document matches; zero or several matches leave DOC_NUM untouched.
				if (retRecordSet.recordCount() == 1) {
					// filled
					ShopRestockCheckerFrame.this.currentDoc = retRecordSet.getRecord(0);
					try {
						// Setting -1 before writing DOC_NUM tells the document validator not to
						// write SHOP_NUM back; the finally block restores 0 even if validation
						// throws.
						ShopRestockCheckerFrame.this.autoFillState = -1;
						// Because currentDoc already holds the matched record, the DOC_NUM
						// validator finds the number equal to it and skips its own server get,
						// then checks the status and fills the vendor or warehouse fields.
						ShopRestockCheckerFrame.this.headerDataSet.setString("DOC_NUM",
								docType.equals("PUC") ? ShopRestockCheckerFrame.this.currentDoc
										.getField("PUC_NUM").getString()
										: ShopRestockCheckerFrame.this.currentDoc.getField(
												"IBC_NUM").getString());
					} finally {
						ShopRestockCheckerFrame.this.autoFillState = 0;
					}
				}
			}
		}
	};

	private class OptionDocNumColumnCustomEditListener implements
	ColumnCustomEditListener {
		/**
		 * Builds the same owner, progress, shop, suspended and cancelled filter as the automatic
		 * lookup and opens the matching contract frame's selection dialog; the shop condition is
		 * added only once a shop number is set.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			String docType = ((CodeValue) ShopRestockCheckerFrame.this.docTypeCombo
					.getSelectedItem()).code.toString();

			// The same filter shape as the automatic lookup in the shop validator limits which
			// documents the selection dialog offers.
			ConditionTree condTree = new ConditionTree();
			ConditionJointNode root = new ConditionJointNode("AND");
			condTree.setRoot(root);

			ConditionLeafNode cond = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER,
			"=");
			cond.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			condTree.addChildLast(condTree.getRoot(), cond);

			ConditionJointNode cjn = new ConditionJointNode("OR");
			condTree.addChildLast(condTree.getRoot(), cjn);
			cond = new ConditionLeafNode(
					docType.equals("PUC") ? "PROGRESS" : "PROGRESS", 22, "=");
			if (docType.equals("PUC")) {
				cond.setString("PG");
			} else {
				cond.setString("PG");
			}
			condTree.addChildLast(cjn, cond);
			cond = new ConditionLeafNode(
					docType.equals("PUC") ? "PROGRESS" : "PROGRESS", 22, "=");
			if (docType.equals("PUC")) {
				cond.setString("CN");
			} else {
				cond.setString("CN");
			}
			condTree.addChildLast(cjn, cond);
			// SHOP_ID
			if (ShopRestockCheckerFrame.this.headerDataSet.isNull("SHOP_NUM")) {
			} else {
				cond = new ConditionLeafNode(docType.equals("PUC") ? "VDE_WAREH_ID"
						: "RCV_WAREH_ID", 1, "=");
				cond.setNumber(ShopRestockCheckerFrame.this.headerDataSet
						.getBigDecimal("SHOP_ID"));
				condTree.addChildLast(condTree.getRoot(), cond);
			}

			cond = new ConditionLeafNode(docType.equals("PUC") ? "SUSPENDED" : "SUSPENDED",
			22, "=");
			cond.setString("F");
			condTree.addChildLast(condTree.getRoot(), cond);

			cond = new ConditionLeafNode(docType.equals("PUC") ? "CANCELLED" : "CANCELLED",
			22, "=");
			cond.setString("F");
			condTree.addChildLast(condTree.getRoot(), cond);

			// The first selected record is cached in currentDoc so the validator that follows sees
			// a matching number and skips the server get; null is returned when nothing is
			// selected.
			if (docType.equals("PUC")) {
				PurchaseContractFrame frame = new PurchaseContractFrame();
				RecordSet selectedRS = frame.select(ShopRestockCheckerFrame.this,
						condTree, false);

				if (selectedRS != null) {
					ShopRestockCheckerFrame.this.currentDoc = selectedRS.getRecord(0);
					Variant v = new Variant(Variant.STRING);
					v.setString(ShopRestockCheckerFrame.this.currentDoc.getField("PUC_NUM")
							.getString());
					return v;
				}
				return null;
			} else {
				InternalContractFrame frame = new InternalContractFrame();
				RecordSet selectedRS = frame.select(ShopRestockCheckerFrame.this,
						condTree, false);

				if (selectedRS != null) {
					ShopRestockCheckerFrame.this.currentDoc = selectedRS.getRecord(0);
					Variant v = new Variant(Variant.STRING);
					v.setString(ShopRestockCheckerFrame.this.currentDoc.getField("IBC_NUM")
							.getString());
					return v;
				}
				return null;
			}
		}
	}

	private class OptionDocNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Empties whichever data set the table currently shows, the flat rows or the cross-tab
		 * view, then refreshes the action state, which disables check.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Any change of document number drops the loaded detail rows, so check can never send
			// rows from another document.
			ShopRestockCheckerFrame.this.listTable.getDataSet().emptyAllRows();
			ShopRestockCheckerFrame.this.showStatus();
		};

		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// Resolves a typed or picked document number, rejects it unless it is open, fills
			// SHOP_NUM from its warehouse unless the shop validator drove this edit, and shows the
			// vendor or delivery-warehouse details.
			final String docType = ((CodeValue) ShopRestockCheckerFrame.this.docTypeCombo
					.getSelectedItem()).code.toString();
			// An empty document number clears the shop columns and whichever warehouse fields
			// belong to the current document type.
			if (newValue.getString().length() == 0) {
				newValue.setAssignedNull();
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NUM");
				dataSet.setAssignedNull("SHOP_NAME");
				if (docType.equals("PUC")) {

					ShopRestockCheckerFrame.this.venderNumField.setText("");
					ShopRestockCheckerFrame.this.venderNameField.setText("");
					ShopRestockCheckerFrame.this.vdrWarehNumField.setText("");
					ShopRestockCheckerFrame.this.vdrWarehNameField.setText("");
				} else {
					ShopRestockCheckerFrame.this.delivWarehNumField.setText("");
					ShopRestockCheckerFrame.this.delivWarehNameField.setText("");
				}
				return;
			}

			// The server is queried only when no document is cached or the typed number differs
			// from the cached one, so a value picked in the selection dialog is not fetched a
			// second time.
			if (ShopRestockCheckerFrame.this.currentDoc == null
					|| !newValue.getString().equals(
							docType.equals("PUC") ? ShopRestockCheckerFrame.this.currentDoc
									.getField("PUC_NUM").getString()
									: ShopRestockCheckerFrame.this.currentDoc.getField(
											"IBC_NUM").getString())) {
				VariantHolder errCode = new VariantHolder();
				VariantHolder result = new VariantHolder();
				// The get call fills an array of record sets; only the first is read, and its
				// first record becomes currentDoc.
				TransientRecordSet[] resultSets = new TransientRecordSet[4];
				resultSets[0] = new TransientRecordSet();
				result.value = resultSets;

				// The key is the owner ID from the environment followed by the typed number, the
				// same key shape the check hook uses to open the document.
				Object key[] = new Object[] {
						(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						newValue.getString() };

				try {
					if (docType.equals("PUC")) {
						PurchaseContract ibcProxy = (new RMIProxy(
								Consumer.getDefaultConsumer().getSession()))
								.newStub(PurchaseContract.class);

						if (ibcProxy.get(key, result, errCode)) {
							ShopRestockCheckerFrame.this.currentDoc = ((RecordSet[]) result.value)[0]
							                                                                       .getRecord(0);
						} else {
							throw new Exception((String) errCode.value);
						}
					} else {
						InternalContract ibcProxy = (new RMIProxy(
								Consumer.getDefaultConsumer().getSession()))
								.newStub(InternalContract.class);

						if (ibcProxy.get(key, result, errCode)) {
							ShopRestockCheckerFrame.this.currentDoc = ((RecordSet[]) result.value)[0]
							                                                                       .getRecord(0);
						} else {
							throw new Exception((String) errCode.value);
						}
					}
				} catch (Exception e) {
					// Any lookup failure is raised against DOC_NUM and the number field, so the
					// typed value is refused.
					throw new DataAwareException(DataAwareException.INVALID_VALUE,
							e.getMessage(), column,
							ShopRestockCheckerFrame.this.docNumField);
				}

			}
			// checking status.
			try {
				// A document that is cancelled or suspended (either flag other than "F") is
				// rejected, and the cache is cleared first so a later edit does not reuse it.
				if (!ShopRestockCheckerFrame.this.currentDoc.getField("CANCELLED")
						.getString().equals("F")
						|| !ShopRestockCheckerFrame.this.currentDoc.getField("SUSPENDED")
						.getString().equals("F")) {
					ShopRestockCheckerFrame.this.currentDoc = null;
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_OBJECT_IS_NOT_VALID"), DataModel
							.getDefault().getCaption("DOC"), newValue.getString()));
				}
				// Only documents whose PROGRESS is "PG" or "CN" are accepted, the same two values
				// the lookup filters use.
				if (!(ShopRestockCheckerFrame.this.currentDoc.getField("PROGRESS")
						.getString().equals(
								docType.equals("PUC") ? "PG" : "PG") || ShopRestockCheckerFrame.this.currentDoc
				.getField("PROGRESS").getString().equals(
						docType.equals("PUC") ? "CN" : "CN"))) {
					ShopRestockCheckerFrame.this.currentDoc = null;
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_OBJECT_IS_NOT_VALID"), DataModel
							.getDefault().getCaption("DOC"), newValue.getString()));
				}

			} catch (Exception e) {
				throw new DataAwareException(DataAwareException.INVALID_VALUE,
						e.getMessage(), column, ShopRestockCheckerFrame.this.docNumField);
			}
			// filled
			if (ShopRestockCheckerFrame.this.autoFillState != -1) {
				try {
					// State 1 is not 0, so the SHOP_NUM validator triggered by this setString
					// skips its reverse document lookup; the finally block puts 0 back even when
					// the shop lookup throws.
					ShopRestockCheckerFrame.this.autoFillState = 1;
					ShopRestockCheckerFrame.this.headerDataSet.setString("SHOP_NUM",
							docType.equals("PUC") ? ShopRestockCheckerFrame.this.currentDoc
									.getField("VDE_WAREH_NUM").getString()
									: ShopRestockCheckerFrame.this.currentDoc.getField(
											"RCV_WAREH_NUM").getString());
				} finally {
					ShopRestockCheckerFrame.this.autoFillState = 0;
				}
			}
			// The detail fields are filled on both paths, including when the shop validator set
			// the number.
			if (docType.equals("PUC")) {
				ShopRestockCheckerFrame.this.venderNumField
				.setText(ShopRestockCheckerFrame.this.currentDoc
						.getField("VENDER_NUM").getString());
				ShopRestockCheckerFrame.this.venderNameField
				.setText(ShopRestockCheckerFrame.this.currentDoc
						.getField("VENDER_NAME").getString());
				ShopRestockCheckerFrame.this.vdrWarehNumField
				.setText(ShopRestockCheckerFrame.this.currentDoc.getField(
						"VDR_WAREH_NUM").getString());
				ShopRestockCheckerFrame.this.vdrWarehNameField
				.setText(ShopRestockCheckerFrame.this.currentDoc.getField(
						"VDR_WAREH_NAME").getString());
			} else {
				ShopRestockCheckerFrame.this.delivWarehNumField
				.setText(ShopRestockCheckerFrame.this.currentDoc.getField(
						"DELIV_WAREH_NUM").getString());
				ShopRestockCheckerFrame.this.delivWarehNameField
				.setText(ShopRestockCheckerFrame.this.currentDoc.getField(
						"DELIV_WAREH_NAME").getString());
			}
			// currentDoc holds the record only for one validation pass; clearing it makes the next
			// edit fetch again.
			ShopRestockCheckerFrame.this.currentDoc = null;
		}
	};

	// private ACTIONS.
	private class CheckAction extends AbstractAction {

		/**
		 * The icon is loaded only outside design time, and the caption serves both as the action
		 * name and as its tooltip.
		 */
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
			if (!Beans.isDesignTime()) {
				this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/generate.png")));
			}
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CHECK"));
		}

		/**
		 * Validates the header and the per-shop privilege on the calling thread, then hands the
		 * save and the remote check to the inherited worker.
		 */
		public void actionPerformed(ActionEvent e) {
			// The type, number and shop must be present, and the user must hold SHOP_RESTOCK_CHECK
			// for that specific shop, not only the general view right given in checkPrivileges.
			if (ShopRestockCheckerFrame.this.docTypeCombo.getSelectedItem() == null
					|| ((CodeValue) ShopRestockCheckerFrame.this.docTypeCombo
							.getSelectedItem()).code.toString().trim().length() == 0) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
						.getCaption("DOC.DOC_TYPE")));
			}
			if (ShopRestockCheckerFrame.this.headerDataSet.isNull("DOC_NUM")) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
						.getCaption("DOC.DOC_NUM")));
			}
			if (ShopRestockCheckerFrame.this.headerDataSet.isNull("SHOP_ID")) {
				throw new RuntimeException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
						.getCaption("SHOP.SHOP_NUM")));
			}
			VariantHolder errMsg = new VariantHolder();
			if (!SysUserPaHelper.validate(null, "SHOP_RESTOCK_CHECK",
					ShopRestockCheckerFrame.this.headerDataSet.getBigDecimal("SHOP_ID"),
					errMsg)) {
				throw new RuntimeException((String) errMsg.value);
			}
			// The map is final because the background worker and the hook read it after this
			// method returns.
			final HashMap<String, Object> propsMap = new HashMap<String, Object>();
			propsMap.put(
					"DOC_TYPE",
					((CodeValue) ShopRestockCheckerFrame.this.docTypeCombo
							.getSelectedItem()).code.toString());
			propsMap.put("DOC_NUM", ShopRestockCheckerFrame.this.headerDataSet
					.getString("DOC_NUM"));
			propsMap.put("SHOP_ID", ShopRestockCheckerFrame.this.headerDataSet
					.getBigDecimal("SHOP_ID"));
			// The worker and its hook are inherited and shared, so both are set again on each
			// click before start.
			ShopRestockCheckerFrame.this.worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					RecordSet dataRecordSet = new RecordSet();
					// Pending edits are merged before the rows are saved, so the server receives
					// the current CHK_QTY values.
					ShopRestockCheckerFrame.this.dataSet.mergeChanges(true);
					// Rows are saved from dataSet itself, whichever view the table shows at the
					// time.
					DataSetHelper.saveToRecordSet(ShopRestockCheckerFrame.this.dataSet,
							dataRecordSet, true, null);
					VariantHolder errorMessage = new VariantHolder();
					// A false return raises the server's message as a RuntimeException from the
					// worker.
					if (!(new RMIProxy(Consumer.getDefaultConsumer()
							.getSession())).newStub(ShopRestock.class).check(propsMap,
									dataRecordSet, errorMessage)) {
						throw new RuntimeException((String) errorMessage.value);
					}

					return null;
				}
			});

			ShopRestockCheckerFrame.this.worker.setHook(new WireWorker.Hook() {

				public void hook(Object result) {
					// The hook removes itself so a later task on the shared worker does not open
					// the document again.
					ShopRestockCheckerFrame.this.worker.setHook(null);
					if (ShopRestockCheckerFrame.this.displayAfterCheckBox.isSelected()) {
						// Opens the checked document by its type and the key of owner ID and
						// document number.
						DocHelper.showByKey(ShopRestockCheckerFrame.this,
								propsMap.get("DOC_TYPE").toString(), new Object[] {
						Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						propsMap.get("DOC_NUM").toString() });
					}
				}
			});
			ShopRestockCheckerFrame.this.worker.start();
		}
	}

	private class SpreadedCheckActionListener implements ActionListener {
		/**
		 * Runs after the checkbox has already toggled, so isSelected below gives the new state.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				// The current edit is posted before switching views; if posting fails the checkbox
				// is flipped back so it still matches the table shown.
				ShopRestockCheckerFrame.this.listTable.getDataSet().post();
			} catch (DataSetException ex) {
				ShopRestockCheckerFrame.this.spreadCheckBox
				.setSelected(!ShopRestockCheckerFrame.this.spreadCheckBox.isSelected());
				// A posting failure goes to the registered data-set exception listeners when there
				// are any; otherwise it is rethrown.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(ShopRestockCheckerFrame.this.dataSet,
									ShopRestockCheckerFrame.this.listTable, ex));
				} else {
					throw ex;
				}
				return;
			}
			// Spreading points the cross-tab at dataSet and the table at the cross-tab;
			// unspreading detaches the cross-tab by setting its source to null.
			if (ShopRestockCheckerFrame.this.spreadCheckBox.isSelected()) {
				ShopRestockCheckerFrame.this.crossTabDataSet
				.setDataSet(ShopRestockCheckerFrame.this.dataSet);
				ShopRestockCheckerFrame.this.listTable
				.setDataSet(ShopRestockCheckerFrame.this.crossTabDataSet);
			} else {
				ShopRestockCheckerFrame.this.crossTabDataSet.setDataSet(null);
				ShopRestockCheckerFrame.this.listTable
				.setDataSet(ShopRestockCheckerFrame.this.dataSet);
			}
			// Moving to the current row again refreshes the table's cursor after its data set is
			// replaced.
			ShopRestockCheckerFrame.this.listTable.getDataSet()
			.goToRow(ShopRestockCheckerFrame.this.listTable.getDataSet().getRow());
		}
	}

	private class StkValCheckActionListener implements ActionListener {

		/**
		 * Only visibility changes; the texts written by afterRefresh stay in the labels, so
		 * selecting the box again shows the same figures.
		 */
		public void actionPerformed(ActionEvent e) {

			// Each footer stock-value label and value follows the checkbox; the restock value and
			// quantity labels stay visible.
			ShopRestockCheckerFrame.this.maxValValue
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
			ShopRestockCheckerFrame.this.maxValLabel
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
			ShopRestockCheckerFrame.this.minValValue
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
			ShopRestockCheckerFrame.this.minValLabel
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
			ShopRestockCheckerFrame.this.stockValValue
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
			ShopRestockCheckerFrame.this.stockValLabel
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
			ShopRestockCheckerFrame.this.expectationValue
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
			ShopRestockCheckerFrame.this.expectationLabel
			.setVisible(ShopRestockCheckerFrame.this.stkValCheckBox.isSelected());
		}

	}

	// 0: idle, 1: filling shop from document, -1: filling document from shop
	private int autoFillState = 0;

}

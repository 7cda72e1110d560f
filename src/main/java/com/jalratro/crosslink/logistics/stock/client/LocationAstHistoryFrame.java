/*
 * Read-only window that asks the remote AssortedStockHistory service for stock history by
 * warehouse location, at a chosen transaction time or fiscal date, and shows the rows as a
 * cross-tab. The constructor runs jbInit, which defines the flat dataSet columns, the filter
 * widgets and a TdDataSet that pivots dataSet for the table. prepareData gathers lookup record
 * sets and system parameters into a ten-slot array; prepared depends on that exact slot order and
 * on the fields prepareData sets, and uses them to load pick lists and configure the pivot. The
 * four unit checkboxes feed both updateFilterSchema, which sets filter-panel variables, and
 * listEntity, which turns them into a bitmask for the remote call.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStockHistory;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.swing.JDateTimePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class LocationAstHistoryFrame extends SingleDataSetFrame {
    private JCheckBox fiscalWarehouseCheck;
    private JPanel dataPanel;
    private JCheckBox companyCheck;
    private JCheckBox lowerUnitCheck;
    private JCheckBox warehouseMonitoredCheck;
    private JLabel timeBaseLabel;
    private JComboBox timeBaseCombo;
    private JLabel txTimeLabel;
    private JDateTimePicker txTimePicker;
    private JLabel fiscalDateLabel;
    private JDatePicker fiscalDatePicker;
    private JPanel companyPanel;
    private JCheckBox summaryCheck;
    private JLabel stockTotalLabel;
    private JdbTextField stockTotalField;
    private JLabel qtyHistTotalLabel;
    private JdbTextField qtyHistTotalField;

    /**
     * Lookup data sets behind the name and code pick lists; they stay empty until prepared loads
     * them, so the looked-up display columns show nothing before then.
     */
    private StorageDataSet brandDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet seasonDataSet;
    private StorageDataSet satDataSet;

    /**
     * Pivoted view over dataSet that the list table actually displays; its key and value columns
     * are configured in prepared, and each loaded row passes through BxiTdDataSetLoadRowListener.
     */
    private TdDataSet listDataSet;

    /**
     * Display-mode code read from the PRODUCT_BXI_DISPLAY_MODE parameter under the "STK" key;
     * never null after prepareData, because a missing entry becomes "". "N" or "B" reveals
     * SAT_NAME, and "N" alone drops the "#" from the QTY value spec.
     */
    private String displayMode = "";
    /**
     * Raw STOCK_QUERY_PROPERTY_FIELDS parameter, a ";"-separated list of NAME=VALUE pairs; only
     * the PROD_CLS pair is used.
     */
    private String queryPropertyFields;
    /**
     * Value of the PROD_CLS pair, a "+"-separated list of product-class property names; it decides
     * which extra columns are added and shown in prepared.
     */
    private String prodClassFilter;
    /**
     * ";"-separated dataSet columns carried with the PROD_CLS_CODE pivot key; prepared appends the
     * base list and DocProductClassColumnsExtender may add more, so this must be filled before
     * setKeyColumns reads it.
     */
    private StringBuffer extraColumnNames = new StringBuffer();

    /**
     * jbInit failures are only printed, so the frame still opens with whatever controls were built
     * before the exception. The three edit flags are cleared again in checkPrivileges, so the
     * frame stays view-only whatever the privilege check returns.
     */
    public LocationAstHistoryFrame() {
        super();
        this.setBounds(0, 0, 800, 600);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
        pack();
    }

    /**
     * Builds the whole layout. Every column is declared up front because the pivot key strings set
     * in prepared refer to these column names, so renaming one here breaks the pivot.
     */
    private void jbInit() throws Exception {

        // Created here, before any column refers to them, because the pick-list descriptors below
        // hold these instances; prepared later fills the same objects rather than replacing them.
        this.brandDataSet = new StorageDataSet();
        this.colorDataSet = new StorageDataSet();
        this.specDataSet = new StorageDataSet();
        this.editionDataSet = new StorageDataSet();
        this.seasonDataSet = new StorageDataSet();
        this.satDataSet = new StorageDataSet();

        // Add columns
        Column col1 = new Column();
        // Columns take type and caption from the named model entry; setVisible(0) hides a column
        // in the table while keeping it available as a key or lookup source.
        col1.setModel("SYS_UNIT.UNIT_CODE");
        col1.setVisible(0);
        Column col2 = new Column();
        col2.setModel("SYS_UNIT.UNIT_NAME");
        col2.setVisible(0);
        Column col3 = new Column();
        col3.setModel("VENDEE.VENDEE_CODE");
        col3.setVisible(0);
        Column col4 = new Column();
        col4.setVisible(0);
        col4.setModel("LOC_AST.WAREH_ID");
        Column col5 = new Column();
        col5.setModel("WAREH.WAREH_NUM");
        Column col6 = new Column();
        col6.setModel("WAREH.WAREH_NAME");
        Column col7 = new Column();
        col7.setVisible(0);
        col7.setModel("LOC_AST.LOC_ID");
        Column col8 = new Column();
        col8.setModel("WAREH_LOC.LOC_NUM");
        Column col9 = new Column();
        col9.setModel("WAREH_LOC.LOC_NAME");
        col9.setVisible(0);
        Column col10 = new Column();
        col10.setVisible(0);
        col10.setModel("LOC_AST.PROD_CLS_ID");
        Column col11 = new Column();
        col11.setModel("PROD_CLS.PROD_CLS_CODE");
        Column col20 = new Column();
        col20.setModel("PROD_CLS.PROD_NAME");
        Column col12 = new Column();
        col12.setVisible(0);
        col12.setModel("COLOR.COLOR_ID");
        Column col16 = new Column();
        col16.setVisible(0);
        col16.setModel("PROD_CLS.BRAND_ID");
        Column col17 = new Column();
        col17.setModel("BRAND.BRAND_NAME");
        // The row's BRAND_ID is matched against BRAND_ID in brandDataSet and the matching
        // BRAND_NAME is shown; colour, edition, season, service and spec columns below use the
        // same pattern with their own lookup sets.
        col17.setPickList(
                new PickListDescriptor(this.brandDataSet,
                        new String[]{ "BRAND_ID" },
                        new String[]{ "BRAND_NAME" },
                        new String[]{ "BRAND_ID" }, "BRAND_NAME", true));
        Column col13 = new Column();
        col13.setPickList(
                new PickListDescriptor(this.colorDataSet,
                        new String[]{ "COLOR_ID" },
                        new String[]{ "COLOR_CODE" },
                        new String[]{ "COLOR_ID" }, "COLOR_CODE", true));
        col13.setModel("COLOR.COLOR_CODE");
        Column col14 = new Column();
        col14.setPickList(
                new PickListDescriptor(this.colorDataSet,
                        new String[]{ "COLOR_ID" },
                        new String[]{ "COLOR_NAME" },
                        new String[]{ "COLOR_ID" }, "COLOR_NAME", true));
        col14.setModel("COLOR.COLOR_NAME");
        Column col21 = new Column();
        col21.setModel("PROD_CLS.EDITION");
        col21.setVisible(0);
        Column col22 = new Column();
        col22.setModel("SYS_CODE_DESC.EDITION_DESC");
        // The edition and season descriptions are looked up from system-code rows by CODE, so they
        // depend on the EDITION and SEASON code sets loaded in prepared.
        col22.setPickList(
                new PickListDescriptor(this.editionDataSet,
                        new String[]{ "CODE" },
                        new String[]{ "DESCRIPTION" },
                        new String[]{ "EDITION" }, "DESCRIPTION", true));
        Column colYearVal = new Column();
        colYearVal.setModel("PROD_CLS.YEAR_VAL");
        Column col18 = new Column();
        col18.setModel("PROD_CLS.SEASON");
        col18.setVisible(0);
        Column col19 = new Column();
        col19.setCalcType(3);
        col19.setPickList(
                new PickListDescriptor(this.seasonDataSet,
                        new String[]{ "CODE" },
                        new String[]{ "DESCRIPTION" },
                        new String[]{ "SEASON" }, "DESCRIPTION", true));
        col19.setModel("SYS_CODE_DESC.SEASON_DESC");
        Column col34 = new Column();
        col34.setVisible(0);
        col34.setModel("LOC_AST.SAT_ID");
        Column col35 = new Column();
        col35.setModel("SAT.SAT_NUM");
        Column col15 = new Column();
        col15.setModel("SAT.SAT_NAME");
        col15.setPickList(
                new PickListDescriptor(this.satDataSet,
                        new String[]{ "SAT_ID" }, new String[]{
                                "SAT_NAME" }, new String[]{ "SAT_ID" },
                        "SAT_NAME", true));
        col15.setEditable(false);
        col15.setVisible(0);
        Column col42 = new Column();
        col42.setVisible(0);
        col42.setModel("PROD_CLS.SPEC_ID");
        Column col26 = new Column();
        col26.setPickList(
                new PickListDescriptor(this.specDataSet,
                        new String[]{ "SPEC_ID" },
                        new String[]{ "SPEC_CODE" },
                        new String[]{ "SPEC_ID" }, "SPEC_CODE", true));
        col26.setVisible(0);
        col26.setModel("SPEC.SPEC_CODE");
        Column col27 = new Column();
        col27.setCalcType(3);
        col27.setPickList(
                new PickListDescriptor(this.specDataSet,
                        new String[]{ "SPEC_ID" },
                        new String[]{ "SPEC_NUM" },
                        new String[]{ "SPEC_ID" }, "SPEC_NUM", true));
        col27.setModel("SPEC.SPEC_NUM");
        Column col28 = new Column();
        col28.setCalcType(3);
        col28.setPickList(
                new PickListDescriptor(this.specDataSet,
                        new String[]{ "SPEC_ID" },
                        new String[]{ "SPEC_NAME" },
                        new String[]{ "SPEC_ID" }, "SPEC_NAME", true));
        col28.setModel("SPEC.SPEC_NAME");

        Column unitQtyCol = new Column();
        unitQtyCol.setVisible(0);
        unitQtyCol.setModel("LOC_AST.UNIT_QTY");

        Column col29 = new Column();

        col29.setModel("EGN_TBL_DTL.QTY");

        Column col33 = new Column();
        col33.setVisible(0);
        col33.setModel("LOC_AST.EGN_STR");

        // STK_ON_HAND and QTY_HIST are each declared twice: once as the visible per-row value and
        // once as a hidden column renamed TTL_... that carries a sum aggregate over all rows.
        Column col24 = new Column();
        col24.setModel("LOC_AST.STK_ON_HAND");
        Column col32 = new Column();
        col32.setModel("LOC_AST.STK_ON_HAND");
        col32.setVisible(0);
        // The null grouping in AggDescriptor sums over the whole data set, so TTL_STK_ON_HAND is
        // one grand total that the footer field shows rather than a per-group subtotal.
        col32.setAgg(new AggDescriptor(null, "STK_ON_HAND",
                new SumAggOperator()));
        col32.setCalcType(2);
        col32.setColumnName("TTL_STK_ON_HAND");

        Column col31 = new Column();
        col31.setModel("LOC_AST.QTY_HIST");

        Column col30 = new Column();
        col30.setModel("LOC_AST.QTY_HIST");
        col30.setVisible(0);
        col30.setAgg(
                new AggDescriptor(null, "QTY_HIST", new SumAggOperator()));
        col30.setCalcType(2);
        col30.setColumnName("TTL_QTY_HIST");

        // The order in this array decides the default column order of dataSet; QTY comes last and
        // is left out of conditions and sorting by prepareData.
        this.dataSet.setColumns(new Column[]{ col1, col2, col3, col4, col5, col6, col7,
                col8, col9, col10, col11, col20, col16, col17, colYearVal, col18, col19,
                col12, col13, col14, col21, col22, col33, col34, col35, col15, unitQtyCol,
                col42, col26, col27, col28, col24, col32, col31, col30, col29 });
        this.dataSet.open();

        // Sizes the list pane in row heights, 45 wide by 17 tall, so it follows the table font
        // instead of fixed pixels.
        this.listTablePane
                .setPreferredSize(new Dimension(this.listTable.getRowHeight()
                        * 45,
                        this.listTable.getRowHeight() * 17));
        this.setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("HISTORY_OF"),
                DataModel.getDefault().getCaption("LOC_AST")));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{ 5, 0, 0, 5, 0, 0, 5 };
        gridBagLayout.rowHeights = new int[]{ 0, 5, 0, 5 };
        this.filterModePanel.setLayout(gridBagLayout);
        this.companyPanel = new JPanel();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.columnWidths = new int[]{ 0, 0, 0, 7 };
        this.companyPanel.setLayout(gridBagLayout1);
        // The checkbox row spans five grid columns on row 2, under the time-base controls on row
        // 0.
        this.filterModePanel.add(this.companyPanel,
                new GridBagConstraints(1, 2, 5, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.companyCheck = new JCheckBox();
        this.companyCheck
                .addActionListener(new LowerUnitCheckActionListener());
        // The company checkbox starts selected, so the first updateFilterSchema call in prepared
        // yields unit type "WH" and the NORMAL schema.
        this.companyCheck.setSelected(true);
        this.companyPanel.add(this.companyCheck,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
        this.lowerUnitCheck = new JCheckBox();
        // The company and lower-unit checkboxes share the same listener type; both just recompute
        // the filter schema.
        this.lowerUnitCheck
                .addActionListener(new LowerUnitCheckActionListener());
        this.companyPanel.add(this.lowerUnitCheck,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.lowerUnitCheck.setText(
                DataModel.getDefault().getCaption("LOWER_UNIT"));
        this.warehouseMonitoredCheck = new JCheckBox();
        this.warehouseMonitoredCheck.addActionListener(
                new WarehouseMoniteredCheckActionListener());
        this.companyPanel.add(this.warehouseMonitoredCheck,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.warehouseMonitoredCheck
                .setText(
                        DataModel.getDefault().getCaption("MTRD_WAREH"));
        this.fiscalWarehouseCheck = new JCheckBox();
        this.fiscalWarehouseCheck
                .addActionListener(
                        new FiscalWarehouseCheckActionListener());
        this.fiscalWarehouseCheck
                .setText(
                        DataModel.getDefault()
                                .getCaption("FISCAL_WAREHOUSE"));
        this.companyPanel.add(this.fiscalWarehouseCheck,
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.timeBaseLabel = new JLabel();
        this.filterModePanel.add(this.timeBaseLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.timeBaseLabel
                .setText(
                        DataModel.getDefault()
                                .getLabel("SYS_CODE_DESC.TIME_BASE_DESC"));
        this.timeBaseCombo = new JComboBox<>();
        this.timeBaseCombo
                .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        this.timeBaseCombo.addItemListener(new TimeBaseComboItemListener());
        this.filterModePanel.add(this.timeBaseCombo,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.txTimeLabel = new JLabel();
        this.filterModePanel.add(this.txTimeLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.txTimeLabel.setText(
                DataModel.getDefault().getLabel("LOC_AST_TX.TX_TIME"));
        // The transaction-time picker and the fiscal-date picker share grid cells (4,0) and (5,0);
        // only one pair is ever visible, and TimeBaseComboItemListener picks it from the time-base
        // code.
        this.txTimePicker = new JDateTimePicker();
        this.filterModePanel.add(this.txTimePicker,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.fiscalDateLabel = new JLabel();
        this.filterModePanel.add(this.fiscalDateLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.fiscalDateLabel.setText(DataModel.getDefault()
                .getLabel("LOC_AST_TX.FSCL_DATE"));
        this.fiscalDatePicker = new JDatePicker();
        this.filterModePanel.add(this.fiscalDatePicker,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        // Insert, delete, save and cancel are hidden because the frame is read-only; the component
        // right after the refresh button is hidden with them.
        this.newButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.cancelButton.setVisible(false);
        this.mainToolBar.getComponent(
                this.mainToolBar.getComponentIndex(this.refreshButton) + 1)
                .setVisible(false);

        this.dataPanel = new JPanel();
        this.dataPanel.setLayout(new BorderLayout());
        this.filterModePanel.add(this.dataPanel,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // The load-row listener is added before the data set is attached so that every row,
        // including the first load, gets its QTY filled from EGN_STR.
        this.listDataSet = new TdDataSet();
        this.listDataSet
                .addLoadRowListener(new BxiTdDataSetLoadRowListener());
        this.listDataSet.setDataSet(this.dataSet);

        // The table is bound to the pivoted data set, not to dataSet, so it shows the pivot key
        // columns and the expanded spec columns.
        this.listTable.setDataSet(this.listDataSet);

        this.summaryCheck = new JCheckBox();
        this.summaryCheck.setText(MessageFormat.format(
                DataModel.getDefault().getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("SUMMARY")));
        this.summaryCheck.setSelected(false);
        this.summaryCheck
                .addActionListener(new SummaryCheckActionListener());
        this.mainToolBar.add(this.summaryCheck);

        // The footer starts hidden to match the unchecked summary box; SummaryCheckActionListener
        // toggles visibility, so they stay in step only while nothing else changes the footer.
        this.listFooterPanel.setVisible(false);
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.rowHeights = new int[]{ 0, 5 };
        gridBagLayout2.columnWidths = new int[]{ 5, 0, 0, 5, 0, 0, 320 };
        this.listFooterPanel.setLayout(gridBagLayout2);
        this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat
                .format(DataModel.getDefault().getCaption(
                        "INFO_OF"),
                        DataModel.getDefault().getCaption("SUMMARY")),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.stockTotalLabel = new JLabel();
        this.stockTotalLabel
                .setText(MessageFormat.format(
                        DataModel.getDefault()
                                .getLabel("ADD_UP_OF"),
                        DataModel.getDefault().getCaption("LOC_AST.STK_ON_HAND")));
        this.listFooterPanel.add(this.stockTotalLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.stockTotalField = new JdbTextField();
        this.stockTotalField.setEditable(false);
        this.stockTotalField.setColumns(12);
        // The total fields are bound to the flat dataSet, where the TTL_ aggregate columns live,
        // not to listDataSet.
        this.stockTotalField.setDataSet(this.dataSet);
        this.stockTotalField.setColumnName("TTL_STK_ON_HAND");
        this.listFooterPanel.add(this.stockTotalField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.qtyHistTotalLabel = new JLabel();
        this.qtyHistTotalLabel
                .setText(MessageFormat.format(
                        DataModel.getDefault()
                                .getLabel("ADD_UP_OF"),
                        DataModel.getDefault().getCaption("LOC_AST.QTY_HIST")));
        this.listFooterPanel.add(this.qtyHistTotalLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.qtyHistTotalField = new JdbTextField();
        this.qtyHistTotalField.setEditable(false);
        this.qtyHistTotalField.setColumns(12);
        this.qtyHistTotalField.setDataSet(this.dataSet);
        this.qtyHistTotalField.setColumnName("TTL_QTY_HIST");
        this.listFooterPanel.add(this.qtyHistTotalField,
                new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Collects everything prepared needs in a fixed ten-slot array; the slot order (0 colours, 1
     * specs, 2 seasons, 3 time bases, 4 to 6 spec expansion data, 7 editions, 8 brands, 9
     * services) is a contract with prepared. It also sets the display mode and property-field
     * fields that prepared reads.
     */
    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = AssortedStockHistory.class;
        Object[] preparedObjs = new Object[10];
        preparedObjs[0] = ColorHelper.getRecordSet();
        preparedObjs[1] = SpecHelper.getRecordSet();
        preparedObjs[2] = SysCodeHelper.getRecordSet("SEASON");
        preparedObjs[3] = SysCodeHelper.getRecordSet("TIME_BASE");
        preparedObjs[4] = SpecHelper.getSpecValues();
        preparedObjs[5] = SpecHelper.getSpecCaptions();
        preparedObjs[6] = SpecHelper.getDefaultSpecNumber();
        preparedObjs[7] = SysCodeHelper.getRecordSet("EDITION");
        preparedObjs[8] = BrandHelper.getRecordSet();
        preparedObjs[9] = SatHelper.getRecordSet();
        // The same array serves as omitSortItems, so QTY, which is only a pivot value column, can
        // be neither filtered nor sorted on.
        this.omitConditionItems = new String[]{ "QTY" };
        this.omitSortItems = this.omitConditionItems;
        this.displayMode = new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
                .get(new String[]{ "STK" }, null);
        if (this.displayMode == null)
            this.displayMode = "";
        this.queryPropertyFields = SysParameterHelper
                .getValue("STOCK_QUERY_PROPERTY_FIELDS");
        return preparedObjs;
    }

    /**
     * Loads the lookup sets, fills the time-base combo, configures the pivot and filter panel,
     * then reveals the product-class columns named by prodClassFilter. The slot casts assume the
     * layout made by prepareData.
     */
    @Override
    protected void prepared(Object dataDescriptor) throws Exception {
        Object[] preparedObjs = (Object[]) dataDescriptor;
        RecordSet colorRs = (RecordSet) preparedObjs[0];
        DataSetHelper.loadFromRecordSet(this.colorDataSet, colorRs);
        DataSetHelper.loadFromRecordSet(this.specDataSet,
                (RecordSet) preparedObjs[1]);
        RecordSet seasonRecordSet = (RecordSet) preparedObjs[2];
        DataSetHelper.loadFromRecordSet(this.seasonDataSet, seasonRecordSet);
        RecordSet rs = (RecordSet) preparedObjs[3];

        DataSetHelper.loadFromRecordSet(this.editionDataSet,
                (RecordSet) preparedObjs[7]);
        DataSetHelper.loadFromRecordSet(this.satDataSet,
                (RecordSet) preparedObjs[9]);

        // The combo holds CodeValue pairs of CODE and DESCRIPTION; index keeps the last row whose
        // code is FSCL_DATE, and stays 0 when none is, so the first entry is chosen then.
        Vector<CodeValue> itemVector = new Vector<>();
        int index = 0;
        for (int i = 0; i < rs.recordCount(); ++i) {
            if (rs.getRecord(i).getField("CODE").getString()
                    .equals("FSCL_DATE"))
                index = i;
            itemVector.add(new CodeValue(
                    rs.getRecord(i).getField("CODE").getString(),
                    rs.getRecord(i).getField("DESCRIPTION").getString()));
        }
        this.timeBaseCombo
                .setModel(new DefaultComboBoxModel<CodeValue>(itemVector));
        this.timeBaseCombo.setSelectedIndex(index);
        // Runs the listener by hand because setSelectedIndex fires no item event when the chosen
        // entry is already selected, as happens for index 0, and the pickers' visibility would
        // then be left unset.
        if (this.timeBaseCombo.getSelectedItem() != null)
            (new TimeBaseComboItemListener()).itemStateChanged(
                    new ItemEvent(this.timeBaseCombo, ItemEvent.ITEM_STATE_CHANGED,
                            this.timeBaseCombo.getSelectedItem(), ItemEvent.SELECTED));

        DataSetHelper.loadFromRecordSet(this.brandDataSet,
                (RecordSet) preparedObjs[8]);

        // Example: "PROD_CLS=PROD_CAT_ID@3+BRAND_ID;OTHER=X" gives prodClassFilter
        // "PROD_CAT_ID@3+BRAND_ID". A pair with no "=" is skipped, and if PROD_CLS appears twice
        // the last one wins.
        if (this.queryPropertyFields != null
                && this.queryPropertyFields.length() > 0) {
            for (String s : queryPropertyFields.split(";")) {
                String[] ss = s.split("=");
                if (ss.length < 2)
                    continue;
                if (ss[0].equalsIgnoreCase("PROD_CLS")) {
                    this.prodClassFilter = ss[1];
                }
            }
        }
        // Base set of product-class columns carried by the PROD_CLS_CODE key; the extender may
        // append more, so it has to run before the key strings are built.
        this.extraColumnNames.append(
                "PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;YEAR_VAL;SEASON;SEASON_DESC");
        if (this.prodClassFilter != null
                && this.prodClassFilter.length() > 0) {
            DocProductClassColumnsExtender.extend(this.prodClassFilter,
                    this.dataSet, this.extraColumnNames, "PROD_CAT_NAME");
        }
        // 多行表头控制
        this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.listTable
                .setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Display modes "N" and "B" both reveal the service name column; any other value,
        // including the "" default, keeps it hidden.
        final boolean constantPrice = (this.displayMode
                .equalsIgnoreCase("N")
                || this.displayMode.equalsIgnoreCase("B"));
        if (constantPrice) {
            this.dataSet.getColumn("SAT_NAME").setVisible(1);
        }
        // specMode 0 only for display mode "N", which leaves out the "#" from the QTY value spec;
        // any other mode gives "QTY=#S". In the key strings that follow, each entry names a pivot
        // key column and, after "=", the dataSet columns that go with it; SPEC_NUM is the key
        // expanded into columns below.
        int specMode = this.displayMode.equalsIgnoreCase("N") ? 0 : 1;
        // 设置交叉表的键列与值列
        this.listDataSet.setKeyColumns(new String[]{
                "WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
                "LOC_NUM=LOC_ID;LOC_NAME",
                "PROD_CLS_CODE:*=" + this.extraColumnNames.toString(),
                "COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
                "SEASON:*=SEASON_DESC", "YEAR_VAL:*",
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=STK_ON_HAND;QTY_HIST" });
        this.listDataSet.setValueColumns(
                new String[]{ "QTY=" + (specMode != 0 ? "#" : "") + "S" });
        this.listDataSet.setEnabledValueColumns(new String[]{ "QTY" });

        // SPEC_NUM expands into one column per value in slot 4, captioned from slot 5, with slot 6
        // as the default expanded value.
        this.listDataSet.setExpandedKeyValues(
                (ArrayList) preparedObjs[4]);
        this.listDataSet.setExpandedKeyCaptions(
                (HashMap) preparedObjs[5]);
        this.listDataSet.setExpandedKeyName("SPEC_NUM");
        this.listDataSet
                .setDefaultExpandedKeyValue((Variant) preparedObjs[6]);

        // Filter lookups for vendees and warehouses are limited by this privilege code, while the
        // condition pickers in prepareConditions pass LOCATION_AST_HISTORY_VIEW.
        this.dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
                "WAREHOUSE_AST_HISTORY_VIEW");
        this.dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                "WAREHOUSE_AST_HISTORY_VIEW");
        // Sets the first schema from the initial checkbox state; after this, only the checkbox
        // listeners call it again.
        this.updateFilterSchema();

        if (this.prodClassFilter != null
                && this.prodClassFilter.length() > 0) {
            // Each "+"-separated name is either a plain column name or PROD_CAT_ID@n with an
            // optional {...} suffix. Example: "PROD_CAT_ID@12{x}" takes "12" between "@" and "{"
            // and becomes column PROD_CAT_ID_12; a part that is not a number there throws
            // NumberFormatException and stops prepared.
            String[] ss2 = this.prodClassFilter.split("\\+");
            for (String s : ss2) {
                if (s.startsWith("PROD_CAT_ID@")) {
                    int idx2 = (s.contains("{") && s.contains("}"))
                            ? s.indexOf("{")
                            : s.length();
                    int catid = Integer
                            .parseInt(s.substring(s.indexOf("@") + 1, idx2));
                    s = "PROD_CAT_ID_" + catid;
                }
                // The lookup uses the derived name. Only when a column of that name exists is its
                // pick-list display column searched, and if one matches, that column is shown
                // instead.
                Column col = this.dataSet.hasColumn(s);
                if (col != null) {
                    // Scans every column, so if several pick lists write only into s, the last one
                    // found is shown; a name with no matching column is skipped silently.
                    for (int idx = 0; idx < this.dataSet
                            .getColumnCount(); idx++) {
                        Column column = this.dataSet.getColumn(idx);
                        if (column.getPickList() != null
                                && column.getPickList()
                                .getDestinationColumns().length == 1
                                && column.getPickList()
                                .getDestinationColumns()[0].equals(s)) {
                            col = column;
                        }
                    }
                    col.setVisible(1);
                }
            }
        }
    }

    /**
     * Builds the request from the checkboxes, the time base and the picked time, and returns the
     * record set the service fills into condVar; the caller gets a RemoteException carrying the
     * service's message when the call returns false.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Object listEntity(Object condition) throws Exception {
        // With no box ticked, the company box is forced on so the request always names at least
        // one unit kind; setSelected raises no action event, so the filter schema is not
        // recomputed here.
        if (!this.companyCheck.isSelected()
                && !this.lowerUnitCheck.isSelected()
                && !this.warehouseMonitoredCheck.isSelected()
                && !this.fiscalWarehouseCheck.isSelected())
            this.companyCheck.setSelected(true);
        // Bitmask of ticked boxes: company 1, lower unit 2, monitored warehouse 4, fiscal
        // warehouse 8. Example: company plus fiscal warehouse gives 1 | 8 = 9.
        int type = 0;
        if (this.companyCheck.isSelected())
            type |= 0x1;
        if (this.lowerUnitCheck.isSelected())
            type |= 0x2;
        if (this.warehouseMonitoredCheck.isSelected())
            type |= 0x4;
        if (this.fiscalWarehouseCheck.isSelected())
            type |= 0x8;
        // Uses the combo's selected code, so prepared must have filled the combo before a query
        // runs. The transaction-time picker supplies date and time, the fiscal picker a date only;
        // any other code sends a null time.
        String timeBase = ((CodeValue) this.timeBaseCombo.getSelectedItem())
                .code.toString();
        Date time = null;
        if (timeBase.equals("TX_TIME")) {
            time = this.txTimePicker.getDateTime();
        } else if (timeBase.equals("FSCL_DATE")) {
            time = this.fiscalDatePicker.getDate();
        }
        // condVar starts as an empty TransientRecordSet, and errVar receives the message used for
        // the exception when the call fails.
        VariantHolder condVar = new VariantHolder();
        condVar.value = new TransientRecordSet();
        VariantHolder errVar = new VariantHolder();
        if (!new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(AssortedStockHistory.class).listLocation(timeBase,
                time, type, condition, condVar, errVar))
            throw new RemoteException((String) errVar.value);
        return condVar.value;
    }

    /**
     * Turns the checkbox state into filter-panel variables. Unit types go in the fixed order WH,
     * MW, SW, joined by ";"; ticking monitored and fiscal gives "MW;SW". Lower unit adds no code,
     * so with only that box ticked the list falls back to "WH".
     */
    private void updateFilterSchema() {
        String unitType = "";
        if (this.companyCheck.isSelected()) {
            if (unitType.length() > 0)
                unitType = unitType + ';';
            unitType += "WH";
        }
        if (this.warehouseMonitoredCheck.isSelected()) {
            if (unitType.length() > 0)
                unitType = unitType + ';';
            unitType += "MW";
        }
        if (this.fiscalWarehouseCheck.isSelected()) {
            if (unitType.length() > 0)
                unitType = unitType + ';';
            unitType += "SW";
        }
        if (unitType.length() == 0)
            unitType = "WH";
        // Lower-unit mode switches to the LOWER schema with MODE "L": UNIT_TYPE is cleared, "VE"
        // is made visible next to the chosen types, and only the chosen types are selectable.
        // Example: company ticked gives VISIBLE_UNIT_TYPE "VE;WH" and SELECTABLE_UNIT_TYPE "WH".
        if (this.lowerUnitCheck.isSelected()) {
            this.dataSetFilterPanel.setSchema("LOWER");
            this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
            this.dataSetFilterPanel.getVariables().put("MODE", "L");
            this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
                    "VE" + ";" + unitType);
            this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
                    unitType);
        } else {
            // Normal mode is the reverse: MODE "O", UNIT_TYPE carries the list, and the two
            // lower-mode variables are cleared so nothing is left over from a previous LOWER
            // schema.
            this.dataSetFilterPanel.setSchema("NORMAL");
            this.dataSetFilterPanel.getVariables().put("MODE", "O");
            this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
            this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
                    null);
            this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
                    null);
        }
    }

    /**
     * Used by both the company and lower-unit checkboxes; like the two listeners below it only
     * recomputes the filter schema and does not query again.
     */
    private class LowerUnitCheckActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            LocationAstHistoryFrame.this.updateFilterSchema();
        }
    }

    private class WarehouseMoniteredCheckActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            LocationAstHistoryFrame.this.updateFilterSchema();
        }
    }

    private class FiscalWarehouseCheckActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            LocationAstHistoryFrame.this.updateFilterSchema();
        }
    }

    /**
     * Shows the transaction-time label and picker only for code TX_TIME and the fiscal-date pair
     * for every other code, including any code with no picker of its own.
     */
    private class TimeBaseComboItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            final boolean timeMode = ((CodeValue) LocationAstHistoryFrame.this.timeBaseCombo
                    .getSelectedItem()).code.toString().equals("TX_TIME");
            LocationAstHistoryFrame.this.txTimeLabel.setVisible(timeMode);
            LocationAstHistoryFrame.this.txTimePicker.setVisible(timeMode);
            LocationAstHistoryFrame.this.fiscalDateLabel
                    .setVisible(!timeMode);
            LocationAstHistoryFrame.this.fiscalDatePicker.setVisible(!timeMode);
        }
    }

    /**
     * Flips the summary footer on each click without reading the checkbox's own state.
     */
    private class SummaryCheckActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            LocationAstHistoryFrame.this.listFooterPanel.setVisible(
                    !LocationAstHistoryFrame.this.listFooterPanel.isVisible());
        }
    }

    /**
     * Attaches pick dialogs to three condition items. A dialog returning several records gives a
     * String[] of their codes and one record gives a single String. A null result leaves value
     * unchanged and returns false.
     */
    @Override
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems,
                new String[]{ "WAREH_NUM", "UNIT_CODE", "PROD_CLS_CODE" },
                new ConditionValuePickable() {
                    @Override
                    public boolean pick(ConditionItem item,
                                        VariantHolder<Object> value) {
                        Object pickedValue = null;
                        RecordSet rs;
                        if (item.name.equals("WAREH_NUM")) {
                            // The warehouse dialog is limited to unit type "WH" under the
                            // session's OWNER_ID and this privilege code, and its UNIT_NUM field
                            // fills the WAREH_NUM condition.
                            rs = SysOwnerUnitSelectDialog.select(
                                    LocationAstHistoryFrame.this,
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID"),
                                    "WH", null, true, true,
                                    "LOCATION_AST_HISTORY_VIEW");
                            if (rs != null) {
                                if (rs.recordCount() > 1) {
                                    pickedValue = new String[rs
                                            .recordCount()];
                                    for (int idx = 0; idx < rs
                                            .recordCount(); ++idx)
                                        ((String[]) pickedValue)[idx] = rs
                                                .getRecord(idx).getField(
                                                        "UNIT_NUM")
                                                .getString();
                                } else {
                                    pickedValue = rs.getRecord(0)
                                            .getField("UNIT_NUM").getString();
                                }
                            }
                        } else if (item.name.equals("UNIT_CODE")) {
                            rs = SysUnitSelectDialog.select(
                                    LocationAstHistoryFrame.this, null, true,
                                    false);
                            if (rs != null) {
                                if (rs.recordCount() > 1) {
                                    pickedValue = new String[rs
                                            .recordCount()];
                                    for (int idx = 0; idx < rs
                                            .recordCount(); ++idx)
                                        ((String[]) pickedValue)[idx] = rs
                                                .getRecord(idx).getField(
                                                        "UNIT_CODE")
                                                .getString();
                                } else {
                                    pickedValue = rs.getRecord(0)
                                            .getField("UNIT_CODE")
                                            .getString();
                                }
                            }
                        } else if (item.name.equals("PROD_CLS_CODE")) {
                            rs = ProductClassSelectDialog.select(
                                    LocationAstHistoryFrame.this, null, true,
                                    false);
                            if (rs != null) {
                                if (rs.recordCount() > 1) {
                                    pickedValue = new String[rs
                                            .recordCount()];
                                    for (int idx = 0; idx < rs
                                            .recordCount(); ++idx)
                                        ((String[]) pickedValue)[idx] = rs
                                                .getRecord(idx).getField(
                                                        "PROD_CLS_CODE")
                                                .getString();
                                } else {
                                    pickedValue = rs.getRecord(0)
                                            .getField("PROD_CLS_CODE")
                                            .getString();
                                }
                            }
                        }
                        if (pickedValue != null)
                            value.value = pickedValue;
                        return pickedValue != null;
                    }
                });
    }

    /**
     * Runs for each row loaded into the pivot and lets SpecHelper fill that row's QTY from its
     * EGN_STR text.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        @Override
        public void loadRow(int row, ReadWriteRow readWriteRow) {
            SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"),
                    readWriteRow, "QTY", true);
        }
    }

    /**
     * View access comes from the LOCATION_AST_HISTORY_VIEW privilege with Global.UNKNOWN_ID as the
     * target; the edit flags are always cleared whatever the check returns.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder validateOutObj = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null,
                "LOCATION_AST_HISTORY_VIEW", Global.UNKNOWN_ID,
                validateOutObj);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

}

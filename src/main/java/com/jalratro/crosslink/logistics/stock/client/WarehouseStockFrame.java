/*
 * Shows warehouse stock fetched from a remote Stock service in a read-only list. The rows can be
 * grouped by a warehouse dimension and by a product dimension, pivoted by spec number, summed in a
 * footer, and opened into a side panel of pending stock documents. prepareData fetches the lookup
 * record sets and two system parameters. prepared loads them into pick-list data sets and combo
 * boxes, applies the UI parameter to the check boxes, then calls applyGroupView and
 * updateUnitFilter. listEntity sends the unit-kind mask and the group codes to Stock.list.
 * PendingBean reads the pending rows for the current row's WAREH_ID and PROD_ID.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Read-only stock list frame. The main dataSet, spreadDataSet, pendingSet and the option check
 * boxes are shared by the layout code, the refresh logic and the listeners, so changes to one must
 * keep the others consistent.
 */
public class WarehouseStockFrame extends SingleDataSetFrame {

	/**
	 * When selected, adds bit 8 to the unit mask in listEntity and the code "SW" to the filter
	 * unit types in updateUnitFilter.
	 */
	private JCheckBox fiscalWarehouseCheck;
	/**
	 * Footer caption for the summed QTY_ACBL column.
	 */
	private JLabel qtyAcblLabel;
	/**
	 * Footer field bound to the aggregate column TTL_QTY_ACBL; it is not editable.
	 */
	private JdbTextField qtyAcblField;

	/**
	 * Fixes an 800x400 default size, then builds the components. Any failure in initLayout is only
	 * printed, so the frame still opens and is packed, possibly with an incomplete layout.
	 */
	public WarehouseStockFrame() {
		// set default bounds
		setBounds(0, 0, 800, 400);

		try {
			initLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
	}


  /**
   * Builds every data set, column and component. The lookup data sets are created first because
   * the pick-list descriptors below hold references to them; they stay empty until prepared loads
   * them. Most columns take their definition from a DataModel path given as "TABLE.COLUMN".
   */
  private void initLayout() throws Exception{
	brandSet = new StorageDataSet();
	editionSet = new StorageDataSet();
	specSet = new StorageDataSet();
	docTypeSet = new StorageDataSet();
	stkTypeSet = new StorageDataSet();
	seasonCodes = new StorageDataSet();
	colorSet = new StorageDataSet();
	prodCatSet = new StorageDataSet();
	// The columns are numbered out of order; the order they are added to columnList, not these
	// numbers, fixes their order in dataSet.
	Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("SYS_UNIT.UNIT_CODE");
    Column column4 = new Column();
    column4.setVisible(0);
    column4.setModel("SYS_UNIT.UNIT_NAME");
    Column column5 = new Column();
    column5.setModel("VENDEE.VENDEE_CODE");
    column5.setVisible(0);
    Column column6 = new Column();
    column6.setVisible(0);
    column6.setModel("WAREH_STK.WAREH_ID");
    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("WAREH.WAREH_NUM");
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("WAREH.WAREH_NAME");
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("PROD_CLS.PROD_CLS_ID");
    Column column10 = new Column();
    column10.setVisible(0);
    column10.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("WAREH_STK.PROD_ID");
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("PRODUCT.PROD_CODE");
    Column column13 = new Column();
    column13.setVisible(0);
    column13.setModel("PROD_CLS.PROD_NAME");
    Column column14 = new Column();
    column14.setVisible(0);
    column14.setModel("PROD_CAT.PROD_CAT_ID");
    Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("PROD_CAT.PROD_CAT_NAME");
    // Pick list: the PROD_CAT_ID value of a row is looked up in prodCatSet, and PROD_CAT_NAME is
    // copied from there.
    column15.setPickList(new PickListDescriptor(prodCatSet,new String[] {"PROD_CAT_ID"},new String[] {"PROD_CAT_NAME"},new String[] {"PROD_CAT_ID"},"PROD_CAT_NAME",true));
    Column column16 = new Column();
    column16.setVisible(0);
    column16.setModel("PROD_CLS.BRAND_ID");
    Column column17 = new Column();
    column17.setModel("BRAND.BRAND_NAME");
    // Brand name comes from brandSet by BRAND_ID. brandSet is filled only near the end of
    // prepared.
    column17.setPickList(new PickListDescriptor(brandSet,new String[] {"BRAND_ID"},new String[] {"BRAND_NAME"},new String[] {"BRAND_ID"},"BRAND_NAME",true));
    column17.setVisible(0);
    Column column34 = new Column();
    column34.setModel("WAREH_STK.UNIT_PRICE");
    Column column35 = new Column();
    column35.setModel("PROD_CLS.YEAR_VAL");
    Column column36 = new Column();
    column36.setModel("PROD_CLS.SEASON");
    column36.setVisible(0);
    Column column37 = new Column();
    column37.setCalcType(3);
    // Season description: the row's SEASON value is matched against CODE in seasonCodes, and
    // DESCRIPTION is taken from the match.
    column37.setPickList(new PickListDescriptor(seasonCodes,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"SEASON"},"DESCRIPTION",true));
    column37.setModel("SYS_CODE_DESC.SEASON_DESC");
    column37.setVisible(0);
    Column column38 = new Column();
    column38.setVisible(0);
    column38.setModel("COLOR.COLOR_ID");
    Column column39 = new Column();
    // The color code and the color name both resolve through colorSet by COLOR_ID.
    column39.setPickList(new PickListDescriptor(colorSet,new String[] {"COLOR_ID"},new String[] {"COLOR_CODE"},new String[] {"COLOR_ID"},"COLOR_CODE",true));
    column39.setVisible(0);
    column39.setModel("COLOR.COLOR_CODE");
    Column column40 = new Column();
    column40.setPickList(new PickListDescriptor(colorSet,new String[] {"COLOR_ID"},new String[] {"COLOR_NAME"},new String[] {"COLOR_ID"},"COLOR_NAME",true));
    column40.setVisible(0);
    column40.setModel("COLOR.COLOR_NAME");
    Column column41 = new Column();
    column41.setVisible(0);
    column41.setModel("SPEC.SPEC_ID");
    Column column42 = new Column();
    column42.setModel("PROD_CLS.SPEC_GRP_ID");
    column42.setVisible(0);
    Column column43 = new Column();
    column43.setModel("SPEC.SPEC_CODE");
    // The spec code, number and name are each looked up in specSet by SPEC_ID. SPEC_NUM is also
    // the key that the spread view expands on.
    column43.setPickList(new PickListDescriptor(specSet,new String[] {"SPEC_ID"},new String[] {"SPEC_CODE"},new String[] {"SPEC_ID"},"SPEC_CODE",true));
    column43.setVisible(0);
    Column column44 = new Column();
    column44.setModel("SPEC.SPEC_NUM");
    column44.setPickList(new PickListDescriptor(specSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NUM"},new String[] {"SPEC_ID"},"SPEC_NUM",true));
    column44.setVisible(0);
    Column column45 = new Column();
    column45.setVisible(0);
    column45.setPickList(new PickListDescriptor(specSet,new String[] {"SPEC_ID"},new String[] {"SPEC_NAME"},new String[] {"SPEC_ID"},"SPEC_NAME",true));
    column45.setModel("SPEC.SPEC_NAME");
    Column column46 = new Column();
    column46.setModel("PRODUCT.EDITION");
    column46.setVisible(0);
    Column column47 = new Column();
    column47.setModel("SYS_CODE_DESC.EDITION_DESC");
    // The edition description is looked up in editionSet, matching the row's EDITION against CODE.
    column47.setPickList(new PickListDescriptor(editionSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"EDITION"},"DESCRIPTION",true));
    column47.setVisible(0);
    Column column18 = new Column();
    column18.setModel("WAREH_STK.STK_ON_HAND");
    // Each stock quantity is defined twice. One column shows the per-row value; the second gets a
    // sum aggregate under a TTL_ name and feeds the footer. For example, three rows with
    // STK_ON_HAND 5, 2 and 3 give TTL_STK_ON_HAND 10.
    Column column20 = new Column();
    column20.setModel("WAREH_STK.STK_ON_HAND");
    column20.setVisible(0);
    // No grouping columns are passed to the descriptor, so the sum is not split by any key column.
    column20.setAgg(new AggDescriptor(null,"STK_ON_HAND",new SumAggOperator()));

    column20.setCalcType(2);
    // The rename is required: the footer fields bind by these TTL_ names, and the plain name
    // already belongs to column18.
    column20.setColumnName("TTL_STK_ON_HAND");
    Column column21 = new Column();
    column21.setModel("WAREH_STK.QTY_EXPD");
    Column column22 = new Column();
    column22.setModel("WAREH_STK.QTY_EXPD");
    column22.setVisible(0);
    column22.setAgg(new AggDescriptor(null,"QTY_EXPD",new SumAggOperator()));

    column22.setCalcType(2);
    column22.setColumnName("TTL_QTY_EXPD");
    Column column23 = new Column();
    column23.setModel("WAREH_STK.QTY_IN_TRAN");
    Column column24 = new Column();
    column24.setModel("WAREH_STK.QTY_IN_TRAN");
    column24.setVisible(0);
    column24.setAgg(new AggDescriptor(null,"QTY_IN_TRAN",new SumAggOperator()));

    column24.setCalcType(2);
    column24.setColumnName("TTL_QTY_IN_TRAN");
    Column column25 = new Column();
    column25.setModel("WAREH_STK.QTY_BKD");
    Column column26 = new Column();
    column26.setModel("WAREH_STK.QTY_BKD");
    column26.setVisible(0);
    column26.setAgg(new AggDescriptor(null,"QTY_BKD",new SumAggOperator()));

    column26.setCalcType(2);
    column26.setColumnName("TTL_QTY_BKD");
    Column column27 = new Column();
    column27.setModel("WAREH_STK.QTY_CMTD");
    Column column28 = new Column();
    column28.setModel("WAREH_STK.QTY_CMTD");
    column28.setVisible(0);
    column28.setAgg(new AggDescriptor(null,"QTY_CMTD",new SumAggOperator()));

    column28.setCalcType(2);
    column28.setColumnName("TTL_QTY_CMTD");
    Column column29 = new Column();
    column29.setModel("WAREH_STK.QTY_HLDN");
    Column column30 = new Column();
    column30.setModel("WAREH_STK.QTY_HLDN");
    column30.setVisible(0);
    column30.setAgg(new AggDescriptor(null,"QTY_HLDN",new SumAggOperator()));

    column30.setCalcType(2);
    column30.setColumnName("TTL_QTY_HLDN");
    Column column31 = new Column();
    // The available-quantity pair follows the same pattern. Its aggregate is column19, which is
    // listed after column31 below.
    column31.setModel("WAREH_STK.QTY_ACBL");
    Column column19 = new Column();
    column19.setModel("WAREH_STK.QTY_ACBL");
    column19.setVisible(0);
    column19.setAgg(new AggDescriptor(null,"QTY_ACBL",new SumAggOperator()));

    column19.setCalcType(2);
    column19.setColumnName("TTL_QTY_ACBL");
    Column column32 = new Column();
    column32.setModel("WAREH_STK.QTY_AST");
    Column column33 = new Column();
    column33.setModel("WAREH_STK.QTY_AST");
    column33.setVisible(0);
    column33.setAgg(new AggDescriptor(null,"QTY_AST",new SumAggOperator()));

    column33.setCalcType(2);
    column33.setColumnName("TTL_QTY_AST");
    Column column48 = new Column();
    column48.setModel("WAREH_STK.QTY_BXD");
    Column column49 = new Column();
    column49.setModel("WAREH_STK.QTY_BXD");
    column49.setVisible(0);
    column49.setAgg(new AggDescriptor(null,"QTY_BXD",new SumAggOperator()));

    column49.setCalcType(2);
    column49.setColumnName("TTL_QTY_BXD");
    Column column50 = new Column();
    column50.setModel("WAREH_STK.QTY_PCKD");
    Column column51 = new Column();
    column51.setModel("WAREH_STK.QTY_PCKD");
    column51.setVisible(0);
    column51.setAgg(new AggDescriptor(null,"QTY_PCKD",new SumAggOperator()));

    column51.setCalcType(2);
    column51.setColumnName("TTL_QTY_PCKD");
    Column column52 = new Column();
    // The on-hand value is summed for the footer. It is not among the spread value columns set in
    // prepared.
    column52.setModel("WAREH_STK.VAL_ON_HAND");
    Column column53 = new Column();
    column53.setModel("WAREH_STK.VAL_ON_HAND");
    column53.setVisible(0);
    column53.setAgg(new AggDescriptor(null,"VAL_ON_HAND",new SumAggOperator()));

    column53.setCalcType(2);
    column53.setColumnName("TTL_VAL_ON_HAND");
    // This list order is the column order of dataSet. Brand columns come before the category
    // columns, and YEAR_VAL, SEASON and SEASON_DESC come before UNIT_PRICE. columnList stays a
    // field so the full definition remains available after setColumns.
    columnList.addAll(Arrays.asList(column1,column2,column3, column4, column5, column6,
        column7, column8, column9, column10, column11, column12, column13, column16, column17, column14,column15,
        column35, column36, column37, column34, column38, column39, column40,
        column41, column42, column43, column44, column45, column46, column47,column18,
        column20, column21, column22, column23, column24, column25, column26, column27,
        column28, column29, column30, column31, column19, column32, column33, column48, column49,
        column50, column51, column52, column53));
    // The columns must be assigned before open. The pick lists point at the still-empty lookup
    // sets until prepared fills them.
    dataSet.setColumns(columnList.toArray(new Column[0]));
    dataSet.open();

    //pending warehouse stock
    pendingSet = new StorageDataSet();
    // pendingProvider already exists at this point, because field initializers run before the
    // constructor body calls initLayout. Refreshing pendingSet calls PendingBean.read through this
    // provider.
    pendingSet.setProvider(pendingProvider);

    Column column54 = new Column();
    column54.setVisible(0);
    column54.setModel("WAREH_STK_PG.STK_TYPE");
    Column column55 = new Column();
    // The stock type and document type codes of pending rows are turned into descriptions via
    // stkTypeSet and docTypeSet.
    column55.setPickList(new PickListDescriptor(stkTypeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"STK_TYPE"},"DESCRIPTION",true));
    column55.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
    Column column56 = new Column();
    column56.setVisible(0);
    column56.setModel("WAREH_STK_PG.DOC_TYPE");
    Column column57 = new Column();
    column57.setPickList(new PickListDescriptor(docTypeSet,new String[] {"CODE"},new String[] {"DESCRIPTION"},new String[] {"DOC_TYPE"},"DESCRIPTION",true));
    column57.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    Column column58 = new Column();
    column58.setVisible(0);
    // DOC_UNIT_ID, DOC_TYPE and DOC_NUM of the current pending row are read on a double-click to
    // open the source document.
    column58.setModel("WAREH_STK_PG.DOC_UNIT_ID");
    Column column59 = new Column();
    column59.setModel("DOC_UNIT.DOC_UNIT_CODE");
    Column column60 = new Column();
    column60.setModel("DOC_UNIT.DOC_UNIT_NAME");
    Column column61 = new Column();
    column61.setModel("WAREH_STK_PG.DOC_NUM");
    Column column62 = new Column();
    column62.setModel("WAREH_STK_PG.QTY");
    Column column63 = new Column();
    column63.setModel("WAREH_STK_PG.EST_DATE");
    pendingSet.setColumns(new Column[] {column54, column55, column56, column57, column58, column59, column60, column61, column62, column63});
    pendingSet.open();
    //end pending warehouse stock

    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 17));
    inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    inletPanel.setLayout(new BorderLayout());
    this.setTitle(DataModel.getDefault().getCaption("WAREH_STK"));
    inletPanel.setLayout(new BorderLayout());
    // The titled border and second layout set here replace the bevel border and layout set just
    // above. The title is the caption for WAREH_STK_PG.
    inletPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("WAREH_STK_PG"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

    // The filter grid uses columns 1 and 2 for label and control, with 5-pixel spacer columns at
    // the edges and spacer rows between the controls.
    filterModePanel.setLayout(new GridBagLayout());
    ((GridBagLayout)filterModePanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5};
    ((GridBagLayout)filterModePanel.getLayout()).rowHeights = new int[] {0, 5, 0, 5, 0, 5};

    //---- warehGroupLabel ----
    warehGroupLabel = new JLabel();
    filterModePanel.add(warehGroupLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    warehGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("WAREH")));

    //---- warehGroupCombo ----
    warehGroupCombo = new JComboBox<CodeValue>();
    // The prototype of eight 'A' characters fixes the preferred width of the combo, whatever
    // descriptions are loaded later.
    warehGroupCombo.setPrototypeDisplayValue(new CodeValue(null, StringUtilities.stringOfChar('A',8)));
    // Every item change rebuilds the view. A single selection change delivers both a deselect and
    // a select event, so applyGroupView can run twice and must stay repeatable.
    warehGroupCombo.addItemListener(new WarehouseGroupComboItemListener());
    filterModePanel.add(warehGroupCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- productGroupLabel ----
    productGroupLabel = new JLabel();
    filterModePanel.add(productGroupLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    productGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));

    //---- productGroupCombo ----
    productGroupCombo = new JComboBox<CodeValue>();
    productGroupCombo.setPrototypeDisplayValue(new CodeValue(null, StringUtilities.stringOfChar('A',8)));
    // Product grouping changes also go through applyGroupView, which decides column visibility,
    // spread keys and whether pending is allowed.
    productGroupCombo.addItemListener(new ProductGroupComboItemListener());
    filterModePanel.add(productGroupCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //======== unitOptionPanel ========
    {
      unitOptionPanel = new JPanel();
      unitOptionPanel.setLayout(new GridBagLayout());
      ((GridBagLayout)unitOptionPanel.getLayout()).columnWidths = new int[] {0, 0, 0, 7};

      //---- companyCheck ----
      companyCheck = new JCheckBox();
      // The company box shares the listener that only recomputes the filter variables in
      // updateUnitFilter.
      companyCheck.addActionListener(new LowerUnitCheckActionListener());
      // Selected by default, so the first query includes the company unit kind (mask bit 1, unit
      // type "WH").
      companyCheck.setSelected(true);
      unitOptionPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
      companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
      //---- lowerUnitCheck ----
      lowerUnitCheck = new JCheckBox();
      lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
      unitOptionPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
      lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
      //---- monitoredWarehCheck ----
      monitoredWarehCheck = new JCheckBox();
      // Monitored warehouses add mask bit 4 and unit type "MW".
      monitoredWarehCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
      unitOptionPanel.add(monitoredWarehCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
      monitoredWarehCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

      //---- fiscalWarehouseCheck ----
      fiscalWarehouseCheck = new JCheckBox();
      fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
      fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
      unitOptionPanel.add(fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));
    }
    filterModePanel.add(unitOptionPanel, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //======== pendingButton ========
    {
      pendingButton = new JButton();
      // Binding the action gives the button its icon and tooltip. Text is cleared afterwards, so
      // only the icon shows; clearing it before setAction would be undone.
      pendingButton.setAction(pendingAction);
      pendingButton.setText("");
    }
    mainToolBar.add(pendingButton);

    //======== rowCountPanel ========
    {
      rowCountPanel = new JPanel();
      // The row count sits at the bottom of the pending panel and is refreshed by showInletStatus
      // after each pending reload.
      this.inletPanel.add(rowCountPanel, BorderLayout.SOUTH);
      FlowLayout flowLayout2 = new FlowLayout();
      flowLayout2.setAlignment(FlowLayout.RIGHT);
      rowCountPanel.setLayout(flowLayout2);

      //---- rowCountCaptionLabel ----
      rowCountCaptionLabel = new JLabel();
      rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
      rowCountPanel.add(rowCountCaptionLabel);

      //---- rowCountLabel ----
      rowCountLabel = new JLabel();
      rowCountLabel.setText("0");
      rowCountPanel.add(rowCountLabel);
    }

    //======== pendingScrollPane ========
    {
      pendingScrollPane = new TableScrollPane();
      // Added without a constraint, so the pending table fills the center of the pending panel's
      // BorderLayout.
      this.inletPanel.add(pendingScrollPane);

      //---- pendingTable ----
      pendingTable = new JdbTable();
      pendingTable.setName("pendingTable");
      // Pending rows are only viewed; a double-click opens their document instead of editing.
      pendingTable.setEditable(false);
      pendingTable.setDataSet(pendingSet);
      pendingTable.addMouseListener(new PendingTableMouseListener());
      // The pending pane is 5 rows wide and 17 rows tall, measured in pending table row heights.
      pendingScrollPane.setPreferredSize(new Dimension(pendingTable.getRowHeight() * 5, pendingTable.getRowHeight() * 17));
      pendingScrollPane.setViewportView(pendingTable);
    }

    // The frame is read-only, matching checkPrivileges, so the new, delete, save and cancel
    // buttons are hidden.
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component placed directly after the refresh button.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);

    spreadPanel = new JPanel();
    spreadPanel.setLayout(new BorderLayout());
    // weighty 1.0 lets this last grid row absorb spare vertical space and keeps the filter
    // controls at the top.
    filterModePanel.add(spreadPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    // The spread data set is empty here. Its value columns, expanded spec keys and key columns are
    // set in prepared and applyGroupView.
    spreadDataSet = new TdDataSet();

    //---- spreadedCheck ----
    spreadedCheck = new JCheckBox();
    // Toggling spread first recomputes the pending availability, then switches the table between
    // dataSet and spreadDataSet.
    spreadedCheck.addActionListener(new SpreadedCheckActionListener());
    spreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    spreadedCheck.setSelected(false);
    mainToolBar.add(spreadedCheck);

    //---- summaryCheck ----
    summaryCheck  = new JCheckBox();
    summaryCheck.addActionListener(new SummaryCheckActionListener());
    summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));
    // Starts unselected to match the hidden footer below. The listener flips the footer rather
    // than reading the box, so both must start in step.
    summaryCheck.setSelected(false);
    mainToolBar.add(summaryCheck);

    listFooterPanel.setVisible(false);
    listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    // Footer grid of 13 columns: label and field pairs sit in columns 1-2, 4-5, 7-8 and 10-11,
    // separated by 5-pixel spacers, on rows 0, 2 and 4.
    listFooterPanel.setLayout(new GridBagLayout());
    ((GridBagLayout)listFooterPanel.getLayout()).rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    ((GridBagLayout)listFooterPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};

    //---- totalStkOnHandLabel ----
    totalStkOnHandLabel = new JLabel();
    totalStkOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.STK_ON_HAND")));
    listFooterPanel.add(totalStkOnHandLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalStkOnHandField ----
    totalStkOnHandField = new JdbTextField();
    totalStkOnHandField.setEditable(false);
    totalStkOnHandField.setColumns(6);
    // Footer fields bind to the aggregate columns of dataSet, not of the spread set, so they show
    // the same totals in both views.
    totalStkOnHandField.setDataSet(dataSet);
    totalStkOnHandField.setColumnName("TTL_STK_ON_HAND");
    listFooterPanel.add(totalStkOnHandField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyExpdLabel ----
    totalQtyExpdLabel = new JLabel();
    totalQtyExpdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_EXPD")));
    listFooterPanel.add(totalQtyExpdLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyExpdField ----
    totalQtyExpdField = new JdbTextField();
    totalQtyExpdField.setEditable(false);
    totalQtyExpdField.setColumns(6);
    totalQtyExpdField.setDataSet(dataSet);
    totalQtyExpdField.setColumnName("TTL_QTY_EXPD");
    listFooterPanel.add(totalQtyExpdField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyInTranLabel ----
    totalQtyInTranLabel = new JLabel();
    totalQtyInTranLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_IN_TRAN")));
    listFooterPanel.add(totalQtyInTranLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyInTranField ----
    totalQtyInTranField = new JdbTextField();
    totalQtyInTranField.setEditable(false);
    totalQtyInTranField.setColumns(6);
    totalQtyInTranField.setDataSet(dataSet);
    totalQtyInTranField.setColumnName("TTL_QTY_IN_TRAN");
    listFooterPanel.add(totalQtyInTranField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyBkdLabel ----
    totalQtyBkdLabel = new JLabel();
    totalQtyBkdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_BKD")));
    listFooterPanel.add(totalQtyBkdLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyBkdField ----
    totalQtyBkdField = new JdbTextField();
    totalQtyBkdField.setEditable(false);
    totalQtyBkdField.setColumns(6);
    totalQtyBkdField.setDataSet(dataSet);
    totalQtyBkdField.setColumnName("TTL_QTY_BKD");
    listFooterPanel.add(totalQtyBkdField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyCmtdLabel ----
    totalQtyCmtdLabel = new JLabel();
    totalQtyCmtdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_CMTD")));
    listFooterPanel.add(totalQtyCmtdLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyCmtdField ----
    totalQtyCmtdField = new JdbTextField();
    totalQtyCmtdField.setEditable(false);
    totalQtyCmtdField.setColumns(6);
    totalQtyCmtdField.setDataSet(dataSet);
    totalQtyCmtdField.setColumnName("TTL_QTY_CMTD");
    listFooterPanel.add(totalQtyCmtdField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyHldnLabel ----
    totalQtyHldnLabel = new JLabel();
    totalQtyHldnLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_HLDN")));
    listFooterPanel.add(totalQtyHldnLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyHldnField ----
    totalQtyHldnField = new JdbTextField();
    totalQtyHldnField.setEditable(false);
    totalQtyHldnField.setColumns(6);
    totalQtyHldnField.setDataSet(dataSet);
    totalQtyHldnField.setColumnName("TTL_QTY_HLDN");
    listFooterPanel.add(totalQtyHldnField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));


    //---- qtyAcblLabel ----
    qtyAcblLabel = new JLabel();
    // The available-quantity total fills the third slot of the second footer row.
    qtyAcblLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")));
    listFooterPanel.add(qtyAcblLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    //--- qtyAcblField ----
    qtyAcblField = new JdbTextField();
    qtyAcblField.setEditable(false);
    qtyAcblField.setColumns(6);
    qtyAcblField.setDataSet(dataSet);
    qtyAcblField.setColumnName("TTL_QTY_ACBL");
    listFooterPanel.add(qtyAcblField, new GridBagConstraints(8, 2, 1, 1, 0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyAstLabel ----
    totalQtyAstLabel = new JLabel();
    totalQtyAstLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_AST")));
    listFooterPanel.add(totalQtyAstLabel, new GridBagConstraints(10, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    //--- totalQtyAstField ----
    totalQtyAstField = new JdbTextField();
    totalQtyAstField.setEditable(false);
    totalQtyAstField.setColumns(6);
    totalQtyAstField.setDataSet(dataSet);
    totalQtyAstField.setColumnName("TTL_QTY_AST");
    listFooterPanel.add(totalQtyAstField, new GridBagConstraints(11, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyBxdLabel ----
    totalQtyBxdLabel = new JLabel();
    totalQtyBxdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_BXD")));
    listFooterPanel.add(totalQtyBxdLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyBxdField ----
    totalQtyBxdField = new JdbTextField();
    totalQtyBxdField.setEditable(false);
    totalQtyBxdField.setColumns(6);
    totalQtyBxdField.setDataSet(dataSet);
    totalQtyBxdField.setColumnName("TTL_QTY_BXD");
    listFooterPanel.add(totalQtyBxdField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyPckdLabel ----
    totalQtyPckdLabel = new JLabel();
    totalQtyPckdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_PCKD")));
    listFooterPanel.add(totalQtyPckdLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    //---- totalQtyPckdField ----
    totalQtyPckdField = new JdbTextField();
    totalQtyPckdField.setEditable(false);
    totalQtyPckdField.setColumns(6);
    totalQtyPckdField.setDataSet(dataSet);
    totalQtyPckdField.setColumnName("TTL_QTY_PCKD");
    listFooterPanel.add(totalQtyPckdField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    //---- totalValOnHandLabel ----
    totalValOnHandLabel = new JLabel();
    // The value total is the last footer entry, at row 4, columns 7-8.
    totalValOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.VAL_ON_HAND")));
    listFooterPanel.add(totalValOnHandLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    //---- totalValOnHandField ----
    totalValOnHandField = new JdbTextField();
    totalValOnHandField.setEditable(false);
    totalValOnHandField.setColumns(6);
    totalValOnHandField.setDataSet(dataSet);
    totalValOnHandField.setColumnName("TTL_VAL_ON_HAND");
    listFooterPanel.add(totalValOnHandField, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * Toggles the pending panel. It is enabled only by updatePendingEnabled.
   */
  private PendingAction pendingAction = new PendingAction();
  /**
   * Reads pending rows for the current main row; pendingProvider wraps it.
   */
  private PendingBean pendingBean = new PendingBean();
  /**
   * Uses the inherited worker, so pending reloads run through the same worker whose cleaner
   * listInlet sets.
   */
  private RecordSetProvider pendingProvider = new RecordSetProvider(pendingBean, worker);

  /**
   * Only the view permission is checked against WAREHOUSE_STOCK_VIEW; insert, modify and delete
   * are always off.
   */
  protected void checkPrivileges() throws Exception{
    VariantHolder messageHolder = new VariantHolder();
    this.canView= SysUserPaHelper.validate(null, "WAREHOUSE_STOCK_VIEW", Global.UNKNOWN_ID, messageHolder);
    this.canInsert=false;
    this.canModify=false;
    this.canDelete=false;
  }

  /**
   * Gathers everything prepared needs. The array positions are a contract with prepared: 0 colors,
   * 1 specs, 2 and 3 the warehouse and product group-by codes, 4 seasons, 5 document types, 6
   * stock types, 7 to 9 spec values, captions and default, 10 editions, 11 brands, 12 product
   * categories.
   */
  protected Object prepareData() throws Exception{
    // Sets the remote interface type used by the frame.
    entityClass = Stock.class;
    //prepare data
    Object[] result = new Object[13];
    result[0] = ColorHelper.getRecordSet();
    result[1] = SpecHelper.getRecordSet();
    result[2]=SysCodeHelper.getRecordSet("WAREH_GRP_BY");
    result[3]=SysCodeHelper.getRecordSet("PROD_GRP_BY");
    result[4] = SysCodeHelper.getRecordSet("SEASON");
    result[5]=SysCodeHelper.getRecordSet("DOC_TYPE");
    result[6]=SysCodeHelper.getRecordSet("STK_TYPE");
 
    result[7] = SpecHelper.getSpecValues();
    result[8] = SpecHelper.getSpecCaptions();
    result[9] = SpecHelper.getDefaultSpecNumber();

    result[10] = SysCodeHelper.getRecordSet("EDITION");
    result[11] = BrandHelper.getRecordSet();
    result[12] = ProductCategoryHelper.getRecordSet();
    // The two system parameters are kept in fields and parsed in prepared, not returned in the
    // array.
    stockQueryFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");
    uiSettings=SysParameterHelper.getValue("UI_WAREHOUSE_STOCK");
    return result;
  }

  /**
   * Raw "KEY=value;KEY=value" text. Only the value of the PROD_CLS entry is used, as
   * productClassKey.
   */
  private String  stockQueryFields;
  /**
   * A "+"-separated list of extra product-class columns, for example "PRODUCT.X+PROD_CAT_ID@5". It
   * controls extra columns in prepared and their visibility in applyGroupView.
   */
  private String productClassKey;
  /**
   * Raw "KEY=value;..." text that presets the option check boxes in prepared.
   */
  private String uiSettings;
  /**
   * Receives prepareData's array and wires the UI from it. The order of steps matters: the lookups
   * load first, the combo models are built, the check boxes are preset, then the spread set is
   * configured. The view and unit filter are then applied, and the default groupings are selected
   * last.
   */
  protected void prepared(Object data) throws Exception{
    Object[] array=(Object[])data;
    DataSetHelper.loadFromRecordSet(colorSet, (RecordSet)array[0]);
    DataSetHelper.loadFromRecordSet(specSet, (RecordSet)array[1]);
    DataSetHelper.loadFromRecordSet(seasonCodes, (RecordSet)array[4]);
    DataSetHelper.loadFromRecordSet(docTypeSet, (RecordSet)array[5]);
    DataSetHelper.loadFromRecordSet(stkTypeSet, (RecordSet)array[6]);

    DataSetHelper.loadFromRecordSet(editionSet, (RecordSet)array[10]);
    DataSetHelper.loadFromRecordSet(prodCatSet, (RecordSet)array[12]);
    // The combo lists start with a blank entry, so a record's combo index is its record index plus
    // one. For example, codes [WAREH_OWNER, WAREHOUSE] give ["", WAREH_OWNER, WAREHOUSE], and
    // WAREHOUSE at i=1 gives index 2. If WAREHOUSE is absent, the default stays 0, the blank
    // entry.
    Vector<CodeValue> allWarehGrpBy = new Vector<CodeValue>();
    int defWarehIndex = 0;
    allWarehGrpBy.add(new CodeValue("", ""));
    for (int i = 0; i < ((RecordSet) array[2]).recordCount(); i++) {
    	if(((RecordSet) array[2]).getRecord(i).getField("CODE").getString().equals("WAREHOUSE")){
    		defWarehIndex=i+1;
    	}
      allWarehGrpBy.add(new CodeValue( ((RecordSet) array[2]).getRecord(i).getField("CODE").getString(),
                                          ( ((RecordSet) array[2]).getRecord(i).getField("DESCRIPTION").getString())));
    }
    // The new model selects its first element, the blank entry with code "". Every group-code read
    // below therefore sees "" until the default indices are set at the end.
    warehGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(allWarehGrpBy));
    Vector<CodeValue> allProdGrpBy = new Vector<CodeValue>();
    int defProdIndex = 0;
    allProdGrpBy.add(new CodeValue("", ""));
    // Same scheme for product grouping; the default is the PRODUCT code if present.
    for (int i = 0; i < ((RecordSet) array[3]).recordCount(); i++) {
    	if(((RecordSet) array[3]).getRecord(i).getField("CODE").getString().equals("PRODUCT")){
    		defProdIndex=i+1;
    	}
      allProdGrpBy.add(new CodeValue( ((RecordSet) array[3]).getRecord(i).getField("CODE").getString(),
                                          ( ((RecordSet) array[3]).getRecord(i).getField("DESCRIPTION").getString())));
    }
    productGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(allProdGrpBy));
    // Enabled only now that the lookups are loaded, so pending reads can go through the provider.
    pendingProvider.setEnabled(true);
    // Each ";"-separated entry is split on "=". Only entries with at least two parts count, and a
    // case-insensitive PROD_CLS key sets productClassKey; if the key repeats, the last one wins.
    // Text after a second "=" in an entry is dropped.
    if(stockQueryFields!=null && stockQueryFields.length()>0){
		String[] fieldGroups=stockQueryFields.split(";");
		for (String fieldGroup : fieldGroups) {
			String[] groupAtts=fieldGroup.split("=");
			if(groupAtts.length>=2){
				if(groupAtts[0].equalsIgnoreCase("PROD_CLS")) productClassKey=groupAtts[1];
			}
		}
    }

    
    // Base product attribute columns, ";"-separated. The extender may add more, and the whole list
    // becomes part of the PROD_CLS_CODE spread key in applyGroupView.
    productColumnList.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;YEAR_VAL;SEASON;SEASON_DESC;UNIT_PRICE");
    if(productClassKey!=null && productClassKey.length()>0){
		// Adds the configured product-class columns to dataSet and productColumnList. The filter
		// panel configuration is then loaded from the class hierarchy. For this class the key is
		// the class name with '.' replaced by '/', then "#" and the panel name. The search moves
		// to the superclass until a definition loads, and stops at SingleDataSetFrame or null.
		DocProductClassColumnsExtender.extend(productClassKey, dataSet,productColumnList,"PROD_CAT_NAME");
		Class<?> clazz=this.getClass();
		while(clazz!=SingleDataSetFrame.class && clazz!=null){
			dataSetFilterPanel.loadConfig(dataSet, clazz.getName().replace('.', '/')+"#"+dataSetFilterPanel.getName());
			if(dataSetFilterPanel.getDefinition()!=null)break;
			clazz=clazz.getSuperclass();
		}
    }

    // Each "KEY=value" entry presets one check box through doClick, which toggles it and runs its
    // listener just as a user click would. A true value always clicks; a false value clicks only a
    // box that is selected. Unknown keys and non-button components are skipped.
    if(uiSettings!=null && uiSettings.length()>0){
		HashMap<String,JComponent> uiCheckers=new HashMap<String, JComponent>();
		uiCheckers.put("SPREADED", spreadedCheck);
		uiCheckers.put("SUMMARY",summaryCheck);
		uiCheckers.put("CUR_UNIT",companyCheck);
		uiCheckers.put("LOWER_UNIT",lowerUnitCheck);
		uiCheckers.put("WH_MONITOR",monitoredWarehCheck);
		uiCheckers.put("WH_FISCAL",fiscalWarehouseCheck);
		String[] settings=uiSettings.split(";");
		for (String setting : settings) {
			String[] settingAtts=setting.split("=");
			if(settingAtts.length>=2){
				String key=settingAtts[0];
				Boolean value=settingAtts[1]!=null?BoolStr.getBoolean(settingAtts[1]):null;
				JComponent checker=uiCheckers.get(key);
				if(checker!=null && value!=null && checker instanceof AbstractButton){
					AbstractButton btn=(AbstractButton)checker;
					// These listeners run before the spread set is configured below.
					// applyGroupView later in this method re-applies the spread mode and pending
					// state from the boxes.
					if(value || (!value && btn.isSelected())){
						btn.doClick();
					}
				}
			}
		}
    }

    // Brands are loaded after the presets, just before the table header setup.
    DataSetHelper.loadFromRecordSet(brandSet, (RecordSet)array[11]);
    // The multi-line header groups columns by the SPEC_GRP_ID value, using the SpecHelper
    // settings.
    listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Ten stock quantities are pivoted; UNIT_PRICE and VAL_ON_HAND are not among them. The same
    // ten names are given as enabled value columns.
    spreadDataSet.setValueColumns(new String[] {"STK_ON_HAND=#S",
                                          "QTY_EXPD=#S",
                                          "QTY_IN_TRAN=#S",
                                          "QTY_BKD=#S",
                                          "QTY_CMTD=#S",
                                          "QTY_HLDN=#S",
    																			"QTY_ACBL=#S",
                                          "QTY_AST=#S",
                                          "QTY_BXD=#S", "QTY_PCKD=#S"});
	spreadDataSet.setEnabledValueColumns(new String[] {"STK_ON_HAND",
  																				 "QTY_EXPD",
  																				 "QTY_IN_TRAN",
  																				 "QTY_BKD",
                                          "QTY_CMTD",
                                          "QTY_HLDN",
  																				 "QTY_ACBL",
                                          "QTY_AST",
                                          "QTY_BXD",
                                          "QTY_PCKD"});
    // The spread expands rows on SPEC_NUM, using the spec values, captions and default number
    // fetched at positions 7, 8 and 9.
    spreadDataSet.setExpandedKeyValues((ArrayList) array[7]);
    spreadDataSet.setExpandedKeyCaptions((HashMap) array[8]);
    spreadDataSet.setExpandedKeyName("SPEC_NUM");
    spreadDataSet.setDefaultExpandedKeyValue((Variant) array[9]);

    // Both filter variables carry the view privilege code, the same one checked in checkPrivileges
    // and passed to the warehouse picker.
    dataSetFilterPanel.getVariables().put("PRIV_VENDEE","WAREHOUSE_STOCK_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_WAREH","WAREHOUSE_STOCK_VIEW");

    // Both run once with the blank groupings still selected. The two index changes after them fire
    // the item listeners, so applyGroupView runs again with the real defaults.
    applyGroupView();
    updateUnitFilter();

    warehGroupCombo.setSelectedIndex(defWarehIndex);
    productGroupCombo.setSelectedIndex(defProdIndex);
  }

  /**
   * Queries the stock list. At least one unit kind is always sent: if all four boxes are clear,
   * the company box is selected. setSelected fires no action event, but updateUnitFilter already
   * treats an empty selection as "WH", so the filter variables still match.
   */
  protected Object listEntity(Object context) throws Exception{
    if(!companyCheck.isSelected() && !lowerUnitCheck.isSelected() && !monitoredWarehCheck.isSelected() && !fiscalWarehouseCheck.isSelected())
      companyCheck.setSelected(true);
    // bit mask of the selected unit kinds
    int unitTypeMask = 0;
    // Each box sets one bit. For example, company and fiscal warehouse give 1|8 = 9, and all four
    // give 15.
    if(companyCheck.isSelected()) unitTypeMask |= 1;
    if(lowerUnitCheck.isSelected()) unitTypeMask |= 2;
    if(monitoredWarehCheck.isSelected()) unitTypeMask |= 4;
    if(fiscalWarehouseCheck.isSelected()) unitTypeMask |= 8;
    // A blank combo entry sends "" as its group code.
    String grpByWarehCode=((CodeValue)warehGroupCombo.getSelectedItem()).code.toString();
    String grpByProdCode=((CodeValue)productGroupCombo.getSelectedItem()).code.toString();
    HashMap<String,String> groupBy = new HashMap<String, String>();
    groupBy.put("WAREHOUSE", grpByWarehCode);
    groupBy.put("PRODUCT", grpByProdCode);
    VariantHolder result=new VariantHolder();
    result.value=new TransientRecordSet();
    VariantHolder message=new VariantHolder();
    // A false return from the remote list becomes a RemoteException carrying the service message.
    // On success the filled TransientRecordSet is returned.
    if(!(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Stock.class)
       .list(unitTypeMask,groupBy,context,result,message))
      throw new RemoteException((String)message.value);
    return result.value;
  }

  /**
   * Returns true at once when the pending panel is hidden. Otherwise it installs a one-time
   * cleaner that removes itself and updates the row count after the worker finishes, then
   * refreshes pendingSet through PendingBean, and returns false.
   */
  protected boolean listInlet() {
    if (!inletPanel.isVisible()) return true;
    worker.setCleaner(new WireWorker.Cleaner() {
      public void clean() {
        worker.setCleaner(null);
        showInletStatus();
      }
    });
    pendingSet.refresh();
    return false;
  }

  /**
   * Empties the pending rows; the row count label is not updated here.
   */
  protected void clearInlet() {
    pendingSet.empty();
  }

  /**
   * Shows the pending row count, written as a decimal string.
   */
  protected void showInletStatus() {
    rowCountLabel.setText(""+pendingSet.getRowCount());
  }

  /**
   * Rebuilds the list for the current pair of group codes. It detaches the table and spread set,
   * clears dataSet, sets column visibility to 1 or 0 per grouping, and adds visibility for the
   * configured extra columns. It then reloads the sort items, defines the spread keys, and
   * re-applies spread mode and pending availability. Runs on every combo change and from prepared.
   */
  private void applyGroupView(){
    // The table and spread set are detached before dataSet is emptied and its columns changed, and
    // reattached at the end by setSpreadMode.
    listTable.setDataSet(null);
    spreadDataSet.setDataSet(null);
    dataSet.empty();
    // The emptied list is not treated as a pending change.
    setModified(false);
    String grpByWarehCode=((CodeValue)warehGroupCombo.getSelectedItem()).code.toString();
    String grpByProdCode=((CodeValue)productGroupCombo.getSelectedItem()).code.toString();
    // Warehouse grouping: WAREHOUSE shows the warehouse number and name, WAREH_OWNER the unit code
    // and name, FISCAL_UNIT the fiscal unit code and name. Any other code, including the blank "",
    // sets all six to 0.
    if (grpByWarehCode.equals("WAREHOUSE")) {
      dataSet.getColumn("WAREH_NUM").setVisible(1);
      dataSet.getColumn("WAREH_NAME").setVisible(1);
      dataSet.getColumn("UNIT_CODE").setVisible(0);
      dataSet.getColumn("UNIT_NAME").setVisible(0);
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
      } else if (grpByWarehCode.equals("WAREH_OWNER")) {
      dataSet.getColumn("UNIT_CODE").setVisible(1);
      dataSet.getColumn("UNIT_NAME").setVisible(1);
      dataSet.getColumn("WAREH_NUM").setVisible(0);
      dataSet.getColumn("WAREH_NAME").setVisible(0);
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
      } else if (grpByWarehCode.equals("FISCAL_UNIT")) {
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
        dataSet.getColumn("UNIT_CODE").setVisible(0);
        dataSet.getColumn("UNIT_NAME").setVisible(0);
        dataSet.getColumn("WAREH_NUM").setVisible(0);
        dataSet.getColumn("WAREH_NAME").setVisible(0);
    } else {
        dataSet.getColumn("UNIT_CODE").setVisible(0);
        dataSet.getColumn("UNIT_NAME").setVisible(0);
        dataSet.getColumn("WAREH_NUM").setVisible(0);
        dataSet.getColumn("WAREH_NAME").setVisible(0);
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
    }
    // PRODUCT is the finest grouping: product, color, spec, edition, brand, class, category and
    // price columns all get 1.
    if (grpByProdCode.equals("PRODUCT")) {
    	dataSet.getColumn("PROD_CODE").setVisible(1);
    	dataSet.getColumn("PROD_NAME").setVisible(1);
        dataSet.getColumn("COLOR_CODE").setVisible(1);
        dataSet.getColumn("COLOR_NAME").setVisible(1);
        dataSet.getColumn("SPEC_NUM").setVisible(1);
        dataSet.getColumn("SPEC_NAME").setVisible(1);
        dataSet.getColumn("EDITION_DESC").setVisible(1);

        dataSet.getColumn("BRAND_NAME").setVisible(1);

        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(1);

        dataSet.getColumn("UNIT_PRICE").setVisible(1);
    } else if (grpByProdCode.equals("PROD_CLS")) {
        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_NAME").setVisible(1);
        dataSet.getColumn("EDITION_DESC").setVisible(1);

        dataSet.getColumn("BRAND_NAME").setVisible(1);

        dataSet.getColumn("UNIT_PRICE").setVisible(1);
        
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("SPEC_NUM").setVisible(0);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
      } else if (grpByProdCode.equals("PROD_CAT")) {
          dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
          dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
          dataSet.getColumn("PROD_CODE").setVisible(0);
          dataSet.getColumn("PROD_NAME").setVisible(0);
          dataSet.getColumn("BRAND_NAME").setVisible(0);
          dataSet.getColumn("UNIT_PRICE").setVisible(0);

          dataSet.getColumn("COLOR_CODE").setVisible(0);
          dataSet.getColumn("COLOR_NAME").setVisible(0);
          dataSet.getColumn("SPEC_NUM").setVisible(0);
          dataSet.getColumn("SPEC_NAME").setVisible(0);
          dataSet.getColumn("EDITION_DESC").setVisible(0);
        } else if (grpByProdCode.equals("PROD_COLOR")) {
            dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            dataSet.getColumn("COLOR_CODE").setVisible(1);
            dataSet.getColumn("PROD_NAME").setVisible(1);
            dataSet.getColumn("COLOR_NAME").setVisible(1);
            dataSet.getColumn("EDITION_DESC").setVisible(0);

            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            dataSet.getColumn("BRAND_NAME").setVisible(1);
            dataSet.getColumn("UNIT_PRICE").setVisible(1);
  
            dataSet.getColumn("SPEC_NUM").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
        } else if (grpByProdCode.equals("PROD_SPEC")) {
            dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            dataSet.getColumn("PROD_NAME").setVisible(1);
            dataSet.getColumn("SPEC_NUM").setVisible(1);
            dataSet.getColumn("SPEC_NAME").setVisible(1);
            dataSet.getColumn("EDITION_DESC").setVisible(0);

            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            dataSet.getColumn("BRAND_NAME").setVisible(1);
            dataSet.getColumn("UNIT_PRICE").setVisible(1);
  
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
        } else if (grpByProdCode.equals("BRAND")) {
            dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
            dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_NAME").setVisible(0);
            dataSet.getColumn("BRAND_NAME").setVisible(1);
  
            dataSet.getColumn("UNIT_PRICE").setVisible(0);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
            dataSet.getColumn("SPEC_NUM").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
            dataSet.getColumn("EDITION_DESC").setVisible(0);
      } else {
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("PROD_NAME").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("UNIT_PRICE").setVisible(0);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("SPEC_NUM").setVisible(0);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(0);
    }
    // The visibility of each extra class column depends on the grouping. PRODUCT gives 1.
    // PROD_CLS, PROD_SPEC and PROD_COLOR give 1 unless the entry starts with "PRODUCT."; any other
    // grouping gives 0. The column name is the text after the first '.', or the whole entry if
    // there is none.
    if(productClassKey!=null && productClassKey.length()>0){
		String[] categoryGroups=productClassKey.split("\\+");
      	for (String groupKey : categoryGroups) {
      		int visible=0;
    		visible=grpByProdCode.equals("PRODUCT")?1:
    				grpByProdCode.equals("PROD_CLS")||grpByProdCode.equals("PROD_SPEC")||grpByProdCode.equals("PROD_COLOR")?
    						(groupKey.startsWith("PRODUCT.")?0:1):0;
    		int idx=groupKey.indexOf(".");
    		String key=idx<0?groupKey:groupKey.substring(idx+1);
      		// Category entries look like "PROD_CAT_ID@12{...}". The id is read between '@' and
      		// '{', or up to the end if there is no "{...}" pair, and becomes PROD_CAT_ID_12. It
      		// also gets 1 when the grouping code is exactly "PROD_CAT@12". A non-numeric id makes
      		// Integer.parseInt throw NumberFormatException.
      		if(groupKey.startsWith("PROD_CAT_ID@")){
      			int end=groupKey.contains("{")&&groupKey.contains("}")?groupKey.indexOf("{"):groupKey.length();
      			int catId=Integer.parseInt(groupKey.substring(groupKey.indexOf("@")+1,end));
      			groupKey="PROD_CAT_ID_"+catId;
      			visible=(visible!=0)||grpByProdCode.equals("PROD_CAT@"+catId)?1:0;
      			key="PROD_CAT_ID_"+catId;
      		}
			// When the named column exists, a pick-list column is used instead if its single
			// destination column equals groupKey, the whole entry or the rewritten PROD_CAT_ID_n;
			// the last match wins. Missing columns are skipped.
			Column column=dataSet.hasColumn(key);
			if(column!=null){
				for (int i = 0; i < dataSet.getColumnCount(); i++) {
					Column col=dataSet.getColumn(i);
					if(col.getPickList()!=null && col.getPickList().getDestinationColumns().length==1 && col.getPickList().getDestinationColumns()[0].equals(groupKey)){
						column=col;
					}
				}
				column.setVisible(visible!=0?1:0);
			}
		}
    }
    // Sort choices are rebuilt from dataSet after the visibility changes, minus the omitted items.
    sortItems.clear();
    SortItemsHelper.load(sortItems, dataSet, omitSortItems);
    this.sortListPanel.setItems(sortItems);
    // Spread keys are defined only for PRODUCT grouping. Their first key follows the warehouse
    // grouping: warehouse number, unit code, or none. productColumnList is attached to the
    // PROD_CLS_CODE key. Spread is unavailable for every other product grouping.
    if (grpByProdCode.equals("PRODUCT")) {
      if (grpByWarehCode.equals("WAREHOUSE"))
          spreadDataSet.setKeyColumns(new String[] {"WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
    															"PROD_CLS_CODE:*="+productColumnList.toString(),
    														  "COLOR_CODE=COLOR_ID;COLOR_NAME",
    															"EDITION=EDITION_DESC",
    															"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
      else if (grpByWarehCode.equals("WAREH_OWNER"))
          spreadDataSet.setKeyColumns(new String[] {"UNIT_CODE=UNIT_NAME",
        			  												  "PROD_CLS_CODE:*="+productColumnList.toString(),
          														"COLOR_CODE=COLOR_ID;COLOR_NAME",
          														"EDITION=EDITION_DESC",
          														"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
      else
          spreadDataSet.setKeyColumns(new String[] {"PROD_CLS_CODE:*="+productColumnList.toString(),
    																	"COLOR_CODE=COLOR_ID;COLOR_NAME",
    																	"EDITION=EDITION_DESC",
    																	"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
      spreadedCheck.setEnabled(true);
    } else {
      spreadedCheck.setEnabled(false);
    }
    // A disabled box can stay selected, so spread mode needs both enabled and selected.
    setSpreadMode(spreadedCheck.isEnabled() && spreadedCheck.isSelected());
    updatePendingEnabled();
    // After rebinding, the table's data set is moved to its own current row again.
    listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
  }


  /**
   * Binds the list table to spreadDataSet (wrapping dataSet) in spread mode, otherwise to dataSet
   * itself. The inherited tdDataSet field is set only while spread mode is on, then the status is
   * refreshed.
   */
  private void setSpreadMode(boolean mode) {
    if (mode) {
      spreadDataSet.setDataSet(dataSet);
      super.tdDataSet = spreadDataSet;
      listTable.setDataSet(spreadDataSet);
    } else {
      super.tdDataSet = null;
      listTable.setDataSet(dataSet);
    }
    listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    showStatus();
  }

  /**
   * PendingBean reads WAREH_ID and PROD_ID from the current main row, so pending is offered only
   * for WAREHOUSE plus PRODUCT grouping without spread. In every other case the action is disabled
   * and the pending panel hidden.
   */
  private void updatePendingEnabled() {
    String grpByWarehCode = ( (CodeValue) warehGroupCombo.getSelectedItem()).code.
        toString();
    String grpByProdCode = ( (CodeValue) productGroupCombo.getSelectedItem()).code.
        toString();
    if (grpByWarehCode.equals("WAREHOUSE") &&
        grpByProdCode.equals("PRODUCT") &&
        !spreadedCheck.isSelected()) {
      pendingAction.setEnabled(true);
    } else {
      pendingAction.setEnabled(false);
      inletPanel.setVisible(false);
    }
  }

  /**
   * Builds the ";"-joined unit type list from the company (WH), monitored (MW) and fiscal (SW)
   * boxes, defaulting to "WH". For example, company and fiscal give "WH;SW". With lower units, the
   * LOWER schema is used in mode L, the list is selectable, "VE;" is prepended for visibility, and
   * UNIT_TYPE is cleared. Otherwise the NORMAL schema is used in mode O, the list goes into
   * UNIT_TYPE, and the other two variables are cleared.
   */
  private void updateUnitFilter() {
    String varUnitType="";
    if(companyCheck.isSelected()){
    	if(varUnitType.length()>0) varUnitType+=';';
    	varUnitType+="WH";
    }
    if(monitoredWarehCheck.isSelected()){
    	if(varUnitType.length()>0) varUnitType+=';';
    	varUnitType+="MW";
    }
    if(this.fiscalWarehouseCheck.isSelected()){
    	if(varUnitType.length()>0) varUnitType+=';';
    	varUnitType+="SW";
    }
    if(varUnitType.length()==0) varUnitType="WH";
    // The lower-unit box adds no code of its own; it only switches schema and mode.
    if (lowerUnitCheck.isSelected()) {
      dataSetFilterPanel.setSchema("LOWER");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("MODE", "L");
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
                                            "VE".concat(";").concat(varUnitType));
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", varUnitType);
    } else {
      dataSetFilterPanel.setSchema("NORMAL");
      dataSetFilterPanel.getVariables().put("MODE", "O");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", varUnitType);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
    }
  }

  /**
   * Attaches picker dialogs to the WAREH_NUM, PROD_CODE and BRAND_NAME conditions, then reloads
   * the sort items. A pick with several records yields a String array of the chosen field, one
   * record yields a single String, and a cancelled dialog leaves the values untouched and returns
   * false.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"WAREH_NUM", "PROD_CODE","BRAND_NAME"}, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> values) {
        Object result = null;
        if (item.name.equals("WAREH_NUM")) {
          // Warehouse picker: it starts from the session's OWNER_ID, is limited to unit type "WH"
          // and the view privilege, and returns UNIT_NUM values.
          RecordSet recs;
          if ( (recs = SysOwnerUnitSelectDialog.select(
              WarehouseStockFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "WH", null, true,true,"WAREHOUSE_STOCK_VIEW")) != null) {
            if (recs.recordCount() > 1) {
              result = new String[recs.recordCount()];
              for (int i = 0; i < recs.recordCount(); i++)
                ( (String[]) result)[i] = recs.getRecord(i).getField(
                    "UNIT_NUM").
                    getString();
            }
            else
              result = recs.getRecord(0).getField("UNIT_NUM").getString();
          }
        } 
        else if (item.name.equals("PROD_CODE")) {
            RecordSet recs;
            if ( (recs = ProductSelectDialog.select(
                WarehouseStockFrame.this,
                null, true,false)) != null) {
              if (recs.recordCount() > 1) {
                result = new String[recs.recordCount()];
                for (int i = 0; i < recs.recordCount(); i++)
                  ( (String[]) result)[i] = recs.getRecord(i).getField(
                      "PROD_CODE").
                      getString();
              }
              else
                result = recs.getRecord(0).getField("PROD_CODE").getString();
            }
          } 
        else
        if (item.name.equals("BRAND_NAME")) {
            RecordSet recs;
            // A new BrandFrame is created on each pick just to run its select dialog.
            BrandFrame brandFrame=new BrandFrame();
            if ( (recs = brandFrame.select(
            		WarehouseStockFrame.this,
                null, true,false)) != null) {
              if (recs.recordCount() > 1) {
                result = new String[recs.recordCount()];
                for (int i = 0; i < recs.recordCount(); i++)
                  ( (String[]) result)[i] = recs.getRecord(i).getField(
                      "BRAND_NAME").
                      getString();
              }
              else
                result = recs.getRecord(0).getField("BRAND_NAME").getString();
            }
          } 
        if (result != null)
          values.value = result;
        return result != null;
      }
    });
    // Same reload of the sort choices as in applyGroupView, so the lists stay consistent.
    sortItems.clear();
    SortItemsHelper.load(sortItems, dataSet, omitSortItems);
    this.sortListPanel.setItems(sortItems);
  }

  /**
   * Toolbar action that shows or hides the pending panel. Its name and tooltip are the PENDING
   * caption; the icon is loaded only outside design time.
   */
  private class PendingAction
      extends AbstractAction {
    PendingAction() {
      super(DataModel.getDefault().getCaption("PENDING"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/parameter.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PENDING"));
    }

    public void actionPerformed(ActionEvent e) {
      // The button's selected state follows the panel. The split pane's right side is cleared and
      // set again only when shown, then the frame is packed and the pending rows reloaded;
      // listInlet skips the reload when the panel is hidden.
      inletPanel.setVisible(!inletPanel.isVisible());
      pendingButton.setSelected(inletPanel.isVisible());
      mainPane.setRightComponent(null);
      if (inletPanel.isVisible()) {
        mainPane.setRightComponent(inletPanel);
      }
      pack();
      listInlet();
    }
  }

  private class SpreadedCheckActionListener
      implements ActionListener {

    /**
     * Pending availability is updated first, so it reflects the new spread state before the table
     * is rebound.
     */
    public void actionPerformed(ActionEvent e) {
      updatePendingEnabled();
      setSpreadMode(spreadedCheck.isSelected());
    }
  }

  /**
   * Shared by the company and lower-unit boxes; only the filter variables change, and the list is
   * not reloaded.
   */
  private class LowerUnitCheckActionListener
      implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      updateUnitFilter();
    }
  }

  private class WarehouseGroupComboItemListener
      implements ItemListener {

    /**
     * Any warehouse grouping change rebuilds the view and empties the list.
     */
    public void itemStateChanged(ItemEvent e) {
      applyGroupView();
    }
  }

  private class ProductGroupComboItemListener
      implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
        applyGroupView();
    }
  }

  /**
   * Flips the footer rather than reading summaryCheck, so it relies on both starting out in step.
   */
  private class SummaryCheckActionListener
      implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      listFooterPanel.setVisible(!listFooterPanel.isVisible());
    }
  }

  /**
   * Provider reader for pendingSet. It queries Stock.listPending for the WAREH_ID and PROD_ID of
   * dataSet's current row and turns a false return into a RemoteException with the service
   * message.
   */
  private class PendingBean
      implements RecordSetReader {

    public RecordSet read() throws RemoteException {

      VariantHolder result = new VariantHolder();
      result.value = new TransientRecordSet();

      VariantHolder message = new VariantHolder();
      if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
              .newStub(Stock.class)
          .listPending(
              dataSet.getBigDecimal("WAREH_ID"),
              dataSet.getBigDecimal("PROD_ID"),
              result, message)) {
        throw new RemoteException( (String) message.value);
      }
      return (RecordSet) result.value;
    }
  }

  /**
   * A double-click with at least one pending row opens the document of pendingSet's current row.
   * When DOC_UNIT_ID equals Global.GLOBAL_ID the key is the document number alone; otherwise it is
   * the pair [unit id, number].
   */
  private class PendingTableMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        if(pendingSet.getRowCount()>0){
          String docType=pendingSet.getString("DOC_TYPE");
          BigDecimal docUnitId = pendingSet.getBigDecimal("DOC_UNIT_ID");
  		  	String docNum=pendingSet.getString("DOC_NUM");
  		  	Object docKey = docUnitId.compareTo(Global.GLOBAL_ID)==0 ? (Object)docNum : new Object[]{docUnitId,docNum};
  		  	DocHelper.showByKey(WarehouseStockFrame.this, docType, docKey);
        }

      }
    }
  }

  /**
   * Monitored-warehouse changes only recompute the unit filter variables.
   */
  private class WarehouseMoniteredCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      updateUnitFilter();
    }
  }

  /**
   * Fiscal-warehouse changes only recompute the unit filter variables.
   */
  private class FiscalWarehouseCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      updateUnitFilter();
    }
  }

  /**
   * Shown in the filter panel; the item list is built in prepared from the WAREH_GRP_BY codes,
   * with a leading blank entry.
   */
  private JLabel warehGroupLabel;
  private JComboBox<CodeValue> warehGroupCombo;
  private JLabel productGroupLabel;
  private JComboBox<CodeValue> productGroupCombo;
  private JPanel rowCountPanel;
  private JLabel rowCountCaptionLabel;
  private JLabel rowCountLabel;
  private TableScrollPane pendingScrollPane;
  private JdbTable pendingTable;
  /**
   * Lookup data sets that the pick-list columns read from; each is filled once in prepared.
   */
  private StorageDataSet seasonCodes;
  private StorageDataSet brandSet;
  private StorageDataSet colorSet;
  private StorageDataSet specSet;
  private StorageDataSet docTypeSet;
  private StorageDataSet stkTypeSet;
  /**
   * Pending stock rows for the current main row, reloaded by listInlet through pendingProvider.
   */
  private StorageDataSet pendingSet;
  private StorageDataSet editionSet;
  private StorageDataSet prodCatSet;
  
  private JPanel spreadPanel;
  private JCheckBox spreadedCheck;
  /**
   * Pivot view over dataSet, used as the table's data set only in spread mode.
   */
  private TdDataSet spreadDataSet;
  private JCheckBox summaryCheck;
  
  private JLabel totalStkOnHandLabel;
  private JdbTextField totalStkOnHandField;
  private JLabel totalQtyExpdLabel;
  private JdbTextField totalQtyExpdField;
  private JLabel totalQtyInTranLabel;
  private JdbTextField totalQtyInTranField;
  private JLabel totalQtyBkdLabel;
  private JdbTextField totalQtyBkdField;
  private JLabel totalQtyCmtdLabel;
  private JdbTextField totalQtyCmtdField;
  private JLabel totalQtyHldnLabel;
  private JdbTextField totalQtyHldnField;
  private JLabel totalQtyAstLabel;
  private JdbTextField totalQtyAstField;
  private JLabel totalQtyBxdLabel;
  private JdbTextField totalQtyBxdField;
  private JLabel totalQtyPckdLabel;
  private JdbTextField totalQtyPckdField;
  private JLabel totalValOnHandLabel;
  private JdbTextField totalValOnHandField;
	private JPanel unitOptionPanel;
  /**
   * Product columns joined by ";" for the PROD_CLS_CODE spread key. prepared appends the base list
   * and the extender may append more.
   */
  private StringBuffer productColumnList=new StringBuffer();
  /**
   * Holds the main column definitions in the order passed to dataSet.setColumns.
   */
  private ArrayList<Column> columnList = new ArrayList<Column>();
  private JCheckBox lowerUnitCheck;
  private JButton pendingButton;
  /**
   * Selected at start and forced on by listEntity when no unit kind is selected.
   */
  private JCheckBox companyCheck;
  private JCheckBox monitoredWarehCheck;
}

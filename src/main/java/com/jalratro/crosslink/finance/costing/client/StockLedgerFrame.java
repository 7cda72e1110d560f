/*
 * Shows a read-only stock cost ledger in a list table whose rows come from the remote StockLedger
 * service. initComponents defines a fixed column set, some with pick lists backed by lookup
 * datasets, and a filter panel with two grouping combos. prepareData fetches seven record sets,
 * and prepared loads them into those lookup datasets and combos, defaulting to WAREHOUSE and
 * PRODUCT grouping. Each combo's listener changes which dimension columns are flagged visible,
 * rebuilds the sort list and empties the dataset. listEntity sends both selected group codes with
 * the filter conditions to the server and returns the record set it gets back.
 */
package com.jalratro.crosslink.finance.costing.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.costing.intf.StockLedger;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class StockLedgerFrame extends SingleDataSetFrame {
  // Constructor
  public StockLedgerFrame() {
    // Any failure while building columns or the filter panel is only printed, so pack() still runs
    // and the frame can open partly built.
    try {
      initComponents();
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    pack();
  }

  private void initComponents() throws Exception {
    // The five lookup datasets are created before the columns because the PickListDescriptors
    // below keep references to them; they stay empty until prepared loads them.
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    costGroupDataSet = new StorageDataSet();
    brandDataSet = new StorageDataSet();

    // Each column is bound through a TABLE.COLUMN model string, and later code refers to it by the
    // part after the dot (for example WAREH_NUM), which the listeners and filters depend on.
    Column fscalUnitCodeColumn = new Column();

    fscalUnitCodeColumn.setVisible(0);
    fscalUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

    Column fscalUnitNameColumn = new Column();

    fscalUnitNameColumn.setVisible(0);
    fscalUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

    Column unitCodeColumn = new Column();

    unitCodeColumn.setVisible(0);
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

    Column unitNameColumn = new Column();

    unitNameColumn.setVisible(0);
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

    Column warehIdColumn = new Column();

    warehIdColumn.setVisible(0);
    warehIdColumn.setModel("WAREH.WAREH_ID");

    Column warehNumColumn = new Column();

    warehNumColumn.setVisible(0);
    warehNumColumn.setModel("WAREH.WAREH_NUM");

    Column warehNameColumn = new Column();

    warehNameColumn.setVisible(0);
    warehNameColumn.setModel("WAREH.WAREH_NAME");

    Column costGroupIdColumn = new Column();

    costGroupIdColumn.setVisible(0);
    costGroupIdColumn.setModel("STK_COST_H.COST_GRP_ID");

    Column costGroupNameColumn = new Column();

    costGroupNameColumn.setModel("COST_GRP.COST_GRP_NAME");
    // Matches the row's COST_GRP_ID against COST_GRP_ID in costGroupDataSet and shows
    // COST_GRP_NAME; the final true argument is passed to every pick list here.
    costGroupNameColumn.setPickList(new PickListDescriptor(costGroupDataSet,
        new String[] { "COST_GRP_ID" }, new String[] { "COST_GRP_NAME" },
        new String[] { "COST_GRP_ID" }, "COST_GRP_NAME", true));

    Column prodClsIdColumn = new Column();

    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodClsCodeColumn = new Column();

    prodClsCodeColumn.setVisible(0);
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodIdColumn = new Column();

    prodIdColumn.setVisible(0);
    prodIdColumn.setModel("PRODUCT.PROD_ID");

    Column prodCodeColumn = new Column();

    prodCodeColumn.setVisible(0);
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column prodNameColumn = new Column();

    prodNameColumn.setVisible(0);
    prodNameColumn.setModel("PRODUCT.PROD_NAME");

    Column prodCatIdColumn = new Column();

    prodCatIdColumn.setVisible(0);
    prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");

    Column prodCatNameColumn = new Column();

    prodCatNameColumn.setVisible(0);
    prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

    Column brandIdColumn = new Column();

    brandIdColumn.setVisible(0);
    brandIdColumn.setModel("BRAND.BRAND_ID");

    Column brandNameColumn = new Column();

    brandNameColumn.setVisible(0);
    brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
        new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
        new String[] { "BRAND_ID" }, "BRAND_NAME", true));
    brandNameColumn.setModel("BRAND.BRAND_NAME");

    Column colorIdColumn = new Column();

    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("COLOR.COLOR_ID");

    Column colorCodeColumn = new Column();

    // Both colour columns draw on the same colorDataSet, keyed by COLOR_ID, one showing COLOR_CODE
    // and the other COLOR_NAME.
    colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCodeColumn.setVisible(0);
    colorCodeColumn.setModel("COLOR.COLOR_CODE");

    Column colorNameColumn = new Column();

    colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorNameColumn.setVisible(0);
    colorNameColumn.setModel("COLOR.COLOR_NAME");

    Column specIdColumn = new Column();

    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");

    Column specNameColumn = new Column();

    specNameColumn.setVisible(0);
    specNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");

    Column editionColumn = new Column();

    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);

    Column editionDescColumn = new Column();

    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    // The lookup key has a different name on each side: CODE in the edition system-code set maps
    // onto this dataset's EDITION column, and DESCRIPTION is shown.
    editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    Column stkOnHandColumn = new Column();

    stkOnHandColumn.setModel("WAREH_STK.STK_ON_HAND");

    Column qtyHoldColumn = new Column();

    qtyHoldColumn.setModel("WAREH_STK.QTY_HLDN");

    Column unitCostColumn = new Column();

    unitCostColumn.setModel("STK_COST.UNIT_COST");

    Column costColumn = new Column();

    // The model string ends in VAL, so the column is renamed to COST; the omit lists in prepared
    // name it as COST.
    costColumn.setModel("COL_MDL.VAL");
    costColumn.setColumnName("COST");

    // The array order here sets the dataset's column order. The names the listeners pass to
    // getColumn must match these columns.
    dataSet.setColumns(new Column[] { fscalUnitCodeColumn, fscalUnitNameColumn,
        unitCodeColumn, unitNameColumn, costGroupIdColumn, costGroupNameColumn,
        warehIdColumn, warehNumColumn, warehNameColumn,
        prodClsIdColumn, prodClsCodeColumn, prodIdColumn, prodCodeColumn,
        prodNameColumn, prodCatIdColumn, prodCatNameColumn, brandIdColumn, brandNameColumn,
        colorIdColumn, colorCodeColumn, colorNameColumn, specIdColumn,
        specNameColumn, editionColumn, editionDescColumn, stkOnHandColumn, qtyHoldColumn,
        unitCostColumn, costColumn });
    dataSet.open();
    setTitle(DataModel.getDefault().getCaption("STK_COST_LEDG"));
    // The list pane is sized in row heights, so it grows with the table font; with a 16-pixel row
    // it asks for 640 by 288 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable
        .getRowHeight() * 40,
        listTable.getRowHeight() * (18)));

    GridBagLayout layout = new GridBagLayout();

    // Columns 0 and 3 are 5-pixel margins around the label column (1) and the combo column (2).
    // Rows 1 and 3 are 5-pixel gaps below the warehouse row (0) and the product row (2).
    layout.columnWidths = new int[] { 5, 0, 0, 5 };
    layout.rowHeights = new int[] { 0, 5, 0, 5 };
    filterModePanel.setLayout(layout);

    warehouseGroupLabel = new JLabel();

    filterModePanel.add(warehouseGroupLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    warehouseGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
        .getLabel("GROUP_OF"), DataModel.getDefault().getCaption("WAREH")));

    warehouseGroupCombo = new JComboBox();

    // An eight-character prototype fixes the combo's preferred width, so long descriptions loaded
    // later do not widen the panel.
    warehouseGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    warehouseGroupCombo.addItemListener(new WareHouseGroupComboItemListener());
    filterModePanel.add(warehouseGroupCombo, new GridBagConstraints(2, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    productGroupLabel = new JLabel();

    filterModePanel.add(productGroupLabel, new GridBagConstraints(1, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    productGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
        .getLabel("GROUP_OF"), DataModel.getDefault().getCaption("PRODUCT")));

    productGroupCombo = new JComboBox();

    productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    productGroupCombo.addItemListener(new ProductFilterComboItemListener());
    filterModePanel.add(productGroupCombo, new GridBagConstraints(2, 2, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // Records here cannot be inserted, saved or deleted (checkPrivileges also clears those
    // rights), so the editing buttons are hidden.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    deleteButton.setVisible(false);
    cancelButton.setVisible(false);
    // Hide the separator following the cancel button
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);

  }


  // Filter Mode declaration
  private JComboBox warehouseGroupCombo;
  /**
   * Both combos hold CodeValue items. Their listeners and listEntity read the code of the selected
   * item, so they must be filled by prepared before either is used.
   */
  private JComboBox productGroupCombo;
  private JLabel warehouseGroupLabel;
  private JLabel productGroupLabel;

  // DataSet declaration
  private StorageDataSet costGroupDataSet;
  /**
   * Lookup datasets that back the pick lists; each is filled once in prepared from the matching
   * record set.
   */
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet brandDataSet;

  /**
   * Chooses the warehouse-side grouping. For WAREHOUSE, WAREH_OWNER and FISCAL_UNIT it sets the
   * matching number/code and name pair to 1 and the other two pairs to 0. Any other code,
   * including the blank first item, sets all six to 0.
   */
  private class WareHouseGroupComboItemListener implements ItemListener {
    /**
     * Swing calls this for both the deselect and select events of one change. Each pass reads the
     * combo's current selection, so both passes end in the same column state.
     */
    public void itemStateChanged(ItemEvent itemEvent) {
      String itemCode = ((CodeValue) warehouseGroupCombo.getSelectedItem()).code
          .toString();

      if (itemCode.equals("WAREHOUSE")) {
        dataSet.getColumn("WAREH_NUM").setVisible(1);
        dataSet.getColumn("WAREH_NAME").setVisible(1);
        dataSet.getColumn("UNIT_CODE").setVisible(
            0);
        dataSet.getColumn("UNIT_NAME").setVisible(
            0);
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(
            0);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(
            0);
      } else if (itemCode.equals("WAREH_OWNER")) {
        dataSet.getColumn("UNIT_CODE").setVisible(1);
        dataSet.getColumn("UNIT_NAME").setVisible(1);
        dataSet.getColumn("WAREH_NUM").setVisible(
            0);
        dataSet.getColumn("WAREH_NAME").setVisible(
            0);
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(
            0);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(
            0);
      } else if (itemCode.equals("FISCAL_UNIT")) {
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
        dataSet.getColumn("UNIT_CODE").setVisible(
            0);
        dataSet.getColumn("UNIT_NAME").setVisible(
            0);
        dataSet.getColumn("WAREH_NUM").setVisible(
            0);
        dataSet.getColumn("WAREH_NAME").setVisible(
            0);
      } else {
        dataSet.getColumn("UNIT_CODE").setVisible(
            0);
        dataSet.getColumn("UNIT_NAME").setVisible(
            0);
        dataSet.getColumn("WAREH_NUM").setVisible(
            0);
        dataSet.getColumn("WAREH_NAME").setVisible(
            0);
        dataSet.getColumn("FSCL_UNIT_CODE").setVisible(
            0);
        dataSet.getColumn("FSCL_UNIT_NAME").setVisible(
            0);

      }

      // The sort choices are rebuilt from the dataset's columns, minus omitSortItems, so that they
      // match the new grouping.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      // The table is detached while the dataset is emptied and then attached again. It picks up
      // the new column flags and drops rows that were fetched under the old grouping.
      listTable.setDataSet(null);
      dataSet.empty();
      listTable.setDataSet(dataSet);
    }
  }

  /**
   * Chooses the product-side grouping. PRODUCT sets code and name to 1. PROD_CLS sets class code
   * and product name. PROD_COLOR and PROD_SPEC add the colour or spec columns to those two. BRAND
   * sets only BRAND_NAME. Any other code sets all ten columns to 0.
   */
  private class ProductFilterComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent itemEvent) {
      String itemCode = ((CodeValue) productGroupCombo.getSelectedItem()).code
          .toString();

      if (itemCode.equals("PRODUCT")) {
        dataSet.getColumn("PROD_CODE").setVisible(
            1);
        dataSet.getColumn("PROD_NAME").setVisible(
            1);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(
            0);
        dataSet.getColumn("COLOR_CODE").setVisible(
            0);
        dataSet.getColumn("COLOR_NAME").setVisible(
            0);
        dataSet.getColumn("SPEC_NAME").setVisible(
            0);
        dataSet.getColumn("EDITION").setVisible(
            0);
        dataSet.getColumn("EDITION_DESC").setVisible(
            0);
        dataSet.getColumn("BRAND_NAME").setVisible(
            0);
      } else if (itemCode.equals("PROD_CLS")) {
        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_NAME").setVisible(
            1);
        dataSet.getColumn("PROD_CODE").setVisible(
            0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(
            0);
        dataSet.getColumn("COLOR_CODE").setVisible(
            0);
        dataSet.getColumn("COLOR_NAME").setVisible(
            0);
        dataSet.getColumn("SPEC_NAME").setVisible(
            0);
        dataSet.getColumn("EDITION").setVisible(
            0);
        dataSet.getColumn("EDITION_DESC").setVisible(
            0);
        dataSet.getColumn("BRAND_NAME").setVisible(
            0);
      } else if (itemCode.startsWith("PROD_CAT")) {
        dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_CODE").setVisible(
            0);
        dataSet.getColumn("PROD_NAME").setVisible(
            0);
        dataSet.getColumn("COLOR_CODE").setVisible(
            0);
        dataSet.getColumn("COLOR_NAME").setVisible(
            0);
        dataSet.getColumn("SPEC_NAME").setVisible(
            0);
        dataSet.getColumn("EDITION").setVisible(
            0);
        dataSet.getColumn("EDITION_DESC").setVisible(
            0);
        dataSet.getColumn("BRAND_NAME").setVisible(
            0);
      } else if (itemCode.equals("PROD_COLOR")) {
        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_NAME").setVisible(
            1);
        dataSet.getColumn("COLOR_CODE").setVisible(1);
        dataSet.getColumn("COLOR_NAME").setVisible(1);
        dataSet.getColumn("PROD_CODE").setVisible(
            0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(
            0);
        dataSet.getColumn("SPEC_NAME").setVisible(
            0);
        dataSet.getColumn("EDITION").setVisible(
            0);
        dataSet.getColumn("EDITION_DESC").setVisible(
            0);
        dataSet.getColumn("BRAND_NAME").setVisible(
            0);
      } else if (itemCode.equals("PROD_SPEC")) {
        dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
        dataSet.getColumn("PROD_NAME").setVisible(
            1);
        dataSet.getColumn("SPEC_NAME").setVisible(1);
        dataSet.getColumn("PROD_CODE").setVisible(
            0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(
            0);
        dataSet.getColumn("COLOR_CODE").setVisible(
            0);
        dataSet.getColumn("COLOR_NAME").setVisible(
            0);
        dataSet.getColumn("EDITION").setVisible(
            0);
        dataSet.getColumn("EDITION_DESC").setVisible(
            0);
        dataSet.getColumn("BRAND_NAME").setVisible(
            0);
      } else if (itemCode.equals("BRAND")) {
        dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
        dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
        dataSet.getColumn("PROD_CODE").setVisible(0);
        dataSet.getColumn("PROD_NAME").setVisible(0);
        dataSet.getColumn("COLOR_CODE").setVisible(0);
        dataSet.getColumn("COLOR_NAME").setVisible(0);
        dataSet.getColumn("SPEC_NAME").setVisible(0);
        dataSet.getColumn("EDITION").setVisible(0);
        dataSet.getColumn("EDITION_DESC").setVisible(0);
        dataSet.getColumn("BRAND_NAME").setVisible(1);
      } else {
        dataSet.getColumn("PROD_CLS_CODE").setVisible(
          0);
        dataSet.getColumn("PROD_CODE").setVisible(
            0);
        dataSet.getColumn("PROD_NAME").setVisible(
            0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(
            0);
        dataSet.getColumn("COLOR_CODE").setVisible(
            0);
        dataSet.getColumn("COLOR_NAME").setVisible(
            0);
        dataSet.getColumn("SPEC_NAME").setVisible(
            0);
        dataSet.getColumn("EDITION").setVisible(
            0);
        dataSet.getColumn("EDITION_DESC").setVisible(
            0);
        dataSet.getColumn("BRAND_NAME").setVisible(
            0);

      }
      // The same rebuild and reset as the warehouse listener, so a change of either grouping
      // clears the current results.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet, omitSortItems);
      sortListPanel.setItems(sortItems);
      listTable.setDataSet(null);
      dataSet.empty();
      listTable.setDataSet(dataSet);
    }
  }

  /**
   * The array order is the contract with prepared: colours, specs, warehouse group codes, product
   * group codes, edition codes, cost groups and brands, at indexes 0 to 6.
   */
  protected Object prepareData() throws Exception {
    RecordSet[] datas = new RecordSet[7];

    datas[0] = ColorHelper.getRecordSet();
    datas[1] = SpecHelper.getRecordSet();
    datas[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
    datas[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
    datas[4] = SysCodeHelper.getRecordSet("EDITION");
    datas[5] = CostGroupHelper.getRecordSet();
    datas[6] = BrandHelper.getRecordSet();
    return datas;
  }
  protected void prepared(Object data) {
    RecordSet[] datas = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(colorDataSet, datas[0]);
    DataSetHelper.loadFromRecordSet(specDataSet, datas[1]);

    // A blank CodeValue is inserted first, so the code list starts at combo index 1 and selecting
    // the blank item means no warehouse grouping.
    Vector whItems = new Vector();

    whItems.add(new CodeValue("", ""));

    int whidx = 0;

    // whidx records the combo index of the WAREHOUSE code, which is the record index plus one
    // because of the blank item. If the code were at record 2, the combo would select index 3; if
    // it is absent, whidx stays 0 and the blank item is chosen.
    for (int i = 0; i < datas[2].recordCount(); i++) {
      if (datas[2].getRecord(i).getField("CODE").getString().equals(
          "WAREHOUSE"))
        whidx = i + 1;
      whItems.add(new CodeValue(datas[2].getRecord(i).getField("CODE").
          getString(), datas[2].getRecord(i).getField("DESCRIPTION").
          getString()));
    }

    // A DefaultComboBoxModel built from a non-empty Vector starts with its first item selected.
    // Selecting index 0 later therefore fires no item event, and the columns keep their initial
    // flags.
    warehouseGroupCombo.setModel(new DefaultComboBoxModel(whItems));

    Vector prodItems = new Vector();

    prodItems.add(new CodeValue("", ""));

    int plidx = 0;

    // Finds the default PRODUCT grouping in the same way, with plidx offset by one for the blank
    // entry.
    for (int i = 0; i < datas[3].recordCount(); i++) {
      if (datas[3].getRecord(i).getField("CODE").getString().equals("PRODUCT"))
        plidx = i + 1;
      prodItems.add(new CodeValue(datas[3].getRecord(i).getField("CODE").
                                  getString(),
                                  datas[3].getRecord(i).getField(
          "DESCRIPTION").getString()));
    }

    DataSetHelper.loadFromRecordSet(editionDataSet, datas[4]);
    productGroupCombo.setModel(new DefaultComboBoxModel(prodItems));

    // Selecting a different index fires the item listeners, which set the column flags and reset
    // the sort list and dataset for the default groupings.
    warehouseGroupCombo.setSelectedIndex(whidx);
    productGroupCombo.setSelectedIndex(plidx);

    // Measure columns are excluded from the condition and sort choices, so filtering and sorting
    // are offered only on the grouping and descriptive columns.
    omitConditionItems = new String[] {
        "STK_ON_HAND", "QTY_HLDN", "UNIT_COST", "COST"};
    omitSortItems = omitConditionItems;

    RecordSet costGroup = datas[5];
    DataSetHelper.loadFromRecordSet(costGroupDataSet, costGroup);
    DataSetHelper.loadFromRecordSet(brandDataSet, datas[6]);
  }

  protected void prepareConditions() {
    // Attaches one picker to the PROD_CODE and WAREH_NUM condition items; the callback switches on
    // the item's name.
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"PROD_CODE", "WAREH_NUM"},

                                    new ConditionValuePickable() {
      // pick
      public boolean pick(ConditionItem item,
                          VariantHolder<Object> valueHolder) {
        // Returns true and fills valueHolder only when a dialog returned records. A cancelled
        // dialog gives null, so the holder keeps its previous value.
        boolean result = false;
        Object value = null;

        if (item.name.equals("PROD_CODE")) {
          RecordSet selectedProducts = ProductSelectDialog.select(
              StockLedgerFrame.this, null, false, false);

          if (selectedProducts != null) {
            // Several chosen products become a String array of codes and a single one becomes a
            // plain String; for example, picking three products yields a three-element array.
            if (selectedProducts.recordCount() > 1) {
              value = new String[selectedProducts.recordCount()];

              for (int i = 0; i < selectedProducts.recordCount(); i++) {
                ((String[]) value)[i] = selectedProducts.getRecord(i).getField(
                    "PROD_CODE").getString();
              }
            } else {
              value = selectedProducts.getRecord(0).getField("PROD_CODE").
                  getString();
            }
          }
        } else if (item.name.equals("WAREH_NUM")){
          // Warehouse choices come from the owner-unit dialog for the session's OWNER_ID with the
          // "WH" argument. Their UNIT_NUM values are used as WAREH_NUM condition values.
          RecordSet selectedSysUnits = SysOwnerUnitSelectDialog.select(
              StockLedgerFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv(
              "OWNER_ID"),
              "WH", null, false, true);

          if (selectedSysUnits != null) {
            if (selectedSysUnits.recordCount() > 1) {
              value = new String[selectedSysUnits.recordCount()];

              for (int i = 0; i < selectedSysUnits.recordCount(); i++) {
                ((String[]) value)[i] = selectedSysUnits.getRecord(i).getField(
                    "UNIT_NUM").getString();
              }
            } else {
              value = selectedSysUnits.getRecord(0).getField("UNIT_NUM").
                  getString();
            }
          }
        }

        if (value != null) {
          result = true;
          valueHolder.value = value;
        }

        return result;
      }
    });
    // Builds the initial sort list from the dataset's current columns, excluding omitSortItems.
    sortItems.clear();
    SortItemsHelper.load(sortItems, dataSet, omitSortItems);
    sortListPanel.setItems(sortItems);
  }



  protected void checkPrivileges() throws Exception {
    VariantHolder errorHolder = new VariantHolder();

    // Only the view right is checked, against the STOCK_LEDGER_VIEW code. The error text placed in
    // errorHolder is not used here.
    canView = SysUserPaHelper.validate(null, "STOCK_LEDGER_VIEW",
        Global.UNKNOWN_ID, errorHolder);
    // The frame is a report, so insert, modify and delete rights are always denied whatever the
    // user holds.
    canInsert = false;
    canModify = false;
    canDelete = false;
  }




   // Override listEntity
   protected Object listEntity(Object conditionSetValue) throws Exception {
       VariantHolder errorHolder = new VariantHolder();
       VariantHolder recordsHolder = new VariantHolder();

       // recordsHolder starts with an empty TransientRecordSet, so a successful call that sets
       // nothing still returns an empty set rather than null.
       recordsHolder.value = new TransientRecordSet();

       // A new session proxy and stub are created on every list request, using the default
       // consumer's current session.
       RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().
                                     getSession());
       StockLedger rpc = proxy.newStub(StockLedger.class);
       int lineCount = 1;

       String warehGroup = ( (CodeValue) warehouseGroupCombo.getSelectedItem()).
           code.
           toString();
       String prodGroup = ( (CodeValue) productGroupCombo.getSelectedItem()).
           code.
           toString();
       // The server receives the grouping as a map with fixed keys. For example, owner and colour
       // grouping sends {WAREHOUSE=WAREH_OWNER, PRODUCT=PROD_COLOR}, and a blank combo item sends
       // an empty code.
       HashMap grpByCodes = new HashMap();

       grpByCodes.put("WAREHOUSE", warehGroup);
       grpByCodes.put("PRODUCT", prodGroup);

       // A false result from the server becomes a RemoteException carrying the error text it
       // placed in errorHolder.
       if (rpc.list(grpByCodes, conditionSetValue, recordsHolder, errorHolder)) {
           return recordsHolder.value;
       } else {
           throw new RemoteException( (String) errorHolder.value);
         }
     }

   }

/*
 * Shows warehouse stock transaction records in a read-only list window built on
 * SingleDataSetFrame. The constructor sets up the grid columns, hides the editing buttons and adds
 * a footer that shows the summed transaction quantity. prepareData fetches four lookup record sets
 * and a default day count. prepared expects that array in the same order and fills the pick-list
 * data sets from it. initializeFilter uses the day count to prefill the date filter,
 * prepareConditions attaches selection dialogs to three filter fields, and a double-click on a row
 * opens the source document named by its type, unit and number.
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
import com.jalratro.crosslink.logistics.transaction.intf.WarehouseHoldenTransaction;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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

/**
 * <p>Title: 仓库库存事务</p>
 *
 * <p>Description: 仓库库存事务</p>
 */
public class WarehouseHoldenTransactionFrame extends SingleDataSetFrame {
  /**
   * Lookup data sets filled in prepared; each backs a pick list that turns a hidden id or code
   * column of the row into a visible code, name or description.
   */
  private StorageDataSet docTypeSet;
  private StorageDataSet editionSet;
  private StorageDataSet colorSet;
  private StorageDataSet specSet;
  private JLabel totalQtyLabel;//总计数量:
  private JdbLabel totalQtySumLabel;//数量合计
  private JPanel spacerPanel;

  /**
   * Length in days of the default transaction-date filter window. It stays -1 unless prepareData
   * reads and parses the system parameter, and initializeFilter sets no dates unless it is above
   * zero.
   */
  private int defaultDays;

  /**
   * Construct the frame
   */
  public WarehouseHoldenTransactionFrame() {
    defaultDays = -1;
    this.setBounds(0, 0, 800, 400);

    // Exceptions while building components are printed rather than thrown, so the frame is still
    // packed and returned even if setup stopped part way.
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
  }

  //Component initialization
  private void initComponents() {
    // The lookup sets are created empty here so the pick-list descriptors below can refer to them;
    // their rows are loaded later in prepared.
    docTypeSet = new StorageDataSet();
    editionSet = new StorageDataSet();
    colorSet = new StorageDataSet();
    specSet = new StorageDataSet();

    // Columns set to visibility 0 are hidden from the grid; they hold ids and codes that serve as
    // pick-list keys or that the double-click handler reads.
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("WAREH_HLDN_TX.WAREH_ID");

    Column column2 = new Column();
    column2.setModel("WAREH.WAREH_NUM");

    Column column3 = new Column();
    column3.setModel("WAREH.WAREH_NAME");

    Column column4 = new Column();
    column4.setVisible(0);
    column4.setModel("WAREH_HLDN_TX.WAREH_HLDN_TX_ID");

    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("WAREH_HLDN_TX.PROD_ID");

    Column column6 = new Column();
    column6.setModel("PRODUCT.PROD_CODE");

    Column column7 = new Column();
    column7.setModel("PROD_CLS.PROD_NAME");

    Column column8 = new Column();
    column8.setModel("PRODUCT.COLOR_ID");
    column8.setVisible(0);

    Column column9 = new Column();
    column9.setModel("COLOR.COLOR_CODE");
    // Color code and name are both resolved from colorSet by matching this row's COLOR_ID against
    // the lookup's COLOR_ID column.
    column9.setPickList(new PickListDescriptor(colorSet,
                                               new String[] {"COLOR_ID"},
                                               new String[] {"COLOR_CODE"},
                                               new String[] {"COLOR_ID"},
                                               "COLOR_CODE", true));

    Column column10 = new Column();
    column10.setModel("COLOR.COLOR_NAME");
    column10.setPickList(new PickListDescriptor(colorSet,
                                                new String[] {"COLOR_ID"},
                                                new String[] {"COLOR_NAME"},
                                                new String[] {"COLOR_ID"},
                                                "COLOR_NAME", true));

    Column column11 = new Column();
    column11.setModel("PRODUCT.EDITION");
    column11.setVisible(0);

    Column column12 = new Column();
    column12.setModel("SYS_CODE_DESC.EDITION_DESC");
    // The edition description is found by matching the row's EDITION value against the CODE column
    // of the edition code list.
    column12.setPickList(new PickListDescriptor(editionSet,
                                                new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"EDITION"},
                                                "DESCRIPTION", true));

    Column column13 = new Column();
    column13.setModel("PRODUCT.SPEC_ID");
    column13.setVisible(0);

    Column column14 = new Column();
    column14.setModel("SPEC.SPEC_NAME");
    column14.setPickList(new PickListDescriptor(specSet,
                                                new String[] {"SPEC_ID"},
                                                new String[] {"SPEC_NAME"},
                                                new String[] {"SPEC_ID"},
                                                "SPEC_NAME", true));

    Column column15 = new Column();
    column15.setModel("WAREH_HLDN_TX.FSCL_DATE");

    Column column16 = new Column();
    column16.setModel("WAREH_HLDN_TX.TX_TIME");

    Column column17 = new Column();
    column17.setModel("WAREH_HLDN_TX.TX_DATE");
    column17.setVisible(0);

    Column column18 = new Column();
    column18.setModel("WAREH_HLDN_TX.TX_QTY");

    Column column19 = new Column();
    column19.setModel("WAREH_HLDN_TX.QTY_HLDN");

    Column column20 = new Column();
    column20.setVisible(0);
    column20.setModel("WAREH_HLDN_TX.DOC_TYPE");

    Column column21 = new Column();
    // The document type description is found by matching the row's DOC_TYPE against the CODE
    // column of the document type code list.
    column21.setPickList(new PickListDescriptor(docTypeSet,
                                                new String[] {"CODE"},
                                                new String[] {"DESCRIPTION"},
                                                new String[] {"DOC_TYPE"},
                                                "DESCRIPTION", true));
    column21.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

    Column column22 = new Column();
    column22.setVisible(0);
    column22.setModel("WAREH_HLDN_TX.DOC_UNIT_ID");

    Column column23 = new Column();
    column23.setModel("DOC_UNIT.DOC_UNIT_CODE");

    Column column24 = new Column();
    column24.setModel("DOC_UNIT.DOC_UNIT_NAME");

    Column column25 = new Column();
    column25.setModel("WAREH_HLDN_TX.DOC_NUM");
    
    // A second column over TX_QTY, renamed TX_QTY_SUM, with a sum aggregate on TX_QTY and no
    // grouping columns, so it holds one total over all loaded rows; the footer label is bound to
    // it.
    Column column26 = new Column();
    column26.setModel("WAREH_HLDN_TX.TX_QTY");
    column26.setColumnName("TX_QTY_SUM");
    column26.setCalcType(2);
    column26.setAgg(new AggDescriptor(null, "TX_QTY", new SumAggOperator()));

    dataSet.setColumns(new Column[] {column1, column2, column3, column4,
                       column5, column6, column7, column8, column9, column10,
                       column11, column12, column13, column14, column15, column16,
                       column17,column18, column19, column20, column21,
                       column22, column23, column24, column25, column26});

    // Preferred size is measured in row heights, 35 wide by 18 tall; with a 20-pixel row that is
    // 700 by 360 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.
        getRowHeight() * 35, listTable.getRowHeight() * 18));
    setTitle(DataModel.getDefault().getCaption("WAREH_HLDN_TX"));
    listTable.addMouseListener(new DocNumMouseListener());
    
    // Insert, save, cancel and delete buttons are hidden, in line with checkPrivileges, which
    // grants only viewing. The toolbar item directly after cancelButton is found by index and
    // hidden as well, so this depends on the toolbar's order.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
         setVisible(false);
    deleteButton.setVisible(false);
    
    // Column 1 holds the caption, column 2 the total, and column 3 a spacer whose weightx of 1.0
    // takes the extra width so the pair stays at the left; the outer columns get a 5-pixel width.
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout);
    totalQtyLabel = new JLabel();
    // The caption pattern is formatted with one empty argument.
    totalQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("TTL_QTY_OF"),""));//总计数量:
    footerExtendedPanel.add(totalQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    totalQtySumLabel = new JdbLabel();
    // Shows "0" until the bound TX_QTY_SUM column supplies a value.
    totalQtySumLabel.setText("0");
    totalQtySumLabel.setDataSet(dataSet);
    totalQtySumLabel.setColumnName("TX_QTY_SUM");
    footerExtendedPanel.add(totalQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel = new JPanel();
    footerExtendedPanel.add(spacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Returns the lookups in a fixed order (document type, edition, color, spec), which must match
   * the indexes read in prepared.
   */
  protected Object prepareData() throws Exception {
    entityClass = WarehouseHoldenTransaction.class;
    RecordSet[] sets = new RecordSet[4];
    sets[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
    sets[1] = SysCodeHelper.getRecordSet("EDITION");
    sets[2] = ColorHelper.getRecordSet();
    sets[3] = SpecHelper.getRecordSet();

    // Any exception while reading or parsing the parameter is ignored, leaving defaultDays at -1.
    try {
      defaultDays = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception ex) {}
    return sets;
  }

  protected void prepared(Object data) throws Exception {
    DataSetHelper.loadFromRecordSet(docTypeSet, ( (RecordSet[]) data)[0]);
    DataSetHelper.loadFromRecordSet(editionSet, ( (RecordSet[]) data)[1]);
    DataSetHelper.loadFromRecordSet(colorSet, ( (RecordSet[]) data)[2]);
    DataSetHelper.loadFromRecordSet(specSet, ( (RecordSet[]) data)[3]);

    // Puts the view privilege name under PRIV_WAREH in the filter panel's variables; it is the
    // same privilege that checkPrivileges validates.
    dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                                          "WAREHOUSE_STOCK_TRANSACTION_VIEW");
  }

  /**
   * Prefills an inclusive window that ends now: TO_DATE is set first, then the calendar is moved
   * back (defaultDays - 1) days for FROM_DATE. With defaultDays 7, FROM_DATE is 6 days ago, so 7
   * calendar days are covered. Each date is set only when the filter set has that column.
   */
  protected void initializeFilter(DataSet filterSet) {
    if (defaultDays > 0) {
      Calendar calendar = Calendar.getInstance();
      String columnName = "TX_DATE#TO_DATE";
      if (filterSet.hasColumn(columnName) != null) {
        filterSet.setDate(columnName, calendar.getTimeInMillis());
      }
      columnName = "TX_DATE#FROM_DATE";
      if (filterSet.hasColumn(columnName) != null) {
        calendar.add(Calendar.DATE, -(defaultDays - 1));
        filterSet.setDate(columnName, calendar.getTimeInMillis());
      }
    }
  }

  /**
   * Only viewing can be granted here; insert, modify and delete are always off for this frame.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vhcurIds = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                       "WAREHOUSE_STOCK_TRANSACTION_VIEW",
                                       Global.UNKNOWN_ID, vhcurIds);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * The warehouse number, product code and document unit code conditions get a picker that fills
   * the condition value from a selection dialog.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                                    new String[] {"WAREH_NUM", "PROD_CODE",
                                    "DOC_UNIT_CODE"},
                                    new ConditionValuePickable() {
       // Returns true and sets value only when a dialog returned records; otherwise value is left
       // as it was.
       public boolean pick(ConditionItem item, VariantHolder<Object> value) {
         Object result = null;
         // Warehouse and document unit share the owner-unit dialog, scoped to the consumer's
         // OWNER_ID. It passes "WH" for the warehouse field and null for the unit field.
         if (item.name.equals("WAREH_NUM") || item.name.equals("DOC_UNIT_CODE")) {
           //仓库 或 单位
           RecordSet recordSet = SysOwnerUnitSelectDialog.select(WarehouseHoldenTransactionFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), item.name.equals("WAREH_NUM") ? "WH" : null, null, true, true);
           if (recordSet != null) {
             // Several selected records give a String array of their UNIT_NUM values, and a single
             // record gives a plain String, so the condition value's type depends on how many were
             // picked.
             if (recordSet.recordCount() > 1) {
               result = new String[recordSet.recordCount()];
               for (int idx = 0; idx < recordSet.recordCount(); idx++) {
                 ( (String[]) result)[idx] = recordSet.getRecord(idx).getField(
                     "UNIT_NUM").getString();
               }
             }
             else {
               result = recordSet.getRecord(0).getField("UNIT_NUM").getString();
             }
           }
         }
         else if (item.name.equals("PROD_CODE")) {// 产品选择
           // Product selection follows the same pattern, collecting PROD_CODE as one String or as
           // an array when more than one product is picked.
           RecordSet recordSet = ProductSelectDialog.select(WarehouseHoldenTransactionFrame.this, null, true, false);
           if (recordSet != null) {
             if (recordSet.recordCount() > 1) {
               result = new String[recordSet.recordCount()];
               for (int idx = 0; idx < recordSet.recordCount(); idx++) {
                 ( (String[]) result)[idx] = recordSet.getRecord(idx).getField(
                     "PROD_CODE").getString();
               }
             }
             else {
               result = recordSet.getRecord(0).getField("PROD_CODE").getString();
             }
           }
         }
         if (result != null) {
           value.value = result;
         }
         return result != null;
       }
    });
  }
  
  /**
   * Opens the source document of the current row on a double-click in the list table.
   */
  private class DocNumMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2) {
        // Acts only when the data set has rows and the current row's DOC_NUM is not blank after
        // trimming.
        if (dataSet.getRowCount() > 0 && dataSet.getString("DOC_NUM").trim().length() > 0) {
          String docType = dataSet.getString("DOC_TYPE");
          BigDecimal docUnitId = dataSet.getBigDecimal("DOC_UNIT_ID");
          String docNum = dataSet.getString("DOC_NUM");
          // A document whose unit id equals Global.GLOBAL_ID is keyed by its number alone; any
          // other unit gives the array {docUnitId, docNum}.
          Object docKey = docUnitId.compareTo(Global.GLOBAL_ID) == 0 ? (Object)docNum : new Object[] {docUnitId, docNum};
          DocHelper.showByKey(WarehouseHoldenTransactionFrame.this, docType,
                              docKey);
        }
      }
    }
  }
}

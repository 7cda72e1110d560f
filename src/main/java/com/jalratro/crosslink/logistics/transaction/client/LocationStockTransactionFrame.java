/*
 * Browses location stock transactions read-only. initComponents lays out the grid columns, the
 * lookup pick lists, and a footer bound to a running sum of TX_QTY. prepareData fetches four
 * lookup record sets and the default filter span. prepared copies those record sets into the
 * lookup data sets and sets the warehouse privilege variable. initializeFilter presets a date
 * range from that span. Condition pickers and a double-click listener let the user choose filter
 * values and open the source document of a row.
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
import com.jalratro.crosslink.logistics.transaction.intf.LocationStockTransaction;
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

public class LocationStockTransactionFrame extends SingleDataSetFrame {

  /**
   * Lookup rows of EDITION system codes, filled in prepared and read by the edition description
   * pick list.
   */
  private StorageDataSet editionSet;

  /**
   * Lookup rows of colors, used by both the color code and color name pick lists.
   */
  private StorageDataSet colorSet;

  /**
   * Lookup rows of specs, used by the spec name pick list.
   */
  private StorageDataSet specSet;

  /**
   * Lookup rows of DOC_TYPE system codes, used by the document type description pick list.
   */
  private StorageDataSet docTypeSet;

  private JLabel totalQtyLabel;

  /**
   * Bound to the TX_QTY_SUM aggregate column, so it shows the current total without manual
   * refresh.
   */
  private JdbLabel totalQtyValue;

  /**
   * Takes all spare footer width (weightx 1.0), which keeps the total label and value packed at
   * the left.
   */
  private JPanel footerSpacer;

  /**
   * Stays -1 unless prepareData parses a number, and initializeFilter only presets dates when it
   * is positive.
   */
  private int defaultDaysInFilter = -1;

  /**
   * Any exception from initComponents is printed and the frame is still packed, so a partly built
   * frame can appear.
   */
  public LocationStockTransactionFrame() {
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  private void initComponents() {
    docTypeSet = new StorageDataSet();
    editionSet = new StorageDataSet();
    colorSet = new StorageDataSet();
    specSet = new StorageDataSet();

    Column column;

    column = new Column();
    column.setVisible(0);
    column.setModel("LOC_STK_TX.WAREH_ID");

    Column warehIdColumn = column;

    column = new Column();
    column.setModel("WAREH.WAREH_NUM");

    Column warehNumColumn = column;

    column = new Column();
    column.setModel("WAREH.WAREH_NAME");

    Column warehNameColumn = column;

    column = new Column();
    column.setModel("LOC_STK_TX.LOC_STK_TX_ID");

    Column locStkTxIdColumn = column;

    column = new Column();
    column.setModel("LOC_STK_TX.FSCL_DATE");

    Column fsclDateColumn = column;

    column = new Column();
    column.setModel("LOC_STK_TX.TX_TIME");

    Column txTimeColumn = column;

    column = new Column();
    column.setModel("LOC_STK_TX.TX_DATE");
    column.setVisible(0);

    Column txDateColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("LOC_STK_TX.LOC_ID");

    Column locIdColumn = column;

    column = new Column();
    column.setModel("WAREH_LOC.LOC_NUM");

    Column locNumColumn = column;

    column = new Column();
    column.setModel("WAREH_LOC.LOC_NAME");
    column.setVisible(0);

    Column locNameColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("LOC_STK_TX.PROD_ID");

    Column prodIdColumn = column;

    column = new Column();
    column.setModel("PRODUCT.PROD_CODE");

    Column prodCodeColumn = column;

    column = new Column();
    column.setModel("PROD_CLS.PROD_NAME");

    Column prodNameColumn = column;

    column = new Column();
    column.setModel("PRODUCT.COLOR_ID");
    column.setVisible(0);

    Column colorIdColumn = column;

    column = new Column();
    column.setModel("COLOR.COLOR_CODE");
    // Matches the row's COLOR_ID against COLOR_ID in colorSet and displays that entry's
    // COLOR_CODE, so colorSet must be loaded before values resolve.
    column.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));

    Column colorCodeColumn = column;

    column = new Column();
    column.setModel("COLOR.COLOR_NAME");
    column.setPickList(new PickListDescriptor(colorSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));

    Column colorNameColumn = column;

    column = new Column();
    column.setModel("PRODUCT.EDITION");
    column.setVisible(0);

    Column editionColumn = column;

    column = new Column();
    column.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Matches the row's EDITION against CODE in editionSet and displays DESCRIPTION.
    column.setPickList(new PickListDescriptor(editionSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    Column editionDescColumn = column;

    column = new Column();
    column.setModel("PRODUCT.SPEC_ID");
    column.setVisible(0);

    Column specIdColumn = column;

    column = new Column();
    column.setModel("SPEC.SPEC_NAME");
    // Matches the row's SPEC_ID against SPEC_ID in specSet and displays SPEC_NAME.
    column.setPickList(new PickListDescriptor(specSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));

    Column specNameColumn = column;

    column = new Column();
    column.setModel("LOC_STK_TX.TX_QTY");

    Column txQtyColumn = column;

    column = new Column();
    column.setModel("LOC_STK_TX.STK_ON_HAND");

    Column stkOnHandColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("LOC_STK_TX.DOC_TYPE");

    Column docTypeColumn = column;

    column = new Column();
    // Matches the row's DOC_TYPE against CODE in docTypeSet and displays DESCRIPTION.
    column.setPickList(new PickListDescriptor(docTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

    Column docTypeDescColumn = column;

    column = new Column();
    column.setVisible(0);
    column.setModel("LOC_STK_TX.DOC_UNIT_ID");

    Column docUnitIdColumn = column;

    column = new Column();
    column.setModel("DOC_UNIT.DOC_UNIT_CODE");

    Column docUnitCodeColumn = column;

    column = new Column();
    column.setModel("DOC_UNIT.DOC_UNIT_NAME");

    Column docUnitNameColumn = column;

    column = new Column();
    column.setModel("LOC_STK_TX.DOC_NUM");

    Column docNumColumn = column;

    // A second column on the TX_QTY model, renamed TX_QTY_SUM so it does not clash with the real
    // quantity column.
    column = new Column();
    column.setModel("LOC_STK_TX.TX_QTY");
    column.setColumnName("TX_QTY_SUM");
    column.setCalcType(2);
    // A null grouping column list makes the sum cover every row, giving one grand total rather
    // than per-group totals.
    column.setAgg(new AggDescriptor(null, "TX_QTY", new SumAggOperator()));

    Column txQtySumColumn = column;

    // The array order sets the dataset's column order. Every name used elsewhere (DOC_NUM,
    // DOC_TYPE, DOC_UNIT_ID, TX_QTY_SUM) must be in this list.
    dataSet.setColumns(new Column[] { warehIdColumn, warehNumColumn,
        warehNameColumn, locStkTxIdColumn, locIdColumn, locNumColumn,
        locNameColumn, prodIdColumn, prodCodeColumn, prodNameColumn,
        colorIdColumn, colorCodeColumn, colorNameColumn, editionColumn,
        editionDescColumn, specIdColumn, specNameColumn, fsclDateColumn,
        txTimeColumn, txDateColumn, txQtyColumn, stkOnHandColumn,
        docTypeColumn, docTypeDescColumn, docUnitIdColumn, docUnitCodeColumn,
        docUnitNameColumn, docNumColumn, txQtySumColumn });
    // The size is given in row heights (35 wide by 18 high), so it scales with the table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
        listTable.getRowHeight() * 18));
    setTitle(DataModel.getDefault().getCaption("LOC_STK_TX"));
    listTable.addMouseListener(new DocNumMouseListener());
    // No editing is offered here, which matches checkPrivileges denying insert, modify and delete.
    newButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar item placed right after cancelButton. This relies on the item order
    // set up by the base frame's toolbar.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
        .setVisible(false);
    deleteButton.setVisible(false);

    GridBagLayout gridbag = new GridBagLayout();

    // Columns 0 and 3 are 5-pixel margins; the label sits in column 1 and the value in column 2.
    gridbag.columnWidths = new int[] { 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(gridbag);
    totalQtyLabel = new JLabel();
    // An empty argument is passed, so any {0} placeholder in the TTL_QTY_OF text comes out blank.
    totalQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
        "TTL_QTY_OF"), ""));
    footerExtendedPanel.add(totalQtyLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    totalQtyValue = new JdbLabel();
    totalQtyValue.setText("0");
    totalQtyValue.setDataSet(dataSet);
    totalQtyValue.setColumnName("TX_QTY_SUM");
    footerExtendedPanel.add(totalQtyValue, new GridBagConstraints(2, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    footerSpacer = new JPanel();
    footerExtendedPanel.add(footerSpacer, new GridBagConstraints(3, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  protected Object prepareData() throws Exception {
    // Binds the frame to the LocationStockTransaction entity before any data is read.
    entityClass = LocationStockTransaction.class;

    RecordSet[] rss = new RecordSet[4];

    // The index order here (doc type, edition, color, spec) must match the order in which prepared
    // reads the array.
    rss[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
    rss[1] = SysCodeHelper.getRecordSet("EDITION");
    rss[2] = ColorHelper.getRecordSet();
    rss[3] = SpecHelper.getRecordSet();

    try {
      // A missing or non-numeric parameter throws, is swallowed, and leaves defaultDaysInFilter at
      // -1, so no date range is preset.
      defaultDaysInFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
      // Ignore
    }

    return rss;
  }

  protected void prepared(Object data) throws Exception {
    // Casts the argument back to the RecordSet array and fills each lookup set by fixed index.
    DataSetHelper.loadFromRecordSet(docTypeSet, ((RecordSet[]) data)[0]);
    DataSetHelper.loadFromRecordSet(editionSet, ((RecordSet[]) data)[1]);
    DataSetHelper.loadFromRecordSet(colorSet, ((RecordSet[]) data)[2]);
    DataSetHelper.loadFromRecordSet(specSet, ((RecordSet[]) data)[3]);

    // Passes the same privilege name used in checkPrivileges to the filter panel, presumably to
    // limit warehouses to those the user may view.
    dataSetFilterPanel.getVariables().put("PRIV_WAREH",
        "LOCATION_STOCK_TRANSACTION_VIEW");
  }

  /**
   * Fills TO_DATE with the current time and FROM_DATE with a date earlier by defaultDaysInFilter -
   * 1 days. For example, a value of 7 sets FROM_DATE 6 days back, so the range covers 7 calendar
   * days including today.
   */
  protected void initializeFilter(DataSet filterSet) {
    if (defaultDaysInFilter > 0) {
      Calendar today = Calendar.getInstance();
      String srcColName = "TX_DATE#TO_DATE";

      // hasColumn returns null when the filter set lacks the column, so each bound is set only if
      // the filter defines it.
      if (filterSet.hasColumn(srcColName) != null) {
        filterSet.setDate(srcColName, today.getTimeInMillis());
      }

      srcColName = "TX_DATE#FROM_DATE";

      if (filterSet.hasColumn(srcColName) != null) {
        // The Calendar is changed in place. This step runs after TO_DATE has been written, so
        // TO_DATE keeps the current time.
        today.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
        filterSet.setDate(srcColName, today.getTimeInMillis());
      }
    }
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder grantable = new VariantHolder();

    // Only view rights are checked, with no specific unit (null and UNKNOWN_ID). The three write
    // flags are forced false whatever the user's rights.
    canView = SysUserPaHelper.validate((BigDecimal) null,
        "LOCATION_STOCK_TRANSACTION_VIEW", Global.UNKNOWN_ID, grantable);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  protected void prepareConditions() {
    // Attaches one picker to the three condition names. The callback branches on item.name to
    // choose which dialog to open.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "WAREH_NUM", "PROD_CODE", "DOC_UNIT_CODE" },
        new ConditionValuePickable() {
          public boolean pick(ConditionItem item, VariantHolder<Object> value) {
            RecordSet rs = null;
            Object result = null;

            if (item.name.equals("WAREH_NUM")
                || item.name.equals("DOC_UNIT_CODE")) {
              // Both warehouse and document unit use the owner unit dialog. Only WAREH_NUM passes
              // "WH", while DOC_UNIT_CODE passes null.
              if (((rs = SysOwnerUnitSelectDialog.select(
                  LocationStockTransactionFrame.this, (BigDecimal) Consumer
                      .getDefaultConsumer().getEnv("OWNER_ID"), item.name
                      .equals("WAREH_NUM") ? "WH" : null, null, true, true)) != null)) {
                // Several selected units become a String array of UNIT_NUM values; a single one
                // becomes a plain String.
                if (rs.recordCount() > 1) {
                  result = new String[rs.recordCount()];

                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String[]) result)[i] = rs.getRecord(i)
                        .getField("UNIT_NUM").getString();
                  }
                } else {
                  result = rs.getRecord(0).getField("UNIT_NUM").getString();
                }
              }
            } else if (item.name.equals("PROD_CODE")
                && ((rs = ProductSelectDialog.select(
                    LocationStockTransactionFrame.this, null, true, false)) != null)) {
              // The product branch follows the same rule, using PROD_CODE: several picks give an
              // array, one pick gives a String.
              if (rs.recordCount() > 1) {
                result = new String[rs.recordCount()];

                for (int i = 0; i < rs.recordCount(); i++) {
                  ((String[]) result)[i] = rs.getRecord(i).getField("PROD_CODE")
                      .getString();
                }
              } else {
                result = rs.getRecord(0).getField("PROD_CODE").getString();
              }
            }

            // If the dialog is cancelled, value is left untouched and false is returned, so the
            // condition keeps its previous value.
            if (result != null) {
              value.value = result;
            }

            if (result != null) {
              return true;
            } else {
              return false;
            }
          }
        });
  }

  /**
   * Opens the document that produced the current row when a non-blank document number is
   * double-clicked.
   */
  private class DocNumMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // The row-count check stops reads from an empty dataset. Blank or space-only document
      // numbers are ignored.
      if ((e.getClickCount() >= 2) && (dataSet.getRowCount() > 0)
          && (dataSet.getString("DOC_NUM").trim().length() > 0)) {
        String docType = dataSet.getString("DOC_TYPE");
        BigDecimal docUnitId = dataSet.getBigDecimal("DOC_UNIT_ID");
        String docNum = dataSet.getString("DOC_NUM");
        Object keyValue;

        // When the document unit equals GLOBAL_ID the key is the document number alone; otherwise
        // it is the pair of unit id and number.
        if (docUnitId.compareTo(Global.GLOBAL_ID) == 0) {
          keyValue = docNum;
        } else {
          keyValue = new Object[] { docUnitId, docNum };
        }

        DocHelper.showByKey(LocationStockTransactionFrame.this, docType,
            keyValue);
      }
    }
  }
}

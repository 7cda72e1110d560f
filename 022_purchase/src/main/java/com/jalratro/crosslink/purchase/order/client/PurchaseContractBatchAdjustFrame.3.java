package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {

  private static ResourceBundle bundle = ResourceBundle
      .getBundle(PurchaseContractBatchAdjustFrame.class.getPackage().getName()
          + ".Res");

  private JTabbedPane tabbedPane;

  private JdbLabel batchNoLabel;

  private JdbLabel boxLabel;

  private JdbLabel qtyLabel;

  private JdbLabel newQtyLabel;

  private JdbLabel bxiPriceLabel;

  private JdbLabel colorLabel;

  private JPanel detailPanel;

  private JdbTable resultTable;

  private JPanel buttonPanel2;

  private JdbLabel bxiQtyLabel;

  private JdbLabel bxiAmountLabel;

  private JdbLabel resultQtyValue;

  private JdbLabel ownerLabel;

  private JdbLabel bxiVendorLabel;

  private JdbLabel currencyLabel;

  private JCheckBox autoBoxCheckBox;

  private boolean suppressEvents = false;

  private DataSetFilterPanel filterPanel;

  private JdbTable sourceTable;

  private JCheckBox bxiSubCheckBox2;

  private JCheckBox bxiCheckBox;

  private JCheckBox autoCheckBox;

  private JPanel buttonPanel;

  private JLabel descLabel;

  private JdbButton actionButton;

  private JLabel statusLabel;

  private boolean privileged = true;

  private StorageDataSet businessTypeDataSet;

  private StorageDataSet booleanCodeDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet colorCodeDataSet;

  private StorageDataSet boxDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet editionDataSet;

  private TdDataSet spreadDataSet;

  private TdDataSet adjustTdDataSet;

  private StorageDataSet resultDataSet;

  private TdDataSet resultBxiTdDataSet;

  private TdDataSet bxiResultTdDataSet;

  private String billType = null;

  private boolean allowMissingPrice = false;

  private BigDecimal defaultTaxRate;

  private boolean busy = false;

  private boolean loaded = false;

  private boolean autoRefresh = true;

  private String assortedUnbinding = null;

  private boolean bxiUnitVisible = false;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private int daysInFilter = -1;

  private ExecutAction executAction = new ExecutAction();

  private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction();

  private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction();

  private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();

  private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

  private Object loadParametersAndLookups() throws Exception {
    Object[] values = new Object[10];
    // Slot 2 of the array is never filled. applyLookupData reads slots by fixed index, so both
    // methods must keep the same layout.
    values[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    values[1] = BusinessTypeHelper.getByUserDocType(null, "PUC");
    values[3] = ColorHelper.getRecordSet();
    values[4] = SpecHelper.getRecordSet();
    values[5] = SysCodeHelper.getRecordSet("EDITION");
    values[6] = SpecHelper.getSpecValues();
    values[7] = SpecHelper.getSpecCaptions();
    values[8] = SpecHelper.getDefaultSpecNumber();
    values[9] = BrandHelper.getRecordSet();

    billType = SysParameterHelper.getValue("PSC_RETAIL_PRICE_SOURCE");
    allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
        .getValue("PURCHASE_PRICE_ABSENTABLE"));
    // A missing or non-numeric DEFAULT_TAX_RATE gives a zero rate.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper
          .getValue("DEFAULT_TAX_RATE"));
    } catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_BXI_UNIT_VISIBLE")).get(
        new String[] { "PUC" }, null));
    PatternedCodeTable binding = new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_BXI_UNIT_BINDING"));
    busy = BoolStr.getBoolean(binding.get(new String[] {
        "PUC", "F" }, null));
    loaded = BoolStr.getBoolean(binding.get(new String[] {
        "PUC", "V" }, null));
    autoRefresh = BoolStr.getBoolean(SysParameterHelper
        .getValue("FREE_PRODUCT_BXI_ENABLED"));
    assortedUnbinding = SysParameterHelper
        .getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    // A missing or non-numeric value leaves daysInFilter at -1, and then setDefaultDocDates sets
    // no dates.
    try {
      daysInFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
    }

    return values;
  }

  private void applyLookupData(Object value) {
    Object[] values = (Object[]) value;
    DataSetHelper.loadFromRecordSet(booleanCodeDataSet, (RecordSet) values[0]);
    DataSetHelper.loadFromRecordSet(businessTypeDataSet, (RecordSet) values[1]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) values[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) values[4]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) values[5]);

    // Both of these reuse the color and edition record sets already loaded above, but into
    // separate data sets that get the extra blank row.
    DataSetHelper.loadFromRecordSet(colorCodeDataSet, (RecordSet) values[3]);
    DataSetHelper.loadFromRecordSet(boxDataSet, (RecordSet) values[5]);
    // An empty-code row is added to both lookups, so a blank color or box code still finds a
    // lookup row.
    colorCodeDataSet.insertRow(false);
    colorCodeDataSet.setString("COLOR_CODE", "");
    colorCodeDataSet.post();
    boxDataSet.insertRow(false);
    boxDataSet.setString("CODE", "");
    boxDataSet.post();

    sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    sourceTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // The key column strings use the TdDataSet syntax. Spec values are spread into columns keyed
    // by SPEC_NUM, and QTY-style value columns are summed. The BXI data sets also key on EGN_STR,
    // so rows that differ only in assortment stay apart.
    spreadDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=DOC_DATE;REMARKS" });
    spreadDataSet.setValueColumns(new String[] { "QTY=#S", "RCV_QTY=#S",
        "NEW_QTY=#S" });
    spreadDataSet
        .setEnabledValueColumns(new String[] { "QTY", "RCV_QTY", "NEW_QTY" });
    spreadDataSet.setExpandedKeyValues((ArrayList) values[6]);
    spreadDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    spreadDataSet.setExpandedKeyName("SPEC_NUM");

    spreadDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    adjustTdDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "*=BOX;RCV_BOX;NEW_BOX;BOX_QTY;BOX_VAL;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM;DOC_DATE;REMARKS" });
    adjustTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    adjustTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    adjustTdDataSet.setExpandedKeyValues((ArrayList) values[6]);
    adjustTdDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    adjustTdDataSet.setExpandedKeyName("SPEC_NUM");

    adjustTdDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    try {
      // Any listener already on the data set is removed and then called first inside the new one.
      // This keeps its calculated fields, which include QTY$SUM used below. It also avoids a
      // second registration, which the add might reject.
      final CalcFieldsListener existingListener = adjustTdDataSet
          .getCalcFieldsListener();
      if (existingListener != null) {
        adjustTdDataSet.removeCalcFieldsListener(existingListener);
      }
      adjustTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow dataRow,
            boolean isFetchPart) {
          if (existingListener != null)
            existingListener.calcFields(readRow, dataRow, isFetchPart);

          // BOX_QTY is NEW_BOX times QTY$SUM, and BOX_VAL is FNL_PRICE times BOX_QTY. For example,
          // NEW_BOX 2 with QTY$SUM 12 and FNL_PRICE 5 gives 24 and 120. A null NEW_BOX clears
          // both.
          if (readRow.isNull("NEW_BOX")) {
            dataRow.setAssignedNull("BOX_QTY");
            dataRow.setAssignedNull("BOX_VAL");
          } else {
            dataRow.setBigDecimal("BOX_QTY", readRow.getBigDecimal(
                "NEW_BOX").multiply(
                dataRow.getBigDecimal("QTY$SUM")));
            dataRow.setBigDecimal("BOX_VAL", readRow.getBigDecimal(
                "FNL_PRICE").multiply(
                dataRow.getBigDecimal("BOX_QTY")));
          }
        }
      });
    } catch (Exception e) {
    }

    bxiPriceLabel.setColumnName("BOX_SUM");
    batchNoLabel.setColumnName("BOX_QTY_SUM");
    newQtyLabel.setColumnName("BOX_VAL_SUM");
    qtyLabel.setColumnName("VAL_SUM");
    boxLabel.setColumnName("QTY_SUM");

    resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    resultTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    resultBxiTdDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=REMARKS" });
    resultBxiTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    resultBxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    resultBxiTdDataSet.setExpandedKeyValues((ArrayList) values[6]);
    resultBxiTdDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    resultBxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    resultBxiTdDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    bxiResultTdDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "*=BOX;BOX_SUM;REMARKS" });
    bxiResultTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    bxiResultTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    bxiResultTdDataSet.setExpandedKeyValues((ArrayList) values[6]);
    bxiResultTdDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    bxiResultTdDataSet.setExpandedKeyName("SPEC_NUM");
    bxiResultTdDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    bxiQtyLabel.setColumnName("BOX_SUM");
    ownerLabel.setColumnName("VAL_SUM");
    resultQtyValue.setColumnName("QTY_SUM");

    // When BXI units are hidden, only the columns are hidden. The values are still loaded.
    if (!bxiUnitVisible) {
      adjustTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      adjustTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
      bxiResultTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiResultTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }

    // These fixed conditions are joined with AND and passed to the filter panel as BOUND. Only
    // contracts of this owner that are effective, checked, not suspended or cancelled, and not
    // intermediate match. BXI_ENABLED follows the check box state at the time this runs.
    ConditionTree bound = new ConditionTree();
    bound.setRoot(new ConditionJointNode("AND"));
    // prepare filter criteria
    ConditionLeafNode node1 = new ConditionLeafNode("UNIT_ID", 1, "=");
    node1.setNumber(ownerId);
    bound.addChildLast(bound.getRoot(), node1);
    ConditionLeafNode node2 = new ConditionLeafNode("EFFECTIVE", 22, "=");
    node2.setString("T");
    bound.addChildLast(bound.getRoot(), node2);
    ConditionLeafNode node3 = new ConditionLeafNode("PROGRESS", 22, "=");
    node3.setString("CK");
    bound.addChildLast(bound.getRoot(), node3);
    ConditionLeafNode node4 = new ConditionLeafNode("SUSPENDED", 22, "=");
    node4.setString("F");
    bound.addChildLast(bound.getRoot(), node4);
    ConditionLeafNode node5 = new ConditionLeafNode("CANCELLED", 22, "=");
    node5.setString("F");
    bound.addChildLast(bound.getRoot(), node5);
    ConditionLeafNode node6 = new ConditionLeafNode("IS_PU_ITMD", 22, "=");
    node6.setString("F");
    bound.addChildLast(bound.getRoot(), node6);
    ConditionLeafNode node7 = new ConditionLeafNode("IS_SL_ITMD", 22, "=");
    node7.setString("F");
    bound.addChildLast(bound.getRoot(), node7);
    ConditionLeafNode node8 = new ConditionLeafNode("BXI_ENABLED", 22, "=");
    node8.setString(BoolStr.getString(bxiCheckBox.isSelected()));
    bound.addChildLast(bound.getRoot(), node8);
    filterPanel.getVariables().put("BOUND", bound);
    filterPanel.getVariables().put("PRIV_PCB",
        "PURCHASE_CONTRACT_BATCH_ADJUST");
  }

  private void setDefaultDocDates(DataSet dataSet) {
    // Each bound is set only when the filter data set has that column.
    if (daysInFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String dateKey = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(dateKey) != null)
        dataSet.setDate(dateKey, new Date(calendar.getTimeInMillis()));
      dateKey = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(dateKey) != null) {
        // The range includes today, so N days goes back N-1 days. For example, daysInFilter 7 runs
        // from six days ago to today.
        calendar.add(Calendar.DAY_OF_MONTH, -(daysInFilter - 1));
        dataSet.setDate(dateKey, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Every action that works on a table is enabled only while that table has rows. The sub-option
   * check boxes are shown only outside the BXI mode.
   */
  private void refreshButtonStates() {
    sourceApplyAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    sourceDiscardAction
        .setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    colorLabel.setText(sourceTable.getDataSet().getRowCount() + "");
    bxiSubCheckBox2.setVisible(!bxiCheckBox.isSelected());
    autoBoxCheckBox.setVisible(!bxiCheckBox.isSelected());
    autoCheckBox.setVisible(!bxiCheckBox.isSelected());

    resultDeleteAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    resultClearAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    currencyLabel.setText(resultTable.getDataSet().getRowCount() + "");
    executAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
  }

  private void refreshTotals() {
    if (suppressEvents)
      return;

    // Totals are worked out only in the BXI mode and only when the result set has rows. In any
    // other case the two labels keep the last values written to them.
    if (bxiCheckBox.isSelected() && !bxiResultTdDataSet.isEmpty()
        && bxiResultTdDataSet.rowCount() > 0) {
      BigDecimal bxiQty = BigDecimal.ZERO;
      BigDecimal bxiAmount = BigDecimal.ZERO;

      RecordSet resultSet = new RecordSet();

      try {
        // Posting bxiResultTdDataSet can fire events that call back into refreshTotals. The flag
        // makes those nested calls return at once. The finally block clears it even if post
        // throws, otherwise every later refresh would be skipped.
        suppressEvents = true;
        bxiResultTdDataSet.post();
      } finally {
        suppressEvents = false;
      }
      // Only posted data is saved, so the post just above must come first or an edited row would
      // be left out of the totals.
      DataSetHelper.saveToRecordSet(bxiResultTdDataSet, resultSet, true, null);
      for (int i = 0; i < resultSet.recordCount(); i++) {
        BigDecimal buQty = resultSet.getRecord(i).getField("UNIT_QTY").getNumber();
        BigDecimal box = resultSet.getRecord(i).getField("BOX").getNumber();
        BigDecimal price = resultSet.getRecord(i).getField("FNL_PRICE").getNumber();
        // Adds UNIT_QTY times BOX, not the unit quantity alone. Both are cut to int first, so
        // fractions are lost. For example, UNIT_QTY 12.5 and BOX 3 count as 36, not 37.5.
        bxiQty = bxiQty.add(new BigDecimal(buQty.intValue()
            * box.intValue()));
        // The amount is FNL_PRICE times the same int product. For example, price 10.00 with
        // UNIT_QTY 12 and BOX 3 adds 360.00.
        bxiAmount = bxiAmount.add(price.multiply(new BigDecimal(buQty
            .intValue()
            * box.intValue())));
      }
      bxiAmountLabel.setText(bxiQty + "");
      bxiVendorLabel.setText(bxiAmount + "");
    }
  }

  /**
   * The allow holder is filled by validate but not read here. Only the boolean result is kept.
   */
  private void checkPrivilege() throws Exception {
    VariantHolder allow = new VariantHolder();
    privileged = SysUserPaHelper.validate(null,
        "PURCHASE_CONTRACT_BATCH_ADJUST", Global.UNKNOWN_ID, allow);
  }

  private void validateRow(DataSet dataSet, ReadWriteRow readWriteRow,
      ReadRow readRow) throws Exception {
    if (dataSet == resultDataSet) {
      // Each required-column failure first switches to the detail tab, so the table named in the
      // exception can be seen when focus moves to the column.
      if (readWriteRow.getString("PROD_CODE").length() == 0) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("PROD_CODE"), resultTable);
      }
      if (readWriteRow.isNull("UNIT_PRICE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("UNIT_PRICE"), resultTable);
      }
      if (readWriteRow.isNull("DISC_RATE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("DISC_RATE"), resultTable);
      }
      // A missing RTNA_RATE defaults to 1 and a missing TAX_RATE to 0, so the row is kept rather
      // than rejected. The BXI branch below requires TAX_RATE instead.
      if (readWriteRow.isNull("RTNA_RATE"))
        readWriteRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
      if (readWriteRow.isNull("TAX_RATE"))
        readWriteRow.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
      if (readWriteRow.isNull("QTY")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow.getColumn("QTY"),
            resultTable);
      }
    }
    if (dataSet == bxiResultTdDataSet) {
      if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("PROD_CLS_CODE"), resultTable);
      }
      if (readWriteRow.isNull("COLOR_ID")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("COLOR_CODE"), resultTable);
      }
      if (readWriteRow.isNull("UNIT_PRICE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("UNIT_PRICE"), resultTable);
      }
      if (readWriteRow.isNull("DISC_RATE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("DISC_RATE"), resultTable);
      }
      if (readWriteRow.isNull("BOX")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow.getColumn("BOX"),
            resultTable);
      }
      if (readWriteRow.isNull("TAX_RATE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("TAX_RATE"), resultTable);
      }
      if (readWriteRow.isNull("RTNA_RATE"))
        readWriteRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);

      // When FREE_PRODUCT_BXI_ENABLED is off, every BXI row must refer to an existing SAT. The
      // error points at SAT_NUM, since that is the column the user sees.
      if (!autoRefresh && readWriteRow.isNull("SAT_ID"))
        throw new ColumnRequiredException(readWriteRow
            .getColumn("SAT_NUM"), resultTable);

      String eigen = readWriteRow.getString("EGN_STR");
      // Without a SAT_ID the eigen string is built from the spec quantities. With one, the stored
      // string is kept but its owner part is stripped, and it may be bound again below.
      if (readWriteRow.isNull("SAT_ID"))
        eigen = SpecHelper.calculateEigenString(readWriteRow,
            "SPEC_GRP_ID", "QTY");
      else
        eigen = SpecHelper.stripEigenStringOwner(eigen);

      // An empty eigen string means there is no usable spec quantity, so the row is rejected.
      if (eigen.length() == 0) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"),
            resultTable);
      }

      // check owner binding
      readWriteRow.setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));
      // The owner is read from the EGN_STR still stored in the row, that is, before the value
      // worked out above is written back.
      BigDecimal stockOwner = SpecHelper.getEigenStringOwner(readWriteRow
          .getString("EGN_STR"));
      // Owner binding rule. If the eigen string already names a stock owner, it stays bound to
      // that owner in three cases: ASSORTED_STOCK_UNIT_UNBINDING is unset, is "N", or is "S" and
      // that owner differs from ownerId. Without an owner, a row with no SAT_ID is checked for
      // free BXI and bound to ownerId only when the V binding flag (loaded) is set. A row with a
      // SAT_ID is bound to ownerId only when the F flag (busy) is set.
      if (stockOwner != null
          && (assortedUnbinding == null
              || assortedUnbinding.equalsIgnoreCase("N")
              || (assortedUnbinding.equalsIgnoreCase("S") && stockOwner
                  .compareTo(ownerId) != 0)))
        eigen = SpecHelper.bindEigenStringOwner(eigen, stockOwner);
      else if (readWriteRow.isNull("SAT_ID")) {
        SpecHelper.checkFreeBxi(readWriteRow.getBigDecimal("UNIT_QTY"));
        if (loaded)
          eigen = SpecHelper.bindEigenStringOwner(eigen,
              ownerId);
      } else if (busy)
        eigen = SpecHelper.bindEigenStringOwner(eigen, ownerId);
      readWriteRow.setString("EGN_STR", eigen);
    }
  }
}

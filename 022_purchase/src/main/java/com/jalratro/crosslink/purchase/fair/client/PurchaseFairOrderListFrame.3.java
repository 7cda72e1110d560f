package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrderList;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseFairOrderListFrame extends SingleDataSetFrame {
  private JCheckBox lowerUnitCheckBox;

  private JComboBox cancelledCombo;

  private JComboBox absentProductCombo;

  private JCheckBox puiCheckBox;

  private JCheckBox ibiCheckBox;

  private JComboBox groupByCombo;

  private JComboBox productGroupCombo;

  private JCheckBox detailCheckBox;

  private JCheckBox bxiCheck;

  private JButton filterButton;

  private JPanel detailPanel;

  private JPanel detailNorthPanel;

  private JPanel detailCenterPanel;

  private JButton docActionButton;

  private JLabel detailLabel;

  private JButton prodDeleteButton;

  private JLabel detailProdLabel;

  private JPanel detailSouthPanel;

  private JPanel footerGridPanel;

  private StorageDataSet brandDataSet;

  private TdDataSet detailDataSet;

  private TdDataSet alternateDataSet;

  private RecordSet codeRecordSet;

  private RecordSet listedRecordSet = null;

  private Record currentProduct = null;

  private boolean canEdit;

  private boolean canClose;

  private boolean bxiMode = false;

  private String listKey = "";

  private String docTypeFilter;

  private ArrayList<Column> columns = new ArrayList<>();

  private String groupingKey;

  private boolean drillInPending = false;

  private HashMap<String, Object> drillInParams = new HashMap<>();

  private int drillInLevel = 0;

  private String[] docGroupCodes;

  private String[] productGroupCodes;

  private String[] docGroupColumns;

  private String[] productGroupColumns;

  private boolean fullScanAllowed = true;

  private boolean canViewDetail = false;

  /**
   * Moves the view one level through the two grouping hierarchies and refreshes. With isDrillIn
   * true it walks the document side (DOC, RCV_WAREH, COMPANY), otherwise the product side
   * (PRODUCT, PROD_CLS, PROD_CAT, BRAND). The values of the current row become drill-in filters
   * before the refresh, so a row must be current in the active data set.
   */
  private void updateGroupSelection(boolean isDrillIn, String toBeGrouped) {
    // In bxi mode the rows shown come from alternateDataSet, so filter values must be read from it
    // and not from the main data set.
    DataSet dataSet = this.bxiMode ? this.alternateDataSet : this.dataSet;
    String groupItem, prodItem, groupingItem = null, prodItemId = null;
    groupItem = ((CodeValue)this.groupByCombo.getSelectedItem()).code.toString();
    prodItem = ((CodeValue)this.productGroupCombo.getSelectedItem()).code.toString();
    if (isDrillIn) {
      if (groupItem.equals("COMPANY")) {
        this.drillInPending = false;
        this.drillInLevel = 0;
      } else {
        if (toBeGrouped == null) {
          // drillInLevel is 1 or 2 when the product side is also narrowed to one row, and -1 or 2
          // when the document side is; 2 steps back to 1 and -1 to 0 here instead of changing the
          // grouping.
          if (this.drillInLevel == 2 || this.drillInLevel == -1) {
            // the grouping stays; the current warehouse becomes a filter
            groupingItem = "RCV_WAREH_ID";
            this.drillInLevel = (this.drillInLevel == 2) ? 1 : 0;
          } else {
            // With no target given, the grouping moves one step up: DOC goes to RCV_WAREH,
            // anything else to COMPANY.
            toBeGrouped = groupItem.equals("DOC") ? "RCV_WAREH" : "COMPANY";
            this.drillInLevel = (this.drillInLevel == 0 || this.drillInLevel == -1) ? 0 : 1;
            if (toBeGrouped.equals("RCV_WAREH"))
              groupingItem = "COMPANY_ID";
          }
        } else if (toBeGrouped.equals("DOC")) {
          groupingItem = "RCV_WAREH_ID";
        } else {
          groupingItem = "COMPANY_ID";
        }
        // A column of type 16 is stored as a String and any other as a BigDecimal; beforeRefresh
        // casts by column name, so the stored type must match the names it checks.
        if (groupingItem != null)
          this.drillInParams.put(groupingItem, 
              (dataSet.getColumn(groupingItem).getDataType() == 16) ? dataSet
              .getString(groupingItem) : dataSet
              .getBigDecimal(groupingItem));
        // At level 1 a single product is already pinned, so its PROD_ID is kept as a filter in
        // place of the product grouping key.
        if (this.drillInLevel == 1) {
          prodItemId = "PROD_ID";
        } else if (prodItem.equals("PROD_CAT")) {
          prodItemId = "BRAND_ID";
        } else if (prodItem.equals("PROD_CLS")) {
          prodItemId = "PROD_CAT_ID";
        } else if (prodItem.equals("PRODUCT")) {
          prodItemId = "PROD_CLS_ID";
        } 
        if (prodItemId != null)
          this.drillInParams.put(prodItemId, 
              (dataSet.getColumn(prodItemId).getDataType() == 16) ? dataSet
              .getString(prodItemId) : dataSet
              .getBigDecimal(prodItemId));
        // Changing the combo selection here sets the grouping the refresh below will list by.
        if (toBeGrouped != null)
          this.groupByCombo.setSelectedItem(new CodeValue(toBeGrouped, 
                DataModel.getDefault().getCaption(toBeGrouped)));
        // Tells refreshGroupLabels to show the detail panel; the flag and the params are cleared
        // in its finally block after every refresh.
        this.drillInPending = true;
      } 
    } else if (prodItem.equals("BRAND")) {
      this.drillInPending = false;
      this.drillInLevel = 0;
    } else {
      if (toBeGrouped == null)
        if (this.drillInLevel == 2 || this.drillInLevel == 1) {
          // the grouping stays; the current product class becomes a filter
          this.drillInLevel = (this.drillInLevel == 2) ? -1 : 0;
          groupingItem = "PROD_CLS_ID";
        } else {
          if (prodItem.equals("PROD_CAT")) {
            toBeGrouped = "BRAND";
          } else if (prodItem.equals("PROD_CLS")) {
            toBeGrouped = "PROD_CAT";
          } else {
            toBeGrouped = "PROD_CLS";
          } 
          // Level 2 becomes -1 so a pinned document stays pinned while the product side regroups.
          this.drillInLevel = (this.drillInLevel == 0 || this.drillInLevel == 1) ? 0 : -1;
        }  
      if (groupingItem == null)
        if (toBeGrouped.equals("PROD_CAT")) {
          groupingItem = "BRAND_ID";
        } else if (toBeGrouped.equals("PROD_CLS")) {
          groupingItem = "PROD_CAT_ID";
        } else if (toBeGrouped.equals("PRODUCT")) {
          groupingItem = "PROD_CLS_ID";
        }  
      if (groupingItem != null)
        this.drillInParams.put(groupingItem, 
            (dataSet.getColumn(groupingItem).getDataType() == 16) ? dataSet
            .getString(groupingItem) : dataSet
            .getBigDecimal(groupingItem));
      // At level -1 one document is pinned, so its DOC_NUM is carried as a filter; otherwise the
      // document key of the current row is kept.
      if (this.drillInLevel == -1) {
        prodItemId = "DOC_NUM";
      } else if (groupItem.equals("RCV_WAREH")) {
        prodItemId = "COMPANY_ID";
      } else if (groupItem.equals("DOC")) {
        prodItemId = "RCV_WAREH_ID";
      } 
      if (prodItemId != null)
        this.drillInParams.put(prodItemId, 
            (dataSet.getColumn(prodItemId).getDataType() == 16) ? dataSet
            .getString(prodItemId) : dataSet
            .getBigDecimal(prodItemId));
      // The combo holds one entry more than codeRecordSet at its start, so the located index is
      // shifted by one. If the code is not found, locate's result plus one selects that first
      // entry.
      if (toBeGrouped != null)
        this.productGroupCombo.setSelectedIndex(this.codeRecordSet.locate(0, 
              "CODE", toBeGrouped, 32) + 1);
      this.drillInPending = true;
    } 
    // The refresh runs beforeRefresh, which turns drillInParams into filter nodes, and
    // afterRefresh, which calls refreshGroupLabels.
    this.refreshAction.actionPerformed(new ActionEvent(this.refreshAction, 0, 
          (String)this.refreshAction.getValue("ActionCommandKey")));
    showStatus();
  }

  /**
   * Rebuilds the drill-in breadcrumb labels and sets which columns are visible for the current
   * groupings. The finally block always clears the drill-in state, even on an exception, so stale
   * params never leak into the next refresh.
   */
  private void refreshGroupLabels() {
    try {
      DataSet dataSet = this.bxiMode ? this.alternateDataSet : this.dataSet;
      String groupItem = ((CodeValue)this.groupByCombo.getSelectedItem()).code.toString();
      String prodItem = ((CodeValue)this.productGroupCombo.getSelectedItem()).code.toString();
      this.detailPanel.setVisible(this.drillInPending);
      if (!this.drillInPending)
        this.drillInLevel = 0; 
      ArrayList<String> groupingColumns = new ArrayList<>();
      // Collects the name columns of every level listed before the selected one in docGroupCodes.
      // They stay visible only outside drill-in, because while drilled in their values appear in
      // the breadcrumb instead.
      if (groupItem.length() > 0)
        for (int i = 0; i < this.docGroupCodes.length && 
          !this.docGroupCodes[i].equals(groupItem); i++) {
          if (this.docGroupCodes[i].equals("COMPANY")) {
            groupingColumns.add("COMPANY_NAME");
            groupingColumns.add("COMPANY_CODE");
          } else if (this.docGroupCodes[i].equals("RCV_WAREH")) {
            groupingColumns.add("RCV_WAREH_NUM");
            groupingColumns.add("RCV_WAREH_NAME");
          } 
        }  
      if (prodItem.length() > 0)
        for (int i = 0; i < this.productGroupCodes.length && 
          !this.productGroupCodes[i].equals(prodItem); i++) {
          if (this.productGroupCodes[i].equals("BRAND")) {
            groupingColumns.add("BRAND_NAME");
          } else if (this.productGroupCodes[i].equals("PROD_CAT")) {
            groupingColumns.add("PROD_CAT_NAME");
            groupingColumns.add("PROD_NAME");
          } else if (this.productGroupCodes[i].equals("PROD_CLS")) {
            groupingColumns.add("PROD_CLS_CODE");
          } 
        }  
      // Labels read the current row, so they are built only when there is at least one row.
      if (this.drillInPending && dataSet.rowCount() > 0) {
        this.detailNorthPanel.removeAll();
        this.detailCenterPanel.removeAll();
        // labels are shown for the levels up to the current grouping only
        boolean found = false;
        int docColumn = 1;
        for (int j = 0; j < this.docGroupCodes.length; 
          j++) {
          // Once the selected level has been passed, later entries are skipped. The selected level
          // itself is skipped at levels 0 and 1, where it is not pinned to one value.
          if (found && !this.docGroupCodes[j].equals(groupItem))
            continue; 
          if (this.docGroupCodes[j].equals(groupItem)) {
            found = true;
            if (this.drillInLevel == 0 || this.drillInLevel == 1)
              continue; 
          } 
          // An empty value gives no label and takes no grid column, so docColumn counts only the
          // labels actually added.
          if (dataSet.getString(this.docGroupColumns[j]).length() > 0) {
            JLabel dimLabel = new JLabel();
            dimLabel.setName("DOC," + this.docGroupCodes[j]);
            dimLabel.setText((this.docGroupCodes[j].equals("DOC") ? (
                String.valueOf(dataSet.getString("DOC_TYPE_DESC")) + ",") : 
                this.docGroupCodes[j].equals("RCV_WAREH") ? (
                String.valueOf(dataSet.getString("RCV_WAREH_NUM")) + ",") : 
                this.docGroupCodes[j].equals("COMPANY") ? (
                String.valueOf(dataSet.getString("COMPANY_CODE")) + ",") : 
                "") + dataSet
                .getString(this.docGroupColumns[j]));
            dimLabel.setForeground(SystemColor.activeCaption);
            dimLabel.addMouseListener(new LabelMouseListener());
            // The labels go in columns 1 to docColumn-1; column 0 holds the caption, and the
            // filler panel and the button follow after the last label.
            this.detailCenterPanel.add(dimLabel, new GridBagConstraints(
                  docColumn, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 
                    5, 5, 0), 0, 0));
            docColumn++;
          } 
        } 
        found = false;
        int modelColumn = 1;
        for (int k = 0; k < this.productGroupCodes.length; 
          k++) {
          if (found && !this.productGroupCodes[k].equals(prodItem))
            continue; 
          if (this.productGroupCodes[k].equals(prodItem)) {
            found = true;
            // Same rule as for documents, but here levels 0 and -1 leave the product side
            // unpinned.
            if (this.drillInLevel == 0 || this.drillInLevel == -1)
              continue; 
          } 
          if (dataSet.getString(this.productGroupColumns[k])
              .length() > 0) {
            JLabel dimLabel = new JLabel();
            dimLabel.setName("PROD," + this.productGroupCodes[k]);
            dimLabel.setText(dataSet
                .getString(this.productGroupColumns[k]));
            dimLabel.setForeground(SystemColor.activeCaption);
            dimLabel.addMouseListener(new LabelMouseListener());
            this.detailNorthPanel.add(dimLabel, new GridBagConstraints(
                  modelColumn, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 
                    5, 5, 0), 0, 0));
            modelColumn++;
          } 
        } 
        // The caption, filler and delete button are added only when at least one product label
        // exists; docColumn below follows the same rule.
        if (modelColumn > 1) {
          this.detailProdLabel.setText(MessageFormat.format(
                DataModel.getDefault().getLabel("INFO_OF"), 
                DataModel.getDefault().getCaption("PRODUCT")));
          this.detailNorthPanel.add(this.detailProdLabel, 
              new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 
                0, new Insets(0, 5, 5, 0), 0, 0));
          this.detailNorthPanel.add(this.footerGridPanel, 
              new GridBagConstraints(modelColumn + 1, 0, 1, 1, 
                1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 5), 0, 0));
          this.detailNorthPanel.add(this.prodDeleteButton, 
              new GridBagConstraints(modelColumn + 2, 0, 1, 1, 
                0.0D, 0.0D, 13, 0, new Insets(0, 5, 5, 5), 0, 0));
        } 
        if (docColumn > 1) {
          this.detailLabel.setText(MessageFormat.format(
                DataModel.getDefault().getLabel("INFO_OF"), 
                DataModel.getDefault().getCaption("DOCUMENT")));
          this.detailCenterPanel.add(this.detailLabel, 
              new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, 17, 
                0, new Insets(0, 5, 5, 0), 0, 0));
          this.detailCenterPanel.add(this.detailSouthPanel, 
              new GridBagConstraints(docColumn + 1, 2, 1, 1, 
                1.0D, 0.0D, 10, 2, new Insets(0, 0, 5, 5), 0, 0));
          this.detailCenterPanel.add(this.docActionButton, 
              new GridBagConstraints(docColumn + 2, 2, 1, 1, 
                0.0D, 0.0D, 13, 0, new Insets(0, 5, 5, 5), 0, 0));
        } 
      } 
      // 0 hides a column and 1 shows it, the values passed to setVisible.
      int colVisible = this.drillInPending ? 0 : 1;
      boolean updated = false;
      for (String colName : new String[] { "RCV_WAREH_NUM", "RCV_WAREH_NAME", "COMPANY_NAME", "COMPANY_CODE", "BRAND_NAME", "PROD_CAT_NAME", "PROD_NAME", "PROD_CLS_CODE" }) {
        if (groupingColumns.contains(colName)) {
          if (dataSet.getColumn(colName).getVisible() != colVisible) {
            dataSet.getColumn(colName).setVisible(colVisible);
            if (!updated)
              updated = true; 
          } 
          continue;
        } 
        // PROD_NAME is shown only as a higher-level grouping column, never for the selected level
        // itself.
        if (colName.equals("PROD_NAME")) {
          if (dataSet.getColumn("PROD_NAME").getVisible() != 0) {
            dataSet.getColumn("PROD_NAME").setVisible(0);
            if (!updated)
              updated = true; 
          } 
          continue;
        } 
        int shown = 0;
        // A column is shown when it is the label column of the selected product level, or when it
        // starts with the selected document grouping code (COMPANY or RCV_WAREH).
        if (((colName.equals("PROD_CLS_CODE") && 
          prodItem.equals("PROD_CLS")) || (colName
          .equals("BRAND_NAME") && prodItem.equals("BRAND")) || (colName
          .equals("PROD_CAT_NAME") && prodItem
          .equals("PROD_CAT"))) || (colName
          .startsWith(groupItem) && (groupItem
          .equals("COMPANY") || groupItem
          .equals("RCV_WAREH"))))
          shown = 1; 
        if (dataSet.getColumn(colName).getVisible() != shown) {
          dataSet.getColumn(colName).setVisible(shown);
          if (!updated)
            updated = true; 
        } 
      } 
      // Document columns are shown only when grouping by document and no document is pinned.
      colVisible = groupItem
        .equals("DOC") && (this.drillInLevel == 0 || this.drillInLevel == 1) ? 1 : 0;
      for (String colName : new String[] { "DOC_NUM", "DOC_UNIT_NAME", "DOC_UNIT_CODE", "DOC_TYPE_DESC" }) {
        if (dataSet.getColumn(colName).getVisible() != colVisible) {
          dataSet.getColumn(colName).setVisible(colVisible);
          if (!updated)
            updated = true; 
        } 
      } 
      colVisible = prodItem
        .equals("PRODUCT") && (this.drillInLevel == 0 || this.drillInLevel == -1) ? 1 : 0;
      if (dataSet.getColumn("PROD_CODE").getVisible() != colVisible) {
        dataSet.getColumn("PROD_CODE").setVisible(colVisible);
        if (!updated)
          updated = true; 
      } 
      // The table is rebound only when a visibility changed, so the grid rebuilds its columns just
      // then.
      if (updated) {
        this.listTable.setDataSet(null);
        if (this.bxiMode) {
          this.listTable.setDataSet(this.alternateDataSet);
        } else {
          this.detailDataSet.setDataSet(null);
          setDetailView((this.detailCheckBox
              .isEnabled() && this.detailCheckBox
              .isSelected()));
        } 
      } 
    } finally {
      this.drillInPending = false;
      this.drillInParams.clear();
    } 
  }

  /**
   * In bxi mode edits live in alternateDataSet, so canceling must undo them there too. The loading
   * flag stays set during the reset so the reset is not handled as a user edit.
   */
  protected void afterCancel() {
    if (this.bxiMode && this.alternateDataSet.isOpen() && 
      isModified() && this.worker.isIdle()) {
      this.loading = true;
      try {
        this.alternateDataSet.cancel();
        this.alternateDataSet.reset();
      } finally {
        this.loading = false;
      } 
    } 
  }

  @Override
  protected boolean beforeRefresh() {
    // At least one document type must be selected; PUI is chosen by default, matching the value
    // listEntity sends.
    if (!this.puiCheckBox.isSelected() && !this.ibiCheckBox.isSelected())
      this.puiCheckBox.setSelected(true); 
    // The user's conditions are kept as a copy, because the tree is rebuilt below from a fresh AND
    // root with the fixed filters first.
    ConditionTree userCondition = this.filterTree.isEmpty() ? null : this.filterTree.derive(this.filterTree.getRoot());
    this.filterTree.setRoot(new ConditionJointNode("AND"));
    // Without lower units the list is limited to the owner company of the session.
    if (!this.lowerUnitCheckBox.isSelected()) {
      ConditionLeafNode node = new ConditionLeafNode("COMPANY_CODE", 22, "=");
      node.setString((String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      this.filterTree.addChildLast(this.filterTree.getRoot(), node);
    } 
    boolean docLevelFiltered = true, modelLevelFiltered = true;
    // When grouping above a level, that level does not need to be filtered for fullScanAllowed to
    // hold.
    if (this.groupingKey != null && this.groupingKey.length() > 0) {
      if (this.groupingKey.indexOf("DOC") >= 0)
        docLevelFiltered = false; 
      if (this.groupingKey.indexOf("PROD_CLS") >= 0)
        modelLevelFiltered = false; 
    } 
    for (String col : this.drillInParams.keySet()) {
      ConditionLeafNode node;
      if (col.equals("DOC_NUM") || col.equals("DOC_TYPE") || col
        .equals("PROD_CAT_ID") || col
        .equals("BRAND_ID")) {
        // String keys with an empty value add no filter.
        if (this.drillInParams.get(col).toString().length() == 0)
          continue; 
        if (col.equals("DOC_NUM"))
          docLevelFiltered = true; 
        node = new ConditionLeafNode(col, 22, "=");
        node.setString(this.drillInParams
            .get(col).toString());
      } else {
        // A key equal to Global.GLOBAL_ID adds no filter, so the global row does not narrow the
        // list.
        if (((BigDecimal)this.drillInParams
          .get(col)).compareTo(Global.GLOBAL_ID) == 0)
          continue; 
        if (col.equals("PROD_CLS_ID") || col.equals("PROD_ID"))
          modelLevelFiltered = true; 
        node = new ConditionLeafNode(col, 1, "=");
        node.setNumber((BigDecimal)this.drillInParams
            .get(col));
      } 
      this.filterTree.addChildLast(this.filterTree.getRoot(), node);
    } 
    this.fullScanAllowed = (docLevelFiltered && modelLevelFiltered);
    if (userCondition != null)
      this.filterTree.addChildLast(this.filterTree.getRoot(), userCondition, userCondition
          .getRoot()); 
    // shear is called after every node is added, so it runs on the complete tree.
    this.filterTree.shear();
    return super.beforeRefresh();
  }

  protected void afterRefresh() {
    // In bxi mode the listed records are copied into alternateDataSet and the copy starts
    // unmodified.
    if (this.bxiMode) {
      this.alternateDataSet.empty();
      DataSetHelper.loadFromRecordSet(this.alternateDataSet, 
          this.listedRecordSet);
      setModified(false);
      showStatus();
      if (this.alternateDataSet.rowCount() > 0)
        this.listTable.getDataSet().goToRow(0); 
    } 
    refreshGroupLabels();
    loadFinished();
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder phId = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "PURCHASE_FAIR_ORDER_LIST", 
        Global.UNKNOWN_ID, phId);
    this.canEdit = SysUserPaHelper.validate(null, "PURCHASE_FAIR_ORDER", Global.UNKNOWN_ID, phId);
    this.canClose = SysUserPaHelper.validate(null, 
        "PURCHASE_FAIR_CLOSE_PARTICIPANT", Global.UNKNOWN_ID, phId);
    this.canViewDetail = SysUserPaHelper.validate(null, 
        "PURCHASE_FAIR_DETAIL_VIEW", Global.UNKNOWN_ID, phId);
  }

  /**
   * Saves the pending changes of whichever data set is active. A failed flush is turned into a
   * RemoteException that carries the server's message.
   */
  protected Object flushEntity(Object entity) throws Exception {
    DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
    DataSetHelper.saveToDeltaRecordSet(this.bxiMode ? this.alternateDataSet : this.dataSet, deltaRecordSet);
    VariantHolder info = new VariantHolder();
    RMIProxy rp = new RMIProxy(
        Consumer.getDefaultConsumer().getSession());
    PurchaseFairOrderList entityProxy = (PurchaseFairOrderList)rp.newStub(PurchaseFairOrderList.class);
    HashMap<String, Object> param = new HashMap<>();
    param.put("BXI_ENABLED", BoolStr.getString(this.bxiCheck.isSelected()));
    VariantHolder info1 = new VariantHolder();
    boolean succeeded = entityProxy.flush(this.listKey, 
        param, deltaRecordSet, info1, info);
    if (!succeeded)
      throw new RemoteException((String)info.value); 
    return null;
  }

  protected Object listEntity(Object entity) throws Exception {
    HashMap<String, Object> cond = new HashMap<>();
    cond.put("DOC", 
        ((CodeValue)this.groupByCombo.getSelectedItem()).code.toString());
    cond.put("PRODUCT", 
        ((CodeValue)this.productGroupCombo.getSelectedItem()).code.toString());
    HashMap<String, Object> param = new HashMap<>();
    // Builds a value like "PUI;IBI", "PUI;" or ";IBI"; with nothing selected it falls back to
    // "PUI;".
    if (!this.puiCheckBox.isSelected() && !this.ibiCheckBox.isSelected()) {
      this.docTypeFilter = "PUI;";
    } else {
      this.docTypeFilter = 
        String.valueOf(this.puiCheckBox.isSelected() ? "PUI" : "") + ';' + (
        this.ibiCheckBox.isSelected() ? "IBI" : "");
    } 
    param.put("DOC_TYPE", this.docTypeFilter);
    param.put("BXI_ENABLED", 
        BoolStr.getString(this.bxiCheck.isSelected()));
    param.put("ABSENT_PRODUCT_INCLUDED", 
        ((CodeValue)this.absentProductCombo
        .getSelectedItem()).code.toString());
    param.put("CANCELLED_PRODUCT_INCLUDED", 
        ((CodeValue)this.cancelledCombo
        .getSelectedItem()).code.toString());
    VariantHolder retVal = new VariantHolder();
    retVal.value = new TransientRecordSet();
    VariantHolder info = new VariantHolder();
    RMIProxy rp = new RMIProxy(
        Consumer.getDefaultConsumer().getSession());
    PurchaseFairOrderList entityProxy = (PurchaseFairOrderList)rp.newStub(PurchaseFairOrderList.class);
    boolean succeeded = entityProxy.list(this.listKey, 
        param, cond, entity, retVal, info);
    if (!succeeded)
      throw new RemoteException((String)info.value); 
    // The result is kept so afterRefresh can load it into alternateDataSet.
    if (this.bxiMode)
      this.listedRecordSet = (RecordSet)retVal.value;
    return retVal.value;
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "PROD_CODE", 
          "BRAND_NAME" }, new ConditionValuePickable() {
          public boolean pick(ConditionItem item, VariantHolder<Object> value) {
            Object picked = null;
            RecordSet retVal = null;
            if (item.name.equals("PROD_CODE")) {
              // Several selected records give a String array and one gives a single String. A
              // canceled dialog leaves the value unchanged and returns false.
              if ((retVal = ProductSelectDialog.select(PurchaseFairOrderListFrame.this, null, true, false)) != null)
                if (retVal.recordCount() > 1) {
                  picked = new String[retVal.recordCount()];
                  for (int i = 0; i < retVal.recordCount(); i++)
                    ((String[])picked)[i] = retVal.getRecord(i).getField("PROD_CODE").getString();
                } else {
                  picked = retVal.getRecord(0).getField("PROD_CODE").getString();
                }  
            } else if (item.name.equals("BRAND_NAME") && (
              retVal = (new BrandFrame()).select(PurchaseFairOrderListFrame.this, null, true, false)) != null)
              if (retVal.recordCount() > 1) {
                picked = new String[retVal.recordCount()];
                for (int i = 0; i < retVal.recordCount(); i++)
                  ((String[])picked)[i] = retVal.getRecord(i).getField("BRAND_NAME").getString();
              } else {
                picked = retVal.getRecord(0).getField("BRAND_NAME").getString();
              }    
            if (picked != null)
              value.value = picked; 
            if (picked != null)
              return true; 
            return false;
          }
        });
    // Sort items are rebuilt from the columns of the main data set.
    this.sortItems.clear();
    SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
    this.sortListPanel.setItems(this.sortItems);
  }
}

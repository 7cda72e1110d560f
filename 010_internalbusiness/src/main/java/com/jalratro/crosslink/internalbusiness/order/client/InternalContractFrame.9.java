package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocAdjustedPreviewDialog;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class InternalContractFrame extends MasterDetailFrame {

  private JdbTextArea remarkArea;
  private JdbTable bxiTable;
  private ProductBxiInputPanel productBxiInputPanel;
  private JCheckBox bxiAssistInputCheckBox;
  private JLabel infoLabel;
  private TdDataSet bxiDataSet;
  private StorageDataSet tempDataSet;
  private StorageDataSet adjustDataSet;
  private ConditionTree conditionTree = new ConditionTree();
  private String contractRole;
  private boolean bxiUnitVisible = false;
  private boolean bulkBxiEnabled = true;
  private String lastKey = "";
  private AbolishAction abolishAction = new AbolishAction();
  private Record bxiRecord = null;
  private Record specRecord = null;

  /**
   * 校验仓库权限
   * @param userId String
   * @param err VariantHolder
   * @return boolean
   */
  private boolean checkWarehousePermission(String userId,
      VariantHolder<String> err) {
    // The role decides which warehouses must be permitted. DELIVER checks only the delivering
    // warehouse, RECEIVER checks only the receiving one, and DELIVER AND RECEIVER requires both.
    // Any other role passes when either warehouse is permitted.
    if (contractRole.equals("DELIVER")) { // 只验证发货方仓库权限
      return SysUserPaHelper.validate(null, userId,
          masterDataSet.getBigDecimal("DELIV_WAREH_ID"), err);
    } else if (contractRole.equals("RECEIVER")) { // 只验证收货方仓库权限
      return SysUserPaHelper.validate(null, userId,
          masterDataSet.getBigDecimal("RCV_WAREH_ID"), err);
    } else {
      if (contractRole.equals("DELIVER AND RECEIVER")) { // 同时验证发货方和收货方仓库权限
        if (SysUserPaHelper.validate(null, userId,
            masterDataSet.getBigDecimal("DELIV_WAREH_ID"), err) &&
            SysUserPaHelper.validate(null, userId,
                masterDataSet.getBigDecimal("RCV_WAREH_ID"), err)) {
          return true;
        } else {
          return false;
        }
      } else { // 验证发货方与收货方只要其中一个有权限即可
        // With ||, the receiving warehouse is checked only after the delivering check fails, so
        // err may hold the message from the second check.
        if (SysUserPaHelper.validate(null, userId,
            masterDataSet.getBigDecimal("DELIV_WAREH_ID"), err) ||
            SysUserPaHelper.validate(null, userId,
                masterDataSet.getBigDecimal("RCV_WAREH_ID"), err)) {
          return true;
        } else {
          return false;
        }

      }
    }
  }

  /**
   * 确认清除卡片里的明细
   * @param caption String
   * @return boolean
   */
  private boolean confirmClearDetail(String caption) {
    // Nothing is asked when both the detail and BXI sets are empty, and the method returns true at
    // once. When the user declines, the lines are kept and the method returns false.
    if (detailDataSet.getRowCount() > 0 || bxiDataSet.getRowCount() > 0) {
      if (JOptionPane.showConfirmDialog(
          InternalContractFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                               caption),
          getTitle(), 0,
          3) == 0) {
        detailDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        // adjustDataSet is cleared along with the other two sets, so no adjustment rows remain for
        // lines that no longer exist.
        adjustDataSet.deleteAllRows();
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * 禁用单头正文组件(备注除外)
   */
  private void disableMasterComponents() {
    // The component map is cloned so that the shared masterComponents map keeps remarkArea when it
    // is removed from the copy.
    HashMap tmpComponents = new HashMap();
    tmpComponents = (HashMap) masterComponents.clone();
    tmpComponents.remove(remarkArea);
    DataSetHelper.enableDataAwareComponents(tmpComponents, false);
  }

  /**
   * 查询并组建数据结果
   * @return RecordSet[][]
   * @throws Exception
   */
  private RecordSet[][] buildPreviewRecords() throws Exception {

    VariantHolder record = new VariantHolder();
    TransientRecordSet[] transientRecordSets = new TransientRecordSet[5];
    transientRecordSets[1] = new TransientRecordSet();
    transientRecordSets[2] = new TransientRecordSet();
    record.value = transientRecordSets;
    VariantHolder err = new VariantHolder();
    InternalContract internalContract = (InternalContract)
        new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
            InternalContract.class);
    if (!internalContract.get(new Object[] {
                              masterDataSet.getBigDecimal("UNIT_ID"),
                              masterDataSet.getString("BASE_IBC_NUM")}, record,
                              err)) {
      throw new RuntimeException((String) err.value);
    }
    // Slot 1 of the fetched arrays holds the original header and slot 2 its BXI lines. Only these
    // two slots are filled before the call, and the other slots of the five stay null.
    RecordSet masterRecordSet = ( (RecordSet[]) record.value)[1]; // 原合同单头recordset
    RecordSet masterBxiRecordSet = null; // 原合同指标recordset
    // BXI data is read only when the current header has BXI enabled. Otherwise both BXI record
    // sets stay null in the result.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) { //如果BXI已启用,才取BXI数据
      masterBxiRecordSet = ( (RecordSet[]) record.value)[2];
    }
    RecordSet detailRecordSet = new RecordSet(); // 组装合同明细recordset
    // Pending edits are posted before saving, so rows still being edited are included in the
    // assembled preview.
    detailDataSet.post();
    DataSetHelper.saveToRecordSet(detailDataSet, detailRecordSet, true, null);
    RecordSet detailBxiRecordSet = null; // 组装合同指标明细recordset
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) { //如果BXI已启用,才取BXI数据
      detailBxiRecordSet = new RecordSet();
      bxiDataSet.post();
      DataSetHelper.saveToRecordSet(bxiDataSet, detailBxiRecordSet, true, null);
    }

    // Row 0 holds the original contract and its BXI lines, and row 1 holds the data as currently
    // edited. The preview dialog compares these two rows.
    return new RecordSet[][] { {
        masterRecordSet, masterBxiRecordSet}, { // 原单源数据
        detailRecordSet, detailBxiRecordSet} // 组装后的明细数据
    };
  }

  /**
   * 取消单据
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      if (JOptionPane.showConfirmDialog(
          InternalContractFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"),
                               DataModel.getDefault().getCaption("IBC")),
          getTitle(),
          0,
          3) == 0) {
        executeAction(abolishAction);
      }
    }

  }

  /**
   * 调整
   */
  private class AdjustAction extends AbstractAction {
    AdjustAction() {
      super(DataModel.getDefault().getCaption("ADJUST"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      DataRow masterBackupDataRow = new DataRow(masterDataSet);
      // The selected header row is copied before newButton is clicked, because creating a new
      // contract moves the master data set off that row.
      masterDataSet.getDataRow(listTable.getSelectedRow(), masterBackupDataRow);
      RecordFormat masterRecordFormat = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(masterDataSet, masterRecordFormat);
      Record masterRecord = new Record(masterRecordFormat);
      DataSetHelper.saveRowToRecord(masterBackupDataRow, masterRecord);

      newButton.doClick(); // 相当于新增一张合同

      HashMap<String, String> fieldMap = new HashMap<String, String> ();
      // A null mapping excludes IBC_NUM and DOC_DATE from the copy, so the new contract keeps its
      // own generated number and date.
      fieldMap.put("IBC_NUM", null); // 单号及日期使用新单资料
      fieldMap.put("DOC_DATE", null);
      DataSetHelper.loadRowFromRecord(masterDataSet, masterRecord, true,
                                      fieldMap);
      // The new contract points back to the contract it adjusts through BASE_IBC_NUM. That link is
      // what AdjustHistoryAction and buildPreviewRecords query on.
      masterDataSet.setString("BASE_IBC_NUM",
                              masterRecord.getField("IBC_NUM").getString());
      masterDataSet.setString("BXI_ENABLED",
                              masterRecord.getField("BXI_ENABLED").getString());
      // After copying, the header fields stay locked so that an adjustment can change only the
      // lines. The remark field stays editable.
      disableMasterComponents();
    }

  }

  /**
   * 调整历史
   */
  private class AdjustHistoryAction extends AbstractAction {
    AdjustHistoryAction() {
      super(DataModel.getDefault().getCaption("HISTORY"), null);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      ConditionTree conTree = new ConditionTree();
      conTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode conLeafNode1 = new ConditionLeafNode("BASE_IBC_NUM", 22,
          "=");
      // The history list shows contracts whose BASE_IBC_NUM is this contract's number, limited to
      // those with progress CK.
      conLeafNode1.setString(masterDataSet.getString("IBC_NUM"));
      conTree.addChildLast(conTree.getRoot(), conLeafNode1);

      ConditionLeafNode progressConNode = new ConditionLeafNode("PROGRESS", 22,
          "=");
      progressConNode.setString("CK");
      conTree.addChildLast(conTree.getRoot(), progressConNode);

      DocHelper.show(InternalContractFrame.this, "IBC", conTree);
    }

  }

  private class BaseIbcNumFieldMouseListener extends MouseAdapter {

    public void mouseClicked(MouseEvent event) {
      // Opening the base contract needs a double click, a loaded row and a non-blank BASE_IBC_NUM.
      // A blank or whitespace value means this contract is not an adjustment.
      if (event.getClickCount() >= 2 && masterDataSet.rowCount() > 0 &&
          !masterDataSet.getString("BASE_IBC_NUM").trim().equals("")) {
        DocHelper.showByKey(InternalContractFrame.this, "IBC",
                  new Object[] {
                  masterDataSet.getBigDecimal("UNIT_ID"),
                  masterDataSet.getString("BASE_IBC_NUM")});
      }
    }

  }

  /**
   * BXI指标调整预览事件
   */
  private class BxiAdjustPreviewActionListener implements ActionListener {

    public void actionPerformed(ActionEvent actionEvent) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return buildPreviewRecords();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The hook is cleared first so that this shared worker does not run this preview handler
          // again on a later, unrelated start.
          worker.setHook(null);
          HashMap attribute = new HashMap();
          attribute.put("editable",
                        bxiTable.getDataSet().isEditable()); // BXI明细当前显示结果是否可编辑
          attribute.put("bxiUnitVisible", bxiUnitVisible); // 是否显示BXI明细单位栏位
          DeltaRecordSet deltaRecordSet = DocAdjustedPreviewDialog.preview(
              getTopLevelAncestor(),
              attribute, ( (RecordSet[][]) result)[0]/* 原单单据资料 */,
              ( (RecordSet[][]) result)[1]/* 组装后资料 */);
          if (deltaRecordSet == null || deltaRecordSet.recordCount() == 0) {
            return;
          }
          // This row holds only the four key columns that the locate below matches on. Rows that
          // differ only in other columns are treated as one line, and their BOX values are merged.
          DataRow dataRow = new DataRow(bxiDataSet,
                                        new String[] {"PROD_CLS_ID",
                                        "COLOR_ID", "EDITION", "EGN_STR"});
          for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
            int state = deltaRecordSet.getState(i);
            // Each delta row is applied in two passes: j=0 with the new record, j=1 with the old
            // one. State 1 or 2 adds the new BOX, state 3 subtracts the new BOX, and state 2
            // subtracts the old BOX on the second pass. An update from 3 to 5 boxes therefore
            // gives +5 for the new key and -3 for the old key, a net +2 when the key is unchanged.
            for (int j = 0; j < 2; j++) { // j=0时新值,j=1时旧值
              BigDecimal box = BigDecimal.ZERO;
              if (j == 0 && (state == 1 ||
                             state == 2)) { //新增及更新时，为新值(+)
                box = deltaRecordSet.getNewRecord(i).getField("BOX").getNumber();
              }
              else if (j == 0 &&
                       state == 3) { //删除时，为取负新值(-)
                box = deltaRecordSet.getNewRecord(i).getField("BOX").getNumber().
                    negate();
              }
              else if (j == 1 &&
                       state == 2) { // 更新时，取负旧值(-)
                box = deltaRecordSet.getOldRecord(i).getField("BOX").getNumber().
                    negate();
              }
              // A zero amount is skipped here, so no empty BXI row is ever inserted just to hold a
              // zero change.
              if (box.compareTo(BigDecimal.ZERO) == 0) { // 不等于0才进行处理
                continue;
              }

              Record record = (j == 0) ? deltaRecordSet.getNewRecord(i) : //如果是j=0，取新纪录集，否则取旧纪录集
                  deltaRecordSet.getOldRecord(i);
              dataRow.setBigDecimal("PROD_CLS_ID",
                                    record.getField("PROD_CLS_ID").getNumber());
              dataRow.setBigDecimal("COLOR_ID",
                                    record.getField("COLOR_ID").getNumber());
              dataRow.setString("EDITION",
                                record.getField("EDITION").getString());
              dataRow.setString("EGN_STR",
                                record.getField("EGN_STR").getString());
              // When a row with the same product, color, edition and eigen string already exists,
              // the change is applied to its BOX. Otherwise a new row is inserted first with the
              // codes and quantities taken from the record.
              if (bxiDataSet.locate(dataRow, 32)) { //存在时, 在原来的纪录集基础上进行增减调整
                bxiDataSet.editRow();
              }
              else { // 不存在则新增纪录集
                bxiDataSet.insertRow(false);
                bxiDataSet.setString("PROD_CLS_CODE",
                                     record.getField("PROD_CLS_CODE").getString());
                bxiDataSet.setString("COLOR_CODE",
                                     record.getField("COLOR_CODE").getString());
                if (bxiDataSet.isNull("COLOR_ID")) {
                  bxiDataSet.setBigDecimal("COLOR_ID",
                                           record.getField("COLOR_ID").getNumber());
                }
                bxiDataSet.setString("EDITION",
                                     record.getField("EDITION").getString());
                SpecHelper.fillInEigenString(record.getField("EGN_STR").
                                             getString(),
                                             bxiDataSet, "QTY", true);
                bxiDataSet.setString("EGN_STR",
                                     record.getField("EGN_STR").getString());
              }
              bxiDataSet.setBigDecimal("BOX",
                                       bxiDataSet.getBigDecimal("BOX").add(box));
              // A row whose box count reaches exactly zero is removed rather than kept as an empty
              // line. Negative totals are still posted.
              if (bxiDataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) ==
                  0) { // 数箱为0则删除该笔记录
                bxiDataSet.deleteRow();
              }
              else {
                bxiDataSet.post();
              }
            }
          }
          // goToRow on the current row re-fires navigation so that bound views refresh after the
          // batch of edits. It is skipped on an empty set.
          if (bxiDataSet.getRowCount() > 0) {
            bxiDataSet.goToRow(bxiDataSet.getRow());
          }
        }
      });
      worker.start();
    }

  }

  private class BxiAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent itemEvent) {
      productBxiInputPanel.setVisible(bxiAssistInputCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        refreshBxiInput();
      }
    }

  }

  /**
   * 批量新增BXI指标明细
   */
  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      RecordSet bxiRecordSet = null;
      HashMap attribute = new HashMap();
      attribute.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      if ( (bxiRecordSet = ProductBxiSelectDialog.select(
          InternalContractFrame.this, conditionTree, attribute, true, false)) !=
          null) {
        // An untouched new row with no product class is dropped rather than posted, so an empty
        // line is not left before the batch of selected rows.
        if (bxiDataSet.isEditingNewRow() &&
            bxiDataSet.isNull("PROD_CLS_ID")) {
          bxiDataSet.cancel();
        }
        else {
          bxiDataSet.post();
        }
        bxiDataSet.last(); // 移到最后
        for (int i = 0; i < bxiRecordSet.recordCount(); i++) {
          bxiRecord = bxiRecordSet.getRecord(i);
          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String edition = bxiRecord.getField("EDITION").getString();
          String egnStr = bxiRecord.getField("EGN_STR").getString();
          String satNum = bxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

          bxiDataSet.insertRow(false);
          bxiRecord = bxiRecordSet.getRecord(i);
          bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiDataSet.setString("EDITION", edition);
          bxiDataSet.setString("EGN_STR", egnStr);
          // SAT_NUM takes priority over BLK_SPEC_NUM. Only when both are empty are the quantities
          // filled from the eigen string.
          if (satNum.length() > 0) {
            bxiDataSet.setString("SAT_NUM", satNum);
          }
          else if (blkSpecNum.length() > 0) {
            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
          }
          // Each selected record becomes its own new row with one box, even when an existing row
          // has the same product key.
          bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE); // 数箱栏位默认一箱
          bxiDataSet.post();
        }
      }
    }

  }

  /**
   * 清除所有BXI指标明细
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      bxiDataSet.deleteAllRows();
    }

  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet specRecordSet = null;
      if ( (specRecordSet = SpecInProductSelectDialog.select(
          InternalContractFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"),
          false)) != null) {
        // The selected spec is kept in specRecord. Only the first selected record is used, and
        // cancelling returns null, which leaves the cell unchanged.
        specRecord = specRecordSet.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(specRecordSet.getRecord(0).getField("SPEC_NUM").getString());
        return v;
      }
      return null;
    }

  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Color, product class and product code editing on BXI lines delegate to the detail set's
      // listeners, so both grids follow the same lookup and validation rules.
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().
          customEdit(dataSet, column);
    }

  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newVariant)
        throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          dataSet, column, newVariant);
    }

  }

  /**
   * 计算指标明细价格
   */
  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcPrices(column);
    }

  }

  /**
   * 计算指标明细价格及金额
   */
  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      // Prices are recalculated before amounts, because the amount calculation uses the updated
      // prices.
      calcPrices(column);
      calcAmounts(column);
    }

  }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws
        Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(dataSet, column, newVariant);
    }

  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }

  }

  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newVariant) throws
        Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          dataSet, column, newVariant);
    }

  }

  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newVariant) {
      if (!newVariant.isNull()) {
        // The quantity is rounded half-up to the row's QTY_DIGIT scale before it is stored. With
        // QTY_DIGIT 2, a value of 1.005 becomes 1.01.
        newVariant.setBigDecimal(newVariant.getBigDecimal().setScale(dataSet.
            getBigDecimal("QTY_DIGIT").
            intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }

  }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcAmounts(column);
    }

  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldVariant) {
      calcAmounts(column);
    }

  }

  /**
   * 删除BXI指标明细
   */
  private class BxiDeleteAction
      extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (! (Beans.isDesignTime())) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // Internal row ids are collected before anything is deleted, because deleting a row shifts
      // the visible row indexes of the rows after it.
      if (bxiTable.getSelectedRowCount() > 1) { // 用于处理多选时的删除
        // 把所有删除之明细的行用int数组表示出来
        int[] selRows = bxiTable.getSelectedRows();
        // 根据行号取出所有明细行的InternalRow
        long[] internalRows = new long[selRows.length];
        for (int i = 0; i < selRows.length; i++) {
          bxiDataSet.goToRow(selRows[i]);
          internalRows[i] = bxiDataSet.getInternalRow();
        }
        // 把所有删除之明细的行用long数组表示出来
        long[] deleteInternalRows = internalRows;
        // 根据内部InternalRow逐个删除
        for (long internalRow : deleteInternalRows) {
          bxiDataSet.goToInternalRow(internalRow);
          bxiDataSet.deleteRow();
        }
      }
      else {
        // With one row or no selection, only the current row of the data set is deleted.
        bxiDataSet.deleteRow();
      }
    }

  }

}

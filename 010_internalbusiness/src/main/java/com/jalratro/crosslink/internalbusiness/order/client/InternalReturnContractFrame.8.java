package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class InternalReturnContractFrame extends MasterDetailFrame {

  private ProductBxiInputPanel bxiInputPanel;
  private JCheckBox bxiAssisInputCheck;

  private JdbTable bxiTable;
  private JdbButton actionButton;
  private JMenuItem extOpMenuItemThree;
    private TdDataSet bxiDataSet;

  private ConditionTree conditionTree = new ConditionTree();
  private String delivMode;
  private BigDecimal[] amounts = new BigDecimal[4];

  private boolean bulkBxiEnabled = true;

  private String bxiSelectFilter = null;
  private HashMap<String, Object> bxiSelectParams = null;

  private AbolishAction abolishAction = new AbolishAction();

  private Record bxiRecord = null;
  private Record productRecord = null;

  private String loadedContractNum = null;
  private RecordSet contractPriceSet = null;
  private RecordSet contractBxiSet = null;

  /**
     * 
     * <p>Description: 按发货方式校验用户与提货仓库/收货仓库</p>
     * 
     */
    private boolean validateWarehouseUser(String maintainedUser, VariantHolder<String> message) {
        // The warehouse check depends on the delivery mode, so delivMode must be set before this
        // runs. Each branch passes the same message holder, so the failing check's text is what
        // comes back to the caller.
        if (delivMode.equals("DELIVER")) {
            if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message))
                return false;
        } else if (delivMode.equals("RECEIVER")) {
            if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message))
                return false;
        } else if (delivMode.equals("DELIVER AND RECEIVER")) {
            // Both warehouses must pass in this mode. Because of short-circuit evaluation, the
            // receiving warehouse is not checked once the delivering one fails, so the message
            // describes the first failure.
            if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message)
                    || !SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message)) {
                return false;
            }
        } else {
            // For any other mode, passing either warehouse is enough. False is returned only when
            // the user fails both, and the message then holds the receiving-warehouse result.
            if (!SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), message)
                    && !SysUserPaHelper.validate(null, maintainedUser, masterDataSet.getBigDecimal("RCV_WAREH_ID"), message)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // Navigating to another master row drops the cache key, so the next price or line lookup
        // reloads from the server.
        loadedContractNum = null;
        this.buildStockParams();
    }

    @Override
    protected void afterCancel() {
        super.afterCancel();
        this.buildStockParams();
    }

    /**
     * 
     * 
     * 
     * <p>Description: 确认是否清除明细. 如果明细行数大于 0 时
     *  询问用户, 否则什么也不做并返回 true. 如果用户
     *  选择清除时会清除掉所有明细行并返回 true, 否则返回 false</p>
     * 
     * @param markedProperty
     * @return true - 通过; false - 不通过;
     */
    private boolean confirmClearDetails(String markedProperty) {
        // Both the detail lines and the bxi lines count. The prompt appears if either has rows,
        // and a yes answer clears both.
        if (this.detailDataSet.getRowCount() > 0 || this.bxiDataSet.getRowCount() > 0) {
            // 0: YES_NO option, 3: question message, 0: YES answer
            if (JOptionPane.showConfirmDialog(InternalReturnContractFrame.this, MessageFormat.format(DataModel
                    .getDefault().getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), markedProperty), this
                    .getTitle(), 0, 3) != 0) {
                // When the user declines, the existing lines are kept, and false tells the caller
                // to reject the property change.
                return false;
            } else {
                this.detailDataSet.deleteAllRows();
                this.bxiDataSet.deleteAllRows();
            }
        }
        return true;
    }
    
    /**
     *
     *
     * <p>Description: 确保合同价格数据集与自动行数据集已经装载</p>
     */
    private void loadContract() throws RemoteException, Exception {
        // The contract price and line sets are cached per IBC_NUM and reloaded only when the
        // master's contract number differs from the cached one.
        if (!masterDataSet.getString("IBC_NUM").equals(loadedContractNum)) {
            InternalContract obj = (InternalContract) new RMIProxy(
                    Consumer.getDefaultConsumer().getSession())
                    .newStub(InternalContract.class);
            VariantHolder<RecordSet[]> assistValues = new VariantHolder<RecordSet[]>();
            // The call fills the holder slots; only slot 1 (prices) and slot 2 (contract lines)
            // are kept below.
            assistValues.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), null };
            VariantHolder<String> errorMessage = new VariantHolder<String>();
            BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
            // The cache key is recorded before the remote call is made.
            loadedContractNum = masterDataSet.getString("IBC_NUM");
            if (!obj.get(new Object[] { unitId, loadedContractNum }, assistValues,
                    errorMessage)) {
                // A false return from the server is raised as an exception carrying the server's
                // message.
                throw new Exception((String) errorMessage.value);
            }
            contractPriceSet = assistValues.value[1];
            contractBxiSet = assistValues.value[2];
        }
    }
    
    /**
     *
     *
     * <p>Description: 从合同中取价</p>
     */
    private void fillPricesFromContract(String objCode, boolean isClassCode, DataSet objDataSet)
            throws RemoteException, Exception  {
        loadContract();
        int row = -1;
        if (isClassCode) {
            // locate returns the first matching row, or a negative value when there is none. A
            // class code is matched on PROD_CLS_CODE and a product code on PROD_CODE.
            row = contractPriceSet.locate(0, "PROD_CLS_CODE", objCode, 0);
        } else {
            row = contractPriceSet.locate(0, "PROD_CODE", objCode, 0);
        }
        if (row >= 0) {
            // All five price fields are copied from the same contract row, so unit, discount,
            // final, tax and market prices always come from one source.
            objDataSet.setBigDecimal("UNIT_PRICE", contractPriceSet.getRecord(row)
                    .getField("UNIT_PRICE").getNumber());
            objDataSet.setBigDecimal("DISC_RATE", contractPriceSet.getRecord(row).getField(
                    "DISC_RATE").getNumber());
            objDataSet.setBigDecimal("FNL_PRICE", contractPriceSet.getRecord(row).getField(
                    "FNL_PRICE").getNumber());
            objDataSet.setBigDecimal("TAX_RATE", contractPriceSet.getRecord(row).getField(
                    "TAX_RATE").getNumber());
            objDataSet.setBigDecimal("MK_UNIT_PRICE", contractPriceSet.getRecord(row).getField(
                    "MK_UNIT_PRICE").getNumber());
        } else {
            // A code not present in the contract is an error, and its message names the contract
            // number and the missing code.
            if (isClassCode) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_PROD_CLS_NOT_FOUND_IN_DOC"), DataModel.getDefault().getCaption("IBC"),
                        masterDataSet.getString("IBC_NUM"), objCode));
            } else {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel.getDefault().getCaption("IBC"),
                        masterDataSet.getString("IBC_NUM"), objCode));
            }
        }
    }

    /**
     *
     *
     * <p>Description: 从合同检查自动行</p>
     */
    private void checkBxiInContract(String clsCode, BigDecimal colorId, String edition,
            String egnStr, DataSet objDataSet) throws RemoteException, Exception  {
        loadContract();
        int row = -1;
        // A line matches only when class, color, edition and eigen string are all equal.
        row = contractBxiSet.locate(0, new String[] { "PROD_CLS_CODE", "COLOR_ID",
                "EDITION", "EGN_STR" }, new Object[] { clsCode, colorId,
                edition, egnStr }, 0);
        // a line missing from the contract is only allowed when SPL_ENABLED is set
        if (row < 0 && !BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_BXI_NOT_FOUND_IN_DOC"), DataModel.getDefault().getCaption("IBC"),
                    masterDataSet.getString("IBC_NUM"), ProductBxiHelper.getDescription(new Object[] { clsCode, colorId,
                            edition, egnStr })));
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:AbolishAction(作废)</p>
     * 
     * <p>Description: 确认后作废退货合同</p>
     * 
     */
    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // The abolish action runs only on a YES answer (0). Any other choice leaves the
            // contract untouched.
            if (JOptionPane.showConfirmDialog(InternalReturnContractFrame.this, MessageFormat
                    .format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("IRC")), InternalReturnContractFrame.this
                    .getTitle(), 0, 3) == 0) {
                InternalReturnContractFrame.this.runAction(abolishAction);
            }
        }
    }

    /**
     * <p>Title:BxiAssisInputCheckItemListener </p>
     * <p>Description: 显示或隐藏自动行辅助录入面板</p>
     */
    private class BxiAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // The unit scopes are refreshed only when the panel is shown, not when it is hidden.
            bxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());
            if (bxiInputPanel.isVisible()) {
                refreshUnitScopes();
            }
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiBatchAction(自动行 添加多行)</p>
     * 
     * <p>Description: 选择产品后批量添加自动行</p>
     * 
     */
    private class BxiBatchAction extends AbstractAction {

        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if (!Beans.isDesignTime()) {
                // The icon is not loaded at design time, where class-loader resources may not be
                // available.
                ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png"));
                putValue(javax.swing.Action.SMALL_ICON, icon);
            }
            putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("BULK_BXI_ENABLED", bulkBxiEnabled);
            RecordSet rs = null;
            // A null result means the dialog was cancelled, so nothing is changed.
            if ((rs = ProductBxiSelectDialog.select(InternalReturnContractFrame.this, bxiSelectFilter,
                    bxiSelectParams, conditionTree, param, true, false)) == null) {
                return;
            }
            // An untouched new row, with no product class yet, is discarded. Any other pending
            // edit is posted first, so the appended rows are not mixed into an open edit.
            if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
                bxiDataSet.cancel();
            } else {
                bxiDataSet.post();
            }
            // Move to the end so that each insertRow(false) adds its row after the existing lines.
            bxiDataSet.last();
            for (int i = 0; i < rs.recordCount(); i++) {
                String prodClsCode;
                BigDecimal colorId;
                String edition;
                String egnStr;
                String satNum;
                String blkSpecNum;
                // Every field is read before insertRow, and the record is read again afterwards.
                bxiRecord = rs.getRecord(i);
                prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
                colorId = bxiRecord.getField("COLOR_ID").getNumber();
                edition = bxiRecord.getField("EDITION").getString();
                egnStr = bxiRecord.getField("EGN_STR").getString();
                satNum = bxiRecord.getField("SAT_NUM").getString();
                blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
                bxiDataSet.insertRow(false);
                bxiRecord = rs.getRecord(i);
                bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                bxiDataSet.setString("EDITION", edition);
                bxiDataSet.setString("EGN_STR", egnStr);
                // An assortment number takes priority over a block spec number. When neither is
                // present, quantities are filled from the eigen string.
                if (satNum.length() > 0) {
                    bxiDataSet.setString("SAT_NUM", satNum);
                } else if (blkSpecNum.length() > 0) {
                    bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                } else {
                    SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
                }
                // Each line added in bulk starts at one box.
                bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                bxiDataSet.post();
            }
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiClearAction(自动行 清空明细)</p>
     * 
     * <p>Description: 清除所有行</p>
     * 
     */
    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png"));
                putValue(javax.swing.Action.SMALL_ICON, icon);
            }
            putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // This removes every bxi line without asking the user, unlike confirmClearDetails.
            bxiDataSet.deleteAllRows();
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetBlkSpecNumColumnCustomEditListener(规格钻取)</p>
     * 
     * <p>Description: 选择产品规格</p>
     * 
     */
    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;
            Variant value = null;
            // A null return leaves the column unchanged when the dialog is cancelled. Only the
            // first selected spec is used, and it is also kept in productRecord.
            if ((rs = SpecInProductSelectDialog.select(InternalReturnContractFrame.this, dataSet
                    .getBigDecimal("PROD_CLS_ID"), false)) != null) {
                productRecord = rs.getRecord(0);
                value = new Variant(Variant.STRING);
                value.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
            }
            return value;
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetColorCodeColumnCustomEditListener(颜色代码钻取)</p>
     * 
     * <p>Description: 使用明细数据集的颜色代码钻取</p>
     * 
     */
    private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The bxi color code uses the same drill-down as the detail lines, so the detail
            // COLOR_CODE column must have a custom edit listener.
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(
                    dataSet, column);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetColorIdColumnChangeListener(颜色ID改变)</p>
     * 
     * <p>Description: 使用明细数据集的颜色ID校验</p>
     * 
     */
    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException,
                Exception {
            // The bxi color ID is validated by the detail COLOR_ID listener, which must therefore
            // be set on the detail column.
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column,
                    newValue);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetDiscRateColumnChangeListener(折扣率改变)</p>
     * 
     */
    private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // A discount change recomputes the related prices. Amounts are recomputed only when
            // the final price changes.
            updatePrices(column);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetFnlPriceColumnChangeListener(定价改变)</p>
     * 
     */
    private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Prices are updated before amounts, so the amounts use the new final price.
            updatePrices(column);
            recalcAmounts(column);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetMkUnitPriceColumnChangeListener(市场价改变)</p>
     * 
     */
    private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // A market price change affects amounts only.
            recalcAmounts(column);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetProdClsCodeColumnChangeListener(产品分类代码改变)</p>
     * 
     * <p>Description: 使用明细数据集的产品分类代码校验</p>
     * 
     */
    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Product class codes are validated by the detail column's listener, so both tables
            // accept the same values.
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet,
                    column, newValue);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetProdClsCodeColumnCustomEditListener(产品分类代码钻取)</p>
     * 
     * <p>Description: 使用明细数据集的产品分类代码钻取</p>
     * 
     */
    private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // This reuses the detail PROD_CLS_CODE drill-down, which must be installed on that
            // column.
            return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(
                    dataSet, column);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetProdCodeColumnChangeListener(产品代码改变)</p>
     * 
     * <p>Description: 使用明细数据集的产品代码校验</p>
     * 
     */
    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Product codes are validated through the detail PROD_CODE listener.
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column,
                    newValue);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetQtyColumnChangeListener(数量改变)</p>
     * 
     * <p>Description: 按 QTY_DIGIT 取整数量</p>
     * 
     */
    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            recalcAmounts(column);
        }

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // Rounding mode 4 is ROUND_HALF_UP, and the scale is the row's own QTY_DIGIT. With
                // QTY_DIGIT 0, 2.5 becomes 3. With QTY_DIGIT 2, 1.005 becomes 1.01. A null
                // quantity is left as null.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
            }
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetTaxRateColumnChangeListener(税率改变)</p>
     * 
     */
    private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            recalcAmounts(column);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDataSetUnitPriceColumnChangeListener(发货单价改变)</p>
     * 
     */
    private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // A unit price change recomputes the derived prices.
            updatePrices(column);
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiDeleteAction(自动行 删除一行)</p>
     * 
     * <p>Description: 删除选中的行</p>
     * 
     */
    private class BxiDeleteAction extends AbstractAction {

        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png"));
                putValue(javax.swing.Action.SMALL_ICON, icon);
            }
            putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] rows = bxiTable.getSelectedRows();
                long[] locators = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    // Turn the visible row positions into internal locators before deleting
                    // anything. Each delete shifts the positions of the rows below it. For
                    // example, with rows 2 and 5 selected, deleting row 2 moves the old row 5 to
                    // position 4.
                    bxiDataSet.goToRow(rows[i]);
                    locators[i] = bxiDataSet.getInternalRow();
                }
                for (long locator : locators) {
                    bxiDataSet.goToInternalRow(locator);
                    bxiDataSet.deleteRow();
                }
            } else {
                // With one row or none selected, the current row of the data set is deleted.
                bxiDataSet.deleteRow();
            }
        }
    }

    /**
     * @exclude
     * 
     * <p>Title:BxiNewAction(自动行 添加行)</p>
     * 
     * <p>Description: 添加一行</p>
     * 
     */
    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png"));
                putValue(javax.swing.Action.SMALL_ICON, icon);
            }
            putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                bxiDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // Insert failures are routed to registered exception listeners, with the table as
                // the source component. The exception is rethrown only when no listeners are
                // registered.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiDataSet, bxiTable, ex));
                } else
                    throw ex;
            }
        }
    }
}

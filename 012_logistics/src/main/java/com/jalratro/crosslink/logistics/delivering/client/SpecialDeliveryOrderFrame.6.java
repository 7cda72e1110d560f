package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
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
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * <p>Title: Cross-chain platform / Logistics subsystem / Delivering subsystem</p>
 *
 * <p>Description: 特价交货单</p>
 *
 */
public class SpecialDeliveryOrderFrame extends MasterDetailFrame {
    /**
	 * 包装箱辅助输入选项
	 */
    private JCheckBox bxiAssisCheckBox;
    private TableScrollPane detailScrollPane;
    /**
	 * 文档总箱数
	 */
    private JLabel bxiTtlBoxLabel;
    /**
	 * 往来单位面板
	 */
    private PssInfoPanel pssInfoPanel;
    /**
	 * 操作面板
	 */
    private ProductInputPanel productInputPanel;
    /**
	 * 包装箱面板
	 */
    private ProductBxiInputPanel productBxiInputPanel;
    /**
	 * 列表面板
	 */
    private JPanel bottomPanel;
    /**
	 * 属性面板
	 */
    private JPanel attrPanel;
    /**
	 * 属性列表
	 */
    private PropertyListPanel propertyListPanel;
    /**
     * 输入数据集
     */
    private TdDataSet bulkDataSet;
    /**
     * 单据属性数据集
     */
    private StorageDataSet docAttrDataSet;
    /**
     * 选中的包装数据
     */
    private Record bindingRecord;
    /**
     * 选中的规格记录
     */
    private Record selectedBxiRecord = null;
    /**
     * 价格
     */
    private PriceValue priceValue = new PriceValue();
    /**
     * 更新字段名
     */
    private String currentColumnName = null;
    private boolean autoRefresh = true;
    /**
     * 属性
     */
    private RecordSet attrRecords = new RecordSet();
    /**
     * 默认税率
     */
    private BigDecimal defaultTaxRate;
    /**
     * 交货模式
     */
    private String delivMode = "";
    private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
                                 getEnv(
                                         "OWNER_ID");
    private AbolishAction abolishAction = new AbolishAction();
    /**
     * 上次的收货单位
     */
    private BigDecimal emptyId = Global.UNKNOWN_ID;

    /**
     * Purpose: 刷新往来单位范围
     *
     */
    private void updateUnitScope() {
        // emptyId holds the receiving unit from the previous call; comparing against it detects a
        // change of receiving unit.
        BigDecimal unitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("RCV_UNIT_ID"))
            unitId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
        boolean flag = false;
        // The scope is rebuilt when it is still empty (seeded with the owner company first), when
        // the receiving unit has changed, or when the delivery mode is not C. In mode C with the
        // same unit, the scope is left as it is.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            flag = true;
        } else if (unitId.compareTo(emptyId) != 0 ||
                   !delivMode.equals("C")) {
            flag = true;
        }
        if (flag) {
            // Entries for the owner and for the previous receiving unit are removed before
            // re-adding, so switching units does not leave the old unit's warehouses in scope.
            pssInfoPanel.removeWarehouses(ownerId);
            pssInfoPanel.removeWarehouses(emptyId);
            pssInfoPanel.removeCompany(emptyId);
            // Mode W always uses the order's delivering warehouse, and mode D uses it only when
            // one is set; otherwise all of the owner's warehouses are added.
            if ( (delivMode.equals("W"))
                || (delivMode.equals("D")
                    && !masterDataSet.isNull("DELIV_WAREH_ID"))) {
                pssInfoPanel.addWarehouses(new BigDecimal[] {
                                           masterDataSet.getBigDecimal(
                        "DELIV_WAREH_ID")});
            } else {
                pssInfoPanel.addWarehouses(ownerId);
            }
            if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
                pssInfoPanel.addCompany(unitId);
            }
            // The same rule applies to the receiving side; if no warehouse is given, the receiving
            // unit's warehouses are added, but only when a unit is known.
            if ( (delivMode.equals("W"))
                || (delivMode.equals("D")
                    && !masterDataSet.isNull("RCV_WAREH_ID"))) {
                pssInfoPanel.addWarehouses(new BigDecimal[] {
                                           masterDataSet.getBigDecimal(
                        "RCV_WAREH_ID")});
            } else {
                if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
                    pssInfoPanel.addWarehouses(unitId);
                }
            }
            pssInfoPanel.refreshUnitScope();

            // Both input panels share the info panel's scope, so they must be refreshed after that
            // scope has been rebuilt.
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();
            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();

            // The delivering warehouse is pushed as the current unit only when a row exists or a
            // new row is being edited and the warehouse is not null.
            if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
                !masterDataSet.isNull("DELIV_WAREH_ID")) {
                pssInfoPanel.setUnitId(masterDataSet.getBigDecimal(
                        "DELIV_WAREH_ID"));
                productInputPanel.setUnitId(masterDataSet.getBigDecimal(
                        "DELIV_WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal(
                        "DELIV_WAREH_ID"));
            }
        }
        // Stored after the rebuild, so the next call compares against this unit.
        emptyId = unitId;
    }

    /**
     * Purpose: 刷新价格
     * @param dataSet
     * @param flag
     * @param str
     *
     */
    private void refreshPrices(DataSet dataSet, boolean flag, String str) throws
            Exception {
        BigDecimal bigDecimal = dataSet.getBigDecimal("PROD_CLS_ID");
        String s = masterDataSet.getString("DELIV_MODE");
        boolean flag1 = false;
        // Prices are cached per product class: the server is queried only when the class differs
        // from the one last priced, and otherwise the cached PriceValue is reused.
        if (priceValue.prodClsId == null) {
            flag1 = true;
        } else if (!priceValue.prodClsId.equals(dataSet.getBigDecimal(
                "PROD_CLS_ID"))) {
            flag1 = true;
        }
        if (flag1) {
            com.jalratro.crosslink.pricing.types.PriceValue _price =
                    new PriceValue();
            VariantHolder variantholder = new VariantHolder();
            VariantHolder variantholder1 = new VariantHolder();
            variantholder.value = _price;
            boolean flag2 = true;
            // The delivery mode picks the price source: OTHR reads retail price list PB, DISL
            // reads sales price list SP, and every other mode reads purchase price list SP.
            if (s.equals("OTHR")) {
                RetailPrice retailprice = (RetailPrice) (new RMIProxy(
                        Consumer.getDefaultConsumer().
                        getSession())).newStub(com.jalratro.crosslink.
                                               pricing.retail.intf.
                                               RetailPrice.class);
                // A null receiving warehouse falls back to Global.GLOBAL_ID, so the lookup still
                // has a target.
                if (!retailprice.get(masterDataSet.getBigDecimal(
                        "UNIT_ID"),
                                       masterDataSet.getBigDecimal(
                        "RCV_WAREH_ID") == null ? Global.GLOBAL_ID :
                                       masterDataSet.
                                       getBigDecimal("RCV_WAREH_ID"),
                                       "PB", bigDecimal, variantholder,
                                       variantholder1)) {
                    flag2 = false;
                }
            } else if (s.equals("DISL")) {
                SalesPrice salesprice = (SalesPrice) (new RMIProxy(Consumer.
                        getDefaultConsumer().
                        getSession())).newStub(com.jalratro.crosslink.
                                               pricing.sales.intf.SalesPrice.
                                               class);
                String s1 = "SP";
                BigDecimal bigDecimal1;
                // A null receiving unit falls back to Global.GLOBAL_ID in the same way.
                if (masterDataSet.isNull("RCV_UNIT_ID")) {
                    bigDecimal1 = Global.GLOBAL_ID;
                } else {
                    bigDecimal1 = masterDataSet.getBigDecimal(
                            "RCV_UNIT_ID");
                }
                if (!salesprice.get(masterDataSet.getBigDecimal(
                        "UNIT_ID"),
                                    bigDecimal1, s1,
                                    null, bigDecimal, variantholder,
                                    variantholder1)) {
                    flag2 = false;
                }
            } else {
                PurchasePrice purchaseprice = (PurchasePrice) (new RMIProxy(
                        Consumer.getDefaultConsumer().
                        getSession())).newStub(com.jalratro.crosslink.
                                               pricing.purchase.intf.
                                               PurchasePrice.class);
                String s1 = "SP";
                BigDecimal bigDecimal1;
                if (masterDataSet.isNull("RCV_UNIT_ID")) {
                    bigDecimal1 = Global.GLOBAL_ID;
                } else {
                    bigDecimal1 = masterDataSet.getBigDecimal(
                            "RCV_UNIT_ID");
                }
                if (!purchaseprice.get(null,
                                       bigDecimal1, s1,
                                       null, bigDecimal, variantholder,
                                       variantholder1)) {
                    flag2 = false;
                }
            }
            if (flag2) {
                priceValue = (PriceValue) variantholder.value;
            } else {
                // A failed lookup stores an empty PriceValue, whose null prodClsId sends every row
                // to the clearing branch until a lookup succeeds.
                priceValue = new PriceValue();
            }
        }
        if (priceValue.prodClsId != null) {
            // 赋值
            dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
            dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
            dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
            // The default tax rate is used when the price record carries no tax rate.
            dataSet.setBigDecimal("TAX_RATE",
                    priceValue.taxRate != null ? priceValue.taxRate :
                    defaultTaxRate);
        } else {
            // 清零
            dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
            // The discount is reset to 1 rather than 0, so that a later unit price entry gives a
            // final price equal to the unit price.
            dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
            dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
            dataSet.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
        }
    }

    /**
     * Purpose: 单价、折扣与优惠价之间互相重算
     * @param column   DataSet字段
     *
     */
    private void onPriceColumnChanged(Column column) {
        // Re-entry guard: the setBigDecimal calls below fire this handler again for the column
        // they write, so a nested call returns at once instead of recalculating in a loop.
        if (currentColumnName != null)
            return;
        currentColumnName = column.getColumnName();
        try {
            DataSet dataset = column.getDataSet();
            if (currentColumnName.equals("UNIT_PRICE") ||
                currentColumnName.equals("DISC_RATE")) {
                if (!dataset.isNull("UNIT_PRICE") &&
                    !dataset.isNull("DISC_RATE")) {
                    // The final price is the unit price times the discount rate, worked in double,
                    // so 100 × 0.8 gives 80 (with any binary rounding that double carries).
                    dataset.setBigDecimal("FNL_PRICE",
                                          new BigDecimal(dataset.
                            getBigDecimal("UNIT_PRICE").doubleValue() *
                            dataset.getBigDecimal("DISC_RATE").
                            doubleValue()));
                } else {
                    // If either input is null, the final price cannot be derived and is nulled
                    // rather than left stale.
                    dataset.setAssignedNull("FNL_PRICE");
                }
            }
            if (currentColumnName.equals("FNL_PRICE")) {
                if (dataset.isNull("FNL_PRICE")) {
                    // Clearing the final price clears both of its inputs so the three columns stay
                    // consistent.
                    dataset.setAssignedNull("UNIT_PRICE");
                    dataset.setAssignedNull("DISC_RATE");
                } else if (!dataset.isNull("UNIT_PRICE") &&
                           dataset.getBigDecimal("UNIT_PRICE").
                           doubleValue() != 0.0) {
                    // The discount rate is worked back from the final price, e.g. 80 / 100 gives
                    // 0.8; this branch is only taken when the unit price is non-zero, so it never
                    // divides by zero.
                    dataset.setBigDecimal("DISC_RATE",
                                          new BigDecimal(dataset.
                            getBigDecimal("FNL_PRICE").doubleValue() /
                            dataset.getBigDecimal("UNIT_PRICE").
                            doubleValue()));
                } else {
                    // With no usable unit price, the final price becomes the unit price at rate 1,
                    // so 80 yields unit price 80 and discount 1.
                    dataset.setBigDecimal("UNIT_PRICE",
                                          dataset.getBigDecimal(
                            "FNL_PRICE"));
                    dataset.setBigDecimal("DISC_RATE", new BigDecimal(1));
                }
            }
        } finally {
            // Cleared in finally so that an exception during the recalculation cannot leave the
            // guard set and block every later price edit.
            currentColumnName = null;
        }
    }

    /**
     * Purpose: 使用含税单价重算金额与税额
     * @param column
     *
     */
    private void recalculateValueAndTax(Column column) {
        DataSet dataSet = column.getDataSet();
        String s = column.getColumnName();
        // Without a quantity, neither the amount nor the tax can be derived, so both are nulled
        // and nothing else runs.
        if (dataSet.isNull("QTY")) {
            dataSet.setAssignedNull("VAL");
            dataSet.setAssignedNull("TAX");
            return;
        }
        if (s.equals("QTY") || s.equals("FNL_PRICE")) {
            if (dataSet.isNull("FNL_PRICE")) {
                dataSet.setAssignedNull("VAL");
            } else {
                // The amount is the tax-inclusive final price times the quantity, e.g. 11.3 × 10
                // gives 113.
                dataSet.setBigDecimal("VAL",
                                      new BigDecimal(dataSet.getBigDecimal(
                        "FNL_PRICE").doubleValue() *
                                                     dataSet.getBigDecimal(
                        "QTY").doubleValue()));
            }
        }
        // This step runs after the amount step in the same call, so on a QTY or FNL_PRICE change
        // it uses the fresh VAL; on a TAX_RATE change it uses the VAL already stored.
        if (s.equals("QTY") || s.equals("TAX_RATE") ||
            s.equals("FNL_PRICE")) {
            if (!dataSet.isNull("TAX_RATE") &&
                !dataSet.isNull("FNL_PRICE")) {
                // The amount includes tax, so the tax is VAL / (1 + rate) × rate, e.g. 113 / 1.13
                // × 0.13 gives 13.
                dataSet.setBigDecimal("TAX",
                                      new BigDecimal(dataSet.getBigDecimal(
                        "VAL").doubleValue() /
                                                     (1 + dataSet.
                        getBigDecimal("TAX_RATE").doubleValue()) *
                                                     dataSet.getBigDecimal(
                        "TAX_RATE").doubleValue()));
            } else {
                dataSet.setAssignedNull("TAX");
            }
        }
        if (s.equals("TAX")) {
            // The rate is worked back as TAX / (VAL − TAX), e.g. 13 / (113 − 13) gives 0.13; when
            // the tax equals the whole amount the divisor would be zero, so the rate is set to 1
            // instead.
            if (dataSet.getBigDecimal("VAL").subtract(dataSet.
                    getBigDecimal("TAX")).compareTo(BigDecimal.ZERO) ==
                0) {
                dataSet.setBigDecimal("TAX_RATE", BigDecimal.ONE);
            } else {
                dataSet.setBigDecimal("TAX_RATE",
                                      new BigDecimal(dataSet.
                        getBigDecimal("TAX").doubleValue() /
                                                     dataSet.getBigDecimal(
                                                     "VAL").
                                                     subtract(dataSet.
                        getBigDecimal("TAX")).doubleValue()));
            }
        }
    }

    /**
     * Purpose: 选择不同单据时，刷新往来单位范围
     * （overrides      MasterDetailFrame）
     *
     */
    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // The scope is rebuilt only while a panel that uses it is visible; the check box listener
        // triggers a rebuild when the box panel is shown.
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            updateUnitScope();
        }
    }

    /**
     * Purpose: 保存前写回单据属性，并合并包装箱明细
     * (overrides MasterDetailFrame)
     *
     */
    protected boolean beforeSave() {
        try {
            // 单据属性格式验证
            if (propertyListPanel.isModified()) {
                // 待选属性如果未在输入属性中，那么就删除
                attrRecords.clear();
                propertyListPanel.store(attrRecords);

                int index = 0;
                // Rows are walked from last to first because deleteRow shifts the rows after it; a
                // forward walk would skip rows.
                int i = docAttrDataSet.rowCount() - 1;
                while (i >= 0) {
                    docAttrDataSet.goToRow(i);
                    String attrType = docAttrDataSet.getString("ATTR_TYPE");
                    if ( (index = attrRecords.locate(0,
                            "ATTR_TYPE",
                            attrType, 0)) >= 0) {
                        // 如果不为空
                        String value = attrRecords.getRecord(index).getField(
                                "ATTR_VAL").getString();
                        if (value.trim().length() > 0) {
                            if (!docAttrDataSet.getString("ATTR_VAL").
                                equals(value))
                                docAttrDataSet.setString("ATTR_VAL",
                                        value);
                        } else {
                            // An attribute whose entered value is blank is deleted instead of
                            // being stored empty.
                            docAttrDataSet.deleteRow();
                        }
                        // Each matched entry is removed from attrRecords, so after the loop only
                        // attribute types that are not yet stored remain, and these are inserted
                        // below.
                        attrRecords.delete(index);
                    } else {
                        docAttrDataSet.deleteRow();
                    }

                    i--;
                }
                for (i = 0; i < attrRecords.recordCount(); i++) {
                    String value = attrRecords.getRecord(i).getField(
                            "ATTR_VAL").getString().trim();
                    // Blank new attributes are not inserted.
                    if (value.length() > 0) {
                        docAttrDataSet.insertRow(false);
                        docAttrDataSet.setString("ATTR_TYPE",
                                                 attrRecords.getRecord(i).
                                                 getField(
                                "ATTR_TYPE").getString());
                        docAttrDataSet.setString("ATTR_VAL", value);
                        docAttrDataSet.post();
                    }
                }
            } else {
                // An unmodified property list is still verified, so invalid values block the save.
                propertyListPanel.verify();
            }
        } catch (Exception e) {
            // On any attribute error, the attribute tab is shown and the exception is rethrown
            // unchecked, which stops the save.
            detailPane.setSelectedComponent(attrPanel);
            throw new RuntimeException(e.getMessage());
        }

        // 保存自动生成的细节数据
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            boolean flag = true;
            // 已修改的记录取原值判断
            if ( (masterDataSet.getStatus() & 2) != 0) {
                DataRow datarow = new DataRow(masterDataSet);
                masterDataSet.getOriginalRow(masterDataSet, datarow);
                flag = BoolStr.getBoolean(datarow.getString("BXI_ENABLED"));
            }
            if (flag) {
                // When box input was already on, pending detail edits are discarded with reset;
                // otherwise all detail rows are deleted. In both cases the detail is then rebuilt
                // from the box rows.
                detailDataSet.reset();
            } else {
                detailDataSet.deleteAllRows();
            }

            // 将包装箱明细合并到细节
            DataSetHelper.mergeTdDeltaToDataSet(bulkDataSet,
                                                new String[] {"QTY"},
                                                new String[] {"BOX"},
                                                detailDataSet,
                                                new String[] {
                                                "PROD_CLS_ID",
                                                "COLOR_ID",
                                                "SPEC_ID",
                                                "EDITION"},
                                                new String[] {
                                                "PROD_ID",
                                                "PROD_CODE"},
                                                new String[] {"QTY"});
        }

        // Returns true whenever no exception was thrown.
        return true;
    }

    /**
     * Purpose: 重新读取属性
     * (overrides MasterDetailFrame)
     *
     */
    @Override
    protected void afterCancel() {
        try {
            if (propertyListPanel.isModified()) {
                // The property panel is reloaded from attrRecords, which holds the last loaded or
                // stored values. Any load error is ignored so that cancelling always completes.
                propertyListPanel.load(attrRecords); //取消的时候恢复
            }
        } catch (Exception ex) {}

    }


    /**
     * Purpose: 得到操作权限
     * (overrides MasterDetailFrame)
     *
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder result = new VariantHolder();
        // The same holder is reused for each of the four privilege checks.
        canView = SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_VIEW",
                                           Global.UNKNOWN_ID, result);
        canInsert = SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_ADD",
                                             Global.UNKNOWN_ID, result);
        canModify = SysUserPaHelper.validate(null,
                                             "SPECIAL_DELIVERY_ORDER_MODIFY",
                                             Global.UNKNOWN_ID, result);
        canDelete = SysUserPaHelper.validate(null,
                                             "SPECIAL_DELIVERY_ORDER_DELETE",
                                             Global.UNKNOWN_ID, result);
    }

    /**
     * Purpose: 改动主表属性时询问，用户确定同时清除明细中的记录
     * @return true: 未改动或确定删除 false: 取消改动
     *
     */
    private boolean confirmClearDetail(String s) {
        // When there are no detail rows and no box rows, there is nothing to clear, so the change
        // is allowed without asking.
        if (detailDataSet.getRowCount() <= 0 && bulkDataSet.getRowCount() <= 0) {
            return true;
        }
        if (JOptionPane.showConfirmDialog(this,
                                          MessageFormat.format(DataModel.
                getDefault().getSentence(
                        "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), s),
                                          getTitle(),
                                          javax.swing.JOptionPane.YES_NO_OPTION,
                                          javax.swing.JOptionPane.QUESTION_MESSAGE) !=
            javax.swing.JOptionPane.YES_OPTION)
            return false;
        // Only after the user answers yes are both the detail rows and the box rows cleared.
        detailDataSet.deleteAllRows();
        bulkDataSet.deleteAllRows();
        return true;
    }
    
    /**Action*/
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);

        }

        public void actionPerformed(ActionEvent actionevent) {
            // The action runs only after the user confirms with yes.
            if (JOptionPane.showConfirmDialog(SpecialDeliveryOrderFrame.this,
                                              MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                    DataModel.
                    getDefault().getCaption(
                            "SDO")),
                        getTitle(),
                        javax.swing.
                        JOptionPane.YES_NO_OPTION,
                        javax.swing.
                        JOptionPane.QUESTION_MESSAGE) !=
                javax.swing.JOptionPane.YES_OPTION) {
                return;
            }
            runAction(abolishAction);
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The box input panel follows the check box, and the unit scope is refreshed when the
            // panel appears.
            productBxiInputPanel.setVisible(bxiAssisCheckBox.isSelected());
            if (productBxiInputPanel.isVisible()) {
                updateUnitScope();
            }
        }
    }

    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                         new javax.swing.ImageIcon(this.getClass().
                                                   getClassLoader().
                        getResource(
                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            HashMap map = new HashMap();
            map.put("BULK_BXI_ENABLED", autoRefresh);
            RecordSet recordset;
            if ( (recordset = ProductBxiSelectDialog.
                  select(SpecialDeliveryOrderFrame.this,
                         null, map, true, false)) != null) {
                // An empty new row that is still being edited (no product class) is cancelled
                // rather than posted, so it does not become a blank line; any other pending edit
                // is posted first.
                if (bulkDataSet.isEditingNewRow() &&
                    bulkDataSet.isNull("PROD_CLS_ID")) {
                    bulkDataSet.cancel();
                } else {
                    bulkDataSet.post();
                }
                // Moving to the last row first makes each insert append after the existing rows.
                bulkDataSet.last();
                for (int i = 0; i < recordset.recordCount(); i++) {
                    // Kept in a field so that quantity generation can reach the selected packing
                    // record later.
                    bindingRecord = recordset.getRecord(i); //以备自动生成数量的时候用
                    // 先保存品类、颜色、品规等
                    String prodClsCode = bindingRecord.getField(
                            "PROD_CLS_CODE").getString();
                    BigDecimal colorId = bindingRecord.getField(
                            "COLOR_ID").getNumber();
                    String edition = bindingRecord.getField("EDITION").
                                     getString();
                    String egnStr = bindingRecord.getField("EGN_STR").
                                    getString();
                    String satNum = bindingRecord.getField("SAT_NUM").
                                    getString();
                    String blkSpecNum = bindingRecord.getField("BLK_SPEC_NUM").
                                        getString();

                    bulkDataSet.insertRow(false);
                    bindingRecord = recordset.getRecord(i);
                    bulkDataSet.setString("PROD_CLS_CODE", prodClsCode);
                    bulkDataSet.setBigDecimal("COLOR_ID", colorId);
                    bulkDataSet.setString("EDITION", edition);
                    bulkDataSet.setString("EGN_STR", egnStr);

                    // The assortment number takes priority over the block spec number; with
                    // neither, the quantities are filled from the eigen string.
                    if (satNum.length() > 0) {
                        bulkDataSet.setString("SAT_NUM", satNum);
                    } else if (blkSpecNum.length() > 0) {
                        bulkDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    } else {
                        SpecHelper.fillInEigenString(egnStr, bulkDataSet,
                                                     "QTY", true);
                    }
                    // 默认箱数为1
                    bulkDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                    bulkDataSet.post();
                }
            }
        }
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                         new javax.swing.ImageIcon(this.getClass().
                                                   getClassLoader().
                        getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            bulkDataSet.deleteAllRows();
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordset =
                    SpecInProductSelectDialog.
                    select(SpecialDeliveryOrderFrame.this,
                           dataSet.
                           getBigDecimal(
                                   "PROD_CLS_ID"), false);
            if (recordset != null) {
                // Only the first selected record is used; it is kept for later use, and its spec
                // number becomes the cell value. Null is returned if the dialog yields nothing.
                selectedBxiRecord = recordset.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(recordset.getRecord(0).getField("SPEC_NUM").
                                getString());
                return value;
            } else {
                return null;
            }
        }
    }
    private class BxiDataSetColorCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Color editing in the box grid reuses the custom editor of the detail COLOR_CODE
            // column, so that column must have one set.
            return detailDataSet.getColumn("COLOR_CODE").
                    getColumnCustomEditListener().
                    customEdit(dataSet, column);
        }
    }
    
}

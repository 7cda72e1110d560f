package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class RestockAdmeasureFrame extends FunctionFrame {
    private JCheckBox detailCheckBox;
    private JdbComboBox modeComboBox;
    private JMenuItem menuItem;
    private JTabbedPane tabbedPane;
    private JdbTextField warehNumField;
    private JdbButton actionButton;
    private JdbComboBox codeComboBox;
    private JdbComboBox ibcTypeBox;
    private JComboBox docTypeComboBox;
    private JCheckBox caCheckBox;
    private JdbButton lookupButton;
    private JPanel cardPanel;
    private TableScrollPane tableScrollPane;
    private JCheckBox spreadCheckBox;
    private JdbTable suggestionTable;
    private JRadioButton dynamicModeRadio;
    private JRadioButton staticModeRadio;
    private ButtonGroup buttonGroup;
    private JSpinner sellDaysSpinner;
    private JCheckBox includeTodayCheck;
    private JRadioButton minStockRadio;
    private JRadioButton bestStockRadio;
    private JSpinner intervalDaysSpinner;
    private JSpinner reservedDaysSpinner;
    private JSpinner trendSpinner;
    private JCheckBox stockAddedBox;
    private JCheckBox groupByRcvUnitCheckBox;
    private JdbTable resultTable;
    private JdbLabel resultCountLabel;
    private JCheckBox filterOnChangeCheck;
    private CaInfoPanel caInfoPanel;
    private JCheckBox caSendBox;
    private StorageDataSet masterDataSet;
    private StorageDataSet vendeeDataSet;
    private StorageDataSet shopDataSet;
    private StorageDataSet resultDataSet;
    private StorageDataSet suggestionDataSet;
    private StorageDataSet detailDataSet;
    private StorageDataSet slcTypeDataSet;
    private StorageDataSet caDataSet;
    private StorageDataSet codeDataSet;
    private StorageDataSet batchDataSet;
    private StorageDataSet ibcTypeDataSet;
    private StorageDataSet historyDataSet;
    private boolean busy = false;
    private boolean editing = false;
    private boolean loaded = false;
    private boolean modified = false;

    // 缓存设置属性值
    private String settingsText = "";

    private boolean batchMode;
    private boolean ignoreEvents = false;
    
    private String caType = null;
    private boolean caReversedView = false;

    private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private RefreshAction refreshAction = new RefreshAction();
    private NewAction newAction = new NewAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private RemoveAction removeAction = new RemoveAction();
    private GenerateAction generateAction = new GenerateAction();
    private VendeeNewAction vendeeNewAction = new VendeeNewAction();
    private VendeeBatchAction vendeeBatchAction = new VendeeBatchAction();
    private VendeeDeleteAction vendeeDeleteAction = new VendeeDeleteAction();
    private VendeeClearAction vendeeClearAction = new VendeeClearAction();
    private ShopNewAction shopNewAction = new ShopNewAction();
    private ShopBatchAction shopBatchAction = new ShopBatchAction();
    private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
    private ShopClearAction shopClearAction = new ShopClearAction();
    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
    private ResultClearAction resultClearAction = new ResultClearAction();
    private SuggestionSelectAction suggestionSelectAction = new SuggestionSelectAction();
    private SuggestionSelectAllAction suggestionSelectAllAction = new SuggestionSelectAllAction();

    /**
     * Expects response as an array whose elements 2 to 6 are record sets, in order: slc types, CA,
     * codes, batches and ibc types. Elements 0 and 1 are not read here.
     */
    private void loadData(Object response) throws Exception {
        selectAdmeasurePlan((byte) 0, "");

        this.loadIbcTypes();
        
        this.loadSlcTypes();

        final Object[] data = (Object[]) response;
        
        DataSetHelper.loadFromRecordSet(slcTypeDataSet, (RecordSet) data[2]);

        Vector<CodeValue> docTypes = new Vector<>();
        docTypes.add(new CodeValue("SLC_TYPE", DataModel.getDefault().getCaption("SLC")));
        docTypes.add(new CodeValue("IBC_TYPE", DataModel.getDefault().getCaption("IBC")));
        this.docTypeComboBox.setModel(new DefaultComboBoxModel<>(docTypes));
        
        DataSetHelper.loadFromRecordSet(caDataSet, (RecordSet) data[3]);
        
        DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) data[4]);
        
        DataSetHelper.loadFromRecordSet(batchDataSet, (RecordSet) data[5]);
        
        DataSetHelper.loadFromRecordSet(ibcTypeDataSet, (RecordSet) data[6]);

        // 索引
        vendeeDataSet.addIndex(new SortDescriptor("UIDX$", new String[] { "VENDEE_ID" },
                new boolean[1], Locale.getDefault().toString(), 3), null);
        shopDataSet.addIndex(new SortDescriptor("UIDX$", new String[] { "SHOP_ID" },
                new boolean[1], Locale.getDefault().toString(), 3), null);

        // 初始化显示表格
        this.suggestionTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.suggestionTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        this.suggestionTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.suggestionTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.resultTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        this.resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Columns are set up only after every lookup data set is loaded and both tables have their
        // spec header settings.
        this.setupDataSetColumns(data);

        // Defaults used when the remembered settings name no document or business type.
        String docType = "SLC", bizType = "";

        // Selects SLC first so the combo has a selection even if the settings restore nothing.
        this.docTypeComboBox.setSelectedIndex(0);

        this.tabbedPane.setEnabledAt(this.tabbedPane.indexOfComponent(this.cardPanel), true);

        // 恢复记忆的设置
        if (this.settingsText != null) {
            String[] settings = this.settingsText.trim().length() > 0
                ? this.settingsText.split(";") : new String[] {};
            for (String setting : settings) {
                String[] kvp = setting.split("=");
                if (kvp[1].trim().length() == 0) {
                    continue;
                }
                if (kvp[0].equals("SGS_MODE")) {
                    if (kvp[1].equals("DYN") && !this.dynamicModeRadio.isSelected()) {
                        // doClick is used rather than setSelected, so the radio's listeners run
                        // just as for a user click. The isSelected test keeps an already chosen
                        // mode from being clicked again.
                        this.dynamicModeRadio.doClick();
                    } else if (kvp[1].equals("STC") && !this.staticModeRadio.isSelected()) {
                        this.staticModeRadio.doClick();
                    }
                } else if (kvp[0].equals("DOC_TYPE")) {
                    docType = kvp[1];
                } else if (kvp[0].equals("BIZ_TYPE")) {
                    bizType = kvp[1];
                } else if (kvp[0].equals("SGL_RCVR")) {
                    this.caCheckBox.setSelected(BoolStr.getBoolean(kvp[1]));
                } else if (kvp[0].equals("HIST_DAYS")) {
                    // A value that is not an integer throws NumberFormatException out of loadData.
                    this.sellDaysSpinner.setValue(Integer.parseInt(kvp[1]));
                } else if (kvp[0].equals("INTV_DAYS")) {
                    this.intervalDaysSpinner.setValue(Integer.parseInt(kvp[1]));
                } else if (kvp[0].equals("RSVD_DAYS")) {
                    this.reservedDaysSpinner.setValue(Integer.parseInt(kvp[1]));
                } else if (kvp[0].equals("TODAY_INCL")) {
                    this.includeTodayCheck.setSelected(BoolStr.getBoolean(kvp[1]));
                } else if (kvp[0].equals("TREND")) {
                    this.trendSpinner.setValue(new Float(kvp[1]));
                } else if (kvp[0].equals("STK_ADDED")) {
                    this.stockAddedBox.setSelected(BoolStr.getBoolean(kvp[1]));
                } else if (kvp[0].equals("STK_PLCY")) {
                    if (kvp[1].equals("MIN") && !this.minStockRadio.isSelected()) {
                        this.minStockRadio.doClick();
                    } else if (kvp[1].equals("BEST") && !this.bestStockRadio.isSelected()) {
                        this.bestStockRadio.doClick();
                    }
                } else if (kvp[0].equals("SPREADED")) {
                    // One SPREADED flag drives both boxes. The group box is clicked before the
                    // spread box, and neither is ever cleared here, only turned on.
                    if (!this.groupByRcvUnitCheckBox.isSelected()
                        && BoolStr.getBoolean(kvp[1])) {
                        this.groupByRcvUnitCheckBox.doClick();
                    }
                    if (!this.spreadCheckBox.isSelected()
                        && BoolStr.getBoolean(kvp[1])) {
                        this.spreadCheckBox.doClick();
                    }
                }
            }
        }
        // Document and business type are restored only in mode index 0. modified is reset
        // afterwards, so restoring settings alone never counts as an unsaved edit.
        if (this.modeComboBox.getSelectedIndex() == 0) {
            this.docTypeComboBox.setSelectedIndex(docType.equals("IBC") ? 1 : 0);
            if (bizType.length() > 0) {
                this.masterDataSet.setString(docType.equals("IBC")
                    ? "IBC_TYPE" : "SLC_TYPE", bizType);
            }
            this.modified = false;
        }
        
        this.caInfoPanel.setReversed(caReversedView);
    }

    /**
     * Stores the three permission checks in busy, editing and loaded. updateButtonStates reads
     * editing and loaded to decide whether the detail box may be used, depending on batchMode.
     */
    private void loadPermissions() throws Exception {
        VariantHolder holder = new VariantHolder();

        this.busy = SysUserPaHelper.validate(null, "RESTOCK_ADMEASURE",
            Global.UNKNOWN_ID, holder);

        // 内部订单
        this.editing = SysUserPaHelper.validate(null, "INTERNAL_ORDER_CHECK",
            Global.UNKNOWN_ID, holder);

        // 销售订单
        this.loaded = SysUserPaHelper.validate(null, "SALES_ORDER_CHECK",
            Global.UNKNOWN_ID, holder);
    }

    private boolean isLocked() {
        return this.modified;
    }

    /**
     * Does nothing unless the send box is checked. The counterpart unit is the vendee fiscal unit
     * of the current history row, or that row's receive unit when the fiscal unit is null.
     */
    private void sendCaEvent() {
        if (this.caSendBox.isSelected()) {
            
            BigDecimal caOwnerId;
            
            if (this.historyDataSet.isNull("VDE_FSCL_UNIT_ID")) {
                
                caOwnerId = null;
            } else {
                
                caOwnerId = this.historyDataSet.getBigDecimal("VDE_FSCL_UNIT_ID");
            }
            
            HashMap<String, Object> props = new HashMap<>();
            
            props.put("UNIT_ID", this.ownerId);
                        
            props.put("CA_ID", null);
            
            props.put("CA_UNIT_ID", (caOwnerId == null)
                    ? this.historyDataSet.getBigDecimal("RCV_UNIT_ID") : caOwnerId);
            
            props.put("CA_TYPE", this.caType);
            
            this.caInfoPanel.sendEvent(props);
        }
    }
    
    /**
     * Swing components may only be touched on the event dispatch thread, so calls from other
     * threads change nothing.
     */
    private void updateButtonStates() {

        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }

        // 刷新按钮状态
        this.newAction.setEnabled(!this.newAction.isEnabled());
        this.newAction.setEnabled(!this.modified);
        this.saveAction.setEnabled(!this.saveAction.isEnabled());
        this.saveAction.setEnabled(this.modified);
        this.cancelAction.setEnabled(!this.cancelAction.isEnabled());
        this.cancelAction.setEnabled(this.modified);
        // In batch mode the detail box follows the loaded flag, otherwise the editing flag. A box
        // that loses permission is unchecked before it is disabled.
        boolean checked = (!this.batchMode && this.editing) || (this.batchMode && this.loaded);
        if (!checked && this.detailCheckBox.isSelected()) {
            this.detailCheckBox.setSelected(false);
        }
        this.detailCheckBox.setEnabled(checked);

        boolean enabled = this.modeComboBox.getSelectedIndex() <= 0;
        this.warehNumField.setEditable(enabled);
        this.actionButton.setEnabled(enabled);
        this.codeComboBox.setEnabled(enabled);
        this.ibcTypeBox.setEnabled(enabled);
        this.docTypeComboBox.setEnabled(enabled);
        // The single-receiver option only makes sense with at most one vendee and one shop. With
        // more, it is forced off and disabled. It is enabled first because a disabled box is
        // cleared only after being enabled.
        if (this.vendeeDataSet.rowCount() > 1 || this.shopDataSet.rowCount() > 1) {
            if (this.caCheckBox.isSelected()) {
                if (!this.caCheckBox.isEnabled()) {
                    this.caCheckBox.setEnabled(true);
                }
                this.caCheckBox.setSelected(false);
            }
            this.caCheckBox.setEnabled(false);
        } else if (!this.caCheckBox.isEnabled()) {
            this.caCheckBox.setEnabled(true);
        }
       
        // Mode index 0 disables refresh and remove. Other modes allow remove, and allow refresh
        // only while nothing is modified.
        if (this.modeComboBox.getSelectedIndex() == 0) {
            this.refreshAction.setEnabled(false);
            this.removeAction.setEnabled(false);
        } else {
            this.refreshAction.setEnabled(!this.refreshAction.isEnabled());
            this.refreshAction.setEnabled(!this.modified);
            this.removeAction.setEnabled(true);
        }
        this.generateAction.setEnabled(false);
        if (this.modeComboBox.getSelectedIndex() > 0) {
            this.generateAction.setEnabled(true);
        }
        
        if (this.resultDataSet.rowCount() > 0) {
            this.resultDeleteAction.setEnabled(true);
            this.resultClearAction.setEnabled(true);
        } else {
            this.resultDeleteAction.setEnabled(false);
            this.resultClearAction.setEnabled(false);
        }

        // 选取建议
        if (this.suggestionDataSet.rowCount() > 0) {
            this.suggestionSelectAction.setEnabled(true);
            this.suggestionSelectAllAction.setEnabled(true);
        } else {
            this.suggestionSelectAction.setEnabled(false);
            this.suggestionSelectAllAction.setEnabled(false);
        }
        
        // 结果条目数
        if (this.resultTable.getDataSet().isOpen()) {
            this.resultCountLabel.setText(Integer.toString(this.resultTable.getDataSet().getRowCount()));
        } else {
            this.resultCountLabel.setText("0");
        }
       
        // 删除或清空店铺
        if (this.shopDataSet.rowCount() > 0) {
            this.shopDeleteAction.setEnabled(true);
            this.shopClearAction.setEnabled(true);
        } else {
            this.shopDeleteAction.setEnabled(false);
            this.shopClearAction.setEnabled(false);
        }
   
        // 增加或批量店铺
        this.shopNewAction.setEnabled(!this.caCheckBox.isSelected() || this.shopDataSet.rowCount() == 0);
        this.shopBatchAction.setEnabled(this.shopNewAction.isEnabled());
        
        // 增加或批量客户
        this.vendeeNewAction.setEnabled(!this.caCheckBox.isSelected() || this.vendeeDataSet.rowCount() == 0);
        this.vendeeBatchAction.setEnabled(this.vendeeNewAction.isEnabled());
        
        // 删除或清空客户
        if (this.vendeeDataSet.rowCount() > 0) {
            this.vendeeDeleteAction.setEnabled(true);
            this.vendeeClearAction.setEnabled(true);
        } else {
            this.vendeeDeleteAction.setEnabled(false);
            this.vendeeClearAction.setEnabled(false);
        }
              
        // 编辑已有单据时不可切换
        this.modeComboBox.setEnabled(true);
        if (this.modified && this.modeComboBox.getSelectedIndex() > 0) {
            this.modeComboBox.setEnabled(false);
        }
    }

    /**
     * Copies receive units from the result set into historyDataSet. Nothing happens unless the
     * filter-on-change box is checked. noSelection rebuilds the list from every result row,
     * otherwise only the current result row is merged. clear only removes the current history row,
     * and only when no result rows are left.
     */
    private void syncReceiveUnits(boolean noSelection, boolean clear) {
        
        if (!this.filterOnChangeCheck.isSelected()) {
            return;
        }

        StorageDataSet lookUpDataSet = this.resultDataSet;

        try {
            // Delete is allowed only for the duration of this block. finally turns it off again
            // even if deleting throws.
            this.historyDataSet.setEnableDelete(true);

            if (clear) {
                if (lookUpDataSet.rowCount() == 0) {
                    this.historyDataSet.deleteRow();
                }
                return;
            }
            
            if (noSelection) {
                this.historyDataSet.deleteAllRows();
            }
        } finally {
            this.historyDataSet.setEnableDelete(false);
        }

        try {
            // ignoreEvents is raised while rows are inserted, and is always lowered in finally.
            this.ignoreEvents = true;
            this.historyDataSet.setEnableInsert(true);
            DataRow keys = new DataRow(this.historyDataSet, "RCV_UNIT_NUM");

            int length = 1;
            if (noSelection) {
                length = lookUpDataSet.rowCount();
            }

            // 已有的收货单位只更新数量，否则新增
            for (int i = 0; i < length; i++) {
                if (noSelection) {
                    lookUpDataSet.goToRow(i);
                }
                keys.setString("RCV_UNIT_NUM", lookUpDataSet.getString("RCV_UNIT_NUM"));
                if (this.historyDataSet.rowCount() == 0 || !this.historyDataSet.locate(keys, 32)) {
                    this.historyDataSet.insertRow(false);
                    lookUpDataSet.copyTo(this.historyDataSet);
                    // In batch mode a new row also gets the credit balance, looked up by fiscal
                    // unit when present and by receive unit otherwise.
                    if (this.batchMode) {
                        this.historyDataSet.setBigDecimal("CR_BAL", this.getAccountBalance(
                            (lookUpDataSet.isNull("VDE_FSCL_UNIT_ID"))
                                ? lookUpDataSet.getBigDecimal("RCV_UNIT_ID")
                                : lookUpDataSet.getBigDecimal("VDE_FSCL_UNIT_ID")));
                    }
                    this.historyDataSet.post();
                } else {
                    this.historyDataSet.setBigDecimal("RCV_QTY_SUM", lookUpDataSet.getBigDecimal("RCV_QTY_SUM"));
                }
            }
        } finally {
            this.historyDataSet.setEnableInsert(false);
            this.ignoreEvents = false;
            // Always leaves the cursor on the first history row, even when an insert fails.
            this.historyDataSet.goToRow(0);
        }
        lookUpDataSet.refilter();
    }

    /**
     * The warehouse number is read from the text field, not the data set. Text of only spaces
     * counts as missing and raises the required-column error for WAREH_NUM.
     */
    private void checkWarehouseNum(ReadWriteRow data, ReadRow constraints) throws Exception {
        if (this.warehNumField.getText().trim().length() == 0) {
            throw new ColumnRequiredException(this.masterDataSet.getColumn("WAREH_NUM"), this.warehNumField);
        }
    }
}

/*
 * Builds a desktop screen that collects box codes for receiving into one chosen warehouse and
 * sends the list to the remote BoxReceive service, which generates the receipt documents. Opening
 * the frame the first time runs loadSettings on the background wire worker, then applyLoadedData
 * on the worker's hook to fill the lookup datasets and insert the single header row. Box codes
 * come from typing in the table, the scanner input panel or a data-collector import, and every
 * path ends in the BOX_CODE column validator: it asks the server to check the box, copies the box
 * and source-document fields into the row and posts it. The table shows listDataSet, or
 * bxiDetailDataSet layered over bxiListDataSet when the header BXI_ENABLED flag is on, and
 * switching that flag empties all three. headerDataSet, the two unit-record caches and the merging
 * checkbox are shared by the listeners, and a GDN source document locks merging on until
 * refreshMergingEnabled finds no GDN row left.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.client.BoxFrame;
import com.jalratro.crosslink.logistics.receiving.intf.BoxReceive;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 箱/散件收货.
 *
 * <h2>参数</h2>
 * <ul>
 * <li>BOX_RECEIVE_DEFAULT_BXI_ENABLED: 扫码输入箱/散件收货设置</li>
 * <li>BOX_RECEIVE_DEFAULT_MERGING: 合并收货设置</li>
 * <li>DATA_COLLECTOR_DEVICE: 数据收集器设置</li>
 * <li>DATA_COLLECTOR_FORMAT_FILE: 数据收集器文件格式设置</li>
 * <li>BOX_INPUT_LOCKED_AT_WRONG_FORMULA: 防错码扫描错误锁定选项</li>
 * <li>UI_BOX_RECEIVE: 保存用户界面设置的用户参数</li>
 * </ul>
 */
public class BoxReceiveFrame extends FunctionFrame {
    /**
     * 国际化资源绑定表.
     */
    private static ResourceBundle resources = 
            ResourceBundle.getBundle(
                    BoxReceiveFrame.class.getPackage().getName() + ".Res");

    /**
     * 构造箱/散件收货.
     */
    public BoxReceiveFrame() {
        // Components must exist before the input listener below is attached to boxInputPanel; a
        // build failure is only printed, so the frame can still open with whatever was built
        // before the error.
        try {
            buildComponents();
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Receives a batch of scanned boxes and appends one list row per BOX_CODE to whichever
        // dataset the table currently shows.
        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet recordSet) {
                // The DataRow holds only BOX_CODE, so the locate below matches on the box code
                // alone.
                DataRow findRow = new DataRow(listTable.getDataSet(), "BOX_CODE");
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    String boxCode = recordSet.getRecord(i).getField("BOX_CODE").getString();
                    findRow.setString("BOX_CODE", boxCode);
                    // A code already in the list throws straight out of the loop, so the later
                    // records of the same batch are not added and the button refresh at the end is
                    // skipped.
                    if (listTable.getDataSet().locate(findRow,
                            Locate.FIRST)) {
                        throw new DataSetException(
                                MessageFormat.format(
                                        DataModel.getDefault().getSentence(
                                                "MSG_OBJECT_HAS_EXISTED"),
                                        DataModel.getDefault().getCaption("BOX"),
                                        boxCode));
                    }
                    
                    // Inserting fires the edit listener's inserting check, so an unset warehouse
                    // throws here, outside the try, before any row exists.
                    listTable.getDataSet().insertRow(false);
                    // Setting BOX_CODE runs the column validator, which calls the server and fills
                    // the row; if that or the post fails, the half-built row is deleted, the error
                    // is shown and the loop goes on with the next code.
                    try {
                        listTable.getDataSet().setString("BOX_CODE",
                                boxCode);
                        listTable.getDataSet().post();
                    } catch (Exception e) {
                        listTable.getDataSet().deleteRow();
                        JOptionPane.showMessageDialog(
                                BoxReceiveFrame.this, ExceptionFormat.format(e),
                                BoxReceiveFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Buttons and the row-count label are refreshed once after the whole batch, not
                // once per box.
                refreshButtonStates();
            }
        };
    }

    /**
     * 修正合并收货选择是否可用.
     * <p>
     * 如果已经设为可选就不修正; 否则根据列表数据进行修正
     * </p>
     */
    private void refreshMergingEnabled() {
        // Acts only when merging is ticked but disabled, which is the state the BOX_CODE validator
        // leaves after a GDN document; other states are left alone.
        if (mergingCheck.isSelected() && !mergingCheck.isEnabled()) {
            DataSet ds = listTable.getDataSet();
            
            boolean hasGdn = false;
            // Scans every remaining row for a GDN document type; with rows GDN and PUO and the GDN
            // row just deleted, the scan finds none and the checkbox is enabled again.
            if (ds.rowCount() > 0) {
                Variant v = new Variant();
                for (int i = 0; i < ds.rowCount(); i++) {
                    // getVariant by row index reads the value without moving the dataset cursor,
                    // so the table selection stays put.
                    ds.getVariant("DOC_TYPE", i, v);
                    if (v.getString().equals("GDN")) {
                        hasGdn = true;
                        break;
                    }
                }
            }
            
            // The tick itself is kept; only the user's ability to change it comes back.
            if (!hasGdn) {
                mergingCheck.setEnabled(true);
            }
        }
    }
    
    /**
     * 装载设置.
     * 
     * @return 返回用于更新界面的数据
     * @throws Exception 若有错误则抛出
     */
    private Object loadSettings() throws Exception {
        // Runs on the wire worker's background thread, so it only fetches data; applyLoadedData
        // reads the array by position: 0 receive progress codes, 1 colours, 2 editions, 3 document
        // types, 4 specs.
        Object[] data = new Object[5];
        
        data[0] = SysCodeHelper.getRecordSet("GRN_PROG");
        data[1] = ColorHelper.getRecordSet();
        data[2] = SysCodeHelper.getRecordSet("EDITION");
        data[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
        data[4] = SpecHelper.getRecordSet();
        // The spec values, captions and default are kept in fields rather than in the array
        // because applyLoadedData hands them straight to bxiDetailDataSet.
        specValues = SpecHelper.getSpecValues();
        specCaptions = SpecHelper.getSpecCaptions();
        defaultSpecNumber = SpecHelper.getDefaultSpecNumber();
        
        // Both data-collector parameters are pattern tables looked up with the key "DOC_BOX"; a
        // missing entry leaves the field null, and refreshButtonStates then leaves import
        // disabled.
        String idString = "DOC_BOX";
        dataCollectorDevice = new PatternedCodeTable(
                SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
                        new String[]{idString}, null);
        dataCollectorFormat = new PatternedCodeTable(
                SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(
                        new String[]{idString}, null);
        // The scan-lock option is looked up under "$BRC" and converted with BoolStr;
        // applyLoadedData passes it to the box input panel.
        freezeAtWrong = BoolStr.getBoolean(
                new PatternedCodeTable(
                        SysParameterHelper.getValue
                        ("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
                                new String[]{"$BRC"}, null));

        // Raw per-user UI settings, a semicolon list of NAME=VALUE pairs parsed in
        // applyLoadedData; null or blank means the system defaults are used instead.
        uiSettings = SysParameterHelper.getValue("UI_BOX_RECEIVE");
        
        return data;
    }
    
    /**
     * 应用加载数据.
     * 
     * @param data 加载数据
     */
    private void applyLoadedData(Object data) {
        // Runs on the event thread from the load hook; any exception thrown here is shown by the
        // hook, which then closes the frame.
        Object[] data0 = (Object[]) data;
        
        RecordSet progRs = (RecordSet) ((RecordSet) data0[0]).clone();
        // Walks backwards so delete(i) never shifts an index not yet visited; only codes PG, CN
        // and RD survive as choices for the progress combo.
        for (int i = progRs.recordCount() - 1; i >= 0; i--) {
            String code = progRs.getRecord(i).getField("CODE")
                    .getString();
            if (!(code.equals("PG") || code.equals("CN") || code
                    .equals("RD"))) {
                progRs.delete(i);
            }
        }
        // Each lookup dataset was created empty in buildComponents and already backs the pick
        // lists of the header and list columns, so loading it here makes those descriptions
        // resolve.
        DataSetHelper.loadFromRecordSet(progressDataSet, progRs);
        DataSetHelper.loadFromRecordSet(colorDataSet,
                (RecordSet) data0[1]);
        DataSetHelper.loadFromRecordSet(editionDataSet,
                (RecordSet) data0[2]);
        DataSetHelper.loadFromRecordSet(docTypeDataSet,
                (RecordSet) data0[3]);
        DataSetHelper.loadFromRecordSet(specDataSet,
                (RecordSet) data0[4]);

        // Replaces the field's document so typing follows the WAREH_NUM column's character case
        // and precision limit.
        warehNumField
                .setDocument(new DBPlainDocument(headerDataSet.getColumn(
                        "WAREH_NUM")
                        .getCharacterCase(), headerDataSet.getColumn(
                        "WAREH_NUM").getPrecision()));

        // The table header groups spec columns by SPEC_GRP_ID, using the spec helper's header mode
        // and group map.
        listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        listTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Defines the detail view over bxiListDataSet: the listed key columns identify a row, QTY
        // is the value column and the only editable one, and SPEC_NUM is the expanded key whose
        // values, captions and default come from loadSettings.
        bxiDetailDataSet.setKeyColumns(new String[] {
                "BOX_CODE",
                "DOC_UNIT_ID",
                "DOC_TYPE=DOC_TYPE_DESC",
                "DOC_NUM",
                "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
                "COLOR_CODE=COLOR_ID;COLOR_NAME",
                "EDITION=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "DELIV_UNIT_ID=DELIV_UNIT_NAME;DELIV_UNIT_NUM",
                "DELIV_WAREH_ID=DELIV_WAREH_NAME;DELIV_WAREH_NUM",
                "*=REMARKS" });
        bxiDetailDataSet.setValueColumns(new String[] {
                "QTY=#S" });
        bxiDetailDataSet.setEnabledValueColumns(new String[] {
                "QTY" });
        bxiDetailDataSet.setExpandedKeyValues(specValues);

        bxiDetailDataSet.setExpandedKeyCaptions(specCaptions);
        bxiDetailDataSet.setExpandedKeyName("SPEC_NUM");
        bxiDetailDataSet.setDefaultExpandedKeyValue(defaultSpecNumber);

        // CN is the progress used when the user settings give none.
        String defaultProgress = "CN";
        if (uiSettings != null && uiSettings.trim().length() > 0) {
            // Example: "PROGRESS=RD;BXI_ENABLED=T;MERGE=" sets progress RD and the scan flag,
            // while the blank MERGE value is skipped; the -1 limit keeps the empty part so pair[1]
            // exists, but an entry with no "=" has no pair[1] and raises an exception that closes
            // the frame.
            for (String s : uiSettings.split(";")) {
                String[] pair = s.split("=", -1);
                if (pair[1].trim().length() != 0) {
                    if (pair[0].equals("PROGRESS")) {
                        defaultProgress = pair[1];
                    } else if (pair[0].equals("BXI_ENABLED")) {
                        bxiEnabled = BoolStr.getBoolean(pair[1]);
                    } else if (pair[0].equals("MERGE")) {
                        merging = BoolStr.getBoolean(pair[1]);
                    }
                }
            }
        } else {
            // With no saved user settings both flags come from the system parameters named in the
            // class comment.
            bxiEnabled
                    = BoolStr.getBoolean(
                            SysParameterHelper.getValue(
                                    "BOX_RECEIVE_DEFAULT_BXI_ENABLED"));
            merging
                    = BoolStr.getBoolean(
                            SysParameterHelper.getValue(
                                    "BOX_RECEIVE_DEFAULT_MERGING"));
        }
        // headerDataSet was opened without rows; this inserts the one row that every header field,
        // the combo and the checkbox bind to.
        headerDataSet.insertRow(false);
        // Stores the code; the PROGRESS_DESC pick list column shows its description in the combo.
        headerDataSet.setString("PROGRESS", defaultProgress);

        if (bxiEnabled) {
            // Clicking the data-bound checkbox writes its selected value into BXI_ENABLED, which
            // fires the column listener that switches the table to the scan-input datasets; a
            // plain setSelected would not change the column.
            bxiEnabledCheck.doClick();
        }
        if (merging) {
            // The merging box is not bound to any dataset, so setting its state is enough.
            mergingCheck.setSelected(true);
        }
        // Applied after loading because the option is only known once loadSettings has run.
        boxInputPanel.setFreezeAtWrong(freezeAtWrong);

        refreshButtonStates();
    }
    
    /**
     * 刷新按钮状态.
     */
    private void refreshButtonStates() {
        // All counts are taken from the dataset the table shows now, so the buttons follow
        // whichever of the two list modes is active.
        listDeleteAction.setEnabled(listTable.getDataSet().rowCount() > 0);
        listClearAction.setEnabled(listTable.getDataSet().rowCount() > 0);
        generateAction.setEnabled(listTable.getDataSet().rowCount() > 0);
        showBoxDetailAction.setEnabled(listTable.getDataSet().getRowCount() > 0);
        showDocDetailAction.setEnabled(listTable.getDataSet().getRowCount() > 0);
        
        /* data collector */
        boolean useDataCollector = dataCollectorDevice != null
                && dataCollectorDevice.length() > 0 
                && dataCollectorFormat != null
                && dataCollectorFormat.length() > 0;
        listImportAction.setEnabled(!useDataCollector);
        // Import stays enabled only when both a device and a format were configured, since the
        // import thread needs both.
        listImportAction.setEnabled(useDataCollector);
        
        // Keeps the row-count label in step with the list; edit listeners and the actions call
        // this after each change.
        rowCountValue.setText(Integer.toString(
                listTable.getDataSet().getRowCount()));
    }
    
    /**
     * 扫码输入标志.
     */
    private boolean bxiEnabled = false;
    
    /**
     * 合并收货标志.
     */
    private boolean merging = false;

    /**
     * 首次打开时需要装载设置.
     */
    private boolean needsLoad = true;

    /**
     * 后台调用工作器.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    
    /**
     * 仓库 Record 缓存.
     */
    private Record warehRecord;
    
    /**
     * 检查确保仓库已设置.
     */
    private void checkWarehouseSet() throws DataSetException {
        // Rows and box codes need a warehouse because the server check sends WAREH_ID; the
        // exception names the WAREH_NUM column, the one the user edits.
        if (headerDataSet.isNull("WAREH_ID")) {
            throw new ColumnRequiredException(
                    headerDataSet.getColumn("WAREH_NUM"));
        }
    }
    
    /**
     * 数据收集器设备.
     */
    private String dataCollectorDevice = null;
    
    /**
     * 数据收集器格式.
     */
    private String dataCollectorFormat = null;
    
    /**
     * 交货单位 Record 缓存.
     */
    private Record delivUnitRecord = null;
    
    /**
     * 防错码扫描错误锁定选项.
     */
    private boolean freezeAtWrong;
    
    /**
     * 设置保存数据缓存.
     */
    private String uiSettings = "";
    
    /**
     * 关闭动作定义.
     */
    private BoxReceiveFrame.CloseAction closeAction = 
            new BoxReceiveFrame.CloseAction();

    /**
     * 生成动作定义.
     */
    private BoxReceiveFrame.GenerateAction generateAction = 
            new BoxReceiveFrame.GenerateAction();

    /**
     * 列表新建行定义.
     */
    private BoxReceiveFrame.ListNewAction listNewAction = 
            new BoxReceiveFrame.ListNewAction();

    /**
     * 列表删除行定义.
     */
    private BoxReceiveFrame.ListDeleteAction listDeleteAction = 
            new BoxReceiveFrame.ListDeleteAction();

    /**
     * 列表清空定义.
     */
    private BoxReceiveFrame.ListClearAction listClearAction = 
            new BoxReceiveFrame.ListClearAction();

    /**
     * 列表从数据收集器导入定义.
     */
    private BoxReceiveFrame.ListImportFromDcAction listImportAction = 
            new BoxReceiveFrame.ListImportFromDcAction();

    /**
     * 箱明细查看动作.
     */
    private BoxReceiveFrame.ShowBoxDetailAction showBoxDetailAction = 
            new BoxReceiveFrame.ShowBoxDetailAction();

    /**
     * 单据明细查看动作.
     */
    private BoxReceiveFrame.ShowDocDetailAction showDocDetailAction = 
            new BoxReceiveFrame.ShowDocDetailAction();

    /**
     * 构造所有组件.
     * 
     * @throws Exception
     *             若有错误则抛出
     */
    private void buildComponents() throws Exception {
        // Lookup datasets are created before any columns because the pick-list descriptors below
        // keep references to them; they stay empty until applyLoadedData fills them.
        progressDataSet = new com.borland.dx.dataset.StorageDataSet();
        headerDataSet = new com.borland.dx.dataset.StorageDataSet();

        listDataSet = new com.borland.dx.dataset.StorageDataSet();
        // The edit listener makes inserts require a warehouse and refreshes buttons and the
        // merging lock after inserts and deletes.
        listDataSet.addEditListener(new BoxReceiveFrame.ListDataSetEditListener());
        
        bxiListDataSet = new com.borland.dx.dataset.StorageDataSet();
        bxiDetailDataSet = new com.borland.dx.dataset.TdDataSet();
        // The detail dataset gets the same guards, since in scan mode rows are inserted and
        // deleted through it.
        bxiDetailDataSet.addEditListener(new BoxReceiveFrame.ListBxiTdDataSetEditListener());
        
        colorDataSet = new com.borland.dx.dataset.StorageDataSet();
        editionDataSet = new com.borland.dx.dataset.StorageDataSet();
        docTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
        specDataSet = new com.borland.dx.dataset.StorageDataSet();

        // Header columns: warehouse id, number and name, deliverer, progress code with its
        // description, and the scan-input flag.
        Column cxx1 = new Column();
        cxx1.setModel("WAREH.WAREH_ID");
        Column cxx2 = new Column();
        // The warehouse number gets both a validator that resolves a typed number and a custom
        // editor that opens a selection dialog; the two share warehRecord.
        cxx2.addColumnChangeListener(new BoxReceiveFrame.OptionsDataSetWarehNumColumnChangeListener());
        cxx2.addColumnCustomEditListener(new BoxReceiveFrame.OptionsDataSetWarehNumColumnCustomEditListener());
        cxx2.setModel("WAREH.WAREH_NUM");
        Column cxx3 = new Column();
        cxx3.setModel("WAREH.WAREH_NAME");
        Column cxx4 = new Column();
        cxx4.setVisible(0);
        cxx4.setModel("WAREH_RCV_TASK.DELIV_UNIT_ID");
        Column cxx5 = new Column();
        // The deliverer number has the same pair of listeners, sharing delivUnitRecord.
        cxx5.addColumnCustomEditListener(new BoxReceiveFrame.OptionDataSetDelivUnitNumColumnCustomEditListener());
        cxx5.addColumnChangeListener(new BoxReceiveFrame.OptionDataSetDelivUnitNumColumnChangeListener());
        cxx5.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
        Column cxx6 = new Column();
        cxx6.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        Column cxx7 = new Column();
        cxx7.setModel("GRN.PROGRESS");
        cxx7.setVisible(0);
        Column cxx8 = new Column();
        cxx8.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        // The pick list shows DESCRIPTION from the progress codes and writes the chosen CODE into
        // PROGRESS, so the combo edits the code through its text.
        cxx8.setPickList(new PickListDescriptor(progressDataSet, new String[] {
                "CODE" }, new String[] {
                "DESCRIPTION" }, new String[] {
                "PROGRESS" }, "DESCRIPTION", true));
        cxx8.setCalcType(3);
        Column cxx9 = new Column();
        // Changing this flag empties the whole list and swaps the table's dataset.
        cxx9.addColumnChangeListener(new BoxReceiveFrame.OptionsDataSetBxiEnabledColumnChangeListener());
        cxx9.setModel("BOX.BXI_ENABLED");

        // Opening with these columns leaves the header empty; applyLoadedData inserts its single
        // row.
        headerDataSet.setColumns(new Column[] {
                cxx1, cxx2, cxx3, cxx4, cxx5, cxx6, cxx7, cxx8, cxx9 });
        headerDataSet.open();
        
        // Plain-mode list: BOX_CODE is the input column and the read-only descriptive columns are
        // filled by its validator from the server box record and the source document.
        Column cx1 = new Column();
        cx1.addColumnChangeListener(new BoxReceiveFrame.ListDataSetBoxCodeColumnChangeListener());
        cx1.setModel("BOX.BOX_CODE");
        Column cx2 = new Column();
        cx2.setEditable(false);
        cx2.setModel("BOX.PROD_CLS_ID");
        cx2.setVisible(0);
        Column cx3 = new Column();
        cx3.setEditable(false);
        cx3.setModel("PROD_CLS.PROD_CLS_CODE");
        Column cx4 = new Column();
        cx4.setEditable(false);
        cx4.setModel("PROD_CLS.PROD_NAME");
        Column cx5 = new Column();
        cx5.setEditable(false);
        cx5.setModel("BOX.COLOR_ID");
        cx5.setVisible(0);
        Column cx6 = new Column();
        cx6.setEditable(false);
        cx6.setModel("COLOR.COLOR_CODE");
        cx6.setVisible(0);
        // Colour code and name are shown through pick lists on COLOR_ID, so only the id has to
        // come from the server.
        cx6.setPickList(new PickListDescriptor(colorDataSet, new String[] {
                "COLOR_ID" }, new String[] {
                "COLOR_CODE" }, new String[] {
                "COLOR_ID" }, "COLOR_CODE", true));
        cx6.setCalcType(3);
        Column cx7 = new Column();
        cx7.setEditable(false);
        cx7.setModel("COLOR.COLOR_NAME");
        cx7.setPickList(new PickListDescriptor(colorDataSet, new String[] {
                "COLOR_ID" }, new String[] {
                "COLOR_NAME" }, new String[] {
                "COLOR_ID" }, "COLOR_NAME", true));
        cx7.setCalcType(3);
        Column cx8 = new Column();
        cx8.setEditable(false);
        cx8.setModel("BOX.EDITION");
        cx8.setVisible(0);
        Column cx9 = new Column();
        cx9.setModel("SYS_CODE_DESC.EDITION_DESC");
        cx9.setEditable(false);
        cx9.setPickList(new PickListDescriptor(editionDataSet, new String[] {
                "CODE" }, new String[] {
                "DESCRIPTION" }, new String[] {
                "EDITION" }, "DESCRIPTION", true));
        Column cx10 = new Column();
        cx10.setEditable(false);
        cx10.setModel("BOX.TTL_QTY");
        Column cx11 = new Column();
        cx11.setEditable(false);
        cx11.setVisible(0);
        cx11.setModel("DOC_BOX.DOC_UNIT_ID");
        Column cx12 = new Column();
        cx12.setEditable(false);
        cx12.setVisible(0);
        cx12.setModel("DOC_BOX.DOC_TYPE");
        Column cx13 = new Column();
        cx13.setEditable(false);
        // The document type description is looked up from the DOC_TYPE code the same way.
        cx13.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {"CODE" }, new String[] {
                "DESCRIPTION" }, new String[] {
                "DOC_TYPE" }, "DESCRIPTION", true));
        cx13.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        Column cx14 = new Column();
        cx14.setEditable(false);
        cx14.setModel("DOC_BOX.DOC_NUM");
        Column cx15 = new Column();
        cx15.setVisible(0);
        cx15.setModel("WAREH_RCV_TASK.DELIV_UNIT_ID");
        Column cx16 = new Column();
        cx16.setEditable(false);
        cx16.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
        Column cx17 = new Column();
        cx17.setEditable(false);
        cx17.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        Column cx18 = new Column();
        cx18.setVisible(0);
        cx18.setModel("WAREH_RCV_TASK.DELIV_WAREH_ID");
        Column cx19 = new Column();
        cx19.setEditable(false);
        cx19.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column cx20 = new Column();
        cx20.setEditable(false);
        cx20.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        Column cx21 = new Column();
        cx21.setEditable(false);
        cx21.setModel("PSC.REMARKS");
        Column cx22 = new Column();
        cx22.setModel("BOX.TTL_QTY");
        cx22.setColumnName("TTL_QTY_SUM");
        // TTL_QTY_SUM carries an aggregate that sums TTL_QTY over all rows; the total label at the
        // bottom is bound to it.
        cx22.setCalcType(2);
        cx22.setAgg(new AggDescriptor(null, "TTL_QTY",
                new SumAggOperator()));

        listDataSet.setColumns(new Column[] {
                cx1, cx2, cx3, cx4, cx5, cx6, cx7, cx8, cx9, cx10, cx11,
                cx12, cx13, cx14, cx15, cx16, cx17, cx18, cx19, cx20, cx21, cx22 });
        // The list is empty when opened; rows arrive only through the input paths.
        listDataSet.open();
        
        // Scan-mode list: the same BOX_CODE validator class is attached, so both modes check boxes
        // in the same way; this dataset adds spec, assortment and per-line quantity columns.
        Column cix1 = new Column();
        cix1.addColumnChangeListener(new BoxReceiveFrame.ListDataSetBoxCodeColumnChangeListener());
        cix1.setModel("BOX.BOX_CODE");
        Column cix2 = new Column();
        cix2.setEditable(false);
        cix2.setVisible(0);
        cix2.setModel("BOX.PROD_CLS_ID");
        Column cix3 = new Column();
        cix3.setEditable(false);
        cix3.setModel("PROD_CLS.PROD_CLS_CODE");
        Column cix4 = new Column();
        cix4.setEditable(false);
        cix4.setModel("PROD_CLS.PROD_NAME");
        Column cix5 = new Column();
        cix5.setEditable(false);
        cix5.setVisible(0);
        cix5.setModel("PROD_CLS.SPEC_GRP_ID");
        Column cix6 = new Column();
        cix6.setEditable(false);
        cix6.setModel("BOX.COLOR_ID");
        cix6.setVisible(0);
        Column cix7 = new Column();
        cix7.setEditable(false);
        cix7.setPickList(new PickListDescriptor(colorDataSet, new String[] {
                "COLOR_ID" }, new String[] {
                "COLOR_CODE" }, new String[] {
                "COLOR_ID" }, "COLOR_CODE", true));
        cix7.setModel("COLOR.COLOR_CODE");
        cix7.setCalcType(3);
        Column cix8 = new Column();
        cix8.setEditable(false);
        cix8.setPickList(new PickListDescriptor(colorDataSet, new String[] {
                "COLOR_ID" }, new String[] {
                "COLOR_NAME" }, new String[] {
                "COLOR_ID" }, "COLOR_NAME", true));
        cix8.setModel("COLOR.COLOR_NAME");
        cix8.setCalcType(3);
        Column cix9 = new Column();
        cix9.setEditable(false);
        cix9.setModel("BOX.EDITION");
        cix9.setVisible(0);
        Column cix10 = new Column();
        cix10.setModel("SYS_CODE_DESC.EDITION_DESC");
        cix10.setEditable(false);
        cix10.setPickList(new PickListDescriptor(editionDataSet, new String[] {
                "CODE" }, new String[] {
                "DESCRIPTION" }, new String[] {
                "EDITION" }, "DESCRIPTION", true));
        Column cix11 = new Column();
        cix11.setEditable(false);
        cix11.setVisible(0);
        cix11.setModel("BOX.EGN_STR");
        Column cix12 = new Column();
        cix12.setEditable(false);
        cix12.setVisible(0);
        cix12.setModel("BOX.SAT_ID");
        Column cix13 = new Column();
        cix13.setEditable(false);
        cix13.setModel("SAT.SAT_NUM");
        Column cix14 = new Column();
        cix14.setEditable(false);
        cix14.setModel("BOX_BXI.UNIT_QTY");
        cix14.setVisible(0);
        Column cix15 = new Column();
        cix15.setEditable(false);
        cix15.setVisible(0);
        cix15.setModel("PRODUCT.SPEC_ID");
        // Spec code, number and name are all derived from SPEC_ID through pick lists on the spec
        // dataset.
        Column cix16 = new Column();
        cix16.setEditable(false);
        cix16.setPickList(new PickListDescriptor(specDataSet, new String[] {
                "SPEC_ID" }, new String[] {
                "SPEC_CODE" }, new String[] {
                "SPEC_ID" }, "SPEC_CODE", true));
        cix16.setVisible(0);
        cix16.setModel("SPEC.SPEC_CODE");
        cix16.setCalcType(3);
        Column cix17 = new Column();
        cix17.setEditable(false);
        cix17.setPickList(new PickListDescriptor(specDataSet, new String[] {
                "SPEC_ID" }, new String[] {
                "SPEC_NUM" }, new String[] {
                "SPEC_ID" }, "SPEC_NUM", true));
        cix17.setVisible(0);
        cix17.setModel("SPEC.SPEC_NUM");
        cix17.setCalcType(3);
        Column cix18 = new Column();
        cix18.setEditable(false);
        cix18.setPickList(new PickListDescriptor(specDataSet, new String[] {
                "SPEC_ID" }, new String[] {
                "SPEC_NAME" }, new String[] {
                "SPEC_ID" }, "SPEC_NAME", true));
        cix18.setModel("SPEC.SPEC_NAME");
        cix18.setCalcType(3);
        Column cix19 = new Column();
        cix19.setEditable(false);
        cix19.setModel("BOX_DTL.QTY");
        Column cix20 = new Column();
        cix20.setEditable(false);
        cix20.setVisible(0);
        cix20.setModel("DOC_BOX.DOC_UNIT_ID");
        Column cix21 = new Column();
        cix21.setEditable(false);
        cix21.setVisible(0);
        cix21.setModel("DOC_BOX.DOC_TYPE");
        Column cix22 = new Column();
        cix22.setEditable(false);
        cix22.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] {"CODE" }, new String[] {
                "DESCRIPTION" }, new String[] {
                "DOC_TYPE" }, "DESCRIPTION", true));
        cix22.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        Column cix23 = new Column();
        cix23.setEditable(false);
        cix23.setModel("DOC_BOX.DOC_NUM");
        Column cix24 = new Column();
        cix24.setVisible(0);
        cix24.setModel("WAREH_RCV_TASK.DELIV_UNIT_ID");
        Column cix25 = new Column();
        cix25.setEditable(false);
        cix25.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
        Column cix26 = new Column();
        cix26.setEditable(false);
        cix26.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        Column cix27 = new Column();
        cix27.setVisible(0);
        cix27.setModel("WAREH_RCV_TASK.DELIV_WAREH_ID");
        Column cix28 = new Column();
        cix28.setEditable(false);
        cix28.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column cix29 = new Column();
        cix29.setEditable(false);
        cix29.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        Column cix30 = new Column();
        cix30.setEditable(false);
        cix30.setModel("BOX.REMARKS");
        Column cix31 = new Column();
        cix31.setModel("BOX.TTL_QTY");
        cix31.setColumnName("TTL_QTY_SUM");
        cix31.setCalcType(2);
        // In this mode the total sums the QTY column, not TTL_QTY.
        cix31.setAgg(new AggDescriptor(null, "QTY",
                new SumAggOperator()));

        bxiListDataSet.setColumns(new Column[] {
                cix1, cix2, cix3, cix4, cix5, cix6, cix7, cix8, cix9, cix10, cix11,
                cix12, cix13, cix14, cix15, cix16, cix17, cix18, cix19, cix20, cix21,
                cix22, cix23, cix24, cix25, cix26, cix27, cix28, cix29, cix30, cix31 });
        bxiListDataSet.open();
        
        // The detail dataset reads from bxiListDataSet, so it is attached and opened only after
        // that dataset is open.
        bxiDetailDataSet.setDataSet(bxiListDataSet);
        bxiDetailDataSet.open();
        
        this.setClosable(true);
        this.setIconifiable(true);
        this.setResizable(true);
        this.setMaximizable(true);
        // Closing is left to internalFrameClosing, which may ask to save the list before
        // disposing.
        this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(new BoxReceiveFrame.ThisInternalFrameListener());
        this.setTitle(DataModel.getDefault().getCaption("BOX_RECEIVE"));

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        generateButton = new JButton();
        generateButton.setAction(generateAction);
        // Generate starts disabled; refreshButtonStates enables it once the list has rows.
        generateAction.setEnabled(false);
        generateButton.setText("");
        toolBar.add(generateButton);
        toolBar.addSeparator();
        boxDetailButton = new JButton();
        boxDetailButton.setAction(showBoxDetailAction);
        boxDetailButton.setText("");
        toolBar.add(boxDetailButton);
        docDetailButton = new JButton();
        docDetailButton.setAction(showDocDetailAction);
        docDetailButton.setText("");
        toolBar.add(docDetailButton);
        toolBar.addSeparator();
        toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new GridBagLayout());
        toolBar.add(toolBarPanel);
        progressPanel = new JPanel();
        progressPanel.setLayout(new BorderLayout());
        toolBarPanel.add(progressPanel, new GridBagConstraints(2, 0, 1, 1, 3.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        progressLabel = new JLabel();
        progressLabel.setText(DataModel.getDefault().getLabel("GRN.PROGRESS"));
        toolBarPanel.add(progressLabel, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The combo edits PROGRESS_DESC, whose pick list writes the matching code into PROGRESS.
        progressCombo = new JdbComboBox();
        progressCombo.setDataSet(headerDataSet);
        progressCombo.setColumnName("PROGRESS_DESC");
        toolBarPanel.add(progressCombo, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        splitPane = new JSplitPane();
        splitPane.setOneTouchExpandable(true);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        this.getContentPane().add(splitPane, BorderLayout.CENTER);

        contentPanel = new JPanel();
        contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout outerPanelLayout = new GridBagLayout();
        // Every third column is a 5-pixel spacer at index 0, 3, 6, 9, 12 and 15, leaving label and
        // field pairs at x 1–2, 4–5, 7–8, 10–11 and 13–14.
        outerPanelLayout.columnWidths = new int[] {
                5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        outerPanelLayout.rowHeights = new int[] {
                0, 5 };
        contentPanel.setLayout(outerPanelLayout);
        splitPane.setTopComponent(contentPanel);
        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        warehNumLabel.setForeground(SystemColor.activeCaption);
        contentPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        contentPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // This field's document is replaced in applyLoadedData once the column's case and
        // precision can be read.
        warehNumField = new JdbTextField();
        warehNumField.setDataSet(headerDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumField.setColumns(8);
        warehNumPanel.add(warehNumField);
        warehFindButton = new JdbButton();
        warehFindButton.setDataSet(headerDataSet);
        warehFindButton.setColumnName("WAREH_NUM");
        warehFindButton.setMargin(new Insets(0, 0, 0, 0));
        warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehFindButton, BorderLayout.EAST);
        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        contentPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Name fields are read-only; the number validators fill them.
        warehNameField = new JdbTextField();
        warehNameField.setDataSet(headerDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setColumns(20);
        warehNameField.setEditable(false);
        contentPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivUnitNumLabel = new JLabel();
        delivUnitNumLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NUM"));
        contentPanel.add(delivUnitNumLabel, new GridBagConstraints(7, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        delivUnitNumPanel = new JPanel();
        delivUnitNumPanel.setLayout(new BorderLayout());
        contentPanel.add(delivUnitNumPanel, new GridBagConstraints(8, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivUnitNumField = new JdbTextField();
        delivUnitNumField.setDataSet(headerDataSet);
        delivUnitNumField.setColumnName("DELIV_UNIT_NUM");
        delivUnitNumField.setColumns(8);
        delivUnitNumPanel.add(delivUnitNumField);
        delivUnitFindButton = new JdbButton();
        delivUnitFindButton.setDataSet(headerDataSet);
        delivUnitFindButton.setColumnName("DELIV_UNIT_NUM");
        delivUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        delivUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        delivUnitNumPanel.add(delivUnitFindButton, BorderLayout.EAST);
        delivUnitNameLabel = new JLabel();
        delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
        contentPanel.add(delivUnitNameLabel, new GridBagConstraints(10, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        delivUnitNameField = new JdbTextField();
        delivUnitNameField.setDataSet(headerDataSet);
        delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
        delivUnitNameField.setEditable(false);
        delivUnitNameField.setColumns(20);
        contentPanel.add(delivUnitNameField, new GridBagConstraints(11, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledCheck = new JdbCheckBox();
        bxiEnabledCheck.setColumnName("BXI_ENABLED");
        bxiEnabledCheck.setDataSet(headerDataSet);
        bxiEnabledCheck.setText(DataModel.getDefault().getCaption("BOX.BXI_ENABLED"));
        // Checking writes "T" and unchecking writes "F" into BXI_ENABLED; the generate options and
        // the box check convert that string with BoolStr.
        bxiEnabledCheck.setSelectedDataValue("T");
        bxiEnabledCheck.setUnselectedDataValue("F");
        contentPanel.add(bxiEnabledCheck, new GridBagConstraints(13, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Plain checkbox with no data binding; GenerateAction reads its state directly and the GDN
        // rule locks it.
        mergingCheck = new JCheckBox();
        mergingCheck.setText(resources.getString("MERGING"));
        contentPanel.add(mergingCheck, new GridBagConstraints(14, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        listPanel = new JPanel();
        listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        listPanel.setLayout(new BorderLayout());
        splitPane.setBottomComponent(listPanel);
        listToolBar = new JToolBar(DataModel.getDefault().getCaption("LIST"));
        listPanel.add(listToolBar, BorderLayout.NORTH);
        listNewButton = new JButton();
        listNewButton.setAction(listNewAction);
        listNewButton.setText("");
        listToolBar.add(listNewButton);
        listDeleteButton = new JButton();
        listDeleteButton.setAction(listDeleteAction);
        listDeleteAction.setEnabled(false);
        listDeleteButton.setText("");
        listToolBar.add(listDeleteButton);
        listClearButton = new JButton();
        listClearButton.setAction(listClearAction);
        listClearAction.setEnabled(false);
        listClearButton.setText("");
        listToolBar.add(listClearButton);
        listToolBar.addSeparator();
        listImportButton = new JButton();
        listImportButton.setAction(listImportAction);
        listImportButton.setText("");
        listToolBar.add(listImportButton);
        listToolBar.addSeparator();
        // Toggles visibility of the scanner input panel added further down.
        assistInputCheck = new JCheckBox();
        assistInputCheck.addItemListener(new BoxReceiveFrame.BoxAssisInputCheckItemListener());
        assistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        listToolBar.add(assistInputCheck);
        tableScrollPane = new TableScrollPane();
        listPanel.add(tableScrollPane, BorderLayout.CENTER);
        listTable = new JdbTable();
        listTable.setName("listTable");
        tableScrollPane.setViewportView(listTable);
        // The table starts on the plain list; the BXI_ENABLED listener rebinds it.
        listTable.setDataSet(listDataSet);
        listTable.addMouseListener(new BoxReceiveFrame.ListTableMouseListener());
        // Sized by row height: at 16 pixels per row the pane asks for 512 by 288.
        tableScrollPane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 32, listTable.getRowHeight() * 18));
        boxInputPanel = new BoxInputPanel();
        // Hidden until the assist-input box is ticked.
        boxInputPanel.setNegativeSwitchable(false);
        boxInputPanel.setVisible(false);
        listPanel.add(boxInputPanel, BorderLayout.SOUTH);
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        leftPanel = new JPanel();
        // leftPanel is handed to the wire worker when the frame opens.
        bottomPanel.add(leftPanel, BorderLayout.WEST);
        leftPanel.setLayout(new BorderLayout(0, 0));
        countPanel = new JPanel();
        GridBagLayout nntPanelLayout = new GridBagLayout();
        nntPanelLayout.rowHeights = new int[] {
                5, 0, 5 };
        nntPanelLayout.columnWidths = new int[] {
                5, 0, 0, 5 };
        countPanel.setLayout(nntPanelLayout);
        bottomPanel.add(countPanel, BorderLayout.EAST);
        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        countPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rowCountValue = new JLabel();
        countPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rowCountValue.setText("0");
        totalQtyPanel = new JPanel();
        bottomPanel.add(totalQtyPanel);
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
        totalQtyPanel.setLayout(gridBagLayout2);
        totalQtyLabel = new JLabel();
        // The total label is formatted with an empty argument, so no unit name is filled in.
        totalQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
                .getLabel("TTL_QTY_OF"), ""));
        totalQtyPanel.add(totalQtyLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        totalQtyValue = new JdbLabel();
        totalQtyValue.setText("0");
        // Bound to the aggregate column; the BXI_ENABLED listener rebinds it to bxiListDataSet in
        // scan mode.
        totalQtyValue.setDataSet(listDataSet);
        totalQtyValue.setColumnName("TTL_QTY_SUM");
        totalQtyPanel.add(totalQtyValue, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fillerPanel = new JPanel();
        // The filler takes all extra width, keeping the total label and value at the left.
        totalQtyPanel.add(fillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * 列表数据缓存.
     */
    private StorageDataSet listDataSet;
    
    /**
     * 列表扫码输入数据缓存.
     */
    private StorageDataSet bxiListDataSet;
    
    /**
     * 列表扫码输入窄数据缓存.
     */
    private TdDataSet bxiDetailDataSet;
    
    /**
     * 颜色数据缓存.
     */
    private StorageDataSet colorDataSet;
    
    /**
     * 版本数据缓存.
     */
    private StorageDataSet editionDataSet;
    
    /**
     * 单据类型数据缓存.
     */
    private StorageDataSet docTypeDataSet;
    
    /**
     * SPEC 值.
     */
    private ArrayList<Variant> specValues;
    
    /**
     * SPEC 标题.
     */
    private HashMap<Variant, String> specCaptions;
    
    /**
     * 缺省 SPEC 值.
     */
    private Variant defaultSpecNumber;
    
    /**
     * 表头字段数据缓存.
     */
    private StorageDataSet headerDataSet;
    
    /**
     * 收货状态数据缓存.
     */
    private StorageDataSet progressDataSet;
    
    /**
     * SPEC 数据缓存.
     */
    private StorageDataSet specDataSet;
    
    /**
     * 工具条面板.
     */
    private javax.swing.JPanel toolBarPanel;
    
    /**
     * 进度标签.
     */
    private javax.swing.JLabel progressLabel;
    
    /**
     * 进度面板.
     */
    private javax.swing.JPanel progressPanel;
    
    /**
     * 进度组合框.
     */
    private com.borland.dbswing.JdbComboBox progressCombo;
    
    /**
     * 分割条.
     */
    private javax.swing.JSplitPane splitPane;
    
    /**
     * 内容面板.
     */
    private javax.swing.JPanel contentPanel;
    
    /**
     * 工具条.
     */
    private javax.swing.JToolBar toolBar;
    
    /**
     * 汇总面板.
     */
    private javax.swing.JPanel totalQtyPanel;
    
    /**
     * 汇总标签.
     */
    private javax.swing.JLabel totalQtyLabel;
    
    /**
     * 汇总值.
     */
    private com.borland.dbswing.JdbLabel totalQtyValue;
    
    /**
     * 记录数标签.
     */
    private javax.swing.JLabel rowCountLabel;
    
    /**
     * 记录数.
     */
    private javax.swing.JLabel rowCountValue;
    
    /**
     * 填充面板.
     */
    private javax.swing.JPanel fillerPanel;
    
    /**
     * 仓库标签.
     */
    private javax.swing.JLabel warehNumLabel;
    
    /**
     * 仓库面板.
     */
    private javax.swing.JPanel warehNumPanel;
    
    /**
     * 仓库编号字段.
     */
    private com.borland.dbswing.JdbTextField warehNumField;
    
    /**
     * 仓库查找按钮.
     */
    private com.borland.dbswing.JdbButton warehFindButton;
    
    /**
     * 仓库名称标签.
     */
    private javax.swing.JLabel warehNameLabel;
    
    /**
     * 仓库名称字段.
     */
    private com.borland.dbswing.JdbTextField warehNameField;
    
    /**
     * 交货方标签.
     */
    private javax.swing.JLabel delivUnitNumLabel;
    
    /**
     * 交货方面板.
     */
    private javax.swing.JPanel delivUnitNumPanel;
    
    /**
     * 交货方编号字段.
     */
    private com.borland.dbswing.JdbTextField delivUnitNumField;
    
    /**
     * 交货方查找按钮.
     */
    private com.borland.dbswing.JdbButton delivUnitFindButton;
    
    /**
     * 交货方名称标签.
     */
    private javax.swing.JLabel delivUnitNameLabel;
    
    /**
     * 交货方名称字段.
     */
    private com.borland.dbswing.JdbTextField delivUnitNameField;
    
    /**
     * 扫码输入选择.
     */
    private com.borland.dbswing.JdbCheckBox bxiEnabledCheck;
    
    /**
     * 合并收货选择.
     */
    private javax.swing.JCheckBox mergingCheck;

    /* 箱列表 */
    /**
     * 列表面板.
     */
    private javax.swing.JPanel listPanel;
    
    /**
     * 列表工具条.
     */
    private javax.swing.JToolBar listToolBar;
    
    /**
     * 列表表滚动面板.
     */
    private com.borland.dbswing.TableScrollPane tableScrollPane;
    
    /**
     * 箱列表表格.
     */
    private com.borland.dbswing.JdbTable listTable;
    
    /**
     * 辅助输入.
     */
    private javax.swing.JCheckBox assistInputCheck;
    
    /**
     * 箱编号输入面板.
     */
    private com.jalratro.crosslink.assistant.client.BoxInputPanel boxInputPanel;

    /**
     * 下方面板.
     */
    private javax.swing.JPanel bottomPanel;
    
    /**
     * 计数面板.
     */
    private javax.swing.JPanel countPanel;
    
    /**
     * 左下空面板.
     */
    private javax.swing.JPanel leftPanel;

    /**
     * 箱明细按钮.
     */
    private javax.swing.JButton boxDetailButton;
    
    /**
     * 单据明细按钮.
     */
    private javax.swing.JButton docDetailButton;
    
    /* 按钮 */
    /**
     * 关闭按钮.
     */
    private javax.swing.JButton closeButton;
    
    /**
     * 生成按钮.
     */
    private javax.swing.JButton generateButton;
    
    /**
     * 列表新建按钮.
     */
    private javax.swing.JButton listNewButton;
    
    /**
     * 列表删除按钮.
     */
    private javax.swing.JButton listDeleteButton;
    
    /**
     * 列表清空按钮.
     */
    private javax.swing.JButton listClearButton;
    
    /**
     * 列表导入按钮.
     */
    private javax.swing.JButton listImportButton;

    /* 动作 */
    /**
     * 关闭动作.
     */
    private class CloseAction extends AbstractAction {
        /**
         * Toolbar action that closes the frame; the icon is loaded only outside design time so
         * visual builders can create the action without the resource.
         */
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Firing the closing event sends the button through the same internalFrameClosing
            // logic as the window's close box.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }
    
    /**
     * 生成动作.
     */
    private class GenerateAction extends AbstractAction {
        /**
         * Toolbar action that sends the list and the header options to the server to generate the
         * receipt.
         */
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/generate.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
            // The remote call runs on the wire worker; a new stub is made from the current session
            // for each run.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    BoxReceive boxReceive = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(BoxReceive.class);

                    boolean isMerging = mergingCheck.isSelected();
                    
                    // The server gets the warehouse id, the progress code, the scan-input flag as
                    // a boolean and the merging choice.
                    HashMap<Object, Object> options
                            = new HashMap<Object, Object>();
                    options.put("WAREH_ID",
                            headerDataSet.getBigDecimal("WAREH_ID"));
                    options.put("PROGRESS",
                            headerDataSet.getString("PROGRESS"));
                    options.put("BXI_ENABLED",
                            BoolStr.getBoolean(
                                    headerDataSet.getString("BXI_ENABLED")));
                    options.put("MERGING", isMerging);
                    
                    VariantHolder error = new VariantHolder();
                    
                    RecordSet boxRecords = new RecordSet();
                    // Saves the rows of the dataset the table shows, so in scan mode the detail
                    // rows are sent.
                    DataSetHelper.saveToRecordSet(
                            (StorageDataSet) listTable.getDataSet(),
                                    boxRecords, true, null);

                    // A false return is turned into an exception carrying the service's error
                    // text.
                    if (!boxReceive.generate(options, boxRecords, error))
                        throw new Exception((String) error.value);
                    
                    return null;
                }
            });
            // On success the hook clears itself, reports completion, unlocks merging and empties
            // all three list datasets; the closing listener replaces this hook when it saves
            // before exit.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    JOptionPane.showMessageDialog(
                            BoxReceiveFrame.this,
                            DataModel.getDefault().getSentence(
                                    "MSG_DONE"),
                            getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    
                    // Once the list is emptied no GDN row remains, so the merging lock is lifted.
                    if (!mergingCheck.isEnabled()) {
                        mergingCheck.setEnabled(true);
                    }
                    
                    // 清除
                    listDataSet.empty();
                    bxiListDataSet.empty();
                    bxiDetailDataSet.empty();
                    refreshButtonStates();
                }
            });
            wireWorker.start();
        }
    }
    
    /**
     * 列表新建行动作.
     */
    private class ListNewAction extends AbstractAction {
        ListNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Inserting fires the inserting check, which throws when no warehouse is chosen; the
            // user then types the box code into the new row.
            listTable.getDataSet().insertRow(false);
        }
    }

    /**
     * 列表删除行动作.
     */
    private class ListDeleteAction extends AbstractAction {
        ListDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // With several rows selected, the view positions are first turned into internal row
            // ids, because each delete shifts later positions: with rows 2 and 4 selected,
            // deleting 2 first would leave the old row 4 at position 3.
            if (listTable.getSelectedRowCount() > 1) {
                int[] selectedRows = listTable.getSelectedRows();
                long[] selectedInternalRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    listTable.getDataSet().goToRow(selectedRows[i]);
                    selectedInternalRows[i] = listTable.getDataSet()
                            .getInternalRow();
                }
                for (long row : selectedInternalRows) {
                    listTable.getDataSet()
                            .goToInternalRow(row);
                    listTable.getDataSet()
                            .deleteRow();
                }
            } else {
                // With zero or one selected, the row under the cursor is deleted.
                listTable.getDataSet().deleteRow();
            }
        }
    }

    /**
     * 列表清空动作.
     */
    private class ListClearAction extends AbstractAction {
        ListClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Any pending edit is cancelled before both modes' datasets are emptied.
            listTable.getDataSet().cancel();
            listDataSet.empty();
            bxiListDataSet.empty();
            bxiDetailDataSet.empty();

            refreshButtonStates();
        }
    }

    /**
     * 列表从数据收集器导入定义.
     */
    private class ListImportFromDcAction extends AbstractAction {
        ListImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "IMPORT"));
        }

        /**
         * A row being edited is posted first so the locate checks in the import see it.
         */
        public void actionPerformed(ActionEvent e) {
            if (listTable.getDataSet().isEditing()) {
                listTable.getDataSet().post();
            }

            // Shared with the processing dialog: the import loop runs while state is 0, and
            // whoever changes it must notify on it, because the thread waits on this object after
            // a failed record.
            final ObjectHolder state = new ObjectHolder();
            state.object = 0;

            final ProcessingDialog dialog = new ProcessingDialog();
            // The import runs on its own thread so the dialog can stay responsive; every dataset
            // change is pushed to the event thread with invokeAndWait.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String error = null;
                    try {
                        // The device returns the name of a local file holding the uploaded data;
                        // the format description is read from a resource named after the
                        // configured format plus ".format".
                        String dataFilename = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();

                        InputStream fis = ResourceLocater
                                .loadStream(dataCollectorFormat + ".format");
                        FormattedData fd = new FormattedData(fis);
                        fis.close();
                        FileInputStream dfis = new FileInputStream(dataFilename);
                        fd.load(dfis);
                        dfis.close();

                        final RecordSet importRs = fd.getData();
                        
                        // DataRow keyed on BOX_CODE, reused for each record's locate.
                        final DataRow row = new DataRow(
                                listTable.getDataSet(), "BOX_CODE");
                        
                        int i = 0;
                        while (i < importRs
                                .recordCount()
                                && ((Integer) state.object).intValue() == 0) {
                            // Written on the event thread and read here after invokeAndWait
                            // returns, which tells the loop whether this record got in.
                            final ObjectHolder successHolder = new ObjectHolder();
                            successHolder.object = true;

                            final Record r = importRs.getRecord(i);
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String boxCode = r
                                                .getField("BOX_CODE").getString();
                                        row.setString("BOX_CODE", boxCode);
                                        // Codes already in the list are skipped without a message;
                                        // new ones are inserted and validated like a typed code.
                                        if (!listTable.getDataSet().locate(row,
                                                Locate.FIRST)) {
                                            listTable.getDataSet()
                                                    .insertRow(false);
                                            listTable.getDataSet().setString(
                                                    "BOX_CODE", boxCode);
                                            listTable.getDataSet().post();
                                        }
                                    } catch (Exception e) {
                                        // Cancels the failed insert, then asks the dialog to show
                                        // the message; the loop then waits for a decision.
                                        listTable.getDataSet().cancel();
                                        dialog.request(e.getMessage());
                                        successHolder.object = false;
                                    }
                                }
                            });

                            if (!((Boolean) successHolder.object).booleanValue()) {
                                synchronized (state) {
                                    // Waits until state leaves 0; an interrupt ends the wait
                                    // early, leaving state at 0, which the checks below turn into
                                    // 4.
                                    while (((Integer) state.object).intValue() == 0) {
                                        try {
                                            state.wait();
                                        } catch (InterruptedException ie) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A record that went in moves the loop to the next one without
                                // touching state.
                                ++i;
                                continue;
                            }

                            // After a failure, state 2 retries the same record, 3 skips it, and
                            // any other value is set to 4, ending the loop because state is no
                            // longer 0.
                            if (((Integer) state.object).intValue() == 2) {
                                state.object = 0;
                            }
                            else if (((Integer) state.object).intValue() == 3) {
                                state.object = 0;
                                ++i;
                            }
                            else {
                                state.object = 4;
                            }
                        }
                    } catch (Exception e) {
                        // An interrupted thread is not reported as an error.
                        if (!(e instanceof InterruptedException)) {
                            error = ExceptionFormat.format(e);
                        }
                    }

                    try {
                        // Runs whether the import finished, stopped or failed; moving to the
                        // current row again makes the table repaint its cursor.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                listTable.getDataSet().goToRow(
                                        listTable.getDataSet().getRow()); // refresh
                            }
                        });
                    } catch (Exception e) {
                        // ignore
                    }

                    if (error != null) {
                        final String e = error;
                        // The error is shown later on the event thread so the import thread does
                        // not wait on the message box.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        BoxReceiveFrame.this, e, getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            // Hands the state holder and the worker thread to the processing dialog, which starts
            // the import.
            dialog.start(BoxReceiveFrame.this, state, resources
                    .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    /**
     * 箱明细查看动作.
     */
    private class ShowBoxDetailAction extends AbstractAction {
        /**
         * Opens the box document for the current row's BOX_CODE.
         */
        ShowBoxDetailAction() {
            super(MessageFormat.format(
                    DataModel.getDefault().getPopUp("DETAIL_OF"), DataModel
                            .getDefault().getCaption("BOX")), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/detail.png")));
            }
            putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
                    .getDefault().getPopUp("DETAIL_OF"), DataModel
                    .getDefault().getCaption("BOX")));
        }

        public void actionPerformed(ActionEvent e) {
            // Does nothing on an empty list.
            if (listTable.getDataSet().getRowCount() > 0) {
                DocHelper.showByKey(
                        BoxReceiveFrame.this,
                        "BOX",
                        listTable.getDataSet().getString(
                                "BOX_CODE"));
            }
        }
    }

    /**
     * 单据明细查看动作.
     */
    private class ShowDocDetailAction extends AbstractAction {
        /**
         * Opens the source document of the current row, keyed by document unit id and number.
         */
        ShowDocDetailAction() {
            super(MessageFormat.format(
                    DataModel.getDefault().getPopUp("DETAIL_OF"), DataModel
                    .getDefault().getCaption("DOCUMENT")), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/log.png")));
            }
            putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
                    .getDefault().getPopUp("DETAIL_OF"), DataModel
                    .getDefault().getCaption("DOCUMENT")));
        }

        public void actionPerformed(ActionEvent e) {
            if (listTable.getDataSet().getRowCount() > 0) {
                String docType = listTable.getDataSet().getString(
                        "DOC_TYPE");
                BigDecimal docUnitId = listTable.getDataSet()
                        .getBigDecimal("DOC_UNIT_ID");
                String docNumber = listTable.getDataSet().getString("DOC_NUM");
                // Opens the document only when it has a number and belongs to the session's owner:
                // with OWNER_ID 10, a row whose DOC_UNIT_ID is 10 opens and one with 12 does
                // nothing.
                if (docNumber.length() > 0
                        && docUnitId.compareTo((BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
                    DocHelper.showByKey(BoxReceiveFrame.this, docType, new Object[] {
                            docUnitId, docNumber });
                }
            }
        }
    }

    /* 监听器 */
    /**
     * 仓库编号修改监听器.
     */
    private class OptionsDataSetWarehNumColumnChangeListener 
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newVariant)
                throws Exception {
            // An empty number stores null and clears the id and name, so the header again has no
            // warehouse.
            if (newVariant.getString().length() == 0) {
                newVariant.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder unitsHolder = new VariantHolder();
                unitsHolder.value = new TransientRecordSet();
                VariantHolder errorHolder = new VariantHolder();

                // The server lookup is skipped when warehRecord already holds the unit with this
                // number, which is the case right after the selection dialog.
                if (warehRecord == null
                        || !warehRecord.getField("UNIT_NUM").getString().equals(
                                newVariant.getString())) {
                    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                    
                    try {
                        // Looks up units of kind "WH" for the session's owner; on success the
                        // first record is used and the typed text is replaced by its stored
                        // number.
                        if (!SysUnitHelper.get(ownerId, newVariant
                                .toString(), "WH", true, BoxReceiveFrame.this,
                                unitsHolder, errorHolder))
                            throw new Exception((String) errorHolder.value);
                        warehRecord = ((RecordSet) unitsHolder.value).getRecord(0);
                        // reformat
                        newVariant.setString(warehRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        // Any failure is rethrown as a data-aware error on this column, which
                        // rejects the typed value.
                        throw new DataAwareException(1004,
                                e.getMessage(), column, listTable);
                    }
                }

                // Copies the resolved id and name into the header row before the number itself is
                // stored.
                dataSet.setBigDecimal("WAREH_ID", warehRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
                        .getString());

                // Clearing the cache makes the next edit look the number up again unless the
                // dialog fills it first.
                warehRecord = null;
            }
        }
    }

    /**
     * 仓库编号定制编辑监听器.
     */
    private class OptionsDataSetWarehNumColumnCustomEditListener 
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Opens a selection dialog of the owner's "WH" units; the chosen unit is kept in
            // warehRecord so the validator that runs on the returned number reuses it.
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet unitsRs = SysOwnerUnitSelectDialog.select(
                    BoxReceiveFrame.this, ownerId, "WH", null, false, true);
            if (unitsRs != null) {
                warehRecord = unitsRs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(warehRecord.getField("UNIT_NUM").getString());
                return v;
            } else {
                // Null means nothing was selected and no number is returned.
                return null;
            }
        }
    }
    
    /**
     * 交货方编号修改监听器.
     */
    private class OptionDataSetDelivUnitNumColumnChangeListener 
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newVariant) {
            // An empty deliverer number clears id, number and name.
            if (newVariant.getString().length() == 0) {
                /* set null */
                newVariant.setNull(1);
                dataSet.setAssignedNull("DELIV_UNIT_ID");
                dataSet.setAssignedNull("DELIV_UNIT_NUM");
                dataSet.setAssignedNull("DELIV_UNIT_NAME");
            } else {
                // Same caching as the warehouse: a record picked in the dialog with this number
                // skips the "VD" lookup.
                if (delivUnitRecord == null
                        || !delivUnitRecord.getField("UNIT_NUM").getString()
                                .equals(newVariant.getString())) {
                    VariantHolder unitsHolder = new VariantHolder();
                    unitsHolder.value = new TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get((BigDecimal) Consumer
                                .getDefaultConsumer().getEnv("OWNER_ID"),
                                newVariant.toString(), "VD", true,
                                BoxReceiveFrame.this, unitsHolder, errorHolder))
                            throw new Exception((String) errorHolder.value);
                        delivUnitRecord = ((RecordSet) unitsHolder.value)
                                .getRecord(0);

                        // reformat
                        newVariant.setString(delivUnitRecord.getField(
                                "UNIT_NUM").getString());
                    } catch (Exception e) {
                        // Lookup failures become a data-aware error on this column.
                        throw new DataAwareException(1004, e
                                .getMessage(), column, delivUnitNameField);
                    }
                }

                // Writes id, number and name from the resolved record, then clears the cache for
                // the next edit.
                dataSet.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord
                        .getField("UNIT_ID").getNumber());
                dataSet.setString("DELIV_UNIT_NUM", delivUnitRecord.getField(
                        "UNIT_NUM").getString());
                dataSet.setString("DELIV_UNIT_NAME", delivUnitRecord.getField(
                        "UNIT_NAME").getString());
                delivUnitRecord = null;
            }
        }
    }
    
    /**
     * 交货方编号定制编辑监听器.
     */
    private class OptionDataSetDelivUnitNumColumnCustomEditListener 
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Selection dialog of the owner's "VD" units; the pick is cached for the validator.
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet unitsRs = SysOwnerUnitSelectDialog.select(
                    BoxReceiveFrame.this, ownerId, "VD", null, false, true, null);
            if (unitsRs != null) {
                delivUnitRecord = unitsRs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(delivUnitRecord.getField("UNIT_NUM").getString());
                return v;
            } else {
                return null;
            }
        }
    }

    /**
     * 扫码输入字段修改监听器.
     */
    private class OptionsDataSetBxiEnabledColumnChangeListener 
            extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newVariant) {
            // Switching the input mode discards all rows of both modes, so the two lists never
            // hold rows at the same time.
            listDataSet.empty();
            bxiListDataSet.empty();
            bxiDetailDataSet.empty();
            // The table is detached first so it does not keep a binding to the old dataset while
            // the new one is attached.
            listTable.setDataSet(null);
            if (BoolStr.getBoolean(newVariant.getString())) {
                // Scan mode shows the detail dataset and totals the wide list; merging is enabled
                // again because the list is now empty and no GDN row can lock it.
                listTable.setDataSet(bxiDetailDataSet);
                totalQtyValue.setDataSet(bxiListDataSet);
                if (!mergingCheck.isEnabled()) {
                    mergingCheck.setEnabled(true);
                }
            } else {
                listTable.setDataSet(listDataSet);
                totalQtyValue.setDataSet(listDataSet);
            }
                    
            // Buttons and the row count follow the newly shown dataset.
            refreshButtonStates();
        }
    }

    /**
     * 列表箱编号修改监听器.
     */
    private class ListDataSetBoxCodeColumnChangeListener 
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newVariant) 
                throws Exception {
            // A null or empty code stores null and skips the server check.
            if (newVariant.isNull() || newVariant.getString().length() == 0) {
                newVariant.setNull(1);
            } else {
                // Throws before any remote call when no warehouse is set.
                checkWarehouseSet();
                
                String boxCode = newVariant.getString();

                // The server checks the box against the warehouse and input mode and returns its
                // record in boxHolder; a false return becomes an exception, which rejects the
                // code.
                BoxReceive boxReceive = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(BoxReceive.class);

                HashMap<Object, Object> options
                        = new HashMap<Object, Object>();
                options.put("WAREH_ID",
                        headerDataSet.getBigDecimal("WAREH_ID"));
                options.put("BXI_ENABLED",
                        BoolStr.getBoolean(
                                headerDataSet.getString("BXI_ENABLED")));

                VariantHolder boxHolder = new VariantHolder();
                boxHolder.value = new TransientRecordSet();

                VariantHolder errorHolder = new VariantHolder();

                if (!boxReceive.validate(boxCode, options, boxHolder, errorHolder))
                    throw new Exception((String) errorHolder.value);
                RecordSet boxRs = (RecordSet) boxHolder.value;

                // Copies the box record's fields into the row being edited in the dataset the
                // table shows.
                DataSetHelper.loadRowFromRecord(listTable.getDataSet(),
                        boxRs.getRecord(0));

                // field defaults by document
                String docType = boxRs.getRecord(0).getField("DOC_TYPE")
                        .getString();
                EntityReadable doc = (EntityReadable) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(Class.forName(DocIntf.getRemote(docType)));
                VariantHolder docHolder = new VariantHolder();
                // Four record sets are passed; only the first is created here and only its first
                // record, the document header, is used below.
                TransientRecordSet[] docSets = new TransientRecordSet[4];
                docSets[0] = new TransientRecordSet();
                docHolder.value = docSets;
                if (!doc.get(new Object[] {
                        boxRs.getRecord(0).getField("DOC_UNIT_ID")
                                .getNumber(),
                        boxRs.getRecord(0).getField("DOC_NUM").getString() },
                        docHolder, errorHolder))
                    throw new Exception((String) errorHolder.value);
                Record doc0 = ((RecordSet[]) docHolder.value)[0].getRecord(0);
                
                // Counterparty and warehouse default to null ids and empty strings, which is what
                // rows keep for a document type not listed below.
                BigDecimal toUnitId = null;
                BigDecimal toWarehId = null;
                String toUnitCode = "";
                String toUnitName = "";
                String toWarehCode = "";
                String toWarehName = "";
                
                // Each document type keeps its counterparty and warehouse in different fields; PUC
                // uses the vendor's warehouse fields, PUO and CPE the delivery warehouse.
                if (docType.equals("PUC")) {
                    toUnitId = doc0.getField("VENDER_ID").getNumber();
                    toUnitCode = doc0.getField("VENDER_NUM").getString();
                    toUnitName = doc0.getField("VENDER_NAME").getString();
                    toWarehId = doc0.getField("VDR_WAREH_ID").getNumber();
                    toWarehCode = doc0.getField("VDR_WAREH_NUM").getString();
                    toWarehName = doc0.getField("VDR_WAREH_NAME").getString();
                } else if (docType.equals("PUO")) {
                    toUnitId = doc0.getField("VENDER_ID").getNumber();
                    toUnitCode = doc0.getField("VENDER_NUM").getString();
                    toUnitName = doc0.getField("VENDER_NAME").getString();
                    toWarehId = doc0.getField("DELIV_WAREH_ID").getNumber();
                    toWarehCode = doc0.getField("DELIV_WAREH_NUM").getString();
                    toWarehName = doc0.getField("DELIV_WAREH_NAME").getString();
                } else if (docType.equals("TFN")
                         ||docType.equals("IBC")
                         ||docType.equals("IBO")
                         ||docType.equals("IRC")) {
                    toUnitId = doc0.getField("UNIT_ID").getNumber();
                    toUnitCode = doc0.getField("UNIT_CODE").getString();
                    toUnitName = doc0.getField("UNIT_NAME").getString();
                    toWarehId = doc0.getField("DELIV_WAREH_ID").getNumber();
                    toWarehCode = doc0.getField("DELIV_WAREH_NUM").getString();
                    toWarehName = doc0.getField("DELIV_WAREH_NAME").getString();
                } else if (docType.equals("SRC")) {
                    toUnitId = doc0.getField("VENDEE_ID").getNumber();
                    toWarehId = doc0.getField("VDE_WAREH_ID").getNumber();
                    toUnitCode = doc0.getField("VENDEE_NUM").getString();
                    toUnitName = doc0.getField("VENDEE_NAME").getString();
                    toWarehCode = doc0.getField("VDE_WAREH_NUM").getString();
                    toWarehName = doc0.getField("VDE_WAREH_NAME").getString();
                } else if (docType.equals("CPE")) {
                    toUnitId = doc0.getField("VENDER_ID").getNumber();
                    toUnitCode = doc0.getField("VENDER_NUM").getString();
                    toUnitName = doc0.getField("VENDER_NAME").getString();
                    toWarehId = doc0.getField("DELIV_WAREH_ID").getNumber();
                    toWarehCode = doc0.getField("DELIV_WAREH_NUM").getString();
                    toWarehName = doc0.getField("DELIV_WAREH_NAME").getString();
                } else if (docType.equals("GDN")) {
                    toUnitId = doc0.getField("UNIT_ID").getNumber();
                    toUnitCode = doc0.getField("UNIT_CODE").getString();
                    toUnitName = doc0.getField("UNIT_NAME").getString();
                    toWarehId = doc0.getField("WAREH_ID").getNumber();
                    toWarehCode = doc0.getField("WAREH_NUM").getString();
                    toWarehName = doc0.getField("WAREH_NAME").getString();
                    
                    if (!mergingCheck.isSelected()) {
                        mergingCheck.doClick();
                    }
                    
                    if (mergingCheck.isEnabled()) {
                        mergingCheck.setEnabled(false);
                    }
                }
                
                // A deliverer set in the header must match the document's: header "V01" with a
                // document giving "V02" rejects the box, while an empty header accepts any.
                if (headerDataSet.getString("DELIV_UNIT_NUM").trim().length()
                        != 0 
                        && !toUnitCode.equals(headerDataSet.getString(
                                "DELIV_UNIT_NUM"))) {
                    // Buttons are refreshed before the rejection so they match the dataset state
                    // at this point.
                    refreshButtonStates();
                    throw new Exception(resources
                            .getString(
                                    "MSG_DELIV_UNIT_NUM_MUST_EQUAL_TO_SETTED_VALUE"));
                }
                
                // Counterparty, delivery warehouse and remarks from the document are written into
                // the row.
                listTable.getDataSet().setBigDecimal("DELIV_UNIT_ID",
                        toUnitId);
                listTable.getDataSet().setString("DELIV_UNIT_NUM",
                        toUnitCode);
                listTable.getDataSet().setString("DELIV_UNIT_NAME",
                        toUnitName);
                listTable.getDataSet().setBigDecimal("DELIV_WAREH_ID",
                        toWarehId);
                listTable.getDataSet().setString("DELIV_WAREH_NUM",
                        toWarehCode);
                listTable.getDataSet().setString("DELIV_WAREH_NAME",
                        toWarehName);
                listTable.getDataSet().setString("REMARKS",
                        doc0.getField("REMARKS").getString());
                
                // In scan mode the QTY columns are filled from the box's EGN_STR through
                // SpecHelper.
                if (listTable.getDataSet() == bxiDetailDataSet) {
                    SpecHelper.fillInEigenString(
                            listTable.getDataSet().getString("EGN_STR"),
                            listTable.getDataSet(), "QTY", true);
                }

                // The validator posts the row itself, so a box code that passes this check is
                // committed at once.
                listTable.getDataSet().post();
            }
        }
    }

    /**
     * 辅助输入选择监听器.
     */
    private class BoxAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Shows the scanner panel only while the box is ticked.
            boxInputPanel.setVisible(assistInputCheck.isSelected());
        }
    }

    /**
     * 窗口监听.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Only the first opening loads settings; the hook clears needsLoad.
            if (!needsLoad) {
                return;
            }

            // The three list datasets are registered with the dataset exception adapter for this
            // frame and removed again when it closes.
            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
                    new DataSet[] {
                            listDataSet, bxiListDataSet, bxiDetailDataSet }, BoxReceiveFrame.this);

            // The worker is attached to the frame with leftPanel and the toolbar and split pane as
            // the components passed with it.
            wireWorker.attachDesktop(BoxReceiveFrame.this.getTitle(), 3,
                            leftPanel, new Component[] {
                                    toolBar, splitPane });

            // loadSettings runs in the background and its result reaches the hook.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return loadSettings();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // All three callbacks are cleared first so later runs of the same worker, such
                    // as generate, start without them.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    needsLoad = false;

                    boolean success = true;
                    try {
                        applyLoadedData(result);
                    } catch (Exception e) {
                        success = false;
                        JOptionPane.showMessageDialog(
                                BoxReceiveFrame.this, ExceptionFormat.format(e),
                                BoxReceiveFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                    // If applying the settings fails the frame closes; the list is still empty
                    // then, so it is disposed without a prompt.
                    if (!success) {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                        return;
                    }

                    // 重建箱编号唯一索引
                    SortDescriptor boxCodeDescriptor = new SortDescriptor("UIDX$",
                            new String[] {
                                "BOX_CODE" },
                                new boolean[] {
                                false },
                                Locale.getDefault().toString(),
                                3);
                    // Dropping first lets the same-named index be added again without clashing
                    // with one defined earlier; it is built on listDataSet only.
                    listDataSet.dropIndex(boxCodeDescriptor, null);
                    listDataSet.addIndex(boxCodeDescriptor, null);
                }
            });
            // When loading fails the frame closes after clearing the callbacks.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable e) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // The resumer clears the callbacks and closes the frame the same way.
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.start();
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // With no rows in either list the frame closes at once, interrupting any background
            // work.
            if (listDataSet.getRowCount() <= 0
                    && bxiListDataSet.getRowCount() <= 0) {
                wireWorker.interrupt();
                dispose();
                return;
            }
            
            // With rows present the user chooses between saving and discarding.
            switch (JOptionPane.showConfirmDialog(
                    BoxReceiveFrame.this,
                    DataModel.getDefault().getSentence(
                            "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                    BoxReceiveFrame.this.getTitle(),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    // Yes starts generation and then replaces its hook, so the frame is disposed
                    // after a successful generate instead of showing the done message.
                    generateAction.actionPerformed(new ActionEvent(generateAction,
                            0, (String) generateAction
                                    .getValue(Action.ACTION_COMMAND_KEY)));
                    wireWorker.setHook(new WireWorker.Hook() {
                        public void hook(Object result) {
                            wireWorker.setHook(null);
                            dispose();
                        }

                    });
                    break;
                // No, and any other answer, interrupts the worker and disposes, discarding the
                // rows.
                case JOptionPane.NO_OPTION:
                    wireWorker.interrupt();
                    dispose();
                    break;
                case JOptionPane.CANCEL_OPTION:
                default:
                    wireWorker.interrupt();
                    dispose();
                    break;
            }
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // Mirrors the registration made when the frame opened.
            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
                    new DataSet[] {
                            listDataSet, bxiListDataSet, bxiDetailDataSet });

            JToolBar[] toolBars = new JToolBar[] {
                    toolBar, listToolBar };
            // Disposes the Window that is each toolbar's top-level ancestor, such as the window a
            // toolbar floats in after being dragged out.
            for (JToolBar tb : toolBars) {
                Container fw = tb.getTopLevelAncestor();
                if (fw instanceof Window) {
                    ((Window) fw).dispose();
                }
            }
            
            // Hides the scanner panel as the frame goes away.
            boxInputPanel.setVisible(false);
        }
    }

    /**
     * 列表登记编辑监听器.
     */
    private class ListDataSetEditListener extends EditAdapter {
        public void inserting(com.borland.dx.dataset.DataSet dataSet) {
            // Every plain-mode insert needs a warehouse; the exception stops the insert.
            checkWarehouseSet();
        }

        public void inserted(com.borland.dx.dataset.DataSet dataSet) {
            // The row count and buttons follow each insert.
            refreshButtonStates();
        }

        public void deleted(com.borland.dx.dataset.DataSet dataSet) {
            // A delete may remove the last GDN row, so the merging lock is checked before the
            // buttons are refreshed.
            refreshMergingEnabled();
            refreshButtonStates();
        }
    }

    /**
     * 列表扫码输入窄登记编辑监听器.
     */
    private class ListBxiTdDataSetEditListener extends EditAdapter {
        public void inserting(com.borland.dx.dataset.DataSet dataSet) {
            // The same warehouse guard for inserts into the scan-mode detail dataset.
            checkWarehouseSet();
        }

        public void inserted(com.borland.dx.dataset.DataSet dataSet) {
            refreshButtonStates();
        }

        public void deleted(com.borland.dx.dataset.DataSet dataSet) {
            // Same post-delete refresh as the plain list.
            refreshMergingEnabled();
            refreshButtonStates();
        }
    }

    /**
     * 列表鼠标监听器.
     */
    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click on a row with a non-blank box code opens that box in a box frame;
            // blank rows and empty lists are ignored.
            if (e.getClickCount() >= 2
                    && listTable.getDataSet().getRowCount() > 0
                    && listTable.getDataSet().getString(
                            "BOX_CODE").trim().length() > 0) {
                new BoxFrame()
                        .showByKey(
                                BoxReceiveFrame.this,
                                listTable.getDataSet().getString(
                                        "BOX_CODE"));
            }
        }
    }
}

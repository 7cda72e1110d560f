package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.config.client.SysCodeSelectDialog;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ReceivingReportFrame extends MasterDetailFrame {

    /**
     * 资源包
     */
    private static ResourceBundle resourceBundle = 
        ResourceBundle.getBundle(ReceivingReportFrame.class
                .getPackage().getName() + ".Res");

    /**
     * 按钮面板
     */
    private JPanel buttonPanel;

    /**
     * 快速输入开关
     */
    private JCheckBox assistInputCheckBox;

    /**
     * 标签2<br>操作说明
     */
    private JLabel infoLabel2;

    /**
     * 条码输入开关
     */
    private JCheckBox bxiLineProcCheckBox;

    /**
     * 文本域<br>不良类型
     */
    private JTextField bxiDamageTypeField;

    /**
     * 文本域<br>不良原因
     */
    private JTextField bxiDamageReasonField;

    /**
     * 采购入库条码明细表
     */
    private JdbTable bxiTable;

    /**
     * 标签<br>明细操作提示
     */
    private JdbLabel infoLabel;

    /**
     * 面板2<br>明细辅助输入项
     */
    private JPanel boxPanel2;

    /**
     * 标签5<br>已操作
     */
    private JLabel statusLabel;

    /**
     * 文本域22<br>采购入库数量
     */
    private JdbTextField basicTtlAcptBoxField;

    /**
     * 采购入库条码附加数据集
     */
    private TdDataSet bxiDataSet;

    /**
     * 条码入库操作数据集
     */
    private TdDataSet boxDataSet3;

    /**
     * 条码处理操作数据集
     */
    private StorageDataSet boxDataSet2;

    /**
     * 不良类型
     */
    private Record dmgTypeRecord = null;

    /**
     * 不良原因
     */
    private Record dmgRsnRecord = null;

    /**
     * 重算数据集
     */
    private RecordSet boxRecordSet3;

    /**
     * 是否正在删除数据
     */
    private boolean clearing = false;

    /**
     * 是否跳过接收数量校验
     */
    private boolean acptBoxOverrideAllowed = false;

    /**
     * 条码检查启用标志
     */
    private boolean boxCheckEnabled;

    /**
     * 发生数据变化的列名
     */
    private String changingColumnName = null;

    /**
     * 条码匹配模式
     */
    private Pattern boxCodeMatchingPattern = null;

    /**
     * 数据采集器设备
     */
    private String dataCollectorDevice = null;

    /**
     * 数据采集器设备数据格式
     */
    private String dataCollectorBxiFormat = null;

    /**
     * 清空按钮动作
     */
    private BxiClearAction clearAction = new BxiClearAction();

    /**
     * 条码入库删除按钮动作
     */
    private class BxiDeleteAction extends AbstractAction {

        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "deleteDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }

        /**
         * 删除按钮被点击，删除对应的条码信息，如果有多行选中，则一并删除
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // With several rows selected, each visible row index is first turned into an internal
            // row id. Deleting shifts the visible indices of the rows after it, but internal ids
            // stay fixed. That is why all ids are collected before any row is deleted.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] selectedRows = bxiTable.getSelectedRows();

                long[] selectedInternalRows = new long[selectedRows.length];

                for (int i = 0; i < selectedRows.length; i++) {
                    bxiDataSet.goToRow(selectedRows[i]);

                    selectedInternalRows[i] = bxiDataSet.getInternalRow();
                }

                for (long i : selectedInternalRows) {
                    bxiDataSet.goToInternalRow(i);
                    bxiDataSet.deleteRow();
                }
            } else {
                // With one row or no extra selection, only the current row of bxiDataSet is
                // deleted.
                bxiDataSet.deleteRow();
            }
        }
    }

    /**
     * 条码入库新增按钮动作
     */
    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "addDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }

        /**
         * 新增按钮被点击，插入一条条码信息
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // A failed insert goes to the registered data set exception listeners, so the user
                // gets the standard error display. The exception is rethrown only when no listener
                // is registered.
                bxiDataSet.insertRow(false);
            } catch (DataSetException dse) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiDataSet, bxiTable, dse));
                } else {
                    throw dse;
                }
            }
        }
    }

    /**
     * 条码入库导入数据按钮动作
     */
    private class BxiImportFromDcAction extends AbstractAction {

        BxiImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        AbstractAction.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/"
                                                        + "import.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("IMPORT"));
        }

        /**
         * 导入按钮被点击，调用文件数据导入工具将数据采集器数据导入到当前页面
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // A pending edit is posted first, so the locate and insert calls below start from a
            // posted row and do not cancel or mix with the user's unfinished input.
            if (bxiDataSet.isEditing()) {
                bxiDataSet.post();
            }
            // loadState is shared between the worker thread and the processing dialog. It starts
            // at 0. After an error the worker waits until the dialog sets it to 2 (retry), 3
            // (skip) or another value (stop).
            final ObjectHolder loadState = new ObjectHolder();
            // 0 - Normal, 2 - Retry current record,
            // 3 - Skip current record, 4 - Stopped
            loadState.object = 0;
            final ProcessingDialog loadDialog = new ProcessingDialog();

            // File reading and the remote box lookups run off the event thread. Every change to
            // bxiDataSet is passed back to the event thread through invokeAndWait.
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    String message = null;
                    try {
                        String fileName = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();

                        InputStream formatIs = ResourceLocater
                                .loadStream(dataCollectorBxiFormat + ".format");

                        final FormattedData fd = new FormattedData(formatIs);

                        formatIs.close();

                        FileInputStream fis = new FileInputStream(fileName);

                        fd.load(fis);

                        fis.close();

                        final RecordSet rs = fd.getData();
                        final VariantHolder svh = new VariantHolder();
                        final VariantHolder prdHolder = new VariantHolder();
                        final RecordSet prdRs[] = new RecordSet[3];
                        prdRs[0] = new TransientRecordSet();
                        prdHolder.value = prdRs;
                        final VariantHolder bxiHolder = new VariantHolder();
                        final RecordSet[] bxiRs = new RecordSet[2];
                        bxiRs[0] = new TransientRecordSet();
                        bxiHolder.value = bxiRs;
                        final Box boxService = (Box) new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(Box.class);
                        final VariantHolder outputRsHolder = new VariantHolder();
                        final TransientRecordSet[] outputRs = new TransientRecordSet[3];
                        outputRs[2] = new TransientRecordSet();
                        outputRsHolder.value = outputRs;
                        // This row holds the four key columns used to find an existing line for
                        // the same product, colour, edition and EGN_STR. Matching lines are
                        // summed, not duplicated.
                        final DataRow rrLocateRow = new DataRow(bxiDataSet,
                                new String[] { "PROD_CLS_CODE", "COLOR_ID",
                                        "EDITION", "EGN_STR" });
                        // The loop also ends as soon as the dialog moves loadState away from 0.
                        for (int i = 0; i < rs.recordCount()
                                && (Integer) loadState.object == 0; ++i) {
                            // stop stays true when the record is applied without error. It is set
                            // to false only in the catch block, and that sends the worker into the
                            // wait for the user's choice.
                            final ObjectHolder stop = new ObjectHolder();
                            stop.object = true;
                            final Record r = rs.getRecord(i);
                            // invokeAndWait keeps records in file order. The next record is not
                            // read until this one is posted or cancelled.
                            SwingUtilities.invokeAndWait(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        String prodClsCode = r.getField(
                                                "PROD_CLS_CODE").getString();
                                        boolean isBox = false;
                                        RecordSet prisets;
                                        // BOX in the file is the count scanned for this code. For
                                        // a kit it counts kits, not pieces.
                                        BigDecimal qty = r.getField("BOX")
                                                .getNumber();
                                        // 如果输入为套盒则进行展开
                                        if (boxCodeMatchingPattern.matcher(
                                                prodClsCode).matches()
                                                && boxService.get(prodClsCode,
                                                        outputRsHolder, svh)) {
                                            // A code that matches the box pattern and is known to
                                            // the box service is expanded into its components.
                                            // Element 2 of the output holds the component lines.
                                            prisets = ((RecordSet[]) outputRsHolder.value)[2];
                                            isBox = true;
                                        } else if (ProductBxiHelper.get(prodClsCode,
                                                bxiHolder, svh)) {
                                            prisets = ((RecordSet[]) bxiHolder.value)[0];
                                        } else {
                                            // A code that is neither a known box nor a known
                                            // product ends this record with the service's message.
                                            // The user then chooses to retry, skip or stop.
                                            throw new Exception((String) svh.value);
                                        }
                                        for (int j = 0; j < prisets
                                                .recordCount(); j++) {
                                            Record prirec = prisets.getRecord(j);
                                            prodClsCode = prirec.getField(
                                                    "PROD_CLS_CODE").getString();
                                            BigDecimal colorId = prirec
                                                    .getField("COLOR_ID")
                                                    .getNumber();
                                            String edition = prirec.getField(
                                                    "EDITION").getString();
                                            String egnStr = prirec.getField(
                                                    "EGN_STR").getString();

                                            String satNum = prirec.getField(
                                                    "SAT_NUM").getString();
                                            rrLocateRow.setString(
                                                    "PROD_CLS_CODE",
                                                    prodClsCode);
                                            rrLocateRow.setBigDecimal(
                                                    "COLOR_ID", colorId);
                                            rrLocateRow.setString("EDITION",
                                                    edition);
                                            rrLocateRow.setString("EGN_STR",
                                                    egnStr);
                                            // When a line with the same four keys exists, the
                                            // quantity is added to it. Otherwise a new line is
                                            // inserted further down.
                                            if (bxiDataSet.locate(rrLocateRow,
                                                    32)) {
                                                bxiDataSet.editRow();
                                                
                                                // RCV_BOX and ACPT_BOX always grow by the same
                                                // amount. For a kit it is the component's BOX times
                                                // the scanned count. For example, 2 kits of a
                                                // component with BOX 3 add 6. For a plain product
                                                // the scanned count is added as is.
                                                bxiDataSet
                                                		.setBigDecimal(
                                                    "RCV_BOX",
                                                    bxiDataSet
                                                            .getBigDecimal("RCV_BOX")
                                                            .add(isBox ? prirec
                                                                    .getField(
                                                                            "BOX")
                                                                    .getNumber()
                                                                    .multiply(
                                                                            qty)
                                                                    : qty));
                                                bxiDataSet
                                                        .setBigDecimal(
                                                    "ACPT_BOX",
                                                    bxiDataSet
                                                            .getBigDecimal("ACPT_BOX")
                                                            .add(isBox ? prirec
                                                                    .getField(
                                                                            "BOX")
                                                                    .getNumber()
                                                                    .multiply(
                                                                            qty)
                                                                    : qty));
                                            } else {
                                                // A new line takes both quantities from the scanned
                                                // amount and SAT_NUM from the product or component
                                                // record.
                                                bxiDataSet.insertRow(false);
                                                bxiDataSet.setString(
                                                        "PROD_CLS_CODE",
                                                        prodClsCode);
                                                bxiDataSet.setBigDecimal(
                                                        "COLOR_ID", colorId);
                                                bxiDataSet.setString("EDITION",
                                                        edition);
                                                bxiDataSet.setString("EGN_STR",
                                                        egnStr);
                                                bxiDataSet.setString("SAT_NUM",
                                                        satNum);
                                                bxiDataSet
                                                        .setBigDecimal(
                                                    "RCV_BOX",
                                                    isBox ? prirec
                                                            .getField("BOX")
                                                            .getNumber()
                                                            .multiply(qty)
                                                            : qty);
                                                bxiDataSet
                                                        .setBigDecimal(
                                                    "ACPT_BOX",
                                                    isBox ? prirec
                                                            .getField("BOX")
                                                            .getNumber()
                                                            .multiply(qty)
                                                            : qty);
                                            }
                                            bxiDataSet.post();
                                        }
                                    } catch (Exception ex) {
                                        // Any half-edited row is dropped, so a failed record
                                        // leaves no partial quantities behind.
                                        bxiDataSet.cancel();
                                        // The error text is shown in the processing dialog, which
                                        // then waits for the user's choice on loadState.
                                        loadDialog.request(ex.getMessage());
                                        stop.object = false;
                                    }
                                }
                            });
                            // On success the loop goes on without waiting.
                            if ((Boolean) stop.object) {
                                continue;
                            }
                            synchronized (loadState) {
                                while ((Integer) loadState.object == 0) {
                                    try {
                                        // The dialog is expected to set loadState and notify on
                                        // it. An interrupt ends the wait and falls through to the
                                        // stop branch.
                                        loadState.wait();
                                    } catch (InterruptedException ex) {
                                        break;
                                    }
                                }
                            }
                            // To retry, i is decremented so the loop increment comes back to the
                            // same record.
                            if ((Integer) loadState.object == 2) {
                                loadState.object = 0;
                                // 重试当前记录
                                --i;
                            } else if ((Integer) loadState.object == 3) {
                                loadState.object = 0;
                            } else {
                                // Any other state, including an interrupt that leaves it at 0, is
                                // stored as 4 and ends the import.
                                loadState.object = 4;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // An interrupt is taken as a stop, not as a failure, so no error message
                        // is shown for it.
                        if (!(ex instanceof InterruptedException)) {
                            message = ExceptionFormat.format(ex);
                        }
                    }
                    try {
                        // The dialog is closed on the event thread, and only after all records are
                        // done or the import has stopped.
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                loadDialog.close();

                                // bxiDataSet is placed back on its current row once loading ends.
                                bxiDataSet.goToRow(bxiDataSet.getRow());
                            }
                        });
                    } catch (Exception ignore) {
                        // 忽略
                    }

                    if (message != null) {
                        final String fmessage = message;
                        // The error is shown after the dialog has closed, so it is not covered by
                        // the dialog.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        ReceivingReportFrame.this, fmessage,
                                        ReceivingReportFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }

            });
            loadDialog.start(ReceivingReportFrame.this, loadState,
                    resourceBundle
                            .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), th);
        }
    }

    /**
     * 不良数量列变化监听器
     */
    private class BxiDataSetRejBoxColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 不良数量列变化后同步新值
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Changes to the reject quantity are only passed on to linked data. This column has no
            // rounding or range check of its own.
            propagateColumnChange(dataSet, column, newValue);
        }
    }

    /**
     * 接收数量列变化监听器
     */
    private class BxiDataSetRcvBoxColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 接收数量列变化后按数量精度取整并同步新值<br>
         * 如果接收数量减少且小于不良数量，弹出提示信息并恢复原值
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // A null value is accepted as is, with no rounding or check.
            if (!newValue.isNull()) {
                // The value is rounded half up to the line's QTY_DIGIT decimals before anything
                // else sees it. For example, with QTY_DIGIT 0, 2.5 becomes 3, and with QTY_DIGIT
                // 2, 1.005 becomes 1.01.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
                // The rounded value is passed on before the check. A value that is later reverted
                // has already been passed on at this point.
                propagateColumnChange(dataSet, column, newValue);
                // 检查校验
                if (newValue.getBigDecimal().compareTo(
                        dataSet.getBigDecimal("RCV_BOX")) < 0
                        && !acptBoxOverrideAllowed && boxCheckEnabled) {
                    // The check also needs this line to be found in the recalculation set. Lines
                    // not present there are not checked.
                    if (boxRecordSet3 != null && boxRecordSet3.recordCount() > 0) {
                        if (boxRecordSet3.locate(0, "LINE_NUM",
                                dataSet.getBigDecimal("LINE_NUM"),
                                32) >= 0) {
                            // 接收数量不能小于不良数量
                            if (newValue.getBigDecimal().compareTo(
                                    dataSet.getBigDecimal("REJ_BOX")) < 0) {
                                JOptionPane.showMessageDialog(
                                        ReceivingReportFrame.this, MessageFormat
                                                .format(DataModel.getDefault()
                                                        .getSentence(
                                                                "MSG_FIELD_IS_INVALID"),
                                                        DataModel.getDefault()
                                                                .getCaption(
                                                                        "RCR_BXI.RCV_BOX")),
                                        getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                                // Instead of raising an exception, the new value is replaced by
                                // the current one. The edit is kept but has no effect.
                                newValue.setBigDecimal(dataSet
                                        .getBigDecimal("RCV_BOX"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 条码处理数据集编辑监听器
     */
    private class BxiProcDataSetEditListener extends EditAdapter {

        /**
         * 删除行时，若不在加载或清空过程中且数量不为零，则将数量置零
         */
        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // Outside of loading and clearing, a row's BOX is set to zero before the row is
            // removed. Listeners on BOX then see the decrease, just as if the user had zeroed it.
            // During a load or a clear this is skipped, so whole sets can be removed without going
            // through every row's quantity logic.
            if (!(Boolean) detailLoadings.get(boxDataSet3) && !clearing
                    && dataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
                // This runs only when BOX is not already zero, so no change event is sent for
                // nothing.
                dataSet.setBigDecimal("BOX", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 条码处理数据集不良类型列变化监听器
     */
    private class BxiProcDataSetDmgTypeColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 交由条码处理操作数据集不良类型列的变化监听器校验
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The damage type rules stay in one place: the check of boxDataSet2's DMG_TYPE column
            // is reused here.
            boxDataSet2.getColumn("DMG_TYPE").getColumnChangeListener()
            .validate(dataSet, column, newValue);
        }
    }

    /**
     * 条码处理数据集不良类型列自定义编辑监听器
     */
    private class BxiProcDataSetDmgTypeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与条码处理操作数据集不良类型列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The same picker as boxDataSet2's DMG_TYPE column is used, so both sets offer the
            // same codes.
            Variant newValue = boxDataSet2.getColumn("DMG_TYPE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 条码处理数据集不良原因列变化监听器
     */
    private class BxiProcDataSetDmgRsnColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 交由条码处理操作数据集不良原因列的变化监听器校验
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The damage reason rules stay in one place: the check of boxDataSet2's DMG_RSN column
            // is reused here.
            boxDataSet2.getColumn("DMG_RSN").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }

    /**
     * 条码处理数据集不良原因列自定义编辑监听器
     */
    private class BxiProcDataSetDmgRsnColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与条码处理操作数据集不良原因列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The same picker as boxDataSet2's DMG_RSN column is used.
            Variant newValue = boxDataSet2.getColumn("DMG_RSN")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 清空处理数据集
     */
    private class BxiProcClearAction extends AbstractAction {

        BxiProcClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "clearDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }

        /**
         * 依次清空条码入库操作数据集、条码数据集、条码处理数据集和明细数据集
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // clearing is set before the deletes so the deleting listener does not zero BOX on
                // every row. It is reset in finally, so a failed delete cannot leave it set.
                clearing = true;
                // The sets are emptied in a fixed order, and the detail set comes last.
                boxDataSet3.deleteAllRows();
                bxiDataSet.deleteAllRows();
                boxDataSet2.deleteAllRows();
                detailDataSet.deleteAllRows();
            } finally {
                clearing = false;
            }
        }
    }

    /**
     * 不良处理按钮监听器
     */
    private class BxiDmgButtonActionListener implements ActionListener {

        /**
         * 按钮被点击后，根据明细是否可编辑及是否有选中行设置不良处理状态
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Damage handling is enabled only when the bxi detail may be edited, the data set is
            // editable, a row is selected and that row has a line number. A new line without a
            // line number therefore cannot get damage data.
            boolean toggleEnable = (Boolean) detailEditables.get(bxiDataSet)
                    && bxiDataSet.isEditable()
                    && bxiTable.getSelectedRowCount() > 0 && !bxiDataSet
                            .isNull("LINE_NUM");

            setDamageButtonsEnabled(toggleEnable);
        }
    }

    /**
     * 不良类型选择按钮监听器
     */
    private class BxiDmgTypeButtonActionListener implements ActionListener {

        /**
         * 不良类型按钮被点击后选择一个不良类型并显示其代码
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            RecordSet resultRs = SysCodeSelectDialog.select(
                    ReceivingReportFrame.this, "DMG_TYPE", false);
            // A null result means nothing was chosen, and the last selection is kept. Only the
            // first returned record is used.
            if (resultRs != null) {
                dmgTypeRecord = resultRs.getRecord(0);

                bxiDamageTypeField.setText(dmgTypeRecord.getField("CODE")
                        .getString());
            }
        }
    }

    /**
     * 不良原因选择按钮监听器
     */
    private class BxiDmgRsnButtonActionListener implements ActionListener {

        /**
         * 不良原因按钮被点击后选择一个不良原因并显示其代码
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            RecordSet resultRs = SysCodeSelectDialog.select(
                    ReceivingReportFrame.this, "DMG_RSN", false);
            // A null result means nothing was chosen, and the last selection is kept. Only the
            // first returned record is used.
            if (resultRs != null) {
                dmgRsnRecord = resultRs.getRecord(0);

                bxiDamageReasonField.setText(dmgRsnRecord.getField("CODE")
                        .getString());
            }
        }
    }

    /**
     * 条码处理数据集颜色码自定义编辑监听器
     */
    private class BxiProcDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与明细数据集颜色码列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The colour picker of the detail set is reused, so both sets show the same choices.
            Variant newValue = detailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 条码处理数据集产品编码自定义编辑监听器
     */
    private class BxiProcDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与明细数据集产品编码列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The product picker of the detail set is reused, so both sets show the same choices.
            Variant newValue = detailDataSet
                    .getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 条码处理数据集产品编码列变化监听器
     */
    private class BxiProcDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 交由明细数据集产品编码列的变化监听器校验
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The product code check of the detail set is reused, so a code rejected there is
            // rejected here too.
            detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }

}

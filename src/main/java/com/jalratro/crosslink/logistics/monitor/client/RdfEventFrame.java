/*
 * Shows receiving-difference events in a read-only list and lets the user process or reverse them
 * through the RdfEvent remote service. prepareData fetches three code tables and prepared loads
 * them into local data sets. The grid's lookup columns turn stored codes into descriptions through
 * those data sets. Both toolbar actions collect the selected rows, call the service once per row
 * in a WireWorker job, then reload each returned record into its row. showRowStatus enables the
 * two actions from the PROGRESS values of the selection, and prepareConditions adds pickers to the
 * filter fields.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.monitor.intf.RdfEvent;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class RdfEventFrame extends SingleDataSetFrame {
    private JButton processButton;
    private JButton unProcessButton;
    /**
     * Both actions are built when the field is initialised, before the constructor runs
     * initLayout, so initLayout can attach them to its toolbar buttons.
     */
    private RdfEventFrame.ProcessAction processAction = new RdfEventFrame.ProcessAction();
    private RdfEventFrame.UnProcessAction unProcessAction = new RdfEventFrame.UnProcessAction();
    /**
     * These three data sets start empty in initLayout and are the lookup sources for the pick-list
     * columns. They are filled only when prepared runs, so descriptions appear once the code
     * tables arrive.
     */
    private StorageDataSet rcvModeSet;
    private StorageDataSet stlMthdSet;
    private StorageDataSet progressSet;

    /** 缺省日期输入范围 */
    private int defaultDays = -1;

    /** 事件处理反转 */
    private class UnProcessAction extends AbstractAction {

        UnProcessAction() {
            // The caption comes from the REVERSE_ACTION caption used as a MessageFormat pattern,
            // with the PROCESS caption passed in as its first argument.
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption(
                    "PROCESS")), null);
            // The icon is loaded only when not in design time, so a visual builder can create the
            // action without the resource.
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/unprocess.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(
                    DataModel.getDefault().getCaption("REVERSE_ACTION"),
                    DataModel.getDefault().getCaption("PROCESS")));
        }

        public void actionPerformed(ActionEvent e) {

            // With more than one row selected, each view position is turned into an internal row
            // id, and later steps use goToInternalRow with those ids. A single selection leaves
            // internalRows null, and the work and hook below then use the current row directly.
            int[] selectedRows = listTable.getSelectedRows();
            final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
                    : null;
            if (internalRows != null) {
                // Data set events stay off from here until the cleaner turns them back on. That
                // covers all the cursor moves made by the collecting loop, the worker and the
                // hook.
                dataSet.enableDataSetEvents(false);
                // The inherited loading flag is raised while the cursor moves and then restored to
                // its earlier value, not simply cleared, so a caller that already set it keeps it
                // set.
                boolean loadingBackup = loading;
                loading = true;
                try {
                    for (int i = 0; i < internalRows.length; i++) {
                        dataSet.goToRow(selectedRows[i]);
                        internalRows[i] = dataSet.getInternalRow();
                    }
                } finally {
                    loading = loadingBackup;
                }
            }

            worker.setWorker(new WireWorker.Worker() {

                // Calls redo once per row, keyed by UNIT_ID and GRN_NUM, the same pair named in
                // keyColumns. For a multi-row selection it returns an Object[] of record sets in
                // selection order, and for one row it returns a single record set. The hook relies
                // on that shape.
                public Object work() throws Throwable {
                    VariantHolder entityHolder = new VariantHolder();
                    entityHolder.value = new TransientRecordSet();
                    VariantHolder exceptionHolder = new VariantHolder();
                    RdfEvent rdfEvent = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(RdfEvent.class);

                    if (internalRows != null) {
                        boolean loadingBackup = loading;
                        loading = true;
                        Object[] result = new Object[internalRows.length];
                        try {
                            for (int i = 0; i < internalRows.length; i++) {
                                dataSet.goToInternalRow(internalRows[i]);
                                Object[] key = new Object[2];
                                key[0] = dataSet.getBigDecimal("UNIT_ID");
                                key[1] = dataSet.getString("GRN_NUM");

                                // A fresh holder value for each row keeps each returned record set
                                // separate. The loop stops at the first row whose call returns
                                // false and raises the service's message as the error.
                                entityHolder.value = new TransientRecordSet();
                                if (!rdfEvent.redo(key, entityHolder,
                                        exceptionHolder)) {
                                    throw new Exception(
                                            (String) exceptionHolder.value);
                                }

                                result[i] = entityHolder.value;
                            }
                            return result;
                        } finally {
                            loading = loadingBackup;
                        }
                    } else {
                        Object[] key = new Object[2];
                        key[0] = dataSet.getBigDecimal("UNIT_ID");
                        key[1] = dataSet.getString("GRN_NUM");

                        entityHolder.value = new TransientRecordSet();
                        if (!rdfEvent.redo(key, entityHolder, exceptionHolder)) {
                            throw new Exception((String) exceptionHolder.value);
                        }

                        return entityHolder.value;
                    }
                }
            });

            worker.setHook(new WireWorker.Hook() {

                // The hook removes itself first so a later job on this worker does not reuse it.
                // It then reloads each affected row from the server's result. For example, with
                // selected rows 4 and 9, result[0] goes into row 4 and result[1] into row 9, and
                // the cursor ends on row 4.
                public void hook(Object result) {
                    worker.setHook(null);
                    if (internalRows != null) {
                        boolean loadingBackup = loading;
                        loading = true;
                        try {
                            for (int i = 0; i < internalRows.length; i++) {
                                dataSet.goToInternalRow(internalRows[i]);
                                loadEntity((RecordSet) ((Object[]) result)[i]);
                            }
                            dataSet.goToInternalRow(internalRows[0]);
                        } finally {
                            loading = loadingBackup;
                        }
                    } else {
                        loadEntity((RecordSet) result);
                    }
                    // After the reload the rows match the server, so the frame is marked
                    // unmodified and the status display is refreshed.
                    setModified(false);
                    showStatus();
                }
            });

            worker.setCleaner(new WireWorker.Cleaner() {

                public void clean() {
                    // Events were disabled only in the multi-row case, so only that case turns
                    // them back on here.
                    if (internalRows != null) {
                        dataSet.enableDataSetEvents(true);
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * 事件处理
     */
    private class ProcessAction extends AbstractAction {

        ProcessAction() {
            super(DataModel.getDefault().getCaption("PROCESS"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/process.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PROCESS"));
        }

        public void actionPerformed(ActionEvent e) {

            // The dialog's initial settlement method and remarks come from the current row. The
            // same map, after the dialog, is sent to confirm for every selected row.
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("RDF_STL_MTHD", dataSet.getString("RDF_STL_MTHD"));
            params.put("REMARKS", dataSet.getString("REMARKS"));

            // The selection is collected after the dialog closes, so the rows used are the ones
            // selected at that moment.
            boolean processRejectDialog = RdfEventProcessDialog.process(
                    RdfEventFrame.this, params);
            int[] selectedRows = listTable.getSelectedRows();
            final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
                    : null;
            if (internalRows != null) {
                dataSet.enableDataSetEvents(false);
                boolean loadingBackup = loading;
                loading = true;
                try {
                    for (int i = 0; i < internalRows.length; i++) {
                        dataSet.goToRow(selectedRows[i]);
                        internalRows[i] = dataSet.getInternalRow();
                    }
                } finally {
                    loading = loadingBackup;
                }
            }
            if (processRejectDialog) {
                worker.setWorker(new WireWorker.Worker() {

                    // Mirrors the reverse action but calls confirm with the dialog parameters. It
                    // returns an Object[] for several rows or one record set for a single row, and
                    // the first failed call raises the service's message.
                    public Object work() throws Throwable {
                        VariantHolder entityHolder = new VariantHolder();
                        entityHolder.value = new TransientRecordSet();
                        VariantHolder exceptionHolder = new VariantHolder();
                        RdfEvent rdfEvent = new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(RdfEvent.class);

                        if (internalRows != null) {
                            boolean loadingBackup = loading;
                            loading = true;
                            Object[] result = new Object[internalRows.length];
                            try {
                                for (int i = 0; i < internalRows.length; i++) {
                                    dataSet.goToInternalRow(internalRows[i]);
                                    Object[] key = new Object[2];
                                    key[0] = dataSet.getBigDecimal("UNIT_ID");
                                    key[1] = dataSet.getString("GRN_NUM");

                                    entityHolder.value = new TransientRecordSet();
                                    if (!rdfEvent.confirm(key, params,
                                            entityHolder, exceptionHolder)) {
                                        throw new Exception(
                                                (String) exceptionHolder.value);
                                    }

                                    result[i] = entityHolder.value;
                                }
                                return result;
                            } finally {
                                loading = loadingBackup;
                            }
                        } else {
                            Object[] key = new Object[2];
                            key[0] = dataSet.getBigDecimal("UNIT_ID");
                            key[1] = dataSet.getString("GRN_NUM");

                            entityHolder.value = new TransientRecordSet();
                            if (!rdfEvent.confirm(key, params, entityHolder,
                                    exceptionHolder)) {
                                throw new Exception(
                                        (String) exceptionHolder.value);
                            }

                            return entityHolder.value;
                        }
                    }
                });
                worker.setHook(new WireWorker.Hook() {

                    public void hook(Object result) {
                        worker.setHook(null);
                        if (internalRows != null) {
                            boolean loadingBackup = loading;
                            loading = true;
                            try {
                                for (int i = 0; i < internalRows.length; i++) {
                                    dataSet.goToInternalRow(internalRows[i]);
                                    loadEntity((RecordSet) ((Object[]) result)[i]);
                                }
                                dataSet.goToInternalRow(internalRows[0]);
                            } finally {
                                loading = loadingBackup;
                            }
                        } else {
                            loadEntity((RecordSet) result);
                        }
                        setModified(false);
                        showStatus();
                    }
                });

                worker.setCleaner(new WireWorker.Cleaner() {

                    public void clean() {
                        if (internalRows != null) {
                            dataSet.enableDataSetEvents(true);
                        }
                    }
                });
                worker.start();
            } else if (internalRows != null) {
                dataSet.enableDataSetEvents(true);
            }
        }
    }

    public RdfEventFrame() {
        // pack at the end resizes the frame to its preferred size, which follows from the list
        // pane size set in initLayout. Layout errors are printed, and the frame is still packed.
        this.setBounds(0, 0, 730, 660);
        try {
            initLayout();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
    }

    /**
     * 准备数据过程
     */
    protected Object prepareData() throws Exception {
        // entityClass and keyColumns are set before the code tables are fetched. The key pair
        // UNIT_ID and GRN_NUM is the same one the actions send to the service.
        entityClass = RdfEvent.class; // 记录集类
        keyColumns = new String[] { "UNIT_ID", "GRN_NUM" }; // 主键列
        // The order of this array is a contract with prepared, which reads index 0 as receiving
        // modes, 1 as settlement methods and 2 as progress values.
        RecordSet[] result = new RecordSet[3]; // 码表数据
        result[0] = SysCodeHelper.getRecordSet("RCV_MODE"); // 获取码表，收货报告的收货模式
        result[1] = SysCodeHelper.getRecordSet("RDF_STL_MTHD"); // 获取码表，收货差异事件的处理方法
        result[2] = SysCodeHelper.getRecordSet("RDF_EVT_PROG"); // 获取码表，收货差异事件的处理进度

        return result;

    }

    /**
     * 记录集准备完成过程
     *
     * @param result Object 加载的数据 收货报告收获模式 收货差异事件处理方法 收货差异事件处理进度
     */
    protected void prepared(Object result) throws Exception {
        // The RecordSet[] built by prepareData can be cast to Object[] because Java arrays are
        // covariant.
        Object[] r = (Object[]) result;
        DataSetHelper.loadFromRecordSet(rcvModeSet, (RecordSet) r[0]); // 将码表中的收货报告模式数据加入数据集
        DataSetHelper.loadFromRecordSet(stlMthdSet, (RecordSet) r[1]); // 将码表中的收货差异事件处理方法数据加入数据集
        DataSetHelper.loadFromRecordSet(progressSet, (RecordSet) r[2]); // 将码表中的收货差异事件处理进度加入数据集

        try {
            // If the parameter is missing or not an integer, the exception is ignored and
            // defaultDays stays at -1, so no default date range is applied.
            defaultDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER")); // 获取缺省日期输入范围
        }
        catch (Exception e) {}

    }

    /**
     * 根据选中记录的处理进度设置按钮状态
     */
    protected void showRowStatus() {
        String progress = dataSet.getString("PROGRESS"); // 获取数据集中记录的处理进度
        boolean processed, unprocessed;
        // With several rows selected, each flag stays true only if every selected row has that
        // exact PROGRESS value. For example, rows with PG and CN clear both flags, while two PG
        // rows keep processed true. Events are off and the cursor row is saved, so the scan can
        // move through the rows and put the cursor back.
        if (listTable.getSelectedRowCount() > 1) { // 如果选中的记录超过一条
            boolean loadingBackup = loading;
            loading = true;
            dataSet.enableDataSetEvents(false);
            int row = dataSet.getRow(); // 获取当前行
            try {
                int[] ints = listTable.getSelectedRows(); // 获取选中的行
                processed = true;
                unprocessed = true;
                for (int i : ints) { // 遍历选中的行，检查处理进度是否全部相同
                    dataSet.goToRow(i); // 当前行定位到循环的行
                    // PROGRESS is compared with equals on the value read, so each selected row is
                    // expected to have a non-null progress.
                    String prog = dataSet.getString("PROGRESS"); // 获取当前循环到的行的处理进度
                    processed = processed && (prog.equals("PG"));
                    unprocessed = unprocessed && (prog.equals("CN"));
                }
            }
            finally {
                dataSet.goToRow(row); // 归位当前行
                dataSet.enableDataSetEvents(true);
                loading = loadingBackup;
            }

        } else { // 如果只选中了一条记录
            // A single selection uses the progress value already read from the current row.
            processed = progress.equals("PG");
            unprocessed = progress.equals("CN");
            dataSet.goToRow(dataSet.getRow()); // 当前行为选中的记录
        }
        processAction.setEnabled(!processed);
        processAction.setEnabled(processed);
        unProcessAction.setEnabled(!unprocessed);
        unProcessAction.setEnabled(unprocessed);
    }

    private void initLayout() throws Exception {
        rcvModeSet = new StorageDataSet(); // 初始化收货模式
        stlMthdSet = new StorageDataSet(); // 初始化处理方法
        progressSet = new StorageDataSet(); // 初始化处理进度

        Column column;
        // Hidden id and code columns sit next to the visible number, name and description columns.
        // The order in the array passed to setColumns is the grid's column order.
        column = new Column();
        column.setVisible(0);
        column.setModel("RCV_DIFF_EVT.UNIT_ID"); // 业主ID
        Column column1 = new Column();
        column1.setModel("GRN.GRN_NUM"); // 收货单号
        Column column2 = new Column();
        column2.setModel("STB.DOC_DATE"); // 单据日期
        Column column3 = new Column();
        column3.setVisible(0);
        column3.setModel("WAREH.WAREH_ID"); // 仓库ID
        Column column4 = new Column();
        column4.setModel("WAREH.WAREH_NUM"); // 仓库编号
        Column column5 = new Column();
        column5.setModel("WAREH.WAREH_NAME"); // 仓库名称
        Column column6 = new Column();
        column6.setVisible(0);
        column6.setModel("GRN.RCV_MODE"); // 收货模式
        Column column7 = new Column();
        // This pick list matches the hidden RCV_MODE value against CODE in rcvModeSet and shows
        // that row's DESCRIPTION. Until prepared fills rcvModeSet, the description column has
        // nothing to show.
        column7.setPickList(new PickListDescriptor(rcvModeSet,
                new String[] { "CODE", }, new String[] { "DESCRIPTION" },
                new String[] { "RCV_MODE" }, "DESCRIPTION", true));
        column7.setModel("SYS_CODE_DESC.RCV_MODE_DESC"); // 收货模式描述
        Column column72 = new Column();
        column72.setVisible(0);
        column72.setModel("GRN.DELIV_UNIT_ID"); // 送货商ID
        Column column8 = new Column();
        column8.setModel("DELIV_UNIT.DELIV_UNIT_NUM"); // 送货商编号
        Column column9 = new Column();
        column9.setModel("DELIV_UNIT.DELIV_UNIT_NAME"); // 送货商名称
        Column column10 = new Column();
        column10.setVisible(0);
        column10.setModel("GRN.DELIV_WAREH_ID"); // 送货仓库ID
        Column column11 = new Column();
        column11.setModel("DELIV_WAREH.DELIV_WAREH_NUM"); // 送货仓库编号
        Column column12 = new Column();
        column12.setModel("DELIV_WAREH.DELIV_WAREH_NAME"); // 送货仓库名称
        Column column13 = new Column();
        column13.setModel("STB.TTL_EXPD_QTY"); // 总预期量
        Column column14 = new Column();
        column14.setModel("STB.TTL_QTY"); // 总数量
        Column column15 = new Column();
        column15.setVisible(0);
        column15.setModel("RCV_DIFF_EVT.RDF_STL_MTHD"); // 收货差异事件处理方法
        Column column16 = new Column();
        // Settlement-method descriptions are looked up the same way, from stlMthdSet, using the
        // hidden RDF_STL_MTHD column.
        column16.setPickList(new PickListDescriptor(stlMthdSet,
                new String[] { "CODE", }, new String[] { "DESCRIPTION" },
                new String[] { "RDF_STL_MTHD" }, "DESCRIPTION", true));
        column16.setModel("SYS_CODE_DESC.RDF_STL_MTHD_DESC"); // 收货差异事件处理方法描述
        Column column17 = new Column();
        column17.setVisible(0);
        column17.setModel("RCV_DIFF_EVT.PROGRESS"); // 收货差异事件处理进度
        Column column18 = new Column();
        // Progress descriptions come from progressSet, keyed by the hidden PROGRESS column that
        // showRowStatus also reads.
        column18.setPickList(new PickListDescriptor(progressSet,
                new String[] { "CODE", }, new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));
        column18.setModel("SYS_CODE_DESC.PROGRESS_DESC"); // 收货差异事件处理进度描述
        Column column19 = new Column();
        column19.setVisible(0);
        column19.setModel("RCV_DIFF_EVT.HDLR_ID"); // 处理人ID
        Column column20 = new Column();
        column20.setModel("HDLR.HDLR_NUM"); // 处理人编号
        Column column21 = new Column();
        column21.setModel("HDLR.HDLR_NAME"); // 处理人名称
        Column column22 = new Column();
        column22.setModel("RCV_DIFF_EVT.HDL_TIME"); // 处理时间
        Column column23 = new Column();
        column23.setModel("RCV_DIFF_EVT.REMARKS"); // 备注
        dataSet.setColumns(new Column[] { column, column1, column2, column3, column4,
                column5, column6, column7, column72, column8, column9, column10,
                column11, column12, column13, column14, column15, column16,
                column17, column18, column19, column20, column21, column22,
                column23 });
        setTitle(DataModel.getDefault().getCaption("RCV_DIFF_EVT"));
        // The preferred size scales with the row height. For example, a row height of 16 gives a
        // 560 by 240 pane, which pack then uses to size the frame.
        listTablePane.setPreferredSize(new Dimension(listTable
                .getRowHeight() * 35, listTable.getRowHeight() * 15));

        listTable.addMouseListener(new GrnNumMouseListener());
        processButton = new JButton();
        processButton.setAction(processAction); // 设置"处理"按钮
        // The text is cleared after setAction because setAction copies the action's name onto the
        // button, so only the icon remains.
        processButton.setText("");
        mainToolBar.add(processButton);
        unProcessButton = new JButton();
        unProcessButton.setAction(unProcessAction); // 设置"反转处理"按钮
        unProcessButton.setText("");
        mainToolBar.add(unProcessButton);
        newButton.setVisible(false); // 不显示"新建"按钮
        saveButton.setVisible(false); // 不显示"保存"按钮
        deleteButton.setVisible(false); // 不显示"删除"按钮
        cancelButton.setVisible(false); // 不显示"撤销修改"按钮
        // Turning off insert, delete and modify matches the hidden edit buttons. checkPrivileges
        // sets the same three flags to false again.
        canInsert = false;
        canDelete = false;
        canModify = false;
        // The component right after the delete button and the one right after the cancel button
        // are hidden too. Their positions are found from the current toolbar order, so this needs
        // those buttons to stay followed by those components.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(deleteButton) + 1).setVisible(false);
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
    }

    private class GrnNumMouseListener extends MouseAdapter {

        public void mouseClicked(MouseEvent event) {
            // A double or faster click opens the linked receipt only when the list has rows and
            // the current GRN_NUM is not blank. The key passed is the session's OWNER_ID plus that
            // number.
            if (event.getClickCount() >= 2
                    && dataSet.getRowCount() > 0
                    && dataSet.getString("GRN_NUM").trim().length() > 0) {
                DocHelper.showByKey(RdfEventFrame.this, "GRN", new Object[] {
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                "OWNER_ID"), dataSet.getString("GRN_NUM") });
            }
        }
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        // Only the view right comes from the security check. The holder receives whatever validate
        // returns alongside it and is not read afterwards.
        canView = SysUserPaHelper.validate(null, "RDF_EVENT_VIEW", Global.UNKNOWN_ID, holder);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    protected void initializeFilter(DataSet dataSet) {
        // With a positive day count, TO_DATE becomes today and FROM_DATE goes back defaultDays
        // minus one days, so both ends are included. For example, with defaultDays 7 the range
        // covers today and the six days before it. Each field is set only if the filter data set
        // has that column.
        if (defaultDays > 0) {
            Calendar calendar = Calendar.getInstance();

            String key = "DOC_DATE#TO_DATE";

            if (dataSet.hasColumn(key) != null){
                dataSet.setDate(key, new Date(calendar.getTimeInMillis()));
            }

            key = "DOC_DATE#FROM_DATE";

            if (dataSet.hasColumn(key) != null) {
                calendar.add(Calendar.DATE, -(defaultDays - 1));
                dataSet.setDate(key, new Date(calendar.getTimeInMillis()));
            }
        }
    }

    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "WAREH_NUM", "DELIV_UNIT_NUM", "DELIV_WAREH_NUM", "HDLR_NUM" },
                new ConditionValuePickable() {

                    // Opens a selection dialog for the four bound fields and returns true only if
                    // something was chosen. Several picked records become a String[] of their
                    // numbers, and one record becomes a plain String.
                    public boolean pick(ConditionItem item,
                            VariantHolder<Object> value) {
                        Object o = null;

                        if (item.name.equals("WAREH_NUM")
                                || item.name.equals("DELIV_UNIT_NUM")) {
                            RecordSet rs;

                            // The same unit dialog serves both fields. Warehouses pass the WH type
                            // and delivery units pass null as the type, with the session's
                            // OWNER_ID as the owner.
                            if ((rs = SysOwnerUnitSelectDialog.select(RdfEventFrame.this,
                                            (BigDecimal) Consumer.getDefaultConsumer()
                                                    .getEnv("OWNER_ID"),
                                            item.name.equals("WAREH_NUM") ? "WH" : null,
                                        null, true, true)) != null) {
                                if (rs.recordCount() > 1) {
                                    o = new String[rs.recordCount()];
                                    for (int i = 0; i < rs.recordCount(); i++) {
                                        ((String[]) o)[i] = rs.getRecord(i)
                                                .getField("UNIT_NUM")
                                                .getString();
                                    }
                                } else {
                                    o = rs.getRecord(0).getField("UNIT_NUM")
                                            .getString();
                                }
                            }
                        } // 如果名称为送货仓库
                        else if (item.name.equals("DELIV_WAREH_NUM")) {
                            RecordSet rs;

                            // Delivery warehouses use the unit dialog with the WH type, like the
                            // warehouse field, and read UNIT_NUM from the chosen records.
                            if ((rs = SysOwnerUnitSelectDialog.select(RdfEventFrame.this,
                                            (BigDecimal) Consumer.getDefaultConsumer()
                                                    .getEnv("OWNER_ID"), "WH",
                                        null, true, true)) != null) {
                                if (rs.recordCount() > 1) {
                                    o = new String[rs.recordCount()];
                                    for (int i = 0; i < rs.recordCount(); i++) {
                                        ((String[]) o)[i] = rs.getRecord(i)
                                                .getField("UNIT_NUM").getString();
                                    }
                                } else {
                                    o = rs.getRecord(0).getField("UNIT_NUM")
                                            .getString();
                                }
                            }
                        }
                        // 如果名称为处理人
                        else if (item.name.equals("HDLR_NUM")) {
                                RecordSet rs;

                                // Handlers are chosen from a personnel dialog with type EM, and
                                // the filter value comes from PRSNL_NUM instead of UNIT_NUM.
                                if ((rs = SysOwnerPersonnelSelectDialog.select(RdfEventFrame.this,
                                        (BigDecimal) Consumer.getDefaultConsumer()
                                                .getEnv("OWNER_ID"), "EM", null, true, true)) != null) {
                                    if (rs.recordCount() > 1) {
                                        o = new String[rs.recordCount()];
                                        for (int i = 0; i < rs.recordCount(); i++) {
                                            ((String[]) o)[i] = rs
                                                    .getRecord(i).getField(
                                                            "PRSNL_NUM")
                                                    .getString();
                                        }
                                    } else {
                                        o = rs.getRecord(0).getField(
                                                "PRSNL_NUM").getString();
                                    }
                            }
                        }

                        // When nothing was picked, the condition's existing value is left
                        // unchanged and false is returned.
                        if (o != null) {
                            value.value = o; // value为设置条件的范围
                        }

                        return (o != null);
                    }
                });
    }
}

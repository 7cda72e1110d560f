package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class BoxUpFrame extends FunctionFrame {
    protected StorageDataSet masterDataSet;// 主Table对应的DataSet

    protected StorageDataSet detailDataSet;// 流水Table对应的DataSet

    protected StorageDataSet optionsDataSet;// 参数数据集

    protected ProductInputPanel productInputPanel;// 产品选择面板

    protected JdbTable detailTable;// 流水Table

    protected JToolBar detailToolBar;// 流水Talbe工具栏

    protected JPanel detailPanel;// 流水Talbe所在面板

    protected JButton boxUpButton;// 装箱按钮

    protected JRadioButton validationRadio;// 验货方式

    protected JPanel progressPanel; // 模态线程等待面板

    protected JToolBar mainToolBar;// 主工具栏

    protected StorageDataSet uidDataSet;// UID数据集

    protected JLabel relDocNumLabel;// 关联单号

    private JLabel pckrNumLabel;

    protected static ResourceBundle res = ResourceBundle
            .getBundle(BoxUpFrame.class.getPackage().getName() + ".Res"); // 资源文件
    protected Record prodRecord = null; // 当前已选择的产品资料信息
    protected VisibleWireWorker worker = new VisibleWireWorker(); // 动态线程
    protected boolean loading = false;// 数据加载状态标志
    protected String boxReason;// 打包单据类型



    protected boolean canDo = false;// true 当前用户是否有装箱权限
    protected String defaultBoxKind;// 缺省的装箱方式

    protected String defaultRelDocType = null;// 缺省的关联单
    protected BoxUpAction boxUpAction = new BoxUpAction();// 装箱动作


    /**
     * 构造函数
     */
    public BoxUpFrame() {
        setBounds(0, 0, 720, 540);
        // Closing is handled by the internal frame listener, which can ask for confirmation before
        // disposing.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        try {

            // 创建组件
            buildComponents();


            // 流水单Table上的统计字段监听
            this.detailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                public void calcFields(ReadRow sourceRow, DataRow targetRow, boolean calcAll) {
                    // WEIGHT and VOLUME follow the chosen validation mode: with validation
                    // selected they use the checked quantity VALD_QTY, otherwise QTY. For example,
                    // UNIT_WGT 0.5 with a quantity of 4 gives WEIGHT 2.0.
                    targetRow.setBigDecimal("WEIGHT", sourceRow.getBigDecimal("UNIT_WGT").multiply(
                            sourceRow.getBigDecimal(validationRadio.isSelected() ? "VALD_QTY" : "QTY"
                            )));
                    targetRow.setBigDecimal("VOLUME", sourceRow.getBigDecimal("UNIT_VOL").multiply(
                            sourceRow.getBigDecimal(validationRadio.isSelected() ? "VALD_QTY" : "QTY"
                            )));
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();


        // 注册装箱快捷键
        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "BOX_UP");
        // F9 triggers the same action as the box-up button while focus is anywhere inside the
        // frame.
        this.getActionMap().put("BOX_UP", this.boxUpAction);

        // 关联单号的超链接的启用
        UIHelper.enableHyperlink(relDocNumLabel, true);

        // 参数单据编辑侦听 修改状态 和数据的校验
        this.optionsDataSet.addEditListener(new EditAdapter() {


            public void inserted(DataSet dataSet) {

                dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer()
                        .getEnv("OWNER_ID")); // 货 主
                dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
                        "OWNER_CODE")); // 货 主
                dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
                        "OWNER_NAME")); // 货 主


                dataSet.setString("BOX_RSN", boxReason); // 打包单据类型
                dataSet.setString("UID_ENABLED", "F"); // 默认不启用UID
                dataSet.setString("BOX_KIND", defaultBoxKind); // 缺省的装箱方式
                // The related document type follows the box reason: D gives GDN and R gives GRN.
                // Any other reason falls back to defaultRelDocType, and only when that is set.
                // boxReason must be non-null before a row is inserted.
                if (boxReason.equals("D"))
                    dataSet.setString("REL_DOC_TYPE", "GDN");
                else if (boxReason.equals("R"))
                    dataSet.setString("REL_DOC_TYPE", "GRN");
                else if (defaultRelDocType != null)
                    dataSet.setString("REL_DOC_TYPE", defaultRelDocType);


            }

            public void modifying(DataSet dataSet) {
                // Edits to a new options row or made during loading do not change the modified
                // status; only edits to an existing row do.
                if (loading || dataSet.isEditingNewRow())
                    return;
                showStatus();
            }

            public void adding(DataSet dataSet, ReadWriteRow insertRow) throws Exception {
                if (loading)
                    return;
                validateMaster();

            }

            public void updating(DataSet dataSet, ReadWriteRow updatedRow, ReadRow selectedRow)
                    throws Exception {
                if (loading)
                    return;
                validateMaster();

            }
        });
        // 流水单数据集上的数据行编辑侦听 修改状态 和数据的校验
        this.detailDataSet.addEditListener(new EditAdapter() {
            public void modifying(DataSet dataSet) {
                if (loading)
                    return;
                // A pending edit in the options data set is posted before the detail rows change,
                // so master options are validated and stored before detail work starts.
                if (optionsDataSet.isEditing())
                    optionsDataSet.post();
                showStatus();
            }

            public void deleting(DataSet dataSet) throws Exception {
                if (loading)
                    return;
                if (optionsDataSet.isEditing())
                    optionsDataSet.post();
                try {
                    loading = true;
                    DataRow locateRow = new DataRow(uidDataSet, "PROD_ID");
                    locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
                    // Removing a detail row also removes every UID row scanned for the same
                    // product; the loop repeats locate until none is left. The loading flag is set
                    // first so the UID listener's own deleting handler does not run and try to
                    // adjust the detail row being deleted.
                    while (uidDataSet.locate(locateRow, 32))
                        uidDataSet.deleteRow();
                } finally {
                    loading = false;
                }
            }

            public void inserting(DataSet dataSet) throws Exception {
                if (loading)
                    return;
                if (optionsDataSet.isEditing())
                    optionsDataSet.post();
            }

            public void adding(DataSet dataSet, ReadWriteRow insertRow) throws Exception {
                if (loading)
                    return;
                validateDetail(dataSet);

            }

            public void updating(DataSet dataSet, ReadWriteRow updatedRow, ReadRow selectedRow)
                    throws Exception {
                if (loading)
                    return;
                validateDetail(dataSet);

            }
        });

        // 流水单数据集上的数据变换监听 修改状态监听
        this.detailDataSet.addDataChangeListener(new DataChangeAdapter() {
            public void dataChanged(DataChangeEvent event) {
                if (loading)
                    return;
                showStatus();
            }
        });

        // UID数据集 编辑侦听
        this.uidDataSet.addEditListener(new EditAdapter() {
            public void deleting(DataSet dataSet) {
                if (loading)
                    return;
                try {
                    // Setting loading stops the detail listeners from reacting to the quantity
                    // change or row deletion made here, and from posting options or re-running
                    // validation for it.
                    loading = true;

                    DataRow LocateRow = new DataRow(detailDataSet, "PROD_ID");
                    LocateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
                    if (detailDataSet.locate(LocateRow, 32)) {
                        // Each UID row stands for one unit of its product, so deleting a UID
                        // decrements the detail QTY by one; at exactly one unit the whole detail
                        // row is removed instead of being left at zero.
                        if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ONE) == 0)
                            detailDataSet.deleteRow();
                        else
                            detailDataSet.setBigDecimal("QTY", detailDataSet
                                    .getBigDecimal("QTY").subtract(BigDecimal.ONE));
                    }
                } finally {
                    loading = false;
                }


            }

        });


        // 当前窗口的事件侦听
        this.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameOpened(InternalFrameEvent e) { // 窗口开启

                // 链接 模态线程检查面板
                worker.attachDesktop(getTitle(),
                        3, progressPanel, new Component[]{
                            mainToolBar, detailPanel});

                // 异步线程结束回调
                worker.setHook(new WireWorker.Hook() {
                    // Every callback clears all three worker callbacks first, so a later run of
                    // the worker cannot fire the callbacks left from this one.
                    public void hook(Object returnValue) {

                        worker.setHook(null);
                        worker.setCorrector(null);
                        worker.setResumer(null);
                        boolean ok = true;

                        try {
                            prepared(returnValue);
                        } catch (Exception ex) {
                            ok = false;
                            JOptionPane.showMessageDialog(BoxUpFrame.this,
                                    ExceptionFormat.format(ex), getTitle(),
                                    0);
                        }

                        // The frame stays open only when preparation succeeded and the user has
                        // box-up rights; otherwise it closes itself.
                        if (canDo && ok){
                            showStatus();
                        }else{
                            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                            return;
                        }


                    }
                });
                // 异常更正回调
                worker.setCorrector(new WireWorker.Corrector() {
                    public void correct(Throwable thrown) {
                        worker.setHook(null);
                        worker.setCorrector(null);
                        worker.setResumer(null);
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }

                });
                // 返回恢复回调
                worker.setResumer(new WireWorker.Resumer() {
                    public void resume() {
                        worker.setHook(null);
                        worker.setCorrector(null);
                        worker.setResumer(null);
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                });

                // 线程预处理
                worker.setWorker(new com.jalratro.econnect.client.WireWorker.Worker() {
                    public Object work() throws Throwable {

                        // Data is prepared before privileges are checked, and both run on the
                        // worker thread; a throw from either goes to the corrector, which closes
                        // the frame.
                        Object ret = prepareData();
                        checkPrivileges();
                        return ret;
                    }
                });

                // 启动异步线程
                worker.start();

            }

            // 窗口关闭前
            public void internalFrameClosing(InternalFrameEvent frameEvent) {
                // 有修改时先确认
                if (isModified())
                    if (JOptionPane.showConfirmDialog(BoxUpFrame.this,
                            res.getString("MSG_EXIT_PROMPT_WHEN_SCANNING"), getTitle(),
                            0, 3) != 0)
                        return;
                // The background worker is interrupted before disposal so it is not left running
                // for a closed frame. Returning earlier, when the user declines the prompt, keeps
                // the frame open.
                worker.interrupt();
                dispose();// 处理窗口

            }

            // 处理窗口关闭后
            public void internalFrameClosed(InternalFrameEvent frameEvent) {
                // 关闭浮动的工具栏
                 java.awt.Container topLevelAncestor;
                // Toolbars dragged out into their own floating windows are not children of this
                // frame, so those windows are disposed separately.
                for (final JToolBar tb : new JToolBar[]{mainToolBar, detailToolBar}) {

                    topLevelAncestor = tb.getTopLevelAncestor();
                    if (topLevelAncestor instanceof Window) ((Window) topLevelAncestor).dispose();
                }
            }
        });

        // 产品录入面板的初始化
        // 数量挑取监听
        final ProductInputPanel.QuantityLoader dl = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        this.productInputPanel.quantityLoader = dl;

        // 产品选择事件的侦听

        this.productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet recordSet) {


                // Scans are accepted only while the detail table is editable or UID entry is open.
                // Any open cell edit is stopped and the detail row is posted first, so a pending
                // edit does not mix with the rows written below.
                if (detailTable.isEditable() || productInputPanel.isUIDOpen()) {
                    if (detailTable.isEditing())
                        detailTable.getCellEditor().stopCellEditing();

                    detailTable.getDataSet().post();
                    DataRow locateRow = new DataRow(BoxUpFrame.this.detailDataSet, "PROD_CODE");

                    boolean accumulative = productInputPanel.isAccumulative();
                    boolean overwrite = productInputPanel.isOverwrite();

                    for (int i = 0; i < recordSet.recordCount(); i++) {
                        boolean found = false;
                        prodRecord = recordSet.getRecord(i);
                        String prodCode = prodRecord.getField("PROD_CODE").getString();
                        BigDecimal qty = prodRecord.getField("QTY").getNumber();
                        // 在判定已输入时, 先尝试定位
                        locateRow.setString("PROD_CODE", prodCode);
                        // A product code that is already listed is only merged when the panel is
                        // in accumulative or overwrite mode; otherwise the scan fails with an
                        // "object has existed" error and processing of the remaining records
                        // stops.
                        if (detailDataSet.locate(locateRow, 32)) {
                            if (accumulative || overwrite) {
                                found = true;

                                detailDataSet.editRow();
                                // In validation mode the scanned quantity is added to VALD_QTY and
                                // QTY is left unchanged; outside validation mode it is added to
                                // QTY.
                                if (!validationRadio.isSelected()) {
                                    detailDataSet.setBigDecimal("QTY", detailDataSet
                                            .getBigDecimal("QTY").add(qty));
                                }
                                if (validationRadio.isSelected()) {
                                    detailDataSet.setBigDecimal("VALD_QTY", detailDataSet
                                            .getBigDecimal("VALD_QTY").add(qty));
                                }
                                detailDataSet.post();
                                prodRecord = null;
                                // Moving back to the current row after posting keeps the detail
                                // table on the row that was just updated.
                                detailDataSet.goToRow(detailDataSet.getRow());
                            } else
                                throw new DataSetException(MessageFormat.format(
                                        DataModel.getDefault().getSentence(
                                                "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault()
                                        .getCaption("PRODUCT.PROD_CODE"), prodCode));
                        }

                        if (!found) {
                            try {

                                validateProduct(prodRecord);

                                detailDataSet.insertRow(false);

                                detailDataSet.setString("PROD_CODE", prodCode);

                                // For a new row in validation mode, QTY is taken from TASK_QTY and
                                // the scanned amount is loaded into VALD_QTY.
                                if (!validationRadio.isSelected())
                                    detailDataSet.setBigDecimal("QTY", qty);
                                else
                                    detailDataSet.setBigDecimal("QTY", detailDataSet
                                            .getBigDecimal("TASK_QTY")); // 验货 & NOT ADD MODE
                                // VALD_QTY 首次使用QTY加载
                                if (validationRadio.isSelected())
                                    detailDataSet.setBigDecimal("VALD_QTY", qty);

                                detailDataSet.post();

                            } catch (Exception e) {
                                // A failed validation or insert cancels the half-built row, so no
                                // partial detail row stays in the data set before the error is
                                // passed on.
                                detailDataSet.cancel();
                                throw new RuntimeException(e.getMessage());
                            }

                        }

                    }

                    // 验货状态下, 验货总数与总数量相等时, 提示是否执行装箱
                    if (validationRadio.isSelected()
                            && masterDataSet.getBigDecimal("TTL_QTY").compareTo(
                            detailDataSet.getBigDecimal("TTL_VALD_QTY")) == 0)
                        if (JOptionPane.showConfirmDialog(BoxUpFrame.this,
                                res.getString("MSG_VALIDATION_AUTO_BOX_UP_PROMT"), title,
                                0, 3) == 0)
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    boxUpButton.doClick();
                                }
                            });

                }

            }
        };


        // 产品UID校验器安装 - DataSet方式
        this.productInputPanel.uidValidator = new ProductUIDDataSetValidator(this.uidDataSet,
                "PROD_UID");

        // 产品UID录入器安装 - DataSet方式
        this.productInputPanel.uidRegister = new ProductUIDDataSetRegister(this.uidDataSet,
                "PROD_UID", "");

        // 禁用UID录入
        this.productInputPanel.setUIDOpen(false);
        this.productInputPanel.setUIDOnly(false);
        this.productInputPanel.setEnableBoxCode(true); // 启用支持装箱条码
    }
}

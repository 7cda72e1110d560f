package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameEvent;

public class DocumentAllocatingFrame extends FunctionFrame {
    private DataSetFilterPanel filterPanel;
    private JdbTable stockTable;
    private JLabel infoLabel;
    private JdbTable detailTable;
    private JPanel allocDtlPanel;
    private JSplitPane mainSplitPane;
    private JSplitPane splitPane;
    private JCheckBox detachCheckBox;
    private JPanel buttonPanel;
    private JCheckBox filterCheckBox;
    private JCheckBox groupCheckBox;
    private JCheckBox acblOnlyCheckBox2;
    private JCheckBox autoAllocCheck;
    private JButton cancelButton;
    private JButton redoButton;
    private JCheckBox validateCheckBox;
    private CaInfoPanel caInfoPanel;
    private JCheckBox assistantInfoCheckBox;
    private JCheckBox acblOnlyCheckBox;
    private StorageDataSet allocDtlDataSet;
    private StorageDataSet stockDataSet;
    private StorageDataSet astDataSet;
    private TdDataSet astTdDataSet;
    private StorageDataSet allocDataSet;
    private TdDataSet dtlAllocTdDataSet;
    private StorageDataSet blockDocSet;
    private TdDataSet allocTdDataSet;
    private StorageDataSet auxDataSet;
    private CancelAction cancelAction = new CancelAction();
    private RedoAction redoAction = new RedoAction();
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private boolean loading = false;
    private String[][] editions;
    private boolean assorted = false;
    private boolean busy = false;
    private PatternedCodeTable jobDocTypeCodes = null;
    private Object[][] jobRows = null;

    private class ColumnModeCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            allocDtlPanel.setVisible(autoAllocCheck.isSelected());
            buttonPanel.setVisible(autoAllocCheck.isSelected());
            if (autoAllocCheck.isSelected()) {
                setupColumnMode();
                splitPane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
                allocDtlPanel.setVisible(true);
                splitPane.setDividerLocation(0.7);
            } else {
                allocDtlPanel.setVisible(false);
                splitPane.setDividerSize(0);
                splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));  // remove border
            }
            splitPane.resetToPreferredSizes();
        }
    }

    private class CaAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            caInfoPanel.setVisible(assistantInfoCheckBox.isSelected());
            if (caInfoPanel.isVisible()) {
                sendCaEvent();
            }
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon",
                         new ImageIcon(getClass().getClassLoader()
                                       .getResource("com/jalratro/workbench/resources/buttons/confirm.png")));
            putValue("ShortDescription",
                     DataModel.getDefault().getCaption("CONFIRM"));
        }

        public void actionPerformed(ActionEvent e) {
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    ArrayList alCand = new ArrayList();
                    for (int i = 0; i < jobRows.length; i++) {
                        if (jobRows[i][2].equals("PG"))
                            alCand.add(new Object[] {jobRows[i][0],
                                       jobRows[i][1]});
                    }
                    if (alCand.size() == 0)
                        return null;

                    Object[][] candRows = (Object[][]) alCand.toArray(new Object[0][]);
                    VariantHolder vh = new VariantHolder();

                    if (!((AdmeasureUnit) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(AdmeasureUnit.class)).confirmJob(candRows, vh))
                        throw new RemoteException((String) vh.value);
                    return jobRows;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    for (int i = 0; i < jobRows.length; i++) {
                         jobRows[i][2] = "CN";
                    }
                    setJobStatus("CN");
                    updateControls();
                }
            });
            wireWorker.start();
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon",
                         new ImageIcon(getClass().getClassLoader()
                                       .getResource("com/jalratro/workbench/resources/buttons/check.png")));
            putValue("ShortDescription",
                     DataModel.getDefault().getCaption("CHECK"));
        }

        public void actionPerformed(ActionEvent e) {
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder vh = new VariantHolder();
                    AdmeasureUnit admeasureUnit = ((AdmeasureUnit) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                                                              .newStub(AdmeasureUnit.class));
                    VariantHolder vh1 = new VariantHolder();
                    vh1.value = false;
                    VariantHolder vh2 = new VariantHolder();
                    VariantHolder vh3 = new VariantHolder();

                    String allocForm = null;
                    if (validateCheckBox.isSelected()) {
                        allocForm = assorted ? StockForm.ASSORTED : StockForm.BULK;
                        vh2.value = new TransientRecordSet();

                        if (!admeasureUnit.validateJob(jobRows, allocForm, vh1, vh3, vh2, vh))
                            throw new Exception((String) vh.value);
                    }

                    if (!(Boolean) vh1.value) {
                        if (!admeasureUnit.checkJob(jobRows, vh))
                            throw new Exception((String) vh.value);
                        return null;
                    } else
                        return new Object[] {vh3.value, allocForm, vh2.value};
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    if (result != null) {
                        Object[] results = (Object[]) result;
                        RecordSet rs = (RecordSet) results[2];
                        int diff = AdmeasureDifferenceDialog.show(DocumentAllocatingFrame.this,
                                                                  new Boolean(results[0].toString()).booleanValue(),
                                                                  results[1].toString(), rs);

                        if (diff == 1) {
                            wireWorker.setWorker(new WireWorker.Worker() {
                                public Object work() throws Throwable {
                                    VariantHolder vh = new VariantHolder();

                                    if (!((AdmeasureUnit) (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                                         .newStub(AdmeasureUnit.class))
                                    .checkJob(jobRows, vh))
                                        throw new Exception((String) vh.value);
                                    return null;
                                }
                            });
                            wireWorker.setHook(new WireWorker.Hook() {
                                public void hook(Object result) {
                                    wireWorker.setHook(null);
                                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                                }
                            });
                            wireWorker.start();
                        } else if (diff == -1)
                            reloadFromRecordSet(rs);
                    } else
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.start();
        }
    }

    private class CancelAction extends AbstractAction {
        public CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon",
                         new ImageIcon(getClass().getClassLoader()
                                       .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            putValue("ShortDescription",
                     DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            busy = true;
            loading = true;
            try {
                if (detachCheckBox.isSelected())
                    dtlAllocTdDataSet.setDataSet(null);

                astDataSet.cancel();
                astDataSet.reset();
                stockDataSet.cancel();
                stockDataSet.reset();
                allocDataSet.cancel();
                allocDataSet.reset();
                allocDtlDataSet.cancel();
                allocDtlDataSet.reset();
                if (blockDocSet.isOpen()) {
                    blockDocSet.cancel();
                    blockDocSet.reset();
                }

                if (allocTdDataSet.isOpen()) {
                    allocTdDataSet.cancel();
                    allocTdDataSet.reset();
                }

                if (detachCheckBox.isSelected())
                    dtlAllocTdDataSet.setDataSet(allocDataSet);
            } finally {
                busy = false;
                stockTable.getDataSet().refilter();
                loading = false;
            }
            if (groupCheckBox.isSelected() || filterCheckBox.isSelected() ||
                acblOnlyCheckBox2.isSelected())
                detailTable.getDataSet().refilter();

            if (detailTable.getDataSet().getRowCount() > 0)
                detailTable.getDataSet()
                        .goToRow(detailTable.getDataSet().getRow());
            setModifiedState(false);
        }
    }

    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon",
                         new ImageIcon(getClass().getClassLoader()
                                       .getResource("com/jalratro/workbench/resources/buttons/close.png")));
            putValue("ShortDescription",
                     DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            DocumentAllocatingFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            allocDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, value);
        }
    }

    private class BxiAllocTdDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow row, RowFilterResponse response) {
            if (busy) {
                response.add(); // Disable filtering
                return;
            }
            boolean addFlag = true;

            if (addFlag && groupCheckBox.isSelected()) {
                // 只显示与当前汇总行相同产品、颜色、版本和规格的行
                addFlag = row.getBigDecimal("PROD_CLS_ID").equals(astTdDataSet.getBigDecimal("PROD_CLS_ID")) &&
                          row.getBigDecimal("COLOR_ID").equals(astTdDataSet.getBigDecimal("COLOR_ID")) &&
                          row.getString("EDITION").equals(astTdDataSet.getString("EDITION")) &&
                          row.getString("EGN_STR").equals(astTdDataSet.getString("EGN_STR"));
            }

            if (addFlag && acblOnlyCheckBox2.isSelected())
                addFlag = row.getBigDecimal("QTY_ACBL").compareTo(BigDecimal.ZERO) > 0;

            if (addFlag && filterCheckBox.isSelected())
                addFlag = filterPanel.match(row);

            if (addFlag)
                // add this row
                response.add();
            else
                // Filter out this row
                response.ignore();
        }
    }

    private class BxiAllocTdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            setAllocEditable(allocTdDataSet);
            sendProductEvent();
        }
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
            dtlAllocTdDataSet.getKeysValidateListener().validate(tdDataSet,
                    row);
        }
    }

    private class BxiAllocTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int rowNum, ReadWriteRow row) {
            String egnStr = row.getString("EGN_STR");
            SpecHelper.fillInEigenString(egnStr, row, "QTY", true);
            row.setBigDecimal("ALLOC_BOX_QTY",
                              row.getBigDecimal("ALLOC_BOX").multiply(row.getBigDecimal("UNIT_QTY")));
            if (row.getBigDecimal("SAT_ID").
                compareTo(Global.UNKNOWN_ID) == 0) {
                BigDecimal blkId = new BigDecimal(egnStr.split("=")[0]);

                row.setBigDecimal("BLK_SPEC_ID", blkId);
                row.setString("BLK_SPEC_NUM", SpecHelper.
                              getBySpecId(blkId).getField("SPEC_NUM").getString());
            } else {
                row.setAssignedNull("BLK_SPEC_ID");
                row.setAssignedNull("BLK_SPEC_NUM");
            }
        }
    }

    private class AstTdDataSetLoadRowListener implements LoadRowListener {

        public void loadRow(int rowNum, ReadWriteRow row) {
            SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
                                         true);
            row.setBigDecimal("ALLOC_BOX_QTY",
                              row.getBigDecimal("ALLOC_BOX").multiply(row.getBigDecimal("UNIT_QTY")));
        }
    }

    private class AstTdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            if (loading)
                return;

            updateAllocState(false);
        }
    }

    private class BxiAllocTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception, DataSetException {
            if (loading)
                return;

            if (column.getColumnName().equals("ALLOC_BOX")) {
                // 数量不能小于0
                if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0 &&
                    jobDocTypeCodes != null &&
                    !BoolStr.getBoolean(jobDocTypeCodes.get(new String[] {dataSet.getString("JOB_DOC_TYPE")}, null))){
                    throw new DataSetException(
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
                                    BigDecimal.ZERO));
                }
                // 分配数量不能大于任务数量
                if (value.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_BOX")) > 0 &&
                    !acblOnlyCheckBox.isSelected())
                    throw new DataSetException(
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
                                    dataSet.getBigDecimal("TASK_BOX")));

                dataSet.setBigDecimal("ALLOC_VAL", value.getBigDecimal()
                        .multiply(dataSet.getBigDecimal("FNL_PRICE"))
                        .multiply(dataSet.getBigDecimal("UNIT_QTY")));
                dataSet.setBigDecimal("ALLOC_BOX_QTY",
                        value.getBigDecimal()
                                .multiply(dataSet.getBigDecimal("UNIT_QTY")));

                if (editions.length > 1) {
                    astTdDataSet.setBigDecimal("ALLOC_BOX",
                            astTdDataSet.getBigDecimal("ALLOC_BOX").add(
                            value.getBigDecimal()
                            .subtract(dataSet.getBigDecimal("ALLOC_BOX"))));
                    astTdDataSet.setBigDecimal("ALLOC_BOX_QTY",
                                        astTdDataSet.getBigDecimal("ALLOC_BOX")
                            .multiply(astTdDataSet.getBigDecimal("UNIT_QTY")));
                    astTdDataSet.post();
                }

            }
            return;
        }
    }

    private class AstDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow row, RowFilterResponse response) {
            if (busy) {
                response.add(); // Disable filtering
                return;
            }
            boolean addFlag = true;

            if (addFlag && filterCheckBox.isSelected())
                addFlag = filterPanel.match(row);

            if (addFlag)
                // add this row
                response.add();
            else
                // Filter out this row
                response.ignore();
        }
    }

}

package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.FormattedData;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class CheckingReportFrame 
    extends MasterDetailFrame {
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            CheckingReportFrame.class.getPackage().getName() + ".Res");
    private JdbTextField rckrNumField;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JCheckBox bxiAssisInputCheckBox;
    private JCheckBox boxAssisInputCheckBox;
    private JCheckBox detailAssisInputCheckBox;
    private JCheckBox detailAssisInfoCheckBox;
    private JPanel buttonPanel;
    private JdbTable auxTable;
    private JPanel boxLastPanel;
    private JToolBar toolBar;
    private JTextField ckrNumField2;
    private JdbTable uidTable;
    private StorageDataSet bxiDataSet2;
    private StorageDataSet boxDataSet;
    private StorageDataSet tempDataSet;
    private TdDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private Record productColorRecord = null;
    private Record selectedSpecRecord = null;
    private boolean boxValidating = false;
    private boolean allowNegativeBox = false;
    private Pattern clsCodePattern = null;
    private String deviceName = null;
    private String importFormat = null;
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();

    private class BxiDeleteAction
        extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                    Action.SMALL_ICON,
                    new ImageIcon(
                            getClass().getClassLoader().getResource(
                                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            if (auxTable.getSelectedRowCount() > 1) {
                int[] selectedRows = auxTable.getSelectedRows();
                // 先取得要刪除資料列的internal row
                long[] tempRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    bxiDataSet.goToRow(selectedRows[i]);
                    tempRows[i] = bxiDataSet.getInternalRow();
                }
                // 再刪除各筆資料列
                for (long temp : tempRows) {
                    bxiDataSet.goToInternalRow(temp);
                    // Positions were captured as internal rows first because deleting a row shifts
                    // the visible row numbers; deleting by selectedRows indexes directly would
                    // remove the wrong rows after the first delete.
                    bxiDataSet.deleteRow();
                }
            } else
                bxiDataSet.deleteRow();
        }
    }

    private class BxiImportFromDcAction
        extends AbstractAction {
        BxiImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().
                                       getResource(
                        "com/jalratro/workbench/resources/buttons/import.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            if (bxiDataSet.isEditing()) {
                bxiDataSet.post();
            }
            final ObjectHolder stopHolder = new ObjectHolder();
            stopHolder.object = Integer.valueOf(0);
            final ProcessingDialog processingDialog = new ProcessingDialog();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errMsg = null;
                    try {
                        String localFile = DataCollectorFactory.getDevice(
                                deviceName).uploadFile();
                        InputStream inputStream = ResourceLocater.loadStream(
                                importFormat + ".format");
                        final FormattedData formatData = new FormattedData(
                                inputStream);
                        inputStream.close();
                        FileInputStream fileInputStream = new FileInputStream(
                                localFile);
                        formatData.load(fileInputStream);
                        fileInputStream.close();

                        RecordSet collectedData = formatData.getData();
                        VariantHolder errorHolder = new VariantHolder();
                        VariantHolder blockSpecOut = new VariantHolder();
                        blockSpecOut.value = new RecordSet[] { new TransientRecordSet(), null, null };
                        // 一般貨品規格
                        VariantHolder productSpecOut = new VariantHolder();
                        productSpecOut.value = new RecordSet[] { new TransientRecordSet(), null };
                        // 箱型
                        Box box = (Box) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
                        VariantHolder boxSpecOut = new VariantHolder();
                        boxSpecOut.value = new TransientRecordSet[] { null, null, new TransientRecordSet() };
						
						DataRow lookupRow = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                        int r = 0;
                        while (r < collectedData.recordCount()) {
                            // stopHolder is shared with the processing dialog; any non-zero value
                            // set there ends the import loop before the next collected record.
                            if ((Integer) stopHolder.object != 0) {
                                break;
                            }
                            final ObjectHolder valid = new ObjectHolder();
                            valid.object = Boolean.TRUE;
                            final Record record = collectedData.getRecord(r);

                            // Data set edits run on the Swing event thread and the worker blocks
                            // until each record is applied, so records are merged strictly in file
                            // order.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String prodClsCode = record.getField("PROD_CLS_CODE").getString();
                                        RecordSet prodSpecs;
                                        boolean isThroughBox = false;

                                        BigDecimal qty = record.getField("BOX").getNumber();
                                        // A class code matching clsCodePattern is first tried as a
                                        // box code; if the box lookup fails, the code falls
                                        // through and is resolved as a single product instead.
                                        if (clsCodePattern.matcher(prodClsCode).matches()
                                                && box.get(prodClsCode, boxSpecOut, errorHolder)) {
                                            // CASE 以箱單一輸入
                                           isThroughBox = true;
                                           // Index 2 of the box output holds the box contents, one
                                           // record per product spec, each with its own BOX count
                                           // per box.
                                           prodSpecs = ((RecordSet[]) boxSpecOut.value)[2];
                                       }
                                       else {
                                           // CASE 以單個貨品輸入
                                            boolean success = ProductBxiHelper.get(prodClsCode, productSpecOut, errorHolder);
                                            // For a single product, index 0 of the output holds
                                            // its specs; a failed lookup turns the error text into
                                            // an exception so the record is reported.
                                            if (success) prodSpecs = ((RecordSet[]) productSpecOut.value)[0];
                                            else throw new Exception((String) errorHolder.value);
                                        }
                                        
                                        for (int p = 0; p < prodSpecs.recordCount(); p++) {
                                            Record prodSpec = prodSpecs.getRecord(p);
                                            prodClsCode = prodSpec.getField("PROD_CLS_CODE").getString();
                                            BigDecimal colorId = prodSpec.getField("COLOR_ID").getNumber();
                                            String edition = prodSpec.getField("EDITION").getString();
                                            String eigenStr = prodSpec.getField("EGN_STR").getString();
                                            String satNum = prodSpec.getField("SAT_NUM").getString();

											lookupRow.setString("PROD_CLS_CODE", prodClsCode);
											lookupRow.setBigDecimal("COLOR_ID", colorId);
											lookupRow.setString("EDITION", edition);
											lookupRow.setString("EGN_STR", eigenStr);
											// Rows are matched on product class code, color,
											// edition and eigen string, so the same spec arriving
											// twice is summed into one line rather than
											// duplicated.
											boolean isLocated = bxiDataSet.locate(lookupRow, 32);
                                            if (isLocated) {
												bxiDataSet.editRow();						
                                                // Through a box, the added amount is the per-box
                                                // count times the scanned quantity, e.g. 3 per box
                                                // with BOX 2 in the file adds 6; otherwise the file
                                                // quantity is added as is.
                                                bxiDataSet.setBigDecimal("BOX", bxiDataSet.getBigDecimal("BOX").add(isThroughBox ? prodSpec.getField("BOX").getNumber().multiply(qty) : qty));
                                            }
                                            else {
                                                bxiDataSet.insertRow(false);
                                                bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                                                bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                                                bxiDataSet.setString("EDITION", edition);
                                                bxiDataSet.setString("EGN_STR", eigenStr);
                                                bxiDataSet.setString("SAT_NUM", satNum);
                                                bxiDataSet.setBigDecimal("BOX", (isThroughBox ? prodSpec.getField("BOX").getNumber().multiply(qty) : qty));
                                            }
                                            bxiDataSet.post();
                                        }
                                    } catch (Exception exe) {
                                        // Cancel drops the half-edited row so a failed record
                                        // leaves no partial insert or edit behind.
                                        bxiDataSet.cancel();
                                        processingDialog.request(
                                                exe.getMessage());
                                        // Marking the record invalid makes the worker wait for the
                                        // user's choice instead of moving on.
                                        valid.object = Boolean.FALSE;
                                    }
                                }
                            });

                            if ((Boolean) valid.object) {
                                r++;
                            }
                            else {
                                // The worker sleeps until the dialog stores a response in
                                // stopHolder and notifies it.
                                synchronized (stopHolder) {
                                    while ((Integer) stopHolder.object ==
                                           0) {
                                        try {
                                            stopHolder.wait();
                                        } catch (InterruptedException exe) {
                                            break;
                                        }
                                    }
                                }

                                // 2 retries the same record, 3 skips it and moves on; any other
                                // value stops the import and is recorded as 4.
                                if ((Integer) stopHolder.object == 2) {
                                    stopHolder.object = Integer.valueOf(0);
                                }
                                else if ((Integer) stopHolder.object == 3) {
                                    stopHolder.object = Integer.valueOf(0);
                                    r++;
                                }
                                else {
                                    stopHolder.object = Integer.valueOf(4);
                                    break;
                                }
                            }
                        }
                    } catch (Exception exx) {
                        // An interrupted import ends quietly; only other failures are shown to the
                        // user.
                        if (!(exx instanceof InterruptedException)) {
                            errMsg = ExceptionFormat.format(exx);
                        }
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                processingDialog.close();
                                // Going back to the current row refreshes the bound table after
                                // bulk inserts.
                                int index = bxiDataSet.getRow();
                                bxiDataSet.goToRow(index);
                            }
                        });
                    } catch (Exception exx) {
                    }

                    if (errMsg != null) {
                        final String err = errMsg;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        CheckingReportFrame.this, err,
                                        CheckingReportFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            processingDialog.start(CheckingReportFrame.this, stopHolder,
                                   resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                                   thread);
        }
    }

    private class BxiNewAction
        extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(
                                 getClass().getClassLoader().getResource(
                                         "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            try {
                bxiDataSet.insertRow(false);
            } catch (DataSetException e) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiDataSet, auxTable, e));
                } else {
                    throw e;
                }
            }
        }
    }

    private class BxiTdDataSetColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            // While boxValidating is set, all cross-column updates are skipped so programmatic
            // changes do not trigger each other.
            if (boxValidating) {
                return;
            }
            if (column.getColumnName().equals("SAT_NUM")) { //$NON-NLS-1$
                // Changing the size-assortment number always clears SAT_ID first; an empty number
                // leaves the row with no assortment.
                dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
                if (value.getString().length() == 0) {
                    return;
                }
                // A size assortment replaces a block spec, so the block spec number is cleared
                // when one was set.
                if (!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
                    dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
                }
                Record record = SatHelper.getBySatNumber(dataSet.getString(
                        "SPEC_GRP_ID"), value.getString()); //$NON-NLS-1$
                String eigenString = record.getField("EGN_STR").getString(); //$NON-NLS-1$
                SpecHelper.fillInEigenString(eigenString,
                                             dataSet, "QTY", true); //$NON-NLS-1$
                dataSet.setBigDecimal("SAT_ID", record.getField("SAT_ID").getNumber()); //$NON-NLS-1$ //$NON-NLS-2$
                dataSet.setString("EGN_STR", eigenString); //$NON-NLS-1$
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) { //$NON-NLS-1$
                if (!value.isNull() && value.getString().length() > 0) {
                    // selectedSpecRecord may be preset by a picker; only when it is null is the
                    // spec looked up by number, with a "#" prefix on the entered value.
                    if (selectedSpecRecord == null) {
                        VariantHolder specRecordSetHolder = new VariantHolder();
                        specRecordSetHolder.value = new TransientRecordSet();
                        VariantHolder pvh = new VariantHolder();
                        try {
                            if (!ProductHelper.getByNumber(
                                    new Object[] {
                                    dataSet.getString("PROD_CLS_CODE"), //$NON-NLS-1$
                                    dataSet.getString("COLOR_CODE"), //$NON-NLS-1$
                                    "#" + value.getString(), //$NON-NLS-1$
                                    dataSet.getString("EDITION") //$NON-NLS-1$
                                    },
                                    false, null, specRecordSetHolder, pvh)) {
                                throw new Exception((String) pvh.value);
                            }
                            // Only the first matching spec is used.
                            selectedSpecRecord = ((RecordSet) specRecordSetHolder.value).getRecord(0);
                        } catch (Exception ex) {
                            throw new DataSetException(ex.getMessage());
                        }
                    }
                    BigDecimal specNum = selectedSpecRecord.getField("SPEC_ID").getNumber(); //$NON-NLS-1$
                    // The preset record is used once and then cleared, so the next edit looks the
                    // spec up again.
                    selectedSpecRecord = null;
                    dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
                    dataSet.setAssignedNull("BLK_SPEC_ID"); //$NON-NLS-1$
                    // A block spec is stored as a single-spec eigen string with count 1, e.g. spec
                    // 15 gives "15=1", and SAT_ID is set to the unknown id to mark the row as a
                    // block spec.
                    String eigenString = specNum + "=1";
                    SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
                    dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    dataSet.setString("EGN_STR", eigenString);
                    dataSet.setBigDecimal("BLK_SPEC_ID", specNum);
                } else {
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // Clearing the block spec number also clears SAT_ID, but only when it held the
                    // unknown-id marker, leaving a real assortment untouched.
                    if (
                            dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) ==
                            0) {
                        dataSet.setAssignedNull("SAT_ID");
                    }
                }
            } else if (column.getColumnName().startsWith("QTY$")) { //$NON-NLS-1$
                // Editing any QTY$ size column to a different value means the row no longer
                // matches its assortment or block spec, so those links are dropped.
                if (!dataSet.isNull("SAT_ID")) { //$NON-NLS-1$
                    if (value.getBigDecimal().compareTo(dataSet
                            .getBigDecimal(column.getColumnName())) != 0 ||
                        value.isNull() != dataSet.isNull(column.getColumnName())) {
                        dataSet.setAssignedNull("SAT_ID"); //$NON-NLS-1$
                        dataSet.setAssignedNull("SAT_NUM"); //$NON-NLS-1$
                        if (!dataSet.isNull("BLK_SPEC_ID")) { //$NON-NLS-1$
                            dataSet.setAssignedNull("BLK_SPEC_NUM"); //$NON-NLS-1$
                        }
                    }
                }
            } else if (column.getColumnName().equals("BOX")) { //$NON-NLS-1$
                // Negative box counts are rejected unless allowNegativeBox is set; null passes
                // this check.
                if (!value.isNull() && !allowNegativeBox &&
                    value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                                    DataModel.getDefault().getCaption(
                                            "CKR_BXI.BOX"), //$NON-NLS-1$
                                            Integer.valueOf(0)));
                }
            }
        }

    }

    private class BxiTdDataSetLoadRowListener
        implements LoadRowListener {
        public void loadRow(int row, ReadWriteRow dataSet) {
            // If the color lookup fails, the row loads without a color code rather than aborting
            // the load.
            try {
                dataSet.setString("COLOR_CODE",
                                  ColorHelper.getByColorId(dataSet.
                        getBigDecimal("COLOR_ID")).getField("COLOR_CODE").
                                  getString());
            } catch (Exception ex) {
            }
            String eigenString = dataSet.getString("EGN_STR");
            SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
            // SAT_ID equal to the unknown id marks a block-spec row; its spec id is the part of
            // the eigen string before "=", e.g. "15=1" gives 15.
            if (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
                dataSet.setBigDecimal("BLK_SPEC_ID", specId);
                dataSet.setString("BLK_SPEC_NUM",
                                  SpecHelper.getBySpecId(specId).getField(
                        "SPEC_NUM").getString());
            } else {
                dataSet.setAssignedNull("BLK_SPEC_ID");
                dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
            // Events are off during the reset so the copy data set does not notify listeners, and
            // the finally block always turns them back on.
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetStoreListener
        implements StoreListener {
        public void dataStored(StoreEvent event) {
            bxiDataSet2.enableDataSetEvents(false);
            try {
                bxiDataSet2.reset();
            } finally {
                bxiDataSet2.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetTdKeysValidateListener
        implements TdKeysValidateListener {
        public void validate(TdDataSet dataSet, ReadWriteRow keys) {
            // Key checks are delegated to the detail data set's validator so both data sets
            // enforce the same key rules.
            detailTdDataSet.getKeysValidateListener().validate(dataSet, keys);
        }
    }

    private class CkrNumSearchButtonAction
        implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ConditionTree conditionTree = new ConditionTree();
            conditionTree.setRoot(new ConditionJointNode("AND")); //$NON-NLS-1$
            ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
                    "DR_TYPE", 22, "="); //$NON-NLS-1$ //$NON-NLS-2$
            conditionLeafNode.setString("D"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            conditionLeafNode = new ConditionLeafNode("RCK_REQD", //$NON-NLS-1$
                    22, "="); //$NON-NLS-1$
            conditionLeafNode.setString("T"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            conditionLeafNode = new ConditionLeafNode("CANCELLED", //$NON-NLS-1$
                    22, "="); //$NON-NLS-1$
            conditionLeafNode.setString("F"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            conditionLeafNode = new ConditionLeafNode("GDN_PROGRESS", //$NON-NLS-1$
                    22, "="); //$NON-NLS-1$
            conditionLeafNode.setString("FI"); //$NON-NLS-1$
            conditionTree.addChildLast(conditionTree.getRoot(),
                                       conditionLeafNode);
            RecordSet recordSet;
            if ((recordSet = new CheckingReportFrame()
                 .select(CheckingReportFrame.this, conditionTree, false))
                != null) {
                // Only the first selected record's number is copied into the field.
                ckrNumField2.setText(recordSet.
                                                  getRecord(0).
                                                  getField("CKR_NUM"). //$NON-NLS-1$
                                                  getString());
            }
        }
    }

    private class ConfirmAction
        extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent event) {
            runAction(confirmAction);
        }
    }

    private class DetailAssisInfoCheckItemListener
        implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                refreshAssistPanel();
                sendProductEvent();
            }
        }
    }

    private class DetailAssisInputCheckItemListener
        implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(detailAssisInputCheckBox.isSelected());
            if (productInputPanel.isVisible()) {
                refreshAssistPanel();
            }
        }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            // Without a product class, any product color may be chosen; with one, the choice is
            // limited to that product's colors.
            if (dataSet.isNull("PROD_CLS_ID")) {
                recordSet = ProductColorSelectDialog.select(
                        CheckingReportFrame.this, null, false, false);
            } else {
                recordSet = ColorInProductSelectDialog.select(
                        CheckingReportFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false);
            }
            if (recordSet != null) {
                // The chosen record is kept in productColorRecord; cancelling the dialog returns
                // null and leaves the value unchanged.
                productColorRecord = recordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(productColorRecord.getField("COLOR_CODE").
                                getString());
                return value;
            }
            return null;
        }
    }
}

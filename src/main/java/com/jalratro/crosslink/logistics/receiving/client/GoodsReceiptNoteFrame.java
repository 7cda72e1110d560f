package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.client.ReceiveBoxUpFrame;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.finance.document.intf.AccountBook;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleReturnNote;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.ReceivingMode;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.document.intf.WarehouseCluster;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.receiving.intf.SpecialReceiptOrder;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
import com.jalratro.crosslink.material.customersupply.intf.MaterialArrivalNote;
import com.jalratro.crosslink.material.selfsupply.intf.MaterialReturnNote;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.crosslink.purchase.order.intf.VendeeComplimentaryNote;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Desktop frame for a goods receipt note. When the source document number changes, this frame
 * loads that document, checks that it can still be received against, and copies its unit and
 * warehouse data into the master row.
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {

    /**
     * Abolish GRN (Cancel GRN)
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // Only a result of 0 from the dialog goes on to abolish; any other result returns
            // without running the action.
            if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("GRN")),
                    getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            // The action object itself is passed, so runAction receives the same instance that is
            // bound to the menu or button.
            runAction(abolishAction);
        }
    }

    private class AcceptAction
            extends AbstractAction {
        AcceptAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "FINISH_ACTION"), DataModel.getDefault().getCaption(
                            "TAKE_OVER")),
                        null);
        }

        /**
         * Takes over every selected list row, or only the current row when at most one is selected
         * (rowIds stays null). Rows that have differences are validated first and shown in a dialog
         * before a second pass takes them over.
         */
        public void actionPerformed(ActionEvent e) {
            final int[] rows = listTable.getSelectedRows();
            // The current row's internal id is kept so every pass can return to it after visiting other
            // rows.
            final long masterRow = masterDataSet.getInternalRow();
            final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;

            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder completedHolder = new VariantHolder();
                    VariantHolder resultHolder1 = new VariantHolder();
                    VariantHolder resultHolder2 = new VariantHolder();
                    VariantHolder canPassHolder = new VariantHolder();
                    VariantHolder msgHolder = new VariantHolder();
                    GoodsReceiptNote grn = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()).newStub(
                            GoodsReceiptNote.class);

                    // masterLoading and disabled data-set events keep navigation across rows from firing the
                    // frame's usual row-change handling; both are restored in finally even if a remote call
                    // throws.
                    boolean masterLoadingPrev = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    int length = rowIds == null ? 1 : rowIds.length;
                    Object[] entities1 = new Object[length];
                    Boolean[] completed1 = new Boolean[length];
                    Boolean[] canPass1 = new Boolean[length];

                    try {
                        for (int i = 0; i < length; i++) {
                            if (rowIds != null) {
                                masterDataSet.goToRow(rows[i]);
                                // Internal row ids are recorded here because the later hook and pass move by
                                // internal id, not by the list position in rows.
                                rowIds[i] = masterDataSet.getInternalRow();
                            }

                            resultHolder2.value = new TransientRecordSet[] {
                                    new TransientRecordSet(), new TransientRecordSet(),
                                    new TransientRecordSet()};

                            if (!grn.validateTakeOver(buildKey(), completedHolder,
                                                                                canPassHolder, resultHolder2,
                                                                                msgHolder)) {
                                throw new RemoteException( (String) msgHolder.value);
                            }

                            // A completed result means the note has differences to review: its three record sets
                            // are kept for the dialog and nothing is taken over yet. Otherwise takeOver runs at
                            // once and its five record sets are kept for reloading.
                            if ( ( (Boolean) completedHolder.value).booleanValue()) {
                                completed1[i] = true;
                                canPass1[i] = (Boolean) canPassHolder.value;
                                entities1[i] = resultHolder2.value;
                            }
                            else {
                                resultHolder1.value = new TransientRecordSet[] {
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet()};

                                if (!grn.takeOver(buildKey(), resultHolder1, msgHolder)) {
                                    throw new RemoteException( (String) msgHolder.value);
                                }

                                completed1[i] = false;
                                canPass1[i] = true;
                                entities1[i] = resultHolder1.value;
                            }
                        }
                    }
                    finally {
                        if (rowIds != null) {
                            masterDataSet.goToInternalRow(masterRow);
                        }
                        masterLoading = masterLoadingPrev;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    return new Object[] {completed1, canPass1, entities1};
                }
            });

            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // The hook clears itself so a later use of the shared worker does not run it again.
                    worker.setHook(null);

                    Boolean[] completed = (Boolean[]) ( (Object[]) result)[0];
                    Boolean[] canPass = (Boolean[]) ( (Object[]) result)[1];
                    Object[] entities = (Object[]) ( (Object[]) result)[2];
                    boolean needProcessAll = false;
                    boolean masterLoadingPrev = masterLoading;

                    masterLoading = true;

                    // With a single row there is no navigation, so events stay on and the reloaded row
                    // refreshes the view directly.
                    if (rowIds != null) {
                        masterDataSet.enableDataSetEvents(false);
                    }

                    try {
                        for (int i = 0; i < (rowIds == null ? 1 : rowIds.length); i++) {
                            if (rowIds != null) {
                                masterDataSet.goToInternalRow(rowIds[i]);
                            }
                            // Rows taken over in the first pass are reloaded now; rows with differences wait for
                            // the dialog.
                            if (!completed[i]) {
                                loadEntity(entities[i]);
                            }
                            else {
                                needProcessAll = true;
                            }
                        }
                    }
                    finally {
                        if (rowIds != null) {
                            masterDataSet.goToInternalRow(masterRow);
                        }

                        masterLoading = masterLoadingPrev;

                        if (rowIds != null) {
                            masterDataSet.enableDataSetEvents(true);
                        }
                    }

                    showStatus();

                    if (needProcessAll) {
                        // Deferred so the dialog appears after this hook and the status update have finished.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                boolean needPass = false;
                                for (int i = 0; i < entities.length; i++) {
                                    if (completed[i]) {
                                        RecordSet[] entity = (RecordSet[]) entities[i];
                                        HashMap param = new HashMap();
                                        param.put("BXI_ENABLED",
                                                            masterDataSet.getString("BXI_ENABLED"));
                                        param.put("BOX_SCHD", masterDataSet.getString("BOX_SCHD"));
                                        param.put("ACPT_REQD", masterDataSet.getString("ACPT_REQD"));
                                        param.put("BOX_REQD", masterDataSet.getString("BOX_REQD"));
                                        param.put("CAN_PASS", BoolStr.getString(canPass[i]));
                                        // The dialog returns whether to go ahead with this row; the CAN_PASS value
                                        // from the server is handed in, and needPass becomes true if any row may go
                                        // ahead.
                                        canPass[i] = TakeOverDiffenceDialog.show(
                                                GoodsReceiptNoteFrame.this, param,
                                                new RecordSet[] {entity[0], entity[1], entity[2]});
                                        needPass = needPass ? true : canPass[i].booleanValue();
                                    }
                                }
                                if (!needPass) {
                                    return;
                                }
                                worker.setWorker(new WireWorker.Worker() {
                                    public Object work() throws Throwable {
                                        VariantHolder msgHolder = new VariantHolder();
                                        VariantHolder resultHolder = new VariantHolder();
                                        GoodsReceiptNote grn = new RMIProxy(
                                                Consumer.getDefaultConsumer().getSession()).newStub(
                                                GoodsReceiptNote.class);
                                        boolean masterLoadingPrev = masterLoading;
                                        masterLoading = true;
                                        if (rowIds != null) {
                                            masterDataSet.enableDataSetEvents(false);
                                        }
                                        Object[] entities1 = new Object[entities.length];
                                        try {
                                            for (int i = 0; i < entities.length; i++) {
                                                if (completed[i] && canPass[i] == true) {
                                                    if (rowIds != null) {
                                                        masterDataSet.goToInternalRow(rowIds[i]);
                                                    }
                                                    // Only the row that was current at the start asks for the four detail
                                                    // record sets; for other rows those slots are null, so only the header
                                                    // comes back.
                                                    resultHolder.value = new TransientRecordSet[] {
                                                            new TransientRecordSet(),
                                                            masterDataSet.getInternalRow() == masterRow ?
                                                            new TransientRecordSet() : null,
                                                            masterDataSet.getInternalRow() == masterRow ?
                                                            new TransientRecordSet() : null,
                                                            masterDataSet.getInternalRow() == masterRow ?
                                                            new TransientRecordSet() : null,
                                                            masterDataSet.getInternalRow() == masterRow ?
                                                            new TransientRecordSet() : null};

                                                    if (!grn.takeOver(buildKey(), resultHolder, msgHolder)) {
                                                        throw new Exception( (String) msgHolder.value);
                                                    }
                                                    entities1[i] = resultHolder.value;
                                                }
                                            }
                                        }
                                        finally {
                                            // Unlike the other blocks, this goes back to masterRow even for a single
                                            // row; that row was never left then, so the effect is the same.
                                            masterDataSet.goToInternalRow(masterRow);
                                            masterLoading = masterLoadingPrev;
                                            if (rowIds != null) {
                                                masterDataSet.enableDataSetEvents(true);
                                            }
                                        }
                                        return entities1;
                                    }
                                });
                                worker.setHook(new WireWorker.Hook() {
                                    public void hook(Object result) {
                                        worker.setHook(null);
                                        Object[] entities1 = (Object[]) result;
                                        boolean masterLoadingPrev = masterLoading;
                                        masterLoading = true;
                                        if (rowIds != null) {
                                            masterDataSet.enableDataSetEvents(false);
                                        }
                                        try {
                                            for (int i = 0; i < entities1.length; i++) {
                                                // Null entries are rows that were not taken over in this pass.
                                                if (entities1[i] != null) {
                                                    if (rowIds != null) {
                                                        masterDataSet.goToInternalRow(rowIds[i]);
                                                    }
                                                    loadEntity( (RecordSet[]) entities1[i]);
                                                }
                                            }
                                        }
                                        finally {
                                            if (rowIds != null) {
                                                masterDataSet.goToInternalRow(masterRow);
                                            }
                                            masterLoading = masterLoadingPrev;
                                            if (rowIds != null) {
                                                masterDataSet.enableDataSetEvents(true);
                                            }
                                        }
                                        showStatus();
                                    }
                                });
                                worker.start();
                            }
                        });
                    }
                }
            });

            worker.start();
        }
    }

    private class BoxAssisInputCheckItemListener
            implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            boxInputPanel.setVisible(checkBox.isSelected());
        }
    }

    private class BoxClearAction
            extends AbstractAction {
        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                        null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                                 new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }

            putValue(Action.SHORT_DESCRIPTION,
                             DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
            boxDataSet.cancel();
            while (boxDataSet.getRowCount() > 0) {
                boxDataSet.first();
                boxDataSet.deleteRow();
            }
        }
    }

    /**
     * Validates a box code. An empty code nulls the column and every field filled from the box, and
     * drops the cached box. Any other code is fetched, checked and copied into the row.
     */
    private class BoxDataSetBoxCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                Exception {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                dataSet.setAssignedNull("BXI_ENABLED");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("EGN_STR");
                dataSet.setAssignedNull("BOX");
                boxRecord = null;
                boxRecordSet = null;
            }
            else {
                try {
                    Box box = new RMIProxy(Consumer.getDefaultConsumer().
                                                                             getSession()).newStub(
                            Box.class);
                    VariantHolder entityHolder = new VariantHolder();
                    entityHolder.value = new TransientRecordSet[] {
                            new TransientRecordSet(), new TransientRecordSet(), null};
                    VariantHolder msgHolder = new VariantHolder();

                    if (!box.get(newValue.getString(), entityHolder, msgHolder)) {
                        throw new RemoteException( (String) msgHolder.value);
                    }

                    boxRecord = ( (RecordSet[]) entityHolder.value)[0].getRecord(0);

                    // An ineffective box is rejected before any row fields change.
                    if (!BoolStr.getBoolean(boxRecord.getField("EFFECTIVE").toString())) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_OBJECT_IS_NOT_VALID"),
                                DataModel.getDefault().getCaption("BOX"),
                                newValue.getString()));
                    }

                    // An assorted-box note accepts only assorted boxes; other notes take either kind.
                    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")) &&
                            !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").getString())) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                                DataModel.getDefault().getCaption("BOX"),
                                newValue.getString(),
                                DataModel.getDefault().getCaption("ASSORTED_BOX")
                                ));
                    }

                    boxRecordSet = ( (RecordSet[]) entityHolder.value)[1];

                    dataSet.setString("BXI_ENABLED",
                                                        boxRecord.getField("BXI_ENABLED").getString());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                                                boxRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setBigDecimal("COLOR_ID",
                                                                boxRecord.getField("COLOR_ID").getNumber());
                    dataSet.setString("EDITION",
                                                        boxRecord.getField("EDITION").getString());
                    // SAT_ID is written only when the box has one, so a previous value in the row stays.
                    if(!boxRecord.getField("SAT_ID").isNull()){
                        dataSet.setBigDecimal("SAT_ID",
                                                        boxRecord.getField("SAT_ID").getNumber());
                    }

                    dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
                    // A scanned box always counts as one box.
                    dataSet.setBigDecimal("BOX", BigDecimal.ONE);
                }
                finally {
                    // boxRecord is kept only for assorted boxes. It is cleared if the row's BXI_ENABLED is
                    // not true, including when a check above threw before the row was set, so BXI_ENABLED is
                    // then whatever the row already held.
                    if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
                        boxRecord = null;
                    }
                }
            }
        }
    }

    /**
     * Confirm GRN
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    private class ReceiveAction extends AbstractAction {
        ReceiveAction() {
            super(DataModel.getDefault().getCaption("RECEIVE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(receiveAction);
        }
    }

    /**
     * Opens a receive box-up frame for the note's number.
     */
    private class DeliverScanAction extends AbstractAction {
        DeliverScanAction() {
            super(resourceBundle.getString("RECEIVE_SCAN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Each click opens a new frame in the work area for the current master row.
            ReceiveBoxUpFrame rbuf = new ReceiveBoxUpFrame();
            Workbench.workArea.add(rbuf);
            // Builds a "KEY=VALUE;KEY=VALUE" parameter string, e.g. GRN_NUM "G001" gives
            // "DOC_TYPE=GRN;DOC_NUM=G001". A null GRN_NUM is written as the text "null" by string
            // concatenation.
            rbuf.open("DOC_TYPE=" + "GRN".concat(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .concat("DOC_NUM=" + masterDataSet.getString("GRN_NUM"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Opens a receiving report frame for the note's unit, number and progress.
     */
    private class ReceiveRcrAction extends AbstractAction {
        ReceiveRcrAction() {
            super(resourceBundle.getString("RECEIVE_REPORT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Each click opens a new report frame for the current master row.
            ReceivingReportFrame rrf = new ReceivingReportFrame();
            Workbench.workArea.add(rrf);
            // Builds "DOC_TYPE=GRN;UNIT_ID=...;DOC_NUM=...;PROGRESS=...", e.g. unit 12, number
            // "G001", progress "A" gives "DOC_TYPE=GRN;UNIT_ID=12;DOC_NUM=G001;PROGRESS=A". The
            // current master row must have UNIT_ID and PROGRESS set: toString on a null UNIT_ID
            // and concat with a null PROGRESS both throw NullPointerException.
            rrf.register("DOC_TYPE=".concat("GRN").concat(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .concat("UNIT_ID=" +
                            masterDataSet.getBigDecimal("UNIT_ID").toString()) //$NON-NLS-1$ //$NON-NLS-2$
                    .concat(";") //$NON-NLS-1$
                    .concat("DOC_NUM=" +
                            masterDataSet.getString("GRN_NUM")).concat(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .concat("PROGRESS=").concat(
                            masterDataSet.getString("PROGRESS"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Redo GRN
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class ReverseStoreAction extends AbstractAction {
        ReverseStoreAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("STORE")),
                    null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reverseStoreAction);
        }
    }

    private class SrcDocNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a double click opens the source document.
            if (e.getClickCount() >= 2) {
                // An empty master set, or a blank source number field, does nothing.
                if (masterDataSet.getRowCount() > 0
                        && srcDocNumField.getText().trim().length() > 0) {
                    Object objectId = null;
                    Object FormId = null;
                    String objectType = masterDataSet
                            .getString("SRC_DOC_TYPE");
                    BigDecimal unitId = masterDataSet
                            .getBigDecimal("SRC_DOC_UNIT_ID");
					
                    // The document is looked up by its type and a key of the source unit id and
                    // the number shown in the field.
                    DocHelper.showByKey(
                            GoodsReceiptNoteFrame.this, objectType, new Object[]{unitId, srcDocNumField
                                    .getText()});
                }
            }
        }
    }

    /**
     * Resume GRN
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    /**
     * Reverses the take-over step without asking first.
     */
    private class ReverseAcceptAction extends AbstractAction {
        ReverseAcceptAction() {
            // The caption is the REVERSE_ACTION pattern with the TAKE_OVER caption filled in as
            // its first argument.
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault()
                    .getCaption("TAKE_OVER")), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reverseAcceptAction);
        }
    }

    private class ReverseReceiveAction extends AbstractAction {
        ReverseReceiveAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault().getCaption("RECEIVE")),
                    null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reverseReceiveAction);
        }
    }

    private class StopStoreAction extends AbstractAction {
        StopStoreAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "STOP_ACTION"), DataModel.getDefault().getCaption("STORE")), null);
        }

        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                    resourceBundle.getString("MSG_GRN_STOP_STORE"), title,
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            runAction(stopStoreAction);
        }
    }

    private class StoreAction
            extends AbstractAction {
        StoreAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "FINISH_ACTION"), DataModel.getDefault().getCaption("STORE")), null);
        }

        public void actionPerformed(ActionEvent e) {
            final int[] sRows = listTable.getSelectedRows();
            final long mInternalRow = masterDataSet.getInternalRow();
            // Only set when more than one row is selected; a null array means only the current master
            // row is stored and no cursor moves are made.
            final long[] internalRows = sRows.length > 1 ? new long[sRows.length] : null;
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder diagnosticsVh = new VariantHolder();
                    VariantHolder storeRsVh = new VariantHolder();
                    VariantHolder differenceRsVh = new VariantHolder();
                    VariantHolder hasDifferenceVh = new VariantHolder();
                    VariantHolder canPassVh = new VariantHolder();
                    GoodsReceiptNote session = new RMIProxy(Consumer.
                            getDefaultConsumer().getSession()).
                            newStub(GoodsReceiptNote.class);
                    boolean oldLoading = masterLoading;
                    masterLoading = true;
                    // Events stay off while the cursor is moved across selected rows so each goToRow does
                    // not reload details or refresh the frame.
                    masterDataSet.enableDataSetEvents(false);
                    int count = internalRows == null ? 1 : internalRows.length;
                    Object[] results = new Object[count];
                    Boolean[] differenceFlags = new Boolean[count];
                    Boolean[] passFlags = new Boolean[count];
                    try {
                        for (int i = 0; i < count; i++) {
                            if (internalRows != null) {
                                masterDataSet.goToRow(sRows[i]);
                                // Internal row ids are kept because visible row positions may shift once stored
                                // entities are reloaded; later passes move by these ids.
                                internalRows[i] = masterDataSet.getInternalRow();
                            }
                            // The three record sets are filled in place by validateStore with the put-away
                            // difference data shown later in the dialog.
                            differenceRsVh.value = new TransientRecordSet[] {
                                    new TransientRecordSet(), new TransientRecordSet(),
                                    new TransientRecordSet()};
                            if (!session.validateStore(buildKey(), hasDifferenceVh, canPassVh,
                                                                                 differenceRsVh, diagnosticsVh)) {
                                // One failing note aborts the whole batch; notes already stored in earlier
                                // iterations stay stored, but their results are not loaded.
                                throw new RemoteException( (String) (diagnosticsVh.value));
                            }
                            // Notes with put-away differences are stored only after confirmation
                            if ( (Boolean) hasDifferenceVh.value) {
                                differenceFlags[i] = true;
                                passFlags[i] = (Boolean) canPassVh.value;
                                results[i] = differenceRsVh.value;
                            }
                            else {
                                // Five record sets receive the stored note so loadEntity can refresh the row
                                // without another round trip.
                                storeRsVh.value = new TransientRecordSet[] {
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        new TransientRecordSet()};
                                if (!session.store(buildKey(), storeRsVh, diagnosticsVh)) {
                                    throw new RemoteException( (String) (diagnosticsVh.value));
                                }
                                differenceFlags[i] = false;
                                passFlags[i] = true;
                                results[i] = storeRsVh.value;
                            }
                        }
                    }
                    finally {
                        if (internalRows != null) {
                            masterDataSet.goToInternalRow(mInternalRow);
                        }
                        masterLoading = oldLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                    // The three arrays stay parallel by index: for each note, whether it had differences,
                    // whether it may pass, and its record sets.
                    return new Object[] {differenceFlags, passFlags, results};
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object workResult) {
                    worker.setHook(null);
                    final Boolean[] differenceFlags = (Boolean[]) ( (Object[]) workResult)[0];
                    final Boolean[] passFlags = (Boolean[]) ( (Object[]) workResult)[1];
                    final Object[] results = (Object[]) ( (Object[]) workResult)[2];
                    // Notes stored without differences are reloaded at once; notes with differences wait for
                    // the dialog pass below.
                    boolean hasDifference = false;
                    boolean oldLoading = masterLoading;
                    masterLoading = true;
                    if (internalRows != null) {
                        masterDataSet.enableDataSetEvents(false);
                    }
                    try {
                        for (int i = 0; i < results.length; i++) {
                            if (internalRows != null) {
                                masterDataSet.goToInternalRow(internalRows[i]);
                            }
                            if (!differenceFlags[i]) {
                                loadEntity(results[i]);
                            }
                            else {
                                hasDifference = true;
                            }
                        }
                    }
                    finally {
                        if (internalRows != null) {
                            masterDataSet.goToInternalRow(mInternalRow);
                        }
                        masterLoading = oldLoading;
                        if (internalRows != null) {
                            masterDataSet.enableDataSetEvents(true);
                        }
                    }
                    showStatus();
                    if (hasDifference) {
                        // The difference dialogs are deferred until after this hook returns, so the refreshed
                        // rows and status are shown before any modal dialog opens.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                boolean confirmed = false;
                                for (int i = 0; i < results.length; i++) {
                                    if (differenceFlags[i]) {
                                        RecordSet[] rsa = {
                                                ( (RecordSet[]) results[i])[0],
                                                ( (RecordSet[]) results[i])[1],
                                                ( (RecordSet[]) results[i])[2]};
                                        HashMap params = new HashMap();
                                        // The dialog reads the box flags from the current master row; with several
                                        // selected rows this is still the originally current row, not the row whose
                                        // differences are shown.
                                        params.put("BXI_ENABLED", masterDataSet.getString("BXI_ENABLED"));
                                        params.put("BOX_SCHD", masterDataSet.getString("BOX_SCHD"));
                                        params.put("BOX_REQD", masterDataSet.getString("BOX_REQD"));
                                        // passFlags is overwritten with the user's answer, so it now marks the notes
                                        // to store in the second pass.
                                        params.put("CAN_PASS", BoolStr.getString(passFlags[i]));
                                        passFlags[i] = PutAwayDifferenceDialog.show(
                                                GoodsReceiptNoteFrame.this, params, rsa);
                                        confirmed = confirmed || passFlags[i];
                                    }
                                }
                                // If every dialog was declined, no second store call is made.
                                if (!confirmed) {
                                    return;
                                }
                                worker.setWorker(new WireWorker.Worker() {
                                    public Object work() throws Throwable {
                                        VariantHolder diagnosticsVh = new VariantHolder();
                                        VariantHolder storeRsVh = new VariantHolder();
                                        GoodsReceiptNote session = new RMIProxy(
                                                Consumer.getDefaultConsumer().getSession()).
                                                newStub(GoodsReceiptNote.class);
                                        boolean oldLoading = masterLoading;
                                        masterLoading = true;
                                        if (internalRows != null) {
                                            masterDataSet.enableDataSetEvents(false);
                                        }
                                        // Entries stay null for notes that were already stored or declined, and the
                                        // hook below skips those.
                                        Object[] storeResults = new Object[results.length];
                                        try {
                                            for (int i = 0; i < results.length; i++) {
                                                // Only notes that had differences and were confirmed in their dialog are
                                                // stored here.
                                                if (differenceFlags[i] && passFlags[i]) {
                                                    if (internalRows != null) {
                                                        masterDataSet.goToInternalRow(internalRows[i]);
                                                    }
                                                    // Details are fetched only for the row being displayed
                                                    storeRsVh.value = new TransientRecordSet[] {
                                                            new TransientRecordSet(),
                                                            masterDataSet.getInternalRow() == mInternalRow ?
                                                            new TransientRecordSet() : null,
                                                            masterDataSet.getInternalRow() == mInternalRow ?
                                                            new TransientRecordSet() : null,
                                                            masterDataSet.getInternalRow() == mInternalRow ?
                                                            new TransientRecordSet() : null,
                                                            masterDataSet.getInternalRow() == mInternalRow ?
                                                            new TransientRecordSet() : null};
                                                    if (!session.store(buildKey(), storeRsVh, diagnosticsVh)) {
                                                        throw new Exception( (String) (diagnosticsVh.value));
                                                    }
                                                    storeResults[i] = storeRsVh.value;
                                                }
                                            }
                                            return storeResults;
                                        }
                                        finally {
                                            // Unlike the other passes, the cursor is always returned to the original row
                                            // here, even for a single selection.
                                            masterDataSet.goToInternalRow(mInternalRow);
                                            masterLoading = oldLoading;
                                            if (internalRows != null) {
                                                masterDataSet.enableDataSetEvents(true);
                                            }
                                        }
                                    }
                                });
                                worker.setHook(new WireWorker.Hook() {
                                    public void hook(Object workResult) {
                                        worker.setHook(null);
                                        Object[] storeResults = (Object[]) workResult;
                                        boolean oldLoading = masterLoading;
                                        masterLoading = true;
                                        if (internalRows != null) {
                                            masterDataSet.enableDataSetEvents(false);
                                        }
                                        try {
                                            for (int i = 0; i < storeResults.length; i++) {
                                                if (storeResults[i] != null) {
                                                    if (internalRows != null) {
                                                        masterDataSet.goToInternalRow(internalRows[i]);
                                                    }
                                                    loadEntity( (RecordSet[]) storeResults[i]);
                                                }
                                            }
                                        }
                                        finally {
                                            if (internalRows != null) {
                                                masterDataSet.goToInternalRow(mInternalRow);
                                            }
                                            masterLoading = oldLoading;
                                            if (internalRows != null) {
                                                masterDataSet.enableDataSetEvents(true);
                                            }
                                        }
                                        showStatus();
                                    }
                                });
                                worker.start();
                            }
                        });
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Stops take-over after the user confirms.
     */
    private class StopAcceptAction extends AbstractAction {
        StopAcceptAction() {
            // The caption is the STOP_ACTION pattern with the TAKE_OVER caption filled in as its
            // first argument.
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "STOP_ACTION"), DataModel.getDefault()
                    .getCaption("TAKE_OVER")), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // Stopping take-over runs only when the dialog returns 0; any other answer does
            // nothing.
            if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                    resourceBundle.getString("MSG_GRN_STOP_TAKE_OVER"), //$NON-NLS-1$
                    title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                runAction(stopAcceptAction);
            }
        }
    }

    // Calls the server method matching the action on every selected note
    // (or on the current one) and reloads the returned entities.
    private void runAction(final Action action) {
        final int[] selectedRows = listTable.getSelectedRows();
        // Remembered so every multi-row pass can return to the row the user was on, even if a call
        // fails.
        final long savedRow = masterDataSet.getInternalRow();
        // Only allocated for a multi-row selection; with one or no selected row the action runs on the
        // current master row alone.
        final long[] rowIds = selectedRows.length > 1 ? new long[selectedRows.length]
                : null;

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String m = "";

                if (action instanceof ConfirmAction) {
                    m = "confirm";
                } else if (action instanceof RedoAction) {
                    m = "redo";
                } else if (action instanceof SuspendAction) {
                    m = "suspend";
                } else if (action instanceof ResumeAction) {
                    m = "resume";
                } else if (action instanceof AbolishAction) {
                    m = "abolish";
                } else if (action instanceof StopAcceptAction) {
                    m = "stopTakeOver";
                } else if (action instanceof ReverseAcceptAction) {
                    m = "reverseTakeOver";
                } else if (action instanceof ReceiveAction) {
                    m = "receive";
                } else if (action instanceof ReverseReceiveAction) {
                    m = "reverseReceive";
                } else if (action instanceof StopStoreAction) {
                    m = "stopStore";
                } else if (action instanceof ReverseStoreAction) {
                    m = "reverseStore";
                }

                // The action class picks a server method by name, and the interface must expose that name
                // with exactly (Object key, VariantHolder content, VariantHolder error). An action with no
                // match leaves m empty and the lookup throws.
                Method method = GoodsReceiptNote.class.getMethod(m,
                        new Class[] { Object.class, VariantHolder.class,
                                VariantHolder.class });
                VariantHolder error = new VariantHolder();
                VariantHolder content = new VariantHolder();

                GoodsReceiptNote grn = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(GoodsReceiptNote.class);

                if (rowIds != null) {
                    // Row navigation below must not trigger the frame's normal load-on-move behaviour, so
                    // loading is flagged and dataset events are off until the finally block puts both back.
                    boolean saved = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] set = new Object[rowIds.length];

                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            masterDataSet.goToRow(selectedRows[i]);
                            // Internal row ids are kept so the hook can revisit the same records later, in the
                            // same order as the results in set.
                            rowIds[i] = masterDataSet.getInternalRow();

                            // Only the row that was current when the action started asks for detail sets (slots
                            // 1 and 4) from these four methods. Other rows request just the header, which keeps
                            // the batch call light.
                            if ((m.equals("receive") || m.equals("reverseReceive")
                                    || m.equals("confirm") || m.equals("redo"))
                                    && rowIds[i] == savedRow) {
                                content.value = new TransientRecordSet[] {
                                        new TransientRecordSet(), new TransientRecordSet(),
                                        null, null,
                                        new TransientRecordSet() };
                            } else {
                                content.value = new TransientRecordSet[] {
                                        new TransientRecordSet(), null, null, null, null };
                            }

                            // Each server method returns false and leaves a message in error on failure. The
                            // first failing note stops the batch, and notes already processed are not rolled
                            // back here.
                            if (!((Boolean) method.invoke(grn, new Object[] {
                                    buildKey(), content, error })).booleanValue())
                                throw new RemoteException((String) error.value);

                            set[i] = content.value;
                        }

                        // One result array per selected row. Returning here skips the single-row call below.
                        return set;
                    } finally {
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = saved;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    if (m.equals("receive") || m.equals("reverseReceive")
                            || m.equals("confirm") || m.equals("redo")) {
                        content.value = new TransientRecordSet[] {
                                new TransientRecordSet(), new TransientRecordSet(), null,
                                null, new TransientRecordSet() };
                    } else {
                        content.value = new TransientRecordSet[] {
                                new TransientRecordSet(), null, null, null, null };
                    }
                }

                // Single-row path: the key comes from the current master row.
                if (!((Boolean) method.invoke(grn, new Object[] { buildKey(), content,
                        error })).booleanValue())
                    throw new RemoteException((String) error.value);

                return content.value;
            }
        });

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object object) {
                // Cleared at once so a later worker run does not replay this reload.
                worker.setHook(null);

                if (rowIds != null) {
                    boolean saved = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            masterDataSet.goToInternalRow(rowIds[i]);
                            // object[i] belongs to rowIds[i] because both were filled in the same loop order.
                            loadEntity((RecordSet[]) ((Object[]) object)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(savedRow);
                        masterLoading = saved;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else
                    loadEntity((RecordSet[]) object);

                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Keeps FNL_PRICE = UNIT_PRICE x DISC_RATE in step from whichever side was edited. With cost
     * enabled it also keeps UNIT_COST = APP_PRICE + FNL_PRICE, where a null part counts as absent.
     */
    private void updatePrices(Column column) {
        // Setting a price column fires a change event that comes back here, and this guard stops that
        // loop.
        if (priceEditColumn != null)
            return;

        priceEditColumn = column.getColumnName();

        try {
            DataSet ds = column.getDataSet();
            if (priceEditColumn.equals("UNIT_PRICE")
                    || priceEditColumn.equals("DISC_RATE")
                    || priceEditColumn.equals("APP_PRICE")) {
                // Example: 12.50 x 0.85 gives 10.6250, rounded half-up to scale 4.
                if (!ds.isNull("UNIT_PRICE") && !ds.isNull("DISC_RATE"))
                    ds.setBigDecimal("FNL_PRICE", ds.getBigDecimal("UNIT_PRICE").multiply(
                            ds.getBigDecimal("DISC_RATE")).setScale(4, BigDecimal.ROUND_HALF_UP));
                else
                    ds.setAssignedNull("FNL_PRICE");
                if (grnControl.costEnabled) {
                    if (!ds.isNull("APP_PRICE")) {
                        if (!ds.isNull("FNL_PRICE"))
                            ds.setBigDecimal("UNIT_COST", ds.getBigDecimal("APP_PRICE").add(
                                    ds.getBigDecimal("FNL_PRICE")));
                        else
                            ds.setBigDecimal("UNIT_COST", ds.getBigDecimal("APP_PRICE"));
                    } else if (!ds.isNull("FNL_PRICE"))
                        ds.setBigDecimal("UNIT_COST", ds.getBigDecimal("FNL_PRICE"));
                    else
                        ds.setAssignedNull("UNIT_COST");
                }
            } else {
                // FNL_PRICE was edited, so the discount is derived backwards: 10.625 / 12.50 gives
                // DISC_RATE 0.8500.
                if (ds.isNull("FNL_PRICE")){
                    ds.setAssignedNull("UNIT_PRICE");
                    ds.setAssignedNull("DISC_RATE");
                }else if ((!ds.isNull("UNIT_PRICE")) && (ds.getBigDecimal("UNIT_PRICE").doubleValue()!= 0.0))
                    ds.setBigDecimal("DISC_RATE", ds.getBigDecimal("FNL_PRICE").divide(
                            ds.getBigDecimal("UNIT_PRICE"), 4, BigDecimal.ROUND_HALF_UP));
                else {
                    // With no usable unit price (null or zero), the final price becomes the unit price at
                    // full rate 1.
                    ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
                    ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
                }
            }
        } finally {
            priceEditColumn = null;
        }
    }

    /**
     * Recomputes line amounts from quantity and prices after an edit. Values are computed in double
     * and then wrapped in BigDecimal.
     */
    private void updateAmounts(Column column) {
        // Re-entry guard, because the setters below fire column changes again.
        if (changedColumn != null)
            return;

        DataSet ds = column.getDataSet();

        // Without a quantity no amount can exist, so all four are cleared. This happens before the
        // guard is set.
        if (ds.isNull("QTY")) {
            ds.setAssignedNull("VAL");
            ds.setAssignedNull("TAX");
            ds.setAssignedNull("MKV");
            ds.setAssignedNull("COST");

            return;
        }

        try {
            changedColumn = column.getColumnName();

            if (changedColumn.equals("QTY") || changedColumn.equals("FNL_PRICE")) {
                // VAL = FNL_PRICE x QTY, for example 10.625 x 4 = 42.5.
                if (ds.isNull("FNL_PRICE"))
                    ds.setAssignedNull("VAL");
                else
                    ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal(
                            "FNL_PRICE").doubleValue()
                            * ds.getBigDecimal("QTY").doubleValue()));
            }

            if (changedColumn.equals("QTY") || changedColumn.equals("TAX_RATE")
                    || changedColumn.equals("FNL_PRICE")) {
                // VAL is treated as tax-inclusive, so TAX = VAL / (1 + rate) x rate. For example, 113 /
                // 1.13 x 0.13 = 13.
                if (!ds.isNull("TAX_RATE") && !ds.isNull("FNL_PRICE"))
                    ds.setBigDecimal("TAX", new BigDecimal(ds.getBigDecimal("VAL")
                            .doubleValue()
                            / (1 + ds.getBigDecimal("TAX_RATE").doubleValue())
                            * ds.getBigDecimal("TAX_RATE").doubleValue()));
                else
                    ds.setAssignedNull("TAX");
            }

            // Inverse of the above: TAX_RATE = TAX / (VAL - TAX). For example, 13 / (113 - 13) = 0.13.
            if (changedColumn.equals("TAX"))
                ds.setBigDecimal("TAX_RATE", new BigDecimal(ds.getBigDecimal("TAX")
                        .doubleValue()
                        / ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX"))
                                .doubleValue()));

            // MKV = MK_UNIT_PRICE x QTY, and it is null when there is no market unit price.
            if (changedColumn.equals("QTY")
                    || changedColumn.equals("MK_UNIT_PRICE")) {
                if (ds.isNull("MK_UNIT_PRICE"))
                    ds.setAssignedNull("MKV");
                else
                    ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal(
                            "MK_UNIT_PRICE").doubleValue()
                            * ds.getBigDecimal("QTY").doubleValue()));
            }

            // Cost amounts are kept only when cost tracking is enabled. COST = UNIT_COST x QTY.
            if (grnControl.costEnabled && (changedColumn.equals("QTY") || changedColumn.equals("UNIT_COST"))) {
                if (ds.isNull("UNIT_COST"))
                    ds.setAssignedNull("COST");
                else
                    ds.setBigDecimal("COST", new BigDecimal(ds.getBigDecimal("UNIT_COST").doubleValue()
                            * ds.getBigDecimal("QTY").doubleValue()));
            }
        } finally {
            changedColumn = null;
        }
    }

    /**
     * Suspend GRN
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class ThisDetailPaneChangeListener
            implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            // Box UIDs are fetched lazily, only when the box tab is opened on a read-only note that has
            // details but no UIDs loaded yet, and only if no other remote work is running.
            if (detailPane.getSelectedComponent() == boxTabPanel &&
                    !masterDataSet.isEmpty() &&
                    !(canModify && canModifyRow()) &&
                    uidDataSet.getRowCount() == 0 && detailDataSet.getRowCount() > 0 &&
                    worker.
                    isIdle()) {
                worker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        VariantHolder rsArrayVh = new VariantHolder();
                        // Only slot 4 gets a record set, so the server call returns just the UID list and not
                        // the full note.
                        TransientRecordSet[] rsa = new TransientRecordSet[5];
                        rsa[4] = new TransientRecordSet();
                        rsArrayVh.value = rsa;
                        VariantHolder diagnosticsVh = new VariantHolder();
                        GoodsReceiptNote session = new RMIProxy(Consumer.
                                getDefaultConsumer().getSession()).
                                newStub(GoodsReceiptNote.class);
                        if (session.get(buildKey(), rsArrayVh, diagnosticsVh)) {
                            return ( (TransientRecordSet[]) rsArrayVh.value)[4];
                        }
                        else {
                            throw new Exception( (String) (diagnosticsVh.value));
                        }
                    }
                });
                worker.setHook(new WireWorker.Hook() {
                    public void hook(Object workResult) {
                        worker.setHook(null);
                        RecordSet rs = (RecordSet) workResult;
                        // The set is emptied before loading so a repeated fetch does not duplicate rows.
                        uidDataSet.empty();
                        DataSetHelper.loadFromRecordSet(uidDataSet, rs);
                        showDetailStatus();
                    }
                });
                worker.start();
            }
        }
    }

    private class UIDClearAction
            extends AbstractAction {
        UIDClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                                 new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                             DataModel.getDefault().getCaption("CLEAR"));
        }

        public void actionPerformed(ActionEvent e) {

            uidDataSet.cancel();
            while (uidDataSet.getRowCount() > 0) {
                uidDataSet.first();
                uidDataSet.deleteRow();
            }
        }
    }

    private class UIDDeleteAction
            extends AbstractAction {
        UIDDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                                 new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                             DataModel.getDefault().getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {

            // Internal row ids are collected first because deleting a row shifts the visible positions
            // of the remaining selected rows.
            if (uidTable.getSelectedRowCount() > 1) {
                int[] rows = uidTable.getSelectedRows();
                long[] rws = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    uidDataSet.goToRow(rows[i]);
                    rws[i] = uidDataSet.getInternalRow();
                }
                for (long rw : rws) {
                    uidDataSet.goToInternalRow(rw);
                    uidDataSet.deleteRow();
                }
            }
            else {
                // With zero or one selected row this deletes the current row of uidDataSet.
                uidDataSet.deleteRow();
            }
        }
    }

    /**
     * Keeps detail quantities in step with the box UID list: each deleted UID takes one unit off the
     * matching product's detail line.
     */
    private class UidDataSetEditListener
            extends EditAdapter {
        @Override
        public void deleting(DataSet dataSet) {
            // Skipped while UIDs are loaded from the server or while a box update is already running, so
            // loading a note or nested edits do not change quantities.
            if (!boxFilling && !detailLoadings.get(uidDataSet)) {
                // The previous flag value is restored in finally, so the guard still holds when deletions
                // nest.
                boolean oldFilling = boxFilling;
                try {
                    boxFilling = true;
                    DataRow row = new DataRow(detailDataSet, "PROD_ID");
                    row.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
                    // Matches on PROD_ID only. If no detail row matches, the UID is deleted without changing
                    // any quantity.
                    if (detailDataSet.locate(row, 0x20)) {
                        detailDataSet.setBigDecimal("QTY",
                                                                                detailDataSet.getBigDecimal("QTY").
                                                                                subtract(BigDecimal.ONE));
                        // The expected quantity is reduced only when the note has a source document number.
                        // For example, with QTY 3 and EXPD_QTY 3, one deletion leaves 2 and 2.
                        if (masterDataSet.getString("SRC_DOC_NUM").length() > 0) {
                            detailDataSet.setBigDecimal("EXPD_QTY",
                                                                                    detailDataSet.getBigDecimal("EXPD_QTY").
                                                                                    subtract(BigDecimal.ONE));
                        }
                        // The detail line is removed only when both its expected and actual quantities have
                        // reached zero.
                        if (detailDataSet.getBigDecimal("EXPD_QTY").
                                compareTo(BigDecimal.ZERO) == 0 &&
                                detailDataSet.getBigDecimal("QTY").
                                compareTo(BigDecimal.ZERO) == 0) {
                            detailDataSet.deleteRow();
                        }
                    }
                }
                finally {
                    boxFilling = oldFilling;
                }
            }
        }
    }

    private JdbLabel jdbLabel1;
    // Widgets and lookup data sets created in this frame's layout code
    private StorageDataSet rcvModeDataSet;
    private StorageDataSet srcDocTypeDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet brdgModeDataSet;
    private StorageDataSet costGrpDataSet;
    private JLabel grnNumLabel;
    private JMenuItem confirmMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem abolishMenuItem;
    private JMenuItem startAcceptMenuItem;
    private JMenuItem stopAcceptMenuItem;
    private JMenuItem acceptMenuItem;
    private JMenuItem reverseAcceptMenuItem;
    private JMenuItem receiveMenuItem;
    private JMenuItem reverseReceiveMenuItem;
    private JMenuItem startStoreMenuItem;
    private JMenuItem stopStoreMenuItem;
    private JMenuItem storeMenuItem;
    private JMenuItem reverseStoreMenuItem;
    private JMenuItem receivingReportListMenuItem;
    private JMenuItem putAwayNoteListMenuItem;
    private JMenuItem boxListMenuItem;
    private JMenuItem deliverScanMenuItem;
    private JMenuItem receiveRcrMenuItem;
    private JPanel oprPanel;
    private JLabel oprLabel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JPanel footerWestPanel;
    private JdbLabel progressDescLabel;
    private JLabel suspendedLabel;
    private JLabel detailTtlExpdQtyLabel;
    private JdbLabel detailExpdQtySumLabel;
    private JPanel detailSummarySpacerPanel;
    private JPanel detailFooterInnerPanel;
    private JButton bxiImportButton;
    private TdDataSet detailTdDataSet;
    private JButton boxImportButton;
    private JCheckBox boxAssisInputCheckBox;
    private JPanel bxiInputWrapPanel;
    private JPanel boxInputWrapPanel;
    private JToolBar uidToolBar;
    private JButton uidDeleteButton;
    private JButton uidClearButton;
    private TableScrollPane uidTableScroll;
    private JPanel uidFooterPanel;
    private JPanel uidCountPanel;
    private JLabel rowCountLabel;
    private JLabel effectiveLabel;
    private JdbTextField effectiveDescField;
    private JLabel lgcWarehNumLabel;
    private JPanel lgcWarehNumPanel;
    private JdbButton lgcWarehNumButton;
    private JLabel lgcWarehNameLabel;
    private JdbTextField lgcWarehNameField;
    private JLabel stUnitCodeLabel;
    private JPanel stUnitCodePanel;
    private JdbTextField stUnitCodeField;
    private JdbButton stUnitCodeButton;
    private JLabel stUnitNameLabel;
    private JdbTextField stUnitNameField;
    private JLabel stWarehNumLabel;
    private JPanel stWarehNumPanel;
    private JdbTextField stWarehNumField;
    private JdbButton stWarehNumButton;
    private JLabel stWarehNameLabel;
    private JdbTextField stWarehNameField;
    private JPanel controlInfoPanel;
    private JLabel locNumLabel;
    private JPanel locNumPanel;
    private JdbButton locNumButton;
    private JPanel locSpacerPanel;
    private JPanel otherInfoPanel;
    private JPanel otherSpacerPanel;
    private JLabel footerTtlQtyLabel;
    private JdbLabel footerTtlQtySumLabel;
    private JLabel footerTtlValLabel;
    private JdbLabel footerTtlValSumLabel;
    private JPanel footerSpacerPanel;
    private JLabel jLabel1;
    private JdbTextField jdbTextField1;
    private JdbTextField jdbTextField2;
    private JdbTextField jdbTextField3;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JdbTextField jdbTextField4;
    private JdbTextField jdbTextField5;
    private JdbTextField jdbTextField6;
    private JdbTextField jdbTextField7;
    private JdbTextField jdbTextField8;
    private JdbTextField jdbTextField9;
    private JdbTextField jdbTextField10;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JdbLabel jdbLabel2;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JdbLabel jdbLabel3;
    private JLabel jLabel14;
    private JdbLabel jdbLabel4;
    private JLabel jLabel15;
    private JdbLabel jdbLabel5;
    private JLabel jLabel16;
    private JdbLabel jdbLabel6;
    private TdDataSet tdDataSet1;
    private JdbTextArea jdbTextArea1;
    private JPanel jPanel1;
    private JdbTextField jdbTextField11;
    private JdbTextField jdbTextField12;
    private JdbTextField jdbTextField13;
    private JdbTextField jdbTextField14;
    private JdbTextField jdbTextField15;
    private JdbTextField jdbTextField16;
    private JdbTextField jdbTextField17;
    private JdbTextField jdbTextField18;
    private JdbTextField jdbTextField19;
    private JdbTextField jdbTextField20;
    private JdbTextField jdbTextField21;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JdbTextField jdbTextField22;
    private JdbTextField jdbTextField23;
    private JdbTextField jdbTextField24;
    private JdbButton jdbButton1;
    private JdbTextField jdbTextField25;
    private JButton jButton1;
    private JLabel jLabel27;
    private JLabel jLabel28;
    private JLabel jLabel29;
    private JLabel jLabel30;
    private JPanel jPanel2;
    private JLabel jLabel31;
    private JLabel jLabel32;
    private JdbTextField jdbTextField26;
    private JdbButton jdbButton2;
    private JdbTextField jdbTextField27;
    private JPanel jPanel3;
    private JLabel jLabel33;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JdbTextField jdbTextField28;
    private JLabel jLabel34;
    private JdbTextField jdbTextField29;
    private JdbComboBox jdbComboBox1;
    private JLabel jLabel35;
    private JLabel jLabel36;
    private JdbTextField jdbTextField30;
    private JdbTextField jdbTextField31;
    private JLabel jLabel37;
    private JLabel jLabel38;
    private JdbTextField jdbTextField32;
    private JdbButton jdbButton3;
    private JPanel jPanel7;
    private JLabel jLabel39;
    private JdbTextField jdbTextField33;
    private JdbComboBox jdbComboBox2;
    private JLabel jLabel40;
    private JdbComboBox jdbComboBox3;
    private JLabel jLabel41;
    private JLabel jLabel42;
    private JdbDatePicker jdbDatePicker1;
    private JLabel jLabel43;
    private JButton jButton2;
    private JPanel jPanel8;
    private JdbTable jdbTable1;
    private TableScrollPane tableScrollPane1;
    private JLabel jLabel44;
    private JLabel jLabel45;
    private JLabel jLabel46;
    private JdbTextField jdbTextField34;
    private JLabel jLabel47;
    private JdbTextField jdbTextField35;
    private JdbTextField jdbTextField36;
    private JLabel jLabel48;
    private JdbButton jdbButton4;
    private JPanel jPanel9;
    private JLabel jLabel49;
    private JdbTextField jdbTextField37;
    private JdbLabel jdbLabel7;
    private JLabel jLabel50;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JButton jButton3;
    private JButton jButton4;
    private JToolBar jToolBar1;
    private JPanel jPanel13;
    private JLabel jLabel51;
    private JLabel jLabel52;
    private JPanel jPanel14;
    private JPanel jPanel15;
    private JPanel jPanel16;
    private JdbTable jdbTable2;
    private TableScrollPane tableScrollPane2;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JToolBar jToolBar2;
    private JPanel jPanel17;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JdbComboBox jdbComboBox4;
    private JLabel jLabel53;
    private JdbComboBox jdbComboBox5;
    private JdbComboBox jdbComboBox6;
    private JdbComboBox jdbComboBox7;
    private JdbComboBox jdbComboBox8;
    private JdbTextField jdbTextField38;
    private JLabel jLabel54;
    private JLabel jLabel55;
    private JLabel jLabel56;
    private JLabel jLabel57;
    private JLabel jLabel58;
    private JdbButton jdbButton5;
    private JdbTextField jdbTextField39;
    private JPanel jPanel18;
    private JLabel jLabel59;
    private JdbTextField jdbTextField40;
    private JdbComboBox jdbComboBox9;
    private JdbTextField jdbTextField41;
    private JdbTextField jdbTextField42;
    private JLabel jLabel60;
    private JLabel jLabel61;
    private JLabel jLabel62;
    private JdbTextField jdbTextField43;
    private JLabel jLabel63;
    private JdbButton jdbButton6;
    private JdbTextField jdbTextField44;
    private JPanel jPanel19;
    private JLabel jLabel64;
    private JdbTextField jdbTextField45;
    private JLabel jLabel65;
    private JdbButton jdbButton7;
    private JdbTextField jdbTextField46;
    private JPanel jPanel20;
    private JLabel jLabel66;
    private JLabel jLabel67;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JMenuItem jMenuItem6;
    private JMenuItem jMenuItem7;
    private JMenuItem jMenuItem8;
    private JMenuItem jMenuItem9;
    private JMenuItem jMenuItem10;
    private JMenuItem jMenuItem11;
    private JMenuItem jMenuItem12;
    private JMenuItem jMenuItem13;
    private JMenuItem jMenuItem14;
    private JMenuItem jMenuItem15;
    private JMenuItem jMenuItem16;
    private JMenuItem jMenuItem17;
    private JMenuItem jMenuItem18;
    private JLabel jLabel68;
    private JLabel jLabel69;
    private JPanel jPanel21;
    private JPanel jPanel22;
    private JdbTable jdbTable3;
    private TableScrollPane tableScrollPane3;
    private JButton jButton9;
    private JButton jButton10;
    private JToolBar jToolBar3;
    private JPanel jPanel23;
    private JMenuItem jMenuItem19;
    private JMenuItem jMenuItem20;
    private JLabel jLabel70;
    private JLabel jLabel71;
    private JdbLabel jdbLabel8;
    private JPanel jPanel24;
    private JdbLabel jdbLabel9;
    private JdbLabel jdbLabel10;
    private JLabel jLabel72;
    private JPanel jPanel25;
    private JPanel jPanel26;
    private JdbLabel jdbLabel11;
    private JLabel jLabel73;
    private ProductInputPanel productInputPanel;

    private JdbTextField lgcWarehNumField;

    private JdbButton remarkButton;
    private ProductBxiInputPanel productBxiInputPanel;
    private BoxInputPanel boxInputPanel;

    private javax.swing.JCheckBox bxiAssisInputCheckBox;
    private PssInfoPanel pssInfoPanel;
    private JPanel jPanel27;
    private JPanel jPanel28;
    private JPanel jPanel29;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    private JCheckBox jCheckBox5;
    private JPanel jPanel30;
    private JdbLabel jdbLabel12;
    private JLabel jLabel74;
    private JdbLabel jdbLabel13;
    private JLabel jLabel75;
    private JPanel jPanel31;
    private JPanel jPanel32;
    private JPanel jPanel33;
    private JPanel jPanel34;
    private JLabel jLabel76;
    private JPanel jPanel35;
    private JdbTextField jdbTextField47;
    private JdbButton jdbButton8;
    private JLabel jLabel77;
    private JdbTextField jdbTextField48;
    private JButton jButton11;
    private JButton jButton12;
    private StorageDataSet storageDataSet1;
    private StorageDataSet storageDataSet2;
    private StorageDataSet storageDataSet3;
    private StorageDataSet storageDataSet4;
    private StorageDataSet storageDataSet5;
    private StorageDataSet storageDataSet6;
    private StorageDataSet storageDataSet7;
    private StorageDataSet storageDataSet8;
    private StorageDataSet storageDataSet9;
    private StorageDataSet storageDataSet10;
    private StorageDataSet storageDataSet11;
    private StorageDataSet storageDataSet12;
    private StorageDataSet storageDataSet13;
    private RecordSet recordSet1;
    private JLabel jLabel78;
    private JPanel jPanel36;
    private JdbTextField jdbTextField49;
    private JdbButton jdbButton9;
    private JLabel jLabel79;
    private JdbTextField jdbTextField50;
    private StorageDataSet storageDataSet14;
    private StorageDataSet storageDataSet15;
    private TdDataSet tdDataSet2;

    private Record grnRecord = null;
    
    private Record cachedProductRecord = null;

    // 关闭校验
    private boolean suppressValidation = false;
    
    /**
     * True only while syncGrnControl is writing the master record.
     */
    private boolean boxFilling = false;

    private RecordSet boxRecordSet = null;

    private Record boxRecord = null;

    private Record stWarehRecord = null;

    /**
     * Set by the ST_UNIT_CODE lookup dialog so that the validate step that follows can reuse the
     * row without another lookup. It is cleared after each use, so a later typed code is always
     * looked up again.
     */
    private Record selectedUnitRecord = null;

    private class MasterDataSetSrcDocTypeColumnChangeListener
            extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            showRowStatus();
        }

        /**
         * Runs before SRC_DOC_TYPE is stored. It may undo the change, reject it, or accept it, and
         * an accepted value always clears SRC_DOC_NUM, because a number only belongs to the type
         * it was picked for.
         */
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // An empty type skips every check and only clears SRC_DOC_NUM.
            if (value.toString().length() > 0) {
                if (!confirmClearDetails(DataModel
                        .getDefault()
                        .getCaption(
                                "STB.SRC_DOC_TYPE"))) {
                    // When the user declines to clear the details, the old value is written back
                    // into the incoming value, so the column keeps its type. The early return also
                    // leaves SRC_DOC_NUM alone.
                    value.setString(dataSet
                            .getString("SRC_DOC_TYPE"));
                    return;
                }

                // RCV_MODE must be set first, since it decides which source types are allowed.
                if (dataSet
                        .isNull("RCV_MODE")) {
                    throw new Exception(
                            MessageFormat
                                    .format(DataModel
                                            .getDefault()
                                            .getSentence(
                                                    "MSG_FIELD_IS_REQUIRED"),
                                            DataModel
                                                    .getDefault()
                                                    .getCaption(
                                                            "GRN.RCV_MODE")));
                }

                String rcvMode = dataSet
                        .getString("RCV_MODE");

                String srcDocType = value.toString();

                boolean valid = false;

                // Each receiving mode allows a fixed set of source types. For example, PURC or
                // CDPU allows PUO or PUC, and ITOD allows IBC or IBO. A mode that is not listed
                // leaves valid false, so it rejects every non-empty type.
                if (rcvMode.equals("ATGB")) {
                    valid = srcDocType.equals("ALO");
                } else if (rcvMode.equals("ATRT")) {
                    valid = srcDocType.equals("ARN");
                } else if (rcvMode.equals("MANF")) {
                    valid = srcDocType.equals("MFO");
                } else if (rcvMode.equals("MTAV")) {
                    valid = srcDocType.equals("MAV");
                } else if (rcvMode.equals("MTRT")) {
                    valid = srcDocType.equals("MRN");
                } else if (rcvMode.equals("PRES")) {
                    valid = srcDocType.equals("CPE");
                } else if (rcvMode.equals("SLRT") || rcvMode.equals("CMSR")) {
                    valid = srcDocType.equals("SRC");
                } else if (rcvMode.equals("PURC") || rcvMode.equals("CDPU")) {
                    valid = srcDocType.equals("PUO")
                            || srcDocType.equals("PUC");
                } else if (rcvMode.equals("ITOD")) {
                    valid = srcDocType.equals("IBC")
                            || srcDocType.equals("IBO");
                } else if (rcvMode.equals("ITRT")) {
                    valid = srcDocType.equals("IRC");
                } else if (rcvMode.equals("TRAN")) {
                    valid = srcDocType.equals("TFN");
                } else if (rcvMode.equals("OTHR") || rcvMode.equals("DISR")
                        || rcvMode.equals("DIPU")) {
                    valid = srcDocType.equals("SRO");
                }

                if (!valid) {
                    // This finds the description of the rejected code for the error message. If
                    // the code is not in docTypeDataSet, the message gets an empty description.
                    DataRow locateRow = new DataRow(
                            docTypeDataSet,
                            new String[] { "CODE" });

                    locateRow.setString("CODE",
                            srcDocType);

                    String description = "";

                    if (docTypeDataSet.locate(
                            locateRow, Locate.FIRST)) {
                        description = docTypeDataSet.getString("DESCRIPTION");
                    }

                    throw new Exception(
                            MessageFormat
                                    .format(DataModel
                                            .getDefault()
                                            .getSentence(
                                                    "MSG_OBJECT_IS_NOT_VALID"),
                                            DataModel
                                                    .getDefault()
                                                    .getCaption(
                                                            "STB.SRC_DOC_TYPE"),
                                            description));
                }
            }

            // This is reached both for an accepted type and for an empty one.
            dataSet.setAssignedNull("SRC_DOC_NUM");
        }
    }

    private class MasterDataSetSrcDocNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Opens the source document picker for SRC_DOC_NUM. It returns the picked number, or null
         * to keep the current value. Declining to clear the details, having no source type, or
         * cancelling the picker all return null.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            if (!confirmClearDetails(DataModel
                    .getDefault()
                    .getCaption(
                            "STB.SRC_DOC_NUM"))) {
                return null;
            }

            String srcDocType = dataSet
                    .getString("SRC_DOC_TYPE");

            String rcvMode = masterDataSet.getString("RCV_MODE");

            if (srcDocType.length() == 0) {
                JOptionPane
                        .showMessageDialog(
                                GoodsReceiptNoteFrame.this,
                                MessageFormat
                                        .format(DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_FIELD_IS_REQUIRED"),
                                                DataModel
                                                        .getDefault()
                                                        .getCaption(
                                                                "STB.SRC_DOC_TYPE")),
                                getTitle(),
                                JOptionPane.ERROR_MESSAGE);

                srcDocTypeCombo
                        .requestFocusInWindow();

                return null;
            }

            String srcDocRefName = "";

            // The filter tree is rebuilt from scratch on every call, so no conditions carry over
            // from an earlier pick. Everything below joins under one AND root.
            filterTree.clear();
            filterTree
                    .setRoot(new ConditionJointNode(
                            "AND"));

            ConditionLeafNode unitIdConditionLeaf = new ConditionLeafNode(
                    "UNIT_ID",
                    RecordFieldFormat.NUMBER, "=");

            unitIdConditionLeaf.setNumber(dataSet
                    .getBigDecimal("UNIT_ID"));

            filterTree
                    .addChildLast(
                            filterTree
                                    .getRoot(),
                            unitIdConditionLeaf);

            ConditionLeafNode cancelledConditionLeaf = new ConditionLeafNode(
                    "CANCELLED",
                    RecordFieldFormat.STRING, "=");

            cancelledConditionLeaf.setString("F");

            filterTree
                    .addChildLast(
                            filterTree
                                    .getRoot(),
                            cancelledConditionLeaf);

            // The consignment modes CDPU and CMSR need IS_CMS = T, and the plain modes PURC and
            // SLRT need IS_CMS = F. Other modes add no IS_CMS condition at all.
            boolean appendEarly = rcvMode
                    .equals("CDPU")
                    || rcvMode.equals("CMSR");

            boolean appendLate = rcvMode.equals("PURC")
                    || rcvMode.equals("SLRT");

            if (appendEarly || appendLate) {
                ConditionLeafNode isCmsConditionLeaf = new ConditionLeafNode(
                        "IS_CMS",
                        RecordFieldFormat.STRING, "=");

                if (appendEarly) {
                    isCmsConditionLeaf
                            .setString("T");
                } else if (appendLate) {
                    isCmsConditionLeaf
                            .setString("F");
                }

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                isCmsConditionLeaf);
            }

            // This OR node is always added. For source types that use the CK/DD pairs it holds two
            // AND branches. For the other types it stays empty and the conditions go straight onto
            // the root.
            ConditionJointNode outerJointNode = new ConditionJointNode(
                    "OR");

            filterTree
                    .addChildLast(
                            filterTree
                                    .getRoot(),
                            outerJointNode);

            // The PUC, PUO, CPE, MAV and MRN branches build the same tree, as does SRC with its
            // VDE_INVD flag. The tree is (PROGRESS = CK and the flag = F) or (PROGRESS = DD and
            // the flag = T). Only the flag column and the result field differ, so a change to one
            // branch usually belongs in all of them.
            if (srcDocType.equals("PUC")) {
                ConditionJointNode innerJointNode1 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode1);

                ConditionJointNode innerJointNode2 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode2);

                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                progressLeaf);

                ConditionLeafNode vdrInvdLeaf = new ConditionLeafNode(
                        "VDR_INVD",
                        RecordFieldFormat.STRING, "=");

                vdrInvdLeaf.setString("F");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                vdrInvdLeaf);

                progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                progressLeaf);

                vdrInvdLeaf = new ConditionLeafNode(
                        "VDR_INVD",
                        RecordFieldFormat.STRING, "=");

                vdrInvdLeaf.setString("T");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                vdrInvdLeaf);

                srcDocRefName = "PUC_NUM";
            } else if (srcDocType.equals("PUO")) {
                ConditionJointNode innerJointNode1 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode1);

                ConditionJointNode innerJointNode2 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode2);

                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                progressLeaf);

                ConditionLeafNode vdrInvdLeaf = new ConditionLeafNode(
                        "VDR_INVD",
                        RecordFieldFormat.STRING, "=");

                vdrInvdLeaf.setString("F");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                vdrInvdLeaf);

                progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                progressLeaf);

                vdrInvdLeaf = new ConditionLeafNode(
                        "VDR_INVD",
                        RecordFieldFormat.STRING, "=");

                vdrInvdLeaf.setString("T");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                vdrInvdLeaf);

                srcDocRefName = "PUO_NUM";
            } else if (srcDocType.equals("SRC")) {
                ConditionJointNode innerJointNode1 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode1);

                ConditionJointNode innerJointNode2 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode2);

                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                progressLeaf);

                ConditionLeafNode vdeInvdLeaf = new ConditionLeafNode(
                        "VDE_INVD",
                        RecordFieldFormat.STRING, "=");

                vdeInvdLeaf.setString("F");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                vdeInvdLeaf);

                progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                progressLeaf);

                vdeInvdLeaf = new ConditionLeafNode(
                        "VDE_INVD",
                        RecordFieldFormat.STRING, "=");

                vdeInvdLeaf.setString("T");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                vdeInvdLeaf);

                srcDocRefName = "SRC_NUM";
            } else if (srcDocType.equals("CPE")) {
                ConditionJointNode innerJointNode1 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode1);

                ConditionJointNode innerJointNode2 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode2);

                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                progressLeaf);

                ConditionLeafNode vdrInvdLeaf = new ConditionLeafNode(
                        "VDR_INVD",
                        RecordFieldFormat.STRING, "=");

                vdrInvdLeaf.setString("F");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                vdrInvdLeaf);

                progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                progressLeaf);

                vdrInvdLeaf = new ConditionLeafNode(
                        "VDR_INVD",
                        RecordFieldFormat.STRING, "=");

                vdrInvdLeaf.setString("T");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                vdrInvdLeaf);

                srcDocRefName = "CPE_NUM";
            } else if (srcDocType.equals("IBO")) {
                // IBO, IRC, TFN and ALO match only PROGRESS = DD, and ARN and MFO only PROGRESS =
                // CK, all placed straight on the root.
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                progressLeaf);

                srcDocRefName = "IBO_NUM";
            } else if (srcDocType.equals("IBC")) {
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                progressLeaf);

                ConditionLeafNode implByInsLeaf = new ConditionLeafNode(
                        "IMPL_BY_INS",
                        RecordFieldFormat.STRING, "=");

                implByInsLeaf.setString("F");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                implByInsLeaf);

                srcDocRefName = "IBC_NUM";
            } else if (srcDocType.equals("IRC")) {
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                progressLeaf);

                srcDocRefName = "IRC_NUM";
            } else if (srcDocType.equals("TFN")) {
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                progressLeaf);

                srcDocRefName = "TFN_NUM";
            } else if (srcDocType.equals("ALO")) {
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                progressLeaf);

                srcDocRefName = "ALO_NUM";
            } else if (srcDocType.equals("ARN")) {
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                progressLeaf);

                srcDocRefName = "ARN_NUM";
            } else if (srcDocType.equals("MAV")) {
                ConditionJointNode innerJointNode1 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode1);

                ConditionJointNode innerJointNode2 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode2);

                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                progressLeaf);

                ConditionLeafNode deliveryUnitInvdLeaf = new ConditionLeafNode(
                        "DELIV_UNIT_INVD",
                        RecordFieldFormat.STRING, "=");

                deliveryUnitInvdLeaf.setString("F");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                deliveryUnitInvdLeaf);

                progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                progressLeaf);

                deliveryUnitInvdLeaf = new ConditionLeafNode(
                        "DELIV_UNIT_INVD",
                        RecordFieldFormat.STRING, "=");

                deliveryUnitInvdLeaf.setString("T");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                deliveryUnitInvdLeaf);

                srcDocRefName = "MAV_NUM";
            } else if (srcDocType.equals("MRN")) {
                ConditionJointNode innerJointNode1 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode1);

                ConditionJointNode innerJointNode2 = new ConditionJointNode(
                        "AND");

                filterTree.addChildLast(
                        outerJointNode,
                        innerJointNode2);

                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                progressLeaf);

                ConditionLeafNode deliveryUnitInvdLeaf = new ConditionLeafNode(
                        "DELIV_UNIT_INVD",
                        RecordFieldFormat.STRING, "=");

                deliveryUnitInvdLeaf.setString("F");

                filterTree
                        .addChildLast(
                                innerJointNode1,
                                deliveryUnitInvdLeaf);

                progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("DD");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                progressLeaf);

                deliveryUnitInvdLeaf = new ConditionLeafNode(
                        "DELIV_UNIT_INVD",
                        RecordFieldFormat.STRING, "=");

                deliveryUnitInvdLeaf.setString("T");

                filterTree
                        .addChildLast(
                                innerJointNode2,
                                deliveryUnitInvdLeaf);

                srcDocRefName = "MRN_NUM";
            } else if (srcDocType.equals("MFO")) {
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                progressLeaf);

                srcDocRefName = "MFO_NUM";
            } else if (srcDocType.equals("SRO")) {
                // This progressLeaf gets its value but is never added to the tree. For SRO only
                // RCV_MODE, UNIT_ID and CANCELLED filter the list.
                ConditionLeafNode progressLeaf = new ConditionLeafNode(
                        "PROGRESS",
                        RecordFieldFormat.STRING, "=");

                progressLeaf.setString("CK");

                ConditionLeafNode rcvModeLeaf = new ConditionLeafNode(
                        "RCV_MODE",
                        RecordFieldFormat.STRING, "=");

                rcvModeLeaf.setString(dataSet
                        .getString("RCV_MODE"));

                filterTree
                        .addChildLast(
                                filterTree
                                        .getRoot(),
                                rcvModeLeaf);

                srcDocRefName = "SRO_NUM";
            }

            // The picker sees srcDocType and the filter tree. srcDocRefName names the field to
            // read from the first returned record. A type with no branch here leaves srcDocRefName
            // empty.
            RecordSet recordSet = DocHelper.select(
                    GoodsReceiptNoteFrame.this,
                    srcDocType, filterTree, false, true);

            if (recordSet != null) {
                // Only the first selected record is used, even if the picker returns more than
                // one.
                Variant srcDocNum = new Variant(
                        16);

                srcDocNum
                        .setString(recordSet.getRecord(
                                0).getField(
                                srcDocRefName)
                                .getString());

                return srcDocNum;
            }

            return null;
        }
    }

    private class MasterDataSetStUnitCodeColumnCustomEditListener
            implements
                ColumnCustomEditListener {
        /**
         * Opens the unit picker limited to units under DELIV_UNIT_ID with type PT. A picked row is
         * kept in selectedUnitRecord, so validate can skip the server lookup for the same code.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog
                    .select(GoodsReceiptNoteFrame.this,
                            dataSet.getBigDecimal("DELIV_UNIT_ID"),
                            "PT", null,
                            false, true)) != null) {
                selectedUnitRecord = recordSet.getRecord(0);

                Variant unitCode = new Variant(
                        16);

                unitCode.setString(selectedUnitRecord.getField(
                        "UNIT_CODE").getString());

                return unitCode;
            }

            return null;
        }
    }

    private class MasterDataSetStUnitCodeColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * An empty code clears the unit and every warehouse column. Any other code fills
         * ST_UNIT_ID and ST_UNIT_NAME and still clears the warehouse, since a warehouse chosen
         * under the old unit may not belong to the new one.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(1);

                dataSet.setAssignedNull("ST_UNIT_ID");

                dataSet.setAssignedNull("ST_UNIT_NAME");

                dataSet.setAssignedNull("ST_WAREH_ID");

                dataSet.setAssignedNull("ST_WAREH_NUM");

                dataSet.setAssignedNull("ST_WAREH_NAME");
            } else {
                // A code that was typed, or that differs from the picked row, is looked up through
                // SysUnitHelper under the same owner and type as the picker.
                if (selectedUnitRecord == null
                        || !selectedUnitRecord.getField(
                                "UNIT_CODE").getString().equals(
                                value.getString())) {
                    VariantHolder<RecordSet> unitRecordSetHolder = new VariantHolder<RecordSet>();

                    unitRecordSetHolder.value = new TransientRecordSet();

                    VariantHolder<String> errorHolder = new VariantHolder<String>();

                    try {
                        if (!SysUnitHelper
                                .get(dataSet
                                        .getBigDecimal("DELIV_UNIT_ID"),
                                        value.toString(),
                                        "PT",
                                        true,
                                        GoodsReceiptNoteFrame.this,
                                        unitRecordSetHolder,
                                        errorHolder)) {
                            throw new Exception(
                                    errorHolder.value);
                        }

                        // The stored code is replaced with the code the lookup returns, so
                        // ST_UNIT_CODE always matches the row that fills ST_UNIT_ID.
                        selectedUnitRecord = unitRecordSetHolder.value
                                .getRecord(0);

                        value
                                .setString(selectedUnitRecord.getField(
                                        "UNIT_CODE")
                                        .getString());
                    } catch (Exception e) {
                        // A failed lookup comes back as a DataAwareException, so the column edit
                        // is rejected with the lookup's message.
                        throw new DataAwareException(
                                1004,
                                e.getMessage(), column,
                                srcDocRefField);
                    }
                }

                dataSet.setBigDecimal("ST_UNIT_ID",
                        selectedUnitRecord.getField("UNIT_ID")
                                .getNumber());

                dataSet.setString("ST_UNIT_NAME",
                        selectedUnitRecord.getField("UNIT_NAME")
                                .getString());

                dataSet.setAssignedNull("ST_WAREH_ID");

                dataSet.setAssignedNull("ST_WAREH_NUM");

                dataSet.setAssignedNull("ST_WAREH_NAME");

                // This is cleared so the next validate cannot reuse a row from an older pick.
                selectedUnitRecord = null;
            }

            showRowStatus();
        }
    }

    private Record locChangeRecord = null;

    /**
     * Holds the system owner unit record of the source document's logical warehouse. It is set
     * only when the warehouse cluster lookup succeeds.
     */
    private Record lgcWarehRecord = null;

    private Record locRecord = null;

    private Record delivUnitRecord = null;

    private Record delivWarehRecord = null;

    private Record productRecord = null;

    private String textValue;

    private Record bxiRecord = null;

    private String text;
    
    private String priceEditColumn = null;
    // The column whose amounts updateAmounts is writing, against re-entry (null when idle).
    private String changedColumn = null;

    private String currentStatus = null;

    /**
     * Detail rows of the last accepted source document, taken from slot 1 of the fetched record
     * sets. It is null when the number is cleared.
     */
    private RecordSet detailRecordSet = null;
    
    /**
     * Slot 3 of a PUC or PUO fetch. No other source type assigns it, so after a switch it can
     * still hold the value from an earlier fetch.
     */
    private RecordSet appCostRecords = null;
    
    /**
     * Header record of the last fetched source document. It is replaced on every fetch, including
     * fetches that later fail validation.
     */
    private Record pendingRecord = null;
    
    /**
     * Taken from SPL_ENABLED only for PUC, PUO, SRC, IBC, IBO and IRC. Other source types leave
     * the previous value in place.
     */
    private boolean splEnabled = false;

    private boolean delivSite = false;
    
    /**
     * Created with the frame, so this value is never null at start, unlike marketPrice.
     */
    private PriceValue priceValue
        = new PriceValue();
    
    private PriceValue marketPrice = null;
    
    private BigDecimal defaultTaxRate = null;
    
    private String dataCollectorId = null;
    
    private String currentPoNo = null;
    
    private String bxiCollectorFormat = null;
    
    private String boxCollectorFormat = null;
    
    private String boxCodeMatchingRule = null;
    
    private Pattern boxCodePattern = null;
    
    private boolean allowNegativeBox = false;
    

    private String retailPriceUnit;

    private String productStockLimit;

    private String bxiStockLimit;

    private class StartAcceptAction extends AbstractAction {

        StartAcceptAction() {
            super(MessageFormat.format(
                    DataModel.getDefault().getCaption("START_ACTION"),
                    DataModel.getDefault().getCaption("TAKE_OVER")),
                    null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            int[] sRows = listTable.getSelectedRows();
            final long bRow = masterDataSet.getInternalRow();
            // A row-id array is built only when more than one row is selected. A null value means
            // the action works on the current master row alone, and every later branch tests for
            // that.
            final long[] rowIds = (sRows.length>1)? new long[sRows.length]: null;
            final HashMap params = new HashMap();

            boolean canGenerateRcr = true;
            boolean canGenerateBox = true;
            boolean alreadyGenerateBox = true;
            boolean alreadyGenerateRcr = false;
			
            // 判断是否已经转收验单
            if(rowIds!=null) {
                // Data set events are switched off and masterLoading is raised while the cursor
                // walks the selection, so moving between rows does not fire the frame's row-change
                // handling. The finally block puts the cursor back on the row that was current and
                // restores both settings, even if a read fails.
                masterDataSet.enableDataSetEvents(false);
                boolean oldMasterLoading = masterLoading;
                masterLoading = true;
                try {
                    for(int i=0; i<rowIds.length; ++i) {
                        // The view-row index is turned into an internal row id here. Later steps
                        // revisit each row through goToInternalRow with that id.
                        masterDataSet.goToRow(sRows[i]);
                        rowIds[i] = masterDataSet.getInternalRow();
						
                        // The flags are combined across the selection. canGenerateRcr,
                        // canGenerateBox and alreadyGenerateBox stay true only if every row has
                        // the flag set. alreadyGenerateRcr becomes true if any row has BOX_SCHD.
                        // For example, with ACPT_REQD values T, T, F the result is false.
                        if (canGenerateRcr) {
                            canGenerateRcr = BoolStr.getBoolean(masterDataSet
                                    .getString("ACPT_REQD"));
                        }
                        if (canGenerateBox) {
                            canGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
                        }
                        if (alreadyGenerateBox) {
                            alreadyGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
                        }
                        if (!alreadyGenerateRcr) {
                            alreadyGenerateRcr = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
                        }
                        // Once each flag has reached the value that no further row can change, the
                        // remaining rows are not read.
                        if(!canGenerateRcr&&!canGenerateBox&&!alreadyGenerateBox&&alreadyGenerateRcr) {
                            break;
                        }
                    }
                }finally {
                    masterDataSet.goToInternalRow(bRow);
                    masterLoading = oldMasterLoading;
                    masterDataSet.enableDataSetEvents(true);
                }
            } 
            else {
                canGenerateRcr = BoolStr.getBoolean(masterDataSet
                        .getString("ACPT_REQD"));
                canGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
                alreadyGenerateBox = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
                alreadyGenerateRcr = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
            }
			
            boolean doOrNot = true;

            // When no receiving check note can be made and a box code is not possible, the dialog
            // is skipped. The take-over still runs, with both generate options set to "F".
            if (!canGenerateRcr
                    && (!alreadyGenerateBox || alreadyGenerateRcr || !canGenerateBox)) {
                doOrNot = true;
                params.put("GENERATE_BOX", "F"); //不生成箱码
                params.put("GENERATE_RCR", "F"); //不生成收货单
            } else {
                HashMap inParams = new HashMap();

                // 是否允许生成箱码
                inParams
                        .put(
                                "CAN_GENERATE_BOX",
                                BoolStr.getString(canGenerateBox && alreadyGenerateBox && !alreadyGenerateRcr));
                // 是否允许生成收货单
                inParams.put("CAN_GENERATE_RCR", BoolStr.getString(canGenerateRcr));
                // The dialog fills params with the user's choices. A false return cancels the
                // whole action.
                doOrNot = StartTakeOverDialog.show(
                        GoodsReceiptNoteFrame.this, inParams, params);
            }

            if (doOrNot) {
                //最后准备好了才调用
                worker.setWorker(new WireWorker.Worker() {
                    @Override
                    public Object work() throws Throwable {
                        VariantHolder error = new VariantHolder();
                        VariantHolder outParams = new VariantHolder();

                        GoodsReceiptNote grn = new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(GoodsReceiptNote.class);
						
                        if(rowIds!=null) {
                            boolean oldMasterLoading = masterLoading;
                            masterLoading = true;
                            masterDataSet.enableDataSetEvents(false);
                            // There is one result per selected row, kept in the same order as
                            // rowIds. The hook relies on that order when it indexes result.
                            Object[] rv = new Object[rowIds.length];
                            try {
                                for (int i = 0; i < rowIds.length; ++i) {
                                    masterDataSet.goToInternalRow(rowIds[i]);
                                    // Each call gets a new five-slot array with only slot 0 filled
                                    // in beforehand, so no row's output is mixed into another's.
                                    outParams.value = new TransientRecordSet[5];
                                    ((RecordSet[]) outParams.value)[0] = new TransientRecordSet();
									
                                    if (!grn.startTakeOver(buildKey(), params,
                                            outParams, error)) {
                                        // The first row the server refuses ends the loop, and its
                                        // error text becomes the exception message.
                                        throw new RemoteException((String) error.value);
                                    }
                                    rv[i] = outParams.value;
                                }
                            }finally {
                                masterDataSet.goToInternalRow(bRow);
                                masterLoading = oldMasterLoading;
								
                                masterDataSet.enableDataSetEvents(true);
                            }
                            // For a multi-row selection the result is an Object[] of RecordSet[].
                            // For a single row it is the RecordSet[] itself, and the hook casts it
                            // to match.
                            return rv;
                        }
                        outParams.value = new TransientRecordSet[5];
                        ((RecordSet[]) outParams.value)[0] = new TransientRecordSet();

                        if (!grn.startTakeOver(buildKey(), params,
                                outParams, error)) {
                            throw new RemoteException((String) error.value);
                        }
                        return outParams.value;
                    }
                });
                worker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        // The hook removes itself first, so a later run of the shared worker does
                        // not reuse it.
                        worker.setHook(null);
                        if(rowIds!=null) {
                            boolean oldMasterLoading = masterLoading;
                            masterLoading = true;
                            masterDataSet.enableDataSetEvents(false);
                            try {
                                for(int i=0; i<rowIds.length; ++i) {
                                    masterDataSet.goToInternalRow(rowIds[i]);
									
                                    ConditionTree condition = new ConditionTree();
                                    // The option may be missing from params. In that case it
                                    // counts as false.
                                    if(params.get("RCR_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("RCR_OPEN_AFT_GEN").toString()))
                                    {
                                        condition.setRoot(new ConditionJointNode("AND"));
                                        ConditionLeafNode l0 = new ConditionLeafNode(
                                                "UNIT_ID", RecordFieldFormat.NUMBER,
                                                "=");
                                        l0.setNumber(masterDataSet
                                                .getBigDecimal("UNIT_ID"));
                                        condition.addChildLast(condition.getRoot(), l0);
						
                                        ConditionLeafNode l1 = new ConditionLeafNode(
                                                "GRN_NUM", RecordFieldFormat.STRING,
                                                "=");
                                        l1.setString(masterDataSet
                                                .getString("STB_NUM"));
                                        condition.addChildLast(condition.getRoot(), l1);
						
                                        DocHelper.show(GoodsReceiptNoteFrame.this,
                                                "RCR", condition);
                                    }
                                    if(params.get("BOX_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("BOX_OPEN_AFT_GEN").toString()))
                                    {
                                        // The same tree is reused for the box query, so the
                                        // receiving check note conditions are cleared first.
                                        condition.clear();
                                        condition.setRoot(new ConditionJointNode("AND"));
                                        ConditionLeafNode l1 = new ConditionLeafNode(
                                                "REL_DOC_TYPE", RecordFieldFormat.STRING,
                                                "=");
                                        l1.setString("GDN");
                                        condition.addChildLast(condition.getRoot(), l1);
                                        l1 = new ConditionLeafNode(
                                                "REL_DOC_UNIT_ID", RecordFieldFormat.NUMBER,
                                                "=");
                                        l1.setNumber(masterDataSet
                                                .getBigDecimal("UNIT_ID"));
                                        condition.addChildLast(condition.getRoot(), l1);
                                        l1 = new ConditionLeafNode(
                                                "REL_DOC_NUM", RecordFieldFormat.STRING,
                                                "=");
                                        l1.setString(masterDataSet
                                                .getString("STB_NUM"));
                                        condition.addChildLast(condition.getRoot(), l1);
										
                                        DocHelper.show(GoodsReceiptNoteFrame.this,
                                                "BXN", condition);
                                    }
	
                                    // The result at index i belongs to rowIds[i], because both
                                    // come from the same loop order.
                                    loadEntity((RecordSet[]) ((Object[]) result)[i]);
                                }
                            }finally {
                                masterDataSet.goToInternalRow(bRow);
                                masterLoading = oldMasterLoading;
                                masterDataSet.enableDataSetEvents(true);
                            }
                        }
                        else {
                            ConditionTree condition = new ConditionTree();
                            if(params.get("RCR_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("RCR_OPEN_AFT_GEN").toString()))
                            {
                                condition.setRoot(new ConditionJointNode("AND"));
                                ConditionLeafNode l0 = new ConditionLeafNode(
                                        "UNIT_ID", RecordFieldFormat.NUMBER,
                                        "=");
                                l0.setNumber(masterDataSet
                                        .getBigDecimal("UNIT_ID"));
                                condition.addChildLast(condition.getRoot(), l0);
				
                                ConditionLeafNode l1 = new ConditionLeafNode(
                                        "GRN_NUM", RecordFieldFormat.STRING,
                                        "=");
                                l1.setString(masterDataSet
                                        .getString("STB_NUM"));
                                condition.addChildLast(condition.getRoot(), l1);
				
                                DocHelper.show(GoodsReceiptNoteFrame.this,
                                        "RCR", condition);
                            }
                            if(params.get("BOX_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("BOX_OPEN_AFT_GEN").toString()))
                            {
                                condition.clear();
                                condition.setRoot(new ConditionJointNode("AND"));
                                ConditionLeafNode l1 = new ConditionLeafNode(
                                        "REL_DOC_TYPE", RecordFieldFormat.STRING,
                                        "=");
                                l1.setString("GDN");
                                condition.addChildLast(condition.getRoot(), l1);
                                l1 = new ConditionLeafNode(
                                        "REL_DOC_UNIT_ID", RecordFieldFormat.NUMBER,
                                        "=");
                                l1.setNumber(masterDataSet
                                        .getBigDecimal("UNIT_ID"));
                                condition.addChildLast(condition.getRoot(), l1);
                                l1 = new ConditionLeafNode(
                                        "REL_DOC_NUM", RecordFieldFormat.STRING,
                                        "=");
                                l1.setString(masterDataSet
                                        .getString("STB_NUM"));
                                condition.addChildLast(condition.getRoot(), l1);
								
                                DocHelper.show(GoodsReceiptNoteFrame.this,
                                        "BXN", condition);
                            }
                            loadEntity((RecordSet[]) result);
                        }
                        // The status is refreshed once, after all rows are loaded and the cursor
                        // is back on the original row.
                        showStatus();
                    }
                });
                worker.start();
            }
        }

    }

    private class StartStoreAction extends AbstractAction {
        StartStoreAction() {
            super(MessageFormat.format(
                    DataModel.getDefault().getCaption("START_ACTION"),
                    DataModel.getDefault().getCaption("STORE")),
                    null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            int[] sRows = listTable.getSelectedRows();
            final long bRow = masterDataSet.getInternalRow();
            // The rules here are the same as in the take-over action. A null value means a single
            // current row.
            final long[] rowIds = (sRows.length>1)? new long[sRows.length]: null;
            final HashMap params = new HashMap();

            boolean doOrNot = true;
            //判断能否上架
            if(rowIds!=null) {
                masterDataSet.enableDataSetEvents(false);
                boolean oldMasterLoading = masterLoading;
                masterLoading = true;
                BigDecimal wareh = null;
                try {
                    for(int i=0; i<rowIds.length; ++i) {
                        masterDataSet.goToRow(sRows[i]);
                        rowIds[i] = masterDataSet.getInternalRow();
						
                        // Put-away goes ahead for a multi-row selection only if every row has
                        // PA_REQD set and all rows share one WAREH_ID. Any mismatch turns doOrNot
                        // off for good.
                        doOrNot = doOrNot &&BoolStr.getBoolean(masterDataSet.getString("PA_REQD"));
                        // The first row has no earlier warehouse to compare against, so only later
                        // rows can cause a mismatch.
                        if(wareh!=null&&wareh.compareTo(masterDataSet.getBigDecimal("WAREH_ID"))!=0) {
                            doOrNot = false;
                        }
                        wareh = masterDataSet.getBigDecimal("WAREH_ID");
                    }
                }finally {
                    masterDataSet.goToInternalRow(bRow);
                    masterLoading = oldMasterLoading;
                    masterDataSet.enableDataSetEvents(true);
                }
            } 
            else {
                doOrNot = BoolStr.getBoolean(masterDataSet.getString("PA_REQD"));
            }
            if (doOrNot) {
                HashMap inParams = new HashMap();
                // The dialog reads LOC_ADOPTED and WAREH_ID from the current row. For a multi-row
                // selection all rows have already been checked to share that warehouse.
                inParams.put("LOC_ADOPTED", masterDataSet
                        .getString("LOC_ADOPTED"));
                inParams.put("WAREH_ID", masterDataSet
                        .getBigDecimal("WAREH_ID"));

                // A false return from the dialog cancels the put-away.
                doOrNot = StartPutAwayDialog.show(GoodsReceiptNoteFrame.this,
                        inParams, params);
            }

            if (doOrNot) {
                worker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        VariantHolder error = new VariantHolder();
                        VariantHolder outParams = new VariantHolder();

                        GoodsReceiptNote grn = new RMIProxy(
                                Consumer.getDefaultConsumer().getSession())
                                .newStub(GoodsReceiptNote.class);
						
                        if(rowIds!=null) {
                            boolean oldMasterLoading = masterLoading;
                            masterLoading = true;
                            masterDataSet.enableDataSetEvents(false);
                            // One result per row is kept, in rowIds order. A failure on any row
                            // stops the rest.
                            Object[] rv = new Object[rowIds.length];
                            try {
                                for(int i=0; i<rowIds.length; ++i) {
                                    masterDataSet.goToInternalRow(rowIds[i]);
                                    outParams.value = new TransientRecordSet[5];
                                    ((RecordSet[]) outParams.value)[0] = new TransientRecordSet();
									
                                    if (!grn.startStore(buildKey(), params,
                                            outParams, error)) {
                                        throw new RemoteException((String) error.value);
                                    }
                                    rv[i] = outParams.value;
                                }
                            }finally {
                                masterDataSet.goToInternalRow(bRow);
                                masterLoading = oldMasterLoading;
                                masterDataSet.enableDataSetEvents(true);
                            }
                            return rv;
                        }

                        outParams.value = new TransientRecordSet[5];
                        ((RecordSet[]) outParams.value)[0] = new TransientRecordSet();

                        if (!grn.startStore(buildKey(), params, outParams,
                                error)) {
                            throw new RemoteException((String) error.value);
                        }
                        return outParams.value;
                    }
                });
                worker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        worker.setHook(null);
                        if(rowIds!=null) {
                            boolean oldMasterLoading = masterLoading;
                            masterLoading = true;
                            masterDataSet.enableDataSetEvents(false);
                            try {
                                for(int i=0; i<rowIds.length; ++i) {
                                    masterDataSet.goToInternalRow(rowIds[i]);
									
                                    ConditionTree condition = new ConditionTree();
                                    // The root node is set before the option is checked, so the
                                    // tree always has a root even when no query is shown.
                                    condition.setRoot(new ConditionJointNode("AND"));

                                    if(params.get("PAN_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("PAN_OPEN_AFT_GEN").toString()))
                                    {
                                        ConditionLeafNode l0 = new ConditionLeafNode(
                                                "UNIT_ID", RecordFieldFormat.NUMBER,
                                                "=");
                                        l0.setNumber(masterDataSet
                                                .getBigDecimal("UNIT_ID"));
                                        condition.addChildLast(condition.getRoot(), l0);

                                        ConditionLeafNode l1 = new ConditionLeafNode(
                                                "GRN_NUM", RecordFieldFormat.STRING,
                                                "=");
                                        l1.setString(masterDataSet
                                                .getString("STB_NUM"));
                                        condition.addChildLast(condition.getRoot(), l1);

                                        DocHelper.show(GoodsReceiptNoteFrame.this,
                                                "PAN", condition);
                                    }
	
                                    // The result at index i is loaded into the row rowIds[i] that
                                    // produced it.
                                    loadEntity((RecordSet[]) ((Object[]) result)[i]);
                                }
                            }finally {
                                masterDataSet.goToInternalRow(bRow);
                                masterLoading = oldMasterLoading;
                                masterDataSet.enableDataSetEvents(true);
                            }
                        }
                        else {
                            if(params.get("PAN_OPEN_AFT_GEN")!=null&&BoolStr.getBoolean(params.get("PAN_OPEN_AFT_GEN").toString()))
                            {
                                ConditionTree condition = new ConditionTree();
                                condition.setRoot(new ConditionJointNode("AND"));
                                ConditionLeafNode l0 = new ConditionLeafNode(
                                        "UNIT_ID", RecordFieldFormat.NUMBER,
                                        "=");
                                l0.setNumber(masterDataSet
                                        .getBigDecimal("UNIT_ID"));
                                condition.addChildLast(condition.getRoot(), l0);
				
                                ConditionLeafNode l1 = new ConditionLeafNode(
                                        "GRN_NUM", RecordFieldFormat.STRING,
                                        "=");
                                l1.setString(masterDataSet
                                        .getString("STB_NUM"));
                                condition.addChildLast(condition.getRoot(), l1);
				
                                DocHelper.show(GoodsReceiptNoteFrame.this,
                                        "PAN", condition);
                            }
                            // For a single row, result is the RecordSet[] itself.
                            loadEntity((RecordSet[]) result);
                        }
                        showStatus();
                    }
                });
                worker.start();
            }
        }
    }

    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet set, ReadWriteRow row) {
            // Key validation is delegated to the box header dataset's listener, so both datasets
            // apply the same key rules.
            boxHeaderDataSet.getKeysValidateListener().validate(set, row);
        }
    }

    private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet set, Column column, Variant value) {
            updatePrices(column);
        }
    }

    private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet set, Column column, Variant value) {
            updateAmounts(column);
        }
    }

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet set, Column column, Variant value) {
            updateAmounts(column);
        }

        public void validate(DataSet set, Column column, Variant value) {
            // Quantities are rounded half-up to the row's QTY_DIGIT scale. With QTY_DIGIT 0, 2.5
            // becomes 3.
            if (!value.isNull())
                value.setBigDecimal(
                        value.getBigDecimal().setScale(set.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value) throws Exception {
            // Product code validation reuses the detail dataset's PROD_CODE listener.
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(set, column, value);
        }
    }

    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value) {
            // When suppressValidation is set, all cross-column updates are skipped, so the frame
            // can set columns programmatically without triggering them.
            if (suppressValidation) {
                return;
            }

            String columnName = column.getColumnName();

            // A new assortment number replaces the line's quantities with those from its eigen
            // string. An empty number only clears SAT_ID.
            if (columnName.equals("SAT_NUM")) {
                set.setAssignedNull("SAT_ID");

                if (value.getString().length() == 0) {
                    return;
                }

                if (!set.isNull("BLK_SPEC_ID")) {
                    set.setAssignedNull("BLK_SPEC_NUM");
                }

                Record satRecord =
                        SatHelper.getBySatNumber(set.getString("SPEC_GRP_ID"), value.getString());
                String eigenString = satRecord.getField("EGN_STR").getString();
                SpecHelper.fillInEigenString(eigenString, set, "QTY", true);
                set.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                set.setString("EGN_STR", eigenString);
            } else if (columnName.equals("BLK_SPEC_NUM")) {
                // An empty bulk spec clears BLK_SPEC_ID. SAT_ID is cleared only when it holds the
                // UNKNOWN_ID marker that a bulk spec sets, so a real assortment stays.
                if ((value.isNull()) || (value.getString().length() <= 0)) {
                    set.setAssignedNull("BLK_SPEC_ID");

                    if (!set.isNull("SAT_ID") && set.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                        set.setAssignedNull("SAT_ID");
                    }
                } else {
                    // cachedProductRecord lets a lookup already done elsewhere skip the server
                    // call. It is used once and cleared, so later edits fetch again.
                    if (cachedProductRecord == null) {
                        VariantHolder extraHolder = new VariantHolder();
                        extraHolder.value = new TransientRecordSet();
                        VariantHolder errorHolder = new VariantHolder();
                        try {
                            if (!ProductHelper.getByNumber(new Object[] {set.getString("PROD_CLS_CODE"),
                                    set.getString("COLOR_CODE"), "#" + value.getString(),
                                    set.getString("EDITION")}, false, null, extraHolder, errorHolder)) {
                                throw new Exception((String) errorHolder.value);
                            }

                            cachedProductRecord = ((RecordSet) extraHolder.value).getRecord(0);
                        } catch (Exception e) {
                            throw new DataSetException(e.getMessage());
                        }
                    }

                    BigDecimal specId = cachedProductRecord.getField("SPEC_ID").getNumber();
                    cachedProductRecord = null;

                    set.setAssignedNull("SAT_NUM");
                    set.setAssignedNull("BLK_SPEC_ID");

                    // A bulk spec is stored as a single-entry eigen string of the form specId=1.
                    // SAT_ID is set to UNKNOWN_ID to mark the line as bulk instead of assortment.
                    String eigenString = specId + "=1";
                    SpecHelper.fillInEigenString(eigenString, set, "QTY", true);
                    set.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                    set.setString("EGN_STR", eigenString);
                    set.setBigDecimal("BLK_SPEC_ID", specId);
                }
            } else if (columnName.startsWith("QTY$")) {
                // Changing any per-spec QTY$ value so it no longer matches the assortment breaks
                // the assortment. The line's SAT and bulk spec numbers are then cleared.
                if ((!set.isNull("SAT_ID")) && ((!value.isNull() && !set.isNull(column.getColumnName()) && value.getBigDecimal().compareTo(set
                        .getBigDecimal(column.getColumnName())) != 0) || (value.isNull() != set
                                .isNull(column.getColumnName())))) {
                    set.setAssignedNull("SAT_ID");
                    set.setAssignedNull("SAT_NUM");

                    if (!set.isNull("BLK_SPEC_ID"))
                        set.setAssignedNull("BLK_SPEC_NUM");
                }
            } else if ((columnName.equals("BOX")) && (!value.isNull()) && (!allowNegativeBox)) {
                // Negative BOX values are rejected unless allowNegativeBox is set. Null is
                // accepted.
                if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("STB_BXI.BOX"), 0));
                }
            }
        }
    }

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int rowNo, ReadWriteRow row) {
            // A color lookup failure is ignored and leaves COLOR_CODE as loaded.
            try {
                row.setString("COLOR_CODE", ColorHelper.getByColorId(row
                        .getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
            } catch (Exception e) {
            }

            String eigenString = row.getString("EGN_STR");
            SpecHelper.fillInEigenString(eigenString, row, "QTY", true);

            // On load, a SAT_ID of UNKNOWN_ID marks a bulk-spec line. Its spec id is the part of
            // EGN_STR before '='. For example, "15=1" gives spec 15.
            if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);
                row.setBigDecimal("BLK_SPEC_ID", specId);
                row.setString("BLK_SPEC_NUM",
                        SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
            } else {
                row.setAssignedNull("BLK_SPEC_ID");
                row.setAssignedNull("BLK_SPEC_NUM");
            }

            // bxiDataSet is reset with dataset events off, so clearing it does not fire listeners
            // mid-load or mid-store.
            bxiDataSet.enableDataSetEvents(false);

            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
            bxiDataSet.enableDataSetEvents(false);

            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
        }
    }

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                boxDataSet2.insertRow(false);
            } catch (DataSetException ex) {
                // A registered dataset exception listener reports the failure against the table.
                // Without one, the exception propagates.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                    .dispatch(new ExceptionEvent(boxDataSet2, bxiTable, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] rows = bxiTable.getSelectedRows();
                long[] internals = new long[rows.length];

                // Selected view rows are converted to internal row ids before any delete, because
                // deleting shifts the view row numbers of the remaining selection.
                for (int i = 0; i < rows.length; i++) {
                    boxDataSet2.goToRow(rows[i]);
                    internals[i] = boxDataSet2.getInternalRow();
                }

                long[] internalRows = internals;
                int count = internalRows.length;

                for (int k = 0; k < count; k++) {
                    long internal = internalRows[k];
                    boxDataSet2.goToInternalRow(internal);
                    boxDataSet2.deleteRow();
                }
            } else {
                boxDataSet2.deleteRow();
            }
        }
    }

    private class BxiImportFromDcAction extends AbstractAction {
        BxiImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/import.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            // A pending edit is posted first so the import's locate and insert calls start from a
            // committed row.
            if (boxDataSet2.isEditing()) {
                boxDataSet2.post();
            }

            final ObjectHolder progressState = new ObjectHolder();
            progressState.object = Integer.valueOf(0);
            final ProcessingDialog progressDialog = new ProcessingDialog();

            Thread dataLoadingThread = new Thread(new Runnable() {
                public void run() {
                    String errorText = null;

                    try {
                        String fileName =
                                DataCollectorFactory.getDevice(GoodsReceiptNoteFrame.this.dataCollectorId).uploadFile();
                        InputStream formatStream =
                                ResourceLocater.loadStream(bxiCollectorFormat + ".format");
                        FormattedData upData = new FormattedData(formatStream);
                        formatStream.close();
                        FileInputStream fis = new FileInputStream(fileName);
                        upData.load(fis);
                        fis.close();
                        RecordSet boxBxiRecordSet = upData.getData();

                        VariantHolder errorHolder = new VariantHolder();
                        VariantHolder boxRecordSetHolder = new VariantHolder();
                        boxRecordSetHolder.value =
                                new RecordSet[] { new TransientRecordSet(), null, null };
                        VariantHolder productRecordSetHolder = new VariantHolder();
                        productRecordSetHolder.value = new RecordSet[] { new TransientRecordSet(), null };
                        Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
                        VariantHolder extraHolder = new VariantHolder();
                        extraHolder.value = new TransientRecordSet[] { null, null,
                                new TransientRecordSet() };

                        DataRow boxRow = new DataRow(boxDataSet2, new String[] { "PROD_CLS_CODE",
                                "COLOR_ID", "EDITION", "EGN_STR" });

                        final int[] postedCount = new int[1];
                        // Each file record is applied only while progressState is 0; the progress
                        // dialog changes it when the user answers a failure prompt, which also
                        // stops the loop.
                        for (int i = 0; (i < boxBxiRecordSet.recordCount())
                                && (((Integer) progressState.object).intValue() == 0); i++) {
                            final ObjectHolder rowAcceptedHolder = new ObjectHolder();
                            rowAcceptedHolder.object = Boolean.valueOf(true);
                            final Record boxBxiRecord = boxBxiRecordSet.getRecord(i);
                            // All dataset edits run on the event thread through invokeAndWait, so
                            // this loader thread never touches boxDataSet2 directly and each
                            // record is finished before the next is read.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String prodClsCode = boxBxiRecord.getField("PROD_CLS_CODE").getString();
                                        BigDecimal boxQty = boxBxiRecord.getField("BOX").getNumber();

                                        RecordSet bxiRecordSet = null;
                                        boolean boxConverted = false;
                                        // A code matching boxCodePattern that Box.get also
                                        // resolves is treated as a box: its content lines are
                                        // expanded and each line's BOX is multiplied by the
                                        // scanned quantity. Any other code is looked up as a
                                        // product item.
                                        if ((boxCodePattern.matcher(prodClsCode).matches()) && (box.get(prodClsCode,
                                                extraHolder, errorHolder))) {
                                            bxiRecordSet = ((RecordSet[]) extraHolder.value)[2];
                                            boxConverted = true;
                                        } else {
                                            if (!ProductBxiHelper.get(prodClsCode, productRecordSetHolder,
                                                    errorHolder)) {
                                                throw new Exception((String) errorHolder.value);
                                            }
                                            bxiRecordSet = ((RecordSet[]) productRecordSetHolder.value)[0];
                                        }

                                        for (int j = postedCount[0]; j < bxiRecordSet.recordCount(); j++) {
                                            Record record = bxiRecordSet.getRecord(j);
                                            prodClsCode = record.getField("PROD_CLS_CODE").getString();
                                            BigDecimal colorId = record.getField("COLOR_ID").getNumber();
                                            String edition = record.getField("EDITION").getString();
                                            String egnStr = record.getField("EGN_STR").getString();
                                            String satNum = record.getField("SAT_NUM").getString();

                                            boxRow.setString("PROD_CLS_CODE", prodClsCode);
                                            boxRow.setBigDecimal("COLOR_ID", colorId);
                                            boxRow.setString("EDITION", edition);
                                            boxRow.setString("EGN_STR", egnStr);

                                            // An existing line with the same class code, color,
                                            // edition and eigen string is incremented instead of
                                            // duplicated. For example, content BOX 3 scanned with
                                            // quantity 2 adds 6 to the current BOX.
                                            if (boxDataSet2.locate(boxRow, Locate.FIRST)) {
                                                boxDataSet2.editRow();
                                                boxDataSet2.setBigDecimal("BOX", boxDataSet2.
                                                        getBigDecimal("BOX")
                                                        .add(boxConverted ? record.getField("BOX").
                                                                getNumber().multiply(boxQty)
                                                                : boxQty));
                                            } else {
                                                boxDataSet2.insertRow(false);
                                                boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
                                                boxDataSet2.setBigDecimal("COLOR_ID", colorId);
                                                boxDataSet2.setString("EDITION", edition);
                                                boxDataSet2.setString("EGN_STR", egnStr);
                                                boxDataSet2.setString("SAT_NUM", satNum);
                                                boxDataSet2.setBigDecimal("BOX", boxConverted ? record
                                                        .getField("BOX").getNumber().multiply(boxQty)
                                                        : boxQty);
                                                applyPricing(boxDataSet2, true, prodClsCode);
                                            }

                                            boxDataSet2.post();
                                            postedCount[0]++;
                                        }
                                    } catch (Exception e) {
                                        // A failing record cancels the pending edit or insert, so
                                        // a half-filled row is not posted. The message goes to the
                                        // progress dialog and this thread then waits for the
                                        // user's choice.
                                        boxDataSet2.cancel();
                                        progressDialog.request(e.getMessage());
                                        rowAcceptedHolder.object = Boolean.valueOf(false);
                                    }
                                }
                            });
                            if (((Boolean) rowAcceptedHolder.object).booleanValue()) {
                                postedCount[0] = 0;
                                continue;
                            }
                            // The loader blocks until the dialog sets progressState to a nonzero
                            // value. An interrupt ends the wait and the state is then read as it
                            // is.
                            synchronized (progressState) {
                                while (((Integer) progressState.object).intValue() == 0) {
                                    try {
                                        progressState.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }
                            // State 2 replays the same record because the loop step undoes i--.
                            // State 3 skips the record and continues. Any other value becomes 4
                            // and ends the import.
                            if (((Integer) progressState.object).intValue() == 2) {
                                progressState.object = Integer.valueOf(0);
                                // retry the same record
                                i--;
                            } else {
                                if (((Integer) progressState.object).intValue() != 3) {
                                    progressState.object = Integer.valueOf(4);
                                    break;
                                }
                                progressState.object = Integer.valueOf(0);
                                postedCount[0] = 0;
                            }
                        }
                    } catch (Exception e) {
                        // An interrupt ends the import without an error dialog. Other exceptions
                        // are formatted and shown after the progress dialog closes.
                        if (!(e instanceof InterruptedException)) {
                            errorText = ExceptionFormat.format(e);
                        }
                    }
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                progressDialog.close();
                                // Going back to the current row refreshes the bound table after
                                // the bulk changes.
                                boxDataSet2.goToRow(boxDataSet2.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    if (errorText != null) {
                        final String finalErrorText = errorText;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(GoodsReceiptNoteFrame.this, finalErrorText,
                                        GoodsReceiptNoteFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });
            progressDialog.start(GoodsReceiptNoteFrame.this, progressState,
                    resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                    dataLoadingThread);
        }
    }

    private boolean productFreezeAtWrong;

    private boolean bxiFreezeAtWrong;

    private boolean boxFreezeAtWrong;
    
    private boolean bxiUnitColumnsVisible = false;
    
    private boolean bindOnSat = false;
    
    private boolean bindOnFree = false;
    
    private boolean freeProductBxiEnabled = true;
    
    private boolean bulkBxiEnabled = true;
    
    private boolean detailStatusVisible = true;
    
    /**
     * Starts empty, not null, so string comparisons on it need no null check.
     */
    private String bxiDisplayMode = "";
    
    private String assortedStockUnitUnbinding = null;

    private boolean taxAllowedFlag = false;

    private boolean taxRateEditableByUnitPrice = false;

    private String docClassCode;

    /**
     * Registered as a value-column change listener but reacts to nothing, so edits to that column
     * trigger no price or amount recalculation.
     */
    private class DetailDataSetValColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
        }
    }

    /**
     * Shows or hides the product input panel. Its unit scope is refreshed only when it becomes
     * visible.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(detailAssisInputCheck.isSelected());
            if (productInputPanel.isVisible()) {
                updateUnitScope();
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
        }
    }

    private class DetailDataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
        }
    }

    /**
     * A final price change recalculates the related prices first and then the amounts.
     */
    private class DetailDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
            updateAmounts(column);
        }
    }

    /**
     * Shows or hides the PSS info panel. On becoming visible it refreshes the unit scope and
     * pushes the current row's info, so the panel never starts out stale.
     */
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                updateUnitScope();
                sendPssInfoEvent();
            }
        }
    }

    private class DetailDataSetMkUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    /**
     * Runs on every detail row move. PSS info is resent only when spreading is off. Row status is
     * shown when the master adopts UIDs or the status display flag is set.
     */
    private class DetailDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            if (!spreadCheckBox.isSelected()) {
                sendPssInfoEvent();
            }
            if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))
                    || detailStatusVisible) {
                showDetailStatus();
            }
        }
    }

    /**
     * Restricts the color picker to the row's product class when one is set, and offers all colors
     * otherwise. The picked record is kept in colorRecord so the COLOR_ID validator can use it
     * without a second lookup.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataModel, Column column) {
            RecordSet rs;
            if (dataModel.isNull("PROD_CLS_ID")) {
                rs = ProductColorSelectDialog.select(GoodsReceiptNoteFrame.this,
                        null, false, false);
            } else { // !dataModel.isNull("PROD_CLS_ID")
                rs = ColorInProductSelectDialog.select(
                        GoodsReceiptNoteFrame.this, dataModel
                                .getBigDecimal("PROD_CLS_ID"), false);
            }
            if (rs != null) {
                colorRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(colorRecord.getField("COLOR_CODE").getString());
                return v;
            }
            return null;
        }
    }

    /**
     * The tax column recalculates amounts after each change, and its validator adjusts the value
     * before it is stored.
     */
    private class DetailDataSetTaxColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataModel, Column column, Variant newValue) {
            updateAmounts(column);
        }

        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws Exception, DataSetException {

            // An empty tax becomes zero only when both VAL and TAX_RATE are present. Otherwise it
            // stays null.
            if (newValue.isNull()) {
                if (!dataModel.isNull("VAL") && !dataModel.isNull("TAX_RATE")) {
                    newValue.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (newValue.getBigDecimal().abs().compareTo(
                    dataModel.getBigDecimal("VAL").abs()) >= 0) {
                newValue.setBigDecimal(new BigDecimal(dataModel.getBigDecimal(
                        "VAL").doubleValue()/2));
            }
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataModel, Column column, Variant newValue) {
            updateAmounts(column);
        }

        /**
         * A negative quantity is rejected unless allowNegativeBox is set. Any accepted value is
         * rounded half up to QTY_DIGIT places. With QTY_DIGIT 2, 1.235 becomes 1.24, and with 0,
         * 2.5 becomes 3.
         */
        public void validate(DataSet dataModel, Column column, Variant newValue) {

            if (!newValue.isNull()) {
                if (!allowNegativeBox) {
                    if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                        throw new DataSetException(
                                MessageFormat
                                        .format(
                                                DataModel
                                                        .getDefault()
                                                        .getSentence(
                                                                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                DataModel.getDefault()
                                                        .getCaption(
                                                                "STB_DTL.QTY"),
                                                0));
                    }
                }

                // QTY_DIGIT must already be filled by the product or class lookup. Otherwise
                // intValue is called on a missing value.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataModel.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class DetailDataSetAppPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
        }
    }

    private class DetailDataSetUnitCostColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    /**
     * Fills class data from the chosen color. It does nothing when a product or class selection is
     * in flight, because those paths set the color themselves.
     */
    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws RemoteException {

            if (productRecord == null && bxiRecord == null
                    && !newValue.isNull()) {
                // A typed color without a picker selection is looked up by class and color ID,
                // which requires the class to be set first.
                if (colorRecord == null) {
                    if (dataModel.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataModel
                                .getColumn("PROD_CLS_CODE"));
                    } else { // !dataModel.isNull("PROD_CLS_ID")
                        VariantHolder recordSet = new VariantHolder();
                        VariantHolder errorMessage = new VariantHolder();
                        if (!ProductColorHelper.get(new Object[] {
                                dataModel.getBigDecimal("PROD_CLS_ID"),
                                newValue.getBigDecimal() }, recordSet,
                                errorMessage)) {
                            throw new RuntimeException((String) errorMessage
                                    .value);
                        }

                        colorRecord = ((RecordSet) recordSet.value)
                                .getRecord(0);
                    }
                }
                // colorRecord is cleared in finally, so a failed fill cannot leak into the next
                // validation.
                try {
                    // 自动填写字段值
                    if (dataModel.isNull("PROD_CLS_ID")) {
                        dataModel
                                .setBigDecimal("PROD_CLS_ID", colorRecord
                                        .getField("PROD_CLS_ID").getNumber());
                        dataModel.setString("PROD_CLS_CODE", colorRecord
                                .getField("PROD_CLS_CODE").getString());
                        dataModel.setString("PROD_NAME", colorRecord.getField(
                                "PROD_NAME").getString());
                        dataModel.setString("UID_ADOPTED", colorRecord.getField("UID_ADOPTED").getString());
                        dataModel.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
                        dataModel.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
                    }

                    // EDITION is overwritten only when the color has a single, non-null edition
                    // that differs from the current one.
                    String fillinEdition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
                            || colorRecord.getField("EDITION").isNull()
                            || colorRecord.getField("EDITION").getString().equals(dataModel.getString("EDITION")) ? null
                            : colorRecord.getField("EDITION").getString();
                    if (fillinEdition != null) {
                        dataModel.setString("EDITION", fillinEdition);
                    }
                } finally {
                    colorRecord = null;
                }
            }
        }
    }

    /**
     * Product code validation. An empty code clears every product-derived column. While
     * suppressEvents is set, only pricing is applied. Otherwise the product is resolved and its
     * columns are copied in.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws Exception {

            String code = newValue.getString();
            if (code.length() == 0) { //清空相关字段
                dataModel.setAssignedNull("PROD_ID");
                dataModel.setAssignedNull("PROD_CLS_ID");
                dataModel.setAssignedNull("PROD_CLS_CODE");
                dataModel.setAssignedNull("PROD_NAME");
                dataModel.setAssignedNull("UID_ADOPTED");
                dataModel.setAssignedNull("SPEC_GRP_ID");
                dataModel.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        docClassCode, (StorageDataSet) dataModel);
                dataModel.setAssignedNull("COLOR_ID");
                dataModel.setAssignedNull("SPEC_ID");
                dataModel.setAssignedNull("EDITION");

                // Barcodes are cleared only on the detail data set, because other data sets
                // sharing this listener are not touched there.
                if (dataModel == detailDataSet) {
                    dataModel.setAssignedNull("INNER_BC");
                    dataModel.setAssignedNull("INTL_BC");
                }
            } else if (suppressEvents) { //只根据商品代码赋价格
                applyPricing(dataModel, false, code);
            } else {
                // Without a record from the picker, the code is resolved by number. The stored
                // value is then replaced by the canonical PROD_CODE, so input that differs from
                // the stored code ends up saved as the product's code.
                if (productRecord == null) {
                    VariantHolder getRs = new VariantHolder();
                    getRs.value = new TransientRecordSet();
                    VariantHolder errorMsg = new VariantHolder();
                    if (!ProductHelper.getByNumber(code,
                            true, GoodsReceiptNoteFrame.this, getRs, errorMsg)) {
                        throw new Exception((String) errorMsg.value);
                    }
                    productRecord = ((RecordSet) getRs.value).getRecord(0);
                    
                    newValue.setString(productRecord.getField("PROD_CODE").getString());
                }

                // productRecord is always cleared in finally, so a picker selection applies to
                // exactly one validation.
                try {
                    dataModel.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID").getNumber());

                    dataModel.setBigDecimal("PROD_CLS_ID", productRecord.getField("PROD_CLS_ID").getNumber());
                    dataModel.setString("PROD_CLS_CODE", productRecord.getField("PROD_CLS_CODE").getString());
                    dataModel.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
                    dataModel.setString("UID_ADOPTED", productRecord.getField("UID_ADOPTED").getString());
                    dataModel.setBigDecimal("QTY_DIGIT", productRecord.getField("QTY_DIGIT").getNumber());
                    dataModel.setString("SPEC_GRP_ID", productRecord.getField("SPEC_GRP_ID").getString());
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            docClassCode, (StorageDataSet) dataModel,
                            productRecord);

                    dataModel.setBigDecimal("COLOR_ID", productRecord.getField("COLOR_ID").getNumber());
                    dataModel.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID").getNumber());
                    dataModel.setString("EDITION", productRecord.getField("EDITION").getString());
                    if (dataModel == detailDataSet) {
                        dataModel.setString("INNER_BC", productRecord.getField("INNER_BC").getString());
                        dataModel.setString("INTL_BC", productRecord.getField("INTL_BC").getString());
                    }

                    // Prices are applied only when the detail data set is the one shown in the
                    // detail table.
                    if (dataModel == detailDataSet
                            && detailTable.getDataSet() == detailDataSet) {
                        applyPricing(dataModel, false, newValue.getString());
                    }
                } finally {
                    productRecord = null;
                }
            }
        }
    }
    
    private String stockBillPrivilegeField = "";

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        detailDataSets.add(boxDataSet2);
        detailNewActions.put(boxDataSet2, bxiNewAction);
        detailBatchActions.put(boxDataSet2, bxiBatchAction);
        detailDeleteActions.put(boxDataSet2, bxiDeleteAction);
        detailClearActions.put(boxDataSet2, bxiClearAction);
        detailRowCountLabels.put(boxDataSet2, bxiCountLabel);

        detailDataSets.add(boxDataSet);
        detailNewActions.put(boxDataSet, boxNewAction);
        detailDeleteActions.put(boxDataSet, boxDeleteAction);
        detailClearActions.put(boxDataSet, boxClearAction);
        detailRowCountLabels.put(boxDataSet, boxCountLabel);

        detailDataSets.add(uidDataSet);
        detailDeleteActions.put(uidDataSet, uidDeleteAction);
        detailClearActions.put(uidDataSet, uidClearAction);
        detailRowCountLabels.put(uidDataSet, uidCountLabel);
    }

    protected Object prepareData() throws Exception {
        entityClass = GoodsReceiptNote.class;

        // Master rows are keyed internally by unit and note number, while uniqueness is checked on the
        // visible unit code plus the number.
        keyColumns = new String[] { "UNIT_ID", "STB_NUM" };
        uniqueColumns = new String[] { "UNIT_CODE", "STB_NUM" };

        detailKeyColumns.put(detailDataSet, new String[] { "PROD_ID" });
        detailUniqueColumns.put(detailDataSet, new String[] { "PROD_CODE" });

        // Box-item rows are keyed by product class, colour, edition and EGN_STR together, so two rows
        // differing in any one of these are distinct.
        detailKeyColumns.put(boxDataSet2, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
        detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE" });

        // The filter window stays at -1 when the parameter is absent or not an integer, so -1 has to
        // be read as "no default" wherever it is used.
        try {
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
            // If parameter is null or not a number
        }

        // The slots are filled by index, not in order: slot 13 is set before 9 to 12, and the order
        // must match whatever consumes this array.
        Object[] returnData = new Object[14];

        returnData[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        returnData[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
        returnData[2] = SysCodeHelper.getRecordSet("GRN_PROG");
        returnData[3] = SysCodeHelper.getRecordSet("RCV_MODE");
        returnData[4] = ColorHelper.getRecordSet();
        returnData[5] = SpecHelper.getRecordSet();
        returnData[6] = SpecHelper.getSpecValues();
        returnData[7] = SpecHelper.getSpecCaptions();
        returnData[8] = SpecHelper.getDefaultSpecNumber();
        returnData[13] = SatHelper.getRecordSet();

        VariantHolder categoryList = new VariantHolder();
        VariantHolder accountPeriod = new VariantHolder();
        // AccountBook.get fills the array passed in through the holder; only slot 2 is read
        // afterwards, so it alone is created up front.
        TransientRecordSet[] results = new TransientRecordSet[3];
        results[2] = new TransientRecordSet();
        categoryList.value = results;
        // A false return means the lookup failed, and the second holder then carries the error text,
        // which becomes the RemoteException message.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AccountBook.class)
                .get(ownerId, categoryList, accountPeriod))
            throw new RemoteException((String) accountPeriod.value);
        // Only the third category record set from the account book is handed on.
        returnData[9] = ((RecordSet[]) categoryList.value)[2];

        returnData[10] = SysCodeHelper.getRecordSet("EDITION");
        returnData[11] = SysCodeHelper.getRecordSet("BRDG_MODE");

        returnData[12] = CostGroupHelper.getRecordSet();

        String docCode = "DOC_DTL";
        dataCollectorId = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
                new String[] { docCode }, null);

        PatternedCodeTable collectorFormatTable = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
        // currentPoNo receives the collector format file for DOC_DTL, the same key used for the device
        // lookup above, not a purchase order number.
        currentPoNo = collectorFormatTable.get(new String[] { docCode }, null);
        bxiCollectorFormat = collectorFormatTable.get(new String[] { "DOC_BXI" }, null);
        boxCollectorFormat = collectorFormatTable.get(new String[] { "DOC_BOX" }, null);
        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // Compiled once here so every later box-code check reuses the same pattern; if the parameter
        // holds an invalid expression, Pattern.compile throws and prepareData fails as a whole.
        boxCodePattern = Pattern.compile(boxCodeMatchingRule);

        // Most option lookups below use a per-document pattern table with the GRN key, and a null
        // result is passed on to BoolStr.getBoolean as it stands.
        allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "GRN" }, null));

        retailPriceUnit = SysParameterHelper.getValue("GOODS_RECEIPT_NOTE_RETAIL_PRICE_UNIT");

        // A missing or non-numeric default tax rate leaves the rate at zero rather than aborting the
        // frame load.
        try {
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
            defaultTaxRate = BigDecimal.ZERO;
        }

        productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { "GRN" }, null);
        bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { "GRN" }, null);

        productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GRN" }, null));
        bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GRN" }, null));
        boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "GRN" }, null));

        bxiUnitColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "GRN" }, null));
        PatternedCodeTable optionTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // The two binding flags come from one table keyed by document type and a second code, F for
        // the SAT flag and V for the free flag.
        bindOnSat = BoolStr.getBoolean(optionTable.get(new String[] { "GRN", "F" }, null));
        bindOnFree = BoolStr.getBoolean(optionTable.get(new String[] { "GRN", "V" }, null));

        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "GRN" }, null));
        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "GRN" }, null));

        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "GRN" }, null);
        // Normalised to an empty string so later comparisons never have to guard against null.
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }

        detailStatusVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_UID_ENABLED")).get(new String[] { "GRN" }, null));

        taxAllowedFlag = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));

        taxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

        // The document number field is registered as editable or not, based on the per-document
        // DOC_NUMBER_EDITABLE option for GRN.
        masterComponents.put(docNumberField,
                BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "GRN" }, null)));

        docClassCode = DocProductClassColumnsExtender.getFormula("GRN");

        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");

        stockBillPrivilegeField = SysParameterHelper.getValue("STOCK_BILL_DATA_PRIVILEGE_FIELD");
        // An empty parameter falls back to WAREHOUSE as the privilege field. A null value would throw
        // here, so the parameter must resolve to a string.
        if (stockBillPrivilegeField.length() == 0) {
            stockBillPrivilegeField = "WAREHOUSE";
        }

        return returnData;
    }

    private JLabel boxCountLabel;

    private JLabel boxLineCountLabel;

    private JLabel brdgModeLabel;

    private JdbTextField brdgModeDescField;

    private JLabel costGrpNameLabel;

    private JdbTextField costGrpNameField;

    private JdbTextField tranUnitNameField;

    private JLabel tranUnitNameLabel;

    private JdbButton tranUnitNumButton;

    private JPanel tranUnitPanel;

    private JLabel tranUnitNumLabel;

    private JdbTextField tranUnitNumField;

    private JLabel bxiCountLabel;

    private JLabel bxiLineCountLabel;

    private JPanel bxiLinePanel;

    private JPanel bxiSummaryPanel;

    private JPanel bottomPanel;

    private JLabel uidCountLabel;

    private JdbTextField docNumberField;

    private JLabel warehNumLabel;

    private JLabel rcvModeLabel;

    private JLabel docDateLabel;

    /**
     * Builds every data set, column and widget of the goods receipt note frame. The order matters:
     * columns must be attached to their data sets, and those sets opened, before any widget binds
     * to them by column name.
     */
    private void initComponents() throws Exception {
        // Initialize references.
        StorageDataSet masterDataSet = this.masterDataSet;
        StorageDataSet detailDataSet = this.detailDataSet;
        // Initialize data sets.
        rcvModeDataSet = bufferDataSet = new StorageDataSet();
        srcDocTypeDataSet = docTypeDataSet = new StorageDataSet();
        booleanDataSet = auxDataSet = new StorageDataSet();
        progressDataSet = refDataSet = new StorageDataSet();
        colorDataSet = lookupDataSet = new StorageDataSet();
        specDataSet = stockDataSet = new StorageDataSet();
        receivingModeDataSet = new StorageDataSet();
        costDataSet = new StorageDataSet();
        editionDataSet = extraDataSet4 = new StorageDataSet();
        satDataSet = extraDataSet3 = new StorageDataSet();
        brdgModeDataSet = extraDataSet = new StorageDataSet();
        costGrpDataSet = extraDataSet2 = new StorageDataSet();
        // Configure the master data set.
        Column masterDataSetColumn1 = new Column();
        // A setVisible value of 0 hides the column from tables while it still carries data. Id
        // columns are kept this way so rows can be joined and saved without showing raw keys.
        masterDataSetColumn1.setVisible(0);
        masterDataSetColumn1.setModel("GRN.UNIT_ID");

        Column masterDataSetColumn2 = new Column();
        masterDataSetColumn2.setModel("SYS_UNIT.UNIT_CODE");
        masterDataSetColumn2.setVisible(0);

        Column masterDataSetColumn3 = new Column();
        masterDataSetColumn3.setVisible(0);
        masterDataSetColumn3.setModel("SYS_UNIT.UNIT_NAME");

        Column masterDataSetColumn4 = new Column();
        masterDataSetColumn4.setModel("STB.STB_NUM");

        Column masterDataSetColumn5 = new Column();
        masterDataSetColumn5.setModel("STB.DOC_DATE");

        Column masterDataSetColumn6 = new Column();
        masterDataSetColumn6.setModel("STB.FSCL_DATE");

        Column masterDataSetColumn7 = new Column();
        masterDataSetColumn7.setVisible(0);
        masterDataSetColumn7.setModel("STB.WAREH_ID");

        Column masterDataSetColumn8 = new Column();
        masterDataSetColumn8.setCustomEditable(true);
        // Custom edit lets the column open a chooser when edited. The change listener then reacts
        // once a warehouse number is set.
        masterDataSetColumn8.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        masterDataSetColumn8.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        masterDataSetColumn8.setModel("WAREH.WAREH_NUM");

        Column masterDataSetColumn9 = new Column();
        masterDataSetColumn9.setModel("WAREH.WAREH_NAME");

        Column masterDataSetColumn10 = new Column();
        masterDataSetColumn10.setModel("WAREH.UID_ADOPTED");
        masterDataSetColumn10.setVisible(0);

        Column masterDataSetColumn11 = new Column();
        masterDataSetColumn11.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
        // The code/description pattern used across this class: the lookup set is matched on CODE
        // against this record's hidden UID_ADOPTED column, and DESCRIPTION is shown. The hidden
        // code column must keep the exact name given here, or the description stays empty.
        masterDataSetColumn11.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"UID_ADOPTED"}, "DESCRIPTION",
                true));

        Column masterDataSetColumn12 = new Column();
        masterDataSetColumn12.setVisible(0);
        masterDataSetColumn12.setModel("STB.FSCL_UNIT_ID");

        Column masterDataSetColumn13 = new Column();
        masterDataSetColumn13.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

        Column masterDataSetColumn14 = new Column();
        masterDataSetColumn14.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

        Column masterDataSetColumn15 = new Column();
        masterDataSetColumn15.setVisible(0);
        masterDataSetColumn15.setModel("STB.LGC_WAREH_ID");

        Column masterDataSetColumn16 = new Column();
        masterDataSetColumn16.setModel("LGC_WAREH.LGC_WAREH_NUM");
        // Unlike the other chooser columns, this one is not marked custom-editable here. Its
        // custom edit listener is registered all the same.
        masterDataSetColumn16.addColumnCustomEditListener(new MasterDataSetLgcWarehNumColumnCustomEditListener());
        masterDataSetColumn16.addColumnChangeListener(new MasterDataSetLgcWarehNumColumnChangeListener());

        Column masterDataSetColumn17 = new Column();
        masterDataSetColumn17.setModel("LGC_WAREH.LGC_WAREH_NAME");

        Column masterDataSetColumn18 = new Column();
        masterDataSetColumn18.setVisible(0);
        masterDataSetColumn18.setModel("STB.DR_TYPE");

        Column masterDataSetColumn19 = new Column();
        // Registered on the hidden code column rather than on the description column, so it fires
        // whichever way SRC_DOC_TYPE gets its value: the pick list or code.
        masterDataSetColumn19.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnChangeListener());
        masterDataSetColumn19.setVisible(0);
        masterDataSetColumn19.setModel("STB.SRC_DOC_TYPE");

        Column masterDataSetColumn20 = new Column();
        // Writes into SRC_DOC_TYPE, which this column list defines as masterDataSetColumn19.
        masterDataSetColumn20.setPickList(new PickListDescriptor(srcDocTypeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SRC_DOC_TYPE"}, "DESCRIPTION",
                true));
        masterDataSetColumn20.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column masterDataSetColumn21 = new Column();
        masterDataSetColumn21.setVisible(0);
        masterDataSetColumn21.setModel("STB.SRC_DOC_UNIT_ID");

        Column masterDataSetColumn22 = new Column();
        masterDataSetColumn22.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
        masterDataSetColumn22.setVisible(0);

        Column masterDataSetColumn23 = new Column();
        masterDataSetColumn23.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
        masterDataSetColumn23.setVisible(0);

        Column masterDataSetColumn24 = new Column();
        masterDataSetColumn24.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
        masterDataSetColumn24.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
        masterDataSetColumn24.setModel("STB.SRC_DOC_NUM");

        Column masterDataSetColumn25 = new Column();
        masterDataSetColumn25.setModel("STB.CNTR_NUM");

        Column masterDataSetColumn26 = new Column();
        masterDataSetColumn26.setModel("STB.LDG_STB_NUM");

        Column masterDataSetColumn27 = new Column();
        // Registered on the raw flag, so a change made through the FSCL_DATE_APTD_DESC combo also
        // reaches the listener.
        masterDataSetColumn27.addColumnChangeListener(new MasterDataSetFsclDateAptdColumnChangeListener());
        masterDataSetColumn27.setVisible(0);
        masterDataSetColumn27.setModel("STB.FSCL_DATE_APTD");

        Column masterDataSetColumn28 = new Column();
        masterDataSetColumn28.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"FSCL_DATE_APTD"}, "DESCRIPTION",
                true));
        masterDataSetColumn28.setModel("SYS_CODE_DESC.FSCL_DATE_APTD_DESC");

        Column masterDataSetColumn29 = new Column();
        masterDataSetColumn29.setVisible(0);
        masterDataSetColumn29.setModel("WAREH.AST_ADOPTED");

        Column masterDataSetColumn30 = new Column();
        masterDataSetColumn30.setVisible(0);
        masterDataSetColumn30.setModel("WAREH.BST_ADOPTED");

        Column masterDataSetColumn31 = new Column();
        masterDataSetColumn31.setVisible(0);
        masterDataSetColumn31.setModel("STB.LOC_ADOPTED");

        Column masterDataSetColumn32 = new Column();
        masterDataSetColumn32.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"LOC_ADOPTED"}, "DESCRIPTION",
                true));
        masterDataSetColumn32.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

        Column masterDataSetColumn33 = new Column();
        masterDataSetColumn33.setModel("STB.BRDG_MODE");
        masterDataSetColumn33.setVisible(0);

        Column masterDataSetColumn34 = new Column();
        masterDataSetColumn34.setPickList(new PickListDescriptor(brdgModeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BRDG_MODE"}, "DESCRIPTION",
                true));
        masterDataSetColumn34.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");

        Column masterDataSetColumn35 = new Column();
        masterDataSetColumn35.setVisible(0);
        masterDataSetColumn35.setModel("STB.LOC_ID");

        Column masterDataSetColumn36 = new Column();
        masterDataSetColumn36.setModel("WAREH_LOC.LOC_NUM");
        // The location number gets both a chooser and a change listener, matching the warehouse
        // number setup above.
        masterDataSetColumn36.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
        masterDataSetColumn36.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());

        Column masterDataSetColumn37 = new Column();
        // Changing BXI_ENABLED is observed here. The bxi tab and its data set are built further
        // down in this method.
        masterDataSetColumn37.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        masterDataSetColumn37.setVisible(0);
        masterDataSetColumn37.setModel("STB.BXI_ENABLED");

        Column masterDataSetColumn38 = new Column();
        masterDataSetColumn38.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED"}, "DESCRIPTION",
                true));
        masterDataSetColumn38.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column masterDataSetColumn39 = new Column();
        // Changes to BOX_REQD are observed the same way as BXI_ENABLED.
        masterDataSetColumn39.addColumnChangeListener(new MasterDataSetBoxReqdColumnChangeListener());
        masterDataSetColumn39.setVisible(0);
        masterDataSetColumn39.setModel("STB.BOX_REQD");

        Column masterDataSetColumn40 = new Column();
        masterDataSetColumn40.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BOX_REQD"}, "DESCRIPTION",
                true));
        masterDataSetColumn40.setModel("SYS_CODE_DESC.BOX_REQD_DESC");

        Column masterDataSetColumn41 = new Column();
        masterDataSetColumn41.setModel("STB.INST_STL");
        masterDataSetColumn41.setVisible(0);

        Column masterDataSetColumn42 = new Column();
        masterDataSetColumn42.setModel("SYS_CODE_DESC.INST_STL_DESC");
        masterDataSetColumn42.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"INST_STL"}, "DESCRIPTION",
                true));

        Column masterDataSetColumn43 = new Column();
        masterDataSetColumn43.setModel("STB.TTL_EXPD_QTY");

        Column masterDataSetColumn44 = new Column();
        masterDataSetColumn44.setModel("STB.TTL_QTY");

        Column masterDataSetColumn45 = new Column();
        masterDataSetColumn45.setModel("STB.TTL_EXPD_BOX");

        Column masterDataSetColumn46 = new Column();
        masterDataSetColumn46.setModel("STB.TTL_BOX");

        Column masterDataSetColumn47 = new Column();
        masterDataSetColumn47.setModel("STB.TTL_PACK");

        Column masterDataSetColumn48 = new Column();
        masterDataSetColumn48.setModel("STB.TTL_VAL");

        Column masterDataSetColumn49 = new Column();
        masterDataSetColumn49.setModel("STB.TTL_RWD");

        Column masterDataSetColumn50 = new Column();
        masterDataSetColumn50.setModel("STB.TTL_TAX");

        Column masterDataSetColumn51 = new Column();
        masterDataSetColumn51.setModel("STB.TTL_MKV");

        Column masterDataSetColumn52 = new Column();
        masterDataSetColumn52.setModel("STB.TTL_COST");

        Column masterDataSetColumn53 = new Column();
        masterDataSetColumn53.setVisible(0);
        masterDataSetColumn53.setModel("STB.COST_CHG");

        Column masterDataSetColumn54 = new Column();
        masterDataSetColumn54.setVisible(0);
        masterDataSetColumn54.setModel("STB.POST_CTRL");

        Column masterDataSetColumn55 = new Column();
        masterDataSetColumn55.setVisible(0);
        masterDataSetColumn55.setModel("STB.OPR_ID");

        Column masterDataSetColumn56 = new Column();
        masterDataSetColumn56.setModel("OPR.OPR_NUM");

        Column masterDataSetColumn57 = new Column();
        masterDataSetColumn57.setModel("OPR.OPR_NAME");

        Column masterDataSetColumn58 = new Column();
        masterDataSetColumn58.setModel("STB.OP_TIME");

        Column masterDataSetColumn59 = new Column();
        masterDataSetColumn59.setVisible(0);
        masterDataSetColumn59.setModel("STB.EFFECTIVE");

        Column masterDataSetColumn60 = new Column();
        masterDataSetColumn60.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EFFECTIVE"}, "DESCRIPTION",
                true));
        masterDataSetColumn60.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column masterDataSetColumn61 = new Column();
        masterDataSetColumn61.setVisible(0);
        masterDataSetColumn61.setModel("STB.SUSPENDED");

        Column masterDataSetColumn62 = new Column();
        masterDataSetColumn62.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SUSPENDED"}, "DESCRIPTION",
                true));
        masterDataSetColumn62.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column masterDataSetColumn63 = new Column();
        masterDataSetColumn63.setVisible(0);
        masterDataSetColumn63.setModel("STB.CANCELLED");

        Column masterDataSetColumn64 = new Column();
        masterDataSetColumn64.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"CANCELLED"}, "DESCRIPTION",
                true));
        masterDataSetColumn64.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column masterDataSetColumn65 = new Column();
        masterDataSetColumn65.setModel("STB.REMARKS");

        Column masterDataSetColumn66 = new Column();
        masterDataSetColumn66.setModel("GRN.GRN_NUM");

        Column masterDataSetColumn67 = new Column();
        // RCV_MODE and FSCL_RCV_MODE both resolve their descriptions against rcvModeDataSet, so
        // the two columns share one code table. Only RCV_MODE has a change listener.
        masterDataSetColumn67.addColumnChangeListener(new MasterDataSetRcvModeColumnChangeListener());
        masterDataSetColumn67.setVisible(0);
        masterDataSetColumn67.setModel("GRN.RCV_MODE");

        Column masterDataSetColumn68 = new Column();
        masterDataSetColumn68.setPickList(new PickListDescriptor(rcvModeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"RCV_MODE"}, "DESCRIPTION",
                true));
        masterDataSetColumn68.setModel("SYS_CODE_DESC.RCV_MODE_DESC");

        Column masterDataSetColumn69 = new Column();
        masterDataSetColumn69.setVisible(0);
        masterDataSetColumn69.setModel("GRN.FSCL_RCV_MODE");

        Column masterDataSetColumn70 = new Column();
        masterDataSetColumn70.setPickList(new PickListDescriptor(rcvModeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"FSCL_RCV_MODE"}, "DESCRIPTION",
                true));
        masterDataSetColumn70.setModel("SYS_CODE_DESC.FSCL_RCV_MODE_DESC");

        Column masterDataSetColumn71 = new Column();
        masterDataSetColumn71.setModel("CAB.COST_GRP_ID");
        masterDataSetColumn71.setVisible(0);

        Column masterDataSetColumn72 = new Column();
        masterDataSetColumn72.setModel("COST_GRP.COST_GRP_NAME");
        // Unlike the CODE/DESCRIPTION lookups, this one matches on COST_GRP_ID in costGrpDataSet
        // and shows COST_GRP_NAME.
        masterDataSetColumn72.setPickList(
            new PickListDescriptor(costGrpDataSet, new String[] {
            "COST_GRP_ID"}, new String[] {"COST_GRP_NAME"},
            new String[] {"COST_GRP_ID"}, "COST_GRP_NAME", true));

        Column masterDataSetColumn73 = new Column();
        masterDataSetColumn73.setModel("STB.TRAN_UNIT_ID");
        masterDataSetColumn73.setVisible(0);

        Column masterDataSetColumn74 = new Column();
        masterDataSetColumn74.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

        Column masterDataSetColumn75 = new Column();
        masterDataSetColumn75.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

        Column masterDataSetColumn76 = new Column();
        masterDataSetColumn76.setVisible(0);
        masterDataSetColumn76.setModel("GRN.DELIV_UNIT_ID");

        Column masterDataSetColumn77 = new Column();
        // Delivery unit, delivery warehouse, ship-to unit and ship-to warehouse are the only
        // master columns marked custom-editable. Each of them pairs a chooser with a change
        // listener.
        masterDataSetColumn77.setCustomEditable(true);
        masterDataSetColumn77.addColumnCustomEditListener(new MasterDataSetDelivUnitCodeColumnCustomEditListener());
        masterDataSetColumn77.addColumnChangeListener(new MasterDataSetDelivUnitCodeColumnChangeListener());
        masterDataSetColumn77.setModel("DELIV_UNIT.DELIV_UNIT_CODE");

        Column masterDataSetColumn78 = new Column();
        masterDataSetColumn78.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

        Column masterDataSetColumn79 = new Column();
        masterDataSetColumn79.setVisible(0);
        masterDataSetColumn79.setModel("GRN.DELIV_WAREH_ID");

        Column masterDataSetColumn80 = new Column();
        // The delivery warehouse number stays hidden. Users pick by DELIV_WAREH_CODE instead.
        masterDataSetColumn80.setVisible(0);
        masterDataSetColumn80.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column masterDataSetColumn81 = new Column();
        masterDataSetColumn81.setCustomEditable(true);
        masterDataSetColumn81.addColumnCustomEditListener(new MasterDataSetDelivWarehCodeColumnCustomEditListener());
        masterDataSetColumn81.addColumnChangeListener(new MasterDataSetDelivWarehCodeColumnChangeListener());
        masterDataSetColumn81.setModel("DELIV_WAREH.DELIV_WAREH_CODE");

        Column masterDataSetColumn82 = new Column();
        masterDataSetColumn82.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column masterDataSetColumn83 = new Column();
        masterDataSetColumn83.setVisible(0);
        masterDataSetColumn83.setModel("GRN.DELIV_FSCL_UNIT_ID");

        Column masterDataSetColumn84 = new Column();
        masterDataSetColumn84.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");

        Column masterDataSetColumn85 = new Column();
        masterDataSetColumn85.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");

        Column masterDataSetColumn86 = new Column();
        masterDataSetColumn86.setVisible(0);
        masterDataSetColumn86.setModel("GRN.ST_UNIT_ID");

        Column masterDataSetColumn87 = new Column();
        masterDataSetColumn87.setCustomEditable(true);
        masterDataSetColumn87.addColumnChangeListener(new MasterDataSetStUnitCodeColumnChangeListener());
        masterDataSetColumn87.addColumnCustomEditListener(new MasterDataSetStUnitCodeColumnCustomEditListener());
        masterDataSetColumn87.setModel("ST_UNIT.ST_UNIT_CODE");

        Column masterDataSetColumn88 = new Column();
        masterDataSetColumn88.setModel("ST_UNIT.ST_UNIT_NAME");

        Column masterDataSetColumn89 = new Column();
        masterDataSetColumn89.setVisible(0);
        masterDataSetColumn89.setModel("GRN.ST_WAREH_ID");

        Column masterDataSetColumn90 = new Column();
        masterDataSetColumn90.setCustomEditable(true);
        masterDataSetColumn90.addColumnCustomEditListener(new MasterDataSetStWarehNumColumnCustomEditListener());
        masterDataSetColumn90.addColumnChangeListener(new MasterDataSetStWarehNumColumnChangeListener());
        masterDataSetColumn90.setModel("ST_WAREH.ST_WAREH_NUM");

        Column masterDataSetColumn91 = new Column();
        masterDataSetColumn91.setModel("ST_WAREH.ST_WAREH_NAME");

        Column masterDataSetColumn92 = new Column();
        masterDataSetColumn92.setVisible(0);
        masterDataSetColumn92.setModel("GRN.ACPT_REQD");

        Column masterDataSetColumn93 = new Column();
        masterDataSetColumn93.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"ACPT_REQD"}, "DESCRIPTION",
                true));
        masterDataSetColumn93.setModel("SYS_CODE_DESC.ACPT_REQD_DESC");

        Column masterDataSetColumn94 = new Column();
        masterDataSetColumn94.setVisible(0);
        masterDataSetColumn94.setModel("GRN.PA_REQD");

        Column masterDataSetColumn95 = new Column();
        masterDataSetColumn95.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PA_REQD"}, "DESCRIPTION",
                true));
        masterDataSetColumn95.setModel("SYS_CODE_DESC.PA_REQD_DESC");

        Column masterDataSetColumn96 = new Column();
        masterDataSetColumn96.addColumnChangeListener(new MasterDataSetBoxSchdColumnChangeListener());
        masterDataSetColumn96.setVisible(0);
        masterDataSetColumn96.setModel("STB.BOX_SCHD");

        Column masterDataSetColumn97 = new Column();
        masterDataSetColumn97.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BOX_SCHD"}, "DESCRIPTION",
                true));
        masterDataSetColumn97.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");

        Column masterDataSetColumn98 = new Column();
        masterDataSetColumn98.setVisible(0);
        masterDataSetColumn98.setModel("GRN.TKOVR_ID");

        Column masterDataSetColumn99 = new Column();
        masterDataSetColumn99.setModel("TKOVR.TKOVR_NUM");

        Column masterDataSetColumn100 = new Column();
        masterDataSetColumn100.setModel("TKOVR.TKOVR_NAME");

        Column masterDataSetColumn101 = new Column();
        masterDataSetColumn101.setModel("GRN.TKOV_ST_TIME");

        Column masterDataSetColumn102 = new Column();
        masterDataSetColumn102.setModel("GRN.TKOV_FIN_TIME");

        Column masterDataSetColumn103 = new Column();
        masterDataSetColumn103.setVisible(0);
        masterDataSetColumn103.setModel("GRN.RCVR_ID");

        Column masterDataSetColumn104 = new Column();
        masterDataSetColumn104.setModel("RCVR.RCVR_NUM");

        Column masterDataSetColumn105 = new Column();
        masterDataSetColumn105.setModel("RCVR.RCVR_NAME");

        Column masterDataSetColumn106 = new Column();
        masterDataSetColumn106.setModel("GRN.RCV_TIME");

        Column masterDataSetColumn107 = new Column();
        masterDataSetColumn107.setVisible(0);
        masterDataSetColumn107.setModel("GRN.STORER_ID");

        Column masterDataSetColumn108 = new Column();
        masterDataSetColumn108.setModel("STORER.STORER_NUM");

        Column masterDataSetColumn109 = new Column();
        masterDataSetColumn109.setModel("STORER.STORER_NAME");

        Column masterDataSetColumn110 = new Column();
        masterDataSetColumn110.setModel("GRN.STR_ST_TIME");

        Column masterDataSetColumn111 = new Column();
        masterDataSetColumn111.setModel("GRN.STR_FIN_TIME");

        Column masterDataSetColumn112 = new Column();
        masterDataSetColumn112.setVisible(0);
        masterDataSetColumn112.setModel("GRN.PROGRESS");

        Column masterDataSetColumn113 = new Column();
        masterDataSetColumn113.setPickList(new PickListDescriptor(progressDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROGRESS"}, "DESCRIPTION",
                true));
        masterDataSetColumn113.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        // A second column built on the STB.TTL_QTY model, renamed TTL_QTY_SUM so it does not clash
        // with masterDataSetColumn44. With calc type 2 it holds the sum of TTL_QTY over all master
        // rows. For example, notes of 10 and 15 give 25.
        Column masterDataSetColumn114 = new Column();
        masterDataSetColumn114.setModel("STB.TTL_QTY");
        // footerTtlQtySumLabel binds to this name. Renaming it here breaks the footer.
        masterDataSetColumn114.setColumnName("TTL_QTY_SUM");
        masterDataSetColumn114.setAgg(new AggDescriptor(null, "TTL_QTY",
                new SumAggOperator()));
        masterDataSetColumn114.setCalcType(2);

        // Same setup for value: sums TTL_VAL across the listed notes and feeds
        // footerTtlValSumLabel through the name TTL_VAL_SUM.
        Column masterDataSetColumn115 = new Column();
        masterDataSetColumn115.setModel("STB.TTL_VAL");
        masterDataSetColumn115.setColumnName("TTL_VAL_SUM");
        masterDataSetColumn115.setAgg(new AggDescriptor(null, "TTL_VAL",
                new SumAggOperator()));
        masterDataSetColumn115.setCalcType(2);

        // Add the columns to masterDataSet.
        masterDataSet.setColumns(new Column[] {
                masterDataSetColumn1, masterDataSetColumn2,
                masterDataSetColumn3, masterDataSetColumn4,
                masterDataSetColumn5, masterDataSetColumn6,
                masterDataSetColumn7, masterDataSetColumn8,
                masterDataSetColumn9, masterDataSetColumn10,
                masterDataSetColumn11, masterDataSetColumn12,
                masterDataSetColumn13, masterDataSetColumn14,
                masterDataSetColumn18, masterDataSetColumn15,
                masterDataSetColumn16, masterDataSetColumn17,
                masterDataSetColumn19, masterDataSetColumn20,
                masterDataSetColumn21, masterDataSetColumn22,
                masterDataSetColumn23, masterDataSetColumn24,
                masterDataSetColumn25, masterDataSetColumn26,
                masterDataSetColumn27, masterDataSetColumn28,
                masterDataSetColumn31, masterDataSetColumn29,
                masterDataSetColumn30, masterDataSetColumn32,
                masterDataSetColumn33, masterDataSetColumn34,
                masterDataSetColumn35, masterDataSetColumn36,
                masterDataSetColumn37, masterDataSetColumn38,
                masterDataSetColumn39, masterDataSetColumn40,
                masterDataSetColumn41, masterDataSetColumn42,
                masterDataSetColumn43, masterDataSetColumn44,
                masterDataSetColumn45, masterDataSetColumn46,
                masterDataSetColumn47, masterDataSetColumn48,
                masterDataSetColumn49, masterDataSetColumn50,
                masterDataSetColumn51, masterDataSetColumn52,
                masterDataSetColumn53, masterDataSetColumn54,
                masterDataSetColumn55, masterDataSetColumn56,
                masterDataSetColumn57, masterDataSetColumn58,
                masterDataSetColumn59, masterDataSetColumn60,
                masterDataSetColumn61, masterDataSetColumn62,
                masterDataSetColumn63, masterDataSetColumn64,
                masterDataSetColumn65, masterDataSetColumn66,
                masterDataSetColumn67, masterDataSetColumn68,
                masterDataSetColumn69, masterDataSetColumn70,
                masterDataSetColumn71, masterDataSetColumn72,
                masterDataSetColumn73, masterDataSetColumn74,
                masterDataSetColumn75, masterDataSetColumn76,
                masterDataSetColumn77, masterDataSetColumn78,
                masterDataSetColumn79, masterDataSetColumn80,
                masterDataSetColumn81, masterDataSetColumn82,
                masterDataSetColumn83, masterDataSetColumn84,
                masterDataSetColumn85, masterDataSetColumn86,
                masterDataSetColumn87, masterDataSetColumn88,
                masterDataSetColumn89, masterDataSetColumn90,
                masterDataSetColumn91, masterDataSetColumn92,
                masterDataSetColumn93, masterDataSetColumn94,
                masterDataSetColumn95, masterDataSetColumn96,
                masterDataSetColumn97, masterDataSetColumn98,
                masterDataSetColumn99, masterDataSetColumn100,
                masterDataSetColumn101, masterDataSetColumn102,
                masterDataSetColumn103, masterDataSetColumn104,
                masterDataSetColumn105, masterDataSetColumn106,
                masterDataSetColumn107, masterDataSetColumn108,
                masterDataSetColumn109, masterDataSetColumn110,
                masterDataSetColumn111, masterDataSetColumn112,
                masterDataSetColumn113, masterDataSetColumn114,
                masterDataSetColumn115});

        // Configure the detail data set.
        Column detailDataSetColumn1 = new Column();
        detailDataSetColumn1.setVisible(0);
        detailDataSetColumn1.setModel("STB_DTL.PROD_ID");

        // The product code is the entry point of a detail line. Editing it opens a chooser, and
        // the change listener reacts to the new code.
        Column detailDataSetColumn2 = new Column();
        detailDataSetColumn2.setCustomEditable(true);
        detailDataSetColumn2.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        detailDataSetColumn2.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        detailDataSetColumn2.setModel("PRODUCT.PROD_CODE");

        Column detailDataSetColumn3 = new Column();
        detailDataSetColumn3.setVisible(0);
        detailDataSetColumn3.setModel("PROD_CLS.PROD_CLS_ID");

        Column detailDataSetColumn4 = new Column();
        detailDataSetColumn4.setCustomEditable(true);
        // The class code is custom-editable and listened to but hidden. It can still be set
        // through code or through other columns.
        detailDataSetColumn4.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        detailDataSetColumn4.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        detailDataSetColumn4.setVisible(0);
        detailDataSetColumn4.setModel("PROD_CLS.PROD_CLS_CODE");

        Column detailDataSetColumn5 = new Column();
        detailDataSetColumn5.setEditable(false);
        detailDataSetColumn5.setModel("PROD_CLS.PROD_NAME");

        Column detailDataSetColumn6 = new Column();
        detailDataSetColumn6.setModel("PROD_CLS.UID_ADOPTED");
        detailDataSetColumn6.setEditable(false);
        detailDataSetColumn6.setVisible(0);

        Column detailDataSetColumn7 = new Column();
        detailDataSetColumn7.setVisible(0);
        detailDataSetColumn7.setModel("PROD_CLS.SPEC_GRP_ID");

        Column detailDataSetColumn8 = new Column();
        detailDataSetColumn8.setVisible(0);
        detailDataSetColumn8.setModel("PROD_CLS.QTY_DIGIT");

        Column detailDataSetColumn9 = new Column();
        // The hidden color id has the change listener. The visible COLOR_NAME is looked up from
        // colorDataSet by COLOR_ID.
        detailDataSetColumn9.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        detailDataSetColumn9.setVisible(0);
        detailDataSetColumn9.setModel("PRODUCT.COLOR_ID");

        Column detailDataSetColumn10 = new Column();
        detailDataSetColumn10.setCustomEditable(true);
        detailDataSetColumn10.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        detailDataSetColumn10.setVisible(0);
        detailDataSetColumn10.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"}, "COLOR_CODE",
                true));
        detailDataSetColumn10.setModel("COLOR.COLOR_CODE");

        Column detailDataSetColumn11 = new Column();
        detailDataSetColumn11.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"}, "COLOR_NAME",
                true));
        detailDataSetColumn11.setModel("COLOR.COLOR_NAME");
        detailDataSetColumn11.setEditable(false);

        // SPEC_CODE, SPEC_NUM and SPEC_NAME all look up specDataSet by SPEC_ID. Only SPEC_NAME is
        // shown.
        Column detailDataSetColumn12 = new Column();
        detailDataSetColumn12.setVisible(0);
        detailDataSetColumn12.setModel("PRODUCT.SPEC_ID");

        Column detailDataSetColumn13 = new Column();
        detailDataSetColumn13.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
                new String[] {"SPEC_ID"}, "SPEC_CODE",
                true));
        detailDataSetColumn13.setVisible(0);
        detailDataSetColumn13.setModel("SPEC.SPEC_CODE");

        Column detailDataSetColumn14 = new Column();
        detailDataSetColumn14.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"}, "SPEC_NUM",
                true));
        detailDataSetColumn14.setVisible(0);
        detailDataSetColumn14.setModel("SPEC.SPEC_NUM");

        Column detailDataSetColumn15 = new Column();
        detailDataSetColumn15.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                new String[] {"SPEC_ID"}, "SPEC_NAME",
                true));
        detailDataSetColumn15.setModel("SPEC.SPEC_NAME");
        detailDataSetColumn15.setEditable(false);

        Column detailDataSetColumn16 = new Column();
        detailDataSetColumn16.setModel("PRODUCT.EDITION");
        detailDataSetColumn16.setVisible(0);

        Column detailDataSetColumn17 = new Column();
        detailDataSetColumn17.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailDataSetColumn17.setEditable(false);
        detailDataSetColumn17.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EDITION"}, "DESCRIPTION",
                true));

        Column detailDataSetColumn18 = new Column();
        detailDataSetColumn18.setVisible(0);
        detailDataSetColumn18.setModel("PRODUCT.INNER_BC");

        Column detailDataSetColumn19 = new Column();
        detailDataSetColumn19.setVisible(0);
        detailDataSetColumn19.setModel("PRODUCT.INTL_BC");

        Column detailDataSetColumn20 = new Column();
        detailDataSetColumn20.setVisible(0);
        detailDataSetColumn20.setModel("STB_DTL.LINE_NUM");

        Column detailDataSetColumn21 = new Column();
        detailDataSetColumn21.setVisible(0);
        detailDataSetColumn21.setModel("STB_DTL.ROW_NUM");

        Column detailDataSetColumn22 = new Column();
        // Unit price, discount rate, final price and tax rate each carry a change listener. Value,
        // tax and the other amount columns below are read-only for the user.
        detailDataSetColumn22.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        detailDataSetColumn22.setModel("STB_DTL.UNIT_PRICE");

        Column detailDataSetColumn23 = new Column();
        detailDataSetColumn23.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        detailDataSetColumn23.setModel("STB_DTL.DISC_RATE");

        Column detailDataSetColumn24 = new Column();
        detailDataSetColumn24.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        detailDataSetColumn24.setModel("STB_DTL.FNL_PRICE");

        Column detailDataSetColumn25 = new Column();
        detailDataSetColumn25.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
        detailDataSetColumn25.setModel("STB_DTL.TAX_RATE");

        Column detailDataSetColumn26 = new Column();
        // Read-only for the user. EXPD_QTY_SUM below totals it for the summary line.
        detailDataSetColumn26.setEditable(false);
        detailDataSetColumn26.setModel("STB_DTL.EXPD_QTY");

        Column detailDataSetColumn27 = new Column();
        detailDataSetColumn27.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        detailDataSetColumn27.setModel("STB_DTL.QTY");

        Column detailDataSetColumn28 = new Column();
        detailDataSetColumn28.addColumnChangeListener(new DetailDataSetValColumnChangeListener());
        detailDataSetColumn28.setEditable(false);
        detailDataSetColumn28.setModel("STB_DTL.VAL");

        Column detailDataSetColumn29 = new Column();
        detailDataSetColumn29.setEditable(false);
        detailDataSetColumn29.setModel("STB_DTL.RWD");

        Column detailDataSetColumn30 = new Column();
        detailDataSetColumn30.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
        detailDataSetColumn30.setEditable(false);
        detailDataSetColumn30.setModel("STB_DTL.TAX");

        Column detailDataSetColumn31 = new Column();
        detailDataSetColumn31.setEditable(false);
        detailDataSetColumn31.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
        detailDataSetColumn31.setModel("STB_DTL.MK_UNIT_PRICE");

        Column detailDataSetColumn32 = new Column();
        detailDataSetColumn32.setEditable(false);
        detailDataSetColumn32.setModel("STB_DTL.MKV");

        Column detailDataSetColumn33 = new Column();
        detailDataSetColumn33.setEditable(false);
        detailDataSetColumn33.addColumnChangeListener(new DetailDataSetAppPriceColumnChangeListener());
        detailDataSetColumn33.setModel("STB_DTL.APP_PRICE");

        Column detailDataSetColumn34 = new Column();
        detailDataSetColumn34.setEditable(false);
        detailDataSetColumn34.addColumnChangeListener(new DetailDataSetUnitCostColumnChangeListener());
        detailDataSetColumn34.setModel("STB_DTL.UNIT_COST");

        Column detailDataSetColumn35 = new Column();
        detailDataSetColumn35.setEditable(false);
        detailDataSetColumn35.setModel("STB_DTL.COST");

        Column detailDataSetColumn36 = new Column();
        detailDataSetColumn36.setModel("STB_DTL.REMARKS");

        // Calc type 2 with a MaxAggOperator keeps the highest LINE_NUM among the detail rows. For
        // lines 1, 2 and 5 it holds 5.
        Column detailDataSetColumn37 = new Column();
        detailDataSetColumn37.setVisible(0);
        detailDataSetColumn37.setAgg(new AggDescriptor(null, "LINE_NUM",
                new MaxAggOperator()));
        detailDataSetColumn37.setCalcType(2);
        detailDataSetColumn37.setModel("STB_DTL.LINE_NUM");
        detailDataSetColumn37.setColumnName("MAX_LINE_NUM");

        // The same max aggregate for ROW_NUM, kept apart from the LINE_NUM one.
        Column detailDataSetColumn38 = new Column();
        detailDataSetColumn38.setVisible(0);
        detailDataSetColumn38.setAgg(new AggDescriptor(null, "ROW_NUM",
                new MaxAggOperator()));
        detailDataSetColumn38.setCalcType(2);
        detailDataSetColumn38.setModel("STB_DTL.ROW_NUM");
        detailDataSetColumn38.setColumnName("MAX_ROW_NUM");

        // Sum of QTY over the detail rows, shown by detailQtySumLabel under the name QTY_SUM.
        // Lines of 3 and 4 show 7.
        Column detailDataSetColumn39 = new Column();
        detailDataSetColumn39.setModel("STB_DTL.QTY");
        detailDataSetColumn39.setColumnName("QTY_SUM");
        detailDataSetColumn39.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        detailDataSetColumn39.setCalcType(2);

        // Sum of EXPD_QTY, shown by detailExpdQtySumLabel.
        Column detailDataSetColumn40 = new Column();
        detailDataSetColumn40.setEditable(false);
        detailDataSetColumn40.setModel("STB_DTL.EXPD_QTY");
        detailDataSetColumn40.setColumnName("EXPD_QTY_SUM");
        detailDataSetColumn40.setAgg(new AggDescriptor(null, "EXPD_QTY",
                new SumAggOperator()));
        detailDataSetColumn40.setCalcType(2);

        // Sum of VAL, shown by detailValSumLabel.
        Column detailDataSetColumn41 = new Column();
        detailDataSetColumn41.setModel("STB_DTL.VAL");
        detailDataSetColumn41.setColumnName("VAL_SUM");
        detailDataSetColumn41.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        detailDataSetColumn41.setCalcType(2);

        // Add the columns to detailDataSet.
        detailDataSet.setColumns(new Column[] {
                detailDataSetColumn1, detailDataSetColumn2,
                detailDataSetColumn3, detailDataSetColumn4,
                detailDataSetColumn5, detailDataSetColumn6,
                detailDataSetColumn7, detailDataSetColumn8,
                detailDataSetColumn9, detailDataSetColumn10,
                detailDataSetColumn11, detailDataSetColumn12,
                detailDataSetColumn13, detailDataSetColumn14,
                detailDataSetColumn15, detailDataSetColumn16,
                detailDataSetColumn17, detailDataSetColumn18,
                detailDataSetColumn19, detailDataSetColumn20,
                detailDataSetColumn21, detailDataSetColumn22,
                detailDataSetColumn23, detailDataSetColumn24,
                detailDataSetColumn25, detailDataSetColumn26,
                detailDataSetColumn27, detailDataSetColumn28,
                detailDataSetColumn29, detailDataSetColumn30,
                detailDataSetColumn31, detailDataSetColumn32,
                detailDataSetColumn33, detailDataSetColumn34,
                detailDataSetColumn35, detailDataSetColumn36,
                detailDataSetColumn37, detailDataSetColumn38,
                detailDataSetColumn39, detailDataSetColumn40,
                detailDataSetColumn41});

        // Configure the event listeners for detailDataSet.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

        // Initialize data sets.
        bxiDataSet = new StorageDataSet();
        // Configure the bxi data set.
        Column bxiDataSetColumn1 = new Column();
        bxiDataSetColumn1.setVisible(0);
        bxiDataSetColumn1.setModel("STB_DTL.PROD_ID");

        Column bxiDataSetColumn2 = new Column();
        // The change listener is added, and the column is marked custom-editable, but no custom
        // edit listener is registered here, unlike the product code in the detail set.
        bxiDataSetColumn2.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiDataSetColumn2.setCustomEditable(true);
        bxiDataSetColumn2.setModel("PRODUCT.PROD_CODE");

        Column bxiDataSetColumn3 = new Column();
        bxiDataSetColumn3.setVisible(0);
        bxiDataSetColumn3.setModel("STB_BXI.PROD_CLS_ID");

        Column bxiDataSetColumn4 = new Column();
        bxiDataSetColumn4.setCustomEditable(true);
        bxiDataSetColumn4.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiDataSetColumn4.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiDataSetColumn4.setModel("PROD_CLS.PROD_CLS_CODE");

        Column bxiDataSetColumn5 = new Column();
        bxiDataSetColumn5.setEditable(false);
        bxiDataSetColumn5.setModel("PROD_CLS.PROD_NAME");

        Column bxiDataSetColumn6 = new Column();
        bxiDataSetColumn6.setModel("PROD_CLS.UID_ADOPTED");
        bxiDataSetColumn6.setEditable(false);
        bxiDataSetColumn6.setVisible(0);

        Column bxiDataSetColumn7 = new Column();
        bxiDataSetColumn7.setVisible(0);
        bxiDataSetColumn7.setModel("PROD_CLS.SPEC_GRP_ID");

        Column bxiDataSetColumn8 = new Column();
        bxiDataSetColumn8.setVisible(0);
        bxiDataSetColumn8.setModel("PROD_CLS.QTY_DIGIT");

        Column bxiDataSetColumn9 = new Column();
        bxiDataSetColumn9.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiDataSetColumn9.setModel("STB_BXI.COLOR_ID");
        bxiDataSetColumn9.setVisible(0);

        Column bxiDataSetColumn10 = new Column();
        bxiDataSetColumn10.setCustomEditable(true);
        bxiDataSetColumn10.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiDataSetColumn10.setVisible(0);
        bxiDataSetColumn10.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
            new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        bxiDataSetColumn10.setModel("COLOR.COLOR_CODE");

        Column bxiDataSetColumn11 = new Column();
        bxiDataSetColumn11.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
            new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        bxiDataSetColumn11.setModel("COLOR.COLOR_NAME");
        bxiDataSetColumn11.setEditable(false);

        Column bxiDataSetColumn12 = new Column();
        bxiDataSetColumn12.setModel("PRODUCT.EDITION");
        bxiDataSetColumn12.setVisible(0);

        Column bxiDataSetColumn13 = new Column();
        bxiDataSetColumn13.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiDataSetColumn13.setEditable(false);
        bxiDataSetColumn13.setPickList(new PickListDescriptor(editionDataSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
            new String[] {"EDITION"}, "DESCRIPTION", true));

        Column bxiDataSetColumn14 = new Column();
        bxiDataSetColumn14.setVisible(0);
        bxiDataSetColumn14.setModel("STB_BXI.EGN_STR");

        Column bxiDataSetColumn15 = new Column();
        bxiDataSetColumn15.setVisible(0);
        bxiDataSetColumn15.setModel("STB_BXI.SAT_ID");

        Column bxiDataSetColumn16 = new Column();
        bxiDataSetColumn16.setModel("SAT.SAT_NUM");

        Column bxiDataSetColumn17 = new Column();
        bxiDataSetColumn17.setModel("SAT.SAT_NAME");
        bxiDataSetColumn17.setPickList(
            new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
            new String[] {"SAT_ID"}, "SAT_NAME", true));
        bxiDataSetColumn17.setEditable(false);
        bxiDataSetColumn17.setVisible(0);

        Column bxiDataSetColumn18 = new Column();
        bxiDataSetColumn18.setModel("SPEC.SPEC_ID");
        // Renamed BLK_SPEC_ID so it does not collide with the SPEC_ID-based columns 37 and 38 of
        // the same set. BLK_SPEC_NAME below looks up through this name.
        bxiDataSetColumn18.setColumnName("BLK_SPEC_ID");
        bxiDataSetColumn18.setVisible(0);

        Column bxiDataSetColumn19 = new Column();
        bxiDataSetColumn19.setModel("SPEC.SPEC_NUM");
        bxiDataSetColumn19.setColumnName("BLK_SPEC_NUM");
        bxiDataSetColumn19.setCustomEditable(true);
        bxiDataSetColumn19.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiDataSetColumn19.setVisible(0);

        Column bxiDataSetColumn20 = new Column();
        bxiDataSetColumn20.setModel("SPEC.SPEC_NAME");
        bxiDataSetColumn20.setColumnName("BLK_SPEC_NAME");
        bxiDataSetColumn20.setEditable(false);
        // The pick list writes to BLK_SPEC_ID, the renamed column. It must stay in step with the
        // setColumnName above.
        bxiDataSetColumn20.setPickList(
            new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                                   new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
        bxiDataSetColumn20.setVisible(0);

        Column bxiDataSetColumn21 = new Column();
        bxiDataSetColumn21.setEditable(false);
        bxiDataSetColumn21.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column bxiDataSetColumn22 = new Column();
        bxiDataSetColumn22.setEditable(false);
        bxiDataSetColumn22.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column bxiDataSetColumn23 = new Column();
        bxiDataSetColumn23.setModel("STB_BXI.UNIT_QTY");
        bxiDataSetColumn23.setVisible(0);

        Column bxiDataSetColumn24 = new Column();
        bxiDataSetColumn24.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
        bxiDataSetColumn24.setModel("STB_DTL.UNIT_PRICE");

        Column bxiDataSetColumn25 = new Column();
        bxiDataSetColumn25.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        bxiDataSetColumn25.setModel("STB_DTL.DISC_RATE");

        Column bxiDataSetColumn26 = new Column();
        bxiDataSetColumn26.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        bxiDataSetColumn26.setModel("STB_DTL.FNL_PRICE");

        Column bxiDataSetColumn27 = new Column();
        bxiDataSetColumn27.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        bxiDataSetColumn27.setModel("STB_DTL.TAX_RATE");

        Column bxiDataSetColumn28 = new Column();
        bxiDataSetColumn28.setEditable(false);
        bxiDataSetColumn28.setModel("STB_DTL.TAX");

        Column bxiDataSetColumn29 = new Column();
        bxiDataSetColumn29.setVisible(0);
        bxiDataSetColumn29.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
        bxiDataSetColumn29.setModel("STB_DTL.MK_UNIT_PRICE");

        Column bxiDataSetColumn30 = new Column();
        bxiDataSetColumn30.setVisible(0);
        bxiDataSetColumn30.setModel("STB_DTL.APP_PRICE");

        Column bxiDataSetColumn31 = new Column();
        bxiDataSetColumn31.setVisible(0);
        bxiDataSetColumn31.setModel("STB_DTL.UNIT_COST");

        Column bxiDataSetColumn32 = new Column();
        bxiDataSetColumn32.setEditable(false);
        bxiDataSetColumn32.setModel("STB_BXI.EXPD_BOX");

        // EXPD_BOX_QTY is a per-row calculated column (calc type 1) built on the STB_DTL.EXPD_QTY
        // model. Its value is filled by calculation, not by storage.
        Column bxiDataSetColumn33 = new Column();
        bxiDataSetColumn33.setModel("STB_DTL.EXPD_QTY");
        bxiDataSetColumn33.setColumnName("EXPD_BOX_QTY");
        bxiDataSetColumn33.setEditable(false);
        bxiDataSetColumn33.setCalcType(1);

        Column bxiDataSetColumn34 = new Column();
        bxiDataSetColumn34.setModel("STB_BXI.BOX");

        Column bxiDataSetColumn35 = new Column();
        // BOX_QTY is calculated per row.
        bxiDataSetColumn35.setModel("STB_DTL.QTY");
        bxiDataSetColumn35.setColumnName("BOX_QTY");
        bxiDataSetColumn35.setEditable(false);
        bxiDataSetColumn35.setCalcType(1);

        Column bxiDataSetColumn36 = new Column();
        // BOX_VAL is calculated per row.
        bxiDataSetColumn36.setModel("STB_DTL.VAL");
        bxiDataSetColumn36.setColumnName("BOX_VAL");
        bxiDataSetColumn36.setEditable(false);
        bxiDataSetColumn36.setCalcType(1);

        Column bxiDataSetColumn37 = new Column();
        bxiDataSetColumn37.setVisible(0);
        bxiDataSetColumn37.setModel("PRODUCT.SPEC_ID");

        Column bxiDataSetColumn38 = new Column();
        bxiDataSetColumn38.setPickList(
            new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                                   new String[] {"SPEC_ID"}, "SPEC_NUM", true));
        bxiDataSetColumn38.setVisible(0);
        bxiDataSetColumn38.setModel("SPEC.SPEC_NUM");

        Column bxiDataSetColumn39 = new Column();
        bxiDataSetColumn39.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        // The quantity entered on a bxi row sits on the EGN_TBL_DTL.QTY model, and its listener
        // reacts to edits.
        bxiDataSetColumn39.setModel("EGN_TBL_DTL.QTY");

        Column bxiDataSetColumn40 = new Column();
        bxiDataSetColumn40.setEditable(false);
        bxiDataSetColumn40.setModel("STB_DTL.VAL");

        Column bxiDataSetColumn41 = new Column();
        bxiDataSetColumn41.setEditable(false);
        bxiDataSetColumn41.setVisible(0);
        bxiDataSetColumn41.setModel("STB_DTL.MKV");

        Column bxiDataSetColumn42 = new Column();
        bxiDataSetColumn42.setEditable(false);
        bxiDataSetColumn42.setVisible(0);
        bxiDataSetColumn42.setModel("STB_DTL.COST");

        Column bxiDataSetColumn43 = new Column();
        bxiDataSetColumn43.setModel("STB_BXI.REMARKS");

        // LINE_NUM has no model, so its type is set by hand: data type 10, precision 10, scale 0,
        // which makes it a whole number of up to 10 digits. MAX_LINE_NUM aggregates over it by
        // this name.
        Column bxiDataSetColumn44 = new Column();
        bxiDataSetColumn44.setVisible(0);
        bxiDataSetColumn44.setScale(0);
        bxiDataSetColumn44.setPrecision(10);
        bxiDataSetColumn44.setDataType(10);
        bxiDataSetColumn44.setColumnName("LINE_NUM");

        Column bxiDataSetColumn45 = new Column();
        bxiDataSetColumn45.setVisible(0);
        bxiDataSetColumn45.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxiDataSetColumn45.setCalcType(2);
        bxiDataSetColumn45.setModel("STB_BXI.LINE_NUM");
        bxiDataSetColumn45.setColumnName("MAX_LINE_NUM");

        // The sum aggregates below total the per-row columns by their renamed names. For example,
        // two rows of EXPD_BOX 2 and 3 give EXPD_BOX_SUM 5.
        Column bxiDataSetColumn46 = new Column();
        bxiDataSetColumn46.setVisible(0);
        bxiDataSetColumn46.setModel("STB_BXI.EXPD_BOX");
        bxiDataSetColumn46.setColumnName("EXPD_BOX_SUM");
        bxiDataSetColumn46.setAgg(new AggDescriptor(null, "EXPD_BOX", new SumAggOperator()));
        bxiDataSetColumn46.setCalcType(2);

        // Sums the calculated EXPD_BOX_QTY column, not a stored one.
        Column bxiDataSetColumn47 = new Column();
        bxiDataSetColumn47.setVisible(0);
        bxiDataSetColumn47.setModel("STB_DTL.EXPD_QTY");
        bxiDataSetColumn47.setColumnName("EXPD_BOX_QTY_SUM");
        bxiDataSetColumn47.setAgg(new AggDescriptor(null, "EXPD_BOX_QTY", new SumAggOperator()));
        bxiDataSetColumn47.setCalcType(2);

        Column bxiDataSetColumn48 = new Column();
        bxiDataSetColumn48.setVisible(0);
        bxiDataSetColumn48.setModel("STB_BXI.BOX");
        bxiDataSetColumn48.setColumnName("BOX_SUM");
        bxiDataSetColumn48.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        bxiDataSetColumn48.setCalcType(2);

        // Sums the calculated BOX_QTY. Two boxes holding 12 and 8 give 20.
        Column bxiDataSetColumn49 = new Column();
        bxiDataSetColumn49.setVisible(0);
        bxiDataSetColumn49.setModel("STB_DTL.QTY");
        bxiDataSetColumn49.setColumnName("BOX_QTY_SUM");
        bxiDataSetColumn49.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        bxiDataSetColumn49.setCalcType(2);

        // Sums the calculated BOX_VAL column.
        Column bxiDataSetColumn50 = new Column();
        bxiDataSetColumn50.setVisible(0);
        bxiDataSetColumn50.setModel("STB_DTL.VAL");
        bxiDataSetColumn50.setColumnName("BOX_VAL_SUM");
        bxiDataSetColumn50.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        bxiDataSetColumn50.setCalcType(2);

        // The order in this array differs from the numbering, which sets the column position in
        // the bxi table. Columns 24 to 31, 41 and 42 are placed before the box-unit and SAT
        // columns.
        bxiDataSet.setColumns(new Column[] {
                bxiDataSetColumn1, bxiDataSetColumn2,
                bxiDataSetColumn3, bxiDataSetColumn4,
                bxiDataSetColumn5, bxiDataSetColumn6, bxiDataSetColumn7,
                bxiDataSetColumn8, bxiDataSetColumn9, bxiDataSetColumn10,
                bxiDataSetColumn11, bxiDataSetColumn12, bxiDataSetColumn13,
                bxiDataSetColumn24,
                bxiDataSetColumn25, bxiDataSetColumn26, bxiDataSetColumn27,
                bxiDataSetColumn28, bxiDataSetColumn29, bxiDataSetColumn41,
                bxiDataSetColumn30, bxiDataSetColumn31, bxiDataSetColumn42,
                bxiDataSetColumn14, bxiDataSetColumn15, bxiDataSetColumn16,
                bxiDataSetColumn17,
                bxiDataSetColumn23, bxiDataSetColumn18, bxiDataSetColumn19,
                bxiDataSetColumn20, bxiDataSetColumn37, bxiDataSetColumn38,
                bxiDataSetColumn21,
                bxiDataSetColumn22, bxiDataSetColumn39, bxiDataSetColumn40,
                bxiDataSetColumn32, bxiDataSetColumn33, bxiDataSetColumn34,
                bxiDataSetColumn35, bxiDataSetColumn36,
                bxiDataSetColumn43,
                bxiDataSetColumn44, bxiDataSetColumn45, bxiDataSetColumn48,
                bxiDataSetColumn49, bxiDataSetColumn50, bxiDataSetColumn46,
                bxiDataSetColumn47
        });

        // Open data sets.
        bxiDataSet.open();
        // Initialize data sets.
        boxDataSet = new StorageDataSet();
        // Configure the event listeners for boxDataSet.
        boxDataSet.addEditListener(new BoxDataSetEditListener());

        // Configure the box data set.
        Column boxDataSetColumn1 = new Column();
        boxDataSetColumn1.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
        boxDataSetColumn1.setModel("STB_BOX.BOX_CODE");

        Column boxDataSetColumn2 = new Column();
        boxDataSetColumn2.setVisible(0);
        boxDataSetColumn2.setModel("STB_BOX.LINE_NUM");

        Column boxDataSetColumn3 = new Column();
        boxDataSetColumn3.setModel("STB_BOX.BOX");

        // Declared as column 11 but listed third, right after LINE_NUM, in the array below.
        Column boxDataSetColumn11 = new Column();
        boxDataSetColumn11.setModel("STB_BOX.EXPD_BOX");

        Column boxDataSetColumn4 = new Column();
        boxDataSetColumn4.setVisible(0);
        boxDataSetColumn4.setModel("BOX.BXI_ENABLED");

        Column boxDataSetColumn5 = new Column();
        boxDataSetColumn5.setVisible(0);
        boxDataSetColumn5.setModel("BOX.PROD_CLS_ID");

        Column boxDataSetColumn6 = new Column();
        boxDataSetColumn6.setModel("BOX.COLOR_ID");
        boxDataSetColumn6.setVisible(0);

        Column boxDataSetColumn7 = new Column();
        boxDataSetColumn7.setModel("PRODUCT.EDITION");
        boxDataSetColumn7.setVisible(0);

        Column boxDataSetColumn8 = new Column();
        boxDataSetColumn8.setVisible(0);
        boxDataSetColumn8.setModel("BOX.EGN_STR");

        Column boxDataSetColumn9 = new Column();
        boxDataSetColumn9.setVisible(0);
        boxDataSetColumn9.setModel("BOX.SAT_ID");

        // Highest box LINE_NUM, the same pattern as in the detail and bxi sets.
        Column boxDataSetColumn10 = new Column();
        boxDataSetColumn10.setVisible(0);
        boxDataSetColumn10.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        boxDataSetColumn10.setCalcType(2);
        boxDataSetColumn10.setModel("STB_BOX.LINE_NUM");
        boxDataSetColumn10.setColumnName("MAX_LINE_NUM");

        boxDataSet.setColumns(new Column[] {
                              boxDataSetColumn1, boxDataSetColumn2,
                              boxDataSetColumn11, boxDataSetColumn3,
                              boxDataSetColumn4, boxDataSetColumn5,
                              boxDataSetColumn6, boxDataSetColumn7,
                              boxDataSetColumn8, boxDataSetColumn9,
                              boxDataSetColumn10});

        boxDataSet.open();

        // Insert and update are disabled, so rows in this set can only be removed by users through
        // the uid actions. Its edit listener still observes those removals.
        uidDataSet = new StorageDataSet();
        uidDataSet.addEditListener(new UidDataSetEditListener());
        uidDataSet.setEnableInsert(false);
        uidDataSet.setEnableUpdate(false);
        Column uidDataSetColumn1 = new Column();
        uidDataSetColumn1.setModel("STB_UID.PROD_UID");

        Column uidDataSetColumn2 = new Column();
        uidDataSetColumn2.setModel("STB_UID.PROD_ID");
        uidDataSetColumn2.setVisible(0);

        Column uidDataSetColumn3 = new Column();
        uidDataSetColumn3.setModel("STB_UID.QTY");

        uidDataSet.setColumns(new Column[] {
                              uidDataSetColumn1, uidDataSetColumn2,
                              uidDataSetColumn3});
        uidDataSet.open();

        detailSummaryExtendedPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) detailSummaryExtendedPanel.getLayout()).rowHeights = new int[] {5,5,5};
        ((GridBagLayout) detailSummaryExtendedPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
        masterPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) masterPanel.getLayout()).rowHeights = new int[] {0,5,0,5};
        ((GridBagLayout) masterPanel.getLayout()).columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        this.setTitle(DataModel.getDefault().getCaption("GRN"));
        // The pane size scales with the table row height. A row height of 16 gives 160 by 160 for
        // the list and 400 by 208 for the detail.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 13));

        // Create and layout the children.
        grnNumLabel = new JLabel();
        grnNumLabel.setText(DataModel.getDefault().getLabel("GRN.GRN_NUM"));
        masterPanel.add(grnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docNumberField = new JdbTextField();
        docNumberField.setColumns(8);
        // Bound to STB_NUM, not GRN_NUM, even though the label beside it is captioned from
        // GRN.GRN_NUM.
        docNumberField.setDataSet(masterDataSet);
        docNumberField.setColumnName("STB_NUM");
        docNumberField.setEditable(false);
        masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("STB.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvModeLabel = new JLabel();
        rcvModeLabel.setText(DataModel.getDefault().getLabel("GRN.RCV_MODE"));
        // The activeCaption foreground sets this label apart from the plain labels. The same color
        // is used on the other labels given it in this method.
        rcvModeLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(rcvModeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvModeCombo = new JdbComboBox();
        rcvModeCombo.setDataSet(masterDataSet);
        rcvModeCombo.setColumnName("RCV_MODE_DESC");
        masterPanel.add(rcvModeCombo, new GridBagConstraints(8, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        warehNumLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehPanel = new JPanel();
        warehPanel.setLayout(new BorderLayout());
        masterPanel.add(warehPanel, new GridBagConstraints(2, 2, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumField = new JdbTextField();
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehPanel.add(warehNumField);

        warehNumButton = ldgStbLookupButton = new JdbButton();
        warehNumButton.setDataSet(masterDataSet);
        warehNumButton.setColumnName("WAREH_NUM");
        warehNumButton.setMargin(new Insets(0, 0, 0, 0));
        // The icon is loaded from the classpath. getResource returns null if the image is missing,
        // and ImageIcon then throws when it is built.
        warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehPanel.add(warehNumButton, BorderLayout.EAST);

        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehNameField = new JdbTextField();
        warehNameField.setEditable(false);
        warehNameField.setDataSet(masterDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        // Spans grid columns 5 to 8 so the name fills the rest of the row.
        masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The order of extOpMenu follows the document workflow: confirm, suspend, abolish, accept,
        // receive, store, then reports and scans. Separators split the groups.
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setAction(this.confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setAction(this.redoAction);
        extOpMenu.add(redoMenuItem);

        extOpMenu.addSeparator();

        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setAction(this.suspendAction);
        extOpMenu.add(suspendMenuItem);

        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(this.resumeAction);
        extOpMenu.add(resumeMenuItem);

        extOpMenu.addSeparator();

        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(this.abolishAction);
        extOpMenu.add(abolishMenuItem);

        extOpMenu.addSeparator();

        startAcceptMenuItem = new JMenuItem();
        startAcceptMenuItem.setAction(this.startAcceptAction);
        extOpMenu.add(startAcceptMenuItem);

        stopAcceptMenuItem = new JMenuItem();
        stopAcceptMenuItem.setAction(this.stopAcceptAction);
        extOpMenu.add(stopAcceptMenuItem);

        acceptMenuItem = new JMenuItem();
        acceptMenuItem.setAction(this.acceptAction);
        extOpMenu.add(acceptMenuItem);

        reverseAcceptMenuItem = new JMenuItem();
        reverseAcceptMenuItem.setAction(this.reverseAcceptAction);
        extOpMenu.add(reverseAcceptMenuItem);

        extOpMenu.addSeparator();

        receiveMenuItem = new JMenuItem();
        receiveMenuItem.setAction(this.receiveAction);
        extOpMenu.add(receiveMenuItem);

        reverseReceiveMenuItem = new JMenuItem();
        reverseReceiveMenuItem.setAction(this.reverseReceiveAction);
        extOpMenu.add(reverseReceiveMenuItem);

        extOpMenu.addSeparator();

        startStoreMenuItem = new JMenuItem();
        startStoreMenuItem.setAction(this.startStoreAction);
        extOpMenu.add(startStoreMenuItem);

        stopStoreMenuItem = new JMenuItem();
        stopStoreMenuItem.setAction(this.stopStoreAction);
        extOpMenu.add(stopStoreMenuItem);

        storeMenuItem = new JMenuItem();
        storeMenuItem.setAction(this.storeAction);
        extOpMenu.add(storeMenuItem);

        reverseStoreMenuItem = new JMenuItem();
        reverseStoreMenuItem.setAction(this.reverseStoreAction);
        extOpMenu.add(reverseStoreMenuItem);

        extOpMenu.addSeparator();

        receivingReportListMenuItem = new JMenuItem();
        receivingReportListMenuItem.setAction(this.receivingReportListAction);
        extOpMenu.add(receivingReportListMenuItem);

        putAwayNoteListMenuItem = new JMenuItem();
        putAwayNoteListMenuItem.setAction(this.putAwayNoteListAction);
        extOpMenu.add(putAwayNoteListMenuItem);

        boxListMenuItem = new JMenuItem();
        boxListMenuItem.setAction(this.boxListAction);
        extOpMenu.add(boxListMenuItem);

        extOpMenu.addSeparator();

        deliverScanMenuItem = new JMenuItem();
        deliverScanMenuItem.setAction(this.deliverScanAction);
        extOpMenu.add(deliverScanMenuItem);

        receiveRcrMenuItem = new JMenuItem();
        receiveRcrMenuItem.setAction(this.receiveRcrAction);
        extOpMenu.add(receiveRcrMenuItem);

        oprPanel = new JPanel();
        oprPanel.setLayout(new GridBagLayout());
        formFooterPanel.add(oprPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprPanel.add(oprLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        oprPanel.add(oprNumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        oprPanel.add(oprNameLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        footerWestPanel = new JPanel();
        formFooterPanel.add(footerWestPanel, BorderLayout.WEST);

        progressDescLabel = new JdbLabel();
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        footerWestPanel.add(progressDescLabel);

        suspendedLabel = hintLabel = new JLabel();
        suspendedLabel.setForeground(SystemColor.RED);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        footerWestPanel.add(suspendedLabel);

        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        footerWestPanel.add(cancelledLabel);

        detailToolBar.addSeparator();

        detailActionButton = new JButton();
        detailActionButton.setAction(this.detailImportAction);
        // Clearing the text leaves only the action's icon on the toolbar button. The action still
        // supplies the tooltip and the enabled state.
        detailActionButton.setText("");
        detailToolBar.add(detailActionButton);

        detailToolBar.addSeparator();

        detailAssisInfoCheckBox = new JCheckBox();
        // Toggles for the extra info and input panels. Both panels start hidden below.
        detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
        detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(detailAssisInfoCheckBox);

        detailAssisInputCheck = new JCheckBox();
        detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
        detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(detailAssisInputCheck);

        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // Uses an ActionListener, unlike the two item listeners above. It fires on a user click,
        // not on a setSelected call made from code.
        spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(spreadCheckBox);

        detailTtlExpdQtyLabel = new JLabel();
        detailTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
        detailSummaryExtendedPanel.add(detailTtlExpdQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailExpdQtySumLabel = new JdbLabel();
        detailExpdQtySumLabel.setDataSet(detailDataSet);
        detailExpdQtySumLabel.setColumnName("EXPD_QTY_SUM");
        detailSummaryExtendedPanel.add(detailExpdQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlQtyLabel = new JLabel();
        detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
        detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlValLabel = new JLabel();
        detailTtlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
        detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailValSumLabel = new JdbLabel();
        detailValSumLabel.setDataSet(detailDataSet);
        detailValSumLabel.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(detailValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        detailSummarySpacerPanel = new JPanel();
        // The only component with a weight of 1, so it takes the spare width and keeps the sums
        // left-aligned.
        detailSummaryExtendedPanel.add(detailSummarySpacerPanel, new GridBagConstraints(10, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailFooterInnerPanel = new JPanel();
        detailFooterInnerPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(detailFooterInnerPanel, BorderLayout.NORTH);

        pssInfoPanel = new PssInfoPanel();
        detailFooterInnerPanel.add(pssInfoPanel, BorderLayout.NORTH);
        // Added to the layout first and hidden after, so showing it later needs only
        // setVisible(true), with no re-layout code.
        pssInfoPanel.setVisible(false);

        productInputPanel = new ProductInputPanel();
        detailFooterInnerPanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().
                          getCaption("BXI_INFO"), null, bxiPanel, null);

        // The toolbar title is the TOOL_BAR_OF caption with the BXI caption filled in through
        // MessageFormat.
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                      getCaption("TOOL_BAR_OF"),
                                      DataModel.getDefault().getCaption("BXI"))
                                  );
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        bxiFirstButton = new JButton();
        bxiFirstButton.setAction(this.bxiNewAction);
        bxiFirstButton.setText("");
        bxiToolBar.add(bxiFirstButton);

        bxiSecondButton = new JButton();
        bxiSecondButton.setAction(this.bxiBatchAction);
        bxiSecondButton.setText("");
        bxiToolBar.add(bxiSecondButton);

        bxiThirdButton = new JButton();
        bxiThirdButton.setAction(this.bxiDeleteAction);
        bxiThirdButton.setText("");
        bxiToolBar.add(bxiThirdButton);

        bxiFourthButton = new JButton();
        bxiFourthButton.setAction(this.bxiClearAction);
        bxiFourthButton.setText("");
        bxiToolBar.add(bxiFourthButton);

        bxiToolBar.addSeparator();

        bxiImportButton = new JButton();
        bxiImportButton.setAction(this.bxiImportAction);
        bxiImportButton.setText("");
        bxiToolBar.add(bxiImportButton);

        bxiToolBar.addSeparator();

        bxiAssisInputCheckBox = new JCheckBox();
        bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);

        bxiTableScroll = new TableScrollPane();
        bxiPanel.add(bxiTableScroll);

        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        // Its keys-validate and navigation listeners are registered here. It is not bound to a
        // data set in this method.
        detailTdDataSet = boxHeaderDataSet = new TdDataSet();
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());

        // The bxi table shows its rows through this data set.
        bxiTdDataSet = boxDataSet2 = new TdDataSet();
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());

        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiTable.setDataSet(bxiDataSet);

        bxiTableScroll.setViewportView(bxiTable);
        bxiTableScroll.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25,
             bxiTable.getRowHeight() * 13));
        // The final binding is to the wrapper, so the user edits through bxiTdDataSet rather than
        // bxiDataSet directly.
        bxiTable.setDataSet(bxiTdDataSet);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bxiPanel.add(bottomPanel, BorderLayout.SOUTH);

        bxiSummaryPanel = new JPanel();
        bxiSummaryPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) bxiSummaryPanel.getLayout()).rowHeights = new int[] {5,0,5};
        ((GridBagLayout) bxiSummaryPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        bottomPanel.add(bxiSummaryPanel, BorderLayout.WEST);

        bxiTtlExpdBoxLabel = new JLabel();
        bxiTtlExpdBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_BOX"));
        bxiSummaryPanel.add(bxiTtlExpdBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlExpdBoxValue = new JdbLabel();
        bxiTtlExpdBoxValue.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiTtlExpdBoxValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Shows 0 until the value is set from elsewhere. No column name is given for this label
        // here.
        bxiTtlExpdBoxValue.setText("0");

        bxiTtlExpdQtyLabel = new JLabel();
        bxiTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
        bxiSummaryPanel.add(bxiTtlExpdQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlExpdQtyValue = new JdbLabel();
        bxiTtlExpdQtyValue.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiTtlExpdQtyValue, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlExpdQtyValue.setText("0");

        bxiTtlBoxLabel = new JLabel();
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
        bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxSumLabel = new JdbLabel();
        boxSumLabel.setDataSet(bxiTdDataSet);
        boxSumLabel.setText("0");
        bxiSummaryPanel.add(boxSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlQtyLabel = new JLabel();
        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
        bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxQtySumLabel = new JdbLabel();
        boxQtySumLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(boxQtySumLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxQtySumLabel.setText("0");

        bxiTtlValLabel = new JLabel();
        bxiTtlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
        bxiSummaryPanel.add(bxiTtlValLabel, new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxValSumLabel = new JdbLabel();
        boxValSumLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(boxValSumLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxValSumLabel.setText("0");

        bxiLinePanel = new JPanel();
        bxiLinePanel.setLayout(new GridBagLayout());
        bottomPanel.add(bxiLinePanel, BorderLayout.EAST);

        bxiLineCountLabel = new JLabel();
        bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiLinePanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiCountLabel = new JLabel();
        // Starts at 0 before any bxi rows exist.
        bxiCountLabel.setText("0");
        bxiLinePanel.add(bxiCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxPanel = panel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().
                          getCaption("BOX_INFO"), null, boxPanel, null);

        boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                      getCaption("TOOL_BAR_OF"),
                                      DataModel.getDefault().getCaption("BOX"))
                                  );
        // PAGE_START and PAGE_END equal NORTH and SOUTH for left-to-right layouts.
        boxPanel.add(boxToolBar, BorderLayout.PAGE_START);
        boxFirstButton = new JButton();
        boxFirstButton.setAction(this.boxNewAction);
        boxFirstButton.setText("");
        boxToolBar.add(boxFirstButton);

        boxSecondButton = new JButton();
        boxSecondButton.setAction(this.boxDeleteAction);
        boxSecondButton.setText("");
        boxToolBar.add(boxSecondButton);

        boxThirdButton = new JButton();
        boxThirdButton.setAction(this.boxClearAction);
        boxThirdButton.setText("");
        boxToolBar.add(boxThirdButton);

        boxToolBar.addSeparator();

        boxImportButton = new JButton();
        boxImportButton.setAction(this.boxImportAction);
        boxImportButton.setText("");
        boxToolBar.add(boxImportButton);

        boxToolBar.addSeparator();

        boxAssisInputCheckBox = checkBox = new JCheckBox();
        boxAssisInputCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
        boxAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(boxAssisInputCheckBox);

        boxFooterPanel = new JPanel();
        boxFooterPanel.setLayout(new BorderLayout());
        boxPanel.add(boxFooterPanel, BorderLayout.PAGE_END);

        boxFillerPanel = new JPanel();
        boxFooterPanel.add(boxFillerPanel);

        boxSummaryPanel = new JPanel();
        boxFooterPanel.add(boxSummaryPanel, BorderLayout.EAST);

        boxLineCountLabel = new JLabel();
        boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        boxSummaryPanel.add(boxLineCountLabel);

        boxCountLabel = new JLabel();
        // Starts at 0 before any box rows are loaded.
        boxCountLabel.setText("0");
        boxSummaryPanel.add(boxCountLabel);

        boxTableScroll = new TableScrollPane();
        boxPanel.add(boxTableScroll, BorderLayout.CENTER);

        boxTable = new JdbTable();
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxDataSet);
        // The box table reacts to mouse events through its own listener, in addition to the
        // toolbar actions.
        boxTable.addMouseListener(new BoxTableMouseListener());
        boxTableScroll.setViewportView(boxTable);
        boxTableScroll.setPreferredSize(new Dimension(boxTable.getRowHeight()
                                                      * 25,
                                                      boxTable.getRowHeight() *
                                                      13));

        bxiInputWrapPanel = new JPanel();
        bxiInputWrapPanel.setLayout(new BorderLayout());
        // The bxi input panel sits above the summary row in bottomPanel and starts hidden.
        bottomPanel.add(bxiInputWrapPanel, BorderLayout.NORTH);

        productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputWrapPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);

        boxInputWrapPanel = new JPanel();
        boxInputWrapPanel.setLayout(new BorderLayout());
        // The box input panel sits above the box summary and starts hidden.
        boxFooterPanel.add(boxInputWrapPanel, BorderLayout.NORTH);

        boxInputPanel = new BoxInputPanel();
        boxInputWrapPanel.add(boxInputPanel, BorderLayout.SOUTH);
        boxInputPanel.setVisible(false);

        uidPanel = boxTabPanel = new JPanel();
        uidPanel.setLayout(new BorderLayout());
        // The tab title is the INFO_OF caption with the UID caption filled in.
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().
                                               getCaption("INFO_OF"),
                                               DataModel.getDefault().
                                               getCaption("UID")), null,
                          uidPanel, null);

        uidToolBar = new JToolBar();
        uidPanel.add(uidToolBar, BorderLayout.NORTH);

        uidDeleteButton = new JButton();
        uidDeleteButton.setAction(this.uidDeleteAction);
        uidDeleteButton.setText("");
        uidToolBar.add(uidDeleteButton);

        uidClearButton = new JButton();
        uidClearButton.setAction(this.uidClearAction);
        uidClearButton.setText("");
        uidToolBar.add(uidClearButton);

        uidTableScroll = new TableScrollPane();
        uidPanel.add(uidTableScroll, BorderLayout.CENTER);

        uidTable = new JdbTable();
        uidTable.setName("uidTable");
        uidTable.setDataSet(uidDataSet);
        uidTableScroll.setViewportView(uidTable);
        uidTableScroll.setPreferredSize(new Dimension(uidTable.getRowHeight() *
                25,
                uidTable.getRowHeight() * 13));

        uidFooterPanel = new JPanel();
        uidFooterPanel.setLayout(new BorderLayout());
        uidPanel.add(uidFooterPanel, BorderLayout.PAGE_END);

        uidCountPanel = new JPanel();
        uidCountPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) uidCountPanel.getLayout()).rowHeights = new int[] {5,0,5};
        ((GridBagLayout) uidCountPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5};
        uidFooterPanel.add(uidCountPanel, BorderLayout.EAST);

        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        uidCountPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        uidCountLabel = new JLabel();
        // Starts at 0 before any uid rows exist.
        uidCountLabel.setText("0");
        uidCountPanel.add(uidCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();
        basicInfoPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) basicInfoPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5,0,5,0,5};
        ((GridBagLayout) basicInfoPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};

        detailPane.addTab(DataModel.getDefault().
                          getCaption("BASIC_INFO"), null, basicInfoPanel, null);

        fsclDateAptdLabel = new JLabel();
        fsclDateAptdLabel.setForeground(SystemColor.activeCaption);
        fsclDateAptdLabel.setText(DataModel.getDefault().
                                  getLabel("STB.FSCL_DATE_APTD"));
        basicInfoPanel.add(fsclDateAptdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclDateAptdCombo = new JdbComboBox();
        fsclDateAptdCombo.setDataSet(masterDataSet);
        // An empty prototype keeps the combo's preferred width from growing with its items. The
        // HORIZONTAL fill then sizes it to the column.
        fsclDateAptdCombo.setPrototypeDisplayValue("");
        fsclDateAptdCombo.setColumnName("FSCL_DATE_APTD_DESC");
        basicInfoPanel.add(fsclDateAptdCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclDateLabel = new JLabel();
        fsclDateLabel.setText(DataModel.getDefault().getLabel("STB.FSCL_DATE"));
        basicInfoPanel.add(fsclDateLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fiscalDatePicker = new JdbDatePicker();
        fiscalDatePicker.setDataSet(masterDataSet);
        fiscalDatePicker.setColumnName("FSCL_DATE");
        basicInfoPanel.add(fiscalDatePicker, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        effectiveLabel = new JLabel();
        effectiveLabel.setText(DataModel.getDefault().getLabel("STB.EFFECTIVE"));
        basicInfoPanel.add(effectiveLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        effectiveDescField = new JdbTextField();
        effectiveDescField.setEditable(false);
        effectiveDescField.setColumns(10);
        effectiveDescField.setDataSet(masterDataSet);
        effectiveDescField.setColumnName("EFFECTIVE_DESC");
        basicInfoPanel.add(effectiveDescField, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        lgcWarehNumLabel = new JLabel();
        lgcWarehNumLabel.setText(DataModel.getDefault().getLabel("LGC_WAREH.LGC_WAREH_NUM"));
        basicInfoPanel.add(lgcWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        lgcWarehNumPanel = new JPanel();
        basicInfoPanel.add(lgcWarehNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lgcWarehNumPanel.setLayout(new BorderLayout());

        lgcWarehNumField = new JdbTextField();
        lgcWarehNumField.setColumnName("LGC_WAREH_NUM");
        lgcWarehNumField.setDataSet(masterDataSet);
        lgcWarehNumPanel.add(lgcWarehNumField, BorderLayout.CENTER);

        lgcWarehNumButton = remarkButton = new JdbButton();
        lgcWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        lgcWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        lgcWarehNumButton.setColumnName("LGC_WAREH_NUM");
        lgcWarehNumButton.setDataSet(masterDataSet);
        lgcWarehNumPanel.add(lgcWarehNumButton, BorderLayout.EAST);

        lgcWarehNameLabel = new JLabel();
        lgcWarehNameLabel.setText(DataModel.getDefault().getLabel("LGC_WAREH.LGC_WAREH_NAME"));
        basicInfoPanel.add(lgcWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        lgcWarehNameField = new JdbTextField();
        lgcWarehNameField.setEditable(false);
        lgcWarehNameField.setColumnName("LGC_WAREH_NAME");
        lgcWarehNameField.setDataSet(masterDataSet);
        basicInfoPanel.add(lgcWarehNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeLabel = new JLabel();
        srcDocTypeLabel.setText(DataModel.getDefault().getLabel("STB.SRC_DOC_TYPE"));
        basicInfoPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCombo = sourceDocTypeCombo = new JdbComboBox();
        // Eight 'A' characters fix the preferred width, whatever the description lengths.
        srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        srcDocTypeCombo.setEditable(false);
        srcDocTypeCombo.setDataSet(masterDataSet);
        srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
        basicInfoPanel.add(srcDocTypeCombo, new GridBagConstraints(2, 5, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumLabel = hyperlinkLabel = new JLabel();
        srcDocNumLabel.setText(DataModel.getDefault().getLabel("STB.SRC_DOC_NUM"));
        basicInfoPanel.add(srcDocNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumPanel = new JPanel();
        srcDocNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(srcDocNumPanel, new GridBagConstraints(5, 5, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumField = sourceDocNumField = new JdbTextField();
        srcDocNumField.setDataSet(masterDataSet);
        srcDocNumField.setColumnName("SRC_DOC_NUM");
        // The source document number also reacts to mouse events, besides its chooser button.
        srcDocNumField.addMouseListener(new SrcDocNumMouseListener());
        srcDocNumPanel.add(srcDocNumField);

        srcDocNoButton = new JdbButton();
        srcDocNoButton.setDataSet(masterDataSet);
        srcDocNoButton.setColumnName("SRC_DOC_NUM");
        srcDocNoButton.setMargin(new Insets(0, 0, 0, 0));
        srcDocNoButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        srcDocNumPanel.add(srcDocNoButton, BorderLayout.EAST);

        cntrNumLabel = new JLabel();
        cntrNumLabel.setText(DataModel.getDefault().getLabel("STB.CNTR_NUM"));
        basicInfoPanel.add(cntrNumLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        cntrNumField = new JdbTextField();
        cntrNumField.setColumns(10);
        cntrNumField.setEditable(false);
        cntrNumField.setDataSet(masterDataSet);
        cntrNumField.setColumnName("CNTR_NUM");
        basicInfoPanel.add(cntrNumField, new GridBagConstraints(8, 5, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ldgStbNumLabel = new JLabel();
        ldgStbNumLabel.setText(DataModel.getDefault().getLabel("STB.LDG_STB_NUM"));
        basicInfoPanel.add(ldgStbNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ldgStbNumField = new JdbTextField();
        ldgStbNumField.setColumns(10);
        ldgStbNumField.setEditable(false);
        ldgStbNumField.setDataSet(masterDataSet);
        ldgStbNumField.setColumnName("LDG_STB_NUM");
        basicInfoPanel.add(ldgStbNumField, new GridBagConstraints(2, 7, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdQtyLabel = new JLabel();
        ttlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
        basicInfoPanel.add(ttlExpdQtyLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdQtyField = new JdbTextField();
        ttlExpdQtyField.setColumns(10);
        ttlExpdQtyField.setEditable(false);
        ttlExpdQtyField.setDataSet(masterDataSet);
        ttlExpdQtyField.setColumnName("TTL_EXPD_QTY");
        basicInfoPanel.add(ttlExpdQtyField, new GridBagConstraints(5, 7, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdBoxLabel = new JLabel();
        ttlExpdBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_BOX"));
        basicInfoPanel.add(ttlExpdBoxLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdBoxField = new JdbTextField();
        ttlExpdBoxField.setEditable(false);
        ttlExpdBoxField.setColumns(10);
        ttlExpdBoxField.setDataSet(masterDataSet);
        ttlExpdBoxField.setColumnName("TTL_EXPD_BOX");
        basicInfoPanel.add(ttlExpdBoxField, new GridBagConstraints(8, 7, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyField = new JdbTextField();
        ttlQtyField.setEditable(false);
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
        basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxField = new JdbTextField();
        ttlBoxField.setEditable(false);
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setColumnName("TTL_BOX");
        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlValLabel = new JLabel();
        ttlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
        basicInfoPanel.add(ttlValLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalPriceField = new JdbTextField();
        totalPriceField.setEditable(false);
        totalPriceField.setDataSet(masterDataSet);
        totalPriceField.setColumnName("TTL_VAL");
        basicInfoPanel.add(totalPriceField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlRwdLabel = new JLabel();
        ttlRwdLabel.setText(DataModel.getDefault().getLabel("STB.TTL_RWD"));
        basicInfoPanel.add(ttlRwdLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalRewardField = new JdbTextField();
        totalRewardField.setEditable(false);
        totalRewardField.setDataSet(masterDataSet);
        totalRewardField.setColumnName("TTL_RWD");
        basicInfoPanel.add(totalRewardField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlPackLabel = new JLabel();
        ttlPackLabel.setText(DataModel.getDefault().getLabel("STB.TTL_PACK"));
        basicInfoPanel.add(ttlPackLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlPackField = new JdbTextField();
        ttlPackField.setEditable(false);
        ttlPackField.setDataSet(masterDataSet);
        ttlPackField.setColumnName("TTL_PACK");
        basicInfoPanel.add(ttlPackField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlTaxLabel = new JLabel();
        ttlTaxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_TAX"));
        basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlTaxField = new JdbTextField();
        ttlTaxField.setEditable(false);
        ttlTaxField.setDataSet(masterDataSet);
        ttlTaxField.setColumnName("TTL_TAX");
        basicInfoPanel.add(ttlTaxField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlMkvLabel = new JLabel();
        ttlMkvLabel.setText(DataModel.getDefault().getLabel("STB.TTL_MKV"));
        basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlMkvField = new JdbTextField();
        ttlMkvField.setEditable(false);
        ttlMkvField.setDataSet(masterDataSet);
        ttlMkvField.setColumnName("TTL_MKV");
        basicInfoPanel.add(ttlMkvField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlCostLabel = new JLabel();
        ttlCostLabel.setText(DataModel.getDefault().getLabel("STB.TTL_COST"));
        basicInfoPanel.add(ttlCostLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalCostField = new JdbTextField();
        totalCostField.setEditable(false);
        totalCostField.setDataSet(masterDataSet);
        totalCostField.setColumnName("TTL_COST");
        basicInfoPanel.add(totalCostField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicSpacerPanel = new JPanel();
        basicSpacerPanel.setLayout(new BorderLayout());
        // The vertical weight of 1 pushes the filled rows to the top of the tab.
        basicInfoPanel.add(basicSpacerPanel, new GridBagConstraints(1, 14, 1, 1, 0.0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        deliveryPanel = new JPanel();
        deliveryPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) deliveryPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5,0,5,0,5,0,5,0};
        ((GridBagLayout) deliveryPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        detailPane.addTab(DataModel.getDefault().getCaption("RECEIVE"), null,
                          deliveryPanel, null);

        stUnitCodeLabel = new JLabel();
        stUnitCodeLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_CODE"));
        deliveryPanel.add(stUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitCodePanel = new JPanel();
        stUnitCodePanel.setLayout(new BorderLayout());
        deliveryPanel.add(stUnitCodePanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitCodeField = srcDocRefField = new JdbTextField();
        stUnitCodeField.setDataSet(masterDataSet);
        stUnitCodeField.setColumnName("ST_UNIT_CODE");
        stUnitCodePanel.add(stUnitCodeField);

        stUnitCodeButton = srcDocPickButton = new JdbButton();
        stUnitCodeButton.setDataSet(masterDataSet);
        stUnitCodeButton.setColumnName("ST_UNIT_CODE");
        stUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
        stUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        stUnitCodePanel.add(stUnitCodeButton, BorderLayout.EAST);

        stUnitNameLabel = new JLabel();
        stUnitNameLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
        deliveryPanel.add(stUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNameField = new JdbTextField();
        stUnitNameField.setDataSet(masterDataSet);
        stUnitNameField.setColumnName("ST_UNIT_NAME");
        stUnitNameField.setEditable(false);
        deliveryPanel.add(stUnitNameField, new GridBagConstraints(5, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumLabel = new JLabel();
        stWarehNumLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
        deliveryPanel.add(stWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumPanel = new JPanel();
        stWarehNumPanel.setLayout(new BorderLayout());
        deliveryPanel.add(stWarehNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumField = srcDocRemarkField = new JdbTextField();
        stWarehNumField.setDataSet(masterDataSet);
        stWarehNumField.setColumnName("ST_WAREH_NUM");
        stWarehNumPanel.add(stWarehNumField);

        stWarehNumButton = actionButton = new JdbButton();
        stWarehNumButton.setDataSet(masterDataSet);
        stWarehNumButton.setColumnName("ST_WAREH_NUM");
        stWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        stWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        stWarehNumPanel.add(stWarehNumButton, BorderLayout.EAST);

        stWarehNameLabel = new JLabel();
        stWarehNameLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
        deliveryPanel.add(stWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNameField = new JdbTextField();
        stWarehNameField.setDataSet(masterDataSet);
        stWarehNameField.setColumnName("ST_WAREH_NAME");
        stWarehNameField.setEditable(false);
        deliveryPanel.add(stWarehNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeLabel = new JLabel();
        delivUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
        deliveryPanel.add(delivUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitPanel = new JPanel();
        delivUnitPanel.setLayout(new BorderLayout());
        deliveryPanel.add(delivUnitPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeField = new JdbTextField();
        delivUnitCodeField.setDataSet(masterDataSet);
        delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");
        delivUnitPanel.add(delivUnitCodeField);

        delivUnitCodeButton = new JdbButton();
        delivUnitCodeButton.setDataSet(masterDataSet);
        delivUnitCodeButton.setColumnName("DELIV_UNIT_CODE");
        delivUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
        delivUnitPanel.add(delivUnitCodeButton, BorderLayout.EAST);
        delivUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        delivUnitNameLabel = new JLabel();
        delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
        deliveryPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitNameField = new JdbTextField();
        delivUnitNameField.setEditable(false);
        delivUnitNameField.setDataSet(masterDataSet);
        delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
        deliveryPanel.add(delivUnitNameField, new GridBagConstraints(5, 5, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeLabel = new JLabel();
        delivWarehCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_CODE"));
        deliveryPanel.add(delivWarehCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        deliveryPanel.add(delivWarehPanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeField = new JdbTextField();
        delivWarehCodeField.setDataSet(masterDataSet);
        delivWarehCodeField.setColumnName("DELIV_WAREH_CODE");

        delivWarehPanel.add(delivWarehCodeField);

        delivWarehCodeButton = new JdbButton();
        delivWarehCodeButton.setDataSet(masterDataSet);
        delivWarehCodeButton.setColumnName("DELIV_WAREH_CODE");
        delivWarehCodeButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        delivWarehPanel.add(delivWarehCodeButton, BorderLayout.EAST);

        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        deliveryPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setEditable(false);
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        deliveryPanel.add(delivWarehNameField, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        instStlLabel = new JLabel();
        instStlLabel.setForeground(SystemColor.activeCaption);
        instStlLabel.setText(DataModel.getDefault().getLabel("STB.INST_STL"));
        deliveryPanel.add(instStlLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        instStlCombo = new JdbComboBox();
        instStlCombo.setPrototypeDisplayValue("");
        instStlCombo.setDataSet(masterDataSet);
        instStlCombo.setColumnName("INST_STL_DESC");
        deliveryPanel.add(instStlCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNumLabel = new JLabel();
        tkovrNumLabel.setText(DataModel.getDefault().getLabel("TKOVR.TKOVR_NUM"));
        deliveryPanel.add(tkovrNumLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNumField = new JdbTextField();
        tkovrNumField.setEditable(false);
        tkovrNumField.setDataSet(masterDataSet);
        tkovrNumField.setColumnName("TKOVR_NUM");
        deliveryPanel.add(tkovrNumField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNameLabel = new JLabel();
        tkovrNameLabel.setText(DataModel.getDefault().getLabel("TKOVR.TKOVR_NAME"));
        deliveryPanel.add(tkovrNameLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNameField = new JdbTextField();
        tkovrNameField.setEditable(false);
        tkovrNameField.setDataSet(masterDataSet);
        tkovrNameField.setColumnName("TKOVR_NAME");
        deliveryPanel.add(tkovrNameField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovStTimeLabel = new JLabel();
        tkovStTimeLabel.setText(DataModel.getDefault().getLabel("GRN.TKOV_ST_TIME"));
        deliveryPanel.add(tkovStTimeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovStTimeField = new JdbTextField();
        tkovStTimeField.setEditable(false);
        tkovStTimeField.setDataSet(masterDataSet);
        tkovStTimeField.setColumnName("TKOV_ST_TIME");
        deliveryPanel.add(tkovStTimeField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovFinTimeLabel = new JLabel();
        tkovFinTimeLabel.setText(DataModel.getDefault().getLabel("GRN.TKOV_FIN_TIME"));
        deliveryPanel.add(tkovFinTimeLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovFinTimeField = new JdbTextField();
        tkovFinTimeField.setEditable(false);
        tkovFinTimeField.setDataSet(masterDataSet);
        tkovFinTimeField.setColumnName("TKOV_FIN_TIME");
        deliveryPanel.add(tkovFinTimeField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNumLabel = new JLabel();
        rcvrNumLabel.setText(DataModel.getDefault().getLabel("RCVR.RCVR_NUM"));
        deliveryPanel.add(rcvrNumLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNumField = new JdbTextField();
        rcvrNumField.setColumns(10);
        rcvrNumField.setEditable(false);
        rcvrNumField.setDataSet(masterDataSet);
        rcvrNumField.setColumnName("RCVR_NUM");
        deliveryPanel.add(rcvrNumField, new GridBagConstraints(2, 13, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNameLabel = new JLabel();
        rcvrNameLabel.setText(DataModel.getDefault().getLabel("RCVR.RCVR_NAME"));
        deliveryPanel.add(rcvrNameLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNameField = new JdbTextField();
        rcvrNameField.setColumns(10);
        rcvrNameField.setEditable(false);
        rcvrNameField.setDataSet(masterDataSet);
        rcvrNameField.setColumnName("RCVR_NAME");
        deliveryPanel.add(rcvrNameField, new GridBagConstraints(5, 13, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvTimeLabel = new JLabel();
        rcvTimeLabel.setText(DataModel.getDefault().getLabel("GRN.RCV_TIME"));
        deliveryPanel.add(rcvTimeLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvTimeField = new JdbTextField();
        rcvTimeField.setColumns(10);
        rcvTimeField.setEditable(false);
        rcvTimeField.setDataSet(masterDataSet);
        rcvTimeField.setColumnName("RCV_TIME");
        deliveryPanel.add(rcvTimeField, new GridBagConstraints(8, 13, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        storerNumLabel = new JLabel();
        storerNumLabel.setText(DataModel.getDefault().getLabel("STORER.STORER_NUM"));
        deliveryPanel.add(storerNumLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        storerNumField = new JdbTextField();
        storerNumField.setEditable(false);
        storerNumField.setDataSet(masterDataSet);
        storerNumField.setColumnName("STORER_NUM");
        deliveryPanel.add(storerNumField, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        storerNameLabel = new JLabel();
        storerNameLabel.setText(DataModel.getDefault().getLabel("STORER.STORER_NAME"));
        deliveryPanel.add(storerNameLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        storerNameField = new JdbTextField();
        storerNameField.setEditable(false);
        storerNameField.setDataSet(masterDataSet);
        storerNameField.setColumnName("STORER_NAME");
        deliveryPanel.add(storerNameField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        strStTimeLabel = new JLabel();
        strStTimeLabel.setText(DataModel.getDefault().getLabel("GRN.STR_ST_TIME"));
        deliveryPanel.add(strStTimeLabel, new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        strStTimeField = new JdbTextField();
        strStTimeField.setEditable(false);
        strStTimeField.setDataSet(masterDataSet);
        strStTimeField.setColumnName("STR_ST_TIME");

        deliveryPanel.add(strStTimeField, new GridBagConstraints(8, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        strFinTimeLabel = new JLabel();
        strFinTimeLabel.setText(DataModel.getDefault().getLabel("GRN.STR_FIN_TIME"));
        deliveryPanel.add(strFinTimeLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        strFinTimeField = new JdbTextField();
        strFinTimeField.setEditable(false);
        strFinTimeField.setDataSet(masterDataSet);
        strFinTimeField.setColumnName("STR_FIN_TIME");
        deliveryPanel.add(strFinTimeField, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        receiveSpacerPanel = new JPanel();
        receiveSpacerPanel.setLayout(new BorderLayout());
        // Spans 7 columns and 2 rows with full weight, taking all leftover space so the fields
        // stay top-left.
        deliveryPanel.add(receiveSpacerPanel, new GridBagConstraints(3, 17, 7, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        controlInfoPanel = locationPanel = new JPanel();
        controlInfoPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) controlInfoPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5};
        ((GridBagLayout) controlInfoPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        detailPane.addTab(DataModel.getDefault().
                          getCaption("CONTROL_INFO"), null, controlInfoPanel, null);

        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        boxReqdLabel = new JLabel();
        boxReqdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_REQD"));
        boxReqdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(boxReqdLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxReqdCombo = new JdbComboBox();
        boxReqdCombo.setDataSet(masterDataSet);
        boxReqdCombo.setColumnName("BOX_REQD_DESC");
        boxReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(boxReqdCombo, new GridBagConstraints(5, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        acptReqdLabel = new JLabel();
        acptReqdLabel.setText(DataModel.getDefault().getLabel("GRN.ACPT_REQD"));
        acptReqdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(acptReqdLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        acptReqdCombo = new JdbComboBox();
        acptReqdCombo.setDataSet(masterDataSet);
        acptReqdCombo.setColumnName("ACPT_REQD_DESC");
        acptReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(acptReqdCombo, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        paReqdLabel = new JLabel();
        paReqdLabel.setText(DataModel.getDefault().getLabel("GRN.PA_REQD"));
        paReqdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(paReqdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        paReqdCombo = new JdbComboBox();
        paReqdCombo.setDataSet(masterDataSet);
        paReqdCombo.setColumnName("PA_REQD_DESC");
        paReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(paReqdCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        boxSchdLabel = new JLabel();
        boxSchdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_SCHD"));
        boxSchdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(boxSchdLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxSchdCombo = new JdbComboBox();
        boxSchdCombo.setDataSet(masterDataSet);
        boxSchdCombo.setColumnName("BOX_SCHD_DESC");
        boxSchdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(boxSchdCombo, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locAdoptedLabel = new JLabel();
        locAdoptedLabel.setText(DataModel.getDefault().getLabel("STB.LOC_ADOPTED"));
        controlInfoPanel.add(locAdoptedLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        locAdoptedDescField = new JdbTextField();
        locAdoptedDescField.setEditable(false);
        locAdoptedDescField.setDataSet(masterDataSet);
        locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
        controlInfoPanel.add(locAdoptedDescField, new GridBagConstraints(8, 3, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locNumLabel = locAdoptedLabel2 = new JLabel();
        locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
        controlInfoPanel.add(locNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        locNumPanel = new JPanel();
        controlInfoPanel.add(locNumPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The spacer lays out the same way as the other spacer panels.
        locNumPanel.setLayout(new BorderLayout(0, 0));

        locNumField = new JdbTextField();
        locNumField.setDataSet(masterDataSet);
        locNumField.setColumnName("LOC_NUM");
        locNumPanel.add(locNumField, BorderLayout.CENTER);

        locNumButton = locationButton = new JdbButton();
        locNumButton.setDataSet(masterDataSet);
        locNumButton.setColumnName("LOC_NUM");
        locNumButton.setMargin(new Insets(0, 0, 0, 0));
        locNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        locNumPanel.add(locNumButton, BorderLayout.EAST);

        brdgModeLabel = new JLabel();
        brdgModeLabel.setText(DataModel.getDefault().getLabel("STB.BRDG_MODE"));
        brdgModeLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(brdgModeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        brdgModeDescField = new JdbTextField();
        brdgModeDescField.setDataSet(masterDataSet);
        brdgModeDescField.setColumnName("BRDG_MODE_DESC");
        brdgModeDescField.setEditable(false);
        controlInfoPanel.add(brdgModeDescField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locSpacerPanel = new JPanel();
        locSpacerPanel.setLayout(new BorderLayout());
        // The filler sits at row 6, column 8, with both weights 1, taking the leftover space.
        controlInfoPanel.add(locSpacerPanel, new GridBagConstraints(8, 6, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        otherInfoPanel = new JPanel();
        otherInfoPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) otherInfoPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5};
        ((GridBagLayout) otherInfoPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                          otherInfoPanel, null);

        fsclUnitCodeLabel = new JLabel();
        fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
        otherInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitCodeField = new JdbTextField();
        fsclUnitCodeField.setEditable(false);
        fsclUnitCodeField.setDataSet(masterDataSet);
        fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
        otherInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNameLabel = new JLabel();
        fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
        otherInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNameField = new JdbTextField();
        fsclUnitNameField.setEditable(false);
        fsclUnitNameField.setDataSet(masterDataSet);
        fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
        otherInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitCodeLabel = new JLabel();
        delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
        otherInfoPanel.add(delivFsclUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitCodeField = new JdbTextField();
        delivFsclUnitCodeField.setEditable(false);
        delivFsclUnitCodeField.setDataSet(masterDataSet);
        delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
        otherInfoPanel.add(delivFsclUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitNameLabel = new JLabel();
        delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
        otherInfoPanel.add(delivFsclUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitNameField = new JdbTextField();
        delivFsclUnitNameField.setEditable(false);
        delivFsclUnitNameField.setDataSet(masterDataSet);
        delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");
        otherInfoPanel.add(delivFsclUnitNameField, new GridBagConstraints(5, 3, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclRcvModeLabel = new JLabel();
        fsclRcvModeLabel.setText(DataModel.getDefault().getLabel("GRN.FSCL_RCV_MODE"));
        otherInfoPanel.add(fsclRcvModeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclRcvModeDescField = new JdbTextField();
        fsclRcvModeDescField.setEditable(false);
        fsclRcvModeDescField.setDataSet(masterDataSet);
        fsclRcvModeDescField.setColumnName("FSCL_RCV_MODE_DESC");
        otherInfoPanel.add(fsclRcvModeDescField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        costGrpNameLabel = new JLabel();
        costGrpNameLabel.setText(DataModel.getDefault().getLabel("COST_GRP.COST_GRP_NAME"));
        otherInfoPanel.add(costGrpNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        costGrpNameField = new JdbTextField();
        costGrpNameField.setDataSet(masterDataSet);
        costGrpNameField.setColumnName("COST_GRP_NAME");
        costGrpNameField.setEditable(false);
        otherInfoPanel.add(costGrpNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumLabel = new JLabel();
        tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
        otherInfoPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitPanel = new JPanel();
        tranUnitPanel.setLayout(new BorderLayout());
        otherInfoPanel.add(tranUnitPanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumField = new JdbTextField();
        tranUnitPanel.add(tranUnitNumField);
        tranUnitNumField.setDataSet(masterDataSet);
        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
        // The transport unit is display-only here. The field is not editable, and its chooser
        // button is disabled below.
        tranUnitNumField.setEditable(false);
        tranUnitNumButton = new JdbButton();
        tranUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
        tranUnitNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        tranUnitNumButton.setDataSet(masterDataSet);
        tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");
        tranUnitNumButton.setEnabled(false);
        tranUnitPanel.add(tranUnitNumButton, BorderLayout.EAST);

        tranUnitNameLabel = new JLabel();
        tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
        otherInfoPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNameField = new JdbTextField();
        tranUnitNameField.setDataSet(masterDataSet);
        tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
        tranUnitNameField.setEditable(false);
        otherInfoPanel.add(tranUnitNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        otherSpacerPanel = new JPanel();
        otherSpacerPanel.setLayout(new BorderLayout());
        // Takes the space below row 7 so the rows above keep their height.
        otherInfoPanel.add(otherSpacerPanel, new GridBagConstraints(1, 9, 4, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("STB.REMARKS"), null, remarksPanel, null);

        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksPanel.add(remarksArea, BorderLayout.CENTER);

        footerExtendedPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) footerExtendedPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};

        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlQtySumLabel = new JdbLabel();
        footerTtlQtySumLabel.setText("0");
        footerTtlQtySumLabel.setDataSet(masterDataSet);
        // Bound by name to the TTL_QTY_SUM aggregate defined on the master set.
        footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValLabel = new JLabel();
        footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValSumLabel = priceLabel = new JdbLabel();
        footerTtlValSumLabel.setText("0");
        footerTtlValSumLabel.setDataSet(masterDataSet);
        footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerSpacerPanel = new JPanel();
        // Weight 1 on the last column keeps both totals packed to the left.
        footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * Read from the default consumer's environment when the frame is constructed; a value that is
     * not a BigDecimal fails here with ClassCastException.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private JdbComboBox rcvModeCombo;

    private JdbTextField docDateField;

    private JdbButton dbButton;

    private JdbButton srcDocPickButton;

    private JdbTextField srcDocRefField;


    private JCheckBox filterStWarehNumField;

    private JdbButton actionButton;

    private JdbTextField srcDocRemarkField;

    private JCheckBox checkBox;

	private StorageDataSet receivingModeDataSet;

    private JCheckBox detailAssisInfoCheckBox;

    private JPanel locationPanel;

    private com.borland.dbswing.JdbLabel priceLabel;

    private StorageDataSet bxiDataSet;

    private StorageDataSet stockDataSet;

    private StorageDataSet lookupDataSet;

    private StorageDataSet refDataSet;

    private StorageDataSet boxDataSet;

    private StorageDataSet uidDataSet;

    private Record colorRecord = null;

    private boolean suppressEvents = false;

    private JLabel locAdoptedLabel2;

    private JdbTextField locNumField;

    private JdbButton locationButton;

    private TdDataSet boxHeaderDataSet;

    private StorageDataSet auxDataSet;

    private StorageDataSet docTypeDataSet;

    private StorageDataSet bufferDataSet;

    private StorageDataSet costDataSet;

    private StorageDataSet extraDataSet;

    private StorageDataSet extraDataSet2;

    private RecordSet receiveModeSet;

    private StorageDataSet extraDataSet4;

    private StorageDataSet extraDataSet3;

    private String currentCode;

    protected void prepareConditions() {
        // Every name listed here needs a matching branch in pick below. A listed name with no branch
        // always returns false.
        ConditionItemsHelper.bindPicker(conditionItems,
                                                                        new String[] {"WAREH_NUM",
                                                                        "FSCL_UNIT_CODE", "LGC_WAREH_NUM",
                                                                        "SRC_DOC_UNIT_CODE", "DELIV_UNIT_CODE",
                                                                        "DELIV_WAREH_CODE",
                                                                        "DELIV_FSCL_UNIT_CODE", "ST_UNIT_CODE",
                                                                        "ST_WAREH_NUM",
                                                                        "OPR_NUM", "TKOVR_NUM", "RCVR_NUM", "STORER_NUM"},
                                                                        new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object value = null;

                // Warehouse items pass "WH" to the unit dialog, while the unit-code items below call the
                // overload without it.
                if (item.name.equals("WAREH_NUM") || item.name.equals("LGC_WAREH_NUM")) {
                    RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this, ownerId, "WH", null, true, true);
                    if (record != null) {
                        // Several selected records give a String[] and a single record gives a plain String,
                        // so the holder's value can have either type.
                        if (record.recordCount() > 1) {
                            value = new String[record.recordCount()];
                            for (int i = 0; i < record.recordCount(); i++) {
                                ( (String[]) value)[i] = record.getRecord(i).getField("UNIT_NUM").
                                        getString();
                            }
                        }
                        else {
                            value = record.getRecord(0).getField("UNIT_NUM").getString();
                        }
                    }
                }
                else if (item.name.equals("FSCL_UNIT_CODE")||item.name.equals("DELIV_UNIT_CODE")) {
                    RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,ownerId,null,true,true);
                    if(record!=null){
                        if (record.recordCount() > 1) {
                            value = new String[record.recordCount()];
                            for (int i = 0; i < record.recordCount(); i++) {
                                ( (String[]) value)[i] = record.getRecord(i).getField("UNIT_CODE").
                                        getString();
                            }
                        }
                        else {
                            value = record.getRecord(0).getField("UNIT_CODE").
                                    getString();
                        }
                    }
                }
                else if (item.name.equals("DELIV_WAREH_CODE")||item.name.equals("ST_WAREH_NUM")) {
                    RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,ownerId,"WH",null,true,true);
                    if(record!=null){
                        String fieldColumn = "UNIT_NUM";
                        // Both items open the same warehouse dialog, but DELIV_WAREH_CODE takes the unit code
                        // while ST_WAREH_NUM takes the unit number.
                        if(item.name.equals("DELIV_WAREH_CODE"))fieldColumn="UNIT_CODE";
                        if (record.recordCount() > 1) {
                            value = new String[record.recordCount()];
                            for (int i = 0; i < record.recordCount(); i++) {
                                ( (String[]) value)[i] = record.getRecord(i).getField(fieldColumn).
                                        getString();
                            }
                        }
                        else {
                            value = record.getRecord(0).getField(fieldColumn).
                                    getString();
                        }
                    }
                }
                else if (item.name.equals("SRC_DOC_UNIT_CODE")||item.name.equals("DELIV_FSCL_UNIT_CODE")||item.name.equals("ST_UNIT_CODE")) {
                    RecordSet record = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,ownerId,null,true,true);
                    if(record!=null){
                        if (record.recordCount() > 1) {
                            value = new String[record.recordCount()];
                            for (int i = 0; i < record.recordCount(); i++) {
                                ( (String[]) value)[i] = record.getRecord(i).getField("UNIT_CODE").
                                        getString();
                            }
                        }
                        else {
                            value = record.getRecord(0).getField("UNIT_CODE").
                                    getString();
                        }
                    }
                }
                else if (item.name.equals("OPR_NUM")||
                                 item.name.equals("TKOVR_NUM")||
                                 item.name.equals("RCVR_NUM")||
                                 item.name.equals("STORER_NUM")) {
                    // All four personnel items share one dialog and always return PRSNL_NUM values.
                    RecordSet record = SysOwnerPersonnelSelectDialog.select(
                            GoodsReceiptNoteFrame.this,ownerId,"US",null,true,true);
                    if (record != null) {
                        if (record.recordCount() > 1) {
                            value = new String[record.recordCount()];
                            for (int i = 0; i < record.recordCount(); i++) {
                                ( (String[]) value)[i] = record.getRecord(i).getField("PRSNL_NUM").
                                        getString();
                            }
                        }
                        else {
                            value = record.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }

                if (value != null) {
                    holder.value = value;
                }

                // When the dialog is cancelled or the name matches no branch, value stays null, the holder
                // is left untouched and false is returned.
                return value != null ? true : false;

            }
        });
    }

    protected boolean beforeCancel() {
        // Only an unsaved new row gets its buffer reset. Cancelling an edit of an existing row keeps
        // the buffer as it is.
        if (masterDataSet.isEditingNewRow()) {
            // The buffer is emptied before reloading so that the receive-mode rows are not appended
            // twice.
            bufferDataSet.empty();
            DataSetHelper.loadFromRecordSet(bufferDataSet,receiveModeSet);
        }
        // Always true, so the cancel is never blocked here.
        return true;
    }

    /**
     * Runs after every save, new or edited. It restores the buffer from receiveModeSet and binds the
     * combo back to RCV_MODE_DESC.
     */
    protected void afterSave() {
        bufferDataSet.empty();
        DataSetHelper.loadFromRecordSet(bufferDataSet,receiveModeSet);
        // The column is set after the buffer reload so the combo shows the freshly loaded rows.
        rcvModeCombo.setColumnName("RCV_MODE_DESC");
    }

    /**
     * -1 is the starting value before any filter length is set.
     */
    private int defaultDaysInDocFilter = -1;
    
    private static ResourceBundle resourceBundle;

    /**
     * Validates a new SRC_DOC_NUM before it is stored. To reject an edit, it either throws or
     * writes the old value back into newValue.
     */
    private class MasterDataSetSrcDocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Changing the number may discard existing detail lines. If the user declines, the old
            // value is put back so that nothing changes.
            if (!confirmClearDetails(DataModel.getDefault().getCaption("STB.SRC_DOC_NUM"))) {
                newValue.setString(dataSet.getString("SRC_DOC_NUM"));
            } else if (newValue.toString().length() == 0) {
                dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
                dataSet.setAssignedNull("SRC_DOC_UNIT_CODE");
                dataSet.setAssignedNull("SRC_DOC_UNIT_NAME");
                pendingRecord = null;
                detailRecordSet = null;
                appCostRecords = null;
            } else {
                String srcDocType = dataSet.getString("SRC_DOC_TYPE");
                // The source type picks which remote interface to query. Without it the number
                // cannot be resolved, so focus moves to the type combo.
                if (srcDocType.length() == 0) {
                    srcDocTypeCombo.requestFocusInWindow();
                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("STB.SRC_DOC_TYPE")));
                } else if (!dataSet.getString("SRC_DOC_NUM").equals(newValue.toString())) {
                    String warehField = null;
                    VariantHolder v = new VariantHolder();
                    // Every source interface is keyed by the receiving unit plus the document
                    // number.
                    Object[] keys = { dataSet.getBigDecimal("UNIT_ID"), newValue.toString() };
                    VariantHolder e = new VariantHolder();
                    try {
                        // 买货合同
                        if (srcDocType.equals("PUC")) {
                            // The server fills the record sets passed in v. Slot 0 is the header,
                            // slot 1 the details and slot 3 the applied costs. Slot 2 is left null
                            // here.
                            TransientRecordSet[] trs = new TransientRecordSet[4];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            trs[3] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(PurchaseContract.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            // CDPU receive mode accepts only consignment contracts, that is, where
                            // IS_CMS is not F.
                            if (dataSet.getString("RCV_MODE").equals("CDPU") && pendingRecord.getField("IS_CMS").getString().equals("F")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("STB.SRC_DOC_NUM"), pendingRecord.getField("STB.SRC_DOC_NUM").getString()));
                            }
                            appCostRecords = ((RecordSet[]) v.value)[3];
                            // A document passes only when it is in progress CK with VDR_INVD F, or
                            // in progress DD with VDR_INVD T. Any other mix fails, as do cancelled
                            // documents and documents carried out by instalments (IMPL_BY_INS).
                            if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDR_INVD").getString().equals("F")) ||
                                    !(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDR_INVD").getString().equals("T")) ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T") || pendingRecord.getField("IMPL_BY_INS").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("PUC"), newValue.toString()));
                            }
                            // Only these source types drive splEnabled, which is read as a T/F
                            // flag by BoolStr.
                            splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
                            // For a purchase contract the receiving side is the vendee, so its
                            // warehouse is VDE_WAREH_ID. Other types use RCV_WAREH_ID.
                            warehField = "VDE_WAREH_ID";
                        } /* 买货订单 */ else if (srcDocType.equals("PUO")) {
                            TransientRecordSet[] trs = new TransientRecordSet[4];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            trs[3] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(PurchaseOrder.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (dataSet.getString("RCV_MODE").equals("CDPU") && pendingRecord.getField("IS_CMS").getString().equals("F")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("STB.SRC_DOC_NUM"), pendingRecord.getField("STB.SRC_DOC_NUM").getString()));
                            }
                            appCostRecords = ((RecordSet[]) v.value)[3];
                            // Same progress and invoice pairing as PUC, but a purchase order has
                            // no IMPL_BY_INS check.
                            if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDR_INVD").getString().equals("F")) ||
                                    !(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDR_INVD").getString().equals("T")) ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("PUO"), newValue.toString()));
                            }
                            splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
                            warehField = "RCV_WAREH_ID";
                        } /* 销退合同 */ else if (srcDocType.equals("SRC")) {
                            TransientRecordSet[] trs = new TransientRecordSet[4];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(SalesReturnContract.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            // In CMSR mode, sales return contracts must be consignment contracts.
                            if (dataSet.getString("RCV_MODE").equals("CMSR") && pendingRecord.getField("IS_CMS").getString().equals("F")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("STB.SRC_DOC_NUM"), pendingRecord.getField("STB.SRC_DOC_NUM").getString()));
                            }
                            // A sales return is paired on VDE_INVD rather than VDR_INVD. The
                            // allowed pairs are the same: CK with F, or DD with T.
                            if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDE_INVD").getString().equals("F")) ||
                                    !(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDE_INVD").getString().equals("T")) ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("SRC"), newValue.getString()));
                            }
                            splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
                            // The goods return to the vendor side of the sales contract, so the
                            // check uses VDR_WAREH_ID.
                            warehField = "VDR_WAREH_ID";
                        } /* 赠品单 */ else if (srcDocType.equals("CPE")) {
                            TransientRecordSet[] trs = new TransientRecordSet[3];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                    .newStub(VendeeComplimentaryNote.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("VDR_INVD").getString().equals("F")) ||
                                    !(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("VDR_INVD").getString().equals("T")) ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("CPE"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        } /* 内部合同 */ else if (srcDocType.equals("IBC")) {
                            TransientRecordSet[] trs = new TransientRecordSet[4];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(InternalContract.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            // Internal documents, transfers and loans are accepted only in
                            // progress DD and not cancelled.
                            if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T") ||
                                    pendingRecord.getField("IMPL_BY_INS").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("IBC"), newValue.getString()));
                            }
                            splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
                            warehField = "RCV_WAREH_ID";
                        } /* 内部订货单 */ else if (srcDocType.equals("IBO")) {
                            TransientRecordSet[] trs = new TransientRecordSet[3];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(InternalOrder.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("IBO"), newValue.toString()));
                            }
                            splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
                            warehField = "RCV_WAREH_ID";
                        } /* 内部退货合同 */ else if (srcDocType.equals("IRC")) {
                            TransientRecordSet[] trs = new TransientRecordSet[3];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                    .newStub(InternalReturnContract.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("IRC"), newValue.toString()));
                            }
                            splEnabled =BoolStr.getBoolean(pendingRecord.getField("SPL_ENABLED").getString());
                            warehField = "RCV_WAREH_ID";
                        } /* 转仓调拨通知单 */ else if (srcDocType.equals("TFN")) {
                            TransientRecordSet[] trs = new TransientRecordSet[4];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(TransferNote.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("TFN"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        } /* 借出单 */ else if (srcDocType.equals("ALO")) {
                            TransientRecordSet[] trs = new TransientRecordSet[3];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(ArticleLendingOrder.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (!pendingRecord.getField("PROGRESS").getString().equals("DD") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("ALO"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        } /* 物品归还通知单 */ else if (srcDocType.equals("ARN")) {
                            TransientRecordSet[] trs = new TransientRecordSet[3];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(ArticleReturnNote.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            // Return notes, material arrival and return notes, manufacture orders
                            // and special receipts require progress CK.
                            if (!pendingRecord.getField("PROGRESS").getString().equals("CK") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("ARN"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        } /* 客供料物料到货通知单 */ else if (srcDocType.equals("MAV")) {
                            TransientRecordSet[] trs = new TransientRecordSet[2];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(MaterialArrivalNote.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            // Material notes pair the progress with DELIV_UNIT_INVD instead of the
                            // vendor invoice flag.
                            if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("F")) ||
                                    !(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("T")) ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("MAV"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        } /* 自供料物料退还通知单 */ else if (srcDocType.equals("MRN")) {
                            TransientRecordSet[] trs = new TransientRecordSet[2];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(MaterialReturnNote.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (!(pendingRecord.getField("PROGRESS").getString().equals("CK") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("F")) ||
                                    !(pendingRecord.getField("PROGRESS").getString().equals("DD") || !pendingRecord.getField("DELIV_UNIT_INVD").getString().equals("T")) ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("MRN"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        } /* 生产单 */ else if (srcDocType.equals("MFO")) {
                            TransientRecordSet[] trs = new TransientRecordSet[2];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(ManufactureOrder.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            if (!pendingRecord.getField("PROGRESS").getString().equals("CK") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("MFO"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        } /* 特殊收货单 */ else if (srcDocType.equals("SRO")){
                            TransientRecordSet[] trs = new TransientRecordSet[3];
                            trs[0] = new TransientRecordSet();
                            trs[1] = new TransientRecordSet();
                            v.value = trs;
                            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                    newStub(SpecialReceiptOrder.class).get(keys, v, e)) {
                                throw new RemoteException((String) e.value);
                            }
                            pendingRecord = ((RecordSet[]) v.value) [0].getRecord(0);
                            // A special receipt must also have the same receive mode as the note
                            // being entered.
                            if (!pendingRecord.getField("PROGRESS").getString().equals("CK") ||
                                    pendingRecord.getField("CANCELLED").getString().equals("T") ||
                                    !pendingRecord.getField("RCV_MODE").getString().equals(dataSet.getString("RCV_MODE"))) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                        .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                        .getCaption("SRO"), newValue.toString()));
                            }
                            warehField = "RCV_WAREH_ID";
                        }
                        // This is reached for every type, even one not matched above, in which
                        // case v.value is still null and this line fails. The catch turns the
                        // failure into a field error.
                        detailRecordSet = ((RecordSet[]) v.value) [1];
                    } catch (Exception ex) {
                        // Every lookup or validation failure is reported against the number field,
                        // so the edit is refused with the message from the cause.
                        throw new DataAwareException(1004, ex
                                .getMessage(), column, srcDocNumField);
                    }
                    // The source document's own warehouse, which may be a logical warehouse. Null
                    // means no warehouse check applies.
                    BigDecimal recordWarehId = warehField != null && pendingRecord.getField(warehField).isNull() ? null : pendingRecord.getField(warehField).getNumber();
                    // The logical id is kept because recordWarehId may be replaced below by the id
                    // of its physical warehouse.
                    BigDecimal logicalWarehId = recordWarehId;
                    String logicalWarehNum = null;
                    if (recordWarehId != null) {
                        VariantHolder withv = new VariantHolder();
                        TransientRecordSet[] trs = new TransientRecordSet[2];
                        trs[0] = new TransientRecordSet();
                        withv.value = trs;
                        // If the id belongs to a warehouse cluster, the comparison uses the
                        // physical warehouse, and the logical warehouse number is looked up for
                        // display. If getByLogicalWarehouse returns false, the id is compared as
                        // it stands.
                        if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                newStub(WarehouseCluster.class).getByLogicalWarehouse(new Object[] {
                                dataSet.getBigDecimal("UNIT_ID"), recordWarehId }, withv, e)) {
                            // the physical warehouse that holds the source document's logical warehouse
                            recordWarehId = ((TransientRecordSet[]) withv.value) [0].getRecord(0).getField("PHY_WAREH_ID").getNumber();
                            SysOwnerUnit sysOwnerUnit = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(SysOwnerUnit.class);
                            VariantHolder out = new VariantHolder();
                            out.value = new TransientRecordSet();
                            // The logical warehouse is fetched as an owner unit of type WH under
                            // the current unit. If that lookup fails, the server message is thrown
                            // as is, not wrapped in DataAwareException.
                            if (sysOwnerUnit.get(dataSet.getBigDecimal("UNIT_ID"), logicalWarehId, "WH", out, e)) {
                                lgcWarehRecord = ((RecordSet) out.value).getRecord(0);
                                logicalWarehNum = lgcWarehRecord.getField("UNIT_NUM").getString();
                            } else {
                                throw new Exception((String) e.value);
                            }
                        }
                    }
                    // The note's WAREH_ID must equal the resolved warehouse. For example, a
                    // logical warehouse 12 held by physical warehouse 3 passes only when WAREH_ID
                    // is 3.
                    if (recordWarehId != null && dataSet.getBigDecimal("WAREH_ID").compareTo(recordWarehId) != 0) {
                        throw new DataAwareException(1004,
                                resourceBundle.getString("MSG_SRC_DOC_DOES_NOT_BELONG_TO_CURRENT_WAREH"), column,
                                srcDocNumField);
                    }
                    // LGC_WAREH_NUM is set only when the source warehouse resolved through a
                    // cluster. Otherwise it is cleared, so no stale value from an earlier source
                    // document remains.
                    if (logicalWarehNum != null) {
                        dataSet.setString("LGC_WAREH_NUM", logicalWarehNum);
                    } else {
                        dataSet.setAssignedNull("LGC_WAREH_NUM");
                    }
                    // The unit fields are copied last, so a rejected document leaves them
                    // untouched, although the cached records have already been replaced.
                    dataSet.setBigDecimal("SRC_DOC_UNIT_ID", pendingRecord.getField("UNIT_ID").getNumber());
                    dataSet.setString("SRC_DOC_UNIT_CODE", pendingRecord.getField("UNIT_CODE").getString());
                    dataSet.setString("SRC_DOC_UNIT_NAME", pendingRecord.getField("UNIT_NAME").getString());
                }
            }
        }
    }
    static {
        // The bundle is named after this class's package plus ".Res"; if it cannot be found,
        // loading the class fails with MissingResourceException. It must be loaded before any
        // instance exists, because the action fields below read it in their constructors.
        resourceBundle = ResourceBundle.getBundle(GoodsReceiptNoteFrame.class
                .getPackage().getName()
                + ".Res");
    }

    private GrnControl grnControl = new GrnControl();

    // Fills the prices of a detail row, either from the source document's
    // details or from the price lists, then the market and appraised prices.
    private void applyPricing(
            DataSet ds,
            boolean referenceInsert,
            String prodCode
        ) throws
            com.jalratro.econnect.session.RemoteException,
            Exception {
        String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
        String srcDocNum = masterDataSet.getString("SRC_DOC_NUM");
        BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
        VariantHolder holder = new VariantHolder();
        // The holder starts with an empty PriceValue. Each successful lookup replaces
        // holder.value, and priceValue keeps that object, so one holder is shared by all lookups
        // in this call.
        holder.value = new PriceValue();
        VariantHolder errorMessage = new VariantHolder();

        // A note with no real source document takes its prices from the price lists. This covers a
        // missing type, type "GRN", an empty number or the number "*". Every other note copies
        // them from the source document's details.
        if (srcDocType == null ||
                srcDocType.equals("GRN") ||
                srcDocNum.length() <= 0 ||
                srcDocNum.equals("*")) {
            // A row with no product class, or with the global id as its class, is left untouched.
            // This early return also skips the market and appraised prices below.
            if (ds.isNull("PROD_CLS_ID") ||
                    ds.getBigDecimal("PROD_CLS_ID").compareTo(
                            com.jalratro.crosslink.types.Global.GLOBAL_ID
                            ) == 0) {
                return;
            }

            // priceValue holds the last lookup result, so consecutive rows of the same product
            // class reuse it without another remote call.
            if (priceValue.prodClsId == null ||
                    !priceValue.prodClsId.equals(
                        ds.getBigDecimal("PROD_CLS_ID"))) {
                // The receiving mode picks the price list. "DISR" uses sales prices, "DIPU" uses
                // purchase prices, and any other mode uses the retail "PB" list for the global
                // region.
                if (masterDataSet.getString("RCV_MODE").equals("DISR")) {
                    SalesPrice obj = new com.jalratro.econnect.rmi.RMIProxy(
                                com.jalratro.econnect.client.Consumer
                                    .getDefaultConsumer().getSession()
                            )
                            .newStub(SalesPrice.class);
                    // Sales and purchase lookups in this branch always use party "SP" and no price
                    // type. The region is the delivering unit, or the global region when there is
                    // none.
                    String party = "SP";
                    BigDecimal regionId;

                    if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
                        regionId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
                    } else {
                        regionId = Global.GLOBAL_ID;
                    }

                    if (!obj.get(
                                masterDataSet.getBigDecimal("UNIT_ID"),
                                regionId,
                                party,
                                null,
                                ds.getBigDecimal("PROD_CLS_ID"),
                                holder,
                                errorMessage
                            )) {
                        // With fixed unit prices a failed lookup stops the row. Without them the
                        // row can be priced by hand.
                        if (grnControl.fixedUnitPrice) {
                            throw new Exception((String) errorMessage.value);
                        }
                    } else {
                        priceValue = (PriceValue) holder.value;
                    }
                } else if (masterDataSet.getString("RCV_MODE")
                        .equals("DIPU")) {
                    PurchasePrice obj = new com.jalratro.econnect.rmi.RMIProxy(
                                com.jalratro.econnect.client.Consumer
                                    .getDefaultConsumer().getSession()
                            )
                            .newStub(PurchasePrice.class);
                    String party = "SP";
                    BigDecimal regionId;

                    if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
                        regionId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
                    } else {
                        regionId = Global.GLOBAL_ID;
                    }

                    if (!obj.get(
                                masterDataSet.getBigDecimal("UNIT_ID"),
                                regionId,
                                party,
                                null,
                                ds.getBigDecimal("PROD_CLS_ID"),
                                holder,
                                errorMessage
                            )) {
                        if (grnControl.fixedUnitPrice) {
                            throw new Exception((String) errorMessage.value);
                        } else {
                            // This fallback gives a price of zero with no discount: a unit price
                            // of 0, a discount rate of 1 and a final price of 0. The tax rate is
                            // the default one. prodClsId is set so the next row of this class does
                            // not repeat the failed lookup.
                            priceValue.prodClsId = prodClsId;
                            priceValue.pricingPolicy = "D";
                            priceValue.unitPrice = BigDecimal.ZERO;
                            priceValue.discountRate = BigDecimal.ONE;
                            priceValue.finalPrice = BigDecimal.ZERO;
                            priceValue.specialOffer = false;
                            priceValue.taxRate = defaultTaxRate;
                        }
                    } else {
                        priceValue = (PriceValue) holder.value;
                    }
                } else {
                    RetailPrice obj = new com.jalratro.econnect.rmi.RMIProxy(
                                com.jalratro.econnect.client.Consumer
                                    .getDefaultConsumer().getSession()
                            )
                            .newStub(RetailPrice.class);

                    if (!obj.get(
                                masterDataSet.getBigDecimal("UNIT_ID"),
                                Global.GLOBAL_ID,
                                "PB",
                                ds.getBigDecimal("PROD_CLS_ID"),
                                holder,
                                errorMessage
                            )) {
                        if (grnControl.fixedUnitPrice) {
                            throw new Exception((String) errorMessage.value);
                        } else {
                            priceValue.prodClsId = prodClsId;
                            priceValue.pricingPolicy = "D";
                            priceValue.unitPrice = BigDecimal.ZERO;
                            priceValue.discountRate = BigDecimal.ONE;
                            priceValue.finalPrice = BigDecimal.ZERO;
                            priceValue.specialOffer = false;
                            priceValue.taxRate = defaultTaxRate;
                        }
                    } else {
                        priceValue = (PriceValue) holder.value;
                    }
                }
            }

            // These values come from the lookup or the fallback, or from the cached priceValue
            // when the class has not changed.
            ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
            ds.setBigDecimal("DISC_RATE", priceValue.discountRate);
            ds.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
            ds.setBigDecimal("TAX_RATE", priceValue.taxRate);
        } else {
            // The source document is fetched only once. Its details, header record, appraisal
            // costs, splEnabled and delivSite are then reused for every later row. They are
            // refreshed only after detailRecordSet is cleared or left empty.
            if (detailRecordSet == null || detailRecordSet.recordCount() <= 0) {
                VariantHolder detailRs = new VariantHolder();
                Object[] objArray = {
                        masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID"),
                        srcDocNum
                    };
	
                if (srcDocType.equals("PUC")) {
                    // Each slot in this array asks the stub for one result set. Slot 0 holds the
                    // header, slot 1 the details and slot 3 the appraisal costs. A null slot
                    // requests nothing, so the slots read below must not be null here.
                    detailRs.value =
                            new TransientRecordSet[] {
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    null,
                                    new TransientRecordSet(),
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        PurchaseContract
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    pendingRecord =
                            ((RecordSet[])
                            detailRs.value)[0].getRecord(0);
                    appCostRecords = ((RecordSet[]) detailRs.value)[3];
                    splEnabled = BoolStr
                            .getBoolean(
                                    pendingRecord.getField("SPL_ENABLED")
                                            .getString()
                                );
                    // For purchase contracts the delivery-site prices apply only when PRC_SITE is
                    // "DL" and the contract is implemented by instalments. Purchase orders need
                    // only "DL".
                    delivSite =
                            pendingRecord
                                .getField("PRC_SITE")
                                .getString()
                                    .equals(
                                        "DL"
                                    ) &&
                            BoolStr.getBoolean(
                                    pendingRecord.getField("IMPL_BY_INS")
                                            .getString()
                                );
                } else if (srcDocType.equals("PUO")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    null,
                                    new TransientRecordSet(),
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        PurchaseOrder
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    pendingRecord =
                            ((RecordSet[])
                            detailRs.value)[0].getRecord(0);
                    splEnabled = BoolStr
                            .getBoolean(
                                    pendingRecord.getField("SPL_ENABLED")
                                            .getString()
                                );
                    appCostRecords = ((RecordSet[]) detailRs.value)[3];
                    delivSite =
                            pendingRecord
                                .getField("PRC_SITE")
                                .getString()
                                    .equals(
                                        "DL"
                                    );
                } else if (srcDocType.equals("SRC")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    null,
                                    null,
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        SalesReturnContract
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    pendingRecord =
                            ((RecordSet[])
                            detailRs.value)[0].getRecord(0);
                    splEnabled = BoolStr
                            .getBoolean(
                                    pendingRecord.getField("SPL_ENABLED")
                                            .getString()
                                );
                    delivSite =
                            pendingRecord
                                .getField("PRC_SITE")
                                .getString()
                                    .equals(
                                        "DL"
                                    );
                } else if (srcDocType.equals("CPE")) {
                    // Document types that request no header leave pendingRecord as it was and
                    // switch off extra products. A product missing from their details therefore
                    // always raises an error below.
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                    null,
                                };
					
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        VendeeComplimentaryNote
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                } else if (srcDocType.equals("IBC")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    null,
                                    null,
                            };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        InternalContract
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    pendingRecord =
                            ((RecordSet[])
                            detailRs.value)[0].getRecord(0);
                    splEnabled = BoolStr
                            .getBoolean(
                                    pendingRecord.getField("SPL_ENABLED")
                                            .getString()
                                );
                    delivSite = false;
                } else if (srcDocType.equals("IBO")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    null,
                            };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        InternalOrder
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    pendingRecord =
                            ((RecordSet[])
                            detailRs.value)[0].getRecord(0);
                    splEnabled = BoolStr
                            .getBoolean(
                                    pendingRecord.getField("SPL_ENABLED")
                                            .getString()
                                );
                    delivSite = false;
                } else if (srcDocType.equals("IRC")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    new TransientRecordSet(),
                                    new TransientRecordSet(),
                                    null,
                            };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        InternalReturnContract
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    pendingRecord =
                            ((RecordSet[])
                            detailRs.value)[0].getRecord(0);
                    splEnabled = BoolStr
                            .getBoolean(
                                    pendingRecord.getField("SPL_ENABLED")
                                            .getString()
                                );
                    delivSite = false;
                } else if (srcDocType.equals("TFN")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                    null,
                                    null,
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        TransferNote
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                } else if (srcDocType.equals("ALO")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                    null,
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        ArticleLendingOrder
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                } else if (srcDocType.equals("ARN")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                    null,
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        ArticleReturnNote
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                } else if (srcDocType.equals("MAV")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        MaterialArrivalNote
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                } else if (srcDocType.equals("MRN")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        MaterialReturnNote
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                } else if (srcDocType.equals("MFO")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        com.jalratro
                                                .crosslink
                                                .manufacture
                                                .order
                                                .intf
                                                .ManufactureOrder
                                                .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                } else if (srcDocType.equals("SRO")) {
                    detailRs.value =
                            new TransientRecordSet[] {
                                    null,
                                    new TransientRecordSet(),
                                    null,
                                };
                    if (!new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.Consumer
                                                .getDefaultConsumer()
                                                .getSession()
                                    )
                                    .newStub(
                                        SpecialReceiptOrder
                                            .class
                                    )
                            .get(objArray, detailRs, errorMessage)) {
                        throw new com.jalratro.econnect.session.
                                RemoteException((String) errorMessage.value);
                    }
                    splEnabled = false;
                    delivSite = false;
                }

                // Slot 1 always holds the details, whatever the document type.
                detailRecordSet =
                        ((RecordSet[])
                        detailRs.value)[1];
            }
			
            int locatePos;
            // A reference insert matches on product class, and any other insert matches on product
            // code. Only the first matching detail is used.
            if (referenceInsert) {
                locatePos = detailRecordSet.locate(0, "PROD_CLS_ID", prodClsId, 0);
            } else {
                locatePos = detailRecordSet.locate(0, "PROD_CODE", prodCode, 0);
            }
	
            if (locatePos >= 0) {
                // Only the plain field decides whether a value exists. When delivSite is set, the
                // value itself is read from the matching DELIV_ field. The tax rate never switches
                // to a delivery field.
                if (detailRecordSet.getRecord(locatePos).getField("UNIT_PRICE")
                        != null) {
                    ds.setBigDecimal(
                        "UNIT_PRICE",
                        detailRecordSet
                            .getRecord(locatePos)
                            .getField(
                                delivSite
                                    ? "DELIV_UNIT_PRICE"
                                    : "UNIT_PRICE"
                            )
                            .getNumber()
                    );
                } else {
                    ds.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
                }
	
                if (detailRecordSet.getRecord(locatePos).getField("DISC_RATE")
                        != null) {
                    ds.setBigDecimal(
                        "DISC_RATE",
                        detailRecordSet
                            .getRecord(locatePos)
                            .getField(
                                delivSite
                                    ? "DELIV_DISC_RATE"
                                    : "DISC_RATE"
                            )
                            .getNumber()
                    );
                } else {
                    ds.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
                }
	
                if (detailRecordSet.getRecord(locatePos).getField("FNL_PRICE")
                        != null) {
                    ds.setBigDecimal(
                        "FNL_PRICE",
                        detailRecordSet
                            .getRecord(locatePos)
                            .getField(
                                delivSite
                                    ? "DELIV_FNL_PRICE"
                                    : "FNL_PRICE"
                            )
                            .getNumber()
                    );
                } else {
                    ds.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
                }
	
                if (detailRecordSet.getRecord(locatePos).getField("TAX_RATE")
                        != null) {
                    ds.setBigDecimal(
                        "TAX_RATE",
                        detailRecordSet
                            .getRecord(locatePos)
                            .getField("TAX_RATE")
                            .getNumber()
                    );
                } else {
                    ds.setBigDecimal("TAX_RATE", defaultTaxRate);
                }
            } else {
                // A product that is not in the source document is accepted only when the document
                // allows extra products. The message takes the document type caption, the document
                // number and the product code.
                if (!splEnabled) {
                    if (referenceInsert) {
                        throw new Exception(
                                MessageFormat.format(
                                        DataModel.getDefault()
                                                .getSentence(
                                                    "MSG_PROD_CLS_NOT_FOUND_IN_DOC"
                                                ),
                                        DataModel.getDefault()
                                                    .getCaption(srcDocType),
                                        srcDocNum,
                                        prodCode
                                    )
                            );
                    } else {
                        throw new Exception(
                                MessageFormat.format(
                                        DataModel.getDefault()
                                                 .getSentence(
                                                    "MSG_PRODUCT_NOT_FOUND_IN_DOC"
                                                ),
                                        DataModel.getDefault()
                                                    .getCaption(srcDocType),
                                        srcDocNum,
                                        prodCode
                                    )
                            );
                    }
                }
	
                boolean specialOffer = false;
                // Despite its name, specialOffer only means that priceValue does not yet hold this
                // product class and must be looked up. This branch is reached only for PUC, PUO,
                // SRC, IBC, IBO and IRC, the types that set splEnabled from a header.
                if (priceValue.prodClsId == null) {
                    specialOffer = true;
                } else if (!priceValue.prodClsId.equals(
                        ds.getBigDecimal("PROD_CLS_ID"))) {
                    specialOffer = true;
                }
	
                if (specialOffer) {
                    if (srcDocType.equals("PUC") || srcDocType.equals("PUO")) {
                        PurchasePrice obj = new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.
                                            Consumer.getDefaultConsumer().
                                            getSession()
                                    )
                                    .newStub(
                                        PurchasePrice.class
                                    );
                        String party = "SP";
	
                        // The purchase party is "CM" for consignment. Otherwise it is "FT" unless
                        // the document is a spot purchase, and "SP" for spot purchases.
                        if (BoolStr.getBoolean(
                                pendingRecord.getField("IS_CMS").getString())) {
                            party = "CM";
                        } else if (!BoolStr.getBoolean(
                                pendingRecord.getField("IS_SPOT").getString())) {
                            party = "FT";
                        }
	
                        if (!obj.get(
                                pendingRecord.getField("VENDEE_ID").getNumber(),
                                pendingRecord.getField("VENDER_ID").getNumber(),
                                party,
                                pendingRecord.getField("PSC_TYPE").getString(),
                                ds.getBigDecimal("PROD_CLS_ID"),
                                holder,
                                errorMessage
                            )) {
                            throw new Exception((String) errorMessage.value);
                        }
                    } else if (srcDocType.equals("SRC")) {
                        SalesPrice obj = new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.
                                            Consumer.getDefaultConsumer().
                                            getSession()
                                    )
                                    .newStub(
                                        SalesPrice.class
                                    );
                        String party = "SP";
	
                        if (BoolStr.getBoolean(
                                pendingRecord.getField("IS_CMS").getString())) {
                            party = "CM";
                        }
	
                        // Sales prices take the seller first, so vender and vendee are passed in
                        // the opposite order to the purchase lookup.
                        if (!obj.get(
                                pendingRecord.getField("VENDER_ID").getNumber(),
                                pendingRecord.getField("VENDEE_ID").getNumber(),
                                party,
                                null,
                                ds.getBigDecimal("PROD_CLS_ID"),
                                holder,
                                errorMessage
                            )) {
                            throw new Exception((String) errorMessage.value);
                        }
                    } else if (srcDocType.equals("IBC") ||
                                srcDocType.equals("IBO") ||
                                srcDocType.equals("IRC")) {
                        RetailPrice obj = new com.jalratro.econnect.rmi.RMIProxy(
                                        com.jalratro.econnect.client.
                                            Consumer.getDefaultConsumer().
                                            getSession()
                                    )
                                    .newStub(
                                        RetailPrice.class
                                    );
                        BigDecimal regionId;
	
                        // Internal return contracts are priced at the delivering warehouse.
                        // Internal contracts and orders are priced at the receiving warehouse.
                        if (srcDocType.equals("IRC")) {
                            regionId =
                                    pendingRecord
                                            .getField("DELIV_WAREH_ID")
                                                .getNumber();
                        } else {
                            regionId =
                                    pendingRecord
                                            .getField("RCV_WAREH_ID")
                                                .getNumber();
                        }
	
                        if (!obj.get(
                                pendingRecord.getField("UNIT_ID").getNumber(),
                                regionId,
                                "PB",
                                ds.getBigDecimal("PROD_CLS_ID"),
                                holder,
                                errorMessage
                            )) {
                            throw new Exception((String) errorMessage.value);
                        }
                    }
	
                    // holder.value is whatever the last successful lookup returned, since every
                    // failure above throws before this point.
                    priceValue = (PriceValue) holder.value;
                }
	
                ds.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
                ds.setBigDecimal("DISC_RATE", priceValue.discountRate);
                ds.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
                ds.setBigDecimal("TAX_RATE", priceValue.taxRate);
            }
        }

        // The market price is cached per product class like priceValue, and is fetched again only
        // when the class changes or the last lookup failed.
        if (marketPrice == null || prodClsId.compareTo(marketPrice.prodClsId) != 0) {
            RetailPrice obj = new com.jalratro.econnect.rmi.RMIProxy(
                            com.jalratro.econnect.client.Consumer.
                                getDefaultConsumer().getSession()
                        )
                        .newStub(
                            RetailPrice.class
                        );
            BigDecimal forUnitId;
            BigDecimal forRegionId;

            forUnitId = masterDataSet.getBigDecimal("UNIT_ID");
            forRegionId = masterDataSet.getBigDecimal("WAREH_ID");

            // With retailPriceUnit "D" and a delivering unit present, the market price comes from
            // the delivering unit and its warehouse. When that warehouse is empty, the global
            // region is used. Otherwise it comes from this note's own unit and warehouse.
            if (retailPriceUnit.equals("D") &&
                    !masterDataSet.isNull("DELIV_UNIT_ID")) {
                forUnitId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
                forRegionId = masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID :
                        masterDataSet.getBigDecimal("DELIV_WAREH_ID");
            }
            if (obj.get(
                    forUnitId,
                    forRegionId,
                    "PB",
                    prodClsId,
                    holder,
                    errorMessage
                )) {
                marketPrice = (PriceValue) holder.value;
            } else {
                // A failed lookup clears the cache, so the row gets a zero market price and the
                // next call tries again.
                marketPrice = null;
            }
        }

        if (marketPrice != null) {
            ds.setBigDecimal("MK_UNIT_PRICE", marketPrice.finalPrice);
        } else {
            ds.setBigDecimal("MK_UNIT_PRICE", BigDecimal.ZERO);
        }

        // The appraised price is written only when the source document returned appraisal costs
        // and lists this product class. Otherwise APP_PRICE keeps whatever the row already had.
        if (appCostRecords != null) {
            int locatePos = appCostRecords.locate(
                    0, "PROD_CLS_ID", prodClsId, 0);

            if (locatePos >= 0) {
                ds.setBigDecimal(
                    "APP_PRICE",
                    appCostRecords.getRecord(locatePos)
                        .getField("APP_COST").getNumber()
                );
            }
        }
    }

    /**
     * When item-by-box is off or boxes are scheduled, detail lines are saved as entered and
     * nothing is rebuilt.
     */
    protected boolean beforeSave() {
        if (!BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
                || BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"))) {
            return true;
        }

        // A row only counts as freshly switched to item-by-box mode when the stored value was off;
        // new rows (no modified bit) are treated as already on, so the detail edits are reset
        // instead of wiped.
        boolean forReset = true;
        if ((masterDataSet.getStatus() & 2) != 0) {
            DataRow originRow = new DataRow(masterDataSet);
            masterDataSet.getOriginalRow(masterDataSet, originRow);
            forReset = BoolStr.getBoolean(originRow.getString("BXI_ENABLED"));
        }
        // Reset drops unsaved detail edits when item-by-box was already on; otherwise every detail
        // and UID row is deleted because the detail lines are rebuilt from the box item rows
        // below.
        if (forReset) {
            detailDataSet.reset();
        } else {
            detailDataSet.deleteAllRows();
            uidDataSet.deleteAllRows();
        }

        // The box item rows number their lines as ROW_NUM on the detail side, so LINE_NUM is
        // mapped across when the delta is merged.
        HashMap mapping = new HashMap();
        mapping.put("LINE_NUM", "ROW_NUM");
        // Box item changes are merged into the detail lines, matched by class, color, spec and
        // edition; box counts EXPD_BOX and BOX feed EXPD_QTY and QTY on the detail rows.
        DataSetHelper.mergeTdDeltaToDataSet(boxDataSet2, new String[] { "QTY" },
                new String[] { "EXPD_BOX", "BOX" }, detailDataSet,
                new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
                new String[] { "PROD_ID", "PROD_CODE" }, new String[] {
                        "EXPD_QTY", "QTY" }, mapping);

        return true;
    }

    /**
     * Prefills the date range filter to the last defaultDaysInDocFilter days, both ends included;
     * a value of zero or less leaves the filter untouched.
     */
    protected void initializeFilter(DataSet dataSet) {
        if (defaultDaysInDocFilter <= 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        String toDateKey = "DOC_DATE#TO_DATE";
        if (dataSet.hasColumn(toDateKey) != null) {
            dataSet.setDate(toDateKey, new Date(calendar.getTimeInMillis()));
        }
        
        String fsclToDateKey = "FSCL_DATE#TO_DATE";
        if (dataSet.hasColumn(fsclToDateKey) != null) {
            dataSet.setDate(fsclToDateKey, new Date(calendar.getTimeInMillis()));
        }
        
        String fromDateKey = "DOC_DATE#FROM_DATE";
        if (dataSet.hasColumn(fromDateKey) != null) {
            // 包含头尾
            calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
            dataSet.setDate(fromDateKey, new Date(calendar.getTimeInMillis()));
        }
        
        String fsclFromDateKey = "FSCL_DATE#FROM_DATE";
        if (dataSet.hasColumn(fsclFromDateKey) != null) {
            // 包含头尾
            Calendar fsclCalendar = Calendar.getInstance();
            fsclCalendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
            dataSet.setDate(fsclFromDateKey, new Date(fsclCalendar.getTimeInMillis()));
        }
    }

    /**
     * Adds one detail line per picked product with quantity one; a cancelled dialog adds nothing.
     */
    protected void detailBatch() {
        RecordSet batchSet = ProductSelectDialog.select(this, null, true, false);
        if (batchSet == null) {
            return;
        }

        // An empty new row left open by the user is dropped rather than posted, so posting does
        // not fail on a missing product.
        if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
            detailDataSet.cancel();
        } else {
            detailDataSet.post();
        }
        for (int i = 0; i < batchSet.recordCount(); i++) {
            productRecord = batchSet.getRecord(i);
            detailDataSet.insertRow(false);
            detailDataSet.setString("PROD_CODE", productRecord.getField(
                    "PROD_CODE").getString());

            // Pricing is applied only when the detail table is showing the box header data set.
            if (detailTable.getDataSet() == boxHeaderDataSet) {
                try {
                    applyPricing(detailDataSet, false, batchSet
                            .getRecord(i).getField("PROD_CODE").getString());
                } catch (Exception e) {
                    // Pricing failures are rethrown as data set exceptions so the data set layer
                    // reports them.
                    throw new DataSetException(e.getMessage());
                }
            }

            detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
            detailDataSet.post();
        }
    }

    protected void prepareReport() {
        VariantHolder msgHolder = new VariantHolder();
        // Printing is allowed only after the document is registered for print; the returned
        // message becomes the error text.
        boolean registered = DocPrintHelper.register("GRN", masterDataSet
                .getBigDecimal("UNIT_ID"), masterDataSet.getString("GRN_NUM"),
                msgHolder);
        if (!registered) {
        	throw new RuntimeException((String) msgHolder.value);
        }
    }

	protected Object buildReportDataSource(String template) {
        // The report template names a one-based detail index, so 1 selects the first detail data
        // set.
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
                "GRN", template, "detailIndex")) - 1);
    }

    @Override
    protected HashMap<String, Object> buildReportParameters() {
    	VariantHolder msgHolder = new VariantHolder();
    	
        HashMap parameters = super.buildReportParameters();
        
        RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
        CurrentAccount currentAccount = rmiProxy.newStub(CurrentAccount.class);
       	VariantHolder accountRef=new VariantHolder();
        RecordSet accountInfo = new RecordSet();
        try {
        	// A failed balance lookup leaves both balance parameters null, and any exception
        	// leaves the report without them.
        	if(!currentAccount.getByUnit(masterDataSet.getBigDecimal("FSCL_UNIT_ID"), masterDataSet.getBigDecimal("DELIV_FSCL_UNIT_ID"),null, accountRef, msgHolder)) {
        		parameters.put("DB_BAL", null);
                parameters.put("CR_BAL", null);
        	} else {
        		parameters.put("DB_BAL", accountInfo.getRecord(0).getField("DB_BAL").getNumber());
        		parameters.put("CR_BAL", accountInfo.getRecord(0).getField("CR_BAL").getNumber());
        	} 
        } catch (Exception e) {
		}
        return parameters;
    }

    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        super.validateMaster(row, oldRow);

        if (row.getString("WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
                    warehNumField);
        }
        if (row.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
                    bxiEnabledCombo);
        }
        if (row.getString("BOX_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BOX_REQD"),
                    boxReqdCombo);
        }
        if (row.getString("BOX_SCHD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BOX_SCHD"),
                    boxSchdCombo);
        }
        if (row.getString("RCV_MODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RCV_MODE"),
                    rcvModeCombo);
        }
        // An empty fiscal receiving mode defaults to the receiving mode.
        if (row.getString("FSCL_RCV_MODE").length() == 0) {
            row.setString("FSCL_RCV_MODE", row.getString("RCV_MODE"));
        }

        // The location tab is brought forward before the error so the user sees the field that
        // needs a value.
        if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))
                && masterDataSet.isNull("LOC_ID")) {
            if (detailPane.getSelectedComponent() != locationPanel) {
                detailPane.setSelectedComponent(locationPanel);
            }
            throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
                    locNumField);
        }
        
        if (grnControl.delivUnitReqd
                && row.isNull("DELIV_UNIT_ID")) {
            if (detailPane.getSelectedComponent() != deliveryPanel) {
                detailPane.setSelectedComponent(deliveryPanel);
            }
            throw new ColumnRequiredException(row.getColumn("DELIV_UNIT_CODE"),
                    delivUnitCodeField);
        }
        if (grnControl.delivWarehReqd
                && row.isNull("DELIV_WAREH_ID")) {
            if (detailPane.getSelectedComponent() != deliveryPanel) {
                detailPane.setSelectedComponent(deliveryPanel);
            }
            throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_CODE"),
                    delivWarehCodeField);
        }        
        if (row.getString("FSCL_DATE_APTD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("FSCL_DATE_APTD"),
                    fsclDateAptdCombo);
        }

        if (row.getString("ACPT_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ACPT_REQD"),
                    acptReqdCombo);
        }

        if (row.getString("PA_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PA_REQD"),
                    paReqdCombo);
        }

        if (row.getString("INST_STL").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("INST_STL"),
                    instStlCombo);
        }

        String rcvMode = row.getString("RCV_MODE");
        // Modes OTHR, DIPU and DISR may be received without a source document; every other mode
        // needs both its type and its number.
        if (!(rcvMode.equals("OTHR") || rcvMode.equals("DIPU") || rcvMode
                .equals("DISR"))) {
            if (row.getString("SRC_DOC_TYPE").length() == 0) {
                throw new ColumnRequiredException(row
                        .getColumn("SRC_DOC_TYPE"), sourceDocTypeCombo);
            }
            if(row.getString("SRC_DOC_TYPE").length()!=0) {
            	if(row.getString("SRC_DOC_NUM").length()==0) {
                	 throw new ColumnRequiredException(row.getColumn("SRC_DOC_NUM"), sourceDocNumField);
                }
            }
        }

        // The total reward must be entered by hand only when the control demands manual reward.
        if (grnControl.mnlRwd && row.isNull("TTL_RWD")) {
            throw new ColumnRequiredException(row.getColumn("TTL_RWD"),
                    totalRewardField);
        }        
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow row,
            ReadRow oldRow) throws Exception {
        if (dataSet == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                        detailTable);
            }
            if (row.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                        detailTable);
            }
            if (row.isNull("DISC_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                        detailTable);
            }
            if (row.isNull("TAX_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
                        detailTable);
            }
            if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("QTY"),
                        detailTable);
            }
            
            // 无来源单据时预期数量等于实收数量
            if(masterDataSet.getString("SRC_DOC_NUM").length()==0) {
            	row.setBigDecimal("EXPD_QTY", row.getBigDecimal("QTY"));
            } else if(row.isNull("EXPD_QTY")) {
            	row.setBigDecimal("EXPD_QTY", BigDecimal.ZERO);
            }

            // New rows always take the next line number even if one was copied in, so line numbers
            // do not repeat.
            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
                        "MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            DocChecker.validatePrice(row, null);
        } else if (dataSet == boxDataSet2) {
            if (detailPane.getSelectedComponent() != bxiPanel) {
                detailPane.setSelectedComponent(bxiPanel);
            }

            if (row.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(
                        row.getColumn("PROD_CLS_CODE"), bxiTable);
            }
            if (row.isNull("COLOR_ID")) {
                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                        bxiTable);
            }
            if (row.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                        bxiTable);
            }
            if (row.isNull("DISC_RATE")) {
                throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                        bxiTable);
            }
            if (row.isNull("TAX_RATE")) {
                throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
                        bxiTable);
            }
            if (row.isNull("BOX")) {
                throw new ColumnRequiredException(row.getColumn("BOX"),
                        bxiTable);
            }
            
            // 无来源单据时预期箱数等于实收箱数
            if(masterDataSet.getString("SRC_DOC_NUM").length()==0) {
            	row.setBigDecimal("EXPD_BOX", row.getBigDecimal("BOX"));
            } else if(row.isNull("EXPD_BOX")) {
            	row.setBigDecimal("EXPD_BOX", BigDecimal.ZERO);
            }

            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
                        "MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            // When free item-by-box is disabled every box item row must be tied to an assortment.
            if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
                        bxiTable);
            }
            String eigenString = row.getString("EGN_STR");
            // Rows without an assortment get their spec string computed from spec quantities;
            // assortment rows reuse the stored string with its owner removed.
            String rawEigenString = row.isNull("SAT_ID") ? SpecHelper
                    .calculateEigenString(row, "SPEC_GRP_ID", "QTY") : SpecHelper
                    .stripEigenStringOwner(row.getString("EGN_STR"));
            if (rawEigenString.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                        bxiTable);
            }

            // The unit quantity of a box item row is the sum of its spec quantities.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

            // Owner binding is decided only for rows without a block spec; those with one keep
            // their spec string as is.
            if (row.isNull("BLK_SPEC_ID")) {
                BigDecimal egnOwnerId = SpecHelper.getEigenStringOwner(eigenString);
                // An existing owner stays bound unless unbinding is allowed: null or N always
                // rebinds, and S rebinds only when the owner is another one.
                if (egnOwnerId != null
                        && (assortedStockUnitUnbinding == null
                                || assortedStockUnitUnbinding
                                        .equalsIgnoreCase("N") || (assortedStockUnitUnbinding
                                .equalsIgnoreCase("S") && egnOwnerId
                                .compareTo(ownerId) != 0))) {
                    rawEigenString = SpecHelper.bindEigenStringOwner(rawEigenString,
                            egnOwnerId);
                } else {
                    // Free rows must pass the free item-by-box quantity check and are bound to the
                    // current owner only when bindOnFree is set.
                    if (row.isNull("SAT_ID")) {
                        SpecHelper
                                .checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
                        if (bindOnFree) {
                            rawEigenString = SpecHelper.bindEigenStringOwner(
                                    rawEigenString, ownerId);
                        }
                    } else {
                        if (bindOnSat) {
                            rawEigenString = SpecHelper.bindEigenStringOwner(
                                    rawEigenString, ownerId);
                        }
                    }
                }
                // The stored spec string is replaced with the possibly rebound one, so it carries
                // the owner decided above.
                row.setString("EGN_STR", rawEigenString);
            }

            DocChecker.validatePrice(row, null);
        } else if (dataSet == boxDataSet) {
            if (row.isNull("BOX_CODE")) {
                if (detailPane.getSelectedComponent() != panel) {
                    detailPane.setSelectedComponent(panel);
                }
                throw new ColumnRequiredException(row.getColumn("BOX_CODE"),
                        bxiTable);
            }
            // A box code another line has is refused before its contents are added below.
            validateKey(dataSet, row, oldRow);

            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
                        "MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            // boxFilling marks that detail and box item rows are being filled in from a box, and
            // is always cleared, even when filling fails.
            boxFilling = true;
            try {
                // A new box adds its contents; an edited box first removes the contents of the old
                // box code, then adds the new contents.
                if (oldRow == null) {
                    if (BoolStr
                            .getBoolean(row.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(boxRecord, false,
                                boxDataSet2, "BOX", null, null, null, null);
                    }
                    BoxHelper.fillInDetail(boxRecordSet, false,
                            detailDataSet, "QTY", null, null, null, null);
                } else {
                    if (BoolStr.getBoolean(oldRow
                            .getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(oldRow.getString("BOX_CODE"),
                                true, boxDataSet2, "BOX", null, null, null,
                                null);
                    }
                    BoxHelper.fillInDetail(oldRow.getString("BOX_CODE"), true,
                            detailDataSet, "QTY", null, null, null, null);
                    if (BoolStr.getBoolean(row
                            .getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(boxRecord, false, boxDataSet2,
                                "BOX", null, null, null, null);
                    }
                    BoxHelper.fillInDetail(boxRecordSet, false,
                            detailDataSet, "QTY", null, null, null, null);
                }
            } finally {
                boxFilling = false;
            }

            // Box rows always expect exactly what was received.
            row.setBigDecimal("EXPD_BOX", row.getBigDecimal("BOX"));
        }
    }

    public GoodsReceiptNoteFrame() {
        super();

        setBounds(0, 0, 800, 660);

        try {
            initComponents();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        pack();

        // This checker gates price and tax columns by the fixed unit price rule; the second checker on
        // detailTable adds rules for the lock flags.
        detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String dataSetColumn) {
                boolean fixedUnitPrice = grnControl.fixedUnitPrice;
                boolean bxiEnabled = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
                boolean boxSchd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
                boolean boxReqd = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
                // The isOpen guard covers only the box terms; ACPT_REQD is still read when the master data
                // set is closed, because || binds looser than &&.
                boolean acptReqd = masterDataSet.isOpen() && boxReqd && !boxSchd || BoolStr.getBoolean(masterDataSet.getString("ACPT_REQD"));
                boolean uidAdopted = masterDataSet.isOpen() && BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"));
                // A row is locked when UIDs are not adopted and detail status is hidden, or when BXI,
                // acceptance or boxing applies.
                boolean locked = !uidAdopted && !detailStatusVisible || bxiEnabled || acptReqd || boxReqd;

                if (dataSetColumn.equals("UNIT_PRICE") || dataSetColumn.equals("DISC_RATE") || dataSetColumn.equals("FNL_PRICE")) {
                    return !fixedUnitPrice;
                } else if (dataSetColumn.equals("TAX_RATE")) {
                    // With fixed prices, TAX_RATE is read-only only if the tax rate follows the unit price.
                    if (fixedUnitPrice && taxRateEditableByUnitPrice)
                        return false;
                    else
                        return true;
                } else if (dataSetColumn.equals("TAX")) {
                    // TAX is editable only when tax entry is allowed and the tax rate is not tied to a fixed
                    // unit price.
                    if (!(fixedUnitPrice && taxRateEditableByUnitPrice) && taxAllowedFlag)
                        return true;
                    else
                        return false;
                } else if (dataSetColumn.equals("REMARKS")) {
                    return true;
                } else if (locked && !boxSchd) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String dataSetColumn) {
                boolean fixedUnitPrice = grnControl.fixedUnitPrice;

                if (dataSetColumn.equals("UNIT_PRICE") || dataSetColumn.equals("DISC_RATE") || dataSetColumn.equals("FNL_PRICE")) {
                    return !fixedUnitPrice;
                } else if (dataSetColumn.equals("TAX_RATE")) {
                    if (fixedUnitPrice && taxRateEditableByUnitPrice)
                        return false;
                    else
                        return true;
                } else {
                    return true;
                }
            }
        });

        detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String dataSetColumn) {
                // Unlike the first checker, this one reads the master fields without an isOpen check, so
                // it assumes an open master data set.
                boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
                boolean boxSchd = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
                boolean boxReqd = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
                boolean acptReqd = boxReqd && !boxSchd || BoolStr.getBoolean(masterDataSet.getString("ACPT_REQD"));
                boolean uidAdopted = BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"));
                boolean locked = !uidAdopted && !detailStatusVisible || bxiEnabled || acptReqd || boxReqd;

                if (locked && !boxSchd) {
                    return true;
                } else if (dataSetColumn.equals("UNIT_PRICE") || dataSetColumn.equals("DISC_RATE") || dataSetColumn.equals("FNL_PRICE") || dataSetColumn.equals("REMARKS")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        UIHelper.enableHyperlink(hyperlinkLabel, true);

        masterDataSet.addEditListener(new MasterDataSetEditListener());
        detailDataSet.addEditListener(new DetailDataSetEditListener());

        detailPane.addChangeListener(new ThisDetailPaneChangeListener());

        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet recordSet) {
                // Input is ignored when the table is read-only, unless the UID panel is open and feeds
                // rows anyway.
                if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
                    return;
                }

                // Posting first commits any pending edit so that locate and insertRow act on a settled
                // row.
                detailDataSet.post();

                DataRow key = new DataRow(detailDataSet, "PROD_CODE");
                boolean addup = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                for (int i = 0; i < recordSet.recordCount(); i++) {
                    productRecord = recordSet.getRecord(i);

                    String prodCode = productRecord.getField("PROD_CODE").getString();
                    BigDecimal qty = productRecord.getField("QTY").getNumber();

                    boolean matching = false;

                    key.setString("PROD_CODE", prodCode);

                    // An existing product code is either summed (for example 3 + 2 gives 5), replaced, or
                    // rejected as a duplicate.
                    if (detailDataSet.locate(key, Locate.FIRST)) {
                        if (addup || overwrite) {
                            matching = true;

                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY",
                                    addup ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
                            detailDataSet.post();

                            // Clearing productRecord marks that no new row was built from this record.
                            productRecord = null;

                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            throw new com.borland.dx.dataset.DataSetException(
                                    MessageFormat.format(
                                            DataModel.getDefault().getSentence(
                                                    "MSG_OBJECT_HAS_EXISTED"), new Object[] {
                                                DataModel.getDefault()
                                                        .getCaption("PRODUCT.PROD_CODE"),
                                                prodCode }));
                        }
                    }

                    if (!matching) {
                        // Prices are copied only in box header mode and only when the product class matches
                        // the current header row.
                        BigDecimal[] replacement = null;

                        // Take over the prices of the current box header row for the same product class
                        if (detailTable.getDataSet() == boxHeaderDataSet
                                && boxHeaderDataSet.getBigDecimal("PROD_CLS_ID").equals(
                                        productRecord.getField("PROD_CLS_ID").getNumber()))
                            replacement = new BigDecimal[] {
                                    boxHeaderDataSet.getBigDecimal("UNIT_PRICE"),
                                    boxHeaderDataSet.getBigDecimal("DISC_RATE"),
                                    boxHeaderDataSet.getBigDecimal("FNL_PRICE"),
                                    boxHeaderDataSet.getBigDecimal("TAX_RATE"),
                                    boxHeaderDataSet.getBigDecimal("MK_UNIT_PRICE"),
                                    boxHeaderDataSet.getBigDecimal("APP_PRICE"),
                                    boxHeaderDataSet.getBigDecimal("UNIT_COST") };

                        // Insert may be turned off on the detail set; it is enabled just for this row and
                        // restored in finally even if the insert fails.
                        boolean orginalEnableInsert = detailDataSet
                                .isEnableInsert();
                        if (!orginalEnableInsert)
                            detailDataSet.setEnableInsert(true);
                        try {
                            detailDataSet.insertRow(false);

                            // The record is fetched again after insertRow, since the field listeners that fire
                            // on insert may read productRecord.
                            productRecord = recordSet.getRecord(i);

                            detailDataSet.setString("PROD_CODE", prodCode);

                            if (replacement != null) {
                                detailDataSet.setBigDecimal("UNIT_PRICE",
                                        replacement[0]);
                                detailDataSet.setBigDecimal("DISC_RATE",
                                        replacement[1]);
                                detailDataSet.setBigDecimal("FNL_PRICE",
                                        replacement[2]);
                                detailDataSet.setBigDecimal("TAX_RATE",
                                        replacement[3]);
                                detailDataSet.setBigDecimal("MK_UNIT_PRICE",
                                        replacement[4]);
                                detailDataSet.setBigDecimal("APP_PRICE",
                                        replacement[5]);
                                detailDataSet.setBigDecimal("UNIT_COST",
                                        replacement[6]);
                            } else if (detailTable.getDataSet() == boxHeaderDataSet) {
                                try {
                                    // Without copied prices in box header mode, prices are looked up by product
                                    // code; any failure is rethrown as a DataSetException.
                                    applyPricing(detailDataSet, false, prodCode);
                                } catch (Exception exception) {
                                    throw new DataSetException(
                                            exception.getMessage());
                                }
                            }

                            // QTY is set last so that it is kept after the prices and product fields have been
                            // filled in.
                            detailDataSet.setBigDecimal("QTY", qty);
                            detailDataSet.post();
                        } finally {
                            if (!orginalEnableInsert)
                                detailDataSet.setEnableInsert(false);
                        }
                    }
                }
            }
        };

        productInputPanel.uidValidator = new ProductUIDDataSetValidator(
                uidDataSet, "PROD_UID");

        productInputPanel.uidRegister = new ProductUIDDataSetRegister(
                uidDataSet, "PROD_UID", "QTY");

        productInputPanel.setUIDOpen(
                (false));
        productInputPanel.setUIDOnly((false));

        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                boxDataSet2, null, null, null, null, null);

        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet recordSet) {
                if (!bxiTable.isEditable()) {
                    return;
                }

                boxDataSet2.post();

                // A BXI row is identified by product class, colour, edition and the spec string together.
                DataRow key = new DataRow(boxDataSet2, new String[] {
                        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                boolean addup = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();

                for (int i = 0; i < recordSet.recordCount(); i++) {
                    bxiRecord = recordSet.getRecord(i);

                    String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
                            .getString();
                    BigDecimal colorId = bxiRecord.getField("COLOR_ID")
                            .getNumber();
                    String colorCode = bxiRecord.getField("COLOR_CODE")
                            .getString();
                    String edition = bxiRecord.getField("EDITION").getString();
                    String egnStr = bxiRecord.getField("EGN_STR").getString();
                    String satNum = bxiRecord.getField("SAT_NUM")
                            .getString();
                    String blkSpecNum = bxiRecord.getField(
                            "BLK_SPEC_NUM").getString();
                    BigDecimal box = bxiRecord.getField("BOX").getNumber();

                    boolean matching = false;

                    key.setString("PROD_CLS_CODE", prodClsCode);
                    key.setBigDecimal("COLOR_ID", colorId);
                    key.setString("EDITION", edition);
                    key.setString("EGN_STR", egnStr);

                    // As with products, a matching BXI row has its BOX count summed or replaced, or the
                    // input is rejected.
                    if (boxDataSet2.locate(key, Locate.FIRST)) {
                        if (addup || overwrite) {
                            matching = true;

                            boxDataSet2.editRow();
                            boxDataSet2.setBigDecimal("BOX", addup ? boxDataSet2
                                    .getBigDecimal("BOX").add(box) : box);
                            boxDataSet2.post();

                            boxDataSet2.goToRow(boxDataSet2.getRow());
                        } else {
                            throw new com.borland.dx.dataset.DataSetException(
                                    MessageFormat.format(
                                            DataModel.getDefault().getSentence(
                                                    "MSG_OBJECT_HAS_EXISTED"), new Object[] {
                                                DataModel.getDefault().getCaption(
                                                        "BXI"),
                                                new StringBuilder(String.valueOf(prodClsCode))
                                                        .append(colorCode)
                                                        .append(edition)
                                                        .append(egnStr).toString() }));
                        }
                    }

                    if (!matching) {
                        boxDataSet2.insertRow(false);

                        bxiRecord = recordSet.getRecord(i);

                        boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);

                        bxiRecord = recordSet.getRecord(i);
                        boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
                        boxDataSet2.setBigDecimal("COLOR_ID", colorId);
                        boxDataSet2.setString("EDITION", edition);
                        boxDataSet2.setString("EGN_STR", egnStr);
                        // SAT_NUM takes precedence over BLK_SPEC_NUM; when both are empty, quantities are
                        // derived from the spec string.
                        if (satNum.length() > 0) {
                            boxDataSet2.setString("SAT_NUM", satNum);
                        } else if (blkSpecNum.length() > 0) {
                            boxDataSet2.setString("BLK_SPEC_NUM", blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(egnStr, boxDataSet2,
                                    "QTY", true);
                        }

                        // BOX is set after the spec fields so that the box count is kept after the quantities
                        // are filled in.
                        boxDataSet2.setBigDecimal("BOX", box);
                        boxDataSet2.post();
                    }
                }
            }
        };

        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet recordSet) {
                if (!boxTable.isEditable()) {
                    return;
                }

                // Every box code is appended as a new row; duplicates are not checked here.
                boxDataSet.post();

                for (int i = 0; i < recordSet.recordCount(); i++) {
                    String boxCode = recordSet.getRecord(i).getField("BOX_CODE")
                            .getString();
                    BigDecimal box = recordSet.getRecord(i).getField("BOX")
                            .getNumber();

                    boxDataSet.insertRow(false);

                    boxDataSet.setString("BOX_CODE", boxCode);
                    boxDataSet.setBigDecimal("BOX", box);
                }
            }
        };
    }

    protected Object buildDataStructure() {
        TransientRecordSet[] result;

        // Slot 0 is the master record set, and slot i holds detail data set i - 1.
        result = new TransientRecordSet[detailDataSets.size() + 1];

        // The UID record set is only built when it can be edited or its tab is shown
        for (int i = 0; i < detailDataSets.size() + 1; i++) {
            // The UID slot stays null when the box tab is not shown and the note or row cannot be
            // modified.
            if (i > 0
                    && detailDataSets.get(i - 1) == uidDataSet
                    && detailPane.getSelectedComponent() != boxTabPanel
                    && (!canModify || !canModifyRow())) {
                result[i] = null;
            } else {
                result[i] = new TransientRecordSet();
            }
        }

        return result;
    }

    protected Object listEntity(Object condition) throws Exception {
        VariantHolder errCode = new VariantHolder();
        VariantHolder result = new VariantHolder();

        result.value = new TransientRecordSet();

        GoodsReceiptNote stub = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(GoodsReceiptNote.class);

        // The "FISCAL" schema lists notes by fiscal unit; any other schema uses the plain list.
        if (dataSetFilterPanel.getSchema().equals("FISCAL")) {
            if (!stub.listByFiscalUnit(condition, result, errCode)) {
                // A false result from the server becomes a RemoteException carrying the returned error
                // code.
                throw new RemoteException((String) errCode.value);
            }
        } else if (!stub.list(condition, result, errCode)) {
            throw new RemoteException((String) errCode.value);
        }

        return result.value;
    }

    /**
     * These actions are built during field initialisation, so their captions come from DataModel
     * and the resource bundle once per frame and do not change afterwards.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private DeliverScanAction deliverScanAction = new DeliverScanAction();
    private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
    private StartAcceptAction startAcceptAction = new StartAcceptAction();
    private StopAcceptAction stopAcceptAction = new StopAcceptAction();
    private AcceptAction acceptAction = new AcceptAction();
    private ReverseAcceptAction reverseAcceptAction = new ReverseAcceptAction();
    private ReceiveAction receiveAction = new ReceiveAction();

    private class MasterDataSetStWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant valueVariant) {
            // An empty entry stores null and clears the derived ID and name instead of looking
            // anything up.
            if (valueVariant.getString().length() == 0) {
                valueVariant.setNull(1);
                dataSet.setAssignedNull("ST_WAREH_ID");
                dataSet.setAssignedNull("ST_WAREH_NAME");
                return;
            }

            BigDecimal stUnId = dataSet.getBigDecimal("ST_UNIT_ID");
            // A storage warehouse can only be resolved inside a storage unit, so a missing or zero
            // ST_UNIT_ID rejects the entry with a message and leaves the value unchanged.
            if (stUnId == null || stUnId.intValue() == 0) {
                JOptionPane.showMessageDialog(
                        GoodsReceiptNoteFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption(
                                        "ST_UNIT.ST_UNIT_CODE")),
                        GoodsReceiptNoteFrame.this.getTitle(),
                        JOptionPane.ERROR_MESSAGE);

                srcDocRefField.requestFocusInWindow();
                return;
            }

            // The lookup is skipped when the cached record from the selection dialog already
            // matches the typed number; otherwise the number typed by hand is resolved through
            // SysUnitHelper.
            if (stWarehRecord == null
                    || !stWarehRecord.getField("UNIT_NUM").getString().equals(
                            valueVariant.getString())) {
                VariantHolder contRsh = new VariantHolder();
                contRsh.value = new TransientRecordSet();
                VariantHolder reasonVh = new VariantHolder();

                try {
                    if (!SysUnitHelper.get(stUnId, valueVariant.toString(),
                            "WH", true, GoodsReceiptNoteFrame.this, contRsh,
                            reasonVh)) {
                        throw new Exception((String) reasonVh.value);
                    }

                    stWarehRecord = ((RecordSet) contRsh.value).getRecord(0);
                    valueVariant.setString(stWarehRecord.getField("UNIT_NUM")
                            .getString());
                } catch (Exception e) {
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, srcDocRemarkField);
                }
            }

            dataSet.setBigDecimal("ST_WAREH_ID", stWarehRecord.getField(
                    "UNIT_ID").getNumber());
            dataSet.setString("ST_WAREH_NAME", stWarehRecord.getField(
                    "UNIT_NAME").getString());
            // The cache is cleared after use so that the next validation of a typed value triggers
            // a fresh lookup instead of reusing a stale selection.
            stWarehRecord = null;
        }
    }

    private class MasterDataSetStWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal stUnId = dataSet.getBigDecimal("ST_UNIT_ID");
            if (stUnId == null || stUnId.intValue() == 0) {
                JOptionPane.showMessageDialog(
                        GoodsReceiptNoteFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption(
                                        "ST_UNIT.ST_UNIT_CODE")),
                        GoodsReceiptNoteFrame.this.getTitle(),
                        JOptionPane.ERROR_MESSAGE);

                srcDocRefField.requestFocusInWindow();
                return null;
            }

            // The dialog's first selected row is cached so that the validate step that follows can
            // use it without a second lookup.
            RecordSet recordSet = SysOwnerUnitSelectDialog.select(
                    GoodsReceiptNoteFrame.this, stUnId, "WH", null, false, true);
            if (recordSet != null) {
                stWarehRecord = recordSet.getRecord(0);
                Variant variant = new Variant(16);
                variant.setString(stWarehRecord.getField("UNIT_NUM")
                        .getString());
                return variant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
            GoodsReceiptNoteFrame.this.showRowStatus();
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant valueVariant)
                throws Exception {
            if (!confirmClearDetails(DataModel.getDefault().getCaption(
                    "WAREH.WAREH_NUM"))) {
                // Declining the clear puts the column's current value back into the incoming
                // variant, so the edit is a no-op and the existing detail rows stay untouched.
                valueVariant.setString(dataSet.getString("WAREH_NUM"));
                return;
            }

            // Any cached location is dropped once the user agrees to clear details, whether the
            // warehouse is being set or cleared.
            locRecord = null;

            // An empty warehouse number clears every field derived from the warehouse, so no
            // location, fiscal unit or adoption flag outlives it.
            if (valueVariant.getString().length() == 0) {
                valueVariant.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
                dataSet.setAssignedNull("LOC_ADOPTED");
                dataSet.setAssignedNull("LOC_ID");
                dataSet.setAssignedNull("LOC_NUM");
                dataSet.setAssignedNull("AST_ADOPTED");
                dataSet.setAssignedNull("BST_ADOPTED");
                dataSet.setAssignedNull("FSCL_UNIT_ID");
                dataSet.setAssignedNull("FSCL_UNIT_CODE");
                dataSet.setAssignedNull("FSCL_UNIT_NAME");
                dataSet.setAssignedNull("UID_ADOPTED");
            } else {
                // A record cached by the selection dialog is reused only while its UNIT_NUM equals
                // the value being validated; any other value is looked up again under the master's
                // UNIT_ID.
                if (locChangeRecord == null
                        || !locChangeRecord.getField("UNIT_NUM").getString()
                                .equals(valueVariant.getString())) {
                    VariantHolder contVh = new VariantHolder();
                    contVh.value = new TransientRecordSet();
                    VariantHolder reasonVh = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(dataSet
                                .getBigDecimal("UNIT_ID"), valueVariant
                                .toString(),
                                "WH", true, GoodsReceiptNoteFrame.this, contVh,
                                reasonVh)) {
                            throw new Exception((String) reasonVh.value);
                        }

                        locChangeRecord = ((RecordSet) contVh.value)
                                .getRecord(0);
                        // The variant is overwritten with the number returned by the lookup, so
                        // the stored WAREH_NUM is the one the lookup resolved, not the raw typed
                        // text.
                        valueVariant.setString(locChangeRecord.getField(
                                "UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, warehNumField);
                    }
                }

                Warehouse warehouse = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(Warehouse.class);
                VariantHolder recordSetVh = new VariantHolder();
                recordSetVh.value = new TransientRecordSet();
                VariantHolder reasonVh = new VariantHolder();

                if (!warehouse.get(locChangeRecord.getField("UNIT_ID")
                        .getNumber(), recordSetVh, reasonVh)) {
                    throw new Exception((String) reasonVh.value);
                }

                Record recordWarehouse = ((RecordSet) recordSetVh.value)
                        .getRecord(0);
                boolean locAdopted = BoolStr.getBoolean(recordWarehouse
                        .getField("LOC_ADOPTED").getString());

                dataSet.setString("LOC_ADOPTED", BoolStr.getString(locAdopted));
                // LOC_ID and LOC_NUM are filled only when the warehouse adopts locations and has a
                // receiving location; both tests read RCV_LOC_ID, so LOC_NUM stays null whenever
                // LOC_ID does.
                dataSet.setBigDecimal("LOC_ID",
                        locAdopted && !recordWarehouse.getField("RCV_LOC_ID").isNull() ? recordWarehouse
                                .getField("RCV_LOC_ID").getNumber()
                                : null);
                dataSet.setString("LOC_NUM",
                        locAdopted && !recordWarehouse.getField("RCV_LOC_ID").isNull() ? recordWarehouse
                                .getField("RCV_LOC_NUM").getString()
                                : null);
                dataSet.setString("BST_ADOPTED", recordWarehouse.getField(
                        "BST_ADOPTED").getString());
                dataSet.setString("AST_ADOPTED", recordWarehouse.getField(
                        "AST_ADOPTED").getString());
                // With no fiscal unit on the warehouse, the document's own unit (UNIT_ID,
                // UNIT_CODE, UNIT_NAME) is taken as the fiscal unit.
                if (recordWarehouse.getField("FSCL_UNIT_ID").isNull()) {
                    dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet
                            .getBigDecimal("UNIT_ID"));
                    dataSet.setString("FSCL_UNIT_CODE", dataSet
                            .getString("UNIT_CODE"));
                    dataSet.setString("FSCL_UNIT_NAME", dataSet
                            .getString("UNIT_NAME"));
                } else {
                    dataSet.setBigDecimal("FSCL_UNIT_ID", recordWarehouse
                            .getField("FSCL_UNIT_ID").getNumber());
                    dataSet.setString("FSCL_UNIT_CODE", recordWarehouse
                            .getField("FSCL_UNIT_CODE").getString());
                    dataSet.setString("FSCL_UNIT_NAME", recordWarehouse
                            .getField("FSCL_UNIT_NAME").getString());
                }
                dataSet.setString("UID_ADOPTED", recordWarehouse.getField(
                        "UID_ADOPTED").getString());

                dataSet.setBigDecimal("WAREH_ID", locChangeRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME", locChangeRecord.getField(
                        "UNIT_NAME").getString());

                BigDecimal unitId = locChangeRecord.getField("UNIT_ID")
                        .getNumber();
                VariantHolder recordsVh = new VariantHolder();
                recordsVh.value = new TransientRecordSet();
                VariantHolder reasonVH = new VariantHolder();

                ReceivingMode receivingMode = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(ReceivingMode.class);

                if (!receivingMode.list(unitId, null, recordsVh, reasonVH)) {
                    throw new Exception((String) reasonVH.value);
                }

                // The warehouse's receiving modes are matched against receiveModeSet by CODE; a
                // mode missing from that set is dropped, and the kept rows carry the set's CODE
                // and DESCRIPTION.
                RecordSet receiveModeRs = (RecordSet) recordsVh.value;
                RecordFormat format = new RecordFormat("@");

                // The temporary record format mirrors bufferDataSet's columns, so the filtered
                // records can be loaded straight back into it.
                DataSetHelper.saveMetaToRecordFormat(bufferDataSet, format);

                // Keep only the warehouse's receiving modes that are in the code list.
                RecordSet bufferRecordSet = new RecordSet(format);
                for (int i = 0; i < receiveModeRs.recordCount(); i++) {
                    int indexModeRs = receiveModeSet.locate(0, "CODE",
                            receiveModeRs.getRecord(i).getField("RCV_MODE")
                                    .getString(), 0);
                    if (indexModeRs >= 0) {
                        Record bufferDataSetRecord = bufferRecordSet
                                .append();

                        bufferDataSetRecord.getField("CODE").setString(
                                receiveModeSet.getRecord(indexModeRs)
                                        .getField("CODE").getString());
                        bufferDataSetRecord.getField("DESCRIPTION")
                                .setString(
                                        receiveModeSet.getRecord(
                                                indexModeRs).getField(
                                                "DESCRIPTION").getString());

                        bufferDataSetRecord.post();
                    }
                }

                // The buffer is emptied before loading, so it holds only the modes of the
                // warehouse just chosen and nothing left from the previous one.
                bufferDataSet.empty();
                DataSetHelper.loadFromRecordSet(bufferDataSet,
                        bufferRecordSet);
                bufferDataSet.post();

                // The cached selection is released only after every field derived from it has been
                // written.
                locChangeRecord = null;

                // Both product panels are pointed at the new warehouse, so product input is tied
                // to the WAREH_ID just stored.
                productInputPanel.setUnitId(masterDataSet
                        .getBigDecimal("WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet
                        .getBigDecimal("WAREH_ID"));
            }

            // The cached product class is reset on every accepted warehouse change, including
            // clearing, so no price context carries over from the old warehouse.
            priceValue.prodClsId = null;
        }
    }

    private class MasterDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            boolean isSubwarehAllow = false;
            // Only these two privilege settings pass the privilege code to the dialog; any other
            // setting passes null.
            if (stockBillPrivilegeField.equals("WAREHOUSE")
                    || stockBillPrivilegeField
                            .equals("CPD_UNIT AND WAREHOUSE")) {
                isSubwarehAllow = true;
            }

            RecordSet recordSet = SysOwnerUnitSelectDialog.select(
                    GoodsReceiptNoteFrame.this, dataSet
                            .getBigDecimal("UNIT_ID"), "WH", null, false, true,
                    isSubwarehAllow ? "GOODS_RECEIPT_NOTE_ADD" : null);
            if (recordSet != null) {
                locChangeRecord = recordSet.getRecord(0);
                Variant variant = new Variant(16);
                variant.setString(locChangeRecord.getField("UNIT_NUM")
                        .getString());
                return variant;
            } else {
                return null;
            }
        }
    }

    private class ReceivingReportListAction extends AbstractAction {

        ReceivingReportListAction() {
            super(
                    MessageFormat.format(DataModel.getDefault()
                            .getCaption("LIST_OF"), DataModel.getDefault()
                            .getCaption("RCR")), null);
        }

        public void actionPerformed(ActionEvent e) {
            // With no rows selected, the current master row is used, so the report always gets at
            // least one condition.
            int[] rows = listTable.getSelectedRows();
            if (rows.length == 0) {
                rows = new int[] { masterDataSet.getRow() };
            }

            long row = masterDataSet.getInternalRow();
            String stbNum = null;
            ConditionTree conditionTree = new ConditionTree();

            // Each chosen document adds an AND group of UNIT_ID and STB_NUM under an OR root, so
            // the query matches any of them.
            conditionTree.setRoot(new ConditionJointNode("OR"));
            // Events are switched off while rows are visited so that moving the cursor does not
            // refresh detail views; the finally block returns to the original row even if building
            // the tree fails.
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);
            try {
                for (int r : rows) {
                    masterDataSet.goToRow(r);
                    ConditionJointNode childrenNode = new ConditionJointNode(
                            "AND");
                    conditionTree
                            .addChildLast(conditionTree.getRoot(), childrenNode);

                    ConditionLeafNode leafNode = new ConditionLeafNode(
                            "UNIT_ID", RecordFieldFormat.NUMBER, "=");
                    leafNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
                    conditionTree.addChildLast(childrenNode, leafNode);

                    leafNode = new ConditionLeafNode("GRN_NUM",
                            RecordFieldFormat.STRING, "=");
                    leafNode.setString(masterDataSet.getString("STB_NUM"));
                    conditionTree.addChildLast(childrenNode, leafNode);

                    // Only the first document's number is passed as the GRN_NUM parameter, even
                    // when several rows are selected.
                    if (stbNum == null) {
                        stbNum = masterDataSet.getString("STB_NUM");
                    }
                }
            } finally {
                masterDataSet.goToInternalRow(row);
                masterDataSet.enableDataSetEvents(true);
                masterLoading = false;
            }

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("GRN_NUM", stbNum);
            DocHelper.show(GoodsReceiptNoteFrame.this, "RCR", (HashMap) parameters,
                    conditionTree);
        }
    }

    private class PutAwayNoteListAction extends AbstractAction {

        PutAwayNoteListAction() {
            super(
                    MessageFormat.format(DataModel.getDefault().getCaption(
                            "LIST_OF"), DataModel.getDefault().getCaption(
                            "PAN")), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Same selection and condition rules as the receiving report list, but the tree is
            // shown as the PAN document.
            int[] rows = listTable.getSelectedRows();
            if (rows.length == 0) {
                rows = new int[] { masterDataSet.getRow() };
            }

            long row = masterDataSet.getInternalRow();
            String stbNum = null;
            ConditionTree conditionTree = new ConditionTree();

            conditionTree.setRoot(new ConditionJointNode("OR"));
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);
            try {
                for (int r : rows) {
                    masterDataSet.goToRow(r);
                    ConditionJointNode childrenNode = new ConditionJointNode(
                            "AND");
                    conditionTree
                            .addChildLast(conditionTree.getRoot(), childrenNode);

                    ConditionLeafNode leafNode = new ConditionLeafNode(
                            "UNIT_ID", RecordFieldFormat.NUMBER, "=");
                    leafNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
                    conditionTree.addChildLast(childrenNode, leafNode);

                    leafNode = new ConditionLeafNode("GRN_NUM",
                            RecordFieldFormat.STRING, "=");
                    leafNode.setString(masterDataSet.getString("STB_NUM"));
                    conditionTree.addChildLast(childrenNode, leafNode);

                    if (stbNum == null) {
                        stbNum = masterDataSet.getString("STB_NUM");
                    }
                }
            } finally {
                masterDataSet.goToInternalRow(row);
                masterDataSet.enableDataSetEvents(true);
                masterLoading = false;
            }

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("GRN_NUM", stbNum);
            DocHelper.show(GoodsReceiptNoteFrame.this, "PAN", (HashMap) parameters,
                    conditionTree);
        }
    }
    private ReverseReceiveAction reverseReceiveAction = new ReverseReceiveAction();
    private StartStoreAction startStoreAction = new StartStoreAction();
    private StopStoreAction stopStoreAction = new StopStoreAction();

    private BigDecimal lastId = Global.UNKNOWN_ID;
    private StoreAction storeAction = new StoreAction();
    private ReverseStoreAction reverseStoreAction = new ReverseStoreAction();
    private ReceivingReportListAction receivingReportListAction = new ReceivingReportListAction();
    private PutAwayNoteListAction putAwayNoteListAction = new PutAwayNoteListAction();
    private BoxListAction boxListAction = new BoxListAction();

    @Override
    protected void prepared(Object parameters) throws Exception {
        // 加载表数据

        Object[] ps = (Object[]) parameters;

        // Keep only the supported document types

        RecordSet docTypeRS = (RecordSet) ((RecordSet) ps[1]).clone();

        // Walks backwards so that deleting record i does not shift the indexes still to be
        // visited.
        for (int i = docTypeRS.recordCount() - 1; i >= 0; i--) {

            // This local shadows the docClassCode field; the field itself is never set here and is
            // what the column extenders below receive.
            String docClassCode = docTypeRS.getRecord(i).getField("CODE")
                    .getString();

            if (!(docClassCode.equals("PUC")
                    || docClassCode.equals("PUO")
                    || docClassCode.equals("SRO")
                    || docClassCode.equals("SRC")
                    || docClassCode.equals("CPE")
                    || docClassCode.equals("IBC")
                    || docClassCode.equals("IBO")
                    || docClassCode.equals("IRC")
                    || docClassCode.equals("TFN")
                    || docClassCode.equals("ALO")
                    || docClassCode.equals("ARN")
                    || docClassCode.equals("MAV")
                    || docClassCode
                            .equals("MRN")
                    || docClassCode
                            .equals("MFO")
                    || docClassCode
                            .equals("SAN")
                    || docClassCode.equals("STT")
                    || docClassCode
                            .equals("ASN")
                    || docClassCode
                    .equals("DAN")
                    || docClassCode
                    .equals("RLB")
                    || docClassCode
                    .equals("PEB")
                    || docClassCode
                    .equals("GDN")
                    || docClassCode
                    .equals("GRN")
                    || docClassCode
                    .equals("RTI")
                    || docClassCode
                    .equals("RTO")
                    || docClassCode
                    .equals("RPS")
                    || docClassCode
                    .equals("CDO")
                    || docClassCode
                    .equals("CRO")
                    )) {
                // A type not in the list above is removed from the cloned set only; the caller's
                // ps[1] keeps every type.
                docTypeRS.delete(i);
            }
        }

        DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) ps[0]);

        DataSetHelper.loadFromRecordSet(docTypeDataSet, docTypeRS);

        // Load auxiliary data of GoodsReceiptNote

        DataSetHelper.loadFromRecordSet(refDataSet, (RecordSet) ps[2]);

        // Kept as a field as well as loaded into bufferDataSet, so the raw receive modes stay
        // available after loading.
        this.receiveModeSet = (RecordSet) ps[3];

        DataSetHelper.loadFromRecordSet(bufferDataSet, receiveModeSet);

        DataSetHelper.loadFromRecordSet(lookupDataSet, (RecordSet) ps[4]);

        DataSetHelper.loadFromRecordSet(stockDataSet, (RecordSet) ps[5]);

        RecordSet recordSet9 = (RecordSet) ps[9];
        DataSetHelper.loadFromRecordSet(costDataSet, recordSet9);

        RecordSet recordSet10 = (RecordSet) ps[10];
        DataSetHelper.loadFromRecordSet(extraDataSet4, recordSet10);

        RecordSet recordSet11 = (RecordSet) ps[11];
        DataSetHelper.loadFromRecordSet(extraDataSet, recordSet11);

        RecordSet recordSet12 = (RecordSet) ps[12];

        DataSetHelper.loadFromRecordSet(extraDataSet2, recordSet12);

        RecordSet recordSet13 = (RecordSet) ps[13];

        DataSetHelper.loadFromRecordSet(extraDataSet3, recordSet13);

        // Passed as a StringBuffer so the extender can append class-specific columns; the
        // resulting list then feeds the BOX header key columns below.
        StringBuffer productKeyColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;"
                        + "UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;"
                        + "MK_UNIT_PRICE;APP_PRICE;UNIT_COST");

        DocProductClassColumnsExtender.extend(docClassCode, this.detailDataSet,
                productKeyColumns, null);

        // Initialize Product List Table columns header
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Initialize BXI List Table columns header

        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Load dataset for BOX input panel

        boxHeaderDataSet
                .setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*="
                                + productKeyColumns.toString(),
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

        boxHeaderDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S" });
        boxHeaderDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL" });
        // ps[6], ps[7] and ps[8] supply the size values, their captions and the default size; the
        // same three are given to boxDataSet2, so both box views expand SPEC_NUM the same way.
        boxHeaderDataSet.setExpandedKeyValues((ArrayList) ps[6]);
        boxHeaderDataSet.setExpandedKeyCaptions((HashMap) ps[7]);
        boxHeaderDataSet.setExpandedKeyName("SPEC_NUM");
        boxHeaderDataSet.setDefaultExpandedKeyValue((Variant) ps[8]);

        bxiDataSet.getColumn("QTY").setReadOnly(
                !this.freeProductBxiEnabled);

        StringBuffer bxiKeyColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
                        + "SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;"
                        + "TAX_RATE;MK_UNIT_PRICE;APP_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");

        DocProductClassColumnsExtender.extend(docClassCode, bxiDataSet,
                bxiKeyColumns, null);

        if (this.bulkBxiEnabled) {
            bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);

            this.productBxiInputPanel.setBulkBxiEnabled(true);
        }

        if (this.bxiDisplayMode.equalsIgnoreCase("N")
                || this.bxiDisplayMode.equalsIgnoreCase("B")) {
            bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }
        // The BXI detail stays visible unless free BXI entry is off and the display mode is "N"; a
        // hidden detail also drops the "#" flag from the QTY value column below.
        boolean bxiDetailVisible = this.freeProductBxiEnabled
                || !this.bxiDisplayMode.equalsIgnoreCase("N");
        this.productBxiInputPanel
                .setBxiDetailVisible(bxiDetailVisible);

        boxDataSet2.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + bxiKeyColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_"
                        + "NAME", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=BOX;BOX_QTY;BOX_VAL;EXPD_BOX;EXPD_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;EXPD_"
                        + "BOX_SUM;EXPD_BOX_QTY_SUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
        boxDataSet2
                .setValueColumns(new String[] { "QTY="
                        + (bxiDetailVisible ? "#" : "")
                        + "S" });
        boxDataSet2.setEnabledValueColumns(new String[] { "QTY" });
        boxDataSet2.setExpandedKeyValues((ArrayList) ps[6]);
        boxDataSet2.setExpandedKeyCaptions((HashMap) ps[7]);
        boxDataSet2.setExpandedKeyName("SPEC_NUM");
        boxDataSet2.setDefaultExpandedKeyValue((Variant) ps[8]);

        try {
            // Any exception while swapping calc listeners is swallowed, so boxDataSet2 may then
            // lack the box quantity and value calculations without any error shown.
            final com.borland.dx.dataset.CalcFieldsListener previousListener = boxDataSet2
                    .getCalcFieldsListener();
            if (previousListener != null)
                boxDataSet2.removeCalcFieldsListener(previousListener);
            boxDataSet2
                    .addCalcFieldsListener(new com.borland.dx.dataset.CalcFieldsListener() {
                        public void calcFields(
                                com.borland.dx.dataset.ReadRow readRow,
                                com.borland.dx.dataset.DataRow dataRow,
                                boolean canPost) {
                            // The listener already installed on boxDataSet2 runs first, so its
                            // calculated fields are set before BOX_QTY and BOX_VAL are derived. It
                            // was removed above so it is not called twice.
                            if (previousListener != null)
                                previousListener
                                        .calcFields(readRow, dataRow, canPost);
                            // BOX_QTY is box count times the row's total quantity across sizes
                            // (QTY$SUM), and BOX_VAL is that times FNL_PRICE. Example: BOX 3,
                            // QTY$SUM 12, FNL_PRICE 5 gives BOX_QTY 36 and BOX_VAL 180. A null BOX
                            // nulls both values rather than leaving stale ones.
                            if (!readRow.isNull("BOX")) {
                                dataRow.setBigDecimal("BOX_QTY", readRow
                                        .getBigDecimal("BOX").multiply(
                                                dataRow.getBigDecimal("QTY$SUM")));
                                dataRow.setBigDecimal("BOX_VAL", readRow
                                        .getBigDecimal("FNL_PRICE").multiply(
                                                dataRow.getBigDecimal("BOX_QTY")));
                            } else {
                                dataRow.setAssignedNull("BOX_QTY");
                                dataRow.setAssignedNull("BOX_VAL");
                            }
                            // EXPD_BOX_QTY follows the same rule for the expected box count:
                            // EXPD_BOX 2 with QTY$SUM 12 gives 24, and a null EXPD_BOX gives null.
                            if (!readRow.isNull("EXPD_BOX"))
                                dataRow.setBigDecimal("EXPD_BOX_QTY", readRow
                                        .getBigDecimal("EXPD_BOX").multiply(
                                                dataRow.getBigDecimal("QTY$SUM")));
                            else
                                dataRow.setAssignedNull("EXPD_BOX_QTY");
                        }
                    });
        } catch (Exception ex) {
        }

        boxSumLabel.setColumnName("BOX_SUM");
        boxQtySumLabel.setColumnName("BOX_QTY_SUM");
        boxValSumLabel.setColumnName("BOX_VAL_SUM");
        bxiTtlExpdBoxValue.setColumnName("EXPD_BOX_SUM");
        bxiTtlExpdQtyValue.setColumnName("EXPD_BOX_QTY_SUM");

        // Overrides the earlier freeProductBxiEnabled setting on QTY, so by the time prepared
        // returns the BXI quantity column is always editable.
        bxiDataSet.getColumn("QTY").setReadOnly(false);

        // Set column visibility according to view privileges

        boolean logisticsPriceViewControl = BoolStr
                .getBoolean(SysParameterHelper
                        .getValue("DOC_LOGISTICS_PRICE_VIEW_CONTROL"));
        boolean retailPriceViewControl = BoolStr.getBoolean(SysParameterHelper
                .getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));

        VariantHolder validated = new VariantHolder();

        // The logistics price check wins: when it hides prices, the retail branch is skipped,
        // since MK_UNIT_PRICE and MKV are already hidden here.
        if (logisticsPriceViewControl
                && !SysUserPaHelper.validate(null, "DOC_LOGISTICS_PRICE_VIEW",
                        Global.UNKNOWN_ID, validated)) {
            masterDataSet.getColumn("TTL_VAL").setVisible(0);
            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);
            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("MKV").setVisible(0);

            // Detaching the bound widgets from their columns stops them showing the hidden totals,
            // which hiding the dataset columns alone does not cover.
            totalPriceField.setColumnName(null);
            priceLabel.setColumnName(null);
            detailValSumLabel.setColumnName(null);

            boxDataSet2.getColumn("UNIT_PRICE").setVisible(0);
            boxDataSet2.getColumn("DISC_RATE").setVisible(0);
            boxDataSet2.getColumn("FNL_PRICE").setVisible(0);
            boxDataSet2.getColumn("MK_UNIT_PRICE").setVisible(0);

        } else if (retailPriceViewControl
                && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW",
                        Global.UNKNOWN_ID, validated)) {
            detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("MKV").setVisible(0);

            boxDataSet2.getColumn("MK_UNIT_PRICE").setVisible(0);
        }

        boolean isMasterRecordInForeignCorp = false;

        // Only in mono mode is the search key read, by reflection, because getSearchKey is
        // declared on MasterDetailFrame. Element 0 is compared with this consumer's OWNER_ID; if
        // the call fails or the key is null, the record is treated as belonging to this owner.
        if (this.isMonoMode()) {
            try {
                Object searchKey = MasterDetailFrame.class.getDeclaredMethod(
                        "getSearchKey").invoke(this);
                if (searchKey != null)
                    isMasterRecordInForeignCorp = ((java.math.BigDecimal) ((Object[]) searchKey)[0])
                            .compareTo(this.ownerId) != 0;

            } catch (Exception e) {
            }
        }

        boolean stockCostViewControl = BoolStr
                .getBoolean(SysParameterHelper
                        .getValue("DOC_STOCK_COST_VIEW_CONTROL"));

        // Costs are hidden either for a record of another owner or for a user who lacks the stock
        // cost view right while that control is on.
        if (isMasterRecordInForeignCorp
                || (stockCostViewControl && !SysUserPaHelper.validate(null,
                        "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, validated))) {
            masterDataSet.getColumn("TTL_COST").setVisible(0);
            detailDataSet.getColumn("UNIT_COST").setVisible(0);
            detailDataSet.getColumn("COST").setVisible(0);

            totalCostField.setColumnName(null);
        }

        // Process 明细录入界面 spreadCheckBox
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("DEFAULT_SPREADED"))) {
            // doClick is used instead of setSelected so the box's action listeners run and the
            // panel actually opens; a box that starts selected would be toggled off instead.
            spreadCheckBox.doClick();
        }

        // Process 商品录入界面 detailAssisInputCheck
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
            detailAssisInputCheck.doClick();
        }

        // Process bxiAssisInputCheckBox
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
            bxiAssisInputCheckBox.doClick();
        }

        // Process checkBox
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
            checkBox.doClick();
        }

        // The warehouse and delivery unit privilege filters are added independently, so "CPD_UNIT
        // AND WAREHOUSE" puts both variables in place.
        if (stockBillPrivilegeField.equals("WAREHOUSE")
                || stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
            dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                    "GOODS_RECEIPT_NOTE_VIEW");
        }

        dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_BUSINESS", "WH");

        dataSetFilterPanel.getVariables().put("WAREH_UNIT_TYPE_FISCAL", "SW");

        if (stockBillPrivilegeField.equals("CPD_UNIT")
                || stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
            dataSetFilterPanel.getVariables().put("PRIV_DELIV_UNIT",
                    "GOODS_RECEIPT_NOTE_VIEW");
        }

        // 处理库存额度控制

        this.productInputPanel.setStockLimit(this.productStockLimit);

        this.productBxiInputPanel.setStockLimit(this.bxiStockLimit);

        // 处理品种冻结控制

        this.productInputPanel.setFreezeAtWrong(this.productFreezeAtWrong);

        this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);

        this.boxInputPanel.setFreezeAtWrong(this.boxFreezeAtWrong);

        // 处理SKUITEM单位字段列可见性问题

        if (!this.bxiUnitColumnsVisible) {
            boxDataSet2.getColumn("BXI_UNIT_CODE").setVisible(0);
            boxDataSet2.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // Check the user's privileges on this page

        VariantHolder privValue = new VariantHolder();

        canView = SysUserPaHelper.validate(null,
                "GOODS_RECEIPT_NOTE_VIEW", Global.UNKNOWN_ID, privValue);
        canInsert = SysUserPaHelper.validate(null,
                "GOODS_RECEIPT_NOTE_ADD", Global.UNKNOWN_ID, privValue);
        canModify = SysUserPaHelper.validate(null,
                "GOODS_RECEIPT_NOTE_MODIFY", Global.UNKNOWN_ID, privValue);
        canDelete = SysUserPaHelper.validate(null,
                "GOODS_RECEIPT_NOTE_DELETE", Global.UNKNOWN_ID, privValue);
    }

    /**
     * Checks the right against the record's delivery unit, its warehouse, or both depending on
     * stockBillPrivilegeField; a null id is checked as Global.UNKNOWN_ID. For any other setting,
     * passing either check is enough.
     */
    private boolean checkUnitWarehousePrivilege(String privFunc,
            VariantHolder<String> param) {
        if (stockBillPrivilegeField.equals("CPD_UNIT")) {
            return SysUserPaHelper.validate(
                    null,
                    privFunc,
                    masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
                            : masterDataSet.getBigDecimal("DELIV_UNIT_ID"),
                    param);
        } else if (stockBillPrivilegeField.equals("WAREHOUSE")) {
            return SysUserPaHelper.validate(null, privFunc,
                    masterDataSet.isNull("WAREH_ID") ? Global.UNKNOWN_ID
                            : masterDataSet.getBigDecimal("WAREH_ID"), param);
        } else if (stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
            if (SysUserPaHelper
                    .validate(
                            null,
                            privFunc,
                            masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
                                    : masterDataSet.getBigDecimal("DELIV_UNIT_ID"),
                            param)
                    && SysUserPaHelper.validate(null, privFunc,
                            masterDataSet.isNull("WAREH_ID") ? Global.UNKNOWN_ID
                                    : masterDataSet.getBigDecimal("WAREH_ID"),
                            param))
                return true;
            return false;
        } else {
            if (SysUserPaHelper
                    .validate(
                            null,
                            privFunc,
                            masterDataSet.isNull("DELIV_UNIT_ID") ? Global.UNKNOWN_ID
                                    : masterDataSet.getBigDecimal("DELIV_UNIT_ID"),
                            param)
                    || SysUserPaHelper.validate(null, privFunc,
                            masterDataSet.isNull("WAREH_ID") ? Global.UNKNOWN_ID
                                    : masterDataSet.getBigDecimal("WAREH_ID"),
                            param))
                return true;
            return false;
        }
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // With no record and no new row being edited, every document-flow action is disabled and
        // the status labels are hidden. Nothing here re-enables them; that is left to other state
        // handling.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            stopAcceptAction.setEnabled(false);
            startAcceptAction.setEnabled(false);
            acceptAction.setEnabled(false);
            reverseAcceptAction.setEnabled(false);
            receiveAction.setEnabled(false);
            reverseReceiveAction.setEnabled(false);
            stopStoreAction.setEnabled(false);
            startStoreAction.setEnabled(false);
            storeAction.setEnabled(false);
            reverseStoreAction.setEnabled(false);
            cancelledLabel.setVisible(false);
            hintLabel.setVisible(false);
            receivingReportListAction.setEnabled(false);
            putAwayNoteListAction.setEnabled(false);
            boxListAction.setEnabled(false);
            deliverScanAction.setEnabled(false);
        }

        // The FISCAL schema is view-only here: new documents and all assisted-input toggles are
        // disabled, and they are re-enabled when leaving it.
        if (dataSetFilterPanel.getSchema() != null
                && dataSetFilterPanel.getSchema().equals("FISCAL")) {
            newAction.setEnabled(false);
            detailAssisInputCheck.setEnabled(false);
            bxiAssisInputCheckBox.setEnabled(false);
            checkBox.setEnabled(false);
        } else {
            detailAssisInputCheck.setEnabled(true);
            bxiAssisInputCheckBox.setEnabled(true);
            checkBox.setEnabled(true);
        }
    }
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();

    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

    private BxiImportFromDcAction bxiImportAction = new BxiImportFromDcAction();

    private BoxImportFromDcAction boxImportAction = new BoxImportFromDcAction();

    /**
     * 행 상태를 표시하다. <br>
     */
    @Override
    protected void showRowStatus() {
        String progress = this.masterDataSet.getString("PROGRESS");
        String rcvMode = this.masterDataSet.getString("RCV_MODE");

        boolean hasLdgStb = this.masterDataSet.getString("LDG_STB_NUM").length() > 0;

        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
        boolean boxReqd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
        boolean boxSchd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
        boolean paReqd = BoolStr.getBoolean(this.masterDataSet.getString("PA_REQD"));
        // Take-over steps apply when boxing is required but not yet scheduled, or when acceptance
        // is required. For example, BOX_REQD true with BOX_SCHD true and ACPT_REQD false gives
        // false, so receive can go straight from "CN".
        boolean boxOrAcptReqd = (boxReqd && !boxSchd)
                || BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
        boolean fiscalDateAdopted = BoolStr.getBoolean(this.masterDataSet
                .getString("FSCL_DATE_APTD"));
        // A note counts as having no source document only when both SRC_DOC_TYPE and SRC_DOC_NUM
        // are empty.
        boolean noSrcDoc = this.masterDataSet.getString("SRC_DOC_TYPE").length() <= 0
                && this.masterDataSet.getString("SRC_DOC_NUM").length() <= 0;
        boolean locAdopted = BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"));
        boolean uidAdopted = BoolStr.getBoolean(this.masterDataSet.getString("UID_ADOPTED"));
        boolean bxiEnabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));

        // Each control keeps its existing state ANDed with noSrcDoc. Once a source document type
        // or number is set these can only be turned off here, never on, so the enabling has to
        // happen earlier.
        this.delivUnitCodeButton.setEnabled(this.delivUnitCodeButton.isEnabled() && noSrcDoc);
        this.delivWarehCodeButton.setEnabled(this.delivWarehCodeButton.isEnabled() && noSrcDoc);
        this.delivUnitCodeField.setEditable(this.delivUnitCodeField.isEditable() && noSrcDoc);
        this.delivWarehCodeField.setEditable(this.delivWarehCodeField.isEditable() && noSrcDoc);
        this.srcDocPickButton.setEnabled(this.srcDocPickButton.isEnabled() && noSrcDoc);
        this.srcDocRefField.setEditable(this.srcDocRefField.isEditable() && noSrcDoc);
        this.actionButton.setEnabled(this.actionButton.isEnabled() && noSrcDoc);
        this.srcDocRemarkField.setEditable(this.srcDocRemarkField.isEditable() && noSrcDoc);
        this.locationButton.setEnabled(this.masterDataSet.isEnableUpdate() && locAdopted);
        this.locNumField.setEditable(this.masterDataSet.isEnableUpdate() && locAdopted);
        this.locAdoptedLabel2.setForeground(locAdopted ? SystemColor.activeCaption : null);
        this.hintLabel.setVisible(suspended);
        this.cancelledLabel.setVisible(cancelled);
        // The control is loaded for the current warehouse and receive mode before its
        // priceModifiable and priceLocked flags are read below.
        this.grnControl
                .load(this.masterDataSet.getBigDecimal("WAREH_ID"), rcvMode);
        this.totalRewardField.setEditable(this.masterDataSet.isEnableUpdate()
                && this.grnControl.priceModifiable);
        this.detailDataSet.getColumn("UNIT_PRICE").setEditable(!this.grnControl.priceLocked);
        this.detailDataSet.getColumn("DISC_RATE").setEditable(!this.grnControl.priceLocked);
        this.detailDataSet.getColumn("FNL_PRICE").setEditable(!this.grnControl.priceLocked);
        // The tax rate stays editable while prices are locked unless the tax rate is tied to the
        // unit price. TAX also requires taxAllowedFlag.
        this.detailDataSet.getColumn("TAX_RATE").setEditable(
                !this.grnControl.priceLocked || !this.taxRateEditableByUnitPrice);
        this.detailDataSet.getColumn("TAX").setEditable(
                (!this.grnControl.priceLocked || !this.taxRateEditableByUnitPrice) && this.taxAllowedFlag);
        this.boxDataSet2.getColumn("UNIT_PRICE").setEditable(!this.grnControl.priceLocked);
        this.boxDataSet2.getColumn("DISC_RATE").setEditable(!this.grnControl.priceLocked);
        this.boxDataSet2.getColumn("FNL_PRICE").setEditable(!this.grnControl.priceLocked);
        this.boxDataSet2.getColumn("TAX_RATE").setEditable(
                !this.grnControl.priceLocked || !this.taxRateEditableByUnitPrice);

        // Once any progress exists, the receive mode, warehouse and source document keys are
        // frozen. Before that, the source document type opens only after a receive mode is chosen,
        // and the number only after a type is chosen.
        if (progress.length() > 0) {
            this.rcvModeCombo.setEnabled(false);
            this.warehNumField.setEditable(false);
            this.ldgStbLookupButton.setEnabled(false);
            this.srcDocTypeCombo.setEnabled(false);
            this.srcDocNumField.setEditable(false);
            this.srcDocNoButton.setEnabled(false);
        } else {
            this.srcDocTypeCombo.setEnabled(rcvMode.length() > 0);
            this.srcDocNumField.setEditable(this.masterDataSet.getString("SRC_DOC_TYPE").length() > 0);
            this.srcDocNoButton
                    .setEnabled(this.masterDataSet.getString("SRC_DOC_TYPE").length() > 0);
        }

        this.lgcWarehNumField.setEditable(progress.length() == 0 || progress.equals("PG"));
        this.remarkButton.setEnabled(progress.length() == 0 || progress.equals("PG"));
        // The fiscal date is editable only while the record is being modified and FSCL_DATE_APTD
        // is set.
        this.fiscalDatePicker.setEditable(fiscalDateAdopted && this.isModified());

        boolean enableConfirm = false;
        boolean enableRedo = false;
        boolean enableSuspend = false;
        boolean enableResume = false;
        boolean enableAbolish = false;
        boolean enableTakeOver = false;
        boolean enableUntakeOver = false;
        boolean enableTakeOver2 = false;
        boolean enableUntakeOver2 = false;
        boolean enableReceive = false;
        boolean enableUnreceive = false;
        boolean enableStore = false;
        boolean enableUnstore = false;
        boolean enableStore2 = false;
        boolean enableUnstore2 = false;
        boolean enableReportList = false;
        boolean enablePutAway = false;
        boolean enableBoxList = false;
        boolean deliverScan = false;
        boolean enableReceiveRcr = false;

        VariantHolder<String> privilegeHolder = new VariantHolder<String>();

        // Workflow actions are only evaluated when the current record has no unsaved edits. While
        // it is modified every enable flag keeps its initial false, so every workflow and list
        // action is disabled.
        if (!this.isModified()) {
            // With several rows selected, each flag starts true and is ANDed across every selected
            // row. An action stays enabled only if every selected row allows it, so one suspended
            // or cancelled row is enough to disable most of them.
            if (this.listTable.getSelectedRowCount() > 1) {
                // Walking the selected rows moves the master cursor. masterLoading is raised and
                // dataset events are switched off so these moves do not trigger the usual
                // row-change handling. The previous state is saved so the finally block can
                // restore it exactly.
                boolean wasMasterLoading = this.masterLoading;

                this.masterLoading = true;
                boolean eventsEnabled = this.masterDataSet.isEnableDataSetEvents();
                this.masterDataSet.enableDataSetEvents(false);

                // The cursor row is remembered so that the finally block returns to it even if a
                // row read or privilege check throws.
                int savedRow = this.masterDataSet.getRow();

                try {
                    int[] selectedRows = this.listTable.getSelectedRows();

                    enableConfirm = true;
                    enableRedo = true;
                    enableSuspend = true;
                    enableResume = true;
                    enableAbolish = true;
                    enableTakeOver = true;
                    enableUntakeOver = true;
                    enableTakeOver2 = true;
                    enableUntakeOver2 = true;
                    enableReceive = true;
                    enableUnreceive = true;
                    enableStore = true;
                    enableUnstore = true;
                    enableStore2 = true;
                    enableUnstore2 = true;

                    int[] rows;
                    int j = (rows = selectedRows).length;
                    for (int i = 0; i < j; i++) {
                        int selected = rows[i];

                        this.masterDataSet.goToRow(selected);

                        String progress2 = this.masterDataSet.getString("PROGRESS");
                        boolean suspended2 = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
                        boolean cancelled2 = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
                        boolean paReqd2 = BoolStr
                                .getBoolean(this.masterDataSet.getString("PA_REQD"));
                        boolean boxReqd2 = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
                        boolean boxSchd2 = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
                        boolean boxOrAcptReqd2 = (boxReqd2 && !boxSchd2)
                                || BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
                        boolean hasLdgStb2 = this.masterDataSet.getString("LDG_STB_NUM").length() > 0;

                        // Confirm moves "PG" to "CN" and needs no loading stub number. The "CN"
                        // state then feeds redo, take-over or direct receive below. Each privilege
                        // check runs only when the earlier conditions hold, because of
                        // short-circuit &&.
                        enableConfirm = (enableConfirm) && (!hasLdgStb2) && (progress2.equals("PG"))
                                && (!suspended2) && (!cancelled2)
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_CONFIRM", privilegeHolder));
                        enableRedo = (enableRedo) && (!hasLdgStb2) && (progress2.equals("CN"))
                                && (!suspended2) && (!cancelled2)
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_REDO", privilegeHolder));
                        // Suspend is blocked once the note has reached "RD", "SI" or "SD". It is
                        // still allowed from an empty progress value.
                        enableSuspend = (enableSuspend) && (!suspended2) && (!cancelled2)
                                && (!progress2.equals("SI")) && (!progress2.equals("SD"))
                                && (!progress2.equals("RD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_SUSPEND",
                                privilegeHolder));
                        enableResume = (enableResume) && (suspended2) && (!cancelled2)
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RESUME", privilegeHolder));
                        enableAbolish = (enableAbolish) && (!hasLdgStb2) && (!cancelled2)
                                && ((progress2.equals("PG")) || (progress2.equals("CN")))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_ABOLISH", privilegeHolder));
                        enableTakeOver = (enableTakeOver) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("CN"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                        enableUntakeOver = (enableUntakeOver) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("TI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                        enableTakeOver2 = (enableTakeOver2) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("TI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                        enableUntakeOver2 = (enableUntakeOver2) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("TD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                        // Receive is allowed from "TD" after take-over, or straight from "CN" only
                        // when neither boxing (required but not yet scheduled) nor acceptance is
                        // required.
                        enableReceive = (enableReceive) && (!hasLdgStb2) && (!suspended2)
                                && (!cancelled2)
                                && ((progress2.equals("TD")) || ((progress2.equals("CN"))
                                && (!boxOrAcptReqd2)))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RECEIVE", privilegeHolder));
                        enableUnreceive = (enableUnreceive) && (!hasLdgStb2) && (!suspended2)
                                && (!cancelled2) && (progress2.equals("RD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNRECEIVE",
                                privilegeHolder));
                        enableStore = (enableStore) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("RD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                        enableUnstore = (enableUnstore) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("SI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));
                        enableStore2 = (enableStore2) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("SI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                        enableUnstore2 = (enableUnstore2) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("SD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));

                        // These four list flags are overwritten on every pass instead of being
                        // ANDed. After the loop they reflect only the last selected row, not all
                        // of them.
                        enableReportList = BoolStr.getBoolean(this.masterDataSet
                                .getString("ACPT_REQD"));
                        enableReceiveRcr = BoolStr.getBoolean(this.masterDataSet
                                .getString("ACPT_REQD"));
                        enablePutAway = paReqd2;
                        enableBoxList = boxReqd2;
                        deliverScan = false;
                    }

                } finally {
                    // The finally block restores the cursor first and then re-enables events, so
                    // listeners see no row changes from the loop. Events are switched back on only
                    // if they were enabled before, and masterLoading gets back its saved value
                    // rather than false.
                    this.masterDataSet.goToRow(savedRow);

                    if (eventsEnabled) {
                        this.masterDataSet.enableDataSetEvents(true);
                    }

                    this.masterLoading = wasMasterLoading;
                }
            } else {
                // This is the single-row form of the same rules, read from the current record. It
                // also enables deliver-scan when progress is "TI".
                enableConfirm = (progress.equals("PG")) && (!hasLdgStb) && (!suspended)
                        && (!cancelled)
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_CONFIRM", privilegeHolder));
                enableRedo = (progress.equals("CN")) && (!hasLdgStb) && (!suspended)
                        && (!cancelled)
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_REDO", privilegeHolder));
                enableSuspend = (!suspended) && (!cancelled) && (!progress.equals("SI"))
                        && (!progress.equals("SD")) && (!progress.equals("RD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_SUSPEND",
                        privilegeHolder));
                enableResume = (suspended) && (!cancelled)
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RESUME", privilegeHolder));
                enableAbolish = (!cancelled) && (!hasLdgStb)
                        && ((progress.equals("PG")) || (progress.equals("CN")))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_ABOLISH", privilegeHolder));
                enableTakeOver = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("CN"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                enableUntakeOver = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("TI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                enableTakeOver2 = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("TI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                enableUntakeOver2 = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("TD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                enableReceive = (!suspended)
                        && (!hasLdgStb)
                        && (!cancelled)
                        && ((progress.equals("TD")) || ((progress.equals("CN")) && (!boxOrAcptReqd)))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RECEIVE", privilegeHolder));
                enableUnreceive = (!suspended) && (!hasLdgStb) && (!cancelled)
                        && (progress.equals("RD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNRECEIVE", privilegeHolder));
                enableStore = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("RD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                enableUnstore = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("SI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));
                enableStore2 = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("SI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                enableUnstore2 = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("SD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));

                enableReportList = BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
                enableReceiveRcr = BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
                enablePutAway = paReqd;
                enableBoxList = boxReqd;
                deliverScan = progress.equals("TI");
            }
        }

        // Under the "FISCAL" filter schema every workflow transition is forced off, whatever the
        // row state. The four list actions (report list, put-away, box list, receive RCR) and
        // deliver-scan are not affected.
        if ((this.dataSetFilterPanel.getSchema() != null)
                && (this.dataSetFilterPanel.getSchema().equals("FISCAL"))) {
            enableConfirm = false;
            enableRedo = false;
            enableSuspend = false;
            enableResume = false;
            enableAbolish = false;
            enableTakeOver = false;
            enableUntakeOver = false;
            enableTakeOver2 = false;
            enableUntakeOver2 = false;
            enableReceive = false;
            enableUnreceive = false;
            enableStore = false;
            enableUnstore = false;
            enableStore2 = false;
            enableUnstore2 = false;
        }

        // Each action is set to the opposite state first, so that the final setEnabled always fires a change
        this.confirmAction.setEnabled(!enableConfirm);
        this.redoAction.setEnabled(!enableRedo);
        this.suspendAction.setEnabled(!enableSuspend);
        this.resumeAction.setEnabled(!enableResume);
        this.abolishAction.setEnabled(!enableAbolish);
        this.startAcceptAction.setEnabled(!enableTakeOver);
        this.stopAcceptAction.setEnabled(!enableUntakeOver);
        this.acceptAction.setEnabled(!enableTakeOver2);
        this.reverseAcceptAction.setEnabled(!enableUntakeOver2);
        this.receiveAction.setEnabled(!enableReceive);
        this.reverseReceiveAction.setEnabled(!enableUnreceive);
        this.startStoreAction.setEnabled(!enableStore);
        this.stopStoreAction.setEnabled(!enableUnstore);
        this.storeAction.setEnabled(!enableStore2);
        this.reverseStoreAction.setEnabled(!enableUnstore2);
        this.receivingReportListAction.setEnabled(!enableReportList);
        this.putAwayNoteListAction.setEnabled(!enablePutAway);
        this.boxListAction.setEnabled(!enableBoxList);
        this.receiveRcrAction.setEnabled(!enableReceiveRcr);
        this.confirmAction.setEnabled(enableConfirm);
        this.redoAction.setEnabled(enableRedo);
        this.suspendAction.setEnabled(enableSuspend);
        this.resumeAction.setEnabled(enableResume);
        this.abolishAction.setEnabled(enableAbolish);
        this.startAcceptAction.setEnabled(enableTakeOver);
        this.stopAcceptAction.setEnabled(enableUntakeOver);
        this.acceptAction.setEnabled(enableTakeOver2);
        this.reverseAcceptAction.setEnabled(enableUntakeOver2);
        this.receiveAction.setEnabled(enableReceive);
        this.reverseReceiveAction.setEnabled(enableUnreceive);
        this.startStoreAction.setEnabled(enableStore);
        this.stopStoreAction.setEnabled(enableUnstore);
        this.storeAction.setEnabled(enableStore2);
        this.reverseStoreAction.setEnabled(enableUnstore2);
        this.receivingReportListAction.setEnabled(enableReportList);
        this.putAwayNoteListAction.setEnabled(enablePutAway);
        this.boxListAction.setEnabled(enableBoxList);
        // Same flip-then-set pattern as above. deliverScan is false in the multi-row branch and
        // also when the record is modified, so here this only ends enabled for a single unmodified
        // row in progress "TI".
        this.deliverScanAction.setEnabled(!deliverScan);
        this.deliverScanAction.setEnabled(deliverScan);
        this.receiveRcrAction.setEnabled(enableReceiveRcr);

        // If a tab is about to be disabled while it is selected, the selection moves to the main
        // detail panel first, so a disabled tab is never left showing.
        if ((!bxiEnabled) && (this.detailPane.getSelectedComponent() == this.bxiPanel)) {
            this.detailPane.setSelectedComponent(this.detailPanel);
        }

        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), bxiEnabled);

        // The selection test uses BOX_SCHD, but the tab is enabled by BOX_REQD. A note that
        // requires boxing but has none scheduled keeps the tab enabled, while the selection still
        // leaves it.
        if ((!boxSchd) && (this.detailPane.getSelectedComponent() == this.panel)) {
            this.detailPane.setSelectedComponent(this.detailPanel);
        }

        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.panel), boxReqd);

        if ((!uidAdopted) && (!this.detailStatusVisible)
                && (this.detailPane.getSelectedComponent() == this.boxTabPanel)) {
            this.detailPane.setSelectedComponent(this.detailPanel);
        }

        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.boxTabPanel),
                uidAdopted || this.detailStatusVisible);
    }

    /**
     * 세부정보의 상태를 표시하다. <br>
     */
    @Override
    protected void showDetailStatus() {
        boolean bxiEnabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));
        boolean boxSchd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
        boolean boxReqd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
        boolean boxOrAcptReqd = (boxReqd && !boxSchd)
                || BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));

        // UID entry opens only for a plain detail grid: no box items, no boxing or acceptance
        // requirement, and boxing not required. Box UID entry follows BOX_SCHD, and box-item UID
        // is used only when neither of the other two applies.
        boolean uidEnabled = (BoolStr.getBoolean(this.masterDataSet.getString("UID_ADOPTED")) || this.detailStatusVisible)
                && !bxiEnabled && !boxOrAcptReqd && !boxReqd;
        boolean boxuidEnabled = boxSchd;
        boolean bxiuidEnabled = !uidEnabled && !boxuidEnabled && bxiEnabled;

        // These editability flags must be put into detailEditables before
        // super.showDetailStatus(), which presumably reads them to set the detail actions.
        this.detailEditables.put(this.detailDataSet, !bxiEnabled);
        this.detailEditables.put(this.boxDataSet2, bxiuidEnabled);
        this.detailEditables.put(this.boxDataSet, boxuidEnabled);
        this.detailEditables.put(this.uidDataSet, uidEnabled);

        super.showDetailStatus();

        this.productInputPanel.setUIDOpen(uidEnabled);
        this.productInputPanel.setUIDOnly(uidEnabled);

        // Scheduled box rows can only be added, never deleted or cleared, so this overrides what
        // the superclass just enabled.
        if (boxuidEnabled) {
            this.detailDeleteAction.setEnabled(false);
            this.detailClearAction.setEnabled(false);
        }

        // Import needs the matching new action to be enabled and a non-empty collector id. Detail
        // import also needs a current PO number, while box and box-item import need their
        // collector format. The toggle forces a change event, as in showRowStatus.
        boolean enableImport = (this.detailNewAction.isEnabled())
                && (this.dataCollectorId != null) && (this.dataCollectorId.length() > 0)
                && (this.currentPoNo != null) && (this.currentPoNo.length() > 0);
        this.detailImportAction.setEnabled(!enableImport);
        this.detailImportAction.setEnabled(enableImport);
        enableImport = (this.bxiNewAction.isEnabled()) && (this.dataCollectorId != null)
                && (this.dataCollectorId.length() > 0) && (this.bxiCollectorFormat != null)
                && (this.bxiCollectorFormat.length() > 0);
        this.bxiImportAction.setEnabled(!enableImport);
        this.bxiImportAction.setEnabled(enableImport);
        enableImport = (this.boxNewAction.isEnabled()) && (this.dataCollectorId != null)
                && (this.dataCollectorId.length() > 0) && (this.boxCollectorFormat != null)
                && (this.boxCollectorFormat.length() > 0);
        this.boxImportAction.setEnabled(!enableImport);
        this.boxImportAction.setEnabled(enableImport);
    }

    /**
     * 행을 지울수 있는가를 돌려주다. <br>
     *
     * @return 지울수 있으면 true, 아니면 false <br>
     */
    protected boolean canDeleteRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        // Deletion is allowed only in "PG" or "CN" under the "BUSINESS" schema, and only when the
        // note is neither suspended nor cancelled. The loading stub is not checked here.
        if (((progress.equals("PG")) || (progress.equals("CN"))) && (!suspended) && (!cancelled)
                && (this.dataSetFilterPanel.getSchema() != null)
                && (this.dataSetFilterPanel.getSchema().equals("BUSINESS"))) {
            return true;
        }
        return false;
    }

    /**
     * 행을 수정할수 있는가를 돌려주다. <br>
     *
     * @return 수정할수 있으면 true, 아니면 false <br>
     */
    @Override
    protected boolean canModifyRow() {
        String progress = this.masterDataSet.getString("PROGRESS");

        boolean hasLdgStb = this.masterDataSet.getString("LDG_STB_NUM").length() > 0;

        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        // Editing is narrower than deletion: it needs "PG" only and no loading stub number, and
        // also requires the "BUSINESS" schema.
        if ((progress.equals("PG")) && (!suspended) && (!cancelled)
                && (this.dataSetFilterPanel.getSchema() != null)
                && (this.dataSetFilterPanel.getSchema().equals("BUSINESS")) && (!hasLdgStb)) {
            return true;
        }
        return false;
    }
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
    private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();
    
    /**
     * Starts at Global.UNKNOWN_ID until another id is assigned.
     */
    private BigDecimal defaultId = Global.UNKNOWN_ID;

    private class BoxDataSetEditListener extends EditAdapter {
        /**
         * Runs before a box row is deleted: the first calls with a String array subtract from the
         * expected columns and the next ones from the received columns, so the box's contents are
         * taken back out of the item and detail lists. New or codeless rows were never filled in,
         * so they are skipped. A stored row being edited (its box code changed, or refused as
         * another line's) first drops the edit, so the box it was filled in with is taken out.
         */
        public void deleting(DataSet dataSet) throws Exception {
            if (dataSet.isEditing() && !dataSet.isEditingNewRow()) {
                dataSet.cancel();
            }
            if (!dataSet.isNull("BOX_CODE") && !dataSet.isEditingNewRow()) {
                if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
                    BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
                            boxDataSet2, "EXPD_BOX", null, null, null, null,
                            new String[] { "BOX" });

                BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
                        detailDataSet, "EXPD_QTY", null, null, null, null,
                        new String[] { "QTY" });

                if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
                    BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), true,
                            boxDataSet2, "BOX", null, null, null, null);

                BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), true,
                        detailDataSet, "QTY", null, null, null, null);
            }
        }
    }

    private class BoxDeleteAction extends AbstractAction {

        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent ae) {
            // Row positions shift as rows are deleted, so internal row ids are collected first and
            // each row is deleted by id.
            if (boxTable.getSelectedRowCount() > 1) {
                final int[] rows = boxTable.getSelectedRows();
                long[] iRows = new long[rows.length];

                for (int i = 0; i < rows.length; ++i) {
                    boxDataSet.goToRow(rows[i]);
                    iRows[i] = boxDataSet.getInternalRow();
                }

                for (long iRow : iRows) {
                    boxDataSet.goToInternalRow(iRow);
                    boxDataSet.deleteRow();
                }
            } else {
                boxDataSet.deleteRow();
            }
        }
    }

    private class BoxImportFromDcAction extends AbstractAction {

        BoxImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime())
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/import.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "IMPORT"));
        }

        /**
         * Posts any pending box edit first so the imported quantities are added to committed rows
         * and a half-edited row does not absorb the first imported record.
         */
        public void actionPerformed(ActionEvent ae) {
            if (boxDataSet.isEditing())
                boxDataSet.post();

            final ObjectHolder status = new ObjectHolder();
            status.object = Integer.valueOf(0);

            final ProcessingDialog dialog = new ProcessingDialog();

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;
                    String filename;

                    try {
                        filename = DataCollectorFactory
                                .getDevice(dataCollectorId).uploadFile();

                        InputStream formatSource = ResourceLocater
                                .loadStream(boxCollectorFormat + ".format");

                        FormattedData fd = new FormattedData(formatSource);

                        formatSource.close();

                        FileInputStream source = new FileInputStream(filename);

                        fd.load(source);

                        source.close();

                        RecordSet recordSet = fd.getData();
                        final DataRow keyRow = new DataRow(boxDataSet, "BOX_CODE");

                        // Advances only after success or a skip, so a retry re-reads the same
                        // record index; the loop also stops as soon as status leaves 0.
                        int i = 0;
                        while (i < recordSet.recordCount()
                                && ((Integer) status.object).intValue() == 0) {
                            final ObjectHolder successful = new ObjectHolder();

                            successful.object = Boolean.valueOf(true);

                            final Record record = recordSet.getRecord(i);

                            // Dataset changes run on the event thread with invokeAndWait, so each
                            // record finishes before the next is read and the worker sees the
                            // outcome in the successful holder.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String boxCode = record.getField(
                                                "BOX_CODE").getString();
                                        BigDecimal boxQty = record.getField(
                                                "BOX").getNumber();

                                        keyRow.setString("BOX_CODE", boxCode);

                                        if (boxDataSet.locate(keyRow, Locate.FIRST)) {
                                            boxDataSet.editRow();
                                            boxDataSet.setBigDecimal("BOX",
                                                    boxDataSet
                                                            .getBigDecimal("BOX")
                                                            .add(boxQty));
                                        } else {
                                            boxDataSet.insertRow(false);
                                            boxDataSet.setString("BOX_CODE",
                                                    boxCode);
                                            boxDataSet.setBigDecimal("BOX",
                                                    boxQty);
                                            boxDataSet.post();
                                        }
                                    } catch (Exception e) {
                                        // Cancels the half-made edit or insert so the next record
                                        // starts from a clean row state.
                                        boxDataSet.cancel();
                                        dialog.request(e.getMessage());
                                        successful.object = Boolean.valueOf(false);
                                    }
                                }
                            });
                            if (((Boolean) successful.object).booleanValue()) {
                                i++;
                                continue;
                            }
                            // After a failed record the worker blocks here until the processing
                            // dialog changes status from 0; the dialog and this thread share the
                            // status holder as their only channel.
                            synchronized (status) {
                                while (((Integer) status.object).intValue() == 0) {
                                    try {
                                        status.wait();
                                    } catch (InterruptedException ie) {
                                        break;
                                    }
                                }
                            }
                            // 2 retries the same record, 3 skips it, anything else stops
                            if (((Integer) status.object).intValue() == 2) {
                                status.object = Integer.valueOf(0);
                                continue;
                            }
                            if (((Integer) status.object).intValue() != 3) {
                                // Any answer other than retry or skip forces status to 4, which
                                // ends the loop and is never reset here.
                                status.object = Integer.valueOf(4);
                                break;
                            }
                            status.object = Integer.valueOf(0);
                            i++;
                        }
                    } catch (Exception e) {
                        // An interrupt is taken as a user abort and shows no error; every other
                        // failure is formatted and reported after the dialog closes.
                        if (!(e instanceof InterruptedException)) {
                            errorMessage = ExceptionFormat.format(e);
                        }
                    }

                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                // Re-navigates to the current row once loading ends so bound
                                // controls refresh.
                                boxDataSet.goToRow(boxDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    if (errorMessage != null) {
                        final String message = errorMessage;

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        GoodsReceiptNoteFrame.this, message,
                                        getTitle(), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });

            dialog.start(GoodsReceiptNoteFrame.this, status,
                    resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    private class BoxListAction extends AbstractAction {

        BoxListAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "LIST_OF"), new Object[] { DataModel.getDefault()
                    .getCaption("BOX") }), null);
        }

        public void actionPerformed(ActionEvent ae) {
            // With no selection only the current master row is used. Each selected note adds one
            // AND group matching type GRN, unit and number, and the groups are ORed together.
            int[] rows = listTable.getSelectedRows();

            if (rows.length == 0)
                rows = new int[] { masterDataSet.getRow() };

            long masterRow = masterDataSet.getInternalRow();
            ConditionTree conditionTree = new ConditionTree();

            conditionTree.setRoot(new ConditionJointNode("OR"));

            // Events are off and masterLoading is set while walking the rows, so moving the cursor
            // does not reload details; the finally block restores the original row.
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);

            try {
                for (int row : rows) {
                    masterDataSet.goToRow(row);

                    ConditionJointNode collectNode = new ConditionJointNode(
                            "AND");

                    conditionTree.addChildLast(conditionTree.getRoot(),
                            collectNode);

                    ConditionLeafNode leafNode = new ConditionLeafNode(
                            "REL_DOC_TYPE", RecordFieldFormat.STRING, "=");

                    leafNode.setString("GRN");
                    conditionTree.addChildLast(collectNode, leafNode);

                    leafNode = new ConditionLeafNode("REL_DOC_UNIT_ID",
                            RecordFieldFormat.NUMBER, "=");

                    leafNode.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
                    conditionTree.addChildLast(collectNode, leafNode);

                    leafNode = new ConditionLeafNode("REL_DOC_NUM",
                            RecordFieldFormat.STRING, "=");

                    leafNode.setString(masterDataSet.getString("STB_NUM"));
                    conditionTree.addChildLast(collectNode, leafNode);
                }
            } finally {
                masterDataSet.goToInternalRow(masterRow);
                masterDataSet.enableDataSetEvents(true);
                masterLoading = false;
            }

            DocHelper.show(GoodsReceiptNoteFrame.this, "BXN", conditionTree);
        }
    }

    private class BoxNewAction extends AbstractAction {

        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        public void actionPerformed(ActionEvent ae) {
            try {
                boxDataSet.insertRow(false);
            } catch (DataSetException dse) {
                // Passes insert failures to the registered dataset exception listeners so they are
                // shown like table errors, and rethrows only when none are registered.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException
                            .getExceptionListeners()
                            .dispatch(
                                    new ExceptionEvent(boxDataSet, boxTable, dse));
                else
                    throw dse;
            }
        }
    }

    private class BoxTableMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent me) {
            // Opens the box document only on a double click with exactly one row selected and a
            // box code present; in single-task mode it opens from this frame, otherwise from the
            // work area.
            if (me.getClickCount() >= 2 && boxTable.getSelectedRowCount() == 1
                    && !boxDataSet.isNull("BOX_CODE"))
                DocHelper
                        .showByKey(Workbench.singleTask ? GoodsReceiptNoteFrame.this
                                : Workbench.workArea, "BOX", boxDataSet
                                .getString("BOX_CODE"));
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent ie) {
            productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());

            // The unit scope is refreshed only when the panel becomes visible.
            if (productBxiInputPanel.isVisible())
                updateUnitScope();
        }
    }

    private class BxiBatchAction extends AbstractAction {

        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);

            if (!Beans.isDesignTime())
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINES"));
        }

        public void actionPerformed(ActionEvent ae) {

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("BULK_BXI_ENABLED", bulkBxiEnabled);

            RecordSet result = null;
            if ((result = ProductBxiSelectDialog.select(GoodsReceiptNoteFrame.this, null, params, true,
                    false)) != null) {
                // Drops a blank new row that has no product class instead of posting it, then
                // moves to the end so new rows are appended.
                if (boxDataSet2.isEditingNewRow()
                        && boxDataSet2.isNull("PROD_CLS_ID"))
                    boxDataSet2.cancel();
                else
                    boxDataSet2.post();

                boxDataSet2.last();

                for (int i = 0; i < result.recordCount(); i++) {
                    bxiRecord = result.getRecord(i);

                    String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
                            .getString();
                    BigDecimal colorId = bxiRecord.getField("COLOR_ID")
                            .getNumber();
                    String edition = bxiRecord.getField("EDITION").getString();
                    String egnStr = bxiRecord.getField("EGN_STR")
                            .getString();
                    String satNum = bxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
                            .getString();

                    boxDataSet2.insertRow(false);
                    bxiRecord = result.getRecord(i);
                    boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
                    boxDataSet2.setBigDecimal("COLOR_ID", colorId);
                    boxDataSet2.setString("EDITION", edition);
                    boxDataSet2.setString("EGN_STR", egnStr);

                    // A size value wins over a block spec; with neither, quantities come from the
                    // eigen string. Each selected line starts with one box expected and one
                    // received.
                    if (satNum.length() > 0)
                        boxDataSet2.setString("SAT_NUM", satNum);
                    else if (blkSpecNum.length() > 0)
                        boxDataSet2.setString("BLK_SPEC_NUM", blkSpecNum);
                    else
                        SpecHelper.fillInEigenString(egnStr, boxDataSet2,
                                "QTY", true);

                    boxDataSet2.setBigDecimal("EXPD_BOX",
                            BigDecimal.ONE);
                    boxDataSet2.setBigDecimal("BOX", BigDecimal.ONE);
                    boxDataSet2.post();
                }
            }
        }
    }

    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent ae) {
            boxDataSet2.deleteAllRows();
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet result = null;

            if ((result = SpecInProductSelectDialog.select(GoodsReceiptNoteFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"), false))
                    != null) {
                // Keeps the chosen product record for later use by other code. Returning null
                // leaves the cell unchanged when the dialog is cancelled.
                cachedProductRecord = result.getRecord(0);

                Variant v = new Variant(Variant.STRING);

                v.setString(result.getRecord(0).getField("SPEC_NUM")
                        .getString());

                return v;
            }

            return null;
        }
    }

    private class BxiDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Color, color id and product class code edits reuse the detail dataset's listeners so
            // item rows are checked the same way as detail rows.
            return detailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BxiDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(dataSet, column, value);
        }
    }

    private class BxiDataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            updatePrices(column);
        }
    }

    private class BxiDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * A final price change updates both the dependent prices and the amounts; a discount rate
         * change updates only prices, and a unit price change updates only amounts.
         */
        public void changed(DataSet dataSet, Column column, Variant value) {
            updatePrices(column);
            updateAmounts(column);
        }
    }

    private class BxiDataSetMkUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            updateAmounts(column);
        }
    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Skips validation while boxFilling is set, so values written in bulk are not checked
            // again one by one.
            if (boxFilling)
                return;

            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
                    .validate(dataSet, column, value);
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    /**
     * Only runs while the detail assist-info box is checked. With spreading on, stock is asked per
     * class, color and edition from the box header; otherwise per product of the current detail row.
     */
    private void sendPssInfoEvent() {
        if (detailAssisInfoCheckBox.isSelected()) {
            java.util.HashMap param = new java.util.HashMap();
            if (spreadCheckBox.isSelected()) {
                param.put("PROD_CLS_ID", boxHeaderDataSet.getBigDecimal("PROD_CLS_ID"));
                param.put("COLOR_ID", boxHeaderDataSet.getBigDecimal("COLOR_ID"));
                param.put("EDITION", boxHeaderDataSet.getString("EDITION"));
            }
            else {
                param.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(param);
        }
    }

    /**
     * Keeps the unit scope of the info and input panels in step with the delivering unit. defaultId
     * records the unit last added, so a change swaps that unit's company and warehouses for the new
     * one's.
     */
    private void updateUnitScope() {
        BigDecimal sourceUnitId = Global.UNKNOWN_ID; // Default

        if (!masterDataSet.isNull("DELIV_UNIT_ID")) {
            sourceUnitId = masterDataSet.getBigDecimal("DELIV_UNIT_ID");
        }
        // Rebuilds when the scope is still empty or the delivering unit differs from defaultId;
        // otherwise scope is left alone and only the warehouse is pushed below.
        if ( (pssInfoPanel.getUnitScope().recordCount() <= 0) ||
                (defaultId.compareTo(sourceUnitId) != 0)) {
            // An empty scope gets the owner's company and warehouses once. After that, only the previous
            // source unit is removed, so the owner's entries stay.
            if (pssInfoPanel.getUnitScope().recordCount() == 0) {
                pssInfoPanel.addCompany(ownerId);
                pssInfoPanel.addWarehouses(ownerId);
            }
            else {
                pssInfoPanel.removeWarehouses(defaultId);
                pssInfoPanel.removeCompany(defaultId);
            }
            // UNKNOWN_ID means no delivering unit, so nothing is added for it; defaultId still becomes
            // UNKNOWN_ID, and a later real unit is then added without removing anything.
            if (sourceUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
                pssInfoPanel.addCompany(sourceUnitId);
                pssInfoPanel.addWarehouses(sourceUnitId);
            }
            pssInfoPanel.refreshUnitScope();
            // Both input panels share the info panel's scope object, so they must be refreshed after it
            // changes.
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();

            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();

            defaultId = sourceUnitId;
        }
        // The warehouse is read only when a row exists: either the data set has rows or a new row is
        // being edited.
        if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
                !masterDataSet.isNull("WAREH_ID")) {
            pssInfoPanel
                    .setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        }
    }

    /**
     * Returns true when nothing needs clearing or the user agreed; then all four detail-level data
     * sets are emptied together so none keeps lines from the old header value. Returns false and
     * changes nothing if the user declines.
     */
    private boolean confirmClearDetails(String s) {
        if (detailDataSet.getRowCount() > 0 || boxDataSet2.getRowCount() > 0 ||
                boxDataSet.getRowCount() > 0 || uidDataSet.getRowCount() > 0) {
            // The option-type and message-type arguments are passed as raw numbers; only a result of 0
            // counts as agreement.
            if (JOptionPane.showConfirmDialog(this,
                                                                                MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), s), getTitle(),
                                                                                JOptionPane.YES_NO_OPTION,
                                                                                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return false;
            }

            detailDataSet.deleteAllRows();
            boxDataSet2.deleteAllRows();
            boxDataSet.deleteAllRows();
            uidDataSet.deleteAllRows();
        }

        return true;
    }

    /**
     * Cached lookups belong to the row just left, so they are dropped on every navigation.
     */
    protected void afterNavigate() {
        super.afterNavigate();
        appCostRecords = null;
        detailRecordSet = null;
        pendingRecord = null;
        splEnabled = false;
        // The scope is refreshed only while one of the panels is shown, to avoid remote lookups for
        // hidden panels.
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            updateUnitScope();
        }
    }
    
    // Copies the GRN control flags into the master record.
    private void syncGrnControl() {
        // Raised while these fields are written, so code that checks boxFilling can tell these
        // writes apart from user edits; the finally block lowers it again even if a write throws.
        boxFilling = true;
        try {
            // Each flag is stored as the string form BoolStr gives for the boolean, not as a
            // boolean column.
            masterDataSet.setString("PA_REQD",
                    BoolStr.getString(grnControl.paReqd));
            masterDataSet.setString("ACPT_REQD",
                    BoolStr.getString(grnControl.acptReqd));
            masterDataSet.setString("BOX_REQD",
                    BoolStr.getString(grnControl.boxReqd));
            masterDataSet.setString("BOX_SCHD",
                    BoolStr.getString(grnControl.boxSchd));
            masterDataSet.setString("INST_STL",
                    BoolStr.getString(grnControl.instStl));
            // TTL_RWD is cleared to an assigned null each time the control flags are copied,
            // rather than being left at its previous value.
            masterDataSet.setAssignedNull("TTL_RWD");
        } finally {
            boxFilling = false;
        }
    }

    /**
     * Before a detail row is deleted, every UID row with the same PROD_ID is removed. This is
     * skipped while details are loading or while events are suppressed.
     */
    private class DetailDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet dataSet) {
            // boxFilling guards against re-entry while UID rows are removed, and deletes during detail
            // loading are skipped so the UID set is left intact.
            if (boxFilling || detailLoadings.get(detailDataSet))
                return;

            try {
                boxFilling = true;

                // The key holds only PROD_ID, so every UID row of the deleted product matches, whatever
                // its UID value.
                DataRow key = new DataRow(uidDataSet, "PROD_ID");

                key.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));

                // Remove every UID row that belongs to the product being deleted
                while (uidDataSet.locate(key, Locate.FIRST)) {
                    uidDataSet.deleteRow();
                }
            } finally {
                boxFilling = false;
            }
        }
    }

    /**
     * The picked product is stored in productRecord for the code validator. Only the code is
     * returned as the edited value.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataModel, Column column) {
            RecordSet rs;
            if ((rs = ProductSelectDialog.select(GoodsReceiptNoteFrame.this,
                    null, false, false)) != null) {
                productRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(rs.getRecord(0).getField("PROD_CODE").getString());

                return v;
            }
            return null;
        }
    }

    /**
     * The picked class is stored in bxiRecord. The class code validator skips the lookup when the
     * code still matches this record.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataModel, Column column) {
            RecordSet rs;
            if ((rs = ProductClassSelectDialog.select(
                    GoodsReceiptNoteFrame.this, null, false, false)) != null) {
                bxiRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
                return v;
            }
            return null;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws Exception {

            String code = newValue.getString();
            // During suppressed updates, class-based pricing is applied only when the row has no
            // unit price yet, so a price already set from the product code is kept.
            if (suppressEvents && dataModel.isNull("UNIT_PRICE")) { //只根据分类代码赋价格
                applyPricing(dataModel, true, code);
            } else if (productRecord == null && colorRecord == null
                    && !suppressEvents) {
                if (code.length() == 0) { //清空相关字段
                    dataModel.setAssignedNull("PROD_CLS_ID");
                    dataModel.setAssignedNull("PROD_NAME");
                    dataModel.setAssignedNull("UID_ADOPTED");
                    dataModel.setAssignedNull("SPEC_GRP_ID");
                    dataModel.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            docClassCode, (StorageDataSet) dataModel);
                    dataModel.setAssignedNull("COLOR_ID");
                    dataModel.setAssignedNull("EDITION");
                } else {
                    // A cached picker record is reused only while its code equals the entered one.
                    // A differing code forces a fresh lookup.
                    if (bxiRecord == null
                            || !bxiRecord.getField("PROD_CLS_CODE").getString()
                                    .equals(code)) {
                        VariantHolder recordSet = new VariantHolder();
                        recordSet.value = new TransientRecordSet[] { new TransientRecordSet(), null };

                        VariantHolder errorMessage = new VariantHolder();

                        if (!ProductClassHelper.get(code,
                                true, GoodsReceiptNoteFrame.this, recordSet, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        bxiRecord = ((RecordSet[]) recordSet.value)[0]
                                .getRecord(0);
                        
                        // Writes the canonical class code back into the edited value.
                        newValue.setString(bxiRecord.getField("PROD_CLS_CODE")
                                .getString());
                    }

                    try {
                        // PROD_CLS_ID is set before pricing, and the cached record is cleared in
                        // finally even if the fill fails.
                        dataModel.setBigDecimal("PROD_CLS_ID", bxiRecord.getField("PROD_CLS_ID").getNumber());
                        applyPricing(dataModel, true, newValue.getString());
                        dataModel.setString("PROD_NAME", bxiRecord.getField("PROD_NAME").getString());
                        dataModel.setString("UID_ADOPTED", bxiRecord.getField("UID_ADOPTED").getString());
                        dataModel.setString("SPEC_GRP_ID", bxiRecord.getField("SPEC_GRP_ID").getString());
                        dataModel.setBigDecimal("QTY_DIGIT", bxiRecord.getField("QTY_DIGIT").getNumber());
                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(docClassCode,
                                        (StorageDataSet) dataModel, bxiRecord);

                        // Color and edition are filled only for a class with a single, non-null
                        // color or edition. Multi-color or multi-edition classes leave the row's
                        // current values unchanged.
                        BigDecimal fillinColorId = BoolStr.getBoolean(
                                bxiRecord.getField("MULTI_COLOR").getString())
                                || bxiRecord.getField("COLOR_ID").isNull() ? null
                                : bxiRecord.getField("COLOR_ID").getNumber();
                        String fillinEdition = BoolStr.getBoolean(
                                bxiRecord.getField("MULTI_EDITION").getString())
                                || bxiRecord.getField("EDITION").isNull() ? null
                                : bxiRecord.getField("EDITION").getString();

                        if (fillinColorId != null) {
                            dataModel.setBigDecimal("COLOR_ID", fillinColorId);
                        }
                        if (fillinEdition != null) {
                            dataModel.setString("EDITION", fillinEdition);
                        }
                    } finally {
                        bxiRecord = null;
                    }
                }
            }
        }
    }

    /**
     * Fills a new master row with defaults. The owner unit comes from the consumer environment,
     * every flag starts as "F", and any buffered rows and the product class from the previous row
     * are cleared.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * New notes start owned by the current consumer unit, with every box, acceptance and fiscal
         * flag off and bridge mode "D".
         */
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

            dataSet.setString("BXI_ENABLED", "F");
            dataSet.setString("BOX_REQD", "F");
            dataSet.setString("BOX_SCHD", "F");
            dataSet.setString("ACPT_REQD", "F");

            dataSet.setString("PA_REQD", "F");
            dataSet.setString("FSCL_DATE_APTD", "F");

            dataSet.setString("INST_STL", "F");

            dataSet.setString("BRDG_MODE", "D");

            // Buffered rows and the cached product class from an earlier note must not carry over into
            // the new one.
            bufferDataSet.empty();

            priceValue.prodClsId = null;
        }
    }

    private class MasterDataSetFsclDateAptdColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet ds, Column col, Variant newVal) {
            showRowStatus();
        }
    }

    private class MasterDataSetRcvModeColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet ds, Column col, Variant newVal) {
            showRowStatus();
        }

        /**
         * Runs before the receiving mode is stored. If the user refuses to clear the details, the
         * old mode is written back into newVal so the change has no effect.
         */
        public void validate(DataSet ds, Column col, Variant newVal) throws Exception {
            String value = newVal.toString();

            // The mode is restored by overwriting newVal with the current column value. Returning
            // without an exception accepts the unchanged value.
            if (!confirmClearDetails(DataModel.getDefault().getCaption("GRN.RCV_MODE"))) {
                newVal.setString(ds.getString("RCV_MODE"));
                return;
            }

            // These receiving modes cannot be chosen by hand
            if (value.equals("ADJS") || value.equals("ASMB") || value.equals("DSAM") ||
                value.equals("RTRT")) {
                // The rejected mode's description is looked up in bufferDataSet by CODE only to
                // build the message. If no row matches, the message shows an empty description.
                DataRow dr = new DataRow(bufferDataSet, new String[] { "CODE" });
                dr.setString("CODE", value);
                String desc = "";
                if (bufferDataSet.locate(dr, Locate.FIRST)) {
                    desc = bufferDataSet.getString("DESCRIPTION");
                }
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_OBJECT_IS_NOT_VALID"),
                                                         DataModel.getDefault().getCaption(
                        "GRN.RCV_MODE"), desc));
            }

            // A new mode makes the earlier source document type and delivering unit invalid, so
            // both are reset to assigned null.
            ds.setAssignedNull("SRC_DOC_TYPE");
            ds.setAssignedNull("DELIV_UNIT_CODE");

            // Receiving controls can only be loaded once a warehouse is set. Without WAREH_ID the
            // mode is stored but the controls are not refreshed.
            if (!ds.isNull("WAREH_ID")) {
                grnControl.loadReceivingMode(ds.getBigDecimal("WAREH_ID"), value);
                syncGrnControl();
                if (grnControl.delivUnitReqd) {
                    delivUnitCodeLabel.setForeground(SystemColor.activeCaption);
                }
            }
        }
    }

    private class MasterDataSetDelivUnitCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * The unit kind passed to the selector depends on the receiving mode: OTHR gives "PT",
         * DISR gives "VE", and every other mode gives "VD".
         */
        public Variant customEdit(DataSet ds, Column col) {
            boolean confirm = false;
            // The "GOODS_RECEIPT_NOTE_ADD" privilege is passed to the selector only when the
            // privilege field names a unit restriction. Otherwise null is passed.
            if (stockBillPrivilegeField.equals("CPD_UNIT") ||
                stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
                confirm = true;
            }
            RecordSet result;
            String string = ds.getString("RCV_MODE");
            String borgUnitKidIn;
            if (string.equals("OTHR")) {
                borgUnitKidIn = "PT";
            }
            else if (string.equals("DISR")) {
                borgUnitKidIn = "VE";
            }
            else {
                borgUnitKidIn = "VD";
            }
            if ( (result = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal("UNIT_ID"),
                    borgUnitKidIn, null,
                    false, true,
                    confirm ? "GOODS_RECEIPT_NOTE_ADD" : null)) != null) {
                // The chosen record is kept so later validation of the typed code can reuse it
                // instead of fetching it again.
                delivUnitRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(result.getRecord(0).getField("UNIT_CODE").getString());
                return answer;
            }

            return null;
        }
    }

    private class MasterDataSetDelivWarehCodeColumnChangeListener extends ColumnChangeAdapter {
        /**
         * An empty code clears the delivering warehouse and its fiscal unit fields. A non-empty
         * code is resolved under DELIV_UNIT_ID with the "WH" kind.
         */
        public void validate(DataSet ds, Column col, Variant newVal) throws
                Exception, DataSetException {
            if (newVal.getString().toString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("DELIV_WAREH_ID");
                ds.setAssignedNull("DELIV_WAREH_NAME");

                ds.setAssignedNull("DELIV_FSCL_UNIT_ID");
                ds.setAssignedNull("DELIV_FSCL_UNIT_CODE");
                ds.setAssignedNull("DELIV_FSCL_UNIT_NAME");

            }
            else {
                // A remote lookup happens only when no record was cached by the selector, or when
                // the cached UNIT_CODE differs from the typed value.
                if (delivWarehRecord == null ||
                    !delivWarehRecord.getField("UNIT_CODE").getString().equals(newVal.
                        getString())) {
                    VariantHolder fileRecords = new VariantHolder();
                    fileRecords.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    if (!SysUnitHelper.get(ds.getBigDecimal("DELIV_UNIT_ID"),
                                           newVal.toString(),
                                           "WH",
                                           true,
                                           GoodsReceiptNoteFrame.this,
                                           fileRecords, message)) {
                        throw new Exception( (String) message.value);
                    }

                    delivWarehRecord = ( (RecordSet) fileRecords.value).getRecord(0);
                    // The stored value is replaced with the record's UNIT_NUM, even though the
                    // cache is matched on UNIT_CODE.
                    newVal.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                }
                ds.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
                ds.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
                // The cache is cleared after use, so the next validation must either come from the
                // selector again or do a fresh lookup.
                delivWarehRecord = null;
            }
        }

    }

    private class MasterDataSetDelivWarehCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            RecordSet result;
            if ( (result = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal(
                            "DELIV_UNIT_ID"),
                    "WH", null, false, true)) != null) {
                delivWarehRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(result.getRecord(0).getField("UNIT_CODE").getString());
                return answer;
            }
            else {
                return null;
            }
        }
    }

    private class MasterDataSetLgcWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column col, Variant newVal) throws
                DataException, RemoteException, Exception {
            // An empty number clears the logical warehouse id and name. Other values are resolved
            // within the owner UNIT_ID with the "WH" kind.
            if (newVal.getString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("LGC_WAREH_ID");
                ds.setAssignedNull("LGC_WAREH_NAME");
            }
            else {
                // The selector caches its record under UNIT_NUM, so a matching typed value skips
                // the remote lookup.
                if (lgcWarehRecord == null ||
                    !lgcWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder fileRecords = new VariantHolder();
                    fileRecords.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"), newVal.toString(),
                                               "WH", true, GoodsReceiptNoteFrame.this,
                                               fileRecords,
                                               message)) {
                            throw new Exception( (String) message.value);
                        }
                        lgcWarehRecord = ( (RecordSet) fileRecords.value).getRecord(0);
                        newVal.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
                    }
                    catch (Exception e) {
                        // Any failure, including "not found", is rethrown as DataAwareException
                        // code 1004 tied to lgcWarehNumField, so focus can return to that field.
                        throw new DataAwareException(1004,
                                                     e.getMessage(), col, lgcWarehNumField);
                    }
                }
                ds.setBigDecimal("LGC_WAREH_ID", lgcWarehRecord.getField("UNIT_ID").getNumber());
                ds.setString("LGC_WAREH_NAME", lgcWarehRecord.getField("UNIT_NAME").getString());
                // Clearing the cache stops a stale selection from being applied to a later,
                // different value.
                lgcWarehRecord = null;
            }
        }
    }

    private class MasterDataSetLgcWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            RecordSet result;
            if ( (result = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal(
                            "UNIT_ID"),
                    "WH", null, false, true)) != null) {
                lgcWarehRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
                return answer;
            }
            else {
                return null;
            }
        }
    }

    private class MasterDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column col, Variant newVal) throws
                DataException, RemoteException, Exception {
            // An empty location number clears LOC_ID only.
            if (newVal.getString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("LOC_ID");
            }
            else {
                // When locChangeRecord is set, the whole lookup is skipped and LOC_ID is left
                // unchanged.
                if (locChangeRecord == null) {
                    if (locRecord == null ||
                        !locRecord.getField("LOC_NUM").getString().equals(newVal.getString())) {
                        // The location is resolved through a remote Location stub scoped to
                        // WAREH_ID. A selector-cached record with an equal LOC_NUM avoids this
                        // call.
                        Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                                Location.class);
                        VariantHolder fileRecords = new VariantHolder();
                        fileRecords.value = new TransientRecordSet();
                        VariantHolder message = new VariantHolder();
                        try {
                            if (!location.get(ds.getBigDecimal("WAREH_ID"), newVal.getString(),
                                              fileRecords,
                                              message)) {
                                throw new Exception( (String) message.value);
                            }
                            locRecord = ( (RecordSet) fileRecords.value).getRecord(0);
                        }
                        catch (Exception e) {
                            // Lookup errors are rethrown as code 1004 tied to locNumField.
                            throw new DataAwareException(1004,
                                                         e.getMessage(), col, locNumField);
                        }
                    }
                    ds.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID").getNumber());
                    // The cache is reset so the next typed number is looked up again unless it was
                    // picked from the dialog.
                    locRecord = null;
                }
            }
        }
    }

    private class MasterDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            RecordSet result;
            // Locations are offered only for the row's current WAREH_ID. The picked record is
            // cached for the validate step above.
            if ( (result = LocationSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal(
                            "WAREH_ID"), null, false, false)) != null) {
                locRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(locRecord.getField("LOC_NUM").getString());
                return answer;
            }
            else {
                return null;
            }
        }
    }

    private TdDataSet boxDataSet2;

    private JLabel boxLabel;

    private JPanel detailsPanel;

    private JdbButton delivWarehCodeButton;

    private JdbTextField delivWarehCodeField;

    private JButton detailActionButton;

    private JLabel tkovStTimeLabel;

    private JLabel tkovrNumLabel;

    private JLabel delivFsclUnitCodeLabel;

    private JLabel delivWarehNameLabel;

    private JPanel delivWarehPanel;

    private JLabel delivWarehCodeLabel;

    private JLabel delivUnitNameLabel;

    private JdbTextField delivUnitNameField;

    private JdbButton delivUnitCodeButton;

    private JdbTextField delivUnitCodeField;

    private JPanel delivUnitPanel;

    private JLabel delivUnitCodeLabel;

    private JPanel basicSpacerPanel;

    private JPanel remarksPanel;

    private JPanel deliveryPanel;

    private JdbTextField fsclUnitNameField;

    private JLabel fsclUnitNameLabel;

    private JdbTextField fsclUnitCodeField;

    private JdbComboBox fsclDateAptdCombo;

    private JLabel fsclDateAptdLabel;

    private JLabel fsclUnitCodeLabel;

    private JdbTextField cntrNumField;

    private JdbTextField ldgStbNumField;

    private JLabel ldgStbNumLabel;

    private JLabel cntrNumLabel;

    private JdbTextField sourceDocNumField;

    private JdbComboBox instStlCombo;

    private JLabel instStlLabel;

    private JdbComboBox sourceDocTypeCombo;

    private JdbTextField srcDocNumField;

    private JdbButton srcDocNoButton;

    private JPanel srcDocNumPanel;

    private JLabel srcDocNumLabel;

    private JdbTextField fsclRcvModeDescField;

    private JdbComboBox srcDocTypeCombo;

    private JPanel optionsPanel;

    private JLabel srcDocTypeLabel;

    private JLabel fsclRcvModeLabel;

    private JdbDatePicker fiscalDatePicker;

    private JLabel fsclDateLabel;

    private JButton boxSecondButton;

    private JPanel basicInfoPanel;

    private com.borland.dbswing.JdbLabel detailValSumLabel;

    private JLabel detailTtlValLabel;

    private JPanel boxSummaryPanel;

    private JPanel boxFillerPanel;

    private JPanel boxFooterPanel;

    private JButton boxThirdButton;

    private JButton boxFirstButton;

    private JToolBar boxToolBar;

    private JPanel boxPanel;

    private JLabel hyperlinkLabel;

    private JdbTable boxTable;

    private TableScrollPane boxTableScroll;

    private JPanel panel;

    private JPanel bxiPanel;

    private JdbComboBox boxSchdCombo;

    private JLabel boxSchdLabel;

    private JdbComboBox paReqdCombo;

    private JdbComboBox acptReqdCombo;

    private JdbComboBox boxReqdCombo;

    private JdbComboBox bxiEnabledCombo;

    private JdbTextField locAdoptedDescField;

    private JLabel paReqdLabel;

    private JLabel acptReqdLabel;

    private JLabel boxReqdLabel;

    private JLabel bxiEnabledLabel;

    private JLabel locAdoptedLabel;

    private JdbButton warehNumButton;

    private JdbButton ldgStbLookupButton;

    private JdbTextField warehNumField;

    private JPanel warehPanel;

    private JLabel warehNameLabel;

    private JdbTextField warehNameField;

    private JdbTable bxiTable;

    private JLabel detailLabel;

    private TableScrollPane bxiTableScroll;

    private JButton bxiFourthButton;

    private JButton bxiThirdButton;

    private JButton bxiFirstButton;

    private JButton bxiSecondButton;

    private JToolBar bxiToolBar;

    private javax.swing.JCheckBox spreadCheckBox;

    private JLabel statusLabel;

    private javax.swing.JCheckBox detailAssisInputCheck;

    private javax.swing.JLabel cancelledLabel;

    private javax.swing.JLabel hintLabel;

    private JdbButton button;

    private JMenuItem menuItem;

    private JdbTable uidTable;

    private JPanel boxTabPanel;

    private com.borland.dbswing.JdbTextField totalCostField;

    private JLabel ttlCostLabel;

    private JLabel ttlMkvLabel;

    private JdbTextField ttlTaxField;

    private com.borland.dbswing.JdbTextField totalPriceField;

    private JdbTextField ttlPackField;

    private JdbTextField ttlBoxField;

    private JdbTextField ttlExpdBoxField;

    private JdbTextField ttlExpdQtyField;

    private JLabel ttlTaxLabel;

    private JLabel ttlRwdLabel;

    private JLabel ttlValLabel;

    private JLabel ttlPackLabel;

    private JLabel ttlBoxLabel;

    private JLabel ttlQtyLabel;

    private JLabel ttlExpdBoxLabel;

    private JLabel ttlExpdQtyLabel;

    private com.borland.dbswing.JdbLabel boxSumLabel, boxQtySumLabel,
            boxValSumLabel, bxiTtlExpdQtyValue, bxiTtlExpdBoxValue;

    private TdDataSet bxiTdDataSet;

    private JdbTextArea remarksArea;

    private JPanel receiveSpacerPanel;

    private JdbTextField tkovrNameField;

    private JdbTextField tkovFinTimeField;

    private JdbTextField rcvrNameField;

    private JdbTextField storerNameField;

    private JdbTextField rcvTimeField;

    private JdbTextField tkovrNumField;

    private JdbTextField tkovStTimeField;

    private JdbTextField rcvrNumField;

    private JdbTextField storerNumField;

    private JdbTextField strFinTimeField;

    private JdbTextField strStTimeField;

    private JLabel strFinTimeLabel;

    private JLabel strStTimeLabel;

    private JLabel storerNameLabel;

    private JLabel storerNumLabel;

    private JLabel rcvTimeLabel;

    private JLabel rcvrNameLabel;

    private JLabel rcvrNumLabel;

    private JLabel tkovFinTimeLabel;

    private JLabel tkovrNameLabel;

    private JLabel delivFsclUnitNameLabel;

    private JdbTextField delivFsclUnitNameField;

    private JdbTextField delivFsclUnitCodeField;

    private JdbTextField delivWarehNameField;

    private JLabel bxiTtlExpdBoxLabel;

    private JLabel bxiTtlExpdQtyLabel;

    private JLabel bxiTtlValLabel;

    private JLabel bxiTtlBoxLabel;

    private JLabel bxiTtlQtyLabel;

    private JdbTextField totalRewardField;

    private JdbTextField headerTextField;

    private JdbLabel detailQtySumLabel;

    private JLabel detailTtlQtyLabel;

    private JdbTextField ttlQtyField;

    private JdbTextField ttlMkvField;

    private JdbTextField uidTextField;

    private JPanel uidPanel;

    private JLabel uidLabel;

  	private class DetailImportFromDcAction extends AbstractAction {
		DetailImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/import.png")));
			putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent event) {
			if (detailDataSet.isEditing())
				detailDataSet.post();

			final ObjectHolder result = new ObjectHolder();
			result.object = 0;
			final ProcessingDialog dialog = new ProcessingDialog();
			Thread loadingThread = new Thread(new Runnable() {
				public void run() {
					String errorMessage = null;
					try {
						String fileName = DataCollectorFactory.getDevice(
								dataCollectorId).uploadFile();
						// Load formatting parameter
						InputStream is = ResourceLocater
								.loadStream(currentPoNo + ".format");
						FormattedData formattedData = new FormattedData(is);
						is.close();
						is = new FileInputStream(fileName);
						formattedData.load(is);
						is.close();
						RecordSet recordSet = formattedData.getData();
						final VariantHolder messageHolder = new VariantHolder();
						final VariantHolder productListHolder = new VariantHolder();
						productListHolder.value = new TransientRecordSet();
						final Box box = new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Box.class);
						final VariantHolder boxProductListHolder = new VariantHolder();
						boxProductListHolder.value = new TransientRecordSet[3];
						((TransientRecordSet[]) boxProductListHolder.value)[1] = new TransientRecordSet();
						final DataRow detailRow = new DataRow(detailDataSet,
								"PROD_CODE");
						final int[] postedCount = new int[1];
						// Stops at the end of the records or as soon as result leaves 0, which
						// means the user answered an error prompt or cancelled through the dialog.
						for (int i = 0; i < recordSet.recordCount()
								&& (Integer) result.object == 0; i++) {
							final ObjectHolder resultLoop = new ObjectHolder();
							resultLoop.object = true;
							final Record sr = recordSet.getRecord(i);
							// Dataset edits run on the event thread, and invokeAndWait keeps rows
							// in file order. It also lets resultLoop be read safely right after
							// the call.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String prodCode = sr.getField(
												"PROD_CODE").getString();
										BigDecimal srQty = sr
												.getField("QTY").getNumber();
										RecordSet rs = null;
										boolean isBox = false;
										// A code counts as a box only if it matches boxCodePattern
										// and the server also knows it as a box; otherwise it is
										// looked up as a product number.
										if (boxCodePattern.matcher(prodCode)
												.matches()
												&& box.get(prodCode,
														boxProductListHolder,
														messageHolder)) {
											// Only slot 1 of the holder array is read here, and it
											// holds the products packed in the box.
											rs = ((RecordSet[]) boxProductListHolder.value)[1];
											isBox = true;
										} else if (ProductHelper
												.getByNumber(prodCode, false,
														null,
														productListHolder,
														messageHolder)) {
											rs = (RecordSet) productListHolder.value;
										} else {
											throw new Exception(
													(String) messageHolder.value);
										}
										// One file record can touch several detail rows when it is
										// a box. Each product gets quantity times srQty, so a box
										// holding 4 units scanned with QTY 3 adds 12.
										for (int j = postedCount[0]; j < rs.recordCount(); j++) {
											Record r = rs.getRecord(j);
											String prodCode2 = r.getField(
													"PROD_CODE").getString();
											detailRow.setString("PROD_CODE",
													prodCode2);
											// Matching is on PROD_CODE only, so a repeated product
											// adds to the existing row instead of creating a
											// duplicate.
											if (detailDataSet
													.locate(detailRow, Locate.FIRST)) {
												detailDataSet.editRow();
												detailDataSet
														.setBigDecimal(
																"QTY",
																detailDataSet
																		.getBigDecimal(
																				"QTY")
																		.add(
																				isBox ? r
																						.getField(
																								"QTY")
																						.getNumber()
																						.multiply(
																								srQty)
																						: srQty));
											} else {
												// The row is inserted at the current position rather
												// than appended, and pricing is applied before QTY
												// is set.
												detailDataSet.insertRow(false);
												detailDataSet.setString(
														"PROD_CODE", prodCode2);
												applyPricing(detailDataSet,
														false, prodCode2);
												detailDataSet
														.setBigDecimal(
																"QTY",
																isBox ? r
																		.getField(
																				"QTY")
																		.getNumber()
																		.multiply(
																				srQty)
																		: srQty);
											}
											detailDataSet.post();
											postedCount[0]++;
										}
										postedCount[0] = 0;
									} catch (Exception e) {
										// Drops any half-made edit or insert so the dataset is not
										// left in an editing state while the user decides what to
										// do.
										detailDataSet.cancel();
										dialog.request(e.getMessage());
										resultLoop.object = false;
									}
								}
							});
							// The loader thread blocks here until the dialog writes the user's
							// choice into result and notifies on it. An interrupt also ends the
							// wait.
							if (!(Boolean) resultLoop.object) {
								synchronized (result) {
									while ((Integer) result.object == 0) {
										try {
											result.wait();
										} catch (InterruptedException e) {
											break;
										}
									}
								}
								// 2 retries the same record, 3 skips it, anything else stops the import
								if ((Integer) result.object == 2) {
									result.object = 0;
									// Stepping i back makes the loop increment land on the same
									// record again.
									i--;
								} else if ((Integer) result.object == 3) {
									result.object = 0;
									postedCount[0] = 0;
								} else {
									// The value 4 is nonzero, so the loop condition also sees the
									// import as ended.
									result.object = 4;
									break;
								}
							}
						}
					} catch (Exception e) {
						// An interrupt means the import was cancelled, so no error message is
						// shown for it.
						if (!(e instanceof InterruptedException)) {
							errorMessage = ExceptionFormat.format(e);
						}
					}
					// The dialog is always closed, even after an error, and the current row is
					// revisited so dependent views refresh.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();
								// Moving to the current row fires navigation listeners again,
								// which refreshes the status display.
								detailDataSet.goToRow(detailDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}
					if (errorMessage != null) {
						final String message = errorMessage;
						// The error is shown only after the dialog is closed, and invokeLater
						// keeps it off the loader thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										GoodsReceiptNoteFrame.this, message,
										GoodsReceiptNoteFrame.this.getTitle(),
										JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});
			// result starts at 0 and is shared with the dialog, which sets it when the user
			// answers a request. That is what ends the wait above.
			dialog.start(GoodsReceiptNoteFrame.this, result, resourceBundle
					.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					loadingThread);
		}
	}

	private class DetailSpreadedCheckActionListener implements ActionListener {
  	public void actionPerformed(ActionEvent e) {
  		try {
    			// Any pending edit must post before the table switches datasets. If posting fails,
    			// the checkbox is flipped back so it still matches the view shown.
    			detailTable.getDataSet().post();
    		}
  		catch (DataSetException ex) {
    			spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
    			if (DataSetException.getExceptionListeners() != null)
      				DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(detailDataSet, detailTable, ex));
    			else
      				throw ex;
    			return;
    		}

  		if (spreadCheckBox.isSelected()) {
  		    // Spread view shows detail rows through the box header dataset, and registering it in
  		    // detailTdDataSets makes it the active view of the detail set.
  		    boxHeaderDataSet.setDataSet(detailDataSet);
    			detailTable.setDataSet(boxHeaderDataSet);
    			detailTdDataSets.put(detailDataSet, boxHeaderDataSet);
	    	}
  		else {
  		    boxHeaderDataSet.setDataSet(null);
    			detailTable.setDataSet(detailDataSet);
    			detailTdDataSets.remove(detailDataSet);
    		}

  		pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());

  		// Revisiting the current row makes listeners and PssInfoPanel follow the newly shown
  		// dataset.
  		detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

  		showDetailStatus();
    	}
  }

	private class DetailTdDataSetNavigationListener implements
			NavigationListener {
  	public void navigated(NavigationEvent e) {
  		if (spreadCheckBox.isSelected())
    			sendPssInfoEvent();
  		// The status display is refreshed when the note uses UIDs, or when it is already visible.
  		if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || detailStatusVisible)
  		    showDetailStatus();
    	}
  }

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
  	public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
  		// PROD_CODE is resolved only when both class code and spec number are filled in. If either
  		// is empty, PROD_CODE is cleared.
  		if (row.getString("PROD_CLS_CODE").length() != 0
    				&& row.getString("SPEC_NUM").length() != 0) {
			VariantHolder productListHolder = new VariantHolder();
			productListHolder.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			try {
				if (ProductHelper.getByNumber(new Object[] {
						row.getString("PROD_CLS_CODE"),
						row.getString("COLOR_CODE"),
						'#' + row.getString("SPEC_NUM"),
						row.getString("EDITION") }, false, null,
						productListHolder, messageHolder))
					productRecord = ((RecordSet) productListHolder.value)
							.getRecord(0);
				else
					throw new Exception((String) messageHolder.value);
				tdDataSet.getDataSet().setString("PROD_CODE",
						productRecord.getField("PROD_CODE").getString());
			} catch (Exception e) {
				// Lookup failures are rethrown as DataSetException so the edit is rejected.
				throw new DataSetException(e.getMessage());
			}
		} else
			tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
  	}
  }

	/**
	 * Holds the flags of the current receiving mode. They stay false until loadReceivingMode finds
	 * a matching mode row.
	 */
	class GrnControl {
		boolean paReqd = false, acptReqd = false, boxReqd = false,
				boxSchd = false, diffMtrd = false, mnlRwd = false,
				instStl = false, modeFound = false, fixedUnitPrice = false,
				delivUnitReqd = false, delivWarehReqd = false;
		// Derived by load(): costs are kept for a mode of the account book, the total reward is
		// entered by hand, and the prices follow the fixed unit price.
		boolean costEnabled = false, priceModifiable = false, priceLocked = false;

		/**
		 * Must be called before loading another mode, because loadReceivingMode sets flags only
		 * when a row is found and never clears them.
		 */
		void reset() {
			paReqd = false;
			acptReqd = false;
			boxReqd = false;
			boxSchd = false;
			diffMtrd = false;
			mnlRwd = false;
			instStl = false;
			modeFound = false;
			fixedUnitPrice = false;
			delivUnitReqd = false;
			delivWarehReqd = false;
		}

		void loadReceivingMode(BigDecimal warehId, String receivingMode) {
			DataRow row = new DataRow(costDataSet, new String[] { "RCV_MODE" });
			row.setString("RCV_MODE", receivingMode);
			// modeFound only records whether the mode exists in costDataSet. The flags below come
			// from receivingModeDataSet instead.
			if (costDataSet.locate(row, Locate.FIRST))
				modeFound = true;
			// Modes are fetched again only when the cached set is closed or belongs to another
			// warehouse, so a second call for the same warehouse makes no server call.
			if (!receivingModeDataSet.isOpen()
					|| receivingModeDataSet.getBigDecimal("WAREH_ID").compareTo(
							warehId) != 0) {
				VariantHolder message = new VariantHolder(), rsh = new VariantHolder();
				rsh.value = new TransientRecordSet();
				ReceivingMode crh = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ReceivingMode.class);
				try {
					if (!crh.list(warehId, null, rsh, message))
						throw new Exception((String) message.value);
				} catch (Exception e) {
					throw new DataAwareException(e.getMessage());
				}
				DataSetHelper.loadFromRecordSet(receivingModeDataSet,
						(RecordSet) rsh.value);
			}
			row = new DataRow(receivingModeDataSet, new String[] { "WAREH_ID",
					"RCV_MODE" });
			row.setBigDecimal("WAREH_ID", warehId);
			row.setString("RCV_MODE", receivingMode);
			// If the mode is missing for this warehouse, all flags keep their previous values.
			if (receivingModeDataSet.locate(row, Locate.FIRST)) {
				paReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("PA_REQD"));
				acptReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("ACPT_REQD"));
				boxReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("BOX_REQD"));
				boxSchd = BoolStr.getBoolean(receivingModeDataSet
						.getString("BOX_SCHD"));
				diffMtrd = BoolStr.getBoolean(receivingModeDataSet
						.getString("DIFF_MTRD"));
				mnlRwd = BoolStr.getBoolean(receivingModeDataSet
						.getString("MNL_RWD"));
				instStl = BoolStr.getBoolean(receivingModeDataSet
						.getString("INST_STL"));
				fixedUnitPrice = BoolStr.getBoolean(receivingModeDataSet
						.getString("FIXED_UNIT_PRICE"));
				delivUnitReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("DELIV_UNIT_REQD"));
				delivWarehReqd = BoolStr.getBoolean(receivingModeDataSet
						.getString("DELIV_WAREH_REQD"));
			}
		}

		/**
		 * Clears the flags and reads those of the warehouse's receiving mode; without a warehouse
		 * or a mode they stay clear.
		 */
		void load(BigDecimal warehId, String receivingMode) {
			reset();
			if (warehId != null && receivingMode != null && receivingMode.length() > 0)
				loadReceivingMode(warehId, receivingMode);
			costEnabled = modeFound;
			priceModifiable = mnlRwd;
			priceLocked = fixedUnitPrice;
		}
	}

	private class MasterDataSetBoxReqdColumnChangeListener extends
			ColumnChangeAdapter {
  	public void changed(DataSet set, Column col, Variant val) {
  	    showRowStatus();
    	}
  }

	private class MasterDataSetBoxSchdColumnChangeListener extends
			ColumnChangeAdapter {
  	public void changed(DataSet set, Column col, Variant val) {
  	    // Turning on box scheduling clears loose details, box items and UIDs, and forces BOX_REQD
  	    // on. Turning it off clears only the scheduled boxes.
  	    if (BoolStr.getBoolean(val.getString())) {
  		boxDataSet2.deleteAllRows();
  		detailDataSet.deleteAllRows();
  		uidDataSet.deleteAllRows();
  		set.setString("BOX_REQD", "T");
  	    }
  	    else {
  		boxDataSet.deleteAllRows();
  	    }
  	    showRowStatus();
    	}
  }

	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
  	public void changed(DataSet set, Column col, Variant val) {
	    	// Box-item entry and plain detail entry exclude each other, so switching empties the
	    	// other list and moves off its tab.
	    	if (BoolStr.getBoolean(val.getString())) {
	    		detailDataSet.deleteAllRows();
	    		uidDataSet.deleteAllRows();
	    		if (detailPane.getSelectedComponent() == detailPanel)
	    			detailPane.setSelectedComponent(bxiPanel);
	    	} else {
	    		boxDataSet2.deleteAllRows();
	    		if (detailPane.getSelectedComponent() == bxiPanel)
	    			detailPane.setSelectedComponent(detailPanel);
	    	}
		showRowStatus();
		showDetailStatus();
  	}
  }

	private class MasterDataSetDelivUnitCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet set, Column col, Variant val) {
  	    if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
  	    	updateUnitScope();
    	}

  	public void validate(DataSet set, Column col, Variant val)
    			throws Exception, DataSetException {
  		// If the user declines clearing the details, the old code is put back into val and nothing
  		// else changes.
  		if (!confirmClearDetails(DataModel.getDefault().getCaption("DELIV_UNIT.DELIV_UNIT_CODE"))) {
      		val.setString(set.getString("DELIV_UNIT_CODE"));
      		return;
    		}
  		// Changing the delivery unit always clears the delivery warehouse, since it may not belong
  		// to the new unit.
  		set.setAssignedNull("DELIV_WAREH_CODE");
  		if (val.getString().toString().length() == 0) {
  			val.setNull(1);
			set.setAssignedNull("DELIV_UNIT_ID");
			set.setAssignedNull("DELIV_UNIT_NAME");
  		} else {
  			// A cached record with the same code skips the server lookup. The cache is cleared
  			// after use, so each later change looks it up again.
  			if (delivUnitRecord == null
					|| !delivUnitRecord.getField("UNIT_CODE").getString()
							.equals(val.getString())) {
  				VariantHolder 	rsh = new VariantHolder(), massage = new VariantHolder();
  				rsh.value = new TransientRecordSet();
  				if (SysUnitHelper.get(set.getBigDecimal("UNIT_ID"), val.toString(), null,
  						true, GoodsReceiptNoteFrame.this, rsh, massage)) {
  					delivUnitRecord = ((RecordSet) rsh.value).getRecord(0);
  					// The entered value is replaced with the unit's UNIT_NUM from the lookup.
  					val.setString(delivUnitRecord.getField("UNIT_NUM").getString());
  				} else
  					throw new Exception((String) massage.value);
  			}
  			set.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord.getField("UNIT_ID").getNumber());
  			set.setString("DELIV_UNIT_NAME", delivUnitRecord.getField("UNIT_NAME").getString());
  			delivUnitRecord = null;
  		}
    	}
	}
}

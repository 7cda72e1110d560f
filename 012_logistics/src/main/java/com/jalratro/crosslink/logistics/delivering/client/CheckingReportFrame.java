package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Master-detail frame for a checking report: a header with detail lines, box-item lines, box lines
 * and product UIDs, each fed by its own assisted-input panel.
 */
public class CheckingReportFrame extends MasterDetailFrame {

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The four workflow actions only forward themselves to runAction; what each one does
            // is decided there.
            runAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class UIDClearAction extends AbstractAction {

        UIDClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"),
                    null);
            // The icon is loaded only at run time; at design time the class loader may not find
            // the resource, and a missing URL would make the ImageIcon constructor fail.
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Deletes every UID row at once, with no confirmation and no check that the table is
            // editable.
            uidDataSet.deleteAllRows();
        }

    }


    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                bxiDataSet.insertRow(false);
            } catch (DataSetException dse) {
                // Insert failures go to the registered DataSetException listeners with this
                // dataset and table as the source; if none are registered the exception is
                // rethrown to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(bxiDataSet, auxTable, dse));
                } else {
                    throw dse;
                }
            }
        }

    }

    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Removes every box-item line at once, with no confirmation.
            bxiDataSet.deleteAllRows();
        }

    }



    private class BoxNewAction extends AbstractAction {

        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                boxDataSet.insertRow(false);
            } catch (DataSetException dse) {
                // Same routing as for box-item lines, with the box table as the source component.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(boxDataSet, boxTable, dse));
                } else {
                    throw dse;
                }
            }
        }

    }

    private class BoxClearAction extends AbstractAction {

        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"),
                    null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Removes every box line at once, with no confirmation.
            boxDataSet.deleteAllRows();
        }

    }

     /**
      * The bundle named Res must sit in this class's package, or class initialization fails with
      * MissingResourceException.
      */
     private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CheckingReportFrame.class.getPackage().getName() + ".Res");
    private JLabel ckrNumLabel;
    private JdbTextField ckrNumField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JdbButton gdnNumButton;
    private JLabel bxiEnabledLabel;
    private JLabel boxReqdLabel;
    private JdbComboBox boxReqdComboBox;
    private JdbComboBox bxiEnabledComboBox;
    private JdbTextField gdnNumField;
    private JPanel gdnNumPanel;
    private JLabel gdnNumLabel;
    private JLabel rckrNameLabel;
    private JdbTextField rckrNameField;
    private JdbButton rckrNumButton;
    private JdbTextField rckrNumField;
    private JPanel rckrNumPanel;
    private JLabel rckrNumLabel;
    private JPanel footerSpacerPanel;
    private JdbLabel ttlBoxSumLabel;
    private JLabel extraLabel;
    private JdbLabel ttlQtySumLabel;
    private JLabel footerTtlQtyLabel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private BoxInputPanel boxInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel bxiInputPanelHolder;
    private JPanel boxInputPanelHolder;
    private JCheckBox bxiAssisInputCheckBox;
    private JCheckBox boxAssisInputCheckBox;
    private JPanel contentPanel;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JCheckBox autoRefreshCheckBox;
    private JCheckBox detailAssisInputCheckBox;
    private JCheckBox detailAssisInfoCheckBox;
    private JPanel buttonPanel;
    private JPanel footerWestPanel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JdbLabel progressDescLabel;
    private JLabel suspendedLabel;
    private JdbLabel detailQtySumLabel;
    private JLabel detailTtlQtyLabel;
    private JPanel extraPanel;
    private JdbLabel bxiTtlBoxLabel;
    private JLabel bxiTtlBoxCaptionLabel;
    private JLabel bxiLineCountLabel;
    private JLabel bxiLineCountCaptionLabel;
    private JPanel bxiSummaryEastPanel;
    private JPanel bxiSummaryWestPanel;
    private JPanel bxiSouthPanel;
    private JPanel bxiPanel;
    private JdbTable auxTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton bxiClearButton;
    private JButton bxiDeleteButton;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JToolBar bxiToolBar;
    private JdbTable boxTable;
    private TableScrollPane boxTableScrollPane;
    private JLabel boxLineCountLabel;
    private JLabel boxLineCountCaptionLabel;
    private JPanel boxSummaryEastPanel;
    private JPanel boxSummaryWestPanel;
    private JPanel boxLastPanel;
    private JButton boxClearButton;
    private JButton boxNewButton;
    private JButton boxDeleteButton;
    private JToolBar toolBar;
    private JPanel boxPanel;
    private JPanel basicInfoPanel;
    private JPanel basicInfoSpacerPanel;
    private JPanel basicInfoEastSpacerPanel;
    private JLabel ttlQtyLabel;
    private JdbTextField ttlQtyField;
    private JLabel statusLabel;
    private JdbTextField ttlBoxField;
    private JLabel bxiTtlQtyCaptionLabel;
    private JdbLabel bxiTtlQtyLabel;
    private JMenuItem extraMenuItem;
    private JLabel searchCkrNumLabel;
    private JTextField ckrNumField2;
    private JPanel searchSpacerPanel;
    private JLabel uidRowCountLabel;
    private JLabel uidRowCountCaptionLabel;
    private JPanel uidSummaryGridPanel;
    private JPanel uidSummaryPanel;
    private JdbTable uidTable;
    private TableScrollPane uidTableScrollPane;
    private JButton uidClearButton;
    private JButton uidDeleteButton;
    private JToolBar uidToolBar;
    private JPanel rckUidPanel;
    private JButton extraButton;
    private JButton extraButton2;
    private JButton extraButton3;
    private JMenuItem extraMenuItem2;
    private JMenuItem extraMenuItem3;
    private JMenuItem extraMenuItem4;
    private StorageDataSet uidDataSet;
    private StorageDataSet logDataSet;
private StorageDataSet progressCodeDataSet;
private StorageDataSet editionCodeDataSet;
private StorageDataSet satDataSet;
private StorageDataSet bxiDataSet2;
private StorageDataSet boxDataSet;
private StorageDataSet specDataSet;
private StorageDataSet tempDataSet;
    private TdDataSet bxiDataSet;
    private TdDataSet detailTdDataSet;
    private JPanel extraPanel2;
    private JPanel extraPanel3;
    private JPanel searchFieldPanel;
    private JButton ckrNumSearchButton;
    private Record gdnRecord = null;
    private RecordSet gdnItemRecords = null;
    private Record personnelRecord = null;
    private Record productRecord = null;
    private Record currentRecord = null;
    private Record productColorRecord = null;
    private Record editionRecord = null;
    private Record selectedSpecRecord = null;

    private RecordSet boxRecordSet = null;
    private Record boxRecord = null;
    /**
     * Marks a box validation in progress, so it is not started again while already running.
     */
    private boolean boxValidating = false;
    /**
     * Box counts below zero are refused unless this is switched on.
     */
    private boolean allowNegativeBox = false;

    private String extraString;
    private String extraString2;

    private boolean extraFlag;
    private boolean extraFlag2;

    private boolean extraFlag3;
    private String extraString3 = null;
    private Pattern pattern = null;

    private String deviceName = null;
    private String formatBaseName = null;
    private String importFormat = null;
    private String formatBaseName2 = null;

    private boolean extraFlag4 = false;

    private boolean bxiOwnerFlag = false;

    private boolean extraFlag5 = false;

    /**
     * An assortment is optional on box-item lines unless this is turned off.
     */
    private boolean satOptional = true;
    private boolean bulkBxiEnabled = true;

    private String extraString4 = "";

    private String ownerMode = null;
    private String docClassName;
    /**
     * Starts at the unknown id, so no warehouse counts as chosen until one is set.
     */
    private BigDecimal lastWarehId = Global.UNKNOWN_ID;
    private String scopeMode = "";
    /**
     * A value of -1 means no date range has been set.
     */
    private int dateRange = -1;

    /**
     * The owner id is read once from the consumer environment when the frame is built, so a later
     * change there does not reach an open frame.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();

    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();

    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();

    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
    private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();

    /**
     * Setup runs in a fixed order: build the components, pack, then attach the input listeners.
     * The listeners use panels and datasets that initComponents creates.
     */
    public CheckingReportFrame() {
        this.setBounds(0, 0, 800, 660);
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();

        // The delivery-note number label is made clickable as a hyperlink.
        UIHelper.enableHyperlink(gdnNumLabel, true);

        // Quantities shown in the input panel are read from detailDataSet, so they follow the
        // lines already entered.
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        productInputPanel.listener = new ProductInputListener() {
            @Override
            public void input(RecordSet rs) {
                // Input is ignored only when the table is read-only and UID entry is closed; with
                // UID entry open, lines are still written to a read-only table.
                if (!detailTable.isEditable()
                        && !productInputPanel.isUIDOpen()) {
                    return;
                }
                if (detailTable.isEditing()) {
                    // Stopping the cell editor first pushes the typed value into the dataset;
                    // without it post() would commit the old value and the typed text would be
                    // lost.
                    detailTable.getCellEditor().stopCellEditing();
                }
                // Any pending edit is committed before the batch runs, so locate sees the stored
                // values and the insert below does not collide with a half-edited row.
                detailTable.getDataSet().post();
                DataRow lookupRow = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < rs.recordCount(); ++i) {
                    String prodCode;
                    BigDecimal qty;
                    boolean rowUpdated = false;
                    productRecord = rs.getRecord(i);
                    prodCode = productRecord.getField("PROD_CODE").getString();
                    qty = productRecord.getField("QTY").getNumber();
                    lookupRow.setString("PROD_CODE", prodCode);
                    // An existing line is summed up or overwritten; otherwise a duplicate is an error
                    if (detailDataSet.locate(lookupRow, 32)) {
                        if (accumulative || overwrite) {
                            rowUpdated = true;
                            detailDataSet.editRow();
                            // In accumulative mode the incoming quantity is added to the stored
                            // one, so 3 already on the line plus 2 scanned gives 5; in overwrite
                            // mode the line simply becomes 2. Accumulative wins when both flags
                            // are set.
                            detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
                            detailDataSet.post();
                            // The record is cleared before the row is re-entered, so code reacting
                            // to the row change does not take the updated line for a new product
                            // input.
                            productRecord = null;
                            // Moving to the row it already occupies makes the updated line the
                            // current row and lets row-change listeners react to it.
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            // The exception ends the loop, so records earlier in the same batch
                            // stay posted and later ones are never applied.
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode));
                        }
                    }
                    if (!rowUpdated) {
                        detailDataSet.insertRow(false);
                        // The record is set again after insertRow, because the update branch of an
                        // earlier record may have cleared it, and column-change handling during
                        // the following setters may read it.
                        productRecord = rs.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };
        // UID checks and registration both go through uidDataSet on the PROD_UID column, so a UID
        // that has been scanned once is known to the validator.
        productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
        productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "");
        // UID entry starts closed and not UID-only; plain product-code input is the default mode.
        productInputPanel.setUIDOpen(false);
        productInputPanel.setUIDOnly(false);

        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                bxiDataSet, null, null, null, null, null);
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            @Override
            public void input(RecordSet rs) {
                // Unlike the detail listener, this one has no UID exception: a read-only box-item
                // table drops all input.
                if (!auxTable.isEditable()) {
                    return;
                }
                // Any pending edit is committed first, so locate matches against stored values.
                bxiDataSet.post();
                // A box-item line is identified by product class, color, edition and eigen string
                // together; any difference in these four creates a separate line.
                DataRow lookupRow = new DataRow(bxiDataSet, new String[] {
                        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < rs.recordCount(); i++) {
                    currentRecord = rs.getRecord(i);
                    String prodClsCode = currentRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = currentRecord.getField("COLOR_ID").getNumber();
                    String colorCode = currentRecord.getField("COLOR_CODE").getString();
                    String edition = currentRecord.getField("EDITION").getString();
                    String eigenString = currentRecord.getField("EGN_STR").getString();
                    String satNum = currentRecord.getField("SAT_NUM").getString();
                    String blockNum = currentRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal box = currentRecord.getField("BOX").getNumber();
                    boolean rowUpdated = false;
                    lookupRow.setString("PROD_CLS_CODE", prodClsCode);
                    lookupRow.setBigDecimal("COLOR_ID", colorId);
                    lookupRow.setString("EDITION", edition);
                    lookupRow.setString("EGN_STR", eigenString);
                    if (bxiDataSet.locate(lookupRow, 32)) {
                        if (!accumulative && !overwrite) {
                            // The message identifies the duplicate by the codes placed directly
                            // end to end, class then color code then edition then eigen string,
                            // with no separators.
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + eigenString));
                        }
                        
                        rowUpdated = true;
                        bxiDataSet.editRow();
                        // Only BOX is summed or replaced on an existing line; its assortment,
                        // block spec and per-size quantities stay as they were first entered.
                        bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet.getBigDecimal("BOX").add(box) : box);
                        bxiDataSet.post();
                        bxiDataSet.goToRow(bxiDataSet.getRow());
                    }
                    if (!rowUpdated) {
                        bxiDataSet.insertRow(false);
                        currentRecord = rs.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        currentRecord = rs.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", eigenString);
                        // The quantities come from the assortment, the block spec or the eigen string
                        if (satNum.length() > 0) {
                            bxiDataSet.setString("SAT_NUM", satNum);
                        } else if (blockNum.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM", blockNum);
                        } else {
                            SpecHelper.fillInEigenString(eigenString, bxiDataSet, "QTY", true);
                        }
                        // BOX is set after the quantity source, so whatever logic the earlier
                        // setters trigger runs before the box count is stored.
                        bxiDataSet.setBigDecimal("BOX", box);
                        bxiDataSet.post();
                    }
                }
            }
        };

        boxInputPanel.listener = new BoxInputListener() {
            @Override
            public void input(RecordSet rs) {
                if (!boxTable.isEditable()) {
                    return;
                }
                // Any pending edit is committed before new rows are appended.
                boxDataSet.post();
                // Box codes are never checked for duplicates here; every record becomes a new row,
                // and nothing below posts the last inserted row, so it stays pending until the
                // dataset posts it later.
                for (int i = 0; i < rs.recordCount(); i++) {
                    String boxCode = rs.getRecord(i).getField("BOX_CODE").getString();
                    BigDecimal boxNum = rs.getRecord(i).getField("BOX").getNumber();
                    boxDataSet.insertRow(false);
                    boxDataSet.setString("BOX_CODE", boxCode);
                    boxDataSet.setBigDecimal("BOX", boxNum);
                }
            }
        };
    }
  }

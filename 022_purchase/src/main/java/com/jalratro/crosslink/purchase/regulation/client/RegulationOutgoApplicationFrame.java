package com.jalratro.crosslink.purchase.regulation.client;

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
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {

    /**
     * Each workflow action hands its own instance to runWorkerAction, so the worker can tell which
     * operation was requested.
     */
    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(confirmAction);
        }

    }

    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(redoAction);
        }

    }

    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(checkAction);
        }

    }

    private class UncheckAction extends AbstractAction {

        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(uncheckAction);
        }

    }

    private class SuspendAction extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(suspendAction);
        }

    }

    private class ResumeAction extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runWorkerAction(resumeAction);
        }

    }

    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Abolishing runs only after an explicit Yes; No or closing the dialog leaves the
            // document untouched.
            if (JOptionPane.showConfirmDialog(RegulationOutgoApplicationFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel
                            .getDefault().getCaption("RIA")),
                    RegulationOutgoApplicationFrame.this.getTitle(),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            runWorkerAction(abolishAction);
        }

    }

    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            // The icon is loaded from the classpath only at run time, because a visual designer
            // may not be able to resolve the resource.
            if (!Beans.isDesignTime())
                this
                        .putValue(
                                Action.SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/addDetail.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // An insert failure goes to the registered DataSet exception listeners with the
                // box-item table as the source component; it is rethrown only when no listener is
                // registered.
                bxiDetailDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiDetailDataSet, bxiTable, ex));
                else
                    throw ex;
            }
        }

    }

    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime())
                this
                        .putValue(
                                Action.SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            bxiDetailDataSet.deleteAllRows();
        }

    }

    private JdbTextField numField;
    private JLabel numLabel;
    private JdbTextField applicationDateField;
    private JLabel applicationDateLabel;
    private JdbTextField deliveryDateField;
    private JLabel deliveryDateLabel;
    private JdbTextField expiryDateField;
    private JLabel expiryDateLabel;
    private JPanel masterPanel;
    private JPanel masterFieldsPanel;
    private JdbComboBox roaTypeComboBox;
    private JLabel roaTypeLabel;
    private JdbTextField sourceNumField;
    private JLabel sourceNumLabel;
    private JdbComboBox priorityComboBox;
    private JLabel priorityLabel;
    private JdbComboBox transportModeComboBox;
    private JLabel transportModeLabel;
    private JdbComboBox settlementTypeComboBox;
    private JLabel settlementTypeLabel;
    private JdbComboBox priceTypeComboBox;
    private JLabel priceTypeLabel;
    private JdbTextField discountField;
    private JLabel discountLabel;
    private JdbComboBox progressComboBox;
    private JLabel progressLabel;
    private JdbTextField operatorField;
    private JLabel operatorLabel;
    private JdbTextField srcUnitNameField;
    private JLabel srcUnitLabel;
    private JdbButton srcUnitButton;
    private JdbTextField srcUnitCodeField;
    private JPanel srcUnitPanel;
    private JLabel destUnitNameLabel;
    private JdbTextField destUnitNameField;
    private JLabel destUnitLabel;
    private JdbButton destUnitButton;
    private JdbTextField destUnitCodeField;
    private JPanel destUnitPanel;
    private JLabel statusLabel;
    private JPanel statusPanel;
    private JdbLabel statusValueLabel;
    private JdbLabel progressValueLabel;
    private JPanel footerPanel;
    private JPanel footerInnerPanel;
    private JdbLabel lastModifiedValueLabel;
    private JLabel lastModifiedLabel;
    private JLabel progressTitleLabel;
    private JMenuItem confirmMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem abolishMenuItem;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel remarksPanel;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel detailOptionPanel;
    private JCheckBox autoNavigateCheckBox;
    private JCheckBox showBxiCheckBox;
    private JCheckBox detailAssisInfoCheckBox;
    private JLabel detailCountLabel;
    private JLabel detailCountTitleLabel;
    private JPanel bxiPanel;
    private JPanel bxiTablePanel;
    private JPanel bxiToolPanel;
    private JdbTable bxiTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JButton bxiDeleteButton;
    private JButton bxiClearButton;
    private JToolBar bxiToolBar;
    private JPanel summaryPanel;
    private JLabel totalQtyLabel;
    private JdbLabel totalQtyValueLabel;
    private JLabel totalBoxLabel;
    private JdbLabel totalBoxValueLabel;
    private JLabel totalAmountLabel;
    private JdbLabel totalAmountValueLabel;
    private JLabel deliveryTypeLabel;
    private JdbComboBox deliveryTypeComboBox;
    private JLabel delivWarehNameLabel;
    private JdbTextField delivWarehNameField;
    private JLabel delivWarehCodeLabel;
    private JdbButton delivWarehButton;
    private JdbTextField delivWarehCodeField;
    private JPanel delivWarehPanel;
    private JLabel receiveWarehNameLabel;
    private JdbTextField receiveWarehNameField;
    private JLabel receiveWarehCodeLabel;
    private JdbButton receiveWarehButton;
    private JdbTextField receiveWarehCodeField;
    private JPanel receiveWarehPanel;
    private JLabel carrierLabel;
    private JdbComboBox carrierComboBox;
    private JLabel contactLabel;
    private JdbTextField contactField;
    private JLabel telephoneLabel;
    private JdbTextField telephoneField;
    private JLabel addressLabel;
    private JPanel extraPanel;
    private JdbLabel creatorValueLabel;
    private JLabel creatorLabel;
    private JLabel modifierLabel;
    private JdbLabel modifierValueLabel;
    private StorageDataSet roaTypeDataSet;
    private StorageDataSet priorityDataSet;
    private StorageDataSet transportModeDataSet;
    private StorageDataSet settlementTypeDataSet;
    private StorageDataSet priceTypeDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet deliveryTypeDataSet;
    private TdDataSet clsDetailDataSet;
    private TdDataSet bxiDetailDataSet;
    private StorageDataSet carrierDataSet;
    private StorageDataSet statusDataSet;
    private JButton importFromDcButton;
    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    private String productCodePattern = null;
    private Pattern productCodeRegex = null;
    private boolean loading = false;
    private boolean canEditPrice;
    private boolean canViewPrice;
    private boolean unitLocked = false;
    private boolean bxiEnabled = false;
    private boolean autoCalculating = false;
    private boolean showDetail = true;
    private boolean showBxi = true;
    private String lastProdCode = "";
    private String lastProdClsCode = null;
    private String unitPricePolicy;
    private String costPricePolicy;
    private String qtyPolicy;
    private int lastRow = -1;
    /**
     * Read once, when the frame is constructed, from the default consumer's environment; this is
     * the owner whose company and warehouses always stay in the unit scope.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
            RegulationOutgoApplicationFrame.class.getPackage().getName() + ".Res");
    private RoaTypeControl roaTypeControl = new RoaTypeControl();
    private boolean bxiLoaded = false;
    private Record srcUnitRecord = null;
    private Record destUnitRecord = null;
    private Record delivWarehRecord = null;
    private Record receiveWarehRecord = null;
    private Record operatorRecord = null;
    private Record carrierRecord = null;
    private Record productRecord = null;
    private Record prodClsRecord = null;
    private Record colorRecord = null;
    private Record batchRecord = null;
    private Record specRecord = null;
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private BigDecimal lastSrcUnitId = Global.UNKNOWN_ID;
    private BigDecimal lastDestUnitId = Global.UNKNOWN_ID;
    private JPanel bxiHeaderPanel;
    private JPanel bxiOptionPanel;
    private JLabel bxiUnitLabel;
    private JPanel bxiUnitPanel;
    private JdbTextField bxiUnitCodeField;
    private JdbButton bxiUnitButton;
    private JLabel bxiUnitNameLabel;
    private JdbTextField bxiUnitNameField;
    private JCheckBox bxiAutoNavigateCheckBox;
    private JPanel bxiInputContainerPanel;
    private ProductBxiInputPanel bxiInputPanel;

    /**
     * Does nothing unless the assist-info box is checked. With auto-navigate on, the event is
     * keyed by the product class, colour and edition of the current class detail row; otherwise it
     * is keyed by the PROD_ID of the current detail row.
     */
    private void sendPssEvent() {
        if (detailAssisInfoCheckBox.isSelected()) {
            HashMap parmMap = new HashMap();
            if (autoNavigateCheckBox.isSelected()) {
                parmMap.put("PROD_CLS_ID", clsDetailDataSet
                        .getBigDecimal("PROD_CLS_ID"));
                parmMap.put("COLOR_ID", clsDetailDataSet
                        .getBigDecimal("COLOR_ID"));
                parmMap.put("EDITION", clsDetailDataSet.getString("EDITION"));
            } else {
                parmMap.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(parmMap);
        }
    }

    // Rebuilds the unit scope of the info and input panels when the source or destination unit changes.
    private void updateUnitScope() {
        // A null unit column falls back to Global.UNKNOWN_ID so the compareTo checks below never
        // see null.
        BigDecimal srcUnitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("SRC_UNIT_ID"))
            srcUnitId = masterDataSet
                    .getBigDecimal("SRC_UNIT_ID");

        BigDecimal destUnitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("DEST_UNIT_ID"))
            destUnitId = masterDataSet.getBigDecimal("DEST_UNIT_ID");

        // Skip the rebuild only when the scope was built before and neither unit id changed since
        // the last call; an empty scope always forces a full build.
        if (pssInfoPanel.getUnitScope().recordCount() > 0
                && lastSrcUnitId.compareTo(srcUnitId) == 0
                && lastDestUnitId.compareTo(destUnitId) == 0)
            return;

        // The first build seeds the scope with the owner's company and warehouses, which are never
        // removed afterwards; later builds only drop the previous source and destination units and
        // keep the owner entries.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            pssInfoPanel.addWarehouses(ownerId);
        } else {
            // The removals use the ids saved at the end of the previous call, so lastSrcUnitId and
            // lastDestUnitId must be updated only after the new units are added.
            pssInfoPanel.removeWarehouses(lastSrcUnitId);
            pssInfoPanel.removeCompany(lastSrcUnitId);
            pssInfoPanel.removeWarehouses(lastDestUnitId);
            pssInfoPanel.removeCompany(lastDestUnitId);
        }

        // Global.UNKNOWN_ID stands for an unset unit, so a null SRC_UNIT_ID or DEST_UNIT_ID adds
        // nothing to the scope.
        if (srcUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
            pssInfoPanel.addCompany(srcUnitId);
            pssInfoPanel.addWarehouses(srcUnitId);
        }

        if (destUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
            pssInfoPanel.addCompany(destUnitId);
            pssInfoPanel.addWarehouses(destUnitId);
        }

        // The info panel's scope is refreshed first and then shared with both input panels, so all
        // three panels work over the same unit set.
        pssInfoPanel.refreshUnitScope();
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();
        bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        bxiInputPanel.refreshUnitScope();

        // The delivery warehouse is read only when there is a current row, either an existing one
        // or a new one being edited, and only if it is set; otherwise the panels keep their
        // previous unit id.
        if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
                && !masterDataSet.isNull("DELIV_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
            bxiInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
        }

        lastSrcUnitId = srcUnitId;
        lastDestUnitId = destUnitId;
    }

    public RegulationOutgoApplicationFrame() {
        this.setBounds(0, 0, 720, 660);

        try {
            buildLayoutAndData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();

        // The edit listener is attached after the layout is built, because masterDataSet is set up
        // during buildLayoutAndData.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        // The quantity loader and the input listener are set up after buildLayoutAndData, because
        // productInputPanel and detailDataSet must already exist when they are assigned here.
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        productInputPanel.listener = new ProductInputListener() {

            @SuppressWarnings("deprecation")
            public void input(RecordSet set) {
                // A read-only detail table ignores scanned or typed input, so nothing is posted
                // while the document is not editable.
                if (!detailTable.isEditable())
                    return;

                // Posting any pending edit first keeps the locate below from matching against, or
                // overwriting, a half-edited row.
                detailDataSet.post();
                DataRow dataRow = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < set.recordCount(); i++) {
                    productRecord = set.getRecord(i);
                    String prodCode = productRecord.getField("PROD_CODE")
                            .getString();
                    BigDecimal qty = productRecord.getField("QTY").getNumber();
                    boolean modified = false;
                    dataRow.setString("PROD_CODE", prodCode);
                    // A product code that is already present is either added to (accumulative),
                    // replaced (overwrite), or rejected. The rejection throws and stops the loop,
                    // so records earlier in the set stay applied. For example, an existing QTY of
                    // 3 with input 2 becomes 5 when accumulative and 2 when overwrite.
                    if (detailDataSet.locate(dataRow, 32)) {
                        if (accumulative || overwrite) {
                            modified = true;
                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY",
                                    accumulative ? detailDataSet
                                            .getBigDecimal("QTY").add(qty)
                                            : qty);
                            detailDataSet.post();
                            // productRecord is cleared after an update, but it is reset to the
                            // input record before a new row is inserted, so the insert path can
                            // read the full record.
                            productRecord = null;
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption(
                                            "PRODUCT.PROD_CODE"), prodCode));
                        }
                    }
                    // Codes not found, or found with neither mode set, fall through to here; with
                    // neither mode a found code has already thrown, so only new codes reach the
                    // insert.
                    if (!modified) {
                        detailDataSet.insertRow(false);
                        productRecord = set.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }

        };

        // The box-item panel mirrors the detail panel but writes to bxiDetailDataSet.
        bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                bxiDetailDataSet, null, null, null, null, null);
        bxiInputPanel.listener = new ProductBxiInputListener() {

            @SuppressWarnings("deprecation")
            public void input(RecordSet set) {
                if (!bxiTable.isEditable())
                    return;

                bxiDetailDataSet.post();
                // A box-item line is identified by the four columns product class code, colour,
                // edition and eigen string together; a match on all four counts as a duplicate.
                DataRow dataRow = new DataRow(bxiDetailDataSet, new String[] {
                        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                boolean accumulative = bxiInputPanel.isAccumulative();
                boolean overwrite = bxiInputPanel.isOverwrite();
                for (int i = 0; i < set.recordCount(); i++) {
                    batchRecord = set.getRecord(i);
                    String prodClsCode = batchRecord.getField("PROD_CLS_CODE")
                            .getString();
                    BigDecimal colorId = batchRecord.getField("COLOR_ID")
                            .getNumber();
                    String colorCode = batchRecord.getField("COLOR_CODE")
                            .getString();
                    String edition = batchRecord.getField("EDITION")
                            .getString();
                    String egnStr = batchRecord.getField("EGN_STR").getString();
                    String satNum = batchRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = batchRecord.getField("BLK_SPEC_NUM")
                            .getString();
                    BigDecimal box = batchRecord.getField("BOX").getNumber();
                    boolean modified = false;
                    dataRow.setString("PROD_CLS_CODE", prodClsCode);
                    dataRow.setBigDecimal("COLOR_ID", colorId);
                    dataRow.setString("EDITION", edition);
                    dataRow.setString("EGN_STR", egnStr);
                    // An existing line adds to BOX (accumulative), replaces it (overwrite), or
                    // throws. For example, BOX 4 plus an input of 1 gives 5 when accumulative and
                    // 1 when overwrite. The error text joins class code, colour code, edition and
                    // eigen string with no separator.
                    if (bxiDetailDataSet.locate(dataRow, 32)) {
                        if (accumulative || overwrite) {
                            modified = true;
                            bxiDetailDataSet.editRow();
                            bxiDetailDataSet.setBigDecimal("BOX",
                                    accumulative ? bxiDetailDataSet
                                            .getBigDecimal("BOX").add(box) : box);
                            bxiDetailDataSet.post();
                            bxiDetailDataSet.goToRow(bxiDetailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption("BXI"),
                                    prodClsCode + colorCode + edition + egnStr));
                        }
                    }
                    if (!modified) {
                        bxiDetailDataSet.insertRow(false);
                        batchRecord = set.getRecord(i);
                        bxiDetailDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDetailDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDetailDataSet.setString("EDITION", edition);
                        bxiDetailDataSet.setString("EGN_STR", egnStr);
                        // Quantities come from the first source present: SAT_NUM if it is
                        // non-empty, else BLK_SPEC_NUM, else quantities derived from the eigen
                        // string through SpecHelper into the QTY columns. An empty string counts
                        // as absent, so these fields must not be null.
                        if (satNum.length() > 0)
                            bxiDetailDataSet.setString("SAT_NUM", satNum);
                        else if (blkSpecNum.length() > 0)
                            bxiDetailDataSet
                                    .setString("BLK_SPEC_NUM", blkSpecNum);
                        else
                            SpecHelper
                                    .fillInEigenString(egnStr, bxiDetailDataSet,
                                            "QTY", true);
                        // BOX is set after the quantity source, so the box count is filled in
                        // after the spec-derived quantities.
                        bxiDetailDataSet.setBigDecimal("BOX", box);
                        bxiDetailDataSet.post();
                    }
                }
            }

        };
    }

    /**
     * Registers the box-item dataset as an extra detail with its own new, batch, delete and clear
     * actions. It shares detailCountLabel with the main detail, so the label shows the count of
     * whichever detail is shown.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        detailDataSets.add(bxiDetailDataSet);
        detailNewActions.put(bxiDetailDataSet, bxiNewAction);
        detailBatchActions.put(bxiDetailDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDetailDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDetailDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiDetailDataSet, detailCountLabel);
    }

}

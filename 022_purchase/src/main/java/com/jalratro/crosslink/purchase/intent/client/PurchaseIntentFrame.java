package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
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
import javax.swing.table.TableColumn;

/**
 * 采购意向单
 */
public class PurchaseIntentFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseIntentFrame.class.getPackage().getName() + ".Res");
    private JdbLabel bxiBoxTotalValue;
    private JLabel bxiBoxTotalCaption;
    private JLabel rowCountLabel;
    private JLabel srcDocTypeCaption;
    private JPanel rowCountPanel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiFooterPanel;
    private JdbTable auxTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton bxiToolButtonFour;
    private JButton bxiToolButtonThree;
    private JButton bxiToolButtonOne;
    private JButton batchButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;
    private JdbTextField basicTtlTaxField;
    private JLabel basicTtlTaxCaption;
    private JdbDatePicker reqdDatePicker;
    private JLabel reqdDateCaption;
    private JdbTextField textField;
    private JLabel tfrNameCaption;
    private JdbButton tfrNumFindButton;
    private JdbTextField tfrNumField;
    private JPanel tfrNumPanel;
    private JLabel tfrNumCaption;
    private JdbComboBox bxiEnabledCombo;
    private JLabel bxiEnabledCaption;
    private JdbComboBox reqdCtrlComboBox;
    private JLabel reqdCtrlCaption;
    private JdbTextField venderNameField;
    private JLabel venderNameCaption;
    private JdbButton venderNumFindButton;
    private JdbTextField venderNumField;
    private JPanel venderNumPanel;
    private JLabel venderNumCaption;
    private JdbTextField psiNumField;
    private JLabel psiNumCaption;
    private JdbLabel rcvWarehLabel;
    private JdbLabel oprCodeValue;
    private JPanel detailFooterPanel;
    private JPanel detailFooterSouthPanel;
    private JdbLabel progressDescLabel;
    private JLabel cancelCaption;
    private JLabel suspendCaption;
    private JMenuItem abolishMenuItem;
    private JMenuItem transferMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem menuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JPanel bxiNorthPanel;
    private JCheckBox bxiAssisInputCheckBox;
    private PssInfoPanel pssInfoPanel;
    private JPanel detailFooterNorthPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JCheckBox detailCheckBox;
    private JCheckBox assisInputCheckBox;
    private JCheckBox assisInfoCheckBox;
    private JLabel chkrCaption;
    private JdbLabel chkrNameValue;
    private JLabel oprCaption;
    private JdbLabel mkvSumValue;
    private JLabel summaryMkvCaption;
    private JdbLabel taxSumValue;
    private JLabel summaryTaxCaption;
    private JdbLabel valSumValue;
    private JLabel summaryValCaption;
    private JdbLabel qtySumValue;
    private JLabel summaryQtyCaption;
    private JdbComboBox puiTypeCombo;
    private JLabel puiTypeCaption;
    private JdbTextField docDateField;
    private JLabel docDateCaption;
    private JdbTextField docNumberField;
    private JLabel puiNumCaption;
    private JPanel basicInfoPanel;
    private JPanel summaryRightPanel;
    private JdbTextField chkTimeField;
    private JLabel chkTimeCaption;
    private JdbTextField opTimeField;
    private JLabel opTimeCaption;
    private JdbTextField basicTtlMkvField;
    private JdbTextField basicTtlBoxField;
    private JdbTextField basicTtlValField;
    private JdbTextField basicTtlQtyField;
    private JLabel basicTtlMkvCaption;
    private JLabel basicTtlBoxCaption;
    private JLabel basicTtlValCaption;
    private JLabel basicTtlQtyCaption;
    private JdbTextField puiAutoChkDescField;
    private JLabel puiAutoChkCaption;
    private JdbTextField puiAutoGenDescField;
    private JLabel puiAutoGenCaption;
    private JPanel basicSpacerPanel;
    private JdbTextField sliAutoChkDescField;
    private JLabel sliAutoChkCaption;
    private JdbTextField sliGenDescField;
    private JLabel sliGenCaption;
    private JdbTextField sliAutoGenDescField;
    private JLabel sliAutoGenCaption;
    private JLabel vdrInvdCaption;
    private JdbTextField rcvWarehNameField;
    private JLabel rcvWarehNameCaption;
    private JdbButton rcvWarehFindButton;
    private JdbTextField rcvWarehField;
    private JPanel rcvWarehPanel;
    private JLabel rcvWarehNumCaption;
    private JdbTextField delivWarehNameField;
    private JLabel delivWarehNameCaption;
    private JdbButton delivWarehButton;
    private JdbTextField delivWarehNumField;
    private JPanel delivWarehPanel;
    private JLabel delivWarehLabel;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet unitDataSet;
    private StorageDataSet puiTypeDataSet;
    private StorageDataSet rqdCtrlDataSet;
    private StorageDataSet bxiDataSet2;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet srcDocTypeDataSet;
    private TdDataSet detailTableDataSet;
    private TdDataSet bxiDataSet;
    private JdbTextField vdrInvdDescField;
    private JPanel footerRightPanel;
    private JdbLabel footerValSumValue;
    private JLabel footerValCaption;
    private JdbLabel footerQtySumValue;
    private JLabel footerQtyCaption;
    private JPanel ordTypePanel;
    private JPanel otherInfoFillerPanel;
    private JLabel ordTypeCaption;
    private JdbComboBox ordTypeCombo;
    private JdbTextField prodCatNameField;
    private JLabel prodCatNameCaption;
    private JdbButton pendingNumButton;
    private JdbTextField pendingNumField;
    private JPanel prodCatPanel;
    private JLabel prodCatIdCaption;
    private Record prodCatRecord = null;

    private StorageDataSet ordTypeDataSet;
    private StorageDataSet prodCatDataSet;

    private ConditionTree conditionTree = new ConditionTree();

    private JLabel bxiQtyCaption;
    private JdbLabel bxiQtyValue;
    private JLabel statusLabel;
    private JdbLabel bxiSumValue;
    private JLabel stPsiNumCaption;
    private JdbTextField stPsiNumField;
    private JLabel endPsiNumCaption;
    private JdbTextField endPsiNumField;
    private JdbTextField endUnitNameField;
    private JLabel endUnitNameCaption;
    private JdbTextField endUnitNumField;
    private JLabel endUnitNumCaption;
    private JdbTextField endWarehNameField;
    private JLabel endWarehNameCaption;
    private JdbTextField endWarehNumField;
    private JLabel endWarehNumCaption;
    private JdbTextField endPsiNameField;
    private JLabel endPsiNameCaption;
    private JdbTextField prodCatIdField;
    private JLabel prodCatIdLabel;
    private JdbTextField tranUnitField;
    private JLabel tranUnitCaption;
    private JdbTextField venderIdField;
    private JLabel venderIdCaption;
    private JButton tranUnitButton;

    private String priceSource = "";
    private boolean allowMissingPrice = false;
    private BigDecimal defaultTaxRate;
    private boolean allowNegative = false;
    private boolean productInputLocked;
    private boolean bxiInputLocked;
    private boolean bindOwnerFlag = false;
    private boolean bindFreeFlag = false;
    private boolean bxiUnitVisible = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiEnabled = true;
    private String lastPuiType = "";
    private String assortedStockUnitUnbinding = null;
    private boolean taxDirectlyEditable = false;

    private String extenderContext;
    private String lastVenderName;

    private String bxiInputStockLimit;

    private boolean ordTypeRequired = false;

    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    private String boxCodeMatchingRule = null;
    private Pattern boxCodePattern = null;

    private TableColumn detailReqdDateColumn = null;
    private int detailReqdDateColumnIndex = -1;
    private TableColumn auxReqdDateColumn = null;
    private int auxReqdDateColumnIndex = -1;

    private int defaultDaysInDocFilter = -1;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private String dataPrivilegeField = "";
    private PuiTypeControl puiTypeControl = new PuiTypeControl();
    private Record delivWarehRecord = null;
    private Record venderUnitRecord = null;
    private Record companyRecord = null;
    private Record rcvWarehRecord = null;
    private Record tranUnitRecord;
    private Record currentRecord = null;
    private Record currentProductRecord = null;
    private Record colorRecord = null;
    private Record specRecord = null;
    private Record batchRecord = null;
    private String pricingColumn = null;
    private String lastOprName = null;
    private String bxiSelectFilter = null;
    private HashMap<String, Object> bxiSelectParams = null;

    private boolean endPsiEnabled = false;
    private boolean validationSuppressed = false;

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private TurnToSalesAction turnToSalesAction = new TurnToSalesAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private JPanel detailCenterPanel;
    private JPanel bxiCenterPanel;
    private JLabel bxiLabel;
    private JPanel bxiCheckPanel;
    private JdbTextField bxiTextField;
    private JdbButton bxiFindButton;
    private JLabel bxiInfoLabel;

    private JdbTextField bxiInfoField;
    private JdbTextField bxiCodeField;
    private JdbTextField bxiNumField;
    private JLabel statusLabel2;
    private JLabel bxiNumCaption;
    private JdbTextField bxiNameField;
    private JdbButton bxiNameButton;
    private JPanel bxiInfoPanel;
    private JLabel bxiInfoCaption;
    private JLabel bxiDescCaption;
    private JdbComboBox bxiKindCombo;
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

    private BigDecimal lastUnitId = Global.UNKNOWN_ID;

    private BigDecimal lastVenderId = null;
    private BigDecimal lastRcvWarehId = null;
    private String lastTradeType = null;
    private BigDecimal lastProdClsId = null;

    private PriceValue purchasePrice = null;
    private PriceValue retailPrice = null;

    /**
     * Narrows what both product input panels may pick from. With an empty TFR_NUM on the master
     * row, the filter and parameters are cleared to null, so the panels run unrestricted.
     * Otherwise the "TFR" filter gets the TFR number, PREELECTED "T" and the master UNIT_ID as
     * PTP_ID.
     */
    private void applyTfrRestriction() {
        if (masterDataSet.getString("TFR_NUM").length() == 0) {
            bxiSelectFilter = null;
            bxiSelectParams = null;
        } else {
            bxiSelectFilter = "TFR";
            // The parameter map is kept and cleared rather than replaced, so the panels may hold
            // the very map object handed to them earlier. A previous entry never lingers, because
            // all three keys are put again each time.
            if (bxiSelectParams == null) {
                bxiSelectParams = new HashMap<String, Object>();
            } else {
                bxiSelectParams.clear();
            }
            bxiSelectParams.put("TFR_NUM", masterDataSet.getString("TFR_NUM"));
            bxiSelectParams.put("PREELECTED", "T");
            bxiSelectParams.put("PTP_ID", masterDataSet.getBigDecimal("UNIT_ID"));
        }

        // Both panels always receive the same filter and parameters, so the plain product input
        // and the box input stay restricted alike.
        productInputPanel.setExternalRestriction(bxiSelectFilter, bxiSelectParams);
        productBxiInputPanel.setExternalRestriction(bxiSelectFilter, bxiSelectParams);
    }

    /**
     * Keeps the unit scope shown in the info panel and both input panels in step with the master
     * VENDER_ID. The owner company and its warehouses always stay in the scope. Those of the last
     * vender are swapped for those of the current one, and a null vender counts as
     * Global.UNKNOWN_ID.
     */
    private void syncUnitScope() {
        BigDecimal unitId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("VENDER_ID")) {
            unitId = masterDataSet.getBigDecimal("VENDER_ID");
        }

        // Nothing to do when the scope is already built for this vender
        if (pssInfoPanel.getUnitScope().recordCount() > 0 && lastUnitId.compareTo(unitId) == 0) {
            return;
        }

        // An empty scope means it was never built, so the owner's company and warehouses are added
        // first. If it already holds entries, only the previous vender's entries are taken out;
        // the owner entries stay.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            pssInfoPanel.addWarehouses(ownerId);
        } else {
            // Warehouses are removed before the company, the reverse of the order they are added
            // in. lastUnitId must still hold the previous vender here, which is why it is only
            // updated at the end.
            pssInfoPanel.removeWarehouses(lastUnitId);
            pssInfoPanel.removeCompany(lastUnitId);
        }

        // With no vender (UNKNOWN_ID), nothing beyond the owner is added, so the scope falls back
        // to the owner alone.
        if (unitId.compareTo(Global.UNKNOWN_ID) != 0) {
            pssInfoPanel.addCompany(unitId);
            pssInfoPanel.addWarehouses(unitId);
        }

        pssInfoPanel.refreshUnitScope();

        // The panels are given the info panel's scope and refreshed only after refreshUnitScope
        // above, so they pick up the scope in its final state.
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();

        productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productBxiInputPanel.refreshUnitScope();

        // The receiving warehouse is read only when there is a current row, either an existing one
        // or a new row being edited. A null RCV_WAREH_ID leaves the unit already set on the panels
        // unchanged.
        if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
            if (!masterDataSet.isNull("RCV_WAREH_ID")) {
                pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
                productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
            }
        }

        // Stored last, so the next call can tell whether the vender changed and which entries it
        // has to remove.
        lastUnitId = unitId;
    }

    /**
     * Sends the current detail line to the info panel, but only while the assist-info box is
     * ticked. When the detail box is ticked, the key is class, color and edition taken from
     * detailTableDataSet. Otherwise the key is PROD_ID taken from detailDataSet.
     */
    private void sendDetailEvent() {
        if (assisInfoCheckBox.isSelected()) {
            HashMap<String, Object> eventParams = new HashMap<String, Object>();
            if (detailCheckBox.isSelected()) {
                eventParams.put("PROD_CLS_ID", detailTableDataSet.getBigDecimal("PROD_CLS_ID"));
                eventParams.put("COLOR_ID", detailTableDataSet.getBigDecimal("COLOR_ID"));
                eventParams.put("EDITION", detailTableDataSet.getString("EDITION"));
            } else {
                eventParams.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }

            pssInfoPanel.sendEvent(eventParams);
        }
    }

    /**
     * After moving to another master row, the restriction is rebuilt from that row's TFR_NUM. The
     * unit scope is synced only while the info panel or the product input panel is visible, so
     * hidden panels cost nothing.
     */
    @Override
    protected void afterNavigate() {
        super.afterNavigate();

        applyTfrRestriction();
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            syncUnitScope();
        }
    }

    /**
     * Cancelling an edit can bring back a different TFR_NUM or vender, so the same refresh as
     * after navigation runs here.
     */
    @Override
    protected void afterCancel() {
        super.afterCancel();

        applyTfrRestriction();
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            syncUnitScope();
        }
    }

    /**
     * The toolbar actions below each pass themselves to runAction, which decides what the action
     * does.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }

    }

    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }

    }

    private class UncheckAction extends AbstractAction {

        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }

    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        /**
         * Option type 0 gives a yes/no dialog and message type 3 a question icon. A return of 0 is
         * "yes"; "no" and closing the dialog both end the action here.
         */
        public void actionPerformed(ActionEvent e) {
            // yes/no question; only a "yes" answer goes on
            int button = JOptionPane.showConfirmDialog(PurchaseIntentFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("PUI")), PurchaseIntentFrame.this.getTitle(), 0, 3);
            if (button != 0) {
                return;
            }
            runAction(abolishAction);
        }
    }

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            // The icon is loaded from the class path only at run time, so a GUI designer can build
            // the action without the resource being present.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        /**
         * Appends a new box line. If the insert fails, the error goes to the registered data-set
         * exception listeners along with the box table for display. It is rethrown only when no
         * listeners are registered.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                bxiDataSet.insertRow(false);
                return;
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(bxiDataSet, auxTable, ex));
                    return;
                }
                throw ex;
            }
        }
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        /**
         * Deletes every box line at once and asks for no confirmation.
         */
        public void actionPerformed(ActionEvent e) {
            bxiDataSet.deleteAllRows();
        }
    }
}

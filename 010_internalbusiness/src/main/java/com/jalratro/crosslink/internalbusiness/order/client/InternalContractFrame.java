package com.jalratro.crosslink.internalbusiness.order.client;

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
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class InternalContractFrame extends MasterDetailFrame {
  private static ResourceBundle messageBundle = ResourceBundle
      .getBundle(InternalContractFrame.class.getPackage().getName() + ".Res");
  private JdbComboBox ibcTypeComboBox;
  private JLabel ibcTypeLabel;
  private JdbTextField ibcNumField;
  private JLabel ibcNumLabel;
  private JPanel headerPanel;
  private JdbButton delivWarehButton;
  private JdbTextField delivWarehNumField;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehLabel;
  private JdbComboBox priceTypeComboBox;
  private JPanel delivWarehPanel;
  private JLabel priceTypeLabel;
  private JLabel remarksLabel;
  private JdbTextField totalQtyField;
  private JdbTextField totalValueField;
  private JdbTextField totalAmountField;
  private JdbTextField totalTaxField;
  private JdbTextField totalDeliveredQtyField;
  private JdbTextField totalReceivedQtyField;
  private JdbTextField totalCanceledQtyField;
  private JLabel totalQtyLabel;
  private JLabel totalValueLabel;
  private JLabel totalAmountLabel;
  private JLabel totalTaxLabel;
  private JLabel totalDeliveredQtyLabel;
  private JLabel totalReceivedQtyLabel;
  private JLabel totalCanceledQtyLabel;
  private JPanel totalPanel;
  private JdbTextField creatorField;
  private JLabel creatorLabel;
  private JdbTextField createTimeField;
  private JLabel createTimeLabel;
  private JdbTextField modifierField;
  private JLabel modifierLabel;
  private JdbTextField modifyTimeField;
  private JLabel modifyTimeLabel;
  private JdbTextField checkerField;
  private JLabel checkerLabel;
  private JdbTextField checkTimeField;
  private JLabel checkTimeLabel;
  private JdbTextField closerField;
  private JLabel closerLabel;
  private JdbTextField closeTimeField;
  private JLabel closeTimeLabel;
  private JLabel progressLabel;
  private JdbLabel progressValueLabel;
  private JLabel statusLabel;
  private JdbLabel statusValueLabel;
  private JPanel auditPanel;
  private JdbTextField rcvWarehNumField;
  private JdbTextField rcvWarehNameField;
  private JdbTextField docDateField;
  private JdbTextField srcDocNumField;
  private JdbTextField operatorNameField;
  private JPanel rcvWarehPanel;
  private JdbButton rcvWarehButton;
  private JdbComboBox currencyComboBox;
  private JdbTextField operatorNumField;
  private JPanel operatorPanel;
  private JdbButton operatorButton;
  private JLabel rcvWarehLabel;
  private JLabel docDateLabel;
  private JLabel srcDocNumLabel;
  private JLabel currencyLabel;
  private JLabel operatorLabel;
  private JLabel deliveryModeLabel;
  private JLabel transportModeLabel;
  private JLabel settlementModeLabel;
  private JdbComboBox deliveryModeComboBox;
  private JdbComboBox transportModeComboBox;
  private JdbComboBox settlementModeComboBox;
  private JdbComboBox urgencyComboBox;
  private JLabel urgencyLabel;
  private JLabel deptLabel;
  private JLabel deptHintLabel;
  private JdbButton deptButton;
  private JdbTextField deptNumField;
  private JdbTextField deptNameField;
  private JLabel projectLabel;
  private JPanel deptPanel;
  private JLabel priceHintLabel;
  private JButton priceButton;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem joinPurchaseMenuItem;
  private JMenuItem restartPurchaseMenuItem;
  private JMenuItem quitPurchaseMenuItem;
  private JMenuItem finishPurchaseMenuItem;
  private JMenuItem closeMenuItem;
  private JMenuItem reuseMenuItem;
  private JMenuItem abolishMenuItem;
  private JMenuItem completeReceiveMenuItem;
  private JMenuItem restartReceiveMenuItem;
  private JMenuItem adjustMenuItem;
  private JMenuItem adjustHistoryMenuItem;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;
  private JdbTextField contactField;
  private JLabel contactLabel;
  private JdbTextField phoneField;
  private JLabel phoneLabel;
  private JPanel masterPanel;
  private JPanel detailPanel;
  private JLabel detailQtyLabel;
  private JLabel detailValueLabel;
  private JdbLabel detailQtyValueLabel;
  private JLabel detailAmountLabel;
  private JPanel detailSummaryPanel;
  private JPanel detailTablePanel;
  private JdbTable productTable;
  private JButton newLineButton;
  private JButton deleteLineButton;
  private JButton clearTableButton;
  private JButton importButton;
  private JPanel detailToolPanel;
  private JToolBar detailToolBar;
  private TableScrollPane productTableScrollPane;
  private JPanel productInputContainer;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel bxiPanel;
  private JPanel bxiSummaryPanel;
  private JLabel bxiQtyLabel;
  private JLabel bxiBoxLabel;
  private JdbLabel bxiQtyValueLabel;
  private JdbLabel bxiBoxValueLabel;
  private JdbLabel bxiAmountValueLabel;
  private JdbLabel bxiDiffValueLabel;
  private JLabel bxiAmountLabel;
  private JLabel bxiDiffLabel;
  private JdbLabel bxiStatusValueLabel;
  private JPanel bxiInputContainer;
  private JPanel bxiTablePanel;
  private JPanel summaryPanel;
  private JdbLabel sumQtyValueLabel;
  private JLabel sumQtyLabel;
  private JdbLabel sumValueValueLabel;
  private JLabel sumValueLabel;
  private JdbLabel sumAmountValueLabel;
  private JLabel sumAmountLabel;
  private JdbLabel sumTaxValueLabel;
  private JLabel sumTaxLabel;
  private JCheckBox spreadCheckBox;
  private JCheckBox autoLocateCheckBox;
  private JCheckBox assistInfoCheckBox;
  private JCheckBox continuousInputCheckBox;
  private JdbComboBox rqdCtrlComboBox;
  private JLabel rqdCtrlLabel;
  private JdbDatePicker reqdDatePicker;
  private JLabel reqdDateLabel;
  private JdbComboBox paymentTermComboBox;
  private JdbTextField carrierNumField;
  private JLabel carrierLabel;
  private JdbButton carrierButton;
  private JdbTextField carrierNameField;
  private JPanel carrierPanel;
  private JdbComboBox freightTypeComboBox;
  private JLabel freightTypeLabel;
  private JdbTextField freightField;
  private JLabel freightLabel;
  private JdbTextField insuranceField;
  private JLabel insuranceLabel;
  private JLabel paymentTermLabel;
  private JLabel noteLabel;
  private StorageDataSet summaryDataSet;
  private JPanel receiveSummaryPanel;
  private JdbLabel receivedQtyValueLabel;
  private JLabel receivedQtyLabel;
  private JdbLabel receivedAmountValueLabel;
  private JLabel receivedAmountLabel;
  private JPanel receivePanel;
  private JPanel boxCodePanel;
  private JLabel boxCodeLabel;
  private JdbTextField boxCodeField;
  private JButton boxCodeApplyButton;
  private JButton boxCodeClearButton;
  private JLabel ibcSubTypeLabel;
  private JdbComboBox ibcSubTypeComboBox;
  private JLabel businessModeLabel;
  private JdbComboBox businessModeComboBox;
  private TdDataSet productDataSet;
  private TdDataSet bxiDataSet;
  private StorageDataSet lookupDataSet;
  private StorageDataSet optionDataSet;
  private StorageDataSet currencyDataSet;
  private StorageDataSet tempDataSet;
  private StorageDataSet ibcTypeDataSet;
  private StorageDataSet adjustDataSet;
  private StorageDataSet deliveryModeDataSet;
  private StorageDataSet auxDataSet;
  private StorageDataSet ibcDataSet;
  private StorageDataSet transportModeDataSet;
  private StorageDataSet settlementModeDataSet;
  private StorageDataSet urgencyDataSet;
  private StorageDataSet freightTypeDataSet;
  private StorageDataSet ibcAttr1DataSet;
  private StorageDataSet ibcAttr2DataSet;
  private StorageDataSet paymentTermDataSet;

  private String lastWarehouseCode = null;
  private String lastCheckedCode = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  /**
   * When false, box quantities below zero are not accepted.
   */
  private boolean allowNegativeBox = false;
  private String highlightLabelCodes;
  private String lastRcvWarehCode = null;
  private String lastDeptCode = null;
  /**
   * Tracks whether the box code has been edited since it was last applied or cleared.
   */
  private boolean boxCodeModified = false;
  private BigDecimal defaultTaxRate;
  /**
   * masterChanging and detailChanging are set while the frame itself writes into the master or
   * detail set.
   */
  private boolean masterChanging = false;
  private boolean detailChanging = false;
  private ConditionTree productCondition = new ConditionTree();
  private boolean productConditionReady = false;
  private String productFilter = "";
  /**
   * Set separately from priceTypeComboBox, which is bound to the data set.
   */
  private String priceType;
  /**
   * Four running totals kept in one array, matching the quantity, value, amount and tax summary
   * labels.
   */
  private BigDecimal[] sumValues = new BigDecimal[4];
  private String qtyFormat;
  private String amountFormat;
  private JPanel exchangeRatePanel;
  private JLabel rcvAuxLabel;
  private JdbTextField rcvAuxField;
  private JLabel auxLabelA;
  private JdbTextField extraFieldA;
  private JLabel extraLabelA;
  private JdbTextField extraFieldB;
  private JLabel extraLabelB;
  private JdbTextField extraFieldC;
  private JLabel extraLabelC;
  private JdbTextField extraFieldD;
  private JLabel extraLabelD;
  private JdbTextField extraFieldE;
  private JLabel extraLabelE;
  private JdbTextField extraFieldF;
  private JLabel extraLabelF;
  private JdbTextField extraFieldG;
  private JLabel extraLabelG;
  private JdbTextField extraFieldH;
  private JLabel extraLabelH;
  private JdbTextField extraFieldI;
  private JPanel extraPanel;

  // Rebuilds the unit scope of the assistant panels when the delivering warehouse has changed.
  private void syncDelivWarehScope() {
    // Stays null when the master row has no delivering warehouse, and the method then returns
    // without touching any panel.
    BigDecimal warehId = null;

    if (!this.masterDataSet.isNull("DELIV_WAREH_ID")) {
      warehId = this.masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    }

    if (warehId == null) {
      return;

    }
    // Skips the rebuild when a scope is already loaded and was built for this same warehouse, so
    // repeated calls with an unchanged warehouse do no work. compareTo is used rather than equals
    // because BigDecimal equals also compares scale, so 12 and 12.0 would count as different
    // warehouses.
    if ((this.pssInfoPanel.getUnitScope().recordCount() > 0)
        && (this.scopeWarehId.compareTo(warehId) == 0)) {
      return;

    }
    // The scope is rebuilt from the owner id held in the default consumer's environment, not from
    // the ownerId field, so it reflects that environment at call time.
    BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.client.Consumer
        .getDefaultConsumer().getEnv("OWNER_ID");

    // Order matters here: the scope is cleared, filled with the owner company and its warehouses,
    // and refreshed before a unit can be selected in it.
    this.pssInfoPanel.clearUnitScope();
    this.pssInfoPanel.addCompany(ownerId);
    this.pssInfoPanel.addWarehouses(ownerId);
    this.pssInfoPanel.refreshUnitScope();
    if (warehId != null) {
      this.pssInfoPanel.setUnitId(warehId);
      // scopeWarehId is only updated after a successful rebuild. It starts as Global.UNKNOWN_ID,
      // so the first call with a loaded warehouse always rebuilds.
      this.scopeWarehId = warehId;
    }
    // Both input panels share the assistant panel's scope and must refresh after it has been
    // refilled, or they would keep offering units from the previous warehouse.
    this.productInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
    this.productInputPanel.refreshUnitScope();
    this.productBxiInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
    this.productBxiInputPanel.refreshUnitScope();

    // Each panel's unit is set again only when there is a current master row or one is being
    // added, so an empty master set leaves the unit selections as they are.
    if ((!this.masterDataSet.isEmpty()) || (this.masterDataSet.isEditingNewRow())) {
      if (!this.masterDataSet.isNull("DELIV_WAREH_ID")) {
        this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        this.productInputPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        this.productBxiInputPanel.setUnitId(this.masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  /**
   * Sends the current product to the assistant panel, but only while the assist-info box is
   * ticked. With spreading on, the key is class, color and edition from the product set; otherwise
   * it is the single PROD_ID of the current detail row.
   */
  private void sendProductScopeEvent() {
    if (this.assistInfoCheckBox.isSelected()) {
      // A new map is built on every call, so keys from the other mode are never carried over.
      HashMap map = new HashMap();
      if (this.spreadCheckBox.isSelected()) {
        map.put("PROD_CLS_ID", this.productDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", this.productDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", this.productDataSet.getString("EDITION"));
      } else {
        map.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
      }
      this.pssInfoPanel.sendEvent(map);
    }
  }

  /**
   * productFreezeAtWrong and bxiFreezeAtWrong choose whether input stops on a wrong entry in the
   * product table or in the box table.
   */
  private boolean productFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private JMenuItem extraMenuItem;
  private boolean purchaseControl;
  private boolean bxiEnabledFlag = false;

  private boolean detailEditable = false;
  private boolean bxiUnitVisible = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private String lastKey = "";
  private boolean taxDirectlyEditable = false;
  private boolean taxIncluded = false;
  private String defaultCurrency;
  private boolean loading = false;
  private String delivWarehCode;
  private String rcvWarehCode;
  /**
   * Holds the warehouse the current unit scope was built for. UNKNOWN_ID never matches a real
   * warehouse, so the scope is built on first use.
   */
  private BigDecimal scopeWarehId = Global.UNKNOWN_ID;
  private String lastProdCode = "";
  /**
   * Read once when the frame is created; syncDelivWarehScope reads the environment again instead
   * of using this field.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  /**
   * A column taken out of the table is kept here together with its old index so it can be put back
   * at the same place. Index -1 means no column is hidden.
   */
  private TableColumn hiddenPriceColumn = null;
  private int hiddenPriceColumnIndex = -1;
  private TableColumn hiddenAmountColumn = null;
  private int hiddenAmountColumnIndex = -1;
  /**
   * -1 means no row has been selected yet.
   */
  private int lastSelectedRow = -1;
  /**
   * Each action is created once per frame. The action object itself is passed to executeAction, so
   * the handler can tell which menu command ran from that reference.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private JoinPurchaseAction joinPurchaseAction = new JoinPurchaseAction();
  private RestartPurchaseAction restartPurchaseAction = new RestartPurchaseAction();
  private QuitPurchaseAction quitPurchaseAction = new QuitPurchaseAction();
  private FinishPurchaseAction finishPurchaseAction = new FinishPurchaseAction();
  private CloseAction closeAction = new CloseAction();
  private ReuseAction reuseAction = new ReuseAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
  private AdjustAction adjustAction = new AdjustAction();
  private AdjustHistoryAction adjustHistoryAction = new AdjustHistoryAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private IbcTypeControl ibcTypeControl = new IbcTypeControl();

  /**
   * Menu action whose caption comes from the data model; it only forwards itself to executeAction.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.resumeAction);
    }
  }

  /**
   * The caption joins two data-model captions with no separator between them.
   */
  private class JoinPurchaseAction extends AbstractAction {
    JoinPurchaseAction() {
      super(DataModel.getDefault().getCaption("JOIN") + DataModel.getDefault()
          .getCaption("PURCHASE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.joinPurchaseAction);
    }
  }

  /**
   * The caption is a data-model pattern with the purchase caption filled into placeholder {0}.
   */
  private class RestartPurchaseAction extends AbstractAction {
    RestartPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
                                 new Object[] {DataModel.getDefault().getCaption("PURCHASE")}),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.restartPurchaseAction);
    }
  }

  private class QuitPurchaseAction extends AbstractAction {
    QuitPurchaseAction() {
      super(DataModel.getDefault().getCaption("BREAK_AWAY") + DataModel.getDefault()
          .getCaption("PURCHASE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.quitPurchaseAction);
    }
  }

  private class FinishPurchaseAction extends AbstractAction {
    FinishPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                                 new Object[] {DataModel.getDefault().getCaption("PURCHASE")}),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.finishPurchaseAction);
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.closeAction);
    }
  }

  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      InternalContractFrame.this.executeAction(InternalContractFrame.this.reuseAction);
    }
  }

  /**
   * The only action here that asks the user first. executeAction runs only when the dialog returns
   * 0; closing or cancelling the dialog returns a different value and nothing happens.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The arguments 0 and 3 are the Swing option and message type constants for a yes/no dialog
      // with a question icon, assuming this dialog class follows javax.swing.JOptionPane.
      if (JOptionPane
          .showConfirmDialog(InternalContractFrame.this,
                             MessageFormat
                             .format(DataModel.getDefault()
                                     .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                     new Object[] {DataModel.getDefault().getCaption("IBC")}),
                             InternalContractFrame.this.getTitle(), 0, 3) != 0) {

        return;
      }

      InternalContractFrame.this.executeAction(InternalContractFrame.this.abolishAction);
    }
  }

  /**
   * These records cache the last looked-up warehouse, department, operator, carrier, document
   * type, product and price, each null until a lookup fills it.
   */
  private Record currentUnitRecord = null;
  private Record delivWarehRecord = null;
  private Record rcvWarehRecord = null;
  private Record deptRecord = null;
  private Record operatorRecord = null;
  private Record carrierRecord = null;
  private Record ibcTypeRecord = null;
  private Record productRecord = null;
  private Record priceRecord = null;

  private JLabel ibcStatusLabel;
  private JdbComboBox receiveCombo;
  private JLabel exchangeRateLabel;
  private JdbTextField exchangeRateField;
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private ImportSrcDocAction importSrcDocAction = new ImportSrcDocAction();
  /**
   * The last chosen ids are kept so a change can be noticed by comparing against them. null means
   * nothing has been chosen yet.
   */
  private BigDecimal lastDelivWarehId = null;
  private BigDecimal lastRcvWarehId = null;
  private BigDecimal lastProdClsId = null;

  /**
   * Both prices are null until a price is worked out for the current line.
   */
  private PriceValue currentPrice = null;
  private PriceValue marketPrice = null;
}

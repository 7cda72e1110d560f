package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A master-detail frame for a goods delivery note; its state-changing actions all go through
 * runAction with their own instances.
 */
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
  private class AbolishAction extends AbstractAction {

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The prompt names the object through the "GDN" caption and is titled with the frame title;
      // abolishing runs only when the dialog returns 0, the first (affirmative) answer.
      if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this, MessageFormat
              .format( DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("GDN")), getTitle(),
              0, 3) == 0) {
        // runAction receives the frame's abolishAction field, which is this same instance, so
        // abolishing goes through the common action path after confirmation.
        runAction(abolishAction);
      }
    }
  }

  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    /**
     * Confirming runs at once with no prompt, unlike abolish, reverse fetch and stop fetch, which
     * ask first.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class DeliverAction extends AbstractAction {

    DeliverAction() {
      super(DataModel.getDefault().getCaption("DELIVER"), null);
    }

    /**
     * Delivery runs with no prompt; only its reversal goes through reverseDeliverAction.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(deliverAction);
    }
  }

  private class RedoAction extends AbstractAction {

    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    /**
     * Redo, resume and suspend run directly through runAction with no confirmation.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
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

  private class ReverseDeliverAction extends AbstractAction {

    ReverseDeliverAction() {
      // The caption is built by filling the REVERSE_ACTION pattern with the DELIVER caption, so
      // both captions must exist in the data model for the label to read correctly.
      super(MessageFormat.format(
           DataModel.getDefault().getCaption("REVERSE_ACTION"),
           DataModel.getDefault().getCaption("DELIVER")), null);
    }

    /**
     * Reverse delivery also runs with no prompt, unlike reverse fetch.
     */
    public void actionPerformed(ActionEvent e) {
      runAction(reverseDeliverAction);
    }
  }

  private class ReverseFetchAction extends AbstractAction {

    ReverseFetchAction() {
      // Built the same way as the reverse-deliver caption, but filled with the FETCH caption.
      super(MessageFormat.format(
          DataModel.getDefault().getCaption("REVERSE_ACTION"),
          DataModel.getDefault().getCaption("FETCH")), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The prompt nests two formats: the inner one builds the reverse-fetch wording, which with
      // the "GDN" caption fills this frame's own MSG_ACTION_OBJECT_PROMPT resource, not a data
      // model sentence.
      if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this, MessageFormat
          .format(resourceBundle.getString("MSG_ACTION_OBJECT_PROMPT"),
                  MessageFormat
          .format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
          DataModel.getDefault().getCaption("FETCH")),
          DataModel.getDefault().getCaption("GDN")), getTitle(),
         0, 3) == 0) {
        // Reverse fetch runs only after the user accepts the prompt; declining leaves the note
        // unchanged.
        runAction(reverseFetchAction);
      }
    }
  }

  private class StopFetchAction extends AbstractAction {

    StopFetchAction() {
      // The caption fills the STOP_ACTION pattern with the FETCH caption.
      super(MessageFormat.format(
          DataModel.getDefault().getCaption("STOP_ACTION"),
          DataModel.getDefault().getCaption("FETCH")), null);
    }

    public void actionPerformed(ActionEvent e) {
      // The message comes straight from this frame's resource bundle with no formatting, and the
      // dialog title is the title field rather than getTitle().
      if (JOptionPane.showConfirmDialog(GoodsDeliveryNoteFrame.this,
          resourceBundle.getString("MSG_GDN_STOP_FETCH"),
          title, 0, 3) ==
          0) {
        // Stopping the fetch runs only when the dialog returns 0.
        runAction(stopFetchAction);
      }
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

  private JdbComboBox instStlCombo;

  private JLabel instStlLabel;

  private JdbTextField costField;

  private JdbTextField retailPriceField;

  private JdbTextField ttlTaxField;

  private JdbTextField ttlRwdField;

  private JLabel ttlCostLabel;

  private JLabel ttlMkvLabel;

  private JLabel ttlTaxLabel;

  private JLabel ttlRwdLabel;

  private JPanel rootPanel;

  private JdbLabel footerTtlValValue;

  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlQtyValue;

  private JdbLabel detailValSumLabel;

  private JLabel detailTtlValLabel;

  private JLabel footerTtlQtyLabel;

  private JdbTextField fnlPriceField;

  private JLabel ttlValLabel;

  private JdbTextField ttlPackField;

  private JLabel ttlPackLabel;

  private JdbTextField ttlBoxField;

  private JLabel ttlBoxLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlQtyLabel;

  private JdbTextField ttlExpdBoxField;

  private JLabel ttlExpdBoxLabel;

  private JdbTextField ttlExpdQtyField;

  private JLabel ttlExpdQtyLabel;

  private JdbLabel boxSumLabel;

  private JLabel bxiTtlBoxLabel;

  private JLabel bxiTtlQtyLabel;

  private JdbLabel boxQtySumLabel;

  private JLabel boxValLabel;

  private JdbLabel boxValSumLabel;

  private JLabel bxiTtlExpdQtyLabel;

  private JdbLabel bxiTtlExpdQtyValue;

  private JLabel bxiTtlExpdBoxLabel;

  private JdbLabel bxiTtlExpdBoxValue;

  private JLabel ttlWgtLabel;

  private JdbTextField ttlWgtField;

  private JdbTextField ftchFinTimeField;

  private JLabel ftchFinTimeLabel;

  private JdbTextField ftchStTimeField;

  private JLabel ftchStTimeLabel;

  private JdbTextField ftchNameField;

  private JLabel ftchNameLabel;

  private JdbTextField ftchNumField;

  private JLabel ftchNumLabel;

  private JdbLabel detailExpdQtySumLabel;

  private JLabel detailTtlExpdQtyLabel;

  private JdbTextField endUnitNameField;

  private JLabel endUnitNameLabel;

  private JdbButton endUnitCodeButton;

  private JdbTextField endUnitCodeField;

  private JPanel endUnitPanel;

  private JLabel endUnitCodeLabel;

  private JdbTextField endWarehNameField;

  private JLabel endWarehNameLabel;

  private JdbButton endWarehNumButton;

  private JdbTextField endWarehNumField;

  private JPanel endWarehPanel;

  private JLabel endWarehNumLabel;

  private JMenuItem extOpMenuItem1;

  private JMenuItem extOpMenuItem2;

  private JMenuItem extOpMenuItem3;

  private JMenuItem extOpMenuItem4;

  private JMenuItem extOpMenuItem5;

  private JMenuItem extOpMenuItem6;

  private JMenuItem extOpMenuItem7;

  private JMenuItem extOpMenuItem8;

  private JMenuItem extOpMenuItem9;

  private JMenuItem extOpMenuItem10;

  private JMenuItem extOpMenuItem11;

  private JMenuItem extOpMenuItem12;

  private JMenuItem extOpMenuItem13;

  private JMenuItem extOpMenuItem14;

  private JCheckBox detailSpreadCheckBox;

  private JCheckBox businessOptionBox1;

  private JCheckBox businessOptionBox2;

  private JCheckBox boxAssisCheckBox;

  private JCheckBox detailAssistInfoCheckBox;

  private JdbTextArea remarkArea;

  private JdbButton rcvWarehCodeButton;

  private JdbButton rcvUnitCodeButton;

  private JdbComboBox delivMthdCombo;

  private JdbTextField rcvWarehCodeField;

  private JPanel rcvWarehPanel;

  private JdbTextField rcvUnitCodeField;

  private JPanel rcvUnitPanel;

  private JPanel basicSpacerPanel;

  private JLabel delivRsnLabel;

  private JdbComboBox delivRsnCombo;

  private JLabel cnsnTimeLabel;

  private JLabel cngnrNameLabel;

  private JLabel cngnrNumLabel;

  private JdbTextField cnsnTimeField;

  private JdbTextField cngnrNameField;

  private JdbTextField cngnrNumField;

  private JdbTextField delivTimeField;

  private JdbTextField dlvrNameField;

  private JdbTextField dlvrNumField;

  private JLabel delivTimeLabel;

  private JLabel dlvrNameLabel;

  private JLabel statusLabel;

  private JdbComboBox rckReqdCombo;

  private JdbComboBox pickReqdCombo;

  private JLabel rckReqdLabel;

  private JdbComboBox boxSchdCombo;

  private JLabel boxSchdLabel;

  private JLabel pickReqdLabel;

  private JLabel csbNumLabel;

  private JLabel cnsnReqdLabel;

  private JdbTextField csbDocNumField;

  private JdbTextField vwcDocNumField;

  private JdbComboBox cnsnReqdCombo;

  private JdbComboBox vehReqdCombo;

  private JLabel statusLabel2;

  private JLabel vehReqdLabel;

  private JPanel deliverFillerPanel;

  private JdbTextField delivAddrField;

  private JPanel delivAddrPanel;

  private JdbButton delivAddrButton;

  private JdbTextField consigneeField;

  private JdbTextField rcvFsclUnitNameField;

  private JdbTextField rcvFsclUnitCodeField;

  private JdbTextField boxCodeField;

  private JdbTextField rcvUnitNameField;

  private JLabel delivPvnLabel;

  private JdbTextField delivPvnField;

  private JLabel delivCtyLabel;

  private JdbTextField contactField;

  private JLabel infoLabel;

  private JdbTextField delivDistField;

  private JLabel rcvrNameLabel;

  private JdbTextField rcvrNameField;

  private JLabel rcvrTelNumLabel;

  private JdbTextField rcvrTelNumField;

  private JLabel delivAddrLabel;

  private JLabel delivPstdLabel;

  private JLabel delivMthdLabel;

  private JLabel rcvFsclUnitNameLabel;

  private JLabel rcvFsclUnitCodeLabel;

  private JLabel rcvWarehNameLabel;

  private JLabel countLabel;

  private JLabel rcvUnitNameLabel;

  private JLabel rcvUnitCodeLabel;

  private JPanel deliverTabPanel;

  private JdbTextField cntrNumField;

  private JLabel cntrNumLabel;

  private JdbTextField ldgStbNumField;

  private JLabel ldgStbNumLabel;

  private JdbTextField fsclDelivModeField;

  private JLabel fsclDelivModeLabel;

  private JdbComboBox fsclDateAptdCombo;

  private JLabel fsclDateAptdLabel;

  private JdbTextField fsclUnitNameField;

  private JdbTextField fsclUnitCodeField;

  private JLabel fsclUnitNameLabel;

  private JLabel contactLabel;

  private JdbTextField srcDocNumField;

  private JdbButton deliveryRefButton;

  private JPanel docRefPanel;

  private JLabel warehouseLinkLabel;

  private JdbComboBox boxReqdCombo;

  private JLabel boxReqdLabel;

  private JdbComboBox bxiEnabledCombo;

  private JLabel bxiEnabledLabel;

  private JdbTextField productBxiField;

  private JLabel productBxiLabel;

  private JdbTextField productNameField;

  private JLabel productNameLabel;

  private JdbButton deliveryModeButton;

  private JdbTextField warehNumField;

  private JPanel warehPanel;

  private JLabel warehLabel;

  private JdbComboBox delivModeCombo;

  private JLabel delivModeNameLabel;

  private JLabel boxSchedLabel;

  private JLabel suspendedLabel;

  private JdbLabel footerLeftPanelLabel;

  private JPanel footerLeftPanel;

  private JdbLabel footerRightLabel;

  private JdbLabel statusValueLabel;

  private JLabel statusTextLabel;

  private JPanel statusPanel;

  private JdbComboBox srcDocTypeComboBox;

  private JdbDatePicker fiscalDatePicker;

  private JLabel fiscalDateLabel;

  private JLabel validityLabel;

  private JdbTable boxTable;

  private TableScrollPane boxScrollPane;

  private JLabel boxRowCountLabel;

  private JLabel lineRowCountLabel;

  private JPanel boxButtonPanel;

  private JPanel bxiButtonPanel;

  private JPanel uidPanel;

  private JButton boxNewButton;

  private JButton boxDeleteButton;

  private JButton boxClearButton;

  private JToolBar boxToolBar;

  private JLabel bxiRowCountLabel;

  private JLabel bxiLabel;

  private JPanel boxToolPanel;

  private JPanel bxiToolPanel;

  private JPanel detailPanel;

  private JdbTable bxiTable;

  private TableScrollPane bxiScrollPane;

  private JButton bxiNewButton;

  private JButton bxiDeleteButton;

  private JButton bxiClearButton;

  private JButton bxiBatchButton;

  private JToolBar bxiToolBar;

  private JPanel detailToolPanel;

  private JPanel uidBodyPanel;

  private JPanel boxPanel;

  private JPanel bxiPanel;

  private JPanel uidCenterPanel;

  private JdbLabel uidStatusLabel;

  private JLabel uidTitleLabel;

  private JdbTextField uidCodeField;

  private JdbTextField uidNumField;

  private JLabel uidNumLabel;

  private JLabel uidCodeLabel;

  private JMenuItem uidMenuItem1;

  private JMenuItem uidMenuItem2;

  private JLabel uidDetailLabel;

  private JdbTextField uidDetailField;

  private JLabel uidRemarkLabel;

  private JPanel uidTopPanel;

  private JLabel uidSerialLabel;

  private JdbTextField uidSerialField;

  private JdbTextField uidQtyField;

  private JdbButton uidButton;

  private JLabel uidQtyLabel;

  private JdbTextField uidRemarkField;

  private JLabel uidRowCountLabel;

  private JLabel detailCountLabel;

  private JPanel detailButtonPanel;

  private JPanel detailBodyPanel;

  private JdbTable detailTable;

  private TableScrollPane detailScrollPane;

  private JButton detailImportButton;

  private JButton detailSpreadButton;

  private JToolBar detailToolBar;

  private JPanel detailPanel2;

  private JButton detailMoreButton;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private BoxInputPanel boxInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JPanel bxiSpacerPanel;

  private JPanel detailSpacerPanel;

  private JPanel uidSpacerPanel;

  private StorageDataSet boxDataSet;

  private StorageDataSet bxiDetailDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet codeDataSet;

  private StorageDataSet headerDataSet;

  private StorageDataSet lineDataSet;

  private StorageDataSet delivModeDataSet;

  private StorageDataSet partDataSet;

  private StorageDataSet extraDataSet;

  private StorageDataSet deliveryModeDataSet;

  private StorageDataSet boxDataSet2;

  private StorageDataSet boxPriceDataSet;

  private StorageDataSet uidDataSet;

  private RecordSet deliveryModeLookup;

  private JLabel locationLabel;

  private JPanel locationPanel;

  private JdbTextField locField;

  private JdbButton locationButton;

  private JPanel locBodyPanel;

  private JPanel locPanel;

  private JPanel locSpacerPanel;

  private JPanel locToolPanel;

  private JLabel locCodeLabel;

  private JdbTextField locCodeField;

  private JLabel locNameLabel;

  private JPanel locDetailPanel;

  private JdbTextField lgcWarehNumField;

  private JdbButton remarksButton;

  private JLabel remarkLabel;

  private JdbTextField remarkField;

  private JButton remarkSaveButton;

  private JButton remarkClearButton;

  private JPanel remarkPanel;

  private PropertyListPanel propertyListPanel;

  private JPanel propertyPanel;

  private StorageDataSet priceDataSet;

  private StorageDataSet splitDataSet;

  private TdDataSet bxiDataSet;

  private TdDataSet detailDataSet;

  private StorageDataSet attrDataSet;

  private Record selectedUnitRecord = null;

  private Record sourceRecord = null;

  private Record locRecord = null;

  private Record rcvUnitRecord = null;

  private Record rcvWarehRecord = null;

  private Record endUnitRecord = null;

  private Record endWarehRecord = null;

  private Record productRecord = null;

  private Record currentBxiRecord = null;

  private Record fetchedRecord = null;

  private Record editionRecord = null;

  private Record blkSpecRecord = null;

  private String syncingColumnName = null;

  private String recalcColumn = null;

  private boolean deleteSuppressed = false;

  private RecordSet boxDetailRecordSet = null;

  private Record boxRecord = null;

  private RecordSet lineRecordSet = null;

  private RecordSet appCostLines = null;

  private Record sourceDocRecord = null;

  private boolean splEnabled = false;

  private PriceValue priceValue = new PriceValue();

  private PriceValue marketPrice = null;

  private BigDecimal defaultTaxRate = null;

  private GdnControl gdnControl = new GdnControl();

  private String dataCollectorDevice = null;

  private String dataCollectorFormatDtl = null;

  private String bxiImportKey = null;

  private String boxImportKey = null;

  private String boxCodeMatchingRule = null;

  private Pattern boxCodePattern = null;

  private boolean allowNegativeBox = false;

  private String pricingMode;

  private boolean cnsnReqd = false;

  private boolean vehReqd = false;

  private String productInputStockLimit;

  private String bxiStockLimit;

  private boolean productFreezeAtWrong;

  private boolean bxiFreezeAtWrong;

  private boolean boxFreezeAtWrong;

  private boolean bxiUnitVisible = false;

  private boolean bxiUnitBindingFree = false;

  private boolean bxiUnitBindingVariable = false;

  private boolean freeProductBxiEnabled = true;

  private boolean bulkBxiEnabled = true;

  private boolean detailStatusEnabled = true;

  private String pendingMessage = "";

  private String cachedKey = null;

  private boolean taxEditable = false;

  private boolean docTaxRateEditableByUnitPrice = false;

  private String docClassId;

  private String cpdMode = "";

  private int defaultDaysInDocFilter = -1;

  private boolean addressManualEditingDisabled = false;

  private PatternedCodeTable boxCodeTable = null;

  private String cntrNumCache = "";

  private PatternedCodeTable docGlobalEditionTable = null;

  private String delivRsnPattern = "";

  private String scopeMode = "";

  private boolean limitedAddRights = false;

  private HashMap<String, ArrayList<String>> privilegesByKey = new HashMap<String, ArrayList<String>>();

  private RecordSet attrRecordSet = new RecordSet();

  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

  /**
   * The owner id is read from the default consumer's environment once, when the frame is
   * constructed, so later changes to that environment are not seen by this frame.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");

  /**
   * The bundle name comes from this class's package plus ".Res", so it is a static, per-class
   * lookup shared by all frames and loaded when the class loads.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
          GoodsDeliveryNoteFrame.class.getPackage().getName() + ".Res");

  /**
   * Each action field below is the same object its actionPerformed hands to runAction, so the
   * frame dispatches on the action instance itself.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private AbolishAction abolishAction = new AbolishAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private StartFetchAction startFetchAction = new StartFetchAction();

  private StopFetchAction stopFetchAction = new StopFetchAction();

  private FetchAction fetchAction = new FetchAction();

  private ReverseFetchAction reverseFetchAction = new ReverseFetchAction();

  private DeliverAction deliverAction = new DeliverAction();

  private ReverseDeliverAction reverseDeliverAction = new ReverseDeliverAction();

  private CheckingReportListAction checkingReportListAction = new CheckingReportListAction();

  private PickListAction pickListAction = new PickListAction();

  private BoxListAction boxListAction = new BoxListAction();

  private DeliverScanAction deliverScanAction = new DeliverScanAction();

  private DeliverCkrAction deliverCkrAction = new DeliverCkrAction();

  private BoxNewAction boxNewAction = new BoxNewAction();

  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

  private BoxClearAction boxClearAction = new BoxClearAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

  private BxiImportFromDcAction bxiImportAction = new BxiImportFromDcAction();

  private BoxImportFromDcAction boxImportAction = new BoxImportFromDcAction();

  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();

  private UIDClearAction uidClearAction = new UIDClearAction();

  /**
   * This starts as Global.UNKNOWN_ID, not null, so code comparing it with a unit id always has a
   * non-null value to compare.
   */
  private BigDecimal lastUnitId = Global.UNKNOWN_ID;

  /**
   * Copies the control flags into the master record; the flag field is set while writing.
   */
  private void syncControlFlags() {
    // The flag stays raised for every write below, so any code in this frame that checks
    // deleteSuppressed can tell these programmatic writes apart from user edits.
    deleteSuppressed = true;
    // The finally block lowers the flag even if a setString call throws; otherwise the frame would
    // keep treating later edits as programmatic.
    try {
      // Each control flag is stored as its BoolStr string form, not as a Java boolean, so the
      // master columns hold the same representation the rest of the data model reads.
      masterDataSet.setString("PICK_REQD", BoolStr.getString(gdnControl.pickRequired));
      masterDataSet.setString("RCK_REQD", BoolStr.getString(gdnControl.rckRequired));
      masterDataSet.setString("BOX_REQD", BoolStr.getString(gdnControl.boxRequired));
      masterDataSet.setString("BOX_SCHD", BoolStr.getString(gdnControl.boxScheduled));
      masterDataSet.setString("INST_STL", BoolStr.getString(gdnControl.installStl));
      // TTL_RWD is set to an assigned null rather than left untouched, so any earlier total is
      // dropped whenever the control flags are copied.
      masterDataSet.setAssignedNull("TTL_RWD");
    }
    finally {
      deleteSuppressed = false;
    }
  }

}

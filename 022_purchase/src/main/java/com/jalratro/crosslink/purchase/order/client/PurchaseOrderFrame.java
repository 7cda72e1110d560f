package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class PurchaseOrderFrame extends MasterDetailFrame {

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // Option type 0 and message type 3 are JOptionPane YES_NO_OPTION and QUESTION_MESSAGE. Any
      // answer other than 0 (YES) cancels, and closing the dialog counts as a cancel.
      if (JOptionPane.showConfirmDialog(PurchaseOrderFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                               DataModel.getDefault().getCaption("PUO")),
          PurchaseOrderFrame.this.getTitle(), 0, 3) != 0) {
        return;
      }
      // Only reached after the user confirms. The other state actions run executeAction without
      // asking.
      executeAction(abolishAction);
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      // Resources are loaded only at run time, so the action can still be built in a GUI designer
      // where the class loader may not find the icon.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      // Removes every row from lineDataSet without asking for confirmation.
      lineDataSet.deleteAllRows();
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // Same design-time guard as the clear action, for the add icon.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      // insertRow(false) inserts a new row into lineDataSet.
      try {
        lineDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        // hand the error to the registered exception listeners, if any
        if (DataSetException.getExceptionListeners() != null) {
          // When exception listeners are registered, they get the error with the table as the
          // source component, and nothing is rethrown. Without listeners, the DataSetException
          // propagates out of actionPerformed.
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(lineDataSet, bxiJdbTable, ex));
          return;
        }
        throw ex;
      }
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(checkAction);
    }
  }

  private class CompleteReceiveAction extends AbstractAction {
    CompleteReceiveAction() {
      // The caption is the FINISH_ACTION pattern filled with the RECEIVE caption. The restart
      // action builds its caption the same way from RESTART_ACTION.
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                                 DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(completeReceiveAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(redoAction);
    }
  }

  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
                                 DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(restartReceiveAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(resumeAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(suspendAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      executeAction(uncheckAction);
    }
  }

  private JPanel headerPanel;
  private JdbTextField puoNumField;
  private JLabel puoNumLabel;
  private JdbTextField puoDateField;
  private JLabel puoDateLabel;
  private JdbTextField vendorNumField;
  private JLabel vendorNumLabel;
  private JdbTextField vendorNameField;
  private JLabel vendorNameLabel;
  private JdbComboBox delivModeComboBox;
  private JLabel delivModeLabel;
  private JPanel vendorPanel;
  private JdbTextField rcvWarehNumField;
  private JLabel rcvWarehNumLabel;
  private JdbTextField rcvWarehNameField;
  private JLabel rcvWarehNameLabel;
  private JdbTextField delivDateField;
  private JLabel delivDateLabel;
  private JdbTextField currencyField;
  private JLabel currencyLabel;
  private JdbTextField taxRateField;
  private JLabel taxRateLabel;
  private JdbTextField remarksField;
  private JLabel remarksLabel;
  private JdbLabel progressValue;
  private JLabel progressLabel;
  private JdbLabel approverValue;
  private JLabel approverLabel;
  private JdbLabel checkerValue;
  private JLabel checkerLabel;
  private JdbButton vendorButton;
  private JdbTextField vendorField;
  private JPanel warehousePanel;
  private JdbLabel modifierValue;
  private JLabel modifierLabel;
  private JdbTextField contactField;
  private JLabel contactLabel;
  private JdbTextField telephoneField;
  private JLabel telephoneLabel;
  private JdbTextField faxField;
  private JLabel faxLabel;
  private JdbTextField addressField;
  private JLabel addressLabel;
  private JdbTextField postCodeField;
  private JLabel postCodeLabel;
  private JdbTextField paymentTermField;
  private JLabel paymentTermLabel;
  private JdbTextField delivMethodField;
  private JLabel delivMethodLabel;
  private JdbTextField settleModeField;
  private JLabel settleModeLabel;
  private JdbTextField discountField;
  private JLabel discountTitleLabel;
  private JdbTextField totalQtyField;
  private JLabel totalQtyLabel;
  private JdbTextField totalValueField;
  private JdbTextField orderNoField;
  private JLabel orderNoLabel;
  private JLabel docTypeLabel;
  private JdbTextField docTypeField;
  private JdbTextField docNoField;
  private JdbTextField docDateField;
  private JdbTextField ttlBoxField;
  private JLabel docStatusLabel;
  private JdbTextField creatorField;
  private JLabel creatorLabel;
  private JLabel createTimeLabel;
  private JLabel ttlTaxLabel;
  private JPanel basicInfoSpacer;
  private JLabel sumLabel;
  private JPanel basicInfoPanel;
  private JPanel detailSummarySpacer;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprCodeLabel;
  private JPanel bottomPanel;
  private JPanel actionPanel;
  private JdbLabel productNameLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem checkMenuItem2;
  private JMenuItem extOpMenuItem4;
  private JMenuItem confirmMenuItem2;
  private JMenuItem extOpMenuItem2;
  private JMenuItem extOpMenuItem1;
  private JMenuItem checkMenuItem;
  private JMenuItem completeReceiveMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem importPucMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel lineInputPanel;
  private JdbTextArea noteTextArea;
  private JScrollPane noteScrollPane;
  private JPanel checkPanel;
  private JCheckBox detailCheckBox;
  private JCheckBox colorCheckBox;
  private JCheckBox checkBox;
  private JPanel bxiInputPanel;
  private JCheckBox detailAssisInfoCheckBox;
  private JLabel caLabel;
  private JLabel caTitleLabel;
  private JPanel lineCountPanel;
  private JPanel bxiFillerPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiJdbTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiFourthButton;
  private JButton bxiThirdButton;
  private JButton batchButton;
  private JButton bxiSecondButton;
  private JToolBar bxiToolBar;
  private JPanel alternatePanel;
  private JLabel productNoLabel;
  private JdbLabel lineInfoValue;
  private JLabel oprLabel;
  private JdbLabel quantityValue;
  private JLabel infoLabel;
  private JdbLabel boxSumLabel;
  private JLabel chkrLabel;
  private JdbLabel amountValue;
  private JLabel specLabel;
  private JdbTextField specField;
  private JLabel colorLabel;
  private JdbButton colorButton;
  private JdbTextField colorField;
  private JPanel colorPanel;
  private JLabel discountLabel;
  private JdbTextField discountRateField;
  private JLabel delivWarehLabel;
  private JdbButton delivWarehButton;
  private JdbTextField delivWarehField;
  private JPanel delivWarehPanel;
  private JLabel pucNumLabel;
  private JLabel docDateLabel;
  private JdbTextField pucNumField;
  private JLabel noteTitle;
  private JdbTextField noteField;
  private JLabel returnLabel;
  private JPanel footerFillerPanel;
  private JdbLabel footerTtlValValue;
  private JLabel footerLabel;
  private JdbLabel footerTtlQtyValue;
  private JLabel footerTitleLabel;
  private StorageDataSet bxiDataSet;
  private StorageDataSet lineDataSetStore;
  private StorageDataSet classDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet unitDataSet;
  private StorageDataSet delivMthdCodeSet;
  private StorageDataSet editionCodeSet;
  private StorageDataSet bxiDataSet2;
  private TdDataSet detailTdDataSet;
  private TdDataSet lineDataSet;
  private StorageDataSet docDataSet;
  private StorageDataSet logDataSet;
  private CaInfoPanel caInfoPanel;
  private JCheckBox caAssisInfoCheckBox;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel statusLabel;
  private JdbLabel statusValue;
  private String caType = null;
  private RecordSet detailRecordSet;
  private RecordSet bxiRecordSet;
  private boolean bindOwnerWhenFree = false;
  private BigDecimal defaultTaxRate;
  private boolean taxIncluded = false;
  private String delivUnitMode;
  private String rcvUnitMode;
  private boolean canCheck;
  private boolean canUncheck;
  private boolean bxiUnitVisible = false;
  private boolean loadingDetail = false;
  private boolean updatingBxi = false;
  private boolean qtyEditable = true;
  private boolean priceEditable = true;
  private String lastProductCode = "";
  private String selectedEdition = null;
  private boolean detailChanged = false;
  private boolean bxiChanged = false;
  private String pscType;
  private String bxiMode;
  private String bxiStockLimit;
  private boolean ownerBound = false;
  /**
   * Read once when the frame is built. The value is cast to BigDecimal without a null check, and
   * syncUnitScope adds it to the scope unconditionally.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private PscTypeControl pscTypeControl = new PscTypeControl();
  private Record vendorRecord = null;
  private Record warehouseRecord = null;
  private Record currencyRecord = null;
  private Record delivMethodRecord = null;
  private Record settleModeRecord = null;
  private Record paymentTermRecord = null;
  private Record productRecord = null;
  private String defaultEdition = null;
  private String filterText = "";
  private boolean filterChanged = false;
  private String sortKey = null;
  private int lastRow = -1;
  /**
   * The action instances are created once per frame. Each inner action hands its own instance to
   * executeAction, so the framework sees the same object that menu items and buttons are bound to.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
  PucDocGenerateAction pucDocGenerateAction = new PucDocGenerateAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private ConditionTree conditionTree = null;
  private JPanel infoNorthPanel;
  private JPanel moneyInfoPanel;
  private JPanel qtyAmountPanel;
  private JPanel detailTotalPanel;
  private JPanel optionPanel;
  private JLabel pscTypeLabel;
  private JdbComboBox pscTypeComboBox;
  private JLabel contractNoLabel;
  private JdbTextField contractNoField;
  private JLabel refNoLabel;
  private JdbTextField refNoField;
  private BigDecimal lastProdClsId = null;
  private BigDecimal lastColorId = null;
  private String lastEdition = null;
  private String lastSizeCode = null;
  private BigDecimal lastQty = null;
  private PriceValue retailPrice = null;
  private PriceValue referencePrice = null;

  /**
   * Does nothing unless the assistant info checkbox is on. With detailCheckBox on, the event
   * identifies the line by class, color and edition from detailTdDataSet. Otherwise it sends only
   * the PROD_ID of the current row in detailDataSet.
   */
  private void sendProductEvent() {
    if (this.detailAssisInfoCheckBox.isSelected()) {
      HashMap eventData = new HashMap();
      if (this.detailCheckBox.isSelected()) {
        eventData.put("PROD_CLS_ID",
                      this.detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        eventData.put("COLOR_ID", this.detailTdDataSet.getBigDecimal("COLOR_ID"));
        eventData.put("EDITION", this.detailTdDataSet.getString("EDITION"));
      }
      else {
        eventData.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(eventData);
    }
  }



  /**
   * Does nothing unless the CA info checkbox is on. CA_ID is always sent as null. CA_UNIT_ID is
   * the vendor fiscal unit, or null when the master has none, so the panel receives the owner,
   * that unit and caType.
   */
  private void sendCaInfoEvent() {
    if (this.caAssisInfoCheckBox.isSelected()) {

      // isNull is checked first so that a missing fiscal unit is sent as an explicit null.
      BigDecimal fsclUnitId = this.masterDataSet.isNull("VDR_FSCL_UNIT_ID") ?
          null : this.masterDataSet.getBigDecimal("VDR_FSCL_UNIT_ID");
      HashMap eventData = new HashMap();
      eventData.put("UNIT_ID", this.ownerId);
      eventData.put("CA_ID", null);
      eventData.put("CA_UNIT_ID", fsclUnitId);
      eventData.put("CA_TYPE", this.caType);
      caInfoPanel.sendEvent(eventData);
    }
  }

  /**
   * Vendor whose company and warehouses are in the panel unit scope. It starts as UNKNOWN_ID,
   * meaning no vendor has been added yet.
   */
  private BigDecimal currentVendorId = Global.UNKNOWN_ID;
  /**
   * Keeps the scope shared by the info and product input panels in step with the order's vendor.
   * The scope always holds the owner's company and warehouses, plus those of the current vendor
   * when one is set. currentVendorId records which vendor was last added, so the same vendor can
   * be removed again when it changes.
   */
  private void syncUnitScope() {
    //if we do not modify unit scope, do nothing.
    BigDecimal realVendorId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("VENDER_ID")) {
      realVendorId = masterDataSet.getBigDecimal("VENDER_ID");
    }

    // A filled scope built for this same vendor needs no rebuild. An unset vendor compares as
    // Global.UNKNOWN_ID on both sides, so an order with no vendor also returns here once the scope
    // holds the owner entries.
    if ( (pssInfoPanel.getUnitScope().recordCount() > 0) &&
        (currentVendorId.compareTo(realVendorId) == 0)) {
      return;
    }

    // An empty scope means nothing has been added yet, so the owner's company and warehouses go in
    // first. They are added only on this path and are never removed by this method.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      //initial
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    }
    else {
      // Otherwise only the previously added vendor is taken out, and the owner entries stay. When
      // currentVendorId is still UNKNOWN_ID, the remove calls are made with that id.
      pssInfoPanel.removeWarehouses(currentVendorId);
      pssInfoPanel.removeCompany(currentVendorId);
    }
    // No vendor on the order (a null VENDER_ID) leaves only the owner entries in the scope.
    if (realVendorId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(realVendorId);
      pssInfoPanel.addWarehouses(realVendorId);
    }
    // The info panel's scope is refreshed first, and that same scope object is then given to both
    // product input panels. Each of them refreshes its own view after receiving it.
    pssInfoPanel.refreshUnitScope();
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
    productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productBxiInputPanel.refreshUnitScope();
    // The receiving warehouse is read only when the master has a current row: either it is not
    // empty, or it is editing a new row. The field must also be non-null. Otherwise the unit id
    // set by an earlier call stays on all three panels.
    if (! (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("RCV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
    }

    // Updated last, after the scope holds realVendorId, so the next call removes exactly what was
    // added here.
    currentVendorId = realVendorId;
  }

}

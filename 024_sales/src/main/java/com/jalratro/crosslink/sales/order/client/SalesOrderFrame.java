package com.jalratro.crosslink.sales.order.client;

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
import com.jalratro.workbench.util.PatternedCodeTable;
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

public class SalesOrderFrame extends MasterDetailFrame {
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runActionOnRows(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Only an explicit confirmation (return value 0) proceeds. Cancelling, closing the dialog or
      // any other answer leaves the rows untouched.
      if (JOptionPane.showConfirmDialog(SalesOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("SLO")),
          getTitle(), 0, 3) != 0) {
        return;
      }
      runActionOnRows(abolishAction);
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      // The icon resource is loaded only at run time, so a GUI builder can create the action
      // without the resource being on its class path.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Removes every line from the bulk-item detail at once, with no confirmation prompt.
      bxiDetailTdDataSet.deleteAllRows();
    }
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon is loaded only at run time, for the same reason as in BxiClearAction.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // A new line is inserted in the bulk-item detail. Passing false leaves the current row
        // where it is rather than appending the new line at the end.
        bxiDetailTdDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        // When exception listeners are registered, the failure is handed to them together with the
        // table as the source component, and the action ends quietly. When none are registered,
        // the exception is rethrown to the caller.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(bxiDetailTdDataSet, bulkTable, ex));
          return;
        }
        throw ex;
      }
    }
  }

  private JPanel headerPanel;
  private JdbTextField docNumberField;
  private JLabel docNumberLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel2;
  private JPanel delivAddrPanel;
  private JdbButton delivAddrFindButton;
  private JdbTextField delivAddrField;
  private JLabel delivAddrLabel;
  private JdbTextField currencyField;
  private JLabel currencyLabel;
  private JdbComboBox delivMthdCombo;
  private JLabel statusLabel2;
  private JdbTextField delivPvnField;
  private JLabel delivPvnLabel;
  private JLabel delivCtyLabel;
  private JdbTextField delivCtyField;
  private JLabel delivDistLabel;
  private JdbTextField delivDistField;
  private JLabel contactLabel;
  private JdbTextField contactField;
  private JLabel phoneLabel;
  private JdbTextField phoneField;
  private JPanel buttonPanel;
  private JdbTextField execPsoNumField;
  private JLabel execPsoNumLabel;
  private JdbTextField discountField;
  private JLabel discountLabel;
  private JdbTextField amountField;
  private JLabel amountLabel;
  private JdbTextField quantityField;
  private JLabel quantityLabel;
  private JdbTextField bxiEnabledDescField;
  private JLabel bxiEnabledLabel;
  private JdbTextField psoNumField;
  private JLabel psoNumLabel;
  private JdbLabel mkvSumLabel;
  private JLabel rcvValueLabel;
  private JdbLabel delivMkvLabel;
  private JLabel delivValueLabel;
  private JdbLabel mkvLabel;
  private JLabel netAmountCaption;
  private JdbButton addLineButton;
  private JdbTextField slcNumField;
  private JPanel footerPanel;
  private JdbLabel footerLabel;
  private JLabel footerCaption;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField incotermField;
  private JLabel incotermLabel;
  private JdbTextField carrierField;
  private JLabel carrierLabel;
  private JdbTextField totalRcvMkvField;
  private JLabel trackingNoLabel;
  private JdbTextField expiryDateField;
  private JLabel expiryDateLabel;
  private JdbTextField sourceDocField;
  private JLabel sourceDocLabel;
  private JdbTextField salesmanField;
  private JLabel salesmanLabel;
  private JdbTextField departmentField;
  private JLabel departmentLabel;
  private JdbTextField ownerField;
  private JLabel ownerLabel;
  private JdbTextField approverField;
  private JdbTextField reviewerField;
  private JLabel reviewerLabel;
  private JLabel approverLabel;
  private JdbTextField bankAccountField;
  private JdbTextField bankNameField;
  private JdbTextField ttlValField;
  private JdbTextField settlementField;
  private JLabel settlementLabel;
  private JdbTextField invoiceNoField;
  private JLabel invoiceNoLabel;
  private JLabel createTimeLabel;
  private JLabel modifyTimeLabel;
  private JPanel basicInfoSpacer;
  private JLabel lineCaption;
  private JPanel basicInfoPanel;
  private JPanel buttonPanel2;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprCodeLabel;
  private JPanel bottomPanel;
  private JPanel footerStatusPanel;
  private JPanel footerSpacer;
  private JdbLabel grandTotalLabel;
  private JLabel footerTtlValLabel;
  private JdbLabel currencyValueLabel;
  private JLabel currencyCaption;
  private JLabel exchangeRateCaption;
  private JdbTextField exchangeRateField;
  private JLabel endPsoNumLabel;
  private JdbTextField endPsoNumField;
  private JdbLabel progressDescLabel;
  private JLabel cancelledLabel;
  private JLabel spacerLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem menuItem;
  private JMenuItem abolishMenuItem2;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem clearMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel inputPanelHolder;
  private JPanel bxiInputHolder;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;
  private JPanel notePanel;
  private JCheckBox detailCheckBox;
  private JCheckBox spreadCheckBox;
  private JCheckBox allowNegativeBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JLabel lineCountValueLabel;
  private JLabel caCaption;
  private JPanel bxiCountPanel;
  private JPanel bxiTotalsPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bulkTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiToolButton4;
  private JButton bxiToolButton3;
  private JButton bxiToolButton1;
  private JButton bxiToolButton2;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel chkrLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JdbLabel masterTtlDelivBoxLabel;
  private JLabel bxiTtlDelivBoxLabel;
  private JdbLabel boxSumLabel;
  private JLabel bxiTtlBoxCaption;
  private JdbLabel packageLabel;
  private JLabel pageCountCaption;
  private JdbTextField pageCountField;
  private JLabel pageCountLabel;
  private JdbButton browseButton;
  private JdbTextField codeField;
  private JPanel rcvWarehNumPanel;
  private JLabel codeLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehField;
  private JPanel delivWarehNumPanel;
  private JLabel delivWarehLabel;
  private JLabel hyperlinkLabel;
  private JdbTextField docDateField2;
  private JLabel docDateLabel;
  private JdbTextField colorField;
  private JLabel colorLabel;
  private JLabel bxiTtlQtyCaption;
  private JdbLabel boxQtySumLabel;
  private JLabel statusLabel;
  private JdbLabel boxValSumLabel;
  private JPanel controlInfoPanel;
  private JPanel colorPanel;
  private JPanel editionPanel;
  private JPanel infoPanel;
  private JLabel prodLabel;
  private JdbComboBox psoKindComboBox;
  private JPanel prodSidePanel;
  private StorageDataSet pscTypeDataSet;
  private StorageDataSet bulkDetailDataSet;
  private StorageDataSet priceDataSet;
  private StorageDataSet spreadDataSet;
  private StorageDataSet docDataSet;
  private StorageDataSet classDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet batchDataSet;
  private StorageDataSet priceDataSet2;
  private StorageDataSet bomDataSet;
  private TdDataSet detailSpreadedTdDataSet;
  private TdDataSet bxiDetailTdDataSet;
  private CaInfoPanel caInfoPanel;
  private JCheckBox caCheckBox;
  private String caType = null;
  private RecordSet contractDetailRecords;
  private RecordSet contractBxiRecords;
  private boolean allowMissingPrice = false;
  private BigDecimal defaultTaxRate;
  private boolean allowNegative = false;
  private String delivUnitType;
  private String orderType;
  private boolean editableFlag;
  private boolean bxiFreezeAtWrong;
  private boolean bindOwnerOnSat = false;
  private boolean bindOwnerFree = false;
  private boolean bxiUnitVisible = false;
  private boolean autoSaveFlag = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private String assortedStockUnitUnbinding = null;
  private boolean printedFlag = false;
  private boolean linkedFlag = false;
  private String extenderName;
  private String productInputStockLimit;
  private String bxiStockLimit;
  private boolean batchFlag = false;
  /**
   * A value of -1 means no date range has been set.
   */
  private int dateRangeDays = -1;
  private boolean addressManualEditingDisabled = false;
  private PatternedCodeTable addressTypeCodeTable = null;
  private String codePattern = "";
  private boolean codeEditable = false;
  private String codeValue = "";
  private PscTypeControl pscTypeControl = new PscTypeControl();
  private Record delivWarehRecord = null;
  private Record rcvWarehRecord = null;
  private Record productRecord = null;
  private Record priceRecord = null;
  private Record editionRecord = null;
  private Record selectedSpecRecord = null;
  private Record bxiRecord = null;
  private Record paymentRecord = null;
  private String confirmedBy = null;
  private String defaultPsoKind = null;
  private ConditionTree docConditionTree = null;
  /**
   * Read once, when the frame is built, from the consumer environment. Both the stock scope and
   * the credit info events use this value as the owner's unit.
   */
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private SlcDocGenerateAction slcDocGenerateAction = new SlcDocGenerateAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  /**
   * Starts as Global.UNKNOWN_ID, so the first call to updateUnitScope with no vendee set still
   * seeds the owner's scope, because the scope is empty at that point.
   */
  private BigDecimal currentVendeeId = Global.UNKNOWN_ID;

  /**
   * Passes the current product (or its class, color and edition when the
   * spreaded detail is shown) to the stock info panel.
   */
  private void sendPssInfoEvent() {
    // Nothing is sent while the assistant info check box is cleared.
    if(detailAssisInfoCheckBox.isSelected()){
      HashMap propertyTable = new HashMap();
      // When the spreaded detail is shown, the lookup key is the class, color and edition taken
      // from the spreaded dataset. Otherwise it is the product ID from the plain detail dataset,
      // so the two views send different keys to the panel.
      if(detailCheckBox.isSelected()){
        propertyTable.put("PROD_CLS_ID",detailSpreadedTdDataSet.getBigDecimal("PROD_CLS_ID"));
        propertyTable.put("COLOR_ID",detailSpreadedTdDataSet.getBigDecimal("COLOR_ID"));
        propertyTable.put("EDITION",detailSpreadedTdDataSet.getString("EDITION"));
      }
      else{
        propertyTable.put("PROD_ID",detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(propertyTable);
    }
  }

  /**
   * Sends the vendee's fiscal unit to the credit info panel, and does so only while its check box
   * is selected. A null VDE_FSCL_UNIT_ID is passed on as null, and CA_ID is always sent as null.
   */
  private void sendCaInfoEvent() {
    if(caCheckBox.isSelected()){
      BigDecimal caUnitId = masterDataSet.isNull("VDE_FSCL_UNIT_ID")?null:
          masterDataSet.getBigDecimal("VDE_FSCL_UNIT_ID");
      HashMap propertyTable=new HashMap();
      propertyTable.put("UNIT_ID",ownerId);
      propertyTable.put("CA_ID",null);
      propertyTable.put("CA_UNIT_ID",caUnitId);
      propertyTable.put("CA_TYPE",caType);
      caInfoPanel.sendEvent(propertyTable);
    }
  }

  private BigDecimal currentUnitId = null;
  private BigDecimal currentCompanyId = null;
  private String priceKey = null;
  private String priceType = null;
  private BigDecimal priceRate = null;
  private PriceValue priceValue = null;
  private PriceValue tagPriceValue = null;

  /**
   * Rebuilds the unit scope of the stock info panel and both product input panels from the owner
   * and the master row's vendee. Global.UNKNOWN_ID stands for "no vendee" both here and in
   * currentVendeeId.
   */
  private void updateUnitScope() {
    BigDecimal vendeeId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("VENDEE_ID")) {
      vendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
    }

    // Skip the rebuild when the scope is already filled and the vendee is unchanged; without this
    // guard, every call would remove and re-add the same company and warehouses and refresh all
    // three panels.
    if (pssInfoPanel.getUnitScope().recordCount() > 0 && currentVendeeId.compareTo(vendeeId) == 0) {
      return;
    }

    // An empty scope means this is the first call, so the owner's company and warehouses are
    // seeded once and kept from then on. Otherwise only the previous vendee's entries are removed,
    // which leaves the owner's entries in place.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    }
    else {
      // Warehouses of the previous vendee are removed before its company, the reverse of the order
      // they were added in. When the previous vendee was Global.UNKNOWN_ID, nothing was added for
      // it, so these removals have nothing of its own to take out.
      pssInfoPanel.removeWarehouses(currentVendeeId);
      pssInfoPanel.removeCompany(currentVendeeId);
    }

    // An unset vendee adds nothing, so the scope then holds only the owner's company and
    // warehouses.
    if (vendeeId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(vendeeId);
      pssInfoPanel.addWarehouses(vendeeId);
    }

    pssInfoPanel.refreshUnitScope();

    // Both input panels are handed the scope object from the stock info panel, so all three panels
    // work from the same set of units. Each panel is refreshed only after the scope has been fully
    // rebuilt.
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();

    productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productBxiInputPanel.refreshUnitScope();

    // The delivering warehouse is read only when there is a current row, either an existing record
    // or a new row being edited, and only when that field is filled. Otherwise the panels keep
    // whatever unit they had before.
    if((!masterDataSet.isEmpty()||masterDataSet.isEditingNewRow())&&
        !masterDataSet.isNull("DELIV_WAREH_ID")){
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }

    // Recorded last so that the next call can compare against it and remove exactly the entries
    // this call added.
    currentVendeeId = vendeeId;
  }

}

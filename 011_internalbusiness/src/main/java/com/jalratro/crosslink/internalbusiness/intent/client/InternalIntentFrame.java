package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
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
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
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
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class InternalIntentFrame extends MasterDetailFrame {
  private static ResourceBundle resourceBundle =
      java.util.ResourceBundle.getBundle(InternalIntentFrame.
                                         class.getPackage().getName() + ".Res");

  private JPanel footerSpacerPanel;
  private JdbLabel footerTtlValSumLabel;
  private JLabel footerTtlValLabel;
  private JdbLabel footerTtlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  private JdbTextField basicTtlBoxField;
  private JdbTextField basicTtlMkvField;
  private JdbTextField basicTtlTaxField;
  private JdbTextField basicTtlValField;
  private JdbTextField basicTtlQtyField;
  private JdbTextField tfrNameField;
  private JLabel tfrNameLabel;
  private JdbButton tfrNumFindButton;
  private JdbTextField tfrNumField;
  private JPanel tfrNumPanel;
  private JLabel tfrNumLabel;
  private JLabel basicTtlBoxLabel;
  private JLabel basicTtlMkvLabel;
  private JLabel basicTtlTaxLabel;
  private JLabel basicTtlValLabel;
  private JLabel basicTtlQtyLabel;
  private JPanel basicFillerPanel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehNumField;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JPanel delivWarehPanel;
  private JLabel delivWarehLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem menuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JPanel remarksPanel;
  private JPanel basicInfoPanel;
  private JLabel rowCountLabel;
  private JLabel rowCountLabel2;
  private JdbLabel boxSumLabel;
  private JLabel summaryTtlBoxLabel;
  private JPanel rowCountPanel;
  private JPanel footerPanel;
  private JdbTable bxiTable;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JPanel bottomPanel;
  private JToolBar bxiToolBar;
  private TableScrollPane bxiTableScrollPane;
  private JPanel bxiDetailPanel;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel panel;
  private JLabel chkrLabel;
  private JLabel oprLabel;
  private JdbLabel chkrNameLabel;
  private JdbLabel chkrNumLabel;
  private JdbLabel oprNameLabel;
  private JdbLabel oprNumLabel;
  private JLabel cancelLabel;
  private JLabel infoLabel;
  private JdbLabel progressDescLabel;
  private JPanel buttonPanel;
  private JPanel bxiInputHolder;
  private JPanel detailFillerPanel;
  private JdbLabel detailTtlMkvValueLabel;
  private JLabel detailTtlMkvLabel;
  private JdbLabel detailTtlTaxValueLabel;
  private JLabel detailTtlTaxLabel;
  private JdbLabel detailTtlValValueLabel;
  private JLabel detailTtlValLabel;
  private JdbLabel detailTtlQtyValueLabel;
  private JLabel detailTtlQtyLabel;
  private JCheckBox classColorCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel bxiInputHolderPanel;
  private JCheckBox checkBox;
  private JdbComboBox bxiEnabledCombo;
  private JLabel bxiEnabledLabel;
  private JdbDatePicker reqdDatePicker;
  private JLabel reqdDateLabel;
  private JdbComboBox reqdCtrlCombo;
  private JdbTextField attr2TextField;
  private JLabel rcvWarehNameLabel;
  private JdbButton rcvWarehFindButton;
  private JdbTextField textField;
  private JPanel rcvWarehPanel;
  private JdbComboBox ibiTypeCombo;
  private JLabel ibiTypeLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField docNumberField;
  private JLabel docNumberLabel;
  private JLabel docTypeLabel;
  private JLabel ibiNumLabel;
  private JPanel controlFillerPanel;
  private JPanel controlInfoPanel;
  private JPanel orderPanel;
  private JPanel otherFillerPanel;
  private JLabel ordTypeLabel;
  private JdbComboBox ordTypeCombo;
  private JdbTextField prodCatNameField;
  private JLabel prodCatNameLabel;
  private JdbButton lookupButton;
  private JdbTextField ibiNumField;
  private JPanel prodCatPanel;
  private JLabel prodCatIdLabel;
  private JLabel summaryTtlQtyLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel label;
  private JdbLabel infoLabel2;
  private JButton detailImportButton;
  private JPanel propertiesTab;
  private PropertyListPanel propertyListPanel;
  private JPanel propertyFillerPanel;
  private StorageDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private TdDataSet altDetailDataSet;
  private StorageDataSet colorDataSet2;
  private StorageDataSet colorDataSet;
  private StorageDataSet docDataSet;
  private StorageDataSet prodCatDataSet;
  private StorageDataSet ibiTypeDataSet;
  private StorageDataSet operatorDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet ordTypeDataSet;
  private StorageDataSet editionDataSet2;
  private StorageDataSet docAttrDataSet;
  private StorageDataSet editionDataSet;
  private Record tfrRecord = null;
  private String ibiPriceSource = "";
  private Record prodCatRecord = null;
  private ConditionTree conditionTree = new ConditionTree();
  private String deliveryMode;
  private String priceColumnName = null;
  private String lastKey = null;
  private boolean negativeBoxAllowed = false;
  private String delivWarehTypes;
  private String rcvWarehTypes;
  private boolean productFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private boolean ownerBindSat = false;
  private boolean ownerBindFree = false;
  private boolean bxiUnitColumnsVisible = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  private boolean taxDirectlyEditable = false;
  private String bxiSelectCondition = null;
  private HashMap<String, Object> bxiSelectParams = null;

  private String docType;
  private String deliverStockLimit;
  private String productBxiInputStockLimit;
  private boolean ordTypeRequired = false;
  private String receiverWarehNum = null;
  private String lastWarehNum = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  private Pattern boxCodePattern = null;
  private BigDecimal lastDelivWarehId = Global.UNKNOWN_ID;
  private BigDecimal lastRcvWarehId = Global.UNKNOWN_ID;
  private String pssWarehouseScope = "";
  private RecordSet propertyRecords = new RecordSet();
  private java.util.ArrayList<DataSetAware> dataAwareComponents = new
      java.util.ArrayList<>();
  private TableColumn detailReqdDateColumn = null;
  private int detailReqdDateColumnIndex = -1;
  private TableColumn reqdDateColumn = null;
  private int reqdDateColumnIndex = -1;
  private JLabel attr1Label;
  private JdbComboBox attr1ComboBox;
  private JLabel attr2Label;
  private JdbComboBox attr2ComboBox;
  private StorageDataSet attr1PickDataSet;
  private StorageDataSet attr2PickDataSet;
  private String attrCodes = "";
  private BigDecimal ownerId = (BigDecimal)(Consumer.getDefaultConsumer().
                                            getEnv("OWNER_ID"));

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
  private DetailImportFromDcAction detailImportAction = new
      DetailImportFromDcAction();
  private IbiTypeControl ibiTypeControl = new IbiTypeControl();
  private Record delivWarehRecord = null;
  private Record receiverWarehRecord = null;

  private Record productRecord = null;
  private Record bxiRecord = null;
  private Record colorRecord = null;
  private Record editionRecord = null;
  private Record cachedSpecRecord = null;

  private int dateRangeDays = -1;

  private BigDecimal lastWarehId = null;
  private BigDecimal lastProdClsId = null;
  private PriceValue currentPrice = null;
  private PriceValue markPrice = null;


  /**
   * Product input is limited to the transfer named by TFR_NUM. An empty TFR_NUM removes the limit
   * entirely, which clears both the condition and the params.
   */
  private void refreshExternalRestriction() {
    if (masterDataSet.getString("TFR_NUM").length() == 0) {
      bxiSelectCondition = null;
      bxiSelectParams = null;
    }
    else {
      bxiSelectCondition = "TFR";

      // The params map is reused and cleared, never replaced, once it exists.
      if (bxiSelectParams == null) {
        bxiSelectParams = new HashMap<>();
      }
      else {
        bxiSelectParams.clear();
      }
      bxiSelectParams.put("TFR_NUM", masterDataSet.getString("TFR_NUM"));
      bxiSelectParams.put("PREELECTED", "T");
      // PTP_ID is passed only when a receiving warehouse is set. Without one, the selection is not
      // limited by receiver.
      if (!masterDataSet.isNull("RCV_WAREH_ID")) {
        bxiSelectParams.put("PTP_ID",
                            masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      }

    }
    // Both input panels get the same restriction, so single-product input and box input follow the
    // same rule.
    productInputPanel.setExternalRestriction(bxiSelectCondition,
                                             bxiSelectParams);
    productBxiInputPanel.setExternalRestriction(bxiSelectCondition,
        bxiSelectParams);
  }

  private void refreshWarehouseScope() {
    boolean needToChangeWarehouses = false;

    BigDecimal delivWarehId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
      delivWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    }
    BigDecimal rcvWarehId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("RCV_WAREH_ID")) {
      rcvWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
    }

    // An empty unit scope means it was never filled. The owner company is added and the warehouse
    // list is built once here, whatever the other conditions are.
    if ( (pssInfoPanel.getUnitScope().recordCount() == 0)) {
      pssInfoPanel.addCompany(ownerId);
      needToChangeWarehouses = true;
    }
    else {
      // The unit scope is rebuilt only when either warehouse id differs from the one last applied.
      // Scope "C" is company-wide, so a warehouse change never rebuilds it.
      if ( (delivWarehId.compareTo(this.lastDelivWarehId) != 0) ||
          (rcvWarehId.compareTo(this.lastRcvWarehId) != 0)) {
        if (!pssWarehouseScope.equals("C")) {
          needToChangeWarehouses = true;
        }

      }
    }

    if (needToChangeWarehouses) {
      pssInfoPanel.removeWarehouses(ownerId);
      // Scope "W" always uses the document's warehouses. Scope "D" uses them only when both
      // delivering and receiving warehouses are set. Every other case falls back to all warehouses
      // of the owner.
      if (pssWarehouseScope.equals("W") ||
          (pssWarehouseScope.equals("D") && (!masterDataSet.isNull(
          "DELIV_WAREH_ID") && !masterDataSet.isNull("RCV_WAREH_ID")))) {
        java.util.ArrayList list = new java.util.ArrayList();
        if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
          list.add(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        }
        if (!masterDataSet.isNull("RCV_WAREH_ID")) {
          list.add(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        }
        pssInfoPanel.addWarehouses(( (BigDecimal[]) list.toArray(new
            BigDecimal[] {})));
      }
      else {
        pssInfoPanel.addWarehouses(ownerId);
      }
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
      // The unit is set only when a current row exists, or a new row is being edited, and it has a
      // delivering warehouse. Reading from an empty dataset is avoided this way.
      if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
          !masterDataSet.isNull("DELIV_WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID"));
      }
    }
    // The ids are saved even when nothing was rebuilt, so the next call compares against the
    // warehouses now shown. A null warehouse is kept as Global.UNKNOWN_ID, which keeps compareTo
    // away from null.
    this.lastDelivWarehId = delivWarehId;
    this.lastRcvWarehId = rcvWarehId;
  }

  /**
   * 物流信息面板
   * 发送信息后，信息面板更新内容
   */
  private void sendPssEvent() {
    if (assisInfoCheckBox.isSelected()) {
      java.util.HashMap map = new java.util.HashMap();
      // With class/color mode on, the event is keyed by class, color and edition from the
      // alternate detail set. Otherwise it is keyed by the single PROD_ID of the current detail
      // row.
      if (classColorCheckBox.isSelected()) {
        map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailTdDataSet.getString("EDITION"));
      }
      else {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(map);
    }
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    refreshExternalRestriction();

    // The warehouse scope is refreshed only while a panel that shows it is visible. This avoids
    // the rebuild cost when both panels are hidden.
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshWarehouseScope();
    }

  }

  @Override
  protected void afterCancel() {
    super.afterCancel();

    refreshExternalRestriction();

    // A cancel reloads the last stored property records, so unsaved property edits are thrown
    // away. Any failure here is ignored so the cancel still finishes.
    try {
      if(propertyListPanel.isModified())
        propertyListPanel.load(propertyRecords);
    } catch (Exception e) {
    }

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshWarehouseScope();
    }
  }

  /**
   * Asks before wiping detail and box lines that a master change would make invalid. It returns
   * false only when lines exist and the user declines. With no lines it returns true without
   * asking, and on yes it deletes both sets.
   */
  private boolean confirmClearDetail(String caption) {
    boolean result = true;

    if (detailDataSet.getRowCount() > 0
        || altDetailDataSet.getRowCount() > 0) {
      int choice =
          JOptionPane.showConfirmDialog(this, java.text.MessageFormat.format(
          DataModel.getDefault().getSentence(
          "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), new Object[] {
          caption}),
                                        getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);
      if(choice!=JOptionPane.YES_OPTION) {
        return false;
      }
      else {
        detailDataSet.deleteAllRows();
        altDetailDataSet.deleteAllRows();
      }
    }

    return result;
  }

  protected boolean beforeSave() {
    try {
      if (propertyListPanel.isModified()) {
        propertyRecords.clear();
        propertyListPanel.store(propertyRecords);
        int index;
        String value;

        // remove unused property records
        for (int row = docAttrDataSet.rowCount() - 1; row >= 0; row--) {
          docAttrDataSet.goToRow(row);
          if ( (index = propertyRecords.locate(0, "ATTR_TYPE",
                                               docAttrDataSet.getString(
              "ATTR_TYPE"), 0)) >= 0) {
            value = propertyRecords.getRecord(index).getField("ATTR_VAL").
                getString();
            if (value.trim().length() > 0) {
              if (!docAttrDataSet.getString("ATTR_VAL").equals(value)) {
                docAttrDataSet.setString("ATTR_VAL", value);
              }
            }
            else {
              // An attribute cleared to blank is deleted, not saved as an empty value.
              docAttrDataSet.deleteRow();
            }
            // The matched property record is taken out of the list. Whatever is left after this
            // loop has no row yet and gets inserted below.
            propertyRecords.delete(index);
          }
          else {
            docAttrDataSet.deleteRow();
          }
        }

        // add new property records
        for (int row = 0; row < propertyRecords.recordCount(); row++) {
          value = propertyRecords.getRecord(row).getField("ATTR_VAL").
              getString().trim();
          // Blank values are skipped so that no empty ATTR_VAL rows are stored.
          if (value.length() > 0) {
            docAttrDataSet.insertRow(false);
            docAttrDataSet.setString("ATTR_TYPE",
                                     propertyRecords.getRecord(row).getField(
                "ATTR_TYPE").getString());
            docAttrDataSet.setString("ATTR_VAL", value);
            docAttrDataSet.post();
          }
        }
      }
      else {
        // Nothing was edited, but verify() still runs so that invalid property values block the
        // save.
        propertyListPanel.verify();
      }
    }
    catch (Exception ex) {
      detailPane.setSelectedComponent(propertiesTab);
      throw new RuntimeException(ex.getMessage());
    }


    // The box-line merge runs only when BXI_ENABLED is set on the master. Otherwise detailDataSet
    // is saved as edited.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean wasBxiEnabled = true;

      // status bit 2: the master row has been updated
      if ( (masterDataSet.getStatus() & 2) != 0) {
        DataRow orgMasterRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, orgMasterRow);
        wasBxiEnabled = BoolStr.getBoolean(orgMasterRow.getString("BXI_ENABLED"));

      }

      // If box input was already on, the detail rows came from this same merge, so reset()
      // discards pending edits and the merge below rebuilds them. If box input has just been
      // switched on, the detail rows were typed by hand, so all of them are deleted before the box
      // lines replace them.
      if (wasBxiEnabled) {
        detailDataSet.reset();
      }
      else {
        detailDataSet.deleteAllRows();
      }

      // Box lines in altDetailDataSet are expanded into product lines in detailDataSet. QTY times
      // BOX gives the detail QTY, and lines are matched by class, color, spec and edition. For
      // example, a box line of QTY 3 whose box holds 12 of one product gives 36 of that product.
      DataSetHelper.mergeTdDeltaToDataSet(this.altDetailDataSet,
                                          new String[] {"QTY"},
                                          new String[] {"BOX"},
                                          this.detailDataSet,
                                          new String[] {"PROD_CLS_ID",
                                          "COLOR_ID",
                                          "SPEC_ID",
                                          "EDITION"},
                                          new String[] {"PROD_ID",
                                          "PROD_CODE"},
                                          new String[] {"QTY"});

    }

    return true;
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    /**
     * All state-change actions hand themselves to runIntentAction, which uses the instance to tell
     * which transition was asked for.
     */
    public void actionPerformed(ActionEvent e) {
      runIntentAction(redoAction);
    }
  }


  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(confirmAction);
    }
  }


  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(checkAction);
    }
  }


  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(uncheckAction);
    }
  }


  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(suspendAction);
    }
  }


  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(resumeAction);
    }
  }


  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      int choice =
          JOptionPane.showConfirmDialog(InternalIntentFrame.this,
                                        java.text.MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          new Object[] {DataModel.getDefault().getCaption("IBI")}),
                                        InternalIntentFrame.this.getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);
      // Abolish is the only transition that asks for confirmation first. Any answer other than
      // yes, including closing the dialog, leaves the document unchanged.
      if (choice != JOptionPane.YES_OPTION) {
        return;
      }
      runIntentAction(abolishAction);
    }
  }

  private class BxiNewAction
      extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon is loaded only at run time, because the resource lookup can fail inside a GUI
      // designer.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        altDetailDataSet.insertRow(false);
      }
      catch (DataSetException dse) {
        // An insert failure goes to the registered dataset exception listeners, tied to the box
        // table. It is rethrown only when no listener exists.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(altDetailDataSet, bxiTable, dse));
        }
        else {
          throw dse;
        }
      }
    }

  }

  private class BxiClearAction
      extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // This clears all box lines at once and asks for no confirmation.
      altDetailDataSet.deleteAllRows();
    }

  }

}

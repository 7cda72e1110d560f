package com.jalratro.crosslink.sales.intent.client;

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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class SalesIntentFrame extends MasterDetailFrame {
  static private ResourceBundle resourceBundle =
    ResourceBundle.getBundle(SalesIntentFrame.class.getPackage().getName() +
                             ".Res");
  private JdbTextField infoTextField;
  private JLabel infoLabel2;
  private JdbTextField referenceTextField;
  private JLabel referenceLabel;
  private JdbLabel boxSumLabel;
  private JLabel bxiBoxLabel;
  private JLabel rowCountLabel;
  private JLabel remarkLabel;
  private JPanel leftPanel;
  private JPanel centerPanel;
  private JPanel bxiFooterPanel;
  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;
  private JButton bxiToolButton4;
  private JButton bxiToolButton3;
  private JButton bxiToolButton1;
  private JButton bxiToolButton2;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JdbTextField numberTextField;
  private JLabel numberLabel;
  private JdbDatePicker reqdDatePicker;
  private JLabel dateLabel;
  private JdbTextField amountTextField;
  private JLabel amountLabel;
  private JdbButton selectButton;
  private JdbTextField tfrNumField;
  private JPanel namePanel;
  private JLabel nameLabel;
  private JdbComboBox bxiEnabledCombo;
  private JLabel bxiEnabledLabel;
  private JdbComboBox rqdCtrlCombo;
  private JLabel rqdCtrlLabel;
  private JdbTextField codeTextField;
  private JLabel codeLabel;
  private JdbButton lookupButton;
  private JdbTextField vendeeNumField;
  private JPanel quantityPanel;
  private JLabel quantityLabel;
  private JdbTextField priceTextField;
  private JLabel priceLabel;
  private JdbLabel totalLabel;
  private JdbLabel oprCodeLabel;
  private JPanel buttonPanel;
  private JPanel bottomPanel;
  private JdbLabel currencyLabel;
  private JLabel cancelLabel;
  private JLabel suspendLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem secondMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem fourthMenuItem;
  private JMenuItem fifthMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel inputPanelHolder;
  private JdbTextArea remarkTextArea;
  private JScrollPane remarkScrollPane;
  private JPanel checkPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assistInputCheckBox;
  private JCheckBox assistInfoCheckBox;
  private JLabel checkLabel;
  private JdbLabel checkValueLabel;
  private JLabel auxLabel1;
  private JdbLabel auxDataLabel1;
  private JLabel auxLabel2;
  private JdbLabel auxDataLabel2;
  private JLabel auxLabel3;
  private JdbLabel infoLabel;
  private JLabel auxLabel4;
  private JdbLabel auxDataLabel4;
  private JLabel auxLabel5;
  private JdbComboBox sliTypeCombo;
  private JLabel auxLabel6;
  private JdbTextField auxTextField1;
  private JLabel auxLabel7;
  private JdbTextField auxTextField2;
  private JLabel auxLabel8;
  private JPanel auxPanel1;
  private JPanel auxPanel2;
  private JdbTextField auxTextField3;
  private JLabel auxLabel9;
  private JdbTextField auxTextField4;
  private JLabel auxLabel10;
  private JdbTextField auxTextField5;
  private JdbTextField auxTextField6;
  private JdbTextField auxTextField7;
  private JdbTextField auxTextField8;
  private JLabel auxLabel11;
  private JLabel auxLabel12;
  private JLabel auxLabel13;
  private JLabel auxLabel14;
  private JLabel auxLabel15;
  private JdbTextField auxTextField9;
  private JdbTextField auxTextField10;
  private JLabel auxLabel16;
  private JdbTextField auxTextField11;
  private JLabel auxLabel17;
  private JPanel auxPanel3;
  private JLabel auxLabel18;
  private JdbTextField auxTextField12;
  private JLabel auxLabel19;
  private JdbButton auxButton1;
  private JdbTextField rcvWarehNumField;
  private JPanel auxPanel4;
  private JLabel auxLabel20;
  private JdbTextField auxTextField14;
  private JLabel auxLabel21;
  private JdbButton auxButton2;
  private JdbTextField delivWarehNumField;
  private JPanel auxPanel5;
  private JLabel auxLabel22;
  private StorageDataSet auxDataSet1;
  private StorageDataSet auxDataSet2;
  private StorageDataSet auxDataSet3;
  private StorageDataSet auxDataSet4;
  private StorageDataSet auxDataSet5;
  private StorageDataSet auxDataSet6;
  private StorageDataSet auxDataSet7;
  private StorageDataSet auxDataSet8;
  private TdDataSet detailTdDataSet;
  private TdDataSet bxiTdDataSet;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel auxPanel6;
  private JCheckBox autoCheckBox;
  private JdbTextField auxTextField16;
  private JPanel auxPanel7;
  private JdbLabel auxDataLabel5;
  private JLabel auxLabel23;
  private JdbLabel auxDataLabel6;
  private JLabel auxLabel24;
  private StorageDataSet auxDataSet9;
  private StorageDataSet auxDataSet10;
  private Record prodCatRecord = null;
  private StorageDataSet auxDataSet11;
  private StorageDataSet auxDataSet12;
  private JPanel auxPanel8;
  private JPanel auxPanel9;
  private JPanel auxPanel;
  private JPanel auxPanel11;
  private JLabel auxLabel25;
  private JdbComboBox ordTypeCombo;
  private JdbTextField auxTextField17;
  private JLabel auxLabel26;
  private JdbButton auxButton3;
  private JdbTextField auxTextField18;
  private JPanel auxPanel12;
  private JLabel auxLabel27;
  private JLabel auxLabel28;
  private JPanel auxPanel13;
  private JdbTextField tranUnitNumField;
  private JdbButton auxButton4;
  private JLabel auxLabel29;
  private JdbTextField auxTextField20;
  private JdbTextField auxTextField21;
  private JdbTextField auxTextField22;
  private JLabel auxLabel30;
  private JLabel auxLabel31;
  private JdbTextField auxTextField23;
  private JdbButton auxButton5;
  private JPanel auxPanel14;
  private JLabel auxLabel32;
  private JLabel auxLabel33;
  private JdbComboBox auxComboBox3;
  private JLabel auxLabel34;
  private JdbLabel auxDataLabel7;
  private JLabel auxLabel35;
  private JdbLabel auxDataLabel3;
  private JLabel auxLabel36;
  private JdbTextField auxTextField24;
  private JLabel auxLabel37;
  private JdbTextField auxTextField25;
  private JdbTextField auxTextField26;
  private JLabel auxLabel38;
  private JdbTextField auxTextField27;
  private JLabel auxLabel39;
  private JdbTextField auxTextField28;
  private JLabel auxLabel40;
  private JdbTextField auxTextField29;
  private JLabel auxLabel41;
  private JdbTextField auxTextField30;
  private JLabel auxLabel42;
  private JdbTextField auxTextField31;
  private JLabel auxLabel43;
  private JdbTextField auxTextField32;
  private JLabel auxLabel44;
  private JdbTextField auxTextField33;
  private JLabel auxLabel45;
  private JButton auxButton6;

  private ConditionTree conditionTree = new ConditionTree();
  private boolean auxFlag1 = false;
  private boolean auxFlag2;
  private boolean auxFlag3;
  private boolean auxFlag4 = false;
  private boolean auxFlag5 = false;
  private boolean auxFlag6 = false;
  private boolean auxFlag7 = true;
  private boolean auxFlag8 = true;
  private String auxText1 = "";
  private String assortedStockUnitUnbinding = null;
  private boolean auxFlag9 = false;
  private boolean auxFlag10 = false;
  private String auxText3;
  private String auxText4;
  private boolean auxFlag11 = false;
  private int auxIndex1 = -1;
  private String auxText5 = null;
  private String auxText6 = null;
  private String auxText7 = null;
  private Pattern auxPattern = null;
  /**
   * Read from the consumer environment once, when the frame is created, and used as the company
   * that always stays in the unit scope.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private String auxText11 = "";
  private PuiTypeControl puiTypeControl = new PuiTypeControl();
  private Record auxRecord1 = null;
  private Record auxRecord2 = null;
  private Record auxRecord3 = null;
  private Record auxRecord4 = null;
  private Record auxRecord5;
  private Record auxRecord6 = null;
  private Record auxRecord7 = null;
  private Record auxRecord8 = null;
  private Record auxRecord9 = null;
  private Record auxRecord10 = null;
  private Record auxRecord11 = null;
  private String auxText14 = null;
  private String auxText15 = null;
  private String auxText8 = "";
  private boolean auxFlag13 = false;
  private BigDecimal defaultTaxRate;
  private String restrictionType = null;
  private HashMap<String, Object> selectParams = null;
  private String auxText12;

  private TableColumn auxColumn1 = null;
  private int auxIndex2 = -1;
  private TableColumn auxColumn2 = null;
  private int auxIndex3 = -1;
  private boolean auxFlag12 = false;
  private SalesIntentFrame.ConfirmAction confirmAction =
      new SalesIntentFrame.ConfirmAction();
  private SalesIntentFrame.RedoAction redoAction =
      new SalesIntentFrame.RedoAction();
  private SalesIntentFrame.CheckAction checkAction =
      new SalesIntentFrame.CheckAction();
  private SalesIntentFrame.UncheckAction uncheckAction =
      new SalesIntentFrame.UncheckAction();
  private SalesIntentFrame.SuspendAction suspendAction =
      new SalesIntentFrame.SuspendAction();
  private SalesIntentFrame.ResumeAction resumeAction =
      new SalesIntentFrame.ResumeAction();
  private SalesIntentFrame.AbolishAction abolishAction =
      new SalesIntentFrame.AbolishAction();
  private SalesIntentFrame.TurnToPurchaseAction turnToPurchaseAction =
      new SalesIntentFrame.TurnToPurchaseAction();
  private SalesIntentFrame.BxiNewAction bxiNewAction = new
      SalesIntentFrame.BxiNewAction();
  private SalesIntentFrame.BxiBatchAction bxiBatchAction = new
      SalesIntentFrame.BxiBatchAction();
  private SalesIntentFrame.BxiDeleteAction bxiDeleteAction = new
      SalesIntentFrame.BxiDeleteAction();
  private SalesIntentFrame.BxiClearAction bxiClearAction = new
      SalesIntentFrame.BxiClearAction();
  private SalesIntentFrame.DetailImportFromDcAction detailImportFromDcAction =
      new DetailImportFromDcAction();
  /**
   * UNKNOWN_ID means no vendee has been applied to the unit scope yet.
   */
  private BigDecimal currentCompanyId = Global.UNKNOWN_ID;
  private BigDecimal auxBigDecimal1 = null;
  private BigDecimal auxBigDecimal2 = null;
  private String auxText13 = null;
  private BigDecimal auxBigDecimal3 = null;
  private PriceValue auxPriceValue2 = null;
  private PriceValue auxPriceValue1 = null;

  // Restricts the product input panels to the transfer given on the master row.
  private void updateExternalRestriction() {
    // A blank transfer number lifts the restriction: both panels then get a null type and null
    // parameters.
    if (masterDataSet.getString("TFR_NUM").length() == 0) {
      restrictionType = null;
      selectParams = null;
    } else {
      restrictionType = "TFR";
      // The map is reused and cleared, not replaced. Clearing drops a PTP_ID left from an earlier
      // row whose vendee is now null. Both panels get this same map instance, so later changes
      // here are seen by both.
      if (selectParams == null) {
        selectParams = new HashMap<String, Object> ();
      } else {
        selectParams.clear();
      }
      selectParams.put("TFR_NUM", masterDataSet.getString("TFR_NUM"));
      selectParams.put("PREELECTED", "T");
      // PTP_ID is only present when the master row has a vendee. With no vendee, the restriction
      // is by transfer number alone.
      if (!masterDataSet.isNull("VENDEE_ID")) {
        selectParams.put("PTP_ID", masterDataSet.getBigDecimal("VENDEE_ID"));
      }
    }
    productInputPanel.setExternalRestriction(restrictionType, selectParams);
    productBxiInputPanel.setExternalRestriction(restrictionType, selectParams);
  }

  // Puts the owner's and the vendee's company and warehouses into the unit scope of the assist panels.
  private void syncUnitScope() {
    // With no vendee, the company stays UNKNOWN_ID and only the owner's units end up in scope.
    BigDecimal companyId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("VENDEE_ID")) {
      companyId = masterDataSet.getBigDecimal("VENDEE_ID");
    }
    // Skips the rebuild when the scope is already built and the vendee has not changed since the
    // last sync.
    if (pssInfoPanel.getUnitScope().recordCount() > 0 &&
        currentCompanyId.compareTo(companyId) == 0) {
      return;
    }

    // On the first sync the owner's company and warehouses are added once; later syncs never
    // remove them. Otherwise only the previous vendee's entries are taken out, warehouses before
    // the company.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    } else {
      pssInfoPanel.removeWarehouses(currentCompanyId);
      pssInfoPanel.removeCompany(currentCompanyId);
    }
    // Company before warehouses, the reverse of the removal order above.
    if (companyId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(companyId);
      pssInfoPanel.addWarehouses(companyId);
    }
    // The info panel's scope is refreshed first, then handed to both input panels, so all three
    // work from the same scope.
    pssInfoPanel.refreshUnitScope();
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
    productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productBxiInputPanel.refreshUnitScope();
    // DELIV_WAREH_ID is read only when there is a current row, either a stored one or a new row
    // being edited. On an empty master set the unit ids are left as they were.
    if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("DELIV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }
    // Saved last, so the early-return check above compares against the company actually applied.
    currentCompanyId = companyId;
  }

  /**
   * Sends the current product to the info panel, but only when assist info is checked. In spread
   * mode the key is class, color and edition from the spread detail set; otherwise it is PROD_ID
   * from the plain detail set.
   */
  private void sendProductEvent() {
    if (assistInfoCheckBox.isSelected()) {
      HashMap<String, Object> infoMap = new HashMap<String, Object> ();
      if (spreadCheckBox.isSelected()) {
        infoMap.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        infoMap.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        infoMap.put("EDITION", detailTdDataSet.getString("EDITION"));
      } else {
        infoMap.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(infoMap);
    }
  }

  /**
   * Moving to another master row can change the transfer and vendee, so the restriction is rebuilt
   * each time. The unit scope is only synced while the info or input panel is visible.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    updateExternalRestriction();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
  }

  /**
   * Cancelling can restore the row's earlier transfer or vendee, so the same refresh as after
   * navigation is run.
   */
  @Override
  protected void afterCancel() {
    super.afterCancel();
    updateExternalRestriction();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
  }

  /**
   * Each intent action hands its own field instance to runIntentAction, which tells the shared
   * handler which operation was chosen.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"),
            null);
    }

    public void actionPerformed(ActionEvent event) {
      SalesIntentFrame.this.runIntentAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"),
            null);
    }

    public void actionPerformed(ActionEvent event) {
      SalesIntentFrame.this.runIntentAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"),
            null);
    }

    public void actionPerformed(ActionEvent event) {
      SalesIntentFrame.this.runIntentAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"),
            null);
    }

    public void actionPerformed(ActionEvent event) {
      SalesIntentFrame.this.runIntentAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"),
            null);
    }

    public void actionPerformed(ActionEvent event) {
      SalesIntentFrame.this.runIntentAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"),
            null);
    }

    public void actionPerformed(ActionEvent event) {
      SalesIntentFrame.this.runIntentAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"),
            null);
    }

    /**
     * Only abolish asks for confirmation before running; the other intent actions run straight
     * away.
     */
    public void actionPerformed(ActionEvent event) {
      // Yes/no question; anything but "yes" cancels.
      if (JOptionPane.showConfirmDialog(SalesIntentFrame.this,
                                        MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("SLI")),
                                        SalesIntentFrame.this.getTitle(),
                                        0,
                                        3) !=
          0) {
        return;
      }
      SalesIntentFrame.this.runIntentAction(abolishAction);
    }
  }

  /**
   * Adds a row to the box-detail set bound to bxiTable.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"),
            null);
      // The icon resource is only loaded at run time, so a GUI designer can build the action
      // without it.
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      try {
        // A data set failure goes to the registered exception listeners with the table as source,
        // so it is reported there instead of escaping the event handler. It is rethrown only when
        // no listener list exists.
        bxiTdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(bxiTdDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Empties the box-detail set.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      // Removes every box-detail row at once, without a confirmation prompt.
      bxiTdDataSet.deleteAllRows();
    }
  }
}

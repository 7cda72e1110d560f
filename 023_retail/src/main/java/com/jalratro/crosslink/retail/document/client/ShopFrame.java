package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class ShopFrame extends MasterDetailFrame {
  private JdbTextField nameField;
  private JLabel vipDiscFmlLabel;
  private JdbTextField codeField;
  private JLabel pntEncFmlLabel;
  private JdbTextField cmsUnitNameField;
  private JLabel cmsUnitNameLabel;
  private JdbButton cmsButton;
  private JdbTextField cmsUnitNumField;
  private JPanel cmsUnitNumPanel;
  private JLabel cmsUnitIdLabel;
  private JLabel empRowCountLabel;
  private JLabel empRowCountLabel2;
  private JPanel empRowCountPanel;
  private JPanel detailPanel;
  private JPanel buttonPanel;
  private JdbTable empTable;
  private TableScrollPane dataTableScroll;
  private JButton actionButton1;
  private JButton actionButton2;
  private JButton actionButton3;
  private JButton actionButton4;
  private JToolBar empToolBar;
  private JPanel empTabPanel;
  private JTabbedPane tabbedPane;
  private JdbTextField amountField;
  private JLabel minRtDiscRateLabel;
  private JLabel parnOwnerCodeLabel;
  private JdbTextField parnOwnerCodeField;
  private JdbTextField noteField;
  private JPanel parnOwnerCodePanel;
  private JdbButton ctButton;
  private JLabel parnOwnerNameLabel;
  private JPanel infoTwoSpacerPanel;
  private JdbComboBox isCmsCombo;
  private JLabel isCmsLabel;
  private JPanel infoTwoPanel;
  private JdbButton detailButton;
  private JdbTextField lmCodeField;
  private JPanel addressPanel;
  private JScrollPane addressScroll;
  private JdbButton addressButton;
  private JdbTextField dfltSvWarehNumField;
  private JPanel dfltSvWarehNumPanel;
  private JdbComboBox shopModeCombo;
  private JLabel shopStlModeLabel;
  private JdbComboBox countryCombo;
  private JLabel shopModeLabel;
  private JdbTextField cityField;
  private JLabel cityLabel2;
  private JdbTextField ctrlUnitCodeField;
  private JLabel captionLabel;
  private JdbComboBox recruitableCombo;
  private JLabel recruitableLabel;
  private JdbLabel updTimeValueLabel;
  private JLabel updTimeLabel;
  private JdbLabel oprNameValueLabel;
  private JdbLabel countLabel;
  private JLabel countCaption;
  private JLabel infoLabel;
  private JLabel extendObjectLabel;
  private JPanel footerRightPanel;
  private JPanel dtlPanel;
  private JButton mainToolbarButtonA;
  private JButton mainToolbarButtonB;
  private StorageDataSet ledgerDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet cptrDataSet;
  private StorageDataSet exSysDataSet;
  private StorageDataSet cycleDataSet;
  private StorageDataSet acrLvlDataSet;
  private StorageDataSet feeDataSet;
  private StorageDataSet adsDataSet;
  private StorageDataSet loadedSet4;
  private StorageDataSet loadedSet8;
  private StorageDataSet hourDataSet;
  private StorageDataSet rentValDataSet;
  private StorageDataSet empDataSet;
  private StorageDataSet spFmlDataSet;
  private StorageDataSet gpFmlDataSet;
  private JLabel dataLabel;
  private StorageDataSet licTypeDataSet;
  private StorageDataSet isCmsDataSet;
  private StorageDataSet bankDataSet;
  private JLabel bankLabel;
  private JLabel accountLabel;
  private JPanel accountPanel;
  private JPanel bankPanel;
  private JdbTable rentValTable;
  private JButton bankNewButton;
  private JButton bankDeleteButton;
  private JButton bankClearButton;
  private JPanel bankButtonPanel;
  private TableScrollPane bankTableScroll;
  private JToolBar bankToolBar;
  private JButton bankEditButton;
  private JButton bankSaveButton;
  private JButton bankCancelButton;
  private JLabel ratioLabel;
  private JLabel ratioCaption;
  private JPanel ratioPanel;
  private JPanel cardPanel;
  private JPanel cardDetailPanel;
  private JdbTable spFmlTable;
  private TableScrollPane spFmlScrollPane;
  private JToolBar spFmlToolBar;
  private JButton gpFmlButtonC;
  private JButton gpFmlButtonB;
  private JButton gpFmlButtonA;
  private JLabel feeLabel;
  private JLabel feeCaption;
  private JPanel feePanel;
  private JPanel feeDetailPanel;
  private JPanel feeButtonPanel;
  private JdbTable gpFmlTable;
  private TableScrollPane gpFmlScrollPane;
  private JToolBar gpFmlToolBar;
  private JdbTextField gcFmlField;
  private JLabel gcFmlLabel;
  private JdbTextField dfltSvWarehNameField;
  private JLabel dfltSvWarehNameLabel;
  private JLabel dfltSvWarehIdLabel;
  private JdbComboBox adComboBox;
  private JLabel adsNameLabel;
  private JdbTextField percentField;
  private JLabel spFmlLabel;
  private JdbComboBox periodCombo;
  private JLabel vipAcptLabel;
  private JdbComboBox currencyCombo;
  private JLabel depAcptLabel;
  private JdbComboBox modeCombo;
  private JLabel univSpFmlLabel;
  private JdbTextField rateField;
  private JLabel rentValLabel2;
  private JdbComboBox channelCombo;
  private JLabel univRentValLabel;
  private JPanel channelPanel;
  private JdbComboBox cycleCombo;
  private JLabel shopStatusLabel;
  private JdbComboBox salesLvlCombo;
  private JLabel salesLvlLabel;
  private JdbTextField admWgtField;
  private JLabel admWgtLabel;
  private JdbTextField abeValField;
  private JLabel abeValLabel;
  private JdbComboBox exSysCombo;
  private JLabel exSysLabel;
  private JdbComboBox rankCombo;
  private JLabel shopPropLabel;
  private JdbComboBox acrLvlCombo;
  private JLabel acreageLabel2;
  private JdbComboBox ctDepCombo;
  private JLabel ctDepLabel;
  private JdbTextField parnShopNameField;
  private JLabel parnShopNameLabel;
  private JdbButton ctButton2;
  private JdbTextField parnShopNumField;
  private JPanel ownerPanel;
  private JLabel parnShopNumLabel;
  private JdbTextField fsclDateField;
  private JLabel contactLabel;
  private JdbTextField acreageField;
  private JLabel acreageLabel;
  private JdbDatePicker startDatePicker;
  private JLabel clsDateLabel;
  private JdbDatePicker endDatePicker;
  private JLabel endDateLabel;
  private JdbTextField websiteField;
  private JLabel websiteLabel;
  private JdbButton websiteButton;
  private JdbTextField manNumField;
  private JPanel taxPanel;
  private JLabel manNumLabel;
  private JdbComboBox shopTypeComboBox;
  private JLabel ccEnabledLabel;
  private JdbComboBox svEnabledComboBox;
  private JLabel svEnabledLabel;
  private JdbComboBox shopTypeComboBox2;
  private JLabel shopTypeLabel;
  private JPanel rentValPanel;
  private JPanel spFmlPanel;
  private JPanel gpFmlPanel;
  private JdbTextArea memoArea;
  private JPanel memoButtonPanel;
  private JPanel controlPanel;
  private JPanel controlHostPanel;
  private JdbTextField descriptionField;
  private JLabel descriptionLabel;
  private JdbTextField masterField1;
  private JLabel postcodeLabel;
  private JdbTextField longNameField;
  private JLabel addressLabel;
  private JdbTextField openDateField;
  private JLabel openDateLabel;
  private JdbTextField closeDateField;
  private JLabel closeDateLabel;
  private JdbTextField phoneField;
  private JLabel faxNumLabel;
  private JdbTextField mobileField;
  private JLabel mobileLabel;
  private JPanel mobilePanel;
  private JPanel emailPanel;
  private JdbComboBox ledgerCombo;
  private JLabel ledgerLabel;
  private JdbComboBox bankCombo;
  private JLabel bankCaption;
  private JdbTextField accountField;
  private JLabel accountFieldLabel;
  private JdbComboBox branchCombo;
  private JLabel branchLabel;
  private JdbTextField holderField;
  private JLabel holderLabel;
  private JdbTextField swiftField;
  private JLabel inputCodeLabel;
  private JPanel swiftPanel;
  private JdbButton swiftButton;
  private JdbTextField shopCodeField;
  private JPanel regPanel;
  private JdbTextField licenseField;
  private JLabel licenseLabel;
  private JLabel licenseCaption;
  private JdbTextField shopNumField;
  private JLabel taxNoLabel;
  private JLabel shopAreaCodeLabel;
  private JdbTextField creditField;
  private JdbTextField creditLimitField;
  private JLabel creditLabel;
  private JdbButton creditButton;
  private JPanel creditPanel;
  private JLabel creditCaption;
  private JdbTextField depositField;
  private JdbButton depositButton;
  private JLabel depositLabel;
  private JdbTextField depositRateField;
  private JPanel depositPanel;
  private JdbComboBox termCombo;
  private JLabel termLabel;
  private JLabel atFlrLabel;
  private JdbTextField termField;
  private StorageDataSet cptrDataSet2;
  private JdbTable cptrTable;
  private TableScrollPane termTableScroll;
  private JPanel competitorPanel;
  private JPanel competitorHostPanel;
  private JPanel competitorButtonPanel;
  private JPanel competitorTogglePanel;
  private JLabel competitorLabel;
  private JLabel competitorCaption;
  private JButton competitorNewButton;
  private JButton competitorDeleteButton;
  private JButton competitorClearButton;
  private JToolBar competitorToolBar;
  private JLabel competitorNoteLabel;
  private JPanel competitorNotePanel;
  private JdbComboBox competitorCombo;
  private JdbButton competitorSearchButton;
  private StorageDataSet competitorDataSet;
  private JdbTable payModeTable;
  private TableScrollPane competitorTableScroll;
  private JPanel competitorTablePanel;
  private JPanel scrollHostPanel;
  private JPanel ratioHostPanel;
  private JPanel rentValPanel2;
  private JLabel rentValLabel;
  private JLabel payModeRowCountLabel;
  private JButton rentValNewButton;
  private JButton rentValDeleteButton;
  private JButton rentValClearButton;
  private JToolBar rentValButtonBar;
  private JLabel hourLabel;
  private JdbTextField hourField;
  private JLabel egcPsFmlLabel;
  private JdbTextField rateAltField;
  private JPanel hourPanel;
  private JdbButton attrButton;
  private StorageDataSet attrSet;
  private JPanel attrPanel;
  private PropertyListPanel attrListPanel;
  private JPanel propertyHostPanel;
  private JLabel propertyLabel;
  private JdbTextField masterField2;
  private JLabel cityLabel;
  private JdbTextField altNameField;
  private JLabel altNameLabel;
  private JdbTextField altCodeField;
  private JButton altButton;
  private Record lmRecord = null;
  private Record copyRecord = null;
  private Record dpsRecord = null;
  private Record areaRecord = null;
  private Record payModeRecord = null;
  private Record cachedCptrRecord = null;
  private Record cptrRecord = null;
  private Record payModeRecord2 = null;
  private boolean lookupInProgress = false;
  private boolean loading = false;
  private BigDecimal minRtDiscRate = null;
  private String highlightFields;
  private String criticalFields;
  private HashMap<String, Boolean> fieldPermissions = new HashMap<String, Boolean>();
  private HashMap<String, JdbTable> detailTables = new HashMap<String, JdbTable>();
  private String areaType;
  private String filterText = "";
  private Pattern codePattern;
  private String namePrefix = "";
  private Pattern namePattern;
  private boolean addressManualDisabled = false;
  private boolean allowCopy = false;

  private String accessCode = null;
  private boolean addressModifiable;

   private RecordSet attrRecordSet = new RecordSet();

   private ArrayList<DataSetAware> awareComponents = new ArrayList<DataSetAware>();

  private Record selectedPersonnel = null;
  private boolean adEnabled = true;
  private boolean competitorEnabled = true;
  private UnitAddressAction unitAddressAction = new UnitAddressAction();
  private EmpNewAction empNewAction = new EmpNewAction();
  protected EmpBatchAction empBatchAction = new EmpBatchAction();
  private EmpDeleteAction empDeleteAction = new EmpDeleteAction();
  private EmpClearAction empClearAction = new EmpClearAction();
  SpFmlNewAction spFmlNewAction = new SpFmlNewAction();
  private SpFmlDeleteAction spFmlDeleteAction = new SpFmlDeleteAction();
  private SpFmlClearAction spFmlClearAction = new SpFmlClearAction();
  private GpFmlNewAction gpFmlNewAction = new GpFmlNewAction();
  private GpFmlDeleteAction gpFmlDeleteAction = new GpFmlDeleteAction();
  private GpFmlClearAction gpFmlClearAction = new GpFmlClearAction();
  private RentValNewAction rentValNewAction = new RentValNewAction();
  private RentValDeleteAction rentValDeleteAction = new RentValDeleteAction();
  private RentValClearAction rentValClearAction = new RentValClearAction();
  private CptrNewAction cptrNewAction = new CptrNewAction();
  private CptrDeleteAction cptrDeleteAction = new CptrDeleteAction();
  private CptrClearAction cptrClearAction = new CptrClearAction();
  private PayModeNewAction payModeNewAction = new PayModeNewAction();
  private PayModeDeleteAction payModeDeleteAction = new PayModeDeleteAction();
  private PayModeClearAction payModeClearAction = new PayModeClearAction();
  private ConnectionConfigureAction connectionConfigureAction = new ConnectionConfigureAction();
  private ControlConfigureAction controlConfigureAction = new ControlConfigureAction();

   /**
    * Enables master fields by ownership. A row may be edited only when CTRL_UNIT_ID is null or
    * equals the current consumer's OWNER_ID. For example, a row with CTRL_UNIT_ID 12 opened under
    * OWNER_ID 12 is editable, but under OWNER_ID 7 it is read-only.
    */
   private void updateComponentAccess() {

   // Only the controlling unit (or a row without one) may edit the master fields
   boolean modifyCtrlInfo = masterDataSet.isNull("CTRL_UNIT_ID")
   || masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(Consumer.
   getDefaultConsumer().getEnv("OWNER_ID"));

   // The raw cast is needed because masterComponents is untyped here. Its keys are the data-aware
   // components and its values are Booleans.
   for (DataSetAware component :
   (Set<DataSetAware>) (Set) masterComponents.keySet()) {
   // Control panel and info panel components, the warehouse field and the address button are skipped
   if (component instanceof Component && (((Component) component).getParent() == controlPanel
           || ((Component) component).getParent() == infoTwoPanel
           || component == dfltSvWarehNumField
           || component == addressButton)) {
   continue;
   }
   // A component mapped to false is left as it is, so the ownership rule never re-enables it.
   if (!(Boolean) masterComponents.get(component)) {
   continue;
   }
   DataSetHelper.enableDataAwareComponent(component,
   modifyCtrlInfo);
   }

   // On a new row the number and code fields are enabled even for a foreign controlling unit,
   // because the identifying fields must be filled before the first post.
   if (masterDataSet.isEditingNewRow()) {

   DataSetHelper.enableDataAwareComponent(
   shopNumField, true);

   DataSetHelper.enableDataAwareComponent(
   shopCodeField, true);
   }

   }

  /**
   * Builds the form, then applies the feature switches. The switches must come after
   * buildComponents, because adComboBox, tabbedPane and competitorPanel exist only once it has
   * run.
   */
  public ShopFrame() {
    setBounds(0, 0, 750, 560);
    adEnabled = AttributeChecker.isEnabled("RETAIL.AD");
    competitorEnabled=AttributeChecker.isEnabled("RETAIL.COMPETITOR");
    formPane.setBottomComponent(new JPanel());
    formPane.getBottomComponent().setVisible(false);
    formPane.setBorder(new EmptyBorder(0,0,0,0));

    // A failure while building is only printed, so the frame still opens. The field accesses below
    // would then throw if building stopped before those fields were created.
    try {
      buildComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

     // When the RETAIL.AD attribute is off, the ad combo stays visible but cannot be used.
     if (!adEnabled) {
     adComboBox.setEnabled(false);
     }

     // When RETAIL.COMPETITOR is off, the whole competitor tab is removed rather than disabled.
     if(!competitorEnabled){
     tabbedPane.remove(competitorPanel);
     }


     // This must be set before pack, so the preferred size is computed with two properties per
     // row.
     this.attrListPanel.propertiesPerRow = 2;

    pack();

    // Any edit in the attribute list marks the frame modified. Without this, attribute-only
    // changes could be lost when the frame is closed or navigated away from.
    this.attrListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
                  public void propertyChange(PropertyChangeEvent e) {
                 setModified(true);
                  }
              });

   }

  /**
   * Adds one employee line for each personnel record picked in the selection dialog. The dialog is
   * limited to the current OWNER_ID and type "EM".
   */
  protected void empDtlBatch() {
    RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(this,
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM", null, true, true);
    // A null result means the dialog was cancelled, and nothing is changed.
    if (recordSet == null) {
      return;
    }
    // A blank pending new row, with no EMPL_ID yet, is discarded rather than posted, so it does
    // not become an empty line. Any other pending edit is posted first, so the inserts below start
    // from a settled row.
    if (empDataSet.isEditingNewRow() && empDataSet.isNull("EMPL_ID")) {
      empDataSet.cancel();
    } else {
      empDataSet.post();
    }
    // Each pick is posted on its own. A failure part way through leaves the earlier lines
    // inserted. If the result set is empty, no lines are added.
    for (int i = 0; i < recordSet.recordCount(); i++) {
      selectedPersonnel = recordSet.getRecord(i);
      empDataSet.insertRow(false);
      empDataSet.setString("EMPL_NUM", selectedPersonnel.getField("PRSNL_NUM").getString());
      empDataSet.post();
    }
  }

  /**
   * Refreshes action and component states after every status change of the master row.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    // Unit address is allowed only on an existing, unmodified row, and only when allowCopy is set.
    boolean addressEnabled = !masterDataSet.isEmpty() && !isModified() && allowCopy;
    // Set twice so that a change event always fires
    unitAddressAction.setEnabled(!addressEnabled);
    unitAddressAction.setEnabled(addressEnabled);
    if (masterDataSet.isEmpty()) {
      extendObjectLabel.setVisible(false);
      ownerPanel.setEnabled(false);
      infoLabel.setVisible(false);
    }
    // With no rows and no pending insert there is nothing to edit, so every aware component is
    // disabled. Otherwise the row-level permission from canModifyRow decides.
    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware component : awareComponents) {
        DataSetHelper.enableDataAwareComponent(component, false);
      }
    } else {
      boolean canModifyRow = canModifyRow();
      for (DataSetAware component : awareComponents) {
        DataSetHelper.enableDataAwareComponent(component, canModifyRow);
      }
    }
    // Connection and control configuration need a saved row that is linked to an external system
    // through EX_SYS_ID.
    boolean exSysEnabled = !masterDataSet.isEmpty() && !isModified() && !masterDataSet.isNull("EX_SYS_ID");
    // As with the address action, the state is set twice so a change event always fires.
    connectionConfigureAction.setEnabled(!exSysEnabled);
    connectionConfigureAction.setEnabled(exSysEnabled);
    controlConfigureAction.setEnabled(!exSysEnabled);
    controlConfigureAction.setEnabled(exSysEnabled);
  }

  /**
   * Deletes every employee line of the current master.
   */
  private class EmpClearAction
  extends AbstractAction {
  EmpClearAction() {
  super(DataModel.getDefault().getCaption(
  "CLEAR_LINES"),
  null);
  // The icon is loaded only at runtime, so the form designer does not depend on the resource path.
  if (!Beans.isDesignTime()) {
  putValue(Action.SMALL_ICON,
  new ImageIcon(this.getClass().
  getClassLoader().
  getResource(
  "com/jalratro/workbench/resources/buttons/clearDetail.png")));
  }
  putValue(Action.SHORT_DESCRIPTION,
  DataModel.getDefault().getCaption(
  "CLEAR_LINES"));
  }

  public void actionPerformed(ActionEvent e) {
  // The guard skips a closed dataset. It also skips an empty one that has no pending insert, so
  // only real lines or an unposted new row are cleared.
  if (!empDataSet.isOpen() ||
  empDataSet.isEmpty() &&
  !empDataSet.isEditingNewRow()) {
  return;
  }
  empDataSet.deleteAllRows();
  }
  }

  /**
   * Deletes every gpFml line. The guard works the same way as in EmpClearAction.
   */
  private class GpFmlClearAction
  extends AbstractAction {
  GpFmlClearAction() {
  super(DataModel.getDefault().getCaption(
  "CLEAR_LINES"),
  null);
  if (!Beans.isDesignTime()) {
  putValue(Action.SMALL_ICON,
  new ImageIcon(this.getClass().
  getClassLoader().
  getResource(
  "com/jalratro/workbench/resources/buttons/clearDetail.png")));
  }
  putValue(Action.SHORT_DESCRIPTION,
  DataModel.getDefault().getCaption(
  "CLEAR_LINES"));
  }

  public void actionPerformed(ActionEvent e) {
  if (!gpFmlDataSet.isOpen() ||
  gpFmlDataSet.isEmpty() &&
  !gpFmlDataSet.isEditingNewRow()) {
  return;
  }
  gpFmlDataSet.deleteAllRows();
  }
  }

  /**
   * Deletes every rentVal line. The guard works the same way as in EmpClearAction.
   */
  private class RentValClearAction
  extends AbstractAction {
  RentValClearAction() {
  super(DataModel.getDefault().getCaption(
  "CLEAR_LINES"),
  null);
  if (!Beans.isDesignTime()) {
  putValue(Action.SMALL_ICON,
  new ImageIcon(this.getClass().
  getClassLoader().
  getResource(
  "com/jalratro/workbench/resources/buttons/clearDetail.png")));
  }
  putValue(Action.SHORT_DESCRIPTION,
  DataModel.getDefault().getCaption(
  "CLEAR_LINES"));
  }

  public void actionPerformed(ActionEvent e) {
  if (!rentValDataSet.isOpen() ||
  rentValDataSet.isEmpty() &&
  !rentValDataSet.isEditingNewRow()) {
  return;
  }
  rentValDataSet.deleteAllRows();
  }
  }

  /**
   * Deletes every spFml line. The guard works the same way as in EmpClearAction.
   */
  private class SpFmlClearAction
  extends AbstractAction {
  SpFmlClearAction() {
  super(DataModel.getDefault().getCaption(
  "CLEAR_LINES"),
  null);
  if (!Beans.isDesignTime()) {
  putValue(Action.SMALL_ICON,
  new ImageIcon(this.getClass().
  getClassLoader().
  getResource(
  "com/jalratro/workbench/resources/buttons/clearDetail.png")));
  }
  putValue(Action.SHORT_DESCRIPTION,
  DataModel.getDefault().getCaption(
  "CLEAR_LINES"));
  }

  public void actionPerformed(ActionEvent e) {
  if (!spFmlDataSet.isOpen() ||
  spFmlDataSet.isEmpty() &&
  !spFmlDataSet.isEditingNewRow()) {
  return;
  }
  spFmlDataSet.deleteAllRows();
  }
  }

  /**
   * Appends an empty spFml line, but only when the dataset is open.
   */
  private class SpFmlNewAction
  extends AbstractAction {
  SpFmlNewAction() {
  super(DataModel.getDefault().getCaption("NEW_LINE"),
  null);
  if (!Beans.isDesignTime()) {
  putValue(Action.SMALL_ICON,
  new ImageIcon(this.getClass().
  getClassLoader().
  getResource(
  "com/jalratro/workbench/resources/buttons/addDetail.png")));
  }
  putValue(Action.SHORT_DESCRIPTION,
  DataModel.getDefault().getCaption("NEW_LINE"));
  }

  public void actionPerformed(ActionEvent e) {
  if (!spFmlDataSet.isOpen()) {
  return;
  }
  try {
    spFmlDataSet.insertRow(false);
  }
  catch (DataSetException ex) {
    if (DataSetException.
    getExceptionListeners() !=
    null) {
      DataSetException.
      getExceptionListeners().
      dispatch(new ExceptionEvent(
      spFmlDataSet, spFmlTable, ex));
    } else {
      throw ex;
    }
  }
  }
  }

}

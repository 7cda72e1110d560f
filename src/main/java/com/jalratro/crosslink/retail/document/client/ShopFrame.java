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
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.config.client.AreaSelectDialog;
import com.jalratro.crosslink.config.intf.Area;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.ad.intf.AdSchedule;
import com.jalratro.crosslink.retail.config.client.PaymentModeFrame;
import com.jalratro.crosslink.retail.config.intf.PaymentMode;
import com.jalratro.crosslink.retail.document.intf.Competitor;
import com.jalratro.crosslink.retail.document.intf.DepartmentStore;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Fills in state it inherits from MasterDetailFrame: masterDataSet, masterComponents,
 * masterLoading, the detail registries and the canView, canInsert, canModify and canDelete flags.
 * Most fields below are widgets that buildComponents creates. In several places buildComponents
 * points two fields at one object, such as bankCombo and sharedCombo, so either name reaches the
 * same widget, and later methods use whichever name they were written with.
 */
public class ShopFrame extends MasterDetailFrame {
  // Widgets the layout code builds and uses; their declarations were missing.
  private JLabel shopCodeLabel;
  private JPanel shopCodePanel;
  private JdbButton shopCodeButton;
  private JLabel shopNumLabel;
  private JLabel shopNameLabel;
  private JdbTextField shopNameField;
  private JPanel basicInfoPanel;
  private JLabel licTypeLabel;
  private JdbComboBox licTypeCombo;
  private JdbTextField licNumField;
  private JLabel sharedLabel;
  private JdbComboBox sharedCombo;
  private JdbTextField inputCodeField;
  private JLabel seqNumLabel;
  private JdbTextField seqNumField;
  private JLabel unitStatusLabel;
  private JdbComboBox unitStatusCombo;
  private JPanel basicInfoSpacerPanel;
  private JPanel contactInfoPanel;
  private JLabel telNumLabel;
  private JdbTextField telNumField;
  private JdbTextField faxNumField;
  private JLabel emailAddrLabel;
  private JdbTextField emailAddrField;
  private JdbTextField postcodeField;
  private JLabel provinceLabel;
  private JdbTextField provinceField;
  private JLabel districtLabel;
  private JdbTextField districtField;
  private JdbTextField addressField;
  private JLabel lmNameLabel;
  private JdbTextField lmNameField;
  private JPanel contactInfoSpacerPanel;
  private JPanel infoOnePanel;
  private JLabel brandLabel;
  private JPanel brandPanel;
  private JdbComboBox brandCombo;
  private JdbButton brandButton;
  private JPanel shopAreaCodePanel;
  private JdbTextField shopAreaCodeField;
  private JdbButton shopAreaCodeButton;
  private JLabel shopAreaNameLabel;
  private JdbTextField shopAreaNameField;
  private JLabel dpsIdLabel;
  private JPanel dpsIdPanel;
  private JdbTextField dpsIdField;
  private JdbButton dpsIdButton;
  private JLabel dpsNameLabel;
  private JdbTextField dpsNameField;
  private JLabel dfltRccLabel;
  private JdbComboBox dfltRccCombo;
  private JdbDatePicker openDatePicker;
  private JdbDatePicker clsDatePicker;
  private JdbTextField atFlrField;
  private JLabel pntAccFmlLabel;
  private JdbTextField pntAccFmlField;
  private JdbTextField egcPsFmlField;
  private JdbComboBox ccEnabledCombo;
  private JPanel manNumPanel;
  private JdbButton manNumButton;
  private JLabel manNameLabel;
  private JdbTextField manNameField;
  private TableScrollPane cptrScrollPane;
  private JPanel cptrPanel;
  private JToolBar cptrToolBar;
  private JButton cptrNewButton;
  private JButton cptrDeleteButton;
  private JButton cptrClearButton;
  private JPanel cptrFooterPanel;
  private JPanel cptrFooterFillPanel;
  private JPanel cptrRowCountPanel;
  private JLabel cptrRowCountCaption;
  private JLabel cptrRowCountLabel;
  private TableScrollPane payModeScrollPane;
  private JPanel payModePanel;
  private JToolBar payModeToolBar;
  private JButton payModeNewButton;
  private JButton payModeDeleteButton;
  private JButton payModeClearButton;
  private JPanel payModeFooterPanel;
  private JPanel payModeFooterFillPanel;
  private JPanel payModeRowCountPanel;
  private JLabel payModeRowCountCaption;
  /**
   * Attribute rows of the shop (ATTR_TYPE, ATTR_VAL). buildComponents stores the same object in
   * attrSet, and the rest of the class uses that name.
   */
  private StorageDataSet shopAttrDataSet;
  private JPanel shopAttrPanel;
  /**
   * Same object as attrListPanel. prepared builds its editors from the attribute types, the load
   * listener fills it, and beforeSave reads values back out of it.
   */
  private PropertyListPanel propertyListPanel;
  private JPanel shopAttrSpacerPanel;
  private JPanel remarksPanel;
  private JdbTextArea remarksTextArea;
  private JdbTextField nameField;
  private JLabel vipDiscFmlLabel;

  private JdbTextField pntEncFmlField;
  private JdbTextField codeField;
  private JLabel pntEncFmlLabel;
  private JdbTextField cmsUnitNameField;
  private JLabel cmsUnitNameLabel;
  private JdbButton cmsButton;
  private JdbTextField cmsUnitNumField;
  private JPanel cmsUnitNumPanel;

  private JLabel cmsUnitNumLabel;
  private JLabel cmsUnitIdLabel;
  private JLabel empRowCountLabel;

  private JLabel empRowCountCaption;
  private JLabel empRowCountLabel2;
  private JPanel empRowCountPanel;

  private JPanel empFooterFillPanel;

  private JPanel empFooterPanel;
  private JPanel detailPanel;
  private JPanel buttonPanel;
  private JdbTable empTable;

  private TableScrollPane empScrollPane;

  private JButton empClearButton;

  private JButton empDeleteButton;

  private JButton empNewButton;

  private JButton empBatchButton;
  private TableScrollPane dataTableScroll;
  private JButton actionButton1;
  private JButton actionButton2;
  private JButton actionButton3;
  private JButton actionButton4;
  private JToolBar empToolBar;
  private JPanel empTabPanel;
  private JTabbedPane tabbedPane;

  private JdbTextField minRtDiscRateField;
  private JdbTextField amountField;
  private JLabel minRtDiscRateLabel;
  private JLabel parnOwnerCodeLabel;
  private JdbTextField parnOwnerCodeField;

  private JLabel label;

  private JdbTextField parnOwnerNameField;
  private JdbTextField noteField;
  private JPanel parnOwnerCodePanel;

  private JdbButton parnOwnerCodeButton;
  private JdbButton ctButton;

  private JLabel noteLabel;
  private JLabel parnOwnerNameLabel;
  private JPanel infoTwoSpacerPanel;
  private JdbComboBox isCmsCombo;
  private JLabel isCmsLabel;
  private JPanel infoTwoPanel;

  private JdbButton lmCodeButton;
  private JdbButton detailButton;
  private JdbTextField lmCodeField;

  private JPanel lmCodePanel;

  private JScrollPane remarksScrollPane;

  private JdbButton dfltSvWarehNumButton;
  private JPanel addressPanel;
  private JScrollPane addressScroll;
  private JdbButton addressButton;
  private JdbTextField dfltSvWarehNumField;
  private JPanel dfltSvWarehNumPanel;
  private JdbComboBox shopModeCombo;
  private JLabel shopStlModeLabel;

  private JdbComboBox shopStlModeCombo;
  private JdbComboBox countryCombo;
  private JLabel shopModeLabel;

  private JdbTextField ctrlUnitNameField;

  private JLabel ctrlUnitNameLabel;
  private JdbTextField cityField;
  private JLabel cityLabel2;
  private JdbTextField ctrlUnitCodeField;

  private JLabel ctrlUnitCodeLabel;
  private JLabel captionLabel;
  private JdbComboBox recruitableCombo;
  private JLabel recruitableLabel;
  private JdbLabel updTimeValueLabel;
  private JLabel updTimeLabel;
  private JdbLabel oprNameValueLabel;

  private JdbLabel oprCodeValueLabel;

  private JLabel oprLabel;
  private JdbLabel countLabel;
  private JLabel countCaption;
  private JLabel infoLabel;

  private StorageDataSet loadedSet1;
  private JLabel extendObjectLabel;
  private JPanel footerRightPanel;

  private JPanel footerLeftPanel;
  private JPanel dtlPanel;
  private JButton mainToolbarButtonA;
  private JButton mainToolbarButtonB;

  /**
   * Each of these pick-list data sets is created empty in buildComponents and filled only in
   * prepared, from the array that prepareData returns.
   */
  private StorageDataSet shopStatusDataSet;
  private StorageDataSet ledgerDataSet;
  /**
   * Pick list behind BRAND_NAME. prepared adds a row with a null BRAND_ID, so picking that row
   * clears the brand.
   */
  private StorageDataSet brandDataSet;

  /**
   * Pick list behind RCC_NAME. prepared puts a row with a null RCC_ID and an empty name first, so
   * the combo can show no RCC.
   */
  private StorageDataSet rccDataSet;
  /**
   * Competitor detail rows. The same object is also stored in cptrDataSet2, the name that the
   * actions, validateDetail and linkDetailDataSets use.
   */
  private StorageDataSet cptrDataSet;
  private StorageDataSet exSysDataSet;

  private StorageDataSet salesLvlDataSet;
  private StorageDataSet cycleDataSet;
  private StorageDataSet acrLvlDataSet;

  private StorageDataSet shopPropDataSet;
  private StorageDataSet feeDataSet;
  /**
   * Ad schedules for the ADS_NAME pick list. It is loaded only when adEnabled is true, so with ads
   * off it stays empty.
   */
  private StorageDataSet adsDataSet;

  private StorageDataSet shopTypeDataSet;

  private StorageDataSet shopModeDataSet;

  private StorageDataSet shopStlModeDataSet;
  private StorageDataSet loadedSet4;
  private StorageDataSet loadedSet8;
  private StorageDataSet hourDataSet;
  /**
   * Rent values by date range. Its tab is enabled only while UNIV_RENT_VAL reads false, and
   * validateDetail requires FROM_DATE, TO_DATE and RENT_VAL in each row.
   */
  private StorageDataSet rentValDataSet;
  /**
   * Employee detail rows. EMPL_NUM is typed or picked, and its change listener fills EMPL_ID and
   * EMPL_NAME. prepareData makes EMPL_ID the row key.
   */
  private StorageDataSet empDataSet;
  /**
   * Formula rows keyed by FROM_DATE, TO_DATE and PAY_MODE_ID. Its tab is enabled only while
   * UNIV_SP_FML reads false.
   */
  private StorageDataSet spFmlDataSet;
  /**
   * Group formula rows keyed by FROM_DATE and TO_DATE. Their formula columns mirror the formula
   * fields on the master row.
   */
  private StorageDataSet gpFmlDataSet;

  private javax.swing.JLabel lmCodeLabel;
  private JLabel dataLabel;
  private StorageDataSet licTypeDataSet;

  /**
   * Filled from the BOOLEAN code list and shared by every yes/no pick list of the master row:
   * IS_CMS, UNIV_RENT_VAL, UNIV_SP_FML, VIP_ACPT, DEP_ACPT, CT_DEP, CC_ENABLED, SV_ENABLED,
   * RECRUITABLE and SHARED.
   */
  private StorageDataSet yesNoDataSet;

  private StorageDataSet unitStatusDataSet;

  private JLabel rentValRowCountLabel;

  private JLabel rentValRowCountCaption;

  private JPanel rentValRowCountPanel;

  private JPanel rentValFooterFillPanel;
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

  private JButton gpFmlClearButton;

  private JButton gpFmlDeleteButton;

  private JButton gpFmlNewButton;

  private JLabel gpFmlRowCountLabel;

  private JLabel gpFmlRowCountCaption;

  private JPanel gpFmlRowCountPanel;

  private JPanel gpFmlFooterFillPanel;

  private JPanel gpFmlFooterPanel;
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

  private JLabel dfltSvWarehNumLabel;
  private JLabel dfltSvWarehIdLabel;
  private JdbComboBox adComboBox;
  private JLabel adsNameLabel;

  private JdbTextField spFmlField;
  private JdbTextField percentField;
  private JLabel spFmlLabel;

  private JdbComboBox vipAcptCombo;
  /**
   * Same combo as vipAcptCombo; both names are assigned in one statement in buildComponents.
   * validateMaster focuses this name when VIP_ACPT is null.
   */
  private JdbComboBox periodCombo;
  private JLabel vipAcptLabel;

  private JdbComboBox depAcptCombo;
  /**
   * Same combo as depAcptCombo. validateMaster focuses it when DEP_ACPT is null.
   */
  private JdbComboBox currencyCombo;
  private JLabel depAcptLabel;

  private JdbComboBox univSpFmlCombo;
  private JdbComboBox modeCombo;
  private JLabel univSpFmlLabel;

  private JdbTextField rentValField;
  private JdbTextField rateField;
  private JLabel rentValLabel2;
  private JdbComboBox channelCombo;
  private JLabel univRentValLabel;

  private JPanel infoOneSpacerPanel;

  private JdbComboBox shopStatusCombo;
  private JPanel channelPanel;
  /**
   * Same combo as shopStatusCombo. validateMaster focuses it when SHOP_STATUS is null.
   */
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

  private JdbComboBox shopPropCombo;
  private JdbComboBox rankCombo;
  private JLabel shopPropLabel;

  private javax.swing.JLabel acrLvlLabel;
  private JdbComboBox acrLvlCombo;
  private JLabel acreageLabel2;
  private JdbComboBox ctDepCombo;
  private JLabel ctDepLabel;
  private JdbTextField parnShopNameField;
  private JLabel parnShopNameLabel;

  private JdbButton parnShopNumButton;
  private JdbButton ctButton2;
  private JdbTextField parnShopNumField;

  private JPanel parnShopNumPanel;
  private JPanel ownerPanel;
  private JLabel parnShopNumLabel;
  private JdbTextField fsclDateField;

  private JLabel fsclDateLabel;
  private JLabel contactLabel;
  private JdbTextField acreageField;
  private JLabel acreageLabel;

  // Builds the data sets with their columns and lays out the form, its tabs and tool bars.
  private void buildComponents() throws Exception {
    // Local alias for the inherited masterDataSet; every master binding below goes through it.
    StorageDataSet masterDataSet = this.masterDataSet;
    yesNoDataSet = new StorageDataSet();
    unitStatusDataSet = new StorageDataSet();
    licTypeDataSet = new StorageDataSet();
    shopTypeDataSet = new StorageDataSet();
    shopPropDataSet = new StorageDataSet();
    shopModeDataSet = new StorageDataSet();
    shopStlModeDataSet = new StorageDataSet();
    adsDataSet = new StorageDataSet();
    acrLvlDataSet = new StorageDataSet();
    salesLvlDataSet = new StorageDataSet();
    shopStatusDataSet = new StorageDataSet();
    brandDataSet = new StorageDataSet();
    rccDataSet = new StorageDataSet();
    exSysDataSet = new StorageDataSet();
    // A column hidden with setVisible(0) holds an id or a code. The user sees and edits the
    // matching number, name or description column instead.
    Column shopIdColumn = new Column();
    shopIdColumn.setModel("SHOP.SHOP_ID");
    shopIdColumn.setVisible(0);
    Column shopCodeColumn = new Column();
    shopCodeColumn.setModel("SHOP.SHOP_CODE");
    // Marked custom-editable and given a custom edit listener, so the JdbButton bound to SHOP_CODE
    // opens a unit selection dialog. The code it returns is written to the column, which runs the
    // change listener just like a typed value.
    shopCodeColumn.setCustomEditable(true);
    // The change listener trims every new SHOP_CODE and checks it against the configured pattern.
    // On a new row it also copies the matching unit's data into the row.
    shopCodeColumn.addColumnChangeListener(new MasterDataSetShopCodeColumnChangeListener());
    shopCodeColumn.addColumnCustomEditListener(new MasterDataSetShopCodeColumnCustomEditListener());
    Column ownerIdColumn = new Column();
    ownerIdColumn.setModel("SYS_UNIT_OWNER.OWNER_ID");
    ownerIdColumn.setVisible(0);
    Column shopNumColumn = new Column();
    // Checks each changed SHOP_NUM against the number rule held in namePrefix.
    shopNumColumn.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
    shopNumColumn.setModel("SHOP.SHOP_NUM");
    Column shopNameColumn = new Column();
    shopNameColumn.setModel("SHOP.SHOP_NAME");
    Column shopTypeColumn = new Column();
    shopTypeColumn.setModel("SHOP.SHOP_TYPE");
    // Any SHOP_TYPE other than CT clears the parent shop columns; see
    // MasterDataSetShopTypeColumnChangeListener.
    shopTypeColumn.addColumnChangeListener(new MasterDataSetShopTypeColumnChangeListener());
    shopTypeColumn.setVisible(0);
    Column shopTypeDescColumn = new Column();
    shopTypeDescColumn.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
    // DataExpress pick list: choosing a DESCRIPTION in shopTypeDataSet writes its CODE into
    // SHOP_TYPE, and SHOP_TYPE_DESC shows the DESCRIPTION that matches the current code. Every
    // *_DESC column below follows the same pattern with its own code list.
    shopTypeDescColumn.setPickList(new PickListDescriptor(shopTypeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SHOP_TYPE"}, "DESCRIPTION", true));
    Column parnShopIdColumn = new Column();
    parnShopIdColumn.setModel("SHOP.PARN_SHOP_ID");
    parnShopIdColumn.setVisible(0);
    Column parnShopNumColumn = new Column();
    parnShopNumColumn.setModel("PARN_SHOP.PARN_SHOP_NUM");
    parnShopNumColumn.setCustomEditable(true);
    // The parent shop number is resolved against units of class SM, under the parent owner when
    // one is set.
    parnShopNumColumn.addColumnChangeListener(new MasterDataSetParnShopNumColumnChangeListener());
    parnShopNumColumn.addColumnCustomEditListener(new MasterDataSetParnShopNumColumnCustomEditListener());
    Column parnShopNameColumn = new Column();
    parnShopNameColumn.setModel("PARN_SHOP.PARN_SHOP_NAME");
    Column parnOwnerIdColumn = new Column();
    parnOwnerIdColumn.setModel("PARN_OWNER.PARN_OWNER_ID");
    parnOwnerIdColumn.setVisible(0);
    Column parnOwnerCodeColumn = new Column();
    parnOwnerCodeColumn.setModel("PARN_OWNER.PARN_OWNER_CODE");
    // Resolves the parent owner code to PARN_OWNER_ID and PARN_OWNER_NAME, and clears any parent
    // shop chosen under the previous owner.
    parnOwnerCodeColumn.addColumnChangeListener(new MasterDataSetParnOwnerCodeColumnChangeListener());
    parnOwnerCodeColumn.addColumnCustomEditListener(new MasterDataSetParnOwnerCodeColumnCustomEditListener());
    Column parnOwnerNameColumn = new Column();
    parnOwnerNameColumn.setModel("PARN_OWNER.PARN_OWNER_NAME");
    Column isCmsColumn = new Column();
    isCmsColumn.setModel("SHOP.IS_CMS");
    // Turning IS_CMS off clears the CMS unit columns, and the listener calls showRowStatus, which
    // then locks the CMS unit field and button.
    isCmsColumn.addColumnChangeListener(new MasterDataSetIsCmsColumnChangeListener());
    isCmsColumn.setVisible(0);
    Column isCmsDescColumn = new Column();
    isCmsDescColumn.setModel("SYS_CODE_DESC.IS_CMS_DESC");
    // Yes/no flags all use yesNoDataSet, the BOOLEAN code list, as their pick list.
    isCmsDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"IS_CMS"}, "DESCRIPTION", true));
    Column cmsUnitIdColumn = new Column();
    cmsUnitIdColumn.setModel("SHOP.CMS_UNIT_ID");
    cmsUnitIdColumn.setVisible(0);
    Column cmsUnitNumColumn = new Column();
    cmsUnitNumColumn.setModel("CMS_UNIT.CMS_UNIT_NUM");
    // The CMS unit number is resolved against units of class VE of the current owner.
    cmsUnitNumColumn.addColumnCustomEditListener(new MasterDataSetCmsUnitNumColumnCustomEditListener());
    cmsUnitNumColumn.addColumnChangeListener(new MasterDataSetCmsUnitNumColumnChangeListener());
    cmsUnitNumColumn.setCustomEditable(true);
    Column cmsUnitNameColumn = new Column();
    cmsUnitNameColumn.setModel("CMS_UNIT.CMS_UNIT_NAME");
    Column shopPropColumn = new Column();
    shopPropColumn.setModel("SHOP.SHOP_PROP");
    shopPropColumn.setVisible(0);
    Column shopPropDescColumn = new Column();
    shopPropDescColumn.setModel("SYS_CODE_DESC.SHOP_PROP_DESC");
    shopPropDescColumn.setPickList(new PickListDescriptor(shopPropDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SHOP_PROP"}, "DESCRIPTION", true));
    Column shopModeColumn = new Column();
    shopModeColumn.setModel("SHOP.SHOP_MODE");
    shopModeColumn.setVisible(0);
    Column shopModeDescColumn = new Column();
    shopModeDescColumn.setModel("SYS_CODE_DESC.SHOP_MODE_DESC");
    shopModeDescColumn.setPickList(new PickListDescriptor(shopModeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SHOP_MODE"}, "DESCRIPTION", true));
    Column shopStlModeColumn = new Column();
    shopStlModeColumn.setModel("SHOP.SHOP_STL_MODE");
    shopStlModeColumn.setVisible(0);
    Column shopStlModeDescColumn = new Column();
    shopStlModeDescColumn.setModel("SYS_CODE_DESC.SHOP_STL_MODE_DESC");
    shopStlModeDescColumn.setPickList(new PickListDescriptor(shopStlModeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SHOP_STL_MODE"}, "DESCRIPTION", true));
    Column openDateColumn = new Column();
    openDateColumn.setModel("SHOP.OPEN_DATE");
    Column clsDateColumn = new Column();
    clsDateColumn.setModel("SHOP.CLS_DATE");
    Column acreageColumn = new Column();
    acreageColumn.setModel("SHOP.ACREAGE");
    Column acrLvlColumn = new Column();
    acrLvlColumn.setModel("SHOP.ACR_LVL");
    acrLvlColumn.setVisible(0);
    Column acrLvlDescColumn = new Column();
    acrLvlDescColumn.setModel("SYS_CODE_DESC.ACR_LVL_DESC");
    acrLvlDescColumn.setPickList(new PickListDescriptor(acrLvlDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"ACR_LVL"}, "DESCRIPTION", true));
    Column salesLvlColumn = new Column();
    salesLvlColumn.setModel("SHOP.SALES_LVL");
    salesLvlColumn.setVisible(0);
    Column salesLvlDescColumn = new Column();
    salesLvlDescColumn.setModel("SYS_CODE_DESC.SALES_LVL_DESC");
    salesLvlDescColumn.setPickList(new PickListDescriptor(salesLvlDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SALES_LVL"}, "DESCRIPTION", true));
    Column admWgtColumn = new Column();
    admWgtColumn.setModel("SHOP.ADM_WGT");
    Column abeValColumn = new Column();
    abeValColumn.setModel("SHOP.ABE_VAL");
    Column minRtDiscRateColumn = new Column();
    minRtDiscRateColumn.setModel("SHOP.MIN_RT_DISC_RATE");
    Column gcFmlColumn = new Column();
    gcFmlColumn.setModel("SHOP.GC_FML");
    Column vipDiscFmlColumn = new Column();
    vipDiscFmlColumn.setModel("SHOP.VIP_DISC_FML");
    Column pntAccFmlColumn = new Column();
    pntAccFmlColumn.setModel("SHOP.PNT_ACC_FML");
    Column pntEncFmlColumn = new Column();
    pntEncFmlColumn.setModel("SHOP.PNT_ENC_FML");
    Column egcPsFmlColumn = new Column();
    egcPsFmlColumn.setModel("SHOP.EGC_PS_FML");
    Column univRentValColumn = new Column();
    // Flipping UNIV_RENT_VAL enables or disables the rent-value tab at once.
    univRentValColumn.addColumnChangeListener(new MasterDataSetUnivRentValColumnChangeListener());
    univRentValColumn.setModel("SHOP.UNIV_RENT_VAL");
    univRentValColumn.setVisible(0);
    Column univRentValDescColumn = new Column();
    univRentValDescColumn.setModel("SYS_CODE_DESC.UNIV_RENT_VAL_DESC");
    univRentValDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"UNIV_RENT_VAL"}, "DESCRIPTION", true));
    Column rentValColumn = new Column();
    rentValColumn.setModel("SHOP.RENT_VAL");
    Column univSpFmlColumn = new Column();
    // Flipping UNIV_SP_FML enables or disables the formula tab at once.
    univSpFmlColumn.addColumnChangeListener(new MasterDataSetUnivSpFmlColumnChangeListener());
    univSpFmlColumn.setModel("SHOP.UNIV_SP_FML");
    univSpFmlColumn.setVisible(0);
    Column univSpFmlDescColumn = new Column();
    univSpFmlDescColumn.setModel("SYS_CODE_DESC.UNIV_SP_FML_DESC");
    univSpFmlDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"UNIV_SP_FML"}, "DESCRIPTION", true));
    Column vipAcptColumn = new Column();
    vipAcptColumn.setModel("SHOP.VIP_ACPT");
    vipAcptColumn.setVisible(0);
    Column vipAcptDescColumn = new Column();
    vipAcptDescColumn.setModel("SYS_CODE_DESC.VIP_ACPT_DESC");
    vipAcptDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"VIP_ACPT"}, "DESCRIPTION", true));
    Column depAcptColumn = new Column();
    depAcptColumn.setModel("SHOP.DEP_ACPT");
    depAcptColumn.setVisible(0);
    Column depAcptDescColumn = new Column();
    depAcptDescColumn.setModel("SYS_CODE_DESC.DEP_ACPT_DESC");
    depAcptDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"DEP_ACPT"}, "DESCRIPTION", true));
    Column spFmlColumn = new Column();
    spFmlColumn.setModel("SHOP.SP_FML");
    Column ctDepColumn = new Column();
    ctDepColumn.setModel("SHOP.CT_DEP");
    ctDepColumn.setVisible(0);
    Column ctDepDescColumn = new Column();
    ctDepDescColumn.setModel("SYS_CODE_DESC.CT_DEP_DESC");
    ctDepDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"CT_DEP"}, "DESCRIPTION", true));
    Column ccEnabledColumn = new Column();
    ccEnabledColumn.setModel("SHOP.CC_ENABLED");
    ccEnabledColumn.setVisible(0);
    Column ccEnabledDescColumn = new Column();
    ccEnabledDescColumn.setModel("SYS_CODE_DESC.CC_ENABLED_DESC");
    ccEnabledDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"CC_ENABLED"}, "DESCRIPTION", true));
    Column svEnabledColumn = new Column();
    svEnabledColumn.setModel("SHOP.SV_ENABLED");
    svEnabledColumn.setVisible(0);
    Column svEnabledDescColumn = new Column();
    svEnabledDescColumn.setModel("SYS_CODE_DESC.SV_ENABLED_DESC");
    svEnabledDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SV_ENABLED"}, "DESCRIPTION", true));
    Column dfltSvWarehIdColumn = new Column();
    dfltSvWarehIdColumn.setModel("SHOP.DFLT_SV_WAREH_ID");
    dfltSvWarehIdColumn.setVisible(0);
    Column dfltSvWarehNumColumn = new Column();
    dfltSvWarehNumColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM");
    dfltSvWarehNumColumn.setCustomEditable(true);
    // The default warehouse number is resolved against units of class WH of the current owner.
    dfltSvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltSvWarhNumColumnCustomEditListener());
    dfltSvWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltSvWarhNumColumnChangeListener());
    Column dfltSvWarehNameColumn = new Column();
    dfltSvWarehNameColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME");
    Column adsIdColumn = new Column();
    adsIdColumn.setModel("SHOP.ADS_ID");
    adsIdColumn.setVisible(0);
    // Both listeners on ADS_ID do nothing. The ad is chosen through the ADS_NAME pick list, which
    // writes ADS_ID.
    adsIdColumn.addColumnChangeListener(new MasterDataSetAdsIdColumnChangeListener());
    adsIdColumn.addColumnCustomEditListener(new MasterDataSetAdsIdColumnCustomEditListener());
    Column adsNameColumn = new Column();
    adsNameColumn.setModel("ADS.ADS_NAME");
    // With the ads feature on, ADS_NAME is a pick list over adsDataSet that writes ADS_ID. With it
    // off, the name column is only hidden; prepared leaves adsDataSet empty and the constructor
    // disables adComboBox.
    if (adEnabled) {
      adsNameColumn.setPickList(new PickListDescriptor(adsDataSet, new String[] {"ADS_ID"},
          new String[] {"ADS_NAME"}, new String[] {"ADS_ID"}, "ADS_NAME", true));
    } else {
      adsNameColumn.setVisible(0);
    }
    Column manIdColumn = new Column();
    manIdColumn.setModel("SHOP.MAN_ID");
    manIdColumn.setVisible(0);
    Column manNumColumn = new Column();
    manNumColumn.setModel("MAN.MAN_NUM");
    manNumColumn.addColumnCustomEditListener(new MasterDataSetManNumColumnCustomEditListener());
    manNumColumn.addColumnChangeListener(new MasterDataSetManNumColumnChangeListener());
    Column manNameColumn = new Column();
    manNameColumn.setModel("MAN.MAN_NAME");
    Column fsclDateColumn = new Column();
    fsclDateColumn.setModel("SHOP.FSCL_DATE");
    Column shopStatusColumn = new Column();
    shopStatusColumn.setModel("SHOP.SHOP_STATUS");
    shopStatusColumn.setVisible(0);
    Column shopStatusDescColumn = new Column();
    shopStatusDescColumn.setModel("SYS_CODE_DESC.SHOP_STATUS_DESC");
    shopStatusDescColumn.setPickList(new PickListDescriptor(shopStatusDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SHOP_STATUS"}, "DESCRIPTION", true));
    Column licTypeColumn = new Column();
    licTypeColumn.setModel("SHOP.LIC_TYPE");
    licTypeColumn.setVisible(0);
    Column licTypeDescColumn = new Column();
    licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
    licTypeDescColumn.setPickList(new PickListDescriptor(licTypeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"LIC_TYPE"}, "DESCRIPTION", true));
    Column licNumColumn = new Column();
    licNumColumn.setModel("SHOP.LIC_NUM");
    Column telNumColumn = new Column();
    telNumColumn.setModel("SHOP.TEL_NUM");
    Column faxNumColumn = new Column();
    faxNumColumn.setModel("SHOP.FAX_NUM");
    Column emailAddrColumn = new Column();
    emailAddrColumn.setModel("SHOP.EMAIL_ADDR");
    Column websiteColumn = new Column();
    websiteColumn.setModel("SHOP.WEBSITE");
    Column postcodeColumn = new Column();
    postcodeColumn.setModel("SHOP.POSTCODE");
    Column provinceColumn = new Column();
    provinceColumn.setModel("SYS_UNIT.PROVINCE");
    Column cityColumn = new Column();
    cityColumn.setModel("SYS_UNIT.CITY");
    Column districtColumn = new Column();
    districtColumn.setModel("SYS_UNIT.DISTRICT");
    Column addressColumn = new Column();
    // The ADDRESS button opens the address editor, which writes POSTCODE, PROVINCE, CITY, DISTRICT
    // and ADDRESS together.
    addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
    addressColumn.setCustomEditable(true);
    addressColumn.setModel("SHOP.ADDRESS");
    Column lmIdColumn = new Column();
    lmIdColumn.setModel("SHOP.LM_ID");
    lmIdColumn.setVisible(0);
    Column lmCodeColumn = new Column();
    // LM_CODE resolves to LM_ID and LM_NAME through a personnel lookup that is not limited to any
    // owner.
    lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
    lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());
    lmCodeColumn.setModel("LM.LM_CODE");
    Column lmNameColumn = new Column();
    lmNameColumn.setModel("LM.LM_NAME");
    Column ctrlUnitIdColumn = new Column();
    ctrlUnitIdColumn.setModel("SHOP.CTRL_UNIT_ID");
    ctrlUnitIdColumn.setVisible(0);
    Column ctrlUnitCodeColumn = new Column();
    ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    ctrlUnitCodeColumn.setCustomEditable(true);
    Column ctrlUnitNameColumn = new Column();
    ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    Column recruitableColumn = new Column();
    recruitableColumn.setModel("SHOP.RECRUITABLE");
    recruitableColumn.setVisible(0);
    Column recruitableDescColumn = new Column();
    recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
    recruitableDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RECRUITABLE"}, "DESCRIPTION", true));
    Column sharedColumn = new Column();
    sharedColumn.setModel("SHOP.SHARED");
    sharedColumn.setVisible(0);
    Column sharedDescColumn = new Column();
    sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
    sharedDescColumn.setPickList(new PickListDescriptor(yesNoDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SHARED"}, "DESCRIPTION", true));
    Column inputCodeColumn = new Column();
    inputCodeColumn.setModel("SHOP.INPUT_CODE");
    Column seqNumColumn = new Column();
    seqNumColumn.setModel("SHOP.SEQ_NUM");
    Column unitStatusColumn = new Column();
    unitStatusColumn.setModel("SHOP.UNIT_STATUS");
    unitStatusColumn.setVisible(0);
    Column unitStatusDescColumn = new Column();
    unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
    unitStatusDescColumn.setPickList(new PickListDescriptor(unitStatusDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"UNIT_STATUS"}, "DESCRIPTION", true));
    Column remarksColumn = new Column();
    remarksColumn.setModel("SHOP.REMARKS");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("SHOP.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column updTimeColumn = new Column();
    updTimeColumn.setModel("SHOP.UPD_TIME");
    Column brandIdColumn = new Column();
    // BRAND_ID gets its value from the BrandFrame dialog. BRAND_NAME displays it through the brand
    // pick list, and no change listener is attached.
    brandIdColumn.addColumnCustomEditListener(new MasterDataSetBrandIdColumnCustomEditListener());
    brandIdColumn.setVisible(0);
    brandIdColumn.setModel("SHOP.BRAND_ID");
    Column brandNameColumn = new Column();
    brandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[] {"BRAND_ID"},
        new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"}, "BRAND_NAME", true));
    brandNameColumn.setModel("BRAND.BRAND_NAME");
    Column shopAreaCodeColumn = new Column();
    // SHOP_AREA_CODE is picked and checked against areas of the type held in areaType, and its
    // name is copied into SHOP_AREA_NAME.
    shopAreaCodeColumn.addColumnCustomEditListener(new MasterDataSetShopAreaCodeCustomerEditListener());
    shopAreaCodeColumn.addColumnChangeListener(new MasterDataSetShopAreaCodeColumnChangedListener());
    shopAreaCodeColumn.setModel("SHOP.SHOP_AREA_CODE");
    Column shopAreaNameColumn = new Column();
    shopAreaNameColumn.setModel("SHOP_AREA.SHOP_AREA_NAME");
    Column dpsIdColumn = new Column();
    // DPS_ID is picked from the department store list and checked on the server, which fills
    // DPS_NAME.
    dpsIdColumn.addColumnCustomEditListener(new MasterDataSetDpsIdCustomerEditListener());
    dpsIdColumn.addColumnChangeListener(new MasterDataSetDpsIdColumnChangeListener());
    dpsIdColumn.setModel("SHOP.DPS_ID");
    Column dpsNameColumn = new Column();
    dpsNameColumn.setModel("DPS.DPS_NAME");
    Column dfltRccIdColumn = new Column();
    dfltRccIdColumn.setModel("SHOP.DFLT_RCC_ID");
    dfltRccIdColumn.setVisible(0);
    Column rccNameColumn = new Column();
    rccNameColumn.setModel("RCC.RCC_NAME");
    // Picking an RCC_NAME writes that row's RCC_ID into DFLT_RCC_ID. The blank first row that
    // prepared adds lets the user choose none.
    rccNameColumn.setPickList(new PickListDescriptor(rccDataSet, new String[] {"RCC_ID"},
        new String[] {"RCC_NAME"}, new String[] {"DFLT_RCC_ID"}, "RCC_NAME", true));
    Column exSysIdColumn = new Column();
    exSysIdColumn.setModel("SHOP.EX_SYS_ID");
    Column exSysDescColumn = new Column();
    exSysDescColumn.setModel("SYS_CODE_DESC.EX_SYS_DESC");
    // EX_SYS_ID, which is not hidden, is also offered as a description pick list. A non-empty
    // value is what enables the connection and control configuration actions.
    exSysDescColumn.setPickList(new PickListDescriptor(exSysDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EX_SYS_ID"}, "DESCRIPTION", true));
    Column atFlrColumn = new Column();
    atFlrColumn.setModel("SHOP.AT_FLR");
    // Installs all the columns above in one call, and this array fixes their order in the master
    // data set.
    masterDataSet.setColumns(new Column[] {shopIdColumn, shopCodeColumn, ownerIdColumn, shopNumColumn,
        shopNameColumn, licTypeColumn, shopTypeColumn, shopTypeDescColumn, parnShopIdColumn,
        parnShopNumColumn, parnShopNameColumn, parnOwnerIdColumn, parnOwnerCodeColumn,
        parnOwnerNameColumn, isCmsColumn, isCmsDescColumn, cmsUnitIdColumn, cmsUnitNumColumn,
        cmsUnitNameColumn, shopPropColumn, shopPropDescColumn, shopModeColumn, shopModeDescColumn,
        shopStlModeColumn, shopStlModeDescColumn, brandIdColumn, brandNameColumn, shopAreaCodeColumn,
        shopAreaNameColumn, dpsIdColumn, dpsNameColumn, dfltRccIdColumn, rccNameColumn, exSysIdColumn,
        exSysDescColumn, openDateColumn, clsDateColumn, acreageColumn, acrLvlColumn, acrLvlDescColumn,
        atFlrColumn, abeValColumn, salesLvlColumn, salesLvlDescColumn, admWgtColumn, minRtDiscRateColumn,
        gcFmlColumn, vipDiscFmlColumn, pntAccFmlColumn, pntEncFmlColumn, egcPsFmlColumn,
        univRentValColumn, univRentValDescColumn, rentValColumn, univSpFmlColumn, vipAcptColumn,
        vipAcptDescColumn, depAcptColumn, spFmlColumn, depAcptDescColumn, univSpFmlDescColumn,
        ctDepColumn, ctDepDescColumn, ccEnabledColumn, ccEnabledDescColumn, svEnabledColumn,
        svEnabledDescColumn, dfltSvWarehIdColumn, dfltSvWarehNumColumn, dfltSvWarehNameColumn,
        adsIdColumn, adsNameColumn, manIdColumn, manNumColumn, manNameColumn, fsclDateColumn,
        shopStatusColumn, shopStatusDescColumn, licTypeDescColumn, licNumColumn, telNumColumn,
        faxNumColumn, emailAddrColumn, websiteColumn, postcodeColumn, provinceColumn, cityColumn,
        districtColumn, addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn, ctrlUnitIdColumn,
        ctrlUnitCodeColumn, ctrlUnitNameColumn, recruitableColumn, recruitableDescColumn, sharedColumn,
        sharedDescColumn, inputCodeColumn, seqNumColumn, unitStatusColumn, unitStatusDescColumn,
        remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn});
    // The edit listener sets default flags on every inserted row and then copies the template shop
    // when prepareData found one.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    empDataSet = new StorageDataSet();
    Column emplIdColumn = new Column();
    emplIdColumn.setModel("EMPLOYEE.EMPL_ID");
    emplIdColumn.setVisible(0);
    Column emplNumColumn = new Column();
    emplNumColumn.setModel("EMPLOYEE.EMPL_NUM");
    // A header in the activeCaption colour marks the column the user is expected to fill, the same
    // colour this form uses for most labels of required master fields.
    emplNumColumn.setHeaderForeground(SystemColor.activeCaption);
    emplNumColumn.setCustomEditable(true);
    // A typed or picked employee number is resolved to EMPL_ID and EMPL_NAME. While the inherited
    // masterLoading flag or lookupInProgress is set, the value is kept unchecked.
    emplNumColumn.addColumnChangeListener(new EmpDtlDataSetEmplNumColumnChangeListener());
    emplNumColumn.addColumnCustomEditListener(new EmpDtlDataSetEmplNumColumnCustomEditListener());
    Column emplNameColumn = new Column();
    emplNameColumn.setModel("EMPLOYEE.EMPL_NAME");
    Column empMinRtDiscRateColumn = new Column();
    empMinRtDiscRateColumn.setModel("SHOP_EMP.MIN_RT_DISC_RATE");
    Column smpdCodeColumn = new Column();
    smpdCodeColumn.setModel("SHOP_EMP.SMPD_CODE");
    empDataSet.setColumns(new Column[] {emplIdColumn, emplNumColumn, emplNameColumn, empMinRtDiscRateColumn,
        smpdCodeColumn});
    // The edit listener copies MIN_RT_DISC_RATE from the current row into each newly inserted
    // employee row.
    empDataSet.addEditListener(new EmpDtlDataSetEditListener());
    spFmlDataSet = new StorageDataSet();
    Column spFmlFromDateColumn = new Column();
    spFmlFromDateColumn.setModel("SHOP_SP_FML.FROM_DATE");
    spFmlFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
    Column spFmlToDateColumn = new Column();
    spFmlToDateColumn.setModel("SHOP_SP_FML.TO_DATE");
    spFmlToDateColumn.setHeaderForeground(SystemColor.activeCaption);
    Column spFmlPayModeIdColumn = new Column();
    spFmlPayModeIdColumn.setVisible(0);
    spFmlPayModeIdColumn.setModel("SHOP_PAY_MODE.PAY_MODE_ID");
    Column spFmlPayModeCodeColumn = new Column();
    spFmlPayModeCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    // The formula rows reuse the pay-mode listener classes, which write PAY_MODE_ID and
    // PAY_MODE_NAME; this data set has both columns, so the same code serves both tables.
    spFmlPayModeCodeColumn.addColumnCustomEditListener(new PayModeDataSetPayModeCodeCustomerEditListener());
    spFmlPayModeCodeColumn.addColumnChangeListener(new PayModeDataSetPayModeCodeColumnChangeListener());
    spFmlPayModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
    spFmlPayModeCodeColumn.setCustomEditable(true);
    Column spFmlPayModeNameColumn = new Column();
    spFmlPayModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
    // Read-only, because the pay-mode listener fills the name from the looked-up record.
    spFmlPayModeNameColumn.setEditable(false);
    Column spFmlValueColumn = new Column();
    spFmlValueColumn.setModel("SHOP_SP_FML.SP_FML");
    spFmlValueColumn.setHeaderForeground(SystemColor.activeCaption);
    Column spFmlRemarksColumn = new Column();
    spFmlRemarksColumn.setModel("SHOP_SP_FML.REMARKS");
    // Every new formula row starts with PAY_MODE_ID set to Global.GLOBAL_ID; see
    // SpFmlDataSetEditListener.
    spFmlDataSet.addEditListener(new SpFmlDataSetEditListener());
    spFmlDataSet.setColumns(new Column[] {spFmlFromDateColumn, spFmlToDateColumn, spFmlPayModeIdColumn,
        spFmlPayModeCodeColumn, spFmlPayModeNameColumn, spFmlValueColumn, spFmlRemarksColumn});
    gpFmlDataSet = new StorageDataSet();
    Column gpFmlFromDateColumn = new Column();
    gpFmlFromDateColumn.setModel("SHOP_GP_FML.FROM_DATE");
    gpFmlFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
    Column gpFmlToDateColumn = new Column();
    gpFmlToDateColumn.setModel("SHOP_GP_FML.TO_DATE");
    gpFmlToDateColumn.setHeaderForeground(SystemColor.activeCaption);
    Column gpGcFmlColumn = new Column();
    gpGcFmlColumn.setModel("SHOP_GP_FML.GC_FML");
    Column gpVipDiscFmlColumn = new Column();
    gpVipDiscFmlColumn.setModel("SHOP_GP_FML.VIP_DISC_FML");
    Column gpPntAccFmlColumn = new Column();
    gpPntAccFmlColumn.setModel("SHOP_GP_FML.PNT_ACC_FML");
    Column gpPntEncFmlColumn = new Column();
    gpPntEncFmlColumn.setModel("SHOP_GP_FML.PNT_ENC_FML");
    Column gpEgcPsFmlColumn = new Column();
    gpEgcPsFmlColumn.setModel("SHOP_GP_FML.EGC_PS_FML");
    Column gpFmlRemarksColumn = new Column();
    gpFmlRemarksColumn.setModel("SHOP_GP_FML.REMARKS");
    gpFmlDataSet.setColumns(new Column[] {gpFmlFromDateColumn, gpFmlToDateColumn, gpGcFmlColumn,
        gpVipDiscFmlColumn, gpPntAccFmlColumn, gpPntEncFmlColumn, gpEgcPsFmlColumn, gpFmlRemarksColumn});
    rentValDataSet = new StorageDataSet();
    Column rentValFromDateColumn = new Column();
    rentValFromDateColumn.setModel("SHOP_RENT_VAL.FROM_DATE");
    rentValFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
    Column rentValToDateColumn = new Column();
    rentValToDateColumn.setModel("SHOP_RENT_VAL.TO_DATE");
    rentValToDateColumn.setHeaderForeground(SystemColor.activeCaption);
    Column rentValValueColumn = new Column();
    rentValValueColumn.setModel("SHOP_RENT_VAL.RENT_VAL");
    rentValValueColumn.setHeaderForeground(SystemColor.activeCaption);
    rentValDataSet.setColumns(new Column[] {rentValFromDateColumn, rentValToDateColumn, rentValValueColumn});
    // One competitor data set under two field names. The later code uses cptrDataSet2, while the
    // table binding below uses cptrDataSet.
    cptrDataSet2 = cptrDataSet = new StorageDataSet();
    Column cptrIdColumn = new Column();
    cptrIdColumn.setModel("SHOP_CPTR.CPTR_ID");
    cptrIdColumn.setHeaderForeground(SystemColor.activeCaption);
    cptrIdColumn.setCustomEditable(true);
    cptrIdColumn.addColumnCustomEditListener(new CptrDataSetCptrIdColumnCustomEditListener());
    // Typing or picking a competitor id fills CPTR_NAME from the server; a blank id clears the
    // name.
    cptrIdColumn.addColumnChangeListener(new DetailDataSetCptrIdColumnChangeListener());
    Column cptrNameColumn = new Column();
    cptrNameColumn.setModel("COMPETITOR.CPTR_NAME");
    // Filled only by the CPTR_ID listener.
    cptrNameColumn.setEditable(false);
    Column cptrShopModeColumn = new Column();
    cptrShopModeColumn.setVisible(0);
    cptrShopModeColumn.setModel("SHOP_CPTR.SHOP_MODE");
    Column cptrShopModeDescColumn = new Column();
    cptrShopModeDescColumn.setModel("SYS_CODE_DESC.SHOP_MODE_DESC");
    // Competitor rows reuse the master's shop-mode code list for their own SHOP_MODE column.
    cptrShopModeDescColumn.setPickList(new PickListDescriptor(shopModeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SHOP_MODE"}, "DESCRIPTION", true));
    Column cptrOpenDateColumn = new Column();
    cptrOpenDateColumn.setModel("SHOP_CPTR.OPEN_DATE");
    Column cptrClsDateColumn = new Column();
    cptrClsDateColumn.setModel("SHOP_CPTR.CLS_DATE");
    Column cptrAcreageColumn = new Column();
    cptrAcreageColumn.setModel("SHOP_CPTR.ACREAGE");
    Column cptrRankColumn = new Column();
    cptrRankColumn.setModel("SHOP_CPTR.RANK");
    cptrDataSet.setColumns(new Column[] {cptrIdColumn, cptrNameColumn, cptrShopModeColumn,
        cptrShopModeDescColumn, cptrOpenDateColumn, cptrClsDateColumn, cptrAcreageColumn, cptrRankColumn});
    // Opened here, as are payModeDataSet and shopAttrDataSet. This method does not open the
    // employee, formula or rent-value data sets.
    cptrDataSet.open();
    payModeDataSet = new StorageDataSet();
    Column payModeIdColumn = new Column();
    payModeIdColumn.setVisible(0);
    payModeIdColumn.setModel("SHOP_PAY_MODE.PAY_MODE_ID");
    Column payModeCodeColumn = new Column();
    payModeCodeColumn.addColumnCustomEditListener(new PayModeDataSetPayModeCodeCustomerEditListener());
    payModeCodeColumn.addColumnChangeListener(new PayModeDataSetPayModeCodeColumnChangeListener());
    payModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
    payModeCodeColumn.setCustomEditable(true);
    payModeCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    Column payModeNameColumn = new Column();
    payModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
    Column payModeAliasColumn = new Column();
    payModeAliasColumn.setModel("SHOP_PAY_MODE.PAY_MODE_ALIAS");
    payModeDataSet.setColumns(new Column[] {payModeIdColumn, payModeCodeColumn, payModeNameColumn,
        payModeAliasColumn});
    payModeDataSet.open();
    // The window title is the SHOP caption from the DataModel texts.
    setTitle(DataModel.getDefault().getCaption("SHOP"));
    // The separator and altButton are added next to each other. prepared relies on that when it
    // hides the toolbar item just before altButton.
    mainToolBar.addSeparator();
    altButton = new JButton();
    altButton.setAction(unitAddressAction);
    // Clearing the text after setAction leaves only the action's icon on the button, with its
    // tooltip from SHORT_DESCRIPTION. Every toolbar button below does the same.
    altButton.setText("");
    mainToolBar.add(altButton);
    // formPane and formFooterPanel are inherited. A resize weight of 1.0 gives all extra height to
    // the top part, and a zero divider size leaves nothing to drag; the constructor also hides the
    // bottom part.
    formPane.setResizeWeight(1.0);
    formPane.setDividerSize(0);
    formFooterPanel.setLayout(new BorderLayout());
    // Sizes the list pane to ten row heights square, for example 160 by 160 pixels when a row is
    // 16 pixels high.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
    GridBagLayout masterLayout = new GridBagLayout();
    // Zero entries size to their content and the fives are 5-pixel gaps. Labels go in columns 1, 4
    // and 7, fields in 2, 5 and 8, with gaps in 0, 3, 6 and 9; row 0 holds the code, number and
    // name, and row 2 holds the tabs.
    masterLayout.rowHeights = new int[] {0, 5, 0, 5};
    masterLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(masterLayout);
    shopCodeLabel = new JLabel();
    shopCodeLabel.setForeground(SystemColor.activeCaption);
    shopCodeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_CODE"));
    // The numbers are GridBagConstraints constants. Anchor 10 is CENTER and 17 is WEST, and fill 0
    // is NONE, 1 is BOTH and 2 is HORIZONTAL. Only columns with weightx 1.0 take extra width.
    masterPanel.add(shopCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopCodePanel = new JPanel();
    shopCodePanel.setLayout(new BorderLayout());
    // A BorderLayout panel holds the field in the centre and a find button on the east. Every
    // lookup field on the form is built this way.
    masterPanel.add(shopCodePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    shopCodeField = new JdbTextField();
    shopCodeField.setDataSet(masterDataSet);
    shopCodeField.setColumnName("SHOP_CODE");
    shopCodePanel.add(shopCodeField);
    shopCodeButton = new JdbButton();
    shopCodeButton.setDataSet(masterDataSet);
    shopCodeButton.setColumnName("SHOP_CODE");
    shopCodeButton.setMargin(new Insets(0, 0, 0, 0));
    shopCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    shopCodePanel.add(shopCodeButton, "East");
    shopNumLabel = new JLabel();
    shopNumLabel.setForeground(SystemColor.activeCaption);
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    masterPanel.add(shopNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopNumField = new JdbTextField();
    shopNumField.setDataSet(masterDataSet);
    shopNumField.setColumnName("SHOP_NUM");
    masterPanel.add(shopNumField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopNameLabel = new JLabel();
    shopNameLabel.setForeground(SystemColor.activeCaption);
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    masterPanel.add(shopNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopNameField = new JdbTextField();
    shopNameField.setDataSet(masterDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    masterPanel.add(shopNameField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    tabbedPane = new JTabbedPane();
    // Spans columns 1 through 8 with both weights at 1.0, so the tabs take all the space the top
    // row leaves.
    masterPanel.add(tabbedPane, new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    // Odd rows 1 to 9 hold label and field pairs, even rows are 5-pixel gaps, and the spacer in
    // row 10 has weighty 1.0, so the content stays at the top of the tab.
    basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoLayout);
    tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    licTypeLabel = new JLabel();
    licTypeLabel.setText(DataModel.getDefault().getLabel("SHOP.LIC_TYPE"));
    basicInfoPanel.add(licTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    licTypeCombo = new JdbComboBox();
    licTypeCombo.setDataSet(masterDataSet);
    licTypeCombo.setColumnName("LIC_TYPE_DESC");
    // An empty prototype display value stops the combo's preferred width from depending on its
    // items. The GridBag fill then sets its width.
    licTypeCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(licTypeCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    licNumLabel = new JLabel();
    licNumLabel.setText(DataModel.getDefault().getLabel("SHOP.LIC_NUM"));
    basicInfoPanel.add(licNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    licNumField = new JdbTextField();
    licNumField.setDataSet(masterDataSet);
    licNumField.setColumnName("LIC_NUM");
    basicInfoPanel.add(licNumField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ctrlUnitCodeLabel = new JLabel();
    ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
    basicInfoPanel.add(ctrlUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ctrlUnitCodeField = new JdbTextField();
    // Read-only display of the controlling unit. The value of CTRL_UNIT_ID, not these fields,
    // decides in updateComponentAccess whether master fields can be edited.
    ctrlUnitCodeField.setEditable(false);
    ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
    ctrlUnitCodeField.setDataSet(masterDataSet);
    basicInfoPanel.add(ctrlUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ctrlUnitNameLabel = new JLabel();
    ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
    basicInfoPanel.add(ctrlUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ctrlUnitNameField = new JdbTextField();
    ctrlUnitNameField.setEditable(false);
    ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
    ctrlUnitNameField.setDataSet(masterDataSet);
    basicInfoPanel.add(ctrlUnitNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    recruitableLabel = new JLabel();
    recruitableLabel.setForeground(SystemColor.activeCaption);
    recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE"));
    basicInfoPanel.add(recruitableLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    recruitableCombo = new JdbComboBox();
    recruitableCombo.setDataSet(masterDataSet);
    recruitableCombo.setColumnName("RECRUITABLE_DESC");
    recruitableCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(recruitableCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    sharedLabel = new JLabel();
    sharedLabel.setForeground(SystemColor.activeCaption);
    sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));
    basicInfoPanel.add(sharedLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // sharedCombo is also stored in bankCombo, the name validateMaster focuses when SHARED is
    // null.
    bankCombo = sharedCombo = new JdbComboBox();
    sharedCombo.setDataSet(masterDataSet);
    sharedCombo.setColumnName("SHARED_DESC");
    sharedCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(sharedCombo, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    inputCodeLabel = new JLabel();
    inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
    basicInfoPanel.add(inputCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    inputCodeField = new JdbTextField();
    inputCodeField.setDataSet(masterDataSet);
    inputCodeField.setColumnName("INPUT_CODE");
    basicInfoPanel.add(inputCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    seqNumLabel = new JLabel();
    seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
    basicInfoPanel.add(seqNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    seqNumField = new JdbTextField();
    seqNumField.setDataSet(masterDataSet);
    seqNumField.setColumnName("SEQ_NUM");
    basicInfoPanel.add(seqNumField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    unitStatusLabel = new JLabel();
    unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS"));
    unitStatusLabel.setForeground(SystemColor.activeCaption);
    basicInfoPanel.add(unitStatusLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // unitStatusCombo is also stored in ledgerCombo, the name validateMaster uses for UNIT_STATUS.
    ledgerCombo = unitStatusCombo = new JdbComboBox();
    unitStatusCombo.setDataSet(masterDataSet);
    unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
    unitStatusCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(unitStatusCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoSpacerPanel = new JPanel();
    // A spacer spanning five columns with weighty 1.0 absorbs the extra height of the tab.
    basicInfoPanel.add(basicInfoSpacerPanel, new GridBagConstraints(1, 10, 5, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    contactInfoPanel = new JPanel();
    GridBagLayout contactInfoLayout = new GridBagLayout();
    contactInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    contactInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    contactInfoPanel.setLayout(contactInfoLayout);
    tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactInfoPanel, null);
    telNumLabel = new JLabel();
    telNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
    contactInfoPanel.add(telNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    telNumField = new JdbTextField();
    telNumField.setDataSet(masterDataSet);
    telNumField.setColumnName("TEL_NUM");
    contactInfoPanel.add(telNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    faxNumLabel = new JLabel();
    faxNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
    contactInfoPanel.add(faxNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    faxNumField = new JdbTextField();
    faxNumField.setDataSet(masterDataSet);
    faxNumField.setColumnName("FAX_NUM");
    contactInfoPanel.add(faxNumField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    emailAddrLabel = new JLabel();
    emailAddrLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
    contactInfoPanel.add(emailAddrLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    emailAddrField = new JdbTextField();
    emailAddrField.setDataSet(masterDataSet);
    emailAddrField.setColumnName("EMAIL_ADDR");
    contactInfoPanel.add(emailAddrField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    websiteLabel = new JLabel();
    websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
    contactInfoPanel.add(websiteLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    websiteField = new JdbTextField();
    websiteField.setDataSet(masterDataSet);
    websiteField.setColumnName("WEBSITE");
    contactInfoPanel.add(websiteField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    postcodeLabel = new JLabel();
    postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
    contactInfoPanel.add(postcodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    postcodeField = new JdbTextField();
    postcodeField.setDataSet(masterDataSet);
    postcodeField.setColumnName("POSTCODE");
    contactInfoPanel.add(postcodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    provinceLabel = new JLabel();
    provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
    contactInfoPanel.add(provinceLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    provinceField = new JdbTextField();
    provinceField.setDataSet(masterDataSet);
    provinceField.setColumnName("PROVINCE");
    contactInfoPanel.add(provinceField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cityLabel = new JLabel();
    cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
    contactInfoPanel.add(cityLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    cityField = new JdbTextField();
    cityField.setDataSet(masterDataSet);
    cityField.setColumnName("CITY");
    contactInfoPanel.add(cityField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    districtLabel = new JLabel();
    districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
    contactInfoPanel.add(districtLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    districtField = new JdbTextField();
    districtField.setDataSet(masterDataSet);
    districtField.setColumnName("DISTRICT");
    contactInfoPanel.add(districtField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    addressLabel = new JLabel();
    addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
    contactInfoPanel.add(addressLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    addressPanel = new JPanel();
    addressPanel.setLayout(new BorderLayout());
    contactInfoPanel.add(addressPanel, new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    addressField = new JdbTextField();
    addressField.setDataSet(masterDataSet);
    addressField.setColumnName("ADDRESS");
    addressPanel.add(addressField);
    addressButton = new JdbButton();
    addressButton.setDataSet(masterDataSet);
    addressButton.setColumnName("ADDRESS");
    addressButton.setMargin(new Insets(0, 0, 0, 0));
    addressButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    addressPanel.add(addressButton, "East");
    lmCodeLabel = new JLabel();
    lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
    contactInfoPanel.add(lmCodeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    lmCodePanel = new JPanel();
    lmCodePanel.setLayout(new BorderLayout());
    contactInfoPanel.add(lmCodePanel, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    lmCodeField = new JdbTextField();
    lmCodeField.setColumnName("LM_CODE");
    lmCodeField.setDataSet(masterDataSet);
    lmCodePanel.add(lmCodeField);
    lmCodeButton = new JdbButton();
    lmCodeButton.setMargin(new Insets(0, 0, 0, 0));
    lmCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    lmCodeButton.setColumnName("LM_CODE");
    lmCodeButton.setDataSet(masterDataSet);
    lmCodePanel.add(lmCodeButton, "East");
    lmNameLabel = new JLabel();
    lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
    contactInfoPanel.add(lmNameLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    lmNameField = new JdbTextField();
    lmNameField.setEditable(false);
    lmNameField.setDataSet(masterDataSet);
    lmNameField.setColumnName("LM_NAME");
    contactInfoPanel.add(lmNameField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    contactInfoSpacerPanel = new JPanel();
    contactInfoPanel.add(contactInfoSpacerPanel, new GridBagConstraints(1, 12, 5, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    infoOnePanel = new JPanel();
    GridBagLayout infoOneLayout = new GridBagLayout();
    infoOneLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
        0, 5, 0, 5};
    infoOneLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    infoOnePanel.setLayout(infoOneLayout);
    // The tab caption is the INFO_1_OF pattern filled with the SHOP caption by MessageFormat, so
    // its {0} placeholder becomes the shop caption.
    tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_1_OF"),
        DataModel.getDefault().getCaption("SHOP")), null, infoOnePanel, null);
    shopTypeLabel = new JLabel();
    shopTypeLabel.setForeground(SystemColor.activeCaption);
    shopTypeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_TYPE"));
    infoOnePanel.add(shopTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // shopTypeComboBox is also stored in shopTypeComboBox2, which validateMaster focuses when
    // SHOP_TYPE is null.
    shopTypeComboBox2 = shopTypeComboBox = new JdbComboBox();
    shopTypeComboBox.setDataSet(masterDataSet);
    shopTypeComboBox.setColumnName("SHOP_TYPE_DESC");
    shopTypeComboBox.setPrototypeDisplayValue("");
    infoOnePanel.add(shopTypeComboBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    isCmsLabel = new JLabel();
    isCmsLabel.setForeground(SystemColor.activeCaption);
    isCmsLabel.setText(DataModel.getDefault().getLabel("SHOP.IS_CMS"));
    infoOnePanel.add(isCmsLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    isCmsCombo = new JdbComboBox();
    isCmsCombo.setDataSet(masterDataSet);
    isCmsCombo.setColumnName("IS_CMS_DESC");
    isCmsCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(isCmsCombo, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    parnOwnerCodeLabel = new JLabel();
    parnOwnerCodeLabel.setText(DataModel.getDefault().getLabel("PARN_OWNER.PARN_OWNER_CODE"));
    infoOnePanel.add(parnOwnerCodeLabel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    parnOwnerCodePanel = new JPanel();
    parnOwnerCodePanel.setLayout(new BorderLayout());
    infoOnePanel.add(parnOwnerCodePanel, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    parnOwnerCodeField = new JdbTextField();
    parnOwnerCodeField.setDataSet(masterDataSet);
    parnOwnerCodeField.setColumnName("PARN_OWNER_CODE");
    parnOwnerCodePanel.add(parnOwnerCodeField);
    parnOwnerCodeButton = new JdbButton();
    parnOwnerCodeButton.setDataSet(masterDataSet);
    parnOwnerCodeButton.setColumnName("PARN_OWNER_CODE");
    parnOwnerCodeButton.setMargin(new Insets(0, 0, 0, 0));
    parnOwnerCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    parnOwnerCodePanel.add(parnOwnerCodeButton, "East");
    parnOwnerNameLabel = new JLabel();
    parnOwnerNameLabel.setText(DataModel.getDefault().getLabel("PARN_OWNER.PARN_OWNER_NAME"));
    infoOnePanel.add(parnOwnerNameLabel, new GridBagConstraints(4, 3, 1, 1, 1.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    parnOwnerNameField = new JdbTextField();
    parnOwnerNameField.setDataSet(masterDataSet);
    parnOwnerNameField.setColumnName("PARN_OWNER_NAME");
    parnOwnerNameField.setEditable(false);
    infoOnePanel.add(parnOwnerNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    parnShopNumLabel = new JLabel();
    parnShopNumLabel.setText(DataModel.getDefault().getLabel("PARN_SHOP.PARN_SHOP_NUM"));
    infoOnePanel.add(parnShopNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    parnShopNumPanel = new JPanel();
    parnShopNumPanel.setLayout(new BorderLayout());
    infoOnePanel.add(parnShopNumPanel, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    parnShopNumField = new JdbTextField();
    parnShopNumField.setDataSet(masterDataSet);
    parnShopNumField.setColumnName("PARN_SHOP_NUM");
    parnShopNumPanel.add(parnShopNumField, "Center");
    parnShopNumButton = new JdbButton();
    parnShopNumButton.setDataSet(masterDataSet);
    parnShopNumButton.setColumnName("PARN_SHOP_NUM");
    parnShopNumButton.setMargin(new Insets(0, 0, 0, 0));
    parnShopNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    parnShopNumPanel.add(parnShopNumButton, "East");
    parnShopNameLabel = new JLabel();
    parnShopNameLabel.setText(DataModel.getDefault().getLabel("PARN_SHOP.PARN_SHOP_NAME"));
    infoOnePanel.add(parnShopNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    parnShopNameField = new JdbTextField();
    parnShopNameField.setDataSet(masterDataSet);
    parnShopNameField.setColumnName("PARN_SHOP_NAME");
    parnShopNameField.setEditable(false);
    infoOnePanel.add(parnShopNameField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cmsUnitNumLabel = new JLabel();
    cmsUnitNumLabel.setText(DataModel.getDefault().getLabel("CMS_UNIT.CMS_UNIT_NUM"));
    infoOnePanel.add(cmsUnitNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    cmsUnitNumPanel = new JPanel();
    cmsUnitNumPanel.setLayout(new BorderLayout());
    infoOnePanel.add(cmsUnitNumPanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    cmsUnitNumField = new JdbTextField();
    cmsUnitNumField.setDataSet(masterDataSet);
    cmsUnitNumField.setColumnName("CMS_UNIT_NUM");
    cmsUnitNumPanel.add(cmsUnitNumField, "Center");
    cmsButton = new JdbButton();
    cmsButton.setMargin(new Insets(0, 0, 0, 0));
    cmsButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    cmsButton.setDataSet(masterDataSet);
    cmsButton.setColumnName("CMS_UNIT_NUM");
    cmsUnitNumPanel.add(cmsButton, "East");
    cmsUnitNameLabel = new JLabel();
    cmsUnitNameLabel.setText(DataModel.getDefault().getLabel("CMS_UNIT.CMS_UNIT_NAME"));
    infoOnePanel.add(cmsUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    cmsUnitNameField = new JdbTextField();
    cmsUnitNameField.setEditable(false);
    cmsUnitNameField.setDataSet(masterDataSet);
    cmsUnitNameField.setColumnName("CMS_UNIT_NAME");
    infoOnePanel.add(cmsUnitNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopPropLabel = new JLabel();
    shopPropLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_PROP"));
    infoOnePanel.add(shopPropLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopPropCombo = new JdbComboBox();
    shopPropCombo.setDataSet(masterDataSet);
    shopPropCombo.setColumnName("SHOP_PROP_DESC");
    shopPropCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(shopPropCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopModeLabel = new JLabel();
    shopModeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_MODE"));
    infoOnePanel.add(shopModeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopModeCombo = new JdbComboBox();
    shopModeCombo.setDataSet(masterDataSet);
    shopModeCombo.setColumnName("SHOP_MODE_DESC");
    shopModeCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(shopModeCombo, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopStlModeLabel = new JLabel();
    shopStlModeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_STL_MODE"));
    infoOnePanel.add(shopStlModeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopStlModeCombo = new JdbComboBox();
    shopStlModeCombo.setDataSet(masterDataSet);
    shopStlModeCombo.setColumnName("SHOP_STL_MODE_DESC");
    shopStlModeCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(shopStlModeCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    brandLabel = new JLabel();
    brandLabel.setText(DataModel.getDefault().getLabel("BRAND"));
    infoOnePanel.add(brandLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    brandPanel = new JPanel();
    brandPanel.setLayout(new BorderLayout());
    infoOnePanel.add(brandPanel, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    brandCombo = new JdbComboBox();
    // Links the label to the combo for accessibility and mnemonic focus.
    brandLabel.setLabelFor(brandCombo);
    brandCombo.setPrototypeDisplayValue("");
    brandCombo.setDataSet(masterDataSet);
    brandCombo.setColumnName("BRAND_NAME");
    brandPanel.add(brandCombo);
    brandButton = new JdbButton();
    brandButton.setDataSet(masterDataSet);
    brandButton.setColumnName("BRAND_ID");
    brandButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    brandButton.setMargin(new Insets(0, 0, 0, 0));
    brandPanel.add(brandButton, "East");
    shopAreaCodeLabel = new JLabel();
    shopAreaCodeLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_AREA_CODE"));
    infoOnePanel.add(shopAreaCodeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopAreaCodePanel = new JPanel();
    shopAreaCodePanel.setLayout(new BorderLayout());
    infoOnePanel.add(shopAreaCodePanel, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopAreaCodeField = new JdbTextField();
    shopAreaCodeField.setDataSet(masterDataSet);
    shopAreaCodeField.setColumnName("SHOP_AREA_CODE");
    shopAreaCodePanel.add(shopAreaCodeField);
    shopAreaCodeButton = new JdbButton();
    shopAreaCodeButton.setDataSet(masterDataSet);
    shopAreaCodeButton.setColumnName("SHOP_AREA_CODE");
    shopAreaCodeButton.setMargin(new Insets(0, 0, 0, 0));
    shopAreaCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    // "After" is BorderLayout.LINE_END, which is the east side in left-to-right orientation, so
    // this button sits where the other find buttons put theirs with "East".
    shopAreaCodePanel.add(shopAreaCodeButton, "After");
    shopAreaNameLabel = new JLabel();
    shopAreaNameLabel.setText(DataModel.getDefault().getLabel("SHOP_AREA.SHOP_AREA_NAME"));
    infoOnePanel.add(shopAreaNameLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    shopAreaNameField = new JdbTextField();
    shopAreaNameField.setDataSet(masterDataSet);
    shopAreaNameField.setColumnName("SHOP_AREA_NAME");
    shopAreaNameField.setEditable(false);
    infoOnePanel.add(shopAreaNameField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    dpsIdLabel = new JLabel();
    dpsIdLabel.setText(DataModel.getDefault().getLabel("SHOP.DPS_ID"));
    infoOnePanel.add(dpsIdLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    dpsIdPanel = new JPanel();
    dpsIdPanel.setLayout(new BorderLayout());
    infoOnePanel.add(dpsIdPanel, new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    dpsIdField = new JdbTextField();
    dpsIdField.setDataSet(masterDataSet);
    dpsIdField.setColumnName("DPS_ID");
    dpsIdPanel.add(dpsIdField);
    dpsIdButton = new JdbButton();
    dpsIdButton.setDataSet(masterDataSet);
    dpsIdButton.setColumnName("DPS_ID");
    dpsIdButton.setMargin(new Insets(0, 0, 0, 0));
    dpsIdButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dpsIdPanel.add(dpsIdButton, "After");
    dpsNameLabel = new JLabel();
    dpsNameLabel.setText(DataModel.getDefault().getLabel("DPS.DPS_NAME"));
    infoOnePanel.add(dpsNameLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    dpsNameField = new JdbTextField();
    dpsNameField.setDataSet(masterDataSet);
    dpsNameField.setColumnName("DPS_NAME");
    dpsNameField.setEditable(false);
    infoOnePanel.add(dpsNameField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    dfltRccLabel = new JLabel();
    dfltRccLabel.setText(DataModel.getDefault().getLabel("DFLT_RCC"));
    infoOnePanel.add(dfltRccLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    dfltRccCombo = new JdbComboBox();
    dfltRccCombo.setDataSet(masterDataSet);
    dfltRccCombo.setColumnName("RCC_NAME");
    dfltRccCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(dfltRccCombo, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    exSysLabel = new JLabel();
    exSysLabel.setText(DataModel.getDefault().getLabel("EX_SYS"));
    infoOnePanel.add(exSysLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    exSysCombo = new JdbComboBox();
    exSysCombo.setDataSet(masterDataSet);
    exSysCombo.setColumnName("EX_SYS_DESC");
    exSysCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(exSysCombo, new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    openDateLabel = new JLabel();
    openDateLabel.setText(DataModel.getDefault().getLabel("SHOP.OPEN_DATE"));
    infoOnePanel.add(openDateLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    openDatePicker = new JdbDatePicker();
    openDatePicker.setDataSet(masterDataSet);
    openDatePicker.setColumnName("OPEN_DATE");
    infoOnePanel.add(openDatePicker, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    clsDateLabel = new JLabel();
    clsDateLabel.setText(DataModel.getDefault().getLabel("SHOP.CLS_DATE"));
    infoOnePanel.add(clsDateLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    clsDatePicker = new JdbDatePicker();
    clsDatePicker.setDataSet(masterDataSet);
    clsDatePicker.setColumnName("CLS_DATE");
    infoOnePanel.add(clsDatePicker, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    acreageLabel = new JLabel();
    acreageLabel.setText(DataModel.getDefault().getLabel("SHOP.ACREAGE"));
    infoOnePanel.add(acreageLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    acreageField = new JdbTextField();
    acreageField.setDataSet(masterDataSet);
    acreageField.setColumnName("ACREAGE");
    infoOnePanel.add(acreageField, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    acrLvlLabel = new JLabel();
    acrLvlLabel.setText(DataModel.getDefault().getLabel("SHOP.ACR_LVL"));
    infoOnePanel.add(acrLvlLabel, new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    acrLvlCombo = new JdbComboBox();
    acrLvlCombo.setDataSet(masterDataSet);
    acrLvlCombo.setColumnName("ACR_LVL_DESC");
    acrLvlCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(acrLvlCombo, new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    atFlrLabel = new JLabel();
    atFlrLabel.setText(DataModel.getDefault().getLabel("SHOP.AT_FLR"));
    infoOnePanel.add(atFlrLabel, new GridBagConstraints(1, 23, 1, 1, 1.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    atFlrField = new JdbTextField();
    atFlrField.setDataSet(masterDataSet);
    atFlrField.setColumnName("AT_FLR");
    infoOnePanel.add(atFlrField, new GridBagConstraints(2, 23, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    salesLvlLabel = new JLabel();
    salesLvlLabel.setText(DataModel.getDefault().getLabel("SHOP.SALES_LVL"));
    infoOnePanel.add(salesLvlLabel, new GridBagConstraints(4, 23, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    salesLvlCombo = new JdbComboBox();
    salesLvlCombo.setDataSet(masterDataSet);
    salesLvlCombo.setColumnName("SALES_LVL_DESC");
    salesLvlCombo.setPrototypeDisplayValue("");
    infoOnePanel.add(salesLvlCombo, new GridBagConstraints(5, 23, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    admWgtLabel = new JLabel();
    admWgtLabel.setText(DataModel.getDefault().getLabel("SHOP.ADM_WGT"));
    infoOnePanel.add(admWgtLabel, new GridBagConstraints(1, 25, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    admWgtField = new JdbTextField();
    admWgtField.setDataSet(masterDataSet);
    admWgtField.setColumnName("ADM_WGT");
    infoOnePanel.add(admWgtField, new GridBagConstraints(2, 25, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    abeValLabel = new JLabel();
    abeValLabel.setText(DataModel.getDefault().getLabel("SHOP.ABE_VAL"));
    infoOnePanel.add(abeValLabel, new GridBagConstraints(4, 25, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    abeValField = new JdbTextField();
    abeValField.setDataSet(masterDataSet);
    abeValField.setColumnName("ABE_VAL");
    infoOnePanel.add(abeValField, new GridBagConstraints(5, 25, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    infoOneSpacerPanel = new JPanel();
    infoOnePanel.add(infoOneSpacerPanel, new GridBagConstraints(1, 26, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    infoTwoPanel = new JPanel();
    GridBagLayout infoTwoLayout = new GridBagLayout();
    infoTwoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 5, 0,
        5};
    infoTwoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    infoTwoPanel.setLayout(infoTwoLayout);
    tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_2_OF"),
        DataModel.getDefault().getCaption("SHOP")), null, infoTwoPanel, null);
    minRtDiscRateLabel = new JLabel();
    minRtDiscRateLabel.setText(DataModel.getDefault().getLabel("SHOP.MIN_RT_DISC_RATE"));
    infoTwoPanel.add(minRtDiscRateLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    minRtDiscRateField = new JdbTextField();
    minRtDiscRateField.setDataSet(masterDataSet);
    minRtDiscRateField.setColumnName("MIN_RT_DISC_RATE");
    infoTwoPanel.add(minRtDiscRateField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    gcFmlLabel = new JLabel();
    infoTwoPanel.add(gcFmlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    gcFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.GC_FML"));
    gcFmlField = new JdbTextField();
    infoTwoPanel.add(gcFmlField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    gcFmlField.setDataSet(masterDataSet);
    gcFmlField.setColumnName("GC_FML");
    vipDiscFmlLabel = new JLabel();
    vipDiscFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.VIP_DISC_FML"));
    infoTwoPanel.add(vipDiscFmlLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    vipDiscFmlField = new JdbTextField();
    vipDiscFmlField.setDataSet(masterDataSet);
    vipDiscFmlField.setColumnName("VIP_DISC_FML");
    infoTwoPanel.add(vipDiscFmlField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    pntAccFmlLabel = new JLabel();
    infoTwoPanel.add(pntAccFmlLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    pntAccFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.PNT_ACC_FML"));
    pntAccFmlField = new JdbTextField();
    infoTwoPanel.add(pntAccFmlField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    pntAccFmlField.setDataSet(masterDataSet);
    pntAccFmlField.setColumnName("PNT_ACC_FML");
    pntEncFmlLabel = new JLabel();
    pntEncFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.PNT_ENC_FML"));
    infoTwoPanel.add(pntEncFmlLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    pntEncFmlField = new JdbTextField();
    pntEncFmlField.setDataSet(masterDataSet);
    pntEncFmlField.setColumnName("PNT_ENC_FML");
    infoTwoPanel.add(pntEncFmlField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    egcPsFmlLabel = new JLabel();
    infoTwoPanel.add(egcPsFmlLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    egcPsFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.EGC_PS_FML"));
    egcPsFmlField = new JdbTextField();
    infoTwoPanel.add(egcPsFmlField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    egcPsFmlField.setDataSet(masterDataSet);
    egcPsFmlField.setColumnName("EGC_PS_FML");
    univRentValLabel = new JLabel();
    infoTwoPanel.add(univRentValLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    univRentValLabel.setText(DataModel.getDefault().getLabel("SHOP.UNIV_RENT_VAL"));
    univRentValCombo = new JdbComboBox();
    infoTwoPanel.add(univRentValCombo, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    univRentValCombo.setDataSet(masterDataSet);
    univRentValCombo.setColumnName("UNIV_RENT_VAL_DESC");
    univRentValCombo.setPrototypeDisplayValue("");
    rentValLabel = new JLabel();
    infoTwoPanel.add(rentValLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    rentValLabel.setText(DataModel.getDefault().getLabel("SHOP.RENT_VAL"));
    rentValField = new JdbTextField();
    infoTwoPanel.add(rentValField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    rentValField.setDataSet(masterDataSet);
    rentValField.setColumnName("RENT_VAL");
    univSpFmlLabel = new JLabel();
    infoTwoPanel.add(univSpFmlLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    univSpFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.UNIV_SP_FML"));
    univSpFmlCombo = new JdbComboBox();
    infoTwoPanel.add(univSpFmlCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    univSpFmlCombo.setDataSet(masterDataSet);
    univSpFmlCombo.setColumnName("UNIV_SP_FML_DESC");
    univSpFmlCombo.setPrototypeDisplayValue("");
    spFmlLabel = new JLabel();
    infoTwoPanel.add(spFmlLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    spFmlLabel.setText(DataModel.getDefault().getLabel("SHOP.SP_FML"));
    spFmlField = new JdbTextField();
    infoTwoPanel.add(spFmlField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    spFmlField.setDataSet(masterDataSet);
    spFmlField.setColumnName("SP_FML");
    vipAcptLabel = new JLabel();
    vipAcptLabel.setForeground(SystemColor.activeCaption);
    vipAcptLabel.setText(DataModel.getDefault().getLabel("SHOP.VIP_ACPT"));
    infoTwoPanel.add(vipAcptLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // vipAcptCombo is also stored in periodCombo, the name validateMaster focuses.
    periodCombo = vipAcptCombo = new JdbComboBox();
    vipAcptCombo.setDataSet(masterDataSet);
    vipAcptCombo.setColumnName("VIP_ACPT_DESC");
    infoTwoPanel.add(vipAcptCombo, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    vipAcptCombo.setPrototypeDisplayValue("");
    depAcptLabel = new JLabel();
    depAcptLabel.setForeground(SystemColor.activeCaption);
    depAcptLabel.setText(DataModel.getDefault().getLabel("SHOP.DEP_ACPT"));
    infoTwoPanel.add(depAcptLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // depAcptCombo is also stored in currencyCombo, the name validateMaster focuses.
    currencyCombo = depAcptCombo = new JdbComboBox();
    depAcptCombo.setDataSet(masterDataSet);
    depAcptCombo.setColumnName("DEP_ACPT_DESC");
    depAcptCombo.setPrototypeDisplayValue("");
    infoTwoPanel.add(depAcptCombo, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ctDepLabel = new JLabel();
    ctDepLabel.setForeground(SystemColor.activeCaption);
    ctDepLabel.setText(DataModel.getDefault().getLabel("SHOP.CT_DEP"));
    infoTwoPanel.add(ctDepLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ctDepCombo = new JdbComboBox();
    ctDepCombo.setDataSet(masterDataSet);
    ctDepCombo.setColumnName("CT_DEP_DESC");
    ctDepCombo.setPrototypeDisplayValue("");
    infoTwoPanel.add(ctDepCombo, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    ccEnabledLabel = new JLabel();
    ccEnabledLabel.setForeground(SystemColor.activeCaption);
    ccEnabledLabel.setText(DataModel.getDefault().getLabel("SHOP.CC_ENABLED"));
    infoTwoPanel.add(ccEnabledLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    ccEnabledCombo = new JdbComboBox();
    ccEnabledCombo.setDataSet(masterDataSet);
    ccEnabledCombo.setColumnName("CC_ENABLED_DESC");
    ccEnabledCombo.setPrototypeDisplayValue("");
    infoTwoPanel.add(ccEnabledCombo, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    svEnabledLabel = new JLabel();
    svEnabledLabel.setForeground(SystemColor.activeCaption);
    svEnabledLabel.setText(DataModel.getDefault().getLabel("SHOP.SV_ENABLED"));
    infoTwoPanel.add(svEnabledLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // The combo for SV_ENABLED, which validateMaster requires.
    svEnabledComboBox = new JdbComboBox();
    svEnabledComboBox.setDataSet(masterDataSet);
    svEnabledComboBox.setColumnName("SV_ENABLED_DESC");
    svEnabledComboBox.setPrototypeDisplayValue("");
    infoTwoPanel.add(svEnabledComboBox, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNumLabel = new JLabel();
    infoTwoPanel.add(dfltSvWarehNumLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNumLabel.setText(DataModel.getDefault().getLabel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM"));
    dfltSvWarehNumPanel = new JPanel();
    dfltSvWarehNumPanel.setLayout(new BorderLayout());
    infoTwoPanel.add(dfltSvWarehNumPanel, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNumField = new JdbTextField();
    dfltSvWarehNumField.setColumnName("DFLT_SV_WAREH_NUM");
    dfltSvWarehNumField.setDataSet(masterDataSet);
    dfltSvWarehNumPanel.add(dfltSvWarehNumField, "Center");
    dfltSvWarehNumButton = new JdbButton();
    dfltSvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    dfltSvWarehNumButton.setColumnName("DFLT_SV_WAREH_NUM");
    dfltSvWarehNumButton.setDataSet(masterDataSet);
    dfltSvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltSvWarehNumPanel.add(dfltSvWarehNumButton, "East");
    adsNameLabel = new JLabel();
    infoTwoPanel.add(adsNameLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    adsNameLabel.setText(DataModel.getDefault().getLabel("ADS.ADS_NAME"));
    // When the ads feature is off, the constructor disables this combo after the layout is built.
    adComboBox = new JdbComboBox();
    infoTwoPanel.add(adComboBox, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    adComboBox.setDataSet(masterDataSet);
    adComboBox.setColumnName("ADS_NAME");
    adComboBox.setPrototypeDisplayValue("");
    dfltSvWarehNameLabel = new JLabel();
    infoTwoPanel.add(dfltSvWarehNameLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNameLabel.setText(DataModel.getDefault().getLabel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME"));
    dfltSvWarehNameField = new JdbTextField();
    dfltSvWarehNameField.setEditable(false);
    infoTwoPanel.add(dfltSvWarehNameField, new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNameField.setDataSet(masterDataSet);
    dfltSvWarehNameField.setColumnName("DFLT_SV_WAREH_NAME");
    manNumLabel = new JLabel();
    manNumLabel.setText(DataModel.getDefault().getLabel("MAN.MAN_NUM"));
    infoTwoPanel.add(manNumLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    manNumPanel = new JPanel();
    manNumPanel.setLayout(new BorderLayout());
    infoTwoPanel.add(manNumPanel, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    manNumField = new JdbTextField();
    manNumField.setDataSet(masterDataSet);
    manNumField.setColumnName("MAN_NUM");
    manNumPanel.add(manNumField, "Center");
    manNumButton = new JdbButton();
    manNumButton.setDataSet(masterDataSet);
    manNumButton.setColumnName("MAN_NUM");
    manNumButton.setMargin(new Insets(0, 0, 0, 0));
    manNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    manNumPanel.add(manNumButton, "East");
    manNameLabel = new JLabel();
    manNameLabel.setText(DataModel.getDefault().getLabel("MAN.MAN_NAME"));
    infoTwoPanel.add(manNameLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    manNameField = new JdbTextField();
    manNameField.setDataSet(masterDataSet);
    manNameField.setColumnName("MAN_NAME");
    manNameField.setEditable(false);
    infoTwoPanel.add(manNameField, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    fsclDateLabel.setForeground(SystemColor.activeCaption);
    fsclDateLabel.setText(DataModel.getDefault().getLabel("SHOP.FSCL_DATE"));
    infoTwoPanel.add(fsclDateLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateField = new JdbTextField();
    fsclDateField.setDataSet(masterDataSet);
    fsclDateField.setColumnName("FSCL_DATE");
    infoTwoPanel.add(fsclDateField, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    shopStatusLabel = new JLabel();
    shopStatusLabel.setForeground(SystemColor.activeCaption);
    shopStatusLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_STATUS"));
    infoTwoPanel.add(shopStatusLabel, new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // shopStatusCombo is also stored in cycleCombo, the name validateMaster focuses.
    cycleCombo = shopStatusCombo = new JdbComboBox();
    shopStatusCombo.setDataSet(masterDataSet);
    shopStatusCombo.setColumnName("SHOP_STATUS_DESC");
    shopStatusCombo.setPrototypeDisplayValue("");
    infoTwoPanel.add(shopStatusCombo, new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    infoTwoSpacerPanel = new JPanel();
    // Takes the spare height of the second info tab. weighty 1.0 with fill NONE keeps the fields
    // at the top.
    infoTwoPanel.add(infoTwoSpacerPanel, new GridBagConstraints(1, 22, 1, 1, 0.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    empTabPanel = new JPanel();
    empTabPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_EMP"), null, empTabPanel, null);
    // The toolbar title, used if the toolbar is floated, is the TOOL_BAR_OF pattern filled with
    // the employee caption.
    empToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("SHOP_EMP")));
    // "First" is BorderLayout.PAGE_START, so the toolbar is above the table, and "Last" below puts
    // the row count underneath.
    empTabPanel.add(empToolBar, "First");
    empNewButton = new JButton();
    empNewButton.setAction(empNewAction);
    empNewButton.setText("");
    empToolBar.add(empNewButton);
    empBatchButton = new JButton();
    empBatchButton.setAction(empBatchAction);
    empBatchButton.setText("");
    empToolBar.add(empBatchButton);
    empDeleteButton = new JButton();
    empDeleteButton.setAction(empDeleteAction);
    empDeleteButton.setText("");
    empToolBar.add(empDeleteButton);
    empClearButton = new JButton();
    empClearButton.setAction(empClearAction);
    empClearButton.setText("");
    empToolBar.add(empClearButton);
    empTable = new JdbTable();
    empTable.setName("empTable");
    empTable.setDataSet(empDataSet);
    empScrollPane = new TableScrollPane();
    empTabPanel.add(empScrollPane, "Center");
    empScrollPane.setViewportView(empTable);
    // Preferred size in row-height units: ten rows wide and five tall, for example 160 by 80
    // pixels at a 16-pixel row height.
    empScrollPane.setPreferredSize(new Dimension(empTable.getRowHeight() * 10, empTable.getRowHeight() * 5));
    empFooterPanel = new JPanel();
    empFooterPanel.setLayout(new BorderLayout());
    empTabPanel.add(empFooterPanel, "Last");
    empFooterFillPanel = new JPanel();
    empFooterPanel.add(empFooterFillPanel);
    empRowCountPanel = new JPanel();
    FlowLayout empRowCountLayout = new FlowLayout();
    // Alignment 2 is FlowLayout.RIGHT, which keeps the caption and the count against the right
    // edge.
    empRowCountLayout.setAlignment(2);
    empRowCountPanel.setLayout(empRowCountLayout);
    empFooterPanel.add(empRowCountPanel, "East");
    empRowCountCaption = new JLabel();
    empRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    empRowCountPanel.add(empRowCountCaption);
    empRowCountLabel = new JLabel();
    // The count starts at 0. linkDetailDataSets registers this label in detailRowCountLabels for
    // the inherited code to update.
    empRowCountLabel.setText("0");
    empRowCountPanel.add(empRowCountLabel);
    cptrTable = new JdbTable();
    cptrTable.setName("cptrTable");
    cptrTable.setDataSet(cptrDataSet);
    cptrScrollPane = new TableScrollPane();
    cptrScrollPane.setViewportView(cptrTable);
    cptrScrollPane.setPreferredSize(new Dimension(cptrTable.getRowHeight() * 10, cptrTable.getRowHeight() * 5));
    // cptrPanel is also stored in competitorPanel. The constructor removes that tab when the
    // competitor feature is off, and validateDetail selects it for competitor errors.
    competitorPanel = cptrPanel = new JPanel();
    tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_CPTR"), null, cptrPanel, null);
    cptrPanel.setLayout(new BorderLayout());
    cptrPanel.add(cptrScrollPane, "Center");
    cptrToolBar = new JToolBar();
    cptrNewButton = new JButton();
    cptrToolBar.add(cptrNewButton);
    cptrNewButton.setAction(cptrNewAction);
    cptrNewButton.setText("");
    cptrDeleteButton = new JButton();
    cptrToolBar.add(cptrDeleteButton);
    cptrDeleteButton.setAction(cptrDeleteAction);
    cptrDeleteButton.setText("");
    cptrClearButton = new JButton();
    cptrToolBar.add(cptrClearButton);
    cptrClearButton.setAction(cptrClearAction);
    cptrClearButton.setText("");
    cptrPanel.add(cptrToolBar, "First");
    cptrFooterPanel = new JPanel();
    cptrFooterPanel.setLayout(new BorderLayout());
    cptrPanel.add(cptrFooterPanel, "Last");
    cptrFooterFillPanel = new JPanel();
    cptrFooterPanel.add(cptrFooterFillPanel);
    cptrRowCountPanel = new JPanel();
    FlowLayout cptrRowCountLayout = new FlowLayout();
    cptrRowCountLayout.setAlignment(2);
    cptrRowCountPanel.setLayout(cptrRowCountLayout);
    cptrFooterPanel.add(cptrRowCountPanel, "East");
    cptrRowCountCaption = new JLabel();
    cptrRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    cptrRowCountPanel.add(cptrRowCountCaption);
    cptrRowCountLabel = new JLabel();
    cptrRowCountLabel.setText("0");
    cptrRowCountPanel.add(cptrRowCountLabel);
    payModeTable = new JdbTable();
    payModeTable.setName("payModeTable");
    payModeTable.setDataSet(payModeDataSet);
    payModeScrollPane = new TableScrollPane();
    payModeScrollPane.setViewportView(payModeTable);
    payModeScrollPane.setPreferredSize(new Dimension(payModeTable.getRowHeight() * 10, payModeTable.getRowHeight() * 5));
    // payModePanel is also stored in competitorTablePanel. prepared removes that tab unless
    // SHOP_PAY_MODE_CONTROL is true, and validateDetail selects it for pay-mode errors.
    competitorTablePanel = payModePanel = new JPanel();
    tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_PAY_MODE"), null, payModePanel, null);
    payModePanel.setLayout(new BorderLayout());
    payModePanel.add(payModeScrollPane, "Center");
    payModeToolBar = new JToolBar();
    payModeNewButton = new JButton();
    payModeToolBar.add(payModeNewButton);
    payModeNewButton.setAction(payModeNewAction);
    payModeNewButton.setText("");
    payModeDeleteButton = new JButton();
    payModeToolBar.add(payModeDeleteButton);
    payModeDeleteButton.setAction(payModeDeleteAction);
    payModeDeleteButton.setText("");
    payModeClearButton = new JButton();
    payModeToolBar.add(payModeClearButton);
    payModeClearButton.setAction(payModeClearAction);
    payModeClearButton.setText("");
    payModePanel.add(payModeToolBar, "First");
    payModeFooterPanel = new JPanel();
    payModeFooterPanel.setLayout(new BorderLayout());
    payModePanel.add(payModeFooterPanel, "Last");
    payModeFooterFillPanel = new JPanel();
    payModeFooterPanel.add(payModeFooterFillPanel);
    payModeRowCountPanel = new JPanel();
    FlowLayout payModeRowCountLayout = new FlowLayout();
    payModeRowCountLayout.setAlignment(2);
    payModeRowCountPanel.setLayout(payModeRowCountLayout);
    payModeFooterPanel.add(payModeRowCountPanel, "East");
    payModeRowCountCaption = new JLabel();
    payModeRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    payModeRowCountPanel.add(payModeRowCountCaption);
    payModeRowCountLabel = new JLabel();
    payModeRowCountLabel.setText("0");
    payModeRowCountPanel.add(payModeRowCountLabel);
    spFmlPanel = new JPanel();
    spFmlPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_SP_FML"), null, spFmlPanel, null);
    spFmlToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("SHOP_SP_FML")));
    spFmlPanel.add(spFmlToolBar, "First");
    spFmlNewButton = new JButton();
    spFmlNewButton.setAction(spFmlNewAction);
    spFmlNewButton.setText("");
    spFmlToolBar.add(spFmlNewButton);
    spFmlDeleteButton = new JButton();
    spFmlDeleteButton.setAction(spFmlDeleteAction);
    spFmlDeleteButton.setText("");
    spFmlToolBar.add(spFmlDeleteButton);
    spFmlClearButton = new JButton();
    spFmlClearButton.setAction(spFmlClearAction);
    spFmlClearButton.setText("");
    spFmlToolBar.add(spFmlClearButton);
    spFmlTable = new JdbTable();
    spFmlTable.setName("spFmlTable");
    spFmlTable.setDataSet(spFmlDataSet);
    spFmlScrollPane = new TableScrollPane();
    spFmlPanel.add(spFmlScrollPane, "Center");
    spFmlScrollPane.setViewportView(spFmlTable);
    spFmlScrollPane.setPreferredSize(new Dimension(spFmlTable.getRowHeight() * 10, spFmlTable.getRowHeight() * 5));
    spFmlFooterPanel = new JPanel();
    spFmlFooterPanel.setLayout(new BorderLayout());
    spFmlPanel.add(spFmlFooterPanel, "Last");
    spFmlFooterFillPanel = new JPanel();
    spFmlFooterPanel.add(spFmlFooterFillPanel);
    spFmlRowCountPanel = new JPanel();
    FlowLayout spFmlRowCountLayout = new FlowLayout();
    spFmlRowCountLayout.setAlignment(2);
    spFmlRowCountPanel.setLayout(spFmlRowCountLayout);
    spFmlFooterPanel.add(spFmlRowCountPanel, "East");
    spFmlRowCountCaption = new JLabel();
    spFmlRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    spFmlRowCountPanel.add(spFmlRowCountCaption);
    spFmlRowCountLabel = new JLabel();
    spFmlRowCountLabel.setText("0");
    spFmlRowCountPanel.add(spFmlRowCountLabel);
    gpFmlPanel = new JPanel();
    gpFmlPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_GP_FML"), null, gpFmlPanel, null);
    gpFmlToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("SHOP_GP_FML")));
    gpFmlPanel.add(gpFmlToolBar, "First");
    gpFmlNewButton = new JButton();
    gpFmlNewButton.setAction(gpFmlNewAction);
    gpFmlNewButton.setText("");
    gpFmlToolBar.add(gpFmlNewButton);
    gpFmlDeleteButton = new JButton();
    gpFmlDeleteButton.setAction(gpFmlDeleteAction);
    gpFmlDeleteButton.setText("");
    gpFmlToolBar.add(gpFmlDeleteButton);
    gpFmlClearButton = new JButton();
    gpFmlClearButton.setAction(gpFmlClearAction);
    gpFmlClearButton.setText("");
    gpFmlToolBar.add(gpFmlClearButton);
    gpFmlTable = new JdbTable();
    gpFmlTable.setName("gpFmlTable");
    gpFmlTable.setDataSet(gpFmlDataSet);
    gpFmlScrollPane = new TableScrollPane();
    gpFmlPanel.add(gpFmlScrollPane, "Center");
    gpFmlScrollPane.setViewportView(gpFmlTable);
    gpFmlScrollPane.setPreferredSize(new Dimension(gpFmlTable.getRowHeight() * 10, gpFmlTable.getRowHeight() * 5));
    gpFmlFooterPanel = new JPanel();
    gpFmlFooterPanel.setLayout(new BorderLayout());
    gpFmlPanel.add(gpFmlFooterPanel, "Last");
    gpFmlFooterFillPanel = new JPanel();
    gpFmlFooterPanel.add(gpFmlFooterFillPanel);
    gpFmlRowCountPanel = new JPanel();
    FlowLayout gpFmlRowCountLayout = new FlowLayout();
    gpFmlRowCountLayout.setAlignment(2);
    gpFmlRowCountPanel.setLayout(gpFmlRowCountLayout);
    gpFmlFooterPanel.add(gpFmlRowCountPanel, "East");
    gpFmlRowCountCaption = new JLabel();
    gpFmlRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    gpFmlRowCountPanel.add(gpFmlRowCountCaption);
    gpFmlRowCountLabel = new JLabel();
    gpFmlRowCountLabel.setText("0");
    gpFmlRowCountPanel.add(gpFmlRowCountLabel);
    rentValPanel = new JPanel();
    rentValPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP_RENT_VAL"), null, rentValPanel, null);
    rentValToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("SHOP_RENT_VAL")));
    // This tab uses "North" and "South", which place the toolbar and footer where "First" and
    // "Last" put them on the other tabs.
    rentValPanel.add(rentValToolBar, "North");
    rentValNewButton = new JButton();
    rentValNewButton.setAction(rentValNewAction);
    rentValNewButton.setText("");
    rentValToolBar.add(rentValNewButton);
    rentValDeleteButton = new JButton();
    rentValDeleteButton.setAction(rentValDeleteAction);
    rentValDeleteButton.setText("");
    rentValToolBar.add(rentValDeleteButton);
    rentValClearButton = new JButton();
    rentValClearButton.setAction(rentValClearAction);
    rentValClearButton.setText("");
    rentValToolBar.add(rentValClearButton);
    rentValTable = new JdbTable();
    rentValTable.setName("rentValTable");
    rentValTable.setDataSet(rentValDataSet);
    rentValScrollPane = new TableScrollPane();
    rentValPanel.add(rentValScrollPane, "Center");
    rentValScrollPane.setViewportView(rentValTable);
    rentValScrollPane.setPreferredSize(new Dimension(rentValTable.getRowHeight() * 10, rentValTable.getRowHeight() * 5));
    rentValFooterPanel = new JPanel();
    rentValFooterPanel.setLayout(new BorderLayout());
    rentValPanel.add(rentValFooterPanel, "South");
    rentValFooterFillPanel = new JPanel();
    rentValFooterPanel.add(rentValFooterFillPanel);
    // The rent-value count panel keeps FlowLayout's default centre alignment instead of the right
    // alignment used on the other tabs.
    rentValRowCountPanel = new JPanel();
    rentValFooterPanel.add(rentValRowCountPanel, "East");
    rentValRowCountCaption = new JLabel();
    rentValRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    rentValRowCountPanel.add(rentValRowCountCaption);
    rentValRowCountLabel = new JLabel();
    rentValRowCountLabel.setText("0");
    rentValRowCountPanel.add(rentValRowCountLabel);
    // shopAttrDataSet is also stored in attrSet. Its load listener copies loaded rows into the
    // property panel and keeps a copy in attrRecordSet.
    attrSet = shopAttrDataSet = new StorageDataSet();
    shopAttrDataSet.addLoadListener(new ShopAttrDataSetLoadListener());
    Column attrTypeColumn = new Column();
    attrTypeColumn.setModel("SHOP_ATTR.ATTR_TYPE");
    Column attrValColumn = new Column();
    attrValColumn.setModel("SHOP_ATTR.ATTR_VAL");
    shopAttrDataSet.setColumns(new Column[] {attrTypeColumn, attrValColumn});
    shopAttrDataSet.open();
    // shopAttrPanel is also stored in attrPanel. prepared removes the tab when no attribute types
    // exist, and beforeSave selects it when storing values fails.
    attrPanel = shopAttrPanel = new JPanel();
    shopAttrPanel.setName("shopAttrPanel");
    tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"),
        DataModel.getDefault().getCaption("SHOP")), null, shopAttrPanel, null);
    GridBagLayout shopAttrLayout = new GridBagLayout();
    shopAttrLayout.rowHeights = new int[] {5, 0, 5};
    shopAttrLayout.columnWidths = new int[] {5, 0, 5};
    shopAttrPanel.setLayout(shopAttrLayout);
    // propertyListPanel is also stored in attrListPanel. Its editors are built later, in prepared.
    attrListPanel = propertyListPanel = new PropertyListPanel();
    shopAttrPanel.add(propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    shopAttrSpacerPanel = new JPanel();
    shopAttrPanel.add(shopAttrSpacerPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SHOP.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksTextArea = new JdbTextArea();
    remarksScrollPane.setViewportView(remarksTextArea);
    remarksTextArea.setDataSet(masterDataSet);
    remarksTextArea.setColumnName("REMARKS");
    footerLeftPanel = new JPanel();
    // "Before" is LINE_START, so these two status labels sit at the left of the footer.
    // showRowStatus and showStatus decide which one is visible.
    formFooterPanel.add(footerLeftPanel, "Before");
    extendObjectLabel = new JLabel();
    // Shown when a new row is linked to an existing unit (SHOP_ID set). infoLabel, which shows the
    // NEW_OBJECT text, appears when no unit was found.
    extendObjectLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"),
        DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
    footerLeftPanel.add(extendObjectLabel);
    infoLabel = new JLabel();
    infoLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"),
        DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
    footerLeftPanel.add(infoLabel);
    footerRightPanel = new JPanel();
    GridBagLayout footerRightLayout = new GridBagLayout();
    footerRightLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
    footerRightLayout.rowHeights = new int[] {5, 0, 5};
    footerRightPanel.setLayout(footerRightLayout);
    formFooterPanel.add(footerRightPanel, "East");
    oprLabel = new JLabel();
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    // Anchor 14 is SOUTHEAST, which pins the operator caption to the lower right of its cell.
    footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 14, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprCodeValueLabel = new JdbLabel();
    oprCodeValueLabel.setDataSet(masterDataSet);
    oprCodeValueLabel.setColumnName("OPR_CODE");
    footerRightPanel.add(oprCodeValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    oprNameValueLabel = new JdbLabel();
    oprNameValueLabel.setDataSet(masterDataSet);
    oprNameValueLabel.setColumnName("OPR_NAME");
    footerRightPanel.add(oprNameValueLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    updTimeLabel = new JLabel();
    updTimeLabel.setText(DataModel.getDefault().getLabel("SHOP.UPD_TIME"));
    footerRightPanel.add(updTimeLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    updTimeValueLabel = new JdbLabel();
    updTimeValueLabel.setDataSet(masterDataSet);
    updTimeValueLabel.setColumnName("UPD_TIME");
    footerRightPanel.add(updTimeValueLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    // These two buttons open the gateway configuration for the shop's external system. showStatus
    // enables their actions only for a saved, unmodified row with EX_SYS_ID set.
    mainToolbarButtonA = new JButton();
    mainToolbarButtonA.setAction(connectionConfigureAction);
    mainToolbarButtonA.setText("");
    mainToolBar.addSeparator();
    mainToolBar.add(mainToolbarButtonA);
    mainToolbarButtonB = new JButton();
    mainToolbarButtonB.setAction(controlConfigureAction);
    mainToolbarButtonB.setText("");
    mainToolBar.add(mainToolbarButtonB);
  }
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
  /**
   * Same combo as unitStatusCombo; validateMaster focuses it when UNIT_STATUS is null.
   */
  private JdbComboBox ledgerCombo;
  private JLabel ledgerLabel;
  /**
   * Same combo as sharedCombo (SHARED_DESC); validateMaster focuses it when SHARED is null.
   */
  private JdbComboBox bankCombo;

  private javax.swing.JLabel licNumLabel;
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
  /**
   * Same object as cptrDataSet. The actions, validateDetail, prepareData and linkDetailDataSets
   * use this name.
   */
  private StorageDataSet cptrDataSet2;
  private JdbTable cptrTable;
  private TableScrollPane termTableScroll;
  private JPanel competitorPanel;
  private JPanel competitorHostPanel;
  private JPanel competitorButtonPanel;
  private JPanel competitorTogglePanel;
  private JLabel competitorLabel;
  private JLabel competitorCaption;

  /**
   * Pay-mode detail rows keyed by PAY_MODE_ID. validateDetail fills an empty alias from the
   * pay-mode name.
   */
  private StorageDataSet payModeDataSet;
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
  /**
   * Same panel as payModePanel, which holds the pay-mode table.
   */
  private JPanel competitorTablePanel;
  private JPanel scrollHostPanel;
  private JPanel ratioHostPanel;
  private JPanel rentValPanel2;
  private JLabel rentValLabel;

  private JdbComboBox univRentValCombo;
  private JLabel payModeRowCountLabel;
  private JButton rentValNewButton;

  private JPanel rentValFooterPanel;

  private TableScrollPane rentValScrollPane;

  private JToolBar rentValToolBar;

  private JButton spFmlClearButton;

  private JButton spFmlDeleteButton;

  private JButton spFmlNewButton;

  private JLabel spFmlRowCountLabel;

  private JLabel spFmlRowCountCaption;

  private JPanel spFmlRowCountPanel;

  private JPanel spFmlFooterFillPanel;

  private JPanel spFmlFooterPanel;
  private JButton rentValDeleteButton;
  private JButton rentValClearButton;
  private JToolBar rentValButtonBar;
  private JLabel hourLabel;
  private JdbTextField hourField;
  private JLabel egcPsFmlLabel;
  private JdbTextField rateAltField;
  private JPanel hourPanel;
  private JdbButton attrButton;
  /**
   * Same data set as shopAttrDataSet. It is registered as a detail data set without any actions.
   */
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
  /**
   * Toolbar button for unitAddressAction. prepared hides it, together with the separator before
   * it, unless the multi-address parameter is on.
   */
  private JButton altButton;
  /**
   * Record picked in the LM_CODE dialog. The LM_CODE validate reuses it when its PRSNL_CODE equals
   * the typed value and then sets it back to null.
   */
  private Record lmRecord = null;
  /**
   * Header record of the template shop named by TEMPLET_SHOP_CODE, loaded in prepareData. When it
   * is set, every inserted master row takes its values.
   */
  private Record copyRecord = null;
  /**
   * Holds the department store found by the DPS_ID validate only while DPS_NAME is copied; it is
   * set back to null right after.
   */
  private Record dpsRecord = null;
  /**
   * Holds the area found by the SHOP_AREA_CODE validate only while its LONG_DESC is copied.
   */
  private Record areaRecord = null;
  /**
   * Holds the pay mode found by the pay-mode validate only while its id and name are copied. One
   * field serves both the pay-mode and formula data sets.
   */
  private Record payModeRecord = null;
  /**
   * Holds the competitor found by the CPTR_ID validate only while CPTR_NAME is copied.
   */
  private Record cachedCptrRecord = null;
  /**
   * Parent owner unit picked in the PARN_OWNER_CODE dialog or found by that column's validate,
   * which copies its id and name and then sets this field to null.
   */
  private Record cptrRecord = null;
  /**
   * Parent shop unit picked in the PARN_SHOP_NUM dialog or found by its validate. The validate
   * reuses it when its UNIT_NUM equals the typed value and clears it on every path.
   */
  private Record payModeRecord2 = null;
  /**
   * True while a listener runs a lookup or writes related columns. The guarded validate methods
   * return at once while it is set, so columns written by one lookup are not looked up again.
   * Every method that sets it resets it in a finally block.
   */
  private boolean lookupInProgress = false;

  /**
   * Employee picked in the EMPL_NUM dialog. The next EMPL_NUM validate uses it instead of a server
   * lookup and then clears it.
   */
  private Record emplRecord = null;

  private class EmpDtlDataSetEmplNumColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Returns without checking while the master row is loading or another lookup is writing
     * columns, so loaded employee numbers are kept as they are.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (masterLoading || lookupInProgress)
        return;

      // A blank or all-space number clears the employee, storing assigned nulls rather than empty
      // strings in the number, id and name.
      if (newValue.getString().trim().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("EMPL_ID");
        dataSet.setAssignedNull("EMPL_NAME");
      } else {
        // With no record left by the dialog, the typed number is looked up among personnel of
        // class EM under the current owner. A record from the dialog is used as is, without
        // comparing its number with newValue.
        if (emplRecord == null) {
          BigDecimal ownerId = (BigDecimal)Consumer
              .getDefaultConsumer().getEnv("OWNER_ID");

          VariantHolder recordSet = new VariantHolder();

          recordSet.value = new TransientRecordSet();

          VariantHolder message = new VariantHolder();

          if (!SysPersonnelHelper.get(ownerId, newValue.toString(),
              "EM", true, ShopFrame.this, recordSet, message)) {

            // A failed lookup turns the server's message into the exception, which rejects the
            // typed value.
            throw new Exception((String)message.value);
          } else {
            emplRecord = ((RecordSet)recordSet.value).getRecord(0);
          }
        }
        // Any failure reading the record's fields becomes an INVALID_VALUE DataAwareException tied
        // to this column.
        try {
          dataSet.setBigDecimal("EMPL_ID", emplRecord.getField(
              "PRSNL_ID").getNumber());
          dataSet.setString("EMPL_NAME", emplRecord.getField(
              "FULL_NAME").getString());
        } catch (Exception ex) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                  .getMessage(), column);
        } finally {
          // Cleared in the finally block so the next row's number is looked up on its own, even
          // when copying the fields failed. empDtlBatch fills selectedPersonnel rather than this
          // field, so each batch row is looked up here again.
          emplRecord = null;
        }
      }
    }
  }

  private class EmpDtlDataSetEmplNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Opens the personnel dialog for class EM under the current owner and returns the PRSNL_NUM of
     * the first selected record. It returns null when the dialog gives no record set.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");

      RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
          ShopFrame.this, ownerId, "EM", null, false, false);

      if (recordSet != null) {
        // Kept for the validate that follows, which then skips the server call.
        emplRecord = recordSet.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(emplRecord.getField("PRSNL_NUM").getString());
        return result;
      }

      return null;
    }
  }

  private class MasterDataSetLmCodeColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Guarded only by lookupInProgress, not by masterLoading, so loaded LM codes are checked as
     * well. The blank test does not trim, so a value of spaces goes to the lookup.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (lookupInProgress)
        return;

      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("LM_ID");
        dataSet.setAssignedNull("LM_NAME");
      } else {
        // Example: picking code A01 in the dialog caches its record; the validate for A01 then
        // finds the codes equal and makes no server call, while typing A02 triggers a lookup.
        if (lmRecord == null
            || !lmRecord.getField("PRSNL_CODE").getString().equals(
                newValue.getString())) {

          VariantHolder recordSet = new VariantHolder();

          recordSet.value = new TransientRecordSet();

          VariantHolder message = new VariantHolder();

          try {
            // Looks the code up without an owner or class filter. On success the value is replaced
            // by the record's own code, which keeps the stored code in the form the server uses.
            if (!SysPersonnelHelper.get(null, newValue.toString(),
                null, true, ShopFrame.this, recordSet, message)) {

              throw new Exception((String)message.value);
            } else {
              lmRecord = ((RecordSet)recordSet.value).getRecord(0);
              newValue.setString(lmRecord.getField("PRSNL_CODE")
                  .getString());
            }
          } catch (Exception ex) {
            // A failed lookup becomes an INVALID_VALUE error that points at lmCodeField.
            throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                    .getMessage(), column, lmCodeField);
          }
        }
        dataSet.setBigDecimal("LM_ID", lmRecord.getField("PRSNL_ID")
            .getNumber());
        dataSet.setString("LM_NAME", lmRecord.getField("FULL_NAME")
            .getString());

        // Set back to null so the next validate does not reuse a record from an earlier row.
        lmRecord = null;
      }
    }
  }

  private class MasterDataSetLmCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Picks one person with no owner filter and caches the record for the LM_CODE validate.
      RecordSet recordSet = SysPersonnelSelectDialog.select(
          ShopFrame.this, null, false, true);
      if (recordSet != null) {
        lmRecord = recordSet.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(lmRecord.getField("PRSNL_CODE").getString());
        return result;
      }

      return null;
    }
  }

  private class MasterDataSetAddressColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // The five address columns, separated by semicolons, that AddressEditor reads and writes
      // together.
      String addressColumns = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";

      // Opens the address editor on the row's current values. A null map means the editor was
      // cancelled, and the row is left unchanged.
      HashMap newAddress = AddressEditor.defaultEditor.edit(
          ShopFrame.this,
          "SYS_UNIT.ADDRESS", //$NON-NLS-1$
          AddressEditor.getAddress(dataSet, addressColumns));

      if (newAddress != null) {
        // Writes all five columns first and then returns the column's new value, so the custom
        // edit reports what setAddress actually stored.
        AddressEditor.setAddress(dataSet, addressColumns, newAddress);

        Variant result = new Variant();
        result.setString(dataSet.getString(column.getColumnName()));
        return result;
      }

      return null;
    }
  }

  private class MasterDataSetDpsIdCustomerEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Opens the department store list and returns the DPS_ID of the first selected record. The
      // change listener then resolves its name.
      RecordSet recordSet = new DepartmentStoreFrame().select(
          ShopFrame.this, null, false);
      if (recordSet != null) {
        Variant result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("DPS_ID")
            .getString());
        return result;
      }

      return null;
    }
  }

  private class MasterDataSetAdsIdColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Empty validate: any ADS_ID value is accepted as it is.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
    }
  }

  private class MasterDataSetAdsIdColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Returns null, so no dialog value is supplied for ADS_ID.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      return null;
    }
  }

  private class MasterDataSetDpsIdColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Has no loading guard, so every DPS_ID the row receives is checked on the server. A blank
     * value becomes an assigned null and clears DPS_NAME.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("DPS_NAME");
      } else {
        if (dpsRecord == null
            || !dpsRecord.getField("DPS_ID").getString().equals(
                newValue.getString())) {

          // Calls the DepartmentStore service through an RMI stub built on the current session.
          // dpsRecord is filled here and cleared at the end, so each non-blank value is looked up.
          DepartmentStore dps = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(DepartmentStore.class);

          VariantHolder recordSet = new VariantHolder();

          recordSet.value = new TransientRecordSet();

          VariantHolder message = new VariantHolder();

          try {
            if (!dps.get(newValue.toString(), recordSet, message)) {
              throw new Exception((String)message.value);
            } else {
              dpsRecord = ((RecordSet)recordSet.value)
                  .getRecord(0);
            }
          } catch (Exception ex) {
            // A lookup failure is raised as a RuntimeException carrying the message, which rejects
            // the value.
            throw new RuntimeException(ex.getMessage());
          }
        }
        dataSet.setString("DPS_NAME", dpsRecord.getField("DPS_NAME")
            .getString());
        dpsRecord = null;
      }
    }
  }

  private class MasterDataSetBrandIdColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Opens the brand list and returns the BRAND_ID of the first selected record.
      RecordSet recordSet = new BrandFrame().select(ShopFrame.this,
          null, false);
      if (recordSet != null) {
        Variant result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("BRAND_ID")
            .getString());
        return result;
      }

      return null;
    }
  }

  private class MasterDataSetIsCmsColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Runs after the change rather than before it. When IS_CMS reads false through BoolStr, the
     * CMS unit id, number and name are cleared, and showRowStatus then locks the CMS field and
     * button.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (!BoolStr.getBoolean(newValue.getString())) {
        dataSet.setAssignedNull("CMS_UNIT_ID");
        dataSet.setAssignedNull("CMS_UNIT_NUM");
        dataSet.setAssignedNull("CMS_UNIT_NAME");
      }
      showRowStatus();
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {

    @Override
    public void inserted(DataSet dataSet) {
      dataSet.setString("SHOP_TYPE", "SS");
      dataSet.setString("IS_CMS", "F");
      dataSet.setString("CT_DEP", "T");
      dataSet.setString("VIP_ACPT", "T");
      dataSet.setString("DEP_ACPT", "T");
      dataSet.setString("CC_ENABLED", "F");
      dataSet.setString("SV_ENABLED", "T");
      dataSet.setString("UNIV_RENT_VAL", "T");
      dataSet.setString("UNIV_SP_FML", "T");
      dataSet.setString("SHOP_STATUS", "A");
      dataSet.setString("UNIT_STATUS", "A");
      dataSet.setString("SHARED", "T");
      dataSet.setString("RECRUITABLE", "T");
      // Copies every template field that has a master column of the same name, except identity,
      // name, operator, update time, fiscal date and control-unit fields. For example, a template
      // SHOP_MODE is copied while its SHOP_NUM is not.
      if (copyRecord != null) {
        for (int i = 0; i < copyRecord.fieldCount(); i++) {
          String name = copyRecord.getFormat()
              .getFields().get(i).getName();
          if (!name.equals("SHOP_ID")
              && !name.equals("SHOP_CODE")
              && !name.equals("SHOP_NUM")
              && !name.equals("SHOP_NAME")
              && !name.equals("OPR_ID")
              && !name.equals("OPR_CODE")
              && !name.equals("OPR_NAME")
              && !name.equals("UPD_TIME")
              && !name.equals("FSCL_DATE")
              && !name.equals("CTRL_UNIT_ID")
              && !name.equals("CTRL_UNIT_CODE")
              && !name.equals("CTRL_UNIT_NAME")
              && (dataSet.hasColumn(name) != null)) {

            // Converts each template field to the master column's data type before storing it.
            dataSet.setVariant(name, DataSetHelper
                .getValueFromField(dataSet.getColumn(name)
                    .getDataType(), copyRecord
                    .getField(name)));
          }
        }
      }
    }
  }

  private class MasterDataSetCmsUnitNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Skipped while loading or during another lookup, so values written by the master load are
      // kept without a server call.
      if (lookupInProgress || masterLoading)
        return;
      if (newValue.getString().trim().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("CMS_UNIT_ID");
        dataSet.setAssignedNull("CMS_UNIT_NAME");
      } else {
        BigDecimal ownerId = (BigDecimal)Consumer
            .getDefaultConsumer().getEnv("OWNER_ID");

        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();

        // Set before the lookup and reset in the finally block, so listeners that check it return
        // early while CMS_UNIT_ID and CMS_UNIT_NAME are written.
        lookupInProgress = true;
        try {
          // Looks the number up among units of class VE under the current owner. On success the
          // id, name and normalised UNIT_NUM are stored; on failure the message becomes the
          // exception.
          if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE",
              true, ShopFrame.this, recordSet, message))
            throw new Exception((String)message.value);

          Record wareh = ((RecordSet)recordSet.value).getRecord(0);
          dataSet.setBigDecimal("CMS_UNIT_ID", wareh
              .getField("UNIT_ID").getNumber());
          dataSet.setString("CMS_UNIT_NAME", wareh
              .getField("UNIT_NAME").getString());
          newValue.setString(wareh.getField("UNIT_NUM").getString());
        } catch (Exception ex) {
          // Any failure rejects the value with an INVALID_VALUE error pointing at cmsUnitNumField.
          throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                  .getMessage(), column, cmsUnitNumField);

        } finally {
          lookupInProgress = false;
        }
      }
    }
  }

  private class MasterDataSetCmsUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {

      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");

      // Lists units of class VE under the current owner and returns the UNIT_NUM of the first
      // selection. No record is cached, so the validate looks the number up again.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          ShopFrame.this, ownerId, "VE", null, false, true);

      if (recordSet != null) {
        Variant result = new Variant(Variant.STRING);
        Record wareh = recordSet.getRecord(0);
        result.setString(wareh.getField("UNIT_NUM").getString());
        return result;
      }

      return null;
    }
  }

  private class MasterDataSetDfltSvWarhNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Guarded like the CMS unit validate. Unlike that one, a number that is not found does not
      // reject the value.
      if (lookupInProgress || masterLoading)
        return;
      if (newValue.getString().trim().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
        dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");
      } else {
        BigDecimal ownerId = (BigDecimal)Consumer
            .getDefaultConsumer().getEnv("OWNER_ID");

        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();

        lookupInProgress = true;
        try {
          // Looks the number up among class WH units of the current owner. A hit stores the id,
          // name and normalised number.
          if (SysUnitHelper.get(ownerId, newValue.toString(), "WH",
              true, ShopFrame.this, recordSet, message)) {
            Record wareh = ((RecordSet)recordSet.value)
                .getRecord(0);
            dataSet.setBigDecimal("DFLT_SV_WAREH_ID", wareh
                .getField("UNIT_ID").getNumber());
            dataSet.setString("DFLT_SV_WAREH_NAME", wareh
                .getField("UNIT_NAME").getString());
            newValue.setString(wareh.getField("UNIT_NUM")
                .getString());
          } else {
            // When nothing is found, the warehouse id and name are cleared while the typed number
            // stays in the row.
            dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
            dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");
          }
        } catch (Exception ex) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                  .getMessage(), column, parnShopNumField);

        } finally {
          lookupInProgress = false;
        }
      }
    }
  }

  private class MasterDataSetDfltSvWarhNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {

      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID");

      // Lists class WH units of the current owner and returns the UNIT_NUM of the first selection.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          ShopFrame.this, ownerId, "WH", null, false, true);

      if (recordSet != null) {
        Variant result = new Variant(Variant.STRING);
        Record wareh = recordSet.getRecord(0);
        result.setString(wareh.getField("UNIT_NUM").getString());
        return result;
      }

      return null;
    }
  }

  private class GpFmlNewAction extends AbstractAction {

    /**
     * The caption and tooltip come from the NEW_LINE text. The icon is loaded only outside design
     * time, a pattern every action constructor below repeats.
     */
    GpFmlNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources"
                    + "/buttons/addDetail.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Does nothing until the data set is open.
      if (!gpFmlDataSet.isOpen())
        return;

      try {
        // insertRow(false) adds the new row after the current row rather than before it.
        gpFmlDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // A DataSetException goes to the registered DataExpress exception listeners, with the
        // table as the component to report against. Without listeners it is rethrown;
        // DataSetException is unchecked, so actionPerformed can throw it.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(gpFmlDataSet, gpFmlTable, ex));
        } else
          throw ex;
      }
    }
  }

  private class GpFmlDeleteAction extends AbstractAction {

    GpFmlDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources"
                    + "/buttons/deleteDetail.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!gpFmlDataSet.isOpen())
        return;

      // There is nothing to delete when the set is empty, unless an unposted new row is being
      // edited; that row counts as deletable.
      if (gpFmlDataSet.isEmpty() && !gpFmlDataSet.isEditingNewRow())
        return;

      // Several selected rows need two passes, because deleting one row shifts the view indices of
      // the rows after it.
      if (gpFmlTable.getSelectedRowCount() > 1) {
        int[] selRows = gpFmlTable.getSelectedRows();

        long[] internalRows = new long[selRows.length];

        // First pass: records the stable internal row id of each selected view row. For example,
        // selected rows 2 and 5 map to ids that stay valid after row 2 is gone, when row 5 has
        // moved to index 4.
        for (int i = 0; i < selRows.length; i++) {
          gpFmlDataSet.goToRow(selRows[i]);
          internalRows[i] = gpFmlDataSet.getInternalRow();
        }

        // Second pass: goes to each saved internal row and deletes it.
        for (long internalRow : internalRows) {
          gpFmlDataSet.goToInternalRow(internalRow);
          gpFmlDataSet.deleteRow();
        }
      } else
        gpFmlDataSet.deleteRow();
    }
  }
  /**
   * Holds the SHOP_PAY_MODE_CONTROL parameter that prepareData reads. When it is false, prepared
   * removes the pay-mode tab.
   */
  private boolean loading = false;
  // Discount rate carried over from the current row to a newly inserted employee row
  private BigDecimal minRtDiscRate = null;

  /**
   * Attaches selection dialogs to the listed search conditions. Each pick stores one code, or an
   * array of codes when the dialog returns more than one record, and returns whether a value was
   * chosen.
   */
  protected void prepareConditions() {
    // PARN_OWNER_ID is bound as well but matches none of the branches below, so its picker leaves
    // value null and returns false.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "PARN_SHOP_NUM", "PARN_OWNER_ID", "PARN_OWNER_CODE",
        "CMS_UNIT_NUM", "CTRL_UNIT_CODE", "DFLT_SV_WAREH_NUM",
        "MAN_NUM", "LM_CODE", "OPR_CODE", "DPS_ID","SHOP_AREA_CODE" },
        new ConditionValuePickable() {
          public boolean pick(ConditionItem item,
              VariantHolder<Object> val) {
            Object value = null;
            String attrName = item.name;

            BigDecimal ownerId = (BigDecimal) Consumer
                .getDefaultConsumer().getEnv("OWNER_ID");

            if (attrName.equals("PARN_SHOP_NUM")
                || attrName.equals("CMS_UNIT_NUM")
                || attrName.equals("DFLT_SV_WAREH_NUM")) {
              // Parent shops, CMS units and default warehouses use the same unit dialog, differing
              // only in unit class: SH by default, VE for CMS_UNIT_NUM and WH for
              // DFLT_SV_WAREH_NUM.
              String invClassCode = "SH";
              RecordSet rs = null;

              if (attrName.equals("CMS_UNIT_NUM"))
                invClassCode = "VE";
              else if (attrName.equals("DFLT_SV_WAREH_NUM"))
                invClassCode = "WH";

              if ((rs = SysOwnerUnitSelectDialog.select(
                  ShopFrame.this, ownerId, invClassCode,
                  null, true, true)) != null) {
                int count = rs.recordCount();
                // Example: three selected units give a String array of their three UNIT_NUM
                // values, while one selection gives a single String.
                if (count > 1) {
                  String codes[] = new String[count];
                  for (int i = 0; i < count; ++i)
                    codes[i] = rs.getRecord(i).getField(
                        "UNIT_NUM").getString();
                  value = codes;
                } else
                  value = rs.getRecord(0)
                      .getField("UNIT_NUM").getString();
              }
            } else if (attrName.equals("PARN_OWNER_CODE")
                || attrName.equals("CTRL_UNIT_CODE")) {
              RecordSet rs = null;
              // Parent owner and controlling unit codes come from the general unit dialog with no
              // filter and yield UNIT_CODE values.
              if ((rs = SysUnitSelectDialog.select(
                  ShopFrame.this, null, true, false)) != null) {
                int count = rs.recordCount();
                if (count > 1) {
                  String codes[] = new String[count];
                  for (int i = 0; i < count; ++i)
                    codes[i] = rs.getRecord(i).getField(
                        "UNIT_CODE").getString();
                  value = codes;
                } else
                  value = rs.getRecord(0)
                      .getField("UNIT_CODE").getString();
              }
            } else if (attrName.equals("MAN_NUM")) {
              RecordSet rs = null;
              // Managers are personnel of class EM under the current owner, matched by PRSNL_NUM.
              if ((rs = SysOwnerPersonnelSelectDialog.select(
                  ShopFrame.this, ownerId, "EM", null, true,
                  false)) != null) {
                int count = rs.recordCount();
                if (count > 1) {
                  String codes[] = new String[count];
                  for (int i = 0; i < count; ++i)
                    codes[i] = rs.getRecord(i).getField(
                        "PRSNL_NUM").getString();
                  value = codes;
                } else
                  value = rs.getRecord(0)
                      .getField("PRSNL_NUM").getString();
              }
            } else if (attrName.equals("LM_CODE")) {
              RecordSet rs = null;
              // LM codes come from the general personnel dialog and match on PRSNL_CODE.
              if ((rs = SysPersonnelSelectDialog.select(
                  ShopFrame.this, null, true, true)) != null) {
                int count = rs.recordCount();
                if (count > 1) {
                  String codes[] = new String[count];
                  for (int i = 0; i < count; ++i)
                    codes[i] = rs.getRecord(i).getField(
                        "PRSNL_CODE").getString();
                  value = codes;
                } else
                  value = rs.getRecord(0)
                      .getField("PRSNL_CODE").getString();
              }
            } else if (attrName.equals("OPR_CODE")) {
              RecordSet rs = null;
              // Operators are personnel of class US under the current owner, matched by
              // PRSNL_CODE.
              if ((rs = SysOwnerPersonnelSelectDialog.select(
                  ShopFrame.this, ownerId, "US", null, true,
                  true)) != null) {
                int count = rs.recordCount();
                if (count > 1) {
                  String codes[] = new String[count];
                  for (int i = 0; i < count; ++i)
                    codes[i] = rs.getRecord(i).getField(
                        "PRSNL_CODE").getString();
                  value = codes;
                } else
                  value = rs.getRecord(0)
                      .getField("PRSNL_CODE").getString();
              }
            } else if (attrName.equals("SHOP_AREA_CODE")) {
              RecordSet rs = null;
              // The area dialog here uses the fixed type SHOP_AREA_CODE rather than the configured
              // areaType.
              if ((rs = AreaSelectDialog.select(
                  ShopFrame.this, "SHOP_AREA_CODE", false)) != null) {
                int count = rs.recordCount();
                if (count > 1) {
                  String codes[] = new String[count];
                  for (int i = 0; i < count; ++i)
                    codes[i] = rs.getRecord(i).getField(
                        "AREA_CODE").getString();
                  value = codes;
                } else
                  value = rs.getRecord(0)
                      .getField("AREA_CODE").getString();
              }
            } else if (attrName.equals("DPS_ID")) {
              RecordSet rs = null;
              // Uses the four-argument select of DepartmentStoreFrame and returns DPS_ID values.
              if ((rs = (new DepartmentStoreFrame()).select(ShopFrame.this, null, true, true)) != null) {
                int count = rs.recordCount();
                if (count > 1) {
                  String codes[] = new String[count];
                  for (int i = 0; i < count; ++i)
                    codes[i] = rs.getRecord(i).getField(
                        "DPS_ID").getString();
                  value = codes;
                } else
                  value = rs.getRecord(0)
                      .getField("DPS_ID").getString();
              }
            }

            // val is written only when something was picked, so a cancelled dialog leaves the
            // condition's old value in place.
            if (value != null)
              val.value = value;

            return value != null ? true : false;
          }
        });
  }

  // ~ Classes
  // ========================================================================================

  private class ConnectionConfigureAction extends AbstractAction {
    // ~ Constructors
    // ===================================================================================

    /**
     * Constructs a ConnectionConfigureAction.
     */
    ConnectionConfigureAction() {
      // The label is the CONFIGURER_OF pop-up pattern filled with the CONNECTION caption.
      super(MessageFormat.format(DataModel.getDefault().getPopUp(
          "CONFIGURER_OF"), DataModel.getDefault().getCaption(
          "CONNECTION")), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/desktop/resources/buttons/connect.png")));
      }

      putValue(
          SHORT_DESCRIPTION,
          MessageFormat.format(DataModel.getDefault().getPopUp(
              "CONFIGURER_OF"), DataModel.getDefault()
              .getCaption("CONNECTION")));
    }

    // ~ Methods
    // ==========================================================================================

    // ActionListener implementation:
    public void actionPerformed(ActionEvent e) {
      // Reads the gateway name and shop id from the current master row. The action does nothing
      // unless both are present and the name is not empty.
      String gatewayName = masterDataSet.getString("EX_SYS_ID");
      BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

      if (shopId != null && gatewayName != null
          && gatewayName.length() > 0) {
        try {
          // The device receives the gateway name and shop id in a map.
          HashMap argument = new HashMap();
          argument.put("EX_SYS_ID", gatewayName);
          argument.put("SHOP_ID", shopId);

          VariantHolder resultVar = new VariantHolder();

          // The device for the gateway performs the connection setup. A false return carries its
          // message in resultVar, which becomes the exception.
          if (!ExSysGatewayFactory.getDevice(gatewayName)
              .connnectionSetup(argument, null, resultVar))
            throw new Exception((String) resultVar.value);
        } catch (Exception ex) {
          // Every failure, including one from the factory, is shown to the user in an error dialog
          // with this frame's title, not thrown.
          JOptionPane.showMessageDialog(ShopFrame.this,
              ExceptionFormat.format(ex), getTitle(),
              JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  // ConnectionConfigureAction

  private class ControlConfigureAction extends AbstractAction {
    // ~ Constructors
    // ===================================================================================

    /**
     * Constructs a ControlConfigureAction.
     */
    ControlConfigureAction() {
      // The label is the CONFIGURER_OF pop-up pattern filled with the CONTROL_INFO caption.
      super(MessageFormat.format(DataModel.getDefault().getPopUp(
          "CONFIGURER_OF"),
          DataModel.getDefault().getCaption("CONTROL_INFO")), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/config.png")));
      }

      putValue(
          SHORT_DESCRIPTION,
          MessageFormat.format(DataModel.getDefault().getPopUp(
              "CONFIGURER_OF"), DataModel.getDefault()
              .getCaption("CONTROL_INFO")));
    }

    // ~ Methods
    // ==========================================================================================

    // ActionListener implementation:
    public void actionPerformed(ActionEvent e) {
      // Like the connection action, this needs a saved shop id and a non-empty EX_SYS_ID before it
      // contacts the device.
      String gatewayName = masterDataSet.getString("EX_SYS_ID");
      BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

      if (shopId != null && gatewayName != null
          && gatewayName.length() > 0) {
        try {
          HashMap argument = new HashMap();
          argument.put("EX_SYS_ID", gatewayName);
          argument.put("SHOP_ID", shopId);

          VariantHolder resultVar = new VariantHolder();

          // Runs controlSetup on the gateway's device. Failures, and false results with their
          // messages, are shown in an error dialog.
          if (!ExSysGatewayFactory.getDevice(gatewayName)
              .controlSetup(argument, null, resultVar))
            throw new Exception((String) resultVar.value);
        } catch (Exception ex) {
          JOptionPane.showMessageDialog(ShopFrame.this,
              ExceptionFormat.format(ex), getTitle(),
              JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  // ControlConfigureAction

  private class CptrClearAction extends AbstractAction {
    /**
     * Clear action for the competitor table; the caption and tooltip use the CLEAR_LINES text.
     */
    CptrClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Clears only when the data set is open and holds rows or an unposted new row.
      if (!cptrDataSet2.isOpen()
          || (cptrDataSet2.isEmpty() && !cptrDataSet2
              .isEditingNewRow()))
        return;
      // Removes every competitor row of the current shop at once.
      cptrDataSet2.deleteAllRows();
    }
  }

  private class CptrDataSetCptrIdColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // Opens the competitor list and returns the CPTR_ID of the first selected record as a
      // string.
      RecordSet recordSet = new CompetitorFrame().select(
          ShopFrame.this, null, false);
      if (recordSet != null) {
        Variant value = new Variant(Variant.STRING);
        value.setString(recordSet.getRecord(0).getField("CPTR_ID").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  private class CptrDeleteAction extends AbstractAction {
    CptrDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    /**
     * Deletes the selected competitor rows with the same guard and two-pass scheme as the group
     * formula delete.
     */
    public void actionPerformed(ActionEvent e) {
      if (!cptrDataSet2.isOpen()
          || (cptrDataSet2.isEmpty() && !cptrDataSet2
              .isEditingNewRow()))
        return;

      if (cptrTable.getSelectedRowCount() > 1) {
        int[] srs = cptrTable.getSelectedRows();
        long[] irs = new long[srs.length];

        // Saves internal row ids before any deletion, since the view indices shift once rows are
        // removed.
        for (int i = 0; i < srs.length; ++i) {
          cptrDataSet2.goToRow(srs[i]);
          irs[i] = cptrDataSet2.getInternalRow();
        }

        for (long ir : irs) {
          cptrDataSet2.goToInternalRow(ir);
          cptrDataSet2.deleteRow();
        }
      } else
        cptrDataSet2.deleteRow();
    }
  }

  private class CptrNewAction extends AbstractAction {
    CptrNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!cptrDataSet2.isOpen())
        return;
      try {
        // Adds the new competitor row after the current one; errors go to the DataExpress
        // exception listeners when any are registered.
        cptrDataSet2.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(cptrDataSet2, cptrTable, ex));
        } else
          throw ex;
      }
    }
  }

  private class DetailDataSetCptrIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant val) {
      // A blank id becomes an assigned null and clears CPTR_NAME.
      if (val.getString().length() == 0) {
        val.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("CPTR_NAME");
      } else {
        // Compares the cached record's CPTR_NAME with the typed value. The cache is filled only by
        // this method and cleared at its end, so each non-blank id is looked up on the server.
        if (cachedCptrRecord == null
            || !cachedCptrRecord.getField("CPTR_NAME").getString()
                .equals(val.getString())) {
          Competitor intf = (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(Competitor.class);
          VariantHolder resultVar = new VariantHolder();
          VariantHolder msgVar = new VariantHolder();

          resultVar.value = new TransientRecordSet();

          try {
            // Fetches the competitor through a Competitor service stub on the current session.
            if (!intf.get((val.toString()), resultVar,
                msgVar))
              throw new Exception((String) msgVar.value);

            cachedCptrRecord = ((RecordSet) resultVar.value)
                .getRecord(0);
          } catch (Exception e) {
            // Any lookup failure rejects the id with a RuntimeException that carries no message.
            throw new RuntimeException();
          }
        }

        ds.setString("CPTR_NAME", cachedCptrRecord.getField("CPTR_NAME")
            .getString());
        cachedCptrRecord = null;
      }
    }
  }

  protected class EmpBatchAction extends AbstractAction {
    public EmpBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW_LINES"));
    }

    /**
     * Ignores the click while the inherited worker is busy, and uses empDataSet when the table has
     * no data set of its own.
     */
    public void actionPerformed(ActionEvent e) {
      if (!worker.isIdle())
        return;
      DataSet ds = empTable.getDataSet();
      if (ds == null) {
        ds = empDataSet;
      }
      if (!ds.isOpen())
        return;
      // Moving to the last row first makes empDtlBatch's inserts, each placed after the current
      // row, go to the end of the list.
      empDataSet.last();
      try {
        empDtlBatch();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          // Errors are reported with the inherited detailDataSet and detailTable as source.
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, ex));
        } else
          throw ex;
      }
    }
  }
  /**
   * Semicolon list from SHOP_MANDATORY_FIELDS. prepared colours the matching labels, and
   * validateMaster refuses to save while any listed master column is null or blank.
   */
  private String highlightFields;
  /**
   * SHOP_CRITICAL_FIELDS, in the form FIELD+FIELD=PRIVILEGE;FIELD=PRIVILEGE. prepared turns the
   * fields guarded by privileges the user lacks into fieldPermissions and detailTables entries.
   */
  private String criticalFields;
  /**
   * Master columns the user may not edit, each mapped to false. showRowStatus disables every
   * widget bound to them.
   */
  private HashMap<String, Boolean> fieldPermissions = new HashMap<String, Boolean>();
  /**
   * Detail tables the user may not change, keyed by table name. showDetailStatus makes them
   * read-only and disables their actions.
   */
  private HashMap<String, JdbTable> detailTables = new HashMap<String, JdbTable>();
  /**
   * Area type used to pick and look up SHOP_AREA_CODE. It comes from SHOP_AREA_TYPE and defaults
   * to SHOP_AREA_CODE when that parameter is empty.
   */
  private String areaType;
  // Regular expression that shop codes must match
  private String filterText = "";
  /**
   * Compiled from filterText each time a changed shop code is checked.
   */
  private Pattern codePattern;
  // Regular expression that shop numbers must match
  private String namePrefix = "";

  /**
   * Compiled from namePrefix each time a changed shop number is checked.
   */
  private Pattern numPattern;

  private class MasterDataSetShopCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Lists units of every class under the current owner and returns the UNIT_CODE of the first
     * selection.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          ShopFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          null,
          null,
          false,
          true);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField(
            "UNIT_CODE").getString());
      }

      return result;
    }
  }

  private class MasterDataSetShopCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Trims the code before the guards, so a loaded code is stored trimmed too.
      variant.setString(variant.getString().trim());
      if (masterLoading || lookupInProgress){
        return ;
      }


      // The pattern is checked only when a rule is configured and the code differs from the
      // current one, so an unchanged code is never rejected. matches() requires the whole code to
      // fit: with rule [A-Z]{2}\d{4}, AB1234 passes and AB12345 fails.
      if (filterText != null && filterText.length()>0 &&  !ShopFrame.this.masterDataSet.getString("SHOP_CODE").equals(variant.getString().trim())){
        codePattern = Pattern.compile(filterText);
        if ( !codePattern.matcher(variant.getString().trim()).matches()){
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),DataModel.getDefault().getCaption("SHOP.SHOP_CODE")));
        }
      }
      // Existing rows only get the pattern check. On a new row the code decides whether the shop
      // extends an existing unit.
      if (dataSet.isEditingNewRow()) {
        if (variant.getString().length() == 0) {
          variant.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("SHOP_ID");
        }
        else {
          VariantHolder org = new VariantHolder();
          org.value = new TransientRecordSet();
          VariantHolder resultHolder = new VariantHolder();
          try {
            // Looks the unit up by code with no owner or class filter.
            boolean succeed = SysUnitHelper.get(
                null,
                variant.toString(),
                null,
                true,
                ShopFrame.this,
                org,
                resultHolder);

            if (succeed) {
              Record record = ((RecordSet) org.value).getRecord(0);
              variant.setString(record.getField("UNIT_CODE").getString());

              // Set while the unit's fields are written, so the guarded validators of columns such
              // as CMS_UNIT_NUM or MAN_NUM return without their own lookups.
              lookupInProgress = true;
              try {
                dataSet.setBigDecimal(
                    "SHOP_ID",
                    record.getField("UNIT_ID").getNumber());
                dataSet.setString(
                    "SHOP_NAME",
                    record.getField("UNIT_NAME").getString());

                // Copies every unit field that has a master column, except the unit's id, code and
                // name, which are mapped above, and its operator and update-time fields.
                for (int i = 0; i < record.fieldCount(); i++) {
                  String fieldName = record.getFormat().getFields().get(i).getName();
                  if (!fieldName.equals("UNIT_ID") &&
                      !fieldName.equals("UNIT_CODE") &&
                      !fieldName.equals("UNIT_NAME") &&
                      !fieldName.equals("OPR_ID") &&
                      !fieldName.equals("OPR_CODE") &&
                      !fieldName.equals("OPR_NAME") &&
                      !fieldName.equals("UPD_TIME")) {

                    if (dataSet.hasColumn(fieldName) != null) {
                      dataSet.setVariant(
                          fieldName,
                          DataSetHelper.getValueFromField(
                          dataSet.getColumn(fieldName).
                          getDataType(),
                          record.getField(fieldName)));
                    }
                  }
                }
              }
              finally {
                lookupInProgress = false;
              }
            }
            else {
              // No unit found: the row stays a new unit, with no SHOP_ID and an empty name.
              dataSet.setAssignedNull("SHOP_ID");
              dataSet.setAssignedNull("SHOP_NAME");
            }
          }
          catch (Exception ex) {
            // Any lookup or copy failure rejects the code with an error pointing at shopCodeField.
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         ex.getMessage(),
                                         column,
                                         ShopFrame.this.shopCodeField);
          }
        }
        // Refreshes the footer labels, which show the EXTEND_OBJECT text when SHOP_ID was found
        // and the NEW_OBJECT text when it was not.
        showRowStatus();
      }
    }
  }

  private class MasterDataSetShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) throws
        Exception {
      // Has no loading guard. A rule applies only when the number changes, and the check uses the
      // trimmed value: with rule SH\d{3}, " SH001 " passes and is then stored as SH001.
      if (namePrefix != null && namePrefix.length() > 0 && !ShopFrame.this.masterDataSet.getString("SHOP_NUM").equals(variant.getString().trim())) {
        numPattern = Pattern.compile(namePrefix);
        if (!numPattern.matcher(variant.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),DataModel.getDefault().getCaption("SHOP.SHOP_NUM")));
        }
      }
      // Trims after the check, so the stored number never keeps leading or trailing spaces.
      variant.setString(variant.getString().trim());
    }
  }

  private class MasterDataSetManNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Picks one employee of class EM under the current owner and returns the PRSNL_NUM of the
     * first selection, without caching the record.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
          ShopFrame.this,
          ownerId,
          "EM",
          null,
          false,
          false);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField(
            "PRSNL_NUM").getString());
      }

      return result;
    }
  }

  private class MasterDataSetManNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // Skipped while loading or during another lookup, which keeps manager numbers written by the
      // master load or by the shop-code copy unchecked.
      if (masterLoading || lookupInProgress) {
        return;
      }

      if (variant.getString().trim().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("MAN_ID");
        dataSet.setAssignedNull("MAN_NAME");
        return;
      }

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      final VariantHolder orgHolder = new VariantHolder();
      orgHolder.value = new TransientRecordSet();
      final VariantHolder resultHolder = new VariantHolder();
      try {
        lookupInProgress = true;
        // Looks the number up among class EM personnel of the current owner, with lookupInProgress
        // set, and resets the flag in the finally block.
        boolean success = SysPersonnelHelper.get(
            ownerId,
            variant.toString(),
            "EM",
            true,
            ShopFrame.this,
            orgHolder,
            resultHolder);
        // A hit stores MAN_ID and MAN_NAME and normalises the number to the record's PRSNL_NUM.
        if (success) {
          RecordSet recordSet = (RecordSet) orgHolder.value;
          dataSet.setBigDecimal("MAN_ID",
                                recordSet.getRecord(0).getField("PRSNL_ID").
                                getNumber());
          dataSet.setString("MAN_NAME",
                            recordSet.getRecord(0).getField("FULL_NAME").
                            getString());
          variant.setString(recordSet.getRecord(0).getField("PRSNL_NUM").
                            getString());
        }
        else {
          // A miss clears the manager id and name but keeps the typed number without raising an
          // error.
          dataSet.setAssignedNull("MAN_ID");
          dataSet.setAssignedNull("MAN_NAME");
        }
      }
      catch (Exception ex) {
        // Exceptions from the lookup reject the number with an error pointing at manNumField.
        throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                     ex.getMessage(),
                                     column,
                                     manNumField);
      }
      finally {
        lookupInProgress = false;
      }
    }
  }

  private class MasterDataSetParnOwnerCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      // Lists units of class PT under the current owner and caches the first selection in
      // cptrRecord for the validate.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          ShopFrame.this,
          ownerId,
          "PT",
          null,
          false,
          true);
      if (recordSet != null) {
        cptrRecord = recordSet.getRecord(0);
        result = new Variant(Variant.STRING);
        result.setString(cptrRecord.getField(
            "UNIT_CODE").getString());
      }

      return result;
    }
  }

  private class MasterDataSetParnOwnerCodeColumnChangeListener extends
    ColumnChangeAdapter {
  /**
   * Skipped while loading or during another lookup. A blank code becomes an assigned null and
   * clears the owner id and name.
   */
  public void validate(DataSet dataSet, Column column, Variant variant) {
    if (masterLoading || lookupInProgress) {
      return;
    }

    if (variant.getString().trim().length() == 0) {
      variant.setNull(Variant.ASSIGNED_NULL);

      dataSet.setAssignedNull("PARN_OWNER_ID");
      dataSet.setAssignedNull("PARN_OWNER_NAME");
    }
    else {
      final VariantHolder orgHolder = new VariantHolder();
      final VariantHolder resultHolder = new VariantHolder();
      resultHolder.value = new TransientRecordSet();
      // When no record is cached, or the cached one does not match, the code is looked up with no
      // owner or class filter. In this call resultHolder receives the record set and orgHolder the
      // message, the reverse of how other listeners name their holders.
      if (cptrRecord == null ||
          !cptrRecord.getField("UNIT_CODE").equals(variant.toString())) {
        try {
          boolean success = SysUnitHelper.get(
              null,
              variant.toString(),
              null,
              true,
              ShopFrame.this,
              resultHolder,
              orgHolder);
          if (!success) {
            throw new Exception( (String) orgHolder.value);
          }
          cptrRecord = ( (RecordSet) resultHolder.value).getRecord(0);
          variant.setString(cptrRecord.getField("UNIT_CODE").getString());
        }
        catch (Exception ex) {
          // A failed lookup rejects the code with an error pointing at parnOwnerCodeField.
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                       ex.getMessage(),
                                       column,
                                       parnOwnerCodeField);
        }
      }
      // Stores the owner's id and name and clears the parent shop, because a parent shop chosen
      // under the previous owner would not belong to the new one.
      dataSet.setBigDecimal("PARN_OWNER_ID",
                            cptrRecord.getField("UNIT_ID").
                            getNumber());
      dataSet.setString("PARN_OWNER_NAME",
                        cptrRecord.getField("UNIT_NAME").getString());
      masterDataSet.setAssignedNull("PARN_SHOP_ID");
      masterDataSet.setAssignedNull("PARN_SHOP_NUM");
      masterDataSet.setAssignedNull("PARN_SHOP_NAME");
    }
    // Reset on every path, blank input included, so a record cached from one dialog pick is used
    // at most once.
    cptrRecord = null;
    }
  }

  private class PayModeDataSetPayModeCodeCustomerEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      // Opens the payment mode list and returns the PAY_MODE_CODE of the first selection. Both the
      // pay-mode and the formula data sets use this listener.
      RecordSet recordSet = new PaymentModeFrame().select(ShopFrame.this, null, false);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("PAY_MODE_CODE").
                         getString());
      }

      return result;
    }
  }

  private class PayModeDataSetPayModeCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {

      // Has no loading guard. A blank code becomes an assigned null and clears PAY_MODE_ID and
      // PAY_MODE_NAME.
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PAY_MODE_ID");
        dataSet.setAssignedNull("PAY_MODE_NAME");
      }
      else {
        if (payModeRecord == null ||
            !payModeRecord.getField("PAY_MODE_CODE").getString().equals(
            variant.getString())) {

          PaymentMode payMode = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(PaymentMode.class);
          final VariantHolder recordSetHolder = new VariantHolder();
          // The service fills a two-slot array; slot 0 receives the pay-mode header records and
          // slot 1 stays null.
          recordSetHolder.value = new TransientRecordSet[2];
          ( (RecordSet[]) recordSetHolder.value)[0] = new TransientRecordSet();
          final VariantHolder resultHolder = new VariantHolder();

          try {
            boolean success = payMode.get(variant.toString(), recordSetHolder, resultHolder);
            if (!success) {
              throw new Exception( (String) resultHolder.value);
            }
            payModeRecord = ( (RecordSet[]) recordSetHolder.value)[0].
                getRecord(0);
          }
          catch (Exception ex) {
            // Failures reject the code with a RuntimeException that carries no message.
            throw new RuntimeException();
          }
        }
        // Copies the id and name into whichever data set raised the change. payModeRecord is
        // cleared afterwards, so every non-blank code goes to the server.
        dataSet.setBigDecimal("PAY_MODE_ID",
                              payModeRecord.getField("PAY_MODE_ID").getNumber());
        dataSet.setString("PAY_MODE_NAME",
                          payModeRecord.getField(
            "PAY_MODE_NAME").getString());
        payModeRecord = null;
      }
    }
  }

  private class MasterDataSetShopTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Example: switching SHOP_TYPE from CT to SS empties the parent shop id, number and name;
      // showRowStatus then locks the parent owner and shop widgets.
      if (!variant.getString().equals("CT")) {
        dataSet.setAssignedNull("PARN_SHOP_ID");
        dataSet.setAssignedNull("PARN_SHOP_NUM");
        dataSet.setAssignedNull("PARN_SHOP_NAME");
      }

      showRowStatus();
    }
  }

  private class PayModeClearAction extends AbstractAction {
    PayModeClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"),
            null
      );
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      // Clears all pay-mode rows when the set is open and holds rows or an unposted new row.
      if(ShopFrame.this.payModeDataSet.isOpen() && (!ShopFrame.this.payModeDataSet.isEmpty() || ShopFrame.this.payModeDataSet.isEditingNewRow())){
        ShopFrame.this.payModeDataSet.deleteAllRows();
      }
    }
  }

  private class MasterDataSetShopAreaCodeCustomerEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;

      // Lists areas of the configured areaType and returns the AREA_CODE of the first selection.
      RecordSet recordSet = AreaSelectDialog.select(ShopFrame.this,areaType,false);
      if (recordSet != null) {
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField("AREA_CODE").
                         getString());
      }

      return result;
    }
  }

  private class MasterDataSetShopAreaCodeColumnChangedListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // A blank code becomes an assigned null.
      if(variant.getString().length() == 0){
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_AREA_CODE");
    }else{
      if (areaRecord == null ||
          !areaRecord.getField("AREA_CODE").getString().equals(
          variant.getString())) {
        // Looks the code up within areaType through the Area service. The record is cleared after
        // use, so each non-blank code is checked.
        Area ar = new RMIProxy(Consumer.getDefaultConsumer().
                                      getSession()).newStub(Area.class);
        final VariantHolder orgHolder = new VariantHolder();
        orgHolder.value = new TransientRecordSet();
        final VariantHolder resultHolder = new VariantHolder();
        try {
          boolean succeeded = ar.getByCode(areaType,
                                           variant.toString(),
                                           orgHolder,
                                           resultHolder);
          if (!succeeded) {
            throw new Exception( (String) resultHolder.value);
          }
          areaRecord = ( (RecordSet) orgHolder.value).getRecord(0);
        }
        catch (Exception ex) {
          // Failures reject the code with a RuntimeException that carries no message.
          throw new RuntimeException();
        }
      }
      // The area's LONG_DESC becomes SHOP_AREA_NAME.
      dataSet.setString("SHOP_AREA_NAME",areaRecord.getField("LONG_DESC").getString());
      areaRecord = null;
      }
    }
  }

  private class MasterDataSetParnShopNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;
       BigDecimal ownerId = null;
       // Lists shops under the parent owner when one is set, and otherwise under the current
       // owner. This keeps the parent shop within the chosen owner.
       if(!dataSet.isNull("PARN_OWNER_ID")){
         ownerId = dataSet.getBigDecimal("PARN_OWNER_ID");
       }else{
      ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
       }
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(ShopFrame.this,
          ownerId,
          "SM",
          null,
          false,
          true);
      if (recordSet != null) {
        // Cached so that the validate for the same number skips the server call.
        payModeRecord2 = recordSet.getRecord(0);
        result = new Variant(Variant.STRING);
        result.setString(recordSet.getRecord(0).getField(
            "UNIT_NUM").getString());
      }

      return result;
    }
  }

  private class MasterDataSetParnShopNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (lookupInProgress || masterLoading){
        return;
      }
      // A blank number clears the parent shop's id and name.
      if (variant.getString().trim().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PARN_SHOP_ID");
        dataSet.setAssignedNull("PARN_SHOP_NAME");
      }
      else {
        // Example: picking S001 in the dialog caches it, and the validate for S001 reuses it. A
        // typed S002 is looked up among class SM units.
        if (payModeRecord2 == null || !payModeRecord2.getField("UNIT_NUM").getString().equals(variant.toString())) {
          BigDecimal ownerId = null;
          // The owner is chosen from the text shown in parnOwnerCodeField rather than from the
          // row; without text, the current owner is used.
          if(parnOwnerCodeField.getText().trim().length()>0){
            ownerId = dataSet.getBigDecimal("PARN_OWNER_ID");
          }else{
            ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
          }
          final VariantHolder orgHolder = new VariantHolder();
          orgHolder.value = new TransientRecordSet();
          final VariantHolder resultHolder = new VariantHolder();
          lookupInProgress = true;
          try {
            boolean success = SysUnitHelper.get(
                ownerId,
                variant.toString(),
                "SM",
                true,
                ShopFrame.this,
                orgHolder,
                resultHolder);
            if (!success) {
              throw new Exception( (String) resultHolder.value);
            }
            payModeRecord2 = ( (RecordSet) orgHolder.value).getRecord(0);
            variant.setString(payModeRecord2.getField("UNIT_NUM").getString());
          }
          catch (Exception ex) {
            // A failed lookup rejects the number with an error pointing at parnShopNumField.
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                         ex.getMessage(),
                                         column,
                                         parnShopNumField);
          }finally{
            lookupInProgress = false;
          }
        }
        dataSet.setBigDecimal("PARN_SHOP_ID", payModeRecord2.getField("UNIT_ID").getNumber());
        dataSet.setString("PARN_SHOP_NAME", payModeRecord2.getField("UNIT_NAME").getString());
      }
      // Cleared on every path so the next validate cannot reuse a record from another pick.
      payModeRecord2 = null;
    }
  }

  private class MasterDataSetUnivSpFmlColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Runs after the change. While UNIV_SP_FML reads true the formula tab is disabled, and when it
     * reads false the tab can be opened.
     */
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (masterDataSet.isOpen()) {
        tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(spFmlPanel),
                                !BoolStr.getBoolean(masterDataSet.getString(
                                                     "UNIV_SP_FML")));
      }
    }
  }

  private class MasterDataSetUnivRentValColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Same rule for the rent-value tab and UNIV_RENT_VAL.
     */
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if (masterDataSet.isOpen()) {
        tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(rentValPanel),
                                !BoolStr.getBoolean(masterDataSet.getString(
                                                     "UNIV_RENT_VAL")));
      }
    }
  }
  private Pattern namePattern;
  /**
   * Address manual-editing switch for shops, from ADDRESS_MANUAL_EDITING_DISABLED. When true,
   * prepared excludes the address widgets from updateComponentAccess, and the address dialog is
   * told that manual editing is off.
   */
  private boolean addressManualDisabled = false;
  /**
   * Multi-address switch for shops, from UNIT_MULTI_ADDRESS_ENABLED. When true the address widgets
   * are excluded and the address toolbar button is kept; when false that button is hidden.
   */
  private boolean allowCopy = false;

  /**
   * Privilege code from UNIT_ADDRESS_PRIVILEGE that guards address editing. Empty or null means no
   * privilege is required.
   */
  private String accessCode = null;
  /**
   * Set in checkPrivileges. It is true when accessCode is empty or null, or when the user holds
   * that privilege.
   */
  private boolean addressModifiable;

   /**
    * Attribute values as last loaded from attrSet, used as the baseline for afterCancel.
    * beforeSave reuses it as scratch space.
    */
   private RecordSet attrRecordSet = new RecordSet();

  private class PayModeDeleteAction extends AbstractAction {

    PayModeDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      
      // Deletes selected pay-mode rows with the same guard and two-pass internal-row scheme as the
      // other delete actions.
      if(!payModeDataSet.isOpen()||(payModeDataSet.isEmpty()&&!payModeDataSet.isEditingNewRow()))	
      return;
      
      if(payModeTable.getSelectedRowCount()>1){
      	int[] rows = payModeTable.getSelectedRows();
      	long[] n=new long[rows.length];
      	for (int i=0; i<rows.length; i++){
      		payModeDataSet.goToRow(rows[i]);
      		n[i]=payModeDataSet.getInternalRow();
      	}
      	for (long x : n){
      		payModeDataSet.goToInternalRow(x);
      		payModeDataSet.deleteRow();
      	}
      } else
      payModeDataSet.deleteRow();
      	
    }
  }

  private class PayModeNewAction extends AbstractAction {

    PayModeNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!payModeDataSet.isOpen())
        return;

      try {
        // Adds a pay-mode row after the current one, reporting DataSetExceptions through the
        // DataExpress listeners when any are registered.
        payModeDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(payModeDataSet, payModeTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

   /**
    * Data-aware editors inside the attribute panel, collected in prepared. showStatus enables or
    * disables them with the row.
    */
   private ArrayList<DataSetAware> awareComponents = new ArrayList<DataSetAware>();

  private Record selectedPersonnel = null;
  /**
   * Ads feature switch read from RETAIL.AD in the constructor. It decides the ADS_NAME pick list
   * and whether prepareData and prepared touch the ad list.
   */
  private boolean adEnabled = true;

  /**
   * output is the array from prepareData, and the indices must match it: 0 BOOLEAN, 1 UNIT_STATUS,
   * 2 LIC_TYPE, 3 SHOP_STATUS, 4 SHOP_TYPE, 5 SHOP_PROP, 6 ACR_LVL, 7 SALES_LVL, 8 SHOP_MODE, 9
   * ads, 10 SHOP_STL_MODE, 11 brands, 12 attribute types, 13 RCCs, 14 EX_SYS_ID.
   */
  protected void prepared(Object output) {
    DataSetHelper.loadFromRecordSet(yesNoDataSet, ((RecordSet[])output)[0]);
    DataSetHelper.loadFromRecordSet(unitStatusDataSet, ((RecordSet[])output)[1]);
    DataSetHelper.loadFromRecordSet(licTypeDataSet, ((RecordSet[])output)[2]);
    DataSetHelper.loadFromRecordSet(shopStatusDataSet, ((RecordSet[])output)[3]);
    DataSetHelper.loadFromRecordSet(shopTypeDataSet, ((RecordSet[])output)[4]);
    DataSetHelper.loadFromRecordSet(shopPropDataSet, ((RecordSet[])output)[5]);
    DataSetHelper.loadFromRecordSet(acrLvlDataSet, ((RecordSet[])output)[6]);
    DataSetHelper.loadFromRecordSet(salesLvlDataSet, ((RecordSet[])output)[7]);
    DataSetHelper.loadFromRecordSet(shopModeDataSet, ((RecordSet[])output)[8]);
    // Slot 9 is null when ads are off, so it is read only under the same flag.
    if (adEnabled) {
      DataSetHelper.loadFromRecordSet(adsDataSet, ((RecordSet[])output)[9]);
    }
    DataSetHelper.loadFromRecordSet(shopStlModeDataSet, ((RecordSet[])output)[10]);
    DataSetHelper.loadFromRecordSet(brandDataSet, ((RecordSet[])output)[11]);
    RecordSet attrTypeSet = ((RecordSet[])output)[12];
    DataSetHelper.loadFromRecordSet(rccDataSet, ((RecordSet[])output)[13]);
    DataSetHelper.loadFromRecordSet(exSysDataSet, ((RecordSet[])output)[14]);

    // insertRow(true) at the first row puts a blank RCC before all real ones, with a null RCC_ID
    // and an empty name shown as no choice.
    rccDataSet.first();
    rccDataSet.insertRow(true);
    rccDataSet.setAssignedNull("RCC_ID");
    rccDataSet.setString("RCC_NAME", "");
    rccDataSet.post();

    // No attribute types means no attribute tab.
    if (attrTypeSet.recordCount() == 0) {
      int i = tabbedPane.indexOfComponent(attrPanel);
      if (i >= 0)
        tabbedPane.removeTabAt(i);
    } else {
      try {
        // A failure while building the editors is ignored and the tab stays. The current attribute
        // rows are then saved into attrRecordSet as the starting baseline.
        attrListPanel.build(attrTypeSet);
      } catch (Exception e) {

      }
      DataSetHelper.saveToRecordSet(attrSet, attrRecordSet, true, null);
    }
		
    // Only direct children of the panel that are data-aware are collected for showStatus.
    for (int i=0; i<attrListPanel.getComponentCount(); i++) {
      if (attrListPanel.getComponent(i) instanceof com.borland.dx.dataset.DataSetAware) {
        awareComponents.add((com.borland.dx.dataset.DataSetAware)(attrListPanel.getComponent(i)));
      }
    }
		
    // Adds a null-id brand row so the brand pick list can be cleared.
    brandDataSet.insertRow(true);
    brandDataSet.setAssignedNull("BRAND_ID");
    brandDataSet.post();

    // The pay-mode tab is removed unless SHOP_PAY_MODE_CONTROL was true.
    if (!loading)
      tabbedPane.remove(competitorTablePanel);
		
    //修改使用状态
    if (addressManualDisabled || allowCopy || !addressModifiable) {
      // Mapping a component to false in masterComponents makes updateComponentAccess skip it. The
      // LM code widgets and the address button are skipped only when multi-address is on or
      // address editing is not allowed.
      DataSetAware[] fieldList = {addressField, provinceField, cityField, districtField, postcodeField};
      for (DataSetAware component : fieldList) {
        masterComponents.put(component, false);
      }
      if (allowCopy || !addressModifiable) {
        masterComponents.put(addressButton, false);
        masterComponents.put(lmCodeField, false);
        masterComponents.put(lmCodeButton, false);
      }
    }

    //非复制情况下不保留等同按钮
    if (!allowCopy) {
      // The item just before altButton is the separator added with it in buildComponents, so both
      // disappear together.
      int copyIndex = mainToolBar.getComponentIndex(altButton);
      mainToolBar.getComponentAtIndex(copyIndex - 1).setVisible(false);
      altButton.setVisible(false);
    }
				
    //加亮重点字段
    if (highlightFields != null && highlightFields.length() > 0) {
      // Maps master column names to the labels that highlightFields may colour. Names missing from
      // this table are ignored.
      Object[][] labelList = {
          {"SHOP_TYPE", shopTypeLabel},
          {"PARN_SHOP_NUM", parnShopNumLabel},
          {"IS_CMS", isCmsLabel},
          {"CMS_UNIT_ID", cmsUnitNumLabel},
          {"SHOP_PROP", shopPropLabel},
          {"SHOP_MODE", shopModeLabel},
          {"SHOP_AREA_CODE", shopAreaCodeLabel},
          {"OPEN_DATE", openDateLabel},
          {"DPS_ID", dpsIdLabel},
          {"CLS_DATE", clsDateLabel},
          {"AT_FLR", atFlrLabel},
          {"ACREAGE", acreageLabel},
          {"ACR_LVL", acrLvlLabel},
          {"SP_FML", spFmlLabel},
          {"SALES_LVL", salesLvlLabel},
          {"VIP_ACPT", vipAcptLabel},
          {"ADM_WGT", admWgtLabel},
          {"DEP_ACPT", depAcptLabel},
          {"ABE_VAL", abeValLabel},
          {"CT_DEP", ctDepLabel},
          {"MIN_RT_DISC_RATE", minRtDiscRateLabel},
          {"CC_ENABLED", ccEnabledLabel},
          {"GC_FML", gcFmlLabel},
          {"VIP_DISC_FML", vipDiscFmlLabel},
          {"PNT_ACC_FML", pntAccFmlLabel},
          {"PNT_ENC_FML", pntEncFmlLabel},
          {"EGC_PS_FML", egcPsFmlLabel},
          {"UNIV_RENT_VAL", univRentValLabel},
          {"RENT_VAL", rentValLabel},
          {"UNIV_SP_FML", univSpFmlLabel},
          {"SV_ENABLED", svEnabledLabel},
          {"DFLT_SV_WAREH_ID", dfltSvWarehNumLabel},
          {"ADS_NAME", adsNameLabel},
          {"MAN_NUM", manNumLabel},
          {"FSCL_DATE", fsclDateLabel},
          {"SHOP_STATUS", shopStatusLabel},
          {"LIC_TYPE", licTypeLabel},
          {"LIC_NUM", licNumLabel},
          {"INPUT_CODE", inputCodeLabel},
          {"SEQ_NUM", seqNumLabel},
          {"TEL_NUM", telNumLabel},
          {"FAX_NUM", faxNumLabel},
          {"EMAIL_ADDR", emailAddrLabel},
          {"WEBSITE", websiteLabel},
          {"POSTCODE", postcodeLabel},
          {"PROVINCE", provinceLabel},
          {"CITY", cityLabel},
          {"DISTRICT", districtLabel},
          {"ADDRESS", addressLabel},
          {"LM_CODE", lmCodeLabel},
          {"SHOP_STL_MODE", shopStlModeLabel},
      };			
			
      HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
      for (int i=0; i<labelList.length; i++) {
        labelMap.put(labelList[i][0].toString(), (JLabel)labelList[i][1]);
      }

      // Example: SHOP_MODE;;OPEN_DATE colours the shop-mode and open-date labels and skips the
      // empty segment between them.
      for (String fieldName : highlightFields.split(";")) {
        if (fieldName.length() != 0 && labelMap.containsKey(fieldName)) {
          labelMap.get(fieldName).setForeground(SystemColor.activeCaption);
        }
      }
    }

    //处理授权字段
    if (criticalFields != null && criticalFields.length() > 0) {
      // Each segment must contain "=", since nameList[1] is read unconditionally. The part before
      // it may list several names joined by "+".
      String[] fieldList = criticalFields.split(";");
      VariantHolder outHolder = new VariantHolder();
      for (String fields : fieldList) {
        String[] nameList = fields.split("=");
        String[] fArr = nameList[0].split("\\+");
        // The names are restricted only when the user lacks the privilege. Example:
        // SHOP_EMP+ACREAGE=P1 makes the employee table read-only and disables ACREAGE for users
        // without P1.
        if (SysUserPaHelper.validate(null, nameList[1], Global.GLOBAL_ID, outHolder) == false) {
          for (String name : fArr) {
            // Detail table names are matched ignoring case and go to detailTables; any other name
            // is treated as a master column.
            if (name.equalsIgnoreCase("SHOP_EMP")) {
              detailTables.put(name, empTable);
            } else if (name.equalsIgnoreCase("SHOP_CPTR")) {
              detailTables.put(name, cptrTable);
            } else if (name.equalsIgnoreCase("SHOP_RENT_VAL")) {
              detailTables.put(name, rentValTable);
            } else if (name.equalsIgnoreCase("SHOP_SP_FML")) {
              detailTables.put(name, spFmlTable);
            } else if (name.equalsIgnoreCase("SHOP_GP_FML")) {
              detailTables.put(name, gpFmlTable);
            } else {
              fieldPermissions.put(name, false);
            }
          }
        }
      }
    }
  }

  /**
   * Sets the four inherited privilege flags for shops and decides addressModifiable. It reads
   * accessCode, which prepareData sets; while accessCode is still null, address editing counts as
   * allowed.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder outHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "SHOP_VIEW", Global.UNKNOWN_ID, outHolder);
    canInsert = SysUserPaHelper.validate(null, "SHOP_ADD", Global.UNKNOWN_ID, outHolder);
    canModify = SysUserPaHelper.validate(null, "SHOP_MODIFY", Global.UNKNOWN_ID, outHolder);
    canDelete = SysUserPaHelper.validate(null, "SHOP_DELETE", Global.UNKNOWN_ID, outHolder);
    addressModifiable = accessCode == null || accessCode.length() == 0 || 
        SysUserPaHelper.validate(null, accessCode, Global.UNKNOWN_ID, outHolder);
  }

  /**
   * Checks run in a fixed order and the first failure wins: number, code and name must not be
   * blank, then each required flag must be non-null, then the configured mandatory fields.
   */
  protected void validateMaster(ReadWriteRow masterRow, ReadRow puf) throws Exception {
    if(masterRow.getString("SHOP_NUM").trim().length()==0){
      throw new ColumnRequiredException(masterRow.getColumn("SHOP_NUM"), shopNumField);
    }
    if(masterRow.getString("SHOP_CODE").trim().length()==0){
      throw new ColumnRequiredException(masterRow.getColumn("SHOP_CODE"), shopCodeField);
    }
    if(masterRow.getString("SHOP_NAME").trim().length()==0){
      throw new ColumnRequiredException(masterRow.getColumn("SHOP_NAME"), shopNameField);
    }
		
    if (masterRow.isNull("SHARED")){
      // Focuses the SHARED combo, reached through its bankCombo alias, before raising the error,
      // so the user lands on the empty field.
      bankCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("SHARED_DESC"), bankCombo);
    }
    if (masterRow.isNull("RECRUITABLE")) {
      recruitableCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("RECRUITABLE_DESC"),
          recruitableCombo);
    }
    if (masterRow.isNull("UNIT_STATUS")){
      ledgerCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("UNIT_STATUS_DESC"), ledgerCombo);
    }
    if (masterRow.isNull("SHOP_TYPE")){
      shopTypeComboBox2.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("SHOP_TYPE_DESC"), shopTypeComboBox2);
    }
    if (masterRow.isNull("IS_CMS")){
      isCmsCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("IS_CMS_DESC"), isCmsCombo);
    }
    if (masterRow.isNull("VIP_ACPT")){
      periodCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("VIP_ACPT_DESC"), periodCombo);
    }
    if (masterRow.isNull("DEP_ACPT")){
      currencyCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("DEP_ACPT_DESC"), currencyCombo);
    }
    if (masterRow.isNull("CT_DEP")){
      ctDepCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("CT_DEP_DESC"), ctDepCombo);
    }
    if (masterRow.isNull("CC_ENABLED")){
      ccEnabledCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("CC_ENABLED_DESC"), ccEnabledCombo);
    }
    if (masterRow.isNull("SV_ENABLED")){
      svEnabledComboBox.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("SV_ENABLED_DESC"), svEnabledComboBox);
    }
    if (masterRow.isNull("SHOP_STATUS")){
      cycleCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterRow.getColumn("SHOP_STATUS_DESC"), cycleCombo);
    }

    //必录
    if (highlightFields != null && highlightFields.length() > 0) {
      // Every name in highlightFields that is a master column must be filled.
      for (String fieldName : highlightFields.split(";")) {
        if (fieldName.length() != 0 && masterDataSet.hasColumn(fieldName) != null) {
          if (masterDataSet.isNull(fieldName)) {
            //找到控件
            Component c = null;
            // Finds the widget bound to the column among masterComponents. A code column whose
            // combo is bound to the _DESC column matches no widget, so the error then carries
            // null.
            for (com.borland.dx.dataset.DataSetAware component : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
              if (component instanceof com.borland.dx.dataset.ColumnAware &&
                  ((com.borland.dx.dataset.ColumnAware)component).getColumnName() != null &&
                  ((com.borland.dx.dataset.ColumnAware)component).getColumnName().equals(fieldName)) {
                if (component instanceof Component) {
                  c = (Component)component;
                  break;
                }
              }
            }
            if (c != null) {
              //找到控件所在选项卡
              for (Component t : tabbedPane.getComponents()) {
                if (t instanceof java.awt.Container) {
                  if (((java.awt.Container)t).isAncestorOf(c)) {
                    tabbedPane.setSelectedComponent(t);
                    break;
                  }
                }
              }
            }
            throw new ColumnRequiredException(masterRow.getColumn(fieldName), c);
          } else if (masterDataSet.getColumn(fieldName).getDataType() == com.borland.dx.dataset.Variant.STRING) {
            if (masterDataSet.getString(fieldName).trim().equals("")) {
              //找到控件
              Component c = null;
              for (com.borland.dx.dataset.DataSetAware component : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
                if (component instanceof com.borland.dx.dataset.ColumnAware &&
                    ((com.borland.dx.dataset.ColumnAware)component).getColumnName() != null &&
                    ((com.borland.dx.dataset.ColumnAware)component).getColumnName().equals(fieldName)) {
                  if (component instanceof Component) {
                    c = (Component)component;
                    break;
                  }
                }
              }
              if (c != null) {
                //找到控件所在选项卡
                for (Component t : tabbedPane.getComponents()) {
                  if (t instanceof java.awt.Container) {
                    if (((java.awt.Container)t).isAncestorOf(c)) {
                      tabbedPane.setSelectedComponent(t);
                      break;
                    }
                  }
                }
              }
              throw new ColumnRequiredException(masterRow.getColumn(fieldName), c);
            }
          }
        }
      }
    }
  }

  protected void validateDetail(com.borland.dx.dataset.DataSet currentDataset,
                  ReadWriteRow dtlRow, 
                  ReadRow puf) throws Exception {
    // Each detail data set has its own required columns. Before raising an error the method
    // switches to that table's tab.
    if (currentDataset == spFmlDataSet) {
      if (dtlRow.isNull("FROM_DATE")) {
        if (tabbedPane.getSelectedComponent() != spFmlPanel) {
          tabbedPane.setSelectedComponent(spFmlPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("FROM_DATE"), spFmlTable);
      }
      if (dtlRow.isNull("TO_DATE")) {
        if (tabbedPane.getSelectedComponent() != spFmlPanel) {
          tabbedPane.setSelectedComponent(spFmlPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("TO_DATE"), spFmlTable);
      }
      // A formula row needs a non-empty SP_FML; PAY_MODE_ID normally holds the GLOBAL_ID default
      // set on insert.
      if (dtlRow.getString("SP_FML").length() == 0) {
        if (tabbedPane.getSelectedComponent() != spFmlPanel) {
          tabbedPane.setSelectedComponent(spFmlPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("SP_FML"), spFmlTable);
      }
      if (dtlRow.isNull("PAY_MODE_ID")) {
        if (tabbedPane.getSelectedComponent() != spFmlPanel) {
          tabbedPane.setSelectedComponent(spFmlPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("PAY_MODE_ID"), spFmlTable);
      }
    } else if (currentDataset == gpFmlDataSet) {
      if (dtlRow.isNull("FROM_DATE")) {
        if (tabbedPane.getSelectedComponent() != gpFmlPanel) {
          tabbedPane.setSelectedComponent(gpFmlPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("FROM_DATE"), gpFmlTable);
      }
      if (dtlRow.isNull("TO_DATE")) {
        if (tabbedPane.getSelectedComponent() != gpFmlPanel) {
          tabbedPane.setSelectedComponent(gpFmlPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("TO_DATE"), gpFmlTable);
      }
    } else if (currentDataset == rentValDataSet) {
      if (dtlRow.isNull("FROM_DATE")) {
        if (tabbedPane.getSelectedComponent() != rentValPanel) {
          tabbedPane.setSelectedComponent(rentValPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("FROM_DATE"), rentValTable);
      }
      if (dtlRow.isNull("TO_DATE")) {
        if (tabbedPane.getSelectedComponent() != rentValPanel) {
          tabbedPane.setSelectedComponent(rentValPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("TO_DATE"), rentValTable);
      }
      if (dtlRow.isNull("RENT_VAL")) {
        if (tabbedPane.getSelectedComponent() != rentValPanel) {
          tabbedPane.setSelectedComponent(rentValPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("RENT_VAL"), rentValTable);
      }
    } else if (currentDataset == cptrDataSet2) {
      // Competitor rows need CPTR_ID; the tab is reached through the competitorPanel alias.
      if (dtlRow.isNull("CPTR_ID")) {
        if (tabbedPane.getSelectedComponent() != competitorPanel) {
          tabbedPane.setSelectedComponent(competitorPanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("CPTR_ID"), cptrTable);
      }			
    } else if (currentDataset == payModeDataSet) {
      // Pay-mode rows need PAY_MODE_ID, and the tab is reached through competitorTablePanel.
      if (dtlRow.isNull("PAY_MODE_ID")) {
        if (tabbedPane.getSelectedComponent() != competitorTablePanel) {
          tabbedPane.setSelectedComponent(competitorTablePanel);
        }
        throw new ColumnRequiredException(dtlRow.getColumn("PAY_MODE_ID"), payModeTable);
      }			
			
      // An empty alias is filled with the pay mode's name, written through payModeDataSet rather
      // than dtlRow.
      if (dtlRow.getString("PAY_MODE_ALIAS").length() == 0) {
        payModeDataSet.setString("PAY_MODE_ALIAS", payModeDataSet.getString("PAY_MODE_NAME"));
      }
    }
  }

  /**
   * Folds the attribute panel back into attrSet before the save, and verifies the panel when it
   * was not changed. Any failure shows the attribute tab and aborts with a RuntimeException;
   * otherwise it returns true.
   */
  @Override
  protected boolean beforeSave() {
    try {
      if (attrListPanel.isModified()) {
        // attrRecordSet is emptied and refilled with the panel's current values, one entry per
        // attribute type.
        attrRecordSet.clear();
        attrListPanel.store(attrRecordSet);
        int rowCnt = attrSet.rowCount();
        int index;
        // Walks attrSet from the last row to the first so that deleting a row never shifts a row
        // still to be visited.
        for (int i=rowCnt-1; i>=0; i--) {
          attrSet.goToRow(i);
          // Example: rows COLOR=red and SIZE=L, with panel values COLOR=blue, SIZE empty and
          // STYLE=x, give COLOR updated to blue, the SIZE row deleted and STYLE inserted below.
          if ((index = attrRecordSet.locate(0, "ATTR_TYPE", attrSet.getString("ATTR_TYPE"), 0)) >= 0) {
            String attrVal = attrRecordSet.getRecord(index).getField("ATTR_VAL").getString();
            if (attrVal.length() > 0) {
              // Writes only a value that differs, so an unchanged attribute does not mark its row
              // as changed.
              if (!attrSet.getString("ATTR_VAL").equals(attrVal)) {
                attrSet.setString("ATTR_VAL", attrVal);
              }
            } else {
              attrSet.deleteRow();
            }
            // Each matched entry is removed, so the entries left afterwards are attribute types
            // with no row yet.
            attrRecordSet.delete(index);
          } else {
            attrSet.deleteRow();
          }
        }

        // Inserts a row for each remaining entry that has a value; empty new values are not saved.
        for (int i=0; i<attrRecordSet.recordCount(); i++) {
          String attrVal = attrRecordSet.getRecord(i).getField("ATTR_VAL").getString();
          if (attrVal.length() > 0) {
            attrSet.insertRow(false);
            attrSet.setString("ATTR_TYPE", attrRecordSet.getRecord(i).getField("ATTR_TYPE").getString());
            attrSet.setString("ATTR_VAL", attrVal);
            attrSet.post();
          }
        }
      } else {
        attrListPanel.verify();
      }
    } catch (Exception e) {
      tabbedPane.setSelectedComponent(attrPanel);
      throw new RuntimeException(e.getMessage());
    }
    return true;
  }

  @Override
  protected void afterCancel() {
    try {
      // Reloads the panel from the baseline in attrRecordSet when it was edited. Errors here are
      // ignored.
      if (attrListPanel.isModified()) {
        attrListPanel.load(attrRecordSet);
      }
    } catch (Exception e) {
			
    }
  }
  private boolean competitorEnabled = true;
  /**
   * These actions are field initialisers, which run before the constructor body. They therefore
   * exist when buildComponents binds them to buttons and when linkDetailDataSets registers them.
   */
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

  /**
   * Recomputes which master widgets are editable for the current row, shows the correct footer
   * label, locks fields that do not apply, and enables the formula and rent tabs according to
   * their flags.
   */
  protected void showRowStatus() {
    // Widget access is recomputed when the row is non-empty and updatable, or when bit 4 of the
    // data set status is set.
    if ((!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate())
        || (masterDataSet.getStatus() & 4) != 0) {
      updateComponentAccess();
    }
    // Once FSCL_DATE has a value, its field becomes read-only.
    if (!masterDataSet.isNull("FSCL_DATE")) {
      fsclDateField.setEditable(false);
    }
    // The footer labels show only while status bit 4 is set: EXTEND_OBJECT when SHOP_ID is known,
    // NEW_OBJECT otherwise.
    if ((masterDataSet.getStatus() & 4) != 0) {
      extendObjectLabel.setVisible(!masterDataSet.isNull("SHOP_ID"));
      infoLabel.setVisible(!extendObjectLabel.isVisible());
    } else {
      extendObjectLabel.setVisible(false);
      infoLabel.setVisible(false);
    }
    // Parent owner and parent shop widgets are locked for any shop type other than CT. This method
    // never unlocks them.
    if (!masterDataSet.getString("SHOP_TYPE").equals("CT")) {
      parnOwnerCodeField.setEditable(false);
      parnOwnerCodeButton.setEnabled(false);
      parnShopNumField.setEditable(false);
      parnShopNumButton.setEnabled(false);
    }
    if (!BoolStr.getBoolean(masterDataSet.getString("IS_CMS"))) {
      cmsUnitNumField.setEditable(false);
      cmsButton.setEnabled(false);
    }
    tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(spFmlPanel),
        !BoolStr.getBoolean(masterDataSet.getString("UNIV_SP_FML")));
    tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(rentValPanel),
        !BoolStr.getBoolean(masterDataSet.getString("UNIV_RENT_VAL")));
    // If the selected tab was just disabled, the first tab is selected instead.
    if (!tabbedPane.isEnabledAt(tabbedPane.getSelectedIndex())) {
      tabbedPane.setSelectedIndex(0);
    }
    // Disables every widget bound to a restricted column, or to its calculated description column,
    // for users without the privilege.
    if (fieldPermissions.size() > 0) {
      for (Iterator i = fieldPermissions.keySet().iterator(); i.hasNext();) {
        String field = (String) i.next();
        // a description column calculated from the field stands for it on screen
        if (masterDataSet.hasColumn(field + "_DESC") != null && masterDataSet.getColumn(field + "_DESC")
            .getCalcType() == 3) {
          field = field.concat("_DESC");
        }
        for (Iterator j = masterComponents.keySet().iterator(); j.hasNext();) {
          DataSetAware dataAwareComponent = (DataSetAware) j.next();
          if (dataAwareComponent instanceof ColumnAware) {
            String columnName = ((ColumnAware) dataAwareComponent).getColumnName();
            if (columnName != null && columnName.equalsIgnoreCase(field)) {
              DataSetHelper.enableDataAwareComponent(dataAwareComponent, false);
            }
          }
        }
      }
    }
  }

  @Override
  protected void showDetailStatus() {
    // After the inherited detail state is applied, tables restricted by criticalFields become
    // read-only.
    super.showDetailStatus();
    if (detailTables.size() > 0) {
      for (Iterator i = detailTables.values().iterator(); i.hasNext();) {
        JdbTable table = (JdbTable) i.next();
        table.setEditable(false);
        DataSet detailDataSet = table.getDataSet();
        AbstractAction detailAction = (AbstractAction) detailNewActions.get(detailDataSet);
        // Only actions that are still enabled are touched, and each ends up disabled, so rows of a
        // restricted table cannot be added, batched, deleted or cleared.
        if (detailAction != null && detailAction.isEnabled()) {
          detailAction.setEnabled(true);
          detailAction.setEnabled(false);
        }
        detailAction = (AbstractAction) detailBatchActions.get(detailDataSet);
        if (detailAction != null && detailAction.isEnabled()) {
          detailAction.setEnabled(true);
          detailAction.setEnabled(false);
        }
        detailAction = (AbstractAction) detailDeleteActions.get(detailDataSet);
        if (detailAction != null && detailAction.isEnabled()) {
          detailAction.setEnabled(true);
          detailAction.setEnabled(false);
        }
        detailAction = (AbstractAction) detailClearActions.get(detailDataSet);
        if (detailAction != null && detailAction.isEnabled()) {
          detailAction.setEnabled(true);
          detailAction.setEnabled(false);
        }
      }
    }
  }

  /**
   * Registers each detail data set with its actions and row-count label. Only the employee table
   * has a batch action, and attrSet is registered with no actions or label.
   */
  @Override
  protected void linkDetailDataSets() {
    detailDataSets.add(empDataSet);
    detailNewActions.put(empDataSet, empNewAction);
    detailBatchActions.put(empDataSet, empBatchAction);
    detailDeleteActions.put(empDataSet, empDeleteAction);
    detailClearActions.put(empDataSet, empClearAction);
    detailRowCountLabels.put(empDataSet, empRowCountLabel);

    detailDataSets.add(spFmlDataSet);
    detailNewActions.put(spFmlDataSet, spFmlNewAction);
    detailDeleteActions.put(spFmlDataSet, spFmlDeleteAction);
    detailClearActions.put(spFmlDataSet, spFmlClearAction);
    detailRowCountLabels.put(spFmlDataSet, spFmlRowCountLabel);

    detailDataSets.add(rentValDataSet);
    detailNewActions.put(rentValDataSet, rentValNewAction);
    detailDeleteActions.put(rentValDataSet, rentValDeleteAction);
    detailClearActions.put(rentValDataSet, rentValClearAction);
    detailRowCountLabels.put(rentValDataSet, rentValRowCountLabel);

    detailDataSets.add(cptrDataSet2);
    detailNewActions.put(cptrDataSet2, cptrNewAction);
    detailDeleteActions.put(cptrDataSet2, cptrDeleteAction);
    detailClearActions.put(cptrDataSet2, cptrClearAction);
    detailRowCountLabels.put(cptrDataSet2, cptrRowCountLabel);

    detailDataSets.add(payModeDataSet);
    detailNewActions.put(payModeDataSet, payModeNewAction);
    detailDeleteActions.put(payModeDataSet, payModeDeleteAction);
    detailClearActions.put(payModeDataSet, payModeClearAction);
    detailRowCountLabels.put(payModeDataSet, payModeRowCountLabel);

    detailDataSets.add(gpFmlDataSet);
    detailNewActions.put(gpFmlDataSet, gpFmlNewAction);
    detailDeleteActions.put(gpFmlDataSet, gpFmlDeleteAction);
    detailClearActions.put(gpFmlDataSet, gpFmlClearAction);
    detailRowCountLabels.put(gpFmlDataSet, gpFmlRowCountLabel);

    detailDataSets.add(attrSet);

  }

  /**
   * Runs the setup queries and stores the parameters the other methods read, and returns the
   * fifteen record sets that prepared loads.
   */
  protected Object prepareData() throws Exception {
    // Shop rows are identified by SHOP_ID, and SHOP_NUM must be unique.
    entityClass = Shop.class;
    keyColumns = new String[] { "SHOP_ID" };
    uniqueColumns = new String[] { "SHOP_NUM" };

    // Employee rows are unique by employee.
    detailKeyColumns.put(empDataSet, new String[] { "EMPL_ID" });
    // Formula rows are unique per date range and pay mode; group formula and rent-value rows are
    // unique per date range.
    detailKeyColumns.put(spFmlDataSet, new String[] { "FROM_DATE", "TO_DATE", "PAY_MODE_ID" });
    detailKeyColumns.put(gpFmlDataSet, new String[] { "FROM_DATE", "TO_DATE" });
    detailKeyColumns.put(rentValDataSet, new String[] { "FROM_DATE", "TO_DATE" });

    detailKeyColumns.put(cptrDataSet2, new String[] { "CPTR_ID" });
    detailKeyColumns.put(payModeDataSet, new String[] { "PAY_MODE_ID" });
    VariantHolder holder = new VariantHolder();
    RecordSet[] rs = new RecordSet[15];
    rs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    rs[1] = SysCodeHelper.getRecordSet("UNIT_STATUS");
    rs[2] = SysCodeHelper.getRecordSet("LIC_TYPE");
    rs[3] = SysCodeHelper.getRecordSet("SHOP_STATUS");
    rs[4] = SysCodeHelper.getRecordSet("SHOP_TYPE");
    rs[5] = SysCodeHelper.getRecordSet("SHOP_PROP");
    rs[6] = SysCodeHelper.getRecordSet("ACR_LVL");
    rs[7] = SysCodeHelper.getRecordSet("SALES_LVL");
    rs[8] = SysCodeHelper.getRecordSet("SHOP_MODE");
    VariantHolder collection = new VariantHolder();
    TransientRecordSet[] adScheduleSets = new TransientRecordSet[2];
    adScheduleSets[1] = new TransientRecordSet();
    collection.value = adScheduleSets;
    // Ad schedules are fetched only with ads on. A failed list call aborts with the service's
    // message, and with ads off slot 9 stays null.
    if (adEnabled) {
      RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
      AdSchedule adSchedule = proxy.newStub(AdSchedule.class);
      collection.value = new TransientRecordSet();
      if (!adSchedule.list(null, collection, holder)) {
        throw new Exception((String) holder.value);
      }
      rs[9] = (RecordSet) collection.value;
    }
    rs[10] = SysCodeHelper.getRecordSet("SHOP_STL_MODE");
    rs[11] = BrandHelper.getValidRecordSet();
    // 平台商户代码模板
    String templetShopCode = SysParameterHelper.getValue("TEMPLET_SHOP_CODE");
    // With a template shop code configured, the template is read under the current owner, or under
    // the domain's unit when TEMPLET_DOMAIN_ID names a domain that is found.
    if (templetShopCode.length() > 0) {
      VariantHolder templetCollection = new VariantHolder();
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      String domainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
      if (domainId.length() > 0) {
        SysDomain domainProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(SysDomain.class);
        templetCollection.value = new TransientRecordSet();
        if (domainProxy.get(domainId, templetCollection, holder)) {
          ownerId = ((RecordSet) templetCollection.value).getRecord(0).getField("UNIT_ID").getNumber();
        }
      }
      templetCollection.value = new TransientRecordSet();
      // Resolves the template code to a unit id and then reads the shop by id and owner. Slot 0 of
      // the six-slot result holds the header record copied into copyRecord; any miss leaves
      // copyRecord null without an error.
      if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnit.class)
          .get(templetShopCode, templetCollection, holder)) {
        BigDecimal shopId = ((RecordSet) templetCollection.value).getRecord(0).getField("UNIT_ID").getNumber();
        Shop shopProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
        TransientRecordSet[] shopSets = new TransientRecordSet[6];
        shopSets[0] = new TransientRecordSet();
        templetCollection.value = shopSets;
        if (shopProxy.get(new Object[] { shopId, ownerId }, templetCollection, holder)) {
          copyRecord = ((RecordSet[]) templetCollection.value)[0].getRecord(0);
        }
      }
    }

    rs[12] = ShopAttributeDefinitionHelper.getRecordSet();
    rs[13] = RetailCircleHelper.getJoinedRecordSet();
    rs[14] = SysCodeHelper.getRecordSet("EX_SYS_ID");
    // The parameters below drive prepared, validateMaster, the code and number validators, the
    // area lookups and checkPrivileges.
    loading = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
    highlightFields = SysParameterHelper.getValue("SHOP_MANDATORY_FIELDS");
    criticalFields = SysParameterHelper.getValue("SHOP_CRITICAL_FIELDS");// 重要字段
    areaType = SysParameterHelper.getValue("SHOP_AREA_TYPE");// 店铺地址类型
    if (areaType.length() == 0) {
      areaType = "SHOP_AREA_CODE";
    }

    filterText = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");// 过滤
    // The number rule is taken from the matching-rule table under key SH.
    namePrefix = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_NUMBER_MATCHING_RULE"))
        .get(new String[] { "SH" }, null);// 过滤
    // The address parameters are taken from their tables under key SHOP.
    addressManualDisabled = BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
            .get(new String[] { "SHOP" }, null));
    allowCopy = BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"))
            .get(new String[] { "SHOP" }, null));
    accessCode = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_ADDRESS_PRIVILEGE"))
        .get(new String[] { "SHOP" }, null);

    return rs;
  }
  /**
   * Field initialisers, so both actions exist before buildComponents binds the toolbar buttons to
   * them.
   */
  private ConnectionConfigureAction connectionConfigureAction = new ConnectionConfigureAction();
  private ControlConfigureAction controlConfigureAction = new ControlConfigureAction();

  private JdbTextField vipDiscFmlField;

   /**
    * Enables or disables each master widget according to the controlling unit, leaves some widgets
    * alone, and reopens number and code for new rows.
    */
   private void updateComponentAccess() {

   // Only the controlling unit (or a row without one) may edit the master fields
   boolean modifyCtrlInfo = masterDataSet.isNull("CTRL_UNIT_ID")
   || masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(Consumer.
   getDefaultConsumer().getEnv("OWNER_ID"));

   for (DataSetAware component :
   (Set<DataSetAware>) (Set) masterComponents.keySet()) {
   // Control panel and info panel components, the warehouse field and the address button are skipped
   if (component instanceof Component && (((Component) component).getParent() == infoOnePanel
           || ((Component) component).getParent() == infoTwoPanel
           || component == dfltSvWarehNumField
           || component == addressButton)) {
   continue;
   }
   // Components mapped to false, such as the address widgets excluded in prepared, are left as
   // they are.
   if (!masterComponents.get(component)) {
   continue;
   }
   // Only direct children of the two info panels are skipped. A field wrapped in a BorderLayout
   // panel has that panel as its parent, so it is processed if it is in masterComponents.
   DataSetHelper.enableDataAwareComponent(component,
   modifyCtrlInfo);
   }

   // On a new row the number and code can always be typed, whatever the controlling unit.
   if (masterDataSet.isEditingNewRow()) {

   DataSetHelper.enableDataAwareComponent(
   shopNumField, true);

   DataSetHelper.enableDataAwareComponent(
   shopCodeField, true);
   }

   }

  public ShopFrame() {
    // The initial size is replaced by pack() once the components exist.
    setBounds(0, 0, 750, 560);
    // The feature switches must be read before buildComponents, which uses adEnabled for the
    // ADS_NAME column.
    adEnabled = AttributeChecker.isEnabled("RETAIL.AD");
    competitorEnabled=AttributeChecker.isEnabled("RETAIL.COMPETITOR");
    // The split pane gets an empty, hidden bottom part and no border, so the form fills the frame.
    formPane.setBottomComponent(new JPanel());
    formPane.getBottomComponent().setVisible(false);
    formPane.setBorder(new EmptyBorder(0,0,0,0));

    try {
      buildComponents();
    }
    catch (Exception ex) {
      // An exception from buildComponents is printed and construction carries on.
      ex.printStackTrace();
    }

     if (!adEnabled) {
     adComboBox.setEnabled(false);
     }

     if(!competitorEnabled){
     tabbedPane.remove(competitorPanel);
     }


     // Lays the attribute editors out two per row.
     this.attrListPanel.propertiesPerRow = 2;

    pack();

    // Any change in the attribute panel marks the frame as modified, because the panel edits
    // values outside the data sets.
    this.attrListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
                  public void propertyChange(PropertyChangeEvent e) {
                 setModified(true);
                  }
              });

   }

  /**
   * Adds one employee row for each person selected in a multi-select dialog of class EM personnel
   * of the current owner. A cancelled dialog changes nothing.
   */
  protected void empDtlBatch() {
    RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(this,
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "EM", null, true, true);
    if (recordSet == null) {
      return;
    }
    // An unposted new row without an employee is dropped. Any other pending edit is posted first,
    // so it is not lost by the inserts.
    if (empDataSet.isEditingNewRow() && empDataSet.isNull("EMPL_ID")) {
      empDataSet.cancel();
    } else {
      empDataSet.post();
    }
    // Each insert goes after the current row, which is the previous insert, so the rows keep the
    // dialog's order. Setting EMPL_NUM runs the employee validate, which fills id and name, and
    // the post may fail there.
    for (int i = 0; i < recordSet.recordCount(); i++) {
      selectedPersonnel = recordSet.getRecord(i);
      empDataSet.insertRow(false);
      empDataSet.setString("EMPL_NUM", selectedPersonnel.getField("PRSNL_NUM").getString());
      empDataSet.post();
    }
  }

  @Override
  protected void showStatus() {
    super.showStatus();
    // The address action needs a loaded, unmodified row and multi-address enabled.
    boolean addressEnabled = !masterDataSet.isEmpty() && !isModified() && allowCopy;
    // Set twice so that a change event always fires
    unitAddressAction.setEnabled(!addressEnabled);
    unitAddressAction.setEnabled(addressEnabled);
    if (masterDataSet.isEmpty()) {
      extendObjectLabel.setVisible(false);
      footerLeftPanel.setEnabled(false);
      infoLabel.setVisible(false);
    }
    // Attribute editors are disabled when there is no row, and otherwise follow canModifyRow.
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
    // The gateway actions need a loaded, unmodified row with an external system. Each is set to
    // the opposite value first and then to the right one, like the address action above.
    boolean exSysEnabled = !masterDataSet.isEmpty() && !isModified() && !masterDataSet.isNull("EX_SYS_ID");
    connectionConfigureAction.setEnabled(!exSysEnabled);
    connectionConfigureAction.setEnabled(exSysEnabled);
    controlConfigureAction.setEnabled(!exSysEnabled);
    controlConfigureAction.setEnabled(exSysEnabled);
  }

  private class EmpClearAction
  extends AbstractAction {
  EmpClearAction() {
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
  // Clears all employee rows when the set is open and holds rows or an unposted new row.
  if (!empDataSet.isOpen() ||
  empDataSet.isEmpty() &&
  !empDataSet.isEditingNewRow()) {
  return;
  }
  empDataSet.deleteAllRows();
  }
  }

  private class EmpDeleteAction extends AbstractAction {
    EmpDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes the selected employee rows with the two-pass internal-row scheme used by the other
      // delete actions.
      if (!empDataSet.isOpen()
          || (empDataSet.isEmpty() && !empDataSet.isEditingNewRow()))
        return;

      if (empTable.getSelectedRowCount() > 1) {
        int[] srs = empTable.getSelectedRows();
        long[] irs = new long[srs.length];

        for (int i = 0; i < srs.length; ++i) {
          empDataSet.goToRow(srs[i]);
          irs[i] = empDataSet.getInternalRow();
        }

        for (long ir : irs) {
          empDataSet.goToInternalRow(ir);
          empDataSet.deleteRow();
        }
      } else
        empDataSet.deleteRow();
    }
  }

  /**
   * Carries the discount rate forward: inserting runs before the insert and reads the current row,
   * and inserted writes that rate into the new row. For example, a current row at 0.85 gives the
   * next new row 0.85; from an empty row, the new row gets null.
   */
  private class EmpDtlDataSetEditListener extends EditAdapter {
    public void inserted(DataSet ds) {
      ds.setBigDecimal("MIN_RT_DISC_RATE", minRtDiscRate);
    }

    public void inserting(DataSet ds) throws Exception {
      minRtDiscRate = ds.isNull("MIN_RT_DISC_RATE") ? null : ds
          .getBigDecimal("MIN_RT_DISC_RATE");
    }
  }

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
  // Clears all group formula rows when the set is open and holds rows or an unposted new row.
  if (!gpFmlDataSet.isOpen() ||
  gpFmlDataSet.isEmpty() &&
  !gpFmlDataSet.isEditingNewRow()) {
  return;
  }
  gpFmlDataSet.deleteAllRows();
  }
  }

  private class EmpNewAction extends AbstractAction {

    EmpNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources"
                    + "/buttons/addDetail.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!empDataSet.isOpen())
        return;

      try {
        // Adds an employee row after the current one; errors are reported through the DataExpress
        // listeners when any are registered.
        empDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(empDataSet, empTable, ex));
        } else
          throw ex;
      }
    }
  }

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
  // Clears all rent-value rows when the set is open and holds rows or an unposted new row.
  if (!rentValDataSet.isOpen() ||
  rentValDataSet.isEmpty() &&
  !rentValDataSet.isEditingNewRow()) {
  return;
  }
  rentValDataSet.deleteAllRows();
  }
  }

  private class RentValDeleteAction extends AbstractAction {

    RentValDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes the selected rent-value rows with the same guard and two-pass scheme.
      if (!rentValDataSet.isOpen()||(rentValDataSet.isEmpty()&&!rentValDataSet.isEditingNewRow()))	
      return;
      
      if(rentValTable.getSelectedRowCount()>1){
      	int[] rows = rentValTable.getSelectedRows();
      	long[] n=new long[rows.length];
      	for (int i=0; i<rows.length; i++){
      		rentValDataSet.goToRow(rows[i]);
      		n[i]=rentValDataSet.getInternalRow();
      	}
      	for (long x : n){
      		rentValDataSet.goToInternalRow(x);
      		rentValDataSet.deleteRow();
      	}
      	
      } else
      rentValDataSet.deleteRow();
      
    }
  }

  private class RentValNewAction extends AbstractAction {

    RentValNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!rentValDataSet.isOpen())
        return;

      try {
        // Adds a rent-value row after the current one. A DataSetException is dispatched with
        // spFmlTable as the component.
        rentValDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(rentValDataSet, spFmlTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class ShopAttrDataSetLoadListener implements LoadListener {

    /**
     * Runs whenever attrSet is loaded. The detailLoadings entry for attrSet is true during the
     * fill, and the finally block resets it even when loading the panel fails.
     */
    public void dataLoaded(LoadEvent e) {
      detailLoadings.put(attrSet, true);

      try {
        // A loaded set is copied into attrRecordSet, the baseline for cancel, and shown in the
        // panel. An empty set clears the panel with load(null).
        if (attrSet.getRowCount() > 0) {
          attrRecordSet.clear();
          DataSetHelper.saveToRecordSet(attrSet, attrRecordSet, true, null);
          attrListPanel.load(attrRecordSet);
        } else {
          attrListPanel.load(null);
        }
      } catch (Exception ex) {
        // Failures while filling the attribute panel are ignored.
      } finally {
        detailLoadings.put(attrSet, false);
      }
    }
  }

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
  // Clears all formula rows when the set is open and holds rows or an unposted new row.
  if (!spFmlDataSet.isOpen() ||
  spFmlDataSet.isEmpty() &&
  !spFmlDataSet.isEditingNewRow()) {
  return;
  }
  spFmlDataSet.deleteAllRows();
  }
  }

  private class SpFmlDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet dataSet) {
      // Each new formula row starts with PAY_MODE_ID set to Global.GLOBAL_ID, so it passes the
      // PAY_MODE_ID check in validateDetail even if no pay-mode code is entered, as long as that
      // constant is not null.
      dataSet.setBigDecimal("PAY_MODE_ID",Global.GLOBAL_ID);
    }
	}

  private class SpFmlDeleteAction extends AbstractAction {

    SpFmlDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes the selected formula rows with the same guard and two-pass internal-row scheme.
      if (!spFmlDataSet.isOpen()||(spFmlDataSet.isEmpty()&&!spFmlDataSet.isEditingNewRow()))	
      return;
      
      if(spFmlTable.getSelectedRowCount()>1){
      	int[] rows = spFmlTable.getSelectedRows();
      	long[] n=new long[rows.length];
      	for (int i=0; i<rows.length; i++){
      		spFmlDataSet.goToRow(rows[i]);
      		n[i]=spFmlDataSet.getInternalRow();
      	}
      	for (long x : n){
      		spFmlDataSet.goToInternalRow(x);
      		spFmlDataSet.deleteRow();
      	}
      } else
      spFmlDataSet.deleteRow();
      
    }
  }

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
    // Adds a formula row after the current one. That row then gets the GLOBAL_ID pay mode from the
    // edit listener.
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

  private class UnitAddressAction extends AbstractAction {

    UnitAddressAction() {
      // The label and tooltip are the SYS_UNIT.ADDRESS pop-up text, with a link icon.
      super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null);
      if (!Beans.isDesignTime())
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/link.png")));
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
          .getPopUp("SYS_UNIT.ADDRESS"));
    }

    public void actionPerformed(ActionEvent e) {
      // Opens the unit address dialog for the current shop. Editing is allowed only with modify
      // rights and address privilege, and the last argument turns manual entry off when
      // addressManualDisabled is set.
      HashMap addressMap = SysUnitAddressDialog.edit(ShopFrame.this,
          masterDataSet.getBigDecimal("SHOP_ID"), canModify
              && addressModifiable, !addressManualDisabled);

      if (addressMap == null)
        return;

      // With masterLoading set and data set events off, the guarded listeners return early and the
      // widgets do not react while the returned values are written.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);

      try {
        Variant of = new Variant();
        Variant nf = new Variant();
        boolean changed = false;

        // Keys that are not master columns are skipped. Each value is converted to its column's
        // data type before it is compared with the current value.
        for (String key : (Set<String>) addressMap.keySet()) {
          if (masterDataSet.hasColumn(key) == null)
            continue;

          of.setAsObject(addressMap.get(key), masterDataSet.getColumn(key)
              .getDataType());
          masterDataSet.getVariant(key, nf);

          if (!of.equals(nf)) {
            // loadValue writes only the values that changed, without going through the usual edit
            // path.
            masterDataSet.loadValue(key, of);

            changed = true;
          }
        }

        // Posts and merges only when something changed. The finally block restores the flag and
        // the events even if posting fails.
        if (changed) {
          masterDataSet.post();
          masterDataSet.mergeChanges(true);
        }
      } finally {
        masterLoading = false;
        masterDataSet.enableDataSetEvents(true);
      }
    }
  }

}

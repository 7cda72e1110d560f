/*
 * Implements the desktop master-detail form that edits SLI documents, built on MasterDetailFrame.
 * masterDataSet holds the header. detailDataSet holds product lines, and bxiDataSet holds lines
 * keyed by product class, colour, edition and EGN_STR; either can be shown through a TdDataSet
 * that spreads quantities over SPEC_NUM values. prepareData gathers code tables and system
 * parameters, prepared loads them into the lookup sets and configures both TdDataSets, and
 * showRowStatus enables fields and workflow actions from SLI_TYPE, PROGRESS, SUSPENDED and
 * CANCELLED. Column listeners resolve typed codes through remote helpers and chain into
 * recalculatePrice and recalculateAmounts, while runIntentAction calls the matching SalesIntent
 * method for one or several selected rows on a worker and reloads each entity afterwards.
 */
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
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.fair.client.SalesFairFrame;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.intent.intf.SalesIntent;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Fields such as prodCatRecord, vendeeUnitRecord, tfrRecord and selectedProduct carry a row picked
 * in a custom-edit dialog into the next validate call of the same column. That call reuses the row
 * when its code matches the typed value, otherwise fetches a fresh one, and then sets the field
 * back to null. Many other fields are aliases: one object or value held under two or more names,
 * assigned together in buildLayout or prepareData and read under either name later.
 */
public class SalesIntentFrame extends MasterDetailFrame {
  /**
   * Sentences such as MSG_NOT_SELECT_VENDEE, MSG_UNMATCH_PROD_CAT_ID and
   * MSG_LOADING_FROM_DATA_COLLECTOR come from the Res bundle in this class's package, loaded once
   * when the class is initialised.
   */
  static private ResourceBundle resourceBundle =
    ResourceBundle.getBundle(SalesIntentFrame.class.getPackage().getName() +
                             ".Res");
  private JdbTextField infoTextField;
  private JLabel infoLabel2;
  private JdbTextField referenceTextField;
  private JLabel referenceLabel;
  private JdbLabel boxSumLabel;

  private JdbLabel boxValSumLabel;
  private JLabel bxiBoxLabel;

  /**
   * Same JLabel as rowCountLabel. buildLayout starts it at 0, and linkDetailDataSets registers it
   * as the row counter of the bxi grid.
   */
  private JLabel rowCountValueLabel;
  private JLabel rowCountLabel;
  private JLabel remarkLabel;
  private JPanel leftPanel;
  private JPanel centerPanel;
  private JPanel bxiFooterPanel;
  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;

  private JButton bxiClearButton;

  private JButton bxiDeleteButton;

  private JButton bxiNewButton;

  private JButton bxiBatchButton;

  /**
   * Same StorageDataSet as sliTypeDataSet and auxDataSet5. showRowStatus passes it to
   * PuiTypeControl.loadType under this name, so it reads the same SLI type rows as the SLI_TYPE
   * listener.
   */
  private StorageDataSet typeDataSet;

  private JdbTextField prodCatField;
  private JButton bxiToolButton4;
  private JButton bxiToolButton3;
  private JButton bxiToolButton1;
  private JButton bxiToolButton2;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;

  private JdbTextField ttlTaxField;

  private JLabel ttlTaxLabel;

  private JdbLabel dataLabel;
  private JdbTextField numberTextField;
  private JLabel numberLabel;
  private JdbDatePicker reqdDatePicker;

  private JLabel reqdDateLabel;
  private JLabel dateLabel;
  private JdbTextField amountTextField;

  private JPanel panel;

  private JdbLabel dbLabel;

  private JCheckBox checkBox;

  private JLabel label;
  private JLabel amountLabel;
  private JdbButton selectButton;
  private JdbTextField tfrNumField;
  private JPanel namePanel;
  private JLabel nameLabel;

  private JLabel delivWarehLabel;

  private JLabel rcvWarehLabel;
  private JdbComboBox bxiEnabledCombo;
  private JLabel bxiEnabledLabel;
  private JdbComboBox rqdCtrlCombo;

  private JPanel orderPanel;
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

  private JMenuItem transferToPuiMenuItem;
  private JMenuItem secondMenuItem;
  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;
  private JMenuItem fourthMenuItem;
  private JMenuItem fifthMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  /**
   * Assisted entry panel below the detail grid. It stays hidden until assistInputCheckBox is
   * ticked, and the listener installed in the constructor turns its records into detail rows.
   */
  private ProductInputPanel productInputPanel;
  /**
   * Panel showing information for the current line. It owns the unit scope that syncUnitScope
   * builds and then copies into both input panels.
   */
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

  private JLabel oprLabel;

  private JdbLabel detailMkvSumLabel;

  private JLabel detailTtlMkvLabel;

  private JdbLabel detailTaxSumLabel;

  private JLabel detailTtlTaxLabel;
  private JLabel auxLabel1;
  private JdbLabel auxDataLabel1;
  private JLabel auxLabel2;
  private JdbLabel auxDataLabel2;
  private JLabel auxLabel3;
  private JdbLabel infoLabel;

  private JLabel detailTtlValLabel;

  private JdbLabel detailQtySumLabel;

  private JLabel detailTtlQtyLabel;

  /**
   * When true, validateDetail binds the EGN_STR of a bxi row that has a SAT_ID to the vendee.
   * Loaded from DOC_BXI_UNIT_BINDING for the key SLI, V, together with bxiUnitBindingV.
   */
  private boolean bindVendeeToSatBxi = false;

  /**
   * The same binding for bxi rows without SAT_ID, loaded for the key SLI, F. Such rows first pass
   * SpecHelper.checkFreeBxi on their UNIT_QTY.
   */
  private boolean bindVendeeToFreeBxi = false;

  /**
   * validateDetail demands SAT_NUM on bxi rows only when this flag is false.
   */
  private boolean satIdOptional = true;
  private JLabel auxLabel4;
  private JdbLabel auxDataLabel4;
  private JLabel auxLabel5;
  private JdbComboBox sliTypeCombo;

  private JLabel sliTypeLabel;

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbTextField sliNumField;

  private JLabel sliNumLabel;

  private JPanel basicInfoPanel;

  private JPanel detailSummaryFillerPanel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JdbTextField ttlMkvField;

  private JdbTextField ttlBoxField;

  private JdbTextField ttlValField;

  private JdbTextField ttlQtyField;

  private JLabel ttlMkvLabel;

  private JLabel ttlBoxLabel;

  private JLabel ttlValLabel;

  private JLabel ttlQtyLabel;

  private JLabel puiGenLabel;

  private JdbTextField puiGenField;

  private JdbTextField puiAutoChkField;

  private JLabel puiAutoChkLabel;

  private JdbTextField puiAutoGenField;

  private JLabel puiAutoGenLabel;

  private JPanel basicInfoFillerPanel;

  private JLabel vdeInvdLabel;

  private JdbTextField rcvWarehNameField;

  private JLabel rcvWarehNameLabel;

  private JdbButton rcvWarehButton;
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

  private JPanel rcvWarehPanel;

  private JLabel rcvWarehNumLabel;

  private JdbTextField delivWarehNameField;

  private JLabel delivWarehNameLabel;

  private JdbButton delivWarehButton;
  private JPanel auxPanel4;
  private JLabel auxLabel20;
  private JdbTextField auxTextField14;
  private JLabel auxLabel21;
  private JdbButton auxButton2;
  private JdbTextField delivWarehNumField;

  private JPanel delivWarehPanel;

  private JLabel delivWarehNumLabel;

  /**
   * Lookup tables for colour, spec, progress, boolean, SLI type, RQD_CTRL and source document
   * type. prepared fills each one through its aux alias, and the pick lists built in buildLayout
   * read them.
   */
  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet progressDataSet;

  private StorageDataSet booleanDataSet;

  private StorageDataSet sliTypeDataSet;

  private StorageDataSet rqdCtrlDataSet;

  private StorageDataSet srcDocTypeDataSet;

  /**
   * Storage behind the bxi grid, also reachable as auxDataSet8. Users never see it directly:
   * bxiTdDataSet wraps it and the grid shows the wrapper.
   */
  private StorageDataSet bxiDataSet;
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
  /**
   * Spread view of detailDataSet. It is attached only while spreadCheckBox is ticked, so comparing
   * detailTable.getDataSet() against it tells which view is active, and several price rules depend
   * on that test.
   */
  private TdDataSet detailTdDataSet;
  /**
   * Always wraps bxiDataSet. The bxi grid, the footer sum labels and the base class detail maps
   * all work on this wrapper, so its column listeners also see the spread QTY$ columns.
   */
  private TdDataSet bxiTdDataSet;

  private JPanel extraPanel;
  private ProductBxiInputPanel productBxiInputPanel;

  private JPanel bxiInputPanelHolder;

  private JLabel hyperlinkLabel;

  /**
   * Same value as allowNegativeQty and auxFlag1, read from DOC_NEGATIVE_QUANTITY_ALLOWED for SLI.
   * The detail QTY validator and the bxi BOX validator read the aliases.
   */
  private boolean negativeQuantityAllowed = false;

  /**
   * Copied into productFreezeAtWrong in prepareData, and handed to
   * productInputPanel.setFreezeAtWrong by prepared.
   */
  private boolean productInputLockedAtWrongFormula;

  /**
   * Copied into bxiFreezeAtWrong and handed to productBxiInputPanel.setFreezeAtWrong.
   */
  private boolean productBxiInputLockedAtWrongFormula;

  private boolean bxiUnitBindingF = false;

  private boolean bxiUnitBindingV = false;

  /**
   * Alias of auxFlag9, from DOC_BXI_UNIT_VISIBLE for SLI. When false, prepared hides BXI_UNIT_CODE
   * and BXI_UNIT_NAME in the bxi grid.
   */
  private boolean bxiUnitVisible = false;

  /**
   * Loaded in one assignment with qtyEditable from FREE_PRODUCT_BXI_ENABLED. prepared uses
   * qtyEditable to decide how the bxi QTY value column is declared.
   */
  private boolean freeProductBxiEnabled = true;

  /**
   * Alias of bulkBxiEnabled and auxFlag7. When true, prepared shows the BLK_SPEC columns and
   * enables bulk entry in the bxi input panel, and BxiBatchAction passes the flag to the select
   * dialog.
   */
  private boolean bulkProductBxiEnabled = true;

  /**
   * PRODUCT_BXI_DISPLAY_MODE for SLI, which prepareData turns into an empty string when the
   * parameter is absent. It is copied to auxText1: N or B shows SAT_NAME, and N with qtyEditable
   * false also hides the bxi detail in the input panel.
   */
  private String bxiDisplayMode = "";
  private JPanel auxPanel6;
  private JCheckBox autoCheckBox;

  private JLabel captionLabel;

  private JdbTextField vdeInvdField;

  private JPanel footerFillerPanel;

  private JdbLabel footerTtlValSumLabel;

  private JLabel footerTtlValLabel;

  private JdbLabel footerTtlQtySumLabel;

  private JLabel footerTtlQtyLabel;

  private StorageDataSet editionDataSet;

  private StorageDataSet satDataSet;

  private StorageDataSet ordTypeDataSet;

  private StorageDataSet prodCatDataSet;

  private JPanel controlInfoPanel;

  private JPanel controlInfoFillerPanel;

  private JPanel otherInfoPanel;

  private JPanel otherInfoFillerPanel;

  private JLabel ordTypeLabel;
  private JdbTextField auxTextField16;
  private JPanel auxPanel7;
  private JdbLabel auxDataLabel5;
  private JLabel auxLabel23;
  private JdbLabel auxDataLabel6;
  private JLabel auxLabel24;
  private StorageDataSet auxDataSet9;
  private StorageDataSet auxDataSet10;
  /**
   * Category chosen in the category dialog. The PROD_CAT_ID validator reuses it when its
   * PROD_CAT_ID matches the typed id, then clears it.
   */
  private Record prodCatRecord = null;

  /**
   * Delivery warehouse picked in the dialog, handed to the DELIV_WAREH_NUM validator and cleared
   * there after use.
   */
  private Record delivWarehRecord = null;

  /**
   * Receiving warehouse picked in the dialog, handed to the RCV_WAREH_NUM validator and cleared
   * there after use.
   */
  private Record rcvWarehRecord = null;

  private Record extraRecord = null;

  /**
   * Last product resolved by the spread-view key validator when it builds PROD_CODE from class,
   * colour, spec and edition.
   */
  private Record productRecord = null;
  private StorageDataSet auxDataSet11;
  private StorageDataSet auxDataSet12;
  private JPanel auxPanel8;
  private JPanel auxPanel9;
  private JPanel auxPanel;
  private JPanel auxPanel11;
  private JLabel auxLabel25;
  private JdbComboBox ordTypeCombo;

  private JdbTextField prodCatNameField;

  private JLabel prodCatNameLabel;

  private JdbButton prodCatButton;

  private JdbTextField prodCatIdField;

  private JPanel prodCatPanel;

  private JLabel prodCatIdLabel;

  private JLabel tranUnitNumLabel;

  private JPanel tranUnitPanel;
  private JdbTextField auxTextField17;
  private JLabel auxLabel26;
  private JdbButton auxButton3;
  private JdbTextField auxTextField18;
  private JPanel auxPanel12;
  private JLabel auxLabel27;
  private JLabel auxLabel28;
  private JPanel auxPanel13;
  private JdbTextField tranUnitNumField;

  /**
   * Taken from the PTS_CTRL field of the transfer accepted by the TFR_NUM validator.
   */
  private boolean ptsControlled = false;

  private JdbButton tranUnitButton;

  private JLabel tranUnitNameLabel;

  private JdbTextField tranUnitNameField;

  private JdbTextField srcDocUnitNameField;

  private JdbTextField srcDocUnitCodeField;

  private JLabel srcDocUnitNameLabel;

  private JLabel srcDocUnitCodeLabel;

  private JdbTextField srcDocNumField;

  private JdbButton srcDocNumButton;

  private JPanel srcDocNumPanel;

  private JLabel srcDocNumLabel;

  private JLabel bxiTtlValLabel;

  // Builds the data set columns and lays out the master, detail, BXI and footer areas.
  private void buildLayout() throws Exception {
    // Each chained assignment makes two or three fields name one StorageDataSet. prepared loads
    // them through the aux names, while the pick lists and PuiTypeControl use the descriptive
    // ones.
    auxDataSet6 = rqdCtrlDataSet = new StorageDataSet();
    typeDataSet = auxDataSet5 = sliTypeDataSet = new StorageDataSet();
    auxDataSet4 = booleanDataSet = new StorageDataSet();
    auxDataSet3 = progressDataSet = new StorageDataSet();
    auxDataSet9 = editionDataSet = new StorageDataSet();
    auxDataSet7 = srcDocTypeDataSet = new StorageDataSet();
    auxDataSet12 = prodCatDataSet = new StorageDataSet();
    auxDataSet11 = ordTypeDataSet = new StorageDataSet();
    auxDataSet10 = satDataSet = new StorageDataSet();

    // Each Column takes its type, caption and table binding from the DataModel entry named in
    // setModel. Id columns are hidden with setVisible(0) and paired with a visible number, name or
    // description column that users see and edit.
    Column masterColumn0 = new Column();
    masterColumn0.setVisible(0);
    masterColumn0.setModel("SLI.UNIT_ID");

    Column masterColumn1 = new Column();
    masterColumn1.setVisible(0);
    masterColumn1.setModel("SYS_UNIT.UNIT_CODE");

    Column masterColumn2 = new Column();
    masterColumn2.setVisible(0);
    masterColumn2.setModel("SYS_UNIT.UNIT_NAME");

    Column masterColumn3 = new Column();
    masterColumn3.setModel("SLI.SLI_NUM");

    Column masterColumn4 = new Column();
    masterColumn4.setModel("PSI.DOC_DATE");

    Column masterColumn5 = new Column();
    // Changing SLI_TYPE first asks to clear the lines and then copies that type's flags into the
    // header, through MasterDataSetSliTypeColumnChangeListener.
    masterColumn5.addColumnChangeListener(new MasterDataSetSliTypeColumnChangeListener());
    masterColumn5.setVisible(0);
    masterColumn5.setModel("SLI.SLI_TYPE");

    Column masterColumn6 = new Column();
    // A pick list shows DESCRIPTION from the lookup set, matching its SLI_TYPE against the hidden
    // SLI_TYPE column named in the fourth argument. Choosing a description in the combo writes the
    // matching code back to that column.
    masterColumn6.setPickList(new PickListDescriptor(
                  sliTypeDataSet,
                  new String[] {"SLI_TYPE"},
                  new String[] {"DESCRIPTION"},
                  new String[] {"SLI_TYPE"}, "DESCRIPTION", true));
    masterColumn6.setModel("SLI_TYPE.SLI_TYPE_DESC");

    Column masterColumn7 = new Column();
    masterColumn7.setVisible(0);
    masterColumn7.setModel("PSI.PSI_TYPE");

    Column masterColumn8 = new Column();
    masterColumn8.setModel("SLI.PSI_NUM");

    Column masterColumn9 = new Column();
    masterColumn9.setVisible(0);
    masterColumn9.setModel("PSI.VENDEE_ID");

    Column masterColumn10 = new Column();
    masterColumn10.setVisible(0);
    masterColumn10.setModel("PSI.VENDER_ID");

    Column masterColumn11 = new Column();
    // Custom-editable, so the find button can open the vendee dialog through the custom edit
    // listener, while the change listener validates numbers that are typed in.
    masterColumn11.setCustomEditable(true);
    masterColumn11.setModel("VENDEE.VENDEE_NUM");
    masterColumn11.addColumnCustomEditListener(new MasterDataSetVendeeNumColumnCustomEditListener());
    masterColumn11.addColumnChangeListener(new MasterDataSetVendeeNumColumnChangeListener());

    Column masterColumn12 = new Column();
    masterColumn12.setModel("VENDEE.VENDEE_NAME");

    Column masterColumn13 = new Column();
    masterColumn13.setVisible(0);
    masterColumn13.setModel("PSI.VDE_INVD");

    Column masterColumn14 = new Column();
    masterColumn14.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"VDE_INVD"}, "DESCRIPTION", true));
    masterColumn14.setModel("SYS_CODE_DESC.VDE_INVD_DESC");

    Column masterColumn15 = new Column();
    masterColumn15.setVisible(0);
    masterColumn15.setModel("PSI.RCV_WAREH_ID");

    // Receiving warehouse number. Its validator refuses to run until a vendee is set, because it
    // looks up warehouses owned by VENDEE_ID.
    Column masterColumn16 = new Column();
    masterColumn16.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    masterColumn16.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    masterColumn16.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column masterColumn17 = new Column();
    masterColumn17.setModel("RCV_WAREH.RCV_WAREH_NAME");

    Column masterColumn18 = new Column();
    masterColumn18.setVisible(0);
    masterColumn18.setModel("PSI.PUI_AUTO_GEN");

    Column masterColumn19 = new Column();
    masterColumn19.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"PUI_AUTO_GEN"}, "DESCRIPTION", true));
    masterColumn19.setModel("SYS_CODE_DESC.PUI_AUTO_GEN_DESC");

    Column masterColumn20 = new Column();
    masterColumn20.setVisible(0);
    masterColumn20.setModel("PSI.PUI_AUTO_CHK");

    Column masterColumn21 = new Column();
    masterColumn21.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"PUI_AUTO_CHK"}, "DESCRIPTION", true));
    masterColumn21.setModel("SYS_CODE_DESC.PUI_AUTO_CHK_DESC");

    Column masterColumn22 = new Column();
    masterColumn22.setVisible(0);
    masterColumn22.setModel("PSI.SLI_GEN");

    Column masterColumn23 = new Column();
    masterColumn23.setVisible(0);
    masterColumn23.setModel("PSI.PUI_GEN");

    Column masterColumn24 = new Column();
    masterColumn24.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"PUI_GEN"}, "DESCRIPTION", true));
    masterColumn24.setModel("SYS_CODE_DESC.PUI_GEN_DESC");

    Column masterColumn25 = new Column();
    masterColumn25.setVisible(0);
    masterColumn25.setModel("PSI.DELIV_WAREH_ID");

    Column masterColumn26 = new Column();
    masterColumn26.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    masterColumn26.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    masterColumn26.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column masterColumn27 = new Column();
    masterColumn27.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    // Transfer-unit id and number. The number is resolved against units of kind VD owned by
    // ownerId.
    Column masterColumn28 = new Column();
    masterColumn28.setModel("PSC.TRAN_UNIT_ID");

    Column masterColumn29 = new Column();
    masterColumn29.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
    masterColumn29.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
    masterColumn29.setCustomEditable(true);
    masterColumn29.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

    Column masterColumn30 = new Column();
    masterColumn30.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

    Column masterColumn31 = new Column();
    masterColumn31.setVisible(0);
    masterColumn31.setModel("PSI.SLI_AUTO_GEN");

    Column masterColumn32 = new Column();
    masterColumn32.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"SLI_AUTO_GEN"}, "DESCRIPTION", true));
    masterColumn32.setModel("SYS_CODE_DESC.SLI_AUTO_GEN_DESC");

    Column masterColumn33 = new Column();
    masterColumn33.setVisible(0);
    masterColumn33.setModel("PSI.SLI_AUTO_CHK");

    Column masterColumn34 = new Column();
    masterColumn34.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"SLI_AUTO_CHK"}, "DESCRIPTION", true));
    masterColumn34.setCalcType(3);
    masterColumn34.setModel("SYS_CODE_DESC.SLI_AUTO_CHK_DESC");

    // TFR_NUM changes refresh the product restriction in changed(), and validate() requires a
    // transfer whose CHECKED is T and CLOSED is F.
    Column masterColumn35 = new Column();
    masterColumn35.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
    masterColumn35.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
    masterColumn35.setModel("PSI.TFR_NUM");

    Column masterColumn36 = new Column();
    masterColumn36.setModel("TFR.TFR_NAME");

    Column masterColumn37 = new Column();
    // Changing RQD_CTRL clears required dates that no longer apply, then redraws the row state.
    masterColumn37.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
    masterColumn37.setVisible(0);
    masterColumn37.setModel("PSI.RQD_CTRL");

    Column masterColumn38 = new Column();
    masterColumn38.setPickList(new PickListDescriptor(
                   rqdCtrlDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"RQD_CTRL"}, "DESCRIPTION", true));
    masterColumn38.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

    Column masterColumn39 = new Column();
    masterColumn39.setModel("PSI.REQD_DATE");

    Column masterColumn40 = new Column();
    masterColumn40.setVisible(0);
    masterColumn40.setModel("PSI.SRC_DOC_TYPE");

    Column masterColumn41 = new Column();
    masterColumn41.setPickList(new PickListDescriptor(
                   srcDocTypeDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"SRC_DOC_TYPE"}, "DESCRIPTION", true));
    masterColumn41.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

    Column masterColumn42 = new Column();
    masterColumn42.setVisible(0);
    masterColumn42.setModel("PSI.SRC_DOC_UNIT_ID");

    Column masterColumn43 = new Column();
    masterColumn43.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");

    Column masterColumn44 = new Column();
    masterColumn44.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

    Column masterColumn45 = new Column();
    masterColumn45.setModel("PSI.SRC_DOC_NUM");

    // PROD_CAT_ID narrows every product lookup through conditionTree, and a change asks before
    // clearing existing lines.
    Column masterColumn46 = new Column();
    masterColumn46.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
    masterColumn46.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
    masterColumn46.setModel("PSC.PROD_CAT_ID");

    Column masterColumn47 = new Column();
    masterColumn47.setCalcType(3);
    masterColumn47.setPickList(new PickListDescriptor(
                   prodCatDataSet,
                   new String[] {"PROD_CAT_ID"},
                   new String[] {"PROD_CAT_NAME"},
                   new String[] {"PROD_CAT_ID"}, "PROD_CAT_NAME", true));
    masterColumn47.setModel("PROD_CAT.PROD_CAT_NAME");

    Column masterColumn48 = new Column();
    masterColumn48.setModel("PSC.ORD_TYPE");
    masterColumn48.setVisible(0);

    Column masterColumn49 = new Column();
    masterColumn49.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
    masterColumn49.setPickList(new PickListDescriptor(
                   ordTypeDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"ORD_TYPE"}, "DESCRIPTION", true));

    Column masterColumn50 = new Column();
    masterColumn50.setModel("PSI.TTL_QTY");

    Column masterColumn51 = new Column();
    masterColumn51.setModel("PSI.TTL_BOX");

    Column masterColumn52 = new Column();
    masterColumn52.setModel("PSI.TTL_VAL");

    Column masterColumn53 = new Column();
    masterColumn53.setModel("PSI.TTL_TAX");

    Column masterColumn54 = new Column();
    masterColumn54.setModel("PSI.TTL_MKV");

    Column masterColumn55 = new Column();
    masterColumn55.setVisible(0);
    masterColumn55.setModel("PSI.OPR_ID");

    Column masterColumn56 = new Column();
    masterColumn56.setModel("OPR.OPR_CODE");

    Column masterColumn57 = new Column();
    masterColumn57.setModel("OPR.OPR_NAME");

    Column masterColumn58 = new Column();
    masterColumn58.setModel("PSI.OP_TIME");

    Column masterColumn59 = new Column();
    masterColumn59.setVisible(0);
    masterColumn59.setModel("SLI.CHKR_ID");

    Column masterColumn60 = new Column();
    masterColumn60.setModel("CHKR.CHKR_NUM");

    Column masterColumn61 = new Column();
    masterColumn61.setModel("CHKR.CHKR_NAME");

    Column masterColumn62 = new Column();
    masterColumn62.setModel("SLI.CHK_TIME");

    Column masterColumn63 = new Column();
    masterColumn63.setVisible(0);
    masterColumn63.setModel("PSI.EFFECTIVE");

    Column masterColumn64 = new Column();
    masterColumn64.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
    masterColumn64.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column masterColumn65 = new Column();
    masterColumn65.setVisible(0);
    masterColumn65.setModel("PSI.PROGRESS");

    Column masterColumn66 = new Column();
    masterColumn66.setPickList(new PickListDescriptor(
                   progressDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"PROGRESS"}, "DESCRIPTION", true));
    masterColumn66.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column masterColumn67 = new Column();
    masterColumn67.setVisible(0);
    masterColumn67.setModel("SLI.SUSPENDED");

    Column masterColumn68 = new Column();
    masterColumn68.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    masterColumn68.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column masterColumn69 = new Column();
    masterColumn69.setVisible(0);
    masterColumn69.setModel("PSI.CANCELLED");

    Column masterColumn70 = new Column();
    masterColumn70.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"CANCELLED"}, "DESCRIPTION", true));
    masterColumn70.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column masterColumn71 = new Column();
    // Switching BXI_ENABLED empties whichever of detail or bxi lines no longer apply.
    masterColumn71.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    masterColumn71.setVisible(0);
    masterColumn71.setModel("PSI.BXI_ENABLED");

    Column masterColumn72 = new Column();
    masterColumn72.setPickList(new PickListDescriptor(
                   booleanDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
    masterColumn72.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column masterColumn73 = new Column();
    // Read-only. showRowStatus offers turning to purchase only while this value is empty.
    masterColumn73.setEditable(false);
    masterColumn73.setModel("PSI.ST_PSI_NUM");

    Column masterColumn74 = new Column();
    masterColumn74.setVisible(0);
    masterColumn74.setModel("PSC.ST_UNIT_ID");

    Column masterColumn75 = new Column();
    masterColumn75.setModel("ST_UNIT.ST_UNIT_NUM");

    Column masterColumn76 = new Column();
    masterColumn76.setModel("ST_UNIT.ST_UNIT_NAME");

    Column masterColumn77 = new Column();
    masterColumn77.setVisible(0);
    masterColumn77.setModel("PSC.ST_WAREH_ID");

    Column masterColumn78 = new Column();
    masterColumn78.setModel("ST_WAREH.ST_WAREH_NUM");

    Column masterColumn79 = new Column();
    masterColumn79.setModel("ST_WAREH.ST_WAREH_NAME");

    Column masterColumn80 = new Column();
    masterColumn80.setEditable(false);
    masterColumn80.setModel("PSI.END_PSI_NUM");

    Column masterColumn81 = new Column();
    masterColumn81.setModel("PSI.REMARKS");

    Column masterColumn82 = new Column();
    // Sums TTL_QTY over all master rows, with no group columns, for the footer label. TTL_VAL_SUM
    // below does the same for TTL_VAL.
    masterColumn82.setModel("PSI.TTL_QTY");
    masterColumn82.setColumnName("TTL_QTY_SUM");
    masterColumn82.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    masterColumn82.setCalcType(2);

    Column masterColumn83 = new Column();
    masterColumn83.setModel("PSI.TTL_VAL");
    masterColumn83.setColumnName("TTL_VAL_SUM");
    masterColumn83.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    masterColumn83.setCalcType(2);

    // The order of this array, not the numbers in the variable names, sets the column order of the
    // master data set.
    masterDataSet.setColumns(new Column[] {
        masterColumn0, masterColumn1, masterColumn2, masterColumn3, masterColumn4,
        masterColumn5, masterColumn6, masterColumn7, masterColumn8,
        masterColumn25, masterColumn26, masterColumn27, masterColumn28, masterColumn29, masterColumn30,
        masterColumn18, masterColumn19, masterColumn20, masterColumn21,
        masterColumn9, masterColumn10, masterColumn11, masterColumn12,
        masterColumn15, masterColumn16, masterColumn17,
        masterColumn13, masterColumn14,
        masterColumn31, masterColumn32, masterColumn22, masterColumn23, masterColumn24,
        masterColumn33, masterColumn34,
        masterColumn35, masterColumn36,
        masterColumn37, masterColumn38,
        masterColumn39, masterColumn40,
        masterColumn41, masterColumn42, masterColumn43, masterColumn44,
        masterColumn45, masterColumn46, masterColumn47, masterColumn48,
        masterColumn49, masterColumn50, masterColumn51, masterColumn52, masterColumn53,
        masterColumn54, masterColumn55, masterColumn56, masterColumn57, masterColumn58,
        masterColumn59, masterColumn60, masterColumn61, masterColumn62, masterColumn63,
        masterColumn64, masterColumn65, masterColumn66, masterColumn67, masterColumn68,
        masterColumn69, masterColumn70, masterColumn71, masterColumn72, masterColumn73,
        masterColumn74, masterColumn75, masterColumn76,
        masterColumn77, masterColumn78, masterColumn79,
        masterColumn80, masterColumn81,
        masterColumn82,
        masterColumn83});
    // Opened only after setColumns, so bound components find every column, including the
    // aggregates.
    masterDataSet.open();

    auxDataSet2 = colorDataSet = new StorageDataSet();
    auxDataSet1 = specDataSet = new StorageDataSet();
    Column detailColumn84 = new Column();
    detailColumn84.setVisible(0);
    detailColumn84.setModel("PSI_DTL.PROD_ID");

    Column detailColumn85 = new Column();
    // Entering a product code resolves the product, fills class, colour, spec and edition, and in
    // the plain grid view also fills prices.
    detailColumn85.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    detailColumn85.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    detailColumn85.setCustomEditable(true);
    detailColumn85.setModel("PRODUCT.PROD_CODE");

    Column detailColumn86 = new Column();
    detailColumn86.setVisible(0);
    detailColumn86.setModel("PROD_CLS.PROD_CLS_ID");

    Column detailColumn87 = new Column();
    detailColumn87.setCustomEditable(true);
    detailColumn87.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    // Hidden in the plain grid, but used in the spread view, where the TdDataSet keys rows by
    // product class code.
    detailColumn87.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    detailColumn87.setVisible(0);
    detailColumn87.setModel("PROD_CLS.PROD_CLS_CODE");

    Column detailColumn88 = new Column();
    detailColumn88.setEditable(false);
    detailColumn88.setModel("PROD_CLS.PROD_NAME");

    Column detailColumn89 = new Column();
    detailColumn89.setVisible(0);
    detailColumn89.setModel("PROD_CLS.SPEC_GRP_ID");

    Column detailColumn90 = new Column();
    detailColumn90.setVisible(0);
    detailColumn90.setModel("PROD_CLS.QTY_DIGIT");

    Column detailColumn91 = new Column();
    detailColumn91.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColumn91.setVisible(0);
    detailColumn91.setModel("COLOR.COLOR_ID");

    Column detailColumn92 = new Column();
    detailColumn92.setCustomEditable(true);
    detailColumn92.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    detailColumn92.setPickList(new PickListDescriptor(
                   colorDataSet,
                   new String[] {"COLOR_ID"},
                   new String[] {"COLOR_CODE"},
                   new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    detailColumn92.setVisible(0);
    detailColumn92.setModel("COLOR.COLOR_CODE");

    Column detailColumn93 = new Column();
    detailColumn93.setEditable(false);
    detailColumn93.setPickList(new PickListDescriptor(
                   colorDataSet,
                   new String[] {"COLOR_ID"},
                   new String[] {"COLOR_NAME"},
                   new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    detailColumn93.setModel("COLOR.COLOR_NAME");

    Column detailColumn94 = new Column();
    detailColumn94.setVisible(0);
    detailColumn94.setModel("PRODUCT.SPEC_ID");

    Column detailColumn95 = new Column();
    detailColumn95.setPickList(new PickListDescriptor(
                   specDataSet,
                   new String[] {"SPEC_ID"},
                   new String[] {"SPEC_CODE"},
                   new String[] {"SPEC_ID"},
                   "SPEC_CODE", true));
    detailColumn95.setVisible(0);
    detailColumn95.setModel("SPEC.SPEC_CODE");

    Column detailColumn96 = new Column();
    detailColumn96.setPickList(new PickListDescriptor(
                   specDataSet,
                   new String[] {"SPEC_ID"},
                   new String[] {"SPEC_NUM"},
                   new String[] {"SPEC_ID"},
                   "SPEC_NUM", true));
    detailColumn96.setVisible(0);
    detailColumn96.setModel("SPEC.SPEC_NUM");

    Column detailColumn97 = new Column();
    detailColumn97.setEditable(false);
    detailColumn97.setPickList(new PickListDescriptor(
                   specDataSet,
                   new String[] {"SPEC_ID"},
                   new String[] {"SPEC_NAME"},
                   new String[] {"SPEC_ID"},
                   "SPEC_NAME", true));
    detailColumn97.setModel("SPEC.SPEC_NAME");

    Column detailColumn98 = new Column();
    detailColumn98.setModel("PRODUCT.EDITION");
    detailColumn98.setCustomEditable(true);
    detailColumn98.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    detailColumn98.setVisible(0);
    Column detailColumn99 = new Column();
    detailColumn99.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailColumn99.setEditable(false);
    detailColumn99.setPickList(new PickListDescriptor(
                   editionDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"EDITION"}, "DESCRIPTION", true));

    Column detailColumn100 = new Column();
    detailColumn100.setVisible(0);
    detailColumn100.setModel("PSI_DTL.LINE_NUM");

    Column detailColumn101 = new Column();
    detailColumn101.setVisible(0);
    detailColumn101.setModel("PSI_DTL.ROW_NUM");

    Column detailColumn102 = new Column();
    detailColumn102.setModel("PSI_DTL.REQD_DATE");

    Column detailColumn103 = new Column();
    detailColumn103.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    detailColumn103.setModel("PSI_DTL.UNIT_PRICE");

    Column detailColumn104 = new Column();
    detailColumn104.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    detailColumn104.setModel("PSI_DTL.DISC_RATE");

    Column detailColumn105 = new Column();
    detailColumn105.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    detailColumn105.setModel("PSI_DTL.FNL_PRICE");

    Column detailColumn106 = new Column();
    detailColumn106.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    detailColumn106.setModel("PSI_DTL.TAX_RATE");

    Column detailColumn107 = new Column();
    detailColumn107.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
    detailColumn107.setModel("PSI_DTL.MK_UNIT_PRICE");

    Column detailColumn108 = new Column();
    detailColumn108.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    detailColumn108.setModel("PSI_DTL.QTY");

    Column detailColumn109 = new Column();
    detailColumn109.setEditable(false);
    detailColumn109.setModel("PSI_DTL.VAL");

    Column detailColumn110 = new Column();
    detailColumn110.setEditable(false);
    detailColumn110.setModel("PSI_DTL.TAX");
    detailColumn110.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
    Column detailColumn111 = new Column();
    detailColumn111.setEditable(false);
    detailColumn111.setModel("PSI_DTL.MKV");

    Column detailColumn112 = new Column();
    detailColumn112.setModel("PSI_DTL.REMARKS");

    Column detailColumn113 = new Column();
    detailColumn113.setVisible(0);
    detailColumn113.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    detailColumn113.setCalcType(2);
    detailColumn113.setScale(0);
    detailColumn113.setPrecision(6);
    detailColumn113.setDataType(10);
    detailColumn113.setColumnName("MAX_LINE_NUM");

    Column detailColumn114 = new Column();
    detailColumn114.setVisible(0);
    detailColumn114.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    detailColumn114.setCalcType(2);
    detailColumn114.setScale(0);
    detailColumn114.setPrecision(6);
    detailColumn114.setDataType(10);
    detailColumn114.setColumnName("MAX_ROW_NUM");

    Column detailColumn115 = new Column();
    detailColumn115.setModel("PSI_DTL.QTY");
    detailColumn115.setColumnName("QTY_SUM");
    detailColumn115.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    detailColumn115.setCalcType(2);
    Column detailColumn116 = new Column();
    detailColumn116.setModel("PSI_DTL.VAL");
    detailColumn116.setColumnName("VAL_SUM");
    detailColumn116.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    detailColumn116.setCalcType(2);
    Column detailColumn117 = new Column();
    detailColumn117.setModel("PSI_DTL.TAX");
    detailColumn117.setColumnName("TAX_SUM");
    detailColumn117.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
    detailColumn117.setCalcType(2);
    Column detailColumn118 = new Column();
    detailColumn118.setModel("PSI_DTL.MKV");
    detailColumn118.setColumnName("MKV_SUM");
    detailColumn118.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
    detailColumn118.setCalcType(2);
    detailDataSet.setColumns(new Column[] {detailColumn84, detailColumn85,
         detailColumn86, detailColumn87, detailColumn88, detailColumn89, detailColumn90,
         detailColumn91, detailColumn92, detailColumn93, detailColumn94, detailColumn95,
         detailColumn96, detailColumn97, detailColumn98, detailColumn99, detailColumn100,
         detailColumn101, detailColumn102, detailColumn103, detailColumn104, detailColumn105,
         detailColumn106, detailColumn107, detailColumn108, detailColumn109,
         detailColumn110, detailColumn111, detailColumn112,
         detailColumn113,
         detailColumn114,
         detailColumn115,
         detailColumn116,
         detailColumn117,
         detailColumn118
         });
    detailDataSet.open();
    // In the plain grid, moving between lines sends the current product to the info panel; the
    // spread view uses its own navigation listener instead.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    auxDataSet8 = bxiDataSet = new StorageDataSet();
    Column bxiColumn119 = new Column();
    bxiColumn119.setVisible(0);
    bxiColumn119.setModel("PRODUCT.PROD_ID");

    Column bxiColumn120 = new Column();
    bxiColumn120.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiColumn120.setModel("PRODUCT.PROD_CODE");

    Column bxiColumn121 = new Column();
    bxiColumn121.setVisible(0);
    bxiColumn121.setModel("PSI_BXI.PROD_CLS_ID");

    Column bxiColumn122 = new Column();
    bxiColumn122.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiColumn122.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    bxiColumn122.setCustomEditable(true);
    bxiColumn122.setModel("PROD_CLS.PROD_CLS_CODE");

    Column bxiColumn123 = new Column();
    bxiColumn123.setEditable(false);
    bxiColumn123.setModel("PROD_CLS.PROD_NAME");

    Column bxiColumn124 = new Column();
    bxiColumn124.setVisible(0);
    bxiColumn124.setModel("PROD_CLS.SPEC_GRP_ID");

    Column bxiColumn125 = new Column();
    bxiColumn125.setVisible(0);
    bxiColumn125.setModel("PROD_CLS.QTY_DIGIT");

    Column bxiColumn126 = new Column();
    bxiColumn126.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColumn126.setVisible(0);
    bxiColumn126.setModel("PSI_BXI.COLOR_ID");

    Column bxiColumn127 = new Column();
    bxiColumn127.setCustomEditable(true);
    bxiColumn127.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColumn127.setVisible(0);
    bxiColumn127.setPickList(new PickListDescriptor(
                   colorDataSet,
                   new String[] {"COLOR_ID"},
                   new String[] {"COLOR_CODE"},
                   new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    bxiColumn127.setModel("COLOR.COLOR_CODE");

    Column bxiColumn128 = new Column();
    bxiColumn128.setPickList(new PickListDescriptor(
                   colorDataSet,
                   new String[] {"COLOR_ID"},
                   new String[] {"COLOR_NAME"},
                   new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    bxiColumn128.setModel("COLOR.COLOR_NAME");
    bxiColumn128.setEditable(false);

    Column bxiColumn129 = new Column();
    bxiColumn129.setModel("PROD_CLS.EDITION");
    bxiColumn129.setCustomEditable(true);
    bxiColumn129.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxiColumn129.setVisible(0);
    Column bxiColumn130 = new Column();
    bxiColumn130.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiColumn130.setEditable(false);
    bxiColumn130.setPickList(new PickListDescriptor(
                   editionDataSet,
                   new String[] {"CODE"},
                   new String[] {"DESCRIPTION"},
                   new String[] {"EDITION"}, "DESCRIPTION", true));

    Column bxiColumn131 = new Column();
    bxiColumn131.setVisible(0);
    bxiColumn131.setModel("PSI_BXI.EGN_STR");

    Column bxiColumn132 = new Column();
    bxiColumn132.setVisible(0);
    bxiColumn132.setModel("PSI_BXI.LINE_NUM");

    Column bxiColumn133 = new Column();
    bxiColumn133.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
    // Priced columns in the bxi set reuse PSI_DTL models, so they share types, captions and scale
    // with the detail grid.
    bxiColumn133.setModel("PSI_DTL.MK_UNIT_PRICE");

    Column bxiColumn134 = new Column();
    bxiColumn134.setVisible(0);
    bxiColumn134.setModel("PSI_BXI.SAT_ID");

    Column bxiColumn135 = new Column();
    bxiColumn135.setModel("SAT.SAT_NUM");

    Column bxiColumn136 = new Column();
    bxiColumn136.setModel("SAT.SAT_NAME");
    bxiColumn136.setPickList(new PickListDescriptor(
        satDataSet,
        new String[] {"SAT_ID"},
        new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"}, "SAT_NAME", true));

    bxiColumn136.setEditable(false);
    bxiColumn136.setVisible(0);

    Column bxiColumn137 = new Column();
    bxiColumn137.setModel("SPEC.SPEC_ID");
    // Bulk spec columns reuse the SPEC models under BLK_ names, so they can sit beside the
    // product's SPEC_ID and SPEC_NUM in the same row.
    bxiColumn137.setColumnName("BLK_SPEC_ID");
    bxiColumn137.setVisible(0);

    Column bxiColumn138 = new Column();
    bxiColumn138.setModel("SPEC.SPEC_NUM");
    bxiColumn138.setColumnName("BLK_SPEC_NUM");
    bxiColumn138.setCustomEditable(true);
    bxiColumn138.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    bxiColumn138.setVisible(0);

    Column bxiColumn139 = new Column();
    bxiColumn139.setModel("SPEC.SPEC_NAME");
    bxiColumn139.setColumnName("BLK_SPEC_NAME");
    bxiColumn139.setEditable(false);
    bxiColumn139.setPickList(new PickListDescriptor(
                 specDataSet,
                 new String[] {"SPEC_ID"},
                 new String[] {"SPEC_NAME"},
                 new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    bxiColumn139.setVisible(0);

    Column bxiColumn145 = new Column();
    bxiColumn145.setEditable(false);
    bxiColumn145.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column bxiColumn146 = new Column();
    bxiColumn146.setEditable(false);
    bxiColumn146.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column bxiColumn147 = new Column();
    bxiColumn147.setVisible(0);
    bxiColumn147.setModel("PSI_BXI.UNIT_QTY");

    Column bxiColumn148 = new Column();
    bxiColumn148.setModel("PSI_BXI.REQD_DATE");

    Column bxiColumn149 = new Column();
    bxiColumn149.setModel("PSI_BXI.BOX");

    Column bxiColumn150 = new Column();
    // Calculated column. The CalcFieldsListener installed in prepared sets it to BOX times
    // QTY$SUM, and BOX_VAL to FNL_PRICE times that result.
    bxiColumn150.setModel("PSI_DTL.QTY");
    bxiColumn150.setColumnName("BOX_QTY");
    bxiColumn150.setEditable(false);
    bxiColumn150.setCalcType(1);

    Column bxiColumn151 = new Column();
    bxiColumn151.setModel("PSI_DTL.VAL");
    bxiColumn151.setColumnName("BOX_VAL");
    bxiColumn151.setEditable(false);
    bxiColumn151.setCalcType(1);

    Column bxiColumn152 = new Column();
    bxiColumn152.setVisible(0);
    bxiColumn152.setModel("PRODUCT.SPEC_ID");

    Column bxiColumn153 = new Column();
    bxiColumn153.setPickList(new PickListDescriptor(
                   specDataSet,
                   new String[] {"SPEC_ID"},
                   new String[] {"SPEC_NUM"},
                   new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    bxiColumn153.setVisible(0);
    bxiColumn153.setModel("SPEC.SPEC_NUM");

    Column bxiColumn154 = new Column();
    bxiColumn154.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    // Base quantity column. bxiTdDataSet spreads it into one QTY$ column per spec value plus a
    // QTY$SUM total.
    bxiColumn154.setModel("EGN_TBL_DTL.QTY");

    Column bxiColumn155 = new Column();
    bxiColumn155.setEditable(false);
    bxiColumn155.setModel("PSI_DTL.VAL");

    Column bxiColumn156 = new Column();
    bxiColumn156.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    bxiColumn156.setModel("PSI_DTL.UNIT_PRICE");

    Column bxiColumn157 = new Column();
    bxiColumn157.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
    bxiColumn157.setModel("PSI_DTL.DISC_RATE");

    Column bxiColumn158 = new Column();
    bxiColumn158.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
    bxiColumn158.setModel("PSI_DTL.FNL_PRICE");

    Column bxiColumn159 = new Column();
    bxiColumn159.setEditable(false);
    bxiColumn159.setModel("PSI_DTL.TAX");

    Column bxiColumn160 = new Column();
    bxiColumn160.setEditable(false);
    bxiColumn160.setModel("PSI_DTL.MKV");

    Column bxiColumn161 = new Column();
    bxiColumn161.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    bxiColumn161.setModel("PSI_DTL.TAX_RATE");

    Column bxiColumn162 = new Column();
    bxiColumn162.setModel("PSI_BXI.REMARKS");

    Column bxiColumn163 = new Column();
    bxiColumn163.setVisible(0);
    bxiColumn163.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiColumn163.setCalcType(2);
    bxiColumn163.setScale(0);
    bxiColumn163.setPrecision(6);
    bxiColumn163.setDataType(10);
    bxiColumn163.setColumnName("MAX_LINE_NUM");
    Column bxiColumn164 = new Column();
    bxiColumn164.setVisible(0);
    bxiColumn164.setModel("PSI_BXI.BOX");
    // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM feed the three bxi footer labels; prepared binds the
    // labels to them by name.
    bxiColumn164.setColumnName("BOX_SUM");
    bxiColumn164.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiColumn164.setCalcType(2);

    Column bxiColumn165 = new Column();
    bxiColumn165.setVisible(0);
    bxiColumn165.setModel("PSI_DTL.QTY");
    bxiColumn165.setColumnName("BOX_QTY_SUM");
    bxiColumn165.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiColumn165.setCalcType(2);
    Column bxiColumn166 = new Column();
    bxiColumn166.setVisible(0);
    bxiColumn166.setModel("PSI_DTL.VAL");
    bxiColumn166.setColumnName("BOX_VAL_SUM");
    bxiColumn166.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    bxiColumn166.setCalcType(2);

    bxiDataSet.setColumns(new Column[] {bxiColumn119, bxiColumn120,
        bxiColumn121, bxiColumn122, bxiColumn123, bxiColumn124, bxiColumn125,
        bxiColumn126, bxiColumn127, bxiColumn128, bxiColumn129, bxiColumn130,
        bxiColumn131, bxiColumn132, bxiColumn133, bxiColumn137,
        bxiColumn138, bxiColumn139, bxiColumn145, bxiColumn146, bxiColumn147, bxiColumn156,
        bxiColumn157, bxiColumn158, bxiColumn161,
        bxiColumn148,
        bxiColumn134,
        bxiColumn135,
        bxiColumn136,
        bxiColumn152, bxiColumn153,
        bxiColumn154,
        bxiColumn155,
        bxiColumn159, bxiColumn160,
        bxiColumn149, bxiColumn150, bxiColumn151,
        bxiColumn162,
        bxiColumn163, bxiColumn164, bxiColumn165, bxiColumn166
        });

    bxiDataSet.open();

    setTitle(DataModel.getDefault().getCaption("SLI"));
    // Sized in row heights, so the panes scale with the table font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable
        .getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
        detailTable.getRowHeight() * 13));
    // Spacer columns and rows of width 5 alternate with zero-width ones. Label and field pairs
    // therefore sit at indexes 1 and 2, 4 and 5, 7 and 8, and so on.
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] {5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};
    detailSummaryExtendedPanel.setLayout(gridBagLayout1);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);

    GridBagLayout masterPanelGridBagLayout = new GridBagLayout();
    masterPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    // Content rows are 0, 2, 4 and 6, with 5-pixel gaps between them.
    masterPanelGridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(masterPanelGridBagLayout);

    sliNumLabel = new JLabel();
    sliNumLabel.setText(DataModel.getDefault().getLabel("SLI.SLI_NUM"));
    masterPanel.add(sliNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Same field as numberTextField. prepareData registers that alias in masterComponents with the
    // DOC_NUMBER_EDITABLE flag for SLI.
    numberTextField = sliNumField = new JdbTextField();
    sliNumField.setDataSet(masterDataSet);
    sliNumField.setEditable(false);
    sliNumField.setColumnName("SLI_NUM");
    sliNumField.setColumns(8);
    masterPanel.add(sliNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("PSI.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setColumns(8);
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    sliTypeLabel = new JLabel();
    sliTypeLabel.setForeground(SystemColor.activeCaption);
    sliTypeLabel.setText(DataModel.getDefault().getLabel("SLI.SLI_TYPE"));
    masterPanel.add(sliTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    sliTypeCombo = new JdbComboBox();
    sliTypeCombo.setDataSet(masterDataSet);
    sliTypeCombo.setColumnName("SLI_TYPE_DESC");
    // A prototype of eight letters fixes the combo width, so it does not depend on the longest
    // description loaded later.
    sliTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(sliTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Caption for VENDEE_NUM, in the activeCaption colour that showRowStatus also gives to other
    // required fields; validateMaster always requires a vendee.
    quantityLabel = new JLabel();
    quantityLabel.setForeground(SystemColor.activeCaption);
    quantityLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
    masterPanel.add(quantityLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    quantityPanel = new JPanel();
    quantityPanel.setLayout(new BorderLayout());
    masterPanel.add(quantityPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    vendeeNumField = new JdbTextField();
    vendeeNumField.setDataSet(masterDataSet);
    vendeeNumField.setColumnName("VENDEE_NUM");
    vendeeNumField.setColumns(8);
    quantityPanel.add(vendeeNumField, BorderLayout.CENTER);

    // Bound to the same column as the field beside it, so pressing it goes through that column's
    // custom edit listener and its dialog.
    lookupButton = new JdbButton();
    lookupButton.setDataSet(masterDataSet);
    lookupButton.setColumnName("VENDEE_NUM");
    lookupButton.setMargin(new Insets(0, 0, 0, 0));
    lookupButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    quantityPanel.add(lookupButton, BorderLayout.EAST);

    codeLabel = new JLabel();
    codeLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
    masterPanel.add(codeLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    codeTextField = new JdbTextField();
    codeTextField.setColumns(16);
    codeTextField.setEditable(false);
    codeTextField.setDataSet(masterDataSet);
    codeTextField.setColumnName("VENDEE_NAME");
    masterPanel.add(codeTextField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Same label as delivWarehLabel, which showRowStatus colours when the SLI type requires a
    // delivery warehouse.
    delivWarehLabel = delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    delivWarehPanel = new JPanel();
    delivWarehPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumns(8);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehPanel.add(delivWarehNumField);
    delivWarehButton = new JdbButton();
    delivWarehButton.setDataSet(masterDataSet);
    delivWarehButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehPanel.add(delivWarehButton, BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setColumns(16);
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Caption of TFR_NUM. showRowStatus colours it when the SLI type requires a transfer.
    nameLabel = new JLabel();
    nameLabel.setText(DataModel.getDefault().getLabel("PSI.TFR_NUM"));
    masterPanel.add(nameLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    namePanel = new JPanel();
    namePanel.setLayout(new BorderLayout());
    masterPanel.add(namePanel, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    tfrNumField = new JdbTextField();
    tfrNumField.setColumns(8);
    tfrNumField.setDataSet(masterDataSet);
    tfrNumField.setColumnName("TFR_NUM");
    namePanel.add(tfrNumField, BorderLayout.CENTER);

    selectButton = new JdbButton();
    selectButton.setDataSet(masterDataSet);
    selectButton.setColumnName("TFR_NUM");
    selectButton.setMargin(new Insets(0, 0, 0, 0));
    selectButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    namePanel.add(selectButton, BorderLayout.EAST);

    amountLabel = new JLabel();
    amountLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    masterPanel.add(amountLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    amountTextField = new JdbTextField();
    amountTextField.setColumns(8);
    amountTextField.setEditable(false);
    amountTextField.setDataSet(masterDataSet);
    amountTextField.setColumnName("TFR_NAME");
    masterPanel.add(amountTextField, new GridBagConstraints(5, 6, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    detailTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));

    // Bound to the QTY_SUM aggregate of detailDataSet, so it follows line edits without code.
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Also named auxLabel4, which prepared hides when the user may not view sales prices.
    auxLabel4 = detailTtlValLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));

    infoLabel = new JdbLabel();
    infoLabel.setDataSet(detailDataSet);
    infoLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(infoLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    detailTtlTaxLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));

    detailTaxSumLabel = new JdbLabel();
    detailTaxSumLabel.setDataSet(detailDataSet);
    detailTaxSumLabel.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(detailTaxSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    detailTtlMkvLabel = new JLabel();
    detailSummaryExtendedPanel.add(detailTtlMkvLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));

    detailMkvSumLabel = new JdbLabel();
    detailMkvSumLabel.setDataSet(detailDataSet);
    detailMkvSumLabel.setColumnName("MKV_SUM");
    detailSummaryExtendedPanel.add(detailMkvSumLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();
    // Imports data collector files through detailImportFromDcAction; showDetailStatus enables it
    // only when a device and a format file are configured.
    detailImportButton = new JButton();
    detailImportButton.setAction(detailImportFromDcAction);
    detailImportButton.setText("");
    detailToolBar.add(detailImportButton);
    detailToolBar.addSeparator();

    assistInfoCheckBox = new JCheckBox();
    assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assistInfoCheckBox);

    assistInputCheckBox = new JCheckBox();
    assistInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assistInputCheckBox);

    spreadCheckBox = new JCheckBox();
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    // The handler posts the pending line first and reverts the tick itself when that fails.
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(spreadCheckBox);

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    // The bxi tab is found later by indexOfComponent(bxiPanel), so its position among the tabs
    // does not matter.
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    autoCheckBox = new JCheckBox();
    autoCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    autoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(autoCheckBox);

    tableScrollPane = new TableScrollPane();
    bxiPanel.add(tableScrollPane);
    // Created detached; DetailSpreadedCheckActionListener attaches it to detailDataSet only when
    // the spread view is chosen.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");

    // Listener order follows the data flow: column and key validation while editing, row loading
    // that rebuilds the derived columns, and a store hook that resets the storage set.
    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiTdDataSet.setDataSet(bxiDataSet);

    tableScrollPane.setViewportView(bxiTable);
    tableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
        bxiTable.getRowHeight() * 13));
    bxiTable.setDataSet(bxiTdDataSet);

    bxiFooterPanel = new JPanel();
    bxiFooterPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);

    centerPanel = new JPanel();
    GridBagLayout centerPanelGridBagLayout = new GridBagLayout();
    centerPanelGridBagLayout.rowHeights = new int[] {5, 0, 5};
    centerPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    centerPanel.setLayout(centerPanelGridBagLayout);
    bxiFooterPanel.add(centerPanel, BorderLayout.WEST);

    bxiBoxLabel = new JLabel();
    centerPanel.add(bxiBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiBoxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
    boxSumLabel = new JdbLabel();
    // The column name is set in prepared, after the sum columns exist; until then the label just
    // shows 0.
    boxSumLabel.setDataSet(bxiTdDataSet);
    centerPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxSumLabel.setText("0");
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
    centerPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Same label as auxDataLabel7, which prepared binds to BOX_QTY_SUM.
    auxDataLabel7 = bxiQtySumLabel = new JdbLabel();
    bxiQtySumLabel.setDataSet(bxiTdDataSet);
    centerPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiQtySumLabel.setText("0");
    bxiTtlValLabel = new JLabel();
    bxiTtlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
    centerPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = bxiValSumLabel = new JdbLabel();
    bxiValSumLabel.setDataSet(bxiTdDataSet);
    centerPanel.add(bxiValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiValSumLabel.setText("0");

    leftPanel = new JPanel();
    GridBagLayout leftPanelGridBagLayout = new GridBagLayout();
    leftPanelGridBagLayout.rowHeights = new int[] {5, 0, 5};
    leftPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
    leftPanel.setLayout(leftPanelGridBagLayout);
    bxiFooterPanel.add(leftPanel, BorderLayout.EAST);

    remarkLabel = new JLabel();
    remarkLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    leftPanel.add(remarkLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // One JLabel under both names; linkDetailDataSets registers it as the bxi row counter.
    rowCountLabel = rowCountValueLabel = new JLabel();
    rowCountValueLabel.setText("0");
    leftPanel.add(rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Also logisticsPanel, the tab validateMaster brings forward for warehouse and transfer-unit
    // errors.
    logisticsPanel = basicInfoPanel = new JPanel();
    GridBagLayout basicInfoPanelGridBagLayout = new GridBagLayout();
    basicInfoPanelGridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoPanelGridBagLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

    rcvWarehLabel = rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    basicInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(rcvWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setColumns(8);
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehNumField);
    rcvWarehButton = new JdbButton();
    rcvWarehButton.setDataSet(masterDataSet);
    rcvWarehButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehButton, BorderLayout.EAST);
    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setColumns(24);
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    tranUnitNumLabel = new JLabel();
    tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
    basicInfoPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tranUnitPanel = new JPanel();
    tranUnitPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(tranUnitPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNumField = new JdbTextField();
    tranUnitPanel.add(tranUnitNumField);
    tranUnitNumField.setDataSet(masterDataSet);
    tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
    tranUnitButton = new JdbButton();
    tranUnitButton.setMargin(new Insets(0, 0, 0, 0));
    tranUnitButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    tranUnitButton.setDataSet(masterDataSet);
    tranUnitButton.setColumnName("TRAN_UNIT_NUM");
    tranUnitPanel.add(tranUnitButton, BorderLayout.EAST);
    tranUnitNameLabel = new JLabel();
    tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
    basicInfoPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNameField = new JdbTextField();
    tranUnitNameField.setEditable(false);
    tranUnitNameField.setDataSet(masterDataSet);
    tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
    basicInfoPanel.add(tranUnitNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    srcDocUnitCodeLabel = new JLabel();
    srcDocUnitCodeLabel.setText(DataModel.getDefault().getLabel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE"));
    basicInfoPanel.add(srcDocUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    srcDocUnitCodeField = new JdbTextField();
    srcDocUnitCodeField.setColumns(8);
    srcDocUnitCodeField.setEditable(false);
    srcDocUnitCodeField.setDataSet(masterDataSet);
    srcDocUnitCodeField.setColumnName("SRC_DOC_UNIT_CODE");
    basicInfoPanel.add(srcDocUnitCodeField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    srcDocUnitNameLabel = new JLabel();
    srcDocUnitNameLabel.setText(DataModel.getDefault().getLabel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME"));
    basicInfoPanel.add(srcDocUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    srcDocUnitNameField = new JdbTextField();
    srcDocUnitNameField.setColumns(24);
    srcDocUnitNameField.setEditable(false);
    srcDocUnitNameField.setDataSet(masterDataSet);
    srcDocUnitNameField.setColumnName("SRC_DOC_UNIT_NAME");
    basicInfoPanel.add(srcDocUnitNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    srcDocTypeLabel = new JLabel();
    srcDocTypeLabel.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_TYPE"));
    basicInfoPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Read-only: it only displays the source document type copied into the header.
    srcDocTypeCombo = new JdbComboBox();
    srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    srcDocTypeCombo.setEnabled(false);
    srcDocTypeCombo.setDataSet(masterDataSet);
    srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
    basicInfoPanel.add(srcDocTypeCombo,
        new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Also hyperlinkLabel, which the constructor styles as a link; a double-click on the number
    // field opens the source document.
    srcDocNumLabel = hyperlinkLabel = new JLabel();
    srcDocNumLabel.setText(DataModel.getDefault().getLabel("PSI.SRC_DOC_NUM"));
    basicInfoPanel.add(srcDocNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    srcDocNumPanel = new JPanel();
    srcDocNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(srcDocNumPanel, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    srcDocNumField = new JdbTextField();
    srcDocNumField.setDataSet(masterDataSet);
    srcDocNumField.setColumnName("SRC_DOC_NUM");
    srcDocNumField.setEditable(false);
    srcDocNumPanel.add(srcDocNumField);
    srcDocNumField.addMouseListener(new SliDocNumMouseListener());
    srcDocNumButton = new JdbButton();
    srcDocNumButton.setDataSet(masterDataSet);
    srcDocNumButton.setColumnName("SRC_DOC_NUM");
    srcDocNumButton.setEnabled(false);
    srcDocNumButton.setMargin(new Insets(0, 0, 0, 0));
    srcDocNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    srcDocNumPanel.add(srcDocNumButton, BorderLayout.EAST);

    reqdDateLabel = new JLabel();
    reqdDateLabel.setText(DataModel.getDefault().getLabel("PSI.REQD_DATE"));
    basicInfoPanel.add(reqdDateLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Enabled by showRowStatus only when RQD_CTRL is SG, the case in which clearRequiredDates
    // empties the line dates.
    reqdDatePicker = new JdbDatePicker();
    reqdDatePicker.setDataSet(masterDataSet);
    reqdDatePicker.setColumnName("REQD_DATE");
    ((JTextField) reqdDatePicker.getTextEditor()).setColumns(8);
    basicInfoPanel.add(reqdDatePicker, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);

    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Also auxTextField7; prepared unbinds it from TTL_VAL when sales prices are hidden from the
    // user.
    auxTextField7 = ttlValField = new JdbTextField();
    ttlValField.setColumns(8);
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    basicInfoPanel.add(ttlValField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    auxTextField5 = ttlTaxField = new JdbTextField();
    ttlTaxField.setColumns(8);
    ttlTaxField.setEditable(false);
    ttlTaxField.setDataSet(masterDataSet);
    ttlTaxField.setColumnName("TTL_TAX");
    basicInfoPanel.add(ttlTaxField, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    ttlMkvLabel = new JLabel();
    ttlMkvLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_MKV"));
    basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlMkvField = new JdbTextField();
    ttlMkvField.setColumns(8);
    ttlMkvField.setDataSet(masterDataSet);
    ttlMkvField.setColumnName("TTL_MKV");
    ttlMkvField.setEditable(false);
    basicInfoPanel.add(ttlMkvField, new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("PSI.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setEditable(false);
    opTimeField.setColumns(8);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("SLI.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setColumns(8);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    basicInfoFillerPanel = new JPanel();
    basicInfoPanel.add(basicInfoFillerPanel,
        new GridBagConstraints(1, 14, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Shows the flags copied from the SLI type; only rqdCtrlCombo and bxiEnabledCombo are ever
    // made editable, and only when the type allows it.
    controlInfoPanel = new JPanel();
    GridBagLayout controlInfoPanelGridBagLayout = new GridBagLayout();
    controlInfoPanelGridBagLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5};
    controlInfoPanelGridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    controlInfoPanel.setLayout(controlInfoPanelGridBagLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);

    vdeInvdLabel = new JLabel();
    vdeInvdLabel.setForeground(SystemColor.activeCaption);
    vdeInvdLabel.setText(DataModel.getDefault().getLabel("PSI.VDE_INVD"));
    controlInfoPanel.add(vdeInvdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    vdeInvdField = new JdbTextField();
    vdeInvdField.setColumns(8);
    vdeInvdField.setEditable(false);
    vdeInvdField.setDataSet(masterDataSet);
    vdeInvdField.setColumnName("VDE_INVD_DESC");
    controlInfoPanel.add(vdeInvdField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    rqdCtrlLabel = new JLabel();
    rqdCtrlLabel.setForeground(SystemColor.activeCaption);
    rqdCtrlLabel.setText(DataModel.getDefault().getLabel("PSI.RQD_CTRL"));
    controlInfoPanel.add(rqdCtrlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    rqdCtrlCombo = new JdbComboBox();
    rqdCtrlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    rqdCtrlCombo.setDataSet(masterDataSet);
    rqdCtrlCombo.setColumnName("RQD_CTRL_DESC");
    controlInfoPanel.add(rqdCtrlCombo, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSI.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    priceLabel = new JLabel();
    priceLabel.setText(DataModel.getDefault().getLabel("PSI.PSI_NUM"));
    controlInfoPanel.add(priceLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    priceTextField = new JdbTextField();
    priceTextField.setColumns(8);
    priceTextField.setDataSet(masterDataSet);
    priceTextField.setEditable(false);
    priceTextField.setColumnName("PSI_NUM");
    controlInfoPanel.add(priceTextField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    puiAutoGenLabel = new JLabel();
    puiAutoGenLabel.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_GEN"));
    controlInfoPanel.add(puiAutoGenLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    puiAutoGenField = new JdbTextField();
    puiAutoGenField.setColumns(8);
    puiAutoGenField.setDataSet(masterDataSet);
    puiAutoGenField.setColumnName("PUI_AUTO_GEN_DESC");
    puiAutoGenField.setEditable(false);
    controlInfoPanel.add(puiAutoGenField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    puiAutoChkLabel = new JLabel();
    puiAutoChkLabel.setText(DataModel.getDefault().getLabel("PSI.PUI_AUTO_CHK"));
    controlInfoPanel.add(puiAutoChkLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    puiAutoChkField = new JdbTextField();
    puiAutoChkField.setColumns(8);
    puiAutoChkField.setDataSet(masterDataSet);
    puiAutoChkField.setColumnName("PUI_AUTO_CHK_DESC");
    puiAutoChkField.setEditable(false);
    controlInfoPanel.add(puiAutoChkField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    puiGenLabel = new JLabel();
    puiGenLabel.setText(DataModel.getDefault().getLabel("PSI.PUI_GEN"));
    controlInfoPanel.add(puiGenLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    puiGenField = new JdbTextField();
    puiGenField.setColumns(8);
    puiGenField.setEditable(false);
    puiGenField.setDataSet(masterDataSet);
    puiGenField.setColumnName("PUI_GEN_DESC");
    controlInfoPanel.add(puiGenField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    sliAutoGenLabel = new JLabel();
    sliAutoGenLabel.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_GEN"));
    controlInfoPanel.add(sliAutoGenLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    sliAutoGenDescField = new JdbTextField();
    sliAutoGenDescField.setColumns(8);
    sliAutoGenDescField.setEditable(false);
    sliAutoGenDescField.setDataSet(masterDataSet);
    sliAutoGenDescField.setColumnName("SLI_AUTO_GEN_DESC");
    controlInfoPanel.add(sliAutoGenDescField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    sliAutoChkLabel = new JLabel();
    sliAutoChkLabel.setText(DataModel.getDefault().getLabel("PSI.SLI_AUTO_CHK"));
    controlInfoPanel.add(sliAutoChkLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    sliAutoChkField = new JdbTextField();
    sliAutoChkField.setColumns(8);
    sliAutoChkField.setEditable(false);
    sliAutoChkField.setDataSet(masterDataSet);
    sliAutoChkField.setColumnName("SLI_AUTO_CHK_DESC");
    controlInfoPanel.add(sliAutoChkField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
        0));

    controlInfoFillerPanel = new JPanel();
    controlInfoPanel.add(controlInfoFillerPanel,
        new GridBagConstraints(1, 6, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Also orderPanel, the tab validateMaster selects when ORD_TYPE is required and missing.
    orderPanel = otherInfoPanel = new JPanel();
    GridBagLayout otherInfoPanelGridBagLayout = new GridBagLayout();
    otherInfoPanelGridBagLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    otherInfoPanelGridBagLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    otherInfoPanel.setLayout(otherInfoPanelGridBagLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

    prodCatIdLabel = new JLabel();
    prodCatIdLabel.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
    otherInfoPanel.add(prodCatIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    prodCatPanel = new JPanel();
    prodCatPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(prodCatPanel,
        new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Also prodCatField, which showRowStatus makes read-only when the SLI type fixes a product
    // category.
    prodCatField = prodCatIdField = new JdbTextField();
    prodCatIdField.setDataSet(masterDataSet);
    prodCatIdField.setColumnName("PROD_CAT_ID");
    prodCatPanel.add(prodCatIdField, BorderLayout.CENTER);
    prodCatButton = new JdbButton();
    prodCatButton.setMargin(new Insets(0, 0, 0, 0));
    prodCatButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    prodCatButton.setDataSet(masterDataSet);
    prodCatButton.setColumnName("PROD_CAT_ID");
    prodCatPanel.add(prodCatButton, BorderLayout.EAST);
    prodCatNameLabel = new JLabel();
    prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
    otherInfoPanel.add(prodCatNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    prodCatNameField = new JdbTextField();
    prodCatNameField.setEditable(false);
    prodCatNameField.setDataSet(masterDataSet);
    prodCatNameField.setColumnName("PROD_CAT_NAME");
    otherInfoPanel.add(prodCatNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ordTypeLabel = new JLabel();
    ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
    otherInfoPanel.add(ordTypeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ordTypeCombo = new JdbComboBox();
    ordTypeCombo.setDataSet(masterDataSet);
    ordTypeCombo.setColumnName("ORD_TYPE_DESC");
    otherInfoPanel.add(ordTypeCombo,
        new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stPscNumLabel = new JLabel();
    stPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.ST_PSC_NUM"));
    otherInfoPanel.add(stPscNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    stPsiNumField = new JdbTextField();
    stPsiNumField.setColumns(8);
    stPsiNumField.setDataSet(masterDataSet);
    stPsiNumField.setColumnName("ST_PSI_NUM");
    otherInfoPanel.add(stPsiNumField,
        new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stUnitNumLabel = new JLabel();
    stUnitNumLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
    otherInfoPanel.add(stUnitNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    stUnitNumLabel = new JLabel();
    stUnitNumLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
    otherInfoPanel.add(stUnitNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    stUnitNumField = new JdbTextField();
    stUnitNumField.setColumns(8);
    stUnitNumField.setDataSet(masterDataSet);
    stUnitNumField.setEditable(false);
    stUnitNumField.setColumnName("ST_UNIT_NUM");
    otherInfoPanel.add(stUnitNumField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stUnitNameLabel = new JLabel();
    stUnitNameLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
    otherInfoPanel.add(stUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    stUnitNameField = new JdbTextField();
    stUnitNameField.setDataSet(masterDataSet);
    stUnitNameField.setColumnName("ST_UNIT_NAME");
    stUnitNameField.setEditable(false);
    otherInfoPanel.add(stUnitNameField, new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stWarehNumLabel = new JLabel();
    stWarehNumLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
    otherInfoPanel.add(stWarehNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    stWarehNumField = new JdbTextField();
    stWarehNumField.setDataSet(masterDataSet);
    stWarehNumField.setColumnName("ST_WAREH_NUM");
    stWarehNumField.setEditable(false);
    otherInfoPanel.add(stWarehNumField,
        new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stWarehNameLabel = new JLabel();
    stWarehNameLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
    otherInfoPanel.add(stWarehNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    stWarehNameField = new JdbTextField();
    stWarehNameField.setDataSet(masterDataSet);
    stWarehNameField.setColumnName("ST_WAREH_NAME");
    stWarehNameField.setEditable(false);
    otherInfoPanel.add(stWarehNameField,
        new GridBagConstraints(5, 7, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    endUnitNumLabel = new JLabel();
    endUnitNumLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
    otherInfoPanel.add(endUnitNumLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    endUnitNumField = new JdbTextField();
    endUnitNumField.setDataSet(masterDataSet);
    endUnitNumField.setColumnName("END_UNIT_NUM");
    endUnitNumField.setEditable(false);
    otherInfoPanel.add(endUnitNumField,
        new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    endUnitNameLabel = new JLabel();
    endUnitNameLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
    otherInfoPanel.add(endUnitNameLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    endUnitNameField = new JdbTextField();
    endUnitNameField.setDataSet(masterDataSet);
    endUnitNameField.setColumnName("END_UNIT_NAME");
    endUnitNameField.setEditable(false);
    otherInfoPanel.add(endUnitNameField,
        new GridBagConstraints(5, 11, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    endWarehNumLabel = new JLabel();
    endWarehNumLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
    otherInfoPanel.add(endWarehNumLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    endWarehNumField = new JdbTextField();
    endWarehNumField.setDataSet(masterDataSet);
    endWarehNumField.setColumnName("END_WAREH_NUM");
    endWarehNumField.setEditable(false);
    otherInfoPanel.add(endWarehNumField,
        new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    endWarehNameLabel = new JLabel();
    endWarehNameLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
    otherInfoPanel.add(endWarehNameLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    endWarehNameField = new JdbTextField();
    endWarehNameField.setDataSet(masterDataSet);
    endWarehNameField.setColumnName("END_WAREH_NAME");
    endWarehNameField.setEditable(false);
    otherInfoPanel.add(endWarehNameField,
        new GridBagConstraints(5, 13, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    endPsiNumLabel = new JLabel();
    endPsiNumLabel.setText(DataModel.getDefault().getLabel("PSI.END_PSI_NUM"));
    otherInfoPanel.add(endPsiNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    endPsiNumLabel = new JLabel();
    endPsiNumLabel.setText(DataModel.getDefault().getLabel("PSI.END_PSI_NUM"));
    otherInfoPanel.add(endPsiNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    endPsiNumField = new JdbTextField();
    endPsiNumField.setColumns(8);
    endPsiNumField.setDataSet(masterDataSet);
    endPsiNumField.setColumnName("END_PSI_NUM");
    otherInfoPanel.add(endPsiNumField,
        new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    otherInfoFillerPanel = new JPanel();
    otherInfoPanel.add(otherInfoFillerPanel,
        new GridBagConstraints(1, 14, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // The remarks tab, holding one text area bound to REMARKS.
    checkPanel = new JPanel();
    checkPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PSI.REMARKS"), null,
        checkPanel, null);

    remarkScrollPane = new JScrollPane();
    checkPanel.add(remarkScrollPane);
    remarkTextArea = new JdbTextArea();
    remarkTextArea.setDataSet(masterDataSet);
    remarkTextArea.setColumnName("REMARKS");
    remarkScrollPane.setViewportView(remarkTextArea);

    inputPanelHolder = new JPanel();
    inputPanelHolder.setLayout(new BorderLayout());
    detailFooterPanel.add(inputPanelHolder, BorderLayout.NORTH);

    // The info panel and the product input panel share one holder below the detail grid, and both
    // stay hidden until their checkboxes are ticked.
    pssInfoPanel = new PssInfoPanel();
    inputPanelHolder.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);

    productInputPanel = new ProductInputPanel();
    inputPanelHolder.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    bxiInputPanelHolder = new JPanel();
    bxiInputPanelHolder.setLayout(new BorderLayout());
    bxiFooterPanel.add(bxiInputPanelHolder, BorderLayout.NORTH);
    // The bxi input panel sits in the bxi footer in the same way, hidden until autoCheckBox is
    // ticked.
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputPanelHolder.add(productBxiInputPanel, BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);

    // setAction replaces the text set just before with the action's name, which each action builds
    // from the same caption.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);
    extOpMenu.addSeparator();
    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);
    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    // Offered only for a single selected row; see turnToPurchaseVisible in showRowStatus.
    transferToPuiMenuItem = new JMenuItem();
    transferToPuiMenuItem.setAction(turnToPurchaseAction);
    transferToPuiMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("TRANSFER_TO"),
        DataModel.getDefault().getCaption("PUI")));
    extOpMenu.add(transferToPuiMenuItem);

    bottomPanel = new JPanel();
    formFooterPanel.add(bottomPanel, BorderLayout.WEST);

    // Shows PROGRESS_DESC of the current header in the form footer.
    currencyLabel = new JdbLabel();
    bottomPanel.add(currencyLabel);
    currencyLabel.setDataSet(masterDataSet);
    currencyLabel.setColumnName("PROGRESS_DESC");

    // suspendLabel and cancelLabel are made visible by showRowStatus from SUSPENDED and CANCELLED.
    suspendLabel = new JLabel();
    suspendLabel.setForeground(SystemColor.RED);
    bottomPanel.add(suspendLabel);
    suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelLabel = new JLabel();
    cancelLabel.setForeground(SystemColor.RED);
    bottomPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    buttonPanel = new JPanel();
    GridBagLayout buttonPanelGridBagLayout = new GridBagLayout();
    buttonPanelGridBagLayout.rowHeights = new int[] {5, 0, 5};
    buttonPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    buttonPanel.setLayout(buttonPanelGridBagLayout);
    formFooterPanel.add(buttonPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    buttonPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    // Operator code and name, followed by checker number and name, all bound to master columns.
    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    buttonPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    checkValueLabel = new JdbLabel();
    buttonPanel.add(checkValueLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    checkValueLabel.setDataSet(masterDataSet);
    checkValueLabel.setColumnName("OPR_NAME");

    checkLabel = new JLabel();
    buttonPanel.add(checkLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    checkLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    buttonPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    totalLabel = new JdbLabel();
    buttonPanel.add(totalLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    totalLabel.setDataSet(masterDataSet);
    totalLabel.setColumnName("CHKR_NAME");

    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout footerExtendedPanelGridBagLayout = new GridBagLayout();
    footerExtendedPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(footerExtendedPanelGridBagLayout);

    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Bound to the master aggregates, so the totals cover every header row currently loaded.
    footerTtlQtySumLabel = new JdbLabel();
    footerTtlQtySumLabel.setText("0");
    footerTtlQtySumLabel.setDataSet(masterDataSet);
    footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    auxLabel23 = footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    auxDataLabel5 = footerTtlValSumLabel = new JdbLabel();
    footerTtlValSumLabel.setText("0");
    footerTtlValSumLabel.setDataSet(masterDataSet);
    footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }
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

  /**
   * Product filter shared by the product and product-class dialogs and both input panels.
   * showRowStatus and the PROD_CAT_ID validator rebuild it as an AND node holding at most one
   * PROD_CAT_ID leaf.
   */
  private ConditionTree conditionTree = new ConditionTree();

  /**
   * Switches the detail grid between the plain view and the spread view. The pending line is
   * posted first; if posting fails the tick is reverted and the error dispatched, so the view
   * never changes with an unposted row.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try{
        detailTable.getDataSet().post();
      }catch (DataSetException dse) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, dse));
        } else
          throw dse;
        return;
      }
      if (spreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        // Registering the pair in detailTdDataSets lets the base class treat the spread view as
        // the detail view; unticking removes it again.
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Going to the current row again refreshes bound controls under the newly attached data set.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  /**
   * In the spread view, moving between rows sends the current class, colour and edition to the
   * info panel.
   */
  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent e) {
      if (spreadCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  /**
   * Builds PROD_CODE for a spread row from its keys. An empty class or spec leaves PROD_CODE null;
   * otherwise class, colour, '#' plus spec number and edition are resolved, so class A1, colour
   * 02, spec M and edition E are looked up as A1, 02, #M, E.
   */
  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      if ((row.getString("PROD_CLS_CODE").length() == 0)
          || (row.getString("SPEC_NUM").length() == 0)) {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }

      VariantHolder recordSet = new VariantHolder();
      recordSet.value = new TransientRecordSet();
      VariantHolder exceptionMessage = new VariantHolder();
      Object[] values = new Object[] {
          row.getString("PROD_CLS_CODE"),
          row.getString("COLOR_CODE"),
          "#" + row.getString("SPEC_NUM"),
          row.getString("EDITION") };
      try {
        if (!ProductHelper.getByNumberEr(restrictionType, selectParams,
            values, false, null, recordSet, exceptionMessage)) {
          throw new Exception((String) exceptionMessage.value);
        }
        productRecord = ((RecordSet) recordSet.value).getRecord(0);
        dataSet.getDataSet().setString("PROD_CODE",
            productRecord.getField("PROD_CODE").getString());
      } catch (Exception e) {
        // Any lookup failure becomes a DataSetException, the type this listener may throw.
        throw new DataSetException(e.getMessage());
      }

    }
  }

  /**
   * Validates a new product category id: it resolves the name, asks before clearing lines, and
   * narrows later product lookups to that category.
   */
  private class MasterDataSetProdCatIdColumnChangeLister extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception {
      String value = variant.getString();
      String prodCatName = null;
      if (value.length() == 0) {
        dataSet.setAssignedNull("PROD_CAT_NAME");
      } else {
        // If the user declines clearing the lines, the old id is written back into the variant,
        // and the method returns before the filter is rebuilt.
        if (!confirmAndClearDetail(DataModel.getDefault().getCaption(
            "PROD_CAT.PROD_CAT_ID"))) {
          variant.setString(dataSet.getString("PROD_CAT_ID"));
          return;
        }
        // A record picked in the dialog is reused only when its id equals the typed value;
        // otherwise the category is fetched through a ProductCategory stub.
        if ((prodCatRecord == null)
            || ((!(prodCatRecord.getField("PROD_CAT_ID").getString()
                .equals(value))))) {
          ProductCategory service = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(ProductCategory.class);
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder exceptionMessage = new VariantHolder();
          if (!service.get(value, recordSet, exceptionMessage)) {
            throw new Exception((String) exceptionMessage.value);
          }
          prodCatRecord = ((RecordSet) recordSet.value).getRecord(0);
        }
        prodCatName = prodCatRecord.getField("PROD_CAT_NAME")
            .getString();
        dataSet.setString("PROD_CAT_NAME", prodCatName);
        // Cleared so the next validation fetches again, unless a dialog picks a new record.
        prodCatRecord = null;
      }

      // 头信息中指定产品品类后,设置头信息中存放的产品品类过滤条件
      conditionTree.setRoot(new ConditionJointNode("AND"));
      if (value.length() != 0) {
        ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID",
            22, "LL");
        node.setString(value);
        conditionTree.addChildLast(conditionTree.getRoot(), node);
      }
      productInputPanel.setBound(conditionTree);
      productBxiInputPanel.setBound(conditionTree);
    }
  }

  /**
   * Opens the category browser for one record; the chosen record is kept so validate need not call
   * the server again.
   */
  private class MasterDataSetProdCatIdColumnCustomEditLister implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet = null;
      if ((selectedRecordSet = new ProductCategoryFrame().select(
          SalesIntentFrame.this, false, false)) != null) {
        prodCatRecord = selectedRecordSet.getRecord(0);
        Variant returnVariant = new Variant(16);
        returnVariant.setString(prodCatRecord.getField("PROD_CAT_ID")
            .getString());
        return returnVariant;
      } else {
        return null;
      }
    }
  }

  /**
   * Resolves a receiving warehouse number among warehouses of the current vendee and stores its id
   * and name.
   */
  private class MasterDataSetRcvWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
      // Without a vendee it reports an error, moves focus to the vendee field and returns without
      // filling RCV_WAREH_ID or RCV_WAREH_NAME.
      if ((vendeeId == null) || (vendeeId.intValue() == 0)) {
        JOptionPane.showMessageDialog(SalesIntentFrame.this, //
            resourceBundle.getString("MSG_NOT_SELECT_VENDEE"), //
            getTitle(), JOptionPane.ERROR_MESSAGE);
        vendeeNumField.requestFocusInWindow();
        return;
      }
      // An empty number clears the id and name.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
        return;
      }
      if (((rcvWarehRecord == null) || ((!(rcvWarehRecord.getField("UNIT_NUM")
          .getString().equals(variant.getString())))))) {
        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        VariantHolder exceptionMessage = new VariantHolder();
        try {
          if (!SysUnitHelper.get(vendeeId, variant.toString(), "WH",
              true, SalesIntentFrame.this, recordSet,
              exceptionMessage)) {
            throw new Exception((String) exceptionMessage.value);
          }
          rcvWarehRecord = ((RecordSet) (recordSet.value)).getRecord(0);
          // Writing the stored UNIT_NUM back into the variant stores the number as SysUnitHelper
          // returned it.
          variant.setString(rcvWarehRecord.getField("UNIT_NUM")
              .getString());
        } catch (Exception e) {
          // Code 1004, the message, the column and the field go into a DataAwareException, as in
          // the other unit validators here.
          throw new DataAwareException(
              1004, e
                  .getMessage(), column, rcvWarehNumField);
        }
      }
      dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID")
          .getNumber());
      dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField(
          "UNIT_NAME").getString());
      rcvWarehRecord = null;
    }
  }

  /**
   * Opens the warehouse dialog for the vendee's units of kind WH; with no vendee it clears id and
   * name, warns, and returns null.
   */
  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
      if ((vendeeId == null) || (vendeeId.intValue() == 0)) {
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
        JOptionPane.showMessageDialog(SalesIntentFrame.this, //
            resourceBundle.getString("MSG_NOT_SELECT_VENDEE"), //
            getTitle(), JOptionPane.ERROR_MESSAGE);
        vendeeNumField.requestFocusInWindow();
        return null;
      }

      RecordSet selectedRecordSet = null;
      if ((selectedRecordSet = SysOwnerUnitSelectDialog.select(
          SalesIntentFrame.this, vendeeId, "WH", null, false, true)) != null) {
        rcvWarehRecord = selectedRecordSet.getRecord(0);
        Variant returnVariant = new Variant(16);
        returnVariant
            .setString(rcvWarehRecord.getField("UNIT_NUM").getString());
        return returnVariant;
      } else {
        return null;
      }
    }
  }

  /**
   * Resolves a delivery warehouse among the owner's own warehouses, then passes its id to both
   * input panels as their stock unit.
   */
  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant variant) {
      // An empty number clears the id and name and leaves the input panels' unit as it was.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("DELIV_WAREH_ID");
        dataSet.setAssignedNull("DELIV_WAREH_NAME");
        return;
      }
      if (((delivWarehRecord == null) || ((!(delivWarehRecord.getField("UNIT_NUM")
          .getString().equals(variant.getString())))))) {
        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        VariantHolder exceptionMessage = new VariantHolder();
        try {
          if (!SysUnitHelper.get(ownerId, variant.toString(), "WH",
              true, SalesIntentFrame.this, recordSet,
              exceptionMessage)) {
            throw new Exception((String) exceptionMessage.value);
          }
          delivWarehRecord = ((RecordSet) (recordSet.value)).getRecord(0);
          variant.setString(delivWarehRecord.getField("UNIT_NUM")
              .getString());
        } catch (Exception e) {
          throw new DataAwareException(
              1004, e
                  .getMessage(), column, delivWarehNumField);
        }
      }
      dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField(
          "UNIT_ID").getNumber());
      dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField(
          "UNIT_NAME").getString());
      delivWarehRecord = null;
      // Read back from masterDataSet after being stored, so both panels receive the id just saved.
      productInputPanel.setUnitId(masterDataSet
          .getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet
          .getBigDecimal("DELIV_WAREH_ID"));
    }
  }

  /**
   * Opens the owner's warehouse dialog. When restrictScope covers WAREHOUSE, the dialog is given
   * SALES_INTENT_ADD for a new header or SALES_INTENT_MODIFY otherwise; any other scope passes
   * null.
   */
  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet = null;
      boolean restrictSource = false;
      if (restrictScope.equals("WAREHOUSE")
          || restrictScope.equals("VENDEE AND WAREHOUSE")) {
        restrictSource = true;
      }
      if ((selectedRecordSet = SysOwnerUnitSelectDialog.select(
          SalesIntentFrame.this, ownerId, "WH", null, false,
          true, (restrictSource) ? (dataSet
              .isEditingNewRow() ? "SALES_INTENT_ADD"
              : "SALES_INTENT_MODIFY") : null)) != null) {
        delivWarehRecord = selectedRecordSet.getRecord(0);
        Variant returnVariant = new Variant(16);
        returnVariant
            .setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return returnVariant;
      } else {
        return null;
      }
    }
  }

  /**
   * Alias of negativeQuantityAllowed; when false, the detail QTY validator rejects values below
   * zero.
   */
  private boolean allowNegativeQty = false;

  /**
   * Data collector device for DOC_DTL, also held in auxText5; the import action uploads from it.
   */
  private String dataCollectorId = null;

  /**
   * Format file name for DOC_DTL, also held in auxText6; the import action loads it with the
   * suffix .format.
   */
  private String importFormatName = null;

  private boolean bulkBxiEnabled = true;

  /**
   * When true, validateMaster returns at once.
   */
  private boolean skipMasterValidation = false;

  /**
   * When true, validateMaster requires ORD_TYPE.
   */
  private boolean ordTypeRequired = false;

  /**
   * Days covered by the default document date filter; -1 leaves the filter alone, see
   * initializeFilter.
   */
  private int filterDays = -1;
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

  private boolean autoEditing = false;

  private boolean taxDirectlyEditable = false;

  private String productInputStockLimit;

  private String productBxiInputStockLimit;

  private int defaultDaysInDocFilter = -1;

  private String dataCollectorDevice = null;

  private String dataCollectorFormatFile = null;

  private String boxCodeMatchingRule = null;

  /**
   * Compiled from BOX_CODE_MATCHING_RULE; an imported code that matches is treated as a box and
   * expanded.
   */
  private Pattern boxCodePattern = null;

  private Record selectedProduct = null;

  private Record pendingRecord = null;

  private Record selectedProductClass = null;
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
   * Owner unit id from the session environment, read once when the form is built; it keys owner
   * warehouses, units and new header rows.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Data privilege scope from SALES_DATA_PRIVILEGE_FIELD. The vendee dialog sends a privilege name
   * when it equals VENDEE or VENDEE AND WAREHOUSE.
   */
  private String restrictionScope = "";

  // Scope of the unit access restriction, e.g. "WAREHOUSE" or "VENDEE AND WAREHOUSE"
  private String restrictScope = "";

  /**
   * Set by the PROD_CODE validator just before fillPrices, so the TP price mode takes LST_PRICE
   * from the product being entered.
   */
  private Record designatedPriceRecord = null;

  private Record selectedSpecRecord = null;

  private Record selectedProductRecord = null;

  /**
   * PSI_PRICE_SOURCE in upper case; TP makes fillPrices use list prices instead of the SalesPrice
   * service.
   */
  private String priceMode = "";

  /**
   * When true, a missing sales price becomes zero with DISC_RATE 1 and the default tax rate
   * instead of an error.
   */
  private boolean allowNoPrice = false;

  private Record record = null;

  /**
   * Name of the column whose change is being applied by recalculatePrice; while set, nested calls
   * return at once.
   */
  private String priceEditingColumn = null;

  /**
   * The same reentry guard for recalculateAmounts.
   */
  private String amountEditingColumn = null;

  private String dataPrivilegeField = "";

  private Record companyRecord = null;

  private Record currentProductRecord = null;

  private Record currentBxiRecord = null;

  private String priceSource = "";

  private boolean priceAbsentable = false;
  private String auxText11 = "";
  /**
   * Settings of the current SLI type; reloaded by showRowStatus and by the SLI_TYPE listener.
   */
  private PuiTypeControl puiTypeControl = new PuiTypeControl();

  private Record vendeeUnitRecord = null;

  private Record ownerUnitRecord = null;

  /**
   * Transfer unit picked in its dialog, reused by the TRAN_UNIT_NUM validator when the number
   * matches.
   */
  private Record tranUnitRecord;

  /**
   * Transfer picked in its dialog, reused by the TFR_NUM validator when TFR_NUM matches.
   */
  private Record tfrRecord = null;

  private TableColumn tableColumn = null;

  private Record currentRecord = null;

  private String selectorName = null;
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
  /**
   * From DEFAULT_TAX_RATE, or zero when that parameter does not parse as a number.
   */
  private BigDecimal defaultTaxRate;

  private String productClassFormula;
  /**
   * Both are null without a transfer. With one they hold TFR and its parameters, and every product
   * dialog and lookup passes them on.
   */
  private String restrictionType = null;
  private HashMap<String, Object> selectParams = null;

  /**
   * Product class formula for SLI, naming the extra class columns that
   * DocProductClassColumnsExtender fills and clears.
   */
  private String extendedColumnsKey;

  /**
   * REQD_DATE table columns removed while line dates do not apply, kept with their former index so
   * they can be restored at the same place.
   */
  private TableColumn detailReqdDateColumn = null;

  private int detailReqdDateIndex = -1;

  private TableColumn bxiReqdDateColumn = null;

  private int bxiReqdDateIndex = -1;

  /**
   * Same value as canTurnToPurchase: the PURCHASE_INTENT_ADD privilege checked in checkPrivileges.
   */
  private boolean purchaseTurnAllowed = false;
  private String auxText12;

  private TableColumn auxColumn1 = null;
  private int auxIndex2 = -1;
  private TableColumn auxColumn2 = null;
  private int auxIndex3 = -1;
  private boolean auxFlag12 = false;

  private boolean canTurnToPurchase = false;

  private boolean qtyEditable = true;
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

  /**
   * Keys of the last price lookup. fillPrices skips the remote calls while vendee, price class,
   * warehouse and product class stay the same.
   */
  private BigDecimal lastVendeeId = null;

  private BigDecimal lastWarehouseId = null;

  private String lastPriceClassCode = null;

  private BigDecimal lastProdClsId = null;

  /**
   * Cached sales and retail prices for those keys. A null value forces a new lookup.
   */
  private PriceValue salesPriceValue = null;

  private PriceValue retailPriceValue = null;

  /**
   * 保存明细增量.
   */
  protected boolean beforeSave() {
    // Runs only for headers with BXI_ENABLED set, rebuilding detailDataSet from the bxi lines
    // before saving.
    if (BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"))) {

      boolean originBxiEnabled = true;
      // When status bit 2 is set, the saved row's BXI_ENABLED decides how the old lines are
      // treated; otherwise they are taken as bxi-based.
      if ((this.masterDataSet.getStatus() & 2) != 0) {
        DataRow originRow = new DataRow(this.masterDataSet);
        this.masterDataSet.getOriginalRow(this.masterDataSet, originRow);
        originBxiEnabled = BoolStr.getBoolean(originRow
            .getString("BXI_ENABLED"));
      }
      // If the saved header already used bxi lines, reset discards local detail edits. Otherwise
      // all detail rows are deleted, so the lines typed before the switch go away.
      if (originBxiEnabled) {
        this.detailDataSet.reset();
      } else {
        this.detailDataSet.deleteAllRows();
      }
      // Merges the bxi TdDataSet delta into detailDataSet. It passes QTY and BOX from the bxi side
      // and, for the detail side, the match keys PROD_CLS_ID, COLOR_ID, SPEC_ID and EDITION, the
      // filled columns PROD_ID and PROD_CODE, and QTY.
      DataSetHelper.mergeTdDeltaToDataSet(this.bxiTdDataSet,
                                          new String[] {
                                          "QTY"
      },
                                          new String[] {
                                          "BOX"
      },
                                          this.detailDataSet,
                                          new String[] {
                                          "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"
      },
                                          new String[] {
                                          "PROD_ID", "PROD_CODE"
      },
                                          new String[] {
                                          "QTY"
      });
    }
    // Always true, so saving continues.
    return true;
  }

  /**
   * 填写价格.
   */
  private void fillPrices(DataSet detailDataSet) throws
      Exception {
    // Fills UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and, when found, MK_UNIT_PRICE on the
    // current row. VENDEE_ID and PROD_CLS_ID must be set before it runs, because their values are
    // compared with equals.
    BigDecimal iUnitId = this.masterDataSet.getBigDecimal("VENDEE_ID");
    // The sales price class is always FT.
    String iPriceClCode = "FT";
    // Without a delivery warehouse, the retail price is looked up for Global.GLOBAL_ID.
    BigDecimal iWarehouseId = this.masterDataSet.isNull("DELIV_WAREH_ID") ?
        Global.
        GLOBAL_ID : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    BigDecimal iProdClsId = detailDataSet.getBigDecimal("PROD_CLS_ID");
    VariantHolder oErrText = new VariantHolder();

    // The sales price is fetched again only when vendee, price class or product class differ from
    // the last call, or nothing is cached. BigDecimal.equals also compares scale, so 5 and 5.0
    // count as different.
    if (!iUnitId.equals(this.lastVendeeId) ||
        !iPriceClCode.equals(this.lastPriceClassCode) ||
        !iProdClsId.equals(this.lastProdClsId) || this.salesPriceValue == null) {

      // TP mode: unit and final price are both LST_PRICE, taken from designatedPriceRecord when
      // set, otherwise from selectedProductRecord, with discount 1 and tax 0.
      if (this.priceMode.equals("TP")) { // 基于指定价格
        this.salesPriceValue = new PriceValue();
        this.salesPriceValue.unitPrice = this.designatedPriceRecord != null ?
            this.designatedPriceRecord.getField("LST_PRICE").getNumber() :
            this.selectedProductRecord.getField("LST_PRICE").getNumber();
        this.salesPriceValue.finalPrice = this.designatedPriceRecord != null ?
            this.designatedPriceRecord.getField("LST_PRICE").getNumber() :
            this.selectedProductRecord.getField("LST_PRICE").getNumber();
        this.salesPriceValue.discountRate = BigDecimal.ONE;
        this.salesPriceValue.taxRate = BigDecimal.ZERO;
        // Clearing the retail cache here makes the retail block below fetch again.
        this.retailPriceValue = null; // 基准价格无效
      } else { // 直接取代理商价格
        SalesPrice sp = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(SalesPrice.class);
        VariantHolder unitId = new VariantHolder();
        unitId.value = new PriceValue();
        // Asks the SalesPrice service for vendee, FT and product class; the result arrives in the
        // holder.
        if (!sp.get(null, iUnitId, iPriceClCode, null, iProdClsId, unitId,
                    oErrText)) {
          // With no price and allowNoPrice set, the line gets unit and final price 0, discount 1
          // and defaultTaxRate; otherwise the service message is thrown.
          if (this.allowNoPrice) { // 允许无价
            ( (PriceValue) unitId.value).prodClsId = iProdClsId;
            ( (PriceValue) unitId.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) unitId.value).discountRate = BigDecimal.ONE;
            ( (PriceValue) unitId.value).finalPrice = BigDecimal.ZERO;
            ( (PriceValue) unitId.value).taxRate = this.defaultTaxRate;
          } else {
            throw new Exception( (String) oErrText.value);
          }
        }
        this.salesPriceValue = (PriceValue) unitId.value;
      }
    }

    // Retail price: fetched again when warehouse or product class changed or nothing is cached,
    // using UNIT_ID of the header and price class PB.
    if (!iWarehouseId.equals(this.lastWarehouseId) ||
        !iProdClsId.equals(this.lastProdClsId) || this.retailPriceValue == null) {
      VariantHolder unitId = new VariantHolder();
      unitId.value = new PriceValue();
      if ( new RMIProxy(Consumer.getDefaultConsumer()
                                        .getSession()).
                                        newStub(RetailPrice.class).get(this.
          masterDataSet.
          getBigDecimal("UNIT_ID"), iWarehouseId, "PB", iProdClsId,
          unitId, oErrText)) {
        this.retailPriceValue = (PriceValue) unitId.value;
      } else {
        // No retail price clears the cache, and MK_UNIT_PRICE is then left as it was.
        this.retailPriceValue = null;
      }
    }

    // The keys are stored only after both lookups succeed, so a thrown error leaves the old cache
    // keys in place.
    this.lastVendeeId = iUnitId;
    this.lastWarehouseId = iWarehouseId;
    this.lastPriceClassCode = iPriceClCode;
    this.lastProdClsId = iProdClsId;

    detailDataSet.setBigDecimal("UNIT_PRICE", this.salesPriceValue.unitPrice);
    detailDataSet.setBigDecimal("DISC_RATE", this.salesPriceValue.discountRate);
    detailDataSet.setBigDecimal("FNL_PRICE", this.salesPriceValue.finalPrice);

    if (this.retailPriceValue != null) {
      detailDataSet.setBigDecimal("MK_UNIT_PRICE",
                                  this.retailPriceValue.finalPrice);
    }

    detailDataSet.setBigDecimal("TAX_RATE", this.salesPriceValue.taxRate);
  }

  /**
   * 准备条件.
   */
  protected void prepareConditions() {
    // Gives the filter fields a pick dialog. Multi-select is allowed: a single record yields one
    // string, several yield a String array, and cancelling yields false without a value.
    ConditionItemsHelper.bindPicker(this.conditionItems,
                                    new String[] {
                                    "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "VENDEE_NUM",
                                    "TFR_NUM", "OPR_CODE", "CHKR_NUM"
                                    },
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> oPickedValues) {
        Object pickedObj = null; // Maybe String or String[]

        String name = conditionItem.name;
        // Both warehouse conditions browse the owner's units of kind WH.
        if (name.equals("RCV_WAREH_NUM") ||
            name.equals("DELIV_WAREH_NUM")) {
          RecordSet rs = SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
              ownerId, "WH", null, true, true);
          if (rs != null) {
            int n = rs.recordCount();
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField("UNIT_NUM")
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }

        } else if (name.equals("VENDEE_NUM")) {
          // Vendee conditions browse the owner's units of kind VE.
          RecordSet rs = SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
              ownerId, "VD", null, true, true);
          if (rs != null) {
            int n = rs.recordCount();
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField("UNIT_NUM")
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else if (name.equals("TFR_NUM")) {
          // Transfer conditions use the transfer browser and take TFR_NUM.
          RecordSet rs = new SalesFairFrame().select(SalesIntentFrame.this,
                                                     null, true, true);
          if (rs != null) {
            int n = rs.recordCount();
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField("TFR_NUM")
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField("TFR_NUM").getString();
            }
          }
        } else if (name.equals("OPR_CODE") || name.equals("CHKR_NUM")) {
          // Operator and checker conditions share the personnel dialog, taking PRSNL_CODE for
          // OPR_CODE and PRSNL_NUM for CHKR_NUM.
          RecordSet rs = SysOwnerPersonnelSelectDialog.
              select(SalesIntentFrame.this, ownerId, "US", null, true, true);
          if (rs != null) {
            int n = rs.recordCount();
            String f = name
                .equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM";
            if (n > 1) {
              String[] values = new String[n];
              for (int i = 0; i < n; ++i) {
                values[i] = rs.getRecord(i).getField(f)
                    .getString();
              }
              pickedObj = values;
            } else {
              pickedObj = rs.getRecord(0).getField(f).getString();
            }
          }
        }

        if (pickedObj != null) {
          oPickedValues.value = pickedObj;
        }

        if (pickedObj != null) {
          return true;
        } else {
          return false;
        }
      }
    });
  }
  private SalesIntentFrame.TurnToPurchaseAction turnToPurchaseAction =
      new SalesIntentFrame.TurnToPurchaseAction();

  /**
   * Validates TFR_NUM against transfers and refreshes the product restriction once a value is
   * stored.
   */
  private class MasterDataSetTfrNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      updateExternalRestriction();
    }

    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      String original = dataSet.getString("TFR_NUM");

      // Lines are cleared on a transfer change only when the SLI type requires a transfer;
      // declining restores the old number.
      if (puiTypeControl.tfReqd &&
          !confirmAndClearDetail(DataModel.getDefault()
              .getCaption("PSI.TFR_NUM"))) {
        value.setString(original);

        return;
      }

      String tfrNum = value.getString().trim();

      if (tfrNum.length() == 0) {
        dataSet.setAssignedNull("TFR_NAME");
      } else {
        // Fetches the transfer unless the dialog already supplied the same number, and rejects a
        // fetched one whose CLOSED is T or CHECKED is F.
        if (tfrRecord == null ||
            !tfrRecord.getField("TFR_NUM").getString().equals(
                tfrNum)) {
          SalesFair sf = (new RMIProxy(Consumer.getDefaultConsumer().
              getSession())).newStub(SalesFair.class);

          VariantHolder rsvh = new VariantHolder();

          rsvh.value = new TransientRecordSet();

          VariantHolder msgvh = new VariantHolder();

          try {
            if (sf.get(tfrNum, rsvh, msgvh)) {
              tfrRecord = ((RecordSet) rsvh.value).getRecord(0);

              if (tfrRecord.getField("CLOSED").getString()
                  .equals("T")
                  ||
                  tfrRecord.getField("CHECKED").getString()
                  .equals("F")) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                    "MSG_DOC_IS_NOT_VALID"),
                    DataModel.getDefault().getCaption(
                    "TFR"), value.getString()));
              }
            } else {
              throw new Exception((String) msgvh.value);
            }

          } catch (Exception e) {
            // Rewrapped so only the message reaches the data set.
            throw new Exception(e.getMessage());
          }
        }

        // Checked again so a transfer handed over by the dialog obeys the same rule: CHECKED must
        // be T and CLOSED F.
        if (!tfrRecord.getField("CHECKED").getString().equals("T")
            ||
            !tfrRecord.getField("CLOSED").getString().equals("F")) {
          throw new IllogicException(MessageFormat.format(
              DataModel.getDefault().getSentence(
              "MSG_FIELD_IS_INVALID"),
              DataModel.getDefault().getCaption("TFR")));
        }

        dataSet.setString("TFR_NAME", tfrRecord.getField("TFR_NAME").
            getString());
        // PTS_CTRL of the accepted transfer sets ptsControlled; an empty TFR_NUM leaves it
        // unchanged.
        ptsControlled = BoolStr.getBoolean(tfrRecord.getField("PTS_CTRL").
            getString());
      }
    }
  }

  private class MasterDataSetTfrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the transfer browser filtered to CLOSED = F and CHECKED = T, the same rule the
     * validator applies.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      ConditionTree condTree = new ConditionTree();

      condTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode condLeaf = new ConditionLeafNode("CLOSED",
          22, "=");

      condLeaf.setString("F");

      condTree.addChildLast(condTree.getRoot(), condLeaf);

      condLeaf = new ConditionLeafNode("CHECKED",
          22, "=");

      condLeaf.setString("T");

      condTree.addChildLast(condTree.getRoot(), condLeaf);

      RecordSet rs = new SalesFairFrame().select(SalesIntentFrame.this,
          condTree, false);

      if (rs != null) {
        tfrRecord = rs.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(tfrRecord.getField("TFR_NUM").getString());

        return value;
      }

      return null;
    }
  }

  private class MasterDataSetTranUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves a transfer unit number among the owner's units of kind VD; empty input clears id
     * and name.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("TRAN_UNIT_ID");
        dataSet.setAssignedNull("TRAN_UNIT_NAME");
      } else {
        if (tranUnitRecord == null ||
            !tranUnitRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
          VariantHolder rsvh = new VariantHolder();

          rsvh.value = new TransientRecordSet();

          VariantHolder msgvh = new VariantHolder();

          try {
            if (SysUnitHelper.get(ownerId, value.toString(), "VD", true,
                SalesIntentFrame.this, rsvh, msgvh)) {
              tranUnitRecord = ((RecordSet) rsvh.value).getRecord(0);
              value.setString(
                  tranUnitRecord.getField("UNIT_NUM").getString());
            } else {
              throw new Exception((String) msgvh.value);
            }
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, tranUnitNumField);
          }
        }

        dataSet.setBigDecimal("TRAN_UNIT_ID",
            tranUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("TRAN_UNIT_NAME",
            tranUnitRecord.getField("UNIT_NAME").getString());
        tranUnitRecord = null;
      }
    }
  }

  private class MasterDataSetTranUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
          ownerId,
          "VD", null, false, true);

      if (rs != null) {
        tranUnitRecord = rs.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(tranUnitRecord.getField("UNIT_NUM").getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Vendee changes refresh the product restriction and, when an assist panel is open, the unit
   * scope.
   */
  private class MasterDataSetVendeeNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      updateExternalRestriction();

      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        syncUnitScope();
      }
    }

    /**
     * Resolves the vendee and fills defaults. An empty value clears vendee and receiving
     * warehouse; otherwise the unit of kind VE is fetched unless the dialog supplied it.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {

      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("VENDEE_ID");
        dataSet.setAssignedNull("VENDEE_NAME");
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NUM");
        dataSet.setAssignedNull("RCV_WAREH_NAME");
      } else {
        if (vendeeUnitRecord == null ||
            !vendeeUnitRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
          VariantHolder rsvh = new VariantHolder();

          rsvh.value = new TransientRecordSet();

          VariantHolder msgvh = new VariantHolder();

          try {
            if (SysUnitHelper.get(ownerId, value.toString(), "VE", true,
                SalesIntentFrame.this, rsvh, msgvh)) {
              vendeeUnitRecord = ((RecordSet) rsvh.value).getRecord(0);
              value.setString(
                  vendeeUnitRecord.getField("UNIT_NUM").getString());
            } else {
              throw new Exception((String) msgvh.value);
            }
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, vendeeNumField);
          }
        }

        // VENDEE_ID is stored first, so anything reading it during the warehouse assignments below
        // sees the new vendee; the old receiving warehouse is cleared before defaults are applied.
        dataSet.setBigDecimal("VENDEE_ID",
            vendeeUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("VENDEE_NAME",
            vendeeUnitRecord.getField("UNIT_NAME").getString());
        dataSet.setAssignedNull("RCV_WAREH_ID");
        dataSet.setAssignedNull("RCV_WAREH_NUM");
        dataSet.setAssignedNull("RCV_WAREH_NAME");

        try {
          Vendee vendeeObj =
              (new RMIProxy(Consumer.getDefaultConsumer().
                  getSession())).newStub(Vendee.class);
          VariantHolder fetchRsvh = new VariantHolder();

          fetchRsvh.value = new TransientRecordSet();

          VariantHolder fetchMsgVh = new VariantHolder();

          // Loads the Vendee record keyed by number and owner, then the Vender record keyed by
          // owner and the vendee's unit id.
          if (!vendeeObj.get(new Object[] {
                    value.getString(), ownerId
          }, fetchRsvh, fetchMsgVh)) {
            throw new Exception((String) fetchMsgVh.value);
          }

          Record vendeeRec =
              ((RecordSet) fetchRsvh.value).getRecord(0);
          Vender vrObj = (new RMIProxy(Consumer.
              getDefaultConsumer().getSession())).newStub(Vender.
              class);

          fetchRsvh.value = new TransientRecordSet();

          Object[] vrPk = new Object[] {
                  ownerId, vendeeUnitRecord.getField("UNIT_ID").getNumber()

          };
          Record venderRec = null;

          // Receiving warehouse default: CPD_PU_WAREH_NUM from the Vender record when set,
          // otherwise DFLT_PU_WAREH_NUM from the Vendee record.
          if (vrObj.get(vrPk, fetchRsvh, fetchMsgVh)) {
            venderRec = ((RecordSet) fetchRsvh.value).getRecord(0);

            if (!venderRec.getField(
                "CPD_PU_WAREH_ID").isNull()) {
              dataSet.setString("RCV_WAREH_NUM",
                  venderRec.getField("CPD_PU_WAREH_NUM").
                  getString());

            }
          }

          if ((venderRec == null ||
              venderRec.getField("CPD_PU_WAREH_ID").isNull()) &&
              !vendeeRec.getField("DFLT_PU_WAREH_ID").isNull()) {
            dataSet.setString("RCV_WAREH_NUM",
                vendeeRec.getField("DFLT_PU_WAREH_NUM").getString());
          }

          // setup default deliver warehouse
          String defaultWarehouse =
              SysParameterHelper.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");

          // Delivery warehouse default, in order: USER_DEFAULT_WAREHOUSE_NUMBER when not empty,
          // then CPD_SL_WAREH_NUM of the vendee, then DFLT_SL_WAREH_NUM of the owner company.
          if (!defaultWarehouse.equals("")) {
            dataSet.setString("DELIV_WAREH_NUM", defaultWarehouse);
          } else if (!vendeeRec.getField("CPD_SL_WAREH_ID").
              isNull()) {
            dataSet.setString("DELIV_WAREH_NUM",
                vendeeRec.getField("CPD_SL_WAREH_NUM").
                getString());
          } else if (ownerUnitRecord != null &&
                 !ownerUnitRecord.getField("DFLT_SL_WAREH_ID").
                 isNull()) {
            dataSet.setString("DELIV_WAREH_NUM",
                ownerUnitRecord.getField("DFLT_SL_WAREH_NUM").getString());
          }
        } catch (Exception e) {
          // No field is given, so the error is reported against the column only.
          throw new DataAwareException(1004,
              e.getMessage(),
              column, null);
        }

        vendeeUnitRecord = null;
      }

      // Runs on every path, including an empty vendee, so the status reflects the new value.
      showRowStatus();
    }
  }

  private class MasterDataSetVendeeNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // This local only records whether restrictionScope covers VENDEE; when true, the dialog
      // receives SALES_INTENT_ADD or SALES_INTENT_MODIFY.
      boolean bxiEnabled = false;

      if (restrictionScope.equals("VENDEE") ||
        restrictionScope.equals("VENDEE AND WAREHOUSE")) {
        bxiEnabled = true;
      }

      RecordSet rs =
          SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
          ownerId, "VE", null, false, true,
          bxiEnabled
          ? (dataSet.isEditingNewRow()
            ? "SALES_INTENT_ADD"
            : "SALES_INTENT_MODIFY")
          : null);

      if (rs != null) {
        vendeeUnitRecord = rs.getRecord(0);

        Variant value = new Variant(Variant.STRING);

        value.setString(vendeeUnitRecord.getField("UNIT_NUM").getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Snapshot of one SLI type row. reset gives its neutral defaults, and loadType copies the flags
   * of the type it finds.
   */
  class PuiTypeControl {
    String sliType;

    String psiType;

    boolean delivWarehReqd;

    boolean rcvWarehReqd;

    boolean sliAutoGen;

    boolean sliAutoChk;

    boolean puiAutoGen;

    boolean puiAutoChk;

    boolean tfReqd;

    String rqdCtrl;

    boolean bxiEnabled;

    boolean bxiEnabledAlt;

    boolean rqdCtrlAlt;

    String prodCatId;

    boolean tranUnitReqd;

    PuiTypeControl() {
      reset();
    }

    void reset() {
      sliType = null;
      psiType = null;
      delivWarehReqd = false;
      rcvWarehReqd = false;
      sliAutoGen = false;
      sliAutoChk = false;
      puiAutoGen = false;
      puiAutoChk = false;
      tfReqd = false;
      rqdCtrl = null;
      bxiEnabled = false;
      rqdCtrlAlt = false;
      bxiEnabledAlt = false;
      prodCatId = "";
      tranUnitReqd = false;
    }

    /**
     * Locates the type in the given set. When the type is not found every field keeps its reset
     * value, so no warehouse, transfer or transfer unit is required.
     */
    void loadType(String aSliType, DataSet psiTypeDataSet) {
      sliType = aSliType;
      reset();

      DataRow tempRow = new DataRow(psiTypeDataSet, new String[] {
          "SLI_TYPE"
      });

      tempRow.setString("SLI_TYPE", aSliType);

      if (!(psiTypeDataSet.locate(tempRow, 32))) {
        return;
      }

      psiType = psiTypeDataSet.getString("PSI_TYPE");
      delivWarehReqd = BoolStr.getBoolean(psiTypeDataSet.getString("DELIV_WAREH_REQD"));
      rcvWarehReqd = BoolStr.getBoolean(psiTypeDataSet.getString("RCV_WAREH_REQD"));
      sliAutoGen = BoolStr.getBoolean(psiTypeDataSet.getString("SLI_AUTO_GEN"));
      sliAutoChk = BoolStr.getBoolean(psiTypeDataSet.getString("SLI_AUTO_CHK"));
      puiAutoGen = BoolStr.getBoolean(psiTypeDataSet.getString("PUI_AUTO_GEN"));
      puiAutoChk = BoolStr.getBoolean(psiTypeDataSet.getString("PUI_AUTO_CHK"));
      tfReqd = BoolStr.getBoolean(psiTypeDataSet.getString("TF_REQD"));
      rqdCtrl = psiTypeDataSet.getString("RQD_CTRL");
      rqdCtrlAlt = BoolStr.getBoolean(psiTypeDataSet.getString("RQD_CTRL_ALT"));
      bxiEnabled =
          BoolStr.getBoolean(psiTypeDataSet.getString("BXI_ENABLED"));
      bxiEnabledAlt =
          BoolStr.getBoolean(psiTypeDataSet.
              getString("BXI_ENABLED_ALT"));
      prodCatId = psiTypeDataSet.getString("PROD_CAT_ID");
      tranUnitReqd = BoolStr.getBoolean(psiTypeDataSet.getString("TRAN_UNIT_REQD"));
    }
  }

  /**
   * Recomputes everything that depends on the current header: the product filter, required-field
   * colours, editable controls, the bxi tab, REQD_DATE columns and the workflow actions.
   */
  @Override
  protected void showRowStatus() {
    conditionTree.setRoot(new ConditionJointNode("AND"));
    String prodCatId = masterDataSet.getString("PROD_CAT_ID");
    if (prodCatId.length() != 0) {
      ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");
      node.setString(prodCatId);
      conditionTree.addChildLast(conditionTree.getRoot(), node);
    }
    this.productInputPanel.setBound(this.conditionTree);
    this.productBxiInputPanel.setBound(this.conditionTree);
    // Every SLI type flag below comes from the row found here.
    puiTypeControl.loadType(masterDataSet.getString("SLI_TYPE"), typeDataSet);
    delivWarehLabel.setForeground(puiTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);
    rcvWarehLabel.setForeground(puiTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
    nameLabel.setForeground(puiTypeControl.tfReqd ? SystemColor.activeCaption : null);
    // The category can be edited only when the set allows updates and the type does not fix a
    // category.
    prodCatField.setEditable(masterDataSet.isEnableUpdate() && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId.length() <= 0));
    prodCatButton.setEnabled(masterDataSet.isEnableUpdate() && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId.length() <= 0));
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && puiTypeControl.bxiEnabledAlt);
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Leaves the bxi tab before disabling it, so a disabled tab is never the selected one.
    if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);
    rqdCtrlCombo.setEnabled(masterDataSet.isEnableUpdate() && puiTypeControl.rqdCtrlAlt);
    reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL").equals("SG"));
    // Unless RQD_CTRL is PD, the REQD_DATE columns are removed from both grids, remembering each
    // column and its index; the search runs from the end, and break stops after one match.
    if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn column = detailTable.getColumnModel().getColumn(i);
        if (column.getIdentifier().equals("REQD_DATE")) {
          detailReqdDateColumn = column;
          detailReqdDateIndex = i;
          detailTable.getColumnModel().removeColumn(column);
          break;
        }
      }
      for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn column = bxiTable.getColumnModel().getColumn(i);
        if (column.getIdentifier().equals("REQD_DATE")) {
          bxiReqdDateColumn = column;
          bxiReqdDateIndex = i;
          bxiTable.getColumnModel().removeColumn(column);
          break;
        }
      }
    } else {
      // Restores a saved column only when the grid does not already show one, then moves it back
      // from the end to its old index when that index still exists.
      if (detailReqdDateColumn != null) {
        boolean flag = false;
        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
            flag = true;
            break;
          }
        }
        if (!flag) {
          detailTable.getColumnModel().addColumn(detailReqdDateColumn);
          if (detailReqdDateIndex < detailTable.getColumnModel().getColumnCount()) {
            detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1, detailReqdDateIndex);
          }
        }
      }
      if (bxiReqdDateColumn != null) {
        boolean flag = false;
        for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          if (bxiTable.getColumnModel().getColumn(i).getIdentifier().equals("REQD_DATE")) {
            flag = true;
            break;
          }
        }
        if (!flag) {
          bxiTable.getColumnModel().addColumn(bxiReqdDateColumn);
          if (bxiReqdDateIndex < bxiTable.getColumnModel().getColumnCount()) {
            bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().getColumnCount() - 1, bxiReqdDateIndex);
          }
        }
      }
    }
    // Once PUI_GEN is true, vendee and delivery warehouse are locked.
    if (BoolStr.getBoolean(masterDataSet.getString("PUI_GEN"))) {
      vendeeNumField.setEditable(false);
      lookupButton.setEnabled(false);
      delivWarehNumField.setEditable(false);
      delivWarehButton.setEnabled(false);
    }
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    suspendLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);
    boolean confirmVisible = false;
    boolean redoVisible = false;
    boolean checkVisible = false;
    boolean uncheckVisible = false;
    boolean suspendVisible = false;
    boolean resumeVisible = false;
    boolean abolishVisible = false;
    boolean turnToPurchaseVisible = false;
    VariantHolder<String> resultMessage = new VariantHolder<String>();
    // Actions are offered only when nothing is being edited; otherwise every flag stays false.
    if (!isModified()) {
      // With several rows selected, each action must be allowed for every row: the loop moves
      // through them with events off and masterLoading set, ANDs the results, and restores the row
      // in finally.
      if (listTable.getSelectedRowCount() > 1) {
        boolean masterLoading = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int row = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          confirmVisible = true;
          redoVisible = true;
          checkVisible = true;
          uncheckVisible = true;
          suspendVisible = true;
          resumeVisible = true;
          abolishVisible = true;
          int[] i = selectedRows;
          int j = selectedRows.length;
          for (int k = 0; k < j; k++) {
            int r = i[k];
            masterDataSet.goToRow(r);
            String progressAlt = masterDataSet.getString("PROGRESS");
            boolean suspendedAlt = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean cancelledAlt = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            // checkScopePrivilege reads the current master row, which is why each selected row is
            // made current before it is checked.
            confirmVisible = confirmVisible && progressAlt.equals("PG") && !suspendedAlt && !cancelledAlt && checkScopePrivilege("SALES_INTENT_CONFIRM", resultMessage);
            redoVisible = redoVisible && progressAlt.equals("CN") && !suspendedAlt && !cancelledAlt && checkScopePrivilege("SALES_INTENT_REDO", resultMessage);
            checkVisible = checkVisible && (progressAlt.equals("CN") || progressAlt.equals("EK")) && !suspendedAlt && !cancelledAlt
                && checkScopePrivilege("SALES_INTENT_CHECK", resultMessage);
            uncheckVisible = uncheckVisible && (progressAlt.equals("CK") || progressAlt.equals("RK")) && !suspendedAlt && !cancelledAlt
                && checkScopePrivilege("SALES_INTENT_UNCHECK", resultMessage);
            suspendVisible = suspendVisible && !suspendedAlt && !cancelledAlt && !progressAlt.equals("CL")
                && checkScopePrivilege("SALES_INTENT_SUSPEND", resultMessage);
            resumeVisible = resumeVisible && suspendedAlt && !cancelledAlt && checkScopePrivilege("SALES_INTENT_RESUME", resultMessage);
            // Example: rows at PG and CN leave confirm false, because the CN row fails, while
            // abolish can stay true, since both codes are in its list.
            abolishVisible = abolishVisible && !cancelledAlt && (progressAlt.equals("PG") || progressAlt.equals("CN") || progressAlt.equals("CK") || progressAlt.equals("RK") || progressAlt.equals("EK")) && checkScopePrivilege("SALES_INTENT_ABOLISH", resultMessage);
          }
          // Turning to purchase is never offered for a multi-row selection.
          turnToPurchaseVisible = false;
        } finally {
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      } else {
        confirmVisible = progress.equals("PG") && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_CONFIRM", resultMessage);
        redoVisible = progress.equals("CN") && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_REDO", resultMessage);
        checkVisible = (progress.equals("CN") || progress.equals("EK")) && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_CHECK", resultMessage);
        uncheckVisible = (progress.equals("CK") || progress.equals("RK")) && !suspended && !cancelled && checkScopePrivilege("SALES_INTENT_UNCHECK", resultMessage);
        suspendVisible = !suspended && !cancelled && !progress.equals("CL") && checkScopePrivilege("SALES_INTENT_SUSPEND", resultMessage);
        resumeVisible = suspended && !cancelled && checkScopePrivilege("SALES_INTENT_RESUME", resultMessage);
        abolishVisible = !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK") || progress.equals("RK") || progress.equals("EK")) && checkScopePrivilege("SALES_INTENT_ABOLISH", resultMessage);
        // Offered only with the purchase privilege, PROGRESS CK and no ST_PSI_NUM.
        turnToPurchaseVisible = purchaseTurnAllowed && masterDataSet.getString("PROGRESS").equals("CK") && masterDataSet.getString("ST_PSI_NUM").length() <= 0;
      }
    }
    // Each pair first sets the opposite state, so listeners get a property change even when the
    // final state equals the old one.
    confirmAction.setEnabled(!confirmVisible);
    confirmAction.setEnabled(confirmVisible);
    redoAction.setEnabled(!redoVisible);
    redoAction.setEnabled(redoVisible);
    checkAction.setEnabled(!checkVisible);
    checkAction.setEnabled(checkVisible);
    uncheckAction.setEnabled(!uncheckVisible);
    uncheckAction.setEnabled(uncheckVisible);
    suspendAction.setEnabled(!suspendVisible);
    suspendAction.setEnabled(suspendVisible);
    resumeAction.setEnabled(!resumeVisible);
    resumeAction.setEnabled(resumeVisible);
    abolishAction.setEnabled(!abolishVisible);
    abolishAction.setEnabled(abolishVisible);
    turnToPurchaseAction.setEnabled(!turnToPurchaseVisible);
    turnToPurchaseAction.setEnabled(turnToPurchaseVisible);
  }

  /**
   * Sets the date filter to the last filterDays days including today: with 7, TO_DATE is today and
   * FROM_DATE six days back. Columns the filter set lacks are skipped.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    if (filterDays > 0) {
      Calendar calendar = Calendar.getInstance();
      String columnName = "DOC_DATE#TO_DATE";
      if (filterDataSet.hasColumn(columnName) != null) {
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      }
      columnName = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(columnName) != null) {
        calendar.add(Calendar.DATE, -(filterDays - 1));
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet recordSet;
    // Batch entry: several products from the restricted dialog become new lines with quantity 1.
    if ((recordSet = ProductSelectDialog.selectEr(this, this.restrictionType, this.selectParams, conditionTree, true, false)) != null) {
      // An untouched new row without a product is cancelled rather than posted, so it cannot fail
      // validation.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }
      for (int i = 0; i < recordSet.recordCount(); i++) {
        currentRecord = recordSet.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", currentRecord.getField("PROD_CODE").getString());
        // Prices are filled here only in the spread view; in the plain view the PROD_CODE
        // validator fills them, so each line is priced once.
        if (detailTable.getDataSet() == detailTdDataSet) {
          try {
            fillPrices(detailDataSet);
          } catch (Exception ex) {
            throw new DataSetException(ex.getMessage());
          }
        }
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder<String> msg = new VariantHolder<String>();
    // The document is registered for printing before the report is built; a refusal stops printing
    // with the returned message.
    if (!DocPrintHelper.register("SLI", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("SLI_NUM"), msg)) {
      throw new RuntimeException(msg.value);
    }
  }

  protected Object buildReportDataSource(String reportKey) {
    // detailIndex in the report settings counts from 1 and selects an entry of detailDataSets,
    // where linkDetailDataSets appends bxiTdDataSet after the base class entries.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("SLI", reportKey, "detailIndex")) - 1);
  }

  /**
   * Checks run in a fixed order and the first failure is thrown, with the control to focus; for
   * warehouse, transfer unit and order type fields the right tab is brought forward first.
   */
  protected void validateMaster(ReadWriteRow newRow, ReadRow cashRow) throws Exception {
    if (skipMasterValidation) {
      return;
    }
    if (newRow.getString("SLI_TYPE").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("SLI_TYPE"), sliTypeCombo);
    }
    if (newRow.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("BXI_ENABLED"), bxiEnabledCombo);
    }
    if (newRow.getString("RQD_CTRL").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("RQD_CTRL"), rqdCtrlCombo);
    }
    if (puiTypeControl.tfReqd && newRow.getString("TFR_NUM").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("TFR_NUM"), tfrNumField);
    }
    if (puiTypeControl.delivWarehReqd && newRow.getString("DELIV_WAREH_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != logisticsPanel) {
        detailPane.setSelectedComponent(logisticsPanel);
      }
      throw new ColumnRequiredException(newRow.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
    }
    if (newRow.getString("VENDEE_NUM").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("VENDEE_NUM"), vendeeNumField);
    }
    if (puiTypeControl.rcvWarehReqd && newRow.getString("RCV_WAREH_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != logisticsPanel) {
        detailPane.setSelectedComponent(logisticsPanel);
      }
      throw new ColumnRequiredException(newRow.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
    }
    if (ordTypeRequired && newRow.getString("ORD_TYPE").length() == 0) {
      if (detailPane.getSelectedComponent() != orderPanel) {
        detailPane.setSelectedComponent(orderPanel);
      }
      throw new ColumnRequiredException(newRow.getColumn("ORD_TYPE"), ordTypeCombo);
    }
    if (puiTypeControl.tranUnitReqd && newRow.getString("TRAN_UNIT_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != logisticsPanel) {
        detailPane.setSelectedComponent(logisticsPanel);
      }
      throw new ColumnRequiredException(newRow.getColumn("TRAN_UNIT_NUM"), tranUnitNumField);
    }
  }
  private SalesIntentFrame.BxiNewAction bxiNewAction = new
      SalesIntentFrame.BxiNewAction();
  private SalesIntentFrame.BxiBatchAction bxiBatchAction = new
      SalesIntentFrame.BxiBatchAction();
  private SalesIntentFrame.BxiDeleteAction bxiDeleteAction = new
      SalesIntentFrame.BxiDeleteAction();
  private SalesIntentFrame.BxiClearAction bxiClearAction = new
      SalesIntentFrame.BxiClearAction();

  /**
   * QTY: changes trigger amount recalculation, and validation rounds to the product's QTY_DIGIT
   * places.
   */
  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculateAmounts(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws DataSetException {
      if (!newValue.isNull()) {
        // Rounds half up: with QTY_DIGIT 2, 1.005 becomes 1.01. QTY_DIGIT is set when a product is
        // chosen, so quantities follow product entry.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
        if (!allowNegativeQty && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("PSI_DTL.QTY"), 0));
        }
      }
    }
  }

  /**
   * Resolves a product code, checks it against the header category and fills product, class,
   * colour, spec and edition columns; the bxi set reuses it through delegation.
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      String prodCode = newValue.getString();
      // An empty code clears all product-derived columns, including the extended class columns.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(extendedColumnsKey,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // A product picked in the dialog is reused when its code matches; otherwise it is looked
        // up under the current restriction and the stored code replaces the typed one.
        if ((selectedProduct == null)
            || !selectedProduct.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder productHolder = new VariantHolder();
          productHolder.value = new TransientRecordSet();

          VariantHolder throwableHolder = new VariantHolder();
          if (!ProductHelper.getByNumberEr(
              restrictionType, selectParams, prodCode, true, SalesIntentFrame.this,
              productHolder, throwableHolder)) {
            throw new Exception((String) throwableHolder.value); 
          }

          selectedProduct = ((RecordSet) productHolder.value).getRecord(0);
          newValue.setString(selectedProduct.getField("PROD_CODE").getString());
        }

        try {
          String prodCatId = masterDataSet.getString("PROD_CAT_ID");
          // The product's category must start with the header's: header 01 accepts 0103 and
          // rejects 02. An empty header category accepts any product.
          if ((prodCatId.length() != 0)
              && !selectedProduct.getField("PROD_CAT_ID").getString()
                      .startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle
                .getString("MSG_UNMATCH_PROD_CAT_ID"), newValue.getString(),
                prodCatId));
          }

          dataSet.setBigDecimal("PROD_ID", 
              selectedProduct.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", 
              selectedProduct.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
              selectedProduct.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", 
              selectedProduct.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
              selectedProduct.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
              selectedProduct.getField("SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(extendedColumnsKey,
              (StorageDataSet) dataSet, selectedProduct);
          dataSet.setBigDecimal("COLOR_ID",
              selectedProduct.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", 
              selectedProduct.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION", 
              selectedProduct.getField("EDITION").getString());

          // Prices are filled only for plain-view detail lines, with designatedPriceRecord set so
          // the TP mode uses this product's list price.
          if ((dataSet == detailDataSet)
              && (detailTable.getDataSet() == detailDataSet)) {
            designatedPriceRecord = selectedProduct;
            fillPrices(dataSet);
          }
        } finally {
          designatedPriceRecord = null;
          selectedProduct = null;
        }
      }
    }

  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the restricted product dialog for one product; the record is kept for the validator
     * and only the code is returned.
     */
    public Variant customEdit(DataSet componentDataSet, Column column) {
      RecordSet productRecordSet;

      if ((productRecordSet = ProductSelectDialog.selectEr(
          SalesIntentFrame.this, restrictionType, selectParams,
          conditionTree, false, false)) == null) {
        return null;
      }

      selectedProduct = productRecordSet.getRecord(0);
      Variant prodCodeValue = new Variant(Variant.STRING);
      prodCodeValue.setString(selectedProduct.getField("PROD_CODE").getString());

      return prodCodeValue;
    }

  }

  /**
   * Resolves a product class code for spread or bxi rows and fills class columns, prices and any
   * fixed colour or edition.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // Skips while a product or pending record is being applied, since PROD_CODE validation
      // already writes the class columns.
      if ((selectedProduct != null) || (pendingRecord != null)) {
        return;
      }

      String prodClsCode = newValue.getString();
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(extendedColumnsKey,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // A class picked in the dialog skips the lookup; ProductClassHelper returns an array whose
        // first record set holds the class.
        if (selectedProductClass == null) {
          VariantHolder productClassSetHolder = new VariantHolder();
          productClassSetHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };

          VariantHolder throwableHolder = new VariantHolder();
          if (!ProductClassHelper.getEr(
              restrictionType, selectParams, prodClsCode, true, SalesIntentFrame.this,
              productClassSetHolder, throwableHolder)) {
            throw new Exception((String) throwableHolder.value); 
          }

          selectedProductClass = ((RecordSet[]) productClassSetHolder.value)[0].getRecord(0);
          newValue.setString(selectedProductClass.getField("PROD_CLS_CODE").getString());
        }

        try {
          String prodCatId = masterDataSet.getString("PROD_CAT_ID");
          if ((prodCatId.length() != 0)
              && !selectedProductClass.getField("PROD_CAT_ID").getString()
                      .startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle
                .getString("MSG_UNMATCH_PROD_CAT_ID"), newValue.getString(),
                prodCatId));
          }

          // PROD_CLS_ID is written before fillPrices, which reads it to choose the prices.
          dataSet.setBigDecimal("PROD_CLS_ID", 
              selectedProductClass.getField("PROD_CLS_ID").getNumber());
          fillPrices(dataSet);
          dataSet.setString("PROD_NAME", 
              selectedProductClass.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
              selectedProductClass.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
              selectedProductClass.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(extendedColumnsKey,
              (StorageDataSet) dataSet, selectedProductClass);
          // Colour and edition are filled only for single-colour or single-edition classes that
          // carry a value; otherwise the row keeps what it had.
          BigDecimal colorId = (BoolStr.getBoolean(selectedProductClass.getField(
              "MULTI_COLOR").getString()) || selectedProductClass.getField("COLOR_ID")
              .isNull()) ? null : selectedProductClass.getField("COLOR_ID").getNumber();
          String edition = (BoolStr.getBoolean(selectedProductClass.getField(
              "MULTI_EDITION").getString()) || selectedProductClass.getField("EDITION")
              .isNull()) ? null : selectedProductClass.getField("EDITION").getString();
          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Cleared even on error so the next validation looks the class up again.
          selectedProductClass = null;
        }
      }
    }

  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet componentDataSet, Column column) {
      RecordSet productClassRecordSet;

      if ((productClassRecordSet = ProductClassSelectDialog.selectEr(
          SalesIntentFrame.this, restrictionType, selectParams,
          conditionTree, false, false)) == null) {
        return null;
      }

      selectedProductClass = productClassRecordSet.getRecord(0);
      Variant prodClsCodeValue = new Variant(Variant.STRING);
      prodClsCodeValue.setString(selectedProductClass.getField("PROD_CLS_CODE").getString());

      return prodClsCodeValue;
    }

  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculatePrice(column);
    }

  }

  private class DetailDataSetTaxRateColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculateAmounts(column);
    }

  }

  /**
   * Tax on a line: recalculated when changed, and kept below VAL when validated.
   */
  private class DetailDataSetTaxColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalculateAmounts(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception, DataSetException {
      // A missing tax becomes zero when VAL and TAX_RATE are both known.
      if (newValue.isNull()) {
        if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
          newValue.setBigDecimal(BigDecimal.ZERO);
        }
      } else if (newValue.getBigDecimal().abs().compareTo(
          dataSet.getBigDecimal("VAL").abs()) >= 0) {
        // A tax at least as large as VAL, compared by absolute value, is replaced by half of VAL:
        // VAL 100 with tax 120 becomes 50.
        newValue.setBigDecimal(new BigDecimal(dataSet.getBigDecimal("VAL")
            .doubleValue() / 2));
      }
    }

  }

  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        ClassLoader loader = getClass().getClassLoader();
        putValue(SMALL_ICON, new ImageIcon(loader
            .getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    /**
     * Imports a collector file on a worker thread while a ProcessingDialog is shown, adding each
     * code's quantity to the detail lines.
     */
    public void actionPerformed(ActionEvent e) {
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }

      // Shared with the dialog: 0 means running. After a failure the worker waits until the dialog
      // stores another value: 2 retries the record, 3 skips it, anything else ends the import and
      // stores 4.
      final ObjectHolder stateHolder = new ObjectHolder();
      stateHolder.object = 0;

      final ProcessingDialog dialog = new ProcessingDialog();
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String exceptionMessage = null;

          try {
            FormattedData formattedData;
            // Uploads from the configured device; the format file is read first, then the uploaded
            // file is loaded through it.
            String localFileName = DataCollectorFactory.getDevice(dataCollectorId).uploadFile();

            InputStream inputStream = ResourceLocater
                .loadStream(importFormatName + ".format");
            formattedData = new FormattedData(inputStream);
            inputStream.close();

            inputStream = new FileInputStream(localFileName);
            formattedData.load(inputStream);
            inputStream.close();

            RecordSet importedRecordSet = formattedData.getData();

            final VariantHolder throwableHolder = new VariantHolder();
            final VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();

            RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession());
            final Box box = rmiProxy.newStub(Box.class);
            final VariantHolder boxRecordSetsHolder = new VariantHolder();
            TransientRecordSet[] boxRecordSets = new TransientRecordSet[3];
            boxRecordSets[1] = new TransientRecordSet();
            boxRecordSetsHolder.value = boxRecordSets;

            final DataRow locatorRow = new DataRow(detailDataSet, "PROD_CODE");
            int i = 0;
            // Counts the lines already posted for the current code, so retrying a half-processed
            // box resumes at the failed line; with a three-product box failing on the third, the
            // retry starts there.
            final int[] postedCount = new int[1];
            while ((i < importedRecordSet.recordCount())
                && ((Integer) stateHolder.object == 0)) {
              final ObjectHolder resultHolder = new ObjectHolder();
              resultHolder.object = true;

              final Record record = importedRecordSet.getRecord(i);

              // Each record is applied on the event thread with invokeAndWait, because the data
              // set and its listeners belong to the UI.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String prodCode = record.getField("PROD_CODE").getString();
                    BigDecimal qty = record.getField("QTY").getNumber();
                    boolean isSet = false;
                    RecordSet recordSet;

                    // A box code expands into the products it contains
                    if (boxCodePattern.matcher(prodCode).matches()
                        && box.get(prodCode, boxRecordSetsHolder,
                            throwableHolder)) {
                      // The box service returns three record sets; the second lists the box
                      // contents, with each QTY multiplied by the imported quantity.
                      recordSet = ((RecordSet[]) boxRecordSetsHolder.value)[1];
                      isSet = true;
                    } else if (!ProductHelper.getByNumber(prodCode, false,
                        null, recordSetHolder, throwableHolder)) {
                      throw new Exception((String) throwableHolder.value);
                    } else {
                      recordSet = (RecordSet) recordSetHolder.value;
                    }

                    for (int j = postedCount[0]; j < recordSet.recordCount(); ++j) {
                      Record r = recordSet.getRecord(j);

                      prodCode = r.getField("PROD_CODE").getString();
                      locatorRow.setString("PROD_CODE", prodCode);
                      // An existing line for the code gets the quantity added; a new line is
                      // inserted, priced through fillPrices and given the quantity.
                      if (detailDataSet.locate(locatorRow, Locate.FIRST)) {
                        detailDataSet.editRow();
                        detailDataSet
                            .setBigDecimal("QTY", detailDataSet
                                .getBigDecimal("QTY").add(
                                    isSet ? (r.getField("QTY").getNumber())
                                        .multiply(qty) : qty));
                      } else {
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        fillPrices(detailDataSet);
                        detailDataSet.setBigDecimal("QTY",
                            isSet ? (r.getField("QTY").getNumber()).multiply(
                                qty) : qty);
                      }
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception e) {
                    // On error the open row is cancelled, the message goes to the dialog and the
                    // worker waits for the user's choice.
                    detailDataSet.cancel();
                    dialog.request(e.getMessage());
                    resultHolder.object = false;
                  }
                }
              });
              if ((Boolean) resultHolder.object) {
                postedCount[0] = 0;
                ++i;
              } else {
                synchronized (stateHolder) {
                  while ((Integer) stateHolder.object == 0) {
                    try {
                      stateHolder.wait();
                    } catch (InterruptedException ex) {
                      break;
                    }
                  }
                }
                if ((Integer) stateHolder.object == 2) {
                  stateHolder.object = 0;
                  // retry the same record
                } else if ((Integer) stateHolder.object == 3) {
                  stateHolder.object = 0;
                  postedCount[0] = 0;
                  ++i;
                } else {
                  stateHolder.object = 4;
                  break;
                }
              }
            }
          } catch (Exception e) {
            // An interruption ends the import without an error message.
            if (!(e instanceof InterruptedException)) {
              exceptionMessage = ExceptionFormat.format(e);
            }
          }

          try {
            // Closing the dialog and refreshing the current row happen on the event thread before
            // any error is shown.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }

          if (exceptionMessage != null) {
            final String message = exceptionMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(SalesIntentFrame.this, message,
                    getTitle(), JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      dialog.start(SalesIntentFrame.this, stateHolder, SalesIntentFrame.resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

  private class MasterDataSetEditListener extends EditAdapter
  {
    /**
     * A new header gets the owner unit from the session, and the SLI type when exactly one is
     * available.
     */
    public void inserted(DataSet ds)
    {
      ds.setBigDecimal("UNIT_ID", ownerId);
      ds.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().
                   getEnv("OWNER_CODE"));
      ds.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().
                   getEnv("OWNER_NAME"));
      if (sliTypeDataSet.rowCount() == 1)
        ds.setString("SLI_TYPE", sliTypeDataSet.getString("SLI_TYPE"));
    }
  }

  private class MasterDataSetSliTypeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Declining to clear the lines writes the old SLI_TYPE back into the new value.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception, DataSetException {
      if (!confirmAndClearDetail(DataModel.getDefault().getCaption(
          "SLI.SLI_TYPE"))) {
        newValue.setString(dataSet.getString("SLI_TYPE"));
      }
    }

    @Override
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // Copies the type's PSI_TYPE, generation and check flags, BXI_ENABLED and RQD_CTRL into the
      // header; a category fixed by the type replaces PROD_CAT_ID, otherwise it is cleared.
      puiTypeControl.loadType(variant.getString(), sliTypeDataSet);
      dataSet.setString("PSI_TYPE", puiTypeControl.psiType);
      dataSet.setString("SLI_AUTO_GEN",
          BoolStr.getString(puiTypeControl.sliAutoGen));
      dataSet.setString("SLI_AUTO_CHK",
          BoolStr.getString(puiTypeControl.sliAutoChk));
      dataSet.setString("PUI_AUTO_GEN",
          BoolStr.getString(puiTypeControl.puiAutoGen));
      dataSet.setString("PUI_AUTO_CHK",
          BoolStr.getString(puiTypeControl.puiAutoChk));
      dataSet.setString("BXI_ENABLED",
          BoolStr.getString(puiTypeControl.bxiEnabled));
      dataSet.setString("RQD_CTRL", puiTypeControl.rqdCtrl);
      if ((puiTypeControl.prodCatId != null)
          && (puiTypeControl.prodCatId.length() > 0)) {
        dataSet.setString("PROD_CAT_ID", puiTypeControl.prodCatId);
      } else {
        dataSet.setAssignedNull("PROD_CAT_ID");
      }
      showRowStatus();
    }
  }

  private class MasterDataSetRqdCtrlColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      clearRequiredDates(column);
      showRowStatus();
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Enabling bxi lines drops all detail lines and disabling drops all bxi lines; when enabled
     * while the detail tab is shown, the bxi tab is brought forward.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (BoolStr.getBoolean(newValue.getString())) {
        detailDataSet.deleteAllRows();
      } else {
        bxiTdDataSet.deleteAllRows();
      }
      if (BoolStr.getBoolean(newValue.getString())
          && (detailPane.getSelectedComponent() == detailPanel)) {
        detailPane.setSelectedComponent(bxiPanel);
      }
      showRowStatus();
    }
  }

  public SalesIntentFrame()
  {
    // pack() recomputes the size after layout, so these bounds mostly set the position.
    setBounds(0, 0, 720, 660);
    try
    {
      // Layout errors are printed and the form is still packed and shown.
      buildLayout();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    pack();
    UIHelper.enableHyperlink(hyperlinkLabel, true);
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Only detailDataSet is passed to the quantity loader; the two null arguments are left as the
    // loader's defaults.
    productInputPanel.quantityLoader =
      new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener = new ProductInputListener()
    {
      // Turns assisted input into detail lines. It does nothing while the grid is read-only and
      // posts the pending row first.
      public void input(RecordSet rs)
      {
        if (!detailTable.isEditable())
        {
          return;
        }
        detailDataSet.post();
        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < rs.recordCount(); i++)
        {
          currentProductRecord = rs.getRecord(i);
          String prodCode = currentProductRecord.getField("PROD_CODE").getString();
          BigDecimal qty = currentProductRecord.getField("QTY").getNumber();
          boolean needsUpdate = false;
          row.setString("PROD_CODE", prodCode);
          // An existing line for the code is updated: accumulative adds quantities, overwrite
          // replaces them, and otherwise the duplicate is reported as an error.
          if (detailDataSet.locate(row, 32))
          {
            if (accumulative || overwrite)
            {
              needsUpdate = true;
            }
            else
            {
              throw new DataSetException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                prodCode));
            }
            detailDataSet.editRow();
            detailDataSet.
              setBigDecimal("QTY", accumulative ?
                            detailDataSet.getBigDecimal("QTY").add(qty) : qty);
            detailDataSet.post();
            currentProductRecord = null;
            detailDataSet.goToRow(detailDataSet.getRow());
          }
          if (!needsUpdate)
          {
            BigDecimal[] oldPrices = null;
            // In the spread view, a new line of the product class already current copies that
            // row's prices instead of looking them up, so prices edited there carry over.
            if (detailTable.getDataSet() == detailTdDataSet &&
                detailTdDataSet.getBigDecimal("PROD_CLS_ID").
                equals(currentProductRecord.getField("PROD_CLS_ID").getNumber()))
            {
              oldPrices = new BigDecimal[]
                {
                detailTdDataSet.getBigDecimal("UNIT_PRICE"),
                detailTdDataSet.getBigDecimal("DISC_RATE"),
                detailTdDataSet.getBigDecimal("FNL_PRICE"),
                detailTdDataSet.getBigDecimal("TAX_RATE"),
                detailTdDataSet.getBigDecimal("MK_UNIT_PRICE")};
            }
            detailDataSet.insertRow(false);
            detailDataSet.setString("PROD_CODE", prodCode);
            currentProductRecord = rs.getRecord(i);
            if (oldPrices != null)
            {
              detailDataSet.setBigDecimal("UNIT_PRICE", oldPrices[0]);
              detailDataSet.setBigDecimal("DISC_RATE", oldPrices[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", oldPrices[2]);
              detailDataSet.setBigDecimal("TAX_RATE", oldPrices[3]);
              detailDataSet.setBigDecimal("MK_UNIT_PRICE", oldPrices[4]);
            }
            else
            {
              // Without copied prices, prices are filled here only in the spread view, because in
              // the plain view the PROD_CODE validator does it.
              if (detailTable.getDataSet() == detailTdDataSet)
                try
                {
                  fillPrices(detailDataSet);
                }
                catch (Exception ex)
                {
                  throw new DataSetException(ex.getMessage());
                }
            }
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };

    productBxiInputPanel.quantityLoader =
      new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet, null, null, null, null, null);
    productBxiInputPanel.listener = new ProductBxiInputListener()
    {
      // Turns assisted input into bxi lines, matched on class, colour, edition and EGN_STR, and
      // sets BOX the same way as QTY above.
      public void input(RecordSet rs)
      {
        if (!bxiTable.isEditable())
        {
          return;
        }
        bxiTdDataSet.post();
        DataRow row = new DataRow(bxiTdDataSet,
                                  new String[]
                                  {
                                  "PROD_CLS_CODE", "COLOR_ID",
                                  "EDITION", "EGN_STR"});
        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < rs.recordCount(); i++)
        {
          currentBxiRecord = rs.getRecord(i);
          String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          String satNum = currentBxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal box = currentBxiRecord.getField("BOX").getNumber();
          boolean needsUpdate = false;
          row.setString("PROD_CLS_CODE", prodClsCode);
          row.setBigDecimal("COLOR_ID", colorId);
          row.setString("EDITION", edition);
          row.setString("EGN_STR", egnStr);
          if (bxiTdDataSet.locate(row, 32))
          {
            if (accumulative || overwrite)
            {
              needsUpdate = true;
            }
            else
            {
              throw new DataSetException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                DataModel.getDefault().getCaption("BXI"),
                prodClsCode + colorCode + edition + egnStr));
            }
            bxiTdDataSet.editRow();
            bxiTdDataSet.
              setBigDecimal("BOX", accumulative ?
                            bxiTdDataSet.getBigDecimal("BOX").add(box) : box);
            bxiTdDataSet.post();
            bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
          }
          if (!needsUpdate)
          {
            bxiTdDataSet.insertRow(false);
            currentBxiRecord = rs.getRecord(i);
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiTdDataSet.setString("EDITION", edition);
            bxiTdDataSet.setString("EGN_STR", egnStr);
            // A new line takes SAT_NUM when given, otherwise BLK_SPEC_NUM, otherwise fills the
            // QTY$ columns straight from EGN_STR.
            if (satNum.length() > 0)
              bxiTdDataSet.setString("SAT_NUM", satNum);
            else
              if (blkSpecNum.length() > 0)
                bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
              else
                SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
            bxiTdDataSet.setBigDecimal("BOX", box);
            bxiTdDataSet.post();
          }
        }
      }
    };
  }

  @Override
  protected void linkDetailDataSets()
  {
    // Adds the bxi grid to the base class maps, so its toolbar actions and row counter work like
    // those of the detail grid.
    super.linkDetailDataSets();
    detailDataSets.add(bxiTdDataSet);
    detailNewActions.put(bxiTdDataSet, bxiNewAction);
    detailBatchActions.put(bxiTdDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
    detailClearActions.put(bxiTdDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiTdDataSet, rowCountLabel);
  }

  protected Object prepareData() throws Exception
  {
    // Sets the entity class and the key columns that identify headers and lines when the base
    // class loads and compares them.
    entityClass = SalesIntent.class;
    keyColumns = new String[]
                       {"UNIT_ID", "SLI_NUM"};
    // Detail lines are unique by PROD_CODE; bxi lines by class, colour, edition and EGN_STR.
    detailKeyColumns.put(detailDataSet, new String[]
                         {"PROD_CODE"});
    detailKeyColumns.put(bxiTdDataSet, new String[]
                         {"PROD_CLS_CODE", "COLOR_ID",
                         "EDITION", "EGN_STR"});
    // load company record
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    Company company = proxy.newStub(Company.class);
    VariantHolder companyHolder = new VariantHolder();
    companyHolder.value = new TransientRecordSet();
    VariantHolder messageHolder = new VariantHolder();
    // The owner company record supplies DFLT_SL_WAREH_NUM as the last delivery warehouse default;
    // if it cannot be loaded, that default is skipped.
    if (company.get(ownerId, companyHolder, messageHolder))
      ownerUnitRecord = companyRecord = ((RecordSet)companyHolder.value).getRecord(0);
    // other parameters
    Object[] paras = new Object[15];
    paras[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    paras[1] = SysCodeHelper.getRecordSet("PSI_PROG");
    paras[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
    paras[3] = BusinessTypeHelper.getByUserDocType(null, "SLI");
    paras[4] = ColorHelper.getRecordSet();
    paras[5] = SpecHelper.getRecordSet();
    paras[7] = SpecHelper.getSpecValues();
    paras[8] = SpecHelper.getSpecCaptions();
    paras[9] = SpecHelper.getDefaultSpecNumber();
    paras[10] = SysCodeHelper.getRecordSet("EDITION");
    paras[11] = SysCodeHelper.getRecordSet("DOC_TYPE");
    paras[12] = ProductCategoryHelper.getRecordSet();
    paras[13] = SysCodeHelper.getRecordSet("ORD_TYPE");
    paras[14] = SatHelper.getRecordSet();

    // load data-level privilege field
    restrictionScope = restrictScope = auxText11 = dataPrivilegeField = SysParameterHelper.getValue("SALES_DATA_PRIVILEGE_FIELD");
    // load price source
    priceMode = priceSource = SysParameterHelper.getValue("PSI_PRICE_SOURCE").toUpperCase();
    // load price absentable flag
    allowNoPrice = priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue(
        "SALES_PRICE_ABSENTABLE"));
    // load negative quantity allowed flag
    allowNegativeQty = auxFlag1 = negativeQuantityAllowed = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
                                  get(new String[]
                                      {"SLI"}, null));
    // load default tax rate
    try
    {
      // A missing or malformed DEFAULT_TAX_RATE gives zero.
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue(
                                          "DEFAULT_TAX_RATE"));
    }
    catch (Exception ex)
    {
      defaultTaxRate = BigDecimal.ZERO;
    }
    // load productInputLockedAtWrongFormula
    productFreezeAtWrong = productInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                  get(new String[]
                                      {"SLI"}, null));
    // load productBxiInputLockedAtWrongFormula
    bxiFreezeAtWrong = productBxiInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                  get(new String[]
                                      {"SLI"}, null));

    // load bxiUnitBinding/bxiUnitVisible
    PatternedCodeTable bxiUnitBindingTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    bindVendeeToFreeBxi = bxiUnitBindingF = BoolStr.getBoolean(bxiUnitBindingTable
                                  .get(new String[]
                                       {"SLI", "F"}, null));
    bindVendeeToSatBxi = bxiUnitBindingV = BoolStr.getBoolean(bxiUnitBindingTable
                                  .get(new String[]
                                       {"SLI", "V"}, null));
    auxFlag9 = bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).
                                  get(new String[]
                                      {"SLI"}, null));

    // load freeProductBxiEnabled
    qtyEditable = freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).
                                  get(new String[]
                                      {"SLI"}, null));
    // load taxDirectlyEditable
    auxFlag12 = taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_TAX_DIRECTLY_EDITABLE"));
    // load masterNumberEditable
    masterComponents.put(numberTextField, BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_NUMBER_EDITABLE")).
        get(new String[]
            {"SLI"}, null)));

    // init productClassFormula
    extendedColumnsKey = auxText12 = productClassFormula = DocProductClassColumnsExtender.getFormula("SLI");
    // init bulkEnabled
    bulkBxiEnabled = auxFlag7 = bulkProductBxiEnabled = BoolStr.getBoolean(
        new PatternedCodeTable(SysParameterHelper.getValue(
        "BULK_PRODUCT_BXI_ENABLED")).
        get(new String[]
            {"SLI"}, null));
    // init bxiDisplayMode
    bxiDisplayMode = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).
        get(new String[]
            {"SLI"}, null);
    if (bxiDisplayMode == null)
    {
      bxiDisplayMode = "";
    }
    auxText1 = bxiDisplayMode;

    // init assortedStockUnitUnbinding
    assortedStockUnitUnbinding = SysParameterHelper.getValue(
        "ASSORTED_STOCK_UNIT_UNBINDING");

    // init productInputStockLimit and productBxiInputStockLimit
    auxText3 = productInputStockLimit = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).
        get(new String[]
            {"SLI"}, null);
    auxText4 = productBxiInputStockLimit = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).
        get(new String[]
            {"SLI"}, null);

    // parse defaultDaysFilter
    try {filterDays = defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue(
        "DEFAULT_DAYS_IN_DOC_FILTER"));}
    catch (Exception ex) {};

    // Collector device and format are looked up for DOC_DTL, not SLI.
    final String paramDocType = "DOC_DTL";
    dataCollectorId = auxText5 = dataCollectorDevice = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).
        get(new String[]{paramDocType}, null);
    importFormatName = auxText6 = dataCollectorFormatFile = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).
        get(new String[]{paramDocType}, null);

    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // Compiled once here; the import action matches each code against it.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    return paras;
  }
  private SalesIntentFrame.DetailImportFromDcAction detailImportFromDcAction =
      new DetailImportFromDcAction();

  protected void prepared(Object param) {
    Object[] params = (Object[]) param;
    // Loads each lookup set through its aux alias: 0 boolean, 1 progress, 2 RQD_CTRL, 3 SLI types,
    // 4 colours, 5 specs, 10 editions, 11 document types, 12 categories, 13 order types, 14 sat
    // records.
    DataSetHelper.loadFromRecordSet(auxDataSet4, (RecordSet) params[0]);
    DataSetHelper.loadFromRecordSet(auxDataSet3, (RecordSet) params[1]);
    DataSetHelper.loadFromRecordSet(auxDataSet6, (RecordSet) params[2]);
    DataSetHelper.loadFromRecordSet(auxDataSet5, (RecordSet) params[3]);
    DataSetHelper.loadFromRecordSet(auxDataSet2, (RecordSet) params[4]);
    DataSetHelper.loadFromRecordSet(auxDataSet1, (RecordSet) params[5]);
    DataSetHelper.loadFromRecordSet(auxDataSet9, (RecordSet) params[10]);
    DataSetHelper.loadFromRecordSet(auxDataSet7, (RecordSet) params[11]);
    DataSetHelper.loadFromRecordSet(auxDataSet12, (RecordSet) params[12]);
    DataSetHelper.loadFromRecordSet(auxDataSet11, (RecordSet) params[13]);
    DataSetHelper.loadFromRecordSet(auxDataSet10, (RecordSet) params[14]);

    // Columns carried with the class key of a spread row; extend appends the extra class columns
    // named by the formula.
    StringBuffer keyColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
    DocProductClassColumnsExtender.extend(auxText12, detailDataSet, keyColumns, null);

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // SPEC_NUM is named as the expanded key, so each spec value gets its own QTY column, and VAL,
    // TAX and MKV are summed value columns.
    detailTdDataSet.setKeyColumns(
        new String[] { "PROD_CLS_CODE:*=" + keyColumns.toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "TAX=S", "MKV=S" });
    detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
    // Spec values, captions and the default spec come from slots 7, 8 and 9 of the prepared array.
    detailTdDataSet.setExpandedKeyValues((ArrayList) params[7]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap) params[8]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) params[9]);

    auxDataSet8.getColumn("QTY").setReadOnly(!qtyEditable);

    keyColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(auxText12, auxDataSet8, keyColumns, null);

    if (auxFlag7) {
      auxDataSet8.getColumn("BLK_SPEC_NUM").setVisible(1);
      auxDataSet8.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    if (auxText1.equalsIgnoreCase("N") || auxText1.equalsIgnoreCase("B"))
      auxDataSet8.getColumn("SAT_NAME").setVisible(1);

    // False only when qtyEditable is false and the display mode is N; it shapes the bxi QTY column
    // declaration and whether the input panel shows bxi detail.
    boolean auxFlag14 = qtyEditable || !auxText1.equalsIgnoreCase("N");

    bxiTdDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + keyColumns.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
    bxiTdDataSet.setValueColumns(new String[] { "QTY=" + (auxFlag14 ? "#" : "") + "S" });
    bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    bxiTdDataSet.setExpandedKeyValues((ArrayList) params[7]);
    bxiTdDataSet.setExpandedKeyCaptions((HashMap) params[8]);
    bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    bxiTdDataSet.setDefaultExpandedKeyValue((Variant) params[9]);

    try {
      // Wrap the existing listener so the box quantity and value are calculated after it
      final CalcFieldsListener previousListener = bxiTdDataSet.getCalcFieldsListener();
      if (previousListener != null)
        bxiTdDataSet.removeCalcFieldsListener(previousListener);
      bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow detailDataSet, DataRow bxiDataSet, boolean complete) {
          if (previousListener != null)
            previousListener.calcFields(detailDataSet, bxiDataSet, complete);

          if (detailDataSet.isNull("BOX")) {
            bxiDataSet.setAssignedNull("BOX_QTY");
            bxiDataSet.setAssignedNull("BOX_VAL");
          } else {
            bxiDataSet.setBigDecimal("BOX_QTY",
                detailDataSet.getBigDecimal("BOX").multiply(bxiDataSet.getBigDecimal("QTY$SUM")));
            bxiDataSet.setBigDecimal("BOX_VAL",
                detailDataSet.getBigDecimal("FNL_PRICE").multiply(bxiDataSet.getBigDecimal("BOX_QTY")));
          }
        }
      });
    } catch (Exception e) {
    }
    // The bxi footer labels are bound only now, once the sum columns exist on bxiTdDataSet.
    boxSumLabel.setColumnName("BOX_SUM");
    auxDataLabel7.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");

    auxDataSet8.getColumn("QTY").setReadOnly(false);

    suspendLabel.setVisible(false);
    cancelLabel.setVisible(false);

    // When price view control is on and the user lacks DOC_SALES_PRICE_VIEW, price and value
    // columns are hidden and the total fields unbound.
    boolean valid = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_SALES_PRICE_VIEW_CONTROL"));
    VariantHolder holder = new VariantHolder();
    if (valid && !SysUserPaHelper.validate(null, "DOC_SALES_PRICE_VIEW", Global.UNKNOWN_ID, holder)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("MKV").setVisible(0);
      detailDataSet.getColumn("TAX_RATE").setVisible(0);
      detailDataSet.getColumn("TAX").setVisible(0);
      auxLabel4.setVisible(false);
      infoLabel.setVisible(false);

      bxiTdDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bxiTdDataSet.getColumn("DISC_RATE").setVisible(0);
      bxiTdDataSet.getColumn("FNL_PRICE").setVisible(0);
      bxiTdDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_TAX").setVisible(0);
      masterDataSet.getColumn("TTL_MKV").setVisible(0);
      auxLabel23.setVisible(false);
      auxDataLabel5.setVisible(false);

      auxTextField7.setColumnName(null);
      ttlMkvField.setColumnName(null);
      auxTextField5.setColumnName(null);
    }

    // doClick fires the same listeners as a user click, so default views open exactly as a manual
    // choice would.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
      spreadCheckBox.doClick();
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
      assistInputCheckBox.doClick();
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
      autoCheckBox.doClick();
    productBxiInputPanel.setBxiDetailVisible(auxFlag14);
    productInputPanel.setStockLimit(auxText3);
    productBxiInputPanel.setStockLimit(auxText4);
    productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

    if (!auxFlag9) {
      bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }

    if (auxFlag12)
      detailDataSet.getColumn("TAX").setEditable(true);

    // The filter gets SALES_INTENT_VIEW as PRIV_SALES_INTENT only when the privilege scope
    // includes VENDEE.
    dataSetFilterPanel.getVariables().put("PRIV_SALES_INTENT", auxText11.equals("VENDEE")
        || auxText11.equals("VENDEE AND WAREHOUSE") ? "SALES_INTENT_VIEW" : null);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder holder = new VariantHolder();
    // General privileges are checked against Global.UNKNOWN_ID; row-level checks use
    // checkScopePrivilege.
    canView = SysUserPaHelper.validate(null, "SALES_INTENT_VIEW", Global.UNKNOWN_ID, holder);
    canInsert = SysUserPaHelper.validate(null, "SALES_INTENT_ADD", Global.UNKNOWN_ID, holder);
    canModify = SysUserPaHelper.validate(null, "SALES_INTENT_MODIFY", Global.UNKNOWN_ID, holder);
    canDelete = SysUserPaHelper.validate(null, "SALES_INTENT_DELETE", Global.UNKNOWN_ID, holder);
    purchaseTurnAllowed = canTurnToPurchase = SysUserPaHelper.validate(null, "PURCHASE_INTENT_ADD", Global.UNKNOWN_ID, holder);
  }

  /**
   * Checks a privilege against the current header. VENDEE checks the vendee, WAREHOUSE checks the
   * delivery warehouse, VENDEE AND WAREHOUSE requires both, and any other scope accepts either. A
   * missing id is checked as Global.UNKNOWN_ID.
   */
  private boolean checkScopePrivilege(String priv, VariantHolder<String> holder) {
    if (auxText11.equals("VENDEE")) {
      return SysUserPaHelper.validate(null, priv,
          masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"),
          holder);
    } else if (auxText11.equals("WAREHOUSE")) {
      return SysUserPaHelper.validate(null, priv,
          masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
          holder);
    } else if (auxText11.equals("VENDEE AND WAREHOUSE")) {
      if (SysUserPaHelper.validate(null, priv,
          masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"),
          holder)
          && SysUserPaHelper.validate(null, priv,
              masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
              holder)) {
        return true;
      } else {
        return false;
      }
    } else {
      if (SysUserPaHelper.validate(null, priv,
          masterDataSet.isNull("VENDEE_ID") ? Global.UNKNOWN_ID : masterDataSet.getBigDecimal("VENDEE_ID"),
          holder)
          || SysUserPaHelper.validate(null, priv,
              masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
              holder)) {
        return true;
      }
      return false;
    }
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // An empty list outside a new row disables every workflow action.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      turnToPurchaseAction.setEnabled(false);
    }
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

    // The detail grid is editable only without bxi lines, since beforeSave rebuilds it from them.
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();

    boolean auxFlag13;
    // Import needs a usable new-line action and both collector settings.
    auxFlag13 = detailNewAction.isEnabled() && auxText5 != null && auxText5.length() > 0 && auxText6 != null
        && auxText6.length() > 0;
    detailImportFromDcAction.setEnabled(!auxFlag13);
    detailImportFromDcAction.setEnabled(auxFlag13);
  }

  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // A header can be modified only at PG, and neither suspended nor cancelled.
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    }

    return false;
  }

  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // Deletion is also allowed at CN.
    if ((progress.equals("PG") || progress.equals("CN"))
        && !suspended && !cancelled) {
      return true;
    }

    return false;
  }
  /**
   * Company currently in the unit scope; syncUnitScope compares it with the header's vendee.
   */
  private BigDecimal currentCompanyId = Global.UNKNOWN_ID;
  private BigDecimal auxBigDecimal1 = null;
  private BigDecimal auxBigDecimal2 = null;
  private String auxText13 = null;
  private BigDecimal auxBigDecimal3 = null;
  private PriceValue auxPriceValue2 = null;
  private PriceValue auxPriceValue1 = null;

  private boolean productFreezeAtWrong;

  private boolean bxiFreezeAtWrong;

  private JPanel logisticsPanel;

  private JdbTextField sliAutoChkField;

  private JLabel sliAutoChkLabel;

  private JdbTextField sliAutoGenDescField;

  private JLabel sliAutoGenLabel;
  // Built by the layout code; declared here with the types its uses need.
  private JdbLabel bxiQtySumLabel;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel bxiValSumLabel;
  private JButton detailImportButton;
  private JdbTextField endPsiNumField;
  private JLabel endPsiNumLabel;
  private JdbTextField endUnitNameField;
  private JLabel endUnitNameLabel;
  private JdbTextField endUnitNumField;
  private JLabel endUnitNumLabel;
  private JdbTextField endWarehNameField;
  private JLabel endWarehNameLabel;
  private JdbTextField endWarehNumField;
  private JLabel endWarehNumLabel;
  private JdbComboBox srcDocTypeCombo;
  private JLabel srcDocTypeLabel;
  private JLabel stPscNumLabel;
  private JdbTextField stPsiNumField;
  private JdbTextField stUnitNameField;
  private JLabel stUnitNameLabel;
  private JdbTextField stUnitNumField;
  private JLabel stUnitNumLabel;
  private JdbTextField stWarehNameField;
  private JLabel stWarehNameLabel;
  private JdbTextField stWarehNumField;
  private JLabel stWarehNumLabel;

  // Restricts the product input panels to the transfer given on the master row.
  private void updateExternalRestriction() {
    if (masterDataSet.getString("TFR_NUM").length() == 0) {
      restrictionType = null;
      selectParams = null;
    } else {
      restrictionType = "TFR";
      if (selectParams == null) {
        selectParams = new HashMap<String, Object> ();
      } else {
        selectParams.clear();
      }
      selectParams.put("TFR_NUM", masterDataSet.getString("TFR_NUM"));
      selectParams.put("PREELECTED", "T");
      if (!masterDataSet.isNull("VENDEE_ID")) {
        selectParams.put("PTP_ID", masterDataSet.getBigDecimal("VENDEE_ID"));
      }
    }
    productInputPanel.setExternalRestriction(restrictionType, selectParams);
    productBxiInputPanel.setExternalRestriction(restrictionType, selectParams);
  }

  // Puts the owner's and the vendee's company and warehouses into the unit scope of the assist panels.
  private void syncUnitScope() {
    BigDecimal companyId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("VENDEE_ID")) {
      companyId = masterDataSet.getBigDecimal("VENDEE_ID");
    }
    if (pssInfoPanel.getUnitScope().recordCount() > 0 &&
        currentCompanyId.compareTo(companyId) == 0) {
      return;
    }

    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    } else {
      pssInfoPanel.removeWarehouses(currentCompanyId);
      pssInfoPanel.removeCompany(currentCompanyId);
    }
    // Without a vendee, only the owner stays in scope.
    if (companyId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(companyId);
      pssInfoPanel.addWarehouses(companyId);
    }
    pssInfoPanel.refreshUnitScope();
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
    productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productBxiInputPanel.refreshUnitScope();
    // The delivery warehouse becomes the active unit whenever a header row exists.
    if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("DELIV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
    }
    // Stored last so the early return above recognises an unchanged vendee next time.
    currentCompanyId = companyId;
  }

  private void sendProductEvent() {
    // Sends class, colour and edition from the spread row, or the product id from a plain line,
    // and only while the info panel is on.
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

  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    // Navigation or cancelling can change TFR_NUM and VENDEE_ID, so the restriction and scope are
    // refreshed afterwards.
    updateExternalRestriction();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
  }

  @Override
  protected void afterCancel() {
    super.afterCancel();
    updateExternalRestriction();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"),
            null);
    }

    public void actionPerformed(ActionEvent event) {
      SalesIntentFrame.this.runIntentAction(confirmAction);
    }
  }

  private class BxiTdDataSetColumnChangeListener
    extends ColumnChangeAdapter {

/**
 * Runs on the bxi TdDataSet, so it also sees the spread QTY$ columns and keeps SAT, bulk spec and
 * quantities consistent.
 */
public void validate(DataSet dataSet, Column column,
                         Variant variant) {
    // A sat number replaces any bulk spec, fills the quantities from the sat's EGN_STR and stores
    // SAT_ID and EGN_STR.
    if (column.getColumnName().equals("SAT_NUM")) {
      dataSet.setAssignedNull("SAT_ID");

      if (variant.getString().length() == 0) {
        return;
      }

      if (!dataSet.isNull("BLK_SPEC_ID")) {
        dataSet.setAssignedNull("BLK_SPEC_NUM");
      }

      Record sat = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
          variant.getString());
      String egnStr = sat.getField("EGN_STR").getString();
      SpecHelper.fillInEigenString(egnStr,
                                   dataSet,
                                   "QTY",
                                   true);
      dataSet.setBigDecimal("SAT_ID", sat.getField("SAT_ID").getNumber());
      dataSet.setString("EGN_STR",
                        egnStr);
    }
    else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
      // Clearing a bulk spec also drops a SAT_ID equal to Global.UNKNOWN_ID, the marker bulk rows
      // carry.
      if (variant.isNull() || variant.getString().length() <= 0) {
        dataSet.setAssignedNull("BLK_SPEC_ID");
        if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").
            compareTo(Global.UNKNOWN_ID) == 0) {
          dataSet.setAssignedNull("SAT_ID");
        }
        return;
      }

      if (auxRecord10 == null) {
        VariantHolder rs = new VariantHolder();
        rs.value = new TransientRecordSet();
        VariantHolder reason = new VariantHolder();

        try {
          // Resolves the product for class, colour, '#' plus spec number and edition, to get the
          // spec id.
          if (!ProductHelper.getByNumber(
              new Object[] {
              dataSet.getString("PROD_CLS_CODE"),
              dataSet.getString("COLOR_CODE"),
              "#" + variant.getString(),
              dataSet.getString("EDITION")},
              false, null, rs, reason)) {
            throw new Exception( (String) reason.value);
          }

          auxRecord10 = ( (RecordSet) rs.value).getRecord(0);
        }
        catch (Exception e) {

          throw new DataSetException(e.getMessage());
        }
      }

      BigDecimal specId = auxRecord10.getField("SPEC_ID").getNumber();
      auxRecord10 = null;
      dataSet.setAssignedNull("SAT_NUM");
      dataSet.setAssignedNull("BLK_SPEC_ID");
      // A bulk row has one unit of one spec: spec 45 gives EGN_STR 45=1, with SAT_ID set to the
      // Global.UNKNOWN_ID marker.
      String egnStr = specId + "=1";
      SpecHelper.fillInEigenString(egnStr,
                                   dataSet,
                                   "QTY",
                                   true);
      dataSet.setBigDecimal("SAT_ID",
                            Global.UNKNOWN_ID);
      dataSet.setString("EGN_STR",
                        egnStr);
      dataSet.setBigDecimal("BLK_SPEC_ID", specId);
    }
    else if (column.getColumnName().startsWith("QTY$")) {
      // Changing a spec quantity of a sat-based row detaches it from the sat, clearing SAT_ID,
      // SAT_NUM and any bulk spec.
      if (!dataSet.isNull("SAT_ID")) {
        if (!variant.isNull() && !dataSet.isNull(column.getColumnName()) && variant.getBigDecimal().compareTo(
                    dataSet.getBigDecimal(column.getColumnName())) != 0
            || variant.isNull() != dataSet.isNull(column.getColumnName())) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      }
    }
    else if (column.getColumnName().equals("BOX")) {
      // BOX below zero is rejected unless negative quantities are allowed.
      if (!variant.isNull()
          && ! auxFlag1
          && variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format
                                   (DataModel.getDefault().getSentence(
                                       "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption(
                                        "PSI_BXI.BOX"), 0));
      }
    }
  }

}

  private class DetailDataSetNavigationListener
    implements NavigationListener {

  public void navigated(NavigationEvent e) {
    if (!spreadCheckBox.isSelected()) {
      sendProductEvent();
    }
  }

}

  private class DetailDataSetColorCodeColumnCustomEditListener
    implements ColumnCustomEditListener {

  /**
   * Without a product class, every colour is offered; with one, only its colours. The record is
   * kept for the COLOR_ID validator.
   */
  public Variant customEdit(DataSet dataSet, Column column) {
    RecordSet rs = null;
    if (dataSet.isNull("PROD_CLS_ID")) {
      rs = ProductColorSelectDialog.select(SalesIntentFrame.this,
                                           null, false, false);
    }
    else {
      rs = ColorInProductSelectDialog.select(SalesIntentFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
    }

    if (rs != null) {
      auxRecord8 = rs.getRecord(0);
      Variant tem = new Variant(Variant.STRING);
      tem.setString(auxRecord8.getField("COLOR_CODE").getString());
      return tem;
    }
    else {
      return null;
    }
  }
}

  private class DetailDataSetEditionColumnCustomEditListener
    implements ColumnCustomEditListener {

  /**
   * Editions can be chosen only once a product class is set.
   */
  public Variant customEdit(DataSet dataSet, Column column) {
    if (dataSet.isNull("PROD_CLS_ID")) {
      return null;
    }

    RecordSet rs = EditionInProductSelectDialog.select(SalesIntentFrame.this,
        dataSet.getBigDecimal("PROD_CLS_ID"), false);
    if (rs != null) {
      auxRecord9 = rs.getRecord(0);
      Variant tem = new Variant(Variant.STRING);
      tem.setString(auxRecord9.getField("EDITION").getString());
      return tem;
    }
    else {
      return null;
    }
  }
}

  private class DetailDataSetColorIdColumnChangeListener
    extends ColumnChangeAdapter {

  public void validate(DataSet dataSet, Column column,
                       Variant variant) throws RemoteException {

    // Without a colour record from the dialog, the class must be set and the class and colour pair
    // is checked through ProductColorHelper.
    if (auxRecord7 == null
        && auxRecord11 == null) {
      if (!variant.isNull()) {
        if (auxRecord8 == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(
                dataSet.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder rs = new VariantHolder();
          VariantHolder reason = new VariantHolder();

          if (!ProductColorHelper.get(new Object[] {
                                      dataSet.getBigDecimal("PROD_CLS_ID"),
                                      variant.getBigDecimal()},
                                      rs, reason)) {
            throw new RuntimeException( (String) reason.value);
          }

          auxRecord8 = ( (RecordSet) rs.value).getRecord(0);
        }

        try {
          // The colour record fills the class columns when the row has no class yet.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  auxRecord8.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                              auxRecord8.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                              auxRecord8.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                              auxRecord8.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  auxRecord8.getField("QTY_DIGIT").
                                  getNumber());
          }

          String edition = null;
          // A single-edition colour whose edition differs from the row replaces the row's edition.
          if (!BoolStr.getBoolean(auxRecord8.getField("MULTI_EDITION").
                                  getString())
              && !auxRecord8.getField("EDITION").isNull()
              && !auxRecord8.getField("EDITION").getString().equals(dataSet.
              getString("EDITION"))) {
            edition = auxRecord8.getField("EDITION").getString();
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally {
          auxRecord8 = null;
        }
      }
    }
  }
}

  private class DetailDataSetDiscRateColumnChangeListener
    extends ColumnChangeAdapter {

  /**
   * Changing the discount recomputes FNL_PRICE from the unit price.
   */
  public void changed(DataSet dataSet, Column column,
                      Variant variant) {
      
    recalculatePrice(column);
  }
}//end. class DetailDataSetDiscRateColumnChangeListener

  private class DetailDataSetFnlPriceColumnChangeListener
    extends ColumnChangeAdapter {

 

/**
 * A final price change first adjusts the discount, then the amounts.
 */
public void changed(DataSet dataSet, Column column,
                      Variant variant) {
    recalculatePrice(column);
    recalculateAmounts(column);
  }
}//end. class  DetailDataSetFnlPriceColumnChangeListener

  private class DetailDataSetMkUnitPriceColumnChangeListener
    extends ColumnChangeAdapter {

  public void changed(DataSet dataSet, Column column,
                      Variant variant) {
    recalculateAmounts(column);
  }
}//end. class DetailDataSetMkUnitPriceColumnChangeListener

  private class DetailAssisInputCheckItemListener
	implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
		    // Showing the panel refreshes its unit scope; hiding it leaves the scope as it was.
		    productInputPanel.setVisible(assistInputCheckBox.isSelected());
		    if (productInputPanel.isVisible()) {
		        syncUnitScope();
		    }	
	}
}//end. class DetailAssisInputCheckItemListener

  private class DetailAssisInfoCheckItemListener
	implements ItemListener {
	
	public void itemStateChanged(ItemEvent e) {
	    pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
	    if (pssInfoPanel.isVisible()) {
	    	syncUnitScope();
	    	sendProductEvent();
	    }
	}
}//end. class DetailAssisInfoCheckItemListener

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

  private class TurnToPurchaseAction extends AbstractAction {
    TurnToPurchaseAction() {
      super(MessageFormat.format(DataModel.getDefault()
          .getCaption("TRANSFER_TO"), DataModel.getDefault()
          .getCaption("PUI")), null);
    }

    /**
     * Passes the header key and defaults for VENDER_ID and DELIV_WAREH_NUM to the transfer dialog,
     * and disables the action after a successful transfer.
     */
    public void actionPerformed(ActionEvent e) {
      Object[] docPk = new Object[] {
               ownerId, masterDataSet.getString("SLI_NUM")
      };
      HashMap newColumnValueHashMap = new HashMap();

      newColumnValueHashMap.put("VENDER_ID",
          masterDataSet.getBigDecimal("VENDER_ID"));

      if (!masterDataSet.isNull("DELIV_WAREH_NUM")) {
        newColumnValueHashMap.put("DELIV_WAREH_NUM",
            masterDataSet.getString("DELIV_WAREH_NUM"));
      }

      if (SalesIntentTransferDialog.transfer(SalesIntentFrame.this,
          docPk,
          newColumnValueHashMap)) {
        turnToPurchaseAction.setEnabled(false);
      }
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

  private class SliDocNumMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Only double clicks open the source document, and not for an empty number or *.
      if (e.getClickCount() < 2) {
        return;
      }
      if (masterDataSet.getRowCount() > 0) {
        JdbTextField sliDocNumField = (JdbTextField) e.getSource();
        String docNum = sliDocNumField.getText().trim();

        if ((docNum.length() <= 0) || (docNum.equals("*"))) {
          return;
        }

        String docType = masterDataSet.getString("SRC_DOC_TYPE");
        BigDecimal unitId =
            masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");

        // Opens the document of type SRC_DOC_TYPE keyed by source unit and number.
        DocHelper.showByKey(SalesIntentFrame.this, docType,
            new Object[] {
                    unitId, docNum
        });
      }
    }
  }

  // 作废
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"),
            null);
    }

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

  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * bxi product codes go through the detail PROD_CODE validator, which leaves prices alone for
     * this data set.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      SalesIntentFrame.this.detailDataSet.getColumn("PROD_CODE")
          .getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }

    /**
     * Rounds to QTY_DIGIT like the detail QTY validator, but without the sign check.
     */
    public void validate(DataSet dataSet, Column column,
                         Variant newValue) {
      if (!newValue.isNull()) {
        int digit = dataSet.getBigDecimal("QTY_DIGIT").
            intValue();
        newValue.setBigDecimal(newValue.getBigDecimal().
                               setScale(digit, BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = SalesIntentFrame.this.detailDataSet.getColumn("EDITION")
          .getColumnCustomEditListener()
          .customEdit(dataSet, column);
      return result;
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }
  }

  /**
   * Checks lines before posting: required fields first, each bringing its tab forward, then
   * numbering and price rules.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                  ReadRow savedRow)
    throws Exception {
    if (dataSet == detailDataSet) {
      if (row
        .getString("PROD_CODE")
        .length() ==
        0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane
            .setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("PROD_CODE"),
                          detailTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane
            .setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("UNIT_PRICE"),
                          detailTable);
      }
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane
            .setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("TAX_RATE"),
                          detailTable);
      }
      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane
            .setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("QTY"),
                          detailTable);
      }
      // New lines get the next LINE_NUM and ROW_NUM: with MAX_LINE_NUM 7, a new line gets 8.
      if (row.isNull("LINE_NUM")) {
        row
          .setBigDecimal("LINE_NUM",
                   dataSet
                   .getBigDecimal("MAX_LINE_NUM")
                   .add(new BigDecimal(1)));
      }
      if (row.isNull("ROW_NUM")) {
        row
          .setBigDecimal("ROW_NUM",
                   dataSet
                   .getBigDecimal("MAX_ROW_NUM")
                   .add(BigDecimal.ONE));
      }

      DocChecker
        .validatePrice(row,
                 null);
    }

    if (dataSet == bxiTdDataSet) {
      if (row
        .getString("PROD_CLS_CODE")
        .length() ==
        0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane
            .setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("PROD_CLS_CODE"),
                          bxiTable);
      }
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane
            .setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("COLOR_CODE"),
                          bxiTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane
            .setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("UNIT_PRICE"),
                          detailTable);
      }
      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane
            .setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("DISC_RATE"),
                          detailTable);
      }
      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane
            .setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("BOX"),
                          bxiTable);
      }
      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane
            .setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("TAX_RATE"),
                          bxiTable);
      }
      if (!satIdOptional) {
        if (!row.isNull("SAT_ID")) {
          ;
        } else {
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane
              .setSelectedComponent(bxiPanel);
          }
          throw new ColumnRequiredException(row
                            .getColumn("SAT_NUM"), //Yes, it's SAT_NUM
                            bxiTable);
        }
      }

      // The eigen string is recomputed from QTY$ columns for rows without SAT_ID; sat rows have
      // the owner prefix stripped instead. An empty result is an error.
      String egnStr = row.getString("EGN_STR");
      String bareEigenStr =
      row.isNull("SAT_ID") ?
      SpecHelper
      .calculateEigenString(row,
                  "SPEC_GRP_ID",
                  "QTY") :
      SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));

      if (bareEigenStr.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane
            .setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row
                          .getColumn("EGN_STR"),
                          bxiTable);
      }

      // UNIT_QTY stores the spread total QTY$SUM.
      row
        .setBigDecimal("UNIT_QTY",
                 row.getBigDecimal("QTY$SUM"));

      // Bulk rows keep their EGN_STR. Otherwise an owner already in EGN_STR is rebound when
      // ASSORTED_STOCK_UNIT_UNBINDING is unset, N, or S with a foreign owner; free rows are
      // checked and optionally bound to the vendee, and sat rows likewise.
      if (row
        .isNull("BLK_SPEC_ID")) {
        BigDecimal ownerId =
        SpecHelper.getEigenStringOwner(egnStr);

        if (ownerId != null &&
          (assortedStockUnitUnbinding == null ||
           assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
           (assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
            ownerId.compareTo(this.ownerId) !=
            0))) {
          bareEigenStr =
          SpecHelper
          .bindEigenStringOwner(bareEigenStr,
                      ownerId);
        } else if (row
               .isNull("SAT_ID")) {
          SpecHelper
            .checkFreeBxi(row
                    .getBigDecimal("UNIT_QTY"));

          if (bindVendeeToFreeBxi) {
            bareEigenStr =
            SpecHelper
            .bindEigenStringOwner(bareEigenStr,
                        masterDataSet
                        .getBigDecimal("VENDEE_ID"));
          }
        } else if (bindVendeeToSatBxi) {
          bareEigenStr =
          SpecHelper
          .bindEigenStringOwner(bareEigenStr,
                      masterDataSet
                      .getBigDecimal("VENDEE_ID"));
        }

        row
          .setString("EGN_STR",
                 bareEigenStr);
      }

      DocChecker
        .validatePrice(row,
                 null);
    }
  }

  /**
   * Keeps UNIT_PRICE times DISC_RATE equal to FNL_PRICE, in double arithmetic: editing unit or
   * discount sets the final price, and editing the final price adjusts the discount.
   */
  private void recalculatePrice(Column column) {
    //(UNIT_PRICE, DISC_RATE) <-> FNL_PRICE

    if (this.priceEditingColumn != null) {
      return;
    }

    // The guard stops the listeners of the columns written here from reentering; the FNL_PRICE
    // listener can still recompute amounts.
    this
      .priceEditingColumn = column.getColumnName();

    try {
      DataSet dataSet =
      column.getDataSet();

      if (this.priceEditingColumn
        .equals("UNIT_PRICE") ||
        this.priceEditingColumn
        .equals("DISC_RATE")) {
        if (dataSet
          .isNull("UNIT_PRICE") ||
          dataSet
          .isNull("DISC_RATE")) {
          dataSet
            .setAssignedNull("FNL_PRICE");
        } else {
          dataSet
            .setBigDecimal("FNL_PRICE",
                     new BigDecimal(dataSet
                            .getBigDecimal("UNIT_PRICE")
                            .doubleValue() *
                            dataSet.getBigDecimal("DISC_RATE")
                            .doubleValue()));
        }
      }

      if (this.priceEditingColumn
        .equals("FNL_PRICE")) {
        // A null final price clears unit and discount. With no unit price, the unit becomes the
        // final price and the discount 1. Otherwise the discount is final over unit: 60 over 80
        // gives 0.75.
        if (dataSet
          .isNull("FNL_PRICE")) {
          dataSet
            .setAssignedNull("UNIT_PRICE");
          dataSet
            .setAssignedNull("DISC_RATE");
        } else if (dataSet
               .isNull("UNIT_PRICE") ||
               dataSet
               .getBigDecimal("UNIT_PRICE")
               .doubleValue() ==
               0.0) {
          dataSet
            .setBigDecimal("UNIT_PRICE",
                     dataSet
                     .getBigDecimal("FNL_PRICE"));
          dataSet
            .setBigDecimal("DISC_RATE",
                     new BigDecimal(1));
        } else {
          dataSet
            .setBigDecimal("DISC_RATE",
                     new BigDecimal(dataSet
                            .getBigDecimal("FNL_PRICE")
                            .doubleValue() /
                            dataSet.getBigDecimal("UNIT_PRICE")
                            .doubleValue()));
        }
      }
    } finally {
      this.priceEditingColumn = null;
    }
  }

  /**
   * Derives VAL, TAX and MKV from QTY and prices, or TAX_RATE from an edited TAX, in double
   * arithmetic; the guard stops nested calls from the columns written.
   */
  private void recalculateAmounts(Column column) {
    //QTY, FNL_PRICE -> VAL
    //QTY, TAX_RATE, FNL_PRICE -> TAX
    //TAX, VAL -> TAX_RATE
    //QTY, MK_UNIT_PRICE -> MKV

    if (this.amountEditingColumn != null) {
      return;
    }

    DataSet dataSet =
    column.getDataSet();

    // Without a quantity, VAL, TAX and MKV are cleared, before the guard is set.
    if (dataSet
      .isNull("QTY")) {
      dataSet
        .setAssignedNull("VAL");
      dataSet
        .setAssignedNull("TAX");
      dataSet
        .setAssignedNull("MKV");

      return;
    }

    try {
      this.amountEditingColumn =
      column.getColumnName();

      if (this.amountEditingColumn
        .equals("QTY") ||
        this.amountEditingColumn
        .equals("FNL_PRICE")) {
        if (dataSet
          .isNull("FNL_PRICE")) {
          dataSet
            .setAssignedNull("VAL");
        } else {
          dataSet
            .setBigDecimal("VAL",
                     new BigDecimal(dataSet
                            .getBigDecimal("FNL_PRICE")
                            .doubleValue() *
                            dataSet.getBigDecimal("QTY")
                            .doubleValue()));
        }
      }

      if (this.amountEditingColumn
        .equals("QTY") ||
        this.amountEditingColumn
        .equals("TAX_RATE") ||
        this.amountEditingColumn
        .equals("FNL_PRICE")) {
        if (dataSet
          .isNull("TAX_RATE") ||
          dataSet
          .isNull("FNL_PRICE")) {
          dataSet
            .setAssignedNull("TAX");
        } else {
          // VAL includes tax: VAL 113 with rate 0.13 gives 113 / 1.13 * 0.13 = 13.
          dataSet
            .setBigDecimal("TAX",
                     new BigDecimal(dataSet
                            .getBigDecimal("VAL")
                            .doubleValue() /
                            (1.0 +
                             dataSet.getBigDecimal("TAX_RATE")
                             .doubleValue()) *
                            dataSet.getBigDecimal("TAX_RATE")
                            .doubleValue()));
        }
      }

      if (this.amountEditingColumn
        .equals("TAX")) {
        // An edited TAX sets the rate to TAX over VAL minus TAX: 13 over 100 gives 0.13.
        dataSet
          .setBigDecimal("TAX_RATE",
                   new BigDecimal(dataSet
                          .getBigDecimal("TAX")
                          .doubleValue() /
                          dataSet.getBigDecimal("VAL")
                          .subtract(dataSet.getBigDecimal("TAX"))
                          .doubleValue()));
      }

      if (this.amountEditingColumn
        .equals("QTY") ||
        this.amountEditingColumn
        .equals("MK_UNIT_PRICE")) {
        if (dataSet
          .isNull("MK_UNIT_PRICE")) {
          dataSet
            .setAssignedNull("MKV");
        } else {
          dataSet
            .setBigDecimal("MKV",
                     new BigDecimal(dataSet
                            .getBigDecimal("MK_UNIT_PRICE")
                            .doubleValue() *
                            dataSet.getBigDecimal("QTY")
                            .doubleValue()));
        }
      }
    } finally {
      this.amountEditingColumn = null;
    }
  }

  /**
   * SG empties REQD_DATE on every detail and bxi line with events off; PD empties the header date
   * instead.
   */
  private void clearRequiredDates(Column requiredControlColumn) {
    DataSet dataSet = requiredControlColumn.getDataSet();

    if (dataSet
      .getString("RQD_CTRL")
      .equals("SG")) {
      detailDataSet.enableDataSetEvents(false);

      try {
        detailDataSet.first();

        while (detailDataSet.inBounds()) {
          detailDataSet
            .setAssignedNull("REQD_DATE");
          detailDataSet.next();
        }
      } finally {
        detailDataSet
          .enableDataSetEvents(true);
      }

      bxiTdDataSet.enableDataSetEvents(false);

      try {
        bxiTdDataSet.first();

        while (bxiTdDataSet.inBounds()) {
          bxiTdDataSet
            .setAssignedNull("REQD_DATE");
          bxiTdDataSet.next();
        }
      } finally {
        bxiTdDataSet
          .enableDataSetEvents(true);
      }
    } else if (dataSet
           .getString("RQD_CTRL")
           .equals("PD")) {
      dataSet
        .setAssignedNull("REQD_DATE");
    }
  }

  /**
   * Asks before a property change empties the lines and returns false if declined. With no lines
   * it returns true without asking; autoEditing is off during the deletes and restored afterwards.
   */
  private boolean confirmAndClearDetail(String propname) {
    if (detailDataSet.getRowCount() > 0 ||
      bxiTdDataSet.getRowCount() > 0) {
      if (JOptionPane
        .showConfirmDialog(this,
                   MessageFormat
                   .format(DataModel
                       .getDefault()
                       .getSentence("MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                       propname),
                   getTitle(),
                   0,
                   3) !=
        0) {

        return false;
      }

      boolean autoEditing = this.autoEditing;

      this.autoEditing = false;

      try {
        detailDataSet.deleteAllRows();
        bxiTdDataSet.deleteAllRows();
      } finally {
        this.autoEditing = autoEditing;
      }
    }

    return true;
  }

  /**
   * Runs a workflow action on a worker, then reloads the result for the current or each selected
   * header.
   */
  private void runIntentAction(Action abstractAction) {
    final Action action =
    abstractAction;

    final int[] selectedRows =
    listTable.getSelectedRows();

    // Internal row ids are kept because positions can change while entities reload.
    final long masterInternalRow =
    masterDataSet.getInternalRow();

    final long[] selectedInternalRows =
    selectedRows.length > 1 ? new long[selectedRows.length] : null;

    worker
      .setWorker(new WireWorker.Worker() {
      public Object work()
        throws Throwable {
        String name = "";

        if (action instanceof ConfirmAction) {
          name = "confirm";
        } else if (action instanceof RedoAction) {
          name = "redo";
        } else if (action instanceof CheckAction) {
          name = "check";
        } else if (action instanceof UncheckAction) {
          name = "uncheck";
        } else if (action instanceof SuspendAction) {
          name = "suspend";
        } else if (action instanceof ResumeAction) {
          name = "resume";
        } else if (action instanceof AbolishAction) {
          name = "abolish";
        }

        // The SalesIntent method is found by name with the signature key, entity holder and
        // message holder.
        Method method =
        SalesIntent.class
        .getMethod(name,
               new Class[] {
               Object.class,
               VariantHolder.class,
               VariantHolder.class});

        VariantHolder messageHolder =
        new VariantHolder();

        VariantHolder entityHolder =
        new VariantHolder();

        SalesIntent salesIntent =
        new RMIProxy(Consumer
                      .getDefaultConsumer()
                      .getSession())
        .newStub(SalesIntent.class);

        if (selectedInternalRows != null) {
          boolean masterLoading =
          SalesIntentFrame.this.masterLoading;

          SalesIntentFrame.this.masterLoading =
          true;

          masterDataSet
            .enableDataSetEvents(false);

          Object[] entityHolderArray =
          new Object[selectedInternalRows.length];

          try {
            // Each selected row becomes current so buildKey uses its key; a failure stops the loop
            // and is reported, without undoing rows already processed.
            for (int i = 0; i < selectedInternalRows.length; ++i) {
              masterDataSet
                .goToRow(selectedRows[i]);
              selectedInternalRows[i] = masterDataSet.getInternalRow();

              entityHolder.value = new RecordSet[] {
                new TransientRecordSet(), null, null};

              if (((Boolean)method.invoke(salesIntent,
                            new Object[] {
                            buildKey(),
                            entityHolder,
                            messageHolder}))
                .
                booleanValue()) {
                entityHolderArray[i] = entityHolder.value;
              } else {
                throw new RemoteException((String)messageHolder.
                  value);
              }
            }
          } finally {
            masterDataSet
              .goToInternalRow(masterInternalRow);
            SalesIntentFrame.this.masterLoading =
            masterLoading;
            masterDataSet
              .enableDataSetEvents(true);
          }

          return entityHolderArray;
        } else {
          entityHolder.value =
          new RecordSet[] {
          new TransientRecordSet(),
          null, null};

          if (!((Boolean)method.invoke(salesIntent,
                         new Object[] {
                         buildKey(),
                         entityHolder,
                         messageHolder}))
            .
            booleanValue()) {
            throw new RemoteException((String)messageHolder
                          .value);
          }

          return entityHolder.value;
        }
      }
    });

    worker.setHook(new WireWorker.Hook() {
      public void hook(Object worked) {
        // The hook removes itself so later worker runs do not reload again.
        worker.setHook(null);

        if (selectedInternalRows != null) {
          boolean masterLoading =
          SalesIntentFrame.this.masterLoading;

          SalesIntentFrame.this.masterLoading =
          true;

          masterDataSet
            .enableDataSetEvents(false);

          try {
            for (int i = 0; i < selectedInternalRows.length; ++i) {
              // Each result reloads at the row it came from, then the original row is restored.
              masterDataSet
                .goToInternalRow(selectedInternalRows[i]);
              loadEntity((RecordSet[])((Object[])worked)[i]);
            }
          } finally {
            masterDataSet
              .goToInternalRow(masterInternalRow);
            SalesIntentFrame.this.masterLoading =
            masterLoading;
            masterDataSet
              .enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[])worked);
        }

        showStatus();
      }
    });

    worker.start();
  }

  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"),
            null);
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

  private class BxiDeleteAction
    extends AbstractAction {

  BxiDeleteAction() {
    super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
    if (!Beans.isDesignTime()) {
      putValue("SmallIcon", new ImageIcon(this.getClass().
                                          getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
    }
    putValue("ShortDescription",
             DataModel.getDefault().getCaption("DELETE_LINE"));
  }

  /**
   * Several selected rows are turned into internal ids first, because deleting shifts positions:
   * after deleting row 2, the old row 5 is at 4.
   */
  public void actionPerformed(ActionEvent e) {
    if (bxiTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bxiTable.getSelectedRows();
        long[] rows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            bxiTdDataSet.goToRow(selectedRows[i]);
            rows[i] = bxiTdDataSet.getInternalRow();
        }
        for (long row : rows) {
            bxiTdDataSet.goToInternalRow(row);
            bxiTdDataSet.deleteRow();
        }
    } else {
        bxiTdDataSet.deleteRow();
    }
  }
}

  private class BxiTdDataSetTdKeysValidateListener
    implements TdKeysValidateListener {

  /**
   * Reuses the spread-view key validator, so bxi rows get PROD_CODE by the same rule.
   */
  public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
    detailTdDataSet.getKeysValidateListener().
        validate(tdDataSet, row);
  }
}

  private class BxiTdDataSetLoadRowListener
    implements LoadRowListener {

  /**
   * Rebuilds derived columns of each loaded row: the colour code, the QTY columns from EGN_STR,
   * and for bulk rows the spec from the text before the first =, so 45=1 gives spec 45.
   */
  public void loadRow(int rowNo, ReadWriteRow row) {

    try {
      row.setString("COLOR_CODE",
                    ColorHelper.getByColorId(row.getBigDecimal(
          "COLOR_ID")).getField("COLOR_CODE").getString());
    }
    catch (Exception ex) {
    }

    String egnStr = row.getString("EGN_STR");
    SpecHelper.fillInEigenString(row.getString("EGN_STR"), row,
                                 "QTY", true);

    if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
      BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
      row.setBigDecimal("BLK_SPEC_ID",
                        specId);
      row.setString("BLK_SPEC_NUM",
                    SpecHelper.getBySpecId(specId).
                    getField("SPEC_NUM").getString());
    }
    else {
      row.setAssignedNull("BLK_SPEC_ID");
      row.setAssignedNull("BLK_SPEC_NUM");
    }

    // Resets the storage set with events off so no listener runs on the reset.
    auxDataSet8.enableDataSetEvents(false);
    try {
      auxDataSet8.reset();
    }
    finally {
      auxDataSet8.enableDataSetEvents(true);
    }
  }
}

  private class BxiTdDataSetStoreListener
    implements StoreListener {

  public void dataStored(StoreEvent e) {
    auxDataSet8.enableDataSetEvents(false);
    try {
      auxDataSet8.reset();
    }
    finally {
      auxDataSet8.enableDataSetEvents(true);
    }
  }
}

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
      bxiTdDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = SalesIntentFrame.this.detailDataSet.getColumn(
          "COLOR_CODE")
          .getColumnCustomEditListener()
          .customEdit(dataSet, column);
      return result;
    }
  }

  private class BxiBatchAction
      extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      this.putValue("ShortDescription",
                    DataModel.getDefault().getCaption("NEW_LINES"));
    }

    /**
     * Adds each chosen bxi item as a new line with BOX 1, after cancelling an empty new row or
     * posting the current one.
     */
    public void actionPerformed(ActionEvent e) {
      HashMap<String, Object> extraParams = new HashMap<String, Object> ();
      extraParams.put("BULK_BXI_ENABLED", bulkBxiEnabled);

      RecordSet rs = ProductBxiSelectDialog.select(
          SalesIntentFrame.this,
          restrictionType,
          selectParams,
          conditionTree,
          extraParams, true, false);
      if (rs != null) {
        if (bxiTdDataSet.isEditingNewRow() && bxiTdDataSet.isNull("PROD_CLS_ID")) {
          bxiTdDataSet.cancel();
        } else {
          bxiTdDataSet.post();
        }
        bxiTdDataSet.last();

        for (int i = 0; i < rs.recordCount(); ++i) {
          selectedProductRecord = rs.getRecord(i);
          String prodClsCode = selectedProductRecord.getField("PROD_CLS_CODE").
              getString();
          BigDecimal colorId = selectedProductRecord.getField("COLOR_ID").getNumber();
          String edition = selectedProductRecord.getField("EDITION").getString();
          String eigenStr = selectedProductRecord.getField("EGN_STR").getString();
          String satNum = selectedProductRecord.getField("SAT_NUM").getString();
          String blkSpecNum = selectedProductRecord.getField("BLK_SPEC_NUM").getString();
          bxiTdDataSet.insertRow(false);
          selectedProductRecord = rs.getRecord(i);
          bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiTdDataSet.setString("EDITION", edition);
          bxiTdDataSet.setString("EGN_STR", eigenStr);
          // Same rule as assisted input: SAT_NUM, else BLK_SPEC_NUM, else QTY columns from
          // EGN_STR.
          if (satNum.length() > 0) {
            bxiTdDataSet.setString("SAT_NUM", satNum);
          } else if (blkSpecNum.length() > 0) {
            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(eigenStr, bxiTdDataSet, "QTY", true);
          }
          bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          bxiTdDataSet.post();
        }
      }
    }
  }

  private class BxiAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(autoCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculatePrice(column); // 重算价格
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * bxi class codes use the detail validator, including category check and price filling.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      SalesIntentFrame.this.detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculatePrice(column); // 重算价格
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = SalesIntentFrame.this.detailDataSet.getColumn(
          "PROD_CLS_CODE").getColumnCustomEditListener()
          .customEdit(dataSet, column);
      return result;
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant varNewValue) {
      SalesIntentFrame.this.recalculatePrice(column); // 重算价格
      SalesIntentFrame.this.recalculateAmounts(column); // 重算金额
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Offers the specs of the row's product class and returns the chosen SPEC_NUM.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = null;
      RecordSet rs = SpecInProductSelectDialog.
          select(SalesIntentFrame.this,
                 dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (rs != null) {
        selectedSpecRecord = rs.getRecord(0);
        result = new Variant(16);
        result.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
      }
      return result;
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * bxi colours use the detail COLOR_ID validator.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        DataSetException,
        Exception {
      SalesIntentFrame.this.detailDataSet.getColumn("COLOR_ID")
          .getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }
}

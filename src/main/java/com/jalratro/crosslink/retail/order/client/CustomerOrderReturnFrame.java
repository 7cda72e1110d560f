/*
 * Drives a Swing internal frame that turns one customer order into a customer order return.
 * Opening the frame runs prepareData and checkPrivileges on the shared background worker; prepared
 * then fills the lookup sets and applies the saved UI settings. An order number, whether typed,
 * picked or found by clue search, feeds RefreshAction. It loads masterSet with the order header,
 * detailSet with the returnable lines, and the two warehouse lists of the order's retail circle.
 * The user enters APP_QTY per line and the return details. GenerateAction validates them, sends
 * the lines with a positive quantity and a parameter map to CustomerOrderReturn.generate, then
 * clears the frame.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.crosslink.retail.order.intf.CustomerOrderReturn;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CustomerOrderReturnFrame extends FunctionFrame {
  /**
   * One row per returnable delivery line of the loaded order, filled by RefreshAction from
   * listReturnable. APP_QTY is the quantity the user edits; its listener keeps APP_VAL and
   * RPL_MARK in step. GenerateAction sends only the rows whose APP_QTY is above zero.
   */
  private StorageDataSet detailSet;
  /**
   * Holds the order header loaded by RefreshAction and read as its current row, plus the return
   * columns the user fills: return way, reason, description, forwarder, tracking number and
   * address. Its columns also describe the fields the clue filter panel can filter on.
   */
  private StorageDataSet masterSet;
  private JToolBar toolBar;
  private JButton closeButton;
  private JButton refreshButton;
  private JButton allButton;
  private JButton clearButton;
  private JButton generateButton;
  private JCheckBox autoCheckBox;
  private JCheckBox keepRegWarehCheckBox;
  private JCheckBox keepRcvWarehCheckBox;
  private JCheckBox defaultReplaceCheckBox;
  private JCheckBox returnableOnlyCheckBox;
  private JCheckBox custAddrCheckBox;
  private JLabel cuoNumLabel;
  private JPanel cuoNumPanel;
  private JTextField cuoNumField;
  private AbstractButton cuoNumSearchButton;
  private JPanel spacerPanel;
  private JCheckBox clueCheckBox;
  private AbstractButton clueSearchButton;
  private JPanel searchPanel;
  private JLabel prodCodeLabel;
  private JPanel prodCodePanel;
  private JTextField prodCodeField;
  private JButton prodCodeButton;
  private JPanel clueFieldPanel;
  private DataSetFilterPanel clueFilterPanel;
  private JPanel cluePanel;
  private JSplitPane warehSplitPane;
  private TableScrollPane regWarehScrollPane;
  private JSplitPane mainSplitPane;
  private JPanel detailSouthPanel;
  private JPanel totalsPanel;
  private JPanel infoPanel;
  private JPanel topPanel;
  private JPanel totalsSpacerPanel;
  private JPanel bottomLeftPanel;
  private JdbTable regWarehTable;
  private JPanel regWarehPanel;
  private JPanel rcvWarehPanel;
  private TableScrollPane rcvWarehScrollPane;
  private JdbTable rcvWarehTable;
  private JPanel rcvSouthPanel;
  private JPanel rcvCountPanel;
  private JLabel rcvLineCountLabel;
  private JLabel rcvCountLabel;
  private JLabel detailLineCountLabel;
  private JLabel detailCountLabel;
  private JdbTable detailTable;
  private JSplitPane bottomSplitPane;
  private JPanel detailPanel;
  private TableScrollPane detailScrollPane;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel rccLabel;
  private JdbTextField rccField;
  private JLabel shopNumLabel;
  private JdbTextField shopNumField;
  private JLabel shopNameLabel;
  private JdbTextField shopNameField;
  private JLabel exSysLabel;
  private JdbTextField exSysField;
  private JLabel custNumLabel;
  private JdbTextField custNumField;
  private JLabel custNameLabel;
  private JdbTextField custNameField;
  private JLabel rtnWayLabel;
  private JdbComboBox rtnWayComboBox;
  private JLabel rtnKindLabel;
  private JdbTextField rtnKindField;
  private JLabel rtnRsnLabel;
  private JdbComboBox rtnRsnComboBox;
  private JLabel rtnDescLabel;
  private JdbTextField rtnDescField;
  private JLabel fwdrNumLabel;
  private JPanel fwdrNumPanel;
  private JdbTextField fwdrNumField;
  private JdbButton fwdrNumButton;
  private JLabel fwdrNameLabel;
  private JdbTextField fwdrNameField;
  private JLabel trkNumLabel;
  private JdbTextField trkNumField;
  private JPanel custAddrPanel;
  private JLabel custPostcodeLabel;
  private JdbTextField custPostcodeField;
  private JLabel custProvinceLabel;
  private JdbTextField custProvinceField;
  private JLabel custCityLabel;
  private JdbTextField custCityField;
  private JLabel custDistrictLabel;
  private JdbTextField custDistrictField;
  private JLabel custAddrLabel;
  private JPanel custAddrFieldPanel;
  private JdbTextField custAddrField;
  private JdbButton custAddrButton;
  /**
   * Code lookup sets, created empty in initComponents and filled once by prepared from the array
   * built in prepareData. The pick lists on masterSet and detailSet columns read their DESCRIPTION
   * values from them.
   */
  private StorageDataSet rtnWaySet;
  private StorageDataSet retailCircleSet;
  private StorageDataSet delivWaySet;
  private StorageDataSet stlWaySet;
  private StorageDataSet specSet;
  private StorageDataSet colorSet;
  private StorageDataSet progressCodeSet;
  private StorageDataSet booleanCodeSet;
  private StorageDataSet editionSet;
  /**
   * Every warehouse returned for the order's retail circle. Its current row supplies REG_WAREH_ID
   * to generate unless the keep-registration box is checked.
   */
  private StorageDataSet regWarehSet;
  /**
   * Warehouses of the same retail circle, narrowed by rcvWarehRange when it is "C" or "F". Its
   * current row supplies RCV_WAREH_ID unless the keep-receiving box is checked.
   */
  private StorageDataSet rcvWarehSet;
  private StorageDataSet rtnKindSet;
  private StorageDataSet rtnRsnSet;
  private JPanel regWarehSouthPanel;
  private JPanel regWarehCountPanel;
  private JLabel regLineCountLabel;
  private JLabel regCountLabel;
  private JLabel ttlQtyLabel;
  private JdbLabel appQtySumLabel;
  private JLabel ttlValLabel;
  private JdbLabel appValSumLabel;
  private JPanel bottomPanel;
  private JPanel bottomCenterPanel;
  /**
   * Single background runner shared by start-up, refresh, clue search and generate. Each caller
   * installs its own worker and hook before calling start. The start-up, refresh and clue-search
   * hooks clear the hook, corrector and resumer as soon as they run.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * True until the start-up hook has run. internalFrameOpened does nothing once it is false, so a
   * later open event never reloads the lookup data.
   */
  private boolean initPending = true;
  /**
   * Set by checkPrivileges on the worker thread. The start-up hook fires a closing event when it
   * is still false.
   */
  private boolean privileged = false;
  /**
   * Raw UI_CUSTOMER_ORDER_RETURN parameter made of semicolon-separated KEY=VALUE pairs, for
   * example AUTO_CHK=...;KEEP_REG_WAREH=S. prepared parses it.
   */
  private String uiSettings;
  /**
   * Receiving-warehouse range parameter. "S" and "D" force the keep-receiving box on and hide it.
   * "C" keeps only the session owner's warehouses in the receiving list, and generate then
   * requires every sent line's DELIV_UNIT_ID to equal the chosen warehouse's OWNER_ID. "F" filters
   * the list by the header's FSCL_UNIT_ID and compares that OWNER_ID with each line's
   * DELIV_FSCL_UNIT_ID. Any other value applies no restriction.
   */
  private String rcvWarehRange;
  /**
   * Mode text taken from the KEEP_REG_WAREH setting; a value BoolStr reads as true is stored as
   * "W". While the box is checked, "S" makes generate send the order's SHOP_ID as REG_WAREH_ID,
   * and any other mode sends null.
   */
  private String keepRegWarehMode = "";
  /**
   * Same rule as keepRegWarehMode, applied to the receiving warehouse and RCV_WAREH_ID.
   */
  private String keepRcvWarehMode = "";
  /**
   * Retail circle whose warehouse lists are currently loaded. RefreshAction skips the RetailCircle
   * lookup when the new order's RCC_ID equals it.
   */
  private String lastRccId = "";
  /**
   * Number of days covered by the clue filter's default date range. It stays -1 when the parameter
   * is missing or not an integer, and any value of zero or below leaves the filter dates
   * untouched.
   */
  private int defaultDays = -1;
  /**
   * Forwarder record handed from the custom-edit picker to the FWDR_NUM validator. The validator
   * reuses it when its UNIT_NUM matches the new value, and clears it after a successful
   * validation.
   */
  private Record selectedForwarder = null;
  /**
   * Semicolon-separated masterSet column names from CRO_MANDATORY_FIELDS, read in prepared. They
   * are used to highlight labels there and to block GenerateAction when a listed column is blank.
   */
  private String mandatoryFields;
  /**
   * When true, prepared disables the five typed address fields. The CUST_ADDR editor button is
   * left as it is.
   */
  private boolean addressManualDisabled = false;
  /**
   * Bundle named Res in this class's package. It holds the frame's own texts, such as the
   * keep-warehouse captions and the generate messages.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(CustomerOrderReturnFrame.class.getPackage().getName() + ".Res");
  /**
   * Created during field initialisation, before the constructor body runs, so initComponents can
   * bind the toolbar buttons to them. showStatus enables All, Clear and Generate only while
   * detailSet has rows.
   */
  private AllAction allAction = new AllAction();
  private ClearAction clearAction = new ClearAction();
  private ClueSearchAction clueSearchAction = new ClueSearchAction();
  private CloseAction closeAction = new CloseAction();
  private GenerateAction generateAction = new GenerateAction();
  private RefreshAction refreshAction = new RefreshAction();

  /**
   * Constructs a CustomerOrderReturnFrame.
   */
  public CustomerOrderReturnFrame() {
    // Exceptions from initComponents are only printed; the statements after it still run against
    // whatever was built.
    this.setBounds(0, 0, 800, 600);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Showing or hiding filter rows changes the clue panel's height, so the vertical split is laid
    // out again at its preferred sizes.
    clueFilterPanel.addLayoutListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent pe) {
        mainSplitPane.resetToPreferredSizes();
      }
    });
    // Restores the saved filter layout under a key built from the class name with dots turned into
    // slashes, then '#', then the panel name, for example
    // com/.../CustomerOrderReturnFrame#cuoCluePanel. masterSet supplies the columns that can be
    // filtered.
    clueFilterPanel.loadConfig(masterSet, this.getClass().getName()
        .replace('.', '/')
        + "#" + clueFilterPanel.getName());
    this.pack();
  }

  /**
   * Fills the optional DOC_DATE#TO_DATE and DOC_DATE#FROM_DATE filter columns so the range covers
   * defaultDays days ending today. The end date is set before the calendar moves back by
   * defaultDays − 1 days. With 7 and a run on day 10 of a month, the range is day 4 to day 10. A
   * column the filter set lacks is skipped.
   */
  private void applyDefaultDateRange(DataSet set) {
    if (defaultDays > 0) {
      Calendar cal = Calendar.getInstance();
      String dateTo = "DOC_DATE#TO_DATE";
      if (set.hasColumn(dateTo) != null) {
        set.setDate(dateTo, new Date(cal.getTimeInMillis()));
      }
      String dateFrom = "DOC_DATE#FROM_DATE";
      if (set.hasColumn(dateFrom) != null) {
        cal.add(Calendar.DATE, -(defaultDays - 1));
        set.setDate(dateFrom, new Date(cal.getTimeInMillis()));
      }
    }
  }

  /**
   * Builds every data set and the whole component tree. Each Column takes its metadata from a
   * model name such as CUO.CUO_NUM. Every bound set gets its columns and is opened before any
   * component binds to it. The lookup sets are only created here and are filled later by prepared.
   */
  private void initComponents() throws Exception {
    booleanCodeSet = new StorageDataSet();
    masterSet = new StorageDataSet();
    regWarehSet = new StorageDataSet();
    rcvWarehSet = new StorageDataSet();
    progressCodeSet = new StorageDataSet();
    detailSet = new StorageDataSet();
    editionSet = new StorageDataSet();
    retailCircleSet = new StorageDataSet();
    delivWaySet = new StorageDataSet();
    rtnWaySet = new StorageDataSet();
    stlWaySet = new StorageDataSet();
    colorSet = new StorageDataSet();
    specSet = new StorageDataSet();
    rtnKindSet = new StorageDataSet();
    rtnRsnSet = new StorageDataSet();
    Column cuoNum = new Column();
    cuoNum.setModel("CUO.CUO_NUM");
    Column docDate = new Column();
    docDate.setModel("CUO.DOC_DATE");
    Column cUnitId = new Column();
    cUnitId.setModel("CUO.UNIT_ID");
    cUnitId.setVisible(0);
    Column unitCode = new Column();
    unitCode.setModel("SYS_UNIT.UNIT_CODE");
    unitCode.setVisible(0);
    Column unitName = new Column();
    unitName.setModel("SYS_UNIT.UNIT_NAME");
    unitName.setVisible(0);
    Column shopId = new Column();
    shopId.setModel("CUO.SHOP_ID");
    shopId.setVisible(0);
    Column shopNum = new Column();
    shopNum.setModel("SHOP.SHOP_NUM");
    Column shopName = new Column();
    shopName.setModel("SHOP.SHOP_NAME");
    Column cRccId = new Column();
    cRccId.setModel("CUO.RCC_ID");
    cRccId.setVisible(0);
    // Pick-list columns show a description from a lookup set. The set's key column (here RCC_ID)
    // is matched against this set's RCC_ID, RCC_NAME is displayed, and choosing an entry writes
    // the key back. The hidden code columns next to each description hold the stored value.
    Column rccName = new Column();
    rccName.setPickList(new PickListDescriptor(retailCircleSet,
        new String[] { "RCC_ID" }, new String[] { "RCC_NAME" },
        new String[] { "RCC_ID" }, "RCC_NAME", true));
    rccName.setModel("RCC.RCC_NAME");
    Column exSysId = new Column();
    exSysId.setModel("CUO.EX_SYS_ID");
    Column exCuoNum = new Column();
    exCuoNum.setModel("CUO.EX_CUO_NUM");
    Column exCustCode = new Column();
    exCustCode.setModel("CUO.EX_CUST_CODE");
    Column cCustId = new Column();
    cCustId.setModel("CUO.CUST_ID");
    cCustId.setVisible(0);
    Column custCode = new Column();
    custCode.setModel("CUST.CUST_CODE");
    Column custNum = new Column();
    custNum.setModel("CUST.CUST_NUM");
    Column custOwnerId = new Column();
    custOwnerId.setModel("CUO.CUST_OWNER_ID");
    custOwnerId.setVisible(0);
    Column cardNum = new Column();
    cardNum.setModel("CUO.CARD_NUM");
    Column cardPswd = new Column();
    cardPswd.setVisible(0);
    cardPswd.setModel("CARD.CARD_PSWD");
    Column custValid = new Column();
    custValid.setModel("CUO.CUST_VALD");
    custValid.setVisible(0);
    Column custValdDesc = new Column();
    custValdDesc.setModel("SYS_CODE_DESC.CUST_VALD_DESC");
    // Same pattern using booleanCodeSet: CODE maps to CUST_VALD and DESCRIPTION is shown. The
    // other yes/no flags below reuse this set with their own target column.
    custValdDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CUST_VALD" }, "DESCRIPTION", true));
    Column reqdDate = new Column();
    reqdDate.setModel("CUO.REQD_DATE");
    Column expdDate = new Column();
    expdDate.setModel("CUO.EXPD_DATE");
    Column allocInvd = new Column();
    allocInvd.setModel("CUO.ALLOC_INVD");
    allocInvd.setVisible(0);
    Column allocInvdDesc = new Column();
    allocInvdDesc.setModel("SYS_CODE_DESC.ALLOC_INVD_DESC");
    allocInvdDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ALLOC_INVD" }, "DESCRIPTION", true));
    Column delivWay = new Column();
    delivWay.setModel("CUO.DELIV_WAY");
    delivWay.setVisible(0);
    Column delivWayDesc = new Column();
    delivWayDesc.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
    delivWayDesc.setPickList(new PickListDescriptor(delivWaySet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "DELIV_WAY" }, "DESCRIPTION", true));
    Column rtnWay = new Column();
    rtnWay.setModel("CUO.RTN_WAY");
    rtnWay.setVisible(0);
    Column rtnWayDesc = new Column();
    rtnWayDesc.setModel("SYS_CODE_DESC.RTN_WAY_DESC");
    rtnWayDesc.setPickList(new PickListDescriptor(rtnWaySet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RTN_WAY" }, "DESCRIPTION", true));
    Column cFwdrId = new Column();
    cFwdrId.setVisible(0);
    cFwdrId.setModel("CUO.FWDR_ID");
    Column fwdrNum = new Column();
    // FWDR_NUM has two listeners. The change listener resolves the typed or picked number to
    // FWDR_ID and FWDR_NAME. The custom-edit listener opens the forwarder picker.
    fwdrNum.addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
    fwdrNum.addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
    fwdrNum.setModel("FORWARDER.FWDR_NUM");
    Column fwdrName = new Column();
    fwdrName.setModel("FORWARDER.FWDR_NAME");
    Column cTrkNum = new Column();
    cTrkNum.setModel("CRO.TRK_NUM");
    Column custPstd = new Column();
    custPstd.setModel("CUO.CUST_PSTD");
    Column custPvn = new Column();
    custPvn.setModel("CUO.CUST_PVN");
    Column custCty = new Column();
    custCty.setModel("CUO.CUST_CTY");
    Column custDist = new Column();
    custDist.setModel("CUO.CUST_DIST");
    Column cCustAddr = new Column();
    // CUST_ADDR is edited through the address dialog, which writes all five address columns at
    // once.
    cCustAddr.setCustomEditable(true);
    cCustAddr.addColumnCustomEditListener(new MasterDataSetAddressColumnCustAddrEditListener());
    cCustAddr.setModel("CUO.CUST_ADDR");
    Column custCom = new Column();
    custCom.setModel("CUO.CUST_COM");
    Column custName = new Column();
    custName.setModel("CUO.CUST_NAME");
    Column custTelNum = new Column();
    custTelNum.setModel("CUO.CUST_TEL_NUM");
    Column custMblNum = new Column();
    custMblNum.setModel("CUO.CUST_MBL_NUM");
    Column stlWay = new Column();
    stlWay.setModel("CUO.STL_WAY");
    stlWay.setVisible(0);
    Column stlWayDesc = new Column();
    stlWayDesc.setModel("SYS_CODE_DESC.STL_WAY_DESC");
    stlWayDesc.setPickList(new PickListDescriptor(stlWaySet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "STL_WAY" }, "DESCRIPTION", true));
    Column civReqd = new Column();
    civReqd.setModel("CUO.CIV_REQD");
    civReqd.setVisible(0);
    Column civReqdDesc = new Column();
    civReqdDesc.setModel("SYS_CODE_DESC.CIV_REQD_DESC");
    civReqdDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CIV_REQD" }, "DESCRIPTION", true));
    Column civTitle = new Column();
    civTitle.setModel("CUO.CIV_TITLE");
    Column civCnt = new Column();
    civCnt.setModel("CUO.CIV_CNT");
    Column ttlInitQty = new Column();
    ttlInitQty.setModel("CUO.TTL_INIT_QTY");
    Column ttlInitVal = new Column();
    ttlInitVal.setModel("CUO.TTL_INIT_VAL");
    Column ttlQty = new Column();
    ttlQty.setModel("CUO.TTL_QTY");
    Column ttlVal = new Column();
    ttlVal.setModel("CUO.TTL_VAL");
    Column ttlDelivQty = new Column();
    ttlDelivQty.setModel("CUO.TTL_DELIV_QTY");
    Column ttlDelivVal = new Column();
    ttlDelivVal.setModel("CUO.TTL_DELIV_VAL");
    Column ttlRtnQty = new Column();
    ttlRtnQty.setModel("CUO.TTL_RTN_QTY");
    Column ttlRtnVal = new Column();
    ttlRtnVal.setModel("CUO.TTL_RTN_VAL");
    Column ttlRplQty = new Column();
    ttlRplQty.setModel("CUO.TTL_RPL_QTY");
    Column ttlRplVal = new Column();
    ttlRplVal.setModel("CUO.TTL_RPL_VAL");
    Column ttlPayVal = new Column();
    ttlPayVal.setModel("CUO.TTL_PAY_VAL");
    Column freePstg = new Column();
    freePstg.setModel("CUO.FREE_PSTG");
    freePstg.setVisible(0);
    Column freePstgDesc = new Column();
    freePstgDesc.setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
    freePstgDesc.setPickList(new PickListDescriptor(booleanCodeSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "FREE_PSTG" }, "DESCRIPTION", true));
    Column freight = new Column();
    freight.setModel("CUO.FREIGHT");
    Column oprId = new Column();
    oprId.setModel("CUO.OPR_ID");
    oprId.setVisible(0);
    Column oprNum = new Column();
    oprNum.setModel("OPR.OPR_NUM");
    Column oprName = new Column();
    oprName.setModel("OPR.OPR_NAME");
    Column opTime = new Column();
    opTime.setModel("CUO.OP_TIME");
    Column smtrId = new Column();
    smtrId.setModel("CUO.SMTR_ID");
    smtrId.setVisible(0);
    Column smtrNum = new Column();
    smtrNum.setModel("SMTR.SMTR_NUM");
    Column smtrName = new Column();
    smtrName.setModel("SMTR.SMTR_NAME");
    Column smtTime = new Column();
    smtTime.setModel("CUO.SMT_TIME");
    Column clsrId = new Column();
    clsrId.setModel("CUO.CLSR_ID");
    clsrId.setVisible(0);
    Column clsrNum = new Column();
    clsrNum.setModel("CLSR.CLSR_NUM");
    Column clsrName = new Column();
    clsrName.setModel("CLSR.CLSR_NAME");
    Column clsTime = new Column();
    clsTime.setModel("CUO.CLS_TIME");
    Column effective = new Column();
    effective.setModel("CUO.EFFECTIVE");
    effective.setVisible(0);
    Column effectiveDesc = new Column();
    effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    Column progress = new Column();
    progress.setModel("CUO.PROGRESS");
    progress.setVisible(0);
    Column progressDesc = new Column();
    progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    progressDesc.setPickList(new PickListDescriptor(progressCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROGRESS" }, "DESCRIPTION", true));
    Column suspended = new Column();
    suspended.setVisible(0);
    suspended.setModel("CUO.SUSPENDED");
    Column suspendedDesc = new Column();
    suspendedDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column cancelled = new Column();
    cancelled.setVisible(0);
    cancelled.setModel("CUO.CANCELLED");
    Column cancelledDesc = new Column();
    cancelledDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CANCELLED" }, "DESCRIPTION", true));
    cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column closed = new Column();
    closed.setVisible(0);
    closed.setModel("CUO.CLOSED");
    Column closedDesc = new Column();
    closedDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CLOSED" }, "DESCRIPTION", true));
    closedDesc.setModel("SYS_CODE_DESC.CLOSED_DESC");
    Column remarks = new Column();
    remarks.setModel("CUO.REMARKS");
    Column slrMsg = new Column();
    slrMsg.setModel("CUO.SLR_MSG");
    Column byrMsg = new Column();
    byrMsg.setModel("CUO.BYR_MSG");
    // RTN_KIND is never chosen directly; the RTN_RSN listener derives it, which is why its
    // description column is read-only.
    Column rtnKind = new Column();
    rtnKind.setVisible(0);
    rtnKind.setModel("CRO.RTN_KIND");
    Column rtnKindDesc = new Column();
    rtnKindDesc.setPickList(new PickListDescriptor(rtnKindSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RTN_KIND" }, "DESCRIPTION", true));
    rtnKindDesc.setModel("SYS_CODE_DESC.RTN_KIND_DESC");
    rtnKindDesc.setEditable(false);
    Column rtnRsn = new Column();
    rtnRsn.setVisible(0);
    rtnRsn.setModel("CRO.RTN_RSN");
    // Every change to the hidden RTN_RSN code, including one made through the RTN_RSN_DESC pick
    // list behind the reason combo box, recomputes RTN_KIND.
    rtnRsn.addColumnChangeListener(new MasterDataSetRtnRsnColumnChangeListener());
    Column rtnRsnDesc = new Column();
    rtnRsnDesc.setPickList(new PickListDescriptor(rtnRsnSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RTN_RSN" }, "DESCRIPTION", true));
    rtnRsnDesc.setModel("SYS_CODE_DESC.RTN_RSN_DESC");
    Column rtnDesc = new Column();
    rtnDesc.setModel("CRO.RTN_DESC");
    // Aggregate columns summing TTL_QTY, TTL_VAL and TTL_PAY_VAL over masterSet. Each reuses the
    // model metadata of the column it sums but gets its own name.
    Column ttlQtySum = new Column();
    ttlQtySum.setModel("CUO.TTL_QTY");
    ttlQtySum.setColumnName("TTL_QTY_SUM");
    ttlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySum.setCalcType(2);
    Column ttlValSum = new Column();
    ttlValSum.setModel("CUO.TTL_VAL");
    ttlValSum.setColumnName("TTL_VAL_SUM");
    ttlValSum.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    ttlValSum.setCalcType(2);
    Column ttlPayValSum = new Column();
    ttlPayValSum.setModel("CUO.TTL_PAY_VAL");
    ttlPayValSum.setColumnName("TTL_PAY_VAL_SUM");
    ttlPayValSum.setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
    ttlPayValSum.setCalcType(2);
    // Columns that other parts of the frame name by string, such as RCC_ID, RTN_WAY, SHOP_ID,
    // FWDR_ID and the address columns, come from this list.
    masterSet.setColumns(new Column[] { cuoNum, docDate, cUnitId, unitCode, unitName, shopId, shopNum, shopName, cRccId, rccName, exSysId, exCuoNum,
        exCustCode, cCustId, custCode, custNum, custOwnerId, cardNum, cardPswd, custValid, custValdDesc, oprId, oprNum, oprName, opTime, smtrId, smtrNum,
        smtrName, smtTime, clsrId, clsrNum, clsrName, clsTime, reqdDate, expdDate, allocInvd, allocInvdDesc, delivWay, delivWayDesc, rtnWay, rtnWayDesc,
        cFwdrId, fwdrNum, fwdrName, cTrkNum, custPstd, custPvn, custCty, custDist, cCustAddr, custCom, custName, custTelNum, custMblNum, stlWay, stlWayDesc,
        civReqd, civReqdDesc, civTitle, civCnt, ttlInitQty, ttlInitVal, ttlQty, ttlVal, ttlDelivQty, ttlDelivVal, ttlRtnQty, ttlRtnVal, ttlRplQty, ttlRplVal,
        freePstg, freePstgDesc, freight, ttlPayVal, effective, effectiveDesc, progress, progressDesc, suspended, suspendedDesc, cancelled, cancelledDesc,
        closed, closedDesc, remarks, slrMsg, byrMsg, rtnKind, rtnKindDesc, rtnRsn, rtnRsnDesc, rtnDesc, ttlQtySum, ttlValSum, ttlPayValSum });
    masterSet.open();
    // Registration warehouse list. Only the number and name are shown; the hidden WAREH_ID is what
    // generate sends.
    Column regWarehId = new Column();
    regWarehId.setModel("WAREH.WAREH_ID");
    regWarehId.setVisible(0);
    Column regWarehNum = new Column();
    regWarehNum.setModel("WAREH.WAREH_NUM");
    Column regWarehName = new Column();
    regWarehName.setModel("WAREH.WAREH_NAME");
    regWarehSet.setColumns(new Column[] { regWarehId, regWarehNum, regWarehName });
    regWarehSet.open();
    // The receiving list also keeps hidden OWNER_ID and FSCL_UNIT_ID columns, the same fields
    // RefreshAction uses to narrow the list.
    Column rcvWarehId = new Column();
    rcvWarehId.setModel("WAREH.WAREH_ID");
    rcvWarehId.setVisible(0);
    Column rcvWarehOwnerId = new Column();
    rcvWarehOwnerId.setModel("WAREH.OWNER_ID");
    rcvWarehOwnerId.setVisible(0);
    Column rcvWarehFsclUnitId = new Column();
    rcvWarehFsclUnitId.setModel("WAREH.FSCL_UNIT_ID");
    rcvWarehFsclUnitId.setVisible(0);
    Column rcvWarehNum = new Column();
    rcvWarehNum.setModel("WAREH.WAREH_NUM");
    Column rcvWarehName = new Column();
    rcvWarehName.setModel("WAREH.WAREH_NAME");
    rcvWarehSet.setColumns(new Column[] { rcvWarehId, rcvWarehOwnerId, rcvWarehFsclUnitId, rcvWarehNum, rcvWarehName });
    rcvWarehSet.open();
    // Visible detail columns are read-only except APP_QTY, the replacement-mark description and
    // REMARKS. The user therefore sets only a quantity, a replacement mark and a remark per line.
    Column cdoNum = new Column();
    cdoNum.setModel("CDO.CDO_NUM");
    cdoNum.setEditable(false);
    Column cCuoNum = new Column();
    cCuoNum.setModel("CUO.CUO_NUM");
    cCuoNum.setVisible(0);
    // DELIV_UNIT_ID and DELIV_FSCL_UNIT_ID stay hidden but travel with each sent line.
    // GenerateAction compares them with the receiving warehouse's owner.
    Column cDelivUnitId = new Column();
    cDelivUnitId.setVisible(0);
    cDelivUnitId.setModel("CDO.DELIV_UNIT_ID");
    Column delivFsclUnitId = new Column();
    delivFsclUnitId.setVisible(0);
    delivFsclUnitId.setModel("CDO.DELIV_FSCL_UNIT_ID");
    Column delivWarehId = new Column();
    delivWarehId.setVisible(0);
    delivWarehId.setModel("CDO.DELIV_WAREH_ID");
    Column delivWarehNum = new Column();
    delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    delivWarehNum.setEditable(false);
    Column delivWarehName = new Column();
    delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    delivWarehName.setEditable(false);
    Column cdoDelivWay = new Column();
    cdoDelivWay.setVisible(0);
    cdoDelivWay.setModel("CDO.DELIV_WAY");
    Column cProdId = new Column();
    cProdId.setModel("CUO_DTL.PROD_ID");
    cProdId.setVisible(0);
    Column prodCode = new Column();
    prodCode.setModel("PRODUCT.PROD_CODE");
    prodCode.setEditable(false);
    Column cProdClsId = new Column();
    cProdClsId.setModel("PROD_CLS.PROD_CLS_ID");
    cProdClsId.setVisible(0);
    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    prodClsCode.setEditable(false);
    prodClsCode.setVisible(0);
    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");
    prodName.setEditable(false);
    Column unitPrice = new Column();
    unitPrice.setEditable(false);
    unitPrice.setModel("CDO_DTL.UNIT_PRICE");
    Column discRate = new Column();
    discRate.setEditable(false);
    discRate.setModel("CDO_DTL.DISC_RATE");
    Column fnlPrice = new Column();
    fnlPrice.setEditable(false);
    fnlPrice.setModel("CDO_DTL.FNL_PRICE");
    Column cRplMark = new Column();
    cRplMark.setModel("CRO_DTL.RPL_MARK");
    cRplMark.setVisible(0);
    Column rplMarkDesc = new Column();
    rplMarkDesc.setModel("SYS_CODE_DESC.RPL_MARK_DESC");
    rplMarkDesc.setPickList(new PickListDescriptor(booleanCodeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RPL_MARK" }, "DESCRIPTION", true));
    Column rtvQty = new Column();
    rtvQty.setEditable(false);
    rtvQty.setModel("CRO_DTL.RTV_QTY");
    Column rtvVal = new Column();
    rtvVal.setEditable(false);
    rtvVal.setModel("CRO_DTL.RTV_VAL");
    Column cAppQty = new Column();
    cAppQty.setModel("CRO_DTL.APP_QTY");
    // The APP_QTY listener rejects values above RTV_QTY, rounds to whole units and recomputes
    // APP_VAL. AllAction and ClearAction go through it as well.
    cAppQty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column appVal = new Column();
    appVal.setModel("CRO_DTL.APP_VAL");
    appVal.setEditable(false);
    Column delivQty = new Column();
    delivQty.setEditable(false);
    delivQty.setModel("CDO_DTL.DELIV_QTY");
    Column delivVal = new Column();
    delivVal.setEditable(false);
    delivVal.setModel("CDO_DTL.DELIV_VAL");
    Column rtnQty = new Column();
    rtnQty.setEditable(false);
    rtnQty.setModel("CDO_DTL.RTN_QTY");
    Column rtnVal = new Column();
    rtnVal.setEditable(false);
    rtnVal.setModel("CDO_DTL.RTN_VAL");
    Column rtgQty = new Column();
    rtgQty.setEditable(false);
    rtgQty.setModel("CRO_DTL.RTG_QTY");
    Column rtgVal = new Column();
    rtgVal.setEditable(false);
    rtgVal.setModel("CRO_DTL.RTG_VAL");
    Column cRemarks = new Column();
    cRemarks.setModel("CDO_DTL.REMARKS");
    Column cLineNum = new Column();
    cLineNum.setModel("CDO_DTL.LINE_NUM");
    cLineNum.setVisible(0);
    Column rowNum = new Column();
    rowNum.setModel("CDO_DTL.ROW_NUM");
    rowNum.setVisible(0);
    // Hidden maxima of LINE_NUM and ROW_NUM, held as whole BigDecimal numbers of up to six digits.
    Column maxLineNum = new Column();
    maxLineNum.setVisible(0);
    maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    maxLineNum.setCalcType(2);
    maxLineNum.setScale(0);
    maxLineNum.setPrecision(6);
    maxLineNum.setDataType(Variant.BIGDECIMAL);
    maxLineNum.setColumnName("MAX_LINE_NUM");
    Column maxRowNum = new Column();
    maxRowNum.setVisible(0);
    maxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    maxRowNum.setCalcType(2);
    maxRowNum.setScale(0);
    maxRowNum.setPrecision(6);
    maxRowNum.setDataType(Variant.BIGDECIMAL);
    maxRowNum.setColumnName("MAX_ROW_NUM");
    // Sums of APP_QTY and APP_VAL over detailSet. The totals labels under the detail table are
    // bound to them.
    Column appQtySum = new Column();
    appQtySum.setModel("CRO_DTL.APP_QTY");
    appQtySum.setColumnName("APP_QTY_SUM");
    appQtySum.setAgg(new AggDescriptor(null, "APP_QTY", new SumAggOperator()));
    appQtySum.setCalcType(2);
    Column appValSum = new Column();
    appValSum.setAgg(new AggDescriptor(null, "APP_VAL", new SumAggOperator()));
    appValSum.setCalcType(2);
    appValSum.setModel("CRO_DTL.APP_VAL");
    appValSum.setColumnName("APP_VAL_SUM");
    detailSet.setColumns(new Column[] { cdoNum, cCuoNum, cDelivUnitId, delivFsclUnitId, cProdId, prodCode, cProdClsId, prodClsCode, prodName, unitPrice,
        discRate, fnlPrice, cRplMark, rplMarkDesc, rtvQty, rtvVal, cAppQty, appVal, delivQty, delivVal, rtnQty, rtnVal, rtgQty, rtgVal, cRemarks, delivWarehId,
        delivWarehNum, delivWarehName, cdoDelivWay, cLineNum, rowNum, maxLineNum, maxRowNum, appQtySum, appValSum });
    detailSet.open();
    // Refreshes the counts and action enablement whenever detail rows are added or changed.
    detailSet.addEditListener(new DetailDataSetEditListener());
    // The close box does nothing by itself; internalFrameClosing decides whether to dispose the
    // frame.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    this.setTitle(DataModel.getDefault().getCaption(
        "CUSTOMER_ORDER_RETURN"));
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(toolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Toolbar buttons show only the action's icon. The caption set as SHORT_DESCRIPTION serves as
    // the tooltip.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();
    allButton = new JButton();
    allButton.setAction(allAction);
    allButton.setText("");
    toolBar.add(allButton);
    clearButton = new JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);
    toolBar.addSeparator();
    generateButton = new JButton();
    generateButton.setAction(generateAction);
    generateButton.setText("");
    toolBar.add(generateButton);
    toolBar.addSeparator();
    // When checked, generate sends PROGRESS "CK" instead of an empty value. The start-up hook
    // enables the box only when SysUserPaHelper.validate allows CUSTOMER_RETURN_ORDER_CHECK.
    autoCheckBox = new JCheckBox();
    autoCheckBox.setText(MessageFormat.format(DataModel.getDefault()
        .getCaption("AUTO_ACTION"), DataModel.getDefault().getCaption(
        "CHECK")));
    toolBar.add(autoCheckBox);
    keepRegWarehCheckBox = new JCheckBox();
    // Checking either keep box removes that warehouse list from the layout and changes how
    // generate picks that warehouse ID.
    keepRegWarehCheckBox.addItemListener(new KeepRegWarehCheckItemListener());
    keepRegWarehCheckBox.setText(resourceBundle.getString("KEEP_REG_WAREH"));
    toolBar.add(keepRegWarehCheckBox);
    keepRcvWarehCheckBox = new JCheckBox();
    keepRcvWarehCheckBox.addItemListener(new KeepRcvWarehCheckItemListener());
    keepRcvWarehCheckBox.setText(resourceBundle.getString("KEEP_RCV_WAREH"));
    toolBar.add(keepRcvWarehCheckBox);
    defaultReplaceCheckBox = new JCheckBox();
    // Supplies the RPL_MARK written into a detail line when its APP_QTY changes while FNL_PRICE is
    // present and RPL_MARK is still null.
    defaultReplaceCheckBox.setText(resourceBundle.getString("DEFAULT_REPLACE"));
    toolBar.add(defaultReplaceCheckBox);
    returnableOnlyCheckBox = new JCheckBox();
    // Checking hides detail lines whose RTV_QTY is zero or less; unchecking brings them back.
    returnableOnlyCheckBox
        .addItemListener(new ReturnableOnlyCheckItemListener());
    returnableOnlyCheckBox.setText(resourceBundle.getString("RETURNABLE_ONLY"));
    toolBar.add(returnableOnlyCheckBox);
    custAddrCheckBox = new JCheckBox();
    // Uses an ActionListener rather than an ItemListener, so it reacts to clicks and to doClick,
    // which prepared uses, but not to setSelected.
    custAddrCheckBox.addActionListener(new CustAddrCheckItemListener());
    custAddrCheckBox.setText(DataModel.getDefault().getCaption("CDO.CUST_ADDR"));
    toolBar.add(custAddrCheckBox);
    // The top half holds the search, clue, info and address panels. The bottom half holds the
    // warehouse lists beside the detail table.
    mainSplitPane = new JSplitPane();
    mainSplitPane.setOneTouchExpandable(true);
    mainSplitPane.setLayout(new BorderLayout());
    mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    this.getContentPane().add(mainSplitPane, BorderLayout.CENTER);
    topPanel = new JPanel();
    GridBagLayout topPanel1Layout = new GridBagLayout();
    topPanel.setLayout(topPanel1Layout);
    mainSplitPane.setTopComponent(topPanel);
    searchPanel = new JPanel();
    searchPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SEARCH"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    topPanel.add(searchPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    GridBagLayout searchPanel1Layout = new GridBagLayout();
    searchPanel1Layout.rowHeights = new int[] { 0, 5 };
    searchPanel1Layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
    searchPanel.setLayout(searchPanel1Layout);
    cuoNumLabel = new JLabel();
    cuoNumLabel.setText(DataModel.getDefault().getLabel("CUO.CUO_NUM"));
    cuoNumLabel.setForeground(SystemColor.activeCaption);
    searchPanel.add(cuoNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    cuoNumPanel = new JPanel();
    cuoNumPanel.setLayout(new BorderLayout());
    searchPanel.add(cuoNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    cuoNumField = new JTextField();
    cuoNumField.setColumns(12);
    // Typed order numbers are upper-cased as they are entered.
    cuoNumField
        .setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    // Pressing Enter in the number field runs RefreshAction through the refresh button.
    cuoNumField.addKeyListener(new CuoNumSearchFieldKeyListener());
    cuoNumPanel.add(cuoNumField);
    cuoNumSearchButton = new JButton();
    cuoNumSearchButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    cuoNumSearchButton
        .addActionListener(new CuoNumSearchButtonActionListener());
    cuoNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
    cuoNumPanel.add(cuoNumSearchButton, BorderLayout.EAST);
    spacerPanel = new JPanel();
    searchPanel.add(spacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    clueCheckBox = new JCheckBox();
    clueCheckBox.setText(DataModel.getDefault().getCaption("CLUE"));
    clueCheckBox.addItemListener(new ClueCheckItemListner());
    searchPanel.add(clueCheckBox, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.EAST, new Insets(0, 0,
            0, 0), 0, 0));
    cluePanel = new JPanel();
    cluePanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("CLUE"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    GridBagLayout cluePanel1Layout = new GridBagLayout();
    cluePanel1Layout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    cluePanel1Layout.rowHeights = new int[] { 0, 5 };
    cluePanel.setLayout(cluePanel1Layout);
    topPanel.add(cluePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    // Hidden until the clue check box is ticked.
    cluePanel.setVisible(false);
    clueFilterPanel = new DataSetFilterPanel();
    // The name forms part of the configuration key built in the constructor, so renaming it
    // changes that key.
    clueFilterPanel.setName("cuoCluePanel");
    cluePanel.add(clueFilterPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0,
            0), 0, 0));
    clueFieldPanel = new JPanel();
    cluePanel.add(clueFieldPanel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    GridBagLayout clueFieldPanel1Layout = new GridBagLayout();
    clueFieldPanel.setLayout(clueFieldPanel1Layout);
    prodCodeLabel = new JLabel();
    prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
    clueFieldPanel.add(prodCodeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    prodCodePanel = new JPanel();
    prodCodePanel.setLayout(new BorderLayout());
    clueFieldPanel.add(prodCodePanel, new GridBagConstraints(1, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    prodCodeField = new JTextField();
    prodCodeField.setColumns(12);
    prodCodeField
        .setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
    prodCodePanel.add(prodCodeField);
    prodCodeButton = new JButton();
    prodCodeButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    // The product picker fills prodCodeField, which the clue search sends as PROD_CODE.
    prodCodeButton.addActionListener(new ProdCodeButtonActionListener());
    prodCodeButton.setMargin(new Insets(0, 0, 0, 0));
    prodCodePanel.add(prodCodeButton, BorderLayout.EAST);
    clueSearchButton = new JButton();
    cluePanel.add(clueSearchButton, new GridBagConstraints(5, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    // This is the only button that shows text, since ClueSearchAction sets no icon.
    clueSearchButton.setAction(clueSearchAction);
    clueSearchButton.setText(DataModel.getDefault().getCaption("SEARCH"));
    infoPanel = new JPanel();
    infoPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("INFO"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    topPanel.add(infoPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    GridBagLayout infoPanelLayout = new GridBagLayout();
    infoPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5 };
    infoPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
    infoPanel.setLayout(infoPanelLayout);
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("CUO.DOC_DATE"));
    infoPanel.add(docDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    // Header fields are bound to masterSet columns and are read-only, except the return way,
    // reason, description, forwarder number, tracking number and address fields, whose values
    // generate sends.
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    infoPanel.add(docDateField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    rccLabel = new JLabel();
    rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
    infoPanel.add(rccLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rccField = new JdbTextField();
    rccField.setDataSet(masterSet);
    rccField.setColumnName("RCC_NAME");
    rccField.setEditable(false);
    infoPanel.add(rccField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    infoPanel.add(shopNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    shopNumField = new JdbTextField();
    shopNumField.setDataSet(masterSet);
    shopNumField.setColumnName("SHOP_NUM");
    shopNumField.setEditable(false);
    infoPanel.add(shopNumField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    infoPanel.add(shopNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    shopNameField = new JdbTextField();
    shopNameField.setDataSet(masterSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    infoPanel.add(shopNameField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    exSysLabel = new JLabel();
    exSysLabel.setText(DataModel.getDefault().getLabel("EX_SYS"));
    infoPanel.add(exSysLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    exSysField = new JdbTextField();
    exSysField.setDataSet(masterSet);
    exSysField.setColumnName("EX_SYS_ID");
    exSysField.setEditable(false);
    infoPanel.add(exSysField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    custNumLabel = new JLabel();
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    infoPanel.add(custNumLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    custNumField = new JdbTextField();
    custNumField.setDataSet(masterSet);
    custNumField.setColumnName("CUST_NUM");
    custNumField.setEditable(false);
    infoPanel.add(custNumField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    custNameLabel = new JLabel();
    custNameLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_NAME"));
    infoPanel.add(custNameLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    custNameField = new JdbTextField();
    custNameField.setDataSet(masterSet);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setEditable(false);
    infoPanel.add(custNameField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    rtnWayLabel = new JLabel();
    rtnWayLabel.setText(DataModel.getDefault().getLabel("CUO.RTN_WAY"));
    // The return-way label gets the highlight colour used for the order number because generate
    // always requires RTN_WAY. Labels of configured mandatory fields get the same colour in
    // prepared.
    rtnWayLabel.setForeground(SystemColor.activeCaption);
    infoPanel.add(rtnWayLabel, new GridBagConstraints(10, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rtnWayComboBox = new JdbComboBox();
    rtnWayComboBox.setPrototypeDisplayValue("");
    rtnWayComboBox.setDataSet(masterSet);
    rtnWayComboBox.setColumnName("RTN_WAY_DESC");
    infoPanel.add(rtnWayComboBox, new GridBagConstraints(11, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    rtnKindLabel = new JLabel();
    rtnKindLabel.setText(DataModel.getDefault().getLabel("CRO.RTN_KIND"));
    infoPanel.add(rtnKindLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rtnKindField = new JdbTextField();
    rtnKindField.setDataSet(masterSet);
    rtnKindField.setColumnName("RTN_KIND_DESC");
    rtnKindField.setEditable(false);
    infoPanel.add(rtnKindField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    rtnRsnLabel = new JLabel();
    rtnRsnLabel.setText(DataModel.getDefault().getLabel("CRO.RTN_RSN"));
    infoPanel.add(rtnRsnLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rtnRsnComboBox = new JdbComboBox();
    rtnRsnComboBox.setDataSet(masterSet);
    rtnRsnComboBox.setColumnName("RTN_RSN_DESC");
    rtnRsnComboBox.setPrototypeDisplayValue("");
    infoPanel.add(rtnRsnComboBox, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    rtnDescLabel = new JLabel();
    rtnDescLabel.setText(DataModel.getDefault().getLabel("CRO.RTN_DESC"));
    infoPanel.add(rtnDescLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rtnDescField = new JdbTextField();
    rtnDescField.setDataSet(masterSet);
    rtnDescField.setColumnName("RTN_DESC");
    infoPanel.add(rtnDescField, new GridBagConstraints(8, 4, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    fwdrNumLabel = new JLabel();
    fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
    infoPanel.add(fwdrNumLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    fwdrNumPanel = new JPanel();
    fwdrNumPanel.setLayout(new BorderLayout());
    infoPanel.add(fwdrNumPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    fwdrNumField = new JdbTextField();
    fwdrNumField.setDataSet(masterSet);
    fwdrNumField.setColumnName("FWDR_NUM");
    fwdrNumPanel.add(fwdrNumField);
    // Bound to the same FWDR_NUM column as the text field. The column's custom-edit listener
    // supplies the value the button picks.
    fwdrNumButton = new JdbButton();
    fwdrNumButton.setDataSet(masterSet);
    fwdrNumButton.setColumnName("FWDR_NUM");
    fwdrNumButton.setMargin(new Insets(0, 0, 0, 0));
    fwdrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    fwdrNumPanel.add(fwdrNumButton, BorderLayout.EAST);
    fwdrNameLabel = new JLabel();
    fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
    infoPanel.add(fwdrNameLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    fwdrNameField = new JdbTextField();
    fwdrNameField.setEditable(false);
    fwdrNameField.setDataSet(masterSet);
    fwdrNameField.setColumnName("FWDR_NAME");
    infoPanel.add(fwdrNameField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    trkNumLabel = new JLabel();
    trkNumLabel.setText(DataModel.getDefault().getLabel("CRO.TRK_NUM"));
    infoPanel.add(trkNumLabel, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    trkNumField = new JdbTextField();
    trkNumField.setDataSet(masterSet);
    trkNumField.setColumnName("TRK_NUM");
    infoPanel.add(trkNumField, new GridBagConstraints(8, 6, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    // Stays hidden until custAddrCheckBox is selected. The fields are bound to masterSet either
    // way, so generate sends the address columns whether or not the panel is shown.
    custAddrPanel = new JPanel();
    custAddrPanel.setVisible(false);
    custAddrPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("CRO.CUST_ADDR"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    topPanel.add(custAddrPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));
    GridBagLayout custAddrPanelLayout = new GridBagLayout();
    custAddrPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
        0, 0, 5 };
    custAddrPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
    custAddrPanel.setLayout(custAddrPanelLayout);
    custPostcodeLabel = new JLabel();
    custPostcodeLabel.setText(DataModel.getDefault().getLabel("CRO.CUST_PSTD"));
    custAddrPanel.add(custPostcodeLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    custPostcodeField = new JdbTextField();
    custPostcodeField.setDataSet(masterSet);
    custPostcodeField.setColumnName("CUST_PSTD");
    custAddrPanel.add(custPostcodeField, new GridBagConstraints(2, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    custProvinceLabel = new JLabel();
    custProvinceLabel.setText(DataModel.getDefault().getLabel("CRO.CUST_PVN"));
    custAddrPanel.add(custProvinceLabel, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    custProvinceField = new JdbTextField();
    custProvinceField.setDataSet(masterSet);
    custProvinceField.setColumnName("CUST_PVN");
    custAddrPanel.add(custProvinceField, new GridBagConstraints(5, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    custCityLabel = new JLabel();
    custCityLabel.setText(DataModel.getDefault().getLabel("CRO.CUST_CTY"));
    custAddrPanel.add(custCityLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    custCityField = new JdbTextField();
    custCityField.setDataSet(masterSet);
    custCityField.setColumnName("CUST_CTY");
    custAddrPanel.add(custCityField, new GridBagConstraints(8, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    custDistrictLabel = new JLabel();
    custDistrictLabel.setText(DataModel.getDefault().getLabel("CRO.CUST_DIST"));
    custAddrPanel.add(custDistrictLabel, new GridBagConstraints(10, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
    custDistrictField = new JdbTextField();
    custDistrictField.setDataSet(masterSet);
    custDistrictField.setColumnName("CUST_DIST");
    custAddrPanel.add(custDistrictField, new GridBagConstraints(11, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    custAddrLabel = new JLabel();
    custAddrLabel.setText(DataModel.getDefault().getLabel("CRO.CUST_ADDR"));
    custAddrPanel.add(custAddrLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    custAddrFieldPanel = new JPanel();
    custAddrFieldPanel.setLayout(new BorderLayout());
    custAddrPanel.add(custAddrFieldPanel, new GridBagConstraints(2, 2, 10, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    custAddrField = new JdbTextField();
    custAddrField.setColumns(10);
    custAddrField.setDataSet(masterSet);
    custAddrField.setColumnName("CUST_ADDR");
    custAddrFieldPanel.add(custAddrField);
    custAddrButton = new JdbButton();
    custAddrButton.setDataSet(masterSet);
    custAddrButton.setColumnName("CUST_ADDR");
    custAddrButton.setMargin(new Insets(0, 0, 0, 0));
    custAddrButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    custAddrFieldPanel.add(custAddrButton, BorderLayout.EAST);
    bottomSplitPane = new JSplitPane();
    bottomSplitPane.setOneTouchExpandable(true);
    bottomSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    mainSplitPane.setBottomComponent(bottomSplitPane);
    warehSplitPane = new JSplitPane();
    warehSplitPane.setOneTouchExpandable(true);
    warehSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    bottomSplitPane.setLeftComponent(warehSplitPane);
    regWarehPanel = new JPanel();
    warehSplitPane.setTopComponent(regWarehPanel);
    regWarehPanel.setBorder(new TitledBorder(null,
        MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
            DataModel.getDefault().getCaption("REG_WAREH")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    regWarehPanel.setLayout(new BorderLayout());
    detailPanel = new JPanel();
    bottomSplitPane.setRightComponent(detailPanel);
    detailPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("DETAIL"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    detailPanel.setLayout(new BorderLayout());
    regWarehScrollPane = new TableScrollPane();
    regWarehPanel.add(regWarehScrollPane, BorderLayout.CENTER);
    regWarehTable = new JdbTable();
    regWarehTable.setName("regWarehTable");
    regWarehTable.setDataSet(regWarehSet);
    regWarehScrollPane.setViewportView(regWarehTable);
    // The warehouse lists ask for a size of 7 by 6 row heights; the detail table below asks for 36
    // by 16.
    regWarehScrollPane.setPreferredSize(new Dimension(regWarehTable
        .getRowHeight() * 7, regWarehTable.getRowHeight() * 6));
    regWarehSouthPanel = new JPanel();
    regWarehSouthPanel.setLayout(new BorderLayout());
    regWarehPanel.add(regWarehSouthPanel, BorderLayout.SOUTH);
    regWarehCountPanel = new JPanel();
    regWarehSouthPanel.add(regWarehCountPanel, BorderLayout.EAST);
    regLineCountLabel = new JLabel();
    regLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    regWarehCountPanel.add(regLineCountLabel);
    regCountLabel = new JLabel();
    regWarehCountPanel.add(regCountLabel);
    regCountLabel.setText("0");
    rcvWarehPanel = new JPanel();
    warehSplitPane.setBottomComponent(rcvWarehPanel);
    rcvWarehPanel.setBorder(new TitledBorder(null,
        MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"),
            DataModel.getDefault().getCaption("RCV_WAREH")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    rcvWarehPanel.setLayout(new BorderLayout());
    rcvWarehScrollPane = new TableScrollPane();
    rcvWarehPanel.add(rcvWarehScrollPane, BorderLayout.CENTER);
    rcvWarehTable = new JdbTable();
    rcvWarehTable.setName("rcvWarehTable");
    rcvWarehTable.setDataSet(rcvWarehSet);
    rcvWarehScrollPane.setViewportView(rcvWarehTable);
    rcvWarehScrollPane.setPreferredSize(new Dimension(rcvWarehTable
        .getRowHeight() * 7, rcvWarehTable.getRowHeight() * 6));
    rcvSouthPanel = new JPanel();
    rcvSouthPanel.setLayout(new BorderLayout());
    rcvWarehPanel.add(rcvSouthPanel, BorderLayout.SOUTH);
    rcvCountPanel = new JPanel();
    rcvSouthPanel.add(rcvCountPanel, BorderLayout.EAST);
    rcvLineCountLabel = new JLabel();
    rcvLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    rcvCountPanel.add(rcvLineCountLabel);
    rcvCountLabel = new JLabel();
    rcvCountPanel.add(rcvCountLabel);
    rcvCountLabel.setText("0");
    detailScrollPane = new TableScrollPane();
    detailPanel.add(detailScrollPane, BorderLayout.CENTER);
    detailTable = new JdbTable();
    detailTable.setName("detailTable");
    detailTable.setDataSet(detailSet);
    detailScrollPane.setViewportView(detailTable);
    detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 36, detailTable
        .getRowHeight() * 16));
    detailSouthPanel = new JPanel();
    detailSouthPanel.setLayout(new BorderLayout());
    detailPanel.add(detailSouthPanel, BorderLayout.SOUTH);
    totalsPanel = new JPanel();
    GridBagLayout totalsPanel1Layout = new GridBagLayout();
    totalsPanel1Layout.columnWidths = new int[] { 0, 0, 0, 5, 0, 0, 5, 0, 0, 0, 0 };
    totalsPanel1Layout.rowHeights = new int[] { 5, 0, 5 };
    totalsPanel.setLayout(totalsPanel1Layout);
    detailSouthPanel.add(totalsPanel, BorderLayout.CENTER);
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    totalsPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0,
            0), 0, 0));
    // Shows 0 at first, then follows APP_QTY_SUM.
    appQtySumLabel = new JdbLabel();
    appQtySumLabel.setDataSet(detailSet);
    appQtySumLabel.setColumnName("APP_QTY_SUM");
    appQtySumLabel.setText("0");
    totalsPanel.add(appQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    totalsPanel.add(ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0,
            0), 0, 0));
    appValSumLabel = new JdbLabel();
    appValSumLabel.setDataSet(detailSet);
    appValSumLabel.setColumnName("APP_VAL_SUM");
    appValSumLabel.setText("0");
    totalsPanel.add(appValSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    totalsSpacerPanel = new JPanel();
    totalsPanel.add(totalsSpacerPanel, new GridBagConstraints(6, 1, 1, 1, 6.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
    detailLineCountLabel = new JLabel();
    detailLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    totalsPanel.add(detailLineCountLabel, new GridBagConstraints(7, 1, 1, 1,
        0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    detailCountLabel = new JLabel();
    detailCountLabel.setText("0");
    totalsPanel.add(detailCountLabel, new GridBagConstraints(8, 1, 1, 1, 0.1,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    bottomLeftPanel = new JPanel();
    bottomLeftPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomLeftPanel, BorderLayout.WEST);
    bottomCenterPanel = new JPanel();
    bottomCenterPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);
  }

  /**
   * Runs on the worker thread after prepareData. It only sets the flag; the start-up hook acts on
   * it.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder oh = new VariantHolder();
    privileged = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_RETURN",
        Global.UNKNOWN_ID, oh);
  }

  /**
   * Runs on the worker thread and only fetches data: eleven code record sets in a fixed order that
   * prepared reads back by index, plus several system parameters stored in fields. An unparsable
   * DEFAULT_DAYS_IN_DOC_FILTER is ignored and leaves defaultDays at -1.
   */
  protected Object prepareData() throws Exception {
    Object rtn[] = new Object[11];
    rtn[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    rtn[1] = SysCodeHelper.getRecordSet("CUO_PROG");
    rtn[2] = ColorHelper.getRecordSet();
    rtn[3] = SpecHelper.getRecordSet();
    rtn[4] = SysCodeHelper.getRecordSet("EDITION");
    rtn[5] = RetailCircleHelper.getJoinedRecordSet();
    rtn[6] = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
    rtn[7] = SysCodeHelper.getRecordSet("CUO_RTN_WAY");
    rtn[8] = SysCodeHelper.getRecordSet("CUO_STL_WAY");
    rtn[9] = SysCodeHelper.getRecordSet("CRO_RTN_KIND");
    rtn[10] = SysCodeHelper.getRecordSet("CRO_RTN_RSN");
    uiSettings = SysParameterHelper.getValue("UI_CUSTOMER_ORDER_RETURN");
    rcvWarehRange = SysParameterHelper
        .getValue("CUSTOMER_RETURNING_RECEIVE_WAREHOUSE_RANGE");
    try {
      defaultDays = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception ex) {
    }
    // ADDRESS_MANUAL_EDITING_DISABLED is read as a patterned code table. Its entry for the key CRO
    // decides whether this frame locks the typed address fields.
    addressManualDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
        .get(new String[] {"CRO"}, null));
    return rtn;
  }

  /**
   * Runs on the event thread with prepareData's array. Indexes 0 to 10 must match the order in
   * which prepareData filled them.
   */
  protected void prepared(Object result) {
    Object arr[] = (Object[]) result;
    DataSetHelper.loadFromRecordSet(booleanCodeSet, (RecordSet) arr[0]);
    DataSetHelper.loadFromRecordSet(progressCodeSet, (RecordSet) arr[1]);
    DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) arr[2]);
    DataSetHelper.loadFromRecordSet(specSet, (RecordSet) arr[3]);
    DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) arr[4]);
    DataSetHelper.loadFromRecordSet(retailCircleSet, (RecordSet) arr[5]);
    DataSetHelper.loadFromRecordSet(delivWaySet, (RecordSet) arr[6]);
    DataSetHelper.loadFromRecordSet(rtnWaySet, (RecordSet) arr[7]);
    DataSetHelper.loadFromRecordSet(stlWaySet, (RecordSet) arr[8]);
    DataSetHelper.loadFromRecordSet(rtnKindSet, (RecordSet) arr[9]);
    DataSetHelper.loadFromRecordSet(rtnRsnSet, (RecordSet) arr[10]);
    // Each setting has the form KEY=VALUE. Splitting with limit -1 keeps an empty value, so "KEY="
    // yields an empty second part and is skipped. Unknown keys are ignored.
    if (uiSettings != null && uiSettings.trim().length() > 0) {
      for (String setting : uiSettings.split(";")) {
        String v[] = setting.split("=", -1);
        if (v[1].trim().length() == 0) {
          continue;
        }
        if (v[0].equals("AUTO_CHK")) {
          autoCheckBox.setSelected(BoolStr.getBoolean(v[1]));
        } else if (v[0].equals("KEEP_REG_WAREH")) {
          keepRegWarehMode = v[1];
          // A boolean-true value is stored as "W", and both "S" and "W" check the box. For
          // example, KEEP_REG_WAREH=S checks it and makes generate send SHOP_ID.
          if (BoolStr.getBoolean(keepRegWarehMode)) {
            keepRegWarehMode = "W";
          }
          keepRegWarehCheckBox.setSelected(keepRegWarehMode.equals("S")
              || keepRegWarehMode.equals("W"));
        } else if (v[0].equals("KEEP_RCV_WAREH")) {
          keepRcvWarehMode = v[1];
          if (BoolStr.getBoolean(keepRcvWarehMode)) {
            keepRcvWarehMode = "W";
          }
          keepRcvWarehCheckBox.setSelected(keepRcvWarehMode.equals("S")
              || keepRcvWarehMode.equals("W"));
        } else if (v[0].equals("DFLT_RPL")) {
          defaultReplaceCheckBox.setSelected(BoolStr.getBoolean(v[1]));
        } else if (v[0].equals("RTV_ONLY")) {
          returnableOnlyCheckBox.setSelected(BoolStr.getBoolean(v[1]));
        } else if (v[0].equals("CLUE")
            && BoolStr.getBoolean(v[1]) ^ clueCheckBox.isSelected()) {
          // The XOR with the box's current state makes doClick run only when the state must flip.
          // That click also fires the listener that shows or hides the panel. CUST_ADDR_VSBL below
          // works the same way.
          clueCheckBox.doClick();
        } else if (v[0].equals("CUST_ADDR_VSBL")
            && BoolStr.getBoolean(v[1]) ^ custAddrCheckBox.isSelected()) {
          custAddrCheckBox.doClick();
        }
      }
    }
    // With range "S" or "D", the receiving warehouse is never chosen on screen. The box is forced
    // on, which removes the receiving list through its item listener, and is then hidden.
    if (rcvWarehRange.equals("S") || rcvWarehRange.equals("D")) {
      keepRcvWarehCheckBox.setSelected(true);
      keepRcvWarehCheckBox.setEnabled(false);
      keepRcvWarehCheckBox.setVisible(false);
    }
    // Locks the five typed address fields when the parameter asks for it.
    if (addressManualDisabled) {
      for (DataSetAware dsa : new DataSetAware[]{custPostcodeField, custProvinceField, custCityField, custDistrictField, custAddrField}) {
        DataSetHelper.enableDataAwareComponent(dsa, false);
      }
    }
    mandatoryFields = SysParameterHelper.getValue("CRO_MANDATORY_FIELDS");
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      // Only these four mandatory columns have labels to highlight. Other listed names are still
      // enforced by GenerateAction but get no colour.
      Object pairs[][] = {{"RTN_RSN", rtnRsnLabel}, {"RTN_DESC", rtnDescLabel}, {"FWDR_ID", fwdrNumLabel}, {"TRK_NUM", trkNumLabel}};
      Map<String, JLabel> map = new HashMap<String, JLabel>();
      for (int i = 0; i < pairs.length; i++) {
        map.put(pairs[i][0].toString(), (JLabel)pairs[i][1]);
      }
      for (String colName : mandatoryFields.split(";")) {
        if (colName.length() != 0 && map.containsKey(colName)) {
          ((Component)map.get(colName)).setForeground(SystemColor.activeCaption);
        }
      }
    }
  }

  /**
   * Called after every detail edit and after each background task. The Generate enablement it sets
   * also decides whether closing the frame asks for confirmation.
   */
  protected void showStatus() {
    boolean hasData = (detailSet.getRowCount() > 0);
    allAction.setEnabled(hasData);
    clearAction.setEnabled(hasData);
    generateAction.setEnabled(hasData);
    regCountLabel.setText(String.valueOf(regWarehSet.getRowCount()));
    rcvCountLabel.setText(String.valueOf(rcvWarehSet.getRowCount()));
    detailCountLabel.setText(String.valueOf(detailSet.getRowCount()));
  }

  /**
   * Used after a successful generate to leave the frame empty for the next order.
   */
  private void clearAllData() {
    masterSet.empty();
    masterSet.reset();
    detailSet.empty();
    detailSet.reset();
    regWarehSet.deleteAllRows();
    rcvWarehSet.deleteAllRows();
  }

  private class AllAction extends AbstractAction {
    AllAction() {
      super(DataModel.getDefault().getCaption("ALL"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/selectAll.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ALL"));
    }

    /**
     * Fills every line with its remaining quantity, DELIV_QTY − RTN_QTY; for example, 5 delivered
     * and 2 returned gives 3. Each assignment goes through the APP_QTY listener, so a result above
     * RTV_QTY raises its error at that line. Rounding and APP_VAL follow automatically.
     */
    public void actionPerformed(ActionEvent e) {
      detailSet.first();
      while (detailSet.inBounds()) {
        BigDecimal appQty = detailSet.getBigDecimal("DELIV_QTY").subtract(detailSet.getBigDecimal("RTN_QTY"));
        detailSet.setBigDecimal("APP_QTY", appQty);
        detailSet.next();
      }
    }
  }

  private class ClearAction extends AbstractAction {
    public ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clear.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
      }
    }

    /**
     * Setting APP_QTY to null makes the listener set APP_VAL to null too, and GenerateAction skips
     * lines whose APP_QTY is null.
     */
    public void actionPerformed(ActionEvent e) {
      detailSet.first();
      while (detailSet.inBounds()) {
        detailSet.setAssignedNull("APP_QTY");
        detailSet.next();
      }
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Goes through the normal close path, so internalFrameClosing still asks before discarding
      // loaded lines.
      doDefaultCloseAction();
    }
  }

  private class ClueCheckItemListner implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Resetting the split keeps it in step with the clue panel's new height.
      cluePanel.setVisible(clueCheckBox.isSelected());
      mainSplitPane.resetToPreferredSizes();
    }
  }

  private class ClueSearchAction extends AbstractAction {
    ClueSearchAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);
    }

    /**
     * Searches orders by clue and loads the result. When a header is already loaded (RCC_ID not
     * null) the user must confirm first, because the search clears all four sets before it starts.
     */
    public void actionPerformed(ActionEvent e) {
      if (!masterSet.isNull("RCC_ID")) {
        if (JOptionPane.showConfirmDialog(CustomerOrderReturnFrame.this, resourceBundle
            .getString("MSG_RESEARCH_CUO_PROMPT"), getTitle(), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
          return;
        }
      }
      // The base filter requires EFFECTIVE "T", TTL_QTY other than zero, SUSPENDED "F" and
      // CANCELLED "F". The user's clue tree, when it is not empty, is added as one more AND child.
      ConditionTree filter = new ConditionTree(new ConditionJointNode("AND"));
      ConditionLeafNode condition = new ConditionLeafNode("EFFECTIVE",
          RecordFieldFormat.STRING, "=");
      condition.setString("T");
      filter.addChildLast(filter.getRoot(), condition);
      condition = new ConditionLeafNode("TTL_QTY", RecordFieldFormat.NUMBER, "!=");
      condition.setNumber(BigDecimal.ZERO);
      filter.addChildLast(filter.getRoot(), condition);
      condition = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      condition.setString("F");
      filter.addChildLast(filter.getRoot(), condition);
      condition = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      condition.setString("F");
      filter.addChildLast(filter.getRoot(), condition);
      ConditionTree cluedFilter = clueFilterPanel.buildFilterTree();
      if (!cluedFilter.isEmpty()) {
        filter.addChildLast(filter.getRoot(), cluedFilter, cluedFilter
            .getRoot());
      }
      // The criteria take the shape {CUO: {filter: tree, PROD_CODE: code}}. PROD_CODE is added
      // only when the field holds non-blank text.
      Map<String, Object> clue = new HashMap<String, Object>();
      clue.put("filter", filter);
      if (prodCodeField.getText().trim().length() > 0) {
        clue.put("PROD_CODE", prodCodeField.getText().trim());
      }
      Map<String, Object> criteria = new HashMap<String, Object>();
      criteria.put("CUO", clue);
      masterSet.empty();
      regWarehSet.deleteAllRows();
      rcvWarehSet.deleteAllRows();
      detailSet.empty();
      // Carries the criteria map into the worker thread.
      class ClueSearchWorker implements WireWorker.Worker {
        private Object criteria;

        public ClueSearchWorker(Object criteria) {
          this.criteria = criteria;
        }

        public Object work() throws Throwable {
          VariantHolder oh1 = new VariantHolder();
          oh1.value = new TransientRecordSet();
          VariantHolder oh2 = new VariantHolder();
          CustomerOrderReturn bo = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(CustomerOrderReturn.class);
          // A false return carries its error text in oh2, which is rethrown as a RemoteException.
          if (!bo.listByClue(criteria, oh1, oh2)) {
            throw new RemoteException((String) oh2.value);
          }
          return (RecordSet) oh1.value;
        }
      }
      wireWorker.setWorker(new ClueSearchWorker(criteria));
      class ClueSearchHook implements WireWorker.Hook {
        /**
         * Clears its callbacks first because refreshButton.doClick below starts RefreshAction,
         * which installs its own worker and hook on the same wireWorker.
         */
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          RecordSet cuoSet = (RecordSet) result;
          // One match is loaded directly. Several matches open a picker limited to CUO_NUM IN the
          // matched numbers, and the first picked row is loaded. Zero matches leave the frame
          // empty.
          if (cuoSet.recordCount() == 1) {
            cuoNumField.setText(cuoSet.getRecord(0).getField("CUO_NUM")
                .getString());
            refreshButton.doClick();
          } else if (cuoSet.recordCount() > 1) {
            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            String cuoNums[] = new String[cuoSet.recordCount()];
            for (int i = 0; i < cuoSet.recordCount(); i++) {
              cuoNums[i] = cuoSet.getRecord(i).getField("CUO_NUM").getString();
            }
            ConditionLeafNode condition = new ConditionLeafNode("CUO_NUM",
                RecordFieldFormat.STRING, "IN");
            condition.setStringList(cuoNums);
            filter.addChildLast(filter.getRoot(), condition);
            RecordSet selectedCuo;
            if ((selectedCuo = DocHelper.select(CustomerOrderReturnFrame.this,
                "CUO", filter, false, true)) != null) {
              cuoNumField.setText(selectedCuo.getRecord(0).getField("CUO_NUM")
                  .getString());
              refreshButton.doClick();
            }
          }
        }
      }
      wireWorker.setHook(new ClueSearchHook());
      wireWorker.start();
    }
  }

  private class CuoNumSearchButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Opens an order picker limited to effective orders that are neither suspended nor
      // cancelled. Unlike the clue search, it does not exclude orders whose TTL_QTY is zero.
      ConditionTree filter = new ConditionTree();
      filter.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode condition = new ConditionLeafNode("EFFECTIVE",
          RecordFieldFormat.STRING, "=");
      condition.setString("T");
      filter.addChildLast(filter.getRoot(), condition);
      condition = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      condition.setString("F");
      filter.addChildLast(filter.getRoot(), condition);
      condition = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      condition.setString("F");
      filter.addChildLast(filter.getRoot(), condition);
      RecordSet selectedCuo;
      if ((selectedCuo = new CustomerOrderFrame().select(
          CustomerOrderReturnFrame.this, filter, false)) != null) {
        cuoNumField.setText(selectedCuo.getRecord(0).getField("CUO_NUM")
            .getString());
        refreshButton.doClick();
      }
    }
  }

  private class CuoNumSearchFieldKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        refreshButton.doClick();
      }
    }
  }

  private class CustAddrCheckItemListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      custAddrPanel.setVisible(custAddrCheckBox.isSelected());
      mainSplitPane.resetToPreferredSizes();
    }
  }

  private class DetailDataSetEditListener extends EditAdapter {
    public void adding(DataSet dataSet, ReadWriteRow editRow)
        throws Exception {
      showStatus();
    }

    public void updating(DataSet dataSet, ReadWriteRow targetRow,
        ReadRow sourceRow) throws Exception {
      showStatus();
    }

    public void modifying(DataSet dataSet) {
      showStatus();
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Recomputes APP_VAL after APP_QTY changes. If APP_QTY or FNL_PRICE is null, APP_VAL becomes
     * null and RPL_MARK is left alone.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (dataSet.isNull("APP_QTY") || dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("APP_VAL");
        return;
      }
      // RPL_MARK is defaulted from defaultReplaceCheckBox only while it is still null, so a mark
      // the user already set is kept.
      if (dataSet.isNull("RPL_MARK")) {
        dataSet.setString("RPL_MARK", BoolStr.getString(defaultReplaceCheckBox
            .isSelected()));
      }
      if (dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("APP_VAL");
      } else {
        // The value is prorated from the delivered line, not taken from FNL_PRICE: DELIV_VAL /
        // DELIV_QTY × APP_QTY, so 300 / 3 × 2 = 200. The arithmetic runs in double and is wrapped
        // with new BigDecimal(double), so a result such as 100 / 3 keeps the double's long binary
        // expansion.
        dataSet.setBigDecimal("APP_VAL", new BigDecimal(dataSet.getBigDecimal(
            "DELIV_VAL").doubleValue()
            / dataSet.getBigDecimal("DELIV_QTY").doubleValue()
            * dataSet.getBigDecimal("APP_QTY").doubleValue()));
      }
    }

    /**
     * Runs before the new APP_QTY is stored, and null is allowed. The bound check uses the raw
     * value before rounding, so with RTV_QTY 3 an entry of 3.4 is rejected even though it would
     * round to 3.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.isNull()) {
        return;
      }
      if (value.getBigDecimal().compareTo(detailSet.getBigDecimal("RTV_QTY")) > 0) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
            DataModel.getDefault().getCaption("CRO_DTL.APP_QTY"), detailSet
                .getBigDecimal("RTV_QTY")));
      }
      // Stores whole units rounded half-up: 2.5 becomes 3 and 2.4 becomes 2.
      value.setBigDecimal(value.getBigDecimal().setScale(0,
          BigDecimal.ROUND_HALF_UP));
    }
  }

  private class GenerateAction extends AbstractAction {
    public GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "GENERATE"));
      }
    }

    /**
     * Validates the header, then sends the return. RTN_WAY is required whatever the configuration.
     * Each name in mandatoryFields is then checked in the listed order, and the first blank one
     * stops generation.
     */
    public void actionPerformed(ActionEvent e) {
      if (masterSet.isNull("RTN_WAY")) {
        rtnWayComboBox.requestFocusInWindow();
        JOptionPane
            .showMessageDialog(CustomerOrderReturnFrame.this, MessageFormat
                .format(DataModel.getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                    .getCaption("CUO.RTN_WAY")), getTitle(),
                JOptionPane.ERROR_MESSAGE);
        return;
      }
      // check mandatory fields
      if (mandatoryFields != null && mandatoryFields.length() > 0) {
        for (String colName : mandatoryFields.split(";")) {
          // Empty entries and names that are not masterSet columns are ignored rather than
          // reported.
          if (colName.length() == 0 || masterSet.hasColumn(colName) == null) {
            continue;
          }
          // When a configured column is blank, its field gets focus and the message. A column
          // without a field here gets the message only.
          if (masterSet.isNull(colName)
              || masterSet.getColumn(colName).getDataType() == Variant.STRING
                  && masterSet.getString(colName).trim().equals("")) {
            if (colName.equals("RTN_RSN")) {
              rtnRsnComboBox.requestFocusInWindow();
              JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                      .getCaption("CRO.RTN_RSN")), getTitle(),
                  JOptionPane.ERROR_MESSAGE);
              return;
            }
            if (colName.equals("RTN_DESC")) {
              rtnDescField.requestFocusInWindow();
              JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                      .getCaption("CRO.RTN_DESC")), getTitle(),
                  JOptionPane.ERROR_MESSAGE);
              return;
            }
            if (colName.equals("FWDR_ID")) {
              fwdrNumField.requestFocusInWindow();
              JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                      .getCaption("FORWARDER.FWDR_NUM")), getTitle(),
                  JOptionPane.ERROR_MESSAGE);
              return;
            }
            if (colName.equals("TRK_NUM")) {
              trkNumField.requestFocusInWindow();
              JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                      .getCaption("CRO.TRK_NUM")), getTitle(),
                  JOptionPane.ERROR_MESSAGE);
              return;
            }
            JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
                MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"), masterSet.getColumn(colName)
                    .getCaption()), getTitle(),
                JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
      }
      // Runs off the event thread. It builds the line record set, resolves the warehouse IDs,
      // assembles the parameter map and calls generate.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The record format is copied from detailSet's metadata, so each sent line carries the
          // detail columns, including hidden ones such as DELIV_UNIT_ID that are read below.
          RecordFormat cdoDtlFormat = new RecordFormat("@");
          DataSetHelper.saveMetaToRecordFormat(detailSet, cdoDtlFormat);
          RecordSet cdoDtlArr = new RecordSet(cdoDtlFormat);
          // Internal row IDs are collected first and visited with goToInternalRow, so each row is
          // visited once by identity rather than by position.
          long rowIds[] = new long[detailSet.rowCount()];
          for (int i = 0; i < detailSet.rowCount(); i++) {
            detailSet.goToRow(i);
            rowIds[i] = detailSet.getInternalRow();
          }
          for (int i = 0; i < rowIds.length; i++) {
            detailSet.goToInternalRow(rowIds[i]);
            // Only lines with a positive applied quantity are sent. Lines with a null APP_QTY are
            // skipped.
            if (!detailSet.isNull("APP_QTY")
                && detailSet.getBigDecimal("APP_QTY").compareTo(BigDecimal.ZERO) > 0) {
              Record record = cdoDtlArr.append();
              DataSetHelper.saveRowToRecord(detailSet, record);
              record.post();
            }
          }
          // With no line of positive APP_QTY there is nothing to return, so the bundle message is
          // thrown as the task's error.
          if (cdoDtlArr.recordCount() == 0) {
            throw new Exception(resourceBundle
                .getString("MSG_DONT_HAVE_VALID_RETURN_APPLY"));
          }
          VariantHolder oh = new VariantHolder();
          VariantHolder oh1 = new VariantHolder();
          CustomerOrderReturn bo = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(CustomerOrderReturn.class);
          Warehouse warehBo = new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(Warehouse.class);
          VariantHolder oh2 = new VariantHolder();
          oh2.value = new TransientRecordSet();
          String cuoNum = cuoNumField.getText();
          HashMap<String, Object> params = new HashMap<String, Object>();
          if (autoCheckBox.isSelected()) {
            params.put("PROGRESS", "CK");
          } else {
            params.put("PROGRESS", "");
          }
          // Registration warehouse: a checked keep box with mode S sends the order's SHOP_ID, and
          // a checked box with any other mode sends null. Otherwise the WAREH_ID of the current
          // regWarehSet row is sent.
          if (keepRegWarehCheckBox.isSelected()) {
            if (keepRegWarehMode.equals("S")) {
              params.put("REG_WAREH_ID", masterSet.getBigDecimal("SHOP_ID"));
            } else {
              params.put("REG_WAREH_ID", null);
            }
          } else {
            params.put("REG_WAREH_ID", regWarehSet.getBigDecimal("WAREH_ID"));
          }
          // Receiving warehouse follows the same rule. When the box is unchecked, the current
          // rcvWarehSet row is checked against rcvWarehRange before its WAREH_ID is sent.
          if (keepRcvWarehCheckBox.isSelected()) {
            if (keepRcvWarehMode.equals("S")) {
              params.put("RCV_WAREH_ID", masterSet.getBigDecimal("SHOP_ID"));
            } else {
              params.put("RCV_WAREH_ID", null);
            }
          } else {
            if (!keepRcvWarehCheckBox.isSelected()) {
              BigDecimal rcvWarehId = rcvWarehSet.getBigDecimal("WAREH_ID");
              BigDecimal warehOwnerId = BigDecimal.ZERO;
              BigDecimal warehFsclUnitId = BigDecimal.ZERO;
              boolean inRange = true;
              // Fetches the chosen receiving warehouse to read its OWNER_ID. A false return throws
              // the returned message.
              if (!warehBo.get(rcvWarehId, oh2, oh)) {
                throw new Exception((String)oh.value);
              }
              warehOwnerId = ((RecordSet)oh2.value).getRecord(0).getField("OWNER_ID").getNumber();
              // Every collected line must match. Range C compares OWNER_ID with DELIV_UNIT_ID, and
              // range F compares it with DELIV_FSCL_UNIT_ID, using compareTo so 12 and 12.00 count
              // as equal. With owner 12 and lines from units 12 and 15, inRange ends false and the
              // warehouse number is reported. Other ranges skip the check.
              for (int i = 0; i < cdoDtlArr.recordCount(); i++) {
                BigDecimal delivUnitId = cdoDtlArr.getRecord(i).getField("DELIV_UNIT_ID").getNumber();
                BigDecimal delivFsclUnitId = cdoDtlArr.getRecord(i).getField("DELIV_FSCL_UNIT_ID").getNumber();
                if (rcvWarehRange.equals("C")) {
                  inRange = inRange && warehOwnerId.compareTo(delivUnitId) == 0;
                } else if (rcvWarehRange.equals("F")) {
                  inRange = inRange && warehOwnerId.compareTo(delivFsclUnitId) == 0;
                }
              }
              if (!inRange) {
                throw new Exception(MessageFormat.format(resourceBundle
                    .getString("MSG_RCV_WAREH_NOT_IN_RANGE"), rcvWarehSet
                    .getString("WAREH_NUM")));
              }
            }
            params.put("RCV_WAREH_ID", rcvWarehSet.getBigDecimal("WAREH_ID"));
          }
          // The header return fields go to generate exactly as read from masterSet; blank optional
          // fields are sent as they are.
          params.put("RTN_WAY", masterSet.getString("RTN_WAY"));
          params.put("RTN_KIND", masterSet.getString("RTN_KIND"));
          params.put("RTN_RSN", masterSet.getString("RTN_RSN"));
          params.put("RTN_DESC", masterSet.getString("RTN_DESC"));
          params.put("FWDR_ID", masterSet.getBigDecimal("FWDR_ID"));
          params.put("TRK_NUM", masterSet.getString("TRK_NUM"));
          params.put("CUST_PSTD", masterSet.getString("CUST_PSTD"));
          params.put("CUST_PVN", masterSet.getString("CUST_PVN"));
          params.put("CUST_CTY", masterSet.getString("CUST_CTY"));
          params.put("CUST_DIST", masterSet.getString("CUST_DIST"));
          params.put("CUST_ADDR", masterSet.getString("CUST_ADDR"));
          // On success the holder is returned and the hook reports completion and clears the
          // frame. On failure the text in oh becomes the task's exception.
          if (!bo.generate(cuoNum, params, cdoDtlArr, oh1, oh)) {
            throw new Exception((String) oh.value);
          }
          return oh1;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          clearAllData();
          showStatus();
        }
      });
      wireWorker.start();
    }
  }

  private class KeepRcvWarehCheckItemListener implements ItemListener {
    /**
     * When checked, the receiving list leaves warehSplitPane and its divider is hidden; if the
     * registration list is also kept, the whole warehouse side leaves bottomSplitPane. When
     * unchecked, the list comes back, and the default divider size is read from a fresh
     * JSplitPane.
     */
    public void itemStateChanged(ItemEvent e) {
      if (keepRcvWarehCheckBox.isSelected()) {
        warehSplitPane.setBottomComponent(null);
        rcvWarehPanel.setVisible(false);
        warehSplitPane.setDividerSize(0);
        if (keepRegWarehCheckBox.isSelected()) {
          bottomSplitPane.setLeftComponent(null);
          bottomSplitPane.setDividerSize(0);
        }
      } else {
        rcvWarehPanel.setVisible(true);
        warehSplitPane.setBottomComponent(rcvWarehPanel);
        // If the registration list is still hidden, warehSplitPane holds one component, so only
        // bottomSplitPane shows a divider.
        if (keepRegWarehCheckBox.isSelected()) {
          bottomSplitPane.setLeftComponent(warehSplitPane);
          bottomSplitPane.setDividerSize(new JSplitPane().getDividerSize());
          warehSplitPane.setDividerSize(0);
        } else {
          warehSplitPane.setDividerSize(new JSplitPane().getDividerSize());
        }
      }
    }
  }

  private class KeepRegWarehCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Mirrors the receiving listener for the registration list, using the same rules with the
      // roles of the two lists swapped.
      if (keepRegWarehCheckBox.isSelected()) {
        warehSplitPane.setTopComponent(null);
        regWarehPanel.setVisible(false);
        warehSplitPane.setDividerSize(0);
        if (keepRcvWarehCheckBox.isSelected()) {
          bottomSplitPane.setLeftComponent(null);
          bottomSplitPane.setDividerSize(0);
        }
      } else {
        regWarehPanel.setVisible(true);
        warehSplitPane.setTopComponent(regWarehPanel);
        if (keepRcvWarehCheckBox.isSelected()) {
          bottomSplitPane.setLeftComponent(warehSplitPane);
          bottomSplitPane.setDividerSize(new JSplitPane().getDividerSize());
          warehSplitPane.setDividerSize(0);
        } else {
          warehSplitPane.setDividerSize(new JSplitPane().getDividerSize());
        }
      }
    }
  }

  private class MasterDataSetAddressColumnCustAddrEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the address editor on the current five address values, mapped by addrFormat.
     * Cancelling returns null and leaves the column unchanged. Otherwise all five columns are
     * written and the new CUST_ADDR is returned as the edit result.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      final String addrFormat = "CUST_PSTD:POSTCODE;CUST_PVN:PROVINCE;CUST_CTY:CITY;CUST_DIST:DISTRICT;CUST_ADDR:ADDRESS";
      HashMap addrInput = AddressEditor.defaultEditor.edit(
          CustomerOrderReturnFrame.this, "CUO.CUST_ADDR", AddressEditor
              .getAddress(dataSet, addrFormat));
      if (addrInput != null) {
        AddressEditor.setAddress(dataSet, addrFormat, addrInput);
      } else {
        return null;
      }
      Variant rtnVal = new Variant();
      rtnVal.setString(dataSet.getString(column.getColumnName()));
      return rtnVal;
    }
  }

  private class MasterDataSetFwdrNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves the entered FWDR_NUM into FWDR_ID and FWDR_NAME. An empty number sets all three to
     * null.
     */
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("FWDR_ID");
        dataSet.setAssignedNull("FWDR_NAME");
        return;
      }
      VariantHolder result = new VariantHolder();
      result.value = new TransientRecordSet();
      VariantHolder errMsg = new VariantHolder();
      // The server lookup is skipped when the picker already supplied a forwarder with this
      // UNIT_NUM. A typed number is looked up among the session owner's FW units, and a failure is
      // reported on fwdrNumField.
      if (selectedForwarder == null
          || !selectedForwarder.getField("UNIT_NUM").getString().equals(
              value.getString())) {
        try {
          if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID"), value.toString(), "FW", true,
              CustomerOrderReturnFrame.this, result, errMsg)) {
            throw new Exception((String) errMsg.value);
          }
          selectedForwarder = ((RecordSet) result.value).getRecord(0);
          // The stored number becomes the UNIT_NUM returned by the lookup rather than the typed
          // text.
          value.setString(selectedForwarder.getField("UNIT_NUM").getString());
        } catch (Exception ex) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
              .getMessage(), column, fwdrNumField);
        }
      }
      dataSet.setBigDecimal("FWDR_ID", selectedForwarder.getField("UNIT_ID")
          .getNumber());
      dataSet.setString("FWDR_NAME", selectedForwarder.getField("UNIT_NAME")
          .getString());
      // Cleared so a later typed number is looked up again instead of reusing this record.
      selectedForwarder = null;
    }
  }

  private class MasterDataSetFwdrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the forwarder picker for the session owner's FW units. Cancelling returns null and
     * keeps the old value. Otherwise the picked record is kept for validate and its UNIT_NUM
     * becomes the new value.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedUnit = SysOwnerUnitSelectDialog.select(
          CustomerOrderReturnFrame.this, (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"), "FW", null,
          false, true);
      if (selectedUnit != null) {
        selectedForwarder = selectedUnit.getRecord(0);
      } else {
        return null;
      }
      Variant rtnVal = new Variant(Variant.STRING);
      rtnVal.setString(selectedForwarder.getField("UNIT_NUM").getString());
      return rtnVal;
    }
  }

  private class MasterDataSetRtnRsnColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * RTN_KIND is the first character of the RTN_RSN code, so a reason code RQ1 gives kind R. A
     * null reason sets the kind to null.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (value.isNull()) {
        dataSet.setAssignedNull("RTN_KIND");
      } else {
        dataSet.setString("RTN_KIND", value.getString().substring(0, 1));
      }
    }
  }

  private class ProdCodeButtonActionListener implements ActionListener {
    /**
     * Copies the first picked product's code into the clue field. Cancelling leaves the field
     * unchanged.
     */
    public void actionPerformed(ActionEvent e) {
      RecordSet selectedProds;
      if ((selectedProds = ProductSelectDialog.select(
          CustomerOrderReturnFrame.this, null, false, false)) != null) {
        prodCodeField.setText(selectedProds.getRecord(0).getField("PROD_CODE")
            .getString());
      }
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Loads the order named in cuoNumField. A blank number only focuses the field and shows the
     * required-field message.
     */
    public void actionPerformed(ActionEvent e) {
      if (cuoNumField.getText().trim().length() == 0) {
        cuoNumField.requestFocusInWindow();
        JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "CUO.CUO_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Clears all four sets before the remote call, so no lines of the previous order remain if
      // the call fails.
      masterSet.empty();
      regWarehSet.deleteAllRows();
      rcvWarehSet.deleteAllRows();
      detailSet.empty();
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Fetches the order header and rejects it unless it is effective and neither suspended
          // nor cancelled. It then asks for the order's returnable lines and returns both results
          // together for the hook.
          String cuoNum = cuoNumField.getText().trim();
          VariantHolder oh1 = new VariantHolder();
          VariantHolder oh2 = new VariantHolder();
          TransientRecordSet rs1[] = new TransientRecordSet[3];
          rs1[0] = new TransientRecordSet();
          rs1[1] = new TransientRecordSet();
          oh1.value = rs1;
          CustomerOrder cuoBo = new RMIProxy(Consumer
      .getDefaultConsumer().getSession()).newStub(CustomerOrder.class);
          if (!cuoBo.get(cuoNum, oh1, oh2)) {
            throw new RemoteException((String) oh2.value);
          }
          RecordSet masterRs = ((RecordSet[]) oh1.value)[0];
          String effective = masterRs.getRecord(0).getField("EFFECTIVE").getString();
          String suspended = masterRs.getRecord(0).getField("SUSPENDED").getString();
          String cancelled = masterRs.getRecord(0).getField("CANCELLED").getString();
          if (!BoolStr.getBoolean(effective)
              || BoolStr.getBoolean(suspended)
              || BoolStr.getBoolean(cancelled)) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_INVALID_OBJECT"), DataModel.getDefault()
                .getCaption("RPO"), cuoNum));
          }
          VariantHolder oh3 = new VariantHolder();
          oh3.value = new TransientRecordSet();
          CustomerOrderReturn croBo = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(CustomerOrderReturn.class);
          if (!croBo.listReturnable(cuoNum, null, oh3, oh2)) {
            throw new RemoteException((String) oh2.value);
          }
          return new Object[] { oh1.value, oh3.value };
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Clears its callbacks first, as the clue-search hook does, then loads the header and
          // lines on the event thread.
          Object arr[] = (Object[]) result;
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          masterSet.empty();
          detailSet.empty();
          DataSetHelper.loadFromRecordSet(masterSet, ((RecordSet[]) arr[0])[0]);
          DataSetHelper.loadFromRecordSet(detailSet, (RecordSet) arr[1]);
          // Warehouse lists are fetched only when the order's retail circle differs from
          // lastRccId.
          String rccId = masterSet.getString("RCC_ID");
          if (!lastRccId.equals(rccId)) {
            VariantHolder rccHolder = new VariantHolder();
            VariantHolder oh = new VariantHolder();
            TransientRecordSet entityRecordSet[] = new TransientRecordSet[3];
            entityRecordSet[0] = new TransientRecordSet();
            entityRecordSet[2] = new TransientRecordSet();
            rccHolder.value = entityRecordSet;
            RetailCircle rccBo = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(RetailCircle.class);
            RecordSet tmp;
            try {
              // When the retail circle lookup returns false, both warehouse lists stay empty and
              // its error message is shown. A RemoteException produces the dialog below.
              if (rccBo.get(rccId, rccHolder, oh)) {
                // The registration list is loaded from the circle's full warehouse record set at
                // index 2 before that same set is narrowed in place for the receiving list.
                DataSetHelper.loadFromRecordSet(regWarehSet,
                    ((RecordSet[]) rccHolder.value)[2]);
                tmp = ((RecordSet[]) rccHolder.value)[2];
                if (rcvWarehRange.equals("C")) {
                  // The loops run backwards so delete(i) never shifts a record not yet checked.
                  // Range C keeps warehouses whose OWNER_ID equals the session OWNER_ID; range F
                  // keeps those whose FSCL_UNIT_ID equals the header's. BigDecimal.equals also
                  // compares scale, so 5 and 5.0 count as different here.
                  for (int i = tmp.recordCount() - 1; i >= 0; i--) {
                    if (!tmp.getRecord(i).getField("OWNER_ID").getNumber()
                        .equals(
                            Consumer.getDefaultConsumer().getEnv("OWNER_ID"))) {
                      tmp.delete(i);
                    }
                  }
                } else if (rcvWarehRange.equals("F")) {
                  for (int i = tmp.recordCount() - 1; i >= 0; i--) {
                    if (!tmp.getRecord(i).getField("FSCL_UNIT_ID").getNumber()
                        .equals(masterSet.getBigDecimal("FSCL_UNIT_ID"))) {
                      tmp.delete(i);
                    }
                  }
                }
                DataSetHelper.loadFromRecordSet(rcvWarehSet, tmp);
                lastRccId = rccId;
              } else {
                JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
                    (String) oh.value, getTitle(), JOptionPane.ERROR_MESSAGE);
              }
            } catch (RemoteException ex) {
              JOptionPane.showMessageDialog(CustomerOrderReturnFrame.this,
                  MessageFormat.format(DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                      .getCaption("CUO.RCC_ID")), getTitle(),
                  JOptionPane.ERROR_MESSAGE);
            }
            // lastRccId is updated only after a successful lookup, so reloading an order from the
            // same circle retries a failed lookup.
          } else {
            // Same circle: no lookup is made. reset is applied to the two sets whose rows were
            // deleted at the start of the refresh.
            regWarehSet.reset();
            rcvWarehSet.reset();
          }
          showStatus();
        }
      });
      wireWorker.start();
    }
  }

  private class ReturnableOnlyCheckItemListener implements ItemListener {
    /**
     * When checked, deletes every line whose RTV_QTY is zero or below, visiting rows by saved
     * internal ID; lines with RTV_QTY 0, -1 and 2 leave only the last. When unchecked, reset is
     * used to bring the deleted lines back.
     */
    public void itemStateChanged(ItemEvent e) {
      if (returnableOnlyCheckBox.isSelected()) {
        long rowIds[] = new long[detailSet.rowCount()];
        for (int i = 0; i < detailSet.rowCount(); i++) {
          detailSet.goToRow(i);
          rowIds[i] = detailSet.getInternalRow();
        }
        for (int i = 0; i < rowIds.length; i++) {
          detailSet.goToInternalRow(rowIds[i]);
          if (detailSet.getBigDecimal("RTV_QTY").compareTo(BigDecimal.ZERO) <= 0) {
            detailSet.deleteRow();
            detailSet.last();
          }
        }
      } else {
        detailSet.reset();
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    /**
     * Starts the one-time load. It attaches the worker to the frame's status area and runs
     * prepareData, then checkPrivileges, off the event thread. The corrector and the resumer both
     * close the frame.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!initPending) {
        return;
      }
      wireWorker.attachDesktop(getTitle(), 3,
          bottomLeftPanel, new Component[] { toolBar, mainSplitPane });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object rtn = prepareData();
          checkPrivileges();
          return rtn;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        // Runs once. A missing privilege fires a closing event, but the hook still goes on to
        // apply the prepared data.
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          initPending = false;
          if (!privileged) {
            // No Privileges
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
          prepared(result);
          VariantHolder oh = new VariantHolder();
          boolean allow = SysUserPaHelper.validate(null,
              "CUSTOMER_RETURN_ORDER_CHECK", Global.UNKNOWN_ID, oh);
          autoCheckBox.setEnabled(allow);
          showStatus();
          // The initializer gives the filter panel the default date range. It is installed before
          // initializeFilter is called.
          clueFilterPanel.initializer = new DataSetFilterPanel.Initializer() {
            public void initialize(DataSet filterSet) {
              applyDefaultDateRange(filterSet);
            }
          };
          clueFilterPanel.initializeFilter();
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable exception) {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Generate is enabled only while detail lines are loaded, so the unsaved-work prompt appears
      // only then. Both Yes and No close the frame; only Cancel or closing the dialog keeps it
      // open. With nothing loaded, any running background work is interrupted before closing.
      if (generateAction.isEnabled()) {
        switch (JOptionPane.showConfirmDialog(CustomerOrderReturnFrame.this,
            DataModel.getDefault().getSentence(
                "MSG_EXIT_WITHOUT_SAVING_PROMPT"), getTitle(),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE)) {
        case JOptionPane.NO_OPTION:
          dispose();
          break;
        case JOptionPane.CLOSED_OPTION:
        case JOptionPane.CANCEL_OPTION:
          break;
        default:
          dispose();
          break;
        }
      } else {
        wireWorker.interrupt();
        dispose();
      }
    }

    /**
     * A toolbar dragged out of the frame sits in its own window; that window is disposed together
     * with the frame.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      JToolBar toolBars[] = new JToolBar[] { toolBar };
      for (int i = 0, length = toolBars.length; i < length; i++) {
        Container ancestor = toolBars[i].getTopLevelAncestor();
        if (ancestor instanceof Window) {
          ((Window) ancestor).dispose();
        }
      }
    }
  }
}

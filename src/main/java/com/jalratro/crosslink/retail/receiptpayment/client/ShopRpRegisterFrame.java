/*
 * Builds an internal frame where the user fills in one header of receipt/payment options and two
 * grids of per-shop lines, receipts (RCV_VAL) and payments (PAY_VAL), and sends them to the remote
 * ShopRpRegister.register call. The header is a single row in optionDataSet. Its pick-list columns
 * draw on lookup data sets that are filled on first open: loadRecordSets runs through the shared
 * wireWorker, then applyRecordSets loads the results. Choosing SRP_TYPE loads SrpTypeControl,
 * whose flags set defaults, decide which fields are required and drive updateControlStates. Shop,
 * unit and HA_NUM entries are checked by column validators, which either look the code up remotely
 * or reuse the record a picker dialog has just returned.
 */
package com.jalratro.crosslink.retail.receiptpayment.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.retail.receiptpayment.intf.ShopRpRegister;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The frame keeps its own state: three data sets bound to the UI, eight lookup data sets, three
 * record hand-off fields shared between picker dialogs and validators, and one reusable worker for
 * remote calls.
 */
public class ShopRpRegisterFrame extends FunctionFrame {
  private CloseAction closeAction = new CloseAction();
  /**
   * Package-private, unlike the other actions, but created and wired the same way: its button is
   * the only path to the remote register call.
   */
  RegisterAction registerAction = new RegisterAction();

  /**
   * The four receipt-line actions start disabled in initComponents. SrItemChangedListener enables
   * New and Batch once an SR_ITEM is selected. Delete and Clear are enabled only while lines
   * exist.
   */
  private RcvNewAction rcvNewAction = new RcvNewAction();
  private RcvBatchAction rcvBatchAction = new RcvBatchAction();
  private RcvDeleteAction rcvDeleteAction = new RcvDeleteAction();
  private RcvClearAction rcvClearAction = new RcvClearAction();

  /**
   * The payment-line actions mirror the receipt-line ones, keyed on SP_ITEM through
   * SpItemChangedListener.
   */
  private PayNewAction payNewAction = new PayNewAction();
  private PayBatchAction payBatchAction = new PayBatchAction();
  private PayDeleteAction payDeleteAction = new PayDeleteAction();
  private PayClearAction payClearAction = new PayClearAction();

  private JButton payBatchButton;

  private JButton rcvBatchButton;

  private JdbTextField relUnitNameField;

  private JLabel relUnitNameLabel;

  private JToolBar mainToolBar;

  private JPanel centerPanel;

  private JPanel optionPanel;

  private JPanel detailPanel;

  private JLabel fiscalDateLabel;

  private JdbDatePicker fiscalDatePicker;

  private JLabel srpTypeLabel;

  private JdbComboBox srpTypeCombo;

  private JLabel srpKindLabel;

  private JdbComboBox srpKindCombo;

  private JLabel relUnitCodeLabel;

  private JPanel relUnitCodePanel;

  private JdbTextField relUnitCodeField;

  private JdbButton relUnitCodeButton;

  private JLabel scInvLabel;

  private JdbComboBox scInvCombo;

  private JLabel haNumLabel;

  private JLabel currLabel;

  private JdbComboBox currCombo;

  private JLabel exchRateLabel;

  private JdbTextField exchRateField;

  private JLabel srItemLabel;

  private JdbComboBox srItemCombo;

  private JLabel spItemLabel;

  private JdbComboBox spItemCombo;

  private JPanel incomePanel;

  private JdbTable srpRcvTable;

  private TableScrollPane srpRcvScroll;

  private JPanel outgoPanel;

  private JdbTable srpPayTable;

  private TableScrollPane srpPayScroll;

  /**
   * Holds the receipt lines: hidden SHOP_ID, SHOP_NUM, SHOP_NAME and RCV_VAL.
   * SrpRcvDataSetEditListener routes each post to validateRow.
   */
  private StorageDataSet rcvDataSet;

  /**
   * Holds the payment lines with the same shop columns plus PAY_VAL. It is validated by
   * SrpPayDataSetEditListener.
   */
  private StorageDataSet payDataSet;

  private JToolBar rcvToolBar;

  private JButton rcvNewButton;

  private JButton rcvDeleteButton;

  private JButton rcvClearButton;

  private JToolBar payToolBar;

  private JButton payNewButton;

  private JButton payDeleteButton;

  private JButton payClearButton;

  private JLabel progressLabel;

  private JdbComboBox progressCombo;

  private JPanel bottomPanel;

  private JButton closeButton;

  private JButton registerButton;

  private JPanel haNumPanel;

  private JdbTextField haNumField;

  private JdbButton haNumButton;

  private JdbTextField relUnitCodeEditor;

  /**
   * Holds at most one header row at a time, inserted by applyRecordSets. Each *_DESC pick-list
   * column writes the chosen code back into its code column, which fires that column's change
   * listener.
   */
  private StorageDataSet optionDataSet;

  /**
   * The seven lookup data sets below are filled only by applyRecordSets, in the index order
   * loadRecordSets returns. currDataSet also supplies EXCH_RATE to
   * PayDataSetCurrIdColumnChangeListener, and srpTypeDataSet supplies the flags read by
   * SrpTypeControl.load.
   */
  private StorageDataSet progressDataSet;

  private StorageDataSet srpKindDataSet;

  private StorageDataSet srItemDataSet;

  private StorageDataSet spItemDataSet;

  private StorageDataSet srpTypeDataSet;

  private StorageDataSet currDataSet;

  private StorageDataSet scInvDataSet;

  /**
   * Guards internalFrameOpened so the lookup load runs once. The load hook sets it to false before
   * applying results, so a later open does not reload even if applying failed.
   */
  private boolean needsLoad = true;

  /**
   * Hand-off record for SrpShopNumChangeListener. The batch actions set it just before writing
   * SHOP_NUM. validate reuses it when its UNIT_CODE check against the entered value passes, and
   * otherwise looks the value up again. After filling SHOP_ID and SHOP_NAME, validate sets it back
   * to null.
   */
  private Record shopRecord = null;

  /**
   * Filled by the HA_NUM picker so OptionDataSetHaNumColumnChangeListener can skip the remote
   * CashAccount lookup when the chosen HA_NUM matches. It is cleared only after a successful
   * validate.
   */
  private Record haRecord = null;

  /**
   * Filled by the related-unit picker and reused by the REL_UNIT_CODE validator when UNIT_CODE
   * equals the entered code. After the ID and name are copied, the validator sets it to null.
   */
  private Record relUnitRecord = null;

  /**
   * One worker serves both the initial lookup load and every register. Each use sets its own
   * worker and hook before start, so a leftover hook would run on the next job unless it is
   * cleared.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Read by loadRecordSets. When it is null or blank, applyRecordSets makes the first currency row
   * the base currency.
   */
  private String homeCurrencyCode;

  /**
   * Stays null until applyRecordSets finds a base currency. OptionDataSetEditListener copies it
   * into CURR_ID of each newly inserted header row.
   */
  private BigDecimal baseCurrencyId = null;

  private static ResourceBundle messages = ResourceBundle
          .getBundle("com.jalratro.crosslink.retail.receiptpayment.client.Res");

  /**
   * Holds the flags of the currently selected SRP_TYPE. The type change listener and
   * updateControlStates reload it before reading srpKind, scInvCode, haReqd or relUnitReqd.
   */
  private SrpTypeControl srpTypeControl = new SrpTypeControl();

  /**
   * Any exception from building the components is printed and swallowed, so the frame still
   * constructs. optionDataSet then ends up with two edit listeners: the adding validator
   * registered inside initComponents and the inserted-defaults listener added here.
   */
  public ShopRpRegisterFrame() {
    super();
    try {
      initComponents();
      pack();
    } catch (Exception e) {
      e.printStackTrace();
    }
    optionDataSet.addEditListener(new OptionDataSetEditListener());
  }

  /**
   * Defines the header columns through DataModel column models, lays out the option panel, and
   * builds both line tables. The pick lists reference lookup data sets that are still empty here
   * and get their rows only in applyRecordSets.
   */
  private void initComponents() throws Exception {

    optionDataSet = new StorageDataSet();
    optionDataSet.addEditListener(new OptionDataSetAddingListener());

    rcvDataSet = new StorageDataSet();
    rcvDataSet.addEditListener(new SrpRcvDataSetEditListener());
    payDataSet = new StorageDataSet();
    payDataSet.addEditListener(new SrpPayDataSetEditListener());

    progressDataSet = new StorageDataSet();
    srpKindDataSet = new StorageDataSet();
    srItemDataSet = new StorageDataSet();
    spItemDataSet = new StorageDataSet();
    srpTypeDataSet = new StorageDataSet();
    currDataSet = new StorageDataSet();
    scInvDataSet = new StorageDataSet();

    // Each Column takes its type and caption from the named DataModel entry. Only the columns
    // listed at the setColumns call below join optionDataSet.
    Column column = new Column();
    column.setModel("SRP.FSCL_DATE");

    Column column1 = new Column();
    column1.setModel("SRP.SRP_TYPE");
    // Fires OptionDataSetSrpTypeColumnChangeListener whenever SRP_TYPE changes, including through
    // the pick list on SRP_TYPE_DESC below.
    column1.addColumnChangeListener(new OptionDataSetSrpTypeColumnChangeListener());

    Column column2 = new Column();
    column2.setModel("SRP_TYPE.SRP_TYPE_DESC");
    // Picking a description from srpTypeDataSet copies that row's SRP_TYPE into this row's
    // SRP_TYPE. For example, choosing a business type shown by its DESCRIPTION writes its code to
    // SRP_TYPE, which then triggers the type listener.
    column2.setPickList(new PickListDescriptor(srpTypeDataSet,
            new String[] { "SRP_TYPE" }, new String[] { "DESCRIPTION" },
            new String[] { "SRP_TYPE" }, "DESCRIPTION", true));

    Column column3 = new Column();
    column3.setModel("SRP.SRP_KIND");

    Column column4 = new Column();
    column4.setModel("SYS_CODE_DESC.SRP_KIND_DESC");
    column4.setPickList(new PickListDescriptor(srpKindDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "SRP_KIND" }, "DESCRIPTION", true));

    Column column5 = new Column();
    column5.setModel("SRP.REL_UNIT_ID");

    Column column6 = new Column();
    column6.setModel("REL_UNIT.REL_UNIT_CODE");
    // The custom edit listener supplies a value from the owner-unit picker. The change listener
    // registered just after validates a typed or picked code and fills REL_UNIT_ID and
    // REL_UNIT_NAME.
    column6.addColumnCustomEditListener(new OptionDataSetRelUnitCodeColumnCustomEditListener());
    column6.setCustomEditable(true);
    column6.addColumnChangeListener(new OptionDataSetRelUnitCodeColumnChangeListener());

    Column column7 = new Column();
    column7.setModel("REL_UNIT.REL_UNIT_NAME");

    Column column8 = new Column();
    // When SC_INV turns true, this listener clears HA_NUM and refreshes control states.
    column8.addColumnChangeListener(new SrpOptionDataSetScInvColumneChangeListener());
    column8.setModel("SRP.SC_INV");

    Column column9 = new Column();
    column9.setModel("SYS_CODE_DESC.SC_INV_DESC");
    column9.setPickList(new PickListDescriptor(scInvDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "SC_INV" }, "DESCRIPTION", true));

    Column column10 = new Column();
    column10.setModel("SRP.HA_ID");

    Column column11 = new Column();
    column11.setModel("HA.HA_NUM");
    // As with REL_UNIT_CODE, the picker supplies the value and the change listener resolves HA_ID
    // and checks that the account's currency matches CURR_ID.
    column11.addColumnCustomEditListener(new OptionDataSetHaNumColumnCustomEditListener());
    column11.setCustomEditable(true);
    column11.addColumnChangeListener(new OptionDataSetHaNumColumnChangeListener());

    Column column12 = new Column();
    column12.setModel("SRP.EXCH_RATE");

    Column column13 = new Column();
    column13.setModel("SRP_RCV.SR_ITEM");

    Column column14 = new Column();
    column14.setModel("SYS_CODE_DESC.SR_ITEM_DESC");
    column14.setPickList(new PickListDescriptor(srItemDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "SR_ITEM" }, "DESCRIPTION", true));

    Column column15 = new Column();
    column15.setModel("SRP_PAY.SP_ITEM");

    Column column16 = new Column();
    column16.setModel("SYS_CODE_DESC.SP_ITEM_DESC");
    column16.setPickList(new PickListDescriptor(spItemDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "SP_ITEM" }, "DESCRIPTION", true));

    Column column17 = new Column();
    column17.setModel("SRP.CURR_ID");
    // A CURR_ID change sets EXCH_RATE from the chosen currency row and may clear HA_NUM.
    column17.addColumnChangeListener(new PayDataSetCurrIdColumnChangeListener());

    Column column18 = new Column();
    column18.setModel("CURR_TYPE.CURR_NAME");
    column18.setPickList(new PickListDescriptor(currDataSet,
            new String[] { "CURR_ID" }, new String[] { "CURR_NAME" },
            new String[] { "CURR_ID" }, "CURR_NAME", true));

    Column column19 = new Column();
    // PROGRESS is defaulted to PG when a header row is inserted. Its pick list offers only the
    // codes that loadRecordSets keeps.
    column19.setModel("SRP.PROGRESS");

    Column column20 = new Column();
    column20.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    column20.setPickList(new PickListDescriptor(progressDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "PROGRESS" }, "DESCRIPTION", true));
    // SR_ITEM and SP_ITEM live on the header row, so one item code applies to all receipt lines
    // and one to all payment lines. The array order sets the data set's column order.
    optionDataSet.setColumns(new Column[] { column, column1, column2, column3,
            column4, column5, column6, column7, column17, column18, column12,
            column10, column11, column8, column9, column13, column14, column15,
            column16, column19, column20 });
    // DO_NOTHING_ON_CLOSE makes every close go through internalFrameClosing, which asks for
    // confirmation when lines are still pending.
    setClosable(true);
    setIconifiable(true);
    setResizable(true);
    setMaximizable(true);
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    setTitle(DataModel.getDefault().getCaption("SHOP_RP_REGISTER"));
    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(mainToolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text leaves an icon-only button. The action still provides the icon and the
    // tooltip.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();
    registerButton = new JButton();
    registerButton.setAction(registerAction);
    registerButton.setText("");
    mainToolBar.add(registerButton);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    optionPanel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    // Rows 1, 3, 5 and 7 hold no components, so their minimum height of 5 acts as a gap between
    // the component rows 0, 2, 4 and 6.
    int[] rowHeights = new int[8];
    rowHeights[1] = 5;
    rowHeights[3] = 5;
    rowHeights[4] = 5;
    rowHeights[5] = 5;
    rowHeights[6] = 5;
    rowHeights[7] = 5;
    layout.rowHeights = rowHeights;
    // Label/editor pairs sit in columns 1-2, 4-5 and 7-8. Columns 0, 3, 6 and 9 are 5-pixel
    // gutters.
    int[] columnWidths = new int[10];
    columnWidths[0] = 5;
    columnWidths[3] = 5;
    columnWidths[6] = 5;
    columnWidths[9] = 5;
    layout.columnWidths = columnWidths;
    optionPanel.setLayout(layout);
    optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
            .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
    centerPanel.add(optionPanel, BorderLayout.NORTH);
    fiscalDateLabel = new JLabel();
    optionPanel.add(fiscalDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    fiscalDateLabel.setText(DataModel.getDefault().getLabel("SRP.FSCL_DATE"));
    fiscalDatePicker = new JdbDatePicker();
    fiscalDatePicker.setDataSet(optionDataSet);
    fiscalDatePicker.setColumnName("FSCL_DATE");
    optionPanel.add(fiscalDatePicker, new GridBagConstraints(2, 0, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    srpTypeLabel = new JLabel();
    optionPanel.add(srpTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    srpTypeLabel.setText(DataModel.getDefault().getLabel("SRP.SRP_TYPE"));
    srpTypeCombo = new JdbComboBox();
    srpTypeCombo.setPrototypeDisplayValue("");
    srpTypeCombo.setDataSet(optionDataSet);
    srpTypeCombo.setColumnName("SRP_TYPE_DESC");
    optionPanel.add(srpTypeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    srpKindLabel = new JLabel();
    optionPanel.add(srpKindLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    srpKindLabel.setText(DataModel.getDefault().getLabel("SRP.SRP_KIND"));
    srpKindCombo = new JdbComboBox();
    srpKindCombo.setPrototypeDisplayValue("");
    srpKindCombo.setDataSet(optionDataSet);
    srpKindCombo.setColumnName("SRP_KIND_DESC");
    optionPanel.add(srpKindCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    relUnitCodePanel = new JPanel();
    relUnitCodePanel.setLayout(new BorderLayout());
    optionPanel.add(relUnitCodePanel, new GridBagConstraints(2, 2, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    // relUnitCodeEditor names the same field. It is the component attached to REL_UNIT_CODE
    // validation exceptions.
    relUnitCodeEditor = relUnitCodeField = new JdbTextField();
    relUnitCodeField.setDataSet(optionDataSet);
    relUnitCodeField.setColumnName("REL_UNIT_CODE");
    relUnitCodePanel.add(relUnitCodeField, BorderLayout.CENTER);
    relUnitCodeButton = new JdbButton();
    // Bound to the same column as the field beside it, so the button works on REL_UNIT_CODE of the
    // current header row.
    relUnitCodeButton.setDataSet(optionDataSet);
    relUnitCodeButton.setColumnName("REL_UNIT_CODE");
    relUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
    relUnitCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
            .getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
    relUnitCodePanel.add(relUnitCodeButton, BorderLayout.EAST);
    haNumPanel = new JPanel();
    optionPanel.add(haNumPanel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    haNumPanel.setLayout(new BorderLayout());
    haNumField = new JdbTextField();
    haNumField.setDataSet(optionDataSet);
    haNumField.setColumnName("HA_NUM");
    haNumPanel.add(haNumField);
    haNumButton = new JdbButton();
    haNumButton.setDataSet(optionDataSet);
    haNumButton.setColumnName("HA_NUM");
    haNumButton.setMargin(new Insets(0, 0, 0, 0));
    haNumButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
            .getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
    haNumPanel.add(haNumButton, BorderLayout.EAST);
    relUnitCodeLabel = new JLabel();
    optionPanel.add(relUnitCodeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    relUnitCodeLabel.setText(DataModel.getDefault().getLabel(
            "REL_UNIT.REL_UNIT_CODE"));
    relUnitNameLabel = new JLabel();
    relUnitNameLabel.setText(DataModel.getDefault().getLabel(
            "REL_UNIT.REL_UNIT_NAME"));
    optionPanel.add(relUnitNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    relUnitNameField = new JdbTextField();
    relUnitNameField.setDataSet(optionDataSet);
    // Read-only, because REL_UNIT_NAME is filled only by the REL_UNIT_CODE validator.
    relUnitNameField.setEditable(false);
    relUnitNameField.setColumnName("REL_UNIT_NAME");
    optionPanel.add(relUnitNameField, new GridBagConstraints(5, 2, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    scInvLabel = new JLabel();
    optionPanel.add(scInvLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    scInvLabel.setText(DataModel.getDefault().getLabel("SRP.SC_INV"));
    scInvCombo = new JdbComboBox();
    scInvCombo.setPrototypeDisplayValue("");
    scInvCombo.setDataSet(optionDataSet);
    scInvCombo.setColumnName("SC_INV_DESC");
    optionPanel.add(scInvCombo, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    haNumLabel = new JLabel();
    optionPanel.add(haNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    haNumLabel.setText(DataModel.getDefault().getLabel("HA.HA_NUM"));
    currLabel = new JLabel();
    optionPanel.add(currLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    currLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE.CURR_NAME"));
    currCombo = new JdbComboBox();
    currCombo.setDataSet(optionDataSet);
    currCombo.setColumnName("CURR_NAME");
    currCombo.setPrototypeDisplayValue("");
    optionPanel.add(currCombo, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    exchRateLabel = new JLabel();
    optionPanel.add(exchRateLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    exchRateLabel.setText(DataModel.getDefault().getLabel("SRP.EXCH_RATE"));
    exchRateField = new JdbTextField();
    exchRateField.setDataSet(optionDataSet);
    exchRateField.setColumnName("EXCH_RATE");
    optionPanel.add(exchRateField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    srItemLabel = new JLabel();
    optionPanel.add(srItemLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    srItemLabel.setText(DataModel.getDefault().getLabel("SRP_RCV.SR_ITEM"));
    srItemCombo = new JdbComboBox();
    // A prototype of ten 'A' characters gives the item combos a fixed preferred width instead of
    // one based on their contents.
    srItemCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    srItemCombo.setDataSet(optionDataSet);
    srItemCombo.setColumnName("SR_ITEM_DESC");
    // Enables the receipt-line actions once an item is selected, or clears the lines when the
    // selection is removed.
    srItemCombo.addItemListener(new SrItemChangedListener());
    optionPanel.add(srItemCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    spItemLabel = new JLabel();
    optionPanel.add(spItemLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    spItemLabel.setText(DataModel.getDefault().getLabel("SRP_PAY.SP_ITEM"));
    spItemCombo = new JdbComboBox();
    spItemCombo
            .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    spItemCombo.setDataSet(optionDataSet);
    spItemCombo.setColumnName("SP_ITEM_DESC");
    spItemCombo.addItemListener(new SpItemChangedListener());
    optionPanel.add(spItemCombo, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    progressLabel = new JLabel();
    optionPanel.add(progressLabel, new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    progressLabel.setText(DataModel.getDefault().getLabel("SRP.PROGRESS"));
    progressCombo = new JdbComboBox();
    progressCombo
            .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    progressCombo.setDataSet(optionDataSet);
    progressCombo.setColumnName("PROGRESS_DESC");
    optionPanel.add(progressCombo, new GridBagConstraints(8, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    detailPanel = new JPanel();
    GridBagLayout layout1 = new GridBagLayout();
    detailPanel.setLayout(layout1);
    centerPanel.add(detailPanel, BorderLayout.CENTER);
    incomePanel = new JPanel();
    incomePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
            .getCaption("INCOME"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
    incomePanel.setLayout(new BorderLayout());
    detailPanel.add(incomePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    rcvToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
            .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
            "SRP_RCV")));
    incomePanel.add(rcvToolBar, BorderLayout.NORTH);
    rcvNewButton = new JButton();
    rcvNewButton.setAction(rcvNewAction);
    // Lines cannot be added until SR_ITEM has a selection.
    rcvNewAction.setEnabled(false);
    rcvNewButton.setText("");
    rcvToolBar.add(rcvNewButton);

    rcvBatchButton = new JButton();
    rcvBatchButton.setAction(rcvBatchAction);
    rcvBatchAction.setEnabled(false);
    rcvBatchButton.setText("");
    rcvToolBar.add(rcvBatchButton);

    rcvDeleteButton = new JButton();
    rcvDeleteButton.setAction(rcvDeleteAction);
    rcvDeleteAction.setEnabled(false);
    rcvDeleteButton.setText("");
    rcvToolBar.add(rcvDeleteButton);
    rcvClearButton = new JButton();
    rcvClearButton.setAction(rcvClearAction);
    rcvClearAction.setEnabled(false);
    rcvClearButton.setText("");
    rcvToolBar.add(rcvClearButton);
    srpRcvScroll = new TableScrollPane();
    incomePanel.add(srpRcvScroll);
    srpRcvTable = new JdbTable();
    srpRcvTable.setName("srpRcvTable");

    srpRcvScroll.setViewportView(srpRcvTable);
    // Preferred size is 15 row heights wide by 10 row heights tall, so the grid scales with the
    // table font.
    srpRcvScroll.setPreferredSize(new java.awt.Dimension(srpRcvTable
            .getRowHeight() * 15, srpRcvTable.getRowHeight() * 10));
    srpRcvTable.setDataSet(rcvDataSet);

    Column column21 = new Column();
    column21.setModel("SRP.SHOP_ID");
    // SHOP_ID is hidden. It is filled by the SHOP_NUM validator and is the key sent in each line.
    column21.setVisible(0);
    Column column22 = new Column();
    column22.setModel("SHOP.SHOP_NUM");
    // shopNumEditListener and shopNumChangeListener are instance fields initialised further down.
    // Field initialisers run before the constructor body, so both are set by the time
    // initComponents uses them here.
    column22.addColumnCustomEditListener(shopNumEditListener);
    column22.setCustomEditable(true);
    column22.addColumnChangeListener(shopNumChangeListener);

    Column column23 = new Column();
    column23.setModel("SHOP.SHOP_NAME");

    Column column24 = new Column();
    column24.setModel("SRP_RCV.RCV_VAL");
    // Column order becomes the grid's column order: hidden SHOP_ID, SHOP_NUM, SHOP_NAME, RCV_VAL.
    rcvDataSet.setColumns(new Column[] { column21, column22, column23,
            column24 });
    rcvDataSet.open();

    Column column25 = new Column();
    column25.setModel("SRP_PAY.PAY_VAL");

    Column column26 = new Column();
    column26.setModel("SRP.SHOP_ID");
    column26.setVisible(0);
    Column column27 = new Column();
    column27.setModel("SHOP.SHOP_NUM");
    column27.addColumnCustomEditListener(shopNumEditListener);
    column27.setCustomEditable(true);
    column27.addColumnChangeListener(shopNumChangeListener);

    Column column28 = new Column();
    column28.setModel("SHOP.SHOP_NAME");
    // The payment grid puts PAY_VAL last so both grids show their columns in the same order.
    payDataSet.setColumns(new Column[] { column26, column27, column28,
            column25 });
    outgoPanel = new JPanel();
    outgoPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
            .getCaption("OUTGO"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
    outgoPanel.setLayout(new BorderLayout());
    detailPanel.add(outgoPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    payToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
            .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
            "SRP_PAY")));
    outgoPanel.add(payToolBar, BorderLayout.NORTH);
    payNewButton = new JButton();
    payNewButton.setAction(payNewAction);
    payNewAction.setEnabled(false);
    payNewButton.setText("");
    payToolBar.add(payNewButton);

    payBatchButton = new JButton();
    payBatchButton.setAction(payBatchAction);
    payBatchAction.setEnabled(false);
    payBatchButton.setText("");
    payToolBar.add(payBatchButton);

    payDeleteButton = new JButton();
    payDeleteButton.setAction(payDeleteAction);
    payDeleteAction.setEnabled(false);
    payDeleteButton.setText("");
    payToolBar.add(payDeleteButton);
    payClearButton = new JButton();
    payClearButton.setAction(payClearAction);
    payClearAction.setEnabled(false);
    payClearButton.setText("");
    payToolBar.add(payClearButton);
    srpPayScroll = new TableScrollPane();
    outgoPanel.add(srpPayScroll);
    srpPayTable = new JdbTable();
    srpPayTable.setName("srpPayTable");

    srpPayScroll.setViewportView(srpPayTable);
    srpPayScroll.setPreferredSize(new java.awt.Dimension(srpPayTable
            .getRowHeight() * 15, srpPayTable.getRowHeight() * 10));
    srpPayTable.setDataSet(payDataSet);

    // Empty at build time. wireWorker.attachDesktop uses it when the frame first opens.
    bottomPanel = new JPanel();

    bottomPanel.setLayout(new BorderLayout());
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * Handles the frame's lifecycle: it loads the lookups on first open, confirms before closing,
   * and releases resources after closing.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // Unregisters the three data sets that internalFrameOpened registered. It then disposes any
      // toolbar whose top-level ancestor is a Window, such as a toolbar floated out of the frame.
      DataSetExceptionAdapter
              .getDefaultAdapter()
              .deregisterDataSets(
                      new DataSet[] { optionDataSet, rcvDataSet, payDataSet });
      JToolBar[] toolbars = new JToolBar[] { mainToolBar, rcvToolBar,
              payToolBar };
      for (JToolBar toolbar : toolbars) {
        Container container = toolbar.getTopLevelAncestor();
        if (container instanceof Window) {
          ((Window) container).dispose();
        }
      }
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Confirmation is needed only when either grid still has lines. Any answer other than
      // Cancel, including closing the dialog, discards them and closes.
      if ((rcvDataSet.getRowCount() > 0) || (payDataSet.getRowCount() > 0)) {
        switch (JOptionPane.showConfirmDialog(ShopRpRegisterFrame.this,
                messages
                        .getString("MSG_EXIT_WITHOUT_REGISTERING_PROMPT"),
                getTitle(), javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE)) {
          case javax.swing.JOptionPane.OK_OPTION:
            // Interrupts any running load or register before disposing the frame.
            wireWorker.interrupt();
            dispose();
            break;
          case javax.swing.JOptionPane.CANCEL_OPTION:
            break;
          default:
            wireWorker.interrupt();
            dispose();
            break;
        }
      } else {
        wireWorker.interrupt();
        dispose();
      }
    }

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!needsLoad) {
        return;
      }
      // Registering the data sets with this frame lets the shared exception adapter report their
      // errors against it. The close handler undoes this.
      DataSetExceptionAdapter
              .getDefaultAdapter()
              .registerDataSets(
                      new DataSet[] { optionDataSet, rcvDataSet, payDataSet },
                      ShopRpRegisterFrame.this);
      // Passes the title, bottomPanel and the main toolbar and option panel to the worker's
      // display.
      wireWorker.attachDesktop(getTitle(), 3,
              bottomPanel, new Component[] { mainToolBar, optionPanel });
      wireWorker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          // The work step only fetches data. Nothing touches the UI data sets until the hook calls
          // applyRecordSets with the result.
          return loadRecordSets();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(final Object result) {
          // Clears all three callbacks so the register job, which sets only a worker and a hook,
          // does not inherit the load's corrector or resumer.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          needsLoad = false;
          boolean loaded = true;
          try {
            applyRecordSets(result);
          } catch (Exception e) {
            loaded = false;
            JOptionPane.showMessageDialog(ShopRpRegisterFrame.this,
                    ExceptionFormat.format(e), getTitle(),
                    javax.swing.JOptionPane.ERROR_MESSAGE);
          }
          // If the lookups cannot be applied, the frame closes through the normal closing path
          // after showing the error.
          if (!loaded) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
        }
      });
      // When the load fails, the corrector clears the callbacks and closes the frame. The resumer
      // below does the same.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(final Throwable t) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Fetches every lookup the frame needs and returns them as an array. The index order must match
   * applyRecordSets: 0 progress, 1 SRP_KIND, 2 SR_ITEM, 3 SP_ITEM, 4 business types, 5 currencies,
   * 6 BOOLEAN.
   */
  private Object loadRecordSets() throws Exception {
    RecordSet[] result = new RecordSet[7];

    RecordSet progressRecordSet = (result[0] = SysCodeHelper
            .getRecordSet("SRP_PROG"));
    // Walks backwards so each delete shifts only records already checked. With five records,
    // deleting index 3 leaves indices 0 to 2 unchanged for the rest of the loop. Only codes PG, CN
    // and CK survive.
    for (int i = progressRecordSet.recordCount() - 1; i >= 0; i--) {
      Record record = progressRecordSet.getRecord(i);
      String key = record.getField("CODE").getString();
      if ((!key.equals("PG")) && (!key.equals("CN")) && (!key.equals("CK"))) {
        progressRecordSet.delete(i);
      }
    }

    result[1] = SysCodeHelper.getRecordSet("SRP_KIND");
    result[2] = SysCodeHelper.getRecordSet("SR_ITEM");
    result[3] = SysCodeHelper.getRecordSet("SP_ITEM");
    // Business types for document type SRP feed the SRP_TYPE pick list and SrpTypeControl's flags.
    result[4] = BusinessTypeHelper.getByUserDocType(null, "SRP");
    result[5] = CurrencyHelper.getRecordSet();
    // The BOOLEAN code set supplies the SC_INV pick list.
    result[6] = SysCodeHelper.getRecordSet("BOOLEAN");
    homeCurrencyCode = SysParameterHelper.getValue("HOME_CURRENCY_CODE");
    return result;
  }

  /**
   * Loads each lookup into its data set, picks the base currency, adds the SHOP_NUM indexes to
   * both grids, and inserts the header row last. That order matters because the inserted listener
   * reads baseCurrencyId and srpTypeDataSet.
   */
  private void applyRecordSets(Object result) {
    RecordSet[] resultRs = (RecordSet[]) result;
    DataSetHelper.loadFromRecordSet(progressDataSet, resultRs[0]);
    DataSetHelper.loadFromRecordSet(srpKindDataSet, resultRs[1]);
    DataSetHelper.loadFromRecordSet(srItemDataSet, resultRs[2]);
    DataSetHelper.loadFromRecordSet(spItemDataSet, resultRs[3]);
    DataSetHelper.loadFromRecordSet(srpTypeDataSet, resultRs[4]);
    DataSetHelper.loadFromRecordSet(currDataSet, resultRs[5]);
    DataSetHelper.loadFromRecordSet(scInvDataSet, resultRs[6]);
    currDataSet.first();
    // With no home currency configured, the first currency row becomes the base. With one
    // configured, every row is scanned and the last whose CURR_CODE equals it wins. If none
    // matches, baseCurrencyId keeps its current value, null on a fresh frame.
    if ((homeCurrencyCode == null) || (homeCurrencyCode.trim().length() == 0)) {
      baseCurrencyId = currDataSet.getBigDecimal("CURR_ID");
    } else {
      currDataSet.first();
      for (int i = 0; i < currDataSet.rowCount(); i++) {
        if (currDataSet.getString("CURR_CODE").equals(homeCurrencyCode)) {
          baseCurrencyId = currDataSet.getBigDecimal("CURR_ID");
        }
        currDataSet.next();
      }
    }
    // Adds a sort on SHOP_NUM named UIDX$ with one ascending key, since new boolean[1] holds
    // false, to each line grid.
    rcvDataSet.addIndex(new SortDescriptor("UIDX$", new String[] { "SHOP_NUM" },
            new boolean[1], Locale.getDefault().toString(), 3), null);
    payDataSet.addIndex(new SortDescriptor("UIDX$",
            new String[] { "SHOP_NUM" }, new boolean[1], Locale.getDefault()
                    .toString(), 3), null);
    // This insert fires OptionDataSetEditListener.inserted, which writes the date, currency and
    // progress defaults.
    optionDataSet.insertRow(false);
  }

  /**
   * Closing goes through the internal-frame closing event rather than dispose, so the
   * pending-lines prompt still applies.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Checks the header and lines, copies all values into local finals and record sets, and runs the
   * remote register. On success the form is cleared for the next entry.
   */
  private class RegisterAction extends AbstractAction {
    RegisterAction() {
      super(DataModel.getDefault().getCaption("REGISTER"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("REGISTER"));
    }

    public void actionPerformed(ActionEvent e) {
      // Posting first runs each data set's edit listeners on pending edits, so missing fields fail
      // here before any values are read.
      optionDataSet.post();
      rcvDataSet.post();
      payDataSet.post();
      // Repeats the HA_NUM rule from the adding listener, which runs only when a new row is
      // posted. An already-posted header row is checked here instead.
      if ((!BoolStr.getBoolean(optionDataSet.getString("SC_INV")))
              && (BoolStr.getBoolean(srpTypeControl.haReqd))
              && (optionDataSet.getString("HA_NUM").length() == 0)) {
        throw new ColumnRequiredException(optionDataSet.getColumn("HA_NUM"),
                haNumField);
      }
      // With SC_INV on, HA_NUM is cleared before the values are captured.
      if (BoolStr.getBoolean(optionDataSet.getString("SC_INV"))) {
        optionDataSet.setAssignedNull("HA_NUM");
      }
      // At least one receipt or payment line is required. With neither, the user gets an error and
      // nothing is sent.
      if ((rcvDataSet.rowCount() == 0) && (payDataSet.rowCount() == 0)) {
        JOptionPane.showMessageDialog(ShopRpRegisterFrame.this, messages
                .getString("MSG_PAY_OR_RECEIVE_ITEM_IS_REQUIRED"),
                getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
        return;
      }
      // FSCL_DATE comes back as java.sql.Date. It is rewrapped as a plain java.util.Date with the
      // same millisecond value for the option map.
      final java.util.Date fiscalDate = new java.util.Date(optionDataSet
              .getDate("FSCL_DATE").getTime());
      final String srpType = optionDataSet.getString("SRP_TYPE");
      final String srpKind = optionDataSet.getString("SRP_KIND");
      final BigDecimal relUnitId = optionDataSet
              .getBigDecimal("REL_UNIT_ID");
      // HA_ID may be null when the type does not need it or SC_INV is on, so null is sent instead
      // of calling getBigDecimal on a null column.
      final BigDecimal haId = (optionDataSet.isNull("HA_ID")) ? null
              : optionDataSet.getBigDecimal("HA_ID");
      final String scInv = optionDataSet.getString("SC_INV");

      final String srItem = optionDataSet.getString("SR_ITEM");
      final String spItem = optionDataSet.getString("SP_ITEM");
      final BigDecimal currId = optionDataSet.getBigDecimal("CURR_ID");
      final BigDecimal exchRate = optionDataSet
              .getBigDecimal("EXCH_RATE");
      final String progress = optionDataSet.getString("PROGRESS");
      // Both grids are copied into record sets here, before the work step runs, so the work step
      // reads only these captured values.
      final RecordSet rcvRecordSet = new RecordSet();
      DataSetHelper.saveToRecordSet(rcvDataSet, rcvRecordSet, true,
              null);
      final RecordSet payRecordSet = new RecordSet();
      DataSetHelper.saveToRecordSet(payDataSet, payRecordSet, true,
              null);
      wireWorker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          ShopRpRegister business = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).newStub(
                  ShopRpRegister.class);
          // The keys mirror the header column names. HA_ID may map to null.
          HashMap<String, Object> optionFieldValues = new HashMap<String, Object>();
          optionFieldValues.put("FSCL_DATE", fiscalDate);
          optionFieldValues.put("SRP_TYPE", srpType);
          optionFieldValues.put("SRP_KIND", srpKind);
          optionFieldValues.put("REL_UNIT_ID", relUnitId);
          optionFieldValues.put("SC_INV", scInv);
          optionFieldValues.put("HA_ID", haId);
          optionFieldValues.put("CURR_ID", currId);
          optionFieldValues.put("EXCH_RATE", exchRate);
          optionFieldValues.put("SR_ITEM", srItem);
          optionFieldValues.put("SP_ITEM", spItem);
          optionFieldValues.put("PROGRESS", progress);
          VariantHolder errorCodeHolder = new VariantHolder();
          VariantHolder errorMessageHolder = new VariantHolder();
          // A false return becomes an exception carrying the error message from
          // errorMessageHolder. errorCodeHolder is filled but not read.
          if (!business.register(optionFieldValues, rcvRecordSet,
                  payRecordSet, errorCodeHolder, errorMessageHolder)) {
            throw new Exception((String) errorMessageHolder.value);
          }
          return null;
        }
      });
      // After a successful register the hook empties both grids and the header, disables the
      // delete and clear actions, resets both item combos to their first entry, sets today's date
      // and reports completion.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          rcvDataSet.deleteAllRows();
          rcvDeleteAction.setEnabled(false);
          rcvClearAction.setEnabled(false);
          payDataSet.deleteAllRows();
          payDeleteAction.setEnabled(false);
          payClearAction.setEnabled(false);
          optionDataSet.deleteAllRows();
          srItemCombo.setSelectedIndex(0);
          spItemCombo.setSelectedIndex(0);
          fiscalDatePicker.setDate(new java.util.Date());
          JOptionPane.showMessageDialog(ShopRpRegisterFrame.this,
                  DataModel.getDefault().getSentence("MSG_DONE"),
                  getTitle(), javax.swing.JOptionPane.INFORMATION_MESSAGE);
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Sets defaults on each newly inserted header row: today's date, the base currency and progress
   * PG.
   */
  private class OptionDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(final DataSet dataSet) {
      dataSet.setDate("FSCL_DATE", new Date((new java.util.Date()).getTime()));
      dataSet.setBigDecimal("CURR_ID", baseCurrencyId);
      dataSet.setString("PROGRESS", "PG");
      // With exactly one business type, it is selected automatically. invokeLater defers the write
      // until the insert has finished, and the write fires the SRP_TYPE change listener like a
      // manual choice. The value comes from srpTypeDataSet's current row, its only row here.
      if (srpTypeDataSet.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dataSet.setString("SRP_TYPE", srpTypeDataSet.getString("SRP_TYPE"));
          }
        });
      }
    }
  }

  private class OptionDataSetAddingListener extends EditAdapter {
    /**
     * Rejects posting a new header row with a required field empty. The checks run in a fixed
     * order, so only the first missing field is reported.
     */
    public void adding(DataSet dataSet, ReadWriteRow insertRow) {
      // Required fields. HA_NUM is checked only when the current type's flag demands it and SC_INV
      // is off; REL_UNIT_CODE only when the type's flag demands it.
      if (optionDataSet.getString("SRP_TYPE").length() == 0) {
        throw new ColumnRequiredException(optionDataSet.getColumn("SRP_TYPE"),
                srpTypeCombo);
      }
      if (optionDataSet.getString("SRP_KIND").length() == 0) {
        throw new ColumnRequiredException(optionDataSet.getColumn("SRP_KIND"),
                srpKindCombo);
      }
      if (optionDataSet.isNull("CURR_ID")) {
        throw new ColumnRequiredException(optionDataSet.getColumn("CURR_ID"),
                currCombo);
      }
      if (optionDataSet.isNull("EXCH_RATE")) {
        throw new ColumnRequiredException(
                optionDataSet.getColumn("EXCH_RATE"), exchRateField);
      }
      if ((!BoolStr.getBoolean(optionDataSet.getString("SC_INV")))
              && (BoolStr.getBoolean(srpTypeControl.haReqd))
              && (optionDataSet.getString("HA_NUM").length() == 0)) {
        throw new ColumnRequiredException(optionDataSet.getColumn("HA_NUM"),
                haNumField);
      }
      if ((BoolStr.getBoolean(srpTypeControl.relUnitReqd))
              && (optionDataSet.getString("REL_UNIT_CODE").length() == 0)) {
        throw new ColumnRequiredException(optionDataSet
                .getColumn("REL_UNIT_CODE"), relUnitCodeEditor);
      }
    }
  }

  /**
   * Applies the chosen type: it copies the type's default SRP_KIND and SC_INV into the row, and
   * clears HA_NUM or REL_UNIT_CODE when the type does not require them. For example, a type with
   * HA_REQD false leaves HA_NUM assigned-null.
   */
  private class OptionDataSetSrpTypeColumnChangeListener extends
          ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      srpTypeControl.load(value.getString(), srpTypeDataSet);
      dataSet.setString("SRP_KIND", srpTypeControl.srpKind);
      dataSet.setString("SC_INV", srpTypeControl.scInvCode);
      if (!BoolStr.getBoolean(srpTypeControl.haReqd)) {
        dataSet.setAssignedNull("HA_NUM");
      }
      if (!BoolStr.getBoolean(srpTypeControl.relUnitReqd)) {
        dataSet.setAssignedNull("REL_UNIT_CODE");
      }
      // Reloads SrpTypeControl from the row, then enables or disables the kind, SC_INV, HA_NUM and
      // related-unit controls to match.
      updateControlStates();
    }
  }

  private class SrItemChangedListener implements ItemListener {
    /**
     * A selected index of 0 or more enables adding lines. Index -1, meaning no item, deletes all
     * receipt lines and disables all four receipt actions.
     */
    public void itemStateChanged(ItemEvent e) {
      if (srItemCombo.getSelectedIndex() >= 0) {
        rcvNewAction.setEnabled(true);
        rcvBatchAction.setEnabled(true);
      } else {
        rcvDataSet.deleteAllRows();
        rcvNewAction.setEnabled(false);
        rcvBatchAction.setEnabled(false);
        rcvDeleteAction.setEnabled(false);
        rcvClearAction.setEnabled(false);
      }
    }
  }

  private class SpItemChangedListener implements ItemListener {
    /**
     * Same rule for the payment side: deselecting SP_ITEM discards the payment lines.
     */
    public void itemStateChanged(ItemEvent e) {
      if (spItemCombo.getSelectedIndex() >= 0) {
        payNewAction.setEnabled(true);
        payBatchAction.setEnabled(true);
      } else {
        payDataSet.deleteAllRows();
        payNewAction.setEnabled(false);
        payBatchAction.setEnabled(false);
        payDeleteAction.setEnabled(false);
        payClearAction.setEnabled(false);
      }
    }
  }

  /**
   * Keeps EXCH_RATE in step with CURR_ID. A null currency clears the rate. A currency found in
   * currDataSet copies that row's rate. A currency not found leaves the rate as it was.
   */
  private class PayDataSetCurrIdColumnChangeListener extends
          ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (value.isNull()) {
        dataSet.setAssignedNull("EXCH_RATE");
      } else {
        DataRow dataRow = new DataRow(currDataSet, new String[] { "CURR_ID" });
        dataRow.setVariant("CURR_ID", value);
        if (currDataSet.locate(dataRow, Locate.FIRST)) {
          dataSet.setBigDecimal("EXCH_RATE", currDataSet
                  .getBigDecimal("EXCH_RATE"));
        }
      }
      // When the type requires HA_NUM, it is cleared on any currency change, because the HA_NUM
      // validator accepts only an account whose CURR_ID equals the header's.
      if (BoolStr.getBoolean(srpTypeControl.haReqd)) {
        dataSet.setAssignedNull("HA_NUM");
      }
    }
  }

  private class RcvNewAction extends AbstractAction {
    RcvNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("NEW_LINE"));
    }

    /**
     * Enables Delete and Clear as soon as a line exists. The line is checked only when it is
     * posted.
     */
    public void actionPerformed(ActionEvent e) {
      rcvDataSet.insertRow(false);
      rcvDeleteAction.setEnabled(true);
      rcvClearAction.setEnabled(true);
    }
  }

  private class PayNewAction extends AbstractAction {
    PayNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault()
              .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      payDataSet.insertRow(false);
      payDeleteAction.setEnabled(true);
      payClearAction.setEnabled(true);
    }
  }

  /**
   * Shared line check for both grids, chosen by data set identity. SHOP_NUM must not be empty, and
   * an empty amount is stored as zero. For example, a receipt line with SHOP_NUM filled and
   * RCV_VAL null posts with RCV_VAL 0.
   */
  private void validateRow(DataSet srpDataSet, ReadWriteRow insertRow,
          ReadRow readRow) throws Exception {
    if (srpDataSet == rcvDataSet) {
      if (insertRow.getString("SHOP_NUM").length() == 0) {
        throw new ColumnRequiredException(insertRow.getColumn("SHOP_NUM"),
                srpRcvTable);
      }
      if (insertRow.isNull("RCV_VAL")) {
        insertRow.setBigDecimal("RCV_VAL", BigDecimal.ZERO);
      }
    } else if (srpDataSet == payDataSet) {
      if (insertRow.getString("SHOP_NUM").length() == 0) {
        throw new ColumnRequiredException(insertRow.getColumn("SHOP_NUM"),
                srpPayTable);
      }
      if (insertRow.isNull("PAY_VAL")) {
        insertRow.setBigDecimal("PAY_VAL", BigDecimal.ZERO);
      }

    }
  }

  /**
   * Header controls are enabled only while optionDataSet allows updates and the type permits it.
   * With SC_INV off and HA_REQD true, the HA_NUM label gets the active-caption colour and the
   * field is editable. With SC_INV on, the field and button are disabled whatever the flag says.
   */
  private void updateControlStates() {
    srpTypeControl.load(optionDataSet.getString("SRP_TYPE"), srpTypeDataSet);
    srpKindCombo.setEnabled(optionDataSet.isEnableUpdate()
            && srpTypeControl.srpKindAlt);
    scInvCombo.setEnabled(optionDataSet.isEnableUpdate()
            && srpTypeControl.scInvAlt);
    boolean scInv = BoolStr.getBoolean(optionDataSet.getString("SC_INV"));
    boolean haReqd = BoolStr.getBoolean(srpTypeControl.haReqd);
    haNumLabel.setForeground((!scInv && haReqd) ? SystemColor.activeCaption
            : null);
    haNumField.setEditable(optionDataSet.isEnableUpdate() && !scInv);
    haNumButton.setEnabled(optionDataSet.isEnableUpdate() && !scInv);
    boolean relUnitReqd = BoolStr.getBoolean(srpTypeControl.relUnitReqd);
    // REL_UNIT_CODE is editable only when the type requires it, so an optional related unit cannot
    // be entered at all.
    relUnitCodeLabel.setForeground(relUnitReqd ? SystemColor.activeCaption
            : null);

    relUnitCodeField.setEditable(optionDataSet.isEnableUpdate()
            && relUnitReqd);
    relUnitCodeButton.setEnabled(optionDataSet.isEnableUpdate()
            && relUnitReqd);
  }

  /**
   * Holds one business type's settings. srpKindAlt and scInvAlt are decoded to booleans, while
   * relUnitReqd and haReqd stay raw strings that callers pass through BoolStr.getBoolean.
   */
  class SrpTypeControl {
    String srpType;
    String srpKind;
    boolean srpKindAlt;
    String scInvCode;
    boolean scInvAlt;
    String relUnitReqd;
    String haReqd;

    SrpTypeControl() {
      reset();
    }

    void reset() {
      srpType = null;
      srpKind = null;
      scInvCode = null;
      srpKindAlt = false;
      scInvAlt = false;
      relUnitReqd = null;
      haReqd = null;
    }

    /**
     * Reset runs first on every call, so a type missing from srpTypeDataSet leaves every field
     * null or false. load also moves srpTypeDataSet's current row to the located type.
     */
    void load(String srpType, DataSet srpTypeDataSet) {
      this.srpType = srpType;
      reset();
      DataRow dataRow = new DataRow(srpTypeDataSet,
              new String[] { "SRP_TYPE" });
      dataRow.setString("SRP_TYPE", srpType);
      if (srpTypeDataSet.locate(dataRow, Locate.FIRST)) {
        srpKind = srpTypeDataSet.getString("SRP_KIND");
        srpKindAlt = BoolStr.getBoolean(srpTypeDataSet
                .getString("SRP_KIND_ALT"));
        scInvCode = srpTypeDataSet.getString("SC_INV");
        scInvAlt = BoolStr.getBoolean(srpTypeDataSet.getString("SC_INV_ALT"));
        relUnitReqd = srpTypeDataSet.getString("REL_UNIT_REQD");
        haReqd = srpTypeDataSet.getString("HA_REQD");
      }
    }
  }

  private class RcvBatchAction extends AbstractAction {
    RcvBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "NEW_LINES"));
    }

    /**
     * Adds one line per shop chosen in a multi-select owner-unit dialog. A cancelled dialog
     * returns null and nothing changes.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        RecordSet shopRecordSet;
        if ((shopRecordSet = SysOwnerUnitSelectDialog.select(
                ShopRpRegisterFrame.this,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                        "OWNER_ID"), "SH", null, true,
                true)) != null) {
          // A new, still empty line would fail the SHOP_NUM check on post, so it is cancelled. Any
          // other pending edit is posted first so the inserts start from a clean state.
          if (rcvDataSet.isEditingNewRow() && rcvDataSet.isNull("SHOP_ID")) {
            rcvDataSet.cancel();
          } else {
            rcvDataSet.post();
          }
          for (int i = 0; i < shopRecordSet.recordCount(); i++) {
            // shopRecord is set before SHOP_NUM is written, so the SHOP_NUM validator that this
            // write triggers can use it. The post then runs validateRow.
            shopRecord = shopRecordSet.getRecord(i);
            rcvDataSet.insertRow(false);
            rcvDataSet.setString("SHOP_NUM", shopRecord
                    .getField("UNIT_NUM").getString());
            rcvDataSet.post();
          }
        }
      } catch (DataSetException ex) {
        // Data set errors go to the registered exception listeners with the receipt table as the
        // component. They are rethrown only when no listener is registered.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
                  new ExceptionEvent(rcvDataSet, srpRcvTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class PayBatchAction extends AbstractAction {
    PayBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "NEW_LINES"));
    }

    /**
     * Mirrors RcvBatchAction for payment lines, using payDataSet and srpPayTable.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        RecordSet shopRecordSet;
        if ((shopRecordSet = SysOwnerUnitSelectDialog.select(
                ShopRpRegisterFrame.this,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                        "OWNER_ID"), "SH", null, true,
                true)) != null) {
          if (payDataSet.isEditingNewRow() && payDataSet.isNull("SHOP_ID")) {
            payDataSet.cancel();
          } else {
            payDataSet.post();
          }
          for (int i = 0; i < shopRecordSet.recordCount(); i++) {
            shopRecord = shopRecordSet.getRecord(i);
            payDataSet.insertRow(false);
            payDataSet.setString("SHOP_NUM", shopRecord
                    .getField("UNIT_NUM").getString());
            payDataSet.post();
          }
        }
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
                  new ExceptionEvent(payDataSet, srpPayTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class RcvDeleteAction extends AbstractAction {
    RcvDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Visible row indexes shift after each delete, so every selected row's internal id is
      // collected first. With rows 2 and 5 selected, deleting row 2 would move the old row 5 to
      // index 4, but its internal id still finds it.
      if (srpRcvTable.getSelectedRowCount() > 1) {
        int[] rows = srpRcvTable.getSelectedRows();
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          rcvDataSet.goToRow(rows[i]);
          ids[i] = rcvDataSet.getInternalRow();
        }
        for (long id : ids) {
          rcvDataSet.goToInternalRow(id);
          rcvDataSet.deleteRow();
        }
      } else {
        // With one row or none selected, the current row is deleted.
        rcvDataSet.deleteRow();
      }
      // Delete and Clear are disabled once the grid is empty. New and Batch stay as the item
      // selection set them.
      if (rcvDataSet.rowCount() == 0) {
        rcvDeleteAction.setEnabled(false);
        rcvClearAction.setEnabled(false);
      }

    }
  }

  private class PayDeleteAction extends AbstractAction {
    PayDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Same two-pass delete as the receipt grid, since payment row indexes also shift after each
      // removal.
      if (srpPayTable.getSelectedRowCount() > 1) {
        int[] rows = srpPayTable.getSelectedRows();
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          payDataSet.goToRow(rows[i]);
          ids[i] = payDataSet.getInternalRow();
        }
        for (long id : ids) {
          payDataSet.goToInternalRow(id);
          payDataSet.deleteRow();
        }
      } else {
        payDataSet.deleteRow();
      }
      if (payDataSet.rowCount() == 0) {
        payDeleteAction.setEnabled(false);
        payClearAction.setEnabled(false);
      }
    }
  }

  private class RcvClearAction extends AbstractAction {
    RcvClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "CLEAR_LINES"));
    }

    /**
     * Removes every receipt line without confirmation and disables the actions that need lines.
     */
    public void actionPerformed(ActionEvent e) {
      rcvDataSet.deleteAllRows();
      rcvDeleteAction.setEnabled(false);
      rcvClearAction.setEnabled(false);
    }
  }

  private class PayClearAction extends AbstractAction {
    PayClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
              "CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      payDataSet.deleteAllRows();
      payDeleteAction.setEnabled(false);
      payClearAction.setEnabled(false);
    }
  }

  /**
   * The two line-grid edit listeners below both route new and updated rows to validateRow.
   */
  private class SrpRcvDataSetEditListener extends EditAdapter {
    @Override
    public void adding(DataSet dataSet, ReadWriteRow insertRow)
            throws Exception {
      validateRow(dataSet, insertRow, null);
    }

    @Override
    public void updating(DataSet dataSet, ReadWriteRow insertRow,
            ReadRow updatingRow) throws Exception {
      validateRow(dataSet, insertRow, updatingRow);
    }
  }

  private class SrpPayDataSetEditListener extends EditAdapter {
    @Override
    public void adding(DataSet dataSet, ReadWriteRow insertRow)
            throws Exception {
      validateRow(dataSet, insertRow, null);
    }

    @Override
    public void updating(DataSet dataSet, ReadWriteRow insertRow,
            ReadRow updatingRow) throws Exception {
      validateRow(dataSet, insertRow, updatingRow);
    }
  }

  /**
   * Validates SHOP_NUM on both grids and fills the hidden SHOP_ID and SHOP_NAME. An empty entry
   * becomes assigned-null and clears both.
   */
  private class SrpShopNumChangeListener extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().toString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      } else {
        // Without a usable hand-off record, the entered value is looked up through
        // SysUnitHelper.get. Failure becomes a DataAwareException that rejects the value, and
        // success replaces the entered text with the record's UNIT_CODE.
        if ((shopRecord == null)
                || (!shopRecord.getField("UNIT_CODE").equals(value.getString()))) {
          VariantHolder records = new VariantHolder();
          records.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            if (!SysUnitHelper.get(null, value.toString(), null, true,
                    ShopRpRegisterFrame.this, records, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            shopRecord = ((RecordSet) records.value).getRecord(0);
            value.setString(shopRecord.getField("UNIT_CODE").getString());
          } catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                    .getMessage(), column, srpRcvTable);
          }
        }
        // The finally block clears shopRecord even if a setter throws, so a stale record cannot be
        // reused for the next line.
        try {
          dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID")
                  .getNumber());
          dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME")
                  .getString());
        } finally {
          shopRecord = null;
        }
      }
    }
  }

  private class SrpShopNumEditListener implements ColumnCustomEditListener {
    /**
     * Opens a single-select shop dialog and returns the chosen UNIT_NUM as the new SHOP_NUM, which
     * then goes through the validator. When the dialog returns null, null is returned.
     */
    public Variant customEdit(DataSet dataSet, Column sessionColumn) {
      RecordSet shopRecordSet;
      if ((shopRecordSet = SysOwnerUnitSelectDialog.select(ShopRpRegisterFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "SH", null, false, true,
              "SHOP_RP_REGISTER")) != null) {
        Variant value = new Variant(Variant.STRING);
        value.setString(shopRecordSet.getRecord(0).getField("UNIT_NUM")
                .getString());
        return value;
      } else {
        return null;
      }
    }
  }

  /**
   * The two instances below are shared by the SHOP_NUM columns of both grids.
   */
  SrpShopNumEditListener shopNumEditListener = new SrpShopNumEditListener();
  SrpShopNumChangeListener shopNumChangeListener = new SrpShopNumChangeListener();

  /**
   * Resolves REL_UNIT_CODE to REL_UNIT_ID and REL_UNIT_NAME, either from the picker's record or by
   * a remote lookup. Both branches end by refreshing control states.
   */
  private class OptionDataSetRelUnitCodeColumnChangeListener extends
          ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("REL_UNIT_ID");
        dataSet.setAssignedNull("REL_UNIT_NAME");
      } else {
        if ((relUnitRecord == null)
                || (!relUnitRecord.getField("UNIT_CODE").getString().equals(
                        value.getString()))) {
          VariantHolder records = new VariantHolder();
          records.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            if (!SysUnitHelper.get(null, value.toString(), null, true,
                    ShopRpRegisterFrame.this, records, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            // The first record of the result is taken, and its UNIT_CODE replaces what the user
            // typed.
            relUnitRecord = ((RecordSet) records.value).getRecord(0);
            value.setString(relUnitRecord.getField("UNIT_CODE").getString());
          } catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                    .getMessage(), column, relUnitCodeEditor);
          }
        }
        dataSet.setBigDecimal("REL_UNIT_ID", relUnitRecord.getField("UNIT_ID")
                .getNumber());
        dataSet.setString("REL_UNIT_NAME", relUnitRecord.getField("UNIT_NAME")
                .getString());
        relUnitRecord = null;
      }
      updateControlStates();
    }
  }

  private class OptionDataSetRelUnitCodeColumnCustomEditListener implements
          ColumnCustomEditListener {
    /**
     * Opens the owner-unit dialog for a single unit and keeps the record in relUnitRecord so the
     * validator can skip the remote lookup.
     */
    public Variant customEdit(DataSet dataSet, Column sessionColumn) {
      RecordSet recordSet;
      if ((recordSet = SysOwnerUnitSelectDialog.select(ShopRpRegisterFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              null, false, true)) != null) {
        relUnitRecord = recordSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(relUnitRecord.getField("UNIT_CODE").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  /**
   * Resolves HA_NUM to HA_ID through the remote CashAccount service. An empty entry clears both
   * HA_ID and HA_NUM.
   */
  private class OptionDataSetHaNumColumnChangeListener extends
          ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("HA_ID");
        dataSet.setAssignedNull("HA_NUM");
      } else {
        if ((haRecord == null)
                || (!haRecord.getField("HA_NUM").getString().equals(value.getString()))) {
          CashAccount business = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).newStub(
                  CashAccount.class);
          VariantHolder records = new VariantHolder();
          records.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            // The key array passes null and the entered HA_NUM. A false return turns the service's
            // error message into an invalid-value rejection.
            if (!business.get(new Object[] { null, value.getString() },
                    records, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            haRecord = ((RecordSet) records.value).getRecord(0);
          } catch (Exception ex) {
            throw new DataAwareException(DataAwareException.INVALID_VALUE, ex
                    .getMessage(), column, haNumField);
          }
        }
        // The account's currency must match the header's CURR_ID, and a null header currency is
        // rejected too. compareTo ignores scale, so 1 and 1.00 count as equal.
        BigDecimal currId = haRecord.getField("CURR_ID").getNumber();
        if ((optionDataSet.isNull("CURR_ID"))
                || (optionDataSet.getBigDecimal("CURR_ID").compareTo(currId) != 0)) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
                  MessageFormat.format(DataModel.getDefault().getSentence(
                          "MSG_UNMATCH_VALUES"), DataModel.getDefault()
                          .getCaption("CURR_TYPE")), column, haNumField);
        }
        dataSet.setBigDecimal("HA_ID", haRecord.getField("HA_ID").getNumber());
        dataSet
                .setString("HA_NUM", haRecord.getField("HA_NUM").getString());
        // haRecord is cleared only after HA_ID and HA_NUM are written, so a rejected value leaves
        // it set.
        haRecord = null;
      }
    }
  }

  private class OptionDataSetHaNumColumnCustomEditListener implements
          ColumnCustomEditListener {
    /**
     * Opens the cash-account dialog. The chosen record goes to haRecord, and its HA_NUM becomes
     * the new column value for the validator.
     */
    public Variant customEdit(DataSet dataSet, Column sessionColumn) {
      RecordSet cashSet;
      if ((cashSet = CashAccountSelectDialog.select(ShopRpRegisterFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              null, false, true)) != null) {
        haRecord = cashSet.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(haRecord.getField("HA_NUM").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  private class SrpOptionDataSetScInvColumneChangeListener extends
          ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (BoolStr.getBoolean(dataSet.getString("SC_INV"))) {
        dataSet.setAssignedNull("HA_NUM");
      }
      updateControlStates();
    }
  }
}

/*
 * Runs an internal frame that moves warehouses from one owner unit to another through a remote
 * WarehouseOwnerChange call. The options live in masterDataSet: the from, to, fiscal and transit
 * units, the business type codes and the pricing mode code. Column listeners on that dataset turn
 * each typed or picked unit code into its id and name and keep the two business types in step.
 * RefreshAction loads the from unit's warehouses into selectableDataSet, the move actions and
 * double-clicks shuttle rows between that list and selectedDataSet, and ChangeAction sends the
 * selected rows with the options. Every server call runs on the shared wireWorker, and
 * updateButtons must run after any change to the lists or the master ids so that buttons, counts
 * and column visibility stay in step.
 */
package com.jalratro.crosslink.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.document.intf.WarehouseOwnerChange;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Closing runs through ThisInternalFrameListener, which interrupts the worker and disposes the
 * frame. CloseAction, the open-time corrector and resumer, and a failed code-list load all fire
 * the closing event to reach it, rather than disposing directly.
 */
public class WarehouseOwnerChangeFrame extends FunctionFrame {
  /**
   * Holds the texts that do not come from DataModel: the two include check boxes and the STEPPED
   * pricing mode. They are read from the Res bundle in this class's package.
   */
  private static ResourceBundle resourceBundle =
      ResourceBundle.getBundle(WarehouseOwnerChangeFrame.class.getPackage().
                               getName() + ".Res");
  /**
   * The actions are field initializers, so they exist before the constructor body calls
   * initComponents, which binds them to buttons.
   */
  private MoveLeftAction moveLeftAction = new MoveLeftAction();
  private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
  private MoveRightAction moveRightAction = new MoveRightAction();
  private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();
  private ChangeAction changeAction = new ChangeAction();
  private RefreshAction refreshAction = new RefreshAction();
  private CloseAction closeAction = new CloseAction();
  private JButton closeButton;
  private JButton changeButton;
  private JButton refreshButton;
  private JToolBar toolBar;
  /**
   * Warehouses owned by the current from unit, as filled by RefreshAction. The table shows them
   * read-only on the right of the lists panel.
   */
  private StorageDataSet selectableDataSet;
  private JdbTable selectableTable;
  private TableScrollPane selectableScrollPane;
  private JdbTextField toUnitNameField;
  private JdbLabel toUnitNameLabel;
  private JdbTextField toUnitNumField;
  private JdbLabel toUnitNumLabel;
  private JdbButton toUnitFindButton;
  private JPanel toUnitPanel;
  private JdbTextField toFsclUnitNameField;
  private JdbLabel toFsclUnitNameLabel;
  private JdbTextField toFsclUnitNumField;
  private JdbLabel toFsclUnitNumLabel;
  private JdbButton toFsclUnitFindButton;
  private JPanel toFsclUnitPanel;
  private JdbTextField fromUnitNameField;
  private JdbLabel fromUnitNameLabel;
  private JdbTextField fromUnitNumField;
  private JdbLabel fromUnitNumLabel;
  private JdbButton fromUnitFindButton;
  private JPanel fromUnitPanel;
  private JdbButton tranUnitFindButton;
  private JPanel tranUnitPanel;
  private JdbTextField tranUnitNameField;
  private JdbLabel tranUnitNameLabel;
  private JdbLabel tranUnitNumLabel;
  private JdbTextField tranUnitNumField;
  private JPanel optionPanel;
  private JPanel mainPanel;
  private JPanel selectablePanel;
  private JPanel southPanel;
  private JPanel selectedListPanel;
  private JPanel listsPanel;
  private TableScrollPane selectedScrollPane;
  private JdbTable selectedTable;
  private JPanel selectedFooterPanel;
  private JLabel selectedCountCaptionLabel;
  private JLabel selectedCountLabel;
  private JPanel selectableFooterPanel;
  private JLabel selectableCountCaptionLabel;
  private JLabel selectableCountLabel;
  private JPanel moveButtonPanel;
  private JButton moveLeftButton;
  private JButton moveAllLeftButton;
  private JButton moveRightButton;
  private JButton moveAllRightButton;
  /**
   * Built by cloning the structure of selectableDataSet, so rows copy between the two lists with
   * DataRow.copyTo. Its table is editable, which is where the NEW_* values are typed before
   * ChangeAction sends them.
   */
  private StorageDataSet selectedDataSet;
  /**
   * Backs every field, combo box and find button in the option panel. Its id and name columns are
   * written only by the unit number change listeners; no field edits them directly.
   */
  private StorageDataSet masterDataSet;
  private JdbLabel tranPrcModeLabel;
  private JdbComboBox tranPrcModeComboBox;
  private JdbLabel fromBizTypeLabel;
  private JdbComboBox fromBizTypeComboBox;
  private JdbLabel toBizTypeLabel;
  private JdbComboBox toBizTypeComboBox;
  /**
   * Sent as INCL_PRSNL_REL and INCL_PRIV_CUST, converted through BoolStr.getString.
   */
  private JCheckBox includePersonnelCheckBox;
  private JCheckBox includePrivateCustomerCheckBox;
  /**
   * Each of these records holds the unit picked in the find dialog by the matching custom edit
   * listener. The change listener reuses it when its UNIT_CODE equals the new value, which skips a
   * server lookup, and then sets the field back to null.
   */
  private Record fromUnitRecord;
  private Record toUnitRecord;
  private Record toFsclUnitRecord;
  private Record tranUnitRecord;
  /**
   * Built in the open hook. bizTypeDataSet gets PSC and RTC, and prcModeDataSet gets SOURCE,
   * DESTINATION and STEPPED. Both take their columns from the BOOLEAN code set's record format and
   * feed the pick lists on the *_DESC columns.
   */
  private StorageDataSet bizTypeDataSet;
  /**
   * Filled with the BOOLEAN code set when the frame opens.
   */
  private StorageDataSet booleanDataSet;
  private StorageDataSet prcModeDataSet;
  /**
   * While selected: the fiscal unit number field and its find button are locked, the number and
   * name are blanked, the NEW_FSCL_UNIT columns show in the selected list, and ChangeAction leaves
   * TO_FSCL_UNIT_ID out of its parameters.
   */
  private JCheckBox keepFsclUnitCheckBox;

  public WarehouseOwnerChangeFrame() {
      // These bounds are only a starting size; the pack() call below replaces them with the
      // layout's preferred size.
      this.setBounds(0, 0, 720, 540);
      // Closing does nothing by itself, so the listener added next decides how the frame closes
      // and can interrupt the worker first.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addInternalFrameListener(new ThisInternalFrameListener());

      // An exception while building the frame is only printed. The frame is still packed and may
      // open partly built.
      try {
          initComponents();
      } catch (Exception e) {
          e.printStackTrace();
      }
      pack();
  }

  /**
   * Builds every dataset before any component, because each data-aware field, combo box and table
   * binds to an opened dataset by column name. The DBPlainDocument setup at the end reads column
   * precision and so needs both. Layout follows BorderLayout at the top level: toolbar NORTH,
   * option panel and lists CENTER, and southPanel SOUTH, which is handed to the worker when the
   * frame opens.
   */
  private void initComponents() throws Exception {
    masterDataSet = new StorageDataSet();
    selectableDataSet = new StorageDataSet();
    booleanDataSet = new StorageDataSet();
    prcModeDataSet = new StorageDataSet();
    bizTypeDataSet = new StorageDataSet();

    //Initialize selectable dataSet
    Column warehIdColumn = new Column();
    // WAREH_ID is hidden and read-only, but every row keeps it because ChangeAction sends it as
    // the warehouse key.
    warehIdColumn.setModel("WAREH.WAREH_ID");
    warehIdColumn.setVisible(0);
    warehIdColumn.setEditable(false);

    // WAREH_CODE is the key moveSelected uses to keep a warehouse from being added twice to the
    // target list.
    Column warehCodeColumn = new Column();
    warehCodeColumn.setModel("WAREH.WAREH_CODE");
    warehCodeColumn.setEditable(false);

    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    warehNameColumn.setEditable(false);

    Column warehFsclUnitIdColumn = new Column();
    warehFsclUnitIdColumn.setModel("WAREH.FSCL_UNIT_ID");
    warehFsclUnitIdColumn.setVisible(0);

    // The four NEW_* columns reuse the model of an existing column under a new name, so each list
    // shows them as separate columns. Their captions fill the NEW_VALUE pattern with the base
    // caption as argument {0}. For example, a pattern of "New {0}" with the caption "Code" would
    // give "New Code".
    Column newWarehCodeColumn = new Column();
    newWarehCodeColumn.setModel("WAREH.WAREH_CODE");
    newWarehCodeColumn.setColumnName("NEW_WAREH_CODE");
    newWarehCodeColumn.setWidth(12);
    newWarehCodeColumn.setCaption(MessageFormat.format(DataModel.getDefault().
        getCaption("NEW_VALUE"),
        DataModel.getDefault().getCaption("WAREH.WAREH_CODE"),
        null));

    Column newWarehNumColumn = new Column();
    newWarehNumColumn.setModel("WAREH.WAREH_NUM");
    newWarehNumColumn.setColumnName("NEW_WAREH_NUM");
    newWarehNumColumn.setWidth(12);
    newWarehNumColumn.setCaption(MessageFormat.format(DataModel.getDefault().
        getCaption("NEW_VALUE"),
        DataModel.getDefault().getCaption("WAREH.WAREH_NUM"),
        null));

    Column newFsclUnitCodeColumn = new Column();
    newFsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    newFsclUnitCodeColumn.setColumnName("NEW_FSCL_UNIT_CODE");
    newFsclUnitCodeColumn.setWidth(15);
    newFsclUnitCodeColumn.setCaption(MessageFormat.format(DataModel.
        getDefault().getCaption("NEW_VALUE"),
        DataModel.getDefault().getCaption("FSCL_UNIT.FSCL_UNIT_CODE"), null));

    Column newFsclUnitNumColumn = new Column();
    newFsclUnitNumColumn.setModel("FSCL_UNIT.FSCL_UNIT_NUM");
    newFsclUnitNumColumn.setColumnName("NEW_FSCL_UNIT_NUM");
    newFsclUnitNumColumn.setWidth(15);
    newFsclUnitNumColumn.setCaption(MessageFormat.format(DataModel.
        getDefault().getCaption("NEW_VALUE"),
        DataModel.getDefault().getCaption("FSCL_UNIT.FSCL_UNIT_NUM"), null));

    // The column order here is also the column order of selectedDataSet, which is cloned below.
    selectableDataSet.setColumns(new Column[] {
                        warehIdColumn, warehCodeColumn, warehNameColumn,
                        warehFsclUnitIdColumn, newWarehCodeColumn,
                        newWarehNumColumn, newFsclUnitCodeColumn,
                        newFsclUnitNumColumn});
    selectableDataSet.open();

    // Must come after setColumns and open, since the clone copies the columns that exist at that
    // point. The matching column names are what moveSelected's copyTo and ChangeAction's record
    // format rely on.
    selectedDataSet = selectableDataSet.cloneDataSetStructure();

    //Initialize master dataSet
    Column fromUnitIdColumn = new Column();
    fromUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    fromUnitIdColumn.setColumnName("FROM_UNIT_ID");

    Column fromUnitNumColumn = new Column();
    fromUnitNumColumn.setModel("FROM_UNIT.FROM_UNIT_NUM");
    // The custom edit listener supplies a code from the unit dialog. The change listener validates
    // whatever value reaches the column, whether typed or picked.
    fromUnitNumColumn.addColumnCustomEditListener(new
        MasterDataSetFromUnitNumColumnCustomEditListener());
    fromUnitNumColumn.addColumnChangeListener(new
        MasterDataSetFromUnitNumColumnChangeListener());

    Column fromUnitNameColumn = new Column();
    fromUnitNameColumn.setModel("FROM_UNIT.FROM_UNIT_NAME");

    Column toUnitIdColumn = new Column();
    toUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    toUnitIdColumn.setColumnName("TO_UNIT_ID");

    Column toUnitNumColumn = new Column();
    toUnitNumColumn.setModel("TO_UNIT.TO_UNIT_NUM");
    toUnitNumColumn.addColumnCustomEditListener(new
        MasterDataSetToUnitNumColumnCustomEditListener());
    toUnitNumColumn.addColumnChangeListener(new
        MasterDataSetToUnitNumColumnChangeListener());

    Column toUnitNameColumn = new Column();
    toUnitNameColumn.setModel("TO_UNIT.TO_UNIT_NAME");

    Column toFsclUnitIdColumn = new Column();
    toFsclUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    toFsclUnitIdColumn.setColumnName("TO_FSCL_UNIT_ID");

    Column toFsclUnitNumColumn = new Column();
    toFsclUnitNumColumn.setModel("TO_FSCL_UNIT.TO_FSCL_UNIT_NUM");
    toFsclUnitNumColumn.addColumnCustomEditListener(new
        MasterDataSetToFsclUnitNumColumnCustomEditListener());
    toFsclUnitNumColumn.addColumnChangeListener(new
        MasterDataSetToFsclUnitNumColumnChangeListener());

    Column toFsclUnitNameColumn = new Column();
    toFsclUnitNameColumn.setModel("TO_FSCL_UNIT.TO_FSCL_UNIT_NAME");

    Column tranUnitIdColumn = new Column();
    tranUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    tranUnitIdColumn.setColumnName("TRAN_UNIT_ID");

    Column tranUnitNumColumn = new Column();
    tranUnitNumColumn.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
    tranUnitNumColumn.addColumnCustomEditListener(new
        MasterDataSetTranUnitNumColumnCustomEditListener());
    tranUnitNumColumn.addColumnChangeListener(new
        MasterDataSetTranUnitNumColumnChangeListener());

    Column tranUnitNameColumn = new Column();
    tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

    // FROM_BIZ_TYPE and TO_BIZ_TYPE hold codes such as PSC or RTC. While no transit unit is set,
    // the change listener on each copies its value into the other.
    Column fromBizTypeColumn = new Column();
    fromBizTypeColumn.setDataType(Variant.STRING);
    fromBizTypeColumn.setColumnName("FROM_BIZ_TYPE");
    fromBizTypeColumn.addColumnChangeListener(new
        MasterDataSetFromBizTypeColumnChangeListener());

    Column fromBizTypeDescColumn = new Column();
    // The description column is a pick list over bizTypeDataSet. Choosing a DESCRIPTION writes the
    // matching CODE into FROM_BIZ_TYPE, and the combo box bound to FROM_BIZ_TYPE_DESC edits
    // through this lookup.
    fromBizTypeDescColumn.setPickList(new PickListDescriptor(bizTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"FROM_BIZ_TYPE"}, "DESCRIPTION", true));
    fromBizTypeDescColumn.setDataType(Variant.STRING);
    fromBizTypeDescColumn.setColumnName("FROM_BIZ_TYPE_DESC");

    Column toBizTypeColumn = new Column();
    toBizTypeColumn.setDataType(Variant.STRING);
    toBizTypeColumn.setColumnName("TO_BIZ_TYPE");
    toBizTypeColumn.addColumnChangeListener(new
        MasterDataSetToBizTypeColumnChangeListener());

    Column toBizTypeDescColumn = new Column();
    toBizTypeDescColumn.setPickList(new PickListDescriptor(bizTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"TO_BIZ_TYPE"}, "DESCRIPTION", true));
    toBizTypeDescColumn.setDataType(Variant.STRING);
    toBizTypeDescColumn.setColumnName("TO_BIZ_TYPE_DESC");

    // TRAN_PRC_MODE is sent only together with a transit unit. Its combo box is enabled by
    // updateButtons only while TRAN_UNIT_ID is set.
    Column tranPrcModeColumn = new Column();
    tranPrcModeColumn.setDataType(Variant.STRING);
    tranPrcModeColumn.setColumnName("TRAN_PRC_MODE");

    Column tranPrcModeDescColumn = new Column();
    tranPrcModeDescColumn.setPickList(new PickListDescriptor(prcModeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"TRAN_PRC_MODE"}, "DESCRIPTION", true));
    tranPrcModeDescColumn.setDataType(Variant.STRING);
    tranPrcModeDescColumn.setColumnName("TRAN_PRC_MODE_DESC");

    masterDataSet.setColumns(new Column[] {
                             fromUnitIdColumn, fromUnitNumColumn,
                             fromUnitNameColumn,
                             toUnitIdColumn, toUnitNumColumn, toUnitNameColumn,
                             toFsclUnitIdColumn, toFsclUnitNumColumn,
                             toFsclUnitNameColumn,
                             tranUnitIdColumn, tranUnitNumColumn,
                             tranUnitNameColumn,
                             fromBizTypeColumn, fromBizTypeDescColumn,
                             toBizTypeColumn, toBizTypeDescColumn,
                             tranPrcModeColumn, tranPrcModeDescColumn});
    // Opened before any field binds to it, so the bindings find its columns.
    masterDataSet.open();

    /* Frame */
    this.setTitle(DataModel.getDefault().getCaption("WAREHOUSE_OWNER_CHANGE"));

    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);

    //Tool Bar
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves an icon-only button. The caption still appears as
    // the tooltip through the action's SHORT_DESCRIPTION.
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();

    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    toolBar.add(refreshButton);
    toolBar.addSeparator();

    changeButton = new JButton();
    changeButton.setAction(changeAction);
    changeButton.setText("");
    toolBar.add(changeButton);

    //Main Panel
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    //Option Panel
    optionPanel = new JPanel();
    // Columns 0, 3, 6 and 9 and every odd row are 5-pixel gaps. Label and field pairs sit in
    // columns 1–2, 4–5 and 7–8. Rows 0, 2, 4, 6 and 8 hold the from, to, fiscal, transit and
    // include rows.
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout3.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    optionPanel.setLayout(gridBagLayout3);
    optionPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().getCaption(
        "OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    mainPanel.add(optionPanel, BorderLayout.NORTH);

    //fromUnitNumLabel
    fromUnitNumLabel = new JdbLabel();
    // Only the from and to unit labels and their business type labels get this colour.
    // ChangeAction refuses to run without the from and to units.
    fromUnitNumLabel.setForeground(SystemColor.activeCaption);
    fromUnitNumLabel.setText(DataModel.getDefault().getLabel(
        "FROM_UNIT.FROM_UNIT_NUM"));
    optionPanel.add(fromUnitNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //fromUnitPanel
    fromUnitPanel = new JPanel();
    fromUnitPanel.setLayout(new BorderLayout());
    // The number field and its find button share one grid cell through this BorderLayout panel,
    // with the button pinned EAST. The to, fiscal and transit rows repeat the same arrangement.
    optionPanel.add(fromUnitPanel,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //fromUnitNumField
    fromUnitNumField = new JdbTextField();
    fromUnitNumField.setColumns(10);
    fromUnitPanel.add(fromUnitNumField);
    fromUnitNumField.setDataSet(masterDataSet);
    fromUnitNumField.setColumnName("FROM_UNIT_NUM");

    //fromUnitFindButton
    fromUnitFindButton = new JdbButton();
    fromUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    fromUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    // Bound to FROM_UNIT_NUM, the column that carries the custom edit listener for the from unit.
    fromUnitFindButton.setDataSet(masterDataSet);
    fromUnitFindButton.setColumnName("FROM_UNIT_NUM");
    fromUnitPanel.add(fromUnitFindButton, BorderLayout.EAST);

    //fromUnitNameLabel
    fromUnitNameLabel = new JdbLabel();
    fromUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "FROM_UNIT.FROM_UNIT_NAME"));
    optionPanel.add(fromUnitNameLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //fromUnitNameField
    fromUnitNameField = new JdbTextField();
    fromUnitNameField.setColumns(20);
    // Read-only because MasterDataSetFromUnitNumColumnChangeListener writes FROM_UNIT_NAME after
    // resolving the code.
    fromUnitNameField.setEditable(false);
    fromUnitNameField.setDataSet(masterDataSet);
    fromUnitNameField.setColumnName("FROM_UNIT_NAME");
    optionPanel.add(fromUnitNameField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //fromBizTypeLabel
    fromBizTypeLabel = new JdbLabel();
    fromBizTypeLabel.setForeground(SystemColor.activeCaption);
    fromBizTypeLabel.setText(DataModel.getDefault().getLabel("BUSINESS_TYPE"));
    optionPanel.add(fromBizTypeLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //fromBizTypeComboBox
    fromBizTypeComboBox = new JdbComboBox();
    fromBizTypeComboBox.setDataSet(masterDataSet);
    fromBizTypeComboBox.setColumnName("FROM_BIZ_TYPE_DESC");
    // A prototype of ten 'A' characters fixes the combo box's preferred width, whatever the
    // description lengths are.
    fromBizTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 10));
    optionPanel.add(fromBizTypeComboBox,
                    new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toUnitNumLabel
    toUnitNumLabel = new JdbLabel();
    toUnitNumLabel.setForeground(SystemColor.activeCaption);
    toUnitNumLabel.setText(DataModel.getDefault().getLabel(
        "TO_UNIT.TO_UNIT_NUM"));
    optionPanel.add(toUnitNumLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toUnitPanel
    toUnitPanel = new JPanel();
    toUnitPanel.setLayout(new BorderLayout());
    optionPanel.add(toUnitPanel,
                    new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toUnitNumField
    toUnitNumField = new JdbTextField();
    toUnitPanel.add(toUnitNumField);
    toUnitNumField.setDataSet(masterDataSet);
    toUnitNumField.setColumnName("TO_UNIT_NUM");

    //toUnitFindButton
    toUnitFindButton = new JdbButton();
    toUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    toUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    toUnitFindButton.setDataSet(masterDataSet);
    toUnitFindButton.setColumnName("TO_UNIT_NUM");
    toUnitPanel.add(toUnitFindButton, BorderLayout.EAST);

    //toUnitNameLabel
    toUnitNameLabel = new JdbLabel();
    toUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "TO_UNIT.TO_UNIT_NAME"));
    optionPanel.add(toUnitNameLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toUnitNameField
    toUnitNameField = new JdbTextField();
    toUnitNameField.setEditable(false);
    toUnitNameField.setDataSet(masterDataSet);
    toUnitNameField.setColumnName("TO_UNIT_NAME");
    optionPanel.add(toUnitNameField,
                    new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toBizTypeLabel
    toBizTypeLabel = new JdbLabel();
    toBizTypeLabel.setForeground(SystemColor.activeCaption);
    toBizTypeLabel.setText(DataModel.getDefault().getLabel("BUSINESS_TYPE"));
    optionPanel.add(toBizTypeLabel,
                    new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toBizTypeComboBox
    toBizTypeComboBox = new JdbComboBox();
    toBizTypeComboBox.setDataSet(masterDataSet);
    toBizTypeComboBox.setColumnName("TO_BIZ_TYPE_DESC");
    toBizTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 10));
    optionPanel.add(toBizTypeComboBox,
                    new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // Placed at column 7 of the fiscal unit row, so it reads as the keep option for that unit.
    keepFsclUnitCheckBox = new JCheckBox();
    keepFsclUnitCheckBox.addChangeListener(new KeepFsclUnitCheckChangeListener());
    keepFsclUnitCheckBox.setText(DataModel.getDefault().getCaption("KEEP"));
    optionPanel.add(keepFsclUnitCheckBox,
                    new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));



    //tranUnitNumLabel
    tranUnitNumLabel = new JdbLabel();
    tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
        "TRAN_UNIT.TRAN_UNIT_NUM"));
    optionPanel.add(tranUnitNumLabel,
                    new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //tranUnitPanel
    tranUnitPanel = new JPanel();
    tranUnitPanel.setLayout(new BorderLayout());
    optionPanel.add(tranUnitPanel,
                    new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //tranUnitNumField
    tranUnitNumField = new JdbTextField();
    tranUnitPanel.add(tranUnitNumField);
    tranUnitNumField.setDataSet(masterDataSet);
    tranUnitNumField.setColumnName("TRAN_UNIT_NUM");

    //tranUnitFindButton
    tranUnitFindButton = new JdbButton();
    tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    tranUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    tranUnitFindButton.setDataSet(masterDataSet);
    tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");
    tranUnitPanel.add(tranUnitFindButton, BorderLayout.EAST);

    //tranUnitNameLabel
    tranUnitNameLabel = new JdbLabel();
    tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "TRAN_UNIT.TRAN_UNIT_NAME"));
    optionPanel.add(tranUnitNameLabel,
                    new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //tranUnitNameField
    tranUnitNameField = new JdbTextField();
    tranUnitNameField.setEditable(false);
    tranUnitNameField.setDataSet(masterDataSet);
    tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
    optionPanel.add(tranUnitNameField,
                    new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //tranPrcModeLabel
    tranPrcModeLabel = new JdbLabel();
    // The label text is the TRANSIT and PRICING captions joined with nothing between them.
    tranPrcModeLabel.setText(
        DataModel.getDefault().getCaption("TRANSIT") +
        DataModel.getDefault().getCaption("PRICING"));
    optionPanel.add(tranPrcModeLabel,
                    new GridBagConstraints(7, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.
                                           WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //tranPrcModeComboBox
    tranPrcModeComboBox = new JdbComboBox();
    // Starts disabled; updateButtons enables it once a transit unit is set.
    tranPrcModeComboBox.setEnabled(false);
    tranPrcModeComboBox.setDataSet(masterDataSet);
    tranPrcModeComboBox.setColumnName("TRAN_PRC_MODE_DESC");
    tranPrcModeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 10));
    optionPanel.add(tranPrcModeComboBox,
                    new GridBagConstraints(8, 6, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toFsclUnitNumLabel
    toFsclUnitNumLabel = new JdbLabel();
    toFsclUnitNumLabel.setText(DataModel.getDefault().getLabel(
        "TO_FSCL_UNIT.TO_FSCL_UNIT_NUM"));
    optionPanel.add(toFsclUnitNumLabel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toFsclUnitPanel
    toFsclUnitPanel = new JPanel();
    toFsclUnitPanel.setLayout(new BorderLayout());
    optionPanel.add(toFsclUnitPanel,
                    new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toFsclUnitNumField
    toFsclUnitNumField = new JdbTextField();
    toFsclUnitPanel.add(toFsclUnitNumField);
    toFsclUnitNumField.setDataSet(masterDataSet);
    toFsclUnitNumField.setColumnName("TO_FSCL_UNIT_NUM");

    //toFsclUnitFindButton
    toFsclUnitFindButton = new JdbButton();
    toFsclUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    toFsclUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    toFsclUnitFindButton.setDataSet(masterDataSet);
    toFsclUnitFindButton.setColumnName("TO_FSCL_UNIT_NUM");
    toFsclUnitPanel.add(toFsclUnitFindButton, BorderLayout.EAST);

    //toFsclUnitNameLabel
    toFsclUnitNameLabel = new JdbLabel();
    toFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "TO_FSCL_UNIT.TO_FSCL_UNIT_NAME"));
    optionPanel.add(toFsclUnitNameLabel,
                    new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //toFsclUnitNameField
    toFsclUnitNameField = new JdbTextField();
    toFsclUnitNameField.setEditable(false);
    toFsclUnitNameField.setDataSet(masterDataSet);
    toFsclUnitNameField.setColumnName("TO_FSCL_UNIT_NAME");
    optionPanel.add(toFsclUnitNameField,
                    new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //includePersonnelCheckBox
    includePersonnelCheckBox = new JCheckBox();
    // Its state is sent as INCL_PRSNL_REL; the check box next to it is sent as INCL_PRIV_CUST.
    includePersonnelCheckBox.setText(resourceBundle.getString(
        "INCLUDE_PERSONNEL_RELATED"));
    optionPanel.add(includePersonnelCheckBox,
                    new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //includePrivateCustomerCheckBox
    includePrivateCustomerCheckBox = new JCheckBox();
    includePrivateCustomerCheckBox.setText(resourceBundle.getString(
        "INCLUDE_PRIVATE_CUSTOMER"));
    optionPanel.add(includePrivateCustomerCheckBox,
                    new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    //List Panel
    listsPanel = new JPanel();
    // The selected list sits at gridx 0 and the selectable list at gridx 2, each taking half of
    // the extra width. The move buttons between them take none. So the "left" actions move rows
    // into the selected list, and the "right" actions move them back to the selectable list.
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    listsPanel.setLayout(gridBagLayout1);
    mainPanel.add(listsPanel, BorderLayout.CENTER);

    //Selected panel
    selectedListPanel = new JPanel();
    selectedListPanel.setBorder(new TitledBorder(null,
                                                 DataModel.getDefault().
                                                 getCaption("SELECTED_LIST"),
                                                 TitledBorder.
                                                 DEFAULT_JUSTIFICATION,
                                                 TitledBorder.DEFAULT_POSITION,
                                                 null, null));
    selectedListPanel.setLayout(new BorderLayout());
    listsPanel.add(selectedListPanel,
                   new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));

    //selectedScrollPane
    selectedScrollPane = new TableScrollPane();
    selectedListPanel.add(selectedScrollPane, BorderLayout.CENTER);

    //selectedTable
    selectedTable = new JdbTable();
    // This table shows selectedDataSet, the rows that ChangeAction will send.
    selectedTable.setName("warehTable");
    selectedTable.addMouseListener(new WarehTableMouseListener());
    selectedTable.setDataSet(selectedDataSet);
    // The preferred size is counted in row heights: 10 wide by 15 tall.
    selectedScrollPane.setPreferredSize(new Dimension(selectedTable.
        getRowHeight() * 10, selectedTable.getRowHeight() * 15));
    selectedScrollPane.setViewportView(selectedTable);

    //selectedFooterPanel
    selectedFooterPanel = new JPanel();
    selectedListPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
    // Column 0 has all the weight, which pushes the count caption and the number to the right edge
    // of the footer.
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] {5, 0, 5};
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5};
    gridBagLayout4.columnWeights = new double[] {1.0, 0.0, 0.0, 0.0};
    selectedFooterPanel.setLayout(gridBagLayout4);

    //selectedCountCaptionLabel
    selectedCountCaptionLabel = new JLabel();
    selectedCountCaptionLabel.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));
    selectedFooterPanel.add(selectedCountCaptionLabel,
                            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    //selectedCountLabel
    selectedCountLabel = new JLabel();
    // Starts at "0"; updateButtons rewrites it from rowCount each time it runs.
    selectedCountLabel.setText("0");
    selectedFooterPanel.add(selectedCountLabel,
                            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0,
                                                   0));

    //moveButtonPanel
    moveButtonPanel = new JPanel();
    // The four move buttons go in rows 0, 2, 4 and 6, with 5-pixel gaps in the odd rows.
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] {5, 0, 5};
    gridBagLayout5.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};
    moveButtonPanel.setLayout(gridBagLayout5);
    listsPanel.add(moveButtonPanel,
                   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));

    //moveLeftButton
    moveLeftButton = new JButton();
    moveLeftButton.setAction(moveLeftAction);
    moveButtonPanel.add(moveLeftButton,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    //moveAllLeftButton
    moveAllLeftButton = new JButton();
    moveAllLeftButton.setAction(moveAllLeftAction);
    moveButtonPanel.add(moveAllLeftButton,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    //moveRightButton
    moveRightButton = new JButton();
    moveRightButton.setAction(moveRightAction);
    moveButtonPanel.add(moveRightButton,
                        new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    //moveAllRightButton
    moveAllRightButton = new JButton();
    moveAllRightButton.setAction(moveAllRightAction);
    moveButtonPanel.add(moveAllRightButton,
                        new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    //selectablePanel
    selectablePanel = new JPanel();
    selectablePanel.setLayout(new BorderLayout());
    selectablePanel.setBorder(new TitledBorder(null,
                                               DataModel.getDefault().
                                               getCaption("SELECTABLE_LIST"),
                                               TitledBorder.
                                               DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION,
                                               null, null));
    listsPanel.add(selectablePanel,
                   new GridBagConstraints(2, 0, 1, 1, 0.5, 1.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0));

    //selectableScrollPane
    selectableScrollPane = new TableScrollPane();
    selectablePanel.add(selectableScrollPane, BorderLayout.CENTER);

    //selectableTable
    selectableTable = new JdbTable();
    selectableTable.setName("listTable");
    selectableTable.addMouseListener(new ListTableMouseListener());
    // Read-only, so the NEW_* values can be entered only after a row has moved into the selected
    // list.
    selectableTable.setEditable(false);
    selectableTable.setDataSet(selectableDataSet);
    selectableScrollPane.setPreferredSize(new Dimension(selectableTable.
        getRowHeight() * 10, selectableTable.getRowHeight() * 15));
    selectableScrollPane.setViewportView(selectableTable);

    //selectableFooterPanel
    selectableFooterPanel = new JPanel();
    selectablePanel.add(selectableFooterPanel, BorderLayout.SOUTH);
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.rowHeights = new int[] {5, 0, 5};
    gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5};
    gridBagLayout6.columnWeights = new double[] {1.0, 0.0, 0.0, 0.0};
    selectableFooterPanel.setLayout(gridBagLayout6);

    //selectableCountCaptionLabel
    selectableCountCaptionLabel = new JLabel();
    selectableCountCaptionLabel.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));
    selectableFooterPanel.add(selectableCountCaptionLabel,
                              new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    //selectableCountLabel
    selectableCountLabel = new JLabel();
    selectableCountLabel.setText("0");
    selectableFooterPanel.add(selectableCountLabel,
                              new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 0, 0), 0,
                                                     0));

    //southPanel
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    // Number fields upper-case what is typed and cap its length at the column precision. This must
    // run after the master columns are set and opened, so getPrecision has a value.
    fromUnitNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
        masterDataSet.getColumn("FROM_UNIT_NUM").getPrecision()));
    toUnitNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
        masterDataSet.getColumn("TO_UNIT_NUM").getPrecision()));
    tranUnitNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
        masterDataSet.getColumn("TRAN_UNIT_NUM").getPrecision()));
  }

  /**
   * Selects every row of the source table and hands off to moveSelected. An empty table returns at
   * once.
   */
  private void moveAll(JdbTable sourceTable, DataSet targetDataSet) {
    if (sourceTable.getRowCount() <= 0)
      return;

    sourceTable.selectAll();
    moveSelected(sourceTable, targetDataSet);
  }

  /**
   * Copies each selected source row into targetDataSet unless a row with the same WAREH_CODE is
   * already there. It then deletes every selected row from the source, posts both datasets and
   * refreshes the buttons. A duplicate is therefore dropped from the source without being added
   * again, so a warehouse never appears twice in one list.
   */
  private void moveSelected(JdbTable sourceTable, DataSet targetDataSet) {
    // getSelectedRow is -1 when nothing is selected, and then nothing moves.
    if (sourceTable.getSelectedRow() < 0)
      return;

    DataSet sourceDataSet = sourceTable.getDataSet();
    int[] selectedRows = sourceTable.getSelectedRows();
    DataRow row = new DataRow(sourceDataSet);
    DataRow target = new DataRow(targetDataSet);
    // A key row holding only WAREH_CODE, so locate matches on the code alone.
    DataRow key = new DataRow(targetDataSet, new String[] {"WAREH_CODE"});
    for (int selectedRow : selectedRows) {
      sourceDataSet.getDataRow(selectedRow, row);
      key.setString("WAREH_CODE", row.getString("WAREH_CODE"));
      // Locate.FIRST searches the whole target; only a miss appends a copy and moves the target
      // cursor onto the new row.
      if (!targetDataSet.locate(key, Locate.FIRST)) {
        row.copyTo(target);
        targetDataSet.addRow(target);
        targetDataSet.last();
      }
    }
    // Row indexes become internal row ids before any delete, since each delete shifts the later
    // indexes. With rows 1 and 3 selected, deleting row 1 would make the old row 3 become row 2,
    // while its internal id stays the same.
    long[] rows = new long[selectedRows.length];
    for (int i = 0; i < selectedRows.length; i++) {
      sourceDataSet.goToRow(selectedRows[i]);
      rows[i] = sourceDataSet.getInternalRow();
    }
    for (long l : rows) {
      sourceDataSet.goToInternalRow(l);
      sourceDataSet.deleteRow();
    }
    // Both sides are posted so the move is committed in the source and the target alike.
    sourceDataSet.post();
    targetDataSet.post();
    updateButtons();
  }

  /**
   * Written by checkAccess on the worker and read by the open hook. It stays false unless the
   * check returns true.
   */
  private boolean authorized = false;

  /**
   * Asks SysUserPaHelper whether the current user may run WAREHOUSE_OWNER_CHANGE, passing
   * Global.UNKNOWN_ID and a holder for the returned effect. It runs inside the open-time worker,
   * before the code set is fetched.
   */
  private void checkAccess() throws Exception {
    VariantHolder paEffectHolder = new VariantHolder();
    authorized = SysUserPaHelper.validate(null,
                                          "WAREHOUSE_OWNER_CHANGE",
                                          Global.UNKNOWN_ID,
                                          paEffectHolder);
  }

  /**
   * Recomputes all the derived UI state from the datasets: the run action, the four move buttons,
   * the transit pricing combo box, the refresh action, both row counts and which NEW_* columns
   * show. It only sets values, so calling it again gives the same result, and every path that
   * changes a list or a master id calls it.
   */
  private void updateButtons() {
    // Run is enabled only while the selected list has rows.
    boolean exist = selectedTable.getRowCount() > 0;
    changeAction.setEnabled(exist);

    // The two buttons that fill the selected list need rows in the selectable list and an open
    // dataset.
    if ( (selectableDataSet.getRowCount() != 0) && selectableDataSet.isOpen()) {
      moveLeftButton.setEnabled(true);
      moveAllLeftButton.setEnabled(true);
    }
    else {
      moveLeftButton.setEnabled(false);
      moveAllLeftButton.setEnabled(false);
    }
    // The NEW_* columns are always hidden in the selectable list, which cannot edit them anyway.
    selectableDataSet.getColumn("NEW_WAREH_CODE").setVisible(0);
    selectableDataSet.getColumn("NEW_WAREH_NUM").setVisible(0);
    selectableDataSet.getColumn("NEW_FSCL_UNIT_CODE").setVisible(0);
    selectableDataSet.getColumn("NEW_FSCL_UNIT_NUM").setVisible(0);

    // The two buttons that return rows to the selectable list need rows in the selected list.
    if ( (selectedDataSet.getRowCount() != 0) && selectedDataSet.isOpen()) {
      moveRightButton.setEnabled(true);
      moveAllRightButton.setEnabled(true);
    }
    else {
      moveRightButton.setEnabled(false);
      moveAllRightButton.setEnabled(false);
    }

    // The pricing mode applies only to a transit move, so its combo box follows TRAN_UNIT_ID.
    boolean tranSpecified = !masterDataSet.isNull("TRAN_UNIT_ID");
    tranPrcModeComboBox.setEnabled(tranSpecified);

    // Refresh needs a resolved from unit, because it lists that unit's warehouses.
    refreshAction.setEnabled(!masterDataSet.isNull("FROM_UNIT_ID"));

    selectedCountLabel.setText("" + selectedDataSet.rowCount());
    selectableCountLabel.setText("" + selectableDataSet.rowCount());

    // In the selected list, the NEW_FSCL_UNIT columns are shown only while keep is selected.
    if (!keepFsclUnitCheckBox.isSelected()) {
        selectedDataSet.getColumn("NEW_FSCL_UNIT_CODE").setVisible(0);
        selectedDataSet.getColumn("NEW_FSCL_UNIT_NUM").setVisible(0);
    }
    else {
        selectedDataSet.getColumn("NEW_FSCL_UNIT_CODE").setVisible(1);
        selectedDataSet.getColumn("NEW_FSCL_UNIT_NUM").setVisible(1);
    }
  }

  /* Inner Classes */
  private class MoveAllLeftAction
      extends AbstractAction {
    MoveAllLeftAction() {
      super("<<", null);
    }

    /**
     * Acts only when fired by moveAllLeftButton; from any other source this action does nothing.
     * It moves every selectable row into the selected list.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveAllLeftButton)) {
        moveAll(selectableTable, selectedDataSet);
      }
    }
  }

  /**
   * Moves the highlighted selectable rows into the selected list.
   */
  private class MoveLeftAction
      extends AbstractAction {
    MoveLeftAction() {
      super("<", null);
    }

    /**
     * The source check ties this action to moveLeftButton alone.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveLeftButton)) {
        moveSelected(selectableTable, selectedDataSet);
      }
    }
  }

  /**
   * Moves every row of the selected list back to the selectable list.
   */
  private class MoveAllRightAction
      extends AbstractAction {
    MoveAllRightAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
      // Runs only when the event comes from moveAllRightButton.
      if (e.getSource().equals(moveAllRightButton)) {
        moveAll(selectedTable, selectableDataSet);
      }
    }
  }

  /**
   * Moves the highlighted rows of the selected list back to the selectable list.
   */
  private class MoveRightAction
      extends AbstractAction {
    MoveRightAction() {
        super(">", null);
    }

    public void actionPerformed(ActionEvent e) {
        // Runs only when the event comes from moveRightButton.
        if (e.getSource().equals(moveRightButton)) {
            moveSelected(selectedTable, selectableDataSet);
        }
    }
  }

  /**
   * Controls the frame's lifetime. Opening starts the access check and the code-list load on
   * wireWorker, and closing stops whatever the worker is doing and then disposes the frame.
   */
  private class ThisInternalFrameListener
      extends InternalFrameAdapter {
    public void internalFrameClosing(InternalFrameEvent e) {
      // Interrupts any running server call before the frame is disposed.
      wireWorker.interrupt();
      dispose();
    }

    public void internalFrameOpened(InternalFrameEvent e) {
      // Attaches the worker to this frame's title, southPanel and optionPanel before any work is
      // started.
      wireWorker.attachDesktop(getTitle(),
                               3,
                               southPanel,
                               new Component[] {
                               optionPanel
      });
      // Runs off the event thread. It checks access first and then fetches the BOOLEAN code set;
      // that set's record format also gives the two code-list datasets their columns.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          checkAccess();
          return SysCodeHelper.getRecordSet("BOOLEAN");
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object arg) {
          // Each open-time callback clears all three callbacks. RefreshAction and ChangeAction
          // later set only a worker and a hook, so without this a failed refresh would still reach
          // the corrector below and close the frame.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // Without access the worker is interrupted and the frame disposed.
          if (!authorized) {
            wireWorker.interrupt();
            dispose();
          }

          boolean opened = true;

          try {
            // arg is the value the worker returned, here the BOOLEAN RecordSet.
            RecordSet sysCodeBoolRecordSet = (RecordSet) arg;
            DataSetHelper.loadFromRecordSet(booleanDataSet
                , sysCodeBoolRecordSet);

            // Each code-list dataset gets its own clone of the format. This gives them the CODE
            // and DESCRIPTION columns that the pick lists in initComponents name.
            RecordFormat format = (RecordFormat) sysCodeBoolRecordSet.
                getFormat().clone();
            DataSetHelper.loadMetaFromRecordFormat(prcModeDataSet, format);
            DataSetHelper.loadMetaFromRecordFormat(bizTypeDataSet,
                (RecordFormat) sysCodeBoolRecordSet.getFormat().clone());
            // Opened only after their metadata is loaded, and before rows are inserted below.
            prcModeDataSet.open();
            bizTypeDataSet.open();

            // The three pricing mode codes. SOURCE and DESTINATION take their descriptions from
            // DataModel, and STEPPED from the resource bundle.
            Vector<CodeValue> cv = new Vector<CodeValue> ();
            cv.add(new CodeValue("SOURCE",
                                 DataModel.getDefault().getCaption("SOURCE")));
            cv.add(new CodeValue("DESTINATION",
                                 DataModel.getDefault().getCaption(
                "DESTINATION")));
            cv.add(new CodeValue("STEPPED",
                                 resourceBundle.getString("STEPPED")));

            for (int i = 0; i < cv.size(); i++) {
              // Each code becomes one posted row: insertRow(false) adds it after the cursor, and
              // post commits it before the next one.
              prcModeDataSet.insertRow(false);
              prcModeDataSet.setString("CODE",
                                       cv.get(i).code.toString());
              prcModeDataSet.setString("DESCRIPTION",
                                       cv.get(i).value.toString());
              prcModeDataSet.post();
            }

            // PSC and RTC are the same codes the unit listeners write as defaults. PSC is the
            // default for a plain move, and RTC is the from type set when a transit unit is
            // chosen.
            Vector<CodeValue> cv1 = new Vector<CodeValue> ();
            cv1.add(new CodeValue("PSC",
                                  DataModel.getDefault().getCaption(
                "PURCHASE_AND_SALE")));
            cv1.add(new CodeValue("RTC",
                                  DataModel.getDefault().getCaption("RETURN")));
            for (int i = 0; i < cv1.size(); i++) {
              bizTypeDataSet.insertRow(false);
              bizTypeDataSet.setString("CODE",
                                       cv1.get(i).code.toString());
              bizTypeDataSet.setString("DESCRIPTION",
                                       cv1.get(i).value.toString());
              bizTypeDataSet.post();
            }
          }
          catch (Exception e) {
            opened = false;
            JOptionPane.showMessageDialog(WarehouseOwnerChangeFrame.this,
                                          ExceptionFormat.format(e),
                                          getTitle(),
                                          0);
          }

          if (!opened) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }

          // Sets the starting state: with both lists empty and no from unit, every move button,
          // the run action and refresh are disabled.
          updateButtons();
        }
      });
      // Called with the worker's failure; it clears the callbacks and closes the frame, so the
      // frame never stays open without its code lists.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable e) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // The resumer also clears the callbacks and closes the frame.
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
   * Sends every row of the selected list, together with the master options, to the server's
   * WarehouseOwnerChange.change. On success it empties the selected list and reports that the
   * change is done.
   */
  private class ChangeAction
      extends AbstractAction {
    ChangeAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      // The icon is loaded only outside design time; the name and tooltip are set in both cases.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
    }

    public void actionPerformed(ActionEvent e) {
      if (selectedDataSet.rowCount() < 0)
        return;

      // A missing from or to unit raises ColumnRequiredException on the number column the user has
      // to fill, and no server call is made.
      if (masterDataSet.isNull("FROM_UNIT_ID"))
        throw new ColumnRequiredException(masterDataSet.
                                          getColumn("FROM_UNIT_NUM"));

      if (masterDataSet.isNull("TO_UNIT_ID"))
        throw new ColumnRequiredException(masterDataSet.
                                          getColumn("TO_UNIT_NUM"));

      DataRow row = new DataRow(selectedDataSet);
      // Selecting all rows makes the loop below take every row of the selected list, not just the
      // highlighted ones.
      selectedTable.selectAll();
      int[] selectedRows = selectedTable.getSelectedRows();
      // The record format copies selectedDataSet's column metadata, so the fields read below exist
      // under the same names.
      RecordFormat format = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(selectedDataSet, format);
      final RecordSet recordSet = new RecordSet(format);
      for (int selectedRow : selectedRows) {
        selectedTable.getDataSet().getDataRow(selectedRow, row);
        // One record per warehouse. Only WAREH_ID and the four NEW_* values are set; the code and
        // name are not sent.
        Record r = recordSet.append();
        r.getField("WAREH_ID").setNumber(row.getBigDecimal("WAREH_ID"));
        r.getField("NEW_WAREH_CODE").setString(row.getString("NEW_WAREH_CODE"));
        r.getField("NEW_WAREH_NUM").setString(row.getString("NEW_WAREH_NUM"));
        r.getField("NEW_FSCL_UNIT_CODE").setString(row.getString("NEW_FSCL_UNIT_CODE"));
        r.getField("NEW_FSCL_UNIT_NUM").setString(row.getString("NEW_FSCL_UNIT_NUM"));
        r.post();
      }

      // Both the parameters and the record set are built on the event thread and captured, final,
      // by the worker.
      final HashMap<String, Object> params = new HashMap<String, Object> ();
      final VariantHolder errorHolder = new VariantHolder();

      params.put("FROM_UNIT_ID", masterDataSet.getBigDecimal("FROM_UNIT_ID"));
      params.put("TO_UNIT_ID", masterDataSet.getBigDecimal("TO_UNIT_ID"));
      params.put("FROM_BIZ_TYPE", masterDataSet.getString("FROM_BIZ_TYPE"));
      params.put("TO_BIZ_TYPE", masterDataSet.getString("TO_BIZ_TYPE"));
      // The two include flags go out as BoolStr strings.
      params.put("INCL_PRSNL_REL",
                 BoolStr.getString(includePersonnelCheckBox.isSelected()));
      params.put("INCL_PRIV_CUST",
                 BoolStr.getString(includePrivateCustomerCheckBox.isSelected()));
      // The transit unit and its pricing mode are added only when a transit unit is set and
      // differs from Global.GLOBAL_ID; otherwise neither key is in the map.
      if (!masterDataSet.isNull("TRAN_UNIT_ID") &&
          (masterDataSet.getBigDecimal("TRAN_UNIT_ID").compareTo(Global.GLOBAL_ID) != 0)
          ) {
        params.put("TRAN_UNIT_ID", masterDataSet.getBigDecimal("TRAN_UNIT_ID"));
        params.put("TRAN_PRC_MODE", masterDataSet.getString("TRAN_PRC_MODE"));
      }
      // KEEP_FSCL_UNIT is put as a boxed Boolean, unlike the two include flags.
      params.put("KEEP_FSCL_UNIT", keepFsclUnitCheckBox.isSelected());
      // TO_FSCL_UNIT_ID is sent only when keeping is not selected and the fiscal unit code is not
      // null.
      if (!keepFsclUnitCheckBox.isSelected() && !masterDataSet.isNull("TO_FSCL_UNIT_NUM")){
          // The number is checked rather than the id because both blanking the number and
          // selecting keep clear TO_FSCL_UNIT_NUM while TO_FSCL_UNIT_ID keeps its last value.
          params.put("TO_FSCL_UNIT_ID",
                  masterDataSet.getBigDecimal("TO_FSCL_UNIT_ID"));
      }

      // The parameter map travels inside a VariantHolder. A false result from change turns the
      // server's error text into an exception.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          WarehouseOwnerChange stub = new RMIProxy(
              Consumer.
              getDefaultConsumer().getSession())
              .newStub(WarehouseOwnerChange.class);
          VariantHolder dataHolder = new VariantHolder();
          dataHolder.value = params;
          if (!stub.change(dataHolder, recordSet, errorHolder))
            throw new Exception( (String) errorHolder.value);

          return null;
        }
      });
      // After the change, the selected list is emptied and the buttons updated, which disables run
      // until new rows are moved in.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object arg) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          selectedDataSet.deleteAllRows();
          updateButtons();
          JOptionPane.showMessageDialog(WarehouseOwnerChangeFrame.this,
                                        DataModel.getDefault().getSentence(
              "MSG_DONE"), getTitle(), 1);
        }
      });

      wireWorker.start();
    }
  }

  /**
   * Closing goes through the closing event, so ThisInternalFrameListener interrupts the worker
   * before disposal.
   */
  private class CloseAction
      extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Reloads the warehouses the from unit owns, replacing the contents of both lists.
   */
  private class RefreshAction
      extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      // Unlike the run and close actions, this icon is set at design time too.
      putValue(Action.SMALL_ICON,
               new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/refresh.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // Nothing to list until the from unit has been resolved to an id.
      if (masterDataSet.isNull("FROM_UNIT_ID"))
        return;

      // When the worker is busy, refresh is skipped before the worker and hook are replaced.
      if (!wireWorker.isIdle())
        return;

      // Asks SysOwnerUnit.list for the units owned by FROM_UNIT_ID, using the code "WH". A false
      // result throws RemoteException with the returned error text.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder recordSetHolder = new VariantHolder();
          VariantHolder errorHolder = new VariantHolder();

          // The holder is preset with an empty TransientRecordSet for the call to fill.
          recordSetHolder.value = new TransientRecordSet();

          if (! new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(SysOwnerUnit.class).list(
              masterDataSet.getBigDecimal("FROM_UNIT_ID"), "WH", null,
              recordSetHolder, errorHolder)) {
            throw new RemoteException( (String) errorHolder.value);
          }

          return recordSetHolder.value;
        }
      });
      // Clears both lists before loading, so rows already moved to the selected list, and any
      // NEW_* values typed there, are dropped too. UNIT_ID, UNIT_CODE and UNIT_NAME map to
      // WAREH_ID, WAREH_CODE and WAREH_NAME; FSCL_UNIT_ID and the NEW_* columns stay null.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object arg) {
          selectableDataSet.deleteAllRows();
          selectedDataSet.deleteAllRows();
          RecordSet recordSet = (RecordSet) arg;
          for (int ii = 0; ii < recordSet.recordCount(); ii++) {
            Record rec = recordSet.getRecord(ii);
            selectableDataSet.insertRow(false);
            selectableDataSet.setBigDecimal("WAREH_ID",
                                            rec.getField("UNIT_ID").getNumber());
            selectableDataSet.setString("WAREH_CODE",
                                        rec.getField("UNIT_CODE").getString());
            selectableDataSet.setString("WAREH_NAME",
                                        rec.getField("UNIT_NAME").getString());
            selectableDataSet.post();
          }
          updateButtons();
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Opens the unit selection dialog with the code "VE". A non-null result is cached in
   * fromUnitRecord, and its UNIT_CODE is returned as the column's new value, so the change
   * listener can use the cached record without a lookup. A null result from the dialog returns
   * null.
   */
  private class MasterDataSetFromUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet recordSet;
      if ( (recordSet = SysUnitSelectDialog.select(
          WarehouseOwnerChangeFrame.this, "VE", null, false, true)) != null) {
        fromUnitRecord = recordSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(recordSet.getRecord(0).getField("UNIT_CODE").
                          getString());
        return variant;
      }
      return null;
    }
  }

  /**
   * Same as the from unit picker, but it caches toUnitRecord.
   */
  private class MasterDataSetToUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet recordSet;
      if ( (recordSet = SysUnitSelectDialog.select(
          WarehouseOwnerChangeFrame.this, "VE", null, false, true)) != null) {
        toUnitRecord = recordSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(recordSet.getRecord(0).getField("UNIT_CODE").
                          getString());
        return variant;
      }
      return null;
    }
  }

  /**
   * Same as the from unit picker, but it caches toFsclUnitRecord.
   */
  private class MasterDataSetToFsclUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet recordSet;
      if ( (recordSet = SysUnitSelectDialog.select(
          WarehouseOwnerChangeFrame.this, "VE", null, false, true)) != null) {
        toFsclUnitRecord = recordSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(recordSet.getRecord(0).getField("UNIT_CODE").
                          getString());
        return variant;
      }
      return null;
    }
  }

  /**
   * A transit unit can be picked only after both the from and to units are resolved; otherwise
   * ColumnRequiredException names the missing number column. The dialog is opened with the code
   * "VD" instead of "VE".
   */
  private class MasterDataSetTranUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      if (ds.isNull("FROM_UNIT_ID"))
        throw new ColumnRequiredException(masterDataSet.
                                          getColumn("FROM_UNIT_NUM"));
      if (ds.isNull("TO_UNIT_ID"))
        throw new ColumnRequiredException(masterDataSet.
                                          getColumn("TO_UNIT_NUM"));

      RecordSet recordSet;
      if ( (recordSet = SysUnitSelectDialog.select(
          WarehouseOwnerChangeFrame.this, "VD", null, false, true)) != null) {
        tranUnitRecord = recordSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(tranUnitRecord.getField("UNIT_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class MasterDataSetFromUnitNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves a new from unit code to its id and name, defaults the business type and frees the
     * other roles from the same unit.
     */
    public void validate(DataSet ds, Column col, Variant newValue)
        throws Exception, DataSetException {
      // Both lists are emptied for any new from value, even a blank or failing one, since their
      // warehouses belong to the previous owner.
      selectableDataSet.deleteAllRows();
      selectedDataSet.deleteAllRows();
      // A blank value is stored as null and clears the id and name. This path returns before
      // updateButtons runs.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("FROM_UNIT_ID");
        ds.setAssignedNull("FROM_UNIT_NAME");
        return;
      }
      VariantHolder recordSetHolder = new VariantHolder(), errorHolder =
          new VariantHolder();
      // A cached dialog pick is used only when its code equals the new value exactly. Anything
      // else, such as a typed code, is looked up with SysUnitHelper.get; the first returned record
      // is used, and its UNIT_CODE replaces the typed text.
      if ( (fromUnitRecord == null) ||
          !fromUnitRecord.getField("UNIT_CODE").getString().equals(newValue.
          getString())) {
        recordSetHolder.value = new TransientRecordSet();
        if (!SysUnitHelper.get(null, newValue.toString(), null, true,
                               WarehouseOwnerChangeFrame.this,
                               recordSetHolder, errorHolder)) {
          // A failed lookup rejects the value with the returned error text.
          throw new Exception( (String) errorHolder.value);
        }
        fromUnitRecord = ( (RecordSet) recordSetHolder.value).getRecord(0);
        newValue.setString(fromUnitRecord.getField("UNIT_CODE").getString());
      }
      ds.setBigDecimal("FROM_UNIT_ID",
                       fromUnitRecord.getField("UNIT_ID").getNumber());
      ds.setString("FROM_UNIT_NAME",
                   fromUnitRecord.getField("UNIT_NAME").getString());
      // Defaults to PSC when no type is set. Through the FROM_BIZ_TYPE listener this also reaches
      // TO_BIZ_TYPE while no transit unit is set.
      if (ds.isNull("FROM_BIZ_TYPE")) {
        masterDataSet.setString("FROM_BIZ_TYPE", "PSC");
      }
      // One unit cannot hold two roles: the to or transit number is cleared when it matches the
      // new from code, ignoring case.
      if (ds.getString("TO_UNIT_NUM").equalsIgnoreCase(newValue.getString())) {
        ds.setAssignedNull("TO_UNIT_NUM");
      }
      if (ds.getString("TRAN_UNIT_NUM").equalsIgnoreCase(newValue.getString())) {
        ds.setAssignedNull("TRAN_UNIT_NUM");
      }
      // Clearing the cache stops a later typed value from being matched against a stale pick.
      fromUnitRecord = null;

      updateButtons();
    }
  }

  private class MasterDataSetToUnitNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Does the same as the from listener for the to unit, except that it leaves both warehouse
     * lists untouched.
     */
    public void validate(DataSet ds, Column col, Variant newValue) throws
        Exception, DataSetException {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("TO_UNIT_ID");
        ds.setAssignedNull("TO_UNIT_NAME");
        return;
      }
      if ( (toUnitRecord == null) ||
          !toUnitRecord.getField("UNIT_CODE").getString().equals(newValue.
          getString())) {
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        if (!SysUnitHelper.get(null, newValue.toString(), null, true,
                               WarehouseOwnerChangeFrame.this, recordSetHolder,
                               errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        toUnitRecord = ( (RecordSet) recordSetHolder.value).getRecord(0);
        newValue.setString(toUnitRecord.getField("UNIT_CODE").getString());
      }

      ds.setBigDecimal("TO_UNIT_ID",
                       toUnitRecord.getField("UNIT_ID").getNumber());
      ds.setString("TO_UNIT_NAME",
                   toUnitRecord.getField("UNIT_NAME").getString());
      // Defaults TO_BIZ_TYPE to PSC when it is null.
      if (ds.isNull("TO_BIZ_TYPE")) {
        masterDataSet.setString("TO_BIZ_TYPE", "PSC");
      }
      // Clears the from or transit number when it matches the new to code, ignoring case.
      if (ds.getString("FROM_UNIT_NUM").equalsIgnoreCase(newValue.getString())) {
        ds.setAssignedNull("FROM_UNIT_NUM");
      }
      if (ds.getString("TRAN_UNIT_NUM").equalsIgnoreCase(newValue.getString())) {
        ds.setAssignedNull("TRAN_UNIT_NUM");
      }
      toUnitRecord = null;
      updateButtons();
    }
  }

  private class MasterDataSetToFsclUnitNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Resolves the fiscal unit code to TO_FSCL_UNIT_ID and TO_FSCL_UNIT_NAME. Unlike the other
     * unit listeners, it sets no business type, does not check for role clashes and does not call
     * updateButtons.
     */
    public void validate(DataSet ds, Column col, Variant newValue) throws
        Exception, DataSetException {
      // A blank value becomes null but leaves the stored id and name as they were.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        return;
      }
      if ( (toFsclUnitRecord == null) ||
          !toFsclUnitRecord.getField("UNIT_CODE").getString().equals(newValue.
          getString())) {
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        if (!SysUnitHelper.get(null, newValue.toString(), null, true,
                               WarehouseOwnerChangeFrame.this, recordSetHolder,
                               errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        toFsclUnitRecord = ( (RecordSet) recordSetHolder.value).getRecord(0);
        newValue.setString(toFsclUnitRecord.getField("UNIT_CODE").getString());
      }

      ds.setBigDecimal("TO_FSCL_UNIT_ID",
                       toFsclUnitRecord.getField("UNIT_ID").getNumber());
      ds.setString("TO_FSCL_UNIT_NAME",
                   toFsclUnitRecord.getField("UNIT_NAME").getString());
      toFsclUnitRecord = null;
    }
  }

  private class MasterDataSetTranUnitNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Runs after the value is stored, which covers the blank path too, where validate returns
     * before its own updateButtons.
     */
    public void changed(DataSet ds, Column col, Variant newValue) {
      updateButtons();
    }

    /**
     * Resolves the transit unit and then forces the business types to RTC for the from side and
     * PSC for the to side.
     */
    public void validate(DataSet ds, Column col, Variant newValue) throws
        Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("TRAN_UNIT_ID");
        ds.setAssignedNull("TRAN_UNIT_NAME");
        return;
      }

      if ( (tranUnitRecord == null) ||
          !tranUnitRecord.getField("UNIT_CODE").getString().equals(newValue.
          getString())) {
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();

        if (!SysUnitHelper.get(null, newValue.toString(), null, true,
                               WarehouseOwnerChangeFrame.this, recordSetHolder,
                               errorHolder)) {
          throw new Exception( (String) errorHolder.value);
        }
        tranUnitRecord = ( (RecordSet) recordSetHolder.value).getRecord(0);
        newValue.setString(tranUnitRecord.getField("UNIT_CODE").getString());
      }
      // TRAN_UNIT_ID is written before the business types, so the business type listeners already
      // see a transit unit and leave the RTC/PSC pair as set instead of copying one onto the
      // other.
      ds.setBigDecimal("TRAN_UNIT_ID",
                       tranUnitRecord.getField("UNIT_ID").getNumber());
      ds.setString("TRAN_UNIT_NAME",
                   tranUnitRecord.getField("UNIT_NAME").getString());

      masterDataSet.setString("FROM_BIZ_TYPE", "RTC");
      masterDataSet.setString("TO_BIZ_TYPE", "PSC");

      // Clears the from or to number when it matches the transit code, ignoring case.
      if (ds.getString("FROM_UNIT_NUM").equalsIgnoreCase(newValue.getString())) {
        ds.setAssignedNull("FROM_UNIT_NUM");
      }
      if (ds.getString("TO_UNIT_NUM").equalsIgnoreCase(newValue.getString())) {
        ds.setAssignedNull("TO_UNIT_NUM");
      }
      tranUnitRecord = null;
      updateButtons();
    }
  }

  /**
   * While no transit unit is set, keeps TO_BIZ_TYPE equal to FROM_BIZ_TYPE. The equality test
   * stops the two listeners from calling each other forever. Setting FROM to RTC copies RTC into
   * TO; TO's listener then finds FROM already RTC and stops.
   */
  private class MasterDataSetFromBizTypeColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {

      if (dataSet.isNull("TRAN_UNIT_ID") &&
          !newValue.getString().equals(dataSet.getString("TO_BIZ_TYPE")))
        dataSet.setString("TO_BIZ_TYPE", newValue.getString());
    }
  }

  /**
   * Mirror of the from listener: copies TO_BIZ_TYPE into FROM_BIZ_TYPE under the same conditions.
   */
  private class MasterDataSetToBizTypeColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (dataSet.isNull("TRAN_UNIT_ID") &&
          !newValue.getString().equals(dataSet.getString("FROM_BIZ_TYPE")))
        dataSet.setString("FROM_BIZ_TYPE", newValue.getString());
    }
  }

  /**
   * A double-click on the selected list moves the highlighted rows back to the selectable list.
   * This happens only while moveRightButton is enabled, which means the selected list has rows.
   */
  private class WarehTableMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() < 2)
        return;

      if (moveRightButton.isEnabled()) {
        moveSelected(selectedTable, selectableDataSet);
      }
    }
  }

  /**
   * A double-click on the selectable list moves the highlighted rows into the selected list, gated
   * by moveLeftButton the same way.
   */
  private class ListTableMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() < 2)
        return;

      if (moveLeftButton.isEnabled()) {
        moveSelected(selectableTable, selectedDataSet);
      }
    }
  }

  /**
   * Declared late, but like every field initializer it is assigned before the constructor body
   * runs, so the frame listener and the actions can use it. This one worker carries the open load,
   * the refreshes and the changes in turn.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * A ChangeListener on a check box runs on every button-model change, including rollover and
   * press, not only on toggles. Its body only sets state, so it can run many times in a row.
   */
  private class KeepFsclUnitCheckChangeListener
      implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      // A kept fiscal unit cannot be edited or picked.
      toFsclUnitNumField.setEditable(!keepFsclUnitCheckBox.isSelected());
      toFsclUnitFindButton.setEnabled(!keepFsclUnitCheckBox.isSelected());
      // Selecting keep blanks the number and name. TO_FSCL_UNIT_ID keeps its value, but
      // ChangeAction does not send it while keep is selected.
      if (keepFsclUnitCheckBox.isSelected() &&
          masterDataSet.isOpen() &&
          !masterDataSet.isNull("TO_FSCL_UNIT_ID")) {
          masterDataSet.setAssignedNull("TO_FSCL_UNIT_NUM");
          masterDataSet.setAssignedNull("TO_FSCL_UNIT_NAME");
       }
      // Called so the NEW_FSCL_UNIT columns in the selected list follow the new check box state.
      updateButtons();
    }
  }
}

/*
 * Edits collection areas as master rows (CLN_AREA columns) with their bins as detail rows (CLN_BIN
 * columns), scoped to one warehouse. initComponents defines the column metadata of both data sets
 * and lays out the form. The overridden hooks load the code lists, set privileges, validate rows
 * and send every read or write through a remote CollectionArea stub. bindParent supplies the
 * warehouse id that all five remote calls pass first, and it registers the frame in a caller-owned
 * list that the close listener later cleans up. detailBatch fills the detail table with a numbered
 * range of bins.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.CollectionArea;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

// 集货区信息Frame
public class CollectionAreaFrame extends MasterDetailFrame {

  /**
   * Plain text fields, not bound to any data set; only bindParent puts text in them, from the
   * parent warehouse row.
   */
  private JTextField warehNameField;

  private JLabel warehNameLabel;

  private JTextField warehNumField;

  private JLabel warehNumLabel;

  private JdbTextField descriptionField;

  private JLabel descriptionLabel;

  private JdbTextField locationField;

  private JLabel locationLabel;

  private JdbTextField floorField;

  private JLabel floorLabel;

  private JdbTextField areaNameField;

  private JLabel areaNameLabel;

  private JdbTextField areaNumField;

  private JLabel areaNumLabel;

  private JdbComboBox synAllocCombo;

  private JLabel synAllocLabel;

  private JLabel optAllocLabel;

  private JdbComboBox optAllocCombo;

  private JPanel basicInfoPanel;

  private JLabel taskDocTypeLabel;

  private JdbComboBox taskDocTypeCombo;

  private JLabel taskDocNumLabel;

  private JdbTextField taskDocNumField;

  private JPanel spacerPanel;

  private JLabel activeLabel;

  private JdbComboBox activeCombo;

  /**
   * Lookup source shared by four pick lists (master SYN_ALLOC, OPT_ALLOC and ACTIVE, detail
   * ACTIVE); it stays empty until prepared loads the BOOLEAN code list.
   */
  private StorageDataSet booleanDataSet;

  /**
   * Lookup source for the two task document type pick lists (master and detail), loaded from the
   * DOC_TYPE code list in prepared.
   */
  private StorageDataSet docTypeDataSet;

  /**
   * Assigned only in bindParent and passed as the first argument to get, list, add, modify and
   * remove.
   */
  private BigDecimal warehId;

  /**
   * Owned by the caller; this frame adds itself in bindParent and removes itself when the frame is
   * closed.
   */
  private ArrayList<JInternalFrame> parentFrames;

  /**
   * pack() replaces the size given here with the layout's preferred size, which the table panes'
   * preferred sizes set later help decide.
   */
  public CollectionAreaFrame() {
    this.setBounds(0, 0, 800, 500);
    // Any exception from initComponents is only printed, so the frame is still built, possibly
    // with its form half set up.
    try {
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();
  }

  /**
   * Builds the master columns and opens the master data set, then builds the detail columns, then
   * lays out the title, master and basic info panels.
   */
  private void initComponents() {
    // Local alias of the inherited master data set, used for all field bindings below.
    StorageDataSet masterDataSet = this.masterDataSet;
    this.booleanDataSet = new StorageDataSet();
    this.docTypeDataSet = new StorageDataSet();

    Column clnAreaIdColumn = new Column();
    clnAreaIdColumn.setModel("CLN_AREA.CLN_AREA_ID");
    clnAreaIdColumn.setVisible(0);

    Column clnAreaNumColumn = new Column();
    clnAreaNumColumn.setModel("CLN_AREA.CLN_AREA_NUM");

    Column clnAreaNameColumn = new Column();
    clnAreaNameColumn.setModel("CLN_AREA.CLN_AREA_NAME");

    Column synAllocColumn = new Column();
    synAllocColumn.setModel("CLN_AREA.SYN_ALLOC");
    synAllocColumn.setVisible(0);
    Column synAllocDescColumn = new Column();
    synAllocDescColumn.setModel("SYS_CODE_DESC.SYN_ALLOC_DESC");
    // The description column is a pick list over booleanDataSet: CODE is matched against SYN_ALLOC
    // and DESCRIPTION is shown. Choosing an entry writes its CODE into SYN_ALLOC, which is the
    // column validateMaster checks, not this description.
    synAllocDescColumn.setPickList(new PickListDescriptor(
      this.booleanDataSet, new String[] { "CODE" },
      new String[] { "DESCRIPTION" }, new String[] { "SYN_ALLOC" },
      "DESCRIPTION", true));
    synAllocDescColumn.setCalcType(3);

    Column optAllocColumn = new Column();
    optAllocColumn.setModel("CLN_AREA.OPT_ALLOC");
    optAllocColumn.setVisible(0);

    Column optAllocDescColumn = new Column();
    optAllocDescColumn.setModel("SYS_CODE_DESC.OPT_ALLOC_DESC");
    // Same pattern as SYN_ALLOC, writing the chosen CODE into OPT_ALLOC.
    optAllocDescColumn.setPickList(new PickListDescriptor(this.booleanDataSet,
      new String[] { "CODE" }, new String[] { "DESCRIPTION" },
      new String[] { "OPT_ALLOC" }, "DESCRIPTION", true));
    optAllocDescColumn.setCalcType(3);

    Column floorColumn = new Column();
    floorColumn.setModel("CLN_AREA.FLOOR");

    Column locationColumn = new Column();
    locationColumn.setModel("CLN_AREA.LOCATION");

    Column descriptionColumn = new Column();
    descriptionColumn.setModel("CLN_AREA.DESCRIPTION");

    Column activeColumn = new Column();
    activeColumn.setModel("CLN_AREA.ACTIVE");
    activeColumn.setVisible(0);
    Column activeDescColumn = new Column();
    // Same pick list pattern for ACTIVE; here the model name is set after the pick list rather
    // than before.
    activeDescColumn.setPickList(new PickListDescriptor(this.booleanDataSet,
      new String[] { "CODE" }, new String[] { "DESCRIPTION" },
      new String[] { "ACTIVE" }, "DESCRIPTION", true));
    activeDescColumn.setCalcType(3);
    activeDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    Column taskDocTypeColumn = new Column();
    taskDocTypeColumn.setModel("CLN_AREA.TASK_DOC_TYPE");
    taskDocTypeColumn.setVisible(0);
    Column taskDocTypeDescColumn = new Column();
    taskDocTypeDescColumn.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");
    // Uses docTypeDataSet rather than the boolean list. Being not editable, and with its combo
    // disabled further down, the type is shown but cannot be picked in this frame.
    taskDocTypeDescColumn.setPickList(new PickListDescriptor(
      this.docTypeDataSet, new String[] { "CODE" },
      new String[] { "DESCRIPTION" }, new String[] { "TASK_DOC_TYPE" },
      "DESCRIPTION", true));
    taskDocTypeDescColumn.setCalcType(3);
    taskDocTypeDescColumn.setEditable(false);

    Column taskDocUnitIdColumn = new Column();
    taskDocUnitIdColumn.setVisible(0);
    taskDocUnitIdColumn.setModel("CLN_AREA.TASK_DOC_UNIT_ID");

    Column taskDocNumColumn = new Column();
    taskDocNumColumn.setModel("CLN_AREA.TASK_DOC_NUM");
    // The task document number is display only, like the type above.
    taskDocNumColumn.setEditable(false);
    // The edit listener is added once the columns are set and the data set is opened, so its
    // defaults apply to every master row inserted afterwards.
    masterDataSet.setColumns(new Column[] { clnAreaIdColumn,
      clnAreaNumColumn, clnAreaNameColumn, synAllocColumn,
      synAllocDescColumn, optAllocColumn, optAllocDescColumn, floorColumn,
      locationColumn, descriptionColumn, activeColumn, activeDescColumn,
      taskDocTypeColumn, taskDocTypeDescColumn, taskDocUnitIdColumn,
      taskDocNumColumn });
    masterDataSet.open();
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    Column clnBinIdColumn = new Column();
    clnBinIdColumn.setModel("CLN_BIN.CLN_BIN_ID");
    clnBinIdColumn.setVisible(0);

    Column clnBinNumColumn = new Column();
    clnBinNumColumn.setModel("CLN_BIN.CLN_BIN_NUM");
    // The header takes the same colour as the required master labels; CLN_BIN_NUM is the detail
    // column validateDetail requires.
    clnBinNumColumn.setHeaderForeground(SystemColor.activeCaption);

    Column clnBinNameColumn = new Column();
    clnBinNameColumn.setModel("CLN_BIN.CLN_BIN_NAME");

    Column binLocationColumn = new Column();
    binLocationColumn.setModel("CLN_BIN.LOCATION");

    Column binDescriptionColumn = new Column();
    binDescriptionColumn.setModel("CLN_BIN.DESCRIPTION");

    Column binActiveColumn = new Column();
    binActiveColumn.setModel("CLN_BIN.ACTIVE");
    binActiveColumn.setVisible(0);
    Column binActiveDescColumn = new Column();
    // Detail ACTIVE uses the same boolean list as the master; validateDetail fills ACTIVE with "T"
    // when it is blank, because the master insert listener does not reach detail rows.
    binActiveDescColumn.setPickList(new PickListDescriptor(
      this.booleanDataSet, new String[] { "CODE" },
      new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" },
      "DESCRIPTION", true));
    binActiveDescColumn.setCalcType(3);
    binActiveDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    Column binTaskDocTypeColumn = new Column();
    binTaskDocTypeColumn.setModel("CLN_BIN.TASK_DOC_TYPE");
    binTaskDocTypeColumn.setVisible(0);
    Column binTaskDocTypeDescColumn = new Column();
    binTaskDocTypeDescColumn.setModel("SYS_CODE_DESC.TASK_DOC_TYPE_DESC");
    binTaskDocTypeDescColumn.setPickList(new PickListDescriptor(
      this.docTypeDataSet, new String[] { "CODE" },
      new String[] { "DESCRIPTION" }, new String[] { "TASK_DOC_TYPE" },
      "DESCRIPTION", true));
    binTaskDocTypeDescColumn.setCalcType(3);
    binTaskDocTypeDescColumn.setEditable(false);

    Column binTaskDocUnitIdColumn = new Column();
    binTaskDocUnitIdColumn.setVisible(0);
    binTaskDocUnitIdColumn.setModel("CLN_BIN.TASK_DOC_UNIT_ID");

    Column binTaskDocNumColumn = new Column();
    binTaskDocNumColumn.setModel("CLN_BIN.TASK_DOC_NUM");
    binTaskDocNumColumn.setEditable(false);
    // The detail key, set in prepareData, is CLN_BIN_NUM, not the hidden id column.
    this.detailDataSet.setColumns(new Column[] { clnBinIdColumn,
      clnBinNumColumn, clnBinNameColumn, binLocationColumn,
      binDescriptionColumn, binActiveColumn, binActiveDescColumn,
      binTaskDocTypeColumn, binTaskDocTypeDescColumn, binTaskDocUnitIdColumn,
      binTaskDocNumColumn });
    this.titlePanel.setVisible(true);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    // The title panel holds the read-only warehouse number and name.
    this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
      .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
      TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gbl_masterPanel = new GridBagLayout();
    // Rows 1, 3 and 5 are 5 px gaps between the content rows 0 and 2. Columns 0, 3 and 6 are 5 px
    // margins and a separator, so label and field pairs sit in columns 1–2 and 4–5.
    gbl_masterPanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    gbl_masterPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.masterPanel.setLayout(gbl_masterPanel);
    // The CLN_AREA caption is used as a MessageFormat pattern with the CLN_BIN caption as argument
    // {0}; if the pattern has no {0}, the argument is ignored.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
      "CLN_AREA"), DataModel.getDefault().getCaption("CLN_BIN")));
    // Sizes are given in multiples of row height, so the list pane is 10×10 rows and the detail
    // pane 15 rows wide by 10 tall, whatever the font.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
      .getRowHeight() * 10, this.listTable.getRowHeight() * 10));
    this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
      .getRowHeight() * 15, this.detailTable.getRowHeight() * 10));
    this.formPane.setResizeWeight(0.0D);

    this.areaNumLabel = new JLabel();
    this.areaNumLabel
      .setText(DataModel.getDefault().getLabel("CLN_AREA.CLN_AREA_NUM"));
    // The labels in activeCaption colour mark exactly the three columns validateMaster requires:
    // CLN_AREA_NUM, SYN_ALLOC and OPT_ALLOC.
    this.areaNumLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.areaNumLabel, new GridBagConstraints(1, 0, 1,
      1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.areaNumField = new JdbTextField();
    this.areaNumField.setColumns(10);
    this.areaNumField.setDataSet(masterDataSet);
    this.areaNumField.setColumnName("CLN_AREA_NUM");
    this.masterPanel.add(this.areaNumField, new GridBagConstraints(2, 0, 1, 1,
      0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.areaNameLabel = new JLabel();
    this.areaNameLabel.setText(DataModel.getDefault().getLabel(
      "CLN_AREA.CLN_AREA_NAME"));
    this.masterPanel.add(this.areaNameLabel, new GridBagConstraints(4, 0, 1, 1,
      0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.areaNameField = new JdbTextField();
    this.areaNameField.setColumns(10);
    this.areaNameField.setDataSet(masterDataSet);
    this.areaNameField.setColumnName("CLN_AREA_NAME");
    // A weightx of 1.0 makes column 5 take all the extra width when the frame is widened.
    this.masterPanel.add(this.areaNameField, new GridBagConstraints(5, 0, 1, 1,
      1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.synAllocLabel = new JLabel();
    this.synAllocLabel.setText(DataModel.getDefault().getLabel(
      "CLN_AREA.SYN_ALLOC"));
    this.synAllocLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.synAllocLabel, new GridBagConstraints(1, 2, 1, 1,
      0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.synAllocCombo = new JdbComboBox();
    // A ten-character prototype fixes the combo's preferred width instead of deriving it from the
    // pick list entries.
    this.synAllocCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
      'A', 10));
    this.synAllocCombo.setDataSet(masterDataSet);
    // Bound to the description column; the user sees DESCRIPTION while the pick list keeps
    // SYN_ALLOC in step.
    this.synAllocCombo.setColumnName("SYN_ALLOC_DESC");
    this.masterPanel.add(this.synAllocCombo, new GridBagConstraints(2, 2, 1, 1,
      0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.optAllocLabel = new JLabel();
    this.optAllocLabel.setText(DataModel.getDefault().getLabel(
      "CLN_AREA.OPT_ALLOC"));
    this.optAllocLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.optAllocLabel, new GridBagConstraints(4, 2, 1, 1,
      0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.optAllocCombo = new JdbComboBox();
    this.optAllocCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
      'A', 10));
    this.optAllocCombo.setDataSet(masterDataSet);
    this.optAllocCombo.setColumnName("OPT_ALLOC_DESC");
    this.masterPanel.add(this.optAllocCombo, new GridBagConstraints(5, 2, 1, 1,
      0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    GridBagLayout gbl_titlePanel = new GridBagLayout();
    // Uses the same column widths as masterPanel so the warehouse fields line up with the area
    // fields below them.
    gbl_titlePanel.rowHeights = new int[] { 0, 5 };
    gbl_titlePanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.titlePanel.setLayout(gbl_titlePanel);

    this.warehNumLabel = new JLabel();
    this.warehNumLabel.setText(DataModel.getDefault().getLabel(
      "WAREH.WAREH_NUM"));
    this.titlePanel.add(this.warehNumLabel, new GridBagConstraints(1, 0, 1, 1,
      0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.warehNumField = new JTextField();
    this.warehNumField.setColumns(10);
    // Read-only, because the warehouse is fixed by bindParent and is not edited here.
    this.warehNumField.setEditable(false);
    this.titlePanel.add(this.warehNumField, new GridBagConstraints(2, 0, 1, 1,
      0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.warehNameLabel = new JLabel();
    this.warehNameLabel.setText(DataModel.getDefault().getLabel(
      "WAREH.WAREH_NAME"));
    this.titlePanel.add(this.warehNameLabel, new GridBagConstraints(4, 0, 1, 1,
      0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.warehNameField = new JTextField();
    this.warehNameField.setEditable(false);
    this.titlePanel.add(this.warehNameField, new GridBagConstraints(5, 0, 1, 1,
      1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.basicInfoPanel = new JPanel();
    GridBagLayout gbl_basicInfoPanel = new GridBagLayout();
    // Each row is at least 5 px. Content goes in rows 1, 3, 5 and 7, with the even rows left as
    // gaps.
    gbl_basicInfoPanel.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    gbl_basicInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.basicInfoPanel.setLayout(gbl_basicInfoPanel);

    // The basic info panel becomes a tab of the inherited detail pane, next to whatever tabs the
    // base frame provides.
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
      null, this.basicInfoPanel, null);

    this.floorLabel = new JLabel();
    this.floorLabel.setText(DataModel.getDefault()
      .getLabel("CLN_AREA.FLOOR"));
    this.basicInfoPanel.add(this.floorLabel, new GridBagConstraints(1, 1, 1, 1,
      0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.floorField = new JdbTextField();
    this.floorField.setDataSet(masterDataSet);
    this.floorField.setColumnName("FLOOR");
    this.floorField.setColumns(15);
    this.basicInfoPanel.add(this.floorField, new GridBagConstraints(2, 1, 1, 1,
      0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.locationLabel = new JLabel();
    this.locationLabel.setText(DataModel.getDefault().getLabel(
      "CLN_AREA.LOCATION"));
    this.basicInfoPanel.add(this.locationLabel, new GridBagConstraints(4, 1, 1,
      1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.locationField = new JdbTextField();
    this.locationField.setDataSet(masterDataSet);
    this.locationField.setColumnName("LOCATION");
    this.locationField.setColumns(15);
    this.basicInfoPanel.add(this.locationField, new GridBagConstraints(5, 1, 1,
      1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.descriptionLabel = new JLabel();
    this.descriptionLabel.setText(DataModel.getDefault().getLabel(
      "CLN_AREA.DESCRIPTION"));
    this.basicInfoPanel.add(this.descriptionLabel, new GridBagConstraints(1, 3,
      1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.descriptionField = new JdbTextField();
    this.descriptionField.setDataSet(masterDataSet);
    this.descriptionField.setColumnName("DESCRIPTION");
    // A gridwidth of 4 lets the description span columns 2 to 5 across the separator column.
    this.basicInfoPanel.add(this.descriptionField, new GridBagConstraints(2, 3,
      4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.taskDocTypeLabel = new JLabel();
    this.taskDocTypeLabel.setText(DataModel.getDefault().getLabel(
      "CLN_AREA.TASK_DOC_TYPE"));
    this.basicInfoPanel.add(this.taskDocTypeLabel, new GridBagConstraints(1, 5,
      1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.taskDocTypeCombo = new JdbComboBox();
    this.taskDocTypeCombo.setDataSet(masterDataSet);
    // The empty prototype leaves the width to the HORIZONTAL fill and not to the entries.
    this.taskDocTypeCombo.setPrototypeDisplayValue("");
    this.taskDocTypeCombo.setColumnName("TASK_DOC_TYPE_DESC");
    // Disabled, to match the non-editable TASK_DOC_TYPE_DESC column.
    this.taskDocTypeCombo.setEnabled(false);
    this.basicInfoPanel.add(this.taskDocTypeCombo,
      new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.taskDocNumLabel = new JLabel();
    this.taskDocNumLabel.setText(DataModel.getDefault().getLabel(
      "CLN_AREA.TASK_DOC_NUM"));
    this.basicInfoPanel.add(this.taskDocNumLabel, new GridBagConstraints(4, 5,
      1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.taskDocNumField = new JdbTextField();
    this.taskDocNumField.setColumns(12);
    this.taskDocNumField.setDataSet(masterDataSet);
    this.taskDocNumField.setColumnName("TASK_DOC_NUM");
    this.taskDocNumField.setEditable(false);
    this.basicInfoPanel.add(this.taskDocNumField,
      new GridBagConstraints(5, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.activeLabel = new JLabel();
    this.activeLabel.setText(DataModel.getDefault()
      .getLabel("CLN_AREA.ACTIVE"));
    this.basicInfoPanel.add(this.activeLabel, new GridBagConstraints(1, 7, 1,
      1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.activeCombo = new JdbComboBox();
    this.activeCombo.setDataSet(masterDataSet);
    this.activeCombo.setColumnName("ACTIVE_DESC");
    this.basicInfoPanel.add(this.activeCombo, new GridBagConstraints(2, 7, 1,
      1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.spacerPanel = new JPanel();
    // The spacer's weighty of 1.0 takes all spare vertical space, keeping the fields at the top of
    // the tab.
    this.basicInfoPanel.add(this.spacerPanel, new GridBagConstraints(1, 8, 1,
      1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  protected Object prepareData() throws Exception {
    // Sets the remote interface, the master key (CLN_AREA_ID) and the detail key (CLN_BIN_NUM),
    // then fetches both code lists. The array order, BOOLEAN at index 0 and DOC_TYPE at index 1,
    // is what prepared relies on.
    this.entityClass = CollectionArea.class;
    this.keyColumns = new String[] { "CLN_AREA_ID" };
    this.detailKeyColumns.put(this.detailDataSet, new String[] {
      "CLN_BIN_NUM" });
    return new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
      SysCodeHelper.getRecordSet("DOC_TYPE") };
  }

  @Override
  protected void prepared(Object data) {
    // Index 0 goes to booleanDataSet and index 1 to docTypeDataSet; swapping them in prepareData
    // would load the wrong pick lists.
    Object[] values = (Object[]) data;
    DataSetHelper.loadFromRecordSet(this.booleanDataSet, (RecordSet) values[0]);
    DataSetHelper
      .loadFromRecordSet(this.docTypeDataSet, (RecordSet) values[1]);
  }

  @Override
  protected void checkPrivileges() throws Exception {
    // One message holder is reused for both checks, so the second validate call can overwrite text
    // left by the first.
    VariantHolder message = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW",
      Global.UNKNOWN_ID, message);
    this.canInsert = SysUserPaHelper
      .validate(null, "WAREHOUSE_MODIFY", Global.UNKNOWN_ID,
        message);
    // Modify and delete follow the WAREHOUSE_MODIFY result; view has its own privilege.
    this.canModify = this.canInsert;
    this.canDelete = this.canInsert;
  }

  @Override
  protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow)
    throws Exception {
    // Checks run in order and stop at the first empty value, so only one missing column is
    // reported at a time. The raw code columns are tested, not their descriptions.
    if (masterRow.getString("CLN_AREA_NUM").length() == 0) {
      throw new ColumnRequiredException(
        masterRow.getColumn("CLN_AREA_NUM"), this.areaNumField);
    }
    if (masterRow.getString("SYN_ALLOC").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("SYN_ALLOC"),
        this.synAllocCombo);
    }
    if (masterRow.getString("OPT_ALLOC").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("OPT_ALLOC"),
        this.optAllocCombo);
    }
  }

  @Override
  protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow,
    ReadRow oldDetailRow) throws Exception {
    // Only the bin data set is validated; rows of any other detail data set pass unchecked.
    if (dataSet == this.detailDataSet) {
      if (detailRow.getString("CLN_BIN_NUM").length() == 0) {
        throw new ColumnRequiredException(
          detailRow.getColumn("CLN_BIN_NUM"), this.detailTable);
      }
      // A blank ACTIVE is set to "T" instead of being rejected.
      if (detailRow.getString("ACTIVE").length() == 0) {
        detailRow.setString("ACTIVE", "T");
      }
    }
  }

  @Override
  protected Object fetchEntity(Object key) throws Exception {
    VariantHolder entity = new VariantHolder();
    // With n detail data sets the holder is an array of n+1 empty record sets. For example, with
    // one detail set the array holds 2, presumably the master first, since that is the count. With
    // no detail sets it holds a single record set. Its value after a successful get is returned.
    if (this.detailDataSets.size() != 0) {
      entity.value = new RecordSet[this.detailDataSets.size() + 1];
      for (int i = 0; i < this.detailDataSets.size() + 1; i++) {
        ((RecordSet[]) entity.value)[i] = new TransientRecordSet();
      }
    } else {
      entity.value = new TransientRecordSet();
    }
    VariantHolder message = new VariantHolder();
    // Each call builds a new stub on the default consumer's session; a false result is turned into
    // a RemoteException carrying the text the call left in message.
    boolean result = new RMIProxy(Consumer
      .getDefaultConsumer().getSession())
      .newStub(CollectionArea.class).get(this.warehId, key, entity,
      message);
    if (result) {
      return entity.value;
    }
    throw new RemoteException((String) message.value);
  }

  @Override
  protected Object listEntity(Object key) throws Exception {
    // The remote list receives one empty record set in the holder, and its value is returned on
    // success.
    VariantHolder entityList = new VariantHolder();
    entityList.value = new TransientRecordSet();
    VariantHolder message = new VariantHolder();
    boolean result = new RMIProxy(Consumer
      .getDefaultConsumer().getSession()).newStub(CollectionArea.class)
      .list(this.warehId, key, entityList, message);
    if (result) {
      return entityList.value;
    }
    throw new RemoteException((String) message.value);
  }

  @Override
  protected Object addEntity(Object entity, Object key) throws Exception {
    VariantHolder message = new VariantHolder();
    VariantHolder addedEntity = new VariantHolder();
    VariantHolder newKey = new VariantHolder();
    // On success the result is a pair: the new key from newKey first, then the added entity.
    boolean result = new RMIProxy(Consumer
      .getDefaultConsumer().getSession())
      .newStub(CollectionArea.class).add(this.warehId, entity, key,
      newKey, addedEntity, message);
    if (result) {
      return new Object[] { newKey.value, addedEntity.value };
    }
    throw new RemoteException((String) message.value);
  }

  @Override
  protected Object modifyEntity(Object key, Object updatingEntity,
    Object updatedEntity) throws Exception {
    VariantHolder message = new VariantHolder();
    VariantHolder key1 = new VariantHolder();
    VariantHolder updatedEntity1 = new VariantHolder();
    // key1 starts out holding the caller's updatedEntity argument and goes to modify as an in/out
    // holder. Its value after the call is the first element of the result, and updatedEntity1's
    // value is the second.
    key1.value = updatedEntity;
    boolean result = new RMIProxy(Consumer
      .getDefaultConsumer().getSession())
      .newStub(CollectionArea.class).modify(this.warehId, key,
      updatingEntity, key1, updatedEntity1, message);
    if (result) {
      return new Object[] { key1.value, updatedEntity1.value };
    }
    throw new RemoteException((String) message.value);
  }

  @Override
  protected void removeEntity(Object updatingEntity) throws Exception {
    VariantHolder message = new VariantHolder();
    boolean result = new RMIProxy(Consumer
      .getDefaultConsumer().getSession())
      .newStub(CollectionArea.class).remove(this.warehId,
      updatingEntity, message);
    if (!result) {
      throw new RemoteException((String) message.value);
    }
  }

  /**
   * Order: register in the parent list, add to the workbench area, show, then read WAREH_ID,
   * WAREH_NUM and WAREH_NAME from the current row of pDetailDataSet. That row must therefore be
   * the warehouse this frame is for.
   */
  public void bindParent(ArrayList<JInternalFrame> parents,
    StorageDataSet pDetailDataSet) {
    this.parentFrames = parents;
    parents.add(this);
    Workbench.workArea.add(this);
    this.show();
    this.warehId = pDetailDataSet.getBigDecimal("WAREH_ID");
    this.warehNumField.setText(pDetailDataSet.getString("WAREH_NUM"));
    this.warehNameField.setText(pDetailDataSet.getString("WAREH_NAME"));
  }

  @Override
  protected void detailBatch() {
    HashMap<String, Object> result = new HashMap<String, Object>();
    if (CollectionBinAppendDialog.batchGen(this, result)) {
      // 将表格中正在编辑的数据post
      if (this.detailDataSet.isEditingNewRow()
        && this.detailDataSet.isNull("CLN_BIN_NUM")) {
        this.detailDataSet.cancel();
      } else {
        this.detailDataSet.post();
      }
      // 获取参数并拼接编号
      String leadStr = result.get("LEAD_STR").toString();
      int formNum = Integer.parseInt(result.get("FORM_NUM").toString());
      int toNum = Integer.parseInt(result.get("TO_NUM").toString());
      int times = toNum - formNum;
      // The pad width is the length of TO_NUM as typed, so "012" pads to 3 digits. Leading zeros
      // in FORM_NUM are lost because the number is rendered again with String.valueOf.
      int toNumLen = result.get("TO_NUM").toString().length();
      // Despite its name, this holds the LOCATION value; it and DESCRIPTION are copied unchanged
      // onto every generated row.
      String strLen = result.get("LOCATION").toString();
      String remark = result.get("DESCRIPTION").toString();
      StringBuffer tmpStr = new StringBuffer();
      for (int i = 0; i <= times; i++) {
        String tmp = String.valueOf(formNum);
        // Pads with zeros up to the pad width; a number already as long as the width or longer
        // gets none.
        for (int j = 0; j < toNumLen - tmp.length(); j++) {
          // 补0
          tmpStr.append("0");
        }
        tmp = leadStr + tmpStr.toString() + tmp;
        // Clears the buffer so each number gets its own padding.
        tmpStr.setLength(0);
        // 将数据填充到表格
        this.detailDataSet.insertRow(false);
        this.detailDataSet.setString("CLN_BIN_NUM", tmp);
        this.detailDataSet.setString("LOCATION", strLen);
        this.detailDataSet.setString("DESCRIPTION", remark);
        this.detailDataSet.post();
        formNum++;
      }
    }
  }

  /**
   * Undoes the parentFrames.add done in bindParent, so the caller's list holds only open frames.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      CollectionAreaFrame.this.parentFrames.remove(CollectionAreaFrame.this);
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet dataSet) {
      dataSet.setString("SYN_ALLOC", "F");
      dataSet.setString("OPT_ALLOC", "F");
      dataSet.setString("ACTIVE", "T");
    }
  }
}

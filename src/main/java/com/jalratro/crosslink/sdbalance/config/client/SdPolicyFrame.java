/*
 * Edits one policy record in a master panel of three text fields and two tabbed line grids, one
 * held in the base class's detailDataSet and one in dmdDataSet, each line keyed by DOC_TYPE. The
 * constructor builds the columns and widgets, and the inherited framework later calls prepareData
 * to fetch five code lists and set key columns. It then passes that result to prepared, which
 * fills the lookup datasets behind every pick list. linkDetailDataSets registers the second grid
 * with the base class's action and row-count maps, and validateMaster and validateDetail reject
 * rows with empty required codes. prepareData and prepared share one fixed array order, so the two
 * must be changed together.
 */
package com.jalratro.crosslink.sdbalance.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class SdPolicyFrame extends MasterDetailFrame {
  /**
   * Sets an initial size, then builds the widgets; any failure in initComponents is only printed,
   * so the frame is still built, perhaps incomplete. pack() comes last and resizes the frame to
   * the preferred sizes set in initComponents, replacing the 720 by 660 size from setBounds.
   */
  public SdPolicyFrame() {
    setBounds(0, 0, 720, 660);

    try {
      initComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Set after initComponents, so nothing done while building the widgets changes this inherited
    // flag.
    advancedFilterModeEnabled = false;
    pack();
  }

  private JdbTextField masterIdField;
  private JLabel masterIdLabel;
  private JLabel masterDescriptionLabel;
  private JdbTextField masterDescriptionField;
  private JdbTextField masterNameField;
  private JLabel masterNameLabel;
  private JPanel dmdPanel;
  private JLabel lineCountValueLabel;
  private JLabel lineCountLabel;
  private JPanel lineCountPanel;
  private JPanel dmdFooterPanel;
  private JdbTable dmdTable;
  private TableScrollPane dmdTablePane;
  private JButton dmdClearButton;
  private JButton dmdDeleteButton;
  private JButton dmdNewButton;
  private JToolBar dmdToolBar;

  /**
   * These five lookup datasets are created empty in initComponents and filled only in prepared, so
   * the pick lists have no choices until the data arrives.
   */
  private StorageDataSet dfltDmdModeSet;
  private StorageDataSet dfltSupModeSet;
  private StorageDataSet prodFormRuleSet;
  private StorageDataSet booleanSet;
  private StorageDataSet docTypeSet;
  /**
   * Holds the rows of the second grid; linkDetailDataSets adds it to the base class's detail list
   * beside detailDataSet.
   */
  private StorageDataSet dmdDataSet;

  /**
   * Defines the master, detail and dmd columns, then lays out the master panel and the second tab
   * with its toolbar, table and line-count footer. The dmd actions it attaches are field
   * initializers, so they already exist when this runs from the constructor.
   */
  private void initComponents() throws Exception {
    dfltDmdModeSet = new StorageDataSet();
    dfltSupModeSet = new StorageDataSet();
    prodFormRuleSet = new StorageDataSet();
    booleanSet = new StorageDataSet();
    docTypeSet = new StorageDataSet();

    Column col = new Column();
    col.setModel("SD_PLCY.SD_PLCY_ID");
    Column col2 = new Column();
    col2.setModel("SD_PLCY.SD_PLCY_NAME");
    Column col3 = new Column();
    col3.setModel("SD_PLCY.DESCRIPTION");
    // Only the policy id, name and description are bound to the master; the text fields below
    // refer to them by these column names.
    masterDataSet.setColumns(new Column[] {
        col,col2,col3
    });

    masterDataSet.open();

    // Each lookup field is a pair: a code column set with setVisible(0), followed by a description
    // column with a pick list. The pick list matches CODE in the lookup set, shows its
    // DESCRIPTION, and copies the chosen CODE into the named code column, such as DOC_TYPE.
    Column col4 = new Column();
    col4.setVisible(0);
    col4.setModel("SUP_DEF.DOC_TYPE");
    Column col5 = new Column();
    col5.setHeaderForeground(SystemColor.activeCaption);
    // The final true makes the pick list enforce that the value comes from the lookup set.
    col5.setPickList(new PickListDescriptor(docTypeSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"DOC_TYPE"},
      "DESCRIPTION", true));
    col5.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    Column col6 = new Column();
    col6.setVisible(0);
    col6.setModel("SUP_DEF.STK_DMD_ENABLED");
    Column col7 = new Column();
    col7.setHeaderForeground(SystemColor.activeCaption);
    col7.setPickList(new PickListDescriptor(booleanSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"STK_DMD_ENABLED"},
      "DESCRIPTION", true));
    col7.setModel("SYS_CODE_DESC.STK_DMD_ENABLED_DESC");
    Column col8 = new Column();
    col8.setVisible(0);
    col8.setModel("SUP_DEF.EXT_DMD_ENABLED");
    Column col9 = new Column();
    col9.setHeaderForeground(SystemColor.activeCaption);
    col9.setPickList(new PickListDescriptor(booleanSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"EXT_DMD_ENABLED"},
      "DESCRIPTION", true));
    col9.setModel("SYS_CODE_DESC.EXT_DMD_ENABLED_DESC");
    Column col10 = new Column();
    col10.setVisible(0);
    col10.setModel("SUP_DEF.BND_DMD_ENABLED");
    Column col11 = new Column();
    col11.setHeaderForeground(SystemColor.activeCaption);
    col11.setPickList(new PickListDescriptor(booleanSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"BND_DMD_ENABLED"},
      "DESCRIPTION", true));
    col11.setModel("SYS_CODE_DESC.BND_DMD_ENABLED_DESC");
    Column col12 = new Column();
    col12.setVisible(0);
    col12.setModel("SUP_DEF.PROD_FORM_RULE");
    Column col13 = new Column();
    col13.setHeaderForeground(SystemColor.activeCaption);
    col13.setPickList(new PickListDescriptor(prodFormRuleSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"PROD_FORM_RULE"},
      "DESCRIPTION", true));
    col13.setModel("SYS_CODE_DESC.PROD_FORM_RULE_DESC");
    Column col14 = new Column();
    col14.setVisible(0);
    col14.setModel("SUP_DEF.DFLT_DMD_MODE");
    Column col15 = new Column();
    col15.setHeaderForeground(SystemColor.activeCaption);
    col15.setPickList(new PickListDescriptor(dfltDmdModeSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"DFLT_DMD_MODE"},
      "DESCRIPTION", true));
    col15.setModel("SYS_CODE_DESC.DFLT_DMD_MODE_DESC");
    Column col16 = new Column();
    col16.setModel("SUP_DEF.PROP_FML");
    // The thirteen columns of the first grid. validateDetail reads the code columns but reports
    // the paired description column, which is the one a user edits.
    detailDataSet.setColumns(new Column[] {
        col4,col5,col6,col7,col8,col9,col10,col11,col12,col13,col14,col15,col16
    });
    detailDataSet.open();

    // Built like the first grid, but with the _SUP_ flag columns and DFLT_SUP_MODE in place of the
    // _DMD_ flags and DFLT_DMD_MODE.
    dmdDataSet = new StorageDataSet();

    Column col17 = new Column();
    col17.setVisible(0);
    col17.setModel("DMD_DEF.DOC_TYPE");
    Column col18 = new Column();
    col18.setHeaderForeground(SystemColor.activeCaption);
    col18.setPickList(new PickListDescriptor(docTypeSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"DOC_TYPE"},
      "DESCRIPTION", true));
    col18.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    Column col19 = new Column();
    col19.setVisible(0);
    col19.setModel("DMD_DEF.STK_SUP_ENABLED");
    Column col20 = new Column();
    col20.setHeaderForeground(SystemColor.activeCaption);
    col20.setPickList(new PickListDescriptor(booleanSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"STK_SUP_ENABLED"},
      "DESCRIPTION", true));
    col20.setModel("SYS_CODE_DESC.STK_SUP_ENABLED_DESC");
    Column col21 = new Column();
    col21.setVisible(0);
    col21.setModel("DMD_DEF.EXT_SUP_ENABLED");
    Column col22 = new Column();
    col22.setHeaderForeground(SystemColor.activeCaption);
    col22.setPickList(new PickListDescriptor(booleanSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"EXT_SUP_ENABLED"},
      "DESCRIPTION", true));
    col22.setModel("SYS_CODE_DESC.EXT_SUP_ENABLED_DESC");
    Column col23 = new Column();
    col23.setVisible(0);
    col23.setModel("DMD_DEF.BND_SUP_ENABLED");
    Column col24 = new Column();
    col24.setHeaderForeground(SystemColor.activeCaption);
    col24.setPickList(new PickListDescriptor(booleanSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"BND_SUP_ENABLED"},
      "DESCRIPTION", true));
    col24.setModel("SYS_CODE_DESC.BND_SUP_ENABLED_DESC");

    Column col25 = new Column();
    col25.setVisible(0);
    col25.setModel("DMD_DEF.PROD_FORM_RULE");
    Column col26 = new Column();
    col26.setHeaderForeground(SystemColor.activeCaption);
    col26.setPickList(new PickListDescriptor(prodFormRuleSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"PROD_FORM_RULE"},
      "DESCRIPTION", true));
    col26.setModel("SYS_CODE_DESC.PROD_FORM_RULE_DESC");
    Column col27 = new Column();
    col27.setVisible(0);
    col27.setModel("DMD_DEF.DFLT_SUP_MODE");
    Column col28 = new Column();
    col28.setHeaderForeground(SystemColor.activeCaption);
    col28.setPickList(new PickListDescriptor(dfltSupModeSet,
      new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"DFLT_SUP_MODE"},
      "DESCRIPTION", true));
    col28.setModel("SYS_CODE_DESC.DFLT_SUP_MODE_DESC");
    Column col29 = new Column();
    col29.setModel("SUP_DEF.PROP_FML");

    dmdDataSet.setColumns(new Column[] {
        col17,col18,col19,col20,col21,col22,col23,col24,col25,col26,col27,col28,col29
    });


    setTitle(DataModel.getDefault().getCaption("SD_PLCY"));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel gutters; labels go in columns 1 and 4 and fields in columns 2
    // and 5.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    // Row 1 is a 5-pixel gap between the id/name row 0 and the description row 2, and row 3 adds 5
    // pixels below.
    gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout);

    // Sizes are set in table rows so they follow the font. For example, a row height of 16 gives a
    // list pane of 160 by 320 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
        listTable.getRowHeight() * 20));

    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 15,
            detailTable.getRowHeight() * 10));

    masterIdLabel = new JLabel();
    masterIdLabel.setText(DataModel.getDefault().getLabel("SD_PLCY.SD_PLCY_ID"));
    masterIdLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add( masterIdLabel,  new GridBagConstraints(
      1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    masterIdField = new JdbTextField();
    masterIdField.setDataSet(masterDataSet);
    masterIdField.setColumnName("SD_PLCY_ID");
    // Weight 0.4 here and 0.6 for the name field split any extra width 40/60 between the two
    // fields.
    masterPanel.add(masterIdField, new GridBagConstraints(
      2, 0, 1, 1, 0.4, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    masterNameLabel = new JLabel();
    masterNameLabel.setForeground(SystemColor.activeCaption);
    masterNameLabel.setText(DataModel.getDefault().getLabel("SD_PLCY.SD_PLCY_NAME"));
    masterPanel.add(masterNameLabel, new GridBagConstraints(
      4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));

    masterNameField = new JdbTextField();
    masterNameField.setDataSet(masterDataSet);
    masterNameField.setColumnName("SD_PLCY_NAME");
    masterPanel.add(masterNameField, new GridBagConstraints(
      5, 0, 1, 1, 0.6, 0.0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    masterDescriptionLabel = new JLabel();
    masterDescriptionLabel.setText(DataModel.getDefault().getLabel("SD_PLCY.DESCRIPTION"));
    masterPanel.add(masterDescriptionLabel, new GridBagConstraints(
      1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));

    masterDescriptionField = new JdbTextField();
    masterDescriptionField.setDataSet(masterDataSet);
    masterDescriptionField.setColumnName("DESCRIPTION");

    // Grid width 4 from column 2 makes the description span columns 2 to 5, under both the id and
    // name fields.
    masterPanel.add(masterDescriptionField,
                    new GridBagConstraints(2, 2, 4, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.
                                           HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.setName(MessageFormat.format(DataModel.getDefault().
                                               getCaption("TOOL_BAR_OF"
        ), new Object[] {DataModel.getDefault().getCaption("SUP")}));
    // The first tab shows the base class's detail panel, and the second tab, added next, holds the
    // dmd grid built below.
    detailPane.addTab(DataModel.getDefault().getCaption("SUP_DEF"), null, detailPanel, null);

    dmdPanel = new JPanel();
    dmdPanel.setLayout(new BorderLayout());

    detailPane.addTab(DataModel.getDefault().getCaption("DMD_DEF"), null, dmdPanel, null);


    dmdToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                               getCaption("TOOL_BAR_OF"
        ), new Object[] {DataModel.getDefault().getCaption("DMD")}));

    dmdPanel.add(dmdToolBar, BorderLayout.NORTH);
    dmdNewButton = new JButton();
    dmdNewButton.setAction(dmdNewAction);
    // Clearing the text leaves only the action's icon on the toolbar button; the action's
    // ShortDescription still gives the tooltip.
    dmdNewButton.setText("");

    dmdToolBar.add(dmdNewButton);

    dmdDeleteButton = new JButton();
    dmdDeleteButton.setAction(dmdDeleteAction);
    dmdDeleteButton.setText("");

    dmdToolBar.add(dmdDeleteButton);

    dmdClearButton = new JButton();
    dmdClearButton.setAction(dmdClearAction);
    dmdClearButton.setText("");

    dmdToolBar.add(dmdClearButton);

    dmdTablePane = new TableScrollPane();
    dmdPanel.add(dmdTablePane);

    dmdTable = new JdbTable();
    dmdTable.setName("dmdTable");
    dmdTable.setDataSet(dmdDataSet);
    dmdTablePane.setViewportView(dmdTable);
    // With a row height of 16, this pane prefers 400 by 160 pixels.
    dmdTablePane.setPreferredSize(new Dimension(dmdTable.getRowHeight() * 25, dmdTable.getRowHeight() * 10));

    dmdFooterPanel = new JPanel();
    dmdFooterPanel.setLayout(new BorderLayout());

    dmdPanel.add(dmdFooterPanel, BorderLayout.SOUTH);
    lineCountPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    // The 5-pixel rows and columns around cell (1,1) pad the label pair inside the footer.
    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5};

    lineCountPanel.setLayout(gridBagLayout2);

    dmdFooterPanel.add(lineCountPanel, BorderLayout.EAST);

    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    lineCountPanel.add(lineCountLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    lineCountValueLabel = new JLabel();
    // Starts at "0"; linkDetailDataSets registers this label with the base class as the row-count
    // display for dmdDataSet.
    lineCountValueLabel.setText("0");
    lineCountPanel.add(lineCountValueLabel,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Tells the base class the entity type and the key columns of the master and of both grids,
   * where DOC_TYPE keys the lines within one policy. It then fetches the code lists that prepared
   * consumes.
   */
  protected Object prepareData() throws Exception {
    entityClass = SdPolicy.class;
    keyColumns = new String[] {"SD_PLCY_ID"};
    detailKeyColumns.put(detailDataSet, new String[] {"DOC_TYPE"});
    detailKeyColumns.put(dmdDataSet, new String[] {"DOC_TYPE"});

    refreshWhenOpened = true;

    // Order matters: prepared reads index 0 as BOOLEAN, 1 as DMD_MODE, 2 as SUP_MODE, 3 as
    // PROD_FORM_RULE and 4 as DOC_TYPE.
    return new RecordSet[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),SysCodeHelper.getRecordSet(
        "DMD_MODE"), SysCodeHelper.getRecordSet("SUP_MODE"),
        SysCodeHelper.getRecordSet("PROD_FORM_RULE"), SysCodeHelper.getRecordSet(
        "DOC_TYPE")};
  }

  /**
   * Loads each fetched list into the lookup dataset whose pick lists need it. booleanSet serves
   * all six enabled-flag columns across the two grids.
   */
  protected void prepared(Object data) {
    RecordSet[] recordSets = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(booleanSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(dfltDmdModeSet, recordSets[1]);
    DataSetHelper.loadFromRecordSet(dfltSupModeSet, recordSets[2]);
    DataSetHelper.loadFromRecordSet(prodFormRuleSet, recordSets[3]);
    DataSetHelper.loadFromRecordSet(docTypeSet, recordSets[4]);
  }

  protected void linkDetailDataSets() {
    // The base call runs first so its own detail set is registered before dmdDataSet is appended.
    super.linkDetailDataSets();
    detailDataSets.add(dmdDataSet);
    // These map entries let the base class find the new, delete and clear actions and the count
    // label of the second grid by its dataset.
    detailNewActions.put(dmdDataSet, dmdNewAction);
    detailDeleteActions.put(dmdDataSet, dmdDeleteAction);
    detailClearActions.put(dmdDataSet, dmdClearAction);
    detailRowCountLabels.put(dmdDataSet, lineCountValueLabel);
  }

  protected void checkPrivileges() throws Exception {
    // The same holder is passed to all four checks; each privilege code fills one inherited
    // permission flag.
    VariantHolder userId = new VariantHolder();
    canView =
        SysUserPaHelper.validate(null, "SD_POLICY_VIEW", Global.UNKNOWN_ID,
                                 userId);
    canInsert =
        SysUserPaHelper.validate(null, "SD_POLICY_ADD", Global.UNKNOWN_ID,
                                 userId);
    canModify =
        SysUserPaHelper.validate(null, "SD_POLICY_MODIFY", Global.UNKNOWN_ID,
                                 userId);
    canDelete =
        SysUserPaHelper.validate(null, "SD_POLICY_DELETE", Global.UNKNOWN_ID,
                                 userId);
  }

  protected void validateMaster(ReadWriteRow row, ReadRow savedRow) throws
      Exception {
    // Id is checked before name, so when both are empty only the id error is raised, pointing at
    // masterIdField.
    if (row.getString("SD_PLCY_ID").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SD_PLCY_ID"),
                                        masterIdField);
    }

    if (row.getString("SD_PLCY_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SD_PLCY_NAME"),
                                        masterNameField);
    }
  }

  /**
   * The parameter hides the field of the same name, so the grid is told apart by comparing it
   * against this.detailDataSet and this.dmdDataSet. Each branch stops at the first empty code,
   * reporting its description column against the grid's table. A row from any other dataset passes
   * unchecked.
   */
  protected void validateDetail(DataSet detailDataSet, ReadWriteRow row,
                                ReadRow savedRow) throws Exception {
    if (detailDataSet == this.detailDataSet) {
      if (row.getString("DOC_TYPE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("DOC_TYPE_DESC"),
                                          detailTable);
      }
      if (row.getString("STK_DMD_ENABLED").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "STK_DMD_ENABLED_DESC"), detailTable);
      }
      if (row.getString("EXT_DMD_ENABLED").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "EXT_DMD_ENABLED_DESC"), detailTable);
      }
      if (row.getString("BND_DMD_ENABLED").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "BND_DMD_ENABLED_DESC"), detailTable);
      }
      if (row.getString("PROD_FORM_RULE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "PROD_FORM_RULE_DESC"), detailTable);
      }
      if (row.getString("DFLT_DMD_MODE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "DFLT_DMD_MODE_DESC"), detailTable);
      }

    }else if (detailDataSet == this.dmdDataSet) {
      if (row.getString("DOC_TYPE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("DOC_TYPE_DESC"),
                                          dmdTable);
      }
      if (row.getString("STK_SUP_ENABLED").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "STK_SUP_ENABLED_DESC"), dmdTable);
      }
      if (row.getString("EXT_SUP_ENABLED_DESC").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "EXT_SUP_ENABLED_DESC"), dmdTable);
      }
      if (row.getString("BND_SUP_ENABLED").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "BND_SUP_ENABLED_DESC"), dmdTable);
      }
      if (row.getString("PROD_FORM_RULE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "PROD_FORM_RULE_DESC"), dmdTable);
      }
      if (row.getString("DFLT_SUP_MODE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn(
            "DFLT_SUP_MODE_DESC"), dmdTable);
      }
    }
  }

  private DmdNewAction dmdNewAction = new DmdNewAction();
  private DmdDeleteAction dmdDeleteAction = new DmdDeleteAction();
  private DmdClearAction dmdClearAction = new DmdClearAction();

  /**
   * Backs the clear button of the second grid, and is registered in detailClearActions.
   */
  private class DmdClearAction
      extends AbstractAction {
    DmdClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      // The icon resource is loaded only outside design tools; the caption and tooltip are set in
      // both cases.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription",
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      // Removes every line of the second grid at once, with no selection needed.
      dmdDataSet.deleteAllRows();
    }
  }

  private class DmdDeleteAction
      extends AbstractAction {
    DmdDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue("ShortDescription",
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * For a multi-row selection, every target is recorded by internal row id before anything is
     * deleted. Deleting shifts positions: with rows 2 and 5 selected, removing row 2 moves the old
     * row 5 to position 4, so deleting by position would remove the wrong line.
     */
    public void actionPerformed(ActionEvent ev) {
      // 单选或多选删除
      if (dmdTable.getSelectedRowCount() > 1) {
        int[] selectedRows = dmdTable.getSelectedRows();
        long[] rowRefs = new long[selectedRows.length]; // 记录选中记录的标识
        for (int i = 0; i < selectedRows.length; i++) {
          dmdDataSet.goToRow(selectedRows[i]);
          rowRefs[i] = dmdDataSet.getInternalRow();
        }
        for (long rowRef : rowRefs) { // 查找并删除每一条被选中的记录
          dmdDataSet.goToInternalRow(rowRef);
          dmdDataSet.deleteRow();
        }
      }
      else {
        // With one row or none selected, whichever row the dataset cursor is on is deleted.
        dmdDataSet.deleteRow();
      }
    }
  }

  private class DmdNewAction
      extends AbstractAction {
    /**
     * Built like the other two actions, with the NEW_LINE caption and the addDetail icon.
     */
    DmdNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader()
                               .getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription",
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ev) {
      try {
        // Passing false inserts the new line after the current row rather than before it.
        dmdDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        // A failed insert goes to the registered DataSet exception listeners with dmdTable as the
        // component. Only when no listeners exist is it rethrown, which compiles because
        // DataSetException is unchecked.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(dmdDataSet, dmdTable, ex));
        }
        else {
          throw ex;
        }
      }
    }
  }
}

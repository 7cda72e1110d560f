/*
 * Edits retail circle records in a master-detail frame: master fields appear above and on a basic
 * info tab, with shop and warehouse rows held in two detail sets. prepareData fetches unit
 * hierarchies, three code lists and deliverable warehouse types, and prepared loads them into
 * pick-list datasets. Each unit number column pairs a picker, which caches the chosen record in a
 * field and returns its number, with a validate step that resolves the number to ID and name,
 * reuses that cache and then clears it. RT_SITE decides which fields are editable, and
 * validateMaster and validateDetail enforce required values and copy master defaults into detail
 * rows.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * The master set describes the retail circle itself, detailDataSet holds its shops and
 * warehDataSet its warehouses. Most methods here override base frame hooks, and the base frame
 * sets when they run. The RT_SITE listener is the exception: it calls showRowStatus and
 * showDetailStatus itself after every site change.
 */
public class RetailCircleFrame extends MasterDetailFrame {
  /**
   * Pick-list sources for the hierarchy and the three code combos, all empty until prepared loads
   * them. This class declares no columns for them, so the loaded record sets must supply the names
   * the pick lists use: UNIT_HIER_ID and UNIT_HIER_NAME, or CODE and DESCRIPTION.
   */
  private StorageDataSet unitHierDataSet;
  private StorageDataSet rtSiteDataSet;
  private StorageDataSet stkPublCtrlDataSet;
  private StorageDataSet admStkSrcDataSet;
  /**
   * Second detail set, holding the circle's warehouses. Unlike detailDataSet it is created in this
   * class, and it joins the base frame's detail handling only through linkDetailDataSets.
   */
  private StorageDataSet warehDataSet;
  private JPanel basicInfoPanel;
  private JdbTextArea remarksArea;
  private JLabel rccIdLabel;
  private JdbTextField rccIdField;
  private JLabel rccNameLabel;
  private JdbTextField rccNameField;
  private JLabel unitHierLabel;
  private JdbComboBox unitHierCombo;
  private JPanel tranUnitNumPanel;
  private JdbTextField tranUnitNumField;
  private JLabel tranUnitNumLabel;
  private JdbTextField tranUnitNameField;
  private JLabel tranUnitNameLabel;
  private JPanel mainStoreNumPanel;
  private JdbTextField mainStoreNumField;
  private JLabel mainStoreNumLabel;
  private JdbTextField mainStoreNameField;
  private JLabel mainStoreNameLabel;
  private JLabel riDiscFmlLabel;
  private JdbTextField riDiscFmlField;
  private JLabel tfDiscFmlLabel;
  private JdbTextField tfDiscFmlField;
  private JLabel roDiscFmlLabel;
  private JdbTextField roDiscFmlField;
  private JLabel svCmsFmlLabel;
  private JdbTextField svCmsFmlField;
  private JLabel rtCmsFmlLabel;
  private JdbTextField rtCmsFmlField;
  private JLabel ordAllocFmlLabel;
  private JdbTextField ordAllocFmlField;
  private JLabel stkPublRateLabel;
  private JdbTextField stkPublRateField;
  private JLabel rtSiteLabel;
  private JdbComboBox rtSiteCombo;
  private JLabel stkPublCtrlLabel;
  private JdbComboBox stkPublCtrlCombo;
  private JLabel admStkSrcLabel;
  private JdbComboBox admStkSrcCombo;
  private JPanel basicInfoSpacerPanel;
  private JPanel remarksPanel;
  private JScrollPane remarksScrollPane;
  private JLabel oprLabel;
  private JdbLabel oprNumLabel;
  private JdbLabel oprNameLabel;
  private JLabel updTimeCaptionLabel;
  private JdbLabel updTimeLabel;
  private JdbButton tranUnitFindButton;
  private JdbButton mainStoreFindButton;
  private JLabel dfltSvWarehNumLabel;
  private JdbTextField dfltSvWarehNumField;
  private JdbTextField dfltSvWarehNameField;
  private JLabel dfltSvWarehNameLabel;
  private JdbButton dfltSvWarehFindButton;
  private JPanel dfltSvWarehNumPanel;
  private JPanel warehPanel;
  private JToolBar warehToolBar;
  private JButton warehNewButton;
  private JButton warehDeleteButton;
  private JdbTable warehTable;
  private JButton warehClearButton;
  private JPanel warehSouthPanel;
  private JPanel warehButtonPanel;
  private JPanel warehCountPanel;
  private JLabel rowCountCaptionLabel;
  private JLabel rowCountLabel;
  private TableScrollPane warehScrollPane;
  private JPanel footerPanel;

  /**
   * Each record field is a one-shot cache shared by one column's picker and validator. customEdit
   * stores the chosen unit, the validate that follows reuses it when the numbers match, and
   * validate's finally block sets it back to null. The master and detail default warehouse columns
   * keep separate caches, so a pick on one never satisfies the other's lookup.
   */
  private Record masterDfltSvWarehRecord = null;
  private Record tranUnitRecord = null;
  private Record mainStoreRecord = null;
  private Record shopRecord = null;
  private Record detailDfltSvWarehRecord = null;
  private Record warehRecord = null;

  /**
   * Set only in prepareData and null before it runs. Every warehouse lookup and picker calls split
   * or concat on it, so those listeners depend on prepareData having completed.
   */
  private String deliverableWarehTypes;

  /**
   * The three actions are created with the frame. The warehouse toolbar buttons use these same
   * instances, and linkDetailDataSets registers them with the base frame, so enabling an action
   * affects its button.
   */
  private WarehNewAction warehNewAction = new WarehNewAction();
  private WarehDeleteAction warehDeleteAction = new WarehDeleteAction();
  private WarehClearAction warehClearAction = new WarehClearAction();

  /**
   * Construct and initialize the frame.
   */
  public RetailCircleFrame() {
    super();

    // The initial bounds are overridden by pack() below, after the layout is built.
    this.setBounds(0, 0, 750, 500);

    // Layout errors are only printed, so the frame still opens and the edit listener is still
    // attached.
    try {
      buildLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    this.pack();

    // The listener is attached after layout, since buildLayout replaces the master dataset's
    // columns.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  private void buildLayout() throws Exception {
    // Created before any column refers to them, because the pick-list descriptors below hold these
    // exact instances. prepared later fills them in place, so the descriptors need no update.
    unitHierDataSet = new StorageDataSet();
    rtSiteDataSet = new StorageDataSet();
    stkPublCtrlDataSet = new StorageDataSet();
    admStkSrcDataSet = new StorageDataSet();

    Column rccIdColumn = new Column();
    rccIdColumn.setModel("RCC.RCC_ID");

    Column ownerIdColumn = new Column();
    // ID, owner and code columns are hidden. They carry keys that the lookups and validateDetail
    // read and write, while users see numbers, names and descriptions.
    ownerIdColumn.setVisible(0);
    ownerIdColumn.setModel("RCC.OWNER_ID");

    Column ownerCodeColumn = new Column();
    ownerCodeColumn.setModel("OWNER.OWNER_CODE");
    ownerCodeColumn.setVisible(0);

    Column ownerNameColumn = new Column();
    ownerNameColumn.setModel("OWNER.OWNER_NAME");
    ownerNameColumn.setVisible(0);

    Column rccNameColumn = new Column();
    rccNameColumn.setModel("RCC.RCC_NAME");

    Column unitHierIdColumn = new Column();
    // The change listener sits on the hidden ID column. The visible combo writes the ID through
    // the pick list, so selecting by name still fires it.
    unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
    unitHierIdColumn.setVisible(0);
    unitHierIdColumn.setModel("RCC.UNIT_HIER_ID");

    Column unitHierNameColumn = new Column();
    // The pick list maps the chosen UNIT_HIER_NAME back to UNIT_HIER_ID in the master row.
    unitHierNameColumn.setPickList(new PickListDescriptor(unitHierDataSet,
        new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"},
        new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
    unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

    Column dfltSvWarehIdColumn = new Column();
    dfltSvWarehIdColumn.setModel("RCC.DFLT_SV_WAREH_ID");
    dfltSvWarehIdColumn.setVisible(0);

    Column dfltSvWarehNumColumn = new Column();
    dfltSvWarehNumColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM");
    // Number columns are custom-editable so the find button and cell editor open a unit picker.
    // The change listener then resolves the value to ID and name.
    dfltSvWarehNumColumn.setCustomEditable(true);
    dfltSvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltSvWarehNumColumnCustomEditListener());
    dfltSvWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltSvWarehNumColumnChangeListener());

    Column dfltSvWarehNameColumn = new Column();
    dfltSvWarehNameColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME");

    Column stkPublRateColumn = new Column();
    stkPublRateColumn.setModel("RCC.STK_PUBL_RATE");

    // RT_SITE holds the site code itself. showRowStatus, showDetailStatus and both validate
    // methods compare it with "SH", "MS" and "WH".
    Column rtSiteColumn = new Column();
    rtSiteColumn.setModel("RCC.RT_SITE");
    rtSiteColumn.addColumnChangeListener(new MasterDataSetRtSiteColumnChangeListener());

    // Choosing a description writes its CODE into RT_SITE. That write is what fires the RT_SITE
    // change listener registered just above.
    Column rtSiteDescColumn = new Column();
    rtSiteDescColumn.setPickList(new PickListDescriptor(rtSiteDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"RT_SITE"}, "DESCRIPTION", true));
    rtSiteDescColumn.setModel("SYS_CODE_DESC.RT_SITE_DESC");

    // The transaction unit and main store columns follow the same scheme as the default warehouse:
    // a hidden ID, a custom-edited number, and a name that the number's validate step fills.
    Column tranUnitIdColumn = new Column();
    tranUnitIdColumn.setModel("RCC.TRAN_UNIT_ID");
    tranUnitIdColumn.setVisible(0);

    Column tranUnitNumColumn = new Column();
    tranUnitNumColumn.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
    tranUnitNumColumn.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
    tranUnitNumColumn.setCustomEditable(true);
    tranUnitNumColumn.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

    Column tranUnitNameColumn = new Column();
    tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

    Column mainStoreIdColumn = new Column();
    mainStoreIdColumn.setModel("RCC.MAIN_STORE_ID");
    mainStoreIdColumn.setVisible(0);

    Column mainStoreNumColumn = new Column();
    mainStoreNumColumn.addColumnChangeListener(new MasterDataSetMainStoreNumColumnChangeListener());
    mainStoreNumColumn.addColumnCustomEditListener(new MasterDataSetMainStoreNumColumnCustomEditListener());
    mainStoreNumColumn.setCustomEditable(true);
    mainStoreNumColumn.setModel("MAIN_STORE.MAIN_STORE_NUM");

    Column mainStoreNameColumn = new Column();
    mainStoreNameColumn.setModel("MAIN_STORE.MAIN_STORE_NAME");

    Column roDiscFmlColumn = new Column();
    roDiscFmlColumn.setModel("RCC.RO_DISC_FML");

    Column riDiscFmlColumn = new Column();
    riDiscFmlColumn.setModel("RCC.RI_DISC_FML");

    Column svCmsFmlColumn = new Column();
    svCmsFmlColumn.setModel("RCC.SV_CMS_FML");

    Column rtCmsFmlColumn = new Column();
    rtCmsFmlColumn.setModel("RCC.RT_CMS_FML");

    Column ordAllocFmlColumn = new Column();
    ordAllocFmlColumn.setModel("RCC.ORD_ALLOC_FML");

    // The hidden code column receives the CODE that the description pick list writes. The new-row
    // listener seeds it with "C".
    Column stkPublCtrlColumn = new Column();
    stkPublCtrlColumn.setModel("RCC.STK_PUBL_CTRL");
    stkPublCtrlColumn.setVisible(0);

    Column stkPublCtrlDescColumn = new Column();
    stkPublCtrlDescColumn.setPickList(new PickListDescriptor(stkPublCtrlDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"STK_PUBL_CTRL"}, "DESCRIPTION", true));
    stkPublCtrlDescColumn.setModel("SYS_CODE_DESC.STK_PUBL_CTRL_DESC");

    // As with publish control, the code column is hidden and fed by its description pick list. New
    // rows start with "A".
    Column admStkSrcColumn = new Column();
    admStkSrcColumn.setModel("RCC.ADM_STK_SRC");
    admStkSrcColumn.setVisible(0);

    Column admStkSrcDescColumn = new Column();
    admStkSrcDescColumn.setPickList(new PickListDescriptor(admStkSrcDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ADM_STK_SRC"}, "DESCRIPTION", true));
    admStkSrcDescColumn.setModel("SYS_CODE_DESC.ADM_STK_SRC_DESC");

    // Operator and update time are only shown, in the footer labels. Nothing in this class writes
    // them.
    Column oprIdColumn = new Column();
    oprIdColumn.setVisible(0);
    oprIdColumn.setModel("RCC.OPR_ID");

    Column oprNumColumn = new Column();
    oprNumColumn.setVisible(0);
    oprNumColumn.setModel("OPR.OPR_NUM");

    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");

    Column updTimeColumn = new Column();
    updTimeColumn.setModel("RCC.UPD_TIME");

    Column remarksColumn = new Column();
    remarksColumn.setModel("RCC.REMARKS");

    Column tfDiscFmlColumn = new Column();
    tfDiscFmlColumn.setModel("RCC.TF_DISC_FML");

    // The rest of the class reads these columns by the part of each model after the dot, for
    // example RT_SITE for RCC.RT_SITE. A model change here must therefore be matched in every
    // getString, setString and setColumnName that uses it.
    masterDataSet.setColumns(new Column[] {rccIdColumn, ownerIdColumn,
                             ownerCodeColumn, ownerNameColumn, rccNameColumn,
                             unitHierIdColumn, unitHierNameColumn, rtSiteColumn,
                             rtSiteDescColumn, tranUnitIdColumn,
                             tranUnitNumColumn,
                             tranUnitNameColumn, mainStoreIdColumn,
                             mainStoreNumColumn,
                             mainStoreNameColumn, dfltSvWarehIdColumn,
                             dfltSvWarehNumColumn,
                             dfltSvWarehNameColumn, roDiscFmlColumn,
                             riDiscFmlColumn, tfDiscFmlColumn, svCmsFmlColumn,
                             rtCmsFmlColumn, ordAllocFmlColumn,
                             stkPublRateColumn,
                             stkPublCtrlColumn, stkPublCtrlDescColumn,
                             admStkSrcColumn, admStkSrcDescColumn, oprIdColumn,
                             oprNumColumn, oprNameColumn, updTimeColumn,
                             remarksColumn});

    // SHOP_ID is the key prepareData declares for this set, and validateDetail rejects a shop row
    // without it.
    Column shopIdColumn = new Column();
    shopIdColumn.setVisible(0);
    shopIdColumn.setModel("SHOP.SHOP_ID");

    Column shopNumColumn = new Column();
    shopNumColumn.setCustomEditable(true);
    shopNumColumn.addColumnCustomEditListener(new DetailDataSetShopNumColumnCustomEditListener());
    shopNumColumn.addColumnChangeListener(new DetailDataSetShopNumColumnChangeListener());
    shopNumColumn.setModel("SHOP.SHOP_NUM");

    Column shopNameColumn = new Column();
    shopNameColumn.setModel("SHOP.SHOP_NAME");
    // Read-only in the grid. The name is written only by the shop number's validate step, so it
    // always matches the resolved ID.
    shopNameColumn.setEditable(false);

    // Filled either by the detail warehouse lookup or, on save, copied from the master's default
    // warehouse in validateDetail.
    Column rccShopDfltSvWarehIdColumn = new Column();
    rccShopDfltSvWarehIdColumn.setModel("RCC_SHOP.DFLT_SV_WAREH_ID");
    rccShopDfltSvWarehIdColumn.setVisible(0);

    Column detailDfltSvWarehNumColumn = new Column();
    detailDfltSvWarehNumColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM");
    detailDfltSvWarehNumColumn.setCustomEditable(true);
    detailDfltSvWarehNumColumn.addColumnCustomEditListener(new DetailDataSetDfltSvWarehNumColumnCustomEditListener());
    detailDfltSvWarehNumColumn.addColumnChangeListener(new DetailDataSetDfltSvWarehNumColumnChangeListener());

    Column detailDfltSvWarehNameColumn = new Column();
    detailDfltSvWarehNameColumn.setModel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME");
    detailDfltSvWarehNameColumn.setEditable(false);

    // Per-shop formulas. validateDetail fills them from the master when they are null, depending
    // on the site, and showDetailStatus locks them for sites that do not use them.
    Column rccShopRiDiscFmlColumn = new Column();
    rccShopRiDiscFmlColumn.setModel("RCC_SHOP.RI_DISC_FML");

    Column rccShopSvCmsFmlColumn = new Column();
    rccShopSvCmsFmlColumn.setModel("RCC_SHOP.SV_CMS_FML");

    detailDataSet.setColumns(new Column[] {shopIdColumn, shopNumColumn, shopNameColumn,
                             rccShopDfltSvWarehIdColumn, detailDfltSvWarehNumColumn,
                             detailDfltSvWarehNameColumn, rccShopRiDiscFmlColumn,
                             rccShopSvCmsFmlColumn});

    warehDataSet = new StorageDataSet();

    // WAREH_ID is hidden, yet it is the key declared for this set in prepareData, and
    // validateDetail requires it.
    Column warehIdColumn = new Column();
    warehIdColumn.setVisible(0);
    warehIdColumn.setModel("RCC_WAREH.WAREH_ID");

    Column warehNumColumn = new Column();
    warehNumColumn.setCustomEditable(true);
    warehNumColumn.addColumnCustomEditListener(new WarehDataSetWarehNumColumnCustomEditListener());
    warehNumColumn.addColumnChangeListener(new WarehDataSetWarehNumColumnChangeListener());
    warehNumColumn.setModel("WAREH.WAREH_NUM");

    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    warehNameColumn.setEditable(false);

    // Per-warehouse rate and formulas. validateDetail fills null values from the master, and the
    // formulas only for matching sites.
    Column warehStkPublRateColumn = new Column();
    warehStkPublRateColumn.setModel("RCC_WAREH.STK_PUBL_RATE");

    Column warehRoDiscFmlColumn = new Column();
    warehRoDiscFmlColumn.setModel("RCC_WAREH.RO_DISC_FML");

    Column warehRtCmsFmlColumn = new Column();
    warehRtCmsFmlColumn.setModel("RCC_WAREH.RT_CMS_FML");

    warehDataSet.setColumns(new Column[] {warehIdColumn, warehNumColumn, warehNameColumn,
                            warehStkPublRateColumn, warehRoDiscFmlColumn, warehRtCmsFmlColumn});

    // The warehouse set is opened here because it is not one of the base frame's detail sets until
    // linkDetailDataSets adds it.
    warehDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("RCC"));

    // Pane sizes scale with the table row height. With a 16-pixel row, the list pane asks for 160
    // by 160 and the detail pane for 480 by 208.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
        listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        30, detailTable.getRowHeight() * 13));

    // Columns 0, 3 and 6 are 5-pixel gutters around two label/field pairs at columns 1-2 and 4-5.
    // Rows 0 and 2 hold controls, and rows 1 and 3 are 5-pixel gaps.
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    gridBagLayout4.rowHeights = new int[] {0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout4);

    rccIdLabel = new JLabel();
    // The active-caption colour marks the fields validateMaster requires: ID, name and site. The
    // hierarchy label keeps the default colour, since having no hierarchy is a valid choice.
    rccIdLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(rccIdLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rccIdLabel.setText(DataModel.getDefault().getLabel("RCC.RCC_ID"));

    rccIdField = new JdbTextField();
    // Both fields on this row have weightx 1.0, so spare width is shared evenly between the ID and
    // name pairs.
    masterPanel.add(rccIdField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rccIdField.setDataSet(masterDataSet);
    rccIdField.setColumnName("RCC_ID");

    rccNameLabel = new JLabel();
    rccNameLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(rccNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    rccNameLabel.setText(DataModel.getDefault().getLabel("RCC.RCC_NAME"));

    rccNameField = new JdbTextField();
    masterPanel.add(rccNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rccNameField.setDataSet(masterDataSet);
    rccNameField.setColumnName("RCC_NAME");

    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    masterPanel.add(unitHierLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // Bound to the name column. The pick list turns the chosen name into UNIT_HIER_ID, whose
    // listener then empties both detail sets.
    unitHierCombo = new JdbComboBox();
    unitHierCombo.setDataSet(masterDataSet);
    unitHierCombo.setColumnName("UNIT_HIER_NAME");
    // An empty prototype keeps the combo's preferred width independent of the longest hierarchy
    // name. The HORIZONTAL fill still stretches it across its cell.
    unitHierCombo.setPrototypeDisplayValue("");
    masterPanel.add(unitHierCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    rtSiteLabel = new JLabel();
    rtSiteLabel.setForeground(SystemColor.activeCaption);
    rtSiteLabel.setText(DataModel.getDefault().getLabel("RCC.RT_SITE"));
    masterPanel.add(rtSiteLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    rtSiteCombo = new JdbComboBox();
    rtSiteCombo.setDataSet(masterDataSet);
    // Bound to the description column rather than RT_SITE, so the user chooses a described entry
    // while RT_SITE receives its code.
    rtSiteCombo.setColumnName("RT_SITE_DESC");
    rtSiteCombo.setPrototypeDisplayValue("");
    masterPanel.add(rtSiteCombo, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    footerPanel = new JPanel();
    // Footer grid: the operator caption sits at column 1, operator number at 2, operator name at
    // 4, update-time caption at 6 and its value at 7, with 5-pixel gutters between. Row 1 holds
    // the content between two 5-pixel gaps.
    GridBagLayout gridBagLayout11 = new GridBagLayout();
    gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
    gridBagLayout11.rowHeights = new int[] {5, 0, 5};
    footerPanel.setLayout(gridBagLayout11);
    // Placed at the east of the base frame's footer panel, so the block sits against the right
    // edge.
    formFooterPanel.add(footerPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    footerPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    footerPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    footerPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    updTimeCaptionLabel = new JLabel();
    updTimeCaptionLabel.setText(DataModel.getDefault().getLabel("RCC.UPD_TIME"));
    footerPanel.add(updTimeCaptionLabel,
                    new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    updTimeLabel = new JdbLabel();
    updTimeLabel.setDataSet(masterDataSet);
    updTimeLabel.setColumnName("UPD_TIME");
    footerPanel.add(updTimeLabel,
                    new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));

    // The base frame's shop tab is renamed, not recreated. The tabs added below are appended after
    // it in the order warehouses, basic info, remarks.
    detailPane.setTitleAt(detailPane.indexOfComponent(detailPanel), DataModel.getDefault().getCaption("SHOP"));

    warehPanel = new JPanel();
    warehPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("WAREH"), null, warehPanel, null);

    // The toolbar title fills the TOOL_BAR_OF caption pattern with the WAREH caption through
    // MessageFormat.
    warehToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("WAREH")));
    warehPanel.add(warehToolBar, BorderLayout.NORTH);

    warehNewButton = new JButton();
    warehNewButton.setAction(warehNewAction);
    // setAction copies the action's NAME into the button text. Clearing the text afterwards leaves
    // an icon-only button, and SHORT_DESCRIPTION still supplies the tooltip. Reversing the two
    // calls would bring the text back.
    warehNewButton.setText("");
    warehToolBar.add(warehNewButton);

    warehDeleteButton = new JButton();
    warehDeleteButton.setAction(warehDeleteAction);
    warehDeleteButton.setText("");
    warehToolBar.add(warehDeleteButton);

    warehClearButton = new JButton();
    warehClearButton.setAction(warehClearAction);
    warehClearButton.setText("");
    warehToolBar.add(warehClearButton);

    warehScrollPane = new TableScrollPane();
    warehPanel.add(warehScrollPane);

    warehTable = new JdbTable();
    warehTable.setName("warehTable");
    warehTable.setDataSet(warehDataSet);
    warehScrollPane.setViewportView(warehTable);
    // A preferred size of one row by one row keeps this table from enlarging the tabbed pane. The
    // scroll pane sits in the BorderLayout centre and grows with the tab.
    warehScrollPane.setPreferredSize(new Dimension(warehTable.getRowHeight() * 1, warehTable.getRowHeight() * 1));

    warehSouthPanel = new JPanel();
    warehSouthPanel.setLayout(new BorderLayout());
    warehPanel.add(warehSouthPanel, BorderLayout.SOUTH);

    warehButtonPanel = new JPanel();
    FlowLayout flowLayout1 = new FlowLayout();
    flowLayout1.setAlignment(FlowLayout.LEADING);
    warehButtonPanel.setLayout(flowLayout1);
    warehSouthPanel.add(warehButtonPanel);

    warehCountPanel = new JPanel();
    warehSouthPanel.add(warehCountPanel, BorderLayout.EAST);

    rowCountCaptionLabel = new JLabel();
    rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    warehCountPanel.add(rowCountCaptionLabel);

    // Only the initial text is set here. Later values arrive through the registration in
    // linkDetailDataSets.
    rowCountLabel = new JLabel();
    rowCountLabel.setText("0");
    warehCountPanel.add(rowCountLabel);

    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Basic info grid: three label/field pairs sit at columns 1-2, 4-5 and 7-8, with 5-pixel
    // gutters at 0, 3, 6 and 9. Odd rows 1 to 19 hold fields, even rows are 5-pixel gaps, and row
    // 20 takes the spacer.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout1.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout1);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

    tranUnitNumLabel = new JLabel();
    tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
    basicInfoPanel.add(tranUnitNumLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // The number field and its find button share one grid cell through this BorderLayout panel,
    // with the field in the centre and the button at the east.
    tranUnitNumPanel = new JPanel();
    tranUnitNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(tranUnitNumPanel,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    tranUnitNumField = new JdbTextField();
    // Ten columns fix the field's preferred width, because its grid cell has weightx 0 and does
    // not grow.
    tranUnitNumField.setColumns(10);
    tranUnitNumPanel.add(tranUnitNumField);
    tranUnitNumField.setDataSet(masterDataSet);
    tranUnitNumField.setColumnName("TRAN_UNIT_NUM");

    tranUnitFindButton = new JdbButton();
    tranUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    // The find buttons all load the same find.png through the class loader, so the path is
    // resolved from the classpath root.
    tranUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    tranUnitFindButton.setDataSet(masterDataSet);
    tranUnitFindButton.setColumnName("TRAN_UNIT_NUM");
    tranUnitNumPanel.add(tranUnitFindButton, BorderLayout.EAST);

    tranUnitNameLabel = new JLabel();
    tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
    basicInfoPanel.add(tranUnitNameLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    tranUnitNameField = new JdbTextField();
    // Read-only, because the name comes only from the transaction unit number's validate step.
    tranUnitNameField.setEditable(false);
    tranUnitNameField.setDataSet(masterDataSet);
    tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
    // A gridwidth of 4 stretches the name from column 5 to column 8, the right edge of the form.
    basicInfoPanel.add(tranUnitNameField,
                       new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    mainStoreNumLabel = new JLabel();
    mainStoreNumLabel.setText(DataModel.getDefault().getLabel("MAIN_STORE.MAIN_STORE_NUM"));
    basicInfoPanel.add(mainStoreNumLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    mainStoreNumPanel = new JPanel();
    mainStoreNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(mainStoreNumPanel,
                       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    mainStoreNumField = new JdbTextField();
    mainStoreNumField.setColumns(10);
    mainStoreNumPanel.add(mainStoreNumField);
    mainStoreNumField.setDataSet(masterDataSet);
    mainStoreNumField.setColumnName("MAIN_STORE_NUM");

    mainStoreFindButton = new JdbButton();
    mainStoreFindButton.setMargin(new Insets(0, 0, 0, 0));
    mainStoreFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    mainStoreFindButton.setDataSet(masterDataSet);
    mainStoreFindButton.setColumnName("MAIN_STORE_NUM");
    mainStoreNumPanel.add(mainStoreFindButton, BorderLayout.EAST);

    mainStoreNameLabel = new JLabel();
    mainStoreNameLabel.setText(DataModel.getDefault().getLabel("MAIN_STORE.MAIN_STORE_NAME"));
    basicInfoPanel.add(mainStoreNameLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    mainStoreNameField = new JdbTextField();
    mainStoreNameField.setEditable(false);
    mainStoreNameField.setDataSet(masterDataSet);
    mainStoreNameField.setColumnName("MAIN_STORE_NAME");
    basicInfoPanel.add(mainStoreNameField,
                       new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    dfltSvWarehNumLabel = new JLabel();
    basicInfoPanel.add(dfltSvWarehNumLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNumLabel.setText(DataModel.getDefault().getLabel("DFLT_SV_WAREH.DFLT_SV_WAREH_NUM"));

    dfltSvWarehNumPanel = new JPanel();
    dfltSvWarehNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(dfltSvWarehNumPanel,
                       new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    dfltSvWarehNumField = new JdbTextField();
    dfltSvWarehNumField.setColumns(10);
    dfltSvWarehNumField.setColumnName("DFLT_SV_WAREH_NUM");
    dfltSvWarehNumField.setDataSet(masterDataSet);
    dfltSvWarehNumPanel.add(dfltSvWarehNumField, BorderLayout.CENTER);

    dfltSvWarehFindButton = new JdbButton();
    dfltSvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    dfltSvWarehFindButton.setColumnName("DFLT_SV_WAREH_NUM");
    dfltSvWarehFindButton.setDataSet(masterDataSet);
    dfltSvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dfltSvWarehNumPanel.add(dfltSvWarehFindButton, BorderLayout.EAST);

    dfltSvWarehNameLabel = new JLabel();
    basicInfoPanel.add(dfltSvWarehNameLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNameLabel.setText(DataModel.getDefault().getLabel("DFLT_SV_WAREH.DFLT_SV_WAREH_NAME"));

    dfltSvWarehNameField = new JdbTextField();
    dfltSvWarehNameField.setEditable(false);
    basicInfoPanel.add(dfltSvWarehNameField,
                       new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    dfltSvWarehNameField.setDataSet(masterDataSet);
    dfltSvWarehNameField.setColumnName("DFLT_SV_WAREH_NAME");

    roDiscFmlLabel = new JLabel();
    basicInfoPanel.add(roDiscFmlLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    roDiscFmlLabel.setText(DataModel.getDefault().getLabel("RCC.RO_DISC_FML"));

    roDiscFmlField = new JdbTextField();
    // Formula fields span columns 2 to 8, the full width of the form. showRowStatus enables or
    // disables them by site.
    basicInfoPanel.add(roDiscFmlField,
                       new GridBagConstraints(2, 7, 7, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    roDiscFmlField.setDataSet(masterDataSet);
    roDiscFmlField.setColumnName("RO_DISC_FML");

    riDiscFmlLabel = new JLabel();
    basicInfoPanel.add(riDiscFmlLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    riDiscFmlLabel.setText(DataModel.getDefault().getLabel("RCC.RI_DISC_FML"));

    riDiscFmlField = new JdbTextField();
    basicInfoPanel.add(riDiscFmlField,
                       new GridBagConstraints(2, 9, 7, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    riDiscFmlField.setDataSet(masterDataSet);
    riDiscFmlField.setColumnName("RI_DISC_FML");

    tfDiscFmlLabel = new JLabel();
    basicInfoPanel.add(tfDiscFmlLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    tfDiscFmlLabel.setText(DataModel.getDefault().getLabel("RCC.TF_DISC_FML"));

    tfDiscFmlField = new JdbTextField();
    tfDiscFmlField.setDataSet(masterDataSet);
    tfDiscFmlField.setColumnName("TF_DISC_FML");
    basicInfoPanel.add(tfDiscFmlField,
                       new GridBagConstraints(2, 11, 7, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    svCmsFmlLabel = new JLabel();
    basicInfoPanel.add(svCmsFmlLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    svCmsFmlLabel.setText(DataModel.getDefault().getLabel("RCC.SV_CMS_FML"));

    svCmsFmlField = new JdbTextField();
    basicInfoPanel.add(svCmsFmlField,
                       new GridBagConstraints(2, 13, 7, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    svCmsFmlField.setDataSet(masterDataSet);
    svCmsFmlField.setColumnName("SV_CMS_FML");

    rtCmsFmlLabel = new JLabel();
    basicInfoPanel.add(rtCmsFmlLabel,
                       new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    rtCmsFmlLabel.setText(DataModel.getDefault().getLabel("RCC.RT_CMS_FML"));

    rtCmsFmlField = new JdbTextField();
    basicInfoPanel.add(rtCmsFmlField,
                       new GridBagConstraints(2, 15, 7, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rtCmsFmlField.setDataSet(masterDataSet);
    rtCmsFmlField.setColumnName("RT_CMS_FML");

    ordAllocFmlLabel = new JLabel();
    ordAllocFmlLabel.setText(DataModel.getDefault().getLabel("RCC.ORD_ALLOC_FML"));
    basicInfoPanel.add(ordAllocFmlLabel,
                       new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // ORD_ALLOC_FML and TF_DISC_FML are not touched by showRowStatus, so they stay editable for
    // every site.
    ordAllocFmlField = new JdbTextField();
    ordAllocFmlField.setDataSet(masterDataSet);
    ordAllocFmlField.setColumnName("ORD_ALLOC_FML");
    basicInfoPanel.add(ordAllocFmlField,
                       new GridBagConstraints(2, 17, 7, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    stkPublRateLabel = new JLabel();
    basicInfoPanel.add(stkPublRateLabel,
                       new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    stkPublRateLabel.setText(DataModel.getDefault().getLabel("RCC.STK_PUBL_RATE"));

    // Row 19 holds three pairs: the publish rate here, publish control at columns 4-5 and admin
    // stock source at columns 7-8.
    stkPublRateField = new JdbTextField();
    basicInfoPanel.add(stkPublRateField,
                       new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    stkPublRateField.setDataSet(masterDataSet);
    stkPublRateField.setColumnName("STK_PUBL_RATE");

    stkPublCtrlLabel = new JLabel();
    stkPublCtrlLabel.setText(DataModel.getDefault().getLabel("RCC.STK_PUBL_CTRL"));
    basicInfoPanel.add(stkPublCtrlLabel,
                       new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    stkPublCtrlCombo = new JdbComboBox();
    // An eight-character prototype gives both code combos a fixed width that does not depend on
    // the descriptions loaded.
    stkPublCtrlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    // Bound to the description column. The pick list writes the chosen CODE into the hidden
    // STK_PUBL_CTRL column.
    stkPublCtrlCombo.setDataSet(masterDataSet);
    stkPublCtrlCombo.setColumnName("STK_PUBL_CTRL_DESC");
    basicInfoPanel.add(stkPublCtrlCombo,
                       new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    admStkSrcLabel = new JLabel();
    admStkSrcLabel.setText(DataModel.getDefault().getLabel("RCC.ADM_STK_SRC"));
    basicInfoPanel.add(admStkSrcLabel,
                       new GridBagConstraints(7, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    admStkSrcCombo = new JdbComboBox();
    admStkSrcCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    admStkSrcCombo.setDataSet(masterDataSet);
    admStkSrcCombo.setColumnName("ADM_STK_SRC_DESC");
    basicInfoPanel.add(admStkSrcCombo,
                       new GridBagConstraints(8, 19, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    // The spacer takes all extra vertical space, keeping the form rows packed at the top.
    basicInfoSpacerPanel = new JPanel();
    basicInfoPanel.add(basicInfoSpacerPanel,
                       new GridBagConstraints(1, 20, 10, 1, 0.0, 1.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    // The remarks tab edits the master REMARKS column, but its caption comes from the SHOP.REMARKS
    // key.
    detailPane.addTab(DataModel.getDefault().getCaption("SHOP.REMARKS"), null,
                      remarksPanel, null);

    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    remarksArea = new JdbTextArea();
    remarksScrollPane.setViewportView(remarksArea);
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
  }

  /**
   * Registers the warehouse tab as an extra detail set, so the base frame drives its new, delete
   * and clear actions and its row count label like the shop detail.
   */
  @Override
  protected void linkDetailDataSets() {
    // The base implementation runs first, so the shop detail keeps its registrations and the
    // warehouse set is added alongside it.
    super.linkDetailDataSets();

    detailDataSets.add(warehDataSet);
    detailNewActions.put(warehDataSet, warehNewAction);
    detailDeleteActions.put(warehDataSet, warehDeleteAction);
    detailClearActions.put(warehDataSet, warehClearAction);
    detailRowCountLabels.put(warehDataSet, rowCountLabel);
  }

  @Override
  protected Object prepareData() throws Exception {
    // Shops are keyed by SHOP_ID and warehouses by WAREH_ID, so the same unit cannot appear twice
    // in one detail set of a retail circle.
    entityClass = RetailCircle.class;
    // RCC_ID is the master key, and validateMaster refuses to save a row without it.
    keyColumns = new String[] {"RCC_ID"};
    detailKeyColumns.put(detailDataSet, new String[] {"SHOP_ID"});
    detailKeyColumns.put(warehDataSet, new String[] {"WAREH_ID"});

    // Results are passed positionally to prepared(): 0 is the unit hierarchies, then the RT_SITE,
    // STK_PUBL_CTRL and ADM_STK_SRC code lists. The order must match there.
    Object results[] = new Object[4];

    // A new RMI stub bound to the current session. Every hierarchy lookup in the listeners below
    // creates its stub the same way.
    SysUnitHierarchy unitHierBO = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                  .newStub(SysUnitHierarchy.class);
    // The holders act as out-parameters. The call fills data.value with hierarchy records and, on
    // failure, error.value with a message string that becomes the exception text.
    VariantHolder error = new VariantHolder();
    VariantHolder data = new VariantHolder();
    data.value = new TransientRecordSet();

    // The hierarchies are limited to the session owner. A server refusal aborts preparation with
    // the server's message.
    if (!unitHierBO.listJoinedEx((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), data, error)) {
      throw new Exception((String)error.value);
    }

    results[0] = data.value;
    // Each code list is fetched by its code type. prepared loads them into the pick lists for
    // site, publish control and stock source.
    results[1] = SysCodeHelper.getRecordSet("RT_SITE");
    results[2] = SysCodeHelper.getRecordSet("STK_PUBL_CTRL");
    results[3] = SysCodeHelper.getRecordSet("ADM_STK_SRC");

    // The parameter is parsed as a patterned code table and the entry for "CDO" is taken. Its
    // values come "|"-separated and are turned into ";"-separated form. For example, "WH|SH"
    // becomes "WH;SH". A missing or empty entry falls back to "WH" alone. The warehouse lookups
    // and pickers split this string on ";".
    deliverableWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(
        new String[] {"CDO"}, null);
    if (deliverableWarehTypes != null && deliverableWarehTypes.length() > 0) {
      deliverableWarehTypes = deliverableWarehTypes.replaceAll("\\|", ";");
    } else {
      deliverableWarehTypes = "WH";
    }

    return results;
  }

  @Override
  protected void prepared(Object results) {
    // The indexes follow prepareData's array: 0 is the hierarchies, 1 the site codes, 2 publish
    // control and 3 stock source.
    Object resultArray[] = (Object[])results;
    RecordSet recharge = (RecordSet)resultArray[0];
    DataSetHelper.loadFromRecordSet(unitHierDataSet, recharge);
    DataSetHelper.loadFromRecordSet(rtSiteDataSet, (RecordSet)resultArray[1]);
    DataSetHelper.loadFromRecordSet(stkPublCtrlDataSet, (RecordSet)resultArray[2]);
    DataSetHelper.loadFromRecordSet(admStkSrcDataSet, (RecordSet)resultArray[3]);

    // A blank row with a null UNIT_HIER_ID is put first in the hierarchy pick list. Choosing it
    // means "no hierarchy", which switches every unit lookup to the owner-wide path.
    unitHierDataSet.first();
    // insertRow(true) inserts before the current row, which first() has just made the top row.
    unitHierDataSet.insertRow(true);
    unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
    unitHierDataSet.setString("UNIT_HIER_NAME", "");
    // Posting makes the blank entry a stored row of the pick list, so it can be chosen like any
    // hierarchy.
    unitHierDataSet.post();
  }

  /**
   * The same error holder is reused for all four checks, so after this method it holds at most the
   * result of the last check.
   */
  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder error = new VariantHolder();

    // Each flag is checked on its own. The same ADD and MODIFY privilege names are passed to the
    // unit pickers, which choose between them by whether the row being edited is new.
    canView = SysUserPaHelper.validate(null, "RETAIL_CIRCLE_VIEW", Global.UNKNOWN_ID, error);
    canInsert = SysUserPaHelper.validate(null, "RETAIL_CIRCLE_ADD", Global.UNKNOWN_ID, error);
    canModify = SysUserPaHelper.validate(null, "RETAIL_CIRCLE_MODIFY", Global.UNKNOWN_ID, error);
    canDelete = SysUserPaHelper.validate(null, "RETAIL_CIRCLE_DELETE", Global.UNKNOWN_ID, error);
  }

  /**
   * Enables formula and unit fields by site. Discount formulas apply to "SH" and "MS", commission
   * formulas to "WH". The transaction unit can be edited only for "SH", and the main store only
   * for "MS".
   */
  @Override
  protected void showRowStatus() {
    // Trace for site "MS": both discount fields are enabled, both commission fields disabled, the
    // main store number and find button active, and the transaction unit read-only.
    String rtSite = this.masterDataSet.getString("RT_SITE");

    this.roDiscFmlField.setEnabled(rtSite.equals("SH") || rtSite.equals("MS"));
    this.riDiscFmlField.setEnabled(rtSite.equals("SH") || rtSite.equals("MS"));
    this.svCmsFmlField.setEnabled(rtSite.equals("WH"));
    this.rtCmsFmlField.setEnabled(rtSite.equals("WH"));

    // Unit number fields use setEditable rather than setEnabled, so a read-only value stays
    // legible. Their find buttons are disabled instead, so no picker can open.
    this.tranUnitNumField.setEditable(rtSite.equals("SH"));
    this.tranUnitFindButton.setEnabled(rtSite.equals("SH"));

    this.mainStoreNumField.setEditable(rtSite.equals("MS"));
    this.mainStoreFindButton.setEnabled(rtSite.equals("MS"));
  }

  /**
   * The matching rule for detail columns: shop and warehouse discount formulas can be edited for
   * "SH"/"MS", and commission formulas only for "WH".
   */
  @Override
  protected void showDetailStatus() {
    // The base status runs first, and the four column settings below come after it, so they decide
    // how editable those columns end up.
    super.showDetailStatus();

    String rtSite = this.masterDataSet.getString("RT_SITE");

    // Each detail set gets its own pair: shops the RI discount and SV commission, warehouses the
    // RO discount and RT commission.
    this.detailDataSet.getColumn("RI_DISC_FML").setEditable(rtSite.equals("SH") || rtSite.equals("MS"));
    this.warehDataSet.getColumn("RO_DISC_FML").setEditable(rtSite.equals("SH") || rtSite.equals("MS"));

    this.detailDataSet.getColumn("SV_CMS_FML").setEditable(rtSite.equals("WH"));
    this.warehDataSet.getColumn("RT_CMS_FML").setEditable(rtSite.equals("WH"));
  }

  /**
   * Requires ID, name and site, and requires a main store for site "MS". Each check focuses the
   * offending control before throwing.
   */
  @Override
  protected void validateMaster(ReadWriteRow masterDataRow,
                                ReadRow loadedMasterDataRow) throws Exception {
    // Checks run in field order and stop at the first failure. If both the name and the site are
    // empty, only the name is reported and focused.
    if (masterDataRow.getString("RCC_ID").length() == 0) {
      rccIdField.requestFocusInWindow();
      throw new ColumnRequiredException(masterDataRow.getColumn("RCC_ID"),
                                        rccIdField);
    }

    if (masterDataRow.getString("RCC_NAME").length() == 0) {
      rccNameField.requestFocusInWindow();
      throw new ColumnRequiredException(masterDataRow.getColumn("RCC_NAME"),
                                        rccNameField);
    }

    if (masterDataRow.getString("RT_SITE").length() == 0) {
      rtSiteCombo.requestFocusInWindow();
      throw new ColumnRequiredException(masterDataRow.getColumn("RT_SITE"),
                                        rtSiteCombo);
    }

    // Uses isNull rather than length. The main store validator turns an emptied entry into an
    // assigned null, so a cleared field is caught here.
    if (masterDataRow.getString("RT_SITE").equals("MS") &&
        masterDataRow.isNull("MAIN_STORE_NUM")) {
      // The main store field lives on the basic info tab, so that tab is brought forward first;
      // otherwise the focus request would land on a hidden control.
      if (detailPane.getSelectedComponent() != basicInfoPanel) {
        detailPane.setSelectedComponent(basicInfoPanel);
      }
      mainStoreNumField.requestFocusInWindow();
      throw new ColumnRequiredException(masterDataRow.getColumn("MAIN_STORE_NUM"),
                                        mainStoreNumField);
    }

    // Formula fields saved as empty strings are stored as null. This keeps "no formula" in a
    // single form, which the detail defaulting in validateDetail relies on when it tests for null.
    if (!masterDataRow.isNull("RO_DISC_FML") &&
        masterDataRow.getString("RO_DISC_FML").length() == 0) {
      masterDataRow.setAssignedNull("RO_DISC_FML");
    }

    if (!masterDataRow.isNull("RI_DISC_FML") &&
        masterDataRow.getString("RI_DISC_FML").length() == 0) {
      masterDataRow.setAssignedNull("RI_DISC_FML");
    }

    if (!masterDataRow.isNull("RT_CMS_FML") &&
        masterDataRow.getString("RT_CMS_FML").length() == 0) {
      masterDataRow.setAssignedNull("RT_CMS_FML");
    }

    if (!masterDataRow.isNull("SV_CMS_FML") &&
        masterDataRow.getString("SV_CMS_FML").length() == 0) {
      masterDataRow.setAssignedNull("SV_CMS_FML");
    }
    if (!masterDataRow.isNull("TF_DISC_FML") &&
        masterDataRow.getString("TF_DISC_FML").length() == 0) {
      masterDataRow.setAssignedNull("TF_DISC_FML");
    }
  }

  /**
   * Each shop or warehouse row inherits unset values from the master before saving. A blank
   * formula is then normalised to null.
   */
  @Override
  protected void validateDetail(DataSet dataSet,
                                ReadWriteRow detailDataRow,
                                ReadRow loadedDetailDataRow) throws Exception {
    // One method serves both detail sets. The dataset reference picks the branch, and a set
    // matching neither is left untouched.
    if (dataSet == this.detailDataSet) {
      // A shop row with no resolved ID is rejected, and the error is tied to the shop table rather
      // than to a single field.
      if (detailDataRow.isNull("SHOP_ID")) {
        throw new ColumnRequiredException(detailDataRow.getColumn("SHOP_ID"),
                                          this.detailTable);
      }

      // A shop with no warehouse of its own takes the master's default supply warehouse, copying
      // its ID, number and name together so the row stays consistent.
      if (detailDataRow.isNull("DFLT_SV_WAREH_ID") && masterDataSet.getBigDecimal("DFLT_SV_WAREH_ID") != null) {
        detailDataRow.setBigDecimal("DFLT_SV_WAREH_ID", this.masterDataSet.getBigDecimal("DFLT_SV_WAREH_ID"));
        detailDataRow.setString("DFLT_SV_WAREH_NUM", this.masterDataSet.getString("DFLT_SV_WAREH_NUM"));
        detailDataRow.setString("DFLT_SV_WAREH_NAME", this.masterDataSet.getString("DFLT_SV_WAREH_NAME"));
      }

      // The commission formula is copied only for site "WH", and the discount formula only for
      // "SH"/"MS", matching which columns showDetailStatus makes editable.
      if (detailDataRow.isNull("SV_CMS_FML") && masterDataSet.getString("SV_CMS_FML") != null && masterDataSet.getString("RT_SITE").equals("WH")) {
        detailDataRow.setString("SV_CMS_FML", this.masterDataSet.getString("SV_CMS_FML"));
      }

      // Order matters: inheritance runs before blank normalisation. A shop cell holding "" is not
      // null, so it takes nothing from the master and then becomes null. Trace for site "WH" with
      // master SV_CMS_FML "X": a null cell becomes "X", and an empty-string cell becomes null.
      if (!detailDataRow.isNull("SV_CMS_FML") && detailDataRow.getString("SV_CMS_FML").length() == 0) {
        detailDataRow.setAssignedNull("SV_CMS_FML");
      }

      // For site "WH" a shop's null RI discount stays null, even when the master has a discount
      // formula.
      if (detailDataRow.isNull("RI_DISC_FML") && masterDataSet.getString("RI_DISC_FML") != null && (masterDataSet.getString("RT_SITE").equals("SH") || masterDataSet.getString("RT_SITE").equals("MS"))) {
        detailDataRow.setString("RI_DISC_FML", this.masterDataSet.getString("RI_DISC_FML"));
      }

      if (!detailDataRow.isNull("RI_DISC_FML") && detailDataRow.getString("RI_DISC_FML").length() == 0) {
        detailDataRow.setAssignedNull("RI_DISC_FML");
      }
    }

    if (dataSet == this.warehDataSet) {
      // A warehouse row needs a resolved WAREH_ID, and the error is tied to the warehouse table.
      if (detailDataRow.isNull("WAREH_ID")) {
        throw new ColumnRequiredException(detailDataRow.getColumn("WAREH_ID"),
                                          this.warehTable);
      }

      // Warehouse rows inherit the master's stock publish rate when they have none.
      if (detailDataRow.isNull("STK_PUBL_RATE") && this.masterDataSet.getBigDecimal("STK_PUBL_RATE") != null) {
        detailDataRow.setBigDecimal("STK_PUBL_RATE", this.masterDataSet.getBigDecimal("STK_PUBL_RATE"));
      }

      // Warehouses follow the same site rule and the same inherit-then-normalise order as shops,
      // using the RT commission and RO discount.
      if (detailDataRow.isNull("RT_CMS_FML") && this.masterDataSet.getString("RT_CMS_FML") != null && this.masterDataSet.getString("RT_SITE").equals("WH")) {
        detailDataRow.setString("RT_CMS_FML", this.masterDataSet.getString("RT_CMS_FML"));
      }

      if (!detailDataRow.isNull("RT_CMS_FML") && detailDataRow.getString("RT_CMS_FML").length() == 0) {
        detailDataRow.setAssignedNull("RT_CMS_FML");
      }

      if (detailDataRow.isNull("RO_DISC_FML") && this.masterDataSet.getString("RO_DISC_FML") != null && (this.masterDataSet.getString("RT_SITE").equals("SH") || this.masterDataSet.getString("RT_SITE").equals("MS"))) {
        detailDataRow.setString("RO_DISC_FML", this.masterDataSet.getString("RO_DISC_FML"));
      }

      if (!detailDataRow.isNull("RO_DISC_FML") && detailDataRow.getString("RO_DISC_FML").length() == 0) {
        detailDataRow.setAssignedNull("RO_DISC_FML");
      }
    }
  }

  /**
   * Fills defaults on every new master row: the owner comes from the session's OWNER_ID, stock
   * publish control starts as "C" and the admin stock source as "A". Registered in the
   * constructor, so it also fires for rows inserted by the base frame's new action.
   */
  private class MasterDataSetEditListener
      extends EditAdapter {
    /**
     * inserted runs once the new row exists, so these values are defaults the user can still
     * change before saving.
     */
    @Override
    public void inserted(DataSet dataSet) {
      // The OWNER_ID set here is what every unit lookup and picker passes as the owner, and what
      // "*" resolves to for the transaction unit.
      dataSet.setBigDecimal("OWNER_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("STK_PUBL_CTRL", "C");
      dataSet.setString("ADM_STK_SRC", "A");
    }
  }

  /**
   * The shops and warehouses in both detail sets were picked within the previous unit hierarchy.
   * They are dropped on any hierarchy change so no detail row refers to a unit outside the new
   * hierarchy.
   */
  private class MasterDataSetUnitHierIdColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * This listener uses changed, which runs once the new ID is stored. The unit listeners use
     * validate instead, to adjust a value before it is stored.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // Rows are dropped whatever the new value is, including the blank no-hierarchy entry.
      detailDataSet.deleteAllRows();
      warehDataSet.deleteAllRows();

      showRowStatus();
    }
  }

  /**
   * Switching the retail site invalidates everything tied to the old site. The transaction unit,
   * main store and the four site-specific formulas are nulled before the new site's defaults are
   * applied.
   */
  private class MasterDataSetRtSiteColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // ID, number and name are nulled together so no partly filled unit survives the site change.
      dataSet.setAssignedNull("TRAN_UNIT_ID");
      dataSet.setAssignedNull("TRAN_UNIT_NUM");
      dataSet.setAssignedNull("TRAN_UNIT_NAME");

      dataSet.setAssignedNull("MAIN_STORE_ID");
      dataSet.setAssignedNull("MAIN_STORE_NUM");
      dataSet.setAssignedNull("MAIN_STORE_NAME");

      // For site "SH" the owner itself becomes the transaction unit. "*" is the same marker the
      // transaction unit validator treats as "the owner", so the row reads the same as if the user
      // had typed it.
      if (!newValue.isNull() && newValue.getString().equals("SH")) {
        // The ID comes from the row's OWNER_ID, which the new-row listener filled. The name comes
        // from the session environment.
        dataSet.setBigDecimal("TRAN_UNIT_ID", masterDataSet.getBigDecimal("OWNER_ID"));
        dataSet.setString("TRAN_UNIT_NUM", "*");
        dataSet.setString("TRAN_UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
      }

      // Main store is required only for site "MS" (see validateMaster), so only then does its
      // label take the required-field colour.
      mainStoreNumLabel.setForeground(!newValue.isNull() && newValue.getString().equals("MS") ? SystemColor.activeCaption : null);

      // All four formulas are cleared even when the new site still uses some of them. Moving from
      // "SH" to "MS" also empties both discount formulas.
      dataSet.setAssignedNull("RO_DISC_FML");
      dataSet.setAssignedNull("RI_DISC_FML");
      dataSet.setAssignedNull("SV_CMS_FML");
      dataSet.setAssignedNull("RT_CMS_FML");

      // Field enabling and detail column editability both depend on RT_SITE, so they are refreshed
      // after every change to it.
      showRowStatus();
      showDetailStatus();
    }
  }

  /**
   * Resolves a typed or picked transaction unit number to its ID and name. An empty entry clears
   * the unit, and "*" maps to the session owner without a server call.
   */
  private class MasterDataSetTranUnitNumColumnChangeListener
      extends ColumnChangeAdapter {

    /**
     * Changes made to newValue in this method decide what the column stores. ID and name are
     * written to the same row beside it.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Empty text becomes an assigned null rather than "", so the number reads as null like the
      // cleared ID and name.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("TRAN_UNIT_ID");
        dataSet.setAssignedNull("TRAN_UNIT_NAME");

      } else if (newValue.getString().equals("*")) {
        dataSet.setBigDecimal("TRAN_UNIT_ID", masterDataSet.getBigDecimal("OWNER_ID"));
        dataSet.setString("TRAN_UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      } else {
        try {
          // When the picker dialog has just set tranUnitRecord and the number matches, the lookup
          // is skipped and the selected record is used directly. Otherwise the number is looked up
          // among "VE" units, in the chosen hierarchy or across the owner's units.
          if (tranUnitRecord == null ||
              !tranUnitRecord.getField("UNIT_NUM").getString().equals(newValue.getString())
              ) {
            String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

            VariantHolder data = new VariantHolder();
            data.value = new TransientRecordSet();
            VariantHolder error = new VariantHolder();

            // A null or empty UNIT_HIER_ID, which the blank pick-list entry gives, sends the
            // lookup to the owner-wide path.
            if (unitHierId != null && unitHierId.length() != 0) {
              SysUnitHierarchy unitHierBO = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                            newStub(SysUnitHierarchy.class);
              // getNode searches the chosen hierarchy of this owner for the typed number among
              // "VE" nodes. A false return carries the server's message in error.value.
              if (!unitHierBO.getNode(unitHierId,
                                      masterDataSet.getBigDecimal("OWNER_ID"),
                                      newValue.getString(), new String[] {"VE"},
                                      data, error)) {
                throw new Exception((String)error.value);
              }

              // In the hierarchy branch the typed number is kept as entered. In the owner branch
              // it is replaced with the number the server returned.
              tranUnitRecord = ((RecordSet)data.value).getRecord(0);

            } else {
              if (!SysUnitHelper.get(masterDataSet.getBigDecimal("OWNER_ID"),
                                     newValue.toString(), "VE", true,
                                     RetailCircleFrame.this, data, error)) {
                throw new Exception((String)error.value);
              }

              // Only the first returned record is used.
              tranUnitRecord = ((RecordSet)data.value).getRecord(0);
              newValue.setString(tranUnitRecord.getField("UNIT_NUM").getString());
            }
          }

          // Trace: the user types "V01" with no cached record. The lookup returns its record,
          // UNIT_ID and UNIT_NAME fill TRAN_UNIT_ID and TRAN_UNIT_NAME, and finally the cache is
          // cleared.
          dataSet.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("TRAN_UNIT_NAME", tranUnitRecord.getField("UNIT_NAME").getString());

        } catch (Exception e) {
          // Any lookup failure is rethrown tied to this column and field, so the data-aware UI can
          // report it against the field the user edited.
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                                 e.getMessage(), column,
                                                 tranUnitNumField);
        } finally {
          // The cached record lives only for one validate pass. Clearing it in finally means a
          // later typed value is always looked up again, even after a failed validation.
          tranUnitRecord = null;
        }
      }
    }
  }

  /**
   * Opens a unit picker for the transaction unit. With a hierarchy selected it offers "VE" nodes
   * of that hierarchy; otherwise it offers the owner's "VE" units. The privilege passed depends on
   * whether the row is new.
   */
  private class MasterDataSetTranUnitNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

      RecordSet recharge = null;

      // With no hierarchy chosen (the blank first entry), the owner-wide picker is used instead of
      // the hierarchy tree.
      if (unitHierId.length() != 0) {
        // Both type lists passed are {"VE"}. The last argument is the privilege name: ADD for a
        // new row and MODIFY otherwise.
        recharge = SysHierarchyUnitSelectDialog.select(RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), unitHierId,
            new String[] {"VE"},
            new String[] {"VE"}, false,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");

      } else {
        recharge = SysOwnerUnitSelectDialog.select(RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), "VE",
            null, false, true,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");
      }

      // The chosen record is stashed so that the validate step triggered by returning its number
      // can reuse it instead of querying again. A null return leaves the column unchanged.
      if (recharge != null && recharge.recordCount() > 0) {
        tranUnitRecord = recharge.getRecord(0);

        // The number is returned as a STRING variant, which the column's validate step reads with
        // getString.
        Variant value = new Variant(Variant.STRING);
        value.setString(tranUnitRecord.getField("UNIT_NUM").getString());

        return value;

      } else {
        return null;
      }

    }
  }

  /**
   * Same resolve-and-cache scheme as the transaction unit, but for a main store of type "SH".
   * There is no "*" shortcut, so any non-empty value must match a real shop.
   */
  private class MasterDataSetMainStoreNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // No trimming is done here, so a value made of spaces goes to the lookup, whereas the
      // warehouse columns treat it as empty.
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("MAIN_STORE_ID");
        dataSet.setAssignedNull("MAIN_STORE_NAME");

      } else {
        try {
          if (mainStoreRecord == null || !mainStoreRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
            String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

            VariantHolder data = new VariantHolder();
            data.value = new TransientRecordSet();
            VariantHolder error = new VariantHolder();

            // The hierarchy path keeps the typed number. The owner path rewrites newValue with the
            // server's number, as for the transaction unit.
            if (unitHierId != null && unitHierId.length() != 0) {
              SysUnitHierarchy unitHierBO = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
                                            newStub(SysUnitHierarchy.class);
              // Only "SH" nodes are accepted, which matches the types the picker lets the user
              // select.
              if (!unitHierBO.getNode(unitHierId,
                                      masterDataSet.getBigDecimal("OWNER_ID"),
                                      newValue.getString(), new String[] {"SH"},
                                      data, error)) {
                throw new Exception((String)error.value);
              }

              mainStoreRecord = ((RecordSet)data.value).getRecord(0);

            } else {
              if (!SysUnitHelper.get(masterDataSet.getBigDecimal("OWNER_ID"),
                                     newValue.toString(), "SH", true,
                                     RetailCircleFrame.this, data, error)) {
                throw new Exception((String)error.value);
              }

              mainStoreRecord = ((RecordSet)data.value).getRecord(0);
              newValue.setString(mainStoreRecord.getField("UNIT_NUM").getString());
            }
          }

          // ID and name come from the looked-up or cached record. For an "MS" circle,
          // validateMaster needs this resolved number before it will save.
          dataSet.setBigDecimal("MAIN_STORE_ID", mainStoreRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("MAIN_STORE_NAME", mainStoreRecord.getField("UNIT_NAME").getString());

        } catch (Exception e) {
          throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                                 e.getMessage(), column,
                                                 mainStoreNumField);
        } finally {
          mainStoreRecord = null;
        }
      }
    }
  }

  /**
   * Hierarchy nodes of types "VE" and "SH" are shown so the tree can be navigated, but only "SH"
   * nodes may be selected as the main store.
   */
  private class MasterDataSetMainStoreNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

      RecordSet recharge = null;

      if (unitHierId.length() != 0) {
        recharge = SysHierarchyUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), unitHierId,
            new String[] {"VE", "SH"}, new String[] {"SH"}, false,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");

      } else {
        recharge = SysOwnerUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), "SH",
            null, false, true,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");
      }

      // The record is cached before its number is returned, so the validate that follows finds a
      // match and makes no server call.
      if (recharge != null && recharge.recordCount() > 0) {
        mainStoreRecord = recharge.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(mainStoreRecord.getField("UNIT_NUM").getString());

        return value;

      } else {
        return null;
      }

    }
  }

  /**
   * Resolves the master's default supply warehouse against the deliverable warehouse types
   * computed in prepareData. Blank or all-space input clears the warehouse.
   */
  private class MasterDataSetDfltSvWarehNumColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Values arriving while a master row is being loaded are already consistent with their ID
      // and name. They are not re-resolved, which avoids a server call per loaded row.
      if (masterLoading) {
        return;
      }

      String newNumString = newValue.getString();

      if (newNumString.trim().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
        dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");

      } else {
        try {
          // The comparison uses the untrimmed text, so " W1" does not match a cached "W1" and is
          // looked up again.
          if (masterDfltSvWarehRecord == null
              || !masterDfltSvWarehRecord.getField("UNIT_NUM").getString().
              equals(newNumString)) {
            String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

            VariantHolder errorHolder = new VariantHolder();
            VariantHolder dataHolder = new VariantHolder();
            dataHolder.value = new TransientRecordSet();

            if (unitHierId != null && unitHierId.length() != 0) {
              SysUnitHierarchy unitHierBO = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).
                  newStub(SysUnitHierarchy.class);
              // deliverableWarehTypes is ";"-separated. For example, "WH;SH" splits into {"WH",
              // "SH"}, so either type is accepted by the hierarchy lookup.
              if (!unitHierBO.getNode(unitHierId,
                                      masterDataSet.getBigDecimal("OWNER_ID"),
                                      newValue.getString(),
                                      deliverableWarehTypes.split(";"),
                                      dataHolder, errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              masterDfltSvWarehRecord = ((RecordSet)dataHolder.value).
                  getRecord(0);

            } else {
              // The owner-wide helper takes the ";"-separated string as a single argument, while
              // getNode above takes it split into an array.
              if (!SysUnitHelper.get(masterDataSet.getBigDecimal("OWNER_ID"),
                                     newValue.toString(),
                                     deliverableWarehTypes, true,
                                     RetailCircleFrame.this, dataHolder,
                                     errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              masterDfltSvWarehRecord = ((RecordSet)dataHolder.value).
                                        getRecord(0);
              newValue.setString(masterDfltSvWarehRecord.getField("UNIT_NUM").
                                 getString());
            }
          }

          // Trace with types "WH": the user picks unit "W1". customEdit caches its record and
          // returns "W1", validate finds the match and copies UNIT_ID and UNIT_NAME, then the
          // cache is cleared.
          dataSet.setBigDecimal("DFLT_SV_WAREH_ID",
                                masterDfltSvWarehRecord.getField("UNIT_ID").
                                getNumber());
          dataSet.setString("DFLT_SV_WAREH_NAME",
                            masterDfltSvWarehRecord.getField("UNIT_NAME").
                            getString());

        } catch (Exception ex) {
          throw new DataAwareException(
              DataAwareException.INVALID_VALUE,
              ex.getMessage(), column, dfltSvWarehNumField);

        } finally {
          masterDfltSvWarehRecord = null;
        }
      }
    }
  }

  /**
   * The picker is given the deliverable types plus "VE" as browsable types, and only the
   * deliverable types as selectable. For example, "WH" gives browse {"WH", "VE"} and select
   * {"WH"}.
   */
  private class MasterDataSetDfltSvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

      RecordSet recharge = null;

      if (unitHierId.length() != 0) {
        // Trace with types "WH;SH": the browse string becomes "WH;SH;VE" and splits to {"WH",
        // "SH", "VE"}, while the select list is {"WH", "SH"}.
        recharge = SysHierarchyUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), unitHierId,
            deliverableWarehTypes.concat(";").concat("VE").split(";"),
            deliverableWarehTypes.split(";"), false,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");

      } else {
        // Without a hierarchy the raw ";"-separated string is passed as the unit type.
        recharge = SysOwnerUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), deliverableWarehTypes,
            null, false, true,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");
      }

      // An empty selection is treated like a cancelled dialog, and the column keeps its value.
      if (recharge != null && recharge.recordCount() > 0) {
        masterDfltSvWarehRecord = recharge.
                                  getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(masterDfltSvWarehRecord.getField("UNIT_NUM").
                        getString());

        return value;

      } else {
        return null;
      }

    }
  }

  /**
   * Resolves a shop number on a shop detail row to SHOP_ID and SHOP_NAME. Errors are reported
   * against the shop detail table rather than a single field.
   */
  private class DetailDataSetShopNumColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
          Exception {
      // The owner comes from the master row, so each shop is resolved against the circle being
      // edited.
      String newNumString = newValue.getString();

      // Only an empty string clears the shop here. Spaces go to the lookup.
      if (newNumString.length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");

      } else {
        try {
          if (shopRecord == null
              || !shopRecord.getField("UNIT_NUM").getString().equals(
              newNumString)) {
            String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

            VariantHolder errorHolder = new VariantHolder();
            VariantHolder dataHolder = new VariantHolder();
            dataHolder.value = new TransientRecordSet();

            if (unitHierId != null && unitHierId.length() != 0) {
              SysUnitHierarchy unitHierBO = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).
                  newStub(SysUnitHierarchy.class);
              // Shops must be "SH" nodes of the master's hierarchy, and that hierarchy is read
              // from the master row when validation runs.
              if (!unitHierBO.getNode(unitHierId,
                                      masterDataSet.getBigDecimal("OWNER_ID"),
                                      newValue.getString(),
                                      new String[] {"SH"},
                                      dataHolder, errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              shopRecord = ((RecordSet)dataHolder.value).getRecord(0);

            } else {
              if (!SysUnitHelper.get(masterDataSet.getBigDecimal("OWNER_ID"),
                                     newValue.toString(), "SH", true,
                                     RetailCircleFrame.this, dataHolder,
                                     errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              shopRecord = ((RecordSet)dataHolder.value).getRecord(0);
              newValue.setString(shopRecord.getField("UNIT_NUM").getString());
            }
          }

          // These writes go to the shop row passed in as dataSet, not to the master.
          dataSet.setBigDecimal("SHOP_ID",
                                shopRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("SHOP_NAME",
                                  shopRecord.getField("UNIT_NAME").getString());
        } catch (Exception ex) {
          throw new DataAwareException(
              DataAwareException.INVALID_VALUE, ex.getMessage(), column,
              detailTable);
        } finally {
          shopRecord = null;
        }
      }
    }
  }

  /**
   * Shop picker: hierarchy nodes of types "VE" and "SH" are browsable, and only "SH" is
   * selectable. Without a hierarchy, the owner's "SH" units are listed.
   */
  private class DetailDataSetShopNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // All detail pickers read the hierarchy and owner from the master row, so they follow the
      // current master selection.
      String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

      RecordSet recharge = null;

      if (unitHierId.length() != 0) {
        // dataSet here is the shop set, so ADD versus MODIFY depends on whether the shop row is
        // new, not on the master row.
        recharge = SysHierarchyUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), unitHierId,
            new String[] {"VE", "SH"}, new String[] {"SH"}, false,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");

      } else {
        recharge = SysOwnerUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), "SH",
            null, false, true,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");
      }

      if (recharge != null && recharge.recordCount() > 0) {
        shopRecord = recharge.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(shopRecord.getField("UNIT_NUM").getString());

        return value;

      } else {
        return null;
      }
    }
  }

  /**
   * Per-shop default supply warehouse. It follows the same rules as the master's, but there is no
   * masterLoading shortcut, and errors are attached to the shop detail table.
   */
  private class DetailDataSetDfltSvWarehNumColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      String newNumString = newValue.getString();

      // As for the master's warehouse, trim() makes an all-space entry count as empty and clears
      // ID and name.
      if (newNumString.trim().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
        dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");

      } else {
        try {
          if (detailDfltSvWarehRecord == null
              || !detailDfltSvWarehRecord.getField("UNIT_NUM").getString().equals(
              newNumString)) {
            String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

            VariantHolder errorHolder = new VariantHolder();
            VariantHolder dataHolder = new VariantHolder();
            dataHolder.value = new TransientRecordSet();

            if (unitHierId != null && unitHierId.length() != 0) {
              SysUnitHierarchy unitHierBO = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).
                  newStub(SysUnitHierarchy.class);
              if (!unitHierBO.getNode(unitHierId,
                                      masterDataSet.getBigDecimal("OWNER_ID"),
                                      newValue.getString(),
                                      deliverableWarehTypes.split(";"),
                                      dataHolder, errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              detailDfltSvWarehRecord = ((RecordSet)dataHolder.value).
                  getRecord(0);

            } else {
              if (!SysUnitHelper.get(masterDataSet.getBigDecimal("OWNER_ID"),
                                     newValue.toString(),
                                     deliverableWarehTypes, true,
                                     RetailCircleFrame.this, dataHolder,
                                     errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              detailDfltSvWarehRecord = ((RecordSet)dataHolder.value).
                                        getRecord(0);
              newValue.setString(detailDfltSvWarehRecord.getField(
                  "UNIT_NUM").
                  getString());
            }
          }

          // These writes go to the shop row. validateDetail then treats the non-null
          // DFLT_SV_WAREH_ID as the shop's own choice and does not overwrite it with the master's.
          dataSet.setBigDecimal("DFLT_SV_WAREH_ID",
                                detailDfltSvWarehRecord.getField("UNIT_ID").
                                getNumber());
          dataSet.setString("DFLT_SV_WAREH_NAME",
                            detailDfltSvWarehRecord.getField("UNIT_NAME").
                            getString());

        } catch (Exception ex) {
          throw new DataAwareException(
              DataAwareException.INVALID_VALUE,
              ex.getMessage(), column, detailTable);

        } finally {
          detailDfltSvWarehRecord = null;
        }
      }
    }
  }

  /**
   * Picker for a shop's default supply warehouse. The types are the same as for the master's
   * default warehouse.
   */
  private class DetailDataSetDfltSvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

      RecordSet recharge = null;

      if (unitHierId.length() != 0) {
        recharge = SysHierarchyUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), unitHierId,
            deliverableWarehTypes.concat(";").concat("VE").split(";"),
            deliverableWarehTypes.split(";"), false,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");

      } else {
        recharge = SysOwnerUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), deliverableWarehTypes,
            null, false, true,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");
      }

      // The record is stored in the detail cache, which only this column's next validate reads.
      if (recharge != null && recharge.recordCount() > 0) {
        detailDfltSvWarehRecord = recharge.
                                  getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(detailDfltSvWarehRecord.getField("UNIT_NUM").
                        getString());

        return value;

      } else {
        return null;
      }
    }
  }

  /**
   * Adds a blank warehouse row. Insert failures go to the registered dataset exception listeners
   * when there are any; otherwise they propagate.
   */
  private class WarehNewAction
      extends AbstractAction {
    WarehNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      // The icon is loaded only outside design time. The name and tooltip are set in both cases.
      if (!Beans.isDesignTime()) {
        ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().
                                       getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png"));

        this.putValue(SMALL_ICON, icon);
      }

      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // insertRow(false) adds the new row after the current one. Its warehouse is then given by
        // typing a number or using the picker.
        warehDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // With no exception listeners the DataSetException is rethrown. It is unchecked, since
        // actionPerformed declares no throws clause.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(warehDataSet,
              warehTable, ex));
        else throw ex;
      }
    }
  }

  /**
   * Deletes the selected warehouse rows, or the current row when at most one row is selected.
   */
  private class WarehDeleteAction
      extends AbstractAction {
    WarehDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().
                                       getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png"));

        this.putValue(SMALL_ICON, icon);
      }

      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (warehTable.getSelectedRowCount() > 1) {
        // Internal row IDs are collected before anything is deleted. Each deletion shifts the
        // visible row indexes, so deleting by the original table indexes would remove the wrong
        // rows.
        int[] selectedRows = warehTable.getSelectedRows();
        long[] selectedInternalRows = new long[selectedRows.length];
        // Trace: rows 1 and 3 are selected. Both internal IDs are read first, then row 1 is
        // deleted, and the row that was at index 3, now at index 2, is still found by its internal
        // ID.
        for (int i = 0; i < selectedRows.length; i++) {
          warehDataSet.goToRow(selectedRows[i]);
          selectedInternalRows[i] = warehDataSet.getInternalRow();
        }
        for (long selectedInternalRow : selectedInternalRows) {
          warehDataSet.goToInternalRow(selectedInternalRow);
          warehDataSet.deleteRow();
        }
      } else {
        warehDataSet.deleteRow();
      }
    }
  }

  /**
   * Removes every warehouse row of the current retail circle.
   */
  private class WarehClearAction
      extends AbstractAction {
    WarehClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        ImageIcon icon = new ImageIcon(this.getClass().getClassLoader().
                                       getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png"));

        this.putValue(SMALL_ICON, icon);
      }

      this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // This is the same call the hierarchy change listener makes, and no confirmation is asked.
      warehDataSet.deleteAllRows();
    }
  }

  /**
   * Resolves a warehouse number on the warehouse detail tab. Only units of the deliverable
   * warehouse types are accepted.
   */
  private class WarehDataSetWarehNumColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Resolution works as for the default warehouse columns, but the result goes to WAREH_ID and
      // WAREH_NAME.
      String newNumString = newValue.getString();

      if (newNumString.trim().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");

      } else {
        try {
          if (warehRecord == null
              || !warehRecord.getField("UNIT_NUM").getString().equals(
              newNumString)) {
            // The hierarchy is read from the master row, so warehouses are matched against the
            // circle's current hierarchy.
            String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

            VariantHolder errorHolder = new VariantHolder();
            VariantHolder dataHolder = new VariantHolder();
            dataHolder.value = new TransientRecordSet();

            if (unitHierId != null && unitHierId.length() != 0) {
              SysUnitHierarchy unitHierBO = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).
                  newStub(SysUnitHierarchy.class);
              if (!unitHierBO.getNode(unitHierId,
                                      masterDataSet.getBigDecimal("OWNER_ID"),
                                      newValue.getString(),
                                      deliverableWarehTypes.split(";"),
                                      dataHolder, errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              warehRecord = ((RecordSet)dataHolder.value).getRecord(0);

            } else {
              if (!SysUnitHelper.get(masterDataSet.getBigDecimal("OWNER_ID"),
                                     newValue.toString(),
                                     deliverableWarehTypes, true,
                                     RetailCircleFrame.this, dataHolder,
                                     errorHolder)) {
                throw new Exception((String)errorHolder.value);
              }

              warehRecord = ((RecordSet)dataHolder.value).getRecord(0);
              // In the owner path the typed number is replaced with the number the server
              // returned.
              newValue.setString(warehRecord.getField("UNIT_NUM").getString());
            }
          }

          // Trace with types "WH": typing "W2" with no cached record triggers a lookup, its
          // UNIT_ID and UNIT_NAME fill the row, and the cache is cleared in finally.
          dataSet.setBigDecimal("WAREH_ID",
                                warehRecord.getField("UNIT_ID").getNumber());
          dataSet.setString("WAREH_NAME",
                                  warehRecord.getField("UNIT_NAME").getString());
        } catch (Exception ex) {
          // Errors name warehTable, so they are reported against the warehouse grid.
          throw new DataAwareException(
              DataAwareException.INVALID_VALUE, ex.getMessage(), column,
              warehTable);
        } finally {
          warehRecord = null;
        }
      }
    }
  }

  /**
   * Warehouse picker: deliverable types plus "VE" are browsable, and only deliverable types are
   * selectable.
   */
  private class WarehDataSetWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      String unitHierId = masterDataSet.getString("UNIT_HIER_ID");

      RecordSet recharge = null;

      if (unitHierId.length() != 0) {
        // As with shops, the privilege follows whether the warehouse row itself is new.
        recharge = SysHierarchyUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), unitHierId,
            deliverableWarehTypes.concat(";").concat("VE").split(";"),
            deliverableWarehTypes.split(";"), false,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");

      } else {
        recharge = SysOwnerUnitSelectDialog.select(
            RetailCircleFrame.this,
            masterDataSet.getBigDecimal("OWNER_ID"), deliverableWarehTypes,
            null, false, true,
            dataSet.isEditingNewRow() ? "RETAIL_CIRCLE_ADD" : "RETAIL_CIRCLE_MODIFY");
      }

      // A returned record is cached here so the validate triggered by the returned number can
      // reuse it.
      if (recharge != null && recharge.recordCount() > 0) {
        warehRecord = recharge.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(warehRecord.getField("UNIT_NUM").getString());

        return value;

      } else {
        return null;
      }
    }
  }
}

/*
 * Works through the pick collection of one goods delivery note. A warehouse and note typed or
 * picked into a one-row option data set let Refresh load, in the background, a header record set
 * plus the detail lines and their collection bins. Moving between detail lines re-filters the bin
 * table to that line. Each change to a bin's collected quantity is added into that line's ACT_QTY
 * by a validator. The modified flag, the edit permission and the header's PROGRESS feed
 * updateButtonStates, which decides what can be clicked or edited. Lookups and permission load
 * when the frame opens, so editing and printing wait for that first request.
 */
package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.delivering.intf.PickCollectionList;
import com.jalratro.crosslink.logistics.document.client.CollectionAreaSelectDialog;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.CollectionArea;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PickCollectionListFrame extends FunctionFrame {
  private JdbTable detailTable;

  private JdbTextField warehNumField;

  private JdbButton warehFindButton;

  private JPanel warehNumPanel;

  private JdbTextField warehNameField;

  private JdbTextField gdnNumField;

  private JPanel gdnNumPanel;

  private JdbButton gdnFindButton;

  private JLabel clnAreaNumLabel;

  private JdbTextField clnAreaNumField;

  private JToolBar detailToolBar;

  private CancelAction cancelAction;

  private ConfirmAction confirmAction;

  private RedoAction redoAction;

  private PrintAction printAction;

  private DetailCompleteAction completeAction;

  private DetailCompleteAllAction completeAllAction;

  private DetailGiveUpAction giveUpAction;

  private DetailGiveUpAllAction giveUpAllAction;

  private DetailSplitAction splitAction;

  private TableScrollPane detailScrollPane;

  private JdbTable binDetailTable;

  private TableScrollPane binScrollPane;

  private JPanel countPanel;

  private JLabel lineCountValueLabel;

  private JLabel lineCountLabel;

  private JPanel statusPanel;

  private JPanel southPanel;

  private JLabel warehNameLabel;

  private JLabel warehNumLabel;

  private JPanel optionPanel;

  private JButton detailCompleteButton;

  private JButton detailCompleteAllButton;

  private JButton detailGiveUpButton;

  private JButton detailGiveUpAllButton;

  private JButton detailSplitButton;

  private JSplitPane detailSplitPane;

  private JPanel detailPanel;

  private JLabel gdnNumLabel;

  private JPanel centerPanel;

  private JButton cancelButton;

  private JButton confirmButton;

  private JButton redoButton;

  private JButton printButton;

  private JButton saveButton;

  private JButton refreshButton;

  private JButton closeButton;

  private JPanel attachPanel;

  private JToolBar mainToolBar;

  /**
   * Holds the color lookup rows. With specDataSet and editionDataSet it is filled in loadData, and
   * the pick-list columns of the detail table show their codes and names by matching id columns
   * against these sets.
   */
  private StorageDataSet colorDataSet;

  private StorageDataSet specDataSet;

  /**
   * One row of option fields: warehouse, delivery note, collection area, PKN_NUM, PROGRESS and
   * LOC_ADOPTED. Every PickCollectionList call reads GDN_NUM from it, and the print report takes
   * its parameters from this row.
   */
  private StorageDataSet masterDataSet;

  private StorageDataSet editionDataSet;

  /**
   * Null until the first successful Refresh. The PROGRESS field of its first record, "PG" or "CN",
   * decides editing, Confirm and Redo, and the Confirm and Redo hooks change that field locally
   * without reloading.
   */
  private RecordSet headerRecordSet;

  /**
   * Detail lines of the pick note, one per LINE_NUM. Rows come from the server; only a split
   * inserts one, and only Cancel can remove it again.
   */
  private StorageDataSet detailDataSet;

  /**
   * Bins of all detail lines together, tied to their line by LINE_NUM. The row filter normally
   * shows only the bins of the current detail line, so loops over this set cover that line alone.
   */
  private StorageDataSet clnDetailDataSet;

  private CloseAction closeAction;

  private RefreshAction refreshAction;

  private SaveAction saveAction;

  /**
   * Runs every server request away from the event thread and hands the result to the installed
   * hook. Each action replaces the worker and hook just before start, so the installed settings
   * always belong to the latest request.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Set by the edit listeners and by a split, and cleared by Cancel and Save. It gates Save,
   * Cancel, Refresh, Confirm and Redo, and it triggers the prompt when the frame is closed.
   */
  private boolean modified;

  /**
   * True only while a split rewrites rows. During that time the edit listeners, the CLT_QTY
   * validator and refilterDetail all return at once.
   */
  private boolean suppressEdit = false;

  /**
   * Starts false and is set by the permission check that runs on the worker when the frame opens.
   * Until then nothing can be edited, saved or refreshed.
   */
  private boolean editAllowed = false;

  /**
   * Last warehouse unit picked in the dialog or fetched by the validator. Unlike the other cached
   * records it is kept after use, so entering the same number again needs no lookup.
   */
  private Record warehUnitRecord = null;

  /**
   * Filled by the note dialog for the validation that follows it. The validator sets it back to
   * null after use and on rejection.
   */
  private Record gdnRecord = null;

  /**
   * Filled by the location dialog for the validation that follows it. The validator drops it after
   * setting LOC_ID.
   */
  private Record locRecord = null;

  /**
   * Filled by the collection area dialog for the validation that follows it. The validator drops
   * it after use.
   */
  private Record clnAreaRecord = null;

  /**
   * Read from a system parameter on the worker at opening. Until then, and whenever the parameter
   * says otherwise, a negative ACT_QTY is rejected.
   */
  private boolean negativeQtyAllowed = false;

  /**
   * Read by the bin row filter. While it is true, the filter passes every bin regardless of the
   * current detail line.
   */
  private boolean refiltering = false;

  /**
   * Cleared and rebuilt each time the note dialog is opened, so no condition from an earlier
   * search carries over.
   */
  protected ConditionTree filterTree = new ConditionTree();

  /**
   * Owner unit, read once from the consumer environment when the frame is built. It is the first
   * key of every PickCollectionList call and is also passed to the note, warehouse unit and dialog
   * lookups.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  /**
   * The actions are created first because createComponents binds each toolbar button to one of
   * them. A failure while building the components is only printed, and construction goes on.
   */
  public PickCollectionListFrame() {
    cancelAction = new CancelAction();
    confirmAction = new ConfirmAction();
    redoAction = new RedoAction();
    printAction = new PrintAction();
    completeAction = new DetailCompleteAction();
    completeAllAction = new DetailCompleteAllAction();
    giveUpAction = new DetailGiveUpAction();
    giveUpAllAction = new DetailGiveUpAllAction();
    splitAction = new DetailSplitAction();
    closeAction = new CloseAction();
    refreshAction = new RefreshAction();
    saveAction = new SaveAction();
    setBounds(0, 0, 720, 540);
    // The frame never closes by itself. The closing listener decides, after any unsaved-changes
    // prompt, whether to dispose it.
    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());
    try {
      createComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
    // Any edit to either table marks the frame modified, except for edits made while suppressEdit
    // is set.
    detailDataSet.addEditListener(new EditAdapter() {
      public void modifying(DataSet dataSet) {
        if (suppressEdit) {
          return;
        }
        setModified(true);
      }
    }); // EditAdapter
    clnDetailDataSet.addEditListener(new EditAdapter() {
      public void modifying(DataSet dataSet) {
        if (suppressEdit) {
          return;
        }
        setModified(true);
      }
    }); // EditAdapter
  }

  /**
   * Runs on the worker when the frame opens, after the lookups are fetched. The result reaches the
   * controls only through the updateButtonStates call in the opening hook.
   */
  private void checkEditPermission() throws Exception {
    VariantHolder valueHolder = new VariantHolder();

    this.editAllowed = SysUserPaHelper.validate(null,
        "PICK_COLLECTION_LIST_EDIT", Global.UNKNOWN_ID, valueHolder);
  }

  /**
   * Builds the master, detail and bin data sets and then the toolbars, the option panel, the split
   * detail area and the status row. Each column's model ties it to a data-model field, and the
   * rest of the code addresses columns by the part after the dot, such as GDN_NUM from
   * PKN.GDN_NUM.
   */
  private void createComponents() throws Exception {

    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();

    masterDataSet = new StorageDataSet();
    Column warehIdColumn;
    Column warehNumColumn;
    Column warehNameColumn;
    Column gdnNumColumn;
    Column locAdoptedColumn;
    Column progressColumn;
    Column pknNumColumn;
    Column clnAreaIdColumn;
    Column clnAreaNumColumn;
    Column clnAreaNameColumn;
    Column pknDtlLineNumColumn;
    Column pknDtlRowNumColumn;
    Column pknDtlProdIdColumn;
    Column prodCodeColumn;
    Column prodClsIdColumn;
    Column prodClsCodeColumn;
    Column prodClsNameColumn;
    Column uidAdoptedColumn;
    Column specGrpIdColumn;
    Column qtyDigitColumn;
    Column colorIdColumn;
    Column colorCodeColumn;
    Column colorNameColumn;
    Column specIdColumn;
    Column specCodeColumn;
    Column specNumColumn;
    Column specNameColumn;
    Column editionColumn;
    Column editionDescColumn;
    Column allocQtyColumn;
    Column actQtyColumn;
    Column locIdColumn;
    Column locNumColumn;
    Column remarksColumn;
    Column maxLineNumColumn;
    Column binLineNumColumn;
    Column clnBinIdColumn;
    Column clnBinNumColumn;
    Column srcDocTypeColumn;
    Column srcDocUnitIdColumn;
    Column srcDocNumColumn;
    Column expdQtyColumn;
    Column cltQtyColumn;
    warehIdColumn = new Column();
    warehIdColumn.setModel("WAREH.WAREH_ID");
    warehNumColumn = new Column();
    // Warehouse numbers are held in upper case. The custom edit listener opens the unit dialog,
    // and the change listener turns the number into WAREH_ID and WAREH_NAME.
    warehNumColumn.setCharacterCase(CharacterCase.upperCase);
    warehNumColumn
        .addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener()); // ColumnCustomEditListener
    warehNumColumn
        .addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener()); // ColumnChangeListener
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    gdnNumColumn = new Column();
    // The note number has both a dialog and a validator. The validator fills WAREH_ID, LOC_ADOPTED
    // and the collection area columns from the chosen note.
    gdnNumColumn
        .addColumnCustomEditListener(new OptionDataSetGdnNumColumnCustomEditListener()); // ColumnCustomEditListener
    gdnNumColumn
        .addColumnChangeListener(new OptionDataSetGdnNumColumnChangeListener()); // ColumnChangeListener
    gdnNumColumn.setModel("PKN.GDN_NUM");
    locAdoptedColumn = new Column();
    // LOC_ADOPTED is copied from the chosen note and stays hidden. It decides whether the LOC_NUM
    // column is shown and whether locations can be changed or lines split.
    locAdoptedColumn.setVisible(0);
    locAdoptedColumn.setModel("STB.LOC_ADOPTED");
    progressColumn = new Column();
    progressColumn.setModel("PKN.PROGRESS");
    pknNumColumn = new Column();
    pknNumColumn.setModel("PKN.PKN_NUM");
    clnAreaIdColumn = new Column();
    clnAreaIdColumn.setModel("CLN_AREA.CLN_AREA_ID");
    clnAreaIdColumn.setVisible(0);
    clnAreaNumColumn = new Column();
    // The area number is normally filled by the note validator. The text field bound to it below
    // is read-only.
    clnAreaNumColumn.setCustomEditable(true);
    clnAreaNumColumn
        .addColumnCustomEditListener(new OptionDataSetClnAreaNumColumnCustomEditListener()); // ColumnCustomEditListener
    clnAreaNumColumn
        .addColumnChangeListener(new OptionDataSetClnAreaNumColumnChangeListener()); // ColumnChangeListener
    clnAreaNumColumn.setModel("CLN_AREA.CLN_AREA_NUM");
    clnAreaNameColumn = new Column();
    clnAreaNameColumn.setModel("CLN_AREA.CLN_AREA_NAME");
    masterDataSet.setColumns(new Column[] {
        warehIdColumn,
        warehNumColumn,
        warehNameColumn,
        gdnNumColumn,
        locAdoptedColumn,
        pknNumColumn,
        progressColumn,
        clnAreaIdColumn,
        clnAreaNumColumn,
        clnAreaNameColumn});

    masterDataSet.open();
    detailDataSet = new StorageDataSet();
    pknDtlLineNumColumn = new Column();
    pknDtlLineNumColumn.setVisible(0);
    pknDtlLineNumColumn.setModel("PKN_DTL.LINE_NUM");
    pknDtlProdIdColumn = new Column();
    pknDtlProdIdColumn.setVisible(0);
    pknDtlProdIdColumn.setModel("PKN_DTL.PROD_ID");
    prodCodeColumn = new Column();
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");
    // Product, class, color, spec and edition columns only describe the line and are not editable.
    // Only LOC_NUM and REMARKS are left open to typing in the detail table.
    prodCodeColumn.setEditable(false);
    prodClsIdColumn = new Column();
    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    prodClsCodeColumn = new Column();
    prodClsCodeColumn.setVisible(0);
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    prodClsNameColumn = new Column();
    prodClsNameColumn.setEditable(false);
    prodClsNameColumn.setModel("PROD_CLS.PROD_NAME");
    uidAdoptedColumn = new Column();
    uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
    uidAdoptedColumn.setEditable(false);
    uidAdoptedColumn.setVisible(0);
    specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    qtyDigitColumn = new Column();
    qtyDigitColumn.setVisible(0);
    qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    colorIdColumn = new Column();
    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("PRODUCT.COLOR_ID");
    colorCodeColumn = new Column();
    colorCodeColumn.setVisible(0);
    // Color code and name are looked up in colorDataSet by this row's COLOR_ID, so they show only
    // after loadData has filled that set.
    colorCodeColumn
        .setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
            new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    colorCodeColumn.setModel("COLOR.COLOR_CODE");
    colorNameColumn = new Column();
    colorNameColumn
        .setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
            new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");
    colorNameColumn.setEditable(false);
    specIdColumn = new Column();
    specIdColumn.setScale(0);
    specIdColumn.setVisible(0);
    specIdColumn.setModel("PRODUCT.SPEC_ID");
    specCodeColumn = new Column();
    // Spec code, number and name resolve in the same way through specDataSet by SPEC_ID.
    specCodeColumn
        .setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
            new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    specCodeColumn.setVisible(0);
    specCodeColumn.setModel("SPEC.SPEC_CODE");
    specNumColumn = new Column();
    specNumColumn
        .setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
            new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    specNumColumn.setWidth(6);
    specNumColumn.setVisible(0);
    specNumColumn.setModel("SPEC.SPEC_NUM");
    specNameColumn = new Column();
    specNameColumn
        .setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
            new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    specNameColumn.setModel("SPEC.SPEC_NAME");
    specNameColumn.setEditable(false);
    editionColumn = new Column();
    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);
    editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setEditable(false);
    // The edition description is found by matching this row's EDITION against the CODE column of
    // the edition system codes.
    editionDescColumn
        .setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"},
            new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
    pknDtlRowNumColumn = new Column();
    pknDtlRowNumColumn.setModel("PKN_DTL.ROW_NUM");
    pknDtlRowNumColumn.setVisible(0);
    allocQtyColumn = new Column();
    allocQtyColumn.setEditable(false);
    allocQtyColumn.setModel("PKN_DTL.ALLOC_QTY");
    actQtyColumn = new Column();
    // ACT_QTY cannot be typed. It changes only through the bin quantity validator and a split, and
    // its own listener checks the sign of each new value.
    actQtyColumn.setEditable(false);
    actQtyColumn.setModel("PKN_DTL.ACT_QTY");
    actQtyColumn
        .addColumnChangeListener(new DetailDataSetActQtyColumnChangeListener()); // ColumnChangeListener
    locIdColumn = new Column();
    locIdColumn.setVisible(0);
    locIdColumn.setModel("PKN_DTL.LOC_ID");
    locNumColumn = new Column();
    // LOC_NUM gets a location dialog and a validator. Both work only when the note uses locations
    // and the line has no allocated quantity.
    locNumColumn.setCustomEditable(true);
    locNumColumn
        .addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener()); // ColumnChangeListener
    locNumColumn
        .addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener()); // ColumnCustomEditListener
    locNumColumn.setModel("WAREH_LOC.LOC_NUM");
    remarksColumn = new Column();
    remarksColumn.setModel("PKN_DTL.REMARKS");
    maxLineNumColumn = new Column();
    maxLineNumColumn.setVisible(0);
    // MAX_LINE_NUM is the running maximum of LINE_NUM. A split uses it to number the new line.
    maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator())); // AggDescriptor
    maxLineNumColumn.setCalcType(2);
    maxLineNumColumn.setScale(0);
    maxLineNumColumn.setPrecision(6);
    maxLineNumColumn.setDataType(10);
    maxLineNumColumn.setColumnName("MAX_LINE_NUM");
    detailDataSet.setColumns(new Column[] {
        pknDtlProdIdColumn,
        prodCodeColumn,
        prodClsIdColumn,
        prodClsCodeColumn,
        prodClsNameColumn,
        uidAdoptedColumn,
        specGrpIdColumn,
        qtyDigitColumn,
        colorIdColumn,
        colorCodeColumn,
        colorNameColumn,
        specIdColumn,
        specCodeColumn,
        specNumColumn,
        specNameColumn,
        editionColumn,
        editionDescColumn,
        pknDtlLineNumColumn,
        pknDtlRowNumColumn,
        allocQtyColumn,
        actQtyColumn,
        locIdColumn,
        locNumColumn,
        remarksColumn,
        maxLineNumColumn});

    detailDataSet.open();
    // Rows come only from the server. Inserts are opened just for the length of a split, and
    // deletes just for the length of Cancel.
    detailDataSet.setEnableDelete(false);
    detailDataSet.setEnableInsert(false);
    // Because navigation drives the bin filter, any code that moves the detail cursor also changes
    // which bins are visible. The print, complete-all and give-up-all loops rely on this.
    detailDataSet
        .addNavigationListener(new PknDataSetNavigationListener()); // NavigationListener
    clnDetailDataSet = new StorageDataSet();
    binLineNumColumn = new Column();
    binLineNumColumn.setModel("STB_DTL.LINE_NUM");
    binLineNumColumn.setVisible(0);
    clnBinIdColumn = new Column();
    clnBinIdColumn.setModel("CLN_BIN.CLN_BIN_ID");
    clnBinIdColumn.setVisible(0);
    clnBinNumColumn = new Column();
    clnBinNumColumn.setEditable(false);
    clnBinNumColumn.setModel("CLN_BIN.CLN_BIN_NUM");
    srcDocTypeColumn = new Column();
    srcDocTypeColumn.setVisible(0);
    srcDocTypeColumn.setModel("STB_DOC_DTL.SRC_DOC_TYPE");
    srcDocUnitIdColumn = new Column();
    srcDocUnitIdColumn.setVisible(0);
    srcDocUnitIdColumn.setModel("STB_DOC_DTL.SRC_DOC_UNIT_ID");
    srcDocNumColumn = new Column();
    srcDocNumColumn.setModel("STB_DOC_DTL.SRC_DOC_NUM");
    srcDocNumColumn.setVisible(0);
    expdQtyColumn = new Column();
    expdQtyColumn.setModel("STB_DOC_DTL.EXPD_QTY");
    // EXPD_QTY is read-only here. Only a split lowers it, on the original bin, while CLT_QTY is
    // what the user fills in.
    expdQtyColumn.setEditable(false);
    cltQtyColumn = new Column();
    cltQtyColumn.setModel("STB_DOC_DTL.CLT_QTY");
    // Every change to CLT_QTY passes through this validator, which checks it against EXPD_QTY and
    // moves the difference into the current detail line's ACT_QTY.
    cltQtyColumn
        .addColumnChangeListener(new ClnDtlDataSetCltQtyColumnChangeListner()); // ColumnChangeListener
    clnDetailDataSet.setColumns(new Column[] {
        binLineNumColumn,
        clnBinIdColumn,
        clnBinNumColumn,
        srcDocTypeColumn,
        srcDocUnitIdColumn,
        srcDocNumColumn,
        expdQtyColumn,
        cltQtyColumn});

    clnDetailDataSet.open();
    clnDetailDataSet.setEnableDelete(false);
    clnDetailDataSet.setEnableInsert(false);
    // The row filter compares each bin's LINE_NUM with the current detail line, so what the bin
    // table shows depends on the detail cursor.
    clnDetailDataSet
        .addRowFilterListener(new ClnDtlDataSetRowFilterListener()); // RowFilterListener
    setTitle(DataModel.getDefault().getCaption("PICK_COLLECTION_LIST"));
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);
    mainToolBar
        = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(mainToolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Each button's text is blanked after the action is set, so the toolbar shows only the icon,
    // with the caption as the tooltip.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    refreshButton.setText("");
    mainToolBar.add(refreshButton);
    mainToolBar.addSeparator();
    saveButton = new JButton();
    saveButton.setAction(saveAction);
    saveButton.setText("");
    mainToolBar.add(saveButton);
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    cancelButton.setText("");
    mainToolBar.add(cancelButton);
    mainToolBar.addSeparator();
    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    confirmButton.setText("");
    mainToolBar.add(confirmButton);
    redoButton = new JButton();
    redoButton.setAction(redoAction);
    redoButton.setText("");
    mainToolBar.add(redoButton);
    mainToolBar.addSeparator();
    printButton = new JButton();
    printButton.setAction(printAction);
    printButton.setText("");
    mainToolBar.add(printButton);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    optionPanel = new JPanel();
    optionPanel.setBorder(new TitledBorder(
        null,
        DataModel.getDefault().getCaption("OPTION"),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null,
        null));
    GridBagLayout optionPanelGridBagLayout = new GridBagLayout();
    optionPanelGridBagLayout.rowHeights = new int[] {0, 5};
    // Spacer columns of 5 pixels alternate with label and field pairs. Labels sit in columns 1, 4,
    // 7 and 10, fields in 2, 5, 8 and 11, and spacers in 0, 3, 6, 9 and 12.
    optionPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    optionPanel.setLayout(optionPanelGridBagLayout);
    centerPanel.add(optionPanel, BorderLayout.NORTH);
    warehNumLabel = new JLabel();
    warehNumLabel.setForeground(SystemColor.activeCaption);
    warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    optionPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    warehNumPanel = new JPanel();
    warehNumPanel.setLayout(new BorderLayout());
    optionPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    warehNumField = new JdbTextField();
    warehNumField.setColumns(8);
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    warehNumPanel.add(warehNumField);
    warehFindButton = new JdbButton();
    // The find button is bound to the same master column as the number field beside it.
    warehFindButton.setDataSet(masterDataSet);
    warehFindButton.setColumnName("WAREH_NUM");
    warehFindButton.setMargin(new Insets(0, 0, 0, 0));
    warehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    warehNumPanel.add(warehFindButton, BorderLayout.EAST);
    warehNameLabel = new JLabel();
    warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    optionPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    warehNameField = new JdbTextField();
    warehNameField.setDataSet(masterDataSet);
    warehNameField.setColumnName("WAREH_NAME");
    warehNameField.setColumns(16);
    warehNameField.setEditable(false);
    optionPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    gdnNumLabel = new JLabel();
    gdnNumLabel.setForeground(SystemColor.activeCaption);
    gdnNumLabel.setText(DataModel.getDefault().getLabel("GDN.GDN_NUM"));
    optionPanel.add(gdnNumLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    gdnNumPanel = new JPanel();
    gdnNumPanel.setLayout(new BorderLayout());
    optionPanel.add(gdnNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    gdnNumField = new JdbTextField();
    gdnNumField.setColumns(10);
    gdnNumField.setDataSet(masterDataSet);
    gdnNumField.setColumnName("GDN_NUM");
    gdnNumPanel.add(gdnNumField);
    gdnFindButton = new JdbButton();
    gdnFindButton.setDataSet(masterDataSet);
    gdnFindButton.setColumnName("GDN_NUM");
    gdnFindButton.setMargin(new Insets(0, 0, 0, 0));
    gdnFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    gdnNumPanel.add(gdnFindButton, BorderLayout.EAST);
    clnAreaNumLabel = new JLabel();
    clnAreaNumLabel.setText(DataModel.getDefault().getLabel("CLN_AREA.CLN_AREA_NUM"));
    optionPanel.add(clnAreaNumLabel, new GridBagConstraints(10, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    clnAreaNumField = new JdbTextField();
    // Shown for reference only. The area comes from the chosen note through the note validator.
    clnAreaNumField.setEditable(false);
    clnAreaNumField.setColumns(16);
    clnAreaNumField.setDataSet(masterDataSet);
    clnAreaNumField.setColumnName("CLN_AREA_NUM");
    optionPanel.add(clnAreaNumField, new GridBagConstraints(11, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    detailPanel = new JPanel();
    detailPanel.setBorder(new TitledBorder(
        null,
        MessageFormat.format(DataModel
            .getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("DETAIL")),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null,
        null));
    detailPanel.setLayout(new BorderLayout());
    centerPanel.add(detailPanel);
    detailToolBar
        = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
        "TOOL_BAR_OF"), DataModel.getDefault().getCaption("DETAIL")));
    detailPanel.add(detailToolBar, BorderLayout.NORTH);
    detailCompleteButton = new JButton();
    detailCompleteButton.setAction(completeAction);
    detailCompleteButton.setText("");
    detailToolBar.add(detailCompleteButton);
    detailCompleteAllButton = new JButton();
    detailCompleteAllButton.setAction(completeAllAction);
    detailCompleteAllButton.setText("");
    detailToolBar.add(detailCompleteAllButton);
    detailGiveUpButton = new JButton();
    detailGiveUpButton.setAction(giveUpAction);
    detailGiveUpButton.setText("");
    detailToolBar.add(detailGiveUpButton);
    detailGiveUpAllButton = new JButton();
    detailGiveUpAllButton.setAction(giveUpAllAction);
    detailGiveUpAllButton.setText("");
    detailToolBar.add(detailGiveUpAllButton);
    detailToolBar.addSeparator();
    detailSplitButton = new JButton();
    detailSplitButton.setAction(splitAction);
    detailSplitButton.setText("");
    detailToolBar.add(detailSplitButton);
    detailSplitPane = new JSplitPane();
    // With a weight of 0.8, eight tenths of any extra height goes to the detail table and two
    // tenths to the bins.
    detailSplitPane.setResizeWeight(0.8);
    detailSplitPane.setOneTouchExpandable(true);
    detailPanel.add(detailSplitPane);
    detailScrollPane = new TableScrollPane();
    detailSplitPane.setTopComponent(detailScrollPane);
    detailTable = new JdbTable();
    detailTable.setName("pknDtlTable");
    detailTable.setDataSet(detailDataSet);
    // The pane is sized in row heights, 32 wide and 20 tall. With a 16-pixel row it asks for 512
    // by 320 pixels, and the bin pane below asks for 192 by 320.
    detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 20));
    detailScrollPane.setViewportView(detailTable);
    binScrollPane = new TableScrollPane();
    detailSplitPane.setBottomComponent(binScrollPane);
    binDetailTable = new JdbTable();
    binDetailTable.setName("clnDtlTable");
    binDetailTable.setDataSet(clnDetailDataSet);
    binScrollPane.setPreferredSize(new Dimension(binDetailTable.getRowHeight() * 12, binDetailTable.getRowHeight() * 20));
    binScrollPane.setViewportView(binDetailTable);
    southPanel = new JPanel();
    GridBagLayout southPanelGridBagLayout = new GridBagLayout();
    southPanelGridBagLayout.rowHeights = new int[] {5, 0, 5};
    southPanelGridBagLayout.columnWidths = new int[] {0, 0, 0};
    southPanel.setLayout(southPanelGridBagLayout);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    // Left empty here. When the frame opens, the worker is attached to this panel for its
    // requests.
    attachPanel = new JPanel();
    attachPanel.setLayout(new BorderLayout());
    southPanel.add(attachPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    statusPanel = new JPanel();
    GridBagLayout statusPanelGridBagLayout = new GridBagLayout();
    statusPanelGridBagLayout.rowHeights = new int[] {};
    statusPanelGridBagLayout.columnWidths = new int[] {0, 0, 0, 5};
    statusPanel.setLayout(statusPanelGridBagLayout);
    southPanel.add(statusPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    countPanel = new JPanel();
    countPanel.setLayout(new FlowLayout());
    statusPanel.add(countPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    statusPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    lineCountValueLabel = new JLabel();
    // Starts at zero. updateButtonStates rewrites it from the detail row count each time it runs.
    lineCountValueLabel.setText("0");
    statusPanel.add(lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  private boolean isModified() {
    return modified;
  }

  /**
   * This loads the lookup sets and builds the print action. The report joins data so that there is
   * one output row for each bin visible under each detail line.
   */
  private void loadData(Object data) throws RemoteException {
    // The array must hold the color, spec and edition record sets at indexes 0, 1 and 2, in the
    // order fetchLookupData builds it.
    Object[] attachment = (Object[]) data;

    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) attachment[0]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) attachment[1]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) attachment[2]);

    // The report action is created only here, so Print does nothing until the opening request has
    // succeeded.
    printAction.reportAction = Report
        .buildReportAction(
            printButton,
            "com/jalratro/crosslink/logistics/delivering/client/reports/PickCollectionList",
            new Report.Builder() {
              public void build(
                  String project,
                  VariantHolder<HashMap<String, Object>> paramsHolder,
                  VariantHolder<Object> dataHolder) {
                StorageDataSet reportDataSet = new StorageDataSet();
                int lastDetailIndex, i, j;

                // For example, with 25 detail columns and 8 bin columns, lastDetailIndex is 24 and
                // the array has 32 slots. The details fill 0 to 24, and bin columns 1 to 7 fill 25
                // to 31. This layout depends on LINE_NUM being the first bin column and the only
                // name the two sets share.
                lastDetailIndex = detailDataSet.getColumnCount() - 1;
                // The bin detail's LINE_NUM is shared with the detail data set, so the
                // remaining bin detail columns directly follow the detail columns.
                Column[] reportColumns =
                    new Column[lastDetailIndex + clnDetailDataSet.getColumnCount()];
                // Columns are cloned, so the report set gets its own column objects and the
                // screen's data sets are left as they are.
                for (i = 0; i <= lastDetailIndex; i++) {
                  reportColumns[i] =
                      detailDataSet.getColumn(
                          i).cloneColumn();
                }
                for (j = 0; j < clnDetailDataSet.getColumnCount(); j++) {
                  Column clnDtlColumn =
                      clnDetailDataSet
                          .getColumn(j);
                  if (detailDataSet.hasColumn(clnDtlColumn
                      .getColumnName()) == null) {
                    reportColumns[lastDetailIndex + j] =
                        clnDetailDataSet
                            .getColumn(j).cloneColumn();
                  }

                }
                reportDataSet.setColumns(reportColumns);
                reportDataSet.open();

                // The record format is taken from the report set's columns, so every report record
                // has a field for each detail and bin column.
                RecordFormat reportRecordFormat = new RecordFormat("@");
                DataSetHelper.saveMetaToRecordFormat(reportDataSet,
                    reportRecordFormat);
                RecordSet reportRecordSet =
                    new RecordSet(reportRecordFormat);
                DataRow pknDtlRow;

                // For each detail line, the bin data set has been re-filtered to that line, so its
                // bins can be paired with the line's fields.
                for (detailDataSet.first(); detailDataSet
                    .inBounds(); detailDataSet.next()) {
                  pknDtlRow =
                      new DataRow(detailDataSet);
                  // The detail line is copied into a row of its own before the inner loop, and
                  // then written into each bin's report record.
                  detailDataSet
                      .getDataRow(pknDtlRow);
                  for (clnDetailDataSet.first(); clnDetailDataSet
                      .inBounds(); clnDetailDataSet.next()) {
                    Record reportRecord =
                        reportRecordSet.append();
                    // The detail fields are copied first. The bin fields are then set one by one
                    // by name, because a bin row does not share the detail set's layout.
                    DataSetHelper.saveRowToRecord(pknDtlRow,
                        reportRecord);
                    reportRecord
                        .getField("SRC_DOC_TYPE")
                        .setString(
                            clnDetailDataSet
                                .getString("SRC_DOC_TYPE"));
                    reportRecord.getField(
                        "SRC_DOC_NUM").setString(
                        clnDetailDataSet
                            .getString("SRC_DOC_NUM"));
                    reportRecord.getField(
                        "CLN_BIN_NUM").setString(
                        clnDetailDataSet
                            .getString("CLN_BIN_NUM"));
                    reportRecord.getField(
                        "CLN_BIN_ID").setNumber(
                        clnDetailDataSet
                            .getBigDecimal("CLN_BIN_ID"));
                    reportRecord.getField(
                        "SRC_DOC_UNIT_ID").setNumber(
                        clnDetailDataSet
                            .getBigDecimal("SRC_DOC_UNIT_ID"));
                    reportRecord.getField(
                        "EXPD_QTY").setNumber(
                        clnDetailDataSet
                            .getBigDecimal("EXPD_QTY"));
                    reportRecord.getField(
                        "CLT_QTY").setNumber(
                        clnDetailDataSet
                            .getBigDecimal("CLT_QTY"));
                    reportRecord.post();
                  }
                }

                // The finished records are loaded into the report data set, which becomes the
                // report's data, while the master row supplies its parameters.
                DataSetHelper.loadFromRecordSet(reportDataSet,
                    reportRecordSet);
                paramsHolder.value =
                    Report.buildParametersFromRow(masterDataSet,
                        null);
                dataHolder.value = reportDataSet;
              }
            });
  }

  /**
   * This runs on the worker thread. It fetches the color, spec and edition lookups in the order
   * that loadData reads them back. It also reads the negative-quantity parameter for PKN
   * documents.
   */
  private Object fetchLookupData() throws Exception {
    Object[] attachment = new Object[3];

    attachment[0] = ColorHelper.getRecordSet();
    attachment[1] = SpecHelper.getRecordSet();
    attachment[2] = SysCodeHelper.getRecordSet("EDITION");
    negativeQtyAllowed =
        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {"PKN"}, null));
    return attachment;
  }

  /**
   * A reset re-filter turns on refiltering for its duration, so the row filter passes all bin
   * rows. The flag is cleared afterwards even if the re-filter fails. The call does nothing while
   * edits are being suppressed.
   */
  private void refilterDetail(boolean reset) {
    // During a split the detail cursor moves to the new line before its bins are inserted.
    // Returning here leaves the re-filter to the split's finally block, which runs once
    // suppressEdit is cleared.
    if (suppressEdit) {
      return;
    }

    if (reset) {
      try {
        refiltering = true;
        clnDetailDataSet.refilter();
      } finally {
        refiltering = false;
      }
    } else {
      clnDetailDataSet.refilter();
    }

    // The bin table has changed, so enablement and the line count are recomputed.
    updateButtonStates();
  }

  /**
   * Button states are updated only when the flag actually changes value.
   */
  private void setModified(boolean modified) {
    if (this.modified == modified) {
      return;
    }

    this.modified = modified;

    updateButtonStates();
  }

  /**
   * Button and editability state is recomputed only on the event dispatch thread. Calls from other
   * threads are ignored.
   */
  private void updateButtonStates() {
    // Calls made off the event thread are dropped, not deferred. The state catches up at the next
    // call made on the event thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    boolean enableEditButtons;
    // Save needs both permission and changes, Cancel needs only changes, and Refresh needs
    // permission and no changes. A reload therefore never throws away unsaved edits.
    saveAction.setEnabled(editAllowed && modified);
    cancelAction.setEnabled(modified);
    refreshAction.setEnabled(editAllowed && !modified);
    // Editing is allowed only after a header is loaded and its PROGRESS is "PG". Confirm needs
    // "PG" and Redo needs "CN", and both require that there are no unsaved changes.
    enableEditButtons =
        headerRecordSet != null
            && headerRecordSet.getRecord(0).getField("PROGRESS").getString().equals("PG");
    confirmAction.setEnabled(editAllowed && !modified
        && enableEditButtons);
    redoAction.setEnabled(editAllowed
        && (!modified)
        && (headerRecordSet != null)
        && headerRecordSet.getRecord(0).getField("PROGRESS").getString().equals("CN"));
    // Print stays enabled throughout. Before loadData sets its report action, pressing it does
    // nothing.
    printAction.setEnabled(true);
    // The four complete and give-up actions need an editable header and at least one detail row.
    completeAction.setEnabled(enableEditButtons
        && detailDataSet.rowCount() > 0);
    completeAllAction.setEnabled(enableEditButtons
        && detailDataSet.rowCount() > 0);
    giveUpAction.setEnabled(enableEditButtons
        && detailDataSet.rowCount() > 0);
    giveUpAllAction.setEnabled(enableEditButtons
        && detailDataSet.rowCount() > 0);
    // Splitting needs an editable header and a delivery note whose LOC_ADOPTED flag is true.
    splitAction.setEnabled(enableEditButtons
        && masterDataSet.isOpen()
        && BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED")));
    // Before any header is loaded, the fields are editable whenever the user has edit permission,
    // so a warehouse and delivery note can be picked.
    clnDetailDataSet.setEditable(editAllowed
        && (headerRecordSet == null || enableEditButtons));
    detailDataSet.setEditable(editAllowed
        && (headerRecordSet == null || enableEditButtons));
    warehNumField.setEditable(editAllowed
        && (headerRecordSet == null || enableEditButtons));
    gdnNumField.setEditable(editAllowed
        && (headerRecordSet == null || enableEditButtons));
    warehFindButton.setEnabled(editAllowed
        && (headerRecordSet == null || enableEditButtons));
    gdnFindButton.setEnabled(editAllowed
        && (headerRecordSet == null || enableEditButtons));

    // The count is taken from the table's data set as currently loaded, and it shows zero when no
    // set is bound or open.
    if (detailTable.getDataSet() != null
        && detailTable.getDataSet().isOpen()) {
      lineCountValueLabel.setText(Integer.toString(
          detailTable.getDataSet().getRowCount()));
    } else {
      lineCountValueLabel.setText("0");
    }
  }

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * Routed through the closing event, so the same unsaved-changes prompt runs as for the frame's
     * close box.
     */
    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class CancelAction extends AbstractAction {
    public CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
    }

    /**
     * Deletes are enabled only for the duration of the reset, so the rows inserted by a split can
     * be discarded. Deletes are disabled again and the modified flag is cleared even if the reset
     * fails.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        detailDataSet.setEnableDelete(true);
        clnDetailDataSet.setEnableDelete(true);
        // Both sets are reset together because bin edits have already changed ACT_QTY in the
        // detail set through the validator. Each set first drops its unposted row edit and then
        // goes back to its loaded rows.
        detailDataSet.cancel();
        detailDataSet.reset();
        clnDetailDataSet.cancel();
        clnDetailDataSet.reset();
      } finally {
        detailDataSet.setEnableDelete(false);
        clnDetailDataSet.setEnableDelete(false);
        setModified(false);
      }
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/confirm.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));
    }

    /**
     * Enabled only at PROGRESS "PG" with no unsaved changes, so the server confirms what was last
     * saved for the note in GDN_NUM.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorMessageHolder =
              new VariantHolder();

          // A false result carries the server's message, which is thrown so that the request
          // counts as failed.
          if (!new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(PickCollectionList.class)
              .confirm(
                  new Object[] {
                      ownerId,
                      masterDataSet.getString("GDN_NUM")},
                  errorMessageHolder)) {
            throw new Exception((String) errorMessageHolder.value);
          }
          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // The hook clears itself, so a later request that installs no hook of its own cannot run
          // it again.
          wireWorker.setHook(null);
          // After a successful confirm, the local header progress moves to "CN" without a reload.
          headerRecordSet.getRecord(0).getField("PROGRESS").setString("CN");
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  private class DetailCompleteAction extends AbstractAction {
    DetailCompleteAction() {
      super(DataModel.getDefault().getCaption("COMPLETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/complete.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("COMPLETE"));
    }

    /**
     * With several table rows selected, the internal row ids are gathered before any bin is
     * edited. Edits and navigation can change the visible row positions, but the internal ids stay
     * fixed. With one row or none, only the current line's bins are completed.
     */
    public void actionPerformed(ActionEvent e) {
      int rows[];
      long selectedRowIndices[];

      if (detailTable.getSelectedRowCount() > 1) {
        rows = detailTable.getSelectedRows();
        selectedRowIndices = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          // goToRow takes the table's view position. The internal row is recorded at once, before
          // any bin edit can change those positions.
          detailDataSet.goToRow(rows[i]);
          selectedRowIndices[i] =
              detailDataSet.getInternalRow();
        }
        // Moving to each line re-filters the bin data set through the navigation listener, so the
        // inner loop covers only that line's bins.
        for (long index : selectedRowIndices) {
          detailDataSet.goToInternalRow(index);
          for (clnDetailDataSet.first(); clnDetailDataSet
              .inBounds(); clnDetailDataSet.next()) {
            // Completing a bin means setting its collected quantity to the expected quantity. The
            // CLT_QTY validator updates ACT_QTY as each value is set.
            clnDetailDataSet.setBigDecimal("CLT_QTY",
                clnDetailDataSet.getBigDecimal("EXPD_QTY"));
            // Each post runs through the CLT_QTY validator, so ACT_QTY of the line being visited
            // is updated bin by bin. After the loop the detail cursor stays on the last selected
            // line.
            clnDetailDataSet.post();
          }
        }
      } else {
        for (clnDetailDataSet.first(); clnDetailDataSet
            .inBounds(); clnDetailDataSet.next()) {
          // For example, a bin at EXPD_QTY 10 and CLT_QTY 6 on a line with ACT_QTY 6 becomes
          // 10/10, and the validator raises ACT_QTY to 10.
          clnDetailDataSet.setBigDecimal("CLT_QTY",
              clnDetailDataSet.getBigDecimal("EXPD_QTY"));
          clnDetailDataSet.post();
        }
      }

    }
  }

  private class DetailCompleteAllAction extends AbstractAction {
    DetailCompleteAllAction() {
      super(DataModel.getDefault().getCaption("COMPLETE_ALL"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("COMPLETE_ALL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Each detail row visited re-filters the bins, so every line's bins are completed in turn.
      for (detailDataSet.first(); detailDataSet
          .inBounds(); detailDataSet.next()) {
        // A bin already collected in full adds zero to ACT_QTY, so running this twice changes
        // nothing more.
        for (clnDetailDataSet.first(); clnDetailDataSet
            .inBounds(); clnDetailDataSet.next()) {
          clnDetailDataSet.setBigDecimal("CLT_QTY",
              clnDetailDataSet.getBigDecimal("EXPD_QTY"));
          clnDetailDataSet.post();
        }
      }
    }
  }

  private class DetailGiveUpAction extends AbstractAction {
    DetailGiveUpAction() {
      super(DataModel.getDefault().getCaption("GIVE_UP"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GIVE_UP"));
    }

    /**
     * This follows the same selection handling as completing. Giving up sets CLT_QTY to null, and
     * the validator then subtracts the old value from ACT_QTY.
     */
    public void actionPerformed(ActionEvent e) {
      int rows[];
      long selectedRowIndices[];

      if (detailTable.getSelectedRowCount() > 1) {
        rows = detailTable.getSelectedRows();
        selectedRowIndices = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          detailDataSet.goToRow(rows[i]);
          selectedRowIndices[i] =
              detailDataSet.getInternalRow();
        }
        for (long index : selectedRowIndices) {
          detailDataSet.goToInternalRow(index);
          for (clnDetailDataSet.first(); clnDetailDataSet
              .inBounds(); clnDetailDataSet.next()) {
            // For example, a bin at CLT_QTY 6 on a line with ACT_QTY 10 becomes null, and ACT_QTY
            // drops to 4.
            clnDetailDataSet.setAssignedNull("CLT_QTY");
            clnDetailDataSet.post();
          }
        }
      } else {
        for (clnDetailDataSet.first(); clnDetailDataSet
            .inBounds(); clnDetailDataSet.next()) {
          // Only the current line's visible bins are cleared when one row or none is selected.
          clnDetailDataSet.setAssignedNull("CLT_QTY");
          clnDetailDataSet.post();
        }
      }
    }
  }

  private class DetailGiveUpAllAction extends AbstractAction {
    DetailGiveUpAllAction() {
      super(DataModel.getDefault().getCaption("GIVE_UP_ALL"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GIVE_UP_ALL"));
    }

    /**
     * This walks every detail line so that each line's visible bins are cleared.
     */
    public void actionPerformed(ActionEvent e) {
      for (detailDataSet.first(); detailDataSet
          .inBounds(); detailDataSet.next()) {
        for (clnDetailDataSet.first(); clnDetailDataSet
            .inBounds(); clnDetailDataSet.next()) {
          // A bin whose CLT_QTY is already null leaves ACT_QTY unchanged, because the validator
          // finds no old value to take out.
          clnDetailDataSet.setAssignedNull("CLT_QTY");
          clnDetailDataSet.post();
        }
      }
    }
  }

  private class DetailSplitAction extends AbstractAction {
    DetailSplitAction() {
      super(DataModel.getDefault().getCaption("SPLITTED"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/split.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SPLITTED"));
    }

    public void actionPerformed(ActionEvent e) {
      // This is the sum of (EXPD_QTY − CLT_QTY) over the visible bins of the current line. For
      // example, bins at 10/6 and 5/5 give 4. When the sum is zero nothing is left to split, so
      // the action stops.
      BigDecimal pknRemaining = BigDecimal.ZERO;

      // A null CLT_QTY counts as zero here, so a bin that has not been touched adds its whole
      // EXPD_QTY.
      for (clnDetailDataSet.first(); clnDetailDataSet
          .inBounds(); clnDetailDataSet.next()) {
        pknRemaining =
            pknRemaining.add(clnDetailDataSet.getBigDecimal(
                "EXPD_QTY").subtract(
                clnDetailDataSet.isNull("CLT_QTY") ? BigDecimal.ZERO
                    : clnDetailDataSet.getBigDecimal("CLT_QTY")));
      }
      if (pknRemaining.compareTo(BigDecimal.ZERO) == 0) {
        return;
      }
      // Pending edits on both data sets are posted first, so the split works on committed values.
      // If a registered exception listener reports a failure, the split is abandoned. With no
      // listener, the failure is rethrown.
      try {
        // Posting before the split ensures that the values read below are the ones the user last
        // entered.
        detailDataSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, null, ex));
          return;
        } else {
          throw ex;
        }
      }

      try {
        clnDetailDataSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(
                  new ExceptionEvent(clnDetailDataSet, null, ex));
          return;
        } else {
          throw ex;
        }
      }

      try {
        suppressEdit = true;
        // Edits made while splitting are flagged so the edit listeners and the CLT_QTY validator
        // ignore them. The finally block clears the flag, re-filters the bins and marks the frame
        // modified once.
        detailDataSet.setEnableInsert(true);
        clnDetailDataSet.setEnableInsert(true);

        // The new detail line takes the next free line number. For example, if MAX_LINE_NUM is 7,
        // the split line and all of its moved bins get line 8.
        BigDecimal lineNum =
            detailDataSet.getBigDecimal("MAX_LINE_NUM").add(
                BigDecimal.ONE);
        // New bins are collected in a record set while walking, so the walk visits only the
        // original bins of the line.
        RecordFormat clnRecFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(
            clnDetailDataSet, clnRecFormat);
        RecordSet newClnRecSet = new RecordSet(clnRecFormat);
        DataRow clnRow = new DataRow(clnDetailDataSet);

        // Bins that are empty, null or short are split in two. The new bin gets the shortfall as
        // both expected and collected quantity, and the original bin keeps only what was
        // collected. For example, EXPD_QTY 10 with CLT_QTY 6 leaves the original at 6/6 and
        // creates a new bin at 4/4. A bin already collected in full is not copied.
        for (clnDetailDataSet.first(); clnDetailDataSet
            .inBounds(); clnDetailDataSet.next()) {
          if (clnDetailDataSet.isNull("CLT_QTY")
              || clnDetailDataSet.getBigDecimal("CLT_QTY")
                  .compareTo(BigDecimal.ZERO) == 0
              || clnDetailDataSet.getBigDecimal("CLT_QTY")
                  .compareTo(
                      clnDetailDataSet.getBigDecimal("EXPD_QTY")) < 0) {
            // The whole bin row is copied, so the new bin keeps its bin and source document fields
            // and changes only LINE_NUM and the two quantities.
            clnDetailDataSet.getDataRow(clnRow);
            Record rec = newClnRecSet.append();
            DataSetHelper.saveRowToRecord(clnRow, rec);
            rec.getField("LINE_NUM").setNumber(lineNum);
            rec.getField("EXPD_QTY")
                .setNumber(
                    clnDetailDataSet.getBigDecimal(
                        "EXPD_QTY").subtract(
                        clnDetailDataSet.isNull("CLT_QTY") ? BigDecimal.ZERO
                            : clnDetailDataSet.getBigDecimal(
                            "CLT_QTY")));
            rec.getField("CLT_QTY")
                .setNumber(
                    clnDetailDataSet.getBigDecimal(
                        "EXPD_QTY").subtract(
                        clnDetailDataSet.isNull("CLT_QTY") ? BigDecimal.ZERO
                            : clnDetailDataSet.getBigDecimal(
                            "CLT_QTY")));
            rec.post();
            // A bin whose CLT_QTY is null ends with EXPD_QTY 0 and CLT_QTY still null, and all of
            // its expected quantity moves to the new bin.
            clnDetailDataSet.setBigDecimal(
                "EXPD_QTY",
                clnDetailDataSet.isNull("CLT_QTY") ? BigDecimal.ZERO
                    : clnDetailDataSet.getBigDecimal("CLT_QTY"));
            clnDetailDataSet.post();
          }
        }
        // The split detail line is a copy of the current line with its allocation set to zero. Its
        // actual quantity is the remaining quantity summed over all bins.
        RecordFormat pknRecFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(
            detailDataSet, pknRecFormat);
        Record newPknRec = new Record(pknRecFormat);
        DataRow pknRow = new DataRow(detailDataSet);
        // The current line is read before detailDataSet.last() below, which moves the cursor away
        // from the line being split.
        detailDataSet.getDataRow(pknRow);
        DataSetHelper.saveRowToRecord(pknRow, newPknRec);
        newPknRec.getField("LINE_NUM").setNumber(lineNum);
        newPknRec.getField("ALLOC_QTY").setNumber(
            BigDecimal.ZERO);
        // With bins 10/6 and 5/5 the new line gets ACT_QTY 4 and ALLOC_QTY 0 with one bin at 4/4.
        // The original line's bins become 6/6 and 5/5, and its ACT_QTY stays 11.
        newPknRec.getField("ACT_QTY").setNumber(pknRemaining);
        newPknRec.post();
        // The new line is inserted after the last row, so its row order follows its line number.
        detailDataSet.last();
        detailDataSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(detailDataSet,
            newPknRec);
        // After this post the detail cursor is on the new line, which is why the re-filter in the
        // finally block shows the new bins.
        detailDataSet.post();

        // The bins are inserted after the detail line has been posted. Because they carry the new
        // LINE_NUM, the row filter attaches them to that line.
        for (int i = 0; i < newClnRecSet.recordCount(); i++) {
          // The CLT_QTY validator is skipped while these rows load, so the new line's ACT_QTY
          // stays at the pknRemaining value set above.
          clnDetailDataSet.insertRow(false);
          DataSetHelper.loadRowFromRecord(
              clnDetailDataSet, newClnRecSet.getRecord(i));
          clnDetailDataSet.post();
        }
      } finally {
        // Inserts are closed again even when a step fails. The modified flag is set either way,
        // because rows may already have changed.
        detailDataSet.setEnableInsert(false);
        clnDetailDataSet.setEnableInsert(false);
        suppressEdit = false;
        refilterDetail(false);
        setModified(true);
      }
    }
  }

  private class PrintAction extends AbstractAction {
    private ActionListener reportAction = null;

    PrintAction() {
      super(DataModel.getDefault().getCaption("PRINT"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/print.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PRINT"));
    }

    public void actionPerformed(ActionEvent e) {
      // reportAction is null until loadData has built it, and until then the click is ignored.
      if (reportAction != null) {
        reportAction.actionPerformed(e);
      }
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/redo.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REDO"));
    }

    /**
     * Enabled only at PROGRESS "CN" with no unsaved changes. It sends the owner and note number,
     * and a false result raises the server's message as the failure.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorMessageHolder =
              new VariantHolder();

          if (!new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(PickCollectionList.class)
              .redo(
                  new Object[] {
                      ownerId,
                      masterDataSet.getString("GDN_NUM")},
                  errorMessageHolder)) {
            throw new Exception((String) errorMessageHolder.value);
          }
          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          wireWorker.setHook(null);
          // After a successful redo, the local progress goes back to "PG".
          headerRecordSet.getRecord(0).getField("PROGRESS").setString("PG");
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // A delivery note number is required before the data can be loaded; the screen's own check
      // is shown over it, as the list screens' refresh shows it.
      try {
        if (masterDataSet.isNull("GDN_NUM")) {
          throw new RuntimeException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("GDN.GDN_NUM")));
        }
      } catch (RuntimeException ex) {
        // The error is shown against the master data set, and no request is started.
        DataSetExceptionAdapter.show(PickCollectionListFrame.this, masterDataSet, ex);
        return;
      }

      // Old rows are cleared before the request starts, so a failed load leaves the tables empty
      // rather than stale.
      detailDataSet.empty();
      clnDetailDataSet.empty();

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder recordSetHolder =
              new VariantHolder();
          VariantHolder errorMessageHolder =
              new VariantHolder();

          // The owner and GDN_NUM key the request. A false result raises the server's message, and
          // the worker's result is the record set array from the holder.
          if (!new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(PickCollectionList.class).get(
              new Object[] {
                  ownerId,
                  masterDataSet.getString("GDN_NUM")},
              recordSetHolder, errorMessageHolder)) {
            throw new Exception((String) errorMessageHolder.value);
          }
          return recordSetHolder.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          wireWorker.setHook(null);
          // The result holds the header at index 0, the detail lines at index 1 and the bins at
          // index 2. PKN_NUM is copied from the header.
          headerRecordSet = ((RecordSet[]) data)[0];
          // The header's PKN_NUM is written into the master row and posted, so the option area
          // shows the pick note number.
          masterDataSet
              .setString(
                  "PKN_NUM",
                  headerRecordSet.getRecord(0)
                      .getField("PKN_NUM").getString());
          masterDataSet.post();
          // Loading replaces the detail rows with the returned lines. The bins are loaded next,
          // and the filter is applied when the cursor moves to the first line.
          DataSetHelper.loadFromRecordSet(detailDataSet,
              ((RecordSet[]) data)[1],
              true, null);
          DataSetHelper.loadFromRecordSet(clnDetailDataSet,
              ((RecordSet[]) data)[2]);
          // Moving to the first row is deferred until after loading, so the navigation listener
          // filters the bins for that line.
          if (!detailDataSet.isEmpty()) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                detailDataSet.first();
              }
            });
          }
          // Recomputed now that headerRecordSet and the rows are in place. This also refreshes the
          // line count.
          updateButtonStates();
        }
      });
      wireWorker.start();
    }
  }

  private class SaveAction extends AbstractAction {
    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // A failed post is handed to the registered exception listeners and the save stops. With
        // no listener, the exception is rethrown.
        detailDataSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, null, ex));
          return;
        } else {
          throw ex;
        }
      }

      // All bins are made visible before posting and saving, so the delta sent to the server
      // covers the bins of every detail line, not just the selected one.
      refilterDetail(true);

      try {
        clnDetailDataSet.post();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(
                  new ExceptionEvent(clnDetailDataSet, null, ex));
          return;
        } else {
          throw ex;
        }
      }

      // The delta record sets are sent in the order detail first, bins second. When the server
      // returns fresh data, it replaces both data sets and the header.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Both sets are turned into delta record sets on the worker, after the all-rows
          // re-filter, so the bin delta includes every line's bins.
          DeltaRecordSet clnDRS = new DeltaRecordSet();
          DataSetHelper.saveToDeltaRecordSet(clnDetailDataSet,
              clnDRS, false, false);
          DeltaRecordSet pknDRS = new DeltaRecordSet();
          DataSetHelper.saveToDeltaRecordSet(detailDataSet,
              pknDRS, false, false);
          VariantHolder errorMessageHolder =
              new VariantHolder();
          VariantHolder recordSetsHolder =
              new VariantHolder();

          if (!new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(PickCollectionList.class).save(
              new Object[] {
                  ownerId,
                  masterDataSet.getString("GDN_NUM")},
              new DeltaRecordSet[] {pknDRS, clnDRS},
              recordSetsHolder, errorMessageHolder)) {
            throw new Exception((String) errorMessageHolder.value);
          }
          return recordSetsHolder.value;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          wireWorker.setHook(null);
          // If no record sets come back, the local rows are kept and only the modified flag is
          // cleared.
          if (data != null) {
            // The returned rows replace both sets, and headerRecordSet is replaced too, so
            // PROGRESS reflects the server's copy.
            detailDataSet.empty();
            clnDetailDataSet.empty();
            headerRecordSet = ((RecordSet[]) data)[0];
            DataSetHelper.loadFromRecordSet(detailDataSet,
                ((RecordSet[]) data)[1]);
            DataSetHelper.loadFromRecordSet(clnDetailDataSet,
                ((RecordSet[]) data)[2]);
            if (!detailDataSet.isEmpty()) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  detailDataSet.first();
                }
              });
            }
          }
          // Cleared in both cases, which turns Refresh and, depending on PROGRESS, Confirm or Redo
          // back on.
          setModified(false);
        }
      });
      wireWorker.start();
    }
  }

  private class OptionDataSetWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The unit dialog is given the owner, "WH" and the PICK_COLLECTION_LIST_EDIT code. The
      // chosen record is cached, so the validator that runs on the returned number needs no
      // lookup.
      RecordSet recordSet =
          SysOwnerUnitSelectDialog.select(
              PickCollectionListFrame.this, ownerId,
              "WH", null, false, true,
              "PICK_COLLECTION_LIST_EDIT");

      if (recordSet != null) {
        warehUnitRecord = recordSet.getRecord(0);

        Variant v = new Variant(16);
        v.setString(warehUnitRecord
            .getField("UNIT_NUM").getString());
        return v;
      }

      return null;
    }
  }

  private class OptionDataSetWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * An empty number clears the warehouse. A number that matches the unit last picked in the
     * dialog is reused without a server lookup. Otherwise the unit is fetched, and a failure is
     * reported on the warehouse field.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        // The number is trimmed and written back, so the comparison with the cached record and the
        // stored value both use the trimmed text.
        String unitNum = newValue.getString().trim();
        newValue.setString(unitNum);

        if ((warehUnitRecord == null)
            || !warehUnitRecord.getField("UNIT_NUM").getString().equals(unitNum)) {
          VariantHolder responseHolder = new VariantHolder();
          VariantHolder errorMessageHolder = new VariantHolder();

          responseHolder.value = new TransientRecordSet();

          try {
            // SysUnitHelper looks the unit up by owner, number and "WH". A false result raises its
            // message.
            if (!SysUnitHelper.get(
                ownerId,
                unitNum,
                "WH",
                true,
                PickCollectionListFrame.this,
                responseHolder,
                errorMessageHolder)) {
              throw new Exception((String) errorMessageHolder.value);
            }
            warehUnitRecord =
                ((RecordSet) responseHolder.value).getRecord(0);
            newValue.setString(warehUnitRecord
                .getField("UNIT_NUM").getString());
          } catch (Exception ex) {
            // Any failure is reported against the warehouse field, and the new value is not
            // accepted.
            throw new DataAwareException(1004,
                ex.getMessage(), column, warehNumField);
          }
        }
        // WAREH_ID and WAREH_NAME always come from the cached or fetched record, never from the
        // typed text.
        dataSet.setBigDecimal("WAREH_ID",
            warehUnitRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME",
            warehUnitRecord.getField("UNIT_NAME").getString());
      }
      // Runs on every change, including clearing, so the note fields follow the new warehouse
      // state.
      updateButtonStates();
    }
  }

  private class OptionDataSetGdnNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Choosing a note shows the location column only when the note uses locations, and reloads the
     * data if Refresh is currently enabled. Clearing the note empties both tables.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.isNull()) {
        detailDataSet.empty();
        clnDetailDataSet.empty();
        updateButtonStates();
      } else {
        // Validation has already run by this point and copied LOC_ADOPTED from the note, so the
        // column's visibility follows the note just accepted.
        detailDataSet.getColumn("LOC_NUM")
            .setVisible(
                BoolStr.getBoolean(masterDataSet
                    .getString("LOC_ADOPTED"))
                    ? 1
                    : 0);

        // Refresh is enabled only with permission and no unsaved changes. With unsaved changes,
        // choosing a note does not reload, and the user must save or cancel first.
        if (refreshAction.isEnabled()) {
          refreshAction
              .actionPerformed(new ActionEvent(
                  refreshAction,
                  0,
                  (String) refreshAction
                      .getValue(Action.ACTION_COMMAND_KEY)));
        }
      }
    }

    /**
     * An empty number clears the note-derived fields. Otherwise a warehouse must already be set. A
     * number that differs from the one last picked is fetched and checked against the same
     * conditions the selection dialog filters on. These are: picking is required, PROGRESS is
     * "FI", BXI_ENABLED and UID_ADOPTED are not set, the note is not suspended, a collection area
     * is set, and the note belongs to the chosen warehouse.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("GDN_NUM");
        dataSet.setAssignedNull("LOC_ADOPTED");
        dataSet.setAssignedNull("CLN_AREA_ID");
        dataSet.setAssignedNull("CLN_AREA_NUM");

      } else {
        // WAREH_ID must be known before a note can be checked against it.
        if (masterDataSet.isNull("WAREH_NUM")) {
          throw new RuntimeException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
        }
        if ((gdnRecord == null)
            || !gdnRecord.getField("GDN_NUM").getString().equals(newValue.getString())) {
          GoodsDeliveryNote goodsDeliveryNote = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
          VariantHolder responseHolder = new VariantHolder();
          VariantHolder errorMessageHolder = new VariantHolder();

          // The holder is pre-filled with an array of four, with a transient record set in the
          // first slot. The get call fills that first slot with the note record.
          responseHolder.value =
              new TransientRecordSet[] {
                  new TransientRecordSet(),
                  null,
                  null,
                  null};
          try {
            if (!goodsDeliveryNote.get(
                new Object[] {ownerId, newValue.getString()},
                responseHolder, errorMessageHolder)) {
              throw new RemoteException(
                  (String) errorMessageHolder.value);
            }
            gdnRecord =
                ((RecordSet[]) responseHolder.value)[0]
                    .getRecord(0);

            // For example, a note at PROGRESS "FI" whose WAREH_ID differs from the chosen
            // warehouse fails the last test and is rejected.
            if (gdnRecord.getField("PICK_REQD").getString()
                .equals("F")
                || !gdnRecord.getField("PROGRESS")
                    .getString()
                    .equals("FI")
                || gdnRecord.getField("BXI_ENABLED")
                    .getString().equals(
                    "T")
                || gdnRecord.getField("UID_ADOPTED")
                    .getString().equals(
                    "T")
                || gdnRecord.getField("SUSPENDED")
                    .getString().equals("T")
                || gdnRecord.getField("CLN_AREA_ID")
                    .isNull()
                || (gdnRecord.getField("WAREH_ID")
                    .getNumber()
                    .compareTo(
                        masterDataSet
                            .getBigDecimal("WAREH_ID")) != 0)) {
              throw new Exception(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence(
                          "MSG_DOC_IS_NOT_VALID"), DataModel.getDefault().getCaption("GDN"),
                      newValue.getString()));
            }
          } catch (Exception ex) {
            // On rejection, the typed value and the field text are cleared before the error is
            // raised.
            newValue.setAssignedNull();
            // The field text is blanked directly, so the rejected number does not stay on screen.
            gdnNumField.setText("");
            gdnRecord = null;
            throw new DataAwareException(
                1004, ex.getMessage(), column,
                gdnNumField);
          }
        }
        // The note's WAREH_ID is written back. After the check above, it equals the chosen
        // warehouse.
        dataSet.setBigDecimal("WAREH_ID",
            gdnRecord.getField("WAREH_ID").getNumber());
        // LOC_ADOPTED and CLN_AREA_NUM are copied with toString, while the ids use getNumber.
        dataSet.setString("LOC_ADOPTED",
            gdnRecord.getField("LOC_ADOPTED").toString());
        dataSet.setBigDecimal("CLN_AREA_ID",
            gdnRecord.getField("CLN_AREA_ID").getNumber());
        dataSet.setString("CLN_AREA_NUM",
            gdnRecord.getField("CLN_AREA_NUM").toString());
        // The cached record is dropped, so the next number entered is looked up again.
        gdnRecord = null;
      }
    }
  }

  private class OptionDataSetGdnNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      // The dialog's filter needs WAREH_ID, so a warehouse must be chosen before the dialog opens.
      if (masterDataSet.isNull("WAREH_NUM")) {
        throw new RuntimeException(
            MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
      }
      // The selection dialog lists only notes for the owner and the chosen warehouse that use
      // neither BXI nor UID, have a collection area, are at progress "FI" and are not suspended.
      filterTree.clear();
      // All conditions hang from a single AND node, so a listed note must meet every one of them.
      filterTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode conditionLeafNode =
          new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER,
              "=");
      conditionLeafNode.setNumber(ownerId);
      filterTree.addChildLast(filterTree.getRoot(),
          conditionLeafNode);
      conditionLeafNode =
          new ConditionLeafNode("WAREH_ID", RecordFieldFormat.NUMBER,
              "=");
      conditionLeafNode.setNumber(masterDataSet.getBigDecimal("WAREH_ID"));
      filterTree.addChildLast(filterTree.getRoot(),
          conditionLeafNode);
      conditionLeafNode =
          new ConditionLeafNode("BXI_ENABLED", RecordFieldFormat.STRING, "=");
      conditionLeafNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(),
          conditionLeafNode);
      conditionLeafNode =
          new ConditionLeafNode("UID_ADOPTED", RecordFieldFormat.STRING, "=");
      conditionLeafNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(),
          conditionLeafNode);
      conditionLeafNode =
          new ConditionLeafNode("CLN_AREA_ID", RecordFieldFormat.NUMBER,
              "INN");
      filterTree.addChildLast(filterTree.getRoot(),
          conditionLeafNode);
      conditionLeafNode =
          new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      conditionLeafNode
          .setString("FI");
      filterTree.addChildLast(filterTree.getRoot(),
          conditionLeafNode);
      // 未作废
      conditionLeafNode =
          new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
      conditionLeafNode
          .setString("F");
      filterTree.addChildLast(filterTree.getRoot(),
          conditionLeafNode);

      // The note dialog returns the picked rows, or null when nothing is chosen.
      recordSet =
          DocHelper.select(PickCollectionListFrame.this,
              "GDN", filterTree, false, true);

      if (recordSet != null) {

        Variant v = null;

        v = new Variant(16);
        // The picked record is cached, so the validator that follows can skip the server lookup.
        gdnRecord = recordSet.getRecord(0);
        v.setString(gdnRecord.getField("GDN_NUM")
            .getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class OptionDataSetClnAreaNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      // The area dialog is limited by the chosen warehouse's WAREH_ID.
      recordSet =
          CollectionAreaSelectDialog.select(
              PickCollectionListFrame.this,
              masterDataSet.getBigDecimal("WAREH_ID"), null,
              false, true);

      if (recordSet != null) {
        clnAreaRecord = recordSet.getRecord(0);

        Variant v = new Variant(16);
        v.setString(clnAreaRecord
            .getField("CLN_AREA_NUM").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class OptionDataSetClnAreaNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * This follows the same pattern as the delivery note field. It uses the cached dialog pick
     * when the number matches, otherwise it looks the area up within the chosen warehouse. The
     * cache is dropped afterwards.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("CLN_AREA_ID");
        dataSet.setAssignedNull("CLN_AREA_NUM");
      } else {
        if (masterDataSet.isNull("WAREH_NUM")) {
          throw new RuntimeException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
        }
        if ((clnAreaRecord == null)
            || !clnAreaRecord.getField("CLN_AREA_NUM")
                .getString()
                .equals(newValue.getString())) {
          CollectionArea collectionArea = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(CollectionArea.class);
          VariantHolder responseHolder = new VariantHolder();
          VariantHolder errorMessageHolder = new VariantHolder();

          // The holder is pre-filled with an array of two, and the get call fills the first slot
          // with the area record.
          responseHolder.value =
              new TransientRecordSet[] {
                  new TransientRecordSet(),
                  null};
          try {
            if (!collectionArea.get(
                masterDataSet.getBigDecimal("WAREH_ID"),
                newValue.getString(), responseHolder,
                errorMessageHolder)) {
              throw new RemoteException(
                  (String) errorMessageHolder.value);
            }
            clnAreaRecord =
                ((RecordSet[]) responseHolder.value)[0]
                    .getRecord(0);
          } catch (Exception ex) {
            // The failure is raised as a DataAwareException tied to gdnNumField, and the new area
            // number is not accepted.
            throw new DataAwareException(
                1004, ex.getMessage(), column,
                gdnNumField);
          }
        }
        // The id and number come from the cached or fetched record, so a mistyped number is never
        // stored.
        dataSet.setBigDecimal("CLN_AREA_ID",
            clnAreaRecord.getField("CLN_AREA_ID").getNumber());
        dataSet.setString("CLN_AREA_NUM",
            clnAreaRecord.getField("CLN_AREA_NUM").toString());

        clnAreaRecord = null;
      }
    }
  }

  private class DetailDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * A location can be changed only when the note uses locations and the line has no allocated
     * quantity, whether null or zero. In any other case the new value is replaced with the current
     * one, so the edit has no effect.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // The same rule also decides, in the navigation listener, whether LOC_NUM is editable for
      // the current line.
      if (BoolStr.getBoolean(masterDataSet
          .getString("LOC_ADOPTED"))
          && (detailDataSet.isNull("ALLOC_QTY") || detailDataSet
              .getBigDecimal("ALLOC_QTY").compareTo(
                  BigDecimal.ZERO) == 0)) {
        if (newValue.getString().length() == 0) {
          newValue.setNull(1);
          dataSet.setAssignedNull("LOC_ID");
        } else {
          // A number that differs from the dialog pick is looked up within the chosen warehouse. A
          // false result raises the server's message against the detail table.
          if ((locRecord == null)
              || !locRecord.getField("LOC_NUM").getString()
                  .equals(newValue.getString())) {
            Location location = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
            VariantHolder responseHolder = new VariantHolder();
            VariantHolder errorMessageHolder = new VariantHolder();

            responseHolder.value = new TransientRecordSet();
            try {
              if (!location.get(
                  masterDataSet.getBigDecimal("WAREH_ID"),
                  newValue.getString(), responseHolder,
                  errorMessageHolder)) {
                throw new Exception(
                    (String) errorMessageHolder.value);
              }
              locRecord =
                  ((RecordSet) responseHolder.value)
                      .getRecord(0);
            } catch (Exception ex) {
              throw new DataAwareException(
                  1004, ex.getMessage(), column,
                  detailTable);
            }
          }
          // The location id comes from the cached or fetched record. The cache is then dropped, so
          // each edit looks the location up again.
          dataSet.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID").getNumber());
          locRecord = null;
        }
      } else {
        // For example, a line with ALLOC_QTY 5 keeps its location whatever is typed, because the
        // new value is overwritten with the stored one.
        newValue.setString(dataSet.getString(column.getColumnName()));
      }
    }
  }

  private class DetailDataSetLocNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * The location dialog opens under the same conditions that allow editing. Otherwise no value
     * is returned.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      if (BoolStr.getBoolean(masterDataSet
          .getString("LOC_ADOPTED"))
          && (detailDataSet.isNull("ALLOC_QTY") || detailDataSet
              .getBigDecimal("ALLOC_QTY").compareTo(
                  BigDecimal.ZERO) == 0)) {
        // The location dialog is limited to the chosen warehouse's WAREH_ID.
        recordSet =
            LocationSelectDialog.select(PickCollectionListFrame.this,
                masterDataSet.getBigDecimal("WAREH_ID"), null, false, false);

        if (recordSet != null) {
          locRecord = recordSet.getRecord(0);

          Variant v = new Variant(16);
          v.setString(recordSet.getRecord(0)
              .getField("LOC_NUM").getString());
          return v;
        }
      }
      return null;
    }
  }

  private class ClnDtlDataSetCltQtyColumnChangeListner extends
      ColumnChangeAdapter {
    /**
     * This keeps the current detail line's ACT_QTY equal to the sum of its bins' collected
     * quantities. It is skipped while a split is rewriting rows.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception,
        DataSetException {
      // During a split, ACT_QTY of the new line is set directly, so adding bin quantities here
      // would count them twice.
      if (suppressEdit) {
        return;
      }
      // A collected quantity above the expected quantity is reverted to the old value and
      // rejected.
      if (!newValue.isNull()) {
        // For example, with EXPD_QTY 10 a typed 12 is reverted to the old CLT_QTY and raises an
        // error. A typed 10 is accepted.
        if (newValue.getBigDecimal().compareTo(
            dataSet.getBigDecimal("EXPD_QTY")) > 0) {
          newValue.setBigDecimal(dataSet
              .getBigDecimal("CLT_QTY"));

          throw new DataSetException(
              MessageFormat
                  .format(
                      DataModel
                          .getDefault()
                          .getSentence(
                              "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                      DataModel.getDefault().getCaption("STB_DOC_DTL.CLT_QTY"),
                      DataModel.getDefault().getCaption(
                          "STB_DOC_DTL.EXPD_QTY")));
        }
        // Keep the detail's actual quantity in step with the collected quantity.
        detailDataSet.setBigDecimal("ACT_QTY", detailDataSet
            .getBigDecimal("ACT_QTY").add(
                newValue.getBigDecimal().subtract(
                    dataSet.isNull("CLT_QTY") ? BigDecimal.ZERO
                        : dataSet.getBigDecimal("CLT_QTY"))));
      } else if (!dataSet.isNull("CLT_QTY")) {
        // Clearing a collected quantity takes its old value back out of ACT_QTY.
        detailDataSet.setBigDecimal("ACT_QTY", detailDataSet
            .getBigDecimal("ACT_QTY").add(
                dataSet.isNull("CLT_QTY") ? BigDecimal.ZERO
                    : dataSet.getBigDecimal("CLT_QTY").negate()));
      }
    }
  }

  private class DetailDataSetActQtyColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Negative actual quantities are rejected unless the system parameter for PKN documents allows
     * them.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Zero always passes. For example, −1 is rejected unless the PKN parameter read at opening
      // allows negative quantities. Because the bin validator writes ACT_QTY, the same check also
      // applies to changes made through bins.
      if (!newValue.isNull()
          && !negativeQtyAllowed
          && (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
        throw new DataSetException(
            MessageFormat.format(
                DataModel
                    .getDefault()
                    .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                DataModel.getDefault().getCaption(
                    "PKN_DTL.ACT_QTY"),
                Integer.valueOf(0)));
      }
    }
  }

  private class ClnDtlDataSetRowFilterListener implements
      RowFilterListener {
    /**
     * BigDecimal.equals also compares scale, so the two LINE_NUM values must match in scale as
     * well as in value.
     */
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // Show only the bins of the current detail line, unless all rows are requested.
      if (refiltering
          || (row.getBigDecimal("LINE_NUM")
              .equals(detailDataSet.getBigDecimal("LINE_NUM")))) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private class PknDataSetNavigationListener implements
      NavigationListener {
    /**
     * Moving between detail lines re-filters the bins to the new line. It also makes LOC_NUM
     * editable only where a location may be changed.
     */
    public void navigated(NavigationEvent e) {
      // The bins are re-filtered first, so the table matches the new line before LOC_NUM's
      // editability is decided.
      refilterDetail(false);
      if (BoolStr.getBoolean(masterDataSet
          .getString("LOC_ADOPTED"))
          && (detailDataSet.isNull("ALLOC_QTY") || detailDataSet
              .getBigDecimal("ALLOC_QTY").compareTo(
                  BigDecimal.ZERO) == 0)) {
        detailDataSet.getColumn("LOC_NUM").setEditable(true);
      } else {
        detailDataSet.getColumn("LOC_NUM").setEditable(false);
      }
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    /**
     * The frame has already been disposed when this runs. Only toolbar windows living outside it
     * are left to close.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      Container container;

      // The toolbars may have been dragged out into their own windows. Those windows are disposed
      // of together with the frame.
      container = mainToolBar.getTopLevelAncestor();
      if (container instanceof Window) {
        ((Window) container).dispose();
      }
      container = detailToolBar.getTopLevelAncestor();
      if (container instanceof Window) {
        ((Window) container).dispose();
      }
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // A closing event with no source is ignored.
      if (e.getSource() == null) {
        return;
      }

      // With unsaved changes, Yes saves without closing, No discards and closes, and Cancel keeps
      // the frame open. Closing also interrupts any running request.
      if (isModified()) {
        switch (JOptionPane.showConfirmDialog(
            PickCollectionListFrame.this, DataModel
                .getDefault().getSentence(
                "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE)) {
          case JOptionPane.YES_OPTION:
            // Saving runs in the background and does not close the frame, so the user must close
            // it again after the save.
            saveAction
                .actionPerformed(
                    new ActionEvent(
                        saveAction,
                        0,
                        (String) saveAction
                            .getValue(Action.ACTION_COMMAND_KEY)));
            break;
          case JOptionPane.NO_OPTION:
            // The running request is interrupted before disposal, so its hook cannot act on a
            // frame that is gone.
            wireWorker.interrupt();
            dispose();
            break;
          case JOptionPane.CANCEL_OPTION:
            break;
          default:
            break;
        }
      } else {
        wireWorker.interrupt();
        dispose();
      }

    }

    public void internalFrameOpened(InternalFrameEvent e) {
      // The worker is attached to this frame, with attachPanel as its panel, before its first
      // request starts.
      wireWorker.attachDesktop(getTitle(),
          3, attachPanel,
          new Component[] {detailPanel, attachPanel});
      // The lookups and the edit permission are loaded in the background when the frame opens. If
      // loading fails, is cancelled or loadData throws, the frame closes.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Lookups are fetched before the permission check. A failure in either one ends the
          // request through the corrector.
          Object data = fetchLookupData();

          checkEditPermission();
          return data;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // The opening corrector and resumer are removed. Later actions install only a worker and
          // a hook, so a leftover corrector would close the frame whenever one of their requests
          // failed.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          boolean success = true;

          try {
            loadData(data);
          } catch (Exception e) {
            success = false;
            JOptionPane.showMessageDialog(
                PickCollectionListFrame.this, ExceptionFormat
                .format(e), getTitle(),
                JOptionPane.ERROR_MESSAGE);
          }
          if (!success) {
            // Nothing has been modified yet, so the closing listener interrupts the worker and
            // disposes the frame without a prompt.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
          updateButtonStates();
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable exception) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // A failed opening request closes the frame through the same closing path, without a
          // prompt.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // A resumed or cancelled opening request also closes the frame, since it cannot be used
          // without lookups and permission.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }
  }
}

/*
 * Records an unpacking note in a Swing internal frame. The user picks a warehouse in headerSet,
 * plus a location when that warehouse uses locations, then enters box rows in bxiSet through the
 * cross-tab view bxiTdSet, where QTY is spread into one column per spec number. On first open a
 * background worker runs prepareData and checkPrivileges, and prepared() loads the code lists and
 * configures both cross-tab views. Picker dialogs cache their choice in a Record field, and the
 * matching column change listener applies it instead of asking the server. The Unpack action calls
 * beforeSave to rebuild masterSet and productDetailSet from the header and box rows, then sends
 * three deltas in one server call.
 */
package com.jalratro.crosslink.logistics.packing.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.packing.intf.UnpackingNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The protected methods below are driven from this class's own listeners and actions.
 * validateMaster and validateDetail are called from the edit listeners, beforeSave from the Unpack
 * action, and prepareData, checkPrivileges and prepared from the first-open worker. showStatus
 * runs after most state changes to set which buttons and fields are enabled.
 */
public class UnpackFrame extends FunctionFrame {
  private JPanel bottomPanel;
  /**
   * Flat detail rows, one per concrete product with a quantity (UPK_DTL). beforeSave empties this
   * set and refills it by merging the box rows, so its QTY values are derived from bxiSet rather
   * than typed.
   */
  private StorageDataSet productDetailSet;
  /**
   * The single note row that is saved. beforeSave rebuilds it from headerSet on each unpack, and
   * its TTL_QTY column is what totalQtyLabel is bound to.
   */
  private StorageDataSet masterSet;
  private JToolBar mainToolBar;
  /**
   * The header the user edits on the form. The warehouse and location fields in the option panel
   * are bound to it, and beforeSave copies its values into masterSet.
   */
  private StorageDataSet headerSet;
  private TableScrollPane tableScrollPane;
  private JPanel centerPanel;
  private JPanel southPanel;
  private JPanel statusPanel;
  private JPanel totalPanel;
  private JPanel northPanel;
  private JPanel optionPanel;
  /**
   * Chooses what bxiTable shows. Checked means the editable cross-tab bxiTdSet, and unchecked
   * means the raw bxiSet rows, read-only.
   */
  private JCheckBox spreadCheck;
  private JPanel statusSpacer;
  private JPanel westPanel;
  /**
   * The grid placed in the scroll pane. The spread checkbox swaps its data set between bxiTdSet
   * and bxiSet.
   */
  private JdbTable bxiTable;
  private JButton closeButton;
  private JButton unpackButton;
  private JButton newBxiButton;
  private JButton batchBxiButton;
  private JButton deleteBxiButton;
  private JButton clearBxiButton;
  private JToolBar bxiToolBar;
  private JPanel assortedPanel;
  private JLabel lineCountLabel;
  private JLabel lineCountValue;
  /**
   * Bound to productDetailSet. prepared() gives it the same spec header setup as bxiTable, its row
   * height sizes the scroll pane, and its current row is carried over when the spread view is
   * toggled.
   */
  private JdbTable detailTable;
  private JLabel locAdoptedLabel;
  private JdbButton locFindButton;
  private JdbTextField locNumField;
  private JPanel locNumPanel;
  private JLabel locNumLabel;
  private JdbTextField warehNameField;
  private JLabel warehNameLabel;
  private JdbButton warehFindButton;
  private JdbTextField warehNumField;
  private JdbTextField locAdoptedDescField;
  private JPanel warehNumPanel;
  private JLabel warehNumLabel;
  /**
   * Bound to masterSet.TTL_QTY, but showStatus and the quantity preview listener also write its
   * text directly.
   */
  private JdbLabel totalQtyLabel;

  /**
   * Raw box rows. Each row names a product class, colour, edition and quantity pattern, and BOX
   * gives how many such boxes were unpacked. Users edit these rows through bxiTdSet.
   */
  private StorageDataSet bxiSet;
  /**
   * Lookup sets that open empty and are filled from server record sets in prepared(). The
   * pick-list columns of the other sets take their codes, names and descriptions from them.
   */
  private StorageDataSet specSet;
  private StorageDataSet colorSet;
  private StorageDataSet progressSet;
  private StorageDataSet boolSet;
  private StorageDataSet editionSet;

  /**
   * Cross-tab view over bxiSet. Its value column QTY is expanded per SPEC_NUM into QTY$ columns,
   * and QTY$SUM holds their total, which validateDetail stores as UNIT_QTY.
   */
  private TdDataSet bxiTdSet;
  /**
   * Opened without an underlying data set. It carries the detail cross-tab key layout and the
   * keys-validate listener that bxiTdSet delegates to.
   */
  private TdDataSet detailTdSet;

  /**
   * Pairs a flat set with its cross-tab view. The spread checkbox listener adds and removes
   * entries here.
   */
  private HashMap<StorageDataSet, TdDataSet> dataSetMap;

  /**
   * Cached lookup records shared between a picker dialog's custom edit listener and the matching
   * column change listener. The picker stores the chosen Record, and the change listener applies
   * it instead of querying the server. Several change listeners also test these fields to tell
   * whether another listener is in the middle of propagating values, and then stay out of the way.
   */
  private Record productRecord = null;
  private Record prodClsRecord = null;
  private Record colorRecord = null;
  private Record editionRecord = null;
  /**
   * Shared by the first-open load and every Unpack run. Each run installs its own worker and
   * callbacks, and the Unpack callbacks clear all three callbacks so none lingers into the next
   * run.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private Record warehRecord = null;
  private Record locRecord = null;
  private Record personnelRecord = null;
  /**
   * Set to false only in the success hook of the first-open load, so a later opened event skips
   * the load. After a failed load the frame is closed and this stays true.
   */
  private boolean needsPrepare = true;
  /**
   * Written by checkPrivileges on the worker, and read in the success hook once the run completes.
   * It is false until then.
   */
  private boolean hasPrivilege = false;

  /**
   * Each action is installed on one tool bar button. Enabling or disabling the action, or its
   * button in showStatus, is what controls the tool bar.
   */
  private CloseAction closeAction = new CloseAction();

  private UnPackAction unpackAction = new UnPackAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  /**
   * Runs inside the first-open worker, after prepareData. The validation message is collected in
   * messageHolder but not shown. Only the boolean is kept, and the success hook fires a closing
   * event when it is false.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder messageHolder = new VariantHolder();
    hasPrivilege = SysUserPaHelper.validate(null, "UNPACK", Global.UNKNOWN_ID, messageHolder);
  }

  /**
   * Builds every data set and its columns first, then the Swing layout, so the data-aware fields
   * and tables can be bound to sets that already exist. Columns with visibility 0 are hidden from
   * the grids but still hold the IDs and codes that the listeners and beforeSave read.
   */
  private void initComponents() throws Exception {
    boolSet = new StorageDataSet();
    masterSet = new StorageDataSet();
    progressSet = new StorageDataSet();
    dataSetMap = new HashMap<StorageDataSet, TdDataSet>();
    productDetailSet = new StorageDataSet();
    headerSet = new StorageDataSet();
    boolSet = new StorageDataSet();
    dataSetMap = new HashMap<StorageDataSet, TdDataSet>();
    productDetailSet = new StorageDataSet();
    headerSet = new StorageDataSet();
    editionSet = new StorageDataSet();

    // boolSet and progressSet share the CODE/DESCRIPTION shape of SYS_CODE_DTL. They open empty
    // and are filled in prepared(). The *_DESC pick lists resolve against them, so descriptions
    // stay blank until that load finishes.
    Column sysCodeColumn1 = new Column();
    sysCodeColumn1.setModel("SYS_CODE_DTL.CODE");
    Column sysCodeColumn2 = new Column();
    sysCodeColumn2.setModel("SYS_CODE_DTL.DESCRIPTION");
    boolSet.setColumns(new Column[] { sysCodeColumn1, sysCodeColumn2 });
    boolSet.open();

    progressSet = new StorageDataSet();
    sysCodeColumn1 = new Column();
    sysCodeColumn1.setModel("SYS_CODE_DTL.CODE");
    sysCodeColumn2 = new Column();
    sysCodeColumn2.setModel("SYS_CODE_DTL.DESCRIPTION");
    progressSet.setColumns(new Column[] { sysCodeColumn1, sysCodeColumn2 });
    progressSet.open();

    // masterSet mirrors one UPK note row, with hidden ID and code columns next to the visible
    // numbers and names. No editable field is bound to it; beforeSave fills it from headerSet.
    Column upkUnitIdColumn = new Column();
    upkUnitIdColumn.setModel("UPK.UNIT_ID");
    upkUnitIdColumn.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);
    Column upkNumColumn = new Column();
    upkNumColumn.setModel("UPK.UPK_NUM");
    Column docDateColumn = new Column();
    docDateColumn.setModel("UPK.DOC_DATE");
    Column upkWarehIdColumn = new Column();
    upkWarehIdColumn.setModel("UPK.WAREH_ID");
    upkWarehIdColumn.setVisible(0);
    Column warehNumColumn = new Column();
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    Column locAdoptedColumn = new Column();
    locAdoptedColumn.setModel("UPK.LOC_ADOPTED");
    locAdoptedColumn.setVisible(0);
    Column locAdoptedDescColumn = new Column();
    locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    // Each *_DESC column is a lookup: the row's code column, here LOC_ADOPTED, is matched with
    // CODE in boolSet and its DESCRIPTION is shown. For example, LOC_ADOPTED "T" shows whatever
    // description boolSet holds for code "T". The effective, suspended and cancelled columns below
    // work the same way.
    locAdoptedDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
    Column upkLocIdColumn = new Column();
    upkLocIdColumn.setModel("UPK.LOC_ID");
    upkLocIdColumn.setVisible(0);
    Column locNumColumn = new Column();
    locNumColumn.setModel("WAREH_LOC.LOC_NUM");
    // masterSet and headerSet each get their own instances of the location listeners. Both resolve
    // LOC_NUM the same way, through the shared locRecord cache.
    locNumColumn.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
    locNumColumn.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    Column locNameColumn = new Column();
    locNameColumn.setModel("WAREH_LOC.LOC_NAME");
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("UPK.TTL_QTY");
    Column ttlBoxColumn = new Column();
    ttlBoxColumn.setModel("UPK.TTL_BOX");
    Column upkrIdColumn = new Column();
    upkrIdColumn.setModel("UPK.UPKR_ID");
    upkrIdColumn.setVisible(0);
    Column upkrNumColumn = new Column();
    upkrNumColumn.setModel("UPKR.UPKR_NUM");
    // The unpacker number resolves through personnelRecord. That record is filled either by the
    // personnel picker or by a lookup within the row's UNIT_ID.
    upkrNumColumn.addColumnChangeListener(new MasterDataSetUpkrNumColumnChangeListener());
    upkrNumColumn.addColumnCustomEditListener(new MasterDataSetUpkrNumColumnCustomEditListener());
    Column upkrNameColumn = new Column();
    upkrNameColumn.setModel("UPKR.UPKR_NAME");
    Column upkTimeColumn = new Column();
    upkTimeColumn.setModel("UPK.UPK_TIME");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("UPK.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("UPK.OP_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setModel("UPK.EFFECTIVE");
    effectiveColumn.setVisible(0);
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    Column progressColumn = new Column();
    progressColumn.setModel("UPK.PROGRESS");
    progressColumn.setVisible(0);
    Column progressDescColumn = new Column();
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    progressDescColumn.setPickList(new PickListDescriptor(progressSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
    Column suspendedColumn = new Column();
    suspendedColumn.setModel("UPK.SUSPENDED");
    suspendedColumn.setVisible(0);
    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    suspendedDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    Column cancelledColumn = new Column();
    cancelledColumn.setModel("UPK.CANCELLED");
    cancelledColumn.setVisible(0);
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDescColumn.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
    Column remarksColumn = new Column();
    remarksColumn.setModel("UPK.REMARKS");
    masterSet.setColumns(new Column[] { upkUnitIdColumn, unitCodeColumn, unitNameColumn, upkNumColumn, docDateColumn,
        upkWarehIdColumn, warehNumColumn, warehNameColumn, locAdoptedColumn, locAdoptedDescColumn, upkLocIdColumn,
        locNumColumn, locNameColumn, ttlQtyColumn, ttlBoxColumn, upkrIdColumn, upkrNumColumn, upkrNameColumn,
        upkTimeColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn, effectiveColumn, effectiveDescColumn,
        progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn, cancelledColumn,
        cancelledDescColumn, remarksColumn });
    // The edit listener is added after open, so validateMaster runs on each later add or update of
    // the note row, including the one beforeSave posts.
    masterSet.open();
    masterSet.addEditListener(new MasterDataSetEditListener());

    // colorSet and specSet feed the COLOR_* and SPEC_* pick lists of both productDetailSet and
    // bxiSet, keyed by COLOR_ID and SPEC_ID.
    colorSet = new StorageDataSet();
    Column colorIdColumn = new Column();
    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("COLOR.COLOR_ID");
    Column colorCodeColumn = new Column();
    colorCodeColumn.setModel("COLOR.COLOR_CODE");
    Column colorNameColumn = new Column();
    colorNameColumn.setModel("COLOR.COLOR_NAME");
    colorSet.setColumns(new Column[] { colorIdColumn, colorCodeColumn, colorNameColumn });
    colorSet.open();

    specSet = new StorageDataSet();
    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");
    Column specCodeColumn = new Column();
    specCodeColumn.setModel("SPEC.SPEC_CODE");
    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setVisible(0);
    specGrpIdColumn.setModel("SPEC.SPEC_GRP_ID");
    Column specNumColumn = new Column();
    specNumColumn.setModel("SPEC.SPEC_NUM");
    Column specNameColumn = new Column();
    specNameColumn.setModel("SPEC.SPEC_NAME");
    specSet.setColumns(new Column[] { specIdColumn, specCodeColumn, specGrpIdColumn, specNumColumn,
        specNameColumn });
    specSet.open();

    // productDetailSet holds one row per concrete product. PROD_CODE is custom editable, so its
    // cell opens the product picker, and its change listener fills the class, colour, spec and
    // edition columns from the chosen product.
    Column productIdColumn = new Column();
    productIdColumn.setModel("UPK_DTL.PROD_ID");
    productIdColumn.setVisible(0);
    Column productCodeColumn = new Column();
    productCodeColumn.setModel("PRODUCT.PROD_CODE");
    productCodeColumn.setCustomEditable(true);
    productCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    productCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

    // The class code is hidden here but still resolves through its own picker and change listener.
    // The box set forwards to both.
    Column prodClassIdColumn = new Column();
    prodClassIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    prodClassIdColumn.setVisible(0);
    Column prodClassCodeColumn = new Column();
    prodClassCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    prodClassCodeColumn.setCustomEditable(true);
    prodClassCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    prodClassCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    prodClassCodeColumn.setVisible(0);

    Column productNameColumn = new Column();
    productNameColumn.setModel("PROD_CLS.PROD_NAME");
    productNameColumn.setEditable(false);

    Column specGroupIdColumn = new Column();
    specGroupIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    specGroupIdColumn.setVisible(0);

    Column qtyDecimalColumn = new Column();
    qtyDecimalColumn.setModel("PROD_CLS.QTY_DIGIT");
    qtyDecimalColumn.setVisible(0);

    // A COLOR_ID change resolves the product class and colour pair, and may fill the class columns
    // and a fixed edition; see DetailDataSetColorIdColumnChangeListener.
    Column colorIdColumn1 = new Column();
    colorIdColumn1.setModel("PRODUCT.COLOR_ID");
    colorIdColumn1.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    colorIdColumn1.setVisible(0);

    Column colorCodeColumn2 = new Column();
    colorCodeColumn2.setModel("COLOR.COLOR_CODE");
    colorCodeColumn2.setCustomEditable(true);
    colorCodeColumn2.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // COLOR_CODE and the read-only COLOR_NAME both point at colorSet by COLOR_ID, so the row
    // stores only the ID and shows code and name from the lookup set.
    colorCodeColumn2.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCodeColumn2.setVisible(0);

    Column colorNameColumn1 = new Column();
    colorNameColumn1.setModel("COLOR.COLOR_NAME");
    colorNameColumn1.setEditable(false);
    colorNameColumn1.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));

    // SPEC_ID links each detail row to one spec value. Its code, number and name columns take
    // their values from specSet by SPEC_ID.
    Column specIdColumn0 = new Column();
    specIdColumn0.setModel("PRODUCT.SPEC_ID");
    specIdColumn0.setVisible(0);

    Column specCodeColumn0 = new Column();
    specCodeColumn0.setModel("SPEC.SPEC_CODE");
    specCodeColumn0.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
        new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    specCodeColumn0.setVisible(0);

    Column specNumColumn0 = new Column();
    specNumColumn0.setModel("SPEC.SPEC_NUM");
    specNumColumn0.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" }, new String[] {
        "SPEC_NUM"}, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    specNumColumn0.setVisible(0);

    Column specNameColumn1 = new Column();
    specNameColumn1.setModel("SPEC.SPEC_NAME");
    specNameColumn1.setEditable(false);
    specNameColumn1.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
        new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));

    // EDITION is custom editable. Its picker lists only the editions of the row's product class
    // and does nothing while PROD_CLS_ID is null.
    Column prodEditionColumn = new Column();
    prodEditionColumn.setModel("PRODUCT.EDITION");
    prodEditionColumn.setCustomEditable(true);
    prodEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    prodEditionColumn.setVisible(0);

    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setEditable(false);
    editionDescColumn.setPickList(new PickListDescriptor(editionSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));

    // The per-product quantity. beforeSave fills it by summing each matching box row's QTY times
    // its BOX.
    Column qtyColumn = new Column();
    qtyColumn.setModel("UPK_DTL.QTY");

    Column remarksColumn2 = new Column();
    remarksColumn2.setModel("UPK_DTL.REMARKS");

    // LINE_NUM and ROW_NUM are assigned in validateDetail. ROW_NUM is also the target of
    // beforeSave's LINE_NUM mapping, so it records the source box line.
    Column lineNumColumn2 = new Column();
    lineNumColumn2.setModel("UPK_DTL.LINE_NUM");
    lineNumColumn2.setVisible(0);

    Column rowNumColumn2 = new Column();
    rowNumColumn2.setModel("UPK_DTL.ROW_NUM");
    rowNumColumn2.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM are whole-set maximum aggregates, with no group columns, scale
    // 0 and precision 6. validateDetail adds one to them to number new rows, so a maximum of 7
    // gives 8.
    Column maxLineNumColumn = new Column();
    maxLineNumColumn.setVisible(0);
    maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    maxLineNumColumn.setCalcType(2);
    maxLineNumColumn.setScale(0);
    maxLineNumColumn.setPrecision(6);
    maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    maxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column maxRowNumColumn = new Column();
    maxRowNumColumn.setVisible(0);
    maxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    maxRowNumColumn.setCalcType(2);
    maxRowNumColumn.setScale(0);
    maxRowNumColumn.setPrecision(6);
    maxRowNumColumn.setDataType(Variant.BIGDECIMAL);
    maxRowNumColumn.setColumnName("MAX_ROW_NUM");
    productDetailSet.setColumns(new Column[] { productIdColumn, productCodeColumn, prodClassIdColumn,
        prodClassCodeColumn, productNameColumn, specGroupIdColumn, qtyDecimalColumn, colorIdColumn1,
        colorCodeColumn2, colorNameColumn1, specIdColumn0, specCodeColumn0, specNumColumn0,
        specNameColumn1, prodEditionColumn, editionDescColumn,
        qtyColumn, remarksColumn2, lineNumColumn2, rowNumColumn2, maxLineNumColumn,
        maxRowNumColumn});
    productDetailSet.open();

    // bxiSet holds the box rows. Its columns mirror productDetailSet for product class, colour,
    // spec and edition, and add the assortment (SAT_*), the eigen string, UNIT_QTY and BOX.
    bxiSet = new StorageDataSet();

    Column bxiProductIdColumn = new Column();
    bxiProductIdColumn.setModel("PRODUCT.PROD_ID");
    bxiProductIdColumn.setVisible(0);

    Column bxiProductCodeColumn = new Column();
    bxiProductCodeColumn.setModel("PRODUCT.PROD_CODE");
    // The box PROD_CODE, class, colour and edition columns use small listeners that forward to the
    // productDetailSet column of the same name.
    bxiProductCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiProductCodeColumn.setCustomEditable(true);

    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    bxiProdClsIdColumn.setVisible(0);
    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    Column bxiProductNameColumn = new Column();
    bxiProductNameColumn.setModel("PROD_CLS.PROD_NAME");
    bxiProductNameColumn.setEditable(false);
    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    bxiSpecGrpIdColumn.setVisible(0);
    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    bxiQtyDigitColumn.setVisible(0);

    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setVisible(0);

    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setVisible(0);
    bxiColorCodeColumn.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));

    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setPickList(new PickListDescriptor(colorSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));

    Column bxiProdEditionColumn = new Column();
    bxiProdEditionColumn.setModel("PROD_CLS.EDITION");
    bxiProdEditionColumn.setCustomEditable(true);
    bxiProdEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxiProdEditionColumn.setVisible(0);

    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(editionSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));

    // EGN_STR holds the quantity pattern of one box as an eigen string. The load listener expands
    // it into QTY$ cells, and validateDetail rebuilds it from them.
    Column bxiIgnStrColumn = new Column();
    bxiIgnStrColumn.setModel("UPK_BXI.EGN_STR");
    bxiIgnStrColumn.setVisible(0);
    // SAT_ID and SAT_NUM identify an assortment. Entering SAT_NUM in the cross-tab view loads that
    // assortment's eigen string, and changing a QTY$ cell to a different value clears both
    // columns.
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setModel("UPK_BXI.SAT_ID");
    bxiSatIdColumn.setVisible(0);
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    // validateDetail overwrites UNIT_QTY with QTY$SUM, the quantity in one box.
    Column unitQtyColumn = new Column();
    unitQtyColumn.setModel("UPK_BXI.UNIT_QTY");
    unitQtyColumn.setVisible(0);
    // BOX and QTY share the preview listener class, which multiplies the running SUM_QTY by BOX
    // and shows the result in totalQtyLabel.
    Column bxiBoxColumn = new Column();
    bxiBoxColumn.setVisible(1);
    bxiBoxColumn.setModel("UPK_BXI.BOX");
    bxiBoxColumn.addColumnChangeListener(new BxiTdDataSetQtyColumnChangeListenerListener());

    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    bxiSpecIdColumn.setVisible(0);

    Column bxiSpecCodeColumn = new Column();
    bxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    bxiSpecCodeColumn.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
        new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    bxiSpecCodeColumn.setVisible(0);
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
        new String[] { "SPEC_NUM"}, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);

    Column bxiSpecNameColumn = new Column();
    bxiSpecNameColumn.setModel("SPEC.SPEC_NAME");
    bxiSpecNameColumn.setEditable(false);
    bxiSpecNameColumn.setPickList(new PickListDescriptor(specSet, new String[] { "SPEC_ID" },
        new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));

    // QTY is the value column that the cross-tab view expands per SPEC_NUM, so edits arrive on the
    // expanded QTY$ columns.
    Column bxiQtyColumn = new Column();
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    bxiQtyColumn.addColumnChangeListener(new BxiTdDataSetQtyColumnChangeListenerListener());
    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("UPK_BXI.REMARKS");
    // SUM_QTY sums QTY over all bxiSet rows. The preview listener adds the pending cell value to
    // it.
    Column sumQtyColumn = new Column();
    sumQtyColumn.setVisible(0);
    sumQtyColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    sumQtyColumn.setCalcType(2);
    sumQtyColumn.setWidth(6);
    sumQtyColumn.setScale(0);
    sumQtyColumn.setPrecision(6);
    sumQtyColumn.setDataType(Variant.BIGDECIMAL);
    sumQtyColumn.setColumnName("SUM_QTY");
    Column lineNumColumn3 = new Column();
    lineNumColumn3.setModel("UPK_BXI.LINE_NUM");
    lineNumColumn3.setVisible(0);
    // The same MAX_LINE_NUM aggregate as in productDetailSet. validateDetail uses it to number new
    // box rows.
    Column column = new Column();
    column.setVisible(0);
    column.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column.setCalcType(2);
    column.setScale(0);
    column.setPrecision(6);
    column.setDataType(Variant.BIGDECIMAL);
    column.setColumnName("MAX_LINE_NUM");
    bxiSet.setColumns(new Column[] { bxiProductIdColumn, bxiProductCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn,
        bxiProductNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn,
        bxiColorCodeColumn, bxiColorNameColumn, bxiProdEditionColumn,
        bxiEditionDescColumn, bxiIgnStrColumn,
        bxiSatIdColumn, bxiSatNumColumn, unitQtyColumn, sumQtyColumn, bxiBoxColumn, bxiSpecIdColumn,
        bxiSpecCodeColumn, bxiSpecNumColumn, bxiSpecNameColumn, bxiQtyColumn,
        bxiRemarksColumn, lineNumColumn3, column});
    bxiSet.open();
    // detailTdSet gets only a keys-validate listener. bxiTdSet gets all of its listeners before
    // setDataSet binds it to bxiSet.
    detailTdSet = new TdDataSet();
    detailTdSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    detailTdSet.open();
    bxiTdSet = new TdDataSet();
    bxiTdSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    // validateDetail's bxiTdSet branch depends on this registration: the listener passes bxiTdSet
    // itself as detailSet, which the identity test matches.
    bxiTdSet.addEditListener(new DetailDataSetEditListener());
    bxiTdSet.setDataSet(bxiSet);
    // headerSet is the form's editable header. Its WAREH_NUM and LOC_NUM columns carry the lookup
    // listeners, its LOC_ADOPTED drives how showStatus enables the location fields, and beforeSave
    // copies all of them into masterSet.
    Column unitIdColumn = new Column();
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("PCK.UNIT_ID");
    Column warehIdColumn = new Column();
    warehIdColumn.setVisible(0);
    warehIdColumn.setModel("PCK.WAREH_ID");
    Column warehNumColumn2 = new Column();
    warehNumColumn2.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    warehNumColumn2.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    warehNumColumn2.setModel("WAREH.WAREH_NUM");
    Column warehNameColumn2 = new Column();
    warehNameColumn2.setModel("WAREH.WAREH_NAME");
    Column locAdoptedColumn2 = new Column();
    locAdoptedColumn2.setVisible(0);
    locAdoptedColumn2.setModel("WAREH.LOC_ADOPTED");
    Column locAdoptedDescColumn2 = new Column();
    locAdoptedDescColumn2.setPickList(new PickListDescriptor(boolSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
    locAdoptedDescColumn2.setCalcType(3);
    locAdoptedDescColumn2.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    Column locNumColumn2 = new Column();
    locNumColumn2.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    locNumColumn2.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
    locNumColumn2.setModel("WAREH_LOC.LOC_NUM");
    Column locNameColumn2 = new Column();
    locNameColumn2.setModel("WAREH_LOC.LOC_NAME");
    Column locIdColumn = new Column();
    locIdColumn.setVisible(0);
    locIdColumn.setModel("PCK.LOC_ID");
    headerSet.setColumns(new Column[] { unitIdColumn, warehIdColumn, warehNumColumn2, warehNameColumn2,
        locAdoptedColumn2, locAdoptedDescColumn2, locNumColumn2, locNameColumn2, locIdColumn });

    // Closing goes through internalFrameClosing, which asks before discarding unsaved box rows and
    // disposes the frame itself.
    this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    this.setTitle(DataModel.getDefault().getCaption("BXI_UNPACK"));
    mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(mainToolBar, BorderLayout.NORTH);
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text after setAction leaves only the action's icon on the button. The action's
    // SHORT_DESCRIPTION still shows as the tooltip.
    closeButton.setText("");
    mainToolBar.add(closeButton);
    mainToolBar.addSeparator();
    unpackButton = new JButton();
    unpackButton.setAction(unpackAction);
    unpackButton.setText("");
    mainToolBar.add(unpackButton);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(centerPanel, BorderLayout.CENTER);
    northPanel = new JPanel();
    northPanel.setAutoscrolls(true);
    northPanel.setLayout(new BorderLayout());
    centerPanel.add(northPanel, BorderLayout.NORTH);
    // Option panel grid: label and field pairs sit in columns 1-2 and 4-5, the warehouse on row 0
    // and the location on row 2, and the fields take the horizontal weight.
    optionPanel = new JPanel();
    optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    northPanel.add(optionPanel, BorderLayout.CENTER);
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] { 5, 5, 5, 5 };
    gridBagLayout2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
    optionPanel.setLayout(gridBagLayout2);
    warehNumLabel = new JLabel();
    warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    warehNumLabel.setForeground(SystemColor.activeCaption);
    optionPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    warehNumPanel = new JPanel();
    warehNumPanel.setLayout(new BorderLayout());
    optionPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The warehouse number field and its find button are both bound to headerSet.WAREH_NUM, whose
    // custom edit listener is the warehouse picker.
    warehNumField = new JdbTextField();
    warehNumField.setMargin(new Insets(0, 0, 0, 0));
    warehNumField.setDataSet(headerSet);
    warehNumField.setColumnName("WAREH_NUM");
    warehNumField.setColumns(8);
    warehNumPanel.add(warehNumField);
    warehFindButton = new JdbButton();
    warehFindButton.setDataSet(headerSet);
    warehFindButton.setColumnName("WAREH_NUM");
    warehFindButton.setMargin(new Insets(0, 0, 0, 0));
    warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    warehNumPanel.add(warehFindButton, BorderLayout.EAST);
    warehNameLabel = new JLabel();
    warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    warehNameLabel.setForeground(SystemColor.activeCaption);
    optionPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    warehNameField = new JdbTextField();
    warehNameField.setMargin(new Insets(0, 0, 0, 0));
    warehNameField.setDataSet(headerSet);
    warehNameField.setColumnName("WAREH_NAME");
    warehNameField.setColumns(8);
    // The warehouse name is filled by the warehouse listener and cannot be typed.
    warehNameField.setEditable(false);
    optionPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedLabel = new JLabel();
    locAdoptedLabel.setForeground(SystemColor.activeCaption);
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("PCK.LOC_ADOPTED"));
    optionPanel.add(locAdoptedLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
           GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedDescField = new JdbTextField();
    locAdoptedDescField.setDataSet(headerSet);
    locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
    // The location flag description is read-only and only reflects the chosen warehouse.
    locAdoptedDescField.setEditable(false);
    optionPanel.add(locAdoptedDescField,
                    new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0
                                           , GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    locNumLabel = new JLabel();
    locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
    optionPanel.add(locNumLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
           GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    locNumPanel = new JPanel();
    locNumPanel.setLayout(new BorderLayout());
    optionPanel.add(locNumPanel, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
           GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // The location field starts editable. showStatus locks it and its find button once a warehouse
    // is chosen whose LOC_ADOPTED is not "T".
    locNumField = new JdbTextField();
    locNumField.setMargin(new Insets(0, 0, 0, 0));
    locNumField.setDataSet(headerSet);
    locNumField.setColumnName("LOC_NUM");
    locNumField.setColumns(8);
    locNumPanel.add(locNumField);
    locFindButton = new JdbButton();
    locFindButton.setDataSet(headerSet);
    locFindButton.setColumnName("LOC_NUM");
    locFindButton.setMargin(new Insets(0, 0, 0, 0));
    locFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                          "com/jalratro/workbench/resources/buttons/find.png")));
    locNumPanel.add(locFindButton, BorderLayout.EAST);
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    // The empty bottom panel takes the vertical weight, so the option rows stay at the top of the
    // panel.
    optionPanel.add(bottomPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
           GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    totalPanel = new JPanel();
    totalPanel.setLayout(new FlowLayout());
    totalPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PCK.TTL_QTY"),
                                          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    northPanel.add(totalPanel, BorderLayout.EAST);
    // The total is shown at three times the normal font size. Its preferred size is measured for
    // the text "0" at that font and then widened four times, leaving room for longer totals.
    totalQtyLabel = new JdbLabel();
    totalQtyLabel.setDataSet(masterSet);
    totalQtyLabel.setColumnName("TTL_QTY");
    totalQtyLabel.setHorizontalAlignment(SwingConstants.CENTER);
    totalQtyLabel.setForeground(SystemColor.activeCaption);
    totalQtyLabel.setText("0");
    totalQtyLabel.setFont(new Font(totalQtyLabel.getFont().getName(),
                                   totalQtyLabel.getFont().getStyle(),
                                   totalQtyLabel.getFont().getSize() * 3));
    Dimension d = totalQtyLabel.getPreferredSize();
    d.width = d.width * 4;
    totalQtyLabel.setPreferredSize(d);
    totalPanel.add(totalQtyLabel);
    assortedPanel = new JPanel();
    centerPanel.add(assortedPanel, BorderLayout.CENTER);
    assortedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("ASSORTED"),
                                             TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.
                                             DEFAULT_POSITION, null, null));
    assortedPanel.setLayout(new BorderLayout());
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
        "TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    assortedPanel.add(bxiToolBar, BorderLayout.NORTH);
    newBxiButton = new JButton();
    newBxiButton.setAction(bxiNewAction);
    // New, delete and clear start disabled until showStatus runs after the lookup load. Batch
    // entry stays enabled.
    newBxiButton.setEnabled(false);
    newBxiButton.setText("");
    bxiToolBar.add(newBxiButton);
    batchBxiButton = new JButton();
    batchBxiButton.setAction(bxiBatchAction);
    batchBxiButton.setText("");
    bxiToolBar.add(batchBxiButton);
    deleteBxiButton = new JButton();
    deleteBxiButton.setAction(bxiDeleteAction);
    deleteBxiButton.setText("");
    deleteBxiButton.setEnabled(false);
    bxiToolBar.add(deleteBxiButton);
    clearBxiButton = new JButton();
    clearBxiButton.setAction(bxiClearAction);
    clearBxiButton.setText("");
    clearBxiButton.setEnabled(false);
    bxiToolBar.add(clearBxiButton);
    spreadCheck = new JCheckBox();
    spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    // Starts checked, which matches bxiTable being bound to bxiTdSet below.
    spreadCheck.setSelected(true);
    bxiToolBar.add(spreadCheck);
    tableScrollPane = new TableScrollPane();
    assortedPanel.add(tableScrollPane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    detailTable = new JdbTable();
    detailTable.setName("detailTable");
    detailTable.setDataSet(productDetailSet);
    tableScrollPane.setViewportView(bxiTable);
    // The scroll pane is sized from detailTable's row height, 30 rows wide and 15 rows tall. For a
    // 16-pixel row that gives 480 by 240 pixels.
    tableScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 30,
        detailTable.getRowHeight() * 15));
    bxiTable.setDataSet(bxiTdSet);
    southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    this.getContentPane().add(southPanel, BorderLayout.SOUTH);
    westPanel = new JPanel();
    southPanel.add(westPanel, BorderLayout.WEST);
    statusPanel = new JPanel();
    // In the status bar the spacer has weight 6.0 against 0.1 for the line count, so it takes most
    // of the width and pushes the count to the right.
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout1.rowHeights = new int[] { 0, 5 };
    statusPanel.setLayout(gridBagLayout1);
    southPanel.add(statusPanel, BorderLayout.CENTER);
    statusSpacer = new JPanel();
    statusPanel.add(statusSpacer, new GridBagConstraints(1, 0, 1, 1, 6.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    statusPanel.add(lineCountLabel, new GridBagConstraints(2, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
           GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // showStatus overwrites this text with the bxiSet row count.
    lineCountValue = new JLabel();
    lineCountValue.setText("0");
    statusPanel.add(lineCountValue, new GridBagConstraints(3, 0, 1, 1, 0.1, 0.0, GridBagConstraints.CENTER,
           GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * LOC_NUM is required only when the warehouse uses locations. The flag is read from masterSet,
   * not from the row being validated.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
    // Each failure carries both the column and the form field, so the error is reported against
    // the field the user fills.
    if (row.getString("WAREH_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("WAREH_NUM"), warehNumField);
    if (BoolStr.getBoolean(masterSet.getString("LOC_ADOPTED")) &&
        row.getString("LOC_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("LOC_NUM"), locNumField);

  }

  /**
   * Runs on every add or update of a detail row, whether in the flat product set or the box set.
   * It fails with ColumnRequiredException on the first missing required field and fills in
   * numbering before the row is stored.
   */
  protected void validateDetail(DataSet detailSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
    // The branch is chosen by identity. productDetailSet rows need a product code and a quantity,
    // and bxiTdSet rows need a class, colour, box count and some quantity. Rows of any other set
    // pass through unchecked.
    if (detailSet == productDetailSet) {
      if (row.getString("PROD_CODE").length() == 0)
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"), detailTable);
      if (row.isNull("QTY"))
        throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
      // LINE_NUM is taken from the MAX_LINE_NUM aggregate plus one. A new row always gets a fresh
      // number even if one was copied in, so with lines 1, 2 and 4 present the next row gets 5. On
      // an empty set this relies on the aggregate returning zero.
      if (row.isNull("LINE_NUM") || detailSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", detailSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      if (row.isNull("ROW_NUM"))
        row.setBigDecimal("ROW_NUM", detailSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
    }
    else if (detailSet == bxiTdSet) {
      if (row.getString("PROD_CLS_CODE").length() == 0)
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), bxiTable);
      // COLOR_ID is tested but COLOR_CODE is reported, because COLOR_ID is hidden in the grid.
      if (row.isNull("COLOR_ID"))
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), bxiTable);
      if (row.isNull("BOX"))
        throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
      // A row chosen by assortment (SAT_ID set) keeps its stored eigen string without the owner
      // prefix. Otherwise the string is calculated from the per-spec QTY cells. An empty result
      // means no quantities were entered, so the row is rejected.
      String s;
      if (row.isNull("SAT_ID"))
        s = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY");
      else
        s = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      if (s.length() == 0)
        throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
      if (row.isNull("LINE_NUM") || detailSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", detailSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // QTY$SUM is the sum across the expanded QTY columns. It is stored as UNIT_QTY, the quantity
      // in one box.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      // EGN_STR is rewritten with the string that was just checked, so the stored pattern matches
      // what was validated.
      row.setString("EGN_STR", s);
    }
  }

  /**
   * Builds the document in a fixed order before it is saved. First the header is posted, then a
   * single master row is inserted from it, then the box rows are posted and merged into
   * productDetailSet. The merge has to follow bxiTdSet.post(), or the edited box row would be left
   * out.
   */
  protected void beforeSave() {
    // Commits any pending header edit, so the values copied below are the current ones.
    headerSet.post();
    // Rows from an earlier save attempt are deleted and merged away, so masterSet and
    // productDetailSet start empty before they are rebuilt.
    masterSet.deleteAllRows();
    masterSet.mergeChanges(false);
    productDetailSet.deleteAllRows();
    productDetailSet.mergeChanges(false);
    // insertRow fires MasterDataSetEditListener.inserted, which fills UNIT_ID, UNIT_CODE and
    // UNIT_NAME from the session before the warehouse is copied.
    masterSet.insertRow(false);
    masterSet.setBigDecimal("WAREH_ID", headerSet.getBigDecimal("WAREH_ID"));
    masterSet.setString("WAREH_NUM", headerSet.getString("WAREH_NUM"));
    masterSet.setString("WAREH_NAME", headerSet.getString("WAREH_NAME"));
    // Every saved note gets PROGRESS "EX". The location is copied only when the warehouse uses
    // locations, and LOC_ADOPTED is stored as the literal "T" or "F".
    masterSet.setString("PROGRESS", "EX");
    if (BoolStr.getBoolean(headerSet.getString("LOC_ADOPTED"))) {
      masterSet.setString("LOC_ADOPTED", "T");
      masterSet.setBigDecimal("LOC_ID", headerSet.getBigDecimal("LOC_ID"));
      masterSet.setString("LOC_NUM", headerSet.getString("LOC_NUM"));
    }
    else
      masterSet.setString("LOC_ADOPTED", "F");
    // Posting the master row runs validateMaster on it through the edit listener.
    masterSet.post();
    // The cross-tab view is posted before its underlying bxiSet, so an edited box row goes through
    // validateDetail and is written through first.
    bxiTdSet.post();
    bxiSet.post();
    // This maps LINE_NUM in the box rows onto ROW_NUM in the detail rows, so each detail line
    // records which box line it came from.
    HashMap colNames = new HashMap();
    colNames.put("LINE_NUM", "ROW_NUM");
    // Each box row's QTY is multiplied by its BOX count and summed into productDetailSet by
    // product class, colour, spec and edition. For example, QTY 3 with BOX 2 gives 6 in the
    // matching detail row, with PROD_ID and PROD_CODE resolved for it.
    DataSetHelper.mergeTdDeltaToDataSet(bxiTdSet,
                                        new String[] { "QTY" },
                                        new String[] { "BOX" },
                                        productDetailSet,
                                        new String[] { "PROD_CLS_ID", "COLOR_ID",
                                        "SPEC_ID", "EDITION" },
                                        new String[] { "PROD_ID", "PROD_CODE" },
                                        new String[] { "QTY" },
                                        colNames);
    // Both detail sets are posted, so no edit is left open when UnPackAction builds the deltas.
    productDetailSet.post();
    detailTdSet.post();
  }

  /**
   * Builds the lookup payload handed to prepared(); the index is the contract between the two
   * methods. Slot 2 is never filled and stays null, and prepared() never reads it, so new entries
   * must keep the same index on both sides.
   */
  protected Object prepareData() throws Exception {
    // Runs on the worker, so it only gathers server data. Every Swing and data set update happens
    // later, in prepared().
    Object[] result = new Object[9];
    result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[1] = SysCodeHelper.getRecordSet("UPK_PROG");
    result[3] = ColorHelper.getRecordSet();
    result[4] = SpecHelper.getRecordSet();
    // The spec values, captions and default spec number configure the SPEC_NUM expansion of both
    // cross-tab views.
    result[5] = SpecHelper.getSpecValues();
    result[6] = SpecHelper.getSpecCaptions();
    result[7] = SpecHelper.getDefaultSpecNumber();
    result[8] = SysCodeHelper.getRecordSet("EDITION");

    return result;
  }

  /**
   * Runs on the result of prepareData() after the background worker finishes. It fills the code
   * lists behind the pick-list columns and configures both cross-tab views, which share the same
   * spec captions, values and default spec number.
   */
  protected void prepared(Object result) {
    Object[] data = (Object[]) result;
    // The *_DESC, colour, spec and edition pick lists resolve against these sets, so their text
    // appears only after this load.
    DataSetHelper.loadFromRecordSet(boolSet, (RecordSet) data[0]);
    DataSetHelper.loadFromRecordSet(progressSet, (RecordSet) data[1]);
    DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) data[3]);
    DataSetHelper.loadFromRecordSet(specSet, (RecordSet) data[4]);
    DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) data[8]);
    // Both grids group their multi-line headers by SPEC_GRP_ID, using the same spec header map and
    // fixed line count.
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper
                                        .getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // Each entry is a key column followed by the columns it carries, such as
    // "PROD_CLS_CODE:*=PROD_CLS_ID;...". QTY is the value column expanded per SPEC_NUM, so the
    // grid shows one QTY column per spec value.
    detailTdSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                              "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                              "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                              "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    detailTdSet.setValueColumns(new String[] { "QTY=#S" });
    // QTY is the only value column, and it stays editable in the grid.
    detailTdSet.setEnabledValueColumns(new String[] { "QTY" });
    // SPEC_NUM is the key expanded into columns: data[5] lists its values, data[6] their captions
    // and data[7] the default.
    detailTdSet.setExpandedKeyValues((ArrayList) data[5]);
    detailTdSet.setExpandedKeyCaptions((HashMap) data[6]);
    detailTdSet.setExpandedKeyName("SPEC_NUM");
    detailTdSet.setDefaultExpandedKeyValue((Variant) data[7]);
    // The key layout for the box view differs from the detail view only by the EGN_STR group and
    // the BOX/LINE_NUM tail. mergeTdDeltaToDataSet in beforeSave relies on PROD_CLS_ID, COLOR_ID,
    // SPEC_ID and EDITION resolving the same way in both.
    bxiTdSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                           "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                           "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                           "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                           "*=BOX;REMARKS;LINE_NUM;MAX_LINE_NUM" });

    bxiTdSet.setValueColumns(new String[] { "QTY=#S" });
    bxiTdSet.setEnabledValueColumns(new String[] { "QTY" });
    bxiTdSet.setExpandedKeyValues((ArrayList) data[5]);
    bxiTdSet.setExpandedKeyCaptions((HashMap) data[6]);
    bxiTdSet.setExpandedKeyName("SPEC_NUM");
    bxiTdSet.setDefaultExpandedKeyValue((Variant) data[7]);
  }

  /**
   * Recomputes which buttons are enabled from the current data, and is called after every state
   * change. The location fields unlock only after a warehouse with a non-blank LOC_ADOPTED has
   * been chosen.
   */
  protected void showStatus() {
    // With no warehouse name or a blank LOC_ADOPTED, the location controls keep their current
    // state. Only the exact string "T" unlocks them; "F" or any other value locks them.
    if (headerSet.getString("WAREH_NAME").length() > 0 &&
        headerSet.getString("LOC_ADOPTED").trim().length() > 0) {
      if (headerSet.getString("LOC_ADOPTED").equals("T")) {
        locFindButton.setEnabled(true);
        locNumField.setEditable(true);
      }
      else {
        locFindButton.setEnabled(false);
        locNumField.setEditable(false);
      }
    }
    // The box buttons work only in the spread view. Unpack is enabled only when there is at least
    // one posted box row and a warehouse number is set.
    if (bxiTable.getDataSet() == bxiTdSet) {
      // While a row is being inserted the else branch applies, so Unpack is disabled and only New
      // stays enabled until that row is posted.
      if (bxiTdSet.getRowCount() > 0 && !bxiTdSet.isInserting()) {
        newBxiButton.setEnabled(false);
        deleteBxiButton.setEnabled(true);
        clearBxiButton.setEnabled(true);
        // With a blank warehouse number the Unpack action keeps whatever state it had.
        if (headerSet.getString("WAREH_NUM").trim().length() > 0)
          unpackAction.setEnabled(true);
      }
      else {
        unpackAction.setEnabled(false);
        newBxiButton.setEnabled(true);
        deleteBxiButton.setEnabled(false);
        clearBxiButton.setEnabled(false);

      }
    }
    else {
      newBxiButton.setEnabled(false);
      deleteBxiButton.setEnabled(false);
      clearBxiButton.setEnabled(false);
    }
    lineCountValue.setText(String.valueOf(bxiSet.getRowCount()));
    // setScale(0) with no rounding mode throws ArithmeticException if TTL_QTY has a nonzero
    // fraction.
    totalQtyLabel.setText(masterSet.getBigDecimal("TTL_QTY").setScale(0).toString());

  }

  public UnpackFrame() {
    // pack() below replaces these bounds with the preferred layout size. An exception from
    // initComponents is printed, and the frame is still packed.
    this.setBounds(0, 0, 800, 400);

    try {
      initComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private class MasterDataSetWarehNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Runs when the warehouse number changes. It resolves the warehouse unit and rejects
     * warehouses without AST_ADOPTED. It then copies the ID, name and location flag, and preloads
     * the default location (PCK_LOC_ID) when the warehouse uses locations.
     */
    @Override
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      // An empty entry clears the warehouse instead of looking it up.
      if (newValue.getString().length() == 0) {
        // A blank entry becomes an assigned null, and the warehouse ID and name are nulled with
        // it.
        newValue.setNull(Variant.ASSIGNED_NULL);
        set.setAssignedNull("WAREH_ID");
        set.setAssignedNull("WAREH_NAME");
      }
      else {
        VariantHolder vh = new VariantHolder();
        vh.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        // warehRecord may already hold the dialog's pick. The lookup is skipped when its UNIT_NUM
        // equals the typed value, which avoids a second server call after a dialog selection.
        if (warehRecord == null ||
            !warehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          try {
            // Looks up a unit of type "WH" by the typed number within the row's UNIT_ID. A false
            // result carries the server's message, which is rethrown as a DataAwareException tied
            // to warehNumField.
            if (!SysUnitHelper.get(set.getBigDecimal("UNIT_ID"),
                                   newValue.toString(), "WH",
                                   true, UnpackFrame.this, vh,
                                   messageHolder))
              throw new Exception((String) messageHolder.value);
            warehRecord = ((RecordSet) vh.value).getRecord(0);
            newValue.setString(warehRecord.getField("UNIT_NUM").getString()); //reformat
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column, warehNumField);
          }
        }
        // A second call fetches the warehouse's attributes by its UNIT_ID. AST_ADOPTED must be
        // true, or the entry is rejected with a formatted message naming the warehouse and the
        // attribute.
        Warehouse wiremethod = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class));
        RecordSet rs;
        try {
          if (!wiremethod.get(warehRecord.getField("UNIT_ID").getNumber(), vh,
                              messageHolder))
            throw new Exception((String) messageHolder.value);
          rs = (RecordSet) vh.value;
          if (BoolStr.getBoolean(rs.getRecord(0).getField("AST_ADOPTED").
                                 getString()) == false)
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"),
                                                     DataModel.getDefault().
                                                     getCaption("WAREH"),
                newValue.getString(),
                DataModel.getDefault().getCaption("WAREH.AST_ADOPTED")));
        }
        catch (Exception ex) {
          throw new DataAwareException(1004,
                                       ex.getMessage(), column, warehNumField);
        }
        // warehRecord is not cleared after use, so entering the same number again reuses it
        // without a lookup.
        set.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
        set.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
        String locAdoptedStr = rs.getRecord(0).getField("LOC_ADOPTED").
            getString();
        set.setString("LOC_ADOPTED", locAdoptedStr);
        boolean locAdopted = BoolStr.getBoolean(locAdoptedStr);
        // PCK_LOC_ID is the warehouse's default location, and null means none is set.
        BigDecimal locId = null;
        if (rs.getRecord(0).getField("PCK_LOC_ID").isNull() == false)
          locId = rs.getRecord(0).getField("PCK_LOC_ID").getNumber();
        if (locAdopted == true) {
          if (locId != null) {
            set.setBigDecimal("LOC_ID", locId);
            Location wiremethod1 = (new RMIProxy(
                Consumer.getDefaultConsumer().
                getSession()).newStub(Location.class));
            // rs is reused as the output holder for the location call. Its warehouse record has
            // already been read above, so clearing it loses nothing still needed.
            rs.clear();
            vh.value = rs;
            try {
              if (!wiremethod1.get(set.getBigDecimal("WAREH_ID"), locId,
                                   vh, messageHolder))
                throw new Exception((String) messageHolder.value);
              locRecord = ((RecordSet) vh.value).getRecord(0);
            }
            catch (Exception ex) {
              throw new DataAwareException(1004,
                                           ex.getMessage(),
                                           column, locNumField);
            }
            // Setting LOC_NUM fires the location listener while locRecord still holds this record,
            // so that listener can fill LOC_ID and LOC_NAME without another lookup.
            set.setString("LOC_NUM", locRecord.getField("LOC_NUM").getString());
          }
          else {
            // A location-using warehouse without a default leaves all location fields null for the
            // user to fill.
            set.setAssignedNull("LOC_ID");
            set.setAssignedNull("LOC_NUM");
            set.setAssignedNull("LOC_NAME");
          }
        }
        else {
          // For a warehouse without locations, LOC_NUM and LOC_NAME are nulled. beforeSave copies
          // LOC_ID only when LOC_ADOPTED is true.
          set.setAssignedNull("LOC_NUM");
          set.setAssignedNull("LOC_NAME");
        }
        // locRecord is cleared so a later manual location entry is not matched against this
        // default.
        locRecord = null;
        showStatus();

      }
    }
  }

  /**
   * Opens the owner's warehouse picker. The chosen record is cached in warehRecord so the change
   * listener can skip its own lookup.
   */
  private class MasterDataSetWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * The picker lists warehouses of type "WH" for the session's owner unit. On a pick it caches
     * the Record in warehRecord and returns its UNIT_NUM, which then goes through the change
     * listener. Cancelling returns null.
     */
    public Variant customEdit(DataSet set, Column column) {
      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(UnpackFrame.this,
          (BigDecimal) (Consumer.getDefaultConsumer().getEnv("OWNER_ID")),
          "WH", null, false, true)) != null) {
        warehRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(warehRecord.getField("UNIT_NUM").getString());
        return value;
      }
      else
        return null;
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Nothing happens without a product class. Otherwise the picker lists that class's editions,
     * the pick is kept in editionRecord, and its EDITION string becomes the new value.
     */
    public Variant customEdit(DataSet set, Column column) {
      if (set.isNull("PROD_CLS_ID"))
        return null;
      RecordSet rs;
      if ( (rs = EditionInProductSelectDialog.select(UnpackFrame.this,
          set.getBigDecimal("PROD_CLS_ID"),
          false)) != null) {
        editionRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(editionRecord.getField("EDITION").
                        getString());
        return value;
      }
      else
        return null;
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // Forwards to the detail EDITION picker with the box row, so the choice is limited to that
      // row's product class.
      return productDetailSet.getColumn("EDITION").getColumnCustomEditListener().
          customEdit(set, column);
    }
  }

  private class MasterDataSetUpkrNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Lists personnel of type "EM" within the row's UNIT_ID and caches the pick in personnelRecord
     * for the change listener.
     */
    public Variant customEdit(DataSet set, Column column) {
      RecordSet rs;
      if ( (rs = SysOwnerPersonnelSelectDialog.select(UnpackFrame.this,
          set.
          getBigDecimal(
          "UNIT_ID"),
          "EM", null, false,
          true)) != null) {
        personnelRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(personnelRecord.getField("PRSNL_NUM").
                        getString());
        return value;
      }
      else
        return null;
    }
  }

  /**
   * Runs when a location number changes, whether typed or picked. A cached locRecord with the same
   * LOC_NUM is used as is; otherwise the location is looked up within the current WAREH_ID. The
   * cache is always cleared afterwards.
   */
  private class MasterDataSetLocNumColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        set.setAssignedNull("LOC_ID");
        set.setAssignedNull("LOC_NAME");
      }
      else {
        if (locRecord == null ||
            !locRecord.getField("LOC_NUM").getString().equals(newValue.getString())) {
          Location wiremethod = (new RMIProxy(
              Consumer.getDefaultConsumer().
              getSession()).newStub(Location.class));
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          try {
            // The lookup is scoped to the row's WAREH_ID, so the same location number can resolve
            // differently per warehouse. Failures are reported at locNumField.
            if (!wiremethod.get(set.getBigDecimal("WAREH_ID"),
                                newValue.getString(),
                                vh, messageHolder))
              throw new Exception((String) messageHolder.value);
            locRecord = ((RecordSet) vh.value).getRecord(0);
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         locNumField);
          }
        }
        // At this point locRecord is either the cached pick or the result of the lookup just made.
        set.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID").getNumber());
        set.setString("LOC_NAME", locRecord.getField("LOC_NAME").getString());
        locRecord = null;
      }
    }
  }

  private class MasterDataSetLocNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      RecordSet rs;
      // The picker lists the locations of headerSet's warehouse, even when the column being edited
      // belongs to masterSet. The pick is cached in locRecord and its LOC_NUM returned.
      if ( (rs = LocationSelectDialog.select(UnpackFrame.this,
                                             headerSet.getBigDecimal("WAREH_ID"),
          null, false,
          false)) != null) {
        locRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(rs.getRecord(0).getField("LOC_NUM").
                        getString());
        return value;
      }
      else
        return null;
    }
  }

  /**
   * Works the same way as the location listener, but for the unpacker's personnel number, searched
   * within the row's UNIT_ID.
   */
  private class MasterDataSetUpkrNumColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        set.setAssignedNull("UPKR_ID");
        set.setAssignedNull("UPKR_NAME");
      }
      else {
        // A personnel record cached by the picker is reused only when its PRSNL_NUM equals the
        // entry; otherwise the number is looked up.
        if (personnelRecord == null ||
            !personnelRecord.getField("PRSNL_NUM").getString().equals(newValue.
            getString())) {
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          try {
            if (!SysPersonnelHelper.get(set.
                                        getBigDecimal("UNIT_ID"),
                                        newValue.
                                        toString(),
                                        "EM", true,
                                        UnpackFrame.this, vh,
                                        messageHolder))
              throw new Exception( (String) messageHolder.value);
            personnelRecord = ( (RecordSet) vh.value).getRecord(0);
            newValue.setString(personnelRecord.getField("PRSNL_NUM").getString()); //reformat
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column,
                                         locNumField);
          }
        }
        // PRSNL_ID and FULL_NAME become UPKR_ID and UPKR_NAME, and the cache is then cleared.
        set.setBigDecimal("UPKR_ID", personnelRecord.getField("PRSNL_ID").getNumber());
        set.setString("UPKR_NAME", personnelRecord.getField("FULL_NAME").getString());
        personnelRecord = null;
      }
    }
  }

  private class MasterDataSetEditListener
      extends EditAdapter {
    @Override
    public void adding(DataSet set, ReadWriteRow row) throws Exception {
      validateMaster(set, row);
    }

    @Override
    public void updating(DataSet set, ReadWriteRow row, ReadRow oldRow) throws
        Exception {
      validateMaster(set, row);
    }

    /**
     * A new master row takes the owner unit from the client session environment.
     */
    public void inserted(DataSet set) {
      set.setBigDecimal("UNIT_ID", (BigDecimal) (Consumer.getDefaultConsumer().
          getEnv("OWNER_ID")));
      set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));

    }
  }

  /**
   * The box set reuses the listeners of the same-named detail columns, so both views resolve codes
   * identically.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      return productDetailSet.getColumn("COLOR_CODE").getColumnCustomEditListener().
          customEdit(set, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      // Forwards to the detail COLOR_ID listener with the box set, so colour entry resolves the
      // class and colour pair on box rows too.
      productDetailSet.getColumn("COLOR_ID").getColumnChangeListener().
          validate(set, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      // Class code changes on box rows resolve through the detail class listener, including its
      // single-colour and single-edition defaults.
      productDetailSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
          validate(set, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // Opens the same product class picker, which caches the chosen record in prodClsRecord for
      // the class change listener.
      return productDetailSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().
          customEdit(set, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      // Product code changes resolve through the detail product listener. That also covers the
      // PROD_CODE the keys-validate listener writes onto bxiSet.
      productDetailSet.getColumn("PROD_CODE").getColumnChangeListener().
          validate(set, column, newValue);
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      RecordSet rs;
      // Any product class can be picked. The Record is cached in prodClsRecord, so the class
      // change listener applies it and skips its own lookup.
      if ((rs = ProductClassSelectDialog.select(UnpackFrame.this,
          null, false, false)) != null) {
        prodClsRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(rs.getRecord(0).getField("PROD_CLS_CODE").
                        getString());
        return value;
      }
      else
        return null;

    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      RecordSet rs;
      // Without a class, the picker lists all product colours, and its record also supplies the
      // class columns that the colour listener fills in. With a class, only that class's colours
      // are offered.
      if (set.isNull("PROD_CLS_ID")) {
        rs = ProductColorSelectDialog.select(UnpackFrame.this, null,
                                             false,
                                             false);
      }
      else {
        rs = ColorInProductSelectDialog.select(UnpackFrame.this,
                                               set.getBigDecimal("PROD_CLS_ID"),
                                               false);
      }
      if (rs != null) {
        colorRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(rs.getRecord(0).getField("COLOR_CODE").getString());
        return value;
      }
      else
        return null;

    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      RecordSet rs;
      // Caches the picked product in productRecord, so the PROD_CODE change listener applies it
      // without a server lookup.
      if ((rs = ProductSelectDialog.select(UnpackFrame.this,
          null, false, false)) != null) {
        productRecord = rs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(productRecord.getField("PROD_CODE").getString());
        return value;
      }
      else
        return null;
    }
  }

  /**
   * When the product record comes from the picker dialog, the lookup is skipped. A typed code is
   * resolved by number. The finally block clears the cache even if a setter throws, so a stale
   * record cannot leak into the next edit.
   */
  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      String prodCode = newValue.getString();
      // A blank code nulls every column derived from the product, so no stale class, colour, spec
      // or edition remains.
      if (prodCode.length() == 0) {
        set.setAssignedNull("PROD_ID");
        set.setAssignedNull("PROD_CLS_ID");
        set.setAssignedNull("PROD_CLS_CODE");
        set.setAssignedNull("PROD_NAME");
        set.setAssignedNull("COLOR_ID");
        set.setAssignedNull("SPEC_GRP_ID");
        set.setAssignedNull("QTY_DIGIT");
        set.setAssignedNull("SPEC_ID");
        set.setAssignedNull("EDITION");
      }
      else {
        // Only a typed code reaches this lookup, because a picker choice arrives with
        // productRecord already set.
        if (productRecord == null) {
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          // getByNumber resolves the typed code, and a false result is rethrown with the server
          // message.
          if (!ProductHelper.getByNumber(
              prodCode,
              true, UnpackFrame.this, vh,
              messageHolder))
            throw new Exception( (String) messageHolder.value);
          productRecord = ( (RecordSet) vh.value).getRecord(0);
          // The entered value is replaced by the PROD_CODE string from the record.
          newValue.setString(productRecord.getField("PROD_CODE").getString());
        }
        // productRecord stays set while these columns are written. The class and colour listeners
        // fired by PROD_CLS_CODE and COLOR_ID see it and do nothing.
        try {
          set.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID").getNumber());
          set.setBigDecimal("PROD_CLS_ID", productRecord.getField("PROD_CLS_ID").getNumber());
          set.setString("PROD_CLS_CODE", productRecord.getField("PROD_CLS_CODE").getString());
          set.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
          set.setBigDecimal("QTY_DIGIT", productRecord.getField("QTY_DIGIT").getNumber());
          set.setBigDecimal("COLOR_ID", productRecord.getField("COLOR_ID").getNumber());
          set.setString("SPEC_GRP_ID", productRecord.getField("SPEC_GRP_ID").getString());
          set.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID").getNumber());
          set.setString("EDITION", productRecord.getField("EDITION").getString());
        }
        finally {
          productRecord = null;
        }
      }
    }
  }

  /**
   * Does nothing while a product or colour record is being applied. Those listeners set
   * PROD_CLS_CODE themselves, and a second lookup would overwrite their values.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) throws
        Exception {
      if (productRecord == null && colorRecord == null) {
        String prodClsCode = newValue.getString();
        // A blank class code nulls the class columns and the colour and edition derived from them.
        if (prodClsCode.length() == 0) {
          set.setAssignedNull("PROD_CLS_ID");
          set.setAssignedNull("PROD_NAME");
          set.setAssignedNull("SPEC_GRP_ID");
          set.setAssignedNull("QTY_DIGIT");
          set.setAssignedNull("COLOR_ID");
          set.setAssignedNull("EDITION");
        }
        else {
          // Without a picker choice the class is looked up by code. The holder carries a
          // two-element array, of which only element 0 is created and read.
          if (prodClsRecord == null) {
            VariantHolder vh = new VariantHolder();
            TransientRecordSet[] trsets = new TransientRecordSet[2];
            trsets[0] = new TransientRecordSet();
            vh.value = trsets;
            VariantHolder messageHolder = new VariantHolder();
            if (!ProductClassHelper.get(
                prodClsCode,
                true, UnpackFrame.this, vh,
                messageHolder))
              throw new Exception( (String) messageHolder.value);
            prodClsRecord = ( (RecordSet[]) vh.value)[0].getRecord(0);
            newValue.setString(prodClsRecord.getField("PROD_CLS_CODE").getString()); //reformat
          }
          // prodClsRecord stays set while these columns are written, so the COLOR_ID listener
          // fired by the colour setter skips its own lookup.
          try {
            set.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField("PROD_CLS_ID").getNumber());
            set.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME").getString());
            set.setString("SPEC_GRP_ID", prodClsRecord.getField("SPEC_GRP_ID").getString());
            set.setBigDecimal("QTY_DIGIT", prodClsRecord.getField("QTY_DIGIT").getNumber());
            BigDecimal colorId = null;
            // Colour and edition are filled in only when the class allows a single one and defines
            // it. Multi-colour or multi-edition classes leave the choice to the user.
            if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR").
                                    getString()) &&
                !prodClsRecord.getField("COLOR_ID").isNull())
              colorId = prodClsRecord.getField("COLOR_ID").getNumber();
            String edition = null;
            if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION").
                                    getString()) &&
                !prodClsRecord.getField("EDITION").isNull())
              edition = prodClsRecord.getField("EDITION").getString();

            // For example, a class with MULTI_COLOR false and COLOR_ID 12 sets the row's COLOR_ID
            // to 12. With MULTI_COLOR true the row's COLOR_ID is left unchanged.
            if (colorId != null)
              set.setBigDecimal("COLOR_ID", colorId);
            if (edition != null)
              set.setString("EDITION", edition);
          }
          finally {
            prodClsRecord = null;
          }
        }
      }
    }
  }

  /**
   * Runs only when a colour is entered directly, not during product or class propagation. A colour
   * needs a product class first; the product-class/colour pair is then looked up to fill any
   * missing class fields and a fixed edition.
   */
  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) throws
        RemoteException {
      if (productRecord == null && prodClsRecord == null) {
        // Clearing the colour changes nothing else on the row.
        if (newValue.isNull()) {
          ;
        }
        else {
          // On entry, colorRecord can only have been set by the colour picker. Without it, the
          // class must already be chosen and the pair is looked up.
          if (colorRecord == null) {
            if (set.isNull("PROD_CLS_ID")) {
              throw new ColumnRequiredException(set.getColumn("PROD_CLS_CODE"));
            }
            BigDecimal colorId = newValue.getBigDecimal();
            VariantHolder messageHolder = new VariantHolder();
            VariantHolder rsHolder = new VariantHolder();
            // The pair of PROD_CLS_ID and COLOR_ID is looked up. A false result becomes a
            // RuntimeException with the server message.
            if (!ProductColorHelper.get(new Object[] {
                                        set.getBigDecimal("PROD_CLS_ID"),
                                        colorId}, rsHolder, messageHolder))
              throw new RuntimeException((String) messageHolder.value);
            else {
              colorRecord = ( (RecordSet) rsHolder.value).getRecord(0);
            }
          }
          try {
            // This branch is reached only with a picker record, since a null class without one
            // fails above. The colour record then supplies the class columns, and the class
            // listener stays out because colorRecord is non-null.
            if (set.isNull("PROD_CLS_ID")) {
              set.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
              set.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
              set.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
              set.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
              set.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
            }
            String edition = null;
            // The edition is overwritten only when the colour fixes one that differs from the
            // current value, which avoids a redundant column change.
            if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").
                                    getString()) &&
                !colorRecord.getField("EDITION").isNull() &&
                !colorRecord.getField("EDITION").getString().equals(set.
                getString("EDITION")))
              edition = colorRecord.getField("EDITION").getString();

            if (edition != null)
              set.setString("EDITION", edition);
          }
          finally {
            // colorRecord is cleared even when a setter throws.
            colorRecord = null;
          }
        }
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    /**
     * After the cross-tab keys change, the concrete product is resolved from class, colour,
     * "#"-prefixed spec number and edition. Without a class or a spec number, PROD_CODE is
     * cleared.
     */
    public void validate(TdDataSet tdSet, ReadWriteRow row) {
      if (row.getString("PROD_CLS_CODE").length() == 0 ||
          row.getString("SPEC_NUM").length() == 0)
        tdSet.getDataSet().setAssignedNull("PROD_CODE");
      else {
        VariantHolder vh = new VariantHolder();
        vh.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        try {
          // A silent lookup, with false and no parent window. Its key is class code, colour code,
          // "#" followed by SPEC_NUM, and edition.
          if (!ProductHelper.getByNumber(
              new Object[] {row.getString("PROD_CLS_CODE"),
              row.getString("COLOR_CODE"),
              "#" + row.getString("SPEC_NUM"),
              row.getString("EDITION")},
              false, null, vh,
              messageHolder))
            throw new Exception( (String) messageHolder.value);
          // productRecord is left set, so the PROD_CODE change listener fired by the next setter
          // applies it without a second lookup and then clears it.
          productRecord = ( (RecordSet) vh.value).getRecord(0);
          tdSet.getDataSet().setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        }
        catch (Exception ex) {
          // Lookup failures are rethrown as DataSetException with the server message.
          throw new DataSetException(ex.getMessage());
        }
      }
    }
  }

  /**
   * This is only a preview of the running total in the label. Zero values are ignored. For
   * example, SUM_QTY 4 before the edit, a new QTY of 2 and BOX 3 show 18. The total stored on save
   * comes from the merge.
   */
  private class BxiTdDataSetQtyColumnChangeListenerListener
        extends ColumnChangeAdapter {
     public void validate(DataSet set, Column column, Variant newValue) {
       if (column.getColumnName().equals("QTY") &&
               !newValue.isNull() &&
               newValue.
               getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
         BigDecimal sumQty = set.getBigDecimal("SUM_QTY").add(newValue.
                 getBigDecimal());
         // Without a BOX value there is nothing to multiply, so the label is left as it is.
         if (set.isNull("BOX"))
           return;
         BigDecimal box = set.getBigDecimal("BOX");
         totalQtyLabel.setText(sumQty.multiply(box).setScale(0).toString());
       }
       else if (column.getColumnName().equals("BOX") &&
               !newValue.isNull() &&
               newValue.
               getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
         BigDecimal box = newValue.getBigDecimal();
         // A BOX change needs a QTY on the row. The total is SUM_QTY times the new box count, so
         // SUM_QTY 5 with BOX 4 shows 20.
         if (set.isNull("QTY"))
           return;
         BigDecimal sumQty = set.getBigDecimal("SUM_QTY");
         totalQtyLabel.setText(sumQty.multiply(box).setScale(0).toString());

       }
     }
  }

  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
    /**
     * A failed colour lookup leaves COLOR_CODE unset rather than stopping the row load. The QTY
     * cells are always rebuilt from EGN_STR.
     */
    public void loadRow(int row, ReadWriteRow rowData) {
      try {
        rowData.setString("COLOR_CODE",
                          ColorHelper.getByColorId(rowData.getBigDecimal(
            "COLOR_ID")).getField("COLOR_CODE").getString());
      }
      catch (Exception ex) {
      }
      // fillInEigenString writes the stored pattern into the row's QTY cells, which is how saved
      // box rows reappear in the cross-tab view.
      SpecHelper.fillInEigenString(rowData.getString("EGN_STR"), rowData, "QTY",
                                   true);
    }
  }

  private class BxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) {
      // Choosing an assortment fills the QTY cells from its eigen string. Any manual change to a
      // QTY$ cell then drops the assortment, because the row no longer matches it.
      if (column.getColumnName().equals("SAT_NUM")) {
        // SAT_ID is cleared first, so a blank SAT_NUM leaves the row with no assortment.
        set.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0)
          return;
        // The assortment is looked up by number within the row's spec group. Its eigen string
        // fills the QTY cells and is stored with its SAT_ID.
        Record sat = SatHelper.getBySatNumber(set.getString("SPEC_GRP_ID"),
                                              newValue.getString());
        String s = sat.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(s, set, "QTY", true);
        set.setBigDecimal("SAT_ID", sat.getField("SAT_ID").getNumber());
        set.setString("EGN_STR", s);

      }
      else if (column.getColumnName().startsWith("QTY$")) {
        // Only a real change drops the assortment: null versus non-null, or a numerically
        // different value. For example, a cell holding 2 that is set to 2.0 keeps it, while
        // setting it to 3 clears SAT_ID and SAT_NUM.
        if (!set.isNull("SAT_ID") &&
            (newValue.isNull() != set.isNull(column.getColumnName()) ||
             !newValue.isNull() &&
             newValue.getBigDecimal().compareTo(set.getBigDecimal(column.getColumnName()))
             != 0)) {
          set.setAssignedNull("SAT_ID");
          set.setAssignedNull("SAT_NUM");
        }
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdSet, ReadWriteRow row) {
      // Box rows resolve their product with the same logic as detail rows. The box view is passed
      // in, so PROD_CODE is set on bxiSet.
      detailTdSet.getKeysValidateListener().validate(tdSet, row);
    }
  }

  private class DetailSpreadedCheckActionListener
      implements ActionListener {
    /**
     * The pending edit is posted before switching views. If posting fails, the checkbox is flipped
     * back and the error is reported through the registered exception listeners, or rethrown when
     * none are registered.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        // Posts whichever set the table currently shows, the cross-tab view or the raw rows.
        bxiTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        // Flipping the checkbox back keeps it in step with the view that is still shown.
        spreadCheck.setSelected(!spreadCheck.isSelected());
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(bxiSet, bxiTable, ex));
        else
          throw ex;
        return;
      }

      // In spread mode the table shows the cross-tab view over bxiSet. Unspread detaches it and
      // shows the raw rows read-only.
      if (spreadCheck.isSelected()) {
        bxiTdSet.setDataSet(bxiSet);
        bxiTable.setDataSet(bxiTdSet);
        dataSetMap.put(productDetailSet, detailTdSet);
        // Only the cross-tab view is editable; the raw rows are shown read-only.
        bxiTable.setEditable(true);
        showStatus();
      }
      else {
        bxiTdSet.setDataSet(null);
        bxiTable.setDataSet(bxiSet);
        dataSetMap.remove(bxiSet);
        bxiTable.setEditable(false);
        showStatus();
      }
      // The row position is carried across from detailTable.
      bxiTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

    }
  }

  /**
   * Registered on bxiTdSet. adding and updating pass the set straight to validateDetail, and
   * modifying refreshes the buttons as soon as an edit starts.
   */
  private class DetailDataSetEditListener
      extends EditAdapter {
    public void adding(DataSet set, ReadWriteRow row) throws Exception {
      validateDetail(set, row, null);
    }

    public void updating(DataSet set, ReadWriteRow row, ReadRow oldRow) throws
        Exception {
      validateDetail(set, row, oldRow);
    }

    /**
     * Refreshing here disables Unpack while a new row is being inserted.
     */
    public void modifying(DataSet set) {
      showStatus();
    }
  }

  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Beans.isDesignTime skips loading the icon resource inside a visual builder.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The frame uses DO_NOTHING_ON_CLOSE, so this goes through internalFrameClosing and its
      // unsaved-rows prompt.
      doDefaultCloseAction();
    }
  }

  private class UnPackAction
      extends AbstractAction {
    UnPackAction() {
      super(DataModel.getDefault().getCaption("BXI_UNPACK"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
                                   "com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("BXI_UNPACK"));
    }

    /**
     * Saves in the background: beforeSave builds the master, detail and box deltas, which are sent
     * in that order as one add call.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The stub is created inside work(), so the remote call and beforeSave run on the
          // worker, not in the action handler.
          UnpackingNote batchMethod = ((new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(UnpackingNote.class)));
          VariantHolder messageHolder = new VariantHolder();
          // Slot order is master, detail, box, and that is the order the add call receives them
          // in.
          DeltaRecordSet[] arg =
            new DeltaRecordSet[] { new DeltaRecordSet(), new
            DeltaRecordSet(), new DeltaRecordSet() };
          // beforeSave runs as part of the same background run as the call, so the data sets are
          // rebuilt just before their deltas are taken.
          beforeSave();
          DataSetHelper.saveToDeltaRecordSet(masterSet, arg[0], false, false);
          DataSetHelper.saveToDeltaRecordSet(productDetailSet, arg[1], false,
                                             false);
          // The box delta is taken from the cross-tab view bxiTdSet, not from bxiSet directly.
          DataSetHelper.saveToDeltaRecordSet(bxiTdSet, arg[2], false, false);

          VariantHolder vh = new VariantHolder();
          // A false result is rethrown with the server message, which ends the run in the
          // corrector instead of the hook.
          if (!batchMethod.add(null,
                               arg,
                               new VariantHolder(),
                               vh,
                               messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // All three callbacks are cleared first, so none of them fires for the next use of the
          // shared worker.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          JOptionPane.showMessageDialog(UnpackFrame.this,
                                        DataModel.getDefault().
                                        getSentence("MSG_DONE"),
                                        UnpackFrame.this.getTitle(),
                                        1);
          // On success every set is emptied and its pending status is committed, so the form is
          // blank for the next note.
          masterSet.deleteAllRows();
          masterSet.resetPendingStatus(true);
          ProviderHelp.endResolution(masterSet);
          masterSet.mergeChanges(false);
          productDetailSet.deleteAllRows();
          productDetailSet.resetPendingStatus(true);
          ProviderHelp.endResolution(productDetailSet);
          productDetailSet.mergeChanges(false);
          bxiTdSet.deleteAllRows();
          bxiTdSet.resetPendingStatus(true);
          ProviderHelp.endResolution(bxiTdSet);
          bxiTdSet.mergeChanges(false);
          showStatus();
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable e) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          // On failure or cancel the pending status is rolled back while the rows are kept, so the
          // user can correct them and retry. Note that bxiSet is reset here while the success path
          // resets bxiTdSet.
          masterSet.resetPendingStatus(false);
          ProviderHelp.endResolution(masterSet);
          productDetailSet.resetPendingStatus(false);
          ProviderHelp.endResolution(productDetailSet);
          bxiSet.resetPendingStatus(false);
          ProviderHelp.endResolution(bxiSet);

          showStatus();
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          // Same rollback as the corrector: pending status is reset without deleting any rows.
          masterSet.resetPendingStatus(false);
          ProviderHelp.endResolution(masterSet);
          productDetailSet.resetPendingStatus(false);
          ProviderHelp.endResolution(productDetailSet);
          bxiSet.resetPendingStatus(false);
          ProviderHelp.endResolution(bxiSet);

          showStatus();
        }
      });
      wireWorker.start();
    }
  }

  private class BxiNewAction
      extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Nothing is inserted before the cross-tab view is open.
      if (!bxiTdSet.isOpen()) {
        return;
      }
      // The new row is checked by validateDetail when it is posted, which also assigns its
      // LINE_NUM.
      bxiTdSet.insertRow(false);
      showStatus();

    }
  }

  private class BxiBatchAction
      extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap m = new HashMap();
      // Each returned record carries PROD_CLS_CODE, COLOR_ID, EDITION, EGN_STR, SAT_NUM and
      // BLK_SPEC_NUM. A null result means nothing was chosen.
      RecordSet result = ProductBxiSelectDialog.select(UnpackFrame.this, null, m,
          true, false);
      if (result != null) {
        // An empty new row left in the table is discarded so that it does not fail validation when
        // the batch rows are posted.
        if (bxiTdSet.isEditingNewRow() && bxiTdSet.isNull("PROD_CLS_ID"))
          bxiTdSet.cancel();
        else
          bxiTdSet.post();
        // insertRow(false) inserts after the current row, so starting from the last row appends
        // the batch after the existing rows.
        bxiTdSet.last();
        for (int i = 0; i < result.recordCount(); i++) {
          String prodClsCode, edition, egnStr, satNum, blkSpecNum;
          BigDecimal colorId;
          prodClsRecord = result.getRecord(i);
          prodClsCode = prodClsRecord.getField("PROD_CLS_CODE").getString();
          colorId = prodClsRecord.getField("COLOR_ID").getNumber();
          edition = prodClsRecord.getField("EDITION").getString();
          egnStr = prodClsRecord.getField("EGN_STR").getString();
          satNum = prodClsRecord.getField("SAT_NUM").getString();
          blkSpecNum = prodClsRecord.getField("BLK_SPEC_NUM").getString();

          bxiTdSet.insertRow(false);
          // Each selected record becomes one box row with BOX 1. Its quantities come from the
          // assortment, a block spec number or the raw eigen string, in that order of preference.
          prodClsRecord = result.getRecord(i);
          bxiTdSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiTdSet.setBigDecimal("COLOR_ID", colorId);
          bxiTdSet.setString("EDITION", edition);
          bxiTdSet.setString("EGN_STR", egnStr);
          // A SAT_NUM value fires the cross-tab column listener, which loads that assortment's
          // quantities and SAT_ID.
          if (satNum.length() > 0)
            bxiTdSet.setString("SAT_NUM", satNum);
          else if (blkSpecNum.length() > 0)
            bxiTdSet.setString("BLK_SPEC_NUM", blkSpecNum);
          else
            SpecHelper.fillInEigenString(egnStr, bxiTdSet, "QTY", true);
          bxiTdSet.setBigDecimal("BOX", BigDecimal.ONE);
          // Each row is posted before the next is inserted, so validateDetail numbers it from the
          // current maximum. With lines up to 4, three picks get 5, 6 and 7.
          bxiTdSet.post();
        }
      }

    }
  }

  private class BxiDeleteAction
      extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!bxiTdSet.isOpen()) {
        return;
      }
      // Deletes the current cross-tab row; showStatus then disables Unpack if no rows remain.
      bxiTdSet.deleteRow();
      showStatus();
    }
  }

  private class BxiClearAction
      extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!bxiTdSet.isOpen()) {
        return;
      }
      // Removes every box row through the cross-tab view, then refreshes the buttons and line
      // count.
      bxiTdSet.deleteAllRows();
      showStatus();
    }
  }

  private class ThisInternalFrameListener
      extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Lookup data is loaded only on the first open. The frame closes if loading fails, is
      // cancelled or the user lacks the UNPACK privilege.
      if (!needsPrepare) {
        return;
      }
      // Attaches the worker to this frame's title, its south status panel and the tool bar and
      // centre panel.
      wireWorker.attachDesktop(getTitle(),
                               3,
                               southPanel,
                               new Component[] {mainToolBar, centerPanel});
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The lookups and the privilege check run in the background, in that order. A failure in
          // either goes to the corrector.
          Object result = prepareData();
          checkPrivileges();
          return result;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          needsPrepare = false;
          // Without the privilege a closing event is fired, and prepared and showStatus still run
          // afterwards on this frame.
          if (!hasPrivilege)
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          prepared(result);
          showStatus();
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
          // Failure and cancel both close the frame, and needsPrepare stays true.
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

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Unpack is enabled only while unsaved box rows exist, so the user is asked before they are
      // discarded. Option 2 or closing the dialog keeps the frame open; any other answer closes
      // it.
      if (unpackAction.isEnabled() == true) {
        int option = JOptionPane.
            showConfirmDialog(UnpackFrame.this,
                              DataModel.getDefault().getSentence(
                                  "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                              UnpackFrame.this.getTitle(),
                              JOptionPane.YES_NO_CANCEL_OPTION,
                              JOptionPane.QUESTION_MESSAGE);
        switch (option) {
          case 1:
            UnpackFrame.this.dispose();
            break;
          case -1:
          case 2:
            break;
          default:
            UnpackFrame.this.dispose();
            break;
        }
      }
      else {
        // With nothing unsaved the frame closes at once, and any running worker is interrupted
        // first.
        wireWorker.interrupt();
        UnpackFrame.this.dispose();
      }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // Floating tool bars live in their own windows. Those windows are disposed so that they do
      // not outlive the frame.
      JToolBar[] toolBars = new JToolBar[] {mainToolBar, bxiToolBar};
      for (JToolBar toolBar : toolBars) {
        Container container = toolBar.getTopLevelAncestor();
        if (container instanceof Window) {
          ((Window) container).dispose();
        }
      }
    }
  }

}

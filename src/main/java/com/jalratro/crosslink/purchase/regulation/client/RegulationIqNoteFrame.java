/*
 * Edits RegulationIqNote documents in a Swing master-detail frame with a header row, product lines
 * in detailDataSet and box lines in bxiDetailDataSet. The box lines are shown through the
 * bxiTdDataSet pivot, and the product lines can be shown through spreadTdDataSet. prepareData
 * gathers lookup sets and per-type parameters, and prepared loads them and sets up both pivots.
 * Column listeners fill dependent columns from a record that a picker, input panel or key check
 * leaves in a shared current*Record field, and they clear it after use. showRowStatus enables the
 * nine document actions from PROGRESS, SUSPENDED, CANCELLED and user rights, and runRiqAction runs
 * them on the server.
 */
package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.regulation.intf.RegulationIqNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Extends MasterDetailFrame, which supplies masterDataSet, detailDataSet, the list and detail
 * components, the worker and the protected hooks overridden below. On top of the base frame's
 * single product grid, it adds a second detail grid for box lines and keeps the two kinds of line
 * consistent.
 */
public class RegulationIqNoteFrame extends MasterDetailFrame {
  static private ResourceBundle resourceBundle = ResourceBundle
      .getBundle(RegulationIqNoteFrame.class.getPackage().getName() + ".Res");

  /**
   * Note types loaded from data[0] in prepared. It backs the pick list of RIQ_TYPE_DESC and
   * supplies RiqTypeControl's per-type flags. When it holds exactly one row, it also gives the
   * default type of a new note.
   */
  private StorageDataSet riqTypeDataSet;

  /**
   * BOOLEAN system codes from data[1]. Four master pick lists read it, BXI_ENABLED_DESC,
   * EFFECTIVE_DESC, SUSPENDED_DESC and CANCELLED_DESC, and each maps a CODE to its DESCRIPTION.
   */
  private StorageDataSet sysCodeDataSet;

  /**
   * RIQ_PROG codes from data[2]. Its pick list turns PROGRESS into the PROGRESS_DESC shown in the
   * status bar.
   */
  private StorageDataSet progressDataSet;

  /**
   * The colour, spec, edition and set lookups (data[3], data[4], data[5] and data[9]) are shared
   * by the product and box datasets, so one load serves the code and name pick lists of both
   * grids.
   */
  private StorageDataSet colorDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet editionDataSet;

  private StorageDataSet satDataSet;

  /**
   * Storage for the box lines, never shown directly. bxiTdDataSet pivots it for bxiTable, and the
   * pivot's load and store listeners reset it so that values filled in while loading do not count
   * as edits.
   */
  private StorageDataSet bxiDetailDataSet;

  private JLabel riqNumLabel;

  private JdbTextField riqNumField;

  private JLabel docDateLabel;

  private JdbTextField docDateField;

  private JLabel riqTypeLabel;

  private JdbComboBox riqTypeCombo;

  private JLabel effDateLabel;

  private JLabel expdDateLabel;

  private JLabel ttlQtyLabel;

  private JdbLabel qtySumLabel;

  private JCheckBox productInputCheck;

  private JCheckBox spreadOutCheck;

  private JPanel bxiPanel;

  private JToolBar bxiToolBar;

  private JButton bxiNewButton;

  private JButton bxiBatchButton;

  private JButton bxiDeleteButton;

  private JButton bxiClearButton;

  private JCheckBox bxiInputCheck;

  private JCheckBox assisInfoCheck;

  private TableScrollPane bxiScrollPane;

  /**
   * Pivot over detailDataSet that spreads QTY across one column per spec number. It has no source
   * until the spread-out check binds it. Its key check turns class, colour, spec number and
   * edition into a PROD_CODE.
   */
  private TdDataSet spreadTdDataSet;

  private JdbTable bxiTable;

  /**
   * Pivot over bxiDetailDataSet and the dataset behind bxiTable. linkDetailDataSets registers it
   * as a second detail dataset, and prepareData gives it a four-column key. The box input listener
   * locates lines on the same four columns.
   */
  private TdDataSet bxiTdDataSet;

  private JPanel bxiSouthPanel;

  private JPanel bxiTotalPanel;

  private JLabel ttlBoxCaption;

  private JdbLabel boxSumLabel;

  private JPanel rowCountPanel;

  private JLabel rowCountCaption;

  private JLabel rowCountLabel;

  private JPanel basicInfoPanel;

  private JLabel basicTtlQtyLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlBoxLabel;

  private JdbTextField ttlBoxField;

  private JLabel ttlFrzQtyLabel;

  private JdbTextField ttlFrzQtyField;

  private JLabel ttlFrzBoxLabel;

  private JdbTextField ttlFrzBoxField;

  private JLabel ttlAllocQtyLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JPanel basicFillerPanel;

  private JLabel bxiEnabledLabel;

  private JdbComboBox bxiEnabledCombo;

  private JPanel remarksPanel;

  private JScrollPane remarksScrollPane;

  private JdbTextArea remarksArea;

  private JPanel assistPanel;

  private PssInfoPanel pssInfoPanel;

  private ProductInputPanel productInputPanel;

  private JPanel bxiInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private JMenuItem confirmMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem reuseMenuItem;

  private JMenuItem closeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem abolishMenuItem;

  private JPanel statusPanel;

  private JdbLabel progressDescLabel;

  private JLabel suspendedLabel;

  private JLabel cancelledLabel;

  private JPanel oprPanel;

  private JLabel oprCaption;

  private JdbLabel oprNumLabel;

  private JdbLabel oprNameLabel;

  private JLabel chkrCaption;

  private JdbLabel chkrNameLabel;

  private JPanel summaryFillerPanel;

  private JLabel ttlQtyCaption;

  private JdbLabel ttlQtySumLabel;

  private JPanel footerFillerPanel;

  private JPanel controlInfoPanel;

  private JPanel controlFillerPanel;

  private JdbDatePicker effDatePicker;

  private JdbDatePicker expdDatePicker;

  private JdbTextField ttlAllocQtyField;

  private JLabel ttlAllocBoxLabel;

  private JdbTextField ttlAllocBoxField;

  private JdbTextField rcvWarehNameField;

  private JLabel rcvWarehNameLabel;

  private JdbButton rcvWarehFindButton;

  private JdbTextField rcvWarehNumField;

  private JPanel rcvWarehPanel;

  private JLabel rcvWarehNumLabel;

  private JLabel bxiTtlQtyLabel;

  private JdbLabel boxQtySumLabel;

  /**
   * Set in prepareData from DOC_NEGATIVE_QUANTITY_ALLOWED for the 'RIQ' document type. When false,
   * a negative QTY on a product line or a negative BOX on a box line is rejected. Zero is accepted
   * in both.
   */
  private boolean allowNegativeQty = false;

  /**
   * The two lock-at-wrong-formula flags come from their parameters for 'RIQ'. prepared hands them
   * unchanged to the product and box input panels.
   */
  private boolean productFreezeAtWrong;

  private boolean bxiFreezeAtWrong;

  /**
   * Product record waiting for the PROD_CODE listener. Pickers, the product input panel,
   * detailBatch and the spread key check set it before PROD_CODE is written, so the listener can
   * skip its own lookup. While it is non-null, the class and colour listeners ignore the changes
   * the product fill makes. The PROD_CODE listener clears it after filling a non-empty code.
   */
  private Record currentProdRecord = null;

  /**
   * Colour record chosen in a colour picker. The COLOR_ID listener uses it in place of a lookup
   * and clears it in its finally block. While it is non-null, the class code listener leaves the
   * row alone, so class columns copied from the colour do not reset colour and edition.
   */
  private Record currentColorRecord = null;

  /**
   * Spec record chosen in the bulk spec picker. The BLK_SPEC_NUM branch of the box column listener
   * takes SPEC_ID from it and then sets it back to null. A typed bulk spec number is looked up
   * instead.
   */
  private Record currentSpecRecord = null;

  /**
   * Class record waiting for the class code listener. It is set by the class picker, the box input
   * listener and the box batch action. While it is non-null, the COLOR_ID listener ignores colour
   * changes, so a colour copied from the class inside the class listener is not looked up again.
   */
  private Record currentProdClsRecord = null;

  /**
   * Warehouse record chosen in the warehouse picker. The RCV_WAREH_NUM listener reuses it when its
   * UNIT_NUM matches the entered value, and clears it after filling RCV_WAREH_ID and
   * RCV_WAREH_NAME.
   */
  private Record currentUnitRecord = null;

  /**
   * From DOC_BXI_UNIT_VISIBLE. When false, prepared hides the BXI_UNIT_CODE and BXI_UNIT_NAME
   * columns of the box grid.
   */
  private boolean bxiUnitVisible = false;

  /**
   * From FREE_PRODUCT_BXI_ENABLED, and true until prepareData runs. When false, validateDetail
   * requires a set (SAT_ID) on every box line. It also feeds bxiDetailVisible in prepared.
   */
  private boolean freeBxiEnabled = true;

  /**
   * From BULK_PRODUCT_BXI_ENABLED. When true, prepared shows the bulk spec columns and enables
   * bulk lines in the box input panel. The box batch dialog receives it as the BULK_BXI_ENABLED
   * option.
   */
  private boolean bulkBxiEnabled = true;

  /**
   * PRODUCT_BXI_DISPLAY_MODE for 'RIQ', compared without regard to case. 'N' and 'B' make SAT_NAME
   * visible. A missing value is stored as an empty string, which matches neither.
   */
  private String bxiDisplayMode = "";

  /**
   * Raw ASSORTED_STOCK_UNIT_UNBINDING value, read without a per-type lookup. validateDetail
   * compares it with 'N' and 'S' to decide whether an eigen string keeps its owner, and null
   * behaves like 'N'.
   */
  private String assortedUnbinding = null;

  /**
   * Formula for 'RIQ'. The same value is used to extend, fill and clear the extra product class
   * columns of both datasets, so their extra columns match.
   */
  private String productClassFormula;

  /**
   * Stock limits for the product and box input panels, looked up for 'RIQ'. prepared passes them
   * on, and nothing else here reads them.
   */
  private String productStockLimit;

  private String bxiStockLimit;



  /**
   * Length in days of the default document date range. It stays -1 when DEFAULT_DAYS_IN_DOC_FILTER
   * is missing or not a whole number, and initializeFilter then leaves the filter dates alone.
   */
  private int defaultDaysInFilter = -1;

  /**
   * Owner id read once from the default consumer's environment when the frame is built. It becomes
   * UNIT_ID of new notes and scopes the warehouse, personnel and unit lookups. validateDetail
   * compares eigen string owners against it.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  /**
   * Flags of the note type loaded last. showRowStatus and the RIQ_TYPE listener reload it, and
   * validateMaster reads rcvWarehReqd from it, so validation follows the type of the row last
   * shown or changed.
   */
  private RiqTypeControl riqTypeControl = new RiqTypeControl();

  /**
   * Each document action has a single instance, shared by its menu item and passed to
   * runRiqAction. runRiqAction picks the server method from the action's class, and showStatus and
   * showRowStatus set the enabled state.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private ReuseAction reuseAction = new ReuseAction();

  private CloseDocAction closeDocAction = new CloseDocAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  /**
   * Box grid actions. linkDetailDataSets maps them to bxiTdDataSet in the base frame's action
   * tables, alongside the product grid's new, batch, delete and clear actions. Their toolbar
   * buttons show only icons.
   */
  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  /**
   * Builds the layout, sizes the frame, and then wires the two input panels to this frame's
   * datasets. The wiring has to follow buildLayout because productInputPanel and
   * productBxiInputPanel are created there. A failure inside buildLayout is only printed.
   */
  public RegulationIqNoteFrame() {
    try {
      buildLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
    // Fills the owner columns, and the note type where possible, whenever a new master row is
    // inserted.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
        detailDataSet, null, null);
    // Applies the product input panel's records to detailDataSet, one record per product with its
    // QTY. Nothing is done when the product grid is not editable. Each line is posted on its own,
    // so records handled before a duplicate stops the loop stay applied.
    productInputPanel.listener = new ProductInputListener() {
          public void input(RecordSet records) {
            if (!detailTable.isEditable()) {
              return;
            }
            // Posting first commits any pending edit, so the locate below searches committed lines
            // and no insert starts while another row is still open.
            detailDataSet.post();
            DataRow locateRow = new DataRow(detailDataSet, "PROD_CODE");
            boolean accumulate = productInputPanel.isAccumulative();
            boolean overwrite = productInputPanel.isOverwrite();
            // For example, if a line for the product already has QTY 3 and the input brings QTY 2,
            // accumulate leaves 5 and overwrite leaves 2. A product that is not yet on the note
            // gets a new line with the input quantity.
            for (int i = 0; i < records.recordCount(); ++i) {
              BigDecimal qty;
              boolean existed = false;
              Record record = records.getRecord(i);
              currentProdRecord = record;
              String prodCode = record.getField("PROD_CODE").getString();
              qty = record.getField("QTY").getNumber();
              locateRow.setString("PROD_CODE", prodCode);
              // Locate option 32 is used to find an existing line for the product. Accumulate adds
              // the new quantity and overwrite replaces it. With neither option, a duplicate code
              // stops the whole input with an error.
              if (detailDataSet.locate(locateRow, Locate.FIRST)) {
                if (accumulate || overwrite) {
                  existed = true;
                  detailDataSet.editRow();
                  detailDataSet.setBigDecimal(
                      "QTY",
                      accumulate ? detailDataSet.getBigDecimal("QTY").add(qty)
                          : qty);
                  detailDataSet.post();
                  // The update path never rewrites PROD_CODE, so its listener does not consume the
                  // record. It is cleared here so that it cannot be applied to a later, unrelated
                  // PROD_CODE change.
                  currentProdRecord = null;
                  detailDataSet.goToRow(detailDataSet.getRow());
                } else {
                  throw new DataSetException(MessageFormat.format(DataModel
                      .getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                      DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                      prodCode));
                }
              }
              if (!existed) {
                detailDataSet.insertRow(false);
                // currentProdRecord is set again because the row insert may clear it through the
                // product listener. Setting PROD_CODE then uses this record instead of a new
                // lookup.
                currentProdRecord = records.getRecord(i);
                detailDataSet.setString("PROD_CODE", prodCode);
                detailDataSet.setBigDecimal("QTY", qty);
                detailDataSet.post();
              }
            }
          }
        };
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
        bxiTdDataSet, null, null, null, null, null);
    // Applies box input records to bxiTdDataSet. A line is matched on class, colour, edition and
    // eigen string, the four columns prepareData registers as the box key, so records with the
    // same four values update one line.
    productBxiInputPanel.listener = new ProductBxiInputListener() {
          public void input(RecordSet records) {
            if (!bxiTable.isEditable()) {
              return;
            }
            // A pending box edit is posted first, for the same reason as in the product listener.
            bxiTdDataSet.post();
            DataRow locateRow = new DataRow(bxiTdDataSet, new String[] {
                "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"
            });
            boolean accumulate = productBxiInputPanel.isAccumulative();
            boolean overwrite = productBxiInputPanel.isOverwrite();
            for (int i = 0; i < records.recordCount(); ++i) {
              BigDecimal colorId, boxNum;
              // etnStr holds the record's EGN_STR and eigenStr its BLK_SPEC_NUM. Both are needed
              // below to choose how a new line gets its spec quantities.
              String prodClsCode, colorCode, edition, etnStr, satNum, eigenStr;
              boolean existed = false;
              Record record = records.getRecord(i);
              currentProdClsRecord = record;
              prodClsCode = record.getField("PROD_CLS_CODE").getString();
              colorId = record.getField("COLOR_ID").getNumber();
              colorCode = record.getField("COLOR_CODE").getString();
              edition = record.getField("EDITION").getString();
              etnStr = record.getField("EGN_STR").getString();
              satNum = record.getField("SAT_NUM").getString();
              eigenStr = record.getField("BLK_SPEC_NUM").getString();
              boxNum = record.getField("BOX").getNumber();
              locateRow.setString("PROD_CLS_CODE", prodClsCode);
              locateRow.setBigDecimal("COLOR_ID", colorId);
              locateRow.setString("EDITION", edition);
              locateRow.setString("EGN_STR", etnStr);
              // For example, an existing line with BOX 2 and an input of BOX 3 ends at 5 with
              // accumulate and at 3 with overwrite. With neither option, a match stops the input
              // with an error naming the joined class, colour code, edition and eigen string.
              if (bxiTdDataSet.locate(locateRow, Locate.FIRST)) {
                if (accumulate || overwrite) {
                  existed = true;
                  bxiTdDataSet.editRow();
                  bxiTdDataSet
                      .setBigDecimal("BOX", accumulate ? bxiTdDataSet
                          .getBigDecimal("BOX").add(boxNum) : boxNum);
                  bxiTdDataSet.post();
                  // As on the product path, the class record is dropped because PROD_CLS_CODE is
                  // not written again on an update.
                  currentProdClsRecord = null;
                  bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
                } else {
                  throw new DataSetException(MessageFormat.format(DataModel
                      .getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                      DataModel.getDefault().getCaption("BXI"),
                      prodClsCode + colorCode + edition + etnStr));
                }
              }
              // A new line is filled class first, so its listener fills the class columns from
              // currentProdClsRecord. Colour, edition and eigen string follow in the same order as
              // the locate row.
              if (!existed) {
                bxiTdDataSet.insertRow(false);
                currentProdClsRecord = records.getRecord(i);
                bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
                bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                bxiTdDataSet.setString("EDITION", edition);
                bxiTdDataSet.setString("EGN_STR", etnStr);
                // A set number takes priority, then a bulk spec. With neither, the raw eigen
                // string fills the per-spec quantities.
                if (satNum.length() > 0)
                  bxiTdDataSet.setString("SAT_NUM", satNum);
                else if (eigenStr.length() > 0)
                  bxiTdDataSet.setString("BLK_SPEC_NUM", eigenStr);
                else
                  SpecHelper.fillInEigenString(etnStr, bxiTdDataSet, "QTY",
                      true);
                // BOX is written after the spec quantities, and the line is posted right away.
                bxiTdDataSet.setBigDecimal("BOX", boxNum);
                bxiTdDataSet.post();
              }
            }
          }
        };
  }

  /**
   * Builds the assistance info panel's unit scope from the owner's warehouses and hands that same
   * scope to both input panels. It then points all three at the note's receiving warehouse, if the
   * note has one. It runs when the assistance info or the box input panel is shown.
   */
  private void syncUnitScope() {
    // The unit scope is built once. A non-empty scope means the panels are already synchronised.
    if (pssInfoPanel.getUnitScope().recordCount() > 0)
      return;
    pssInfoPanel.addWarehouses(ownerId);
    pssInfoPanel.refreshUnitScope();
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
    productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productBxiInputPanel.refreshUnitScope();
    // The warehouse is applied only when the master has rows or a new row is being entered, and
    // only when RCV_WAREH_ID is set. An empty list with no pending insert has no row to read.
    if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
        && !masterDataSet.isNull("RCV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet
          .getBigDecimal("RCV_WAREH_ID"));
    }
  }

  /**
   * Sends the current line's keys to the assistance info panel, only while the assistance info
   * check is selected. The keys depend on the view: in spread mode a line is one class, colour and
   * edition across specs, otherwise it is one product.
   */
  private void sendPssInfoEvent() {
    if (assisInfoCheck.isSelected()) {
      HashMap keys = new HashMap();
      if (spreadOutCheck.isSelected()) {
        keys.put("PROD_CLS_ID", spreadTdDataSet.getBigDecimal("PROD_CLS_ID"));
        keys.put("COLOR_ID", spreadTdDataSet.getBigDecimal("COLOR_ID"));
        keys.put("EDITION", spreadTdDataSet.getString("EDITION"));
      } else {
        keys.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(keys);
    }
  }

  /**
   * Defines the master, product and box columns by data-model name, opens the three datasets, and
   * then creates the Swing components bound to them. Each lookup dataset is created before the
   * pick lists that refer to it. colorDataSet, specDataSet and editionDataSet are created after
   * the master opens but before the detail columns use them.
   */
  private void buildLayout() throws Exception {
    this.riqTypeDataSet = new StorageDataSet();
    this.sysCodeDataSet = new StorageDataSet();
    this.progressDataSet = new StorageDataSet();
    this.satDataSet = new StorageDataSet();
    Column col0 = new Column();
    col0.setVisible(0);
    col0.setModel("RIQ.UNIT_ID");
    Column col1 = new Column();
    col1.setVisible(0);
    col1.setModel("SYS_UNIT.UNIT_CODE");
    Column col2 = new Column();
    col2.setVisible(0);
    col2.setModel("SYS_UNIT.UNIT_NAME");
    Column col3 = new Column();
    col3.setModel("RIQ.RIQ_NUM");
    Column col4 = new Column();
    col4.setModel("RIQ.DOC_DATE");
    Column col5 = new Column();
    col5.setVisible(0);
    // RIQ_TYPE itself is hidden. The user picks RIQ_TYPE_DESC, whose pick list writes RIQ_TYPE,
    // and this listener then reloads the type flags.
    col5.addColumnChangeListener(new MasterDataSetRiqTypeColumnChangeListener());
    col5.setModel("RIQ.RIQ_TYPE");
    // The pick list matches riqTypeDataSet's RIQ_TYPE against this dataset's RIQ_TYPE and displays
    // DESCRIPTION. The combo therefore shows a description while the stored key stays in RIQ_TYPE.
    Column col6 = new Column();
    col6.setPickList(new PickListDescriptor(this.riqTypeDataSet,
        new String[] {
          "RIQ_TYPE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "RIQ_TYPE"
        }, "DESCRIPTION", true));
    col6.setModel("RIQ_TYPE.RIQ_TYPE_DESC");
    Column col7 = new Column();
    col7.setVisible(0);
    col7.setModel("RIQ.RCV_WAREH_ID");
    Column col8 = new Column();
    // The receiving warehouse number can be custom-edited. The edit listener opens a warehouse
    // picker, and the change listener checks the value and fills RCV_WAREH_ID and RCV_WAREH_NAME.
    col8.setCustomEditable(true);
    col8
        .addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    col8
        .addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    col8.setModel("RCV_WAREH.RCV_WAREH_NUM");
    Column col9 = new Column();
    col9.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column col10 = new Column();
    col10.setModel("RIQ.EFF_DATE");
    Column col11 = new Column();
    col11.setModel("RIQ.EXPD_DATE");
    Column col12 = new Column();
    col12.setVisible(0);
    // A change to BXI_ENABLED deletes the lines of the other input mode, whether it comes from the
    // combo or from a new note type.
    col12.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    col12.setModel("RIQ.BXI_ENABLED");
    // The four flag descriptions share sysCodeDataSet. Their pick lists differ only in which
    // master column receives CODE.
    Column col13 = new Column();
    col13.setPickList(new PickListDescriptor(this.sysCodeDataSet,
        new String[] {
          "CODE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "BXI_ENABLED"
        }, "DESCRIPTION", true));
    col13.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    Column col14 = new Column();
    col14.setModel("RIQ.TTL_QTY");
    Column col15 = new Column();
    col15.setModel("RIQ.TTL_BOX");
    Column col16 = new Column();
    col16.setModel("RIQ.TTL_FRZ_QTY");
    Column col17 = new Column();
    col17.setModel("RIQ.TTL_FRZ_BOX");
    Column col18 = new Column();
    col18.setModel("RIQ.TTL_ALLOC_QTY");
    Column col19 = new Column();
    col19.setModel("RIQ.TTL_ALLOC_BOX");
    Column col20 = new Column();
    col20.setVisible(0);
    col20.setModel("RIQ.OPR_ID");
    Column col21 = new Column();
    col21.setModel("OPR.OPR_NUM");
    Column col22 = new Column();
    col22.setModel("OPR.OPR_NAME");
    Column col23 = new Column();
    col23.setModel("RIQ.OP_TIME");
    Column col24 = new Column();
    col24.setVisible(0);
    col24.setModel("RIQ.CHKR_ID");
    Column col25 = new Column();
    col25.setModel("CHKR.CHKR_NUM");
    Column col26 = new Column();
    col26.setModel("CHKR.CHKR_NAME");
    Column col27 = new Column();
    col27.setModel("RIQ.CHK_TIME");
    Column col28 = new Column();
    col28.setVisible(0);
    col28.setModel("RIQ.PROGRESS");
    Column col29 = new Column();
    col29.setPickList(new PickListDescriptor(this.progressDataSet,
        new String[] {
          "CODE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "PROGRESS"
        }, "DESCRIPTION", true));
    col29.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column col30 = new Column();
    col30.setVisible(0);
    col30.setModel("RIQ.EFFECTIVE");
    Column col31 = new Column();
    col31.setPickList(new PickListDescriptor(this.sysCodeDataSet,
        new String[] {
          "CODE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "EFFECTIVE"
        }, "DESCRIPTION", true));
    col31.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column col32 = new Column();
    col32.setVisible(0);
    col32.setModel("RIQ.SUSPENDED");
    Column col33 = new Column();
    col33.setPickList(new PickListDescriptor(this.sysCodeDataSet,
        new String[] {
          "CODE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "SUSPENDED"
        }, "DESCRIPTION", true));
    col33.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column col34 = new Column();
    col34.setVisible(0);
    col34.setModel("RIQ.CANCELLED");
    Column col35 = new Column();
    col35.setPickList(new PickListDescriptor(this.sysCodeDataSet,
        new String[] {
          "CODE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "CANCELLED"
        }, "DESCRIPTION", true));
    col35.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column col36 = new Column();
    col36.setModel("RIQ.REMARKS");
    // TTL_QTY_SUM sums TTL_QTY over all master rows and feeds ttlQtySumLabel in the form footer.
    Column col37 = new Column();
    col37.setModel("RIQ.TTL_QTY");
    col37.setColumnName("TTL_QTY_SUM");
    col37.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator ()));
    col37.setCalcType(2);
    this.masterDataSet.setColumns(new Column[] {
        col0, col1, col2, col4, col3, col5, col6, col7,
        col8, col9, col10, col11, col12, col13, col14, col15,
        col16, col17, col18, col19, col20, col21, col22, col23,
        col24, col25, col26, col27, col28, col29, col30, col31,
        col32, col33, col34, col35, col36, col37
    });
    this.masterDataSet.open();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    Column col38 = new Column();
    col38.setVisible(0);
    col38.setModel("RIQ_DTL.PROD_ID");
    // PROD_CODE is the user key of a product line. The custom edit listener opens a product
    // picker, and the change listener resolves the code and fills the product id, class, colour,
    // spec and edition columns.
    Column col39 = new Column();
    col39
        .addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    col39
        .addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    col39.setCustomEditable(true);
    col39.setModel("PRODUCT.PROD_CODE");
    Column col41 = new Column();
    col41.setEditable(false);
    col41.setModel("PROD_CLS.PROD_NAME");
    Column col42 = new Column();
    col42.setVisible(0);
    col42.setModel("PROD_CLS.PROD_CLS_ID");
    // The class code is hidden but still has listeners. Product fills write it, and the box
    // dataset delegates its own class code handling to them.
    Column col43 = new Column();
    col43.setCustomEditable(true);
    col43
        .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    col43
        .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    col43.setVisible(0);
    col43.setModel("PROD_CLS.PROD_CLS_CODE");
    Column col44 = new Column();
    col44.setVisible(0);
    col44.setModel("PROD_CLS.SPEC_GRP_ID");
    Column col45 = new Column();
    col45.setVisible(0);
    col45.setModel("PROD_CLS.QTY_DIGIT");
    // The colour id listener fills class columns and edition from a chosen colour. The box
    // dataset's COLOR_ID reuses it.
    Column col46 = new Column();
    col46.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    col46.setVisible(0);
    col46.setModel("COLOR.COLOR_ID");
    Column col47 = new Column();
    col47.setCustomEditable(true);
    col47
        .addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // COLOR_CODE and COLOR_NAME both resolve from COLOR_ID through colorDataSet, so setting the id
    // is enough to update the code and name the grid shows.
    col47.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {
          "COLOR_ID"
        }, new String[] {
          "COLOR_CODE"
        }, new String[] {
          "COLOR_ID"
        }, "COLOR_CODE", true));
    col47.setVisible(0);
    col47.setModel("COLOR.COLOR_CODE");
    Column col48 = new Column();
    col48.setEditable(false);
    col48.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {
          "COLOR_ID"
        }, new String[] {
          "COLOR_NAME"
        }, new String[] {
          "COLOR_ID"
        }, "COLOR_NAME", true));
    col48.setModel("COLOR.COLOR_NAME");
    Column col49 = new Column();
    col49.setVisible(0);
    col49.setModel("PRODUCT.SPEC_ID");
    // SPEC_CODE, SPEC_NUM and SPEC_NAME are all looked up from SPEC_ID in specDataSet.
    Column col50 = new Column();
    col50.setPickList(new PickListDescriptor(this.specDataSet,
        new String[] {
          "SPEC_ID"
        }, new String[] {
          "SPEC_CODE"
        }, new String[] {
          "SPEC_ID"
        }, "SPEC_CODE", true));
    col50.setVisible(0);
    col50.setModel("SPEC.SPEC_CODE");
    Column col51 = new Column();
    col51.setPickList(new PickListDescriptor(this.specDataSet,
        new String[] {
          "SPEC_ID"
        }, new String[] {
          "SPEC_NUM"
        }, new String[] {
          "SPEC_ID"
        }, "SPEC_NUM", true));
    col51.setVisible(0);
    col51.setModel("SPEC.SPEC_NUM");
    Column col52 = new Column();
    col52.setEditable(false);
    col52.setPickList(new PickListDescriptor(this.specDataSet,
        new String[] {
          "SPEC_ID"
        }, new String[] {
          "SPEC_NAME"
        }, new String[] {
          "SPEC_ID"
        }, "SPEC_NAME", true));
    col52.setModel("SPEC.SPEC_NAME");
    Column col53 = new Column();
    col53.setModel("PRODUCT.EDITION");
    col53.setVisible(0);
    Column col54 = new Column();
    col54.setModel("SYS_CODE_DESC.EDITION_DESC");
    col54.setEditable(false);
    col54.setPickList(new PickListDescriptor(this.editionDataSet,
        new String[] {
          "CODE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "EDITION"
        }, "DESCRIPTION", true));
    Column col55 = new Column();
    col55.setVisible(0);
    col55.setModel("RIQ_DTL.LINE_NUM");
    Column col56 = new Column();
    col56.setVisible(0);
    col56.setModel("RIQ_DTL.ROW_NUM");
    Column col57 = new Column();
    col57.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    col57.setModel("RIQ_DTL.QTY");
    Column col58 = new Column();
    col58.setModel("RIQ_DTL.FRZ_QTY");
    Column col59 = new Column();
    col59.setModel("RIQ_DTL.ALLOC_QTY");
    Column col60 = new Column();
    col60.setModel("RIQ_DTL.REMARKS");
    // MAX_LINE_NUM and MAX_ROW_NUM are maximum aggregates over the lines. validateDetail adds one
    // to them to number a new product line.
    Column col61 = new Column();
    col61.setVisible(0);
    col61.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator ()));
    col61.setCalcType(2);
    col61.setScale(0);
    col61.setPrecision(6);
    col61.setDataType(Variant.BIGDECIMAL);
    col61.setColumnName("MAX_LINE_NUM");
    Column col62 = new Column();
    col62.setVisible(0);
    col62.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator ()));
    col62.setCalcType(2);
    col62.setScale(0);
    col62.setPrecision(6);
    col62.setDataType(Variant.BIGDECIMAL);
    col62.setColumnName("MAX_ROW_NUM");
    // QTY_SUM totals QTY over the product lines for qtySumLabel.
    Column col63 = new Column();
    col63.setModel("RIQ_DTL.QTY");
    col63.setColumnName("QTY_SUM");
    col63.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator ()));
    col63.setCalcType(2);
    this.detailDataSet.setColumns(new Column[] {
        col38, col39, col41, col42, col43, col44, col45, col46,
        col47, col48, col49, col50, col51, col52, col53, col54,
        col55, col56, col57, col58, col59, col60, col61, col62, col63
    });
    this.detailDataSet.open();

    // Box line columns. Several names repeat product-line columns, such as PROD_CODE,
    // PROD_CLS_CODE, COLOR_ID and QTY_DIGIT, so the product grid's listeners can run against this
    // dataset.
    this.bxiDetailDataSet = new StorageDataSet();
    Column col64 = new Column();
    col64.setVisible(0);
    col64.setModel("PRODUCT.PROD_ID");
    // The box line's PROD_CODE is resolved by the product grid's PROD_CODE listener through a
    // delegating listener.
    Column col65 = new Column();
    col65
        .addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener ());
    col65.setModel("PRODUCT.PROD_CODE");
    Column col66 = new Column();
    col66.setVisible(0);
    col66.setModel("RIQ_BXI.PROD_CLS_ID");
    Column col67 = new Column();
    col67
        .addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener ());
    col67.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener ());
    col67.setCustomEditable(true);
    col67.setModel("PROD_CLS.PROD_CLS_CODE");
    Column col68 = new Column();
    col68.setEditable(false);
    col68.setModel("PROD_CLS.PROD_NAME");
    Column col69 = new Column();
    col69.setVisible(0);
    col69.setModel("PROD_CLS.SPEC_GRP_ID");
    Column col70 = new Column();
    col70.setVisible(0);
    col70.setModel("PROD_CLS.QTY_DIGIT");
    Column col71 = new Column();
    col71.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener ());
    col71.setVisible(0);
    col71.setModel("RIQ_BXI.COLOR_ID");
    Column col72 = new Column();
    col72.setCustomEditable(true);
    col72.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener ());
    col72.setVisible(0);
    col72.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {
          "COLOR_ID"
        }, new String[] {
          "COLOR_CODE"
        }, new String[] {
          "COLOR_ID"
        }, "COLOR_CODE", true));
    col72.setModel("COLOR.COLOR_CODE");
    Column col73 = new Column();
    col73.setPickList(new PickListDescriptor(this.colorDataSet, new String[] {
        "COLOR_ID"
    }, new String[] {
      "COLOR_NAME"
    }, new String[] {
      "COLOR_ID"
    }, "COLOR_NAME", true));
    col73.setModel("COLOR.COLOR_NAME");
    col73.setEditable(false);
    Column col74 = new Column();
    col74.setModel("RIQ_BXI.EDITION");
    col74.setVisible(0);
    Column col75 = new Column();
    col75.setModel("SYS_CODE_DESC.EDITION_DESC");
    col75.setEditable(false);
    col75.setPickList(new PickListDescriptor(this.editionDataSet,
        new String[] {
          "CODE"
        }, new String[] {
          "DESCRIPTION"
        }, new String[] {
          "EDITION"
        }, "DESCRIPTION", true));
    Column col76 = new Column();
    col76.setVisible(0);
    col76.setModel("RIQ_BXI.EGN_STR");
    Column col77 = new Column();
    col77.setVisible(0);
    col77.setModel("RIQ_BXI.LINE_NUM");
    Column col78 = new Column();
    col78.setVisible(0);
    col78.setModel("RIQ_BXI.SAT_ID");
    Column col79 = new Column();
    col79.setModel("SAT.SAT_NUM");
    Column col80 = new Column();
    col80.setModel("SAT.SAT_NAME");
    col80.setPickList(new PickListDescriptor(this.satDataSet,
        new String[] {
          "SAT_ID"
        }, new String[] {
          "SAT_NAME"
        }, new String[] {
          "SAT_ID"
        }, "SAT_NAME", true));
    col80.setEditable(false);
    col80.setVisible(0);
    // The bulk spec columns use the SPEC model but are renamed BLK_SPEC_*. This dataset also
    // carries the line's own SPEC_ID and SPEC_NUM (col90_3 and col90_4), and column names have to
    // differ.
    Column col81 = new Column();// SPEC_ID
    col81.setModel("SPEC.SPEC_ID");
    col81.setColumnName("BLK_SPEC_ID");
    col81.setVisible(0);
    Column col82 = new Column();// SPEC_NUM
    col82.setModel("SPEC.SPEC_NUM");
    col82.setColumnName("BLK_SPEC_NUM");
    col82.setCustomEditable(true);
    col82.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener ());
    col82.setVisible(0);
    Column col83 = new Column();// SPEC_NAME
    col83.setModel("SPEC.SPEC_NAME");
    col83.setColumnName("BLK_SPEC_NAME");
    col83.setEditable(false);
    // This pick list writes BLK_SPEC_ID rather than SPEC_ID, so the bulk spec name follows the
    // bulk spec id.
    col83.setPickList(new PickListDescriptor(this.specDataSet,
        new String[] {
          "SPEC_ID"
        }, new String[] {
          "SPEC_NAME"
        }, new String[] {
          "BLK_SPEC_ID"
        }, "SPEC_NAME", true));
    col83.setVisible(0);
    Column col84 = new Column();
    col84.setEditable(false);
    col84.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column col85 = new Column();
    col85.setEditable(false);
    col85.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column col86 = new Column();
    col86.setVisible(0);
    col86.setModel("RIQ_BXI.UNIT_QTY");
    Column col87 = new Column();// BOX
    col87.setModel("RIQ_BXI.BOX");
    // BOX_QTY, FRZ_BOX_QTY and ALLOC_BOX_QTY are read-only derived columns. The calc listener
    // installed in prepared fills each one as its box count times QTY$SUM.
    Column col88 = new Column();
    col88.setModel("RIQ_DTL.QTY");
    col88.setColumnName("BOX_QTY");
    col88.setEditable(false);
    col88.setCalcType(1);
    Column col89 = new Column();// FRZ_BOX
    col89.setEditable(false);
    col89.setModel("RIQ_BXI.FRZ_BOX");
    Column col90 = new Column();
    col90.setModel("RIQ_DTL.FRZ_QTY");
    col90.setColumnName("FRZ_BOX_QTY");
    col90.setEditable(false);
    col90.setCalcType(1);
    Column col90_1 = new Column();// ALLOC_BOX
    col90_1.setEditable(false);
    col90_1.setModel("RIQ_BXI.ALLOC_BOX");
    Column col90_2 = new Column();
    col90_2.setModel("RIQ_DTL.ALLOC_QTY");
    col90_2.setColumnName("ALLOC_BOX_QTY");
    col90_2.setEditable(false);
    col90_2.setCalcType(1);
    Column col90_3 = new Column();// SPEC_ID
    col90_3.setVisible(0);
    col90_3.setModel("PRODUCT.SPEC_ID");
    Column col90_4 = new Column();// SPEC_NUM
    col90_4.setPickList(new PickListDescriptor(this.specDataSet,
        new String[] {
          "SPEC_ID"
        }, new String[] {
          "SPEC_NUM"
        }, new String[] {
          "SPEC_ID"
        }, "SPEC_NUM", true));
    col90_4.setVisible(0);
    col90_4.setModel("SPEC.SPEC_NUM");
    // QTY is the per-box spec quantity. Through bxiTdDataSet it becomes the QTY$ columns and
    // QTY$SUM that the box column listener, the calc listener and validateDetail read.
    Column col90_5 = new Column();// QTY
    col90_5.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener ());
    col90_5.setModel("EGN_TBL_DTL.QTY");
    Column col91 = new Column();
    col91.setModel("RIQ_BXI.REMARKS");
    Column col92 = new Column();
    col92.setVisible(0);
    col92.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator ()));
    col92.setCalcType(2);
    col92.setScale(0);
    col92.setPrecision(6);
    col92.setDataType(Variant.BIGDECIMAL);
    col92.setColumnName("MAX_LINE_NUM");

    // BOX_SUM and BOX_QTY_SUM total BOX and BOX_QTY over the box lines. prepared binds them to
    // boxSumLabel and boxQtySumLabel.
    Column col93 = new Column();// SUM BOX
    col93.setVisible(0);
    col93.setModel("RIQ_BXI.BOX");
    col93.setColumnName("BOX_SUM");
    col93.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator ()));
    col93.setCalcType(2);

    Column col94 = new Column();// BOX_QTY SUM
    col94.setVisible(0);
    col94.setModel("RIQ_DTL.QTY");
    col94.setColumnName("BOX_QTY_SUM");
    col94.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator ()));
    col94.setCalcType(2);
    // This column order becomes the box grid's order, with the bulk spec columns placed right
    // after the eigen string and line number.
    this.bxiDetailDataSet.setColumns(new Column[] {
        col64, col65, col66, col67, col68, col69, col70, col71,
        col72, col73, col74, col75, col76, col77, col81, col82,col83,
        col84, col85, col86,
        col78, col79, col80, col90_3, col90_4, col90_5,
        col87,col88,col89,col90,col90_1,col90_2, col91, col92, col93,col94
    });
    this.bxiDetailDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("RIQ"));
    // Preferred sizes are given in table row heights, so they scale with the font. The list is 10
    // by 10 rows and each detail grid 25 by 12.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 10, this.listTable.getRowHeight() * 10));
    this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
        .getRowHeight() * 25, this.detailTable.getRowHeight() * 12));
    // The grid layouts in this frame reserve 5-pixel rows and columns as gaps, and components sit
    // in the cells between them. A 0 entry sets no minimum, so that cell takes its component's
    // size.
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] {
        5, 0, 5
    };
    gridBagLayout1.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 0
    };
    this.detailSummaryExtendedPanel.setLayout(gridBagLayout1);
    this.formFooterPanel.setLayout(new BorderLayout());
    this.formPane.setResizeWeight(0.);
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5
    };
    gridBagLayout2.rowHeights = new int[] {
        0, 5, 0, 5, 0, 5
    };
    // The master panel places label and field pairs at columns 1-2, 4-5 and 7-8, in rows 0, 2 and
    // 4.
    this.masterPanel.setLayout(gridBagLayout2);
    this.riqNumLabel = new JLabel();
    this.riqNumLabel.setText(DataModel.getDefault().getLabel("RIQ.RIQ_NUM"));
    this.masterPanel.add(this.riqNumLabel, new GridBagConstraints(1, 0, 1, 1,
        0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    // The note number is shown read-only here. prepareData also registers this field in
    // masterComponents with the DOC_NUMBER_EDITABLE value for 'RIQ'.
    this.riqNumField = new JdbTextField();
    this.riqNumField.setDataSet(this.masterDataSet);
    this.riqNumField.setEditable(false);
    this.riqNumField.setColumnName("RIQ_NUM");
    this.riqNumField.setColumns(8);
    this.masterPanel.add(this.riqNumField, new GridBagConstraints(2, 0, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.docDateLabel = new JLabel();
    this.docDateLabel.setText(
        DataModel.getDefault().getLabel("RIQ.DOC_DATE"));
    this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1,
        0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    this.docDateField = new JdbTextField();
    this.docDateField.setDataSet(this.masterDataSet);
    this.docDateField.setColumnName("DOC_DATE");
    this.docDateField.setColumns(8);
    this.docDateField.setEditable(false);
    this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.riqTypeLabel = new JLabel();
    // activeCaption marks a required field. The type label always has it because validateMaster
    // always requires RIQ_TYPE. The date and warehouse labels switch colour in showRowStatus.
    this.riqTypeLabel.setForeground(SystemColor.activeCaption);
    this.riqTypeLabel.setText(
        DataModel.getDefault().getLabel("RIQ.RIQ_TYPE"));
    this.masterPanel.add(this.riqTypeLabel, new GridBagConstraints(7, 0, 1, 1,
        0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.riqTypeCombo = new JdbComboBox();
    this.riqTypeCombo.setDataSet(this.masterDataSet);
    this.riqTypeCombo.setColumnName("RIQ_TYPE_DESC");
    // A prototype of eight 'A' characters sets the combo's width, so the width does not depend on
    // the longest description.
    this.riqTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    this.masterPanel.add(this.riqTypeCombo, new GridBagConstraints(8, 0, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehNumLabel = new JLabel();
    this.rcvWarehNumLabel.setText(
        DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    this.masterPanel.add(this.rcvWarehNumLabel, new GridBagConstraints(1, 2, 1,
        1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehPanel = new JPanel();
    this.rcvWarehPanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.rcvWarehPanel, new GridBagConstraints(2, 2, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehNumField = new JdbTextField();
    this.rcvWarehNumField.setDataSet(this.masterDataSet);
    this.rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    this.rcvWarehPanel.add(this.rcvWarehNumField);
    // The find button is bound to the same RCV_WAREH_NUM column as the field beside it.
    this.rcvWarehFindButton = new JdbButton();
    this.rcvWarehFindButton.setDataSet(this.masterDataSet);
    this.rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    this.rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.rcvWarehFindButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    this.rcvWarehPanel.add(this.rcvWarehFindButton, "East");
    this.rcvWarehNameLabel = new JLabel();
    this.rcvWarehNameLabel.setText(
        DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    this.masterPanel.add(this.rcvWarehNameLabel, new GridBagConstraints(4, 2, 1,
        1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehNameField = new JdbTextField();
    this.rcvWarehNameField.setDataSet(this.masterDataSet);
    this.rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    this.rcvWarehNameField.setEditable(false);
    this.masterPanel.add(this.rcvWarehNameField, new GridBagConstraints(5, 2, 4,
        1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.effDateLabel = new JLabel();
    this.effDateLabel.setText(
        DataModel.getDefault().getLabel("RIQ.EFF_DATE"));
    this.masterPanel.add(this.effDateLabel, new GridBagConstraints(1, 4, 1, 1,
        0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    this.effDatePicker = new JdbDatePicker();
    this.effDatePicker.setDataSet(this.masterDataSet);
    this.effDatePicker.setColumnName("EFF_DATE");
    this.masterPanel.add(this.effDatePicker, new GridBagConstraints(2, 4, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.expdDateLabel = new JLabel();
    this.expdDateLabel.setText(
        DataModel.getDefault().getLabel("RIQ.EXPD_DATE"));
    this.masterPanel.add(this.expdDateLabel, new GridBagConstraints(4, 4, 1, 1,
        0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    this.expdDatePicker = new JdbDatePicker();
    this.expdDatePicker.setDataSet(this.masterDataSet);
    this.expdDatePicker.setColumnName("EXPD_DATE");
    this.masterPanel.add(this.expdDatePicker, new GridBagConstraints(5, 4, 4, 1,
        1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    this.ttlQtyLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(
        this.ttlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.ttlQtyLabel.setText(
        DataModel.getDefault().getLabel("RIQ.TTL_QTY"));
    this.qtySumLabel = new JdbLabel();
    this.qtySumLabel.setDataSet(this.detailDataSet);
    this.qtySumLabel.setColumnName("QTY_SUM");
    this.detailSummaryExtendedPanel.add(
        this.qtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.detailToolBar.addSeparator();
    this.assisInfoCheck = new JCheckBox();
    this.assisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener ());
    this.assisInfoCheck.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    this.detailToolBar.add(this.assisInfoCheck);
    this.productInputCheck = new JCheckBox();
    this.productInputCheck
        .addItemListener(new DetailAssisInputCheckItemListener ());
    this.productInputCheck.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    this.detailToolBar.add(this.productInputCheck);
    // The spread check uses an ActionListener. The setSelected call that puts the check back after
    // a failed post therefore does not run the listener again, while prepared's doClick does run
    // it.
    this.spreadOutCheck = new JCheckBox();
    this.spreadOutCheck.setText(DataModel.getDefault().getCaption(
        "SPREAD_OUT"));
    this.spreadOutCheck
        .addActionListener(new DetailSpreadedCheckActionListener ());
    this.detailToolBar.add(this.spreadOutCheck);
    // The box tab is added to detailPane. showRowStatus finds it by component to enable or disable
    // it, and switches away from it when box input is off.
    this.bxiPanel = new JPanel();
    this.bxiPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
        this.bxiPanel, null);
    this.bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    this.bxiPanel.add(this.bxiToolBar, "North");
    this.bxiNewButton = new JButton();
    this.bxiNewButton.setAction(this.bxiNewAction);
    // Clearing the text after setAction leaves only the icon. The action's SHORT_DESCRIPTION still
    // supplies the tooltip.
    this.bxiNewButton.setText("");
    this.bxiToolBar.add(this.bxiNewButton);
    this.bxiBatchButton = new JButton();
    this.bxiBatchButton.setAction(this.bxiBatchAction);
    this.bxiBatchButton.setText("");
    this.bxiToolBar.add(this.bxiBatchButton);
    this.bxiDeleteButton = new JButton();
    this.bxiDeleteButton.setAction(this.bxiDeleteAction);
    this.bxiDeleteButton.setText("");
    this.bxiToolBar.add(this.bxiDeleteButton);
    this.bxiClearButton = new JButton();
    this.bxiClearButton.setAction(this.bxiClearAction);
    this.bxiClearButton.setText("");
    this.bxiToolBar.add(this.bxiClearButton);
    this.bxiToolBar.addSeparator();
    this.bxiInputCheck = new JCheckBox();
    this.bxiInputCheck
        .addItemListener(new BxiAssisInputCheckItemListener ());
    this.bxiInputCheck.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    this.bxiToolBar.add(this.bxiInputCheck);
    this.bxiScrollPane = new TableScrollPane();
    this.bxiPanel.add(this.bxiScrollPane);
    // The spread pivot gets its key check now but no source. DetailSpreadedCheckActionListener
    // binds it to detailDataSet when spread mode is turned on.
    this.spreadTdDataSet = new TdDataSet();
    this.spreadTdDataSet
        .addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener ());
    this.bxiTable = new JdbTable();
    this.bxiTable.setName("bxiTable");
    // The box pivot's listeners are attached before it is bound to bxiDetailDataSet and shown in
    // bxiTable.
    this.bxiTdDataSet = new TdDataSet();
    this.bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener ());
    this.bxiTdDataSet
        .addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener ());
    this.bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener ());

    this.bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener ());
    this.bxiTdDataSet.setDataSet(this.bxiDetailDataSet);
    this.bxiScrollPane.setViewportView(this.bxiTable);
    this.bxiScrollPane.setPreferredSize(new Dimension(this.bxiTable
        .getRowHeight() * 25, this.bxiTable.getRowHeight() * 12));
    this.bxiTable.setDataSet(this.bxiTdDataSet);
    this.bxiSouthPanel = new JPanel();
    this.bxiSouthPanel.setLayout(new BorderLayout());
    this.bxiPanel.add(this.bxiSouthPanel, "South");
    this.bxiTotalPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {
        5, 0, 5
    };
    gridBagLayout3.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5
    };
    this.bxiTotalPanel.setLayout(gridBagLayout3);
    this.bxiSouthPanel.add(this.bxiTotalPanel, "West");
    this.ttlBoxCaption = new JLabel();
    this.bxiTotalPanel.add(
        this.ttlBoxCaption,
        new GridBagConstraints(1, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.ttlBoxCaption
        .setText(DataModel.getDefault().getLabel("RIQ.TTL_BOX"));
    // The box totals show "0" until prepared gives them their column names, which happens after
    // the calc listener is in place.
    this.boxSumLabel = new JdbLabel();
    this.boxSumLabel.setDataSet(this.bxiTdDataSet);
    this.bxiTotalPanel.add(
        this.boxSumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.boxSumLabel.setText("0");
    this.bxiTtlQtyLabel = new JLabel();
    this.bxiTtlQtyLabel.setText(
        DataModel.getDefault().getLabel("RIQ.TTL_QTY"));
    this.bxiTotalPanel.add(this.bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1,
        1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.boxQtySumLabel = new JdbLabel();
    this.boxQtySumLabel.setDataSet(this.bxiTdDataSet);
    this.bxiTotalPanel.add(this.boxQtySumLabel, new GridBagConstraints(5, 1, 1,
        1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.boxQtySumLabel.setText("0");
    // rowCountLabel is registered for bxiTdDataSet in detailRowCountLabels by linkDetailDataSets.
    this.rowCountPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] {
        5, 0, 5
    };
    gridBagLayout4.columnWidths = new int[] {
        5, 0, 0, 5
    };
    this.rowCountPanel.setLayout(gridBagLayout4);
    this.bxiSouthPanel.add(this.rowCountPanel, "East");
    this.rowCountCaption = new JLabel();
    this.rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    this.rowCountPanel.add(
        this.rowCountCaption,
        new GridBagConstraints(1, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.rowCountLabel = new JLabel();
    this.rowCountLabel.setText("0");
    this.rowCountPanel.add(
        this.rowCountLabel,
        new GridBagConstraints(2, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The basic info tab shows the note's totals and times, all read-only.
    this.basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5
    };
    gridBagLayout5.rowHeights = new int[] {
        5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5
    };
    this.basicInfoPanel.setLayout(gridBagLayout5);
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
        null, this.basicInfoPanel, null);
    this.basicTtlQtyLabel = new JLabel();
    this.basicTtlQtyLabel.setText(
        DataModel.getDefault().getLabel("RIQ.TTL_QTY"));
    this.basicInfoPanel.add(this.basicTtlQtyLabel, new GridBagConstraints(1, 1,
        1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlQtyField = new JdbTextField();
    this.ttlQtyField.setDataSet(this.masterDataSet);
    this.ttlQtyField.setColumnName("TTL_QTY");
    this.ttlQtyField.setEditable(false);
    this.ttlQtyField.setColumns(8);
    this.basicInfoPanel.add(this.ttlQtyField, new GridBagConstraints(2, 1, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlBoxLabel = new JLabel();
    this.ttlBoxLabel.setText(
        DataModel.getDefault().getLabel("RIQ.TTL_BOX"));
    this.basicInfoPanel.add(this.ttlBoxLabel, new GridBagConstraints(4, 1, 1,
        1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlBoxField = new JdbTextField();
    this.ttlBoxField.setDataSet(this.masterDataSet);
    this.ttlBoxField.setColumnName("TTL_BOX");
    this.ttlBoxField.setEditable(false);
    this.ttlBoxField.setColumns(8);
    this.basicInfoPanel.add(this.ttlBoxField, new GridBagConstraints(5, 1, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlFrzQtyLabel = new JLabel();
    this.ttlFrzQtyLabel.setText(
        DataModel.getDefault().getLabel("RIQ.TTL_FRZ_QTY"));
    this.basicInfoPanel.add(this.ttlFrzQtyLabel, new GridBagConstraints(7, 1, 1,
        1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlFrzQtyField = new JdbTextField();
    this.ttlFrzQtyField.setColumns(8);
    this.ttlFrzQtyField.setDataSet(this.masterDataSet);
    this.ttlFrzQtyField.setColumnName("TTL_FRZ_QTY");
    this.ttlFrzQtyField.setEditable(false);
    this.basicInfoPanel.add(this.ttlFrzQtyField, new GridBagConstraints(8, 1, 1,
        1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlFrzBoxLabel = new JLabel();
    this.ttlFrzBoxLabel.setText(
        DataModel.getDefault().getLabel("RIQ.TTL_FRZ_BOX"));
    this.basicInfoPanel.add(this.ttlFrzBoxLabel, new GridBagConstraints(1, 3, 1,
        1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlFrzBoxField = new JdbTextField();
    this.ttlFrzBoxField.setColumns(8);
    this.ttlFrzBoxField.setDataSet(this.masterDataSet);
    this.ttlFrzBoxField.setColumnName("TTL_FRZ_BOX");
    this.ttlFrzBoxField.setEditable(false);
    this.basicInfoPanel.add(this.ttlFrzBoxField, new GridBagConstraints(2, 3, 1,
        1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlAllocQtyLabel = new JLabel();
    this.ttlAllocQtyLabel.setText(DataModel.getDefault().getLabel(
        "RIQ.TTL_ALLOC_QTY"));
    this.basicInfoPanel.add(this.ttlAllocQtyLabel, new GridBagConstraints(4, 3,
        1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlAllocQtyField = new JdbTextField();
    this.ttlAllocQtyField.setColumns(8);
    this.ttlAllocQtyField.setDataSet(this.masterDataSet);
    this.ttlAllocQtyField.setColumnName("TTL_ALLOC_QTY");
    this.ttlAllocQtyField.setEditable(false);
    this.basicInfoPanel.add(this.ttlAllocQtyField, new GridBagConstraints(5, 3,
        1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlAllocBoxLabel = new JLabel();
    this.ttlAllocBoxLabel.setText(DataModel.getDefault().getLabel(
        "RIQ.TTL_ALLOC_BOX"));
    this.basicInfoPanel.add(this.ttlAllocBoxLabel, new GridBagConstraints(7, 3,
        1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlAllocBoxField = new JdbTextField();
    this.ttlAllocBoxField.setColumns(8);
    this.ttlAllocBoxField.setDataSet(this.masterDataSet);
    this.ttlAllocBoxField.setColumnName("TTL_ALLOC_BOX");
    this.ttlAllocBoxField.setEditable(false);
    this.basicInfoPanel.add(this.ttlAllocBoxField, new GridBagConstraints(8, 3,
        1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.opTimeLabel = new JLabel();
    this.opTimeLabel.setText(
        DataModel.getDefault().getLabel("RIQ.OP_TIME"));
    this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1, 1,
        0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    this.opTimeField = new JdbTextField();
    this.opTimeField.setDataSet(this.masterDataSet);
    this.opTimeField.setEditable(false);
    this.opTimeField.setColumns(8);
    this.opTimeField.setColumnName("OP_TIME");
    this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 5, 1, 1,
        1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkTimeLabel = new JLabel();
    this.chkTimeLabel.setText(
        DataModel.getDefault().getLabel("RIQ.CHK_TIME"));
    this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5, 1,
        1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkTimeField = new JdbTextField();
    this.chkTimeField.setColumns(8);
    this.chkTimeField.setDataSet(this.masterDataSet);
    this.chkTimeField.setEditable(false);
    this.chkTimeField.setColumnName("CHK_TIME");
    this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 5, 4,
        1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // The filler takes all remaining weight so the fields stay packed at the top.
    this.basicFillerPanel = new JPanel();
    this.basicInfoPanel.add(this.basicFillerPanel,
        new GridBagConstraints(1, 6, 10, 1, 1., 1., GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.rowHeights = new int[] {
        5, 5, 5, 5, 5, 5, 5, 5
    };
    gridBagLayout6.columnWidths = new int[] {
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };
    this.controlInfoPanel.setLayout(gridBagLayout6);
    this.detailPane
        .addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
            this.controlInfoPanel, null);
    this.bxiEnabledLabel = new JLabel();
    this.bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    this.bxiEnabledLabel.setText(
        DataModel.getDefault().getLabel("RIQ.BXI_ENABLED"));
    this.controlInfoPanel.add(
        this.bxiEnabledLabel,
        new GridBagConstraints(1, 1, 1, 1, 0., 0., GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The combo's enabled state is set in showRowStatus from the master's update state and the
    // type's BXI_ENABLED_ALT flag.
    this.bxiEnabledCombo = new JdbComboBox();
    this.bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 8));
    this.bxiEnabledCombo.setDataSet(this.masterDataSet);
    this.bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    this.controlInfoPanel.add(this.bxiEnabledCombo, new GridBagConstraints(2, 1,
        1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.controlFillerPanel = new JPanel();
    this.controlInfoPanel.add(this.controlFillerPanel,
        new GridBagConstraints(1, 2, 10, 1, 1., 1., GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(
        DataModel.getDefault().getCaption("RIQ.REMARKS"), null,
        this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);
    // Both assistance panels start hidden. The assistance info check and the assistance input
    // check show them.
    this.assistPanel = new JPanel();
    this.assistPanel.setLayout(new BorderLayout());
    this.detailFooterPanel.add(this.assistPanel, "North");
    this.pssInfoPanel = new PssInfoPanel();
    this.assistPanel.add(this.pssInfoPanel, "North");
    this.pssInfoPanel.setVisible(false);
    this.productInputPanel = new ProductInputPanel();
    this.assistPanel.add(this.productInputPanel, "South");
    this.productInputPanel.setVisible(false);

    // The box input panel sits above the box totals and starts hidden until bxiInputCheck is
    // selected.
    this.bxiInputPanel = new JPanel();
    this.bxiInputPanel.setLayout(new BorderLayout());
    this.bxiSouthPanel.add(this.bxiInputPanel, "North");
    this.productBxiInputPanel = new ProductBxiInputPanel();
    this.bxiInputPanel.add(this.productBxiInputPanel, "South");
    this.productBxiInputPanel.setVisible(false);
    // setAction replaces the text with the action's NAME, which comes from the same caption.
    this.confirmMenuItem = new JMenuItem();
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    this.confirmMenuItem.setAction(this.confirmAction);
    this.extOpMenu.add(this.confirmMenuItem);
    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(this.redoAction);
    this.extOpMenu.add(this.redoMenuItem);
    this.extOpMenu.addSeparator();
    this.checkMenuItem = new JMenuItem();
    this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    this.checkMenuItem.setAction(this.checkAction);
    this.extOpMenu.add(this.checkMenuItem);
    this.uncheckMenuItem = new JMenuItem();
    this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    this.uncheckMenuItem.setAction(this.uncheckAction);
    this.extOpMenu.add(this.uncheckMenuItem);
    this.extOpMenu.addSeparator();
    this.reuseMenuItem = new JMenuItem();
    this.reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
    this.reuseMenuItem.setAction(this.reuseAction);
    this.extOpMenu.add(this.reuseMenuItem);
    this.closeMenuItem = new JMenuItem();
    this.closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
    this.closeMenuItem.setAction(this.closeDocAction);
    this.extOpMenu.add(this.closeMenuItem);
    this.extOpMenu.addSeparator();
    this.suspendMenuItem = new JMenuItem();
    this.suspendMenuItem.setText(
        DataModel.getDefault().getCaption("SUSPEND"));
    this.suspendMenuItem.setAction(this.suspendAction);
    this.extOpMenu.add(this.suspendMenuItem);
    this.resumeMenuItem = new JMenuItem();
    this.resumeMenuItem.setAction(this.resumeAction);
    this.resumeMenuItem.setText(
        DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(this.resumeMenuItem);
    this.extOpMenu.addSeparator();
    this.abolishMenuItem = new JMenuItem();
    this.abolishMenuItem.setAction(this.abolishAction);
    this.abolishMenuItem.setText(
        DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(this.abolishMenuItem);
    // The status bar shows the progress description, followed by red markers for suspended and
    // cancelled notes.
    this.statusPanel = new JPanel();
    this.formFooterPanel.add(this.statusPanel, "West");
    this.progressDescLabel = new JdbLabel();
    this.statusPanel.add(this.progressDescLabel);
    this.progressDescLabel.setDataSet(this.masterDataSet);
    this.progressDescLabel.setColumnName("PROGRESS_DESC");
    this.suspendedLabel = new JLabel();
    this.suspendedLabel.setForeground(SystemColor.RED);
    this.statusPanel.add(this.suspendedLabel);
    this.suspendedLabel
        .setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.cancelledLabel = new JLabel();
    this.cancelledLabel.setForeground(SystemColor.RED);
    this.statusPanel.add(this.cancelledLabel);
    this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    this.oprPanel = new JPanel();
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.rowHeights = new int[] {
        5, 0, 5
    };
    gridBagLayout7.columnWidths = new int[] {
        5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5
    };
    this.oprPanel.setLayout(gridBagLayout7);
    this.formFooterPanel.add(this.oprPanel, "East");
    this.oprCaption = new JLabel();
    this.oprPanel.add(
        this.oprCaption,
        new GridBagConstraints(1, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.oprCaption.setText(DataModel.getDefault().getLabel("OPR"));
    this.oprNumLabel = new JdbLabel();
    this.oprNumLabel.setDataSet(this.masterDataSet);
    this.oprNumLabel.setColumnName("OPR_NUM");
    this.oprPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.,
        0., GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    this.oprNameLabel = new JdbLabel();
    this.oprPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.,
        0., GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    this.oprNameLabel.setDataSet(this.masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");
    this.chkrCaption = new JLabel();
    this.oprPanel.add(
        this.chkrCaption,
        new GridBagConstraints(6, 1, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.chkrCaption.setText(DataModel.getDefault().getLabel("CHKR"));
    // The checker number uses a local label because nothing else refers to it.
    JdbLabel jdbLabel1 = new JdbLabel();
    jdbLabel1.setDataSet(this.masterDataSet);
    jdbLabel1.setColumnName("CHKR_NUM");
    this.oprPanel.add(jdbLabel1, new GridBagConstraints(7, 1, 1, 1, 0., 0.,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    this.chkrNameLabel = new JdbLabel();
    this.oprPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.,
        0., GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    this.chkrNameLabel.setDataSet(this.masterDataSet);
    this.chkrNameLabel.setColumnName("CHKR_NAME");
    this.summaryFillerPanel = new JPanel();
    this.detailSummaryExtendedPanel.add(this.summaryFillerPanel,
        new GridBagConstraints(11, 1, 1, 1, 1., 0., GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    gridBagLayout8.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5
    };
    this.footerExtendedPanel.setLayout(gridBagLayout8);
    this.ttlQtyCaption = new JLabel();
    this.ttlQtyCaption.setText(
        DataModel.getDefault().getLabel("TTL_QTY"));
    this.footerExtendedPanel.add(this.ttlQtyCaption,
        new GridBagConstraints(1, 0, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The footer shows TTL_QTY_SUM, the total over all listed notes.
    this.ttlQtySumLabel = new JdbLabel();
    this.ttlQtySumLabel.setText("0");
    this.ttlQtySumLabel.setDataSet(this.masterDataSet);
    this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    this.footerExtendedPanel.add(this.ttlQtySumLabel,
        new GridBagConstraints(2, 0, 1, 1, 0., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.footerFillerPanel = new JPanel();
    this.footerExtendedPanel.add(this.footerFillerPanel,
        new GridBagConstraints(3, 0, 1, 1, 1., 0., GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Registers bxiTdDataSet as a second detail dataset, after super, with its four actions and its
   * row count label.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    this.detailDataSets.add(this.bxiTdDataSet);
    detailNewActions.put(this.bxiTdDataSet, this.bxiNewAction);
    detailBatchActions.put(this.bxiTdDataSet, this.bxiBatchAction);
    detailDeleteActions.put(this.bxiTdDataSet, this.bxiDeleteAction);
    detailClearActions.put(this.bxiTdDataSet, this.bxiClearAction);
    this.detailRowCountLabels.put(this.bxiTdDataSet, this.rowCountLabel);
  }

  /**
   * Gathers lookup record sets and parameter values. prepared reads the returned array by
   * position, so the entries have to stay in this order. Entries 0 to 5 and 9 are loaded into
   * lookup datasets, and entries 6 to 8 set up the spec expansion of both pivots.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = RegulationIqNote.class;
    // A note is identified by owner and note number.
    this.keyColumns = new String[] {
        "UNIT_ID", "RIQ_NUM"
    };
    // A product line is keyed by PROD_CODE and a box line by class, colour, edition and eigen
    // string. These match the locate rows used by the two input listeners.
    this.detailKeyColumns.put(this.detailDataSet, new String[] {
        "PROD_CODE"
    });
    this.detailKeyColumns.put(this.bxiTdDataSet, new String[] {
        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"
    });

    Object[] data = new Object[] {
        BusinessTypeHelper.getByUserDocType(null, "RIQ"),
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("RIQ_PROG"),
        ColorHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("EDITION"),
        SpecHelper.getSpecValues(),
        SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(),
        SatHelper.getRecordSet(),
    };

    // Each parameter below is a PatternedCodeTable looked up for the 'RIQ' document type, with
    // null as the second argument of get. The boolean parameters are converted through BoolStr.
    this.allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
        new String[] {
          "RIQ"
        }, null));
    this.productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper
            .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
          "RIQ"
        }, null));
    this.bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper
            .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
          "RIQ"
        }, null));
    this.bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {
          "RIQ"
        }, null));
    this.freeBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {
          "RIQ"
        }, null));
    this.masterComponents.put(this.riqNumField, BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
          "RIQ"
        }, null)));
    this.productClassFormula = DocProductClassColumnsExtender.getFormula("RIQ");
    this.bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
        new String[] {
          "RIQ"
        }, null));
    this.bxiDisplayMode = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
          "RIQ"
        }, null);
    // A missing display mode becomes an empty string, so the equalsIgnoreCase calls in prepared
    // never run on null.
    if (this.bxiDisplayMode == null)
      this.bxiDisplayMode = "";
    this.assortedUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    this.productStockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
          "RIQ"
        }, null);
    this.bxiStockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
          "RIQ"
        }, null);
    // A missing or unparsable DEFAULT_DAYS_IN_DOC_FILTER leaves defaultDaysInFilter at -1.
    try {
      this.defaultDaysInFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }
    return data;
  }

  /**
   * Loads the lookup sets, adds the formula-driven product class columns, and sets up the spread
   * and box pivots, the box calc listener and the starting state of the checks. The calc listener
   * is installed before the total labels are bound and before QTY is made editable.
   */
  protected void prepared(Object preparedData) throws Exception {
    Object[] data = (Object[]) preparedData;
    DataSetHelper.loadFromRecordSet(this.riqTypeDataSet, (RecordSet) data[0]);
    DataSetHelper.loadFromRecordSet(this.sysCodeDataSet, (RecordSet) data[1]);
    DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) data[2]);
    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) data[3]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) data[4]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) data[5]);
    DataSetHelper.loadFromRecordSet(this.satDataSet, (RecordSet) data[9]);

    // Set Table Header
    StringBuffer prodClsFields = new StringBuffer("PROD_CLS_ID;PROD_NAME;"
        + "QTY_DIGIT;SPEC_GRP_ID"
        + ";REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE");
    // The same buffer goes to the extender first and is then used in the spread key definition, so
    // the key sees the buffer after the extender has had it.
    DocProductClassColumnsExtender.extend(this.productClassFormula,
        this.detailDataSet, prodClsFields, null);
    // Both grids use the spec header mode and group their headers by SPEC_GRP_ID, so the per-spec
    // columns carry the captions of each line's spec group.
    this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.detailTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.bxiTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Key and value columns of the spread detail view
    this.spreadTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE" + ":*=" + prodClsFields.toString(),
        "COLOR_CODE" + ":#*=COLOR_ID;COLOR_NAME",
        "EDITION" + ":#*=EDITION_DESC",
        "SPEC_NUM" + "::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    // With SPEC_NUM as the expanded key, the pivot makes one QTY column per value in data[6],
    // captioned from data[7], and uses data[8] as the default spec value.
    this.spreadTdDataSet.setValueColumns(new String[] {
      "QTY" + "=#S"
    });
    this.spreadTdDataSet.setEnabledValueColumns(new String[] {
      "QTY"
    });
    this.spreadTdDataSet.setExpandedKeyValues((ArrayList) data[6]);
    this.spreadTdDataSet.setExpandedKeyCaptions((HashMap) data[7]);
    this.spreadTdDataSet
        .setExpandedKeyName("SPEC_NUM");
    this.spreadTdDataSet.setDefaultExpandedKeyValue((Variant) data[8]);
    // This read-only flag is overridden below after the calc listener is installed, so QTY ends up
    // editable.
    this.bxiDetailDataSet.getColumn("QTY").setReadOnly(!this.freeBxiEnabled);

    StringBuffer bxiProdClsFields = new StringBuffer("PROD_CLS_ID;" + "PROD_NAME;"
        + "QTY_DIGIT;SPEC_GRP_ID" + ";REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE"
        + ";BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(this.productClassFormula,
        bxiDetailDataSet, bxiProdClsFields, null);
    // With bulk lines enabled, the bulk spec columns become visible and the box input panel
    // accepts bulk specs.
    if (this.bulkBxiEnabled) {
      bxiDetailDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDetailDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    boolean egnStrVisible = this.bxiDisplayMode.equalsIgnoreCase("N")
        || this.bxiDisplayMode.equalsIgnoreCase("B");
    if (egnStrVisible) {
      bxiDetailDataSet.getColumn("SAT_NAME").setVisible(1);
    }

    // The per-spec quantity columns are shown unless free assortments are off and the display mode
    // is "N".
    boolean bxiDetailVisible = this.freeBxiEnabled
        || !this.bxiDisplayMode.equalsIgnoreCase("N");
    // The box pivot's keys extend the spread keys with EGN_STR, which carries the set and bulk
    // spec columns. Two lines with the same class, colour and edition therefore differ by eigen
    // string. Box counts, totals and line numbers travel in the last entry.
    this.bxiTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE" + ":*=" + bxiProdClsFields.toString(),
        "COLOR_CODE" + ":#*=COLOR_ID;COLOR_NAME",
        "EDITION" + ":#*=EDITION_DESC",
        "EGN_STR" + "=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM" + "::SPEC_GRP_ID=SPEC_ID", "*=BOX;BOX_QTY;FRZ_BOX;FRZ_BOX_QTY;"
            + "ALLOC_BOX;ALLOC_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;" + "BOX_SUM;BOX_QTY_SUM"
    });
    // The value definition differs from the spread view only in that the '#' marker is included
    // just when bxiDetailVisible is true.
    this.bxiTdDataSet.setValueColumns(new String[] {
      "QTY" + "=" + (bxiDetailVisible ? "#" : "") + "S"
    });

    this.bxiTdDataSet.setEnabledValueColumns(new String[] {
      "QTY"
    });
    this.bxiTdDataSet.setExpandedKeyValues((ArrayList) data[6]);
    this.bxiTdDataSet.setExpandedKeyCaptions((HashMap) data[7]);
    this.bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.bxiTdDataSet.setDefaultExpandedKeyValue((Variant) data[8]);

    try {
      // Any calc listener already installed is kept and called first, so QTY$SUM is filled before
      // it is multiplied below. Any failure while wrapping it is ignored, which leaves the box
      // quantity columns uncomputed.
      final CalcFieldsListener prevCalcFieldsListener = this.bxiTdDataSet
          .getCalcFieldsListener();
      if (prevCalcFieldsListener != null)
        this.bxiTdDataSet.removeCalcFieldsListener(prevCalcFieldsListener);
      this.bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener () {
        public void calcFields(ReadRow row, DataRow calcFields,
            boolean calcAll) {
          if (prevCalcFieldsListener != null) {
            prevCalcFieldsListener.calcFields(row, calcFields, calcAll);
          }
          // Each box-based quantity is the box count times the per-box spec total. For example,
          // BOX 3 with QTY$SUM 12 gives BOX_QTY 36. A null box count gives a null result, not
          // zero.
          if (row.isNull("BOX"))
            calcFields.setAssignedNull("BOX_QTY");
          else
            calcFields.setBigDecimal(
                "BOX_QTY",
                row.getBigDecimal("BOX").multiply(
                    calcFields.getBigDecimal("QTY$SUM")));
          if (row.isNull("FRZ_BOX"))
            calcFields.setAssignedNull("FRZ_BOX_QTY");
          else
            calcFields.setBigDecimal(
                "FRZ_BOX_QTY",
                row.getBigDecimal("FRZ_BOX").multiply(
                    calcFields.getBigDecimal("QTY$SUM")));
          if (row.isNull("ALLOC_BOX"))
            calcFields.setAssignedNull("ALLOC_BOX_QTY");
          else
            calcFields.setBigDecimal(
                "ALLOC_BOX_QTY",
                row.getBigDecimal("ALLOC_BOX").multiply(
                    calcFields.getBigDecimal("QTY$SUM")));
        }
      });
    } catch (Exception e) {
    }
    // The total labels are bound only now, after the calc listener exists.
    this.boxSumLabel.setColumnName("BOX_SUM");
    this.boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    this.bxiDetailDataSet.getColumn("QTY").setReadOnly(false);

    // The markers stay hidden until showRowStatus reads SUSPENDED and CANCELLED for a row.
    this.suspendedLabel.setVisible(false);
    this.cancelledLabel.setVisible(false);

    // doClick is used so that the default states run the same listeners as a user click.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
      this.spreadOutCheck.doClick();
    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
      this.productInputCheck.doClick();
    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
      this.bxiInputCheck.doClick();
    // The input panels get the same settings as the grids: per-spec visibility, stock limits and
    // the lock-at-wrong-formula flags.
    this.productBxiInputPanel
        .setBxiDetailVisible(bxiDetailVisible);
    productInputPanel.setStockLimit(this.productStockLimit);
    productBxiInputPanel.setStockLimit(this.bxiStockLimit);
    productInputPanel.setFreezeAtWrong(this.productFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);
    // The unit columns are hidden on the pivot, because the pivot is what bxiTable shows.
    if (!this.bxiUnitVisible) {
      bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * Sets the base frame's view, insert, modify and delete flags from four REGULATION_IQ_NOTE_*
   * privileges. Each is checked against Global.UNKNOWN_ID with one shared error holder.
   */
  protected void checkPrivileges() throws Exception {
    // Can view?
    VariantHolder dataErrorInfo = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null,
        "REGULATION_IQ_NOTE_VIEW", Global.UNKNOWN_ID,
        dataErrorInfo);

    // Can insert?
    this.canInsert = SysUserPaHelper.validate(null,
        "REGULATION_IQ_NOTE_ADD", Global.UNKNOWN_ID,
        dataErrorInfo);

    // Can modify?
    this.canModify = SysUserPaHelper.validate(null,
        "REGULATION_IQ_NOTE_MODIFY", Global.UNKNOWN_ID,
        dataErrorInfo);

    // Can delete?
    this.canDelete = SysUserPaHelper.validate(null,
        "REGULATION_IQ_NOTE_DELETE", Global.UNKNOWN_ID,
        dataErrorInfo);
  }

  /**
   * After super, if there is no note and none is being entered, all nine document actions are
   * disabled. Otherwise their state is left as showRowStatus set it.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
      this.confirmAction.setEnabled(false);
      this.redoAction.setEnabled(false);
      this.checkAction.setEnabled(false);
      this.uncheckAction.setEnabled(false);
      this.reuseAction.setEnabled(false);
      this.closeDocAction.setEnabled(false);
      this.suspendAction.setEnabled(false);
      this.resumeAction.setEnabled(false);
      this.abolishAction.setEnabled(false);
    }
  }

  /**
   * The product grid's editability goes into detailEditables before super runs, so the base status
   * logic sees the current value.
   */
  @Override
  protected void showDetailStatus() {
    boolean bxi;
    // Box-based notes make the plain detail grid read-only, since its rows are rebuilt from the
    // box lines when saving.
    bxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(this.detailDataSet, !bxi);

    super.showDetailStatus();
  }

  @Override
  protected boolean canModifyRow() {
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));
    // Only notes in progress "PG" that are neither suspended nor cancelled can be edited. Deletion
    // also allows "CN".
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    }

    return false;
  }

  /**
   * Because && binds tighter than ||, the test reads: neither 'PG' nor 'CN', or suspended, or
   * cancelled. For example, 'CN' and not suspended returns true, 'CK' returns false, and 'PG'
   * while suspended returns false.
   */
  protected boolean canDeleteRow() {
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));
    // A note can be deleted only in progress "PG" or "CN", and only when it is not suspended or
    // cancelled.
    if (!progress.equals("PG") && !progress.equals("CN") || suspended
        || cancelled)
      return false;
    return true;
  }

  /**
   * Refreshes row-dependent state: the required-field colours from the note type, the box tab, the
   * suspended and cancelled markers, and the nine document actions.
   */
  @Override
  protected void showRowStatus() {
    this.riqTypeControl.loadRiqType(this.masterDataSet
        .getString("RIQ_TYPE"), this.riqTypeDataSet);
    // A null foreground returns a label to its default colour when the type does not require that
    // field.
    this.effDateLabel.setForeground(this.riqTypeControl.effDateReqd ? SystemColor.activeCaption
        : null);
    this.expdDateLabel.setForeground(this.riqTypeControl.expdDateReqd ? SystemColor.activeCaption
        : null);
    this.rcvWarehNumLabel.setForeground(this.riqTypeControl.rcvWarehReqd ? SystemColor.activeCaption
        : null);
    // BXI_ENABLED can be changed only while the master can be updated and the type's
    // BXI_ENABLED_ALT flag is set.
    this.bxiEnabledCombo.setEnabled(this.masterDataSet.isEnableUpdate()
        && this.riqTypeControl.bxiEnabledAltFlag);

    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // When box input is switched off, the box tab is left and disabled so that no box lines can be
    // edited.
    if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);

    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));
    this.suspendedLabel.setVisible(suspended);
    this.cancelledLabel.setVisible(cancelled);

    // Every flag starts false, so all actions stay disabled while the frame has unsaved changes.
    boolean confirm = false;
    boolean redo = false;
    boolean check = false;
    boolean uncheck = false;
    boolean reuse = false;
    boolean close = false;
    boolean suspend = false;
    boolean resume = false;
    boolean abolish = false;
    VariantHolder dataErrorInfo = new VariantHolder();

    // Unsaved edits leave every document action disabled. With several list rows selected, an
    // action stays enabled only if every selected note allows it and the user holds the right.
    if (!this.isModified()) {
      // For example, with two selected notes in 'PG' and 'CN', confirm fails on the 'CN' note and
      // redo fails on the 'PG' note, so neither action is enabled. Suspend stays enabled if
      // neither note is suspended or cancelled and the user holds the right.
      if (this.listTable.getSelectedRowCount() > 1) {
        boolean saveMasterLoading = this.masterLoading;
        this.masterLoading = true;
        // Events are turned off and masterLoading is raised while the loop moves through the
        // selected rows. This stops the row moves from reloading details or triggering
        // showRowStatus again. The finally block restores the cursor and both flags.
        this.masterDataSet.enableDataSetEvents(false);
        int row = this.masterDataSet.getRow();
        try {
          int[] sels = this.listTable.getSelectedRows();
          confirm = true;
          redo = true;
          check = true;
          uncheck = true;
          reuse = true;
          close = true;
          suspend = true;
          resume = true;
          abolish = true;
          // Because of the && chains, once a flag is false its privilege check is skipped for the
          // remaining rows.
          for (int s : sels) {
            this.masterDataSet.goToRow(s);
            progress = this.masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(this.masterDataSet
                .getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));

            confirm = confirm && progress.equals("PG")
                && !suspended && !cancelled
                && SysUserPaHelper.validate(null,
                    "REGULATION_IQ_NOTE_CONFIRM", Global.UNKNOWN_ID, dataErrorInfo);

            redo = redo && progress.equals("CN")
                && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_REDO",
                    Global.UNKNOWN_ID, dataErrorInfo);

            check = check && progress.equals("CN")
                && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_CHECK",
                    Global.UNKNOWN_ID, dataErrorInfo);

            uncheck = uncheck && progress.equals("CK")
                && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_UNCHECK",
                    Global.UNKNOWN_ID, dataErrorInfo);

            reuse = reuse && progress.equals("CL")
                && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_REUSE",
                    Global.UNKNOWN_ID, dataErrorInfo);

            close = close && progress.equals("CK")
                && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_CLOSE",
                    Global.UNKNOWN_ID, dataErrorInfo);

            // Suspend is allowed at any progress except 'CL'.
            suspend = suspend && !suspended && !cancelled
                && !progress.equals("CL")
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_SUSPEND",
                    Global.UNKNOWN_ID, dataErrorInfo);

            // Resume depends only on the note being suspended and not cancelled. Progress is not
            // checked.
            resume = resume && suspended && !cancelled
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_RESUME",
                    Global.UNKNOWN_ID, dataErrorInfo);

            // Abolish ignores SUSPENDED, so a suspended note in 'PG', 'CN' or 'CK' can still be
            // abolished.
            abolish = abolish && !cancelled
                && (progress.equals("PG") || progress.equals("CN") || progress
                    .equals("CK"))
                && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_ABOLISH",
                    Global.UNKNOWN_ID, dataErrorInfo);
          }
        } finally {
          // The cursor goes back by row position, using the position read before the loop.
          this.masterDataSet.goToRow(row);
          this.masterDataSet.enableDataSetEvents(true);
          this.masterLoading = saveMasterLoading;
        }
      } else {
        // A single selection uses the progress and flags read from the current row at the top of
        // the method.
        confirm = progress.equals("PG") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_CONFIRM",
                Global.UNKNOWN_ID, dataErrorInfo);

        redo = progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_REDO",
                Global.UNKNOWN_ID, dataErrorInfo);

        check = progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_CHECK",
                Global.UNKNOWN_ID, dataErrorInfo);

        uncheck = progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_UNCHECK",
                Global.UNKNOWN_ID, dataErrorInfo);

        reuse = progress.equals("CL") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_REUSE",
                Global.UNKNOWN_ID, dataErrorInfo);

        close = progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_CLOSE",
                Global.UNKNOWN_ID, dataErrorInfo);

        suspend = !suspended && !cancelled
            && !progress.equals("CL")
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_SUSPEND",
                Global.UNKNOWN_ID, dataErrorInfo);

        resume = suspended && !cancelled
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_RESUME",
                Global.UNKNOWN_ID, dataErrorInfo);

        abolish = !cancelled && (progress.equals("PG") || progress.equals("CN") || progress
            .equals("CK"))
            && SysUserPaHelper.validate(null, "REGULATION_IQ_NOTE_ABOLISH",
                Global.UNKNOWN_ID, dataErrorInfo);
      }
    }
    // Each action is first set to the opposite state and then to the wanted one. This makes
    // setEnabled fire a property change even when the value is unchanged. The net result is just
    // the second call.
    this.confirmAction.setEnabled(!confirm);
    this.confirmAction.setEnabled(confirm);
    this.redoAction.setEnabled(!redo);
    this.redoAction.setEnabled(redo);
    this.checkAction.setEnabled(!check);
    this.checkAction.setEnabled(check);
    this.uncheckAction.setEnabled(!uncheck);
    this.uncheckAction.setEnabled(uncheck);
    this.reuseAction.setEnabled(!reuse);
    this.reuseAction.setEnabled(reuse);
    this.closeDocAction.setEnabled(!close);
    this.closeDocAction.setEnabled(close);
    this.suspendAction.setEnabled(!suspend);
    this.suspendAction.setEnabled(suspend);
    this.resumeAction.setEnabled(!resume);
    this.resumeAction.setEnabled(resume);
    this.abolishAction.setEnabled(!abolish);
    this.abolishAction.setEnabled(abolish);
  }

  /**
   * Pre-fills the document date range of a new filter. Nothing happens unless defaultDaysInFilter
   * is positive, and each date is set only if the filter has the matching column.
   */
  protected void initializeFilter(DataSet filter) {
    if (this.defaultDaysInFilter > 0) {
      Calendar today = Calendar.getInstance();
      // The range columns are named after DOC_DATE with #TO_DATE and #FROM_DATE suffixes. The end
      // date is today, taken from the same Calendar that is then moved back for the start.
      String dateToColumnName = "DOC_DATE#TO_DATE";
      if (filter.hasColumn(dateToColumnName) != null)
        filter.setDate(dateToColumnName,
            new Date(today.getTimeInMillis()));
      String dateFromColumnName = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(dateFromColumnName) != null) {
        // The filter covers defaultDaysInFilter days, including today. For example, a value of 7
        // gives a start date 6 days back. Zero, a negative value, or a parameter that cannot be
        // parsed leaves the filter unset.
        today.add(Calendar.DAY_OF_MONTH, -(this.defaultDaysInFilter - 1));
        filter.setDate(dateFromColumnName,
            new Date(today.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds one product line, with QTY 1, for each product picked in a multi-select dialog. Unlike
   * the input panel listener, it does not search for an existing line first.
   */
  protected void detailBatch() {
    RecordSet records;
    if ((records = ProductSelectDialog.select(this, null,
        true, false)) != null) {
      // An empty new row is discarded instead of posted, so that it does not fail the PROD_CODE
      // check.
      if (this.detailDataSet.isEditingNewRow()
          && this.detailDataSet.isNull("PROD_ID"))
        this.detailDataSet.cancel();
      else
        this.detailDataSet.post();
      for (int i = 0; i < records.recordCount(); ++i) {
        // The record is set before the insert so the PROD_CODE listener can fill the line from it.
        this.currentProdRecord = records.getRecord(i);
        this.detailDataSet.insertRow(false);
        this.detailDataSet.setString("PROD_CODE", this.currentProdRecord
            .getField("PROD_CODE").getString());
        this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        this.detailDataSet.post();
      }
    }
  }

  /**
   * Checks the required header fields. Type and BXI_ENABLED are always required, and the receiving
   * warehouse number only when the loaded type requires it. Each failure names the component to
   * focus.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow pkRow)
      throws Exception {
    if (row.getString("RIQ_TYPE").length() == 0)
      throw new ColumnRequiredException(row.getColumn("RIQ_TYPE"),
          this.riqTypeCombo);
    if (row.getString("BXI_ENABLED").length() == 0)
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
          this.bxiEnabledCombo);
    if (this.riqTypeControl.rcvWarehReqd
        && row.getString("RCV_WAREH_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"),
          this.rcvWarehNumField);
  }

  /**
   * Checks a line before it is stored. Product lines need PROD_CODE and QTY. Box lines need class,
   * colour, BOX, a set when free assortments are off, and a non-empty eigen string. Each failure
   * first switches to the tab that holds the grid.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
      ReadRow pkRow) throws Exception {
    if (dataSet == this.detailDataSet) {
      if ((row.getString("PROD_CODE")).length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel)
          this.detailPane.setSelectedComponent(this.detailPanel);
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
            this.detailTable);
      } else if (row.isNull("QTY")) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel)
          this.detailPane.setSelectedComponent(this.detailPanel);
        throw new ColumnRequiredException(row.getColumn("QTY"), this.detailTable);
      }
      // Line and row numbers continue from the current maximum, so a new line after lines 1 to 4
      // gets 5.
      if (row.isNull("LINE_NUM"))
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
            .add(new BigDecimal(1)));
      if (row.isNull("ROW_NUM"))
        row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM")
            .add(BigDecimal.ONE));
    }
    // The checks run in order and stop at the first missing value, so a line missing both colour
    // and BOX reports the colour.
    if (dataSet == this.bxiTdDataSet) {
      if ((row.getString("PROD_CLS_CODE")).length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel)
          this.detailPane.setSelectedComponent(this.bxiPanel);
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
            this.bxiTable);
      } else if (row.isNull("COLOR_ID")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel)
          this.detailPane.setSelectedComponent(this.bxiPanel);
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
            this.bxiTable);
      } else if (row.isNull("BOX")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel)
          this.detailPane.setSelectedComponent(this.bxiPanel);
        throw new ColumnRequiredException(row.getColumn("BOX"), this.bxiTable);
      } else if (!this.freeBxiEnabled && row.isNull("SAT_ID")) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel)
          this.detailPane.setSelectedComponent(this.bxiPanel);
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"), this.bxiTable);
      }
      // The stored EGN_STR is kept before eigenStr replaces it, because its owner part is read
      // further down.
      String egnStr = row.getString("EGN_STR");
      // The eigen string source depends on SAT_ID: a line without a set id is rebuilt from its
      // QTY$ spec columns, and a set line keeps its stored EGN_STR with any owner prefix stripped.
      // An empty result means no spec quantity was entered, so the row is rejected.
      String eigenStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
          : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      if (eigenStr.length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.bxiPanel)
          this.detailPane.setSelectedComponent(this.bxiPanel);
        throw new ColumnRequiredException(row.getColumn("EGN_STR"), this.bxiTable);
      }
      // UNIT_QTY takes the per-box total of the spec quantities, read from the derived QTY$SUM
      // column. Only lines with neither a set nor a bulk spec are passed to checkFreeBxi.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      if (row.isNull("BLK_SPEC_ID") && row.isNull("SAT_ID"))
        SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

      // The owner read from the original EGN_STR is bound back onto the new string when the
      // ASSORTED_STOCK_UNIT_UNBINDING parameter is null or "N", or when it is "S" and the owner
      // differs from ownerId. With "S" and the current owner, or any other value, the string is
      // stored without an owner.
      BigDecimal unbindingOwner = SpecHelper.getEigenStringOwner(egnStr);
      if (unbindingOwner != null
          && (this.assortedUnbinding == null
              || this.assortedUnbinding.equalsIgnoreCase("N") || (this.assortedUnbinding
              .equalsIgnoreCase("S")
              && unbindingOwner.compareTo(this.ownerId) != 0))) {
        eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, unbindingOwner);
      }
      row.setString("EGN_STR", eigenStr);
    }
  }

  /**
   * Runs one document action on the selected notes through the server entity. The worker calls the
   * entity method named after the action's class and collects the returned record sets. The hook
   * then loads them into the matching master rows and refreshes the status.
   */
  private void runRiqAction(final Action action) {
    final int[] sels = this.listTable.getSelectedRows();
    // Several selected notes are tracked by internal row ids, which stay stable while the worker
    // moves the cursor. The hook uses them to load each result back onto its own note. A single
    // selection leaves rows null and acts on the current note only.
    final long oldRow = this.masterDataSet.getInternalRow();
    final long[] rows = (sels.length > 1) ? new long[sels.length] : null;
    this.worker.setWorker(new WireWorker.Worker () {
      public Object work() throws Throwable {
        String methodName = "";
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof CheckAction) {
          methodName = "check";
        } else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (action instanceof ReuseAction) {
          methodName = "reuse";
        } else if (action instanceof CloseDocAction) {
          methodName = "close";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        }
        // Every entity method used here takes the note key, a record set holder and an error
        // holder, and returns a Boolean.
        Method m = RegulationIqNote.class.getMethod(methodName, new Class[] {
            Object.class, VariantHolder.class, VariantHolder.class
        });
        VariantHolder dataErrorInfo = new VariantHolder();
        VariantHolder recordSets = new VariantHolder();
        // Each run makes a new remote stub on the default consumer's session.
        RegulationIqNote entity = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(RegulationIqNote.class);
        // The cursor is moved by position to each selected note before buildKey is called, and
        // that note's internal row id is stored for the hook.
        if (rows != null) {
          boolean saveMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object data[] = new Object[rows.length];
          try {
            for (int i = 0; i < rows.length; ++i) {
              masterDataSet.goToRow(sels[i]);
              rows[i] = masterDataSet.getInternalRow();
              // The entity call expects a three-slot RecordSet array whose first slot is a
              // TransientRecordSet. The call fills it, and its contents become the value returned
              // for loadEntity.
              RecordSet[] entitySets = new RecordSet[3];
              entitySets[0] = new TransientRecordSet();
              recordSets.value = entitySets;
              // The server call reports failure by returning false. The message in dataErrorInfo
              // is then raised as a RemoteException, which stops the batch at the first failing
              // note.
              if ((Boolean) m.invoke(entity, new Object[] {
                  buildKey(), recordSets, dataErrorInfo
              })) {
                data[i] = recordSets.value;
              } else
                throw new RemoteException((String) dataErrorInfo.value);
            }
            return data;
          } finally {
            // The cursor returns to the note that was current, by internal row id, even when a
            // call fails.
            masterDataSet.goToInternalRow(oldRow);
            masterLoading = saveMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // With one selection, the current note's key is used and its record set array is
          // returned directly.
          RecordSet[] entitySets = new RecordSet[3];
          entitySets[0] = new TransientRecordSet();
          recordSets.value = entitySets;
          if ((Boolean) m.invoke(entity, new Object[] {
              buildKey(), recordSets, dataErrorInfo
          })) {
            return recordSets.value;
          } else
            throw new RemoteException((String) dataErrorInfo.value);
        }
      }
    });
    // The hook receives what work returned. With several notes selected, that is an array with one
    // record set array per note in selection order; otherwise it is a single record set array.
    this.worker.setHook(new WireWorker.Hook () {
      public void hook(Object result) {
        // The hook clears itself first so that a later worker run does not reuse this reload
        // logic.
        worker.setHook(null);
        if (rows != null) {
          boolean saveMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rows.length; ++i) {
              masterDataSet.goToInternalRow(rows[i]);
              loadEntity(((RecordSet[]) ((Object[]) result)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(oldRow);
            masterLoading = saveMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity((RecordSet[]) result);
        // showStatus runs after the results are loaded, so the actions reflect each note's new
        // state.
        showStatus();
      }
    });
    this.worker.start();
  }

  /**
   * Before a box-based note is saved, rebuilds its product lines from the box lines. Always
   * returns true, so the save goes ahead.
   */
  protected boolean beforeSave() {
    boolean bxi;
    bxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Notes with BXI_ENABLED off keep their product lines exactly as edited.
    if (bxi) {
      boolean oldBxi = true;
      // Status bit 2 is tested before the original row is read. Without it, oldBxi stays true. If
      // the note was already box-based, the detail rows are reset to their loaded state. Otherwise
      // every detail row is deleted before the box lines are merged back in as product quantities.
      if ((this.masterDataSet.getStatus() & 2) != 0) {

        DataRow originRow = new DataRow(this.masterDataSet);
        this.masterDataSet.getOriginalRow(this.masterDataSet, originRow);
        oldBxi = BoolStr.getBoolean(originRow.getString("BXI_ENABLED"));
      }
      if (oldBxi) {
        this.detailDataSet.reset();
      } else
        this.detailDataSet.deleteAllRows();
      // Box deltas are merged into detailDataSet per product, keyed by class, colour, spec and
      // edition. The merged QTY comes from the spec QTY times BOX, so the plain detail rows always
      // mirror the box lines when saving.
      DataSetHelper.mergeTdDeltaToDataSet(this.bxiTdDataSet, new String[] {
          "QTY"
      }, new String[] {
          "BOX"
      }, this.detailDataSet, new String[] {
          "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"
      }, new String[] {
          "PROD_ID", "PROD_CODE"
      }, new String[] {
          "QTY"
      });
    }
    return true;
  }

  /**
   * Lets the operator and checker conditions pick people from the owner's 'US' personnel. Picking
   * several people gives a String array of their PRSNL_NUM values, and picking one gives a single
   * string. Cancelling returns false and leaves the condition unchanged.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
        "OPR_NUM", "CHKR_NUM"
    }, new ConditionValuePickable () {

      public boolean pick(ConditionItem item,
          VariantHolder<Object> result) {
        Object obj = null;
        String id = item.name;
        RecordSet records;
        if ((id.equals("OPR_NUM") || id.equals("CHKR_NUM")) &&
            ((records = SysOwnerPersonnelSelectDialog.select(
                RegulationIqNoteFrame.this, ownerId,
                "US", null, true, true)) != null)) {
          int n = records.recordCount();
          if (n > 1) {
            String[] value = new String[n];
            for (int i = 0; i < n; ++i) {
              value[i] = records.getRecord(i).getField("PRSNL_NUM")
                  .getString();
            }
            obj = value;
          } else {
            obj = records.getRecord(0).getField("PRSNL_NUM").getString();
          }
        }
        if (obj != null) {
          result.value = obj;
        }

        return obj != null;
      }
    });
  }

  /**
   * Runs the entity method "confirm". showRowStatus enables it for 'PG' notes that are neither
   * suspended nor cancelled when the user holds REGULATION_IQ_NOTE_CONFIRM.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(confirmAction);
    }
  }

  /**
   * Runs "redo". It is enabled for 'CN' notes that are neither suspended nor cancelled, with
   * REGULATION_IQ_NOTE_REDO.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(redoAction);
    }
  }

  /**
   * Runs "check". It is enabled under the same progress rule as redo, 'CN', but needs
   * REGULATION_IQ_NOTE_CHECK.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(checkAction);
    }
  }

  /**
   * Runs "uncheck". It is enabled for 'CK' notes that are neither suspended nor cancelled, with
   * REGULATION_IQ_NOTE_UNCHECK.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(uncheckAction);
    }
  }

  /**
   * Runs "reuse". It is enabled for 'CL' notes that are neither suspended nor cancelled, with
   * REGULATION_IQ_NOTE_REUSE.
   */
  private class ReuseAction extends AbstractAction {
    ReuseAction() {
      super(DataModel.getDefault().getCaption("REUSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(reuseAction);
    }
  }

  /**
   * Runs "close". It is enabled for 'CK' notes that are neither suspended nor cancelled, with
   * REGULATION_IQ_NOTE_CLOSE.
   */
  private class CloseDocAction extends AbstractAction {
    CloseDocAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(closeDocAction);
    }
  }

  /**
   * Runs "suspend". It is enabled for notes that are neither suspended nor cancelled and not at
   * 'CL', with REGULATION_IQ_NOTE_SUSPEND.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(suspendAction);
    }
  }

  /**
   * Runs "resume". It is enabled for suspended notes that are not cancelled, at any progress, with
   * REGULATION_IQ_NOTE_RESUME.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runRiqAction(resumeAction);
    }
  }

  /**
   * Runs "abolish" only after a yes/no question. Answering no, or closing the dialog, stops before
   * anything runs.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Yes/no question; go on only on "yes"
      if (JOptionPane.showConfirmDialog(RegulationIqNoteFrame.this,
                                        MessageFormat.format(
                                            DataModel.getDefault().getSentence(
                                                "MSG_ABOLISH_OBJECT_PROMPT"),
                                            DataModel.getDefault().getCaption(
                                                "RIQ")),
                                        getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      runRiqAction(abolishAction);
    }
  }

  /**
   * Flags of one note type: which fields are required, the default BXI_ENABLED, and whether
   * BXI_ENABLED may be changed. All flags are false after reset and stay false for a type that is
   * not found.
   */
  class RiqTypeControl {
    String riqType;

    boolean rcvWarehReqd;

    boolean effDateReqd;

    boolean expdDateReqd;

    boolean bxiEnabledFlag;

    boolean bxiEnabledAltFlag;

    RiqTypeControl() {
      this.reset();
    }

    void reset() {
      this.riqType = null;
      this.rcvWarehReqd = false;
      this.effDateReqd = false;
      this.expdDateReqd = false;
      this.bxiEnabledFlag = false;
      this.bxiEnabledAltFlag = false;
    }

    /**
     * Looks the type up in the given dataset and reads each flag from the matched row through
     * BoolStr. The locate also moves riqTypeDataSet's cursor to that type.
     */
    void loadRiqType(String riqType, DataSet riqTypeDataSet) {
      this.riqType = riqType;
      this.reset();
      DataRow locateRow = new DataRow(riqTypeDataSet, new String[] {
          "RIQ_TYPE"
      });
      locateRow.setString("RIQ_TYPE", riqType);
      if (riqTypeDataSet.locate(locateRow, Locate.FIRST)) {
        this.rcvWarehReqd = BoolStr.getBoolean(riqTypeDataSet
            .getString("RCV_WAREH_REQD"));
        this.effDateReqd = BoolStr.getBoolean(riqTypeDataSet
            .getString("EFF_DATE_REQD"));
        this.expdDateReqd = BoolStr.getBoolean(riqTypeDataSet
            .getString("EXPD_DATE_REQD"));
        this.bxiEnabledFlag = BoolStr.getBoolean(riqTypeDataSet
            .getString("BXI_ENABLED"));
        this.bxiEnabledAltFlag = BoolStr.getBoolean(riqTypeDataSet
            .getString("BXI_ENABLED_ALT"));
      }
    }
  }

  /**
   * Switches the product grid between detailDataSet and the spread pivot. The pending edit is
   * posted first. If that fails, the error is reported and the check is put back.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        // If the pending edit cannot be posted, the checkbox is put back and the view is left
        // unchanged.
        spreadOutCheck.setSelected(!spreadOutCheck.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet,
              detailTable, ex));
        } else {
          throw ex;
        }
        return;
      }
      // In spread mode the pivot is registered in detailTdDataSets under detailDataSet. Leaving
      // spread mode removes that entry and detaches the pivot from its source.
      if (spreadOutCheck.isSelected()) {
        spreadTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(spreadTdDataSet);
        detailTdDataSets.put(detailDataSet, spreadTdDataSet);
      } else {
        spreadTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadOutCheck.isSelected());
      // Going to the current row again positions the newly bound table on it. showDetailStatus
      // then reapplies editability to the table's new dataset.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  /**
   * Showing the assistance info panel fills its unit scope on first use and sends it the current
   * line's keys.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assisInfoCheck.isSelected());
      if (pssInfoPanel.isVisible()) {
        syncUnitScope();
        sendPssInfoEvent();
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(productInputCheck.isSelected());
    }
  }

  /**
   * Showing the box input panel also prepares the shared unit scope.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiInputCheck.isSelected());
      if (productBxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  /**
   * Adds an empty box line. A DataSetException goes to the registered exception listeners with
   * bxiTable as the component, or is rethrown when no listeners are registered.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiTdDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiTdDataSet,
              bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Adds one box line, with BOX 1, for each record picked in the box dialog. Unlike the box input
   * listener, it does not match existing lines. The dialog is told whether bulk lines are allowed.
   */
  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      RecordSet records;
      HashMap selectOpts = new HashMap();
      selectOpts.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      // After a selection, an empty new line (no PROD_CLS_ID) is cancelled rather than posted so
      // it cannot fail validation. The cursor then moves to the last line before the new lines are
      // appended.
      if ((records = ProductBxiSelectDialog.select(
          RegulationIqNoteFrame.this, null, selectOpts,
          true, false)) != null) {
        if (bxiTdDataSet.isEditingNewRow()
            && bxiTdDataSet.isNull("PROD_CLS_ID"))
          bxiTdDataSet.cancel();
        else
          bxiTdDataSet.post();
        // The selected lines are appended after the last existing box line, each starting at one
        // box.
        bxiTdDataSet.last();
        for (int i = 0; i < records.recordCount(); ++i) {
          BigDecimal colorId;
          String prodClsCode, edition, etnStr, satNum, eigenStr;

          currentProdClsRecord = records.getRecord(i);
          prodClsCode = currentProdClsRecord.getField("PROD_CLS_CODE")
              .getString();
          colorId = currentProdClsRecord.getField("COLOR_ID").getNumber();
          edition
              = currentProdClsRecord.getField("EDITION").getString();
          etnStr = currentProdClsRecord.getField("EGN_STR").getString();
          satNum = currentProdClsRecord.getField("SAT_NUM").getString();
          eigenStr = currentProdClsRecord.getField("BLK_SPEC_NUM").getString();
          bxiTdDataSet.insertRow(false);
          // The record is set again after insertRow, as in the box input listener, so the class
          // listener applies it when PROD_CLS_CODE is written.
          currentProdClsRecord = records.getRecord(i);
          bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiTdDataSet.setString("EDITION", edition);
          bxiTdDataSet.setString("EGN_STR", etnStr);
          if (satNum.length() > 0)
            bxiTdDataSet.setString("SAT_NUM", satNum);
          else if (eigenStr.length() > 0)
            bxiTdDataSet.setString("BLK_SPEC_NUM", eigenStr);
          else
            SpecHelper.fillInEigenString(etnStr, bxiTdDataSet, "QTY", true);
          bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          bxiTdDataSet.post();
        }
      }
    }
  }

  /**
   * Deletes the selected box lines, or only the current line when at most one row is selected.
   */
  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Internal row ids are collected before any delete, because deleting shifts the visible row
      // positions.
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] sels = bxiTable.getSelectedRows();
        long[] rows = new long[sels.length];
        for (int i = 0; i < sels.length; ++i) {
          bxiTdDataSet.goToRow(sels[i]);
          rows[i] = bxiTdDataSet.getInternalRow();
        }
        for (long r : rows) {
          bxiTdDataSet.goToInternalRow(r);
          bxiTdDataSet.deleteRow();
        }
      } else {
        bxiTdDataSet.deleteRow();
      }
    }
  }

  /**
   * Deletes every box line of the note.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      bxiTdDataSet.deleteAllRows();
    }
  }

  /*************
   * TABLE LISTENER
   *********************************************************************************************/
  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {

    /**
     * Resolves a pivot key row to a product code. Both class and spec number are needed; otherwise
     * PROD_CODE is cleared. A lookup failure is rethrown as a DataSetException carrying the
     * lookup's message.
     */
    public void validate(TdDataSet source, ReadWriteRow keysRow) {
      if (keysRow.getString("PROD_CLS_CODE").length() != 0
          && keysRow.getString("SPEC_NUM").length() != 0) {
        VariantHolder recordSets = new VariantHolder();
        recordSets.value = new TransientRecordSet();
        VariantHolder dataErrorInfo = new VariantHolder();
        // The product is resolved from class, colour, "#" plus the spec number, and edition, and
        // the result becomes PROD_CODE for the spread cell. A missing class or spec clears
        // PROD_CODE.
        Object[] prodKey = new Object[] {
            keysRow.getString("PROD_CLS_CODE"),
            keysRow.getString("COLOR_CODE"),
            "#" + keysRow.getString("SPEC_NUM"),
            keysRow.getString("EDITION")
        };
        try {
          if (!ProductHelper.getByNumber(prodKey, false, null, recordSets,
                                         dataErrorInfo)) {
            throw new Exception((String) dataErrorInfo.value);
          }
          // The first record found becomes currentProdRecord before PROD_CODE is written, so the
          // PROD_CODE listener fills the line from it.
          currentProdRecord = ((RecordSet) recordSets.value).getRecord(0);
          source.getDataSet().setString("PROD_CODE",
              currentProdRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      } else {
        source.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  /**
   * Checks box-line edits on the pivot by column name: a set number, a bulk spec number, a
   * per-spec quantity, or BOX. Edits to any other column pass through.
   */
  private class BxiTdDataSetColumnChangeListener extends
      ColumnChangeAdapter {

        public void validate(DataSet source, Column column, Variant value) {
          // Choosing a set number clears SAT_ID first. An empty number stops there, and a set
          // replaces any bulk spec. The set's eigen string then fills the QTY$ columns.
          if (column.getColumnName().equals("SAT_NUM")) {
            source.setAssignedNull("SAT_ID");
            if (value.getString().length() == 0)
              return;
            if (!source.isNull("BLK_SPEC_ID")) {
              source.setAssignedNull("BLK_SPEC_NUM");
            }
            Record satRecord = SatHelper.getBySatNumber(source
                .getString("SPEC_GRP_ID"), value.getString());
            String egnStr = satRecord.getField("EGN_STR").getString();
            SpecHelper.fillInEigenString(egnStr, source, "QTY", true);
            source.setBigDecimal("SAT_ID", satRecord
                .getField("SAT_ID").getNumber());
            source.setString("EGN_STR", egnStr);
          } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
            // Clearing the bulk spec also clears SAT_ID, but only when it holds the bulk marker. A
            // real set id is kept.
            if(value.isNull() || value.getString().length() <= 0){
              source.setAssignedNull("BLK_SPEC_ID");
              if(!source.isNull("SAT_ID") && source.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
                source.setAssignedNull("SAT_ID");
              return;
            }
            // currentSpecRecord is set by the spec picker. A typed number is looked up instead,
            // using the code "#" plus the spec number. The record is cleared after one use.
            if(currentSpecRecord == null){
              VariantHolder recordSets = new VariantHolder();
              recordSets.value = new TransientRecordSet();
              VariantHolder dataErrorInfo = new VariantHolder();
              Object[] prodKey = new Object[] {
                  source.getString("PROD_CLS_CODE"),
                  source.getString("COLOR_CODE"),
                  "#" + value.getString(),
                  source.getString("EDITION")
              };
              try {
                if (!ProductHelper.getByNumber(prodKey, false, null, recordSets,
                                               dataErrorInfo)) {
                  throw new Exception((String) dataErrorInfo.value);
                }
                currentSpecRecord = ((RecordSet) recordSets.value).getRecord(0);
              } catch (Exception e) {
                throw new DataSetException(e.getMessage());
              }
            }
            BigDecimal specId = currentSpecRecord.getField("SPEC_ID").getNumber();
            currentSpecRecord = null;
            source.setAssignedNull("SAT_NUM");
            source.setAssignedNull("BLK_SPEC_ID");
            // A bulk line holds one unit of a single spec, for example "57=1" for spec id 57. It
            // is marked with SAT_ID set to Global.UNKNOWN_ID.
            String egnStr = specId + "=" + "1";
            SpecHelper.fillInEigenString(egnStr, source, "QTY", true);
            source.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
            source.setString("EGN_STR", egnStr);
            source.setBigDecimal("BLK_SPEC_ID", specId);
          }else if (column.getColumnName().startsWith("QTY$")) {
            // Free lines (SAT_ID null) accept any spec quantity. On a set or bulk line, a value
            // that differs from the stored one, including a change between null and a number,
            // turns the line into a free line. For example, changing one spec from 2 to 3 on a set
            // line detaches the set, while retyping 2 keeps it.
            if (source.isNull("SAT_ID")) {
              return;
            } else if (!value.isNull() && !source.isNull(column.getColumnName()) && value.getBigDecimal().compareTo(
                source.getBigDecimal(column.getColumnName())) != 0
                || value.isNull() != source.isNull(column.getColumnName())) {
              source.setAssignedNull("SAT_ID");
              source.setAssignedNull("SAT_NUM");
              if (!source.isNull("BLK_SPEC_ID")) {
                source.setAssignedNull("BLK_SPEC_NUM");
              }
            }
          } else if (column.getColumnName().equals("BOX")) {
            // BOX is only checked for sign and is not rounded. Zero is accepted.
            if (!value.isNull()
                && !allowNegativeQty
                && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
              throw new DataSetException(MessageFormat.format(DataModel.
                  getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                              DataModel.
                  getDefault().getCaption("RIQ_BXI.BOX"),
                                                              new Integer(0)));
            }
          }
        }
      }

      /**
       * Prepares each box line the pivot loads. The colour code comes from COLOR_ID, the spec
       * quantities come from EGN_STR, and the bulk spec columns are filled for bulk lines.
       */
      private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int status, ReadWriteRow row) {
          try {
            // A colour id that cannot be resolved is ignored, which leaves COLOR_CODE as loaded.
            row.setString("COLOR_CODE", ColorHelper.getByColorId(
                row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
          } catch (Exception e) {
          }
          String egnStr = row.getString("EGN_STR");
          SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
          // A bulk line is marked by SAT_ID equal to Global.UNKNOWN_ID. Its EGN_STR has the form
          // "specId=1", so the text before "=" is parsed as the spec id.
          if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            // Bulk line: the eigen string starts with the spec id
            BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
            row.setBigDecimal("BLK_SPEC_ID", specId);
            row.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(specId)
                .getField("SPEC_NUM").getString());
          } else {
            row.setAssignedNull("BLK_SPEC_ID");
            row.setAssignedNull("BLK_SPEC_NUM");
          }
          // Resetting with events off turns the values filled while loading into the baseline.
          // Without it, every loaded row would count as modified.
          bxiDetailDataSet.enableDataSetEvents(false);
          try {
            bxiDetailDataSet.reset();
          } finally {
            bxiDetailDataSet.enableDataSetEvents(true);
          }
        }
      }

      /**
       * After the box data is stored, the dataset is reset with events off, as in the load
       * listener, so the stored values become the new baseline.
       */
      private class BxiTdDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
          bxiDetailDataSet.enableDataSetEvents(false);
          try {
            bxiDetailDataSet.reset();
          } finally {
            bxiDetailDataSet.enableDataSetEvents(true);
          }
        }
      }

      private class BxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
        public void validate(TdDataSet source, ReadWriteRow row) {
          // Box lines share the spread view's key check, so both resolve the product code the same
          // way.
          spreadTdDataSet.getKeysValidateListener().validate(source, row);
        }
      }

      /**
       * Rounds and checks product line quantities. changed does nothing.
       */
      private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet source, Column column, Variant value) {

        }

        public void validate(DataSet source, Column column, Variant value) {
          if(!value.isNull()){
            // The quantity is rounded half-up to the product's QTY_DIGIT places. For example,
            // 2.345 with QTY_DIGIT 2 becomes 2.35. Negative values are refused unless the
            // DOC_NEGATIVE_QUANTITY_ALLOWED parameter allows them.
            value.setBigDecimal(
                value.getBigDecimal().setScale(
                source.getBigDecimal("QTY_DIGIT").intValue(),
                BigDecimal.ROUND_HALF_UP));
            if (!allowNegativeQty
                && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
              throw new DataSetException(MessageFormat.format(DataModel.
                  getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                              DataModel.
                  getDefault().getCaption("RIQ_DTL.QTY"),
                                                              new Integer(0)));
            }
          }
        }
      }

      /**
       * Rounds box spec quantities the same way as product quantities; for example, 1.005 with
       * QTY_DIGIT 2 becomes 1.01. No sign check is made here; BOX carries that check.
       */
      private class BxiDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
        public void changed(DataSet source, Column column, Variant value) {

        }

        public void validate(DataSet source, Column column, Variant value) {
          if(!value.isNull()){
            value.setBigDecimal(
                value.getBigDecimal().setScale(
                source.getBigDecimal("QTY_DIGIT").intValue(),
                BigDecimal.ROUND_HALF_UP));
          }
        }
      }

      /**
       * Fills or clears a line's product columns from its PROD_CODE. It serves product lines
       * directly and box lines through a delegating listener.
       */
      private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
        public void validate(DataSet source, Column column,
            Variant value) throws Exception {
          String remoteColumnValue = value.getString();
          // An empty code clears every product-derived column, including colour, spec, edition and
          // the extended class columns.
          if (remoteColumnValue.length() == 0) {
            source.setAssignedNull("PROD_ID");
            source.setAssignedNull("PROD_CLS_ID");
            source.setAssignedNull("PROD_CLS_CODE");
            source.setAssignedNull("PROD_NAME");
            source.setAssignedNull("SPEC_GRP_ID");
            source.setAssignedNull("QTY_DIGIT");
            DocProductClassColumnsExtender
                .clearExtendedColumnValues(productClassFormula,
                                           (StorageDataSet) source);
            source.setAssignedNull("COLOR_ID");
            source.setAssignedNull("SPEC_ID");
            source.setAssignedNull("EDITION");
          } else {
            // A product record already prepared by a picker or an input panel is reused when its
            // code matches. Otherwise the code is looked up, and the canonical code replaces what
            // was typed. The record is always cleared after the columns are filled.
            if (currentProdRecord == null ||
                !currentProdRecord.getField("PROD_CODE").getString().
                equals(remoteColumnValue)) {
              VariantHolder recordSets = new VariantHolder();
              recordSets.value = new TransientRecordSet();
              VariantHolder dataErrorInfo = new VariantHolder();
              if (!ProductHelper.getByNumber(remoteColumnValue, true,
                                             RegulationIqNoteFrame.this,
                                             recordSets, dataErrorInfo)) {
                throw new Exception((String) dataErrorInfo.value);
              } else {
                currentProdRecord = ((RecordSet) recordSets.value).getRecord(0);
                value.setString(currentProdRecord.getField("PROD_CODE").getString());
              }
            }
            // PROD_CLS_CODE and COLOR_ID are written while currentProdRecord is still set, so
            // their listeners skip their own lookups. The finally block clears the record
            // afterwards, even if a write fails.
            try {
              source.setBigDecimal("PROD_ID",
                                   currentProdRecord.getField("PROD_ID").getNumber());
              source.setBigDecimal("PROD_CLS_ID",
                                   currentProdRecord.getField("PROD_CLS_ID").
                                   getNumber());
              source.setString("PROD_CLS_CODE",
                               currentProdRecord.getField("PROD_CLS_CODE").
                               getString());
              source.setString("PROD_NAME",
                               currentProdRecord.getField("PROD_NAME").getString());
              source.setBigDecimal("QTY_DIGIT",
                                   currentProdRecord.getField("QTY_DIGIT").
                                   getNumber());
              source.setString("SPEC_GRP_ID",
                               currentProdRecord.getField("SPEC_GRP_ID").getString());
              DocProductClassColumnsExtender
                  .fillInExtendedColumnValues(productClassFormula,
                                              (StorageDataSet) source,
                                              currentProdRecord);
              source.setBigDecimal("COLOR_ID",
                                   currentProdRecord.getField("COLOR_ID").
                                   getNumber());
              source.setBigDecimal("SPEC_ID",
                                   currentProdRecord.getField("SPEC_ID").getNumber());
              source.setString("EDITION",
                               currentProdRecord.getField("EDITION").getString());
            } finally {
              currentProdRecord = null;
            }
          }
        }
      }

      /**
       * Opens a single-select product picker and returns the chosen code, or null when the picker
       * is cancelled. The record is left in currentProdRecord for the change listener.
       */
      private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
        public Variant customEdit(DataSet source, Column column) {
          RecordSet records;
          if ((records = ProductSelectDialog.select(RegulationIqNoteFrame.this, null,
              false, false)) != null) {
            currentProdRecord = records.getRecord(0);
            Variant value = new Variant(Variant.STRING);
            value.setString(
                currentProdRecord.getField("PROD_CODE").getString());
            return value;
          } else
            return null;
        }
      }

      /**
       * Fills the class columns from PROD_CLS_CODE when the class is entered directly. The box
       * grid reuses this listener.
       */
      private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
        public void validate(DataSet source, Column column,
            Variant value) throws Exception {
          // A class change caused by filling in a product or a colour is left alone. This stops
          // those listeners from clearing colour and edition through this one.
          if (currentProdRecord == null && currentColorRecord == null) {
            String remoteColumnValue = value.getString();
            if (remoteColumnValue.length() == 0) {
              source.setAssignedNull("PROD_CLS_ID");
              source.setAssignedNull("PROD_NAME");
              source.setAssignedNull("SPEC_GRP_ID");
              source.setAssignedNull("QTY_DIGIT");
              DocProductClassColumnsExtender
                  .clearExtendedColumnValues(productClassFormula,
                                             (StorageDataSet) source);
              source.setAssignedNull("COLOR_ID");
              source.setAssignedNull("EDITION");
            } else {
              // Without a picked record, the class is looked up by code into a two-slot record set
              // array and the first record of the first slot is used. The code returned by the
              // lookup replaces the typed one.
              if (currentProdClsRecord == null) {
                VariantHolder dataErrorInfo = new VariantHolder();
                TransientRecordSet[] recordSets = new TransientRecordSet[2];
                recordSets[0] = new TransientRecordSet();
                VariantHolder recordSetsHolder = new VariantHolder();
                recordSetsHolder.value = recordSets;
                if (!ProductClassHelper.get(remoteColumnValue, true,
                                            RegulationIqNoteFrame.this, recordSetsHolder,
                                            dataErrorInfo)) {
                  throw new Exception((String) dataErrorInfo.value);
                } else {
                  currentProdClsRecord = ((RecordSet[]) recordSetsHolder.value)[0]
                      .getRecord(0);
                  value.setString(currentProdClsRecord.getField(
                      "PROD_CLS_CODE").getString());
                }
              }
              try {
                source.setBigDecimal("PROD_CLS_ID",
                                     currentProdClsRecord.getField("PROD_CLS_ID").
                                     getNumber());
                source.setString("PROD_NAME",
                                 currentProdClsRecord.getField("PROD_NAME").
                                 getString());
                source.setString("SPEC_GRP_ID",
                                 currentProdClsRecord.getField("SPEC_GRP_ID").
                                 getString());
                source.setBigDecimal("QTY_DIGIT",
                                     currentProdClsRecord.getField("QTY_DIGIT").
                                     getNumber());
                DocProductClassColumnsExtender
                    .fillInExtendedColumnValues(productClassFormula,
                                                (StorageDataSet) source,
                                                currentProdClsRecord);
                // The colour and edition are taken over only when the class has exactly one, so a
                // multi-colour or multi-edition class keeps the current values.
                BigDecimal colorId = BoolStr.getBoolean(currentProdClsRecord.getField(
                    "MULTI_COLOR").getString()) ||
                                     currentProdClsRecord.getField("COLOR_ID").isNull()
                                     ? null
                                     : currentProdClsRecord.getField("COLOR_ID").
                                     getNumber();
                String edition = BoolStr.getBoolean(currentProdClsRecord.getField(
                    "MULTI_EDITION").getString()) ||
                                 currentProdClsRecord.getField("EDITION").isNull()
                                 ? null
                                 : currentProdClsRecord.getField("EDITION").
                                 getString();
                if (colorId != null) {
                  source.setBigDecimal("COLOR_ID", colorId);
                }
                if (edition != null) {
                  source.setString("EDITION", edition);
                }
              } finally {
                currentProdClsRecord = null;
              }
            }
          }
        }
      }

      /**
       * Opens a single-select class picker and leaves the choice in currentProdClsRecord.
       */
      private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
        public Variant customEdit(DataSet source, Column column) {
          RecordSet records;
          if ((records = ProductClassSelectDialog.select(RegulationIqNoteFrame.this, null,
              false, false)) != null) {
            currentProdClsRecord = records.getRecord(0);
            Variant value = new Variant(Variant.STRING);
            value.setString(
                currentProdClsRecord.getField("PROD_CLS_CODE").getString());
            return value;
          } else
            return null;
        }
      }

      /**
       * Resolves a colour set directly on a line against the line's class.
       */
      private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
        public void validate(DataSet source, Column column, Variant value) throws
        RemoteException {
          // This listener only acts when the colour was set directly. Colours written while a
          // product or class record is being applied are skipped.
          if (currentProdRecord == null && currentProdClsRecord == null &&
              !value.isNull()) {
            if (currentColorRecord == null) {
              if (source.isNull("PROD_CLS_ID"))
                throw new ColumnRequiredException(source.getColumn(
                    "PROD_CLS_CODE"));

              VariantHolder recordSets = new VariantHolder();
              VariantHolder dataErrorInfo = new VariantHolder();
              if (!ProductColorHelper.get(new Object[] {
                  source.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()
              }, recordSets, dataErrorInfo))
                throw new RuntimeException((String) dataErrorInfo.value);
              currentColorRecord = ((RecordSet) recordSets.value).getRecord(0);
            }
            try {
              // A colour picked on a line with no class brings its own class, so the class columns
              // are filled from the colour record. The class listener ignores these writes because
              // currentColorRecord is set.
              if (source.isNull("PROD_CLS_ID")) {
                source.setBigDecimal("PROD_CLS_ID",
                                     currentColorRecord.getField("PROD_CLS_ID").
                                     getNumber());
                source.setString("PROD_CLS_CODE",
                                 currentColorRecord.getField("PROD_CLS_CODE").
                                 getString());
                source.setString("PROD_NAME",
                                 currentColorRecord.getField("PROD_NAME").
                                 getString());
                source.setString("SPEC_GRP_ID",
                                 currentColorRecord.getField("SPEC_GRP_ID").
                                 getString());
                source.setBigDecimal("QTY_DIGIT",
                                     currentColorRecord.getField("QTY_DIGIT").
                                     getNumber());
              }
              // The colour's edition is applied only when it is single, not null, and different
              // from the current edition.
              String edition = BoolStr.getBoolean(currentColorRecord.getField(
                  "MULTI_EDITION").getString()) ||
                               currentColorRecord.getField("EDITION").isNull() ||
                               currentColorRecord.getField("EDITION").
                               getString().equals(source.getString("EDITION"))
                               ? null
                               : currentColorRecord.getField("EDITION").
                               getString();
              if (edition != null) {
                source.setString("EDITION", edition);
              }
            } finally {
              currentColorRecord = null;
            }
          }
        }
      }

      /**
       * Picks a colour from all product colours when the line has no class, and otherwise from the
       * colours of its class.
       */
      private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
        public Variant customEdit(DataSet source, Column column) {
          RecordSet records;
          if (source.isNull("PROD_CLS_ID")) {
            records = ProductColorSelectDialog.select(RegulationIqNoteFrame.this,
                                                      null, false, false);
          } else {
            records = ColorInProductSelectDialog.select(RegulationIqNoteFrame.this,
                source.getBigDecimal("PROD_CLS_ID"
                                     ), false);
          }
          if (records != null) {
            currentColorRecord = records.getRecord(0);
            Variant value = new Variant(Variant.STRING);
            value.setString(
                currentColorRecord.getField("COLOR_CODE").getString());
            return value;
          } else
            return null;
        }
      }

      private class BxiDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
        public void validate(DataSet source, Column column,
            Variant value) throws Exception {
          // The box dataset reuses the detail column listeners so that both grids share the same
          // lookup rules. These listeners read and write the shared current*Record fields.
          detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
              .validate(source, column, value);
        }
      }

      private class BxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
        public void validate(DataSet source, Column column,
            Variant value) throws Exception {
          detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
              .validate(source, column, value);
        }
      }

      private class BxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
        public Variant customEdit(DataSet source, Column column) {
          return detailDataSet.getColumn("PROD_CLS_CODE")
              .getColumnCustomEditListener()
              .customEdit(source, column);
        }
      }

      private class BxiDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
        public void validate(DataSet source, Column column,
            Variant value) throws DataSetException, Exception {
          detailDataSet.getColumn("COLOR_ID")
              .getColumnChangeListener()
              .validate(source, column, value);
        }
      }

      private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
        public Variant customEdit(DataSet source, Column column) {
          return detailDataSet.getColumn("COLOR_CODE")
              .getColumnCustomEditListener()
              .customEdit(source, column);
        }
      }

      /**
       * Picks a spec within the line's class for a bulk line. The record goes to currentSpecRecord
       * for the BLK_SPEC_NUM branch of the box column listener.
       */
      private class BxiDataSetBlkSpecNumColumnCustomEditListener
      implements ColumnCustomEditListener {
        public Variant customEdit(DataSet source, Column column) {
          RecordSet records;
          if ((records = SpecInProductSelectDialog.select(RegulationIqNoteFrame.this,
              source.getBigDecimal("PROD_CLS_ID"), false)) != null) {
            currentSpecRecord = records.getRecord(0);
            Variant value = new Variant(Variant.STRING);
            value.setString(
                records.getRecord(0).getField("SPEC_NUM").getString());
            return value;
          } else
            return null;
        }
      }

      /**
       * Runs after RIQ_TYPE has changed. Setting BXI_ENABLED here can run that column's own
       * listener, which deletes the lines of the mode being left.
       */
      private class MasterDataSetRiqTypeColumnChangeListener extends
      ColumnChangeAdapter {

        public void changed(DataSet source, Column column, Variant value) {
          riqTypeControl.loadRiqType(value.getString(),
                                     riqTypeDataSet);
          // Changing the note type resets BXI_ENABLED to the type's default and reloads which
          // fields are required.
          source.setString("BXI_ENABLED",
                           BoolStr.getString(riqTypeControl
                                             .bxiEnabledFlag));
          showRowStatus();
        }
      }

      /**
       * Picks one of the owner's 'WH' units and keeps the record for the change listener.
       */
      private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {

        public Variant customEdit(DataSet source, Column column) {
          RecordSet records;
          if ((records = SysOwnerUnitSelectDialog.select(RegulationIqNoteFrame.this, ownerId,
              "WH", null, false, true)) != null) {
            currentUnitRecord = records.getRecord(0);
            Variant value = new Variant(Variant.STRING);
            value.setString(
                currentUnitRecord.getField("UNIT_NUM").getString());
            return value;
          } else
            return null;
        }
      }

      private class MasterDataSetRcvWarehNumColumnChangeListener extends
      ColumnChangeAdapter {

        public void validate(DataSet source, Column column, Variant value) {
          // An empty warehouse number clears the id and name. A typed number is checked among the
          // owner's "WH" units. Failures are raised against rcvWarehNumField. A resolved warehouse
          // is passed on to both input panels.
          if (value.getString().length() == 0) {
            value.setNull(1);
            source.setAssignedNull("RCV_WAREH_ID");
            source.setAssignedNull("RCV_WAREH_NAME");
          } else {
            if (currentUnitRecord == null
                || !currentUnitRecord.getField("UNIT_NUM").getString()
                    .equals(value.getString())) {
              VariantHolder recordSets = new VariantHolder();
              recordSets.value = new TransientRecordSet();
              VariantHolder dataErrorInfo = new VariantHolder();
              try {
                if (!SysUnitHelper.get(ownerId, value.getString(),
                    "WH", true, RegulationIqNoteFrame.this, recordSets,
                    dataErrorInfo)) {
                  throw new Exception((String) dataErrorInfo.value);
                } else {
                  currentUnitRecord = ((RecordSet) recordSets.value)
                      .getRecord(0);
                  value.setString(currentUnitRecord.getField("UNIT_NUM")
                      .getString());
                }
              } catch (Exception e) {
                throw new DataAwareException(
                    1004,
                    e.getMessage(), column, rcvWarehNumField);
              }
            }
            // RCV_WAREH_ID is written before the panels read it back from masterDataSet.
            source.setBigDecimal("RCV_WAREH_ID", currentUnitRecord
                .getField("UNIT_ID").getNumber());
            source.setString("RCV_WAREH_NAME", currentUnitRecord.getField(
                "UNIT_NAME").getString());
            currentUnitRecord = null;
            productInputPanel.setUnitId(RegulationIqNoteFrame.this.masterDataSet
                .getBigDecimal("RCV_WAREH_ID"));
            productBxiInputPanel.setUnitId(RegulationIqNoteFrame.this.masterDataSet
                .getBigDecimal("RCV_WAREH_ID"));
          }
        }
      }

      /**
       * For example, turning BXI_ENABLED on deletes all product lines and moves from the product
       * tab to the box tab. Turning it off deletes all box lines.
       */
      private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {

        public void changed(DataSet source, Column column, Variant value) {
          // Switching input mode deletes the lines of the other mode, so a note never holds both
          // kinds of line.
          if (BoolStr.getBoolean(value.getString())) {
            detailDataSet.deleteAllRows();
          } else
            bxiTdDataSet.deleteAllRows();
          if (BoolStr.getBoolean(value.getString()) &&
              detailPane.getSelectedComponent() == detailPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }
          showRowStatus();
        }
      }

      /**
       * Fills the owner columns of a new note from the consumer environment.
       */
      private class MasterDataSetEditListener extends EditAdapter {

        public void inserted(DataSet source) {
          source.setBigDecimal("UNIT_ID", ownerId);
          source.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
              .getEnv("OWNER_CODE"));
          source.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
              .getEnv("OWNER_NAME"));
          // The type is filled in automatically only when exactly one type is available.
          if (riqTypeDataSet.rowCount() == 1) {
            // Setting RIQ_TYPE runs the type listener, which sets BXI_ENABLED to the type's
            // default.
            source.setString("RIQ_TYPE", riqTypeDataSet.getString("RIQ_TYPE"));
          }
        }
      }
}

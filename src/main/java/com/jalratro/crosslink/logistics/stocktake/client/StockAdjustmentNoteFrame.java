/*
 * Edits stock adjustment notes in a master–detail frame. The lines of a note live in one of three
 * sets, chosen by STK_FORM: product lines in detailDataSet, assortment rows in bxiDataSet (a
 * spread view over adjustDataSet) and box lines in boxDataSet. prepareData fetches code tables and
 * system parameters, and prepared loads them into lookup sets and configures the spread views.
 * Column listeners resolve typed codes remotely, or take a record already picked in a dialog from
 * a shared field such as productRecord and clear it after use. Saving a box line expands its
 * contents into the other two sets while the filling flag mutes their listeners. Workflow actions
 * call the remote note service by reflection and then reload the affected notes.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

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
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.stocktake.intf.StockAdjustmentNote;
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
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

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
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.types.StockForm;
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
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TooManyListenersException;
import javax.swing.SwingUtilities;

public class StockAdjustmentNoteFrame extends MasterDetailFrame {
  private JdbTextField docNumField;

  private JdbTextField fsclUnitCodeField;

  private JdbTextField expiryField;

  private JLabel docNumLabel;

  private JLabel fsclUnitCodeLabel;

  private JPanel contentPanel;

  private JPanel basicInfoPanel;

  private JdbLabel bxiNumLabel;

  private JMenuItem confirmMenuItem;

  private javax.swing.JLabel bxiNameLabel;

  private TdDataSet bxiDataSet;

  private JPanel statusPanel;

  private javax.swing.JLabel bxiCountLabel;

  private JdbTextField docDateField;

  private JLabel statusLabel;

  /**
   * Content lines of the box last resolved by the BOX_CODE change listener. When a new box line is
   * validated, validateDetail passes this set to BoxHelper.fillInDetail to add the box's contents
   * to the product lines.
   */
  private RecordSet boxDetailSet = null;

  /**
   * Header record of the last box resolved by the BOX_CODE listener. That listener keeps it only
   * for BXI_ENABLED boxes and clears it otherwise. validateDetail passes it to BoxHelper.fillInBxi
   * for new box lines.
   */
  private Record boxRecord = null;

  /**
   * True while validateDetail expands a box line into detailDataSet and bxiDataSet. The
   * PROD_CLS_CODE, LOC_NUM, assortment PROD_CODE and spread-view column listeners return at once
   * while it is set. The product PROD_CODE listener skips its lookup, so rows written by BoxHelper
   * are not resolved again one column at a time.
   */
  private boolean filling = false;

  /**
   * Product record picked in the block-spec dialog. The BLK_SPEC_NUM branch of the spread-view
   * column listener takes the spec id from it instead of doing a product lookup, and then clears
   * it.
   */
  private Record boxRecord2 = null;

  /**
   * Prepares the line sets just before a save and always returns true, so it never blocks the
   * save. For ASSORTED notes the product lines are derived data and are rebuilt from the
   * assortment rows. For BULK notes without locations, every line is moved to the global location.
   */
  protected boolean beforeSave() {
    if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED)) {
      boolean assorted = true;

      // When this status bit is set, the STK_FORM stored before the current edit is read back from
      // the original row. This tells a note that was already ASSORTED apart from one whose form
      // has just been switched to ASSORTED.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow oldMasterRow = new DataRow(masterDataSet);

        masterDataSet.getOriginalRow(masterDataSet, oldMasterRow);

        assorted = oldMasterRow.getString("STK_FORM").equals(
            StockForm.ASSORTED);
      }

      // A note that was already ASSORTED drops its unsaved product-line changes through reset. A
      // note switched from another form deletes its old product lines instead, so nothing from the
      // previous form is mixed into the merge below.
      if (assorted)
        detailDataSet.reset();
      else
        detailDataSet.deleteAllRows();

      // The helper receives bxiDataSet with its QTY value column and BOX column, the key columns
      // PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION and LOC_ID, and the product columns PROD_ID,
      // PROD_CODE and LOC_ID. It writes the resulting product lines into detailDataSet's QTY
      // column.
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
          new String[] {"QTY"}, new String[] {"BOX"},
          detailDataSet, new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
              "EDITION", "LOC_ID"}, new String[] {"PROD_ID",
              "PROD_CODE", "LOC_ID"}, new String[] {"QTY"});
    } else if (masterDataSet.getString("STK_FORM").equals(StockForm.BULK)
        && !BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
      // validateDetail leaves LOC_ID unchanged for BULK lines, so BULK notes without locations get
      // the global location id here. It is set on every line just before saving.
      for (detailDataSet.first(); detailDataSet.inBounds(); detailDataSet
          .next()) {
        detailDataSet.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        detailDataSet.post();
      }
    }
    return true;
  }

  @Override
  protected void afterNavigate() {
    // After moving to another note, the unit scope of the info and input panels is rebuilt only
    // while one of them is visible. syncUnitScope itself rebuilds nothing when the warehouse is
    // unchanged and the scope already exists.
    super.afterNavigate();

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
      syncUnitScope();
  }

  private TdDataSet detailTdDataSet;

  private Record warehRecord = null;

  private javax.swing.JPanel otherInfoExtendedPanel;

  private javax.swing.JPanel otherInfoPanel;

  private JPanel bxiPanel;

  private JPanel boxPanel;

  private Record bxiUnitRecord = null;

  private Record bxiRecord = null;

  private Record lastBoxRecord = null;

  private boolean allowNegativeBox = false;

  private boolean editable;

  private boolean bxiFreezeAtWrong;

  private boolean boxFreezeAtWrong;

  private boolean bxiUnitVisible = false;

  private boolean bxiUnitBindingFree = false;

  private boolean bxiUnitBindingVariable = false;

  private boolean freeProductBxiEnabled = true;

  private int currentIndex = -1;

  private boolean bulkBxiEnabled = true;

  private String productBxiDisplayMode = "";

  private String productInputStockLimit;

  private String bxiStockLimit;

  private String lastSearchText;

  private String detailKeyText;

  private BigDecimal currentWarehouseId = Global.UNKNOWN_ID;

  private String unitScopeType = "";

  private TableColumn boxColumn = null;

  private int boxColumnIndex = -1;

  private TableColumn bxiColumn = null;

  private int bxiColumnIndex = -1;

  private TableColumn batchColumn = null;

  private int batchColumnIndex = -1;

  /**
   * prepared
   *
   * @param result Object
   * @throws Exception
   */
  protected void prepared(Object result) throws Exception {
    // result is the array built by prepareData, so every index read here must match its position
    // there. The slots are: 0 BOOLEAN codes, 1 STK_FORM, 2 SAD_TYPE, 3 SAN_PROG, 4 colors, 5
    // specs, 6 to 8 spec values, captions and default spec, 9 EDITION codes and 10 SATs.
    Object[] resultArray = (Object[])result;
    DataSetHelper.loadFromRecordSet(flagCodeDataSet, (RecordSet)resultArray[0]);
    DataSetHelper.loadFromRecordSet(productDataSet, (RecordSet)resultArray[1]);
    DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet)resultArray[2]);
    DataSetHelper.loadFromRecordSet(bxiBatchDataSet,
                                    (RecordSet)resultArray[3]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)resultArray[4]);
    DataSetHelper.loadFromRecordSet(batchDataSet, (RecordSet)resultArray[5]);

    // Index 10 holds the SAT records. unitDataSet backs the SAT_NAME pick list of the assortment
    // columns, so despite its name it holds SATs here.
    DataSetHelper.loadFromRecordSet(unitDataSet,(RecordSet) resultArray[10]);
    // These are the product class columns carried along with PROD_CLS_CODE in the spread view. The
    // extender may append configured extra columns to this list before it is used as a key
    // definition below.
    StringBuffer productClassColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
    DocProductClassColumnsExtender.extend(extenderKey, detailDataSet,
        productClassColumns, null);
    // Both tables group their multi-line spec headers by SPEC_GRP_ID, so each spread spec column
    // gets its caption from its own spec group.
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");


    // Spread layout for product lines. Each entry names a key column and the columns that travel
    // with it. SPEC_NUM is the expanded key, whose values become separate quantity columns.
    // REMARKS and the row numbers travel with every key. TdDataSet interprets the entry syntax.
    detailTdDataSet.setKeyColumns(new String[] {
                                  "PROD_CLS_CODE:*=" + productClassColumns.toString(),
                                  "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                  "LOC_NUM:#*=LOC_ID",
                                  "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                  "EDITION:#*=EDITION_DESC",
                                  "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    // Indices 6, 7 and 8 supply the spec values, their captions and the default spec used by the
    // expanded SPEC_NUM key. The assortment view below gets the same three values.
    detailTdDataSet.setExpandedKeyValues( (ArrayList) resultArray[6]);
    detailTdDataSet.setExpandedKeyCaptions( (HashMap) resultArray[7]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue( (Variant) resultArray[8]);
    adjustDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
    StringBuffer productClassColumns2 = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(extenderKey, adjustDataSet,
        productClassColumns2, null);
    // With bulk assortments enabled, a row may name one block spec. The BLK_SPEC columns are
    // therefore shown, and the assortment input panel is told to offer them.
    if (bulkBxiEnabled) {
      adjustDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      adjustDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    // Display modes N and B, compared without regard to case, show the SAT name column in the
    // assortment table.
    if (productBxiDisplayMode.equalsIgnoreCase("N") ||
        productBxiDisplayMode.equalsIgnoreCase("B")) {
            adjustDataSet.getColumn("SAT_NAME").setVisible(1);
    }

    // The assortment quantities count as visible when free assortments are allowed or the display
    // mode is not N. For example, mode N with free assortments off hides them. The flag chooses
    // the '#' marker in the value column below and is passed to the input panel.
    boolean bxiQtyVisible = freeProductBxiEnabled ||
                            !productBxiDisplayMode.equalsIgnoreCase("N");

        // Spread layout for assortment rows. Class, color, edition and location are keys. EGN_STR
        // carries the SAT, unit quantity and block spec columns. SPEC_NUM is expanded into
        // quantity columns. Box counts, remarks, line numbers and the box sums travel with every
        // row.
        bxiDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + productClassColumns2.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "LOC_NUM:#*=LOC_ID",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"
    });

    bxiDataSet.setValueColumns(new String[] {"QTY=" + (bxiQtyVisible ? "#" : "") + "S"});
    bxiDataSet.setEnabledValueColumns(new String[] {"QTY"});
    bxiDataSet.setExpandedKeyValues( (ArrayList) resultArray[6]);
    bxiDataSet.setExpandedKeyCaptions( (HashMap) resultArray[7]);
    bxiDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDataSet.setDefaultExpandedKeyValue( (Variant) resultArray[8]);
    // Chain the existing calc listener and compute BOX_QTY from BOX and the summed quantity
    try {
      // The listener already installed is removed and then called first inside the new one.
      // Whatever it calculates is kept, and BOX_QTY is added on top of it.
      final CalcFieldsListener previousListener = this.bxiDataSet.
          getCalcFieldsListener();
      if (previousListener != null) {
        this.bxiDataSet.removeCalcFieldsListener(previousListener);
      }

      this.bxiDataSet.addCalcFieldsListener(
          new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow dataRow,
                               boolean nonCalcCol) {
          if (previousListener != null) {
            previousListener.calcFields(readRow, dataRow, nonCalcCol);
          }

          // BOX_QTY is the box count times the row's summed quantity. For example, BOX 3 with
          // QTY$SUM 12 gives 36. A null BOX leaves BOX_QTY as an assigned null.
          if (readRow.isNull("BOX")) {
            dataRow.setAssignedNull("BOX_QTY");
          } else {
            dataRow.setBigDecimal("BOX_QTY",
                                  readRow.getBigDecimal("BOX").multiply(dataRow.
                getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception ex) {
    }
    // The assortment footer labels show the BOX_SUM and BOX_QTY_SUM aggregate columns defined in
    // initComponents.
    boxSumLabel.setColumnName("BOX_SUM");
    batchValueLabel.setColumnName("BOX_QTY_SUM");

    adjustDataSet.getColumn("QTY").setReadOnly(false);
    // Index 9 holds the EDITION codes. boxDataSet2 backs the edition description pick lists of the
    // product and assortment sets.
    DataSetHelper.loadFromRecordSet(boxDataSet2, (RecordSet)resultArray[9]);
    dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                                          "STOCK_ADJUSTMENT_NOTE_VIEW");
    // doClick fires each check box's listeners as a user click would. Parameters that ask for a
    // default view therefore open the spread view or the assistance panels with their side
    // effects, such as posting the row or syncing the unit scope.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      spreadCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      detailAssisInputCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheck.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "BOX_INPUT_DEFAULT_VISIBLE"))) {
      autoCheckBox.doClick();
    }
    // Hands the settings read in prepareData to the input panels: assortment detail visibility,
    // the stock limits, and the setFreezeAtWrong flags. productInputPanel gets the field named
    // editable, which holds PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA.
    this.productBxiInputPanel.setBxiDetailVisible(bxiQtyVisible);
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(this.editable);
    productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);
    boxInputPanel.setFreezeAtWrong(this.boxFreezeAtWrong);
    // Without DOC_BXI_UNIT_VISIBLE, the bxi unit code and name columns are hidden in the
    // assortment table.
    if (!this.bxiUnitVisible) {
        this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
        this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * checkPrivileges
   *
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    // Each right is checked against the unknown unit id, so these flags hold the note-wide view,
    // add, modify and delete rights. Per-warehouse rights for the workflow actions are checked
    // note by note in showRowStatus.
    VariantHolder priv = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                       "STOCK_ADJUSTMENT_NOTE_VIEW",
                                       Global.UNKNOWN_ID, priv);
    canInsert = SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_ADD",
                                         Global.UNKNOWN_ID, priv);
    canModify = SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_MODIFY",
                                         Global.UNKNOWN_ID, priv);
    canDelete = SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_DELETE",
                                         Global.UNKNOWN_ID, priv);
  }

  /**
   * canDeleteRow
   *
   * @return boolean
   */
  protected boolean canDeleteRow() {
    // Deletion is allowed for progress PG or CN, and only when the note is neither suspended nor
    // cancelled. canModifyRow is stricter and accepts PG alone.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if ( (progress.equals("PG") || progress.equals("CN")) && !suspended &&
        !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * canModifyRow
   *
   * @return boolean
   */
  @Override
  protected boolean canModifyRow() {
    // Only a note in progress PG that is neither suspended nor cancelled can be edited. A CN note
    // can still be deleted but not changed.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * showStatus
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    // With no row being inserted and no notes loaded, showRowStatus has nothing to judge. So every
    // workflow action is disabled here and the suspended and cancelled captions are hidden.
    if ( (!masterDataSet.isEditingNewRow()) && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      postAction.setEnabled(false);
      cancelLabel.setVisible(false);
      infoLabel.setVisible(false);
    }
  }

  @Override
  protected void showRowStatus() {
    // Reads the current note's state once. In the multi-selection branch below, these variables
    // are overwritten for each selected note.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    String stkForm = masterDataSet.getString("STK_FORM");
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
    // Boxed forms use the box tab and assorted forms the assortment tab. A tab that does not fit
    // the form is disabled. If it was the selected tab, the plain detail tab is shown instead.
    boolean boxed = stkForm.equals(StockForm.ASSORTED_BOXED) ||
                    stkForm.equals(StockForm.BULK_BOXED);
    boolean assorted = stkForm.equals(StockForm.ASSORTED_BOXED) ||
                       stkForm.equals(StockForm.ASSORTED);

    boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
    if (!assorted && detailPane.getSelectedComponent() == assortedPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(assortedPanel), assorted);
    if (!boxed && detailPane.getSelectedComponent() == boxPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel), boxed);
    infoLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);
    // Without locations, the LOC_NUM column is taken out of each table's column model. It is kept
    // with its index in boxColumn, bxiColumn and batchColumn for detailTable, bxiTable and
    // boxTable. The search runs from the last column and stops at the first match, so at most one
    // column per table is removed.
    if (!locAdopted) {
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = detailTable.getColumnModel().getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          boxColumn = tableColumn;
          boxColumnIndex = i;
          detailTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
      for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = bxiTable.getColumnModel().getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          bxiColumn = tableColumn;
          bxiColumnIndex = i;
          bxiTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
      for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = boxTable.getColumnModel().getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          batchColumn = tableColumn;
          batchColumnIndex = i;
          boxTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
    }
    else {
      // When locations are adopted again, a saved column is restored only if the table lacks
      // LOC_NUM. addColumn appends it, and moveColumn returns it to its saved index when that
      // index is still inside the model. For example, index 3 is restored in an 8-column model.
      if (boxColumn != null) {
        boolean has = false;
        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = detailTable.getColumnModel().getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            has = true;
            break;
          }
        }
        if (!has) {
          detailTable.getColumnModel().addColumn(boxColumn);
          if (boxColumnIndex < detailTable.getColumnModel().getColumnCount()) {
            detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().
                getColumnCount() - 1, boxColumnIndex);
          }
        }
      }
      if (bxiColumn != null) {
        boolean has = false;
        for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = bxiTable.getColumnModel().getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            has = true;
            break;
          }
        }
        if (!has) {
          bxiTable.getColumnModel().addColumn(bxiColumn);
          if (bxiColumnIndex < bxiTable.getColumnModel().getColumnCount()) {
            bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().
                getColumnCount() - 1, bxiColumnIndex);
          }
        }
      }
      if (batchColumn != null) {
        boolean has = false;
        for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = boxTable.getColumnModel().getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            has = true;
            break;
          }
        }
        if (!has) {
          boxTable.getColumnModel().addColumn(batchColumn);
          if (batchColumnIndex < boxTable.getColumnModel().getColumnCount()) {
            boxTable.getColumnModel().moveColumn(boxTable.getColumnModel().
                getColumnCount() - 1, batchColumnIndex);
          }
        }
      }
    }
    // The three location input panels are limited to the note's warehouse. They are shown only for
    // warehouses that adopt locations.
    if (locAdopted) {
      locationInputPanel.setWarehouseId(warehId);
      bxiLocationInputPanel.setWarehouseId(warehId);
      boxLocationPanel.setWarehouseId(warehId);
    }
    locationInputPanel.setVisible(locAdopted);
    bxiLocationInputPanel.setVisible(locAdopted);
    boxLocationPanel.setVisible(locAdopted);
    boolean confirmEnabled = false;
    boolean redoEnabled = false;
    boolean checkEnabled = false;
    boolean uncheckEnabled = false;
    boolean suspendEnabled = false;
    boolean resumeEnabled = false;
    boolean abolishEnabled = false;
    boolean postEnabled = false;

    VariantHolder priv = new VariantHolder();
    // While the note has unsaved changes, every workflow action keeps the false it was initialised
    // with.
    if (!isModified()) {
      // With several notes selected, an action is enabled only if every selected note qualifies.
      // One PG note and one CN note leave confirm off (the CN note fails) and redo off (the PG
      // note fails). The loop moves masterDataSet with events off and masterLoading set, and the
      // finally block restores the row, events and flag even if a check throws.
      if (listTable.getSelectedRowCount() > 1) {
        boolean masterLoading = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int originalRow = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          confirmEnabled = true;
          redoEnabled = true;
          checkEnabled = true;
          uncheckEnabled = true;
          suspendEnabled = true;
          resumeEnabled = true;
          abolishEnabled = true;
          postEnabled = true;
          for (int i : selectedRows) {
            masterDataSet.goToRow(i);
            warehId = masterDataSet.getBigDecimal("WAREH_ID");
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            // Each right is checked against the warehouse of that particular note, so a user may
            // confirm notes of one warehouse but not another.
            confirmEnabled = confirmEnabled && progress.equals("PG") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_CONFIRM",
                                         warehId, priv);
            redoEnabled = redoEnabled && progress.equals("CN") && !suspended &&
                !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_REDO",
                                         warehId, priv);
            checkEnabled = checkEnabled && progress.equals("CN") && !suspended &&
                !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_CHECK",
                                         warehId, priv);
            uncheckEnabled = uncheckEnabled && progress.equals("CK") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_UNCHECK",
                                         warehId, priv);
            // Suspend needs a note that is not suspended, not cancelled and not in progress PS.
            // Resume needs a suspended, uncancelled note. Abolish needs progress PG, CN or CK on
            // an uncancelled note.
            suspendEnabled = suspendEnabled && !suspended && !cancelled &&
                !progress.equals("PS") &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_SUSPEND",
                                         warehId, priv);
            resumeEnabled = resumeEnabled && suspended && !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_RESUME",
                                         warehId, priv);
            abolishEnabled = abolishEnabled && !cancelled &&
                (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_ABOLISH",
                                         warehId, priv);
            // Posting requires progress CK and accepts either the post right or
            // STOCK_IN_PRODUCT_CLASS_ADJUST for the warehouse.
            postEnabled = postEnabled && progress.equals("CK") && !suspended &&
                !cancelled &&
                (SysUserPaHelper.validate(null,
                                          "STOCK_ADJUSTMENT_NOTE_POST",
                                          warehId, priv) ||
                 SysUserPaHelper.validate(null,
                                          "STOCK_IN_PRODUCT_CLASS_ADJUST",
                                          warehId, priv));
          }
        }
        finally {
          masterDataSet.goToRow(originalRow);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      }
      else {
        // With a single selection, the same rules are applied to the current note and its
        // warehouse only.
        confirmEnabled = progress.equals("PG") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_CONFIRM", warehId,
                                     priv);
        redoEnabled = progress.equals("CN") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_REDO", warehId,
                                     priv);
        checkEnabled = progress.equals("CN") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_CHECK",
                                     warehId, priv);
        uncheckEnabled = progress.equals("CK") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_UNCHECK",
                                     warehId, priv);
        suspendEnabled = !suspended && !cancelled && !progress.equals("PS") &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_SUSPEND",
                                     warehId, priv);
        resumeEnabled = suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_RESUME", warehId,
                                     priv);
        abolishEnabled = !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_ABOLISH",
                                     warehId, priv);
        postEnabled = progress.equals("CK") && !suspended && !cancelled &&
            (SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_POST", warehId,
                                      priv) ||
             SysUserPaHelper.validate(null, "STOCK_IN_PRODUCT_CLASS_ADJUST",
                                      warehId, priv));
      }
    }
    confirmAction.setEnabled(!confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    checkAction.setEnabled(!checkEnabled);
    uncheckAction.setEnabled(!uncheckEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    abolishAction.setEnabled(!abolishEnabled);
    postAction.setEnabled(!postEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(redoEnabled);
    checkAction.setEnabled(checkEnabled);
    uncheckAction.setEnabled(uncheckEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(resumeEnabled);
    abolishAction.setEnabled(abolishEnabled);
    postAction.setEnabled(postEnabled);

  }

  /**
   * Owner unit id from the session environment, read once when the frame is built. New notes, the
   * unit pickers, the filter pickers and the owner binding of assortment eigen strings all use it.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * resourceBundle and res load the same Res bundle of this package. The data-collector import
   * reads its messages through resourceBundle.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(StockAdjustmentNoteFrame.class.getPackage().getName()
          + ".Res");

  private static ResourceBundle res = ResourceBundle.getBundle(
      StockAdjustmentNoteFrame.class.getPackage().getName() + ".Res");

  /**
   * Actions for the assortment and box sets. linkDetailDataSets registers them with the base
   * class, which enables them through its detail action maps.
   */
  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private BoxNewAction boxNewAction = new BoxNewAction();

  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

  private BoxClearAction boxClearAction = new BoxClearAction();

  /**
   * Workflow actions. Each one calls runAction, which picks the remote method from the action's
   * class. showRowStatus enables them from progress, flags and rights.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private PostAction postAction = new PostAction();

  /**
   * Import from a data collector. showDetailStatus enables it only when a device and a format file
   * are configured.
   */
  private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

  private JLabel boxLineCountCaption;

  private JLabel boxLineCountValue;

  private JPanel boxFooterPanel;

  private JPanel boxFooterEastPanel;

  private javax.swing.JPanel batchPanel;

  private JdbTable boxTable;

  private TableScrollPane boxScrollPane;

  private javax.swing.JButton boxNewButton2;

  private JButton boxNewButton;

  private JButton boxDeleteButton;

  private JButton boxClearButton;

  private JPanel boxButtonPanel;

  private javax.swing.JButton boxClearButton2;

  private javax.swing.JButton boxDeleteButton2;

  private JButton bxiNewButton;

  private JButton bxiDeleteButton;

  private JButton bxiClearButton;

  private JToolBar boxToolBar;

  private JPanel bxiButtonPanel;

  private JButton bxiBatchButton;

  private JToolBar bxiToolBar;

  private JLabel bxiLineCountCaption;

  private JLabel bxiLineCountValue;

  private JPanel bxiFooterPanel;

  private JPanel bxiFooterEastPanel;

  private JPanel bxiFooterWestPanel;

  private javax.swing.JPanel batchButtonPanel;

  private JdbTable bxiTable;

  private TableScrollPane bxiScrollPane;

  private JMenuItem redoMenuItem;

  private javax.swing.JMenuItem abolishMenuItem2;

  private javax.swing.JPanel progressPanel;

  private javax.swing.JPanel operatorPanel;

  private JdbTextField postTimeField;

  private JLabel postTimeLabel;

  private JPanel assortedPanel;

  private JCheckBox spreadCheckBox;

  private JCheckBox detailAssisInputCheckBox;

  private JPanel bottomPanel;

  private JLabel infoLabel;

  private JLabel cancelLabel;

  private JdbLabel acckNumLabel;

  private JCheckBox detailImportCheckBox;

  private JCheckBox detailAssisCheckBox;

  private JMenuItem checkMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem abolishMenuItem;

  private javax.swing.JMenuItem redoMenuItem2;

  private JPanel operPanel;

  private JPanel headerPanel;

  private JdbTextField fsclUnitNameField;

  private JLabel fsclUnitNameLabel;

  private JdbTextField opTimeField;

  private JdbTextField chkTimeField;

  private JLabel opTimeLabel;

  private JLabel chkTimeLabel;

  private JPanel personnelPanel;

  private JdbLabel oprNameLabel;

  private JdbLabel oprNumLabel;

  private JdbButton queryButton;

  private JdbTextField searchField;

  private JPanel remarkPanel;

  private JLabel chkrLabel;

  private JdbLabel chkrNameLabel;

  private JdbLabel expiryLabel;

  private JLabel acckLabel;

  private JdbLabel acckNameLabel;

  private TdDataSet bxiTdDataSet;

  private javax.swing.JPanel footerFillerPanel;

  private JdbLabel ttlQtySumLabel;

  private javax.swing.JLabel bxiUnitLabel;

  private javax.swing.JLabel bxiAmountLabel;

  private JdbTextArea remarkArea;

  private JPanel srcBasicInfoPanel;

  private JdbComboBox sadTypeComboBox;

  private JdbTextField noteField;

  private javax.swing.JPanel locationPanel;

  private JdbComboBox sadTypeCombo;

  private javax.swing.JLabel expiryDateLabel;

  private JdbComboBox reasonComboBox;

  private JLabel reasonLabel;

  private JdbDatePicker adjustDatePicker;

  private JLabel fsclDateLabel;

  private JdbTextField remarkField;

  private JdbTextField stockLocField;

  private JdbTextField locAdoptedField;

  private JLabel remarkLabel;

  private JLabel stockLocLabel;

  private JLabel locAdoptedLabel;

  private JLabel noteLabel;

  private JLabel sadTypeLabel;

  private JLabel sutTypeLabel;

  private JdbTextField bxiQuantityField;

  private JdbTextField bxiPriceField;

  private JLabel bxiQuantityLabel;

  private JLabel bxiPriceLabel;

  private ProductInputPanel productInputPanel;

  private JPanel detailAssisInputPanel;

  private LocationInputPanel locationInputPanel;

  /**
   * Storage for the assortment rows. bxiDataSet is a TdDataSet view over it that spreads spec
   * quantities into columns, and it is what the table and the validators see.
   */
  private StorageDataSet adjustDataSet;

  /**
   * Button editor for WAREH_NUM. It lets the user pick a WH unit under the note's UNIT_ID, limited
   * by the add right, and returns that unit's UNIT_NUM as the new text. A cancelled dialog returns
   * null and leaves the field unchanged.
   */
  private class DataSetWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      if ((recordSet = SysOwnerUnitSelectDialog.select(
          StockAdjustmentNoteFrame.this, dataSet
              .getBigDecimal("UNIT_ID"), "WH", null,
          false, true, "STOCK_ADJUSTMENT_NOTE_ADD")) != null) {
        warehRecord = recordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(recordSet.getRecord(0).getField("UNIT_NUM")
            .getString());

        return value;
      }

      return null;
    }

  }

  /**
   * Picks a color. A row without a product class may pick any product color; a row with one gets
   * only that class's colors. The chosen record is left in bxiRecord so the COLOR_ID change
   * listener can fill the row from it without a second lookup.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(
            StockAdjustmentNoteFrame.this,
            null, false,
            false
        );
      } else {
        recordSet = ColorInProductSelectDialog.select(
            StockAdjustmentNoteFrame.this, dataSet
                .getBigDecimal("PROD_CLS_ID"), false
        );
      }

      if (recordSet != null) {
        bxiRecord = recordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(bxiRecord.getField("COLOR_CODE").getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Validates a new COLOR_ID on product or assortment rows. It does nothing while a product or
   * class record is being applied, because those listeners set the color themselves. It also does
   * nothing when the color is cleared.
   */
  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant value)
        throws RemoteException {
      if (productRecord == null && productClassRecord == null
          && !value.isNull()) {
        // Without a record from the color dialog, the product class must already be set. The class
        // id and color id are then resolved remotely to one product-color record.
        if (bxiRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet
                .getColumn("PROD_CLS_CODE"));
          }

          VariantHolder recordSetHolder = new VariantHolder();
          VariantHolder errorMsgHolder = new VariantHolder();

          // prodClsId, colorId
          if (!ProductColorHelper.get(new Object[]{
                  dataSet.getBigDecimal("PROD_CLS_ID"), value.getBigDecimal()},
              recordSetHolder, errorMsgHolder)) {
            throw new RuntimeException((String) errorMsgHolder.value);
          }

          bxiRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
        }

        // The class columns are filled only when the row has no class yet, for example when the
        // color was chosen before the class.
        try {
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID", bxiRecord.getField(
                "PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", bxiRecord.getField(
                "PROD_CLS_CODE").getString());
            dataSet
                .setString("PROD_NAME", bxiRecord.getField(
                    "PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID", bxiRecord.getField(
                "SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", bxiRecord.getField(
                "QTY_DIGIT").getNumber());
          }

          // The edition is copied only when the record has one fixed edition that differs from the
          // row's. A multi-edition or edition-less record leaves the row's edition as it is.
          String edition = (BoolStr.getBoolean(bxiRecord.getField(
              "MULTI_EDITION").getString())
              || bxiRecord.getField("EDITION").isNull() || (bxiRecord
                  .getField("EDITION").getString().equals(dataSet
                      .getString("EDITION")))) ? null : bxiRecord.getField(
                          "EDITION").getString();

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Cleared even when a setter throws, so a later typed color is always looked up again.
          bxiRecord = null;
        }
      }
    }

  }

  /**
   * Picks an edition of the row's product class. With no class it returns null and the cell does
   * not change. The chosen record is kept in batchRecord.
   */
  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      } else {
        RecordSet recordSet = EditionInProductSelectDialog.select(
            StockAdjustmentNoteFrame.this, dataSet
                .getBigDecimal("PROD_CLS_ID"), false
        );
        if (recordSet != null) {
          batchRecord = recordSet.getRecord(0);

          Variant value = new Variant(Variant.STRING);
          value
              .setString(batchRecord.getField("EDITION")
                  .getString());

          return value;
        }
      }

      return null;
    }
  }

  /**
   * Resolves a typed location number to LOC_ID within the note's warehouse. The assortment and box
   * LOC_NUM listeners call this one, so its errors are raised against detailTable for all three
   * sets.
   */
  private class DetailDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // Skipped while a box is being expanded, and for warehouses without locations, where the
      // line's LOC_ID is set by validateDetail or beforeSave.
      if (filling
          || !BoolStr.getBoolean(masterDataSet
              .getString("LOC_ADOPTED"))) {
        return;
      }

      // An empty number is turned into an assigned null and clears LOC_ID as well.
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("LOC_ID");
      } else {

        // A record left by the location dialog is reused only when its number equals the typed
        // text. Otherwise the Location service is asked for this warehouse and number, and its
        // first record is used.
        if (locationRecord == null
            || !locationRecord.getField("LOC_NUM").getString()
                .equals(value.getString())) {
          Location location = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(Location.class);

          VariantHolder recordSetHolder = new VariantHolder();

          recordSetHolder.value = new TransientRecordSet();

          VariantHolder errorMsgHolder = new VariantHolder();

          try {
            // warehId, locNum
            if (!location.get(masterDataSet.getBigDecimal("WAREH_ID"),
                value.getString(), recordSetHolder, errorMsgHolder)) {
              throw new Exception((String) errorMsgHolder.value);
            }

            locationRecord = ((RecordSet) recordSetHolder.value)
                .getRecord(0);
          } catch (Exception e) {
            // Any lookup failure becomes a DataAwareException carrying the service's message, tied
            // to this column and detailTable.
            throw new DataAwareException(
                1004, e
                .getMessage(), column, detailTable);
          }
        }

        dataSet.setBigDecimal("LOC_ID", locationRecord.getField(
            "LOC_ID").getNumber());

        locationRecord = null; // clear
      }
    }
  }

  /**
   * Picks a location of the note's warehouse and leaves the record in locationRecord, where the
   * LOC_NUM change listener picks it up.
   */
  private class DetailDataSetLocNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      if ((recordSet = LocationSelectDialog.select(
          StockAdjustmentNoteFrame.this, masterDataSet
              .getBigDecimal("WAREH_ID"), null, false,
          false
      )) != null) {
        locationRecord = recordSet.getRecord(0);

        Variant value = new Variant(Variant.STRING);
        value.setString(locationRecord.getField("LOC_NUM").getString());

        return value;
      }

      return null;
    }
  }

  /**
   * Resolves a typed product class code and fills the class columns, the extender's extra columns
   * and, where they are fixed, the color and edition.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // Skipped while a product or color record is being applied or a box is being expanded,
      // because those paths fill the class columns themselves.
      if (productRecord != null || bxiRecord != null || filling) {
        return;
      }

      String prodClsCode = value.getString();

      // Clearing the code clears every class column and the extender's extra columns. It also
      // clears the color and edition, which depend on the class.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");

        DocProductClassColumnsExtender.clearExtendedColumnValues(
            extenderKey, (StorageDataSet) dataSet);

        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // Without a record from a dialog or input panel, ProductClassHelper resolves the code,
        // with this frame as parent, and the first record of its first result set is used. The
        // typed text is then replaced by the code stored in that record.
        if (productClassRecord == null) {
          VariantHolder recordSetArrayHolder = new VariantHolder();

          recordSetArrayHolder.value = new TransientRecordSet[]{
            new TransientRecordSet(), null};

          VariantHolder errorMsgHolder = new VariantHolder();

          if (!ProductClassHelper.get(prodClsCode, true,
              StockAdjustmentNoteFrame.this, recordSetArrayHolder,
              errorMsgHolder)) {
            throw new Exception((String) errorMsgHolder.value);
          }

          productClassRecord = ((RecordSet[]) recordSetArrayHolder.value)[0]
              .getRecord(0);

          value.setString(productClassRecord.getField("PROD_CLS_CODE")
              .getString());
        }

        try {
          dataSet.setBigDecimal("PROD_CLS_ID",
              productClassRecord.getField("PROD_CLS_ID")
                  .getNumber());
          dataSet.setString("PROD_NAME", productClassRecord.getField(
              "PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID", productClassRecord.getField(
              "SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productClassRecord
              .getField("QTY_DIGIT").getNumber());

          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              extenderKey, (StorageDataSet) dataSet,
              productClassRecord);

          // Color and edition are preset only for single-color and single-edition classes. A class
          // with MULTI_COLOR true, or with no color, leaves COLOR_ID for the user to choose.
          BigDecimal colorId = (BoolStr
              .getBoolean(productClassRecord.getField("MULTI_COLOR")
                  .getString())
              || productClassRecord.getField("COLOR_ID")
                  .isNull()) ? null : productClassRecord
                      .getField("COLOR_ID").getNumber();

          String edition = (BoolStr
              .getBoolean(productClassRecord.getField(
                  "MULTI_EDITION").getString())
              || productClassRecord.getField("EDITION").isNull()) ? null
                  : productClassRecord.getField("EDITION").getString();

          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Cleared in every case, so the next class edit does not reuse this record.
          productClassRecord = null;
        }
      }
    }

  }

  private PssInfoPanel pssInfoPanel;

  private javax.swing.JPanel centerPanel;

  private JPanel pssPanel;

  private StorageDataSet boxDataSet;

  private StorageDataSet unitDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet reasonDataSet;

  private StorageDataSet sadTypeDataSet;

  private StorageDataSet statusDataSet;

  private StorageDataSet productDataSet;

  private StorageDataSet bxiBatchDataSet;

  private StorageDataSet auxDataSet;

  private JPanel buttonPanel;

  private StorageDataSet flagCodeDataSet;

  private javax.swing.JPanel basicInfoFillerPanel;

  private javax.swing.JScrollPane remarksScrollPane;

  private javax.swing.JMenuItem printMenuItem;

  private javax.swing.JLabel oprLabel;

  private StorageDataSet batchDataSet;

  private StorageDataSet boxDataSet2;


  private JScrollPane remarkScrollPane;

  private JMenuItem postMenuItem;

  private JLabel footerTtlQtyLabel;

  private JLabel bxiTtlQtyLabel;

  private ProductBxiInputPanel productBxiInputPanel;

  // Owner unit looked up for the entered warehouse number
  private Record unitRecord = null;

  /**
   * When STK_FORM changes, the line sets the new form does not use are emptied and the tab of the
   * kept set is selected. BULK keeps detailDataSet, ASSORTED keeps bxiDataSet, and the boxed forms
   * keep boxDataSet. ASSORTED empties detailDataSet because beforeSave rebuilds it from the
   * assortment rows.
   */
  private class MasterDataSetStkFormColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      String stkForm = variant.getString();
      if (stkForm.equals(StockForm.BULK)) {
        boxDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
      }
      else if (stkForm.equals(StockForm.ASSORTED)) {
        boxDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
      }
      else if (stkForm.equals(StockForm.BULK_BOXED) || stkForm.equals(StockForm.ASSORTED_BOXED)) {
        bxiDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        if (detailPane.getSelectedComponent() != boxPanel) {
          detailPane.setSelectedComponent(boxPanel);
        }
      }
      // Refreshes tab enablement, location columns and action states for the new form.
      showRowStatus();
    }

  }

  /**
   * Resolves a typed warehouse number into the warehouse, location-adoption and fiscal-unit
   * columns. Choosing a warehouse deletes every product, assortment and box line, so lines never
   * mix warehouses.
   */
  private class MasterDataSetWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
            DataSetException {
          // Empty input clears the warehouse, its location flag and the fiscal unit.
          if (variant.getString().toString().length() == 0) {
            variant.setNull(Variant.ASSIGNED_NULL);
            dataSet.setAssignedNull("WAREH_ID");
            dataSet.setAssignedNull("WAREH_NAME");
            dataSet.setAssignedNull("LOC_ADOPTED");
            dataSet.setAssignedNull("FSCL_UNIT_ID");
            dataSet.setAssignedNull("FSCL_UNIT_CODE");
            dataSet.setAssignedNull("FSCL_UNIT_NAME");

          }
          else {
            // unitRecord is reused only if it holds this exact number. Otherwise the owner unit of
            // type WH is looked up under the note's UNIT_ID, and a failed lookup aborts the edit
            // with the service's message.
            if(unitRecord==null || !unitRecord.getField("UNIT_NUM").getString().equals(variant.getString()))
            {
              SysOwnerUnit sysOwnerUnitDelegate = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysOwnerUnit.class);
              VariantHolder unitHolder = new VariantHolder();
              unitHolder.value = new TransientRecordSet();
              VariantHolder message = new VariantHolder();

              if (!sysOwnerUnitDelegate.get(dataSet.getBigDecimal("UNIT_ID"),
                                            variant.getString(), "WH", unitHolder, message)) {
                throw new Exception((String) message.value);
              }
              unitRecord = ((RecordSet) unitHolder.value).getRecord(0);
           }

            // The warehouse record supplies LOC_ADOPTED and the fiscal unit. A warehouse without a
            // fiscal unit falls back to the note's own unit, so FSCL_UNIT_CODE becomes UNIT_CODE
            // and likewise for the id and name.
            Warehouse warehouseDelegate = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Warehouse.class);
            VariantHolder dataSet2 = new VariantHolder();
            dataSet2.value = new TransientRecordSet();
            VariantHolder message2 = new VariantHolder();

            if (!warehouseDelegate.get(unitRecord.getField("UNIT_ID").getNumber(), dataSet2, message2)) {
              throw new Exception((String) message2.value);
            }
            Record warehouseRecord = ((RecordSet) dataSet2.value).getRecord(0);
            dataSet.setString("LOC_ADOPTED", warehouseRecord.getField("LOC_ADOPTED").getString());
            if (warehouseRecord.getField("FSCL_UNIT_ID").isNull()) {
              dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
              dataSet.setString("FSCL_UNIT_CODE", dataSet.getString("UNIT_CODE"));
              dataSet.setString("FSCL_UNIT_NAME", dataSet.getString("UNIT_NAME"));
            }
            else {
              dataSet.setBigDecimal("FSCL_UNIT_ID",
                                    warehouseRecord.getField("FSCL_UNIT_ID").getNumber());
              dataSet.setString("FSCL_UNIT_CODE",
                                warehouseRecord.getField("FSCL_UNIT_CODE").getString());
              dataSet.setString("FSCL_UNIT_NAME",
                                warehouseRecord.getField("FSCL_UNIT_NAME").getString());
            }

            Object us = null;
            dataSet.setBigDecimal("WAREH_ID", unitRecord.getField("UNIT_ID").getNumber());
            dataSet.setString("WAREH_NAME", unitRecord.getField("UNIT_NAME").getString());
            // Both input panels are pointed at the new warehouse before the old lines are deleted.
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            detailDataSet.deleteAllRows();
            bxiDataSet.deleteAllRows();
            boxDataSet.deleteAllRows();
            // Cleared so the next warehouse entry starts with a fresh lookup.
            unitRecord = null;
          }
        }

        /**
         * Runs after the new value is in place. The panels' unit scope follows the warehouse if
         * they are shown, and row status refreshes the location columns and tabs.
         */
        public void changed(DataSet dataSet, Column column, Variant variant) {
          if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            syncUnitScope();
          }
          showRowStatus();
        }
      }

  /**
   * Posts the selected notes. runAction maps this class to the service's post method.
   */
  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(postAction);
    }
  }

  private javax.swing.JButton detailImportButton;

  private javax.swing.JPanel bxiAssisInputPanel;

  private JButton detailBxiImportButton;

  private JPanel bxiAssisPanel;

  private LocationInputPanel bxiLocationInputPanel;

  private javax.swing.JPanel bxiInputPanel;

  private javax.swing.JCheckBox bxiAssisInputCheck;

  private JCheckBox bxiAssisCheck;

  private JPanel bxiLocationPanel;

  private JCheckBox bxiAssisCheckBox;

  private BoxInputPanel boxInputPanel;

  private JPanel boxAssisPanel;

  private LocationInputPanel boxLocationInputPanel;

  private LocationInputPanel boxLocationPanel;

  private javax.swing.JPanel boxInputWrapperPanel;

  private JCheckBox autoCheckBox;

  private JdbLabel batchValueLabel;

  /**
   * Builds the components, then wires the assistance input panels to this frame's data sets.
   * Exceptions during setup are only printed, so a failure leaves the frame partly built.
   */
  public StockAdjustmentNoteFrame() {

    try {
      try {
        initComponents();
      } catch (TooManyListenersException e) {

        e.printStackTrace();
      }
    } catch (DataSetException e) {
      e.printStackTrace();
    }
    this.setBounds(0, 0, 800, 600);
    this.pack();
    // Each location panel is linked, through setNextComponent, to the input panel shown beside it.
    locationInputPanel.setNextComponent(productInputPanel);
    bxiLocationInputPanel.setNextComponent(productBxiInputPanel);
    boxLocationPanel.setNextComponent(boxInputPanel);

    // Tells the product input panel how much of a product the note already holds: the QTY of the
    // first detail line with that PROD_ID, limited to the chosen location when locations are
    // adopted. It returns null when no location is chosen or no line matches. For example, PROD_ID
    // 7 with location 3 chosen and a line only at location 4 gives null.
    productInputPanel.quantityLoader = new ProductInputPanel.QuantityLoadable() {
      public java.math.BigDecimal load(java.math.BigDecimal prod_id) {
        Variant v = new Variant();
        java.math.BigDecimal loc_id = null;
        if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
          if (locationInputPanel.getLocationData() == null) {
            return null;
          }
          loc_id = locationInputPanel.getLocationData().getField(
              "LOC_ID").getNumber();
        }
        for (int i = 0; i < detailDataSet.getRowCount(); i++) {
          if (loc_id != null) {
            detailDataSet.getVariant("LOC_ID", i, v);
            if (v.getBigDecimal().compareTo(loc_id) != 0) {
              continue;
            }
          }
          detailDataSet.getVariant("PROD_ID", i, v);
          if (v.getBigDecimal().compareTo(prod_id) == 0) {
            v = new Variant();
            detailDataSet.getVariant("QTY", i, v);
            return v.isNull() ? null : v.getBigDecimal();
          }
        }
        return null;
      }
    };
    // Writes products entered in the product input panel into detailDataSet. Nothing happens
    // unless the detail table is editable. With locations adopted, a location must be chosen
    // first, or a required-field message is shown.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet rs) {
        if (!detailTable.isEditable()) {
          return;
        }
        boolean locAdopted = BoolStr.getBoolean(masterDataSet
            .getString("LOC_ADOPTED"));
        String locNum = null;
        if (locAdopted) {
          if (locationInputPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(StockAdjustmentNoteFrame.this,
                MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption(
                        "WAREH_LOC.LOC_NUM")),
                getTitle(), 0);
            return;
          }
          locNum = locationInputPanel.getLocationData().getField(
              "LOC_NUM").getString();
        }
        // Any open cell edit and the current line are committed first, so locate below searches
        // posted data.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        detailTable.getDataSet().post();
        Object v = null;
        DataRow row;
        if (locAdopted) {
          row = new DataRow(detailDataSet, new String[] {
              "PROD_CODE", "LOC_NUM" });
        } else {
          row = new DataRow(detailDataSet, new String[] { "PROD_CODE" });
        }
        boolean acc = productInputPanel.isAccumulative(), ovrw = productInputPanel
            .isOverwrite();

        boolean existed;
        // Each entry is matched on PROD_CODE, plus LOC_NUM when locations are used. An existing
        // line is refused unless the panel accumulates or overwrites. Accumulate adds and
        // overwrite replaces, so a line of 5 with input 3 becomes 8 or 3.
        for (int i = 0; i < rs.recordCount(); i++) {
          productRecord = rs.getRecord(i);
          String prod_code = productRecord.getField("PROD_CODE")
              .getString();
          java.math.BigDecimal qty = productRecord.getField("QTY")
              .getNumber();
          existed = false;
          row.setString("PROD_CODE", prod_code);
          if (locAdopted) {
            row.setString("LOC_NUM", locNum);
          }

          if (detailDataSet.locate(row, Locate.FIRST)) {
            if (!acc && !ovrw) {
              throw new DataSetException(
                  MessageFormat.format(DataModel
                      .getDefault().getSentence(
                          "MSG_OBJECT_HAS_EXISTED"),
                      DataModel.getDefault().getCaption(
                          "PRODUCT.PROD_CODE"),
                      prod_code));
            }
            existed = true;
          }
          if (existed) {
            detailDataSet.editRow();
            detailDataSet
                .setBigDecimal(
                    "QTY",
                    acc ? detailDataSet
                        .getBigDecimal("QTY")
                        .add(qty) : qty);
            detailDataSet.post();
            productRecord = null;
            detailDataSet.goToRow(detailDataSet.getRow());
          }
          // A new line is inserted with productRecord holding the entry, so the PROD_CODE change
          // listener fills the product columns from it instead of doing a remote lookup.
          if (!existed) {
            detailDataSet.insertRow(false);
            productRecord = rs.getRecord(i);
            detailDataSet.setString("PROD_CODE", prod_code);
            detailDataSet.setBigDecimal("QTY", qty);
            if (locAdopted) {
              detailDataSet.setString("LOC_NUM", locNum);
            }
          }
        }
        v = null;
      }
    };
    // The assortment panel's quantity loader reads bxiDataSet. Its row filter accepts every row
    // when locations are not adopted, no row when none is chosen, and otherwise only rows whose
    // LOC_ID equals the chosen location.
    this.productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
        bxiDataSet,
        null,
        null,
        null,
        null,
        null,
        new ProductBxiInputPanel.QuantityRowFilterable() {
          public boolean match(int rowIndex) {
            if (!BoolStr
                .getBoolean(masterDataSet
                    .getString("LOC_ADOPTED"))) {
              return true;
            }
            if (bxiLocationInputPanel.getLocationData() == null) {
              return false;
            }
            java.math.BigDecimal loc_id = bxiLocationInputPanel
                .getLocationData()
                .getField("LOC_ID")
                .getNumber();
            Variant v = new Variant();
            bxiDataSet.getVariant("LOC_ID", rowIndex, v);
            if (v.getBigDecimal().compareTo(loc_id) == 0) {
              return true;
            }
            return false;
          }
        });

    // Writes assortments from the assortment input panel into bxiDataSet, matched on class code,
    // color, edition and eigen string. As with products, BOX is accumulated or overwritten, and a
    // duplicate is refused when neither mode is on.
    this.productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet rs) {
        if (!bxiTable.isEditable()) {
          return;
        }
        bxiDataSet.post();
        DataRow row = new DataRow(bxiDataSet, new String[] {
            "PROD_CLS_CODE", "COLOR_ID", "EDITION",
            "EGN_STR" });
        boolean acc = productBxiInputPanel.isAccumulative(), ovrw = productBxiInputPanel
            .isOverwrite();

        boolean existed;
        for (int i = 0; i < rs.recordCount(); i++) {
          productClassRecord = rs.getRecord(i);
          String prod_cls_code = productClassRecord.getField(
              "PROD_CLS_CODE").getString();
          java.math.BigDecimal color_id = productClassRecord
              .getField("COLOR_ID").getNumber();
          String color_code = productClassRecord.getField(
              "COLOR_CODE").getString();
          String edition = productClassRecord.getField(
              "EDITION").getString();
          String egn_str = productClassRecord.getField(
              "EGN_STR").getString();
          String sat_num = productClassRecord.getField(
              "SAT_NUM").getString();
          String blk_spec_num = productClassRecord.getField(
              "BLK_SPEC_NUM").getString();
          java.math.BigDecimal box = productClassRecord
              .getField("BOX").getNumber();
          existed = false;
          row.setString("PROD_CLS_CODE", prod_cls_code);
          row.setBigDecimal("COLOR_ID", color_id);
          row.setString("EDITION", edition);
          row.setString("EGN_STR", egn_str);
          if (bxiDataSet.locate(row, Locate.FIRST)) {
            if (!acc && !ovrw) {
              throw new DataSetException(
                  MessageFormat.format(DataModel
                      .getDefault().getSentence(
                          "MSG_OBJECT_HAS_EXISTED"),
                      DataModel.getDefault()
                          .getCaption("BXI"),
                      prod_cls_code + color_code
                          + edition + egn_str));
            }
            existed = true;
          }
          if (existed) {
            bxiDataSet.editRow();
            bxiDataSet.setBigDecimal("BOX", acc ? bxiDataSet
                .getBigDecimal("BOX").add(box) : box);
            bxiDataSet.post();
            bxiDataSet
                .goToRow(bxiDataSet.getRow());
          }
          // A new row gets the class record through productClassRecord, so the class listener
          // needs no lookup. Its contents come from the SAT number if present, else the block spec
          // number, else the eigen string's quantities. BOX is set last, before posting.
          if (!existed) {
            bxiDataSet.insertRow(false);
            productClassRecord = rs.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE",
                prod_cls_code);
            productClassRecord = rs.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE",
                prod_cls_code);
            bxiDataSet.setBigDecimal("COLOR_ID", color_id);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", egn_str);
            if (sat_num.length() > 0) {
              bxiDataSet.setString("SAT_NUM", sat_num);
            } else if (blk_spec_num.length() > 0) {
              bxiDataSet.setString("BLK_SPEC_NUM",
                  blk_spec_num);
            } else {
              SpecHelper
                  .fillInEigenString(
                      egn_str,
                      bxiDataSet,
                      "QTY",
                      true);
            }
            bxiDataSet.setBigDecimal("BOX", box);
            bxiDataSet.post();
          }
        }
      }
    };
    // Adds one box line per entered box, with its BOX count and, when locations are adopted, the
    // chosen location. Duplicate boxes and the box contents are not checked here; validateDetail
    // handles them for each line.
    boxInputPanel.listener = new BoxInputListener() {
      public void input(RecordSet rs) {
        if (!boxTable.isEditable()) {
          return;
        }
        boolean locAdopted = BoolStr.getBoolean(masterDataSet
            .getString("LOC_ADOPTED"));
        String locNum = null;
        if (locAdopted) {
          if (boxLocationPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(StockAdjustmentNoteFrame.this,
                MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption(
                        "WAREH_LOC.LOC_NUM")),
                getTitle(), 0);
            return;
          }
          locNum = boxLocationPanel.getLocationData().getField(
              "LOC_NUM").getString();
        }
        String boxCode;
        java.math.BigDecimal quantity;

        boxDataSet.post();
        for (int i = 0; i < rs.recordCount(); i++) {
          boxCode = rs.getRecord(i).getField("BOX_CODE").getString();
          quantity = rs.getRecord(i).getField("BOX").getNumber();
          boxDataSet.insertRow(false);
          boxDataSet.setString("BOX_CODE", boxCode);
          boxDataSet.setBigDecimal("BOX", quantity);
          if (locAdopted) {
            boxDataSet.setString("LOC_NUM", locNum);
          }
        }
      }
    };
  }

  private JCheckBox boxAssisCheckBox;

  private javax.swing.JLabel batchNumLabel;

  private JdbLabel detailQtySumLabel;

  private JdbLabel boxSumLabel;

  // Shows the box assistance input panel while its check box is selected.
  private class BoxAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ev) {
      boxAssisPanel.setVisible(boxAssisCheckBox.isSelected());
    }
  }

  // Defines the columns of the master, detail, bxi and box data sets and lays out the frame's components.
  private void initComponents() throws DataSetException, TooManyListenersException {
    // Local aliases of the base class's master and detail sets keep the column definitions below
    // short.
    StorageDataSet masterDataSet = this.masterDataSet;
    StorageDataSet detailDataSet = this.detailDataSet;
    flagCodeDataSet = new StorageDataSet();
    productDataSet = new StorageDataSet();
    auxDataSet = new StorageDataSet();
    bxiBatchDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    batchDataSet = new StorageDataSet();
    boxDataSet2 = new StorageDataSet();
    unitDataSet = new StorageDataSet();
    // New notes get the session's owner unit through MasterDataSetEditListener.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    Column unitIdColumn = new Column();
    unitIdColumn.setModel("SAN.UNIT_ID");
    unitIdColumn.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);
    Column sanNumColumn = new Column();
    sanNumColumn.setModel("SAN.SAN_NUM");
    sanNumColumn.setVisible(1);
    Column docDateColumn = new Column();
    docDateColumn.setModel("SAN.DOC_DATE");
    Column fsclDateColumn = new Column();
    fsclDateColumn.setModel("SAN.FSCL_DATE");
    fsclDateColumn.setVisible(1);
    Column warehIdColumn = new Column();
    warehIdColumn.setModel("SAN.WAREH_ID");
    warehIdColumn.setVisible(0);
    Column warehNumColumn = new Column();
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    // WAREH_NUM has a picker button and a change listener that resolves it. The hidden WAREH_ID,
    // LOC_ADOPTED and fiscal unit columns are filled from that lookup.
    warehNumColumn.setCustomEditable(true);
    warehNumColumn.addColumnCustomEditListener(new DataSetWarehNumColumnCustomEditListener());
    warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    Column fsclUnitIdColumn = new Column();
    fsclUnitIdColumn.setModel("SAN.FSCL_UNIT_ID");
    fsclUnitIdColumn.setVisible(0);
    Column fsclUnitCodeColumn = new Column();
    fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column fsclUnitNameColumn = new Column();
    fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    fsclUnitNameColumn.setVisible(1);
    Column locAdoptedColumn = new Column();
    locAdoptedColumn.setModel("SAN.LOC_ADOPTED");
    locAdoptedColumn.setVisible(0);
    Column locAdoptedDescColumn = new Column();
    locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    // Each *_DESC column shows a code's description through a pick list over a code table loaded
    // in prepared. flagCodeDataSet holds BOOLEAN codes, productDataSet STK_FORM, auxDataSet
    // SAD_TYPE and bxiBatchDataSet SAN_PROG.
    locAdoptedDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"LOC_ADOPTED"}, "DESCRIPTION", true));
    Column stkFormColumn = new Column();
    stkFormColumn.setModel("SAN.STK_FORM");
    // The STK_FORM change listener empties the line sets the new form does not use and switches
    // tabs.
    stkFormColumn.addColumnChangeListener(new MasterDataSetStkFormColumnChangeListener());
    stkFormColumn.setVisible(0);
    Column stkFormDescColumn = new Column();
    stkFormDescColumn.setModel("SYS_CODE_DESC.STK_FORM_DESC");
    stkFormDescColumn.setPickList(new PickListDescriptor(productDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"STK_FORM"}, "DESCRIPTION", true));
    Column sadTypeColumn = new Column();
    sadTypeColumn.setModel("SAN.SAD_TYPE");
    sadTypeColumn.setVisible(0);
    Column sadTypeDescColumn = new Column();
    sadTypeDescColumn.setModel("SYS_CODE_DESC.SAD_TYPE_DESC");
    sadTypeDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"SAD_TYPE"}, "DESCRIPTION", true));
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("SAN.TTL_QTY");
    Column ttlBoxColumn = new Column();
    ttlBoxColumn.setModel("SAN.TTL_BOX");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("SAN.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("SAN.OP_TIME");
    opTimeColumn.setVisible(1);
    Column chkrIdColumn = new Column();
    chkrIdColumn.setModel("SAN.CHKR_ID");
    chkrIdColumn.setVisible(0);
    Column chkrNumColumn = new Column();
    chkrNumColumn.setModel("CHKR.CHKR_NUM");
    Column chkrNameColumn = new Column();
    chkrNameColumn.setModel("CHKR.CHKR_NAME");
    Column chkTimeColumn = new Column();
    chkTimeColumn.setModel("SAN.CHK_TIME");
    Column acckIdColumn = new Column();
    acckIdColumn.setModel("SAN.ACCK_ID");
    acckIdColumn.setVisible(0);
    Column acckNumColumn = new Column();
    acckNumColumn.setModel("ACCK.ACCK_NUM");
    Column acckNameColumn = new Column();
    acckNameColumn.setModel("ACCK.ACCK_NAME");
    Column postTimeColumn = new Column();
    postTimeColumn.setModel("SAN.POST_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setModel("SAN.EFFECTIVE");
    effectiveColumn.setVisible(0);
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
    Column progressColumn = new Column();
    progressColumn.setModel("SAN.PROGRESS");
    progressColumn.setVisible(0);
    Column progressDescColumn = new Column();
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    progressDescColumn.setPickList(new PickListDescriptor(bxiBatchDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"PROGRESS"}, "DESCRIPTION", true));
    Column suspendedColumn = new Column();
    suspendedColumn.setModel("SAN.SUSPENDED");
    suspendedColumn.setVisible(0);
    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    suspendedDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"SUSPENDED"}, "DESCRIPTION", true));
    Column cancelledColumn = new Column();
    cancelledColumn.setModel("SAN.CANCELLED");
    cancelledColumn.setVisible(0);
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDescColumn.setPickList(new PickListDescriptor(flagCodeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"CANCELLED"}, "DESCRIPTION", true));
    Column remarksColumn = new Column();
    remarksColumn.setModel("SAN.REMARKS");
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("ARQ.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    // TTL_QTY_SUM aggregates TTL_QTY over the loaded notes and is shown in the list footer by
    // ttlQtySumLabel.
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);
    masterDataSet.setColumns(new Column[]{unitIdColumn, unitCodeColumn, unitNameColumn, sanNumColumn, docDateColumn,
        fsclDateColumn, warehIdColumn, warehNumColumn, warehNameColumn, fsclUnitIdColumn, fsclUnitCodeColumn,
        fsclUnitNameColumn, locAdoptedColumn, locAdoptedDescColumn, stkFormColumn, stkFormDescColumn, sadTypeColumn,
        sadTypeDescColumn, ttlQtyColumn, ttlBoxColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn,
        chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn, acckIdColumn, acckNumColumn, acckNameColumn,
        postTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn,
        suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn});
    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setModel("SAN_DTL.PROD_ID");
    detailProdIdColumn.setVisible(0);
    Column detailProdCodeColumn = new Column();
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    detailProdCodeColumn.setCustomEditable(true);
    // PROD_CODE and PROD_CLS_CODE each have a picker and a resolver. The pickers leave their
    // record in productRecord or productClassRecord, and the resolvers consume it.
    detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    Column detailProdClsIdColumn = new Column();
    detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    detailProdClsIdColumn.setVisible(0);
    Column detailProdClsCodeColumn = new Column();
    detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    detailProdClsCodeColumn.setCustomEditable(true);
    detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    detailProdClsCodeColumn.setVisible(0);
    Column detailProdNameColumn = new Column();
    detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    detailProdNameColumn.setEditable(false);
    Column detailSpecGrpIdColumn = new Column();
    detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    detailSpecGrpIdColumn.setVisible(0);
    Column detailQtyDigitColumn = new Column();
    detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    detailQtyDigitColumn.setVisible(0);
    Column detailColorIdColumn = new Column();
    detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
    detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);
    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    detailColorCodeColumn.setCustomEditable(true);
    detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Color, spec and edition texts are shown through pick lists keyed by id, over colorDataSet,
    // batchDataSet (specs) and boxDataSet2 (EDITION codes).
    detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    detailColorCodeColumn.setVisible(0);
    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    detailSpecIdColumn.setVisible(0);
    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    detailSpecCodeColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
        new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    detailSpecCodeColumn.setVisible(0);
    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    detailSpecNumColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    detailSpecNumColumn.setVisible(0);
    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    detailSpecNameColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
        new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setCustomEditable(true);
    detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    detailEditionColumn.setVisible(0);
    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    detailEditionDescColumn.setPickList(new PickListDescriptor(boxDataSet2, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EDITION"}, "DESCRIPTION", true));
    Column detailLocIdColumn = new Column();
    detailLocIdColumn.setModel("SAN_DTL.LOC_ID");
    detailLocIdColumn.setVisible(0);
    Column detailLocNumColumn = new Column();
    detailLocNumColumn.setCustomEditable(true);
    detailLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    // DetailDataSetLocNumColumnChangeListener resolves LOC_NUM for product lines. The assortment
    // and box LOC_NUM columns call the same listener.
    detailLocNumColumn.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
    detailLocNumColumn.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());
    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setModel("SAN_DTL.LINE_NUM");
    detailLineNumColumn.setVisible(0);
    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setModel("SAN_DTL.ROW_NUM");
    detailRowNumColumn.setVisible(0);
    Column detailQtyColumn = new Column();
    detailQtyColumn.setModel("SAN_DTL.QTY");
    // QTY is checked against negative values and rounded to the product's QTY_DIGIT before it is
    // stored.
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("SAN_DTL.REMARKS");
    Column detailMaxLineNumColumn = new Column();
    detailMaxLineNumColumn.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM aggregate the highest numbers in use. validateDetail gives new
    // lines the next number; for example, a maximum of 7 gives 8.
    detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    detailMaxLineNumColumn.setCalcType(2);
    detailMaxLineNumColumn.setScale(0);
    detailMaxLineNumColumn.setPrecision(6);
    detailMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column detailMaxRowNumColumn = new Column();
    detailMaxRowNumColumn.setVisible(0);
    detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    detailMaxRowNumColumn.setCalcType(2);
    detailMaxRowNumColumn.setScale(0);
    detailMaxRowNumColumn.setPrecision(6);
    detailMaxRowNumColumn.setDataType(Variant.BIGDECIMAL);
    detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
    // QTY_SUM totals the product-line quantities for detailQtySumLabel.
    Column detailQtySumColumn = new Column();
    detailQtySumColumn.setModel("SAN_DTL.QTY");
    detailQtySumColumn.setColumnName("QTY_SUM");
    detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    detailQtySumColumn.setCalcType(2);
    detailDataSet.setColumns(new Column[]{detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn,
        detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
        detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn, detailSpecCodeColumn,
        detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn, detailEditionDescColumn, detailLocIdColumn,
        detailLocNumColumn, detailLineNumColumn, detailRowNumColumn, detailQtyColumn, detailRemarksColumn,
        detailMaxLineNumColumn, detailMaxRowNumColumn, detailQtySumColumn});
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // adjustDataSet stores the assortment rows that bxiDataSet spreads. Its columns mirror the
    // product ones and add SAT, block spec, bxi unit, box and box-sum columns.
    adjustDataSet = new StorageDataSet();
    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setModel("PRODUCT.PROD_ID");
    bxiProdIdColumn.setVisible(0);
    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    bxiProdClsIdColumn.setVisible(0);
    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    Column bxiProdNameColumn = new Column();
    bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    bxiProdNameColumn.setEditable(false);
    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    bxiSpecGrpIdColumn.setVisible(0);
    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setVisible(0);
    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setVisible(0);
    bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setCustomEditable(true);
    bxiEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxiEditionColumn.setVisible(0);
    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(boxDataSet2, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EDITION"}, "DESCRIPTION", true));
    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    bxiQtyDigitColumn.setVisible(0);
    Column bxiEgnStrColumn = new Column();
    bxiEgnStrColumn.setModel("SAN_BXI.EGN_STR");
    bxiEgnStrColumn.setVisible(0);
    Column bxiLocIdColumn = new Column();
    bxiLocIdColumn.setModel("SAN_BXI.LOC_ID");
    bxiLocIdColumn.setVisible(0);
    Column bxiLocNumColumn = new Column();
    bxiLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    bxiLocNumColumn.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
    bxiLocNumColumn.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
    bxiLocNumColumn.setCustomEditable(true);
    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setModel("SAN_BXI.LINE_NUM");
    bxiLineNumColumn.setVisible(0);
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setModel("SAN_BXI.SAT_ID");
    bxiSatIdColumn.setVisible(0);
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(unitDataSet, new String[]{"SAT_ID"}, new String[]{"SAT_NAME"},
        new String[]{"SAT_ID"}, "SAT_NAME", true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);
    Column bxiBlkSpecIdColumn = new Column();
    bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
    // The renamed BLK_SPEC_* columns keep the block spec apart from the SPEC_* columns that the
    // spread view expands.
    bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
    bxiBlkSpecIdColumn.setVisible(0);
    Column bxiBlkSpecNumColumn = new Column();
    bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
    bxiBlkSpecNumColumn.setCustomEditable(true);
    bxiBlkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    bxiBlkSpecNumColumn.setVisible(0);
    Column bxiBlkSpecNameColumn = new Column();
    bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
    bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
    bxiBlkSpecNameColumn.setEditable(false);
    bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
        new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
    bxiBlkSpecNameColumn.setVisible(0);
    Column bxiUnitIdColumn = new Column();
    bxiUnitIdColumn.setModel("SYS_UNIT.UNIT_ID");
    bxiUnitIdColumn.setColumnName("BXI_UNIT_ID");
    bxiUnitIdColumn.setVisible(0);
    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
    bxiUnitCodeColumn.setCustomEditable(true);
    // The bxi unit code has a picker and a resolver over the owner's VE units.
    bxiUnitCodeColumn.addColumnCustomEditListener(new MasterDataSetBxiUnitCodeColumnCustomEditListener());
    bxiUnitCodeColumn.addColumnChangeListener(new MasterDataSetBxiUnitCodeColumnChangeListener());
    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    bxiSpecIdColumn.setVisible(0);
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setPickList(new PickListDescriptor(batchDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    Column bxiQtyColumn = new Column();
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setModel("SAN_BXI.UNIT_QTY");
    bxiUnitQtyColumn.setVisible(0);
    Column bxiBoxColumn = new Column();
    bxiBoxColumn.setModel("SAN_BXI.BOX");
    // BOX_QTY is a calculated column, set to BOX times QTY$SUM by the calc listener installed in
    // prepared.
    Column bxiBoxQtyColumn = new Column();
    bxiBoxQtyColumn.setModel("SAN_DTL.QTY");
    bxiBoxQtyColumn.setColumnName("BOX_QTY");
    bxiBoxQtyColumn.setEditable(false);
    bxiBoxQtyColumn.setCalcType(1);
    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("SAN_BXI.REMARKS");
    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType(2);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    // BOX_SUM and BOX_QTY_SUM total BOX and BOX_QTY over the assortment rows for the assortment
    // footer labels.
    Column bxiBoxSumColumn = new Column();
    bxiBoxSumColumn.setVisible(0);
    bxiBoxSumColumn.setModel("SAN_BXI.BOX");
    bxiBoxSumColumn.setColumnName("BOX_SUM");
    bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiBoxSumColumn.setCalcType(2);
    Column bxiBoxQtySumColumn = new Column();
    bxiBoxQtySumColumn.setVisible(0);
    bxiBoxQtySumColumn.setModel("SAN_DTL.QTY");
    bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
    bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiBoxQtySumColumn.setCalcType(2);
    adjustDataSet.setColumns(new Column[]{bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn,
        bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn,
        bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiLocIdColumn,
        bxiLocNumColumn, bxiLineNumColumn, bxiEgnStrColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn,
        bxiBlkSpecIdColumn, bxiBlkSpecNumColumn, bxiBlkSpecNameColumn, bxiUnitIdColumn, bxiUnitCodeColumn,
        bxiSpecIdColumn, bxiSpecNumColumn, bxiUnitNameColumn, bxiUnitQtyColumn, bxiQtyColumn, bxiBoxColumn,
        bxiBoxQtyColumn, bxiRemarksColumn, bxiMaxLineNumColumn, bxiBoxSumColumn, bxiBoxQtySumColumn});
    adjustDataSet.open();
    boxDataSet = new StorageDataSet();
    // BoxDataSetEditListener takes a box's contents back out of the other sets when its stored
    // line is deleted.
    boxDataSet.addEditListener(new BoxDataSetEditListener());
    Column boxCodeColumn = new Column();
    // The BOX_CODE listener resolves the box and caches its contents for validateDetail. The BOX
    // listener keeps the count at 1 or -1.
    boxCodeColumn.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
    boxCodeColumn.setModel("SAN_BOX.BOX_CODE");
    Column boxLocIdColumn = new Column();
    boxLocIdColumn.setModel("SAN_BOX.LOC_ID");
    boxLocIdColumn.setVisible(0);
    Column boxLocNumColumn = new Column();
    boxLocNumColumn.setCustomEditable(true);
    boxLocNumColumn.setModel("WAREH_LOC.LOC_NUM");
    boxLocNumColumn.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
    boxLocNumColumn.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
    Column boxBxiEnabledColumn = new Column();
    boxBxiEnabledColumn.setVisible(0);
    boxBxiEnabledColumn.setModel("BOX.BXI_ENABLED");
    Column boxProdClsIdColumn = new Column();
    boxProdClsIdColumn.setVisible(0);
    boxProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
    Column boxColorIdColumn = new Column();
    boxColorIdColumn.setModel("BOX.COLOR_ID");
    boxColorIdColumn.setVisible(0);
    Column boxEgnStrColumn = new Column();
    boxEgnStrColumn.setVisible(0);
    boxEgnStrColumn.setModel("BOX.EGN_STR");
    Column boxSatIdColumn = new Column();
    boxSatIdColumn.setVisible(0);
    boxSatIdColumn.setModel("BOX.SAT_ID");
    Column boxLineNumColumn = new Column();
    boxLineNumColumn.setVisible(0);
    boxLineNumColumn.setModel("PAN_BOX.LINE_NUM");
    Column boxMaxLineNumColumn = new Column();
    boxMaxLineNumColumn.setVisible(0);
    boxMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    boxMaxLineNumColumn.setCalcType(2);
    boxMaxLineNumColumn.setScale(0);
    boxMaxLineNumColumn.setPrecision(6);
    boxMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    boxMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column boxBoxColumn = new Column();
    boxBoxColumn.setModel("SAN_BOX.BOX");
    boxBoxColumn.addColumnChangeListener(new BoxDataSetBoxColumnChangeListener());
    boxDataSet.setColumns(new Column[]{boxCodeColumn, boxLocIdColumn, boxLocNumColumn, boxBxiEnabledColumn,
        boxProdClsIdColumn, boxColorIdColumn, boxEgnStrColumn, boxSatIdColumn, boxLineNumColumn,
        boxMaxLineNumColumn, boxBoxColumn});
    boxDataSet.open();
    setTitle(DataModel.getDefault().getCaption("SAN"));
    // The rowHeights and columnWidths arrays reserve 5-pixel gutters at the edges and between
    // label–field pairs. Components go in the other slots, for example columns 1, 2, 4 and 5.
    GridBagLayout detailSummaryLayout = new GridBagLayout();
    int[] detailSummaryRowHeights = new int[3];
    detailSummaryRowHeights[0] = 5;
    detailSummaryRowHeights[2] = 5;
    detailSummaryLayout.rowHeights = detailSummaryRowHeights;
    int[] detailSummaryColumnWidths = new int[13];
    detailSummaryColumnWidths[0] = 5;
    detailSummaryColumnWidths[3] = 5;
    detailSummaryColumnWidths[6] = 5;
    detailSummaryColumnWidths[9] = 5;
    detailSummaryColumnWidths[12] = 5;
    detailSummaryLayout.columnWidths = detailSummaryColumnWidths;
    detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);
    GridBagLayout masterLayout = new GridBagLayout();
    int[] masterColumnWidths = new int[10];
    masterColumnWidths[0] = 5;
    masterColumnWidths[3] = 5;
    masterColumnWidths[6] = 5;
    masterColumnWidths[9] = 5;
    masterLayout.columnWidths = masterColumnWidths;
    int[] masterRowHeights = new int[6];
    masterRowHeights[1] = 5;
    masterRowHeights[3] = 5;
    masterRowHeights[5] = 5;
    masterLayout.rowHeights = masterRowHeights;
    masterPanel.setLayout(masterLayout);
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
    GridBagLayout footerLayout = new GridBagLayout();
    int[] footerColumnWidths = new int[4];
    footerColumnWidths[0] = 5;
    footerColumnWidths[3] = 5;
    footerLayout.columnWidths = footerColumnWidths;
    footerExtendedPanel.setLayout(footerLayout);
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
    bxiNameLabel = new JLabel();
    bxiNameLabel.setText(DataModel.getDefault().getLabel("SAN.SAN_NUM"));
    masterPanel.add(bxiNameLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // docNumField and bxiPriceField are the same field. prepareData registers bxiPriceField with
    // the DOC_NUMBER_EDITABLE setting, so that parameter governs the note number field.
    docNumField = bxiPriceField = new JdbTextField();
    docNumField.setDataSet(masterDataSet);
    docNumField.setEditable(false);
    docNumField.setColumnName("SAN_NUM");
    docNumField.setColumns(8);
    masterPanel.add(docNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    bxiAmountLabel = new JLabel();
    bxiAmountLabel.setText(DataModel.getDefault().getLabel("SAN.DOC_DATE"));
    masterPanel.add(bxiAmountLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setEditable(false);
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel.setText(DataModel.getDefault().getLabel("SAN.FSCL_DATE"));
    adjustDatePicker = new JdbDatePicker();
    adjustDatePicker.setDataSet(masterDataSet);
    adjustDatePicker.setColumnName("FSCL_DATE");
    masterPanel.add(adjustDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    bxiCountLabel = new JLabel();
    bxiCountLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(bxiCountLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiCountLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    locationPanel = new JPanel();
    locationPanel.setLayout(new BorderLayout());
    masterPanel.add(locationPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // noteField edits WAREH_NUM. validateMaster points at it when the warehouse is missing.
    noteField = new JdbTextField();
    noteField.setDataSet(masterDataSet);
    noteField.setColumnName("WAREH_NUM");
    noteField.setColumns(8);
    locationPanel.add(noteField);
    queryButton = new JdbButton();
    queryButton.setDataSet(masterDataSet);
    queryButton.setColumnName("WAREH_NUM");
    queryButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    queryButton.setMargin(new Insets(0, 0, 0, 0));
    locationPanel.add(queryButton, "East");
    bxiUnitLabel = new JLabel();
    masterPanel.add(bxiUnitLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiUnitLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    expiryField = new JdbTextField();
    masterPanel.add(expiryField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    expiryField.setEditable(false);
    expiryField.setDataSet(masterDataSet);
    expiryField.setColumnName("WAREH_NAME");
    amountLabel = new JLabel();
    amountLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(amountLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    amountLabel.setText(DataModel.getDefault().getLabel("SAN.STK_FORM"));
    // reasonComboBox edits STK_FORM_DESC, which sets the stock form through its pick list.
    reasonComboBox = new JdbComboBox();
    masterPanel.add(reasonComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    reasonComboBox.setDataSet(masterDataSet);
    reasonComboBox.setColumnName("STK_FORM_DESC");
    reasonComboBox.setPrototypeDisplayValue("");
    expiryDateLabel = new JLabel();
    expiryDateLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(expiryDateLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    expiryDateLabel.setText(DataModel.getDefault().getLabel("SAN.SAD_TYPE"));
    // sadTypeCombo edits the adjustment type. validateMaster points at it when SAD_TYPE is empty.
    sadTypeCombo = new JdbComboBox();
    masterPanel.add(sadTypeCombo, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    sadTypeCombo.setDataSet(masterDataSet);
    sadTypeCombo.setColumnName("SAD_TYPE_DESC");
    sadTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    assortedPanel = new JPanel();
    assortedPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, assortedPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BXI")));
    assortedPanel.add(bxiToolBar, "North");
    // Despite their names, the assortment toolbar's four buttons carry the new, batch, delete and
    // clear actions of bxiDataSet, in that order, and show icons only.
    boxDeleteButton = new JButton();
    boxDeleteButton.setAction(bxiNewAction);
    boxDeleteButton.setText("");
    bxiToolBar.add(boxDeleteButton);
    boxClearButton = new JButton();
    boxClearButton.setAction(bxiBatchAction);
    boxClearButton.setText("");
    bxiToolBar.add(boxClearButton);
    boxNewButton2 = new JButton();
    boxNewButton2.setAction(bxiDeleteAction);
    boxNewButton2.setText("");
    bxiToolBar.add(boxNewButton2);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiClearAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiToolBar.addSeparator();
    // bxiAssisInputCheck and bxiAssisCheck are one check box. prepared clicks it and its listener
    // reads it under the second name.
    bxiAssisInputCheck = bxiAssisCheck = new JCheckBox();
    bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheck);
    bxiScrollPane = new TableScrollPane();
    assortedPanel.add(bxiScrollPane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // detailTdDataSet is bound to detailDataSet only while the spread check box is on.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    // bxiTdDataSet and bxiDataSet are the same TdDataSet over adjustDataSet. Its listeners handle
    // SAT and block-spec edits, product resolution from spread keys, row loading and storing.
    bxiTdDataSet = bxiDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiTdDataSet.setDataSet(adjustDataSet);
    bxiScrollPane.setViewportView(bxiTable);
    bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
    bxiTable.setDataSet(bxiTdDataSet);
    batchButtonPanel = new JPanel();
    batchButtonPanel.setLayout(new BorderLayout());
    assortedPanel.add(batchButtonPanel, "South");
    bxiFooterWestPanel = new JPanel();
    GridBagLayout bxiFooterWestLayout = new GridBagLayout();
    int[] bxiFooterWestRowHeights = new int[3];
    bxiFooterWestRowHeights[0] = 5;
    bxiFooterWestRowHeights[2] = 5;
    bxiFooterWestLayout.rowHeights = bxiFooterWestRowHeights;
    int[] bxiFooterWestColumnWidths = new int[7];
    bxiFooterWestColumnWidths[0] = 5;
    bxiFooterWestColumnWidths[3] = 5;
    bxiFooterWestColumnWidths[6] = 5;
    bxiFooterWestLayout.columnWidths = bxiFooterWestColumnWidths;
    bxiFooterWestPanel.setLayout(bxiFooterWestLayout);
    batchButtonPanel.add(bxiFooterWestPanel, "West");
    bxiTtlBoxLabel = new JLabel();
    bxiFooterWestPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_BOX"));
    boxSumLabel = new JdbLabel();
    // The column names of these two labels are set in prepared, which binds them to BOX_SUM and
    // BOX_QTY_SUM.
    boxSumLabel.setDataSet(bxiTdDataSet);
    bxiFooterWestPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxSumLabel.setText("0");
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_QTY"));
    bxiFooterWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    batchValueLabel = new JdbLabel();
    batchValueLabel.setDataSet(bxiTdDataSet);
    bxiFooterWestPanel.add(batchValueLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    batchValueLabel.setText("0");
    bxiFooterFillerPanel = new JPanel();
    bxiFooterWestPanel.add(bxiFooterFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiFooterEastPanel = new JPanel();
    GridBagLayout bxiFooterEastLayout = new GridBagLayout();
    int[] bxiFooterEastRowHeights = new int[3];
    bxiFooterEastRowHeights[0] = 5;
    bxiFooterEastRowHeights[2] = 5;
    bxiFooterEastLayout.rowHeights = bxiFooterEastRowHeights;
    int[] bxiFooterEastColumnWidths = new int[4];
    bxiFooterEastColumnWidths[0] = 5;
    bxiFooterEastColumnWidths[3] = 5;
    bxiFooterEastLayout.columnWidths = bxiFooterEastColumnWidths;
    bxiFooterEastPanel.setLayout(bxiFooterEastLayout);
    batchButtonPanel.add(bxiFooterEastPanel, "East");
    bxiLineCountCaption = new JLabel();
    bxiLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiFooterEastPanel.add(bxiLineCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiLineCountValue = new JLabel();
    bxiLineCountValue.setText("0");
    bxiFooterEastPanel.add(bxiLineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOX_PACK"), null, boxPanel, null);
    boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BOX")));
    boxPanel.add(boxToolBar, "North");
    boxNewButton = new JButton();
    boxNewButton.setAction(boxNewAction);
    boxNewButton.setText("");
    boxToolBar.add(boxNewButton);
    boxDeleteButton2 = new JButton();
    boxDeleteButton2.setAction(boxDeleteAction);
    boxDeleteButton2.setText("");
    boxToolBar.add(boxDeleteButton2);
    boxClearButton2 = new JButton();
    boxClearButton2.setAction(boxClearAction);
    boxClearButton2.setText("");
    boxToolBar.add(boxClearButton2);
    boxToolBar.addSeparator();
    // boxAssisCheckBox and autoCheckBox are one check box. prepared clicks autoCheckBox when
    // BOX_INPUT_DEFAULT_VISIBLE is set.
    boxAssisCheckBox = autoCheckBox = new JCheckBox();
    boxAssisCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    boxAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    boxToolBar.add(boxAssisCheckBox);
    boxButtonPanel = new JPanel();
    boxButtonPanel.setLayout(new BorderLayout());
    boxPanel.add(boxButtonPanel, "South");
    batchPanel = new JPanel();
    batchPanel.setLayout(new GridBagLayout());
    boxButtonPanel.add(batchPanel);
    boxFooterEastPanel = new JPanel();
    boxButtonPanel.add(boxFooterEastPanel, "East");
    boxLineCountCaption = new JLabel();
    boxLineCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    boxFooterEastPanel.add(boxLineCountCaption);
    boxLineCountValue = new JLabel();
    boxLineCountValue.setText("0");
    boxFooterEastPanel.add(boxLineCountValue);
    boxScrollPane = new TableScrollPane();
    boxPanel.add(boxScrollPane, "Center");
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    // boxTable shows boxDataSet directly, without a spread view.
    boxTable.setDataSet(boxDataSet);
    boxScrollPane.setViewportView(boxTable);
    boxScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));
    detailToolBar.addSeparator();
    detailImportButton = new JButton();
    detailImportButton.setAction(detailImportAction);
    detailImportButton.setText("");
    detailToolBar.add(detailImportButton);
    detailToolBar.addSeparator();
    detailAssisCheckBox = new JCheckBox();
    detailAssisCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisCheckBox);
    detailAssisInputCheckBox = new JCheckBox();
    detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);
    // The spread check box switches detailTable between the flat product lines and the
    // detailTdDataSet view.
    spreadCheckBox = new JCheckBox();
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);
    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    int[] basicInfoRowHeights = new int[7];
    basicInfoRowHeights[0] = 5;
    basicInfoRowHeights[2] = 5;
    basicInfoRowHeights[4] = 5;
    basicInfoRowHeights[6] = 5;
    basicInfoLayout.rowHeights = basicInfoRowHeights;
    int[] basicInfoColumnWidths = new int[10];
    basicInfoColumnWidths[0] = 5;
    basicInfoColumnWidths[3] = 5;
    basicInfoColumnWidths[6] = 5;
    basicInfoColumnWidths[9] = 5;
    basicInfoLayout.columnWidths = basicInfoColumnWidths;
    basicInfoPanel.setLayout(basicInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    locAdoptedLabel = new JLabel();
    basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("SAN.LOC_ADOPTED"));
    locAdoptedField = new JdbTextField();
    locAdoptedField.setEditable(false);
    basicInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedField.setDataSet(masterDataSet);
    locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setEditable(false);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setEditable(false);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("SAN.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setEditable(false);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("SAN.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setEditable(false);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    postTimeLabel = new JLabel();
    postTimeLabel.setText(DataModel.getDefault().getLabel("SAN.POST_TIME"));
    basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    postTimeField = new JdbTextField();
    postTimeField.setEditable(false);
    postTimeField.setDataSet(masterDataSet);
    postTimeField.setColumnName("POST_TIME");
    basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoFillerPanel = new JPanel();
    basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    otherInfoPanel = new JPanel();
    GridBagLayout otherInfoLayout = new GridBagLayout();
    int[] otherInfoRowHeights = new int[3];
    otherInfoRowHeights[0] = 5;
    otherInfoRowHeights[2] = 5;
    otherInfoLayout.rowHeights = otherInfoRowHeights;
    int[] otherInfoColumnWidths = new int[7];
    otherInfoColumnWidths[0] = 5;
    otherInfoColumnWidths[3] = 5;
    otherInfoColumnWidths[6] = 5;
    otherInfoLayout.columnWidths = otherInfoColumnWidths;
    otherInfoPanel.setLayout(otherInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);
    fsclUnitCodeLabel = new JLabel();
    otherInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
    fsclUnitCodeField = new JdbTextField();
    fsclUnitCodeField.setEditable(false);
    otherInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeField.setDataSet(masterDataSet);
    fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    fsclUnitNameLabel = new JLabel();
    otherInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
    fsclUnitNameField = new JdbTextField();
    otherInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setDataSet(masterDataSet);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    otherInfoExtendedPanel = new JPanel();
    otherInfoExtendedPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(otherInfoExtendedPanel, new GridBagConstraints(6, 1, 1, 2, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    remarkPanel = new JPanel();
    remarkPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("SAN.REMARKS"), null, remarkPanel, null);
    remarksScrollPane = new JScrollPane();
    remarkPanel.add(remarksScrollPane);
    remarkArea = new JdbTextArea();
    remarkArea.setDataSet(masterDataSet);
    remarkArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarkArea);
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(centerPanel, "North");
    // The info panel and the product input panel sit under the detail table and start hidden.
    // Their check boxes show them and sync the unit scope.
    pssInfoPanel = new PssInfoPanel();
    centerPanel.add(pssInfoPanel, "North");
    pssInfoPanel.setVisible(false);
    detailAssisInputPanel = new JPanel();
    detailAssisInputPanel.setVisible(false);
    detailAssisInputPanel.setLayout(new BorderLayout());
    centerPanel.add(detailAssisInputPanel, "South");
    locationInputPanel = new LocationInputPanel();
    locationInputPanel.setVisible(true);
    detailAssisInputPanel.add(locationInputPanel, "Before");
    productInputPanel = new ProductInputPanel();
    detailAssisInputPanel.add(productInputPanel, "Center");
    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    batchButtonPanel.add(bxiInputPanel, "North");
    // bxiAssisInputPanel and buttonPanel are the same panel. BxiAssisInputCheckItemListener shows
    // and hides it under the second name.
    bxiAssisInputPanel = buttonPanel = new JPanel();
    bxiAssisInputPanel.setVisible(false);
    bxiAssisInputPanel.setLayout(new BorderLayout());
    bxiInputPanel.add(bxiAssisInputPanel, "South");
    bxiLocationInputPanel = new LocationInputPanel();
    bxiAssisInputPanel.add(bxiLocationInputPanel, "Before");
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiAssisInputPanel.add(productBxiInputPanel, "Center");
    boxInputWrapperPanel = new JPanel();
    boxInputWrapperPanel.setLayout(new BorderLayout());
    boxButtonPanel.add(boxInputWrapperPanel, "North");
    boxAssisPanel = new JPanel();
    boxAssisPanel.setVisible(false);
    boxAssisPanel.setLayout(new BorderLayout());
    boxInputWrapperPanel.add(boxAssisPanel, "South");
    boxLocationPanel = new LocationInputPanel();
    boxAssisPanel.add(boxLocationPanel, "Before");
    boxInputPanel = new BoxInputPanel();
    boxAssisPanel.add(boxInputPanel, "Center");
    // setAction gives each item its action's name and enabled state. So abolishMenuItem2 carries
    // confirmAction, confirmMenuItem carries uncheckAction and printMenuItem carries
    // suspendAction, whatever their names suggest.
    abolishMenuItem2 = new JMenuItem();
    abolishMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
    abolishMenuItem2.setAction(confirmAction);
    extOpMenu.add(abolishMenuItem2);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    confirmMenuItem.setAction(uncheckAction);
    extOpMenu.add(confirmMenuItem);
    extOpMenu.addSeparator();
    postMenuItem = new JMenuItem();
    postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
    postMenuItem.setAction(postAction);
    extOpMenu.add(postMenuItem);
    extOpMenu.addSeparator();
    printMenuItem = new JMenuItem();
    printMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    printMenuItem.setAction(suspendAction);
    extOpMenu.add(printMenuItem);
    redoMenuItem2 = new JMenuItem();
    redoMenuItem2.setAction(resumeAction);
    redoMenuItem2.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(redoMenuItem2);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, "West");
    // The footer shows the progress description, plus red suspended and cancelled captions whose
    // visibility showRowStatus sets.
    bxiNumLabel = new JdbLabel();
    progressPanel.add(bxiNumLabel);
    bxiNumLabel.setDataSet(masterDataSet);
    bxiNumLabel.setColumnName("PROGRESS_DESC");
    infoLabel = new JLabel();
    infoLabel.setForeground(SystemColor.RED);
    progressPanel.add(infoLabel);
    infoLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelLabel = new JLabel();
    cancelLabel.setForeground(Color.RED);
    progressPanel.add(cancelLabel);
    cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    operatorPanel = new JPanel();
    GridBagLayout operatorLayout = new GridBagLayout();
    int[] operatorRowHeights = new int[3];
    operatorRowHeights[0] = 5;
    operatorRowHeights[2] = 5;
    operatorLayout.rowHeights = operatorRowHeights;
    int[] operatorColumnWidths = new int[16];
    operatorColumnWidths[0] = 5;
    operatorColumnWidths[3] = 5;
    operatorColumnWidths[5] = 5;
    operatorColumnWidths[8] = 5;
    operatorColumnWidths[10] = 5;
    operatorColumnWidths[13] = 5;
    operatorColumnWidths[15] = 5;
    operatorLayout.columnWidths = operatorColumnWidths;
    operatorPanel.setLayout(operatorLayout);
    formFooterPanel.add(operatorPanel, "East");
    oprLabel = new JLabel();
    operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    // Shows the OPR, CHKR and ACCK numbers and names of the current note.
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    expiryLabel = new JdbLabel();
    operatorPanel.add(expiryLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    expiryLabel.setDataSet(masterDataSet);
    expiryLabel.setColumnName("OPR_NAME");
    chkrLabel = new JLabel();
    operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    acckLabel = new JLabel();
    operatorPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));
    acckNumLabel = new JdbLabel();
    operatorPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    acckNumLabel.setDataSet(masterDataSet);
    acckNumLabel.setColumnName("ACCK_NUM");
    acckNameLabel = new JdbLabel();
    operatorPanel.add(acckNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    acckNameLabel.setDataSet(masterDataSet);
    acckNameLabel.setColumnName("ACCK_NAME");
    batchNumLabel = new JLabel();
    detailSummaryExtendedPanel.add(batchNumLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    batchNumLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_QTY"));
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
        new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ttlQtySumLabel = new JdbLabel();
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  private JdbLabel boxSumValueLabel;

  private JLabel bxiTtlBoxLabel;

  private JdbLabel bxiTtlBoxValueLabel;

  private JLabel amountLabel;

  private JdbLabel amountValueLabel;

  private Record detailRecord = null;

  /**
   * A product picked or looked up before PROD_CODE is set. The PROD_CODE listener applies it
   * instead of looking the product up, then clears it. While it is non-null, the class and color
   * listeners stand aside.
   */
  private Record productRecord = null;

  /**
   * A class record handed from a picker, batch dialog or input panel to the PROD_CLS_CODE
   * listener, which applies it and clears it. The COLOR_ID listener also stands aside while it is
   * set.
   */
  private Record productClassRecord = null;

  /**
   * Abolishes the selected notes after a yes/no question, through runAction.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // a result other than yes cancels
      if (JOptionPane.showConfirmDialog(
          StockAdjustmentNoteFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("SAN")),
          StockAdjustmentNoteFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      runAction(abolishAction);
    }
  }

  private Record batchRecord = null;

  /**
   * A location picked in the dialog or taken from an input panel. The LOC_NUM listener reuses it
   * when its number matches the typed one, then clears it.
   */
  private Record locationRecord = null;

  /**
   * Device and format file names, read from system parameters for DOC_DTL_LOC. showDetailStatus
   * keeps the import disabled unless both are non-empty.
   */
  private String dataCollectorDevice = null;

  private String dataCollectorFormat = null;

  private String boxCodeMatchingRule = null;

  /**
   * Compiled BOX_CODE_MATCHING_RULE. The import tries codes that match it as boxes before trying
   * them as products.
   */
  private Pattern boxCodePattern = null;

  /**
   * Formula key obtained from DocProductClassColumnsExtender for SAN. It names the extra product
   * class columns filled and cleared along with the class.
   */
  private String extenderKey;

  /**
   * Picks one product and leaves it in productRecord for the PROD_CODE change listener.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener implements
  ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet productSelect = null;
      if ((productSelect = ProductSelectDialog.select(
          StockAdjustmentNoteFrame.this, null, false, false)) != null) {
        productRecord = productSelect.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(productRecord.getField("PROD_CODE").getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Picks one product class and leaves it in productClassRecord for the PROD_CLS_CODE change
   * listener.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
  ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet productClassSelect = null;
      if ((productClassSelect = ProductClassSelectDialog.select(
          StockAdjustmentNoteFrame.this, null, false, false)) != null) {
        productClassRecord = productClassSelect.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(productClassRecord.getField("PROD_CLS_CODE")
            .getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Resolves PROD_CODE into the product columns. Clearing the code clears the product, class,
   * extender, color, spec and edition columns, even while filling. A non-empty code is resolved
   * only when not filling.
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
  ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value)
    throws Exception {
      String prodCode = value.getString();
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            extenderKey, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else if (!filling) {
        // Without a picked record, the product is looked up by number with this frame as parent.
        // The typed text is then replaced by the record's own code.
        if (productRecord == null) {
          VariantHolder recordsHolder = new VariantHolder();
          recordsHolder.value = new TransientRecordSet();
          VariantHolder errMsgHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              StockAdjustmentNoteFrame.this, recordsHolder,
              errMsgHolder)) {
            throw new Exception(
                (String) errMsgHolder.value);
          } else {
            productRecord = ((RecordSet) recordsHolder.value)
                .getRecord(0);
            value.setString(productRecord.getField("PROD_CODE")
                .getString());
          }
        }
        // Unlike the class path, color, spec and edition are always copied, since a product record
        // fixes all three.
        try {
          dataSet.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID")
              .getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
              productRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", productRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
              productRecord.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
              "QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID", productRecord.getField(
              "SPEC_GRP_ID").getString());
          DocProductClassColumnsExtender
          .fillInExtendedColumnValues(extenderKey,
              (StorageDataSet) dataSet, productRecord);
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
              "COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
              "SPEC_ID").getNumber());
          dataSet.setString("EDITION", productRecord.getField(
              "EDITION").getString());
        } finally {
          // Cleared even if a setter throws, so a stale record can never stand in for the next
          // edit.
          productRecord = null;
        }
      }
    }
  }

  /**
   * Rejects negative quantities unless DOC_NEGATIVE_QUANTITY_ALLOWED is set, which is held in
   * allowNegativeBox. It then rounds half up to QTY_DIGIT places, so 2.5 with QTY_DIGIT 0 becomes
   * 3.
   */
  private class DetailDataSetQtyColumnChangeListener extends
  ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) {
      if (!value.isNull()) {
        if (!allowNegativeBox
            && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(
              DataModel.getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                  DataModel.getDefault().getCaption("SAN_DTL.QTY"), 0));
        }
        value.setBigDecimal(value.getBigDecimal().setScale(dataSet
            .getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  /**
   * Runs when a spread row's keys change. It resolves class, color, spec and edition to one
   * product and writes its PROD_CODE into the underlying set. The record stays in productRecord,
   * so the PROD_CODE listener fills the rest without a lookup. A missing class or spec clears
   * PROD_CODE.
   */
  private class DetailTdDataSetTdKeysValidateListener implements
  TdKeysValidateListener {

    public void validate(TdDataSet tdDataSet, ReadWriteRow keys) {
      if (keys.getString("PROD_CLS_CODE").length() == 0
          || keys.getString("SPEC_NUM").length() == 0) {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      } else {
        VariantHolder recordsHolder = new VariantHolder();
        recordsHolder.value = new TransientRecordSet();
        VariantHolder errMsgHolder = new VariantHolder();
        // The spec number is passed with a leading '#', the same form the block-spec lookup in
        // BxiTdDataSetColumnChangeListener uses.
        Object[] numbers = new Object[] { keys.getString("PROD_CLS_CODE"),
            keys.getString("COLOR_CODE"),
            "#" + keys.getString("SPEC_NUM"),
            keys.getString("EDITION") };
        try {
          if (!ProductHelper.getByNumber(numbers, false, null, recordsHolder,
              errMsgHolder)) {
            throw new Exception((String) errMsgHolder.value);
          }
          productRecord = ((RecordSet) recordsHolder.value).getRecord(0);
          tdDataSet.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          // Any lookup failure is rethrown as a DataSetException carrying the service's message.
          throw new DataSetException(e.getMessage());
        }
      }
    }
  }

  /**
   * Switches the detail table between the flat and spread views. The current line is posted first.
   * If that fails, the check box is flipped back and the error is dispatched to the data set
   * exception listeners, or rethrown when none exist.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, ex));
          return;
        } else {
          throw ex;
        }
      }
      // In spread mode the table shows detailTdDataSet, which is recorded in detailTdDataSets
      // under detailDataSet. Flat mode unbinds it and removes the entry.
      if (spreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Goes to the current line again so the new view is positioned on it, then recomputes row
      // and detail status.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showRowStatus();
      showDetailStatus();
    }
  }

  /**
   * Sends product scope events from the spread view, and only while that view is active.
   * DetailDataSetNavigationListener covers the flat view.
   */
  private class DetailTdDataSetNavigationListener implements
  NavigationListener {

    public void navigated(NavigationEvent e) {
      if (spreadCheckBox.isSelected()) {
        sendScopeEvent();
      }
    }
  }

  /**
   * Picks an owner unit of type VE, limited by the add right, and leaves it in bxiUnitRecord for
   * the change listener.
   */
  private class MasterDataSetBxiUnitCodeColumnCustomEditListener implements
  ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet unitSelect = null;
      if ((unitSelect = SysOwnerUnitSelectDialog.select(
          StockAdjustmentNoteFrame.this, ownerId, "VE", null, false,
          true, "STOCK_ADJUSTMENT_NOTE_ADD")) != null) {
        bxiUnitRecord = unitSelect.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(bxiUnitRecord.getField("UNIT_CODE").getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Resolves BXI_UNIT_CODE into BXI_UNIT_ID and BXI_UNIT_NAME; an empty code clears both. A picked
   * record is reused only if its code matches the typed one. Otherwise SysUnitHelper looks the
   * code up, and failures become a DataAwareException on this column.
   */
  private class MasterDataSetBxiUnitCodeColumnChangeListener extends
  ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("BXI_UNIT_ID");
        dataSet.setAssignedNull("BXI_UNIT_NAME");
      } else {
        if (bxiUnitRecord == null
            || !bxiUnitRecord.getField("UNIT_CODE").getString().equals(
                value.getString())) {
          VariantHolder recordsHolder = new VariantHolder();
          recordsHolder.value = new TransientRecordSet();
          VariantHolder errMsgHolder = new VariantHolder();
          try {
            if (!SysUnitHelper.get(ownerId, value.toString(), "VE",
                true, StockAdjustmentNoteFrame.this, recordsHolder,
                errMsgHolder)) {
              throw new Exception((String) errMsgHolder.value);
            }
            bxiUnitRecord = ((RecordSet) recordsHolder.value).getRecord(0);
            value.setString(bxiUnitRecord.getField("UNIT_CODE")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column);
          }
        }
        dataSet.setBigDecimal("BXI_UNIT_ID", bxiUnitRecord.getField("UNIT_ID")
            .getNumber());
        dataSet.setString("BXI_UNIT_NAME", bxiUnitRecord.getField("UNIT_NAME")
            .getString());
        // Cleared after use, so the next code is resolved afresh.
        bxiUnitRecord = null;
      }
    }
  }

  /**
   * Loads counted products from a data collector into detailDataSet on a background thread behind
   * a progress dialog. A code matching the box pattern that names a known box adds the box's
   * contents times the counted quantity. Any other code is added as a product.
   */
  private class DetailImportFromDcAction extends AbstractAction {

    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
            "com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Pending line edits are posted first, so locate sees every line.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }
      final boolean onByLoc = BoolStr.getBoolean(masterDataSet
          .getString("LOC_ADOPTED"));
      // state is shared with the ProcessingDialog. The worker keeps reading records while it is 0.
      // After a failed record, the dialog's answer is stored in it and read by the worker.
      final ObjectHolder state = new ObjectHolder();
      state.object = 0;
      final ProcessingDialog dialog = new ProcessingDialog();
      Thread task = new Thread(new Runnable() {

        public void run() {
          String message = null;
          try {
            // The device uploads its file, and the format file describes its layout. Both streams
            // are closed once parsed.
            String fileName = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();
            InputStream formatIn = ResourceLocater
            .loadStream(dataCollectorFormat + ".format");
            FormattedData format = new FormattedData(formatIn);
            formatIn.close();
            FileInputStream in = new FileInputStream(fileName);
            format.load(in);
            in.close();
            RecordSet records = format.getData();
            // When locations are adopted, the collected data must have a LOC_NUM field, or the
            // whole import stops with a message.
            if (onByLoc
                && records.getFormat().getField("LOC_NUM") == null) {
              throw new Exception(
                  resourceBundle
                  .getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));
            }
            VariantHolder errMsgHolder = new VariantHolder();
            VariantHolder recordsHolder = new VariantHolder();
            recordsHolder.value = new TransientRecordSet();

            Box box = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Box.class);
            VariantHolder recordsHolders = new VariantHolder();
            recordsHolders.value = new TransientRecordSet[] { null,
                new TransientRecordSet(), null };
            // Lines are matched on PROD_CODE, plus LOC_NUM when locations are used.
            DataRow keyRow = onByLoc ? new DataRow(detailDataSet,
                new String[] { "PROD_CODE", "LOC_NUM" })
                : new DataRow(detailDataSet, "PROD_CODE");
            int row = 0;
            // Counts the content lines already posted for the current record, so a retry resumes
            // after them. A box of four lines that failed on the third resumes at index 2 rather
            // than adding the first two again.
            final int[] postedCount = new int[1];
            while (row < records.recordCount()
                && (Integer) state.object == 0) {
              final ObjectHolder success = new ObjectHolder();
              success.object = true;
              final Record rec = records.getRecord(row);
              // Each record is applied on the Swing event thread, because it edits a data set
              // bound to the table. The worker waits until it is done.
              SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                  try {
                    String code = rec.getField("PROD_CODE")
                        .getString();
                    String loc = null;
                    if (onByLoc) {
                      loc = rec.getField("LOC_NUM").getString();
                    }
                    BigDecimal qty = rec.getField("QTY")
                        .getNumber();
                    RecordSet prodRecords;
                    boolean isBox = false;
                    // A code matching the box pattern is tried as a box first. If that lookup
                    // fails, it is looked up as a product. If both fail, the record is reported as
                    // an error.
                    if (boxCodePattern.matcher(code).matches()
                        && box.get(code, recordsHolders,
                            errMsgHolder)) {
                      prodRecords = ((RecordSet[]) recordsHolders.value)[1];
                      isBox = true;
                    } else if (ProductHelper.getByNumber(code, false,
                        null, recordsHolder, errMsgHolder)) {
                      prodRecords = (RecordSet) recordsHolder.value;
                    } else {
                      throw new Exception((String) errMsgHolder.value);
                    }
                    for (int i = postedCount[0]; i < prodRecords.recordCount(); i++) {
                      Record prodRecord = prodRecords.getRecord(i);
                      code = prodRecord.getField("PROD_CODE")
                          .getString();
                      keyRow.setString("PROD_CODE", code);
                      if (onByLoc) {
                        keyRow.setString("LOC_NUM", loc);
                      }
                      // An existing line gets the quantity added, and a missing one is inserted.
                      // Box contents add the content QTY times the record's quantity, so 6 per box
                      // with 2 boxes adds 12.
                      if (detailDataSet.locate(keyRow, Locate.FIRST)) {
                        detailDataSet.editRow();
                        detailDataSet
                            .setBigDecimal(
                                "QTY",
                                detailDataSet
                                    .getBigDecimal("QTY")
                                    .add(
                                        isBox ? prodRecord
                                            .getField(
                                                "QTY")
                                            .getNumber()
                                            .multiply(
                                                qty)
                                            : qty));
                      } else {
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE",
                            code);
                        if (onByLoc) {
                          detailDataSet.setString("LOC_NUM",
                              loc);
                        }
                        detailDataSet
                            .setBigDecimal(
                                "QTY",
                                isBox ? prodRecord
                                    .getField("QTY")
                                    .getNumber()
                                    .multiply(qty)
                                    : qty);
                      }
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception e) {
                    // On error the unposted edit is cancelled and the message goes to the dialog.
                    // The worker then waits below for the user's choice.
                    detailDataSet.cancel();
                    dialog.request(e.getMessage());
                    success.object = false;
                  }
                }
              });
              // Success resets the content counter and moves on to the next record.
              if ((Boolean) success.object) {
                postedCount[0] = 0;
                row++;
                continue;
              }
              // Wait for the user's answer: 2 retries the row, 3 skips it, anything else aborts.
              synchronized (state) {
                while ((Integer) state.object == 0) {
                  try {
                    state.wait();
                    continue;
                  } catch (InterruptedException e) {
                    break;
                  }
                }
              }
              if ((Integer) state.object == 2) {
                state.object = 0;
                continue;
              } else if ((Integer) state.object == 3) {
                state.object = 0;
                postedCount[0] = 0;
                row++;
                continue;
              } else {
                state.object = 4;
                break;
              }
            }
          } catch (Exception e) {
            // An interrupted wait ends silently. Any other failure is formatted into a message
            // that is shown after the dialog closes.
            if (!(e instanceof InterruptedException)) {
              message = ExceptionFormat.format(e);
            }
          }
          try {
            // The dialog is closed and the current line entered again on the event thread, whether
            // or not the import finished.
            SwingUtilities.invokeAndWait(new Runnable() {

              public void run() {
                dialog.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }
          if (message != null) {
            final String msg = message;
            SwingUtilities.invokeLater(new Runnable() {

              public void run() {
                JOptionPane.showMessageDialog(
                    StockAdjustmentNoteFrame.this, msg,
                    StockAdjustmentNoteFrame.this.getTitle(),
                    0);
              }
            });
          }
        }
      });
      // The dialog runs the task and shares state with it, so the two can signal each other.
      dialog.start(StockAdjustmentNoteFrame.this, state, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), task);
    }
  }

  /**
   * Fills a new note's owner unit id, code and name from the session environment.
   */
  private class MasterDataSetEditListener extends EditAdapter {

    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));
    }
  }

  /**
   * Number of days in the default document-date filter, from DEFAULT_DAYS_IN_DOC_FILTER. It stays
   * -1, meaning no default range, when the parameter is missing or not a number.
   */
  private int dateRangeDays = -1;

  private JdbTextField ttlBoxField;

  private JdbTextField ttlQtyField;

  private javax.swing.JLabel ttlBoxLabel;

  private javax.swing.JLabel ttlQtyLabel;

  private javax.swing.JPanel bxiFooterFillerPanel;

  private javax.swing.JPanel detailSummaryFillerPanel;

  @Override
  protected void showDetailStatus() {
    // Decides which line set is editable for the current form, then lets the base class apply it.
    // detailDataSet is editable unless the form is assorted or boxed, bxiDataSet for ASSORTED, and
    // boxDataSet for the boxed forms.
    boolean assorted = masterDataSet.getString("STK_FORM").equals(
        StockForm.ASSORTED);
    boolean boxed = masterDataSet.getString("STK_FORM").equals(
        StockForm.ASSORTED_BOXED)
        || masterDataSet.getString("STK_FORM").equals(
            StockForm.BULK_BOXED);

    detailEditables.put(detailDataSet, !assorted && !boxed);
    detailEditables.put(bxiDataSet, assorted && !boxed);
    detailEditables.put(boxDataSet, boxed);
    super.showDetailStatus();

    // The import needs the product-line new action enabled and a non-empty device and format.
    boolean enabled = detailNewAction.isEnabled()
        && dataCollectorDevice != null
        && dataCollectorDevice.length() > 0
        && dataCollectorFormat != null
        && dataCollectorFormat.length() > 0;

    detailImportAction.setEnabled(!enabled);
    detailImportAction.setEnabled(enabled);
  }

  protected void initializeFilter(DataSet dataSet) {
    // Presets the date range to the last dateRangeDays days including today, so 7 gives today
    // minus 6 through today. The same calendar is shifted after the end date is set. Missing
    // filter columns are skipped.
    if (dateRangeDays > 0) {
      Calendar cal = Calendar.getInstance();

      String dateC = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(dateC) != null)
        dataSet.setDate(dateC, new Date(cal.getTimeInMillis()));

      dateC = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(dateC) != null) {
        cal.add(Calendar.DATE, -(dateRangeDays - 1));

        dataSet.setDate(dateC, new Date(cal.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds one line with QTY 1 for each product chosen in a multi-select dialog. A blank new line is
   * cancelled, since posting it would fail the PROD_CODE check in validateDetail. Each insert
   * passes through the PROD_CODE listener with productRecord preset.
   */
  protected void detailBatch() {
    RecordSet rs;
    if ((rs = ProductSelectDialog.select(this, null, true, false)) != null) {
      if (detailDataSet.isEditingNewRow()
          && detailDataSet.isNull("PROD_ID"))
        detailDataSet.cancel();
      else
        detailDataSet.post();
      for (int i = 0; i < rs.recordCount(); i++) {
        productRecord = rs.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", productRecord.getField(
            "PROD_CODE").getString());
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder messageHolder = new VariantHolder();

    // Registers the note's print with DocPrintHelper under SAN, the note's unit and number. A
    // refusal aborts with the helper's message.
    if (!DocPrintHelper.register("SAN", masterDataSet
        .getBigDecimal("UNIT_ID"), masterDataSet.getString("SAN_NUM"),
        messageHolder))
      throw new RuntimeException((String) messageHolder.value);
  }

  protected Object buildReportDataSource(String reportNumber) {
    // The report's detailIndex property is one-based, so 1 selects the first registered line set.
    // linkDetailDataSets appends bxiDataSet and then boxDataSet after the base class's sets.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
        "SAN", reportNumber, "detailIndex")) - 1);
  }

  @Override
  protected void validateMaster(ReadWriteRow masterRow,
      ReadRow oldMasterRow) throws Exception {
    // Requires a warehouse and an adjustment type, pointing at their editors on failure. An empty
    // stock form defaults to BULK.
    super.validateMaster(masterRow, oldMasterRow);

    if (masterRow.getString("WAREH_NUM").length() == 0)
      throw new ColumnRequiredException(masterRow
          .getColumn("WAREH_NUM"), noteField);
    if (masterRow.getString("STK_FORM").length() == 0)
      masterRow.setString("STK_FORM", StockForm.BULK);
    if (masterRow.getString("SAD_TYPE").length() == 0)
      throw new ColumnRequiredException(masterRow.getColumn("SAD_TYPE"),
          sadTypeCombo);
  }

  protected void validateDetail(DataSet detailSet, ReadWriteRow detailRow,
      ReadRow oldDetailRow) throws Exception {
    // Checks and completes a line before it is stored; the rules depend on which set the line
    // belongs to. Before throwing, each check switches to that set's tab so the user sees the
    // offending field.
    boolean locationAdopted = BoolStr.getBoolean(masterDataSet
        .getString("LOC_ADOPTED"));

    if (detailSet == detailDataSet) {
      // Product lines need a product code.
      if (detailRow.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(detailRow
            .getColumn("PROD_CODE"), detailTable);
      } else if (locationAdopted) {
        // With locations adopted, an empty LOC_NUM is taken from the location input panel when one
        // is chosen there; otherwise the field is required.
        if (detailRow.getString("LOC_NUM").length() == 0) {
          locationRecord = locationInputPanel.getLocationData();

          if (locationRecord == null) {
            if (detailPane.getSelectedComponent() != detailPanel)
              detailPane.setSelectedComponent(detailPanel);

            throw new ColumnRequiredException(detailRow
                .getColumn("LOC_NUM"), detailTable);
          } else
            detailRow.setString("LOC_NUM", locationRecord
                .getField("LOC_NUM").getString());
        }
      } else if (detailRow.isNull("LOC_ID")
          || detailRow.getBigDecimal("LOC_ID").compareTo(
              Global.GLOBAL_ID) != 0) {
        // Without locations, non-BULK lines are forced to the global location here. BULK lines get
        // it in beforeSave.
        if (!masterDataSet.getString("STK_FORM").equals(StockForm.BULK)) {
          detailRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
          detailRow.setString("LOC_NUM", null);
        }
      }

      // A quantity is required; zero is accepted.
      if (detailRow.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(detailRow.getColumn("QTY"),
            detailTable);
      }

      // New lines always get the next line number, so a MAX_LINE_NUM of 7 gives 8. ROW_NUM is
      // filled the same way, but only when missing.
      if (detailRow.isNull("LINE_NUM") || detailSet.isEditingNewRow())
        detailRow.setBigDecimal("LINE_NUM", detailSet.getBigDecimal(
            "MAX_LINE_NUM").add(BigDecimal.ONE));

      if (detailRow.isNull("ROW_NUM"))
        detailRow.setBigDecimal("ROW_NUM", detailSet.getBigDecimal(
            "MAX_ROW_NUM").add(BigDecimal.ONE));
    } else if (detailSet == bxiDataSet) {
      // Assortment rows need a product class and a color.
      if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != assortedPanel)
          detailPane.setSelectedComponent(assortedPanel);

        throw new ColumnRequiredException(detailRow
            .getColumn("PROD_CLS_CODE"), bxiTable);
      }

      if (detailRow.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != assortedPanel)
          detailPane.setSelectedComponent(assortedPanel);

        throw new ColumnRequiredException(detailRow
            .getColumn("COLOR_CODE"), bxiTable);
      }

      // Unlike product lines, a location chosen in the assortment input panel overrides any typed
      // LOC_NUM. Without one, a typed number is required.
      if (locationAdopted) {
        locationRecord = bxiLocationInputPanel.getLocationData();

        if (locationRecord == null) {
          if (detailPane.getSelectedComponent() != assortedPanel)
            detailPane.setSelectedComponent(assortedPanel);

          if (detailRow.getString("LOC_NUM").length() == 0)
            throw new ColumnRequiredException(detailRow
                .getColumn("LOC_NUM"), detailTable);
        } else
          detailRow.setString("LOC_NUM", locationRecord.getField(
              "LOC_NUM").getString());
      } else {
        detailRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        detailRow.setString("LOC_NUM", null);
      }

      if (detailRow.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != assortedPanel)
          detailPane.setSelectedComponent(assortedPanel);

        throw new ColumnRequiredException(detailRow.getColumn("BOX"),
            bxiTable);
      }

      // When free assortments are disabled, every row must name a SAT.
      if (!freeProductBxiEnabled && detailRow.isNull("SAT_ID"))
        throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
            bxiTable);

      // Without a SAT, the eigen string is computed from the QTY columns of the row's spec group.
      // With a SAT, the stored string is used with any owner binding removed, so it can be rebound
      // below. An empty result means no quantities were entered.
      String eigenString = detailRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));

      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != assortedPanel)
          detailPane.setSelectedComponent(assortedPanel);

        throw new ColumnRequiredException(detailRow
            .getColumn("EGN_STR"), bxiTable);
      }

      // UNIT_QTY stores the row's summed QTY.
      detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));

      // Only rows without a block spec are bound to an owner. A row with a bxi unit binds to
      // BXI_UNIT_ID. With no unit, a free row must pass checkFreeBxi and binds to ownerId when
      // bxiUnitBindingVariable is set. A SAT row binds to ownerId when bxiUnitBindingFree is set.
      if (detailRow.isNull("BLK_SPEC_ID")) {
        if (detailRow.isNull("BXI_UNIT_CODE")) {
          if (detailRow.isNull("SAT_ID")) {
            SpecHelper.checkFreeBxi(detailRow
                .getBigDecimal("UNIT_QTY"));

            if (bxiUnitBindingVariable)
              eigenString = SpecHelper.bindEigenStringOwner(eigenString,
                  ownerId);
          } else if (bxiUnitBindingFree)
            eigenString = SpecHelper.bindEigenStringOwner(eigenString,
                ownerId);
        } else
          eigenString = SpecHelper.bindEigenStringOwner(eigenString,
              detailRow.getBigDecimal("BXI_UNIT_ID"));

        detailRow.setString("EGN_STR", eigenString);
      }

      if (detailRow.isNull("LINE_NUM") || detailSet.isEditingNewRow())
        detailRow.setBigDecimal("LINE_NUM", detailSet.getBigDecimal(
            "MAX_LINE_NUM").add(BigDecimal.ONE));
    } else if (detailSet == boxDataSet) {
      // Box lines need a box code.
      if (detailRow.getString("BOX_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != boxPanel)
          detailPane.setSelectedComponent(boxPanel);

        throw new ColumnRequiredException(detailRow
            .getColumn("BOX_CODE"), bxiTable);
      }

      if (locationAdopted) {
        if (detailRow.getString("LOC_NUM").length() == 0) {
          locationRecord = boxLocationPanel.getLocationData();

          if (locationRecord == null) {
            if (detailPane.getSelectedComponent() != boxPanel)
              detailPane.setSelectedComponent(boxPanel);

            throw new ColumnRequiredException(detailRow
                .getColumn("LOC_NUM"), detailTable);
          } else
            detailRow.setString("LOC_NUM", locationRecord
                .getField("LOC_NUM").getString());
          // The row's LOC_NUM listener does not run here; the key below and the box's lines take LOC_ID.
          detailRow.setBigDecimal("LOC_ID", locationRecord.getField("LOC_ID").getNumber());
        }
      } else {
        // Without locations, box lines use the global location.
        detailRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        detailRow.setString("LOC_NUM", null);
      }
      // A box code another line has at this location is refused before its contents are added
      // below.
      validateKey(detailSet, detailRow, oldDetailRow);

      // BOX is forced to 1 or -1. Null or any other value becomes 1, so 2 becomes 1 while -1
      // stays.
      if (detailRow.isNull("BOX")
          || detailRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE)
              != 0
          && detailRow.getBigDecimal("BOX").compareTo(
              BigDecimal.ONE.negate()) != 0)
        detailRow.setBigDecimal("BOX", BigDecimal.ONE);

      if (detailRow.isNull("LINE_NUM") || detailSet.isEditingNewRow())
        detailRow.setBigDecimal("LINE_NUM", detailSet.getBigDecimal(
            "MAX_LINE_NUM").add(BigDecimal.ONE));

      // filling stops the product and assortment listeners from resolving the rows BoxHelper
      // writes below.
      filling = true;
			
      try {
        String[] fillKeyColumns = {"LOC_ID", "LOC_NUM"};
        String bxiKeyColumns[] = {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"};
        String detailKeyColumns[] = {"PROD_ID", "LOC_ID"};
        String bxiDetailColumns[] = null;
        String detailDetailColumns[] = null;

        // A new box line adds its contents, or subtracts them when BOX is -1. The box header and
        // contents come from the BOX_CODE listener's cache, and the bxi fill happens only for
        // BXI_ENABLED boxes.
        if (oldDetailRow == null) {
          boolean reversal = true;
          if (detailRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0)
            reversal = false;

          if (BoolStr.getBoolean(detailRow
              .getString("BXI_ENABLED")))
            BoxHelper.fillInBxi(boxRecord, reversal, bxiDataSet,
                "BOX", bxiKeyColumns, fillKeyColumns,
                new Object[] {detailRow.getBigDecimal("LOC_ID"),
                detailRow.getString("LOC_NUM")}, null,
                bxiDetailColumns);

          BoxHelper.fillInDetail(boxDetailSet, reversal, detailDataSet,
              "QTY", detailKeyColumns, fillKeyColumns,
              new Object[] {detailRow.getBigDecimal("LOC_ID"),
              detailRow.getString("LOC_NUM")}, null,
              detailDetailColumns);
        } else {
          // An edited line first undoes the stored box, reversing it when the old BOX was 1, and
          // then applies the new one. A five-piece box changed from +1 to -1 has 5 removed by the
          // undo and 5 more by the new entry, leaving -5.
          boolean reversal = false;
          if (oldDetailRow.getBigDecimal("BOX").compareTo(
              BigDecimal.ONE) == 0)
            reversal = true;

          if (BoolStr.getBoolean(oldDetailRow
              .getString("BXI_ENABLED")))
            BoxHelper.fillInBxi(
                oldDetailRow.getString("BOX_CODE"), reversal,
                bxiDataSet, "BOX",
                bxiKeyColumns,
                fillKeyColumns,
                new Object[] {
                    oldDetailRow.getBigDecimal("LOC_ID"),
                    oldDetailRow.getString("LOC_NUM")}, null,
                bxiDetailColumns);

          BoxHelper.fillInDetail(oldDetailRow.getString("BOX_CODE"),
              reversal, detailDataSet, "QTY", detailKeyColumns,
              fillKeyColumns, new Object[] {
                  oldDetailRow.getBigDecimal("LOC_ID"),
                  oldDetailRow.getString("LOC_NUM")}, null,
              detailDetailColumns);

          reversal = true;
          if (detailRow.getBigDecimal("BOX").compareTo(BigDecimal.ONE) == 0)
            reversal = false;

          if (BoolStr
              .getBoolean(detailRow.getString("BXI_ENABLED")))
            BoxHelper.fillInBxi(detailRow.getString("BOX_CODE"),
                reversal, bxiDataSet, "BOX", bxiKeyColumns,
                fillKeyColumns, new Object[] {
                    detailRow.getBigDecimal("LOC_ID"),
                    detailRow.getString("LOC_NUM")}, null,
                bxiDetailColumns);

          BoxHelper.fillInDetail(detailRow.getString("BOX_CODE"), reversal,
              detailDataSet, "QTY", detailKeyColumns, fillKeyColumns,
              new Object[] {detailRow.getBigDecimal("LOC_ID"),
              detailRow.getString("LOC_NUM")}, null, detailDetailColumns);
        }
      } finally {
        // Reset even on failure, so later edits are validated normally.
        filling = false;
      }
    }
  }

  @Override
  protected void linkDetailDataSets() {
    // Registers the assortment and box sets with the base class, so its new, batch, delete and
    // clear handling and the line-count labels work for them. The box set has no batch action.
    super.linkDetailDataSets();
    detailDataSets.add(bxiDataSet);
    detailNewActions.put(bxiDataSet, bxiNewAction);
    detailBatchActions.put(bxiDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
    detailClearActions.put(bxiDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiDataSet, bxiLineCountValue);
    detailDataSets.add(boxDataSet);
    detailNewActions.put(boxDataSet, boxNewAction);
    detailDeleteActions.put(boxDataSet, boxDeleteAction);
    detailClearActions.put(boxDataSet, boxClearAction);
    detailRowCountLabels.put(boxDataSet, boxLineCountValue);
  }

  protected Object prepareData() throws Exception {
    // Registers the entity class and the key and unique columns of the note and of each line set
    // with the base class.
    entityClass = StockAdjustmentNote.class;
    keyColumns = new String[] { "UNIT_ID", "SAN_NUM" };
    uniqueColumns = new String[] { "UNIT_CODE", "SAN_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] { "PROD_ID", "LOC_ID" });
    detailUniqueColumns.put(detailDataSet, new String[] { "PROD_CODE",
        "LOC_NUM" });
    detailKeyColumns.put(bxiDataSet, new String[] { "PROD_CLS_CODE",
        "COLOR_ID", "EDITION", "EGN_STR", "LOC_ID" });
    detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE", "LOC_ID" });
    // A missing or unparsable day count is ignored, and dateRangeDays stays -1.
    try {
      dateRangeDays = Integer.parseInt(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }

    // prepared reads this array by position, so adding or reordering entries here needs the same
    // change there.
    Object[] result = new Object[] {

        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("STK_FORM"),
        SysCodeHelper.getRecordSet("SAD_TYPE"),
        SysCodeHelper.getRecordSet("SAN_PROG"),
        ColorHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        SpecHelper.getSpecValues(),
        SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(),

        SysCodeHelper.getRecordSet("EDITION"),
        SatHelper.getRecordSet() };

    PatternedCodeTable bxiUnitBindingTable;
    String docCode = "SAN";
    String detailLocCode = "DOC_DTL_LOC";
    // Device and format are looked up in pattern tables under the DOC_DTL_LOC key. A null result
    // leaves the import disabled.
    dataCollectorDevice = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
        new String[] { detailLocCode }, null);
    dataCollectorFormat = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
        .get(new String[] { detailLocCode }, null);
    boxCodeMatchingRule = SysParameterHelper
        .getValue("BOX_CODE_MATCHING_RULE");
    // Compiled once here, then matched against every imported code.
    boxCodePattern = Pattern.compile(boxCodeMatchingRule);
    // Each flag below reads the SAN entry of a pattern-coded system parameter.
    allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
        .get(new String[] { docCode }, null));
    editable = BoolStr
        .getBoolean(new PatternedCodeTable(
            SysParameterHelper
                .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] { docCode }, null));
    bxiFreezeAtWrong = BoolStr
        .getBoolean(new PatternedCodeTable(
            SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
            .get(new String[] { docCode }, null));
    boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper
            .getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
        new String[] { docCode }, null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(
        new String[] { docCode }, null));
    bxiUnitBindingTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // The binding table is keyed by document code and a kind, F or V, which are read into
    // bxiUnitBindingFree and bxiUnitBindingVariable.
    bxiUnitBindingFree = BoolStr.getBoolean(bxiUnitBindingTable.get(
        new String[] { docCode, "F" }, null));
    bxiUnitBindingVariable = BoolStr.getBoolean(bxiUnitBindingTable
        .get(new String[] { docCode, "V" }, null));
    freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
        new String[] { docCode }, null));
    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
        new String[] { docCode }, null));
    productBxiDisplayMode = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
        new String[] { docCode }, null);
    // A missing display mode becomes an empty string, so the equalsIgnoreCase calls in prepared
    // get a non-null value.
    if (productBxiDisplayMode == null) {
      productBxiDisplayMode = "";
    }
    // bxiPriceField is the note number field, and this entry records whether it stays editable.
    masterComponents.put(bxiPriceField, BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NUMBER_EDITABLE")).get(
            new String[] { docCode }, null)));
    extenderKey = DocProductClassColumnsExtender
        .getFormula("SAN");
    productInputStockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
        new String[] { docCode }, null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
        new String[] { docCode }, null);
    unitScopeType = new PatternedCodeTable(SysParameterHelper
        .getValue("PSS_WAREHOUSE_SCOPE")).get(new String[] { docCode },
        null);
    // An unset warehouse scope defaults to C. syncUnitScope does not rebuild a C scope when the
    // warehouse changes.
    if (unitScopeType == null || unitScopeType.length() == 0) {
      unitScopeType = "C";
    }

    return result;

  }

  protected void prepareConditions() {
    // Adds pickers to the list filter's fiscal unit, warehouse and personnel conditions. A
    // multi-selection gives a String array and a single one a String. A cancelled dialog returns
    // false and leaves the condition unchanged.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "FSCL_UNIT_CODE", "WAREH_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM"
    }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object value = null;
        // Fiscal units come from owner units of any type, warehouses from WH units, and OPR, CHKR
        // and ACCK from US personnel. The filter receives unit codes, unit numbers or personnel
        // numbers respectively.
        if (item.name.equals("FSCL_UNIT_CODE")) {
          RecordSet rs;
          if ((rs = SysOwnerUnitSelectDialog.select(
              StockAdjustmentNoteFrame.this, ownerId, null, true, true)) != null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[])value)[i] = rs.getRecord(i).getField("UNIT_CODE").
                    getString();
              }
            } else {
              value = rs.getRecord(0).getField("UNIT_CODE").getString();
            }
          }
        } else if (item.name.equals("WAREH_NUM")) {
          RecordSet rs;
          if ((rs = SysOwnerUnitSelectDialog.select(
              StockAdjustmentNoteFrame.this, ownerId, "WH", null, true, true)) !=
              null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[])value)[i] = rs.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
            } else {
              value = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM") ||
            item.name.equals("ACCK_NUM")) {
          RecordSet rs;
          if ((rs = SysOwnerPersonnelSelectDialog.select(
              StockAdjustmentNoteFrame.this, ownerId, "US", null, true, true)) !=
              null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[])value)[i] = rs.getRecord(i).getField("PRSNL_NUM").
                    getString();
              }
            } else {
              value = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        if (value != null) {
          holder.value = value;
        }
        return value!=null;
      }
    });
  }

  // Calls the note service method matching the action on every selected note and reloads the results.
  private void runAction(Action action) {
    int[] rows = this.listTable.getSelectedRows();
    final long currentRow = this.masterDataSet.getInternalRow();
    // rowIds is allocated only for a multi-selection. null means a single call on the current
    // note.
    final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;
    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // The action's class selects the service method. Every one takes the note key, an out
        // holder and a message holder, and returns whether it succeeded.
        String methodName = "";

        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof CheckAction) {
          methodName = "check";
        } else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        } else if (action instanceof PostAction) {
          methodName = "post";
        }

        Method method = StockAdjustmentNote.class.getMethod(methodName, new Class[] {
            Object.class, VariantHolder.class, VariantHolder.class});

        VariantHolder messageHolder = new VariantHolder();
        VariantHolder outBoxHolder = new VariantHolder();

        StockAdjustmentNote stockAdjustmentNote = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(
            StockAdjustmentNote.class);

        // For several notes, masterDataSet is moved to each selected row with events off, so
        // buildKey reads that note. Its internal row id is kept so the hook can find the same note
        // again.
        if (rowIds != null) {
          boolean mlo = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] returnValues = new Object[rowIds.length];
          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToRow(rows[i]);
              rowIds[i] = masterDataSet.getInternalRow();

              // Each call gets a fresh out array of four record sets with the first pre-created.
              // The hook passes the filled array to loadEntity.
              RecordSet[] sets = new RecordSet[4];
              sets[0] = new TransientRecordSet();
              outBoxHolder.value = sets;
              if (!((Boolean) method.invoke(stockAdjustmentNote,
                    new Object[] {
                    buildKey(), outBoxHolder, messageHolder}
              )).booleanValue()) {
                // A false result throws a RemoteException with the service's message, ending the
                // loop at that note.
                throw new RemoteException( (String) messageHolder.value);
              }
              returnValues[i] = outBoxHolder.value;
            }
          }
          finally {
            masterDataSet.goToInternalRow(currentRow);
            masterLoading = mlo;
            masterDataSet.enableDataSetEvents(true);
          }
          return returnValues;
        }

        RecordSet[] sets = new RecordSet[4];
        sets[0] = new TransientRecordSet();
        outBoxHolder.value = sets;
        if (!((Boolean) method.invoke(stockAdjustmentNote,
                                      new Object[] {
                                      buildKey(), outBoxHolder, messageHolder}
        )).booleanValue()) {
          throw new RemoteException( (String) messageHolder.value);
        }
        return outBoxHolder.value;
      }
    });

    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself first, so a later job on the shared worker does not run it
        // again.
        worker.setHook(null);

        // Each result is loaded into its note by internal row id with events off, and the original
        // row is restored afterwards.
        if (rowIds != null) {
          boolean mlo = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              loadEntity(((RecordSet[])((Object[])result)[i]));
            }
          }
          finally {
            masterDataSet.goToInternalRow(currentRow);
            masterLoading = mlo;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity(((RecordSet[])result));
        }

        // Action states are recomputed for the notes' new progress.
        showStatus();
      }
    });

    this.worker.start();
  }

  // Rebuilds the unit scope of the info and input panels when the warehouse changes.
  private void syncUnitScope() {
    BigDecimal whId = Global.UNKNOWN_ID;
    if (!this.masterDataSet.isNull("WAREH_ID")) {
      whId = this.masterDataSet.getBigDecimal("WAREH_ID");
    }

    boolean sync;
    BigDecimal companyId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
    // An empty scope means first use: the company is added and the scope is built whatever the
    // type. Later calls rebuild only when the warehouse changed and the scope type is not C.
    if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
      sync = true;
      this.pssInfoPanel.addCompany(companyId);
    } else {
      sync = whId.compareTo(currentWarehouseId) != 0 &&
          !this.unitScopeType.equals("C");
    }

    if (sync) {
      this.pssInfoPanel.removeWarehouses(companyId);
      // Type W, or D with a warehouse set, limits the scope to the note's warehouse. Otherwise all
      // company warehouses are used, so D on a note without a warehouse falls back to the
      // company's.
      if (this.unitScopeType.equals("W") ||
          (this.unitScopeType.equals("D") && !this.masterDataSet.isNull("WAREH_ID"))) {
        this.pssInfoPanel.addWarehouses(new BigDecimal[] {this.masterDataSet.
                                        getBigDecimal("WAREH_ID")});
      } else {
        this.pssInfoPanel.addWarehouses(companyId);
      }
      this.pssInfoPanel.refreshUnitScope();

      // Both input panels take the info panel's scope, so all three show the same units.
      this.productInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
      this.productInputPanel.refreshUnitScope();
      this.productBxiInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
      this.productBxiInputPanel.refreshUnitScope();
      // The unit id is set only when a loaded or new note has a warehouse.
      if ( (!this.masterDataSet.isEmpty() || this.masterDataSet.isEditingNewRow())
          && !this.masterDataSet.isNull("WAREH_ID")) {
        this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal("WAREH_ID"));
        this.productInputPanel.setUnitId(this.masterDataSet.getBigDecimal("WAREH_ID"));
        this.productBxiInputPanel.setUnitId(this.masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }

    // Remembered even when nothing was rebuilt, so the next call compares against the current
    // warehouse.
    currentWarehouseId = whId;
  }

  /**
   * Tells the info panel which product is current, but only while the info check box is on. The
   * spread view sends class, color and edition; the flat view sends PROD_ID.
   */
  private void sendScopeEvent() {
    if (detailAssisCheckBox.isSelected()) {
      HashMap eventMap=new HashMap();
      if (spreadCheckBox.isSelected()) {
        eventMap.put("PROD_CLS_ID", this.detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        eventMap.put("COLOR_ID", this.detailTdDataSet.getBigDecimal("COLOR_ID"));
        eventMap.put("EDITION", this.detailTdDataSet.getString("EDITION"));
      }else{
        eventMap.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(eventMap);
    }
  }


  /**
   * Adds an empty assortment row. A refused insert goes to the data set exception listeners, or is
   * rethrown when there are none.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              bxiDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Deletes every assortment row at once.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      bxiDataSet.deleteAllRows();
    }
  }

  /**
   * Picks one spec of the row's product class. The record is left in boxRecord2, which spares the
   * BLK_SPEC_NUM handler a product lookup.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordset = SpecInProductSelectDialog.select(StockAdjustmentNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordset != null) {
        boxRecord2 = recordset.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(recordset.getRecord(0).getField("SPEC_NUM").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  /**
   * The assortment COLOR_CODE, COLOR_ID, EDITION, LOC_NUM and PROD_CLS_CODE listeners call the
   * product set's listener for the same column, passing the assortment set. Both sets therefore
   * share one rule per column.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * PROD_CODE is forwarded only when not filling. While filling, the product listener would still
   * clear columns for an empty code.
   */
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (filling) {
        return;
      }

      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  /**
   * Rounds assortment quantities to QTY_DIGIT places with rounding mode 4. Unlike product lines,
   * negative values are not checked here.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
      }

    }
  }

  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            Action.SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * With several rows selected, view rows are first turned into internal row ids, because each
     * delete shifts the rows after it. Selecting rows 2 and 5 and deleting row 2 would move the
     * old row 5 to position 4.
     */
    public void actionPerformed(ActionEvent e) {
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] rows = bxiTable.getSelectedRows();
        long[] iRows = new long[rows.length];

        for (int i = 0; i < rows.length; ++i) {
          bxiDataSet.goToRow(rows[i]);
          iRows[i] = bxiDataSet.getInternalRow();
        }

        long[] internalRows = iRows;
        int count = iRows.length;

        for (int j = 0; j < count; ++j) {
          long iRow = internalRows[j];
          bxiDataSet.goToInternalRow(iRow);
          bxiDataSet.deleteRow();
        }
      } else {
        bxiDataSet.deleteRow();
      }

    }
  }

  /**
   * Adds an empty box line, dispatching a refused insert like the assortment new action.
   */
  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        boxDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              boxDataSet, boxTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Shows the assortment input panel, held in buttonPanel, while its check box is on, and syncs
   * the unit scope when the panel appears.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      buttonPanel.setVisible(bxiAssisCheck.isSelected());
      if (buttonPanel.isVisible()) {
        syncUnitScope();
      }

    }
  }

  private class BxiBatchAction extends AbstractAction {
    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            Action.SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {

      // Tells the selection dialog whether bulk assortments may be chosen.
      HashMap args = new HashMap();
      args.put("BULK_BXI_ENABLED", Boolean.valueOf(bulkBxiEnabled));
      RecordSet recordset;
      if ((recordset = ProductBxiSelectDialog.select(StockAdjustmentNoteFrame.this, null, args, true, false)) != null) {
        // A blank new row is dropped and anything else posted. The cursor then moves to the end
        // before the chosen assortments are appended.
        if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
          bxiDataSet.cancel();
        } else {
          bxiDataSet.post();
        }

        bxiDataSet.last();

        // Each chosen assortment becomes one row with BOX 1. Its contents come from the SAT
        // number, else the block spec number, else the eigen string's quantities.
        for (int i = 0; i < recordset.recordCount(); ++i) {
          productClassRecord = recordset.getRecord(i);
          String prodClsCode = productClassRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = productClassRecord.getField("COLOR_ID").getNumber();
          String edition = productClassRecord.getField("EDITION").getString();
          String eigens = productClassRecord.getField("EGN_STR").getString();
          String satNums = productClassRecord.getField("SAT_NUM").getString();
          String blkSpecNubm = productClassRecord.getField("BLK_SPEC_NUM").getString();
          bxiDataSet.insertRow(false);
          // productClassRecord is set again, so the PROD_CLS_CODE listener applies this record
          // without a lookup.
          productClassRecord = recordset.getRecord(i);
          bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiDataSet.setString("EDITION", edition);
          bxiDataSet.setString("EGN_STR", eigens);
          if (satNums.length() > 0) {
            bxiDataSet.setString("SAT_NUM", satNums);
          } else if (blkSpecNubm.length() > 0) {
            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNubm);
          } else {
            SpecHelper.fillInEigenString(eigens, bxiDataSet, "QTY", true);
          }

          bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          bxiDataSet.post();
        }

      }
    }
  }

  /**
   * Clears every box line, one line at a time.
   */
  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
      boxDataSet.cancel();
      while (boxDataSet.getRowCount() > 0) {
        boxDataSet.first();
        boxDataSet.deleteRow();
      }
    }
  }

  /**
   * Resolves a box code into the box's class, color, SAT and eigen string. It also caches the box
   * and its contents for validateDetail. An empty code clears those columns.
   */
  private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("EGN_STR");
      } else {
        try {
          Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
          VariantHolder dataHolder = new VariantHolder();
          // The Box service fills this array: index 0 with the box itself and index 1 with its
          // content lines.
          dataHolder.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet(), null};
          VariantHolder errorHolder = new VariantHolder();

          if (!box.get(newValue.getString(), dataHolder, errorHolder)) {
            throw new RemoteException((String) errorHolder.value);
          }

          boxRecord = ((RecordSet[]) dataHolder.value)[0].getRecord(0);
          boxDetailSet = ((RecordSet[]) dataHolder.value)[1];
          // ASSORTED_BOXED notes accept only boxes whose BXI_ENABLED flag is set.
          if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED_BOXED)
              && !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").toString())) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"), DataModel.getDefault().getCaption("BOX"), newValue.getString(), DataModel.getDefault().getCaption("ASSORTED_BOX")));
          }

          dataSet.setString("BXI_ENABLED", boxRecord.getField("BXI_ENABLED").getString());
          dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
          // SAT_ID is copied only when the box has one.
          if (!boxRecord.getField("SAT_ID").isNull()) {
            dataSet.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID").getNumber());
          }

          dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
        } finally {

          // boxRecord is kept only for BXI_ENABLED boxes, the only ones validateDetail fills into
          // the assortment set.
          if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
            boxRecord = null;
          }

        }

      }

    }
  }

  /**
   * A box line counts one box in or out. 1 and -1 pass; for any other value the listener writes 1
   * into the column instead of rejecting it.
   */
  private class BoxDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      BigDecimal box = newValue.getBigDecimal();
      if (box.compareTo(BigDecimal.ONE) == 0
          || box.compareTo(BigDecimal.ONE.negate()) == 0) {
        return;
      } else {
        dataSet.setBigDecimal(column.getColumnName(), BigDecimal.ONE);
      }
    }
  }

  /**
   * When a stored box line is deleted, its contents are taken back out of the product lines and,
   * for BXI_ENABLED boxes, out of the assortment rows.
   */
  private class BoxDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) throws Exception {
      // A new, unposted line never had its contents added, so there is nothing to undo.
      if (dataSet.isEditingNewRow()) {
        return;
      }
      // A stored row being edited (refused as another line's) first drops the edit, so the box
      // it was filled in with is taken out.
      if (dataSet.isEditing()) {
        dataSet.cancel();
      }

      // Deleting a line with BOX 1 reverses its contents, while one with -1 adds them back. A +1
      // box of 5 pieces lowers the product line by 5.
      if (dataSet.getString("BOX_CODE").length() > 0) {
        BigDecimal box = dataSet.getBigDecimal("BOX");
        if (box == null) {
          return;
        }

        boolean popup = false;
        if (box.compareTo(BigDecimal.ONE) == 0) {
          popup = true;
        }

        String[] masterLinkedFields = new String[]{"LOC_ID", "LOC_NUM"};
        Object[] masterLinkedValues = new Object[]{dataSet.getBigDecimal("LOC_ID"), dataSet.getString("LOC_NUM")};
        String[] calculatedFields = null;
        String[] lookupFields = null;
        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
          BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), popup, bxiDataSet, "BOX", new String[]{"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"}, masterLinkedFields, masterLinkedValues, null, lookupFields);
        }

        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), popup, detailDataSet, "QTY", new String[]{"PROD_ID", "LOC_ID"}, masterLinkedFields, masterLinkedValues, null, calculatedFields);
      }

    }
  }

  private class BoxDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BoxDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(
            Action.SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(
          Action.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * Multi-row deletes go through internal row ids, as for assortment rows. Each delete runs
     * BoxDataSetEditListener, which undoes that box's contents.
     */
    public void actionPerformed(ActionEvent e) {

      if (boxTable.getSelectedRowCount() > 1) {

        int[] rows = boxTable.getSelectedRows();
        long[] iRows = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          boxDataSet.goToRow(rows[i]);
          iRows[i] = boxDataSet.getInternalRow();
        }

        long[] internalRows = iRows;
        int count = iRows.length;

        for (int j = 0; j < count; ++j) {
          long iRow = internalRows[j];
          boxDataSet.goToInternalRow(iRow);
          boxDataSet.deleteRow();
        }
      } else {
        boxDataSet.deleteRow();
      }
    }
  }

  /**
   * ConfirmAction, RedoAction, ResumeAction, CheckAction, UncheckAction and SuspendAction only
   * call runAction, which maps each class to the service method of the same verb.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"),
            null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  /**
   * Sends scope events from the flat product view, and only while that view is active.
   */
  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (!spreadCheckBox.isSelected()) {
        sendScopeEvent();
      }
    }
  }

  /**
   * After the spread view stores into adjustDataSet, the storage is reset with its events off, so
   * its listeners do not react to the reset.
   */
  private class BxiTdDataSetStoreListener implements StoreListener {
    @Override
    public void dataStored(StoreEvent event) {
      adjustDataSet.enableDataSetEvents(false);
      try {
        adjustDataSet.reset();
      } finally {
        adjustDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * Completes each assortment row as the spread view loads it. It fills the color code from the
   * color id, ignoring failures, and the QTY columns from the eigen string. For rows whose SAT_ID
   * is the unknown id, it also fills the block spec.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {

    @Override
    public void loadRow(int rowNum, ReadWriteRow readWriteRow) {
      try {
        readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).
            getField("COLOR_CODE").getString());
      } catch (Exception ex) {}
      String egnStr = readWriteRow.getString("EGN_STR");

      SpecHelper.fillInEigenString(egnStr, readWriteRow, "QTY", true);

      if (!readWriteRow.isNull("SAT_ID")
          && readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        // For such rows, the eigen string is the single spec written by the BLK_SPEC_NUM handler,
        // for example "105=1". The part before '=' is therefore the spec id, 105.
        BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
        readWriteRow.setBigDecimal("BLK_SPEC_ID", specId);
        readWriteRow.setString("BLK_SPEC_NUM",
                     SpecHelper.getBySpecId(specId).getField("SPEC_NUM").getString());
        readWriteRow.setAssignedNull("BXI_UNIT_CODE");
      } else {
        readWriteRow.setAssignedNull("BLK_SPEC_ID");
        readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      adjustDataSet.enableDataSetEvents(false);
      try {
        adjustDataSet.reset();
      } finally {
        adjustDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * Shows the product input panel while its check box is on, and syncs the unit scope when it
   * appears.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      detailAssisInputPanel.setVisible(detailAssisInputCheckBox.isSelected());

      if (detailAssisInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  /**
   * Shows the info panel, syncs its scope and sends the current product, so the panel opens on the
   * current line.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(detailAssisCheckBox.isSelected());

      if (pssInfoPanel.isVisible()) {
        syncUnitScope();
        sendScopeEvent();
      }
    }
  }

  /**
   * Keeps an assortment row's SAT, block spec and quantities consistent with each other. It does
   * nothing while filling.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (filling) {
        return;
      }
      // A new SAT number replaces the row's contents with the SAT's eigen string. An empty number
      // only clears SAT_ID. Any block spec the row had is cleared first.
      if (column.getColumnName().equals("SAT_NUM")) {
        dataSet.setAssignedNull("SAT_ID");

        if (value.getString().length() == 0) {
          return;
        }

        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }

        // SATs are looked up within the row's spec group.
        Record satRecord = SatHelper.getBySatNumber(
            dataSet.getString("SPEC_GRP_ID"),
            value.getString());

        String egnStr = satRecord.getField("EGN_STR").getString();

        SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);

        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", egnStr);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        if (value.isNull() || value.getString().length() == 0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          if (!dataSet.isNull("SAT_ID")
              && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            dataSet.setAssignedNull("SAT_ID");
          }
          return;
        }
        // Without a record from the spec dialog, the spec is resolved by a product lookup from
        // class code, color code, '#' plus the number, and edition.
        if (boxRecord2 == null) {
          VariantHolder recordSetHolder = new VariantHolder();

          recordSetHolder.value = new TransientRecordSet();

          VariantHolder errorMsgHolder = new VariantHolder();

          try {
            // prodClsCode, colorCode, prodNum, edition
            if (!ProductHelper
              .getByNumber(
                  new Object[]{
                  dataSet.getString("PROD_CLS_CODE"),
                  dataSet.getString("COLOR_CODE"),
                  "#" + value.getString(),
                  dataSet.getString("EDITION")}, false,
              null,
              recordSetHolder, errorMsgHolder)) {
              throw new Exception((String) errorMsgHolder.value);
            }

            boxRecord2 = ((RecordSet) recordSetHolder.value)
                .getRecord(0);
          } catch (Exception e) {
            throw new DataSetException(e.getMessage());
          }
        }
        // The row becomes exactly one piece of that spec, so spec 105 gives the eigen string
        // "105=1". SAT_NUM and the bxi unit code are cleared.
        BigDecimal specId = boxRecord2.getField("SPEC_ID").getNumber();
        boxRecord2 = null;

        dataSet.setAssignedNull("SAT_NUM");
        dataSet.setAssignedNull("BLK_SPEC_ID");

        String newEgnStr = specId + "=1";
        SpecHelper.fillInEigenString(newEgnStr, dataSet, "QTY", true);
        // a single-spec row is marked by the unknown SAT id
        dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
        dataSet.setString("EGN_STR", newEgnStr);
        dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        dataSet.setAssignedNull("BXI_UNIT_CODE");

      } else if (column.getColumnName().startsWith("QTY$")) {
        // Changing any quantity of a SAT row breaks its match with the SAT, so SAT_ID and SAT_NUM
        // are cleared. For example, a SAT giving 2 pieces of one spec that is typed to 3 loses its
        // SAT. An equal value, or null replacing null, keeps the SAT.
        if (!dataSet.isNull("SAT_ID")
          && (value.isNull() != dataSet.isNull(column.getColumnName())
          || !value.isNull() && value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0)) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      } else if (column.getColumnName().equals("BOX") && !value.isNull()) {
        // Negative box counts are refused unless negatives are allowed for this document.
        if (!allowNegativeBox && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("SAN_BXI.BOX"), 0));
        }
      }
    }
  }

  /**
   * Assortment spread keys are resolved by the product-line keys validator.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    @Override
    public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
      detailTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

}

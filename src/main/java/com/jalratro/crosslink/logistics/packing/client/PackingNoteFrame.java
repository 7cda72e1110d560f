/*
 * Edits packing notes in a master-detail frame with three parts: a header (warehouse, location,
 * packer), a flat product grid, and a box-item grid that TdDataSet spreads into one quantity
 * column per spec. The constructor builds every component and data set and wires the scan panels.
 * The framework then hands prepareData's result to prepared, which loads lookups and configures
 * both spread views, after which validateMaster and validateDetail check rows and beforeSave
 * merges box items into product lines. The current*Record fields pass a dialog pick or lookup
 * result to the column listener that consumes and clears it. Workflow actions call remote
 * PackingNote methods on the shared worker, with data-set events off while the cursor walks the
 * selected rows.
 */
package com.jalratro.crosslink.logistics.packing.client;

import com.borland.dbswing.JdbButton;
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
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.packing.intf.PackingNote;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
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
 * Relies on inherited state from MasterDetailFrame (masterDataSet, detailDataSet, detailTable,
 * listTable, detailPane, worker, the detail maps and masterLoading) and fills in its hooks for
 * data preparation, validation, status display, saving and reporting.
 */
public class PackingNoteFrame
  extends MasterDetailFrame
{
  /**
   * Each workflow action only forwards itself to runWorkflowAction, which picks the remote method
   * from the action's class. showRowStatus decides which of them are enabled.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private ExecuteAction executeAction = new ExecuteAction();
  /**
   * Toolbar actions for the box-item grid. linkDetailDataSets registers them with the base frame
   * under bxiTdDataSet.
   */
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  /**
   * Read from PACKING_NOTE_PACKER_EDITABLE in prepareData. When false, showRowStatus makes the
   * packer field read-only and disables its find button, whatever the base class decided.
   */
  private boolean packerEditable;
  /**
   * Hand-off record for PROD_CODE. A dialog, scan or key lookup sets it just before PROD_CODE is
   * written, and the PROD_CODE listener uses it instead of a server lookup, then clears it in
   * finally. While it is set, the class and color listeners return early.
   */
  private Record currentProductRecord = null;
  /**
   * Hand-off record for PROD_CLS_CODE, shared by the detail and box-item grids. The class listener
   * consumes it and clears it in finally. While it is set, the COLOR_ID listener returns early.
   */
  private Record currentBxiClassRecord = null;
  /**
   * Color picked in the color dialog or found by lookup. The COLOR_ID listener consumes it and
   * clears it in finally. While it is set, the PROD_CLS_CODE listener skips its work.
   */
  private Record currentColorRecord = null;
  private Record currentEditionRecord = null;
  /**
   * Spec picked in the bulk-spec dialog. The BLK_SPEC_NUM branch of the box-item change listener
   * uses it and then sets it back to null, and resolves a typed number itself when the field is
   * empty.
   */
  private Record currentSpecRecord = null;
  /**
   * Taken from DOC_NEGATIVE_QUANTITY_ALLOWED under "PCK". While false, a negative detail QTY or
   * box-item BOX is rejected; zero and null still pass.
   */
  private boolean negativeQuantityAllowed = false;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel bxiInputContainerPanel;
  private JdbLabel oprNumValueLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JPanel basicInfoPanel;
  private JPanel operatorPanel;
  private JPanel progressPanel;
  private JdbLabel progressLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private PssInfoPanel pssInfoPanel;
  private JPanel assistPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  private JCheckBox assistInputCheck;
  private JCheckBox spreadCheck;
  private JCheckBox bxiAssistInputCheck;
  private JCheckBox assistInfoCheck;
  private JLabel lineCountValueLabel;
  private JPanel footerFillerPanel;
  private JdbLabel ttlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  private JLabel lineCountLabel;
  private JPanel lineCountPanel;
  private JPanel bxiSummaryPanel;
  private JPanel bxiFooterPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTablePane;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JToolBar bxiToolBar;
  private JPanel assortedPanel;
  private JdbLabel oprNameValueLabel;
  private JLabel oprLabel;
  private JLabel detailTtlQtyLabel;
  private JdbLabel detailQtySumLabel;
  private JdbLabel ttlBoxSumLabel;
  private JLabel footerTtlBoxLabel;
  private JdbLabel bxiTotalBoxLabel;
  private JLabel bxiTtlBoxLabel;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel bxiTotalQtyLabel;
  private JdbButton locNumFindButton;
  private JdbTextField locNumField;
  private JPanel locNumPanel;
  private JLabel locNumLabel;
  private JdbTextField warehNameField;
  private JLabel warehNameLabel;
  private JdbButton warehNumFindButton;
  private JdbTextField warehNumField;
  private JPanel warehNumPanel;
  private JLabel warehNumLabel;
  private JdbTextField locAdoptedField;
  private JLabel locAdoptedLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField pckNumField;
  private JLabel pckNumLabel;
  private JPanel basicInfoFillerPanel;
  private JPanel detailSummaryFillerPanel;
  private JdbTextField ttlBoxField;
  private JdbTextField ttlQtyField;
  private JLabel ttlBoxLabel;
  private JLabel ttlQtyLabel;
  private JLabel pckrNumLabel;
  private JPanel pckrNumPanel;
  private JdbTextField pckrNumField;
  private JdbButton pckrNumFindButton;
  private JLabel pckTimeLabel;
  private JdbTextField pckTimeField;
  private JLabel pckrNameLabel;
  private JdbTextField pckrNameField;
  private JMenuItem executeMenuItem;
  /**
   * Flat storage under bxiTdDataSet. Columns such as PROD_CODE, SPEC_ID and QTY live here, and the
   * TdDataSet presents them spread by spec.
   */
  private StorageDataSet bxiSourceDataSet;
  /**
   * Lookup sets filled in prepared from prepareData's result. Column pick lists in initComponents
   * read names and codes from them, so pick lists show blanks until prepared has run.
   */
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet progressCodeDataSet;
  private StorageDataSet booleanCodeDataSet;
  private StorageDataSet editionCodeDataSet;
  private StorageDataSet satDataSet;
  /**
   * bxiTdDataSet stays bound to bxiSourceDataSet. detailTdDataSet is bound to detailDataSet only
   * while the spread check box is selected.
   */
  private TdDataSet bxiTdDataSet;
  private TdDataSet detailTdDataSet;
  /**
   * One-shot records for the warehouse, location and packer lookups. The matching custom-edit
   * dialog sets each one, and its column listener reuses it only if its number matches the new
   * value.
   */
  private Record currentWarehouseRecord = null;
  private Record currentLocationRecord = null;
  private Record currentPersonnelRecord = null;
  /**
   * Passed to the two input panels' setFreezeAtWrong in prepared. The product flag is read under
   * "SLC" and the box-item flag under "PCK".
   */
  private boolean productInputLockedAtWrongFormula;
  private boolean bxiInputLockedAtWrongFormula;
  /**
   * Owner-binding switches from DOC_BXI_UNIT_BINDING. validateDetail binds a SAT row's eigen
   * string to the owner when the fixed flag is set, and a free row's when the variable flag is
   * set.
   */
  private boolean bxiUnitBindingFixed = false;
  private boolean bxiUnitBindingVariable = false;
  /**
   * When false, prepared hides the box-item unit code and name columns.
   */
  private boolean bxiUnitVisible = false;
  /**
   * Free box items are rows with neither a SAT nor a bulk spec. When disabled, validateDetail
   * demands SAT_NUM. Bulk items add the BLK_SPEC columns and the bulk option in the dialog and
   * scan panel.
   */
  private boolean freeProductBxiEnabled = true;
  private boolean bulkProductBxiEnabled = true;
  /**
   * Display mode from PRODUCT_BXI_DISPLAY_MODE, compared case-insensitively with "N" and "B" in
   * prepared. It is never null after prepareData.
   */
  private String bxiDisplayMode = "";
  /**
   * Formula for "PCK" that DocProductClassColumnsExtender uses to add, fill and clear extra
   * product-class columns in both grids.
   */
  private String productClassFormula;
  /**
   * Look-back in days for the document-date filter. The -1 default, or any value up to zero,
   * leaves the filter dates untouched.
   */
  private int defaultDaysInDocFilter = -1;

  /**
   * Registers one picker for the WAREH_NUM, OPR_NUM and PCKR_NUM filter conditions, so the filter
   * dialog can fill them from selection dialogs scoped to the session owner.
   */
  protected void prepareConditions()
  {
    // Condition picker for warehouse, operator and packer. A multi-selection returns a String
    // array, a single one returns a String, and a cancelled dialog leaves the holder unchanged and
    // returns false.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "WAREH_NUM", "OPR_NUM", "PCKR_NUM" }, new ConditionValuePickable()
    {
      // Returns true only when the dialog produced a value. Any condition name outside the three
      // registered ones leaves value null and returns false.
      public boolean pick(ConditionItem item, VariantHolder holder)
      {
        Object value = null;
        // Warehouses are picked as owner units of type "WH" under the session's OWNER_ID, and the
        // filter value is their UNIT_NUM.
        if (item.name.equals("WAREH_NUM"))
        {
          RecordSet set;
          if ((set = SysOwnerUnitSelectDialog.select(PackingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true)) != null) {
            // With several records picked, the holder gets a String array of all their numbers.
            // With exactly one, it gets a plain String. Example: picking two warehouses gives a
            // two-element array.
            if (set.recordCount() > 1)
            {
              value = new String[set.recordCount()];
              for (int i = 0; i < set.recordCount(); i++) {
                ((String[]) value)[i] = set.getRecord(i).getField("UNIT_NUM").getString();
              }
            }
            else
            {
              value = set.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else
        {
          RecordSet set;
          // Operators and packers come from the same personnel dialog, and the filter value is
          // PRSNL_NUM.
          if ((item.name.equals("OPR_NUM")) || (item.name.equals("PCKR_NUM"))) {
            // Operators are picked from "US" personnel and packers from "EM" personnel.
            if ((set = SysOwnerPersonnelSelectDialog.select(PackingNoteFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), item.name.equals("OPR_NUM") ? "US" : "EM", null, true, true)) != null) {
              if (set.recordCount() > 1)
              {
                value = new String[set.recordCount()];
                for (int i = 0; i < set.recordCount(); i++) {
                  ((String[]) value)[i] = set.getRecord(i).getField("PRSNL_NUM").getString();
                }
              }
              else
              {
                value = set.getRecord(0).getField("PRSNL_NUM").getString();
              }
            }
          }
        }
        // The holder is written only on a real pick, so cancelling keeps whatever value the
        // condition had before.
        if (value != null) {
          holder.value = value;
        }
        if (value != null) {
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Sends the current row's key to the info panel. In spread mode the key is class, color and
   * edition from the spread view. Otherwise it is the product id.
   */
  private void sendAssistInfo()
  {
    // Nothing is sent while the info check is off, so navigation costs no remote traffic when the
    // panel is hidden.
    if (assistInfoCheck.isSelected())
    {
      HashMap map = new HashMap();
      // Spread rows cover every spec of one class, color and edition, so no single product id
      // exists in that view. The spread key is sent instead.
      if (spreadCheck.isSelected())
      {
        map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailTdDataSet.getString("EDITION"));
      }
      else
      {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      // pssInfoPanel receives the key map for the current row.
      pssInfoPanel.sendEvent(map);
    }
  }

  /**
   * Builds the unit scope only once, from the company plus its warehouses, and shares it with both
   * input panels. Each call then points all three panels at the note's warehouse when it has one.
   */
  private void refreshAssistUnitScope()
  {
        // An empty scope means it has not been built yet. The company and its warehouses are then
        // loaded once, and the same scope object is handed to both input panels so all three
        // panels query the same units.
        if (pssInfoPanel.getUnitScope().recordCount() <= 0)
    {
      // The session environment's OWNER_ID is used as the company whose warehouses make up the
      // scope.
      BigDecimal env = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      
      pssInfoPanel.clearUnitScope();
      pssInfoPanel.addCompany(env);
      pssInfoPanel.addWarehouses(env);
      pssInfoPanel.refreshUnitScope();
      
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
    }
   
    // The unit id is pushed only when there is a current or new master row with a warehouse.
    // Otherwise the panels keep their previous unit.
    if ((!masterDataSet.isEmpty()) || (masterDataSet.isEditingNewRow())) {
            if (!masterDataSet.isNull("WAREH_ID"))
            {
              pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
              
              productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
              
              productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            }
          }
  }
  
  /**
   * Builds the UI, then wires the scan panels. Data loading happens later through prepareData and
   * prepared.
   */
  public PackingNoteFrame()
  {
    // Initial bounds. pack() below resizes the frame to the components' preferred sizes.
    setBounds(0, 0, 800, 600);
    // An exception from initComponents is only printed, so the constructor goes on with whatever
    // components were created.
    try
    {
      initComponents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    pack();
    
      
    // Stamps each newly inserted note with the session owner's unit id, code and name.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    
    // The product panel's quantity loader is built over detailDataSet.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    productInputPanel.listener = new ProductInputListener()
    {
      // Adds scanned products to the detail. An existing line is accumulated or overwritten
      // depending on the panel mode. Otherwise a duplicate throws and stops the rest of the batch.
      public void input(RecordSet set)
      {
        // A scan is ignored while the detail grid is read-only, unless the panel's UID mode is
        // open.
        if ((!detailTable.isEditable()) && (!productInputPanel.isUIDOpen())) {
          return;
        }
        // An open cell editor holds a value not yet in the data set. Stopping it first keeps the
        // typed value from being lost or from clashing with rows written by the scan.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        // Finishes any open cell edit and posts it first, so locate() sees committed data.
        detailTable.getDataSet().post();
        
        // Locate key holding only PROD_CODE, the same key prepareData declares for detailDataSet.
        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
        
        // Accumulative adds the scanned QTY to the existing line and overwrite replaces it. With
        // neither mode set, a product already on the note is an error. Example: existing QTY 5,
        // scanned 3 gives 8 accumulative or 3 overwrite.
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < set.recordCount(); i++)
        {
          // The record is kept in this field while the row is written, so the PROD_CODE listener
          // uses it instead of looking the product up again.
          currentProductRecord = set.getRecord(i);
          
          // The code and quantity are read before any row change, because currentProductRecord may
          // be cleared during the update path.
          String prodCode = currentProductRecord.getField("PROD_CODE").getString();
          BigDecimal qty = currentProductRecord.getField("QTY").getNumber();
          
          boolean found = false;
          row.setString("PROD_CODE", prodCode);
          // Option 32 is passed as the locate mode to locate().
          if (detailDataSet.locate(row, Locate.FIRST))
          {
            if ((accumulative) || (overwrite))
            {
              found = true;
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              
              // After an update the field is cleared, so the next column change does its own
              // lookup.
              currentProductRecord = null;
              
              // The cursor is moved back to the row just updated, so the grid shows the line the
              // scan changed.
              detailDataSet.goToRow(detailDataSet.getRow());
            }
            else
            {
              currentProductRecord = null;
              // The throw ends the loop, so records earlier in the same scan batch stay applied
              // and later ones are skipped.
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), new Object[] { DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode }));
            }
            
          }
          if (!found)
          {
            detailDataSet.insertRow(false);
            
            // Set again right before PROD_CODE is written, so the PROD_CODE listener fills
            // PROD_ID, class, color, spec and edition from this scanned record without a server
            // lookup.
            currentProductRecord = set.getRecord(i);
            
            detailDataSet.setString("PROD_CODE", prodCode);
            detailDataSet.setBigDecimal("QTY", qty);
          }
        }
      }
    };
    // UID mode starts closed and not exclusive, so plain product codes are accepted.
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);
    productBxiInputPanel.listener = new ProductBxiInputListener()
    {
      // Box-item counterpart of the product input. It matches on class, color, edition and eigen
      // string, and accumulates or overwrites BOX.
      public void input(RecordSet set)
      {
        // Unlike product input, box-item scans have no UID exception. A read-only grid ignores
        // them.
        if (!bxiTable.isEditable()) {
          return;
        }
        // Pending edits are posted first, so the locate below searches posted rows.
        bxiTdDataSet.post();
        
        // Four-column locate key, matching the box-item key columns set in prepareData, so a
        // scanned item merges only with a row of the same class, color, edition and eigen string.
        DataRow row = new DataRow(bxiTdDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
        
        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < set.recordCount(); i++)
        {
          currentBxiClassRecord = set.getRecord(i);
          
          String prodClsCode = currentBxiClassRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiClassRecord.getField("COLOR_ID").getNumber();
          String colorCode = currentBxiClassRecord.getField("COLOR_CODE").getString();
          String edition = currentBxiClassRecord.getField("EDITION").getString();
          String egnStr = currentBxiClassRecord.getField("EGN_STR").getString();
          String satNum = currentBxiClassRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiClassRecord.getField("BLK_SPEC_NUM").getString();
          // BOX is the scanned box count, applied per row in the same way QTY is for products.
          BigDecimal box = currentBxiClassRecord.getField("BOX").getNumber();
          
          boolean found = false;
          row.setString("PROD_CLS_CODE", prodClsCode);
          row.setBigDecimal("COLOR_ID", colorId);
          row.setString("EDITION", edition);
          row.setString("EGN_STR", egnStr);
          if (bxiTdDataSet.locate(row, Locate.FIRST))
          {
            if ((accumulative) || (overwrite))
            {
              found = true;
              bxiTdDataSet.editRow();
              // Example: an existing row with BOX 2 and a scan with BOX 3 gives 5 in accumulative
              // mode or 3 in overwrite mode.
              bxiTdDataSet.setBigDecimal("BOX", accumulative ? bxiTdDataSet.getBigDecimal("BOX").add(box) : box);
              bxiTdDataSet.post();
              
              currentBxiClassRecord = null;
              
              bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
            }
            else
            {
              currentBxiClassRecord = null;
              // The message names the duplicate by joining class code, color code, edition and
              // eigen string.
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), new Object[] { DataModel.getDefault().getCaption("BXI"), new StringBuilder(String.valueOf(prodClsCode)).append(colorCode).append(edition).append(egnStr).toString() }));
            }
            
          }
          if (!found)
          {
            bxiTdDataSet.insertRow(false);
            
            // The class record is set right before PROD_CLS_CODE is written, so the delegated
            // class listener fills PROD_CLS_ID, name, spec group and extended columns from it
            // instead of looking the class up.
            currentBxiClassRecord = set.getRecord(i);
            
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            
            currentBxiClassRecord = set.getRecord(i);
            
            bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
            
            // COLOR_ID, EDITION and EGN_STR are written after the class, because the class
            // listener may itself set a default color or edition that these writes must override.
            bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
            
            bxiTdDataSet.setString("EDITION", edition);
            
            bxiTdDataSet.setString("EGN_STR", egnStr);
            // A SAT number takes precedence, then a bulk spec. Otherwise the eigen string itself
            // supplies the per-spec quantities.
            if (satNum.length() > 0)
            {
              bxiTdDataSet.setString("SAT_NUM", satNum);
            }
            else if (blkSpecNum.length() > 0)
            {
              bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            }
            else
            {
              // Without a SAT or bulk spec, the scanned eigen string is expanded into the per-spec
              // QTY columns of the new row.
              SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
            }
            bxiTdDataSet.setBigDecimal("BOX", box);
            
            // Each new row is posted right away, so the next record's locate can match it when the
            // same item appears twice in one batch.
            bxiTdDataSet.post();
          }
        }
      }
    };
    // The frame opens on the box-item tab rather than the plain product grid.
    detailPane.setSelectedComponent(this.assortedPanel);
  }

  /**
   * Adds the box-item grid as an extra detail after the ones the base class registers, with its
   * own toolbar actions and row-count label. Its position in detailDataSets is what a report's
   * detailIndex counts.
   */
  protected void linkDetailDataSets()
  {
    super.linkDetailDataSets();
    detailDataSets.add(bxiTdDataSet);
    detailNewActions.put(bxiTdDataSet, bxiNewAction);
    detailBatchActions.put(bxiTdDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
    detailClearActions.put(bxiTdDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiTdDataSet, lineCountValueLabel);
  }

  /**
   * Loads lookup code sets and reads per-document parameters, most keyed by the "PCK" document
   * type. The result is an array passed to prepared(). Slot 2 is never filled, and prepared() does
   * not read it.
   */
  protected Object prepareData()
    throws Exception
  {
    // Remote entity interface the base frame works with for this document type.
    this.entityClass = PackingNote.class;
    this.keyColumns = new String[] { "UNIT_ID", "PCK_NUM" };
    // Detail uniqueness keys: one line per product code, and one box-item row per class, color,
    // edition and eigen string.
    this.detailKeyColumns.put(this.detailDataSet, new String[] { "PROD_CODE" });
    this.detailKeyColumns.put(this.bxiTdDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
    // If the parameter is missing or not an integer, the value stays -1 and initializeFilter sets
    // no default dates.
    try
    {
      // Parses the parameter as an int. Example: "7" gives 7. A missing or non-numeric value
      // throws, and the catch keeps the -1 default.
      this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    }
    catch (Exception ex) {}
    // Slot indexes are fixed: prepared reads 0, 1, 3, 4, 5, 6, 7, 8 and 9 by position, so moving
    // an entry means changing both methods.
    Object[] data = new Object[10];
    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    data[1] = SysCodeHelper.getRecordSet("PCK_PROG");
    
    data[3] = ColorHelper.getRecordSet();
    data[4] = SpecHelper.getRecordSet();
    // Slots 5 to 7 feed the spread views: the ordered spec values, their captions, and the default
    // spec value.
    data[5] = SpecHelper.getSpecValues();
    data[6] = SpecHelper.getSpecCaptions();
    data[7] = SpecHelper.getDefaultSpecNumber();
    data[8] = SysCodeHelper.getRecordSet("EDITION");
    data[9] = SatHelper.getRecordSet();
    
    this.packerEditable = BoolStr.getBoolean(SysParameterHelper.getValue("PACKING_NOTE_PACKER_EDITABLE"));
    
    // PatternedCodeTable.get looks up the document key, here "PCK", in the parameter's coded
    // table, with null as the default result.
    this.negativeQuantityAllowed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "PCK" }, null));
    
    // This flag is read under the "SLC" key, not "PCK" like the neighboring parameters.
    this.productInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "SLC" }, null));
    
    this.bxiInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "PCK" }, null));
    
    // One table answers two questions: the "F" entry for fixed (SAT) binding and the "V" entry for
    // variable (free) binding.
    PatternedCodeTable table = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    this.bxiUnitBindingFixed = BoolStr.getBoolean(table.get(new String[] { "PCK", "F" }, null));
    this.bxiUnitBindingVariable = BoolStr.getBoolean(table.get(new String[] { "PCK", "V" }, null));
    
    this.bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "PCK" }, null));
    
    this.freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "PCK" }, null));
    
    // The packing number field is editable only when the DOC_NUMBER_EDITABLE parameter allows it
    // for "PCK".
    this.masterComponents.put(this.pckNumField, Boolean.valueOf(BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "PCK" }, null))));
    
    // The formula is read here and used in prepared to build key columns for both grids, so it
    // must be loaded before prepared runs.
    this.productClassFormula = DocProductClassColumnsExtender.getFormula("PCK");
    
    this.bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "PCK" }, null));
    
    // PatternedCodeTable can return null for a missing "PCK" entry.
    this.bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "PCK" }, null);
    // A missing display mode becomes "" so the equalsIgnoreCase checks in prepared() cannot hit a
    // null.
    if (this.bxiDisplayMode == null) {
      this.bxiDisplayMode = "";
    }
    return data;
  }

  /**
   * Fills the lookup data sets, then sets up the spec-spread tables. Both TdDataSets expand one
   * key column per spec value from data[5] and data[6], named after SPEC_NUM.
   */
  protected void prepared(Object result)
  {
    // Slot positions must match prepareData exactly, since each entry is cast to the type stored
    // there.
    Object[] data = (Object[]) result;
    // The lookup sets are loaded before the spread setup, because the pick-list columns of both
    // grids read codes and captions from them.
    DataSetHelper.loadFromRecordSet(this.booleanCodeDataSet, (RecordSet) data[0]);
    DataSetHelper.loadFromRecordSet(this.progressCodeDataSet, (RecordSet) data[1]);
    
    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) data[3]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) data[4]);
    DataSetHelper.loadFromRecordSet(this.editionCodeDataSet, (RecordSet) data[8]);
    DataSetHelper.loadFromRecordSet(this.satDataSet, (RecordSet) data[9]);
    
    // Both grids get the same grouped multi-line headers, grouped by SPEC_GRP_ID, so each class's
    // specs sit under its group heading.
    this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    
    this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    
    // Base columns carried with the class key. extend() appends the formula's extra class columns
    // to this buffer and to detailDataSet.
    StringBuffer detailExtendColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
    DocProductClassColumnsExtender.extend(this.productClassFormula, this.detailDataSet, detailExtendColumns, null);
    
    // These key definitions follow the TdDataSet syntax. The PROD_CLS_CODE key carries along the
    // class columns plus whatever the class formula extender added to the buffer, so extend() must
    // run before this line.
    this.detailTdDataSet.setKeyColumns(new String[] { new StringBuilder("PROD_CLS_CODE:*=").append(detailExtendColumns.toString()).toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    
    // QTY is the only spread value column, and setEnabledValueColumns leaves it editable in the
    // spread grid.
    this.detailTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    this.detailTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    // Spec values and captions from prepareData decide how many QTY columns appear and how they
    // are titled. The default spec value comes from slot 7.
    this.detailTdDataSet.setExpandedKeyValues((ArrayList) data[5]);
    this.detailTdDataSet.setExpandedKeyCaptions((HashMap) data[6]);
    this.detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.detailTdDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
    
    // QTY is made read-only when free box items are disabled, but it is set back to writable later
    // in this method, so this setting is overridden.
    this.bxiSourceDataSet.getColumn("QTY").setReadOnly(!this.freeProductBxiEnabled);
    // When bulk items are enabled, the BLK_SPEC columns are shown and the box-item scan panel
    // accepts bulk items.
    if (this.bulkProductBxiEnabled)
    {
      this.bxiSourceDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      this.bxiSourceDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      
      this.productBxiInputPanel.setBulkBxiEnabled(true);
    }
    // The SAT name column shows only in display modes "N" and "B".
    boolean satColumnVisible = (this.bxiDisplayMode.equalsIgnoreCase("N")) || (this.bxiDisplayMode.equalsIgnoreCase("B"));
    if (satColumnVisible) {
      this.bxiSourceDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // The per-spec detail stays visible unless free box items are off and the mode is "N". The "#"
    // in the value spec below depends on the same flag.
    boolean bxiDetailVisible = (this.freeProductBxiEnabled) || (!this.bxiDisplayMode.equalsIgnoreCase("N"));
    this.productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
    
    // Box-item base columns also carry the box-item unit code and name, which prepared hides later
    // when DOC_BXI_UNIT_VISIBLE is off.
    StringBuffer bxiExtendColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(this.productClassFormula, this.bxiSourceDataSet, bxiExtendColumns, null);
    
    // EGN_STR is a key column here, so rows with the same class, color and edition but different
    // spec breakdowns stay separate rows. Its attached columns carry SAT and bulk data, and BOX
    // and the sums follow each row.
    this.bxiTdDataSet.setKeyColumns(new String[] { new StringBuilder("PROD_CLS_CODE:*=").append(bxiExtendColumns.toString()).toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC", "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID", "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM" });
    
    // Example: with bxiDetailVisible true the value column spec is "QTY=#S", and with it false it
    // is "QTY=S".
    this.bxiTdDataSet.setValueColumns(new String[] { new StringBuilder("QTY=").append(bxiDetailVisible ? "#" : "").append("S").toString() });
    this.bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    this.bxiTdDataSet.setExpandedKeyValues((ArrayList) data[5]);
    this.bxiTdDataSet.setExpandedKeyCaptions((HashMap) data[6]);
    this.bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.bxiTdDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
    try
    {
      // Chains onto any calc listener already installed, so its fields are still computed before
      // BOX_QTY.
      final CalcFieldsListener existingListener = this.bxiTdDataSet.getCalcFieldsListener();
      if (existingListener != null) {
        this.bxiTdDataSet.removeCalcFieldsListener(existingListener);
      }
      this.bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener()
      {
        public void calcFields(ReadRow source, DataRow target, boolean fromLoad)
        {
          // The chained listener runs first, so QTY$SUM and other computed fields are ready when
          // BOX_QTY is derived from them.
          if (existingListener != null) {
            existingListener.calcFields(source, target, fromLoad);
          }
          // BOX_QTY is BOX times the row's QTY$SUM total across specs, for example 4 boxes times
          // 12 pieces gives 48. A null BOX gives a null BOX_QTY. Errors while installing the
          // listener are swallowed.
          if (source.isNull("BOX")) {
            target.setAssignedNull("BOX_QTY");
          } else {
            target.setBigDecimal("BOX_QTY", source.getBigDecimal("BOX").multiply(target.getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception ex) {}
    // The box and quantity total labels are bound to the aggregate columns only now, after the
    // spread view exists. Until then they show the "0" set in initComponents.
    this.bxiTotalBoxLabel.setColumnName("BOX_SUM");
    this.bxiTotalQtyLabel.setColumnName("BOX_QTY_SUM");
    
    this.bxiSourceDataSet.getColumn("QTY").setReadOnly(false);
    
    // Both status labels start hidden. showRowStatus shows them from each row's SUSPENDED and
    // CANCELLED flags.
    this.suspendedLabel.setVisible(false);
    this.cancelledLabel.setVisible(false);
    
    // doClick goes through the same listeners as a user click, so spreading and showing the assist
    // panel take effect now.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      this.spreadCheck.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      this.bxiAssistInputCheck.doClick();
    }
    // Freeze-at-wrong behaviour of the input panels comes from the two parameters read in
    // prepareData.
    this.productInputPanel.setFreezeAtWrong(this.productInputLockedAtWrongFormula);
    this.productBxiInputPanel.setFreezeAtWrong(this.bxiInputLockedAtWrongFormula);
    
    // When the unit columns are not wanted, they are hidden in the spread view only, and their
    // data stays in the row.
    if (!this.bxiUnitVisible)
    {
      this.bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      this.bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * Before saving, box-item rows are expanded into product detail lines. Box-item QTY is scaled by
   * BOX and merged into detailDataSet on the class, color, spec and edition key, giving each
   * product's QTY. For example, 3 boxes of an item with QTY 2 for one spec add 6 to that product's
   * line.
   */
  protected boolean beforeSave()
  {
    // The merge is called with the box-item set as source, BOX as multiplier, the four-column
    // class/color/spec/edition key, PROD_ID and PROD_CODE as columns brought along, and QTY as the
    // target.
    DataSetHelper.mergeTdDeltaToDataSet(this.bxiTdDataSet, new String[] { "QTY" }, new String[] { "BOX" }, this.detailDataSet, new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID", "PROD_CODE" }, new String[] { "QTY" });
    
    // Returning true lets the save go on. A merge failure surfaces as an exception instead.
    return true;
  }

  protected void checkPrivileges()
    throws Exception
  {
    // One holder is reused for all four checks, and its contents are not read here.
    VariantHolder holder = new VariantHolder();
    
    // Document-level rights are checked with Global.UNKNOWN_ID as the unit. Workflow rights are
    // checked against the note's warehouse in showRowStatus.
    this.canView = SysUserPaHelper.validate(null, "PACKING_NOTE_VIEW", Global.UNKNOWN_ID, holder);
    
    this.canInsert = SysUserPaHelper.validate(null, "PACKING_NOTE_ADD", Global.UNKNOWN_ID, holder);
    
    this.canModify = SysUserPaHelper.validate(null, "PACKING_NOTE_MODIFY", Global.UNKNOWN_ID, holder);
    
    this.canDelete = SysUserPaHelper.validate(null, "PACKING_NOTE_DELETE", Global.UNKNOWN_ID, holder);
  }

  protected void showStatus()
  {
    // The base status runs first, and the workflow actions are then adjusted on top of it.
    super.showStatus();
    // With no current note and no new row being edited, every workflow action is off.
    if ((!this.masterDataSet.isEditingNewRow()) && (this.masterDataSet.isEmpty()))
    {
      this.confirmAction.setEnabled(false);
      this.redoAction.setEnabled(false);
      this.suspendAction.setEnabled(false);
      this.resumeAction.setEnabled(false);
      this.abolishAction.setEnabled(false);
      this.executeAction.setEnabled(false);
    }
    // Location editing is set only when LOC_ADOPTED has a value: "T" enables it, any other value
    // disables it.
    if (this.masterDataSet.getString("LOC_ADOPTED").trim().length() > 0) {
      // Example: "T" makes the location field and its find button editable, and "F" locks both.
      if (this.masterDataSet.getString("LOC_ADOPTED").equals("T"))
      {
        this.locNumFindButton.setEnabled(true);
        this.locNumField.setEditable(true);
      }
      else
      {
        this.locNumFindButton.setEnabled(false);
        this.locNumField.setEditable(false);
      }
    }
  }

  /**
   * Only a note in progress "PG" that is neither suspended nor cancelled may be edited.
   */
  protected boolean canModifyRow()
  {
    // PROGRESS codes seen in this frame are "PG" and "CN". Editing needs "PG".
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
    if ((!progress.equals("PG")) || (suspended) || (cancelled)) {
      return false;
    }
    return true;
  }

  /**
   * Deletion also allows progress "CN", which editing does not. Suspended or cancelled notes can
   * never be deleted.
   */
  protected boolean canDeleteRow()
  {
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
    // Example: a "CN" note that is not suspended or cancelled can be deleted but not edited,
    // because canModifyRow accepts only "PG".
    if (((!progress.equals("PG")) && (!progress.equals("CN"))) || (suspended) || (cancelled)) {
      return false;
    }
    return true;
  }

  protected void showRowStatus()
  {
    // The location label is coloured like the other required labels only when the note adopts
    // locations.
    boolean locAdopted = BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"));
    this.locNumLabel.setForeground(locAdopted ? SystemColor.activeCaption : null);
    // Without location adoption, the location field and find button are locked. showStatus may
    // re-enable them when LOC_ADOPTED is "T".
    if (!locAdopted)
    {
      this.locNumFindButton.setEnabled(false);
      this.locNumField.setEditable(false);
    }
    boolean detailEnabled = true;
    if ((!detailEnabled) && (this.detailPane.getSelectedComponent() == this.assortedPanel)) {
      this.detailPane.setSelectedComponent(this.detailPanel);
    }
    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.assortedPanel), detailEnabled);
    
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
    // The red labels in the footer track the current row's SUSPENDED and CANCELLED flags.
    this.suspendedLabel.setVisible(suspended);
    this.cancelledLabel.setVisible(cancelled);
    
    boolean canConfirm = false;
    boolean canRedo = false;
    boolean canSuspend = false;
    boolean canResume = false;
    boolean canAbolish = false;
    boolean canExecute = false;
    VariantHolder holder = new VariantHolder();
    // The warehouse id is read once from the current row and used in every privilege check below.
    BigDecimal warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
    // Workflow actions stay disabled while the note has unsaved edits. All can* flags keep their
    // false defaults.
    if (!isModified())
    {
      // With several rows selected, an action is enabled only if every selected row allows it. The
      // flags start true and are ANDed row by row.
      if (this.listTable.getSelectedRowCount() > 1)
      {
        // Row navigation below must not trigger master-row loading or events. Both are restored in
        // finally together with the original row.
        boolean masterLoading = this.masterLoading;
        // masterLoading is set so the base frame can tell this cursor walk from a user navigation.
        // The previous value is kept and restored, so nested use keeps working.
        this.masterLoading = true;
        this.masterDataSet.enableDataSetEvents(false);
        // The current row is saved as a view index, restored in finally after the walk.
        int originalRow = this.masterDataSet.getRow();
        try
        {
          int[] selectedRows = this.listTable.getSelectedRows();
          // The flags start true and are ANDed row by row. One row that fails a condition turns
          // that action off for the whole selection. Example: selecting a "PG" and a "CN" row
          // leaves confirm, redo and execute off.
          canConfirm = true;
          canRedo = true;
          canSuspend = true;
          canResume = true;
          canAbolish = true;
          canExecute = true;
          for (int selectedRow : selectedRows)
          {
            this.masterDataSet.goToRow(selectedRow);
            String rowProgress = this.masterDataSet.getString("PROGRESS");
            boolean rowSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
            boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
            // The privilege check uses the warehouse of the row that was current before the loop,
            // not each selected row's own warehouse.
            canConfirm = (canConfirm) && (rowProgress.equals("PG")) && (!rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_CONFIRM", warehId, holder));
            
            // Redo, like execute, needs a confirmed "CN" note that is neither suspended nor
            // cancelled.
            canRedo = (canRedo) && (rowProgress.equals("CN")) && (!rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_REDO", warehId, holder));
            
            canSuspend = (canSuspend) && (!rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_SUSPEND", warehId, holder));
            
            // Resume is the only action that needs the row to be suspended.
            canResume = (canResume) && (rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_RESUME", warehId, holder));
            
            canAbolish = (canAbolish) && (!rowSuspended) && (!rowCancelled) && ((rowProgress.equals("PG")) || (rowProgress.equals("CN"))) && (SysUserPaHelper.validate(null, "PACKING_NOTE_ABOLISH", warehId, holder));
            
            canExecute = (canExecute) && (rowProgress.equals("CN")) && (!rowSuspended) && (!rowCancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_EXECUTE", warehId, holder));
          }
        }
        finally
        {
          this.masterDataSet.goToRow(originalRow);
          this.masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      }
      else
      {
        // The single-row path uses the progress and flags read above. Example: a "PG" note that is
        // neither suspended nor cancelled can offer confirm, suspend and abolish, given the
        // rights, while redo, resume and execute stay off.
        canConfirm = (progress.equals("PG")) && (!suspended) && (!cancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_CONFIRM", warehId, holder));
        
        canRedo = (progress.equals("CN")) && (!suspended) && (!cancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_REDO", warehId, holder));
        
        canSuspend = (!suspended) && (!cancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_SUSPEND", warehId, holder));
        
        canResume = (suspended) && (!cancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_RESUME", warehId, holder));
        
        canAbolish = (!suspended) && (!cancelled) && ((progress.equals("PG")) || (progress.equals("CN"))) && (SysUserPaHelper.validate(null, "PACKING_NOTE_ABOLISH", warehId, holder));
        
        canExecute = (progress.equals("CN")) && (!suspended) && (!cancelled) && (SysUserPaHelper.validate(null, "PACKING_NOTE_EXECUTE", warehId, holder));
      }
    }
    // Each action is first set to the opposite value and then to the wanted one, so setEnabled
    // always fires a property change even when the value is unchanged.
    this.confirmAction.setEnabled(!canConfirm);
    this.confirmAction.setEnabled(canConfirm);
    this.redoAction.setEnabled(!canRedo);
    this.redoAction.setEnabled(canRedo);
    this.suspendAction.setEnabled(!canSuspend);
    this.suspendAction.setEnabled(canSuspend);
    this.resumeAction.setEnabled(!canResume);
    this.resumeAction.setEnabled(canResume);
    this.abolishAction.setEnabled(!canAbolish);
    this.abolishAction.setEnabled(canAbolish);
    this.executeAction.setEnabled(!canExecute);
    this.executeAction.setEnabled(canExecute);
    
    // The packer field can only lose editability here: it stays editable only if the base class
    // left it editable and the parameter allows packer edits.
    this.pckrNumField.setEditable((this.pckrNumField.isEditable()) && (this.packerEditable));
    
    // The find button follows the field's enabled state and the packer parameter, so it cannot be
    // used while the parameter forbids packer edits.
    this.pckrNumFindButton.setEnabled((this.pckrNumField.isEnabled()) && (this.packerEditable));
    
    // The assistance-info check is shown only while the box-item grid can be edited.
    this.assistInfoCheck.setVisible(this.bxiTdDataSet.isEditable());
  }

  protected void showDetailStatus()
  {
    // The plain product detail grid is always read-only here. Detail lines come from the box-item
    // grid merged in beforeSave.
    this.detailEditables.put(this.detailDataSet, Boolean.valueOf(false));
    // The base class applies the editability map, so the override above must be in place before it
    // runs.
    super.showDetailStatus();
  }

  /**
   * Presets the filter to the last N days, inclusive of today. For example, N=7 from the 10th
   * gives the 4th to the 10th. Only columns the filter actually has are set.
   */
  protected void initializeFilter(DataSet filterDataSet)
  {
    // Only a positive day count presets dates. -1 (unset) and zero leave the filter as it is.
    if (this.defaultDaysInDocFilter > 0)
    {
      Calendar calendar = Calendar.getInstance();
      
      // Filter columns are named after the document column plus a #TO_DATE or #FROM_DATE suffix,
      // and each is set only if the filter has it.
      String toDateKey = "DOC_DATE#TO_DATE";
      if (filterDataSet.hasColumn(toDateKey) != null) {
        filterDataSet.setDate(toDateKey, new Date(calendar.getTimeInMillis()));
      }
      String fromDateKey = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(fromDateKey) != null)
      {
        // Field 5 is Calendar.DATE.
        calendar.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
        // After stepping back N-1 days, the calendar holds the start date. Example: N=1 gives
        // today for both ends.
        filterDataSet.setDate(fromDateKey, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds one product line with QTY 1 for each selected product. A pending new row with no product
   * is dropped first, so no empty line stays behind.
   */
  protected void detailBatch()
  {
    RecordSet set;
    // Nothing changes when the dialog is cancelled.
    if ((set = ProductSelectDialog.select(this, null, true, false)) != null)
    {
      // A new row without a product is cancelled, not posted, so validateDetail does not reject it
      // for a missing PROD_CODE. Any other pending edit is posted before the batch.
      if ((this.detailDataSet.isEditingNewRow()) && (this.detailDataSet.isNull("PROD_ID"))) {
        this.detailDataSet.cancel();
      } else {
        this.detailDataSet.post();
      }
      for (int i = 0; i < set.recordCount(); i++)
      {
        // Set before PROD_CODE is written, so the PROD_CODE listener fills the line from the
        // selected record without a lookup and then clears the field.
        this.currentProductRecord = set.getRecord(i);
        
        this.detailDataSet.insertRow(false);
        this.detailDataSet.setString("PROD_CODE", this.currentProductRecord.getField("PROD_CODE").getString());
        this.detailDataSet.setBigDecimal("QTY", new BigDecimal(1));
        // Each line is posted on its own, so a validation failure stops the batch at that product
        // and the lines already added stay.
        this.detailDataSet.post();
      }
      return;
    }
  }

  protected void prepareReport()
  {
    VariantHolder holder = new VariantHolder();
    // The print is registered for "PCK" with the note's unit id and number. On failure the holder
    // carries the message, which is thrown to abort report preparation.
    if (!DocPrintHelper.register("PCK", this.masterDataSet.getBigDecimal("UNIT_ID"), this.masterDataSet.getString("PCK_NUM"), holder)) {
      throw new RuntimeException((String) holder.value);
    }
  }

  /**
   * The report section's "detailIndex" property is 1-based. For example, 1 selects the first
   * linked detail data set.
   */
  protected Object buildReportDataSource(String section)
  {
    // A missing or non-numeric property makes Integer.parseInt throw NumberFormatException.
    return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("PCK", section, "detailIndex")) - 1);
  }

  /**
   * Location adoption and warehouse are always required. A location is required only when the
   * warehouse adopts locations.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow originalRow)
    throws Exception
  {
    // Checks run in a fixed order and stop at the first missing field. Each exception names the
    // field to focus.
    if (row.getString("LOC_ADOPTED").length() == 0)
      throw new ColumnRequiredException(row.getColumn("LOC_ADOPTED"), this.locAdoptedField);
    if (row.getString("WAREH_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("WAREH_NUM"), this.warehNumField);
    // The test reads LOC_ADOPTED from masterDataSet, not from the row being validated.
    if ((BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))) && 
      (row.getString("LOC_NUM").length() == 0)) {
      // Example: a warehouse adopting locations with an empty LOC_NUM fails here, pointing at the
      // location field.
      throw new ColumnRequiredException(row.getColumn("LOC_NUM"), this.locNumField);
    }
  }

  protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow originalRow)
    throws Exception
  {
    // Detail lines and box-item rows have separate rule sets. Any other data set passes unchecked.
    if (dataSet == this.detailDataSet)
    {
      if (row.getString("PROD_CODE").length() == 0)
      {
        // The product tab is brought forward before the error is thrown, so the grid the error
        // points at is visible.
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"), this.detailTable);
      }
      if (row.isNull("QTY"))
      {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"), this.detailTable);
      }
      // New rows always get the next line number after the current maximum, even if they already
      // carry a line number. For example, with a maximum of 7 the new row gets 8.
      if ((row.isNull("LINE_NUM")) || (dataSet.isEditingNewRow())) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // ROW_NUM is filled only when empty, so existing rows keep theirs. Example: with MAX_ROW_NUM
      // 4 a row without ROW_NUM gets 5.
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }
    }
    else if (dataSet == this.bxiTdDataSet)
    {
      // Box-item errors switch to the box-item tab before throwing, matching the detail branch.
      if (row.getString("PROD_CLS_CODE").length() == 0)
      {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), this.bxiTable);
      }
      if (row.isNull("COLOR_ID"))
      {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }
        // A missing COLOR_ID is reported against COLOR_CODE, the column the user edits.
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), this.bxiTable);
      }
      if (row.isNull("BOX"))
      {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX"), this.bxiTable);
      }
      // Bulk rows carry Global.UNKNOWN_ID in SAT_ID, so with free items disabled they still pass
      // this check. Only rows with neither SAT nor bulk spec fail it.
      if ((!this.freeProductBxiEnabled) && (row.isNull("SAT_ID")))
      {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"), this.bxiTable);
      }
      // Without a SAT, the eigen string is built from the per-spec quantities. With one, the
      // stored string is used with any owner part removed. An empty result means no quantity was
      // entered.
      String eigenString = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      // Example: a free row with every spec quantity empty yields an empty eigen string and is
      // rejected.
      if (eigenString.length() == 0)
      {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("EGN_STR"), this.bxiTable);
      }
      // UNIT_QTY is the pieces per box, the total of the row's spec quantities.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      // Bulk-spec rows are never bound to an owner. Free rows are bound when the variable binding
      // is on, and SAT rows when the fixed binding is on, both to the current owner.
      if (row.isNull("BLK_SPEC_ID")) {
        if (row.isNull("SAT_ID"))
        {
          // SpecHelper.checkFreeBxi is applied to the piece count of free rows only. SAT and bulk
          // rows skip it.
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
          if (this.bxiUnitBindingVariable) {
            eigenString = SpecHelper.bindEigenStringOwner(eigenString, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
          }
        }
        else if (this.bxiUnitBindingFixed)
        {
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        }
      }
      // The eigen string, bound to the owner or not, is written back so the stored key matches
      // what validation produced.
      row.setString("EGN_STR", eigenString);
      if ((row.isNull("LINE_NUM")) || (dataSet.isEditingNewRow())) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
    }
  }

  /**
   * Runs confirm, redo, execute, suspend, resume or abolish on a background worker by mapping the
   * action class to the remote PackingNote method of the same name. With several list rows
   * selected it calls the method once per row, in selection order, and stops at the first failure,
   * so rows before it keep their change on the server.
   */
  private void runWorkflowAction(Action action)
  {
    // Selection and current row are captured on the calling thread before the worker starts, so
    // later clicks in the list cannot change which rows are processed.
    final int[] selectedRows = this.listTable.getSelectedRows();
    // The internal row id stays valid when view indexes shift, so finally can return to the
    // starting note after the walk.
    final long initialRow = this.masterDataSet.getInternalRow();
    // Null marks the single-row path. An array marks the multi-row path and is filled in work()
    // with each row's internal row id, which the hook later uses to find the same rows again.
    final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length] : null;
    
    this.worker.setWorker(new WireWorker.Worker()
    {
      public Object work()
        throws Throwable
      {
        // The action's class selects the remote method name, and reflection then calls it with the
        // same argument shape for all six actions.
        String s = "";
        if ((action instanceof PackingNoteFrame.ConfirmAction)) {
          s = "confirm";
        } else if ((action instanceof PackingNoteFrame.RedoAction)) {
          s = "redo";
        } else if ((action instanceof PackingNoteFrame.ExecuteAction)) {
          s = "execute";
        } else if ((action instanceof PackingNoteFrame.SuspendAction)) {
          s = "suspend";
        } else if ((action instanceof PackingNoteFrame.ResumeAction)) {
          s = "resume";
        } else if ((action instanceof PackingNoteFrame.AbolishAction)) {
          s = "abolish";
        }
        // The name must match a PackingNote method taking (Object, VariantHolder, VariantHolder)
        // and returning Boolean. An action not listed above leaves the name empty and getMethod
        // throws.
        Method method = PackingNote.class.getMethod(s, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });
        // A new remote stub is created over the current session for each run.
        PackingNote note = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PackingNote.class);
        // The error holder is shared across calls in the multi-row loop. Only the message of the
        // failing call is read.
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();
        if (internalRows != null)
        {
          boolean wasLoading = PackingNoteFrame.this.masterLoading;
          PackingNoteFrame.this.masterLoading = true;
          // Events stay off and masterLoading stays set while the cursor walks the selection, so
          // each goToRow does not fire the frame's reload and status logic.
          PackingNoteFrame.this.masterDataSet.enableDataSetEvents(false);
          Object[] results = new Object[internalRows.length];
          try
          {
            for (int i = 0; i < internalRows.length; i++)
            {
              // Selected view indexes are turned into internal row ids here, before any reload,
              // because loading results could reorder or refresh rows and make the view indexes
              // stale.
              PackingNoteFrame.this.masterDataSet.goToRow(selectedRows[i]);
              // The view index is turned into an internal id while that row is current, for the
              // hook to use later.
              internalRows[i] = PackingNoteFrame.this.masterDataSet.getInternalRow();
              // Each call gets a fresh result holder, a record set followed by two nulls, so no
              // row's result is overwritten by the next call.
              resultHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
              // buildKey() is called right after goToRow, while the target row is current. The
              // invoke returns a Boolean, and false means the server refused with a message in
              // errorHolder. An exception thrown inside the remote method arrives wrapped in
              // InvocationTargetException.
              if (!((Boolean) method.invoke(note, new Object[] { PackingNoteFrame.this.buildKey(), resultHolder, errorHolder })).booleanValue()) {
                throw new RemoteException((String) errorHolder.value);
              }
              // Each entry holds the record sets the server returned for that row, in selection
              // order.
              results[i] = resultHolder.value;
            }
            return results;
          }
          finally
          {
            // Always returns to the row that was current when the action started, even when a call
            // fails part way.
            PackingNoteFrame.this.masterDataSet.goToInternalRow(initialRow);
            PackingNoteFrame.this.masterLoading = wasLoading;
            PackingNoteFrame.this.masterDataSet.enableDataSetEvents(true);
          }
        }
        // Single-row path: the key of the current note is sent once, and its record sets are
        // returned directly.
        resultHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
        if (!((Boolean) method.invoke(note, new Object[] { PackingNoteFrame.this.buildKey(), resultHolder, errorHolder })).booleanValue()) {
          throw new RemoteException((String) errorHolder.value);
        }
        return resultHolder.value;
      }
    });
    // The hook receives the value returned by work(): an Object array of per-row results on the
    // multi-row path, or one RecordSet array otherwise.
    this.worker.setHook(new WireWorker.Hook()
    {
     public void hook(Object result)
        {
          // The hook removes itself, so a later unrelated job on the shared worker does not reload
          // entities.
          PackingNoteFrame.this.worker.setHook(null);
          if (internalRows != null)
          {
            boolean wasLoading = PackingNoteFrame.this.masterLoading;
            PackingNoteFrame.this.masterLoading = true;
            // Events are off while the hook walks the rows, as in work(), so reloading each note
            // does not set off navigation handling for every row passed.
            PackingNoteFrame.this.masterDataSet.enableDataSetEvents(false);
            try
            {
              for (int i = 0; i < internalRows.length; i++)
              {
                // Rows are found again by the internal ids recorded in work(), not by view index.
                PackingNoteFrame.this.masterDataSet.goToInternalRow(internalRows[i]);
                // Results line up by index with internalRows. Entry i is the server's new state
                // for the i-th selected row.
                PackingNoteFrame.this.loadEntity(((RecordSet[]) ((Object[]) result)[i]));
              }
            }
            finally
            {
              PackingNoteFrame.this.masterDataSet.goToInternalRow(initialRow);
              PackingNoteFrame.this.masterLoading = wasLoading;
              PackingNoteFrame.this.masterDataSet.enableDataSetEvents(true);
            }
          }
          else
          {
            // Single-row result: the current note is reloaded from the returned record sets.
            PackingNoteFrame.this.loadEntity(((RecordSet[]) result));
          }
          // showStatus runs after the reload so action enablement reflects the new progress and
          // suspended flags.
          PackingNoteFrame.this.showStatus();
        }
    });
    // The worker runs work() and then the hook. Both jobs must be set before start.
    this.worker.start();
  }

  private void initComponents()
    throws Exception
  {
    // The code-lookup sets are created before the master columns, because the description pick
    // lists below take them as their source.
    this.booleanCodeDataSet = new StorageDataSet();
    this.progressCodeDataSet = new StorageDataSet();
    this.editionCodeDataSet = new StorageDataSet();
    this.satDataSet = new StorageDataSet();
    
    // Each master column is bound to a model name written as table.column. Id columns are hidden,
    // and the matching number and name columns are shown.
    Column unitIdColumn = new Column();
    unitIdColumn.setModel("PCK.UNIT_ID");
    unitIdColumn.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);
    Column pckNumColumn = new Column();
    pckNumColumn.setModel("PCK.PCK_NUM");
    Column docDateColumn = new Column();
    docDateColumn.setModel("PCK.DOC_DATE");
    Column warehIdColumn = new Column();
    warehIdColumn.setModel("PCK.WAREH_ID");
    warehIdColumn.setVisible(0);
    Column warehNumColumn = new Column();
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    // The warehouse number column resolves typed or picked numbers through the two listeners
    // defined below, which also fill WAREH_ID, WAREH_NAME, LOC_ADOPTED and the default location.
    warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    warehNumColumn.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    Column locAdoptedColumn = new Column();
    locAdoptedColumn.setModel("PCK.LOC_ADOPTED");
    // Any change to LOC_ADOPTED reruns showRowStatus, so location editing follows the new value at
    // once.
    locAdoptedColumn.addColumnChangeListener(new MasterDataSetLocAdoptedColumnChangeListener());
    locAdoptedColumn.setVisible(0);
    Column locAdoptedDescColumn = new Column();
    locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    // The description column is looked up in booleanCodeDataSet by matching LOC_ADOPTED against
    // CODE and showing DESCRIPTION. The same pattern serves the EFFECTIVE, SUSPENDED and CANCELLED
    // descriptions.
    locAdoptedDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
    Column locIdColumn = new Column();
    locIdColumn.setModel("PCK.LOC_ID");
    locIdColumn.setVisible(0);
    Column locNumColumn = new Column();
    locNumColumn.setModel("WAREH_LOC.LOC_NUM");
    // The location number has the same dialog-plus-validate pair as the warehouse, scoped to the
    // current WAREH_ID.
    locNumColumn.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
    locNumColumn.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    Column locNameColumn = new Column();
    locNameColumn.setModel("WAREH_LOC.LOC_NAME");
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("PCK.TTL_QTY");
    Column ttlBoxColumn = new Column();
    ttlBoxColumn.setModel("PCK.TTL_BOX");
    Column pckrIdColumn = new Column();
    pckrIdColumn.setModel("PCK.PCKR_ID");
    pckrIdColumn.setVisible(0);
    Column pckrNumColumn = new Column();
    pckrNumColumn.setModel("PCKR.PCKR_NUM");
    // Packer numbers are validated against "EM" personnel of the note's unit and fill PCKR_ID and
    // PCKR_NAME.
    pckrNumColumn.addColumnChangeListener(new MasterDataSetPckrNumColumnChangeListener());
    pckrNumColumn.addColumnCustomEditListener(new MasterDataSetPckrNumColumnCustomEditListener());
    Column pckrNameColumn = new Column();
    pckrNameColumn.setModel("PCKR.PCKR_NAME");
    Column pckTimeColumn = new Column();
    pckTimeColumn.setModel("PCK.PCK_TIME");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("PCK.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("PCK.OP_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setModel("PCK.EFFECTIVE");
    effectiveColumn.setVisible(0);
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    Column progressColumn = new Column();
    progressColumn.setModel("PCK.PROGRESS");
    progressColumn.setVisible(0);
    Column progressDescColumn = new Column();
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // PROGRESS codes are shown through progressCodeDataSet, loaded from the PCK_PROG code set in
    // prepared.
    progressDescColumn.setPickList(new PickListDescriptor(this.progressCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
    Column suspendedColumn = new Column();
    suspendedColumn.setModel("PCK.SUSPENDED");
    suspendedColumn.setVisible(0);
    Column suspendedDescColumn = new Column();
    suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    suspendedDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    Column cancelledColumn = new Column();
    cancelledColumn.setModel("PCK.CANCELLED");
    cancelledColumn.setVisible(0);
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
    Column remarksColumn = new Column();
    remarksColumn.setModel("PCK.REMARKS");
    // TTL_QTY_SUM aggregates TTL_QTY over the master rows and feeds the footer label. TTL_BOX_SUM
    // does the same for TTL_BOX.
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("PCK.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);
    Column ttlBoxSumColumn = new Column();
    ttlBoxSumColumn.setModel("PCK.TTL_BOX");
    ttlBoxSumColumn.setColumnName("TTL_BOX_SUM");
    ttlBoxSumColumn.setAgg(new AggDescriptor(null, "TTL_BOX", new SumAggOperator()));
    ttlBoxSumColumn.setCalcType(2);
    // The column order here is the master grid's default column order.
    this.masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn, pckNumColumn, docDateColumn, warehIdColumn, warehNumColumn, warehNameColumn, locAdoptedColumn, locAdoptedDescColumn, locIdColumn, locNumColumn, locNameColumn, ttlQtyColumn, ttlBoxColumn, pckrIdColumn, pckrNumColumn, pckrNameColumn, pckTimeColumn, oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn, ttlBoxSumColumn });
    this.masterDataSet.open();
    
    // Color and spec lookup sets are created before the detail columns, whose pick lists read from
    // them.
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    
    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setModel("PCK_DTL.PROD_ID");
    detailProdIdColumn.setVisible(0);
    Column detailProdCodeColumn = new Column();
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    // Custom-editable columns open a selection dialog through their custom edit listener. The
    // dialog's pick reaches the change listener through a current*Record field.
    detailProdCodeColumn.setCustomEditable(true);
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
    // Color changes are checked against the chosen class. The box-item color column reuses this
    // same validator.
    detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);
    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    detailColorCodeColumn.setCustomEditable(true);
    detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    detailColorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    detailColorCodeColumn.setVisible(0);
    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    detailColorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    detailSpecIdColumn.setVisible(0);
    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    detailSpecCodeColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    detailSpecCodeColumn.setVisible(0);
    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    detailSpecNumColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    detailSpecNumColumn.setVisible(0);
    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    detailSpecNameColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setCustomEditable(true);
    detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    detailEditionColumn.setVisible(0);
    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    detailEditionDescColumn.setPickList(new PickListDescriptor(this.editionCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
    Column detailQtyColumn = new Column();
    // The QTY listener rejects negatives unless the parameter allows them.
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    detailQtyColumn.setModel("PCK_DTL.QTY");
    Column detailRemarksColumn = new Column();
    detailRemarksColumn.setModel("PCK_DTL.REMARKS");
    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setModel("PCK_DTL.LINE_NUM");
    detailLineNumColumn.setVisible(0);
    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setModel("PCK_DTL.ROW_NUM");
    // ROW_NUM is given a BigDecimal type, matching the MAX_ROW_NUM aggregate that validateDetail
    // adds one to.
    detailRowNumColumn.setDataType(Variant.BIGDECIMAL);
    detailRowNumColumn.setVisible(0);
    // MAX_LINE_NUM is the largest LINE_NUM in the detail. validateDetail numbers each new line as
    // this value plus one.
    Column detailMaxLineNumColumn = new Column();
    detailMaxLineNumColumn.setVisible(0);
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
    // QTY_SUM totals detail QTY for the summary label under the product grid.
    Column detailQtySumColumn = new Column();
    detailQtySumColumn.setModel("PCK_DTL.QTY");
    detailQtySumColumn.setColumnName("QTY_SUM");
    detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    detailQtySumColumn.setCalcType(2);
    this.detailDataSet.setColumns(new Column[] { detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn, detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn, detailQtyDigitColumn, detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn, detailSpecCodeColumn, detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn, detailEditionDescColumn, detailQtyColumn, detailRemarksColumn, detailLineNumColumn, detailRowNumColumn, detailMaxLineNumColumn, detailMaxRowNumColumn, detailQtySumColumn });
    this.detailDataSet.open();
    // Detail navigation sends assist info while the grid shows the flat view.
    this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    
    // The box-item source set reuses product and class model names, so captions and formats match
    // the product grid.
    this.bxiSourceDataSet = new StorageDataSet();
    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setModel("PRODUCT.PROD_ID");
    bxiProdIdColumn.setVisible(0);
    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    // Box-item product code, class, color and edition columns delegate to the detail columns'
    // listeners, so both grids apply the same lookups and rules.
    bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiProdCodeColumn.setCustomEditable(true);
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
    bxiColorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PROD_CLS.EDITION");
    bxiEditionColumn.setCustomEditable(true);
    bxiEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxiEditionColumn.setVisible(0);
    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(this.editionCodeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
    // EGN_STR encodes the per-spec breakdown of one box. It is hidden and maintained by the SAT,
    // bulk and quantity logic.
    Column bxiEgnStrColumn = new Column();
    bxiEgnStrColumn.setModel("PCK_BXI.EGN_STR");
    bxiEgnStrColumn.setVisible(0);
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setModel("PCK_BXI.SAT_ID");
    bxiSatIdColumn.setVisible(0);
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(this.satDataSet, new String[] { "SAT_ID" }, new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME", true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);
    // Bulk-spec columns reuse the SPEC model under BLK_ names, so they can sit beside the spread
    // SPEC columns in the same row.
    Column bxiBlkSpecIdColumn = new Column();
    bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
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
    // The bulk-spec name is looked up by BLK_SPEC_ID, not SPEC_ID, so it shows the bulk spec and
    // not the spread one.
    bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
    bxiBlkSpecNameColumn.setVisible(0);
    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setEditable(false);
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setModel("PCK_BXI.UNIT_QTY");
    bxiUnitQtyColumn.setVisible(0);
    Column bxiBoxColumn = new Column();
    bxiBoxColumn.setModel("PCK_BXI.BOX");
    // BOX_QTY is filled by the calc listener added in prepared, as BOX times QTY$SUM. It is
    // read-only in the grid.
    Column bxiBoxQtyColumn = new Column();
    bxiBoxQtyColumn.setModel("PCK_DTL.QTY");
    bxiBoxQtyColumn.setColumnName("BOX_QTY");
    bxiBoxQtyColumn.setEditable(false);
    bxiBoxQtyColumn.setCalcType(1);
    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    bxiSpecIdColumn.setVisible(0);
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    // QTY is the value column that bxiTdDataSet spreads into one QTY$ column per spec.
    Column bxiQtyColumn = new Column();
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    Column bxiRemarksColumn = new Column();
    bxiRemarksColumn.setModel("PCK_BXI.REMARKS");
    Column bxiLineNumColumn = new Column();
    bxiLineNumColumn.setModel("PCK_BXI.LINE_NUM");
    bxiLineNumColumn.setVisible(0);
    // Box-item line numbers come from this maximum plus one, the same scheme as detail lines.
    Column bxiMaxLineNumColumn = new Column();
    bxiMaxLineNumColumn.setVisible(0);
    bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNumColumn.setCalcType(2);
    bxiMaxLineNumColumn.setWidth(6);
    bxiMaxLineNumColumn.setScale(0);
    bxiMaxLineNumColumn.setPrecision(6);
    bxiMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    // BOX_SUM and BOX_QTY_SUM feed the box-item total labels, which prepared binds to these column
    // names.
    Column bxiBoxSumColumn = new Column();
    bxiBoxSumColumn.setVisible(0);
    bxiBoxSumColumn.setModel("PCK_BXI.BOX");
    bxiBoxSumColumn.setColumnName("BOX_SUM");
    bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    bxiBoxSumColumn.setCalcType(2);
    Column bxiBoxQtySumColumn = new Column();
    bxiBoxQtySumColumn.setVisible(0);
    bxiBoxQtySumColumn.setModel("PCK_DTL.QTY");
    bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
    bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    bxiBoxQtySumColumn.setCalcType(2);
    this.bxiSourceDataSet.setColumns(new Column[] { bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiEgnStrColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn, bxiUnitQtyColumn, bxiBlkSpecIdColumn, bxiBlkSpecNumColumn, bxiBlkSpecNameColumn, bxiSpecIdColumn, bxiSpecNumColumn, bxiUnitCodeColumn, bxiUnitNameColumn, bxiQtyColumn, bxiBoxColumn, bxiBoxQtyColumn, bxiRemarksColumn, bxiLineNumColumn, bxiMaxLineNumColumn, bxiBoxSumColumn, bxiBoxQtySumColumn });
    // The source set is opened before bxiTdDataSet is bound to it further down.
    this.bxiSourceDataSet.open();
    
    setTitle(DataModel.getDefault().getCaption("PCK"));
    
    // In these layouts, 5-pixel spacer columns and rows sit between label and field pairs.
    // Example: columns 1 and 2 hold the first pair and 4 and 5 the second.
    GridBagLayout detailSummaryLayout = new GridBagLayout();
    detailSummaryLayout.rowHeights = new int[] { 5, 0, 5 };
    detailSummaryLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.detailSummaryExtendedPanel.setLayout(detailSummaryLayout);
    this.formFooterPanel.setLayout(new BorderLayout());
    this.formPane.setResizeWeight(0.0);
    GridBagLayout masterLayout = new GridBagLayout();
    masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    masterLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
    this.masterPanel.setLayout(masterLayout);
    // Preferred sizes scale with the row height. Example: a 16-pixel row gives a list 192 wide by
    // 160 high.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
    GridBagLayout footerExtendedLayout = new GridBagLayout();
    footerExtendedLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    this.footerExtendedPanel.setLayout(footerExtendedLayout);
    this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 32, this.detailTable.getRowHeight() * 13));
    
    this.pckNumLabel = new JLabel();
    this.pckNumLabel.setText(DataModel.getDefault().getLabel("PCK.PCK_NUM"));
    this.masterPanel.add(this.pckNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.pckNumField = new JdbTextField();
    this.pckNumField.setDataSet(this.masterDataSet);
    // The packing number starts read-only. prepareData records in masterComponents whether
    // DOC_NUMBER_EDITABLE lets the base frame make it editable.
    this.pckNumField.setEditable(false);
    this.pckNumField.setColumnName("PCK_NUM");
    this.masterPanel.add(this.pckNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.docDateLabel = new JLabel();
    this.docDateLabel.setText(DataModel.getDefault().getLabel("PCK.DOC_DATE"));
    this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.docDateField = new JdbTextField();
    this.docDateField.setDataSet(this.masterDataSet);
    this.docDateField.setColumnName("DOC_DATE");
    this.docDateField.setEditable(false);
    this.docDateField.setColumns(10);
    this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNumLabel = new JLabel();
    // Required header fields are labelled in the activeCaption colour, which showRowStatus also
    // applies to the location label when locations are adopted.
    this.warehNumLabel.setForeground(SystemColor.activeCaption);
    this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    this.masterPanel.add(this.warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNumPanel = new JPanel();
    this.warehNumPanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNumField = new JdbTextField();
    this.warehNumField.setDataSet(this.masterDataSet);
    this.warehNumField.setColumnName("WAREH_NUM");
    this.warehNumPanel.add(this.warehNumField);
    this.warehNumFindButton = new JdbButton();
    this.warehNumFindButton.setDataSet(this.masterDataSet);
    this.warehNumFindButton.setColumnName("WAREH_NUM");
    this.warehNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    // The find icon is loaded through the class loader from the workbench resources path.
    this.warehNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.warehNumPanel.add(this.warehNumFindButton, "East");
    this.warehNameLabel = new JLabel();
    this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    this.masterPanel.add(this.warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNameField = new JdbTextField();
    this.warehNameField.setDataSet(this.masterDataSet);
    this.warehNameField.setColumnName("WAREH_NAME");
    this.warehNameField.setEditable(false);
    this.masterPanel.add(this.warehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.locAdoptedLabel = new JLabel();
    this.locAdoptedLabel.setForeground(SystemColor.activeCaption);
    this.locAdoptedLabel.setText(DataModel.getDefault().getLabel("PCK.LOC_ADOPTED"));
    this.masterPanel.add(this.locAdoptedLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.locAdoptedField = new JdbTextField();
    this.locAdoptedField.setDataSet(this.masterDataSet);
    // The field shows the description column rather than the raw code, and stays read-only because
    // LOC_ADOPTED comes from the warehouse.
    this.locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
    this.locAdoptedField.setEditable(false);
    this.masterPanel.add(this.locAdoptedField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.locNumLabel = new JLabel();
    this.locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
    this.masterPanel.add(this.locNumLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.locNumPanel = new JPanel();
    this.locNumPanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.locNumPanel, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.locNumField = new JdbTextField();
    this.locNumField.setDataSet(this.masterDataSet);
    this.locNumField.setColumnName("LOC_NUM");
    this.locNumPanel.add(this.locNumField);
    this.locNumFindButton = new JdbButton();
    this.locNumFindButton.setDataSet(this.masterDataSet);
    this.locNumFindButton.setColumnName("LOC_NUM");
    this.locNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.locNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.locNumPanel.add(this.locNumFindButton, "East");
    
    this.detailTtlQtyLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(this.detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PCK.TTL_QTY"));
    this.detailQtySumLabel = new JdbLabel();
    this.detailQtySumLabel.setDataSet(this.detailDataSet);
    this.detailQtySumLabel.setColumnName("QTY_SUM");
    this.detailSummaryExtendedPanel.add(this.detailQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.detailSummaryFillerPanel = new JPanel();
    this.detailSummaryExtendedPanel.add(this.detailSummaryFillerPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    this.assortedPanel = new JPanel();
    this.assortedPanel.setLayout(new BorderLayout());
    // The box-item tab is added to detailPane after the base frame's own tabs. showRowStatus and
    // validateDetail select it through assortedPanel.
    this.detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, this.assortedPanel, null);
    this.bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] { DataModel.getDefault().getCaption("BXI") }));
    this.assortedPanel.add(this.bxiToolBar, "North");
    this.bxiNewButton = new JButton();
    this.bxiNewButton.setAction(this.bxiNewAction);
    // Text is cleared after setAction, so the toolbar shows only the icon, and the action's
    // ShortDescription serves as the tooltip.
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
    this.bxiAssistInputCheck = new JCheckBox();
    this.bxiAssistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    this.bxiAssistInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
    this.bxiToolBar.add(this.bxiAssistInputCheck);
    this.bxiTablePane = new TableScrollPane();
    this.assortedPanel.add(this.bxiTablePane);
    this.bxiTable = new JdbTable();
    this.bxiTable.setName("bxiTable");
    // Both spread data sets are created after the source sets are open. detailTdDataSet stays
    // unbound until the spread check box is selected.
    this.detailTdDataSet = new TdDataSet();
    this.detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    this.detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    this.bxiTdDataSet = new TdDataSet();
    // The box-item spread set gets the SAT and bulk rules, key validation and per-row loading
    // through these three listeners.
    this.bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    this.bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    this.bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    this.bxiTdDataSet.setDataSet(this.bxiSourceDataSet);
    this.bxiTablePane.setViewportView(this.bxiTable);
    this.bxiTablePane.setPreferredSize(new Dimension(this.bxiTable.getRowHeight() * 32, this.bxiTable.getRowHeight() * 13));
    this.bxiTable.setDataSet(this.bxiTdDataSet);
    this.bxiFooterPanel = new JPanel();
    this.bxiFooterPanel.setLayout(new BorderLayout());
    this.assortedPanel.add(this.bxiFooterPanel, "South");
    this.bxiInputContainerPanel = new JPanel();
    this.bxiInputContainerPanel.setLayout(new BorderLayout());
    this.bxiFooterPanel.add(this.bxiInputContainerPanel, "North");
    this.bxiSummaryPanel = new JPanel();
    GridBagLayout bxiSummaryLayout = new GridBagLayout();
    bxiSummaryLayout.rowHeights = new int[] { 5, 0, 5 };
    bxiSummaryLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    this.bxiSummaryPanel.setLayout(bxiSummaryLayout);
    this.bxiFooterPanel.add(this.bxiSummaryPanel, "West");
    // The box-item scan panel starts hidden, and the assist-input check box in the box-item
    // toolbar shows it.
    this.productBxiInputPanel = new ProductBxiInputPanel();
    this.bxiInputContainerPanel.add(this.productBxiInputPanel, "South");
    this.productBxiInputPanel.setVisible(false);
    this.bxiTtlBoxLabel = new JLabel();
    this.bxiSummaryPanel.add(this.bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("PCK.TTL_BOX"));
    this.bxiTotalBoxLabel = new JdbLabel();
    this.bxiTotalBoxLabel.setDataSet(this.bxiTdDataSet);
    this.bxiSummaryPanel.add(this.bxiTotalBoxLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.bxiTotalBoxLabel.setText("0");
    this.bxiTtlQtyLabel = new JLabel();
    this.bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PCK.TTL_QTY"));
    this.bxiSummaryPanel.add(this.bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.bxiTotalQtyLabel = new JdbLabel();
    this.bxiTotalQtyLabel.setDataSet(this.bxiTdDataSet);
    this.bxiSummaryPanel.add(this.bxiTotalQtyLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.bxiTotalQtyLabel.setText("0");
    this.lineCountPanel = new JPanel();
    GridBagLayout lineCountLayout = new GridBagLayout();
    lineCountLayout.rowHeights = new int[] { 5, 0, 5 };
    lineCountLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    this.lineCountPanel.setLayout(lineCountLayout);
    this.bxiFooterPanel.add(this.lineCountPanel, "East");
    this.lineCountLabel = new JLabel();
    this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    this.lineCountPanel.add(this.lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The row-count label is registered in linkDetailDataSets, so the base frame keeps the
    // box-item line count up to date.
    this.lineCountValueLabel = new JLabel();
    this.lineCountValueLabel.setText("0");
    this.lineCountPanel.add(this.lineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    this.detailToolBar.addSeparator();
    this.assistInfoCheck = new JCheckBox();
    this.assistInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
    this.assistInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    this.detailToolBar.add(this.assistInfoCheck);
    this.assistInputCheck = new JCheckBox();
    this.assistInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
    this.assistInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    this.detailToolBar.add(this.assistInputCheck);
    this.spreadCheck = new JCheckBox();
    // Spread mode reacts to ActionEvent and not ItemEvent. doClick in prepared fires it, while
    // setSelected in its own error path does not, so reverting the box cannot loop.
    this.spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
    this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    this.detailToolBar.add(this.spreadCheck);
    
    this.basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    basicInfoLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
    basicInfoLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.basicInfoPanel.setLayout(basicInfoLayout);
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
    this.ttlQtyLabel = new JLabel();
    this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("PCK.TTL_QTY"));
    this.basicInfoPanel.add(this.ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.ttlQtyField = new JdbTextField();
    this.ttlQtyField.setDataSet(this.masterDataSet);
    this.ttlQtyField.setColumnName("TTL_QTY");
    this.ttlQtyField.setEditable(false);
    this.ttlQtyField.setColumns(8);
    this.basicInfoPanel.add(this.ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.ttlBoxLabel = new JLabel();
    this.ttlBoxLabel.setText(DataModel.getDefault().getLabel("PCK.TTL_BOX"));
    this.basicInfoPanel.add(this.ttlBoxLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.ttlBoxField = new JdbTextField();
    this.ttlBoxField.setDataSet(this.masterDataSet);
    this.ttlBoxField.setColumnName("TTL_BOX");
    this.ttlBoxField.setEditable(false);
    this.ttlBoxField.setColumns(8);
    this.basicInfoPanel.add(this.ttlBoxField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.pckrNumLabel = new JLabel();
    this.pckrNumLabel.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NUM"));
    this.basicInfoPanel.add(this.pckrNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    this.pckrNumPanel = new JPanel();
    this.pckrNumPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.pckrNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.pckrNumField = new JdbTextField();
    this.pckrNumField.setDataSet(this.masterDataSet);
    this.pckrNumField.setColumnName("PCKR_NUM");
    this.pckrNumPanel.add(this.pckrNumField);
    this.pckrNumFindButton = new JdbButton();
    this.pckrNumFindButton.setDataSet(this.masterDataSet);
    this.pckrNumFindButton.setColumnName("PCKR_NUM");
    this.pckrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.pckrNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.pckrNumPanel.add(this.pckrNumFindButton, "East");
    this.pckrNameLabel = new JLabel();
    this.pckrNameLabel.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NAME"));
    this.basicInfoPanel.add(this.pckrNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.pckrNameField = new JdbTextField();
    this.pckrNameField.setDataSet(this.masterDataSet);
    this.pckrNameField.setColumnName("PCKR_NAME");
    this.pckrNameField.setEditable(false);
    this.basicInfoPanel.add(this.pckrNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.pckTimeLabel = new JLabel();
    this.pckTimeLabel.setText(DataModel.getDefault().getLabel("PCK.PCK_TIME"));
    this.basicInfoPanel.add(this.pckTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.pckTimeField = new JdbTextField();
    this.pckTimeField.setEditable(false);
    this.pckTimeField.setDataSet(this.masterDataSet);
    this.pckTimeField.setColumns(8);
    this.pckTimeField.setColumnName("PCK_TIME");
    this.basicInfoPanel.add(this.pckTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.opTimeLabel = new JLabel();
    this.opTimeLabel.setText(DataModel.getDefault().getLabel("PCK.OP_TIME"));
    this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.opTimeField = new JdbTextField();
    this.opTimeField.setEditable(false);
    this.opTimeField.setDataSet(this.masterDataSet);
    this.opTimeField.setColumns(8);
    this.opTimeField.setColumnName("OP_TIME");
    this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.basicInfoFillerPanel = new JPanel();
    // The filler takes all vertical weight and pushes the basic-info fields to the top of the tab.
    this.basicInfoPanel.add(this.basicInfoFillerPanel, new GridBagConstraints(0, 6, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("PCK.REMARKS"), null, this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);
    
    // Assist panels sit above the detail footer: the info panel on top, the scan panel below, both
    // hidden until their check boxes are selected.
    this.assistPanel = new JPanel();
    this.assistPanel.setLayout(new BorderLayout());
    this.detailFooterPanel.add(this.assistPanel, "North");
    this.pssInfoPanel = new PssInfoPanel();
    this.assistPanel.add(this.pssInfoPanel, "North");
    this.pssInfoPanel.setVisible(false);
    this.productInputPanel = new ProductInputPanel();
    this.assistPanel.add(this.productInputPanel, "South");
    this.productInputPanel.setVisible(false);
    
    this.confirmMenuItem = new JMenuItem();
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction copies the action's name into the item text, so the later of the two calls sets
    // the label. Both calls here use the same caption.
    this.confirmMenuItem.setAction(this.confirmAction);
    this.extOpMenu.add(this.confirmMenuItem);
    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(this.redoAction);
    this.extOpMenu.add(this.redoMenuItem);
    this.extOpMenu.addSeparator();
    this.executeMenuItem = new JMenuItem();
    this.executeMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
    this.executeMenuItem.setAction(this.executeAction);
    this.extOpMenu.add(this.executeMenuItem);
    this.extOpMenu.addSeparator();
    this.suspendMenuItem = new JMenuItem();
    this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.suspendMenuItem.setAction(this.suspendAction);
    this.extOpMenu.add(this.suspendMenuItem);
    this.resumeMenuItem = new JMenuItem();
    this.resumeMenuItem.setAction(this.resumeAction);
    this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(this.resumeMenuItem);
    this.extOpMenu.addSeparator();
    this.abolishMenuItem = new JMenuItem();
    this.abolishMenuItem.setAction(this.abolishAction);
    this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(this.abolishMenuItem);
    
    // The left footer shows the note's progress description next to the red suspended and
    // cancelled markers.
    this.progressPanel = new JPanel();
    this.formFooterPanel.add(this.progressPanel, "West");
    this.progressLabel = new JdbLabel();
    this.progressPanel.add(this.progressLabel);
    this.progressLabel.setDataSet(this.masterDataSet);
    this.progressLabel.setColumnName("PROGRESS_DESC");
    this.suspendedLabel = new JLabel();
    this.suspendedLabel.setForeground(SystemColor.RED);
    this.progressPanel.add(this.suspendedLabel);
    this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.cancelledLabel = new JLabel();
    this.cancelledLabel.setForeground(SystemColor.RED);
    this.progressPanel.add(this.cancelledLabel);
    this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    
    this.operatorPanel = new JPanel();
    GridBagLayout operatorLayout = new GridBagLayout();
    operatorLayout.rowHeights = new int[] { 5, 0, 5 };
    operatorLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
    this.operatorPanel.setLayout(operatorLayout);
    this.formFooterPanel.add(this.operatorPanel, "East");
    this.oprLabel = new JLabel();
    this.operatorPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    this.oprNumValueLabel = new JdbLabel();
    this.oprNumValueLabel.setDataSet(this.masterDataSet);
    this.oprNumValueLabel.setColumnName("OPR_NUM");
    this.operatorPanel.add(this.oprNumValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameValueLabel = new JdbLabel();
    this.operatorPanel.add(this.oprNameValueLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameValueLabel.setDataSet(this.masterDataSet);
    this.oprNameValueLabel.setColumnName("OPR_NAME");
    
    // The footer totals bind to the master-level TTL_QTY_SUM and TTL_BOX_SUM aggregates, and show
    // "0" until data arrives.
    this.footerTtlQtyLabel = new JLabel();
    this.footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("PCK.TTL_QTY"));
    this.footerExtendedPanel.add(this.footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.ttlQtySumLabel = new JdbLabel();
    this.ttlQtySumLabel.setText("0");
    this.ttlQtySumLabel.setDataSet(this.masterDataSet);
    this.ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    this.footerExtendedPanel.add(this.ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.footerTtlBoxLabel = new JLabel();
    this.footerTtlBoxLabel.setText(DataModel.getDefault().getLabel("PCK.TTL_BOX"));
    this.footerExtendedPanel.add(this.footerTtlBoxLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.ttlBoxSumLabel = new JdbLabel();
    this.ttlBoxSumLabel.setText("0");
    this.ttlBoxSumLabel.setDataSet(this.masterDataSet);
    this.ttlBoxSumLabel.setColumnName("TTL_BOX_SUM");
    this.footerExtendedPanel.add(this.ttlBoxSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.footerFillerPanel = new JPanel();
    this.footerExtendedPanel.add(this.footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  private class AbolishAction extends AbstractAction
  {
    AbolishAction()
    {
      // A caption and no icon. The menu item built in initComponents uses the same caption.
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Abolishing asks for confirmation first. Any answer other than yes cancels it.
      if (JOptionPane.showConfirmDialog(PackingNoteFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), new Object[] { DataModel.getDefault().getCaption("PCK") }), PackingNoteFrame.this.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }
      // Passing the shared abolishAction instance lets runWorkflowAction map it to the remote
      // "abolish" method.
      PackingNoteFrame.this.runWorkflowAction(PackingNoteFrame.this.abolishAction);
    }
  }

  private class BxiAssisInputCheckItemListener
    implements ItemListener
  {
    BxiAssisInputCheckItemListener()
    {
    }

    public void itemStateChanged(ItemEvent event)
    {
      // The panel follows the check box, and the unit scope is refreshed only when it becomes
      // visible.
      PackingNoteFrame.this.productBxiInputPanel.setVisible(PackingNoteFrame.this.bxiAssistInputCheck.isSelected());
      if (PackingNoteFrame.this.productBxiInputPanel.isVisible()) {
        PackingNoteFrame.this.refreshAssistUnitScope();
      }
    }
  }

  private class BxiBatchAction
    extends AbstractAction
  {
    BxiBatchAction()
    {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      // Icons are loaded only at run time, so a GUI builder can create the action without the
      // resource.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINES"));
    }

    /**
     * Inserts one line per selected box item with BOX 1 and no duplicate check. A pending new row
     * with no class is cancelled first.
     */
    public void actionPerformed(ActionEvent event)
    {
      HashMap map = new HashMap();
      // The dialog is told whether bulk items may be chosen, following BULK_PRODUCT_BXI_ENABLED.
      map.put("BULK_BXI_ENABLED", Boolean.valueOf(PackingNoteFrame.this.bulkProductBxiEnabled));
      RecordSet set;
      if ((set = ProductBxiSelectDialog.select(PackingNoteFrame.this, null, map, true, false)) != null)
      {
        if ((PackingNoteFrame.this.bxiTdDataSet.isEditingNewRow()) && (PackingNoteFrame.this.bxiTdDataSet.isNull("PROD_CLS_ID"))) {
          PackingNoteFrame.this.bxiTdDataSet.cancel();
        } else {
          PackingNoteFrame.this.bxiTdDataSet.post();
        }
        // The cursor moves to the last row, so the new rows follow the existing ones.
        PackingNoteFrame.this.bxiTdDataSet.last();
        for (int i = 0; i < set.recordCount(); i++)
        {
          PackingNoteFrame.this.currentBxiClassRecord = set.getRecord(i);
          
          String prodClsCode = PackingNoteFrame.this.currentBxiClassRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = PackingNoteFrame.this.currentBxiClassRecord.getField("COLOR_ID").getNumber();
          String edition = PackingNoteFrame.this.currentBxiClassRecord.getField("EDITION").getString();
          String egnStr = PackingNoteFrame.this.currentBxiClassRecord.getField("EGN_STR").getString();
          String satNum = PackingNoteFrame.this.currentBxiClassRecord.getField("SAT_NUM").getString();
          String blkSpecNum = PackingNoteFrame.this.currentBxiClassRecord.getField("BLK_SPEC_NUM").getString();
          
          PackingNoteFrame.this.bxiTdDataSet.insertRow(false);
          
          // Set again right before the class code is written, so the delegated class listener
          // takes class data from this record.
          PackingNoteFrame.this.currentBxiClassRecord = set.getRecord(i);
          
          PackingNoteFrame.this.bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          
          PackingNoteFrame.this.bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
          
          PackingNoteFrame.this.bxiTdDataSet.setString("EDITION", edition);
          
          PackingNoteFrame.this.bxiTdDataSet.setString("EGN_STR", egnStr);
          if (satNum.length() > 0)
          {
            PackingNoteFrame.this.bxiTdDataSet.setString("SAT_NUM", satNum);
          }
          else if (blkSpecNum.length() > 0)
          {
            PackingNoteFrame.this.bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else
          {
            SpecHelper.fillInEigenString(egnStr, PackingNoteFrame.this.bxiTdDataSet, "QTY", true);
          }
          // Each new row starts at one box. Example: selecting three items adds three rows with
          // BOX 1.
          PackingNoteFrame.this.bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          
          // Each row is posted straight away, so a validation failure stops the batch at that item
          // and earlier rows stay.
          PackingNoteFrame.this.bxiTdDataSet.post();
        }
        return;
      }
    }
  }

  private class BxiClearAction
    extends AbstractAction
  {
    BxiClearAction()
    {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e)
    {
      // Clearing removes every box-item row without a confirmation prompt.
      PackingNoteFrame.this.bxiTdDataSet.deleteAllRows();
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    BxiDataSetBlkSpecNumColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      // The dialog lists only the specs of the row's class. A pick hands its record to the
      // BLK_SPEC_NUM branch through currentSpecRecord.
      RecordSet selected = SpecInProductSelectDialog.select(PackingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (selected != null)
      {
        PackingNoteFrame.this.currentSpecRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(selected.getRecord(0).getField("SPEC_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    BxiDataSetColorCodeColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      // Box-item columns reuse the detail columns' editors and validators, so both grids follow
      // one set of rules.
      return PackingNoteFrame.this.detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
    extends ColumnChangeAdapter
  {
    BxiDataSetColorIdColumnChangeListener()
    {
    }

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws DataSetException, Exception
    {
      // The detail COLOR_ID validator runs against the box-item row, so typed colors must belong
      // to the row's class here too.
      PackingNoteFrame.this.detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    BxiDataSetEditionColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      // The edition dialog opens only when the row has a class, as in the product grid.
      return PackingNoteFrame.this.detailDataSet.getColumn("EDITION").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener
    extends ColumnChangeAdapter
  {
    BxiDataSetProdClsCodeColumnChangeListener()
    {
    }

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception
    {
      // Delegation sends box-item class codes through the same lookup and hand-off as product
      // lines, including currentBxiClassRecord.
      PackingNoteFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    BxiDataSetProdClsCodeColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      // The same class selection dialog serves both grids, and it returns the picked class code.
      return PackingNoteFrame.this.detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener
    extends ColumnChangeAdapter
  {
    BxiDataSetProdCodeColumnChangeListener()
    {
    }

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception
    {
      // Delegation to the detail PROD_CODE validator fills the box-item source row's product
      // columns. detailTdDataSet's key validation writes PROD_CODE there.
      PackingNoteFrame.this.detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  private class BxiDeleteAction
    extends AbstractAction
  {
    BxiDeleteAction()
    {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * Internal row ids are collected before any deletion, because deleting shifts the view indexes
     * of the rows that follow.
     */
    public void actionPerformed(ActionEvent event)
    {
      // With several rows selected, every selected row is removed. Otherwise only the current row
      // is.
      if (PackingNoteFrame.this.bxiTable.getSelectedRowCount() > 1)
      {
        int[] selectedRows = PackingNoteFrame.this.bxiTable.getSelectedRows();
        long[] internalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++)
        {
          // Moving to each view index in turn only records ids. No row is deleted until all ids
          // are known.
          PackingNoteFrame.this.bxiTdDataSet.goToRow(selectedRows[i]);
          internalRows[i] = PackingNoteFrame.this.bxiTdDataSet.getInternalRow();
        }
        for (long internalRow : internalRows)
        {
          PackingNoteFrame.this.bxiTdDataSet.goToInternalRow(internalRow);
          PackingNoteFrame.this.bxiTdDataSet.deleteRow();
        }
      }
      else
      {
        PackingNoteFrame.this.bxiTdDataSet.deleteRow();
      }
    }
  }

  private class BxiNewAction
    extends AbstractAction
  {
    BxiNewAction()
    {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /**
     * Insert errors go to the registered data-set exception listeners, which show them against the
     * grid. They are rethrown only when no listener exists.
     */
    public void actionPerformed(ActionEvent event)
    {
      try
      {
        // A new row is inserted into the spread view, so all spec QTY columns start empty.
        PackingNoteFrame.this.bxiTdDataSet.insertRow(false);
      }
      catch (DataSetException ex)
      {
        if (DataSetException.getExceptionListeners() != null) {
          // The exception is shown against bxiTable, so the message appears beside the box-item
          // grid.
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(PackingNoteFrame.this.bxiTdDataSet, PackingNoteFrame.this.bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener
    extends ColumnChangeAdapter
  {
    BxiTdDataSetColumnChangeListener()
    {
    }

    /**
     * Keeps SAT, bulk spec and per-spec quantities consistent on a box-item row. Choosing one
     * source clears the others, and editing a quantity detaches the row from its SAT.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
    {
      // The column name decides the branch: SAT_NUM, BLK_SPEC_NUM, any spread QTY$ column, or BOX.
      // Other columns pass unchecked.
      if (column.getColumnName().equals("SAT_NUM"))
      {
        // SAT_ID is cleared before the new SAT is looked up, so a blank SAT number leaves the row
        // free.
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }
        // A real SAT replaces a bulk spec, so the bulk number is cleared when one is set.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        // SATs are looked up by spec group and number, since a SAT number is taken within the
        // row's spec group.
        Record bySatNumber = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), newValue.getString());
        
        String eigenString = bySatNumber.getField("EGN_STR").getString();
        // The quantities are filled while SAT_ID is still null, so the QTY$ branch below does not
        // treat them as a manual edit and drop the SAT again.
        SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
        
        dataSet.setBigDecimal("SAT_ID", bySatNumber.getField("SAT_ID").getNumber());
        
        dataSet.setString("EGN_STR", eigenString);
      }
      else if (column.getColumnName().equals("BLK_SPEC_NUM"))
      {
        // A null or empty bulk number takes the else branch, which clears the bulk link.
        if ((!newValue.isNull()) && (newValue.getString().length() > 0))
        {
          // Typed spec numbers have no record from the dialog and are resolved through a product
          // lookup. The "#" prefix marks the spec part as a number.
          if (PackingNoteFrame.this.currentSpecRecord == null)
          {
            VariantHolder holder = new VariantHolder();
            holder.value = new TransientRecordSet();
            VariantHolder errorHolder = new VariantHolder();
            try
            {
              if (!ProductHelper.getByNumber(new Object[] { dataSet.getString("PROD_CLS_CODE"), dataSet.getString("COLOR_CODE"), new StringBuilder("#").append(newValue.getString()).toString(), dataSet.getString("EDITION") }, false, null, holder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
              }
              PackingNoteFrame.this.currentSpecRecord = ((RecordSet) holder.value).getRecord(0);
            }
            catch (Exception ex)
            {
              throw new DataSetException(ex.getMessage());
            }
          }
          // The spec id is taken from the dialog or lookup record, which is then dropped so a
          // later typed value is looked up afresh.
          BigDecimal specId = PackingNoteFrame.this.currentSpecRecord.getField("SPEC_ID").getNumber();
          PackingNoteFrame.this.currentSpecRecord = null;
          
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // A bulk row holds all its quantity in a single spec. For example, spec id 15 gives the
          // eigen string "15=1". SAT_ID is set to UNKNOWN_ID to mark the row as bulk.
          String eigenString = specId + "=1";
          SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", eigenString);
          dataSet.setBigDecimal("BLK_SPEC_ID", specId);
        }
        else
        {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // Clearing the bulk spec also clears the UNKNOWN_ID marker, but leaves a real SAT alone.
          if ((!dataSet.isNull("SAT_ID")) && (dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)) {
            dataSet.setAssignedNull("SAT_ID");
          }
        }
      }
      else if (column.getColumnName().startsWith("QTY$"))
      {
        // Only an actual change of a spec quantity, in value or nullness, drops the SAT link.
        if ((!dataSet.isNull("SAT_ID")) && ((newValue.isNull() != dataSet.isNull(column.getColumnName())) || ((!newValue.isNull()) && (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0))))
        {
          // A hand-edited quantity makes the row free: the SAT link goes, and so does any bulk
          // spec.
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      }
      else if ((column.getColumnName().equals("BOX")) && (!newValue.isNull()) && (!PackingNoteFrame.this.negativeQuantityAllowed) && (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[] { DataModel.getDefault().getCaption("PCK_BXI.BOX"), Integer.valueOf(0) }));
      }
    }
  }

  private class BxiTdDataSetLoadRowListener
    implements LoadRowListener
  {
    BxiTdDataSetLoadRowListener()
    {
    }

    /**
     * On load, rows marked with UNKNOWN_ID rebuild their bulk spec from the spec id before "=" in
     * the eigen string. Other rows have it cleared.
     */
    public void loadRow(int row, ReadWriteRow loading)
    {
      // A failed color lookup is ignored, and the row loads with COLOR_CODE as it came.
      try
      {
        loading.setString("COLOR_CODE", ColorHelper.getByColorId(loading.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      }
      catch (Exception ex) {}
      String eigenString = loading.getString("EGN_STR");
      // The stored eigen string is expanded into the QTY$ columns, so loaded rows show their
      // per-spec quantities.
      SpecHelper.fillInEigenString(eigenString, loading, "QTY", true);
      if ((!loading.isNull("SAT_ID")) && (loading.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0))
      {
        // Example: the eigen string "15=1" yields bulk spec id 15, whose SPEC_NUM is then looked
        // up for display.
        BigDecimal blkSpecId = new BigDecimal(eigenString.split("=")[0]);
        loading.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        loading.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      }
      else
      {
        // Non-bulk rows get both bulk columns cleared, so values from an earlier row cannot carry
        // over.
        loading.setAssignedNull("BLK_SPEC_ID");
        loading.setAssignedNull("BLK_SPEC_NUM");
      }
      // Resets the source set with events off, so rebuilding the spread view does not fire
      // navigation or change events.
      PackingNoteFrame.this.bxiSourceDataSet.enableDataSetEvents(false);
      try
      {
        PackingNoteFrame.this.bxiSourceDataSet.reset();
      }
      finally
      {
        PackingNoteFrame.this.bxiSourceDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
    implements TdKeysValidateListener
  {
    BxiTdDataSetTdKeysValidateListener()
    {
    }

    public void validate(TdDataSet dataSet, ReadWriteRow row)
    {
      // The box-item grid reuses the detail key validation, which writes PROD_CODE on the box-item
      // source data set.
      PackingNoteFrame.this.detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
    }
  }

  private class ConfirmAction extends AbstractAction
  {
    ConfirmAction()
    {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Confirm goes through the shared workflow runner, like every action in the Extra menu.
      PackingNoteFrame.this.runWorkflowAction(PackingNoteFrame.this.confirmAction);
    }
  }

  private class DetailAssisInfoCheckItemListener
    implements ItemListener
  {
    DetailAssisInfoCheckItemListener()
    {
    }

    public void itemStateChanged(ItemEvent event)
    {
      // The info panel follows the check box. Showing it refreshes the unit scope and sends the
      // current row at once rather than waiting for the next navigation.
      PackingNoteFrame.this.pssInfoPanel.setVisible(PackingNoteFrame.this.assistInfoCheck.isSelected());
      if (PackingNoteFrame.this.pssInfoPanel.isVisible())
      {
        PackingNoteFrame.this.refreshAssistUnitScope();
        
        PackingNoteFrame.this.sendAssistInfo();
      }
    }
  }

  private class DetailAssisInputCheckItemListener
    implements ItemListener
  {
    DetailAssisInputCheckItemListener()
    {
    }

    public void itemStateChanged(ItemEvent event)
    {
      // The product scan panel follows its check box, and the unit scope is prepared only when the
      // panel is shown.
      PackingNoteFrame.this.productInputPanel.setVisible(PackingNoteFrame.this.assistInputCheck.isSelected());
      if (PackingNoteFrame.this.productInputPanel.isVisible()) {
        PackingNoteFrame.this.refreshAssistUnitScope();
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    DetailDataSetColorCodeColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      RecordSet selected;
      // Without a class, the dialog offers colors across all products. With one, it offers only
      // that class's colors.
      if (dataSet.isNull("PROD_CLS_ID")) {
        selected = ProductColorSelectDialog.select(PackingNoteFrame.this, null, false, false);
      } else {
        selected = ColorInProductSelectDialog.select(PackingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }
      if (selected != null)
      {
        PackingNoteFrame.this.currentColorRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(PackingNoteFrame.this.currentColorRecord.getField("COLOR_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener
    extends ColumnChangeAdapter
  {
    DetailDataSetColorIdColumnChangeListener()
    {
    }

    /**
     * Skipped while a product or class record is being applied, because that path sets COLOR_ID
     * itself. A typed color needs a class already chosen and is checked against it.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws RemoteException
    {
      // Skipped while a product or class hand-off is in progress, since those paths write COLOR_ID
      // from their own records.
      if (PackingNoteFrame.this.currentProductRecord != null) {
        return;
      }
      if (PackingNoteFrame.this.currentBxiClassRecord != null) {
        return;
      }
      // A null color is accepted without further work.
      if (newValue.isNull()) {
        return;
      }
      if (PackingNoteFrame.this.currentColorRecord == null)
      {
        // A typed color cannot be checked without a class, so the class column is reported as
        // required.
        if (dataSet.isNull("PROD_CLS_ID")) {
          throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
        }
        VariantHolder holder = new VariantHolder();
        VariantHolder errorHolder = new VariantHolder();
        // The lookup pairs the class id with the typed color id, and its failure message becomes a
        // RuntimeException.
        if (!ProductColorHelper.get(new Object[] { dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal() }, holder, errorHolder)) {
          throw new RuntimeException((String) errorHolder.value);
        }
        PackingNoteFrame.this.currentColorRecord = ((RecordSet) holder.value).getRecord(0);
      }
      try
      {
        // When the color was picked without a class, the class columns are filled from the color
        // record. The class listener is held off meanwhile because currentColorRecord is set.
        if (dataSet.isNull("PROD_CLS_ID"))
        {
          dataSet.setBigDecimal("PROD_CLS_ID", PackingNoteFrame.this.currentColorRecord.getField("PROD_CLS_ID").getNumber());
          
          dataSet.setString("PROD_CLS_CODE", PackingNoteFrame.this.currentColorRecord.getField("PROD_CLS_CODE").getString());
          
          dataSet.setString("PROD_NAME", PackingNoteFrame.this.currentColorRecord.getField("PROD_NAME").getString());
          
          dataSet.setString("SPEC_GRP_ID", PackingNoteFrame.this.currentColorRecord.getField("SPEC_GRP_ID").getString());
          
          dataSet.setBigDecimal("QTY_DIGIT", PackingNoteFrame.this.currentColorRecord.getField("QTY_DIGIT").getNumber());
        }
        // Edition is filled in only when the color is tied to one edition that differs from the
        // current one.
        String edition = (BoolStr.getBoolean(PackingNoteFrame.this.currentColorRecord.getField("MULTI_EDITION").getString())) || (PackingNoteFrame.this.currentColorRecord.getField("EDITION").isNull()) || (PackingNoteFrame.this.currentColorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION"))) ? null : PackingNoteFrame.this.currentColorRecord.getField("EDITION").getString();
        // Example: a single-edition color whose edition differs from the row's replaces it, and a
        // multi-edition color leaves the row's edition alone.
        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      }
      finally
      {
        // The one-shot color record is always cleared, even on error, so it cannot leak into the
        // next edit.
        PackingNoteFrame.this.currentColorRecord = null;
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    DetailDataSetEditionColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      // No dialog without a class. Returning null offers no new value.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }
      RecordSet selected = EditionInProductSelectDialog.select(PackingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (selected != null)
      {
        PackingNoteFrame.this.currentEditionRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(PackingNoteFrame.this.currentEditionRecord.getField("EDITION").getString());
        return variant;
      }
      return null;
    }
  }

  private class DetailDataSetNavigationListener
    implements NavigationListener
  {
    DetailDataSetNavigationListener()
    {
    }

    public void navigated(NavigationEvent event)
    {
      // Only the flat view reports here. DetailTdDataSetNavigationListener covers spread mode, so
      // each move sends one event.
      if (!PackingNoteFrame.this.spreadCheck.isSelected()) {
        PackingNoteFrame.this.sendAssistInfo();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener
    extends ColumnChangeAdapter
  {
    DetailDataSetProdClsCodeColumnChangeListener()
    {
    }

    /**
     * Clearing the class code clears everything derived from it. A code is resolved to a class
     * record unless one was picked, and color and edition are filled in only for single-color or
     * single-edition classes.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception
    {
      // Returns early while a product record is being applied, since that path writes
      // PROD_CLS_CODE and the class columns itself.
      if (PackingNoteFrame.this.currentProductRecord != null) {
        return;
      }
      if (PackingNoteFrame.this.currentColorRecord != null) {
        return;
      }
      String prodClsCode = newValue.getString();
      // An empty code clears the class and everything derived from it, including color and
      // edition, since those depend on the class.
      if (prodClsCode.length() == 0)
      {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(PackingNoteFrame.this.productClassFormula, (StorageDataSet) dataSet);
        
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      }
      else
      {
        if (PackingNoteFrame.this.currentBxiClassRecord == null)
        {
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
          VariantHolder errorHolder = new VariantHolder();
          // The lookup may resolve a partial or ambiguous code through the frame. Its result
          // replaces the typed text with the class's code.
          if (!ProductClassHelper.get(prodClsCode, true, PackingNoteFrame.this, holder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }
          PackingNoteFrame.this.currentBxiClassRecord = ((RecordSet[]) holder.value)[0].getRecord(0);
          
          newValue.setString(PackingNoteFrame.this.currentBxiClassRecord.getField("PROD_CLS_CODE").getString());
        }
        try
        {
          dataSet.setBigDecimal("PROD_CLS_ID", PackingNoteFrame.this.currentBxiClassRecord.getField("PROD_CLS_ID").getNumber());
          
          dataSet.setString("PROD_NAME", PackingNoteFrame.this.currentBxiClassRecord.getField("PROD_NAME").getString());
          
          dataSet.setString("SPEC_GRP_ID", PackingNoteFrame.this.currentBxiClassRecord.getField("SPEC_GRP_ID").getString());
          
          dataSet.setBigDecimal("QTY_DIGIT", PackingNoteFrame.this.currentBxiClassRecord.getField("QTY_DIGIT").getNumber());
          
          // The formula's extra class columns are copied from the same record, keeping them in
          // step with PROD_CLS_ID.
          DocProductClassColumnsExtender.fillInExtendedColumnValues(PackingNoteFrame.this.productClassFormula, (StorageDataSet) dataSet, PackingNoteFrame.this.currentBxiClassRecord);
          
          // Example: a class with MULTI_COLOR set gives null and keeps the row's color, while a
          // single-color class sets its only color.
          BigDecimal colorId = (BoolStr.getBoolean(PackingNoteFrame.this.currentBxiClassRecord.getField("MULTI_COLOR").getString())) || (PackingNoteFrame.this.currentBxiClassRecord.getField("COLOR_ID").isNull()) ? null : PackingNoteFrame.this.currentBxiClassRecord.getField("COLOR_ID").getNumber();
          
          String edition = (BoolStr.getBoolean(PackingNoteFrame.this.currentBxiClassRecord.getField("MULTI_EDITION").getString())) || (PackingNoteFrame.this.currentBxiClassRecord.getField("EDITION").isNull()) ? null : PackingNoteFrame.this.currentBxiClassRecord.getField("EDITION").getString();
          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally
        {
          // The hand-off is cleared even on failure, so a stale class cannot feed the next edit.
          PackingNoteFrame.this.currentBxiClassRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    DetailDataSetProdClsCodeColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      RecordSet selected;
      // The picked class travels to the change listener through currentBxiClassRecord. The
      // returned code becomes the new value.
      if ((selected = ProductClassSelectDialog.select(PackingNoteFrame.this, null, false, false)) != null)
      {
        PackingNoteFrame.this.currentBxiClassRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(PackingNoteFrame.this.currentBxiClassRecord.getField("PROD_CLS_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener
    extends ColumnChangeAdapter
  {
    DetailDataSetProdCodeColumnChangeListener()
    {
    }

    /**
     * Product code drives every derived column. An empty code nulls them all, and otherwise the
     * picked or looked-up product fills them.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception
    {
      String prodCode = newValue.getString();
      // An empty code clears the product and every column derived from it, including the extended
      // class columns.
      if (prodCode.length() == 0)
      {
        dataSet.setAssignedNull("PROD_ID");
        
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(PackingNoteFrame.this.productClassFormula, (StorageDataSet) dataSet);
        
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      }
      else
      {
        // Without a hand-off record, the typed code is looked up on the server, and its message is
        // thrown if it is not found.
        if (PackingNoteFrame.this.currentProductRecord == null)
        {
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true, PackingNoteFrame.this, holder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }
          PackingNoteFrame.this.currentProductRecord = ((RecordSet) holder.value).getRecord(0);
          
          // Replaces the typed text with the canonical code returned by the lookup.
          newValue.setString(PackingNoteFrame.this.currentProductRecord.getField("PROD_CODE").getString());
        }
        try
        {
          dataSet.setBigDecimal("PROD_ID", PackingNoteFrame.this.currentProductRecord.getField("PROD_ID").getNumber());
          
          // The class code, color and spec are written while currentProductRecord is still set, so
          // their own listeners return early and do not redo lookups.
          dataSet.setBigDecimal("PROD_CLS_ID", PackingNoteFrame.this.currentProductRecord.getField("PROD_CLS_ID").getNumber());
          
          dataSet.setString("PROD_CLS_CODE", PackingNoteFrame.this.currentProductRecord.getField("PROD_CLS_CODE").getString());
          
          dataSet.setString("PROD_NAME", PackingNoteFrame.this.currentProductRecord.getField("PROD_NAME").getString());
          
          dataSet.setBigDecimal("QTY_DIGIT", PackingNoteFrame.this.currentProductRecord.getField("QTY_DIGIT").getNumber());
          
          dataSet.setString("SPEC_GRP_ID", PackingNoteFrame.this.currentProductRecord.getField("SPEC_GRP_ID").getString());
          
          DocProductClassColumnsExtender.fillInExtendedColumnValues(PackingNoteFrame.this.productClassFormula, (StorageDataSet) dataSet, PackingNoteFrame.this.currentProductRecord);
          
          // Unlike the class path, color, spec and edition are overwritten from the product record
          // whatever the row held.
          dataSet.setBigDecimal("COLOR_ID", PackingNoteFrame.this.currentProductRecord.getField("COLOR_ID").getNumber());
          
          dataSet.setBigDecimal("SPEC_ID", PackingNoteFrame.this.currentProductRecord.getField("SPEC_ID").getNumber());
          
          dataSet.setString("EDITION", PackingNoteFrame.this.currentProductRecord.getField("EDITION").getString());
        }
        finally
        {
          // The hand-off is cleared in finally, so an error part way cannot leave a product record
          // for the next edit.
          PackingNoteFrame.this.currentProductRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    DetailDataSetProdCodeColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      RecordSet selected;
      // The picked product is handed to the PROD_CODE listener through currentProductRecord, and
      // its code becomes the new value.
      if ((selected = ProductSelectDialog.select(PackingNoteFrame.this, null, false, false)) != null)
      {
        PackingNoteFrame.this.currentProductRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(PackingNoteFrame.this.currentProductRecord.getField("PROD_CODE").getString());
        return variant;
      }
      return null;
    }
  }

  private class DetailDataSetQtyColumnChangeListener
    extends ColumnChangeAdapter
  {
    DetailDataSetQtyColumnChangeListener()
    {
    }

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws DataSetException, Exception
    {
      // Example: -2 is rejected unless negatives are allowed. 0 and null pass.
      if ((!newValue.isNull()) && (!PackingNoteFrame.this.negativeQuantityAllowed) && (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), new Object[] { DataModel.getDefault().getCaption("PCK_DTL.QTY"), Integer.valueOf(0) }));
      }
    }
  }

  private class DetailSpreadedCheckActionListener
    implements ActionListener
  {
    DetailSpreadedCheckActionListener()
    {
    }

    /**
     * Posts pending edits before switching views. On failure the check box is flipped back, so the
     * UI matches the unchanged view.
     */
    public void actionPerformed(ActionEvent event)
    {
      try
      {
        // The post goes to whichever set the grid currently shows, flat or spread, before the view
        // is switched.
        PackingNoteFrame.this.detailTable.getDataSet().post();
      }
      catch (DataSetException ex)
      {
        // setSelected does not fire ActionEvent, so reverting the box does not call this listener
        // again.
        PackingNoteFrame.this.spreadCheck.setSelected(!PackingNoteFrame.this.spreadCheck.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(PackingNoteFrame.this.detailDataSet, PackingNoteFrame.this.detailTable, ex));
          return;
        }
        throw ex;
      }
      if (PackingNoteFrame.this.spreadCheck.isSelected())
      {
        // In spread mode the grid shows the TdDataSet built over the detail, and the frame is told
        // which spread set belongs to the detail.
        PackingNoteFrame.this.detailTdDataSet.setDataSet(PackingNoteFrame.this.detailDataSet);
        PackingNoteFrame.this.detailTable.setDataSet(PackingNoteFrame.this.detailTdDataSet);
        PackingNoteFrame.this.detailTdDataSets.put(PackingNoteFrame.this.detailDataSet, PackingNoteFrame.this.detailTdDataSet);
      }
      else
      {
        // Unbinding the spread set and removing it from detailTdDataSets makes the base frame
        // treat the detail as a flat set again.
        PackingNoteFrame.this.detailTdDataSet.setDataSet(null);
        PackingNoteFrame.this.detailTable.setDataSet(PackingNoteFrame.this.detailDataSet);
        PackingNoteFrame.this.detailTdDataSets.remove(PackingNoteFrame.this.detailDataSet);
      }
      // The info panel's detail section is shown only in spread mode.
      PackingNoteFrame.this.pssInfoPanel.setDetailVisible(PackingNoteFrame.this.spreadCheck.isSelected());
      
      // Moving to the same row refreshes dependent panels for the new view.
      PackingNoteFrame.this.detailTable.getDataSet().goToRow(PackingNoteFrame.this.detailTable.getDataSet().getRow());
      // Editability is applied again for the data set now shown in the grid.
      PackingNoteFrame.this.showDetailStatus();
    }
  }

  private class DetailTdDataSetNavigationListener
    implements NavigationListener
  {
    DetailTdDataSetNavigationListener()
    {
    }

    public void navigated(NavigationEvent event)
    {
      // Spread-view navigation sends assist info only in spread mode, leaving flat mode to the
      // detail set's own listener.
      if (PackingNoteFrame.this.spreadCheck.isSelected()) {
        PackingNoteFrame.this.sendAssistInfo();
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener
    implements TdKeysValidateListener
  {
    DetailTdDataSetTdKeysValidateListener()
    {
    }

    /**
     * Resolves the spread row's class, color, spec and edition to a product code. If class or spec
     * is missing, the product code is nulled.
     */
    public void validate(TdDataSet dataSet, ReadWriteRow row)
    {
      // A row without class or spec cannot name one product, so PROD_CODE on the underlying row is
      // cleared.
      if ((row.getString("PROD_CLS_CODE").length() == 0) || (row.getString("SPEC_NUM").length() == 0))
      {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
      else
      {
        VariantHolder holder = new VariantHolder();
        holder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        try
        {
          // The product is found by class code, color code, "#" plus the spec number, and edition.
          // The last two arguments of getByNumber here are false and null, unlike the typed-code
          // lookup.
          if (!ProductHelper.getByNumber(new Object[] { row.getString("PROD_CLS_CODE"), row.getString("COLOR_CODE"), new StringBuilder("#").append(row.getString("SPEC_NUM")).toString(), row.getString("EDITION") }, false, null, holder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }
          // The product record is set before PROD_CODE is written, so the PROD_CODE listener uses
          // it rather than doing a second lookup.
          PackingNoteFrame.this.currentProductRecord = ((RecordSet) holder.value).getRecord(0);
          
          dataSet.getDataSet().setString("PROD_CODE", PackingNoteFrame.this.currentProductRecord.getField("PROD_CODE").getString());
        }
        catch (Exception ex)
        {
          // Lookup failures surface as DataSetException, so the spread grid reports them as data
          // errors.
          throw new DataSetException(ex.getMessage());
        }
      }
    }
  }

  private class ExecuteAction extends AbstractAction
  {
    ExecuteAction()
    {
      super(DataModel.getDefault().getCaption("RUN"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Execute is enabled only for confirmed "CN" notes, as decided in showRowStatus.
      PackingNoteFrame.this.runWorkflowAction(PackingNoteFrame.this.executeAction);
    }
  }

  private class MasterDataSetEditListener
    extends EditAdapter
  {
    MasterDataSetEditListener()
    {
    }

    /**
     * The owner unit id, code and name come from the session environment, and match the unit the
     * warehouse and packer lookups use.
     */
    public void inserted(DataSet dataSet)
    {
      // New notes belong to the logged-in owner unit taken from the session environment.
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
    }
  }

  private class MasterDataSetLocAdoptedColumnChangeListener
    extends ColumnChangeAdapter
  {
    MasterDataSetLocAdoptedColumnChangeListener()
    {
    }

    /**
     * changed runs after the new value is stored, so showRowStatus reads the updated LOC_ADOPTED.
     */
    public void changed(DataSet dataSet, Column column, Variant value)
    {
      PackingNoteFrame.this.showRowStatus();
    }
  }

  private class MasterDataSetLocNumColumnChangeListener
    extends ColumnChangeAdapter
  {
    MasterDataSetLocNumColumnChangeListener()
    {
    }

    /**
     * An empty location number becomes a real null and clears the id and name. Otherwise a picked
     * record is reused only if its number matches, so text typed after picking is still checked.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception
    {
      // An empty number is turned into an assigned null, so the saved row holds null rather than
      // an empty string.
      if (newValue.getString().length() == 0)
      {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("LOC_ID");
        dataSet.setAssignedNull("LOC_NAME");
      }
      else
      {
        // Example: after picking "A01" from the dialog, typing "A02" does not match the cached
        // record, so "A02" is looked up on the server.
        if ((PackingNoteFrame.this.currentLocationRecord == null) || (!PackingNoteFrame.this.currentLocationRecord.getField("LOC_NUM").getString().equals(newValue.getString())))
        {
          Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
          
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();
          try
          {
            // Locations are resolved within the current warehouse, so the same number under
            // another warehouse is not accepted.
            if (!location.get(dataSet.getBigDecimal("WAREH_ID"), newValue.getString(), holder, errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
            PackingNoteFrame.this.currentLocationRecord = ((RecordSet) holder.value).getRecord(0);
          }
          catch (Exception ex)
          {
            // The failure is tied to the location field, so the error message points the user at
            // it.
            throw new DataAwareException(1004, ex.getMessage(), column, PackingNoteFrame.this.locNumField);
          }
        }
        dataSet.setBigDecimal("LOC_ID", PackingNoteFrame.this.currentLocationRecord.getField("LOC_ID").getNumber());
        dataSet.setString("LOC_NAME", PackingNoteFrame.this.currentLocationRecord.getField("LOC_NAME").getString());
        
        // The cached location is always dropped after use, so it applies to one edit only.
        PackingNoteFrame.this.currentLocationRecord = null;
      }
    }
  }

  private class MasterDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    MasterDataSetLocNumColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      RecordSet selected;
      // The dialog is scoped to the note's current warehouse.
      if ((selected = LocationSelectDialog.select(PackingNoteFrame.this, dataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null)
      {
        PackingNoteFrame.this.currentLocationRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(selected.getRecord(0).getField("LOC_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class MasterDataSetPckrNumColumnChangeListener
    extends ColumnChangeAdapter
  {
    MasterDataSetPckrNumColumnChangeListener()
    {
    }

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception
    {
      // As with location, an empty packer number becomes an assigned null and clears id and name.
      if (newValue.getString().length() == 0)
      {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PCKR_ID");
        dataSet.setAssignedNull("PCKR_NAME");
      }
      else
      {
        if ((PackingNoteFrame.this.currentPersonnelRecord == null) || (!PackingNoteFrame.this.currentPersonnelRecord.getField("PRSNL_NUM").getString().equals(newValue.getString())))
        {
          VariantHolder holder = new VariantHolder();
          holder.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();
          try
          {
            // The packer is looked up among "EM" personnel of the note's owning unit.
            if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"), newValue.toString(), "EM", true, PackingNoteFrame.this, holder, errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
            PackingNoteFrame.this.currentPersonnelRecord = ((RecordSet) holder.value).getRecord(0);
            
            // The typed text is replaced by the canonical personnel number from the lookup.
            newValue.setString(PackingNoteFrame.this.currentPersonnelRecord.getField("PRSNL_NUM").getString());
          }
          catch (Exception ex)
          {
            throw new DataAwareException(1004, ex.getMessage(), column, PackingNoteFrame.this.pckrNumField);
          }
        }
        // PRSNL_ID and FULL_NAME from the personnel record fill the packer id and name columns.
        dataSet.setBigDecimal("PCKR_ID", PackingNoteFrame.this.currentPersonnelRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("PCKR_NAME", PackingNoteFrame.this.currentPersonnelRecord.getField("FULL_NAME").getString());
        
        PackingNoteFrame.this.currentPersonnelRecord = null;
      }
    }
  }

  private class MasterDataSetPckrNumColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    MasterDataSetPckrNumColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      RecordSet selected;
      // The dialog lists "EM" personnel of the note's unit, the same scope the change listener
      // checks against.
      if ((selected = SysOwnerPersonnelSelectDialog.select(PackingNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"), "EM", null, false, true)) != null)
      {
        PackingNoteFrame.this.currentPersonnelRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(PackingNoteFrame.this.currentPersonnelRecord.getField("PRSNL_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class MasterDataSetWarehNumColumnChangeListener
    extends ColumnChangeAdapter
  {
    MasterDataSetWarehNumColumnChangeListener()
    {
    }

    /**
     * Validates the warehouse, requires it to have AST_ADOPTED, copies its location adoption, and
     * preselects its default packing location when locations are adopted.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception
    {
      // An empty warehouse clears the id and name. LOC_ADOPTED and the location are left as they
      // were.
      if (newValue.getString().length() == 0)
      {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      }
      else
      {
        // These holders serve both the unit lookup and the warehouse detail lookup below.
        VariantHolder holder = new VariantHolder();
        holder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();
        // A record picked in the dialog is reused only if its UNIT_NUM matches the new value, so a
        // differing typed number is looked up again.
        if ((PackingNoteFrame.this.currentWarehouseRecord == null) || (!PackingNoteFrame.this.currentWarehouseRecord.getField("UNIT_NUM").getString().equals(newValue.getString()))) {
          try
          {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), newValue.toString(), "WH", true, PackingNoteFrame.this, holder, errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
            PackingNoteFrame.this.currentWarehouseRecord = ((RecordSet) holder.value).getRecord(0);
            
            newValue.setString(PackingNoteFrame.this.currentWarehouseRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception ex)
          {
            throw new DataAwareException(1004, ex.getMessage(), column, PackingNoteFrame.this.warehNumField);
          }
        }
        Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
        
        RecordSet warehouseRecords = null;
        try
        {
          // Warehouse details are fetched by unit id, giving the AST_ADOPTED, LOC_ADOPTED and
          // PCK_LOC_ID fields used below.
          if (!warehouse.get(PackingNoteFrame.this.currentWarehouseRecord.getField("UNIT_ID").getNumber(), holder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }
          warehouseRecords = (RecordSet) holder.value;
          if (!BoolStr.getBoolean(warehouseRecords.getRecord(0).getField("AST_ADOPTED").getString())) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"), new Object[] { DataModel.getDefault().getCaption("WAREH"), newValue.getString(), DataModel.getDefault().getCaption("WAREH.AST_ADOPTED") }));
          }
        }
        catch (Exception ex)
        {
          throw new DataAwareException(1004, ex.getMessage(), column, PackingNoteFrame.this.warehNumField);
        }
        // WAREH_ID and the name are written only after the checks pass, so a rejected warehouse
        // leaves the row's previous warehouse in place.
        dataSet.setBigDecimal("WAREH_ID", PackingNoteFrame.this.currentWarehouseRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME", PackingNoteFrame.this.currentWarehouseRecord.getField("UNIT_NAME").getString());
        
        // LOC_ADOPTED is copied from the warehouse. Its change listener reruns showRowStatus to
        // update location editing.
        String locAdoptedValue = warehouseRecords.getRecord(0).getField("LOC_ADOPTED").getString();
        dataSet.setString("LOC_ADOPTED", locAdoptedValue);
        
        boolean locAdopted = BoolStr.getBoolean(locAdoptedValue);
        BigDecimal pckLocId = null;
        if (!warehouseRecords.getRecord(0).getField("PCK_LOC_ID").isNull()) {
          pckLocId = warehouseRecords.getRecord(0).getField("PCK_LOC_ID").getNumber();
        }
        if (locAdopted)
        {
          // Without a default packing location, a location-adopting warehouse leaves LOC_NUM as it
          // was, and validateMaster demands one before saving.
          if (pckLocId != null)
          {
            // LOC_ID is set before the lookup, so the row points at the default location even
            // before its number is written.
            dataSet.setBigDecimal("LOC_ID", pckLocId);
            
            Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
            // The warehouse record set is reused as the holder for the location lookup, so
            // warehouseRecords no longer holds warehouse data past this point.
            warehouseRecords.clear();
            holder.value = warehouseRecords;
            try
            {
              if (!location.get(dataSet.getBigDecimal("WAREH_ID"), pckLocId, holder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
              }
              PackingNoteFrame.this.currentLocationRecord = ((RecordSet) holder.value).getRecord(0);
            }
            catch (Exception ex)
            {
              throw new DataAwareException(1004, ex.getMessage(), column, PackingNoteFrame.this.locNumField);
            }
            // LOC_NUM is set while currentLocationRecord holds this location, so the LOC_NUM
            // listener skips its own lookup.
            dataSet.setString("LOC_NUM", PackingNoteFrame.this.currentLocationRecord.getField("LOC_NUM").getString());
          }
        }
        else
        {
          // A warehouse without location adoption drops the location number and name.
          dataSet.setAssignedNull("LOC_NUM");
          dataSet.setAssignedNull("LOC_NAME");
        }
        // The location hand-off is cleared after its one use, so the next location edit does its
        // own lookup.
        PackingNoteFrame.this.currentLocationRecord = null;
        
        // showStatus reruns with the new LOC_ADOPTED and updates the location field's editability.
        PackingNoteFrame.this.showStatus();
      }
      // The cached warehouse is cleared on every path except a thrown exception.
      PackingNoteFrame.this.currentWarehouseRecord = null;
    }
  }

  private class MasterDataSetWarehNumColumnCustomEditListener
    implements ColumnCustomEditListener
  {
    MasterDataSetWarehNumColumnCustomEditListener()
    {
    }

    public Variant customEdit(DataSet dataSet, Column column)
    {
      RecordSet selected;
      // The dialog lists "WH" units of the note's owner. The pick reaches the validator through
      // currentWarehouseRecord.
      if ((selected = SysOwnerUnitSelectDialog.select(PackingNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true)) != null)
      {
        PackingNoteFrame.this.currentWarehouseRecord = selected.getRecord(0);
        
        Variant variant = new Variant(Variant.STRING);
        variant.setString(PackingNoteFrame.this.currentWarehouseRecord.getField("UNIT_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  private class RedoAction extends AbstractAction
  {
    RedoAction()
    {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Redo is offered only for confirmed "CN" notes, per showRowStatus.
      PackingNoteFrame.this.runWorkflowAction(PackingNoteFrame.this.redoAction);
    }
  }

  private class ResumeAction extends AbstractAction
  {
    ResumeAction()
    {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Resume is enabled only while the note is suspended and not cancelled.
      PackingNoteFrame.this.runWorkflowAction(PackingNoteFrame.this.resumeAction);
    }
  }

  private class SuspendAction extends AbstractAction
  {
    SuspendAction()
    {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Suspend is available for any note that is neither suspended nor cancelled, whatever its
      // progress.
      PackingNoteFrame.this.runWorkflowAction(PackingNoteFrame.this.suspendAction);
    }
  }
}

/*
 * Swing master-detail editor for internal intent documents. Each document has a master row
 * (warehouses, transfer, category, control codes), a plain product detail grid, a box (BXI) grid
 * shown through a pivoting TdDataSet, a property tab, and lifecycle operations run on a remote
 * InternalIntent stub. initComponents builds the data sets and widgets. prepareData reads code
 * tables and system parameters into an array, and prepared unpacks that array by index to finish
 * lookups, visibility and layout. Column listeners share cached lookup records (productRecord,
 * bxiRecord, colorRecord and others): a custom-edit dialog stores the picked record, the matching
 * validate reuses it instead of querying, then clears it. Price and amount edits funnel into
 * calcPriceFields and calcAmounts, and beforeSave merges box rows back into the detail when BXI is
 * enabled.
 */
package com.jalratro.crosslink.internalbusiness.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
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
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.LoadRowListener;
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
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.config.client.DocAttributeDefinitionHelper;
import com.jalratro.crosslink.internalbusiness.fair.client.InternalFairFrame;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.internalbusiness.intent.intf.InternalIntent;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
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
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class InternalIntentFrame extends MasterDetailFrame {
  /**
   * Messages read from the Res bundle in this class's package. Used for the unmatched-category
   * error thrown by the class and product code validators and for the text of the data-collector
   * import dialog.
   */
  private static ResourceBundle resourceBundle =
      java.util.ResourceBundle.getBundle(InternalIntentFrame.
                                         class.getPackage().getName() + ".Res");

  private JPanel footerSpacerPanel;
  private JdbLabel footerTtlValSumLabel;
  private JLabel footerTtlValLabel;
  private JdbLabel footerTtlQtySumLabel;
  private JLabel footerTtlQtyLabel;
  private JdbTextField basicTtlBoxField;
  private JdbTextField basicTtlMkvField;
  private JdbTextField basicTtlTaxField;
  private JdbTextField basicTtlValField;

  private JdbTextField attr1TextField;
  private JdbTextField basicTtlQtyField;
  private JdbTextField tfrNameField;
  private JLabel tfrNameLabel;
  private JdbButton tfrNumFindButton;
  private JdbTextField tfrNumField;
  private JPanel tfrNumPanel;
  private JLabel tfrNumLabel;
  private JLabel basicTtlBoxLabel;
  private JLabel basicTtlMkvLabel;
  private JLabel basicTtlTaxLabel;
  private JLabel basicTtlValLabel;
  private JLabel basicTtlQtyLabel;

  private JPanel basicBottomPanel;
  private JPanel basicFillerPanel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehNumField;

  private JLabel rcvWarehLabel = null;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JPanel delivWarehPanel;
  private JLabel delivWarehLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem menuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JPanel remarksPanel;
  private JPanel basicInfoPanel;
  private JLabel rowCountLabel;
  private JLabel rowCountLabel2;
  private JdbLabel boxSumLabel;
  private JLabel summaryTtlBoxLabel;
  private JPanel rowCountPanel;

  private JPanel summaryTtlPanel;
  private JPanel footerPanel;
  private JdbTable bxiTable;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JPanel bottomPanel;
  private JToolBar bxiToolBar;
  private TableScrollPane bxiTableScrollPane;
  private JPanel bxiDetailPanel;
  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel panel;
  private JLabel chkrLabel;
  private JLabel oprLabel;
  private JdbLabel chkrNameLabel;
  private JdbLabel chkrNumLabel;
  private JdbLabel oprNameLabel;
  private JdbLabel oprNumLabel;
  private JLabel cancelLabel;
  private JLabel infoLabel;
  private JdbLabel progressDescLabel;
  private JPanel buttonPanel;
  private JPanel bxiInputHolder;
  private JPanel detailFillerPanel;
  private JdbLabel detailTtlMkvValueLabel;
  private JLabel detailTtlMkvLabel;
  private JdbLabel detailTtlTaxValueLabel;
  private JLabel detailTtlTaxLabel;
  private JdbLabel detailTtlValValueLabel;
  private JLabel detailTtlValLabel;
  private JdbLabel detailTtlQtyValueLabel;
  private JLabel detailTtlQtyLabel;
  private JCheckBox classColorCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel bxiInputHolderPanel;
  private JCheckBox checkBox;
  private JdbComboBox bxiEnabledCombo;
  private JLabel bxiEnabledLabel;
  private JdbDatePicker reqdDatePicker;
  private JLabel reqdDateLabel;
  private JdbComboBox reqdCtrlCombo;
  private JdbTextField attr2TextField;
  private JLabel rcvWarehNameLabel;
  private JdbButton rcvWarehFindButton;
  private JdbTextField textField;
  private JPanel rcvWarehPanel;
  private JdbComboBox ibiTypeCombo;
  private JLabel ibiTypeLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField docNumberField;

  private JLabel rqdCtrlLabel;
  private JLabel docNumberLabel;
  private JLabel docTypeLabel;
  private JLabel ibiNumLabel;

  private JPanel reqdDatePanel;
  private JPanel controlFillerPanel;
  private JPanel controlInfoPanel;
  private JPanel orderPanel;
  private JPanel otherFillerPanel;
  private JLabel ordTypeLabel;
  private JdbComboBox ordTypeCombo;
  private JdbTextField prodCatNameField;
  private JLabel prodCatNameLabel;
  private JdbButton lookupButton;
  private JdbTextField ibiNumField;
  private JPanel prodCatPanel;
  private JLabel prodCatIdLabel;
  private JLabel summaryTtlQtyLabel;
  private JdbLabel boxQtySumLabel;

  private JLabel summaryTtlValLabel;

  private JdbLabel boxValSumLabel;
  private JLabel label;
  private JdbLabel infoLabel2;
  private JButton detailImportButton;
  private JPanel propertiesTab;
  private PropertyListPanel propertyListPanel;
  private JPanel propertyFillerPanel;
  /** 附加件数据源 */
  private StorageDataSet bxiDataSet;
  /** 产品规格行数据源 */
  private TdDataSet detailTdDataSet;

  /**
   * Same object as altDetailDataSet; initComponents assigns both in one statement. It is sourced
   * from bxiDataSet and spreads each box row's QTY over the expanded SPEC_NUM columns that
   * prepared configures, so the box grid always shows the pivoted view.
   */
  private TdDataSet bxiTdDataSet;

  /**
   * Same object as colorDataSet2. prepared fills it from array[5], the spec table. It backs the
   * SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists of both grids and the BLK_SPEC_NAME pick list
   * keyed by BLK_SPEC_ID.
   */
  private StorageDataSet specDataSet;
  /**
   * The box rows as seen by the framework. linkDetailDataSets registers it as a detail set with
   * the box toolbar actions, validateDetail checks its rows, and beforeSave merges its changes
   * into detailDataSet.
   */
  private TdDataSet altDetailDataSet;
  // --- 字段数据源 ---

  private StorageDataSet colorDataSet2;
  /**
   * Color table from array[4]. The COLOR_CODE and COLOR_NAME pick lists of both the plain and the
   * box grid resolve COLOR_ID through it.
   */
  private StorageDataSet colorDataSet;

  private StorageDataSet progressDataSet;

  /**
   * Same object as typeDataSet, filled from the BOOLEAN code table at array[0]. The BXI_ENABLED,
   * EFFECTIVE, SUSPENDED and CANCELLED description columns pick their DESCRIPTION from it by CODE.
   */
  private StorageDataSet codeDataSet;

  private StorageDataSet typeDataSet;
  private StorageDataSet docDataSet;
  private StorageDataSet prodCatDataSet;
  /**
   * Business types for IBI from array[3]. Besides backing the IBI_TYPE pick list,
   * IbiTypeControl.load searches it for per-type flags, and MasterDataSetEditListener selects its
   * row automatically when it holds exactly one.
   */
  private StorageDataSet ibiTypeDataSet;

  private class MasterDataSetProdCatIdColumnChangeLister extends
      ColumnChangeAdapter {
    /**
     * Runs before PROD_CAT_ID accepts a value; at the end it always rebuilds the shared category
     * condition and pushes it to both input panels, whatever branch was taken.
     */
    public void validate(DataSet ds, Column col, Variant var) throws Exception {
      String prodCatId = var.getString();
      // An empty category only clears the shown name; the condition rebuilt below then has no
      // category leaf, so products are unrestricted.
      if (prodCatId.length() == 0) {
        ds.setAssignedNull("PROD_CAT_NAME");
      } else {

        // A new category would invalidate existing lines, so the user is asked to clear them.
        // Declining puts the current PROD_CAT_ID back into the proposed value, which turns the
        // edit into a no-op rather than an error.
        if (!confirmClearDetail(
            DataModel.getDefault().getCaption("PROD_CAT.PROD_CAT_ID"))) {
          var.setString(ds.getString("PROD_CAT_ID"));
          return;
        } else {
          // prodCatRecord holds the record picked in the category dialog. The remote lookup runs
          // only when the code was typed by hand or differs from that record.
          if (prodCatRecord == null ||
              !prodCatRecord.getField("PROD_CAT_ID").getString().equals(
                  prodCatId)) {

            ProductCategory prodCatStub = (new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                ProductCategory.class));
            VariantHolder recordSetVH = new VariantHolder();
            recordSetVH.value = new TransientRecordSet();
            VariantHolder errorVH = new VariantHolder();

            // The stub fills recordSetVH on success; on failure errorVH carries the message that
            // becomes the validation error shown to the user.
            if (!prodCatStub.get(prodCatId, recordSetVH, errorVH)) {
              throw new Exception( (String) errorVH.value);
            }
            prodCatRecord = ( (RecordSet) recordSetVH.value).getRecord(0);

          }
          ds.setString("PROD_CAT_NAME",
                       prodCatRecord.getField("PROD_CAT_NAME").getString());
          // Dropping the cache makes the next typed code go back to the server instead of trusting
          // a stale pick.
          prodCatRecord = null;
        }
      }
      // Rebuild the product bound of the input panels
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      if (prodCatId.length() != 0) {
        node = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");
        node.setString(prodCatId);
        conditionTree.addChildLast(conditionTree.getRoot(), node);
      }
      productInputPanel.setBound(conditionTree);
      productBxiInputPanel.setBound(conditionTree);
    }
  }
  /**
   * Holds the RQD_CTRL code table from array[2] and backs the RQD_CTRL_DESC pick list of the
   * master row.
   */
  private StorageDataSet operatorDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet ordTypeDataSet;
  /**
   * Filled with the product category table from array[10]. The PROD_CAT_NAME column uses it as a
   * pick list keyed on PROD_CAT_ID.
   */
  private StorageDataSet editionDataSet2;
  /**
   * Stored document properties as ATTR_TYPE / ATTR_VAL rows. It is registered as a detail set,
   * shown through propertyListPanel by its load listener, and rewritten from the panel in
   * beforeSave.
   */
  private StorageDataSet docAttrDataSet;
  /**
   * EDITION code table from array[9]. It backs EDITION_DESC in both grids and is the last set
   * prepared loads.
   */
  private StorageDataSet editionDataSet;
  //Extensions and Variables
  private Record tfrRecord = null;
  /**
   * Upper-cased IBI_PRICE_SOURCE parameter. A trimmed value of TP makes applyPrice take the
   * product's LST_PRICE; anything else asks the retail price service.
   */
  private String ibiPriceSource = "";

  /**
   * Name of the column calcPriceFields is handling, or null when idle. While set, nested calls
   * caused by its own column writes return at once.
   */
  private String priceColumn = null;

  /**
   * Re-entry guard for calcAmounts, used the same way as priceColumn.
   */
  private String calcColumn = null;

  /** 权限字段 */
  private String privilegeField;
  /**
   * Category picked in the dialog. The custom-edit listener sets it and the change listener
   * consumes and clears it.
   */
  private Record prodCatRecord = null;

  private class MasterDataSetProdCatIdColumnCustomEditLister implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      RecordSet resultRecordSet = null;
      // The category frame returns null when the user cancels, and then null is returned here. A
      // picked category is cached in prodCatRecord so that validate can skip its remote lookup.
      if ( (resultRecordSet = new ProductCategoryFrame().select(InternalIntentFrame.this, false,
                                                                false)) !=
          null) {
        prodCatRecord = resultRecordSet.getRecord(0);
        Variant var = new Variant(16);
        var.setString(prodCatRecord.getField("PROD_CAT_ID").getString());
        return var;
      }
      else {
        return null;
      }
    }
  }

  private class MasterDataSetTfrNumColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * Every accepted transfer number re-derives the selection restriction used by the product
     * pickers and input panels.
     */
    public void changed(DataSet ds, Column col, Variant var) {
      refreshExternalRestriction();
    }

    public void validate(final DataSet ds, final Column col, final Variant var) throws
        Exception {
      String tfrNum = var.getString().trim();

      // See if the transfer number is empty
      if (tfrNum.length() == 0) {
        ds.setAssignedNull("TFR_NAME");
      }
      else {
        // tfrRecord is reused when the dialog already picked this very number; otherwise the fair
        // is fetched by its number.
        if (tfrRecord == null ||
            !tfrRecord.getField("TFR_NUM").getString().equals(tfrNum)) {
          InternalFair prodCatStub = (new RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(
              InternalFair.class));

          VariantHolder recordSetVH = new VariantHolder();
          recordSetVH.value = new TransientRecordSet();
          VariantHolder errorVH = new VariantHolder();

          // Any failure, including an exception thrown by the stub itself, is rethrown with the
          // stub's error text.
          try {
            if (!prodCatStub.get(tfrNum, recordSetVH, errorVH)) {
              throw new Exception( (String) errorVH.value);
            }
            tfrRecord = ( (RecordSet) recordSetVH.value).getRecord(0);
          }
          catch (Exception ex) {
            throw new Exception( (String) errorVH.value);
          }

        }
        // Only checked and open fairs are accepted
        if (!tfrRecord.getField("CHECKED").getString().equals("T") ||
            !tfrRecord.getField("CLOSED").getString().equals("F")) {
          throw new IllogicException(MessageFormat.format(DataModel.
              getDefault().
              getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault().
                                      getCaption("TFR")));
        }

        // The fair's PTS_CTRL flag sets ordTypeRequired, which validateMaster then enforces on
        // ORD_TYPE.
        ds.setString("TFR_NAME", tfrRecord.getField("TFR_NAME").getString());
        ordTypeRequired = BoolStr.getBoolean(tfrRecord.getField("PTS_CTRL").
                                             getString());
      }
    }
  }

  private class MasterDataSetTfrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * The dialog only lists fairs with CLOSED F and CHECKED T, the same rule that validate applies
     * to typed numbers. A picked fair is cached in tfrRecord for validate.
     */
    public Variant customEdit(DataSet ds, Column col) {
      //get search records
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode node = null;

      node = new ConditionLeafNode("CLOSED",22,"=");
      node.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(),node);

      node = new ConditionLeafNode("CHECKED", 22, "=");
      node.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), node);

      RecordSet resultRec = new InternalFairFrame().select(InternalIntentFrame.this, conditionTree,
          false);
      //set results
      if (resultRec != null) {
        tfrRecord = resultRec.getRecord(0);
        Variant var = new Variant(16);
        var.setString(tfrRecord.getField("TFR_NUM").getString());
        return var;
      }
      return null;
    }
  }

  /**
   * Changing RQD_CTRL first clears required dates that no longer apply, then showRowStatus decides
   * which date picker and date columns are usable.
   */
  private class MasterDataSetRqdCtrlColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant var) {
      clearReqDates(col);
      showRowStatus();
    }
  }
  /**
   * Category restriction shared by the category listener, showRowStatus, both input panels and the
   * selection dialogs. Its root is replaced on each rebuild rather than edited.
   */
  private ConditionTree conditionTree = new ConditionTree();
  /**
   * Holds the INTERNAL_INTENT_DATA_PRIVILEGE_FIELD value. canAccessWarehouse and both warehouse
   * dialogs compare it with DELIVER, RECEIVER and DELIVER AND RECEIVER.
   */
  private String deliveryMode; //校验仓库权限的方式
  private String priceColumnName = null;
  private String lastKey = null;
  private boolean negativeBoxAllowed = false; //装箱规格中“箱数”列是否允许负值
  /**
   * Semicolon-separated unit types allowed as delivery warehouse. The value comes from
   * DELIVERABLE_WAREHOUSE_TYPES with each '|' turned into ';', and defaults to WH.
   */
  private String delivWarehTypes;

  private String receivWarehTypes;
  /**
   * Receiving warehouse types, built the same way from RECEIVABLE_WAREHOUSE_TYPES. It is used by
   * the receiving warehouse dialog, the lookup and the list filter.
   */
  private String rcvWarehTypes;
  /**
   * Passed to the input panels' setFreezeAtWrong in prepared; one flag for the product panel and
   * one for the box panel.
   */
  private boolean productFreezeAtWrong;
  private boolean bxiFreezeAtWrong;
  private boolean ownerBindSat = false;
  private boolean ownerBindFree = false;
  private boolean bxiUnitColumnsVisible = false;
  /**
   * When false, validateDetail demands a SAT on every box row. The box detail also stays hidden
   * when the display mode is N.
   */
  private boolean freeProductBxiEnabled = true;

  private boolean bulkProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true; //是否允许批量明细
  /**
   * PRODUCT_BXI_DISPLAY_MODE, never null. N or B (any case) shows SAT_NAME. N together with free
   * boxes disabled hides the box detail and drops the '#' flag from the box QTY value column.
   */
  private String bxiDisplayMode = "";
  //可直接修改税额
  private boolean taxDirectlyEditable = false;
  private String bxiSelectCondition = null; //选择多条商品装箱规格的过滤条件
  /**
   * Parameters that go with bxiSelectCondition. refreshExternalRestriction rebuilds them and sets
   * them to null when no transfer number is set.
   */
  private HashMap<String, Object> bxiSelectParams = null;

  /**
   * 单据类型
   */
  private String docType;
  /**
   * Stock limits for the product and box input panels, read per IBI from their parameters in
   * prepareData.
   */
  private String deliverStockLimit;
  private String productBxiInputStockLimit;

  /**
   * Copy of the property rows that is fed to propertyListPanel.load. The docAttrDataSet load
   * listener refreshes it on every load.
   */
  private RecordSet docAttrRecordSet = new RecordSet();
  /**
   * Set by the transfer validation from PTS_CTRL; validateMaster requires ORD_TYPE while it is
   * true.
   */
  private boolean ordTypeRequired = false;

  private String searchWarehNum = null;
  private String receiverWarehNum = null;

  /**
   * Device name and format file for the import action. The action is enabled only when both are
   * non-empty and adding detail rows is allowed.
   */
  private String dataCollectorDevice = null;
  private String lastWarehNum = null;
  private String dataCollectorFormatFile = null;
  private String boxCodeMatchingRule = null;
  /**
   * Compiled once from BOX_CODE_MATCHING_RULE. A scanned code that matches it is tried as a box
   * number before being treated as a product code.
   */
  private Pattern boxCodePattern = null;
  /**
   * Warehouse ids seen by the last refreshWarehouseScope call, so that it can tell whether the
   * scope must be rebuilt.
   */
  private BigDecimal lastDelivWarehId = Global.UNKNOWN_ID;
  private BigDecimal lastRcvWarehId = Global.UNKNOWN_ID;
  /**
   * Scope mode for the information panel, from PSS_WAREHOUSE_SCOPE (key IBC), defaulting to C.
   * refreshWarehouseScope distinguishes C, W and D.
   */
  private String pssWarehouseScope = "";
  /**
   * Property values stored by beforeSave; afterCancel reloads the panel from them when it has
   * unsaved edits.
   */
  private RecordSet propertyRecords = new RecordSet();
  /**
   * Data-aware editors that prepared finds inside the property panel. showStatus enables them
   * according to the row's editability.
   */
  private java.util.ArrayList<DataSetAware> dataAwareComponents = new
      java.util.ArrayList<>();
  /**
   * REQD_DATE table columns that showRowStatus removed, with their former positions, kept so they
   * can be put back. The indexes stay -1 until a first removal.
   */
  private TableColumn detailReqdDateColumn = null;
  private int detailReqdDateColumnIndex = -1;
  private TableColumn reqdDateColumn = null;
  private int reqdDateColumnIndex = -1;
  private JLabel attr1Label;
  private JdbComboBox attr1ComboBox;
  private JLabel attr2Label;
  private JdbComboBox attr2ComboBox;
  private StorageDataSet attr1PickDataSet;
  private StorageDataSet attr2PickDataSet;
  /**
   * Semicolon list from IBI_ATTRIBUTES. Any listed code gets a hidden master column; only
   * IBC_ATTR_1 and IBC_ATTR_2 also get a code table, a description column and a visible combo.
   */
  private String attrCodes = "";

  @Override
  protected void prepared(Object state) {
    // 拆解系统代码数据源响应
    Object[] array = (Object[]) state;
    // Index layout follows prepareData: 0 BOOLEAN codes (typeDataSet is codeDataSet), 1 progress
    // codes, 2 RQD_CTRL codes, 3 business types, 4 colors, 5 specs (colorDataSet2 is specDataSet).
    DataSetHelper.loadFromRecordSet(this.typeDataSet, (RecordSet) array[0]);
    DataSetHelper.loadFromRecordSet(this.progressDataSet, (RecordSet) array[1]);
    DataSetHelper.loadFromRecordSet(this.operatorDataSet, (RecordSet) array[2]);
    DataSetHelper.loadFromRecordSet(this.ibiTypeDataSet, (RecordSet) array[3]);
    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) array[4]);
    DataSetHelper.loadFromRecordSet(this.colorDataSet2, (RecordSet) array[5]);
    // Index 10 is the category table, used as the PROD_CAT_NAME pick list. Index 9, the edition
    // codes, is loaded further down, just before the visibility rules.
    DataSetHelper.loadFromRecordSet(this.editionDataSet2, (RecordSet) array[10]);
    DataSetHelper.loadFromRecordSet(this.ordTypeDataSet, (RecordSet) array[11]);
    DataSetHelper.loadFromRecordSet(this.satDataSet, (RecordSet) array[12]);
    // prepareData fills slots 13 and 14 only for configured attribute codes, so they are read
    // under the same test and the same code names.
    if (this.attrCodes != null && this.attrCodes.length() > 0) {
      for (String attrCode : this.attrCodes.split(";")) {
        if (attrCode.equals("IBC_ATTR_1")) {
          DataSetHelper.loadFromRecordSet(this.attr1PickDataSet, (RecordSet) array[13]);
        } else if (attrCode.equals("IBC_ATTR_2")) {
          DataSetHelper.loadFromRecordSet(this.attr2PickDataSet, (RecordSet) array[14]);
        }
      }
    }
    // 构建附属信息TAB内容
    RecordSet properties = (RecordSet) array[15];
    // Build errors are swallowed so the frame still opens.
    try {
      this.propertyListPanel.build(properties);
    } catch (Exception e) {
      // Do nothing
    }
    // With no property definitions at all, the property tab is removed from the detail pane.
    if (properties.recordCount() == 0) {
      // 隐藏附属信息TAB
      this.detailPane.removeTabAt(this.detailPane.indexOfComponent(this.propertiesTab));
    }

    // 保存文档属性到RECORDSET，并收集附属信息中的数据感知控件
    RecordSet docAttrRecordSet = this.docAttrRecordSet;
    // Copies the current docAttrDataSet rows into docAttrRecordSet, the same record set that the
    // load listener clears and refills.
    DataSetHelper.saveToRecordSet(this.docAttrDataSet, docAttrRecordSet, true, null);
    // Direct children of the property panel and the children of any child JPanel are collected;
    // deeper nesting is not searched.
    for (int i = 0; i < this.propertyListPanel.getComponentCount(); i++) {
      if (this.propertyListPanel.getComponent(i) instanceof DataSetAware) {
        this.dataAwareComponents
            .add((DataSetAware) this.propertyListPanel.getComponent(i));
      } else if (this.propertyListPanel.getComponent(i) instanceof JPanel) {
        JPanel panel = (JPanel) this.propertyListPanel.getComponent(i);
        for (int j = 0; j < panel.getComponentCount(); j++) {
          if (panel.getComponent(j) instanceof DataSetAware) {
            this.dataAwareComponents.add((DataSetAware) panel.getComponent(j));
          }
        }
      }
    }



    // Class-level columns shared by all rows of one product class. The extender may append
    // document-specific columns to this list before it becomes the first key group of the spread
    // view.
    StringBuffer classColumnsTemp = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
    DocProductClassColumnsExtender.extend(this.docType, this.detailDataSet, classColumnsTemp, null);

    // Both grids group their multi-line spec headers by SPEC_GRP_ID, using the header mode, fixed
    // line count and group map from SpecHelper.
    this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Key groups for the spread detail: product class with its class columns, color, spec number
    // expanded per spec group, edition, and row-level extras. The group string syntax is
    // interpreted by TdDataSet.
    this.detailTdDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + classColumnsTemp.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "EDITION:#*=EDITION_DESC", "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });

    // QTY, VAL and MKV are the values spread under the spec columns, and all three stay editable
    // in the spread view.
    this.detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "MKV=S" });
    this.detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "MKV" });

    // Spec values, captions and the default spec number from slots 6 to 8 define the expanded
    // SPEC_NUM columns. The box view below receives the same three slots.
    this.detailTdDataSet.setExpandedKeyValues((ArrayList) array[6]);
    this.detailTdDataSet.setExpandedKeyCaptions((HashMap) array[7]);
    this.detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.detailTdDataSet.setDefaultExpandedKeyValue((Variant) array[8]);
    //----------- 附加件相关
    this.bxiDataSet.getColumn("QTY").setReadOnly(freeProductBxiEnabled ? false : true);

    // Box rows carry the same class columns as detail rows plus the box unit code and name, again
    // extended per document type.
    StringBuffer bxiClassColumnsTemp = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(this.docType, this.bxiDataSet, bxiClassColumnsTemp, null);
    // Bulk box mode shows the blended spec columns and tells the box input panel to offer them.
    if(this.bulkBxiEnabled) {
      this.bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      this.bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      this.productBxiInputPanel.setBulkBxiEnabled(true);
    }
    boolean isStockRange = this.bxiDisplayMode.equalsIgnoreCase("N") || this.bxiDisplayMode.equalsIgnoreCase("B");
    if(isStockRange) {
      this.bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // Box detail is visible when free boxes are allowed or the mode is not N. The same flag
    // decides below whether the box QTY value column gets the '#' flag.
    boolean bxiDetailVisible = this.freeProductBxiEnabled || !this.bxiDisplayMode.equalsIgnoreCase("N");
    this.productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

    // The box key adds an eigen-string group (SAT, unit quantity, blended spec) between edition
    // and spec. Two rows of one class, color and edition therefore stay apart when their spec mix
    // differs.
    this.altDetailDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + bxiClassColumnsTemp.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });

    this.altDetailDataSet.setValueColumns(new String[] { "QTY=" + (bxiDetailVisible ? "#" : "") + "S" });
    this.altDetailDataSet.setEnabledValueColumns(new String[] { "QTY" });

    this.altDetailDataSet.setExpandedKeyValues((ArrayList) array[6]);
    this.altDetailDataSet.setExpandedKeyCaptions((HashMap) array[7]);
    this.altDetailDataSet.setExpandedKeyName("SPEC_NUM");
    this.altDetailDataSet.setDefaultExpandedKeyValue((Variant) array[8]);
    // 追加自动计算组件
    try {
      CalcFieldsListener previousListener = this.altDetailDataSet.getCalcFieldsListener();
      if (previousListener != null) {
        this.altDetailDataSet.removeCalcFieldsListener(previousListener);
      }
      this.altDetailDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow row, DataRow calcRow, boolean calc) {
          if (previousListener != null) {
            previousListener.calcFields(row, calcRow, calc);
          }
          // Example: BOX 3 with QTY$SUM 12 gives BOX_QTY 36, and FNL_PRICE 10 then gives BOX_VAL
          // 360. A null BOX nulls both values.
          if (row.isNull("BOX")) {
            calcRow.setAssignedNull("BOX_QTY");
            calcRow.setAssignedNull("BOX_VAL");
          } else {
            calcRow.setBigDecimal("BOX_QTY",
                row.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
            calcRow.setBigDecimal("BOX_VAL",
                row.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
          }
        }
      });
    } catch (Exception ex) {
      // Do nothing
    }
		
    // The box summary labels bind to the aggregate columns. infoLabel2 is the same label object as
    // boxValSumLabel.
    this.boxSumLabel.setColumnName("BOX_SUM");
    this.boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    this.infoLabel2.setColumnName("BOX_VAL_SUM");

    this.bxiDataSet.getColumn("QTY").setReadOnly(false);

    // Each attribute code gets a hidden IBI.<code> column. Only IBC_ATTR_1 and IBC_ATTR_2 also get
    // a <code>_DESC column resolved through their own code table by CODE.
    if (this.attrCodes != null && this.attrCodes.length() > 0) {
      for (String code : this.attrCodes.split(";")) {
        Column column;
				
        column = new Column();//添加属性字段
        column.setModel("IBI." + code);
        column.setVisible(0);
        this.masterDataSet.addColumn(column);
				
        column = new Column();//添加属性代码描述字段
        column.setModel("SYS_CODE_DESC." + code + "_DESC");
        if (code.equals("IBC_ATTR_1") || code.equals("IBC_ATTR_2")) {
          column.setPickList(new PickListDescriptor(
              code.equals("IBC_ATTR_1") ? this.attr1PickDataSet : this.attr2PickDataSet,
              new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { code },
              "DESCRIPTION", true));
          this.masterDataSet.addColumn(column);
        }
      }
    }
    // Shows the combo and label for each configured attribute. Because master columns were added
    // after the component maps were built, the maps for the master and every detail set are then
    // rebuilt from the content pane.
    if (this.attrCodes != null && this.attrCodes.length() > 0) {
      for (String code : this.attrCodes.split(";")) {
        if (code.equals("IBC_ATTR_1")) {
          this.attr1ComboBox.setVisible(true);
          this.attr1Label.setVisible(true);
          this.attr1ComboBox.setDataSet(this.masterDataSet);
          this.attr1ComboBox.setColumnName("IBC_ATTR_1_DESC");
        } else if (code.equals("IBC_ATTR_2")) {
          this.attr2ComboBox.setVisible(true);
          this.attr2Label.setVisible(true);
          this.attr2ComboBox.setDataSet(this.masterDataSet);
          this.attr2ComboBox.setColumnName("IBC_ATTR_2_DESC");
        }
      }
      {
        HashMap pairs = new HashMap();
        pairs.put(this.masterDataSet, this.masterComponents);
        for (StorageDataSet dataSet : (ArrayList<StorageDataSet>) (ArrayList) this.detailDataSets) {
          HashMap dataSetComponents = (HashMap) this.detailComponents.get(dataSet);
          if (dataSetComponents == null) {
            dataSetComponents = new HashMap();
            this.detailComponents.put(dataSet, dataSetComponents);
          }
          pairs.put(dataSet, dataSetComponents);
        }
        DataSetHelper.listDataAwareComponents(getContentPane(), pairs);
      }
    }

    // attr1TextField is the delivery warehouse name field and attr2TextField the receiving one.
    // When the attribute combo next to one is hidden, that field widens to span four grid columns.
    GridBagLayout masterPanelLayout = (GridBagLayout) this.masterPanel.getLayout();

    if (!this.attr1ComboBox.isVisible()) {
      GridBagConstraints attr1TextFieldConstraints = masterPanelLayout.getConstraints(this.attr1TextField);
      attr1TextFieldConstraints.gridwidth = 4;
      masterPanelLayout.setConstraints(this.attr1TextField, attr1TextFieldConstraints);
    }
    if (!this.attr2ComboBox.isVisible()) {
      GridBagConstraints attr2TextFieldConstraints = masterPanelLayout.getConstraints(this.attr2TextField);
      attr2TextFieldConstraints.gridwidth = 4;
      masterPanelLayout.setConstraints(this.attr2TextField, attr2TextFieldConstraints);
    }

    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) array[9]);
    this.infoLabel.setVisible(false);
    this.cancelLabel.setVisible(false);
    // Cost view off for this user hides every price, value, tax and market column and total in all
    // grids and unbinds the basic-tab total fields. Otherwise, retail view off hides only the
    // market price columns.
    boolean stockCostView = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    boolean retailPriceView = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_RETAIL_PRICE_VIEW_CONTROL"));
    VariantHolder holder = new VariantHolder();
    if (stockCostView && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, holder)) {
      this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      this.detailDataSet.getColumn("DISC_RATE").setVisible(0);
      this.detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      this.detailDataSet.getColumn("VAL").setVisible(0);
      this.detailDataSet.getColumn("TAX_RATE").setVisible(0);
      this.detailDataSet.getColumn("TAX").setVisible(0);
      this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      this.detailDataSet.getColumn("MKV").setVisible(0);
      this.detailTtlValValueLabel.setVisible(false);
      this.detailTtlValLabel.setVisible(false);
      this.detailTtlTaxLabel.setVisible(false);
      this.detailTtlTaxValueLabel.setVisible(false);
      this.detailTtlMkvLabel.setVisible(false);
      this.detailTtlMkvValueLabel.setVisible(false);
      this.altDetailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      this.altDetailDataSet.getColumn("DISC_RATE").setVisible(0);
      this.altDetailDataSet.getColumn("FNL_PRICE").setVisible(0);
      this.altDetailDataSet.getColumn("BOX_VAL").setVisible(0);
      this.altDetailDataSet.getColumn("TAX_RATE").setVisible(0);
      this.altDetailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      this.label.setVisible(false);
      this.infoLabel2.setVisible(false);
      this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
      this.masterDataSet.getColumn("TTL_TAX").setVisible(0);
      this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
      this.footerTtlValLabel.setVisible(false);
      // basicTtlLabel is the same label as footerTtlValSumLabel, so the footer value sum is hidden
      // here as well.
      this.basicTtlLabel.setVisible(false);
      this.basicTtlValField.setColumnName(null);
      this.basicTtlTaxField.setColumnName(null);
      this.basicTtlMkvField.setColumnName(null);
    } else {
      if (retailPriceView && !SysUserPaHelper.validate(null, "DOC_RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, holder)) {
        this.detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
        this.detailDataSet.getColumn("MKV").setVisible(0);
        this.detailTtlMkvLabel.setVisible(false);
        this.detailTtlMkvValueLabel.setVisible(false);
        this.altDetailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
        this.masterDataSet.getColumn("TTL_MKV").setVisible(0);
        this.basicTtlMkvField.setColumnName(null);
      }
    }
    this.ibiPriceSource = SysParameterHelper.getValue("IBI_PRICE_SOURCE").toUpperCase();
    // The same parameter is both the warehouse-privilege mode and the privilege side used by the
    // list filter variables below.
    this.deliveryMode = this.privilegeField = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
    // doClick runs each check box's own listener, so a default-visible panel goes through the same
    // path as a user click.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      this.classColorCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      this.assisInputCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      this.checkBox.doClick();
    }

    // The filter gets the view privilege code only on the side named by the privilege field; the
    // other variable is set to null.
    this.dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
        this.privilegeField.equals("DELIVER") ? "INTERNAL_INTENT_VIEW" : null);
    this.dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
        this.privilegeField.equals("RECEIVER") ? "INTERNAL_INTENT_VIEW" : null);

    this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", this.delivWarehTypes);
    this.dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", this.rcvWarehTypes);

    this.productInputPanel.setStockLimit(this.deliverStockLimit);
    this.productBxiInputPanel.setStockLimit(this.productBxiInputStockLimit);
    this.productInputPanel.setFreezeAtWrong(this.productFreezeAtWrong);
    this.productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);
		
    if(!this.bxiUnitColumnsVisible) {
      this.altDetailDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      this.altDetailDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
		
    // TAX is created non-editable. When the parameter makes it editable, typed taxes reach
    // calcAmounts and set TAX_RATE from the tax.
    if(this.taxDirectlyEditable) {
      this.detailDataSet.getColumn("TAX").setEditable(true);
    }
  }

  @Override
  protected void prepareConditions() {
    // Picker for four condition items: operator and checker numbers pick personnel, warehouse
    // numbers pick owner units. One pick yields a String, several a String array; a cancelled
    // dialog leaves holder untouched and returns false.
    ConditionValuePickable pickable = new ConditionValuePickable() {
      @Override
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object value = null;
        if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
          RecordSet personnels = SysOwnerPersonnelSelectDialog.select(InternalIntentFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true);
          if (personnels != null) {
            if (personnels.recordCount() > 1) {
              value = new String[personnels.recordCount()];
              for (int i = 0; i < personnels.recordCount(); i++) {
                ((String[]) value)[i] = personnels.getRecord(i).getField("PRSNL_NUM").getString();
              }
            } else {
              value = personnels.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        } else if (item.name.equals("DELIV_WAREH_NUM") || item.name.equals("RCV_WAREH_NUM")) {
          RecordSet units = SysOwnerUnitSelectDialog.select(InternalIntentFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true);
          if (units != null) {
            if (units.recordCount() > 1) {
              value = new String[units.recordCount()];
              for (int i = 0; i < units.recordCount(); i++) {
                ((String[]) value)[i] = units.getRecord(i).getField("UNIT_NUM").getString();
              }
            } else {
              value = units.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else {
          item.name.equals("RCV_WAREH_NUM");
        }
        if (value != null) {
          holder.value = value;
        }

        return value != null;
      }
    };
    ConditionItemsHelper.bindPicker(this.conditionItems,
        new String[] { "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" }, pickable);
  }

  private String ibiUserDefinedCategoryName;
  /**
   * Owner unit id from the session environment, read once when the frame is constructed and used
   * for attribute codes and the warehouse scope.
   */
  private BigDecimal ownerId = (BigDecimal)(Consumer.getDefaultConsumer().
                                            getEnv("OWNER_ID"));

  /**
   * One instance per lifecycle action. showStatus and showRowStatus enable them, and
   * runIntentAction maps each instance's class to the remote method name.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private DetailImportFromDcAction detailImportAction = new
      DetailImportFromDcAction();

  private void initComponents() throws Exception {
    // typeDataSet and codeDataSet are one object, and so are colorDataSet2 and specDataSet; each
    // pair is loaded once and used under both names.
    ibiTypeDataSet = new StorageDataSet();
    typeDataSet = codeDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    operatorDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    colorDataSet2 = specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    editionDataSet2 = new StorageDataSet();
    ordTypeDataSet = new StorageDataSet();
    attr1PickDataSet = new StorageDataSet();
    attr2PickDataSet = new StorageDataSet();

    // Master data set columns
    Column id = new Column();
    id.setVisible(0);
    id.setModel("IBI.UNIT_ID");

    Column code = new Column();
    code.setVisible(0);
    code.setModel("SYS_UNIT.UNIT_CODE");

    Column name = new Column();
    name.setVisible(0);
    name.setModel("SYS_UNIT.UNIT_NAME");

    Column ibiNum = new Column();
    ibiNum.setModel("IBI.IBI_NUM");

    Column docDate = new Column();
    docDate.setModel("IBI.DOC_DATE");

    // IBI_TYPE changes are confirmed against existing lines and then copy the type's defaults into
    // the row.
    Column ibiTypeId = new Column();
    ibiTypeId.addColumnChangeListener(new MasterDataSetIbiTypeColumnChangeListener());
    ibiTypeId.setVisible(0);
    ibiTypeId.setModel("IBI.IBI_TYPE");

    // Description columns pick DESCRIPTION from a lookup set where its key matches the row's code
    // column, so choosing a description writes the code.
    Column ibiTypeDesc = new Column();
    ibiTypeDesc.setPickList(new PickListDescriptor(this.ibiTypeDataSet,
        new String[] {
        "IBI_TYPE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "IBI_TYPE"}, "DESCRIPTION", true));
    ibiTypeDesc.setModel("IBI_TYPE.IBI_TYPE_DESC");

    Column delivWarehId = new Column();
    delivWarehId.setVisible(0);
    delivWarehId.setModel("IBI.DELIV_WAREH_ID");

    // Delivery warehouse number: the custom-edit dialog caches the pick in delivWarehRecord, and
    // validate fills the warehouse id and name.
    Column delivWarehNum = new Column();
    delivWarehNum.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    delivWarehNum.
        addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    Column delivWarehName = new Column();
    delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    Column rcvWarehId = new Column();
    rcvWarehId.setVisible(0);
    rcvWarehId.setModel("IBI.RCV_WAREH_ID");

    Column rcvWarehNum = new Column();
    rcvWarehNum.
        addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
    rcvWarehNum.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    rcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");

    Column rcvWarehName = new Column();
    rcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");

    // Transfer number: the dialog and validate share tfrRecord, and the changed handler refreshes
    // the product restriction.
    Column tfrNum = new Column();
    tfrNum.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
    tfrNum.
        addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
    tfrNum.setModel("IBI.TFR_NUM");

    Column tfrName = new Column();
    tfrName.setModel("TFR.TFR_NAME");

    Column rqdCtrlId = new Column();
    rqdCtrlId.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
    rqdCtrlId.setVisible(0);
    rqdCtrlId.setModel("IBI.RQD_CTRL");

    Column rqdCtrlDesc = new Column();
    rqdCtrlDesc.setPickList(new PickListDescriptor(this.operatorDataSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "RQD_CTRL"}, "DESCRIPTION", true));
    rqdCtrlDesc.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

    // Category code: the custom-edit and change listeners share prodCatRecord and rebuild the
    // category restriction.
    Column prodCatIdID = new Column();
    prodCatIdID.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
    prodCatIdID.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
    prodCatIdID.setModel("PSC.PROD_CAT_ID");

    // The category name comes from the pick list in editionDataSet2, keyed on PROD_CAT_ID.
    Column prodCatIdName = new Column();
    prodCatIdName.setCalcType(3);
    prodCatIdName.setPickList(new PickListDescriptor(this.editionDataSet2,
        new String[] {
        "PROD_CAT_ID"}, new String[] {
        "PROD_CAT_NAME"}, new String[] {
        "PROD_CAT_ID"}, "PROD_CAT_NAME", true));
    prodCatIdName.setModel("PROD_CAT.PROD_CAT_NAME");

    Column ordTypeID = new Column();
    ordTypeID.setModel("PSC.ORD_TYPE");
    ordTypeID.setVisible(0);

    Column ordTypeName = new Column();
    ordTypeName.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
    ordTypeName.setPickList(new PickListDescriptor(this.ordTypeDataSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "ORD_TYPE"}, "DESCRIPTION", true));

    Column reqdDate = new Column();
    reqdDate.setModel("IBI.REQD_DATE");

    // Toggling BXI_ENABLED empties whichever grid is being switched away from.
    Column bxiEnabledId = new Column();
    bxiEnabledId.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    bxiEnabledId.setVisible(0);
    bxiEnabledId.setModel("IBI.BXI_ENABLED");

    Column bxiEnabledDesc = new Column();
    bxiEnabledDesc.setPickList(new PickListDescriptor(this.codeDataSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "BXI_ENABLED"}, "DESCRIPTION", true));
    bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column ttlQty = new Column();
    ttlQty.setModel("IBI.TTL_QTY");

    Column ttlBox = new Column();
    ttlBox.setModel("IBI.TTL_BOX");

    Column ttlVal = new Column();
    ttlVal.setModel("IBI.TTL_VAL");

    Column ttlTax = new Column();
    ttlTax.setModel("IBI.TTL_TAX");

    Column ttlMkv = new Column();
    ttlMkv.setModel("IBI.TTL_MKV");

    Column oprId = new Column();
    oprId.setVisible(0);
    oprId.setModel("IBI.OPR_ID");

    Column oprNum = new Column();
    oprNum.setModel("OPR.OPR_NUM");

    Column oprName = new Column();
    oprName.setModel("OPR.OPR_NAME");

    Column opTime = new Column();
    opTime.setModel("IBI.OP_TIME");

    Column chkrId = new Column();
    chkrId.setVisible(0);
    chkrId.setModel("IBI.CHKR_ID");

    Column chkrNum = new Column();
    chkrNum.setModel("CHKR.CHKR_NUM");

    Column chkrName = new Column();
    chkrName.setModel("CHKR.CHKR_NAME");

    Column chkTime = new Column();
    chkTime.setModel("IBI.CHK_TIME");

    Column effectiveId = new Column();
    effectiveId.setVisible(0);
    effectiveId.setModel("IBI.EFFECTIVE");

    Column effectiveDesc = new Column();
    effectiveDesc.setPickList(new PickListDescriptor(this.codeDataSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "EFFECTIVE"}, "DESCRIPTION", true));
    effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column progressId = new Column();
    progressId.setVisible(0);
    progressId.setModel("IBI.PROGRESS");

    Column progressDesc = new Column();
    progressDesc.setPickList(new PickListDescriptor(this.progressDataSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "PROGRESS"}, "DESCRIPTION", true));
    progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column suspendedId = new Column();
    suspendedId.setVisible(0);
    suspendedId.setModel("IBI.SUSPENDED");

    Column suspendedDesc = new Column();
    suspendedDesc.setPickList(new PickListDescriptor(this.codeDataSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "SUSPENDED"}, "DESCRIPTION", true));
    suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column cancelledId = new Column();
    cancelledId.setVisible(0);
    cancelledId.setModel("IBI.CANCELLED");

    Column cancelledDesc = new Column();
    cancelledDesc.setPickList(new PickListDescriptor(this.codeDataSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "CANCELLED"}, "DESCRIPTION", true));
    cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column remarks = new Column();
    remarks.setModel("IBI.REMARKS");

    // Aggregates over all master rows; the list footer labels show them.
    Column ttlQtySum = new Column();
    ttlQtySum.setModel("IBI.TTL_QTY");
    ttlQtySum.setColumnName("TTL_QTY_SUM");
    ttlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySum.setCalcType(2);

    Column ttlValSum = new Column();
    ttlValSum.setModel("IBI.TTL_VAL");
    ttlValSum.setColumnName("TTL_VAL_SUM");
    ttlValSum.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    ttlValSum.setCalcType(2);

    // This order is the master column layout. Attribute columns added in prepared come after
    // these.
    this.masterDataSet.setColumns(new Column[] {
                    id,
                    code,
                    name,
                    ibiNum,
                    docDate, ibiTypeId,
                    ibiTypeDesc, delivWarehId, delivWarehNum,
                     delivWarehName, rcvWarehId, rcvWarehNum,
                     rcvWarehName, tfrNum, tfrName, rqdCtrlId,
                    rqdCtrlDesc, prodCatIdID, prodCatIdName,
                    ordTypeID, ordTypeName,
                    reqdDate, bxiEnabledId, bxiEnabledDesc, ttlQty, ttlBox,
                    ttlVal, ttlTax, ttlMkv, oprId, oprNum, oprName, opTime,
                    chkrId, chkrNum, chkrName, chkTime, effectiveId,
                    effectiveDesc, progressId, progressDesc, suspendedId,
                    suspendedDesc, cancelledId, cancelledDesc, remarks,
                    ttlQtySum, ttlValSum
    });
    this.masterDataSet.open();

    // Detail data set columns
    Column prodId = new Column();
    prodId.setVisible(0);
    prodId.setModel("IBI_DTL.PROD_ID");

    // Typing or picking a product code fills class, color, spec and edition from one product
    // record, and in the plain view also the price.
    Column prodCode = new Column();
    prodCode.setCustomEditable(true);
    prodCode.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    prodCode.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    prodCode.setModel("PRODUCT.PROD_CODE");

    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

    // Hidden in the plain grid; it is the first key of the spread view and is resolved through
    // bxiRecord.
    Column prodClsCode = new Column();
    prodClsCode.setCustomEditable(true);
    prodClsCode.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    prodClsCode.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    prodClsCode.setVisible(0);
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodName0 = new Column();
    prodName0.setEditable(false);
    prodName0.setModel("PROD_CLS.PROD_NAME");

    Column specGrpId = new Column();
    specGrpId.setVisible(0);
    specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

    Column qtyDigitId = new Column();
    qtyDigitId.setVisible(0);
    qtyDigitId.setModel("PROD_CLS.QTY_DIGIT");

    // COLOR_ID validation can fill the class columns and the edition when the color is chosen
    // before the class.
    Column colorId = new Column();
    colorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    colorId.setVisible(0);
    colorId.setModel("COLOR.COLOR_ID");

    // Color codes are upper-cased as typed and looked up in colorDataSet.
    Column colorCode = new Column();
    colorCode.setCustomEditable(true);
    colorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    colorCode.setCharacterCase(CharacterCase.upperCase);
    colorCode.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {
        "COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    colorCode.setVisible(0);
    colorCode.setModel("COLOR.COLOR_CODE");

    Column colorName = new Column();
    colorName.setEditable(false);
    colorName.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {
        "COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    colorName.setModel("COLOR.COLOR_NAME");

    Column specId = new Column();
    specId.setVisible(0);
    specId.setModel("SPEC.SPEC_ID");

    Column specCode = new Column();
    specCode.setPickList(new PickListDescriptor(this.specDataSet,
        new String [] {"SPEC_ID"}, new String [] {"SPEC_CODE"}, new String [] {"SPEC_ID"}, "SPEC_CODE", true));
    specCode.setVisible(0);
    specCode.setModel("SPEC.SPEC_CODE");

    Column specNum = new Column();
    specNum.setPickList(new PickListDescriptor(this.specDataSet,
        new String [] {"SPEC_ID"}, new String [] {"SPEC_NUM"}, new String [] {"SPEC_ID"}, "SPEC_NUM", true));
    specNum.setVisible(0);
    specNum.setModel("SPEC.SPEC_NUM");

    Column specName = new Column();
    specName.setEditable(false);
    specName.setPickList(new PickListDescriptor(this.specDataSet,
        new String [] {"SPEC_ID"}, new String [] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    specName.setModel("SPEC.SPEC_NAME");

    Column edition = new Column();
    edition.setModel("PRODUCT.EDITION");
    edition.setCustomEditable(true);
    edition.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    edition.setVisible(0);

    Column editionDesc = new Column();
    editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDesc.setEditable(false);
    editionDesc.setPickList(new PickListDescriptor(this.editionDataSet,
        new String[] {"CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION",
        true));

    Column lineNum = new Column();
    lineNum.setVisible(0);
    lineNum.setModel("IBI_DTL.LINE_NUM");

    Column rowNum = new Column();
    rowNum.setVisible(0);
    rowNum.setModel("IBI_DTL.ROW_NUM");

    Column reqdDate0 = new Column();
    reqdDate0.setModel("IBI_DTL.REQD_DATE");

    // Unit price, discount and final price feed calcPriceFields. Final price, tax rate, tax,
    // market price and quantity feed calcAmounts.
    Column unitPrice = new Column();
    unitPrice.
        addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    unitPrice.setModel("IBI_DTL.UNIT_PRICE");

    Column discRate = new Column();
    discRate.
        addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    discRate.setModel("IBI_DTL.DISC_RATE");

    Column fnlPrice = new Column();
    fnlPrice.
        addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    fnlPrice.setModel("IBI_DTL.FNL_PRICE");

    Column taxRate = new Column();
    taxRate.
        addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    taxRate.setModel("IBI_DTL.TAX_RATE");

    Column mkUnitPrice = new Column();
    mkUnitPrice.
        addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
    mkUnitPrice.setModel("IBI_DTL.MK_UNIT_PRICE");

    Column qty = new Column();
    qty.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    qty.setModel("IBI_DTL.QTY");

    // VAL is computed only, from FNL_PRICE × QTY.
    Column val = new Column();
    val.setEditable(false);
    val.setModel("IBI_DTL.VAL");

    // Computed from VAL and TAX_RATE. Editable only through DOC_TAX_DIRECTLY_EDITABLE, and an
    // edited tax derives TAX_RATE.
    Column tax = new Column();
    tax.setEditable(false);
    tax.setModel("IBI_DTL.TAX");
    tax.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());

    Column mkv = new Column();
    mkv.setEditable(false);
    mkv.setModel("IBI_DTL.MKV");

    Column remarks0 = new Column();
    remarks0.setModel("IBI_DTL.REMARKS");

    Column maxLineNum = new Column();
    maxLineNum.setVisible(0);
    maxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    maxLineNum.setCalcType(2);
    maxLineNum.setScale(0);
    maxLineNum.setPrecision(6);
    maxLineNum.setDataType(10);
    maxLineNum.setColumnName("MAX_LINE_NUM");

    // MAX of ROW_NUM; validateDetail gives a row without ROW_NUM this value plus one.
    Column maxRowNum = new Column();
    maxRowNum.setVisible(0);
    maxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    maxRowNum.setCalcType(2);
    maxRowNum.setScale(0);
    maxRowNum.setPrecision(6);
    maxRowNum.setDataType(10);
    maxRowNum.setColumnName("MAX_ROW_NUM");

    // Sum columns feeding the detail summary labels.
    Column qtySum = new Column();
    qtySum.setModel("IBI_DTL.QTY");
    qtySum.setColumnName("QTY_SUM");
    qtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    qtySum.setCalcType(2);

    Column valSum = new Column();
    valSum.setModel("IBI_DTL.VAL");
    valSum.setColumnName("VAL_SUM");
    valSum.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    valSum.setCalcType(2);

    Column taxSum = new Column();
    taxSum.setModel("IBI_DTL.TAX");
    taxSum.setColumnName("TAX_SUM");
    taxSum.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
    taxSum.setCalcType(2);

    Column mkvSum = new Column();
    mkvSum.setModel("IBI_DTL.MKV");
    mkvSum.setColumnName("MKV_SUM");
    mkvSum.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
    mkvSum.setCalcType(2);

    this.detailDataSet.setColumns(new Column[] {prodId, prodCode, prodClsId, prodClsCode,
                specGrpId, prodName0, qtyDigitId, colorId, colorCode, colorName,
                specId, specCode, specNum, specName, edition, editionDesc,
                lineNum, rowNum, reqdDate0, unitPrice, discRate, fnlPrice,
                taxRate, mkUnitPrice, qty, val, tax, mkv, remarks0, maxLineNum,
                maxRowNum, qtySum, valSum, taxSum, mkvSum
    });
    this.detailDataSet.open();
    // In the plain view, moving between rows sends the current product to the information panel.
    this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

    // Box (BXI) data set columns
    this.bxiDataSet = new StorageDataSet();

    Column bxiProdId = new Column();
    bxiProdId.setVisible(0);
    bxiProdId.setModel("PRODUCT.PROD_ID");

    Column bxiProdCode = new Column();
    bxiProdCode.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    bxiProdCode.setCustomEditable(true);
    bxiProdCode.setModel("PRODUCT.PROD_CODE");

    Column bxiProdClsId = new Column();
    bxiProdClsId.setVisible(0);
    bxiProdClsId.setModel("PROD_CLS.PROD_CLS_ID");

    Column bxiProdClsCode = new Column();
    bxiProdClsCode.setCustomEditable(true);
    bxiProdClsCode.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    bxiProdClsCode.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    bxiProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

    Column bxiProdName = new Column();
    bxiProdName.setEditable(false);
    bxiProdName.setModel("PROD_CLS.PROD_NAME");

    Column bxiSpecGrpId = new Column();
    bxiSpecGrpId.setVisible(0);
    bxiSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

    Column bxiQtyDigit = new Column();
    bxiQtyDigit.setVisible(0);
    bxiQtyDigit.setModel("PROD_CLS.QTY_DIGIT");

    Column bxiColorId = new Column();
    bxiColorId.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorId.setVisible(0);
    bxiColorId.setModel("COLOR.COLOR_ID");

    Column bxiColorCode = new Column();
    bxiColorCode.setCustomEditable(true);
    bxiColorCode.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCode.setVisible(0);
    bxiColorCode.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {
        "COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    bxiColorCode.setModel("COLOR.COLOR_CODE");

    Column bxiColorName = new Column();
    bxiColorName.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] {"COLOR_ID"}, new String[] {
        "COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    bxiColorName.setModel("COLOR.COLOR_NAME");
    bxiColorName.setEditable(false);

    Column bxiEdition = new Column();
    bxiEdition.setModel("PRODUCT.EDITION");
    bxiEdition.setCustomEditable(true);
    bxiEdition.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    bxiEdition.setVisible(0);

    Column bxiEditionDesc = new Column();
    bxiEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDesc.setEditable(false);
    bxiEditionDesc.setPickList(new PickListDescriptor(this.editionDataSet,
        new String[] {"CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION",
        true));

    // Eigen string that encodes a box row's spec mix. It is the last box key and is filled into
    // the QTY columns when loaded.
    Column bxiEgnStr = new Column();
    bxiEgnStr.setVisible(0);
    bxiEgnStr.setModel("IBI_BXI.EGN_STR");

    // Box price columns reuse detail-line models. They drive the same calcPriceFields and
    // calcAmounts, which act on the column's own data set.
    Column bxiMkUnitPrice = new Column();
    bxiMkUnitPrice.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
    bxiMkUnitPrice.setModel("IBI_DTL.MK_UNIT_PRICE");

    // SAT columns. Setting SAT_NUM in the box view looks up the SAT and fills the quantities.
    Column bxiSatId = new Column();
    bxiSatId.setVisible(0);
    bxiSatId.setModel("IBI_BXI.SAT_ID");

    Column bxiSatNum = new Column();
    bxiSatNum.setModel("SAT.SAT_NUM");

    Column bxiSatName = new Column();
    bxiSatName.setModel("SAT.SAT_NAME");
    bxiSatName.setPickList(new PickListDescriptor(this.satDataSet,
        new String[] {"SAT_ID"}, new String[] {
        "SAT_NAME"}, new String[] {"SAT_ID"}, "SAT_NAME", true));
    bxiSatName.setEditable(false);
    bxiSatName.setVisible(0);

    // Blended spec columns reuse the SPEC model under BLK_ names. They are hidden unless bulk
    // boxes are enabled in prepared.
    Column blkSpecId = new Column();
    blkSpecId.setModel("SPEC.SPEC_ID");
    blkSpecId.setColumnName("BLK_SPEC_ID");
    blkSpecId.setVisible(0);

    Column blkSpecNum = new Column();
    blkSpecNum.setModel("SPEC.SPEC_NUM");
    blkSpecNum.setColumnName("BLK_SPEC_NUM");
    blkSpecNum.setCustomEditable(true);
    blkSpecNum.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    blkSpecNum.setVisible(0);

    Column blkSpecName = new Column();
    blkSpecName.setModel("SPEC.SPEC_NAME");
    blkSpecName.setColumnName("BLK_SPEC_NAME");
    blkSpecName.setEditable(false);
    // BLK_SPEC_NAME resolves BLK_SPEC_ID against the spec table.
    blkSpecName.setPickList(new PickListDescriptor(this.specDataSet,
        new String [] {"SPEC_ID"}, new String [] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    blkSpecName.setVisible(0);

    Column bxiUnitCode = new Column();
    bxiUnitCode.setEditable(false);
    bxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column bxiUnitName = new Column();
    bxiUnitName.setEditable(false);
    bxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column bxiUnitQty = new Column();
    bxiUnitQty.setVisible(0);
    bxiUnitQty.setModel("IBI_BXI.UNIT_QTY");

    Column bxiReqdDate = new Column();
    bxiReqdDate.setModel("IBI_BXI.REQD_DATE");

    Column bxiBox = new Column();
    bxiBox.setModel("IBI_BXI.BOX");

    // BOX_QTY and BOX_VAL are calculated per row by the calc listener installed in prepared.
    Column boxQty = new Column();
    boxQty.setModel("IBI_DTL.QTY");
    boxQty.setColumnName("BOX_QTY");
    boxQty.setEditable(false);
    boxQty.setCalcType(1);

    Column boxVal = new Column();
    boxVal.setModel("IBI_DTL.VAL");
    boxVal.setColumnName("BOX_VAL");
    boxVal.setEditable(false);
    boxVal.setCalcType(1);

    Column bxiSpecId = new Column();
    bxiSpecId.setVisible(0);
    bxiSpecId.setModel("SPEC.SPEC_ID");

    Column bxiSpecNum = new Column();
    bxiSpecNum.setPickList(new PickListDescriptor(this.specDataSet,
        new String [] {"SPEC_ID"}, new String [] {"SPEC_NUM"}, new String [] {"SPEC_ID"}, "SPEC_NUM", true));
    bxiSpecNum.setVisible(0);
    bxiSpecNum.setModel("SPEC.SPEC_NUM");

    Column bxiQty = new Column();
    bxiQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    bxiQty.setModel("IBI_DTL.QTY");

    Column bxiVal = new Column();
    bxiVal.setEditable(false);
    bxiVal.setModel("IBI_DTL.VAL");

    Column bxiDiscRate = new Column();
    bxiDiscRate.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
    bxiDiscRate.setModel("PSI_DTL.DISC_RATE");

    Column bxiFnlPrice = new Column();
    bxiFnlPrice.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
    bxiFnlPrice.setModel("PSI_DTL.FNL_PRICE");

    Column bxiUnitPrice = new Column();
    bxiUnitPrice.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
    bxiUnitPrice.setModel("IBI_DTL.UNIT_PRICE");

    Column bxiTax = new Column();
    bxiTax.setEditable(false);
    bxiTax.setVisible(0);
    bxiTax.setModel("IBI_DTL.TAX");

    Column bxiMkv = new Column();
    bxiMkv.setEditable(false);
    bxiMkv.setVisible(0);
    bxiMkv.setModel("IBI_DTL.MKV");

    Column bxiTaxRate = new Column();
    bxiTaxRate.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    bxiTaxRate.setModel("IBI_DTL.TAX_RATE");

    Column bxiRemarks = new Column();
    bxiRemarks.setModel("IBI_BXI.REMARKS");

    Column bxiLineNum = new Column();
    bxiLineNum.setVisible(0);
    bxiLineNum.setModel("IBI_BXI.LINE_NUM");

    Column bxiMaxLineNum = new Column();
    bxiMaxLineNum.setVisible(0);
    bxiMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    bxiMaxLineNum.setCalcType(2);
    bxiMaxLineNum.setScale(0);
    bxiMaxLineNum.setPrecision(6);
    bxiMaxLineNum.setDataType(10);
    bxiMaxLineNum.setColumnName("MAX_LINE_NUM");

    // Box totals bound to the summary labels under the box grid.
    Column boxSum = new Column();
    boxSum.setVisible(0);
    boxSum.setModel("IBI_BXI.BOX");
    boxSum.setColumnName("BOX_SUM");
    boxSum.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    boxSum.setCalcType(2);

    Column boxQtySum = new Column();
    boxQtySum.setVisible(0);
    boxQtySum.setModel("IBI_DTL.QTY");
    boxQtySum.setColumnName("BOX_QTY_SUM");
    boxQtySum.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    boxQtySum.setCalcType(2);

    Column boxValSum = new Column();
    boxValSum.setVisible(0);
    boxValSum.setModel("IBI_DTL.VAL");
    boxValSum.setColumnName("BOX_VAL_SUM");
    boxValSum.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    boxValSum.setCalcType(2);

    this.bxiDataSet.setColumns(new Column[] {bxiProdId, bxiProdCode, bxiProdClsId, bxiProdClsCode,
                bxiProdName, bxiSpecGrpId, bxiQtyDigit, bxiColorId, bxiColorCode, bxiColorName,
                bxiEdition, bxiEditionDesc, bxiUnitPrice, bxiDiscRate, bxiFnlPrice, bxiTax,
                bxiTaxRate, bxiMkv, bxiReqdDate, bxiLineNum, bxiMkUnitPrice, bxiEgnStr,
                bxiSatId, bxiSatNum, bxiSatName, bxiUnitQty, blkSpecId, blkSpecNum,
                blkSpecName, bxiSpecId, bxiSpecNum, bxiUnitCode, bxiUnitName, bxiQty,
                bxiVal, bxiBox, boxQty, boxVal, bxiRemarks, bxiMaxLineNum,
                boxSum, boxQtySum, boxValSum
    });
    this.bxiDataSet.open();

    // Property rows; each load refreshes the property panel.
    this.docAttrDataSet = new StorageDataSet();
    this.docAttrDataSet.addLoadListener(new DocAttrDataSetLoadListener());
    Column docDataType = new Column();
    docDataType.setModel("DOC_ATTR.ATTR_TYPE");
    Column docAttrVal = new Column();
    docAttrVal.setModel("DOC_ATTR.ATTR_VAL");
    this.docAttrDataSet.setColumns(new Column[] {docDataType,docAttrVal});
    this.docAttrDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("IBI"));

    // Grid layouts alternate 5-pixel spacer rows and columns with zero-width label and field
    // cells, so components sit at columns 1, 2, 4, 5, 7, 8 and so on.
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};
    this.detailSummaryExtendedPanel.setLayout(gridBagLayout2);

    formPane.setResizeWeight(0);

    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout4.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
    this.masterPanel.setLayout(gridBagLayout4);

    // Preferred sizes scale with row height: a 16-pixel row gives a 192×160 list pane and a
    // 512×208 detail pane.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
    this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 32, this.detailTable.getRowHeight() * 13));

    this.ibiNumLabel = new JLabel();
    this.ibiNumLabel.setText(DataModel.getDefault().getLabel("IBI.IBI_NUM"));
    this.masterPanel.add(this.ibiNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.docNumberField = new JdbTextField();
    this.docNumberField.setColumns(8);
    this.docNumberField.setDataSet(this.masterDataSet);
    this.docNumberField.setColumnName("IBI_NUM");
    this.docNumberField.setEditable(false);
    this.masterPanel.add(this.docNumberField,   new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.docDateLabel = new JLabel();
    this.docDateLabel.setText(DataModel.getDefault().getLabel("IBI.DOC_DATE"));
    this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.docDateField = new JdbTextField();
    this.docDateField.setColumns(8);
    this.docDateField.setDataSet(this.masterDataSet);
    this.docDateField.setColumnName("DOC_DATE");
    this.docDateField.setEditable(false);
    this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.ibiTypeLabel = new JLabel();
    this.ibiTypeLabel.setForeground(SystemColor.activeCaption);
    this.ibiTypeLabel.setText(DataModel.getDefault().getLabel("IBI.IBI_TYPE"));
    this.masterPanel.add(this.ibiTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.ibiTypeCombo = new JdbComboBox();
    this.ibiTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.ibiTypeCombo.setDataSet(this.masterDataSet);
    this.ibiTypeCombo.setColumnName("IBI_TYPE_DESC");
    this.masterPanel.add(this.ibiTypeCombo,   new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.delivWarehLabel = new JLabel();
    this.delivWarehLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    this.masterPanel.add(this.delivWarehLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.delivWarehPanel = new JPanel();
    this.delivWarehPanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.delivWarehPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.delivWarehNumField = new JdbTextField();
    this.delivWarehNumField.setColumns(8);
    this.delivWarehNumField.setDataSet(this.masterDataSet);
    this.delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    this.delivWarehPanel.add(delivWarehNumField);

    this.delivWarehFindButton = new JdbButton();
    this.delivWarehFindButton.setDataSet(this.masterDataSet);
    this.delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    this.delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.delivWarehFindButton.setMargin(new Insets(0,0,0,0));
    this.delivWarehPanel.add(this.delivWarehFindButton, BorderLayout.EAST);

    this.delivWarehNameLabel = new JLabel();
    this.delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    this.masterPanel.add(this.delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // attr1TextField and delivWarehNameField name one field. prepared widens it when the first
    // attribute combo stays hidden.
    this.attr1TextField = this.delivWarehNameField = new JdbTextField();
    this.delivWarehNameField.setColumns(24);
    this.delivWarehNameField.setDataSet(this.masterDataSet);
    this.delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    this.delivWarehNameField.setEditable(false);
    this.masterPanel.add(this.delivWarehNameField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.attr1Label = new JLabel();
    this.attr1Label.setVisible(false);
    this.attr1Label.setText(DataModel.getDefault().getLabel("IBI.IBC_ATTR_1"));
    this.masterPanel.add(this.attr1Label, new GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.attr1ComboBox = new JdbComboBox();
    this.attr1ComboBox.setVisible(false);
    this.masterPanel.add(this.attr1ComboBox,   new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.rcvWarehLabel = new JLabel();
    this.rcvWarehLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
    this.masterPanel.add(this.rcvWarehLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.rcvWarehPanel = new JPanel();
    this.rcvWarehPanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.rcvWarehPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.textField = new JdbTextField();
    this.textField.setColumns(8);
    this.textField.setDataSet(this.masterDataSet);
    this.textField.setColumnName("RCV_WAREH_NUM");
    this.rcvWarehPanel.add(textField);

    this.rcvWarehFindButton = new JdbButton();
    this.rcvWarehFindButton.setDataSet(this.masterDataSet);
    this.rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    this.rcvWarehFindButton.setMargin(new Insets(0,0,0,0));
    this.rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.rcvWarehPanel.add(this.rcvWarehFindButton, BorderLayout.EAST);

    this.rcvWarehNameLabel = new JLabel();
    this.rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
    this.masterPanel.add(this.rcvWarehNameLabel,   new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.attr2TextField = new JdbTextField();
    this.attr2TextField.setColumns(24);
    this.attr2TextField.setDataSet(this.masterDataSet);
    this.attr2TextField.setColumnName("RCV_WAREH_NAME");
    this.attr2TextField.setEditable(false);
    this.masterPanel.add(attr2TextField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.attr2Label = new JLabel();
    this.attr2Label.setVisible(false);
    this.attr2Label.setText(DataModel.getDefault().getLabel("IBI.IBC_ATTR_2"));
    this.masterPanel.add(this.attr2Label, new GridBagConstraints(7, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.attr2ComboBox = new JdbComboBox();
    this.attr2ComboBox.setVisible(false);
    this.masterPanel.add(this.attr2ComboBox,  new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.tfrNumLabel = new JLabel();
    this.tfrNumLabel.setText(DataModel.getDefault().getLabel("IBI.TFR_NUM"));
    this.masterPanel.add(this.tfrNumLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.tfrNumPanel = new JPanel();
    this.tfrNumPanel.setLayout(new BorderLayout());
    this.masterPanel.add(tfrNumPanel,  new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.tfrNumField = new JdbTextField();
    this.tfrNumField.setColumns(8);
    this.tfrNumField.setDataSet(this.masterDataSet);
    this.tfrNumField.setColumnName("TFR_NUM");
    this.tfrNumPanel.add(this.tfrNumField, BorderLayout.CENTER);

    this.tfrNumFindButton = new JdbButton();
    this.tfrNumFindButton.setDataSet(this.masterDataSet);
    this.tfrNumFindButton.setColumnName("TFR_NUM");
    this.tfrNumFindButton.setMargin(new Insets(0,0,0,0));
    this.tfrNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.tfrNumPanel.add(this.tfrNumFindButton, BorderLayout.EAST);

    this.tfrNameLabel = new JLabel();
    this.tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    this.masterPanel.add(this.tfrNameLabel,   new GridBagConstraints(4, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.tfrNameField = new JdbTextField();
    this.tfrNameField.setColumns(24);
    this.tfrNameField.setEditable(false);
    this.tfrNameField.setDataSet(this.masterDataSet);
    this.tfrNameField.setColumnName("TFR_NAME");
    // The transfer name spans four grid columns.
    this.masterPanel.add(this.tfrNameField,   new GridBagConstraints(5, 6, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.detailTtlQtyLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(this.detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_QTY"));

    this.detailTtlQtyValueLabel = new JdbLabel();
    this.detailTtlQtyValueLabel.setDataSet(this.detailDataSet);
    this.detailTtlQtyValueLabel.setColumnName("QTY_SUM");
    this.detailSummaryExtendedPanel.add(this.detailTtlQtyValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.detailTtlValLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(this.detailTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.detailTtlValLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_VAL"));

    this.detailTtlValValueLabel = new JdbLabel();
    this.detailTtlValValueLabel.setDataSet(this.detailDataSet);
    this.detailTtlValValueLabel.setColumnName("VAL_SUM");
    this.detailSummaryExtendedPanel.add(this.detailTtlValValueLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.detailTtlTaxLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(this.detailTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_TAX"));

    this.detailTtlTaxValueLabel = new JdbLabel();
    this.detailTtlTaxValueLabel.setDataSet(this.detailDataSet);
    this.detailTtlTaxValueLabel.setColumnName("TAX_SUM");
    this.detailSummaryExtendedPanel.add(this.detailTtlTaxValueLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.detailTtlMkvLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(this.detailTtlMkvLabel, new GridBagConstraints(10, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_MKV"));

    this.detailTtlMkvValueLabel = new JdbLabel();
    this.detailTtlMkvValueLabel.setDataSet(this.detailDataSet);
    this.detailTtlMkvValueLabel.setColumnName("MKV_SUM");
    this.detailSummaryExtendedPanel.add(this.detailTtlMkvValueLabel, new GridBagConstraints(11, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.detailToolBar.addSeparator();

    this.detailImportButton = new JButton();
    this.detailImportButton.setAction(this.detailImportAction);
    this.detailImportButton.setText("");
    this.detailToolBar.add(this.detailImportButton);

    this.detailToolBar.addSeparator();

    this.assisInfoCheckBox = new JCheckBox();
    this.assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    this.assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    this.detailToolBar.add(this.assisInfoCheckBox);

    this.assisInputCheckBox = new JCheckBox();
    this.assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    this.assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    this.detailToolBar.add(this.assisInputCheckBox);

    // This check box uses an action listener, so the doClick in prepared and user clicks both
    // switch the detail view.
    this.classColorCheckBox = new JCheckBox();
    this.classColorCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    this.classColorCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    this.detailToolBar.add(this.classColorCheckBox);

    this.detailFillerPanel = new JPanel();
    this.detailFillerPanel.setLayout(new BorderLayout());
    this.detailSummaryExtendedPanel.add(this.detailFillerPanel, new GridBagConstraints(12, 1, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Form footer cell for the progress description and the red suspended and cancelled markers
    // that showRowStatus toggles.
    this.bxiInputHolder = new JPanel();
    this.bxiInputHolder.setLayout(new FlowLayout());
    this.formFooterPanel.add(this.bxiInputHolder, BorderLayout.WEST);

    this.progressDescLabel = new JdbLabel();
    this.progressDescLabel.setDataSet(this.masterDataSet);
    this.progressDescLabel.setColumnName("PROGRESS_DESC");
    this.bxiInputHolder.add(this.progressDescLabel);

    this.infoLabel = new JLabel();
    this.infoLabel.setForeground(SystemColor.red);
    this.infoLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.bxiInputHolder.add(this.infoLabel);

    this.cancelLabel = new JLabel();
    this.cancelLabel.setForeground(SystemColor.red);
    this.cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    this.bxiInputHolder.add(this.cancelLabel);

    this.buttonPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] {5, 0, 5};
    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    this.buttonPanel.setLayout(gridBagLayout5);
    this.formFooterPanel.add(this.buttonPanel, BorderLayout.EAST);

    this.oprLabel = new JLabel();
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    this.buttonPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.oprNumLabel = new JdbLabel();
    this.oprNumLabel.setDataSet(this.masterDataSet);
    this.oprNumLabel.setColumnName("OPR_NUM");
    this.buttonPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.oprNameLabel = new JdbLabel();
    this.oprNameLabel.setDataSet(this.masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");
    this.buttonPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.chkrLabel = new JLabel();
    this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    this.buttonPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.chkrNumLabel = new JdbLabel();
    this.chkrNumLabel.setDataSet(this.masterDataSet);
    this.chkrNumLabel.setColumnName("CHKR_NUM");
    this.buttonPanel.add(this.chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.chkrNameLabel = new JdbLabel();
    this.chkrNameLabel.setDataSet(this.masterDataSet);
    this.chkrNameLabel.setColumnName("CHKR_NAME");
    this.buttonPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The information panel sits above the product input panel in the detail footer, and both
    // start hidden.
    this.panel = new JPanel();
    this.panel.setLayout(new BorderLayout());
    this.detailFooterPanel.add(this.panel, BorderLayout.NORTH);

    this.pssInfoPanel = new PssInfoPanel();
    this.pssInfoPanel.setVisible(false);
    this.panel.add(pssInfoPanel, BorderLayout.NORTH);

    this.productInputPanel = new ProductInputPanel();
    this.productInputPanel.setVisible(false);
    this.panel.add(this.productInputPanel, BorderLayout.SOUTH);

    this.bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());

    bxiInputHolderPanel = new JPanel();
    bxiInputHolderPanel.setLayout(new BorderLayout());
    bottomPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);

    // The box input panel sits under the box grid and starts hidden; the box assistance check box
    // shows it.
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputHolderPanel.add(this.productBxiInputPanel, BorderLayout.SOUTH);
    this.productBxiInputPanel.setVisible(false);

    this.bxiDetailPanel = new JPanel();
    this.bxiDetailPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("BXI_INFO")), null, this.bxiDetailPanel, null);

    this.bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),DataModel.getDefault().getCaption("BXI")));
    bxiDetailPanel.add(this.bxiToolBar, BorderLayout.NORTH );

    this.bxiNewButton = new JButton();
    this.bxiNewButton.setAction(this.bxiNewAction);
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

    this.checkBox = new JCheckBox();
    this.checkBox.addItemListener(new BxiAssisInputCheckItemListener());
    this.checkBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    this.bxiToolBar.add(checkBox);

    this.bxiTableScrollPane = new TableScrollPane();
    bxiDetailPanel.add(this.bxiTableScrollPane);
    // Created without a source. The spread check box attaches it to detailDataSet and detaches it
    // again.
    this.detailTdDataSet = new TdDataSet();
    this.detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    this.detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

    this.bxiTable = new JdbTable();
    this.bxiTable.setName("bxiTable");
    // altDetailDataSet and bxiTdDataSet are the same object, always attached to bxiDataSet; its
    // listeners handle SAT, blended spec and load-time eigen strings.
    this.altDetailDataSet = this.bxiTdDataSet = new TdDataSet();
    this.bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    this.bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    this.bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    this.bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    this.bxiTdDataSet.setDataSet(this.bxiDataSet);
    this.bxiTableScrollPane.setViewportView(this.bxiTable);
    this.bxiTableScrollPane.setPreferredSize(new Dimension(this.bxiTable.getRowHeight() * 32, this.bxiTable.getRowHeight() * 13));
    this.bxiTable.setDataSet(this.bxiTdDataSet);

    bxiDetailPanel.add(bottomPanel, BorderLayout.SOUTH);

    this.summaryTtlPanel = new JPanel();
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5,  0, 0, 5};
    gridBagLayout6.rowHeights = new int[] {5, 0, 5};
    this.summaryTtlPanel.setLayout(gridBagLayout6);
    bottomPanel.add(this.summaryTtlPanel, BorderLayout.WEST);

    this.summaryTtlBoxLabel = new JLabel();
    this.summaryTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_BOX"));
    this.summaryTtlPanel.add(this.summaryTtlBoxLabel,  new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Its column name is assigned in prepared, once the aggregate columns exist.
    this.boxSumLabel = new JdbLabel();
    this.boxSumLabel.setDataSet(bxiTdDataSet);
    this.boxSumLabel.setText("0");
    this.summaryTtlPanel.add(this.boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.summaryTtlQtyLabel = new JLabel();
    this.summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_QTY"));
    this.summaryTtlPanel.add(this.summaryTtlQtyLabel,  new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.boxQtySumLabel = new JdbLabel();
    this.boxQtySumLabel.setDataSet(bxiTdDataSet);
    this.summaryTtlPanel.add(this.boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.boxQtySumLabel.setText("0");

    // label is summaryTtlValLabel, so hiding cost hides this caption.
    this.label = this.summaryTtlValLabel = new JLabel();
    this.summaryTtlValLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_VAL"));
    this.summaryTtlPanel.add(this.summaryTtlValLabel,  new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // infoLabel2 is boxValSumLabel.
    this.infoLabel2 = this.boxValSumLabel = new JdbLabel();
    this.boxValSumLabel.setDataSet(bxiTdDataSet);
    this.summaryTtlPanel.add(this.boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.boxValSumLabel.setText("0");

    // Row count label registered for the box set in linkDetailDataSets.
    this.rowCountPanel = new JPanel();
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.columnWidths = new int[] {0, 7};
    rowCountPanel.setLayout(gridBagLayout7);
    bottomPanel.add(rowCountPanel, BorderLayout.EAST);

    this.rowCountLabel2 = new JLabel();
    this.rowCountLabel2.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    this.rowCountPanel.add(this.rowCountLabel2, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.rowCountLabel = new JLabel();
    this.rowCountLabel.setText("0");
    this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout9 = new GridBagLayout();
    gridBagLayout9.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 0};
    gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.basicInfoPanel.setLayout(gridBagLayout9);
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);

    this.basicTtlQtyLabel = new JLabel();
    this.basicTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_QTY"));
    this.basicInfoPanel.add(this.basicTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.basicTtlQtyField = new JdbTextField();
    this.basicTtlQtyField.setEditable(false);
    this.basicTtlQtyField.setDataSet(this.masterDataSet);
    this.basicTtlQtyField.setColumnName("TTL_QTY");
    this.basicInfoPanel.add(this.basicTtlQtyField,  new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.basicTtlValLabel = new JLabel();
    this.basicTtlValLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_VAL"));
    this.basicInfoPanel.add(this.basicTtlValLabel, new GridBagConstraints(4, 1, 1, 1,  0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.basicTtlValField = new JdbTextField();
    this.basicTtlValField.setEditable(false);
    this.basicTtlValField.setDataSet(this.masterDataSet);
    this.basicTtlValField.setColumnName("TTL_VAL");
    this.basicInfoPanel.add(this.basicTtlValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.basicTtlTaxLabel = new JLabel();
    this.basicTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_TAX"));
    this.basicInfoPanel.add(this.basicTtlTaxLabel,  new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.basicTtlTaxField = new JdbTextField();
    this.basicTtlTaxField.setEditable(false);
    this.basicTtlTaxField.setDataSet(this.masterDataSet);
    this.basicTtlTaxField.setColumnName("TTL_TAX");
    this.basicTtlTaxField.setColumns(10);
    this.basicInfoPanel.add(this.basicTtlTaxField,   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.basicTtlMkvLabel = new JLabel();
    this.basicTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_MKV"));
    this.basicInfoPanel.add(this.basicTtlMkvLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.basicTtlMkvField = new JdbTextField();
    this.basicTtlMkvField.setEditable(false);
    this.basicTtlMkvField.setDataSet(this.masterDataSet);
    this.basicTtlMkvField.setColumnName("TTL_MKV");
    this.basicInfoPanel.add(this.basicTtlMkvField,   new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.basicTtlBoxLabel = new JLabel();
    this.basicTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBI.TTL_BOX"));
    this.basicInfoPanel.add(this.basicTtlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.basicTtlBoxField = new JdbTextField();
    this.basicTtlBoxField.setEditable(false);
    this.basicTtlBoxField.setDataSet(this.masterDataSet);
    this.basicTtlBoxField.setColumnName("TTL_BOX");
    this.basicInfoPanel.add(this.basicTtlBoxField,  new GridBagConstraints(5, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.opTimeLabel = new JLabel();
    this.opTimeLabel.setText(DataModel.getDefault().getLabel("IBI.OP_TIME"));
    this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.opTimeField = new JdbTextField();
    this.opTimeField.setDataSet(this.masterDataSet);
    this.opTimeField.setColumnName("OP_TIME");
    this.opTimeField.setEditable(false);
    this.opTimeField.setColumns(10);
    this.basicInfoPanel.add(this.opTimeField,   new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.chkTimeLabel = new JLabel();
    this.chkTimeLabel.setText(DataModel.getDefault().getLabel("IBI.CHK_TIME"));
    this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.chkTimeField = new JdbTextField();
    this.chkTimeField.setDataSet(this.masterDataSet);
    this.chkTimeField.setColumnName("CHK_TIME");
    this.chkTimeField.setEditable(false);
    this.chkTimeField.setColumns(10);
    this.basicInfoPanel.add(this.chkTimeField,  new GridBagConstraints(5, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.basicBottomPanel = new JPanel();
    basicBottomPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.basicBottomPanel, new GridBagConstraints(1, 6, 8, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout10 = new GridBagLayout();
    gridBagLayout10.rowHeights = new int[] {5, 0, 5};
    gridBagLayout10.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.controlInfoPanel.setLayout(gridBagLayout10);
    this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, this.controlInfoPanel, null);

    this.bxiEnabledLabel = new JLabel();
    this.bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    this.bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBI.BXI_ENABLED"));
    this.controlInfoPanel.add(this.bxiEnabledLabel,  new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.bxiEnabledCombo = new JdbComboBox();
    this.bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.bxiEnabledCombo.setDataSet(this.masterDataSet);
    this.bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    this.controlInfoPanel.add(this.bxiEnabledCombo,    new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.rqdCtrlLabel = new JLabel();
    this.rqdCtrlLabel.setForeground(SystemColor.activeCaption);
    this.rqdCtrlLabel.setText(DataModel.getDefault().getLabel("IBI.RQD_CTRL"));
    this.controlInfoPanel.add(this.rqdCtrlLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.reqdCtrlCombo = new JdbComboBox();
    this.reqdCtrlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.reqdCtrlCombo.setDataSet(this.masterDataSet);
    this.reqdCtrlCombo.setColumnName("RQD_CTRL_DESC");
    this.controlInfoPanel.add(this.reqdCtrlCombo,  new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.reqdDateLabel = new JLabel();
    this.reqdDateLabel.setText(DataModel.getDefault().getLabel("IBI.REQD_DATE"));
    this.controlInfoPanel.add(this.reqdDateLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.reqdDatePicker = new JdbDatePicker();
    this.reqdDatePicker.setDataSet(this.masterDataSet);
    this.reqdDatePicker.setColumnName("REQD_DATE");
    this.controlInfoPanel.add(this.reqdDatePicker,   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.reqdDatePanel = new JPanel();
    this.reqdDatePanel.setLayout(new BorderLayout());
    this.controlInfoPanel.add(this.reqdDatePanel,  new GridBagConstraints(3, 2, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.orderPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {5, 5};
    gridBagLayout3.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    this.orderPanel.setLayout(gridBagLayout3);
    this.detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, this.orderPanel, null);

    this.prodCatIdLabel = new JLabel();
    this.prodCatIdLabel.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
    this.orderPanel.add(this.prodCatIdLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.prodCatPanel = new JPanel();
    this.prodCatPanel.setLayout(new BorderLayout());
    this.orderPanel.add(this.prodCatPanel,  new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Edits PROD_CAT_ID. showRowStatus locks it and the lookup button when the business type fixes
    // a category.
    this.ibiNumField = new JdbTextField();
    this.ibiNumField.setDataSet(this.masterDataSet);
    this.ibiNumField.setColumnName("PROD_CAT_ID");
    this.prodCatPanel.add(this.ibiNumField,  BorderLayout.CENTER);

    this.lookupButton = new JdbButton();
    this.lookupButton.setMargin(new Insets(0,0,0,0));
    this.lookupButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.lookupButton.setDataSet(this.masterDataSet);
    this.lookupButton.setColumnName("PROD_CAT_ID");
    this.prodCatPanel.add(this.lookupButton,  BorderLayout.EAST);

    this.prodCatNameLabel = new JLabel();
    this.prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
    this.orderPanel.add(this.prodCatNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.prodCatNameField = new JdbTextField();
    this.prodCatNameField.setEditable(false);
    this.prodCatNameField.setDataSet(this.masterDataSet);
    this.prodCatNameField.setColumnName("PROD_CAT_NAME");
    this.orderPanel.add(this.prodCatNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.ordTypeLabel = new JLabel();
    this.ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
    this.orderPanel.add(this.ordTypeLabel,  new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.ordTypeCombo = new JdbComboBox();
    this.ordTypeCombo.setDataSet(this.masterDataSet);
    this.ordTypeCombo.setColumnName("ORD_TYPE_DESC");
    this.orderPanel.add(this.ordTypeCombo,  new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.otherFillerPanel = new JPanel();
    this.orderPanel.add(this.otherFillerPanel,  new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // prepared removes this tab when no property definitions exist.
    this.propertiesTab = new JPanel();
    this.detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null, this.propertiesTab, null  );
    GridBagLayout gridBagLayout14 = new GridBagLayout();
    gridBagLayout14.rowHeights = new int[] {5,0, 5};
    gridBagLayout14.columnWidths = new int[] {5, 0, 5};
    this.propertiesTab.setLayout(gridBagLayout14);

    this.propertyListPanel = new PropertyListPanel();
    this.propertiesTab.add(this.propertyListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.propertyFillerPanel = new JPanel();
    this.propertiesTab.add(this.propertyFillerPanel,   new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("IBI.REMARKS"), null, this.remarksPanel, null);

    this.remarksScrollPane = new JScrollPane(  );
    this.remarksPanel.add(this.remarksScrollPane, BorderLayout.CENTER);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);

    this.confirmMenuItem = new JMenuItem();
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    this.confirmMenuItem.setAction(this.confirmAction);
    this.extOpMenu.add(confirmMenuItem);

    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(this.redoAction);
    this.extOpMenu.add(this.redoMenuItem);

    this.extOpMenu.addSeparator();

    this.checkMenuItem = new JMenuItem();
    this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    this.checkMenuItem.setAction(this.checkAction);
    this.extOpMenu.add(checkMenuItem);

    this.menuItem = new JMenuItem();
    this.menuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    this.menuItem.setAction(this.uncheckAction);
    this.extOpMenu.add(this.menuItem);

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

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.footerExtendedPanel.setLayout(gridBagLayout1);

    footerTtlQtyLabel = new JLabel();
    this.footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    this.footerExtendedPanel.add(footerTtlQtyLabel,  new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerTtlQtySumLabel = new JdbLabel();
    this.footerTtlQtySumLabel.setText("0");
    this.footerTtlQtySumLabel.setDataSet(this.masterDataSet);
    this.footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
    this.footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerTtlValLabel = new JLabel();
    this.footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    this.footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // basicTtlLabel is this footer sum label.
    basicTtlLabel = footerTtlValSumLabel = new JdbLabel();
    this.footerTtlValSumLabel.setText("0");
    this.footerTtlValSumLabel.setDataSet(this.masterDataSet);
    this.footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
    this.footerExtendedPanel.add(footerTtlValSumLabel,  new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.footerFillerPanel = new JPanel();
    this.footerExtendedPanel.add(this.footerFillerPanel,  new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Each flag is checked with Global.UNKNOWN_ID as the unit, unlike canAccessWarehouse, which
   * passes the row's warehouse ids.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "INTERNAL_INTENT_VIEW", Global.UNKNOWN_ID, vh);
    canInsert = SysUserPaHelper.validate(null, "INTERNAL_INTENT_ADD", Global.UNKNOWN_ID, vh);
    canModify = SysUserPaHelper.validate(null, "INTERNAL_INTENT_MODIFY", Global.UNKNOWN_ID, vh);
    canDelete = SysUserPaHelper.validate(null, "INTERNAL_INTENT_DELETE", Global.UNKNOWN_ID, vh);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // Property editors are disabled with no row; otherwise they are editable only for a new row or
    // one canModifyRow accepts.
    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware c : dataAwareComponents)
        DataSetHelper.enableDataAwareComponent(c, false);
    } else {
      boolean _editable = masterDataSet.isEditingNewRow() || canModifyRow();
      for (DataSetAware c : dataAwareComponents)
        DataSetHelper.enableDataAwareComponent(c, _editable);

    }
    // With no row, every lifecycle action is turned off; otherwise they keep the state
    // showRowStatus gave them.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

    // With BXI enabled the plain detail is read-only: lines come from the box grid through
    // beforeSave.
    detailEditables.put(detailDataSet, !bxiEnabled);

    super.showDetailStatus();

    // detail import action
    boolean detailAddable = detailNewAction.isEnabled() && (dataCollectorDevice != null) && (dataCollectorDevice.length() > 0)
        && (dataCollectorFormatFile != null) && (dataCollectorFormatFile.length() > 0);
    // Setting the opposite value first makes the second call a real change, so listeners on the
    // action always hear it.
    detailImportAction.setEnabled(!detailAddable);
    detailImportAction.setEnabled(detailAddable);
  }

  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // Only PG rows that are neither suspended nor cancelled are editable; canDeleteRow also
    // accepts CN.
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void showRowStatus() {
    // Rebuilds the category restriction from the current row, the same way the category listener
    // does on edit.
    conditionTree.setRoot(new ConditionJointNode("AND"));

    String prodCatId = masterDataSet.getString("PROD_CAT_ID");
    if (prodCatId.length() != 0) {
      ConditionLeafNode conditionLeafNode = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");

      conditionLeafNode.setString(prodCatId);

      conditionTree.addChildLast(conditionTree.getRoot(), conditionLeafNode);
    }

    productInputPanel.setBound(conditionTree);
    productBxiInputPanel.setBound(conditionTree);

    // Per-type rules: required warehouses and transfer get the highlight colour, a type with its
    // own category locks the category field, and RQD_CTRL and BXI_ENABLED can be changed only
    // where the type allows.
    ibiTypeControl.load(masterDataSet.getString("IBI_TYPE"), ibiTypeDataSet);
    delivWarehLabel.setForeground(ibiTypeControl.delivWarehReqd ? SystemColor.activeCaption : null);
    rcvWarehLabel.setForeground(ibiTypeControl.rcvWarehReqd ? SystemColor.activeCaption : null);
    tfrNumLabel.setForeground(ibiTypeControl.tfReqd ? SystemColor.activeCaption : null);
    ibiNumField.setEditable(
        masterDataSet.isEnableUpdate() && (ibiTypeControl.prodCatId == null || ibiTypeControl.prodCatId.length() <= 0));
    lookupButton.setEnabled(
        masterDataSet.isEnableUpdate() && (ibiTypeControl.prodCatId == null || ibiTypeControl.prodCatId.length() <= 0));

    reqdCtrlCombo.setEnabled(masterDataSet.isEnableUpdate() && ibiTypeControl.rqdCtrlAlt);

    // Only SG enables the master required-date picker.
    reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL").equals("SG"));

    // Any mode but PD hides the per-line REQD_DATE columns. The first match from the right is
    // removed and remembered with its index.
    if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn tc = detailTable.getColumnModel().getColumn(i);

        if (tc.getIdentifier().equals("REQD_DATE")) {
          detailReqdDateColumn = tc;
          detailReqdDateColumnIndex = i;

          detailTable.getColumnModel().removeColumn(tc);

          break;
        }
      }

      for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn tc = bxiTable.getColumnModel().getColumn(i);

        if (tc.getIdentifier().equals("REQD_DATE")) {
          reqdDateColumn = tc;
          reqdDateColumnIndex = i;

          bxiTable.getColumnModel().removeColumn(tc);

          break;
        }
      }
    } else {
      // A remembered column is restored only if absent: it is appended, then moved back. Index 5
      // with 12 columns moves it from 11 to 5; an index past the end leaves it last.
      if (detailReqdDateColumn != null) {
        boolean exists = false;
        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
          TableColumn tc = detailTable.getColumnModel().getColumn(i);

          if (tc.getIdentifier().equals("REQD_DATE")) {
            exists = true;
            break;
          }
        }

        if (!exists) {
          detailTable.getColumnModel().addColumn(detailReqdDateColumn);
          if (detailReqdDateColumnIndex < detailTable.getColumnModel().getColumnCount())
            detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
                detailReqdDateColumnIndex);
        }
      }

      // Same restore for the box grid's REQD_DATE column.
      if (reqdDateColumn != null) {
        boolean exists = false;
        for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
          TableColumn tc = bxiTable.getColumnModel().getColumn(i);

          if (tc.getIdentifier().equals("REQD_DATE")) {
            exists = true;
            break;
          }
        }

        if (!exists) {
          bxiTable.getColumnModel().addColumn(reqdDateColumn);
          if (reqdDateColumnIndex < bxiTable.getColumnModel().getColumnCount())
            bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().getColumnCount() - 1,
                reqdDateColumnIndex);
        }
      }
    }

    // BXI_ENABLED can be changed only where the type allows and the row is updatable.
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && ibiTypeControl.bxiEnabledAlt);

    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // With BXI off, the box tab is left if it is selected and then disabled.
    if (!bxiEnabled && detailPane.getSelectedComponent() == bxiDetailPanel)
      detailPane.setSelectedComponent(detailPanel);

    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiDetailPanel), bxiEnabled);

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // Red markers show the suspended and cancelled states.
    infoLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);

    // actions
    boolean confirmable = false, redoable = false, checkable = false, uncheckable = false, suspendable = false,
        resumable = false, abolishable = false;

    VariantHolder message = new VariantHolder();

    // if master data set has modified contents, do not take actions
    if (!isModified()) {
      // multi rows selected
      if (listTable.getSelectedRowCount() > 1) {
        // With several rows selected, each flag starts true and is ANDed per row, so an action is
        // offered only if every row qualifies. Events are off and masterLoading is set while the
        // cursor walks; finally restores both and the cursor.
        boolean acceptEvent = masterLoading;
        masterLoading = true;

        masterDataSet.enableDataSetEvents(false);

        int rowIndex = masterDataSet.getRow();
        try {
          int[] selRows = listTable.getSelectedRows();

          confirmable = true;
          redoable = true;
          checkable = true;
          uncheckable = true;
          suspendable = true;
          resumable = true;
          abolishable = true;

          boolean reusable = true, closable = true;

          for (int row : selRows) {
            masterDataSet.goToRow(row);

            String rowProgress = masterDataSet.getString("PROGRESS");
            boolean rowSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean rowCancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

            // PG allows confirm; CN allows redo and check; CK allows uncheck. None apply while
            // suspended or cancelled, and each also needs the privilege on the row's warehouses.
            confirmable = confirmable && rowProgress.equals("PG") && !rowSuspended
                && !rowCancelled && canAccessWarehouse("INTERNAL_INTENT_CONFIRM", message);
            redoable = redoable && rowProgress.equals("CN") && !rowSuspended && !rowCancelled
                && canAccessWarehouse("INTERNAL_INTENT_REDO", message);
            checkable = checkable && rowProgress.equals("CN") && !rowSuspended && !rowCancelled
                && canAccessWarehouse("INTERNAL_INTENT_CHECK", message);
            uncheckable = uncheckable && rowProgress.equals("CK") && !rowSuspended && !rowCancelled
                && canAccessWarehouse("INTERNAL_INTENT_UNCHECK", message);
            suspendable = suspendable && !rowSuspended && !rowCancelled && !rowProgress.equals("RD")
                && canAccessWarehouse("INTERNAL_INTENT_SUSPEND", message);
            resumable = resumable && rowSuspended && !rowCancelled
                && canAccessWarehouse("INTERNAL_INTENT_RESUME", message);
            abolishable = abolishable && !rowCancelled && !rowSuspended
                && (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress.equals("CK"))
                && canAccessWarehouse("INTERNAL_INTENT_ABOLISH", message);
            reusable = reusable && rowProgress.equals("CL") && !rowSuspended && !rowCancelled
                && canAccessWarehouse("INTERNAL_INTENT_REUSE", message);
            closable = closable && rowProgress.equals("CK") && !rowSuspended && !rowCancelled
                && canAccessWarehouse("INTERNAL_INTENT_CLOSE", message);
          }
        } finally {
          masterDataSet.goToRow(rowIndex);

          masterDataSet.enableDataSetEvents(true);
          masterLoading = acceptEvent;
        }
      } else {
        // A single row uses the same progress rules as the multi-row walk.
        boolean canConfirm = progress.equals("PG") && !suspended && !cancelled;
        boolean canRedo = progress.equals("CN") && !suspended && !cancelled;
        boolean canCheck = progress.equals("CN") && !suspended && !cancelled;
        boolean canUncheck = progress.equals("CK") && !suspended && !cancelled;
        boolean canSuspend = !suspended && !cancelled && !progress.equals("CL");
        boolean canResume = suspended && !cancelled;
        boolean canAbolish = !suspended && !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"));
        boolean canClose = progress.equals("CK") && !suspended && !cancelled;
        boolean canReuse = progress.equals("CL") && !suspended && !cancelled;

        confirmable = canConfirm && canAccessWarehouse("INTERNAL_INTENT_CONFIRM", message);
        redoable = canRedo && canAccessWarehouse("INTERNAL_INTENT_REDO", message);
        checkable = canCheck && canAccessWarehouse("INTERNAL_INTENT_CHECK", message);
        uncheckable = canUncheck && canAccessWarehouse("INTERNAL_INTENT_UNCHECK", message);
        suspendable = canSuspend && canAccessWarehouse("INTERNAL_INTENT_SUSPEND", message);
        resumable = canResume && canAccessWarehouse("INTERNAL_INTENT_RESUME", message);
        abolishable = canAbolish && canAccessWarehouse("INTERNAL_INTENT_ABOLISH", message);
        boolean closable = canClose && canAccessWarehouse("INTERNAL_INTENT_CLOSE", message);
        boolean reusable = canReuse && canAccessWarehouse("INTERNAL_INTENT_REUSE", message);
      }
    }

    // each action is toggled first so that its enabled state always changes
    confirmAction.setEnabled(!confirmable);
    confirmAction.setEnabled(confirmable);
    redoAction.setEnabled(!redoable);
    redoAction.setEnabled(redoable);
    checkAction.setEnabled(!checkable);
    checkAction.setEnabled(checkable);
    uncheckAction.setEnabled(!uncheckable);
    uncheckAction.setEnabled(uncheckable);
    suspendAction.setEnabled(!suspendable);
    suspendAction.setEnabled(suspendable);
    resumeAction.setEnabled(!resumable);
    resumeAction.setEnabled(resumable);
    abolishAction.setEnabled(!abolishable);
    abolishAction.setEnabled(abolishable);
  }
  /**
   * Flags of the business type most recently loaded, by showRowStatus, the type listener or
   * validateMaster.
   */
  private IbiTypeControl ibiTypeControl = new IbiTypeControl();

  /**
   * Receiving warehouse picked in the dialog, consumed and cleared by the receiving validate.
   */
  private Record warehRecord = null;
  /**
   * Delivery warehouse picked in the dialog, consumed and cleared by the delivery validate.
   */
  private Record delivWarehRecord = null;
  private Record receiverWarehRecord = null;

  /**
   * Product record shared by the product-code custom edit, its validate, applyPrice, detailBatch
   * and the input panel listener.
   */
  private Record productRecord = null;

  private class DetailImportFromDcAction extends AbstractAction {

    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
           DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // A pending edit is posted first so that imported quantities add to stored rows.
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }

      // Holder shared with the processing dialog. 0 means running; after a failed record the
      // worker reads the user's choice from it.
      final ObjectHolder state = new ObjectHolder();
      state.object = 0;

      final ProcessingDialog dialog = new ProcessingDialog();
      // Device upload and lookups run on this thread. Each data-set change goes to the event
      // thread through invokeAndWait, so records are handled one at a time.
      Thread thread = new Thread(new Runnable() { // thread body
        public void run() {
          String exceptionStr = null;
          try {
            // The device uploads to a local file, which the .format definition named by
            // dataCollectorFormatFile parses into records with PROD_CODE and QTY.
            String localFileName = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();

            InputStream is = ResourceLocater.loadStream(
                dataCollectorFormatFile + ".format");
            FormattedData formattedData = new FormattedData(is);
            is.close();
            FileInputStream fis = new FileInputStream(
                localFileName);
            formattedData.load(fis);
            fis.close();
            final RecordSet recordSet = formattedData.getData();

            final VariantHolder messageVhr = new VariantHolder();
            final VariantHolder prodVhr = new VariantHolder();
            prodVhr.value = new TransientRecordSet();
            final Box box = new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).newStub(Box.
                class);
            final VariantHolder boxNumberVhr = new VariantHolder();
            // The box stub gets three record slots with slot 1 ready; slot 1 then holds the box
            // contents read below.
            TransientRecordSet[] trss = new TransientRecordSet[3];
            trss[1] = new TransientRecordSet();
            boxNumberVhr.value = trss;

            final DataRow detailDataRow = new DataRow(detailDataSet,
                "PROD_CODE");
            final int[] postedCount = new int[1];

            // Loops until the records run out or state leaves 0. A failed record is retried
            // without advancing i.
            for (int i = 0; i < recordSet.recordCount() &&
               ((Integer) state.object).intValue() == 0; ) {
              final ObjectHolder succeeded = new ObjectHolder();
              succeeded.object = true;

              final Record dataRecord = recordSet.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  boolean boxUsed = false;
                  try {
                    String prodCode = dataRecord.getField(
                        "PROD_CODE").getString();
                    BigDecimal qty = dataRecord.
                        getField("QTY").getNumber();

                    RecordSet prodRecordSet;
                    // A code matching boxCodePattern that the box service knows expands into the
                    // box's products; any other code must resolve as a product.
                    if (boxCodePattern.matcher(prodCode).
                      matches() &&
                      box.get(prodCode, boxNumberVhr,
                          messageVhr)) {
                      prodRecordSet = ((RecordSet[]) boxNumberVhr.
                          value)[1];
                      boxUsed = true;
                    } else if (!ProductHelper.getByNumber(
                        prodCode, false, null, prodVhr,
                        messageVhr)) {
                      throw new Exception(
                          (String) messageVhr.value);
                    } else {
                      prodRecordSet = (RecordSet) prodVhr.
                          value;
                    }

                    // Each product merges by PROD_CODE: an existing row gets quantity added, a new
                    // one is inserted and priced. A box gives product QTY × scanned QTY, e.g. 6 ×
                    // 2 = 12.
                    for (int j = postedCount[0];
                       j < prodRecordSet.recordCount();
                         j++) {
                      Record prodRecord = prodRecordSet.
                          getRecord(j);

                      prodCode = prodRecord.getField(
                          "PROD_CODE").getString();

                      detailDataRow.setString("PROD_CODE",
                          prodCode);
                      if (detailDataSet.locate(
                          detailDataRow,
                          32)) {
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal(
                            "QTY",
                            detailDataSet.
                            getBigDecimal("QTY").
                            add(!boxUsed ? qty :
                              prodRecord.getField(
                                  "QTY").
                              getNumber().
                              multiply(qty)));
                      } else {
                        detailDataSet.insertRow(false);
                        detailDataSet.setString(
                            "PROD_CODE", prodCode);
                        applyPrice(detailDataSet);
                        detailDataSet.setBigDecimal(
                            "QTY",
                            !boxUsed ? qty :
                            prodRecord.getField(
                                "QTY").
                            getNumber().multiply(
                                qty));
                      }
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception ex) {
                    // cancel drops only the row being edited. Lines of the
                    // same box that were already posted stay in the detail, so
                    // a retry starts after them (postedCount).
                    detailDataSet.cancel();
                    dialog.request(ex.getMessage());
                    succeeded.object = false;
                  }
                }
              }); // invoke SwingUtilities.invokeAndWait

              // After a failure the thread blocks on state until it leaves 0; the processing
              // dialog started below is its only other holder.
              if (!((Boolean) succeeded.object).booleanValue()) {
                synchronized (state) {
                  while (((Integer) state.object).intValue() ==
                       0) {
                    try {
                      state.wait();
                    } catch (InterruptedException e) {
                      break;
                    }
                  }
                }

                // 2: retry the record, 3: skip it, otherwise abort
                if (((Integer) state.object).intValue() == 2) {
                  state.object = 0;
                  continue;
                } else if (((Integer) state.object).intValue() ==
                       3) {
                  state.object = 0;
                } else {
                  state.object = 4;
                  break;
                }
              }

              // Moving to the next record resets postedCount, so it is kept only across a retry of
              // the same record.
              postedCount[0] = 0;
              i++;
            } // thread loop
          } catch (Exception e) {
            // Interruptions end silently; other errors are formatted for a message box shown after
            // cleanup.
            if (!(e instanceof InterruptedException)) {
              exceptionStr = ExceptionFormat.format(e);
            }
          }

          // cleanup
          try {
            // Closing and refreshing happen on the event thread; re-entering the current row
            // refreshes bound views.
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }
            });
          } catch (Exception e) {
          }

          if (exceptionStr != null) {

            final String message = exceptionStr;

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    InternalIntentFrame.this, message,
                    InternalIntentFrame.this.getTitle(),
                    0);
              }
            });
          }
        }
      }); // thread body

      // Starts the worker with the dialog, which shares state and shows the loading text.
      dialog.start(InternalIntentFrame.this, state,
             resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
             thread);
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // The shown set is posted before switching. If that fails, the check box flips back and
        // the error goes to the registered exception listeners or is rethrown.
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        classColorCheckBox.setSelected(!classColorCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(detailDataSet, detailTable, ex));
          return;
        } else {
          throw ex;
        }
      }

      // Spread mode shows detailTdDataSet over detailDataSet and registers it; plain mode detaches
      // it and shows the raw rows.
      if (classColorCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }

      pssInfoPanel.setDetailVisible(classColorCheckBox.isSelected());
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showRowStatus();
      showDetailStatus();
    }
  }

  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    /**
     * Only the spread view's navigation sends product info here; the plain set's listener checks
     * the opposite.
     */
    public void navigated(NavigationEvent ne) {
      if (classColorCheckBox.isSelected()) {
        sendPssEvent();
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet ds, ReadWriteRow crv) {
      // Without class and spec there is no product, so PROD_CODE is cleared instead of failing.
      if (crv.getString("PROD_CLS_CODE").length() == 0 ||
        crv.getString("SPEC_NUM").length() == 0) {
        ds.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }

      VariantHolder prodVhr = new VariantHolder();
      prodVhr.value = new TransientRecordSet();
      VariantHolder messageVhr = new VariantHolder();

      // The product is found by class, color, '#' plus spec number, and edition, within the
      // transfer restriction when one is set.
      Object[] specNumExpr = new Object[] {
          crv.getString("PROD_CLS_CODE"), crv.getString("COLOR_CODE"),
          "#" + crv.getString("SPEC_NUM"), crv.getString("EDITION")
      };

      try {
        if (!ProductHelper.getByNumberEr(bxiSelectCondition,
                         bxiSelectParams, specNumExpr,
                         false, null, prodVhr,
                         messageVhr)) {
          throw new Exception((String) messageVhr.value);
        }

        productRecord = ((RecordSet) prodVhr.value).getRecord(0);
        ds.getDataSet().setString("PROD_CODE",
                      productRecord.getField("PROD_CODE").
                      getString());
      } catch (Exception e) {
        throw new DataSetException(e.getMessage());
      }
    }
  }

  private class DocAttrDataSetLoadListener implements LoadListener {
    public void dataLoaded(LoadEvent e) {
      // docAttrDataSet is flagged as loading while the panel is refreshed, and finally resets the
      // flag.
      detailLoadings.put(docAttrDataSet, true);

      try {
        // Rows are copied into docAttrRecordSet and shown; an empty set shows no values.
        if (docAttrDataSet.getRowCount() > 0) {
          docAttrRecordSet.clear();
          DataSetHelper.saveToRecordSet(docAttrDataSet,
                          docAttrRecordSet, true,
                          null);
          propertyListPanel.load(docAttrRecordSet);
        } else {
          propertyListPanel.load(null);
        }
      } catch (Exception ex) {
      } finally {
        detailLoadings.put(docAttrDataSet, false);
      }
    }
  }

  /**
   * Per-type flags. Defaults: nothing required, RQD_CTRL SG and changeable, BXI off but
   * changeable, no fixed category.
   */
  class IbiTypeControl {
    String ibiType;

    boolean delivWarehReqd, rcvWarehReqd, tfReqd;
    String rqdCtrl;
    boolean rqdCtrlAlt;
    boolean bxiEnabled, bxiEnabledAlt;
    String prodCatId;

    IbiTypeControl() {
      reset();
    }

    void reset() {
      delivWarehReqd = false;
      rcvWarehReqd = false;
      rqdCtrl = "SG";
      tfReqd = false;
      rqdCtrlAlt = true;
      bxiEnabled = false;
      bxiEnabledAlt = true;
      prodCatId = "";
    }

    void load(String ibiType, DataSet ds) {
      this.ibiType = ibiType;

      reset();

      DataRow dr = new DataRow(ds, "IBI_TYPE");

      dr.setString("IBI_TYPE", ibiType);

      // An unknown or empty type keeps the defaults set by reset.
      if (!ds.locate(dr, 32)) {
        return;
      }

      delivWarehReqd = BoolStr.getBoolean(ds.getString("DELIV_WAREH_REQD"));
      rcvWarehReqd = BoolStr.getBoolean(ds.getString("RCV_WAREH_REQD"));
      tfReqd = BoolStr.getBoolean(ds.getString("TF_REQD"));
      rqdCtrl = ds.getString("RQD_CTRL");
      rqdCtrlAlt = BoolStr.getBoolean(ds.getString("RQD_CTRL_ALT"));
      bxiEnabled = BoolStr.getBoolean(ds.getString("BXI_ENABLED"));
      bxiEnabledAlt = BoolStr.getBoolean(ds.getString("BXI_ENABLED_ALT"));
      prodCatId = ds.getString("PROD_CAT_ID");
    }
  }

  private class MasterDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant value) {
      // Switching on clears the plain detail, switching off clears the box rows, so only one grid
      // holds lines.
      if (BoolStr.getBoolean(value.getString())) {
        detailDataSet.deleteAllRows();
      } else {
        altDetailDataSet.deleteAllRows();
      }

      // Switching on while the detail tab is selected moves to the box tab.
      if (BoolStr.getBoolean(value.getString()) &&
        detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(bxiDetailPanel);
      }

      showRowStatus();
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet ds, Column col, Variant value) {
      // The scope is refreshed only when a panel that needs it is visible; the check boxes refresh
      // it when they show one.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }

    public void validate(DataSet ds, Column col, Variant value) {
      // An empty number becomes null and clears the id and name.
      if (value.getString().length() == 0) {
        value.setNull(1);

        ds.setAssignedNull("DELIV_WAREH_ID");
        ds.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // The dialog pick is reused when its number matches; otherwise the number is looked up
        // within delivWarehTypes and replaced by the canonical number.
        if (delivWarehRecord == null ||
          !delivWarehRecord.getField("UNIT_NUM").getString().equals(value.
            getString())) {
          // non-selected or changed
          VariantHolder rsHolder = new VariantHolder();
          rsHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();

          try {
            if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                         value.toString(),
                         delivWarehTypes, true,
                         InternalIntentFrame.this,
                         rsHolder, messageHolder)) {
              throw new Exception((String) messageHolder.value);
            }

            delivWarehRecord = ((RecordSet) rsHolder.value).
                       getRecord(0);
            value.setString(delivWarehRecord.getField("UNIT_NUM").
                    getString());
          } catch (Exception e) {
            // Lookup failures are reported against the delivery number field.
            throw new DataAwareException(1004,
                e.getMessage(),
                col, delivWarehNumField);
          }
        }

        ds.setBigDecimal("DELIV_WAREH_ID",
                 delivWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("DELIV_WAREH_NAME",
               delivWarehRecord.getField("UNIT_NAME").getString());
        delivWarehRecord = null;
      }

      // Both input panels follow the delivery warehouse id, null when it is cleared.
      productInputPanel.setUnitId(masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"));
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column col) {
      boolean required = false;

      // In DELIVER or DELIVER AND RECEIVER mode the dialog filters by INTERNAL_INTENT_ADD for a
      // new row or INTERNAL_INTENT_MODIFY otherwise; other modes pass an empty privilege.
      if (deliveryMode.equals("DELIVER") ||
        deliveryMode.equals("DELIVER AND RECEIVER")) {
        required = true;
      }

      RecordSet userRs = SysOwnerUnitSelectDialog.select(InternalIntentFrame.this,
          ds.getBigDecimal("UNIT_ID"),
          delivWarehTypes, "WAREH_OF_DELIV_MODE", "ITOD", null, false,
          true,
          required ? ds.isEditingNewRow() ? "INTERNAL_INTENT_ADD" :
          "INTERNAL_INTENT_MODIFY" : "");

      if (userRs != null) {
        delivWarehRecord = userRs.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(delivWarehRecord.getField("UNIT_NUM").
                getString());
        return value;
      } else {
        return null;
      }
    }
  }

  protected void prepareReport() {
    VariantHolder message = new VariantHolder();

    // Printing is registered for this document number; failure aborts with the returned message.
    if (!DocPrintHelper.register("IBI", masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("IBI_NUM"), message)) {
      throw new RuntimeException((String) message.value);
    }
  }

  protected Object buildReportDataSource(String fileName) {
    // detailIndex is 1-based in the report properties: 1 means the first registered detail set.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("IBI", fileName, "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow masterRow, ReadRow oldRow) throws Exception {
    // Checks run in order and stop at the first failure; each exception names the widget to focus.
    if (masterRow.getString("IBI_TYPE").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("IBI_TYPE"), ibiTypeCombo);
    }

    if (masterRow.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("BXI_ENABLED"), bxiEnabledCombo);
    }

    if (masterRow.getString("RQD_CTRL").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("RQD_CTRL"), reqdCtrlCombo);
    }

    // tfReqd is from the type last loaded; the warehouse checks below reload it for this row's
    // type first.
    if (ibiTypeControl.tfReqd && masterRow.getString("TFR_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel)
        detailPane.setSelectedComponent(basicInfoPanel);

      throw new ColumnRequiredException(masterRow.getColumn("TFR_NUM"), tfrNumField);
    }

    ibiTypeControl.load(masterRow.getString("IBI_TYPE"), ibiTypeDataSet);
    if (ibiTypeControl.delivWarehReqd && masterRow.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
    }

    if (ibiTypeControl.rcvWarehReqd && masterRow.getString("RCV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_NUM"), textField);
    }

    // A delivery warehouse may not equal the receiving one.
    if (masterRow.getString("DELIV_WAREH_NUM").length() != 0
        && masterRow.getString("DELIV_WAREH_NUM").equals(masterRow.getString("RCV_WAREH_NUM"))) {
      throw new Exception(MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
          masterRow.getColumn("DELIV_WAREH_NUM").getCaption(),
          masterRow.getColumn("RCV_WAREH_NUM").getCaption()));
    }

    if (ordTypeRequired && masterRow.getString("ORD_TYPE").length() == 0) {
      if (detailPane.getSelectedComponent() != orderPanel)
        detailPane.setSelectedComponent(orderPanel);

      throw new ColumnRequiredException(masterRow.getColumn("ORD_TYPE"), ordTypeCombo);
    }
  }
  /**
   * Class record shared by the class custom edit, its validate, applyPrice, the box input and
   * batch; while set, the color validate skips.
   */
  private Record bxiRecord = null;
  /**
   * Color picked in the dialog; while set, the class validate skips.
   */
  private Record colorRecord = null;
  private Record editionRecord = null;

  private class DetailAssisInfoCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      // Showing the panel refreshes its warehouse scope and sends the current product.
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        refreshWarehouseScope();
        sendPssEvent();
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    @Override
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;
            
      // Without a class any product color can be picked; with one, only that class's colors.
      if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
        rs = ProductColorSelectDialog.select(
            InternalIntentFrame.this, null, false, false);
      } else {
        rs = ColorInProductSelectDialog.select(
            InternalIntentFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false); // $NON-NLS-1$                
      }
            
      if (rs != null) {
        colorRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(colorRecord.getField("COLOR_CODE").getString());
        return result;
      }

      return null;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column,
        Variant proposedVariant) throws RemoteException {
      // Skipped while product or class validation fills COLOR_ID, since those records define the
      // color.
      if (productRecord != null || bxiRecord != null) {
        return;
      }

      if (!proposedVariant.isNull()) {
        try {
          // A typed color needs a class, and the class/color pair is then looked up.
          if (colorRecord == null) {
            if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
              throw new ColumnRequiredException(dataSet
                  .getColumn("PROD_CLS_CODE")); // $NON-NLS-1$
            }

            VariantHolder rs = new VariantHolder();
            VariantHolder errmsgHolder = new VariantHolder();

            if (ProductColorHelper.get(new Object[] {
                dataSet.getBigDecimal("PROD_CLS_ID"), // $NON-NLS-1$
                proposedVariant.getBigDecimal() }, rs,
                errmsgHolder)) {
              colorRecord = ((RecordSet) rs.value).getRecord(0);
            } else {
              throw new RuntimeException((String) errmsgHolder.value);
            }
          }

          // A color picked before the class fills the class columns from the color record.
          if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
            dataSet.setBigDecimal("PROD_CLS_ID", //$NON-NLS-1$
                colorRecord.getField("PROD_CLS_ID").getNumber()); // $NON-NLS-1$
            dataSet.setString("PROD_CLS_CODE", //$NON-NLS-1$
                colorRecord.getField("PROD_CLS_CODE").getString()); // $NON-NLS-1$
            dataSet.setString("PROD_NAME", colorRecord //$NON-NLS-1$
                .getField("PROD_NAME").getString()); // $NON-NLS-1$
            dataSet.setString("SPEC_GRP_ID", colorRecord //$NON-NLS-1$
                .getField("SPEC_GRP_ID").getString()); // $NON-NLS-1$
            dataSet.setBigDecimal("QTY_DIGIT", colorRecord //$NON-NLS-1$
                .getField("QTY_DIGIT").getNumber()); // $NON-NLS-1$
          }

          // Edition is copied only when the color has one, non-null edition that differs from the
          // row's.
          String edition = BoolStr
              .getBoolean(colorRecord.getField("MULTI_EDITION").getString()) || colorRecord //$NON-NLS-1$
              .getField("EDITION").isNull() || colorRecord.getField("EDITION").getString() //$NON-NLS-1$ //$NON-NLS-2$
              .equals(dataSet.getString("EDITION")) ? null : colorRecord //$NON-NLS-1$
              .getField("EDITION").getString(); //$NON-NLS-1$
          if (edition != null) {
            dataSet.setString("EDITION", edition); //$NON-NLS-1$
          }
        } finally {
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column,
        Variant proposedVariant) {
      calcPriceFields(column);
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // Editions can only be picked once a class is set.
      if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
        return null;
      }

      RecordSet rs = EditionInProductSelectDialog.select(
          InternalIntentFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), // $NON-NLS-1$
          false);

      if (rs != null) {
        editionRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result
            .setString(editionRecord.getField("EDITION").getString()); //$NON-NLS-1$
        return result;
      }

      return null;
    }
  }

  private class DetailDataSetFnlPriceColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column,
        Variant proposedVariant) {
      // A final price edit runs both: discount and VAL, then tax and VAL.
      calcPriceFields(column);
      calcAmounts(column);
    }
  }

  private class DetailDataSetMkUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column,
        Variant proposedVariant) {
      calcAmounts(column);
    }
  }

  private class DetailDataSetNavigationListener implements
      NavigationListener {
    @Override
    public void navigated(NavigationEvent e) {
      // The plain set sends product info only in plain mode.
      if (!classColorCheckBox.isSelected()) {
        sendPssEvent();
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column,
        Variant proposedVariant) throws Exception {
      // Skipped when product code or color validation is setting the class.
      if (productRecord != null || colorRecord != null) {
        return;
      }

      String prodClsCode = proposedVariant.getString();

      // An empty class clears class columns, extensions, color and edition.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("PROD_NAME"); // $NON-NLS-1$
        dataSet.setAssignedNull("SPEC_GRP_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("QTY_DIGIT"); // $NON-NLS-1$
        DocProductClassColumnsExtender
            .clearExtendedColumnValues(docType, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("EDITION"); // $NON-NLS-1$
      } else {

        try {
          // A dialog pick avoids the lookup; otherwise the typed code is resolved within the
          // transfer restriction and replaced by the canonical code.
          if (bxiRecord == null) {
            VariantHolder rs = new VariantHolder();
            rs.value = new RecordSet[2];
            ((RecordSet[]) rs.value)[0] = new TransientRecordSet();

            VariantHolder errmsgHolder = new VariantHolder();

            if (ProductClassHelper.getEr(bxiSelectCondition,
                bxiSelectParams, prodClsCode, true, InternalIntentFrame.this,
                rs, errmsgHolder)) {
              bxiRecord = ((RecordSet[]) rs.value)[0]
                  .getRecord(0);

              prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString(); //$NON-NLS-1$
              proposedVariant.setString(prodClsCode);
            } else {
              throw new Exception((String) errmsgHolder.value);
            }
          }

          String prodCatId = masterDataSet.getString("PROD_CAT_ID"); // $NON-NLS-1$

          // The category check is a prefix match: category 01 accepts a class in 0102.
          if (prodCatId.length() != 0
              && !bxiRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatId)) { // $NON-NLS-1$
            throw new Exception(MessageFormat.format(resourceBundle
                .getString("MSG_UNMATCH_PROD_CAT_ID"), //$NON-NLS-1$
                new Object[] { proposedVariant.getString(),
                    prodCatId }));
          }

          dataSet.setBigDecimal("PROD_CLS_ID", //$NON-NLS-1$
              bxiRecord.getField("PROD_CLS_ID").getNumber()); // $NON-NLS-1$
                    
          // applyPrice runs while bxiRecord is set, which the TP price source reads.
          applyPrice(dataSet);

          dataSet.setString("PROD_NAME", bxiRecord.getField( //$NON-NLS-1$
              "PROD_NAME").getString()); // $NON-NLS-1$
          dataSet.setString("SPEC_GRP_ID", bxiRecord.getField( //$NON-NLS-1$
              "SPEC_GRP_ID").getString()); // $NON-NLS-1$
          dataSet.setBigDecimal("QTY_DIGIT", bxiRecord.getField( //$NON-NLS-1$
              "QTY_DIGIT").getNumber()); // $NON-NLS-1$
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docType, (StorageDataSet) dataSet, bxiRecord);

          // Color and edition are filled only when the class has exactly one of each.
          BigDecimal colorId = BoolStr
              .getBoolean(bxiRecord.getField("MULTI_COLOR").getString()) || bxiRecord.getField( //$NON-NLS-1$
              "COLOR_ID").isNull() ? null : bxiRecord.getField( //$NON-NLS-1$
              "COLOR_ID").getNumber(); //$NON-NLS-1$

          String edition = BoolStr
              .getBoolean(bxiRecord.getField("MULTI_EDITION").getString()) || bxiRecord.getField( //$NON-NLS-1$
              "EDITION").isNull() ? null : bxiRecord.getField( //$NON-NLS-1$
              "EDITION").getString(); //$NON-NLS-1$

          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId); //$NON-NLS-1$
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition); //$NON-NLS-1$
          }
        } finally {
          // bxiRecord is cleared even on failure.
          bxiRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;

      if ((rs = ProductClassSelectDialog
          .selectEr(InternalIntentFrame.this, bxiSelectCondition,
              bxiSelectParams, conditionTree, null, false,
              false)) != null) {
        // The picked class is cached for the validate that follows.
        bxiRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(bxiRecord.getField("PROD_CLS_CODE").getString()); //$NON-NLS-1$
        return result;
      }

      return null;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column,
        Variant proposedVariant) throws Exception {
      String prodCode = proposedVariant.getString();

      // An empty code clears every product column and extension.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("PROD_CLS_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("PROD_CLS_CODE"); // $NON-NLS-1$
        dataSet.setAssignedNull("PROD_NAME"); // $NON-NLS-1$
        dataSet.setAssignedNull("SPEC_GRP_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("QTY_DIGIT"); // $NON-NLS-1$
        DocProductClassColumnsExtender
            .clearExtendedColumnValues(docType, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("SPEC_ID"); // $NON-NLS-1$
        dataSet.setAssignedNull("EDITION"); // $NON-NLS-1$
      } else {
        if (productRecord == null) { // 输入模式下的触发;
          VariantHolder rs = new VariantHolder();
          rs.value = new TransientRecordSet();

          VariantHolder errmsgHolder = new VariantHolder();

          if (ProductHelper.getByNumberEr(bxiSelectCondition, bxiSelectParams,
              prodCode, true, InternalIntentFrame.this, rs,
              errmsgHolder)) {
            productRecord = ((RecordSet) rs.value).getRecord(0);

            prodCode = productRecord.getField("PROD_CODE").getString(); //$NON-NLS-1$
            proposedVariant.setString(prodCode);
          } else {
            throw new Exception((String) errmsgHolder.value);
          }
        }

        // The category prefix rule as for classes, then all product columns are copied.
        try {
          String prodCatId = masterDataSet.getString("PROD_CAT_ID"); // $NON-NLS-1$

          if (prodCatId.length() != 0
              && !productRecord.getField("PROD_CAT_ID").getString() // $NON-NLS-1$
                  .startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle
                .getString("MSG_UNMATCH_PROD_CAT_ID"), //$NON-NLS-1$
                new Object[] { proposedVariant.getString(),
                    prodCatId }));
          }

          dataSet.setBigDecimal("PROD_ID", productRecord.getField( //$NON-NLS-1$
              "PROD_ID").getNumber()); //$NON-NLS-1$
          dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField( //$NON-NLS-1$
              "PROD_CLS_ID").getNumber()); // $NON-NLS-1$
          dataSet.setString("PROD_CLS_CODE", productRecord.getField( //$NON-NLS-1$
              "PROD_CLS_CODE").getString()); // $NON-NLS-1$
          dataSet.setString("PROD_NAME", productRecord.getField( //$NON-NLS-1$
              "PROD_NAME").getString()); // $NON-NLS-1$
          dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField( //$NON-NLS-1$
              "QTY_DIGIT").getNumber()); // $NON-NLS-1$
          dataSet.setString("SPEC_GRP_ID", productRecord.getField( //$NON-NLS-1$
              "SPEC_GRP_ID").getString()); // $NON-NLS-1$
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              docType, (StorageDataSet) dataSet, productRecord);
          // COLOR_ID and PROD_CLS_CODE are set while productRecord is non-null, so their listeners
          // skip their own lookups.
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField( //$NON-NLS-1$
              "COLOR_ID").getNumber()); // $NON-NLS-1$
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField( //$NON-NLS-1$
              "SPEC_ID").getNumber()); // $NON-NLS-1$
          dataSet.setString("EDITION", productRecord.getField( //$NON-NLS-1$
              "EDITION").getString()); // $NON-NLS-1$
                    
          // In spread mode, prices come from the callers (detailBatch and the input panel).
          if (dataSet == detailDataSet && detailTable.getDataSet()==detailDataSet) { // 仅对单据行输入有效;
            applyPrice(dataSet);
          }
        } finally {
          productRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;

      if ((rs = ProductSelectDialog.selectEr(InternalIntentFrame.this,
          bxiSelectCondition, bxiSelectParams, conditionTree, null,
          false, false)) != null) {
        productRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(productRecord.getField("PROD_CODE").getString()); //$NON-NLS-1$
        return result;
      }

      return null;
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column,
        Variant proposedVariant) {
      calcAmounts(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column,
        Variant proposedVariant) {
      // Rounded half-up to QTY_DIGIT decimals: 0 digits turn 2.5 into 3. Negatives are refused
      // unless allowed.
      if (!proposedVariant.isNull()) {
        proposedVariant.setBigDecimal(proposedVariant.getBigDecimal() // $NON-NLS-1$
            .setScale(dataSet.getBigDecimal("QTY_DIGIT") // $NON-NLS-1$
                .intValue(), BigDecimal.ROUND_HALF_UP));

        if (!negativeBoxAllowed
            && proposedVariant.getBigDecimal().compareTo(
                BigDecimal.ZERO) < 0) {
          throw new DataSetException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                  new Object[] {
                      DataModel
                          .getDefault()
                          .getCaption(
                              "IBI_DTL.QTY"), 0 })); //$NON-NLS-1$
        }
      }
    }
  }

  private class DetailDataSetTaxColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column,
        Variant proposedVariant) {
      calcAmounts(column);
    }

    @Override
    public void validate(DataSet dataSet, Column column,
        Variant proposedVariant) throws Exception, DataSetException {
      // A cleared tax becomes 0 when VAL and TAX_RATE exist. A tax whose size reaches VAL's is
      // replaced by half of VAL: VAL 100 and TAX 120 give 50.
      if (proposedVariant.isNull()) {
        if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) { //$NON-NLS-1$ //$NON-NLS-2$                    
          proposedVariant.setBigDecimal(BigDecimal.ZERO);
        }
      } else if (proposedVariant.getBigDecimal().abs().compareTo(
          dataSet.getBigDecimal("VAL").abs()) >= 0) { //$NON-NLS-1$
        proposedVariant.setBigDecimal(new BigDecimal(dataSet
            .getBigDecimal("VAL").doubleValue() / 2)); //$NON-NLS-1$
      }
    }
  }

  private class DetailDataSetTaxRateColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column,
        Variant proposedVariant) {
      calcAmounts(column);
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void changed(DataSet dataSet, Column column,
        Variant proposedVariant) {
      calcPriceFields(column);
    }
  }
  /**
   * Spec picked by the blended-spec dialog, consumed by the BLK_SPEC_NUM validate.
   */
  private Record cachedSpecRecord = null;

  /**
   * DELIVER and RECEIVER check one warehouse, DELIVER AND RECEIVER needs both, any other mode
   * passes if either passes. The first argument is the privilege code.
   */
  private boolean canAccessWarehouse(String userId, VariantHolder<String> msgBuff) {
    if (deliveryMode.equals("DELIVER")) {
      return SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), msgBuff);
    } else if (deliveryMode.equals("RECEIVER")) {
      return SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("RCV_WAREH_ID"), msgBuff);
    } else if (deliveryMode.equals("DELIVER AND RECEIVER")) {
      if (SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), msgBuff) && SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("RCV_WAREH_ID"), msgBuff)) {
        return true;
      } else {
        return false;
      }
    } else {
      if (!SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("DELIV_WAREH_ID"), msgBuff) && !SysUserPaHelper.validate(null, userId, masterDataSet.getBigDecimal("RCV_WAREH_ID"), msgBuff)) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Days in the default date filter; stays -1 when the parameter is missing or invalid.
   */
  private int dateRangeDays = -1;

  @Override
  protected void initializeFilter(DataSet filterDataSet) {
    // With 7 days, TO_DATE is today and FROM_DATE is today minus 6, a range of 7 days counting
    // both ends.
    if (dateRangeDays > 0) {
      Calendar now = Calendar.getInstance();

      String name = "DOC_DATE#TO_DATE";

      if (filterDataSet.hasColumn(name) != null)
        filterDataSet.setDate(name, new Date(now.getTimeInMillis()));

      name = "DOC_DATE#FROM_DATE";

      if (filterDataSet.hasColumn(name) != null) {
        now.add(Calendar.DATE, -(dateRangeDays - 1));

        filterDataSet.setDate(name, new Date(now.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet recordSet;

    if ((recordSet = ProductSelectDialog.selectEr(this, bxiSelectCondition, bxiSelectParams, conditionTree,
        true, false)) != null) {
      // An empty new row is dropped, otherwise the current edit is posted, so the batch starts
      // clean.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      // Each picked product is inserted with QTY 1. In plain mode PROD_CODE's validation prices
      // it; in spread mode applyPrice runs here with productRecord set again.
      for (int i = 0; i < recordSet.recordCount(); ++i) {
        productRecord = recordSet.getRecord(i);

        detailDataSet.insertRow(false);

        detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());

        if (detailTable.getDataSet() == detailTdDataSet) {
          try {
            productRecord = recordSet.getRecord(i);
            applyPrice(detailDataSet);
          } catch (Exception e) {
            throw new DataSetException(e.getMessage());
          } finally {
            productRecord = null;
          }
        }

        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);

        detailDataSet.post();
      }

    }
  }

  private class MasterDataSetEditListener
      extends EditAdapter {

    @Override
    public void inserted( final DataSet dataSet ) {
      // A new document belongs to the session's owner unit.
      dataSet.setBigDecimal( "UNIT_ID", ( BigDecimal ) Consumer
          .getDefaultConsumer().getEnv( "OWNER_ID" ) );
      dataSet.setString( "UNIT_CODE", ( String ) Consumer
          .getDefaultConsumer().getEnv( "OWNER_CODE" ) );
      dataSet.setString( "UNIT_NAME", ( String ) Consumer
          .getDefaultConsumer().getEnv( "OWNER_NAME" ) );
      try {
        propertyListPanel.load( null );
      } catch ( final Exception ex ) {
        // Ignored
      }

      // With one business type it is chosen via invokeLater, after the insert event returns; the
      // type listener then fills its defaults.
      if ( ibiTypeDataSet.rowCount() == 1 ) {
        SwingUtilities.invokeLater( new Runnable() {

          @Override
          public void run() {
            dataSet.setString( "IBI_TYPE", ibiTypeDataSet
                .getString( "IBI_TYPE" ) );
          }

        } );
      }
    };

  }

  public InternalIntentFrame() {
    setBounds( 0, 0, 800, 600 );
    try {
      // initComponents errors are printed and construction continues.
      initComponents();
    } catch ( final Exception e ) {
      e.printStackTrace();
    }

    pack();

    propertyListPanel.propertiesPerRow = 2;
    // Any property edit marks the frame modified.
    propertyListPanel.addPropertyChangeListener( "propertyValue",
        new PropertyChangeListener() {
          @Override
          public void propertyChange( final PropertyChangeEvent event ) {
            setModified( true );
          }
        } );

    masterDataSet.addEditListener( new MasterDataSetEditListener() );

    // The panel reads quantities from detailDataSet; its listener merges picked products into the
    // plain detail.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
        detailDataSet, null, null );
    productInputPanel.listener = new ProductInputListener() {
      @Override
      public void input( final RecordSet include ) {
        // Ignored when the detail grid is read-only.
        if ( !detailTable.isEditable() ) {
          return;
        }

        if ( detailTable.isEditing() ) {
          detailTable.getCellEditor().stopCellEditing();
        }

        detailTable.getDataSet().post();

        final DataRow locateRow = new DataRow( detailDataSet,
            new String[] { "PROD_CODE" } );

        final boolean accumulative = productInputPanel
            .isAccumulative();
        final boolean overwrite = productInputPanel.isOverwrite();

        for ( int i = 0; i < include.recordCount(); i++ ) {
          productRecord = include.getRecord( i );

          final String prodCode = productRecord.getField( "PROD_CODE" ).getString();
          final BigDecimal boxQuantity = productRecord.getField( "QTY" ).getNumber();

          boolean located = false;

          locateRow.setString( "PROD_CODE", prodCode );

          // An existing code fails when neither mode is on; accumulate adds (5 + 3 = 8), overwrite
          // replaces (3).
          if ( detailDataSet.locate( locateRow, 32 ) ) {

            if ( !accumulative && !overwrite ) { // Neither accumulative nor
              // overwrite
              throw new DataSetException(
                  MessageFormat
                      .format(
                          DataModel.getDefault()
                              .getSentence( "MSG_OBJECT_HAS_EXISTED" ),
                          DataModel.getDefault()
                              .getCaption( "PRODUCT.PROD_CODE" ),
                          prodCode ) );
            }

            located = true;
            detailDataSet.editRow();
            detailDataSet
                .setBigDecimal(
                    "QTY",
                    accumulative ? detailDataSet.getBigDecimal(
                        "QTY" )
                        .add( boxQuantity ) : boxQuantity );
            detailDataSet.post();
            productRecord = null;

            detailDataSet.goToRow( detailDataSet.getRow() );
          }

          if ( !located ) { // A new product code
            BigDecimal[] priceFields = null;
            // A new product of the viewed spread row's class inherits its five price fields;
            // otherwise spread mode calls applyPrice, and plain mode prices through PROD_CODE's
            // validation.
            if ( detailTable.getDataSet() == detailTdDataSet
                && detailTdDataSet.getBigDecimal( "PROD_CLS_ID" ).equals(
                    productRecord.getField( "PROD_CLS_ID" ).getNumber() ) ) {
              priceFields = new BigDecimal[5];
              priceFields[0] = detailTdDataSet.getBigDecimal( "UNIT_PRICE" );
              priceFields[1] = detailTdDataSet.getBigDecimal( "DISC_RATE" );
              priceFields[2] = detailTdDataSet.getBigDecimal( "FNL_PRICE" );
              priceFields[3] = detailTdDataSet.getBigDecimal( "TAX_RATE" );
              priceFields[4] = detailTdDataSet.getBigDecimal( "MK_UNIT_PRICE" );
            }

            detailDataSet.insertRow( false );

            productRecord = include.getRecord( i );

            detailDataSet.setString( "PROD_CODE", prodCode );

            if ( priceFields != null ) {
              detailDataSet.setBigDecimal( "UNIT_PRICE", priceFields[0] );
              detailDataSet.setBigDecimal( "DISC_RATE", priceFields[1] );
              detailDataSet.setBigDecimal( "FNL_PRICE", priceFields[2] );
              detailDataSet.setBigDecimal( "TAX_RATE", priceFields[3] );
              detailDataSet.setBigDecimal( "MK_UNIT_PRICE", priceFields[4] );
            } else if ( detailTable.getDataSet() == detailTdDataSet ) {
              try {
                productRecord = include.getRecord( i );
                applyPrice( detailDataSet );
              } catch ( final Exception e ) {
                throw new DataSetException( e.getMessage() );
              }
            }

            detailDataSet.setBigDecimal( "QTY", boxQuantity );

            detailDataSet.post();

          }
        }
      }
    };

    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
        altDetailDataSet, null, null, null, null, null );
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      @Override
      public void input( final RecordSet include ) {
        if ( !bxiTable.isEditable() ) {
          return;
        }

        altDetailDataSet.post();

        // Box rows are matched on class, color, edition and eigen string, the same key as in
        // prepareData.
        final DataRow locateRow = new DataRow( altDetailDataSet, new String[] {
            "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" } );

        final boolean accumulative = productBxiInputPanel
            .isAccumulative();
        final boolean overwrite = productBxiInputPanel.isOverwrite();

        for ( int i = 0; i < include.recordCount(); i++ ) {
          bxiRecord = include.getRecord( i );

          final String prodClsCode = bxiRecord.getField( "PROD_CLS_CODE" ).getString();
          final BigDecimal colorId = bxiRecord.getField( "COLOR_ID" ).getNumber();
          final String colorCode = bxiRecord.getField( "COLOR_CODE" ).getString();
          final String edition = bxiRecord.getField( "EDITION" ).getString();
          final String egnStr = bxiRecord.getField( "EGN_STR" ).getString();

          final String satNum = bxiRecord.getField( "SAT_NUM" ).getString();
          final String blkSpecNum = bxiRecord.getField( "BLK_SPEC_NUM" ).getString();

          final BigDecimal boxQuantity = bxiRecord.getField( "BOX" ).getNumber();

          boolean located = false;

          locateRow.setString( "PROD_CLS_CODE", prodClsCode );
          locateRow.setBigDecimal( "COLOR_ID", colorId );
          locateRow.setString( "EDITION", edition );
          locateRow.setString( "EGN_STR", egnStr );

          if ( altDetailDataSet.locate( locateRow, 32 ) ) {

            if ( !accumulative && !overwrite ) { // Neither accumulative nor
              // overwrite
              throw new DataSetException(
                  MessageFormat
                      .format(
                          DataModel.getDefault()
                              .getSentence( "MSG_OBJECT_HAS_EXISTED" ),
                          DataModel.getDefault().getCaption( "BXI" ),
                          prodClsCode + colorCode + edition
                              + egnStr ) );
            }

            located = true;
            altDetailDataSet.editRow();
            altDetailDataSet.setBigDecimal( "BOX", accumulative ? altDetailDataSet
                .getBigDecimal( "BOX" ).add( boxQuantity ) : boxQuantity );
            altDetailDataSet.post();

            altDetailDataSet.goToRow( altDetailDataSet.getRow() );
          }

          if ( !located ) { // A new product
            altDetailDataSet.insertRow( false );

            bxiRecord = include.getRecord( i );

            altDetailDataSet.setString( "PROD_CLS_CODE", prodClsCode );

            bxiRecord = include.getRecord( i );

            altDetailDataSet.setString( "PROD_CLS_CODE", prodClsCode );
            altDetailDataSet.setBigDecimal( "COLOR_ID", colorId );
            altDetailDataSet.setString( "EDITION", edition );
            altDetailDataSet.setString( "EGN_STR", egnStr );

            // A SAT number fills quantities through the SAT listener, a blended spec through its
            // listener; otherwise EGN_STR is spread into the QTY columns.
            if ( satNum.length() > 0 ) {
              altDetailDataSet.setString( "SAT_NUM", satNum );
            } else if ( blkSpecNum.length() > 0 ) {
              altDetailDataSet.setString( "BLK_SPEC_NUM", blkSpecNum );
            } else {
              SpecHelper.fillInEigenString( egnStr,
                  altDetailDataSet, "QTY", true );
            }

            altDetailDataSet.setBigDecimal( "BOX", boxQuantity );

            altDetailDataSet.post();

          }
        }
      }
    };

  }

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    // The box set gets the box actions and row-count label; the property set is registered last
    // with none.
    detailDataSets.add( altDetailDataSet );
    detailNewActions.put( altDetailDataSet, bxiNewAction );
    detailBatchActions.put( altDetailDataSet, bxiBatchAction );
    detailDeleteActions.put( altDetailDataSet, bxiDeleteAction );
    detailClearActions.put( altDetailDataSet, bxiClearAction );
    detailRowCountLabels.put( altDetailDataSet, rowCountLabel );

    detailDataSets.add( docAttrDataSet );
  }

  @Override
  protected Object prepareData()
      throws Exception {
    // Keys: UNIT_ID and IBI_NUM for the master, PROD_CODE for lines, and class, color, edition and
    // EGN_STR for boxes.
    entityClass = InternalIntent.class;
    keyColumns = new String[] { "UNIT_ID", "IBI_NUM" };
    detailKeyColumns.put( detailDataSet, new String[] { "PROD_CODE" } );
    detailKeyColumns.put( altDetailDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
        "EGN_STR" } );

    try {
      dateRangeDays = new Integer( SysParameterHelper
          .getValue( "DEFAULT_DAYS_IN_DOC_FILTER" ) );
    } catch ( final Exception e ) {
      // Ignored
    }

    // Sixteen slots; 13 and 14 stay null unless their attribute codes are configured.
    final Object[] data = new Object[16];

    data[0] = SysCodeHelper.getRecordSet( "BOOLEAN" );
    data[1] = SysCodeHelper.getRecordSet( "IBI_PROG" );
    data[2] = SysCodeHelper.getRecordSet( "RQD_CTRL" );
    data[3] = BusinessTypeHelper.getByUserDocType( null, "IBI" );
    data[4] = ColorHelper.getRecordSet();
    data[5] = SpecHelper.getRecordSet();
    data[6] = SpecHelper.getSpecValues();
    data[7] = SpecHelper.getSpecCaptions();
    data[8] = SpecHelper.getDefaultSpecNumber();
    data[9] = SysCodeHelper.getRecordSet( "EDITION" );
    data[10] = ProductCategoryHelper.getRecordSet();

    data[11] = SysCodeHelper.getRecordSet( "ORD_TYPE" );
    data[12] = SatHelper.getRecordSet();

    attrCodes = SysParameterHelper.getValue( "IBI_ATTRIBUTES" );
    if ( attrCodes != null && attrCodes.length() > 0 ) {
      for ( final String attrCode : attrCodes.split( ";" ) ) {
        if ( attrCode.equals( "IBC_ATTR_1" ) ) {
          data[13] = SysCodeHelper.getRecordSet( ownerId,
              attrCode );
        } else if ( attrCode.equals( "IBC_ATTR_2" ) ) {
          data[14] = SysCodeHelper.getRecordSet( ownerId,
              attrCode );
        }
      }
    }

    data[15] = DocAttributeDefinitionHelper.getRecordSet( "IBI" );

    negativeBoxAllowed = BoolStr.getBoolean( new PatternedCodeTable( SysParameterHelper
        .getValue( "DOC_NEGATIVE_QUANTITY_ALLOWED" ) ).get( new String[] { "IBI" }, null ) );

    deliverStockLimit = new PatternedCodeTable( SysParameterHelper
        .getValue( "PRODUCT_INPUT_STOCK_LIMIT" ) ).get( new String[] { "IBI" }, null );
    productBxiInputStockLimit = new PatternedCodeTable( SysParameterHelper
        .getValue( "PRODUCT_BXI_INPUT_STOCK_LIMIT" ) )
        .get( new String[] { "IBI" }, null );

    // WH|SH becomes WH;SH; an empty value becomes WH.
    delivWarehTypes = new PatternedCodeTable( SysParameterHelper
        .getValue( "DELIVERABLE_WAREHOUSE_TYPES" ) ).get( new String[] { "IBI" }, null );
    if ( delivWarehTypes != null && delivWarehTypes.length() > 0 ) {
      delivWarehTypes = delivWarehTypes.replaceAll( "\\|", ";" );
    } else {
      delivWarehTypes = "WH";
    }

    rcvWarehTypes = receivWarehTypes = new PatternedCodeTable( SysParameterHelper
        .getValue( "RECEIVABLE_WAREHOUSE_TYPES" ) ).get( new String[] { "IBI" }, null );
    if ( receivWarehTypes != null && receivWarehTypes.length() > 0 ) {
      receivWarehTypes = receivWarehTypes.replaceAll( "\\|", ";" );
    } else {
      receivWarehTypes = "WH";
    }
    rcvWarehTypes = receivWarehTypes;

    receiverWarehNum = SysParameterHelper.getValue( "USER_DEFAULT_WAREHOUSE_NUMBER" );

    productFreezeAtWrong = BoolStr.getBoolean( new PatternedCodeTable(
        SysParameterHelper.getValue( "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA" ) ).get(
        new String[] { "IBI" }, null ) );

    bxiFreezeAtWrong = BoolStr.getBoolean( new PatternedCodeTable(
        SysParameterHelper
            .getValue( "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA" ) ).get(
        new String[] { "IBI" }, null ) );

    bxiUnitColumnsVisible = BoolStr.getBoolean( new PatternedCodeTable(
        SysParameterHelper.getValue( "DOC_BXI_UNIT_VISIBLE" ) ).get(
        new String[] { "IBI" }, null ) );

    freeProductBxiEnabled = BoolStr.getBoolean(
        new PatternedCodeTable( SysParameterHelper.getValue( "FREE_PRODUCT_BXI_ENABLED" ) )
            .get( new String[] { "IBI" }, null ) );

    bulkBxiEnabled = bulkProductBxiEnabled = BoolStr.getBoolean(
        new PatternedCodeTable( SysParameterHelper.getValue( "BULK_PRODUCT_BXI_ENABLED" ) )
            .get( new String[] { "IBI" }, null ) );

    bxiDisplayMode = new PatternedCodeTable( SysParameterHelper
        .getValue( "PRODUCT_BXI_DISPLAY_MODE" ) ).get( new String[] { "IBI" }, null );
    if ( bxiDisplayMode == null ) {
      bxiDisplayMode = "";
    }

    taxDirectlyEditable = BoolStr.getBoolean( SysParameterHelper
        .getValue( "DOC_TAX_DIRECTLY_EDITABLE" ) );
    // DOC_NUMBER_EDITABLE decides the document number field's editability through
    // masterComponents.
    masterComponents.put( docNumberField, BoolStr.getBoolean( new PatternedCodeTable(
        SysParameterHelper.getValue( "DOC_NUMBER_EDITABLE" ) ).get( new String[] { "IBI" },
        null ) ) );

    docType = ibiUserDefinedCategoryName = DocProductClassColumnsExtender.getFormula( "IBI" );

    dataCollectorDevice = new PatternedCodeTable(
        SysParameterHelper.getValue( "DATA_COLLECTOR_DEVICE" ) ).get( new String[] { "DOC_DTL" }, null );
    dataCollectorFormatFile = new PatternedCodeTable(
        SysParameterHelper.getValue( "DATA_COLLECTOR_FORMAT_FILE" ) ).get( new String[] { "DOC_DTL" },
        null );

    boxCodeMatchingRule = SysParameterHelper.getValue( "BOX_CODE_MATCHING_RULE" );

    // Compiled once; the import action matches scanned codes against it.
    boxCodePattern = Pattern.compile( boxCodeMatchingRule );

    pssWarehouseScope = new PatternedCodeTable( SysParameterHelper
        .getValue( "PSS_WAREHOUSE_SCOPE" ) ).get( new String[] { "IBC" }, null );
    if ( pssWarehouseScope == null || pssWarehouseScope.length() == 0 ) {
      pssWarehouseScope = "C";
    }

    return data;
  }

  /**
   * applyPrice cache: the warehouse and class of the last lookup with their prices.
   */
  private BigDecimal lastWarehId = null;
  private BigDecimal lastProdClsId = null;
  private PriceValue currentPrice = null;
  private PriceValue markPrice = null;

  @Override
  protected void validateDetail(DataSet ds, ReadWriteRow row, ReadRow masterRow) throws Exception {
  // Plain lines need code, prices, rates and quantity; each failure switches to the detail tab.
  if (ds == detailDataSet) {
    if (row.getString("PROD_CODE").length() == 0) {
    if (detailPane.getSelectedComponent() != detailPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("PROD_CODE"), detailTable);        
    }
      
    if (row.isNull("UNIT_PRICE")) {
    if (detailPane.getSelectedComponent() != detailPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), detailTable);        
    }
      
    if (row.isNull("FNL_PRICE")) {
    if (detailPane.getSelectedComponent() != detailPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("FNL_PRICE"), detailTable);        
    }
      
    if (row.isNull("DISC_RATE")) {
    if (detailPane.getSelectedComponent() != detailPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("DISC_RATE"), detailTable);        
    }
      
    if (row.isNull("TAX_RATE")) {
    if (detailPane.getSelectedComponent() != detailPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("TAX_RATE"), detailTable);        
    }
      
    if (row.isNull("QTY")) {
    if (detailPane.getSelectedComponent() != detailPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);        
    }
      
    // A new row always gets MAX_LINE_NUM + 1, as does any row without a line number; ROW_NUM is
    // set only when missing.
    if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
    row.setBigDecimal("LINE_NUM", ds.getBigDecimal("MAX_LINE_NUM").
      add(BigDecimal.ONE));
    }
      
    if (row.isNull("ROW_NUM")) {
    row.setBigDecimal("ROW_NUM", ds.getBigDecimal("MAX_ROW_NUM").
      add(BigDecimal.ONE));
    }
      
    DocChecker.validatePrice(row, null);
  }
  else if (ds == altDetailDataSet) {
    if (row.getString("PROD_CLS_CODE").length() == 0) {
    if (detailPane.getSelectedComponent() != bxiDetailPanel) {
      detailPane.setSelectedComponent(bxiDetailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), bxiTable);        
    }
      
    if (row.isNull("COLOR_ID")) {
    if (detailPane.getSelectedComponent() != bxiDetailPanel) {
      detailPane.setSelectedComponent(bxiDetailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), bxiTable);        
    }
      
    if (row.isNull("UNIT_PRICE")) {
    if (detailPane.getSelectedComponent() != bxiDetailPanel) {
      detailPane.setSelectedComponent(bxiDetailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"), bxiTable);        
    }
      
    if (row.isNull("TAX_RATE")) {
    if (detailPane.getSelectedComponent() != bxiDetailPanel) {
      detailPane.setSelectedComponent(bxiDetailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("TAX_RATE"), bxiTable);        
    }
      
    if (row.isNull("BOX")) {
    if (detailPane.getSelectedComponent() != bxiDetailPanel) {
      detailPane.setSelectedComponent(bxiDetailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);        
    }
      
    // With free boxes off, a box row must have a SAT.
    if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
    throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);        
    }
      
    // Without SAT, the eigen string is computed from the QTY columns; with one, the stored string
    // is stripped of its owner part.
    String eigenStr = "";
    if (row.isNull("SAT_ID")) {
    eigenStr = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY");
    }
    else {
    eigenStr = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
    }
      
    if (eigenStr.length() == 0) {
    if (detailPane.getSelectedComponent() != bxiDetailPanel) {
      detailPane.setSelectedComponent(bxiDetailPanel);
    }
    throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);        
    }
      
    // UNIT_QTY is the pieces per box, the total of the QTY columns.
    row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      
    // Rows without a blended spec get EGN_STR rewritten; free rows must pass checkFreeBxi, and
    // owner binding applies when its flag is on.
    if (row.isNull("BLK_SPEC_ID")) {
    if (row.isNull("SAT_ID")) {
      SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
      if (ownerBindFree) {
      eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, 
        (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));  
      }
    }
    else if (ownerBindSat) {
      eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, 
      (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));  
    }
        
    row.setString("EGN_STR", eigenStr);
    }
      
    DocChecker.validatePrice(row, null);
  }
  }

  private void applyPrice(DataSet ds) throws Exception {
  // Prices are for the receiving warehouse, GLOBAL_ID without one, and the owner unit.
  BigDecimal warehId = masterDataSet.isNull("RCV_WAREH_ID") ? 
    Global.GLOBAL_ID : masterDataSet.getBigDecimal("RCV_WAREH_ID");
    
  BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
    
  BigDecimal currId = masterDataSet.getBigDecimal("UNIT_ID");
    
  VariantHolder entryHolder = new VariantHolder();
    
  // The lookup is skipped when warehouse and class match the last call and a price is cached: a
  // second class-7 row in warehouse 3 reuses it.
  if (!warehId.equals(lastWarehId) || !prodClsId.equals(lastProdClsId)
    || currentPrice == null) {
    VariantHolder priceHolder = new VariantHolder();
    // TP: list price as unit and final price, discount 1, tax 0; market price fetched below.
    if (ibiPriceSource.trim().equals("TP")) {
    currentPrice = new PriceValue();
    currentPrice.unitPrice = productRecord != null ? productRecord.getField("LST_PRICE").getNumber() : bxiRecord.getField("LST_PRICE").getNumber();
    currentPrice.finalPrice = productRecord != null ? productRecord.getField("LST_PRICE").getNumber() : bxiRecord.getField("LST_PRICE").getNumber();
    currentPrice.discountRate = BigDecimal.ONE;
    currentPrice.taxRate = BigDecimal.ZERO;
    markPrice = null;
    }
    else {
    // Otherwise the retail price service gives current and market price, with tax forced to 0.
    if ((new RMIProxy(Consumer.getDefaultConsumer().
      getSession())).newStub(RetailPrice.class).get(currId, warehId, 
      "PB", prodClsId, priceHolder, entryHolder)) {
      currentPrice = (PriceValue)priceHolder.value;
      currentPrice.taxRate = BigDecimal.ZERO;
    }
    else {
      currentPrice = null;
    }
        
    markPrice = currentPrice;
    }
      
    if (markPrice == null) {
    if ((new RMIProxy(Consumer.getDefaultConsumer().
      getSession())).newStub(RetailPrice.class).get(currId, warehId, 
      "PB", prodClsId, priceHolder, entryHolder)) {
      markPrice = (PriceValue)priceHolder.value;
    }
    }
  }
    
  lastWarehId = warehId;
  lastProdClsId = prodClsId;
    
  // A failed lookup leaves the row's price fields unchanged.
  if (currentPrice != null) {
    ds.setBigDecimal("UNIT_PRICE", currentPrice.unitPrice);
    ds.setBigDecimal("DISC_RATE", currentPrice.discountRate);
    ds.setBigDecimal("FNL_PRICE", currentPrice.finalPrice);
    ds.setBigDecimal("TAX_RATE", currentPrice.taxRate);
  }
    
  if (markPrice != null) {
    ds.setBigDecimal("MK_UNIT_PRICE", markPrice.finalPrice);
  }
  }  

  private void calcPriceFields(Column column) {
  if (priceColumn != null) {
    return;
  }
    
  priceColumn = column.getColumnName();
    
  try {
    DataSet ds = column.getDataSet();
      
    // UNIT_PRICE 100 and DISC_RATE 0.8 give FNL_PRICE 80; its listener then reaches calcAmounts
    // for VAL and TAX.
    if (priceColumn.equals("UNIT_PRICE") || priceColumn.equals("DISC_RATE")) {
    if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
      ds.setAssignedNull("FNL_PRICE");
    }
    else {
      // Computed in double and converted back, so results carry binary rounding.
      ds.setBigDecimal("FNL_PRICE", new BigDecimal(
        ds.getBigDecimal("UNIT_PRICE").doubleValue() * 
        ds.getBigDecimal("DISC_RATE").doubleValue()));
    }
    }
      
    // A final price derives the discount (60 / 80 = 0.75), or becomes the unit price with discount
    // 1 when that is missing or 0. VAL is FNL_PRICE × QTY.
    if (priceColumn.equals("FNL_PRICE")) {
    if (ds.isNull("FNL_PRICE")) {
      ds.setAssignedNull("UNIT_PRICE");
      ds.setAssignedNull("DISC_RATE");
    }
    else if (ds.isNull("UNIT_PRICE") || 
      ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0.0) {
      ds.setBigDecimal("UNIT_PRICE", ds.getBigDecimal("FNL_PRICE"));
      ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
    }
    else {
      ds.setBigDecimal("DISC_RATE", new BigDecimal(
        ds.getBigDecimal("FNL_PRICE").doubleValue() / 
        ds.getBigDecimal("UNIT_PRICE").doubleValue()));
    }
        
    if (!ds.isNull("QTY")) {
      ds.setBigDecimal("VAL", new BigDecimal(
        ds.getBigDecimal("FNL_PRICE").doubleValue() * 
        ds.getBigDecimal("QTY").doubleValue()));
    }
    }
  }
  finally {
    priceColumn = null;
  }
  }

  private void calcAmounts(Column column) {
  if (calcColumn != null) {
    return;
  }
    
  DataSet ds = column.getDataSet();
    
  // Without quantity every amount is nulled; the guard is not yet set at this point.
  if (ds.isNull("QTY")) {
    ds.setAssignedNull("VAL");
    ds.setAssignedNull("TAX");
    ds.setAssignedNull("MKV");
    return;
  }
    
  try {
    calcColumn = column.getColumnName();
          
    if (calcColumn.equals("QTY") || calcColumn.equals("FNL_PRICE"))  {
    if (ds.isNull("FNL_PRICE")) {
      ds.setAssignedNull("VAL");       
    }
    else {
      ds.setBigDecimal("VAL", new BigDecimal(
        ds.getBigDecimal("FNL_PRICE").doubleValue() * 
        ds.getBigDecimal("QTY").doubleValue()));
    }
    }
      
    if (calcColumn.equals("QTY") || 
      calcColumn.equals("TAX_RATE") || calcColumn.equals("FNL_PRICE")) {
    if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
      ds.setAssignedNull("TAX");
    }
    else {
      // VAL includes tax: 113 at rate 0.13 gives 113 / 1.13 × 0.13 = 13.
      ds.setBigDecimal("TAX", new BigDecimal(
        ds.getBigDecimal("VAL").doubleValue() / 
        (1.0 + ds.getBigDecimal("TAX_RATE").doubleValue()) * 
        ds.getBigDecimal("TAX_RATE").doubleValue()));
    }
    }

    // An edited tax sets the rate from the net part: 13 / (113 − 13) = 0.13.
    if (calcColumn.equals("TAX")) {
    ds.setBigDecimal("TAX_RATE", new BigDecimal(
      ds.getBigDecimal("TAX").doubleValue() / 
      ds.getBigDecimal("VAL").subtract(ds.getBigDecimal("TAX")).doubleValue()));
    }
      
    // 计算市价
    if (calcColumn.equals("QTY") || calcColumn.equals("MK_UNIT_PRICE"))  {
    // MKV is MK_UNIT_PRICE × QTY: 12 × 5 = 60.
    if (ds.isNull("MK_UNIT_PRICE")) {
      ds.setAssignedNull("MKV");       
    }
    else {
      ds.setBigDecimal("MKV", new BigDecimal(
        ds.getBigDecimal("MK_UNIT_PRICE").doubleValue() * 
        ds.getBigDecimal("QTY").doubleValue()));
    }
    }
  }
  finally {
    calcColumn = null;
  }
  }

  private void clearReqDates(Column column) {
  DataSet ds = column.getDataSet();
    
  // SG, where only the master date is usable, clears line dates in both grids with events off; PD
  // clears the master date.
  if (ds.getString("RQD_CTRL").equals("SG")) {
    detailDataSet.enableDataSetEvents(false);
    try {
    detailDataSet.first();
    // Every row of each set is cleared, the last one included.
    for (int i = 0; i < detailDataSet.getRowCount(); i++) {
      detailDataSet.goToRow(i);
      detailDataSet.setAssignedNull("REQD_DATE");
    }
    }
    finally {
    detailDataSet.enableDataSetEvents(true);
    }
      
    altDetailDataSet.enableDataSetEvents(false);
    try {
    altDetailDataSet.first();
    for (int i = 0; i < altDetailDataSet.getRowCount(); i++) {
      altDetailDataSet.goToRow(i);
      altDetailDataSet.setAssignedNull("REQD_DATE");
    }
    }
    finally {
    altDetailDataSet.enableDataSetEvents(true);
    }

  }
  else if (ds.getString("RQD_CTRL").equals("PD")) {
    ds.setAssignedNull("REQD_DATE");
  }
  }

  private void runIntentAction(final Action action) {
    // Selection and cursor are captured on the event thread before the worker starts.
    final int[] selectedRows = listTable.getSelectedRows();
    final long masterRow = masterDataSet.getInternalRow();
    final long[] rowIds = 
      selectedRows.length > 1 ? new long[selectedRows.length] : null;
		
    worker.setWorker(new WireWorker.Worker() {
    @SuppressWarnings("unchecked")
    public Object work() throws Throwable {
    String s = "";
        
    // The action's class picks the method name, invoked reflectively with (Object, VariantHolder,
    // VariantHolder).
    if (action instanceof ConfirmAction) {
      s = "confirm";
    }
    else if (action instanceof RedoAction) {
      s = "redo";
    }
    else if (action instanceof CheckAction) {
      s = "check";
    }
    else if (action instanceof UncheckAction) {
      s = "uncheck";
    }
    else if (action instanceof SuspendAction) {
      s = "suspend";
    }
    else if (action instanceof ResumeAction) {
      s = "resume";
    }
    else if (action instanceof AbolishAction) {
      s = "abolish";
    }
        
    Method m = InternalIntent.class.getMethod(s, new Class[] {
      Object.class, VariantHolder.class, VariantHolder.class
    });
        
    InternalIntent intent = (new RMIProxy(Consumer.
      getDefaultConsumer().getSession())).newStub(InternalIntent.class);
        
    VariantHolder route = new VariantHolder();
    VariantHolder result = new VariantHolder();
        
    if (rowIds != null) {
      boolean masterLoading = InternalIntentFrame.this.masterLoading;
      InternalIntentFrame.this.masterLoading = true;
          
      masterDataSet.enableDataSetEvents(false);
          
      Object[] superResult = new Object[rowIds.length];
          
      try {	        		
        for (int i=0; i < rowIds.length; i++) {
        masterDataSet.goToRow(selectedRows[i]);
        // Internal row ids let the hook revisit the same rows.
        rowIds[i] = masterDataSet.getInternalRow();
              
        // Each call gets three record slots with slot 0 ready, the reply loadEntity reads.
        RecordSet[] recordSets = new RecordSet[3];
        recordSets[0] = new TransientRecordSet();
        result.value = recordSets;
              
          // A false return aborts with the route message.
          if (!(Boolean)m.invoke(intent, buildKey(), result, route)) {
            throw new RemoteException((String)route.value);
          }
              
          superResult[i] = result.value;
      }
        		
        return superResult;
      }
      finally {
      masterDataSet.goToInternalRow(masterRow);
      InternalIntentFrame.this.masterLoading = masterLoading;	          
      masterDataSet.enableDataSetEvents(true);
      }
    }
    else {
      RecordSet[] recordSets = new RecordSet[3];
      recordSets[0] = new TransientRecordSet();
          
      result.value = recordSets;
          
      if (!(Boolean)m.invoke(intent, buildKey(), result, route)) {
        throw new RemoteException((String)route.value);
      }
        	
      return result.value;
    }
    }
  });
    
  worker.setHook(new WireWorker.Hook() {
    public void hook(Object result) {
    // The hook clears itself, reloads each affected row from its reply, then refreshes status.
    worker.setHook(null);
        
    if (rowIds != null) {
      boolean masterLoading = InternalIntentFrame.this.masterLoading;
      InternalIntentFrame.this.masterLoading = true;
          
      masterDataSet.enableDataSetEvents(false);
        	
      try {	        		
        for (int i=0; i < rowIds.length; i++) {
        masterDataSet.goToInternalRow(rowIds[i]);
        RecordSet[] recordSets = (RecordSet[])((Object[])result)[i];
        loadEntity(recordSets);
      }
      }
      finally {
      masterDataSet.goToInternalRow(masterRow);
      InternalIntentFrame.this.masterLoading = masterLoading;
      masterDataSet.enableDataSetEvents(true);
      }
    } else {  
      loadEntity((RecordSet[])result);
    }
        
    showStatus();        
    }
  });
    
  worker.start();
  }

  private JdbLabel basicTtlLabel;

  private JPanel footerFillerPanel;


  private void refreshExternalRestriction() {
    // No transfer leaves products unrestricted. A transfer gives condition TFR with its number,
    // PREELECTED T and the receiving warehouse as PTP_ID; the map is reused.
    if (masterDataSet.getString("TFR_NUM").length() == 0) {
      bxiSelectCondition = null;
      bxiSelectParams = null;
    }
    else {
      bxiSelectCondition = "TFR";

      if (bxiSelectParams == null) {
        bxiSelectParams = new HashMap<>();
      }
      else {
        bxiSelectParams.clear();
      }
      bxiSelectParams.put("TFR_NUM", masterDataSet.getString("TFR_NUM"));
      bxiSelectParams.put("PREELECTED", "T");
      if (!masterDataSet.isNull("RCV_WAREH_ID")) {
        bxiSelectParams.put("PTP_ID",
                            masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      }

    }
    productInputPanel.setExternalRestriction(bxiSelectCondition,
                                             bxiSelectParams);
    productBxiInputPanel.setExternalRestriction(bxiSelectCondition,
        bxiSelectParams);
  }

  private void refreshWarehouseScope() {
    boolean needToChangeWarehouses = false;

    BigDecimal delivWarehId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
      delivWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    }
    BigDecimal rcvWarehId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("RCV_WAREH_ID")) {
      rcvWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
    }

    // The first call adds the company and builds the scope; later calls rebuild only when a
    // warehouse id changed and the mode is not C.
    if ( (pssInfoPanel.getUnitScope().recordCount() == 0)) {
      pssInfoPanel.addCompany(ownerId);
      needToChangeWarehouses = true;
    }
    else {
      if ( (delivWarehId.compareTo(this.lastDelivWarehId) != 0) ||
          (rcvWarehId.compareTo(this.lastRcvWarehId) != 0)) {
        if (!pssWarehouseScope.equals("C")) {
          needToChangeWarehouses = true;
        }

      }
    }

    if (needToChangeWarehouses) {
      pssInfoPanel.removeWarehouses(ownerId);
      // W, or D with both warehouses set, limits the scope to the row's warehouses; otherwise the
      // owner's warehouses are used.
      if (pssWarehouseScope.equals("W") ||
          (pssWarehouseScope.equals("D") && (!masterDataSet.isNull(
          "DELIV_WAREH_ID") && !masterDataSet.isNull("RCV_WAREH_ID")))) {
        java.util.ArrayList list = new java.util.ArrayList();
        if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
          list.add(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        }
        if (!masterDataSet.isNull("RCV_WAREH_ID")) {
          list.add(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        }
        pssInfoPanel.addWarehouses(( (BigDecimal[]) list.toArray(new
            BigDecimal[] {})));
      }
      else {
        pssInfoPanel.addWarehouses(ownerId);
      }
      // Both input panels take the new scope and, when a row exists, the delivery warehouse as
      // their unit.
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
      if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
          !masterDataSet.isNull("DELIV_WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal(
            "DELIV_WAREH_ID"));
      }
    }
    this.lastDelivWarehId = delivWarehId;
    this.lastRcvWarehId = rcvWarehId;
  }

  /**
   * 物流信息面板
   * 发送信息后，信息面板更新内容
   */
  private void sendPssEvent() {
    if (assisInfoCheckBox.isSelected()) {
      java.util.HashMap map = new java.util.HashMap();
      // Spread mode sends class, color and edition; plain mode sends the product id.
      if (classColorCheckBox.isSelected()) {
        map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailTdDataSet.getString("EDITION"));
      }
      else {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(map);
    }
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    // Each navigation re-derives the transfer restriction for the new row.
    refreshExternalRestriction();

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshWarehouseScope();
    }

  }

  @Override
  protected void afterCancel() {
    super.afterCancel();

    refreshExternalRestriction();

    // Unsaved property edits are undone from the values stored at the last save.
    try {
      if(propertyListPanel.isModified())
        propertyListPanel.load(propertyRecords);
    } catch (Exception e) {
    }

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshWarehouseScope();
    }
  }

  private boolean confirmClearDetail(String caption) {
    boolean result = true;

    // Asks only when a grid has rows: yes empties both and returns true, no returns false.
    if (detailDataSet.getRowCount() > 0
        || altDetailDataSet.getRowCount() > 0) {
      int choice =
          JOptionPane.showConfirmDialog(this, java.text.MessageFormat.format(
          DataModel.getDefault().getSentence(
          "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), new Object[] {
          caption}),
                                        getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);
      if(choice!=JOptionPane.YES_OPTION) {
        return false;
      }
      else {
        detailDataSet.deleteAllRows();
        altDetailDataSet.deleteAllRows();
      }
    }

    return result;
  }

  protected boolean beforeSave() {
    try {
      // Changed properties are synced into docAttrDataSet, unchanged ones verified; failures show
      // the property tab and abort the save.
      if (propertyListPanel.isModified()) {
        propertyRecords.clear();
        propertyListPanel.store(propertyRecords);
        int index;
        String value;

        // remove unused property records
        for (int row = docAttrDataSet.rowCount() - 1; row >= 0; row--) {
          // Rows go backwards so deletes do not shift unvisited rows; a matched row is updated, or
          // deleted when blank, and its record removed.
          docAttrDataSet.goToRow(row);
          if ( (index = propertyRecords.locate(0, "ATTR_TYPE",
                                               docAttrDataSet.getString(
              "ATTR_TYPE"), 0)) >= 0) {
            value = propertyRecords.getRecord(index).getField("ATTR_VAL").
                getString();
            if (value.trim().length() > 0) {
              if (!docAttrDataSet.getString("ATTR_VAL").equals(value)) {
                docAttrDataSet.setString("ATTR_VAL", value);
              }
            }
            else {
              docAttrDataSet.deleteRow();
            }
            propertyRecords.delete(index);
          }
          else {
            docAttrDataSet.deleteRow();
          }
        }

        // add new property records
        for (int row = 0; row < propertyRecords.recordCount(); row++) {
          // Remaining records are new types; only non-blank values are inserted, trimmed.
          value = propertyRecords.getRecord(row).getField("ATTR_VAL").
              getString().trim();
          if (value.length() > 0) {
            docAttrDataSet.insertRow(false);
            docAttrDataSet.setString("ATTR_TYPE",
                                     propertyRecords.getRecord(row).getField(
                "ATTR_TYPE").getString());
            docAttrDataSet.setString("ATTR_VAL", value);
            docAttrDataSet.post();
          }
        }
      }
      else {
        propertyListPanel.verify();
      }
    }
    catch (Exception ex) {
      detailPane.setSelectedComponent(propertiesTab);
      throw new RuntimeException(ex.getMessage());
    }


    // With BXI on, the detail is rebuilt from the box rows.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean wasBxiEnabled = true;

      // status bit 2: the master row has been updated
      if ( (masterDataSet.getStatus() & 2) != 0) {
        DataRow orgMasterRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, orgMasterRow);
        wasBxiEnabled = BoolStr.getBoolean(orgMasterRow.getString("BXI_ENABLED"));

      }

      // If BXI was already on before this edit, pending detail changes are reset; if just switched
      // on, all lines are deleted.
      if (wasBxiEnabled) {
        detailDataSet.reset();
      }
      else {
        detailDataSet.deleteAllRows();
      }

      // Box QTY and BOX feed the merge into the detail, matched on class, color, spec and edition,
      // filling product id, code and QTY.
      DataSetHelper.mergeTdDeltaToDataSet(this.altDetailDataSet,
                                          new String[] {"QTY"},
                                          new String[] {"BOX"},
                                          this.detailDataSet,
                                          new String[] {"PROD_CLS_ID",
                                          "COLOR_ID",
                                          "SPEC_ID",
                                          "EDITION"},
                                          new String[] {"PROD_ID",
                                          "PROD_CODE"},
                                          new String[] {"QTY"});

    }

    return true;
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Each lifecycle action delegates with its own instance, whose class selects the remote
      // method.
      runIntentAction(redoAction);
    }
  }


  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(confirmAction);
    }
  }


  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(checkAction);
    }
  }


  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(uncheckAction);
    }
  }


  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(suspendAction);
    }
  }


  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runIntentAction(resumeAction);
    }
  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(final DataSet dataSet, Column column) {
      // Receiving modes restrict the selection to the add/modify rights
      boolean receiverMode = deliveryMode.equals("RECEIVER")
          || deliveryMode.equals("DELIVER AND RECEIVER");

      // Receiving modes filter the dialog by the add or modify privilege; others pass an empty
      // one.
      RecordSet resultRec = SysOwnerUnitSelectDialog.select(InternalIntentFrame.this,
          dataSet.getBigDecimal("UNIT_ID"), rcvWarehTypes, "WAREH_OF_RCV_MODE", "ITOD", null,
          false, true,
          receiverMode ? dataSet.isEditingNewRow() ? "INTERNAL_INTENT_ADD" : "INTERNAL_INTENT_MODIFY" : "");
      //set the result records
      if (resultRec != null) {
        warehRecord = resultRec.getRecord(0);
        Variant var = new Variant(16);
        var.setString(warehRecord.getField("UNIT_NUM").getString());
        return var;
      }
      return null;
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      if(pssInfoPanel.isVisible()||productInputPanel.isVisible()) {
          refreshWarehouseScope();
      }
    }

    public void validate(final DataSet ds, final Column col, final Variant var) {
      // Does not need look for warehouse with empty number
      if (var.getString().length() == 0) {
        var.setNull(1);

        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_NAME");
      }
      else {
        // The dialog pick is reused when numbers match; otherwise the lookup runs within
        // rcvWarehTypes.
        if (warehRecord == null ||
            !warehRecord.getField("UNIT_NUM").getString().equals(var.
            getString())) {
          //Get Warehouse Unit
          VariantHolder recordSetVH = new VariantHolder();
          recordSetVH.value = new TransientRecordSet();
          VariantHolder errorVH = new VariantHolder();
          try {
            if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"), var.toString(),
                                   rcvWarehTypes, true, InternalIntentFrame.this,
                                   recordSetVH, errorVH)) {
              throw new Exception( (String) errorVH.value);
            }
            warehRecord = ( (RecordSet) recordSetVH.value).getRecord(0);
            var.setString(warehRecord.getField("UNIT_NUM").getString());
          }
          catch (Exception ex) {
            throw new DataAwareException(1004, ex.getMessage(), col, textField);
          }
        }

        // Synchronize warehouse ID and name
        ds.setBigDecimal("RCV_WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
        ds.setString("RCV_WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());

        warehRecord = null;
      }
    }
  }

  private class MasterDataSetIbiTypeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(final DataSet dataSet, final Column column,
                         final Variant variant) throws
        Exception, DataSetException {
      // A type change needs the lines cleared; declining keeps the old type.
      if (!confirmClearDetail(DataModel.getDefault().getCaption(
          "IBI.IBI_TYPE"))) {
        variant.setString(dataSet.getString("IBI_TYPE"));
        return;
      }
    }

    public void changed(final DataSet dataSet, final Column column,
                        final Variant variant) {
      // The new type's RQD_CTRL and BXI_ENABLED defaults and category go into the row, each
      // assignment running that column's own listener.
      ibiTypeControl.load(variant.getString(), ibiTypeDataSet);
      dataSet.setString("RQD_CTRL", ibiTypeControl.rqdCtrl);
      dataSet.setString("BXI_ENABLED",
                        BoolStr.getString(ibiTypeControl.bxiEnabled));

      if (searchWarehNum != null &&  searchWarehNum.length() > 0) {
        dataSet.setString("RCV_WAREH_NUM", searchWarehNum);
      }
      if (ibiTypeControl.prodCatId != null &&
          ibiTypeControl.prodCatId.length() > 0) {
        dataSet.setString("PROD_CAT_ID",
                          ibiTypeControl.prodCatId);
      }
      else {
        dataSet.setAssignedNull("PROD_CAT_ID");
      }
    }
  }


  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      int choice =
          JOptionPane.showConfirmDialog(InternalIntentFrame.this,
                                        java.text.MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          new Object[] {DataModel.getDefault().getCaption("IBI")}),
                                        InternalIntentFrame.this.getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);
      // Abolishing asks for confirmation first.
      if (choice != JOptionPane.YES_OPTION) {
        return;
      }
      runIntentAction(abolishAction);
    }
  }

  private class BxiNewAction
      extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        altDetailDataSet.insertRow(false);
      }
      catch (DataSetException dse) {
        // Insert errors go to registered exception listeners or are rethrown.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new
              ExceptionEvent(altDetailDataSet, bxiTable, dse));
        }
        else {
          throw dse;
        }
      }
    }

  }

  private class BxiDeleteAction
    extends AbstractAction {

    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .
          getResource(
            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
           DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {

      // Internal ids are collected first because deleting shifts the visible row indexes.
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] rows = bxiTable.getSelectedRows();
        long[] irows = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          altDetailDataSet.goToRow(rows[i]);
          irows[i] = altDetailDataSet.getInternalRow();
        }
        for (long irow : irows) {
          altDetailDataSet.goToInternalRow(irow);
          altDetailDataSet.deleteRow();
        }
      }
      else {
        altDetailDataSet.deleteRow();
      }

    }
  }

  private class BxiClearAction
      extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().
                               getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      altDetailDataSet.deleteAllRows();
    }

  }

  private class BxiBatchAction
    extends AbstractAction {

    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
          .
          getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
           DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap extraParams = new HashMap();
      // The dialog gets the bulk flag and shared restrictions.
      extraParams.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      RecordSet rs = ProductBxiSelectDialog.select(
          InternalIntentFrame.this,
          bxiSelectCondition,
          bxiSelectParams,
          conditionTree,
          extraParams,
          true,
          false);
      if (rs != null) {
        // An empty new row is dropped, otherwise the edit is posted.
        if (altDetailDataSet.isEditingNewRow() && altDetailDataSet.isNull("PROD_CLS_ID")) {
          altDetailDataSet.cancel();
        } else {
          altDetailDataSet.post();
        }
        altDetailDataSet.last();
        String prodNO;
        String edition;
        String eigen;
        String satNumber;
        String specNumber;
        BigDecimal colorId;
        // Each picked box spec becomes a new row with BOX 1.
        for (int i = 0; i < rs.recordCount(); i ++) {
          bxiRecord = rs.getRecord(i);
          prodNO = bxiRecord.getField("PROD_CLS_CODE").getString();
          colorId = bxiRecord.getField("COLOR_ID").getNumber();
          edition = bxiRecord.getField("EDITION").getString();
          eigen = bxiRecord.getField("EGN_STR").getString();
          satNumber = bxiRecord.getField("SAT_NUM").getString();
          specNumber = bxiRecord.getField("BLK_SPEC_NUM").getString();

          altDetailDataSet.insertRow(false);
          bxiRecord = rs.getRecord(i);
          altDetailDataSet.setString("PROD_CLS_CODE", prodNO);
          altDetailDataSet.setBigDecimal("COLOR_ID", colorId);
          altDetailDataSet.setString("EDITION", edition);
          altDetailDataSet.setString("EGN_STR", eigen);
          if (satNumber.length() > 0) { //有色菲
            altDetailDataSet.setString("SAT_NUM", satNumber);
          } else if (specNumber.length() > 0) { //有混装规格
            altDetailDataSet.setString("BLK_SPEC_NUM", specNumber);
          } else { //无色菲、无混装规格
            SpecHelper.fillInEigenString(eigen, altDetailDataSet, "QTY", true);
          }

          altDetailDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          altDetailDataSet.post();
        }
      }
    }
  }

  private class BxiAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(checkBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }
  }

  private class BxiTdDataSetColumnChangeListener
    extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) {
      /*
       * 色菲修改联动箱数
       */
      if (column.getColumnName().equals("SAT_NUM")) {
      // SAT_ID is cleared first, so an empty number leaves the row without SAT.
      dataSet.setAssignedNull("SAT_ID");
      if (value.getString().length() == 0) {
        return;
      }

      if (!dataSet.isNull("BLK_SPEC_ID")) {
        dataSet.setAssignedNull("BLK_SPEC_NUM");
      }
      /* 根据色菲编码查询色菲的合格证规格：1或数量 */
      Record satRec = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value.getString());
      String egnStr = satRec.getField("EGN_STR").getString();
      /* 同步设置图样 */
      SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
      // The SAT's eigen string fills the quantities and is stored.
      dataSet.setBigDecimal("SAT_ID", satRec.getField("SAT_ID").getNumber());
      dataSet.setString("EGN_STR", egnStr);
      }

      /*
       * 混装规格修改联动箱数
       */
      else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
      // Clearing a blended spec also drops SAT_ID when it holds UNKNOWN_ID, the marker this branch
      // writes.
      if (value.isNull() || value.getString().length() == 0) {
        dataSet.setAssignedNull("BLK_SPEC_ID");
        if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").
          compareTo(Global.UNKNOWN_ID) == 0) {
        dataSet.setAssignedNull("SAT_ID");
        }
        return;
      }

      BigDecimal specId = null;
      /* 根据混装规格查询混装规格缓存是否已存在 */
      if (cachedSpecRecord == null) {
        VariantHolder data = new VariantHolder();
        data.value = new TransientRecordSet();

        VariantHolder msgBuff = new VariantHolder();

        try {
        if (!ProductHelper.getByNumber(
          new Object[] {dataSet.getString("PROD_CLS_CODE"), //商品编码
          dataSet.getString("COLOR_CODE"), //色品编码
          "#" + value.getString(), //规格编码：#1
          dataSet.getString("EDITION")}, //版本
          false,
          null, data, msgBuff)) {//返回值
          throw new Exception( (String) msgBuff.value);
        }
        else {
          cachedSpecRecord = ( (RecordSet) data.value).getRecord(0);
        }
        } catch (Exception e) {
        throw new DataSetException(e.getMessage());
        }
      }
      // The cached or looked-up spec is used once, then the cache is cleared.
      specId =  cachedSpecRecord.getField("SPEC_ID").getNumber();
      cachedSpecRecord = null;
      dataSet.setAssignedNull("SAT_NUM");
      dataSet.setAssignedNull("BLK_SPEC_ID");

      // Spec id 17 gives EGN_STR 17=1 in the QTY columns; SAT_ID becomes UNKNOWN_ID, which the
      // load listener treats as a blended spec.
      String egnStr = specId + "=1";
      SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
      dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
      dataSet.setString("EGN_STR", egnStr);
      dataSet.setBigDecimal("BLK_SPEC_ID", specId);
      }

      /**
       * 修改图样，色菲置为未知
       */
      else if (column.getColumnName().startsWith("QTY$")) {
      // A real quantity change on a SAT row makes it free: SAT and blended spec are cleared.
      if (!dataSet.isNull("SAT_ID")) {
        if ( (!value.isNull() && !dataSet.isNull(column.getColumnName()) && value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0
           ||
           value.isNull() != dataSet.isNull(column.getColumnName()))) {
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("SAT_NUM");
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        }
      }
      } else if (column.getColumnName().equals("BOX") && !value.isNull()) {
      // Negative box counts are refused unless allowed.
      if (!negativeBoxAllowed && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format(DataModel.
          getDefault().getSentence(
          "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
          DataModel.getDefault().getCaption("IBI_BXI.BOX"), 0));
      }
      }
    }
  }

  private class BxiTdDataSetLoadRowListener
    implements LoadRowListener {

    public void loadRow(int row, ReadWriteRow readWriteRow) {
      /* 同步处理装箱规格色品编码 */
      try {
      // The color code is resolved from COLOR_ID, with errors ignored.
      readWriteRow.setString("COLOR_CODE",
                   ColorHelper.getByColorId(readWriteRow.
        getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {}
      String egn = readWriteRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(egn, readWriteRow, "QTY", true);
      // UNKNOWN_ID in SAT_ID marks a blended spec; its id is EGN_STR before '=', so 17=1 restores
      // 17.
      if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
      BigDecimal blkSpecId = new BigDecimal(egn.split("=")[0]);
      readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
      readWriteRow.setString("BLK_SPEC_NUM",
                   SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      }
      else {
      readWriteRow.setAssignedNull("BLK_SPEC_ID");
      readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      // bxiDataSet is reset with events off after each loaded row.
      bxiDataSet.enableDataSetEvents(false);
      try {
      bxiDataSet.reset();
      }
      finally {
      bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetStoreListener
    implements StoreListener {

    public void dataStored(StoreEvent e) {
      // After the view stores rows back, bxiDataSet is reset with events off.
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      }
      finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  private class BxiTdDataSetTdKeysValidateListener
    implements TdKeysValidateListener {

    public void validate(TdDataSet dataSet, ReadWriteRow newRow) {
      // Box keys resolve through the detail view's validator on the row passed in.
      detailTdDataSet.getKeysValidateListener().validate(dataSet, newRow);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener
    extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) throws
      Exception {
      // Box columns reuse the detail listeners, which act on the passed data set with the same
      // cached records.
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().
        validate(dataSet, column, value);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").
        getColumnCustomEditListener().
        customEdit(dataSet, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener
    extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) throws
      Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().
        validate(dataSet, column, value);
    }
  }

  private class BxiDataSetColorCodeColumnCustomEditListener
    implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
        getColumnCustomEditListener().
        customEdit(dataSet, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener
    extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) throws
      DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().
        validate(dataSet, column, value);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener
    implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION").
        getColumnCustomEditListener().
        customEdit(dataSet, column);
    }
  }

  private class BxiDataSetBlkSpecNumColumnCustomEditListener
    implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // The picked spec is cached for the BLK_SPEC_NUM validate.
      RecordSet rs = SpecInProductSelectDialog.
        select(InternalIntentFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"),
             false);
      if (rs != null) {
        cachedSpecRecord = rs.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
        return v;
      }
      return null;
    }
  }

  private class BxiDataSetQtyColumnChangeListener
    extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      calcAmounts(column);
    }

    public void validate(DataSet dataSet, Column column, Variant value) {
      if (!value.isNull()) {
        // Box quantities round half-up to QTY_DIGIT, like detail lines.
        value.setBigDecimal(value.getBigDecimal().setScale(dataSet.
          getBigDecimal("QTY_DIGIT").
          intValue(),
          BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener
    extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      calcPriceFields(column);
      calcAmounts(column);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener
    extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      calcPriceFields(column);
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener
    extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      calcPriceFields(column);
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener
    extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      calcAmounts(column);
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener
     extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
    calcAmounts(column);
    }
   }

}

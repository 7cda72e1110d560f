/*
 * Builds a Swing master-detail editing window for a note whose header names a type, a delivering
 * warehouse, a receiving customer and its warehouse, and an optional related document, and whose
 * detail rows are products with quantity, unit price and value. prepareData reads system
 * parameters and lookup record sets, and prepared loads them into local lookup data sets and
 * configures the spread view, cost visibility and filter variables. Column validators turn typed
 * codes into ids and names, reusing a record a picker just left in a shared field or asking the
 * server. showRowStatus works out required-field colours and which of seven state actions are
 * enabled from each note's progress, suspended and cancelled flags and the user's privileges.
 * runOperation then calls the matching remote method for one or several selected notes and reloads
 * them, while two optional assistance panels follow a unit scope rebuilt by updateUnitScope.
 */
package com.jalratro.crosslink.material.customersupply.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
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
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.material.customersupply.intf.MaterialGiveBackNote;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Members used here but not declared in this class, such as masterDataSet, detailDataSet,
 * listTable, detailTable, worker, filterTree and the canView, canInsert, canModify and canDelete
 * flags, come from MasterDetailFrame. The overridden hooks below supply this note's columns,
 * validation, privileges and status rules.
 */
public class MaterialGiveBackNoteFrame extends MasterDetailFrame {
  /**
   * FORM控件
   */
  private JdbTextField mrmNumField;

  private JLabel mrmNumLabel;

  private JdbLabel chkrNameLabel;

  private JdbLabel oprCodeLabel;

  /**
   * Footer panel on the east side. It shows the operator's and the checker's code and name, each
   * bound read-only to a master column.
   */
  private JPanel operatorPanel;

  private JPanel progressPanel;

  /**
   * Shows PROGRESS_DESC, which the pick list on progressDataSet derives from the current note's
   * PROGRESS code.
   */
  private JdbLabel progressLabel;

  /**
   * Red marker that showRowStatus makes visible when the current note's CANCELLED flag is true.
   * prepared hides it before any note is shown.
   */
  private JLabel cancelledLabel;

  /**
   * Red marker driven by SUSPENDED in the same way as the cancelled marker.
   */
  private JLabel suspendedLabel;

  /**
   * The seven state menu items sit in extOpMenu and are bound to the action objects below. Their
   * enabled state is whatever showRowStatus and showStatus last set on those actions.
   */
  private JMenuItem abolishMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem checkMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem confirmMenuItem;

  /**
   * Assistance input panel. Its listener, set in the constructor, merges entered products into the
   * detail rows, and its unit id follows the delivering warehouse.
   */
  private ProductInputPanel productInputPanel;

  /**
   * Assistance information panel. It holds a unit scope of companies and warehouses kept by
   * updateUnitScope and receives row descriptions from sendPssInfoEvent.
   */
  private PssInfoPanel pssInfoPanel;

  /**
   * Holder in the detail footer that stacks the information panel above the input panel.
   */
  private JPanel pssInputPanel;

  private JdbTextArea remarksArea;

  private JScrollPane remarksScrollPane;

  private JPanel remarksPanel;

  /**
   * Switches the detail table between the plain detail data set and spreadDataSet. Its action
   * listener does the switch and reverts the box if pending edits cannot be posted.
   */
  private JCheckBox spreadCheckBox;

  /**
   * Shows or hides productInputPanel through an item listener, which also rebuilds the unit scope
   * when the panel appears.
   */
  private JCheckBox assistInputCheckBox;

  /**
   * Shows or hides pssInfoPanel, and also gates sendPssInfoEvent, so no row events are sent while
   * it is off.
   */
  private JCheckBox assistInfoCheckBox;

  private JLabel chkrLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  /**
   * Bound to the VAL_SUM aggregate of the detail data set. prepared hides it when stock cost
   * viewing is restricted.
   */
  private JdbLabel summaryValLabel;

  private JLabel summaryTtlValLabel;

  /**
   * Bound to the QTY_SUM aggregate of the detail data set, so it shows the total quantity of the
   * note's rows.
   */
  private JdbLabel summaryQtyLabel;

  private JLabel summaryTtlQtyLabel;

  private JdbTextField delivWarehNameField;

  private JLabel delivWarehNameLabel;

  private JdbButton delivWarehNumButton;

  private JdbTextField delivWarehNumField;

  private JPanel delivWarehPanel;

  private JLabel delivWarehNumLabel;

  private JdbButton relDocNumButton;

  private JdbTextField relDocNumField;

  private JPanel relDocPanel;

  private JLabel relDocNumLabel;

  private JdbComboBox mgbTypeComboBox;

  private JLabel mgbTypeLabel;

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbTextField mgbNumField;

  private JLabel mgbNumLabel;

  private JPanel basicInfoPanel;

  private JdbComboBox relDocTypeComboBox;

  private JLabel relDocTypeLabel;

  private JPanel summaryPanel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  /**
   * Read-only total. Like the other two value totals, prepared unbinds it from its column when
   * cost viewing is restricted, so it then shows nothing.
   */
  private JdbTextField ttlRcvValField;

  private JdbTextField ttlRcvQtyField;

  private JdbTextField ttlDelivValField;

  private JdbTextField ttlDelivQtyField;

  private JdbTextField ttlValField;

  private JdbTextField ttlQtyField;

  private JLabel ttlRcvValLabel;

  private JLabel ttlRcvQtyLabel;

  private JLabel ttlDelivValLabel;

  private JLabel ttlDelivQtyLabel;

  private JLabel ttlValLabel;

  private JLabel ttlQtyLabel;

  private JdbTextField mgbAutoChkDescField;

  private JLabel mgbAutoChkLabel;

  private JdbTextField mgbAutoGenDescField;

  private JLabel mgbAutoGenLabel;

  private JPanel basicFillerPanel;

  private JdbTextField mrnAutoChkDescField;

  private JLabel mrnAutoChkLabel;

  private JdbTextField mrnGenDescField;

  private JLabel mrnGenLabel;

  private JdbTextField mrnAutoGenDescField;

  private JLabel mrnAutoGenLabel;

  private JdbTextField rcvUnitInvdDescField;

  private JLabel rcvUnitInvdLabel;

  private JdbTextField rcvWarehNameField;

  private JLabel rcvWarehNameLabel;

  private JdbButton rcvWarehNumButton;

  private JdbTextField rcvWarehNumField;

  private JPanel rcvWarehPanel;

  private JLabel rcvWarehNumLabel;

  private JdbTextField rcvUnitNameField;

  private JdbTextField epNameField;

  private JLabel epNameLabel;

  private JdbButton epClsCodeButton;

  private JdbTextField epClsCodeField;

  private JPanel epClsPanel;

  private JLabel epClsCodeLabel;

  private JLabel rcvUnitNameLabel;

  private JdbButton rcvUnitNumButton;

  /**
   * Receiving customer number. showRowStatus makes it and its button read-only once the note's
   * MRN_GEN flag is true.
   */
  private JdbTextField rcvUnitNumField;

  private JPanel rcvUnitPanel;

  private JLabel rcvUnitNumLabel;

  private JPanel footerFillerPanel;

  /**
   * List footer total bound to TTL_VAL_SUM, the sum of TTL_VAL over all master rows loaded in the
   * list.
   */
  private JdbLabel footerTtlValSumLabel;

  private JLabel footerTtlValLabel;

  /**
   * List footer total bound to TTL_QTY_SUM, the sum of TTL_QTY over all loaded master rows.
   */
  private JdbLabel footerTtlQtySumLabel;

  private JLabel footerTtlQtyLabel;

  /**
   * Spec lookup rows loaded in prepared. The pick lists on SPEC_CODE, SPEC_NUM and SPEC_NAME
   * resolve the detail row's SPEC_ID against it.
   */
  private StorageDataSet specDataSet;

  /**
   * Color lookup rows loaded in prepared. The COLOR_CODE and COLOR_NAME pick lists resolve the
   * detail row's COLOR_ID against it.
   */
  private StorageDataSet colorDataSet;

  /**
   * MRM_PROG code rows that give the progress descriptions shown in the list and the footer.
   */
  private StorageDataSet progressDataSet;

  /**
   * BOOLEAN code rows. The flag description columns, for effective, suspended, cancelled and the
   * generation and check flags, take their DESCRIPTION from here.
   */
  private StorageDataSet sysCodeDataSet;

  /**
   * Note type rows for the user's document type. The type combo lists their descriptions, and
   * MgbTypeControl reads the per-type flags from the row matching the note's MGB_TYPE.
   */
  private StorageDataSet mgbTypeDataSet;

  /**
   * Related document types. prepared reduces the loaded list to the SLC row only, so the combo
   * offers just that type.
   */
  private StorageDataSet relDocTypeDataSet;

  /**
   * Spread view over the detail data set. It groups detail rows by class, color, edition and spec
   * and is attached to detailDataSet only while the spread box is selected.
   */
  private TdDataSet spreadDataSet;

  /**
   * EDITION code rows that give edition descriptions for the detail rows.
   */
  private StorageDataSet editionDataSet;

  private JPanel controlFillerPanel;

  /**
   * Second tab, holding the read-only control flags of the note.
   */
  private JPanel controlInfoPanel;

  /**
   * 选择对话框中选中的产品类记录
   */
  private Record productClassRecord = null;

  /**
   * Record left by the EP class picker. The EP_CLS_CODE validator uses it instead of a lookup and
   * then clears it.
   */
  private Record epClsRecord = null;

  /**
   * 载入产品代码编码原则
   */
  private String productClassFormula;

  /**
   * PSS_WAREHOUSE_SCOPE entry for MGB, read by updateUnitScope as W, D or C. prepareData sets it
   * to C when the parameter is empty.
   */
  private String pssWarehouseScope = "";

  /**
   * CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD value. It decides whether per-note privileges are
   * checked against the delivering warehouse, the receiving customer, both, or either.
   */
  private String privilegeField;

  /**
   * When false, the QTY validator rejects any quantity below zero after rounding.
   */
  private boolean negativeQtyAllowed = false;

  /**
   * Unit types allowed for the delivering warehouse, separated by ";". Both its picker and its
   * validator pass them on, and the list filter receives them as a variable.
   */
  private String delivWarehTypes;

  /**
   * Unit types allowed for the receiving warehouse, in the same ";" form, used by its picker and
   * validator.
   */
  private String rcvWarehTypes;

  /**
   * PRODUCT_INPUT_STOCK_LIMIT entry for MGB, handed to the input panel in prepared.
   */
  private String stockLimit;

  /**
   * Whether the input panel locks entry when the product code formula is wrong. It is handed to
   * the panel in prepared.
   */
  private boolean freezeAtWrong;

  /**
   * 默认查询天数
   */
  private int defaultDaysInDocFilter = -1;

  /**
   * The seven action objects live for the whole frame. Each action's class tells runOperation
   * which remote method to call, and showRowStatus enables or disables them.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  /**
   * 变量，前一个产品类
   */
  private BigDecimal prevProdClsId = null;

  /**
   * 变量，产品价格
   */
  private PriceValue priceValue = null;

  /**
   * 变量，前一个收货客户
   */
  private BigDecimal prevRcvUnitId = Global.UNKNOWN_ID;

  /**
   * 辅助功能：类型控制
   */
  private MgbTypeControl mgbTypeControl = new MgbTypeControl();

  /**
   * 选择对话框或查询中取得的各类记录
   */
  private Record delivWarehRecord = null;

  /**
   * Customer record from the picker or from the validator's own lookup. It is cleared once the
   * customer columns are filled.
   */
  private Record rcvUnitRecord = null;

  /**
   * Receiving warehouse record from the picker or the validator's lookup, cleared after use.
   */
  private Record rcvWarehRecord = null;

  /**
   * Shared hand-off between the product picker, batch add, the input panel, the spread key
   * validator and the PROD_CODE validator. While it is non-null, the class code and color id
   * validators skip their own work.
   */
  private Record productRecord = null;

  /**
   * Color record from the color picker or the COLOR_ID validator's lookup. While it is set, the
   * class code validator does nothing.
   */
  private Record colorRecord = null;

  /**
   * Record left by the edition picker.
   */
  private Record editionRecord = null;

  /**
   * Record from the related document picker. The REL_DOC_NUM validator skips its server lookup
   * when this record's number equals the typed value.
   */
  private Record relDocRecord = null;

  // 为查询条件绑定选择对话框
  protected void prepareConditions() {
    // Attaches one picker to the five listed filter conditions. The picker branches on the
    // condition name to choose the dialog and the result column that becomes the condition value.
    ConditionItemsHelper
        .bindPicker(
            conditionItems,
            new String[] { "DELIV_WAREH_NUM", "RCV_UNIT_NUM",
                "RCV_WAREH_NUM", "OPR_CODE", "CHKR_NUM" },
            new ConditionValuePickable() {
              // Returns true only when a value was picked, and writes the holder only in that
              // case.
              public boolean pick(ConditionItem item,
                  VariantHolder<Object> value) {
                RecordSet result;
                Object newValue = null;
                // Unit and warehouse pickers allow multiple selection. Several picks give a String
                // array, and one pick gives a single string.
                if (item.name.equals("DELIV_WAREH_NUM")
                    || item.name.equals("RCV_UNIT_NUM")) { // 调用“选择单位”对话框
                  // The delivering warehouse and the receiving unit share the unit dialog, asked
                  // for unit type WH and PT respectively. Both take UNIT_NUM from the picked rows.
                  result = SysOwnerUnitSelectDialog
                      .select(
                          MaterialGiveBackNoteFrame.this,
                          (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                              "OWNER_ID"),
                          item.name.equals("DELIV_WAREH_NUM") ? "WH" : "PT",
                          null, true, true);
                  // A null result means the dialog was closed without a choice, so newValue stays
                  // null and false is returned.
                  if (result != null) {
                    if (result.recordCount() > 1) {
                      newValue = new String[result.recordCount()];
                      for (int i = 0; i < result.recordCount(); i++) {
                        ((String[]) newValue)[i] = result.getRecord(i).getField(
                            "UNIT_NUM").getString();
                      }
                    } else {
                      newValue = result.getRecord(0).getField("UNIT_NUM")
                          .getString();
                    }
                  }
                } else if (item.name.equals("RCV_WAREH_NUM")) {
                  // 调用“选择仓库”对话框
                  result = SysOwnerUnitSelectDialog.select(
                      MaterialGiveBackNoteFrame.this, (BigDecimal) Consumer
                          .getDefaultConsumer().getEnv("OWNER_ID"), "WH",
                      null, true, true);
                  if (result != null) {
                    if (result.recordCount() > 1) {
                      newValue = new String[result.recordCount()];
                      // Unlike the unit branch, each picked receiving warehouse contributes its
                      // UNIT_CODE rather than its UNIT_NUM.
                      for (int i = 0; i < result.recordCount(); i++) {
                        ((String[]) newValue)[i] = result.getRecord(i).getField(
                            "UNIT_CODE").getString();
                      }
                    } else {
                      newValue = result.getRecord(0).getField("UNIT_CODE")
                          .getString();
                    }
                  }
                } else if (item.name.equals("OPR_CODE")
                    || item.name.equals("CHKR_NUM")) {
                  // 调用“选择人员”对话框
                  result = SysOwnerPersonnelSelectDialog.select(
                      MaterialGiveBackNoteFrame.this, (BigDecimal) Consumer
                          .getDefaultConsumer().getEnv("OWNER_ID"), "US",
                      null, true, true);
                  // Operator conditions take PRSNL_CODE and checker conditions take PRSNL_NUM,
                  // both from the same personnel dialog asked for type US.
                  if (result != null) {
                    if (result.recordCount() > 1) {
                      newValue = new String[result.recordCount()];
                      for (int i = 0; i < result.recordCount(); i++) {
                        ((String[]) newValue)[i] = result
                            .getRecord(i)
                            .getField(
                                item.name.equals("OPR_CODE") ? "PRSNL_CODE"
                                    : "PRSNL_NUM").getString();
                      }
                    } else {
                      newValue = result.getRecord(0).getField(
                          item.name.equals("OPR_CODE") ? "PRSNL_CODE"
                              : "PRSNL_NUM").getString();
                    }
                  }
                }
                // Returning false on cancel tells the condition item the value is unchanged.
                if (newValue != null) {
                  value.value = newValue;
                }
                if (newValue != null) {
                  return true;
                } else {
                  return false;
                }
              }
            });
  }

  /**
   * Fills UNIT_PRICE from the unit's preset stock cost for the row's product class. PROD_CLS_ID
   * must be set, or equals() throws on null.
   */
  private void loadUnitPrice(DataSet ds) throws Exception { // 按产品类加载单价
    BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID");
    // UNIT_ID is the note's own unit, filled from OWNER_ID when the master row is inserted, so
    // prices come from that unit's preset cost.
    BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");
    VariantHolder message = new VariantHolder();
    // The remote lookup is made only when the product class differs from the previous call. A
    // failed lookup is cached too (priceValue null), so repeated rows of the same class keep price
    // zero without asking the server again.
    if (!prodClsId.equals(this.prevProdClsId)) { // 产品类变更时, 重新加载单位预设成本
      // Example: the first row of class 101 finds prevProdClsId null, so the server is asked. A
      // second row of class 101 skips this block and reuses priceValue, and a row of class 102
      // asks again.
      StockCost stockCost = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(StockCost.class);
      VariantHolder unitPrice = new VariantHolder();
      // The second key argument is always Global.GLOBAL_ID here. On success the server fills the
      // unitPrice holder, which is wrapped in a new PriceValue.
      if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, unitPrice,
          message)) {
        this.priceValue = new PriceValue();
        this.priceValue.unitPrice = (BigDecimal) unitPrice.value;
      } else {
        this.priceValue = null;
      }
    }
    // This is updated even when the lookup fails, which is what makes the failure result cached
    // for that class.
    this.prevProdClsId = prodClsId;
    if (this.priceValue != null) {
      ds.setBigDecimal("UNIT_PRICE", this.priceValue.unitPrice);
    } else {
      ds.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO); // 无对应预设成本直接设为零
    }
  }

  /**
   * Posts the current detail row to the information panel, but only while that panel's checkbox is
   * on. A spread row stands for several products, so it is described by class, color and edition.
   * A plain detail row is described by PROD_ID alone. Each navigation listener calls this only for
   * the view that is showing.
   */
  private void sendPssInfoEvent() {
    if (this.assistInfoCheckBox.isSelected()) {
      HashMap<String, Object> pssInfoEvent = new HashMap<String, Object>();
      if (this.spreadCheckBox.isSelected()) {
        pssInfoEvent.put("PROD_CLS_ID", this.spreadDataSet
            .getBigDecimal("PROD_CLS_ID"));
        pssInfoEvent.put("COLOR_ID", this.spreadDataSet
            .getBigDecimal("COLOR_ID"));
        pssInfoEvent.put("EDITION", this.spreadDataSet.getString("EDITION"));
      } else {
        pssInfoEvent.put("PROD_ID", this.detailDataSet
            .getBigDecimal("PROD_ID"));
      }
      this.pssInfoPanel.sendEvent(pssInfoEvent);
    }
  }

  /**
   * 按发料仓库、收货客户及其仓库刷新辅助面板的单位范围
   */
  private void updateUnitScope() {
    // Check if updating is needed
    BigDecimal rcvUnitId = Global.UNKNOWN_ID;
    // A note without a receiving customer is handled as UNKNOWN_ID, which the later comparisons
    // read as no customer.
    if (!this.masterDataSet.isNull("RCV_UNIT_ID")) {
      rcvUnitId = this.masterDataSet.getBigDecimal("RCV_UNIT_ID");
    }
    // The own company comes from the session's OWNER_ID, the same value new notes get as UNIT_ID.
    BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
    boolean updatingRequired = false;
    // An empty scope means first use, so the own company is added and a full build is forced.
    if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
      this.pssInfoPanel.addCompany(unitId);
      updatingRequired = true;
    } else if (rcvUnitId.compareTo(this.prevRcvUnitId) != 0
        || !pssWarehouseScope.equals("C")) {
      // Example: with scope C and the same customer as last time, nothing is rebuilt. With W or D,
      // the scope is rebuilt on every call, because the warehouse fields may have changed without
      // a customer change.
      updatingRequired = true;
    }
    if (updatingRequired) {
      // Entries for the own unit and the previous receiving customer are removed before re-adding,
      // so switching customers leaves no stale units.
      this.pssInfoPanel.removeWarehouses(unitId);
      this.pssInfoPanel.removeWarehouses(this.prevRcvUnitId);
      this.pssInfoPanel.removeCompany(this.prevRcvUnitId);
      // Scope W always uses the chosen warehouse, and D uses it only when set; otherwise every
      // warehouse of the own unit is added.
      if (pssWarehouseScope.equals("W")
          || (pssWarehouseScope.equals("D") && !this.masterDataSet
              .isNull("DELIV_WAREH_ID"))) {
        this.pssInfoPanel.addWarehouses(new BigDecimal[] { this.masterDataSet
            .getBigDecimal("DELIV_WAREH_ID") });
      } else {
        this.pssInfoPanel.addWarehouses(unitId);
      }
      // UNKNOWN_ID means there is no receiving customer, so no customer or customer warehouses are
      // added.
      if (rcvUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
        this.pssInfoPanel.addCompany(rcvUnitId);
      }
      // The receiving side follows the same W and D rule with RCV_WAREH_ID. Otherwise all
      // warehouses of the customer are added, or none when there is no customer.
      if (pssWarehouseScope.equals("W")
          || (pssWarehouseScope.equals("D") && !this.masterDataSet
              .isNull("RCV_WAREH_ID"))) {
        this.pssInfoPanel.addWarehouses(new BigDecimal[] { this.masterDataSet
            .getBigDecimal("RCV_WAREH_ID") });
      } else {
        if (rcvUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
          this.pssInfoPanel.addWarehouses(rcvUnitId);
        }
      }
      // The information panel owns the scope, and the input panel is then given the same scope and
      // refreshed, so both panels offer the same units.
      this.pssInfoPanel.refreshUnitScope();
      this.productInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
      this.productInputPanel.refreshUnitScope();
      // The panels are pointed at the delivering warehouse only when a note row exists or is being
      // inserted and the warehouse is set.
      if ((!this.masterDataSet.isEmpty() || this.masterDataSet
          .isEditingNewRow())
          && !this.masterDataSet.isNull("DELIV_WAREH_ID")) {
        this.pssInfoPanel.setUnitId(this.masterDataSet
            .getBigDecimal("DELIV_WAREH_ID"));
        this.productInputPanel.setUnitId(this.masterDataSet
            .getBigDecimal("DELIV_WAREH_ID"));
      }
    }
    // Stored unconditionally so the next call compares against the customer in effect now.
    this.prevRcvUnitId = rcvUnitId;
  }

  /**
   * Lets the base frame finish its navigation handling before the unit scope is recomputed for the
   * note that is now current.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    // The scope is maintained only while one of the panels is visible; each panel's checkbox
    // listener refreshes it when the panel is shown.
    if (this.pssInfoPanel.isVisible() || this.productInputPanel.isVisible()) {
      updateUnitScope();
    }
  }

  /**
   * 构造器
   */
  public MaterialGiveBackNoteFrame() {
    super();
    // Initial bounds only. pack() below resizes the window to its components' preferred sizes.
    this.setBounds(0, 0, 720, 660);
    try {
      // A failure while building is printed and construction goes on, so the steps below run on
      // whatever components were created.
      buildComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
    UIHelper.enableHyperlink(this.relDocNumLabel, true);
    // Fills the owner columns and, with a single note type, the type on every new master row.
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());
    // The input panel reads existing quantities through a loader bound to the detail data set.
    this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
        this.detailDataSet, null, null);
    // Receives products from the assistance input panel and merges them into the detail rows keyed
    // by PROD_CODE.
    this.productInputPanel.listener = new ProductInputListener() {
      // Called with one batch of products from the input panel. Each record carries PROD_CODE and
      // QTY and becomes one detail row, or an update to an existing row.
      public void input(RecordSet productRs) {
        // Input is dropped without a message when the detail table is not editable.
        if (!detailTable.isEditable()) {
          return;
        }
        // An open cell editor is stopped so its value is committed before any row is touched.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        // Any pending detail edit is posted first so locate sees committed rows and no half-edited
        // row is lost.
        detailTable.getDataSet().post();
        // Reusable locate key on PROD_CODE only, matching the detail key column declared in
        // prepareData.
        DataRow prodKey = new DataRow(detailDataSet, "PROD_CODE");
        // The two mode flags are read once, so a whole batch is handled in one mode.
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < productRs.recordCount(); i++) {
          productRecord = productRs.getRecord(i);
          String prodCode = productRecord.getField("PROD_CODE").getString();
          BigDecimal qty = productRecord.getField("QTY").getNumber();
          boolean inserted = false;
          prodKey.setString("PROD_CODE", prodCode);
          // locate moves the detail cursor to the first row with this code, so the edit below
          // changes that row.
          if (detailDataSet.locate(prodKey, Locate.FIRST)) {
            // With a duplicate code and neither accumulate nor overwrite mode, the whole input is
            // rejected; rows already merged earlier in this loop stay.
            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(DataModel
                  .getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                  prodCode));
            } else {
              // Here inserted means the existing row was updated, which skips the insert below.
              // Accumulate adds: an existing 3 plus input 2 gives 5. Overwrite replaces it with 2.
              inserted = true;
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet
                  .getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              // Cleared so the PROD_CODE change listener does not reuse this record for an
              // unrelated later edit.
              productRecord = null;
              // Re-navigating to the same row fires navigation listeners so the information panel
              // follows the updated row.
              detailDataSet.goToRow(detailDataSet.getRow());
            }
          }
          if (!inserted) {
            // A code not yet in the detail set gets a new row.
            detailDataSet.insertRow(false);
            // productRecord is set before PROD_CODE is assigned, so the change listener uses this
            // record instead of a server lookup.
            productRecord = productRs.getRecord(i);
            detailDataSet.setString("PROD_CODE", prodCode);
            // Assigning QTY runs the QTY validator, which rounds to the QTY_DIGIT the PROD_CODE
            // validator has just filled, and then calcValue.
            detailDataSet.setBigDecimal("QTY", qty);
            // Each row is posted before the next record, so a code that appears twice in one batch
            // is found by locate the second time. In accumulate mode, A with 2 followed by A with
            // 3 ends as one row with 5.
            detailDataSet.post();
          }
        }
      }
    };
  }

  @SuppressWarnings("unchecked")
  protected Object prepareData() throws Exception {
    // Tells the base frame which remote entity a note is. A note is keyed by its owner unit plus
    // MGB_NUM.
    this.entityClass = MaterialGiveBackNote.class;
    this.keyColumns = new String[] { "UNIT_ID", "MGB_NUM" };
    // Detail rows are keyed by PROD_CODE, the same column the input listener locates on.
    this.detailKeyColumns.put(this.detailDataSet,
        new String[] { "PROD_CODE" });

    try {
      // Parsed once per preparation. initializeFilter consumes the result, and any parse failure
      // keeps the initial -1.
      this.defaultDaysInDocFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
      // Ignore
    }

    // Slot order is fixed; prepared() reads these by index, so both methods must change together.
    Object[] retObj = new Object[10];
    // Slot 0 feeds sysCodeDataSet, slot 1 progressDataSet, slot 2 the related type list, and slot
    // 3 the note types available to the user's MGB documents.
    retObj[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    retObj[1] = SysCodeHelper.getRecordSet("MRM_PROG");
    retObj[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
    retObj[3] = BusinessTypeHelper.getByUserDocType(null, "MGB");
    // Slots 4 to 9 hold colors, specs, spec values, spec captions, the default spec number and
    // editions, in that order.
    retObj[4] = ColorHelper.getRecordSet();
    retObj[5] = SpecHelper.getRecordSet();
    retObj[6] = SpecHelper.getSpecValues();
    retObj[7] = SpecHelper.getSpecCaptions();
    retObj[8] = SpecHelper.getDefaultSpecNumber();
    retObj[9] = SysCodeHelper.getRecordSet("EDITION");

    // 辅助功能：允许负数量
    this.negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
        .get(new String[] { "MGB" }, null));

    // 参数DELIVERABLE_WAREHOUSE_TYPES，可发送仓库类别
    this.delivWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue(
        "DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { "MGB" }, null);
    // The parameter lists types separated by "|"; they are rewritten with ";" for the unit
    // lookups. An empty or missing value falls back to WH.
    if (this.delivWarehTypes != null && this.delivWarehTypes.length() > 0) {
      // Example: an entry of A|B becomes A;B.
      this.delivWarehTypes = this.delivWarehTypes.replaceAll("\\|", ";");
    } else {
      this.delivWarehTypes = "WH";
    }

    // 参数RECEIVABLE_WAREHOUSE_TYPES，可收货仓库类别
    this.rcvWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue(
        "RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { "MGB" }, null);
    if (this.rcvWarehTypes != null && this.rcvWarehTypes.length() > 0) {
      this.rcvWarehTypes = this.rcvWarehTypes.replaceAll("\\|", ";");
    } else {
      this.rcvWarehTypes = "WH";
    }

    // 辅助功能：库存限制
    this.stockLimit = new PatternedCodeTable(SysParameterHelper
        .getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] { "MGB" },
        null);

    // 参数PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA，如果编码规则有错，是否锁定录入
    this.freezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper
            .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] { "MGB" }, null));

    // The document number field is editable only when DOC_NUMBER_EDITABLE is set for MGB.
    this.masterComponents.put(this.mgbNumField, BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "MGB" }, null)));

    // The class formula decides which extra class columns are added to the detail set and which
    // ones the class and product validators fill or clear.
    this.productClassFormula = DocProductClassColumnsExtender
        .getFormula("MGB");

    // Any value other than C makes updateUnitScope rebuild the scope on every call. W and D also
    // change which warehouses are added.
    this.pssWarehouseScope = new PatternedCodeTable(SysParameterHelper
        .getValue("PSS_WAREHOUSE_SCOPE")).get(new String[] { "MGB" }, null);
    // An empty scope parameter defaults to C, which updateUnitScope treats as company-level scope.
    if (this.pssWarehouseScope == null || this.pssWarehouseScope.length() == 0) {
      this.pssWarehouseScope = "C";
    }
    return retObj;
  }

  protected void prepared(Object prepareResult) {
    // Receives the array built by prepareData and reads it by the same slot order.
    Object[] retObj = (Object[]) prepareResult;
    // The document type list is cloned and reduced to SLC only, the one related type this frame
    // can look up. The loop runs backwards so deleting a row does not shift indexes still to be
    // visited.
    RecordSet rs = (RecordSet) ((RecordSet) retObj[2]).clone();
    for (int i = rs.recordCount() - 1; i >= 0; i--) {
      if (!rs.getRecord(i).getField("CODE").toString().equals("SLC")) {
        rs.delete(i);
      }
    }
    // Each lookup data set is reloaded from its record set. The pick-list columns defined in
    // buildComponents then resolve descriptions against these rows.
    DataSetHelper.loadFromRecordSet(this.sysCodeDataSet, (RecordSet) retObj[0]);
    DataSetHelper.loadFromRecordSet(this.progressDataSet,
        (RecordSet) retObj[1]);
    DataSetHelper.loadFromRecordSet(this.relDocTypeDataSet, rs);
    DataSetHelper.loadFromRecordSet(this.mgbTypeDataSet, (RecordSet) retObj[3]);
    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) retObj[4]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) retObj[5]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) retObj[9]);
    // The detail table's multi-line header comes from the spec configuration and is grouped by
    // each row's SPEC_GRP_ID.
    this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.detailTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Columns that travel with the product class key in the spread view. The extender then appends
    // the formula's extra class columns.
    StringBuffer productClassColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
    DocProductClassColumnsExtender.extend(this.productClassFormula,
        this.detailDataSet, productClassColumns, null);
    // Key columns define how the spread view groups detail rows: by product class, color, edition
    // and expanded spec number. The product class key also carries the extended class columns
    // added above.
    this.spreadDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + productClassColumns.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=REMARKS" });
    // The three quantity and value pairs of a detail row become the spread view's value columns.
    this.spreadDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
        "DELIV_QTY=#S", "DELIV_VAL=S", "RCV_QTY=#S", "RCV_VAL=S" });
    // Only QTY and VAL can be edited in the spread view; the delivered and received figures are
    // read-only.
    this.spreadDataSet
        .setEnabledValueColumns(new String[] { "QTY", "VAL" });
    // Slots 6 to 8 supply the values, captions and default of the expanded key SPEC_NUM.
    this.spreadDataSet.setExpandedKeyValues((ArrayList) retObj[6]);
    this.spreadDataSet.setExpandedKeyCaptions((HashMap) retObj[7]);
    this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
    this.spreadDataSet.setDefaultExpandedKeyValue((Variant) retObj[8]);

    // Both markers start hidden, and showRowStatus shows them per note.
    this.suspendedLabel.setVisible(false);
    this.cancelledLabel.setVisible(false);

    // 列级权限处理
    boolean isCheckStockCostViewAllowed = BoolStr
        .getBoolean(SysParameterHelper
            .getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    VariantHolder allowed = new VariantHolder();
    // Cost visibility is restricted only when the control parameter is on and the user lacks
    // DOC_STOCK_COST_VIEW. All price and value columns, labels and total fields are then hidden or
    // unbound.
    if (isCheckStockCostViewAllowed
        && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW",
            Global.UNKNOWN_ID, allowed)) {
      this.detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      this.detailDataSet.getColumn("VAL").setVisible(0);
      this.detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      this.detailDataSet.getColumn("RCV_VAL").setVisible(0);
      this.summaryTtlValLabel.setVisible(false);
      this.summaryValLabel.setVisible(false);
      this.masterDataSet.getColumn("TTL_VAL").setVisible(0);
      this.masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      this.masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
      this.footerTtlValLabel.setVisible(false);
      this.footerTtlValSumLabel.setVisible(false);
      // Unbinding the column stops the field showing the value even though the field itself stays
      // visible.
      this.ttlValField.setColumnName(null);
      this.ttlDelivValField.setColumnName(null);
      this.ttlRcvValField.setColumnName(null);
    }

    // Compared against WAREHOUSE, VENDEE and WAREHOUSE AND VENDEE by validateActionPrivilege, by
    // the customer picker and by the filter setup below.
    this.privilegeField = SysParameterHelper.getValue(
        "CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD");

    // doClick fires the action listener, so the detail table switches data sets exactly as a user
    // click would.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      this.spreadCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      // doClick on the input checkbox fires its item listener, which shows the input panel and
      // rebuilds the unit scope.
      this.assistInputCheckBox.doClick();
    }

    // The list filter is limited by the view privilege only when privilege checking includes the
    // receiving customer.
    this.dataSetFilterPanel.getVariables().put(
        "PRIV_DELIV_WAREH",
        privilegeField.equals("VENDEE")
            || privilegeField.equals("WAREHOUSE AND VENDEE") ? "MATERIAL_GIVE_BACK_NOTE_VIEW"
            : null);
    // The list filter also receives the deliverable warehouse types, so the same types limit
    // filtering and picking.
    this.dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
        this.delivWarehTypes);

    // Both input panel settings come from the MGB entries read in prepareData.
    this.productInputPanel.setStockLimit(this.stockLimit);

    this.productInputPanel.setFreezeAtWrong(this.freezeAtWrong);
  }

  /**
   * Frame-wide rights, each checked against UNKNOWN_ID rather than a particular note. Per-note
   * state actions are checked separately through validateActionPrivilege.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder recognized = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null,
        "MATERIAL_GIVE_BACK_NOTE_VIEW", Global.UNKNOWN_ID, recognized);
    this.canInsert = SysUserPaHelper.validate(null,
        "MATERIAL_GIVE_BACK_NOTE_ADD", Global.UNKNOWN_ID, recognized);
    this.canModify = SysUserPaHelper.validate(null,
        "MATERIAL_GIVE_BACK_NOTE_MODIFY", Global.UNKNOWN_ID, recognized);
    this.canDelete = SysUserPaHelper.validate(null,
        "MATERIAL_GIVE_BACK_NOTE_DELETE", Global.UNKNOWN_ID, recognized);
  }

  /**
   * Checks one operation id for the current master row, so callers must put the master cursor on
   * the note first, as the multi-selection loop in showRowStatus does.
   */
  private boolean validateActionPrivilege(java.lang.String operationID,
      VariantHolder recognized) {
    // CUSTOMER_MATERIAL_DATA_PRIVILEGE_FIELD chooses the subject of the privilege check. WAREHOUSE
    // checks the delivering warehouse, VENDEE the receiving customer, and the combined value needs
    // both; any other value passes if either passes. A missing id is checked as UNKNOWN_ID.
    if (privilegeField.equals("WAREHOUSE")) { // 仓库
      return SysUserPaHelper
          .validate(
              null,
              operationID,
              masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("DELIV_WAREH_ID"), recognized);
    } else if (privilegeField.equals("VENDEE")) { // 收货客户
      return SysUserPaHelper
          .validate(
              null,
              operationID,
              masterDataSet.isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("RCV_UNIT_ID"), recognized);
    } else if (privilegeField.equals("WAREHOUSE AND VENDEE")) {
      // Example: with WAREHOUSE AND VENDEE, a user allowed on the warehouse but not on the
      // customer gets false.
      if (SysUserPaHelper
          .validate(
              null,
              operationID,
              masterDataSet.isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID
                  : masterDataSet.getBigDecimal("DELIV_WAREH_ID"), recognized)) {
        if (SysUserPaHelper.validate(null, operationID, masterDataSet
            .isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet
            .getBigDecimal("RCV_UNIT_ID"), recognized)) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    } else { // 仓库与收货客户中任一个有权限即可
      // Example: under any other setting, the same user gets true, because one passing check is
      // enough.
      if (SysUserPaHelper.validate(null, operationID, masterDataSet
          .isNull("DELIV_WAREH_ID") ? Global.UNKNOWN_ID : masterDataSet
          .getBigDecimal("DELIV_WAREH_ID"), recognized)
          || SysUserPaHelper.validate(null, operationID, masterDataSet
              .isNull("RCV_UNIT_ID") ? Global.UNKNOWN_ID : masterDataSet
              .getBigDecimal("RCV_UNIT_ID"), recognized)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Runs the base status update first, then disables every state action when there is no note to
   * act on.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    // With no current row and no row being inserted, every state action is disabled regardless of
    // earlier status.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      this.confirmAction.setEnabled(false);
      this.redoAction.setEnabled(false);
      this.checkAction.setEnabled(false);
      this.uncheckAction.setEnabled(false);
      this.suspendAction.setEnabled(false);
      this.resumeAction.setEnabled(false);
      this.abolishAction.setEnabled(false);
    }
  }

  /**
   * Only delegates to the base frame. The spread listener calls it after switching data sets.
   */
  @Override
  protected void showDetailStatus() {
    super.showDetailStatus();
  }

  /**
   * Only a note in progress PG that is neither suspended nor cancelled may be edited.
   */
  protected boolean canModifyRow() {
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));
    // Example: a note at PG that is neither suspended nor cancelled can be edited. The same note
    // suspended, or any note at CN, cannot.
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletion is also allowed at CN, which is one state beyond what editing permits.
   */
  protected boolean canDeleteRow() {
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));
    // Example: a note at CN can be deleted but not edited, and one at CK can be neither.
    if ((progress.equals("PG") || progress.equals("CN"))
        && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Recomputes what depends on the current note: type flags, required-field colours, the customer
   * lock, the state markers and the enabled state of the seven actions. The type and customer
   * listeners call it directly after changing those columns.
   */
  protected void showRowStatus() {
    // validateMaster reads these flags, so they must match the note being saved. This reload and
    // the type listener keep them current.
    this.mgbTypeControl.loadFromDataSet(this.masterDataSet
        .getString("MGB_TYPE"), this.mgbTypeDataSet);
    // activeCaption marks a required field, and null restores the label's default colour.
    this.relDocTypeLabel
        .setForeground(this.mgbTypeControl.relDocRequired ? SystemColor.activeCaption
            : null);
    // The related document type is editable only when the selected note type does not fix it.
    this.relDocTypeComboBox.setEnabled(this.masterDataSet.isEnableUpdate()
        && (this.mgbTypeControl.relDocType == null || this.mgbTypeControl.relDocType
            .length() == 0));
    this.relDocNumLabel
        .setForeground(this.mgbTypeControl.relDocRequired ? SystemColor.activeCaption
            : null);
    this.delivWarehNumLabel
        .setForeground(this.mgbTypeControl.delivWarehRequired ? SystemColor.activeCaption
            : null);
    this.rcvUnitNumLabel
        .setForeground(this.mgbTypeControl.rcvUnitRequired ? SystemColor.activeCaption
            : null);
    this.rcvWarehNumLabel
        .setForeground(this.mgbTypeControl.rcvWarehRequired ? SystemColor.activeCaption
            : null);
    // Once MRN_GEN is true the receiving unit is locked. Nothing in this method re-enables the
    // field for other rows.
    if (BoolStr.getBoolean(this.masterDataSet.getString("MRN_GEN"))) {
      this.rcvUnitNumField.setEditable(false);
      this.rcvUnitNumButton.setEnabled(false);
    }
    boolean rcvUnitInvd = BoolStr.getBoolean(this.masterDataSet
        .getString("RCV_UNIT_INVD"));
    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet
        .getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet
        .getString("CANCELLED"));
    this.suspendedLabel.setVisible(suspended);
    this.cancelledLabel.setVisible(cancelled);
    boolean confirmable = false, redoable = false, checkable = false, uncheckable = false, suspendable = false, resumable = false, abolishable = false;
    VariantHolder recognized = new VariantHolder();
    // With unsaved edits every state action stays disabled, because all flags remain false.
    if (!isModified()) {
      // Several selected list rows switch to the evaluation below, where every selected note must
      // qualify.
      if (this.listTable.getSelectedRowCount() > 1) {
        // The previous loading flag is kept so the finally block can restore it exactly.
        boolean savedLoading = this.masterLoading;
        this.masterLoading = true;
        // Events are off while the cursor walks the selected rows, so navigation does not re-enter
        // showRowStatus or updateUnitScope for every row visited.
        this.masterDataSet.enableDataSetEvents(false); // 暂停DataSet事件，便于移动行使用
        int savedRow = this.masterDataSet.getRow();
        try {
          int[] selectedRows = this.listTable.getSelectedRows();
          confirmable = true;
          redoable = true;
          checkable = true;
          uncheckable = true;
          suspendable = true;
          resumable = true;
          abolishable = true;
          // An action is enabled for a multi-selection only if every selected note qualifies; one
          // failing row disables it for all.
          for (int row : selectedRows) {
            this.masterDataSet.goToRow(row);
            progress = this.masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(this.masterDataSet
                .getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));
            confirmable = confirmable
                && progress.equals("PG")
                && !suspended
                && !cancelled
                && validateActionPrivilege(
                    "MATERIAL_GIVE_BACK_NOTE_CONFIRM", recognized);
            redoable = redoable
                && progress.equals("CN")
                && !suspended
                && !cancelled
                && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_REDO",
                    recognized);
            checkable = checkable
                && (progress.equals("CN")
                || progress.equals("RK"))
                && !suspended
                && !cancelled
                && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_CHECK",
                    recognized);
            uncheckable = uncheckable
                && (progress.equals("CK")
                || progress.equals("DK"))
                && !suspended
                && !cancelled
                && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_UNCHECK",
                    recognized);
            // Suspension depends on RCV_UNIT_INVD. Without it, only progress DD can be suspended;
            // with it, any progress except RD can be.
            suspendable = suspendable
                && !suspended
                && !cancelled
                && ((!rcvUnitInvd && progress.equals("DD")) || (rcvUnitInvd && !progress
                    .equals("RD")))
                && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_SUSPEND",
                    recognized);
            resumable = resumable
                && suspended
                && !cancelled
                && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_RESUME",
                    recognized);
            abolishable = abolishable
                && !suspended
                && !cancelled
                && (progress.equals("PG") || progress.equals("CN")
                    || progress.equals("CK") || progress.equals("DK") || progress
                    .equals("RK"))
                && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_ABOLISH",
                    recognized);
          }
        } finally {
          // The cursor, events and loading flag are restored in finally so a failing privilege
          // check cannot leave the master data set moved or silenced.
          this.masterDataSet.goToRow(savedRow);
          this.masterDataSet.enableDataSetEvents(true);
          this.masterLoading = savedLoading;
        }
      } else {
        // For one note that is neither suspended nor cancelled: PG allows confirm and abolish; CN
        // allows redo, check and abolish; RK allows check and abolish; CK and DK allow uncheck and
        // abolish. Each privilege check comes last in its chain, so it runs only when the state
        // rules already pass.
        confirmable = progress.equals("PG") && !suspended && !cancelled
            && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_CONFIRM",
                recognized);
        redoable = progress.equals("CN") && !suspended && !cancelled
            && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_REDO",
                recognized);
        checkable = (progress.equals("CN")
            || progress.equals("RK")) && !suspended && !cancelled
            && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_CHECK",
                recognized);
        uncheckable = (progress.equals("CK")
            || progress.equals("DK")) && !suspended && !cancelled
            && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_UNCHECK",
                recognized);
        suspendable = !suspended
            && !cancelled
            && ((!rcvUnitInvd && progress.equals("DD")) || (rcvUnitInvd && !progress
                .equals("RD")))
            && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_SUSPEND",
                recognized);
        // Resume needs a suspended note that is not cancelled, whatever its progress.
        resumable = suspended && !cancelled
            && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_RESUME",
                recognized);
        abolishable = !suspended
            && !cancelled
            && (progress.equals("PG") || progress.equals("CN")
                || progress.equals("CK") || progress.equals("DK")
                || progress.equals("RK"))
            && validateActionPrivilege("MATERIAL_GIVE_BACK_NOTE_ABOLISH",
                recognized);
      }
    }

    // 确认
    this.confirmAction.setEnabled(!confirmable);
    // Setting the opposite value first means this second call always changes the state.
    // AbstractAction only fires a property change when the value actually changes, so menu items
    // bound to the action are always refreshed.
    this.confirmAction.setEnabled(confirmable);
    // 重新确认
    this.redoAction.setEnabled(!redoable);
    // The same toggle-then-set pattern as for confirm, so the redo menu item is always notified.
    this.redoAction.setEnabled(redoable);
    // 检验
    this.checkAction.setEnabled(!checkable);
    // The same toggle-then-set pattern, forcing a property change for the check action.
    this.checkAction.setEnabled(checkable);
    // 取消检验
    this.uncheckAction.setEnabled(!uncheckable);
    // The same toggle-then-set pattern, forcing a property change for the uncheck action.
    this.uncheckAction.setEnabled(uncheckable);
    // 挂起
    this.suspendAction.setEnabled(!suspendable);
    // The same toggle-then-set pattern, forcing a property change for the suspend action.
    this.suspendAction.setEnabled(suspendable);
    // 恢复
    this.resumeAction.setEnabled(!resumable);
    // The same toggle-then-set pattern, forcing a property change for the resume action.
    this.resumeAction.setEnabled(resumable);
    // 作废
    this.abolishAction.setEnabled(!abolishable);
    // The same toggle-then-set pattern, forcing a property change for the abolish action.
    this.abolishAction.setEnabled(abolishable);
  }

  /**
   * 设置默认搜索任务条件为起始日期往前值为动态设置N天
   */
  protected void initializeFilter(DataSet DataSetFilter) {
    // A value of -1 (default, or an unparseable parameter) leaves the filter dates untouched.
    if (this.defaultDaysInDocFilter > 0) {
      // One calendar serves both dates. TO_DATE is taken first, before the calendar is moved back
      // for FROM_DATE.
      Calendar calendar = Calendar.getInstance();
      String sToDate = "DOC_DATE#TO_DATE";
      // 设置搜索任务条件中结束日期
      if (DataSetFilter.hasColumn(sToDate) != null) {
        DataSetFilter.setDate(sToDate, new Date(calendar
            .getTimeInMillis()));
      }
      // 设置搜索任务条件中起始日期
      String sFromDate = "DOC_DATE#FROM_DATE";
      if (DataSetFilter.hasColumn(sFromDate) != null) {
        // The range is inclusive of today. For example, N = 7 sets FROM_DATE to today minus 6
        // days, so the filter covers 7 calendar days.
        calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
        DataSetFilter.setDate(sFromDate, new Date(calendar
            .getTimeInMillis()));
      }
    }
  }

  /**
   * Adds several products at once from a multi-select product dialog, one new detail row each. A
   * cancelled dialog leaves the detail set unchanged.
   */
  protected void detailBatch() {
    RecordSet products = ProductSelectDialog.select(this, null, true, false);
    if (products != null) {
      // An empty new detail row is dropped rather than posted, so it cannot fail PROD_CODE
      // validation before the batch is inserted.
      if (this.detailDataSet.isEditingNewRow()
          && this.detailDataSet.isNull("PROD_ID")) {
        this.detailDataSet.cancel();
      } else {
        this.detailDataSet.post();
      }
      for (int i = 0; i < products.recordCount(); i++) {
        // productRecord is set before PROD_CODE so the change listener uses the selected record
        // without a server lookup.
        this.productRecord = products.getRecord(i);
        this.detailDataSet.insertRow(false);
        this.detailDataSet.setString("PROD_CODE", productRecord.getField(
            "PROD_CODE").getString());
        // In the spread view the price is loaded again after PROD_CODE. The PROD_CODE validator
        // has just set prevProdClsId, so this reuses the cached priceValue without a remote call.
        if (this.detailTable.getDataSet() == this.spreadDataSet) {
          try {
            loadUnitPrice(this.detailDataSet);
          } catch (Exception e) {
            // Any failure is rethrown as a DataSetException that carries only the message.
            throw new DataSetException(e.getMessage());
          }
        }
        // Each batch-added product starts with quantity 1.
        this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        // Each row is posted before the next insert, so validateDetail runs per product. A failing
        // product stops the batch, and earlier rows stay added.
        this.detailDataSet.post();
      }
    }
  }

  /**
   * Called before printing. The print is registered for the note's unit and number.
   */
  protected void prepareReport() {
    VariantHolder errorMessage = new VariantHolder();
    // Printing is aborted with the server's message when the print cannot be registered.
    if (!DocPrintHelper.register("MGB", this.masterDataSet
        .getBigDecimal("UNIT_ID"), this.masterDataSet.getString("MGB_NUM"),
        errorMessage)) {
      throw new RuntimeException((String) errorMessage.value);
    }
  }

  @SuppressWarnings("unchecked")
  protected Object buildReportDataSource(String dsSection) {
    // detailIndex in the report definition is 1-based, so 1 maps to the first detail data set.
    return this.detailDataSets
        .get(Integer.parseInt(ReportBuilder.getProperty("MGB", dsSection,
            "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow masterRow, ReadRow unchangedRow)
      throws Exception {
    // The note type is always required; the other fields are required only as the current type
    // demands. The checks run in order, so only the first missing field is reported.
    if (masterRow.getString("MGB_TYPE").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("MGB_TYPE"),
          this.mgbTypeComboBox);
    }
    // Example: with relDocRequired set and both related fields empty, the error names
    // REL_DOC_TYPE. With the type filled, it names REL_DOC_NUM.
    if (this.mgbTypeControl.relDocRequired
        && masterRow.getString("REL_DOC_TYPE").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("REL_DOC_TYPE"),
          this.relDocTypeComboBox);
    }
    if (this.mgbTypeControl.relDocRequired
        && masterRow.getString("REL_DOC_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("REL_DOC_NUM"),
          this.relDocNumField);
    }
    // The related fields and the delivering warehouse sit on the master panel, so no tab switch is
    // needed for them, unlike the customer fields below.
    if (this.mgbTypeControl.delivWarehRequired
        && masterRow.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_WAREH_NUM"),
          this.delivWarehNumField);
    }
    if (this.mgbTypeControl.rcvUnitRequired
        && masterRow.getString("RCV_UNIT_NUM").length() == 0) {
      // The basic info tab is shown first so the field receiving focus for the error is visible.
      if (this.detailPane.getSelectedComponent() != this.basicInfoPanel) {
        this.detailPane.setSelectedComponent(this.basicInfoPanel);
      }
      throw new ColumnRequiredException(masterRow.getColumn("RCV_UNIT_NUM"),
          this.rcvUnitNumField);
    }
    if (this.mgbTypeControl.rcvWarehRequired
        && masterRow.getString("RCV_WAREH_NUM").length() == 0) {
      if (this.detailPane.getSelectedComponent() != this.basicInfoPanel) {
        this.detailPane.setSelectedComponent(this.basicInfoPanel);
      }
      throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_NUM"),
          this.rcvWarehNumField);
    }
  }

  protected void validateDetail(DataSet detailDs, ReadWriteRow detailRow,
      ReadRow unchangedRow) throws Exception {
    // Only real detail rows are checked, not spread rows. UNIT_PRICE must be non-null, and zero is
    // accepted.
    if (detailDs == this.detailDataSet) {
      // Checks run in the order PROD_CODE, UNIT_PRICE, QTY, then the shared price rules. Each
      // missing value switches to the detail tab before it is reported.
      if (detailRow.getString("PROD_CODE").length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
            this.detailTable);
      }
      if (detailRow.isNull("UNIT_PRICE")) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
            this.detailTable);
      }
      if (detailRow.isNull("QTY")) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("QTY"),
            this.detailTable);
      }
      // Price rules beyond presence are left to DocChecker.
      DocChecker.validatePrice(detailRow, null);
    }
  }

  /**
   * Recomputes VAL for the row whose QTY just changed, on the data set that owns the column.
   */
  private void calcValue(Column column) {
    DataSet ds = column.getDataSet();
    if (ds.isNull("QTY")) {
      // A null quantity gives a null value rather than zero, so the VAL_SUM aggregate ignores the
      // row.
      ds.setAssignedNull("VAL");
    } else {
      // The product is computed in double and then wrapped, so VAL carries double rounding. For
      // example, price 12.5 and quantity 4 give 50; decimal fractions may gain trailing binary
      // digits.
      ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal("UNIT_PRICE")
          .doubleValue()
          * ds.getBigDecimal("QTY").doubleValue()));
    }
  }

  /**
   * Information panel updates follow the plain detail data set only while the spread view is off;
   * the next listener covers the spread view.
   */
  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (!spreadCheckBox.isSelected()) {
        sendPssInfoEvent();
      }
    }
  }

  /**
   * Registered on spreadDataSet. Together with the listener above, only the listener for the
   * visible view forwards a navigation.
   */
  private class DetailTdDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (spreadCheckBox.isSelected()) {
        sendPssInfoEvent();
      }
    }
  }

  /**
   * Holds the flags of one note type row from mgbTypeDataSet. They drive required-field colours,
   * validation, and the values copied into the master row. Unknown types leave every flag at its
   * reset default.
   */
  class MgbTypeControl {
    String mgbType;

    /**
     * Copied into MRM_TYPE by the type change listener.
     */
    String mrmType;

    /**
     * Makes REL_DOC_TYPE and REL_DOC_NUM required and colours their labels.
     */
    boolean relDocRequired;

    /**
     * Related type fixed by the note type. When it is set, the related type combo is disabled, and
     * with relDocRequired the type is copied into the row.
     */
    String relDocType;

    /**
     * Read from DELIV_WAREH_REQD. Makes the delivering warehouse required in validateMaster and
     * colours its label.
     */
    boolean delivWarehRequired;

    /**
     * Read by validateMaster and showRowStatus for the receiving customer.
     */
    boolean rcvUnitRequired;

    /**
     * Read from RCV_WAREH_REQD. Makes the receiving warehouse required and colours its label.
     */
    boolean rcvWarehRequired;

    /**
     * The four generation and check flags are written back into the master row through BoolStr by
     * the type listener.
     */
    boolean mgbAutoGen;

    boolean mgbAutoChk;

    boolean mrnAutoGen;

    boolean mrnAutoChk;

    /**
     * Starts with the reset defaults, so every flag is false before any type is loaded.
     */
    MgbTypeControl() {
      reset();
    }

    void reset() {
      this.mgbType = null;
      this.mrmType = null;
      this.relDocRequired = false;
      this.relDocType = null;
      this.delivWarehRequired = false;
      this.rcvUnitRequired = false;
      this.rcvWarehRequired = false;
      this.mgbAutoGen = false;
      this.mgbAutoChk = false;
      this.mrnAutoGen = false;
      this.mrnAutoChk = false;
    }

    /**
     * locate also moves the type data set's cursor to the found row. When no row matches, every
     * flag keeps its reset value.
     */
    void loadFromDataSet(String mgbType, DataSet ds) {
      this.mgbType = mgbType;
      this.reset();
      DataRow mtdRow = new DataRow(ds, new String[] { "MGB_TYPE" });
      mtdRow.setString("MGB_TYPE", mgbType);
      if (ds.locate(mtdRow, Locate.FIRST)) {
        this.mrmType = ds.getString("MRM_TYPE");
        this.relDocRequired = BoolStr.getBoolean(ds.getString("REL_DOC_REQD"));
        this.relDocType = ds.getString("REL_DOC_TYPE");
        this.delivWarehRequired = BoolStr.getBoolean(ds
            .getString("DELIV_WAREH_REQD"));
        this.rcvWarehRequired = BoolStr.getBoolean(ds
            .getString("RCV_WAREH_REQD"));
        this.mgbAutoGen = BoolStr.getBoolean(ds.getString("MGB_AUTO_GEN"));
        this.mgbAutoChk = BoolStr.getBoolean(ds.getString("MGB_AUTO_CHK"));
        this.mrnAutoGen = BoolStr.getBoolean(ds.getString("MRN_AUTO_GEN"));
        this.mrnAutoChk = BoolStr.getBoolean(ds.getString("MRN_AUTO_CHK"));
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * Runs for each newly inserted master row, before the user edits it.
     */
    public void inserted(final DataSet ds) {
      // The own unit comes from the session environment, so every new note belongs to the
      // logged-in owner.
      ds.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID"));
      ds.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      ds.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
      // The related document unit starts as the owner too. The related number picker and validator
      // use it as the unit filter and lookup key.
      ds.setBigDecimal("REL_DOC_UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      // With exactly one note type it is preselected. The assignment is deferred until the insert
      // event has finished.
      if (mgbTypeDataSet.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // With a single type row, getString reads that row, so the only available type is
            // chosen.
            ds.setString("MGB_TYPE", mgbTypeDataSet.getString("MGB_TYPE"));
          }
        });
      }
    }
  }

  private class MasterDataSetMgbTypeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Runs after MGB_TYPE changes, for example through the description pick list, and copies the
     * new type's flags into the row.
     */
    public void changed(DataSet ds, Column c, Variant newValue) {
      mgbTypeControl.loadFromDataSet(newValue.getString(), mgbTypeDataSet);
      // A fixed related document type is copied only when the type requires a related document and
      // names one.
      if (mgbTypeControl.relDocRequired && mgbTypeControl.relDocType != null
          && mgbTypeControl.relDocType.length() > 0) {
        ds.setString("REL_DOC_TYPE", mgbTypeControl.relDocType);
      }
      // Written even when the type was not found, in which case mrmType is null from reset.
      ds.setString("MRM_TYPE", mgbTypeControl.mrmType);
      ds.setString("MGB_AUTO_GEN", BoolStr
          .getString(mgbTypeControl.mgbAutoGen));
      ds.setString("MGB_AUTO_CHK", BoolStr
          .getString(mgbTypeControl.mgbAutoChk));
      ds.setString("MRN_AUTO_GEN", BoolStr
          .getString(mgbTypeControl.mrnAutoGen));
      ds.setString("MRN_AUTO_CHK", BoolStr
          .getString(mgbTypeControl.mrnAutoChk));

      // Refreshes colours and locks for the new type at once, before the row is posted.
      showRowStatus();
    }
  }

  private class MasterDataSetRelDocNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Validates a typed related document number. Only SLC numbers are looked up, and they must be
     * at progress CK and not cancelled.
     */
    public void validate(DataSet ds, Column c, Variant newValue)
        throws Exception {
      // An empty number needs no checks.
      if (newValue.toString().length() > 0) {
        String relDocType = ds.getString("REL_DOC_TYPE");
        // The type must be chosen first because the lookup depends on it. Focus moves to the type
        // combo before the error is raised.
        if (relDocType.length() == 0) {
          relDocTypeComboBox.requestFocusInWindow();
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
              .getCaption("MGB.REL_DOC_TYPE")));
        }

        String exnum = "";
        // A record chosen in the picker whose number matches the typed value skips the server
        // lookup.
        if (relDocRecord != null && relDocType.equals("SLC")) {
          exnum = relDocRecord.getField("SLC_NUM").getString();
        }
        if (relDocRecord == null || !exnum.equals(newValue.toString())) {
          VariantHolder relDocs = new VariantHolder();
          relDocs.value = new TransientRecordSet();
          // The key sent to the server is the related unit and the typed number.
          Object[] params = { ds.getBigDecimal("REL_DOC_UNIT_ID"),
              newValue.toString() };
          VariantHolder errorMessage = new VariantHolder();
          try {
            if (relDocType.equals("SLC")) {
              SalesContract slcContract = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession())
                  .newStub(SalesContract.class);
              // Three result slots are prepared and only the first is created. The header record
              // is read from that first slot.
              TransientRecordSet[] setArray = new TransientRecordSet[3];
              setArray[0] = new TransientRecordSet();
              relDocs.value = setArray;
              if (!slcContract.get(params, relDocs, errorMessage)) {
                throw new Exception((String) errorMessage.value);
              } else {
                relDocRecord = ((RecordSet[]) relDocs.value)[0].getRecord(0);
                if (!relDocRecord.getField("PROGRESS").toString().equals("CK")
                    || relDocRecord.getField("CANCELLED").toString().equals(
                        "T")) { // 只有已审核才能被使用
                  throw new Exception(MessageFormat.format(DataModel
                      .getDefault().getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault().getCaption("SLC"), newValue.toString()));
                }
              }
            }
          } catch (Exception e) {
            // Every failure, including the progress and cancelled check, is reported against the
            // number field.
            throw new DataAwareException(1004, e.getMessage(),
                c, relDocNumField);
          }
          // After a successful server lookup nothing is kept for the next validation.
          relDocRecord = null;
        }
      }
    }
  }

  private class MasterDataSetRelDocNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the related document picker. Without a related type it shows an error, moves focus to
     * the type and returns no value.
     */
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      String relDocType = ds.getString("REL_DOC_TYPE");
      if (relDocType.length() == 0) {
        JOptionPane.showMessageDialog(MaterialGiveBackNoteFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "MGB.REL_DOC_TYPE")), MaterialGiveBackNoteFrame.this
                .getTitle(), JOptionPane.ERROR_MESSAGE);
        relDocTypeComboBox.requestFocusInWindow();
        return null;
      }

      String valueColumnName = "";
      // The shared filter tree is reset and reused. It restricts the picker to the note's related
      // unit and to non-cancelled documents, and for SLC also to progress CK.
      filterTree.clear();
      filterTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode leaf = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
      leaf.setNumber(ds.getBigDecimal("REL_DOC_UNIT_ID"));
      filterTree.addChildLast(filterTree.getRoot(), leaf);

      leaf = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), leaf);
      if (relDocType.equals("SLC")) {
         leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
         leaf.setString("CK");
         filterTree.addChildLast(filterTree.getRoot(), leaf);
         valueColumnName = "SLC_NUM";
      }
      // DocHelper.select is given the related type and the filter tree built above.
      if ((result = DocHelper.select(MaterialGiveBackNoteFrame.this, relDocType,
          filterTree, false, true)) != null) {
        // The picked record is kept, so the validator that follows accepts the number without
        // another lookup.
        relDocRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(relDocRecord.getField(valueColumnName).getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class RelDocNumFieldMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // Only double or later clicks open the related document.
      if (e.getClickCount() >= 2) {
        Object[] docId = null;
        // Double-clicking the related number opens that document when type, number and unit are
        // all filled.
        if ((masterDataSet.rowCount() > 0)
            && !masterDataSet.getString("REL_DOC_TYPE").trim().equals("")
            && !masterDataSet.getString("REL_DOC_NUM").trim().equals("")
            && !masterDataSet.getBigDecimal("REL_DOC_UNIT_ID").toString()
                .trim().equals("")) {
          // The key passed is the related unit and number, the same pair the validator looks up.
          docId = new Object[] {
              masterDataSet.getBigDecimal("REL_DOC_UNIT_ID"),
              masterDataSet.getString("REL_DOC_NUM") };
          String relDocType = masterDataSet.getString("REL_DOC_TYPE");
          DocHelper.showByKey(MaterialGiveBackNoteFrame.this, relDocType,
              docId);
        }
      }
    }
  }

  private class MasterDataSetRcvUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      // With customer-based privilege checking, the picker only offers customers the user may add
      // to or modify, depending on whether the row is new.
      boolean selectWithPrivilege = false;
      if (privilegeField.equals("VENDEE")
          || privilegeField.equals("WAREHOUSE AND VENDEE")) {
        selectWithPrivilege = true;
      }
      // Lists units of type VE under the note's own unit. The privilege argument is null unless
      // customer-based checking is on.
      if ((result = SysOwnerUnitSelectDialog.select(
          MaterialGiveBackNoteFrame.this,
          ds.getBigDecimal("UNIT_ID"), "VE", null, false, true,
          selectWithPrivilege ? (ds.isEditingNewRow() ? "MATERIAL_GIVE_BACK_NOTE_ADD"
              : "MATERIAL_GIVE_BACK_NOTE_MODIFY")
              : null)) != null) {
        // Stored so the validator can take the picked row without a server lookup.
        rcvUnitRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetRcvUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet ds, Column c, Variant newValue) { // 收货客户变更后重设单位范围
      // Runs after the new value is accepted, so updateUnitScope sees the RCV_UNIT_ID the
      // validator has just set.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }

    public void validate(DataSet ds, Column c, Variant newValue) {
      if (newValue.getString().length() == 0) {
        // Clearing the customer also clears its id, name and the receiving warehouse, since that
        // warehouse belongs to the customer.
        newValue.setNull(1);
        ds.setAssignedNull("RCV_UNIT_ID");
        ds.setAssignedNull("RCV_UNIT_NAME");
        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_NUM");
        ds.setAssignedNull("RCV_WAREH_NAME");
      } else {
        // The picker's record is reused when its number matches; otherwise the number is looked up
        // as a VE unit and replaced by the stored spelling.
        if (rcvUnitRecord == null
            || !rcvUnitRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder units = new VariantHolder();
          units.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            // The typed number is looked up as a unit of type VE under the note's own unit.
            if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                newValue.toString(), "VE", true,
                MaterialGiveBackNoteFrame.this, units, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            // The first returned unit is used, and its stored UNIT_NUM replaces the typed text.
            rcvUnitRecord = ((RecordSet) units.value).getRecord(0);
            newValue.setString(rcvUnitRecord.getField("UNIT_NUM")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                c, rcvUnitNumField);
          }
        }
        ds.setBigDecimal("RCV_UNIT_ID", rcvUnitRecord.getField("UNIT_ID")
            .getNumber());
        ds.setString("RCV_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME")
            .getString());
        // Any new customer invalidates the receiving warehouse, which was chosen under the
        // previous customer.
        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_NUM");
        ds.setAssignedNull("RCV_WAREH_NAME");
        // Cleared so a later typed number is never matched against this stale record.
        rcvUnitRecord = null;
      }
      // Called in both branches, so colours and locks follow the new customer or its absence.
      showRowStatus();
    }
  }

  private class MasterDataSetRcvWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet ds, Column c, Variant newValue) {
      // 收料仓库变更后重设单位范围
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }

    /**
     * Empty input clears the warehouse id and name. Otherwise the number is resolved and
     * normalised as for the customer.
     */
    public void validate(DataSet ds, Column c, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_NAME");
      } else {
        // The picked record is reused only when its UNIT_NUM equals the typed value.
        if (rcvWarehRecord == null
            || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder units = new VariantHolder();
          units.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            // Receiving warehouses are looked up under the receiving customer and limited to the
            // configured receivable types.
            if (!SysUnitHelper.get(ds.getBigDecimal("RCV_UNIT_ID"),
                newValue.toString(), rcvWarehTypes, true,
                MaterialGiveBackNoteFrame.this, units, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            rcvWarehRecord = ((RecordSet) units.value).getRecord(0);
            newValue.setString(rcvWarehRecord.getField("UNIT_NUM")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                c, rcvWarehNumField);
          }
        }
        ds.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID")
            .getNumber());
        ds.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME")
            .getString());
        // Cleared after use, so a later typed number is looked up again.
        rcvWarehRecord = null;
      }
    }
  }

  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      // The picker is scoped to the receiving customer and the receivable warehouse types.
      if ((result = SysOwnerUnitSelectDialog.select(
          MaterialGiveBackNoteFrame.this,
          ds.getBigDecimal("RCV_UNIT_ID"), rcvWarehTypes, "WAREH_OF_RCV_MODE",
          "MTRT", null, false, true, null)) != null) {
        rcvWarehRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet ds, Column c, Variant newValue) {
      // 发料仓库变更后重设单位范围
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }

    public void validate(DataSet ds, Column c, Variant newValue) {
      // Empty input clears the warehouse id and name, and the input panel's unit is left as it
      // was.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("DELIV_WAREH_ID");
        ds.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // Delivering warehouses are looked up under the own unit and limited to the configured
        // deliverable types.
        if (delivWarehRecord == null
            || !delivWarehRecord.getField("UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder units = new VariantHolder();
          units.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          try {
            if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                newValue.toString(), delivWarehTypes, true,
                MaterialGiveBackNoteFrame.this, units, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            // The first returned unit is used, and its stored number replaces the typed text.
            delivWarehRecord = ((RecordSet) units.value).getRecord(0);
            newValue.setString(delivWarehRecord.getField("UNIT_NUM")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                c, delivWarehNumField);
          }
        }
        try {
          ds.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField(
              "UNIT_ID").getNumber());
          ds.setString("DELIV_WAREH_NAME", delivWarehRecord
              .getField("UNIT_NAME").getString());
        } finally {
          // Cleared in finally so a failed assignment cannot leave the record for the next
          // validation.
          delivWarehRecord = null;
        }
        // The input panel's stock checks follow the new delivering warehouse right away.
        productInputPanel.setUnitId(masterDataSet
            .getBigDecimal("DELIV_WAREH_ID"));
      }
    }
  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      // The picker is scoped to the own unit and the deliverable warehouse types.
      if ((result = SysOwnerUnitSelectDialog.select(
          MaterialGiveBackNoteFrame.this,
          ds.getBigDecimal("UNIT_ID"), delivWarehTypes,
          "WAREH_OF_DELIV_MODE", "MTGB", null, false, true, null)) != null) {
        delivWarehRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(delivWarehRecord.getField("UNIT_NUM").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetEpClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column c, Variant newValue)
        throws Exception {
      String productClassCode = newValue.getString();
      // An empty code clears the class id and name.
      if (productClassCode.length() == 0) {
        ds.setAssignedNull("EP_CLS_ID");
        ds.setAssignedNull("EP_NAME");
      } else {
        // A class chosen in the picker is trusted as is; only a typed code triggers a server
        // lookup.
        if (MaterialGiveBackNoteFrame.this.epClsRecord == null) {
          // Two result slots are prepared, and the class record is read from the first.
          VariantHolder productClasses = new VariantHolder();
          RecordSet[] setArray = new RecordSet[2];
          setArray[0] = new TransientRecordSet();
          productClasses.value = setArray;
          VariantHolder errorMessage = new VariantHolder();
          if (!ProductClassHelper.get(productClassCode, true,
              MaterialGiveBackNoteFrame.this, productClasses, errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }
          epClsRecord = ((RecordSet[]) productClasses.value)[0].getRecord(0);
          newValue.setString(epClsRecord.getField("PROD_CLS_CODE")
              .getString());
        }
        // The finally block clears the picker record even when filling fails, so the next typed
        // code is looked up.
        try {
          ds.setBigDecimal("EP_CLS_ID", epClsRecord.getField("PROD_CLS_ID")
              .getNumber());
          ds.setString("EP_NAME", epClsRecord.getField("PROD_NAME")
              .getString());
        } finally {
          MaterialGiveBackNoteFrame.this.epClsRecord = null;
        }
      }
    }
  }

  private class MasterDataSetEpClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      // Single-class picker. The chosen record waits in epClsRecord for the validator.
      if ((result = ProductClassSelectDialog.select(
          MaterialGiveBackNoteFrame.this, null, false, false)) != null) {
        epClsRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(epClsRecord.getField("PROD_CLS_CODE").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Picks one product class and leaves its record in productClassRecord for the class code
     * validator.
     */
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      if ((result = ProductClassSelectDialog.select(
          MaterialGiveBackNoteFrame.this, null, false, false)) != null) {
        productClassRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(productClassRecord.getField("PROD_CLS_CODE")
            .getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column c, Variant newValue)
        throws Exception {
      // While a product or color record is being applied, the class code is changed by that code
      // path, and this listener does nothing.
      if (productRecord == null && colorRecord == null) {
        String productClassCode = newValue.getString();
        // An empty class code clears every class-derived column, including color, edition and
        // price, since they depend on the class.
        if (productClassCode.length() == 0) {
          ds.setAssignedNull("PROD_CLS_ID");
          ds.setAssignedNull("PROD_NAME");
          ds.setAssignedNull("SPEC_GRP_ID");
          ds.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              productClassFormula, (StorageDataSet) ds);
          ds.setAssignedNull("COLOR_ID");
          ds.setAssignedNull("EDITION");
          ds.setAssignedNull("UNIT_PRICE");
        } else {
          // Without a picker record, the typed code is looked up on the server and replaced by its
          // stored spelling.
          if (productClassRecord == null) {
            VariantHolder productClasses = new VariantHolder();
            RecordSet[] setArray = new TransientRecordSet[2];
            setArray[0] = new TransientRecordSet();
            productClasses.value = setArray;
            VariantHolder errorMessage = new VariantHolder();
            if (!ProductClassHelper.get(productClassCode, true,
                MaterialGiveBackNoteFrame.this, productClasses, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }
            productClassRecord = ((RecordSet[]) productClasses.value)[0]
                .getRecord(0);
            newValue.setString(productClassRecord.getField("PROD_CLS_CODE")
                .getString());
          }
          try {
            // Class columns are filled before loadUnitPrice, which reads PROD_CLS_ID.
            ds.setBigDecimal("PROD_CLS_ID", productClassRecord.getField(
                "PROD_CLS_ID").getNumber());
            ds.setString("PROD_NAME", productClassRecord.getField("PROD_NAME")
                .getString());
            ds.setString("SPEC_GRP_ID", productClassRecord.getField(
                "SPEC_GRP_ID").getString());
            ds.setBigDecimal("QTY_DIGIT", productClassRecord.getField(
                "QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(
                productClassFormula, (StorageDataSet) ds, productClassRecord);
            // Color and edition are filled only for classes with a single color or edition that is
            // set; otherwise the existing row values are kept.
            BigDecimal colorId = !BoolStr.getBoolean(productClassRecord
                .getField("MULTI_COLOR").getString())
                && !productClassRecord.getField("COLOR_ID").isNull() ? productClassRecord
                .getField("COLOR_ID").getNumber()
                : null;
            String edition = !BoolStr.getBoolean(productClassRecord.getField(
                "MULTI_EDITION").getString())
                && !productClassRecord.getField("EDITION").isNull() ? productClassRecord
                .getField("EDITION").getString() : null;
            // Setting COLOR_ID runs its validator, which returns at once because
            // productClassRecord is still set here.
            if (colorId != null) {
              ds.setBigDecimal("COLOR_ID", colorId);
            }
            if (edition != null) {
              ds.setString("EDITION", edition);
            }
            loadUnitPrice(ds);
          } finally {
            productClassRecord = null;
          }
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Picks one product and leaves its record in productRecord for the PROD_CODE validator.
     */
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      if ((result = ProductSelectDialog.select(
          MaterialGiveBackNoteFrame.this, null, false, false)) != null) {
        productRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(productRecord.getField("PROD_CODE").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Recomputes VAL after every accepted QTY change, including the null case.
     */
    public void changed(DataSet dataSet, Column column, Variant changedTo) {
      calcValue(column);
    }

    public void validate(DataSet ds, Column c, Variant newValue) {
      if (!newValue.isNull()) {
        // Quantity is rounded half-up to the product class's QTY_DIGIT. For example, with 2 digits
        // 1.235 becomes 1.24, and with 0 digits 2.5 becomes 3. QTY_DIGIT must already be filled,
        // so a product or class has to be chosen before the quantity.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            ds.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
        BigDecimal bd = newValue.getBigDecimal();
        // Negative quantities are rejected after rounding unless DOC_NEGATIVE_QUANTITY_ALLOWED is
        // set for MGB. Zero is always accepted.
        if (!negativeQtyAllowed && bd.compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel
              .getDefault().getCaption("MRM_DTL.QTY"), Integer.valueOf(0)));
        }
      }
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column c, Variant newValue)
        throws Exception {
      String productCode = newValue.getString();
      // An empty code clears every product-derived column, so the row goes back to having no
      // product.
      if (productCode.length() == 0) {
        ds.setAssignedNull("PROD_ID");
        ds.setAssignedNull("PROD_CLS_ID");
        ds.setAssignedNull("PROD_CLS_CODE");
        ds.setAssignedNull("PROD_NAME");
        ds.setAssignedNull("SPEC_GRP_ID");
        ds.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            productClassFormula, (StorageDataSet) ds);
        ds.setAssignedNull("COLOR_ID");
        ds.setAssignedNull("SPEC_ID");
        ds.setAssignedNull("UNIT_PRICE");
        ds.setAssignedNull("EDITION");
      } else {
        // Reuses the record from the picker, batch or input panel when its code matches; otherwise
        // the code is resolved on the server and normalised.
        if (productRecord == null
            || !productRecord.getField("PROD_CODE").getString().equals(
                productCode)) {
          VariantHolder products = new VariantHolder();
          products.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();
          // The lookup is by product number, and the first returned record is used.
          if (!ProductHelper.getByNumber(productCode, true,
              MaterialGiveBackNoteFrame.this, products, errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }
          productRecord = ((RecordSet) products.value).getRecord(0);
          newValue.setString(productRecord.getField("PROD_CODE").getString());
        }
        try {
          // While productRecord is set, the class code and color id validators fired by these
          // assignments do nothing, so the product's own values stay.
          ds.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID")
              .getNumber());
          ds.setBigDecimal("PROD_CLS_ID", productRecord.getField("PROD_CLS_ID")
              .getNumber());
          ds.setString("PROD_CLS_CODE", productRecord.getField("PROD_CLS_CODE")
              .getString());
          ds.setString("PROD_NAME", productRecord.getField("PROD_NAME")
              .getString());
          ds.setBigDecimal("QTY_DIGIT", productRecord.getField("QTY_DIGIT")
              .getNumber());
          ds.setString("SPEC_GRP_ID", productRecord.getField("SPEC_GRP_ID")
              .getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              productClassFormula, (StorageDataSet) ds, productRecord);
          ds.setBigDecimal("COLOR_ID", productRecord.getField("COLOR_ID")
              .getNumber());
          ds.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID")
              .getNumber());
          ds.setString("EDITION", productRecord.getField("EDITION").getString());
          // The price is loaded after PROD_CLS_ID is set, because loadUnitPrice reads it.
          loadUnitPrice(ds);
        } finally {
          productRecord = null;
        }
      }
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column c) {
      RecordSet result;
      // Without a class any product color can be chosen. With a class, only that class's colors
      // are offered.
      if (ds.isNull("PROD_CLS_ID")) {
        result = ProductColorSelectDialog.select(
            MaterialGiveBackNoteFrame.this, null, false, false);
      } else {
        result = ColorInProductSelectDialog.select(
            MaterialGiveBackNoteFrame.this, ds.getBigDecimal("PROD_CLS_ID"),
            false);
      }
      if (result != null) {
        // The record waits in colorRecord for the COLOR_ID validator.
        colorRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(colorRecord.getField("COLOR_CODE").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column c, Variant newValue)
        throws RemoteException {
      // This listener runs only when a color is entered directly, not while product or class
      // records are being applied.
      if (productRecord == null && productClassRecord == null
          && !newValue.isNull()) {
        // Without a picker record, the color is looked up by class and color id.
        if (MaterialGiveBackNoteFrame.this.colorRecord == null) {
          // Without a product class the color cannot be resolved, so the class code is reported as
          // required.
          if (ds.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(ds.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder colors = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] {
              ds.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal() },
              colors, errorMessage)) {
            // A failed lookup is raised as a RuntimeException with the server message.
            throw new RuntimeException((String) errorMessage.value);
          }
          MaterialGiveBackNoteFrame.this.colorRecord = ((RecordSet) colors.value)
              .getRecord(0);
        }
        try {
          // A color picked without a class supplies the class columns.
          if (ds.isNull("PROD_CLS_ID")) {
            ds.setBigDecimal("PROD_CLS_ID", MaterialGiveBackNoteFrame.this.colorRecord
                .getField("PROD_CLS_ID").getNumber());
            ds.setString("PROD_CLS_CODE", MaterialGiveBackNoteFrame.this.colorRecord
                .getField("PROD_CLS_CODE").getString());
            ds.setString("PROD_NAME", MaterialGiveBackNoteFrame.this.colorRecord
                .getField("PROD_NAME").getString());
            ds.setString("SPEC_GRP_ID", MaterialGiveBackNoteFrame.this.colorRecord
                .getField("SPEC_GRP_ID").getString());
            ds.setBigDecimal("QTY_DIGIT", MaterialGiveBackNoteFrame.this.colorRecord
                .getField("QTY_DIGIT").getNumber());
          }
          // Example: for a class with a single edition stored on the color record, that edition is
          // copied. For a multi-edition class, edition stays null and the row keeps its value.
          String edition = !BoolStr
              .getBoolean(MaterialGiveBackNoteFrame.this.colorRecord.getField(
                  "MULTI_EDITION").getString())
              && !MaterialGiveBackNoteFrame.this.colorRecord.getField("EDITION")
                  .isNull()
              ? MaterialGiveBackNoteFrame.this.colorRecord.getField("EDITION")
                  .getString()
              : null;
          // Edition is overwritten only for a single-edition class and only when it differs, so no
          // change event fires needlessly.
          if (edition != null
              && !edition.equals(ds.getString("EDITION"))) {
            ds.setString("EDITION", edition);
          }
        } finally {
          MaterialGiveBackNoteFrame.this.colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column c) {
      // Editions can only be picked after a product class is set.
      if (ds.isNull("PROD_CLS_ID")) {
        return null;
      }
      // Offers only editions of the row's product class.
      RecordSet result = EditionInProductSelectDialog.select(
          MaterialGiveBackNoteFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);
      if (result != null) {
        editionRecord = result.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(editionRecord.getField("EDITION").getString());
        return newValue;
      } else {
        return null;
      }
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {
    /**
     * Fires for user clicks and for doClick in prepared, but not for setSelected, so the revert
     * below does not run this listener again.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        // Pending edits must post before the table switches data sets. On failure the checkbox is
        // flipped back so it matches the data set still shown.
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected()); // Reverse
        // The failure goes to the registered DataSetException listeners when there are any, and
        // propagates otherwise.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners()
              .dispatch(
                  new ExceptionEvent(detailDataSet, detailTable, ex));
          return;
        } else {
          throw ex;
        }
      }
      if (spreadCheckBox.isSelected()) {
        // In spread mode the TdDataSet wraps the detail set, and detailTdDataSets records the
        // pairing for the base frame.
        spreadDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(spreadDataSet);
        detailTdDataSets.put(detailDataSet, spreadDataSet);
      } else {
        // While the plain view shows, the spread view is detached from the detail set.
        spreadDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      // The information panel's detail area is shown only in spread mode.
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Re-navigating to the current row fires navigation so the information panel reflects the
      // newly shown data set.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // The panel follows the checkbox, and the scope is rebuilt only when the panel becomes
      // visible.
      pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assistInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    /**
     * Runs when a spread row's key columns are validated. It turns the class, color, spec and
     * edition keys into the detail row's PROD_CODE.
     */
    public void validate(TdDataSet tds, ReadWriteRow row) {
      // A spread row maps to a product only when both class code and spec number are set. The spec
      // number is sent with a "#" prefix, together with color and edition.
      if (row.getString("PROD_CLS_CODE").length() != 0
          && row.getString("SPEC_NUM").length() != 0) {
        VariantHolder products = new VariantHolder();
        products.value = new TransientRecordSet();
        VariantHolder errorMessage = new VariantHolder();
        Object[] params = { row.getString("PROD_CLS_CODE"),
            row.getString("COLOR_CODE"),
            "#" + row.getString("SPEC_NUM"), row.getString("EDITION") };
        try {
          if (!ProductHelper.getByNumber(params, false, null, products,
              errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }
          // productRecord is left set so the PROD_CODE listener fills the detail row from it
          // without another lookup.
          productRecord = ((RecordSet) products.value).getRecord(0);
          // PROD_CODE is set on the detail data set under the spread view. Its validator fills the
          // product columns from productRecord and clears it.
          tds.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          // Any lookup failure is rethrown as a DataSetException with its message.
          throw new DataSetException(e.getMessage());
        }
      } else {
        // An incomplete key clears PROD_CODE, which in turn clears the dependent product columns.
        tds.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  /**
   * Suspend action. showRowStatus enables it by RCV_UNIT_INVD and progress, as described there.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(suspendAction);
    }
  }

  /**
   * Resume action. Enabled only for suspended notes that are not cancelled.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(resumeAction);
    }
  }

  /**
   * Abolish action, the only one that asks for confirmation before running.
   */
  private class AbolishAction extends AbstractAction { // 废除
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Abolishing asks for confirmation first; any answer other than the first option cancels.
      if (JOptionPane.showConfirmDialog(MaterialGiveBackNoteFrame.this,
          MessageFormat.format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
              .getCaption("MGB")), MaterialGiveBackNoteFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      runOperation(abolishAction);
    }
  }

  /**
   * Check action. showRowStatus enables it only for notes at CN or RK.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(checkAction);
    }
  }

  /**
   * Uncheck action. Enabled only for notes at CK or DK.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(uncheckAction);
    }
  }

  /**
   * Redo action. Enabled only for notes at CN.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(redoAction);
    }
  }

  /**
   * Confirm action. Enabled only for notes at PG.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOperation(confirmAction);
    }
  }

  /**
   * Runs one server-side state operation (confirm, redo, check and so on) on the current note, or
   * on every selected note when several list rows are selected. The remote call runs in the worker
   * and the reload runs in the hook.
   */
  private void runOperation(final Action operation) {
    // The selection and the current row are captured before the worker starts, so later clicks in
    // the list do not change which notes are processed.
    final int[] selectedRows = this.listTable.getSelectedRows();
    // Internal row ids stay stable while the data set is repositioned, so the current row is
    // restored by internal id rather than by visible row index.
    final long masterRow = this.masterDataSet.getInternalRow();
    // A null array marks the single-note path; otherwise it is filled in the worker with each
    // selected row's internal id, so the hook can reload the same rows later.
    final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
        : null;
    // The worker's return value is shaped for the hook below: one output array for a single note,
    // or one array per selected note.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";
        // Only these seven action classes are passed in by the actions above, so methodName is
        // always set for calls from this file.
        if (operation instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (operation instanceof RedoAction) {
          methodName = "redo";
        } else if (operation instanceof CheckAction) {
          methodName = "check";
        } else if (operation instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (operation instanceof SuspendAction) {
          methodName = "suspend";
        } else if (operation instanceof ResumeAction) {
          methodName = "resume";
        } else if (operation instanceof AbolishAction) {
          methodName = "abolish";
        }
        // The action class picks a method name, and reflection then calls that method on the
        // remote interface. Each method must take (Object key, VariantHolder outputs,
        // VariantHolder error) and return Boolean.
        Method runOperation = MaterialGiveBackNote.class.getMethod(methodName,
            new Class[] { Object.class, VariantHolder.class,
                VariantHolder.class });
        // One remote stub serves every note in a multi-row run.
        MaterialGiveBackNote mgb = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(MaterialGiveBackNote.class);
        // One error holder serves all calls, and the first failure's message is raised.
        VariantHolder errorMessage = new VariantHolder();
        VariantHolder outputListsHolder = new VariantHolder();

        // The multi-row loop moves the master cursor, so loading flags and data set events are
        // suspended to stop every move from triggering navigation handling.
        if (internalRows != null) {
          boolean savedLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] results = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; i++) {
              // This assumes list table row indexes match master data set row indexes. buildKey()
              // then reads the key of the row just moved to.
              masterDataSet.goToRow(selectedRows[i]);
              internalRows[i] = masterDataSet.getInternalRow();
              // Each note gets fresh output slots, so results[i] holds only that note's output.
              TransientRecordSet[] outputLists = new TransientRecordSet[3];
              outputLists[0] = new TransientRecordSet();
              outputListsHolder.value = outputLists;
              // Processing stops at the first failure. Notes already processed stay processed on
              // the server, but their results are not reloaded because the hook does not run.
              if (!((Boolean) runOperation.invoke(mgb, new Object[] {
                  buildKey(), outputListsHolder, errorMessage }))
                  .booleanValue()) {
                throw new RemoteException((String) errorMessage.value);
              }
              // Each slot holds the output record sets for one note, in the same order as
              // internalRows.
              results[i] = outputListsHolder.value;
            }
            return results;
          } finally {
            // Restoring the original row in finally keeps the user's position even if an operation
            // throws.
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = savedLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // The single-note path works on the current master row.
          TransientRecordSet[] outputLists = new TransientRecordSet[3];
          outputLists[0] = new TransientRecordSet();
          outputListsHolder.value = outputLists;
          if (!((Boolean) runOperation.invoke(mgb,
              new Object[] { buildKey(), outputListsHolder, errorMessage }))
              .booleanValue()) {
            throw new RemoteException((String) errorMessage.value);
          }
          return outputListsHolder.value;
        }
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself so a later worker run does not reload entities with this
        // operation's captured rows.
        worker.setHook(null);
        // The multi-row reload uses the same cursor handling as the worker: loading flag and
        // events off, each recorded internal row visited, and the original row restored in
        // finally.
        if (internalRows != null) {
          boolean savedLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              // Each note is reloaded at its recorded internal row, because visible row order may
              // have changed since the worker ran.
              masterDataSet.goToInternalRow(internalRows[i]);
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(masterRow);
            masterLoading = savedLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          // A single note is reloaded at the current row.
          loadEntity((RecordSet[]) result);
        }
        // The full status refresh re-evaluates which actions are enabled after the progress fields
        // change.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Defines the master and detail columns with their listeners and pick lists, then lays out the
   * header, tabs, footers and menu items. The lookup data sets are created first because the pick
   * lists refer to them.
   */
  private void buildComponents() throws Exception {
    this.mgbTypeDataSet = new StorageDataSet();
    this.relDocTypeDataSet = new StorageDataSet();
    this.sysCodeDataSet = new StorageDataSet();
    this.progressDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    // Each code column is paired with a description column whose pick list maps the code to text.
    // The code column is what listeners and checks read.
    Column unitId = new Column();
    unitId.setModel("MGB.UNIT_ID");
    unitId.setVisible(0);
    Column unitCode = new Column();
    unitCode.setModel("SYS_UNIT.UNIT_CODE");
    unitCode.setVisible(0);
    Column unitName = new Column();
    unitName.setModel("SYS_UNIT.UNIT_NAME");
    unitName.setVisible(0);
    Column mgbNum = new Column();
    mgbNum.setModel("MGB.MGB_NUM");
    Column docDate = new Column();
    docDate.setModel("MRM.DOC_DATE");
    Column mgbType = new Column();
    mgbType.setModel("MGB.MGB_TYPE");
    // Choosing a type runs MasterDataSetMgbTypeColumnChangeListener, which copies the type's flags
    // into the row.
    mgbType.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.MasterDataSetMgbTypeColumnChangeListener());
    mgbType.setVisible(0);
    Column mgbTypeDesc = new Column();
    mgbTypeDesc.setModel("MGB_TYPE.MGB_TYPE_DESC");
    // The description pick list shows DESCRIPTION from mgbTypeDataSet and writes the chosen row's
    // MGB_TYPE into this row.
    mgbTypeDesc.setPickList(new PickListDescriptor(this.mgbTypeDataSet,
                                                   new String[] {"MGB_TYPE"},
                                                   new String[] {"DESCRIPTION"},
                                                   new String[] {"MGB_TYPE"},
                                                   "DESCRIPTION", true));
    Column mrmType = new Column();
    mrmType.setModel("MRM.MRM_TYPE");
    mrmType.setVisible(0);
    Column relDocType = new Column();
    relDocType.setModel("MGB.REL_DOC_TYPE");
    relDocType.setVisible(0);
    Column relDocTypeDesc = new Column();
    relDocTypeDesc.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
    // Same mapping for related types: the chosen CODE is written to REL_DOC_TYPE.
    relDocTypeDesc.setPickList(new PickListDescriptor(this.relDocTypeDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"REL_DOC_TYPE"},
                                                      "DESCRIPTION", true));
    Column relDocUnitId = new Column();
    relDocUnitId.setModel("MGB.REL_DOC_UNIT_ID");
    relDocUnitId.setVisible(0);
    Column relDocNum = new Column();
    relDocNum.setModel("MGB.REL_DOC_NUM");
    // The related number has both a picker and a validator. The picker's record lets the validator
    // skip its lookup.
    relDocNum.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.MasterDataSetRelDocNumColumnCustomEditListener());
    relDocNum.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.MasterDataSetRelDocNumColumnChangeListener());
    Column mrmNum = new Column();
    mrmNum.setModel("MRM.MRM_NUM");
    Column delivWarehId = new Column();
    delivWarehId.setModel("MRM.DELIV_WAREH_ID");
    delivWarehId.setVisible(0);
    Column delivWarehNum = new Column();
    delivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    delivWarehNum.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.MasterDataSetDelivWarehNumColumnCustomEditListener());
    delivWarehNum.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.MasterDataSetDelivWarehNumColumnChangeListener());
    Column delivWarehName = new Column();
    delivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column mgbAutoGen = new Column();
    mgbAutoGen.setModel("MRM.MGB_AUTO_GEN");
    mgbAutoGen.setVisible(0);
    Column mgbAutoGenDesc = new Column();
    mgbAutoGenDesc.setModel("SYS_CODE_DESC.MGB_AUTO_GEN_DESC");
    // The flag description columns all use sysCodeDataSet and map its CODE to the flag column
    // named as destination.
    mgbAutoGenDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"MGB_AUTO_GEN"},
                                                      "DESCRIPTION", true));
    Column mgbGen = new Column();
    mgbGen.setModel("MRM.MGB_GEN");
    mgbGen.setVisible(0);
    Column mgbGenDesc = new Column();
    mgbGenDesc.setModel("SYS_CODE_DESC.MGB_GEN_DESC");
    mgbGenDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                  new String[] {"CODE"},
                                                  new String[] {"DESCRIPTION"},
                                                  new String[] {"MRN_GEN"},
                                                  "DESCRIPTION", true));
    Column mgbAutoChk = new Column();
    mgbAutoChk.setModel("MRM.MGB_AUTO_CHK");
    mgbAutoChk.setVisible(0);
    Column mgbAutoChkDesc = new Column();
    mgbAutoChkDesc.setModel("SYS_CODE_DESC.MGB_AUTO_CHK_DESC");
    mgbAutoChkDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"MGB_AUTO_CHK"},
                                                      "DESCRIPTION", true));
    Column rcvUnitId = new Column();
    rcvUnitId.setModel("MRM.RCV_UNIT_ID");
    rcvUnitId.setVisible(0);
    Column rcvUnitNum = new Column();
    rcvUnitNum.setModel("RCV_UNIT.RCV_UNIT_NUM");
    rcvUnitNum.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.MasterDataSetRcvUnitNumColumnCustomEditListener());
    rcvUnitNum.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.MasterDataSetRcvUnitNumColumnChangeListener());
    Column rcvUnitName = new Column();
    rcvUnitName.setModel("RCV_UNIT.RCV_UNIT_NAME");
    Column rcvWarehId = new Column();
    rcvWarehId.setModel("MRM.RCV_WAREH_ID");
    rcvWarehId.setVisible(0);
    Column rcvWarehNum = new Column();
    rcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
    rcvWarehNum.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.MasterDataSetRcvWarehNumColumnCustomEditListener());
    rcvWarehNum.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.MasterDataSetRcvWarehNumColumnChangeListener());
    Column rcvWarehName = new Column();
    rcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column rcvUnitInvd = new Column();
    rcvUnitInvd.setModel("MRM.RCV_UNIT_INVD");
    rcvUnitInvd.setVisible(0);
    Column rcvUnitInvdDesc = new Column();
    rcvUnitInvdDesc.setModel("SYS_CODE_DESC.RCV_UNIT_INVD_DESC");
    rcvUnitInvdDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                       new String[] {"CODE"},
                                                       new String[] {"DESCRIPTION"},
                                                       new String[] {"RCV_UNIT_INVD"},
                                                       "DESCRIPTION", true));
    Column mrnAutoGen = new Column();
    mrnAutoGen.setModel("MRM.MRN_AUTO_GEN");
    mrnAutoGen.setVisible(0);
    Column mrnAutoGenDesc = new Column();
    mrnAutoGenDesc.setModel("SYS_CODE_DESC.MRN_AUTO_GEN_DESC");
    mrnAutoGenDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"MRN_AUTO_GEN"},
                                                      "DESCRIPTION", true));
    Column mrnGen = new Column();
    mrnGen.setModel("MRM.MRN_GEN");
    mrnGen.setVisible(0);
    Column mrnGenDesc = new Column();
    mrnGenDesc.setModel("SYS_CODE_DESC.MRN_GEN_DESC");
    mrnGenDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                  new String[] {"CODE"},
                                                  new String[] {"DESCRIPTION"},
                                                  new String[] {"MRN_GEN"},
                                                  "DESCRIPTION", true));
    Column mrnAutoChk = new Column();
    mrnAutoChk.setModel("MRM.MRN_AUTO_CHK");
    mrnAutoChk.setVisible(0);
    Column mrnAutoChkDesc = new Column();
    mrnAutoChkDesc.setModel("SYS_CODE_DESC.MRN_AUTO_CHK_DESC");
    mrnAutoChkDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"MRN_AUTO_CHK"},
                                                      "DESCRIPTION", true));
    Column epClsId = new Column();
    epClsId.setModel("MRM.EP_CLS_ID");
    epClsId.setVisible(0);
    Column epClsCode = new Column();
    epClsCode.setModel("EP.EP_CLS_CODE");
    epClsCode.setCustomEditable(true);
    epClsCode.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.MasterDataSetEpClsCodeColumnCustomEditListener());
    epClsCode.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.MasterDataSetEpClsCodeColumnChangeListener());
    Column epName = new Column();
    epName.setModel("EP.EP_NAME");
    Column ttlQty = new Column();
    ttlQty.setModel("MRM.TTL_QTY");
    Column ttlVal = new Column();
    ttlVal.setModel("MRM.TTL_VAL");
    Column ttlDelivQty = new Column();
    ttlDelivQty.setModel("MRM.TTL_DELIV_QTY");
    Column ttlDelivVal = new Column();
    ttlDelivVal.setModel("MRM.TTL_DELIV_VAL");
    Column ttlRcvQty = new Column();
    ttlRcvQty.setModel("MRM.TTL_RCV_QTY");
    Column ttlRcvVal = new Column();
    ttlRcvVal.setModel("MRM.TTL_RCV_VAL");
    Column oprId = new Column();
    oprId.setModel("MRM.OPR_ID");
    oprId.setVisible(0);
    Column oprCode = new Column();
    oprCode.setModel("OPR.OPR_CODE");
    Column oprName = new Column();
    oprName.setModel("OPR.OPR_NAME");
    Column opTime = new Column();
    opTime.setModel("MRM.OP_TIME");
    Column chkrId = new Column();
    chkrId.setModel("MRN.CHKR_ID");
    chkrId.setVisible(0);
    Column chkrNum = new Column();
    chkrNum.setModel("CHKR.CHKR_NUM");
    Column chkrName = new Column();
    chkrName.setModel("CHKR.CHKR_NAME");
    Column chkTime = new Column();
    chkTime.setModel("MRN.CHK_TIME");
    Column effective = new Column();
    effective.setModel("MRM.EFFECTIVE");
    effective.setVisible(0);
    Column effectiveDesc = new Column();
    effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                     new String[] {"CODE"},
                                                     new String[] {"DESCRIPTION"},
                                                     new String[] {"EFFECTIVE"},
                                                     "DESCRIPTION", true));
    Column progress = new Column();
    progress.setModel("MRM.PROGRESS");
    progress.setVisible(0);
    Column progressDesc = new Column();
    progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // Progress descriptions come from the MRM_PROG codes loaded into progressDataSet.
    progressDesc.setPickList(new PickListDescriptor(this.progressDataSet,
                                                    new String[] {"CODE"},
                                                    new String[] {"DESCRIPTION"},
                                                    new String[] {"PROGRESS"},
                                                    "DESCRIPTION", true));
    Column suspended = new Column();
    suspended.setModel("MGB.SUSPENDED");
    suspended.setVisible(0);
    Column suspendedDesc = new Column();
    suspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    suspendedDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                     new String[] {"CODE"},
                                                     new String[] {"DESCRIPTION"},
                                                     new String[] {"SUSPENDED"},
                                                     "DESCRIPTION", true));
    Column cancelled = new Column();
    cancelled.setModel("MRM.CANCELLED");
    cancelled.setVisible(0);
    Column cancelledDesc = new Column();
    cancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDesc.setPickList(new PickListDescriptor(this.sysCodeDataSet,
                                                     new String[] {"CODE"},
                                                     new String[] {"DESCRIPTION"},
                                                     new String[] {"CANCELLED"},
                                                     "DESCRIPTION", true));
    Column remarks = new Column();
    remarks.setModel("MRM.REMARKS");
    // Footer aggregate over TTL_QTY under its own column name, so the footer label binds to the
    // sum and not to the row value.
    Column ttlQtySum = new Column();
    ttlQtySum.setModel("MRM.TTL_QTY");
    ttlQtySum.setColumnName("TTL_QTY_SUM");
    // A column-level sum over all master rows, shown in the list footer.
    ttlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySum.setCalcType(2);
    Column ttlValSum = new Column();
    ttlValSum.setModel("MRM.TTL_VAL");
    ttlValSum.setColumnName("TTL_VAL_SUM");
    ttlValSum.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    ttlValSum.setCalcType(2);

    // The order of this array is the master data set's column order.
    masterDataSet.setColumns(new Column[]{unitId, unitCode, unitName, mgbNum,
      docDate, mgbType, mgbTypeDesc, mrmType, relDocType, relDocTypeDesc,
      relDocUnitId, relDocNum, mrmNum, delivWarehId, delivWarehNum,
      delivWarehName, mgbAutoGen, mgbAutoGenDesc, mgbGen, mgbGenDesc, mgbAutoChk,
      mgbAutoChkDesc, rcvUnitId, rcvUnitNum, rcvUnitName, rcvWarehId,
      rcvWarehNum, rcvWarehName, rcvUnitInvd, rcvUnitInvdDesc, mrnAutoGen,
      mrnAutoGenDesc, mrnGen, mrnGenDesc, mrnAutoChk, mrnAutoChkDesc, epClsId,
      epClsCode, epName, ttlQty, ttlVal, ttlDelivQty, ttlDelivVal, ttlRcvQty,
      ttlRcvVal, oprId, oprCode, oprName, opTime, chkrId, chkrNum, chkrName,
      chkTime, effective, effectiveDesc, progress, progressDesc, suspended,
      suspendedDesc, cancelled, cancelledDesc, remarks, ttlQtySum, ttlValSum});
    // Opened only after all columns are set.
    this.masterDataSet.open();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    // Detail columns follow the same pattern. The product, class, color and edition columns carry
    // the validators that fill one another.
    Column prodId = new Column();
    prodId.setModel("MRM_DTL.PROD_ID");
    prodId.setVisible(0);
    Column prodCode = new Column();
    prodCode.setModel("PRODUCT.PROD_CODE");
    prodCode.setCustomEditable(true);
    prodCode.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.DetailDataSetProdCodeColumnCustomEditListener());
    prodCode.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.DetailDataSetProdCodeColumnChangeListener());
    Column prodClsId = new Column();
    prodClsId.setModel("PROD_CLS.PROD_CLS_ID");
    prodClsId.setVisible(0);
    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    prodClsCode.setCustomEditable(true);
    prodClsCode.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.DetailDataSetProdClsCodeColumnCustomEditListener());
    prodClsCode.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.DetailDataSetProdClsCodeColumnChangeListener());
    // Class, color and spec columns stay hidden in the plain table; the spread view supplies them
    // as keys.
    prodClsCode.setVisible(0);
    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");
    prodName.setEditable(false);
    Column specGrpId = new Column();
    specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    specGrpId.setVisible(0);
    Column qtyDigit = new Column();
    qtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    qtyDigit.setVisible(0);
    Column colorId = new Column();
    colorId.setModel("PRODUCT.COLOR_ID");
    // The COLOR_ID validator applies color records from the picker or from its own lookup.
    colorId.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.DetailDataSetColorIdColumnChangeListener());
    colorId.setWidth(6);
    colorId.setVisible(0);
    Column colorCode = new Column();
    colorCode.setModel("COLOR.COLOR_CODE");
    colorCode.setCustomEditable(true);
    colorCode.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.DetailDataSetColorCodeColumnCustomEditListener());
    // COLOR_CODE and COLOR_NAME both come from COLOR_ID through colorDataSet.
    colorCode.setPickList(new PickListDescriptor(this.colorDataSet,
                                                 new String[] {"COLOR_ID"},
                                                 new String[] {"COLOR_CODE"},
                                                 new String[] {"COLOR_ID"},
                                                 "COLOR_CODE", true));
    colorCode.setVisible(0);
    Column colorName = new Column();
    colorName.setModel("COLOR.COLOR_NAME");
    colorName.setEditable(false);
    colorName.setPickList(new PickListDescriptor(this.colorDataSet,
                                                 new String[] {"COLOR_ID"},
                                                 new String[] {"COLOR_NAME"},
                                                 new String[] {"COLOR_ID"},
                                                 "COLOR_NAME", true));
    Column specId = new Column();
    specId.setModel("PRODUCT.SPEC_ID");
    specId.setVisible(0);
    Column specCode = new Column();
    specCode.setModel("SPEC.SPEC_CODE");
    // The three spec columns come from SPEC_ID through specDataSet.
    specCode.setPickList(new PickListDescriptor(this.specDataSet,
                                                 new String[] {"SPEC_ID"},
                                                 new String[] {"SPEC_CODE"},
                                                 new String[] {"SPEC_ID"},
                                                 "SPEC_CODE", true));
    specCode.setVisible(0);
    Column specNum = new Column();
    specNum.setModel("SPEC.SPEC_NUM");
    specNum.setPickList(new PickListDescriptor(this.specDataSet,
                                               new String[] {"SPEC_ID"},
                                               new String[] {"SPEC_NUM"},
                                               new String[] {"SPEC_ID"},
                                               "SPEC_NUM", true));
    specNum.setVisible(0);
    Column specName = new Column();
    specName.setModel("SPEC.SPEC_NAME");
    specName.setEditable(false);
    specName.setPickList(new PickListDescriptor(this.specDataSet,
                                                new String[] {"SPEC_ID"},
                                                new String[] {"SPEC_NAME"},
                                                new String[] {"SPEC_ID"},
                                                "SPEC_NAME", true));
    Column edition = new Column();
    edition.setModel("PRODUCT.EDITION");
    edition.setCustomEditable(true);
    edition.addColumnCustomEditListener(new
        MaterialGiveBackNoteFrame.DetailDataSetEditionColumnCustomEditListener());
    edition.setVisible(0);
    Column editionDesc = new Column();
    editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDesc.setEditable(false);
    editionDesc.setPickList(new PickListDescriptor(this.editionDataSet,
                                                   new String[] {"CODE"},
                                                   new String[] {"DESCRIPTION"},
                                                   new String[] {"EDITION"},
                                                   "DESCRIPTION", true));
    Column unitPrice = new Column();
    unitPrice.setModel("MRM_DTL.UNIT_PRICE");
    Column qty = new Column();
    qty.setModel("MRM_DTL.QTY");
    // QTY carries the rounding and sign validator and triggers calcValue.
    qty.addColumnChangeListener(new
        MaterialGiveBackNoteFrame.DetailDataSetQtyColumnChangeListener());
    Column val = new Column();
    val.setModel("MRM_DTL.VAL");
    // VAL is computed by calcValue, so it is not editable.
    val.setEditable(false);
    // Delivered and received amounts are for display only.
    Column delivQty = new Column();
    delivQty.setModel("MRM_DTL.DELIV_QTY");
    delivQty.setEditable(false);
    Column delivVal = new Column();
    delivVal.setModel("MRM_DTL.DELIV_VAL");
    delivVal.setEditable(false);
    Column rcvQty = new Column();
    rcvQty.setModel("MRM_DTL.RCV_QTY");
    rcvQty.setEditable(false);
    Column rcvVal = new Column();
    rcvVal.setModel("MRM_DTL.RCV_VAL");
    rcvVal.setEditable(false);
    Column detailRemarks = new Column();
    detailRemarks.setModel("MRM_DTL.REMARKS");
    Column qtySum = new Column();
    qtySum.setModel("MRM_DTL.QTY");
    qtySum.setColumnName("QTY_SUM");
    // Detail sums that feed the quantity and value summary labels.
    qtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    qtySum.setCalcType(2);
    Column valSum = new Column();
    valSum.setModel("MRM_DTL.VAL");
    valSum.setColumnName("VAL_SUM");
    valSum.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    valSum.setCalcType(2);

    detailDataSet.setColumns(new Column[]{prodId, prodCode, prodClsId,
      prodClsCode, prodName, specGrpId, qtyDigit, colorId, colorCode, colorName,
      specId, specCode, specNum, specName, edition, editionDesc, unitPrice, qty,
      val, delivQty, delivVal, rcvQty, rcvVal, detailRemarks, qtySum, valSum});
    // Navigation on the plain detail set forwards rows to the information panel while spreading is
    // off.
    this.detailDataSet.open();
    this.detailDataSet.addNavigationListener(
        new MaterialGiveBackNoteFrame.DetailDataSetNavigationListener());
    this.setTitle(DataModel.getDefault().getCaption("MGB"));
    // Sized in table rows. For example, a 16-pixel row height gives 512 by 192 pixels.
    this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
        .getRowHeight() * 32, this.detailTable.getRowHeight() * 12));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // Spacer rows and columns of 5 pixels surround the summary cells.
    gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 0 };
    this.detailSummaryExtendedPanel.setLayout(gridBagLayout1);
    this.formFooterPanel.setLayout(new BorderLayout());
    this.formPane.setResizeWeight(0.0);
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Master grid: label and field pairs sit in columns 1-2, 4-5 and 7-8, with 5-pixel spacers in
    // columns 0, 3, 6 and 9. Fields go in rows 0, 2, 4 and 6, and rows 1, 3 and 5 are spacers.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
    this.masterPanel.setLayout(gridBagLayout);
    // The list is sized to 12 by 13 row heights.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
            .getRowHeight() * 12, this.listTable.getRowHeight() * 13));
    this.mgbNumLabel = new JLabel();
    this.mgbNumLabel
        .setText(DataModel.getDefault().getLabel("MGB.MGB_NUM"));
    this.masterPanel.add(this.mgbNumLabel, new GridBagConstraints(1, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mgbNumField = new JdbTextField();
    this.mgbNumField.setDataSet(masterDataSet);
    // Starts read-only. The masterComponents entry made in prepareData decides whether the number
    // may be edited.
    this.mgbNumField.setEditable(false);
    this.mgbNumField.setColumnName("MGB_NUM");
    this.mgbNumField.setColumns(8);
    this.masterPanel.add(this.mgbNumField, new GridBagConstraints(2, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.docDateLabel = new JLabel();
    this.docDateLabel
        .setText(DataModel.getDefault().getLabel("MRM.DOC_DATE"));
    this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.docDateField = new JdbTextField();
    this.docDateField.setDataSet(masterDataSet);
    this.docDateField.setColumnName("DOC_DATE");
    this.docDateField.setEditable(false);
    this.docDateField.setColumns(8);
    this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mgbTypeLabel = new JLabel();
    // The type label is always in the required colour, matching the unconditional type check in
    // validateMaster.
    this.mgbTypeLabel.setForeground(SystemColor.activeCaption);
    this.mgbTypeLabel.setText(DataModel.getDefault().getLabel("MGB.MGB_TYPE"));
    this.masterPanel.add(this.mgbTypeLabel, new GridBagConstraints(7, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mgbTypeComboBox = new JdbComboBox();
    this.mgbTypeComboBox.setDataSet(masterDataSet);
    this.mgbTypeComboBox.setColumnName("MGB_TYPE_DESC");
    this.mgbTypeComboBox.setPrototypeDisplayValue(StringUtilities
                                                  .stringOfChar('A', 8));
    this.masterPanel.add(this.mgbTypeComboBox, new GridBagConstraints(8, 0, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.relDocTypeLabel = new JLabel();
    this.relDocTypeLabel.setText(DataModel.getDefault().getLabel(
        "MGB.REL_DOC_TYPE"));
    this.masterPanel.add(this.relDocTypeLabel, new GridBagConstraints(1, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.relDocTypeComboBox = new JdbComboBox();
    this.relDocTypeComboBox.setDataSet(masterDataSet);
    this.relDocTypeComboBox.setColumnName("REL_DOC_TYPE_DESC");
    this.relDocTypeComboBox.setPrototypeDisplayValue(StringUtilities
        .stringOfChar('A', 8));
    this.masterPanel.add(this.relDocTypeComboBox, new GridBagConstraints(2, 2,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.relDocNumLabel = new JLabel();
    this.relDocNumLabel.setText(DataModel.getDefault().getLabel(
        "MGB.REL_DOC_NUM"));
    this.masterPanel.add(this.relDocNumLabel, new GridBagConstraints(4, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.relDocPanel = new JPanel();
    this.relDocPanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.relDocPanel, new GridBagConstraints(5, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.relDocNumField = new JdbTextField();
    this.relDocNumField.setColumns(8);
    this.relDocNumField
        .setDataSet(masterDataSet);
    this.relDocNumField.setColumnName("REL_DOC_NUM");
    // Double-clicking the number opens the related document.
    this.relDocNumField.addMouseListener(new MaterialGiveBackNoteFrame.RelDocNumFieldMouseListener());
    this.relDocPanel.add(this.relDocNumField);
    this.relDocNumButton = new JdbButton();
    this.relDocNumButton.setDataSet(masterDataSet);
    this.relDocNumButton.setColumnName("REL_DOC_NUM");
    this.relDocNumButton.setMargin(new Insets(0, 0, 0, 0));
    this.relDocNumButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    this.relDocPanel.add(this.relDocNumButton, BorderLayout.EAST);
    this.mrmNumLabel = new JLabel();
    this.mrmNumLabel
        .setText(DataModel.getDefault().getLabel("MRM.MRM_NUM"));
    this.masterPanel.add(this.mrmNumLabel, new GridBagConstraints(7, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mrmNumField = new JdbTextField();
    this.mrmNumField.setDataSet(masterDataSet);
    this.mrmNumField.setEditable(false);
    this.mrmNumField.setColumnName("MRM_NUM");
    this.masterPanel.add(this.mrmNumField, new GridBagConstraints(8, 2, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.delivWarehNumLabel = new JLabel();
    this.delivWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    this.masterPanel.add(this.delivWarehNumLabel, new GridBagConstraints(1, 4,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.delivWarehPanel = new JPanel();
    this.delivWarehPanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.delivWarehPanel, new GridBagConstraints(2, 4, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.delivWarehNumField = new JdbTextField();
    this.delivWarehNumField
        .setDataSet(masterDataSet);
    this.delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    this.delivWarehPanel.add(this.delivWarehNumField);
    this.delivWarehNumButton = new JdbButton();
    this.delivWarehNumButton.setDataSet(masterDataSet);
    this.delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    this.delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    this.delivWarehNumButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    this.delivWarehPanel.add(this.delivWarehNumButton, BorderLayout.EAST);
    this.delivWarehNameLabel = new JLabel();
    this.delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    this.masterPanel.add(this.delivWarehNameLabel, new GridBagConstraints(4, 4,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.delivWarehNameField = new JdbTextField();
    this.delivWarehNameField.setDataSet(masterDataSet);
    this.delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    this.delivWarehNameField.setEditable(false);
    // The name field spans columns 5 to 8.
    this.masterPanel.add(this.delivWarehNameField, new GridBagConstraints(5, 4,
        4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.summaryTtlQtyLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(this.summaryTtlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel(
        "MRM.TTL_QTY"));
    this.summaryQtyLabel = new JdbLabel();
    this.summaryQtyLabel.setDataSet(detailDataSet);
    this.summaryQtyLabel.setColumnName("QTY_SUM");
    this.detailSummaryExtendedPanel.add(this.summaryQtyLabel,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.summaryTtlValLabel = new JLabel();
    this.detailSummaryExtendedPanel.add(this.summaryTtlValLabel,
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.summaryTtlValLabel.setText(DataModel.getDefault().getLabel(
        "MRM.TTL_VAL"));
    this.summaryValLabel = new JdbLabel();
    this.summaryValLabel.setDataSet(detailDataSet);
    this.summaryValLabel.setColumnName("VAL_SUM");
    this.detailSummaryExtendedPanel.add(this.summaryValLabel,
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Three toolbar checkboxes follow: information panel, input panel and spread view.
    this.detailToolBar.addSeparator();
    this.assistInfoCheckBox = new JCheckBox();
    this.assistInfoCheckBox.addItemListener(new MaterialGiveBackNoteFrame.DetailAssisInfoCheckItemListener());
    this.assistInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    this.detailToolBar.add(this.assistInfoCheckBox);
    this.assistInputCheckBox = new JCheckBox();
    this.assistInputCheckBox.addItemListener(new MaterialGiveBackNoteFrame.DetailAssisInputCheckItemListener());
    this.assistInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    this.detailToolBar.add(this.assistInputCheckBox);
    this.spreadCheckBox = new JCheckBox();
    // The spread checkbox uses an ActionListener, while the two assistance checkboxes use
    // ItemListeners.
    this.spreadCheckBox.addActionListener(new MaterialGiveBackNoteFrame.DetailSpreadedCheckActionListener());
    this.spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    this.detailToolBar.add(this.spreadCheckBox);
    // Created here with its navigation and key listeners. prepared later sets its key and value
    // columns.
    this.spreadDataSet = new TdDataSet();
    this.spreadDataSet.addNavigationListener(new MaterialGiveBackNoteFrame.DetailTdDataSetNavigationListener());
    this.spreadDataSet.addKeysValidateListener(new MaterialGiveBackNoteFrame.DetailTdDataSetTdKeysValidateListener());
    this.basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    // Basic info grid: content rows 1, 3 and so on up to 15, between 5-pixel spacer rows.
    gridBagLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
        5, 0, 5, 0, 5 };
    gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.basicInfoPanel.setLayout(gridBagLayout2);
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
        null, this.basicInfoPanel, null);
    this.rcvUnitNumLabel = new JLabel();
    // Starts in the required colour. showRowStatus recolours it from the type flags.
    this.rcvUnitNumLabel.setForeground(SystemColor.activeCaption);
    this.rcvUnitNumLabel.setText(DataModel.getDefault().getLabel(
        "RCV_UNIT.RCV_UNIT_NUM"));
    this.basicInfoPanel.add(this.rcvUnitNumLabel, new GridBagConstraints(1, 1,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvUnitPanel = new JPanel();
    this.rcvUnitPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.rcvUnitPanel, new GridBagConstraints(2, 1, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvUnitNumField = new JdbTextField();
    this.rcvUnitNumField.setDataSet(masterDataSet);
    this.rcvUnitNumField.setColumnName("RCV_UNIT_NUM");
    this.rcvUnitPanel.add(this.rcvUnitNumField);
    this.rcvUnitNumButton = new JdbButton();
    this.rcvUnitNumButton.setDataSet(masterDataSet);
    this.rcvUnitNumButton.setColumnName("RCV_UNIT_NUM");
    this.rcvUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
    this.rcvUnitNumButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    this.rcvUnitPanel.add(this.rcvUnitNumButton, BorderLayout.EAST);
    this.rcvUnitNameLabel = new JLabel();
    this.rcvUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_UNIT.RCV_UNIT_NAME"));
    this.basicInfoPanel.add(this.rcvUnitNameLabel, new GridBagConstraints(4, 1,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvUnitNameField = new JdbTextField();
    this.rcvUnitNameField.setDataSet(masterDataSet);
    this.rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
    this.rcvUnitNameField.setEditable(false);
    this.basicInfoPanel.add(this.rcvUnitNameField, new GridBagConstraints(5, 1,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehNumLabel = new JLabel();
    this.rcvWarehNumLabel.setForeground(SystemColor.activeCaption);
    this.rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NUM"));
    this.basicInfoPanel.add(this.rcvWarehNumLabel, new GridBagConstraints(1, 3,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehPanel = new JPanel();
    this.rcvWarehPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.rcvWarehPanel, new GridBagConstraints(2, 3, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehNumField = new JdbTextField();
    this.rcvWarehNumField.setDataSet(masterDataSet);
    this.rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    this.rcvWarehPanel.add(this.rcvWarehNumField);
    this.rcvWarehNumButton = new JdbButton();
    this.rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
    this.rcvWarehNumButton
        .setDataSet(masterDataSet);
    this.rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    this.rcvWarehNumButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    this.rcvWarehPanel.add(this.rcvWarehNumButton, BorderLayout.LINE_END);
    this.rcvWarehNameLabel = new JLabel();
    this.rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NAME"));
    this.basicInfoPanel.add(this.rcvWarehNameLabel, new GridBagConstraints(4, 3,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvWarehNameField = new JdbTextField();
    this.rcvWarehNameField.setDataSet(masterDataSet);
    this.rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    this.rcvWarehNameField.setEditable(false);
    this.basicInfoPanel.add(this.rcvWarehNameField, new GridBagConstraints(5, 3,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.epClsCodeLabel = new JLabel();
    this.epClsCodeLabel.setText(DataModel.getDefault().getLabel(
        "EP.EP_CLS_CODE"));
    this.basicInfoPanel.add(this.epClsCodeLabel, new GridBagConstraints(1, 5,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.epClsPanel = new JPanel();
    this.epClsPanel.setLayout(new BorderLayout());
    this.basicInfoPanel.add(this.epClsPanel, new GridBagConstraints(2, 5, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.epClsCodeField = new JdbTextField();
    this.epClsCodeField.setDataSet(masterDataSet);
    this.epClsCodeField.setColumnName("EP_CLS_CODE");
    this.epClsPanel.add(this.epClsCodeField);
    this.epClsCodeButton = new JdbButton();
    this.epClsCodeButton.setColumnName("EP_CLS_CODE");
    this.epClsCodeButton
        .setDataSet(masterDataSet);
    this.epClsCodeButton.setMargin(new Insets(0, 0, 0, 0));
    this.epClsCodeButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    this.epClsPanel.add(this.epClsCodeButton, BorderLayout.LINE_END);
    this.epNameLabel = new JLabel();
    this.epNameLabel.setText(DataModel.getDefault().getLabel("EP.EP_NAME"));
    this.basicInfoPanel.add(this.epNameLabel, new GridBagConstraints(4, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.epNameField = new JdbTextField();
    this.epNameField.setDataSet(masterDataSet);
    this.epNameField.setColumnName("EP_NAME");
    this.epNameField.setEditable(false);
    this.basicInfoPanel.add(this.epNameField, new GridBagConstraints(5, 5, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlQtyLabel = new JLabel();
    this.ttlQtyLabel.setText(DataModel.getDefault().getLabel("MRM.TTL_QTY"));
    this.basicInfoPanel.add(this.ttlQtyLabel, new GridBagConstraints(1, 7, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlQtyField = new JdbTextField();
    this.ttlQtyField.setDataSet(masterDataSet);
    this.ttlQtyField.setColumnName("TTL_QTY");
    this.ttlQtyField.setEditable(false);
    this.basicInfoPanel.add(this.ttlQtyField, new GridBagConstraints(2, 7, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlValLabel = new JLabel();
    this.ttlValLabel.setText(DataModel.getDefault().getLabel("MRM.TTL_VAL"));
    this.basicInfoPanel.add(this.ttlValLabel, new GridBagConstraints(4, 7, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlValField = new JdbTextField();
    this.ttlValField.setDataSet(masterDataSet);
    this.ttlValField.setColumnName("TTL_VAL");
    this.ttlValField.setEditable(false);
    this.basicInfoPanel.add(this.ttlValField, new GridBagConstraints(5, 7, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlDelivQtyLabel = new JLabel();
    this.ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel(
        "MRM.TTL_DELIV_QTY"));
    this.basicInfoPanel.add(this.ttlDelivQtyLabel, new GridBagConstraints(1, 9,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlDelivQtyField = new JdbTextField();
    this.ttlDelivQtyField.setDataSet(masterDataSet);
    this.ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    this.ttlDelivQtyField.setEditable(false);
    this.basicInfoPanel.add(this.ttlDelivQtyField, new GridBagConstraints(2, 9,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlDelivValLabel = new JLabel();
    this.ttlDelivValLabel.setText(DataModel.getDefault().getLabel(
        "MRM.TTL_DELIV_VAL"));
    this.basicInfoPanel.add(this.ttlDelivValLabel, new GridBagConstraints(4, 9,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlDelivValField = new JdbTextField();
    this.ttlDelivValField.setDataSet(masterDataSet);
    this.ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    this.ttlDelivValField.setEditable(false);
    this.basicInfoPanel.add(this.ttlDelivValField, new GridBagConstraints(5, 9,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlRcvQtyLabel = new JLabel();
    this.ttlRcvQtyLabel
        .setText(DataModel.getDefault().getLabel("MRM.TTL_RCV_QTY"));
    this.basicInfoPanel.add(this.ttlRcvQtyLabel, new GridBagConstraints(1, 11,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlRcvQtyField = new JdbTextField();
    this.ttlRcvQtyField.setDataSet(masterDataSet);
    this.ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
    this.ttlRcvQtyField.setEditable(false);
    this.basicInfoPanel.add(this.ttlRcvQtyField, new GridBagConstraints(2, 11,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlRcvValLabel = new JLabel();
    this.ttlRcvValLabel.setText(DataModel.getDefault().getLabel(
        "MRM.TTL_RCV_VAL"));
    this.basicInfoPanel.add(this.ttlRcvValLabel, new GridBagConstraints(4, 11,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.ttlRcvValField = new JdbTextField();
    this.ttlRcvValField.setDataSet(masterDataSet);
    this.ttlRcvValField.setColumnName("TTL_RCV_VAL");
    this.ttlRcvValField.setEditable(false);
    this.basicInfoPanel.add(this.ttlRcvValField, new GridBagConstraints(5, 11,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.opTimeLabel = new JLabel();
    this.opTimeLabel.setText(DataModel.getDefault().getLabel("MRM.OP_TIME"));
    this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 13, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.opTimeField = new JdbTextField();
    this.opTimeField.setDataSet(masterDataSet);
    this.opTimeField.setEditable(false);
    this.opTimeField.setColumnName("OP_TIME");
    this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 13, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkTimeLabel = new JLabel();
    this.chkTimeLabel.setText(DataModel.getDefault().getLabel("MRN.CHK_TIME"));
    this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 13, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkTimeField = new JdbTextField();
    this.chkTimeField.setDataSet(masterDataSet);
    this.chkTimeField.setEditable(false);
    this.chkTimeField.setColumnName("CHK_TIME");
    this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 13, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.basicFillerPanel = new JPanel();
    // The filler takes all extra vertical space through weighty 1.0, which keeps the fields at the
    // top.
    this.basicInfoPanel.add(this.basicFillerPanel, new GridBagConstraints(1,
        14, 8, 1, 0.0, 1.0, GridBagConstraints.NORTH,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] { 5, 0, 5, 0, 5 };
    gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    this.controlInfoPanel.setLayout(gridBagLayout3);
    // Second tab: the read-only control flags.
    this.detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
        null, this.controlInfoPanel, null);
    this.rcvUnitInvdLabel = new JLabel();
    this.rcvUnitInvdLabel.setText(DataModel.getDefault().getLabel(
        "MRM.RCV_UNIT_INVD"));
    this.controlInfoPanel.add(this.rcvUnitInvdLabel, new GridBagConstraints(1,
        1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.rcvUnitInvdDescField = new JdbTextField();
    this.rcvUnitInvdDescField.setDataSet(masterDataSet);
    this.rcvUnitInvdDescField.setEditable(false);
    this.rcvUnitInvdDescField.setColumnName("RCV_UNIT_INVD_DESC");
    this.controlInfoPanel.add(this.rcvUnitInvdDescField,
        new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.mrnAutoGenLabel = new JLabel();
    this.mrnAutoGenLabel.setText(DataModel.getDefault().getLabel(
        "MRM.MRN_AUTO_GEN"));
    this.controlInfoPanel.add(this.mrnAutoGenLabel, new GridBagConstraints(4,
        1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mrnAutoGenDescField = new JdbTextField();
    this.mrnAutoGenDescField.setEditable(false);
    this.mrnAutoGenDescField.setDataSet(masterDataSet);
    this.mrnAutoGenDescField.setColumnName("MRN_AUTO_GEN_DESC");
    this.controlInfoPanel.add(this.mrnAutoGenDescField, new GridBagConstraints(
        5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.mrnGenLabel = new JLabel();
    this.mrnGenLabel.setText(DataModel.getDefault().getLabel("MRM.MRN_GEN"));
    this.controlInfoPanel.add(this.mrnGenLabel, new GridBagConstraints(7, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mrnGenDescField = new JdbTextField();
    this.mrnGenDescField.setDataSet(masterDataSet);
    this.mrnGenDescField.setColumnName("MRN_GEN_DESC");
    this.mrnGenDescField.setEditable(false);
    this.controlInfoPanel.add(this.mrnGenDescField, new GridBagConstraints(8,
        1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.mrnAutoChkLabel = new JLabel();
    this.mrnAutoChkLabel.setText(DataModel.getDefault().getLabel(
        "MRM.MRN_AUTO_CHK"));
    this.controlInfoPanel.add(this.mrnAutoChkLabel, new GridBagConstraints(1,
        3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mrnAutoChkDescField = new JdbTextField();
    this.mrnAutoChkDescField.setEditable(false);
    this.mrnAutoChkDescField.setDataSet(masterDataSet);
    this.mrnAutoChkDescField.setColumnName("MRN_AUTO_CHK_DESC");
    this.controlInfoPanel.add(this.mrnAutoChkDescField, new GridBagConstraints(
        2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.mgbAutoGenLabel = new JLabel();
    this.mgbAutoGenLabel.setText(DataModel.getDefault().getLabel(
        "MRM.MGB_AUTO_GEN"));
    this.controlInfoPanel.add(this.mgbAutoGenLabel, new GridBagConstraints(4,
        3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mgbAutoGenDescField = new JdbTextField();
    this.mgbAutoGenDescField.setDataSet(masterDataSet);
    this.mgbAutoGenDescField.setColumnName("MGB_AUTO_GEN_DESC");
    this.mgbAutoGenDescField.setEditable(false);
    this.controlInfoPanel.add(this.mgbAutoGenDescField, new GridBagConstraints(
        5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.mgbAutoChkLabel = new JLabel();
    this.mgbAutoChkLabel.setText(DataModel.getDefault().getLabel(
        "MRM.MGB_AUTO_CHK"));
    this.controlInfoPanel.add(this.mgbAutoChkLabel, new GridBagConstraints(7,
        3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.mgbAutoChkDescField = new JdbTextField();
    this.mgbAutoChkDescField.setDataSet(masterDataSet);
    this.mgbAutoChkDescField.setColumnName("MGB_AUTO_CHK_DESC");
    this.mgbAutoChkDescField.setEditable(false);
    this.controlInfoPanel.add(this.mgbAutoChkDescField, new GridBagConstraints(
        8, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.controlFillerPanel = new JPanel();
    this.controlFillerPanel.setLayout(new BorderLayout());
    this.controlInfoPanel.add(this.controlFillerPanel,
        new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    this.remarksPanel = new JPanel();
    this.remarksPanel.setLayout(new BorderLayout());
    // Third tab: free-text remarks bound to REMARKS.
    this.detailPane.addTab(DataModel.getDefault().getCaption("MRM.REMARKS"),
        null, this.remarksPanel, null);
    this.remarksScrollPane = new JScrollPane();
    this.remarksPanel.add(this.remarksScrollPane);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);
    this.pssInputPanel = new JPanel();
    this.pssInputPanel.setLayout(new BorderLayout());
    // The assistance panels sit at the top of the detail footer and start hidden.
    this.detailFooterPanel.add(this.pssInputPanel, BorderLayout.NORTH);
    this.pssInfoPanel = new PssInfoPanel();
    this.pssInputPanel.add(this.pssInfoPanel, BorderLayout.NORTH);
    this.pssInfoPanel.setVisible(false);
    this.productInputPanel = new ProductInputPanel();
    this.pssInputPanel.add(this.productInputPanel, BorderLayout.SOUTH);
    this.productInputPanel.setVisible(false);
    // Each menu item takes its action, so its enabled state follows the action. The texts set here
    // equal the actions' own captions.
    this.confirmMenuItem = new JMenuItem();
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    this.confirmMenuItem.setAction(confirmAction);
    this.extOpMenu.add(confirmMenuItem);
    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(redoAction);
    this.extOpMenu.add(redoMenuItem);
    this.extOpMenu.addSeparator();
    this.checkMenuItem = new JMenuItem();
    this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    this.checkMenuItem.setAction(checkAction);
    this.extOpMenu.add(checkMenuItem);
    this.uncheckMenuItem = new JMenuItem();
    this.uncheckMenuItem.setText(DataModel.getDefault()
        .getCaption("UNCHECK"));
    this.uncheckMenuItem.setAction(uncheckAction);
    this.extOpMenu.add(uncheckMenuItem);
    this.extOpMenu.addSeparator();
    this.suspendMenuItem = new JMenuItem();
    this.suspendMenuItem
        .setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.suspendMenuItem.setAction(suspendAction);
    this.extOpMenu.add(suspendMenuItem);
    this.resumeMenuItem = new JMenuItem();
    this.resumeMenuItem.setAction(resumeAction);
    this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(resumeMenuItem);
    this.extOpMenu.addSeparator();
    this.abolishMenuItem = new JMenuItem();
    this.abolishMenuItem.setAction(abolishAction);
    this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(abolishMenuItem);
    this.progressPanel = new JPanel();
    // Footer west: the progress text plus the suspended and cancelled markers.
    this.formFooterPanel.add(this.progressPanel, BorderLayout.WEST);
    this.progressLabel = new JdbLabel();
    this.progressPanel.add(this.progressLabel);
    this.progressLabel.setDataSet(masterDataSet);
    this.progressLabel.setColumnName("PROGRESS_DESC");
    this.suspendedLabel = new JLabel();
    // Red text for both state markers.
    this.suspendedLabel.setForeground(SystemColor.RED);
    this.progressPanel.add(this.suspendedLabel);
    this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.cancelledLabel = new JLabel();
    this.cancelledLabel.setForeground(SystemColor.RED);
    this.progressPanel.add(this.cancelledLabel);
    this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
    this.operatorPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
    this.operatorPanel.setLayout(gridBagLayout4);
    this.formFooterPanel.add(this.operatorPanel, BorderLayout.EAST);
    this.oprLabel = new JLabel();
    this.operatorPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    this.oprCodeLabel = new JdbLabel();
    this.oprCodeLabel.setDataSet(masterDataSet);
    this.oprCodeLabel.setColumnName("OPR_CODE");
    this.operatorPanel.add(this.oprCodeLabel, new GridBagConstraints(2, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel = new JdbLabel();
    this.operatorPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel.setDataSet(masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");
    this.chkrLabel = new JLabel();
    this.operatorPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    // The checker number label is kept only as a local. It stays bound through the data set.
    JdbLabel chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    this.operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));
    this.chkrNameLabel = new JdbLabel();
    this.operatorPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.chkrNameLabel.setDataSet(masterDataSet);
    this.chkrNameLabel.setColumnName("CHKR_NAME");
    this.summaryPanel = new JPanel();
    this.detailSummaryExtendedPanel.add(this.summaryPanel,
        new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    // List footer grid holding the quantity and value totals.
    this.footerExtendedPanel.setLayout(gridBagLayout5);
    this.footerTtlQtyLabel = new JLabel();
    this.footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    this.footerExtendedPanel.add(this.footerTtlQtyLabel, new GridBagConstraints(
        1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.footerTtlQtySumLabel = new JdbLabel();
    // Initial text 0, set before the label is bound to the aggregate.
    this.footerTtlQtySumLabel.setText("0");
    this.footerTtlQtySumLabel.setDataSet(masterDataSet);
    this.footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
    this.footerExtendedPanel.add(this.footerTtlQtySumLabel, new GridBagConstraints(
        2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.footerTtlValLabel = new JLabel();
    this.footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    this.footerExtendedPanel.add(this.footerTtlValLabel, new GridBagConstraints(
        4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.footerTtlValSumLabel = new JdbLabel();
    this.footerTtlValSumLabel.setText("0");
    this.footerTtlValSumLabel.setDataSet(masterDataSet);
    this.footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
    this.footerExtendedPanel.add(this.footerTtlValSumLabel, new GridBagConstraints(
        5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.footerFillerPanel = new JPanel();
    // The filler's horizontal weight pushes the totals to the left.
    this.footerExtendedPanel.add(this.footerFillerPanel, new GridBagConstraints(
        6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }
}

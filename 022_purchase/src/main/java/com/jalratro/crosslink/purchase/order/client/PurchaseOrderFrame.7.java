package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PurchaseOrderFrame
    extends MasterDetailFrame {
  private JdbTextField pucNumField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox checkBox;
  private TableScrollPane bxiTableScrollPane;
  private TdDataSet lineDataSet;

  private CaInfoPanel caInfoPanel;

  private RecordSet detailRecordSet;
  private RecordSet bxiRecordSet;
  private boolean allowNoPrice = false;
  private BigDecimal defaultTaxRate;
  private boolean bulkBxiEnabled = true;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private Record currentRecord = null;
  private AbolishAction abolishAction = new AbolishAction();

  private ConditionTree conditionTree = null;
  private JPanel contentPanel;

  private void loadContract() throws Exception {
    // The contract number is a precondition for every price or bxi lookup, so focus moves to the
    // field before the error is raised.
    if (masterDataSet.getString("PUC_NUM").length() == 0) {
      pucNumField.requestFocusInWindow();
      throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().getCaption("PUC.PUC_NUM")));
    }
    // The contract is fetched at most once per master record. A contract that came back with no
    // detail lines is fetched again on every call, because an empty result counts as not loaded.
    if (detailRecordSet == null || detailRecordSet.recordCount() <= 0) {
      PurchaseContract purchaseContract = (PurchaseContract) new
          RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
      VariantHolder pucRecordSet = new VariantHolder();
      // Only slots 1 and 2 are pre-created because only the detail lines (1) and the bxi lines (2)
      // are read back below; slots 0 and 3 are left to the service.
      pucRecordSet.value = new TransientRecordSet[4];
      ( (TransientRecordSet[]) pucRecordSet.value)[1] = new TransientRecordSet();
      ( (TransientRecordSet[]) pucRecordSet.value)[2] = new TransientRecordSet();
      VariantHolder message = new VariantHolder();
      if (!purchaseContract.get(
          new Object[] {masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUC_NUM")},
          pucRecordSet, message)) {
        throw new Exception( (String) message.value);
      }
      detailRecordSet = ( (RecordSet[]) pucRecordSet.value)[1];
      bxiRecordSet = ( (RecordSet[]) pucRecordSet.value)[2];
    }
  }

  private class BxiAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(checkBox.isSelected());
      // Panels are refreshed only when they become visible, so hiding the panel costs no lookup.
      if (productBxiInputPanel.isVisible()) {
        refreshAssistPanels();
      }
    }
  }

  /**
   * Copies the five price fields from the first contract line matching the code, by product class
   * code or by product code. A code that is not in the contract is an error unless SPL_ENABLED is
   * set, in which case regular purchase prices are used instead.
   */
  private void fillUnitPrices(String codeValue, boolean byClass, DataSet target) throws Exception {
    loadContract();
    int rowNum = -1;
    if (byClass) {
      rowNum = detailRecordSet.locate(0, "PROD_CLS_CODE", codeValue, 0);
    } else {
      rowNum = detailRecordSet.locate(0, "PROD_CODE", codeValue, 0);
    }
    if (rowNum >= 0) {
      target.setBigDecimal("UNIT_PRICE",
                           detailRecordSet.getRecord(rowNum).getField("UNIT_PRICE").getNumber());
      target.setBigDecimal("DISC_RATE",
                           detailRecordSet.getRecord(rowNum).getField("DISC_RATE").getNumber());
      target.setBigDecimal("FNL_PRICE",
                           detailRecordSet.getRecord(rowNum).getField("FNL_PRICE").getNumber());
      target.setBigDecimal("TAX_RATE",
                           detailRecordSet.getRecord(rowNum).getField("TAX_RATE").getNumber());
      target.setBigDecimal("MK_UNIT_PRICE",
                           detailRecordSet.getRecord(rowNum).getField("MK_UNIT_PRICE").getNumber());
    }
    else {
      if (!BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))) {
        if (byClass) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
              DataModel.getDefault().getCaption("PUC"), masterDataSet.getString("PUC_NUM"),
              codeValue));
        } else {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
              DataModel.getDefault().getCaption("PUC"), masterDataSet.getString("PUC_NUM"),
              codeValue));
        }
      }
      else { // Not in the contract, take the regular purchase prices
        loadPrices(target);
      }
    }
  }

  /**
   * A bxi must match a contract line on all four keys. When SPL_ENABLED is set, a missing
   * combination is accepted silently and nothing is returned or changed.
   */
  private void checkBxiInDoc(String prodClsCode, BigDecimal colorId, String edition,
                             String egnStr) throws Exception {
    loadContract();
    int rowNum = -1;
    rowNum = bxiRecordSet.locate(0,
                                 new String[] {
                                 "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
                                 new Object[] {prodClsCode, colorId, edition, egnStr}, 0);
    if (rowNum < 0) {
      if (!BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))) {
        Object[] params = new Object[] {prodClsCode, colorId, edition, egnStr};
        throw new Exception(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
                DataModel.getDefault().getCaption("PUC"), masterDataSet.getString("PUC_NUM"),
                ProductBxiHelper.getDescription(params)));
      }
    }
  }

  private BigDecimal lastVenderId = null;
  private BigDecimal lastRcvWarehId = null;
  private String lastPscType = null;
  private String lastOrderType = null;
  private BigDecimal lastProdClsId = null;
  private PriceValue priceValueHolder = null;
  private PriceValue retailPrice = null;

  private void loadPrices(DataSet target) throws Exception {
    BigDecimal venderId = masterDataSet.getBigDecimal("VENDER_ID");
    // IS_CMS takes precedence over IS_SPOT. For example, a record with both flags true is priced
    // as "CM", and one with neither is priced as "FT".
    String orderType = BoolStr.getBoolean(masterDataSet.getString("IS_CMS")) ? "CM" :
        BoolStr.getBoolean(masterDataSet.getString("IS_SPOT")) ? "SP" : "FT";
    String pscType = masterDataSet.getString("PSC_TYPE");
    // A missing receiving warehouse is looked up under Global.GLOBAL_ID rather than null.
    BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID :
        masterDataSet.getBigDecimal("RCV_WAREH_ID");
    BigDecimal prodClsId = target.getBigDecimal("PROD_CLS_ID");
    VariantHolder message = new VariantHolder();
    // The purchase price is fetched again only when vendor, order type, PSC type or product class
    // differ from the previous call, or when none is held yet. The receiving warehouse is not part
    // of this key.
    if (!venderId.equals(lastVenderId) || !orderType.equals(lastOrderType) ||
        !pscType.equals(lastPscType) || !prodClsId.equals(lastProdClsId) || priceValueHolder == null) {
      // When necessary, get purchase price
      PurchasePrice purchasePriceAgent = (PurchasePrice) new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).
          newStub(PurchasePrice.class);
      VariantHolder priceHolder = new VariantHolder();
      priceHolder.value = new PriceValue();
      if (!purchasePriceAgent.get(null, venderId, orderType, pscType, prodClsId, priceHolder,
                                  message)) {
        // When prices may be missing, the line gets a placeholder instead of an error: unit price
        // 0, discount rate 1, final price 0 and the default tax rate.
        if (!allowNoPrice) {
          throw new Exception( (String) message.value);
        }
        ((PriceValue)priceHolder.value).prodClsId = prodClsId;
        ((PriceValue)priceHolder.value).unitPrice = BigDecimal.ZERO;
        ((PriceValue)priceHolder.value).discountRate = BigDecimal.ONE;
        ((PriceValue)priceHolder.value).finalPrice = BigDecimal.ZERO;
        ((PriceValue)priceHolder.value).taxRate = defaultTaxRate;
      }
      priceValueHolder = (PriceValue)priceHolder.value;
    }
    // The retail price has its own key (warehouse and product class), so changing only the vendor
    // reuses the cached retail price.
    if (!rcvWarehId.equals(lastRcvWarehId) || !prodClsId.equals(lastProdClsId)) {
      // Retail price at the receiving warehouse, if there is one
      VariantHolder priceHolder = new VariantHolder();
      priceHolder.value = new PriceValue();
      if ( ( (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class)).
          get(masterDataSet.getBigDecimal("UNIT_ID"), rcvWarehId, "PB", prodClsId, priceHolder, message)) {
        retailPrice = (PriceValue)priceHolder.value;
      }
      else retailPrice = null;
    }
    // The remembered keys are updated only after both lookups succeed. If a lookup throws, the old
    // keys stay and the next call tries again.
    lastVenderId = venderId;
    lastRcvWarehId = rcvWarehId;
    lastPscType = pscType;
    lastOrderType = orderType;
    lastProdClsId = prodClsId;
    target.setBigDecimal("UNIT_PRICE", priceValueHolder.unitPrice);
    target.setBigDecimal("DISC_RATE", priceValueHolder.discountRate);
    target.setBigDecimal("FNL_PRICE", priceValueHolder.finalPrice);
    // MK_UNIT_PRICE is written only when a retail price was found. Otherwise the target keeps
    // whatever value it already had.
    if (retailPrice != null)
      target.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
    target.setBigDecimal("TAX_RATE", priceValueHolder.taxRate);
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshAssistPanels();
    }
    if (caInfoPanel.isVisible()) {
      sendCaInfoEvent();
    }
    // The cached contract lines belong to the record just left; clearing them here makes the next
    // loadContract fetch the contract of the newly current record.
    detailRecordSet = null;
    bxiRecordSet = null;
  }

  private boolean confirmClearDetail(String message) {
    // With no detail and no line rows there is nothing to lose, so the method returns true without
    // asking.
    if (detailDataSet.getRowCount() <= 0  && lineDataSet.getRowCount() <= 0) return true;
    if (JOptionPane.showConfirmDialog(this,
                                   MessageFormat.format(DataModel.getDefault().getSentence(
        "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), message),
                                   getTitle(), 0,
                                   3) != 0) {
      return false;
    }
    detailDataSet.deleteAllRows();
    lineDataSet.deleteAllRows();
    return true;
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                       new String[] {
                       "PUC_NUM", "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "VENDER_NUM", "OPR_CODE", "CHKR_NUM"},
                       new ConditionValuePickable() {
      // Several selected rows give a String array and a single row gives a plain String. If a
      // dialog is cancelled, selectedValue is left unchanged and false is returned.
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> selectedValue) {
        Object result = null;
        String name = conditionItem.name;
        RecordSet recordSet;
        int rowCount;
        String[] multipleValue;
        if (name.equals("PUC_NUM")) {
          buildConditionTree();
          if ((recordSet = (new PurchaseContractFrame()).select(PurchaseOrderFrame.this, conditionTree, true, true)) != null) {
            if ( (rowCount = recordSet.recordCount()) > 1) {
              multipleValue = new String[rowCount];
              for (int i = 0; i < rowCount; i++) {
                multipleValue[i] = recordSet.getRecord(i).getField("PUC_NUM").getString();
              }
              result = multipleValue;
            }
            else {
              result = recordSet.getRecord(0).getField("PUC_NUM").getString();
            }
          }
        } else if (name.equals("RCV_WAREH_NUM") || name.equals("DELIV_WAREH_NUM")) {
          if ( (recordSet = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ownerId,
              "WH", null, true, true)) != null) {
              if ( (rowCount = recordSet.recordCount()) > 1) {
                multipleValue = new String[rowCount];
                for (int i = 0; i < rowCount; i++) {
                  multipleValue[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
                }
                result = multipleValue;
              }
              else {
                result = recordSet.getRecord(0).getField("UNIT_NUM").getString();
              }
          }
        } else if (name.equals("VENDER_NUM")) {
          if ( (recordSet = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ownerId,
              "VD", null, true, true)) != null) {
              if ( (rowCount = recordSet.recordCount()) > 1) {
                multipleValue = new String[rowCount];
                for (int i = 0; i < rowCount; i++) {
                  multipleValue[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
                }
                result = multipleValue;
              }
              else {
                result = recordSet.getRecord(0).getField("UNIT_NUM").getString();
              }
          }
        } else if ( (name.equals("OPR_CODE") || name.equals("CHKR_NUM")) &&
                   (recordSet = SysOwnerPersonnelSelectDialog.select(PurchaseOrderFrame.this,
            ownerId, "US", null, true, true)) != null) {
            if ( (rowCount = recordSet.recordCount()) > 1) {
              multipleValue = new String[rowCount];
              for (int i = 0; i < rowCount; i++) {
                // OPR_CODE is filled from PRSNL_CODE, while CHKR_NUM is filled from PRSNL_NUM.
                multipleValue[i] = recordSet.getRecord(i).getField(name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
              }
              result = multipleValue;
            }
            else {
              result = recordSet.getRecord(0).getField(name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
            }
        }
        if (result != null) {
          selectedValue.value = result;
        }
        return result != null;
      }
    });
  }

  /**
   * The contract filter is built once and reused for every pick. Its root ANDs the owner unit,
   * progress, cancellation and intermediary flags and a null BASE_PSC_NUM with an OR of
   * IMPL_BY_INS and PLAN_CTRL.
   */
  private void buildConditionTree() {
    if (conditionTree == null) {
      conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      ConditionLeafNode leaf = new ConditionLeafNode("UNIT_ID", 1, "=");
      leaf.setNumber(ownerId);
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("PROGRESS", 22, "=");
      leaf.setString("CK");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("CANCELLED", 22, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("BASE_PSC_NUM", 22, "ISN");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      ConditionJointNode joint = new ConditionJointNode("OR");
      conditionTree.addChildLast(conditionTree.getRoot(), joint);
      leaf = new ConditionLeafNode("IMPL_BY_INS", 22, "=");
      leaf.setString("T");
      conditionTree.addChildLast(joint, leaf);
      leaf = new ConditionLeafNode("PLAN_CTRL", 22, "=");
      leaf.setString("T");
      conditionTree.addChildLast(joint, leaf);
      leaf = new ConditionLeafNode("IS_PU_ITMD", 22, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("IS_SL_ITMD", 22, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
    }
  }

  private class BxiBatchAction
      extends AbstractAction {

    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      // The icon is loaded only at run time; at design time the classpath resource may not be
      // reachable.
      if (!Beans.isDesignTime()){
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      RecordSet selected;
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      if ((selected = ProductBxiSelectDialog.select(PurchaseOrderFrame.this, null, props, true, false)) != null) {
        // insert bxi
        if (lineDataSet.isEditingNewRow() && lineDataSet.isNull("PROD_CLS_ID")) { // the current detail item hasn't got any info yet
          lineDataSet.cancel();
        }
        else lineDataSet.post();

        // Moving to the last row makes the new lines follow the existing ones in selection order.
        lineDataSet.last();
        for (int i = 0; i < selected.recordCount(); i++) {
          currentRecord = selected.getRecord(i);
          // Read the values before the new row is inserted
          String prodClsCode = currentRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentRecord.getField("COLOR_ID").getNumber();
          String edition = currentRecord.getField("EDITION").getString();
          String egnStr = currentRecord.getField("EGN_STR").getString();
          String satNum = currentRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentRecord.getField("BLK_SPEC_NUM").getString();
          lineDataSet.insertRow(false);
          currentRecord = selected.getRecord(i);
          lineDataSet.setString("PROD_CLS_CODE", prodClsCode);
          lineDataSet.setBigDecimal("COLOR_ID", colorId);
          lineDataSet.setString("EDITION", edition);
          lineDataSet.setString("EGN_STR", egnStr);
          // SAT_NUM takes precedence over BLK_SPEC_NUM. Only when both are empty are quantities
          // filled from the eigen string.
          if (satNum.length() > 0) {
            lineDataSet.setString("SAT_NUM", satNum);
          }
          else if (blkSpecNum.length() > 0) {
            lineDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(egnStr, lineDataSet, "QTY", true);
          }
          // Each inserted line starts at one box.
          lineDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          // Save current record
          lineDataSet.post();
        }
      }
    }
  }

  private class AbolishAction
      extends AbstractAction {

    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(PurchaseOrderFrame.this,
                                     MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("PUO")),
                                     getTitle(), 0,
                                     3) !=
          0) {
        return;
      }
      // The abolish request runs only after the user confirms with answer 0.
      runOrderAction(abolishAction);
    }
  }
}

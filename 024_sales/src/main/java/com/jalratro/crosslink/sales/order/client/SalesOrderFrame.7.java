package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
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

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class SalesOrderFrame extends MasterDetailFrame {

    private JdbTextField slcNumField;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JCheckBox allowNegativeBox;

    private JPanel infoPanel;

    private TdDataSet lineDataSet;

    private CaInfoPanel caInfoPanel;

    private boolean allowMissingPrice = false;

    private BigDecimal defaultTaxRate;

    private boolean bulkBxiEnabled = true;

    private String codePattern = "";

    private boolean codeEditable = false;

    private Record bxiRecord = null;

    private RecordSet contractDetailRecords;

    private RecordSet contractBxiRecords;

    private ConditionTree docConditionTree = null;

    private BigDecimal ownerId = (BigDecimal) Consumer
            .getDefaultConsumer().getEnv("OWNER_ID");

    private AbolishAction abolishAction = new AbolishAction();

    private BigDecimal currentUnitId = null;

    private BigDecimal currentCompanyId = null;

    private String caTypeCache = null;

    private String lastSaleType = null;

    private BigDecimal lastProdClsId = null;

    private PriceValue priceValue = null;

    private PriceValue basePrice = null;

    private JMenuItem menuItem;

    private void loadContractRecords() throws Exception {
        // A contract number is required before any contract lookup; focus moves to the field so
        // the user can fill it in before the error is shown.
        if (masterDataSet.getString("SLC_NUM").length() == 0) {
            slcNumField.requestFocusInWindow();

            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_FIELD_IS_REQUIRED"), new Object[] {
                    DataModel.getDefault().getCaption("SLC.SLC_NUM") }));
        }

        // Contract rows are fetched once and cached; afterNavigate clears the cache so the next
        // call reloads for the newly shown document. An empty result is treated like no cache, so
        // a contract with no detail rows is queried again on every call.
        if (this.contractDetailRecords == null
                || this.contractDetailRecords.recordCount() <= 0) {
            SalesContract contract = (SalesContract) (new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()))
                    .newStub(SalesContract.class);
            VariantHolder holder = new VariantHolder();
            VariantHolder holderMessage = new VariantHolder();
            // Slot 0 and slot 3 stay null, so only the detail and BXI record sets are requested;
            // they come back in slots 1 and 2.
            holder.value = new TransientRecordSet[] { null,
                    new TransientRecordSet(), new TransientRecordSet(), null };

            // The contract is looked up by the document's own UNIT_ID together with SLC_NUM, not
            // by the vendee.
            if (!contract.get(new Object[] {
                    masterDataSet.getBigDecimal("UNIT_ID"),
                    masterDataSet.getString("SLC_NUM") }, holder,
                    holderMessage)) {
                throw new Exception((String) holderMessage.value);
            } else {
                this.contractDetailRecords = ((RecordSet[]) holder.value)[1];
                this.contractBxiRecords = ((RecordSet[]) holder.value)[2];
            }
        }
    }

    /**
     * Takes prices from the matching contract line. When no line matches and SPL_ENABLED is true,
     * the price list is used instead; otherwise the product is rejected.
     */
    private void applyProductPrice(String key, boolean isProdClass,
            DataSet target) throws Exception {
        this.loadContractRecords();

        int location = -1;
        if (isProdClass) {
            location = this.contractDetailRecords.locate(0, "PROD_CLS_CODE",
                    key, 0);
        } else {
            location = this.contractDetailRecords.locate(0, "PROD_CODE", key, 0);
        }

        // The pattern fallback applies only when the direct code lookup failed, a pattern is set
        // and codes are editable. It matches on class, color and spec, with the pattern in the
        // EDITION column.
        if (location < 0 && codePattern.length() > 0 && codeEditable) { // 按模式查找
            String[] colums = { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
                    "EDITION" };
            Object[] values = { target.getBigDecimal("PROD_CLS_ID"),
                    target.getBigDecimal("COLOR_ID"),
                    target.getBigDecimal("SPEC_ID"), codePattern };
            location = contractDetailRecords.locate(0, colums, values, 0);
        }

        if (location >= 0) {
            target.setBigDecimal("UNIT_PRICE",
                    this.contractDetailRecords.getRecord(location).getField(
                            "UNIT_PRICE").getNumber());
            target.setBigDecimal("DISC_RATE",
                    this.contractDetailRecords.getRecord(location).getField(
                            "DISC_RATE").getNumber());
            target.setBigDecimal("FNL_PRICE",
                    this.contractDetailRecords.getRecord(location).getField(
                            "FNL_PRICE").getNumber());
            target.setBigDecimal("TAX_RATE",
                    this.contractDetailRecords.getRecord(location).getField(
                            "TAX_RATE").getNumber());
            target.setBigDecimal("MK_UNIT_PRICE",
                    this.contractDetailRecords.getRecord(location).getField(
                            "MK_UNIT_PRICE").getNumber());
        } else if (!BoolStr.getBoolean(this.masterDataSet.getString(
                "SPL_ENABLED"))) {
            // Class codes and product codes each get their own message, but both carry the
            // contract number and the key that was searched.
            if (isProdClass) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
                        new Object[] { DataModel.getDefault().getCaption("SLC"),
                                masterDataSet.getString("SLC_NUM"), key }));
            }

            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                    new Object[] {
                            DataModel.getDefault().getCaption("SLC"),
                            masterDataSet.getString("SLC_NUM"), key }));
        } else {
            applyPrices(target);
        }
    }

    /**
     * Throws only when the item is missing from the contract BXI rows and SPL_ENABLED is false.
     * Otherwise it returns without changing anything.
     */
    private void checkBxiInDocument(String prodClassCode, BigDecimal colorId,
            String edition, String eigenStr) throws Exception {

        this.loadContractRecords();

        int location = -1;
        location = this.contractBxiRecords.locate(0, new String[] {
                "PROD_CLS_CODE", "COLOR_ID",
                "EDITION", "EGN_STR" }, new Object[] { prodClassCode, colorId,
                edition, eigenStr }, 0);

        // A matching contract row always passes. A missing one passes only when SPL_ENABLED is
        // true.
        boolean isValid = location >= 0 ? true : (BoolStr
                .getBoolean(masterDataSet.getString("SPL_ENABLED")));
        if (!isValid) {
            Object[] keys = new Object[] { prodClassCode, colorId,
                    edition, eigenStr };
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
                    new Object[] { DataModel.getDefault().getCaption("SLC"),
                            masterDataSet.getString("SLC_NUM"),
                            ProductBxiHelper.getDescription(keys) }));
        }
    }

    /**
     * Fills prices from the sales price service and the "PB" retail price. Both results are cached
     * in fields, so consecutive lines with the same keys skip the remote calls.
     */
    private void applyPrices(DataSet target) throws Exception {
        BigDecimal unitId = this.masterDataSet.getBigDecimal("VENDEE_ID");
        String saleType;
        // IS_CMS takes priority over IS_SPOT. If neither flag is set, the sale type is "FT".
        if (BoolStr.getBoolean(this.masterDataSet.getString("IS_CMS"))) {
            saleType = "CM";
        } else if (BoolStr.getBoolean(this.masterDataSet.getString(
                "IS_SPOT"))) {
            saleType = "SP";
        } else {
            saleType = "FT";
        }

        String caType = this.masterDataSet.getString("PSC_TYPE");
        // If no delivery warehouse is set, the retail price is looked up against Global.GLOBAL_ID.
        BigDecimal companyId = this.masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID
                : this.masterDataSet.getBigDecimal("DELIV_WAREH_ID");

        BigDecimal prodClsId = target.getBigDecimal("PROD_CLS_ID");

        VariantHolder holderMessage = new VariantHolder();

        // The sales price is fetched again whenever the vendee, sale type, PSC_TYPE or product
        // class changes, or when nothing has been cached yet. The delivery warehouse is not part
        // of this key.
        if (!(unitId.equals(this.currentUnitId)
                && saleType.equals(this.lastSaleType)
                && caType.equals(this.caTypeCache)
                && prodClsId.equals(this.lastProdClsId) && this.priceValue != null)) {
            SalesPrice price = (SalesPrice) (new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()))
                    .newStub(SalesPrice.class);

            VariantHolder hd = new VariantHolder();
            boolean ret = price.get(null, unitId, saleType, caType, prodClsId,
                    hd, holderMessage);

            if (!ret) {
                // With missing prices allowed, the line gets unit and final price zero, discount
                // rate one and the default tax rate, instead of failing.
                if (allowMissingPrice) {
                    ((PriceValue) hd.value).prodClsId = prodClsId;
                    ((PriceValue) hd.value).unitPrice = BigDecimal.ZERO;
                    ((PriceValue) hd.value).discountRate = BigDecimal.ONE;
                    ((PriceValue) hd.value).finalPrice = BigDecimal.ZERO;
                    ((PriceValue) hd.value).taxRate = this.defaultTaxRate;
                } else {
                    throw new Exception((String) holderMessage.value);
                }
            }
            priceValue = (PriceValue) hd.value;
        }

        // The retail base price has its own cache key: delivery company and product class. The
        // sales price key is not part of it.
        if (!(companyId.equals(currentCompanyId) && prodClsId
                .equals(lastProdClsId))) {
            VariantHolder hd = new VariantHolder();
            RetailPrice retailPrice = (RetailPrice) (new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()))
                    .newStub(RetailPrice.class);
            if (retailPrice.get(this.masterDataSet.getBigDecimal("UNIT_ID"), companyId, "PB",
                    prodClsId, hd, holderMessage)) {
                basePrice = (PriceValue) hd.value;
            } else {
                // A failed retail lookup clears basePrice, so MK_UNIT_PRICE is left untouched
                // below and is not cleared.
                basePrice = null;
            }
        }

        // The cache keys are updated only after both lookups have finished. If a lookup throws,
        // the previous keys stay, and the next call tries again.
        currentUnitId = unitId;
        currentCompanyId = companyId;
        caTypeCache = caType;
        lastSaleType = saleType;
        lastProdClsId = prodClsId;

        target.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
        target.setBigDecimal("DISC_RATE", priceValue.discountRate);
        target.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
        if (basePrice != null) {
            target.setBigDecimal("MK_UNIT_PRICE", basePrice.finalPrice);
        }
        target.setBigDecimal("TAX_RATE", priceValue.taxRate);
    }

    @Override
    protected void afterNavigate() {
        super.afterNavigate();
        // The unit scope is refreshed only for panels that are showing. The hidden ones are
        // updated when they become visible.
        if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
            updateUnitScope();
        }

        if (caInfoPanel.isVisible()) {
            sendCaInfoEvent();
        }

        // Dropping the cached contract rows forces loadContractRecords to fetch again for the
        // newly shown record.
        this.contractDetailRecords = null;
        this.contractBxiRecords = null;
    }

    /**
     * Returns true when there are no rows to clear, or when the user confirms. After confirmation,
     * both the detail rows and the line rows are deleted. Declining leaves both untouched and
     * returns false.
     */
    private boolean confirmClearDetails(String keyFieldNames) {
        if (detailDataSet.getRowCount() <= 0 && lineDataSet.getRowCount() <= 0) {
            return true;
        }
        if (JOptionPane.showConfirmDialog(
                this,

                MessageFormat
                        .format(
                                DataModel
                                        .getDefault()
                                        .getSentence(
                                                "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                                keyFieldNames), getTitle(),
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION) {
            return false;
        }
        detailDataSet.deleteAllRows();
        lineDataSet.deleteAllRows();
        return true;
    }

    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
                "SLC_NUM", "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "VENDEE_NUM",
                "OPR_CODE", "CHKR_NUM" }, new ConditionValuePickable() {
            @Override
            public boolean pick(ConditionItem item,
                    VariantHolder<Object> valueVariantHolder) {
                RecordSet resultSet;
                Object result = null;
                String value = item.name;
                // Each picker branch returns a single String for one selected row and a String
                // array for several. Nothing is set when the dialog is cancelled.
                if (value.equals("SLC_NUM")) {
                    SalesOrderFrame.this.buildDocConditionTree();
                    resultSet = new SalesContractFrame().select(
                            SalesOrderFrame.this,
                            SalesOrderFrame.this.docConditionTree, true, true);
                    if (resultSet != null) {
                        int count = resultSet.recordCount();
                        if (count > 1) {
                            String[] strs = new String[count];
                            for (int i = 0; i < count; i++) {
                                Record record = resultSet.getRecord(i);
                                strs[i] = record.getField("SLC_NUM").getString();
                            }
                            result = strs;
                        } else {
                            Record record = resultSet.getRecord(0);
                            result = record.getField("SLC_NUM").getString();
                        }

                    }
                } else if (value.equals("RCV_WAREH_NUM")
                        || value.equals("DELIV_WAREH_NUM")) {
                    resultSet = SysOwnerUnitSelectDialog.select(
                            SalesOrderFrame.this,
                            SalesOrderFrame.this.ownerId, "WH", null, true,
                            true);

                    if (resultSet != null) {
                        int count = resultSet.recordCount();
                        if (count > 1) {
                            String[] strs = new String[count];
                            for (int i = 0; i < count; i++) {
                                Record record = resultSet.getRecord(i);
                                strs[i] = record.getField("UNIT_NUM").getString();
                            }
                            result = strs;
                        } else {
                            Record record = resultSet.getRecord(0);
                            result = record.getField("UNIT_NUM").getString();
                        }

                    }
                } else if (value.equals("VENDEE_NUM")) {
                    resultSet = SysOwnerUnitSelectDialog.select(
                            SalesOrderFrame.this,
                            SalesOrderFrame.this.ownerId, "VE", null, true,
                            true);

                    if (resultSet != null) {
                        int count = resultSet.recordCount();
                        if (count > 1) {
                            String[] strs = new String[count];
                            for (int i = 0; i < count; i++) {
                                Record record = resultSet.getRecord(i);
                                strs[i] = record.getField("UNIT_NUM").getString();
                            }
                            result = strs;
                        } else {
                            Record record = resultSet.getRecord(0);
                            result = record.getField("UNIT_NUM").getString();
                        }

                    }
                } else if (value.equals("OPR_CODE") || value.equals("CHKR_NUM")) {
                    resultSet = SysOwnerPersonnelSelectDialog.select(
                            SalesOrderFrame.this,
                            SalesOrderFrame.this.ownerId, "US", null, true,
                            true);

                    if (resultSet != null) {
                        int count = resultSet.recordCount();
                        if (count > 1) {
                            String[] strs = new String[count];
                            for (int i = 0; i < count; i++) {
                                Record record = resultSet.getRecord(i);
                                strs[i] = record.getField(
                                        value.equals("OPR_CODE") ? "PRSNL_CODE"
                                                : "PRSNL_NUM").getString();
                            }
                            result = strs;
                        } else {
                            Record record = resultSet.getRecord(0);
                            result = record
                                    .getField(
                                            value.equals("OPR_CODE") ? "PRSNL_CODE"
                                                    : "PRSNL_NUM").getString();
                        }

                    }
                }

                if (result != null) {
                    valueVariantHolder.value = result;
                }
                // Reports whether a value was picked, so an empty or cancelled selection leaves
                // the condition as it was.
                return result != null ? true : false;
            }
        });
    }

    private void buildDocConditionTree() {
        // The tree is built once and then reused. Contracts offered must belong to this owner, be
        // checked, not cancelled, have no BASE_PSC_NUM, have IMPL_BY_INS or PLAN_CTRL set, and be
        // flagged as neither purchase nor sales intermediate.
        if (docConditionTree == null) {
            docConditionTree = new ConditionTree();
            docConditionTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode unitIdNode = new ConditionLeafNode("UNIT_ID", 1,
                    "=");
            unitIdNode.setNumber(ownerId);
            docConditionTree.addChildLast(docConditionTree.getRoot(),
                    unitIdNode);

            ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
                    22, "=");
            progressNode.setString("CK"); // 单据已审核
            docConditionTree.addChildLast(docConditionTree.getRoot(),
                    progressNode);

            ConditionLeafNode cancelNode = new ConditionLeafNode("CANCELLED",
                    22, "=");
            cancelNode.setString("F"); // 单据未作废
            docConditionTree.addChildLast(docConditionTree.getRoot(), cancelNode);

            ConditionLeafNode basePscIsNullNode = new ConditionLeafNode(
                    "BASE_PSC_NUM", 22, "ISN");
            docConditionTree.addChildLast(docConditionTree.getRoot(),
                    basePscIsNullNode);

            // This OR node sits under the AND root, so at least one of its two children must hold.
            ConditionJointNode orNode = new ConditionJointNode("OR");
            docConditionTree.addChildLast(docConditionTree.getRoot(), orNode);
            
            ConditionLeafNode implByInopdNode = new ConditionLeafNode(
                    "IMPL_BY_INS", 22, "=");
            implByInopdNode.setString("T");
            docConditionTree.addChildLast(orNode, implByInopdNode);
            
            ConditionLeafNode planCtrlNode = new ConditionLeafNode(
                    "PLAN_CTRL", 22, "=");
            planCtrlNode.setString("T");
            docConditionTree.addChildLast(orNode, planCtrlNode);

            ConditionLeafNode isPuItmdNode = new ConditionLeafNode(
                    "IS_PU_ITMD", 22, "=");
            isPuItmdNode.setString("F");
            docConditionTree.addChildLast(docConditionTree.getRoot(),
                    isPuItmdNode);

            ConditionLeafNode isSlItmdNode = new ConditionLeafNode(
                    "IS_SL_ITMD", 22, "=");
            isSlItmdNode.setString("F");
            docConditionTree.addChildLast(docConditionTree.getRoot(),
                    isSlItmdNode);
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(

                    SalesOrderFrame.this,

                    MessageFormat
                            .format(
                                    DataModel
                                            .getDefault()
                                            .getSentence(
                                                    "MSG_ABOLISH_OBJECT_PROMPT"),
                                    DataModel.getDefault().getCaption("SLO")),

                    getTitle(),

                    javax.swing.JOptionPane.YES_NO_OPTION,

                    javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION) {
                return;
            }

            // Runs only after the user confirms.
            runActionOnRows(abolishAction);
        }
    }

    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);

            // The icon is loaded only at runtime, because the resource lookup is skipped inside a
            // GUI designer.
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RecordSet bxis = null;
            HashMap hashMap = new HashMap();
            // The dialog receives the bulk flag so it can show or hide bulk items.
            hashMap.put("BULK_BXI_ENABLED", bulkBxiEnabled);
            bxis = ProductBxiSelectDialog.select(SalesOrderFrame.this, null,
                    hashMap, true, false);

            if (bxis != null) {
                // An empty new row with no product class is discarded rather than posted, so it
                // does not turn into a blank order line. Any other pending edit is saved first.
                if (lineDataSet.isEditingNewRow()
                        && lineDataSet.isNull("PROD_CLS_ID")) {
                    lineDataSet.cancel();
                } else {
                    lineDataSet.post();
                }
                // Starting from the last row, each chosen item is added as a new line after the
                // existing ones.
                lineDataSet.last();

                String prodClassCode;
                BigDecimal colorId;
                String edition;
                String eigenString;
                String satNum;
                String blkSpecNum;

                for (int i = 0; i < bxis.recordCount(); i++) {
                    bxiRecord = bxis.getRecord(i);

                    prodClassCode = bxiRecord.getField("PROD_CLS_CODE")
                            .getString();
                    colorId = bxiRecord.getField("COLOR_ID").getNumber();
                    edition = bxiRecord.getField("EDITION").getString();
                    eigenString = bxiRecord.getField("EGN_STR").getString();
                    satNum = bxiRecord.getField("SAT_NUM").getString();
                    blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();

                    lineDataSet.insertRow(false);
                    bxiRecord = bxis.getRecord(i);
                    lineDataSet.setString("PROD_CLS_CODE", prodClassCode);
                    lineDataSet.setBigDecimal("COLOR_ID", colorId);
                    lineDataSet.setString("EDITION", edition);
                    lineDataSet.setString("EGN_STR", eigenString);

                    // The quantity source has a set priority: SAT_NUM first, then BLK_SPEC_NUM,
                    // and otherwise the quantities are filled from the eigen string.
                    if (satNum.length() > 0) {
                        lineDataSet.setString("SAT_NUM", satNum);
                    } else if (blkSpecNum.length() > 0) {
                        lineDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    } else {
                        SpecHelper.fillInEigenString(eigenString, lineDataSet,
                                "QTY", true);
                    }
                    // Every line added in bulk starts with one box.
                    lineDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                    lineDataSet.post();
                }
            }
        }
    }
    

    private class BxiAssisInputCheckItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // The BXI input panel follows the checkbox state, and the unit scope is refreshed
            // whenever the panel becomes visible.
            productBxiInputPanel.setVisible(allowNegativeBox.isSelected());
            if (productBxiInputPanel.isVisible()) {
                updateUnitScope();
            }
        }
    }
}

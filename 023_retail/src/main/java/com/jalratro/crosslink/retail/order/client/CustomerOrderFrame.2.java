package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class CustomerOrderFrame extends MasterDetailFrame {
    private Record currentRecord = null;

    private BigDecimal lastShopId = null;
    private BigDecimal discountRate = null;
    private PriceValue priceValue = null;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private JRadioButton alternateRadio;

    private ProductInputPanel productInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JdbDatePicker datePicker2;

    private JdbDatePicker datePicker3;

    private JdbComboBox comboBox6;

    private JdbButton dbButton2;

    private JdbTextField docNumField;

    private JdbComboBox comboBox7;

    private JdbComboBox comboBox8;

    private JdbTextField srcDocNumField;

    private JdbTextField customerField;

    private JLabel statusLabel;

    private JdbTextField freightField;

    private JLabel feeLabel;

    private JdbTextArea addressArea;

    private JdbTextArea noteArea;

    private JdbTextArea memoArea;

    private JdbTextField contactField;

    private JdbTextField custAddrField;

    private JdbButton clearButton;

    private JdbTextField custPstdField;

    private JdbTextField custPvnField;

    private JdbTextField miscField;

    private JdbTextField custDistField;

    private JdbTextField amountField;

    private JdbTextField textField45;

    private JdbTextField balanceField;

    private TdDataSet detailTdDataSet;

    private int dateRangeDays = -1;
    private boolean canAdjust = false;
    private boolean canViewAlias;
    private boolean autoAdm;

    protected void initializeFilter(DataSet filterDataSet) {
        // A non-positive range leaves the filter dates untouched; the default of -1 never sets
        // them.
        if (dateRangeDays > 0) {
            Calendar c = Calendar.getInstance();
            String columnName = "DOC_DATE#TO_DATE";
            if (filterDataSet.hasColumn(columnName) != null) {
                filterDataSet.setDate(columnName, new Date(c
                        .getTimeInMillis()));
            }
            // TO_DATE must be written before the calendar is shifted, because both dates come from
            // the same Calendar instance.
            columnName = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(columnName) != null) {
                // The range counts today, so 7 days gives FROM_DATE six days back; with TO_DATE
                // absent the shift still yields today minus (days - 1).
                c.add(Calendar.DATE, -(dateRangeDays - 1));
                filterDataSet.setDate(columnName, new Date(c
                        .getTimeInMillis()));
            }
        }
    }

    protected boolean canDeleteRow() {
        if (alternateRadio.isSelected())
            return false;

        String progress = masterDataSet.getString("PROGRESS");

        boolean srcDocIsNull = (masterDataSet.isNull("SRC_DOC_NUM") || masterDataSet
                .getString("SRC_DOC_NUM").trim().length() == 0);

        // Deletion allows progress PG or CN, unlike modification, which allows only PG. A row that
        // came from a source document, or is suspended or cancelled, can never be deleted.
        if (!(progress.equals("PG") || progress.equals("CN")) || !srcDocIsNull ||
                BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")) ||
                BoolStr.getBoolean(masterDataSet.getString("CANCELLED")))
            return false;

        return true;
    }

    @Override
    protected boolean canModifyRow() {
        if (alternateRadio.isSelected())
            return false;

        String progress = masterDataSet.getString("PROGRESS");

        boolean srcDocIsNull = (masterDataSet.isNull("SRC_DOC_NUM") || masterDataSet
                .getString("SRC_DOC_NUM").trim().length() == 0);

        // Only PG rows with no source document that are neither suspended nor cancelled can be
        // edited.
        if (!progress.equals("PG") || !srcDocIsNull ||
                BoolStr.getBoolean(masterDataSet.getString("SUSPENDED")) ||
                BoolStr.getBoolean(masterDataSet.getString("CANCELLED")))
            return false;

        return true;
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder msg = new VariantHolder();

        // The same message holder is reused for every check, so it keeps only the text from the
        // last validation.
        canView = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_VIEW",
                Global.UNKNOWN_ID, msg);

        canInsert = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_ADD",
                Global.UNKNOWN_ID, msg);

        canModify = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_MODIFY",
                Global.UNKNOWN_ID, msg);

        canDelete = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_DELETE",
                Global.UNKNOWN_ID, msg);

        canAdjust = SysUserPaHelper.validate(null, "CUSTOMER_ORDER_ADJUST",
                Global.UNKNOWN_ID, msg);

        // Alias visibility follows the view privilege exactly.
        canViewAlias = canView;

        autoAdm = SysUserPaHelper.validate(null,
                "CUSTOMER_ORDER_MISC_FEE_REGISTER", Global.UNKNOWN_ID, msg);
    }

    /**
     * Asks whether the detail rows may be cleared because the given property
     * changed; clears them when confirmed.
     *
     * @param param name of the changed property
     * @return false if the user declined
     */
    private boolean confirmClearDetail(String param) {
        if (detailDataSet.getRowCount() > 0) {
            // Any answer other than 0 counts as a refusal, and the detail rows are kept.
            if (JOptionPane.showConfirmDialog(
                    this,
                    MessageFormat.format(
                            DataModel
                                    .getDefault()
                                    .getSentence(
                                            "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"),
                            new Object[] { param }), getTitle(),
                    0, 3) != 0)
                return false;
            else {
                // Rows are cleared only after confirmation, and the status display is refreshed to
                // match the emptied detail.
                detailDataSet.deleteAllRows();
                showStatus();
            }
        }
        return true;
    }

    private void reloadUnitScope() {
        // A master row without a unit falls back to the owner from the consumer environment.
        BigDecimal unitId = masterDataSet.isNull("UNIT_ID") ? ownerId
                : masterDataSet.getBigDecimal("UNIT_ID");
        // Order matters: the info panel scope is rebuilt and refreshed before the product panel
        // copies it. Otherwise the product panel would take the previous unit's scope.
        pssInfoPanel.clearUnitScope();
        pssInfoPanel.addCompany(unitId);
        pssInfoPanel.addWarehouses(unitId);
        pssInfoPanel.refreshUnitScope();
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();
    }

    protected void detailBatch() {
        RecordSet rs = null;

        if ((rs = ProductSelectDialog.select(this, null, true, false)) == null)
            return;
        else {
            // A new row still lacking a product is discarded rather than posted, so a blank line
            // is not saved ahead of the selected products. Any other pending edit is posted first.
            if (detailDataSet.isEditingNewRow() &&
                    detailDataSet.isNull("PROD_ID"))
                detailDataSet.cancel();
            else
                detailDataSet.post();

            for (int i = 0; i < rs.recordCount(); i++) {
                // The selected record is kept in a field, so after the loop it holds the last
                // product chosen.
                currentRecord = rs.getRecord(i);
                detailDataSet.insertRow(false);

                detailDataSet.setString("PROD_CODE", currentRecord.getField(
                        "PROD_CODE").getString());

                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                // Prices are filled in only while the table shows detailTdDataSet; otherwise rows
                // get just a code and a quantity of one.
                if (detailTable.getDataSet() == detailTdDataSet) {
                    try {
                        applyPrice(detailDataSet);
                    } catch (Exception e) {
                        // Only the message is carried over; the original exception type and stack
                        // are not kept.
                        throw new RuntimeException(e.getMessage());
                    }
                }

                detailDataSet.post();
            }
        }
    }

    private void applyPrice(DataSet dataSet) throws Exception {
        // Every insert calls this, so the cached price is reused across rows that share a shop and
        // class.
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
        BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
        BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");

        // Only query the price service when shop or product class changed
        if (!shopId.equals(lastShopId) || !prodClsId.equals(discountRate)) {
            // lastShopId starts as null, so the first call always reaches the price service.
            RetailPrice rp = (RetailPrice) new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(RetailPrice.class);
            VariantHolder vh = new VariantHolder();
            vh.value = new PriceValue();
            VariantHolder message = new VariantHolder();

            // A failed lookup throws before the cache keys change, so the next call retries the
            // service.
            if (!rp.get(unitId, shopId, "PB", prodClsId, vh, message))
                throw new Exception((String) message.value);

            priceValue = (PriceValue) vh.value;
        }

        // The keys are stored after each successful call; discountRate holds the product class id
        // used for the last lookup, not a rate.
        lastShopId = shopId;
        discountRate = prodClsId;

        // All three prices come from one PriceValue, so the unit, discount and final prices always
        // stay consistent with each other.
        dataSet.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
        dataSet.setBigDecimal("DISC_RATE", priceValue.discountRate);
        dataSet.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
    }

    private void disableDataAwareComponents() {
        HashMap<Component, Object> nonDataAwareComponents = new HashMap<Component, Object>();
        // The master component map is cloned so that removing entries here leaves the frame's own
        // map intact.
        HashMap invisibleComponents = (HashMap) masterComponents
                .clone();
        Component[] components = { datePicker2, datePicker3, docNumField,
                dbButton2, custPstdField, custPvnField, balanceField,
                miscField, custAddrField, clearButton, custDistField,
                contactField, amountField, textField45, comboBox7, comboBox8,
                srcDocNumField, customerField, comboBox6, freightField,
                memoArea, noteArea, addressArea };
        // The listed components are left out of the map and therefore keep their current enabled
        // state; every other master component is disabled.
        for (int i = 0; i < components.length; i++) {
            invisibleComponents.remove(components[i]);
        }
        DataSetHelper.enableDataAwareComponents(invisibleComponents, false);
    }
}

package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Purchase-application document frame. The master carries the header, keyed by UNIT_ID and
 * PUA_NUM. There are two detail sets: detailDataSet holds one row per PROD_CODE, and bxiTdDataSet
 * holds one row per PROD_CLS_CODE, COLOR_ID, EDITION and EGN_STR. Most behaviour switches are read
 * from system parameters under the "PUA" document key in prepareData.
 */
public class PurchaseApplicationFrame extends MasterDetailFrame {

    private JPanel contentPanel;

    private JLabel detailRowCountLabel;

    private JdbTable bxiTable;

    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;

    private JdbTextField docNumberField;

    private TdDataSet classDetailDataSet;

    private TdDataSet bxiTdDataSet;

    /**
     * Despite its name, this holds the PURCHASE_PRICE_ABSENTABLE parameter and not an edit flag.
     */
    private boolean modified = false;
    private boolean allowNegativeQty = false;
    private String deliverableWarehouseTypes;
    private String endWarehOwnerType;
    private boolean productInputLockedAtWrongFormula;
    private boolean bxiFreezeAtWrong;
    private boolean bindOwnerOnSat = false;
    private boolean bindOwnerOnFreeBxi = false;
    private boolean bxiUnitVisible = false;
    private boolean freeBxiEnabled = true;
    private boolean blkSpecVisible = true;
    private String productBxiDisplayMode = "";
    private String assortedStockUnitUnbinding = null;

    private String docClass;

    private String highlightFields;

    private String productInputStockLimit;

    private String bxiStockLimit;

    /**
     * Holds the DEFAULT_DAYS_IN_DOC_FILTER parameter. It stays -1 when that value is missing or
     * not an integer.
     */
    private int columnIndex = -1;

    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * A new header row defaults to the current owner unit from the consumer environment.
         * PUA_TYPE is preset only when exactly one business type is available, so a choice is
         * never made for the user.
         */
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            if (puaTypeDataSet.rowCount() == 1) {
                dataSet.setString("PUA_TYPE", puaTypeDataSet.getString("PUA_TYPE"));
            }
        }

    }

    private String checkTarget = "";

    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();

    private JLabel infoLabel;

    public PurchaseApplicationFrame() {
        setBounds(0, 0, 800, 660);
        try {
            initLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        // Registered after initLayout and pack, so masterDataSet and the input panels already
        // exist when the listeners are attached.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        productInputPanel.listener = new ProductInputListener() {
            // Merges product-code input into the detail rows. An existing PROD_CODE is either
            // added to (accumulative), replaced (overwrite), or rejected. Unknown codes become new
            // rows.
            public void input(RecordSet recordSet) {
                DataRow key;
                boolean found;
                // Input is ignored while the detail grid is read-only.
                if (!detailTable.isEditable()) {
                    return;
                }
                // Posts any pending edit first, so locate sees committed rows and insertRow does
                // not discard the user's current row.
                detailDataSet.post();
                key = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    // Kept in a field rather than a local, because fillPrices and other row logic
                    // read productRecord while the row is filled.
                    productRecord = recordSet.getRecord(i);
                    String prodCode = productRecord.getField("PROD_CODE")
                            .getString();
                    BigDecimal qty = productRecord.getField("QTY").getNumber();
                    found = false;
                    key.setString("PROD_CODE", prodCode);
                    // 32: locate the first matching row
                    if (detailDataSet.locate(key, 32)) {
                        // With neither mode on, a duplicate aborts the whole batch at this record.
                        // Records before it have already been posted.
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                    MessageFormat.format(DataModel.getDefault()
                                            .getSentence(
                                                    "MSG_OBJECT_HAS_EXISTED"),
                                            DataModel.getDefault().getCaption(
                                                    "PRODUCT.PROD_CODE"),
                                            prodCode));
                        }
                        found = true;
                        detailDataSet.editRow();
                        // Example: existing QTY 5 with incoming 3 gives 8 when accumulative, or 3
                        // when overwriting.
                        detailDataSet.setBigDecimal("QTY",
                                accumulative ? detailDataSet
                                        .getBigDecimal("QTY").add(qty)
                                        : qty);
                        detailDataSet.post();
                        // Cleared so that posting the next row does not pick up this record.
                        productRecord = null;
                        // Re-navigates to the current row after the post, so dependent views
                        // follow it.
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }
                    if (!found) {
                        BigDecimal[] oldPrices = null;
                        // In the class-grouped view, a new product in the same PROD_CLS_ID as the
                        // selected class row inherits that row's four price columns. This keeps
                        // prices consistent within a class.
                        if (detailTable.getDataSet() == classDetailDataSet) {
                            if (classDetailDataSet.getBigDecimal("PROD_CLS_ID")
                                    .equals(
                                            productRecord.getField(
                                                    "PROD_CLS_ID").getNumber())) {
                                oldPrices = new BigDecimal[]{
                                        classDetailDataSet
                                                .getBigDecimal("UNIT_PRICE"),
                                        classDetailDataSet
                                                .getBigDecimal("DISC_RATE"),
                                        classDetailDataSet
                                                .getBigDecimal("FNL_PRICE"),
                                        classDetailDataSet
                                                .getBigDecimal("MK_UNIT_PRICE")};
                            }
                        }
                        // Inserting the row runs logic that can reset productRecord, so it is
                        // fetched again straight after.
                        detailDataSet.insertRow(false);
                        productRecord = recordSet.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        if (oldPrices != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE",
                                    oldPrices[0]);
                            detailDataSet.setBigDecimal("DISC_RATE",
                                    oldPrices[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE",
                                    oldPrices[2]);
                            detailDataSet.setBigDecimal("MK_UNIT_PRICE",
                                    oldPrices[3]);
                        } else if (detailTable.getDataSet() == classDetailDataSet) {
                            // Otherwise prices are looked up afresh. Any failure is rethrown as
                            // DataSetException, so the caller sees the same exception type as for
                            // duplicates.
                            try {
                                fillPrices(detailDataSet);
                            } catch (Exception e) {
                                throw new DataSetException(e.getMessage());
                            }
                        }
                        // QTY is set last, after the product and prices are in place.
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };

        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                bxiTdDataSet, null, null, null, null, null);
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            // Merges breakdown-item input into bxiTdDataSet, keyed on class code, color, edition
            // and eigen string. Duplicates are handled with the same accumulate / overwrite /
            // reject rule as product input.
            public void input(RecordSet recordSet) {
                DataRow key;
                boolean found;
                if (!bxiTable.isEditable()) {
                    return;
                }
                // Posts the pending edit before locate and insert, for the same reason as in
                // product input.
                bxiTdDataSet.post();
                key = new DataRow(bxiTdDataSet, new String[]{"PROD_CLS_CODE",
                        "COLOR_ID", "EDITION", "EGN_STR"});
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    // Kept in a field so row logic triggered by insert and post can read the
                    // current record.
                    bxiRecord = recordSet.getRecord(i);
                    String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
                            .getString();
                    BigDecimal colorId = bxiRecord.getField("COLOR_ID")
                            .getNumber();
                    String colorCode = bxiRecord.getField("COLOR_CODE")
                            .getString();
                    String edition = bxiRecord.getField("EDITION").getString();
                    String egnStr = bxiRecord.getField("EGN_STR").getString();
                    String satNum = bxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
                            .getString();
                    BigDecimal box = bxiRecord.getField("BOX").getNumber();
                    found = false;
                    key.setString("PROD_CLS_CODE", prodClsCode);
                    key.setBigDecimal("COLOR_ID", colorId);
                    key.setString("EDITION", edition);
                    key.setString("EGN_STR", egnStr);
                    // 32 is the same locate option used for product input.
                    if (bxiTdDataSet.locate(key, 32)) {
                        if (accumulative || overwrite) {
                            found = true;
                            bxiTdDataSet.editRow();
                            bxiTdDataSet.setBigDecimal("BOX",
                                    accumulative ? bxiTdDataSet.getBigDecimal(
                                            "BOX").add(box) : box);
                            bxiTdDataSet.post();
                            bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
                        } else {
                            // The duplicate message shows the key as class code, color code,
                            // edition and eigen string joined with no separator.
                            throw new DataSetException(
                                    MessageFormat.format(DataModel.getDefault()
                                            .getSentence(
                                                    "MSG_OBJECT_HAS_EXISTED"),
                                            DataModel.getDefault().getCaption(
                                                    "BXI"),
                                            prodClsCode + colorCode + edition
                                                    + egnStr));
                        }
                    }
                    if (!found) {
                        bxiTdDataSet.insertRow(false);
                        // Fetched again after insertRow, which may have cleared bxiRecord.
                        bxiRecord = recordSet.getRecord(i);
                        bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiTdDataSet.setString("EDITION", edition);
                        bxiTdDataSet.setString("EGN_STR", egnStr);

                        // Quantities come from exactly one source, tried in this order: a SAT
                        // number first, then a bulk spec number, and only if both are empty, from
                        // the eigen string itself. A null field value here would throw, so the
                        // fields are expected to be non-null strings.
                        if (satNum.length() > 0) {
                            bxiTdDataSet.setString("SAT_NUM", satNum);
                        } else if (blkSpecNum.length() > 0) {
                            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet,
                                    "QTY", true);
                        }
                        // BOX is set last, after the quantity source is fixed.
                        bxiTdDataSet.setBigDecimal("BOX", box);
                        bxiTdDataSet.post();
                    }
                }
            }
        };
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        detailDataSets.add(bxiTdDataSet);
        detailNewActions.put(bxiTdDataSet, bxiNewAction);
        detailBatchActions.put(bxiTdDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
        detailClearActions.put(bxiTdDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiTdDataSet, detailRowCountLabel);
    }

    private Record productRecord = null;
    private Record bxiRecord = null;

    /**
     * Loads lookup data and per-document settings before the frame is built. The 13 slots of ret
     * are positional: 0–2, 9 and 11 are system code tables; 3 is the PUA business types; 4–8 are
     * color and spec data; 10 is product categories; 12 is SATs.
     */
    protected Object prepareData() throws Exception {
        entityClass = PurchaseApplication.class;
        keyColumns = new String[]{"UNIT_ID", "PUA_NUM"};
        // These detail key columns must match the locate keys used by the two input listeners, or
        // duplicate checks and merges will disagree.
        detailKeyColumns.put(detailDataSet, new String[]{"PROD_CODE"});
        detailKeyColumns.put(bxiTdDataSet, new String[]{"PROD_CLS_CODE",
                "COLOR_ID", "EDITION", "EGN_STR"});
        Object[] ret = new Object[13];
        ret[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        ret[1] = SysCodeHelper.getRecordSet("PSX_PROG");
        ret[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
        ret[3] = BusinessTypeHelper.getByUserDocType(null, "PUA");
        ret[4] = ColorHelper.getRecordSet();
        ret[5] = SpecHelper.getRecordSet();
        ret[6] = SpecHelper.getSpecValues();
        ret[7] = SpecHelper.getSpecCaptions();
        ret[8] = SpecHelper.getDefaultSpecNumber();
        ret[9] = SysCodeHelper.getRecordSet("EDITION");
        ret[10] = ProductCategoryHelper.getRecordSet();
        ret[11] = SysCodeHelper.getRecordSet("ORD_TYPE");
        ret[12] = SatHelper.getRecordSet();
        highlightFields = SysParameterHelper.getValue("PSX_MANDATORY_FIELDS");
        checkTarget = SysParameterHelper
                .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
        modified = BoolStr
                .getBoolean(SysParameterHelper
                        .getValue("PURCHASE_PRICE_ABSENTABLE"));
        // Most switches below are looked up in a PatternedCodeTable by document type "PUA", with
        // null as the fallback value.
        allowNegativeQty = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper
                                .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
                        .get(new String[]{"PUA"}, null));

        deliverableWarehouseTypes = new PatternedCodeTable(
                SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"))
                .get(new String[]{"PUA"}, null);
        // Alternatives separated by "|" are rewritten to ";". An empty or missing value falls back
        // to "WH". For example, "WH|SHOP" becomes "WH;SHOP".
        if (deliverableWarehouseTypes != null
                && deliverableWarehouseTypes.length() > 0) {
            deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll(
                    "\\|", ";");
        } else {
            deliverableWarehouseTypes = "WH";
        }
        endWarehOwnerType = new PatternedCodeTable(SysParameterHelper
                .getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(
                new String[]{"PUA"}, null);
        if (endWarehOwnerType != null && endWarehOwnerType.length() > 0) {
            endWarehOwnerType = endWarehOwnerType.replaceAll("\\|", ";");
        } else {
            endWarehOwnerType = "WH";
        }
        productInputLockedAtWrongFormula = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper
                                .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[]{"PUA"}, null));
        bxiFreezeAtWrong = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper
                                .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[]{"PUA"}, null));
        PatternedCodeTable docBxiUnitBinding = new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // DOC_BXI_UNIT_BINDING is keyed by document type plus a second code, "F" or "V". Each
        // value is read into its own flag.
        bindOwnerOnSat = BoolStr.getBoolean(docBxiUnitBinding.get(new String[]{
                "PUA", "F"}, null));
        bindOwnerOnFreeBxi = BoolStr.getBoolean(docBxiUnitBinding
                .get(new String[]{"PUA", "V"}, null));
        bxiUnitVisible = BoolStr
                .getBoolean(new PatternedCodeTable(
                        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
                        .get(new String[]{"PUA"}, null));
        freeBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[]{"PUA"},
                null));
        // Whether the document number field is editable depends on DOC_NUMBER_EDITABLE for "PUA".
        masterComponents.put(docNumberField, BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NUMBER_EDITABLE")).get(
                        new String[]{"PUA"}, null)));
        docClass = DocProductClassColumnsExtender.getFormula("PUA");

        blkSpecVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
                .get(new String[]{"PUA"}, null));

        productBxiDisplayMode = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_DISPLAY_MODE"))
                .get(new String[]{"PUA"}, null);
        // Normalised to "", so later string comparisons never see null.
        if (productBxiDisplayMode == null) {
            productBxiDisplayMode = "";
        }

        assortedStockUnitUnbinding = SysParameterHelper
                .getValue("ASSORTED_STOCK_UNIT_UNBINDING");

        productInputStockLimit = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_INPUT_STOCK_LIMIT"))
                .get(new String[]{"PUA"}, null);
        bxiStockLimit = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
                .get(new String[]{"PUA"}, null);

        try {
            // An unparsable or missing value is ignored on purpose, and the -1 default stays.
            columnIndex = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }
        return ret;
    }

}

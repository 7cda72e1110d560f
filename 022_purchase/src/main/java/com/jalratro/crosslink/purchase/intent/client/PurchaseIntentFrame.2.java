package com.jalratro.crosslink.purchase.intent.client;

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
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class PurchaseIntentFrame extends MasterDetailFrame {
    private JLabel rowCountLabel;

    private JdbTable auxTable;

    private JMenuItem menuItem;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private JdbTextField docNumberField;

    private TdDataSet detailTableDataSet;

    private TdDataSet bxiDataSet;

    private String priceSource = "";

    private boolean allowMissingPrice = false;

    private BigDecimal defaultTaxRate;

    private boolean allowNegative = false;

    private boolean productInputLocked;

    private boolean bxiInputLocked;

    private boolean bindOwnerFlag = false;

    private boolean bindFreeFlag = false;

    private boolean bxiUnitVisible = false;

    private boolean freeProductBxiEnabled = true;

    private boolean bulkBxiEnabled = true;

    private String bxiDisplayMode = "";

    private String assortedStockUnitUnbinding = null;

    private boolean taxDirectlyEditable = false;

    private String docProductClassFormula;

    private String productInputStockLimit;

    private String bxiInputStockLimit;

    private String dataCollectorDevice = null;

    private String dataCollectorFormatFile = null;

    private String boxCodeMatchingRule = null;

    private Pattern boxCodePattern = null;

    private int defaultDaysInDocFilter = -1;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private String dataPrivilegeField = "";

    private Record companyRecord = null;

    private Record productRecord = null;

    private Record batchRecord = null;

    private RedoAction redoAction = new RedoAction();

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction bxiBatchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // With a single purchase intent type available, preselect it
            if (puiTypeDataSet.rowCount() == 1) {
                // The type is set after the insert event returns, since writing it inside the
                // insert handler could be overridden by later default handling.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dataSet.setString("PUI_TYPE", puiTypeDataSet.getString("PUI_TYPE"));
                    }
                });
            }
        }
    }

    /**
     * Layout is built first; a failure there is only printed, so the listeners below still attach
     * to whatever components were created.
     */
    public PurchaseIntentFrame() {
        setBounds(0, 0, 800, 660);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet data) {
                // Scanned or typed products are ignored while the detail table is read-only.
                if (!detailTable.isEditable()) {
                    return;
                }
                // Any row still being edited is posted first so the locate below sees its values.
                detailDataSet.post();
                DataRow row = new DataRow(detailDataSet, "PROD_CODE");
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < data.recordCount(); ++i) {
                    productRecord = data.getRecord(i);
                    String code = productRecord.getField("PROD_CODE").getString();
                    BigDecimal quantity = productRecord.getField("QTY").getNumber();
                    boolean handled = false;
                    row.setString("PROD_CODE", code);
                    // The 32 passed to locate is kept as given; a match means this product code
                    // already has a detail row, so the record is merged rather than added as a
                    // second row.
                    if (detailDataSet.locate(row, 32)) {
                        // Accumulative adds the new quantity to the existing one, overwrite
                        // replaces it, and with neither set a repeated code aborts the whole input
                        // with an "already exists" error.
                        if (accumulative || overwrite) {
                            handled = true;
                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(
                                    quantity) : quantity);
                            detailDataSet.post();
                            // Cleared so nothing later in this pass reads the merged record as a
                            // row still being inserted; it is set again before a new row is
                            // inserted.
                            productRecord = null;
                            // Moving back to the current row after the post keeps the table cursor
                            // on the row just changed.
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), code));
                        }
                    }
                    if (!handled) {
                        BigDecimal[] prices = null;
                        // Prices are copied from the focused row only while the product-class view
                        // is shown and that row belongs to the same product class, so sizes or
                        // colors of one style entered together get one price.
                        if (detailTable.getDataSet() == detailTableDataSet
                                && detailTableDataSet.getBigDecimal("PROD_CLS_ID").equals(
                                        productRecord.getField("PROD_CLS_ID").getNumber())) {
                            prices = new BigDecimal[] { detailTableDataSet.getBigDecimal("UNIT_PRICE"),
                                    detailTableDataSet.getBigDecimal("DISC_RATE"),
                                    detailTableDataSet.getBigDecimal("FNL_PRICE"),
                                    detailTableDataSet.getBigDecimal("TAX_RATE"),
                                    detailTableDataSet.getBigDecimal("MK_UNIT_PRICE") };
                        }
                        detailDataSet.insertRow(false);
                        detailDataSet.setString("PROD_CODE", code);
                        // Reassigned after the insert because the branch above may have cleared
                        // it, and the new row's code presumably reads it while the fields are set.
                        productRecord = data.getRecord(i);
                        if (prices != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
                            detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
                            detailDataSet.setBigDecimal("TAX_RATE", prices[3]);
                            detailDataSet.setBigDecimal("MK_UNIT_PRICE", prices[4]);
                        } else if (detailTable.getDataSet() == detailTableDataSet) {
                            try {
                                fillPrices(detailDataSet);
                            } catch (Exception e) {
                                // Lookup failures are rethrown as DataSetException so they travel
                                // the same way as the duplicate-code error.
                                throw new DataSetException(e.getMessage());
                            }
                        }
                        // Quantity is set last, after the prices, just before the row is posted.
                        detailDataSet.setBigDecimal("QTY", quantity);
                        detailDataSet.post();
                    }
                }
            }
        };
        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null,
                null, null, null);
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet data) {
                if (!auxTable.isEditable()) {
                    return;
                }
                // The open batch row is posted before searching so a half-edited row is matched
                // too.
                bxiDataSet.post();
                DataRow row = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                        "EGN_STR" });
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < data.recordCount(); ++i) {
                    batchRecord = data.getRecord(i);
                    String prodClsCode = batchRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = batchRecord.getField("COLOR_ID").getNumber();
                    String colorCode = batchRecord.getField("COLOR_CODE").getString();
                    String edition = batchRecord.getField("EDITION").getString();
                    String eigen = batchRecord.getField("EGN_STR").getString();
                    String satNumber = batchRecord.getField("SAT_NUM").getString();
                    String blkSpecNumber = batchRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal quantity = batchRecord.getField("BOX").getNumber();
                    boolean handled = false;
                    row.setString("PROD_CLS_CODE", prodClsCode);
                    row.setBigDecimal("COLOR_ID", colorId);
                    row.setString("EDITION", edition);
                    row.setString("EGN_STR", eigen);
                    // A batch row is identified by product class, color, edition and eigen string
                    // together; these four match the detail key set in prepareData.
                    if (bxiDataSet.locate(row, 32)) {
                        if (accumulative || overwrite) {
                            handled = true;
                            bxiDataSet.editRow();
                            // BOX counts boxes: accumulating 3 onto an existing 2 leaves 5,
                            // overwriting leaves 3.
                            bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet.getBigDecimal("BOX")
                                    .add(quantity) : quantity);
                            bxiDataSet.post();
                            bxiDataSet.goToRow(bxiDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"),
                                    prodClsCode + colorCode + edition + eigen));
                        }
                    }
                    if (!handled) {
                        bxiDataSet.insertRow(false);
                        batchRecord = data.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        // A size-assortment number takes priority, then a bulk spec number, and
                        // only when both are empty is the quantity split filled from the eigen
                        // string.
                        if (satNumber.length() > 0) {
                            bxiDataSet.setString("SAT_NUM", satNumber);
                        } else if (blkSpecNumber.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNumber);
                        } else
                            SpecHelper.fillInEigenString(eigen, bxiDataSet, "QTY", true);
                        // SAT_NUM is written again here in every case, so an empty number
                        // overwrites the field after the bulk-spec or eigen branches.
                        bxiDataSet.setString("SAT_NUM", satNumber);
                        bxiDataSet.setBigDecimal("BOX", quantity);
                        bxiDataSet.post();
                    }
                }
            }
        };
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        detailDataSets.add(bxiDataSet);
        detailNewActions.put(bxiDataSet, bxiNewAction);
        detailBatchActions.put(bxiDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiDataSet, rowCountLabel);
    }

    protected Object prepareData() throws Exception {
        entityClass = PurchaseIntent.class;
        // A document is keyed by owner unit and document number together.
        keyColumns = new String[] { "UNIT_ID", "PUI_NUM" };
        // A product code may appear only once in the detail rows; the input listener above
        // enforces this by merging or rejecting duplicates.
        detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
        detailKeyColumns.put(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
        Company companyIntf = (Company) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Company.class);
        VariantHolder resultHolder = new VariantHolder();
        resultHolder.value = new TransientRecordSet();
        VariantHolder occurredExceptionHolder = new VariantHolder();
        // The company record stays null when the lookup fails, so code that reads it must allow
        // null.
        if (companyIntf.get(ownerId, resultHolder, occurredExceptionHolder)) {
            companyRecord = ((RecordSet) resultHolder.value).getRecord(0);
        }
        // Slot 6 is never filled and stays null; the slot order has to match what the caller reads
        // from this array.
        Object[] os = new Object[15];
        os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        os[1] = SysCodeHelper.getRecordSet("PSI_PROG");
        os[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
        os[3] = BusinessTypeHelper.getByUserDocType(null, "PUI");
        os[4] = ColorHelper.getRecordSet();
        os[5] = SpecHelper.getRecordSet();
        os[7] = SpecHelper.getSpecValues();
        os[8] = SpecHelper.getSpecCaptions();
        os[9] = SpecHelper.getDefaultSpecNumber();
        os[10] = SysCodeHelper.getRecordSet("EDITION");
        os[11] = SysCodeHelper.getRecordSet("DOC_TYPE");
        os[12] = ProductCategoryHelper.getRecordSet();
        os[13] = SysCodeHelper.getRecordSet("ORD_TYPE");
        os[14] = SatHelper.getRecordSet();
        dataPrivilegeField = SysParameterHelper.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
        // A null value for this parameter would throw here, since toUpperCase is called without a
        // check.
        priceSource = SysParameterHelper.getValue("PSI_PRICE_SOURCE").toUpperCase();
        allowMissingPrice = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_PRICE_ABSENTABLE"));
        try {
            // A missing or non-numeric tax rate falls back to zero instead of failing the load.
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
            defaultTaxRate = BigDecimal.ZERO;
        }
        // Per-document settings are looked up in a pattern table keyed by the document type "PUI";
        // a missing entry returns null.
        allowNegative = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "PUI" }, null));
        productInputLocked = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "PUI" },
                null));
        bxiInputLocked = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "PUI" },
                null));
        PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // The owner-binding flag is read under key "F" and the free-binding flag under key "V",
        // both for "PUI".
        bindOwnerFlag = BoolStr.getBoolean(bindingTable.get(new String[] { "PUI", "F" }, null));
        bindFreeFlag = BoolStr.getBoolean(bindingTable.get(new String[] { "PUI", "V" }, null));
        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "PUI" }, null));
        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "PUI" }, null));
        taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
        masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "PUI" }, null)));
        docProductClassFormula = DocProductClassColumnsExtender.getFormula("PUI");
        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "PUI" }, null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
                "PUI" }, null);
        // Null is replaced by an empty string so later comparisons on the display mode need no
        // null check.
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }
        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
                .get(new String[] { "PUI" }, null);
        bxiInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
                new String[] { "PUI" }, null);
        try {
            // An empty or non-numeric value leaves the filter at -1.
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }
        // Data collector settings are keyed by the detail kind, not by the document type used
        // elsewhere.
        String dataCollectorKey = "DOC_DTL";
        dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
                new String[] { dataCollectorKey }, null);

        dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
                .get(new String[] { dataCollectorKey }, null);
        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // The matching rule is compiled without a check, so an invalid or missing rule fails the
        // whole data preparation.
        boxCodePattern = Pattern.compile(boxCodeMatchingRule);
        return os;
    }

}

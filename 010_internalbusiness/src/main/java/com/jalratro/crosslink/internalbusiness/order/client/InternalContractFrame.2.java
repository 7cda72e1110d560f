package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.regex.Pattern;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class InternalContractFrame extends MasterDetailFrame {
    private JdbTextField contractNumField;
    private JLabel productLabel;
    private JLabel srcDocNumLabel;
    private JLabel bxiRowCountLabel;
    private JdbTable bxiTable;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JdbTextField docNumberField;
    private JLabel attributeLabel;

    private TdDataSet bxiTdDataSet;

    private TdDataSet bxiDataSet;
    private StorageDataSet tempDataSet;
    private StorageDataSet auxDataSet;

    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    private String boxCodeMatchingRule = null;
    private Pattern boxCodePattern = null;
    private boolean allowNegativeBox = false;
    private String highlightLabelCodes;
    private boolean businessPriceAbsentable = false;
    private BigDecimal defaultTaxRate;
    private boolean receiveEnabled = false;
    private String deliverWarehTypes;
    private String ownerUnitNum;
    private boolean productFreezeAtWrong;
    private boolean bxiFreezeAtWrong;
    private boolean purchaseControl;
    private boolean bindOwnerWhenSat = false;
    private boolean bindOwnerWhenNoSat = false;
    private boolean bxiUnitVisible = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiEnabled = true;
    private String lastKey = "";
    private boolean taxDirectlyEditable = false;
    private boolean taxIncluded = false;
    private String extendedColumnsKey;
    private String productStockLimit;
    private String bxiStockLimit;
    private String ibcAttributes = "";

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private int defaultDaysInDocFilter = -1;

    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();

    private IbcTypeControl ibcTypeControl = new IbcTypeControl();

    private Record productRecord = null;
    private Record bxiRecord = null;

    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(final DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // The type is filled in only when exactly one contract type is available. The write is
            // deferred to the event queue so it runs after the insert event has finished, rather
            // than inside it.
            if (ibcTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dataSet.setString("IBC_TYPE", ibcTypeDataSet.getString("IBC_TYPE"));
                    }
                });
            }
        }
    }

    public InternalContractFrame() {
        setBounds(0, 0, 800, 600);
        try { buildComponents(); } catch (Exception E) { E.printStackTrace(); }
        pack();

        // UI
        detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            @Override
            public boolean isEditable(int row, String column) {
                // A row is price-locked when the master has a BASE_IBC_NUM or the contract type
                // fixes the unit price; locked rows keep their price columns read-only.
                boolean fix = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_IBC_NUM")) || ibcTypeControl.fixedUnitPrice;

                if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
                    return !fix;
                } else if (column.equals("TAX_RATE")) {
                    // When the lock applies and the tax setting is tied to the unit price, the tax
                    // rate is locked too; otherwise it stays editable even on locked rows.
                    if (fix && taxIncluded) {
                        return false;
                    }
                    return true;
                } else if (column.equals("TAX")) {
                    if (fix && taxIncluded) {
                        return false;
                    } else {
                        // Outside the lock, TAX is editable only when DOC_TAX_DIRECTLY_EDITABLE is
                        // set, unlike TAX_RATE which is editable by default.
                        return taxDirectlyEditable;
                    }
                }

                return true;
            }
        });

        bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
            @Override
            public boolean isEditable(int row, String column) {
                // Same lock rule as the product detail table, but TAX itself is not checked here,
                // so it falls through to editable.
                boolean fix = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_IBC_NUM")) || ibcTypeControl.fixedUnitPrice;

                if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
                    return !fix;
                } else if (column.equals("TAX_RATE")) {
                    if (fix && taxIncluded) {
                        return false;
                    }
                    return true;
                }

                return true;
            }
        });

        // Listener
        UIHelper.enableHyperlink(srcDocNumLabel, true);
        UIHelper.enableHyperlink(productLabel, true);
        UIHelper.enableHyperlink(attributeLabel, true);
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        productInputPanel.quantityLoader =
                new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
        productInputPanel.listener = new ProductInputListener() {
            @Override
            public void input(RecordSet set) {
                if (!detailTable.isEditable()) {
                    return;
                }

                // Posts any pending edit first so the locate below searches committed rows and the
                // insert does not clash with a half-edited row.
                detailDataSet.post();
                DataRow row = new DataRow(detailDataSet, "PROD_CODE");
                final boolean accumulative = productInputPanel.isAccumulative();
                final boolean overwrite = productInputPanel.isOverwrite();
                for (int i = 0; i < set.recordCount(); i++) {
                    productRecord = set.getRecord(i);

                    String prodCode = productRecord.getField("PROD_CODE").getString();
                    BigDecimal qty = productRecord.getField("QTY").getNumber();

                    // Find out if existed
                    boolean existed = false;
                    row.setString("PROD_CODE", prodCode);
                    // Rows are matched on PROD_CODE alone, the detail key set in prepareData.
                    if (detailDataSet.locate(row, 32)) {
                        // With neither accumulate nor overwrite set, a duplicate product aborts
                        // the whole batch with an exception. Records before it in the set stay
                        // applied. Example: existing QTY 3 plus input 2 gives 5 when accumulating,
                        // and 2 when overwriting.
                        if (accumulative || overwrite) {
                            existed = true;

                            // Update
                            detailDataSet.editRow();
                            detailDataSet.setBigDecimal("QTY", accumulative ?
                                    detailDataSet.getBigDecimal("QTY").add(qty) : qty);
                            detailDataSet.post();
                            // Cleared so code reacting to the edit does not treat this update as a
                            // fresh product insert.
                            productRecord = null;
                        } else {
                            throw new DataSetException(
                                    MessageFormat.format(
                                            DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                            DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                                            prodCode
                                    )
                            );
                        }
                        // Re-selects the current row after the update.
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }

                    // Insert
                    if (!existed) {
                        BigDecimal[] priceData = null;

                        // Price data is copied only when the detail table is bound to bxiTdDataSet
                        // and its current row has the same product class. Otherwise pricing is
                        // either computed by applyPrice or left to the dataset's own defaults.
                        if (detailTable.getDataSet() == bxiTdDataSet) {
                            if (bxiTdDataSet.getBigDecimal("PROD_CLS_ID")
                                    .equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
                                priceData = new BigDecimal[]{
                                        bxiTdDataSet.getBigDecimal("UNIT_PRICE"),
                                        bxiTdDataSet.getBigDecimal("DISC_RATE"),
                                        bxiTdDataSet.getBigDecimal("FNL_PRICE"),
                                        bxiTdDataSet.getBigDecimal("TAX_RATE"),
                                        bxiTdDataSet.getBigDecimal("MK_UNIT_PRICE")
                                };
                            }
                        }

                        // Insert a new row
                        detailDataSet.insertRow(false);
                        // productRecord is set again after insertRow, so listeners fired by the
                        // PROD_CODE assignment see the record currently being inserted.
                        productRecord = set.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);

                        // Unit price
                        if (priceData != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", priceData[0]);
                            detailDataSet.setBigDecimal("DISC_RATE", priceData[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE", priceData[2]);
                            detailDataSet.setBigDecimal("TAX_RATE", priceData[3]);
                            detailDataSet.setBigDecimal("MK_UNIT_PRICE", priceData[4]);
                        } else if (detailTable.getDataSet() == bxiTdDataSet) {
                            try {
                                productRecord = set.getRecord(i);
                                applyPrice(detailDataSet);
                            } catch (Exception E) {
                                // Any pricing failure is rethrown as a DataSetException so the
                                // input panel handles it like other dataset errors.
                                throw new DataSetException(E.getMessage());
                            }
                        }

                        // Quantity
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };

        productBxiInputPanel.quantityLoader =
                new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null,
                        null, null, null, null);
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            @Override
            public void input(RecordSet set) {
                if (!bxiTable.isEditable()) {
                    return;
                }

                // Posts the pending box-item edit before searching, for the same reason as in the
                // product listener.
                bxiDataSet.post();
                // The search key matches the bxiDataSet detail key: product class, color, edition
                // and eigen string.
                DataRow row = new DataRow(bxiDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
                final boolean accumulative = productBxiInputPanel.isAccumulative();
                final boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < set.recordCount(); i++) {
                    bxiRecord = set.getRecord(i);

                    String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
                    String colorCode = bxiRecord.getField("COLOR_CODE").getString();
                    String edition = bxiRecord.getField("EDITION").getString();
                    String eigenString = bxiRecord.getField("EGN_STR").getString();
                    String satNum = bxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal box = bxiRecord.getField("BOX").getNumber();

                    // Find out if existed
                    boolean existed = false;
                    row.setString("PROD_CLS_CODE", prodClsCode);
                    row.setBigDecimal("COLOR_ID", colorId);
                    row.setString("EDITION", edition);
                    row.setString("EGN_STR", eigenString);
                    if (bxiDataSet.locate(row, 32)) {
                        if (accumulative || overwrite) {
                            existed = true;

                            // Update
                            bxiDataSet.editRow();
                            // Example: an existing BOX of 4 with input 1 becomes 5 when
                            // accumulating, and 1 when overwriting.
                            bxiDataSet.setBigDecimal("BOX", accumulative ?
                                    bxiDataSet.getBigDecimal("BOX").add(box) : box);
                            bxiDataSet.post();
                        } else {
                            // The duplicate message shows the concatenated key parts, so the user
                            // can see which box item clashed.
                            throw new DataSetException(
                                    MessageFormat.format(
                                            DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                            DataModel.getDefault().getCaption("BXI"),
                                            prodClsCode + colorCode + edition + eigenString
                                    )
                            );
                        }
                        bxiDataSet.goToRow(bxiDataSet.getRow());
                    }

                    // Insert
                    if (!existed) {
                        // Insert a new row
                        bxiDataSet.insertRow(false);
                        bxiRecord = set.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiRecord = set.getRecord(i);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", eigenString);
                        // A SAT number takes precedence, then a bulk spec number. With neither,
                        // the quantities are spread out from the eigen string. Both strings must
                        // be non-null here, or length() throws.
                        if (satNum.length() > 0) {
                            bxiDataSet.setString("SAT_NUM", satNum);
                        } else if (blkSpecNum.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(eigenString, bxiDataSet,"QTY", true);
                        }

                        // Box
                        bxiDataSet.setBigDecimal("BOX", box);
                        bxiDataSet.post();
                    }
                }
            }
        };
    }

    public void register(String menuId) {
        // Ignores menuId and always shows the frame.
        show(null, true);
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        // Registers the box-item dataset as a second detail dataset and wires its actions and
        // row-count label, so the base frame treats it like the product detail.
        detailDataSets.add(bxiDataSet);
        detailNewActions.put(bxiDataSet, bxiNewAction);
        detailBatchActions.put(bxiDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiDataSet, bxiRowCountLabel);
    }

    /**
     * Loads lookup data and reads the system parameters for the IBC document. The array index
     * order must match what the frame's lookup binding expects.
     */
    protected Object prepareData() throws Exception {
        entityClass = InternalContract.class;
        // Master rows are keyed by owner unit and contract number. These keys must be set before
        // the base frame opens any data.
        keyColumns = new String[]{"UNIT_ID", "IBC_NUM"};
        detailKeyColumns.put(detailDataSet, new String[]{"PROD_CODE"});
        detailKeyColumns.put(bxiDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

        try {
            // If the parameter is absent or not numeric, the value stays at -1.
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception E) { }

        // Slots 17 and 18 stay null unless IBC_ATTRIBUTES lists IBC_ATTR_1 or IBC_ATTR_2.
        Object data[] = new Object[19];
        data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        data[1] = SysCodeHelper.getRecordSet("IBC_PROG");
        data[2] = SysCodeHelper.getRecordSet("RQD_CTRL");
        data[3] = SysCodeHelper.getRecordSet("DR_ROLE");
        data[4] = SysCodeHelper.getRecordSet("DELIV_MTHD");
        data[5] = SysCodeHelper.getRecordSet("DOC_TYPE");
        data[6] = BusinessTypeHelper.getByUserDocType(null, "IBC");
        data[7] = ColorHelper.getRecordSet();
        data[8] = SpecHelper.getRecordSet();
        data[9] = SpecHelper.getSpecValues();
        data[10] = SpecHelper.getSpecCaptions();
        data[11] = SpecHelper.getDefaultSpecNumber();
        data[12] = SysCodeHelper.getRecordSet("EDITION");
        data[13] = ProductCategoryHelper.getRecordSet();
        data[14] = SysCodeHelper.getRecordSet("ORD_TYPE");
        data[15] = SysCodeHelper.getRecordSet("PU_CTRL");
        data[16] = SatHelper.getRecordSet();

        ibcAttributes = SysParameterHelper.getValue("IBC_ATTRIBUTES");
        if (ibcAttributes != null && ibcAttributes.length() > 0) {
            // The parameter is a semicolon-separated list. Unknown entries are ignored.
            for (String e : ibcAttributes.split(";")) {
                if (e.equals("IBC_ATTR_1")) {
                    data[17] = SysCodeHelper.getRecordSet(ownerId, e);
                } else if (e.equals("IBC_ATTR_2")) {
                    data[18] = SysCodeHelper.getRecordSet(ownerId, e);
                }
            }
        }

        productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"IBC"}, null);
        bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"IBC"}, null);

        receiveEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_CONTRACT_SDMR_ENABLED"));

        // Mandatory fields
        highlightLabelCodes = SysParameterHelper.getValue("IBC_MANDATORY_FIELDS");

        String key = "DOC_DTL";

        // Data collector
        dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(new String[] {key}, null);
        dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] {key}, null);
        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // Compiled at load time, so an invalid BOX_CODE_MATCHING_RULE makes prepareData fail.
        boxCodePattern = Pattern.compile(boxCodeMatchingRule);

        // Negative quantity allowed
        allowNegativeBox = BoolStr.getBoolean(
                new PatternedCodeTable(
                        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")
                ).get(new String[]{"IBC" }, null)
        );

        // Business price
        businessPriceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));

        // Default tax rate
        try {
            // A missing or malformed DEFAULT_TAX_RATE falls back to zero.
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
            defaultTaxRate = BigDecimal.ZERO;
        }

        // Deliver warehouse types
        deliverWarehTypes = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] { "IBC" }, null);
        if (deliverWarehTypes != null && deliverWarehTypes.length() > 0) {
            // The configured list uses "|" as a separator and is converted to ";". Example:
            // "WH|SH" becomes "WH;SH". Empty or missing values default to "WH".
            deliverWarehTypes = deliverWarehTypes.replaceAll("\\|", ";");
        } else {
            deliverWarehTypes = "WH";
        }

        // Receivable warehouse types
        ownerUnitNum = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] { "IBC" }, null);
        if (ownerUnitNum != null && ownerUnitNum.length() > 0) {
            // Same conversion and "WH" default as the deliverable types, applied to
            // RECEIVABLE_WAREHOUSE_TYPES.
            ownerUnitNum = ownerUnitNum.replaceAll("\\|", ";");
        } else {
            ownerUnitNum = "WH";
        }

        // Input wrong formula freeze
        productFreezeAtWrong = BoolStr.getBoolean(
                new PatternedCodeTable(
                        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[]{"IBC"}, null));
        bxiFreezeAtWrong = BoolStr.getBoolean(
                new PatternedCodeTable(
                        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[]{"IBC"}, null));

        purchaseControl = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_CONTRACT_PURCHASE_CONTROL"));

        // Doc bxi unit binding
        PatternedCodeTable tmp = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // Owner binding is looked up separately for the "F" and "V" sub-keys under IBC.
        bindOwnerWhenSat = BoolStr.getBoolean(tmp.get(new String[] {"IBC", "F"}, null));
        bindOwnerWhenNoSat = BoolStr.getBoolean(tmp.get(new String[] {"IBC", "V"}, null));

        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "IBC" }, null));

        freeProductBxiEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));

        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "IBC" }, null));

        lastKey = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "IBC" }, null);
        // Normalised to an empty string so later comparisons never see null.
        if (lastKey == null) {
            lastKey = "";
        }

        taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));

        // This flag drives the tax-rate lock in both editable checkers.
        taxIncluded = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

        // Whether the document number field can be edited depends on the IBC entry of
        // DOC_NUMBER_EDITABLE.
        masterComponents.put(docNumberField,
                BoolStr.getBoolean(
                        new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[]{"IBC" }, null)
                )
        );

        extendedColumnsKey = DocProductClassColumnsExtender.getFormula("IBC");

        return data;
    }

}

package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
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
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.product.config.client.ColorHelper;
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
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Internal Return Contract
 */
public class InternalReturnContractFrame extends MasterDetailFrame {
    private ProductBxiInputPanel bxiInputPanel;
    private JLabel label16;
    private JdbTable bxiTable;
    private ProductInputPanel productInputPanel;
    private JPanel panel;
    private JdbButton actionButton;
    private JLabel hyperlinkLabel;
    private JdbTextField docNumberField;
    private TdDataSet productDataSet;
    private TdDataSet bxiDataSet;
    private StorageDataSet orderItemDataSet;

    private boolean sdmrEnabled = false;
    private String mandatoryFields;

    private BigDecimal[] amounts = new BigDecimal[4];

    private String dataCollectorDevice = null;

    private String dataCollectorFormatFile = null;

    private String boxCodeMatchingRule = null;

    private Pattern boxCodePattern = null;

    private boolean allowNegativeQty = false;

    private boolean priceAbsentable = false;

    private BigDecimal defaultTaxRate;

    private String stockCondition = "";

    private String deliverableWarehouseTypes;

    private String receivableWarehouseTypes;

    private boolean productInputLocked;

    private boolean bxiInputLocked;

    private boolean bxiUnitFixedBinding = false;

    private boolean bindWhenFree = false;

    private boolean bxiUnitVisible = false;

    private boolean freeBxiEnabled = true;

    private boolean bulkBxiEnabled = true;

    private String bxiDisplayMode = "";

    private boolean taxDirectlyEditable = false;

    private boolean taxRateControlledByUnitPrice = false;

    private String classColumnsFormula;

    private String productStockLimitFilter;

    private String bxiStockLimitFilter;

    private String ircAttributes = "";

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction bxiBatchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private IrcTypeControl typeControl = new IrcTypeControl();

    private Record currentRecord = null;

    private Record currentBxiRecord = null;

    private int defaultDaysInDocFilter = -1;

    private class MasterDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(final DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // When only one contract type can be chosen it is filled in automatically; the call is
            // put off with invokeLater so it runs after the insert has finished.
            if (InternalReturnContractFrame.this.typeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dataSet.setString("IRC_TYPE", InternalReturnContractFrame.this.typeDataSet.getString("IRC_TYPE"));
                    }
                });
            }
        }
    }

    public InternalReturnContractFrame() {
        this.setBounds(0, 0, 800, 600);
        try {
            this.buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pack runs even if building the components failed, because the exception is only printed.
        this.pack();

        this.detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            @Override
            public boolean isEditable(int row, String column) {
                // When the type fixes unit prices, the price columns are locked. The tax rate is
                // also locked if the parameter ties its editability to the unit price. TAX can be
                // edited only if direct tax editing is on and the tax rate is not locked in this
                // way.
                boolean ok = InternalReturnContractFrame.this.typeControl.fixedUnitPrice;
                if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
                    return !ok;
                } else if (column.equals("TAX_RATE")) {
                    if (ok && InternalReturnContractFrame.this.taxRateControlledByUnitPrice) {
                        return false;
                    }
                } else if (column.equals("TAX")) {
                    return (!ok || !InternalReturnContractFrame.this.taxRateControlledByUnitPrice) && InternalReturnContractFrame.this.taxDirectlyEditable;
                }
                return true;
            }
        });

        // The same price and tax-rate rules apply to box rows. There is no TAX-column rule here,
        // so every other column stays editable.
        this.bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
            @Override
            public boolean isEditable(int row, String column) {
                boolean ok = InternalReturnContractFrame.this.typeControl.fixedUnitPrice;
                if (column.equals("UNIT_PRICE") || column.equals("DISC_RATE") || column.equals("FNL_PRICE")) {
                    return !ok;
                } else if (column.equals("TAX_RATE")) {
                    if (ok && InternalReturnContractFrame.this.taxRateControlledByUnitPrice) {
                        return false;
                    }
                }
                return true;
            }
        });

        UIHelper.enableHyperlink(this.hyperlinkLabel, true);

        this.masterDataSet.addEditListener(new MasterDataSetEditListener());

        this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(this.detailDataSet, null, null);

        this.productInputPanel.listener = new ProductInputListener() {
            @Override
            public void input(RecordSet data) {

                // Scanned or typed input is ignored while the detail table is read-only, for
                // example when the document is not in an editable state.
                if (!InternalReturnContractFrame.this.detailTable.isEditable()) {
                    return;
                }

                // Posts any pending edit first; otherwise locate and insertRow would run while a
                // row is still being edited.
                InternalReturnContractFrame.this.detailDataSet.post();

                DataRow quantifiedProductSeekingRow = new DataRow(InternalReturnContractFrame.this.detailDataSet, "PROD_CODE");

                boolean addup = InternalReturnContractFrame.this.productInputPanel.isAccumulative();
                boolean overwrite = InternalReturnContractFrame.this.productInputPanel.isOverwrite();

                for (int i = 0; i < data.recordCount(); i++) {
                    InternalReturnContractFrame.this.currentRecord = data.getRecord(i);
                    String productCode = InternalReturnContractFrame.this.currentRecord.getField("PROD_CODE").getString();

                    BigDecimal qty = InternalReturnContractFrame.this.currentRecord.getField("QTY").getNumber();

                    boolean existed = false;
                    quantifiedProductSeekingRow.setString("PROD_CODE", productCode);
                    // Looks up an existing detail row with the same PROD_CODE; the match moves the
                    // dataset cursor, so the edit below changes that row and not the one that was
                    // current.
                    if (InternalReturnContractFrame.this.detailDataSet.locate(quantifiedProductSeekingRow, 32)) {
                        // A repeated product code either merges into the existing row or stops the
                        // whole batch; records before the duplicate stay applied because the
                        // exception leaves the loop.
                        if (addup || overwrite) {
                            existed = true;
                            InternalReturnContractFrame.this.detailDataSet.editRow();
                            // In accumulate mode the incoming quantity is added to the stored one,
                            // e.g. 5 already present plus 3 entered gives 8; in overwrite mode the
                            // row ends up with 3.
                            InternalReturnContractFrame.this.detailDataSet.setBigDecimal("QTY", addup ? InternalReturnContractFrame.this.detailDataSet.getBigDecimal("QTY").add(qty) : qty);

                            InternalReturnContractFrame.this.detailDataSet.post();
                            // Cleared once the row has been merged, so anything that reads
                            // currentRecord while the next code is processed does not see the
                            // merged record.
                            InternalReturnContractFrame.this.currentRecord = null;

                            InternalReturnContractFrame.this.detailDataSet.goToRow(InternalReturnContractFrame.this.detailDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), productCode));
                        }
                    }

                    // Reached both for a brand-new code and when the duplicate was neither
                    // accumulated nor overwritten; that last case never arrives here because it
                    // throws first.
                    if (!existed) {

                        // Reuse the prices of the current row when the new product belongs to the same class
                        BigDecimal[] oldPrices = null;

                        // Prices are copied only when the product table is showing and the row
                        // under the cursor is in the same product class as the incoming record;
                        // the values are read before insertRow moves the cursor to the new row.
                        if (InternalReturnContractFrame.this.detailTable.getDataSet() == InternalReturnContractFrame.this.productDataSet
                                && InternalReturnContractFrame.this.productDataSet.getBigDecimal("PROD_CLS_ID").equals(InternalReturnContractFrame.this.currentRecord.getField("PROD_CLS_ID").getNumber())) {
                            oldPrices = new BigDecimal[] { InternalReturnContractFrame.this.productDataSet.getBigDecimal("UNIT_PRICE"), InternalReturnContractFrame.this.productDataSet.getBigDecimal("DISC_RATE"), InternalReturnContractFrame.this.productDataSet.getBigDecimal("FNL_PRICE"),
                                            InternalReturnContractFrame.this.productDataSet.getBigDecimal("TAX_RATE"), InternalReturnContractFrame.this.productDataSet.getBigDecimal("MK_UNIT_PRICE") };
                        }

                        InternalReturnContractFrame.this.detailDataSet.insertRow(false);

                        // Set again after the insert because the insert and merge steps above may
                        // have cleared it or replaced it.
                        InternalReturnContractFrame.this.currentRecord = data.getRecord(i);

                        InternalReturnContractFrame.this.detailDataSet.setString("PROD_CODE", productCode);

                        if (oldPrices != null) {
                            InternalReturnContractFrame.this.detailDataSet.setBigDecimal("UNIT_PRICE", oldPrices[0]);
                            InternalReturnContractFrame.this.detailDataSet.setBigDecimal("DISC_RATE", oldPrices[1]);
                            InternalReturnContractFrame.this.detailDataSet.setBigDecimal("FNL_PRICE", oldPrices[2]);
                            InternalReturnContractFrame.this.detailDataSet.setBigDecimal("TAX_RATE", oldPrices[3]);
                            InternalReturnContractFrame.this.detailDataSet.setBigDecimal("MK_UNIT_PRICE", oldPrices[4]);
                        } else {
                            // With no prices to copy from a same-class row, prices are looked up
                            // only while the product table is showing; any failure is passed on as
                            // a DataSetException so the input panel can report it.
                            if (InternalReturnContractFrame.this.detailTable.getDataSet() == InternalReturnContractFrame.this.productDataSet) {
                                try {
                                    InternalReturnContractFrame.this.applyPrice(InternalReturnContractFrame.this.detailDataSet);
                                } catch (Exception e) {
                                    throw new DataSetException(e.getMessage());
                                }
                            }
                        }

                        // The quantity is set last so that it is applied after the code and the
                        // prices are in place on the new row.
                        InternalReturnContractFrame.this.detailDataSet.setBigDecimal("QTY", qty);
                    }
                }
            }
        };

        this.bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(this.bxiDataSet, null, null, null, null, null);
        this.bxiInputPanel.listener = new ProductBxiInputListener() {
            @Override
            public void input(RecordSet data) {
                if (!InternalReturnContractFrame.this.bxiTable.isEditable()) {
                    return;
                }

                InternalReturnContractFrame.this.bxiDataSet.post();

                // A box row is identified by class code, color, edition and eigen string, the same
                // four columns that prepareData sets as the bxi detail key.
                DataRow boxSeekingRow = new DataRow(InternalReturnContractFrame.this.bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

                boolean addup = InternalReturnContractFrame.this.bxiInputPanel.isAccumulative();
                boolean overwrite = InternalReturnContractFrame.this.bxiInputPanel.isOverwrite();

                for (int i = 0; i < data.recordCount(); i++) {
                    InternalReturnContractFrame.this.currentBxiRecord = data.getRecord(i);
                    String productClassCode = InternalReturnContractFrame.this.currentBxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = InternalReturnContractFrame.this.currentBxiRecord.getField("COLOR_ID").getNumber();
                    String color = InternalReturnContractFrame.this.currentBxiRecord.getField("COLOR_CODE").getString();
                    String edition = InternalReturnContractFrame.this.currentBxiRecord.getField("EDITION").getString();
                    String eigenString = InternalReturnContractFrame.this.currentBxiRecord.getField("EGN_STR").getString();
                    String sat = InternalReturnContractFrame.this.currentBxiRecord.getField("SAT_NUM").getString();
                    String blks = InternalReturnContractFrame.this.currentBxiRecord.getField("BLK_SPEC_NUM").getString();

                    BigDecimal box = InternalReturnContractFrame.this.currentBxiRecord.getField("BOX").getNumber();

                    boolean existed = false;
                    boxSeekingRow.setString("PROD_CLS_CODE", productClassCode);
                    boxSeekingRow.setBigDecimal("COLOR_ID", colorId);
                    boxSeekingRow.setString("EDITION", edition);
                    boxSeekingRow.setString("EGN_STR", eigenString);
                    // Same merge rule as product input: accumulate adds the BOX counts, overwrite
                    // replaces them, and otherwise the duplicate stops the batch with the
                    // concatenated key in the message.
                    if (InternalReturnContractFrame.this.bxiDataSet.locate(boxSeekingRow, 32)) {
                        if (addup || overwrite) {
                            existed = true;
                            InternalReturnContractFrame.this.bxiDataSet.editRow();
                            InternalReturnContractFrame.this.bxiDataSet.setBigDecimal("BOX", addup ? InternalReturnContractFrame.this.bxiDataSet.getBigDecimal("BOX").add(box) : box);

                            InternalReturnContractFrame.this.bxiDataSet.post();

                            InternalReturnContractFrame.this.bxiDataSet.goToRow(InternalReturnContractFrame.this.bxiDataSet.getRow());
                        } else {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption("BXI"),
                                            new StringBuilder(String.valueOf(productClassCode)).append(color).append(edition).append(eigenString).toString()));
                        }
                    }

                    if (!existed) {
                        InternalReturnContractFrame.this.bxiDataSet.insertRow(false);

                        InternalReturnContractFrame.this.currentBxiRecord = data.getRecord(i);
                        InternalReturnContractFrame.this.bxiDataSet.setString("PROD_CLS_CODE", productClassCode);

                        InternalReturnContractFrame.this.currentBxiRecord = data.getRecord(i);
                        InternalReturnContractFrame.this.bxiDataSet.setString("PROD_CLS_CODE", productClassCode);

                        InternalReturnContractFrame.this.bxiDataSet.setBigDecimal("COLOR_ID", colorId);

                        InternalReturnContractFrame.this.bxiDataSet.setString("EDITION", edition);
                        InternalReturnContractFrame.this.bxiDataSet.setString("EGN_STR", eigenString);
                        // The quantity breakdown comes from SAT_NUM when it is given, otherwise
                        // from BLK_SPEC_NUM, and otherwise it is worked out from the eigen string
                        // into QTY.
                        if (sat.length() > 0) {
                            InternalReturnContractFrame.this.bxiDataSet.setString("SAT_NUM", sat);
                        } else if (blks.length() > 0) {
                            InternalReturnContractFrame.this.bxiDataSet.setString("BLK_SPEC_NUM", blks);
                        } else {
                            SpecHelper.fillInEigenString(eigenString, InternalReturnContractFrame.this.bxiDataSet, "QTY", true);
                        }
                        InternalReturnContractFrame.this.bxiDataSet.setBigDecimal("BOX", box);

                        // Each new box row is posted at once, so the next record's locate can find
                        // it when the same key appears twice in one batch.
                        InternalReturnContractFrame.this.bxiDataSet.post();

                    }

                }
            }
        };
    }

    @Override
    public void register(String menuId) {
        this.show(null, true);
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        // Registers the box dataset as a second detail next to the product detail, with its own
        // new, batch, delete and clear actions and its own row-count label.
        this.detailDataSets.add(this.bxiDataSet);
        this.detailNewActions.put(this.bxiDataSet, this.bxiNewAction);
        this.detailBatchActions.put(this.bxiDataSet, this.bxiBatchAction);
        this.detailDeleteActions.put(this.bxiDataSet, this.bxiDeleteAction);
        this.detailClearActions.put(this.bxiDataSet, this.bxiClearAction);
        this.detailRowCountLabels.put(this.bxiDataSet, this.label16);
    }

    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = InternalReturnContract.class;
        // A contract is keyed by owning unit plus contract number; product details are keyed by
        // product code alone.
        this.keyColumns = new String[] { "UNIT_ID", "IRC_NUM" };
        this.detailKeyColumns.put(this.detailDataSet, new String[] { "PROD_CODE" });
        this.detailKeyColumns.put(this.bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

        try {
            // Stays at -1 when the parameter is missing or not an integer.
            this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
            // keeps the default when the parameter is missing or invalid
        }

        // The slots are positional and must stay in step with the code that reads this array.
        // Slots 14 and 15 stay null unless the matching attribute is listed in IRC_ATTRIBUTES.
        Object[] result = new Object[16];
        result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[1] = SysCodeHelper.getRecordSet("IRC_PROG");
        result[2] = SysCodeHelper.getRecordSet("DELIV_MTHD");
        result[3] = BusinessTypeHelper.getByUserDocType(null, "IRC");
        result[4] = ColorHelper.getRecordSet();
        result[5] = SpecHelper.getRecordSet();
        result[6] = SpecHelper.getSpecValues();
        result[7] = SpecHelper.getSpecCaptions();
        result[8] = SpecHelper.getDefaultSpecNumber();
        result[9] = SysCodeHelper.getRecordSet("EDITION");
        result[10] = SysCodeHelper.getRecordSet("DR_ROLE");
        result[11] = SysCodeHelper.getRecordSet("RTN_TYPE");
        result[12] = SysCodeHelper.getRecordSet("DOC_TYPE");
        result[13] = SatHelper.getRecordSet();

        // The attribute code lists are only loaded for the attributes that are configured
        this.ircAttributes = SysParameterHelper.getValue("IRC_ATTRIBUTES");
        if (this.ircAttributes != null && this.ircAttributes.length() > 0) {
            // The parameter is a semicolon-separated list. Only IRC_ATTR_1 and IRC_ATTR_2 are
            // recognized; any other entry is ignored.
            String[] attributes = this.ircAttributes.split(";");
            for (int i = 0; i < attributes.length; i++) {
                String attribute = attributes[i];
                if (attribute.equals("IRC_ATTR_1")) {
                    result[14] = SysCodeHelper.getRecordSet(this.ownerId, attribute);
                } else if (attribute.equals("IRC_ATTR_2")) {
                    result[15] = SysCodeHelper.getRecordSet(this.ownerId, attribute);
                }
            }
        }

        this.productStockLimitFilter = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
                .get(new String[] { "IRC" }, null);
        this.bxiStockLimitFilter = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
                .get(new String[] { "IRC" }, null);
        this.sdmrEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_CONTRACT_SDMR_ENABLED"));
        this.mandatoryFields = SysParameterHelper.getValue("IRC_MANDATORY_FIELDS");

        String collectorKey = "DOC_DTL";
        this.dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"))
                .get(new String[] { collectorKey }, null);
        this.dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
                .get(new String[] { collectorKey }, null);
        this.boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // The rule is compiled as a regular expression. A syntax error or a null value throws here
        // and ends prepareData.
        this.boxCodePattern = Pattern.compile(this.boxCodeMatchingRule);

        this.allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
                .get(new String[] { "IRC" }, null));
        this.priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
        this.stockCondition = SysParameterHelper.getValue("IRC_STOCK_LIMIT_WHEN_PRODUCT_SELECTING");

        try {
            // Falls back to a zero tax rate when the parameter is missing or is not a number.
            this.defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception e) {
            this.defaultTaxRate = BigDecimal.ZERO;
        }

        this.deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES"))
                .get(new String[] { "IRC" }, null);
        if (this.deliverableWarehouseTypes != null && this.deliverableWarehouseTypes.length() > 0) {
            // Pipe separators are converted to semicolons. When the value is empty or has no entry
            // for IRC, it defaults to "WH".
            this.deliverableWarehouseTypes = this.deliverableWarehouseTypes.replaceAll("\\|", ";");
        } else {
            this.deliverableWarehouseTypes = "WH";
        }

        this.receivableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES"))
                .get(new String[] { "IRC" }, null);
        if (this.receivableWarehouseTypes != null && this.receivableWarehouseTypes.length() > 0) {
            this.receivableWarehouseTypes = this.receivableWarehouseTypes.replaceAll("\\|", ";");
        } else {
            this.receivableWarehouseTypes = "WH";
        }

        this.productInputLocked = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "IRC" }, null));
        this.bxiInputLocked = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "IRC" }, null));

        // One table holds both binding flags: key F for the fixed binding and key V for binding
        // when free.
        PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        this.bxiUnitFixedBinding = BoolStr.getBoolean(bindingTable.get(new String[] { "IRC", "F" }, null));
        this.bindWhenFree = BoolStr.getBoolean(bindingTable.get(new String[] { "IRC", "V" }, null));
        this.bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
                .get(new String[] { "IRC" }, null));
        this.freeBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
                .get(new String[] { "IRC" }, null));
        this.taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
        this.taxRateControlledByUnitPrice = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

        this.masterComponents.put(this.docNumberField,
                BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
                .get(new String[] { "IRC" }, null)));

        this.classColumnsFormula = DocProductClassColumnsExtender.getFormula("IRC");
        this.bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
                .get(new String[] { "IRC" }, null));
        this.bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
                .get(new String[] { "IRC" }, null);
        // Normalized to an empty string so that later comparisons do not have to check for null.
        if (this.bxiDisplayMode == null) {
            this.bxiDisplayMode = "";
        }

        return result;
    }

}

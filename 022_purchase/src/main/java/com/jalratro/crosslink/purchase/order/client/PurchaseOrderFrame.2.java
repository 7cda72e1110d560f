package com.jalratro.crosslink.purchase.order.client;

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
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {
    private JdbTextField textField;
    private JPanel mainPanel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JLabel bxiRowCountLabel;
    private JdbTable bxiJdbTable;
    private JLabel infoLabel;
    private JLabel pucNumLabel;
    private JdbTextField docNumberField;
    private TdDataSet detailTdDataSet;
    private TdDataSet lineDataSet;
    private String caType = null;
    private boolean allowNoPrice = false;
    private BigDecimal defaultTaxRate;
    private boolean allowNegative = false;
    private String delivUnitMode;
    private String rcvUnitMode;
    private boolean inputLockedAtWrongFormula;
    private boolean bxiInputLockedAtWrongFormula;
    private boolean bxiUnitBindingF = false;
    private boolean bxiUnitBindingV = false;
    private boolean bxiUnitVisible = false;
    private boolean freeBxiEnabled = true;
    private boolean bulkBxiEnabled = true;
    private String bxiDisplayMode = "";
    private String assortedStockUnitUnbinding = null;
    private boolean taxDirectlyEditable = false;
    private boolean taxRateControlledByPrice = false;
    private String prodClassFormula;
    private String productStockLimit;
    private String bxiStockLimit;
    private boolean caInfoReversed = false;
    private PscTypeControl pscTypeControl = new PscTypeControl();
    private Record productRecord = null;
    private Record currentRecord = null;
    private String defaultKind = null;
    private String privilegeField = "";
    private boolean sdmrEnabled = false;
    private int dateRangeDays = -1;
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private JPanel bottomPanel;

    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * A new master row always starts owned by the current consumer's unit: its id, code and
         * name.
         */
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
        }
    }

    public PurchaseOrderFrame() {
        this.setBounds(0,0,720,660);
        // If jbInit fails, the constructor returns early and skips pack and all listener wiring.
        // The frame is then left without input handling.
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
            return ;
        }
        this.pack();
        detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String columnName) {
                // Under a fixed unit price, the price and discount columns are locked. TAX_RATE is
                // locked only when it is also controlled by price. TAX additionally needs
                // taxDirectlyEditable to be editable at all.
                boolean fixedUnitPrice = pscTypeControl.fixedUnitPrice;

                if (columnName.equals("UNIT_PRICE")
                    || columnName.equals("DISC_RATE")
                    || columnName.equals("FNL_PRICE")) {
                    return !fixedUnitPrice;
                } else if(columnName.equals("TAX_RATE")) {
                    if(fixedUnitPrice&&taxRateControlledByPrice)return false;
                    else return true;
                }else if(columnName.equals("TAX")){
                    if(fixedUnitPrice&&taxRateControlledByPrice||(!taxDirectlyEditable))return false;
                    else return true;
                } else {
                    return true;
                }
            }
        });
        // This follows the same price and tax-rate rules as the detail table, but the line table
        // has no TAX column rule, so every other column stays editable.
        bxiJdbTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String columnName) {
                boolean fixedUnitPrice = pscTypeControl.fixedUnitPrice;

                if (columnName.equals("UNIT_PRICE")
                    || columnName.equals("DISC_RATE")
                    || columnName.equals("FNL_PRICE")) {
                    return !fixedUnitPrice;
                } else if(columnName.equals("TAX_RATE")) {
                    if(fixedUnitPrice&&taxRateControlledByPrice)return false;
                    else return true;
                } else {
                    return true;
                }
            }
        });
        UIHelper.enableHyperlink(pucNumLabel,true);
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        productInputPanel.quantityLoader=new ProductInputPanel.DefaultQuantityLoader(detailDataSet,null,null);
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet rs) {
                // Input is ignored while the table is read-only. The pending edit is posted first
                // so the locate below sees committed values.
                if (!detailTable.isEditable()) {
                    return ;
                }
                detailDataSet.post();
                int recs = rs.recordCount();
                DataRow row = new DataRow(detailDataSet, "PROD_CODE");
                String prodCode;
                BigDecimal qty;
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();
                BigDecimal[] setBigDecimals;
                for (int i = 0; i < recs; i++) {
                    productRecord = rs.getRecord(i);
                    prodCode = productRecord.getField("PROD_CODE").getString();
                    qty = productRecord.getField("QTY").getNumber();
                    boolean bool=false;
                    row.setString("PROD_CODE", prodCode);
                    // 32: locate the first matching row
                    if (detailDataSet.locate(row, 32)) {
                        // With neither accumulative nor overwrite selected, a repeated product
                        // aborts the whole batch. Records already applied earlier in the loop stay
                        // in the dataset.
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption(
                                        "PRODUCT.PROD_CODE"), prodCode));
                        }
                        bool = true;
                        detailDataSet.editRow();
                        // In accumulative mode the input quantity is added to the existing row, so
                        // 5 on the row plus 3 entered gives 8. In overwrite mode the row's QTY is
                        // replaced by the input value.
                        detailDataSet.setBigDecimal("QTY",  accumulative?detailDataSet.getBigDecimal("QTY").add(qty) : qty);
                        detailDataSet.post();
                        productRecord=null;
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }
                    if(!bool){
                        setBigDecimals = null;
                        // Prices are copied from the current detail row only while the table shows
                        // detailTdDataSet and the new product has the same PROD_CLS_ID. Otherwise
                        // they are left to fillUnitPrices.
                        if (detailTable.getDataSet() == detailTdDataSet) {
                            // This reads detailTdDataSet's current row before insertRow moves the
                            // cursor. That is why the values are captured into the array first.
                            if (detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
                                setBigDecimals = new BigDecimal[] {
                                        detailTdDataSet.getBigDecimal("UNIT_PRICE"), detailTdDataSet.getBigDecimal("DISC_RATE"), detailTdDataSet.getBigDecimal("FNL_PRICE"), detailTdDataSet.getBigDecimal("TAX_RATE"),detailTdDataSet.getBigDecimal("MK_UNIT_PRICE")};
                            }
                        }
                        detailDataSet.insertRow(false);
                        // The earlier match branch may have cleared productRecord, so it is
                        // reloaded here for anything that reads it after the insert.
                        productRecord = rs.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        if (setBigDecimals != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", setBigDecimals[0]);
                            detailDataSet.setBigDecimal("DISC_RATE", setBigDecimals[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE", setBigDecimals[2]);
                            detailDataSet.setBigDecimal("TAX_RATE", setBigDecimals[3]);
                            detailDataSet.setBigDecimal("MK_UNIT_PRICE", setBigDecimals[4]);
                        } else {
                            // Prices are looked up only when the product-level table is showing.
                            // Any failure is rethrown as a DataSetException so the listener's
                            // signature holds.
                            if (detailTable.getDataSet() == detailTdDataSet){
                                try {
                                    fillUnitPrices(prodCode, false, detailDataSet);
                                }
                                catch (Exception ex) {
                                    throw new DataSetException(ex.getMessage());
                                }
                            }
                        }
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };
        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.
            DefaultQuantityLoader(lineDataSet,null,null,null,null,null);
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet rs) {
                // Input is ignored while the line table is read-only. The pending edit is posted
                // first so locate compares committed rows.
                if (!bxiJdbTable.isEditable()) {
                    return ;
                }
                lineDataSet.post();
                int recs = rs.recordCount();

                DataRow dr = new DataRow(lineDataSet,
                                         new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION","EGN_STR"});
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < recs; i++) {
                    currentRecord = rs.getRecord(i);
                    String int_PROD_CLS_CODE = currentRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal int_COLOR_ID = currentRecord.getField("COLOR_ID").getNumber();
                    String int_COLOR_CODE = currentRecord.getField("COLOR_CODE").getString();
                    String int_EDITION = currentRecord.getField("EDITION").getString();
                    String int_EGN_STR = currentRecord.getField("EGN_STR").getString();
                    String int_SAT_NUM = currentRecord.getField("SAT_NUM").getString();
                    String int_BLK_SPEC_NUM = currentRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal int_BOX = currentRecord.getField("BOX").getNumber();
                    boolean bool=false;
                    dr.setString("PROD_CLS_CODE", int_PROD_CLS_CODE);
                    dr.setBigDecimal("COLOR_ID", int_COLOR_ID);
                    dr.setString("EDITION", int_EDITION);
                    dr.setString("EGN_STR", int_EGN_STR);
                    // 32: locate the first matching row
                    if (lineDataSet.locate(dr, 32)) {

                        // Same rule as the product panel: a repeated line aborts the batch. The
                        // message shows the class, color code, edition and eigen string run
                        // together.
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                    MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption(
                                    "BXI"), int_PROD_CLS_CODE + int_COLOR_CODE+int_EDITION+int_EGN_STR));
                        }
                        bool=true;
                        lineDataSet.editRow();
                        // Same rule as the product panel, applied to BOX. Accumulative adds to the
                        // existing box count, and overwrite replaces it.
                        lineDataSet.setBigDecimal("BOX",  accumulative?lineDataSet.getBigDecimal("BOX").add(int_BOX) : int_BOX);
                        lineDataSet.post();
                        lineDataSet.goToRow(lineDataSet.getRow());
                    }
                    if(!bool){
                        lineDataSet.insertRow(false);

                        currentRecord = rs.getRecord(i);
                        lineDataSet.setString("PROD_CLS_CODE", int_PROD_CLS_CODE);
                        lineDataSet.setBigDecimal("COLOR_ID", int_COLOR_ID);
                        lineDataSet.setString("EDITION", int_EDITION);
                        lineDataSet.setString("EGN_STR", int_EGN_STR);
                        // Only one size source is applied, in this order: SAT_NUM if present, then
                        // BLK_SPEC_NUM, and otherwise the eigen string fills the QTY columns. An
                        // empty string counts as absent.
                        if (int_SAT_NUM.length() > 0) {
                            lineDataSet.setString("SAT_NUM", int_SAT_NUM);
                        }
                        else if (int_BLK_SPEC_NUM.length() > 0) {
                            lineDataSet.setString("BLK_SPEC_NUM", int_BLK_SPEC_NUM);
                        } else {
                            SpecHelper.fillInEigenString(int_EGN_STR, lineDataSet,
                                    "QTY", true);
                        }
                        lineDataSet.setBigDecimal("BOX", int_BOX);
                        lineDataSet.post();
                    }
                }
            }
        };
    }

    /**
     * This registers lineDataSet as a second detail set, with its own new, batch, delete and clear
     * actions and its own row-count label. The master-detail base then treats it the same as
     * detailDataSet.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        detailDataSets.add(lineDataSet);
        detailNewActions.put(lineDataSet, bxiNewAction);
        detailBatchActions.put(lineDataSet, bxiBatchAction);
        detailDeleteActions.put(lineDataSet, bxiDeleteAction);
        detailClearActions.put(lineDataSet, bxiClearAction);
        detailRowCountLabels.put(lineDataSet, bxiRowCountLabel);
    }

    protected Object prepareData() throws Exception {
        entityClass = PurchaseOrder.class;

        keyColumns = new String[] {"UNIT_ID", "PUO_NUM"};
        detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE"});
        detailKeyColumns.put(lineDataSet,
                             new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION","EGN_STR"});
        VariantHolder uiParams = new VariantHolder();
        // Only slot 1 is filled, and this value is replaced below before any use.
        TransientRecordSet[] subordinates = new TransientRecordSet[2];
        subordinates[1] = new TransientRecordSet();
        uiParams.value = subordinates;
        VariantHolder errorMsg = new VariantHolder();
        // Params are positional (0 to 11), so their order must match what the base frame consumes.
        Object[] params = new Object[12];
        params[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        params[1] = SysCodeHelper.getRecordSet("PSO_PROG");
        params[2] = SysCodeHelper.getRecordSet("DELIV_MTHD");
        // A fresh holder receives the PscType list. The server's failure message comes back
        // through errorMsg.
        uiParams.value = new TransientRecordSet();
        {
            PscType pscType = (PscType) new RMIProxy(Consumer.
                getDefaultConsumer().getSession()).newStub(PscType.class);
            if (!pscType.list(null, uiParams, errorMsg)) {
                throw new RemoteException( (String) errorMsg.value);
            }
            params[3] = (RecordSet) uiParams.value;
        }
        params[4] = ColorHelper.getRecordSet();
        params[5] = SpecHelper.getRecordSet();
        params[6] = SpecHelper.getSpecValues();
        params[7] = SpecHelper.getSpecCaptions();
        params[8] = SpecHelper.getDefaultSpecNumber();
        params[9] = SysCodeHelper.getRecordSet("EDITION");
        params[10] = SysCodeHelper.getRecordSet("PSO_KIND");
        params[11] = SatHelper.getRecordSet();
        privilegeField = SysParameterHelper.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
        defaultKind = SysParameterHelper.getValue("PSO_DEFAULT_KIND");
        sdmrEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_ORDER_SDMR_ENABLED"));
        caType = SysParameterHelper.getValue("PS_CA_TYPE");
        allowNoPrice = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_PRICE_ABSENTABLE"));
        // A missing or non-numeric DEFAULT_TAX_RATE falls back to a zero rate rather than failing
        // the frame.
        try {
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        }
        catch (Exception ex) {
            defaultTaxRate = BigDecimal.ZERO;
        }
        allowNegative = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {"PUO"},null));
        delivUnitMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"PUO"},null);
        // A configured list such as "WH|SH" is rewritten as "WH;SH", with every "|" becoming ";".
        // A null or empty entry for PUO falls back to "WH" alone.
        if (delivUnitMode != null && delivUnitMode.length() > 0) {
            delivUnitMode = delivUnitMode.replaceAll("\\|", ";");
        } else {
            delivUnitMode = "WH";
        }
        rcvUnitMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {"PUO"},null);
        if (rcvUnitMode != null && rcvUnitMode.length() > 0) {
            rcvUnitMode = rcvUnitMode.replaceAll("\\|", ";");
        } else {
            rcvUnitMode = "WH";
        }
        inputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"PUO"},null));
        bxiInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"PUO"},null));
        PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // Binding is looked up separately for the F and V keys under PUO.
        bxiUnitBindingF = BoolStr.getBoolean(bindingTable.get(new String[] {"PUO", "F"},null));
        bxiUnitBindingV = BoolStr.getBoolean(bindingTable.get(new String[] {"PUO", "V"},null));
        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                "DOC_BXI_UNIT_VISIBLE")).get(new String[] {"PUO"},null));
        freeBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                "FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"PUO"},null));
        taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
        taxRateControlledByPrice = BoolStr.getBoolean(SysParameterHelper.getValue(
                "DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
        // Whether the document number field is editable comes from the PUO entry of
        // DOC_NUMBER_EDITABLE.
        masterComponents.put(docNumberField,BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"PUO"},null)));
        prodClassFormula=DocProductClassColumnsExtender.getFormula("PUO");
        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                "BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"PUO"},null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"PUO"},null);
        // bxiDisplayMode is normalised to "" so later string use never sees null.
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }
        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"PUO"},null);
        bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"PUO"},null);
        caInfoReversed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                "CA_INFO_REVERSED_VIEW")).get(new String[] {"PUO"},null));
        // If the day count is missing or not a number, dateRangeDays keeps its initial value of
        // -1.
        try {
            dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        }
        catch (Exception ex) {}
        return params;
    }
}

package com.jalratro.crosslink.manufacture.order.client;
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
import com.jalratro.crosslink.manufacture.order.intf.ManufactureReworkOrder;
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
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class ManufactureReworkOrderFrame extends MasterDetailFrame {

    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();

    private Record currentRecord = null;
    private Record bxiInputRecord = null;

    private boolean bindOwnerOnSat = false;
    private boolean bindOwnerOnFree = false;

    private boolean enabledFlag = true; 
    private boolean bulkBxiEnabled = true;
    private String lastKeyword = "";

    private int defaultDaysInDocFilter = -1;

    private JMenuItem menuItem;

    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JLabel detailRowCountLabel;
    private JdbTable bxiTable;
    private JdbTextField actualQtyField;
    private JLabel confirmStatusLabel;
    private TdDataSet bxiTdDataSet;
    private TdDataSet detailTdDataSet;
    private boolean allowNegative = false;
    private String captionText;
    private String productInputStockLimit;
    private String bxiStockLimit;
    private boolean productInputFreezeAtWrong;
    private boolean bxiFreezeAtWrong;
    private String docProductClassFormula;
    private String unitScopeMode = "";

    /**
     * <p>Title: MasterDataSetEditListener</p>
     * <p>Description: 为单据“单位”与“单据类型”字段赋值</p>
     */
    private class MasterDataSetEditListener extends EditAdapter {
        /* (non-Javadoc)
         * @see com.borland.dx.dataset.EditAdapter#inserted(com.borland.dx.dataset.DataSet)
         */
        public void inserted(final DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_NAME"));

            // The default type is written only when exactly one type is offered; with zero or
            // several the field is left for the user. The write is deferred so it runs after the
            // insert notification has finished rather than inside it.
            if (mroTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dataSet.setString("MRO_TYPE", mroTypeDataSet.getString("MRO_TYPE"));
                    }
                });
            }
        }
    }

    public ManufactureReworkOrderFrame() {
        setBounds(0, 0, 720, 660);

        try {
            buildComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();

        UIHelper.enableHyperlink(confirmStatusLabel, true);

        masterDataSet.addEditListener(new MasterDataSetEditListener());

        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet records) {
                // Input is ignored while the grid is read only, so nothing changes on a locked
                // document.
                if (!detailTable.isEditable()) {
                    return;
                }

                // An open cell edit is committed first; otherwise its value could be lost when
                // rows are located, edited and posted below.
                if (detailTable.isEditing()) {
                    detailTable.getCellEditor().stopCellEditing();
                }

                // Pending edits in whichever grid has focus are posted before the lookups move the
                // cursor.
                detailTable.getDataSet().post();

                DataRow keyRow = new DataRow(detailDataSet, "PROD_CODE");

                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                for (int i = 0; i < records.recordCount(); ++i) {
                    currentRecord = records.getRecord(i);

                    String prodCode = currentRecord.getField("PROD_CODE").getString();
                    BigDecimal qty = currentRecord.getField("QTY").getNumber();
                    boolean located = false;

                    keyRow.setString("PROD_CODE", prodCode);

                    // Both listeners pass 32 as the locate option, so both look up existing rows
                    // the same way.
                    if (detailDataSet.locate(keyRow, 32)) {
                        // With neither accumulate nor overwrite set, a product already in the
                        // detail aborts the whole batch by exception; records before it in the
                        // same batch stay applied.
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption(
                                    "PRODUCT.PROD_CODE"), prodCode));
                        }

                        located = true;
                        detailDataSet.editRow();
                        // Accumulate adds the incoming quantity to the existing one, e.g. 5 plus 3
                        // gives 8; overwrite replaces it, giving 3.
                        detailDataSet.setBigDecimal("QTY", accumulative ? (detailDataSet
                                .getBigDecimal("QTY").add(qty)) : qty);
                        detailDataSet.post();
                        // Cleared because the row came from an existing detail line, not from this
                        // input record.
                        currentRecord = null;
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }

                    if (!located) {
                        BigDecimal[] unitPrice = null;

                        // The price is reused only when the focused grid is the product-class grid
                        // and its current row has the same class as the incoming record. This is
                        // read before insertRow, which moves the cursor.
                        if ((detailTable.getDataSet() == detailTdDataSet)
                                && detailTdDataSet
                                        .getBigDecimal("PROD_CLS_ID")
                                        .equals(
                                                currentRecord.getField("PROD_CLS_ID")
                                                        .getNumber())) {
                            unitPrice = new BigDecimal[] { detailTdDataSet.getBigDecimal("UNIT_PRICE") };
                        }

                        detailDataSet.insertRow(false);
                        // Set again because the update branch above may have cleared it, and the
                        // new row needs the matching input record while it is filled.
                        currentRecord = records.getRecord(i);

                        detailDataSet.setString("PROD_CODE", prodCode);

                        if (unitPrice != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", unitPrice[0]);
                        } else if (detailTable.getDataSet() == detailTdDataSet) {
                            try {
                                fillUnitPrice(detailDataSet);
                            } catch (Exception ex) {
                                // Any lookup failure is rethrown as a DataSetException, so it
                                // reaches the caller the same way as the duplicate error.
                                throw new DataSetException(ex.getMessage());
                            }
                        }

                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }
        };

        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet, null, null,
                null, null, null);

        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet records) {
                if (!bxiTable.isEditable()) {
                    return;
                }

                bxiTdDataSet.post();

                // These four columns form the key of one box line, matching the detail key
                // registered in prepareData.
                DataRow keyRow = new DataRow(bxiTdDataSet, new String[] { "PROD_CLS_CODE",
                        "COLOR_ID", "EDITION", "EGN_STR" });

                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();

                for (int i = 0; i < records.recordCount(); ++i) {
                    bxiInputRecord = records.getRecord(i);

                    String prodClsCode = bxiInputRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = bxiInputRecord.getField("COLOR_ID").getNumber();
                    String colorCode = bxiInputRecord.getField("COLOR_CODE").getString();
                    String edition = bxiInputRecord.getField("EDITION").getString();
                    String egnStr = bxiInputRecord.getField("EGN_STR").getString();
                    String satNum = bxiInputRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = bxiInputRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal qty = bxiInputRecord.getField("BOX").getNumber();
                    boolean located = false;

                    keyRow.setString("PROD_CLS_CODE", prodClsCode);
                    keyRow.setBigDecimal("COLOR_ID", colorId);
                    keyRow.setString("EDITION", edition);
                    keyRow.setString("EGN_STR", egnStr);

                    // A box line that already exists is found by class, color, edition and eigen
                    // string; its quantity is added to or replaced, the same as in the product
                    // listener above.
                    if (bxiTdDataSet.locate(keyRow, 32)) {
                        if (!accumulative && !overwrite) {
                            // The duplicate message joins the key parts with no separator, for
                            // example class, color code, edition and eigen string written one
                            // after another.
                            throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault().getCaption(
                                    "BXI"), prodClsCode + colorCode + edition + egnStr));
                        }

                        located = true;
                        bxiTdDataSet.editRow();
                        bxiTdDataSet.setBigDecimal("BOX", accumulative ? (bxiTdDataSet.getBigDecimal("BOX").add(qty))
                                : qty);
                        bxiTdDataSet.post();
                        bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
                    }

                    if (!located) {
                        bxiTdDataSet.insertRow(false);
                        bxiInputRecord = records.getRecord(i);
                        bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiInputRecord = records.getRecord(i);

                        bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiTdDataSet.setString("EDITION", edition);
                        bxiTdDataSet.setString("EGN_STR", egnStr);

                        // A row takes only one quantity source: the SAT number if present, else
                        // the block spec number, else per-spec quantities taken from the eigen
                        // string. An empty string means the value is absent; a null here would
                        // throw.
                        if (satNum.length() > 0) {
                            bxiTdDataSet.setString("SAT_NUM", satNum);
                        } else if (blkSpecNum.length() > 0) {
                            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
                        }

                        bxiTdDataSet.setBigDecimal("BOX", qty);
                        bxiTdDataSet.post();
                    }
                }
            }
        };
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        // The box grid is registered as an extra detail so the base frame drives its new, delete
        // and clear actions and its row count label, as it does for the main detail.
        detailDataSets.add(bxiTdDataSet);
        detailNewActions.put(bxiTdDataSet, bxiNewAction);
        detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
        detailClearActions.put(bxiTdDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiTdDataSet, detailRowCountLabel);
    }

    protected Object prepareData() throws Exception {
        entityClass = ManufactureReworkOrder.class;

        keyColumns = new String[] { "UNIT_ID", "MRO_NUM" };

        // Each key must match the lookup key used by the matching input listener so that
        // duplicates are detected the same way.
        detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
        detailKeyColumns.put(bxiTdDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                "EGN_STR" });

        // A missing or non-numeric value leaves the default of -1.
        try {
            defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
                    .intValue();
        } catch (Exception ex) {
        }

        // The order of this array is the contract with the code that reads it; moving an entry
        // shifts every index after it.
        Object[] objs = new Object[10];

        objs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        objs[1] = SysCodeHelper.getRecordSet("MRO_PROG");
        objs[2] = BusinessTypeHelper.getByUserDocType(null, "MRO");
        objs[3] = ColorHelper.getRecordSet();
        objs[4] = SpecHelper.getRecordSet();
        objs[5] = SpecHelper.getSpecValues();
        objs[6] = SpecHelper.getSpecCaptions();
        objs[7] = SpecHelper.getDefaultSpecNumber();
        objs[8] = SysCodeHelper.getRecordSet("EDITION");
        objs[9] = SatHelper.getRecordSet();

        allowNegative = (BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "MRO" }, null)));

        captionText = new PatternedCodeTable(SysParameterHelper
                .getValue("DELIVERABLE_WAREHOUSE_TYPES"))
                .get(new String[] { "MRO" }, null);

        // Pipe separators are turned into semicolons; with no configured types the text falls back
        // to WH.
        if ((captionText != null) && (captionText.length() > 0)) {
            captionText = captionText.replaceAll("\\|", ";");
        } else {
            captionText = "WH";
        }

        productInputStockLimit = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_INPUT_STOCK_LIMIT"))
                .get(new String[] { "MRO" }, null);

        bxiStockLimit = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
                .get(new String[] { "MRO" }, null);

        productInputFreezeAtWrong = (BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "MRO" }, null)));

        bxiFreezeAtWrong = (BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "MRO" }, null)));

        PatternedCodeTable t = new PatternedCodeTable(SysParameterHelper
                .getValue("DOC_BXI_UNIT_BINDING"));

        // Under DOC_BXI_UNIT_BINDING, F selects the SAT case and V the free case, both for MRO.
        bindOwnerOnSat = (BoolStr.getBoolean(t.get(new String[] { "MRO", "F" }, null)));
        bindOwnerOnFree = (BoolStr.getBoolean(t.get(new String[] { "MRO", "V" }, null)));

        // This flag is read under ARQ, not MRO like the other settings here.
        enabledFlag = (BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "ARQ" }, null)));

        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[]{"MRO"}, null));

        lastKeyword = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
                new String[] { "MRO" }, null);
        // Null is stored as an empty string so later string use needs no null check.
        if (lastKeyword == null) {
            lastKeyword = "";
        }

        // The actual quantity field is editable only when DOC_NUMBER_EDITABLE is set for MRO.
        masterComponents.put(actualQtyField, BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {
            "MRO"
        }, null)));

        docProductClassFormula = DocProductClassColumnsExtender.getFormula("MRO");

        unitScopeMode = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE"))
                .get(new String[] { "MRO" }, null);
        // A missing or empty warehouse scope falls back to C.
        if ((unitScopeMode == null) || (unitScopeMode.length() == 0)) {
            unitScopeMode = "C";
        }

        return objs;
    }
}

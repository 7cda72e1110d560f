package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class SalesContractFrame extends MasterDetailFrame {
    private JLabel srcDocNumLabel;
    private JLabel slcLinkLabel;
    private JLabel appendixLineCountValueLabel;
    private JLabel bxiLineCountValueLabel;
    private JdbTable bxiTable;

    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private PssInfoPanel pssInfoPanel;
    private CaInfoPanel caInfoPanel;
    private JCheckBox autoRefreshCheckBox;
    private JCheckBox pssInfoCheckBox;
    private JCheckBox caAssisInfoCheckBox;
    private JdbLabel dataLabel;
    private JLabel bxiLinkLabel;
    private JdbTextField codeField;

    private StorageDataSet clsDataSet;
    private TdDataSet productDataSet;
    private TdDataSet bxiDataSet;

    private StorageDataSet attr1DataSet;
    private StorageDataSet attr2DataSet;

    private String delivWarehTypes;
    private String rcvWarehTypes;
    private String cachedCode = null;

    private boolean taxEnabled = false;
    private boolean priceLocked = false;
    private boolean attr1Enabled = false;
    private boolean attr2Enabled = false;
    private BigDecimal cachedRefId = Global.UNKNOWN_ID;

    private RecordSet detailRecords;
    private RecordSet bxiDetailRecords;
    private String baseSlcNum;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private SlcTypeControl slcTypeControl = new SlcTypeControl();

    private Record currentProdRecord = null;
    private Record currentBxiRecord = null;

    private String caType = null;

    private String tranUnitType = null;

    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private SlcAfNewAction slcAfNewAction = new SlcAfNewAction();
    private SlcAfDeleteAction slcAfDeleteAction = new SlcAfDeleteAction();
    private SlcAfClearAction slcAfClearAction = new SlcAfClearAction();
    private BigDecimal lastVendeeId = Global.UNKNOWN_ID;

    // Reloads the PUC attribute code lists for the given owner.
    private void loadAttrSets(BigDecimal refId) {
        // The lists are reloaded only when they are empty or the owner has changed.
        if (attr1Enabled && attr1DataSet.isOpen()) {
            cachedRefId = Global.UNKNOWN_ID;

            if (attr1DataSet.rowCount() == 0 || cachedRefId.compareTo(refId) != 0) {
                attr1DataSet.deleteAllRows();
                DataSetHelper.loadFromRecordSet(attr1DataSet, SysCodeHelper.getRecordSet(refId, "PUC_ATTR_1"));
            }
        }

        // The second list uses the same cache test as the first, against cachedRefId as it stands
        // at this point.
        if (attr2Enabled && attr2DataSet.isOpen()
                && (attr2DataSet.rowCount() == 0 || cachedRefId.compareTo(refId) != 0)) {
            attr2DataSet.deleteAllRows();
            DataSetHelper.loadFromRecordSet(attr2DataSet, SysCodeHelper.getRecordSet(refId, "PUC_ATTR_2"));
        }

        // The owner is remembered even when neither list is enabled or open.
        this.cachedRefId = refId;
    }

    private void sendPssEvent() {
        if (pssInfoCheckBox.isSelected()) {
            HashMap<String, Object> keys = new HashMap<String, Object>();

            // With auto refresh, the query is by class, color and edition of the current class
            // row. Otherwise it is by the detail row's PROD_ID.
            if (autoRefreshCheckBox.isSelected()) {
                keys.put("PROD_CLS_ID", productDataSet.getBigDecimal("PROD_CLS_ID"));
                keys.put("COLOR_ID", productDataSet.getBigDecimal("COLOR_ID"));
                keys.put("EDITION", productDataSet.getString("EDITION"));
            } else {
                keys.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }

            pssInfoPanel.sendEvent(keys);
        }
    }

    private void sendCaEvent() {
        if (caAssisInfoCheckBox.isSelected()) {
            BigDecimal caUnitId = null;
            BigDecimal tranUnitId = null;
            caUnitId = masterDataSet.isNull("VDE_FSCL_UNIT_ID") ? null
                    : masterDataSet.getBigDecimal("VDE_FSCL_UNIT_ID");
            // The transport unit replaces the fiscal unit only when tranUnitType is "T" and
            // TRAN_UNIT_ID is set. Otherwise the fiscal unit, possibly null, is sent.
            tranUnitId = (!masterDataSet.isNull("TRAN_UNIT_ID") && "T".equals(tranUnitType))
                    ? masterDataSet.getBigDecimal("TRAN_UNIT_ID") : caUnitId;

            HashMap<String, Object> keys = new HashMap<String, Object>();
            keys.put("UNIT_ID", ownerId);
            keys.put("CA_ID", null);
            keys.put("CA_UNIT_ID", tranUnitId);
            keys.put("CA_TYPE", caType);

            caInfoPanel.sendEvent(keys);
        }
    }

    // Rebuilds the unit scope of the info and input panels when the vendee changes.
    private void updateUnitScopes() {
        BigDecimal vendeeId = Global.UNKNOWN_ID;

        if (!masterDataSet.isNull("VENDEE_ID")) {
            vendeeId = masterDataSet.getBigDecimal("VENDEE_ID");
        }

        // Nothing is rebuilt when the scope already exists and the vendee has not changed.
        if (pssInfoPanel.getUnitScope().recordCount() > 0 && lastVendeeId.compareTo(vendeeId) == 0) {
            return;
        }

        // An empty scope means this is the first build, so the owner's company and warehouses are
        // added once. Later calls only swap out the previous vendee.
        if (pssInfoPanel.getUnitScope().recordCount() == 0) {
            pssInfoPanel.addCompany(ownerId);
            // For the owner, the MW flag comes from the delivery warehouse types.
            pssInfoPanel.addWarehouses(ownerId, delivWarehTypes.indexOf("MW") >= 0, false);
        } else {
            pssInfoPanel.removeWarehouses(lastVendeeId);
            pssInfoPanel.removeCompany(lastVendeeId);
        }

        if (vendeeId.compareTo(Global.UNKNOWN_ID) != 0) {
            pssInfoPanel.addCompany(vendeeId);
            // For the vendee, the MW flag comes from the receiving warehouse types.
            pssInfoPanel.addWarehouses(vendeeId, false, rcvWarehTypes.indexOf("MW") >= 0);
        }

        pssInfoPanel.refreshUnitScope();

        BigDecimal unitId = null;

        if (!masterDataSet.isNull("VDR_WAREH_ID")) {
            unitId = masterDataSet.getBigDecimal("VDR_WAREH_ID");
        }

        if (unitId != null) {
            pssInfoPanel.setUnitId(unitId);
        }

        // The input panels share the info panel's scope, so they are refreshed only after it has
        // been rebuilt.
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();
        productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productBxiInputPanel.refreshUnitScope();

        // The warehouse is pushed to all three panels only when the master holds a row or is
        // inserting one.
        if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) && !masterDataSet.isNull("VDR_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
        }

        // The vendee is recorded last, so the next call can remove exactly what this one added.
        lastVendeeId = vendeeId;
    }

    public SalesContractFrame() {
        setBounds(0, 0, 900, 700);

        // A build failure is only printed, and construction continues with whatever components
        // exist.
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Packing happens after the build so the layout fits the built components instead of the
        // initial bounds.
        pack();

        detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String columnName) {
                // This check applies only when the contract has a BASE_PSC_NUM, and never to the
                // code, edition, date or remark columns. QTY_SUM is still checked, while the other
                // QTY columns stay editable.
                if (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM") && !columnName.equals("PROD_CODE")
                        && !columnName.equals("PROD_CLS_CODE") && !columnName.equals("COLOR_CODE")
                        && !columnName.equals("EDITION")
                        && (!columnName.startsWith("QTY") || columnName.equals("QTY_SUM"))
                        && !columnName.equals("REQD_DATE") && !columnName.equals("REMARKS")) {
                    // The base contract's lines are fetched again when none are cached yet or when
                    // the master's BASE_SLC_NUM no longer matches baseSlcNum, so a changed base
                    // contract is never checked against the previous one's lines.
                    if (detailRecords == null || !baseSlcNum.equals(masterDataSet.getString("BASE_SLC_NUM"))) {
                        loadContractRecords();
                    }

                    // If the base contract's lines cannot be loaded, the column is treated as
                    // read-only rather than editable.
                    if (detailRecords == null) {
                        return false;
                    }

                    // Rows taken over from the base contract stay read-only
                    Variant prodId = new Variant();
                    detailDataSet.getVariant("PROD_ID", row, prodId);

                    // A line whose PROD_ID appears in the base contract is read-only for the
                    // checked columns.
                    if (detailRecords.locate(0, "PROD_ID", prodId.getBigDecimal(), 0) >= 0) {
                        return false;
                    }
                }

                // Prices count as adjusting when the contract has a base PSC number or the
                // contract type fixes the price.
                boolean adjusting = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM"))
                        || slcTypeControl.priceFixed;

                if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
                    return !adjusting;
                } else if (columnName.equals("TAX_RATE")) {
                    return !(adjusting && priceLocked);
                } else if (columnName.equals("TAX")) {
                    return !(adjusting && priceLocked) && taxEnabled;
                }

                return true;
            }
        });

        bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String columnName) {
                if (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM") && !columnName.equals("BOX")
                        && !columnName.equals("REQD_DATE") && !columnName.equals("REMARKS")) {
                    if (bxiDetailRecords == null || !baseSlcNum.equals(masterDataSet.getString("BASE_SLC_NUM"))) {
                        loadContractRecords();
                    }

                    if (bxiDetailRecords == null) {
                        return false;
                    }

                    Variant[] keys = new Variant[] { new Variant(), new Variant(), new Variant(), new Variant() };

                    bxiTable.getDataSet().getVariant("PROD_CLS_ID", row, keys[0]);
                    bxiTable.getDataSet().getVariant("COLOR_ID", row, keys[1]);
                    bxiTable.getDataSet().getVariant("EDITION", row, keys[2]);
                    bxiTable.getDataSet().getVariant("EGN_STR", row, keys[3]);

                    // A box line counts as taken from the base contract only when all four keys
                    // match: class, color, edition and eigen string.
                    if (bxiDetailRecords.locate(0,
                            new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" },
                            new Object[] { keys[0].getBigDecimal(), keys[1].getBigDecimal(), keys[2].getString(),
                                    keys[3].getString() },
                            0) >= 0) {
                        return false;
                    }
                }

                boolean adjusting = (masterDataSet.isOpen() && !masterDataSet.isNull("BASE_PSC_NUM"))
                        || slcTypeControl.priceFixed;

                if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") || columnName.equals("FNL_PRICE")) {
                    return !adjusting;
                } else if (columnName.equals("TAX_RATE")) {
                    return !(adjusting && priceLocked);
                }

                return true;
            }
        });

        UIHelper.enableHyperlink(srcDocNumLabel, true);
        UIHelper.enableHyperlink(slcLinkLabel, true);
        UIHelper.enableHyperlink(bxiLinkLabel, true);

        masterDataSet.addEditListener(new MasterDataSetEditListener());

        // Quantities for the product input panel are read from detailDataSet.
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet records) {
                // Input is ignored while the table is read-only.
                if (!detailTable.isEditable()) {
                    return;
                }

                // Any row still being edited is posted first, so the locate below also sees it and
                // the row is committed before new rows are inserted.
                detailDataSet.post();

                DataRow key = new DataRow(detailDataSet, "PROD_CODE");
                boolean a = productInputPanel.isAccumulative();
                boolean o = productInputPanel.isOverwrite();

                for (int i = 0; i < records.recordCount(); i++) {
                    currentProdRecord = records.getRecord(i);

                    String n = currentProdRecord.getField("PROD_CODE").getString();
                    BigDecimal q = currentProdRecord.getField("QTY").getNumber();

                    boolean f = false;

                    key.setString("PROD_CODE", n);

                    if (detailDataSet.locate(key, Locate.FIRST)) {
                        f = true;

                        // With neither accumulate nor overwrite, a duplicate code aborts the rest
                        // of the batch. Records handled before it stay posted.
                        if (!a && !o) {
                            throw new DataSetException(MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                    new Object[] { DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), n }));
                        }

                        detailDataSet.editRow();
                        // Example: with an existing QTY of 5 and an input of 3, accumulate gives 8
                        // and overwrite gives 3.
                        detailDataSet.setBigDecimal("QTY", a ? detailDataSet.getBigDecimal("QTY").add(q) : q);
                        detailDataSet.post();
                        // The record reference is cleared once an existing row has been updated,
                        // so it is not taken for the row being filled.
                        currentProdRecord = null;
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }

                    if (!f) {
                        BigDecimal[] p = null;

                        // Reuse the prices of the current class row when the record belongs to it
                        if ((detailTable.getDataSet() == productDataSet) && productDataSet
                                .getBigDecimal("PROD_CLS_ID")
                                .equals(currentProdRecord.getField("PROD_CLS_ID").getNumber())) {
                            p = new BigDecimal[] { productDataSet.getBigDecimal("UNIT_PRICE"),
                                    productDataSet.getBigDecimal("DISC_RATE"),
                                    productDataSet.getBigDecimal("FNL_PRICE"),
                                    productDataSet.getBigDecimal("RTNA_RATE"),
                                    productDataSet.getBigDecimal("TAX_RATE"),
                                    productDataSet.getBigDecimal("MK_UNIT_PRICE") };
                        }

                        detailDataSet.insertRow(false);

                        currentProdRecord = records.getRecord(i);

                        detailDataSet.setString("PROD_CODE", n);

                        if (p != null) {
                            detailDataSet.setBigDecimal("UNIT_PRICE", p[0]);
                            detailDataSet.setBigDecimal("DISC_RATE", p[1]);
                            detailDataSet.setBigDecimal("FNL_PRICE", p[2]);
                            detailDataSet.setBigDecimal("RTNA_RATE", p[3]);
                            detailDataSet.setBigDecimal("TAX_RATE", p[4]);
                            detailDataSet.setBigDecimal("MK_UNIT_PRICE", p[5]);
                        } else if (detailTable.getDataSet() == productDataSet) {
                            try {
                                loadPricing(detailDataSet);
                            } catch (Exception ex) {
                                // Pricing failures are rethrown as DataSetException so that the
                                // input stops the same way a duplicate does.
                                throw new DataSetException(ex.getMessage());
                            }
                        }

                        detailDataSet.setBigDecimal("QTY", q);
                        detailDataSet.post();
                    }
                }
            }
        };

        productBxiInputPanel.quantityLoader =
                new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);

        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet records) {
                // Input is ignored while the box table is read-only.
                if (!bxiTable.isEditable()) {
                    return;
                }

                // The pending box row is posted so the key lookup sees committed values.
                bxiDataSet.post();

                DataRow key = new DataRow(bxiDataSet,
                        new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
                boolean a = productBxiInputPanel.isAccumulative();
                boolean o = productBxiInputPanel.isOverwrite();

                for (int i = 0; i < records.recordCount(); i++) {
                    currentBxiRecord = records.getRecord(i);

                    String n = currentBxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
                    String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
                    String edition = currentBxiRecord.getField("EDITION").getString();
                    String e = currentBxiRecord.getField("EGN_STR").getString();
                    String satNum = currentBxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal q = currentBxiRecord.getField("BOX").getNumber();

                    boolean f = false;

                    key.setString("PROD_CLS_CODE", n);
                    key.setBigDecimal("COLOR_ID", colorId);
                    key.setString("EDITION", edition);
                    key.setString("EGN_STR", e);

                    if (bxiDataSet.locate(key, Locate.FIRST)) {
                        f = true;

                        // The duplicate message joins class code, color code, edition and eigen
                        // string into one identifier.
                        if (!a && !o) {
                            throw new DataSetException(MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                    new Object[] { DataModel.getDefault().getCaption("BXI"),
                                            n + colorCode + edition + e }));
                        }

                        bxiDataSet.editRow();
                        // Example: an existing BOX of 2 with an input of 4 gives 6 when
                        // accumulating, and 4 when overwriting.
                        bxiDataSet.setBigDecimal("BOX", a ? bxiDataSet.getBigDecimal("BOX").add(q) : q);
                        bxiDataSet.post();
                        bxiDataSet.goToRow(bxiDataSet.getRow());
                    }

                    if (!f) {
                        bxiDataSet.insertRow(false);

                        currentBxiRecord = records.getRecord(i);

                        bxiDataSet.setString("PROD_CLS_CODE", n);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", e);

                        // The spec source is taken in this order: SAT_NUM, then BLK_SPEC_NUM, then
                        // the eigen string spread into the QTY columns. An empty string counts as
                        // absent.
                        if (satNum.length() > 0) {
                            bxiDataSet.setString("SAT_NUM", satNum);
                        } else if (blkSpecNum.length() > 0) {
                            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(e, bxiDataSet, "QTY", true);
                        }

                        bxiDataSet.setBigDecimal("BOX", q);
                        bxiDataSet.post();
                    }
                }
            }
        };
    }

    /**
     * Box lines get new, batch, delete and clear actions. Appendix class lines get no batch
     * action.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        detailDataSets.add(bxiDataSet);
        detailNewActions.put(bxiDataSet, bxiNewAction);
        detailBatchActions.put(bxiDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDataSet, bxiClearAction);
        detailRowCountLabels.put(bxiDataSet, bxiLineCountValueLabel);

        detailDataSets.add(clsDataSet);
        detailNewActions.put(clsDataSet, slcAfNewAction);
        detailDeleteActions.put(clsDataSet, slcAfDeleteAction);
        detailClearActions.put(clsDataSet, slcAfClearAction);
        detailRowCountLabels.put(clsDataSet, appendixLineCountValueLabel);
    }
}

package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {

    private JdbTextField totalRewardField;

    private TdDataSet boxDataSet2;

    private JdbTextField delivWarehCodeField;

    private JdbTextField delivUnitCodeField;

    private JPanel deliveryPanel;

    private JdbComboBox fsclDateAptdCombo;

    private JdbTextField sourceDocNumField;

    private JdbComboBox instStlCombo;

    private JdbComboBox sourceDocTypeCombo;

    private JPanel panel;

    private JdbTable bxiTable;

    private JPanel bxiPanel;

    private JdbComboBox boxSchdCombo;

    private JdbComboBox paReqdCombo;

    private JdbComboBox acptReqdCombo;

    private JdbComboBox boxReqdCombo;

    private JdbComboBox bxiEnabledCombo;

    private JdbTextField warehNumField;

    private JdbComboBox rcvModeCombo;

    private JdbButton dbButton;

    private JCheckBox checkBox;

    private JPanel locationPanel;

    private StorageDataSet boxDataSet;

    private StorageDataSet uidDataSet;

    private JdbTextField locNumField;

    private TdDataSet boxHeaderDataSet;

    private boolean boxFilling = false;

    private RecordSet boxRecordSet = null;

    private Record boxRecord = null;

    private Record productRecord = null;

    private String textValue;

    private boolean bindOnSat = false;

    private boolean bindOnFree = false;

    private boolean freeProductBxiEnabled = true;

    private String assortedStockUnitUnbinding = null;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private int defaultDaysInDocFilter = -1;

    private GrnControl grnControl = new GrnControl();

    /**
     * When item-by-box is off or boxes are scheduled, detail lines are saved as entered and
     * nothing is rebuilt.
     */
    protected boolean beforeSave() {
        if (!BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
                || BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"))) {
            return true;
        }

        // A row only counts as freshly switched to item-by-box mode when the stored value was off;
        // new rows (no modified bit) are treated as already on, so the detail edits are reset
        // instead of wiped.
        boolean forReset = true;
        if ((masterDataSet.getStatus() & 2) != 0) {
            DataRow originRow = new DataRow(masterDataSet);
            masterDataSet.getOriginalRow(masterDataSet, originRow);
            forReset = BoolStr.getBoolean(originRow.getString("BXI_ENABLED"));
        }
        // Reset drops unsaved detail edits when item-by-box was already on; otherwise every detail
        // and UID row is deleted because the detail lines are rebuilt from the box item rows
        // below.
        if (forReset) {
            detailDataSet.reset();
        } else {
            detailDataSet.deleteAllRows();
            uidDataSet.deleteAllRows();
        }

        // The box item rows number their lines as ROW_NUM on the detail side, so LINE_NUM is
        // mapped across when the delta is merged.
        HashMap mapping = new HashMap();
        mapping.put("LINE_NUM", "ROW_NUM");
        // Box item changes are merged into the detail lines, matched by class, color, spec and
        // edition; box counts EXPD_BOX and BOX feed EXPD_QTY and QTY on the detail rows.
        DataSetHelper.mergeTdDeltaToDataSet(boxDataSet2, new String[] { "QTY" },
                new String[] { "EXPD_BOX", "BOX" }, detailDataSet,
                new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" },
                new String[] { "PROD_ID", "PROD_CODE" }, new String[] {
                        "EXPD_QTY", "QTY" }, mapping);

        return true;
    }

    /**
     * Prefills the date range filter to the last defaultDaysInDocFilter days, both ends included;
     * a value of zero or less leaves the filter untouched.
     */
    protected void initializeFilter(DataSet dataSet) {
        if (defaultDaysInDocFilter <= 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        String toDateKey = "DOC_DATE#TO_DATE";
        if (dataSet.hasColumn(toDateKey) != null) {
            dataSet.setDate(toDateKey, new Date(calendar.getTimeInMillis()));
        }
        
        String fsclToDateKey = "FSCL_DATE#TO_DATE";
        if (dataSet.hasColumn(fsclToDateKey) != null) {
            dataSet.setDate(fsclToDateKey, new Date(calendar.getTimeInMillis()));
        }
        
        String fromDateKey = "DOC_DATE#FROM_DATE";
        if (dataSet.hasColumn(fromDateKey) != null) {
            // 包含头尾
            calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
            dataSet.setDate(fromDateKey, new Date(calendar.getTimeInMillis()));
        }
        
        String fsclFromDateKey = "FSCL_DATE#FROM_DATE";
        if (dataSet.hasColumn(fsclFromDateKey) != null) {
            // 包含头尾
            Calendar fsclCalendar = Calendar.getInstance();
            fsclCalendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
            dataSet.setDate(fsclFromDateKey, new Date(fsclCalendar.getTimeInMillis()));
        }
    }

    /**
     * Adds one detail line per picked product with quantity one; a cancelled dialog adds nothing.
     */
    protected void detailBatch() {
        RecordSet batchSet = ProductSelectDialog.select(this, null, true, false);
        if (batchSet == null) {
            return;
        }

        // An empty new row left open by the user is dropped rather than posted, so posting does
        // not fail on a missing product.
        if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
            detailDataSet.cancel();
        } else {
            detailDataSet.post();
        }
        for (int i = 0; i < batchSet.recordCount(); i++) {
            productRecord = batchSet.getRecord(i);
            detailDataSet.insertRow(false);
            detailDataSet.setString("PROD_CODE", productRecord.getField(
                    "PROD_CODE").getString());

            // Pricing is applied only when the detail table is showing the box header data set.
            if (detailTable.getDataSet() == boxHeaderDataSet) {
                try {
                    applyPricing(detailDataSet, false, batchSet
                            .getRecord(i).getField("PROD_CODE").getString());
                } catch (Exception e) {
                    // Pricing failures are rethrown as data set exceptions so the data set layer
                    // reports them.
                    throw new DataSetException(e.getMessage());
                }
            }

            detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
            detailDataSet.post();
        }
    }

    protected void prepareReport() {
        VariantHolder msgHolder = new VariantHolder();
        // Printing is allowed only after the document is registered for print; the returned
        // message becomes the error text.
        boolean registered = DocPrintHelper.register("GRN", masterDataSet
                .getBigDecimal("UNIT_ID"), masterDataSet.getString("GRN_NUM"),
                msgHolder);
        if (!registered) {
        	throw new RuntimeException((String) msgHolder.value);
        }
    }

	protected Object buildReportDataSource(String template) {
        // The report template names a one-based detail index, so 1 selects the first detail data
        // set.
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
                "GRN", template, "detailIndex")) - 1);
    }

    @Override
    protected HashMap<String, Object> buildReportParameters() {
    	VariantHolder msgHolder = new VariantHolder();
    	
        HashMap parameters = super.buildReportParameters();
        
        RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
        CurrentAccount currentAccount = (CurrentAccount)rmiProxy.newStub(CurrentAccount.class);
       	VariantHolder accountRef=new VariantHolder();
        RecordSet accountInfo = new RecordSet();
        try {
        	// A failed balance lookup leaves both balance parameters null, and any exception
        	// leaves the report without them.
        	if(!currentAccount.getByUnit(masterDataSet.getBigDecimal("FSCL_UNIT_ID"), masterDataSet.getBigDecimal("DELIV_FSCL_UNIT_ID"),null, accountRef, msgHolder)) {
        		parameters.put("DB_BAL", null);
                parameters.put("CR_BAL", null);
        	} else {
        		parameters.put("DB_BAL", accountInfo.getRecord(0).getField("DB_BAL").getNumber());
        		parameters.put("CR_BAL", accountInfo.getRecord(0).getField("CR_BAL").getNumber());
        	} 
        } catch (Exception e) {
		}
        return parameters;
    }

    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        super.validateMaster(row, oldRow);

        if (row.getString("WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
                    warehNumField);
        }
        if (row.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
                    bxiEnabledCombo);
        }
        if (row.getString("BOX_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BOX_REQD"),
                    boxReqdCombo);
        }
        if (row.getString("BOX_SCHD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BOX_SCHD"),
                    boxSchdCombo);
        }
        if (row.getString("RCV_MODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RCV_MODE"),
                    rcvModeCombo);
        }
        // An empty fiscal receiving mode defaults to the receiving mode.
        if (row.getString("FSCL_RCV_MODE").length() == 0) {
            row.setString("FSCL_RCV_MODE", row.getString("RCV_MODE"));
        }

        // The location tab is brought forward before the error so the user sees the field that
        // needs a value.
        if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))
                && masterDataSet.isNull("LOC_ID")) {
            if (detailPane.getSelectedComponent() != locationPanel) {
                detailPane.setSelectedComponent(locationPanel);
            }
            throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
                    locNumField);
        }
        
        if (grnControl.delivUnitReqd
                && row.isNull("DELIV_UNIT_ID")) {
            if (detailPane.getSelectedComponent() != deliveryPanel) {
                detailPane.setSelectedComponent(deliveryPanel);
            }
            throw new ColumnRequiredException(row.getColumn("DELIV_UNIT_CODE"),
                    delivUnitCodeField);
        }
        if (grnControl.delivWarehReqd
                && row.isNull("DELIV_WAREH_ID")) {
            if (detailPane.getSelectedComponent() != deliveryPanel) {
                detailPane.setSelectedComponent(deliveryPanel);
            }
            throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_CODE"),
                    delivWarehCodeField);
        }        
        if (row.getString("FSCL_DATE_APTD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("FSCL_DATE_APTD"),
                    fsclDateAptdCombo);
        }

        if (row.getString("ACPT_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ACPT_REQD"),
                    acptReqdCombo);
        }

        if (row.getString("PA_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PA_REQD"),
                    paReqdCombo);
        }

        if (row.getString("INST_STL").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("INST_STL"),
                    instStlCombo);
        }

        String rcvMode = row.getString("RCV_MODE");
        // Modes OTHR, DIPU and DISR may be received without a source document; every other mode
        // needs both its type and its number.
        if (!(rcvMode.equals("OTHR") || rcvMode.equals("DIPU") || rcvMode
                .equals("DISR"))) {
            if (row.getString("SRC_DOC_TYPE").length() == 0) {
                throw new ColumnRequiredException(row
                        .getColumn("SRC_DOC_TYPE"), sourceDocTypeCombo);
            }
            if(row.getString("SRC_DOC_TYPE").length()!=0) {
            	if(row.getString("SRC_DOC_NUM").length()==0) {
                	 throw new ColumnRequiredException(row.getColumn("SRC_DOC_NUM"), sourceDocNumField);
                }
            }
        }

        // The total reward must be entered by hand only when the control demands manual reward.
        if (grnControl.mnlRwd && row.isNull("TTL_RWD")) {
            throw new ColumnRequiredException(row.getColumn("TTL_RWD"),
                    totalRewardField);
        }        
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow row,
            ReadRow oldRow) throws Exception {
        if (dataSet == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                        detailTable);
            }
            if (row.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                        detailTable);
            }
            if (row.isNull("DISC_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                        detailTable);
            }
            if (row.isNull("TAX_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
                        detailTable);
            }
            if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(row.getColumn("QTY"),
                        detailTable);
            }
            
            // 无来源单据时预期数量等于实收数量
            if(masterDataSet.getString("SRC_DOC_NUM").length()==0) {
            	row.setBigDecimal("EXPD_QTY", row.getBigDecimal("QTY"));
            } else if(row.isNull("EXPD_QTY")) {
            	row.setBigDecimal("EXPD_QTY", BigDecimal.ZERO);
            }

            // New rows always take the next line number even if one was copied in, so line numbers
            // do not repeat.
            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
                        "MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            DocChecker.validatePrice(row, null);
        } else if (dataSet == boxDataSet2) {
            if (detailPane.getSelectedComponent() != bxiPanel) {
                detailPane.setSelectedComponent(bxiPanel);
            }

            if (row.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(
                        row.getColumn("PROD_CLS_CODE"), bxiTable);
            }
            if (row.isNull("COLOR_ID")) {
                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                        bxiTable);
            }
            if (row.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                        bxiTable);
            }
            if (row.isNull("DISC_RATE")) {
                throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                        bxiTable);
            }
            if (row.isNull("TAX_RATE")) {
                throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
                        bxiTable);
            }
            if (row.isNull("BOX")) {
                throw new ColumnRequiredException(row.getColumn("BOX"),
                        bxiTable);
            }
            
            // 无来源单据时预期箱数等于实收箱数
            if(masterDataSet.getString("SRC_DOC_NUM").length()==0) {
            	row.setBigDecimal("EXPD_BOX", row.getBigDecimal("BOX"));
            } else if(row.isNull("EXPD_BOX")) {
            	row.setBigDecimal("EXPD_BOX", BigDecimal.ZERO);
            }

            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
                        "MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            // When free item-by-box is disabled every box item row must be tied to an assortment.
            if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
                        bxiTable);
            }
            String eigenString = row.getString("EGN_STR");
            // Rows without an assortment get their spec string computed from spec quantities;
            // assortment rows reuse the stored string with its owner removed.
            String rawEigenString = row.isNull("SAT_ID") ? SpecHelper
                    .calculateEigenString(row, "SPEC_GRP_ID", "QTY") : SpecHelper
                    .stripEigenStringOwner(row.getString("EGN_STR"));
            if (rawEigenString.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }
                throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                        bxiTable);
            }

            // The unit quantity of a box item row is the sum of its spec quantities.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

            // Owner binding is decided only for rows without a block spec; those with one keep
            // their spec string as is.
            if (row.isNull("BLK_SPEC_ID")) {
                BigDecimal egnOwnerId = SpecHelper.getEigenStringOwner(eigenString);
                // An existing owner stays bound unless unbinding is allowed: null or N always
                // rebinds, and S rebinds only when the owner is another one.
                if (egnOwnerId != null
                        && (assortedStockUnitUnbinding == null
                                || assortedStockUnitUnbinding
                                        .equalsIgnoreCase("N") || (assortedStockUnitUnbinding
                                .equalsIgnoreCase("S") && egnOwnerId
                                .compareTo(ownerId) != 0))) {
                    rawEigenString = SpecHelper.bindEigenStringOwner(rawEigenString,
                            egnOwnerId);
                } else {
                    // Free rows must pass the free item-by-box quantity check and are bound to the
                    // current owner only when bindOnFree is set.
                    if (row.isNull("SAT_ID")) {
                        SpecHelper
                                .checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
                        if (bindOnFree) {
                            rawEigenString = SpecHelper.bindEigenStringOwner(
                                    rawEigenString, ownerId);
                        }
                    } else {
                        if (bindOnSat) {
                            rawEigenString = SpecHelper.bindEigenStringOwner(
                                    rawEigenString, ownerId);
                        }
                    }
                }
                // The stored spec string is replaced with the possibly rebound one, so it carries
                // the owner decided above.
                row.setString("EGN_STR", rawEigenString);
            }

            DocChecker.validatePrice(row, null);
        } else if (dataSet == boxDataSet) {
            if (row.isNull("BOX_CODE")) {
                if (detailPane.getSelectedComponent() != panel) {
                    detailPane.setSelectedComponent(panel);
                }
                throw new ColumnRequiredException(row.getColumn("BOX_CODE"),
                        bxiTable);
            }

            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
                        "MAX_LINE_NUM").add(BigDecimal.ONE));
            }

            // boxFilling marks that detail and box item rows are being filled in from a box, and
            // is always cleared, even when filling fails.
            boxFilling = true;
            try {
                // A new box adds its contents; an edited box first removes the contents of the old
                // box code, then adds the new contents.
                if (oldRow == null) {
                    if (BoolStr
                            .getBoolean(row.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(boxRecord, false,
                                boxDataSet2, "BOX", null, null, null, null);
                    }
                    BoxHelper.fillInDetail(boxRecordSet, false,
                            detailDataSet, "QTY", null, null, null, null);
                } else {
                    if (BoolStr.getBoolean(oldRow
                            .getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(oldRow.getString("BOX_CODE"),
                                true, boxDataSet2, "BOX", null, null, null,
                                null);
                    }
                    BoxHelper.fillInDetail(oldRow.getString("BOX_CODE"), true,
                            detailDataSet, "QTY", null, null, null, null);
                    if (BoolStr.getBoolean(row
                            .getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(boxRecord, false, boxDataSet2,
                                "BOX", null, null, null, null);
                    }
                    BoxHelper.fillInDetail(boxRecordSet, false,
                            detailDataSet, "QTY", null, null, null, null);
                }
            } finally {
                boxFilling = false;
            }

            // Box rows always expect exactly what was received.
            row.setBigDecimal("EXPD_BOX", row.getBigDecimal("BOX"));
        }
    }
}

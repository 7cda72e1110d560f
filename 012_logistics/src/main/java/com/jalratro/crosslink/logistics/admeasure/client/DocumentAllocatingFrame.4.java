package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class DocumentAllocatingFrame extends FunctionFrame {
    private PssInfoPanel pssInfoPanel;

    private JdbTable detailTable;

    private JdbTable masterTable;

    private JSplitPane splitPane;

    private JCheckBox consolidateCheckBox; 

    private JPanel buttonPanel;

    private JCheckBox assistInfoCheckBox;

    private JCheckBox groupCheckBox;

    private JButton detailButton;

    private JButton actionButton;

    private JPanel detailPanel;

    private JButton saveButton;

    private JButton closeButton;

    private JSplitPane contentSplitPane;

    private CaInfoPanel caInfoPanel;

    private JCheckBox assistantInfoCheckBox;

    private JCheckBox acblOnlyCheckBox;

    private JComboBox groupCombo;

    private StorageDataSet masterDataSet;

    private StorageDataSet allocDataSet;

    private TdDataSet dtlAllocTdDataSet;

    private TdDataSet altDataView;

    private StorageDataSet blockDocSet;

    private TdDataSet allocTdDataSet;

    private StorageDataSet allocModeSet;

    private StorageDataSet sourceDataSet;

    private StorageDataSet dtlAllocViewDataSet;

    private TdDataSet allocTdDataSet2;

    private StorageDataSet blockPcSet;

    private TdDataSet batchGroupDataSet;

    private CancelAction cancelAction = new CancelAction();

    private SplitAction splitAction = new SplitAction();

    private boolean busy2 = false;

    private String[][] editions;

    private boolean productMode = false;

    private String caType = null;

    private PatternedCodeTable jobDocTypeCodes = null;

    private boolean defaultPrecheck;

    private String allocConfig;

    private String productFields;

    private String extraColumns;

    private String fieldPrefix = "";

    private boolean autoLoad = false;

    private String[] columnNames = null;

    private boolean bulkBxiEnabled = true;

    private String bxiDisplayMode = "";

    boolean qtyColumnsVisible = true;

    private boolean caReversedView = false;

    private String salesPrivilegeField = "";

    private String deliverMode = "";

    private String blankEdition = "";

    private boolean extraButtonEnabled = false;

    private PatternedCodeTable deliveryAddrTable = null;

    /**
     * Reads lookup record sets and system parameters; the returned array keeps fixed slot
     * positions, with slots 8 and 9 left null.
     */
    private Object loadSettings() throws Exception {
        Object[] result = new Object[12];
        result[0] = SysCodeHelper.getRecordSet("DOC_TYPE");
        result[1] = ColorHelper.getRecordSet();
        result[2] = SysCodeHelper.getRecordSet("EDITION");
        result[3] = SpecHelper.getRecordSet();
        result[4] = SpecHelper.getSpecValues();
        result[5] = SpecHelper.getSpecCaptions();
        result[6] = SpecHelper.getDefaultSpecNumber();
        result[7] = SysCodeHelper.getRecordSet("SEASON");
        result[10] = SatHelper.getRecordSet();
        result[11] = SysCodeHelper.getRecordSet("DELIV_MTHD");

        caType = SysParameterHelper.getValue("PS_CA_TYPE");
        defaultPrecheck = BoolStr.getBoolean(SysParameterHelper.getValue(
                "DOCUMENT_ADMEASURE_DEFAULT_PRECHECK"));
        allocConfig = SysParameterHelper.getValue("UI_DOCUMENT_ALLOCATING");
        jobDocTypeCodes = new PatternedCodeTable(SysParameterHelper.getValue(
                "DOC_NEGATIVE_QUANTITY_ALLOWED"));
        productFields = SysParameterHelper.getValue(
                "DOCUMENT_ADMEASURE_PRODUCT_FIELDS");
        extraColumns = SysParameterHelper.getValue(
                "DOCUMENT_ADMEASURE_TASK_SORT_FIELDS");
        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {
                "SLC" }, null));
        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "SLC" }, null);
        // A missing display mode is stored as an empty string so later string comparisons need no
        // null check.
        if (bxiDisplayMode == null) {
            bxiDisplayMode = "";
        }
        caReversedView = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("CA_INFO_REVERSED_VIEW")).get(
                new String[] { "SLO" }, null));
        salesPrivilegeField = SysParameterHelper.getValue(
                "SALES_DATA_PRIVILEGE_FIELD");
        deliverMode = SysParameterHelper.getValue(
                "INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
        // Requires editions to be set before this runs; the global edition settings apply only
        // with exactly one edition outside product mode.
        if (editions.length == 1 && !productMode) {
            blankEdition = SysParameterHelper.getValue("PRODUCT_GLOBAL_EDITION");
            extraButtonEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                    SysParameterHelper.getValue("DOC_GLOBAL_EDITION_ENABLED"))
                    .get(new String[] { editions[0][0] }, null));
        }
        deliveryAddrTable = new PatternedCodeTable(SysParameterHelper.getValue(
                "UNIT_MULTI_ADDRESS_ENABLED"));

        return result;
    }

    /**
     * Rebuilds storageDataSet from source, optionally grouped by columns with aggregateColumns
     * summed; the target loses every existing row first.
     */
    private void loadAggregatedRows(StorageDataSet source, String[] columns,
            String[] aggregateColumns, StorageDataSet storageDataSet) {
        RecordSet drs = new RecordSet();

        if (!source.isOpen()) {
            source.open();
        }

        // The whole source is copied into a detached RecordSet first, so the target can be emptied
        // and refilled even when aggregation is skipped.
        DataSetHelper.saveToRecordSet(source, drs, true, null);

        // A null aggregateColumns copies rows one to one; an empty array still aggregates,
        // grouping by columns with nothing summed, which is how the master rows are collapsed to
        // one per receiving unit or warehouse.
        if (aggregateColumns != null) {
            drs = RecordSetHelper.aggregateRecordSet(drs, columns,
                    aggregateColumns);
        }

        if (!storageDataSet.isOpen()) {
            storageDataSet.open();
        }

        if (storageDataSet == sourceDataSet) {
            sourceDataSet.setEnableDelete(true);
        }

        // Deletion on sourceDataSet is normally disabled, so it is switched on only around this
        // clear and switched off again; any other target is cleared as is.
        storageDataSet.deleteAllRows();

        if (storageDataSet == sourceDataSet) {
            sourceDataSet.setEnableDelete(false);
        }

        DataSetHelper.loadFromRecordSet(storageDataSet, drs, true, null);
    }

    /**
     * Ignores repeated calls with the same state so controls are refreshed only on a real change.
     */
    private void setBusy(boolean busy) {
        if (busy2 == busy) {
            return;
        }

        busy2 = busy;

        updateControls();
    }

    /**
     * Applies the group check box to the product-describing columns of every data set the detail
     * table can show, then rebinds the detail table to the view matching productMode, autoLoad and
     * consolidation.
     */
    private void bindTables() {
        // Visibility is passed as an int: 0 hides the columns while grouping is checked, 1 shows
        // them.
        int visible = groupCheckBox.isSelected() ? 0 : 1;

        StorageDataSet[] columnSets;

        if (productMode) {
            if (autoLoad) {
                columnSets = new StorageDataSet[] {
                        allocTdDataSet, blockDocSet, blockPcSet, batchGroupDataSet
                };
            }
            else {
                columnSets = new StorageDataSet[] {
                        blockDocSet, allocTdDataSet
                };
            }
        }
        else {
            if (autoLoad) {
                columnSets = new StorageDataSet[] {
                        allocDataSet, dtlAllocViewDataSet
                };
            }
            else {
                columnSets = new StorageDataSet[] {
                        allocDataSet
                };
            }
        }

        for (int i = 0; i < columnSets.length; i++) {
            columnSets[i].getColumn("PROD_CLS_CODE").setVisible(visible);
            columnSets[i].getColumn("PROD_NAME").setVisible(visible);

            if (productMode) {
                // Per-size QTY$ columns are toggled only when quantity columns are shown at all;
                // otherwise they are left as they are.
                if (qtyColumnsVisible) {
                    for (int j = 0; j < columnSets[i].getColumnCount(); j++) {
                        if (columnSets[i].getColumn(j).getColumnName()
                                .startsWith("QTY$")) {
                            columnSets[i].getColumn(j).setVisible(visible);
                        }
                    }
                }
            }
            else {
                columnSets[i].getColumn("PROD_CODE").setVisible(visible);
                columnSets[i].getColumn("PROD_CAT_NAME").setVisible(visible);
                columnSets[i].getColumn("SEASON_DESC").setVisible(visible);
                columnSets[i].getColumn("SPEC_NAME").setVisible(visible);
            }

            columnSets[i].getColumn("COLOR_CODE").setVisible(visible);
            columnSets[i].getColumn("COLOR_NAME").setVisible(visible);
            columnSets[i].getColumn("EDITION_DESC").setVisible(visible);
        }

        // The table is detached before the view's source is changed so it does not track the view
        // mid-rebind.
        detailTable.setDataSet(null);

        if (productMode) {
            if (autoLoad) {
                batchGroupDataSet.setDataSet(blockPcSet);
            }
            else {
                allocTdDataSet.setDataSet(blockDocSet);
            }

            detailTable.setDataSet(autoLoad ? batchGroupDataSet
                    : allocTdDataSet);
        }
        else {
            if (consolidateCheckBox.isSelected()) {
                if (autoLoad) {
                    allocTdDataSet2.setDataSet(dtlAllocViewDataSet);
                }
                else {
                    dtlAllocTdDataSet.setDataSet(allocDataSet);
                }

                detailTable.setDataSet(autoLoad ? allocTdDataSet2
                        : dtlAllocTdDataSet);
            }
            else {
                detailTable.setDataSet(autoLoad ? dtlAllocViewDataSet
                        : allocDataSet);
            }
        }
    }

    /**
     * Rebuilds the info panel's scope from the owner unit plus every distinct receiving unit in
     * the master rows, each added once.
     */
    private void updateUnitScope() {
        pssInfoPanel.clearUnitScope();

        BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID");
        ArrayList<BigDecimal> unitIdList = new ArrayList<BigDecimal>();
        unitIdList.add(unitId);

        // find all RCV_UNIT_ID in mastDs
        Variant variant = new Variant();

        for (int i = 0; i < masterDataSet.getRowCount(); i++) {
            masterDataSet.getVariant("RCV_UNIT_ID", i, variant);

            // indexOf relies on BigDecimal.equals, so equal ids written with a different scale
            // would be added twice.
            if (!variant.isNull()
                    && unitIdList.indexOf(variant.getBigDecimal()) < 0) {
                unitIdList.add(variant.getBigDecimal());
            }
        }

        for (BigDecimal bd : unitIdList) {
            pssInfoPanel.addCompany(bd);
            pssInfoPanel.addWarehouses(bd);
        }

        pssInfoPanel.refreshUnitScope();

        // A default unit is chosen only when there is exactly one master row; an IBC document
        // prefers its receiving warehouse over its unit.
        if (masterDataSet.getRowCount() == 1) {
            BigDecimal unitOrWarehId = null;

            if (masterDataSet.getString("DOC_TYPE").equals("IBC")
                    && !masterDataSet.isNull("RCV_WAREH_ID")) {
                // 進倉單;
                unitOrWarehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
            }
            else if (!masterDataSet.isNull("RCV_UNIT_ID")) {
                unitOrWarehId = masterDataSet.getBigDecimal("RCV_UNIT_ID");
            }

            if (unitOrWarehId != null) {
                pssInfoPanel.setUnitId(unitOrWarehId);
            }
        }
    }

    /**
     * An empty group code means the plain detail view; any other code shows master and detail
     * aggregated by unit, or by unit and warehouse.
     */
    private void onGroupChanged() {
        String groupType = ((CodeValue) groupCombo.getSelectedItem()).code.toString();

        if (groupType.equals("")) {
            // 明細模式;
            if (masterTable.getDataSet() != masterDataSet) {
                // Setting null first forces the table to rebuild its columns for the new data set.
                masterTable.setDataSet(null);
                masterTable.setDataSet(masterDataSet);
            }

            if (productMode) {
                if (detailTable.getDataSet() != allocTdDataSet) {
                    detailTable.setDataSet(null);
                    detailTable.setDataSet(allocTdDataSet);
                }
            }
            else {
                if (consolidateCheckBox.isSelected()) {
                    if (detailTable.getDataSet() != dtlAllocTdDataSet) {
                        detailTable.setDataSet(null);
                        dtlAllocTdDataSet.setDataSet(allocDataSet);
                        detailTable.setDataSet(dtlAllocTdDataSet);
                    }
                }
                else {
                    if (detailTable.getDataSet() != allocDataSet) {
                        detailTable.setDataSet(null);
                        dtlAllocTdDataSet.setDataSet(null);
                        detailTable.setDataSet(allocDataSet);
                    }
                }
            }
        }
        else {
            String[] aggregateColumns;

            if (groupType.equals("RCV_UNIT_ID")) {
                aggregateColumns = new String[] { "DOC_TYPE", "RCV_UNIT_ID",
                        "RCV_UNIT_NUM", "RCV_UNIT_NAME" };
            }
            else {
                aggregateColumns = new String[] { "DOC_TYPE", "RCV_UNIT_ID",
                        "RCV_UNIT_NUM", "RCV_UNIT_NAME", "RCV_WAREH_ID",
                        "RCV_WAREH_NUM", "RCV_WAREH_NAME" };
            }

            // Master rows are grouped with no summed columns, so the result holds one row per
            // distinct unit (or unit and warehouse) and document type.
            loadAggregatedRows(masterDataSet, aggregateColumns,
                    new String[] { },
                    sourceDataSet);

            sourceDataSet.getColumn("RCV_WAREH_NUM").setVisible(
                    groupType.equals("RCV_UNIT_ID") ? 0 : 1);
            sourceDataSet.getColumn("RCV_WAREH_NAME").setVisible(
                    groupType.equals("RCV_UNIT_ID") ? 0 : 1);

            String[] hiddenColumns = new String[] { "DOC_NUM", "DOC_DATE",
                    "JOB_DOC_TYPE_DESC", "JOB_DOC_NUM", "REMARKS" };

            // Columns are hidden and the table rebound only when switching into the grouped view,
            // not on every regroup.
            if (masterTable.getDataSet() != sourceDataSet) {
                for (int i = 0; i < hiddenColumns.length; i++) {
                    sourceDataSet.getColumn(hiddenColumns[i]).setVisible(0);
                }

                masterTable.setDataSet(null);
                masterTable.setDataSet(sourceDataSet);
            }

            if (productMode) {
                if (!qtyColumnsVisible) {
                    batchGroupDataSet.setValueColumns(new String[] { "QTY=S" });
                }

                // columnNames is built once and then cached, so the grouping keys chosen by the
                // first grouped view are reused even if the group type later switches between unit
                // and warehouse.
                if (columnNames == null) {
                    if (groupType.equals("RCV_UNIT_ID")) {
                        // fieldPrefix is joined onto the first key only, since it is concatenated
                        // before the split.
                        columnNames = fieldPrefix
                                .concat(
                                        "DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;"
                                                + "PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;"
                                                + "QTY_DIGIT;SAT_ID;SAT_NUM;SAT_NAME;EGN_STR;UNIT_QTY;"
                                                + "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
                                .split(";");
                    }
                    else {
                        columnNames = fieldPrefix
                                .concat(
                                        "DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;"
                                                + "PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;"
                                                + "QTY_DIGIT;SAT_ID;SAT_NUM;SAT_NAME;EGN_STR;UNIT_QTY;"
                                                + "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
                                .split(";");
                    }
                }

                loadAggregatedRows(allocTdDataSet, columnNames, new String[] {
                        "CNTR_BOX", "TASK_BOX", "ALLOC_BOX" }, batchGroupDataSet);

                blockPcSet.getColumn("RCV_WAREH_NUM").setVisible(
                        groupType.equals("RCV_UNIT_ID") ? 0 : 1);
                blockPcSet.getColumn("RCV_WAREH_NAME").setVisible(
                        groupType.equals("RCV_UNIT_ID") ? 0 : 1);

                if (detailTable.getDataSet() != batchGroupDataSet) {
                    hiddenColumns = new String[] { "DOC_NUM", "JOB_DOC_TYPE_DESC",
                            "JOB_DOC_NUM", "PROGRESS", "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL"};

                    for (int i = 0; i < hiddenColumns.length; i++) {
                        blockPcSet.getColumn(hiddenColumns[i]).setVisible(0);
                    }

                    bindTables();
                }
            }
            else {
                if (columnNames == null) {
                    if (groupType.equals("RCV_UNIT_ID")) {
                        columnNames = fieldPrefix
                                .concat(
                                        "DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;"
                                                + "PROD_ID;PROD_CODE;PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;"
                                                + "PROD_CAT_ID;SEASON;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;SPEC_ID;"
                                                + "QTY_DIGIT;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
                                .split(";");
                    }
                    else {
                        columnNames = fieldPrefix
                                .concat(
                                        "DOC_TYPE;JOB_DOC_TYPE;RCV_UNIT_ID;RCV_UNIT_NUM;RCV_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;RCV_WAREH_NAME;"
                                                + "PROD_ID;PROD_CODE;PROD_CLS_ID;PROD_CLS_CODE;PROD_NAME;"
                                                + "PROD_CAT_ID;SEASON;COLOR_ID;EDITION;SPEC_GRP_ID;REQD_DATE;SPEC_ID;"
                                                + "QTY_DIGIT;STK_ON_HAND;QTY_CMTD;QTY_ACBL")
                                .split(";");
                    }
                }

                loadAggregatedRows(allocDataSet, columnNames, new String[] {
                        "CNTR_QTY", "CNTR_VAL", "TASK_QTY", "TASK_VAL",
                        "ALLOC_QTY", "ALLOC_VAL" }, dtlAllocViewDataSet);

                dtlAllocViewDataSet.getColumn("RCV_WAREH_NUM").setVisible(
                        groupType.equals("RCV_UNIT_ID") ? 0 : 1);
                dtlAllocViewDataSet.getColumn("RCV_WAREH_NAME").setVisible(
                        groupType.equals("RCV_UNIT_ID") ? 0 : 1);

                if (detailTable.getDataSet() != dtlAllocViewDataSet
                        && detailTable.getDataSet() != allocTdDataSet2) {
                    hiddenColumns = new String[] { "DOC_NUM", "JOB_DOC_TYPE_DESC",
                            "JOB_DOC_NUM", "PROGRESS", "DTL_RMK", "STK_ON_HAND", "QTY_CMTD", "QTY_ACBL" };

                    for (int i = 0; i < hiddenColumns.length; i++) {
                        dtlAllocViewDataSet.getColumn(hiddenColumns[i])
                                .setVisible(0);
                    }

                    bindTables();
                }
            }
        }

        // Summary columns are hidden on the aggregated detail view that matches the current mode.
        StorageDataSet sds = productMode ? batchGroupDataSet
                : dtlAllocViewDataSet;

        // With one receiving unit the grouped detail adds nothing, so the detail panel is hidden
        // and the group check box is forced off.
        if (autoLoad && groupType.equals("RCV_UNIT_ID")
                && sourceDataSet.rowCount() == 1) {
            // 單一收貨單位;
            detailPanel.setVisible(false);

            contentSplitPane.setDividerSize(0);
            contentSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

            // The check box is enabled just long enough for doClick to take effect, then locked so
            // the user cannot turn grouping back on.
            groupCheckBox.setEnabled(true);

            if (groupCheckBox.isSelected()) {
                groupCheckBox.doClick();
            }

            groupCheckBox.setEnabled(false);

            setSummaryColumnsVisible(sds, false);
        }

        // Runs only when the panel is currently hidden, so leaving single-unit mode restores the
        // split divider and turns grouping back on exactly once.
        if ((!autoLoad || !groupType.equals("RCV_UNIT_ID"))
                && !detailPanel.isVisible()) {
            // 非單一收貨單位;
            detailPanel.setVisible(true);

            contentSplitPane
                    .setDividerSize(UIManager.getInt("SplitPane.dividerSize"));
            // A proportional location of 0.2 gives the master side one fifth of the split.
            contentSplitPane.setDividerLocation(0.2);
            contentSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

            groupCheckBox.setEnabled(true);

            if (!groupCheckBox.isSelected()) {
                groupCheckBox.doClick();
            }
        }

        updateControls();
    }

    private void sendProductEvent() {
        if (assistInfoCheckBox.isSelected()) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            DataSet dataSet = detailTable.getDataSet();

            // Outside product mode a view carrying PROD_ID sends the single product; otherwise
            // class, color and edition identify it.
            if (!productMode && dataSet.hasColumn("PROD_ID") != null) {
                map.put("PROD_ID", detailTable.getDataSet()
                        .getBigDecimal("PROD_ID"));
            }
            else {
                map.put("PROD_CLS_ID", detailTable.getDataSet().getBigDecimal(
                        "PROD_CLS_ID"));
                map.put("COLOR_ID", detailTable.getDataSet().getBigDecimal(
                        "COLOR_ID"));
                map.put("EDITION", detailTable.getDataSet().getString("EDITION"));
            }

            pssInfoPanel.sendEvent(map);
        }
    }

    private void sendCaEvent() {
        if (assistantInfoCheckBox.isSelected()) {
            caInfoPanel.reset();

            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");
            // A null fiscal unit is sent as a null CA_UNIT_ID rather than read as a number.
            BigDecimal unitId = masterDataSet.isNull("RCV_FSCL_UNIT_ID") ? null
                    : masterDataSet.getBigDecimal("RCV_FSCL_UNIT_ID");

            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("UNIT_ID", ownerId);
            map.put("CA_ID", null);
            map.put("CA_UNIT_ID", unitId);
            map.put("CA_TYPE", caType);

            caInfoPanel.sendEvent(map);
        }
    }

    /**
     * Allocation and remark columns are editable only when the current row's PROGRESS is PG; an
     * empty data set is left unchanged.
     */
    private void setAllocEditable(StorageDataSet detailDataSet) {
        if (detailDataSet.getRowCount() == 0) {
            return;
        }

        boolean editable = detailDataSet.getString("PROGRESS").equals("PG");

        // The consolidated view spreads allocation across ALLOC_QTY$ columns, so each one is
        // switched; other views have a single quantity or box column.
        if (detailDataSet == dtlAllocTdDataSet) {
            for (int i = 0; i < dtlAllocTdDataSet.columnCount(); i++) {
                if (dtlAllocTdDataSet.getColumn(i).getColumnName().startsWith(
                        "ALLOC_QTY$")) {
                    detailDataSet.getColumn(
                            dtlAllocTdDataSet.getColumn(i).getColumnName())
                            .setEditable(editable);
                }
            }
        }
        else {
            detailDataSet.getColumn(
                    detailDataSet == allocDataSet ? "ALLOC_QTY" : "ALLOC_BOX")
                    .setEditable(editable);
        }

        detailDataSet.getColumn("DTL_RMK").setEditable(editable);
    }

    /**
     * Splitting is allowed only while the detail button is visible and the current row's edition
     * equals blankEdition.
     */
    private void updateSplitState(StorageDataSet sds) {
        splitAction.setEnabled(detailButton.isVisible()
                && sds.getString("EDITION").equals(blankEdition));
    }
}

package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Frame for building internal return contract lines from source documents. It works in two modes:
 * plain per-product rows, or BXI rows keyed by product class, color, edition and eigen string. The
 * detail grid, result grid and group list all follow this mode.
 */
public class InternalReturnContractGenerateFrame extends FunctionFrame {

    private static enum DataSetType {
        DTL, TD_DTL, BXI, GROUP, DTL_K, BXI_K
    }

    private String defaultFilterType = "DOC";
    private String delivWarehGroupCode = "DELIV_WAREH";

    private boolean suppressEvents = false;
    private boolean filterDisabled = false;
    private String currentKey = null;
    private ConditionTree conditionTree = null;

    private boolean bxiEnabled = false;
    private boolean bxiToggling = false;
    private boolean accumulating = false;
    private boolean bindSpecWhenSet = false;
    private boolean bindSpecWhenFree = false;
    private boolean allowNoSat = true;
    private boolean autoCalcQty = true;
    private String currentDocType = "DOC";
    private ArrayList<String> selectedKeys = null;

    private BigDecimal selectedId = Global.UNKNOWN_ID;
	private BigDecimal currentId = Global.UNKNOWN_ID;

    private StorageDataSet headerData;
    private StorageDataSet sourceDataSet;
    private StorageDataSet groupDataSet;
    private StorageDataSet bxiSummaryDataSet;
    private StorageDataSet bxiBackup;
    private StorageDataSet productGroupData;

    private TdDataSet bxiDetailData;
    private TdDataSet detailTreeData;
    private TdDataSet bxiGroupData;
    private TdDataSet resultTdDataSet;

    private Record pendingRecord = null;

    private HashMap<String, RecordSet> groupCache = new HashMap<String, RecordSet>();
    private HashMap<String, RecordSet> bxiCache = new HashMap<String, RecordSet>();

    private JToolBar resultToolBar;
    private JSplitPane mainSplitPane;

    private JCheckBox bxiCheckBox;
    private JCheckBox showDetailCheckBox;
    private JCheckBox groupCheckBox;
    private JCheckBox assistInputCheckBox;

    private JLabel detailTitleLabel;
    private JLabel bxiDescLabel;
	private JdbComboBox ircTypeCombo;
    private JdbLabel bxiCaptionLabel;
    private JLabel boxCaptionLabel;
    private JdbLabel resultCountLabel;
    private JdbLabel detailCountLabel;
    private JdbLabel boxValueLabel;

    private JdbTable detailTable;
    private JdbTable resultTable;

    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;

    private CardLayout assistCardLayout;
    private JPanel assistInputPanel;

    private GenerateAction generateAction = new GenerateAction();
    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
    private ResultClearAction resultClearAction = new ResultClearAction();
    private GroupDeleteAction groupDeleteAction = new GroupDeleteAction();

    private JComboBox groupByComboBox;
    private JCheckBox resultTdCheckBox;

    /**
     * Toggling the BXI mode throws away all loaded detail, summary, result and backup data. It
     * then rebinds the grids for the new mode.
     */
    private class BxiEnabledCheckActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // 避免事件循环触发
            if (bxiToggling) {
                return;
            }
            // If the user does not confirm the discard, the checkbox is clicked back to its
            // previous state.
            if (!confirmDiscard()) {
                try {
                    bxiToggling = true;
                    bxiCheckBox.doClick();
                } finally {
                    bxiToggling = false;
                }
            }
            sourceDataSet.empty();
            sourceDataSet.reset();
            bxiSummaryDataSet.empty();
            bxiSummaryDataSet.reset();
            bxiDetailData.empty();
            bxiDetailData.reset();
            productGroupData.empty();
            productGroupData.reset();
            bxiGroupData.empty();
            bxiGroupData.reset();
            bxiBackup.empty();
            bxiBackup.reset();
            // The mode is read from the checkbox only after the possible revert, so it matches
            // what is on screen.
            bxiEnabled = bxiCheckBox.isSelected();
            // Tree views of details and results are not offered in BXI mode, so they are switched
            // off before rebinding.
            if (bxiEnabled) {
                if (showDetailCheckBox.isSelected()) {
                    showDetailCheckBox.doClick();
                }
                if (resultTdCheckBox.isSelected()) {
                    resultTdCheckBox.doClick();
                }
            }
            // The toolbar item right after the tree-result checkbox is hidden and shown together
            // with that checkbox.
            resultToolBar.getComponentAtIndex(resultToolBar
                    .getComponentIndex(resultTdCheckBox) + 1).setVisible(
                    !bxiEnabled); 
            resultTdCheckBox.setVisible(!bxiEnabled);
            showDetailCheckBox.setVisible(!bxiEnabled);
            boxValueLabel.setVisible(bxiEnabled);
            boxCaptionLabel.setVisible(bxiEnabled);
            bxiDescLabel.setVisible(bxiEnabled);
            bxiCaptionLabel.setVisible(bxiEnabled);
            detailCountLabel.setVisible(!bxiEnabled);
            detailTitleLabel.setVisible(!bxiEnabled);
            if (assistInputCheckBox.isSelected()) {
                assistInputPanel.setVisible(true);
                if (bxiEnabled) {
                    assistCardLayout.show(assistInputPanel,
                            productBxiInputPanel.getName());
                } else {
                    assistCardLayout.show(assistInputPanel,
                            productInputPanel.getName());
                }
            }
            // Rebinding must come before the refresh and reload, because those work through the
            // grids' current data sets.
            bindDataSets();
            refreshDetail();
            try {
                reloadResults();
                refreshState();
            } catch (Exception s) {
                JOptionPane.showMessageDialog(InternalReturnContractGenerateFrame.this,
                        ExceptionFormat.format(s), getTitle(),
                        0);
            }
            // Cached group and BXI lookups belong to the old mode and are dropped.
            groupCache.clear();
            bxiCache.clear();
        }
    }

    private DocTypeControl docTypeControl = new DocTypeControl();

    /**
     * Enables actions based on whether any result rows exist. While results exist, the mode,
     * grouping and return type controls are locked, so existing rows cannot be reinterpreted.
     */
    private void refreshState() {
        // Only acts on the Swing event thread. Calls from other threads are ignored.
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }
        // && binds tighter than ||, so each of the three conditions alone enables the actions.
        boolean bEnable = resultTable.getDataSet().isOpen()
                && resultTable.getDataSet().getRowCount() > 0
                || resultTable.getDataSet().isEditingNewRow()
                || groupCheckBox.isSelected() && groupDataSet.rowCount() > 0;
        generateAction.setEnabled(bEnable);
        bxiCheckBox.setEnabled(!bEnable);
        groupByComboBox.setEnabled(!bEnable);
        ircTypeCombo.setEnabled(!bEnable);
        resultDeleteAction.setEnabled(bEnable);
        resultClearAction.setEnabled(bEnable);
        if (groupDataSet.rowCount() > 0) {
            groupDeleteAction.setEnabled(true);
        } else {
            groupDeleteAction.setEnabled(false);
        }
        if (resultTable.getDataSet().isOpen()) {
            resultCountLabel.setText(Integer.toString(resultTable.getDataSet()
                    .getRowCount()));
        } else {
            resultCountLabel.setText("0");
        }
    }

    /**
     * Deletes every group row whose key matches the given main row. The key is IBC_NUM in document
     * mode, otherwise DELIV_WAREH_ID.
     */
    private void removeGroupEntry(DataSet mainTable) {
        // Skipped while quantities are being accumulated, so posting an added quantity never
        // removes group entries.
        if (accumulating || !groupCheckBox.isSelected()) {
            return;
        }
        StorageDataSet dataSet = bxiEnabled ? bxiGroupData : productGroupData;
        DataRow deleteRow = new DataRow(dataSet, keyColumns(DataSetType.GROUP));
        if (currentDocType.equals(defaultFilterType)) {
            deleteRow.setString("IBC_NUM", mainTable.getString("IBC_NUM"));
        } else {
            deleteRow.setBigDecimal("DELIV_WAREH_ID",
                    mainTable.getBigDecimal("DELIV_WAREH_ID"));
        }
        // locate searches from the cursor, so the scan restarts at the first row. The loop repeats
        // until no match is left, which also clears duplicates.
        dataSet.first();
        while (dataSet.locate(deleteRow, 32)) {
            dataSet.deleteRow();
        }
    }

    /**
     * Adds group rows for source data. With reload, the group set is rebuilt from every source
     * row. Without it, only the current source row is added. The return type must be set first, or
     * ColumnRequiredException is thrown.
     */
    private void loadGroupRows(DataSet sourceData, boolean reload) {
        checkReturnType();
        if (!groupCheckBox.isSelected()) {
            return;
        }
        // Without reload, nothing is done when the current group row already has the same IBC_NUM
        // or warehouse number as the source row.
        if (!reload && groupDataSet.rowCount() > 0) {
            if (currentDocType.equals(defaultFilterType)) {
                if (groupDataSet.getString("IBC_NUM").equals(
                        sourceData.getString("IBC_NUM"))) {
                    return;
                }
            } else {
                if (groupDataSet.getString("DELIV_WAREH_NUM").equals(
                        sourceData.getString("DELIV_WAREH_NUM"))) {
                    return;
                }
            }
        }
        try {
            if (sourceData == null) {
                sourceData = bxiEnabled ? bxiGroupData : productGroupData;
            }
            // Events are suppressed while rows are inserted. The finally block always clears the
            // flag, even if a set or post throws.
            suppressEvents = true;
            if (reload) {
                groupDataSet.deleteAllRows();
                applyGroupMode(true);
            }
            DataRow groupRow = new DataRow(groupDataSet, keyColumns(DataSetType.GROUP));
            int rowCount = (reload ? sourceData.rowCount() : 1);
            for (int i = 0; i < rowCount; i++) {
                if (reload) {
                    sourceData.goToRow(i);
                }
                if (currentDocType.equals(defaultFilterType)) {
                    groupRow.setString("IBC_NUM",
                            sourceData.getString("IBC_NUM"));
                } else {
                    groupRow.setBigDecimal("DELIV_WAREH_ID",
                            sourceData.getBigDecimal("DELIV_WAREH_ID"));
                }
                // A group row is inserted only when no row with the same key exists, so each key
                // appears once.
                if (groupDataSet.rowCount() == 0
                        || !groupDataSet.locate(groupRow, 32)) {
                    groupDataSet.insertRow(false);
                    // Copies each selected key column that exists in both data sets. Columns that
                    // are neither BigDecimal nor String are left empty.
                    int k = selectedKeys.size();
                    for (int j = 0; j < k; j++) {
                        if (groupDataSet.hasColumn(selectedKeys.get(j)) != null
                                && sourceData.hasColumn(selectedKeys.get(j)) != null) {
                            int dataType = groupDataSet.getColumn(
                                    selectedKeys.get(j)).getDataType();
                            // 10: BigDecimal column, 16: String column
                            if (dataType == 10) {
                                groupDataSet.setBigDecimal(
                                        selectedKeys.get(j), sourceData
                                                .getBigDecimal(selectedKeys
                                                        .get(j)));
                            } else if (dataType == 16) {
                                groupDataSet.setString(selectedKeys.get(j),
                                        sourceData
                                                .getString(selectedKeys.get(j)));
                            }
                        }
                    }
                    groupDataSet.post();
                }
            }
        } finally {
            suppressEvents = false;
            // After a rebuild, filtering is re-enabled and the cursor goes to the first group row.
            if (reload) {
                filterDisabled = false;
                groupDataSet.goToRow(0);
            }
        }
    }

    /**
     * Adds qty to the QTY column, or to BOX in BXI mode, of the detail row matching the view row's
     * key. For example, a located QTY of 3 plus qty 2 posts 5. Nothing happens if the detail set
     * is empty or no row matches.
     */
    private void accumulateQuantity(DataSet view, BigDecimal qty) {
        StorageDataSet dataSet = bxiEnabled ? bxiDetailData : sourceDataSet;
        if (dataSet.rowCount() == 0)
            return;
        String mark = bxiEnabled ? "BOX" : "QTY";
        DataRow findRow = new DataRow(dataSet, keyColumns(
                bxiEnabled ? DataSetType.BXI : DataSetType.DTL));
        // When grouping is on and the view row has no document or warehouse key, the key is taken
        // from the current group row.
        if (currentDocType.equals(defaultFilterType)) {
            if (view.isNull("IBC_NUM") && groupCheckBox.isSelected()) {
                findRow.setString("IBC_NUM", groupDataSet.getString("IBC_NUM"));
            } else {
                findRow.setString("IBC_NUM", view.getString("IBC_NUM"));
            }
        } else {
            if (view.isNull("DELIV_WAREH_ID") && groupCheckBox.isSelected()) {
                findRow.setBigDecimal("DELIV_WAREH_ID", groupDataSet
                        .getBigDecimal("DELIV_WAREH_ID"));
            } else {
                findRow.setBigDecimal("DELIV_WAREH_ID",
                        view.getBigDecimal("DELIV_WAREH_ID"));
            }
        }
        // BXI detail rows are matched by product class, color, edition and eigen string. Plain
        // rows are matched by product id.
        if (bxiEnabled) {
            findRow.setBigDecimal("PROD_CLS_ID", view
                    .getBigDecimal("PROD_CLS_ID"));
            findRow.setBigDecimal("COLOR_ID", view.getBigDecimal("COLOR_ID"));
            findRow.setString("EDITION", view.getString("EDITION"));
            findRow.setString("EGN_STR", view.getString("EGN_STR"));
        } else {
            findRow.setBigDecimal("PROD_ID", view.getBigDecimal("PROD_ID"));
        }
        try {
            // The flag keeps the post from triggering removeGroupEntry.
            accumulating = true;
            if (dataSet.locate(findRow, 32)) {
                dataSet.setBigDecimal(mark, dataSet.getBigDecimal(mark).add(
                        qty));
                dataSet.post();
            }
        } finally {
            accumulating = false;
        }
    }

    /**
     * Grids are detached before column visibility changes and rebound afterwards. Visibility is 1
     * for shown and 0 for hidden.
     */
    private void bindDataSets() {
        detailTable.setDataSet(null);
        resultTable.setDataSet(null);
        // Header-like columns are shown on result rows only when grouping is off. With grouping
        // on, the group list shows them instead.
        int vis = groupCheckBox.isSelected() ? 0 : 1;
        DataSet dataSet = bxiEnabled ? bxiGroupData : productGroupData;
		// IBC_NUM is shown only in document mode.
		dataSet.getColumn("IBC_NUM").setVisible(
				currentDocType.equals(defaultFilterType) ? vis : 0);
		dataSet.getColumn("DELIV_WAREH_NUM").setVisible(vis);
		dataSet.getColumn("DELIV_WAREH_NAME").setVisible(vis);
		dataSet.getColumn("RCV_WAREH_NUM").setVisible(vis);
		dataSet.getColumn("RCV_WAREH_NAME").setVisible(vis);
		dataSet.getColumn("REMARKS").setVisible(vis);

        int vis0 = currentDocType.equals(defaultFilterType) ? 1 : 0;
        DataSet detailData = bxiEnabled ? bxiDetailData : sourceDataSet;
		detailData.getColumn("IBC_NUM").setVisible(vis0);
		detailData.getColumn("DOC_DATE").setVisible(vis0);
		detailData.getColumn("RCV_WAREH_NUM").setVisible(vis0);
		detailData.getColumn("RCV_WAREH_NAME").setVisible(vis0);
		groupDataSet.getColumn("IBC_NUM").setVisible(vis0);
        if (bxiEnabled) {
            resultTable.setDataSet(dataSet);
            detailTable.setDataSet(detailData);
        } else {
            if (resultTdCheckBox.isSelected()) {
                // The tree wrapper is reset to null before it is rebound, so it picks up the newly
                // chosen data set.
                resultTdDataSet.setDataSet(null);
                resultTdDataSet.setDataSet(dataSet);
                resultTable.setDataSet(resultTdDataSet);
            } else {
                resultTable.setDataSet(dataSet);
            }
            if (showDetailCheckBox.isSelected()) {
                detailTreeData.setDataSet(null);
                detailTreeData.setDataSet(detailData);
                detailTable.setDataSet(detailTreeData);
            } else {
                detailTable.setDataSet(detailData);
            }
        }
    }

    /**
     * Header checks. IBC_NUM is required in document mode or when the doc type demands it. The
     * delivery warehouse is required in warehouse-group mode or when demanded. The receiving
     * warehouse is required when demanded. The delivery and receiving warehouses must differ.
     */
    private void validateHeader(ReadWriteRow mainTable,
            ReadRow propertyDefine) throws Exception {
        if (currentDocType.equals(defaultFilterType) || docTypeControl.ibcReqd) {
            if (mainTable.getString("IBC_NUM").length() == 0) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("IBC_NUM"));
            }
        }
        if (currentDocType.equals(delivWarehGroupCode)
                || docTypeControl.delivWarehReqd) {
            if (mainTable.isNull("DELIV_WAREH_NUM")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("DELIV_WAREH_NUM"));
            }
        }
        if (docTypeControl.rcvWarehReqd) {
            if (mainTable.isNull("RCV_WAREH_NUM")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("RCV_WAREH_NUM"));
            }
        }
        if (mainTable.getString("DELIV_WAREH_NUM").length() != 0
                && mainTable.getString("DELIV_WAREH_NUM").equals(
                        mainTable.getString("RCV_WAREH_NUM"))) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                    mainTable.getColumn("DELIV_WAREH_NUM").getCaption(),
                    mainTable.getColumn("RCV_WAREH_NUM").getCaption()));
        }
    }
    
    /**
     * The return type must be chosen before any group work. The error points at the combo box.
     */
    private void checkReturnType() {
        if(headerData.isNull("IRC_TYPE")){
            throw new ColumnRequiredException(headerData.getColumn("IRC_TYPE_DESC"), ircTypeCombo);
        }
    }

    /**
     * Per-row checks for a result row. Rows from productGroupData need a product, quantity and
     * prices. Rows from bxiGroupData need a class, color, box count and eigen string. Missing
     * price fields are derived where possible.
     */
    private void validateRow(DataSet dataSet, ReadWriteRow mainTable,
            ReadRow propertyDefine) throws Exception {
        validateDetail(dataSet);
        if (docTypeControl.rcvWarehReqd) {
            if (mainTable.getString("RCV_WAREH_NUM").length() == 0) {
                throw new ColumnRequiredException(
                        mainTable.getColumn("RCV_WAREH_NUM"), resultTable);
            }
        }
        if (docTypeControl.delivWarehReqd) {
            if (mainTable.getString("DELIV_WAREH_NUM").length() == 0) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("DELIV_WAREH_NUM"), resultTable);
            }
        }
        if (mainTable.getString("DELIV_WAREH_NUM").length() != 0
                && mainTable.getString("DELIV_WAREH_NUM").equals(
                        mainTable.getString("RCV_WAREH_NUM"))) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                    mainTable.getColumn("DELIV_WAREH_NUM").getCaption(),
                    mainTable.getColumn("RCV_WAREH_NUM").getCaption()));
        }
        if (currentDocType.equals(defaultFilterType) || docTypeControl.ibcReqd) {
            if (mainTable.getString("IBC_NUM").length() == 0) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("IBC_NUM"));
            }
        }
        if (dataSet == productGroupData) {
            if (mainTable.getString("PROD_CODE").length() == 0) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("PROD_CODE"), resultTable);
            }
            if (mainTable.isNull("QTY")) {
                throw new ColumnRequiredException(mainTable.getColumn("QTY"),
                        resultTable);
            }
            checkProductQty(mainTable, mainTable.getString("PROD_CODE"),
                    mainTable.getBigDecimal("QTY"), false, dataSet);
            if (mainTable.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("UNIT_PRICE"), resultTable);
            }
            if (mainTable.isNull("TAX_RATE")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("TAX_RATE"), resultTable);
            }
            // A missing discount rate defaults to 1, meaning no discount.
            if (mainTable.isNull("DISC_RATE")) {
                mainTable.setBigDecimal("DISC_RATE", BigDecimal.ONE);
            }
            // A missing final price is UNIT_PRICE × DISC_RATE, for example 100 × 0.9 = 90.
            if (mainTable.isNull("FNL_PRICE")) {
                mainTable.setBigDecimal("FNL_PRICE", mainTable.getBigDecimal(
                        "UNIT_PRICE").multiply(
                        mainTable.getBigDecimal("DISC_RATE")));
            }
            DocChecker.validatePrice(mainTable, null);
        } else if (dataSet == bxiGroupData) {
            if (mainTable.getString("PROD_CLS_CODE").length() == 0) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("PROD_CLS_CODE"), resultTable);
            }
            if (mainTable.isNull("COLOR_ID")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("COLOR_CODE"), resultTable);
            }
            if (mainTable.isNull("BOX")) {
                throw new ColumnRequiredException(mainTable.getColumn("BOX"),
                        resultTable);
            }
            // Sets are mandatory only when allowNoSat is false.
            if (!allowNoSat && mainTable.isNull("SAT_ID")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("SAT_NUM"), resultTable);
            }
            // Without a set, the eigen string is computed from the per-spec QTY columns. With a
            // set, the stored string is used with its owner part removed.
            String egnStr;
            if (mainTable.isNull("SAT_ID")) {
                egnStr = SpecHelper.calculateEigenString(mainTable,
                        "SPEC_GRP_ID", "QTY");
            } else {
                egnStr = SpecHelper.stripEigenStringOwner(mainTable
                        .getString("EGN_STR"));
            }
            if (egnStr.length() == 0) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("EGN_STR"), resultTable);
            }
            // Spec binding is checked only for rows tied to a source document. Only the message of
            // any failure is kept.
            if (mainTable.getString("IBC_NUM").length() > 0) {
                try {
                    bindBxiSpec(mainTable, mainTable
                            .getString("PROD_CLS_CODE"), mainTable
                            .getBigDecimal("COLOR_ID"), mainTable.getString("EDITION"), egnStr);
                } catch (Exception ex) {
                    throw new Exception(ex.getMessage());
                }
            }
            // The unit quantity comes from the summed QTY$SUM column.
            mainTable.setBigDecimal("UNIT_QTY", mainTable
                    .getBigDecimal("QTY$SUM"));
            // Changes to the eigen string are written back only when a receiving warehouse is set.
            // Owner binding happens only when there is no BLK_SPEC_ID. Free BXI rows are also
            // checked by checkFreeBxi. Binding depends on bindSpecWhenFree or bindSpecWhenSet.
            if (!mainTable.isNull("RCV_WAREH_ID")) {
                if (mainTable.isNull("BLK_SPEC_ID")) {
                    if (mainTable.isNull("SAT_ID")) {
                        SpecHelper.checkFreeBxi(mainTable.getBigDecimal("UNIT_QTY"));
                        if (bindSpecWhenFree) {
                            egnStr = SpecHelper
                                    .bindEigenStringOwner(egnStr, mainTable
                                            .getBigDecimal("RCV_WAREH_ID"));
                        }
                    } else {
                        if (bindSpecWhenSet) {
                            egnStr = SpecHelper
                                    .bindEigenStringOwner(egnStr, mainTable
                                            .getBigDecimal("RCV_WAREH_ID"));
                        }
                    }
                }
                mainTable.setString("EGN_STR", egnStr);
            }
            if (mainTable.isNull("UNIT_PRICE")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("UNIT_PRICE"), resultTable);
            }
            if (mainTable.isNull("TAX_RATE")) {
                throw new ColumnRequiredException(mainTable
                        .getColumn("TAX_RATE"), resultTable);
            }
            if (mainTable.isNull("DISC_RATE")) {
                mainTable.setBigDecimal("DISC_RATE", BigDecimal.ONE);
            }
            if (mainTable.isNull("FNL_PRICE")) {
                mainTable.setBigDecimal("FNL_PRICE", mainTable.getBigDecimal(
                        "UNIT_PRICE").multiply(
                        mainTable.getBigDecimal("DISC_RATE")));
            }
            DocChecker.validatePrice(mainTable, null);
        }
    }
}

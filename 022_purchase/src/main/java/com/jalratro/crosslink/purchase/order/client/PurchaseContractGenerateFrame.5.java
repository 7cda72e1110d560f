package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Purchase contract generation frame. Displays purchase demand details and
 * moves selected rows into destination tables.
 * 
 * <div lang="zh_CN">
 * 采购合同生成页面，展示采购需求明细并将所选行写入目标表。
 * </div>
 */

@SuppressWarnings ({"serial", "unchecked", "rawtypes"})
public class PurchaseContractGenerateFrame extends FunctionFrame {

    // Identifies which key layout buildLocateRow should build. DMD_* values are demand-side sets,
    // DST_* are destination sets, RST_* are allocation sets.
    private enum DataSetType {
        DMD_DTL, DMD_TD_DTL, DMD_BXI, DST_DTL, DST_TD_DTL, DST_BXI, RST_DTL_ALLOC, RST_BXI_ALLOC;
    }

    private JRadioButton docModeRadio;

    private JdbTable sourceTable;

    private JCheckBox allocateCheckBox;

    private JLabel businessTypeLabel;

    private JComboBox bizTypeCombo;

    // 模块配置
    private StorageDataSet configSet;

    private StorageDataSet demandSet;

    private StorageDataSet demandDetailSet;

    private Record contextRecord;

    private StorageDataSet destinationDataSet;

    private TdDataSet demandDataSet;

    private StorageDataSet bxiDemandSet;

    private TdDataSet bxiView;

    private TdDataSet demandBxiSet;

    private TdDataSet allocateBoxDataSet;

    // When true, the allocation view wraps demandSet in demandDataSet.
    private boolean autoAllocate = false;

    // Selects the box-level (class/color/edition/EGN_STR) transfer path in transferRow instead of
    // the product-level one.
    private boolean bxiMode = false;

    // Rebinds sourceTable to the view that matches the current options. The unit and warehouse
    // columns are shown only in document mode.
    private void updateView() {
        boolean bShow = docModeRadio.isSelected();
        businessTypeLabel.setVisible(bShow);
        bizTypeCombo.setVisible(bShow);
        // Detaches the table first so the column visibility changes below are applied before the
        // table is bound to a data set again.
        sourceTable.setDataSet(null);
        // The BXI_ENABLED module setting decides between the box view and the product demand view.
        // The allocate checkbox matters only when it is off.
        if (BoolStr.getBoolean(configSet.getString("BXI_ENABLED")))
            {
            // Column visibility takes an int here, so 1 shows the column and 0 hides it.
            bxiDemandSet.getColumn("DMD_UNIT_NUM").setVisible(bShow ? 1 : 0);
            bxiDemandSet.getColumn("DMD_UNIT_NAME").setVisible(bShow ? 1 : 0);
            bxiDemandSet.getColumn("DMD_WAREH_NUM").setVisible(bShow ? 1 : 0);
            bxiDemandSet.getColumn("DMD_WAREH_NAME").setVisible(bShow ? 1 : 0);
            sourceTable.setDataSet(bxiView);
            }
        else
            {
            demandSet.getColumn("DMD_UNIT_NUM").setVisible(bShow ? 1 : 0);
            demandSet.getColumn("DMD_UNIT_NAME").setVisible(bShow ? 1 : 0);
            demandSet.getColumn("DMD_WAREH_NUM").setVisible(bShow ? 1 : 0);
            demandSet.getColumn("DMD_WAREH_NAME").setVisible(bShow ? 1 : 0);

            if (allocateCheckBox.isSelected())
                {
                demandDataSet.setDataSet(demandSet);
                sourceTable.setDataSet(demandDataSet);
                }
            else
                {
                sourceTable.setDataSet(demandSet);
                }
            }
    }

    // Clears the allocated boxes of the given row and returns them to the demand.
    private void releaseBoxes(DataSet demand) {
        // Finds the box allocation row by vendor, demand document, class, color, edition and
        // EGN_STR, then zeroes its BOX.
        DataRow key = buildLocateRow(DataSetType.DST_BXI);
        key.setBigDecimal("VENDER_ID", demand.getBigDecimal("VENDER_ID"));
        key.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
        key.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
        key.setBigDecimal("PROD_CLS_ID", demand.getBigDecimal("PROD_CLS_ID"));
        key.setBigDecimal("COLOR_ID", demand.getBigDecimal("COLOR_ID"));
        key.setString("EDITION", demand.getString("EDITION"));
        key.setString("EGN_STR", demand.getString("EGN_STR"));

        if (allocateBoxDataSet.locate(key, 32))
            {
            allocateBoxDataSet.setBigDecimal("BOX", BigDecimal.ZERO);
            allocateBoxDataSet.post();
            }

        // The demand-side key has no VENDER_ID, so the boxes go back to the shared demand row for
        // that document and item.
        DataRow key2 = buildLocateRow(DataSetType.DMD_BXI);

        key2.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
        key2.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
        key2.setBigDecimal("PROD_CLS_ID", demand.getBigDecimal("PROD_CLS_ID"));
        key2.setBigDecimal("COLOR_ID", demand.getBigDecimal("COLOR_ID"));
        key2.setString("EDITION", demand.getString("EDITION"));
        key2.setString("EGN_STR", demand.getString("EGN_STR"));
        if (demandBxiSet.locate(key2, 32))
            {
            // Remembers the row so the cursor can be restored if post() moves it.
            long row = demandBxiSet.getInternalRow();

            // Moves the row's BOX from assigned back to unallocated. For example, ASG_QTY 10,
            // UAL_BOX 2 and BOX 3 become ASG_QTY 7 and UAL_BOX 5.
            demandBxiSet.setBigDecimal(
                    "ASG_QTY",
                    demandBxiSet
                            .getBigDecimal("ASG_QTY").subtract(
                                    demand.getBigDecimal("BOX")));
            demandBxiSet.setBigDecimal(
                    "UAL_BOX",
                    demandBxiSet.getBigDecimal("UAL_BOX").add(
                            demand.getBigDecimal("BOX")));
            demandBxiSet.post();
            // Puts the cursor back on the edited row when post() has repositioned it.
            if (demandBxiSet.getInternalRow() != row)
                {
                demandBxiSet.goToInternalRow(row);
                }
            }
    }

    // Clears the allocated quantity of the given row and returns it to the demand.
    private void releaseQty(DataSet demand) {
        // Product-level counterpart of releaseBoxes, keyed by vendor, demand document and PROD_ID.
        DataRow key = buildLocateRow(DataSetType.DST_DTL);
        key.setBigDecimal("VENDER_ID", demand.getBigDecimal("VENDER_ID"));
        key.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
        key.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
        key.setBigDecimal("PROD_ID", demand.getBigDecimal("PROD_ID"));
        if (destinationDataSet.locate(key, 32))
            {
            destinationDataSet.setBigDecimal("QTY", BigDecimal.ZERO);
            destinationDataSet.post();
            }

        DataRow key2 = buildLocateRow(DataSetType.DMD_DTL);

        key2.setString("DMD_DOC_TYPE", demand.getString("DMD_DOC_TYPE"));
        key2.setString("DMD_DOC_NUM", demand.getString("DMD_DOC_NUM"));
        key2.setBigDecimal("PROD_ID", demand.getBigDecimal("PROD_ID"));
        if (demandDetailSet.locate(key2, 32))
            {
            long row = demandDetailSet.getInternalRow();

            // Returns QTY from assigned to unallocated. For example, ASG_QTY 8, UAL_QTY 0 and QTY
            // 8 become ASG_QTY 0 and UAL_QTY 8.
            demandDetailSet.setBigDecimal(
                    "ASG_QTY",
                    demandDetailSet
                            .getBigDecimal("ASG_QTY").subtract(
                                    demand.getBigDecimal("QTY")));
            demandDetailSet.setBigDecimal(
                    "UAL_QTY",
                    demandDetailSet.getBigDecimal("UAL_QTY").add(
                            demand.getBigDecimal("QTY")));
            demandDetailSet.post();
            if (demandDetailSet.getInternalRow() != row)
                {
                demandDetailSet.goToInternalRow(row);
                }
            }
    }

    // Moves every row of source into destination, merging rows that already exist there by key.
    private void transferRows(DataSet source, DataSet destination) {
        // The count is taken once, because each transferRow call deletes the current source row.
        // The loop therefore runs exactly once per row present at the start.
        int seq = source.getRowCount();
        if (seq > 0)
            {
            DataRow rightKey = null;
            DataRow leftKey;
            // The key layout follows the same three modes as transferRow. rightKey is built only
            // for the allocate mode and stays null otherwise.
            if (bxiMode)
                {
                leftKey =
                        new DataRow(destination, new String[] { "DMD_DOC_TYPE",
                                "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                "EDITION", "EGN_STR" });
                }
            else if (allocateCheckBox.isSelected())
                {
                leftKey =
                        new DataRow(destination, new String[] { "DMD_DOC_TYPE",
                                "DMD_DOC_NUM", "PROD_ID" });
                // In allocate mode, source rows are matched by class, color and edition, so one
                // demand row can expand into several product rows.
                rightKey =
                        new DataRow(source, new String[] { "DMD_DOC_TYPE",
                                "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                "EDITION" });
                }
            else
                {
                leftKey =
                        new DataRow(destination, new String[] { "DMD_DOC_TYPE",
                                "DMD_DOC_NUM", "PROD_ID" });
                }

            source.first();
            for (int i = 0; i < seq; i++)
                {
                transferRow(source, destination, leftKey, rightKey);
                source.next();
                }
            }
    }

    private void transferRow(DataSet source, DataSet destination,
            DataRow leftKey, DataRow rightKey) {

        if (bxiMode)
            {
            // Box mode copies the current source row and merges it on the six box key columns.
            DataRow rightTempRow = new DataRow(source);
            DataRow leftTempRow = new DataRow(destination);
            if (source.getRowCount() > 0)
                {
                source.getDataRow(rightTempRow);

                rightTempRow.copyTo(leftTempRow);

                leftKey.setString("DMD_DOC_TYPE", rightTempRow
                        .getString("DMD_DOC_TYPE"));
                leftKey.setString("DMD_DOC_NUM", rightTempRow
                        .getString("DMD_DOC_NUM"));
                leftKey.setBigDecimal("PROD_CLS_ID", rightTempRow
                        .getBigDecimal("PROD_CLS_ID"));
                leftKey.setBigDecimal("COLOR_ID", rightTempRow
                        .getBigDecimal("COLOR_ID"));
                leftKey.setString("EDITION", rightTempRow.getString("EDITION"));
                leftKey
                        .setString("EGN_STR", rightTempRow.getString("EGN_STR"));
                // Only a newly added row gets UAL_BOX from DMD_BOX. A row that already exists
                // keeps its current values.
                if (!destination.locate(leftKey, 32))
                    {
                    destination.addRow(leftTempRow);

                    destination.setBigDecimal("UAL_BOX", rightTempRow
                            .getBigDecimal("DMD_BOX"));
                    }
                destination.last();
                }
            // The source row is removed whether or not a destination row was added.
            source.deleteRow();

            destination.post();
            }
        else if (allocateCheckBox.isSelected())
            {
            // In allocate mode the document, class, color and edition come from the current
            // demandSet row, not from source. source is only searched with rightKey.
            DataRow rightTempRow = new DataRow(demandSet);
            DataRow leftTempRow = new DataRow(destination);
            if (demandSet.getRowCount() > 0)
                {
                demandSet.getDataRow(rightTempRow);

                rightTempRow.copyTo(leftTempRow);

                leftKey.setString("DMD_DOC_TYPE", rightTempRow
                        .getString("DMD_DOC_TYPE"));
                leftKey.setString("DMD_DOC_NUM", rightTempRow
                        .getString("DMD_DOC_NUM"));

                rightKey.setString("DMD_DOC_TYPE", rightTempRow
                        .getString("DMD_DOC_TYPE"));
                rightKey.setString("DMD_DOC_NUM", rightTempRow
                        .getString("DMD_DOC_NUM"));
                rightKey.setBigDecimal("PROD_CLS_ID", rightTempRow
                        .getBigDecimal("PROD_CLS_ID"));
                rightKey.setBigDecimal("COLOR_ID", rightTempRow
                        .getBigDecimal("COLOR_ID"));
                rightKey.setString("EDITION", rightTempRow.getString("EDITION"));

                // Copy every product row of the matching class/color/edition.
                if (source.locate(rightKey, 32))
                    {
                    source.getDataRow(rightTempRow);
                    rightTempRow.copyTo(leftTempRow);
                    // PROD_ID is taken from each matched source row, so every product of the group
                    // gets its own destination row.
                    leftKey.setBigDecimal("PROD_ID", rightTempRow
                            .getBigDecimal("PROD_ID"));
                    if (!destination.locate(leftKey, 32))
                        {
                        destination.addRow(leftTempRow);

                        // As in the other modes, UAL_QTY is initialised from DMD_QTY only when the
                        // row is new.
                        destination.setBigDecimal("UAL_QTY", source
                                .getBigDecimal("DMD_QTY"));
                        }
                    // Keeps locating source rows with the same class, color and edition key until
                    // none is found. Each match is added unless its product already exists in
                    // destination.
                    while (source.locate(rightKey, 2))
                        {
                        source.getDataRow(rightTempRow);
                        rightTempRow.copyTo(leftTempRow);
                        leftKey.setBigDecimal("PROD_ID", rightTempRow
                                .getBigDecimal("PROD_ID"));
                        if (!destination.locate(leftKey, 32))
                            {
                            destination.addRow(leftTempRow);

                            destination.setBigDecimal("UAL_QTY", source
                                    .getBigDecimal("DMD_QTY"));
                            }
                        }
                    }
                destination.last();
                }
            // The current source row is deleted once per call, however many product rows were
            // copied.
            source.deleteRow();

            destination.post();
            }
        else
            {
            // Default mode merges one source row per call on document and PROD_ID.
            DataRow rightTempRow = new DataRow(source);
            DataRow leftTempRow = new DataRow(destination);
            if (source.getRowCount() > 0)
                {
                source.getDataRow(rightTempRow);

                rightTempRow.copyTo(leftTempRow);

                leftKey.setString("DMD_DOC_TYPE", rightTempRow
                        .getString("DMD_DOC_TYPE"));
                leftKey.setString("DMD_DOC_NUM", rightTempRow
                        .getString("DMD_DOC_NUM"));
                leftKey.setBigDecimal("PROD_ID", rightTempRow
                        .getBigDecimal("PROD_ID"));
                if (!destination.locate(leftKey, 32))
                    {
                    destination.addRow(leftTempRow);

                    destination.setBigDecimal("UAL_QTY", source
                            .getBigDecimal("DMD_QTY"));
                    }
                // Leaves destination on its last row before the final post().
                destination.last();
                }
            source.deleteRow();

            destination.post();
            }
    }
}

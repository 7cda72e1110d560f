/*
 * Maintains COST_GRP rows and assigns new ids on the client. A hidden aggregate column tracks the
 * largest COST_GRP_ID in the dataset, and `validateData` uses that maximum plus one as the id for
 * new rows. The list refreshes each time it opens, advanced filtering is turned off, and the row
 * whose id equals `Global.GLOBAL_ID` cannot be deleted.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.finance.document.intf.CostGroup;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

public class CostGroupFrame extends SingleDataSetFrame {
    public CostGroupFrame() {
        advancedFilterModeEnabled = false;

        try {
            initColumns();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
    }

    private void initColumns() throws Exception {
      Column _UNIT_ID = new Column();
      _UNIT_ID.setModel("COST_GRP.UNIT_ID");
      _UNIT_ID.setVisible(0);

      Column _COST_GRP_ID      = new Column();
      _COST_GRP_ID.setVisible(0);
      _COST_GRP_ID.setModel("COST_GRP.COST_GRP_ID");

      // The `AggDescriptor` has no grouping columns, so this column holds the maximum COST_GRP_ID
      // over the whole dataset.
      Column _MAX_COST_GRP_ID      = new Column();
      _MAX_COST_GRP_ID.setVisible(0);
      _MAX_COST_GRP_ID.setAgg(new AggDescriptor(
          null,
          "COST_GRP_ID",
          new MaxAggOperator()));
      _MAX_COST_GRP_ID.setCalcType(2);
      _MAX_COST_GRP_ID.setDataType(com.borland.dx.dataset.Variant.BIGDECIMAL);
      // A scale of 0 and a precision of 6 hold whole numbers of up to six digits.
      _MAX_COST_GRP_ID.setScale(0);
      _MAX_COST_GRP_ID.setPrecision(6);
      _MAX_COST_GRP_ID.setColumnName("MAX_COST_GRP_ID");

      Column _COST_GRP_NAME      = new Column();
      _COST_GRP_NAME.setModel("COST_GRP.COST_GRP_NAME");

      dataSet.setColumns(new Column[] {
                           _UNIT_ID
                           , _COST_GRP_ID
                           , _MAX_COST_GRP_ID
                           , _COST_GRP_NAME
                           });

        setTitle(DataModel.getDefault().getCaption("COST_GRP"));
        //放大面版大小
        listTablePane.setPreferredSize(new Dimension(listTable.
            getRowHeight() * 30,
            listTable.getRowHeight() * 15));
    }

    protected Object prepareData() throws Exception {
        entityClass = CostGroup.class;

        keyColumns = new String[] {
            "UNIT_ID" , "COST_GRP_ID"};

        // With refresh on open, the rows are reloaded each time the frame opens, and the max
        // aggregate is computed over them.
        refreshWhenOpened = true;

        return null;
    }

    /**
     * `BigDecimal.equals` also compares scale, so this check only blocks deletion when the value
     * and scale both match `Global.GLOBAL_ID`.
     */
    protected boolean canDeleteRow() {
        return !dataSet.getBigDecimal("COST_GRP_ID")
            .equals(Global.GLOBAL_ID);
    }

    protected void validateData(ReadWriteRow modifiedRow, ReadRow currentRow) throws
        Exception {
        // Unlike the other frames' checks, the name is trimmed first, so a name made only of
        // spaces is rejected.
        if (modifiedRow.getString("COST_GRP_NAME")
            .trim().length() == 0) {
            throw new ColumnRequiredException(modifiedRow.getColumn("COST_GRP_NAME"),
                                              listTable);
        }

        // A new row, or a row without an id, takes the current maximum plus one. For example, if
        // the largest COST_GRP_ID is 7, the row gets 8.
        if (modifiedRow.isNull("COST_GRP_ID")
            || dataSet.isEditingNewRow()) {
            modifiedRow.setBigDecimal("COST_GRP_ID",
                                      modifiedRow.getBigDecimal(
                "MAX_COST_GRP_ID").add(BigDecimal.ONE));
        }
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();

        // Each permission flag comes from its own named check. The shared error holder is not read
        // afterwards.
        canView = SysUserPaHelper.validate(null,
                                           "COST_GROUP_VIEW",
                                           Global.UNKNOWN_ID,
                                           errorHolder);

        canInsert = SysUserPaHelper.validate(null,
                                             "COST_GROUP_ADD",
                                             Global.UNKNOWN_ID,
                                             errorHolder);

        canModify = SysUserPaHelper.validate(null,
                                             "COST_GROUP_MODIFY",
                                             Global.UNKNOWN_ID,
                                             errorHolder);

        canDelete = SysUserPaHelper.validate(null,
                                             "COST_GROUP_DELETE",
                                             Global.UNKNOWN_ID,
                                             errorHolder);
    }
}

/*
 * Edits unit groups as master rows and their member units as detail rows on a MasterDetailFrame.
 * The constructor sets up both column sets and the master form. Members are entered by typing a
 * unit number, which the UNIT_NUM validator resolves through SysUnitHelper into MBR_ID and
 * UNIT_NAME. The remaining methods override MasterDetailFrame hooks for rights, keys and row
 * checks, and OWNER_ID comes from the consumer's environment when a master row is validated.
 */
package com.jalratro.workbench.document.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.intf.SysUnitGroup;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JLabel;

/**
 * The logged-in owner's unit groups and their member units (typed by the member's number under the
 * owner; the group's UNIT_TYPE limits the members' kind).
 */
public class SysUnitGroupFrame extends MasterDetailFrame {
    public SysUnitGroupFrame() {
        String[] masterColumns = {"UG_ID", "OWNER_ID", "UG_NUM", "UG_NAME", "UG_TYPE", "UNIT_TYPE", "REMARKS"};
        Column[] columns = new Column[masterColumns.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Column();
            columns[i].setModel("SYS_UG." + masterColumns[i]);
            // The first two columns, UG_ID and OWNER_ID, are hidden; the form built below also
            // leaves them out.
            if (i < 2) {
                columns[i].setVisible(0);
            }
        }
        masterDataSet.setColumns(columns);
        // MBR_ID holds the member's unit id. It is hidden, is filled only by the UNIT_NUM
        // validator, and serves as the detail key.
        Column mbrId = new Column();
        mbrId.setModel("SYS_UG_DTL.MBR_ID");
        mbrId.setVisible(0);
        Column unitNum = new Column();
        unitNum.setModel("SYS_UNIT_OWNER.UNIT_NUM");
        unitNum.addColumnChangeListener(new ColumnChangeAdapter() {
            public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
                VariantHolder<Object> found = new VariantHolder<Object>(new TransientRecordSet());
                VariantHolder<String> message = new VariantHolder<String>();
                // An empty UNIT_TYPE on the group becomes null, meaning any kind; otherwise only
                // units of that kind are accepted. choose is true, so a partial number opens a
                // pick of the matching units.
                String unitType = masterDataSet.getString("UNIT_TYPE");
                if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), value.getString(),
                        unitType.length() == 0 ? null : unitType, true, SysUnitGroupFrame.this, found, message)) {
                    // Rejects the typed value with the lookup's message, tied to this column in
                    // the detail table.
                    throw new DataAwareException(1004, message.value, column, detailTable);
                }
                Record unit = ((RecordSet) found.value).getRecord(0);
                // The typed text is replaced by the stored number, so a typed prefix becomes the
                // picked unit's full number. The hidden id and the read-only name follow from the
                // same record.
                value.setString(unit.getField("UNIT_NUM").getString());
                dataSet.setBigDecimal("MBR_ID", unit.getField("UNIT_ID").getNumber());
                dataSet.setString("UNIT_NAME", unit.getField("UNIT_NAME").getString());
            }
        });
        Column unitName = new Column();
        unitName.setModel("SYS_UNIT.UNIT_NAME");
        unitName.setReadOnly(true);
        detailDataSet.setColumns(new Column[] {mbrId, unitNum, unitName});
        int y = 0;
        // UG_ID and OWNER_ID get no field. Each name takes one grid row, with its label in column
        // 0 and a stretching field in column 1.
        for (String name : new String[] {"UG_NUM", "UG_NAME", "UG_TYPE", "UNIT_TYPE", "REMARKS"}) {
            JdbTextField field = new JdbTextField();
            field.setDataSet(masterDataSet);
            field.setColumnName(name);
            masterComponents.put(field, Boolean.TRUE);
            masterPanel.add(new JLabel(DataModel.getDefault().getLabel("SYS_UG." + name)), new GridBagConstraints(0, y,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
            masterPanel.add(field, new GridBagConstraints(1, y++, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
        }
        setTitle(DataModel.getDefault().getCaption("SYS_UG"));
        pack();
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        // Each right is checked on its own against Global.UNKNOWN_ID; message is shared, so only
        // the last check's text remains.
        canView = SysUserPaHelper.validate(null, "UNIT_GROUP_VIEW", Global.UNKNOWN_ID, message);
        canInsert = SysUserPaHelper.validate(null, "UNIT_GROUP_ADD", Global.UNKNOWN_ID, message);
        canModify = SysUserPaHelper.validate(null, "UNIT_GROUP_MODIFY", Global.UNKNOWN_ID, message);
        canDelete = SysUserPaHelper.validate(null, "UNIT_GROUP_DELETE", Global.UNKNOWN_ID, message);
    }

    protected Object prepareData() throws Exception {
        entityClass = SysUnitGroup.class;
        // A group is keyed by owner and number, and a member within its group by MBR_ID.
        keyColumns = new String[] {"OWNER_ID", "UG_NUM"};
        detailKeyColumns.put(detailDataSet, new String[] {"MBR_ID"});
        refreshWhenOpened = true;
        return null;
    }

    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
        // UG_NUM is required because it is half of the master key.
        if (row.getString("UG_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("UG_NUM"), listTable);
        }
        // A new group gets the logged-in owner, which completes its key.
        if (row.isNull("OWNER_ID")) {
            row.setBigDecimal("OWNER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        }
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
        // A null MBR_ID means the number never passed the validator. The error points at the
        // visible UNIT_NUM column, because MBR_ID is hidden.
        if (row.isNull("MBR_ID")) {
            throw new ColumnRequiredException(row.getColumn("UNIT_NUM"), detailTable);
        }
    }
}

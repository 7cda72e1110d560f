/*
 * Shows sales return contracts as a read-only master-detail screen. The constructor builds header
 * and line columns from TABLE.COLUMN model strings, hides those ending in _ID, and lays out a
 * non-editable text field with a caption label for each visible header column. checkPrivileges
 * grants viewing only. prepareData sets the entity class and keys, then has the server fill four
 * empty record sets with the entity's structure through an RMI stub. prepared takes that array and
 * appends the header and line fields not yet present as hidden columns.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Sales return contracts (SRC, keyed by owner unit and SRC_NUM) with their product lines, for
 * viewing: the import screen opens it on the contract it made. Return contracts are changed by their
 * own workflow (check, receive, close), so this screen only reads them.
 */
public class SalesReturnContractFrame extends MasterDetailFrame {
    /** The header columns shown (TABLE.COLUMN models); the *_ID ones stay hidden. */
    private static final String[] MASTER_MODELS = {
            "SRC.UNIT_ID", "SRC.SRC_NUM", "RTC.DOC_DATE", "SRC.SRC_TYPE", "SRC.RTC_NUM",
            "RTC.VENDEE_ID", "VENDEE.VENDEE_NUM", "VENDEE.VENDEE_NAME", "RTC.VDR_WAREH_ID",
            "VDR_WAREH.VDR_WAREH_NUM", "VDR_WAREH.VDR_WAREH_NAME", "RTC.REQD_DATE", "RTC.TTL_QTY",
            "RTC.TTL_VAL", "RTC.PROGRESS", "OPR.OPR_NAME", "RTC.OP_TIME", "RTC.REMARKS"};
    /** The product lines shown. */
    private static final String[] DETAIL_MODELS = {
            "RTC_DTL.PROD_ID", "PRODUCT.PROD_CODE", "PROD_CLS.PROD_NAME", "RTC_DTL.QTY",
            "RTC_DTL.FNL_PRICE", "RTC_DTL.VAL", "RTC_DTL.DELIV_QTY", "RTC_DTL.RCV_QTY",
            "RTC_DTL.REMARKS"};

    public SalesReturnContractFrame() {
        masterDataSet.setColumns(columns(MASTER_MODELS));
        detailDataSet.setColumns(columns(DETAIL_MODELS));
        // Counts only visible columns, so hidden _ID columns leave no gaps in the grid.
        int shown = 0;
        for (Column column : masterDataSet.getColumns()) {
            if (column.getVisible() == 0) {
                continue;
            }
            JdbTextField field = new JdbTextField();
            field.setColumns(10);
            field.setEditable(false);
            field.setDataSet(masterDataSet);
            field.setColumnName(column.getColumnName());
            // Three label-field pairs per row: for shown = 4, x = 4 % 3 * 2 = 2 and y = 1, so the
            // label goes in grid column 2 and the field in column 3 of row 1.
            int x = shown % 3 * 2, y = shown++ / 3;
            masterPanel.add(new JLabel(column.getCaption()), new GridBagConstraints(x, y, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            // Only the field has weightx 1, so extra width goes to fields and labels keep their
            // size.
            masterPanel.add(field, new GridBagConstraints(x + 1, y, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
        }
        setTitle(DataModel.getDefault().getCaption("SRC"));
        pack();
    }

    /**
     * Builds one Column per model string, in order; "RTC.VENDEE_ID" is hidden while
     * "VENDEE.VENDEE_NUM" stays visible.
     */
    private static Column[] columns(String[] models) {
        Column[] columns = new Column[models.length];
        for (int i = 0; i < models.length; i++) {
            columns[i] = new Column();
            columns[i].setModel(models[i]);
            if (models[i].endsWith("_ID")) {
                columns[i].setVisible(0);
            }
        }
        return columns;
    }

    protected void checkPrivileges() throws Exception {
        // Only viewing is checked; insert, modify and delete are always off whatever the user's
        // rights.
        canView = SysUserPaHelper.validate(null, "SALES_RETURN_CONTRACT_VIEW", Global.UNKNOWN_ID, new VariantHolder<String>());
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /** Reads the entity's structure, so that every field the server sends has a column to land in. */
    protected Object prepareData() throws Exception {
        // entityClass and keyColumns must be set before the stub is made from entityClass.
        entityClass = SalesReturnContract.class;
        keyColumns = new String[] {"UNIT_ID", "SRC_NUM"};
        // Starts from four empty transient record sets, which getStructure fills in place.
        VariantHolder<Object> structure = new VariantHolder<Object>(buildDataStructure());
        VariantHolder<String> message = new VariantHolder<String>();
        EntityReadable entity = (EntityReadable) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(entityClass);
        // On failure the server's message becomes the RemoteException text.
        if (!entity.getStructure(structure, message)) {
            throw new RemoteException(message.value);
        }
        return structure.value;
    }

    /** Adds the header and line fields that no shown column carries, hidden (pickers read them). */
    protected void prepared(Object data) {
        // Only the first two sets, header and product lines, get columns; box lines and fees are
        // not added.
        RecordSet[] structure = (RecordSet[]) data;
        carry(masterDataSet, structure[0]);
        carry(detailDataSet, structure[1]);
    }

    private static void carry(StorageDataSet dataSet, RecordSet structure) {
        // Taken before buildMeta so that only columns appended by it are hidden: with 18 header
        // columns, appended ones start at index 18.
        int count = dataSet.getColumnCount();
        DataSetHelper.buildMeta(dataSet, structure, null);
        for (int i = count; i < dataSet.getColumnCount(); i++) {
            dataSet.getColumn(i).setVisible(0);
        }
    }

    /** SalesReturnContract.get fills 4 record sets: the contract, its product lines, its box lines and its application fees. */
    protected Object buildDataStructure() {
        // Length 4 matches the four record sets get fills.
        RecordSet[] sets = new RecordSet[4];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new TransientRecordSet();
        }
        return sets;
    }
}

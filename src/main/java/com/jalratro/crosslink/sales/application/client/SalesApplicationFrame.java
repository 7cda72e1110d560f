/*
 * A read-only screen for sales applications and their product lines. The constructor defines the
 * header and line columns from TABLE.COLUMN models and lays out one non-editable text field per
 * visible header column, three label/field pairs to a row. prepareData asks the server, through an
 * RMI stub over the session, for the entity's structure, starting from three empty record sets
 * made by buildDataStructure. prepared takes the array that prepareData returns and adds any
 * fields still missing as hidden columns of the header and line datasets. The privileges only ever
 * allow viewing.
 */
package com.jalratro.crosslink.sales.application.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.application.intf.SalesApplication;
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
 * Sales applications (SLA, keyed by owner unit and SLA_NUM) with their product lines, for viewing:
 * the import screen opens it on the application it made. Applications are resolved and allocated by
 * their own screens, so this screen only reads them.
 */
public class SalesApplicationFrame extends MasterDetailFrame {
    /** The header columns shown (TABLE.COLUMN models); the *_ID ones stay hidden. */
    private static final String[] MASTER_MODELS = {
            "SLA.UNIT_ID", "SLA.SLA_NUM", "PSX.DOC_DATE", "SLA.SLA_TYPE", "SLA.PSX_NUM",
            "PSX.VENDEE_ID", "VENDEE.VENDEE_NUM", "VENDEE.VENDEE_NAME", "PSX.DELIV_WAREH_ID",
            "DELIV_WAREH.DELIV_WAREH_NUM", "DELIV_WAREH.DELIV_WAREH_NAME", "PSX.REQD_DATE",
            "PSX.TTL_QTY", "PSX.TTL_VAL", "PSX.PROGRESS", "OPR.OPR_NAME", "PSX.OP_TIME", "PSX.REMARKS"};
    /** The product lines shown. */
    private static final String[] DETAIL_MODELS = {
            "PSX_DTL.PROD_ID", "PRODUCT.PROD_CODE", "PROD_CLS.PROD_NAME", "PSX_DTL.REQD_DATE",
            "PSX_DTL.QTY", "PSX_DTL.FNL_PRICE", "PSX_DTL.VAL", "PSX_DTL.REMARKS"};

    public SalesApplicationFrame() {
        masterDataSet.setColumns(columns(MASTER_MODELS));
        detailDataSet.setColumns(columns(DETAIL_MODELS));
        // shown counts only the visible columns, so the hidden *_ID columns leave no gap in the
        // grid.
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
            // Each visible column takes a label cell and a field cell, three pairs to a row. For
            // the fifth shown column (shown = 4), x = 4 % 3 * 2 = 2 and y = 4 / 3 = 1, so its
            // label sits in grid column 2 and its field in column 3 of row 1.
            int x = shown % 3 * 2, y = shown++ / 3;
            masterPanel.add(new JLabel(column.getCaption()), new GridBagConstraints(x, y, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            // Only the field gets horizontal weight 1, so extra width goes to the fields and the
            // labels keep their size.
            masterPanel.add(field, new GridBagConstraints(x + 1, y, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
        }
        setTitle(DataModel.getDefault().getCaption("SLA"));
        // pack runs after every field is added, so the frame is sized to the whole grid.
        pack();
    }

    /**
     * Builds one Column per model, in order. A model ending in _ID, such as PSX.VENDEE_ID, is
     * hidden, so the constructor gives it no field.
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
        // Viewing depends on SALES_APPLICATION_VIEW, checked against Global.UNKNOWN_ID; the holder
        // for the error message is not read. Insert, modify and delete are set to false, so no
        // edit is ever offered.
        canView = SysUserPaHelper.validate(null, "SALES_APPLICATION_VIEW", Global.UNKNOWN_ID, new VariantHolder<String>());
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /** Reads the entity's structure, so that every field the server sends has a column to land in. */
    protected Object prepareData() throws Exception {
        entityClass = SalesApplication.class;
        // UNIT_ID and SLA_NUM together identify one application.
        keyColumns = new String[] {"UNIT_ID", "SLA_NUM"};
        // The holder starts out with the three empty record sets, giving the server something to
        // fill. Its value after the call is what this method returns.
        VariantHolder<Object> structure = new VariantHolder<Object>(buildDataStructure());
        VariantHolder<String> message = new VariantHolder<String>();
        EntityReadable entity = (EntityReadable) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(entityClass);
        // A false return turns the server's message into a RemoteException, and preparation stops.
        if (!entity.getStructure(structure, message)) {
            throw new RemoteException(message.value);
        }
        return structure.value;
    }

    /** Adds the header and line fields that no shown column carries, hidden (pickers read them). */
    protected void prepared(Object data) {
        // Set 0 describes the header and set 1 the product lines; the third set, the box lines, is
        // not read here.
        RecordSet[] structure = (RecordSet[]) data;
        carry(masterDataSet, structure[0]);
        carry(detailDataSet, structure[1]);
    }

    private static void carry(StorageDataSet dataSet, RecordSet structure) {
        // count marks where the predefined columns end, so only the columns buildMeta appends get
        // hidden. For example, with 18 master columns before the call and 25 after it, columns 18
        // to 24 are hidden.
        int count = dataSet.getColumnCount();
        DataSetHelper.buildMeta(dataSet, structure, null);
        for (int i = count; i < dataSet.getColumnCount(); i++) {
            dataSet.getColumn(i).setVisible(0);
        }
    }

    /** SalesApplication.get fills 3 record sets: the application, its product lines and its box lines. */
    protected Object buildDataStructure() {
        RecordSet[] sets = new RecordSet[3];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new TransientRecordSet();
        }
        return sets;
    }
}

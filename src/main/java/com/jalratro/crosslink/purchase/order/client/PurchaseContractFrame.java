/*
 * Shows purchase contracts read-only in a master/detail frame. The constructor builds the header
 * and line columns from DataModel models and lays one non-editable text field for each visible
 * header column on masterPanel. prepareData fetches the entity's structure from the server through
 * an RMI stub of PurchaseContract, as the four-set array from buildDataStructure. prepared reads
 * the first two sets of that array and adds every field not already shown as a hidden column.
 * checkPrivileges allows viewing only and turns insert, modify and delete off.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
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
 * Purchase contracts (PUC, keyed by owner unit and PUC_NUM) with their product lines, for viewing
 * and picking: the import, order, costing and batch-adjust screens open it with show or select on a
 * condition. Contracts are made and changed by those screens and the contract generator, so this
 * screen only reads them (privilege PURCHASE_CONTRACT_VIEW).
 */
public class PurchaseContractFrame extends MasterDetailFrame {
    /** The header columns shown (TABLE.COLUMN models); the *_ID ones stay hidden. */
    private static final String[] MASTER_MODELS = {
            "PUC.UNIT_ID", "PUC.PUC_NUM", "PSC.DOC_DATE", "PUC.PUC_TYPE", "PSC.PSC_NUM",
            "PSC.VENDER_ID", "VENDER.VENDER_NUM", "VENDER.VENDER_NAME", "PSC.VDE_WAREH_ID",
            "VDE_WAREH.VDE_WAREH_NUM", "VDE_WAREH.VDE_WAREH_NAME", "PSC.REQD_DATE", "PSC.TTL_QTY",
            "PSC.TTL_VAL", "PSC.PROGRESS", "OPR.OPR_NAME", "PSC.OP_TIME", "PSC.REMARKS"};
    /** The product lines shown. */
    private static final String[] DETAIL_MODELS = {
            "PSC_DTL.PROD_ID", "PRODUCT.PROD_CODE", "PROD_CLS.PROD_NAME", "PSC_DTL.QTY",
            "PSC_DTL.FNL_PRICE", "PSC_DTL.VAL", "PSC_DTL.DELIV_QTY", "PSC_DTL.RCV_QTY",
            "PSC_DTL.REMARKS"};

    public PurchaseContractFrame() {
        masterDataSet.setColumns(columns(MASTER_MODELS));
        detailDataSet.setColumns(columns(DETAIL_MODELS));
        // shown counts only visible columns, so the hidden *_ID columns leave no gap in the grid.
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
            // Three label and field pairs fill each row, in grid columns 0-1, 2-3 and 4-5. For
            // example, the fifth visible column (shown 4) goes to x 2, y 1.
            int x = shown % 3 * 2, y = shown++ / 3;
            masterPanel.add(new JLabel(column.getCaption()), new GridBagConstraints(x, y, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            masterPanel.add(field, new GridBagConstraints(x + 1, y, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
        }
        setTitle(DataModel.getDefault().getCaption("PUC"));
        pack();
    }

    private static Column[] columns(String[] models) {
        Column[] columns = new Column[models.length];
        for (int i = 0; i < models.length; i++) {
            columns[i] = new Column();
            columns[i].setModel(models[i]);
            // Any model ending in _ID is hidden, such as PUC.UNIT_ID, PSC.VENDER_ID and
            // PSC_DTL.PROD_ID.
            if (models[i].endsWith("_ID")) {
                columns[i].setVisible(0);
            }
        }
        return columns;
    }

    protected void checkPrivileges() throws Exception {
        // Viewing is checked with Global.UNKNOWN_ID as the unit, and the message holder is never
        // read.
        canView = SysUserPaHelper.validate(null, "PURCHASE_CONTRACT_VIEW", Global.UNKNOWN_ID, new VariantHolder<String>());
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /** Reads the entity's structure, so that every field the server sends has a column to land in. */
    protected Object prepareData() throws Exception {
        entityClass = PurchaseContract.class;
        keyColumns = new String[] {"UNIT_ID", "PUC_NUM"};
        // The holder starts with the four empty sets from buildDataStructure, for getStructure to
        // fill.
        VariantHolder<Object> structure = new VariantHolder<Object>(buildDataStructure());
        VariantHolder<String> message = new VariantHolder<String>();
        EntityReadable entity = (EntityReadable) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(entityClass);
        // A refused read becomes a RemoteException carrying the server's message.
        if (!entity.getStructure(structure, message)) {
            throw new RemoteException(message.value);
        }
        return structure.value;
    }

    /** Adds the header and line fields that no shown column carries, hidden (pickers read them). */
    protected void prepared(Object data) {
        RecordSet[] structure = (RecordSet[]) data;
        // Only the header and product-line sets get columns; the box-line and cost sets are not
        // used here.
        carry(masterDataSet, structure[0]);
        carry(detailDataSet, structure[1]);
    }

    private static void carry(StorageDataSet dataSet, RecordSet structure) {
        // count is taken before buildMeta, so only the columns it adds are hidden, and the shown
        // columns keep their visibility.
        int count = dataSet.getColumnCount();
        DataSetHelper.buildMeta(dataSet, structure, null);
        for (int i = count; i < dataSet.getColumnCount(); i++) {
            dataSet.getColumn(i).setVisible(0);
        }
    }

    /** PurchaseContract.get fills 4 record sets: the contract, its product lines, its box lines and its applied costs. */
    protected Object buildDataStructure() {
        RecordSet[] sets = new RecordSet[4];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new TransientRecordSet();
        }
        return sets;
    }
}

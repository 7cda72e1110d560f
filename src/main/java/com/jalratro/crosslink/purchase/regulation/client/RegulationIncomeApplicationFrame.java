/*
 * Builds a read-only master/detail screen for regulation income applications. Fixed column lists
 * give the header and product-line data sets their shown fields, and the visible header columns
 * are laid out as label and field pairs. Access comes from a view privilege alone, with insert,
 * modify and delete always off. prepareData asks the server, through an RMI stub of the entity,
 * for its structure in three record sets. prepared expects the array prepareData returns and lets
 * the first two sets add further columns to the header and line data sets, hidden.
 */
package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.regulation.intf.RegulationIncomeApplication;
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
 * Regulation income applications (RIA, keyed by owner unit and RIA_NUM) with their product lines,
 * for viewing: the import screen opens it on the application it made. The goods balancing workflow
 * changes them, so this screen only reads them.
 */
public class RegulationIncomeApplicationFrame extends MasterDetailFrame {
    /** The header columns shown (TABLE.COLUMN models); the *_ID ones stay hidden. */
    private static final String[] MASTER_MODELS = {
            "RIA.UNIT_ID", "RIA.RIA_NUM", "GBA.DOC_DATE", "RIA.RIA_TYPE", "GBA.GBA_NUM",
            "GBA.SRC_UNIT_ID", "SRC_UNIT.SRC_UNIT_NUM", "SRC_UNIT.SRC_UNIT_NAME", "GBA.DELIV_WAREH_ID",
            "DELIV_WAREH.DELIV_WAREH_NUM", "DELIV_WAREH.DELIV_WAREH_NAME", "GBA.RCV_WAREH_ID",
            "RCV_WAREH.RCV_WAREH_NUM", "RCV_WAREH.RCV_WAREH_NAME", "GBA.TTL_QTY", "GBA.PROGRESS",
            "OPR.OPR_NAME", "GBA.OP_TIME", "GBA.REMARKS"};
    /** The product lines shown. */
    private static final String[] DETAIL_MODELS = {
            "GBA_DTL.PROD_ID", "PRODUCT.PROD_CODE", "PROD_CLS.PROD_NAME", "GBA_DTL.QTY",
            "GBA_DTL.REMARKS"};

    /**
     * Columns are set before the loop, so the visibility fixed by columns decides which header
     * fields get a text box.
     */
    public RegulationIncomeApplicationFrame() {
        masterDataSet.setColumns(columns(MASTER_MODELS));
        detailDataSet.setColumns(columns(DETAIL_MODELS));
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
            // Three label-and-field pairs fit in each row, each pair taking two grid columns; the
            // fifth shown column (shown is 4) lands at x 2, y 1. shown rises only for visible
            // columns, so hidden ones leave no gaps.
            int x = shown % 3 * 2, y = shown++ / 3;
            masterPanel.add(new JLabel(column.getCaption()), new GridBagConstraints(x, y, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            masterPanel.add(field, new GridBagConstraints(x + 1, y, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
        }
        setTitle(DataModel.getDefault().getCaption("RIA"));
        pack();
    }

    private static Column[] columns(String[] models) {
        Column[] columns = new Column[models.length];
        for (int i = 0; i < models.length; i++) {
            columns[i] = new Column();
            columns[i].setModel(models[i]);
            // Any model ending in _ID is hidden, so RIA.UNIT_ID and GBA.SRC_UNIT_ID stay out of
            // the panel while SRC_UNIT.SRC_UNIT_NUM shows.
            if (models[i].endsWith("_ID")) {
                columns[i].setVisible(0);
            }
        }
        return columns;
    }

    protected void checkPrivileges() throws Exception {
        // Only this privilege is checked, against Global.UNKNOWN_ID; the holder's text is not read
        // here.
        canView = SysUserPaHelper.validate(null, "REGULATION_INCOME_APPLICATION_VIEW", Global.UNKNOWN_ID, new VariantHolder<String>());
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /** Reads the entity's structure, so that every field the server sends has a column to land in. */
    protected Object prepareData() throws Exception {
        entityClass = RegulationIncomeApplication.class;
        keyColumns = new String[] {"UNIT_ID", "RIA_NUM"};
        // The holder starts with the three empty record sets from buildDataStructure for the
        // server to fill.
        VariantHolder<Object> structure = new VariantHolder<Object>(buildDataStructure());
        VariantHolder<String> message = new VariantHolder<String>();
        EntityReadable entity = (EntityReadable) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(entityClass);
        // A false return turns the server's message into a RemoteException, so the failure
        // surfaces with that text instead of a structure being returned.
        if (!entity.getStructure(structure, message)) {
            throw new RemoteException(message.value);
        }
        return structure.value;
    }

    /** Adds the header and line fields that no shown column carries, hidden (pickers read them). */
    protected void prepared(Object data) {
        // Only the first two record sets, header and product lines, add columns here; the third is
        // not used by this screen.
        RecordSet[] structure = (RecordSet[]) data;
        carry(masterDataSet, structure[0]);
        carry(detailDataSet, structure[1]);
    }

    private static void carry(StorageDataSet dataSet, RecordSet structure) {
        // The count is taken before buildMeta so the loop can treat every column at or past it as
        // added from the structure, while the fixed columns keep the visibility columns gave them.
        int count = dataSet.getColumnCount();
        DataSetHelper.buildMeta(dataSet, structure, null);
        for (int i = count; i < dataSet.getColumnCount(); i++) {
            dataSet.getColumn(i).setVisible(0);
        }
    }

    /** RegulationIncomeApplication.get fills 3 record sets: the application, its product lines and its box lines. */
    protected Object buildDataStructure() {
        // The size 3 matches the record sets get fills, and each starts empty.
        RecordSet[] sets = new RecordSet[3];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new TransientRecordSet();
        }
        return sets;
    }
}

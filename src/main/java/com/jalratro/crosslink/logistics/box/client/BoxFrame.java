/*
 * Sets up a read-only master-detail screen for boxes. The constructor defines the master and
 * detail columns by TABLE.COLUMN model and lays out a grid of read-only text fields bound to the
 * master data set, each labelled through modelOf. The MasterDetailFrame base then calls
 * checkPrivileges, prepareData and buildDataStructure. These give view-only rights, the Box entity
 * keyed by BOX_CODE, detail rows keyed by PROD_ID, and four empty record sets to be filled.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Shows boxes (the Box entity, keyed by BOX_CODE) with the products packed in them. Boxes are made
 * and changed by the box notes and tasks, so this screen only views them (privilege BOX_VIEW); the
 * receiving and delivering screens open it on a box with showByKey.
 */
public class BoxFrame extends MasterDetailFrame {
    /** The master columns as TABLE.COLUMN models; the ids the server sends along stay hidden. */
    private static final String[] MASTER_MODELS = {"BOX.BOX_CODE", "BOX.BXI_ENABLED", "BOX.PROD_CLS_ID",
        "PROD_CLS.PROD_CLS_CODE", "PROD_CLS.PROD_NAME", "BOX.PROD_ID", "PRODUCT.PROD_CODE", "BOX.COLOR_ID",
        "PRODUCT.EDITION", "BOX.EGN_STR", "SAT.SAT_NUM", "BOX.TTL_QTY", "BOX.PROGRESS", "OPR.OPR_NAME"};
    /**
     * Columns shown as labelled fields above the lists. Each name should match the end of a
     * MASTER_MODELS entry; otherwise modelOf falls back to BOX.<name> for its label.
     */
    private static final String[] FORM_COLUMNS = {"BOX_CODE", "PROD_CLS_CODE", "PROD_NAME", "PROD_CODE",
        "EDITION", "EGN_STR", "SAT_NUM", "TTL_QTY", "PROGRESS", "OPR_NAME"};

    public BoxFrame() {
        Column[] master = new Column[MASTER_MODELS.length];
        for (int i = 0; i < master.length; i++) {
            master[i] = new Column();
            master[i].setModel(MASTER_MODELS[i]);
            // The suffix test hides BOX.PROD_CLS_ID, BOX.PROD_ID and BOX.COLOR_ID but keeps
            // PROD_CLS.PROD_CLS_CODE, which ends in _CODE.
            if (MASTER_MODELS[i].endsWith("_ID")) {
                master[i].setVisible(0);
            }
        }
        masterDataSet.setColumns(master);
        String[] detailModels = {"BOX_DTL.PROD_ID", "PRODUCT.PROD_CODE", "PROD_CLS.PROD_NAME", "PRODUCT.EDITION",
            "BOX_DTL.QTY"};
        Column[] detail = new Column[detailModels.length];
        for (int i = 0; i < detail.length; i++) {
            detail[i] = new Column();
            detail[i].setModel(detailModels[i]);
            // Only the first detail column, BOX_DTL.PROD_ID, is hidden. It stays in the set
            // because prepareData names it as the detail key.
            detail[i].setVisible(i == 0 ? 0 : 1);
        }
        detailDataSet.setColumns(detail);
        for (int i = 0; i < FORM_COLUMNS.length; i++) {
            JdbTextField field = new JdbTextField();
            field.setDataSet(masterDataSet);
            field.setColumnName(FORM_COLUMNS[i]);
            field.setEditable(false);
            // Two label-field pairs go on each grid row. Item i goes to row i / 2, with its label
            // in column i % 2 * 2 and its field one column to the right. So item 3 (PROD_CODE)
            // sits in row 1, columns 2 and 3, and the ten items fill five rows. Only the fields
            // get horizontal weight.
            masterPanel.add(new JLabel(DataModel.getDefault().getLabel(modelOf(FORM_COLUMNS[i]))),
                new GridBagConstraints(i % 2 * 2, i / 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(2, 4, 2, 4), 0, 0));
            masterPanel.add(field, new GridBagConstraints(i % 2 * 2 + 1, i / 2, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0));
        }
        setTitle(DataModel.getDefault().getCaption("BOX"));
        pack();
    }

    /**
     * Returns the first model that ends in '.' plus the column. So PROD_NAME gives
     * PROD_CLS.PROD_NAME, while PROD_CODE does not match PROD_CLS.PROD_CLS_CODE.
     */
    private static String modelOf(String column) {
        for (int i = 0; i < MASTER_MODELS.length; i++) {
            if (MASTER_MODELS[i].endsWith("." + column)) {
                return MASTER_MODELS[i];
            }
        }
        return "BOX." + column;
    }

    protected void checkPrivileges() throws Exception {
        // Viewing needs BOX_VIEW, checked against Global.UNKNOWN_ID. Insert, modify and delete are
        // always off.
        canView = SysUserPaHelper.validate(null, "BOX_VIEW", Global.UNKNOWN_ID, new VariantHolder<String>());
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    protected Object prepareData() throws Exception {
        entityClass = Box.class;
        keyColumns = new String[] {"BOX_CODE"};
        detailKeyColumns.put(detailDataSet, new String[] {"PROD_ID"});
        return null;
    }

    /** Box.get fills four record sets: the box, its product lines, its assortment and its UIDs. */
    protected Object buildDataStructure() {
        return new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()};
    }
}

/*
 * Shows a read-only grid of product unique code transactions, each tied to a warehouse, a product
 * and a document, fetched through the ProductUIDTransaction entity. The setup follows
 * ProductUIDStockFrame: initialize builds the columns and empty color, edition, spec and brand
 * datasets, prepareData fetches their record sets, and prepared loads them and disables editing.
 * The grid adds document type, unit, number, time and quantity columns, and the key is the unique
 * code plus the document fields. checkPrivileges allows only viewing, under the
 * PRODUCT_UID_TRANSACTION_VIEW right.
 */
package com.jalratro.crosslink.product.uid.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.uid.intf.ProductUIDTransaction;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;

public class ProductUIDTransactionFrame extends SingleDataSetFrame {
    /**
     * Pick-list sources for the name columns; created empty in initialize and filled in prepared.
     */
    private StorageDataSet colorSet;
    private StorageDataSet editionSet;
    private StorageDataSet specSet;
    private StorageDataSet brandSet;

    public ProductUIDTransactionFrame() {
        try {
            // If initialize throws, the trace is printed and pack still runs, so the frame can
            // open with only part of its columns set up.
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    protected void initialize() throws Exception {
        // Each pick-list descriptor below is handed one of these dataset objects, so they must
        // exist before the columns are built.
        colorSet = new StorageDataSet();
        editionSet = new StorageDataSet();
        specSet = new StorageDataSet();
        brandSet = new StorageDataSet();

        Column column;

        column = new Column();
        column.setVisible(0);
        column.setModel("WAREH.WAREH_ID");
        Column column21 = new Column();
        column21.setModel("WAREH.WAREH_NUM");
        Column column22 = new Column();
        column22.setModel("WAREH.WAREH_NAME");
        Column column23 = new Column();
        column23.setVisible(0);
        column23.setModel("PRODUCT.PROD_ID");
        Column column24 = new Column();
        column24.setModel("PRODUCT.PROD_CODE");
        Column column25 = new Column();
        column25.setModel("PROD_CLS.PROD_NAME");
        Column column26 = new Column();
        column26.setVisible(0);
        column26.setModel("PROD_CLS.BRAND_ID");
        Column column27 = new Column();
        column27.setEditable(false);
        column27.setCalcType(3);
        // The row's BRAND_ID is matched against BRAND_ID in brandSet and that entry's BRAND_NAME
        // is shown.
        column27.setPickList(new PickListDescriptor(brandSet,
                new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"},
                new String[] {"BRAND_ID"}, "BRAND_NAME", true));
        column27.setModel("BRAND.BRAND_NAME");
        Column column28 = new Column();
        column28.setVisible(0);
        column28.setModel("PRODUCT.COLOR_ID");
        Column column29 = new Column();
        column29.setEditable(false);
        column29.setCalcType(3);
        column29.setPickList(new PickListDescriptor(colorSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        column29.setModel("COLOR.COLOR_NAME");
        Column column30 = new Column();
        column30.setVisible(0);
        column30.setModel("PRODUCT.EDITION");
        Column column31 = new Column();
        column31.setEditable(false);
        column31.setModel("SYS_CODE_DESC.EDITION_DESC");
        column31.setCalcType(3);
        // The row's EDITION is matched against CODE in editionSet, and DESCRIPTION is shown.
        column31.setPickList(new PickListDescriptor(editionSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EDITION"}, "DESCRIPTION", true));
        Column column32 = new Column();
        column32.setVisible(0);
        column32.setModel("PRODUCT.SPEC_ID");
        Column column33 = new Column();
        column33.setEditable(false);
        column33.setCalcType(3);
        column33.setPickList(new PickListDescriptor(specSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                new String[] {"SPEC_ID"}, "SPEC_NAME", true));
        column33.setModel("SPEC.SPEC_NAME");
        Column column34 = new Column();
        column34.setModel("PROD_UID_FILE.PROD_UID");
        Column column35 = new Column();
        column35.setModel("PROD_UID_TX.DOC_TYPE");
        Column column36 = new Column();
        column36.setVisible(0);
        // DOC_UNIT_ID has to be in the row because it is one of the key columns set in
        // prepareData.
        column36.setModel("PROD_UID_TX.DOC_UNIT_ID");
        Column column37 = new Column();
        column37.setModel("SYS_UNIT.UNIT_CODE");
        Column column38 = new Column();
        column38.setModel("PROD_UID_TX.DOC_NUM");
        Column column39 = new Column();
        column39.setModel("PROD_UID_TX.TX_TIME");
        Column column40 = new Column();
        column40.setModel("PROD_UID_TX.TX_QTY");
        // The id columns stay in the set because the pick lists and the key match on them.
        dataSet.setColumns(new Column[] {column, column21, column22, column23, column24, column25,
                           column26, column27, column28, column29, column30, column31, column32,
                           column33, column34, column35, column36, column37, column38, column39, column40});
        // The title is read from the data model's caption for PROD_UID_TX, not fixed here.
        setTitle(DataModel.getDefault().getCaption("PROD_UID_TX"));
        // Sizes the list to 30 row heights wide by 15 high; a row height of 20 gives 600 by 300
        // pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
                                                 listTable.getRowHeight() * 15));
    }

    protected Object prepareData() throws Exception {
        entityClass = ProductUIDTransaction.class;
        // The warehouse is not part of this key: a row is one unique code on one document, told
        // apart by document type, unit and number.
        keyColumns = new String[] {"PROD_UID","DOC_TYPE", "DOC_UNIT_ID", "DOC_NUM"};
        // prepared reads this array by index (0 colors, 1 editions, 2 specs, 3 brands), so both
        // sides must keep the same order.
        return new Object[] {
                ColorHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("EDITION"),
                SpecHelper.getRecordSet(),
                BrandHelper.getRecordSet()};
    }

    protected void prepared(Object value) {
        newAction.setEnabled(false);
        newButton.setVisible(false);

        saveAction.setEnabled(false);
        saveButton.setVisible(false);

        cancelAction.setEnabled(false);
        cancelButton.setVisible(false);
        // The component right after the cancel button in the toolbar is hidden as well.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
                setVisible(false);

        deleteAction.setEnabled(false);
        deleteButton.setVisible(false);

        // Besides hiding the buttons, the dataset itself is made read-only.
        dataSet.setEditable(false);

        Object[] rec = (Object[]) value;
        DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) rec[0]);
        DataSetHelper.loadFromRecordSet(editionSet, (RecordSet) rec[1]);
        DataSetHelper.loadFromRecordSet(specSet, (RecordSet) rec[2]);
        DataSetHelper.loadFromRecordSet(brandSet, (RecordSet)rec[3]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder message = new VariantHolder();
        // Only viewing depends on the user's right; insert, modify and delete are off for
        // everyone.
        canView = SysUserPaHelper.validate(null, "PRODUCT_UID_TRANSACTION_VIEW",
                                           Global.UNKNOWN_ID, message);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /**
     * No checks, since this frame allows no edits.
     */
    protected void validateData(ReadWriteRow readWriteRow, ReadRow readRow) throws
            Exception {
    }
}

/*
 * Provides a grid-based editor for IbcType records, built on SingleDataSetFrame, where each coded
 * IBC_TYPE field is held in a hidden code column and is edited through a visible description
 * column backed by a pick list. prepareData fetches three system-code record sets in a fixed index
 * order, and prepared reads them back by the same indexes to fill the lookup datasets that jbInit
 * wired into those pick lists. validateData rejects a row whose required field is empty before it
 * is saved. The product category column is filled by two inner listeners that share the
 * productCategoryRecord field: the custom editor sets it when a category is picked, and the change
 * listener uses it and then clears it.
 */
package com.jalratro.crosslink.internalbusiness.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * Holds key metadata, privileges and column layout for the IBC_TYPE entity; loading, saving and
 * grid behaviour come from SingleDataSetFrame and are configured through the protected fields set
 * below.
 */
public class IbcTypeFrame extends SingleDataSetFrame {
    /**
     * Lookup dataset for the DR_ROLE codes; only the DR_DIFF_JGD description pick list reads from
     * it.
     */
    private StorageDataSet drRoleSet;
    /**
     * Lookup dataset for the RQD_CTRL codes; only the RQD_CTRL description pick list uses it,
     * while RQD_CTRL_ALT uses booleanSet.
     */
    private StorageDataSet rqdCtrlSet;
    /**
     * Lookup dataset for the BOOLEAN codes, shared by every other description pick list, ACTIVE's
     * included.
     */
    private StorageDataSet booleanSet;

    /**
     * Category record picked in the custom editor, handed to the change listener so it need not
     * fetch the same category again; the listener always resets it to null after use.
     */
    private Record productCategoryRecord = null;

    /**
     * Builds the columns in jbInit before pack so that pack can use the preferred size jbInit
     * gives the list pane.
     */
    public IbcTypeFrame() {
        try {
            jbInit();
        } catch (Exception ex) {
            // A failure in jbInit is only printed, so the frame is still built, possibly with only
            // part of its columns.
            ex.printStackTrace();
        }
        advancedFilterModeEnabled = false;
        pack();
    }

    /**
     * Besides fetching lookup data, sets the entity metadata: IBC_TYPE is both the key and the
     * unique column, and refreshWhenOpened is switched on.
     */
    protected Object prepareData() throws Exception {
        entityClass = IbcType.class;
        keyColumns = new String[] { "IBC_TYPE" };
        uniqueColumns = new String[] { "IBC_TYPE" };
        refreshWhenOpened = true;

        // The index order BOOLEAN, RQD_CTRL, DR_ROLE is a contract with prepared, which reads the
        // array by position; reordering one without the other would fill the wrong pick lists.
        RecordSet result[] = new RecordSet[3];
        result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[1] = SysCodeHelper.getRecordSet("RQD_CTRL");
        result[2] = SysCodeHelper.getRecordSet("DR_ROLE");
        return result;
    }

    /**
     * Expects exactly the three-element RecordSet array from prepareData; any other param fails
     * the cast and throws a ClassCastException.
     */
    protected void prepared(Object param) {
        RecordSet result[] = (RecordSet[]) param;
        // Until these loads run, the lookup datasets are the empty StorageDataSets from jbInit, so
        // the pick lists have nothing to offer.
        DataSetHelper.loadFromRecordSet(booleanSet, result[0]);
        DataSetHelper.loadFromRecordSet(rqdCtrlSet, result[1]);
        DataSetHelper.loadFromRecordSet(drRoleSet, result[2]);
    }

    /**
     * Sets each of the four permission flags from its own privilege code, checked with a null
     * first argument and Global.UNKNOWN_ID.
     */
    protected void checkPrivileges() throws Exception {
        // One VariantHolder is reused for all four checks, and nothing in this method reads what
        // they leave in it.
        VariantHolder message = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "IBC_TYPE_VIEW",
                Global.UNKNOWN_ID, message);
        canInsert = SysUserPaHelper.validate(null, "IBC_TYPE_ADD",
                Global.UNKNOWN_ID, message);
        canModify = SysUserPaHelper.validate(null, "IBC_TYPE_MODIFY",
                Global.UNKNOWN_ID, message);
        canDelete = SysUserPaHelper.validate(null, "IBC_TYPE_DELETE",
                Global.UNKNOWN_ID, message);
    }

    /**
     * Checks the required fields in a fixed order and throws on the first empty one, so the user
     * is told about one missing field at a time. FIXED_UNIT_PRICE, SPL_ENABLED, SPL_ENABLED_ALT,
     * EXBL_RATE and PROD_CAT_ID are not checked and may be saved empty.
     */
    protected void validateData(ReadWriteRow displayRow, ReadRow masterRow)
            throws Exception {
        // IBC_TYPE and DESCRIPTION are visible plain columns, so the error names the same column
        // that is tested.
        if (displayRow.getString("IBC_TYPE").length() == 0) {
            throw new ColumnRequiredException(displayRow.getColumn("IBC_TYPE"),
                    listTable);
        }
        if (displayRow.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("DESCRIPTION"), listTable);
        }
        // From here on the test is on the hidden code column, but the exception names the matching
        // _DESC column, because the description column is the one the user can see and edit
        // through its pick list.
        if (displayRow.getString("DELIV_WAREH_REQD").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("DELIV_WAREH_REQD_DESC"), listTable);
        }
        if (displayRow.getString("RCV_WAREH_REQD").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("RCV_WAREH_REQD_DESC"), listTable);
        }
        // DR_DIFF_JGD takes its code from the DR_ROLE list, while its _ALT partner below takes a
        // BOOLEAN code.
        if (displayRow.getString("DR_DIFF_JGD").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("DR_DIFF_JGD_DESC"), listTable);
        }
        if (displayRow.getString("DR_DIFF_JGD_ALT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("DR_DIFF_JGD_ALT_DESC"), listTable);
        }
        if (displayRow.getString("MULTI_IMPL").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("MULTI_IMPL_DESC"), listTable);
        }
        if (displayRow.getString("MULTI_IMPL_ALT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("MULTI_IMPL_ALT_DESC"), listTable);
        }
        if (displayRow.getString("IMPL_BY_INS").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("IMPL_BY_INS_DESC"), listTable);
        }
        if (displayRow.getString("IMPL_BY_INS_ALT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("IMPL_BY_INS_ALT_DESC"), listTable);
        }
        if (displayRow.getString("IS_SPOT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("IS_SPOT_DESC"), listTable);
        }
        if (displayRow.getString("IS_SPOT_ALT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("IS_SPOT_ALT_DESC"), listTable);
        }
        // RQD_CTRL takes its code from the RQD_CTRL list; RQD_CTRL_ALT below takes a BOOLEAN code.
        if (displayRow.getString("RQD_CTRL").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("RQD_CTRL_DESC"), listTable);
        }
        if (displayRow.getString("RQD_CTRL_ALT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("RQD_CTRL_ALT_DESC"), listTable);
        }
        if (displayRow.getString("PLAN_CTRL").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("PLAN_CTRL_DESC"), listTable);
        }
        if (displayRow.getString("PLAN_CTRL_ALT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("PLAN_CTRL_ALT_DESC"), listTable);
        }
        if (displayRow.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("BXI_ENABLED_DESC"), listTable);
        }
        if (displayRow.getString("BXI_ENABLED_ALT").length() == 0) {
            throw new ColumnRequiredException(displayRow
                    .getColumn("BXI_ENABLED_ALT_DESC"), listTable);
        }

        // A row saved without an ACTIVE value gets "T" in its ACTIVE code column.
        if (displayRow.getString("ACTIVE").length() == 0) {
            displayRow.setString("ACTIVE", "T");
        }
    }

    /**
     * Creates the lookup datasets before any PickListDescriptor refers to them; they stay empty
     * until prepared fills them. The columns are then defined in hidden-code and
     * visible-description pairs, and the numbering jumps from column42 to column49.
     */
    private void jbInit() throws Exception {
        booleanSet = new StorageDataSet();
        rqdCtrlSet = new StorageDataSet();
        drRoleSet = new StorageDataSet();

        Column column0 = new Column();
        Column column1 = new Column();
        Column column2 = new Column();
        Column column3 = new Column();
        Column column4 = new Column();
        Column column5 = new Column();
        Column column6 = new Column();
        Column column7 = new Column();
        Column column8 = new Column();
        Column column9 = new Column();
        Column column10 = new Column();
        Column column11 = new Column();
        Column column12 = new Column();
        Column column13 = new Column();
        Column column14 = new Column();
        Column column15 = new Column();
        Column column16 = new Column();
        Column column17 = new Column();
        Column column18 = new Column();
        Column column19 = new Column();
        Column column20 = new Column();
        Column column21 = new Column();
        Column column22 = new Column();
        Column column23 = new Column();
        Column column24 = new Column();
        Column column25 = new Column();
        Column column26 = new Column();
        Column column27 = new Column();
        Column column28 = new Column();
        Column column29 = new Column();
        Column column30 = new Column();
        Column column31 = new Column();
        Column column32 = new Column();
        Column column33 = new Column();
        Column column34 = new Column();
        Column column35 = new Column();
        Column column36 = new Column();
        Column column37 = new Column();
        Column column38 = new Column();
        Column column39 = new Column();
        Column column40 = new Column();
        Column column41 = new Column();
        Column column42 = new Column();
        Column column49 = new Column();
        Column column50 = new Column();

        // The activeCaption header colour goes on IBC_TYPE and on every description column, but
        // not on DESCRIPTION, EXBL_RATE or the product category columns.
        column0.setHeaderForeground(SystemColor.activeCaption);
        column0.setModel("IBC_TYPE.IBC_TYPE");
        column1.setModel("IBC_TYPE.DESCRIPTION");
        // setVisible(0) hides the raw code; the user edits DELIV_WAREH_REQD through the
        // description column that follows.
        column2.setVisible(0);
        column2.setModel("IBC_TYPE.DELIV_WAREH_REQD");
        column3.setHeaderForeground(SystemColor.activeCaption);
        // The pick list finds the booleanSet row whose CODE matches, shows its DESCRIPTION, and
        // copies the chosen CODE into DELIV_WAREH_REQD. For example, picking the row with CODE "T"
        // stores "T" in the hidden column.
        column3.setPickList(new PickListDescriptor(booleanSet, new String[] {
                "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DELIV_WAREH_REQD" }, "DESCRIPTION", true));
        column3.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
        column4.setVisible(0);
        column4.setModel("IBC_TYPE.RCV_WAREH_REQD");
        column5.setHeaderForeground(SystemColor.activeCaption);
        column5.setPickList(new PickListDescriptor(booleanSet, new String[] {
                "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RCV_WAREH_REQD" }, "DESCRIPTION", true));
        column5.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
        column6.setVisible(0);
        column6.setModel("IBC_TYPE.DR_DIFF_JGD");
        column7.setHeaderForeground(SystemColor.activeCaption);
        // This is the only pick list that reads drRoleSet; the _ALT column right below it uses
        // booleanSet.
        column7.setPickList(new PickListDescriptor(drRoleSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DR_DIFF_JGD" }, "DESCRIPTION", true));
        column7.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
        column8.setVisible(0);
        column8.setModel("IBC_TYPE.DR_DIFF_JGD_ALT");
        column9.setHeaderForeground(SystemColor.activeCaption);
        column9.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DR_DIFF_JGD_ALT" }, "DESCRIPTION", true));
        column9.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");

        column10.setVisible(0);
        column10.setModel("IBC_TYPE.MULTI_IMPL");
        column11.setHeaderForeground(SystemColor.activeCaption);
        column11.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_IMPL" }, "DESCRIPTION", true));
        column11.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
        column12.setVisible(0);
        column12.setModel("IBC_TYPE.MULTI_IMPL_ALT");
        column13.setHeaderForeground(SystemColor.activeCaption);
        column13.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "MULTI_IMPL_ALT" }, "DESCRIPTION", true));
        column13.setModel("SYS_CODE_DESC.MULTI_IMPL_ALT_DESC");
        column14.setVisible(0);
        column14.setModel("IBC_TYPE.IMPL_BY_INS");
        column15.setHeaderForeground(SystemColor.activeCaption);
        column15.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "IMPL_BY_INS" }, "DESCRIPTION", true));
        column15.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");
        column16.setVisible(0);
        column16.setModel("IBC_TYPE.IMPL_BY_INS_ALT");
        column17.setHeaderForeground(SystemColor.activeCaption);
        column17.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "IMPL_BY_INS_ALT" }, "DESCRIPTION", true));
        column17.setModel("SYS_CODE_DESC.IMPL_BY_INS_ALT_DESC");
        column18.setVisible(0);
        column18.setModel("IBC_TYPE.IS_SPOT");
        column19.setHeaderForeground(SystemColor.activeCaption);
        column19.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "IS_SPOT" }, "DESCRIPTION", true));
        column19.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
        column20.setVisible(0);
        column20.setModel("IBC_TYPE.IS_SPOT_ALT");
        column21.setHeaderForeground(SystemColor.activeCaption);
        column21.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "IS_SPOT_ALT" }, "DESCRIPTION", true));
        column21.setModel("SYS_CODE_DESC.IS_SPOT_ALT_DESC");
        column22.setVisible(0);
        column22.setModel("IBC_TYPE.RQD_CTRL");
        column23.setHeaderForeground(SystemColor.activeCaption);
        // This is the only pick list that reads rqdCtrlSet; RQD_CTRL_ALT below it uses booleanSet.
        column23.setPickList(new PickListDescriptor(rqdCtrlSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RQD_CTRL" }, "DESCRIPTION", true));
        column23.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
        column24.setVisible(0);
        column24.setModel("IBC_TYPE.RQD_CTRL_ALT");
        column25.setHeaderForeground(SystemColor.activeCaption);
        column25.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RQD_CTRL_ALT" }, "DESCRIPTION", true));
        column25.setModel("SYS_CODE_DESC.RQD_CTRL_ALT_DESC");
        // FIXED_UNIT_PRICE and the SPL_ENABLED pair below follow the same code/description pattern
        // but are optional in validateData.
        column26.setVisible(0);
        column26.setModel("IBC_TYPE.FIXED_UNIT_PRICE");
        column27.setHeaderForeground(SystemColor.activeCaption);
        column27.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "FIXED_UNIT_PRICE" }, "DESCRIPTION", true));
        column27.setModel("SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC");
        column28.setVisible(0);
        column28.setModel("IBC_TYPE.SPL_ENABLED");
        column29.setHeaderForeground(SystemColor.activeCaption);
        column29.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SPL_ENABLED" }, "DESCRIPTION", true));
        column29.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");
        column30.setVisible(0);
        column30.setModel("IBC_TYPE.SPL_ENABLED_ALT");
        column31.setHeaderForeground(SystemColor.activeCaption);
        column31.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SPL_ENABLED_ALT" }, "DESCRIPTION", true));
        column31.setModel("SYS_CODE_DESC.SPL_ENABLED_ALT_DESC");
        // EXBL_RATE is a visible plain column with no pick list and no required check.
        column32.setModel("IBC_TYPE.EXBL_RATE");
        column33.setVisible(0);
        column33.setModel("IBC_TYPE.PLAN_CTRL");
        column34.setHeaderForeground(SystemColor.activeCaption);
        column34.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PLAN_CTRL" }, "DESCRIPTION", true));
        column34.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");
        column35.setVisible(0);
        column35.setModel("IBC_TYPE.PLAN_CTRL_ALT");
        column36.setHeaderForeground(SystemColor.activeCaption);
        column36.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PLAN_CTRL_ALT" }, "DESCRIPTION", true));
        column36.setModel("SYS_CODE_DESC.PLAN_CTRL_ALT_DESC");
        column37.setVisible(0);
        column37.setModel("IBC_TYPE.BXI_ENABLED");
        column38.setHeaderForeground(SystemColor.activeCaption);
        column38.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
        column38.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        column39.setVisible(0);
        column39.setModel("IBC_TYPE.BXI_ENABLED_ALT");
        column40.setHeaderForeground(SystemColor.activeCaption);
        column40.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "BXI_ENABLED_ALT" }, "DESCRIPTION", true));
        column40.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");

        // Makes the category ID column open a chooser through the custom edit listener, while the
        // change listener fills PROD_CAT_NAME and sets the ID to the one on the fetched record.
        column41.setCustomEditable(true);
        column41.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
        column41.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
        column41.setModel("IBC_TYPE.PROD_CAT_ID");
        // Read-only, because its value is written only by the change listener on PROD_CAT_ID.
        column42.setEditable(false);
        column42.setModel("PROD_CAT.PROD_CAT_NAME");

        // Hidden ACTIVE code; validateData puts in "T" when it is empty.
        column49.setModel("IBC_TYPE.ACTIVE");
        column49.setVisible(0);
        column50.setHeaderForeground(SystemColor.activeCaption);
        // A narrow width of 4 is set only for the ACTIVE description column.
        column50.setWidth(4);
        column50.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ACTIVE" }, "DESCRIPTION", true));
        column50.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        // Attaches all 45 columns in this order, hidden code columns included; none of column43 to
        // column48 are created, so none are listed.
        dataSet.setColumns(new Column[] { column0, column1, column2, column3,
                column4, column5, column6, column7, column8, column9, column10,
                column11, column12, column13, column14, column15, column16,
                column17, column18, column19, column20, column21, column22,
                column23, column24, column25, column26, column27, column28,
                column29, column30, column31, column32, column33, column34,
                column35, column36, column37, column38, column39, column40,
                column41, column42, column49, column50 });
        // Sizes the list pane in row-height units, 30 wide by 15 high; with a 20-pixel row height
        // that is 600 by 300 pixels, the size pack uses in the constructor.
        listTablePane.setPreferredSize(new Dimension(
                (listTable.getRowHeight() * 30), (listTable
                        .getRowHeight() * 15)));

        // The window title is the caption the default DataModel gives for IBC_TYPE.
        setTitle(DataModel.getDefault().getCaption("IBC_TYPE"));
    }

    /**
     * Opens a ProductCategoryFrame chooser and returns the picked category's PROD_CAT_ID as a
     * STRING Variant. It returns null when select returns null, so no record is stored in that
     * case.
     */
    private class DataSetProdCatIdColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            ProductCategoryFrame win = new ProductCategoryFrame();
            RecordSet productCategoryRecordSet;
            if ((productCategoryRecordSet = win.select(IbcTypeFrame.this,
                    false, false)) != null) {
                // Only the first record of the selection is used, even if more than one came back.
                // It is stored so the change listener, which runs on the value returned here, can
                // use it without fetching it again.
                productCategoryRecord = productCategoryRecordSet.getRecord(0);

                Variant ret = new Variant(Variant.STRING);
                ret.setString(productCategoryRecordSet.getRecord(0).getField(
                        "PROD_CAT_ID").getString());
                return ret;
            }
            return null;
        }
    }

    /**
     * Keeps PROD_CAT_ID and PROD_CAT_NAME consistent whenever the ID changes, whether it was
     * picked in the chooser or typed in.
     */
    private class DataSetProdCatIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // An empty ID clears the category name instead of looking one up.
            if (value.getString().toString().length() == 0) {
                dataSet.setAssignedNull("PROD_CAT_NAME");
            } else {
                // The stored record is reused only when its ID equals the new value. For example,
                // after picking "A1" in the chooser the IDs match and nothing is fetched, while
                // typing "B2" with nothing stored calls ProductCategoryHelper.get("B2").
                if (productCategoryRecord == null
                        || !productCategoryRecord.getField("PROD_CAT_ID")
                                .getString().equals(value.getString()))
                    productCategoryRecord = ProductCategoryHelper.get(value
                            .getString());
                // The value being validated is replaced with the record's own ID, so the stored ID
                // is the one the name was read from.
                value.setString(productCategoryRecord
                        .getField("PROD_CAT_ID").getString());
                dataSet.setString("PROD_CAT_NAME", productCategoryRecord
                        .getField("PROD_CAT_NAME").getString());
                // Clearing the stored record makes the next typed value start its own lookup
                // instead of reusing an earlier pick.
                productCategoryRecord = null;
            }
        }
    }
}

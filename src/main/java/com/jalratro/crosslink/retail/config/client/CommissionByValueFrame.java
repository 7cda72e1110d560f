/*
 * Lets the user keep a commission rate for each product category, with "*" as a catch-all entry.
 * The frame loads nothing in advance. Instead, a change listener on the category id column checks
 * each typed id against the remote ProductCategory service and fills in the category name. A
 * custom-edit listener and a filter-condition picker both open a ProductCategoryFrame chooser. Row
 * validation then requires a category id and a non-negative rate.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.retail.config.intf.CommissionByValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.text.MessageFormat;

public class CommissionByValueFrame extends SingleDataSetFrame {
    public CommissionByValueFrame() {
        try {
            this.initLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
    }

    /**
     * Only sets the entity and the key and unique columns; returning null means there is nothing
     * for prepared to load.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = CommissionByValue.class;
        this.keyColumns = new String[] {"PROD_CAT_ID"};
        this.uniqueColumns = new String[] {"PROD_CAT_ID"};
        return null;
    }

    protected void prepared(Object data) {
    }

    /**
     * Each flag is checked against its own COMMISSION_BY_VALUE_* privilege code, sharing one
     * holder that is not read afterwards.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder holder = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null, "COMMISSION_BY_VALUE_VIEW", Global.UNKNOWN_ID, holder);
        this.canInsert = SysUserPaHelper.validate(null, "COMMISSION_BY_VALUE_ADD", Global.UNKNOWN_ID, holder);
        this.canModify = SysUserPaHelper.validate(null, "COMMISSION_BY_VALUE_MODIFY", Global.UNKNOWN_ID, holder);
        this.canDelete = SysUserPaHelper.validate(null, "COMMISSION_BY_VALUE_DELETE", Global.UNKNOWN_ID, holder);
    }

    /**
     * An empty category id or a missing or negative rate fails. signum accepts zero, so a rate of
     * 0 is valid and -1 is reported against CMS_RATE.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        if (row.getString("PROD_CAT_ID").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PROD_CAT_ID"), this.listTable);
        } else if (row.isNull("CMS_RATE") || row.getBigDecimal("CMS_RATE").signum() < 0) {
            throw new ColumnRequiredException(row.getColumn("CMS_RATE"), this.listTable);
        }
    }

    private void initLayout() throws Exception {
        Column categoryIdColumn = new Column();
        categoryIdColumn.setModel("CMS_VAL.PROD_CAT_ID");
        // Typing an id runs DataSetProdCatIdColumnChangeListener, which looks the id up remotely
        // and writes both id and name into the row.
        categoryIdColumn.addColumnChangeListener(new CommissionByValueFrame.DataSetProdCatIdColumnChangeListener());
        categoryIdColumn.addColumnCustomEditListener(new CommissionByValueFrame.DataSetProdCatIdColumnCustomEditListener());
        // Enables the custom-edit hook so the id cell can open the category chooser handled by
        // DataSetProdCatIdColumnCustomEditListener.
        categoryIdColumn.setCustomEditable(true);
        categoryIdColumn.setHeaderForeground(SystemColor.activeCaption);
        Column categoryNameColumn = new Column();
        categoryNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        // Read-only because its value is only written by the id column's change listener.
        categoryNameColumn.setEditable(false);
        Column rateColumn = new Column();
        rateColumn.setModel("CMS_VAL.CMS_RATE");
        rateColumn.setHeaderForeground(SystemColor.activeCaption);
        this.dataSet.setColumns(new Column[] {categoryIdColumn, categoryNameColumn, rateColumn});
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CONFIGURER_OF"), DataModel.getDefault().getCaption("CMS_VAL")));
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 20, this.listTable.getRowHeight() * 15));
    }

    /**
     * Attaches a picker to the PROD_CAT_ID filter condition that opens the category chooser.
     * Several picked categories give a String array of their ids, for example three picks give a
     * String[3]; one pick gives a single String. A cancelled chooser returns false and leaves the
     * holder untouched.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {"PROD_CAT_ID"}, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
                Object picked = null;
                RecordSet categories;
                if (item.name.equals("PROD_CAT_ID")) {
                    categories = (new ProductCategoryFrame()).select(CommissionByValueFrame.this, true, true);
                    if (categories != null) {
                        int recordCount = categories.recordCount();
                        if (recordCount > 1) {
                            String[] ids = new String[recordCount];

                            for(int i = 0; i < recordCount; ++i) {
                                ids[i] = categories.getRecord(i).getField("PROD_CAT_ID").getString();
                            }

                            picked = ids;
                        } else {
                            picked = categories.getRecord(0).getField("PROD_CAT_ID").getString();
                        }
                    }
                }

                if (picked != null) {
                    holder.value = picked;
                }

                return picked != null;
            }
        });
    }

    private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
        private DataSetProdCatIdColumnCustomEditListener() {
        }

        /**
         * Opens the category chooser with the third flag false, unlike the condition picker. It
         * returns the first selected id as a STRING Variant for the cell, or null when nothing was
         * chosen.
         */
        public Variant customEdit(DataSet set, Column column) {
            ProductCategoryFrame frame = new ProductCategoryFrame();
            RecordSet selected = null;
            Object unused = null;
            if ((selected = frame.select(CommissionByValueFrame.this, true, false)) != null) {
                Variant variant;
                (variant = new Variant(Variant.STRING)).setString(selected.getRecord(0).getField("PROD_CAT_ID").getString());
                return variant;
            } else {
                return null;
            }
        }
    }

    private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {
        private DataSetProdCatIdColumnChangeListener() {
        }

        /**
         * A real id is fetched through a ProductCategory stub. The row then receives the server's
         * id and name, so what is stored is the record the server returned. A false result or any
         * other exception becomes a DataAwareException of INVALID_VALUE tied to this column and
         * the list table.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (value.getString().length() != 0 && !value.getString().equals("*")) {
                ProductCategory category = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ProductCategory.class);
                VariantHolder categoryHolder = new VariantHolder();
                categoryHolder.value = new TransientRecordSet();
                VariantHolder errorHolder = new VariantHolder();

                try {
                    if (!category.get(value.getString(), categoryHolder, errorHolder)) {
                        throw new Exception((String)errorHolder.value);
                    }

                    RecordSet categories = (RecordSet)categoryHolder.value;
                    set.setString("PROD_CAT_ID", categories.getRecord(0).getField("PROD_CAT_ID").getString());
                    set.setString("PROD_CAT_NAME", categories.getRecord(0).getField("PROD_CAT_NAME").getString());
                } catch (Exception e) {
                    throw new DataAwareException(DataAwareException.INVALID_VALUE, e.getMessage(), column, CommissionByValueFrame.this.listTable);
                }
            } else {
                // empty or "*" falls back to the "*" entry unless one already exists
                DataSetView view = CommissionByValueFrame.this.dataSet.cloneDataSetView();
                DataRow locateRow = new DataRow(view, "PROD_CAT_ID");
                locateRow.setString("PROD_CAT_ID", "*");
                // If the view holds no row with "*", an empty entry becomes "*". If such a row
                // already exists, an empty value stays empty and validateData later rejects it.
                if (view.isOpen() && (view.isEmpty() || !view.locate(locateRow, Locate.FIRST))) {
                    CommissionByValueFrame.this.dataSet.setString("PROD_CAT_ID", "*");
                }
            }

        }
    }
}

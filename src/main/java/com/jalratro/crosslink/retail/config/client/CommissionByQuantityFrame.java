/*
 * Edits quantity commission values for product categories, one row per PROD_CAT_ID, and shows each
 * category's name read-only beside it. The protected hooks name the entity and key columns, set
 * the view, add, modify and delete rights from user privileges, and reject rows that have no
 * category or have a missing or negative CMS_VAL. When a category id is typed, it is checked
 * against the remote ProductCategory service, which also supplies the name. A blank entry or "*"
 * is handled as a wildcard row. The column's custom editor and the PROD_CAT_ID query condition
 * both let the user choose categories in a ProductCategoryFrame.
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
import com.jalratro.crosslink.retail.config.intf.CommissionByQuantity;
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

/**
 * 按销售数量提比表框架类
 * 
 */
public class CommissionByQuantityFrame extends SingleDataSetFrame {
    /**
	 * 构造器
	 * 
	 */
	public CommissionByQuantityFrame() {
        // A failure in initColumns is only printed, and pack() still runs with whatever columns
        // were set up.
        try {
            initColumns();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    protected Object prepareData() throws Exception {
        entityClass = CommissionByQuantity.class;

        // PROD_CAT_ID serves as both key and unique column, so each category is meant to have at
        // most one commission row.
        keyColumns = new String[] {
            "PROD_CAT_ID"};
        uniqueColumns = new String[] {
            "PROD_CAT_ID"};

        // No prepared data is produced, and prepared() ignores what it receives.
        return null;
    }

    protected void prepared(Object preparedData) {
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder<String> errorHolder = new VariantHolder<String>();

        // Each of the four flags comes from its own privilege code; errorHolder is shared by all
        // four calls and is never read afterwards.
        canView = SysUserPaHelper.validate(null, "COMMISSION_BY_QUANTITY_VIEW",
                                           Global.UNKNOWN_ID, errorHolder);

        canInsert = SysUserPaHelper.validate(null,
                                             "COMMISSION_BY_QUANTITY_ADD",
                                             Global.UNKNOWN_ID, errorHolder);
        canModify = SysUserPaHelper.validate(null,
                                             "COMMISSION_BY_QUANTITY_MODIFY",
                                             Global.UNKNOWN_ID, errorHolder);
        canDelete = SysUserPaHelper.validate(null,
                                             "COMMISSION_BY_QUANTITY_DELETE",
                                             Global.UNKNOWN_ID, errorHolder);
    }

    protected void validateData(ReadWriteRow row, ReadRow origRow) throws
            Exception {
        // An empty category id counts as missing, while the wildcard "*" passes this check.
        if (row.getString("PROD_CAT_ID").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PROD_CAT_ID"),listTable);
        }
        // A negative value, fractions such as -0.5 included, is refused.
        if (row.isNull("CMS_VAL") ||
            (row.getBigDecimal("CMS_VAL").signum() < 0)) {
            throw new ColumnRequiredException(row.getColumn("CMS_VAL"),listTable);
        }
    }

    /**
     * 初始化数据集栏位
     * @throws Exception
     */
    private void initColumns() throws Exception {
        Column column;

        column = new Column();
        column.setModel("CMS_QTY.PROD_CAT_ID");
        // Custom editing turns on the category picker, and the change listener checks values typed
        // by hand.
        column.setCustomEditable(true);
        column.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
        column.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
        column.setHeaderForeground(SystemColor.activeCaption);

        Column column1 = new Column();
        column1.setModel("PROD_CAT.PROD_CAT_NAME");
        // Read-only because the change listener fills PROD_CAT_NAME from the service.
        column1.setEditable(false);
        Column column2 = new Column();
        column2.setModel("CMS_QTY.CMS_VAL");
        column2.setHeaderForeground(SystemColor.activeCaption);
        dataSet.setColumns(new Column[] {
                           column,column1, column2});

        setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "CONFIGURER_OF"),
                                      DataModel.getDefault().getCaption(
                "CMS_QTY")));
        // The list's preferred size scales with row height; e.g. 16-pixel rows give a 320 by 240
        // pane.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 20,
                                                     listTable.getRowHeight() * 15));
    }

    /**
     * 数据集栏位产品类别标识改变侦听器类
     */
    private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // The check is skipped while data is loading, so rows already stored are not sent to
            // the service again.
            if (loading) {
                return;
            }

            // Blank or "*" becomes "*" only when no row in a cloned view of the data already holds
            // "*". Otherwise the typed value is kept, and a blank is later refused by
            // validateData.
            if (newValue.getString().length() == 0 ||
                newValue.getString().equals("*")) {
                DataSetView tempDSV = dataSet.cloneDataSetView();
                DataRow lookupRow = new DataRow(tempDSV, "PROD_CAT_ID");
                lookupRow.setString("PROD_CAT_ID", "*");

                if (tempDSV.isOpen()) {
                    if (tempDSV.isEmpty() || !tempDSV.locate(lookupRow, Locate.FIRST)) {
                        dataSet.setString("PROD_CAT_ID", "*");
                    }
                }

                return;
            }

            // A fresh remote stub is built on the default consumer's session each time a value is
            // checked.
            ProductCategory pc = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                          .newStub(ProductCategory.class);

            VariantHolder<Object> rsh = new VariantHolder<Object>();
            rsh.value = new TransientRecordSet();
            VariantHolder<String> errorHolder = new VariantHolder<String>();

            try {
                if (!pc.get(newValue.getString(), rsh, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }

                RecordSet rs = (RecordSet) rsh.value;
                // Only the first returned record is used; both the id and the name are written
                // back as the service returns them.
                dataSet.setString("PROD_CAT_ID",
                                      rs.getRecord(0).getField("PROD_CAT_ID").
                                      getString());
                dataSet.setString("PROD_CAT_NAME",
                                      rs.getRecord(0).getField("PROD_CAT_NAME").
                                      getString());

            } catch (Exception ex) {
                // Any failure, including an unknown id, is rethrown as an INVALID_VALUE error
                // carrying the service's message, which refuses the edit.
                throw new DataAwareException(DataAwareException.INVALID_VALUE,
                                             ex.getMessage(),
                                             column,listTable);
            }
        }
    }

    /**
     * 数据集栏位产品类别标识订制侦听器类
     */
    private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column)  {
            Variant tempVariant = null;       
            ProductCategoryFrame pcf = new ProductCategoryFrame();
            // Only the first chosen record's id is returned; when the dialog returns no record
            // set, null is returned.
            RecordSet rs = pcf.select(CommissionByQuantityFrame.this, true, false);
            
            if (rs != null) {
                tempVariant = new Variant(Variant.STRING);
                tempVariant.setString(rs.getRecord(0).getField("PROD_CAT_ID").getString());
                return tempVariant;
            }
            return null;
      }
   }
   
    /**
     * 为查询条件绑定产品类别选择器
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(
                conditionItems,new String[]{"PROD_CAT_ID"},
                new ConditionValuePickable() {

            public boolean pick(ConditionItem conditionItem,
                                VariantHolder<Object> valueHolder) {
                Object value = null;
                RecordSet rs;
                if (conditionItem.name.equals("PROD_CAT_ID")) {
                    ProductCategoryFrame pcf = new ProductCategoryFrame();
                    // Several chosen categories become a String array, e.g. three records give
                    // three ids, while a single choice becomes a plain String.
                    rs = pcf.select(CommissionByQuantityFrame.this, true,true);
                    if (rs != null) {
                        int cnt = rs.recordCount();
                        if (cnt > 1) {
                          String ids[] = new String[cnt];
                          for (int i = 0; i < cnt; i++) {
                              ids[i] = rs.getRecord(i).
                              getField("PROD_CAT_ID").getString();
                          }

                          value = ids;
                        }
                        else {
                          value = rs.getRecord(0).
                              getField("PROD_CAT_ID").getString();
                        }
                    }
                }

                // For any other condition name, or when nothing is chosen, valueHolder is left
                // untouched and false is returned.
                if (value != null) {
                    valueHolder.value = value;
                }

                return (value != null);
            }
        });
    }
}

/*
 * Edits initial unit costs, keyed by cost group and product class, through the StockCostInitialize
 * entity. prepareData fetches cost groups and brands, and prepared loads them into local datasets
 * that serve as pick-list sources. Product class codes are entered either through a selection
 * dialog (custom edit) or by typing. A change listener then resolves the code to a product class
 * record and copies its id, name and brand id into the row. The two listeners share
 * selectedProdClass, so a record chosen in the dialog is reused and no second lookup is needed.
 */
package com.jalratro.crosslink.finance.initialization.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.document.client.CostGroupHelper;
import com.jalratro.crosslink.finance.initialization.intf.StockCostInitialize;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.text.MessageFormat;

public class StockCostInitializeFrame
        extends SingleDataSetFrame {
    /**
     * Pick-list source for cost group names, filled in prepared.
     */
    private StorageDataSet costGroupDataSet;
    /**
     * Pick-list source for brand names, filled in prepared.
     */
    private StorageDataSet brandDataSet;
    /**
     * Record chosen in the product class dialog, kept for the change listener; that listener
     * reuses it when the code matches and then resets it to null.
     */
    private Record selectedProdClass = null;

    public StockCostInitializeFrame() {
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    private void initComponents() throws Exception {
        costGroupDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();

        Column costGrpId = new Column();
        costGrpId.setModel("STK_COST_I.COST_GRP_ID");
        costGrpId.setVisible(0);
        Column costGrpName = new Column();
        costGrpName.setModel("COST_GRP.COST_GRP_NAME");
        // Shows the COST_GRP_NAME whose COST_GRP_ID matches the row's COST_GRP_ID.
        costGrpName.setPickList(new PickListDescriptor(costGroupDataSet,
                new String[] {
                        "COST_GRP_ID"
        },
                new String[] {
                        "COST_GRP_NAME"
        }, new String[] {
                "COST_GRP_ID"
        },
                "COST_GRP_NAME", true));
        Column prodClsId = new Column();
        prodClsId.setVisible(0);
        prodClsId.setModel("STK_COST_I.PROD_CLS_ID");
        Column prodClsCode = new Column();
        // Custom editing lets the selection dialog supply the code; the change listener still
        // validates every new value, whether picked or typed.
        prodClsCode.setCustomEditable(true);
        prodClsCode.addColumnCustomEditListener(new
                DetailDataSetProdClsCodeColumnCustomEditListener());
        prodClsCode.addColumnChangeListener(new
                DetailDataSetProdClsCodeColumnChangeListener());
        prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        Column prodName = new Column();
        // Filled only by the change listener from the resolved product class.
        prodName.setEditable(false);
        prodName.setModel("PROD_CLS.PROD_NAME");
        Column brandId = new Column();
        brandId.setVisible(0);
        brandId.setModel("PROD_CLS.BRAND_ID");
        Column brandName = new Column();
        brandName.setEditable(false);
        // lookup calculation type
        brandName.setCalcType(3);
        // Resolves BRAND_NAME from the row's BRAND_ID, which the change listener sets.
        brandName.setPickList(new PickListDescriptor(brandDataSet,
                new String[] {
                        "BRAND_ID"
        },
                new String[] {
                        "BRAND_NAME"
        }, new String[] {
                "BRAND_ID"
        },
                "BRAND_NAME", true));
        brandName.setModel("BRAND.BRAND_NAME");
        Column unitCost = new Column();
        unitCost.setModel("STK_COST_I.UNIT_COST");

        dataSet.setColumns(new Column[] {
                costGrpId,
                costGrpName,
                prodClsId,
                prodClsCode,
                prodName,
                brandId,
                brandName,
                unitCost
        });

        // The STK_COST caption is passed as argument {0} of the INITIALIZE_OBJECT caption pattern.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "INITIALIZE_OBJECT"),
                DataModel.getDefault().getCaption("STK_COST")));
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
                listTable.getRowHeight() * 15));
    }

    protected Object prepareData() throws Exception {
        this.entityClass = StockCostInitialize.class;
        // Declares the cost group and product class code pair as the row's unique key.
        this.uniqueColumns = new String[] {
                "COST_GRP_ID", "PROD_CLS_CODE"
        };
        // Index 0 holds cost groups and index 1 holds brands; prepared reads them in that order.
        Object[] ret = new Object[] {
                CostGroupHelper.getRecordSet(),
                BrandHelper.getRecordSet()
        };
        return ret;
    }

    protected void prepared(Object data) {
        Object[] dses = (Object[])data;
        DataSetHelper.loadFromRecordSet(costGroupDataSet, (RecordSet)dses[0]);
        DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet)dses[1]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder reason = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "STOCK_COST_INITIALIZE",
                                           Global.UNKNOWN_ID, reason);
        // Every write right follows the single STOCK_COST_INITIALIZE view check.
        canInsert = canView;
        canModify = canView;
        canDelete = canView;
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        if (row.isNull("COST_GRP_ID")) {
            // A missing cost group defaults to Global.GLOBAL_ID instead of being rejected, and
            // this happens before the required checks below.
            row.setBigDecimal("COST_GRP_ID", Global.GLOBAL_ID);
        }
        if (row.isNull("PROD_CLS_ID")) {
            // PROD_CLS_ID is hidden, so the error points at the editable PROD_CLS_CODE column.
            throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                                              listTable);
        }
        if (row.isNull("UNIT_COST")) {
            throw new ColumnRequiredException(row.getColumn("UNIT_COST"),
                                              listTable);
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            Variant varProdClsCode = null;

            // Only the first selected record is used, and the method returns null when the dialog
            // yields nothing.
            RecordSet selectProdClsCodes = ProductClassSelectDialog.
                    select(StockCostInitializeFrame.this,
                           null, false, false);
            if (selectProdClsCodes != null) {
                // Cached so the change listener can skip a server lookup for this same code.
                selectedProdClass = selectProdClsCodes.getRecord(0);
                varProdClsCode = new Variant(Variant.STRING);
                varProdClsCode.setString(selectedProdClass.getField(
                        "PROD_CLS_CODE").
                                         getString());
            }
            return varProdClsCode;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant prodClsCode) throws
                Exception {

            String varCostCenterCode = prodClsCode.getString();
            // Clearing the code also clears the id, name and brand id copied from the previous
            // product class.
            if (varCostCenterCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("BRAND_ID");
            } else {
                // A lookup runs only when nothing is cached or the cached code differs, for
                // example when the code was typed by hand.
                if (selectedProdClass == null ||
                    !selectedProdClass.getField("PROD_CLS_CODE").getString().
                    equals(varCostCenterCode)) {
                    VariantHolder selectedRecordSets = new VariantHolder();
                    // The holder is seeded with a two-slot array; on success the first record of
                    // slot 0 is taken as the product class.
                    selectedRecordSets.value = new RecordSet[] {
                            new TransientRecordSet(), null
                    };

                    VariantHolder reason = new VariantHolder();
                    if (ProductClassHelper.get(varCostCenterCode, true,
                                               StockCostInitializeFrame.this,
                                               selectedRecordSets, reason)) {
                        RecordSet[] recordSets = (RecordSet[])
                                selectedRecordSets.
                                value;
                        selectedProdClass = recordSets[0].getRecord(0);

                        // Replaces the entered text with the code stored in the found record.
                        prodClsCode.setString(selectedProdClass.getField(
                                "PROD_CLS_CODE").getString());
                    } else {
                        // A failed lookup throws with the helper's reason, which rejects the new
                        // code.
                        throw new Exception((String)reason.value);
                    }
                }
                dataSet.setBigDecimal("PROD_CLS_ID",
                                      selectedProdClass.
                                      getField("PROD_CLS_ID").
                                      getNumber());
                dataSet.setString("PROD_NAME", selectedProdClass.getField(
                        "PROD_NAME").getString()); //Update prod class name.
                // Setting BRAND_ID lets the brandName lookup column show the brand.
                dataSet.setString("BRAND_ID", selectedProdClass.getField("BRAND_ID").getString());
                // The cache is cleared so a later edit of another row cannot reuse this record.
                selectedProdClass = null;
            }
        }
    }
}

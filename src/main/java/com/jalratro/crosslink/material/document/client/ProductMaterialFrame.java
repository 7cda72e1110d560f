/*
 * Shows BOM material calculation rows in a read-only list window, together with their BOM,
 * product, category, material and quantity columns, all in one dataset. buildUi defines the
 * columns and three lookup datasets, which serve as pick lists that turn ids and codes into names
 * and descriptions. prepareData reads the PRODUCT_BOM_MAPPING_FIELD parameter and fetches three
 * code record sets, and prepared receives that result. prepared loads the lookup datasets and
 * parses the parameter to decide which product columns become visible, which category level is
 * kept and which schema the filter panel uses. checkPrivileges allows viewing only.
 */
package com.jalratro.crosslink.material.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.document.intf.ProductMaterial;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

public class ProductMaterialFrame extends SingleDataSetFrame {

    /**
     * These lookup datasets stay empty until prepared loads them, and the pick lists built in
     * buildUi read from them.
     */
    private StorageDataSet materialSourceDataSet;
    private StorageDataSet productCategoryDataSet;
    private StorageDataSet bomQuantityBaseDataSet;
    /**
     * prepareData stores the raw parameter here and prepared parses it; null or empty means no
     * mapping entries, so no product columns are switched on.
     */
    private String bomMappingField;

    public ProductMaterialFrame() {
        this.setBounds(0, 0, 500, 375);
        // pack runs after buildUi so the window takes its size from the list pane's preferred size
        // rather than the 500 by 375 bounds.
        this.buildUi();
        this.pack();
    }

    private void buildUi() {
        this.materialSourceDataSet = new StorageDataSet();
        this.productCategoryDataSet = new StorageDataSet();
        this.bomQuantityBaseDataSet = new StorageDataSet();

        // prepared can switch a column given visibility 0 here to 1 when the mapping parameter
        // names it; columns with no setVisible call keep their default.
        Column bomUnitIdColumn = new Column();
        bomUnitIdColumn.setModel("BOM.UNIT_ID");
        bomUnitIdColumn.setVisible(0);

        Column bomIdColumn = new Column();
        bomIdColumn.setModel("BOM.BOM_ID");
        bomIdColumn.setWidth(8);
        bomIdColumn.setVisible(0);

        Column bomNumColumn = new Column();
        bomNumColumn.setModel("BOM.BOM_NUM");

        Column descriptionColumn = new Column();
        descriptionColumn.setModel("BOM.DESCRIPTION");

        Column prodCatIDColumn = new Column();
        prodCatIDColumn.setModel("PSC.PROD_CAT_ID");
        prodCatIDColumn.setVisible(0);

        Column prodCatNameColumn = new Column();
        prodCatNameColumn.setCalcType(3);
        // Matches PROD_CAT_ID against productCategoryDataSet and takes PROD_CAT_NAME, so only ids
        // that survive the level filter in prepared resolve to a name.
        prodCatNameColumn.setPickList(new PickListDescriptor(productCategoryDataSet, new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        prodCatNameColumn.setVisible(0);

        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        prodClsCodeColumn.setVisible(0);

        Column prodBomProdIdColumn = new Column();
        prodBomProdIdColumn.setModel("PROD_BOM.PROD_ID");
        prodBomProdIdColumn.setVisible(0);

        Column prodCodeColumn = new Column();
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");
        prodCodeColumn.setVisible(0);

        Column prodNameColumn = new Column();
        prodNameColumn.setModel("PRODUCT.PROD_NAME");
        prodNameColumn.setVisible(0);

        Column mtrlIdColumn = new Column();
        mtrlIdColumn.setModel("BOM_CALC.MTRL_ID");
        mtrlIdColumn.setVisible(0);

        Column mtrlCodeColumn = new Column();
        mtrlCodeColumn.setModel("MTRL.MTRL_CODE");
        Column mtrlnameColumn = new Column();
        mtrlnameColumn.setModel("MTRL.MTRL_NAME");

        Column mtrlSourceColumn = new Column();
        mtrlSourceColumn.setModel("BOM_CALC.MTRL_SRC");
        mtrlSourceColumn.setVisible(0);

        Column mtrlSource2Column = new Column();
        mtrlSource2Column.setModel("SYS_CODE_DESC.MTRL_SRC_DESC");
        mtrlSource2Column.setColumnName("MTRL_SRC_DESC");
        // Resolves MTRL_SRC to a DESCRIPTION through the codes loaded from recordSets[0].
        mtrlSource2Column.setPickList(new PickListDescriptor(materialSourceDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "MTRL_SRC" }, "DESCRIPTION", true));

        Column fltrCondColumn = new Column();
        fltrCondColumn.setModel("BOM_DTL.FLTR_COND");

        Column bomQuantityBaseColumn = new Column();
        bomQuantityBaseColumn.setModel("BOM_DTL.BOM_QTY_BASE");
        bomQuantityBaseColumn.setVisible(0);

        Column bomQuantityBaseColumn2 = new Column();
        // Resolves BOM_QTY_BASE to a DESCRIPTION through the codes loaded from recordSets[2].
        bomQuantityBaseColumn2.setPickList(new PickListDescriptor(this.bomQuantityBaseDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "BOM_QTY_BASE" }, "DESCRIPTION", true));
        bomQuantityBaseColumn2.setModel("SYS_CODE_DESC.BOM_QTY_BASE_DESC");

        Column minBaseColumn = new Column();
        minBaseColumn.setModel("BOM_DTL.MIN_BASE");

        Column maxBaseColumn = new Column();
        maxBaseColumn.setModel("BOM_DTL.MAX_BASE");

        Column compQtyColumn = new Column();
        compQtyColumn.setModel("BOM_CALC.COMP_QTY");

        Column reqdQtyColumn = new Column();
        reqdQtyColumn.setModel("BOM_CALC.REQD_QTY");

        // The order of this array, not the order of construction above, sets the dataset's column
        // order.
        this.dataSet.setColumns(new Column[] { bomUnitIdColumn, bomIdColumn, prodCatIDColumn, prodCatNameColumn, prodClsIdColumn, prodClsCodeColumn, prodBomProdIdColumn, prodCodeColumn, prodNameColumn, bomNumColumn, descriptionColumn, mtrlIdColumn, mtrlCodeColumn, mtrlnameColumn, mtrlSourceColumn, mtrlSource2Column, fltrCondColumn, bomQuantityBaseColumn, bomQuantityBaseColumn2, minBaseColumn, maxBaseColumn, compQtyColumn, reqdQtyColumn });

        this.setTitle(DataModel.getDefault().getCaption("PRODUCT_MATERIAL"));

        // Example: with a row height of 20 pixels the pane asks for 700 by 300.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 15));

        // checkPrivileges refuses insert, modify and delete, so the editing buttons are hidden.
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // hide the separator that follows the cancel button
        this.mainToolBar.getComponentAtIndex(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
        this.deleteButton.setVisible(false);
    }

    protected Object prepareData() throws Exception {
        this.entityClass = ProductMaterial.class;
        this.keyColumns = new String[] { "MTRL_CODE" };

        this.bomMappingField = SysParameterHelper.getValue("PRODUCT_BOM_MAPPING_FIELD");

        // prepared reads this array by index, so the order must stay: 0 is material sources, 1 is
        // product categories and 2 is quantity bases.
        return new RecordSet[] { SysCodeHelper.getRecordSet("MTRL_SRC"), ProductCategoryHelper.getRecordSet(), SysCodeHelper.getRecordSet("BOM_QTY_BASE") };
    }

    protected void prepared(Object result) {
        RecordSet[] recordSets = (RecordSet[]) result;

        DataSetHelper.loadFromRecordSet(this.materialSourceDataSet, recordSets[0]);

        RecordSet recordSet = recordSets[2];
        DataSetHelper.loadFromRecordSet(this.bomQuantityBaseDataSet, recordSet);
        // recordSet now holds the categories, which the loop may prune before they are loaded near
        // the end.
        recordSet = recordSets[1];

        List<String> columnNameList = new ArrayList<String>();
        boolean hasSetSchema = false;
        String[] mappingFields;
        // Entries are separated by ';', as in 'PROD_ID;PROD_CAT_ID@4{$CAT$}'.
        if (this.bomMappingField != null && this.bomMappingField.length() > 0) {
            mappingFields = this.bomMappingField.split(";");
        } else {
            mappingFields = new String[] {};
        }
        for (String line : mappingFields) {
            String s = line;
            // This test must come before the plain PROD_CAT_ID branch below, which would also
            // match these entries. It shows only the name column and leaves the filter schema
            // unchanged.
            if (line.startsWith("PROD_CAT_ID@")) {
                columnNameList.add("PROD_CAT_NAME");
                // A {...} suffix sets the caption. '{Group}' is used as written, and '{$KEY$}' is
                // looked up as the DataModel caption for KEY.
                if (s.contains("{") && s.contains("}")) {
                    String title = s.substring(s.indexOf("{") + 1, s.indexOf("}"));
                    if (title.startsWith("$") && title.endsWith("$")) {
                        title = DataModel.getDefault().getCaption(title.substring(1, title.length() - 1));
                    }
                    this.dataSet.getColumn("PROD_CAT_NAME").setCaption(title);
                }
                int endIndex;
                if (line.contains("{") && line.contains("}")) {
                    endIndex = line.indexOf("{");
                } else {
                    endIndex = line.length();
                }
                // keep only the categories whose id length matches the configured level
                int categoryLevel = Integer.parseInt(line.substring(line.indexOf("@") + 1, endIndex));
                // The loop walks backwards so that deleting record i does not shift the indexes
                // still to visit. Example: 'PROD_CAT_ID@4{Group}' parses 4 from between '@' and
                // '{', which keeps id '0102' and drops '01'. A non-numeric level makes parseInt
                // throw NumberFormatException. Several '@' entries filter one after another, so
                // two different levels leave no categories.
                for (int i = recordSet.recordCount() - 1; i >= 0; i--) {
                    if (recordSet.getRecord(i).getField("PROD_CAT_ID").getString().length() != categoryLevel) {
                        recordSet.delete(i);
                    }
                }
            } else if (line.equals("PROD_ID")) {
                columnNameList.add("PROD_CODE");
                columnNameList.add("PROD_NAME");
                if (!hasSetSchema) {
                    this.dataSetFilterPanel.setSchema("PROD_CODE");
                    hasSetSchema = true;
                }
            } else if (line.equals("PROD_CLS_ID")) {
                columnNameList.add("PROD_CLS_CODE");
                columnNameList.add("PROD_NAME");
                if (!hasSetSchema) {
                    this.dataSetFilterPanel.setSchema("PROD_CLS_CODE");
                    hasSetSchema = true;
                }
            } else if (line.startsWith("PROD_CAT_ID")) {
                columnNameList.add("PROD_CAT_ID");
                columnNameList.add("PROD_CAT_NAME");
                if (!hasSetSchema) {
                    this.dataSetFilterPanel.setSchema("PROD_CAT_ID");
                    hasSetSchema = true;
                }
            }
        }

        // The categories are loaded only after the loop so the category pick list sees the
        // filtered set.
        DataSetHelper.loadFromRecordSet(this.productCategoryDataSet, recordSet);

        // NORMAL applies when no entry set a schema, including when the parameter holds only
        // 'PROD_CAT_ID@' entries.
        if (!hasSetSchema) {
            this.dataSetFilterPanel.setSchema("NORMAL");
        }

        // The table is detached while visibility changes and reattached with the final column set.
        // Duplicate names, such as PROD_NAME from both PROD_ID and PROD_CLS_ID, just set 1 twice.
        this.listTable.setDataSet(null);
        for (int i = 0; i < columnNameList.size(); i++) {
            this.dataSet.getColumn(columnNameList.get(i)).setVisible(1);
        }
        this.listTable.setDataSet(this.dataSet);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder lMsg = new VariantHolder();
        // Only viewing is checked, against the PRODUCT_MATERIAL_VIEW right. The other three rights
        // are fixed false, which matches the hidden buttons.
        this.canView = SysUserPaHelper.validate(null, "PRODUCT_MATERIAL_VIEW", Global.UNKNOWN_ID, lMsg);
        this.canInsert = false;
        this.canModify = false;
        this.canDelete = false;
    }

}

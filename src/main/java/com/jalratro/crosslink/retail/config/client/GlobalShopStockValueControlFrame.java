/*
 * A Swing frame for editing stock value control rows, each keyed by two shop property columns and
 * three product property columns and carrying max, min and best values. prepareData reads a system
 * parameter naming what each key column holds and fetches product categories. prepared parses that
 * parameter, builds lookup descriptions and calls configureColumn to hide raw code columns and
 * insert readable pick-list columns next to them, then installs the final column list on the
 * dataset. Key columns with no configured value are hidden in showStatus and filled with "*" on
 * insert, so the required checks in validateData still pass for them.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.retail.config.intf.GlobalShopStockValueControl;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * @see GlobalShopStockValueControl
 */
public class GlobalShopStockValueControlFrame extends SingleDataSetFrame {
    /**
     * Raw parameter text of semicolon-separated NAME=VALUE pairs, read in prepareData and parsed
     * in prepared; it may be null or empty.
     */
    private String shopPropConfig;
    /**
     * Ordered column list that becomes the dataset's columns in prepared; configureColumn inserts
     * display columns directly after the key column they describe.
     */
    private ArrayList<Column> columns = new ArrayList<>();
    /**
     * Maps a key column name to its configured value; a missing entry means the column is
     * unconfigured, so it is hidden and defaulted to "*".
     */
    private HashMap<String, String> shopPropValues = new HashMap<>();
    /**
     * Maps a lookup key to four strings: the source ("SYS_CODE", a product category key or
     * "BRAND_ID"), a code type or name field, the key field and the display field.
     */
    private HashMap<String, String[]> codeLookups = new HashMap<>();

    /**
     * Product categories loaded in prepared; used directly as a pick list source and cloned for
     * pick lists filtered by ID length.
     */
    private StorageDataSet prodCatSet;

    public GlobalShopStockValueControlFrame() {
        setBounds(0, 0, 600, 375);

        // The columns built here only reach the dataset in prepared, after configureColumn may
        // have inserted extra display columns among them.
        buildColumns();

        pack();
    }

    private void buildColumns() {
        prodCatSet = new StorageDataSet();

        Column colShopProp1 = new Column();
        colShopProp1.setModel("SHOP_STK_V_CTRL.SHOP_PROP_1");
        Column colShopProp2 = new Column();
        colShopProp2.setModel("SHOP_STK_V_CTRL.SHOP_PROP_2");
        Column colProdProp1 = new Column();
        colProdProp1.setModel("SHOP_STK_V_CTRL.PROD_PROP_1");
        Column colProdProp2 = new Column();
        colProdProp2.setModel("SHOP_STK_V_CTRL.PROD_PROP_2");
        Column colProdProp3 = new Column();
        colProdProp3.setModel("SHOP_STK_V_CTRL.PROD_PROP_3");

        Column colMaxVal = new Column();
        colMaxVal.setModel("SHOP_STK_V_CTRL.MAX_VAL");
        Column colMinVal = new Column();
        colMinVal.setModel("SHOP_STK_V_CTRL.MIN_VAL");
        Column colBestVal = new Column();
        colBestVal.setModel("SHOP_STK_V_CTRL.BEST_VAL");

        // The order here is the display order; configureColumn relies on it to place each inserted
        // column right after its key column.
        columns.addAll(Arrays.asList(colShopProp1, colShopProp2,
                colProdProp1, colProdProp2, colProdProp3,
                colMaxVal, colMinVal, colBestVal));

        // Fills unconfigured key columns with "*" on every new row.
        dataSet.addEditListener(new DataSetEditListener());

        // The size follows the row height: a 16-pixel row gives a 400 by 240 pane.
        listTablePane.setPreferredSize(
                new Dimension(listTable.getRowHeight() * 25,
                        listTable.getRowHeight() * 15));

        setTitle(DataModel.getDefault().getCaption("GL_SHOP_STK_V_CTRL"));
    }

    @Override
    protected Object prepareData() throws Exception {
        // The five property columns form both the key and the uniqueness rule, so at most one row
        // exists per combination, with "*" standing in for unconfigured ones.
        entityClass = GlobalShopStockValueControl.class;
        keyColumns = new String[]{"SHOP_PROP_1", "SHOP_PROP_2",
                "PROD_PROP_1", "PROD_PROP_2", "PROD_PROP_3"};
        uniqueColumns = new String[]{"SHOP_PROP_1", "SHOP_PROP_2",
                "PROD_PROP_1", "PROD_PROP_2", "PROD_PROP_3"};

        shopPropConfig = SysParameterHelper.getValue("SHOP_STOCK_VALUE_CONTROL_FIELDS");

        // prepared casts its argument back to this one-element array and reads the product
        // category record set from index 0.
        Object[] data = new Object[1];
        data[0] = ProductCategoryHelper.getRecordSet();
        return data;
    }

    @Override
    protected void prepared(Object data) throws Exception {
        Object[] dataArray = (Object[]) data;

        DataSetHelper.loadFromRecordSet(prodCatSet, (RecordSet) dataArray[0]);

        // Parse shopPropConfig
        if (shopPropConfig != null && shopPropConfig.length() > 0) {
            // For example "SHOP_PROP_1=SHOP_TYPE;PROD_PROP_1=PROD_CAT_ID@2{Major}" stores
            // SHOP_TYPE under SHOP_PROP_1 and PROD_CAT_ID@2{Major} under PROD_PROP_1. Names match
            // case-insensitively but are stored in upper case, unknown names and pairs without "="
            // are ignored, and a repeated name overwrites the earlier value.
            String[] properties = shopPropConfig.split(";");
            for (String property : properties) {
                String[] keyValue = property.split("=");
                if (keyValue.length >= 2 && keyValue[0].equalsIgnoreCase("SHOP_PROP_1")) {
                    shopPropValues.put("SHOP_PROP_1", keyValue[1]);
                } else if (keyValue.length >= 2 && keyValue[0].equalsIgnoreCase("SHOP_PROP_2")) {
                    shopPropValues.put("SHOP_PROP_2", keyValue[1]);
                } else if (keyValue.length >= 2 && keyValue[0].equalsIgnoreCase("PROD_PROP_1")) {
                    shopPropValues.put("PROD_PROP_1", keyValue[1]);
                } else if (keyValue.length >= 2 && keyValue[0].equalsIgnoreCase("PROD_PROP_2")) {
                    shopPropValues.put("PROD_PROP_2", keyValue[1]);
                } else if (keyValue.length >= 2 && keyValue[0].equalsIgnoreCase("PROD_PROP_3")) {
                    shopPropValues.put("PROD_PROP_3", keyValue[1]);
                }
            }
        }

        // Parse name to code lookup table, populate codeLookups
        String[] codes = new String[]{
                "GENDER", "SUITE_PROP",
                "MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE",
                "UOM", "SEASON", "MKT_GRD", "MKT_SORT",
                "MKT_TYPE", "SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID",
                "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE",
                "STORY_LINE", "IS_SAMPLE:BOOLEAN",
                "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN",
                "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN",
                "PROD_STATUS", "SHOP_TYPE", "IS_CMS:BOOLEAN",
                "SHOP_PROP", "SHOP_MODE",
                "SHOP_STL_MODE", "ACR_LVL", "SALES_LVL",
                "UNIV_RENT_VAL:BOOLEAN", "UNIV_SP_FML:BOOLEAN",
                "VIP_ACPT:BOOLEAN", "DEP_ACPT:BOOLEAN", "CT_DEP:BOOLEAN",
                "CC_ENABLED:BOOLEAN", "SV_ENABLED:BOOLEAN", "SHOP_STATUS"};
        // A suffix after ":" names the system code type to use: "IS_SAMPLE:BOOLEAN" maps IS_SAMPLE
        // to code type BOOLEAN, while "GENDER" maps to code type GENDER.
        for (String code : codes) {
            String[] codeArray = code.split(":");
            String name = codeArray[0];
            String codeKey = codeArray.length > 1 ? codeArray[1] : codeArray[0];
            codeLookups.put(name, new String[]{"SYS_CODE", codeKey,
                    "CODE", "DESCRIPTION"});
        }

        // Configure the fields
        for (Map.Entry<String, String> entry : shopPropValues.entrySet()) {
            String columnName = entry.getKey();
            String columnConfig = entry.getValue();

            configureColumn(columnName, columnConfig);

            // The filter panel receives the same value under the column name.
            dataSetFilterPanel.getVariables().put(columnName, columnConfig);
        }

        // Configure the table
        dataSet.close();
        dataSet.setColumns(columns.toArray(new Column[]{}));
        dataSet.open();

        // Load filter panel configuration
        dataSetFilterPanel.loadConfig(dataSet,
                this.getClass().getName().replace('.', '/') + "#" + dataSetFilterPanel.getName());
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // Each flag comes from its own permission code, checked with a null first argument and
        // Global.UNKNOWN_ID; one message holder is passed to all four checks.
        VariantHolder message = new VariantHolder();
        canView = SysUserPaHelper.validate(null,
                "GLOBAL_SHOP_STOCK_VALUE_CONTROL_VIEW",
                Global.UNKNOWN_ID, message);
        canInsert = SysUserPaHelper.validate(null,
                "GLOBAL_SHOP_STOCK_VALUE_CONTROL_ADD",
                Global.UNKNOWN_ID, message);
        canModify = SysUserPaHelper.validate(null,
                "GLOBAL_SHOP_STOCK_VALUE_CONTROL_MODIFY",
                Global.UNKNOWN_ID, message);
        canDelete = SysUserPaHelper.validate(null,
                "GLOBAL_SHOP_STOCK_VALUE_CONTROL_DELETE",
                Global.UNKNOWN_ID, message);
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // An unconfigured key column still holds "*" from DataSetEditListener but is hidden, since
        // its value carries no meaning for the user.
        if (shopPropValues.get("SHOP_PROP_1") == null) {
            dataSet.getColumn("SHOP_PROP_1").setVisible(0);
        }
        if (shopPropValues.get("SHOP_PROP_2") == null) {
            dataSet.getColumn("SHOP_PROP_2").setVisible(0);
        }
        if (shopPropValues.get("PROD_PROP_1") == null) {
            dataSet.getColumn("PROD_PROP_1").setVisible(0);
        }
        if (shopPropValues.get("PROD_PROP_2") == null) {
            dataSet.getColumn("PROD_PROP_2").setVisible(0);
        }
        if (shopPropValues.get("PROD_PROP_3") == null) {
            dataSet.getColumn("PROD_PROP_3").setVisible(0);
        }
    }

    @Override
    protected void validateData(ReadWriteRow data, ReadRow master) throws Exception {
        // Unconfigured key columns pass because inserted rows receive "*"; the first null column
        // found raises an error pointing at listTable.
        if (data.isNull("SHOP_PROP_1")) {
            throw new ColumnRequiredException(data.getColumn("SHOP_PROP_1"), listTable);
        }
        if (data.isNull("SHOP_PROP_2")) {
            throw new ColumnRequiredException(data.getColumn("SHOP_PROP_2"), listTable);
        }
        if (data.isNull("PROD_PROP_1")) {
            throw new ColumnRequiredException(data.getColumn("PROD_PROP_1"), listTable);
        }
        if (data.isNull("PROD_PROP_2")) {
            throw new ColumnRequiredException(data.getColumn("PROD_PROP_2"), listTable);
        }
        if (data.isNull("PROD_PROP_3")) {
            throw new ColumnRequiredException(data.getColumn("PROD_PROP_3"), listTable);
        }
    }

    /**
     * Turns one configured value into column setup. A product category key with "@" gets a pick
     * list of categories with IDs of that length, plain PROD_CAT_ID gets a dialog editor, BRAND_ID
     * gets a brand pick list, and a system code name gets a description pick list.
     */
    private void configureColumn(String columnName, String columnConfig) throws Exception {
        String codeLookupKey = columnConfig;

        Column column = null;
        // If no column has this name, the default index appends any new column at the end of the
        // list.
        int columnIndex = columns.size();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getColumnName().equals(columnName)) {
                column = columns.get(i);
                // The index one past the match puts the inserted display column immediately to the
                // right of the key column.
                columnIndex = i + 1;
                break;
            }
        }

        String originalCodeLookupKey = codeLookupKey;
        int prodCatIdLength = 0;
        // For "PROD_CAT_ID@2{Major}" the brace starts the caption, so the text between "@" and "{"
        // parses as 2 and the lookup key becomes "PROD_CAT_ID_2". Without braces, the digits run
        // to the end of the value.
        if (codeLookupKey.startsWith("PROD_CAT_ID@")) {
            int braceBeginIndex;
            if (codeLookupKey.contains("{") && codeLookupKey.contains("}")) {
                braceBeginIndex = codeLookupKey.indexOf("{");
            } else {
                braceBeginIndex = codeLookupKey.length();
            }
            prodCatIdLength = Integer.parseInt(codeLookupKey.substring(
                    codeLookupKey.indexOf("@") + 1, braceBeginIndex));
            codeLookupKey = "PROD_CAT_ID_" + prodCatIdLength;
            codeLookups.put(codeLookupKey, new String[]{codeLookupKey,
                    "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME"});
        } else if (codeLookupKey.equals("PROD_CAT_ID")) {
            codeLookups.put(codeLookupKey, new String[]{codeLookupKey,
                    "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME"});
        } else if (codeLookupKey.equals("BRAND_ID")) {
            codeLookups.put(codeLookupKey, new String[]{codeLookupKey,
                    "", "BRAND_ID", "BRAND_NAME"});
        } else {
            if (columnName.startsWith("SHOP_")) {
                column.setCaption(DataModel.getDefault().getCaption("SHOP." + codeLookupKey));
            } else if (columnName.startsWith("PROD_")) {
                column.setCaption(DataModel.getDefault().getCaption("PRODUCT." + codeLookupKey));
            }
        }

        String[] codes = codeLookups.get(codeLookupKey);

        // A value with no lookup entry leaves the key column as a plain visible text field.
        if (codes == null)
            return;

        // The raw code column is hidden; the new description column's pick list shows DESCRIPTION
        // for that code type and writes the chosen CODE into the key column.
        if (codes[0].equals("SYS_CODE")) {
            column.setVisible(0);

            Column columnDesc = new Column();
            columnDesc.setModel("SYS_CODE_DESC." + codeLookupKey + "_DESC");

            StorageDataSet temp = new StorageDataSet();
            DataSetHelper.loadFromRecordSet(temp,
                    SysCodeHelper.getRecordSet(codes[1]));
            columnDesc.setPickList(new PickListDescriptor(temp,
                    new String[]{codes[2]}, new String[]{codes[3]},
                    new String[]{columnName}, codes[3], true));

            columns.add(columnIndex, columnDesc);
        } else if (codes[0].equals("PROD_CAT_ID_" + prodCatIdLength)) {
            column.setVisible(0);

            // Filtering works on a clone so prodCatSet keeps every category for other columns.
            StorageDataSet prodCatSetByChar = DataSetHelper.cloneDataSet(prodCatSet);

            prodCatSetByChar.first();
            // deleteRow already moves to the following row, so next() runs only after a kept row;
            // with length 2, "01" is kept and "0101" deleted.
            while (prodCatSetByChar.inBounds()) {
                if (prodCatSetByChar.getString("PROD_CAT_ID").length()
                        != prodCatIdLength) {
                    prodCatSetByChar.deleteRow();
                    continue;
                }
                prodCatSetByChar.next();
            }
            prodCatSetByChar.post();

            Column columnProdCatName = new Column();
            columnProdCatName.setColumnName("PROD_CAT_NAME_" + prodCatIdLength);

            // The caption is the text between the braces, e.g. "Major".
            columnProdCatName.setCaption(originalCodeLookupKey.substring(
                    originalCodeLookupKey.indexOf("{") + 1,
                    originalCodeLookupKey.indexOf("}")));
            columnProdCatName.setDataType(Variant.STRING);
            columnProdCatName.setPickList(new PickListDescriptor(
                    prodCatSetByChar,
                    new String[]{codes[2]}, new String[]{codes[3]},
                    new String[]{columnName}, codes[3], true));

            columns.add(columnIndex, columnProdCatName);
        } else if (codes[0].equals("PROD_CAT_ID")) {
            // This key column stays visible: its value comes from the category dialog or typed
            // input, and the read-only PROD_CAT_NAME column beside it shows the matching name from
            // prodCatSet.
            column.setCustomEditable(true);
            column.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
            column.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener(columnName));
            column.setCaption(DataModel.getDefault().getCaption("PROD_CAT.PROD_CAT_ID"));

            Column columnProdCatName = new Column();
            columnProdCatName.setColumnName("PROD_CAT_NAME");
            columnProdCatName.setCaption(DataModel.getDefault().getCaption("PROD_CAT"));
            columnProdCatName.setWidth(8);
            columnProdCatName.setDataType(Variant.STRING);
            columnProdCatName.setPickList(
                    new PickListDescriptor(prodCatSet,
                            new String[]{codes[2]}, new String[]{codes[3]},
                            new String[]{columnName}, codes[3], true));
            columnProdCatName.setEditable(false);

            columns.add(columnIndex, columnProdCatName);
        } else if (codes[0].equals("BRAND_ID")) {
            // The brand entry's second field is empty and unused here; names come from the valid
            // brand record set.
            column.setVisible(0);

            Column columnBrandName = new Column();
            columnBrandName.setModel("BRAND.BRAND_NAME");

            StorageDataSet brandSet = new StorageDataSet();
            DataSetHelper.loadFromRecordSet(brandSet,
                    BrandHelper.getValidRecordSet());
            columnBrandName.setPickList(new PickListDescriptor(brandSet,
                    new String[]{codes[2]}, new String[]{codes[3]},
                    new String[]{columnName}, codes[3], true));

            columns.add(columnIndex, columnBrandName);
        }
    }

    private class DataSetEditListener extends EditAdapter {
        @Override
        public void inserted(DataSet dataSet) {
            if (shopPropValues.get("SHOP_PROP_1") == null || shopPropValues.get("SHOP_PROP_1").length() <= 0) {
                dataSet.setString("SHOP_PROP_1", "*");
            }
            if (shopPropValues.get("SHOP_PROP_2") == null || shopPropValues.get("SHOP_PROP_2").length() <= 0) {
                dataSet.setString("SHOP_PROP_2", "*");
            }
            if (shopPropValues.get("PROD_PROP_1") == null || shopPropValues.get("PROD_PROP_1").length() <= 0) {
                dataSet.setString("PROD_PROP_1", "*");
            }
            if (shopPropValues.get("PROD_PROP_2") == null || shopPropValues.get("PROD_PROP_2").length() <= 0) {
                dataSet.setString("PROD_PROP_2", "*");
            }
            if (shopPropValues.get("PROD_PROP_3") == null || shopPropValues.get("PROD_PROP_3").length() <= 0) {
                dataSet.setString("PROD_PROP_3", "*");
            }

        }
    }

    private class DataSetProdCatIdColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Opens the product category selector and returns the first selected record's PROD_CAT_ID
         * as a string; returns null when the selector returns no record set.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            ProductCategoryFrame prodCatFrame = new ProductCategoryFrame();

            RecordSet rs;
            if ((rs = prodCatFrame.select(GlobalShopStockValueControlFrame.this,
                    true, false)) != null) {
                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(rs.getRecord(0).getField(
                        "PROD_CAT_ID").getString());
                return newValue;
            }
            return null;
        }
    }

    private class DataSetProdCatIdColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * Key column this listener writes back to; the name column it fills is always
         * "PROD_CAT_NAME".
         */
        String columnName;

        public DataSetProdCatIdColumnChangeListener(String columnName) {
            super();
            this.columnName = columnName;
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Skips checks while the frame reports it is loading data, so stored rows need no
            // server lookups.
            if (loading) {
                return;
            }

            // Empty input clears both the key column and PROD_CAT_NAME to assigned null.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull(columnName);
                dataSet.setAssignedNull("PROD_CAT_NAME");
            } else {
                // Non-empty input is looked up on the server through an RMI stub for
                // ProductCategory; on success the key column and PROD_CAT_NAME receive the
                // returned category's ID and name.
                ProductCategory stub = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).
                        newStub(ProductCategory.class);

                VariantHolder resultSetHolder = new VariantHolder();
                resultSetHolder.value = new TransientRecordSet();
                VariantHolder messageHolder = new VariantHolder();
                try {
                    if (stub.get(newValue.getString(), resultSetHolder, messageHolder)) {
                        RecordSet rs = (RecordSet) resultSetHolder.value;
                        dataSet.setString(columnName,
                                rs.getRecord(0).getField("PROD_CAT_ID").getString());
                        dataSet.setString("PROD_CAT_NAME",
                                rs.getRecord(0).getField("PROD_CAT_NAME").getString());
                    } else {
                        // A failed lookup turns the server's message into an exception so the
                        // catch below reports it.
                        throw new Exception(
                                (String) messageHolder.value);
                    }
                } catch (Exception ex) {
                    // Every failure is rethrown as an INVALID_VALUE error on this column, linked
                    // to listTable only when the edited dataset is this frame's own dataset.
                    JdbTable traceTable = null;
                    if (dataSet == GlobalShopStockValueControlFrame.this.dataSet) {
                        traceTable = listTable;
                    }
                    throw new DataAwareException(DataAwareException.INVALID_VALUE,
                            ex.getMessage(), column, traceTable);
                }
            }
        }
    }
}

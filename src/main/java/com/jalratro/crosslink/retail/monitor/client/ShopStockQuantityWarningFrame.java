/*
 * Builds a read-only list window of shop stock quantity warnings, fetched from a remote
 * ShopStockQuantityWarning service. prepareData fetches warning types, unit hierarchies, product
 * categories and two system parameters. prepared then fills the two combo boxes and loads the
 * category rows into shopDataSet. It also parses the control-field parameter into propValues and,
 * through addPropertyColumn, inserts a lookup column after each configured property column before
 * opening dataSet with the final columnList. listEntity sends the selected hierarchy and warning
 * type, with the filter condition, to the server, and showStatus hides property columns the
 * parameter left unconfigured.
 */
package com.jalratro.crosslink.retail.monitor.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.retail.monitor.intf.ShopStockQuantityWarning;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ShopStockQuantityWarningFrame extends SingleDataSetFrame {

    // attributes

    private JPanel fillerPanel;

    private JLabel typeLabel;

    /**
     * Holds CodeValue entries from the STK_WARN_TYPE code table, led by a blank entry; its
     * selected code is sent as the status argument of the remote list call.
     */
    private JComboBox typeCombo;

    private JLabel unitHierLabel;

    /**
     * Holds unit hierarchy ids and names, led by a blank entry; its selection is shown and used
     * only when controlEnabled is true.
     */
    private JComboBox unitHierCombo;

    /**
     * Holds the product category rows loaded in prepared and is the pick-list source that turns
     * PROD_CAT_ID values into PROD_CAT_NAME.
     */
    private StorageDataSet shopDataSet;

    /**
     * Raw value of the SHOP_STOCK_QUANTITY_CONTROL_FIELDS parameter: semicolon-separated SLOT=SPEC
     * pairs, for example SHOP_PROP_1=SHOP_TYPE.
     */
    private String controlFields;

    /**
     * Read from the global control parameter; decides whether the hierarchy picker is visible and
     * whether its id is passed to the server.
     */
    private Boolean controlEnabled;

    /**
     * Column layout built in buildLayout and extended by addPropertyColumn; it becomes the column
     * set of dataSet in prepared, so its order is the display order.
     */
    private ArrayList<Column> columnList = new ArrayList<Column>();

    /**
     * Maps each configured slot (SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1 to PROD_PROP_3) to its spec
     * text; a slot absent here is hidden in showStatus.
     */
    private HashMap<String, String> propValues = new HashMap<String, String>();

    /**
     * Maps a field name to {source, code type or name column, key column, display column}; a
     * source of SYS_CODE means the code table named by the second entry.
     */
    private HashMap<String, String[]> lookupSpecs = new HashMap<String, String[]>();

    /**
     * Bundle named after this package plus .Res; supplies the window title.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(ShopStockQuantityWarningFrame.class.getPackage()
                    .getName()
                    + ".Res");


    // methods

    protected void prepareConditions() {
        // Only SHOP_NUM gets a picker; other condition items keep their default editing.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "SHOP_NUM"
        }, new ConditionValuePickable() {
            @Override
            public boolean pick(ConditionItem item, VariantHolder<Object> vh) {
                Object value = null;
                RecordSet rs;
                if (item.name.equals("SHOP_NUM")) {
                    // The dialog offers units of type SH under the current OWNER_ID; a null result
                    // leaves value null, so false is returned.
                    if ((rs = SysOwnerUnitSelectDialog.select(
                            ShopStockQuantityWarningFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                    "OWNER_ID"), "SH", null, true, true)) != null) {
                        // With several shops chosen the condition value becomes a String array of
                        // their UNIT_NUMs; with exactly one it is a plain String.
                        if (rs.recordCount() > 1) {
                            value = new String[rs.recordCount()];
                            for (int i = 0; i < rs.recordCount(); i++) {
                                ((String[]) value)[i] = rs.getRecord(i)
                                        .getField("UNIT_NUM").getString();
                            }
                        }
                        else
                            value = rs.getRecord(0).getField("UNIT_NUM")
                                    .getString();
                    }
                }
                // vh is written only when something was picked, so a false return leaves any
                // earlier value in place.
                if (value != null)
                    vh.value = value;
                if (value != null)
                    return true;
                else
                    return false;
            }
        });
    }

    /**
     * Array slots 0 to 2 are read back by position in prepared; the fourth slot stays null.
     */
    protected Object prepareData() throws Exception {
        Object[] os = new Object[4];
        os[0] = SysCodeHelper.getRecordSet("STK_WARN_TYPE");
        os[1] = SysUnitHierarchyHelper.getJoinedRecordSet();
        os[2] = ProductCategoryHelper.getRecordSet();
        // Both parameters go into fields rather than the returned array, so prepared depends on
        // this method having run first.
        controlFields = SysParameterHelper
                .getValue("SHOP_STOCK_QUANTITY_CONTROL_FIELDS");
        controlEnabled = BoolStr.getBoolean(SysParameterHelper
                .getValue("GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED"));
        return os;
    }

    protected void prepared(Object obj) throws Exception {
        RecordSet rs;
        Object[] os = (Object[]) obj;
        rs = (RecordSet) os[0];
        Vector<CodeValue> typeValue = new Vector<CodeValue>();
        // The blank first entry carries an empty code, which is what listEntity sends when the
        // user picks nothing.
        typeValue.add(new CodeValue("", ""));
        for (int i = 0; i < rs.recordCount(); i++)
            typeValue.add(new CodeValue(rs.getRecord(i).getField("CODE")
                    .getString(), rs.getRecord(i).getField("DESCRIPTION")
                    .getString()));
        typeCombo
                .setModel(new DefaultComboBoxModel<CodeValue>(typeValue));

        rs = (RecordSet) os[1];
        Vector<CodeValue> unitHierValue = new Vector<CodeValue>();
        unitHierValue.add(new CodeValue("", ""));
        for (int i = 0; i < rs.recordCount(); i++)
            unitHierValue.add(new CodeValue(rs.getRecord(i)
                    .getField("UNIT_HIER_ID").getString(), rs.getRecord(i)
                    .getField("UNIT_HIER_NAME").getString()));
        unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(unitHierValue));

        // Category rows must be in shopDataSet before addPropertyColumn binds pick lists to it.
        DataSetHelper.loadFromRecordSet(shopDataSet, (RecordSet) os[2]);
        unitHierLabel.setVisible(controlEnabled);
        unitHierCombo.setVisible(controlEnabled);
        // Each pair is split on '='; a pair without '=' or with an unknown slot is skipped, and a
        // later pair for the same slot replaces an earlier one. Example:
        // SHOP_PROP_1=SHOP_TYPE;PROD_PROP_1=PROD_CAT_ID@2{$PROD_CAT$} yields two entries.
        if (controlFields != null && controlFields.length() > 0) {
            for (String prop : controlFields.split(";")) {
                String[] special;
                if ((special = prop.split("=")).length >= 2
                        && special[0].equalsIgnoreCase("SHOP_PROP_1")) {
                    propValues.put("SHOP_PROP_1", special[1]);
                }
                else if (special.length >= 2
                        && special[0].equalsIgnoreCase("SHOP_PROP_2")) {
                    propValues.put("SHOP_PROP_2", special[1]);
                }
                else if (special.length >= 2
                        && special[0].equalsIgnoreCase("PROD_PROP_1")) {
                    propValues.put("PROD_PROP_1", special[1]);
                }
                else if (special.length >= 2
                        && special[0].equalsIgnoreCase("PROD_PROP_2")) {
                    propValues.put("PROD_PROP_2", special[1]);
                }
                else if (special.length >= 2
                        && special[0].equalsIgnoreCase("PROD_PROP_3")) {
                    propValues.put("PROD_PROP_3", special[1]);
                }
            }
        }

        // Registers every field described by a system code table so addPropertyColumn can find its
        // code type; this must happen before the loop below reads lookupSpecs.
        for (String prop : new String[] {
                "GENDER",
                "SUITE_PROP",
                "MAIN_STYLE",
                "ASSIS_STYLE",
                "SUB_STYLE",
                "UOM",
                "SEASON",
                "MKT_GRD",
                "MKT_SORT",
                "MKT_TYPE",
                "SALES_CHNL",
                "PRC_LVL",
                "MFR_BRAND_ID",
                "PROD_STD",
                "PROD_GRD",
                "PROD_STYLE",
                "PROD_LINE",
                "STORY_LINE",
                "IS_SAMPLE:BOOLEAN",
                "SHARED:BOOLEAN",
                "UID_ADOPTED:BOOLEAN",
                "STK_GRD",
                "PCK_TYPE",
                "IS_PGB:BOOLEAN",
                "PROD_STATUS",
                "SHOP_TYPE",
                "IS_CMS:BOOLEAN",
                "SHOP_PROP",
                "SHOP_MODE",
                "SHOP_STL_MODE",
                "ACR_LVL",
                "SALES_LVL",
                "UNIV_RENT_VAL:BOOLEAN",
                "UNIV_SP_FML:BOOLEAN",
                "VIP_ACPT:BOOLEAN",
                "DEP_ACPT:BOOLEAN",
                "CT_DEP:BOOLEAN",
                "CC_ENABLED:BOOLEAN",
                "SV_ENABLED:BOOLEAN",
                "SHOP_STATUS"}) {

            // "FIELD:CODE_TYPE", the code type defaults to the field name
            String[] lookupPair = prop.split(":");
            String fieldName = lookupPair[0];
            // For IS_SAMPLE:BOOLEAN the code type is BOOLEAN; for GENDER it is GENDER.
            String lookup = lookupPair.length > 1 ? lookupPair[1]
                    : lookupPair[0];
            lookupSpecs.put(fieldName, new String[] {
                    "SYS_CODE", lookup,
                    "CODE", "DESCRIPTION"
            });
        }

        // propValues is a HashMap, so slots are handled in no fixed order; each insertion searches
        // columnList afresh, so earlier insertions do not misplace later ones.
        for (Map.Entry<String, String> prop : propValues.entrySet()) {
            addPropertyColumn(prop.getKey(), prop.getValue());
        }

        // The data set is closed before its columns are replaced and reopened afterwards.
        dataSet.close();
        dataSet.setColumns(columnList.toArray(new Column[0]));
        dataSet.open();

        // The filter config key is the class name with slashes, '#' and the panel name, so saved
        // filters belong to this window.
        dataSetFilterPanel.loadConfig(dataSet, this.getClass().getName()
                .replace('.', '/') + "#" + dataSetFilterPanel.getName());
    }

    /**
     * View depends on the SHOP_STOCK_QUANTITY_WARNING privilege; insert, modify and delete are
     * always off.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder priv = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "SHOP_STOCK_QUANTITY_WARNING",
                Global.UNKNOWN_ID, priv);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // Slot columns with no entry in propValues are hidden each time the status is refreshed;
        // configured slots keep their visibility.
        if (propValues.get("SHOP_PROP_1") == null)
            dataSet.getColumn("SHOP_PROP_1").setVisible(0);
        if (propValues.get("SHOP_PROP_2") == null)
            dataSet.getColumn("SHOP_PROP_2").setVisible(0);

        if (propValues.get("PROD_PROP_1") == null)
            dataSet.getColumn("PROD_PROP_1").setVisible(0);
        if (propValues.get("PROD_PROP_2") == null)
            dataSet.getColumn("PROD_PROP_2").setVisible(0);
        if (propValues.get("PROD_PROP_3") == null)
            dataSet.getColumn("PROD_PROP_3").setVisible(0);
    }

    @Override
    protected Object listEntity(Object condition) throws Exception {
        // recordSet starts as an empty TransientRecordSet and is filled through the holder;
        // message receives the error text when the call fails.
        VariantHolder recordSet = new VariantHolder();
        recordSet.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();

        // A fresh stub is created on each call from the default consumer's session.
        ShopStockQuantityWarning proxy = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(ShopStockQuantityWarning.class);

        // Both combos hold only CodeValue items once prepared has set their models, so these casts
        // rely on prepared having run.
        String unitHierId = ((CodeValue) unitHierCombo.getSelectedItem()).code
                .toString();
        String status = ((CodeValue) typeCombo.getSelectedItem()).code
                .toString();
        // With hierarchy control off an empty string is sent even if a hierarchy is selected.
        boolean success = proxy.list(controlEnabled ? unitHierId : "", status,
                condition, recordSet, message);

        // A false result becomes a RemoteException carrying the server's message.
        if (!success)
            throw new RemoteException((String) message.value);

        return recordSet.value;
    }

    /**
     * Inserts a lookup column right after the column named prop, based on specs:
     * PROD_CAT_ID@<level> with optional {caption}, plain PROD_CAT_ID, or a field name registered
     * in prepared. The id column is then hidden and the new column shows the matching description
     * or category name. If no spec exists, nothing is added, though a plain field name still sets
     * the id column's caption.
     */
    private void addPropertyColumn(String prop, String specs) throws Exception {
        String fieldName;
        Column idColumn = null;
        String lookup = specs;
        String specsVal = specs;
        // insertIndex falls back to the end of the list when no column named prop exists.
        int endIndex, insertIndex = columnList.size();

        for (int i = 0; i < columnList.size(); i++) {
            if (columnList.get(i).getColumnName().equals(prop)) {
                idColumn = columnList.get(i);
                insertIndex = i + 1;
                break;
            }
        }

        // catIdx stays 0 unless the level form is used; the branch test further down relies on
        // this.
        int catIdx = 0;
        if (lookup.startsWith("PROD_CAT_ID@")) {
            // "PROD_CAT_ID@<level>{caption}"
            if (lookup.contains("{") && lookup.contains("}"))
                endIndex = lookup.indexOf("{");
            else
                endIndex = lookup.length();
            // Example: PROD_CAT_ID@2{Category} gives endIndex at '{', catIdx 2 and fieldName
            // PROD_CAT_ID_2; without braces everything after '@' is parsed, so non-digits there
            // throw NumberFormatException.
            catIdx = Integer.parseInt(lookup.substring(
                    lookup.indexOf("@") + 1, endIndex));
            fieldName = "PROD_CAT_ID_" + catIdx;
            lookupSpecs.put(fieldName, new String[] {
                    fieldName, "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME"
            });
        }
        else if (lookup.equals("PROD_CAT_ID")) {
            fieldName = lookup;
            lookupSpecs.put(fieldName, new String[] {
                    fieldName, "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME"
            });
        }
        else {
            fieldName = lookup;

            // The id column takes the data model caption of the shop or product field, e.g.
            // SHOP.SHOP_TYPE for slot SHOP_PROP_1 with spec SHOP_TYPE.
            if (prop.startsWith("SHOP_"))
                idColumn.setCaption(DataModel.getDefault().getCaption(
                        "SHOP." + fieldName));
            else if (prop.startsWith("PROD_"))
                idColumn.setCaption(DataModel.getDefault().getCaption(
                        "PRODUCT." + fieldName));
        }

        String[] specArray = lookupSpecs.get(fieldName);
        if (specArray == null)
            return;
        // For code-table fields the new column shows the DESCRIPTION of the SYS_CODE row whose
        // CODE matches the slot value; each call loads its own copy of that code table.
        if (specArray[0].equals("SYS_CODE")) {
            lookup = specArray[1];
            idColumn.setVisible(0);
            Column column = new Column();
            column.setModel("SYS_CODE_DESC." + fieldName + "_DESC");
            StorageDataSet setForLookup = new StorageDataSet();
            DataSetHelper.loadFromRecordSet(setForLookup, SysCodeHelper
                    .getRecordSet(lookup));
            column.setPickList(new PickListDescriptor(setForLookup,
                    new String[] {
                        specArray[2]
                    }, new String[] {
                        specArray[3]
                    }, new String[] {
                        prop
                    }, specArray[3], true));
            columnList.add(insertIndex, column);
        }
        else if (specArray[0].equals("PROD_CAT_ID_" + catIdx)) {
            idColumn.setVisible(0);
            Column column = new Column();
            column.setColumnName("PROD_CAT_NAME_" + catIdx);
            // The caption comes from the braces; text wrapped in $ is a data model key, so
            // {$PROD_CAT$} yields the caption of PROD_CAT. Without braces the whole spec is the
            // caption.
            if (specsVal.contains("{") && specsVal.endsWith("}"))
                specsVal = specsVal.substring(specsVal.indexOf("{") + 1,
                        specsVal.length() - 1);
            if (specsVal.startsWith("$") && specsVal.endsWith("$"))
                specsVal = DataModel.getDefault().getCaption(
                        specsVal.substring(1, specsVal.length() - 1));
            column.setCaption(specsVal);
            column.setDataType(Variant.STRING);
            // The category name is looked up in shopDataSet by matching its PROD_CAT_ID to the
            // slot value.
            column.setPickList(new PickListDescriptor(shopDataSet,
                    new String[] {
                        specArray[2]
                    }, new String[] {
                        specArray[3]
                    }, new String[] {
                        prop
                    }, specArray[3], true));
            columnList.add(insertIndex, column);
        }
        else if (specArray[0].equals("PROD_CAT_ID")) {
            // Plain PROD_CAT_ID gets a fixed PROD_CAT_NAME column, width 8, captioned from the
            // PROD_CAT model entry.
            idColumn.setVisible(0);
            Column column = new Column();
            column.setColumnName("PROD_CAT_NAME");
            column.setCaption(DataModel.getDefault().getCaption("PROD_CAT"));
            column.setWidth(8);
            column.setDataType(Variant.STRING);
            column.setPickList(new PickListDescriptor(shopDataSet,
                    new String[] {
                        specArray[2]
                    }, new String[] {
                        specArray[3]
                    }, new String[] {
                        prop
                    }, specArray[3], true));
            columnList.add(insertIndex, column);
        }
    }


    // constructors

    public ShopStockQuantityWarningFrame() {
        // pack() afterwards resizes the window to its preferred size, largely set by the list pane
        // in buildLayout.
        setBounds(0, 0, 730, 660);
        // A layout failure is only printed; the window is still packed.
        try {
            this.buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    /**
     * Builds the fixed columns plus the toolbar and filter controls; combo contents and property
     * lookup columns are added later in prepared.
     */
    private void buildLayout() throws Exception {
        // data set
        shopDataSet = new StorageDataSet();
        Column column;
        column = new Column();
        column.setModel("SHOP.SHOP_ID");
        column.setVisible(0);
        Column shopNumColumn = new Column();
        shopNumColumn.setModel("SHOP.SHOP_NUM");
        Column shopNameColumn = new Column();
        shopNameColumn.setModel("SHOP.SHOP_NAME");
        Column col1Column = new Column();
        col1Column.setModel("SHOP_STK_Q_CTRL.SHOP_PROP_1");
        Column col2Column = new Column();
        col2Column.setModel("SHOP_STK_Q_CTRL.SHOP_PROP_2");
        Column col3Column = new Column();
        col3Column.setModel("SHOP_STK_Q_CTRL.PROD_PROP_1");
        Column col4Column = new Column();
        col4Column.setModel("SHOP_STK_Q_CTRL.PROD_PROP_2");
        Column col5Column = new Column();
        col5Column.setModel("SHOP_STK_Q_CTRL.PROD_PROP_3");
        Column maxQtyColumn = new Column();
        maxQtyColumn.setModel("SHOP_STK_Q_CTRL.MAX_QTY");
        Column minQtyColumn = new Column();
        minQtyColumn.setModel("SHOP_STK_Q_CTRL.MIN_QTY");
        Column bestQtyColumn = new Column();
        bestQtyColumn.setModel("SHOP_STK_Q_CTRL.BEST_QTY");
        Column stkOnHandColumn = new Column();
        stkOnHandColumn.setModel("WAREH_STK.STK_ON_HAND");
        // This is the base display order; the five property slots sit between shop name and the
        // quantity columns, so inserted lookup columns appear beside them.
        columnList.addAll(Arrays.asList(new Column[] {
                column, shopNumColumn, shopNameColumn, col1Column, col2Column,
                col3Column, col4Column, col5Column, maxQtyColumn, minQtyColumn,
                bestQtyColumn, stkOnHandColumn
        }));
        this.setTitle(resourceBundle.getString("SHOP_STK_Q_WARN"));

        unitHierLabel = new JLabel();
        unitHierLabel.setText(DataModel.getDefault().getLabel(
                "SYS_UNIT_HIER"));
        // Label and combo start visible and are hidden in prepared when control is disabled.
        mainToolBar.add(unitHierLabel);

        unitHierCombo = new JComboBox<Object>();
        // Sizes the combo as if it held 20 characters instead of measuring every entry.
        unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 20));
        mainToolBar.add(unitHierCombo);

        // 35 row heights wide by 15 high, so the pane scales with the table's row height.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable.getRowHeight() * 15));

        GridBagLayout filterModePanelLayout = new GridBagLayout();
        // Columns 0 and 3 are 5-pixel margins; row 1 holds the filler.
        filterModePanelLayout.columnWidths = new int[] {
                5, 0, 0, 5
        };
        filterModePanelLayout.rowHeights = new int[] {
                0, 5
        };
        filterModePanel.setLayout(filterModePanelLayout);

        typeLabel = new JLabel();
        filterModePanel.add(typeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        typeLabel.setText(DataModel.getDefault().getLabel(
                "SYS_CODE_DESC.STK_WARN_TYPE_DESC"));

        typeCombo = new JComboBox<Object>();
        filterModePanel.add(typeCombo, new GridBagConstraints(2, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        fillerPanel = new JPanel();
        fillerPanel.setLayout(new BorderLayout());
        filterModePanel.add(fillerPanel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

}

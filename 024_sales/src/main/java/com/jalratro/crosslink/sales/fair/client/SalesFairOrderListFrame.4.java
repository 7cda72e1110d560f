package com.jalratro.crosslink.sales.fair.client;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * List frame for sales fair orders. Columns shown depend on two combos: the document group
 * (warehouse, document, company or none) and the summary level (product down to brand).
 */
public class SalesFairOrderListFrame extends SingleDataSetFrame {

    private JButton actionButton;
    private JButton finishButton;
    private JCheckBox spreadCheck;
    private JComboBox docGroupCombo;
    private JComboBox levelCombo;

    private TdDataSet alternateDataSet;
    /**
     * Selects alternateDataSet as the set whose document-group columns are toggled, and skips all
     * level handling.
     */
    private boolean alternateMode = false;
    private TdDataSet detailDataSet;

    /**
     * "+"-separated extra group keys, read by refreshView. It may be null or empty.
     */
    private String docGroupCode;

    /**
     * Maps an extra group key to alias data. Only element 1 is read here, as the stem for the
     * visible column's name.
     */
    private HashMap<String, String[]> columnAliasMap = new HashMap<String, String[]>();

    /**
     * Rebuilds the view for the current combo selections. The table and detail set are detached,
     * rows are emptied and the modified flag is reset first, so the refresh always starts from an
     * empty, unmodified state.
     */
    private void refreshView() {
        listTable.setDataSet(null);
        detailDataSet.setDataSet(null);
        dataSet.empty();
        setModified(false);

        // The document-group columns are toggled on whichever set is active, but the level columns
        // below are only toggled on dataSet, and only when not in alternate mode.
        DataSet ds = alternateMode ? alternateDataSet : dataSet;
        String docGroup = ((CodeValue)docGroupCombo.getSelectedItem()).code.toString();
        // Each document group shows its own identifying columns and hides the others. The other
        // two groups' columns must be hidden explicitly, because visibility left over from the
        // previous selection would otherwise remain.
        if (docGroup.equals("RCV_WAREH")) {
            ds.getColumn("RCV_WAREH_NUM").setVisible(1);
            ds.getColumn("RCV_WAREH_NAME").setVisible(1);
            ds.getColumn("COMPANY_CODE").setVisible(0);
            ds.getColumn("COMPANY_NAME").setVisible(0);
            ds.getColumn("DOC_TYPE_DESC").setVisible(0);
            ds.getColumn("DOC_UNIT_CODE").setVisible(0);
            ds.getColumn("DOC_UNIT_NAME").setVisible(0);
            ds.getColumn("DOC_NUM").setVisible(0);
        } else if (docGroup.equals("DOC")) {
            ds.getColumn("RCV_WAREH_NUM").setVisible(1);
            ds.getColumn("RCV_WAREH_NAME").setVisible(1);
            ds.getColumn("COMPANY_CODE").setVisible(0);
            ds.getColumn("COMPANY_NAME").setVisible(0);
            ds.getColumn("DOC_TYPE_DESC").setVisible(1);
            ds.getColumn("DOC_UNIT_CODE").setVisible(1);
            ds.getColumn("DOC_UNIT_NAME").setVisible(1);
            ds.getColumn("DOC_NUM").setVisible(1);
        } else if (docGroup.equals("COMPANY")) {
            ds.getColumn("RCV_WAREH_NUM").setVisible(0);
            ds.getColumn("RCV_WAREH_NAME").setVisible(0);
            ds.getColumn("COMPANY_CODE").setVisible(1);
            ds.getColumn("COMPANY_NAME").setVisible(1);
            ds.getColumn("DOC_TYPE_DESC").setVisible(0);
            ds.getColumn("DOC_UNIT_CODE").setVisible(0);
            ds.getColumn("DOC_UNIT_NAME").setVisible(0);
            ds.getColumn("DOC_NUM").setVisible(0);
        } else {
            ds.getColumn("RCV_WAREH_NUM").setVisible(0);
            ds.getColumn("RCV_WAREH_NAME").setVisible(0);
            ds.getColumn("COMPANY_CODE").setVisible(0);
            ds.getColumn("COMPANY_NAME").setVisible(0);
            ds.getColumn("DOC_TYPE_DESC").setVisible(0);
            ds.getColumn("DOC_UNIT_CODE").setVisible(0);
            ds.getColumn("DOC_UNIT_NAME").setVisible(0);
            ds.getColumn("DOC_NUM").setVisible(0);
        }

        String level = ((CodeValue)levelCombo.getSelectedItem()).code.toString();
        // The alternate set keeps its level columns as they are; only the normal set is
        // reconfigured per level and given detail key columns.
        if (!alternateMode) {
            listTable.setDataSet(null);
            detailDataSet.setDataSet(null);

            // Every level branch sets the full column list, so switching levels never inherits
            // visibility from the previous level.
            if (level.equals("PRODUCT")) {
                dataSet.getColumn("PROD_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(1);
                dataSet.getColumn("COLOR_NAME").setVisible(1);
                dataSet.getColumn("SPEC_NUM").setVisible(1);
                dataSet.getColumn("SPEC_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(1);
                dataSet.getColumn("WAVE_NUM").setVisible(1);
                dataSet.getColumn("FROM_DATE").setVisible(1);
                dataSet.getColumn("TO_DATE").setVisible(1);
                dataSet.getColumn("CANCELLED_DESC").setVisible(1);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(1);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
            } else if (level.equals("PROD_CLS")) {
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(1);
                dataSet.getColumn("WAVE_NUM").setVisible(1);
                dataSet.getColumn("FROM_DATE").setVisible(1);
                dataSet.getColumn("TO_DATE").setVisible(1);
                dataSet.getColumn("CANCELLED_DESC").setVisible(1);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
            } else if (level.equals("PROD_CAT")) {
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(0);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(0);
                dataSet.getColumn("REQD_DATE").setVisible(0);
                dataSet.getColumn("DISC_RATE").setVisible(0);
                dataSet.getColumn("FNL_PRICE").setVisible(0);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
                dataSet.getColumn("MKV").setVisible(0);
                dataSet.getColumn("TAX").setVisible(0);
                dataSet.getColumn("TAX_RATE").setVisible(0);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(1);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(1);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(1);
            } else if (level.equals("PROD_COLOR")) {
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("COLOR_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
            } else if (level.equals("PROD_SPEC")) {
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("SPEC_NUM").setVisible(1);
                dataSet.getColumn("SPEC_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(1);
                dataSet.getColumn("REQD_DATE").setVisible(1);
                dataSet.getColumn("DISC_RATE").setVisible(1);
                dataSet.getColumn("FNL_PRICE").setVisible(1);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(1);
                dataSet.getColumn("MKV").setVisible(1);
                dataSet.getColumn("TAX").setVisible(1);
                dataSet.getColumn("TAX_RATE").setVisible(1);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
            } else if (level.equals("BRAND")) {
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(0);
                dataSet.getColumn("REQD_DATE").setVisible(0);
                dataSet.getColumn("DISC_RATE").setVisible(0);
                dataSet.getColumn("FNL_PRICE").setVisible(0);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
                dataSet.getColumn("MKV").setVisible(0);
                dataSet.getColumn("TAX").setVisible(0);
                dataSet.getColumn("TAX_RATE").setVisible(0);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
            } else {
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(0);
                dataSet.getColumn("WAVE_PGP_NAME").setVisible(0);
                dataSet.getColumn("WAVE_NUM").setVisible(0);
                dataSet.getColumn("FROM_DATE").setVisible(0);
                dataSet.getColumn("TO_DATE").setVisible(0);
                dataSet.getColumn("CANCELLED_DESC").setVisible(0);
                dataSet.getColumn("UNIT_PRICE").setVisible(0);
                dataSet.getColumn("REQD_DATE").setVisible(0);
                dataSet.getColumn("DISC_RATE").setVisible(0);
                dataSet.getColumn("FNL_PRICE").setVisible(0);
                dataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
                dataSet.getColumn("MKV").setVisible(0);
                dataSet.getColumn("TAX").setVisible(0);
                dataSet.getColumn("TAX_RATE").setVisible(0);
                dataSet.getColumn("REMARKS").setVisible(0);
                dataSet.getColumn("CLS_QTY").setVisible(0);
                dataSet.getColumn("CLS_COLOR_QTY").setVisible(0);
                dataSet.getColumn("AVG_UNIT_PRICE").setVisible(0);
            }

            // Extra group columns, given as "+"-separated keys; category keys look like PROD_CAT_ID@<id>
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            // A null or empty docGroupCode adds no extra columns, and fieldMap stays empty.
            if (docGroupCode != null && docGroupCode.length() > 0) {
                String[] parts = docGroupCode.split("\\+");
                for (String part : parts) {
                    // Extra columns are visible at product, class, colour and spec level. They are
                    // hidden at category and brand level, except for the case below.
                    boolean visible = level.equals("PRODUCT") || level.equals("PROD_CLS")
                                    || level.equals("PROD_SPEC") || level.equals("PROD_COLOR");
                    String key = part;
                    String field = part;
                    int catId = 0;
                    if (key.startsWith("PROD_CAT_ID@")) {
                        // The id runs from after '@' up to '{' when both braces are present,
                        // otherwise to the end. For example, "PROD_CAT_ID@12{x}" and
                        // "PROD_CAT_ID@12" both give catId 12. A non-numeric id makes parseInt
                        // throw NumberFormatException.
                        int endIdx = key.contains("{") && key.contains("}") ? key.indexOf("{") : key.length();
                        catId = Integer.parseInt(key.substring(key.indexOf("@") + 1, endIdx));
                        // The key is rewritten to PROD_CAT_ID_12 form, both for the alias lookup
                        // and as the fieldMap key.
                        key = "PROD_CAT_ID_" + catId;
                        // A category column is also visible when the level is that exact category,
                        // e.g. level "PROD_CAT@12" for catId 12.
                        visible = visible || level.equals("PROD_CAT@" + catId);
                    }
                    // Element 1 of an alias entry is the column-name stem. Without an alias entry,
                    // field keeps the part text exactly as given.
                    String[] aliases = columnAliasMap.get(key);
                    if (aliases != null) {
                        if (key.startsWith("PROD_CAT_ID_")) {
                            // Category columns take the stem plus the id, e.g. stem "X" with catId
                            // 12 gives "X_12". Other keys take the stem plus "_DESC".
                            field = aliases[1] + "_" + catId;
                        } else {
                            field = aliases[1] + "_DESC";
                        }
                    }
                    dataSet.getColumn(field).setVisible(visible ? 1 : 0);
                    // If two parts map to the same key, the later field replaces the earlier one.
                    fieldMap.put(key, field);
                }
            }

            // The sort choices are reloaded from dataSet only after this level's column setup is
            // finished, so the sort panel is rebuilt on every refresh.
            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);

            // Detail key columns and the spread option apply only at product level.
            if (level.equals("PRODUCT")) {
                // Produces ";key1;field1;key2;field2". The leading ";" lets it be appended
                // directly to the product-class entry after MK_UNIT_PRICE. For example, key A with
                // field A_DESC gives ";A;A_DESC". HashMap iteration means the pairs come out in no
                // fixed order.
                String groupItems = "";
                for (String item : fieldMap.keySet()) {
                    if (groupItems.length() > 0) {
                        groupItems += ";";
                    }
                    groupItems += item + ";" + fieldMap.get(item);
                }
                if (groupItems.length() > 0) {
                    groupItems = ";" + groupItems;
                }
                // The four key-column layouts are identical apart from their leading entries.
                // Warehouse adds the receiving-warehouse entry, document adds the document entry
                // before the warehouse entry, and company adds the company entry. Any other group
                // starts at product class. A column change must be made in all four.
                if (docGroup.equals("RCV_WAREH")) {
                    detailDataSet.setKeyColumns(new String[] {
                        "RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME;DELIV_WAREH_ID",
                        "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
                        "COLOR_CODE=COLOR_ID;COLOR_NAME",
                        "EDITION=EDITION_DESC",
                        "WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=REMARKS;LINE_NUM;ROW_NUM"
                    });
                } else if (docGroup.equals("DOC")) {
                    // In the document layout the document entry comes before the warehouse entry.
                    detailDataSet.setKeyColumns(new String[] {
                        "DOC_NUM=DOC_UNIT_ID;DOC_UNIT_CODE;DOC_UNIT_NAME;DOC_TYPE;DOC_TYPE_DESC;PROGRESS",
                        "RCV_WAREH_NUM=RCV_WAREH_ID;RCV_WAREH_NAME;DELIV_WAREH_ID",
                        "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
                        "COLOR_CODE=COLOR_ID;COLOR_NAME",
                        "EDITION=EDITION_DESC",
                        "WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=REMARKS;LINE_NUM;ROW_NUM"
                    });
                } else if (docGroup.equals("COMPANY")) {
                    detailDataSet.setKeyColumns(new String[] {
                        "COMPANY_CODE=COMPANY_ID;COMPANY_NAME",
                        "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
                        "COLOR_CODE=COLOR_ID;COLOR_NAME",
                        "EDITION=EDITION_DESC",
                        "WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=REMARKS;LINE_NUM;ROW_NUM"
                    });
                } else {
                    detailDataSet.setKeyColumns(new String[] {
                        "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_GRP_NAME;SPEC_SCP_ID;SPEC_SCP_NAME;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE" + groupItems,
                        "COLOR_CODE=COLOR_ID;COLOR_NAME",
                        "EDITION=EDITION_DESC",
                        "WAVE_NUM=WAVE_PGP_NUM;WAVE_PGP_NAME;FROM_DATE;TO_DATE;CANCELLED;CANCELLED_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=REMARKS;LINE_NUM;ROW_NUM"
                    });
                }
                // Spreading is offered only at product level, which is the only level that defines
                // detail key columns here.
                spreadCheck.setEnabled(true);
            } else {
                spreadCheck.setEnabled(false);
            }

            // A disabled check box always yields false, so every non-product level switches to the
            // unspread set even if the box was ticked earlier.
            switchDataSet(spreadCheck.isEnabled() && spreadCheck.isSelected());
            // Moves back to the current row of whichever set the table now shows after the switch.
            listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
        }
    }

}

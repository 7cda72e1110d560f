/*
 * Builds and shows a gross profit analysis report whose rows are grouped by warehouse, product,
 * date and partner as the user chooses. initComponents lays out the base column list, controls and
 * summary footer; prepareData fetches the code sets and a parameter string, and prepared fills
 * combos and pick-list datasets, adds configurable product columns after PROD_CAT_NAME, reopens
 * dataSet and sets the default groupings. The grouping listeners switch column visibility, rebuild
 * sort items, empty old rows and call refreshGrouping, which shows either dataSet itself or the
 * spec-expanded detailDataSet built over it. listEntity packs the unit scope bits, profit modes
 * and grouping codes into one call on the GrossProfitReport stub, and afterRefresh turns the TTL_
 * sum columns into an average rate. columnList, codeLookup and prodClsFilter are shared by
 * prepared and refreshGrouping, so their contents must agree.
 */
package com.jalratro.crosslink.finance.profit.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.profit.intf.GrossProfitReport;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * 毛利分析报表<br>
 * 报表数据按指定条件进行分组
 *
 */
public class GrossProfitReportFrame extends SingleDataSetFrame {
    /**
     * Toolbar action behind configButton. It opens GrossProfitConfigDialog with the receive and
     * delivery mode datasets and keeps the chosen mode lists, which listEntity sends as
     * RCV_PROFIT_MODES and DELIV_PROFIT_MODES. Until the dialog is confirmed once, both fields
     * stay null and are sent that way.
     */
    private class ConfigAction extends AbstractAction {
        ConfigAction() {
            // The CONFIG caption is the action name. No icon is given here; it is added below only
            // when not at design time.
            super(DataModel.getDefault().getCaption("CONFIG"), null);

            // At design time no icon resource is looked up, so the action can be created without
            // the image on the class path.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass()
                    .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/config.png"))); // NOI18N
            }

            // The tooltip repeats the caption because configButton clears its text, leaving only
            // the icon and this tooltip visible.
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CONFIG"));
        }

        public void actionPerformed(ActionEvent e) {
            // Both datasets are filled in prepared from the RCV_MODE and DELIV_MODE code sets, so
            // the dialog only has choices after prepared has run.
            Object[] os = GrossProfitConfigDialog.config(GrossProfitReportFrame.this, rcvModeDataSet, delivModeDataSet);

            if (os != null) {
                // The dialog returns null on cancel, which keeps the current modes. Otherwise
                // element 0 holds the receive modes and element 1 the delivery modes.
                rcvProfitModes = (ArrayList<String>) os[0];
                delivProfitModes = (ArrayList<String>) os[1];
            }
        }
    }

    /**
     * <p>Title: 周期Check体改</p>
     *
     */
    private class DateCheckItemListener implements ItemListener {
        /**
         * The same checkbox state is sent as the DATE grouping flag by listEntity, so the date
         * column is shown exactly when rows are split by date.
         */
        public void itemStateChanged(ItemEvent e) {
            if (Boolean.valueOf(dateGroupCheck.isSelected())) {
                dataSet.getColumn("FSCL_DATE").setVisible(1);
            } else {
                dataSet.getColumn("FSCL_DATE").setVisible(0);
            }

            // The table is detached and reattached so it rebuilds its columns after a visibility
            // change.
            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
        }
    }

    /**
     * <p>Title: 明细展开</p>
     *
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            refreshGrouping();
        }
    }

    /**
     * <p>Title: 含下级单位更改</p>
     *
     */
    private class LowerUnitCheckItemListener implements ItemListener {
        /**
         * The filter panel switches between its LOWER and NORMAL schemas, and the list pane is
         * then laid out again at preferred sizes to fit the changed filter area.
         */
        public void itemStateChanged(ItemEvent e) {
            if (lowerUnitCheck.isSelected()) {
                dataSetFilterPanel.setSchema("LOWER");
            } else {
                dataSetFilterPanel.setSchema("NORMAL");
            }

            listPane.resetToPreferredSizes();
        }
    }

    /**
     * <p>Title: 合作伙伴分组</p>
     *
     */
    private class PartnerGroupCheckItemListener implements ItemListener {
        /**
         * Partner number and name are always toggled together, and listEntity sends the same state
         * as the PARTNER grouping flag.
         */
        public void itemStateChanged(ItemEvent e) {
            if (Boolean.valueOf(partnerGroupCheck.isSelected())) {
                dataSet.getColumn("PTNR_NUM").setVisible(1);
                dataSet.getColumn("PTNR_NAME").setVisible(1);
            } else {
                dataSet.getColumn("PTNR_NUM").setVisible(0);
                dataSet.getColumn("PTNR_NAME").setVisible(0);
            }

            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
        }
    }

    /**
     * <p>Title: 产品定义</p>
     *
     */
    private class ProductFilterComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The blank first entry of the combo has code "", which matches none of the named
            // cases and falls to the last branch, hiding every fixed product column.
            String productGroup = ((CodeValue) productGroupCombo.getSelectedItem()).code
                .toString();

            // PRODUCT is the most detailed level: code, name, category, colour, spec, edition
            // description and brand are shown, while the class code and raw EDITION stay hidden.
            if (productGroup.equals("PRODUCT")) {
                dataSet.getColumn("PROD_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("COLOR_CODE").setVisible(1);
                dataSet.getColumn("COLOR_NAME").setVisible(1);
                dataSet.getColumn("SPEC_NUM").setVisible(1);
                dataSet.getColumn("SPEC_NAME").setVisible(1);
                dataSet.getColumn("EDITION_DESC").setVisible(1);
                dataSet.getColumn("EDITION").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
            } else if (productGroup.equals("PROD_CLS")) {
                dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
                dataSet.getColumn("PROD_NAME").setVisible(1);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("EDITION").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
            } else if (productGroup.equals("BRAND")) {
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("EDITION").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
            } else if (productGroup.equals("PROD_CAT")) {
                dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("EDITION").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(0);
            } else if (productGroup.equals("PROD_COLOR")) {
            	dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("COLOR_CODE").setVisible(1);
                dataSet.getColumn("COLOR_NAME").setVisible(1);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("EDITION").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
            } else if (productGroup.equals("PROD_SPEC")) {
            	dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(1);
                dataSet.getColumn("SPEC_NAME").setVisible(1);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("EDITION").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(1);
            } else {
                dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
                dataSet.getColumn("PROD_CODE").setVisible(0);
                dataSet.getColumn("PROD_NAME").setVisible(0);
                dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
                dataSet.getColumn("COLOR_CODE").setVisible(0);
                dataSet.getColumn("COLOR_NAME").setVisible(0);
                dataSet.getColumn("SPEC_NUM").setVisible(0);
                dataSet.getColumn("SPEC_NAME").setVisible(0);
                dataSet.getColumn("EDITION_DESC").setVisible(0);
                dataSet.getColumn("EDITION").setVisible(0);
                dataSet.getColumn("BRAND_NAME").setVisible(0);
            }

            // Changing product grouping changes which columns are visible. The sort items are
            // rebuilt from them, and the old rows are dropped because they no longer match the
            // grouping.
            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);
            dataSet.empty();
            setModified(false);

            // Spreading out by spec only applies to product-level grouping.
            if (productGroup.equals("PRODUCT")) {
                // refreshGrouping reads the enabled state of this checkbox, so it must be set
                // before the call below; a selected but disabled checkbox still gives the flat
                // view.
                spreadOutCheck.setEnabled(true);
            } else {
                spreadOutCheck.setEnabled(false);
            }

            refreshGrouping();
        }
    }

    /**
     * <p>Title: 汇总信息显示切换</p>
     *
     */
    private class SummaryCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The footer flips on every click without reading summaryCheck; it stays in step
            // because both start hidden and unselected in initComponents.
            listFooterPanel.setVisible(!listFooterPanel.isVisible());
        }
    }

    /**
     * <p>Title: 按仓库模式接口实现</p>
     *
     */
    private class WarehGroupComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // As with the product combo, the blank entry gives "" and hides all warehouse, company
            // and fiscal unit columns.
            String warehGroup = ((CodeValue) warehGroupCombo.getSelectedItem()).code
                .toString();

            // WAREHOUSE, WAREH_OWNER and FISCAL_UNIT each show one code and name pair and hide the
            // other two pairs, so at most one unit level is visible at a time.
            if (warehGroup.equals("WAREHOUSE")) {
                dataSet.getColumn("WAREH_NUM").setVisible(1);
                dataSet.getColumn("WAREH_NAME").setVisible(1);
                dataSet.getColumn("COMPANY_CODE").setVisible(0);
                dataSet.getColumn("COMPANY_NAME").setVisible(0);
                dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
                dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
            } else if (warehGroup.equals("WAREH_OWNER")) {
                dataSet.getColumn("COMPANY_CODE").setVisible(1);
                dataSet.getColumn("COMPANY_NAME").setVisible(1);
                dataSet.getColumn("WAREH_NUM").setVisible(0);
                dataSet.getColumn("WAREH_NAME").setVisible(0);
                dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
                dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
            } else if (warehGroup.equals("FISCAL_UNIT")) {
                dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
                dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
                dataSet.getColumn("WAREH_NUM").setVisible(0);
                dataSet.getColumn("WAREH_NAME").setVisible(0);
                dataSet.getColumn("COMPANY_CODE").setVisible(0);
                dataSet.getColumn("COMPANY_NAME").setVisible(0);
            } else {
                dataSet.getColumn("COMPANY_CODE").setVisible(0);
                dataSet.getColumn("COMPANY_NAME").setVisible(0);
                dataSet.getColumn("WAREH_NUM").setVisible(0);
                dataSet.getColumn("WAREH_NAME").setVisible(0);
                dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
                dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
            }

            // Unlike the product listener, spreadOutCheck is left alone here; refreshGrouping
            // reads this combo again to choose the warehouse or company key for the detail view.
            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);
            dataSet.empty();
            setModified(false);
            refreshGrouping();
        }
    }

    /**
     * <p>Title: 含受控仓库更改</p>
     *
     */
    private class WarehouseMonitoredCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Checking monitored warehouses adds the MW unit type to the visible and selectable
            // warehouse types. Unchecking restores "VE;WH" and "WH".
            dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE_WAREH",
                "VE;WH" +
                ((e.getStateChange() == ItemEvent.SELECTED) ? ";MW" : ""));
            dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE_WAREH",
                "WH" +
                ((e.getStateChange() == ItemEvent.SELECTED) ? ";MW" : ""));
        }
    }

    /**
     * Created at field initialisation, before the constructor body, so initComponents can bind it
     * to configButton.
     */
    private ConfigAction configAction = new ConfigAction();
    /**
     * Pick-list sources: each is created empty in initComponents, bound to column pick lists there
     * or in prepared, and only filled with rows in prepared.
     */
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet editionDataSet;
    /**
     * The receive and delivery mode datasets are not bound to any column; they only feed the
     * config dialog.
     */
    private StorageDataSet rcvModeDataSet;
    private StorageDataSet delivModeDataSet;
    private StorageDataSet brandDataSet;
    private StorageDataSet prodCatDataSet;
    /**
     * Holds a blank entry plus the BOOLEAN code set; its selected code is sent as STOCK_ADOPTED.
     */
    private JComboBox stockAdoptedCombo;
    private JLabel stockAdoptedLabel;
    private JLabel warehGroupLabel;
    private JButton configButton;
    private JComboBox warehGroupCombo;
    private JCheckBox dateGroupCheck;
    private JLabel productGroupLabel;
    private JComboBox productGroupCombo;
    /**
     * These three checkboxes become the 0x01, 0x02 and 0x04 bits of unitMode in listEntity.
     */
    private JCheckBox companyCheck;
    private JCheckBox lowerUnitCheck;
    private JCheckBox warehMonitoredCheck;
    /**
     * Enabled only while product grouping is PRODUCT; refreshGrouping uses the detail view only
     * when it is both enabled and selected.
     */
    private JCheckBox spreadOutCheck;
    /**
     * Spec-expanded view over dataSet, configured with key and value columns in prepared and
     * attached or detached by refreshGrouping.
     */
    private TdDataSet detailDataSet;
    private JCheckBox summaryCheck;
    private JLabel sellQtyLabel;
    /**
     * The four footer fields are bound to the hidden TTL_ sum columns of dataSet by name.
     */
    private JdbTextField ttlSellQtyField;
    private JLabel sellValLabel;
    private JdbTextField ttlSellValField;
    private JLabel sellCostLabel;
    private JdbTextField ttlSellCostField;
    private JLabel grsPfLabel;
    private JdbTextField ttlGrsPfField;
    private JLabel grsPfRateLabel;
    /**
     * A plain text field, because the average rate is not a column sum; afterRefresh writes it.
     */
    private JTextField grsPfRateField;
    private JCheckBox partnerGroupCheck;
    /**
     * Both lists are null until ConfigAction receives a non-null result from the config dialog.
     */
    private ArrayList<String> rcvProfitModes;
    private ArrayList<String> delivProfitModes;
    /**
     * Raw GROSS_PROFIT_REPORT_PROPERTY_FIELDS value, read in prepareData and parsed in prepared.
     */
    private String propertyFields;
    /**
     * The '+'-separated product column codes from the PROD_CLS entry, for example
     * "SEASON+PROD_CAT_ID@12{Line}"; null when the parameter has no such entry.
     */
    private String prodClsFilter;
    /**
     * Maps a column key to {source, table or name column, key column, display column}. System
     * codes hold {"SYS_CODE", code table, "CODE", "DESCRIPTION"}; categories hold {key,
     * "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME"}.
     */
    private HashMap<String, String[]> codeLookup = new HashMap<String, String[]>();
    /**
     * Master column order. dataSet is rebuilt from this list, so extra columns must be inserted
     * here, not into dataSet directly.
     */
    private ArrayList<Column> columnList = new ArrayList<Column>();
    /**
     * Number of days for the default filter range; -1 means no default dates.
     */
    private int defaultDays = -1;

    /**
     * 根据客户端选择的分组条件，设置附加列的显示及明细展开方式
     */
    private void refreshGrouping() {
        // Both views are detached before columns change visibility or key columns are rebuilt, and
        // are reattached at the end.
        listTable.setDataSet(null);
        // Clearing the detail view's source also keeps it from tracking dataSet while its key
        // columns are replaced.
        detailDataSet.setDataSet(null);

        String productGroup = ((CodeValue) productGroupCombo.getSelectedItem()).code
            .toString();
        // Maps each extra column key to its visible column name; it is only read when building the
        // spread-out key spec.
        HashMap<String, String> groupKeyMap = new HashMap<String, String>();

        // Each '+'-separated code in prodClsFilter becomes an extra product column. It is shown
        // only while grouping is at product, class, spec or colour level, or at the matching
        // category.
        if ((prodClsFilter != null) && (prodClsFilter.length() > 0)) {
            // The '+' is escaped because split takes a regular expression and a bare '+' would be
            // a quantifier.
            for (String groupCode : prodClsFilter.split("\\+")) {
                boolean visible = productGroup.equals("PRODUCT") ||
                    productGroup.equals("PROD_CLS") ||
                    productGroup.equals("PROD_SPEC") ||
                    productGroup.equals("PROD_COLOR");
                String columnName = groupCode;
                int catId = 0;

                // A code like "PROD_CAT_ID@12{Caption}" takes the number between '@' and '{' (or
                // the end of the string when there are no braces) and becomes the key
                // "PROD_CAT_ID_12". A non-numeric id throws NumberFormatException.
                if (groupCode.startsWith("PROD_CAT_ID@")) {
                    int endIndex = (groupCode.contains("{") &&
                        groupCode.contains("}")) ? groupCode.indexOf("{")
                                                 : groupCode.length();

                    catId = Integer.parseInt(groupCode.substring(
                                groupCode.indexOf("@") + 1, endIndex));
                    groupCode = "PROD_CAT_ID_" + catId;
                    visible = visible ||
                        productGroup.equals("PROD_CAT@" + catId);
                }

                String[] lookup = codeLookup.get(groupCode);

                // For system-code columns the visible column is the description column "<field
                // code>_DESC". For category columns it is "PROD_CAT_NAME_<id>". Without a lookup
                // entry the raw code is used as the column name.
                if (lookup != null) {
                    if (groupCode.startsWith("PROD_CAT_ID_")) {
                        columnName = lookup[1] + "_" + catId;
                    } else {
                        columnName = groupCode + "_DESC";
                    }
                }

                // The column must already exist in dataSet, because prepared() added it from the
                // same prodClsFilter. A name that was never added would fail here.
                dataSet.getColumn(columnName).setVisible(visible ? 1 : 0);
                // For example "SEASON" maps to "SEASON_DESC" and "PROD_CAT_ID_12" maps to
                // "PROD_CAT_NAME_12"; an unknown code maps to itself.
                groupKeyMap.put(groupCode, columnName);
            }
        }

        // The spread-out detail view is only used for PRODUCT grouping, since spreadOutCheck is
        // disabled for every other product group.
        if (spreadOutCheck.isEnabled() && spreadOutCheck.isSelected()) {
            String extraKeys = "";

            for (String key : groupKeyMap.keySet()) {
                if (extraKeys.length() > 0) {
                    extraKeys += ";";
                }

                // Extra keys are written as "code;column" pairs joined with ';' and given a
                // leading ';' so they can be appended to the first key spec. HashMap order makes
                // their sequence unspecified.
                extraKeys += key + ";" + groupKeyMap.get(key);
            }

            // With only SEASON in the filter, extraKeys becomes ";SEASON;SEASON_DESC", so the
            // first key spec ends "...;SPEC_GRP_ID;SEASON;SEASON_DESC".
            if (extraKeys.length() > 0) {
                extraKeys = ";" + extraKeys;
            }

            String warehGroup = ((CodeValue) warehGroupCombo.getSelectedItem()).code
                .toString();

            // The warehouse or company key is added only when the data is grouped by it.
            // FISCAL_UNIT and empty grouping get no unit key.
            if (warehGroup.equals("WAREHOUSE")) {
                // Only the second entry differs between the branches; the product, colour, edition
                // and spec entries are the same in all three.
                detailDataSet.setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID" +
                        extraKeys,
                        "WAREH_NUM:*=WAREH_NAME",
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                    });
            } else if (warehGroup.equals("WAREH_OWNER")) {
                detailDataSet.setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID" +
                        extraKeys,
                        "COMPANY_CODE:*=COMPANY_NAME",
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                    });
            } else {
                detailDataSet.setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID" +
                        extraKeys,
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                    });
            }

            // The source is attached only after the keys are set, and listTable receives the
            // detail view only once it has a source.
            detailDataSet.setDataSet(dataSet);
            listTable.setDataSet(detailDataSet);
        } else {
            // Without spreading, the table shows dataSet rows directly, with no key columns
            // involved.
            listTable.setDataSet(dataSet);
        }

        // Moving to the current row again makes the newly attached view resync its cursor.
        listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    }

    /**
     * 获取服务器端数据
     *
     * @return Object 服务器端数据
     * @throws Exception 异常
     */
    protected Object prepareData() throws Exception {
        entityClass = GrossProfitReport.class;

        try {
            // For example a parameter of "30" gives 30; a null or non-numeric value throws and is
            // swallowed below.
            defaultDays = Integer.valueOf(SysParameterHelper.getValue(
                        "DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
            // A missing or malformed DEFAULT_DAYS_IN_DOC_FILTER is ignored on purpose and leaves
            // defaultDays at -1.
            ;
        }

        // The order of this array is read back by index in prepared (0 and 1 grouping codes, 2
        // colours, 3 to 6 spec data, 7 to 9 edition and mode codes, 10 brands, 11 BOOLEAN, 13
        // categories), so both must change together.
        Object[] data = new Object[] {
            SysCodeHelper.getRecordSet("WAREH_GRP_BY"),
            SysCodeHelper.getRecordSet("PROD_GRP_BY"),
            ColorHelper.getRecordSet(),
            SpecHelper.getRecordSet(),
            SpecHelper.getSpecValues(),
            SpecHelper.getSpecCaptions(),
            SpecHelper.getDefaultSpecNumber(),
            SysCodeHelper.getRecordSet("EDITION"),
            SysCodeHelper.getRecordSet("RCV_MODE"),
            SysCodeHelper.getRecordSet("DELIV_MODE"),
            BrandHelper.getRecordSet(),
            SysCodeHelper.getRecordSet("BOOLEAN"),
            null,
            ProductCategoryHelper.getRecordSet(),
        };

        // Kept in a field because prepared parses it; a missing parameter leaves it null and no
        // extra product columns are added.
        propertyFields = SysParameterHelper.getValue(
                "GROSS_PROFIT_REPORT_PROPERTY_FIELDS");

        return data;
    }

    /**
     * 客户端根据服务器端计算所得数据初始化列表各项数据
     *
     * @param data Object
     */
    protected void prepared(Object data) {
        Object[] prepareData = (Object[]) data;
        RecordSet warehRecSet = (RecordSet) prepareData[0];
        RecordSet prodRecSet = (RecordSet) prepareData[1];
        RecordSet boolSet = (RecordSet) prepareData[11];

        // Categories are loaded first because the category columns added below use prodCatDataSet
        // as their pick-list source.
        DataSetHelper.loadFromRecordSet(prodCatDataSet,
            (RecordSet) prepareData[13]);

        Vector<CodeValue> warehModel = new Vector<CodeValue>();

        // Every grouping combo starts with a blank choice, so grouping at that level can be
        // switched off.
        warehModel.add(new CodeValue("", ""));

        int warehDefaultSelected = 0;

        // Entry 0 is the blank choice, so the index of a record is i + 1. WAREHOUSE is chosen by
        // default, otherwise the blank entry.
        for (int i = 0; i < warehRecSet.recordCount(); i++) {
            if (warehRecSet.getRecord(i).getField("CODE").getString()
                               .equals("WAREHOUSE")) {
                // For example if WAREHOUSE is record 2, it sits at combo index 3 because of the
                // blank entry in front.
                warehDefaultSelected = i + 1;
            }

            warehModel.add(new CodeValue(
                    warehRecSet.getRecord(i).getField("CODE").getString(),
                    warehRecSet.getRecord(i).getField("DESCRIPTION")
                               .getString()));
        }

        warehGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(warehModel));

        Vector<CodeValue> prodModel = new Vector<CodeValue>();

        prodModel.add(new CodeValue("", ""));

        int prodDefaultSelected = 0;

        for (int i = 0; i < prodRecSet.recordCount(); i++) {
            if (prodRecSet.getRecord(i).getField("CODE").getString().equals("PRODUCT")) {
                prodDefaultSelected = i + 1;
            }

            prodModel.add(new CodeValue(
                    prodRecSet.getRecord(i).getField("CODE").getString(),
                    prodRecSet.getRecord(i).getField("DESCRIPTION").getString()));
        }

        productGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(prodModel));

        // GROSS_PROFIT_REPORT_PROPERTY_FIELDS is a list of "key=value" entries separated by ';'.
        // Only the PROD_CLS entry is used, and a later one replaces an earlier one.
        if ((propertyFields != null) && (propertyFields.length() > 0)) {
            // For "PROD_CLS=SEASON+IS_SAMPLE;OTHER=X", prodClsFilter becomes "SEASON+IS_SAMPLE".
            // Entries without '=' give fewer than two parts and are skipped.
            for (String propertyField : propertyFields.split(";")) {
                String[] ary = propertyField.split("=");

                if ((ary.length >= 2) && ary[0].equalsIgnoreCase("PROD_CLS")) {
                    prodClsFilter = ary[1];
                }
            }
        }

        // System-code lookups map a product-class field to its code table. "IS_SAMPLE:BOOLEAN"
        // means the field IS_SAMPLE uses the BOOLEAN code table, while plain names use a table of
        // the same name.
        if ((prodClsFilter != null) && (prodClsFilter.length() > 0)) {
            // Only fields listed here get a description column; other codes are added as a single
            // visible column.
            String[] codeDesc = new String[] {
                    "GENDER", "SUITE_PROP", "MAIN_STYLE", "ASSIS_STYLE",
                    "SUB_STYLE", "UOM", "SEASON", "MKT_GRD", "MKT_SORT",
                    "MKT_TYPE", "SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID",
                    "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE",
                    "STORY_LINE", "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN",
                    "UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE",
                    "IS_PGB:BOOLEAN", "PROD_STATUS",
                };

            for (int i = 0, n = codeDesc.length; i < n; i++) {
                String[] ary = codeDesc[i].split(":");
                String codeStr = ary[0];
                String codeName = (ary.length > 1) ? ary[1] : ary[0];

                // Element 0 marks the kind, element 1 is the code table passed to
                // SysCodeHelper.getRecordSet, and elements 2 and 3 are the key and display columns
                // of that table.
                codeLookup.put(codeStr,
                    new String[] {
                        "SYS_CODE", codeName, "CODE",
                        "DESCRIPTION",
                    });
            }

            // New columns go directly after PROD_CAT_NAME, keeping their filter order, or at the
            // end if that column is not found.
            int insertIndex = columnList.size();

            for (int i = 0, n = columnList.size(); i < n; i++) {
                if (columnList.get(i).getColumnName().equals("PROD_CAT_NAME")) {
                    insertIndex = i + 1;

                    break;
                }
            }

            // Each filter code is turned into columns in filter order; groupCode may be rewritten
            // inside the loop to the category key form.
            for (String groupCode : prodClsFilter.split("\\+")) {
                boolean found = false;

                for (int i = 0; i < columnList.size(); i++) {
                    if (columnList.get(i).getColumnName().equals(groupCode)) {
                        found = true;

                        break;
                    }
                }

                // Codes already in the column list are skipped, so duplicates in the filter add
                // only one column.
                if (!found) {
                    String rawCode = groupCode;
                    int catId = 0;
                    Column col = new Column();

                    if (groupCode.startsWith("PROD_CAT_ID@")) {
                        int endIndex = (groupCode.contains("{") &&
                            groupCode.contains("}")) ? groupCode.indexOf("{")
                                                     : groupCode.length();

                        // For "PROD_CAT_ID@12{Line}" the text between '@' and '{' is "12", so
                        // catId is 12 and the key becomes "PROD_CAT_ID_12".
                        catId = Integer.parseInt(groupCode.substring(
                                    groupCode.indexOf("@") + 1, endIndex));
                        groupCode = "PROD_CAT_ID_" + catId;
                        col.setColumnName(groupCode);
                        col.setDataType(16);
                        col.setCaption(groupCode);
                        // Element 0 equals the key itself, which is how the category branch below
                        // recognises this entry.
                        codeLookup.put(groupCode,
                            new String[] {
                                groupCode, "PROD_CAT_NAME", "PROD_CAT_ID",
                                "PROD_CAT_NAME",
                            });
                    } else {
                        // Plain codes take their column definition from the PROD_CLS model entry
                        // of the same name.
                        col.setModel("PROD_CLS." + groupCode);
                    }

                    columnList.add(insertIndex, col);
                    insertIndex++;

                    // A code that is neither a listed system code nor a category has no lookup, so
                    // only the column just added remains, visible; refreshGrouping then uses the
                    // raw code as its name.
                    String[] lookup = codeLookup.get(groupCode);

                    // A code column is kept hidden and a visible description column is added right
                    // after it. That description column is picked from the code table, keyed by
                    // the hidden column.
                    if (lookup != null) {
                        if (lookup[0].equals("SYS_CODE")) {
                            col.setVisible(0);

                            Column col2 = new Column();

                            // refreshGrouping finds this column by the name "<code>_DESC" when
                            // toggling its visibility.
                            col2.setModel("SYS_CODE_DESC." + groupCode + "_DESC");

                            // Each system-code column gets its own pick-list dataset, filled from
                            // the table named in lookup[1], for example BOOLEAN for IS_SAMPLE.
                            StorageDataSet pickListSet = new StorageDataSet();

                            DataSetHelper.loadFromRecordSet(pickListSet,
                                SysCodeHelper.getRecordSet(lookup[1]));
                            // The pick list matches CODE against the hidden code column and shows
                            // DESCRIPTION in the visible one.
                            col2.setPickList(new PickListDescriptor(pickListSet,
                                    new String[] { lookup[2] },
                                    new String[] { lookup[3] },
                                    new String[] { groupCode }, lookup[3],
                                    true));
                            columnList.add(insertIndex, col2);
                            insertIndex++;
                        } else if (lookup[0].equals(
                                    "PROD_CAT_ID_" + catId)) {
                            col.setVisible(0);

                            Column col2 = new Column();

                            col2.setColumnName("PROD_CAT_NAME_" + catId);
                            // For "PROD_CAT_ID@12{Line}" the caption is "Line"; without braces the
                            // caption is the column name, "PROD_CAT_NAME_12".
                            col2.setCaption((rawCode.contains("{") &&
                                rawCode.contains("}")) ? rawCode.substring(
                                    rawCode.indexOf("{") + 1,
                                    rawCode.indexOf("}")) : col2.getColumnName());
                            col2.setDataType(16);
                            // All category columns share prodCatDataSet, each matching PROD_CAT_ID
                            // against its own hidden PROD_CAT_ID_<id> column.
                            col2.setPickList(new PickListDescriptor(prodCatDataSet,
                                    new String[] { lookup[2] },
                                    new String[] { lookup[3] },
                                    new String[] { groupCode }, lookup[3],
                                    true));
                            columnList.add(insertIndex, col2);
                            insertIndex++;
                        }
                    }
                }
            }
        }

        // The dataset must be closed before its column set is replaced.
        dataSet.close();
        // Setting the columns from columnList replaces the base set opened in initComponents with
        // the base set plus the extra columns.
        dataSet.setColumns(columnList.toArray(new Column[0]));
        dataSet.open();

        Vector<CodeValue> boolInfo = new Vector<CodeValue>();

        boolInfo.add(new CodeValue("", ""));

        for (int i = 0; i < boolSet.recordCount(); i++) {
            boolInfo.add(new CodeValue(
                    boolSet.getRecord(i).getField("CODE").getString(),
                    boolSet.getRecord(i).getField("DESCRIPTION").getString()));
        }

        stockAdoptedCombo.setModel(new DefaultComboBoxModel<CodeValue>(boolInfo));
        // The blank entry is chosen, so STOCK_ADOPTED is sent as an empty code until the user
        // picks a value.
        stockAdoptedCombo.setSelectedIndex(0);

        DataSetHelper.loadFromRecordSet(colorDataSet,
            (RecordSet) prepareData[2]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) prepareData[3]);
        DataSetHelper.loadFromRecordSet(brandDataSet,
            (RecordSet) prepareData[10]);

        // A combo fires an item event only when its selection changes; when the default index is
        // the one already selected, no listener runs, which is why refreshGrouping is also called
        // explicitly below.
        warehGroupCombo.setSelectedIndex(warehDefaultSelected);
        // Setting the selection fires the group listeners. Those listeners set column visibility
        // and rebuild sort items, so this must run after dataSet has its final columns.
        productGroupCombo.setSelectedIndex(prodDefaultSelected);

        // Header grouping uses SPEC_GRP_ID, the same column the spec key entry of detailDataSet
        // groups by.
        listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Default keys for the detail view; refreshGrouping replaces them whenever the spread-out
        // view is built.
        detailDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
                "WAREH_NUM:*=WAREH_NAME", "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "EDITION:#*=EDITION_DESC",
            });
        // Only sales quantity, sales value and gross profit are spread across spec numbers; cost
        // and rate are not value columns of the detail view.
        detailDataSet.setValueColumns(new String[] {
                "SELL_QTY=S", "SELL_VAL=#S", "GRS_PF=#S",
            });
        detailDataSet.setEnabledValueColumns(new String[] {
                "SELL_QTY", "SELL_VAL", "GRS_PF",
            });
        // Expanded key values, captions and default come from SpecHelper through prepareData
        // indexes 4, 5 and 6, expanded on SPEC_NUM.
        detailDataSet.setExpandedKeyValues((ArrayList) prepareData[4]);
        detailDataSet.setExpandedKeyCaptions((HashMap) prepareData[5]);
        detailDataSet.setExpandedKeyName("SPEC_NUM");
        detailDataSet.setDefaultExpandedKeyValue((Variant) prepareData[6]);

        DataSetHelper.loadFromRecordSet(editionDataSet,
            (RecordSet) prepareData[7]);
        DataSetHelper.loadFromRecordSet(rcvModeDataSet,
            (RecordSet) prepareData[8]);
        DataSetHelper.loadFromRecordSet(delivModeDataSet,
            (RecordSet) prepareData[9]);

        // Sales value and gross profit are kept out of both the condition list and the sort list.
        omitConditionItems = new String[] { "SELL_VAL", "GRS_PF" };
        // Both names refer to the same array, so changing one list changes the other.
        omitSortItems = omitConditionItems;
        refreshGrouping();
        // The date column is hidden later on the event thread. The date-group check starts
        // unselected, so its listener has not hidden it yet.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dataSet.getColumn("FSCL_DATE").setVisible(0);
                }
            });
        // The value is the same privilege code that checkPrivileges validates.
        dataSetFilterPanel.getVariables().put("PRIV_GROSS_PROFIT_REPORT",
            "GROSS_PROFIT_REPORT");
    }

    /**
     * 刷新报表时服务器端数据处理
     *
     * @param header Object
     * @throws Exception 异常
     * @return Object 各项统计数据
     */
    protected Object listEntity(Object header) throws Exception {
        // At least one unit scope must be on. With all three cleared, the company scope is forced
        // on so unitMode is never 0.
        if (!companyCheck.isSelected() && !lowerUnitCheck.isSelected() &&
                !warehMonitoredCheck.isSelected()) {
            companyCheck.setSelected(true);
        }

        // Profit modes may be null here when the config dialog was never confirmed.
        HashMap<String, Object> paramMap = new HashMap<String, Object>();

        paramMap.put("RCV_PROFIT_MODES", rcvProfitModes);
        paramMap.put("DELIV_PROFIT_MODES", delivProfitModes);
        paramMap.put("STOCK_ADOPTED",
            ((CodeValue) stockAdoptedCombo.getSelectedItem()).code);

        VariantHolder listVH = new VariantHolder();

        listVH.value = new TransientRecordSet();

        VariantHolder errorMsg = new VariantHolder();
        // A fresh stub is created for each listing on the default consumer's session.
        GrossProfitReport pr = new RMIProxy(Consumer.getDefaultConsumer()
                                                                        .getSession()).newStub(GrossProfitReport.class);

        String warehGroup = ((CodeValue) warehGroupCombo.getSelectedItem()).code
            .toString();
        String productGroup = ((CodeValue) productGroupCombo.getSelectedItem()).code
            .toString();
        // The two checkboxes are sent as BoolStr strings, while the combos send their selected
        // codes, which can be "" for the blank entry.
        String dateGroup = BoolStr.getString(dateGroupCheck.isSelected());
        String partnerGroup = BoolStr.getString(partnerGroupCheck.isSelected());
        // unitMode is a bit set: 0x01 company, 0x02 lower units, 0x04 monitored warehouses. For
        // example company plus monitored gives 0x05.
        int unitMode = 0;

        if (companyCheck.isSelected()) {
            unitMode |= 0x01;
        }

        if (lowerUnitCheck.isSelected()) {
            unitMode |= 0x02;
        }

        if (warehMonitoredCheck.isSelected()) {
            unitMode |= 0x04;
        }

        // Keys are fixed grouping dimensions; each value is a code or flag string, for example
        // WAREHOUSE to "WAREH_OWNER" and DATE to the BoolStr form of the checkbox.
        HashMap<String, String> groupMap = new HashMap<String, String>();

        groupMap.put("WAREHOUSE", warehGroup);
        groupMap.put("PRODUCT", productGroup);
        groupMap.put("DATE", dateGroup);
        groupMap.put("PARTNER", partnerGroup);

        // A false result means the server refused the list, and its message is rethrown. listVH is
        // filled with the result set on success.
        if (!pr.list(unitMode, paramMap, groupMap, header, listVH, errorMsg)) {
            throw new RemoteException((String) errorMsg.value);
        }

        // On success this is the record set filled by the call, not the empty TransientRecordSet
        // placed in the holder beforehand.
        return listVH.value;
    }

    /**
     * 权限检查
     *
     * @throws Exception 异常
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder textVH = new VariantHolder();

        // Only viewing depends on the privilege check, against GROSS_PROFIT_REPORT with
        // Global.UNKNOWN_ID; every editing right below is denied outright.
        canView = SysUserPaHelper.validate(null, "GROSS_PROFIT_REPORT",
                Global.UNKNOWN_ID, textVH);
        canInsert = false;
        canModify = false;
        canDelete = false;
        // The report is read-only, so the new, save, delete and cancel buttons are hidden as well
        // as disabled through the flags.
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        // The toolbar component just after the cancel button is hidden as well, so no stray item
        // is left once the edit buttons are gone.
        mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) +
            1).setVisible(false);
    }

    /**
     * 设置过滤器默认日期
     *
     * @param dataSet DataSet
     */
    protected void initializeFilter(DataSet dataSet) {
        // defaultDays stays -1 when the system parameter is missing or not numeric, and then no
        // default dates are set.
        if (defaultDays > 0) {
            // One calendar instance serves both dates, so the from date is derived from the same
            // moment as the to date.
            Calendar calendar = Calendar.getInstance();
            String column = "FSCL_DATE#TO_DATE";

            // Each date is set only when the filter dataset has that column, so a filter without
            // one of them is left untouched.
            if (dataSet.hasColumn(column) != null) {
                dataSet.setDate(column,
                    new Date(calendar.getTimeInMillis()));
            }

            column = "FSCL_DATE#FROM_DATE";

            if (dataSet.hasColumn(column) != null) {
                // The range is inclusive of today: with defaultDays = 7 the calendar moves back 6
                // days, giving seven dates. This relies on TO_DATE being set from the same
                // calendar before it is moved back.
                calendar.add(Calendar.DATE, -(defaultDays - 1));
                dataSet.setDate(column,
                    new Date(calendar.getTimeInMillis()));
            }
        }
    }

    /**
     * 绑定过滤器组件事件
     */
    protected void prepareConditions() {
        // Binds custom pickers to the WAREH_NUM and PROD_CODE condition items; each returns one
        // code or an array of codes.
        ConditionItemsHelper.bindPicker(conditionItems,
            new String[] { "WAREH_NUM", "PROD_CODE" },
            new ConditionValuePickable() {
                public boolean pick(ConditionItem item,
                    VariantHolder<Object> vh) {
                    Object value = null;

                    if (item.name.equals("WAREH_NUM")) {
                        // The dialog lists units of type "WH" under the current OWNER_ID from the
                        // consumer environment.
                        RecordSet units = SysOwnerUnitSelectDialog.select(GrossProfitReportFrame.this,
                                (BigDecimal) Consumer.getDefaultConsumer()
                                                     .getEnv("OWNER_ID"), "WH",
                                null, false, true);

                        if (units != null) {
                            // A multi-selection yields a String[] of unit numbers, and a single
                            // selection yields one String. A null or cancelled dialog leaves the
                            // condition unchanged.
                            if (units.recordCount() > 1) {
                                String[] value1 = new String[units.recordCount()];

                                for (int i = 0; i < units.recordCount(); i++) {
                                    value1[i] = units.getRecord(i).getField("UNIT_NUM")
                                                     .getString();
                                }

                                value = value1;
                            } else {
                                value = units.getRecord(0).getField("UNIT_NUM")
                                             .getString();
                            }
                        }
                    } else if (item.name.equals("PROD_CODE")) {
                        // Product selection yields PROD_CODE values in the same single-or-array
                        // form as the warehouse picker.
                        RecordSet prod = ProductSelectDialog.select(GrossProfitReportFrame.this,
                                null, false, false);

                        if (prod != null) {
                            if (prod.recordCount() > 1) {
                                String[] value1 = new String[prod.recordCount()];

                                for (int i = 0; i < prod.recordCount(); i++) {
                                    value1[i] = prod.getRecord(i).getField("PROD_CODE")
                                                    .getString();
                                }

                                value = value1;
                            } else {
                                value = prod.getRecord(0).getField("PROD_CODE")
                                            .getString();
                            }
                        }
                    }

                    if (value != null) {
                        vh.value = value;
                    }

                    // Returning false tells the picker that nothing was chosen, and vh is left as
                    // it was.
                    return (value != null);
                }
            });

        // Sort items are built from the current visible columns of dataSet minus omitSortItems,
        // the same way the grouping listeners rebuild them.
        sortItems.clear();
        SortItemsHelper.load(sortItems, dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);
    }

    /**
     * 构造函数。初始化相关变量
     */
    public GrossProfitReportFrame() {
        // The initial bounds are replaced by pack() at the end of the constructor.
        setBounds(0, 0, 730, 660);

        try {
            // A failure while building components is printed and the frame is still constructed.
            initComponents();
        } catch (Exception err) {
            err.printStackTrace();
        }

        // General unit pickers see and select only VE units; warehouse pickers see VE and WH but
        // select only WH, until the monitored-warehouse checkbox adds MW.
        dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
        dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE");
        dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE_WAREH",
            "VE;WH");
        dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE_WAREH",
            "WH");
        pack();
    }

    /**
     * Builds the base columns, opens dataSet with them, and lays out the filter mode panel,
     * toolbar controls and summary footer.
     */
    private void initComponents() //GEN-BEGIN:initComponents
    throws Exception {
        // These datasets must exist before the columns below reference them as pick-list sources;
        // they stay empty until prepared loads them.
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        rcvModeDataSet = new StorageDataSet();
        delivModeDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();

        // Id columns are kept hidden; they carry keys for pick lists and detail keys, while code
        // and name columns are what grouping shows.
        Column column = new Column(); // FSCL_UNIT_ID

        column.setVisible(0);
        column.setModel("STB.FSCL_UNIT_ID");

        Column column29 = new Column(); // FSCL_UNIT_CODE

        column29.setVisible(0);
        column29.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

        Column column30 = new Column(); // FSCL_UNIT_NAME

        column30.setVisible(0);
        column30.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

        Column column122 = new Column(); // COMPANY_ID

        column122.setVisible(0);
        column122.setModel("COMPANY.COMPANY_ID");

        Column column31 = new Column(); // COMPANY_CODE

        column31.setVisible(0);
        column31.setModel("COMPANY.COMPANY_CODE");

        Column column32 = new Column(); // COMPANY_NAME

        column32.setVisible(0);
        column32.setModel("COMPANY.COMPANY_NAME");

        Column column3 = new Column(); // WAREH_ID

        column3.setVisible(0);
        column3.setModel("WAREH.WAREH_ID");

        // Warehouse number and name start visible; the warehouse grouping listener adjusts them
        // once a grouping is chosen.
        Column column5 = new Column(); // WAREH_NUM

        column5.setModel("WAREH.WAREH_NUM");

        Column column6 = new Column(); // WAREH_NAME

        column6.setModel("WAREH.WAREH_NAME");

        Column column13 = new Column(); // PTNR_ID

        column13.setVisible(0);
        column13.setModel("PARTNER.PTNR_ID");

        Column column14 = new Column(); // PTNR_NUM

        column14.setVisible(0);
        column14.setModel("PARTNER.PTNR_NUM");

        Column column15 = new Column(); // PTNR_NAME

        column15.setVisible(0);
        column15.setModel("PARTNER.PTNR_NAME");

        Column column102 = new Column(); // INPUT_CODE

        column102.setModel("SYS_UNIT.INPUT_CODE");
        column102.setVisible(0);

        // The date column starts visible and is hidden from prepared on the event thread.
        Column column288 = new Column(); // FSCL_DATE

        column288.setModel("CA_TX.FSCL_DATE");

        Column column10 = new Column(); // PROD_ID

        column10.setVisible(0);
        column10.setModel("PRODUCT.PROD_ID");

        Column column123 = new Column(); // PROD_CLS_ID

        column123.setVisible(0);
        column123.setModel("PROD_CLS.PROD_CLS_ID");

        Column column101 = new Column(); // PROD_CODE

        column101.setModel("PRODUCT.PROD_CODE");

        Column column11 = new Column(); // PROD_CLS_CODE

        column11.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column12 = new Column(); // PROD_NAME

        column12.setModel("PROD_CLS.PROD_NAME");

        Column column34 = new Column(); // BRAND_ID

        column34.setModel("PROD_CLS.BRAND_ID");
        column34.setVisible(0);

        Column column124 = new Column(); // BRAND_NAME

        column124.setModel("BRAND.BRAND_NAME");
        // The brand name is matched by BRAND_ID against brandDataSet.
        column124.setPickList(new PickListDescriptor(brandDataSet,
                new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
                new String[] { "BRAND_ID" }, "BRAND_NAME", true));

        Column column21 = new Column(); // PROD_CAT_ID

        column21.setVisible(0);
        column21.setModel("PROD_CAT.PROD_CAT_ID");

        Column column22 = new Column(); // PROD_CAT_NAME

        column22.setModel("PROD_CAT.PROD_CAT_NAME");

        Column column107 = new Column(); // COLOR_ID

        column107.setVisible(0);
        column107.setModel("COLOR.COLOR_ID");

        Column column126 = new Column(); // COLOR_CODE

        // Colour code and name both look up colorDataSet by COLOR_ID.
        column126.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        column126.setVisible(0);
        column126.setModel("COLOR.COLOR_CODE");

        Column column128 = new Column(); // COLOR_NAME

        column128.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        column128.setModel("COLOR.COLOR_NAME");

        Column column125 = new Column(); // SPEC_GRP_ID

        column125.setModel("PROD_CLS.SPEC_GRP_ID");
        column125.setVisible(0);

        Column column130 = new Column(); // SPEC_ID

        column130.setVisible(0);
        column130.setModel("SPEC.SPEC_ID");

        Column column129 = new Column(); // SPEC_CODE

        // Spec code, number and name all look up specDataSet by SPEC_ID.
        column129.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        column129.setVisible(0);
        column129.setModel("SPEC.SPEC_CODE");

        Column column131 = new Column(); // SPEC_NUM

        column131.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        column131.setVisible(0);
        column131.setModel("SPEC.SPEC_NUM");

        Column column132 = new Column(); // SPEC_NAME

        column132.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        column132.setModel("SPEC.SPEC_NAME");

        Column column217 = new Column(); // EDITION

        column217.setModel("PRODUCT.EDITION");
        column217.setVisible(0);

        Column column218 = new Column(); // EDITION_DESC

        column218.setModel("SYS_CODE_DESC.EDITION_DESC");
        // The edition description maps EDITION against the CODE column of the EDITION code set.
        column218.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        Column column289 = new Column(); // SELL_QTY

        column289.setModel("GPF.SELL_QTY");

        // The TTL_ columns are hidden sums (calc type 2) of their detail columns. They feed the
        // summary footer fields and the average rate.
        Column column282 = new Column(); // TTL_SELL_QTY

        // Each TTL_ column takes its model from the detail column but gets its own name, so the
        // footer fields can bind to TTL_SELL_QTY and the others.
        column282.setModel("GPF.SELL_QTY");
        column282.setVisible(0);
        column282.setAgg(new AggDescriptor(
                null, "SELL_QTY",
                new SumAggOperator()));
        column282.setCalcType(2);
        column282.setColumnName("TTL_SELL_QTY");

        Column column290 = new Column(); // SELL_VAL

        column290.setModel("GPF.SELL_VAL");

        Column column283 = new Column(); // TTL_SELL_VAL

        column283.setModel("GPF.SELL_VAL");
        column283.setVisible(0);
        column283.setAgg(new AggDescriptor(
                null, "SELL_VAL",
                new SumAggOperator()));
        column283.setCalcType(2);
        column283.setColumnName("TTL_SELL_VAL");

        Column column285 = new Column(); // SELL_COST

        column285.setModel("GPF.SELL_COST");

        Column column284 = new Column(); // TTL_SELL_COST

        column284.setModel("GPF.SELL_COST");
        column284.setVisible(0);
        column284.setAgg(new AggDescriptor(
                null, "SELL_COST",
                new SumAggOperator()));
        column284.setCalcType(2);
        column284.setColumnName("TTL_SELL_COST");

        Column column286 = new Column(); // GRS_PF

        column286.setModel("GPF.GRS_PF");

        Column column287 = new Column(); // TTL_GRS_PF

        column287.setModel("GPF.GRS_PF");
        column287.setVisible(0);
        column287.setAgg(new AggDescriptor(
                null, "GRS_PF",
                new SumAggOperator()));
        column287.setCalcType(2);
        column287.setColumnName("TTL_GRS_PF");

        Column column291 = new Column(); // GRS_PF_RATE

        column291.setModel("GPF.GRS_PF_RATE");
        // Total columns are placed last. prepared() inserts extra product columns after
        // PROD_CAT_NAME using this list, so it is the master column order.
        columnList.addAll(Arrays.asList(new Column[] {
                    column, column29, column30, column122, column31, column32,
                    column3, column5, column6, column13, column14, column15,
                    column102, column288, column10, column123, column101,
                    column11, column12, column34, column124, column21, column22,
                    column107, column126, column128, column125, column130,
                    column129, column131, column132, column217, column218,
                    column289, column290, column285, column286, column291,
                    column282, column283, column284, column287,
                }));
        // The first open uses only the base columns, so the footer fields and listeners can bind
        // before prepared reopens dataSet with the extra columns.
        dataSet.setColumns(columnList.toArray(new Column[0]));
        dataSet.open();
        // Title built by formatting the ANALYSIS caption with the GRS_PF caption.
        setTitle(MessageFormat.format(DataModel.getDefault()
                                               .getCaption("ANALYSIS"),
                DataModel.getDefault().getCaption("GRS_PF")));
        // Size follows row height: with a row height of 20 the list area prefers 840 by 360
        // pixels.
        listPanel.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 42, listTable.getRowHeight() * 18));

        GridBagLayout filterModePanelLayout = new GridBagLayout();
        // Labels and combos sit in columns 1, 2, 4 and 5, and rows 0, 2 and 4 hold content with
        // 5-pixel spacer rows between them.
        filterModePanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
        filterModePanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        filterModePanel.setLayout(filterModePanelLayout);
        warehGroupLabel = new JLabel();
        filterModePanel.add(warehGroupLabel,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        warehGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                              .getLabel(
                    "GROUP_BY"),
                DataModel.getDefault().getCaption("WAREH")));
        warehGroupCombo = new JComboBox<CodeValue>();
        // The prototype value sizes the combo to five 'A' characters, independent of the
        // descriptions loaded later.
        warehGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                5));
        // Listeners are attached now but first run when prepared sets the default selections.
        warehGroupCombo.addItemListener(new WarehGroupComboItemListener());
        filterModePanel.add(warehGroupCombo,
            new GridBagConstraints(2, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        productGroupLabel = new JLabel();
        filterModePanel.add(productGroupLabel,
            new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        productGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                                .getLabel(
                    "GROUP_BY"),
                DataModel.getDefault().getCaption("PRODUCT")));
        productGroupCombo = new JComboBox<CodeValue>();
        // The product combo is sized for eight characters, wider than the warehouse combo.
        productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                8));
        productGroupCombo.addItemListener(new ProductFilterComboItemListener());
        filterModePanel.add(productGroupCombo,
            new GridBagConstraints(5, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        stockAdoptedLabel = new JLabel();
        filterModePanel.add(stockAdoptedLabel,
            new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stockAdoptedLabel.setText(DataModel.getDefault()
                                           .getLabel("WAREH.STK_ADOPTED"));
        stockAdoptedCombo = new JComboBox<CodeValue>();
        // Two characters are enough for the boolean choices of this combo.
        stockAdoptedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                2));
        filterModePanel.add(stockAdoptedCombo,
            new GridBagConstraints(2, 2, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        partnerGroupCheck = new JCheckBox();
        filterModePanel.add(partnerGroupCheck,
            new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        partnerGroupCheck.setText(MessageFormat.format(DataModel.getDefault()
                                                                .getCaption(
                    "GROUP_OF"),
                DataModel.getDefault().getCaption("PARTNER")));
        partnerGroupCheck.addItemListener(new PartnerGroupCheckItemListener());
        dateGroupCheck = new JCheckBox();
        filterModePanel.add(dateGroupCheck,
            new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dateGroupCheck.setText(MessageFormat.format(DataModel.getDefault()
                                                             .getCaption(
                    "GROUP_OF"),
                DataModel.getDefault().getCaption("DATE")));
        dateGroupCheck.addItemListener(new DateCheckItemListener());

        // A nested panel on row 4, spanning five columns, holds the three unit scope checkboxes.
        JPanel jpCheck = new JPanel();

        jpCheck.setLayout(new GridBagLayout());
        filterModePanel.add(jpCheck,
            new GridBagConstraints(1, 4, 5, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        companyCheck = new JCheckBox();
        // The company scope starts selected, so unitMode begins as 0x01.
        companyCheck.setSelected(true);
        jpCheck.add(companyCheck,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
        lowerUnitCheck = new JCheckBox();
        lowerUnitCheck.addItemListener(new LowerUnitCheckItemListener());
        jpCheck.add(lowerUnitCheck,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lowerUnitCheck.setText(DataModel.getDefault()
                                        .getCaption("LOWER_UNIT"));
        warehMonitoredCheck = new JCheckBox();
        warehMonitoredCheck.addItemListener(new WarehouseMonitoredCheckItemListener());
        jpCheck.add(warehMonitoredCheck,
            new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        warehMonitoredCheck.setText(DataModel.getDefault()
                                             .getCaption("MTRD_WAREH"));

        // This empty panel takes the extra width, keeping the checkboxes packed to the left.
        JPanel jpSpring = new JPanel();

        jpSpring.setLayout(new BorderLayout());
        jpCheck.add(jpSpring,
            new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JPanel jpSpring2 = new JPanel();

        jpSpring2.setLayout(new BorderLayout());
        // Row 5 takes all extra height, keeping the filter rows at the top.
        filterModePanel.add(jpSpring2,
            new GridBagConstraints(1, 5, 6, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Created without a source; refreshGrouping attaches it to dataSet only for the spread-out
        // view.
        detailDataSet = new TdDataSet();
        configButton = new JButton();
        configButton.setAction(configAction);
        // The action's caption is cleared from the button, so it shows only the icon and tooltip.
        configButton.setText(""); // NOI18N
        mainToolBar.add(configButton);
        spreadOutCheck = new JCheckBox();
        spreadOutCheck.addActionListener(new DetailSpreadedCheckActionListener());
        spreadOutCheck.setText(DataModel.getDefault()
                                        .getCaption("SPREAD_OUT"));
        // Spreading starts off, so the first refreshGrouping shows dataSet directly.
        spreadOutCheck.setSelected(false);
        mainToolBar.add(spreadOutCheck);
        summaryCheck = new JCheckBox();
        summaryCheck.addActionListener(new SummaryCheckActionListener());
        summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
                                                           .getCaption(
                    "INFO_OF"),
                DataModel.getDefault().getCaption("SUMMARY")));
        summaryCheck.setSelected(false);
        mainToolBar.add(summaryCheck);
        // Hidden at start to match summaryCheck being unselected, since the toggle only flips
        // visibility.
        listFooterPanel.setVisible(false);

        GridBagLayout listFooterPanelLayout = new GridBagLayout();
        listFooterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        // Footer columns 0, 3, 6, 9 and 12 are 5-pixel gaps, with the four label and field pairs
        // in columns 1-2, 4-5, 7-8 and 10-11.
        listFooterPanelLayout.columnWidths = new int[] {
                5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
            };
        listFooterPanel.setBorder(new TitledBorder(null,
                MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                    DataModel.getDefault().getCaption("SUMMARY")),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        listFooterPanel.setLayout(listFooterPanelLayout);
        sellQtyLabel = new JLabel();
        sellQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                           .getLabel(
                    "ADD_UP_OF"),
                DataModel.getDefault().getCaption("GPF.SELL_QTY")));
        listFooterPanel.add(sellQtyLabel,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlSellQtyField = new JdbTextField();
        ttlSellQtyField.setEditable(false);
        ttlSellQtyField.setColumns(6);
        // Bound to dataSet, the field shows the TTL_SELL_QTY sum rather than a single row's
        // quantity.
        ttlSellQtyField.setDataSet(dataSet);
        ttlSellQtyField.setColumnName("TTL_SELL_QTY");
        listFooterPanel.add(ttlSellQtyField,
            new GridBagConstraints(2, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        sellValLabel = new JLabel();
        sellValLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                          .getLabel(
                    "ADD_UP_OF"),
                DataModel.getDefault().getCaption("GPF.SELL_VAL")));
        listFooterPanel.add(sellValLabel,
            new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlSellValField = new JdbTextField();
        ttlSellValField.setEditable(false);
        ttlSellValField.setColumns(6);
        ttlSellValField.setDataSet(dataSet);
        ttlSellValField.setColumnName("TTL_SELL_VAL");
        listFooterPanel.add(ttlSellValField,
            new GridBagConstraints(5, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        sellCostLabel = new JLabel();
        sellCostLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                            .getLabel(
                    "ADD_UP_OF"),
                DataModel.getDefault().getCaption("GPF.SELL_COST")));
        listFooterPanel.add(sellCostLabel,
            new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlSellCostField = new JdbTextField();
        ttlSellCostField.setEditable(false);
        ttlSellCostField.setColumns(6);
        ttlSellCostField.setDataSet(dataSet);
        ttlSellCostField.setColumnName("TTL_SELL_COST");
        listFooterPanel.add(ttlSellCostField,
            new GridBagConstraints(8, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        grsPfLabel = new JLabel();
        grsPfLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                         .getLabel(
                    "ADD_UP_OF"),
                DataModel.getDefault().getCaption("GPF.GRS_PF")));
        listFooterPanel.add(grsPfLabel,
            new GridBagConstraints(10, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlGrsPfField = new JdbTextField();
        ttlGrsPfField.setEditable(false);
        ttlGrsPfField.setColumns(6);
        ttlGrsPfField.setDataSet(dataSet);
        ttlGrsPfField.setColumnName("TTL_GRS_PF");
        listFooterPanel.add(ttlGrsPfField,
            new GridBagConstraints(11, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        grsPfRateLabel = new JLabel();
        grsPfRateLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                             .getLabel(
                    "AVG_VALUE"),
                DataModel.getDefault().getCaption("GPF.GRS_PF_RATE")));
        listFooterPanel.add(grsPfRateLabel,
            new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Not bound to dataSet, so its text changes only when afterRefresh sets it.
        grsPfRateField = new JTextField();
        grsPfRateField.setEditable(false);
        grsPfRateField.setColumns(6);
        listFooterPanel.add(grsPfRateField,
            new GridBagConstraints(2, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
    } //GEN-END:initComponents

    /**
     * 刷新后计算平均毛利率
     */
    protected void afterRefresh() {
        // The rate field is left unchanged when there are no rows, so it can still show the figure
        // from the previous refresh.
        if ((dataSet != null) && (dataSet.getRowCount() > 0)) {
            // Average gross profit rate is TTL_GRS_PF / TTL_SELL_VAL, rounded half-up to 2
            // decimals; e.g. 250 / 1000 gives 0.25. A zero sales total shows 0 instead of dividing
            // by zero. TTL_ columns are sum aggregates, so the current row holds the totals.
            grsPfRateField.setText(((dataSet.getBigDecimal("TTL_SELL_VAL")
                                            .compareTo(BigDecimal.ZERO) == 0)
                ? BigDecimal.ZERO
                : dataSet.getBigDecimal("TTL_GRS_PF").divide(dataSet.getBigDecimal(
                            "TTL_SELL_VAL"), 2, BigDecimal.ROUND_HALF_UP))
                .toString());
        }
    }
}

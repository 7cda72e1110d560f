/*
 * A read-only window for browsing sales price history rows, with filters for XP type, price scope,
 * a date range and a unit hierarchy. prepareData fetches seven code and hierarchy record sets, and
 * prepared uses them to fill the pick-list lookup sets and the filter combos. listEntity turns the
 * combo and date choices into a HashMap and sends it, with the grid condition, to a remote
 * SalesPriceHistory stub. The price-scope and unit-hierarchy listeners share one rule: both choose
 * the filter schema and column visibility from the pair of selections, then rebuild the sort
 * items. A double-click on a row opens its source document.
 */
package com.jalratro.crosslink.pricing.sales.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.sales.intf.SalesPriceHistory;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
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
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Both edit flags and the toolbar hide all editing, so the frame only queries and displays rows.
 */
public class SalesPriceHistoryFrame extends SingleDataSetFrame {
    private JPanel fillerPanel;
    private JComboBox prcScpCombo;
    private JLabel prcScpLabel;
    private JLabel fromDateLabel;
    private JDatePicker fromDatePicker;
    private JLabel toDateLabel;
    private JDatePicker toDatePicker;
    private JLabel xpTypeLabel;
    private JComboBox xpTypeCombo;
    /**
     * Lookup sets that back the description pick lists. buildLayout creates them empty, and
     * prepared loads them from code record sets.
     */
    private StorageDataSet specOfrSet;
    private StorageDataSet prcPlcySet;
    private StorageDataSet prcScpSet;
    private StorageDataSet editionSet;
    private StorageDataSet prcOprSet;
    private JComboBox unitHierCombo;
    private JLabel unitHierLabel;

    /**
     * buildLayout errors are only printed, so the frame is still packed and returned; pack then
     * resizes the window to its preferred size, replacing the 800x600 bounds.
     */
    public SalesPriceHistoryFrame() {
        super();

        this.setBounds(0, 0, 800, 600);
        
        try {
            buildLayout();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    private void buildLayout() {
        // The lookup sets must exist before the columns are built, because each PickListDescriptor
        // below holds a reference to one of them.
        specOfrSet = new StorageDataSet();
        prcPlcySet = new StorageDataSet();
        prcScpSet = new StorageDataSet();
        editionSet = new StorageDataSet();
        prcOprSet = new StorageDataSet();
        
        // VENDER_ID
        Column venderIdColumn = new Column();
        // A visibility of 0 hides a column at start. VENDER_NUM and VENDER_NAME are shown again by
        // the unit hierarchy listener, and VENDEE_NUM, VENDEE_NAME and PRC_SCP_DESC by the price
        // scope listener.
        venderIdColumn.setVisible(0);
        venderIdColumn.setModel("XPL_H.VENDER_ID");
        // VENDER_NUM
        Column venderNumColumn = new Column();
        venderNumColumn.setVisible(0);
        venderNumColumn.setModel("VENDER.VENDER_NUM");
        // VENDER_NAME
        Column venderNameColumn = new Column();
        venderNameColumn.setVisible(0);
        venderNameColumn.setModel("VENDER.VENDER_NAME");

        // VENDEE_ID
        Column vendeeIdColumn = new Column();
        vendeeIdColumn.setVisible(0);
        vendeeIdColumn.setModel("XPL_H.VENDEE_ID");
        // VENDEE_NUM
        Column vendeeNumColumn = new Column();
        vendeeNumColumn.setVisible(0);
        vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
        // VENDEE_NAME
        Column vendeeNameColumn = new Column();
        vendeeNameColumn.setVisible(0);
        vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

        // PROD_CLS_ID
        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        // PROD_CLS_CODE
        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        // PROD_NAME
        Column prodClsNameColumn = new Column();
        prodClsNameColumn.setModel("PROD_CLS.PROD_NAME");
        // EDITION
        Column editionColumn = new Column();
        editionColumn.setModel("PROD_CLS.EDITION");
        editionColumn.setVisible(0);
        // EDITION_DESC
        Column editionDescColumn = new Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Matches this row's EDITION value against CODE in editionSet and takes DESCRIPTION for
        // display; the other description columns follow the same pattern with their own lookup
        // set.
        editionDescColumn.setPickList(new PickListDescriptor(editionSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
        editionDescColumn.setVisible(0);

        // UNIT_ID
        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("XPL_H.UNIT_ID");
        // UNIT_CODE
        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        // UNIT_NAME
        Column unitNameColumn = new Column();
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        // XPN_NUM
        Column refNumColumn = new Column();
        refNumColumn.setModel("XPL_H.XPN_NUM");
        // PRC_OPR
        Column prcOprColumn = new Column();
        prcOprColumn.setModel("XPL_H.PRC_OPR");
        prcOprColumn.setVisible(0);
        // PRC_OPR_DESC
        Column prcOprDescColumn = new Column();
        prcOprDescColumn.setModel("SYS_CODE_DESC.PRC_OPR_DESC");
        prcOprDescColumn.setPickList(new PickListDescriptor(prcOprSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"PRC_OPR"}, "DESCRIPTION", true));
        // EXEC_TIME
        Column execTimeColumn = new Column();
        execTimeColumn.setModel("XPL_H.EXEC_TIME");
        // PRC_SCP
        Column prcScpColumn = new Column();
        prcScpColumn.setVisible(0);
        prcScpColumn.setModel("PPN.PRC_SCP");
        // PRC_SCP_DESC
        Column prcScpDescColumn = new Column();
        prcScpDescColumn.setVisible(0);
        // PRC_SCP_DESC stays hidden while the default "D" scope is selected and is shown for any
        // other scope.
        prcScpDescColumn.setPickList(new PickListDescriptor(prcScpSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"PRC_SCP"}, "DESCRIPTION", true));
        prcScpDescColumn.setModel("SYS_CODE_DESC.PRC_SCP_DESC");
        // PRC_PLCY
        Column prcPlcyColumn = new Column();
        prcPlcyColumn.setVisible(0);
        prcPlcyColumn.setModel("XPL_H.PRC_PLCY");
        // PRC_PLCY_DESC
        Column prcPlcyDescColumn = new Column();
        prcPlcyDescColumn.setPickList(new PickListDescriptor(prcPlcySet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"PRC_PLCY"}, "DESCRIPTION", true));
        prcPlcyDescColumn.setModel("SYS_CODE_DESC.PRC_PLCY_DESC");
        // UNIT_PRICE
        Column unitPriceColumn = new Column();
        unitPriceColumn.setModel("XPL_H.UNIT_PRICE");
        // DISC_RATE
        Column discRateColumn = new Column();
        discRateColumn.setModel("XPL_H.DISC_RATE");
        // TAX_RATE
        Column taxRateColumn = new Column();
        taxRateColumn.setModel("XPL_H.TAX_RATE");
        // FNL_PRICE
        Column fnlPriceColumn = new Column();
        fnlPriceColumn.setModel("XPL_H.FNL_PRICE");
        // SPEC_OFR
        Column specOfrColumn = new Column();
        specOfrColumn.setVisible(0);
        specOfrColumn.setModel("XPL_H.SPEC_OFR");
        // SPEC_OFR_DESC
        Column specOfrDescColumn = new Column();
        // The SPEC_OFR descriptions come from specOfrSet, which prepared fills from the BOOLEAN
        // code set, so this column shows a yes/no style description.
        specOfrDescColumn.setPickList(new PickListDescriptor(specOfrSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"SPEC_OFR"}, "DESCRIPTION", true));
        specOfrDescColumn.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
        // EXPD_DATE
        Column expdDateColumn = new Column();
        expdDateColumn.setModel("XPL_H.EXPD_DATE");

        // The listeners and the mouse handler look up VENDEE_NUM, VENDEE_NAME, VENDER_NUM,
        // VENDER_NAME, PRC_SCP_DESC, UNIT_ID and XPN_NUM by name, so those columns must stay in
        // this array.
        dataSet.setColumns(new Column[] {venderIdColumn, venderNumColumn, venderNameColumn, vendeeIdColumn, vendeeNumColumn, vendeeNameColumn,
                prodClsIdColumn, prodClsCodeColumn, prodClsNameColumn, editionColumn, editionDescColumn, unitIdColumn, unitCodeColumn, unitNameColumn, refNumColumn,
                prcOprColumn, prcOprDescColumn, execTimeColumn, prcScpColumn, prcScpDescColumn, prcPlcyColumn, prcPlcyDescColumn, unitPriceColumn, discRateColumn, taxRateColumn, fnlPriceColumn, specOfrColumn, specOfrDescColumn,
                expdDateColumn});
        
        // Sizes the list by row height, 38 rows wide and 18 rows high. For example, a row height
        // of 16 gives 608 by 288 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()*38, listTable.getRowHeight()*18));

        // Substitutes the SALES_PRICE caption into the HISTORY_OF message pattern.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("HISTORY_OF"),
                DataModel.getDefault().getCaption("SALES_PRICE")));

        GridBagLayout gridBagLayout = new GridBagLayout();
        // Columns 0, 3 and 6 are 5-pixel gutters. Labels go in columns 1 and 4 and inputs in 2 and
        // 5. Row 1 is a 5-pixel gap between the two filter rows.
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
        filterModePanel.setLayout(gridBagLayout);

        // XP_TYPE
        xpTypeLabel = new JLabel();
        filterModePanel.add(xpTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        xpTypeLabel.setText(DataModel.getDefault().getLabel("XPL_H.XP_TYPE"));
        
        xpTypeCombo = new JComboBox();
        // A prototype of eight 'A' characters fixes the combo width, so it does not depend on the
        // longest description loaded later.
        xpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        filterModePanel.add(xpTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        // PRC_SCP
        prcScpLabel = new JLabel();
        prcScpLabel.setText(DataModel.getDefault().getLabel("PPN.PRC_SCP"));
        filterModePanel.add(prcScpLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                0));

        prcScpCombo = new JComboBox();
        // The listener is attached before prepared installs a model, so selecting the default
        // scope in prepared can already run it.
        prcScpCombo.addItemListener(new PrcScpFilterComboItemListener());
        prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        filterModePanel.add(prcScpCombo, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        // FROM_DATE
        fromDateLabel = new JLabel();
        filterModePanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

        fromDatePicker = new JDatePicker();
        filterModePanel.add(fromDatePicker, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        // TO_DATE
        toDateLabel = new JLabel();
        filterModePanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));

        toDatePicker = new JDatePicker();
        filterModePanel.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));

        // read-only history: hide the editing buttons and the separator after refresh
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Hides the component that directly follows refreshButton, which depends on the toolbar's
        // order of components.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1)
                .setVisible(false);

        fillerPanel = new JPanel();
        fillerPanel.setLayout(new BorderLayout());
        // The filler sits in row 3 with weighty 1.0 and takes the spare vertical space, keeping
        // the filter rows at the top.
        filterModePanel.add(fillerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        listTable.addMouseListener(new ListTableMouseListener());

        // UNIT_HIER_ID
        unitHierLabel = new JLabel();
        // The unit hierarchy filter sits on the main toolbar, not in the filter panel. Its action
        // listener fires on each selection, including the one made in prepared.
        mainToolBar.add(unitHierLabel);
        unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        unitHierCombo = new JComboBox();
        unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
        unitHierCombo.addActionListener(new UnitHierIdFilterComboActionListener());
        mainToolBar.add(unitHierCombo);
    }

    protected Object prepareData() throws Exception {
        // Index order is a contract with prepared: 0 BOOLEAN (special offer lookup), 1 price
        // policy, 2 price scope, 3 XP type, 4 edition, 5 price operation, 6 joined unit
        // hierarchies.
        RecordSet[] rss = new RecordSet[7];
        rss[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        rss[1] = SysCodeHelper.getRecordSet("PRC_PLCY");
        rss[2] = SysCodeHelper.getRecordSet("PRC_SCP");
        rss[3] = SysCodeHelper.getRecordSet("XP_TYPE");
        rss[4] = SysCodeHelper.getRecordSet("EDITION");
        rss[5] = SysCodeHelper.getRecordSet("PRC_OPR");
        rss[6] = SysUnitHierarchyHelper.getJoinedRecordSet();

        return rss;
    }

    protected void prepared(Object data) throws Exception {
        // Expects the seven-element array from prepareData. rss[3] and rss[6] feed only the
        // combos, not a lookup set.
        RecordSet[] rss = (RecordSet[]) data;

        DataSetHelper.loadFromRecordSet(specOfrSet, rss[0]);
        DataSetHelper.loadFromRecordSet(prcPlcySet, rss[1]);
        DataSetHelper.loadFromRecordSet(prcScpSet, rss[2]);
        DataSetHelper.loadFromRecordSet(editionSet, rss[4]);
        DataSetHelper.loadFromRecordSet(prcOprSet, rss[5]);

        // Turns each price scope code into a CodeValue item and records the index of code "D". If
        // "D" appears more than once the last one wins; if it is absent, -1 keeps the model's own
        // first-item default.
        RecordSet rs = rss[2];
        int prcScpIndex = -1;
        Vector items = new Vector();
        for (int i = 0; i < rs.recordCount(); i++) {
            String prcScpCode = rs.getRecord(i).getField("CODE").getString();
            items.add(new CodeValue(prcScpCode, rs.getRecord(i).getField("DESCRIPTION")
                    .getString()));
            if (prcScpCode.equals("D")) {
                prcScpIndex = i;
            }
        }
        prcScpCombo.setModel(new DefaultComboBoxModel(items));

        rs = rss[3];
        int xpTypeIndex = -1;
        items = new Vector();
        // Same scan for XP type, looking for "SP" as the default selection.
        for (int i = 0; i < rs.recordCount(); i++) {
            String xpType = rs.getRecord(i).getField("CODE").getString();
            items.add(new CodeValue(xpType, rs.getRecord(i).getField("DESCRIPTION").getString()));
            if (xpType.equals("SP")) {
                xpTypeIndex = i;
            }
        }
        xpTypeCombo.setModel(new DefaultComboBoxModel(items));

        rs = rss[6];
        items = new Vector();
        for (int idx = 0; idx < rs.recordCount(); idx++) {
            String code = rs.getRecord(idx).getField("UNIT_HIER_ID").getString();
            items.add(new CodeValue(code, rs.getRecord(idx).getField("UNIT_HIER_NAME").getString()));
        }
        // The blank entry at index 0 has a null code and stands for no hierarchy. Both listeners
        // treat a null or empty code as unset.
        items.insertElementAt(new CodeValue(null, ""), 0);
        unitHierCombo.setModel(new DefaultComboBoxModel(items));
        // This selection can run the unit hierarchy listener, which reads prcScpCombo's selection,
        // so prcScpCombo must already have its model from above.
        unitHierCombo.setSelectedIndex(0);
        // set prcScpCombo and xpTypeCombo current record
        if (xpTypeIndex >= 0) {
            xpTypeCombo.setSelectedIndex(xpTypeIndex);
        }
        if (prcScpIndex >= 0) {
            prcScpCombo.setSelectedIndex(prcScpIndex);
        }
        // Both vender and vendee filter variables carry the same view privilege code that
        // checkPrivileges validates.
        dataSetFilterPanel.getVariables().put("PRIV_VENDER", "SALES_PRICE_HISTORY_VIEW");
        dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "SALES_PRICE_HISTORY_VIEW");
    }

    /**
     * Viewing depends on the SALES_PRICE_HISTORY_VIEW check with Global.UNKNOWN_ID as the target.
     * Insert, modify and delete are always off.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder vh = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "SALES_PRICE_HISTORY_VIEW",
                Global.UNKNOWN_ID, vh);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /**
     * Builds the server filter from the current selections and returns the record set the stub
     * writes into rsh. On failure the stub reports false with a message in oc, which is rethrown
     * as RemoteException.
     */
    protected Object listEntity(Object condition) throws Exception {
        VariantHolder oc = new VariantHolder();
        VariantHolder rsh = new VariantHolder();
        rsh.value = new TransientRecordSet();
        HashMap filter = new HashMap();

        // If a combo has no selection, for example because its code set is empty, its key is left
        // out of the filter.
        if (xpTypeCombo.getSelectedItem() != null) {
            filter.put("XP_TYPE", ((CodeValue) xpTypeCombo.getSelectedItem()).code
                    .toString());
        }

        if (prcScpCombo.getSelectedItem() != null) {
            filter.put("PRC_SCP", ((CodeValue) prcScpCombo.getSelectedItem()).code
                    .toString());
        }

        // An empty date picker falls back to the current time, so with both pickers empty
        // FROM_DATE and TO_DATE are the same instant.
        Date nowDate = new Date();
        Date fromDate;
        if (fromDatePicker.getDate() == null) {
            fromDate = nowDate;
        }
        else {
            fromDate = fromDatePicker.getDate();
        }
        Date toDate;
        if (toDatePicker.getDate() == null) {
            toDate = nowDate;
        }
        else {
            toDate = toDatePicker.getDate();
        }

        filter.put("FROM_DATE", fromDate);
        filter.put("TO_DATE", toDate);
        if (unitHierCombo.getSelectedItem() != null) {
            // With the blank entry selected, the code is null, so the key is present with a null
            // value rather than absent.
            filter.put("UNIT_HIER_ID", (String) ((CodeValue) unitHierCombo.getSelectedItem()).code);
        }

        // A new stub is built from the default consumer's session on every call.
        if (new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SalesPriceHistory.class).list(filter, condition, rsh, oc)) {
            return rsh.value;
        }
        else {
            throw new RemoteException((String) oc.value);
        }
    }

    /**
     * Attaches a selection dialog to the PROD_CLS_CODE and UNIT_CODE condition items. The picked
     * value is one String for a single record, or a String array for several, e.g. picking A1 and
     * B2 gives {"A1", "B2"}.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {"PROD_CLS_CODE", "UNIT_CODE"},
                 new ConditionValuePickable() {

                    @Override
                    public boolean pick(ConditionItem conditionItem, VariantHolder<Object> valueHolder) {
                        Object value = null;
                        String fieldName = conditionItem.name;
                        // The owner id from the consumer environment scopes the unit dialog.
                        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                "OWNER_ID");
                        RecordSet rs;

                        if (fieldName.equals("PROD_CLS_CODE")) {
                            rs = ProductClassSelectDialog.select(SalesPriceHistoryFrame.this, null,
                                    true, false);
                            if (rs != null) {
                                int rc = rs.recordCount();
                                if (rc > 1) {
                                    String[] codes = new String[rc];
                                    for (int i = 0; i < rc; i++) {
                                        codes[i] = rs.getRecord(i).getField("PROD_CLS_CODE")
                                                .getString();
                                    }
                                    value = codes;
                                }
                                else {
                                    value = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
                                }
                            }
                        }
                        else if (fieldName.equals("UNIT_CODE")) {
                            rs = SysOwnerUnitSelectDialog.select(SalesPriceHistoryFrame.this, ownerId, null, true, true);

                            if (rs != null) {
                                int rc = rs.recordCount();
                                if (rc > 1) {
                                    String[] codes = new String[rc];
                                    for (int i = 0; i < rc; i++) {
                                        codes[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
                                    }
                                    value = codes;
                                }
                                else {
                                    value = rs.getRecord(0).getField("UNIT_CODE").getString();
                                }
                            }
                        }
                        // The holder is written only when something was picked. Returning false on
                        // cancel tells the caller no value was chosen.
                        if (value != null) {
                            valueHolder.value = value;
                        }

                        return value != null;
                    }

                });

        // Sort items are rebuilt from the dataSet columns, skipping omitSortItems, and handed to
        // the sort panel.
        sortItems.clear();
        SortItemsHelper.load(sortItems, dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);
    }

    /**
     * Maps the price scope choice to a schema. "D" with no hierarchy gives DEFAULT and "D" with
     * one gives L_DEFAULT. Other scopes give UNIT or L_UNIT. Any scope other than "D" also shows
     * the vendee and scope columns.
     */
    private class PrcScpFilterComboItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent ite) {
            // Each change also fires a DESELECTED event for the old item, which is skipped so the
            // work runs once.
            if (ite.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            String prcScp = (String) ((CodeValue) prcScpCombo.getSelectedItem()).code;
            String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;

            if (prcScp.equals("D")) {
                // The L_ schemas are picked whenever a non-empty hierarchy id is selected,
                // matching the unit hierarchy listener's choice.
                dataSetFilterPanel.setSchema(unitHierId != null && unitHierId.length() > 0 ? "L_DEFAULT" : "DEFAULT");
                dataSet.getColumn("VENDEE_NUM").setVisible(0);
                dataSet.getColumn("VENDEE_NAME").setVisible(0);
                dataSet.getColumn("PRC_SCP_DESC").setVisible(0);
            }
            else {
                dataSetFilterPanel.setSchema(unitHierId != null && unitHierId.length() > 0 ? "L_UNIT" : "UNIT");
                dataSet.getColumn("VENDEE_NUM").setVisible(1);
                dataSet.getColumn("VENDEE_NAME").setVisible(1);
                dataSet.getColumn("PRC_SCP_DESC").setVisible(1);
            }

            // Column visibility just changed, so sort items are reloaded and the table is rebound
            // to the dataSet.
            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);
            listPane.resetToPreferredSizes();
            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
        }

    }

    /**
     * Mirrors the price scope listener from the hierarchy side. It also stores UNIT_HIER_ID in the
     * filter variables, null for the blank entry, and shows the vender columns only when a
     * hierarchy is chosen.
     */
    private class UnitHierIdFilterComboActionListener implements ActionListener {

        public void actionPerformed(ActionEvent ape) {

            String prcScp = (String) ((CodeValue) prcScpCombo.getSelectedItem()).code;
            String unitHierId = (String) ((CodeValue) unitHierCombo.getSelectedItem()).code;

            if (unitHierId == null || unitHierId.length() == 0) {
                dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
                // The schema depends on both combos, so the current price scope is read again
                // here. "D" maps to DEFAULT or L_DEFAULT, and any other scope to UNIT or L_UNIT.
                dataSetFilterPanel.setSchema(prcScp.equals("D") ? "DEFAULT" : "UNIT");
                dataSet.getColumn("VENDER_NUM").setVisible(0);
                dataSet.getColumn("VENDER_NAME").setVisible(0);
            }
            else {
                dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
                dataSetFilterPanel.setSchema(prcScp.equals("D") ? "L_DEFAULT" : "L_UNIT");
                dataSet.getColumn("VENDER_NUM").setVisible(1);
                dataSet.getColumn("VENDER_NAME").setVisible(1);
            }

            sortItems.clear();
            SortItemsHelper.load(sortItems, dataSet, omitSortItems);
            sortListPanel.setItems(sortItems);
            listPane.resetToPreferredSizes();
            listTable.setDataSet(null);
            listTable.setDataSet(dataSet);
        }

    }

    /**
     * Opens the SPN document for the current row, keyed by unit id then XPN number, when the row's
     * UNIT_ID equals the OWNER_ID environment value.
     */
    private class ListTableMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent mce) {
            // Single clicks are ignored; two or more clicks count as a double-click.
            if (mce.getClickCount() < 2) {
                return;
            }
            if (dataSet.getRowCount() > 0) {
                // BigDecimal.equals also compares scale, so a UNIT_ID of 10 does not match an
                // OWNER_ID of 10.0.
                if (dataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"))) {
                    // Rows with an empty XPN number are skipped, since they have no document key.
                    if (dataSet.getString("XPN_NUM").length() > 0) {
                        Object[] keys = new Object[] { dataSet.getBigDecimal("UNIT_ID"),
                                dataSet.getString("XPN_NUM") };
                        DocHelper.showByKey(SalesPriceHistoryFrame.this, "SPN", keys);
                    }
                }
            }
        }
    }


}

/*
 * Shows a read-only list of deposit account transactions with footer totals of deposits and
 * outgoings. jbInit binds the dataset's columns to model fields and adds two sum columns that the
 * footer labels display. prepareData returns doc-type codes and unit hierarchies in a fixed order,
 * and prepared unpacks them by that order into a pick-list dataset and a combo box. Before each
 * refresh, beforeRefresh puts the combo's unit hierarchy in front of the user's filter. A
 * double-click on a row with a document number opens that document.
 */
package com.jalratro.crosslink.customer.transaction.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.transaction.intf.DepositAccountTransaction;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DepositAccountTransactionFrame extends SingleDataSetFrame {
    /**
     * Lookup source for the DOC_TYPE pick list on docTypeDesc; it holds no rows until prepared
     * loads the DOC_TYPE system codes into it.
     */
    private StorageDataSet docTypeDataSet;

    private JLabel unitHierLabel;
    /**
     * Items are CodeValue objects whose code is a UNIT_HIER_ID string; beforeRefresh reads the
     * selected item to build the unit filter.
     */
    private JComboBox unitHierComboBox;
    private javax.swing.JPanel unitHierPanel;

    private JLabel depositTitleLabel;
    /**
     * Bound by name to the DEP_VAL_SUM aggregate column, so it shows the deposit total over the
     * loaded rows.
     */
    private JdbLabel depositSumLabel;
    private javax.swing.JPanel spacerPanel;
    private JLabel outgoTitleLabel;
    private JdbLabel paySumLabel;
    
    
    /**
     * Exceptions from jbInit are printed, not thrown; pack must run after jbInit so the frame is
     * sized around all added components.
     */
    public DepositAccountTransactionFrame() {
        super();

        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();
    }

    /**
     * Builds the columns, footer and filter widgets; the column names set here are the ones that
     * the labels, the mouse listener and beforeRefresh look up by string.
     */
    private void jbInit() throws Exception {
        docTypeDataSet = new StorageDataSet();

        Column unitId = new Column();
        unitId.setVisible(0);
        unitId.setModel("DA_TX.UNIT_ID");
        Column daTxId = new Column();
        daTxId.setVisible(0);
        daTxId.setModel("DA_TX.DA_TX_ID");
        Column fsclDate = new Column();
        fsclDate.setModel("DA_TX.FSCL_DATE");
        Column txTime = new Column();
        txTime.setModel("DA_TX.TX_TIME");
        Column daId = new Column();
        daId.setVisible(0);
        daId.setModel("DA_TX.DA_ID");
        Column daSn = new Column();
        daSn.setModel("DA.DA_SN");
        Column cardNum = new Column();
        cardNum.setModel("DA_TX.CARD_NUM");
        Column docType = new Column();
        docType.setVisible(0);
        docType.setModel("DA_TX.DOC_TYPE");
        Column docTypeDesc = new Column();
        // The description is found by matching this row's DOC_TYPE against CODE in docTypeDataSet
        // and taking DESCRIPTION from it.
        docTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
        docTypeDesc.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        Column docUnitId = new Column();
        docUnitId.setVisible(0);
        docUnitId.setModel("DA_TX.DOC_UNIT_ID");
        Column docUnitCode = new Column();
        docUnitCode.setModel("DOC_UNIT.DOC_UNIT_CODE");
        Column docUnitName = new Column();
        docUnitName.setModel("DOC_UNIT.DOC_UNIT_NAME");
        Column docNum = new Column();
        docNum.setModel("DA_TX.DOC_NUM");

        Column egcSn = new Column();
        egcSn.setModel("DA_TX.EGC_SN");

        Column custId = new Column();
        custId.setVisible(0);
        custId.setModel("CUST.CUST_ID");
        Column custCode = new Column();
        custCode.setModel("CUST.CUST_CODE");
        Column custName = new Column();
        custName.setModel("CUST.CUST_NAME");

        Column depVal = new Column();
        depVal.setModel("DA_TX.DEP_VAL");
        Column payVal = new Column();
        payVal.setModel("DA_TX.PAY_VAL");
        Column balance = new Column();
        balance.setModel("DA_TX.BALANCE");
        Column remarks = new Column();
        remarks.setModel("DA_TX.REMARKS");

        // Aggregated DEP_VAL_SUM column summing DEP_VAL
        Column depValSum = new Column();
        // Uses DEP_VAL as its model but is renamed DEP_VAL_SUM so it does not clash with the plain
        // depVal column; the AggDescriptor has no grouping columns, so it totals DEP_VAL over the
        // rows, e.g. rows of 100, 0 and 50 give 150.
        depValSum.setModel("DA_TX.DEP_VAL");
        depValSum.setColumnName("DEP_VAL_SUM");
        depValSum.setCalcType(2);
        depValSum.setAgg(new AggDescriptor(null, "DEP_VAL",
                new SumAggOperator()));
        // Aggregated PAY_VAL_SUM column summing PAY_VAL
        Column payValSum = new Column();
        // Same pattern for outgoings: the PAY_VAL_SUM name must match the one paySumLabel binds
        // to.
        payValSum.setModel("DA_TX.PAY_VAL");
        payValSum.setColumnName("PAY_VAL_SUM");
        payValSum.setCalcType(2);
        payValSum.setAgg(new AggDescriptor(null, "PAY_VAL",
                new SumAggOperator()));
        
        Column unitHierId = new Column();
        unitHierId.setModel("CUST.UNIT_HIER_ID");
        unitHierId.setVisible(0);
        
        // The order of this array sets the table's column order; the two sum columns are listed
        // here as well so the footer labels can bind to them.
        dataSet.setColumns(new Column[] { unitId, daTxId, fsclDate,txTime,daId, daSn, cardNum,
                docType, docTypeDesc, docUnitId, docUnitCode, docUnitName,
                docNum, egcSn, custId, custCode, custName, depVal, payVal,
                balance, remarks, depValSum,payValSum,unitHierId });
        // The list is view-only, which matches checkPrivileges denying insert, modify and delete.
        dataSet.setEditable(false);

        // Double-clicks on the table open the row's source document.
        listTable.addMouseListener(new DocNumMouseListener());

        this
                .setTitle(MessageFormat.format(DataModel.getDefault()
                        .getCaption("TX_LIST_OF"), DataModel.getDefault()
                        .getCaption("DA")));

        // Size scales with the row height, e.g. a 16-pixel row gives 672 by 288 pixels.
        this.listTablePane.setPreferredSize(new Dimension(
                this.listTable.getRowHeight() * 42,
                this.listTable.getRowHeight() * 18));

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // The 5-pixel outer columns pad the label and the combo on both sides.
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
        gridBagLayout1.rowHeights = new int[] { 0, 5 };
        this.filterModePanel.setLayout(gridBagLayout1);

        this.unitHierLabel = new JLabel();
        this.unitHierLabel.setText(DataModel.getDefault().getLabel(
                "SYS_UNIT_HIER"));
        this.filterModePanel.add(this.unitHierLabel, new GridBagConstraints(1,
                0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.unitHierComboBox = new JComboBox();
        this.filterModePanel.add(this.unitHierComboBox, new GridBagConstraints(
                2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.unitHierPanel = new javax.swing.JPanel();
        // Row 1 gets vertical weight 1.0, so this empty panel takes the spare height and keeps the
        // label and the combo at the top.
        this.filterModePanel.add(this.unitHierPanel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.unitHierPanel.setLayout(new java.awt.BorderLayout(0, 0));

        GridBagLayout gridBagLayout2 = new GridBagLayout();
        // The columns hold, in order: margin, deposit title, deposit sum, gap, outgo title, outgo
        // sum, and the spacer.
        gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        this.footerExtendedPanel.setLayout(gridBagLayout2);

        this.depositTitleLabel = new JLabel();
        this.depositTitleLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("TTL_VAL_OF"),
                DataModel.getDefault().getCaption("DEPOSIT")));
        this.footerExtendedPanel.add(this.depositTitleLabel, new GridBagConstraints(1,0,1,1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0,0,0,0), 0, 0));

        this.depositSumLabel = new JdbLabel();
        // The text shows 0 until the bound dataset supplies the total.
        this.depositSumLabel.setText("0");
        this.depositSumLabel.setDataSet(dataSet);
        this.depositSumLabel.setColumnName("DEP_VAL_SUM");
        this.footerExtendedPanel.add(this.depositSumLabel, new GridBagConstraints(2,0,1,1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0,0,0,0), 0, 0));

        this.outgoTitleLabel = new JLabel();
        this.outgoTitleLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("TTL_VAL_OF"),
               DataModel.getDefault().getCaption("OUTGO")));
        this.footerExtendedPanel.add(this.outgoTitleLabel, new GridBagConstraints(4,0,1,1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0,0,0,0), 0, 0));
        this.paySumLabel = new JdbLabel();
        this.paySumLabel.setText("0");
        this.paySumLabel.setDataSet(dataSet);
        this.paySumLabel.setColumnName("PAY_VAL_SUM");
        this.footerExtendedPanel.add(this.paySumLabel, new GridBagConstraints(5,0,1,1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0,0,0,0), 0, 0));
        this.spacerPanel = new javax.swing.JPanel();
        // Horizontal weight 1.0 makes the spacer take the remaining width, so the totals stay at
        // the left.
        this.footerExtendedPanel.add(this.spacerPanel, new GridBagConstraints(6, 0, 1, 1, 
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
                new Insets(0, 0, 0, 0), 0, 0));

        // Hide ctrl buttons
        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // Also hides the toolbar component that sits right after cancelButton; this relies on that
        // toolbar order.
        this.mainToolBar.getComponentAtIndex(
                this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
                .setVisible(false);
    }

    /**
     * Sets the entity class and returns two record sets whose order prepared depends on: DOC_TYPE
     * codes first, then the unit hierarchies in the deposit business scope.
     */
    protected Object prepareData() throws Exception {
        entityClass = DepositAccountTransaction.class;
        return new RecordSet[] {
                SysCodeHelper.getRecordSet("DOC_TYPE"),
                CustomerServiceScopeHelper.getRecordSet(null,
                        CustomerServiceScopeHelper.BUSINESS_DEPOSIT) };
    }

    /**
     * Fills the pick-list source from rs[0] and builds the unit hierarchy combo from rs[1].
     */
    protected void prepared(Object result) {
        RecordSet[] rs = (RecordSet[]) result;
        DataSetHelper.loadFromRecordSet(docTypeDataSet, rs[0]);
        RecordSet unitHierRs = rs[1];
        Vector vec = new Vector();
        // Each record becomes a CodeValue that pairs its UNIT_HIER_ID with its UNIT_HIER_NAME for
        // display.
        for (int i = 0; i < unitHierRs.recordCount(); i++) {
            vec.add(new CodeValue(unitHierRs.getRecord(i).getField(
                    "UNIT_HIER_ID").getString(), unitHierRs.getRecord(i)
                    .getField("UNIT_HIER_NAME").getString()));
        }
        this.unitHierComboBox.setModel(new javax.swing.DefaultComboBoxModel(
                vec));
        // Selecting the first entry means the first refresh is already limited to a unit; with no
        // records nothing is selected, and beforeRefresh adds no unit condition.
        if (vec.size() > 0)
            this.unitHierComboBox.setSelectedIndex(0);
    }

    /**
     * Only viewing is checked against the user's privileges; the other rights are fixed to false,
     * so the list never allows edits.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder stringVH = new VariantHolder();
        canView = SysUserPaHelper.validate(null,
                "DEPOSIT_ACCOUNT_TRANSACTION_VIEW", Global.UNKNOWN_ID, stringVH);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /**
     * Rebuilds the filter as AND(unit condition, previous filter). For example, with code "12"
     * selected and a date-range filter, the result is AND(UNIT_HIER_ID = "12", date range).
     */
    protected boolean beforeRefresh() {

        // The existing filter is copied before setRoot replaces the root, because setRoot would
        // drop it.
        ConditionTree conditionTree = filterTree.isEmpty() ? null : filterTree
                .derive(filterTree.getRoot());
        filterTree.setRoot(new ConditionJointNode("AND"));

        if (this.unitHierComboBox.getSelectedItem() != null) {
            // The code must be a String here, as built in prepared.
            String unitHierId = (String) ((CodeValue) this.unitHierComboBox
                    .getSelectedItem()).code;
            ConditionLeafNode deptleaf;
            // A non-empty code gives an equality test on UNIT_HIER_ID; a null or empty code gives
            // the "ISN" operator with no value set.
            if (unitHierId != null && unitHierId.length() != 0) {
                deptleaf = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
                deptleaf.setString(unitHierId);
            } else {
                deptleaf = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
            }
            // The unit leaf goes first, and the user's earlier conditions are appended after it.
            filterTree.addChildFirst(filterTree.getRoot(), deptleaf);
        }
        if (conditionTree != null)
            filterTree.addChildLast(filterTree.getRoot(), conditionTree,
                    conditionTree.getRoot());
        filterTree.shear();
        return true;
    }
    
    @Override
    protected void initializeFilter(DataSet filterDataSet) { 
        // Both date bounds default to the current date, so the first view covers today's
        // transactions.
        Calendar cal = Calendar.getInstance();
        
        String key = "FSCL_DATE#TO_DATE"; 
        // A bound is set only if the filter dataset has that column, so filters without it are
        // left unchanged.
        if (filterDataSet.hasColumn(key) != null) { 
            filterDataSet.setDate(key, new java.sql.Date(cal 
                    .getTimeInMillis())); 
        } 
        key = "FSCL_DATE#FROM_DATE"; 
        if (filterDataSet.hasColumn(key) != null) { 
            filterDataSet.setDate(key, new java.sql.Date(cal 
                    .getTimeInMillis())); 
        } 
    }

    /**
     * Opens the document behind the current row on a double-click.
     */
    private class DocNumMouseListener extends java.awt.event.MouseAdapter {
        public void mouseClicked(java.awt.event.MouseEvent e) {
            // The check on row count keeps the current-row reads below from running on an empty
            // list.
            if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0) {
                // Rows whose DOC_NUM is blank or only whitespace have no document to open and are
                // ignored.
                if (dataSet.getString("DOC_NUM").trim().length() > 0) {
                    Object unitCode, unitName;
                    unitCode = unitName = null;
                    // Do show detail doc here
                    String docType = dataSet.getString("DOC_TYPE");
                    java.math.BigDecimal docUnitId = dataSet.getBigDecimal(
                            "DOC_UNIT_ID");
                    // The document is looked up by its type, together with a key made of the
                    // document unit ID and the document number, both taken from the current row.
                    DocHelper.showByKey(DepositAccountTransactionFrame.this,
                            docType, new Object[] { 
                                    docUnitId, dataSet.getString("DOC_NUM") });
                }
            }
        }
    }
}

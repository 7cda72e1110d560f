/*
 * Shows the best, maximum and minimum spec ratios of one purchase fair in a view-only frame, with
 * a toolbar check box that swaps the table between the flat rows and a second view built by
 * specTdDataSet. The fair number comes from bindParent, which copies it from a parent frame's
 * current row, or from showByNumber; listEntity sends that number to the remote PurchaseFair
 * service. prepareData fetches the lookup record sets and the factor parameter, prepared loads
 * them into the pick-list data sets and configures specTdDataSet, and then applyFactors decides
 * which category and gender columns show. beforeRefresh then sets filters on hidden factor columns
 * to "*". checkPrivileges grants view rights only.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.client.SpecScopeHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PurchaseFairSpecPercentageFrame extends SingleDataSetFrame {

    /**
     * The number and name fields are read-only; bindParent fills them from the parent row, and
     * afterRefresh fills them from the server after showByNumber.
     */
    private JTextField tfrNameField;
    private JLabel tfrNameLabel;
    private JTextField tfrNumField;
    private JLabel tfrNumLabel;
    private JCheckBox spreadCheckBox;
    /**
     * The four lookup data sets stay empty until prepared loads them, so pick-list columns show no
     * text before the first prepare.
     */
    private StorageDataSet prodCatDataSet;
    private StorageDataSet genderDataSet;
    private StorageDataSet specScopeDataSet;
    private StorageDataSet specDataSet;
    private TdDataSet specTdDataSet;
    /**
     * Set only by showByNumber; it tells afterRefresh to fetch the fair's number and name from the
     * server, because no parent row supplies them.
     */
    private boolean pendingLoad = false;
    private boolean hasProdCatIdFactor = false;
    private boolean prodCatIdCaptioned = false;
    private boolean prodCatColumnsVisible = false;
    /**
     * The raw semicolon-separated factor list read in prepareData; applyFactors splits it into
     * factors.
     */
    private String factorsParam;
    private String tfrNumber;
    private ArrayList<String> factors = new ArrayList<String>();
    /**
     * List of open frames shared with the caller of bindParent; this frame adds itself there and
     * the close listener takes it out again.
     */
    private ArrayList<JInternalFrame> parentFrames;

    public PurchaseFairSpecPercentageFrame() {
        super();

        this.setBounds(0, 0, 500, 375);

        // If control setup fails, the trace is printed and the frame is still built and packed,
        // perhaps with some controls missing.
        try {
            this.initControls();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosed(InternalFrameEvent e) {
                super.internalFrameClosed(e);
                // Null when the frame was opened through showByNumber, because only bindParent
                // sets the shared list.
                if (parentFrames != null)
                    parentFrames.remove(PurchaseFairSpecPercentageFrame.this);
            }
        });

        this.pack();
        UIHelper.enableHyperlink(tfrNumLabel, true);
    }

    private void initControls() throws Exception {
        this.prodCatDataSet = new StorageDataSet();
        this.genderDataSet = new StorageDataSet();
        this.specScopeDataSet = new StorageDataSet();
        this.specDataSet = new StorageDataSet();
        this.specTdDataSet = new TdDataSet();

        // The columns are declared in display order and handed to dataSet together below;
        // category, gender, scope ID, group ID and spec code and number start hidden.
        Column colTfrSpctProdCatId = new Column();
        colTfrSpctProdCatId.setModel("TFR_SPCT.PROD_CAT_ID");
        colTfrSpctProdCatId.setCustomEditable(true);
        colTfrSpctProdCatId.setVisible(0);

        Column colProdCat = new Column();
        colProdCat.setModel("PROD_CAT.PROD_CAT_NAME");
        // Following DataExpress pick-list rules, the PROD_CAT_ID value of the row is matched in
        // prodCatDataSet and that row's PROD_CAT_NAME is displayed; the other pick lists below
        // work the same way with their own key columns.
        colProdCat.setPickList(new PickListDescriptor(prodCatDataSet,
                new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" },
                new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        colProdCat.setEditable(false);
        colProdCat.setVisible(0);

        Column colTfrSpctGender = new Column();
        colTfrSpctGender.setModel("TFR_SPCT.GENDER");
        colTfrSpctGender.setVisible(0);
        Column colSysCodeDesc = new Column();
        // The gender lookup matches the row's GENDER against the CODE column of the gender system
        // codes and shows DESCRIPTION.
        colSysCodeDesc.setPickList(new PickListDescriptor(genderDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "GENDER" }, "DESCRIPTION", true));
        colSysCodeDesc.setModel("SYS_CODE_DESC.GENDER_DESC");
        colSysCodeDesc.setVisible(0);

        Column colSpecScp = new Column();
        colSpecScp.setModel("TFR_SPCT.SPEC_SCP_ID");
        colSpecScp.setVisible(0);
        Column cloSpecScpName = new Column();
        cloSpecScpName.setPickList(new PickListDescriptor(specScopeDataSet,
                new String[] { "SPEC_SCP_ID" },
                new String[] { "SPEC_SCP_NAME" },
                new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
        cloSpecScpName.setModel("SPEC_SCP.SPEC_SCP_NAME");

        Column colSpecGrpId = new Column();
        colSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        // The spec group ID is a lookup from the scope data set, so each row gets the group of its
        // spec scope; prepared later uses this column to group the table headers.
        colSpecGrpId.setPickList(new PickListDescriptor(specScopeDataSet,
                new String[] { "SPEC_SCP_ID" }, new String[] { "SPEC_GRP_ID" },
                new String[] { "SPEC_SCP_ID" }, "SPEC_GRP_ID", true));
        colSpecGrpId.setVisible(0);
        Column colTfrSpctSpecId = new Column();
        colTfrSpctSpecId.setModel("TFR_SPCT.SPEC_ID");
        colTfrSpctSpecId.setVisible(0);
        Column colSpecCode = new Column();
        colSpecCode.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        colSpecCode.setModel("SPEC.SPEC_CODE");
        colSpecCode.setVisible(0);
        Column colSpecNum = new Column();
        colSpecNum.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        colSpecNum.setModel("SPEC.SPEC_NUM");
        colSpecNum.setVisible(0);
        Column colSpecName = new Column();
        colSpecName.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        colSpecName.setModel("SPEC.SPEC_NAME");
        Column colTfrSpctBestRto = new Column();
        colTfrSpctBestRto.setModel("TFR_SPCT.BEST_RTO");
        Column colTfrSpctMaxRto = new Column();
        colTfrSpctMaxRto.setModel("TFR_SPCT.MAX_RTO");
        Column colTfrSpctMinRto = new Column();
        colTfrSpctMinRto.setModel("TFR_SPCT.MIN_RTO");

        dataSet.setColumns(new Column[] { colTfrSpctProdCatId, colProdCat,
                colTfrSpctGender, colSysCodeDesc, colSpecScp, cloSpecScpName,
                colSpecGrpId, colTfrSpctSpecId, colSpecCode, colSpecNum,
                colSpecName, colTfrSpctBestRto, colTfrSpctMaxRto,
                colTfrSpctMinRto });

        this.setTitle(DataModel.getDefault().getCaption("TFR_SPCT"));
        this.mainToolBar.addSeparator();
        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadCheckBox.addActionListener(new SpreadedCheckActionListener());
        spreadCheckBox.setSelected(false);
        mainToolBar.add(spreadCheckBox);

        // The list pane asks for 30 row heights of width and 15 of height; with a 20-pixel row
        // that is 600 by 300 pixels.
        this.listTablePane.setPreferredSize(new Dimension(listTable
                .getRowHeight() * 30, listTable.getRowHeight() * 15));

        // The data-editing buttons are hidden, which matches checkPrivileges denying insert,
        // modify and delete.
        this.newButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // Hides the toolbar component right after the cancel button; getComponent throws if no
        // component follows it.
        this.mainToolBar.getComponent(
                this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
                .setVisible(false);

        this.titlePanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] { 0, 5 };
        // Columns 0, 3 and 6 are 5-pixel spacers, labels go in columns 1 and 4 and fields in 2 and
        // 5; only the name field has weight 1.0, so it takes all extra width.
        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        this.titlePanel.setLayout(gridBagLayout);

        tfrNumLabel = new JLabel();
        tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
        titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
                0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        tfrNumField = new JTextField();
        tfrNumField.setColumns(10);
        tfrNumField.setEditable(false);
        tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
        this.titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tfrNameLabel = new JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        this.titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1,
                0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        tfrNameField = new JTextField();
        tfrNameField.setEditable(false);
        this.titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1,
                1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Must run after prepareData has set factorsParam; prepared calls it last, once the lookup
     * data is loaded.
     */
    private void applyFactors() {
        if (this.factorsParam != null && this.factorsParam.length() > 0) {
            // For example "PROD_CAT_ID@{Brand};GENDER" gives two entries: the first sets
            // prodCatIdCaptioned and the second makes the gender description visible.
            for (String s : this.factorsParam.split(";"))
                this.factors.add(s);
        }
        String prodCatIdCaption = null;
        for (String s : this.factors) {
            // A plain "PROD_CAT_ID" entry shows the category columns with their default captions,
            // and a "PROD_CAT_ID@" entry shows them with a custom caption; if several captioned
            // entries appear, the last one wins.
            if (s.startsWith("PROD_CAT_ID@")) {
                prodCatIdCaption = s;
                this.prodCatIdCaptioned = true;
            } else if (s.equals("PROD_CAT_ID"))
                this.hasProdCatIdFactor = true;
        }
        this.prodCatColumnsVisible = (this.hasProdCatIdFactor || this.prodCatIdCaptioned)
                ? true
                : false;

        if (this.prodCatIdCaptioned) {
            // The caption is the text between the braces, so "PROD_CAT_ID@{Brand}" gives "BrandID"
            // for the ID column and "Brand" for the name column. The entry must contain a "}" or
            // substring throws.
            dataSet.getColumn("PROD_CAT_ID").setCaption(prodCatIdCaption
                    .substring(prodCatIdCaption.indexOf("{") + 1,
                            prodCatIdCaption.indexOf("}"))
                    + "ID");
            dataSet.getColumn("PROD_CAT_NAME").setCaption(prodCatIdCaption
                    .substring(prodCatIdCaption.indexOf("{") + 1,
                            prodCatIdCaption.indexOf("}")));
        }
        dataSet.getColumn("PROD_CAT_ID").setVisible(
                this.prodCatColumnsVisible ? 1 : 0);
        dataSet.getColumn("PROD_CAT_NAME").setVisible(
                this.prodCatColumnsVisible ? 1 : 0);

        dataSet.getColumn("GENDER_DESC").setVisible(
                this.factors.contains("GENDER") ? 1 : 0);

        // The table is detached and bound again so it picks up the changed captions and
        // visibility.
        listTable.setDataSet(null);
        listTable.setDataSet(dataSet);
    }

    protected void checkPrivileges() throws Exception {

        VariantHolder msgHolder = new VariantHolder();
        // Viewing needs the PURCHASE_FAIR_VIEW right; the message holder gets the helper's
        // message, which is not read here.
        canView = SysUserPaHelper.validate(null, "PURCHASE_FAIR_VIEW",
                Global.UNKNOWN_ID, msgHolder);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    @SuppressWarnings("unchecked")
    protected boolean beforeRefresh() {
        // When the category columns are hidden, any PROD_CAT_ID leaf in the filter tree is set to
        // "*", so a filter the user cannot see is neutralised; gender is handled the same way
        // below.
        if (!this.prodCatColumnsVisible) {
            for (ConditionNode node : (ArrayList<ConditionNode>) (ArrayList) this.filterTree.getNodes())
                if (node instanceof ConditionLeafNode) {
                    ConditionLeafNode leafNode = (ConditionLeafNode) node;
                    if (leafNode.name.equals("PROD_CAT_ID"))
                        leafNode.setString("*");
                }
        }

        if (!this.factors.contains("GENDER")) {
            for (ConditionNode node : (ArrayList<ConditionNode>) (ArrayList) this.filterTree.getNodes())
                if (node instanceof ConditionLeafNode) {
                    ConditionLeafNode leafNode = (ConditionLeafNode) node;
                    if (leafNode.name.equals("GENDER"))
                        leafNode.setString("*");
                }
            return true;
        }

        return true;
    }

    protected Object prepareData() throws Exception {
        // The factor parameter is read on every prepare; applyFactors then works on the value
        // found here.
        this.refreshWhenOpened = true;
        this.factorsParam = SysParameterHelper
                .getValue("TRADE_FAIR_SPEC_PERCENTAGE_FACTORS");
        // The array order is the index order prepared reads: 0 gender codes, 1 categories, 2
        // scopes, 3 specs, 4 spec values, 5 spec captions, 6 default spec number.
        return new Object[] {
                SysCodeHelper.getRecordSet("GENDER"),
                ProductCategoryHelper.getRecordSet(),
                SpecScopeHelper.getRecordSet(), SpecHelper.getRecordSet(),
                SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
                SpecHelper.getDefaultSpecNumber() };
    }

    protected void prepared(Object data) throws Exception {
        Object[] rds = (Object[]) data;
        // The lookup data sets are loaded before applyFactors rebinds the table, so the pick-list
        // columns can resolve their names.
        DataSetHelper.loadFromRecordSet(this.genderDataSet, (RecordSet) rds[0]);
        DataSetHelper.loadFromRecordSet(this.prodCatDataSet, (RecordSet) rds[1]);
        DataSetHelper.loadFromRecordSet(this.specScopeDataSet, (RecordSet) rds[2]);
        DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) rds[3]);
        this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.listTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        // Headers are grouped using the group map and the SPEC_GRP_ID column, which gets its
        // values from the scope pick list.
        this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // The four key columns and three ratio value columns configure specTdDataSet, which the
        // spread check box shows; SPEC_NUM is named as the expanded key, with its values, captions
        // and default taken from elements 4 to 6.
        this.specTdDataSet
        .setKeyColumns(new String[] {
                "PROD_CAT_ID:*=PROD_CAT_NAME",
                "GENDER:#=GENDER_DESC",
                "SPEC_SCP_ID:#=SPEC_GRP_ID;SPEC_SCP_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.specTdDataSet.setValueColumns(new String[] {
                "BEST_RTO=#", "MAX_RTO=#", "MIN_RTO=#" });
        this.specTdDataSet.setEnabledValueColumns(new String[] {
                "BEST_RTO", "MAX_RTO", "MIN_RTO" });
        this.specTdDataSet.setExpandedKeyValues((ArrayList) rds[4]);
        this.specTdDataSet.setExpandedKeyCaptions((HashMap) rds[5]);
        this.specTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.specTdDataSet.setDefaultExpandedKeyValue((Variant) rds[6]);
        this.applyFactors();
    }

    /**
     * Uses the tfrNumber set by bindParent or showByNumber; if the service returns false, its
     * message becomes a RemoteException, otherwise the filled record set is returned to the
     * framework.
     */
    protected Object listEntity(Object options) throws Exception {
        VariantHolder recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                PurchaseFair.class).listSpecPercentage(this.tfrNumber,
                        options, recordSetHolder, messageHolder))
            throw new RemoteException((String) messageHolder.value);

        return recordSetHolder.value;
    }

    protected void afterRefresh() {
        if (this.pendingLoad) {
            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            // If the fetch fails, the trace is printed and the record set in the holder is still
            // read below.
            try {
                if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
                        .newStub(PurchaseFair.class).get(this.tfrNumber,
                                recordSetHolder, messageHolder))
                    throw new RemoteException((String) messageHolder.value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            RecordSet resultSet = (RecordSet) recordSetHolder.value;
            // With no record, both header fields are cleared through setText(null).
            this.tfrNumField.setText(resultSet.recordCount() > 0 ? resultSet
                    .getRecord(0).getField("TFR_NUM").getString() : null);
            this.tfrNameField.setText(resultSet.recordCount() > 0 ? resultSet
                    .getRecord(0).getField("TFR_NAME").getString() : null);
        }
    }

    /**
     * Reads TFR_NUM and TFR_NAME from the parent data set's current row, so the caller must
     * position that row first; the number is stored before show so the first listing uses it.
     */
    public void bindParent(ArrayList<JInternalFrame> parentFrames,
            StorageDataSet parentDataSet) {
        this.tfrNumber = parentDataSet.getString("TFR_NUM");
        this.tfrNumField.setText(this.tfrNumber);
        this.tfrNameField.setText(parentDataSet.getString("TFR_NAME"));
        parentFrames.add(this);
        this.parentFrames = parentFrames;
        Workbench.workArea.add(this);
        this.show();
    }

    /**
     * "@" means the number comes from the DEFAULT_PURCHASE_FAIR_NUMBER system parameter; number
     * must not be null, because equals is called on it.
     */
    public void showByNumber(String number) {
        if (number.equals("@"))
            this.tfrNumber = SysParameterHelper
            .getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
        else
            this.tfrNumber = number;
        this.pendingLoad = true;
        this.show(this, null);
    }

    private class SpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // Pending edits are posted before the view changes. If posting fails, the click
                // has already flipped the box, so it is flipped back and the error goes to the
                // registered exception listeners or is thrown again.
                listTable.getDataSet().post();
            } catch (DataSetException dse) {
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(dataSet, listTable, dse));
                    return;
                } else
                    throw dse;
            }
            if (spreadCheckBox.isSelected()) {
                // The spread view is pointed at the current dataSet before binding, and the
                // inherited tdDataSet is set or cleared to match the visible view.
                PurchaseFairSpecPercentageFrame.this.specTdDataSet
                .setDataSet(dataSet); // 调整转置查询结果的主表
                tdDataSet = specTdDataSet;
                listTable.setDataSet(specTdDataSet);
            } else {
                tdDataSet = null;
                listTable.setDataSet(dataSet);
            }
            // Moves the newly bound data set to its current row and refreshes the status display
            // for the view now shown.
            listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
            showStatus();
        }
    }

    private class TfrNumFieldMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Needs a double (or more) click on a non-blank number; a new PurchaseFairFrame is
            // opened for the trimmed number with this frame as owner.
            if (e.getClickCount() >= 2
                    && tfrNumField.getText().trim().length() != 0) {
                PurchaseFairFrame purchaseFairFrame = new PurchaseFairFrame();
                purchaseFairFrame.showByKey(
                        PurchaseFairSpecPercentageFrame.this,
                        tfrNumField.getText().trim());
            }
        }
    }

}
